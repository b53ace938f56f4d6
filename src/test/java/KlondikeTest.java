import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KlondikeTest {

   @Test
   public void newDealHoldsTheStockAndSevenColumns() throws Exception {
      Harness.start();
      Harness.newGame(0, 0);
      assertTrue(Game.rules instanceof SpiderSolitaireRules);
      assertEquals(24, Game.pileSizes[0]);
      boolean[] seen = new boolean[52];
      int count = 0;
      int pile = -1;
      while (++pile < 15) {
         if (pile >= 8) {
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
}
