import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int mapIndex;
    public static final int[][] boardSizes;
    public static int frameCount;
    public static int gameMode;
    public static int[] stateValues;
    public static int[] flagValues;
    public static int subMode;
    public static final int[] constantTable;
    public static final int[] defaultValues;
    public static int savedState;
    public static int savedSubState;
    public static byte[] saveData;
    public static int loadProgress;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static SoundPlayer2[] sprites2;
    static byte[] scriptData;
    static PlayerStats[] actorPool;
    static PlayerStats[] enemyList;
    public static int resourceCount;
    static int[] entityIds;
    static int messageIndex;
    static int operationIndex;
    static int bonusTimer2;
    static PlayerStats[] sprites3;
    static PlayerStats[] actorList;
    static PlayerStats activeSprite;
    static PlayerStats[] bodies;
    static int blockIndex;
    static int encounterRate;
    static int battleFlag;
    static int phaseTimer;
    static int focusWindow;
    static int[][] bonusTable;
    static int[][] scriptTables;
    static int actorCount2;
    static int shakeTimer;
    static int dynamicCount;
    static int mapFrame;
    public static int introTimer;
    public static int tileScale;
    public static int[] minimapColours;
    public static boolean atLeftEdge;
    public static boolean atTopEdge;
    public static int mapCols;
    public static int mapRows;
    public static int idleTimer;
    public static int difficulty;
    public static boolean blinkHidden;
    public static Image[] images;
    public static Sprite[] sprites;
    public static int[][] mapBlocks;
    public static int[][] checkpoints;
    public static Sprite tileDrawer;
    public static int fadeLevel;
    public static int introStep;
    public static boolean exitPrompt;
    public static boolean cancelled;
    public static boolean hasPendingOption;
    public static int cameraX;
    public static int cameraY;
    public static int[] argValues;
    public static boolean needsRedraw;
    public static int currentBlock;
    public static short resourceId;
    public static final int[] cursorRowTable;
    public static Graphics screenGraphics = null;
    static boolean forceRedraw;
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int frameDelta;
    private static Hashtable resourceCache;
    static Random random;
    static String charset;

    private static void clearEntities() {
        actorList = null;
        bodies = null;
        sprites3 = null;
        activeSprite = null;
        releaseCode();
    }

    private static void setPlayer(PlayerStats p) {
        activeSprite = p;
    }

    private static void setPhase(int p) {
        battleFlag = p;
    }

    private static void resetEntities() {
        battleFlag = 0;
        for (int i = 0; i < sprites3.length; i++) PlayerStats.onActivate(sprites3[i]);
    }

    private static void updatePhase() {
        switch (battleFlag) {
            case 0:
                // Phase 0 does nothing while bonusTimer2 is still positive.
                if (bonusTimer2 > 0) return;
                for (int i = 0; i < sprites3.length; i++) PlayerStats.onDeactivate(sprites3[i]);
                switch (fadeLevel) {
                    case 6:
                    case 9:
                    case 20:
                    case 21:
                    case 25:
                    case 26:
                    case 27:
                        return;
                }
                // idleTimer counts down by frameDelta and replays the block's music every 40000
                // units. The listed fadeLevel values pause this countdown.
                idleTimer -= frameDelta;
                if (idleTimer <= 0) {
                    playMusic(cursorRowTable[currentBlock], false);
                    idleTimer = 40000;
                }
                break;
            case 1:
                if (fadeLevel == 9) return;
                runConditional();
                break;
        }
    }

    private static void tickIdle() {
        if (battleFlag == 1) prepareOperation();
    }

    private static void findTarget() {
        // blockIndex stays -1 when no body contains the owner's pixel position, including when
        // there is no owner. The first body that matches wins.
        blockIndex = -1;
        for (int i = 0; i < bodies.length; i++) {
            int sx, sy, ex, ey, px, py;
            ex = (sx = roundToPixel(bodies[i].tileX)) + bodies[i].attributes[0];
            ey = (sy = roundToPixel(bodies[i].tileY)) + bodies[i].attributes[1];
            if (activeSprite.owner == null) continue;
            if (inRect(sx, sy, ex, ey, px = roundToPixel(activeSprite.owner.tileX), py = roundToPixel(activeSprite.owner.tileY))) {
                blockIndex = i;
                return;
            }
        }
    }

    /**
     * Reads records until the data ends. Each record is one opcode byte, then four shorts (x, y,
     * dx, count), then count more shorts copied into mask from index 4. Count must not exceed the
     * mask length minus 4. Opcode 101 is not a record of this shape and is handed to the table
     * scanner.
     */
    private static void loadLevel(byte[] data) {                                         //啥都干的加载方法
        int[] mask = Sprite.allocBuffer(null);   // reused word buffer
        // shakeTimer serves as the body counter here and restarts at 0 for each load. actorCount2
        // and dynamicCount are not reset, so they carry on from their earlier values.
        shakeTimer = 0;
        int pos = 0;
        while (pos < data.length) {
            int command;
            if ((command = readByte(data, pos++) & 255) == 101) { // opcode 0x65 goes to the table scanner
                // The scanner is given pos - 1 so it starts on the opcode byte itself. It returns
                // the position after what it consumed.
                pos = scanCodeWithTable(data, pos - 1, scriptTables[2]);
                continue;
            }
            short x, y, dx, dy, count, i;
            x = readShort(data, pos);
            pos += 2;
            y = readShort(data, pos);
            pos += 2;
            dx = readShort(data, pos);
            pos += 2;
            count = readShort(data, pos);
            pos += 2;
            mask[0] = command;
            mask[1] = x;
            mask[2] = y;
            mask[3] = dx;
            for (i = 0; i < count; i++) {
                mask[4 + i] = readShort(data, pos);
                pos += 2;
            }
            switch (command) {
                case 4:
                case 6:
                case 16:
                case 17:
                case 25:
                case 26:
                case 51:
                    // Every created actor gets x + 10000 as mask[1]. So record x = 271 yields the
                    // id 10271 that drawMap tests for.
                    mask[1] = x + 10000;
                    actorList[actorCount2] = PlayerStats.createActor(mask);
                    scriptTables[0][actorCount2++] = x + 10000;
                    break;
                case 52:
                    mask[1] = x + 10000;
                    bodies[shakeTimer] = PlayerStats.createActor(mask);
                    // If several bodies have attributes[10] == 1, the last one read wins.
                    if (bodies[shakeTimer].attributes[10] == 1) encounterRate = shakeTimer;
                    shakeTimer++;
                    break;
                case 53:
                case 54:
                case 55:
                case 56:
                    mask[1] = x + 10000;
                    sprites3[dynamicCount] = PlayerStats.createActor(mask);
                    scriptTables[1][dynamicCount] = x + 10000;
                    entityIds[dynamicCount++] = x + 10000;
                    break;
                default:
                    mask[1] = x + 10000;
                    PlayerStats.createActor(mask);
                    break;
            }
        }
        // Operands are patched only after every record is read, so that all three tables are
        // complete.
        patchOperands(scriptTables);
        // The tables are dropped after patching. loadTiles reads scriptTables[2], so it must run
        // before this method.
        for (int k = 0; k < 3; k++) scriptTables[k] = null;
        scriptTables = null;
    }

    /**
     * Opcodes 200 and 201 carry a word count and then the words. a[0] selects the row, so words
     * must be at least 1. Any other opcode goes to the table scanner from its own byte.
     */
    private static void loadTiles(byte[] data) {
        int p = 0;
        while (p < data.length) {
            int op;
            if ((op = readByte(data, p++) & 255) == 200 || op == 201) {
                int words = readShort(data, p);
                p += 2;
                int[] a = new int[words];
                for (int i = 0; i < words; i++) {
                    a[i] = readShort(data, p);
                    p += 2;
                }
                switch (op) {
                    case 200: {
                        for (int i = 0; i < words - 1; i++) mapBlocks[a[0]][i] = a[i + 1];
                        break;
                    }
                    case 201: {
                        // Checkpoint rows are numbered from 1, while mapBlocks rows are numbered
                        // from 0.
                        for (int i = 0; i < words - 1; i++) checkpoints[a[0] - 1][i] = a[i + 1];
                        break;
                    }
                }

            } else p = scanCodeWithTable(data, p - 1, scriptTables[2]);
        }
    }

    private static void buildMinimap() {
        mapCols = SoundPlayer2.mapDims[0][2];
        mapRows = SoundPlayer2.mapDims[0][3];
        for (int i = 0; i < bodies.length; i++)
            if (bodies[i].attributes[10] == 1) {
                // Body sizes are in pixels and map tiles are 12 pixels wide, so 300 / 12 shrinks
                // the map to at most 25 columns.
                mapCols = Math.min(mapCols, bodies[i].attributes[8] / 12);
                mapRows = Math.min(mapRows, bodies[i].attributes[9] / 12);
            }
        int cellPx = 3;
        tileScale = cellPx;
        minimapColours = new int[tileDrawer.count];
        int i;
        for (i = 0; i < minimapColours.length; i++) minimapColours[i] = -1;
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
                int t;
                int lookup;
                // Tiles of 255 and above are treated as empty and get no colour. Each lookup index
                // is averaged only once.
                if ((t = SoundPlayer2.tileAt(0, c, r)) < 255 && minimapColours[lookup = tileDrawer.lookup(t, 0)] == -1) {
                    // average colour of the tile's 144 pixels
                    int[] px = (int[]) tileDrawer.pixelsOf(lookup);
                    int r2 = 0, g2 = 0, b2 = 0;
                    // 144 is the pixel count of a 12 x 12 tile.
                    for (i = 0; i < 144; i++) {
                        r2 += (px[i] >> 16) & 255;
                        g2 += (px[i] >> 8) & 255;
                        b2 += px[i] & 255;
                    }
                    minimapColours[lookup] = ((r2 / 144) << 16 & 16711680) | ((g2 / 144) << 8 & 65280) | (b2 / 144 & 255);
                }
            }
        }
        // merge colours whose channel differences sum to less than 15
        for (i = 0; i < minimapColours.length; i++) {
            if (minimapColours[i] != -1) {
                for (int j = 0; j < minimapColours.length; j++)
                    if (minimapColours[j] != -1) {
                        int k;
                        // Colours merge when the sum of their per-channel differences is under 15.
                        // For example, (100,50,20) and (104,55,22) differ by 4+5+2=11 and both
                        // become (102,52,21). A merged colour can go on to merge again, so the
                        // result depends on scan order. When j == i the difference is 0 and the
                        // colour is left unchanged.
                        if (((k = (((minimapColours[i] >> 16) & 255) > ((minimapColours[j] >> 16) & 255) ? (minimapColours[i] >> 16) & 255 : (minimapColours[j] >> 16) & 255) - (((minimapColours[i] >> 16) & 255) < ((minimapColours[j] >> 16) & 255) ? (minimapColours[i] >> 16) & 255 : (minimapColours[j] >> 16) & 255) + ((((minimapColours[i] >> 8) & 255) > ((minimapColours[j] >> 8) & 255) ? (minimapColours[i] >> 8) & 255 : (minimapColours[j] >> 8) & 255) - (((minimapColours[i] >> 8) & 255) < ((minimapColours[j] >> 8) & 255) ? (minimapColours[i] >> 8) & 255 : (minimapColours[j] >> 8) & 255)) + (((minimapColours[i] & 255) > (minimapColours[j] & 255) ? minimapColours[i] & 255 : minimapColours[j] & 255) - ((minimapColours[i] & 255) < (minimapColours[j] & 255) ? minimapColours[i] & 255 : minimapColours[j] & 255))) < 15)) {
                            minimapColours[i] = ((((minimapColours[i] >> 16) & 255) + ((minimapColours[j] >> 16) & 255)) >> 1) << 16 | ((((minimapColours[i] >> 8) & 255) + ((minimapColours[j] >> 8) & 255)) >> 1) << 8 | (((minimapColours[i] & 255) + (minimapColours[j] & 255)) >> 1);
                            minimapColours[j] = minimapColours[i];
                        }
                    }
            }
        }
        sprites2[21].play(65, -1); //地图相关UI动画
    }

    private static void updateCamera() {
        if (exitPrompt) { // intro fly-over camera
            cameraX = boardSizes[introStep][0];
            cameraY = boardSizes[introStep][1];
        }
        int key, dir;
        key = readKey();
        dir = readDirection();
        if (exitPrompt) { // advance intro
            if (key == 11 || key == 5 || (introStep == 8 && highestSetBit() == 19)) {
                // introStep is capped at 8. Stepping past it ends the intro and leaves for state
                // 15.
                if (++introStep > 8) {
                    introStep = 8;
                    endIntro();
                    enterState(15);
                    hasPendingOption = false;
                } else if (introStep != 8 && introStep == 9 && cancelled) {
                    introStep += 3;
                    setCursor(-4, -1, false);
                }
            } else if (key != 19 && forceRedraw && introStep != 8) {
            }
        } else { // normal map scrolling
            if (dir == 12 || dir == 4) {
                // Scrolling speed is 175 * frameDelta / 1024. For example, a frameDelta of 50
                // gives 8750 >> 10 = 8 pixels. The else-if chain moves only one axis per frame.
                cameraX += ((175 * frameDelta) >> 10);
                // 153 and 137 are the width and height of the map window in drawMap. The camera
                // stops where the map's right or bottom edge meets the window.
                if (cameraX > mapCols * tileScale - 153) cameraX = mapCols * tileScale - 153;
            } else if (dir == 10 || dir == 3) {
                cameraX -= ((175 * frameDelta) >> 10);
                if (cameraX < 0) cameraX = 0;
            } else if (dir == 14 || dir == 2) {
                cameraY += ((175 * frameDelta) >> 10);
                if (cameraY > mapRows * tileScale - 137) cameraY = mapRows * tileScale - 137;
            } else if (dir == 8 || dir == 1) {
                cameraY -= ((175 * frameDelta) >> 10);
                if (cameraY < 0) cameraY = 0;
            }
            // A map narrower than the window is centred by drawMap instead, so scrolling is pinned
            // at 0.
            if (atLeftEdge) cameraX = 0;
            if (atTopEdge) cameraY = 0;

            if (key == 18) {
                enterState(15);
                hasPendingOption = false;
            }
        }
        sprites2[21].update(frameDelta);
    }

    private static void drawMap() {
        int ox = 11, oy = 33, w = 153, h = 137, r, c, k = ox, y1 = oy;
        if (atLeftEdge) k += (w - mapCols * tileScale) >> 1;
        if (atTopEdge) y1 += (h - mapRows * tileScale) >> 1;
        setClipRect(screenGraphics, ox, oy, w, h); // 设置裁剪区域 地图界面
        String s = getText(785);
        sprites[3].drawLabel(screenGraphics, s.toUpperCase(), screenWidth >> 1, y1 - 20, 17, true);
        screenGraphics.setColor(0); // 设置黑色，为地图每个块的颜色打底
        fillRect(screenGraphics, ox, oy, w, h);
        int pcol;
        int lastColor = -1, y;
        int x = 0, c1 = 0, b3 = 0, r2 = 0;
        // Only the rows and columns inside the window are drawn. One extra row or column covers a
        // partly shown cell when scrolled. For example, cameraY 10 with tileScale 3 gives rows 3
        // to 3+45+1=49, capped at mapRows.
        int rStart = (0 > cameraY / tileScale ? 0 : cameraY / tileScale);
        int rEnd = (cameraY / tileScale + h / tileScale + (atTopEdge ? 0 : 1) < mapRows ? cameraY / tileScale + h / tileScale + (atTopEdge ? 0 : 1) : mapRows);
        int cStart = (0 > cameraX / tileScale ? 0 : cameraX / tileScale);
        int cEnd = (cameraX / tileScale + w / tileScale + (atLeftEdge ? 0 : 1) < mapCols ? cameraX / tileScale + w / tileScale + (atLeftEdge ? 0 : 1) : mapCols);
        // 单层渲染
        for (r = rStart; r < rEnd; r++) {
            y = -1;
            c1 = cStart;
            pcol = cEnd;
            // Runs of same-coloured cells in a row are drawn with one fillRect instead of one per
            // cell.
            for (c = c1; c < pcol; c++) {
                int t;
                // Empty tiles (255 and above) are drawn with tile 0's colour.
                if ((t = SoundPlayer2.tileAt(0, c, r)) >= 255) t = 0;
                int tNo = tileDrawer.lookup(t, 0);
                int color = minimapColours[tNo];
                if (y == -1) y = color;
                else if (color != y) {
                    screenGraphics.setColor(y);
                    fillRect(screenGraphics, k + c1 * tileScale - cameraX, y1 + r * tileScale - cameraY, tileScale * (c - c1), tileScale);
                    c1 = c;
                    y = color;
                }
                lastColor = color;
            }
            // Flushes the last run of the row.
            if (lastColor == y) {
                screenGraphics.setColor(y);
                fillRect(screenGraphics, k + c1 * tileScale - cameraX, y1 + r * tileScale - cameraY, tileScale * (pcol - c1), tileScale);
            }
        }
        for (PlayerStats p1 = PlayerStats.actorLists[1]; p1 != null; p1 = p1.nextActor)
            if (p1.tileX >= 0 && p1.tileY >= 0 && roundToPixel(p1.tileX) <= SoundPlayer2.mapDims[0][2] * 12 && roundToPixel(p1.tileY) <= SoundPlayer2.mapDims[0][3] * 12 && !p1.disabled) {
                // Only kinds 4, 15 and 23 get markers. Ids 10271 and 10270 stay hidden until
                // argValues[11] passes 0 and 1 respectively.
                if ((p1.id != 10271 || argValues[11] <= 0) && (p1.id != 10270 || argValues[11] <= 1) && (p1.kind == 4 || p1.kind == 15 || p1.kind == 23)) {
                    // Converts a pixel position to minimap cells. For example, pixel 120 becomes
                    // 120 * 3 / 12 = 30.
                    c1 = k + roundToPixel(p1.tileX) * tileScale / 12;
                    lastColor = y1 + roundToPixel(p1.tileY) * tileScale / 12;
                    if (p1.kind == 15) sprites[9].paint(screenGraphics, 55, c1 - cameraX + 0, lastColor - cameraY - 8, 0, 0, 0);
                    else if (p1.kind == 4) {
                        if (p1.attributes[17] == 1 && !cancelled && (!exitPrompt || introStep > 9))
                            sprites[9].paint(screenGraphics, 53, c1 - cameraX, lastColor - cameraY, 0, 0, 0);
                    } else if (p1.kind == 23 && !exitPrompt)
                        drawText(3, 1, getText(x = p1.attributes[0]).toUpperCase(), c1 - cameraX, lastColor - cameraY, 3);
                }
            }
        if (!cancelled) {
            for (x = 0; x < 3; x++)
                if (x != focusWindow && bonusTable[x][0] > 0)
                    for (b3 = 0; b3 < 5; b3++) {
                        r2 = 2;
                        if (b3 > 0) r2 = 6 + 3 * (b3 - 1);
                        if (bonusTable[focusWindow][r2] > 0) {
                            c1 = k + bonusTable[x][18 + (b3 << 1) + 0] * tileScale / 12;
                            lastColor = y1 + bonusTable[x][18 + (b3 << 1) + 1] * tileScale / 12;
                            sprites[9].paint(screenGraphics, 47, c1 - cameraX, lastColor - cameraY, 0, 0, 0);
                        }
                    }
            if (focusWindow >= 0 && (!exitPrompt || introStep > 8))
                for (x = 0; x < 5; x++) {
                    // bonusTable row layout: marker 0 is flagged by column 2, markers 1 to 4 by
                    // columns 6, 9, 12 and 15. Marker b's x and y are in columns 18+2b and 19+2b;
                    // marker 2, for example, uses columns 22 and 23.
                    r2 = 2;
                    if (x > 0) r2 = 6 + 3 * (x - 1);
                    if (bonusTable[focusWindow][r2] > 0) {
                        c1 = k + bonusTable[focusWindow][18 + (x << 1) + 0] * tileScale / 12;
                        lastColor = y1 + bonusTable[focusWindow][18 + (x << 1) + 1] * tileScale / 12;
                        sprites2[21].x = c1 - cameraX + 0;
                        sprites2[21].y = lastColor - cameraY + 0;
                        sprites2[21].draw();
                    }
                }
        }
        // The clip is reset to the full screen before drawing the frame and labels outside the map
        // window.
        setClipRect(screenGraphics, 0, 0, 176, 208);
        sprites[9].paint(screenGraphics, 52, 88, 104, 0, 0, 0);
        drawText(3, 0, getText(x = 1109 + currentBlock - 1).toUpperCase(), screenWidth >> 1, 171, 3);
        if (!exitPrompt) {
            // Each arrow shows only while more map lies that way, using the same limits as
            // updateCamera.
            if (cameraX > 0) sprites[9].paintFlipped(screenGraphics, 35, 0, 12, 95, 0, 0, 0);
            if (cameraX < mapCols * tileScale - 153)
                sprites[9].paintFlipped(screenGraphics, 31, 0, 164, 95, 0, 0, 0);
            if (cameraY > 0)
                sprites[9].paintFlipped(screenGraphics, 29, 0, screenWidth >> 1, 31, 0, 0, 0);
            if (cameraY < mapRows * tileScale - 137)
                sprites[9].paintFlipped(screenGraphics, 33, 0, screenWidth >> 1, 153, 0, 0, 0);
        }
        needsRedraw = false;
    }

    // ——— State units —————————————————————————————————————————————————————————
    private static void initLevel(int a) throws Exception {
        if (a == 0) {
            String encoding = "UTF-8";
            charset = encoding;
            images = new Image[3];
            sprites = new Sprite[36];
            soundEnabled = false;
            vibrationEnabled = true;
            blinkHidden = false;
            difficulty = defaultValues[0];
        }
        // Step 1 only hands over to state 2.
        if (a == 1) enterState(2);
    }

    private static void onLoadState(int i) throws Exception {
        if (i == 0) {
            // Each resource is loaded between closeStream calls so the next load starts on a fresh
            // stream.
            closeStream();
            loadResource("/5");
            sprites[0] = loadSprite(0, 1, true, true);
            closeStream();
            loadResource("/6");
            sprites[9] = loadSprite(21, 1, true, true);
            closeStream();
            resetScene();
            needsRedraw = true;
            soundEnabled = false;
        }
        if (i == 1 && mapIndex > 4000) {
            subMode = 1;
            gameMode = 24;
            frameCount = 0;
            enterState(4); //下一个状态
        }
        if (i == 2) {
            if (needsRedraw || forceRedraw) {
                // MIDP's setColor keeps only the low 24 bits, so -1 gives white.
                screenGraphics.setColor(-1);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                // Centred sprite: for example, a sprite 100 pixels wide is drawn at x = (176 -
                // 100) >> 1 = 38.
                sprites[0].paint(screenGraphics, 0, (screenWidth - sprites[0].width(0)) >> 1, (screenHeight - sprites[0].height(0)) >> 1, 0, 0, 0);
                needsRedraw = false;
            }
        }
        // State 3 releases the splash image loaded in state 0.
        if (i == 3) sprites[0] = null;
    }
}
