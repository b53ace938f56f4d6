// PackWriter: writes the game's data files into src/main/resources.
//
//   header  resource index read by ResourceLoader (176 fixed ids, one language, one packed file)
//   0       the packed file: for each id 0..175, an int length and then that many bytes
//   adc     server settings read by NetworkClient.load (server URL and app id)
//
// The layout follows the design notes in resources.md (sections 1.9, 2, 3, 4.1 and 5).
// The text table (id 2) comes from tools/texts.txt: line i is Texts.strings[i].
// The art is placeholder art: flat colours, simple shapes and text drawn with DejaVu Sans.
//
// Run it from the repository root:   java tools/PackWriter.java
// The output is the same on every run (for the same JDK and fonts).

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * All output is built in memory first. main fills data and kinds by id, then header() and
 * packedFile() read both arrays, so every put must come before the files are written.
 */
public class PackWriter {

    /**
     * Stored in the adc file as node 0 and node 1.
     */
    static final String SERVER_URL = "http://localhost:8765/";
    static final String APP_ID = "solitaire";

    static final Path OUT = Path.of("src/main/resources");
    static final Path TEXTS = Path.of("tools/texts.txt");

    /**
     * Used both as the count of fixed ids and the count of slots. An id of 176 or more makes put
     * throw ArrayIndexOutOfBoundsException.
     */
    static final int IDS = 176;
    /**
     * The kind decides each id's header entry. Ids never put keep kind 0 (raw) and a null slot.
     */
    static final int KIND_RAW = 0, KIND_IMAGE = 1, KIND_STRING = 5;

    static final String FONT_FAMILY = "DejaVu Sans";
    /**
     * Every glyph bitmap has this many rows. With a baseline of 8, three rows are left below it.
     */
    static final int FONT_HEIGHT = 11;   // MultiTapField: box 15, textY 2 = 15 - height - 2
    static final int FONT_SIZE = 9;
    static final int FONT_BASELINE = 8;

    // suit 0..3 = spades, hearts, clubs, diamonds; the rules take card / 13 % 2 == 1 as red
    static final String SUITS = "\u2660\u2665\u2663\u2666";
    /**
     * cardFaces takes rank cells from index col - 2, so columns 2..14 hold A..K.
     */
    static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

    static final Color CLEAR = new Color(0, 0, 0, 0);
    static final Color BLACK = new Color(0x000000);
    static final Color WHITE = new Color(0xFFFFFF);
    static final Color RED = new Color(0xD00000);
    static final Color CARD_BORDER = new Color(0x303030);
    static final Color CARD_BACK = new Color(0x2050A0);
    static final Color CARD_BACK_LINE = new Color(0x90B0E0);
    static final Color FELT = new Color(0x1E7A34);
    static final Color FELT_DARK = new Color(0x16602A);
    static final Color WOOD = new Color(0x6B4423);
    static final Color PANEL = new Color(0x283040);
    static final Color PANEL_LINE = new Color(0x8090B0);
    static final Color BUTTON = new Color(0x44587A);
    static final Color YELLOW = new Color(0xFFD020);
    static final Color GREY = new Color(0x808080);

    /**
     * Indexed by id. null means an empty slot, written with length 0.
     */
    static final byte[][] data = new byte[IDS][];
    static final int[] kinds = new int[IDS];

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is used, so fonts and images work without a display.
        System.setProperty("java.awt.headless", "true");
        // Java's Font maps an unknown family to a logical font, so a different family name shows
        // the font is missing. The run stops rather than producing other glyphs.
        if (!new Font(FONT_FAMILY, Font.PLAIN, FONT_SIZE).getFamily().equals(FONT_FAMILY))
            throw new IllegalStateException("font not installed: " + FONT_FAMILY);

        // Lines are joined with no trailing newline. 40 lines give 39 newlines, which the loader's
        // newline count + 1 turns back into 40 strings.
        String texts = String.join("\n", Files.readAllLines(TEXTS, StandardCharsets.UTF_8));
        String language = "English";

        // fonts, texts
        put(0, KIND_RAW, font(Font.PLAIN, texts + language));
        // Both fonts cover printable ASCII plus every character of the texts and the language
        // name.
        put(1, KIND_RAW, font(Font.BOLD, texts + language));
        // Id 2 is the text table, stored as UTF-8; header() gives it its own language-dependent
        // entry.
        put(2, KIND_STRING, texts.getBytes(StandardCharsets.UTF_8));
        put(11, KIND_STRING, language.getBytes(StandardCharsets.UTF_8));

