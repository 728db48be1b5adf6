import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas and state machine. All major game state is held in
 * static fields shared with the other classes.
 */
public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int previousState;
    public static int stageIndex2;
    public static boolean textHidden;
    public static int stateParam;
    public static boolean menuChanged;
    public static boolean fullRedraw;
    public static int[] gameData;
    public static final int[][] dataTables;
    public static final int[] baseValues;
    public static int subState;
    public static int nextState;
    static boolean initDone;
    public static boolean hintsVisible;
    public static int[] menuCursor;
    public static int[] menuItems;
    public static int menuIndex;
    public static int lastMenuIndex;
    public static int menuOffset;
    public static int transition;
    public static int gameMode;
    public static BitmapFont currentFont;
    public static boolean gamePaused;
    public static int menuItemCount;
    public static int menuFirstVisible;
    public static int menuVisibleCount;
    static boolean animating;
    static int stateTimer;
    static int stateFrames;
    public static final int[] mainMenuItems;
    public static final int[] pauseMenuItems;
    public static final int[] toggleMenuItems;
    public static final int[] confirmMenuItems;
    public static final int[] optionsMenuItems;
    public static boolean overlayHidden;
    public static boolean skipInput;
    public static boolean landscape;
    public static int pendingAction;
    public static int level;
    public static byte[] saveData;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static Sprite[] sprites;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean wasShown;
    static int spawnCount;
    static short[] tileData;
    static Actor[] actors;
    static int areaLeft;
    static int areaTop;
    static int areaRight;
    public static int areaBottom;
    public static Actor player;
    static Actor[] enemies;
    static int progressScore;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int fadeLevel;
    public static Graphics imageGraphics;
    public static boolean progressFlag;
    public static Image[] images;
    public static BitmapFont[] fonts;
    public static int hudTimer;
    public static int menuPhase;
    public static long menuTimer;
    public static boolean gameInProgress;
    public static int musicTrack;
    public static int progressLevel;
    public static int progressStage;
    public static boolean optionDisabled;
    public static boolean needsRedraw;
    public static boolean dialogShown;
    public static int hudMode;
    public static boolean restarting;
    public static boolean levelComplete;
    public static boolean gameOver;
    static int savedTrack;
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    static boolean hidden;
    static int exitCode;
    static long lastTime;
    static boolean forceRedraw;
    static int screenWidth = 176;
    static int screenHeight = 208;
    static Display display;
    private static boolean painting;
    static MIDlet midlet;
    private static int frameInterval = 66;
    private long lastFrameTime;
    static int yieldTime = -1;
    static int frameDelta;
    private static long frameStart;
    static int totalTime;
    static int frameTotal;
    static Game instance;
    static int pressedBits;
    static int releasedBits;
    static int heldBits;
    static int keyHeld;
    static int keyPressedBits;
    static int keyReleasedBits;
    static int repeatTimer;
    private static Hashtable keyMap;
    private static Hashtable navKeyMap;
    static byte[][] chunks;
    static final boolean hasOffscreen;
    static boolean offscreenReady;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int pendingB;

    // Confirmation screen; phase 0 enters, 1 handles input, 2 draws, 4 leaves, 5 resumes
    private static void handleConfirmState(int phase) throws Exception {
        if (phase == 0) {
            if (gameMode == 6) {
                gameData[24] = 0;
            } else {
                gameData[24] = 6;
            }
            menuCursor[8] = 1;
            setListItems(8, confirmMenuItems, 9);
            if (gameMode == 1) {
                Image logo = images[0];
                drawImage(screenGraphics, logo, 0, 0, 20);
            } else if (gameMode != 4 && gameMode != 3) {
                drawCheckerBoard();
            }
            if (gameMode == 1) {
                setSoftKeys(-1, -3, false);
            } else {
                setSoftKeys(-4, -3, false);
            }
            menuPhase = 1;
            menuTimer = 0L;
            needsRedraw = true;
            menuChanged = true;
            fullRedraw = true;
        }
        if (phase == 1) {
            if (skipInput) {
                skipInput = false;
                menuTimer = 0L;
                menuPhase = 1;
                if (pendingAction == 89) {
                    setState(8);
                    return;
                }
            } else {
                handleMenuInput();
                int action = getPressedAction();
                // Input is ignored while a transition is running, so a key press cannot start a
                // second transition.
                if (transition != 0) {
                    action = 0;
                }
                // Actions 18, 5 and 11 select the current item; 19 backs out to the previous
                // state, except in mode 1 where there is no back.
                if (action != 18 && action != 5 && action != 11) {
                    if (action == 19 && gameMode != 1) {
                        transition = 4;
                        nextState = previousState;
                    }
                } else if ((menuItems[menuIndex] & 0xfffffff) == 6) {
                    switch (gameMode) {
                        case 1:
                            transition = 4;
                            nextState = 3;
                            soundEnabled = true;
                            playMusic(0, true);
                            break;
                        case 2:
                            stopAllSounds();
                            // A negative exitCode makes the run loop end, which releases the cache
                            // and destroys the MIDlet.
                            exitCode = -1;
                            return;
                        case 3:
                            // Starts a fresh game before exiting only when no progress at all has
                            // been made.
                            if (progressLevel == 0 && progressScore == 0 && progressItems() == 0 && !progressFlag && progressStage == 0) {
                                levelComplete = false;
                                gameOver = false;
                                gameInProgress = false;
                                saveSettings();
                                startNewGame();
                            }
                            exitCode = -1;
                            return;
                        case 4:
                            if (progressLevel == 0 && progressScore == 0 && progressItems() == 0 && !progressFlag && progressStage == 0) {
                                levelComplete = false;
                                gameOver = false;
                                gameInProgress = false;
                                saveSettings();
                                startNewGame();
                            }
                            subState = 2;
                            nextState = 6;
                            setState(4);
                            return;
                        case 5:
                            // Mode 5 clears skipInput only after the queued action 89 is handled
                            // at the start of phase 1, which then switches to state 8.
                            prepareExit();
                            transition = 2;
                            queueAction(89);
                            break;
                        case 6:
                            transition = 4;
                            nextState = 7;
                            // restarting stays true only for the duration of restartLevel.
                            restarting = true;
                            restartLevel();
                            restarting = false;
                            hudMode = 11;
                            hudTimer = 0;
                            Actor.resetAll();
                            break;
                        default:
                            break;
                    }
                } else if ((menuItems[menuIndex] & 0xfffffff) == 7) {
                    transition = 4;
                    nextState = previousState;
                    if (gameMode == 1) {
                        nextState = 3;
                    }
                }
            }
            updateMenu(true);
        }
        if (phase == 2) {
            if (animating && !sprites[11].isFinished()) {
                needsRedraw = true;
                fullRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (gameMode == 1) {
                    Image logo = images[0];
                    drawImage(screenGraphics, logo, 0, 0, 20);
                }
                if (gameMode == 4 || gameMode == 3) {
                    renderScreen();
                }
                if (gameMode == 5) {
                    drawCheckerBoard();
                }
                if (!overlayHidden) {
                    int centerX = screenWidth >> 1;
                    int centerY = (screenHeight >> 1) - 20;
                    // On a partial redraw only the band from y=120 down, twice the sprite frame
                    // height plus 20 pixels tall, is repainted; a full redraw or a return from
                    // state 12 clears the whole screen.
                    if (!fullRedraw && previousState != 12) {
                        sprites[11].animation.getFrameWidth(2);
                        int frameHeight = sprites[11].animation.getFrameHeight(2);
                        setClipRect(screenGraphics, 0, 120, screenWidth, frameHeight * 2 + 20);
                    } else {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    drawPanel(centerX, centerY + 0);
                    if (!textHidden) {
                        String title = "";
                        String message = "";
                        switch (gameMode) {
                            case 1:
                                title = getText(29);
                                message = getText(28);
                                break;
                            case 2:
                                title = getText(73);
                                message = getText(39);
                                break;
                            case 3:
                                title = getText(73);
                                message = getText(39);
                                break;
                            case 4:
                                title = getText(60);
                                message = getText(97);
                                break;
                            case 5:
                                title = getText(85);
                                message = getText(88);
                                break;
                            case 6:
                                title = getText(62);
                                message = getText(42);
                                break;
                            default:
                                break;
                        }
                        drawText(3, 0, title.toUpperCase(), centerX, centerY + titleOffset() + 4, 3);
                        int boxTop = centerY + boxOffset();
                        int boxH = boxHeight() + 0;
                        setClipRect(screenGraphics, centerX - 73, boxTop, 146, boxH);
                        int textOffset = -29;
                        int promptOffset = 24;
                        if (gameMode == 6) {
                            textOffset = -40;
                            promptOffset = 38;
                        } else if (gameMode == 5) {
                            textOffset = -43;
                        }
                        // Text wraps at 126 pixels inside the 146-pixel box, leaving 10 pixels on
                        // each side.
                        String wrapped = wrapText(fonts[2], message, 126);
                        int savedSpacing = fonts[3].lineSpacing;
                        // The line spacing of fonts[3] is overridden only for this draw and
                        // restored right after, so other screens keep their spacing.
                        fonts[3].lineSpacing = 10;
                        // The message body is drawn only on a full redraw or after state 12; the
                        // prompt is redrawn every time.
                        if (fullRedraw || previousState == 12) {
                            drawText(2, 0, wrapped, centerX, centerY + contentOffset() + textOffset + 2, 17);
                        }
                        fonts[3].lineSpacing = savedSpacing;
                        showPrompt(centerY + contentOffset() + promptOffset - 0, 1);
                    }
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            leaveMenu();
            menuIndex = 1;
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            if (gameMode == 1) {
                Image logo = images[0];
                drawImage(screenGraphics, logo, 0, 0, 20);
            } else {
                drawCheckerBoard();
            }
            needsRedraw = true;
            fullRedraw = true;
        }
        if (phase == 5) {
            menuIndex = 1;
        }
    }

    // Title screen with a blinking prompt
    private static void handleTitleState(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            menuPhase = 1;
            menuTimer = 0L;
            saveSettings();
        }
        int action;
        if (phase == 1 && ((action = getPressedAction()) == 5 || action == 11)) {
            setState(6);
        }
        if (phase == 2) {
            Image logo = images[0];
            drawImage(screenGraphics, logo, 0, 0, 20);
            // The bit 0x200 of the clock flips every 512 ms, so the prompt blinks about once a
            // second.
            if (!overlayHidden && (System.currentTimeMillis() & 0x200L) != 0L) {
                // outline first, then the text itself
                drawText(3, 4, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 37, 3);
                drawText(3, 4, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 39, 3);
                drawText(3, 4, getText(38).toUpperCase(), (screenWidth >> 1) + 1, screenHeight - 38, 3);
                drawText(3, 4, getText(38).toUpperCase(), (screenWidth >> 1) - 1, screenHeight - 38, 3);
                drawText(3, 0, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 38, 3);
            }
            // The same four-offset outline is used for the footer text.
            drawText(1, 4, getText(100), (screenWidth >> 1) - 1, screenHeight - 5, 3);
            drawText(1, 4, getText(100), (screenWidth >> 1) + 1, screenHeight - 5, 3);
            drawText(1, 4, getText(100), screenWidth >> 1, screenHeight - 5 - 1, 3);
            drawText(1, 4, getText(100), screenWidth >> 1, screenHeight - 5 + 1, 3);
            drawText(1, 0, getText(100), screenWidth >> 1, screenHeight - 5, 3);
        }
        if (phase == 4) {
            leaveMenu();
        }
    }

    // Options menu
    private static void handleOptionsState(int phase) throws Exception {
        if (phase == 0) {
            setListItems(-1, optionsMenuItems, 9);
            setItemVisible(85, true);
            lastMenuIndex = menuIndex;
            setSoftKeys(-4, -3, false);
            menuPhase = 1;
            menuTimer = 0L;
            needsRedraw = true;
            menuChanged = true;
        }
        if (phase == 3) {
            // Phase 3 stores the cursor so the options list can reopen at the same item.
            menuCursor[2] = menuIndex;
        }
        if (phase == 1) {
            handleMenuInput();
            int action;
            if ((action = getPressedAction()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    transition = 4;
                    nextState = 12;
                }
            } else if ((menuItems[menuIndex] & 0xfffffff) == 29) {
                transition = 4;
                nextState = 14;
                gameMode = 1;
            } else if ((menuItems[menuIndex] & 0xfffffff) == 205) {
                transition = 4;
                nextState = 14;
                gameMode = 4;
            }
            updateMenu(true);
        }
        if (phase == 2) {
            needsRedraw = true;
            if (animating && !sprites[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                renderScreen();
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 1;
                drawPanel(centerX, centerY);
                drawText(3, 0, getText(68).toUpperCase(), centerX, centerY + titleOffset(), 3);
                int boxTop = centerY + boxOffset();
                int boxH = boxHeight();
                setClipRect(screenGraphics, centerX - 73, boxTop, 146, boxH);
                showPrompt(centerY + contentOffset(), 1);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            leaveMenu();
        }
    }

    // On/off setting screen
    private static void handleToggleState(int phase) throws Exception {
        if (phase == 0) {
            switch (gameMode) {
                case 1:
                    // Cursor 0 means on and 1 means off; optionDisabled is inverted, so false puts
                    // the cursor on the first item.
                    menuCursor[3] = soundEnabled ? 0 : 1;
                    break;
                case 2:
                    menuCursor[3] = musicEnabled ? 0 : 1;
                    break;
                case 4:
                    menuCursor[3] = optionDisabled ? 1 : 0;
                    break;
                default:
                    break;
            }
            setListItems(3, toggleMenuItems, 9);
            setSoftKeys(-4, -3, false);
            menuPhase = 1;
            menuTimer = 0L;
            needsRedraw = true;
        }
        if (phase == 1) {
            int action;
            if ((action = getPressedAction()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    transition = 4;
                    nextState = 13;
                }
            } else {
                // Item 34 turns the setting on and 35 turns it off; either choice saves and
                // returns to state 13.
                if ((menuItems[menuIndex] & 0xfffffff) == 34) {
                    switch (gameMode) {
                        case 1:
                            soundEnabled = true;
                            playEffect(9);
                            saveSettings();
                            break;
                        case 4:
                            optionDisabled = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                } else if ((menuItems[menuIndex] & 0xfffffff) == 35) {
                    switch (gameMode) {
                        case 1:
                            stopAllSounds();
                            soundEnabled = false;
                            saveSettings();
                            break;
                        case 4:
                            optionDisabled = true;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                transition = 4;
                nextState = 13;
            }
            // Here the menu input is handled after the selection check, unlike the other menus.
            handleMenuInput();
            updateMenu(true);
        }
        if (phase == 2) {
            if (animating && !sprites[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                renderScreen();
                int centerX = screenWidth >> 1;
                int centerY = (screenHeight >> 1) + 0;
                drawPanel(centerX, centerY);
                String title = "";
                switch (gameMode) {
                    case 1:
                        title = getText(29);
                        break;
                    case 4:
                        title = getText(205);
                        break;
                    default:
                        break;
                }
                drawText(3, 0, title.toUpperCase(), centerX, centerY + titleOffset(), 3);
                int boxTop = centerY + boxOffset();
                int boxH = boxHeight();
                setClipRect(screenGraphics, centerX - 73, boxTop, 146, boxH);
                showPrompt(centerY + contentOffset(), 1);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            leaveMenu();
            switch (gameMode) {
                case 4:
                    // Leaving the mode-4 toggle resets the cursor to the top item.
                    menuIndex = 0;
                    lastMenuIndex = 0;
                    break;
                default:
                    break;
            }
        }
    }

    // Dialog screen driven by ImageUtil
    private static void handleDialogState(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            prepareDialog();
            if (!dialogShown) {
                ImageUtil.show(getText(36), 0);
            }
        }
        if (phase == 1) {
            int action = getPressedAction();
            int code = 0;
            // Collapses each pair of equivalent actions (for example 1, and 8 from the remapped
            // '2' key) into one code for ImageUtil.hasItem; any other action passes 0.
            switch (action) {
                case 1:
                case 8:
                    code = 21;
                    break;
                case 2:
                case 14:
                    code = 32;
                    break;
                case 3:
                case 10:
                    code = 23;
                    break;
                case 4:
                case 12:
                    code = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    code = 25;
                    break;
                case 19:
                    code = 26;
                    break;
                default:
                    break;
            }
            boolean done;
            // Once hasItem reports the code, the dialog ends by moving to state 6 and silencing
            // all sounds.
            if (done = ImageUtil.hasItem(code)) {
                setState(6);
                stopAllSounds();
            }
        }
        if (phase == 2) {
            ImageUtil.drawAll(screenGraphics);
        }
        if (phase == 4) {
            ImageUtil.setActive(false);
        }
        if (phase == 5) {
            ImageUtil.setActive(true);
        }
    }

    Game(Object midlet, Object display) {
        super();
        instance = this;
        exitCode = -1;
        painting = true;
        Game.midlet = (MIDlet) midlet;
        Game.display = (Display) display;
        ensureDisplay();
        mapKeys();
        frameStart = System.currentTimeMillis();
        lastFrameTime = frameStart;
        // Overrides the digit entries from mapKeys: key codes 50, 52, 54, 56 and 53
        // ('2','4','6','8','5') now give actions 8, 10, 12, 14 and 11 instead of 1, 3, 4, 2 and 5.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        initResources2();
    }

    private void runUpdate() throws Exception {
        render();
    }

    private void runTick() throws Exception {
        update();
    }

    /**
     * Pauses the game while the canvas is hidden.
     */
    public final void hideNotify() {
        // The current track is saved before sound stops so showNotify can restart it; pauseAudio
        // marks the game hidden, which makes the run loop idle.
        savedTrack = musicTrack;
        SoundPlayer.stopSound();
        pauseAudio();
    }

    /**
     * Resumes rendering and the saved music after a hide.
     */
    public final void showNotify() {
        wasShown = true;
        needsRedraw = true;
        fullRedraw = true;
        menuChanged = true;
        if (stageIndex2 == 24) {
            menuIndex = 1;
        }
        if (stageIndex2 == 11) {
            menuIndex = 0;
        }
        // -1 means no track to restore; stages 4 and 25 stay silent on return.
        if (savedTrack != -1 && stageIndex2 != 4 && stageIndex2 != 25) {
            SoundPlayer.playSound(savedTrack, false);
        }
        resume();
    }

    protected final void startGame() {
        // exitCode is -1 until the game starts, so a second call while the thread runs does
        // nothing.
        if (exitCode >= 0) {
            return;
        }
        // Resets the screen size to 176x208, overriding any earlier sizeChanged values.
        screenWidth = 176;
        screenHeight = 208;
        seedRandom(System.currentTimeMillis());
        exitCode = 0;
        new Thread(this).start();
    }

    private static void releaseCache() {
        chunks = (byte[][]) null;
    }

    protected static void pauseAudio() {
        if (!hidden) {
            hidden = true;
            Sprite.pauseAll();
        }
    }

    protected final void resume() {
        // The timing reset only happens after a hide, so the time spent hidden does not become one
        // huge frame delta. Clearing input drops keys that were held while hidden.
        if (hidden) {
            long currentTime;
            lastTime = currentTime = System.currentTimeMillis();
            frameStart = currentTime;
            lastFrameTime = currentTime;
            hidden = false;
            ensureDisplay();
            forceRedraw = true;
            // repaint is requested only when no paint is in progress.
            if (!painting) {
                repaint();
            }
            clearInput();
        }
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void ensureDisplay() {
        // setCurrent is called only when this canvas is not already shown.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    private static void mapKeys() {
        createTables();
        // Key codes 48 to 57 are the MIDP digit keys '0' to '9', 35 is '#' and 42 is '*'.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        // Game action codes for standard 4-way movement and fire
        navKeyMap.put(new Integer(-5), new Integer(5));
        navKeyMap.put(new Integer(-1), new Integer(1));
        navKeyMap.put(new Integer(-2), new Integer(2));
        navKeyMap.put(new Integer(-3), new Integer(3));
        navKeyMap.put(new Integer(-4), new Integer(4));
    }

    /** Main driver for game thread */
    public final void run() {
        try {
            ensureDisplay();
            painting = false;
            while (exitCode >= 0) {
                // We just pause the game while it's hidden
                if (!hidden) {
                    // Running logic and painting
                    repaint();
                    serviceRepaints();
                    runTick();
                    forceRedraw = false;

                    // Calculate elapsed time since last game loop
                    long currentTime = System.currentTimeMillis();
                    // Clamps lastFrameTime so a clock that jumps backwards cannot make the elapsed
                    // time negative and stretch the next sleep past frameInterval.
                    lastFrameTime = Math.min(lastFrameTime, currentTime);

                    // Rest between loops
                    if (yieldTime >= 0) {
                        if (yieldTime == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(yieldTime);
                        }
                    } else {
                        // With the default yieldTime of -1 the loop aims for one frame per
                        // frameInterval. For example, a 20 ms tick with the 66 ms interval sleeps
                        // 46 ms, and an 80 ms tick still sleeps the 1 ms minimum so other threads
                        // get a turn.
                        Thread.sleep(Math.max(1L, frameInterval - (currentTime - lastFrameTime)));
                    }

                    // Get the actual time that passed during the sleep
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While hidden, the loop only polls every millisecond and keeps lastFrameTime from
                // running ahead of the clock.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            exitCode = -1;
        }

        releaseCache();
        midlet.notifyDestroyed();
    }

    /** Main driver for painting graphics */
    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    private void paintFrame(Graphics g) {
        // The painting flag blocks re-entry and keeps paint idle until run clears it; the
        // constructor sets it true so a paint before the thread starts draws nothing.
        if (!hidden && !painting) {
            painting = true;

            // Update input state
            advanceInput();

            // Update reference time
            lastTime = System.currentTimeMillis();
            // Elapsed time is clamped to 0..1000 ms: a clock going backwards gives 0, and a 1500
            // ms stall counts as 1000 so timed logic does not jump too far.
            frameDelta = (int) (lastTime - frameStart);
            if (frameDelta < 0) {
                frameDelta = 0;
            }

            // Dont let deltas get more than 1 second
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            frameStart = lastTime;
            totalTime += frameDelta;
            frameTotal++;

            // Draw current frame
            try {
                // When the offscreen buffer is usable, all drawing goes to offscreenGraphics and
                // is copied to the screen in one drawImage at anchor 20 (TOP|LEFT); otherwise it
                // draws straight to the paint Graphics.
                if (hasOffscreen && hasOffscreen2()) {
                    screenGraphics = bufferGraphics = offscreenGraphics;
                } else {
                    bufferGraphics = g;
                    screenGraphics = g;
                }

                runUpdate();

                if (hasOffscreen && offscreenReady) {
                    if (hasOffscreen2()) {
                        g.drawImage(offscreenImage, 0, 0, 20);
                        pendingB = 0;
                    }
                }
            } catch (Exception e) {
                exitCode = -1;
            }
            painting = false;
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        // An unmapped key maps to action 0, so it still sets bit 0. Every action code here is
        // below 24, so the shift stays inside the int.
        int k = 1 << keyToAction(keyCode);
        keyPressedBits |= k;
        keyHeld |= k;
    }

    protected final void keyReleased(int keyCode) {
        // Release clears only the held bit; a press and release within one frame still show up in
        // both pressedBits and releasedBits.
        int k = 1 << keyToAction(keyCode);
        keyReleasedBits |= k;
        keyHeld &= ~k;
    }

    private static void advanceInput() {
        // Snapshots the key events gathered since the last frame, then clears the accumulators so
        // each press is reported for exactly one frame.
        pressedBits = keyPressedBits;
        releasedBits = keyReleasedBits;
        heldBits = keyHeld;
        keyPressedBits = 0;
        keyReleasedBits = 0;

        // While repeatTimer is positive, all input is discarded each frame and the timer counts
        // down by frameDelta; Integer.MAX_VALUE is never decremented, so it suppresses input until
        // something else resets it.
        if (repeatTimer > 0) {
            if (repeatTimer != Integer.MAX_VALUE) {
                repeatTimer -= frameDelta;
            }
            clearInput();
        }
    }

    private static void createTables() {
        navKeyMap = new Hashtable();
        keyMap = new Hashtable();
    }

    private static void mapKey(boolean flag, int keyCode, int action) {
        Integer k = new Integer(keyCode);

        Hashtable t;
        // A true flag selects the navigation table. An existing mapping for the code is replaced,
        // so the last call wins.
        if (flag) {
            t = navKeyMap;
        } else {
            t = keyMap;
        }

        Integer a;
        if ((a = (Integer) t.get(k)) != null) {
            t.remove(k);
        }
        t.put(k, new Integer(action));
    }

    private static byte keyToAction(int keyCode) {
        Integer k = new Integer(keyCode);

        if (keyMap == null) {
            return 0;
        }

        Integer k2;
        // keyMap is checked before navKeyMap, so a code present in both tables uses the keyMap
        // action. Before createTables runs, every key gives 0.
        if ((k2 = (Integer) keyMap.get(k)) != null) {
            return k2.byteValue();
        }

        // Fall back to the navigation key table
        Integer k3;
        if ((k3 = (Integer) navKeyMap.get(k)) != null) {
            return k3.byteValue();
        }

        return 0;
    }

    private static void clearInput() {
        pressedBits = 0;
        releasedBits = 0;
        heldBits = 0;
        keyHeld = 0;
        keyPressedBits = 0;
        keyReleasedBits = 0;
    }

    public static int highestHeld() {
        // Scans bits 23 down to 0 and returns the highest held action, or -1 if none is held. Bit
        // 0 is also set by unmapped keys.
        int a = 24;
        while (--a >= 0) {
            if ((heldBits & 1 << a) != 0) {
                return a;
            }
        }

        return -1;
    }

    public static boolean isHeld(int action) {
        if ((heldBits & 1 << action) != 0) {
            return true;
        }

        return false;
    }

    public static int highestPressed() {
        // Early exit when nothing was pressed this frame; otherwise the same top-down scan as
        // highestHeld.
        if (pressedBits == 0) {
            return -1;
        }

        int a = 24;
        while (--a >= 0) {
            if ((pressedBits & 1 << a) != 0) {
                return a;
            }
        }

        return -1;
    }
}
