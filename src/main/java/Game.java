/*
 * Runs one card game at a time through static state: the layout lives in piles, pileSizes,
 * pileFlags, pileX and pileY, and changes are painted into a 240x405 off-screen board that paint()
 * blits onto the 240x320 screen with a vertical scroll. While the menu is hidden, each paint()
 * passes at most one queued key (typed, replayed or an undo request) to the active rules engine,
 * draws the overlay for the numeric state, then update() advances tick and calls rules.animate().
 * Key events can be recorded and replayed for demo pages. Games pack into saveData for stream
 * saving, and state 666 ends a game with banners and celebrations.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

/**
 * Has no instance state: the constructor only resets the static gameIndex, and every other field
 * and method is static, so callers work through the class itself.
 */
public final class Game implements StatusCodes {
    /**
     * Length of replay; record() stops once replayPos reaches replayCapacity - 3, so with 150 at
     * most 74 (key, offset) pairs are stored, filling indices 0 to 147.
     */
    public static int replayCapacity = 150;
    // Recorded key events as pairs of (key, tick offset)
    public static int[] replay = new int[replayCapacity];
    /**
     * Start position of a recording in saveData layout: stepReplay() copies all of saveData here
     * when recording begins, and loadReplay() fills the current game's block from a stream.
     */
    public static int[] replayStart = new int[600];
    /**
     * Step of the replay state machine in stepReplay(): 0 snapshots and starts recording, 1 writes
     * the '*' marker, 2 restores the snapshot and starts playback, 3 finishes playback; paint()
     * injects recorded keys only while it is 3.
     */
    public static int replayStep = 0;
    /**
     * Index of the last int written to or read from replay; -1 means nothing yet, so the next pair
     * goes to indices 0 and 1.
     */
    public static int replayPos;
    /**
     * Tick that recorded offsets are measured from; an offset is tick - replayBase, and
     * stepReplay() sets it to 0 together with tick.
     */
    public static long replayBase;
    /**
     * Frame counter incremented by update(); during the opening wipe (state 21) update() subtracts
     * one first, so replay timing does not advance while the board is still appearing.
     */
    public static long tick;
    /**
     * Offset of the next replayed event; paint() injects nextEventKey once tick - replayBase is
     * greater than this value.
     */
    public static long nextEventTime;
    public static int nextEventKey;
    public static Screen screen;
    public static String title;
    /**
     * Consecutive differences give each game's number of demo pages (3, 3, 2, 2 and 3 for games 0
     * to 4), and DEMO_OFFSETS[g] + demoPage is a page's position in a list of 13, the length of
     * DEMO_NAMES; gameIndex + 1 must stay below 6.
     */
    public static final int[] DEMO_OFFSETS = {0, 3, 6, 8, 10, 13};
    public static final String[] DEMO_NAMES = {"ds1", "ds2", "ds3", "gf4", "df2", "gf3", "p995", "p992", "dp2", "dp3",
            "gp2", "gp5", "gp3"};
    /**
     * Current demo page of the current game, counted from 0; keyPressed() and drawDemoControls()
     * treat pages - 1 as the last page.
     */
    public static int demoPage = -1;
    /**
     * Request for paint() to run menu item 3 on this frame; pageStep carries the direction: -1
     * back, 1 forward, 0 to leave the demo.
     */
    public static boolean pageChange = false;
    public static int pageStep;
    public static int gameIndex;
    /**
     * Mode number that selects the overlay in drawScene() and is tested by menu and engine code;
     * -1 means no game is running, 20 and 21 are the closing and opening wipes and 666 is the
     * end-of-game sequence.
     */
    public static int state = -1;
    /**
     * Shared counter whose meaning depends on state: flip step for drawFlippingCard(), lift height
     * for dragged and dealt cards, banner countdown in state 666 and frame count for the pulse and
     * burst celebrations.
     */
    public static int frame;
    public static int steps;
    /**
     * Reused per state: card count of stock animations, the outlined pile in state 13, and the
     * burst x position in celebrateBursts().
     */
    public static int animCount;
    /**
     * Reused per state: step count of stock, deal and drag animations, the second outlined pile
     * (or -1) in state 13, the burst y position, and in state 666 the track number passed to
     * App.playTrack().
     */
    public static int animLength;
    /**
     * Animation counter for the game-4 hint arrow; drawScene() uses frame |blinkFrame / 4 % 4 -
     * 2|, which cycles 2, 1, 0, 1.
     */
    public static int blinkFrame;
    /**
     * Frames left of the game-4 hint; drawScene() decrements it each frame for game 4 and draws
     * while it stays positive, showing an image on empty piles past 8 during four frames of every
     * eight.
     */
    public static int hintTimer = -1;
    public static boolean demoMode = false;
    public static int transition;
    public static int transitionLength = 4;
    public static boolean doublePressPending;
    public static int doublePressFrames;
    /**
     * Number of rows of piles in use; drawPiles(), scrollToFit() and celebrateBursts() loop up to
     * it.
     */
    public static int pileCount;
    /**
     * Card codes per pile from the bottom up; drawCard() reads the suit as card / 13 and the rank
     * index as card % 13.
     */
    public static int[][] piles;
    // Per pile: values below 2 mean a single visible card, otherwise the high byte holds the face-down count
    public static int[] pileFlags;
    /**
     * Count of valid cards in each row of piles; entries past it stay in place, and
     * celebrateSwirl() keeps drawing a pile's entries after setting its size to 0.
     */
    public static int[] pileSizes;
    /**
     * Top-left board corner of each pile; screen positions add scrollY.
     */
    public static int[] pileX;
    public static int[] pileY;
    /**
     * Buffer for cards in motion: pickUp() copies the carried run here, stock animations read
     * cards from it, and the turn methods store card, board y and shadow offset in moving[0..2].
     */
    public static int[] moving = new int[52];
    /**
     * Saved games, 100 ints per game starting at gameIndex * 100, with game 4 using 400 to 599;
     * the first int of a slot is gameIndex + 1 and 0 marks it empty.
     */
    public static int[] saveData = new int[600];
    /**
     * Two counters per game: stats[2g] is set to 1 by resetStats() when game g has a saved slot,
     * stats[2g + 1] accumulates weighted wins in endGame().
     */
    public static int[] stats = new int[10];
    public static int[][][] records = new int[5][11][4];
    public static int[] recordCounts = new int[5];
    public static String[][] recordNames = new String[5][11];
    /**
     * A deal animates for dealSteps frames and each deal starts dealDelay frames after the
     * previous one, so deal i runs while i * dealDelay <= dealFrame < i * dealDelay + dealSteps;
     * with the defaults deal 2 covers frames 6 to 10.
     */
    public static int dealSteps = 5;
    public static int dealDelay = 3;
    /**
     * Number of deal records in dealInfo, dealStart and dealCards that dealStep(), dealLand() and
     * the state 12/19 overlay walk through.
     */
    public static int dealCount;
    public static int dealFrame;
    /**
     * When set, dealLand() stores cards without drawing them for game 0 and for game-1 piles whose
     * cell is occupied, and dealStep() skips repainting game-0 sources.
     */
    public static boolean instantDeal;
    /**
     * Packed deal records: bits 16 and up hold the target pile, bits 8 to 15 the source pile and
     * the low byte the remaining step count, which dealStep() raises by one and dealLand() lowers
     * on each frame of the deal's window.
     */
    public static int[] dealInfo = new int[100];
    /**
     * Start point of each deal: x at dealStart[i], board y at dealStart[i + 100].
     */
    public static int[] dealStart = new int[200];
    /**
     * Card carried by each deal, taken from its source pile in dealStep().
     */
    public static int[] dealCards = new int[100];
    /**
     * Pile the player or an animation is working on; many helpers act on it implicitly, so callers
     * set it before drop(), pickUp(), the turn methods and the redraw helpers.
     */
    public static int currentPile;
    /**
     * Active engine: paint() sends keys to it, update() calls its animate(), and its
     * faceDownOffset, turnOffset and faceUpOffset space the cards of cascaded piles.
     */
    public static MoveEngine rules;
    /**
     * One engine per variant, all created on the first initRules() call and reused for later
     * games.
     */
    public static SpiderSolitaireRules classicRules;
    public static GameController cellRules;
    public static PatienceGame pyramidRules;
    public static Solitaire doubleDeckRules;
    public static Solitaire2 basicRules;
    /**
     * Table style: chooses the engine in initRules(), the background in load(), and the small card
     * set when it is 4.
     */
    public static int variant;
    /**
     * Options weighed in endGame(): a game-0 win with exactly one of drawThree and limitedRedeals
     * counts 2, with both 4; a suitMode of 1 or 2 makes a game-4 win count 2 or 4.
     */
    public static boolean drawThree;
    public static boolean limitedRedeals;
    public static int suitMode;
    /**
     * Value that menuKey() copies back into drawThree when a demo page closes.
     */
    public static boolean savedDrawThree;
    public static String playerName = "";
    /**
     * Set when the menu closes into a restart, cleared when item 3 leaves the table.
     */
    public static boolean restarted;
    /**
     * True while the menu slides away; menuKey() ignores keys then, and drawMenu() hides the menu
     * once menuStep reaches 4.
     */
    public static boolean menuClosing;
    /**
     * Set by menu item 2 when no game is running; drawMenu() calls rules.setUp() when the closing
     * slide ends.
     */
    public static boolean restartPending;
    public static boolean menuVisible;
    /**
     * Panel position: drawMenu() sets menuY = -81 * menuStep / 4 while menuStep is 0 or more,
     * giving -81, -60, -40, -20 and 0 for steps 4 down to 0.
     */
    public static int menuY;
    public static int menuStep;
    /**
     * Selected menu entry, 0 to 3 with wraparound.
     */
    public static int menuItem;
    /**
     * Set by menu item 1; paint() turns it into key '3' for the engine once the menu is closed and
     * the state is 1, 2, 7 or 13.
     */
    public static boolean undoRequested;
    public static boolean allowRestart;
    /**
     * While set, drawCard() draws only the top faceUpOffset + 2 rows of a face-up card and skips
     * its picture and bottom indices, because the next card of the fan covers the rest.
     */
    public static boolean partialCard = false;
    /**
     * Image ids of the four menu icons; drawMenu() shows the next id for the second icon while
     * undo is unavailable.
     */
    public static final int[] MENU_ICONS = {85, 158, 86, 92};
    /**
     * Full card size; celebrations that centre scaled cards use 27 and 39 directly in their
     * offsets.
     */
    public static int cardHeight = 39;
    public static int cardWidth = 27;
    /**
     * Cursor box size, the card plus 3 pixels on each side; drawCursor() starts the box at x - 3,
     * y - 3.
     */
    public static int cursorHeight = 45;
    public static int cursorWidth = 33;
    /**
     * Rows above the tiled felt: drawBackground() starts tiles at 4 + topMargin, and
     * celebrateShapes() centres its picture below it.
     */
    public static int topMargin;
    public static int tileHeight;
    /**
     * Position of the pointer image relative to the top-left of the current pile's top card.
     */
    public static int pointerOffsetX;
    public static int pointerOffsetY;
    /**
     * Image ids of the felt: backgroundImage is drawn at (4, 4) and tileImage, when positive,
     * repeats every tileHeight rows below topMargin.
     */
    public static int backgroundImage;
    public static int tileImage;
    /**
     * Index 0 holds the normal image, index 1 the darker copy from loadTinted(); drawCard() picks
     * one by its tint argument.
     */
    public static Image[] cardFrames = new Image[2];
    public static Image[] cardFaces = new Image[2];
    public static Image[] smallCardFrames = new Image[2];
    public static Image[] smallCardFaces = new Image[2];
    /**
     * Aliases for the full-size or the small arrays, set by loadCardImages(); the frame image
     * holds the face-up frame in its first cardHeight rows and the card back below them.
     */
    public static Image[] frames;
    public static Image[] faces;
    /**
     * Two-row translucent strips cut from the card outline by createShadows() and stacked by
     * drawShadow() and drawFlipShadow().
     */
    public static Image shadowTop;
    public static Image shadowBottom;
    public static Image shadowMiddle;
    /**
     * Tinted cell images for variant 2: [0] fills an empty cell on piles 0 to 3, [1] repeats every
     * 5 rows in an empty cell from pile 8 on.
     */
    public static Image[] cellImages = new Image[2];
    /**
     * Makes reset() begin with the opening wipe (state 21); load() sets it only when the table
     * images were already loaded and demoMode is on.
     */
    private static boolean openWithTransition = false;
    /**
     * Graphics of the current paint() call; openMenu() and menuKey() point it at the board for a
     * moment so drawScene() renders into the off-screen image.
     */
    public static Graphics screenGraphics;
    /**
     * Off-screen copy of the table, 85 rows taller than the screen; drawBoard() shows it shifted
     * by scrollY, whose target is clamped to 0..85 rows of scroll.
     */
    public static Image board;
    private static Graphics boardGraphics;
    /**
     * Scratch image: pickUp() renders the carried run into it and drawFlippingCard() renders a
     * single card, so each rebuilds it when the height it needs differs from dragHeight.
     */
    private static Image dragImage;
    private static Graphics dragGraphics;
    /**
     * Height of dragImage: (count - 1) * faceUpOffset + cardHeight - 4 for a carried run, or
     * cardHeight after a flip.
     */
    public static int dragHeight;
    /**
     * Board position the drag animation starts from; drawDrag() interpolates from here to the
     * target slot.
     */
    public static int dragX;
    public static int dragY;
    /**
     * Pile that dragX and dragY were taken from; setDragOrigin() recomputes them only when the
     * pile changes.
     */
    public static int dragPile = -1;
    /**
     * Number of cards in moving that belong to the current move; drawCursor() grows the box by
     * movingCount - 1 fan steps.
     */
    public static int movingCount;
    /**
     * Pile the carried cards came from, set by pickUp() and used as the start of the state 4/17
     * flight.
     */
    public static int sourcePile;
    /**
     * Current vertical board offset on screen, 0 or negative; screen y = board y + scrollY.
     */
    public static int scrollY;
    /**
     * Scroll animation: scrollFrom is the start offset, scrollTarget the wanted one, scrollSteps
     * the length and scrollLeft the steps still to go; drawBoard() interpolates between them.
     */
    public static int scrollFrom;
    public static int scrollTarget;
    public static int scrollSteps;
    public static int scrollLeft;
    /**
     * While set, drawBoard() heads for scrollMax with the linear steps chosen by scrollToFit()
     * instead of easing toward scrollTarget.
     */
    public static boolean scrollLocked;
    public static int scrollMax;
    /**
     * Pointer animation: pointerSteps counts down a 5-step glide between piles, pointerFrame
     * drives the bobbing, and pointerFade ranges -2 to 0 with the pointer drawn only at 0.
     */
    public static int pointerSteps;
    public static int pointerFrame;
    public static int pointerFade;
    /**
     * Pile the pointer last aimed at; a change starts a new glide from pointerX and pointerY.
     */
    public static int pointerPile = 0;
    public static int pointerX = 120;
    public static int pointerY = 315;
    /**
     * Pulse counter of the selection box; cursorFixedFrame other than -1 pins it so the box stops
     * pulsing.
     */
    public static int cursorFrame;
    public static int cursorColor = -16716033;
    public static boolean cursorVisible = true;
    public static int cursorFixedFrame = -1;
    /**
     * Eight corner points of the cell outline from drawCell(): x values at 0 to 7, y values at 8
     * to 15.
     */
    private static int[] outline = new int[16];
    /**
     * While false, drawScene() calls initRules() before drawing.
     */
    public static boolean rulesReady = false;
    /**
     * One-slot buffers between the input callbacks and paint(): a press or release is stored only
     * if none is waiting, and paint() consumes it on its next frame.
     */
    private static boolean keyPending;
    private static boolean releasePending;
    private static int pendingKey;
    private static int releasedKey;
    /**
     * Countdown to endGame(endWon): drawScene() decrements it each frame and ends the game when it
     * reaches 0; update() pauses while it is positive and state 1 shows the pointer only once it
     * is negative.
     */
    public static int endDelay;
    public static boolean endWon;
    /**
     * Per-flyer state for celebrateRain() (four flyers) and celebrateShapes() (two): start,
     * travel, substep, hops left, card and launch delay; flyFrame and flyStep hold 8 entries
     * because celebratePulse() reuses them for up to 8 piles.
     */
    public static int[] flyX = new int[4];
    public static int[] flyY = new int[4];
    public static int[] flyFrame = new int[8];
    public static int[] flyDx = new int[4];
    public static int[] flyStep = new int[8];
    public static int[] flyDy = new int[4];
    public static int[] flyBounces = new int[4];
    /**
     * First of the four piles celebrateRain() throws cards from; 9 means nothing is thrown and
     * only the falling cards run.
     */
    public static int flyPileBase = 4;
    public static int[] flyCard = new int[4];
    public static int[] flyDelay = new int[4];
    /**
     * Falling cards of celebrateRain(): 14 of the 20 rows are used, each holding scale step,
     * speed, x, y and card; a fallingCount of 0 means they still have to be created.
     */
    public static int[][] fallingCards;
    public static int fallingCount;
    /**
     * Spacing of the celebration pictures: a card plus a 3-pixel gap across (30) and plus a
     * 2-pixel gap down (41).
     */
    public static final int GRID_X = cardWidth + 3;
    public static final int GRID_Y = cardHeight + 2;
    // Per suit: 13 x offsets followed by 13 y offsets of the final picture
    public static final int[] SHAPES = {0, -GRID_X / 2, GRID_X / 2, -2 * GRID_X, 2 * GRID_X,
            -2 * GRID_X - cardWidth, 2 * GRID_X + cardWidth, -2 * GRID_X, 2 * GRID_X,
            0, -cardWidth, 0, cardWidth, -GRID_Y - cardHeight, -GRID_Y, -GRID_Y, 0, 0,
            GRID_Y / 2, GRID_Y / 2, GRID_Y, GRID_Y, 2 * GRID_Y,
            2 * GRID_Y + cardHeight, 2 * GRID_Y + cardHeight, 2 * GRID_Y + cardHeight, 0,
            -GRID_X, 0, GRID_X, -2 * GRID_X, -GRID_X, 0, GRID_X, 2 * GRID_X,
            -GRID_X, 0, GRID_X, 0, -2 * GRID_Y, -GRID_Y, -GRID_Y, -GRID_Y, 0,
            0, 0, 0, 0, GRID_Y, GRID_Y, GRID_Y, 2 * GRID_Y, 0, -GRID_X, 0,
            GRID_X, -2 * GRID_X, -GRID_X, 0, GRID_X, 2 * GRID_X, 0, -GRID_X,
            0, GRID_X, -2 * GRID_Y, -GRID_Y, -GRID_Y, -GRID_Y, -GRID_Y / 2, 0,
            0, 0, -GRID_Y / 2, GRID_Y, 2 * GRID_Y, 2 * GRID_Y, 2 * GRID_Y,
            -2 * GRID_X, -GRID_X, -GRID_X / 2, GRID_X, 2 * GRID_X,
            -2 * GRID_X, GRID_X / 2, 2 * GRID_X, -2 * GRID_X, -GRID_X, 0,
            GRID_X, 2 * GRID_X, -2 * GRID_Y, -GRID_Y * 3 / 2, -GRID_Y / 2,
            -GRID_Y * 3 / 2, -2 * GRID_Y, -GRID_Y, -GRID_Y / 2, -GRID_Y, 0,
            GRID_Y / 2, GRID_Y, GRID_Y / 2, 0};
    /**
     * Card placed in each of the 13 picture slots of celebrateShapes(), -1 for a free slot.
     */
    public static int[] shapeCards = new int[13];
    /**
     * celebrateShapes() positions: slot x at [0..12], y at [13..25], horizontal drift at [26..38]
     * and vertical speed at [39..51].
     */
    public static int[] shapePositions;
    /**
     * Top of the picture; celebrateShapes() recomputes it per suit so the picture is centred
     * between topMargin and row 320.
     */
    public static int shapeTop = 140;
    /**
     * Slot each of the two flyers is heading for.
     */
    public static int[] shapeSlot = new int[2];
    /**
     * celebrateShapes() stage: 0 picks a pile, negative counts frames of the build, 1 to 50 holds
     * the finished picture, 51 to 90 lets it fall.
     */
    public static int phase;
    /**
     * Reused by the celebrations: frame count for rain and swirl, current suit for shapes, pile
     * count for pulse and current card for bursts.
     */
    public static int effectValue;
    /**
     * Pile the current celebration takes cards from; -1 lets celebrateSwirl() choose its default.
     */
    public static int effectPile;
    /**
     * Celebration run by state 666 after the banner: 0 swirl, 1 rain, 2 bursts, 3 pulse, 4 shapes;
     * endGame() picks a new one only for wins outside demo mode.
     */
    public static int celebration = 1;
    /**
     * Counts up from -25 in state 666; nothing is drawn until it passes 1, and the track starts
     * when it is 2.
     */
    public static int endFrame;
    /**
     * won chooses between celebration and loss banner; bannerShowing stays true until the win
     * banner has slid away.
     */
    public static boolean won;
    public static boolean bannerShowing;
    /**
     * Shadow offset for drawFlippingCard() (2 for travelling cards, moving[2] for turns in place)
     * and the curve parameter of celebrateSwirl().
     */
    public static int effectTime = 0;
    /**
     * Current centres of the 52 swirling cards.
     */
    public static int[] swirlX;
    public static int[] swirlY;
    /**
     * Rotation of the swirl in degrees, 0 to 359, looked up through SINE.
     */
    public static int swirlAngle = 0;
    // Sine of 0..90 degrees, scaled by 1000
    public static final int[] SINE = {0, 18, 35, 53, 70, 88, 105, 122, 140, 157, 174, 191, 208, 225, 242, 259, 276, 293,
            310, 326, 343, 359, 375, 391, 407, 423, 439, 454, 470, 485, 500, 516, 530, 545, 560, 574, 588, 602, 616,
            630, 643, 657, 670, 682, 695, 708, 720, 732, 744, 755, 767, 778, 789, 799, 810, 820, 830, 839, 849, 858,
            867, 875, 883, 892, 899, 907, 914, 921, 928, 934, 940, 946, 952, 957, 962, 966, 971, 975, 979, 982, 985,
            988, 991, 993, 995, 997, 998, 999, 1000, 1000, 1000};
    /**
     * Copy of the last clip set through setClip(); drawRegion(), drawBackground() and drawPiles()
     * read it to cull and to restore the clip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int clipWidth;
    /**
     * Lookup table for crc(), filled once when the class loads.
     */
    public static long[] crcTable = new long[256];

