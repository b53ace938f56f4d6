import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Sound (App.playTrack and its eleven MIDI players: 0 the looped menu music, 1-10 effects) and the options screen
// (screens[3]: 0 music switch, 1 effects switch, 2 volume).
public class SoundTest {

   // track 0 started: STARTED, or REALIZED again after its end (MicroEmulator closes a MIDI player at its end, so
   // App.playerUpdate's deallocate and start leave it there; the data pack's tracks are five-second stand-ins)
   private static boolean musicPlaying() {
      // Both the index and the player instance must be the music's.
      if (App.currentIndex != 0 || App.currentPlayer != App.players[0]) {
         return false;
      }
      int state = App.currentPlayer.getState();
      return state == Player.STARTED || state == Player.REALIZED;
   }

   // the music setting in the record store once the paint thread has written it, else null
   private static Boolean savedMusic() {
      try {
         // false: a missing store throws and gives null, as does a missing record.
         RecordStore store = RecordStore.openRecordStore("gs", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         // The first byte holds the music switch.
         return record[0] != 0;
      } catch (Exception e) {
         return null;
      }
   }

   @Test
   public void theMenuMusicFollowsTheSwitchesTheSoundKeyAndThePause() throws Exception {
      Harness.start();
      Harness.waitFor(SoundTest::musicPlaying);

      // Options: opening it plays the click effect (8) in place of the music
      Harness.select(2);
      // The click replaces the music at once.
      assertEquals(8, App.currentIndex);
      // the music switch: off saves, on starts the music at once, off stops it at once
      Harness.press('5');
      // The music was on, so the first FIRE turns it off.
      Harness.waitFor(() -> Boolean.FALSE.equals(savedMusic()));
      Harness.press('5');
      Harness.waitFor(SoundTest::musicPlaying);
      Player music = App.currentPlayer;
      Harness.press('5');
      Harness.waitFor(() -> App.currentIndex == -1);
      assertNull(App.currentPlayer);
      // Turning the music off closes its player, not just stops it.
      assertEquals(Player.CLOSED, music.getState());
      Harness.waitFor(() -> Boolean.FALSE.equals(savedMusic()));
      // the effects switch: off, then the click of the next menu choice is silent
      Harness.press('8');
      Harness.waitFor(() -> SceneManager.cursorSettled);
      Harness.press('5');
      Harness.waitFor(() -> !App.effectsOn);
      Harness.press(-7);
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[11] && SceneManager.nextScreen == null);
      Harness.select(3);
      // -1: with effects off no track started for the click.
      assertEquals(-1, App.currentIndex);
      Harness.press(-7);
      Harness.waitFor(() -> SceneManager.currentScreen == SceneManager.screens[11] && SceneManager.nextScreen == null);

      // '0' in a menu: both on (the music starts), both off
      Harness.press('0');
      // The first '0' turns both on.
      assertTrue(App.musicOn && App.effectsOn);
      Harness.waitFor(SoundTest::musicPlaying);
      // a pause stops the music, the return to the MIDlet starts it again
      App.instance.pauseApp();
      // The pause stops the music before returning, so no wait is needed.
      assertEquals(-1, App.currentIndex);
      App.instance.startApp();
      Harness.waitFor(SoundTest::musicPlaying);
      Harness.press('0');
      // The second '0' turns both off.
      assertFalse(App.musicOn || App.effectsOn);
      Harness.waitFor(() -> App.currentIndex == -1);
   }
}
