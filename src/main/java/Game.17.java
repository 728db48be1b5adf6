import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen handlers below take an action code. 0 sets the screen up, 1 reads input and picks the
 * next state, 2 draws only while needsRedraw or forceRedraw is set, 3 stores or clears per-screen
 * state, and 4 runs runPendingAction and then forces a full repaint.
 */
public final class Game extends Canvas implements MaskConstants, Runnable {
    public static boolean initialized;
    public static boolean running;
    public static boolean fullRedraw;
    public static final int[][] boardSizes;
    public static int[] stageOffsets;
    public static final int[][] animTable;
    public static int menuState;
    public static int nextState;
    public static int gameState;
    public static boolean optionsChanged;
    static boolean dirty;
    public static boolean busy;
    public static int[] cursorPos;
    public static int[] cellFlags;
    public static int selection;
    public static int selectedIndex;
    public static int tick;
    public static int transitionType;
    public static int subMode;
    public static SpriteSheet cameraSprite;
    public static SpriteSheet portraitSheet;
    public static boolean ready;
    public static int scrollX;
    public static int scrollY;
    static boolean animating;
    static int loadStep;
    public static final int[] flagBits4;
    public static final int[] gameMenuItems;
    public static final int[] layoutB;
    public static final int[] helpIds;
    public static final int[] pauseMenuItems;
    public static final int[] emptyMenu;
    public static boolean isPaused;
    public static boolean exitRequested;
    public static int keyCode;
    public static int keyAction;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static AnimatedSprite[] sprites2;
    public static int gridHeight;
    public static int boardTop;
    public static int colCount;
    public static int gameMode;
    public static int fadeLevel;
    public static int menuIcon;
    public static int currentMode;
    public static int activeIndex;
    public static boolean allLevelsUnlocked;
    static Actor[] actorList;
    static int counter;
    public static int pageCount;
    public static int pageIndex;
    public static int linesPerPage;
    public static int screenType;
    public static int baseY;
    public static int textX;
    public static int textWidth;
    public static String currentText;
    public static short[] glyphWidths;
    public static boolean inputBusy;
    public static boolean highlightName;
    public static String playerName;
    public static int charIndex;
    public static int charTimer;
    public static int animPhase;
    static boolean fullRepaint;
    public static boolean hasRecord;
    public static SpriteSheet[] sprites;
    public static int currentLevel;
    public static int busyTimer;
    public static long lastTickTime;
    public static int[][] checkpoints;
    public static boolean bonusEnabled;
    public static int checkpointIndex;
    public static int bestLevel;
    public static int entryMode;
    public static boolean cancelled;
    public static int bonusLimit;
    public static int bonusCount;
    public static int frameCounter;
    public static boolean needsRedraw;
    public static int levelId;
    public static int cursorOffset;
    public static boolean keepProgress;
    public static Graphics screenGraphics = null;
    static boolean forceRedraw;
    /**
     * These sizes are defaults that every layout below is computed from.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int frameDelta;

    // Handles update logic and rendering for the name-entry screen.
    private static void updateNameEntry(int action) throws Exception {
        if (action == 0) {
            setListItemsWithMode(-1, flagBits4, 9, 0);
            setCursor(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            lastTickTime = 0L;
            needsRedraw = true;
            menuState = 5;
            Actor.selectedHero = 0;
            screenType = 3;
            counter = 0;
            inputBusy = false;
            highlightName = true;
            charTimer = -1;
            charIndex = -1;
            // selectedHero was set to 0 two lines above, so this always picks text 560.
            playerName = (Actor.selectedHero == 0) ? getText(560) : getText(559);
            sprites2[13].setFrame(1, -1);
            sprites2[13].x = (screenWidth >> 1) - 48;
            sprites2[13].y = 104;
            sprites2[13].image.setAnimation(7);
            sprites2[12].setFrame(1, -1);
            sprites2[12].x = (screenWidth >> 1) + 48;
            sprites2[12].y = 104;
            sprites2[12].image.setAnimation(3);
            sprites2[14].setFrame(42, -1);
            sprites2[14].x = (screenWidth >> 1) - 48;
            sprites2[14].y = 69;
            entryMode = 1;
            sprites2[4].setFrame(animTable[screenType][(Actor.selectedHero == 0) ? 1 : 0], 1);
            currentText = getText(1119);
            animPhase = 3;
            textX = 6;
            textWidth = 158;
            sprites[2].setAnimation(0);
            layoutText(sprites[2], currentText, 158, 69);
            // This is copied right after layoutText so the page data belongs to currentText.
            // glyphWidths must hold at least 1000 entries.
            copyArrayPart(SpriteSheet.pageStarts, 0, glyphWidths, 0, 1000);
            // Lines per page are the 69 px text box divided by one line's pitch. With lineHeight
            // 10 and lineGap 3, that is 69 / 13 = 5. Element 0 of the copied page data is used as
            // the line count, so 12 lines give (12 - 1) / 5 + 1 = 3 pages. A count of 0 still
            // gives 1 page, because -1 / 5 truncates to 0.
            linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineGap);
            pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
            pageIndex = 0;
            setupLevel(true, keepProgress);
            fullRepaint = false;
        }

        if (action == 3) {
            inputBusy = false;
            fullRepaint = false;
        }

        if (action == 1) {
            sprites2[13].update(frameDelta);
            sprites2[12].update(frameDelta);
            sprites2[14].update(frameDelta);

            if (!inputBusy) {
                updateSelection();
            } else if (playerName.length() == 0) {
                setCursor(-4, -1, false);
            } else if ((playerName.length() == 1) && (charIndex == -1)) {
                setCursor(-6, -1, false);
            } else {
                setCursor(-6, -3, false);
            }

            int key = pollKey();
            if (key != -1) {
                needsRedraw = true;
            }

            if (selection != selectedIndex) {
                selectedIndex = selection;
                // The low 28 bits of a cell flag hold the entry's id, and the top four bits are
                // masked off before comparing. Id 0 picks hero 0 and id 1 picks hero 1. The marker
                // sprite moves 48 px left or right of centre, which is x 40 or x 136 at the
                // default width of 176, above sprite 13 or sprite 12.
                if ((cellFlags[selection] & 0xfffffff) == 0) {
                    Actor.selectedHero = 0;
                    sprites2[14].x = (screenWidth >> 1) - 48;
                    sprites2[14].y = 69;
                    currentText = getText(1119);
                    layoutText(sprites[2], currentText, 158, 69);
                    copyArrayPart(SpriteSheet.pageStarts, 0, glyphWidths, 0, 1000);
                    linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineGap);
                    pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
                    pageIndex = 0;
                } else if ((cellFlags[selection] & 0xfffffff) == 1) {
                    Actor.selectedHero = 1;
                    sprites2[14].x = (screenWidth >> 1) + 48;
                    sprites2[14].y = 69;
                    currentText = getText(1120);
                    layoutText(sprites[2], currentText, 158, 69);
                    copyArrayPart(SpriteSheet.pageStarts, 0, glyphWidths, 0, 1000);
                    linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineGap);
                    pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
                    pageIndex = 0;
                }
                sprites2[4].setFrame(animTable[screenType][(Actor.selectedHero == 0) ? 1 : 0], 1);
                playerName = (Actor.selectedHero == 0) ? getText(560) : getText(559);
            } else if ((key != 18) && (key != 5) && (key != 11)) {
                if (key == 19) {
                    if (inputBusy) {
                        // Back with an empty name restores the hero's default name and stops
                        // typing. selectedIndex = -1 makes the next frame take the
                        // selection-change branch, which lays out the hero text again. Back with a
                        // non-empty name does nothing here.
                        if (playerName.length() == 0) {
                            setCursor(-4, -3, false);
                            playerName = (Actor.selectedHero == 0) ? getText(560) : getText(559);
                            inputBusy = false;
                            highlightName = true;
                            charTimer = -1;
                            charIndex = -1;
                            selectedIndex = -1;
                        }
                    } else if (menuState == 5) {
                        transitionType = 4;
                        nextState = 6;
                    }
                }
            } else if (inputBusy && (key != 11)) {
                // Only keys 18 and 5 reach here while typing. Key 11 is excluded above, so while
                // typing it only gets to commitEntry below. A pending character (charIndex != -1)
                // is committed with charTimer 801 before the length test.
                if ((charIndex != -1) && (playerName.length() == 1)) {
                    charTimer = 801;
                    commitEntry();
                }
                // The name needs at least two characters to leave this screen for state 15. A
                // shorter name keeps the entry open.
                if (playerName.length() >= 2) {
                    if (charIndex != -1) {
                        charTimer = 801;
                        commitEntry();
                    }
                    inputBusy = false;
                    transitionType = 1;
                    nextState = 15;
                    menuState = 1;
                    if (Actor.selectedHero == 0) {
                        menuIcon = cameraSprite.imageId;
                    } else if (Actor.selectedHero == 1) {
                        menuIcon = portraitSheet.imageId;
                    }
                }
            } else if (!inputBusy) {
                // A second confirm on the same frame counter value starts typing the name.
                if (activeIndex == baseY) {
                    inputBusy = true;
                    playerName = (Actor.selectedHero == 0) ? getText(560) : getText(559);
                    currentText = getText(1721) + "\\^" + playerName + "\\^";
                    layoutText(sprites[2], currentText, 158, 69);
                    copyArrayPart(SpriteSheet.pageStarts, 0, glyphWidths, 0, 1000);
                    linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineGap);
                    pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
                    pageIndex = 0;
                    return;
                }
                // The first confirm only records baseY and returns, so nothing else runs this
                // frame. Typing starts on a confirm while activeIndex still equals baseY.
                activeIndex = baseY;
                return;
            }
            // While typing, the entry is advanced every frame after the key has been handled, and
            // the screen is redrawn.
            if (inputBusy) {
                commitEntry();
                needsRedraw = true;
            }
            updateMenuSelection((Actor.selectedHero == 0) ? 1 : 0);
            updateTransition(true);
        }

        if ((action == 2) && (needsRedraw || forceRedraw)) {
            if (!isPaused) {
                int centerX = screenWidth >> 1;
                int titleY = (screenHeight >> 2) - 4;
                // While typing, only the band from y 138 down is repainted: 208 - 138 = 70 px at
                // the default height. fullRepaint widens it to the whole screen.
                if (inputBusy && !fullRepaint) {
                    setClipRect(screenGraphics, 0, 138, screenWidth, screenHeight - 138);
                } else {
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                setAnimatorPosition(centerX, titleY);
                String title = getText(154);
                drawText(3, 0, title.toUpperCase(), centerX, titleY + getCursorCenterX(), 3);
                sprites2[13].draw();
                sprites2[12].draw();
                sprites2[14].draw();
                // Integer.MIN_VALUE is 0x80000000, so this tests the top bit of flagBits4[1].
                if ((flagBits4[1] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[9].draw(screenGraphics, 102, (screenWidth >> 1) + 48, 69, 0, 0, 0);
                }
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);

                sprites[2].setAnimation(0);
                drawDialog((Actor.selectedHero == 0) ? 7 : 0, sprites2[17], 0, (Actor.selectedHero == 0) ? 15 : 4, (Actor.selectedHero == 0) ? 1 : 0);

                if (inputBusy) {
                    String prompt = getText(1721);
                    if (highlightName) {
                        prompt = prompt + "\\^";
                    }
                    String display = prompt + playerName;
                    if (highlightName) {
                        display = display + "\\^";
                    }

                    if (!highlightName && (activeIndex != baseY)) {
                        drawText(2, 0, display, textX, 174, 6);
                    }

                    // Blinking cursor with the character currently being chosen.
                    if (((System.currentTimeMillis() & 256L) != 0L) && (!highlightName || (activeIndex == baseY))
                            && ((playerName.length() + ((charIndex == -1) ? 0 : 1)) < 8)) {
                        // Bit 256 of the millisecond clock toggles every 256 ms, which makes the
                        // cursor blink. It is shown only while the name plus any pending character
                        // is shorter than 8. Once the name has characters, charIndex is shifted by
                        // 32 before being turned into a char.
                        int displayIndex = charIndex;
                        if (playerName.length() > 0) {
                            displayIndex += 32;
                        }
                        if (displayIndex != -1) {
                            display = display + "\\^" + (char) displayIndex + "\\^";
                        }
                        printText(sprites[2], display);
                        // This is read right after printText, so it is the width of display. The 6
                        // x 2 underline is placed just past the text.
                        int stringWidth = SpriteSheet.spacing;
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, textX + stringWidth, 178, 6, 2);
                    }
                }
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            }

            // needsRedraw is cleared only for screenType 2 with a settled selection. Otherwise
            // this screen keeps redrawing.
            if ((screenType == 2) && (selection == selectedIndex)) {
                needsRedraw = false;
            }
        }

        if (action == 4) {
            drawCheckerBoard();
            needsRedraw = true;
            fullRepaint = true;
            runPendingAction();
        }
    }

    // Handles input and drawing for the options menu.
    private static void updateMainScreen(int action) throws Exception {
        if (action == 0) {
            setListItems(-1, emptyMenu, 9);
            setCursor(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            lastTickTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
        }
        if (action == 3) {
            cursorPos[2] = selection;
        }
        if (action == 1) {
            if (exitRequested) {
                exitRequested = false;
                lastTickTime = 0L;
                busyTimer = 1;
                // Only keyCode 88 with keyAction 1 starts a new game. Any other key just clears
                // the request and restarts the busy timer.
                if ((keyCode == 88) && (keyAction == 1)) {
                    startNewGame();
                    showHeadingText(getText(89));
                    isPaused = true;
                }
            } else {
                updateSelection();
                int key = pollKey();
                if ((key != 18) && (key != 5) && (key != 11)) {
                    if (key == 19) {
                        transitionType = 4;
                        nextState = 6;
                    }
                } else if ((cellFlags[selection] & 0xfffffff) == 85) {
                    transitionType = 4;
                    nextState = 24;
                    subMode = 5;
                } else if ((cellFlags[selection] & 0xfffffff) == 29) {
                    transitionType = 4;
                    nextState = 11;
                    subMode = 1;
                } else if ((cellFlags[selection] & 0xfffffff) == 205) {
                    transitionType = 4;
                    nextState = 11;
                    subMode = 4;
                }
            }
            updateTransition(true);
        }

        if (action == 2) {
            if (animating && !sprites2[11].isDone()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (!isPaused) {
                    int centerX = screenWidth >> 1;
                    int titleY = (screenHeight >> 1) - 20;
                    // The whole screen is painted until busyTimer reaches 0. After that, only the
                    // list box is clipped, with 2 px margins: a box 120 wide gives x 26 and width
                    // 124 at the default width.
                    if (fullRedraw) {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else {
                        int boxWidth = sprites2[11].image.getWidth(2);
                        sprites2[11].image.getHeight(2);
                        setClipRect(screenGraphics, (screenWidth - boxWidth) / 2 - 2, titleY + getCursorCenterX() + 30, boxWidth + 4, 84);
                    }
                    setAnimatorPosition(centerX, titleY);
                    if (busyTimer == 0) {
                        fullRedraw = false;
                    }
                    String title = getText(68);
                    drawText(3, 0, title.toUpperCase(), centerX, titleY + getCursorCenterX() + 4, 3);
                    int listTop = titleY + getCursorRight();
                    int listHeight = getCursorHeight();
                    setClipRect(screenGraphics, centerX - 73, listTop, 146, listHeight);
                    showPrompt(titleY + getCursorLabelX(), 1);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }
        if (action == 4) {
            runPendingAction();
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            needsRedraw = true;
            fullRedraw = true;
        }
    }

    // Handles input and drawing for the level selection menu.
    private static void updateLevelScreen(int action) throws Exception {
        if (action == 0) {
            setListItems(-1, layoutB, 5);
            setCursor(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            lastTickTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
            // A bestLevel outside 0..11 leaves through this label. That also skips the hasRecord
            // check, so entry 165 stays as it is.
            levelList:
            if (!allLevelsUnlocked) {
                // Each case falls through to the entries of the later levels.
                switch (bestLevel) {
                    // bestLevel is where entries start being hidden. 0 hides every entry from 155
                    // on, 10 hides only 164, and 11 hides none of these. 166 sits after 156
                    // because choosing entry 166 sets bestLevel to 2.
                    case 0:
                        hideListItem(155, false);
                    case 1:
                        hideListItem(156, false);
                    case 2:
                        hideListItem(166, false);
                    case 3:
                        hideListItem(157, false);
                    case 4:
                        hideListItem(158, false);
                    case 5:
                        hideListItem(159, false);
                    case 6:
                        hideListItem(160, false);
                    case 7:
                        hideListItem(161, false);
                    case 8:
                        hideListItem(162, false);
                    case 9:
                        hideListItem(163, false);
                    case 10:
                        hideListItem(164, false);
                        break;
                    case 11:
                        break;
                    default:
                        break levelList;
                }
                if (!hasRecord) {
                    hideListItem(165, false);
                }
            }
            // Entry 166 always gets this second call with true, whatever the progress.
            hideListItem(166, true);
        }
        if (action == 1) {
            updateSelection();
            int key = pollKey();
            // 536870912 equals 0x20000000, so this only tests whether that bit is clear. Entries
            // with the bit set get a different cursor and ignore confirm.
            if ((cellFlags[selection] & 0x20000000) != 536870912) {
                setCursor(-4, -3, false);
            } else {
                setCursor(-4, -1, false);
            }
            // Keys 18, 5 and 11 all take the confirm path here. Key 19 leads back to state 6.
            if (((cellFlags[selection] & 0x20000000) != 536870912) && ((key == 18) || (key == 5) || (key == 11))) {
                frameCounter = 0;
                bonusEnabled = false;
                bonusCount = 0;
                // Each entry sets bestLevel, and that value drives the hiding switch the next time
                // this screen opens. The default case leaves bestLevel as it was.
                switch (cellFlags[selection] & 0xfffffff) {
                    case 155:
                        bestLevel = 0;
                        levelId = 11;
                        bonusEnabled = false;
                        break;
                    case 156:
                        bestLevel = 1;
                        levelId = 11;
                        bonusEnabled = true;
                        checkpointIndex = 0;
                        break;
                    case 157:
                        bestLevel = 3;
                        levelId = 12;
                        bonusEnabled = false;
                        break;
                    case 158:
                        bestLevel = 4;
                        levelId = 12;
                        bonusEnabled = true;
                        checkpointIndex = 1;
                        break;
                    case 159:
                        bestLevel = 5;
                        frameCounter = checkpoints[1][3];
                        levelId = 13;
                        bonusEnabled = false;
                        break;
                    case 160:
                        bestLevel = 6;
                        levelId = 13;
                        bonusEnabled = true;
                        checkpointIndex = 2;
                        break;
                    case 161:
                        bestLevel = 7;
                        frameCounter = checkpoints[2][3];
                        levelId = 14;
                        bonusEnabled = false;
                        break;
                    case 162:
                        bestLevel = 8;
                        levelId = 14;
                        bonusEnabled = true;
                        checkpointIndex = 3;
                        break;
                    case 163:
                        bestLevel = 9;
                        frameCounter = checkpoints[3][3];
                        levelId = 15;
                        bonusEnabled = false;
                        break;
                    case 164:
                        bestLevel = 10;
                        levelId = 15;
                        bonusEnabled = true;
                        checkpointIndex = 4;
                        break;
                    case 165:
                        bestLevel = 11;
                        frameCounter = checkpoints[4][3];
                        levelId = 16;
                        bonusEnabled = false;
                        break;
                    case 166:
                        bestLevel = 2;
                        levelId = 17;
                        bonusEnabled = false;
                        frameCounter = checkpoints[0][3];
                        break;
                    default:
                        break;
                }
                currentLevel = bestLevel;
                // Bonus entries read their row of checkpoints. For example, entry 158 uses row 1:
                // bonusLimit comes from column 9, bonusCount from column 3, and cursorOffset from
                // column 8 unless that holds -1. Non-bonus entries after the first instead preload
                // frameCounter from column 3 of the previous row.
                if (bonusEnabled) {
                    if (checkpoints[checkpointIndex][8] != -1) {
                        cursorOffset = checkpoints[checkpointIndex][8];
                    }
                    bonusLimit = checkpoints[checkpointIndex][9];
                    bonusCount = checkpoints[checkpointIndex][3];
                }
                transitionType = 1;
                nextState = 15;
                menuState = 1;
                // A name whose first byte is zero is replaced by the default name of the chosen
                // hero: text 560 for hero 0, 559 for hero 1.
                byte[] nameBytes = playerName.getBytes();
                if (Actor.selectedHero == 0) {
                    menuIcon = cameraSprite.imageId;
                    if (nameBytes[0] == 0) {
                        playerName = getText(560);
                    }
                } else if (Actor.selectedHero == 1) {
                    menuIcon = portraitSheet.imageId;
                    if (nameBytes[0] == 0) {
                        playerName = getText(559);
                    }
                }
            } else if (key == 19) {
                transitionType = 4;
                nextState = 6;
            }
            updateTransition(true);
        }

        if (action == 2) {
            if (animating && !sprites2[11].isDone()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (!isPaused) {
                    int centerX = screenWidth >> 1;
                    int titleY = (screenHeight >> 1) - 20;
                    if (fullRedraw) {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        drawCheckerBoard();
                    } else {
                        // The footer band is repainted on partial redraws too, before the clip
                        // moves to the list box.
                        int footerHeight = sprites[9].getHeight(45) + 4;
                        setClipRect(screenGraphics, 0, screenHeight - footerHeight, screenWidth, footerHeight);
                        drawCheckerBoard();
                        int boxWidth = sprites2[11].image.getWidth(2);
                        int rowHeight = sprites2[11].image.getHeight(2);
                        setClipRect(screenGraphics, (screenWidth - boxWidth) / 2 - 2, titleY + getCursorCenterX() + 15, boxWidth + 4, rowHeight * 5 + 30);
                    }
                    setAnimatorPosition(centerX, titleY);
                    if (busyTimer == 0) {
                        fullRedraw = false;
                    }
                    String title = getText(74);
                    drawText(3, 0, title.toUpperCase(), centerX, titleY + getCursorCenterX() + 4, 3);
                    int listTop = titleY + getCursorRight();
                    int listHeight = getCursorHeight();
                    setClipRect(screenGraphics, centerX - 73, listTop, 146, listHeight);
                    showPrompt(titleY + getCursorLabelX(), 1);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }

        if (action == 4) {
            runPendingAction();
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            needsRedraw = true;
            fullRedraw = true;
        }
    }

    // Handles the yes/no option dialog and its rendering.
    private static void updateSettingsScreen(int action) throws Exception {
        if (action == 0) {
            switch (subMode) {
                case 1:
                    // Row 0 is preselected when the option is on. For subMode 4 the mapping is
                    // inverted: cancelled selects row 1.
                    cursorPos[3] = soundEnabled ? 0 : 1;
                    break;
                case 2:
                    cursorPos[3] = vibrationEnabled ? 0 : 1;
                    break;
                case 4:
                    cursorPos[3] = cancelled ? 1 : 0;
                    break;
                default:
                    break;
            }
            setListItems(3, helpIds, 9);
            setCursor(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            lastTickTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
        }

        if (action == 1) {
            int key = pollKey();
            if ((key != 18) && (key != 5) && (key != 11)) {
                if (key == 19) {
                    transitionType = 4;
                    nextState = 8;
                }
            } else {
                // Id 34 turns the option on and id 35 turns it off. Any other id still closes the
                // dialog back to state 8.
                if ((cellFlags[selection] & 0xfffffff) == 34) {
                    switch (subMode) {
                        case 1:
                            // The setting is saved before music starts.
                            soundEnabled = true;
                            saveSettings();
                            playMusic(0, true);
                            break;
                        case 4:
                            cancelled = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                } else if ((cellFlags[selection] & 0xfffffff) == 35) {
                    switch (subMode) {
                        case 1:
                            // Sound is reset before the flag is cleared and saved.
                            resetSound();
                            soundEnabled = false;
                            saveSettings();
                            break;
                        case 4:
                            cancelled = true;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                transitionType = 4;
                nextState = 8;
            }
            updateSelection();
            updateTransition(true);
        }

        if (action == 2) {
            if (animating && !sprites2[11].isDone()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                int centerX = screenWidth >> 1;
                int titleY = (screenHeight >> 1) + 0;
                if (fullRedraw) {
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                } else {
                    int boxWidth = sprites2[11].image.getWidth(2);
                    int rowHeight = sprites2[11].image.getHeight(2);
                    setClipRect(screenGraphics, (screenWidth - boxWidth) / 2 - 2, titleY + getCursorCenterX() + 25, boxWidth + 4, rowHeight * 2 + 15);
                }
                setAnimatorPosition(centerX, titleY);
                if (busyTimer == 0) {
                    fullRedraw = false;
                }
                String title = "";
                switch (subMode) {
                    case 1:
                        title = getText(29);
                        break;
                    case 4:
                        title = getText(205);
                        break;
                    default:
                        break;
                }
                drawText(3, 0, title.toUpperCase(), centerX, titleY + getCursorCenterX(), 3);
                int listTop = titleY + getCursorRight();
                int listHeight = getCursorHeight();
                setClipRect(screenGraphics, centerX - 73, listTop, 146, listHeight);
                showPrompt(titleY + getCursorLabelX(), 1);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }

        if (action == 4) {
            runPendingAction();
            switch (subMode) {
                // The cancel dialog always reopens with row 0 selected.
                case 4:
                    selection = 0;
                    selectedIndex = 0;
                    break;
                default:
                    break;
            }
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            needsRedraw = true;
            fullRedraw = true;
        }
    }

}
