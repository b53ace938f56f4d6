/*
 * Plays Pyramid through the shared Harness: the game is started once for the class, and a Pyramid
 * deal is brought back before each test. Each test rewrites piles with Harness.setPile, moves the
 * cursor with keys ('2' up, '8' down, '4' and '6' sideways, '5' FIRE, '3' undo) and waits on
 * Game.state. State 1 means idle, and the tests wait for it before asserting on the piles. The
 * helpers toPile and pair depend on each press being awaited before the next one is sent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Pyramid (PatienceGame, mode 3): stock 0, waste 1-2, pyramid 3-30 (bottom row 24-30), discard 31.
public class PyramidTest {

   @BeforeClass
   public static void boot() throws Exception {
      Harness.start();
   }

   @Before
   public void playing() throws Exception {
      // Runs before every test, so each test begins in Pyramid (mode 3) whatever the test before
      // it left behind.
      Harness.playing(3);
   }

   // the cursor to pyramid pile `pile` by keys: DOWN off the stock and waste, RIGHT along the uncovered cards
   private static void toPile(int pile) throws Exception {
      if (Game.currentPile < 3) {
         // Piles 0-2 are the stock and the waste, and a single DOWN press is enough to put the
         // cursor into the pyramid.
         Harness.press('8', () -> Game.currentPile > 2);
      }
      int i = 0;
      // This allows at most nine RIGHT presses, each awaited until the cursor changes pile, so the
      // assert below reports where the cursor stopped if the pile could not be reached.
      while (Game.currentPile != pile && ++i < 10) {
         int from = Game.currentPile;
         Harness.press('6', () -> Game.currentPile != from);
      }
      assertEquals(pile, Game.currentPile);
   }

   // FIRE on the cursor's card, then on pile `second`
   private static void pair(int second) throws Exception {
      // State 13 is the state with one card chosen; the second FIRE waits only for state 13 to
      // end, which happens on both an accepted and a refused pair.
      Harness.press('5', () -> Game.state == 13);
      toPile(second);
      Harness.press('5', () -> Game.state != 13);
   }

   @Test
   public void dealsTheFullPyramidAndTurnsTheStock() throws Exception {
      Harness.quitToMenu();
      Harness.newGame(3, 0);
      assertEquals(3, Game.gameIndex);
      boolean[] seen = new boolean[52];
      int pile = -1;
      // Every card must appear at most once across the 32 piles: 24 in the stock plus one in each
      // of the 28 piles 3-30 makes all 52, with the waste and the discard empty.
      while (++pile < 32) {
         int card = -1;
         while (++card < Game.pileSizes[pile]) {
            assertFalse(seen[Game.piles[pile][card]]);
            seen[Game.piles[pile][card]] = true;
         }
         assertEquals(pile == 0 ? 24 : pile > 2 && pile < 31 ? 1 : 0, Game.pileSizes[pile]);
      }
      assertEquals(24, Game.currentPile);
      int[] stock = Harness.piles()[0];
      // After two turns, stock[23] (the last card) ends in pile 2 and stock[22] in pile 1, which
      // leaves 22 cards in the stock.
      Harness.press('2', () -> Game.currentPile == 0);
      Harness.press('5', () -> Game.state == 4);
      Harness.waitFor(() -> Game.state == 1);
      Harness.press('5', () -> Game.state == 8);
      Harness.waitFor(() -> Game.state == 1 && Game.pileSizes[1] == 1);
      assertEquals(22, Game.pileSizes[0]);
      assertEquals(stock[22], Game.piles[1][0]);
      assertEquals(stock[23], Game.piles[2][0]);
   }

   @Test
   public void removesAKingAloneAndPairsOfThirteenAndRefusesOtherPairs() throws Exception {
      toPile(24);
      // The 5 and the 19 are the 6 and 7 named below (5 % 13 + 1 = 6, 19 % 13 + 1 = 7, sum 13);
      // the 0 and the 3 give 1 + 4 = 5, which does not pair; 12 is the king.
      Harness.setPile(24, 5);
      Harness.setPile(25, 19);
      Harness.setPile(26, 0);
      Harness.setPile(27, 3);
      Harness.setPile(30, 12);
      // A and 4: refused, the second cursor blinks red
      toPile(26);
      int[][] before = Harness.piles();
      Harness.press('5', () -> Game.state == 13);
      toPile(27);
      // A refusal shows as a 27-frame animation with the cursor drawn pure red (255 << 16 =
      // 0xFF0000).
      Harness.press('5', () -> Game.state == 13 && Game.animLength == 27 && Game.cursorColor == 255 << 16);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, Harness.piles());
      // 6 and 7: both to the discard pile, the cursor on the card they uncovered
      Harness.press('6', '6', '6', '6');
      toPile(24);
      pair(25);
      assertEquals(12, Game.state);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(0, Game.pileSizes[24]);
      assertEquals(0, Game.pileSizes[25]);
      assertArrayEquals(new int[] {19, 5}, Harness.piles()[31]);
      // Pile 19 is still covered by pile 26, so one RIGHT press from pile 18 lands on pile 26.
      assertEquals(18, Game.currentPile);
      Harness.press('6', () -> Game.currentPile == 26);
      // a king alone
      toPile(30);
      Harness.press('5', () -> Game.state == 12);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(0, Game.pileSizes[30]);
      assertArrayEquals(new int[] {19, 5, 12}, Harness.piles()[31]);
   }

   @Test
   public void undoOfAPairPutsBothCardsBack() throws Exception {
      toPile(24);
      Harness.setPile(24, 5);
      Harness.setPile(25, 19);
      int[][] before = Harness.piles();
      pair(25);
      Harness.waitFor(() -> Game.state == 1);
      Harness.press('3', () -> Game.state == 19);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, Harness.piles());
   }

   @Test
   public void theWasteRedealsWhileRedealsLastAndUndoTakesTheRedealBack() throws Exception {
      Harness.press('2', () -> Game.currentPile < 3);
      Harness.setPile(0, 40);
      Harness.setPile(1);
      Harness.setPile(2, 41, 42);
      // One redeal is left. Pile 2 holds 41 and 42 and pile 1 is empty.
      PatienceGame.reserveDeals = 1;
      if (Game.currentPile != 0) {
         Harness.press('4', () -> Game.currentPile == 0);
      }
      Harness.press('5', () -> Game.state == 4);
      Harness.waitFor(() -> Game.state == 1);
      assertEquals(0, Game.currentPile);
      int[][] turned = Harness.piles();
      // FIRE on the empty stock spends the last redeal, gathers both waste piles back in the order
      // asserted and leaves the waste empty.
      Harness.press('5', () -> Game.state == 10);
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(new int[] {40, 42, 41}, Harness.piles()[0]);
      assertEquals(0, Game.pileSizes[1] + Game.pileSizes[2]);
      assertEquals(0, PatienceGame.reserveDeals);
      Harness.press('3', () -> Game.state == 16);
      // Undoing the redeal restores the piles as they were after the turn, together with the
      // redeal count.
      Harness.waitFor(() -> Game.state == 1 && Game.pileSizes[1] == 1);
      assertArrayEquals(turned, Harness.piles());
      assertEquals(1, PatienceGame.reserveDeals);
   }

   @Test
   public void endsLostWithNoPairKingOrRedealLeftAndWonWithAllDiscarded() throws Exception {
      // the last stock card leaves only aces: lost
      Harness.press('2', () -> Game.currentPile < 3);
      // Card 13 is an ace (13 % 13 + 1 = 1), and every pyramid pile holds ace 0. Turning it leaves
      // no pair summing to 13, no king and no redeal.
      Harness.setPile(0, 13);
      Harness.setPile(1);
      Harness.setPile(2);
      int pile = 2;
      while (++pile < 31) {
         Harness.setPile(pile, 0);
      }
      PatienceGame.reserveDeals = 0;
      if (Game.currentPile != 0) {
         Harness.press('4', () -> Game.currentPile == 0);
      }
      Harness.press('5', () -> Game.state == 666);
      assertFalse(Game.won);
      Harness.dealAgain();
      // the last king goes: won
      Harness.setPile(0);
      Harness.setPile(1);
      Harness.setPile(2);
      int[] discard = new int[51];
      pile = -1;
      while (++pile < 51) {
         discard[pile] = pile;
      }
      Harness.setPile(31, discard);
      // Piles 4-30 are emptied because the loop increments pile to 4 before its first pass. Pile 3
      // then gets 51 (51 % 13 + 1 = 13), a king, which is the one card left besides the 51 in the
      // discard.
      pile = 3;
      while (++pile < 31) {
         Harness.setPile(pile);
      }
      Harness.setPile(3, 51);
      Harness.press('6', () -> Game.currentPile == 3);
      Harness.press('5', () -> Game.state == 666);
      assertTrue(Game.won);
   }
}
