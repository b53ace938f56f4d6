/*
 * Boots once for the class, and before each test ensures a dealt Golf game waiting for keys. Each
 * test writes cards with Harness.setPile, moves the cursor with '2' to the stock, '8' down off it
 * and '4' or '6' along the columns, then uses '5' to play and '3' to undo. It waits for the states
 * these tests pass through: 4 after a stock turn, 8 after a column move, 13 after a refusal, 14
 * and 17 after undoing each, 666 at the end and 1 when waiting for keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Golf (Solitaire2, mode 2): stock 0, foundation 1, seven columns 2-8.
public class GolfTest {

   @BeforeClass
   public static void boot() throws Exception {
      Harness.start();
   }

   @Before
   public void playing() throws Exception {
      Harness.playing(2);
   }

   // the cursor to column `pile` by keys: DOWN off the stock, RIGHT along the columns
   private static void toColumn(int pile) throws Exception {
      if (Game.currentPile == 0) {
         Harness.press('8', () -> Game.currentPile != 0);
      }
      // At most nine RIGHT presses, so a cursor that never reaches `pile` fails the assertion
      // instead of looping forever.
      int i = 0;
      while (Game.currentPile != pile && ++i < 10) {
         int from = Game.currentPile;
         // Each press waits until the cursor has left `from`.
         Harness.press('6', () -> Game.currentPile != from);
      }
      assertEquals(pile, Game.currentPile);
   }

   @Test
   public void dealsSeventeenInTheStockAndTurnsThemOntoTheFoundation() throws Exception {
      // Leaves the game dealt by @Before so that the deal is checked from the main menu.
      Harness.quitToMenu();
      Harness.newGame(2, 0);
      assertEquals(2, Game.gameIndex);
      assertEquals(17, Game.pileSizes[0]);
      boolean[] seen = new boolean[52];
      int pile = -1;
      while (++pile < 9) {
         int card = -1;
         while (++card < Game.pileSizes[pile]) {
            assertFalse(seen[Game.piles[pile][card]]);
            seen[Game.piles[pile][card]] = true;
         }
         // 17 + 0 + 7 * 5 = 52, and `seen` rejects any duplicate, so every card is dealt exactly
         // once.
         assertEquals(pile == 0 ? 17 : pile == 1 ? 0 : 5, Game.pileSizes[pile]);
      }
      // The stock's top is its last index; FIRE turns it onto the empty foundation.
      int top = Game.piles[0][16];
      Harness.press('2', () -> Game.currentPile == 0);
      Harness.press('5', () -> Game.state == 4);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(16, Game.pileSizes[0]);
      assertEquals(1, Game.pileSizes[1]);
      assertEquals(top, Game.piles[1][0]);
      assertEquals(0, Game.currentPile);
   }

   @Test
   public void aColumnCardGoesUpOnlyOneRankAboveOrBelowTheFoundation() throws Exception {
      toColumn(2);
      // The foundation's top is 4 (rank 4); column 2's top is 5 (rank 5, one above); column 3's
      // top is 22 (suit 1, rank 9, five away).
      Harness.setPile(1, 30, 4);
      Harness.setPile(2, 1, 2, 3, 4, 5);
      Harness.setPile(3, 6, 7, 8, 9, 22);
      int[][] before = Harness.piles();
      // 5 (rank 4) on a 5: refused, the cursor blinks red
      Harness.press('6', () -> Game.currentPile == 3);
      Harness.press('5', () -> Game.state == 13 && Game.cursorColor == 0xff0000);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, Harness.piles());
      // 6 (rank 5) on a 5: moved, the cursor stays on its column
      Harness.press('4', () -> Game.currentPile == 2);
      Harness.press('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(4, Game.pileSizes[2]);
      assertEquals(3, Game.pileSizes[1]);
      // The moved card 5 is now third on the foundation, above 30 and 4.
      assertEquals(5, Game.piles[1][2]);
      assertEquals(2, Game.currentPile);
      // LEFT from the first column wraps to the last
      Harness.press('4', () -> Game.currentPile == 8);
   }

   @Test
   public void undoPutsTheCardBackOnItsColumnOrOnTheStock() throws Exception {
      toColumn(2);
      Harness.setPile(1, 30, 4);
      // Top card 3 (rank 3) is one rank below the foundation's rank 4, so moving down is legal
      // too.
      Harness.setPile(2, 1, 2, 3, 4, 3);
      int[][] before = Harness.piles();
      Harness.press('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 1);
      Harness.press('3', () -> Game.state == 14);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, Harness.piles());
      // Second half: a stock turn, whose undo (state 17) must also restore the board exactly.
      Harness.press('2', () -> Game.currentPile == 0);
      Harness.press('5', () -> Game.state == 4);
      Harness.waitFor(() -> Game.state == 1);
      Harness.press('3', () -> Game.state == 17);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, Harness.piles());
   }

   @Test
   public void endsLostWithNoMoveLeftAndWonWithAllOnTheFoundation() throws Exception {
      // the last stock card leaves no column top one rank from it: lost
      Harness.press('2', () -> Game.currentPile == 0);
      // Stock card 9 (rank 9) against foundation 30 (rank 4), and every column topped by 5 (rank
      // 5): after the turn no column is one rank from 9 and the stock is empty.
      Harness.setPile(0, 9);
      Harness.setPile(1, 30);
      int pile = 1;
      while (++pile < 9) {
         Harness.setPile(pile, 0, 0, 0, 0, 5);
      }
      Harness.press('5', () -> Game.state == 666);
      assertFalse(Game.won);
      // Starts the won case from a fresh deal, which the lines below overwrite.
      Harness.dealAgain();
      // the last column card goes up, the stock follows it: won
      toColumn(2);
      // Foundation 0 to 48 ends on rank 9 of suit 3; column 2's 49 (rank 10) is one above it.
      // After this move no column card is left, and with one key press the two stock cards still
      // end on the foundation, giving 52.
      Harness.setPile(0, 50, 51);
      int[] foundation = new int[49];
      pile = -1;
      while (++pile < 49) {
         foundation[pile] = pile;
      }
      Harness.setPile(1, foundation);
      Harness.setPile(2, 49);
      pile = 2;
      while (++pile < 9) {
         Game.pileSizes[pile] = 0;
      }
      Harness.press('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 666);
      assertTrue(Game.won);
      assertEquals(52, Game.pileSizes[1]);
   }
}
