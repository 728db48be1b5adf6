import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements MaskConstants, Runnable {
    public static int gameState;
    public static int[] codeDigits;
    public static final int[][] dataTable;
    public static int frameCount;
    public static boolean paused;
    public static byte[] codeBytes;
    public static int selection;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    static int offsetX;
    static int offsetY;
    public static int cursorX;
    public static int cursorY;
    public static byte[] saveData;
    public static int loadedParam1;
    public static int loadedParam4;
    static GameObject[] sceneObjects;
    static GameObject[] pickupObjects;
    static int checkpointY;
    static int checkpointX;
    static int[][] slotData;
    public static String playerName;
    public static boolean tutorialDone;
    public static int profileIndex;
    public static boolean hasProgress;
    public static String errorLog;
    public static boolean freshStart;
    public static boolean resetPending;
    public static boolean newGamePending;
    public static int playTime;
    public static boolean bonusUnlocked;
    public static int highScore;
    public static int totalScore;
    public static int messageTimer;
    public static String message;
    public static Panel[] panels;
    public static int skillLevel;
    public static int[][] collectionTable;
    public static int[] collectedMasks;
    public static boolean soundEnabled;
    public static int lives;
    public static int progress;
    public static int selectedItem;
    public static boolean selectedItemEquipped;
    public static int money;
    public static int gems;
    public static boolean vibrationEnabled;
    public static boolean continueAvailable;
    public static int distance;
    public static int area;
    public static int[] stats;
    public static int achievementFlags;
    public static int experiencePoints;
    public static int chapter;
    public static int level;
    public static boolean demoMode;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static int[] quickSlots;
    public static boolean storyShown;
    public static int[] upgrades;
    static byte[][] recordCache;

    /**
     * Type 4 objects always count in group 4, with the bit taken from params[25]. Other objects
     * take the group and bit from params[0] and params[1].
     */
    static final void collectObject(GameObject ld) {
        int i1;
        int i2;
        if (ld.type == 4) {
            i1 = 4;
            i2 = ld.params[25];
        } else {
            playSound(7);
            i1 = ld.params[0];
            i2 = ld.params[1];
            // If the group's column 8 is 1, the object stays in the world and triggers its link
            // instead of being marked collected.
            if (collectionTable[i1][8] == 1) {
                ld.link.activate(ld.params[3], 1);
                ld.params[7] = 1;
            } else {
                ld.collected = true;
            }
        }
        // The shift uses only the low 5 bits of i2, so bit 33 would set bit 1.
        collectedMasks[i1] |= 1 << i2;
        // The count includes the bit just set. Because the test is >=, every pickup after the
        // threshold queues event 116 again. The column is chosen by chapter: chapter 11 uses
        // column 1, chapter 12 uses column 2, and so on.
        if (countCollected(i1) >= collectionTable[i1][0]) {
            queueEvent(116, collectionTable[i1][1 + (chapter - 11)], -1, -1, -1);
        }
        // The message shows progress such as "... 3/5". Resetting messageTimer restarts its
        // display.
        message = new StringBuffer().append(getText(1268)).append(" ").append(getText(1269 + i1)).append(" ")
                .append(countCollected(i1)).append("/").append(collectionTable[i1][0]).toString();
        messageTimer = 0;
        if (collectionTable[i1][7] > 0) {
            queueEvent(120, collectionTable[i1][7], -1, -1, -1);
        }
        // Type 26 objects may carry one extra event id; -1 means none.
        if (ld.type == 26 && ld.params[6] != -1) {
            queueEvent(116, ld.params[6], -1, -1, -1);
        }
    }

    // Number of set bits in the collection mask of the given group.
    private static int countCollected(int i1) {
        // Negative masks count correctly because each bit is tested with & 1 after the shift.
        int i2 = 0;
        for (int i3 = 0; i3 < 32; i3++) {
            if ((collectedMasks[i1] >> i3 & 1) == 1) {
                i2++;
            }
        }
        return i2;
    }

    /**
     * Like the setter, i2 is taken modulo 32 by the shift.
     */
    static final boolean isCollected(int i1, int i2) {
        if ((collectedMasks[i1] >> i2 & 1) == 1) {
            return true;
        }
        return false;
    }

    // Sets an achievement bit; once twelve bits are set, achievement 12 is unlocked.
    private static void setAchievementFlag(int i1) {
        // Indices outside 0..31 are ignored rather than wrapped.
        if (i1 >= 0 && i1 < 32) {
            achievementFlags |= 1 << i1;
            int i2 = 0;
            for (int i3 = 0; i3 < 32; i3++) {
                if ((achievementFlags >> i3 & 1) == 1) {
                    i2++;
                }
            }
            // The check uses equality, so the unlock fires whenever the count is exactly 12. That
            // includes setting an already-set bit again once 12 are set.
            if (i2 == 12) {
                unlockAchievement(12);
            }
        }
    }

    // Progress only ever increases.
    private static void updateProgress(boolean z1) {
        int oldProgress = progress;
        // Within a chapter, the flag picks the higher of two values. For example, chapter 12 gives
        // 4 with the flag and 3 without. Chapter 17 maps to 2, and unknown chapters leave progress
        // unchanged.
        switch (chapter) {
            case 11:
                progress = 1;
                break;
            case 12:
                progress = z1 ? 4 : 3;
                break;
            case 13:
                progress = z1 ? 6 : 5;
                break;
            case 14:
                progress = z1 ? 8 : 7;
                break;
            case 15:
                progress = z1 ? 10 : 9;
                break;
            case 16:
                progress = 11;
                break;
            case 17:
                progress = 2;
                break;
            default:
                break;
        }
        if (progress < oldProgress) {
            progress = oldProgress;
        }
    }

    private static void restoreSelection() {
        // -1 means no item is selected.
        if (selectedItem != -1) {
            selectItem(selectedItem, selectedItemEquipped);
        }
    }

    /**
     * Only panels 1 and 2 are hidden; other panels keep their visibility.
     */
    private static void hidePanels() {
        if (panels != null) {
            if (panels[2] != null) {
                panels[2].visible = false;
            }
            if (panels[1] != null) {
                panels[1].visible = false;
            }
        }
    }

    /**
     * resetPending makes saveGame start from a zeroed buffer only when freshStart is also set.
     * Otherwise just the header is rewritten, with progress and continue cleared.
     */
    private static void resetAndSave() {
        hasProgress = false;
        resetPending = true;
        continueAvailable = false;
        saveGame();
    }

    /**
     * newGamePending forces saveGame to use a zeroed buffer, carrying chapter 11 and progress 0
     * into bytes 8 and 173. The empty name is written only on a full save.
     */
    private static void startNewSave() {
        chapter = 11;
        progress = 0;
        hasProgress = false;
        newGamePending = true;
        playerName = "";
        saveGame();
    }

    // Writes id, position, collected flag and parameters of every object to the "HUHSOD" record.
    private static void saveObjects() {
        try {
            // Demo sessions never touch the object record.
            if (demoMode) {
                return;
            }
            int i1 = 0;
            for (int i2 = 0; i2 < pickupObjects.length; i2++) {
                if (pickupObjects[i2] != null) {
                    // Each pickup header is 13 bytes (id, x, y as 4-byte big-endian ints, plus a
                    // 1-byte collected flag), followed by 4 bytes per parameter. For example, 26
                    // params give 13 + 104 = 117 bytes.
                    i1 += 13;
                    if (pickupObjects[i2].params != null) {
                        i1 += pickupObjects[i2].params.length << 2;
                    }
                }
            }
            for (int i2 = 0; i2 < sceneObjects.length; i2++) {
                if (sceneObjects[i2] != null) {
                    // Scene objects have no collected byte, so their header is 12 bytes.
                    i1 += 12;
                    if (sceneObjects[i2].params != null) {
                        i1 += sceneObjects[i2].params.length << 2;
                    }
                }
            }
            // The buffer is sized exactly by the first two loops, so any field added to the write
            // loops must also be counted above, or the writes run past the end and the exception
            // is only logged.
            byte[] bs1 = new byte[i1];
            int i2 = 0;
            for (int i3 = 0; i3 < pickupObjects.length; i3++) {
                if (pickupObjects[i3] != null) {
                    bs1[i2] = (byte) (pickupObjects[i3].id >>> 24);
                    bs1[i2 + 1] = (byte) (pickupObjects[i3].id >>> 16);
                    bs1[i2 + 2] = (byte) (pickupObjects[i3].id >>> 8);
                    bs1[i2 + 3] = (byte) (pickupObjects[i3].id & 0xff);
                    i2 += 4;
                    bs1[i2] = (byte) (pickupObjects[i3].x >>> 24);
                    bs1[i2 + 1] = (byte) (pickupObjects[i3].x >>> 16);
                    bs1[i2 + 2] = (byte) (pickupObjects[i3].x >>> 8);
                    bs1[i2 + 3] = (byte) (pickupObjects[i3].x & 0xff);
                    i2 += 4;
                    bs1[i2] = (byte) (pickupObjects[i3].y >>> 24);
                    bs1[i2 + 1] = (byte) (pickupObjects[i3].y >>> 16);
                    bs1[i2 + 2] = (byte) (pickupObjects[i3].y >>> 8);
                    bs1[i2 + 3] = (byte) (pickupObjects[i3].y & 0xff);
                    i2 += 4;
                    bs1[i2] = (byte) (pickupObjects[i3].collected ? 1 : 0);
                    i2++;
                    if (pickupObjects[i3].params != null) {
                        int i4 = 0;
                        while (i4 < pickupObjects[i3].params.length) {
                            bs1[i2] = (byte) (pickupObjects[i3].params[i4] >>> 24);
                            bs1[i2 + 1] = (byte) (pickupObjects[i3].params[i4] >>> 16);
                            bs1[i2 + 2] = (byte) (pickupObjects[i3].params[i4] >>> 8);
                            bs1[i2 + 3] = (byte) (pickupObjects[i3].params[i4] & 0xff);
                            i4++;
                            i2 += 4;
                        }
                    }
                }
            }
            for (int i3 = 0; i3 < sceneObjects.length; i3++) {
                if (sceneObjects[i3] != null) {
                    bs1[i2] = (byte) (sceneObjects[i3].id >>> 24);
                    bs1[i2 + 1] = (byte) (sceneObjects[i3].id >>> 16);
                    bs1[i2 + 2] = (byte) (sceneObjects[i3].id >>> 8);
                    bs1[i2 + 3] = (byte) (sceneObjects[i3].id & 0xff);
                    i2 += 4;
                    bs1[i2] = (byte) (sceneObjects[i3].x >>> 24);
                    bs1[i2 + 1] = (byte) (sceneObjects[i3].x >>> 16);
                    bs1[i2 + 2] = (byte) (sceneObjects[i3].x >>> 8);
                    bs1[i2 + 3] = (byte) (sceneObjects[i3].x & 0xff);
                    i2 += 4;
                    bs1[i2] = (byte) (sceneObjects[i3].y >>> 24);
                    bs1[i2 + 1] = (byte) (sceneObjects[i3].y >>> 16);
                    bs1[i2 + 2] = (byte) (sceneObjects[i3].y >>> 8);
                    bs1[i2 + 3] = (byte) (sceneObjects[i3].y & 0xff);
                    i2 += 4;
                    if (sceneObjects[i3].params != null) {
                        int i4 = 0;
                        while (i4 < sceneObjects[i3].params.length) {
                            bs1[i2] = (byte) (sceneObjects[i3].params[i4] >>> 24);
                            bs1[i2 + 1] = (byte) (sceneObjects[i3].params[i4] >>> 16);
                            bs1[i2 + 2] = (byte) (sceneObjects[i3].params[i4] >>> 8);
                            bs1[i2 + 3] = (byte) (sceneObjects[i3].params[i4] & 0xff);
                            i4++;
                            i2 += 4;
                        }
                    }
                }
            }
            // The record is written whole, in the order pickupObjects then sceneObjects, skipping
            // null slots. loadObjects reads it back in that same order and relies on every params
            // array having the same length as when it was saved.
            writeRecord("HUHSOD", bs1);
            return;
        } catch (Exception e1) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e1).toString();
            return;
        }
    }

    // Writes the main save record "HUHS"; on a fresh start only the header fields are written.
    private static void saveGame() {
        try {
            byte[] bs1;
            // This reads as (freshStart && resetPending) || newGamePending. In that case a zeroed
            // 592-byte buffer is used that holds only chapter and progress, so everything else in
            // the old save is dropped.
            if (freshStart && resetPending || newGamePending) {
                (bs1 = new byte[592])[8] = (byte) chapter;
                bs1[173] = (byte) progress;
            } else if (saveData != null) {
                bs1 = saveData;
            } else {
                // If no record exists and this returns null, the first store below throws a
                // NullPointerException. The exception is only logged and nothing is written.
                bs1 = readRecord("HUHS");
            }
            // Bytes 0..7 form the header and are written on every path. Bytes 4 and 5 are never
            // set here.
            bs1[0] = 21;
            bs1[1] = (byte) profileIndex;
            bs1[2] = 0;
            bs1[3] = (byte) Settings.soundVolume;
            bs1[6] = (byte) (hasProgress ? 1 : 0);
            bs1[7] = (byte) (continueAvailable ? 1 : 0);
            // On these paths only the header is rewritten. Play state is saved only in game states
            // 4, 15 and 24, and never in demo mode. The two pending flags are cleared only here,
            // so they survive a full save.
            if (freshStart && resetPending || newGamePending || demoMode
                    || gameState != 4 && gameState != 15 && gameState != 24) {
                resetPending = false;
                newGamePending = false;
                writeRecord("HUHS", bs1);
                return;
            }
            // Single-byte fields keep only the low 8 bits. Values above 127 read back negative
            // unless masked with 0xff.
            bs1[8] = (byte) chapter;
            bs1[13] = (byte) level;
            bs1[241] = (byte) checkpointX;
            bs1[242] = (byte) checkpointY;
            bs1[14] = (byte) (effectsEnabled ? 1 : 0);
            bs1[15] = (byte) (musicEnabled ? 1 : 0);
            bs1[16] = (byte) (soundEnabled ? 1 : 0);
            bs1[17] = (byte) area;
            bs1[18] = (byte) lives;
            bs1[173] = (byte) progress;
            bs1[583] = (byte) skillLevel;
            bs1[219] = (byte) GameObject.difficulty;
            bs1[220] = (byte) GameObject.zone;
            bs1[174] = (byte) (storyShown ? 1 : 0);
            bs1[172] = (byte) (tutorialDone ? 1 : 0);
            // Multi-byte values are 4-byte big-endian ints. Offsets are fixed, and any change must
            // keep the reader's offsets in step.
            bs1[154] = (byte) (money >>> 24);
            bs1[155] = (byte) (money >>> 16);
            bs1[156] = (byte) (money >>> 8);
            bs1[157] = (byte) (money & 0xff);
            bs1[158] = (byte) (gems >>> 24);
            bs1[159] = (byte) (gems >>> 16);
            bs1[160] = (byte) (gems >>> 8);
            bs1[161] = (byte) (gems & 0xff);
            bs1[162] = (byte) (vibrationEnabled ? 1 : 0);
            bs1[163] = (byte) (bonusUnlocked ? 1 : 0);
            bs1[164] = (byte) (highScore >>> 24);
            bs1[165] = (byte) (highScore >>> 16);
            bs1[166] = (byte) (highScore >>> 8);
            bs1[167] = (byte) (highScore & 0xff);
            bs1[168] = (byte) (totalScore >>> 24);
            bs1[169] = (byte) (totalScore >>> 16);
            bs1[170] = (byte) (totalScore >>> 8);
            bs1[171] = (byte) (totalScore & 0xff);
            bs1[9] = (byte) (experiencePoints >>> 24);
            bs1[10] = (byte) (experiencePoints >>> 16);
            bs1[11] = (byte) (experiencePoints >>> 8);
            bs1[12] = (byte) (experiencePoints & 0xff);
            bs1[150] = (byte) (achievementFlags >>> 24);
            bs1[151] = (byte) (achievementFlags >>> 16);
            bs1[152] = (byte) (achievementFlags >>> 8);
            bs1[153] = (byte) (achievementFlags & 0xff);
            bs1[215] = (byte) (playTime >>> 24);
            bs1[216] = (byte) (playTime >>> 16);
            bs1[217] = (byte) (playTime >>> 8);
            bs1[218] = (byte) (playTime & 0xff);
            bs1[19] = (byte) (distance >>> 24);
            bs1[20] = (byte) (distance >>> 16);
            bs1[21] = (byte) (distance >>> 8);
            bs1[22] = (byte) (distance & 0xff);
            bs1[221] = (byte) (GameObject.score >>> 24);
            bs1[222] = (byte) (GameObject.score >>> 16);
            bs1[223] = (byte) (GameObject.score >>> 8);
            bs1[224] = (byte) (GameObject.score & 0xff);
            bs1[233] = (byte) (GameObject.coins >>> 24);
            bs1[234] = (byte) (GameObject.coins >>> 16);
            bs1[235] = (byte) (GameObject.coins >>> 8);
            bs1[236] = (byte) (GameObject.coins & 0xff);
            bs1[237] = (byte) (GameObject.experience >>> 24);
            bs1[238] = (byte) (GameObject.experience >>> 16);
            bs1[239] = (byte) (GameObject.experience >>> 8);
            bs1[240] = (byte) (GameObject.experience & 0xff);
            bs1[579] = (byte) (GameObject.kills >>> 24);
            bs1[580] = (byte) (GameObject.kills >>> 16);
            bs1[581] = (byte) (GameObject.kills >>> 8);
            bs1[582] = (byte) (GameObject.kills & 0xff);
            int a1 = GameObject.countItems(true);
            bs1[225] = (byte) (a1 >>> 24);
            bs1[226] = (byte) (a1 >>> 16);
            bs1[227] = (byte) (a1 >>> 8);
            bs1[228] = (byte) (a1 & 0xff);
            int a2 = GameObject.countItems(false);
            bs1[229] = (byte) (a2 >>> 24);
            bs1[230] = (byte) (a2 >>> 16);
            bs1[231] = (byte) (a2 >>> 8);
            bs1[232] = (byte) (a2 & 0xff);
            // The 17 stats take bytes 23..90.
            for (int i2 = 0; i2 < 17; i2++) {
                bs1[23 + 4 * i2] = (byte) (stats[i2] >>> 24);
                bs1[23 + 4 * i2 + 1] = (byte) (stats[i2] >>> 16);
                bs1[23 + 4 * i2 + 2] = (byte) (stats[i2] >>> 8);
                bs1[23 + 4 * i2 + 3] = (byte) (stats[i2] & 0xff);
            }
            // Each slot is 28 ints, or 112 bytes, starting at byte 243, covering bytes 243..578.
            // For example, slot 2, entry 5 starts at 243 + 224 + 20 = 487.
            for (int i2 = 0; i2 < 3; i2++) {
                for (int i3 = 0; i3 < 28; i3++) {
                    bs1[243 + i2 * 112 + (i3 << 2)] = (byte) (slotData[i2][i3] >>> 24);
                    bs1[243 + i2 * 112 + (i3 << 2) + 1] = (byte) (slotData[i2][i3] >>> 16);
                    bs1[243 + i2 * 112 + (i3 << 2) + 2] = (byte) (slotData[i2][i3] >>> 8);
                    bs1[243 + i2 * 112 + (i3 << 2) + 3] = (byte) (slotData[i2][i3] & 0xff);
                }
            }
            // The 6 collection masks take bytes 106..129, and the 5 upgrades take bytes 130..149.
            for (int i2 = 0; i2 < 6; i2++) {
                bs1[106 + i2 * 4] = (byte) (collectedMasks[i2] >>> 24);
                bs1[106 + i2 * 4 + 1] = (byte) (collectedMasks[i2] >>> 16);
                bs1[106 + i2 * 4 + 2] = (byte) (collectedMasks[i2] >>> 8);
                bs1[106 + i2 * 4 + 3] = (byte) (collectedMasks[i2] & 0xff);
            }
            for (int i2 = 0; i2 < 5; i2++) {
                bs1[130 + i2 * 4] = (byte) (upgrades[i2] >>> 24);
                bs1[130 + i2 * 4 + 1] = (byte) (upgrades[i2] >>> 16);
                bs1[130 + i2 * 4 + 2] = (byte) (upgrades[i2] >>> 8);
                bs1[130 + i2 * 4 + 3] = (byte) (upgrades[i2] & 0xff);
            }
            for (int i2 = 0; i2 < 10; i2++) {
                // With no quick slots, all four bytes are 0xFF, so each entry reads back as -1.
                if (quickSlots == null) {
                    bs1[175 + i2 * 4] = -1;
                    bs1[175 + i2 * 4 + 1] = -1;
                    bs1[175 + i2 * 4 + 2] = -1;
                    bs1[175 + i2 * 4 + 3] = -1;
                } else {
                    bs1[175 + i2 * 4] = (byte) (quickSlots[i2] >>> 24);
                    bs1[175 + i2 * 4 + 1] = (byte) (quickSlots[i2] >>> 16);
                    bs1[175 + i2 * 4 + 2] = (byte) (quickSlots[i2] >>> 8);
                    bs1[175 + i2 * 4 + 3] = (byte) (quickSlots[i2] & 0xff);
                }
            }
            // Player name: up to 8 bytes, zero padded.
            byte[] bytes = playerName.getBytes();
            for (int i2 = 0; i2 < 8; i2++) {
                if (i2 < bytes.length) {
                    bs1[584 + i2] = bytes[i2];
                } else {
                    bs1[584 + i2] = 0;
                }
            }
            writeRecord("HUHS", bs1);
            return;
        } catch (Exception e1) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e1).toString();
            return;
        }
    }

    // Reads the 2nd and 5th parameter of the first saved object (parameters start at offset 13).
    private static void loadSavedParams() {
        try {
            byte[] bs1;
            if ((bs1 = readRecord("HUHSOD")) == null) {
                return;
            }
            // This assumes the record starts with a pickup object, whose parameters begin after
            // its 13-byte header. Parameter 1 is read from bytes 17..20 and parameter 4 from bytes
            // 29..32. A shorter record throws, and the exception is only appended to errorLog.
            int i1 = 13;
            int i2 = 0;
            while (i2 < 7) {
                if (i2 == 1) {
                    loadedParam1 = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16 | (bs1[i1 + 2] & 0xff) << 8
                            | bs1[i1 + 3] & 0xff;
                }
                if (i2 == 4) {
                    loadedParam4 = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16 | (bs1[i1 + 2] & 0xff) << 8
                            | bs1[i1 + 3] & 0xff;
                }
                i2++;
                i1 += 4;
            }
            return;
        } catch (Exception e1) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e1).toString();
            return;
        }
    }

    // Restores object state from "HUHSOD"; stops at the first object whose id does not match.
    private static void loadObjects() {
        try {
            byte[] bs1;
            if ((bs1 = readRecord("HUHSOD")) == null) {
                return;
            }
            // The offset must advance exactly as saveObjects wrote it: 13 bytes plus params for a
            // pickup, and 12 bytes plus params for a scene object.
            int i1 = 0;
            for (int i2 = 0; i2 < pickupObjects.length; i2++) {
                if (pickupObjects[i2] != null) {
                    // An id mismatch means the record no longer matches the current object list.
                    // Objects restored before it keep the loaded state, and the rest keep their
                    // current state.
                    if (pickupObjects[i2].id != ((bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                            | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff)) {
                        return;
                    }
                    i1 += 4;
                    pickupObjects[i2].x = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                            | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff;
                    i1 += 4;
                    pickupObjects[i2].y = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                            | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff;
                    i1 += 4;
                    pickupObjects[i2].collected = bs1[i1] == 1;
                    i1++;
                    if (pickupObjects[i2].params != null) {
                        int i3 = 0;
                        while (i3 < pickupObjects[i2].params.length) {
                            pickupObjects[i2].params[i3] = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                                    | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff;
                            i3++;
                            i1 += 4;
                        }
                    }
                }
            }
            for (int i2 = 0; i2 < sceneObjects.length; i2++) {
                if (sceneObjects[i2] != null) {
                    if (sceneObjects[i2].id != ((bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                            | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff)) {
                        return;
                    }
                    i1 += 4;
                    sceneObjects[i2].x = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                            | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff;
                    i1 += 4;
                    sceneObjects[i2].y = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                            | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff;
                    i1 += 4;
                    if (sceneObjects[i2].params != null) {
                        int i3 = 0;
                        while (i3 < sceneObjects[i2].params.length) {
                            sceneObjects[i2].params[i3] = (bs1[i1] & 0xff) << 24 | (bs1[i1 + 1] & 0xff) << 16
                                    | (bs1[i1 + 2] & 0xff) << 8 | bs1[i1 + 3] & 0xff;
                            i3++;
                            i1 += 4;
                        }
                    }
                }
            }
            return;
        } catch (Exception e1) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e1).toString();
            return;
        }
    }
}
