import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int tick;
    public static boolean inputConsumed;
    public static final int[][] layoutTable;
    public static final int[][] offsetTable;
    public static final int[] colorTable;
    public static int nextState;
    public static int nextSubState;
    public static byte[] saveData;
    public static int saveSize;
    public static int[] saveSlots;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int[] layerOffsets;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int targetX;
    public static int targetY;
    static int soundId;
    static int soundVolume;
    public static final int[] keyCodes;
    public static AnimPlayer[] animations;
    public static int panelY;
    public static int panelTime;
    public static int panelCounter;
    public static boolean animationReset;
    static int loadStep;
    static byte[] loadBuffer;
    static int loadTotal;
    public static byte[] mapData;
    static byte[] scriptData;
    static long[] timestamps;
    static int scriptPos;
    static int scriptRemaining;
    static PlayerStats[] actors;
    static PlayerStats[] spareActors;
    static Scene[] scenes;
    static PlayerStats player;
    static int messageCount;
    static int activeMessage;
    static int[][] messageWindows;
    public static int dialogPages;
    public static int dialogPage;
    public static int dialogPhase;
    public static int dialogX;
    public static int dialogY;
    public static boolean dialogShown;
    public static int selectionKind;
    public static int selectionValue;
    public static Scene currentScene;
    public static int dialogStyle;
    public static boolean panelActive;
    public static boolean needsReload;
    public static boolean needsRedraw;
    public static int unlockedFlags;
    public static boolean cameraFree;
    public static int cameraX;
    public static int cameraY;
    public static int notificationTimer;
    public static String notificationText;
    public static Image[] images;
    public static SpriteSheet[] sheets;
    public static int fadeLevel;
    public static int levelVisits;
    public static boolean subAreaActive;
    public static int chapterIndex;
    public static boolean menuLocked;
    public static boolean specialMode;
    public static int menuState;
    public static boolean rewardShown;
    public static int subAreaEntry;
    public static int subAreaId;
    public static int levelCounter;
    public static int[] variables;
    public static int maxProgress;
    public static boolean menuOpen;
    public static int currentLevel;
    public static int currentArea;
    public static int sceneMode;
    public static boolean transitionsBlocked;
    public static boolean levelEntered;
    public static boolean areaChanged;
    public static boolean animationPending;
    public static int[] followers;
    public static short[] paletteBackup;
    public static Graphics screenGraphics = null;
    static int frameDelta;

    private static void setEntityState(int actorIndex, int state) {
        // A negative state is ignored. The param index depends on kind: 53 uses 3, 54 and 55 use
        // 2, and other kinds are untouched.
        if (actorIndex >= 0 && state >= 0) {
            switch (actors[actorIndex].kind) {
                case 53:
                    actors[actorIndex].params[3] = state;
                    return;
                case 54:
                    actors[actorIndex].params[2] = state;
                    return;
                case 55:
                    actors[actorIndex].params[2] = state;
                    break;
                default:
                    break;
            }
        }
    }

    private static void setEntityValue(int actorIndex, int value) {
        if (actorIndex >= 0) {
            switch (actors[actorIndex].kind) {
                case 53:
                    actors[actorIndex].params[0] = value;
                    return;
                case 54:
                    // For kind 54 a value of 1 finishes the actor instead of being stored.
                    if (value == 1) {
                        PlayerStats.finishActor(actors[actorIndex]);
                        return;
                    }
                    actors[actorIndex].params[0] = value;
                    return;
                case 55:
                    actors[actorIndex].params[0] = value;
                    return;
                case 56:
                    actors[actorIndex].params[0] = value;
                    break;
                default:
                    break;
            }
        }
    }

    private static void moveActor(int actorId, int x, int y, int duration, int immediate) {
        if (immediate == 1) {
            PlayerStats actor;
            if ((actor = PlayerStats.findActor(actorId)) == null) {
                return;
            }
            // The grid entry is cleared at the old position and re-added after the move, so it
            // always matches posX/posY. Kind 4 uses updateGrid for both steps.
            if (actor.kind == 4) {
                updateGrid(actor, 1);
            } else {
                removeFromGrid(actor);
            }
            // positions are stored in 8.8 fixed point
            actor.posX = x << 8;
            actor.posY = y << 8;
            if (actor.kind == 4) {
                updateGrid(actor, 0);
            } else {
                addToGrid(actor);
            }
            PlayerStats.updateActor(actor);
            return;
        }
        // A non-immediate move is queued as command 115 to run over duration.
        dispatchCommand(115, actorId, x, y, duration);
    }

    private static void raiseProgress(int progress) {
        // maxProgress only grows. Smaller values are ignored.
        if (maxProgress > progress) {
            return;
        }
        maxProgress = progress;
    }

    private static void updateActiveMessage(int mode, int first, int second, int flags) {
        if (mode == 1) {
            messageWindows[activeMessage][2] = first;
            messageWindows[activeMessage][3] = second;
            messageWindows[activeMessage][5] = flags;
            refreshMessages();
            return;
        }
        // Any mode other than 1 only sets the flags column to 1.
        messageWindows[activeMessage][5] = 1;
    }

    private static void changeVariable(int index, int operation, int value) {
        int result = variables[index];
        // An unknown operation leaves the variable unchanged.
        switch (operation) {
            case 0:
                result = value;
                break;
            case 1:
                result += value;
                break;
            case 2:
                result -= value;
                break;
            default:
                break;
        }
        variables[index] = result;
        // Only a direct assignment of 0 or 1 to variable 7 switches specialMode. Adding to it does
        // not.
        if (index == 7 && operation == 0) {
            if (value == 1) {
                specialMode = true;
                return;
            }
            if (value == 0) {
                specialMode = false;
            }
        }
    }

    private static void queueNotice(int id) {
        dispatchCommand(125, id, -1, -1, -1);
    }

    private static void addMessageWindow(int id, int focus, int firstA, int firstB, int firstArea, int flags,
            int secondA, int secondB, int secondArea, int thirdA, int thirdB, int thirdArea, int fourthA,
            int fourthB, int fourthArea, int fifthA, int fifthB, int fifthArea) {
        // At most two windows are open across three slots, so this loop always finds a free slot
        // while messageCount matches the used slots.
        if (messageCount >= 2) {
            return;
        }
        int slot;
        for (slot = 0; slot < 3 && messageWindows[slot][0] != -1; slot++) {}
        // a negative area means the current one
        if (firstArea < 0) {
            firstArea = currentArea;
        }
        if (secondArea < 0) {
            secondArea = currentArea;
        }
        if (thirdArea < 0) {
            thirdArea = currentArea;
        }
        if (fourthArea < 0) {
            fourthArea = currentArea;
        }
        if (fifthArea < 0) {
            fifthArea = currentArea;
        }
        messageCount++;
        // Row layout: 0 id, 1 focus, 2-5 first entry with flags, then three columns per entry from
        // 6 (second 6-8 up to fifth 15-17).
        messageWindows[slot][0] = id;
        messageWindows[slot][1] = focus;
        messageWindows[slot][2] = firstA;
        messageWindows[slot][3] = firstB;
        messageWindows[slot][4] = firstArea;
        messageWindows[slot][5] = flags;
        messageWindows[slot][6] = secondA;
        messageWindows[slot][7] = secondB;
        messageWindows[slot][8] = secondArea;
        messageWindows[slot][9] = thirdA;
        messageWindows[slot][10] = thirdB;
        messageWindows[slot][11] = thirdArea;
        messageWindows[slot][12] = fourthA;
        messageWindows[slot][13] = fourthB;
        messageWindows[slot][14] = fourthArea;
        messageWindows[slot][15] = fifthA;
        messageWindows[slot][16] = fifthB;
        messageWindows[slot][17] = fifthArea;
        // A focus of -1 counts as focused. A focused window closes the previously active one and
        // takes its place.
        if (focus == -1) {
            focus = 1;
        }
        if (focus == 1) {
            if (activeMessage >= 0) {
                removeWindow(-1, activeMessage);
            }
            activeMessage = slot;
        }
        PlayerStats.messageTimer = 150;
        PlayerStats.messageDirty = true;
        refreshMessages();
    }

    private static void closeWindow(int id) {
        removeWindow(id, -1);
    }

    private static void removeWindow(int id, int slot) {
        if (messageCount > 0) {
            // A slot of -1 means find it by id. Nothing happens if no window is open or the id is
            // absent.
            if (slot == -1) {
                for (int i = 0; i < 3; i++) {
                    if (messageWindows[i][0] == id) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot == -1) {
                return;
            }
            messageCount--;
            messageWindows[slot][0] = -1;
            if (activeMessage == slot) {
                activeMessage = -1;
            }
        }
    }

    private static void clearMessageEntry(int id, int entry, int clear) {
        if (messageCount > 0) {
            for (int slot = 0; slot < 3; slot++) {
                if (messageWindows[slot][0] == id) {
                    int column = 2;
                    if (entry > 0) {
                        // Entry 0 is column 2. Entry n from 1 is column 6 + 3(n - 1), so entry 4
                        // is column 15.
                        column = 6 + 3 * (entry - 1);
                    }
                    if (clear == 1) {
                        messageWindows[slot][column] = -1;
                    }
                    // the window closes once every entry is cleared
                    if (messageWindows[slot][2] == -1 && messageWindows[slot][6] == -1
                            && messageWindows[slot][9] == -1 && messageWindows[slot][12] == -1
                            && messageWindows[slot][15] == -1) {
                        removeWindow(id, slot);
                    }
                    PlayerStats.messageTimer = 150;
                    PlayerStats.messageDirty = true;
                    refreshMessages();
                    return;
                }
            }
        }
    }

    static void changeLevel(int area, int entryX, int entryY, int level, int subArea, int subAreaStart) {
        PlayerStats.entryX = entryX;
        PlayerStats.entryY = entryY;
        levelEntered = false;
        areaChanged = false;
        subAreaActive = false;
        // While transitionsBlocked is set, a level or sub-area change goes to state 2/6 instead.
        // Entry position and the three flags above are still reset.
        if (transitionsBlocked && (level != -1 || subArea > 0)) {
            nextState = 2;
            nextSubState = 6;
            enterScreen(4);
            return;
        }
        if (level != -1) {
            PlayerStats.clearActors();
            needsReload = true;
            if (area != -1) {
                currentArea = area;
            }
            currentLevel = level;
            levelVisits++;
            // levelVisits never rests at 2: the second visit jumps straight to 3.
            if (levelVisits == 2) {
                levelVisits = 3;
            }
            resetLevelState();
            resetScreen();
            maxProgress = 0;
            levelCounter = 0;
            levelEntered = true;
            areaChanged = true;
            prepareLevel(false);
            PlayerStats.resetView();
            PlayerStats.addCharacter(0);
            // Only one extra character is added, with bit 0 taking priority over bit 13 (0x2000),
            // then bit 3.
            if ((unlockedFlags & 1) == 1) {
                PlayerStats.addCharacter(4);
            } else if ((unlockedFlags & 0x2000) == 8192) {
                PlayerStats.addCharacter(5);
            } else if ((unlockedFlags & 8) == 8) {
                PlayerStats.addCharacter(2);
            }
            applyLevelChange();
            nextState = 4;
            nextSubState = 15;
            enterScreen(4);
            return;
        }
        if (subArea > 0) {
            levelVisits++;
            PlayerStats.clearActors();
            prepareLevel(true);
            areaChanged = true;
            subAreaActive = true;
            subAreaId = subArea;
            subAreaEntry = subAreaStart;
            needsReload = true;
            resetScreen();
            menuState = 0;
            setMenuState(0);
            needsRedraw = true;
            currentArea = area;
            switch (currentLevel) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Levels 11 to 15 map to chapters 0 to 4. Other levels keep the previous
                    // chapterIndex.
                    chapterIndex = currentLevel - 11;
                    break;
                default:
                    break;
            }
            applyLevelChange();
            return;
        }
        if (currentArea != area) {
            areaChanged = true;
            needsReload = true;
            currentArea = area;
            needsRedraw = true;
            nextState = 4;
            nextSubState = 15;
            applyLevelChange();
            enterScreen(4);
            return;
        }
        // Reached only when the area is unchanged, with no level or sub-area change.
        if (currentArea == area) {
            switchMode(0, 6);
        }
    }

    private static void setOutfit(int actorId, int outfit, int group, int variant, boolean unlockOnly) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null) {
            int slot = PlayerStats.findSlot(actor.characterIndex, outfit);
            int variantSlot = PlayerStats.findVariant(group, variant);
            // unlockOnly only marks ownership and leaves the actor's look unchanged.
            if (unlockOnly) {
                PlayerStats.slotOwned[actor.characterIndex][slot] = true;
                if (variantSlot != -1) {
                    PlayerStats.variantOwned[group][variantSlot] = true;
                    return;
                }
            } else if (actor.kind == 4) {
                actor.params[1] = slot;
                actor.category = group;
                if (variantSlot >= 0) {
                    actor.params[4] = variantSlot;
                    return;
                }
            } else if (actor.kind == 15) {
                actor.params[1] = slot;
                // Sprites are reapplied only when a refresh is pending, and both preview flags are
                // cleared afterwards.
                if (PlayerStats.refreshPending) {
                    actor.animation.setSprites(PlayerStats.characterSprites[actor.characterIndex]);
                    PlayerStats.applyAnimation(actor.animation);
                    PlayerStats.setActorMode(0, actor);
                }
                PlayerStats.previewActive = false;
                PlayerStats.refreshPending = false;
                if (variantSlot >= 0) {
                    actor.params[4] = variantSlot;
                }
            }
        }
    }

    private static void setDoorState(int doorId, int state) {
        PlayerStats door;
        if ((door = PlayerStats.findActor(doorId)) == null) {
            new StringBuffer().append("Script_ActionSF_SetDoorState: No door with id (").append(doorId).append(")");
            return;
        }
        door.params[2] = state;
    }

    private static void unlockFlag(int flag) {
        if (PlayerStats.flagState(flag) == 1) {
            return;
        }
        // The flag is a bit number: flag 3 sets bit 8. Its name text is 1224 + flag * 2, so 1230
        // for flag 3.
        unlockedFlags |= 1 << flag;
        notificationText = formatText(new StringBuffer().append(getText(1267)).append(getText(1224 + flag * 2)).toString());
        notificationTimer = 0;
    }

    private static void activateSwitch(int actorId) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null && actor.kind == 26) {
            activateActor(actor);
        }
    }

    private static void setFollower(int actorId, int add) {
        for (int i = 0; i < 5; i++) {
            // Adding takes the first free of five slots. It does not check for an existing entry,
            // and nothing is added when all are full.
            if (followers[i] == -1 && add == 1) {
                followers[i] = actorId;
                PlayerStats actor;
                if ((actor = PlayerStats.findActor(actorId)) != null && actor.kind == 4) {
                    actor.params[23] = 1;
                }
                return;
            }
            // Removal keeps scanning, so every slot holding this id is cleared.
            if (followers[i] == actorId && add == 0) {
                followers[i] = -1;
                PlayerStats actor;
                if ((actor = PlayerStats.findActor(actorId)) != null && actor.kind == 4) {
                    actor.params[23] = 0;
                }
            }
        }
    }

    private static void setCamera(int x, int y, int release) {
        // A release of 1 hands the camera back and ignores x and y.
        if (release == 1) {
            cameraFree = false;
            return;
        }
        cameraFree = true;
        cameraX = x << 8;
        cameraY = y << 8;
    }

    private static void setSceneMode(int mode) {
        sceneMode = mode;
    }

    private static void playActorAnimation(int actorId, int animation) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null && actor.animation != null) {
            actor.animation.playAnimation(animation, 1, true);
            // animationPending is raised only for the player or kind 17, and isActorAnimationDone
            // clears it.
            if (actor == player) {
                animationPending = true;
                return;
            }
            if (actor.kind == 17) {
                animationPending = true;
            }
        }
    }

    private static boolean isActorAnimationDone(int actorId) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null && actor.animation != null) {
            if (actor.animation.isFinished()) {
                animationPending = false;
                return true;
            }
            return false;
        }
        return false;
    }

    private static void showOutfitPanel(int actorId, int animation) {
        openPanel(actorId, animation, false);
    }

    private static void openPanel(int actorId, int animation, boolean preview) {
        // The panel slides from -93 down to 93. In preview mode it starts at 279, and the slide
        // only clamps there.
        panelY = -93;
        panelTime = 0;
        panelCounter = 0;
        if (!preview) {
            // Without preview the actor must exist, since its characterIndex is read directly.
            PlayerStats actor = PlayerStats.findActor(actorId);
            animations[19] = new AnimPlayer(PlayerStats.characterSprites[actor.characterIndex], 153, 60);
            animations[19].setAnimation(animation, -1);
            loadPanelCategory(actor.category);
            panelActive = true;
            return;
        }
        startPanel(-4, -1, false);
        panelY = 279;
    }

    private static boolean updateOutfitPanel() {
        return updatePanel(false);
    }

    private static boolean updatePanel(boolean preview) {
        if (!preview) {
            animations[19].update(frameDelta);
        }
        if (panelY != 93) {
            panelTime += frameDelta;
            // (panelTime << 8) / 800 is the elapsed part of 800 in 8.8 fixed point, and 186 is the
            // travel from -93 to 93. At panelTime 400 this gives 128 * 186 = 23808 before
            // scaleStep.
            int step = scaleStep((panelTime << 8) / 800 * 186);
            if (panelY < 93) {
                panelY += step;
                // Clamping to exactly 93 ends the slide, because the block above is skipped once
                // panelY equals 93.
                if (panelTime > 800 || panelY > 93) {
                    panelY = 93;
                }
            } else if (panelY > 93) {
                panelY += step;
                if (panelTime > 800 || panelY > 279) {
                    panelY = 279;
                }
            }
        }
        // Confirm counts only while the panel rests at 93 or 279. The first press moves drawPanel
        // to its second page and the second press closes the panel.
        if ((isKeyPressed(5) || isKeyPressed(11)) && (panelY == 279 || panelY == 93)) {
            panelCounter++;
            if (panelCounter >= 2) {
                if (!preview) {
                    animations[19] = null;
                }
                panelActive = false;
                return true;
            }
        }
        return false;
    }

    private static void drawOutfitPanel(int actorId) {
        drawPanel(actorId, false);
    }

    private static void drawPanel(int id, boolean preview) {
        PlayerStats actor = null;
        if (!preview) {
            actor = PlayerStats.findActor(id);
        }
        int halfLine = sheets[2].lineHeight >> 1;
        int category;
        // Category 13 reuses the texts of category 12.
        if ((category = preview ? id : actor.category) == 13) {
            category--;
        }
        sheets[9].drawFrame(screenGraphics, 150, 88, 110, 0, 0, 0);
        if (!preview) {
            animations[19].sheet.setPalette(PlayerStats.slotPalette(actor.characterIndex, actor.params[1]));
            animations[19].sheet.paletteIndex = actor.params[1];
            animations[19].draw();
        }
        drawText(3, 0, getText(1128 + category * 7).replace(' ', '\n').toUpperCase(), 28, 24, 6);
        int y = 58;
        for (int row = 0; row < 7; row++) {
            // the first page shows rows 1-3, the second rows 4-6
            if ((panelCounter != 0 || row >= 1 && row <= 3) && (panelCounter != 1 || row >= 4 && row <= 6)) {
                String label = getText(1121 + row);
                sheets[2].measure(label, null);
                drawText(2, 4, label, 93, y, 17);
                int markerY = y + halfLine - 3 + 1;
                sheets[9].drawFrame(screenGraphics, 59, Math.max(35, 93 - (SpriteSheet.textWidth >> 1) - 20), markerY, 0, 0, 0);
                sheets[9].drawFrame(screenGraphics, 59, Math.min(212, 93 + (SpriteSheet.textWidth >> 1) + 20), markerY, 0, 0, 0);
                int textY = y + 17;
                // Row texts for a category sit at 1128 + category * 7 + row. For category 2, row 3
                // is text 1145.
                String description = getText(1128 + row + category * 7);
                // The shared palette is saved before setPalette(4) and restored after drawing, so
                // the colour change applies only to this text.
                try {
                    copyArray(SpriteSheet.palette, 0, paletteBackup, 0, 1000);
                } catch (Exception e) {}
                short[] lines = wrapText(sheets[2], description, 136, 85);
                sheets[2].setPalette(4);
                drawWrappedText(sheets[2], screenGraphics, description, lines, 93, textY, 0, 10, 17, -1, false);
                try {
                    copyArray(paletteBackup, 0, SpriteSheet.palette, 0, 1000);
                } catch (Exception e) {}
                sheets[2].measure(fitText(sheets[2], description, 136), null);
                // The text height is rounded down to a multiple of 18 and one 18-pixel line is
                // added. A height of 40 advances y by 54.
                y = textY + (SpriteSheet.textHeight / 18 * 18 + 18);
            }
        }
        // blinking prompt
        int promptFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
        sheets[9].drawFrame(screenGraphics, promptFrame, 160, 202, 0, 0, 0);
    }

    static void startDialog(int textId, int actorId, int first, int second) {
        // An actorId of -2 stands for the player.
        if (actorId == -2) {
            actorId = player.actorId;
        }
        dialogStyle = 3;
        dialogX = 6;
        dialogY = 158;
        dialogShown = false;
        dispatchCommand(103, textId, actorId, first, second);
    }

    private static boolean advanceDialog(int actorId, int animation) {
        if (actorId == -2) {
            actorId = player.actorId;
        }
        return stepDialog(actorId, animation, false);
    }

    private static boolean stepDialog(int actorId, int animation, boolean skipLookahead) {
        if (actorId == -2) {
            actorId = player.actorId;
        }
        if (!isKeyPressed(5) && !isKeyPressed(11)) {
            if (dialogPhase == 0) {
                if (animation != -1) {
                    PlayerStats.findActor(actorId).animation.setAnimation(animation, -1);
                }
                return true;
            }
            if (dialogPhase == 2) {
                return false;
            }
        } else {
            inputConsumed = true;
            // A confirm press turns the page first. Only on the last page does it reach the
            // lookahead or the phase change.
            if (dialogPage != dialogPages - 1) {
                dialogPage++;
                return false;
            }
            if (scriptRemaining - 1 > 0 && !skipLookahead) {
                // peek at the next script command
                int next = scriptPos + (2 + (scriptData[scriptPos + 1] << 1));
                int opcode;
                // When the next command is opcode 151, 160 or 164 and dialogPhase is 2, this
                // returns true and leaves dialogPhase at 2.
                if (((opcode = scriptData[next + 0] & 0xff) == 151 || opcode == 160 || opcode == 164) && dialogPhase == 2) {
                    if (animation != -1) {
                        PlayerStats.findActor(actorId).animation.setAnimation(animation, -1);
                    }
                    return true;
                }
            }
            if (dialogPhase == 2) {
                setInputMode(-1);
                dialogPhase = 1;
                if (animation != -1) {
                    PlayerStats.findActor(actorId).animation.setAnimation(animation, -1);
                }
                return false;
            }
        }
        return false;
    }

    private static void startReward(int character) {
        setInputMode(7);
        PlayerStats.addCharacter(character);
        PlayerStats.setActorMode(0, player);
        PlayerStats.effectTimer = 500;
        fadeLevel = 0;
        rewardShown = true;
        animations[0].setAnimation(16, 1);
        AnimPlayer anim = animations[0];
        anim.x = 88;
        anim.y = 48;
    }

    private static boolean updateReward() {
        // Multiplication binds before the shift: a frameDelta of 50 adds 5000 >> 10 = 4. About 100
        // is added per 1024 time units, capped at 100.
        fadeLevel += frameDelta * 100 >> 10;
        if (fadeLevel > 100) {
            fadeLevel = 100;
        }
        // The animation is read before update, so a confirm press counts only if animation 16 was
        // already playing at the start of this frame and has finished.
        int current = animations[0].animation;
        if (animationReset) {
            animations[0].setAnimation(16, 1);
            AnimPlayer anim = animations[0];
            anim.x = 88;
            anim.y = 48;
        }
        animations[0].update(frameDelta);
        if (!isKeyPressed(5) && !isKeyPressed(11) || current != 16 || !animations[0].isFinished()) {
            return false;
        }
        // Even after confirmation the reward stays open until effectTimer has run out.
        if (PlayerStats.effectTimer <= 0) {
            rewardShown = false;
            return true;
        }
        return false;
    }

    private static void drawReward(int index) {
        animations[0].draw();
        if (animations[0].isFinished()) {
            drawText(2, 0, getText(168), 88, 74, 3);
            int base = -1;
            // The hundreds digit picks a text group from 0 to 6. Each entry takes 3 ids, title
            // then body. Index 205 gives title 815 + 15 = 830 and body 831.
            switch (index / 100) {
                case 0:
                    base = 785;
                    break;
                case 1:
                    base = 803;
                    break;
                case 2:
                    base = 815;
                    break;
                case 3:
                    base = 821;
                    break;
                case 4:
                    base = 833;
                    break;
                case 5:
                    base = 845;
                    break;
                case 6:
                    base = 863;
                    break;
                default:
                    break;
            }
            try {
                copyArray(SpriteSheet.palette, 0, paletteBackup, 0, 1000);
            } catch (Exception e) {}
            String title = formatText(getText(base + index % 100 * 3)).toUpperCase();
            short[] titleLines = wrapText(sheets[3], title, 146, 85);
            sheets[3].setPalette(0);
            drawWrappedText(sheets[3], screenGraphics, title, titleLines, 88, 87, 0, 10, 17, -1, false);
            String body = formatText(getText(base + 1 + index % 100 * 3));
            short[] bodyLines = wrapText(sheets[2], body, 146, 85);
            sheets[2].setPalette(0);
            drawWrappedText(sheets[2], screenGraphics, body, bodyLines, 88, 120, 0, 10, 33, -1, false);
            try {
                copyArray(paletteBackup, 0, SpriteSheet.palette, 0, 1000);
            } catch (Exception e) {}
            // blinking prompt
            int promptFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
            sheets[9].drawFrame(screenGraphics, promptFrame, 150, 150, 0, 0, 0);
        }
    }

    private static void triggerEvent(int id) {
        dispatchCommand(100, 0, id, -1, -1);
    }

    private static boolean canOpenMenu() {
        // The menu is refused in state 2, or in state 1 while it is open.
        if (menuState != 2 && (menuState != 1 || !menuOpen)) {
            return true;
        }
        return false;
    }

    private static void openSelection(int kind, int value) {
        selectionKind = kind;
        selectionValue = value;
        setMenuState(7);
    }

    private static boolean isMenuAvailable() {
        // State 7, set by openSelection, or menuLocked makes the menu unavailable.
        if (menuState != 7 && !menuLocked) {
            return true;
        }
        return false;
    }

    private static void enableOption() {
        setOption(1);
    }
}
