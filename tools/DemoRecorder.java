// DemoRecorder: records the tutorial pages (Game.DEMO_NAMES) by playing them in the program itself and writes
//
//   src/main/resources/demo          the /demo resource read by NetworkClient.loadDemo (resources.md 4.3, 4.4)
//   src/test/resources/demo-ends.txt each page's position after its keys (storeGame layout), for TutorialTest
//
// It starts the MIDlet in-process under MicroEmulator's headless device (as src/test/java/Harness.java does), starts
// each page's game from the menus, lays a few cards of the deal where the page needs them, starts the recorder the way
// the program does (Game.stepReplay case 0: the position goes to replayStart), presses the page's keys (MoveEngine.dispatch
// records each one), ends with '*' (the double 42 marker) and stores Game.replay and Game.replayStart as the page's blob.
//
// Run it from the repository root after a build (mvn -B -q -o package -DskipTests, or with -DbuildDir=DIR: use DIR below):
//
//   java -Djava.awt.headless=true --patch-module java.base=src/main/resources \
//     -cp target/classes:target/test-classes:$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar \
//     tools/DemoRecorder.java
//
// (the data pack is patched into java.base as the tests do, see pom.xml). It prints each key with the state it leaves and
// "NOT recorded" for a page whose cursor cannot get where the page needs it (that page is then left out of /demo).
// The deals are random, so every run records other cards around the laid ones; the keys are the same. The games it plays
// count in the record store of MicroEmulator (~/.microemulator) as any played game does.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

public class DemoRecorder {

   static final int GAP = 30;       // frames between two keys once the board is still (the phone shows ~20 a second)
   static final int[] TOP_ROW = {8, 8, 2, 3, 9};   // per game: piles below this index are in the upper row

   public static void main(String[] args) throws Exception {
      // A start that fails its own wait is retried, and this loops for as long as Harness.start
      // keeps failing that way.
      while (true) {
         try {
            Harness.start();
            break;
         } catch (AssertionError slow) {
         }
      }
      ByteArrayOutputStream pages = new ByteArrayOutputStream();
      StringBuilder ends = new StringBuilder();
      for (int page = 0; page < Game.DEMO_NAMES.length; page++) {
         String name = Game.DEMO_NAMES[page];
         int game = 0;
         // DEMO_OFFSETS[g] is the first page of game g, so the game is the last one whose offset
         // is at or below the page. With offsets {0, 3, ...}, page 2 is game 0. The table needs an
         // entry past the last page's game.
         while (Game.DEMO_OFFSETS[game + 1] <= page) {
            game++;
         }
         newGame(game);
         try {
            play(name);
            // The end position is taken before '*' closes the recording.
            ends.append(name).append(endPosition()).append('\n');
            key('*');
            pages.write(node(0x9003, pageLeaves(name, game)));
            // replayPos is the last slot written and each event takes two slots, so replayPos 5
            // means 3 events.
            System.out.println("recorded " + name + ": " + (Game.replayPos + 1) / 2 + " events");
         } catch (IllegalStateException failed) {
            System.out.println("NOT recorded " + name + ": " + failed.getMessage());
         }
         // This runs after a failed page too, so every page starts from the main menu.
         leave();
      }
      // 0x9002 and 0x9003 both have 0x8000 set, so their payloads are read as child nodes.
      Files.write(Path.of("src/main/resources/demo"), envelope(node(0x9002, pages.toByteArray())));
      Files.createDirectories(Path.of("src/test/resources"));
      Files.writeString(Path.of("src/test/resources/demo-ends.txt"), ends);
      System.out.println("wrote src/main/resources/demo, src/test/resources/demo-ends.txt");
      System.exit(0);
   }

