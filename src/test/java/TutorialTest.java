/*
 * Opens the tutorial from the main menu and follows its Klondike pages as they replay. The board
 * is compared with the recorded end of page ds1, the pages are turned right and left, and the test
 * leaves with the back key. Game.stats and Game.saveData are snapshotted first, and the test
 * asserts they are unchanged afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class TutorialTest {

   @Test
   public void klondikePagesReplayTurnBothWaysAndLeaveWithoutCounting() throws Exception {
      Harness.start();
      int[] stats = Game.stats.clone();
      int[] saved = Game.saveData.clone();
      Harness.select(4);
      Harness.waitFor(() -> SceneManager.cursorSettled);
      Harness.press('5');
      Harness.waitFor(() -> "ds1".equals(Game.title) && Game.replayStep == 3);
      int[] end = recordedEnd("ds1");
      Harness.waitFor(() -> matches(end));
      Harness.press('6');
      Harness.waitFor(() -> "ds2".equals(Game.title) && Game.demoPage == 1 && Game.replayStep == 3);
      Harness.press('4');
      Harness.waitFor(() -> "ds1".equals(Game.title) && Game.demoPage == 0 && Game.replayStep == 3);
      Harness.press(-7);
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[16] && SceneManager.nextScreen == null);
      assertFalse(App.playing || Game.demoMode);
      assertArrayEquals(stats, Game.stats);
      assertArrayEquals(saved, Game.saveData);
   }

   // the save-slot values the recorder wrote for `page` (src/test/resources/demo-ends.txt, tools/DemoRecorder.java)
   static int[] recordedEnd(String page) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(TutorialTest.class.getResourceAsStream("/demo-ends.txt")));
      String[] line;
      do {
         // This reads lines until the first field equals the page name; if the page is absent,
         // readLine returns null at the end and the split throws a NullPointerException.
         line = in.readLine().split(" ");
      } while (!line[0].equals(page));
      int[] values = new int[line.length - 1];
      int i = -1;
      while (++i < values.length) {
         values[i] = Integer.parseInt(line[i + 1]);
      }
      return values;
   }

   // the board holds the piles of a save slot (storeGame layout: game + 1, cursor, pile count, fixed count, then per pile
   // its size, its flags past the fixed piles, its cards)
   static boolean matches(int[] slot) {
      // Starting pos at 3 makes the first ++pos read slot[4], right after the four header values.
      int pos = 3;
      int pile = -1;
      while (++pile < slot[2]) {
         // Only piles at index slot[3] or above carry flags, stored after their size. For example,
         // with slot {g, c, 2, 1, 1, 40, 1, 10, 41}, pile 0 needs size 1 and card 40, and pile 1
         // needs size 1, flags 10 and card 41.
         if (Game.pileSizes[pile] != slot[++pos] || pile >= slot[3] && Game.pileFlags[pile] != slot[++pos]) {
            return false;
         }
         int card = -1;
         while (++card < Game.pileSizes[pile]) {
            if (Game.piles[pile][card] != slot[++pos]) {
               return false;
            }
         }
      }
      return true;
   }
}
