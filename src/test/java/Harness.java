import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: starts the MIDlet once per test JVM under MicroEmulator's headless device, as the phone starts it,
// and drives it with key presses.
public final class Harness {

   private static boolean launched;

   public static synchronized void start() throws Exception {
      if (!launched) {
         launched = true;
         Thread thread = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "App"}));
         thread.setDaemon(true);
         thread.start();
      }
      Thread.sleep(1000);
      waitFor(() -> App.loaded && SceneManager.currentScreen == SceneManager.screens[11]);
      settle();
   }

   public static void waitFor(BooleanSupplier condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(10);
      }
   }

   // let the screen transitions and animations run out
   public static void settle() throws Exception {
      Thread.sleep(400);
   }

   public static void press(int... keys) throws Exception {
      for (int key : keys) {
         GameCanvas.instance.keyPressed(key);
         Thread.sleep(60);
         GameCanvas.instance.keyReleased(key);
         Thread.sleep(140);
      }
   }
}