   // the keys of each page; the cards they need are laid first (put), then the recording starts (begin)
   static void play(String name) throws Exception {
      switch (name) {
         case "ds1": // Klondike: ace, two and three of spades to a foundation ('1'); the cards below them turn up
            put(8, 0, 0);
            put(9, 1, 1);
            put(10, 2, 2);
            begin();
            key('1');
            to(9);
            key('1');
            to(10);
            key('1');
            break;
         case "ds2": // Klondike: the stock turned (UP, FIRE), the card taken from the waste to a column, the stock again
            put(0, 23, 20);
            put(10, 2, 8);
            begin();
            key('2');
            key('5');
            to(1);
            key('5');
            to(10);
            key('5');
            to(0);
            key('5');
            break;
         case "ds3": // Klondike: a card moved to another column (FIRE, FIRE), the move undone ('3')
            put(8, 0, 18);
            put(11, 3, 32);
            begin();
            key('5');
            to(11);
            key('5');
            key('3');
            break;
         case "gf4": // FreeCell: a card moved between columns
            put(8, 6, 17);
            put(9, 6, 5);
            begin();
            key('5');
            to(9);
            key('5');
            break;
         case "df2": // FreeCell: a card to a free cell ('1'), the ace below goes up by itself, the card back to a column
            put(11, 6, 20);
            put(11, 5, 26);
            put(12, 5, 8);
            begin();
            to(11);
            key('1');
            to(0);
            key('5');
            to(12);
            key('5');
            break;
         case "gf3": // FreeCell: a run of two cards moved at once, then undone
            put(12, 5, 44);
            put(12, 4, 32);
            put(13, 5, 20);
            begin();
            to(12);
            key('5');
            key('2');
            key('5');
            to(13);
            key('5');
            key('3');
            break;
         case "p995": // Golf: the stock turned, three cards played up in a row onto it
            put(0, 16, 17);
            put(2, 4, 31);
            put(3, 4, 45);
            put(4, 4, 7);
            begin();
            key('2');
            key('5');
            key('8');
            key('5');
            to(3);
            key('5');
            to(4);
            key('5');
            break;
         case "p992": // Golf: a card that does not fit, one that does, undone, the stock turned
            put(0, 16, 21);
            put(2, 4, 38);
            put(3, 4, 48);
            begin();
            key('2');
            key('5');
            key('8');
            key('5');
            to(3);
            key('5');
            key('3');
            key('2');
            key('5');
            break;
         case "dp2": // Pyramid: a king taken off alone, then a pair making 13
            put(24, 0, 12);
            put(25, 0, 18);
            put(26, 0, 32);
            begin();
            key('5');
            to(25);
            key('5');
            to(26);
            key('5');
            break;
         case "dp3": // Pyramid: a card drawn from the stock and paired with one of the pyramid, undone
            put(0, 23, 47);
            put(27, 0, 3);
            begin();
            key('2');
            key('5');
            to(1);
            key('5');
            to(27);
            key('5');
            key('3');
            break;
         case "gp2": // Spider: a card moved onto the next higher one (the card below turns up), then another onto it
            put(9, 5, 32);
            put(10, 5, 33);
            put(13, 4, 31);
            begin();
            key('5');
            to(10);
            key('5');
            to(13);
            key('5');
            to(10);
            key('5');
            break;
         case "gp5": // Spider: a run built and moved as a whole ('1' takes the run); undo turns the uncovered card down
            put(13, 4, 30);
            put(14, 4, 31);
            put(15, 4, 32);
            begin();
            to(13);
            key('5');
            to(14);
            key('5');
            key('1');
            to(15);
            key('5');
            key('3');
            break;
         case "gp3": // Spider: a new row dealt from the stock
            begin();
            key('2');
            key('5');
            break;
      }
      still(2 * GAP);
   }

   // main menu -> New game -> the game (Klondike "Play", Spider one suit) -> the dealt game
   static void newGame(int game) throws Exception {
      // Both options are cleared so every page records with the same rules; pageLeaves then always
      // writes option 1.
      Game.drawThree = false;
      Game.limitedRedeals = false;
      select(1);
      select(game);
      // Klondike and Spider ask one more question, and item 0 is taken.
      if (game == 0 || game == 4) {
         select(0);
      }
      // This waits for a fresh deal: playing, state 1 and an empty move stack.
      waitFor(() -> App.playing && Game.state == 1 && MoveEngine.stackTop == -1);
      // Unthreaded, a frame runs only when requested, so the ticks stored with each key follow the
      // keys pressed here.
      GameCanvas.setThreaded(false);
      still(GAP);
   }

