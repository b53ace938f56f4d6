import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Screen controller: the menu logic behind SceneManager's screens (events, per-frame tick, labels, screen changes).
public final class ScreenController {

   public static int focusDelay;
   public static int savedState;

   public static void onScreenEvent(int type, Vector screen, int id) throws Exception {
   }

   public static void tickScreen(Vector screen) throws Exception {
   }

   public static void handleScreenKey(int action) throws Exception {
   }

   public static void drawLabel(Graphics g, int textId, int x, int y, int width, int height) {
   }

   public static void beforeScreenChange() {
   }

   public static void onScreenEnter(Vector screen) throws Exception {
   }

   public static void onDeactivate() throws Exception {
   }

   public static void applyState(int state) throws Exception {
   }
}
