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
   public static String message;

   // the banner art (143/144) carries its own text: nothing is added to it
   public static void prepareBanner() {
   }

   // the banner unrolls from its middle: bannerOffset of bannerHeight steps are open
   public static void drawBanner(Graphics g) {
      if (bannerImage == null) {
         return;
      }
      if (bannerOffset <= bannerHeight) {
         bannerOffset++;
      }
      int height = Math.min(142, bannerOffset * 142 / bannerHeight);
      if (height > 0) {
         g.setClip(66, 160 - height / 2, 108, height);
         g.drawImage(bannerImage, 66, 89, 0);
         g.setClip(0, 0, 240, 320);
      }
   }

   // steps + 1 copies of `source`, copy k scaled by 1 + k * (maxFactor - 1) / steps
   public static Object[] scaleFrames(Image source, int maxFactor, int steps) {
      int width = source.getWidth();
      int height = source.getHeight();
      int[] pixels = new int[width * height];
      source.getRGB(pixels, 0, width, 0, 0, width, height);
      Object[] frames = new Object[steps + 1];
      int k = -1;
      while (++k <= steps) {
         int w = width + width * (maxFactor - 1) * k / steps;
         int h = height + height * (maxFactor - 1) * k / steps;
         int[] scaled = new int[w * h];
         int i = -1;
         while (++i < scaled.length) {
            scaled[i] = pixels[i / w * height / h * width + i % w * width / w];
         }
         byte[] png = PngEncoder.encode(scaled, w, true);
         frames[k] = Image.createImage(png, 0, png.length);
      }
      return frames;
   }

   // drawn last in every game frame: counts frames and shows the message between tutorial pages
   public static void drawOverlay(Graphics g) {
      frameCounter++;
      if (App.playing && Game.state != 20) {
         message = null;
      }
      if (message != null) {
         g.setColor(0);
         g.fillRect(20, 140, 200, 30);
         BitmapFont.drawString(g, message, 120, 150, 1);
      }
   }

   public static void drawSprite(Graphics g, int id, int x, int y, int frame, int anchor) {
      g.drawImage(ResourceLoader.getImage(id), x, y, anchor);
   }

   // a menu screen over the game, e.g. [17] restart the game?
   public static void showDialog(int id) {
      App.playing = false;
      SceneManager.openScreen(SceneManager.screens[id], 0);
   }

   // between tutorial pages: the message, then the game screen starts again and the next page loads
   public static void showMessage(String text, int type) {
      message = text;
      GameCanvas.currentState = -2;
      GameCanvas.targetState = -3;
   }

   public static void returnToMenu(boolean save) {
      App.playing = false;
      SceneManager.openScreen(SceneManager.screens[11], 0);
   }

   public static void finishDemo() {
      App.playing = false;
      SceneManager.openScreen(SceneManager.screens[16], 0);
   }
}
