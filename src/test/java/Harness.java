import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: starts the MIDlet once per test JVM under MicroEmulator's headless device, as the phone starts it,
// and drives it with key presses. Once the main menu is up, a frame runs only when a test asks for one
// (GameCanvas.setThreaded(false), as TutorialTest does): no state passes unseen and no key arrives mid-frame.
public final class Harness {

   private static boolean launched;
   // set once the harness has switched the canvas to stepped frames: before that, waitFor only waits
   private static boolean stepped;

   public static synchronized void start() throws Exception {
      if (!launched) {
         launched = true;
         Thread thread = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "App"}));
         thread.setDaemon(true);
         thread.start();
      }
      Thread.sleep(1000);
      // touching App before the device is up would run App's static init without a device (slow, loaded machines)
      waitFor(() -> org.microemu.device.DeviceFactory.getDevice() != null);
      waitFor(() -> App.loaded && SceneManager.currentScreen == SceneManager.screens[11]);
      GameCanvas.setThreaded(false);
      stepped = true;
      settle();
   }

   public static void waitFor(BooleanSupplier condition) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + Game.state);
         }
         if (!stepped || GameCanvas.threaded) {
            Thread.sleep(10);
         } else {
            frame();
         }
      }
   }

   // one frame, painted before this returns
   public static void frame() throws Exception {
      GameCanvas.requestFrame();
      long end = System.currentTimeMillis() + 10000;
      while (GameCanvas.wantsFrame && System.currentTimeMillis() < end) {
         Thread.sleep(1);
      }
   }

   // let the screen transitions and animations run out
   public static void settle() throws Exception {
      int i = 0;
      while (++i < 30) {
         frame();
      }
   }

   // on a menu screen: DOWN until item `id` is selected, then FIRE, and wait for the next screen
   public static void select(int id) throws Exception {
      int i = 0;
      while (SceneManager.selectedIndex != id && ++i < 20) {
         press('8');
      }
      Vector screen = SceneManager.currentScreen;
      // FIRE is ignored while the menu cursor still moves to the item
      waitFor(() -> SceneManager.cursorSettled);
      press('5');
      waitFor(() -> SceneManager.currentScreen != screen && SceneManager.nextScreen == null);
      settle();
   }

   // main menu -> New game -> game (gameIndex order; Klondike's "Play", Spider's suit `suits`) -> the dealt game
   public static void newGame(int game, int suits) throws Exception {
      // after quitToMenu the last game's state 1 is still there: wait for the new game's own piles
      int[] last = Game.pileSizes;
      select(1);
      select(game);
      if (game == 0 || game == 4) {
         select(game == 0 ? 0 : suits);
      }
      waitFor(() -> App.playing && Game.state == 1 && Game.pileSizes != last);
      // Game.reset() sets state 1 before the deal is written: let that frame and one more end (update() counts tick)
      long tick = Game.tick;
      waitFor(() -> Game.tick > tick + 1);
   }

   // in a game: soft key opens the in-game menu, soft key selects its last item, soft key takes it: the main menu
   public static void quitToMenu() throws Exception {
      press(-7);
      waitFor(() -> Game.menuVisible);
      settle();
      press(-7);
      waitFor(() -> Game.menuItem == 3);
      settle();
      press(-7);
      waitFor(() -> !App.playing && SceneManager.currentScreen == SceneManager.screens[11] && SceneManager.nextScreen == null);
      settle();
   }

   // a dealt game `game` waiting for keys: from the main menu, or dealt again after a finished one
   public static void playing(int game) throws Exception {
      if (!App.playing) {
         newGame(game, 0);
      } else if (Game.state == 666 || Game.state == -1) {
         dealAgain();
      }
   }

   // at the end-of-game banner: FIRE opens the in-game menu on "new game" (a celebration opens it itself), FIRE deals
   // the same game again
   public static void dealAgain() throws Exception {
      waitFor(() -> Game.state == 666 && Game.endFrame > 15 || Game.menuVisible);
      if (!Game.menuVisible) {
         press('5');
         waitFor(() -> Game.menuVisible);
         settle();
      }
      int[] last = Game.pileSizes;
      press('5');
      waitFor(() -> Game.state == 1 && !Game.menuVisible && Game.pileSizes != last);
      long tick = Game.tick;
      waitFor(() -> Game.tick > tick + 1);
      settle();
   }

   // a key, then wait for what it leads to
   public static void press(int key, BooleanSupplier until) throws Exception {
      press(key);
      waitFor(until);
   }

   // pile `pile` holds `cards`
   public static void setPile(int pile, int... cards) {
      System.arraycopy(cards, 0, Game.piles[pile], 0, cards.length);
      Game.pileSizes[pile] = cards.length;
   }

   // a copy of every pile's cards
   public static int[][] piles() {
      int[][] copy = new int[Game.pileCount][];
      int pile = -1;
      while (++pile < Game.pileCount) {
         copy[pile] = java.util.Arrays.copyOf(Game.piles[pile], Game.pileSizes[pile]);
      }
      return copy;
   }

   // the board as text, to compare positions
   public static String position() {
      return java.util.Arrays.deepToString(piles());
   }

   public static void press(int... keys) throws Exception {
      for (int key : keys) {
         // between frames, as the phone delivers keys: a key that came in the middle of Game.paint would be lost
         GameCanvas.instance.keyPressed(key);
         frame();
         GameCanvas.instance.keyReleased(key);
         frame();
      }
   }
}
