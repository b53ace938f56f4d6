import javax.microedition.lcdui.Graphics;

// Menu controller: boot, main-menu drawing, pause on hide and background tasks (called by GameCanvas).
public final class Menu {

   public static boolean menuDirty;

   public static void advanceScreen() throws Exception {
   }

   public static void unload() throws Exception {
   }

   public static void backgroundTask() throws Exception {
   }

   public static void drawScreen(Graphics g) throws Exception {
   }

   public static void onHidden() {
   }
}