   // as Harness.select, with the patience a loaded machine needs
   static void select(int id) throws Exception {
      // DOWN is pressed until the item is selected. An id the menu never reaches loops forever.
      while (SceneManager.selectedIndex != id) {
         Harness.press('8');
      }
      Vector screen = SceneManager.currentScreen;
      // FIRE is pressed again after each 30 s in which the screen did not change.
      while (SceneManager.currentScreen == screen) {
         Harness.press('5');
         long end = System.currentTimeMillis() + 30000;
         while (SceneManager.currentScreen == screen && System.currentTimeMillis() < end) {
            Thread.sleep(10);
         }
      }
      waitFor(() -> SceneManager.nextScreen == null);
      Harness.settle();
   }

   // soft key: the in-game menu, its exit item, back on the main menu
   static void leave() throws Exception {
      GameCanvas.setThreaded(true);
      // The soft key is repeated until the main menu shows and no game is playing. The 500 ms
      // pause gives each press time to open or close a screen.
      while (SceneManager.currentScreen != SceneManager.screens[11] || App.playing) {
         Harness.press(-7);
         Thread.sleep(500);
      }
      Harness.settle();
   }

   // lays `card` at piles[pile][index], swapping it with the card that was there
   static void put(int pile, int index, int card) {
      int p = -1;
      while (++p < Game.pileCount) {
         int i = -1;
         while (++i < Game.pileSizes[p]) {
            // The card is swapped with the one at the target, so the deck still holds every card
            // once. If the card is already there, or is not found, nothing changes.
            if (Game.piles[p][i] == card && (p != pile || i != index)) {
               Game.piles[p][i] = Game.piles[pile][index];
               Game.piles[pile][index] = card;
               return;
            }
         }
      }
   }

   // the position as the tutorial page will restore it, then the recorder starts as stepReplay case 0 starts it
   static void begin() throws Exception {
      // Storing and then restoring makes the live board exactly what the save slot holds, which is
      // what the page will restore.
      Game.storeGame();
      Game.restoreGame();
      Game.redrawBoard();
      still(GAP);
      Game.stepReplay();
      still(GAP);
   }

   // one key through the program: pressed before a frame, released before the next one, then the board settles
   static void key(int key) throws Exception {
      // Recording stops with 6 slots still free, so a full buffer fails the page instead of
      // overrunning the array.
      if (Game.replayPos >= Game.replayCapacity - 6) {
         throw new IllegalStateException("recording full");
      }
      if (Game.replayStep == 1 && Game.tick - Game.replayBase == 42) {
         frames(1);    // Game.nextReplayEvent tests the tick of the key before the end marker for 42: it would end the page there
      }
      GameCanvas.instance.keyPressed(key);
      frames(1);
      GameCanvas.instance.keyReleased(key);
      still(GAP);
      StringBuilder sizes = new StringBuilder();
      int pile = -1;
      while (++pile < Game.pileCount) {
         sizes.append(pile == 0 ? "" : ",").append(Game.pileSizes[pile]);
      }
      System.out.println("  key " + (char) key + ": state " + Game.state + ", pile " + Game.currentPile + ", sizes " + sizes);
   }

   // LEFT/RIGHT along the row, UP/DOWN between the rows, until the cursor is on `pile`
   static void to(int pile) throws Exception {
      int step = 0;
      while (Game.currentPile != pile) {
         // Sixteen moves cover any board; a page whose cursor needs more fails, and main reports
         // it as not recorded.
         if (++step > 16) {
            throw new IllegalStateException("the cursor does not reach pile " + pile + " (on " + Game.currentPile + ")");
         }
         int row = TOP_ROW[Game.gameIndex];
         boolean upper = pile < row;
         boolean here = Game.currentPile < row;
         // '2' (UP) goes to the upper row and '8' (DOWN) to the lower one; within a row, '6'
         // (RIGHT) and '4' (LEFT) move along it.
         key(upper != here ? (upper ? '2' : '8') : pile > Game.currentPile ? '6' : '4');
      }
   }

