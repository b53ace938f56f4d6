/*
 * Plays Spider by key presses on a new deal of one, two or four suits, after overwriting columns
 * with chosen cards. Each key waits two game ticks before the next is sent, and waitIdle waits for
 * state 1. The tests check pile contents, the face-down count kept in the high bits of each
 * column's flags, Game.state and Solitaire.nextFoundation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Spider (gameIndex 4): stock 0, foundations 1-8, columns 9-18; a card is suit * 13 + rank, rank 0 the ace.
public class SpiderTest {

   /**
    * Static, so only the first deal in a run of this class calls Harness.start; every later deal
    * quits to the menu first.
    */
   private static boolean started;

   // main menu -> New game -> Spider -> suit item `suits`: a new deal (from a game on, through the in-game menu)
   private static void game(int suits) throws Exception {
      if (!started) {
         started = true;
         Harness.start();
      } else {
         Harness.quitToMenu();
      }
      Harness.newGame(4, suits);
      // the deal is done once the game has run a frame after it
      long tick = Game.tick;
      // Waiting for the tick to pass tick + 1 means at least two frames have run since the
      // request.
      Harness.waitFor(() -> Game.tick > tick + 1);
   }

   private static int card(int suit, int rank) {
      // For example, card(1, 3) = 16.
      return suit * 13 + rank;
   }

   // column `pile` holds `cards`, the first `hidden` of them face down
   private static void column(int pile, int hidden, int... cards) {
      System.arraycopy(cards, 0, Game.piles[pile], 0, cards.length);
      Game.pileSizes[pile] = cards.length;
      // Bits 8 and up hold the face-down count; the low value 10 is the same one
      // dealsARowOnlyWhenNoColumnIsEmpty gives an all-face-up pile 18.
      Game.pileFlags[pile] = (hidden << 8) + 10;
   }

   private static int[] cards(int pile) {
      return Arrays.copyOf(Game.piles[pile], Game.pileSizes[pile]);
   }

   // keys one by one, each handled by the game before the next
   private static void key(int... keys) throws Exception {
      for (int k : keys) {
         long tick = Game.tick;
         Harness.press(k);
         Harness.waitFor(() -> Game.tick > tick + 1);
      }
   }

   private static void goTo(int pile) throws Exception {
      int i = 0;
      // This allows at most eleven RIGHT presses, and the assert then reports where the cursor
      // stopped.
      while (Game.currentPile != pile && ++i < 12) {
         key('6');
      }
      assertEquals(pile, Game.currentPile);
   }

   private static void waitIdle() throws Exception {
      Harness.waitFor(() -> Game.state == 1);
      Harness.settle();
   }

   @Test
   public void dealsFiftyToTheStockAndSixOrFiveToEachColumnInTheChosenSuits() throws Exception {
      // Mode 0 deals suit 2 only, mode 1 suits 2 and 3, and mode 2 all four suits.
      int[][] suits = {{2}, {2, 3}, {0, 1, 2, 3}};
      for (int mode = 0; mode < 3; mode++) {
         game(mode);
         assertTrue(Game.rules instanceof Solitaire);
         assertEquals(50, Game.pileSizes[0]);
         int[] count = new int[52];
         for (int pile = 0; pile < 19; pile++) {
            if (pile > 0 && pile < 9) {
               assertEquals(0, Game.pileSizes[pile]);
            }
            if (pile >= 9) {
               assertEquals(pile < 13 ? 6 : 5, Game.pileSizes[pile]);
               assertEquals(Game.pileSizes[pile] - 1, Game.pileFlags[pile] >> 8);
            }
            for (int c : cards(pile)) {
               count[c]++;
            }
         }
         int[] expected = new int[52];
         for (int suit : suits[mode]) {
            // Each card of the chosen suits appears 8 / n times: 8, 4 or 2. That gives 104 cards,
            // which matches 50 in the stock plus 4 × 6 + 6 × 5 = 54 in the columns.
            Arrays.fill(expected, suit * 13, suit * 13 + 13, 8 / suits[mode].length);
         }
         assertArrayEquals(expected, count);
      }
   }

   @Test
   public void movesARunOntoOneRankHigherOrAnEmptyColumnRefusesAWrongRankAndUndoes() throws Exception {
      game(2);
      // Column 9 has a hidden card with a run on top, rank indexes 6 and 5. Column 10's top has
      // index 7, column 11's has index 9, and column 12 is empty.
      column(9, 1, card(1, 3), card(0, 6), card(0, 5));
      column(10, 0, card(1, 7));
      column(11, 0, card(2, 9));
      column(12, 0);
      goTo(9);
      key('5', '2', '5');
      assertEquals(7, Game.state);
      assertEquals(2, Game.movingCount);
      // Column 11's top has index 9 rather than 7, so the drop is refused and both columns stay as
      // they were.
      key('6', '6', '5');
      waitIdle();
      assertArrayEquals(new int[] {card(1, 3), card(0, 6), card(0, 5)}, cards(9));
      assertArrayEquals(new int[] {card(2, 9)}, cards(11));

      key('5', '2', '5', '6', '5');
      // The move onto index 7 is accepted and turns column 9's last hidden card face up, so its
      // count drops to 0.
      Harness.waitFor(() -> Game.state == 1 && Game.pileFlags[9] >> 8 == 0);
      Harness.settle();
      assertArrayEquals(new int[] {card(1, 7), card(0, 6), card(0, 5)}, cards(10));
      assertArrayEquals(new int[] {card(1, 3)}, cards(9));

      goTo(10);
      key('5', '2', '5', '6', '6', '5');
      waitIdle();
      assertArrayEquals(new int[] {card(0, 6), card(0, 5)}, cards(12));
      key('3');
      waitIdle();
      assertEquals(0, Game.pileSizes[12]);
      assertArrayEquals(new int[] {card(1, 7), card(0, 6), card(0, 5)}, cards(10));
   }

   @Test
   public void dealsARowOnlyWhenNoColumnIsEmpty() throws Exception {
      game(0);
      int[] sizes = Game.pileSizes.clone();
      Game.pileSizes[18] = 0;
      key('2', '5');
      waitIdle();
      assertEquals(0, Game.currentPile);
      assertEquals(50, Game.pileSizes[0]);
      assertEquals(0, Game.pileSizes[18]);

      // Pile 18 gets one face-up card again, and the sizes copy is raised to match so that each
      // column is expected to grow by one.
      Game.pileSizes[18] = 1;
      Game.pileFlags[18] = 10;
      sizes[18] = 1;
      key('5');
      Harness.waitFor(() -> Game.state == 1 && Game.pileSizes[0] == 40);
      for (int pile = 9; pile < 19; pile++) {
         assertEquals(sizes[pile] + 1, Game.pileSizes[pile]);
      }
   }

   @Test
   public void aCompletedRunGoesToTheNextFoundation() throws Exception {
      game(2);
      int[] run = new int[13];
      run[0] = card(1, 3);
      // For i = 1 to 12, 13 - i gives rank indexes 12 down to 1 (king to 2). The ace moved from
      // column 10 completes the 13 cards.
      for (int i = 1; i < 13; i++) {
         run[i] = card(0, 13 - i);
      }
      column(9, 1, run);
      column(10, 0, card(0, 0));
      goTo(10);
      key('5', '4', '5');
      Harness.waitFor(() -> Game.state == 1 && Game.pileSizes[1] == 13 && Game.pileFlags[9] >> 8 == 0);
      Harness.settle();
      // The completed run filled foundation 1, so the counter now points at foundation 2.
      assertEquals(2, Solitaire.nextFoundation);
      assertArrayEquals(new int[] {card(1, 3)}, cards(9));
      assertEquals(0, Game.pileSizes[10]);
   }
}
