import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Klondike (SpiderSolitaireRules, gameIndex 0): main menu -> New game -> Klondike -> Play, then keys through Game.paint.
public class KlondikeTest {

   /**
    * Static, so the MIDlet starts once for the whole class while each test gets a new instance.
    */
   private static boolean started;

   // a Klondike game waiting for keys; `fresh`: a new deal from the main menu even if one is on
   private static void game(boolean fresh) throws Exception {
      if (!started) {
         Harness.start();
         started = true;
      } else if (fresh || Game.state != 1) {
         // A game that has just ended gets more than 15 end frames before it is left.
         Harness.waitFor(() -> Game.state != 666 || Game.endFrame > 15);
         Harness.quitToMenu();
      } else {
         return;
      }
      Harness.newGame(0, 0);
   }

   // one key, then wait until the game has handled it and its animation has run out
   private static void key(int k) throws Exception {
      // Two ticks past the press make sure a whole frame ran after the key, whichever frame was
      // running when it came.
      long tick = Game.tick;
      Harness.press(k);
      Harness.waitFor(() -> Game.tick > tick + 1);
      // 666 is among the states waited for, so a key that ends the game still returns.
      Harness.waitFor(() -> Game.state == 1 || Game.state == 2 || Game.state == 7 || Game.state == 666);
   }

   /**
    * Each row is the pile's flags followed by its cards, so one array comparison covers cards,
    * order and face-down count.
    */
   private static int[][] snapshot() {
      int[][] copy = new int[15][];
      int p = -1;
      while (++p < 15) {
         copy[p] = new int[Game.pileSizes[p] + 1];
         System.arraycopy(Game.piles[p], 0, copy[p], 1, Game.pileSizes[p]);
         copy[p][0] = Game.pileFlags[p];
      }
      return copy;
   }

   private static int top(int pile) {
      // The pile must not be empty.
      return Game.piles[pile][Game.pileSizes[pile] - 1];
   }

   @Test
   public void newDealHoldsTheStockAndSevenColumns() throws Exception {
      game(true);
      assertTrue(Game.rules instanceof SpiderSolitaireRules);
      assertEquals(24, Game.pileSizes[0]);
      boolean[] seen = new boolean[52];
      int count = 0;
      int pile = -1;
      while (++pile < 15) {
         if (pile >= 8) {
            // Column 8 gets one card, column 14 seven, all but the top card face down.
            assertEquals(pile - 7, Game.pileSizes[pile]);
            assertEquals(pile - 8, Game.pileFlags[pile] >> 8);
         }
         int i = -1;
         while (++i < Game.pileSizes[pile]) {
            assertTrue(!seen[Game.piles[pile][i]]);
            seen[Game.piles[pile][i]] = true;
            count++;
         }
      }
      assertEquals(52, count);
   }

   // card = suit * 13 + rank (0 ace .. 12 king); suits 0/2 and 1/3 are the two colours
   @Test
   public void aCardGoesOnlyOntoALegalColumnAndUndoTakesItBack() throws Exception {
      game(false);
      // Only the top slot is written; the cards under it stay from the deal and the flags' high
      // byte counts them as face down.
      Game.piles[8][0] = 4;     // 5 of suit 0, alone in column 8
      Game.pileSizes[8] = 1;
      Game.pileFlags[8] = 10;
      Game.piles[9][1] = 31;    // 6 of suit 2 (same colour) on a face-down card
      Game.pileSizes[9] = 2;
      Game.pileFlags[9] = (1 << 8) + 10;
      Game.piles[10][2] = 18;   // 6 of suit 1 on two face-down cards
      Game.pileSizes[10] = 3;
      Game.pileFlags[10] = (2 << 8) + 10;
      Game.currentPile = 8;
      int[][] before = snapshot();
      // FIRE takes the 5, RIGHT reaches the same-coloured 6, FIRE is refused: nothing moves and
      // the cursor returns to column 8.
      key('5');
      key('6');
      key('5');
      assertArrayEquals(before, snapshot());
      assertEquals(8, Game.currentPile);
      // Two RIGHTs reach the 6 of the other colour, where the 5 is accepted.
      key('5');
      key('6');
      key('6');
      key('5');
      assertEquals(0, Game.pileSizes[8]);
      assertEquals(4, Game.pileSizes[10]);
      assertEquals(4, top(10));
      // Undo restores the flags as well as the cards.
      key('3');
      assertArrayEquals(before, snapshot());
   }