    // CRC-32 lookup table
    static {
        int n = -1;
        while (++n < 256) {
            long value = n;
            int bit = -1;
            while (++bit < 8) {
                // Each entry is its byte value run through eight shifts, xoring in 0xEDB88320
                // whenever the bit shifted out is 1, the reflected CRC-32 used by PNG.
                value = (value & 1L) != 0L ? 0xedb88320L ^ value >> 1 : value >> 1;
            }
            crcTable[n] = value;
        }
    }

    /**
     * Does the work of the current replay step and moves to the next; nextReplayEvent() calls it
     * when playback reaches the closing marker, and step 3 wraps back to 0.
     */
    public static void stepReplay() {
        switch (replayStep) {
            case 0:
                // Saves the live game first so the snapshot shows the current position;
                // storeGame() returns at once in demo mode, so there the copy takes saveData as it
                // is.
                storeGame();
                System.arraycopy(saveData, 0, replayStart, 0, 600);
                tick = 0L;
                replayBase = 0L;
                // Recording restarts at index 0 with offsets measured from tick 0.
                replayPos = -1;
                replayStep = 1;
                return;
            case 1:
                // Writes a '*' pair at the current offset.
                record('*');
                replayStep = 2;
                return;
            case 2:
                {
                    int length;
                    // Game 4 owns 200 ints of saveData, the others 100.
                    int[] saved = new int[length = gameIndex == 4 ? 200 : 100];
                    System.arraycopy(saveData, gameIndex * 100, saved, 0, length);
                    // The recorded start is swapped in only for restoreGame() and the live save is
                    // put back afterwards, so playback does not replace the player's stored game.
                    System.arraycopy(replayStart, gameIndex * 100, saveData, gameIndex * 100, length);
                    restoreGame();
                    System.arraycopy(saved, 0, saveData, gameIndex * 100, length);
                    redrawBoard();
                    extendReplayEnd();
                    replayStep = 3;
                    // Playback reads from index 0 with the clock restarted, matching the offsets
                    // recorded from step 0.
                    replayPos = -1;
                    tick = 0L;
                    replayBase = 0L;
                    nextReplayEvent();
                    return;
                }
            case 3:
                // Finished playback in demo mode moves on to the next page through paint()'s
                // page-change handling.
                if (demoMode) {
                    pageChange = true;
                    pageStep = 1;
                }
                replayStep = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Appends the key and its offset from replayBase, dropping events once the buffer is full.
     */
    public static void record(int key) {
        if (replayPos < replayCapacity - 3) {
            replay[++replayPos] = key;
            replay[++replayPos] = (int) (tick - replayBase);
        }
    }

    /**
     * Reads the next pair; a '*' key directly after a '*' key marks the end of the recording and
     * closes playback through stepReplay().
     */
    private static void nextReplayEvent() {
        nextEventKey = replay[++replayPos];
        nextEventTime = replay[++replayPos];
        if (nextEventKey == '*' && replay[replayPos - 2] == '*') {
            stepReplay();
        }
    }

    private static void extendReplayEnd() {
        int end;
        // Scans pair by pair for the first '*' key whose following pair is also '*'; end then
        // indexes the first closing pair.
        for (end = 0; replay[end] != '*' || replay[end + 2] != '*'; end += 2) {}
        // Position of this page in the full page list; for example game 1 page 2 is 3 + 2 = 5,
        // which equals DEMO_OFFSETS[2] - 1, so it counts as a last page.
        int page = DEMO_OFFSETS[gameIndex] + demoPage;
        int lastPage = 0;
        int i = -1;
        while (true) {
            i++;
            if (i >= DEMO_OFFSETS.length) {
                break;
            }
            // Flags a page that is the last of some game, i.e. one position before a later game's
            // first page; DEMO_OFFSETS[0] - 1 is -1 and never matches.
            lastPage |= page == DEMO_OFFSETS[i] - 1 ? 1 : 0;
        }
        if (lastPage == 0) {
            // On other pages the closing marker is moved to 120 ticks after the preceding event,
            // holding the final position on screen before playback ends.
            replay[end + 1] = replay[end - 1] + 120;
        }
    }

    /**
     * Reads pairs of a signed key byte and a 16-bit offset (high byte signed, low byte unsigned)
     * until the closing '*' pair, then reads the start position for the current game.
     */
    public static void loadReplay(DataInputStream stream) throws IOException {
        int index = 0;
        while (true) {
            replay[index] = stream.readByte();
            int high = stream.readByte() << 8;
            int low = stream.readByte() & 0xff;
            replay[index + 1] = high | low;
            if (replay[index] == '*' && replay[index - 2] == '*') {
                int slots = gameIndex != 4 ? 1 : 2;
                // Fills the current game's block of replayStart, two blocks for game 4, building
                // each int from two bytes with the first shifted left by 8.
                for (int i = gameIndex * 100; i < (gameIndex + slots) * 100; i++) {
                    replayStart[i] = (stream.readByte() << 8) + stream.readByte();
                }
                return;
            }
            index += 2;
        }
    }

    /**
     * Loads the normal and darkened frame and face images for the current variant and points
     * frames and faces at them; variant 4 uses the small set and variant 2 also builds the two
     * tinted cell images.
     */
    private static void loadCardImages() throws Exception {
        if (variant != 4) {
            cardFrames[0] = ResourceLoader.getImage(133);
            cardFrames[1] = loadTinted(133, 6);
            cardFaces[0] = ResourceLoader.getImage(134);
            cardFaces[1] = loadTinted(134, 6);
            frames = cardFrames;
            faces = cardFaces;
            if (variant == 2) {
                cellImages[0] = loadTinted(152, 5);
                cellImages[1] = loadTinted(151, 5);
                return;
            }
        } else {
            smallCardFrames[0] = ResourceLoader.getImage(135);
            smallCardFrames[1] = loadTinted(135, 6);
            smallCardFaces[0] = ResourceLoader.getImage(136);
            smallCardFaces[1] = loadTinted(136, 6);
            frames = smallCardFrames;
            faces = smallCardFaces;
        }
    }

    /**
     * Returns an image decoded from a darkened copy of the resource bytes, so the array returned
     * by getBytes() is not modified.
     */
    private static Image loadTinted(int id, int shade) {
        byte[] source;
        byte[] data = new byte[(source = ResourceLoader.getBytes(id)).length];
        System.arraycopy(source, 0, data, 0, source.length);
        tintPalette(data, shade);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Clears per-game input, scroll, drag, menu and animation state before a new game, drops the
     * pile arrays and empties the undo bookkeeping kept in MoveEngine.
     */
    public static void reset() {
        releasePending = false;
        keyPending = false;
        MoveEngine.forceUp = false;
        // The opening wipe is used only when openWithTransition was set by load().
        state = openWithTransition ? 21 : 1;
        cursorColor = -16716033;
        piles = null;
        pileFlags = null;
        pileY = null;
        pileX = null;
        pileSizes = null;
        movingCount = 0;
        pointerSteps = 0;
        scrollFrom = 0;
        scrollTarget = 0;
        scrollSteps = 0;
        scrollMax = 0;
        scrollY = 0;
        scrollLeft = 0;
        MoveEngine.savedIndex = -1;
        MoveEngine.stackTop = -1;
        MoveEngine.savedStackTop = -1;
        cursorFixedFrame = -1;
        dragPile = -1;
        transition = 0;
        doublePressPending = false;
        pageChange = false;
        undoRequested = false;
        restartPending = false;
        menuClosing = false;
        menuVisible = false;
        scrollLocked = false;
        instantDeal = false;
        partialCard = false;
        // Marks the engine as set up, so drawScene() does not call initRules().
        rulesReady = true;
        cursorVisible = true;
        replayStep = 0;
    }

    public Game() {
        gameIndex = 0;
    }

    /**
     * In demo mode keys only page through the demo and are ignored during the closing wipe;
     * otherwise the key is queued for paint().
     */
    public static void keyPressed(int key) {
        if (demoMode) {
            if (state == 20) {
                return;
            }
            switch (GameCanvas.instance.mapKey(key)) {
                case Canvas.LEFT:
                    if (demoPage > 0) {
                        pageChange = true;
                        pageStep = -1;
                        return;
                    }
                    break;
                case Canvas.RIGHT:
                    {
                        // Page count of the current game, e.g. 6 - 3 = 3 for game 1, so RIGHT
                        // works up to demoPage 1.
                        int pages = DEMO_OFFSETS[gameIndex + 1] - DEMO_OFFSETS[gameIndex];
                        if (demoPage < pages - 1) {
                            pageChange = true;
                            pageStep = 1;
                            return;
                        }
                        break;
                    }
                // Action 13 asks to leave the demo, since menuKey() treats a page change with
                // pageStep 0 as an exit.
                case 13:
                    pageChange = true;
                    pageStep = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        // Only the first press per frame is kept; paint() clears keyPending at the end of every
        // frame, so further presses in the same frame are dropped.
        if (!keyPending) {
            pendingKey = key;
            keyPending = true;
        }
    }

    /**
     * Queues a release in its own one-slot buffer, handled by paint() after the frame has been
     * drawn.
     */
    public static void keyReleased(int key) {
        if (!releasePending) {
            releasedKey = key;
            releasePending = true;
        }
    }

    /**
     * Runs one frame: with the menu hidden it delivers a replayed or queued key to the engine,
     * draws board and overlay, updates, delivers a release and then opens the menu or changes demo
     * page when asked; with the menu showing it feeds keys to menuKey() and draws the menu.
     */
    public static void paint(Graphics graphics) {
        resetClip(graphics);
        screenGraphics = graphics;
        if (!menuVisible) {
            // A replayed key takes the pending slot once its offset has passed, and the following
            // event is loaded.
            if (replayStep == 3 && tick - replayBase > nextEventTime) {
                pendingKey = nextEventKey;
                keyPending = true;
                nextReplayEvent();
            }
            if (keyPending || undoRequested) {
                // A pending undo becomes key '3' once the state is 1, 2, 7 or 13; in other states
                // undoRequested stays set.
                if (undoRequested && (state == 1 || state == 13 || state == 7 || state == 2)) {
                    undoRequested = false;
                    pendingKey = '3';
                }
                rules.dispatch(pendingKey, GameCanvas.instance.mapKey(pendingKey));
            }
            // The engine may have opened the menu during dispatch, in which case nothing of the
            // board is drawn this frame.
            if (!menuVisible) {
                drawScene();
                if (demoMode) {
                    drawDemoControls(graphics);
                }
                update();
            }
            if (releasePending) {
                GameCanvas.instance.mapKey(releasedKey);
                rules.keyReleased();
                releasePending = false;
            }
            // Runs on the frame the menu becomes visible; later frames take the menu branch below.
            if (menuVisible) {
                openMenu();
            }
            // A pending page change is carried out as menu item 3, which starts the closing wipe
            // or ends the demo.
            if (pageChange) {
                menuItem = 3;
                menuKey(8, Canvas.FIRE);
            }
        } else {
            if (keyPending) {
                menuKey(pendingKey, GameCanvas.instance.mapKey(pendingKey));
            }
            // The menu is drawn only while App.active is set; menuKey() clears it before dialogs
            // and exits.
            if (App.active) {
                drawMenu(graphics);
            }
        }
        // Any key left unhandled this frame is discarded here.
        keyPending = false;
        doublePressFrames--;
    }

    /**
     * Eases the scroll toward scrollTarget and blits the board, then draws the border frame over
     * it.
     */
    private static void drawBoard(Graphics graphics) {
        if (scrollLocked) {
            scrollTarget = scrollMax;
        } else if (-scrollY != scrollTarget) {
            scrollFrom = -scrollY;
            scrollLeft = 5;
            scrollSteps = 5;
        }
        if (scrollLeft > 0) {
            scrollLeft--;
        }
        // Scroll bookkeeping runs even before the board image exists.
        if (board == null) {
            return;
        }
        int top;
        // scrollY = top - (scrollFrom + top) * scrollLeft / scrollSteps with top =
        // -clamp(scrollTarget, 0, 85); from 0 toward a target of 50 this gives -10, then -18, then
        // -25.
        graphics.drawImage(board, 0,
                scrollY = (top = -Math.min(Math.max(scrollTarget, 0), 85)) - (scrollFrom + top) * scrollLeft / Math.max(1, scrollSteps), 0);
        drawFrame(graphics);
    }

    /**
     * Draws the four border images over the screen edges: one at the top, one at row 316 and two
     * columns at x 0 and 236 from row 4.
     */
    private static void drawFrame(Graphics graphics) {
        graphics.drawImage(ResourceLoader.getImage(148), 0, 0, 0);
        graphics.drawImage(ResourceLoader.getImage(145), 0, 316, 0);
        graphics.drawImage(ResourceLoader.getImage(146), 0, 4, 0);
        graphics.drawImage(ResourceLoader.getImage(147), 236, 4, 0);
    }

    /**
     * Locks the scroll so the lowest card of any pile shows: scrollMax is the deepest card bottom
     * plus 14 minus 320, capped at 85, reached linearly in |distance| / 10 steps; a lowest bottom
     * edge at 366 with scrollY 0 gives scrollMax 60 and 6 steps.
     */
    public static void scrollToFit() {
        scrollFrom = -scrollY;
        scrollMax = 0;
        scrollLocked = true;
        int pile = -1;
        while (true) {
            pile++;
            if (pile >= pileCount) {
                break;
            }
            // scrollLeft only holds each pile's bottom here; it is given its real value after the
            // loop.
            scrollLeft = cardY(pile, pileSizes[pile] - 1) + cardHeight + 14;
            // Cards being carried onto the current pile count as already added.
            if (movingCount > 0 && pile == currentPile) {
                scrollLeft += movingCount * rules.faceUpOffset;
            }
            if (scrollLeft > scrollMax) {
                scrollMax = scrollLeft;
            }
        }
        scrollMax = Math.min(scrollMax - 320, 85);
        scrollLeft = scrollSteps = Math.abs(scrollMax + scrollY) / 10;
    }

    /**
     * Runs the win banner: above 80, frame only counts down; otherwise Ui draws the banner, and
     * once its offset passes bannerHeight frame counts down, below 0 the banner slides back 2
     * pixels per frame, and at -bannerHeight - 10 it is released and bannerShowing cleared so the
     * celebration starts.
     */
    private static void drawBanner(Graphics graphics) {
        if (frame > 80) {
            frame--;
            return;
        }
        Ui.drawBanner(graphics);
        if (Ui.bannerOffset > Ui.bannerHeight || frame < 0) {
            if (--frame < 0) {
                Ui.bannerOffset -= 2;
            }
            if (frame <= -Ui.bannerHeight - 10) {
                bannerShowing = false;
                Ui.bannerImage = null;
                Ui.bannerGraphics = null;
                Ui.bannerOffset = 0;
                frame = won ? 80 : 0;
            }
        }
    }

    /**
     * Loss banner: shown at (66, 89) while the pre-decremented frame stays at 30 or above, 70
     * frames from the initial 100, then the table alone for 30 frames, after which the menu opens
     * with state -1.
     */
    private static void drawLossBanner(Graphics graphics) {
        if (--frame >= 30) {
            graphics.drawImage(Ui.bannerImage, 66, 89, 0);
            return;
        }
        if (frame < 0) {
            menuVisible = true;
            state = -1;
        }
    }

    /**
     * Win celebration with two layers: up to four cards at a time are thrown from piles starting
     * at flyPileBase, hop four times while growing and are then painted onto the board where they
     * land, while 14 cards fall down the screen and respawn above it. The scaled card cache
     * doubles as the first-call flag. After 250 frames the menu opens with state -1.
     */
    private static void celebrateRain() {
        if (ResourceLoader.isEmpty(StatusCodes.SCALED_FRAMES)) {
            prepareScaledCards();
            // All four flyers launch on their next decrement.
            flyDelay[0] = flyDelay[1] = flyDelay[2] = flyDelay[3] = 1;
            fallingCards = new int[20][5];
            // Games 0 and 1 throw from piles 4 to 7, game 4 from piles 1 to 4 and later 5 to 8,
            // other games throw nothing.
            switch (gameIndex) {
                case 0:
                case 1:
                    flyPileBase = 4;
                    break;
                case 4:
                    flyPileBase = 1;
                    break;
                default:
                    flyPileBase = 9;
                    break;
            }
        }
        for (int i = 0; flyPileBase != 9 && i < 4; i++) {
            if (--flyDelay[i] == 0) {
                // Takes the pile's top card and repaints what is left on the board, or the felt if
                // the pile is now empty.
                flyCard[i] = piles[i + flyPileBase][--pileSizes[i + flyPileBase]];
                if (pileSizes[i + flyPileBase] > 0) {
                    drawCard(boardGraphics, piles[i + flyPileBase][pileSizes[i + flyPileBase] - 1], pileX[i + flyPileBase],
                            pileY[i + flyPileBase], 0, 0);
                } else {
                    setClip(boardGraphics, pileX[i + flyPileBase], pileY[i + flyPileBase], cardWidth, cardHeight);
                    boardGraphics.drawImage(ResourceLoader.getImage(backgroundImage), 4, 4, 0);
                    setClip(boardGraphics, 0, 0, 240, 405);
                }
                // Hop vector: the horizontal part moves 30 pixels further left per flyer index,
                // the vertical part is 250 plus a random remainder of 50.
                flyDx[i] = -PngEncoder.nextRandom() % 60 - i * 30;
                flyDy[i] = PngEncoder.nextRandom() % 50 + 250;
                flyStep[i] = 0;
                flyX[i] = pileX[i + flyPileBase];
                flyY[i] = pileY[i + flyPileBase];
                flyBounces[i] = 4;
                flyFrame[i] = 0;
            }
            if (flyDelay[i] <= 0) {
                // Scale step grows by one every two frames of a hop, capped at the hops still
                // left, so later hops show smaller cards; subtracting 27 * scale / 8 and 39 *
                // scale / 8 keeps the card centred because each step adds a quarter of its size.
                int scale = flyFrame[i] / 2 > flyBounces[i] ? flyBounces[i] : flyFrame[i] / 2;
                int x = flyX[i] - 27 * scale / 8 + flyDx[i] * flyStep[i] / 16;
                int y;
                // Only cards still above row 320 are drawn.
                if ((y = flyY[i] - 39 * scale / 8 + flyDy[i] * flyStep[i] / 16) < 320) {
                    drawScaledCard(screenGraphics, flyCard[i], x, y, scale);
                }
                flyFrame[i]++;
                // Each hop takes 16 steps; at step 17 the start moves to the hop's end and the
                // next hop is 10/17 as long, so a 300-pixel drop is followed by 176.
                if (++flyStep[i] == 17) {
                    flyX[i] += flyDx[i];
                    flyY[i] += flyDy[i];
                    flyDx[i] = flyDx[i] * 10 / 17;
                    flyDy[i] = flyDy[i] * 10 / 17;
                    flyStep[i] = 1;
                    flyBounces[i]--;
                    flyFrame[i] = 0;
                    // After four hops the card is painted into the board at its last position, and
                    // the next launch waits by how many cards the pile still holds; an empty pile
                    // parks the flyer with Integer.MAX_VALUE.
                    if (flyBounces[i] == 0) {
                        drawCard(boardGraphics, flyCard[i], x, y, 0, 0);
                        if (pileSizes[i + flyPileBase] > 0) {
                            flyDelay[i] = pileSizes[i + flyPileBase] == 12 ? i + 3
                                    : pileSizes[i + flyPileBase] == 11 ? 8 - 2 * i
                                    : pileSizes[i + flyPileBase] < 5 ? Math.abs(PngEncoder.nextRandom() % 15) + 1 : 1;
                        } else {
                            flyDelay[i] = Integer.MAX_VALUE;
                        }
                        // In game 4, once all four flyers are parked, the next four piles take
                        // over.
                        if (flyDelay[0] > 1000 && flyDelay[1] > 1000 && flyDelay[2] > 1000 && flyDelay[3] > 1000
                                && gameIndex == 4) {
                            flyPileBase += 4;
                            flyDelay[0] = flyDelay[1] = flyDelay[2] = flyDelay[3] = 1;
                        }
                    }
                }
            }
        }
        // Suit choice for falling cards: four suits, or for game 4 1 << suitMode suits starting at
        // code 26 unless suitMode is 2.
        int suits = gameIndex != 4 ? 4 : 1 << suitMode;
        int suitBase = gameIndex == 4 && suitMode != 2 ? 26 : 0;
        // Each falling card: scale, speed, x, y, card
        if (fallingCount == 0) {
            fallingCount = 14;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    fallingCards[row * 3 + col][0] = 0;
                    fallingCards[row * 3 + col][1] = PngEncoder.nextRandom() % 5 + 2;
                    fallingCards[row * 3 + col][2] = PngEncoder.nextRandom() % (240 - cardWidth);
                    fallingCards[row * 3 + col][3] = col * 320 * 4 / 9 - 320 - Math.abs(PngEncoder.nextRandom() % 40);
                    fallingCards[row * 3 + col][4] = Math.abs(PngEncoder.nextRandom() % 9) + 1 + Math.abs(PngEncoder.nextRandom() % suits) * 13
                            + suitBase;
                }
            }
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    fallingCards[9 + row * 2 + col][0] = 2;
                    fallingCards[9 + row * 2 + col][1] = 6 + PngEncoder.nextRandom() % 3;
                    fallingCards[9 + row * 2 + col][2] = PngEncoder.nextRandom() % (240 - cardWidth * 3 / 2);
                    fallingCards[9 + row * 2 + col][3] = col * 320 * 3 / 4 - 320 - Math.abs(PngEncoder.nextRandom() % 40);
                    fallingCards[9 + row * 2 + col][4] = Math.abs(PngEncoder.nextRandom() % 3) + 10
                            + Math.abs(PngEncoder.nextRandom() % suits) * 13 + suitBase;
                }
            }
            fallingCards[13][0] = 4;
            fallingCards[13][1] = 9;
            fallingCards[13][2] = PngEncoder.nextRandom() % (240 - cardWidth * 2);
            fallingCards[13][3] = -320 - Math.abs(PngEncoder.nextRandom() % 40);
            fallingCards[13][4] = Math.abs(PngEncoder.nextRandom() % suits) * 13 + suitBase;
        }
        for (int i = 0; i < fallingCount; i++) {
            drawScaledCard(screenGraphics, fallingCards[i][4], fallingCards[i][2], fallingCards[i][3], fallingCards[i][0]);
            fallingCards[i][3] += fallingCards[i][1];
            if (fallingCards[i][3] > 320) {
                // A card leaving the bottom goes back above the screen by 426, 480 or 411 pixels
                // plus up to 59 more, with a new x, card and, except for the large card, speed.
                fallingCards[i][3] -= (i < 9 ? 426 : i != fallingCount - 1 ? 480 : 411) + Math.abs(PngEncoder.nextRandom() % 60);
                switch (i) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        fallingCards[i][1] = 6 + PngEncoder.nextRandom() % 3;
                        break;
                    case 13:
                        break;
                    default:
                        fallingCards[i][1] = PngEncoder.nextRandom() % 5 + 2;
                        break;
                }
                fallingCards[i][2] = PngEncoder.nextRandom()
                        % (240 - (i < 9 ? cardWidth : i < 13 ? cardWidth * 3 / 2 : cardWidth * 2));
                fallingCards[i][4] = Math.abs(PngEncoder.nextRandom() % suits) * 13
                        + (i < 9 ? Math.abs(PngEncoder.nextRandom() % 9) + 1
                        : i != fallingCount - 1 ? Math.abs(PngEncoder.nextRandom() % 3) + 10 : 0) + suitBase;
            }
        }
        // Counts frames; after 250 the celebration ends.
        if (++effectValue > 250) {
            menuVisible = true;
            state = -1;
        }
    }

