import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Statistics (Game.stats: played, won per game): counted by MoveEngine.initGame, shown on screens[12]
// (ScreenController.drawLabel ids 100..109), reset through screens[7] by Game.resetStats.
public class StatisticsTest {

   // the display shows `text` in the "played" box of game `game` (ScreenController.buildScreens: 110, 80 + game * 30)
   private static boolean showsPlayed(int game, String text) {
      Image expected = Image.createImage(60, 20);
      Graphics g = expected.getGraphics();
      g.setColor(0x004000);
      g.fillRect(0, 0, 60, 20);
      // x 30 is the middle of the 60-wide box, and (20 - height) / 2 centres the text in its 20
      // rows: a 12-pixel font starts at y 4.
      BitmapFont.drawString(g, text, 30, (20 - App.regularFont.height) / 2, 1);
      int[] want = new int[60 * 20];
      expected.getRGB(want, 0, 60, 0, 0, 60, 20);
      int[] shown = new int[60 * 20];
      ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
            .getRGB(shown, 0, 60, 110, 80 + game * 30, 60, 20);
      int i = -1;
      while (++i < want.length) {
         // Only the colour bits are compared, because the top (alpha) byte may differ between the
         // image and the display.
         if (((want[i] ^ shown[i]) & 0xffffff) != 0) {
            return false;
         }
      }
      return true;
   }

   private static void open(int screen) throws Exception {
      // The screen must be current with no transition pending, or the checks would read a screen
      // that is still changing.
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[screen] && SceneManager.nextScreen == null);
      Harness.settle();
   }

   @Test
   public void aDealIsCountedAndShownAndTheResetAsksAndKeepsTheGameInProgress() throws Exception {
      Harness.start();
      Harness.newGame(1, 0);
      assertEquals(1, Game.stats[2]);
      Harness.quitToMenu();
      // Index 2 (FreeCell played) keeps the count of the game just dealt, so box 0 must show 4 and
      // box 1 must show 1.
      Game.stats = new int[] {4, 1, Game.stats[2], 0, 3, 2, 5, 0, 2, 1};
      int[] before = Game.stats.clone();
      Harness.select(3);
      Harness.waitFor(() -> showsPlayed(1, "1") && showsPlayed(0, "4"));

      // FIRE asks; "No" keeps everything
      Harness.press('5');
      open(7);
      Harness.select(1);
      open(12);
      assertArrayEquals(before, Game.stats);
      // "Yes": all zero but the FreeCell game in progress, which counts as played
      Harness.press('5');
      open(7);
      Harness.select(0);
      open(12);
      assertArrayEquals(new int[] {0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, Game.stats);
      Harness.waitFor(() -> showsPlayed(0, "0") && showsPlayed(1, "1"));
   }
}
