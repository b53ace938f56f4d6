// Loader and persisted menu choices: the worker-thread start-up (App.run) and the settings App saves.
public final class GameScreen {

   public static int difficulty;
   public static int[] levelScores = new int[3];

   public static void runLoadingThread() {
   }

   public static void saveCurrentSelection() throws Exception {
   }
}
