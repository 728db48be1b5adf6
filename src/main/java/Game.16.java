import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Game class extends {@link Canvas} and drives the screens of the game.
 *
 * @see javax.microedition.lcdui.Canvas
 * @see MaskConstants
 */
public final class Game extends Canvas implements MaskConstants, Runnable {
    public static boolean active;
    public static int state;

    /** Forces the menu to redraw the whole screen instead of its own area. */
    public static boolean fullRedraw;
    public static final int[][] levelTable;
    public static int[] levelScores;

    /** Per level date as {month, day}. */
    public static final int[][] levelDates;
    public static int playMode;
    public static int nextScreen;
    public static int ticks;
    public static boolean paused;
    public static boolean loadComplete;
    static boolean keyLocked;
    public static boolean visible;
    public static int[] savedSelections;
    public static int[] menuItems;
    public static int menuSelection;
    public static int previousSelection;
    public static int cursor;
    public static int transitionType;
    public static int subScreen;
    public static boolean dirty;
    public static int menuOffset;
    public static int menuCount;
    static boolean trackCursor;
    public static final int[] mainMenuItems;
    public static final int[] optionsMenuItems;
    public static final int[] pauseMenuItems;
    public static final int[] confirmMenuItems;
    public static boolean menuHidden;
    public static boolean backPressed;
    public static int screenParam;
    public static int previousScreen;
    public static String message;
    public static int previousScreenParam;
    public static int scrollOffset;
    public static boolean soundEnabled;
    public static Actor[] sprites;
    public static int screenX;
    public static int screenY;
    public static int timer;
    public static int playerVariant;
    public static int score;
    public static int loadProgress;
    public static int loadTotal;
    public static int barX;
    public static int barY;
    public static int barWidth;
    static Profile[] profiles;
    static Profile[] savedProfiles;
    public static int soundTimer;
    public static boolean hasSavedGame;
    public static boolean continuing;

    /** The last random picks, used to avoid repeating them. */
    public static int[] recentPicks;
    public static Image[] images;
    public static SpriteBank[] fonts;
    public static int stageProgress;
    public static int redrawFrames;
    public static long lastTime;
    public static boolean replaying;
    public static int currentSound;
    public static boolean needsRepaint;
    public static int bonusTextId;
    public static int bonusDays;
    public static int appliedBonusDays;
    public static boolean menuDirty;
    public static boolean menuAreaDirty;
    public static boolean optionSelected;
    public static int levelId;
    public static int resultIndex;
    public static boolean quickTransition;
    public static boolean calendarMode;
    public static boolean calendarPending;
    public static int targetDay;
    public static int targetMonth;
    public static int startDay;
    public static int startMonth;
    public static int shownDay;
    public static int shownMonth;
    public static boolean pageFlipPending;
    public static boolean calendarAnimating;
    public static final int[] resultSounds;

    /** The graphics object for the screen */
    public static Graphics screenGraphics = null;

    /** Current exit code */
    static int exitCode;

    /** Flag to force a complete redraw */
    static boolean forceRedraw;

    /** Width of the screen in pixels */
    static int screenWidth = 176;

    /** Height of the screen in pixels */
    static int screenHeight = 208;

    /** The state the screen is transitioning to. -1 = no transition */
    static int pendingState = -1;
    static int frameTime;

