/**
 * Builds a complete PNG file in memory from ARGB pixels, as 8-bit RGB or RGBA with the image data
 * stored in uncompressed deflate blocks inside a zlib stream. encode sizes the array up front,
 * then fills the header chunk, the pixel bytes and the Adler-32 trailer. After each chunk it calls
 * writeChunkCrc, which relies on computeCrc and the CRC table built in the static initializer. The
 * same static block seeds a simple multiplicative random generator exposed through nextRandom.
 */
public abstract class PngEncoder implements StatusCodes {
    public static int seed;
    public static byte[] paletteType = new byte[] {
            (byte)80, (byte)76, (byte)84, (byte)69};
    public static int[] crcTable = new int[256];

    static {
        // Reseeds from the clock until the first nextRandom result is not negative; that call also
        // advances the seed.
        do {
            seed = (int) System.currentTimeMillis();
        } while (nextRandom() < 0);

        int value;

        // Fills the table for the reflected bitwise CRC used on PNG chunks, passing each index
        // through eight shift-and-xor rounds.
        for (int index = 256; --index >= 0; crcTable[index] = value) {
            value = index;
            int bit = 8;

            while (--bit >= 0) {
                value = (value & 1) != 0 ? -306674912 ^ value >>> 1 : value >>> 1;
            }
        }

    }

    public static int nextRandom() {
        return Math.abs(seed = seed * 125 % 2796203) - 1;
    }

    public static int nextRandom(int bound) {
        // The remainder keeps the sign of the result from nextRandom.
        return nextRandom() % bound;
    }

    public static byte[] encode(int[] pixels, int width, boolean hasAlpha) {
        // PNG signature and IHDR chunk header, followed by the IEND chunk
        byte[] template = new byte[] {
                (byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10,
                (byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82,
                (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68,
                (byte)-82, (byte)66, (byte)96, (byte)-126};
        int pixelIndex = 0;
        // Height comes from the array length, so the array must hold whole rows.
        int height = pixels.length / width;
        int bytesPerPixel = hasAlpha ? 4 : 3;
        // A stored deflate block holds at most 65535 bytes, so each block carries whole rows plus
        // their filter bytes; for example, width 240 with alpha gives 961-byte rows and 68 rows
        // per block.
        int rowsPerBlock = 65535 / (width * bytesPerPixel + 1);
        int blockCount = (height - 1) / rowsPerBlock + 1;
        // Each block adds 5 header bytes, and the 6 covers the two zlib header bytes and the
        // four-byte Adler-32; with height 100 that is 2 blocks and 96100 + 10 + 6 = 96116 bytes.
        int dataLength = height * (width * bytesPerPixel + 1) + blockCount * 5 + 6;
        // The 57 extra bytes are the signature, the IHDR chunk with its length, type and CRC, the
        // IDAT length, type and CRC, and the 12-byte IEND chunk.
        byte[] png = new byte[57 + dataLength];
        System.arraycopy(template, 0, png, 0, 16);
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        // Sets bit depth 8 and color type 6 (RGBA) or 2 (RGB), followed by zero compression,
        // filter and interlace methods.
        png[24] = 8;
        png[25] = (byte) (hasAlpha ? 6 : 2);
        png[26] = 0;
        png[27] = 0;
        png[28] = 0;
        // The CRC covers the chunk type and the 13 data bytes at offsets 12 to 28 and is written
        // at 29, leaving pos at 33 for the IDAT length.
        int pos = writeChunkCrc(png, 12, 29);
        png[pos++] = (byte) (dataLength >> 24);
        png[pos++] = (byte) (dataLength >> 16);
        png[pos++] = (byte) (dataLength >> 8);
        png[pos++] = (byte) dataLength;
        int idatStart = pos;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        // zlib header
        png[pos++] = 120;
        png[pos++] = 1;
        int adlerA = 1;
        int adlerB = 0;

        // uncompressed deflate blocks of whole rows
        while (--blockCount >= 0) {
            // Blocks are counted down, so only the last one gets the final-block flag; each block
            // is marked as stored.
            png[pos++] = (byte) (blockCount == 0 ? 1 : 0);
            int rows;
            int blockLength = (rows = height > rowsPerBlock ? rowsPerBlock : height) * (width * bytesPerPixel + 1);
            height -= rows;
            // LEN is written little-endian, followed by its ones' complement NLEN.
            png[pos++] = (byte) blockLength;
            png[pos++] = (byte) (blockLength >> 8);
            png[pos++] = (byte) ~blockLength;
            png[pos++] = (byte) (~blockLength >> 8);

            while (--rows >= 0) {
                // filter type byte stays 0
                pos++;
                int column = width;

                while (--column >= 0) {
                    int pixel = pixels[pixelIndex++];
                    // Each ARGB int is split into R, G and B, with alpha written last as PNG
                    // expects.
                    png[pos++] = (byte) (pixel >> 16);
                    png[pos++] = (byte) (pixel >> 8);
                    png[pos++] = (byte) pixel;
                    if (hasAlpha) {
                        png[pos++] = (byte) (pixel >> 24);
                    }
                }
            }

            // Walks back over the bytes just written, oldest first, and folds them into the
            // Adler-32 sums modulo 65521, filter bytes included.
            while (blockLength > 0) {
                int remaining = blockLength;
                blockLength = remaining - 1;
                adlerA = (adlerA + (png[pos - remaining] & 255)) % 65521;
                adlerB = (adlerB + adlerA) % 65521;
            }
        }

        // The Adler-32 value is stored big-endian with the B sum first.
        png[pos++] = (byte) (adlerB >> 8);
        png[pos++] = (byte) adlerB;
        png[pos++] = (byte) (adlerA >> 8);
        png[pos++] = (byte) adlerA;
        // Writes the CRC over the IDAT type and data, then copies the template's last 12 bytes
        // after it to append the IEND chunk.
        System.arraycopy(template, 16, png, writeChunkCrc(png, idatStart, pos), 12);
        return png;
    }

    private static int computeCrc(byte[] data, int offset, int length) {
        int crc = -1;

        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        }

        return crc ^ -1;
    }

    /**
     * Continues an existing CRC over a whole array; passing 0 gives the same result as computeCrc
     * from scratch, since 0 ^ -1 is computeCrc's starting value.
     */
    public static int updateCrc(byte[] data, int crc) {
        int value = crc ^ -1;
        int index = -1;
        int length = data.length;

        while (++index < length) {
            value = crcTable[(value ^ data[index]) & 255] ^ value >>> 8;
        }

        return value ^ -1;
    }

    /**
     * Writes the big-endian CRC of data from start up to end at index end and returns the index
     * just after it.
     */
    private static int writeChunkCrc(byte[] data, int start, int end) {
        int crc = computeCrc(data, start, end - start);
        data[end++] = (byte) (crc >> 24);
        data[end++] = (byte) (crc >> 16);
        data[end++] = (byte) (crc >> 8);
        data[end++] = (byte) crc;
        return end;
    }
}
