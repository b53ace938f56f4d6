import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Saving (App.saveSettings/loadSettings with Game.writeSave/readSave, RecordStore "gs"): settings, the game in
// progress and the statistics. The test JVM starts with an empty record store.
public class SavingTest {

   @Test
   public void startsWithTheDefaultsAndAfterAPauseAndAFreshLoadContinuesTheSameGame() throws Exception {
      // The record store is empty, so every value below is loadSettings' default.
      Harness.start();
      // no record: loadSettings' defaults, no "Continue", the main menu on "New game"
      assertTrue(App.musicOn && App.effectsOn);
      assertEquals(11, App.volumeSetting);
      assertEquals(5, GameScreen.levelScores[1]);
      assertEquals(0, SceneManager.findItemState(SceneManager.screens[11], 0)[2] & 1);
      assertEquals(1, SceneManager.selectedIndex);

      // FreeCell: FIRE takes the first column's card, UP and FIRE put it in a free cell
      Harness.newGame(1, 0);
      // FreeCell, gameIndex 1, which lastGame must read back.
      String dealt = Harness.position();
      Harness.press('5', '2', '5');
      Harness.waitFor(() -> MoveEngine.stackTop != -1 && Game.state == 1);
      Harness.settle();
      String played = Harness.position();
      assertNotEquals(dealt, played);
      // A copy, since Game.stats is replaced below.
      int[] stats = Game.stats.clone();
      App.volumeSetting = 4;
      Harness.quitToMenu();
      // the phone pauses the MIDlet: everything goes to the record store
      App.instance.pauseApp();

      // a fresh start: nothing in memory, all read back from the record
      Arrays.fill(Game.saveData, 0);
      // Each value is set away from the saved one, so the assertions show it came from the record.
      Game.stats = new int[10];
      App.volumeSetting = 11;
      GameScreen.lastGame = 3;
      App.loadSettings();
      // Started after the load, as on a fresh launch.
      App.instance.startApp();
      assertArrayEquals(stats, Game.stats);
      assertEquals(4, App.volumeSetting);
      assertEquals(1, GameScreen.lastGame);

      // the main menu entered again offers "Continue": the same cards in the same places, no new game counted
      Harness.select(2);
      // Leaving Options brings back the main menu, which offers "Continue" again.
      Harness.press(-7);
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[11] && SceneManager.nextScreen == null);
      Harness.settle();
      assertEquals(1, SceneManager.findItemState(SceneManager.screens[11], 0)[2] & 1);
      Harness.select(0);
      Harness.waitFor(() -> App.playing && Game.state == 1);
      assertEquals(played, Harness.position());
      assertArrayEquals(stats, Game.stats);
   }
}