    /**
     * Win celebration that lays a pile's cards out as a picture for their suit: two flyers take
     * cards from the chosen pile in turn and jump them to free slots of that suit's 13-slot layout
     * in SHAPES; the picture is held, then falls away, and the cycle repeats with another pile
     * until piles 1 to 8 are empty.
     */
    private static void celebrateShapes() {
        if (phase <= 0) {
            // A new pile is drawn each frame until a non-empty one comes up; phase then turns
            // negative for the build.
            if (phase == 0) {
                if (gameIndex != 4) {
                    effectPile = PngEncoder.nextRandom() % 4 + 4;
                } else {
                    effectPile = PngEncoder.nextRandom() % 8 + 1;
                }
            }
            if (phase < 0 || pileSizes[effectPile] > 0) {
                phase--;
                // First call: builds the scaled images, staggers the flyers by 4 frames and clears
                // all slots.
                if (ResourceLoader.isEmpty(StatusCodes.SCALED_FRAMES)) {
                    prepareScaledCards();
                    shapePositions = new int[52];
                    flyDelay[0] = 1;
                    flyDelay[1] = 5;
                    int slot = -1;
                    while (++slot < 13) {
                        shapeCards[slot] = -1;
                        shapePositions[slot + 13] = -1;
                        shapePositions[slot] = -1;
                    }
                }
                int slot = -1;
                while (++slot < 13) {
                    if (shapePositions[slot] != -1 && shapeCards[slot] != -1) {
                        drawCard(screenGraphics, shapeCards[slot], shapePositions[slot], shapePositions[slot + 13], 0, 0);
                    }
                }
                int flyer = -1;
                while (++flyer < 2) {
                    // Launch: a flyer whose delay reaches 0 takes the pile's top card; the large
                    // constant written to flyDelay[1] when the pile empties parks that flyer, and
                    // the comparisons against it keep a parked flyer from launching again.
                    if (flyDelay[flyer] < 16703469 && --flyDelay[flyer] == 0) {
                        flyCard[flyer] = piles[effectPile][--pileSizes[effectPile]];
                        effectValue = flyCard[flyer] / 13;
                        // Picture height is the y offset of slot 12 (slot 10 for suit 3) plus a
                        // card, minus the offset of slot 0, and shapeTop centres that height
                        // between topMargin and row 320.
                        int shapeHeight = SHAPES[effectValue * 26 + 13 + (effectValue == 3 ? 10 : 12)] + cardHeight
                                - SHAPES[effectValue * 26 + 13];
                        shapeTop = topMargin + (320 - topMargin - shapeHeight) / 2 - SHAPES[effectValue * 26 + 13];
                        if (pileSizes[effectPile] > 0) {
                            drawCard(boardGraphics, piles[effectPile][pileSizes[effectPile] - 1], pileX[effectPile],
                                    pileY[effectPile], 0, 0);
                        } else {
                            setClip(boardGraphics, pileX[effectPile], pileY[effectPile], cardWidth, cardHeight);
                            boardGraphics.drawImage(ResourceLoader.getImage(backgroundImage), 4, 4, 0);
                            setClip(boardGraphics, 0, 0, 240, 405);
                            flyDelay[1] = 16703469;
                        }
                        // A random free slot is chosen for the card, retried until one is found.
                        do {
                            shapeSlot[flyer] = Math.abs(PngEncoder.nextRandom() % 13);
                        } while (shapeCards[shapeSlot[flyer]] != -1);
                        shapeCards[shapeSlot[flyer]] = flyCard[flyer];
                        // The flight vector runs from the pile to the slot, whose x is the centred
                        // column 106 plus the slot's x offset.
                        flyDx[flyer] = (240 - cardWidth) / 2 + SHAPES[effectValue * 26 + shapeSlot[flyer]] - pileX[effectPile];
                        flyDy[flyer] = shapeTop + SHAPES[effectValue * 26 + shapeSlot[flyer] + 13] - pileY[effectPile];
                        flyStep[flyer] = 0;
                        flyX[flyer] = pileX[effectPile];
                        flyY[flyer] = pileY[effectPile];
                        flyFrame[flyer] = 4;
                    }
                    if (flyDelay[flyer] != 16703469 && flyDelay[flyer] > 0) {
                        continue;
                    }
                    // Flight takes 8 steps with flyFrame starting at 4, so the scale goes 0, 1, 2,
                    // 3, 4, 3, 2, 1, 0 and the card lands at normal size.
                    int scale = Math.abs(flyFrame[flyer] % 8 - 4);
                    int x = flyX[flyer] - 27 * scale / 8 + flyDx[flyer] * flyStep[flyer] / 8;
                    int y = flyY[flyer] - 39 * scale / 8 + flyDy[flyer] * flyStep[flyer] / 8;
                    drawScaledCard(screenGraphics, flyCard[flyer], x, y, scale);
                    flyFrame[flyer]++;
                    // On arrival the slot records its position and a random fall drift: horizontal
                    // from -5 to 4 and a starting vertical speed of 0 to 4.
                    if (++flyStep[flyer] == 9) {
                        int target = shapeSlot[flyer];
                        shapePositions[target] = (240 - cardWidth) / 2 + SHAPES[effectValue * 26 + target];
                        shapePositions[target + 13] = shapeTop + SHAPES[effectValue * 26 + target + 13];
                        shapePositions[target + 26] = Math.abs(PngEncoder.nextRandom() % 10) - 5;
                        shapePositions[target + 39] = Math.abs(PngEncoder.nextRandom() % 5);
                        // A flyer relaunches next frame while cards remain; once the pile is empty
                        // flyer 0 ends the build by setting phase 1, and flyer 1 steps past the
                        // parked value so it is no longer drawn.
                        if (pileSizes[effectPile] > 0) {
                            flyDelay[flyer] = 1;
                            continue;
                        }
                        if (flyer == 0) {
                            phase = 1;
                            continue;
                        }
                        flyDelay[flyer]++;
                    }
                }
            }
        } else if (++phase > 50) {
            for (int slot = 0; slot < 13; slot++) {
                if (shapePositions[slot + 13] < 320) {
                    drawCard(screenGraphics, shapeCards[slot], shapePositions[slot], shapePositions[slot + 13], 0, 0);
                }
                shapePositions[slot] += shapePositions[slot + 26];
                shapePositions[slot + 13] += shapePositions[slot + 39];
                shapePositions[slot + 39]++;
            }
            // After 90 frames the slots are cleared and a new pile is chosen, unless piles 1 to 8
            // are all empty, which opens the menu.
            if (phase > 90) {
                phase = 0;
                flyDelay[0] = 1;
                flyDelay[1] = 5;
                int slot = -1;
                while (++slot < 13) {
                    shapeCards[slot] = -1;
                }
                if (pileSizes[1] + pileSizes[2] + pileSizes[3] + pileSizes[8] + pileSizes[4] + pileSizes[5] + pileSizes[6]
                        + pileSizes[7] == 0) {
                    menuVisible = true;
                    state = -1;
                    return;
                }
            }
        } else {
            int slot = -1;
            while (++slot < 13) {
                drawCard(screenGraphics, shapeCards[slot], shapePositions[slot], shapePositions[slot + 13], 0, 0);
            }
        }
    }