   // the last move leaves a face-down card, which turns up; then the game completes itself (state 12) and is won
   @Test
   public void theLastMoveTurnsUpAutoCompletesAndWins() throws Exception {
      game(false);
      int won = Game.stats[1];
      int p = -1;
      while (++p < 15) {
         Game.pileSizes[p] = 0;
         if (p >= 8) {
            Game.pileFlags[p] = 10;
         }
      }
      int suit = -1;
      while (++suit < 4) {
         int rank = -1;
         // Suits 0 to 2 are complete on foundations 4 to 6; suit 3 runs ace to 10 on foundation 7,
         // leaving its jack, queen and king.
         while (++rank < (suit < 3 ? 13 : 10)) {
            Game.piles[4 + suit][Game.pileSizes[4 + suit]++] = suit * 13 + rank;
         }
      }
      Game.piles[8][0] = 51;   // king of suit 3, face down
      Game.piles[8][1] = 49;   // jack of suit 3
      Game.pileSizes[8] = 2;
      Game.pileFlags[8] = (1 << 8) + 10;
      Game.piles[9][0] = 50;   // queen of suit 3
      Game.pileSizes[9] = 1;
      Game.currentPile = 8;
      // The jack goes up, the king under it turns face up, and the queen and king follow by
      // themselves.
      key('1');
      Harness.waitFor(() -> Game.stats[1] > won);
      assertEquals(666, Game.state);
      assertEquals(13, Game.pileSizes[7]);
   }

   // '1' sends a single card to its foundation; a run held in hand stays whole (it used to lose all but its first card)
   @Test
   public void oneLeavesAHeldRunWhole() throws Exception {
      game(false);
      // p starts at 3, so only foundations 4 to 7 are emptied.
      int p = 3;
      while (++p < 8) {
         Game.pileSizes[p] = 0;
      }
      int rank = -1;
      while (++rank < 4) {
         Game.piles[5][Game.pileSizes[5]++] = 13 + rank;   // ace to 4 of suit 1
      }
      // The run's first card, the 5 of suit 1, would fit on foundation 5.
      Game.piles[8][0] = 17;   // 5 of suit 1
      Game.piles[8][1] = 3;    // 4 of suit 0
      Game.pileSizes[8] = 2;
      Game.pileFlags[8] = 10;
      Game.currentPile = 8;
      // FIRE, UP and FIRE pick up the two-card run.
      key('5');
      key('2');
      key('5');
      assertEquals(2, Game.movingCount);
      key('1');
      assertEquals(7, Game.state);
      // After this the run is whole on column 8 and the foundation has not gained the 5.
      key('3');
      assertEquals(2, Game.pileSizes[8]);
      assertEquals(3, top(8));
      assertEquals(4, Game.pileSizes[5]);
   }

   // limited redeals: the stock turns card by card, the waste turns back while a redeal remains, then the stock is
   // no longer offered
   @Test
   public void theWasteRedealsOnlyWhileRedealsRemain() throws Exception {
      game(false);
      // Options are put back in finally because they stay in static fields for later tests.
      boolean limited = Game.limitedRedeals;
      boolean three = Game.drawThree;
      try {
         Game.limitedRedeals = true;
         Game.drawThree = false;
         SpiderSolitaireRules.extraDeals = 1;
         // Two cards in the stock; piles[0][1] is the one turned first.
         Game.pileSizes[0] = 2;
         Game.pileSizes[1] = 0;
         Game.pileSizes[2] = 0;
         Game.pileSizes[3] = 0;
         int first = Game.piles[0][1];
         Game.currentPile = 0;
         key('5');
         key('5');
         assertEquals(0, Game.pileSizes[0]);
         assertEquals(first, Game.piles[1][0]);
         // Third FIRE on an empty stock turns the waste back and uses the one redeal.
         key('5');
         assertEquals(2, Game.pileSizes[0]);
         assertEquals(0, SpiderSolitaireRules.extraDeals);
         assertEquals(first, top(0));
         key('5');
         key('5');
         assertEquals(2, Game.pileSizes[1]);
         // With no redeal left, neither the turn nor LEFT puts the cursor on the stock.
         assertTrue(Game.currentPile != 0);
         key('4');
         assertTrue(Game.currentPile != 0);
      } finally {
         Game.limitedRedeals = limited;
         Game.drawThree = three;
      }
   }
}
