import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps the game state in static fields. runStep below performs one step of staged
 * loading per call.
 */
public final class Game extends Canvas implements MaskConstants, Runnable {
    public static boolean isPaused;
    public static boolean isRunning;
    public static int gameState;
    public static final int[][] animTable;
    public static int[] cursorPositions;
    public static final int[][] boardSizes;
    public static int frameCount;            // Loading phase
    public static int gameMode;
    public static int menuCursor2;           // Step within the loading phase
    public static int counter;               // Number of steps in the loading phase
    public static boolean finished;
    static boolean dirty;                    // First-time initialisation pending
    public static int cursorRow;
    public static int cursorCol;
    public static boolean confirmed;
    public static int[] menuStack;
    public static int[] menuItems;
    public static int subMode;
    public static int score;
    public static int hudHeight;
    public static int actorCursor;
    public static Sprite cameraSprite;
    public static Sprite portraitSheet;
    public static int currentStage;
    static boolean hasPendingDialog;
    static int stageIndex;
    public static final int[] layerOffsets;
    public static int scrollX;
    public static String headingText;
    public static int scrollY;
    public static byte[] configBytes;
    public static int flashPhase;
    public static SoundPlayer2[] sprites2;
    public static int gridHeight;
    public static int rowOffset;
    public static int fadeLevel;
    public static int cooldownTimer;
    public static int boardTop;
    public static int comboCount;
    public static int stageFlag;
    static boolean bossMode;
    static int scriptIndex;
    static short[] tileData;
    static PlayerStats[] actors;
    static int actorCount;
    public static int portraitFrame;
    public static PlayerStats activeActor;
    public static int menuCursor;
    public static int selectedIndex;
    public static int selectedOption;
    static int animOffset;
    static int messageY;
    static int bonusTimer2;
    static int[] actionQueue;
    static int blockCount;
    static ScriptMachine[] animations;
    static int[] animationTimers;
    static PlayerStats focusActor;
    static int eventCursor;
    static PlayerStats player;
    static int keyAction;
    static int[][] levelGrid;
    static PlayerStats mainScene;
    static int idleState;
    static int lastAction;
    public static int mainMenuSelection;
    public static int busyCount2;
    public static int itemWidth;
    public static int itemGap;
    public static String currentText;
    public static short[] glyphWidths;
    public static PlayerStats selectedActor;
    public static int accumulator;
    public static int[] argValues;
    public static ScriptMachine activeScript;
    public static boolean isCutscene;
    public static int difficulty;
    public static boolean battleOver;
    public static boolean configLoaded;
    public static int delayTicks;
    public static boolean introActive;
    public static String errorLog;
    public static boolean hasExtraMessage;
    public static boolean itemUsed;
    public static boolean itemPending;
    public static String dialogText;
    public static int choiceIndex;
    public static Image[] images;
    public static Sprite[] sprites;
    public static int backgroundIndex;
    public static int[][] mapBlocks;
    public static int[][] checkpoints;
    public static boolean bonusEnabled;
    public static int checkpointIndex;
    public static int[] slotCounts;
    public static int activeSlot;
    public static boolean directionChanged;
    public static Sprite tileDrawer;
    public static boolean gcRequested;
    public static boolean reloadPending;
    public static int fadeLevel2;
    public static int lastKey;
    public static int bonusCount;
    public static boolean scriptFlag;
    public static boolean messageShown;
    public static int[] spawnArgs;
    public static int coins;
    public static int cooldown;
    public static int currentMode;
    public static int currentBlock;
    public static int cursorOffset;
    public static boolean hasSave;
    public static boolean showMessage;
    public static boolean eventActive;
    public static boolean autoMove;
    public static boolean isRefreshing;
    public static boolean busy;
    public static boolean cutsceneDone;
    public static boolean scriptStop;
    public static boolean actionLocked;
    public static short fadeStep;
    public static final String[] labels;
    public static final int[] tileSets;
    public static final String[] mapNames;
    public static final String[] mapScripts;
    public static final int[] tileCounts;
    /**
     * This is the default screen size. Halving it gives the centre used for several sprites2
     * positions, 88 by 104.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static Display display;
    /**
     * Reset to -1 when the staged loading finishes.
     */
    static int pendingState = -1;
    static Game instance;
    private static String currentPath;

