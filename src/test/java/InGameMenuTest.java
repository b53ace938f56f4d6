import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// The in-game menu (Game.openMenu/drawMenu/menuKey): the soft key opens it; items resume, undo, restart, main menu.
public class InGameMenuTest {

   private static void key(int k) throws Exception {
      Harness.press(k);
   }

   // the soft key, then RIGHT until the menu is on `item`
   private static void menu(int item) throws Exception {
      key(-7);
      Harness.waitFor(() -> Game.menuVisible && Game.menuY == 0);
      while (Game.menuItem != item) {
         key('6');
      }
   }

   private static String position() {
      String s = "";
      int pile = -1;
      while (++pile < Game.pileCount) {
         s += Arrays.toString(Arrays.copyOf(Game.piles[pile], Game.pileSizes[pile]));
      }
      return s;
   }

   @Test
   public void undoesTheLastMoveAsksBeforeARestartAndLeavesToTheMainMenu() throws Exception {
      Harness.start();
      Harness.newGame(0, 0);
      String dealt = position();
      // nothing to undo: the undo item only sounds its refusal (effect 1) and the menu stays; resume closes it
      menu(1);
      key('5');
      Harness.waitFor(() -> App.currentIndex == 1);
      assertTrue(Game.menuVisible);
      key('4');
      key('5');
      Harness.waitFor(() -> !Game.menuVisible);
      // Klondike: UP to the stock, FIRE turns a card
      key('2');
      key('5');
      Harness.waitFor(() -> MoveEngine.stackTop != -1 && Game.state == 1);
      assertNotEquals(dealt, position());
      menu(1);
      key('5');
      Harness.waitFor(() -> !Game.menuVisible && MoveEngine.stackTop == -1 && dealt.equals(position()));

      // restart: "no" goes back to the game as it was (its menu open on restart), "yes" deals a new one
      int played = Game.stats[0];
      menu(2);
      key('5');
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[17] && SceneManager.nextScreen == null);
      Harness.settle();
      Harness.select(1);
      Harness.waitFor(() -> App.playing);
      assertEquals(dealt, position());
      key('5');
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[17] && SceneManager.nextScreen == null);
      Harness.settle();
      Harness.select(0);
      Harness.waitFor(() -> App.playing && !Game.menuVisible && Game.state == 1);
      assertEquals(played + 1, Game.stats[0]);
      assertNotEquals(dealt, position());

      // main menu: the main menu's selection ("New game") comes back and the game is kept for "Continue"
      menu(3);
      key('5');
      Harness.waitFor(() -> !App.playing && SceneManager.currentScreen == SceneManager.screens[11]
            && SceneManager.nextScreen == null);
      assertEquals(1, SceneManager.selectedIndex);
      assertEquals(1, SceneManager.findItemState(SceneManager.screens[11], 0)[2] & 1);
      assertTrue(Game.saveData[0] != 0);
   }
}
