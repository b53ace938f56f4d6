/*
 * Boots the emulator once for the class, and before each test gets a dealt Golf game (a new one,
 * or the same game dealt again after the last test's finished board). Each game test writes the
 * piles straight into Game, plays the deciding move by key and then waits on Game.state 666 and
 * its end frames. The PNG round trip uses no game state but still runs after that setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The end of a game (Game.endGame): banner, stats, celebration, then the in-game menu. Played in Golf (stock 0,
// foundation 1, columns 2-8; card = suit * 13 + rank).
public class EndOfGameTest {

   @BeforeClass
   public static void boot() throws Exception {
      Harness.start();
   }

   @Before
   public void playing() throws Exception {
      Harness.playing(2);
   }

   @Test
   public void aWinCountsUnrollsTheBannerAndItsCelebrationEndsInTheMenu() throws Exception {
      int won = Game.stats[5];
      // Cards 0 to 50 on the foundation leave only card 51 (rank 12 of suit 3), one rank above
      // card 50, so a single move empties the board.
      int[] foundation = new int[51];
      int card = -1;
      while (++card < 51) {
         foundation[card] = card;
      }
      // With no cards given, the stock is emptied.
      Harness.setPile(0);
      Harness.setPile(1, foundation);
      Harness.setPile(2, 51);
      int pile = 2;
      while (++pile < 9) {
         Game.pileSizes[pile] = 0;
      }
      // The cursor goes on column 2 so that FIRE takes card 51.
      Game.currentPile = 2;
      Harness.press('5');
      // endFrame above 0 means the end animation has begun counting frames.
      Harness.waitFor(() -> Game.state == 666 && Game.endFrame > 0);
      assertTrue(Game.won);
      assertEquals(won + 1, Game.stats[5]);
      // the bursts: every card of the board at each of the five scaled sizes
      Game.celebration = 2;
      Harness.waitFor(() -> Ui.bannerOffset > Ui.bannerHeight);
      assertTrue(Game.bannerShowing);
      Harness.waitFor(() -> Game.state == -1 && Game.menuVisible);
      // By the time the in-game menu is up, the test expects the foundation to be empty.
      assertEquals(0, Game.pileSizes[1]);
   }

   @Test
   public void aLossShowsItsBannerAndEndsInTheMenu() throws Exception {
      // The single stock card is 9 (rank 9), so after it is turned, the foundation's rank 9 has no
      // neighbour in column 2's top card 5 (rank 5).
      Harness.setPile(0, 9);
      Harness.press('2');
      Harness.setPile(1, 30);
      Harness.setPile(2, 0, 5);
      int pile = 2;
      while (++pile < 9) {
         Game.pileSizes[pile] = 0;
      }
      Harness.press('5');
      Harness.waitFor(() -> Game.state == 666 && Game.endFrame > 0);
      assertFalse(Game.won);
      assertTrue(Game.frame >= 30 && Ui.bannerImage != null);
      Harness.waitFor(() -> Game.state == -1 && Game.menuVisible);
   }

   // opaque and clear pixels over more rows than one stored deflate block holds
   @Test
   public void anEncodedPngDecodesToTheSamePixels() throws Exception {
      int width = 200;
      int[] pixels = new int[width * 90];
      int i = -1;
      while (++i < pixels.length) {
         // One pixel in seven is 0 (clear); the rest are opaque with mixed colours, e.g. i = 1
         // gives 0xff000000 | 0x9E37. A zero pixel only compares equal if the decoder returns
         // alpha and colour both 0.
         pixels[i] = i % 7 == 0 ? 0 : 0xff000000 | i * 40503 & 0xffffff;
      }
      byte[] png = PngEncoder.encode(pixels, width, true);
      Image image = Image.createImage(png, 0, png.length);
      assertEquals(width, image.getWidth());
      assertEquals(90, image.getHeight());
      int[] decoded = new int[pixels.length];
      // The scan length equals the width, so decoded[i] lines up with pixels[i].
      image.getRGB(decoded, 0, width, 0, 0, width, 90);
      i = -1;
      while (++i < pixels.length) {
         assertEquals("pixel " + i, pixels[i], decoded[i]);
      }
   }
}
