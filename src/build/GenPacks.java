import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the packs that the game loads from its jar, in their plainest working form: the text
 * of text/EN.txt, blank placeholder art of the sizes the screens use, and one small room per
 * chapter. Run by the build: java src/build/GenPacks.java src/build target/classes
 *
 * A pack: u16 entry count, u16 segment count (1), u16 first entry of the segment (0), then
 * count + 1 s32 absolute offsets and the entries; each non-empty entry starts with a tag byte.
 */
public class GenPacks {

    static File out;

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        texts(new File(src, "text/EN.txt"));
        fontPack();
        pack("/3", png(176, 208, 0xb8c8e8), png(8, 8, 0xffd040));
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            sounds.add(midi(60 + i));
        }
        pack("/4", sounds.toArray(new byte[0][]));
        pack("/5", sheet(new int[][] {{96, 24, -48, -12, 0xffe0e0e0}}, null, 1));
        uiPacks();
        characterPacks();
        Levels.write();
        Dialogues.write();
    }

    // ---- packs

    static void pack(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = entries.length;
        u16(b, n);
        u16(b, 1);
        u16(b, 0);
        int offset = 6 + 4 * (n + 1);
        for (int i = 0; i <= n; i++) {
            s32(b, offset);
            if (i < n && entries[i] != null) {
                offset += entries[i].length + 1;
            }
        }
        for (byte[] e : entries) {
            if (e != null) {
                b.write(0);
                b.write(e);
            }
        }
        try (FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)))) {
            b.writeTo(f);
        }
    }

    static void u8(ByteArrayOutputStream b, int v) {
        b.write(v);
    }

    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    static void s32(ByteArrayOutputStream b, int v) {
        u16(b, v);
        u16(b, v >> 16);
    }

    // ---- text slots: u8 slot, s32 count, s32 end offset per string, UTF-8 data

    static void texts(File file) throws IOException {
        TreeMap<Integer, String> text = new TreeMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (line.startsWith("#") || tab < 0) {
                continue;
            }
            String[] range = line.substring(0, tab).split("-");
            int from = Integer.parseInt(range[0]);
            int to = range.length > 1 ? Integer.parseInt(range[1]) : from;
            for (int id = from; id <= to; id++) {
                // "%n" in a range stands for the string's place in it, from 1
                text.put(id, line.substring(tab + 1).replace("%n", "" + (id - from + 1)).replace("\\n", "\n"));
            }
        }
        int slots = Dialogues.SLOT + 1;
        byte[][] entries = new byte[slots][];
        for (int slot = 0; slot < slots; slot++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int count = slot < 4 || slot == Dialogues.SLOT ? 512 : 64;
            u8(b, slot);
            s32(b, count);
            for (int i = 0; i < count; i++) {
                String s = text.get(slot * 512 + i);
                data.write((s != null ? s : "(" + (slot * 512 + i) + ")").getBytes(StandardCharsets.UTF_8));
                s32(b, data.size());
            }
            b.write(data.toByteArray());
            entries[slot] = b.toByteArray();
        }
        pack("/EN", entries);
    }

    // ---- sprites (the layout Sprite.load reads)

    /**
     * frames: {width, height, x offset, y offset, ARGB}; anims: per animation the frames of its
     * steps (100 ms each), or null for one animation per frame; palettes: how many.
     */
    static byte[] sheet(int[][] frames, int[][] anims, int palettes) {
        return sheet(frames, anims, palettes, null);
    }

    static byte[] sheet(int[][] frames, int[][] anims, int palettes, int[] colours) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u8(b, 'S');
        u16(b, frames.length);
        for (int[] f : frames) {
            u8(b, f[0]);
            u8(b, f[1]);
            u8(b, f[2]);
            u8(b, f[3]);
            s32(b, f[4]);
        }
        if (anims == null) {
            anims = new int[frames.length][];
            for (int i = 0; i < frames.length; i++) {
                anims[i] = new int[] {i};
            }
        }
        u16(b, anims.length);
        for (int[] a : anims) {
            u8(b, a.length);
            for (int f : a) {
                u16(b, f);
                u16(b, 100);
            }
        }
        u8(b, palettes);
        for (int i = 0; i < palettes; i++) {
            s32(b, colours != null && i < colours.length ? colours[i] : 0);
        }
        return b.toByteArray();
    }

    static int[][] blankFrames(int n, int w, int h) {
        int[][] f = new int[n][];
        for (int i = 0; i < n; i++) {
            f[i] = new int[] {w, h, -w / 2, -h, 0};
        }
        return f;
    }

    /** /2: entry 0 the character table (an object tree: short[] of 256), entry 1 the font. */
    static void fontPack() throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        u8(t, 0x19);
        u16(t, 256);
        for (int i = 0; i < 256; i++) {
            u16(t, i);
        }
        // No glyph images: the platform font draws every character, in the five palettes'
        // colours: plain, highlight, dim, title, description.
        byte[] font = sheet(new int[0][], new int[0][], 5, new int[] {0x000000, 0xc02020, 0x606060, 0x203080, 0x204020});
        pack("/2", t.toByteArray(), font);
    }

    /**
     * /6: actor sheets 0..20, the interface sheet 21 (frames and animations the menus, HUD and
     * dialogs use), and the sheets 31..33 and 44. /7: two part blobs per actor sheet.
     */
    static void uiPacks() throws IOException {
        byte[][] e = new byte[45][];
        for (int i = 0; i <= 20; i++) {
            e[i] = sheet(actorFrames(), null, 8);
        }
        e[21] = sheet(uiFrames(), uiAnims(), 5);
        for (int i = 22; i < 45; i++) {
            e[i] = sheet(blankFrames(80, 16, 16), null, 5);
        }
        e[32] = rowSheet();
        e[44] = Dialogues.pictures();
        pack("/6", e);
        byte[][] parts = new byte[42][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new byte[] {(byte) i};
        }
        pack("/7", parts);
    }

    /** An actor: a 12 by 20 box standing on its position, in every animation. */
    static int[][] actorFrames() {
        int[][] f = new int[80][];
        for (int i = 0; i < f.length; i++) {
            f[i] = new int[] {12, 20, -6, -20, 0xff208040};
        }
        return f;
    }

    /**
     * The interface sheet. Frames 17 to 21 are the menu frames, sized like the rows of
     * LevelData.MENU_CELL_BOXES that the list code reads through them; the others are blank but the
     * dialogue box's.
     */
    static int[][] uiFrames() {
        int[][] f = blankFrames(160, 8, 8);
        int[][] rows = {{-50, 124, 20}, {-57, 135, 20}, {-32, 94, 10}, {-18, 10, 12}, {-14, 13, 11}};
        for (int r = 0; r < 5; r++) {
            int top = rows[r][0], h = rows[r][1] + rows[r][2] + 10;
            f[17 + r] = new int[] {168, h, -84, top - 6, 0xffdce4f0};
        }
        // frames 0 to 5: the dialogue box (x 6..164, y 139..210; its player stands at 88, 89)
        for (int i = 0; i < 6; i++) {
            f[i] = new int[] {158, 71, -82, 50, 0xfff0ecd8};
        }
        // the soft key marks in the bottom corners: 42 back, 43 and 45 other, 44 select
        f[42] = new int[] {16, 10, 0, -10, 0xffc03030};
        f[43] = new int[] {16, 10, 0, -10, 0xff3050c0};
        f[44] = new int[] {16, 10, 0, -10, 0xff30a040};
        f[45] = new int[] {16, 10, 0, -10, 0xff808080};
        return f;
    }

    /** Animation a shows frame a; the menu frame animations 7..15 show frames 17..19. */
    static int[][] uiAnims() {
        int[][] a = new int[80][];
        for (int i = 0; i < a.length; i++) {
            a[i] = new int[] {i};
        }
        for (int i = 7; i <= 15; i++) {
            int f = 17 + (i - 7) / 3;
            // the menus' and the popup's steady animations 8, 11 and 14: one step, shown whole
            a[i] = i % 3 == 2 ? new int[] {f} : new int[] {f, f};
        }
        return a;
    }

    /**
     * The menus' row sheet (animators[11] in drawMenuItems): rows of the fallback fill's size,
     * frame 0 a row and frames 1 to 7 the selected row, in the fallback's colours. Animation 0
     * is a row, 1 the cursor's move, 2 the selected row standing, 3 the row left by the cursor.
     */
    static byte[] rowSheet() {
        int[][] f = new int[8][];
        for (int i = 0; i < f.length; i++) {
            f[i] = new int[] {104, 15, -52, -7, i == 0 ? 0xffcecece : 0xffff9999};
        }
        return sheet(f, new int[][] {{0}, {1, 2}, {2}, {0, 0}}, 5);
    }

    /** /CHARACTERS: the seven character sheets; the packs of characterPaths[2..6] their rows. */
    static void characterPacks() throws IOException {
        byte[][] c = new byte[7][];
        for (int i = 0; i < 7; i++) {
            c[i] = sheet(actorFrames(), null, 8);
        }
        pack("/CHARACTERS", c);
        String[] names = {"/SKINNYGUY_MM", "/SKINNYGIRL_MM", "/CHUBBYGIRL_MM", "/STRONGGUY_MM", "/GIANTGUY_MM"};
        int[] rows = {51, 55, 9, 34, 3};
        for (int i = 0; i < names.length; i++) {
            byte[][] r = new byte[rows[i]][];
            for (int k = 0; k < r.length; k++) {
                r[k] = new byte[] {(byte) k};
            }
            pack(names[i], r);
        }
    }

    // ---- images and sounds

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A standard MIDI file of one quarter note. */
    static byte[] midi(int note) {
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
        b.writeBytes(track);
        return b.toByteArray();
    }
}

