import javax.microedition.lcdui.Graphics;

// Menu controller: boot, main-menu drawing, pause on hide and background tasks (called by GameCanvas).
public final class Menu {

   public static boolean menuDirty;

   // canvas state -1: show the loading screen and load on a worker thread
   public static void advanceScreen() throws Exception {
      App.active = true;
      new Thread(App.instance).start();
   }

   // leaving the menus for a game: the menus keep nothing the game does not use
   public static void unload() throws Exception {
   }

   // GameCanvas.runTask(0): the score server calls, off the paint thread
   public static void backgroundTask() throws Exception {
      App.networkError = 0;
      if (NetworkClient.userId == null || NetworkClient.userId.length() == 0) {
         // no version when the suite runs without its descriptor (the emulator started from the class name)
         String version = App.instance.getAppProperty("MIDlet-Version");
         NetworkClient.register(version != null ? version : "");
      } else {
         NetworkClient.login(NetworkClient.userId);
      }
      if (App.networkError == 0) {
         NetworkClient.postGameProgress();
      }
      if (App.networkError == 0) {
         NetworkClient.receiveStats();
      }
      App.saveSettings();
      Ui.message = App.networkError != 0 ? Texts.strings[31] : null;
   }

   // drawn over the menu screens: the loading screen, the soft key and messages
   public static void drawScreen(Graphics g) throws Exception {
      if (SceneManager.currentScreen == null) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if (Texts.strings != null) {
            BitmapFont.drawString(g, Texts.strings[13], 120, 150, 1);
         }
         return;
      }
      if (SceneManager.currentScreen != SceneManager.screens[11]) {
         BitmapFont.drawString(g, Texts.strings[14], 4, 305, 0);
      }
      Ui.drawOverlay(g);
   }

   // the display was hidden during play: the game's own soft key opens its menu, and the game is saved
   public static void onHidden() {
      if (App.playing && !Game.menuVisible) {
         Game.keyPressed(-7);
         App.saveSettings();
      }
   }
}