    /**
     * Win celebration that pulses the top cards of four piles from pile 4, or eight from pile 1 in
     * game 4: pile i has scale |(frame + i) % 12 - 6| - 2 clamped at 0, so a wave runs across the
     * piles; at frame 3 pile 0 has scale 1 and pile 3 scale 0. Ends after frame passes 200.
     */
    private static void celebratePulse() {
        if (ResourceLoader.isEmpty(StatusCodes.SCALED_FRAMES)) {
            prepareScaledCards();
            // First call: the old frame value is kept in effectTime, frame restarts at 3 and the
            // banner height is reduced by 16.
            effectTime = frame;
            frame = 3;
            effectPile = gameIndex == 4 ? 1 : 4;
            effectValue = gameIndex == 4 ? 8 : 4;
            Ui.bannerHeight -= 16;
        }
        // Scratch arrays reused from the flyers: scales per pile and a draw order sorted by scale.
        int[] scales = flyFrame;
        int[] order = flyStep;
        for (int i = 0; i < effectValue; i++) {
            order[i] = i;
            scales[i] = Math.abs((frame + i) % 12 - 6) - 2;
            if (scales[i] < 0) {
                scales[i] = 0;
            }
        }
        // Sort so that larger cards are drawn last
        for (int i = 0; i < effectValue; i++) {
            for (int j = i + 1; j < effectValue; j++) {
                if (scales[order[i]] > scales[order[j]]) {
                    int swap = order[j];
                    order[j] = order[i];
                    order[i] = swap;
                    if (i > 0) {
                        j = i;
                    }
                }
            }
        }
        // Each card is shifted up and left by an eighth of its size per step so it grows around
        // its pile position.
        for (int i = 0; i < effectValue; i++) {
            int scale = scales[order[i]];
            drawScaledCard(screenGraphics, piles[effectPile + order[i]][pileSizes[effectPile + order[i]] - 1],
                    pileX[effectPile + order[i]] - cardWidth * 1 * scale / 8,
                    pileY[effectPile + order[i]] - cardHeight * 1 * scale / 8, scale);
        }
        if (++frame > 200) {
            menuVisible = true;
            state = -1;
        }
    }

    /**
     * Win celebration that sweeps a pile's 52 entries along a rotating curve: on its first frame
     * the pile is erased from the board and every card starts at the pile; later frames move each
     * card a fifth of the way toward its point on the curve. Ends after 500 frames.
     */
    private static void celebrateSwirl() {
        if (effectPile == -1) {
            // Default source is pile 31 in game 3 and pile 1 elsewhere.
            effectPile = gameIndex == 3 ? 31 : 1;
        }
        if (pileSizes[effectPile] > 0) {
            setClip(boardGraphics, pileX[effectPile], pileY[effectPile], cardWidth, cardHeight);
            boardGraphics.drawImage(ResourceLoader.getImage(backgroundImage), 4, 4, 0);
            setClip(boardGraphics, 0, 0, 240, 405);
            swirlX = new int[52];
            swirlY = new int[52];
            int card = -1;
            while (true) {
                card++;
                if (card >= pileSizes[effectPile]) {
                    break;
                }
                swirlX[card] = pileX[effectPile];
                swirlY[card] = pileY[effectPile];
            }
            pileSizes[effectPile] = 0;
        } else {
            screenGraphics.setColor(16777215);
            // sin and cos of swirlAngle from the 0..90 table by reflection; 120 degrees gives sin
            // = SINE[60] and cos = -SINE[30].
            int sin = swirlAngle < 181 ? SINE[swirlAngle < 91 ? swirlAngle : 180 - swirlAngle]
                    : -SINE[swirlAngle < 271 ? swirlAngle - 180 : 360 - swirlAngle];
            int cos = swirlAngle >= 91 && swirlAngle <= 269 ? -SINE[swirlAngle < 181 ? swirlAngle - 90 : 270 - swirlAngle]
                    : SINE[swirlAngle < 91 ? 90 - swirlAngle : swirlAngle - 270];
            int card = -1;
            while (++card < 52) {
                // Card k sits 2k further along the curve; x = t*t - 10000 and y = t*(t*t - 10000),
                // divided by 90 and by 8100, so t = 0 gives x -111, y 0 before rotation.
                int t = effectTime % 200 - 100 + card * 2;
                int curveX = t * t - 10000;
                int curveY = t * (t * t - 10000);
                // The curve is mirrored horizontally while effectTime % 400 is above 200.
                if (effectTime % 400 > 200) {
                    curveX = -curveX;
                }
                int px = curveX / 90;
                int py = curveY / 90 / 90;
                // Rotates by swirlAngle (table values are scaled by 1000) and centres at x 106, y
                // 140.
                int targetX = (px * cos + py * sin) / 1000 + (240 - cardWidth) / 2;
                int targetY = (-px * sin + py * cos) / 1000 + 140;
                drawCard(screenGraphics, piles[effectPile][card], swirlX[card] - cardWidth / 2, swirlY[card] - cardHeight / 2, 0, 0);
                swirlX[card] = swirlX[card] + (targetX - swirlX[card]) / 5;
                swirlY[card] = swirlY[card] + (targetY - swirlY[card]) / 5;
            }
            // effectTime advances by 2 plus a random remainder and the angle follows at a tenth of
            // its rate.
            effectTime += 2 + PngEncoder.nextRandom() % 3;
            swirlAngle = Math.abs(effectTime / 10) % 360;
        }
        if (++effectValue > 500) {
            menuVisible = true;
            state = -1;
        }
    }

    /**
     * Win celebration that pops cards off the piles: every fifth frame it takes the top card of
     * the first non-empty pile, repaints that pile on board and screen and picks a random spot;
     * over the next five frames the card grows through scale steps 0 to 4 around that spot. The
     * menu opens once every pile is empty.
     */
    private static void celebrateBursts() {
        if (ResourceLoader.isEmpty(StatusCodes.SCALED_FRAMES)) {
            prepareScaledCards();
            frame = 0;
        }
        int scale;
        if ((scale = frame % 5) == 0) {
            int pile;
            for (pile = 0; pile < pileCount && pileSizes[pile] == 0; pile++) {}
            if (pile == pileCount) {
                menuVisible = true;
                state = -1;
                return;
            }
            effectValue = piles[pile][--pileSizes[pile]];
            redrawPile(pile, true);
            // The spot is offset by two card widths and two card heights from the top-left.
            animCount = PngEncoder.nextRandom() % (240 - 4 * cardWidth) + 2 * cardWidth;
            animLength = PngEncoder.nextRandom() % (320 - 4 * cardHeight) + 2 * cardHeight;
        }
        int shiftX = cardWidth * 1 * scale / 8;
        int shiftY = cardHeight * 1 * scale / 8;
        drawScaledCard(screenGraphics, effectValue, animCount - shiftX, animLength - shiftY, scale);
        frame++;
    }

    /**
     * Repaints a pile's top card, or the felt where it lay if the pile is empty, on the board and
     * optionally on the screen.
     */
    private static void redrawPile(int pile, boolean onScreen) {
        if (pileSizes[pile] > 0) {
            drawCard(boardGraphics, piles[pile][pileSizes[pile] - 1], pileX[pile], pileY[pile], 0, 0);
            if (onScreen) {
                drawCard(screenGraphics, piles[pile][pileSizes[pile] - 1], pileX[pile], pileY[pile], 0, 0);
                return;
            }
        } else {
            setClip(boardGraphics, pileX[pile], pileY[pile], cardWidth, cardHeight);
            boardGraphics.drawImage(ResourceLoader.getImage(backgroundImage), 4, 4, 0);
            setClip(boardGraphics, 0, 0, 240, 405);
            if (onScreen) {
                setClip(screenGraphics, pileX[pile], pileY[pile], cardWidth, cardHeight);
                screenGraphics.drawImage(ResourceLoader.getImage(backgroundImage), 4, 4, 0);
                setClip(screenGraphics, 0, 0, 240, 320);
            }
        }
    }

    /**
     * Paints the cards of every cell with a positive state into the board, tinted when highlight
     * is set: cells 0 to 3 map to piles 0 to 3 and show only their bottom card, later cells map to
     * pile cell + 4 and show a fan spaced by faceUpOffset.
     */
    public static void drawCells(boolean highlight) {
        int cell = -1;
        while (true) {
            cell++;
            if (cell >= GameController.cellStates.length) {
                return;
            }
            int pile = cell < 4 ? cell : cell + 4;
            if (GameController.cellStates[cell] > 0) {
                if (pile < 4) {
                    drawCard(boardGraphics, piles[pile][0], pileX[pile], pileY[pile], 0, highlight ? 1 : 0);
                    continue;
                }
                // scrollY is added here and subtracted in the draw call, so card k lands at pileY
                // + k * faceUpOffset on the board.
                int y = pileY[pile] - rules.faceUpOffset + scrollY;
                int card = -1;
                while (true) {
                    card++;
                    if (card >= pileSizes[pile]) {
                        break;
                    }
                    drawCard(boardGraphics, piles[pile][card], pileX[pile], (y += rules.faceUpOffset) - scrollY, 0,
                            highlight ? 1 : 0);
                }
            }
        }
    }

    /**
     * Switches to the end-of-game sequence (state 666): resets the celebration counters, builds
     * the win or loss banner image, records a weighted win, picks the next celebration and clears
     * the save slot header.
     */
    private static void endGame(boolean victory) {
        ResourceLoader.markSlot(StatusCodes.codeEight, 3);
        ResourceLoader.markSlot(StatusCodes.codeNine, 3);
        ResourceLoader.markSlot(StatusCodes.codeTen, 3);
        // A failed reload is ignored so the end sequence still starts.
        try {
            ResourceLoader.reload();
        } catch (Exception e) {}
        state = 666;
        animCount = demoMode ? 1 : 15;
        phase = 0;
        fallingCount = 0;
        effectValue = 0;
        scrollTarget = 0;
        swirlAngle = 0;
        effectTime = 0;
        effectPile = -1;
        won = victory;
        bannerShowing = victory;
        dragImage = null;
        // endFrame starts at -25, so state 666 draws nothing for 27 frames and starts the track on
        // the frame endFrame reaches 2.
        endFrame = -25;
        steps = 3;
        Ui.bannerHeight = 32;
        // Win banners start their countdown at bannerHeight + 10, loss banners at 100 for
        // drawLossBanner().
        frame = !victory ? 100 : Ui.bannerHeight + 10;
        animLength = victory ? 9 : 10;
        Ui.bannerImage = Image.createImage(108, 142);
        Ui.bannerGraphics = Ui.bannerImage.getGraphics();
        Ui.bannerGraphics.drawImage(ResourceLoader.getImage(143 + (victory ? 0 : 1)), 0, 0, 0);
        ResourceLoader.markSlot(143 + (victory ? 0 : 1), 2);
        Ui.bannerOffset = 12;
        Ui.prepareBanner();
        // Demo wins are not counted and keep the previous celebration.
        if (victory && !demoMode) {
            stats[gameIndex * 2 + 1]++;
            if (gameIndex == 4 && suitMode != 0) {
                stats[gameIndex * 2 + 1] += suitMode == 2 ? 3 : 1;
            }
            if (gameIndex == 0 && (drawThree || limitedRedeals)) {
                stats[gameIndex * 2 + 1] += drawThree ^ limitedRedeals ? 1 : 3;
            }
            // Games 2 and 3 draw from nextRandom(3), the others from nextRandom(4) + 1;
            // drawScene() handles celebrations 0 to 4.
            if (gameIndex != 3 && gameIndex != 2) {
                celebration = PngEncoder.nextRandom(4) + 1;
            } else {
                celebration = PngEncoder.nextRandom(3);
            }
        }
        // Zeroing the save header makes writeSave() and resetStats() skip this game.
        clearGame(gameIndex);
        if (!demoMode) {
            App.saveSettings();
        }
    }

    /**
     * Builds the scaled frame images for drawScaledCard() and stores them under SCALED_FRAMES, the
     * entry the celebrations test to know whether setup has run; face images are scaled only if
     * not cached yet.
     */
    private static void prepareScaledCards() {
        Image image = Image.createImage(cardWidth, cardHeight);
        image.getGraphics().drawImage(frames[0], 0, 0, 0);
        Ui.scaling = true;
        ResourceLoader.setObject(StatusCodes.SCALED_FRAMES, Ui.scaleFrames(frames[0], 2, 4));
        Ui.scaling = false;
        if (ResourceLoader.isEmpty(StatusCodes.SCALED_FACES)) {
            ResourceLoader.setObject(StatusCodes.SCALED_FACES, Ui.scaleFrames(faces[0], 2, 4));
        }
    }