/**
 * The chapters 11..17, one small room each on map block 1..7: the world table /40, the tile set,
 * per block the map (mapNames: /13../19) and its records and collision (mapScripts: /32../38),
 * and per chapter the level pack (animationPaths: /51../57) with its records, code blocks and
 * an empty cut-scene script. The dialogue texts of chapter c are text slot 4 + c.
 */
class Levels {

    static final int COLS = 20, ROWS = 18;
    /** Code block ids: talking to the chapter's character, the door that ends the chapter, and
     *  the chapter's start (the map fly-over). */
    static final int TALK = 1, DOOR = 2, START = 3;

    static void write() throws Exception {
        // /40: the checkpoint rows (op 201) of the chapters' bonus entries in the chapter list,
        // row 1 + c for chapter c: x, y (a step into the room), coins, bonus days, four unused,
        // no bank (-1), no calendar text, the chapter's block
        ByteArrayOutputStream world = new ByteArrayOutputStream();
        for (int c = 0; c < 6; c++) {
            world.write(201);
            GenPacks.u16(world, 12);
            for (int v : new int[] {1 + c, 60, 48, 0, 0, 0, 0, 0, 0, -1, 0, c + 1}) {
                GenPacks.u16(world, v);
            }
        }
        GenPacks.pack("/40", world.toByteArray());
        // tile 0 floor, tile 1 wall
        GenPacks.pack("/TILESETS", GenPacks.sheet(new int[][] {{12, 12, 0, 0, 0xffd8c8a0}, {12, 12, 0, 0, 0xff604830}}, null, 1));
        for (int c = 0; c < 7; c++) {
            int block = c + 1;
            GenPacks.pack("/" + (12 + block), mapHead(), tiles(c), new byte[COLS * ROWS]);
            // no map records; collision nibbles: tile 0 free (0), tile 1 wall (12)
            GenPacks.pack("/" + (31 + block), new byte[0], new byte[] {0x0c});
            GenPacks.pack("/" + (51 + c), records(c, block), new byte[] {0});
        }
    }

