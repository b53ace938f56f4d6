import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
