// Loader and persisted menu choices: the worker-thread start-up (App.run) and the settings App saves.
public final class GameScreen {

   public static int lastGame;
   public static int[] levelScores = new int[3];

   // boot on the worker thread: data pack, fonts, texts, sound, name field and the menu screens
   public static void runLoadingThread() {
      try {
         ResourceLoader.open();
         ResourceLoader.setSlotFlagsRange(65536, 1);
         ResourceLoader.setSlotFlag(2, 3);
         ResourceLoader.setSlotFlag(18, 3);
         ResourceLoader.setSlotFlag(76, 1);
         ResourceLoader.setSlotFlagsRange(655525, 1);
         ResourceLoader.reload();
         App.regularFont = BitmapFont.load(ResourceLoader.getBytes(0));
         App.boldFont = BitmapFont.load(ResourceLoader.getBytes(1));
         String table = ResourceLoader.getString(2);
         int count = 0;
         int i = -1;
         while (++i < table.length()) {
            if (table.charAt(i) == '\n') {
               count++;
            }
         }
         Texts.strings = new String[count + 1];
         int start = 0;
         i = -1;
         while (++i <= count) {
            int end = table.indexOf('\n', start);
            Texts.strings[i] = table.substring(start, end < 0 ? table.length() : end);
            start = end + 1;
         }
         App.initPlayers();
         App.inputField = new MultiTapField(45, 150);
         ScreenController.buildScreens();
         App.started = true;
         SceneManager.openScreen(SceneManager.screens[11], 0);
      } catch (Throwable e) {
         App.exitApp();
      }
   }

   // the menu choice that is saved with the settings: the game last chosen
   public static void saveCurrentSelection() throws Exception {
      lastGame = Game.gameIndex;
   }
}