    static byte[] mapHead() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GenPacks.u16(b, COLS);
        GenPacks.u16(b, ROWS);
        return b.toByteArray();
    }

    /** A walled room with a wall across its middle, open at one end (the end differs by chapter). */
    static byte[] tiles(int c) {
        byte[] t = new byte[COLS * ROWS];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                boolean wall = x == 0 || y == 0 || x == COLS - 1 || y == ROWS - 1;
                if (y == ROWS / 2 && (c % 2 == 0 ? x < COLS - 5 : x > 4)) {
                    wall = true;
                }
                t[y * COLS + x] = (byte) (wall ? 1 : 0);
            }
        }
        return t;
    }

    /**
     * Level records: u8 kind, s16 id, x, y, s16 count, count s16 values (see Game.scanScript and
     * fillFromScript); code blocks: u8 101, u16 id, u8 0, then commands u8 type, u8 count, count s16.
     */
    static byte[] records(int c, int block) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // block 0 holds the chapter's target block, then block `block` its room
        record(b, 21, 0, 0, 0, 0, -1);
        record(b, 1, 0, 0, 0, block, 0);
        record(b, 21, 0, 0, 0, block, START);
        // the player: sprite sheet, start animation and parts, for either hero
        record(b, 15, 1, 36, 48, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0);
        // the character to talk to: its look per hero, params[6] = the talk block, params[8] = 1
        // makes it solid
        int[] npc = new int[22];
        npc[0] = 4;
        npc[2] = 0;
        npc[5] = 5;
        npc[7] = 0;
        npc[10] = TALK;
        npc[12] = 1;
        npc[15] = (4 + c) * 512;
        record(b, 4, 10, 96, 60, npc);
        // a character who only says a line (params[5]): the text box
        int[] sign = new int[22];
        sign[0] = 5;
        sign[5] = 5;
        sign[12] = 1;
        sign[15] = (4 + c) * 512 + 1;
        record(b, 4, 12, 36, 84, sign);
        // the door: a last character whose block ends the chapter
        int[] door = new int[22];
        door[0] = 6;
        door[5] = 6;
        door[10] = DOOR;
        door[12] = 1;
        record(b, 4, 11, c % 2 == 0 ? 200 : 30, 180, door);
        // the conversation, then its reward: 100 experience, a level (in-game mode 9)
        code(b, TALK, new int[][] {{154, c, 0}, {123, 100}});
        // the door: save, the chapter's reward (item 1 + c, its panel), then the next chapter
        int[][] end = c < 6
                ? new int[][] {{138}, {152, 1 + c}, {128, block + 1, 36, 48, 12 + c, 0, 0}}
                : new int[][] {{138}, {152, 1 + c}, {147}};
        code(b, DOOR, end);
        code(b, START, new int[][] {{161}});
        return b.toByteArray();
    }

    static void record(ByteArrayOutputStream b, int kind, int id, int x, int y, int... values) {
        b.write(kind);
        GenPacks.u16(b, id);
        GenPacks.u16(b, x);
        GenPacks.u16(b, y);
        GenPacks.u16(b, values.length);
        for (int v : values) {
            GenPacks.u16(b, v);
        }
    }

    static void code(ByteArrayOutputStream b, int id, int[][] commands) {
        b.write(101);
        GenPacks.u16(b, id);
        b.write(0);
        for (int[] cmd : commands) {
            b.write(cmd[0]);
            b.write(cmd.length - 1);
            for (int k = 1; k < cmd.length; k++) {
                GenPacks.u16(b, cmd[k]);
            }
        }
    }
}