   // frames run one by one (GameCanvas.setThreaded(false): a frame for each requestFrame); the board at rest (in a state
   // that waits for a key) for `count` frames in a row
   static void still(int count) throws Exception {
      int calm = 0;
      while (calm < count) {
         frames(1);
         // Any frame that is not waiting resets the count, so `count` frames must be at rest in a
         // row.
         calm = waiting() ? calm + 1 : 0;
      }
   }

   static void frames(int count) throws Exception {
      // The program advances Ui.frameCounter once per frame, and a frame is requested every
      // millisecond until `count` more have run.
      int target = Ui.frameCounter + count;
      while (Ui.frameCounter < target) {
         GameCanvas.requestFrame();
         Thread.sleep(1);
      }
   }

   static boolean waiting() {
      int state = Game.state;
      // State 13 counts as waiting for game 3 only.
      return state == 1 || state == 2 || state == 7 || Game.gameIndex == 3 && state == 13;
   }

   static void waitFor(BooleanSupplier condition) throws Exception {
      // After 10 minutes without the condition, the run ends with an AssertionError.
      long end = System.currentTimeMillis() + 600000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(5);
      }
   }

   // " v v v ...": the game's save slot as storeGame writes it
   static String endPosition() {
      Game.storeGame();
      StringBuilder text = new StringBuilder();
      // Game 4's slot holds 200 values, covering saveData[400..599]; the others hold 100 values
      // each.
      int length = Game.gameIndex == 4 ? 200 : 100;
      int i = -1;
      while (++i < length) {
         text.append(' ').append(Game.saveData[Game.gameIndex * 100 + i]);
      }
      return text.toString();
   }

   // leaves 18 id, 17 blob (events: byte key, short tick; then the start position as loadReplay reads it),
   // 19 playable (0), 20 option (2 sets drawThree)
   static byte[] pageLeaves(String name, int game) throws IOException {
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(blob);
      int i = -1;
      // Game.replay holds key, tick pairs, and each pass consumes two slots up to and including
      // replayPos.
      while (++i <= Game.replayPos) {
         out.writeByte(Game.replay[i]);
         out.writeShort(Game.replay[++i]);
      }
      int length = game == 4 ? 200 : 100;
      i = -1;
      while (++i < length) {
         int value = Game.replayStart[game * 100 + i];
         // The value is split into a high byte and a signed low byte with high * 256 + low ==
         // value. For example, 200 gives low -56 and high 1, and -1 gives low -1 and high 0.
         int low = ((value + 128) & 255) - 128;
         out.writeByte((value - low) >> 8);
         out.writeByte(low);
      }
      ByteArrayOutputStream id = new ByteArrayOutputStream();
      new DataOutputStream(id).writeUTF(name);
      ByteArrayOutputStream leaves = new ByteArrayOutputStream();
      leaves.write(node(18, id.toByteArray()));
      leaves.write(node(17, blob.toByteArray()));
      leaves.write(node(19, new byte[] {0}));
      // newGame clears drawThree, so every page recorded here writes 1.
      leaves.write(node(20, new byte[] {(byte) (Game.drawThree ? 2 : 1)}));
      return leaves.toByteArray();
   }

   static byte[] node(int id, byte[] payload) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Id and length are written as 16 bits, so a payload longer than 65535 bytes cannot be
      // recorded in its length.
      out.writeShort(id);
      out.writeShort(payload.length);
      out.write(payload);
      return bytes.toByteArray();
   }

   // as /adc (tools/PackWriter.adc): seed 0 leaves the body plain; CRC-32 of the body
   static byte[] envelope(byte[] body) throws IOException {
      CRC32 crc = new CRC32();
      crc.update(body);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // With seed 0 the mask is 0 * -0 = 0 and the key is 0 * -0 = 0. Multiplier and modulus
      // therefore go out as they are, and every key step gives 0 * 125 % 2796203 = 0, which leaves
      // each byte unchanged.
      out.writeInt(0);
      out.writeInt(125);
      out.writeInt(2796203);
      out.writeInt(body.length);
      out.write(body);
      out.writeInt((int) crc.getValue());
      return bytes.toByteArray();
   }
}
