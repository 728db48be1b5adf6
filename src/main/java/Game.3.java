import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game
  extends Canvas
  implements MaskConstants, Runnable
{
    public static int stageIndex2;
    public static int cursor;
    public static int[] stageOffsets;
    public static final int[][] levelTable;
    public static int messageY;
    public static int gameMode;
    public static byte[] cache2;
    public static byte[] dataBytes;
    static boolean dirty;
    public static int scrollX;
    public static int scrollY2;
    public static boolean inputLocked2;
    public static int[] savedSelections;
    public static int[] currentMenu;
    public static int[] cellFlags;
    public static int[] listFlags;
    public static int listMode;
    public static int selectedIndex;
    public static int score;
    public static int firstIndex;
    public static int itemCount;
    public static int visibleRows;
    public static int anchorY;
    public static boolean dirty3;
    public static int hudHeight;
    static boolean hasPendingDialog;
    public static final int[] palette;
    public static final int[] valueTable;
    public static boolean isLoaded;
    public static boolean dirty2;
    public static boolean cancelAnimation;
    public static SoundPlayer2[] sprites2;
    public static boolean gameOver2;
    static PlayerStats[] statsEntries;
    public static String currentText;
    public static int slotIndex;
    public static String errorLog;
    public static Sprite[] globalSprites;
    public static int busyTimer;
    public static long lastTickTime;
    public static int[][] mapBlocks;
    public static int[] levelSizes;
    public static int[][] checkpoints;
    public static int rowOffset;
    public static boolean needsRedraw;
    public static int currentMode;
    public static int currentBlock;
    public static int cursorOffset;
    public static boolean fastMode;
    public static int blockType;
    public static short fadeStep;
    public static final String[] menuTitles;
    public static final String[] labels;
    public static final String[] mapScripts;
    public static Graphics screenGraphics = null;
    static int exitCode;
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int frameDelta;

    /**
     * Loads with no per-layer offset or cycle and no looping.
     */
    public static Sprite loadSprite(int i1, int i2, boolean flag, boolean flag1) {
        return loadSpriteWithLayers(i1, i2, 0, 0, flag, flag1, false);
    }

    /**
     * Builds a sprite from entry i1 and returns null when the entry has no data. Each set bit k of
     * i2 selects layer k: layerMode 1 gives it offset layerParam, 2 sets its cycle, 0 leaves it
     * alone. For example, i2 = 5 (binary 101) configures layers 0 and 2. With flag the selected
     * layers also get setLayer(k, 0, -1, -1). flag2 makes the sprite loop.
     */
    private static Sprite loadSpriteWithLayers(int i1, int i2, int layerMode, int layerParam, boolean flag, boolean flag1, boolean flag2)
    {
        Sprite sprite;
        (sprite = new Sprite()).load(Game.readEntry(i1), 0);
        if (sprite.data == null)
            return null;
        if (flag2) {
            sprite.setLooping(true);
        }
        // every set bit of i2 selects a layer to configure
        for (int k = 0; i2 >> k != 0; k++) {
            if ((i2 >> k & 1) != 0) {
                if (layerMode != 0) {
                    if (layerMode == 1)
                        sprite.setOffset(k, layerParam);
                    else if (layerMode == 2)
                        sprite.setCycle(k);
                }
                if (flag)
                    sprite.setLayer(k, 0, -1, -1);
            }
        }

        if (flag && flag1)
            sprite.setAnimated(true);
        return sprite;
    }

    /**
     * A failure is appended to errorLog instead of being thrown. A null errorLog shows up as
     * "null" in the text.
     */
    private static void loadConfig2() {
        try {
            SoundPlayer.loadSounds("/4");
            return;
        }
        catch(Exception exception)
        {
            Game.errorLog = (new StringBuffer()).append(Game.errorLog).append(" ").append(exception).toString();
        }
    }

    /**
     * For example, mode 11 gives 4 and mode 13 gives 6.
     */
    private static int getMenuRowOffset() {
        return 4 + (currentMode - 11);
    }

    /**
     * The order matters. dataBytes comes from the labels resource and is held while the map script
     * is counted with fastMode on. The labels resource is then opened again before loadScript2
     * uses dataBytes, so the stream and the bytes match.
     */
    private static void loadLevel() {
        blockType = -2;
        Game.closeStream();
        Game.loadResource(Game.labels[currentMode]);
        Game.dataBytes = Game.readEntry(0);
        Game.scanScript(Game.dataBytes);
        // A missing block only records exitCode -1. Loading carries on after it.
        if(Game.currentBlock == -1)
        {
            Game.exitCode = -1;
        }
        PlayerStats.clearEvents();
        Game.closeStream();
        Game.loadResource(mapScripts[Game.currentBlock]);
        Game.cache2 = Game.readEntry(0);
        // fastMode is on only while the map script is counted.
        Game.fastMode = true;
        Game.countScript(Game.cache2);
        Game.fastMode = false;
        // Dropped so the map script bytes are not held.
        Game.cache2 = null;
        Game.closeStream();
        Game.loadResource(Game.labels[currentMode]);
        Game.loadScript2(Game.dataBytes);
        Game.dataBytes = null;
    }

    private static void loadLevelLayers() {
        Game.loadResource(mapScripts[Game.currentBlock]);
        Game.fastMode = true;
        Game.cache2 = Game.readEntry(0);
        Game.parseLayers(Game.cache2);
        Game.fastMode = false;
        Game.cache2 = null;
    }

    private static void saveStage() {
        Game.rowOffset = getMenuRowOffset();
        String s = (new StringBuffer()).append("/").append(getLabel(slotIndex)).toString();
        tryLoadSlot(s, Game.rowOffset);
    }

    /**
     * mapBlocks and checkpoints are kept if already allocated. levelSizes is always replaced.
     */
    private static void initMenuTables()
    {
        if(Game.mapBlocks == null)
        {
            Game.mapBlocks = new int[6][9];
        }
        if(Game.checkpoints == null)
        {
            Game.checkpoints = new int[6][11];
        }
        Game.levelSizes = new int[6];
    }

    private static void drawBadge() {
        if(PlayerStats.sprites == null)
        {
            return;
        }
        // cursorOffset 4 sets a different value on entry 19 of sprite 6 than every other offset.
        switch(cursorOffset)
        {
        case 4:
            if(PlayerStats.sprites[6] != null)
            {
                Game.setSpriteValue(6, 19, 0x827a3d);
            }
            break;

        default:
            if(PlayerStats.sprites[6] != null)
            {
                Game.setSpriteValue(6, 19, 0xfce640);
            }
            break;
        }
    }

    /**
     * The argument order is reversed: i fills the right slot (scrollY2) and j fills the left slot
     * (scrollX).
     */
    private static void setCursor(int i, int j, boolean flag) {
        Game.scrollX = j;
        Game.scrollY2 = i;
        Game.inputLocked2 = flag;
    }

    /**
     * -1 leaves a slot empty. Negative values draw a frame from globalSprites[9], and -5 draws
     * nothing. Other values are text ids.
     */
    private static void drawMenuItems()
    {
        if(globalSprites == null || globalSprites[3] == null)
        {
            return;
        }
        Game.globalSprites[3].setMode(0);
        if(scrollX != -1)
        {
            switch(scrollX)
            {
            default:
                // Four passes offset by one pixel with style 4, then a final pass at the centre
                // with style 0.
                Game.drawText(3, 4, Game.getText(Game.scrollX).toUpperCase(), 4, 205, 36);
                Game.drawText(3, 4, Game.getText(Game.scrollX).toUpperCase(), 2, 205, 36);
                Game.drawText(3, 4, Game.getText(Game.scrollX).toUpperCase(), 3, 206, 36);
                Game.drawText(3, 4, Game.getText(Game.scrollX).toUpperCase(), 3, 204, 36);
                Game.drawText(3, 0, Game.getText(Game.scrollX).toUpperCase(), 3, 205, 36);
                break;

            case -6:
                Game.globalSprites[9].draw(screenGraphics, 43, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;

            case -5:
                break;

            case -2:
                Game.globalSprites[9].draw(screenGraphics, 45, 1, screenHeight - 1, 0, 0, 0);
                break;

            case -4:
                Game.globalSprites[9].draw(screenGraphics, 44, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;

            case -3:
                Game.globalSprites[9].draw(screenGraphics, 42, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;
            }
        }
        if(Game.scrollY2 != -1)
        {
            switch(Game.scrollY2)
            {
            default:
                // The right slot is drawn the same way, centred on x 173.
                Game.drawText(3, 4, Game.getText(Game.scrollY2).toUpperCase(), 174, 205, 40);
                Game.drawText(3, 4, Game.getText(Game.scrollY2).toUpperCase(), 172, 205, 40);
                Game.drawText(3, 4, Game.getText(Game.scrollY2).toUpperCase(), 173, 206, 40);
                Game.drawText(3, 4, Game.getText(Game.scrollY2).toUpperCase(), 173, 204, 40);
                Game.drawText(3, 0, Game.getText(Game.scrollY2).toUpperCase(), 173, 205, 40);
                break;

            case -6:
                Game.globalSprites[9].draw(screenGraphics, 43, screenWidth - 1, screenHeight - 1, 1, 0, 0);
                break;

            case -4:
                Game.globalSprites[9].draw(screenGraphics, 44, screenWidth - 0 - 1 - 0, screenHeight - 1 - 0, 1, 0, 0);
                break;

            case -3:
                Game.globalSprites[9].draw(screenGraphics, 42, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;

            case -2:
                Game.globalSprites[9].draw(screenGraphics, 45, 176, 208, 1, 0, 0);
                break;
            }
        }
    }

    /**
     * currentMenu keeps ai itself. cellFlags and listFlags need at least ai.length slots.
     */
    private static void setListItems(int i1, int ai[], int i2) {
        currentMenu = ai;
        Game.itemCount = ai.length;
        Game.listMode = 1;
        for(int j = 0; j < Game.itemCount; j++)
        {
            Game.cellFlags[j] = ai[j];
            Game.listFlags[j] = -1;
        }

        scrollListTo(i1, i2);
    }

    private static void setListItemsWithMode(int i1, int ai[], int i2, int j) {
        currentMenu = ai;
        Game.itemCount = ai.length;
        Game.listMode = j;
        for(int k = 0; k < Game.itemCount; k++)
        {
            Game.cellFlags[k] = ai[k];
            Game.listFlags[k] = -1;
        }

        scrollListTo(i1, i2);
    }

    /**
     * A negative i starts at 0. Any other i restores savedSelections[i]. If the selection is below
     * the window, the window scrolls so it sits on the last row. For example, 4 rows with
     * selection 6 gives firstIndex 3.
     */
    private static void scrollListTo(int i, int j)
    {
        firstIndex = 0;
        visibleRows = j;
        selectedIndex = i < 0 ? 0 : savedSelections[i];
        score = selectedIndex;
        sprites2[0].play(7 + stageOffsets[stageIndex2], 1);
        if(hasPendingDialog)
        {
            sprites2[11].play(2, -1);
        }
        hudHeight = globalSprites[2].height;
        if(selectedIndex > Game.itemCount)
        {
            selectedIndex = 0;
        }
        if(selectedIndex > visibleRows - 1)
        {
            firstIndex = selectedIndex - (visibleRows - 1);
        }
    }

    /**
     * A matching entry gets the top bit, which updateSelection skips. With flag, later entries are
     * also moved down one slot and itemCount drops, so both arrays need itemCount + 1 slots. Only
     * exact values match, so an entry that is already marked is not matched again.
     */
    private static void removeListItem(int i, boolean flag)
    {
        boolean flag1 = false;
        for(int j = 0; j < Game.itemCount; j++)
        {
            if(Game.cellFlags[j] == i)
            {
                Game.cellFlags[j] |= 0x80000000;
                if(flag)
                {
                    flag1 = true;
                }
            }
            if(flag1)
            {
                Game.cellFlags[j] = Game.cellFlags[j + 1];
                Game.listFlags[j] = Game.listFlags[j + 1];
            }
        }

        if(flag1)
        {
            Game.itemCount--;
            if(selectedIndex > Game.itemCount)
            {
                selectedIndex = 0;
            }
            if(selectedIndex > visibleRows - 1)
            {
                firstIndex = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Same as removeListItem, but it sets 0x20000000. Navigation does not skip that bit.
     */
    private static void hideListItem(int i, boolean flag)
    {
        boolean flag1 = false;
        for(int j = 0; j < Game.itemCount; j++)
        {
            if(Game.cellFlags[j] == i)
            {
                Game.cellFlags[j] |= 0x20000000;
                if(flag)
                {
                    flag1 = true;
                }
            }
            if(flag1)
            {
                Game.cellFlags[j] = Game.cellFlags[j + 1];
                Game.listFlags[j] = Game.listFlags[j + 1];
            }
        }

        if(flag1)
        {
            Game.itemCount--;
            if(selectedIndex > Game.itemCount)
            {
                selectedIndex = 0;
            }
            if(selectedIndex > visibleRows - 1)
            {
                firstIndex = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Only the first entry equal to i is replaced.
     */
    private static void replaceListItem(int i, int j)
    {
        for(int k = 0; k < Game.itemCount; k++)
        {
            if(Game.cellFlags[k] != i)
            {
                continue;
            }
            Game.cellFlags[k] = j;
            break;
        }

    }

    /**
     * Frames where busyTimer is nonzero ignore input, but the dialog animation still advances.
     * score keeps the index before the move, so the sound plays only when the selection really
     * changes.
     */
    private static void updateSelection()
    {
        if(Game.hasPendingDialog)
        {
            Game.sprites2[11].advance(frameDelta);
        }
        if(Game.busyTimer != 0)
        {
            return;
        }
        int i = highestSetBit();

        if(i == 5 || i == 11 || i == 18) {
            Game.gameOver2 = true;
            Game.playEffect(9);
        } else if(i == 19 && Game.stageIndex2 != 6) {
            Game.playEffect(8);
        }
        // Mode 1 lists take different key numbers from other modes.
        if((Game.listMode == 1) ? (i == 1 || i == 8) : (i == 3 || i == 10)) {
            Game.score = Game.selectedIndex;
            // entries with the high bit set are skipped
            do {
                Game.selectedIndex--;
                if(Game.selectedIndex < Game.firstIndex) {
                    Game.firstIndex--;
                }
                if(Game.selectedIndex < 0) {
                    Game.selectedIndex = Game.itemCount - 1;
                    // Wrapping up from the first entry selects the last one and scrolls to max(0,
                    // itemCount - visibleRows). For example, 10 items with 4 rows gives firstIndex
                    // 6.
                    Game.firstIndex = ((0 > Game.itemCount - Game.visibleRows)
                            ? 0 : (Game.itemCount - Game.visibleRows));
                }
            } while ((Game.cellFlags[Game.selectedIndex]&0x80000000) == -2147483648);
            if(Game.score != Game.selectedIndex) {
                Game.playEffect(8);
                if(Game.hasPendingDialog) {
                    Game.sprites2[11].play(1, 1);
                }
            }
            Game.needsRedraw = true;
        }
        if((Game.listMode == 1) ? (i == 2 || i == 14) : (i == 4 || i == 12)) {
            Game.score = Game.selectedIndex;
            do {
                Game.selectedIndex++;
                if(Game.selectedIndex > Game.firstIndex + Game.visibleRows - 1) {
                    Game.firstIndex++;
                }
                if(Game.selectedIndex == Game.itemCount) {
                    Game.selectedIndex = 0;
                    Game.firstIndex = 0;
                }
            } while ((Game.cellFlags[Game.selectedIndex]&0x80000000) == -2147483648);

            if(Game.score != Game.selectedIndex) {
                Game.playEffect(8);
                if(Game.hasPendingDialog) {
                    Game.sprites2[11].play(1, 1);
                }
            }
            Game.needsRedraw = true;
        }
    }

    /**
     * busyTimer 0 means idle, above 0 an opening run, below 0 a closing run. A nonzero anchorY
     * starts a closing run. lastTickTime counts up during opening and is set to 300 at the end. It
     * counts down during closing and is set to 0. dirty2 and cancelAnimation end a run early.
     * Returns true only on the frame a run ends.
     */
    private static boolean updateTransition(boolean flag) {
        if(anchorY != 0 && busyTimer == 0) {
            busyTimer = -1;
            sprites2[0].play(9 + stageOffsets[stageIndex2], 1);
            if(anchorY == 3) {
                sprites2[0].play(15, 1);
            }
        }
        if(busyTimer > 0) {
            lastTickTime += (long) frameDelta;
            needsRedraw = true;
            sprites2[0].advance(frameDelta);
            if(sprites2[0].isFinished() || dirty2) {
                lastTickTime = 300L;
                busyTimer = 0;
                dirty2 = false;
                sprites2[0].play(8 + stageOffsets[stageIndex2], -1);
                if(isLoaded) {
                    sprites2[0].play(14, -1);
                }
                return true;
            }
        } else if(busyTimer < 0) {
            lastTickTime -= (long) frameDelta;
            needsRedraw = true;
            sprites2[0].advance(frameDelta);
            if(sprites2[0].isFinished() || cancelAnimation) {
                lastTickTime = 0L;
                busyTimer = 0;
                cancelAnimation = false;
                // The anchorY action only runs when flag is set. Otherwise the request is cleared
                // with no action. Values 2 and 3 start a new opening run straight away.
                if(flag) {
                    if(anchorY == 4) {
                        setScreen(gameMode);
                        sprites2[0].play(7 + stageOffsets[stageIndex2], 1);
                    } else if(anchorY == 1) {
                        setScreen(4);
                    } else if(anchorY == 2) {
                        isLoaded = true;
                        busyTimer = 1;
                        sprites2[0].play(13, 1);
                    } else if(anchorY == 3) {
                        isLoaded = false;
                        busyTimer = 1;
                    }
                }
                anchorY = 0;
                return true;
            }
        }
        return false;
    }

    private static void setAnimatorPosition(int i, int j) {
        SoundPlayer2 pS4 = sprites2[0];
        pS4.posX = i;
        pS4.posY = j;
        sprites2[0].updatePosition();
    }

    /**
     * Cell indices start at 17 for row 0 of levelTable, so only cells at 17 or above are valid
     * here. With row {10, 20, 30} this gives 10 + (30 >> 1) = 25.
     */
    private static int getCursorCenterX() {
        int i = sprites2[0].cellMap.cellIndex(
            sprites2[0].cellX, sprites2[0].cellY) - 17;
        return levelTable[i][0] + (levelTable[i][2] >> 1);
    }

    private static int getCursorLabelX() {
        int i = sprites2[0].cellMap.cellIndex(
            sprites2[0].cellX, sprites2[0].cellY) - 17;
        // With row {10, 20, 30} this gives 10 + 30 + (20 >> 1) = 50.
        return levelTable[i][0] + levelTable[i][2] + (levelTable[i][1] >> 1);
    }

    private static int getCursorRight() {
        int i = sprites2[0].cellMap.cellIndex(
            sprites2[0].cellX, sprites2[0].cellY) - 17;
        return levelTable[i][0] + levelTable[i][2];
    }

    private static int getCursorHeight() {
        int i = sprites2[0].cellMap.cellIndex(
            sprites2[0].cellX, sprites2[0].cellY) - 17;
        return levelTable[i][1];
    }

    /**
     * showHint with the last argument fixed at 20.
     */
    private static void showPrompt(int i, int j) {
        drawPanel(88, i, 3, j, 0, 20);
    }

    private static void showHint(int i, int j, int k) {
        drawPanel(88, i, 3, j, 0, k);
    }

}
