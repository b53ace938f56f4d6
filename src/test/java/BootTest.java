import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BootTest {

   @Test
   public void startsOnTheMainMenuAndDownMovesTheSelection() throws Exception {
      Harness.start();
      assertTrue(App.started);
      assertEquals("New game", Texts.strings[5]);
      int selected = SceneManager.selectedIndex;
      Harness.press('8');
      assertEquals(selected + 1, SceneManager.selectedIndex);
   }

   // a layer's header holds the size of the box around all its entries
   @Test
   public void aLayersSizeCoversEveryEntry() throws Exception {
      Harness.start();
      Vector layer = SceneManager.createNode(0, 0);
      SceneManager.addFillRect(layer, 10, 10, 20, 20, 0);
      SceneManager.addFillRect(layer, 50, 60, 30, 40, 0);
      int[] header = (int[]) layer.elementAt(0);
      assertEquals(80, header[3]);
      assertEquals(100, header[4]);
   }

   @Test
   public void threadedFramesRunAtAboutTwentyASecond() throws Exception {
      Harness.start();
      int before = Ui.frameCounter;
      GameCanvas.setThreaded(true);
      Thread.sleep(1000);
      GameCanvas.setThreaded(false);
      int painted = Ui.frameCounter - before;
      assertTrue(painted + " frames in a second", painted > 0 && painted < 40);
   }

   // a stepped frame asks for its paint once: while the paint waits (here behind a slow event), the canvas's thread
   // waits too, in a timed wait, instead of asking again (a repeated repaint can meet MicroEmulator's dispatch of the
   // last one and throw)
   @Test
   public void aSteppedFrameWaitsForItsPaint() throws Exception {
      Harness.start();
      App.display.callSerially(() -> {
         try {
            Thread.sleep(500);
         } catch (InterruptedException e) {
         }
      });
      GameCanvas.requestFrame();
      boolean waited = false;
      int i = 0;
      while (++i < 20) {
         Thread.sleep(10);
         waited |= GameCanvas.gameThread.getState() == Thread.State.TIMED_WAITING;
      }
      assertTrue(waited);
      Harness.frame();
      assertTrue(GameCanvas.gameThread.isAlive() && !GameCanvas.wantsFrame);
   }
}
