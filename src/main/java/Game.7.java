import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int screenState;
    public static int stageIndex2;
    public static boolean active;
    public static int mapIndex;
    public static boolean actionPressed;
    public static boolean bonusShown;
    public static final int[][] levelTable;
    public static final int[][] animTable;
    public static int frameCount;
    public static int gameMode;
    public static int counter;
    public static byte[] dataBytes;
    static boolean dirty;
    public static boolean inputLocked2;
    public static int selectedIndex;
    public static int subMode;
    public static SpriteHandle cameraSprite;
    static int coinCount;
    static int cursorHeight;
    public static final int[] flagBits4;
    public static final int[] emptyTable;
    public static final int[] palette;
    public static String headingText;
    public static int bonusTimer;
    public static int flashPhase;
    public static SoundPlayer2[] sprites2;
    public static int gridHeight;
    public static int iconOffset;
    public static int cursorX;
    public static int cursorRow;
    public static int cursorCol;
    public static int moveDelay;
    public static int restoreMenu2;
    public static int boardTop;
    public static int comboCount;
    public static boolean gameOver2;
    public static int scrollX;
    public static boolean hudDirty;
    static boolean bossMode;
    static short[] tileData;
    static int actorCount;
    static int groupCount;
    static int groupStart;
    public static int actorCursor;
    public static int actorTarget;
    public static String infoText;
    public static int activeIndex;
    public static int coinsCollected;
    public static int barValueA;
    public static int barMax;
    public static int barX;
    static byte[] animData;
    static int animOffset;
    static int bonusTimer2;
    static PlayerStats[] sprites3;
    static PlayerStats[] actorList;
    static ScriptMachine[] animations;
    static int[] animationTimers;
    static PlayerStats player;
    static int battleFlag;
    static int actorCount2;
    public static int pageCount;
    public static int pageIndex;
    public static int linesPerPage;
    public static int selectedOption;
    public static int menuState;
    public static int textX;
    public static int animLimit;
    public static String currentText;
    public static short[] glyphWidths;
    public static PlayerStats activeEntry;
    public static boolean inputBusy;
    public static int stageIndex;
    public static int recordBase;
    public static int menuState2;
    public static int itemHandle;
    public static int lastRecord;
    public static int cooldownA;
    public static int cooldownB;
    public static int cooldownC;
    public static int bonusTimer3;
    public static int emptyValue;
    public static boolean shuffleNeeded;
    public static boolean moveQueued;
    public static ScriptMachine activeCell;
    public static boolean isCutscene;
    public static int delayTicks;
    public static boolean blinkHidden;
    public static boolean overlayActive;
    public static String dialogText;
    public static Image[] images;
    public static SpriteHandle[] sprites;
    public static boolean actionQueued;
    public static boolean bonusEnabled;
    public static boolean gcRequested;
    public static boolean boostActive;
    public static int cooldownD;
    public static int fadeLevel;
    public static int previousState;
    public static int lastKey;
    public static int busyCount;
    public static int stateTimer;
    public static int flashCount;
    public static boolean flashToggle;
    public static int bonusCount;
    public static int cooldown;
    public static int frameAccum;
    public static boolean needsRedraw;
    public static boolean hasItem;
    public static boolean keyHintShown;
    public static boolean isScrolling;
    public static boolean exitFade;
    public static boolean autoMove;
    public static boolean isRefreshing;
    public static boolean scriptStop;
    public static Graphics screenGraphics = null;
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int frameDelta;
    static int flagBits3;

    /**
     * Draw one frame: state-specific overlays and UI.
     */
    private static void renderScreen() {
        // While delayTicks is positive the whole frame is skipped, including the HUD strip, the
        // transition bars and the flash, so the previous frame's pixels stay on screen.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }
        // In a cutscene nothing is redrawn unless needsRedraw asks for it, so cutscene frames keep
        // whatever was drawn last.
        if (isCutscene && !needsRedraw) {
            return;
        }
        // The clip leaves out the top 30-pixel strip; that strip is only repainted by the HUD
        // block further down.
        setClipRect(screenGraphics, 0, 30, screenWidth, screenHeight - 30);
        switch (fadeLevel) {
            case 0:
                // The play area is skipped only when the byte is 155, battleFlag is 1 and neither
                // bonusShown nor needsRedraw is set.
                if ((animData[animOffset + 0] & 0xFF) != 155 || bonusShown || needsRedraw
                        || (animData[animOffset + 0] & 0xFF) == 155 && battleFlag != 1) {
                    PlayerStats.tickAll();
                    // In screenState 12 bonusShown stays set, so the forced redraw repeats on the
                    // next frame.
                    if (screenState != 12) {
                        bonusShown = false;
                    }
                    needsRedraw = false;
                    // Setting gameOver2 makes state 7 do one full tick the first time it is drawn.
                    gameOver2 = true;
                }
                if (!blinkHidden && !overlayActive) {
                    drawHelpHint();
                }
                break;
            case 1:
                if (actionPressed) {
                    PlayerStats.tickAll();
                    if (menuState != 2) {
                        drawHelpHint();
                    }
                    drawSpeaker(activeEntry.spawnX, activeEntry.spawnY,
                            activeEntry.kind, activeEntry.facing, activeEntry.getSpawnCount());
                }
                break;
            case 2:
                PlayerStats.tickAll();
                if (keyHintShown) {
                    drawSpeaker(activeEntry.spawnX, activeEntry.spawnY,
                            activeEntry.kind, activeEntry.facing, activeEntry.getSpawnCount());
                }
                break;
            case 3:
                PlayerStats.tickAll();
                break;
            case 5:
                PlayerStats.tickAll();
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                PlayerStats.altSprites[2].frame = 2;
                PlayerStats.altSprites[2].drawFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
                break;
            case 6:
                PlayerStats.tickAll();
                break;
            case 7:
                if (gameOver2) {
                    PlayerStats.tickAll();
                    gameOver2 = false;
                }
                if (bonusShown) {
                    // The bonus band is y 30 to 78 (48 px); the menu below it is clipped from 78
                    // to the bottom, so the two redraws never overlap.
                    setClipRect(screenGraphics, 0, 30, screenWidth, 48);
                    PlayerStats.tickAll();
                    bonusShown = false;
                }
                if (actionPressed) {
                    setClipRect(screenGraphics, 0, 78, screenWidth, screenHeight - 78);
                    drawMenu();
                    break;
                }

                // The prompt redraw is clipped to a 60x20 box centred horizontally; on a 176-wide
                // screen that is x 58 to 118, y 189 to 209.
                setClipRect(screenGraphics, (screenWidth >> 1) - 30, 189, 60, 20);
                drawText(1, 0, getText(38), (screenWidth >> 1), 199, 3);
                break;
            case 8:
                PlayerStats.tickAll();
                showResult(PlayerStats.collected >= PlayerStats.required ? -1 : 955);
                // Both flags are raised so that the state entered after the result gets a full
                // first redraw.
                gameOver2 = true;
                bonusShown = true;
                break;
            case 9:
                if ((sprites2[18]).state == 0) {
                    PlayerStats.tickAll();
                    sprites2[18].draw();
                    break;
                }
                if ((sprites2[18]).state == 1) {
                    sprites2[18].draw();
                    (sprites2[19]).sprite.setFrameIndex(PlayerStats.classifyCell(player.spriteIndex, player.frames[1]));
                    (sprites2[19]).sprite.frame = player.frames[1];
                    sprites2[19].x = screenWidth >> 1;
                    sprites2[19].y = 131;
                    sprites2[19].draw();
                    drawText(3, 4, (getText(170)).toUpperCase(), screenWidth >> 1, 62, 3);
                    sprites[3].setText((getText(170)).toUpperCase(), null);
                    // The decorations sit sizeHint/2 + 12 either side of the centre. For example,
                    // sizeHint 80 gives 52, so they are drawn at x 36 and 140.
                    int width = (SpriteHandle.sizeHint >> 1) + 12;
                    sprites[9].drawFrame(
                            screenGraphics, 59, (screenWidth >> 1) - width, 62, 0, 0, 0);
                    sprites[9].drawFrame(
                            screenGraphics, 59, (screenWidth >> 1) + width, 62, 0, 0, 0);
                    drawText(2, 4, (new StringBuffer()).append(getText(169)).append(" ").append(PlayerStats.levelNumber + 1).toString(), screenWidth >> 1, 151, 3);
                    drawText(2, 4, formatText(getText(1684 + PlayerStats.levelNumber)), screenWidth >> 1, 151 + sprites[2].height + sprites[2].lineGap, 3);
                    // The clamp holds stateTimer at 2000 while updateScreen keeps adding
                    // frameDelta, so the prompt stays enabled once the first 2 s of the wait phase
                    // have passed.
                    if (stateTimer > 2000) {
                        stateTimer = 2000;
                        // blink the prompt
                        if ((System.currentTimeMillis() & 256L) != 0L) {
                            drawText(3, 0, (getText(38)).toUpperCase(), screenWidth >> 1, screenHeight, 33);
                        }
                    }
                    break;
                }
                if ((sprites2[18]).state == 2) {
                    PlayerStats.tickAll();
                    sprites2[18].draw();
                    // The mask's complement is 0xDE0, so this clears bits 5 to 8, 10 and 11 of
                    // flagBits3.
                    flagBits3 &= 0xfffff21f;
                }
                break;
            case 27:
                drawGameFrame();
                break;
            default:
                break;
        }
        // The 30-pixel HUD strip is only repainted when one of these holds; otherwise its old
        // pixels are kept.
        if ((hudDirty || needsRedraw || (bonusTimer3 > 0) || (PlayerStats.cooldown >= 0)
        || (dialogText != null) || PlayerStats.actorCursor != PlayerStats.actorTarget
        || stageIndex2 == 12 || stageIndex2 == 13 ||
        stageIndex2 == 23 || stageIndex2 == 24)) {
            setClipRect(screenGraphics, 0, 0, screenWidth, 30);
            screenGraphics.setColor(0x99ccff);
            fillRect(screenGraphics, 0, 0, screenWidth, 30);
            // With a dialog open, drawScene may draw below the strip, so the clip is widened to
            // the full screen.
            if ((dialogText != null)) {
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
            drawScene();
            hudDirty = false;
            setClipRect(screenGraphics, 0, 30, screenWidth, screenHeight);
        }
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        drawTransition();
        // flashCount drops only on frames that get the white fill, so each count gives one white
        // frame followed by one normal frame. For example, a count of 3 lasts 6 frames.
        if (flashCount > 0) {
            flashToggle = !flashToggle;
            if (flashToggle) {
                screenGraphics.setColor(0xffffff);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                flashCount--;
            }
        }
        if (fadeLevel == 0) {
            if ((sprites2[22]).sprite != null) {
                sprites2[22].draw();
            }
        }
        // exitFade is painted last, so the black fill covers everything else, transition bars
        // included.
        if (exitFade) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Advance one frame of the current screen state.
     */
    private static void updateScreen() {
        boolean tick = false;
        int topBit;
        // The logic ticks once per 66 ms of accumulated time, and at most once per frame. For
        // example, a 150 ms frame gives one tick and a remainder of 18, so the other full tick is
        // lost.
        frameAccum += frameDelta;
        if (frameAccum >= 66) {
            frameAccum %= 66;
            tick = true;
        }

        // topBit is read once before the switch, so every state sees the same input for this
        // frame.
        topBit = highestSetBit();
        switch (fadeLevel) {
            case 0:
                if (tick) {
                    triggerActions();
                }
                PlayerStats.updateAll();
                PlayerStats.tickBonus();
                if ((sprites2[22]).sprite != null) {
                    sprites2[22].advance(frameDelta);
                    // The sprite is stopped only after it has finished and the actor cursor has
                    // reached its target.
                    if (sprites2[22].isFinished() && PlayerStats.actorCursor == PlayerStats.actorTarget) {
                        sprites2[22].stop();
                    }
                }
                break;
            case 1:
                // actionPressed is latched by bit 11 here and is never cleared in this method.
                if (isBitSet(11)) {
                    if (!actionPressed) {
                        actionPressed = true;
                    }
                }
                updateMenuSelection(activeEntry.getSpawnCount());
                PlayerStats.updateAll();
                break;
            case 2:
                setCursor(-2, 5, false);
                if (tick) {
                    triggerActions();
                    updateFrame();
                }
                if (topBit == 18) {
                    actionQueued = true;
                }
                break;
            case 3:
                if (tick) {
                    updateCooldown();
                }
                break;
            case 5:
                if (tick) {
                    triggerActions();
                }
                break;
            case 6:
                if (tick) {
                    triggerActions();
                }
                break;
            case 7:
                updateMenuSelection(1);
                updateMenu();
                PlayerStats.stepBonus();
                break;
            case 8:
                if (selectItem()) {
                    if (PlayerStats.collected >= PlayerStats.required) {
                        setScreen(0);
                    } else {
                        setScreen(7);
                    }
                }
                break;
            case 9:
                // State 9 runs in three phases: 0 is the intro animation, 1 waits for bit 5 or 11,
                // and 2 is the outro. After that the level number advances and the previous state
                // returns.
                if ((sprites2[18]).state == 0) {
                    PlayerStats.updateAll();
                    sprites2[18].advance(frameDelta);
                    if (sprites2[18].isFinished()) {
                        // stateTimer restarts here, so the 2000 ms prompt delay counts from the
                        // start of the wait phase.
                        sprites2[18].setState(1, -1);
                        stateTimer = 0;
                    }
                    break;
                }
                if ((sprites2[18]).state == 1) {
                    sprites2[18].advance(frameDelta);
                    sprites2[19].advance(frameDelta);
                    if (isBitSet(5) || isBitSet(11)) {
                        sprites2[18].setState(2, 1);
                    }
                    break;
                }
                if ((sprites2[18]).state != 2) {
                    break;
                }
                PlayerStats.updateAll();
                sprites2[18].advance(frameDelta);
                if (sprites2[18].isFinished()) {
                    PlayerStats.levelNumber++;
                    // setScreen leaves state 9 and nulls sprites2[18] and [19]; nothing after this
                    // call may touch them.
                    setScreen(previousState);
                    if (PlayerStats.levelNumber == 18) {
                        setBitFlag(20);
                    }
                    hudDirty = true;
                }
                break;
            case 27:
                updateGameFrame();
                break;
            default:
                break;
        }

        PlayerStats.relinkLayer(1);
        if (fadeLevel != 2) {
            findTarget();
        }

        updateCamera2();
        updateTransition();
        // The timer advances after the switch, so setScreen's reset to 0 is seen by the next
        // frame's render.
        stateTimer += frameDelta;
    }

    /**
     * Update state-transition animation over multiple frames.
     */
    private static void updateTransition() {
        if (busyCount == 0) {
            return;
        }
        if (!blinkHidden) {
            // Progress is capped at 200 per frame, so a long stall cannot skip most of a
            // transition. While blinkHidden is set the transition stays frozen.
            gridHeight += frameDelta < 200 ? frameDelta : 200;
        }
        PlayerStats.moveStep(0, player);
        switch (busyCount) {
            case 1:
            case 3:
            case 7:
                flashPhase += 3;
                if (flashPhase > 255) {
                    flashPhase = 0;
                }
                exitFade = false;
                isScrolling = false;
                // When an odd phase ends, lastKey goes back to -1; startTransition refuses new
                // requests until then.
                if (gridHeight > 1200) {
                    busyCount = 0;
                    lastKey = -1;
                }
                break;
            case 2:
            case 4:
            case 8:
                flashPhase += 3;
                if (flashPhase > 255) {
                    flashPhase = 0;
                }
                // At the midpoint of an even phase the screen switches to lastKey and the matching
                // odd phase (8→7, 2→1, 4→3, 6→5) starts from 0. If isScrolling is set, the switch
                // is skipped and the screen is left black through exitFade.
                if (gridHeight > 1200) {
                    gridHeight = 0;
                    if (isScrolling) {
                        busyCount = 0;
                        isScrolling = false;
                        exitFade = true;
                        break;
                    }
                    setScreen(lastKey);
                    if (busyCount == 8) {
                        busyCount = 7;
                        break;
                    }
                    if (busyCount == 2) {
                        busyCount = 1;
                        break;
                    }
                    if (busyCount == 4) {
                        busyCount = 3;
                        break;
                    }
                }
                break;
            case 5:
                if (gridHeight > 1200) {
                    isScrolling = false;
                    exitFade = false;
                    busyCount = 0;
                    lastKey = -1;
                }
                break;
            case 6:
                if (gridHeight > 1200) {
                    gridHeight = 0;
                    if (isScrolling) {
                        busyCount = 0;
                        isScrolling = false;
                        exitFade = true;
                        break;
                    }
                    setScreen(lastKey);
                    busyCount = 5;
                }
                break;
            default:
                break;
        }
    }

    private static void drawTransition() {
        if (busyCount == 0) {
            return;
        }
        switch (busyCount) {
            case 1:
            case 3:
            case 5:
            case 7:
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                // Odd phases feed gridHeight and even phases feed its complement, so the bars move
                // in opposite directions in the two halves.
                drawFadeBars(roundToPixel(divideFixed(gridHeight, 1200) * 5000), 0);
                break;
            case 2:
            case 4:
            case 6:
            case 8:
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawFadeBars(roundToPixel(divideFixed(1200 - gridHeight, 1200) * 5000), 0);
                break;
            default:
                break;
        }
    }

    private static void startTransition(int nextState, int mode) {
        // Mode 0 means no transition at all. A request made while another is running (lastKey is
        // not -1) is dropped, not queued. Only even modes ever apply nextState.
        if (mode == 0) {
            return;
        }
        if (lastKey != -1) {
            return;
        }
        lastKey = nextState;
        busyCount = mode;
        gridHeight = 0;
    }

    public static final void setScreen(int nextState) {
        // previousState is the state that states 1 and 9 return to. Entering state 3 or
        // re-entering the current state leaves it unchanged.
        if (nextState != 3 && fadeLevel != nextState) {
            previousState = fadeLevel;
        }
        hudDirty = true;
        actionQueued = false;
        // The first switch tears down the state being left; fadeLevel still holds it until the end
        // of the method. That is why case 1 below can test fadeLevel == 2.
        switch (fadeLevel) {
            case 0:
                if (nextState == 0) {
                    // Positions carry 8 fractional bits. For example, startX 5 becomes 1280.
                    player.posX = PlayerStats.startX << 8;
                    player.posY = PlayerStats.startY << 8;
                }
                if (bonusCount > 0) {
                    frameCount = 4;
                    gameMode = 15;
                    setBanner(4);
                }
                break;
            case 2:
            case 3:
                if (cooldown <= 0 && bonusTimer2 <= 0 && pendingCount() == 0) {
                    scriptStop = true;
                    autoMove = false;
                    isRefreshing = false;
                    bonusEnabled = false;
                    showScreen();
                    saveUnits();
                }
                setCursor(-2, -1, false);
                break;
            case 7:
                bonusTimer3 = 0;
                cooldownD = 0;
                boostActive = false;
                stopAllSounds();
                menuState = 0;
                if ((PlayerStats.collected >= PlayerStats.required)) {
                }
                break;
            case 9:
                sprites2[18] = null;
                sprites2[19] = null;
                break;
            default:
                break;
        }
        switch (nextState) {
            case 0:
                setScene(2);
                actionQueued = false;
                break;
            case 1:
                setCursor(-2, -1, false);
                if (fadeLevel == 2) {
                    hasItem = true;
                } else {
                    hasItem = false;
                }
                if (menuState == 0) {
                    playEffect(-1);
                    menuState = 3;
                }
                if ((menuState == 3) && activeEntry != null) {
                    sprites2[4].setState(animTable[menuState][activeEntry.getSpawnCount()], 1);
                }
                sprites[2].setFrameIndex(0);
                setBanner2(sprites[2], currentText, animLimit, 69);
                currentText = stripTags(sprites[2], currentText);
                try {
                    // A failed copy is ignored, and glyphWidths keeps its previous contents.
                    copyArray(SpriteHandle.glyphData, 0, glyphWidths, 0, 1000);
                } catch (Exception ignored) {
                }
                // The text box is 69 px tall. For example, a line height of 12 plus a gap of 3
                // gives 4 lines per page, and 9 lines make (8/4)+1 = 3 pages. A line count of 0
                // still gives one page. A line taller than 69 px makes linesPerPage 0, and the
                // division then throws.
                linesPerPage = 69 / (sprites[2].height + sprites[2].lineGap);
                pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
                pageIndex = 0;
                setScene(3);
                break;
            case 2:
                setCursor(-2, 5, false);
                setScene(0);
                break;
            case 7:
                playMusic(1, true);
                menuState = 3;
                sprites2[4].setState(animTable[menuState][player.getSpawnCount()], 1);
                PlayerStats.resetBonus();
                cooldownD = 0;
                gcRequested = true;
                // bossMode is only ever set here, never cleared.
                if (animationTimers[stageIndex] == 17) {
                    bossMode = true;
                }
                activeCell = animations[stageIndex];
                activeCell.enterSection(recordBase);
                activeCell.setValue(0, PlayerStats.collected);
                menuState2 = 3;
                shuffleNeeded = true;
                moveQueued = false;
                cooldownA = 0;
                cooldownB = 0;
                cooldownC = 0;
                itemHandle = activeCell.getSlot(13);
                emptyValue = activeCell.getSlotAt(1, PlayerStats.seed);
                lastRecord = -1;
                setScene(4);
                break;
            case 8:
                resetPlayer();
                break;
            case 9:
                setScene(0);
                playMusic(5, false);
                sprites2[18] = new SoundPlayer2(sprites[17], screenWidth >> 1, screenHeight >> 1);
                sprites2[18].setState(0, 1);
                sprites2[19] = new SoundPlayer2(PlayerStats.altSprites[player.spriteIndex], screenWidth >> 1, screenHeight >> 1);
                sprites2[19].setState(40, 1);
                break;
            case 27:
                busyCount = 0;
                actorCursor = 0;
                resetLevel();
                stopAllSounds();
                playSoundIfEnabled(0);
                break;
            default:
                break;
        }

        // fadeLevel changes only after both switches, and the new state's timer starts from 0.
        stateTimer = 0;
        fadeLevel = nextState;
        refreshView();
    }

    private static void updateMenuSelection(int animIndex) {
        // keyHintShown lasts only for the frame in which an argument of 60 is found.
        keyHintShown = false;
        // menuState goes from 3 to 2 when the opening animation finishes, from 2 to 1 on a key
        // press on the last page, and from 1 to 0 when the closing animation finishes.
        if ((menuState == 3) && sprites2[4].isFinished()) {
            menuState = 2;
            sprites2[4].setState(animTable[menuState][animIndex], 1);
        } else if (menuState == 1 && (sprites2[4]).state != animTable[menuState][animIndex]) {
            sprites2[4].setState(animTable[menuState][animIndex], 1);
        } else if (menuState == 1 && sprites2[4].isFinished()) {
            menuState = 0;
            currentText = null;
            selectedOption = -1;
            activeEntry = null;
            if (fadeLevel == 1) {
                setScreen(previousState);
                hasItem = false;
            }
        } else if (fadeLevel == 1 && (battleFlag != 1 || hasItem) && (isBitSet(5) || isBitSet(11)) && !inputBusy) {
            if (pageIndex != pageCount - 1) {
                ++pageIndex;
            } else {
                if (menuState == 2) {
                    menuState = 1;
                    playEffect(-1);
                }
                if (stageIndex2 == 15) {
                    int[] args;
                    if ((args = readScriptArgs(groupStart + groupCount - 1)) != null) {
                        for (int index = 0; index < args.length; ++index) {
                            // On stage 15, an argument of 60 in the group's last script entry
                            // closes the text at once and returns to the previous state.
                            if (args[index] == 60) {
                                keyHintShown = true;
                                currentText = null;
                                selectedOption = -1;
                                activeEntry = null;
                                setScreen(previousState);
                                hasItem = false;
                                menuState = 2;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The animation advances after the state checks, so isFinished reflects the previous
        // frame's advance.
        sprites2[4].advance(frameDelta);
    }
}
