import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The in-game menu (Game.openMenu/drawMenu/menuKey): the soft key opens it; items resume, undo, restart, main menu.
public class InGameMenuTest {

   // the soft key, then RIGHT until the menu is on `item`
   private static void menu(int item) throws Exception {
      Harness.press(-7);
      // menuY reaching 0 is taken as the menu fully open, so the RIGHT presses go to a menu that
      // is in place.
      Harness.waitFor(() -> Game.menuVisible && Game.menuY == 0);
      while (Game.menuItem != item) {
         Harness.press('6');
      }
   }

   @Test
   public void undoesTheLastMoveAsksBeforeARestartAndLeavesToTheMainMenu() throws Exception {
      Harness.start();
      Harness.newGame(0, 0);
      String dealt = Harness.position();
      // nothing to undo: the undo item only sounds its refusal (effect 1) and the menu stays; resume closes it
      menu(1);
      // Track 1 is the refusal sound; the menu still showing after it means undo did nothing else.
      Harness.press('5');
      Harness.waitFor(() -> App.currentIndex == 1);
      assertTrue(Game.menuVisible);
      // LEFT moves back to item 0, resume.
      Harness.press('4');
      Harness.press('5');
      Harness.waitFor(() -> !Game.menuVisible);
      // Klondike: UP to the stock, FIRE turns a card
      Harness.press('2');
      Harness.press('5');
      // A non-empty undo stack is what the undo below must bring back to -1, together with the
      // dealt position.
      Harness.waitFor(() -> MoveEngine.stackTop != -1 && Game.state == 1);
      assertNotEquals(dealt, Harness.position());
      menu(1);
      Harness.press('5');
      Harness.waitFor(() -> !Game.menuVisible && MoveEngine.stackTop == -1 && dealt.equals(Harness.position()));

      // restart: "no" goes back to the game as it was (its menu open on restart), "yes" deals a new one
      int played = Game.stats[0];
      menu(2);
      Harness.press('5');
      // screens[17] asks for confirmation; select(1) is "no" and select(0) "yes".
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[17] && SceneManager.nextScreen == null);
      Harness.settle();
      Harness.select(1);
      Harness.waitFor(() -> App.playing);
      assertEquals(dealt, Harness.position());
      // After "no" the in-game menu is still open on restart, so FIRE alone asks again.
      Harness.press('5');
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[17] && SceneManager.nextScreen == null);
      Harness.settle();
      Harness.select(0);
      Harness.waitFor(() -> App.playing && !Game.menuVisible && Game.state == 1);
      // Only a confirmed restart counts a game played in stats[0].
      assertEquals(played + 1, Game.stats[0]);
      assertNotEquals(dealt, Harness.position());

      // main menu: the main menu's selection ("New game") comes back and the game is kept for "Continue"
      menu(3);
      Harness.press('5');
      Harness.waitFor(() -> !App.playing && SceneManager.currentScreen == SceneManager.screens[11]
            && SceneManager.nextScreen == null);
      // Selection 1 is "New game"; bit 0 of item 0's state marks "Continue" as offered.
      assertEquals(1, SceneManager.selectedIndex);
      assertEquals(1, SceneManager.findItemState(SceneManager.screens[11], 0)[2] & 1);
      assertTrue(Game.saveData[0] != 0);
   }
}