/**
 * /DIA: the 26 conversations, one machine each (GameState.loadState): s16 object count, per
 * object s16 index, u8 finished (waits for a choice or ends), u8 passThrough (passed through),
 * programs, u8 child count, per child s16 object and programs; then s16 root object, u16
 * section count, per section u16 id and s16 object. Programs: u8 count, per program s16 words
 * and the s32 words (ScriptProgram). Texts: slot SLOT of /EN, text id TEXT + 32 * role + j for
 * conversation j.
 */
class Dialogues {

    static final int SLOT = 11, TEXT = SLOT * 512;

    /** Roles: title, three lines, three answers, their three replies, the last line, try again. */
    static final int TITLE = 0, LINE = 1, QUESTION = 3, ANSWER = 4, REPLY = 7, END = 10, AGAIN = 11;

    /** The player speaks (register 17 above 90). */
    static final int PLAYER = 99;

    static void write() throws IOException {
        byte[][] e = new byte[26][];
        for (int j = 0; j < e.length; j++) {
            e[j] = conversation(j);
        }
        GenPacks.pack("/DIA", e);
    }

    /**
     * /6 entry 44 (sprites[21], drawn by drawMenu at the middle of the screen): the box that a
     * conversation's lines are drawn in, frame 0 while the player speaks and 1 while another
     * does (2 and 3 the same when register 13 is set).
     */
    static byte[] pictures() {
        int[][] f = GenPacks.blankFrames(80, 16, 16);
        for (int i = 0; i < 4; i++) {
            f[i] = new int[] {168, 112, -84, -6, i % 2 == 0 ? 0xfff4ecd8 : 0xffdce8f4};
        }
        return GenPacks.sheet(f, null, 5);
    }

