import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements MaskConstants,
Runnable{
    public static int frameCount;
    public static int[] cursorPos;
    public static int[] lastPos;
    public static boolean dirty;
    static byte[] animBytes;
    public static int activeIndex;
    public static  String currentText;
    public static int cursorSize;
    public static  int glSWidth;
    public static  int[][] bubbles;
    static byte[] spriteSizes;
    static PlayerStats[] actorList;
    static PlayerStats[] sprites3;
    static PlayerStats player;
    static PlayerStats activeSprite;
    static int[][] tileGrid;
    public static int glX1;
    public static int glY1;
    public static int glX2;
    public static String statusText;
    public static Image[] images;
    public static Sprite[] sprites;
    public static long lastTickTime;
    public static short tickStep;
    public static String[] labels;
    public static String[] menuTitles;
    public static Graphics screenGraphics=null;
    static long lastTime;
    static Display display;
    static MIDlet midlet;
    static Game instance;
    static int flagBits2;
    static int pendingBits;
    private static Hashtable settings;
    private static Hashtable cache;
    // fixed-point unit used for rounding
    static final int halfUnit = 1 << 8;
    static Random random;
    private static String currentPath;
    private static InputStream reader;
    private static int loadMode;
    private static byte[] memoryData;
    private static int memoryOffset;
    private static int readPos;
    private static short entryCount2;
    private static int[] recordOffsets;
    private static short entryTotal;
    private static short[] segmentStarts;
    private static int segmentIndex;
    static int currentByte;
    private static boolean needsRefresh;
    private static byte[] skipBuffer;
    static byte[][] chunks;
    private static int bytesRead;
    static String charset;
    private static int[] slotIndex;
    private static byte[][] slotData;
    static int[] slotLength;
    private static int[][] slotOffsets;
    private static String label0;
    private static String label1;
    private static String label2;
    private static String label3;
    private static String label4;
    private static String label5;
    private static String label6;
    private static String label7;
    private static String label8;
    private static String label9;
    private static String label10;
    private static String label11;
    private static String label12;
    private static String label13;
    private static String label14;
    private static RecordStore recordStore;
    private static int paletteValue;
    private static int[] paletteRow;
    static int flagBits3;
    static boolean flipped;
    static int cropX;
    static int cropY;
    static int pendingA;
    static int pendingB;

    private static int highestSetBit() {
        // Only bits 0 to 23 are examined. Higher bits alone give -1.
        if (pendingBits == 0) return -1;
        for (int bit = 24; bit-- > 0; ) {
            if ((pendingBits & (1 << bit)) != 0) return bit;
        }
        return -1;
    }

    private static boolean isFlagSet(int bitIndex) {
        return (flagBits2 & (1 << bitIndex)) != 0;
    }

    public static boolean isBitSet(int index) {
        return ((pendingBits >> index) & 1) != 0;
    }

    static final int roundToPixel(int fpVal) {
        // 8.8 fixed point rounded to the nearest integer: 384 (1.5) gives (384 + 128) >> 8 = 2.
        return (fpVal + (halfUnit >> 1)) >> 8;
    }

    private static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    static int randomRange(int lo, int hi) {
        // The result is in [lo, hi) when hi > lo. Equal bounds return hi.
        if (hi != lo) {
            int i;
            if ((i = random.nextInt()) < 0) i *= -1;
            return lo + i % (hi - lo);
        } else {
            return hi;
        }
    }

    private static int multiplyFixed(int a, int b) {
        // The product carries 16 fraction bits. Half a unit is added before shifting back to 8
        // bits: 512 * 384 (2.0 * 1.5) gives 768 (3.0).
        long r = (long)a * (long)b;
        r += halfUnit >> 1;
        return (int) (r >> 8);
    }

    static int divideFixed(int a, int b) {
        // The quotient is formed with 9 fraction bits, and adding 1 before the final shift rounds
        // it: 768 / 512 (3.0 / 2.0) gives 769 >> 1 = 384 (1.5).
        return ((int) (((long) a << 8 << 1) / b + 1L) >> 1);
    }

    private static InputStream openResource(String url){
        InputStream in;
        in = "".getClass().getResourceAsStream(url);

        return in;
    }

    /**
     * Selects plain resource loading, then opens the named archive and reads its header.
     */
    static void loadResource(String resourceName) {
        loadMode = 1;
        loadArchive(resourceName, null, 0);
    }

    private static void loadArchive(String path, byte[] data, int offset) {

        // Reloading the archive that is already open is skipped, so the stream and offset table
        // stay as they are.
        if ((currentPath != null) && path != null && path.compareTo(currentPath) == 0) return;

        closeStream();

        currentPath = path;
        memoryData = data;
        memoryOffset = offset;

        reader = openInputStream(currentPath);

        // Archive header, all little-endian: the total entry count, the segment count, then the
        // first entry number of each segment.
        entryCount2 = (short) readUnsignedShort();

        entryTotal = (short) readUnsignedShort();
        segmentStarts = new short[entryTotal];

        for (int i = 0; i < entryTotal; i++) {
            segmentStarts[i] = (short) readUnsignedShort();
        }
        segmentIndex = 0;
        // The offset table of segment 0 follows the header directly in the same stream.
        readSegmentTable();
    }

    private static InputStream openInputStream(String name) {

        InputStream temp = null;

        // Mode 3 reads the in-memory buffer from memoryOffset to its end, mode 1 reads a bundled
        // resource, and any other mode yields null.
        if (loadMode == 3) {
            temp = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        } else if (loadMode != 2 && loadMode == 1) {
            temp = openResource(name);
        }

        return temp;
    }

    /**
     * Reads numEntries + 1 offsets, so entry i spans recordOffsets[i] up to recordOffsets[i + 1].
     * The last segment runs up to entryCount2 instead of up to the next segment's start.
     */
    private static void readSegmentTable() {
        int numEntries;
        if (segmentIndex == entryTotal - 1) {
            numEntries = entryCount2 - segmentStarts[segmentIndex];
        } else {
            numEntries = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        }

        recordOffsets = new int[numEntries + 1];
        for (int i = 0; i < numEntries + 1; i++) {
            recordOffsets[i] = readInt();
        }
    }

    static void closeStream() {
        closeReader();
        // The memory buffer is dropped only in mode 3, so mode 3 data has to be supplied again
        // after each close.
        if (loadMode == 3) {
            memoryData = null;
        }
    }

    private static void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception exception) {
            }
            reader = null;
        }
        // readPos is reset with the stream, because it counts bytes from the start of the current
        // stream.
        readPos = 0;
    }

    /**
     * Returns the byte length of entry `offset` minus one, with that first byte already read into
     * currentByte. An empty entry returns 0 and leaves currentByte unchanged.
     */
    static int seekEntry(int offset) {
        int i;
        // Scans down from the last segment to the one whose first entry number is not above
        // offset. Segment N > 0 lives in the resource named path + "." + N.
        for (i = entryTotal - 1; i >= 0 && segmentStarts[i] > offset; i--) {
        }

        if (segmentIndex != i) {

            segmentIndex = i;
            closeStream();
            // Segment 0 is reopened through loadResource so its header is read again and the
            // stream ends up past it. currentPath is cleared first so that the same-path check
            // does not return early.
            if (segmentIndex == 0) {
                String str = currentPath;
                currentPath = null;
                loadResource(str);
            } else {
                reader = openInputStream(currentPath + "." + segmentIndex);

                readSegmentTable();
            }
        } else if (reader == null) {
            if (segmentIndex == 0) {
                String str = currentPath;
                currentPath = null;
                loadResource(str);
            } else {
                reader = openInputStream(currentPath + "." + segmentIndex);
            }
        }

        // From here offset is local to the segment and indexes recordOffsets.
        offset -= segmentStarts[segmentIndex];

        i = recordOffsets[offset];

        int maxBytes = recordOffsets[offset + 1] - recordOffsets[offset];
        skipTo(i);
        needsRefresh = false;

        if (maxBytes > 0) {
            currentByte = readUnsignedByte() & 255;
            maxBytes--;
        }

        return maxBytes;
    }

    static byte[] readEntry(int offset) {
        int size = seekEntry(offset);

        byte[] bytes;
        readFully(bytes = new byte[size], 0, bytes.length);

        return bytes;
    }

    /**
     * An InputStream cannot move backwards. An earlier position reopens the segment, and with
     * readPos now 0 `where` is skipped as an absolute amount. A later position skips only the
     * difference.
     */
    private static void skipTo(int where) {

        if (readPos == where) return;

        if (readPos > where) {
            closeReader();
            if (segmentIndex == 0) {
                reader = openInputStream(currentPath);
            } else {
                reader = openInputStream(currentPath + "." + segmentIndex);
            }
        } else {
            where -= readPos;
        }

        skipBytes(where);
    }

    private static void skipBytes(int amount) {
        if (amount == 0) return;

        if (loadMode == 3) {
            readPos += amount;
            try {
                while (amount > 0) {
                    amount -= (int) reader.skip(amount);
                }
            } catch (Exception e) {
            }
        } else {
            // Outside mode 3, bytes are skipped by reading them into a shared 256-byte buffer.
            if (skipBuffer == null) skipBuffer = new byte[256];
            while (amount > 256) {
                readFully(skipBuffer, 0, 256);
                amount -= 256;
            }
            if (amount > 0) readFully(skipBuffer, 0, amount);
        }
    }

    static int readUnsignedByte() {
        int i = 0;
        try {
            i = reader.read();
        } catch (Exception exception) {
        }
        // readPos advances even at end of stream (read returns -1) or on an exception (0 is
        // returned).
        readPos++;
        return i;
    }

    static int readUnsignedShort() {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return readUnsignedByte() & 255 |
                (readUnsignedByte() & 255) << 8;
    }

    static int readInt() {
        return readUnsignedByte() & 255 |
                (readUnsignedByte() & 255) << 8 |
                (readUnsignedByte() & 255) << 16 |
                (readUnsignedByte() & 255) << 24;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int byteStart = offset, byteRem = length, byteLen = 0;

        try {
            while (byteRem > 0) {
                byteLen = reader.read(buffer, byteStart, byteRem);
                byteRem -= byteLen;
                byteStart += byteLen;
            }
        } catch (Exception exception) {
        }
        final int amount = length;
        // readPos advances by the full requested length, whatever the stream actually delivered.
        readPos += amount;
        return amount;
    }

    private static Object readObject(int offset) {
        seekEntry(offset);

        // readObjectTree reads from the stream directly, so bytesRead tallies what it took and is
        // added to readPos afterwards to keep later seeks correct.
        bytesRead = 0;
        Object val = readObjectTree(reader);
        readPos += bytesRead;

        return val;
    }

    static final int clipLeft(Graphics g) {
        return g.getClipX();
    }
    static final int clipTop(Graphics g) {
        return g.getClipY();
    }
    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }
    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }
    static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }
    static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
    static final boolean hasGraphics(Graphics g) {
        return (g != null);
    }
    private static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static final void drawRect(int x, int y, int w, int h) {
        screenGraphics.drawRect(x, y, w, h);
    }

    private static void drawRoundRect(int x, int y, int w, int h, int arcW,
                                      int arcH) {
        screenGraphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void fillRoundRect(int x, int y, int w, int h, int arcW,
                                      int arcH) {
        screenGraphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void drawImage(Graphics g, Image img, int x, int y,
                                  int anchor) {
        try {
            g.drawImage(img, x, y, anchor);
        } catch (Exception exception) {
            // Ignore images that fail to draw
        }
    }

    static final void drawPixels(Graphics g, int[] rgbData, int offset, int scanlength, int x,
                                 int y, int width, int height, boolean processAlpha, boolean flag, int transform) {

        if (transform != 0) {
            // Transform bit 4 swaps the dimensions, and the scanline then equals the new width.
            if ((transform & 4) != 0) {
                // rotated by 90 degrees: swap dimensions
                int temp = width;
                scanlength = width = height;
                height = temp;
            }

            rgbData = Sprite.transform(rgbData, width, height, transform);
        }

        int translateX = g.getTranslateX();

        int translateY = g.getTranslateY();

        // The translation is removed around drawRGB and the coordinates are offset by hand, then
        // the translation is put back. This gives the same on-screen position as a translated
        // call.
        g.translate( -translateX, -translateY);

        g.drawRGB(rgbData, offset, scanlength, x + translateX, y + translateY, width, height,
                processAlpha);

        g.translate(translateX, translateY);
    }

    // writes a little-endian short, returns the offset after it
    private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    private static byte byteAt(byte[] buffer, int offset) {
        return buffer[offset];
    }

    // reads a little-endian short
    static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    static void copyArray(Object src, int src_off, Object dst, int dst_off,
                          int len) throws Exception {
        System.arraycopy(src, src_off, dst, dst_off, len);
    }

    // header byte: element depth in the high nibble, bit 3 selects a 16-bit count, low bits the type
    private static Object readObjectTree(InputStream reader) {

        Object o = null;

        try {

            // Bit 3 of the header makes the count 16-bit, otherwise it is one byte. A failure
            // anywhere returns null, and a child that fails becomes a null element while its
            // parent keeps reading.
            int hdr = readStreamByte(reader), depth = hdr >> 4, type = hdr & 7;

            int n =
                    (hdr & 8) != 0 ?
                            readStreamShort(reader) : readStreamByte(reader);

            switch (type) {

                case 0:

                    byte[] ba = new byte[n];

                    for (int i = 0; i < n; i++) ba[i] = (byte) readStreamByte(reader);

                    o = ba;

                    break;

                case 1:

                    short[] sa = new short[n];

                    // Depth 0 stores each short as one signed byte, for example 0xFF becomes -1.
                    // Any other depth stores 16 bits.
                    if (depth == 0) {

                        for (int i = 0; i < n; i++)

                            sa[i] = (short) (byte) readStreamByte(reader);

                    } else {

                        for (int i = 0; i < n; i++)

                            sa[i] = (short) readStreamShort(reader);

                    }

                    o = sa;

                    break;

                case 2:

                    int[] ia = new int[n];

                    // Depth 0 stores each int as a signed byte, depth 1 as a signed short, and
                    // higher depths as 32 bits.
                    if (depth == 0) {

                        for (int i = 0; i < n; i++)

                            ia[i] = (byte) readStreamByte(reader);

                    } else if (depth == 1) {

                        for (int i = 0; i < n; i++)

                            ia[i] = (short) readStreamShort(reader);

                    } else {

                        for (int i = 0; i < n; i++)

                            ia[i] = readStreamInt(reader);

                    }

                    o = ia;

                    break;

                default:

                    // Types 3 to 7 are nested arrays whose element kind is type & 3: 0 byte, 1
                    // short, 2 or 3 int. Depth 2 builds a two-level array, any other depth a
                    // three-level one, and each element is read recursively.
                    type &= 3;

                    Object[] oa = (Object[]) (type == 0 ? depth == 2 ? (Object[]) new byte[n][] :
                            new byte[n][][] :
                            type == 1 ? depth == 2 ? (Object[]) new short[n][] :
                                    new short[n][][] :
                                    depth == 2 ? (Object[]) new int[n][] : new int[n][][]);

                    for (int i = 0; i < n; i++) {

                        oa[i] = readObjectTree(reader);

                    }

                    o = oa;

                    break;

            }

        } catch (Exception exception) {        }

        return o;

    }

    private static int readStreamByte(InputStream reader) throws Exception {

        int t = reader.read();

        // An end-of-stream -1 is not counted in bytesRead.
        if (t >= 0) ++bytesRead;

        return t;

    }

    private static int readStreamShort(InputStream reader) throws Exception {

        return readStreamByte(reader) & 0xff |

                (readStreamByte(reader) & 0xff) << 8;

    }

    private static int readStreamInt(InputStream reader) throws Exception {

        return readStreamByte(reader) & 0xff |

                (readStreamByte(reader) & 0xff) << 8 |

                (readStreamByte(reader) & 0xff) << 16 |

                (readStreamByte(reader) & 0xff) << 24;

    }

    private static int readStreamFully(InputStream reader, byte[] buff, int off,
                                       int len) {

        int i = off, rem = len, rc = 0;

        try {

            while (rem > 0) {

                rc = reader.read(buff, i, rem);

                rem -= rc;

                i += rc;

            }

        } catch (Exception e) { }

        // Adds the requested length whatever was actually read, the same as readFully.
        bytesRead += len;

        return len;

    }

    private static String getLabel(int idx) {

        switch (idx) {

            case 0:
                return label0;

            case 1:
                return label1;

            case 2:
                return label2;

            case 3:
                return label3;

            case 4:
                return label4;

            case 5:
                return label5;

            case 6:
                return label6;

            case 7:
                return label7;

            case 8:
                return label8;

            case 9:
                return label9;

            case 10:
                return label10;

            case 11:
                return label11;

            case 12:
                return label12;

            case 13:
                return label13;

            case 14:
                return label14;

            default:
                return null;

        }

    }

    /**
     * The entry holds the slot byte, a 32-bit string count capped at 512 (the span of a 9-bit text
     * index), then the end offset of each string. slotOffsets[0] stays 0, and the last offset is
     * the data size. readPos is not advanced here, and the caller closes the stream afterwards,
     * which resets it.
     */
    private static int readSlot(InputStream reader) {

        int slot_idx = 0;

        try {

            slot_idx = readStreamByte(reader);

            slotLength[slot_idx] = readStreamInt(reader);

            if (slotLength[slot_idx] > 512)    slotLength[slot_idx] = 512;

            slotOffsets[slot_idx] = new int[slotLength[slot_idx] + 1];

            for (int i = 1; i < slotLength[slot_idx] + 1; i++)  slotOffsets[slot_idx][i] = readStreamInt(reader);

            slotData[slot_idx] = new byte[slotOffsets[slot_idx][slotLength[slot_idx]]];

            readStreamFully(reader, slotData[slot_idx], 0, slotData[slot_idx].length);

        } catch (Exception e) {
            String msg = "exception during loading " + e;
        }

        return slot_idx;

    }

    private static void loadSlot(String newFilename, int slot_idx) {

        releaseSlot(slot_idx);

        loadResource(newFilename);

        // The slot number is also the archive entry number. seekEntry consumes the entry's first
        // byte into currentByte before readSlot reads the next one.
        seekEntry(slot_idx);

        if (slotIndex == null) {

            slotIndex = new int[40];

            for (int i = 0; i < 40; ++i)  slotIndex[i] = -1;

            slotData = new byte[40][];

            slotOffsets = new int[40][];

            slotLength = new int[40];

        }

        // The slot index that readSlot returns comes from the entry's data, so it can differ from
        // slot_idx. releaseSlot clears that returned index.
        slotIndex[slot_idx] = readSlot(reader);

        closeStream();

    }

    private static void tryLoadSlot(String resname, int text_idx) {

        // Does nothing until loadSlot has created the slot tables.
        if (slotIndex == null || slotData == null) return;

        loadResource(resname);

        seekEntry(text_idx);

        slotIndex[text_idx] = readSlot(reader);

        closeStream();

    }

    private static String getText(int idx) {

        // The high bits select the slot and the low 9 bits the string: idx 1029 gives slot 2,
        // string 5. An empty string or a slot that is not loaded both give null.
        int slot_idx = idx >> 9,

                text_idx = idx & 511;

        try {

            int len = slotOffsets[slot_idx][text_idx + 1] - slotOffsets[slot_idx][text_idx];

            if (len == 0) return null;

            return new String(slotData[slot_idx], slotOffsets[slot_idx][text_idx], len, charset);

        } catch (Exception e) { // an exception here means the slot isn't loaded

            return null;

        }

    }

    private static void releaseSlot(int slot_idx) {

        if (slotIndex != null) { // if the slots havent been initialised then there is no need to release

            int i = slotIndex[slot_idx];

            if (i == -1) return; // if the slot is not assigned then there is no need to release it

            slotOffsets[i] = null;

            slotData[i] = null;

            slotLength[i] = 0;

            slotIndex[slot_idx] = -1;

        }

    }

    private static String formatMessage(String text, String arg) {

        String[] args = {arg};

        return formatMessageArgs(text, args);

    }

    // replaces %s0 .. %s9 with the matching argument
    private static String formatMessageArgs(String text, String[] args) {
        // %s followed by a digit 0-9 is replaced by that argument, for example "Hi %s0!" with
        // {"Bo"} gives "Hi Bo!". A lone or trailing '%', or %s without a digit, is copied
        // unchanged. args must hold every index that is used.
        String postString = "";
        String preString = text;
        int preStart = 0;
        int argNum;
        int pos;
        pos = -1;

        pos = preString.indexOf('%');
        if (pos < 0) return text;

        pos = 0;
        do {
            pos = preString.indexOf('%', pos);
            if (pos < 0 || pos == preString.length() - 1) {  // no more args
                postString += preString.substring(preStart);  // cat location
                pos = -1;                                     // end loop
            } else if (preString.charAt(pos + 1) == 's') {
                argNum = -1;
                if (pos + 2 < preString.length()) {
                    argNum = preString.charAt(pos + 2) - '0';
                }
                if (argNum < 0 || argNum > 9) {            // invalid arg num
                    ++pos;
                } else {
                    postString += preString.substring(preStart, pos);
                    postString += args[argNum];
                    pos += 3;
                    preStart = pos;
                }
            } else {
                ++pos;
            }
        } while (pos >= 0);

        return postString;
    }

    private static boolean hasSlot(int slot_idx) {

        if (slotIndex == null) return false;

        // Only 40 slots exist, so a larger index counts as not loaded.
        if (slot_idx >= 40) return false;

        return slotIndex[slot_idx] >= 0;

    }

    private static void closeRecords() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openRecords(String recordStoreName)
            throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
    }

    private static byte[] loadRecord(String recordName) {
        return readRecord(recordName);
    }

    /**
     * Only record id 1 is used. The store is created if it is missing and is always closed again.
     * An empty store or a store error gives null.
     */
    private static byte[] readRecord(String recordStoreName) {
        byte[] data = null;
        try {
            openRecords(recordStoreName);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            // Read record exception; leave data null
            String msg = "ERROR! Failed reading from RMS: ";
            msg += e;
            data = null;
        }
        closeRecords();
        return data;
    }

    private static void saveRecord(String recordName, byte[] buff) {
        writeRecord(recordName, buff, 0, buff.length);
    }

    private static void writeRecord(String recordName, byte[] buff, int offset,
                                    int size) {
        try {
            openRecords(recordName);
            // Overwrites record 1 if it exists, otherwise adds the first record, so the store
            // never holds more than one record written here.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buff, offset, size);
            } else {
                recordStore.addRecord(buff, offset, size);
            }
        } catch (RecordStoreException e) {
        }
        closeRecords();
    }

    public static void fillPalette(int colour) {
        // The 16x16 buffer is refilled only on first use or when the colour changes. drawTiledArea
        // needs it to have been filled at least once.
        if (colour != paletteValue || paletteRow == null) {
            paletteValue = colour;
            if (paletteRow == null) paletteRow = new int[16 * 16];
            int i = 16 * 16;
            while (i > 0) {
                paletteRow[--i] = colour;
            }
        }
    }

    public static void drawTiledArea(Graphics g, int x, int y, int w, int h) {

        // The target rectangle is intersected with the current clip. An empty intersection draws
        // nothing and leaves the clip untouched.
        int clipX1 = clipLeft(g),

                clipY1 = clipTop(g),

                clipW = clipWidth(g),

                clipH = clipHeight(g),

                tiledX1 = (x > clipX1 ? x : clipX1),

                tiledY1 = (y > clipY1 ? y : clipY1),

                tiledW = (x + w < clipX1 + clipW ? x + w :

                        clipX1 + clipW) - tiledX1,

                tiledH = (y + h < clipY1 + clipH ? y + h :

                        clipY1 + clipH) - tiledY1;

        if (tiledW <= 0 || tiledH <= 0) return;

        setClipRect(g, tiledX1, tiledY1, tiledW, tiledH);

        // Areas under 256 pixels fit in the 256-entry buffer, so they are drawn as one block with
        // scanlength tiledW. For example 10x20 uses 200 entries.
        if (tiledW * tiledH < (16 * 16)) { // small area: draw it in a single call

            drawPixels(g, paletteRow, 0, tiledW, tiledX1, tiledY1, tiledW, tiledH, true,

                    true, 0);

        } else {

            int tiledX2 = tiledW + tiledX1,

                    tiledY2 = tiledH + tiledY1;

            // Larger areas are covered with 16x16 blocks. The clip set above trims blocks that
            // overhang the right or bottom edge.
            for (x = tiledX1; x < tiledX2; x += 16) {

                for (y = tiledY1; y < tiledY2; y += 16) {

                    drawPixels(g, paletteRow, 0, 16, x, y, 16, 16, true, true,

                            0);

                }

            }

        }

        // The caller's original clip is restored.
        setClipRect(g, clipX1, clipY1, clipW, clipH);

    }

    private static boolean hasPending() {
        return (pendingA != 0 || pendingB != 0);
    }

    static final int[] renderTransformed(Graphics g, int[] pix, int dataOffset,
                                         int dataScanlen, int width, int height, int transform, boolean rightToLeftY,
                                         boolean processAlpha) {

        // cropX and cropY record the drawn size after any dimension swap. The pixels are
        // transformed only when any of the masked flagBits3 bits are set, and the method always
        // returns null.
        flipped = rightToLeftY;

        cropX = width;

        cropY = height;

        if ((flagBits3 & 0xd80) != 0) {

            if ((transform & 4) != 0) {

                // need to switch dimensions
                cropX = height;

                cropY = width;

                width = cropX;

                height = cropY;

            }

            pix = Sprite.transform(pix, width, height, transform);

        }

        Sprite.renderPixels(pix, width, height);

        return null;

    }

}
