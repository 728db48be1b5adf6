import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen canvas. Every field is static, and the dialog, menu and update methods talk to each
 * other only through these fields.
 */
public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int stageIndex2;
    public static boolean active;
    public static Graphics screenGraphics = null;
    public static boolean actionPressed;
    public static boolean gcRequested;
    public static int gameMode;
    public static boolean finished;
    public static final int[][] layoutTable;
    public static final int[] indexTable;
    public static final int[][] frameTable;
    public static int animPhase;
    public static boolean busy2;
    public static SoundPlayer2[] sprites2;
    public static int boardTop;
    public static int comboCount;
    public static int selectedIndex;
    public static ScriptMachine activeCell;
    static short[] tileData;
    public static int activeIndex;
    static PlayerStats[] spareActors;
    public static int pageIndex;
    public static int frameCount;
    public static int linesPerPage;
    public static int buttonIndex;
    public static int baseY;
    public static boolean animDone;
    public static int textX;
    public static int barDisplay;
    public static int barTarget;
    public static int cursorY;
    public static int animTime;
    public static short[] glyphWidths;
    public static boolean inputBusy;
    public static String currentText;
    public static Image[] images;
    public static int recordBase;
    public static int menuCursor;
    public static int menuState;
    public static int menuState2;
    public static int highlightStart;
    public static int lastRecord;
    public static int barTotal;
    public static int weakChoiceCount;
    public static int wrongChoiceCount;
    public static int bestChoiceCount;
    public static int bonusTimer3;
    public static int emptyValue;
    public static boolean stateDone;
    public static boolean shuffleNeeded;
    public static boolean inputLocked;
    public static boolean moveQueued;
    public static int[] recordScores;
    public static int[] buttonIds;
    public static String bonusText;
    public static String stageText;
    public static int highlightWidth;
    public static int highlightX;
    public static int itemWidth;
    public static int itemGap;
    public static boolean blinkHidden;
    /**
     * Full-screen size. Each clip that narrows drawing is reset to 0, 0, screenWidth, screenHeight
     * afterwards, so later drawing is not cut off.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int frameDelta;
    static PlayerStats[] actorList;
    public static Sprite[] sprites;
    public static boolean cutscenePlaying;

    private static void drawDialog(int textId, SoundPlayer2 player, int frame, int layout, int altText) {
        sprites2[4].play();
        if (currentText != null && menuState == 2) {
            int lineCount = linesPerPage;
            int firstLine = pageIndex * linesPerPage;
            // Clamps the last page to the lines that remain. For example, with linesPerPage 3,
            // pageIndex 2 and glyphWidths[0] 7, firstLine is 6 and lineCount drops to 1.
            if (firstLine + lineCount > glyphWidths[0]) lineCount = glyphWidths[0] - firstLine;
            int lineStep = itemGap + itemWidth;
            int anchor;
            int highlightTop;
            int textY;
            if (animPhase == 1 && animDone) {
                anchor = 16;
                highlightTop = barDisplay;
                textY = barDisplay;
            } else {
                anchor = 2;
                // Centres the page's lines on y 174. With lineStep 14 and 3 lines: 174 - (14*2>>1)
                // - (14>>1) = 153. The multiply binds before the shift.
                highlightTop = 174 - ((lineStep * (lineCount - 1) >> 1) + (lineStep >> 1));
                textY = 174;
            }
            // Limits text and highlight to the dialog box (x 6..164, y 139..210) until the clip is
            // reset below.
            setClipRect(screenGraphics, 6, 139, 158, 71);
            if (animPhase == 1) {
                screenGraphics.setColor(8836863);
                if (buttonIndex == 0) {
                    if (comboCount >= highlightStart && highlightStart >= 0) {
                        int height = highlightWidth;
                        fillRect(screenGraphics, 6, highlightTop - 0, 158, height);
                    }
                    Sprite topIcon = sprites[9];
                    Graphics topTarget = screenGraphics;
                    int topY = highlightTop + 1 - 0;
                    Graphics topGraphics = topTarget;
                    Sprite topAlias = topIcon;
                    topIcon.draw(topGraphics, 10, 10, topY, 0, 0, 0);
                    Sprite bottomIcon = sprites[9];
                    Graphics bottomTarget = screenGraphics;
                    int bottomY = highlightTop + highlightWidth + 1 - 0;
                    Graphics bottomGraphics = bottomTarget;
                    Sprite bottomAlias = bottomIcon;
                    bottomIcon.draw(bottomGraphics, 11, 10, bottomY, 0, 0, 0);
                } else {
                    if (comboCount >= highlightStart && highlightStart >= 0) {
                        int rectY = highlightTop + highlightWidth - 0;
                        int height = highlightX + 0;
                        fillRect(screenGraphics, 6, rectY, 158, height);
                    }
                    Sprite topIcon = sprites[9];
                    Graphics topTarget = screenGraphics;
                    int topY = highlightTop + 1 - 0;
                    Graphics topGraphics = topTarget;
                    Sprite topAlias = topIcon;
                    topIcon.draw(topGraphics, 11, 10, topY, 0, 0, 0);
                    Sprite bottomIcon = sprites[9];
                    Graphics bottomTarget = screenGraphics;
                    int bottomY = highlightTop + highlightWidth + 1 - 0;
                    Graphics bottomGraphics = bottomTarget;
                    Sprite bottomAlias = bottomIcon;
                    bottomIcon.draw(bottomGraphics, 10, 10, bottomY, 0, 0, 0);
                }
            }
            // 4 | anchor combines LEFT with TOP (16) or VCENTER (2), following the Graphics anchor
            // values, so textY is the top edge when scrolling and the centre otherwise.
            drawFormattedText(sprites[2], screenGraphics, currentText, glyphWidths, textX + 0, textY, pageIndex * linesPerPage, linesPerPage, 4 | anchor, -1, false);
            int clipWidth = screenWidth;
            int clipHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, clipWidth, clipHeight);
            if (stageIndex2 == 15) {
                Sprite hintIcon = sprites[9];
                Graphics hintTarget = screenGraphics;
                // Bit 8 of the millisecond clock alternates frames 40 and 41 every 256 ms to make
                // the hint icon blink.
                int hintFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
                Graphics hintGraphics = hintTarget;
                Sprite hintAlias = hintIcon;
                hintIcon.draw(hintGraphics, hintFrame, 174, 196, 0, 0, 0);
            }
            if (animPhase == 1 && animDone) {
                if (buttonIndex == 1) {
                    SoundPlayer2 upArrow = sprites2[9];
                    int upX = screenWidth >> 1;
                    SoundPlayer2 upAlias = upArrow;
                    upArrow.posX = upX;
                    upAlias.posY = 135;
                    // sprites2[9] is shared by every arrow. A non-zero mode is set only around
                    // play() and put back to 0, so the next user starts from the default.
                    sprites2[9].setMode(3);
                    sprites2[9].play();
                    sprites2[9].setMode(0);
                }
                if (buttonIndex == 0) {
                    SoundPlayer2 downArrow = sprites2[9];
                    int downX = screenWidth >> 1;
                    SoundPlayer2 downAlias = downArrow;
                    downArrow.posX = downX;
                    downAlias.posY = 214;
                    sprites2[9].play();
                }
            }
        }
        if (player != null) {
            int clipWidth = screenWidth;
            // The speaker sprite is clipped to the top 166 rows.
            setClipRect(screenGraphics, 0, 0, clipWidth, 166);
            int transform = 0;
            // Transform 1 is used only for character 1 on stage 15 when textId is 0 or 7. Every
            // other case draws with transform 0.
            if (PlayerStats.characterIndex == 1 && stageIndex2 == 15 && (textId == 7 || textId == 0)) transform = 1;
            SoundPlayer2 speaker = player;
            player.sprite.setFrame(0);
            SoundPlayer2 speakerRef = player;
            Sprite sprite = player.sprite;
            Graphics target = screenGraphics;
            int spriteX = player.posX;
            int spriteY = player.posY - 18;
            int drawTransform = transform;
            int drawY = spriteY;
            int drawX = spriteX;
            int drawFrame = frame;
            Graphics graphics = target;
            Sprite spriteAlias = sprite;
            sprite.draw(graphics, drawFrame, drawX, drawY, drawTransform, 0, 0);
            int fullWidth = screenWidth;
            int fullHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, fullWidth, fullHeight);
            if (menuState == 2 && !inputBusy) {
                // Speaker names are text entries starting at 563, indexed by textId.
                int textIndex = 563 + textId;
                String text = formatText(getText(textIndex));
                String suffix = getText(167);
                if (stageIndex2 == 15 && suffix != null) text = new StringBuffer().append(text).append(suffix).toString();
                drawText(3, 0, text, layout == 15 ? 171 : 5, 147, (layout == 15 ? 8 : 4) | 0x20);
            }
        } else if (menuState == 2) {
            int textIndex = 563 + textId;
            // For textId 14..33, altText 1 picks the entry 36 places further on.
            if (textId > 13 && textId < 34 && altText == 1) textIndex += 36;
            int selectedIndexValue;
            String text = formatText(getText(selectedIndexValue = textIndex));
            String suffix = getText(167);
            if (suffix != null) text = new StringBuffer().append(text).append(suffix).toString();
            drawText(3, 0, text, 5, 147, 36);
            // animPhase 1 leaves actionPressed set after the dialog is drawn. Any other phase
            // clears it.
            if (animPhase == 1) {
                actionPressed = true;
                return;
            }
            actionPressed = false;
        }
    }

    /**
     * Handles input and state for the choice menu. menuState2 is 0 while text is shown, 1 when
     * entering the answer list, 2 while choosing, and 3 when leaving the list. States 1 and 3 last
     * one call and clear stateDone, so the block at the end reloads content.
     */
    private static void updateMenu() {
        if (checkAction(5) || checkAction(11)) {
            actionPressed = true;
            if (menuState2 == 0) {
                menuState2 = 3;
                if (activeCell.getChildCount() > 0) menuState2 = 1;
                else shuffleNeeded = true;
            } else if (menuState2 == 2) {
                int[] scores;
                // evaluateChildren(7) scores every answer, and a negative score for the picked one
                // counts as wrong. Otherwise the pick is weak if any child scores higher (break
                // stops after the first), and best if the loop reaches the last child without
                // finding one.
                if ((scores = activeCell.evaluateChildren(7))[buttonIds[menuCursor]] >= 0) {
                    int childCount = activeCell.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        if (scores[i] > scores[buttonIds[menuCursor]]) {
                            weakChoiceCount++;
                            String string;
                            bonusText = (string = getText(1704)).toUpperCase();
                            break;
                        }
                        if (i == childCount - 1) {
                            bestChoiceCount++;
                            String choiceText;
                            bonusText = (choiceText = getText(1706)).toUpperCase();
                        }
                    }
                } else {
                    wrongChoiceCount++;
                    String string;
                    bonusText = (string = getText(1705)).toUpperCase();
                }
                bonusTimer3 = 1500;
                // Marks the next answer list for a fresh shuffle. Moving the cursor leaves
                // shuffleNeeded alone, so the order stays fixed while choosing.
                shuffleNeeded = true;
                menuState2 = 3;
                activeCell.enterChild(buttonIds[menuCursor]);
            }
        } else if (!checkAction(3) && !checkAction(10)) {
            if (checkAction(4) || checkAction(12)) {
                actionPressed = true;
                if (activeCell.getChildCount() > 0 && menuState2 == 0) menuState2 = 1;
            } else {
                // Moving up scrolls the list down by one row (lineHeight + 6) only when it is
                // taller than its window (animDone). barTarget never goes past 98, the list's top
                // position.
                if (menuCursor > 0 && (checkAction(1) || checkAction(8))) {
                    actionPressed = true;
                    if (!inputLocked && menuState2 == 2) {
                        menuCursor--;
                        activeCell.selectChild(buttonIds[menuCursor]);
                        if (animDone) {
                            // The step reads Sprite.lineHeight right after printText of this row's
                            // label, so the printText call must stay before the step.
                            String string = formatText(lookupName(recordScores[buttonIds[menuCursor]]));
                            String wrapped = wrapText(sprites[1], string, screenWidth - 15 - 25);
                            printText(sprites[1], wrapped);
                            barTarget += Sprite.lineHeight + 6;
                            animTime = 0;
                            if (barTarget > 98) barTarget = 98;
                        }
                    }
                } else if (menuCursor < activeCell.getChildCount() - 1 && (checkAction(2) || checkAction(14))) {
                    actionPressed = true;
                    if (!inputLocked && menuState2 == 2) {
                        menuCursor++;
                        activeCell.selectChild(buttonIds[menuCursor]);
                        if (animDone) {
                            // Moving down scrolls by the height of the row just left (menuCursor -
                            // 1). No lower clamp is applied here.
                            String string = formatText(lookupName(recordScores[buttonIds[menuCursor - 1]]));
                            String wrapped = wrapText(sprites[1], string, screenWidth - 15 - 25);
                            printText(sprites[1], wrapped);
                            barTarget -= Sprite.lineHeight + 6;
                            animTime = 0;
                        }
                    }
                }
            }
        } else {
            // Keys 3 and 10 leave the answer list through state 3.
            actionPressed = true;
            if (menuState2 == 2) menuState2 = 3;
        }
        if (menuState2 == 0) {
            sprites2[9].setPosition(frameDelta);
            cursorY -= frameDelta;
            if (cursorY < 0) cursorY = 0;
        } else if (menuState2 == 1) {
            menuState2 = 2;
            // cursorY counts down by frameDelta from 2000. drawMenu shows the blinking prompt only
            // once it reaches 0.
            cursorY = 2000;
            barTarget = 98;
            barDisplay = 98;
            stateDone = false;
            gcRequested = true;
            menuCursor = 0;
        } else if (menuState2 == 2) {
            sprites2[9].setPosition(frameDelta);
            cursorY -= frameDelta;
            if (cursorY < 0) cursorY = 0;
            if (animDone) {
                barDisplay = barTarget;
                if (barDisplay != barTarget) {
                    animTime += frameDelta;
                    if (animTime > 1000) animTime = 1000;
                    else actionPressed = true;
                    int direction = barTarget - barDisplay < 0 ? -1 : 1;
                    int time = animTime;
                    int scaled = time << 8;
                    time = 1000;
                    int step = roundToPixel(scaled / time * (barTarget - barDisplay));
                    barDisplay += step != 0 ? step : direction;
                    if (direction != (barTarget - barDisplay < 0 ? -1 : 1)) barDisplay = barTarget;
                }
            }
        } else if (menuState2 == 3) {
            menuState2 = 0;
            cursorY = 2000;
            stateDone = false;
            gcRequested = true;
        }
        // Content is rebuilt once after each state change that clears stateDone, not every frame.
        if (!stateDone) {
            boolean bool;
            // A script that has stopped and offers no choices ends the stage. Stage 22 returns to
            // scene 0. Otherwise screen 8 opens, with music 5 when coins reach coinGoal and 4 when
            // they do not.
            if (!(bool = activeCell.isRunning()) && activeCell.getChildCount() <= 0) {
                if (stageIndex2 == 22) {
                    busy2 = false;
                    setScene(0);
                } else {
                    cutscenePlaying = true;
                    setScreen(8);
                    if (PlayerStats.coins >= PlayerStats.coinGoal) {
                        playMusic(5, false);
                        activeCell = null;
                    } else playMusic(4, false);
                }
            } else {
                if (menuState2 != 0 && menuState2 != 3) {
                    if (menuState2 == 2 || menuState2 == 1) {
                        stageText = formatText(lookupName(activeCell.getSlot(21)));
                        recordScores = activeCell.evaluateChildren(4);
                        int count = activeCell.getChildCount();
                        if (shuffleNeeded && count > 0) {
                            int swapped = 0;
                            shuffleNeeded = false;
                            // Resets buttonIds to identity, then swaps each slot with a random
                            // one. buttonIds maps display row to child index.
                            for (int index = 0; index < count; index++) buttonIds[index] = index;
                            // shuffle the answer order
                            for (int index = 0; index < count; index++) {
                                int swapIndex;
                                swapped = buttonIds[swapIndex = randomRange(0, count)];
                                buttonIds[swapIndex] = buttonIds[index];
                                buttonIds[index] = swapped;
                            }
                        }
                        Image image = null;
                        barTotal = 0;
                        // barTotal is the list height: each row's line height plus a 6 px gap
                        // between rows but not after the last. Three rows of 12 give 36 + 12 = 48.
                        for (int index = 0; index < count; index++) {
                            String string;
                            String label = formatText(string = lookupName(recordScores[buttonIds[index]]));
                            String wrapped = wrapText(sprites[1], label, screenWidth - 15 - 25);
                            printText(sprites[1], wrapped);
                            barTotal += Sprite.lineHeight;
                            if (index != count - 1) barTotal += 6;
                        }
                        // The list window is y 98..188, 90 px. A taller list scrolls (animDone). A
                        // shorter one is centred: with barTotal 48, barDisplay moves by (90-48)>>1
                        // = 21, from 98 to 119.
                        if (98 + barTotal > 188) animDone = true;
                        else {
                            animDone = false;
                            barDisplay += 90 - barTotal >> 1;
                        }
                        activeCell.selectChild(buttonIds[menuCursor]);
                    }
                } else {
                    if (!moveQueued && bool) {
                        // Resets the recorded extremes so only values from the runs below decide
                        // the check.
                        ScriptMachine.maxRecorded = Integer.MIN_VALUE;
                        ScriptMachine.minRecorded = Integer.MAX_VALUE;
                        activeCell.run(0, PlayerStats.coins);
                        activeCell.run(0, 7, activeCell.scriptTarget, false);
                        // When the highest recorded value stays under coinGoal, coins reset to 0
                        // and the script jumps to section recordBase + 1. moveQueued keeps this
                        // check from running again.
                        if (ScriptMachine.maxRecorded < PlayerStats.coinGoal) {
                            PlayerStats.coins = 0;
                            moveQueued = true;
                            String string;
                            bonusText = (string = getText(1707)).toUpperCase();
                            activeCell.nextSection = recordBase + 1;
                            activeCell.enterSection(recordBase + 1);
                            bool = activeCell.isRunning();
                        } else bool = false;
                    }
                    // Moves the script forward only when it is not running.
                    if (!bool) activeCell.advance();
                    stageText = formatText(lookupName(activeCell.getSlot(21)));
                    currentText = lookupName(activeCell.getResult());
                    currentText = formatText(currentText);
                }
                // lastRecord chooses the portrait frame pair in drawMenu.
                lastRecord = activeCell.getSlot(13);
            }
            stateDone = true;
        }
    }

    /**
     * Draws the portrait, the title and either the text page (state 0) or the answer list (state
     * 2). State 1 draws nothing.
     */
    private static void drawMenu() {
        int slot = activeCell.getSlotAt(17, PlayerStats.characterIndex);
        int baseFrame = lastRecord == 0 ? 0 : 2;
        // Portrait frame is 0..3: base 0 or 2 from lastRecord, plus 1 when slot holds neither 99
        // nor emptyValue.
        int frameOffset = slot != 99 && slot != emptyValue ? 1 : 0;
        Sprite portrait = sprites[21];
        Graphics portraitTarget = screenGraphics;
        int portraitX = screenWidth >> 1;
        int portraitY = (screenHeight >> 1) - 20 + 0;
        int drawX = portraitX;
        int portraitFrame = baseFrame + frameOffset;
        Graphics graphics = portraitTarget;
        Sprite portraitAlias = portrait;
        portrait.draw(graphics, portraitFrame, drawX, portraitY, 0, 0, 0);
        // activeIndex takes slot when it is unset (-1), or when both the old value and slot are
        // the 99/emptyValue markers.
        if (activeIndex == -1 || (activeIndex == 99 || activeIndex == emptyValue) && (slot == 99 || slot == emptyValue)) activeIndex = slot;
        int slotValue = activeCell.getSlotAt(17, PlayerStats.characterIndex);
        String string = getText(167);
        Sprite titleFont;
        (titleFont = sprites[3]).wrapEnabled = false;
        screenGraphics.setColor(16777215);
        // Values over 90, which include the 99 marker, fall back to text 570 for character 0 and
        // 563 for others. Otherwise the title is entry 563 + slotValue.
        if (slotValue > 90) {
            Image image = null;
            String title;
            if (PlayerStats.characterIndex == 0) title = formatText(getText(570));
            else title = formatText(getText(563));
            if (string != null) title = new StringBuffer().append(title).append(string).toString();
            Sprite titleSprite = sprites[3];
            String titleText = title;
            Sprite titleAlias = titleSprite;
            titleSprite.setText(titleText, null);
            drawText(3, 3, title, 8, 92, 36);
        } else {
            String title;
            title = formatText(getText(563 + slotValue));
            if (string != null) title = new StringBuffer().append(title).append(string).toString();
            Sprite titleSprite = sprites[3];
            String titleText = title;
            Sprite titleAlias = titleSprite;
            titleSprite.setText(titleText, null);
            drawText(3, 3, title, 8, 92, 36);
        }
        Sprite bodyFont;
        (bodyFont = sprites[1]).wrapEnabled = false;
        if (menuState2 == 0) {
            setClipRect(screenGraphics, 8, 108, 164, 138);
            if (currentText != null) {
                actionPressed = false;
                drawText(1, 0, wrapText(sprites[1], currentText, screenWidth - 50), (screenWidth >> 1) - 0, 155, 3);
            }
            int clipWidth = screenWidth;
            int clipHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, clipWidth, clipHeight);
            if (activeCell.getChildCount() > 0) {
                SoundPlayer2 arrow = sprites2[9];
                int arrowX = screenWidth - 16;
                int arrowY = screenHeight - 10 - 0;
                int posX = arrowX;
                SoundPlayer2 arrowAlias = arrow;
                arrow.posX = posX;
                arrowAlias.posY = arrowY;
                sprites2[9].setMode(7);
                sprites2[9].play();
                sprites2[9].setMode(0);
            }
            // The prompt blinks every 256 ms, only after cursorY has counted down to 0 and while
            // blinkHidden is false.
            if (cursorY <= 0 && (System.currentTimeMillis() & 0x100L) != 0L && !blinkHidden) drawText(1, 0, getText(38), screenWidth >> 1, 199, 3);
            gcRequested = false;
        } else if (menuState2 == 1) {
        } else if (menuState2 == 2) {
            screenGraphics.setColor(0);
            int rowY = barDisplay;
            int offset = 0;
            int listClipWidth = screenWidth;
            // Clips the list to y 95..188. This matches the window 98..188 plus the 3 px the
            // highlight extends above a row.
            setClipRect(screenGraphics, 0, 95, listClipWidth, 93);
            if (recordScores != null) {
                for (int row = 0; row < activeCell.getChildCount(); row++) {
                    String name;
                    String label = formatText(name = lookupName(recordScores[buttonIds[row]]));
                    String wrapped = wrapText(sprites[1], label, screenWidth - 15 - 25);
                    printText(sprites[1], wrapped);
                    int lineHeight = Sprite.lineHeight;
                    if (row == menuCursor) {
                        screenGraphics.setColor(8836863);
                        // The highlight starts 3 px above the row and is lineHeight + 5 tall,
                        // inside the 6 px row step.
                        fillRect(screenGraphics, 8, rowY - 3, 164, lineHeight + 5);
                        drawText(1, 1, wrapped, 25, rowY, 20);
                        Sprite marker = sprites[9];
                        Graphics markerTarget = screenGraphics;
                        int markerY = rowY + 5 - 3;
                        Graphics markerGraphics = markerTarget;
                        Sprite markerAlias = marker;
                        marker.draw(markerGraphics, 10, 15, markerY, 0, 0, 0);
                    } else {
                        drawText(1, 0, wrapped, 25, rowY, 20);
                        Sprite marker = sprites[9];
                        Graphics markerTarget = screenGraphics;
                        int markerY = rowY + 5 - 3;
                        Graphics markerGraphics = markerTarget;
                        Sprite markerAlias = marker;
                        marker.draw(markerGraphics, 11, 15, markerY, 0, 0, 0);
                    }
                    // The row step must match barTotal's lineHeight + 6, or the centring and
                    // scroll limits will not line up with what is drawn.
                    rowY += lineHeight + 6;
                }
            }
            int fullWidth = screenWidth;
            int fullHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, fullWidth, fullHeight);
            if (animDone) {
                // Separator lines and scroll arrows appear only when the list is taller than its
                // window.
                drawLine(32, 94, 149, 94);
                drawLine(32, 188, 149, 188);
                // Each arrow shows only when there are more answers in that direction.
                if (menuCursor > 0) {
                    SoundPlayer2 upArrow;
                    (upArrow = sprites2[9]).posX = 167;
                    upArrow.posY = 93;
                    sprites2[9].setMode(3);
                    sprites2[9].play();
                    sprites2[9].setMode(0);
                }
                if (menuCursor < activeCell.getChildCount() - 1) {
                    SoundPlayer2 downArrow;
                    (downArrow = sprites2[9]).posX = 167;
                    downArrow.posY = 193;
                    sprites2[9].play();
                }
            }
            // The back arrow is drawn in every state 2 frame.
            SoundPlayer2 backArrow = sprites2[9];
            int backY = screenHeight - 10;
            SoundPlayer2 backAlias = backArrow;
            backArrow.posX = 16;
            backAlias.posY = backY;
            sprites2[9].setMode(5);
            sprites2[9].play();
            sprites2[9].setMode(0);
            actionPressed = false;
            gcRequested = false;
        }
    }
}