        // in-game menu: soft-key bar, panel, buttons, selection frame, icons
        image(18, panel(240, 33, PANEL, PANEL_LINE));
        image(157, panel(240, 61, PANEL, PANEL_LINE));
        image(105, panel(37, 35, BUTTON, PANEL_LINE));
        // One image holding both blink frames side by side.
        image(132, selectionFrames());
        image(85, triangle(31, 29, new Color(0x30C040), true));    // resume
        image(158, triangle(31, 29, new Color(0xFF9020), false));  // undo
        image(159, triangle(31, 29, GREY, false));                 // undo, disabled
        image(86, ring(31, 29, new Color(0x40A0FF)));              // restart
        image(92, cross(31, 29, new Color(0xFF4040)));             // exit

        // demo page arrows, pointer, markers, hint arrows
        image(96, triangle(8, 11, YELLOW, false));
        image(98, triangle(8, 11, YELLOW, true));
        image(137, pointer());
        image(138, ring(21, 31, new Color(0x80FF80)));             // stock can be redealt
        image(139, cross(21, 31, new Color(0xFF6060)));            // no redeal
        // Two sizes of the three-frame bouncing arrow.
        image(140, arrowFrames(19, 25));
        image(141, arrowFrames(15, 22));
        image(142, outline(22, 32, WHITE));

        // cards: 133/134 normal, 135/136 small (Spider)
        image(133, cardFrames(27, 39));
        // Normal index sheet: cells of 12x10 under a 21x16 picture row, plus the rotated rows.
        // That gives 15 * 12 = 180 px by 16 + 4 * 10 = 56 px.
        image(134, cardFaces(21, 16, 12, 10, true, 10, 11));
        image(135, cardFrames(22, 32));
        // Small Spider sheet, without rotated rows: 15 * 11 = 165 px by 17 + 2 * 11 = 39 px.
        image(136, cardFaces(20, 17, 11, 11, false, 10, 11));

        // end-of-game banners
        image(143, banner("YOU", "WIN", YELLOW));
        image(144, banner("GAME", "OVER", new Color(0xFF5050)));

        // frame bars, backgrounds and tiles
        image(145, panel(240, 4, WOOD, null));
        image(146, panel(4, 312, WOOD, null));
        image(147, panel(4, 312, WOOD, null));
        image(148, panel(240, 4, WOOD, null));
        image(149, panel(232, 47, FELT_DARK, null));  // Klondike top
        image(150, panel(232, 5, FELT, null));        // Klondike tile
        image(151, panel(232, 5, FELT, null));        // FreeCell tile
        image(152, panel(232, 44, FELT_DARK, null));  // FreeCell top
        image(153, panel(232, 38, FELT_DARK, null));  // Spider top
        image(154, panel(232, 5, FELT, null));        // Spider tile
        image(155, panel(232, 312, FELT, null));      // Golf
        image(156, panel(232, 312, FELT, null));      // Pyramid

        put(76, KIND_RAW, sine());
        // Ids 165..175 hold tracks 0..10; the last id, 175, is IDS - 1.
        for (int i = 0; i < 11; i++)
            put(165 + i, KIND_RAW, midi(i));

