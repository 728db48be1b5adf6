import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An image sheet: frames, animations made of frames, palettes and the outfit parts built on
 * them. A sheet with a character table is also a bitmap font. The art is missing, so a frame is
 * a placeholder of its size, filled with the colour its entry gives (or nothing when that
 * colour is transparent), and a glyph with no frame is drawn with the platform's font.
 *
 * Entry layout (after the pack's tag byte), all little-endian:
 * u8 'S'; u16 frame count, then per frame u8 width, u8 height, s8 x offset, s8 y offset,
 * s32 ARGB; u16 animation count, then per animation u8 step count and per step u16 frame,
 * u16 milliseconds; u8 palette count, then per palette s32 RGB.
 */
final class Sprite {

    /** The line table that the text layout fills: [0] line count, then per line k the offset
     *  where line k+1 starts [3k+1], its width [3k+2] and its start [3k+3]. */
    static short[] lineTable = new short[1000];
    /** The part of the text that drawText draws, when textEnd is above textStart. */
    static int textStart;
    static int textEnd;
    /** The size of the text last measured by setText. */
    static int textWidth;
    static int textHeight;
    static int[] pixelBuffer;

    Object data;
    int[] frameW, frameH, frameX, frameY, frameColor;
    int[][] animFrames, animTimes;
    int[] palettes;
    int paletteIndex;
    short[] charTable;
    Font font;
    int width, lineHeight, lineSpacing;
    boolean wrapEnabled;
    int frameCount;
    int[] scriptData = new int[16];
    /** Outfit parts: the data of each part row, per palette, and the palettes built so far. */
    byte[][][] parts;
    int paletteCount, buildPalette = -1, loopFrame, orderFrame, partAnim, partLoop;
    boolean[] built;
    boolean looping, animated;
    int[] layerOffset, layerCycle;

    void load(byte[] d, int off) {
        if (d == null || d.length <= off || d[off] != 'S') {
            return;
        }
        int p = off + 1;
        int n = u16(d, p);
        p += 2;
        frameW = new int[n];
        frameH = new int[n];
        frameX = new int[n];
        frameY = new int[n];
        frameColor = new int[n];
        for (int i = 0; i < n; i++) {
            frameW[i] = d[p] & 0xff;
            frameH[i] = d[p + 1] & 0xff;
            frameX[i] = d[p + 2];
            frameY[i] = d[p + 3];
            frameColor[i] = s32(d, p + 4);
            p += 8;
        }
        int a = u16(d, p);
        p += 2;
        animFrames = new int[a][];
        animTimes = new int[a][];
        for (int i = 0; i < a; i++) {
            int steps = d[p++] & 0xff;
            animFrames[i] = new int[steps];
            animTimes[i] = new int[steps];
            for (int s = 0; s < steps; s++) {
                animFrames[i][s] = u16(d, p);
                animTimes[i][s] = u16(d, p + 2);
                p += 4;
            }
        }
        int np = d[p++] & 0xff;
        palettes = new int[np];
        for (int i = 0; i < np; i++, p += 4) {
            palettes[i] = s32(d, p);
        }
        frameCount = n;
        paletteCount = Math.max(1, np);
        built = new boolean[paletteCount];
        parts = new byte[paletteCount][][];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        width = font.charWidth('M');
        data = d;
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
    }

    private static int s32(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | d[p + 3] << 24;
    }

    // ---- palettes and outfit parts

    void setPalette(int pal) {
        if (pal >= 0 && pal < paletteCount) {
            buildPalette = pal;
        }
    }

    int colour() {
        int pal = buildPalette < 0 ? 0 : buildPalette;
        return pal < palettes.length ? palettes[pal] : 0;
    }

    void setFrameData(int row, byte[] part) {
        int pal = buildPalette < 0 ? 0 : buildPalette;
        if (parts[pal] == null || parts[pal].length <= row) {
            byte[][] grown = new byte[row + 1][];
            if (parts[pal] != null) {
                System.arraycopy(parts[pal], 0, grown, 0, parts[pal].length);
            }
            parts[pal] = grown;
        }
        parts[pal][row] = part;
    }

    void setTable(short[] table) {
        charTable = table;
    }

    /** Moves the build on to the next palette; the parts set next belong to it. */
    void nextFrame() {
        buildPalette = (buildPalette + 1) % paletteCount;
    }

    void setLoop(int frame) {
        loopFrame = frame;
    }

    void setOrder(int frame) {
        orderFrame = frame;
    }

    /** Ends the build of the current palette. */
    void reset() {
        if (buildPalette >= 0) {
            built[buildPalette] = true;
        }
    }

    void startAnim(int anim, int loop) {
        partAnim = anim;
        partLoop = loop;
    }

    /** Marks every palette built, so the parts are ready to draw. */
    void finish(boolean all) {
        for (int i = 0; i < built.length; i++) {
            built[i] |= all;
        }
    }

    void copyFrom(Sprite s) {
        parts = s.parts;
        built = s.built;
        buildPalette = s.buildPalette;
        paletteIndex = s.paletteIndex;
    }

    void setLayer(int layer, int a, int b, int c) {
        setPalette(layer);
        reset();
    }

    void setAnimated(boolean on) {
        animated = on;
    }

    void setOffset(int layer, int offset) {
        ensureLayers();
        layerOffset[layer] = offset;
    }

    void setCycle(int layer) {
        ensureLayers();
        layerCycle[layer] = 1;
    }

    private void ensureLayers() {
        if (layerOffset == null) {
            layerOffset = new int[32];
            layerCycle = new int[32];
        }
    }

    void setLooping(boolean on) {
        looping = on;
    }

    void stop() {
        partAnim = -1;
    }

    // ---- frames and animations

    int animationCount() {
        return animFrames.length;
    }

    int animLength(int anim) {
        return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
    }

    int animTime(int anim, int step) {
        return step < animLength(anim) ? animTimes[anim][step] : 0;
    }

    int cellIndex(int anim, int step) {
        return step >= 0 && step < animLength(anim) ? animFrames[anim][step] : -1;
    }

    int getFrameWidth(int f) {
        return f >= 0 && f < frameCount ? frameW[f] : 0;
    }

    int getFrameHeight(int f) {
        return f >= 0 && f < frameCount ? frameH[f] : 0;
    }

    int offsetOf(int f) {
        return f >= 0 && f < frameCount ? frameY[f] : 0;
    }

    /** Writes the frame's box at (x, y) into rect: left, top, right, bottom. */
    void getBounds(int[] rect, int f, int x, int y, int flags) {
        int w = getFrameWidth(f), h = getFrameHeight(f);
        int ox = f >= 0 && f < frameCount ? frameX[f] : 0;
        int oy = offsetOf(f);
        rect[0] = (flags & 1) != 0 ? x - ox - w : x + ox;
        rect[1] = (flags & 2) != 0 ? y - oy - h : y + oy;
        rect[2] = rect[0] + w;
        rect[3] = rect[1] + h;
    }

    void getStepBounds(int[] rect, int anim, int step, int x, int y, int flags) {
        getBounds(rect, cellIndex(anim, step), x, y, flags);
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags, int ox, int oy) {
        if (f < 0 || f >= frameCount || (frameColor[f] >>> 24) == 0) {
            return;
        }
        int[] r = new int[4];
        getBounds(r, f, x + ox, y + oy, flags);
        g.setColor(frameColor[f] & 0xffffff);
        g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    void drawSubFrame(Graphics g, int anim, int step, int x, int y, int flags, int ox, int oy) {
        drawFrame(g, cellIndex(anim, step), x, y, flags, ox, oy);
    }

    // ---- tiles

    int lookup(int tile, int pal) {
        return tile < frameCount ? tile : 0;
    }

    Object pixelsOf(int f) {
        int[] px = new int[144];
        for (int i = 0; i < 144; i++) {
            px[i] = frameColor[f];
        }
        return px;
    }

    static int[] allocBuffer(int[] buffer) {
        if (buffer == null) {
            if (pixelBuffer == null) {
                pixelBuffer = new int[144 * 16];
            }
            return pixelBuffer;
        }
        return buffer;
    }

    /** Flips (bits 1 and 2) and turns by 90 degrees (bit 4) a w by h ARGB buffer. */
    static int[] transform(int[] rgb, int w, int h, int flags) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (flags & 1) != 0 ? w - 1 - x : x;
                int sy = (flags & 2) != 0 ? h - 1 - y : y;
                if ((flags & 4) != 0) {
                    out[x * h + (h - 1 - y)] = rgb[sy * w + sx];
                } else {
                    out[y * w + x] = rgb[sy * w + sx];
                }
            }
        }
        return out;
    }

    static void renderPixels(int[] rgb, int w, int h) {
        Game.screenGraphics.drawRGB(rgb, 0, w, 0, 0, w, h, true);
    }

    // ---- text

    int charWidth(char c) {
        return font.charWidth(c);
    }

    /** Measures the text: its widest line and the height of its lines. */
    void setText(String s, short[] lines) {
        int maxWidth = 0, lineCount = 1, lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lineCount++;
                lineWidth = 0;
            } else if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '^') {
                i++;
            } else {
                lineWidth += charWidth(c);
            }
            maxWidth = Math.max(maxWidth, lineWidth);
        }
        textWidth = maxWidth;
        textHeight = lineCount * lineHeight + (lineCount - 1) * lineSpacing;
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor, false);
    }

    /** Draws the text, line by line, placed by a Graphics anchor; \^ toggles the highlight
     *  palette and, with wrapEnabled, lines wider than the screen are broken at spaces. */
    void drawText(Graphics g, String s, int x, int y, int anchor, boolean markup) {
        if (textEnd > textStart && textEnd <= s.length()) {
            s = s.substring(textStart, textEnd);
        }
        if (wrapEnabled) {
            s = Game.wrapText(this, s, Game.screenWidth - 8);
        }
        setText(s, null);
        int top = (anchor & Graphics.VCENTER) != 0 ? y - textHeight / 2
                : (anchor & Graphics.BOTTOM) != 0 ? y - textHeight : y;
        int normal = colour(), highlight = palettes.length > 1 ? palettes[(buildPalette + 1) % palettes.length] : normal;
        boolean high = false;
        g.setFont(font);
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            String plain = strip(line);
            int w = font.stringWidth(plain);
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '^') {
                    high = !high;
                    i++;
                    continue;
                }
                g.setColor(high ? highlight : normal);
                g.drawChar(c, lx, top, Graphics.TOP | Graphics.LEFT);
                lx += charWidth(c);
            }
            top += lineHeight + lineSpacing;
            start = end + 1;
        }
    }

    static String strip(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '^') {
                i++;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }
}
