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
}
