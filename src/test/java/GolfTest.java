import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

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
      if (!App.playing) {
         Harness.newGame(2, 0);
      } else if (Game.state == 666) {
         Harness.dealAgain();
      }
   }

   private static void key(int key, BooleanSupplier until) throws Exception {
      Harness.press(key);
      Harness.waitFor(until);
   }

   // the cursor to column `pile` by keys: DOWN off the stock, RIGHT along the columns
   private static void toColumn(int pile) throws Exception {
      if (Game.currentPile == 0) {
         key('8', () -> Game.currentPile != 0);
      }
      int i = 0;
      while (Game.currentPile != pile && ++i < 10) {
         int from = Game.currentPile;
         key('6', () -> Game.currentPile != from);
      }
      assertEquals(pile, Game.currentPile);
   }

   private static int[][] piles() {
      int[][] copy = new int[9][];
      int pile = -1;
      while (++pile < 9) {
         copy[pile] = new int[Game.pileSizes[pile]];
         System.arraycopy(Game.piles[pile], 0, copy[pile], 0, Game.pileSizes[pile]);
      }
      return copy;
   }

   private static void setPile(int pile, int... cards) {
      System.arraycopy(cards, 0, Game.piles[pile], 0, cards.length);
      Game.pileSizes[pile] = cards.length;
   }

   @Test
   public void dealsSeventeenInTheStockAndTurnsThemOntoTheFoundation() throws Exception {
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
         assertEquals(pile == 0 ? 17 : pile == 1 ? 0 : 5, Game.pileSizes[pile]);
      }
      int top = Game.piles[0][16];
      key('2', () -> Game.currentPile == 0);
      key('5', () -> Game.state == 4);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(16, Game.pileSizes[0]);
      assertEquals(1, Game.pileSizes[1]);
      assertEquals(top, Game.piles[1][0]);
      assertEquals(0, Game.currentPile);
   }

   @Test
   public void aColumnCardGoesUpOnlyOneRankAboveOrBelowTheFoundation() throws Exception {
      toColumn(2);
      setPile(1, 30, 4);
      setPile(2, 1, 2, 3, 4, 5);
      setPile(3, 6, 7, 8, 9, 22);
      int[][] before = piles();
      // 5 (rank 4) on a 5: refused, the cursor blinks red
      key('6', () -> Game.currentPile == 3);
      key('5', () -> Game.state == 13 && Game.cursorColor == 0xff0000);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, piles());
      // 6 (rank 5) on a 5: moved, the cursor stays on its column
      key('4', () -> Game.currentPile == 2);
      key('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(4, Game.pileSizes[2]);
      assertEquals(3, Game.pileSizes[1]);
      assertEquals(5, Game.piles[1][2]);
      assertEquals(2, Game.currentPile);
      // LEFT from the first column wraps to the last
      key('4', () -> Game.currentPile == 8);
   }

   @Test
   public void undoPutsTheCardBackOnItsColumnOrOnTheStock() throws Exception {
      toColumn(2);
      setPile(1, 30, 4);
      setPile(2, 1, 2, 3, 4, 3);
      int[][] before = piles();
      key('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 1);
      key('3', () -> Game.state == 14);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, piles());
      key('2', () -> Game.currentPile == 0);
      key('5', () -> Game.state == 4);
      Harness.waitFor(() -> Game.state == 1);
      key('3', () -> Game.state == 17);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, piles());
   }

   @Test
   public void endsLostWithNoMoveLeftAndWonWithAllOnTheFoundation() throws Exception {
      // the last stock card leaves no column top one rank from it: lost
      key('2', () -> Game.currentPile == 0);
      setPile(0, 9);
      setPile(1, 30);
      int pile = 1;
      while (++pile < 9) {
         setPile(pile, 0, 0, 0, 0, 5);
      }
      key('5', () -> Game.state == 666);
      assertFalse(Game.won);
      Harness.dealAgain();
      // the last column card goes up, the stock follows it: won
      toColumn(2);
      setPile(0, 50, 51);
      int[] foundation = new int[49];
      pile = -1;
      while (++pile < 49) {
         foundation[pile] = pile;
      }
      setPile(1, foundation);
      setPile(2, 49);
      pile = 2;
      while (++pile < 9) {
         Game.pileSizes[pile] = 0;
      }
      key('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 666);
      assertTrue(Game.won);
      assertEquals(52, Game.pileSizes[1]);
   }
}