    // Runs one step of staged loading; frameCount selects the phase, menuCursor2 the step.
    private static void runStep() {
        // The step number is stored first, so a caught exception is appended after it, for example
        // "14 java.lang.NullPointerException".
        errorLog = "" + menuCursor2;
        try {
            switch (frameCount) {
                case 0:
                    switch (menuCursor2) {
                        case 0: {
                            // This block runs once, while dirty is set. It creates sprites2 with
                            // 35 entries, the bound also used by phase 2's cleanup loop.
                            if (dirty) {
                                loadResource("/6");
                                sprites[16] = loadSprite(32, 31, false, false);
                                sprites[21] = loadSprite(44, 1, true, true);
                                closeStream();
                                sprites2 = new SoundPlayer2[35];
                                // Halving the screen size centres the sprite: 88 by 104 on a 176
                                // by 208 screen.
                                sprites2[5] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                                sprites2[24] = new SoundPlayer2(sprites[9], 147, 156);
                                loadConfig();
                                dirty = false;
                            }
                            // Slot 0 is loaded with loadSlot and slots 1..3 with tryLoadSlot, all
                            // from "/" followed by the difficulty's label. Phases 2 and 4 release
                            // only slots 4..39, so these four stay loaded.
                            String path = new StringBuffer().append("/").append(getLabel(difficulty)).toString();
                            loadSlot(path, 0);
                            tryLoadSlot(path, 1);
                            tryLoadSlot(path, 2);
                            tryLoadSlot(path, 3);
                            break;
                        }
                        case 1:
                            closeStream();
                            loadResource("/2");
                            break;
                        case 2:
                            sprites[1] = loadSprite(1, 31, true, true);
                            break;
                        case 3:
                            // After this step, sprites[1], sprites[2] and sprites[3] name one
                            // object. The table set in step 4 and the sizes read in step 13
                            // therefore all come from that sprite. Step 2 must run first, or all
                            // three are null.
                            sprites[2] = sprites[1];
                            sprites[3] = sprites[2];
                            break;
                        case 4: {
                            short[] table = (short[]) readObject(0);
                            sprites[1].setTable(table);
                            sprites[2].setTable(table);
                            sprites[3].setTable(table);
                            break;
                        }
                        case 5:
                            closeStream();
                            break;
                        case 6: {
                            loadResource("/3");
                            byte[] data = readEntry(0);
                            images[0] = Image.createImage(data, 0, data.length);
                            closeStream();
                            break;
                        }
                        case 7:
                            closeStream();
                            loadResource("/CHARACTERS");
                            cameraSprite = loadSprite(3, 1, false, false);
                            break;
                        case 8:
                            portraitSheet = loadSprite(2, 1, false, false);
                            break;
                        // Steps 11 and 12 fill frames of the sprites created in steps 7 and 8, so
                        // those steps must run first. Steps 9 and 10 do nothing.
                        case 11:
                            closeStream();
                            loadResource(labels[3]);
                            cameraSprite.setFrameData(0, readEntry(0));
                            cameraSprite.setFrameData(12, readEntry(12));
                            cameraSprite.setFrameData(13, readEntry(13));
                            cameraSprite.setFrameData(14, readEntry(14));
                            cameraSprite.paletteIndex = 12;
                            break;
                        case 12:
                            closeStream();
                            loadResource(labels[2]);
                            portraitSheet.setFrameData(0, readEntry(0));
                            portraitSheet.setFrameData(11, readEntry(11));
                            portraitSheet.setFrameData(12, readEntry(12));
                            portraitSheet.setFrameData(13, readEntry(13));
                            portraitSheet.paletteIndex = 11;
                            break;
                        case 13:
                            closeStream();
                            loadResource("/6");
                            sprites[17] = loadSprite(33, 1, true, true);
                            sprites2[7] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            sprites2[8] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            sprites2[6] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            sprites2[0] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            // sprites[16] exists here only when the one-time block in step 0
                            // created it.
                            sprites2[11] = new SoundPlayer2(sprites[16], screenWidth >> 1, screenHeight >> 1);
                            sprites2[13] = new SoundPlayer2(cameraSprite, 0, 0);
                            sprites2[12] = new SoundPlayer2(portraitSheet, 0, 0);
                            sprites2[14] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[16] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[4] = new SoundPlayer2(sprites[9], screenWidth >> 1, (screenHeight >> 1) - 15);
                            sprites2[9] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[23] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[9].setAnim(38, -1);
                            // These values are read from sprites[2], which is the sprites[1]
                            // object built in steps 2 and 3.
                            itemWidth = sprites[2].width;
                            itemGap = sprites[2].height;
                            break;
                        case 14:
                            glyphWidths = new short[1000];
                            loadConfig2();
                            loadResource("/40");
                            initMenuTables();
                            loadTiles(readEntry(0));
                            closeStream();
                            break;
                        case 15: {
                            closeStream();
                            loadResource("/3");
                            byte[] data = readEntry(1);
                            images[2] = Image.createImage(data, 0, data.length);
                            ImageUtil.prepare(GloftHUHS.instance, instance, screenWidth, screenHeight);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (menuCursor2) {
                        case 0:
                            // Phase 1 opens by dropping what phase 0 built: the camera and
                            // portrait sprites, images[2], sprites[16], and the sprites2 entries
                            // 13, 12 and 11 that were built on them.
                            cameraSprite = null;
                            sprites2[13] = null;
                            images[2] = null;
                            hasPendingDialog = false;
                            sprites[16] = null;
                            sprites2[11] = null;
                            dialogText = null;
                            portraitSheet = null;
                            sprites2[12] = null;
                            gridHeight = 0;
                            bonusCount = 0;
                            PlayerStats.allocateSprites();
                            initMenuTables();
                            resetArgs();
                            images[0] = null;
                            closeStream();
                            loadResource("/6");
                            break;
                        case 1:
                            eventCursor = -1;
                            if (!configLoaded) {
                                currentBlock = -1;
                            }
                            // A checkpoint row holds x in column 0, y in 1, coins in 2 and a block
                            // in 10. A block other than -1 replaces the -1 set above for an
                            // unloaded config.
                            if (bonusEnabled && checkpoints[checkpointIndex][10] != -1) {
                                currentBlock = checkpoints[checkpointIndex][10];
                            }
                            loadLevel();
                            break;
                        case 2:
                            loadScript(readEntry(1));
                            break;
                        case 3: {
                            closeStream();
                            loadLevelLayers();
                            // In mode 16 on blocks 5 and 3, the player's boardTop and comboCount
                            // slots are marked used before the actors below are processed.
                            if (currentMode == 16 && (currentBlock == 5 || currentBlock == 3)) {
                                PlayerStats.slotUsed[player.layerIndex][boardTop] = true;
                                PlayerStats.slotFlags[player.tableIndex][comboCount] = true;
                            }
                            // Each actionQueue record holds 8 ints. Fields 0..3 are the link for
                            // variant 0 and fields 4..7 the link for variant 1; any other variant
                            // links nothing. The queue is set to null right after, so a second
                            // pass without a new queue would fail on its length.
                            for (int index = 0; index < actionQueue.length; index += 8) {
                                if (PlayerStats.variant == 0) {
                                    setEntityLink(actionQueue[index + 0], actionQueue[index + 1], actionQueue[index + 2], actionQueue[index + 3], true);
                                } else if (PlayerStats.variant == 1) {
                                    setEntityLink(actionQueue[index + 4], actionQueue[index + 5], actionQueue[index + 6], actionQueue[index + 7], true);
                                }
                            }
                            actionQueue = null;
                            PlayerStats.resolveEvents();
                            PlayerStats.initTables();
                            setupLevel(false, hasSave);
                            PlayerStats.resetDirections();
                            spawnArgs = null;
                            resetEntities();
                            resetEntities2();
                            int[] args = new int[10];
                            args[0] = 18;
                            args[1] = -100;
                            args[4] = 0;
                            args[5] = -1;
                            args[6] = 0;
                            args[7] = 0;
                            mainScene = PlayerStats.createActorOfType(2, args);
                            busy = false;
                            itemPending = false;
                            reloadPending = false;
                            actionLocked = false;
                            scriptFlag = false;
                            // With a loaded config, the player goes back to the start position
                            // unless autoMove is on. loadUnits runs only when not refreshing. On a
                            // refresh in mode 11 with at least 7 coins, params 1 and 4 come from
                            // boardTop and comboCount instead.
                            if (configLoaded) {
                                loadConfig();
                                if (!autoMove) {
                                    // Positions are fixed point with 8 fractional bits. A start of
                                    // 40 becomes 10240.
                                    player.fixedX = PlayerStats.startX << 8;
                                    player.fixedY = PlayerStats.startY << 8;
                                    if (!isRefreshing) {
                                        loadUnits();
                                    } else if (currentMode == 11 && coins >= 7) {
                                        player.params[1] = boardTop;
                                        player.params[4] = comboCount;
                                    }
                                }
                                updateSkillSlots();
                            }
                            // This runs after the config restore, so with bonusEnabled the
                            // checkpoint's x, y and coins win over the values set just above.
                            if (bonusEnabled && checkpoints != null) {
                                player.fixedX = checkpoints[checkpointIndex][0] << 8;
                                player.fixedY = checkpoints[checkpointIndex][1] << 8;
                                coins = checkpoints[checkpointIndex][2];
                            }
                            // Re-mark the slots held by altars and warps
                            for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
                                if (actor.kind == 15) {
                                    // params[1] and params[4] are overwritten with their remapped
                                    // values, and those values are then the indices marked below.
                                    actor.params[1] = PlayerStats.remapState(actor.layerIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.tableIndex, actor.params[4]);
                                    if (actor.layerIndex > -1) {
                                        PlayerStats.slotUsed[actor.layerIndex][actor.params[1]] = true;
                                    }
                                    // slotFlags is written only for tableIndex 0..13.
                                    if (actor.tableIndex > -1 && actor.tableIndex < 14) {
                                        PlayerStats.slotFlags[actor.tableIndex][actor.params[4]] = true;
                                    }
                                    int first = 0;
                                    int last = 5;
                                    if (PlayerStats.variant == 0) {
                                        first += 5;
                                        last += 5;
                                    }
                                    // Variant 0 uses pairTable rows 5..9, and every other variant
                                    // uses rows 0..4. A pair marks slot "to" used when slot "from"
                                    // already is. This is one pass in table order, so a chain
                                    // carries through only if its earlier link comes earlier in
                                    // the table.
                                    for (int pair = first; pair < last; pair++) {
                                        int from = PlayerStats.pairTable[pair][0];
                                        int to = PlayerStats.pairTable[pair][1];
                                        int fromSlot = PlayerStats.remapState(actor.layerIndex, from);
                                        int toSlot = PlayerStats.remapState(actor.layerIndex, to);
                                        if (PlayerStats.slotUsed[actor.layerIndex][fromSlot]) {
                                            PlayerStats.slotUsed[actor.layerIndex][toSlot] = true;
                                        }
                                    }
                                    // When table 5 is present, one more slot in layer 2 is marked
                                    // used: state 26 for variant 0 and state 25 otherwise, each
                                    // passed through remapState.
                                    if (PlayerStats.containsTable(5)) {
                                        if (PlayerStats.variant == 0) {
                                            int slot = PlayerStats.remapState(2, 26);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        } else {
                                            int slot = PlayerStats.remapState(2, 25);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        }
                                    }
                                } else if (actor.kind == 4) {
                                    actor.params[1] = PlayerStats.remapState(actor.layerIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.tableIndex, actor.params[4]);
                                    if (actor.layerIndex > -1) {
                                        PlayerStats.slotUsed[actor.layerIndex][actor.params[1]] = true;
                                    }
                                    if (actor.tableIndex > -1 && actor.tableIndex < 14) {
                                        PlayerStats.slotFlags[actor.tableIndex][actor.params[4]] = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                            saveStage();
                            break;
                        case 5:
                            closeStream();
                            loadResource("/6");
                            PlayerStats.isSpriteLoaded(menuCursor2 - 5);
                            break;
                        case 26:
                            closeStream();
                            loadResource("/CHARACTERS");
                            PlayerStats.hasSlotFrames(menuCursor2 - 26);
                            break;
                        case 33:
                        case 75:
                            break;
                        case 47:
                            closeStream();
                            loadResource("/7");
                            PlayerStats.reloadSprite(menuCursor2 - 47);
                            break;
                        case 68:
                            PlayerStats.drawSlot(menuCursor2 - 68, false, false);
                            break;
                        case 97: {
                            closeStream();
                            loadResource("/TILESETS");
                            int bank = 0;
                            // Block 9 with at least 11 coins uses bank 3, and blocks 5 and 9
                            // otherwise use cursorOffset. Block 3 in mode 16 uses bank 1, and
                            // everything else uses bank 0. loadSprite receives 1 << bank, so bank
                            // 3 gives 8.
                            if (currentBlock == 9 && coins >= 11) {
                                bank = 3;
                            } else if (currentBlock != 5 && currentBlock != 9) {
                                if (currentBlock == 3 && currentMode == 16) {
                                    bank = 1;
                                }
                            } else {
                                bank = cursorOffset;
                            }
                            tileDrawer = loadSprite(tileSets[currentBlock], 1 << bank, true, false);
                            tileDrawer.setFrameBank(bank);
                            break;
                        }
                        case 98: {
                            closeStream();
                            loadResource(mapNames[currentBlock]);
                            // The clip is the full width and the height less 30, which is 176 by
                            // 178 at the default screen size.
                            SoundPlayer2.setClip(screenWidth, screenHeight - 30, 12, 12);
                            SoundPlayer2.drawTiled(0, readEntry(0), readEntry(1), readEntry(2), tileDrawer, true, 16, 0, 0);
                            closeStream();
                            loadResource(mapScripts[currentBlock]);
                            tryLoadSlot2(readEntry(1));
                            closeStream();
                            initMapObjects();
                            int[] args = new int[5];
                            args[0] = 13;
                            args[1] = -199;
                            args[2] = 802;
                            args[3] = 274;
                            PlayerStats actor = PlayerStats.createActor(args);
                            // The actor gets priority 0 before it is handed to setPlayer.
                            actor.priority = 0;
                            setPlayer(actor);
                            resetBuffers();
                            args[0] = 10;
                            args[1] = -100;
                            args[2] = 0;
                            args[3] = 0;
                            args[4] = 0;
                            PlayerStats.createActor(args);
                            break;
                        }
                        case 99: {
                            closeStream();
                            loadResource("/DIA");
                            int[] slots = new int[blockCount];
                            for (int index = 0; index < blockCount; index++) {
                                // Animation ids 16, 13, 17 and 20 are conditional. 16 plays only
                                // on backgrounds 10 and 5, 13 only on 9 and 4, 17 only outside
                                // bossMode, and 20 only in bossMode. Every other id always plays.
                                if ((animationTimers[index] != 16 || backgroundIndex == 10 || backgroundIndex == 5)
                                        && (animationTimers[index] != 13 || backgroundIndex == 9 || backgroundIndex == 4)
                                        && (animationTimers[index] != 17 || !bossMode) && (animationTimers[index] != 20 || bossMode)) {
                                    animations[index].setFrame(animationTimers[index]);
                                    animations[index].setDelay(0);
                                    // The slot is accumulator / 512 with integer division: 2048
                                    // gives 4 and 2047 gives 3. Blocks that are filtered out keep
                                    // slot 0.
                                    slots[index] = accumulator / 512;
                                }
                            }
                            String path = new StringBuffer().append("/").append(getLabel(difficulty)).toString();
                            // Only slots not already present are loaded, so blocks that share a
                            // slot load it once.
                            for (int index = 0; index < blockCount; index++) {
                                if (!hasSlot(slots[index])) {
                                    tryLoadSlot(path, slots[index]);
                                }
                            }
                            break;
                        }
                        case 100:
                            isCutscene = false;
                            cutsceneDone = false;
                            scriptStop = true;
                            break;
                        case 101:
                            choiceIndex = randomRange(0, 20);
                            slotCounts = new int[10];
                            clearSlots();
                            argValues = new int[5];
                            sprites2[2] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[3] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[10] = new SoundPlayer2(sprites[9], screenWidth >> 1, (screenHeight >> 1) - 10);
                            sprites2[20] = new SoundPlayer2(sprites[9], screenWidth >> 1, 175);
                            sprites2[21] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[22] = new SoundPlayer2(sprites[9], 0, 0);
                            sprites2[22].clearAnim();
                            // Variant 0 gets animation 57 and variant 1 gets animation 53. Any
                            // other variant leaves sprites2[10] as just created.
                            if (PlayerStats.variant == 0) {
                                sprites2[10].setAnim(57, -1);
                                break;
                            }
                            if (PlayerStats.variant == 1) {
                                sprites2[10].setAnim(53, -1);
                            }
                            break;
                        case 102:
                            itemUsed = false;
                            messageShown = false;
                            hasExtraMessage = false;
                            directionChanged = false;
                            showMessage = false;
                            introActive = false;
                            eventActive = false;
                            fadeLevel2 = 0;
                            busyCount2 = 0;
                            bonusTimer2 = 0;
                            PlayerStats.disabled = false;
                            break;
                        case 103:
                            PlayerStats.renderAll();
                            break;
                        case 104:
                            cooldown = 0;
                            lastKey = -1;
                            break;
                        case 105:
                            for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
                                // An unlocked actor of kind 26 either starts the animation held in
                                // params[3], when field 8 of its map block is 1, or is switched
                                // off by setting kind to -1.
                                if (actor.kind == 26 && isUnlocked(actor.params[0], actor.params[1])) {
                                    if (mapBlocks[actor.params[0]][8] == 1) {
                                        actor.params[7] = 1;
                                        actor.target = actor.params[3];
                                        actor.gfxState.setAnim(actor.target, 1);
                                    } else {
                                        actor.kind = -1;
                                    }
                                }
                            }
                            break;
                        case 106:
                            drawBadge();
                            configLoaded = false;
                            resetScene();
                            dialogText = null;
                            resetPlayer();
                            focusActor.act();
                            delayTicks = 4;
                            setScene(0);
                            // Without a save, battleOver is set and the settings are written at
                            // the end of this load.
                            if (!hasSave) {
                                battleOver = true;
                                saveSettings();
                            }
                            break;
                        default:
                            // These are the later steps of the ranges opened by the explicit
                            // cases. Steps 6..25 call isSpriteLoaded with 1..20, 27..32 call
                            // hasSlotFrames with 1..6, 48..67 call reloadSprite with 1..20, and
                            // 69..74 call drawSlot with 1..6. Cases 5, 26, 47 and 68 open the
                            // matching resource and handle index 0. Steps 34..46 and 76..96 only
                            // do the allocateImages call below, and only steps that reach this
                            // branch call it.
                            if (menuCursor2 > 5 && menuCursor2 < 26) {
                                PlayerStats.isSpriteLoaded(menuCursor2 - 5);
                            } else if (menuCursor2 > 26 && menuCursor2 < 33) {
                                PlayerStats.hasSlotFrames(menuCursor2 - 26);
                            } else if (menuCursor2 <= 33 || menuCursor2 >= 47) {
                                if (menuCursor2 > 47 && menuCursor2 < 68) {
                                    PlayerStats.reloadSprite(menuCursor2 - 47);
                                } else if (menuCursor2 > 68 && menuCursor2 < 75) {
                                    PlayerStats.drawSlot(menuCursor2 - 68, false, false);
                                }
                            }
                            PlayerStats.allocateImages();
                            break;
                    }
                    break;
                case 2:
                    switch (menuCursor2) {
                        case 0:
                            player = null;
                            levelGrid = (int[][]) null;
                            argValues = null;
                            slotCounts = null;
                            selectedActor = null;
                            PlayerStats.imagesA = (Image[][]) null;
                            PlayerStats.imagesB = (Image[][]) null;
                            animOffset = 0;
                            mainMenuSelection = -1;
                            PlayerStats.clearAll();
                            clearEntities();
                            // Indices 0, 4..9, 11, 14, 16, 17 and 23..27 are kept, and every other
                            // sprites2 entry is dropped. The bound 35 is the array length created
                            // in phase 0.
                            for (int index = 0; index < 35; index++) {
                                switch (index) {
                                    case 0:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 14:
                                    case 16:
                                    case 17:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                        break;
                                    default:
                                        sprites2[index] = null;
                                        break;
                                }
                            }
                            break;
                        case 1:
                            PlayerStats.releaseSprites();
                            sprites[6] = null;
                            break;
                        case 2:
                            // This uses currentBlock's tile count, so currentBlock must still name
                            // the block being left.
                            for (int index = 0; index < tileCounts[currentBlock]; index++) {
                                SoundPlayer2.releaseTile(index);
                            }
                            break;
                        case 3:
                            for (int index = 0; index < animations.length; index++) {
                                animations[index] = null;
                            }
                            activeScript = null;
                            animationTimers = null;
                            // Slots 4..39 are released. Slots 0..3, loaded in phase 0 step 0,
                            // stay.
                            for (int slot = 4; slot < 40; slot++) {
                                if (hasSlot(slot)) {
                                    releaseSlot(slot);
                                }
                            }
                            // images[2] is rebuilt from entry 1 of "/3" only when it is null, as
                            // it is after phase 1 step 0.
                            if (images[2] == null) {
                                loadResource("/3");
                                byte[] data = readEntry(1);
                                images[2] = Image.createImage(data, 0, data.length);
                                closeStream();
                            }
                            bossMode = false;
                            break;
                        case 4:
                            closeStream();
                            loadResource("/CHARACTERS");
                            cameraSprite = loadSprite(3, 1, false, false);
                            break;
                        case 5:
                            portraitSheet = loadSprite(2, 1, false, false);
                            break;
                        case 8:
                            closeStream();
                            loadResource(labels[3]);
                            cameraSprite.setFrameData(0, readEntry(0));
                            cameraSprite.setFrameData(12, readEntry(12));
                            cameraSprite.setFrameData(13, readEntry(13));
                            cameraSprite.setFrameData(14, readEntry(14));
                            cameraSprite.paletteIndex = 12;
                            break;
                        case 9:
                            closeStream();
                            loadResource(labels[2]);
                            portraitSheet.setFrameData(0, readEntry(0));
                            portraitSheet.setFrameData(11, readEntry(11));
                            portraitSheet.setFrameData(12, readEntry(12));
                            portraitSheet.setFrameData(13, readEntry(13));
                            portraitSheet.paletteIndex = 11;
                            break;
                        case 12:
                            sprites2[13] = new SoundPlayer2(cameraSprite, 0, 0);
                            sprites2[12] = new SoundPlayer2(portraitSheet, 0, 0);
                            portraitFrame = 0;
                            // sprites2[15] becomes the same object as sprites2[13] for variant 0
                            // and as sprites2[12] for variant 1. Other variants leave it
                            // unchanged.
                            if (PlayerStats.variant == 0) {
                                sprites2[15] = sprites2[13];
                            } else if (PlayerStats.variant == 1) {
                                sprites2[15] = sprites2[12];
                            }
                            hasPendingDialog = true;
                            loadResource("/6");
                            // sprites[16] is reloaded here because phase 1 step 0 dropped it, and
                            // sprites2[11] is rebuilt on the new sprite.
                            sprites[16] = loadSprite(32, 31, true, true);
                            sprites2[11] = new SoundPlayer2(sprites[16], screenWidth >> 1, screenHeight >> 1);
                            closeStream();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (menuCursor2) {
                        case 0:
                            closeStream();
                            reloadPending = false;
                            break;
                        case 1:
                            eventCursor = -1;
                            loadLevel();
                            break;
                        case 2:
                            loadScript(readEntry(1));
                            break;
                        case 3:
                            loadLevelLayers();
                            for (int index = 0; index < actionQueue.length; index += 8) {
                                if (PlayerStats.variant == 0) {
                                    setEntityLink(actionQueue[index + 0], actionQueue[index + 1], actionQueue[index + 2], actionQueue[index + 3], true);
                                } else if (PlayerStats.variant == 1) {
                                    setEntityLink(actionQueue[index + 4], actionQueue[index + 5], actionQueue[index + 6], actionQueue[index + 7], true);
                                }
                            }
                            actionQueue = null;
                            // This restores the values saved in phase 4 step 0, only when autoMove
                            // is off.
                            if (!autoMove) {
                                player.params[1] = boardTop;
                                player.params[4] = comboCount;
                            }
                            // Re-mark the slots held by altars and warps
                            for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
                                if (actor.kind == 15) {
                                    actor.params[1] = PlayerStats.remapState(actor.layerIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.tableIndex, actor.params[4]);
                                    if (actor.layerIndex > -1) {
                                        PlayerStats.slotUsed[actor.layerIndex][actor.params[1]] = true;
                                    }
                                    if (actor.tableIndex > -1 && actor.tableIndex < 14) {
                                        PlayerStats.slotFlags[actor.tableIndex][actor.params[4]] = true;
                                    }
                                    int first = 0;
                                    int last = 5;
                                    if (PlayerStats.variant == 0) {
                                        first += 5;
                                        last += 5;
                                    }
                                    for (int pair = first; pair < last; pair++) {
                                        int from = PlayerStats.pairTable[pair][0];
                                        int to = PlayerStats.pairTable[pair][1];
                                        int fromSlot = PlayerStats.remapState(actor.layerIndex, from);
                                        int toSlot = PlayerStats.remapState(actor.layerIndex, to);
                                        if (PlayerStats.slotUsed[actor.layerIndex][fromSlot]) {
                                            PlayerStats.slotUsed[actor.layerIndex][toSlot] = true;
                                        }
                                    }
                                    if (PlayerStats.containsTable(5)) {
                                        if (PlayerStats.variant == 0) {
                                            int slot = PlayerStats.remapState(2, 26);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        } else {
                                            int slot = PlayerStats.remapState(2, 25);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        }
                                    }
                                } else if (actor.kind == 4) {
                                    actor.params[1] = PlayerStats.remapState(actor.layerIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.tableIndex, actor.params[4]);
                                    if (actor.layerIndex > -1) {
                                        PlayerStats.slotUsed[actor.layerIndex][actor.params[1]] = true;
                                    }
                                    if (actor.tableIndex > -1 && actor.tableIndex < 14) {
                                        PlayerStats.slotFlags[actor.tableIndex][actor.params[4]] = true;
                                    }
                                }
                            }
                            // Here events are resolved after the altar and warp slots are marked,
                            // whereas phase 1 resolves them before.
                            PlayerStats.resolveEvents();
                            break;
                        case 4:
                            // activeSlot is released before the stage is saved.
                            releaseSlot(activeSlot);
                            saveStage();
                            break;
                        case 5:
                            PlayerStats.clearUnloaded();
                            closeStream();
                            loadResource("/6");
                            PlayerStats.isSpriteLoaded(menuCursor2 - 5);
                            break;
                        case 26:
                            closeStream();
                            loadResource("/CHARACTERS");
                            PlayerStats.hasSlotFrames(menuCursor2 - 26);
                            break;
                        case 33:
                        case 75:
                        case 105:
                            break;
                        case 47:
                            closeStream();
                            loadResource("/7");
                            PlayerStats.reloadSprite(menuCursor2 - 47);
                            break;
                        case 68:
                            PlayerStats.drawSlot(menuCursor2 - 68, false, false);
                            break;
                        case 97: {
                            closeStream();
                            loadResource("/TILESETS");
                            int bank = 0;
                            // This is the same bank choice as in phase 1, without the rule for
                            // block 9 with 11 or more coins.
                            if (currentBlock != 5 && currentBlock != 9) {
                                if (currentBlock == 3 && currentMode == 16) {
                                    bank = 1;
                                }
                            } else {
                                bank = cursorOffset;
                            }
                            tileDrawer = loadSprite(tileSets[currentBlock], 1 << bank, true, false);
                            tileDrawer.setFrameBank(bank);
                            break;
                        }
                        case 98: {
                            closeStream();
                            loadResource(mapNames[currentBlock]);
                            SoundPlayer2.setClip(screenWidth, screenHeight - 30, 12, 12);
                            SoundPlayer2.drawTiled(0, readEntry(0), readEntry(1), readEntry(2), tileDrawer, true, 16, 0, 0);
                            closeStream();
                            loadResource(mapScripts[currentBlock]);
                            tryLoadSlot2(readEntry(1));
                            closeStream();
                            initMapObjects();
                            int[] args = new int[5];
                            args[0] = 13;
                            args[1] = -199;
                            args[2] = 802;
                            args[3] = 274;
                            PlayerStats actor = PlayerStats.createActor(args);
                            actor.priority = 0;
                            setPlayer(actor);
                            args[0] = 10;
                            args[1] = -100;
                            args[2] = 0;
                            args[3] = 0;
                            args[4] = 0;
                            PlayerStats.createActor(args);
                            break;
                        }
                        case 99: {
                            closeStream();
                            loadResource("/DIA");
                            String path = new StringBuffer().append("/").append(getLabel(difficulty)).toString();
                            int[] slots = new int[blockCount];
                            for (int index = 0; index < blockCount; index++) {
                                // This uses the same animation filter and slot rule as phase 1
                                // step 99.
                                if ((animationTimers[index] != 16 || backgroundIndex == 10 || backgroundIndex == 5)
                                        && (animationTimers[index] != 13 || backgroundIndex == 9 || backgroundIndex == 4)
                                        && (animationTimers[index] != 17 || !bossMode) && (animationTimers[index] != 20 || bossMode)) {
                                    animations[index].setFrame(animationTimers[index]);
                                    animations[index].setDelay(0);
                                    slots[index] = accumulator / 512;
                                }
                            }
                            for (int index = 0; index < blockCount; index++) {
                                if (!hasSlot(slots[index])) {
                                    tryLoadSlot(path, slots[index]);
                                }
                            }
                            break;
                        }
                        case 100: {
                            isCutscene = false;
                            int[] args = new int[10];
                            args[0] = 18;
                            args[1] = -100;
                            args[4] = 0;
                            args[5] = -1;
                            args[6] = 0;
                            args[7] = 0;
                            mainScene = PlayerStats.createActorOfType(2, args);
                            directionChanged = false;
                            busy = false;
                            PlayerStats.renderAll();
                            cutsceneDone = false;
                            scriptStop = true;
                            break;
                        }
                        case 101:
                            choiceIndex = randomRange(0, 20);
                            slotCounts = new int[10];
                            clearSlots();
                            itemPending = false;
                            if (PlayerStats.variant == 0) {
                                sprites2[10].setAnim(57, -1);
                                break;
                            }
                            if (PlayerStats.variant == 1) {
                                sprites2[10].setAnim(53, -1);
                            }
                            break;
                        case 102:
                            // With autoMove, the config sets the position. Otherwise the player
                            // returns to the start, converted to 8-bit fixed point.
                            if (autoMove) {
                                loadConfig();
                                break;
                            }
                            player.fixedX = PlayerStats.startX << 8;
                            player.fixedY = PlayerStats.startY << 8;
                            break;
                        case 103:
                            PlayerStats.moveStep(0, player);
                            busyCount2 = 0;
                            fadeLevel2 = 0;
                            PlayerStats.moveMode = 0;
                            bonusTimer2 = 0;
                            hasExtraMessage = false;
                            showMessage = false;
                            eventActive = false;
                            itemUsed = false;
                            resetEntities2();
                            updateSkillSlots();
                            break;
                        case 104:
                            PlayerStats.disabled = false;
                            lastKey = -1;
                            cooldown = 0;
                            dialogText = null;
                            break;
                        case 106:
                            drawBadge();
                            resetScene();
                            resetPlayer();
                            focusActor.act();
                            delayTicks = 4;
                            introActive = false;
                            setScene(0);
                            break;
                        default:
                            // The step ranges are the same as in phase 1: each explicit case 5,
                            // 26, 47 and 68 opens its resource, and the steps after it reuse that
                            // open resource.
                            if (menuCursor2 > 5 && menuCursor2 < 26) {
                                PlayerStats.isSpriteLoaded(menuCursor2 - 5);
                            } else if (menuCursor2 > 26 && menuCursor2 < 33) {
                                PlayerStats.hasSlotFrames(menuCursor2 - 26);
                            } else if (menuCursor2 <= 33 || menuCursor2 >= 47) {
                                if (menuCursor2 > 47 && menuCursor2 < 68) {
                                    PlayerStats.reloadSprite(menuCursor2 - 47);
                                } else if (menuCursor2 > 68 && menuCursor2 < 75) {
                                    PlayerStats.drawSlot(menuCursor2 - 68, false, false);
                                }
                            }
                            PlayerStats.allocateImages();
                            break;
                    }
                    break;
                case 4:
                    switch (menuCursor2) {
                        case 0:
                            // The player's params 1 and 4 are copied out before the player is
                            // dropped. Phase 3 step 3 writes them back into the new player when
                            // autoMove is off.
                            boardTop = player.params[1];
                            comboCount = player.params[4];
                            player = null;
                            slotCounts = null;
                            selectedActor = null;
                            PlayerStats.imagesA = (Image[][]) null;
                            PlayerStats.imagesB = (Image[][]) null;
                            portraitFrame = 0;
                            mainMenuSelection = -1;
                            animOffset = 0;
                            break;
                        case 1:
                            PlayerStats.clearAll();
                            clearEntities();
                            PlayerStats.initTables2();
                            break;
                        case 2:
                            // The tiles are released and tileDrawer is dropped; step 97 of phase 3
                            // loads a new one.
                            for (int index = 0; index < tileCounts[currentBlock]; index++) {
                                SoundPlayer2.releaseTile(index);
                            }
                            tileDrawer = null;
                            break;
                        case 3:
                            for (int index = 0; index < animations.length; index++) {
                                animations[index] = null;
                            }
                            activeScript = null;
                            animationTimers = null;
                            for (int slot = 4; slot < 40; slot++) {
                                if (hasSlot(slot)) {
                                    releaseSlot(slot);
                                }
                            }
                            // This chains straight into phase 3. menuCursor2 is set to -1 so that
                            // the increment at the end of this method makes the next step 0 of
                            // phase 3.
                            frameCount = 3;
                            menuCursor2 = -1;
                            setScene(1);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            errorLog = errorLog + " " + ex;
            ex.printStackTrace();
        }
        // This runs after every step, including a step whose exception was caught above, so a
        // failing step is logged and skipped, not retried. When menuCursor2 reaches counter,
        // loading ends: pendingState goes back to -1, finished is set, and a garbage collection is
        // requested.
        if (!finished) {
            menuCursor2++;
            if (menuCursor2 >= counter) {
                pendingState = -1;
                finished = true;
                System.gc();
                gcRequested = true;
            }
        }
    }
}
