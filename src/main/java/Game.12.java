import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int stageIndex2;
    public static final int[] palette;
    public static int posX;
    public static int posY;
    public static final int[] indexList;
    public static SoundPlayer2[] sprites2;
    static short[] tileData;
    static boolean[] actorActive;
    static PlayerStats[] actorList;
    public static PlayerStats activeActor;
    public static int barY;
    public static int barPosition;
    public static int scrollY;
    public static int targetPosition;
    public static int interfaceIndex;
    // message bubbles: x, y, text index, state, full width, current width
    public static int[][] bubbles;
    /**
     * Bit layout: 1 is a wall from the tile, 2 is set and cleared by setWalkable, 4 by
     * markSolidArea and clearSolidArea, and 8 marks tiles redrawn over actors by drawTilesInArea.
     * isBlocked treats any of the low three bits as solid. The array is row-major with row width
     * levelSize[0][2].
     */
    public static byte[] collisionMap; // collision flags per tile
    public static byte[] scriptData;
    public static final int[] cheatCode;
    public static final int[] secretCode;
    public static int cheatIndex;
    public static int lastItem;
    public static boolean optionsChanged;
    public static boolean debugGrid;
    public static boolean debugSprites;
    public static boolean debugCollision;
    public static boolean godMode;
    public static boolean debugInfo;
    static byte[] animData;
    static int[] codeOffsets;
    static int[] jumpTargets;
    static byte[] animBytes;
    static long[] longStack;
    static int currentIndex;
    static int entryCount;
    static int codeLength;
    static int animOffset;
    static PlayerStats[] actorSprites;
    static int hitBoxCount;
    static int blockCount;
    public static boolean mapDisabled;
    public static int flagBits;
    public static int dialogX;
    public static String dialogText;
    public static int[] nibbles;
    public static Image[] images;
    public static Sprite[] sprites;
    public static Sprite tileDrawer; //tileDrawer: draws tiles at an offset positon
    public static int fadeLevel;
    public static int[] clipRect;
    public static Graphics screenGraphics = null;
    static int screenWidth = 176;
    static int frameDelta;
    private static Hashtable resourceTable;

    private static void addBubble(int i, int x, int y, int index, boolean up) {
        bubbles[i][3] = 3; //initial state: expanding
        bubbles[i][0] = x;
        bubbles[i][1] = y;
        bubbles[i][2] = index;
        // Text indexes are 1-based, so index 1 reads text 1109.
        sprites[2].setText(getText(1109 + index - 1), null);
        // Full width is the sprite's frame width plus 8, read after the text is set.
        bubbles[i][4] = Sprite.frameWidth + 8;
        bubbles[i][5] = 0;
        // Slot 0 holds the bubble's right edge, half the full width right of x. For a width of 48
        // and x = 100 it is 124.
        bubbles[i][0] += bubbles[i][4] >> 1;
        if (up) {
            bubbles[i][1] -= 30;
        }
    }

    private static void updateBubbles() {
        // Bubbles stay up only while the active actor is kind 56 or 22. Otherwise every visible
        // bubble starts fading.
        if (activeActor == null || (activeActor.kind != 56 && activeActor.kind != 22)) {
            markBubblesFading();
        }
        for (int i = 0; i < 8; i++) {
            // A text index of -1 marks an unused slot.
            if (bubbles[i][2] == -1) {
                continue;
            }
            if (activeActor != null) {
                if (activeActor.kind == 56) {
                    bubbles[i][0] =
                            activeActor.viewX + (activeActor.params[1] >> 1)
                                    + (bubbles[i][4] >> 1) + activeActor.params[6];
                    bubbles[i][1] = activeActor.viewY + activeActor.params[7] + 20;
                } else if (activeActor.kind == 22) {
                    int[] ds = directionToEntity(activeActor.posX, activeActor.posY, bubbles[i][2]);
                    bubbles[i][0] = activeActor.viewX + ds[0] + (bubbles[i][4] >> 1);
                    bubbles[i][1] = activeActor.viewY + ds[1] - 30;
                }
            }
            if (bubbles[i][3] == 0) {
                resetBufferRow(i);
            } else if (bubbles[i][3] == 1) {//fade out bubble
                // Fading stops at width 24 and the bubble is then hidden outright.
                if (bubbles[i][5] > 24) {
                    // Speed is 350/1024 pixels per delta unit. A frameDelta of 30 gives 10500 >>
                    // 10 = 10 pixels.
                    bubbles[i][5] -= (350 * frameDelta) >> 10;
                } else {
                    bubbles[i][3] = 0;
                }
            } else if (bubbles[i][3] == 2) {
                // fully shown: nothing to update
            } else if (bubbles[i][3] == 3) { //expand bubble
                sprites2[3].setFrame(43, -1);
                // Overshoot is clamped to the full width before the state becomes shown.
                if (bubbles[i][5] >= bubbles[i][4]) {
                    bubbles[i][5] = bubbles[i][4];
                    bubbles[i][3] = 2;
                } else {
                    bubbles[i][5] += (350 * frameDelta) >> 10;
                }
            }
        }
    }

    private static void markBubblesFading() {
        for (int i = 0; i < 8; i++) {
            // Hidden bubbles stay hidden, and fading ones keep their current width.
            if (bubbles[i][3] != 0 && bubbles[i][3] != 1) {
                bubbles[i][3] = 1;
            }
        }
    }

    private static void drawBubbles() {
        if (fadeLevel != 0) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            if (bubbles[i][3] != 0) {
                // These clamps are written back into the slot, keeping the left edge at least 6
                // pixels in from the left and the right edge inside the screen.
                if (bubbles[i][0] < bubbles[i][5]) {
                    bubbles[i][0] = bubbles[i][5] + 6;
                }
                if (bubbles[i][0] > screenWidth) {
                    bubbles[i][0] = screenWidth - 6;
                }
                sprites[9].draw(screenGraphics, 139, bubbles[i][0] - bubbles[i][5], bubbles[i][1], 0, 0, 0);
                screenGraphics.setColor(0x000000);
                // The black box is 20 tall and the white one 18 tall, leaving a 1-pixel border
                // above and below.
                fillRect(screenGraphics, bubbles[i][0] - bubbles[i][5], bubbles[i][1] - 10, bubbles[i][5], 20);
                screenGraphics.setColor(0xffffff);
                fillRect(screenGraphics, bubbles[i][0] - bubbles[i][5], bubbles[i][1] - 9, bubbles[i][5], 18);
                sprites[9].draw(screenGraphics, 149, bubbles[i][0], bubbles[i][1], 0, 0, 0);
            }
            // Text appears only once the bubble is fully expanded.
            if (bubbles[i][3] == 2) {
                drawText(2, 0, getText(1109 + bubbles[i][2] - 1),
                        bubbles[i][0] - 4, bubbles[i][1], 10);
            }
        }
    }

    private static int[] directionToEntity(int x1, int y1, int typeIndex) {
        int[] rs = new int[2];
        int x2 = 0;
        int y2 = 0;

        //getting target coordinates
        PlayerStats spr = PlayerStats.actorLists[1];
        // The loop does not stop at a match, so the last matching actor wins. With no match the
        // target stays at (0, 0).
        while (spr != null) {
            if (spr.kind != 56) {
                spr = spr.nextActor;
                continue;
            }
            if (spr.params[3] != typeIndex) {
                spr = spr.nextActor;
                continue;
            }
            x2 = spr.posX;
            y2 = spr.posY;
            spr = spr.nextActor;
        }

        // Precondition: the target must not sit exactly at (x1, y1), because the divisor |a|+|b|
        // would then be zero.
        int a = (x2 - x1);
        int b = (y2 - y1);
        // Offsets lie on a diamond with an x radius of 40 and a y radius of 60. For a = 30, b =
        // -10 the sum is 40, giving (30, -15).
        rs[0] = a * 40 / ((a < 0 ? -a : a) + (b < 0 ? -b : b));
        rs[1] = b * 60 / ((a < 0 ? -a : a) + (b < 0 ? -b : b));

        return rs;
    }

    private static void drawCounter(int x, int y) {
        int x2 = Math.max(x, 12);
        sprites2[6].sprite.draw(screenGraphics, 68, x2 + 0, y, 0, 0, 0);

        // The counter marker is attached only once per mode change, while slot 22 has no sprite.
        if (PlayerStats.activeMode != PlayerStats.lastMode && sprites2[22].sprite == null) {
            sprites2[22].attachSprite(sprites[9]);
            sprites2[22].setFrame(64, 1);
            sprites2[22].x = x2;
            sprites2[22].y = barY + 5;
        }
        int count = PlayerStats.activeCount;
        // At fadeLevel 9 the shown count is one higher than activeCount.
        if (fadeLevel == 9) {
            count++;
        }
        sprites[3].setState(0);
        sprites[3].drawText(screenGraphics, count + "", screenWidth - 5, 9, 17, true);

        if (fadeLevel == 9) {
            return;
        }
    }

    private static void buildNibbles(byte[] rawBlob) {
        // Two nibbles per byte, high nibble first. A byte 0xA5 gives 10 then 5, and the & 0xf
        // drops the sign bits of negative bytes.
        nibbles = new int[rawBlob.length << 1];
        int offset = 0;
        for (int i = 0; i < rawBlob.length; i++) {
            nibbles[offset++] = ((rawBlob[i] >> 4) & 0xf);
            nibbles[offset++] = (rawBlob[i] & 0xf);
        }
    }

    private static void buildWalkMap() {
        int mapWidth = SoundPlayer2.levelSize[0][2];
        int mapHeight = SoundPlayer2.levelSize[0][3];
        // The array is sized (h+1)*(w+1) but indexed y*w+x, so it has slack beyond the last tile.
        Game.scriptData = new byte[(mapHeight + 1) * (mapWidth + 1)];

        //initialize
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                int flag;
                if ((flag = SoundPlayer2.
                        getTileAt(0, x, y)) >= 0xff) {
                    // Tile ids of 0xff and above carry no collision flags. Any lower id must have
                    // an entry in nibbles.
                    Game.scriptData[y * mapWidth + x] = 0;
                } else {
                    Game.scriptData[y * mapWidth + x] = (flag >= 0xffff) ? 0
                            : mapTileCode(nibbles[flag]);
                }
            }
        }
        // collisionMap is the same array as scriptData, so every later collision write also
        // changes scriptData.
        collisionMap = scriptData;
    }

    // maps a tile's nibble code to its collision flags
    private static byte mapTileCode(int value) {
        switch (value) {
            case 0:
                return 0;
            case 4:
            case 5:
                return 8;
            case 8:
                return 9;
            case 12:
            case 13:
                return 1;
            default:
                return 0;
        }
    }

    static boolean isBlocked(int x, int y) {
        // With the map disabled nothing blocks.
        if (mapDisabled) {
            return false;
        }
        // Coordinates are in tiles. Row 0, column 0 and everything past the map edges count as
        // blocked.
        if (x <= 0 || x >= SoundPlayer2.levelSize[0][2]
                || y <= 0 || y >= SoundPlayer2.levelSize[0][3]) {
            return true;
        }
        if (!(x < SoundPlayer2.levelSize[0][2] && x >= 0
                && y < SoundPlayer2.levelSize[0][3] && y >= 0)) {
            return false;
        }
        int index = (x + (SoundPlayer2.levelSize[0][2] * y));
        if ((collisionMap[index] & 7) != 0) {
            return true;
        }
        return false;
    }

    static void setWalkable(PlayerStats p, int state) {
        if (p == null) {
            return;
        }
        // Only kind-4 actors with params[8] == 1 change walkability.
        if (p.kind != 4 || p.params[8] != 1) {
            return;
        }
        // Pixel position to tile, with 12-pixel tiles.
        int predX = roundToPixel(p.posX) / 12;
        int predY = roundToPixel(p.posY) / 12;
        if (predX < 0 || predX >= SoundPlayer2.levelSize[0][2]
                || predY < 0 || predY >= SoundPlayer2.levelSize[0][3]) {
            return;
        }
        int index = (predX + (SoundPlayer2.levelSize[0][2] * predY));
        // State 0 sets bit 2 and state 1 clears it. Any other state is ignored.
        switch (state) {
            case 0:
                collisionMap[index] |= 2;
                break;
            case 1:
                collisionMap[index] &= -3;
                break;
        }
    }

    static void markSolidArea(PlayerStats ac) {
        if (ac == null) {
            return;
        }
        // Only kind 16 with nonzero params[1] or kind 17 with nonzero params[0] mark tiles.
        if ((ac.kind != 16 || ac.params[1] == 0)
                && (ac.kind != 17 || ac.params[0] == 0)) {
            return;
        }
        switch (ac.kind) {
            case 16:
                if (ac.phase != 100) {
                    return;
                }
                (ac.gfxState).sprite.getBounds(clipRect, ac.params[0], 0, 0 - ac.params[4], 0);
                break;
            case 17:
                (ac.gfxState).sprite.getBounds(clipRect, ac.gfxState.frameIndex(), 0, 0, 0);
                break;
            case 6:
                clipRect[0] = ac.posX;
                clipRect[1] = ac.posY;
                clipRect[2] = ac.posX + 10;
                clipRect[3] = ac.posY + 15;
                break;
        }
        int x1 = clipRect[0];
        int y1 = clipRect[1];
        int x2 = clipRect[2];
        int y2 = clipRect[3];
        // An empty or inverted box marks nothing.
        if (x2 - x1 <= 0 || y2 - y1 <= 0) {
            return;
        }
        int predX1 = (roundToPixel(ac.posX) + x1) / 12;
        // The top row of the box is skipped. For a pixel y of 100 and y1 = -20, row 80/12 = 6
        // becomes 7.
        int predY1 = (roundToPixel(ac.posY) + y1) / 12 + 1;
        int predX2 = (roundToPixel(ac.posX) + x2) / 12;
        int predY2 = (roundToPixel(ac.posY) + y2) / 12;

        for (int i = predX1, m = (predX2 - predX1 + 1); i < predX1 + m; i++) {
            for (int j = predY1, n = (predY2 - predY1 + 1); j < predY1 + n; j++) {
                // Tiles outside the map are skipped rather than clamped.
                if (i + 0 < 0 || j + 0 < 0
                        || i >= SoundPlayer2.levelSize[0][2] || j >= SoundPlayer2.levelSize[0][3]) {
                    continue;
                }
                int index;
                collisionMap[index = (i + (SoundPlayer2.levelSize[0][2] * j))] |= 4;
            }
        }
    }

    static void clearSolidArea(PlayerStats ac) {
        if (ac == null) {
            return;
        }
        switch (ac.kind) {
            case 16:
                if (ac.phase != 100) {
                    return;
                }
                (ac.gfxState).sprite.getBounds(clipRect, ac.params[0], 0, 0 - ac.params[4], 0);
                // falls through
            case 6:
                clipRect[0] = ac.posX;
                clipRect[1] = ac.posY;
                clipRect[2] = ac.posX + 10;
                clipRect[3] = ac.posY + 15;
                break;
            case 17:
                (ac.gfxState).sprite.getBounds(clipRect, ac.gfxState.frameIndex(), 0, 0, 0);
                break;
            default:
                return;
        }
        int x1 = clipRect[0];
        int y1 = clipRect[1];
        int x2 = clipRect[2];
        int y2 = clipRect[3];
        if (x2 - x1 <= 0 || y2 - y1 <= 0) {
            return;
        }
        int predX1 = (roundToPixel(ac.posX) + x1) / 12;
        int predY1 = (roundToPixel(ac.posY) + y1) / 12 + 2;
        int predX2 = (roundToPixel(ac.posX) + x2) / 12;
        int predY2 = (roundToPixel(ac.posY) + y2) / 12;
        for (int i = predX1, m = (predX2 - predX1 + 1); i < predX1 + m; i++) {
            for (int j = predY1, n = (predY2 - predY1 + 1); j < predY1 + n; j++) {
                if (i + 0 < 0 || j + 0 < 0
                        || i >= SoundPlayer2.levelSize[0][2] || j >= SoundPlayer2.levelSize[0][3]) {
                    continue;
                }
                int index;
                collisionMap[index = (i + (SoundPlayer2.levelSize[0][2] * j))] &= -5;
            }
        }
    }

    public static boolean drawTilesInRect(int[] holdRect, boolean isHigher) {
        return drawTilesInArea(holdRect[0], holdRect[1], holdRect[2], holdRect[3], isHigher);
    }

    private static boolean drawTilesInArea(int x0, int y0, int x1, int y1, boolean isHigher) {
        int offsetX = SoundPlayer2.levelSize[0][12];
        int offsetY = SoundPlayer2.getRowOffset(0);
        // Screen pixels to tiles after adding the scroll offset, with 30 pixels removed from y.
        // For x0 = 50 and offsetX = 10 the tile is 60/12 = 5.
        x0 = (x0 + offsetX) / 12;
        y0 = (y0 + offsetY - 30) / 12;
        x1 = (x1 + offsetX) / 12;
        y1 = (y1 + offsetY - 30) / 12;
        x0 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, x0));
        y0 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, y0));
        x1 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, x1));
        y1 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, y1));

        int full = SoundPlayer2.levelSize[0][2];
        if (isHigher) {
            // narrow the area to the first kind-19 actor that overlaps it
            PlayerStats p = PlayerStats.actorLists[1];
            while (p != null) {
                if (p.kind != 19) {
                    p = p.nextActor;
                    continue;
                }
                int x2 = (p.viewX + offsetX) / 12;
                int y2 = (p.viewY + offsetY - 30) / 12;
                int width2 = (p.viewX + p.params[0] + offsetX) / 12;
                int height2 = (p.viewY + p.params[1] + offsetY - 30) / 12;
                x2 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, x2));
                y2 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, y2));
                width2 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, width2));
                height2 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, height2));
                // An actor is skipped if it misses the area or if the area reaches its last tile
                // row.
                if (x0 > width2 || x1 < x2
                 || y0 > height2 || y1 < y2
                 || y1 > height2 - 1) {
                    p = p.nextActor;
                    continue;
                }

                x0 = Math.max(x0, x2);
                x1 = Math.min(x1, width2);
                y0 = Math.max(y0, y2);
                y1 = Math.min(y1, height2);
                break;
            }
            // In the higher pass, no overlapping kind-19 actor means nothing is drawn.
            if (p == null) {
                return false;
            }
        }
        boolean drawn = false;
        for (int y = y0; y <= y1; y++) {
            int index = x0 + y * full;
            for (int x = x0; x <= x1; x++, index++) {
                int dx = 0;
                int dy = 0;
                int flags;

                if (((flags = SoundPlayer2.
                        getCell(0, x, y)) & (0x1/*FLIP_X*/)) != 0) {
                    // Flipped tiles are drawn one tile width (12 pixels) further along the flipped
                    // axis.
                    dx = 12;
                }
                if ((flags & (0x2/*FLIP_Y*/)) != 0) {
                    dy = 12;
                }
                if (index > collisionMap.length) {
                    return false;
                }
                // The normal pass redraws only tiles with bit 8. The higher pass redraws every
                // tile in the narrowed area.
                if (!((collisionMap[index] & (8)) != 0 || isHigher)) {
                    continue;
                }
                // The result reports only whether a tile in the bottom row was drawn.
                if (y == y1) {
                    drawn = true;
                }

                // A failing tile draw is ignored so the rest of the area still draws.
                try {
                    tileDrawer.
                            draw(screenGraphics, SoundPlayer2.getTileAt(0, x, y), (x * 12 - offsetX) + dx, (y * 12 - offsetY + dy + 30), flags, 0, 0);
                } catch (Exception e) {
                }
            }
        }
        return drawn;
    }

    private static boolean checkCheatCodes() {
        int key;
        // -1 means no key. Progress advances on a match, resets on any other key and holds while
        // no key is pressed.
        if ((key = highestSetBit()) == cheatCode[cheatIndex]) {
            cheatIndex++;
            // Completion wraps the index to 0 and sets the low 24 flag bits.
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                flagBits = 0xffffff;
                dialogX = 0;
                dialogText = "CHEATER! All Achievements unlocked!";
                return true;
            }
        } else if (key != -1) {
            cheatIndex = 0;
        }

        // The second sequence counts only when stageIndex2 is 6.
        if (key == secretCode[lastItem]
                && stageIndex2 == 6) {
            lastItem++;
            if (lastItem == secretCode.length) {
                lastItem = 0;
                optionsChanged = true;
                return true;
            }
        } else if (key != -1) {
            lastItem = 0;
        }
        // These toggles act on every key press, whatever the code progress.
        if (key == 7) {
            debugGrid = !debugGrid;
        }
        if (key == 9) {
            debugSprites = !debugSprites;
        }
        if (key == 13) {
            debugCollision = !debugCollision;
        }
        if (key == 17) {
            godMode = !godMode;
        }
        if (key == 16) {
            debugInfo = !debugInfo;
        }

        return false;
    }

    private static void resetCodeCounters() {
        entryCount = codeLength = 0;
    }

    static int readCurrentByte() {
        // Returns the byte as unsigned, 0 to 255.
        return animData[animOffset + 0] & 0xFF;
    }

    private static int scanCodeSize(byte[] buffer, int startOffset) {
        boolean running = true;

        int j = startOffset;

        // Counters accumulate across calls. resetCodeCounters zeroes only entryCount and
        // codeLength, never blockCount or hitBoxCount.
        while (running && j < buffer.length) {
            int opcode = readByte(buffer, j) & 0xFF;
            j++;

            // Opcodes below 101 end the scan, and j steps back so the returned offset points at
            // that byte.
            if (opcode < 101) {
                running = false;
                j--;
                break;
            }

            // An opcode-101 entry has two extra bytes before its length byte. It adds r1 raw bytes
            // and counts an entry, but adds nothing to codeLength.
            if (opcode == 101) {
                j += 2;
            }

            int r1 = readByte(buffer, j) & 0xFF;
            j++;

            switch (opcode) {
                case 101:
                    entryCount++;
                    j += r1;
                    break;
                case 129:
                    blockCount++;
                    // Each record is an opcode byte, a count byte and r1 two-byte values. For
                    // example opcode 129 with r1 = 3 takes 2 + 6 = 8 bytes.
                    codeLength += (r1 * 2) + 2;
                    j += r1 * 2;
                    break;
                case 154:
                    hitBoxCount++;
                    codeLength += (r1 * 2) + 2;
                    j += r1 * 2;
                    break;
                default:
                    codeLength += (r1 * 2) + 2;
                    j += r1 * 2;
                    break;
            }
        }
        return j;
    }

    /**
     * Must run after scanCodeSize has sized entryCount and codeLength. It zeroes both afterwards,
     * and longStack has a fixed depth of 10.
     */
    private static void allocateCode() {
        animData = new byte[codeLength];
        jumpTargets = new int[entryCount];
        animBytes = new byte[entryCount];
        codeOffsets = new int[entryCount];
        longStack = new long[10];
        // -1 means no entry is selected yet.
        currentIndex = -1;
        resetCodeCounters();
    }

    private static void releaseCode() {
        animData = null;
        jumpTargets = null;
        animBytes = null;
        longStack = null;
    }

    private static int scanCode(byte[] blob, int blobStart) {
        return scanCodeWithTable(blob, blobStart, null, false);
    }

    private static int scanCodeWithTable(byte[] buffer, int blobStart, int[] jumpTable) {
        return scanCodeWithTable(buffer, blobStart, jumpTable, true);
    }

}
