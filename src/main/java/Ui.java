import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// In-game UI: end-of-game banner, scaled card frames, overlay, sprites, dialogs and the way back to the menu (called by Game).
public final class Ui {

   public static Image bannerImage;
   public static Graphics bannerGraphics;
   public static int bannerOffset;
   public static int bannerHeight;
   public static boolean scaling;
   public static int frameCounter;

   public static void prepareBanner() {
   }

   public static void drawBanner(Graphics g) {
   }

   public static Object[] scaleFrames(Image source, int maxFactor, int steps) {
      return null;
   }

   public static void drawOverlay(Graphics g) {
   }

   public static void drawSprite(Graphics g, int id, int x, int y, int frame, int anchor) {
   }

   public static void showDialog(int id) {
   }

   public static void showMessage(String text, int type) {
   }

   public static void returnToMenu(boolean save) {
   }

   public static void finishDemo() {
   }
}