        Files.createDirectories(OUT);
        Files.write(OUT.resolve("header"), header());
        Files.write(OUT.resolve("0"), packedFile());
        Files.write(OUT.resolve("adc"), adc());
        System.out.println("wrote " + OUT.resolve("header") + ", " + OUT.resolve("0") + ", " + OUT.resolve("adc"));
    }

    static void put(int id, int kind, byte[] bytes) {
        kinds[id] = kind;
        data[id] = bytes;
    }

    static void image(int id, BufferedImage image) throws IOException {
        put(id, KIND_IMAGE, png(image));
    }

    // ---- header, packed file, adc ----

    static byte[] header() throws IOException {
        // Entries follow one per id, in id order, and are 1, 2 or 4 bytes long, so a reader can
        // only walk them in sequence.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(IDS);        // fixed ids
        out.writeInt(IDS);        // slots
        out.writeByte(1);         // one radix (language) ...
        out.writeByte(1);         // ... with one value
        for (int id = 0; id < IDS; id++) {
            if (id == 2) {        // text table: kind 5, depends on the language, identity mapping
                out.write(new byte[] {7, KIND_STRING, 1, 0});
            } else if (kinds[id] != KIND_RAW) {
                // Other non-raw kinds take two bytes, 1 and then the kind. Raw ids take a single
                // 0.
                out.write(new byte[] {1, (byte) kinds[id]});
            } else {
                out.writeByte(0);
            }
        }
        out.writeShort(1);        // one packed file holding all slots
        // The name of the single packed file, which main writes as "0" in OUT, followed by its
        // slot count.
        out.writeUTF("/0");
        out.writeInt(IDS);
        return bytes.toByteArray();
    }

    /**
     * Slots go in id order, each as a 4-byte big-endian length and its bytes. An empty slot is
     * just 00 00 00 00, so the position of every later slot still follows from the lengths.
     */
    static byte[] packedFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int id = 0; id < IDS; id++) {
            byte[] slot = data[id] == null ? new byte[0] : data[id];
            out.writeInt(slot.length);
            out.write(slot);
        }
        return bytes.toByteArray();
    }

    // Seed 0 makes NetworkClient's scrambling key 0, so the body is stored plain.
    static byte[] adc() throws IOException {
        // The plain body is a run of nodes. The CRC below covers this body only, not the header
        // ints.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream nodes = new DataOutputStream(body);
        node(nodes, 0, SERVER_URL);
        node(nodes, 1, APP_ID);
        byte[] raw = body.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(raw);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);          // seed
        out.writeInt(125);        // multiplier
        out.writeInt(2796203);    // modulus (must not be 0)
        // Layout: seed, multiplier and modulus, then body length, body and CRC.
        out.writeInt(raw.length);
        out.write(raw);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /**
     * The payload is writeUTF output, so it carries its own 2-byte length. "solitaire" gives an
     * 11-byte payload and a 15-byte node.
     */
    static void node(DataOutputStream out, int id, String text) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        new DataOutputStream(payload).writeUTF(text);
        out.writeShort(id);
        out.writeShort(payload.size());
        payload.writeTo(out);
    }

    // ---- raw data ----

    static byte[] sine() {
        // One signed sine cycle over 256 samples with amplitude 127: index 0 gives 0, 64 gives 127
        // and 192 gives -127.
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++)
            table[i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / 256));
        return table;
    }

    // Format 0, 96 ticks per quarter note. Track 0 is 5 s of silence (music loop),
    // the others one note of 0.25 s.
    static final int[] EFFECT_NOTES = {0, 45, 67, 64, 72, 76, 60, 69, 79, 84, 40};

    /**
     * Track 0: a delta of 0x87 0x40 is 7 * 128 + 64 = 960 ticks, ten quarter notes or 5 s at the
     * MIDI default of 120 bpm, then end of track. Other tracks: note on at velocity 0x60, note off
     * after 0x30 = 48 ticks (0.25 s), then end of track.
     */
    static byte[] midi(int track) {
        byte[] events = track == 0
                ? new byte[] {(byte) 0x87, 0x40, (byte) 0xFF, 0x2F, 0x00}
                : new byte[] {0x00, (byte) 0x90, (byte) EFFECT_NOTES[track], 0x60,
                              0x30, (byte) 0x80, (byte) EFFECT_NOTES[track], 0x00,
                              0x00, (byte) 0xFF, 0x2F, 0x00};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writes to a ByteArrayOutputStream do not fail, so the checked exception is only rethrown
        // unchecked to keep midi free of throws.
        try {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);    // format 0
            out.writeShort(1);    // one track
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(events.length);
            out.write(events);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    // ---- bitmap font (BitmapFont.read) ----

    static byte[] font(int style, String text) throws IOException {
        // The TreeSet keeps characters sorted and distinct. Control characters such as the
        // newlines of the texts are left out.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 0x20; c <= 0x7E; c++)
            chars.add(c);
        for (char c : text.toCharArray())
            if (c >= 0x20)
                chars.add(c);

        Font font = new Font(FONT_FAMILY, style, FONT_SIZE);
        ByteArrayOutputStream advances = new ByteArrayOutputStream();
        ByteArrayOutputStream bitmaps = new ByteArrayOutputStream();
        StringBuilder list = new StringBuilder();
        for (char c : chars) {
            // Each glyph is drawn on a 32-px-wide canvas, so only 32 columns are scanned.
            BufferedImage glyph = new BufferedImage(32, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(glyph);
            g.setFont(font);
            g.setColor(WHITE);
            g.drawString(String.valueOf(c), 0, FONT_BASELINE);
            int advance = g.getFontMetrics().charWidth(c);
            g.dispose();
            // keep a clear column right of the glyph for the drop shadow
            for (int y = 0; y < FONT_HEIGHT; y++)
                for (int x = 0; x < glyph.getWidth(); x++)
                    if (isSet(glyph, x, y))
                        advance = Math.max(advance, x + 2);

            // Bits run row by row across advance columns, most significant bit first. With advance
            // 7, 77 bits fill 10 bytes, and pixel (3, 1) is bit 10: byte 1, mask 0x20.
            byte[] bits = new byte[(advance * FONT_HEIGHT + 7) / 8];
            for (int y = 0; y < FONT_HEIGHT; y++)
                for (int x = 0; x < advance; x++)
                    if (isSet(glyph, x, y)) {
                        int bit = y * advance + x;
                        bits[bit >> 3] |= 0x80 >> (bit & 7);
                    }
            // Only the low 8 bits of the advance are written.
            advances.write(advance);
            bitmaps.write(bits);
            list.append(c);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: 10 zero bytes, height, character count, a zero byte, then all advances, all
        // bitmaps and the character list. The i-th advance and bitmap belong to the i-th character
        // of the list.
        out.write(new byte[10]);
        out.writeByte(FONT_HEIGHT);
        out.writeShort(chars.size());
        out.writeByte(0);
        advances.writeTo(out);
        bitmaps.writeTo(out);
        out.writeUTF(list.toString());   // sorted, no duplicates
        return bytes.toByteArray();
    }

    static boolean isSet(BufferedImage image, int x, int y) {
        // Alpha of 128 or more counts as ink.
        return (image.getRGB(x, y) >>> 24) >= 128;
    }

    // ---- pictures ----

    static Graphics2D graphics(BufferedImage image) {
        // With antialiasing off, edges add no blended colours, which helps keep each image within
        // the 256-entry palette png() enforces.
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    // filled rectangle with an optional 1-px border
    static BufferedImage panel(int w, int h, Color fill, Color border) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image);
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        if (border != null) {
            g.setColor(border);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        return image;
    }

    static BufferedImage outline(int w, int h, Color color) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image);
        g.setColor(color);
        g.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
        g.dispose();
        return image;
    }

    static BufferedImage triangle(int w, int h, Color color, boolean right) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image);
        // For the 31x29 right-pointing icon, m = 7 gives the points (7,3), (23,14) and (7,25). The
        // 8-wide arrows use no margin.
        int m = w > 10 ? 7 : 0;   // margin for the 31x29 icons
        Polygon p = right
                ? new Polygon(new int[] {m, w - 1 - m, m}, new int[] {m / 2, h / 2, h - 1 - m / 2}, 3)
                : new Polygon(new int[] {w - 1 - m, m, w - 1 - m}, new int[] {m / 2, h / 2, h - 1 - m / 2}, 3);
        g.setColor(color);
        g.fillPolygon(p);
        g.dispose();
        return image;
    }

    static BufferedImage ring(int w, int h, Color color) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image);
        // For a 31x29 icon, d = 21 and the circle's box starts at (5, 4).
        int d = Math.min(w, h) - 8;
        g.setColor(color);
        g.setStroke(new BasicStroke(3));
        g.drawOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        return image;
    }

    static BufferedImage cross(int w, int h, Color color) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image);
        // For a 31x29 icon, d = 19, and the lines run from (6, 5) to (25, 24) and across.
        int d = Math.min(w, h) - 10;
        int x = (w - d) / 2, y = (h - d) / 2;
        g.setColor(color);
        g.setStroke(new BasicStroke(3));
        g.drawLine(x, y, x + d, y + d);
        g.drawLine(x + d, y, x, y + d);
        g.dispose();
        return image;
    }

    // two 39x37 frames side by side (the menu blinks between them)
    static BufferedImage selectionFrames() {
        // Each frame is a 2-px outline made of two nested rectangles: yellow in the left half,
        // white in the right.
        BufferedImage image = canvas(78, 37);
        Graphics2D g = graphics(image);
        g.setColor(YELLOW);
        g.drawRect(0, 0, 38, 36);
        g.drawRect(1, 1, 36, 34);
        g.setColor(WHITE);
        g.drawRect(39, 0, 38, 36);
        g.drawRect(40, 1, 36, 34);
        g.dispose();
        return image;
    }

    // an arrow head with its top-left corner at the card centre
    static BufferedImage pointer() {
        BufferedImage image = canvas(16, 20);
        Graphics2D g = graphics(image);
        Polygon p = new Polygon(new int[] {0, 0, 4, 7, 9, 7, 12}, new int[] {0, 16, 12, 19, 18, 11, 11}, 7);
        g.setColor(WHITE);
        g.fillPolygon(p);
        g.setColor(BLACK);
        g.drawPolygon(p);
        g.dispose();
        return image;
    }

    // three frames stacked vertically: a down arrow 0, 2 and 4 px lower
    static BufferedImage arrowFrames(int w, int h) {
        // Frame f's cell starts at f * h, and the arrow sits 2f px lower inside it. For w = 19 and
        // h = 25, frame 1 starts at y = 27 and its tip is at y = 46. Frame 2 ends at 3h - 2, still
        // inside the image.
        BufferedImage image = canvas(w, 3 * h);
        Graphics2D g = graphics(image);
        for (int f = 0; f < 3; f++) {
            int y = f * h + 2 * f;
            int mid = w / 2;
            Polygon p = new Polygon(new int[] {mid - 3, mid + 3, mid + 3, w - 2, mid, 1, mid - 3},
                    new int[] {y, y, y + h - 14, y + h - 14, y + h - 6, y + h - 14, y + h - 14}, 7);
            g.setColor(YELLOW);
            g.fillPolygon(p);
            g.setColor(BLACK);
            g.drawPolygon(p);
        }
        g.dispose();
        return image;
    }

    // face (white) on top, back (blue) below; 1-px dark border, corner pixels left transparent
    static BufferedImage cardFrames(int w, int h) {
        // The face occupies y 0..h-1 and the back h..2h-1. The border lines stop one pixel short
        // of each corner, so the four corner pixels stay clear.
        BufferedImage image = canvas(w, 2 * h);
        Graphics2D g = graphics(image);
        for (int y = 0; y < 2 * h; y += h) {
            g.setColor(y == 0 ? WHITE : CARD_BACK);
            g.fillRect(1, y + 1, w - 2, h - 2);
            g.setColor(CARD_BORDER);
            g.drawLine(1, y, w - 2, y);
            g.drawLine(1, y + h - 1, w - 2, y + h - 1);
            g.drawLine(0, y + 1, 0, y + h - 2);
            g.drawLine(w - 1, y + 1, w - 1, y + h - 2);
        }
        g.setColor(CARD_BACK_LINE);
        g.drawRect(2, h + 2, w - 5, h - 5);
        g.dispose();
        return image;
    }

    // Index sheet for drawCard: a row of 7 blank picture cells (pw x ph), then per colour row
    // (0 = suits 0 and 2, black; 1 = suits 1 and 3, red) the cells [suit r | suit r+2 | A 2 .. 10 J Q K].
    // With rotated set, the same two rows follow turned by 180 degrees (bottom corner of the card).
    static BufferedImage cardFaces(int pw, int ph, int cw, int ch, boolean rotated, int rankSize, int suitSize) {
        // A suit cell takes character row + 2 * col: row 0 gives spades (0) and clubs (2), row 1
        // gives hearts (1) and diamonds (3). The picture row at the top is left transparent.
        BufferedImage image = canvas(15 * cw, ph + (rotated ? 4 : 2) * ch);
        Font rankFont = new Font(FONT_FAMILY, Font.BOLD, rankSize);
        Font suitFont = new Font(FONT_FAMILY, Font.PLAIN, suitSize);
        for (int row = 0; row < 2; row++) {
            Color color = row == 0 ? BLACK : RED;
            for (int col = 0; col < 15; col++) {
                BufferedImage cell = col < 2
                        ? cell(String.valueOf(SUITS.charAt(row + 2 * col)), suitFont, color, cw, ch)
                        : cell(RANKS[col - 2], rankFont, color, cw, ch);
                copy(cell, image, col * cw, ph + row * ch, false);
                if (rotated)
                    copy(cell, image, col * cw, ph + (2 + row) * ch, true);
            }
        }
        return image;
    }

    // text centred in a w x h cell, squeezed horizontally if it is too wide
    static BufferedImage cell(String text, Font font, Color color, int w, int h) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image);
        GlyphVector glyphs = font.createGlyphVector(g.getFontRenderContext(), text);
        Rectangle box = glyphs.getPixelBounds(g.getFontRenderContext(), 0, 0);
        // The glyph is squeezed only when its ink is wider than w - 1. A 22-px-wide box in a 12-px
        // cell gives scale 0.5.
        double scale = Math.min(1.0, (w - 1) / (double) box.width);
        g.scale(scale, 1);
        g.setColor(color);
        // x is computed in the squeezed space (w / scale), and box.x and box.y cancel the ink's
        // offset from the origin, so the ink lands centred in the cell.
        g.drawGlyphVector(glyphs, (float) ((w / scale - box.width) / 2 - box.x), (h - box.height) / 2 - box.y);
        g.dispose();
        return image;
    }

    /**
     * With turn set, each pixel comes from the mirrored position on both axes, which is a
     * 180-degree rotation.
     */
    static void copy(BufferedImage from, BufferedImage to, int x, int y, boolean turn) {
        int w = from.getWidth(), h = from.getHeight();
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                to.setRGB(x + i, y + j, turn ? from.getRGB(w - 1 - i, h - 1 - j) : from.getRGB(i, j));
    }

    static BufferedImage banner(String line1, String line2, Color color) {
        // 108x142 is the area Ui.drawBanner clips to.
        BufferedImage image = panel(108, 142, PANEL, PANEL_LINE);
        Font font = new Font(FONT_FAMILY, Font.BOLD, 20);
        Graphics2D g = graphics(image);
        g.drawImage(cell(line1, font, color, 106, 30), 1, 40, null);
        g.drawImage(cell(line2, font, color, 106, 30), 1, 72, null);
        g.dispose();
        return image;
    }

    // ---- PNG, always indexed (colour type 3) so Game.tintPalette finds a PLTE chunk ----

    static byte[] png(BufferedImage image) throws IOException {
        // Palette entries are numbered in the order colours first appear. Every fully transparent
        // pixel is mapped to 0, so all of them share one entry.
        int w = image.getWidth(), h = image.getHeight();
        List<Integer> palette = new ArrayList<>();
        Map<Integer, Integer> indexOf = new HashMap<>();
        // The array starts zeroed, so each row's filter byte is already 0 (no filter).
        byte[] rows = new byte[h * (w + 1)];   // filter byte 0, then one index per pixel
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                if (argb >>> 24 == 0)
                    argb = 0;
                Integer index = indexOf.get(argb);
                if (index == null) {
                    index = palette.size();
                    palette.add(argb);
                    indexOf.put(argb, index);
                }
                // Indexes up to 255 fit in a byte. The size check after the loop rejects larger
                // palettes.
                rows[y * (w + 1) + 1 + x] = (byte) (int) index;
            }
        // Adding one black entry makes 113 entries, a PLTE of 339 bytes.
        if (palette.size() == 112)   // a PLTE length of 0x150 would hide the chunk from tintPalette
            palette.add(0xFF000000);
        if (palette.size() > 256)
            throw new IllegalStateException("more than 256 colours");

        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        ByteArrayOutputStream trns = new ByteArrayOutputStream();
        boolean transparent = false;
        // The shifts keep the low 8 bits of each channel. tRNS gets one alpha per entry and is
        // written only when some entry is not opaque.
        for (int argb : palette) {
            plte.write(argb >> 16);
            plte.write(argb >> 8);
            plte.write(argb);
            trns.write(argb >>> 24);
            transparent |= argb >>> 24 != 255;
        }

        // Deflater's default zlib wrapping is the compressed form PNG's IDAT expects. The loop
        // drains output until the stream is finished.
        Deflater deflater = new Deflater(9);
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
            idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(w);
        header.writeInt(h);
        header.write(new byte[] {8, 3, 0, 0, 0});   // 8 bits, indexed, deflate, no filter, no interlace

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed 8-byte PNG signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", plte.toByteArray());
        if (transparent)
            chunk(out, "tRNS", trns.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Each chunk is length, type, body, then a CRC over the type and body but not the length.
     */
    static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