    /** A literal word. */
    static int intLiteral(int v) {
        return (v & 0x8fffffff) | 0x10000000;
    }

    /** A call of script function fn with its arguments (ScriptMachine.executeFunction). */
    static int[] call(int fn, int... args) {
        int[] w = new int[args.length + 1];
        for (int i = 0; i < args.length; i++) {
            w[i] = intLiteral(args[i]);
        }
        w[args.length] = 0x60000000 | args.length << 16 | fn;
        return w;
    }

    static int text(int role, int j) {
        return TEXT + 32 * role + j;
    }

    /** A line: its text (function 4) and its speaker (function 17, one per playable character). */
    static int[][] line(int role, int j, int speaker) {
        return new int[][] {call(4, text(role, j)), call(17, speaker, speaker)};
    }

    static void programs(ByteArrayOutputStream b, int[][] p) {
        GenPacks.u8(b, p == null ? 0 : p.length);
        for (int i = 0; p != null && i < p.length; i++) {
            GenPacks.u16(b, p[i].length);
            for (int w : p[i]) {
                GenPacks.s32(b, w);
            }
        }
    }

    static void object(ByteArrayOutputStream b, int index, boolean finished, boolean passThrough, int[][] p, int... children) {
        GenPacks.u16(b, index);
        GenPacks.u8(b, finished ? 1 : 0);
        GenPacks.u8(b, passThrough ? 1 : 0);
        programs(b, p);
        GenPacks.u8(b, children.length);
        for (int c : children) {
            GenPacks.u16(b, c);
            programs(b, null);
        }
    }

    /**
     * 0 the root (names the conversation: function 20 its title for the list, 21 the heading),
     * 1 the start (section 0), 2 and 3 two lines, 4 the question with three answers 5 to 7 that
     * move the meter (function 7: best, good, wrong), 8 to 10 the replies, 11 the last line,
     * 12 the line of section 1 (entered when no answer can reach the meter's goal).
     */
    static byte[] conversation(int j) {
        int other = 1 + j % 6;
        int[] score = {10, 5, -10};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GenPacks.u16(b, 13);
        object(b, 0, false, false, new int[][] {call(20, text(TITLE, j)), call(21, text(TITLE, j))});
        object(b, 1, false, true, null, 2);
        object(b, 2, false, false, line(LINE, j, other), 3);
        object(b, 3, false, false, line(LINE + 1, j, PLAYER), 4);
        object(b, 4, true, false, line(QUESTION, j, other), 5, 6, 7);
        for (int a = 0; a < 3; a++) {
            object(b, 5 + a, false, false, new int[][] {call(4, text(ANSWER + a, j)), call(7, score[a])}, 8 + a);
        }
        for (int a = 0; a < 3; a++) {
            object(b, 8 + a, false, false, line(REPLY + a, j, other), 11);
        }
        object(b, 11, true, false, line(END, j, other));
        object(b, 12, true, true, line(AGAIN, j, other));
        GenPacks.u16(b, 0);
        GenPacks.u16(b, 2);
        GenPacks.u16(b, 0);
        GenPacks.u16(b, 1);
        GenPacks.u16(b, 1);
        GenPacks.u16(b, 12);
        return b.toByteArray();
    }
}