    /**
     * Calendar screen shown between levels.
     *
     * @param phase 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = resume
     */
    private static void calendarScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            resetInput();
            loadScreenGraphics();
            pickRandomIndex();
            if (playMode == 1) {
                if (Profile.type == 0) {
                    // sprites[15] holds the same object as sprites[13] or sprites[12], so the
                    // variant set below stays on that shared bank after sprites[15] is cleared.
                    sprites[15] = sprites[13];
                } else if (Profile.type == 1) {
                    sprites[15] = sprites[12];
                }
                sprites[15].bank.variant = playerVariant;
            }
            if (playMode != 0 && playMode != 2) {
                if (bonusDays <= 0) {
                    sprites[16].setAnimation(26, -1);
                }
                // The first level (11) has no earlier date to flip from, so it animates only when
                // bonus days are pending.
                calendarAnimating = levelId != 11 || bonusDays > 0;
                pageFlipPending = true;
                // levelDates is indexed by levelId - 11, so levelId must be at least 11; level 11
                // uses row 0.
                targetDay = levelDates[levelId - 11][1];
                targetMonth = levelDates[levelId - 11][0];
                if (levelId != 11) {
                    // Level 17 starts from row 0's date and level 12 (not replaying) from row 6's.
                    // Replays start on the level's own date; otherwise the start is the day after
                    // the previous level's date.
                    if (levelId == 17) {
                        startDay = levelDates[0][1];
                        startMonth = levelDates[0][0];
                    } else if (levelId == 12 && !replaying) {
                        startDay = levelDates[6][1];
                        startMonth = levelDates[6][0];
                    } else if (replaying) {
                        startDay = levelDates[levelId - 11][1];
                        startMonth = levelDates[levelId - 11][0];
                    } else {
                        startDay = levelDates[levelId - 11 - 1][1] + 1;
                        startMonth = levelDates[levelId - 11 - 1][0];
                    }
                    shownDay = startDay;
                    shownMonth = startMonth;
                } else {
                    startDay = targetDay;
                    startMonth = targetMonth;
                    shownDay = targetDay;
                    shownMonth = targetMonth;
                }
                // Bonus days already applied shift the start, and pending bonus days push the
                // target further.
                startDay += appliedBonusDays;
                shownDay += appliedBonusDays;
                targetDay += bonusDays;
                sprites[24].setAnimation(-1, 1);
                sprites[24].setAnimation(66, 1);
            }
            pendingState = 0;
            if (sprites != null && sprites[15] != null) {
                sprites[15] = null;
            }
            needsRepaint = true;
        }
        if (phase == 3) {
            if (playMode == 1 || playMode == 3) {
                if (soundEnabled) {
                    playSound(resultSounds[resultIndex], false);
                    soundTimer = 40000;
                }
                // Pending bonus days become applied days on leaving, so the next calendar starts
                // offset by them, and the score at this point is stored as the saved score.
                if (bonusDays > 0 || calendarMode) {
                    appliedBonusDays = bonusDays;
                    bonusDays = 0;
                    Profile.savedScore = Profile.score;
                }
            }
            playMode = 5;
        }
        if (phase == 1) {
            readInput();
            updateAnimations();
            switch (playMode) {
                case 1:
                case 3: {
                    // Moves the progress marker along the bar (fixed point, 8 bits)
                    int barOffset = fixedToInt((loadProgress << 8) / loadTotal * barWidth);
                    sprites[16].update(frameTime);
                    Actor marker = sprites[16];
                    marker.x = barX + barOffset;
                    marker.y = barY - 6 - 62;
                    break;
                }
                default:
                    break;
            }
            // Key 11 or key 5 leaves the screen, and every mode other than 1 and 3 leaves it on
            // the first update.
            if (isKeyPressed(11) || isKeyPressed(5) || playMode != 1 && playMode != 3) {
                leaveScreen();
            }
            // Once loading is done, progress is forced to full so the bar and the date reach their
            // ends.
            if (loadComplete) {
                loadProgress = loadTotal;
            }
            if (calendarAnimating) {
                // Frame time is capped at 75 so a slow frame cannot skip the flip frames checked
                // below.
                sprites[24].update(Math.min(frameTime, 75));
            }
            // The shown date changes only once the flip animation is past frame 3, and only once
            // per flip.
            if (calendarAnimating && sprites[24].frame > 3 && pageFlipPending) {
                pageFlipPending = false;
                // Dates are counted as month * 32 + day
                int totalDays = (targetMonth - startMonth) * 32 + (targetDay - startDay);
                int elapsedDays = totalDays * loadProgress / loadTotal;
                // Past 75 % loading, the page jumps straight to the target date.
                if (100 * loadProgress / loadTotal > 75) {
                    elapsedDays = totalDays;
                }
                int date = startDay + startMonth * 32 + elapsedDays;
                shownMonth = date / 32;
                shownDay = date % 32 + 1;
            } else if (calendarAnimating && sprites[24].isAnimationDone()
                    && (shownMonth != targetMonth || shownDay != targetDay)) {
                int totalDays = (targetMonth - startMonth) * 32 + (targetDay - startDay);
                int elapsedDays = totalDays * loadProgress / loadTotal;
                if (100 * loadProgress / loadTotal > 75) {
                    elapsedDays = totalDays;
                }
                int date = startDay + startMonth * 32 + elapsedDays;
                if (shownMonth != date / 32 || shownDay != date % 32 + 1) {
                    pageFlipPending = true;
                    sprites[24].setAnimation(66, 1);
                }
            }
        }
        if (phase == 4) {
            needsRepaint = true;
        }
        if (phase == 2) {
            if (needsRepaint) {
                setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawBackground();
                if (playMode == 4) {
                    sprites[5].bank.drawFrame(screenGraphics, 110, screenWidth >> 1, screenHeight, 0, 0, 0);
                } else if (playMode != 1 && playMode != 3) {
                    sprites[5].bank.drawFrame(screenGraphics, 110, screenWidth >> 1, screenHeight, 0, 0, 0);
                    drawOverlays();
                } else {
                    if (!calendarMode && bonusDays <= 0) {
                        String text;
                        if (resultIndex == 6 && levelId == 16) {
                            text = formatText(getText(1114));
                        } else if (resultIndex == -1) {
                            text = getText(1113);
                        } else {
                            // resultIndex counts from 1, so result 1 maps to text 1109. The value
                            // -1 has its own text above.
                            text = getText(1109 + resultIndex - 1);
                        }
                        fonts[1].setText(text, null);
                        int lineHeight = fonts[1].lineHeight;
                        screenGraphics.setColor(9746124);
                        fillRect(screenGraphics, 0, 156 - lineHeight - 2, screenWidth, 2);
                        fillRect(screenGraphics, 0, 156 + lineHeight, screenWidth, 2);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 156 - lineHeight, screenWidth, lineHeight * 2);
                        drawText(1, 0, text, screenWidth >> 1, 156, 3);
                    } else {
                        screenGraphics.setColor(9746124);
                        fillRect(screenGraphics, 0, 53, screenWidth, 2);
                        fillRect(screenGraphics, 0, 120, screenWidth, 2);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 55, screenWidth, 65);
                        // Keeps the shown day within the length of the month
                        if (shownMonth == 5) {
                            shownDay = Math.min(shownDay, 28);
                        } else if (shownMonth == 1) {
                            shownDay = Math.min(shownDay, 31);
                        } else {
                            shownDay = Math.min(shownDay, 30);
                        }
                        int textId;
                        if (bonusDays > 0) {
                            textId = bonusTextId;
                        } else {
                            // Each level from 11 on has its own calendar text, starting at 519.
                            textId = 519 + (levelId - 11);
                        }
                        String text = wrapText(fonts[2], formatText(getText(textId)), 117);
                        setClip(screenGraphics, 0, 55, screenWidth, 65);
                        drawText(2, 0, text, 10, 88, 6);
                        setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    int promptY = screenHeight - 31;
                    if (calendarMode || bonusDays > 0) {
                        promptY = 185;
                    }
                    if (!loadComplete) {
                        if (!loadComplete) {
                            drawText(3, 0, getText(36).toUpperCase(), screenWidth >> 1, promptY, 3);
                        }
                        sprites[5].bank.drawFrame(screenGraphics, 110, screenWidth >> 1, screenHeight, 0, 0, 0);
                        drawOverlays();
                    }
                }
                // Only playMode 4 keeps repainting the whole screen every frame; all other modes
                // clear the flag after one full draw.
                if (playMode != 4) {
                    needsRepaint = false;
                    return;
                }
            } else {
                drawOverlays();
                if (playMode == 1 || playMode == 3) {
                    int promptY = screenHeight - 31;
                    if (calendarMode || bonusDays > 0) {
                        promptY = 185;
                    }
                    if (loadComplete) {
                        String text = getText(38);
                        measureText(fonts[3], text);
                        int textWidth = SpriteBank.textWidth;
                        int textHeight = SpriteBank.textHeight;
                        int textX = (screenWidth >> 1) - (textWidth >> 1);
                        // The clip covers only the prompt, with 2 pixels above and 3 below, so the
                        // background redraw erases just the old prompt.
                        setClip(screenGraphics, textX, promptY - (textHeight >> 1) - 2, textWidth, textHeight + 5);
                        drawBackground();
                        // Blinking prompt
                        if ((System.currentTimeMillis() & 0x100L) != 0L) {
                            drawText(3, 0, text.toUpperCase(), screenWidth >> 1, promptY, 3);
                            setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a random index in [0, 33) that is not among the last five picks.
     *
     * @return the picked index
     */
    private static int pickRandomIndex() {
        // Empty slots hold -1, which never matches a pick because picks are 0 to 32.
        if (recentPicks == null) {
            recentPicks = new int[5];
            for (int i = 0; i < 5; i++) {
                recentPicks[i] = -1;
            }
        }
        boolean repeated;
        int pick;
        // The loop ends because at most 5 of the 33 values are excluded.
        do {
            repeated = false;
            pick = randomInt(0, 33);
            for (int i = 0; i < 5; i++) {
                if (recentPicks[i] == pick) {
                    repeated = true;
                }
            }
        } while (repeated);
        // Drops the oldest pick and frees slot 4. The search below therefore always stops at slot
        // 4, keeping the newest pick last.
        for (int i = 0; i < 4; i++) {
            recentPicks[i] = recentPicks[i + 1];
        }
        recentPicks[4] = -1;
        for (int i = 4; i >= 0; i--) {
            if (recentPicks[i] == -1) {
                recentPicks[i] = pick;
                break;
            }
        }
        return pick;
    }

    /**
     * Main menu screen.
     *
     * @param phase 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = resume
     */
    private static void mainMenuScreen(int phase) throws Exception {
        if (phase == 0) {
            setMenu(-1, mainMenuItems, 5);
            setSoftKeys(-1, -3, false);
            drawBackground();
            if (soundEnabled && currentSound != 0) {
                playSound(0, true);
            }
            images[0] = null;
            scrollOffset = 0;
            calendarMode = true;
            calendarPending = true;
            redrawFrames = 1;
            lastTime = 0L;
            menuDirty = true;
            fullRedraw = true;
            continuing = false;
            quickTransition = false;
            replaying = false;
            // With a saved game the selection starts on entry 1 instead of 0; without one, entry
            // 94 is hidden.
            if (!hasSavedGame) {
                hideMenuItem(94, true);
            } else {
                menuSelection = 1;
                previousSelection = menuSelection;
            }
            switch (Settings.soundLevel()) {
                case -1:
                    hideMenuItem(63, true);
                    break;
                case 0:
                    // Entry values carry bit 30 as a flag: 1073741887 is 0x40000000 | 63. Masking
                    // with 0xfffffff below gives back 63, and likewise 64, 65 and 67.
                    setMenuItem(63, 1073741887);
                    break;
                case 1:
                    setMenuItem(63, 1073741889);
                    break;
                case 2:
                    setMenuItem(63, 1073741888);
                    break;
                default:
                    break;
            }
            if (!Settings.isFeatureAvailable()) {
                hideMenuItem(67, true);
            } else {
                setMenuItem(67, 1073741891);
            }
        }
        if (phase == 3) {
            // Leaving stores the selection in slot 0.
            savedSelections[0] = menuSelection;
        }
        if (phase == 1) {
            if (backPressed) {
                backPressed = false;
                lastTime = 0L;
                redrawFrames = 1;
                // Coming back from screen 39 with parameter 1 sets the exit code and skips the
                // menu update for this frame.
                if (previousScreen == 39 && previousScreenParam == 1) {
                    exitCode = -1;
                    return;
                }
            } else {
                pollKeys();
                updateMenuCursor();
                int action;
                // Actions 18, 5 and 11 all confirm the selected entry.
                if ((action = getKeyAction()) == 18 || action == 5 || action == 11) {
                    // The upper bits of a menu entry hold flags
                    int item = menuItems[menuSelection] & 0xfffffff;
                    if (item == 94) {
                        transitionType = 1;
                        nextScreen = 15;
                        playMode = 1;
                        continuing = true;
                        // The saved game is loaded after the transition to screen 15 has been
                        // started.
                        startTransition();
                        loadGame();
                    } else if (item == 62) {
                        if (hasSavedGame) {
                            transitionType = 4;
                            nextScreen = 24;
                            subScreen = 6;
                        } else {
                            transitionType = 4;
                            nextScreen = 7;
                            // The quick flag is set only around this one startTransition call.
                            // Level, stage progress and profile are then reset for a new game from
                            // level 11.
                            quickTransition = true;
                            startTransition();
                            quickTransition = false;
                            levelId = 11;
                            stageProgress = 0;
                            Profile.reset();
                        }
                    } else if (item != 63 && item != 64 && item != 65) {
                        if (item == 67) {
                            Settings.openFeature();
                            optionSelected = true;
                            transitionType = 4;
                            nextScreen = 25;
                        } else if (item == 68) {
                            transitionType = 4;
                            nextScreen = 8;
                            // Opening screen 8 resets its stored selection in slot 2, so it always
                            // starts at the top.
                            savedSelections[2] = 0;
                        } else if (item == 130) {
                            transitionType = 4;
                            nextScreen = 18;
                        } else if (item == 69) {
                            transitionType = 4;
                            nextScreen = 23;
                        } else if (item == 71) {
                            transitionType = 4;
                            nextScreen = 16;
                        } else if (item == 73) {
                            transitionType = 4;
                            nextScreen = 24;
                            subScreen = 2;
                        } else if (item == 74) {
                            transitionType = 4;
                            nextScreen = 9;
                            quickTransition = true;
                            startTransition();
                        } else if (item == 86) {
                            transitionType = 4;
                            nextScreen = 22;
                            quickTransition = true;
                        }
                    } else {
                        transitionType = 4;
                        nextScreen = 25;
                    }
                }
            }
            updateMenu(true);
        }
        if (phase == 2) {
            if (menuAreaDirty) {
                menuDirty = true;
                // A resume or full change marks the menu area dirty; the background under it is
                // redrawn 125 pixels high from the menu's top.
                int areaY = (screenHeight >> 1) - 20 + menuOffsetY();
                setClip(screenGraphics, 0, areaY, screenWidth, 125);
                drawBackground();
                menuAreaDirty = false;
            }
            // While the cursor animation runs, the menu is redrawn every frame.
            if (trackCursor && !sprites[11].isAnimationDone()) {
                menuDirty = true;
            }
            if (menuDirty || forceRedraw) {
                if (!menuHidden) {
                    int centerX = screenWidth >> 1;
                    int top = (screenHeight >> 1) - 20;
                    if (fullRedraw) {
                        setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else {
                        int clipX = centerX - (screenWidth >> 1);
                        int clipY = top + menuOffsetY() - 10;
                        // The partial clip adds 10 pixels above and below the menu so its frame
                        // edges are covered.
                        int clipHeight = menuHeight() + 20;
                        setClip(screenGraphics, clipX, clipY, screenWidth, clipHeight);
                    }
                    drawMenuFrame(centerX, top);
                    // The whole screen is redrawn until redrawFrames reaches 0; after that only
                    // the menu area is redrawn.
                    if (redrawFrames == 0) {
                        fullRedraw = false;
                    }
                    drawText(3, 0, getText(60).toUpperCase(), centerX, top + titleOffsetY() + 4, 3);
                    drawMenuItems(top + listOffsetY(), 1);
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                menuDirty = false;
            }
        }
        if (phase == 4) {
            // On resume the screen is restored and the next draw repaints the full screen.
            restoreScreen();
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawBackground();
            fullRedraw = true;
        }
    }
}