    /**
     * Renders one frame onto screenGraphics: the scrolled board, the end-delay countdown, the
     * game-4 hint, the overlay for the current state and finally Ui.drawOverlay(); openMenu() and
     * menuKey() also call it with screenGraphics pointing at the board.
     */
    private static void drawScene() {
        if (!rulesReady) {
            initRules();
        }
        drawBoard(screenGraphics);
        if (--endDelay == 0) {
            endGame(endWon);
        }
        if (gameIndex == 4 && --hintTimer > 0) {
            setClip(screenGraphics, 4, 4, 232, 312);
            drawArrow(screenGraphics, Math.abs(blinkFrame / 4 % 4 - 3 + 1), pileX[0] + 3, pileY[0] + 5 + scrollY);
            blinkFrame++;
            if (hintTimer % 8 > 3) {
                int pile = 8;
                while (true) {
                    pile++;
                    if (pile >= pileCount) {
                        break;
                    }
                    if (pileSizes[pile] == 0) {
                        screenGraphics.drawImage(ResourceLoader.getImage(142), pileX[pile], pileY[pile] + scrollY, 0);
                    }
                }
            }
            resetClip(screenGraphics);
        }
        switch (state) {
            case 1:
                // The pointer shows only once endDelay is negative, not while an end countdown is
                // running.
                if (endDelay < 0) {
                    drawPointer(screenGraphics);
                }
                break;
            case 2:
                // In state 2, game 1 also outlines occupied cells before the cursor goes around
                // the current pile's top card.
                if (gameIndex == 1) {
                    int cell = -1;
                    while (true) {
                        cell++;
                        if (cell >= GameController.cellStates.length) {
                            break;
                        }
                        if (GameController.cellStates[cell] > 0) {
                            drawCell(screenGraphics, cell);
                        }
                    }
                }
                drawCursor(screenGraphics, pileX[currentPile], cardY(currentPile, pileSizes[currentPile] - 1) + scrollY, 1, 1);
                break;
            case 3:
            case 18:
                // Up to two cards slide from pile 1 toward piles 2 and 3 with progress frame /
                // animCount; moving[1] of -1 means only one card moves.
                drawCard(screenGraphics, moving[0], pileX[1] + (pileX[2] - pileX[1]) * frame / animCount, pileY[1], 0, 0);
                if (moving[1] != -1) {
                    drawCard(screenGraphics, moving[1], pileX[1] + (pileX[3] - pileX[1]) * frame / animCount, pileY[1], 0, 0);
                }
                break;
            case 4:
            case 17:
                // Card flipping while it travels from sourcePile to currentPile; progress is (6 -
                // frame) / 6.
                effectTime = 2;
                drawFlippingCard(screenGraphics, moving[1],
                        pileX[sourcePile] + (pileX[currentPile] - pileX[sourcePile]) * (6 - frame) / 6 + cardWidth / 2,
                        scrollY + pileY[sourcePile] + (pileY[currentPile] - pileY[sourcePile]) * (6 - frame) / 6, frame);
                break;
            case 5:
                {
                    int cell = -1;
                    while (true) {
                        cell++;
                        if (cell >= GameController.cellStates.length) {
                            break;
                        }
                        if (GameController.cellStates[cell] > 0) {
                            drawCell(screenGraphics, cell);
                        }
                    }
                    break;
                }
            case 7:
                // For game 1 after a pickup, each cell whose state exceeds 255 gets an arrow and a
                // rectangle around its whole fan before the dragged cards are drawn.
                if (gameIndex == 1 && GameController.pickupDone) {
                    int cell = -1;
                    while (true) {
                        cell++;
                        if (cell >= GameController.cellStates.length) {
                            break;
                        }
                        if (GameController.cellStates[cell] > 255) {
                            setClip(screenGraphics, 4, 4, 232, 312);
                            drawArrow(screenGraphics, Math.abs(dealFrame / 4 % 4 - 3 + 1), pileX[cell < 4 ? cell : cell + 4] + 4,
                                    pileY[cell < 4 ? cell : cell + 4] + 7
                                            + (pileSizes[cell < 4 ? cell : cell + 4] - 1) * rules.faceUpOffset / 2 + scrollY);
                            screenGraphics.setColor(-8257536);
                            int pile = cell < 4 ? cell : cell + 4;
                            int height = cardHeight + (pileSizes[pile] - 1) * rules.faceUpOffset - 1;
                            screenGraphics.drawLine(pileX[pile], pileY[pile] + scrollY, pileX[pile] + cardWidth - 1,
                                    pileY[pile] + scrollY);
                            screenGraphics.drawLine(pileX[pile], pileY[pile] + height + scrollY, pileX[pile] + cardWidth - 1,
                                    pileY[pile] + height + scrollY);
                            screenGraphics.drawLine(pileX[pile], pileY[pile] + scrollY, pileX[pile],
                                    pileY[pile] + height + scrollY);
                            screenGraphics.drawLine(pileX[pile] + cardWidth - 1, pileY[pile] + scrollY,
                                    pileX[pile] + cardWidth - 1, pileY[pile] + height + scrollY);
                            resetClip(screenGraphics);
                        }
                    }
                }
                drawDrag(screenGraphics);
                break;
            case 8:
            case 14:
                drawDrag(screenGraphics);
                break;
            case 9:
            case 15:
                // Turn in place: moving[2] offsets the card and its shadow, moving[1] is its board
                // y.
                effectTime = moving[2];
                drawFlippingCard(screenGraphics, moving[0], pileX[currentPile] + cardWidth / 2 - moving[2],
                        scrollY + moving[1] + moving[2], frame);
                break;
            case 10:
            case 16:
                {
                    // Cards move between pile 0 and pile 1 (pile 2 in game 3): dealt is the card
                    // in flight and flip its step 0 to 5; 3 cards over 9 steps with 5 left give
                    // progress 12 of 27, so card 1 is in flight at flip step 2.
                    int target = gameIndex != 3 ? 1 : 2;
                    int dealt = animCount * (animLength - steps) / animLength;
                    int flip = (animCount * (animLength - steps) - dealt * animLength) * 6 / animLength;
                    if (dealt > 0) {
                        drawCard(screenGraphics, 0, pileX[0], pileY[0], 1, 0);
                    }
                    if (dealt + 1 < animCount) {
                        drawCard(screenGraphics, moving[dealt + 1], pileX[target], pileY[target], 0, 0);
                    }
                    effectTime = 2;
                    if (steps > 0) {
                        drawFlippingCard(screenGraphics, moving[dealt],
                                pileX[target] - (pileX[target] - pileX[0]) * flip / 5 + cardWidth / 2, pileY[0], flip);
                    }
                    break;
                }
            case 12:
            case 19:
                {
                    // Draws every deal whose window includes dealFrame.
                    int deal = -1;
                    while (true) {
                        deal++;
                        if (deal >= dealCount) {
                            break;
                        }
                        if (dealFrame >= deal * dealDelay && dealFrame < dealSteps + deal * dealDelay) {
                            drawDealCard(deal);
                        }
                    }
                    break;
                }
            case 13:
                // Cursor on pile animCount's top card, then either a cursor on pile animLength or,
                // outside game 2, the pointer.
                drawCursor(screenGraphics, pileX[animCount], cardY(animCount, pileSizes[animCount] - 1), 1, 1);
                if (animLength != -1) {
                    drawCursor(screenGraphics, pileX[animLength], pileY[animLength], 1, 1);
                    break;
                }
                if (gameIndex != 2) {
                    drawPointer(screenGraphics);
                }
                break;
            case 20:
                {
                    // Closing wipe: with transitionLength 4 and transition starting at 5, the
                    // board strip in the middle is 240, 180, 120, 60 and 0 pixels wide with felt
                    // on both sides; the edge images follow the strip until it closes.
                    int width = 240 * --transition / transitionLength;
                    screenGraphics.setClip(0, 0, (240 - width) / 2, 316);
                    drawBackground(screenGraphics);
                    screenGraphics.setClip((240 + width) / 2, 0, (240 - width) / 2, 316);
                    drawBackground(screenGraphics);
                    screenGraphics.setClip(0, 0, 240, 320);
                    if (transition != 0) {
                        screenGraphics.drawImage(ResourceLoader.getImage(146), (240 - width) / 2, 4, 0);
                        screenGraphics.drawImage(ResourceLoader.getImage(147), (240 + width) / 2 - 4, 4, 0);
                    }
                    break;
                }
            case 21:
                {
                    // Opening wipe, the reverse: the strip widens to 60, 120, 180 and 240, and
                    // update() switches to state 1 when it is full.
                    int width = 240 * ++transition / transitionLength;
                    screenGraphics.setClip(0, 0, (240 - width) / 2, 316);
                    drawBackground(screenGraphics);
                    screenGraphics.setClip((240 + width) / 2, 0, (240 - width) / 2, 316);
                    drawBackground(screenGraphics);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(ResourceLoader.getImage(146), (240 - width) / 2, 4, 0);
                    screenGraphics.drawImage(ResourceLoader.getImage(147), (240 + width) / 2 - 4, 4, 0);
                    break;
                }
            case 666:
                // Nothing is drawn until endFrame passes 1; a win shows its banner first and then
                // the chosen celebration, a loss shows the loss banner.
                if (++endFrame > 1) {
                    if (!demoMode && endFrame == 2) {
                        App.playTrack(animLength);
                    }
                    if (won) {
                        if (bannerShowing) {
                            drawBanner(screenGraphics);
                            break;
                        }
                        switch (celebration) {
                            case 0:
                                celebrateSwirl();
                                break;
                            case 1:
                                celebrateRain();
                                break;
                            case 2:
                                celebrateBursts();
                                break;
                            case 3:
                                celebratePulse();
                                break;
                            case 4:
                                celebrateShapes();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    drawLossBanner(screenGraphics);
                }
                break;
            default:
                break;
        }
        Ui.drawOverlay(screenGraphics);
    }

    /**
     * Draws the demo page indicator with drawRatio(demoPage + 1, pages) at row 302 and left and
     * right arrows, hidden on the first and last page, swaying by a resource-76 byte picked by the
     * low 8 bits of Ui.frameCounter and scaled by 2 / 127 to at most 2 pixels.
     */
    private static void drawDemoControls(Graphics graphics) {
        int pages = DEMO_OFFSETS[gameIndex + 1] - DEMO_OFFSETS[gameIndex];
        int bounce = ResourceLoader.getBytes(76)[Ui.frameCounter & 0xff] * 2 / 127;
        resetClip(graphics);
        if (demoPage > 0) {
            graphics.drawImage(ResourceLoader.getImage(96), 93 - bounce, 301, 0);
        }
        App.regularFont.drawRatio(graphics, demoPage + 1, pages, 302);
        if (demoPage != pages - 1) {
            graphics.drawImage(ResourceLoader.getImage(98), 140 + bounce, 301, 0);
        }
    }

    /**
     * Starts every deal whose start frame is dealFrame: takes the top card of its source pile,
     * remembers where it was, raises its step counter and repaints the source on the board without
     * that card.
     */
    public static void dealStep() {
        int deal = -1;
        deals: while (true) {
            deal++;
            if (deal >= dealCount) {
                break;
            }
            if (dealFrame == deal * dealDelay) {
                currentPile = dealInfo[deal] >> 8 & 0xff;
                int y = cardY(currentPile, pileSizes[currentPile] - 1);
                dealCards[deal] = piles[currentPile][--pileSizes[currentPile]];
                dealStart[deal] = pileX[currentPile];
                dealStart[deal + 100] = y;
                dealInfo[deal]++;
                // Game-0 instant deals skip all repainting.
                if (instantDeal && gameIndex == 0) {
                    continue;
                }
                setClip(boardGraphics, pileX[currentPile], y, cardWidth, cardHeight);
                // The felt is not repainted over pile 0 in game 4 while it still holds cards.
                if (gameIndex != 4 || currentPile != 0 || pileSizes[0] == 0) {
                    drawBackground(boardGraphics);
                }
                if (gameIndex == 3) {
                    setClip(boardGraphics, 0, 0, 240, 405);
                    // Piles 1 to 3 and the last pile skip the table scan.
                    if (currentPile != 1 && currentPile != 2 && currentPile != 3 && currentPile != pileCount - 1) {
                        // Row and diagonal of each pyramid position
                        int[] rows = {1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 7};
                        int[] columns = {1, 2, 1, 3, 2, 1, 4, 3, 2, 1, 5, 4, 3, 2, 1, 6, 5, 4, 3, 2, 1, 7, 6, 5, 4, 3, 2, 1};
                        // Row and column numbers of this position come from the tables indexed by
                        // pile - 3; the scan starts from a pile derived from the previous row,
                        // clamped so the first pile checked is 3, redraws piles sharing the row or
                        // column number and stops before the last pile.
                        int row = rows[currentPile - 3] - 1;
                        int column = columns[currentPile - 3] - 1;
                        int previous = currentPile - 3 - row - 1;
                        int first;
                        if ((first = previous - rows[previous] + row + 2) < 2) {
                            first = 2;
                        }
                        int pile = first;
                        while (true) {
                            pile++;
                            if (pile >= pileCount - 1) {
                                continue deals;
                            }
                            if (pileSizes[pile] > 0 && (rows[pile - 3] == row || columns[pile - 3] == column)) {
                                drawCard(boardGraphics, piles[pile][pileSizes[pile] - 1], pileX[pile], pileY[pile], 0, 0);
                            }
                        }
                    }
                    if (pileSizes[currentPile] > 0) {
                        drawCard(boardGraphics, piles[currentPile][pileSizes[currentPile] - 1], pileX[currentPile],
                                pileY[currentPile], 0, 0);
                    }
                    continue;
                }
                // Nothing more is drawn for game-4 pile 0 or an emptied pile; otherwise the new
                // top card is redrawn, face down while its index is below the hidden count.
                if (gameIndex == 4 && currentPile == 0 || pileSizes[currentPile] <= 0) {
                    continue;
                }
                // clipX, clipWidth and clipHeight still hold the pile's column and card size from
                // the earlier setClip(), so only the y changes.
                setClip(boardGraphics, clipX, cardY(currentPile, pileSizes[currentPile] - 1), clipWidth, clipHeight);
                drawCard(boardGraphics, piles[currentPile][pileSizes[currentPile] - 1], pileX[currentPile],
                        cardY(currentPile, pileSizes[currentPile] - 1),
                        pileSizes[currentPile] - 1 < pileFlags[currentPile] >> 8 ? 1 : 0, 0);
            }
        }
        setClip(boardGraphics, 0, 0, 240, 405);
    }

    /**
     * Counts down each running deal and lands it on its target pile when its step count reaches 0;
     * game-0 instant deals and game-1 instant deals onto an occupied cell are stored without
     * drawing, the rest go through drop(), which paints them.
     */
    public static void dealLand() {
        int deal = -1;
        while (true) {
            deal++;
            if (deal >= dealCount) {
                return;
            }
            if (dealFrame >= deal * dealDelay && dealFrame <= dealSteps + deal * dealDelay && (--dealInfo[deal] & 0xff) == 0) {
                currentPile = dealInfo[deal] >> 16;
                moving[0] = dealCards[deal];
                movingCount = 1;
                // Cell index of a pile: piles above 7 map back by 4, the reverse of the cell + 4
                // mapping in drawCells().
                int cellHeld = gameIndex == 1 && instantDeal
                        && GameController.cellStates[currentPile > 7 ? currentPile - 4 : currentPile] > 0 ? 1 : 0;
                if (instantDeal && (gameIndex == 0 || cellHeld != 0)) {
                    piles[currentPile][++pileSizes[currentPile] - 1] = moving[0];
                    movingCount = 0;
                    continue;
                }
                drop();
            }
        }
    }

    /**
     * Draws deal i in flight: progress is (animLength - steps) / animLength from its start to the
     * next free slot of its target pile, lifted up and left by frame pixels with the shadow at the
     * unlifted position.
     */
    private static void drawDealCard(int deal) {
        int startX = dealStart[deal];
        int startY = dealStart[deal + 100];
        currentPile = dealInfo[deal] >> 16;
        steps = dealInfo[deal] & 0xff;
        int x = startX + (pileX[currentPile] - startX) * (animLength - steps) / animLength;
        // Growing the size for a moment makes cardY() return the slot the card will occupy; empty
        // piles are left alone because cardY() returns pileY for them.
        if (pileSizes[currentPile] > 0) {
            pileSizes[currentPile]++;
        }
        int targetY = cardY(currentPile, pileSizes[currentPile] - 1);
        if (pileSizes[currentPile] > 0) {
            pileSizes[currentPile]--;
        }
        int screenY = startY + (targetY - startY) * (animLength - steps) / animLength + scrollY;
        int liftedX = x - frame;
        drawShadow(screenGraphics, x, screenY, cardHeight - 4);
        movingCount = 1;
        drawCard(screenGraphics, dealCards[deal], liftedX, screenY - frame, 0, 0);
    }

    /**
     * Repaints felt within the current clip: the background image at (4, 4) when the clip reaches
     * its top area, each tile row that intersects the clip, and for games 0, 2 and 3 one of two
     * images at pile 0.
     */
    private static void drawBackground(Graphics graphics) {
        Image background = ResourceLoader.getImage(backgroundImage);
        Image tile = tileImage > 0 ? ResourceLoader.getImage(tileImage) : null;
        if (clipY <= topMargin + 4) {
            graphics.drawImage(background, 4, 4, 0);
        }
        if (tile != null) {
            for (int y = 4 + topMargin; y < 405; y += tileHeight) {
                if (clipY <= tileHeight + y && clipY + clipHeight >= y) {
                    graphics.drawImage(tile, 4, y, 0);
                }
            }
        }
        // Image 138 or 139 at pile 0: 139 always in game 2 and when state is -1 or 666; game 3
        // needs reserveDeals left and either cards in piles 0 to 2 or a state other than 1, 12 and
        // 13; game 0 needs redeals allowed and cards in piles 0 or 1 or state 4, 10, 16 or 17.
        if (gameIndex == 0 || gameIndex == 3 || gameIndex == 2) {
            graphics.drawImage(ResourceLoader.getImage(138 + (gameIndex != 2 && state != 666 && state != -1
                    && (gameIndex != 3 || PatienceGame.reserveDeals != 0
                    && (pileSizes[0] + pileSizes[1] + pileSizes[2] != 0 || state != 1 && state != 13 && state != 12))
                    && (gameIndex != 0
                    || (!limitedRedeals || SpiderSolitaireRules.extraDeals != 0)
                    && (pileSizes[0] + pileSizes[1] != 0 || state == 10 || state == 16 || state == 4 || state == 17))
                    ? 0 : 1)), pileX[0] + 3, pileY[0] + 8, 0);
        }
    }

    /**
     * Draws every non-empty pile intersecting the clip: piles with pileFlags below 2 show their
     * top card, face down when pileFlags is 1; cascades place cards faceDownOffset (D) apart,
     * turnOffset (T) after the last face-down card and faceUpOffset (U) after that, so two
     * face-down cards give offsets 0, D, D + T, D + T + U, matching cardY().
     */
    private static void drawPiles(Graphics graphics) {
        int cellMove = gameIndex == 1 && state == 7 ? 1 : 0;
        // In state 2, cards of the current pile from the first face-up index up to pileSizes -
        // movingCount are drawn highlighted.
        int firstSelected = state == 2 ? pileFlags[currentPile] >> 8 : -1;
        int endSelected = state == 2 ? pileSizes[currentPile] - movingCount : -1;
        int cellSelect = gameIndex == 1 && (state == 5 || state == 7) && GameController.pickupDone ? 1 : 0;
        int pile = -1;
        while (true) {
            pile++;
            if (pile >= pileCount) {
                return;
            }
            // In game 1 during cell selection or cell moves, piles outside 4 to 7 whose cell state
            // exceeds 255 are highlighted whole.
            int highlighted = cellSelect == 0 && cellMove == 0 || pile >= 4 && pile <= 7
                    || GameController.cellStates[pile < 4 ? pile : pile - 4] <= 255 ? 0 : 1;
            if (pileSizes[pile] > 0 && clipX <= pileX[pile] + cardWidth && clipX + clipWidth >= pileX[pile]
                    && clipY <= pileY[pile] + cardHeight && clipY + clipHeight >= pileY[pile]) {
                if (pileFlags[pile] < 2) {
                    drawCard(graphics, piles[pile][pileSizes[pile] - 1], pileX[pile], pileY[pile], pileFlags[pile],
                            highlighted != 0 ? 1 : 0);
                    continue;
                }
                int y = pileY[pile];
                int step = rules.faceDownOffset;
                int card = -1;
                while (true) {
                    card++;
                    if (card >= pileSizes[pile]) {
                        break;
                    }
                    // Every card but the last is drawn partially because the next one covers it.
                    partialCard = card < pileSizes[pile] - 1;
                    drawCard(graphics, piles[pile][card], pileX[pile], y, card < pileFlags[pile] >> 8 ? 1 : 0,
                            highlighted == 0 && (pile != currentPile || card < firstSelected || card >= endSelected) ? 0 : 1);
                    if (card == (pileFlags[pile] >> 8) - 1) {
                        step = rules.turnOffset;
                    }
                    if (card > (pileFlags[pile] >> 8) - 1) {
                        step = rules.faceUpOffset;
                    }
                    y += step;
                }
                partialCard = false;
            }
        }
    }

    /**
     * Draws card at (x, y) from frames and faces[tint]: face down copies the back half of the
     * frame image; face up copies the frame, the rank index at column 2 + card % 13, the suit
     * symbol at column (card / 13) >> 1 with even and odd suits on different rows, and a picture
     * (suit column for rank index below 10, columns 4 to 6 for 10 to 12); full-size cards repeat
     * the indices at the bottom.
     */
    private static void drawCard(Graphics graphics, int card, int x, int y, int faceDown, int tint) {
        if (faceDown == 0) {
            drawRegion(graphics, frames[tint], 0, 0, cardWidth, partialCard ? rules.faceUpOffset + 2 : cardHeight, x, y);
            // Small cards: 20x17 picture at (1, 13) and 11x11 indices at the top only; partial
            // cards skip the picture.
            if (gameIndex == 4) {
                if (!partialCard) {
                    drawRegion(graphics, faces[tint], card % 13 < 10 ? card / 13 * 20 : 20 * (4 + (card % 13 - 10)), 0, 20, 17,
                            x + 1, y + 13);
                }
                drawRegion(graphics, faces[tint], (2 + card % 13) * 11, 17 + (card / 13 % 2 == 0 ? 0 : 11), 11, 11, x + 1, y + 1);
                drawRegion(graphics, faces[tint], (card / 13 >> 1) * 11, 17 + (card / 13 % 2 == 0 ? 0 : 11), 11, 11, x + 11, y + 1);
                return;
            }
            drawRegion(graphics, faces[tint], (2 + card % 13) * 12, 16 + (card / 13 % 2 == 0 ? 0 : 10), 12, 10, x + 2, y + 2);
            drawRegion(graphics, faces[tint], (card / 13 >> 1) * 12, 16 + (card / 13 % 2 == 0 ? 0 : 10), 12, 10, x + 13, y + 2);
            if (!partialCard) {
                drawRegion(graphics, faces[tint], card % 13 < 10 ? card / 13 * 21 : 21 * (4 + (card % 13 - 10)), 0, 21, 16,
                        x + 3, y + 11);
                drawRegion(graphics, faces[tint], (2 + card % 13) * 12, 36 + (card / 13 % 2 == 0 ? 0 : 10), 12, 10, x + 13,
                        y + 27);
                drawRegion(graphics, faces[tint], (card / 13 >> 1) * 12, 36 + (card / 13 % 2 == 0 ? 0 : 10), 12, 10, x + 2,
                        y + 27);
                return;
            }
        } else {
            drawRegion(graphics, frames[tint], 0, cardHeight, cardWidth, cardHeight, x, y);
        }
    }

    // Grows a size by a quarter per step, optionally in 10-bit fixed point
    private static int scale(int size, int step, boolean fixedPoint) {
        int base = fixedPoint ? size << 10 : size;
        // Size 27 at step 4 gives 27 + 27 = 54; with fixedPoint, 21 at step 1 gives 26880, i.e.
        // 26.25 pixels, keeping the fraction until callers multiply and shift right by 10.
        return base + base * 1 * step / 4;
    }

    /**
     * Draws a card at scale step from the cached scaled images, computing every region with
     * scale(); widths multiplied by a column index use 10-bit fixed point so rounding happens once
     * after the multiply, e.g. column 6 of a 26.25-pixel picture strip starts at 157 rather than
     * 156.
     */
    private static void drawScaledCard(Graphics graphics, int card, int x, int y, int step) {
        Image frameImage = (Image) ((Object[]) ResourceLoader.getObject(StatusCodes.SCALED_FRAMES))[step];
        Image faceImage = (Image) ((Object[]) ResourceLoader.getObject(StatusCodes.SCALED_FACES))[step];
        drawRegion(graphics, frameImage, 0, 0, scale(cardWidth, step, false), scale(cardHeight, step, false), x, y);
        if (gameIndex != 4) {
            int pictureWidth = scale(21, step, true);
            int pictureHeight = scale(16, step, false);
            int pictureX = scale(3, step, false);
            int pictureY = scale(11, step, false);
            int indexWidth = scale(12, step, true);
            int indexHeight = scale(10, step, true);
            int rankX = scale(2, step, false);
            int rankY = scale(2, step, false);
            int suitX = scale(13, step, false);
            int suitY = scale(2, step, false);
            int bottomRankX = scale(13, step, false);
            int bottomRankY = scale(27, step, false);
            int bottomSuitX = scale(2, step, false);
            int bottomSuitY = scale(27, step, false);
            drawRegion(graphics, faceImage,
                    (card % 13 < 10 ? card / 13 * pictureWidth : pictureWidth * (4 + (card % 13 - 10))) >> 10, 0,
                    pictureWidth >> 10, pictureHeight, x + pictureX, y + pictureY);
            drawRegion(graphics, faceImage, (2 + card % 13) * indexWidth >> 10,
                    pictureHeight + (card / 13 % 2 == 0 ? 0 : indexHeight >> 10), indexWidth >> 10, indexHeight >> 10,
                    x + rankX, y + rankY);
            drawRegion(graphics, faceImage, (card / 13 >> 1) * indexWidth >> 10,
                    pictureHeight + (card / 13 % 2 == 0 ? 0 : indexHeight >> 10), indexWidth >> 10, indexHeight >> 10,
                    x + suitX, y + suitY);
            drawRegion(graphics, faceImage, (2 + card % 13) * indexWidth >> 10,
                    pictureHeight + (indexHeight * 2 + (card / 13 % 2 == 0 ? 0 : indexHeight) >> 10), indexWidth >> 10,
                    indexHeight >> 10, x + bottomRankX, y + bottomRankY);
            drawRegion(graphics, faceImage, (card / 13 >> 1) * indexWidth >> 10,
                    pictureHeight + (indexHeight * 2 + (card / 13 % 2 == 0 ? 0 : indexHeight) >> 10), indexWidth >> 10,
                    indexHeight >> 10, x + bottomSuitX, y + bottomSuitY);
            return;
        }
        int pictureWidth = scale(20, step, true);
        int pictureHeight = scale(17, step, false);
        int pictureX = scale(1, step, false);
        int pictureY = scale(13, step, false);
        int indexWidth = scale(11, step, true);
        int indexHeight = scale(11, step, false);
        int rankX = scale(1, step, false);
        int rankY = scale(1, step, false);
        int suitX = scale(11, step, false);
        int suitY = scale(1, step, false);
        drawRegion(graphics, faceImage,
                (card % 13 < 10 ? card / 13 * pictureWidth : pictureWidth * (4 + (card % 13 - 10))) >> 10, 0,
                pictureWidth >> 10, pictureHeight, x + pictureX, y + pictureY);
        drawRegion(graphics, faceImage, (2 + card % 13) * indexWidth >> 10,
                pictureHeight + (card / 13 % 2 == 0 ? 0 : indexHeight), indexWidth >> 10, indexHeight, x + rankX, y + rankY);
        drawRegion(graphics, faceImage, (card / 13 >> 1) * indexWidth >> 10,
                pictureHeight + (card / 13 % 2 == 0 ? 0 : indexHeight), indexWidth >> 10, indexHeight, x + suitX, y + suitY);
    }

    /**
     * Draws one step of a card turn centred on centerX: the width is 27, 13, 6 for steps 0 to 2
     * and 6, 13, 27 for steps 3 to 5, face up for the first three and face down for the last
     * three. Narrow steps render the card into dragImage and copy every squeeze-th column one
     * pixel wide, taking the outer two source columns from the frame image, its back half when
     * face down.
     */
    private static void drawFlippingCard(Graphics graphics, int card, int centerX, int y, int step) {
        int width = cardWidth / (1 << (step < 3 ? step : 6 - step - 1));
        int back = step < 3 ? 0 : 1;
        drawFlipShadow(graphics, centerX + effectTime, y + effectTime, width);
        if (width == cardWidth) {
            drawCard(graphics, card, centerX - width / 2, y, back, 0);
        } else {
            int squeeze = 1 << (step < 3 ? step : 6 - step - 1);
            // dragImage may still hold a carried run of another height, so it is rebuilt at card
            // size when needed.
            if (dragImage == null || dragHeight != cardHeight) {
                dragGraphics = (dragImage = Image.createImage(cardWidth, cardHeight)).getGraphics();
                dragHeight = cardHeight;
            }
            drawCard(dragGraphics, card, 0, 0, back, 0);
            int column = -1;
            while (++column < width) {
                int edge = column * squeeze >= 2 && column * squeeze < cardWidth - 2 ? 0 : 1;
                graphics.setClip(centerX - width / 2 + column, y, 1, cardHeight);
                graphics.drawImage(edge != 0 ? frames[0] : dragImage, centerX - width / 2 + column - column * squeeze,
                        y - (edge != 0 && back == 1 ? cardHeight : 0), 0);
            }
        }
        resetClip(graphics);
        // A card drawn above row 4 overlaps the top border, so the border image is drawn again.
        if (y < 4) {
            graphics.drawImage(ResourceLoader.getImage(148), 0, 0, 0);
        }
    }

    /**
     * Does its work only while shadowTop is null: picks background and tile ids for the variant,
     * sets ResourceLoader flags for the needed groups, reloads, loads the card images, releases
     * slots the variant does not use and creates the 240x405 board.
     */
    public static void load() throws Exception {
        openWithTransition = demoMode;
        if (shadowTop == null) {
            tileImage = -1;
            switch (variant) {
                case 0:
                    backgroundImage = 155;
                    break;
                case 1:
                    backgroundImage = 149;
                    tileImage = 150;
                    break;
                case 2:
                    backgroundImage = 152;
                    tileImage = 151;
                    break;
                case 3:
                    backgroundImage = 156;
                    break;
                case 4:
                    backgroundImage = 153;
                    tileImage = 154;
                    break;
                default:
                    break;
            }
            openWithTransition = false;
            ResourceLoader.setSlotFlagsRange(196741, 1);
            ResourceLoader.setSlotFlagsRange(458889, 2);
            ResourceLoader.setSlotFlagsRange(196753, 2);
            ResourceLoader.setSlotFlag(backgroundImage, 3);
            if (tileImage > 0) {
                ResourceLoader.setSlotFlag(tileImage, 3);
            }
            ResourceLoader.markSlot(144, 2);
            ResourceLoader.markSlot(143, 2);
            ResourceLoader.setSlotFlag(144, 1);
            ResourceLoader.setSlotFlag(143, 1);
            ResourceLoader.setSlotFlagsRange(131229, 2);
            ResourceLoader.setSlotFlags(new int[]{85, 92, 86, 105, 132}, 2);
            if (demoMode) {
                ResourceLoader.setSlotFlag(96, 2);
                ResourceLoader.setSlotFlag(98, 2);
            }
            ResourceLoader.reload();
            loadCardImages();
            if (variant != 4) {
                ResourceLoader.markSlot(141, 3);
                ResourceLoader.markSlot(142, 3);
            }
            if (variant != 2) {
                ResourceLoader.markSlot(140, 3);
            }
            ResourceLoader.markSlot(backgroundImage, 1);
            if (tileImage > 0) {
                ResourceLoader.markSlot(tileImage, 1);
            }
            ResourceLoader.markRange(196741, 3);
            ResourceLoader.reload();
            boardGraphics = (board = Image.createImage(240, 405)).getGraphics();
        }
    }

    /**
     * Sets the clip and records it, so drawRegion() can intersect with it and restore it
     * afterwards.
     */
    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(x, y, width, height);
    }

    /**
     * Full-screen clip; the board's full clip is 240x405 instead.
     */
    private static void resetClip(Graphics graphics) {
        setClip(graphics, 0, 0, 240, 320);
    }

    /**
     * Releases the table's images, graphics and celebration buffers, marks their resource groups
     * in ResourceLoader and leaves demo and menu mode; frames and faces alias the card arrays, so
     * their entries are cleared through both names.
     */
    private static void unload() {
        Ui.bannerImage = null;
        cellImages[1] = null;
        cellImages[0] = null;
        board = null;
        dragImage = null;
        shadowMiddle = null;
        shadowBottom = null;
        shadowTop = null;
        frames[1] = null;
        frames[0] = null;
        faces[1] = null;
        faces[0] = null;
        smallCardFaces[1] = null;
        smallCardFaces[0] = null;
        smallCardFrames[1] = null;
        smallCardFrames[0] = null;
        cardFaces[1] = null;
        cardFaces[0] = null;
        cardFrames[1] = null;
        cardFrames[0] = null;
        swirlY = null;
        swirlX = null;
        shapePositions = null;
        fallingCards = null;
        dragGraphics = null;
        boardGraphics = null;
        screenGraphics = null;
        Ui.bannerGraphics = null;
        ResourceLoader.markRange(131229, 3);
        ResourceLoader.markRange(458889, 3);
        ResourceLoader.markRange(196753, 3);
        ResourceLoader.markRange(458901, 3);
        ResourceLoader.markSlot(StatusCodes.SCALED_FRAMES, 3);
        ResourceLoader.markSlot(StatusCodes.SCALED_FACES, 3);
        demoMode = false;
        menuClosing = false;
        menuVisible = false;
    }

    /**
     * Advances game time after drawing: does nothing while an end countdown runs, finishes the
     * wipes, then advances tick and lets the engine animate.
     */
    private static void update() {
        if (endDelay > 0) {
            return;
        }
        switch (state) {
            case 20:
                if (transition == 0) {
                    // The closing wipe has finished: a message is shown and the app deactivated.
                    Ui.showMessage(Texts.strings[13], 0);
                    if (pageStep == -1) {
                        // Going back a page moves demoPage down by two.
                        demoPage -= 2;
                    }
                    pageStep = 0;
                    App.active = false;
                }
                break;
            case 21:
                tick -= 1L;
                if (transition == transitionLength) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        tick += 1L;
        rules.animate();
    }

    /**
     * Frees the celebration buffers, creates the five engines on first use, selects the one for
     * variant and calls its setUp().
     */
    public static void initRules() {
        swirlY = null;
        swirlX = null;
        shapePositions = null;
        fallingCards = null;
        if (rules == null) {
            classicRules = new SpiderSolitaireRules();
            cellRules = new GameController();
            basicRules = new Solitaire2();
            pyramidRules = new PatienceGame();
            doubleDeckRules = new Solitaire();
        }
        switch (variant) {
            case 0:
                rules = basicRules;
                break;
            case 1:
                rules = classicRules;
                break;
            case 2:
                rules = cellRules;
                break;
            case 3:
                rules = pyramidRules;
                break;
            case 4:
                rules = doubleDeckRules;
                break;
            default:
                break;
        }
        rules.setUp();
    }

    /**
     * Builds the drag shadow from the card frame: every pixel with any alpha becomes one fixed
     * translucent colour and the rest transparent; rows 0-1 become the top strip, the last two
     * rows the bottom strip and rows 2-3 the repeating middle.
     */
    public static void createShadows() {
        int size;
        int[] pixels;
        frames[0].getRGB(pixels = new int[size = cardWidth * cardHeight], 0, cardWidth, 0, 0, cardWidth, cardHeight);
        while (--size >= 0) {
            pixels[size] = (pixels[size] & ~0xffffff) == 0 ? 0 : -788529152;
        }
        int rowSize;
        int[] rows = new int[rowSize = cardWidth * 2];
        System.arraycopy(pixels, 0, rows, 0, rowSize);
        shadowTop = Image.createRGBImage(rows, cardWidth, 2, true);
        System.arraycopy(pixels, cardWidth * (cardHeight - 2), rows, 0, rowSize);
        shadowBottom = Image.createRGBImage(rows, cardWidth, 2, true);
        System.arraycopy(pixels, rowSize, rows, 0, rowSize);
        shadowMiddle = Image.createRGBImage(rows, cardWidth, 2, true);
    }

    /**
     * Draws the pointer above the current pile's top card, gliding over 5 frames when the pile
     * changes and bobbing by up to 4 pixels; pointerFade moves toward 0 in states 1 and 13 and
     * toward -2 otherwise, so after returning to state 1 the pointer shows on the second frame,
     * and a hidden pointer jumps instead of gliding.
     */
    private static void drawPointer(Graphics graphics) {
        int startX = pointerX;
        int startY = pointerY;
        if (pointerPile != currentPile) {
            pointerPile = currentPile;
            pointerSteps = pointerFade < 0 ? 0 : 5;
        }
        pointerFrame++;
        if (pointerSteps > 0) {
            pointerSteps--;
        }
        if ((pointerFade = Math.min(Math.max(pointerFade += state != 1 && state != 13 ? -1 : 1, -2), 0)) >= 0) {
            pointerX = startX + (pileX[currentPile] + pointerOffsetX - startX) * (5 - pointerSteps) / 5;
            int offset = 0;
            // Offset of the top card, matching cardY(): with h face-down cards, (h - 1) *
            // faceDownOffset, plus turnOffset and faceUpOffset steps for face-up cards above them.
            if (pileFlags[currentPile] > 1) {
                int hidden;
                if ((hidden = pileFlags[currentPile] >> 8) > 0) {
                    offset = (hidden - 1) * rules.faceDownOffset;
                    if (pileSizes[currentPile] > hidden) {
                        offset += rules.turnOffset + (pileSizes[currentPile] - hidden - 1) * rules.faceUpOffset;
                    }
                } else {
                    offset = (pileSizes[currentPile] - 1) * rules.faceUpOffset;
                }
            }
            pointerY = startY + (pileY[currentPile] + offset + pointerOffsetY - startY) * (5 - pointerSteps) / 5;
            // pointerFrame is advanced twice per frame, here and above, and the bob is
            // |pointerFrame / 4 % 8 - 4|.
            graphics.drawImage(ResourceLoader.getImage(137), pointerX, pointerY + Math.abs(pointerFrame++ / 4 % 8 - 4) + scrollY, 0);
            // Aims the scroll so the top card's bottom edge plus 14 pixels is on screen, the same
            // margin scrollToFit() uses.
            scrollTarget = pointerY - (320 - cardHeight + pointerOffsetY - 14);
        }
    }

    /**
     * Puts the pointer on the current pile's top card at once, without a glide.
     */
    public static void placePointer() {
        pointerY = cardY(currentPile, pileSizes[currentPile] - 1) + pointerOffsetY;
        pointerX = pileX[currentPile] + pointerOffsetX;
    }

    /**
     * Board y of card index in pile: empty or single-card piles return pileY; in a cascade with h
     * hidden cards, cards below h are faceDownOffset apart, the first face-up card turnOffset
     * below the last hidden one, the rest faceUpOffset apart; an index past the top gives -1. With
     * D 4, T 8, U 12 and h 2, index 3 is pileY + 24.
     */
    private static int cardY(int pile, int index) {
        if (pileSizes[pile] != 0 && pileFlags[pile] >= 2) {
            if (index + 1 > pileSizes[pile]) {
                return -1;
            }
            int base = pileY[pile] + index * rules.faceDownOffset;
            int turned = index - (pileFlags[pile] >> 8);
            return base + (turned >= 0
                    ? (pileFlags[pile] >> 8 == 0 ? 0 : rules.turnOffset - rules.faceDownOffset)
                    + turned * (rules.faceUpOffset - rules.faceDownOffset) : 0);
        }
        return pileY[pile];
    }

    /**
     * Lifts the top count cards of the current pile into moving, renders them into dragImage,
     * erases them from the board and records the drag origin for drawDrag(); the image leaves out
     * two rows at top and bottom, which drawDrag() adds from the frame image.
     */
    public static void pickUp(int count) {
        int top = cardY(currentPile, pileSizes[currentPile] - count);
        System.arraycopy(piles[currentPile], pileSizes[currentPile] -= count, moving, 0, count);
        sourcePile = currentPile;
        // The image is rebuilt only when the run height changes.
        if (dragHeight != (dragHeight = rules.faceUpOffset * (count - 1) + (cardHeight - 4)) || dragImage == null) {
            dragImage = null;
            dragGraphics = (dragImage = Image.createImage(cardWidth, dragHeight)).getGraphics();
        }
        dragGraphics = dragImage.getGraphics();
        int card = -1;
        while (++card < count) {
            drawCard(dragGraphics, moving[card], 0, card * rules.faceUpOffset - 2, 0, 0);
        }
        // A single card taken from a game-1 cell only needs its own rectangle repainted and the
        // new top card redrawn; otherwise the pile's column is repainted and drawPiles() redraws
        // what remains.
        if (gameIndex == 1 && count == 1 && GameController.pickupDone) {
            setClip(boardGraphics, pileX[currentPile], top, cardWidth, cardHeight + (count - 1) * rules.faceUpOffset);
            drawBackground(boardGraphics);
            if (pileSizes[currentPile] > 0) {
                drawCard(boardGraphics, piles[currentPile][pileSizes[currentPile] - 1], pileX[currentPile],
                        cardY(currentPile, pileSizes[currentPile] - 1),
                        pileFlags[currentPile] >> 8 == pileSizes[currentPile] ? 1 : 0, 0);
            }
        } else {
            setClip(boardGraphics, pileX[currentPile], pileY[currentPile], cardWidth,
                    pileFlags[currentPile] < 2 ? cardHeight
                            : cardHeight + (pileSizes[currentPile] - 1 + count) * rules.faceUpOffset);
            drawBackground(boardGraphics);
            // In game 0, piles below 4 redraw within a clip spanning piles 1 to 3 on that row.
            if (gameIndex == 0 && currentPile < 4) {
                setClip(boardGraphics, pileX[1], pileY[currentPile], pileX[3] - pileX[1] + cardWidth + 1, cardHeight);
            }
            drawPiles(boardGraphics);
        }
        setClip(boardGraphics, 0, 0, 240, 405);
        dragPile = currentPile;
        dragX = pileX[currentPile];
        dragY = top;
    }

    /**
     * Appends the movingCount cards in moving to the current pile and paints them face up on the
     * board, fanned from the first new slot in a cascade or as the single visible card otherwise;
     * movingCount is then reset.
     */
    public static void drop() {
        setClip(boardGraphics, 0, 0, 240, 405);
        System.arraycopy(moving, 0, piles[currentPile], pileSizes[currentPile], movingCount);
        int last = pileSizes[currentPile] - 1;
        pileSizes[currentPile] += movingCount;
        if (pileFlags[currentPile] >= 2) {
            int y = cardY(currentPile, last + 1);
            int card = last;
            while (true) {
                card++;
                if (card >= pileSizes[currentPile]) {
                    break;
                }
                drawCard(boardGraphics, piles[currentPile][card], pileX[currentPile], y, 0, 0);
                y += rules.faceUpOffset;
            }
        } else {
            drawCard(boardGraphics, moving[0], pileX[currentPile], pileY[currentPile], 0, 0);
        }
        movingCount = 0;
    }

    /**
     * Repaints the top row from pile 0: up to just before pile 4 in game 0, through pile 1 in game
     * 2 and through pile 2 otherwise.
     */
    public static void redrawTopRow() {
        switch (gameIndex) {
            case 0:
                setClip(boardGraphics, pileX[0], pileY[0], pileX[4] - pileX[0] - 1, cardHeight);
                break;
            case 2:
                setClip(boardGraphics, pileX[0], pileY[0], pileX[1] - pileX[0] + cardWidth, cardHeight);
                break;
            default:
                setClip(boardGraphics, pileX[0], pileY[0], pileX[2] - pileX[0] + cardWidth, cardHeight);
                break;
        }
        drawBackground(boardGraphics);
        drawPiles(boardGraphics);
        setClip(boardGraphics, 0, 0, 240, 405);
    }

    /**
     * Draws a pile as a fan of face-up cards faceUpOffset apart, every card but the last
     * partially.
     */
    public static void drawPileCards(int pile) {
        int card = -1;
        while (true) {
            card++;
            if (card >= pileSizes[pile]) {
                break;
            }
            partialCard = card < pileSizes[pile] - 1;
            drawCard(boardGraphics, piles[pile][card], pileX[pile], pileY[pile] + card * rules.faceUpOffset, 0, 0);
        }
        partialCard = false;
    }

    /**
     * Writes the number of used slots, then per used slot the game index byte, current-pile int,
     * pile count and fixed count bytes, and per pile a size byte, a flags int for piles at or past
     * the fixed count and one byte per card; ten stats ints follow, and readSave() reads the same
     * order.
     */
    public static void writeSave(DataOutputStream stream) throws IOException {
        int games = 0;
        int game = -1;
        while (++game < 5) {
            if (saveData[game * 100] != 0) {
                games++;
            }
        }
        stream.writeByte(games);
        int slot = -1;
        while (++slot < 5) {
            int pos = slot * 100 - 1;
            // saveData[pos + 1] is the slot header gameIndex + 1, written back as gameIndex.
            if (saveData[pos + 1] > 0) {
                stream.writeByte(saveData[++pos] - 1);
                stream.writeInt(saveData[++pos]);
                int total = saveData[++pos];
                stream.writeByte(total);
                int fixed = saveData[++pos];
                stream.writeByte(fixed);
                int pile = -1;
                while (++pile < total) {
                    int size = saveData[++pos];
                    stream.writeByte(size);
                    if (pile >= fixed) {
                        stream.writeInt(saveData[++pos]);
                    }
                    int card = -1;
                    while (++card < size) {
                        stream.writeByte(saveData[++pos]);
                    }
                }
            }
        }
        int i = -1;
        while (++i < 10) {
            stream.writeInt(stats[i]);
        }
    }

    /**
     * Inverse of writeSave(): rebuilds each listed slot of saveData at slot * 100, restoring the
     * header as slot + 1, then reads the ten stats; slots not listed keep their previous contents.
     */
    public static void readSave(DataInputStream stream) throws IOException {
        byte games = stream.readByte();
        int game = -1;
        while (++game < games) {
            byte slot = stream.readByte();
            int pos = slot * 100 - 1;
            saveData[++pos] = slot + 1;
            saveData[++pos] = stream.readInt();
            byte total = (byte) (saveData[++pos] = stream.readByte());
            byte fixed = (byte) (saveData[++pos] = stream.readByte());
            int pile = -1;
            while (++pile < total) {
                byte size = (byte) (saveData[++pos] = stream.readByte());
                if (pile >= fixed) {
                    saveData[++pos] = stream.readInt();
                }
                int card = -1;
                while (++card < size) {
                    saveData[++pos] = stream.readByte();
                }
            }
        }
        int i = -1;
        while (++i < 10) {
            stats[i] = stream.readInt();
        }
    }

    // Slot layout: game + 1, current pile (with stock state in the high byte), pile count, fixed pile count, then piles
    public static void storeGame() {
        // Demo games never write to saveData.
        if (demoMode) {
            return;
        }
        int pos = gameIndex * 100 - 1;
        int total = rules.getPileCount();
        int fixed = rules.getFixedPileCount();
        saveData[++pos] = gameIndex + 1;
        // The high byte of the current-pile word keeps the stock counter of game 0 or game 3, so
        // pile 5 with 2 extra deals is stored as 5 + 512.
        saveData[++pos] = currentPile
                + (gameIndex == 0 ? SpiderSolitaireRules.extraDeals << 8 : gameIndex == 3 ? PatienceGame.reserveDeals << 8 : 0);
        saveData[++pos] = total;
        saveData[++pos] = fixed;
        int pile = -1;
        while (++pile < total) {
            saveData[++pos] = pileSizes[pile];
            // Only piles at or past the fixed count store their flags; restoreGame() leaves the
            // others as the engine set them.
            if (pile >= fixed) {
                saveData[++pos] = pileFlags[pile];
            }
            int card = -1;
            while (true) {
                card++;
                if (card >= pileSizes[pile]) {
                    break;
                }
                saveData[++pos] = piles[pile][card];
            }
        }
    }

    /**
     * Zeroes the first three ints of a slot, which marks it empty for writeSave() and
     * resetStats(); does nothing in demo mode.
     */
    public static void clearGame(int game) {
        if (demoMode) {
            return;
        }
        int start = game * 100;
        int i = -1;
        while (++i < 3) {
            saveData[start + i] = 0;
        }
    }

    /**
     * Loads the current game's slot back into the piles; pile contents are restored only when the
     * pile and fixed counts match the active engine, otherwise just currentPile and the stock
     * counter change.
     */
    public static void restoreGame() {
        int pos = gameIndex * 100;
        currentPile = saveData[++pos] & 0xff;
        if (gameIndex == 0) {
            SpiderSolitaireRules.extraDeals = saveData[pos] >> 8;
        }
        if (gameIndex == 3) {
            PatienceGame.reserveDeals = saveData[pos] >> 8;
        }
        int total = saveData[++pos];
        int fixed = saveData[++pos];
        if (total == rules.getPileCount() && fixed == rules.getFixedPileCount()) {
            int pile = -1;
            while (++pile < total) {
                pileSizes[pile] = saveData[++pos];
                if (pile >= fixed) {
                    pileFlags[pile] = saveData[++pos];
                }
                int card = -1;
                while (true) {
                    card++;
                    if (card >= pileSizes[pile]) {
                        break;
                    }
                    piles[pile][card] = saveData[++pos];
                }
            }
            // Game 4 then sets Solitaire.nextFoundation to the first empty pile from index 1 up.
            if (gameIndex == 4) {
                Solitaire.nextFoundation = 1;
                Solitaire.nextFoundation = 0;
                while (pileSizes[++Solitaire.nextFoundation] > 0) {}
            }
        }
    }

    /**
     * Starts turning the current pile's top card face up: lowers the hidden count, takes the card
     * off the pile into moving (card, board y, shadow offset 0), repaints the column without it
     * and sets frame to 5; endTurnUp() puts it back.
     */
    public static void beginTurnUp() {
        pileFlags[currentPile] -= 256;
        moving[0] = piles[currentPile][pileSizes[currentPile] - 1];
        moving[1] = cardY(currentPile, pileSizes[currentPile] - 1);
        moving[2] = 0;
        pileSizes[currentPile]--;
        int height = pileSizes[currentPile] == 0 ? cardHeight : cardHeight + pileSizes[currentPile] * rules.faceUpOffset;
        setClip(boardGraphics, pileX[currentPile], pileY[currentPile], cardWidth, height);
        drawBackground(boardGraphics);
        drawPiles(boardGraphics);
        setClip(boardGraphics, 0, 0, 240, 405);
        frame = 5;
    }

    /**
     * Mirror of beginTurnUp() for turning face down: raises the hidden count, uses shadow offset 2
     * and starts frame at 0; endTurnDown() puts it back.
     */
    public static void beginTurnDown() {
        pileFlags[currentPile] += 256;
        moving[0] = piles[currentPile][pileSizes[currentPile] - 1];
        moving[1] = cardY(currentPile, pileSizes[currentPile] - 1);
        moving[2] = 2;
        frame = 0;
        pileSizes[currentPile]--;
        int height = pileSizes[currentPile] == 0 ? cardHeight : cardHeight + pileSizes[currentPile] * rules.faceUpOffset;
        setClip(boardGraphics, pileX[currentPile], pileY[currentPile], cardWidth, height);
        drawBackground(boardGraphics);
        drawPiles(boardGraphics);
        setClip(boardGraphics, 0, 0, 240, 405);
    }

    /**
     * Puts moving[0] back on top of the current pile and paints it face up at its cascade
     * position.
     */
    public static void endTurnUp() {
        piles[currentPile][++pileSizes[currentPile] - 1] = moving[0];
        int y = cardY(currentPile, pileSizes[currentPile] - 1);
        drawCard(boardGraphics, moving[0], pileX[currentPile], y, 0, 0);
    }

    /**
     * Puts moving[0] back on top of the current pile and paints it face down at its cascade
     * position.
     */
    public static void endTurnDown() {
        piles[currentPile][++pileSizes[currentPile] - 1] = moving[0];
        int y = cardY(currentPile, pileSizes[currentPile] - 1);
        drawCard(boardGraphics, moving[0], pileX[currentPile], y, 1, 0);
    }

    /**
     * Repaints the whole board from the piles.
     */
    public static void redrawBoard() {
        setClip(boardGraphics, 0, 0, 240, 405);
        drawBackground(boardGraphics);
        drawPiles(boardGraphics);
    }

    /**
     * Paints felt over pile 0 once it is empty.
     */
    public static void redrawStock() {
        if (pileSizes[0] == 0) {
            setClip(boardGraphics, pileX[0], pileY[0], cardWidth, cardHeight);
            drawBackground(boardGraphics);
            setClip(boardGraphics, 0, 0, 240, 405);
        }
    }

    /**
     * Redraws the current pile within its column, cardHeight + (size - 1) * cardHeight / 2 tall,
     * without repainting the felt first.
     */
    public static void redrawCurrentPile() {
        setClip(boardGraphics, pileX[currentPile], pileY[currentPile], cardWidth,
                cardHeight + (pileSizes[currentPile] - 1) * cardHeight / 2);
        drawPiles(boardGraphics);
        setClip(boardGraphics, 0, 0, 240, 405);
    }

    /**
     * Returns to state 1 after a selection: clears the game-1 pickup flag, redraws the current
     * pile, sets movingCount to 1 and snaps the pointer.
     */
    public static void endSelection() {
        state = 1;
        GameController.pickupDone = false;
        setClip(boardGraphics, pileX[currentPile], pileY[currentPile], cardWidth,
                cardHeight + (pileSizes[currentPile] - 1) * cardHeight / 2);
        drawPiles(boardGraphics);
        setClip(boardGraphics, 0, 0, 240, 405);
        movingCount = 1;
        placePointer();
    }

    /**
     * Draws a shadow height + 4 pixels tall: top strip at y, bottom strip at y + height + 2 and
     * middle strips every 2 rows between, clipped so they do not overrun the bottom.
     */
    private static void drawShadow(Graphics graphics, int x, int y, int height) {
        graphics.drawImage(shadowTop, x, y, 0);
        graphics.drawImage(shadowBottom, x, y + height + 2, 0);
        int row = y + 2;
        setClip(graphics, x, row, cardWidth, height);
        for (; row <= y + height + 2; row += 2) {
            graphics.drawImage(shadowMiddle, x, row, 0);
        }
        resetClip(graphics);
    }

    /**
     * Shadow of a narrowed card: the left half shows the left edge of the full-width strips and
     * the right half their right edge, each clipped to width / 2, so the shadow narrows with the
     * card.
     */
    private static void drawFlipShadow(Graphics graphics, int centerX, int y, int width) {
        graphics.setClip(centerX - width / 2, y, width / 2, cardHeight);
        graphics.drawImage(shadowTop, centerX - width / 2, y, 0);
        graphics.drawImage(shadowBottom, centerX - width / 2, y + cardHeight - 2, 0);
        int leftRow = y + 2;
        graphics.setClip(centerX - width / 2, leftRow, width / 2, cardHeight - 2);
        for (; leftRow <= y + cardHeight - 2; leftRow += 2) {
            graphics.drawImage(shadowMiddle, centerX - width / 2, leftRow, 0);
        }
        graphics.setClip(centerX, y, width / 2, cardHeight);
        graphics.drawImage(shadowTop, centerX + width / 2 - cardWidth, y, 0);
        graphics.drawImage(shadowBottom, centerX + width / 2 - cardWidth, y + cardHeight - 2, 0);
        int rightRow = y + 2;
        graphics.setClip(centerX, rightRow, width / 2, cardHeight - 2);
        for (; rightRow <= y + cardHeight - 2; rightRow += 2) {
            graphics.drawImage(shadowMiddle, centerX + width / 2 - cardWidth, rightRow, 0);
        }
    }

    /**
     * Sets the drag origin to the slot just above the top card of pile, computed by bumping its
     * size for a moment, only when the pile differs from the last origin.
     */
    public static void setDragOrigin(int pile) {
        if (dragPile != pile) {
            int y = cardY(pile, ++pileSizes[pile] - 1);
            pileSizes[pile]--;
            dragX = pileX[pile];
            dragY = y;
            dragPile = pile;
        }
    }

    /**
     * Draws the carried run on its way from the drag origin to the next slot of the current pile,
     * progress (animLength - steps) / animLength, lifted by frame pixels over its shadow and
     * inside a cursor that grows with the lift; the frame image supplies the two rows above and
     * below dragImage.
     */
    private static void drawDrag(Graphics graphics) {
        int startX = dragX;
        int startY = dragY;
        int x = startX + (pileX[currentPile] - startX) * (animLength - steps) / animLength;
        if (pileSizes[currentPile] > 0) {
            pileSizes[currentPile]++;
        }
        int targetY = cardY(currentPile, pileSizes[currentPile] - 1);
        if (pileSizes[currentPile] > 0) {
            pileSizes[currentPile]--;
        }
        int screenY = startY + (targetY - startY) * (animLength - steps) / animLength + scrollY;
        int liftedX = x - frame;
        drawShadow(graphics, x, screenY, dragHeight);
        resetClip(graphics);
        int liftedY = screenY - frame;
        drawCursor(graphics, liftedX, liftedY, frame, frame);
        drawRegion(graphics, frames[0], 0, 0, cardWidth, 2, liftedX, liftedY);
        liftedY += 2;
        graphics.drawImage(dragImage, liftedX, liftedY, 0);
        drawRegion(graphics, frames[0], 0, cardHeight - 2, cardWidth, 2, liftedX, liftedY + dragHeight);
    }

    /**
     * Draws the pulsing selection box around a card as an outline with 2-pixel cut corners, twice:
     * first in a fixed translucent colour, then moved up and left by growX and growY in
     * cursorColor, so the first pass shows as a shadow. In state 2 the box reaches up over the
     * carried run, and scrollTarget is set to keep its bottom on screen.
     */
    private static void drawCursor(Graphics graphics, int x, int y, int growX, int growY) {
        if (!cursorVisible) {
            return;
        }
        if (cursorFixedFrame != -1) {
            cursorFrame = cursorFixedFrame - 1;
        }
        int selecting = state == 2 ? 1 : 0;
        int extra = (movingCount - 1) * rules.faceUpOffset;
        // pulse runs 2, 1, 0, 1 over 12 frames and pulls every side of the box inward by that many
        // pixels.
        int pulse = Math.abs(cursorFrame++ / 3 % 4 - 2) + 0;
        int originX = x - 3;
        int originY = y - 3 + (selecting != 0 ? -extra : 0);
        int boxHeight = cursorHeight + extra + growY;
        int boxWidth = cursorWidth + growX;
        int right = boxWidth - 1 - pulse + originX;
        int left = 2 + growX + pulse + originX;
        int bottom = boxHeight - 3 - pulse + originY;
        int bottomOuter = bottom + 2;
        int top = 2 + growY + pulse + originY;
        int topOuter = top - 2;
        // Eight corner points: x values followed by y values
        int[] corners = {right, right - 2, left, left - 2, left - 2, left, right - 2, right,
                bottom, bottomOuter, bottomOuter, bottom, top, topOuter, topOuter, top};
        graphics.setColor(-1442840576);
        int pass = 2;
        while (--pass >= 0) {
            int i = 8;
            while (--i >= 0) {
                int next;
                graphics.drawLine(corners[i], corners[i + 8], corners[next = (i + 1) % 8], corners[next + 8]);
            }
            int j = 0;
            do {
                corners[j] -= growX;
            } while (++j < 8);
            do {
                corners[j] -= growY;
            } while (++j < 16);
            graphics.setColor(cursorColor);
        }
        if (cursorFixedFrame != -1) {
            cursorFrame = cursorFixedFrame - 1;
        }
        scrollTarget = -306 + corners[8] + pulse - scrollY + growY;
    }

    /**
     * Draws frame frameIndex of the vertical arrow strip: image 140 with 19x25 frames, or 141 with
     * 15x22 frames in game 4.
     */
    private static void drawArrow(Graphics graphics, int frameIndex, int x, int y) {
        int width = 19;
        int height = 25;
        int small = 0;
        if (gameIndex == 4) {
            width = 15;
            height = 22;
            small++;
        }
        drawRegion(graphics, ResourceLoader.getImage(140 + small), 0, frameIndex * height, width, height, x, y);
    }

    /**
     * Draws a cell's highlight: an outline inset from the pile by (5 - k) * 13 / 5 pixels, k being
     * the low byte of the cell state with 0 taken as 5 (k 1 gives 10, k 5 gives 0), reaching down
     * as many fan steps as the high byte says; inside it the cell's cards are drawn tinted or the
     * empty-cell image, and the arrow appears once the inset is 0.
     */
    private static void drawCell(Graphics graphics, int cell) {
        int pile = cell < 4 ? cell : cell + 4;
        int inset = (5 - ((GameController.cellStates[cell] & 0xff) == 0 ? 5 : GameController.cellStates[cell] & 0xff)) * 13 / 5;
        int arrowFrame = Math.abs(animLength / 4 % 4 - 3 + 1);
        int left = pileX[pile] + inset;
        outline[0] = left;
        outline[7] = left;
        outline[1] = outline[6] = left + 1;
        int right = pileX[pile] - 1 + cardWidth - inset;
        outline[4] = right;
        outline[3] = right;
        outline[2] = outline[5] = right - 1;
        int top = inset + pileY[pile] + 1 + scrollY;
        outline[11] = top;
        outline[8] = top;
        outline[9] = outline[10] = top - 1;
        int bottom = pileY[pile] + rules.faceUpOffset * ((GameController.cellStates[cell] >> 8) - 1) + (cardHeight - 1) - inset
                + scrollY;
        outline[14] = bottom;
        outline[13] = bottom;
        outline[12] = outline[15] = bottom - 1;
        int clipTop = Math.max(outline[8], 4);
        setClip(graphics, outline[1], clipTop, outline[5] - outline[0], outline[13] - clipTop);
        cells: {
            if (pile < 4) {
                if (pileSizes[pile] == 0) {
                    graphics.drawImage(cellImages[0], 4, 4 + scrollY, 0);
                } else {
                    drawCard(graphics, piles[pile][0], pileX[pile], pileY[pile] + scrollY, 0, 1);
                }
            } else {
                if (pileSizes[pile] != 0) {
                    int y = pileY[pile] - rules.faceUpOffset + scrollY;
                    int card = -1;
                    while (true) {
                        card++;
                        if (card >= pileSizes[pile]) {
                            break cells;
                        }
                        drawCard(graphics, piles[pile][card], pileX[pile], y += rules.faceUpOffset, 0, 1);
                    }
                }
                // An empty fanned cell is filled by repeating cellImages[1] every 5 rows from row
                // 53.
                for (int y = 53 + scrollY; y < outline[13]; y += 5) {
                    graphics.drawImage(cellImages[1], 4, y, 0);
                }
            }
        }
        setClip(graphics, outline[1] - 1, Math.max(outline[8] - 1, 4), outline[5] - outline[0] + 2, 320);
        graphics.setColor(-8257536);
        int i = 0;
        while (i < 8) {
            int fromX = outline[i];
            int fromY = outline[i + 8];
            i++;
            graphics.drawLine(fromX, fromY, outline[i % 8], outline[i % 8 + 8]);
        }
        if (inset == 0) {
            drawArrow(graphics, arrowFrame, outline[7] + 4, outline[8] + (outline[13] - outline[8] - 25) / 2);
        }
        resetClip(graphics);
    }

    /**
     * Handles a key while the menu is shown, ignoring keys during the closing slide: LEFT and
     * RIGHT cycle through the four items, FIRE runs the selected item, and action 13 first selects
     * item 3 and runs it on a second press.
     */
    private static void menuKey(int key, int action) {
        if (menuClosing) {
            return;
        }
        menuStep = 0;
        menuY = 0;
        switch (action) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // LEFT adds 4 before the modulo so item 0 wraps to 3.
                menuItem = (action == Canvas.LEFT ? --menuItem + 4 : ++menuItem) % 4;
                App.playTrack(5);
                return;
            case Canvas.FIRE:
                switch (menuItem) {
                    case 0:
                        // With no game running, item 0 behaves as item 2.
                        if (state == -1) {
                            menuItem = 2;
                            menuKey(key, action);
                            return;
                        }
                        menuClosing = true;
                        menuStep = 0;
                        App.playTrack(8);
                        return;
                    case 1:
                        // Undo is offered only during a game with entries on MoveEngine's stack;
                        // otherwise track 1 plays.
                        if (state != -1 && MoveEngine.stackTop != -1) {
                            undoRequested = true;
                            menuClosing = true;
                            menuStep = 0;
                            return;
                        }
                        App.playTrack(1);
                        return;
                    case 2:
                        // Item 2 restarts directly when no game is running; during a game it opens
                        // dialog 17 instead.
                        if (state == -1) {
                            if (allowRestart || state == -1) {
                                menuClosing = true;
                                restartPending = true;
                                menuStep = 0;
                            }
                        } else {
                            Ui.showDialog(17);
                            App.active = false;
                        }
                        App.playTrack(8);
                        return;
                    case 3:
                        App.active = false;
                        restarted = false;
                        // Outside demo mode item 3 unloads the table and returns to the outer
                        // menu.
                        if (!demoMode) {
                            App.suspended = true;
                            unload();
                            Ui.returnToMenu(false);
                            App.playTrack(8);
                            return;
                        }
                        if (state != 20) {
                            drawThree = savedDrawThree;
                            // A demo ends on an explicit exit (pageStep 0) or on its last page
                            // unless going back; otherwise the current scene is rendered into the
                            // board and the closing wipe starts.
                            if (pageChange && pageStep == 0
                                    || demoPage == DEMO_OFFSETS[gameIndex + 1] - DEMO_OFFSETS[gameIndex] - 1 && pageStep != -1) {
                                pageChange = false;
                                App.suspended = true;
                                unload();
                                Ui.finishDemo();
                                return;
                            }
                            Graphics saved = screenGraphics;
                            screenGraphics = boardGraphics;
                            drawScene();
                            screenGraphics = saved;
                            App.active = true;
                            state = 20;
                            transition = transitionLength + 1;
                            pageChange = false;
                        }
                        return;
                    default:
                        return;
                }
            case 13:
                if (menuItem != 3) {
                    menuItem = 3;
                    App.playTrack(5);
                    return;
                }
                menuKey(0, Canvas.FIRE);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the darkened board, the sliding panel with four buttons 60 pixels apart, the blinking
     * selection frame and a sprite that moves with the panel; when the closing slide reaches step
     * 4 the menu hides and either restarts the game or repaints the board to remove the darkening.
     */
    private static void drawMenu(Graphics graphics) {
        graphics.drawImage(board, 0, 0, 0);
        menuStep += menuClosing ? 1 : -1;
        if (menuStep >= 0) {
            menuY = -81 * menuStep / 4;
        }
        graphics.drawImage(ResourceLoader.getImage(157), 0, menuY, 0);
        int top = menuY + 13;
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(ResourceLoader.getImage(105), 11 + 60 * i, top, 0);
            graphics.drawImage(ResourceLoader.getImage(MENU_ICONS[i] + (i == 1 && (state == -1 || MoveEngine.stackTop == -1) ? 1 : 0)),
                    11 + 60 * i + 3, top + 3, 0);
        }
        int selectionX = 11 + 60 * menuItem - 1;
        int selectionY = top - 1;
        graphics.setClip(selectionX, selectionY, 39, 37);
        // The highlight alternates between two 39-pixel frames of image 132 as bit 2 of menuStep
        // changes; after opening, menuStep keeps counting down, so the blink continues.
        graphics.drawImage(ResourceLoader.getImage(132), selectionX - ((menuStep & 4) == 0 ? 0 : 39), selectionY, 0);
        graphics.setClip(0, 0, 240, 320);
        Ui.drawSprite(graphics, 18, 0, 287 - menuY * 33 / 61, 0, 0);
        if (menuClosing && menuStep == 4) {
            menuVisible = false;
            if (restartPending) {
                restarted = true;
                rules.setUp();
                restartPending = false;
            } else {
                redrawBoard();
            }
        }
        Ui.drawOverlay(graphics);
    }

    /**
     * Prepares the menu: selects item 0, or 2 when no game runs, starts the slide at step 4,
     * renders the current scene into the board and halves every colour channel of its top 320 rows
     * in 20 bands of 240x16 pixels.
     */
    private static void openMenu() {
        menuClosing = false;
        undoRequested = false;
        menuItem = state == -1 ? 2 : 0;
        menuStep = 4;
        menuY = -81;
        Graphics saved = screenGraphics;
        screenGraphics = boardGraphics;
        drawScene();
        screenGraphics = saved;
        // Darken the board in bands of 16 rows
        int[] band = new int[3840];
        int row = -1;
        while (++row < 20) {
            board.getRGB(band, 0, 240, 0, row * 16, 240, 16);
            int i = 3840;
            while (--i >= 0) {
                // Masking with 0xfefefe clears each channel's lowest bit so the shift does not
                // carry into the next channel; alpha is dropped, and drawRGB() is called without
                // alpha processing.
                band[i] = (band[i] & 0xfefefe) >> 1;
            }
            boardGraphics.drawRGB(band, 0, 240, 0, row * 16, 240, 16, false);
        }
        drawFrame(boardGraphics);
    }

    /**
     * Zeroes all stats, then sets the first counter of each game with a saved slot to 1, and saves
     * settings.
     */
    public static void resetStats() {
        int i = -1;
        while (++i < 10) {
            stats[i] = 0;
        }
        int game = -1;
        while (++game < 5) {
            if (saveData[game * 100] > 0) {
                stats[game * 2 + 0]++;
            }
        }
        App.saveSettings();
    }

    /**
     * CRC-32 over data[offset .. offset + length): starts from all ones, does one table lookup per
     * byte and inverts the result.
     */
    private static long crc(byte[] data, int offset, int length) {
        long value = 4294967295L;
        for (int i = offset; i < offset + length; i++) {
            value = crcTable[(int) (value ^ data[i]) & 0xff] ^ value >> 8;
        }
        return value ^ 0xffffffffL;
    }

    // Darkens the palette chunk of PNG data and rewrites its checksum
    private static void tintPalette(byte[] data, int shade) {
        // Scans for the four bytes of PngEncoder.paletteType; pos ends just past them when they
        // are found.
        int pos = 0;
        int matched = 0;
        int length = data.length;
        while (pos < length) {
            int next;
            if (data[pos++] == PngEncoder.paletteType[matched]) {
                matched++;
                next = matched;
            } else {
                next = 0;
            }
            matched = next;
            if (next >= 4) {
                break;
            }
        }
        // Found: the chunk length comes from the two bytes before the type (its low 16 bits), each
        // data byte is scaled by (256 - shade * 17) / 256, e.g. 154 / 256 for shade 6, and the CRC
        // over type and data is rewritten big-endian after the data; if the type is not found the
        // data stays as it was.
        if (pos < length) {
            int remaining = (data[pos - 5] & 0xff) + ((data[pos - 6] & 0xff) << 8);
            int write = pos - 1;
            int start = pos - 4;
            int factor = 256 - shade * 17;
            while (remaining-- > 0) {
                write++;
                data[write] = (byte) ((data[write] & 0xff) * factor >> 8);
            }
            write++;
            int checksum = (int) crc(data, start, write - start);
            data[write] = (byte) (checksum >> 24 & 0xff);
            write++;
            data[write] = (byte) (checksum >> 16 & 0xff);
            write++;
            data[write] = (byte) (checksum >> 8 & 0xff);
            write++;
            data[write] = (byte) (checksum & 0xff);
        }
    }

    /**
     * Draws the width x height region at (srcX, srcY) of image to (x, y) by clipping to that
     * rectangle intersected with the recorded clip and drawing the whole image offset by the
     * source position; the recorded clip is then restored, so it has to match what setClip() last
     * recorded.
     */
    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        int left = x;
        int top = y;
        int visibleWidth = width;
        int visibleHeight = height;
        if (left <= clipX) {
            left = clipX;
            visibleWidth -= clipX - x;
        }
        if (visibleWidth + left > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - left;
        }
        if (top <= clipY) {
            top = clipY;
            visibleHeight -= clipY - y;
        }
        if (visibleHeight + top > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - top;
        }
        graphics.setClip(left, top, visibleWidth, visibleHeight);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
