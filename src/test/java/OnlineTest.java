import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.net.Socket;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The online menu against the score server stand-in (stubs/ScoreServer.java) on port 8765, the port /adc names.
public class OnlineTest {

   // Online scores -> Nickname typed with the keys -> Post my scores -> Score table
   @Test
   public void registersPostsAndReceivesThePostedFiguresUnderTheNickname() throws Exception {
      // The stub is run from source by this JVM's own launcher; its output is discarded so a full
      // pipe cannot block it.
      Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "8765")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      int[] stats = null;
      String name = null;
      try {
         // The process starts asynchronously, so the test waits until the port accepts
         // connections.
         Harness.waitFor(OnlineTest::serverUp);
         Harness.start();
         // Kept to be written back in finally.
         stats = Game.stats;
         name = Game.playerName;
         // An empty id makes the task register first.
         NetworkClient.userId = "";
         Game.playerName = "";
         // Distinct figures show which stats pair each variant's record took.
         Game.stats = new int[] {7, 3, 5, 2, 9, 4, 6, 1, 8, 0};
         Harness.select(5);
         Harness.select(0);
         // Repeated taps of one key cycle its letters; another key keeps the last letter and
         // starts a new one.
         tap('4', "G");
         tap('4', "H");
         tap('4', "I");
         tap('3', "ID");
         // -8 deletes the last letter.
         tap(-8, "I");
         tap('3', "ID");
         Harness.press(-6);
         Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[10]);
         assertEquals("ID", Game.playerName);
         // the name taken before its last letter's 850 ms ran out opens again with the cursor after that letter
         Harness.select(0);
         App.inputField.paint(Image.createImage(240, 320).getGraphics());
         Harness.press(-6);
         Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[10]);

         fire(1);
         // register gives the id, then post, receive and the end of the task clear the message
         Harness.waitFor(() -> Ui.message == Texts.strings[31]
               || NetworkClient.userId != null && NetworkClient.userId.length() > 0 && Ui.message == null);
         // The wait ends on either the error message or a received id; this tells the two apart.
         assertEquals(0, App.networkError);
         // the records are filed by variant (NetworkClient.mapType): Golf, Klondike, FreeCell, Pyramid, Spider
         int[] game = {2, 0, 1, 3, 4};
         for (int t = 0; t < 5; t++) {
            assertEquals(1, Game.recordCounts[t]);
            assertEquals("ID", Game.recordNames[t][0]);
            assertEquals(1, Game.records[t][0][0]);
            assertEquals(Game.stats[game[t] * 2], Game.records[t][0][1]);
            assertEquals(Game.stats[game[t] * 2 + 1], Game.records[t][0][2]);
         }
         Harness.select(2);
         assertSame(SceneManager.screens[9], SceneManager.currentScreen);
         backToMainMenu();
      } finally {
         server.destroy();
         server.waitFor();
         if (stats != null) {
            // the record store is shared with the other tests and manual runs
            Game.stats = stats;
            Game.playerName = name;
            NetworkClient.userId = "";
            App.saveSettings();
         }
      }
   }

   @Test
   public void withNoServerTheCallsSetNetworkErrorAndTheMenuGoesOn() throws Exception {
      // This test needs refused connections, so it stops at once if something already listens.
      assertFalse("port 8765 must be free", serverUp());
      Harness.start();
      Harness.select(5);
      fire(1);
      Harness.waitFor(() -> Ui.message == Texts.strings[31]);
      assertEquals(1, App.networkError);
      Harness.select(2);
      assertSame(SceneManager.screens[9], SceneManager.currentScreen);
      backToMainMenu();
   }

   // a menu item that runs the network task and stays on its screen
   private static void fire(int id) throws Exception {
      // At most 10 DOWN presses, so an absent item cannot loop forever.
      for (int i = 0; SceneManager.selectedIndex != id && i < 10; i++) {
         Harness.press('8');
      }
      Harness.waitFor(() -> SceneManager.cursorSettled);
      Harness.press('5');
   }

   // a quick tap on the name field, well inside its 850 ms (a key held that long gives the digit), and the text it gives
   private static void tap(int key, String text) throws Exception {
      String before = App.inputField.getText();
      Harness.press(key);
      // The field's text changes after the key is handled, so the comparison waits for a change.
      Harness.waitFor(() -> !App.inputField.getText().equals(before));
      assertEquals(text, App.inputField.getText());
   }

   private static void backToMainMenu() throws Exception {
      for (int i = 0; SceneManager.currentScreen != SceneManager.screens[11] && i < 10; i++) {
         Harness.press(-7);
         Harness.settle();
      }
   }

   private static boolean serverUp() {
      // Only whether the connection opens counts; try-with-resources closes it at once.
      try (Socket socket = new Socket("localhost", 8765)) {
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
