/*
 * Builds the menus as nested Vectors in SceneManager.screens and answers their events.
 * buildScreens must run once before any screen opens. After that SceneManager calls back here:
 * onScreenEvent for chosen items, sliders, back and switches; tickScreen each frame;
 * handleScreenKey for the keys it leaves to this class; drawLabel for every text box;
 * beforeScreenChange and onScreenEnter around screen changes. tableGame chooses the game whose
 * score table is shown. savedState holds the main-menu selection and applyState puts it back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Screen controller: the menu logic behind SceneManager's screens (events, per-frame tick, labels, screen changes).
//   screens[11] main menu, [2] new game, [14] Klondike options, [15] Spider suits, [3] options, [12] statistics,
//   [7] reset the statistics?, [16] tutorial, [10] online scores, [18] nickname, [9] score table,
//   [13] the game, [17] restart the game?
public final class ScreenController {

   /**
    * Lowered by one on each tickScreen call and held at zero; nothing in this class raises it.
    */
   public static int focusDelay;
   /**
    * Main-menu selection index, copied by beforeScreenChange just before the main menu is left.
    */
   public static int savedState;
   /**
    * Index (0..4, gameIndex order) of the game shown on the score table; drawLabel maps it through
    * VARIANTS.
    */
   public static int tableGame;

   // Game.variant of each game (gameIndex order)
   private static final int[] VARIANTS = {1, 2, 0, 3, 4};

   /**
    * Fills 11 of the 19 slots; slots 0, 1, 4, 5, 6 and 8 stay null, so opening one of them would
    * pass null to openScreen.
    */
   public static void buildScreens() {
      Vector[] s = SceneManager.screens = new Vector[19];
      // Title -1 means no title. Item ids are the button positions 0..6, the ids that
      // onScreenEvent's main-menu branch receives.
      s[11] = createMenu(-1, new int[]{6, 5, 7, 26, 8, 9, 10});
      s[2] = createMenu(5, new int[]{0, 1, 2, 3, 4});
      s[14] = createMenu(0, new int[]{37});
      addSwitch(s[14], 1, 21);
      addSwitch(s[14], 2, 22);
      s[15] = createMenu(4, new int[]{23, 24, 25});
      s[3] = createMenu(7, new int[0]);
      addSwitch(s[3], 0, 18);
      addSwitch(s[3], 1, 19);
      // Volume slider with item id 2: a bar label with a 2-px line, and a 6x10 knob. onScreenEnter
      // and event type 1 read and write its value through findItemState(screen, 2)[4].
      Vector bar = createLabel(20, 20, 0, 200, 24);
      SceneManager.addFillRect(bar, 20, 20, 200, 2, 0xffd040);
      Vector knob = SceneManager.createNode(0, 0);
      SceneManager.addFillRect(knob, 20, 16, 6, 10, 0xffffff);
      SceneManager.addChild(s[3], SceneManager.createSlider(2, bar, knob, 12, 194));
      s[16] = createMenu(8, new int[]{0, 1, 2, 3, 4});
      s[10] = createMenu(9, new int[]{30, 36, 29});
      s[17] = createMenu(17, new int[]{11, 12});
      s[7] = createMenu(35, new int[]{11, 12});
      // The game screen is an empty spacer, because the game draws the table itself.
      s[13] = SceneManager.createSpacer();
      s[12] = createPage(26);
      // Column headings 27 and 28 sit at x 110 and 170, above one row per game.
      Vector rows = SceneManager.createNode(0, 0);
      SceneManager.addComponent(rows, 27, 110, 50, 60, 20, 0);
      SceneManager.addComponent(rows, 28, 170, 50, 60, 20, 0);
      int g = -1;
      while (++g < 5) {
         // Row g shows text g (the game name, in new-game menu order) and figure ids 100 + 2g and
         // 101 + 2g. For g = 2 the row is at y 140 and drawLabel shows Game.stats[4] and
         // Game.stats[5].
         SceneManager.addComponent(rows, g, 10, 80 + g * 30, 100, 20, 0);
         SceneManager.addComponent(rows, 100 + g * 2, 110, 80 + g * 30, 60, 20, 0);
         SceneManager.addComponent(rows, 101 + g * 2, 170, 80 + g * 30, 60, 20, 0);
      }
      SceneManager.addComponent(rows, 32, 0, 280, 240, 20, 0);
      SceneManager.addChild(s[12], rows);
      s[9] = createPage(29);
      rows = SceneManager.createNode(0, 0);
      // Ids 200..211 at y 40..260. drawLabel draws id 200 as the game name and ids 201..211 as
      // record rows 0..10.
      int i = -1;
      while (++i < 12) {
         SceneManager.addComponent(rows, 200 + i, 0, 40 + i * 20, 240, 20, 0);
      }
      SceneManager.addChild(s[9], rows);
      s[18] = createPage(30);
      rows = SceneManager.createNode(0, 0);
      // Any id from 300 upwards makes drawLabel paint App.inputField instead of text.
      SceneManager.addComponent(rows, 300, 0, 150, 240, 20, 0);
      SceneManager.addChild(s[18], rows);
   }

   // a kind-0 menu: background, title, the cursor item and one button per text id (item ids 0, 1, ...)
   private static Vector createMenu(int title, int[] items) {
      // Children in order: background, the cursor scaled by 3, then one animated button per entry,
      // whose item id is its position in items and not its text id.
      Vector screen = SceneManager.createPanel(60, 28);
      SceneManager.addChild(screen, createBackground(title, 20));
      Vector cursor = SceneManager.createNode(0, 0);
      SceneManager.addFillRect(cursor, 8, 6, 8, 12, 0xffd040);
      SceneManager.addChild(screen, SceneManager.createScaled(cursor, 3));
      int i = -1;
      while (++i < items.length) {
         SceneManager.addChild(screen, SceneManager.createAnimated(i, createLabel(items[i], 0, 0, 240, 24), createFrames()));
      }
      return screen;
   }

   // a kind-1 page with a background and a title
   private static Vector createPage(int title) {
      Vector screen = SceneManager.createSpacer();
      SceneManager.addChild(screen, createBackground(title, 10));
      return screen;
   }

   /**
    * Two labels, text with "33" or "34" at x 160, for the two switch states. Frames go selected
    * first, because createFrames returns them as not selected, then selected.
    */
   private static void addSwitch(Vector screen, int id, int text) {
      Vector on = createLabel(text, 20, 0, 140, 24);
      SceneManager.addComponent(on, 33, 160, 0, 60, 24, 0);
      Vector off = createLabel(text, 20, 0, 140, 24);
      SceneManager.addComponent(off, 34, 160, 0, 60, 24, 0);
      Vector[] frames = createFrames();
      SceneManager.addChild(screen, SceneManager.createSwitch(id, on, off, frames[1], frames[0]));
   }

   /**
    * A one-component node; width and height form the box that drawLabel centres the text in.
    */
   private static Vector createLabel(int text, int x, int y, int width, int height) {
      Vector layer = SceneManager.createNode(0, 0);
      SceneManager.addComponent(layer, text, x, y, width, height, 0);
      return layer;
   }

   // the whole screen filled, with the title (if any) at y
   private static Vector createBackground(int title, int y) {
      // Fills the 240x320 display. A title of -1 adds no title line.
      Vector layer = SceneManager.createNode(0, 0);
      SceneManager.addFillRect(layer, 0, 0, 240, 320, 0x004000);
      if (title != -1) {
         SceneManager.addComponent(layer, title, 0, y, 240, 24, 0);
      }
      return layer;
   }

   // button backgrounds: not selected, selected
   private static Vector[] createFrames() {
      Vector[] frames = {SceneManager.createNode(0, 0), SceneManager.createNode(0, 0)};
      SceneManager.addFillRect(frames[0], 20, 0, 200, 24, 0x006000);
      SceneManager.addFillRect(frames[1], 20, 0, 200, 24, 0x2060a0);
      return frames;
   }

   private static void open(int screen) {
      SceneManager.openScreen(SceneManager.screens[screen], 0);
   }

   // start game `game` (gameIndex order): a new deal unless `resume`, a tutorial when `demo`
   private static void startGame(int game, boolean resume, boolean demo) {
      // Maps menu order to the variant. Game 0 becomes variant 1, and game 4 (Spider) becomes
      // variant 4.
      Game.variant = VARIANTS[game];
      Game.gameIndex = game;
      Game.demoMode = demo;
      Game.demoPage = -1;
      // Only a fresh non-demo deal clears the saved game. Resuming and tutorials keep it.
      if (!resume && !demo) {
         Game.clearGame(game);
      }
      open(13);
   }

   /**
    * Event types: 0 an item chosen, 1 a slider moved, 2 raised on the nickname page, 3 back, 4 a
    * switch toggled.
    */
   public static void onScreenEvent(int type, Vector screen, int id) throws Exception {
      Vector[] s = SceneManager.screens;
      switch (type) {
         case 0:
            App.playTrack(8);
            if (screen == s[11]) {
               switch (id) {
                  case 0:
                     startGame(GameScreen.lastGame, true, false);
                     return;
                  case 6:
                     App.exitApp();
                     return;
               }
               // Item ids 1..5 open screens 2, 3, 12, 16 and 10. Entry 0 is not reached, because
               // id 0 returns above.
               open(new int[]{0, 2, 3, 12, 16, 10}[id]);
            } else if (screen == s[2]) {
               // Items 0 and 4 open their option screens first (14 for Klondike, 15 for Spider
               // suits). Items 1..3 start at once, with the item id used as the gameIndex.
               if (id == 0 || id == 4) {
                  open(id == 0 ? 14 : 15);
               } else {
                  startGame(id, false, false);
               }
            } else if (screen == s[14]) {
               // Any type-0 event here deals Klondike; the two switches raise type 4 instead.
               startGame(0, false, false);
            } else if (screen == s[15]) {
               // The chosen button index (0..2) becomes the suit mode before Spider (game 4)
               // starts.
               Game.suitMode = id;
               startGame(4, false, false);
            } else if (screen == s[16]) {
               // The item id is the game index. Demo mode keeps the saved deal.
               startGame(id, false, true);
            } else if (screen == s[10]) {
               if (id == 0) {
                  App.inputField.clear();
                  App.inputField.insertText(Game.playerName);
                  open(18);
                  return;
               }
               // Items 1 and 2 show message 38 and start background task 0, the score-server round
               // trip. Item 2 also opens the table right away.
               Ui.message = Texts.strings[38];
               GameCanvas.runTask(0);
               if (id == 2) {
                  open(9);
               }
            } else if (screen == s[17]) {
               // Either answer returns to the game screen; only "yes" sets the restart flags.
               if (id == 0) {
                  Game.restartPending = true;
                  Game.menuClosing = true;
                  Game.menuStep = 0;
               }
               open(13);
            } else if (screen == s[7]) {
               if (id == 0) {
                  Game.resetStats();
               }
               open(12);
            }
            return;
         case 1:
            // Element [4] of the slider's state is the value that onScreenEnter writes back when
            // the options screen opens.
            App.volumeSetting = SceneManager.findItemState(screen, id)[4];
            App.saveSettings();
            return;
         case 2:
            if (screen == s[18]) {
               // Handled as back, so the name is saved by the branch below.
               onScreenEvent(3, screen, id);
            }
            return;
         case 3:
            if (screen == s[18]) {
               Game.playerName = App.inputField.getText();
               App.saveSettings();
            }
            // Back goes to the parent screen. The main menu has no parent and stays open.
            if (screen == s[17]) {
               open(13);
            } else if (screen == s[14] || screen == s[15]) {
               open(2);
            } else if (screen == s[7]) {
               open(12);
            } else if (screen == s[9] || screen == s[18]) {
               open(10);
            } else if (screen != s[11]) {
               open(11);
            }
            App.playTrack(8);
            return;
         case 4:
            // On the Klondike options screen, id 1 is draw three and id 2 is limited redeals. On
            // the options screen, id 0 is music and id 1 is sound effects.
            boolean on = SceneManager.isItemEnabled(screen, id);
            if (screen == s[14]) {
               if (id == 1) {
                  Game.drawThree = on;
               } else {
                  Game.limitedRedeals = on;
               }
            } else if (id == 0) {
               App.musicOn = on;
               // The player is released before track 0 starts again, and only when music is
               // switched on.
               App.releasePlayer();
               if (on) {
                  App.playTrack(0);
               }
            } else {
               App.effectsOn = on;
            }
            App.saveSettings();
            return;
      }
   }

   public static void tickScreen(Vector screen) throws Exception {
      if (focusDelay > 0) {
         focusDelay--;
      }
   }

   // keys of the screens SceneManager leaves to the controller: the main menu, the statistics and the score table
   public static void handleScreenKey(int action) throws Exception {
      Vector[] s = SceneManager.screens;
      if (SceneManager.currentScreen == s[11]) {
         // On the main menu, keys only move the selection.
         SceneManager.moveSelection(action);
      } else if (SceneManager.currentScreen == s[12]) {
         if (action == Canvas.FIRE) {
            open(7);
         }
      } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
         // Adding 4 modulo 5 steps back one game: LEFT from 0 gives 4, and RIGHT from 4 gives 0.
         tableGame = (tableGame + (action == Canvas.LEFT ? 4 : 1)) % 5;
      } else if (action == Canvas.FIRE) {
         // FIRE on the score table fetches the scores again.
         Ui.message = Texts.strings[38];
         GameCanvas.runTask(0);
      }
   }

   // text `textId` centred in the box; ids from 100 on are the program's figures
   public static void drawLabel(Graphics g, int textId, int x, int y, int width, int height) {
      // Ids of 300 and up paint the input field and ignore the box; ids 200..299 are score rows;
      // ids 100..199 are Game.stats entries; lower ids are Texts entries. Id 203 is record row 2,
      // and it draws nothing when recordCounts holds 2 or fewer records.
      String text;
      if (textId >= 300) {
         App.inputField.paint(g);
         return;
      } else if (textId >= 200) {
         int row = textId - 201;
         // NetworkClient.mapType files the records by variant
         int type = VARIANTS[tableGame];
         if (row < 0) {
            text = Texts.strings[tableGame];
         } else if (row < Game.recordCounts[type]) {
            int[] record = Game.records[type][row];
            text = record[0] + ". " + Game.recordNames[type][row] + "  " + record[1] + " / " + record[2];
         } else {
            return;
         }
      } else if (textId >= 100) {
         text = String.valueOf(Game.stats[textId - 100]);
      } else {
         text = Texts.strings[textId];
      }
      // Anchor 1 centres on x + width / 2. A 24-px box with an 11-px font puts the text 6 px below
      // y.
      BitmapFont.drawString(g, text, x + width / 2, y + (height - App.regularFont.height) / 2, 1);
   }

   /**
    * Records the main-menu selection only when the main menu is the screen being left.
    */
   public static void beforeScreenChange() {
      if (SceneManager.currentScreen == SceneManager.screens[11]) {
         savedState = SceneManager.selectedIndex;
      }
   }

   // prepare a screen as it opens: switch states, "continue" only with a saved game, the game screen starts play
   public static void onScreenEnter(Vector screen) throws Exception {
      Vector[] s = SceneManager.screens;
      App.active = true;
      if (screen == s[11]) {
         // A non-zero first byte in the game's 100-byte save block means a saved game, and that
         // shows item 0.
         boolean saved = Game.saveData[GameScreen.lastGame * 100] != 0;
         SceneManager.setItemVisible(screen, 0, saved);
         // With "continue" hidden, when the first element's second field is 0, the selection moves
         // to item 1.
         if (!saved && ((int[]) screen.elementAt(0))[1] == 0) {
            SceneManager.setSelection(screen, 1);
         }
      } else if (screen == s[14]) {
         // Switches and the slider are set from the current settings each time their screen opens.
         SceneManager.setItemEnabled(screen, 1, Game.drawThree);
         SceneManager.setItemEnabled(screen, 2, Game.limitedRedeals);
      } else if (screen == s[3]) {
         SceneManager.setItemEnabled(screen, 0, App.musicOn);
         SceneManager.setItemEnabled(screen, 1, App.effectsOn);
         SceneManager.findItemState(screen, 2)[4] = App.volumeSetting;
      } else if (screen == s[13]) {
         // playing stays true until a dialog or the way back to the menu clears it; Menu.onHidden
         // and Ui.drawOverlay both test it.
         App.playing = true;
      }
   }

   public static void onDeactivate() throws Exception {
      Ui.message = null;
   }

   /**
    * The counterpart of savedState: it sets the main-menu selection to the given index.
    */
   public static void applyState(int state) throws Exception {
      SceneManager.setSelection(SceneManager.screens[11], state);
   }
}
