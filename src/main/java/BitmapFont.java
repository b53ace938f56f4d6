/*
 * Loads a one-bit-per-pixel bitmap font from a byte array and turns strings into ARGB images. load
 * passes a stream to read, which fills the width table, the per-glyph byte offsets, the packed
 * bitmaps and the character table. renderImage looks up each character by binary search, paints
 * set bits with a vertical color gradient and adds a one-pixel black shadow. createImage stores
 * the two gradient colors in static fields before rendering, so those fields are shared by every
 * font and must be set first. stringWidth repeats the same lookup to measure text, and the drawing
 * helpers use it for alignment.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Characters in ascending order, as the binary search in renderImage and stringWidth requires;
     * read makes glyphsCopy refer to this same array.
     */
    private char[] glyphs;
    /**
     * Per-glyph width in pixels, which is both the length of a bitmap row in bits and the
     * horizontal advance; read makes advanceBytes refer to this same array.
     */
    private byte[] advances;
    public int height = 0;
    public int leading = 0;
    /**
     * Pixels taken off each glyph's advance and added back once at the end of a string; load sets
     * it to 0.
     */
    public int spacing;
    /**
     * Gradient color components, written by createImage and read by renderImage; because they are
     * static, all fonts share them.
     */
    private static int startRed;
    private static int startGreen;
    private static int startBlue;
    private static int endRed;
    private static int endGreen;
    private static int endBlue;
    private byte[] advanceBytes;
    private byte[] bitmapBits;
    /**
     * Byte offset of each glyph's bitmap inside bitmapBits; stored as short, so every offset must
     * stay below 32768.
     */
    private short[] bitOffsets;
    private char[] glyphsCopy;

    private BitmapFont(int spacing, boolean unused) {
        this.spacing = spacing;
    }

    public static BitmapFont load(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        BitmapFont font = new BitmapFont(0, true);

        // Any exception while parsing, such as truncated data or a glyph count of zero
        // (bitOffsets[0] then has no slot), makes load return null, so callers must check the
        // result.
        try {
            font.read(in);
            return font;
        } catch (Exception e) {
            return null;
        }
    }

    private void read(DataInputStream in) throws Exception {
        StringBuffer chars = new StringBuffer();
        // skip the file header
        in.skip(10L);
        // After the skipped header the layout is: a height byte, the glyph count as an unsigned
        // short, one ignored byte, count width bytes, the packed bitmaps, then the characters as a
        // UTF string.
        this.height = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        this.bitOffsets = new short[count];
        in.readUnsignedByte();
        this.glyphs = this.glyphsCopy = new char[count];
        this.advances = this.advanceBytes = new byte[count];
        in.read(this.advanceBytes);
        this.bitOffsets[0] = 0;

        // each glyph bitmap is width * height bits, padded to whole bytes
        for(int i = 0; i < this.advanceBytes.length - 1; ++i) {
            // Offset of glyph i+1 is offset i plus width*height/8 rounded up; for example, width 5
            // and height 7 give 35 bits, 35/8 = 4 plus 1 for the remainder, so 5 bytes.
            this.bitOffsets[i + 1] = (short)(this.bitOffsets[i] + this.advanceBytes[i] * this.height / 8 + (this.advanceBytes[i] * this.height % 8 == 0 ? 0 : 1));
        }

        // Total bitmap size is the last glyph's offset plus that glyph's own rounded-up byte
        // count.
        this.bitmapBits = new byte[this.bitOffsets[count - 1] + (this.advanceBytes[count - 1] * this.height / 8 + (this.advanceBytes[count - 1] * this.height % 8 == 0 ? 0 : 1))];
        in.read(this.bitmapBits);
        chars.append(in.readUTF());

        // The UTF string must hold at least count characters, otherwise charAt throws and load
        // returns null.
        for(int i = 0; i < count; ++i) {
            this.glyphs[i] = this.glyphsCopy[i] = chars.charAt(i);
        }

        chars.delete(0, count);
    }

    public final Image createImage(String text, int startColor, int endColor) {
        // Colors are read as 0xRRGGBB; any bits above the red byte are ignored.
        startRed = startColor >> 16 & 255;
        startGreen = startColor >> 8 & 255;
        startBlue = startColor & 255;
        endRed = endColor >> 16 & 255;
        endGreen = endColor >> 8 & 255;
        endBlue = endColor & 255;
        return this.renderImage(text);
    }

    private Image renderImage(String text) {
        int length;
        // Empty text yields null rather than a zero-width image.
        if((length = text.length()) == 0) {
            return null;
        }
        int[] glyphIndices = new int[length];
        int textWidth = 0;

        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            // binary search for the glyph in the sorted character table
            int low = 0;
            int high = this.glyphs.length - 1;
            int mid = (0 + high) / 2;
            if(this.glyphs[high] == ch) {
                mid = high;
            } else if(this.glyphs[0] == ch) {
                mid = 0;
            } else {
                // When the character is not in the table, the loop stops with mid equal to low, a
                // neighbouring entry, so a glyph is still drawn instead of the call failing.
                while(high - low > 1) {
                    if(this.glyphs[mid] > ch) {
                        high = mid;
                    } else {
                        if(this.glyphs[mid] >= ch) {
                            break;
                        }

                        low = mid;
                    }

                    mid = (high + low) / 2;
                }
            }

            glyphIndices[i] = mid;
            // Each glyph advances by its width minus spacing; for example, widths 5 and 6 with
            // spacing 1 sum to 4 + 5 = 9, and adding spacing back gives a 10-pixel image, enough
            // for the second glyph drawn at x 4.
            textWidth += this.advances[mid] - this.spacing;
        }

        int imageWidth;
        int[] pixels = new int[(imageWidth = textWidth + this.spacing) * this.height];
        int x = 0;
        byte[] widthsCopy = new byte[this.advances.length];
        byte[] bitsCopy = new byte[this.bitmapBits.length];
        short[] offsetsCopy = new short[this.bitOffsets.length];
        System.arraycopy(this.advances, 0, widthsCopy, 0, this.advances.length);
        System.arraycopy(this.bitmapBits, 0, bitsCopy, 0, this.bitmapBits.length);
        System.arraycopy(this.bitOffsets, 0, offsetsCopy, 0, this.bitOffsets.length);

        // vertical gradient from the start color to the end color over the upper three fifths
        int[] rowColors = new int[this.height];
        int row = this.height;
        while(true) {
            int current = row;
            row = current - 1;
            if(current <= 0) {
                break;
            }

            // Rows below gradientRows blend linearly from the start color to the end color, and
            // later rows keep the end color; with height 10, gradientRows is 6, row 3 is halfway
            // and rows 6 to 9 use the end color.
            int gradientRows = this.height * 3 / 5;
            int step = row < gradientRows ? row : gradientRows;
            // The -16777216 term sets the top byte, so every row color is fully opaque.
            rowColors[row] = -16777216 | startRed + step * (endRed - startRed) / gradientRows << 16 | startGreen + step * (endGreen - startGreen) / gradientRows << 8 | startBlue + step * (endBlue - startBlue) / gradientRows;
        }

        for(int i = 0; i < length; ++i) {
            int glyph = glyphIndices[i];
            int y = this.height;

            while(true) {
                int currentY = y;
                y = currentY - 1;
                if(currentY <= 0) {
                    break;
                }

                // Index of this glyph row's first pixel in the output image.
                int rowStart = y * imageWidth + x;
                // Glyph bits run row after row with no padding between rows, so row y starts at
                // bit y*width of the glyph's data.
                int bit;
                // bit position of the pixel up and to the left, used for the shadow
                int shadowBit = (bit = y * widthsCopy[glyph]) - widthsCopy[glyph] - 1;
                int column = widthsCopy[glyph];

                while(true) {
                    int currentColumn = column;
                    column = currentColumn - 1;
                    if(currentColumn <= 0) {
                        break;
                    }

                    // Bits are read most significant first within each byte. A pixel whose own bit
                    // is clear becomes opaque black when the glyph pixel one row up and one column
                    // left is set, so the shadow falls one pixel below and to the right of the
                    // strokes; the column and row checks keep that lookup inside the glyph.
                    int shadow = column > 0 && y > 0 && (bitsCopy[offsetsCopy[glyph] + (shadowBit + column >> 3)] & 128 >> (shadowBit + column) % 8) != 0 ? -16777216 : 0;
                    // Set bits take the row's gradient color; clear bits with no shadow stay 0,
                    // which is fully transparent.
                    pixels[rowStart + column] = (bitsCopy[offsetsCopy[glyph] + (bit + column >> 3)] & 128 >> (bit + column) % 8) == 0 ? shadow : rowColors[y];
                }
            }

            x += widthsCopy[glyph] - this.spacing;
        }

        // Alpha processing is on so that transparent pixels let the background show through.
        return Image.createRGBImage(pixels, imageWidth, this.height, true);
    }

    /**
     * Uses the same lookup and sum as renderImage, so the result equals the width of the image
     * that call would produce; empty text gives 0.
     */
    public final int stringWidth(String text) {
        int length;
        if((length = text.length()) == 0) {
            return 0;
        } else {
            int width = 0;

            for(int i = 0; i < length; ++i) {
                char ch = text.charAt(i);
                int low = 0;
                int high = this.glyphs.length - 1;
                int mid = (0 + high) / 2;
                if(this.glyphs[high] == ch) {
                    mid = high;
                } else if(this.glyphs[0] == ch) {
                    mid = 0;
                } else {
                    while(high - low > 1) {
                        if(this.glyphs[mid] > ch) {
                            high = mid;
                        } else {
                            if(this.glyphs[mid] >= ch) {
                                break;
                            }

                            low = mid;
                        }

                        mid = (high + low) / 2;
                    }
                }

                width += this.advances[mid] - this.spacing;
            }

            return width + this.spacing;
        }
    }

    /**
     * Always renders with App.regularFont and fixed colors, and null or empty text draws nothing.
     * Alignment 1 centres the text on x and 8 right-aligns it at x, matching Graphics.HCENTER and
     * Graphics.RIGHT; any other value treats x as the left edge.
     */
    public static void drawString(Graphics g, String text, int x, int y, int alignment) {
        if (text != null && !text.equals("")) {

            if (alignment == 1) {
                x -= App.regularFont.stringWidth(text) / 2;
            } else if (alignment == 8) {
                x -= App.regularFont.stringWidth(text);
            }
            g.drawImage(App.regularFont.createImage(text, 16772458, 16760626), x, y, 0);
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, boolean highlighted) {
        if(text != null && !text.equals("")) {
            int width = 0;
            // The text is right-aligned so that it ends at x, except when x is exactly 35, where x
            // is used as the left edge.
            if(x != 35) {
                width = this.stringWidth(text);
            }

            // The highlighted flag picks the other pair of gradient colors.
            g.drawImage(this.createImage(text, highlighted?16777215:16772458, highlighted?3653083:16760626), x - width, y, 0);
        }
    }

    public final int charWidth(char ch) {
        // For a single character the spacing is subtracted and then added back, so this returns
        // that glyph's full width.
        return this.stringWidth(new StringBuffer().append("").append(ch).toString());
    }

    public final void drawRatio(Graphics g, int value, int total, int y) {
        String text = new StringBuffer().append(value).append(" / ").append(total).toString();
        // Centres the text across 240 pixels; for example, a string 40 pixels wide starts at x
        // 100.
        drawString(g, text, (240 - stringWidth(text)) / 2, y, 0);
    }
}
