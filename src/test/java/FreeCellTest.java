import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// FreeCell (GameController, mode 1) reached from the main menu. The rule tests write a position into the dealt game
// (piles 0-3 free cells, 4-7 foundations, 8-15 columns; card = suit * 13 + rank) and play it by keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeCellTest {

   @BeforeClass
   public static void dealFreeCell() throws Exception {
      Harness.start();
      Harness.newGame(1, 0);
      // newGame returns once Game.reset has set state 1; the deal follows in the same frame
      long tick = Game.tick;
      Harness.waitFor(() -> Game.tick > tick + 1);
   }

   @Test
   public void dealPutsAll52CardsFaceUpInTheColumns() {
      assertTrue(Game.rules instanceof GameController);
      boolean[] seen = new boolean[52];
      int pile = -1;
      while (++pile < 16) {
         assertEquals("pile " + pile, pile < 8 ? 0 : pile < 12 ? 7 : 6, Game.pileSizes[pile]);
         int i = -1;
         while (++i < Game.pileSizes[pile]) {
            int card = Game.piles[pile][i];
            assertTrue("card " + card + " twice", !seen[card]);
            seen[card] = true;
         }
         if (pile >= 8) {
            assertEquals("face-down cards in pile " + pile, 0, Game.pileFlags[pile] >> 8);
         }
      }
   }

   // one free cell and one empty column: a run of at most (1 + 1) * 1 + 1 + 1 = 4 cards
   private static final String[][] RUN_POSITION = {{"9h"}, {"9s"}, {"8d"}, {}, {}, {}, {}, {},
         {"5s", "Ks", "Qh", "Jc", "Td", "9c"}, {"4s", "Kc"}, {}, {"3s"}, {"3h"}, {"3c"}, {"3d"}, {"6s"}};

   @Test
   public void multiCardMoveAndItsUndoRestoreThePiles() throws Exception {
      position(RUN_POSITION);
      int[][] before = Harness.piles();
      Harness.press('5');
      Harness.press('2');
      Harness.press('2');
      Harness.press('2');
      assertEquals(4, Game.movingCount);
      Harness.press('5'); // Jc Td 9c are parked in the free cell and the empty column, Qh is carried
      Harness.waitFor(() -> Game.state == 7);
      Harness.press('6');
      assertEquals(9, Game.currentPile);
      Harness.press('5');
      Harness.waitFor(() -> Game.state == 1 && !GameController.pickupDone);
      assertArrayEquals(cards("4s", "Kc", "Qh", "Jc", "Td", "9c"), Harness.piles()[9]);
      assertArrayEquals(cards("5s", "Ks"), Harness.piles()[8]);
      assertArrayEquals(before[3], Harness.piles()[3]);
      assertArrayEquals(before[10], Harness.piles()[10]);
      Harness.press('3');
      Harness.waitFor(() -> Game.state == 1);
      assertArrayEquals(before, Harness.piles());
   }

   @Test
   public void runLongerThanTheFreeSpaceAllowsIsRefused() throws Exception {
      position(RUN_POSITION);
      int[][] before = Harness.piles();
      Harness.press('5');
      Harness.press('2');
      Harness.press('2');
      Harness.press('2');
      Harness.press('2');
      assertEquals(5, Game.movingCount);
      Harness.press('5');
      assertEquals(2, Game.state);
      assertArrayEquals(before, Harness.piles());
      Harness.press('3');
      assertEquals(1, Game.state);
   }

   @Test
   public void wonPositionFinishesAsAWin() throws Exception {
      int wins = Game.stats[3];
      String[][] p = new String[16][0];
      int suit = -1;
      while (++suit < 4) {
         p[4 + suit] = new String[13];
         int rank = -1;
         while (++rank < 13) {
            p[4 + suit][rank] = "A23456789TJQK".charAt(rank) + "" + "shcd".charAt(suit);
         }
      }
      p[4] = java.util.Arrays.copyOf(p[4], 12);
      p[8] = new String[] {"Ks"};
      position(p);
      Harness.press('7');
      Harness.waitFor(() -> Game.state == 666);
      assertEquals(13, Game.pileSizes[4]);
      assertTrue(Game.won);
      assertEquals(wins + 1, Game.stats[3]);
   }

   private static int[] cards(String... names) {
      int[] cards = new int[names.length];
      int i = -1;
      while (++i < names.length) {
         cards[i] = "A23456789TJQK".indexOf(names[i].charAt(0)) + 13 * "shcd".indexOf(names[i].charAt(1));
      }
      return cards;
   }

   // writes the position into the game in state 1, cursor on the first column
   private static void position(String[][] position) throws Exception {
      Harness.waitFor(() -> Game.state == 1);
      int pile = -1;
      while (++pile < 16) {
         int[] cards = cards(position[pile]);
         System.arraycopy(cards, 0, Game.piles[pile], 0, cards.length);
         Game.pileSizes[pile] = cards.length;
      }
      Game.currentPile = 8;
   }
}
