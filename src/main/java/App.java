/*
 * Runs the application lifecycle, saves and restores settings, decodes a bundled text resource,
 * handles the name-entry commands and plays MIDI sound. The first startApp loads network and
 * payload data, reads settings from the "gs" record store and shows the game canvas. Pausing or
 * destroying the app stops every player and writes the settings back. Sound uses eleven in-memory
 * MIDI streams, each turned into a fresh Player on demand. Track 0 is music and loops through
 * playerUpdate; the other tracks are effects. The synchronized playTrack and releasePlayer share
 * currentPlayer and currentIndex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener, PlayerListener, StatusCodes, Runnable {

   /**
    * startApp uses this to tell a first launch from a resume; saveSettings writes nothing while it
    * is false.
    */
   public static boolean started = false;
   public static App instance;
   public static Game game;
   public static int selection = -1;
   public static String payloadText;
   public static boolean payloadValid;
   public static boolean needsDelay;
   public static boolean playing = false;
   public static boolean active = false;
   public static boolean suspended = false;
   public static BitmapFont regularFont;
   public static BitmapFont boldFont;
   public static MultiTapField inputField;
   public static int flags;
   public static int networkError;

   private static Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
   private static Command sendCommand = new Command("Send", Command.OK, 1);
   private static Command receiveCommand = new Command("Receive", Command.OK, 1);
   public static Displayable returnScreen;
   public static Display display;
   private static TextField inputBox;

   public static boolean musicOn = true;
   public static boolean effectsOn = true;
   public static int volumeSetting = 11;

   public static Player currentPlayer;
   public static int currentIndex = -1;
   public static boolean endLocked = false;
   public static boolean resumePending = false;
   public static Player[] players = null;
   public static InputStream[] streams;
   public static boolean loaded = false;
   public static boolean trackQueued = false;
   public static int queuedTrack;

   @Override
   public void startApp() {
      if (!started) {
         // A second instance arriving before startup finishes does nothing, so setup runs only
         // once.
         if (instance != null)
            return;

         NetworkClient.load();
         loadPayload();

         try {
            instance = this;
            // Settings are read before the canvas is created, so the canvas sees the restored
            // values; a close failure inside loadSettings lands in the catch below.
            loadSettings();
            GameCanvas.targetState = -1;
            display = Display.getDisplay(instance);
            display.setCurrent(new GameCanvas(true));
         } catch (Throwable t) {
            // Any failure during setup ends the application instead of leaving a half-built
            // screen.
            exitApp();
            return;
         }

      } else {
         // On resume the old players are closed and rebuilt from their rewound streams, then music
         // is queued again only if pauseMusic recorded that it was playing.
         stopAll();
         startPlayers();
         resumeMusic();
      }
   }

   @Override
   public void pauseApp() {
      // Pausing drops pending blink and menu redraws, silences sound and persists settings in case
      // the app never resumes.
      MultiTapField.blinkPending = false;
      Menu.menuDirty = false;
      pauseMusic();
      stopAll();
      saveSettings();
   }

   public static void exitApp() {
      if (instance == null)
         return;
      try {
         GameCanvas.stopped = true;
         // destroyApp stops sound and saves before the optional delay lets canvas task 2 run.
         instance.destroyApp(true); // force cleanup
         if (needsDelay) {
            Thread.sleep(300);
            GameCanvas.runTask(2);
            Thread.sleep(100);
         }
      } catch (Exception ignored) {
      }
      instance.notifyDestroyed();
      // Clearing instance makes any later exitApp call return at once.
      instance = null;
   }

   public void destroyApp(boolean unconditional) {
      stopAll();
      saveSettings();
   }

   public static void saveSettings() {
      if (!started)
         return;

      RecordStore store = null;
      try {
         GameScreen.saveCurrentSelection();
         // The record layout written here must match loadSettings field for field and in the same
         // order.
         store = RecordStore.openRecordStore("gs", true);

         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bos);

         out.writeBoolean(musicOn);
         out.writeBoolean(effectsOn);
         out.writeByte(volumeSetting);
         out.writeByte(GameScreen.lastGame);
         // In demo mode for game index 0 the value saved is Game.savedDrawThree, so the demo's own
         // setting is not persisted.
         boolean drawThree = Game.demoMode && Game.gameIndex == 0 ? Game.savedDrawThree : Game.drawThree;
         out.writeBoolean(drawThree);
         out.writeBoolean(Game.limitedRedeals);
         out.writeByte(Game.suitMode);

         Game.writeSave(out);

         for (int i = 0; i < 3; i++) {
            out.writeByte(GameScreen.levelScores[i]);
         }

         // writeUTF cannot take null, so a missing id or name is stored as an empty string and
         // reads back as "" rather than null.
         out.writeUTF(NetworkClient.userId != null ? NetworkClient.userId : "");
         out.writeUTF(Game.playerName != null ? Game.playerName : "");

         byte[] data = bos.toByteArray();

         // The store keeps one record; in a new store the first record gets id 1, so later saves
         // overwrite that same record.
         if (store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
         else
            store.setRecord(1, data, 0, data.length);

         out.close();
         bos.close();

      } catch (Exception ignored) {
      } finally {
         try {
            if (store != null)
               store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Fields are read in the order saveSettings writes them. A missing record or short data jumps
    * to the catch, and fields read before the failure keep their new values. Only exceptions from
    * closing reach the caller.
    */
   public static void loadSettings() throws Exception {
      RecordStore store = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("gs", true);
         in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

         musicOn = in.readBoolean();
         effectsOn = in.readBoolean();
         volumeSetting = in.readByte();
         GameScreen.lastGame = in.readByte();
         Game.drawThree = in.readBoolean();
         Game.limitedRedeals = in.readBoolean();
         Game.suitMode = in.readByte();

         Game.readSave(in);

         for (int i = 0; i < 3; i++) {
            GameScreen.levelScores[i] = in.readByte();
         }

         NetworkClient.userId = in.readUTF();
         Game.playerName = in.readUTF();

      } catch (Exception e) {
         // Fallback values for a first run or unreadable data; bit 0 of flags also lowers the
         // volume to 5.
         GameScreen.lastGame = 0;
         GameScreen.levelScores[1] = 5;
         if ((flags & 1) != 0)
            volumeSetting = 5;
      } finally {
         if (in != null)
            in.close();
         if (store != null)
            store.closeRecordStore();
      }
   }

   /**
    * Reads three header ints that are mixed into a seed, a multiplier and a modulus, then a
    * length, the encoded bytes and one checksum byte. Any read or format failure marks the payload
    * invalid.
    */
   private void loadPayload() {
      DataInputStream in = null;
      try {
         Class<?> cls = getClass();
         in = new DataInputStream(cls.getResourceAsStream("/pku"));

         int magic = in.readInt();
         int key = magic * -magic;

         int keyxor = in.readInt() ^ key;

         int p2 = key * -key;
         int mod = in.readInt() ^ p2;

         int count = in.readUnsignedShort();
         byte[] buf = new byte[count & 0x3FF];
         in.readFully(buf);
         byte checksum = 0;
         for (int i = count - 1; i >= 0; --i) {
            // Each byte, taken from last to first, is XORed with the next step of the modular
            // sequence; the compound assignment keeps only the low 8 bits, and the checksum sums
            // the decoded bytes modulo 256.
            checksum += buf[i] ^= (p2 = p2 * keyxor % mod);
         }

         if (in.readByte() != checksum) {
            // On a mismatch payloadText is left as it was.
            payloadValid = false;

         } else {
            payloadValid = true;
            payloadText = new String(buf, "UTF-8");
         }

      } catch (Exception ignored) {
         payloadValid = false;

      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception ignored2) {
            }
         }
      }
   }

   public void commandAction(Command c, Displayable d) {
      // Each command returns to returnScreen; Send takes the typed text as the player name and
      // Receive takes the selected entry of the list held in Game.screen.
      if (c == cancelCommand) {
         Display.getDisplay(instance).setCurrent(returnScreen);
      } else if (c == sendCommand) {
         Game.playerName = inputBox.getString();
         Display.getDisplay(instance).setCurrent(returnScreen);
      } else if (c == receiveCommand) {
         Game.playerName = ((List) Game.screen).getString(((List) Game.screen).getSelectedIndex());
         Display.getDisplay(instance).setCurrent(returnScreen);
      }
   }

   @Override
   public void run() {
      // Thread body for background loading.
      GameScreen.runLoadingThread();
   }

   public static final void queueTrack(int track) {
      // While a track is queued, later requests are dropped, so the earliest request wins.
      if (!trackQueued) {
         trackQueued = true;
         queuedTrack = track;
      }
   }

   public static final void initPlayers() throws Exception {
      // Players are built only once; later calls return at once.
      if (players != null)
         return;

      players = new Player[11];
      streams = new InputStream[11];

      // ids 165..175
      ResourceLoader.markRange(655525, 3);

      for (int i = 0; i < 11; i++) {
         byte[] midiData = ResourceLoader.getBytes(165 + i);
         // Byte-array streams can be reset to their start, which lets startPlayers and
         // restartPlayer build a new Player from the same data any number of times.
         streams[i] = new ByteArrayInputStream(midiData);
      }

      startPlayers();
      System.currentTimeMillis();
   }

   public static final void startPlayers() {
      // A track that fails to build keeps whatever entry it had, which is null on the first pass.
      for (int i = 11 - 1; i >= 0; --i) {
         try {
            streams[i].reset();
            players[i] = Manager.createPlayer(streams[i], "audio/midi");
            (players[i]).realize();
         } catch (Exception ignored) {
         }
      }
   }

   public static final void restartPlayer(int track) {
      // A player that is still open is closed before being replaced.
      if (players[track] != null && (players[track]).getState() != Player.CLOSED)
         (players[track]).close();

      try {
         streams[track].reset();
         players[track] = Manager.createPlayer(streams[track], "audio/midi");
         // Only the music track gets the listener, so only music loops at end of media.
         if (track == 0)
            (players[track]).addPlayerListener(instance);
         (players[track]).realize();

      } catch (Exception ignored) {
      }
   }

   public static final synchronized void playTrack(int track) {
      try {
         // Any index of 11 or more acts as a stop request.
         if (track >= 11) {
            releasePlayer();
            return;
         }

         // Asking for music while music is current is ignored, so it does not restart from the
         // beginning.
         if (currentIndex == 0 && track == 0)
            return;
         if (currentPlayer != null) {
            if (currentIndex == 0)
               currentPlayer.removePlayerListener(instance);
            currentPlayer.close();
         }

         boolean isMusic = (track == 0);

         // Because && binds tighter than ||, an effect is skipped when effects are off and music
         // when music is off. For example, playTrack(3) with effectsOn false leaves currentIndex
         // at -1 and plays nothing.
         if (!isMusic && !effectsOn || isMusic && !musicOn) {
            currentIndex = -1;
            return;
         }

         currentIndex = track;
         restartPlayer(track);
         GameCanvas.runTask(1);
         Thread.yield();

      } catch (Exception ignored) {
      }
   }

   public static final void stopAll() {
      // Closed players stay in the array, so startPlayers or restartPlayer must rebuild a track
      // before it plays again.
      releasePlayer();

      if (players != null) {
         for (int i = 0; i < 11; i++) {
            if (players[i] != null) {
               (players[i]).close();
            }
         }
      }
   }

   public static final synchronized void releasePlayer() {
      try {
         if (currentPlayer != null) {
            // The listener is removed only for index 0, which matches restartPlayer adding it only
            // to track 0.
            if ((currentIndex == 0))
               currentPlayer.removePlayerListener(instance);
            (currentPlayer).close();
         }
      } catch (Exception ignored) {
      }

      currentPlayer = null;
      currentIndex = -1;
   }

   public static final void toggleSound() {
      releasePlayer();
      // Both switches get the same value: if either was on, both go off, and they come on only
      // when both were off. For example, music on with effects off turns both off.
      musicOn = effectsOn = !(effectsOn | musicOn);
      if (musicOn) {
         // Music is queued only once resources are loaded and nothing is already playing.
         if (loaded && !playing) {
            queueTrack(0);
         }
      }
   }

   public static final void pauseMusic() {
      // The guard keeps a second pause from overwriting the saved flag with false, since
      // releasePlayer has already reset currentIndex.
      if (!resumePending) {
         boolean hadMusic = (currentIndex == 0 && musicOn);
         releasePlayer();
         resumePending = hadMusic;
      }
   }

   public static final void resumeMusic() {
      if (resumePending) {
         resumePending = false;
         queueTrack(0);
      }
   }

   public void playerUpdate(Player player, String event, Object data) {
      // The event is compared by reference with the library constant. Music is looped by
      // deallocating and starting the same player, unless endLocked is set.
      if (event == PlayerListener.END_OF_MEDIA) {
         if (currentIndex == 0 && !endLocked) {
            try {
               player.deallocate();
               Thread.yield();
               player.start();
            } catch (Exception ignored) {
            }
         }
      }
   }
}
