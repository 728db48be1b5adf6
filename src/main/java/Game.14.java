import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable {
   public static boolean isPaused;
   public static int mapIndex;
   public static boolean actionPressed;
   public static boolean bonusShown;
   public static final int[][] boardSizes;
   public static final int[][] levelTable;
   public static final int[][] cursorPositions;
   public static int frameCount;
   public static int anchorY;
   public static int subMode;
   public static int hudHeight;
   static int coinCount;
   static int cursorHeight;
   public static final int[] flagBits4;
   public static final int[] palette;
   public static boolean isLoaded;
   public static boolean exitRequested;
   public static int coins;
   public static int keyCode;
   public static SoundPlayer2[] sprites2;
   public static int gridHeight;
   public static int cursorX;
   public static boolean isCancelPressed;
   public static byte[] scriptData;
   public static int cheatIndex;
   public static int lastItem;
   static byte[] animData;
   static int[] codeOffsets;
   static int[] entityIds;
   static int entryCount;
   static int[] actionQueue;
   static PlayerStats[] sprites3;
   static PlayerStats[] actorList;
   static int blockCount;
   static ScriptMachine[] animations;
   static int[] animationTimers;
   static PlayerStats[] bodies;
   static int blockIndex;
   static int encounterRate;
   static PlayerStats player;
   static int[][] scriptTables;
   static int actorCount2;
   static int shakeTimer;
   static int dynamicCount;
   static int hitBoxCount;
   public static int menuState;
   public static int barDisplay;
   public static int textX;
   public static int animLimit;
   public static int barTarget;
   public static int animTime;
   public static boolean isRefreshing;
   public static String currentText;
   public static int barTotal;
   public static int cooldownA;
   public static int cooldownB;
   public static int cooldownC;
   public static int animPhase;
   public static int buttonIndex;
   public static int highlightWidth;
   public static int highlightX;
   public static Image logoImage;
   public static boolean configLoaded;
   public static boolean confirmed;
   public static Image[] images;
   public static Sprite[] sprites;
   public static int[][] checkpoints;
   public static boolean bonusEnabled;
   public static int checkpointIndex;
   public static int pendingSound;
   public static boolean cutscenePlaying;
   public static int busyCount;
   public static int introStep;
   public static boolean exitPrompt;
   public static boolean cancelled;
   public static boolean hasPendingOption;
   public static int bonusCount;
   public static int currentBlock;
   public static int targetBlock;
   public static int cursorOffset;
   public static int blockType;
   public static boolean isScrolling;
   public static boolean exitFade;
   public static boolean animDone;
   public static Graphics screenGraphics = null;
   static int frameDelta;
   private static Hashtable cache;
   static Random random;

   private static void openMenu(int var0) {
      // Skipped only when cancelled, outside a cutscene, and with var0 == 1. updateMenu2 and
      // drawStatus use the same test so all three stay in step.
      if (!cancelled || cutscenePlaying || var0 != 1) {
         sprites2[0].setFrame(13, 1);
         sprites2[0].x = 88;
         sprites2[0].y = 93;
         if (cutscenePlaying) {
            sprites2[19] = new SoundPlayer2(PlayerStats.altSprites[player.direction], 136, 151);
            // The larger of the two cooldown values picks which animation the cutscene portrait
            // loops.
            if (cooldownC > cooldownB) {
               sprites2[19].setFrame(36, -1);
            } else {
               sprites2[19].setFrame(24, -1);
            }
         }

         playEffect(11);
      }
   }

   private static boolean selectItem() {
      return updateMenu2(1);
   }

   private static boolean updateMenu2(int var0) {
      if (cancelled && !cutscenePlaying && var0 == 1) {
         return true;
      } else {
         // The state is read before it may switch from 13 to 14. A confirm is therefore accepted
         // only after a whole frame spent in the looping state 14.
         int var1 = sprites2[0].state;
         if (isCancelPressed) {
            sprites2[0].setFrame(13, 1);
         } else if (var1 == 13 && sprites2[0].isFinished()) {
            sprites2[0].setFrame(14, -1);
         }

         if (cutscenePlaying) {
            sprites2[19].advance(frameDelta);
         }

         sprites2[0].advance(frameDelta);
         if ((isBitSet(5) || isBitSet(11)) && var1 == 14) {
            if (cutscenePlaying) {
               // Leaving a cutscene drops its portrait and stops sounds. Both flags are then set
               // for the caller.
               sprites2[19] = null;
               stopAllSounds();
            }

            cutscenePlaying = false;
            bonusShown = true;
            return true;
         } else {
            return false;
         }
      }
   }

   private static void showScreen(int var0) {
      drawStatus(var0, 1);
   }

   private static void drawStatus(int var1, int var2) {
      if (cancelled && !cutscenePlaying && var2 == 1) {
         return;
      }

      sprites2[0].x = 88;
      sprites2[0].y = 93;
      sprites2[0].draw();
      if ((sprites2[0]).state == 14) {
         Sprite var4;
         String var6;
         int var7;
         // Text 955 always shows the plain message, even during a cutscene.
         if (cutscenePlaying && var1 != 955) {
            drawText(2, 0, getText(1711), 88, 67, 3);
            drawText(2, 0, getText(1712) + " " + cooldownC, 15, 99, 20);
            drawText(2, 0, getText(1713) + " " + cooldownB, 15, 110, 20);
            drawText(2, 0, getText(1714) + " " + cooldownA, 15, 121, 20);
            sprites2[19].model.setAnim(PlayerStats.classifyCell(player.direction, player.stats[1]));
            sprites2[19].model.frame = player.stats[1];
            sprites2[19].draw();
         } else {
            var4 = sprites[2];
            var6 = wrapText(var4, formatText(lookupTitle(var1)), 146);
            var7 = sprites[3].colour;
            // The font colour is changed only for this draw and then put back.
            sprites[3].colour = 10;
            drawText(2, 0, var6, 88, 88, 17);
            sprites[3].colour = var7;
         }

         // blinking prompt icon
         int var12 = (System.currentTimeMillis() & 256L) != 0L ? 40 : 41;
         // Bit 8 of the clock flips every 256 ms, so frames 40 and 41 alternate at that rate.
         sprites[9].draw(screenGraphics, var12, 157, 172, 0, 0, 0);
      }
   }

   /**
    * Clears PlayerStats.flagged so that updateActor waits for a fresh completion signal for this
    * slot.
    */
   private static void startTransition(int var0, int var1, int var2, int var3) {
      dispatchCommand(115, var0, var1, var2, var3);
      confirmed = true;
      PlayerStats.flagged = false;
      PlayerStats.targetSlot = var0;
   }

   private static boolean updateActor(int var0) {
      PlayerStats var1 = PlayerStats.findActor(var0);
      int var2 = highestSetBit();
      setCursor(-2, 5, false);
      if (var1.kind == 15) {
         if (var2 == 18) {
            player.snapToTarget();
         }

         // Once flagged, the cursor is restored and, for kind 15, the player's move mode is reset
         // to 0.
         if (PlayerStats.flagged) {
            confirmed = false;
            PlayerStats.moveStep(0, player);
            setCursor(-2, -1, false);
            return true;
         }

         // Kind 15 holds the player in move mode 6 while waiting.
         if (PlayerStats.moveMode != 6) {
            PlayerStats.moveStep(6, player);
         }
      } else {
         if (var2 == 18) {
            var1.snapToAltTarget();
         }

         if (PlayerStats.flagged) {
            confirmed = false;
            setCursor(-2, -1, false);
            return true;
         }
      }

      return false;
   }

   /**
    * Restores the default text area, x = 6 and limit 158, before the dialog command is sent.
    */
   private static void startLevel(int var0, int var1) {
      PlayerStats.moveStep(0, player);
      animPhase = 0;
      textX = 6;
      animLimit = 158;
      isRefreshing = false;
      buttonIndex = 0;
      dispatchCommand(103, var0, var1, 0, -1);
   }

   private static boolean updateDialog(int var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8) {
      String var10;
      String var11;
      int var13;
      int var15;
      Sprite var17;
      switch(animPhase) {
      case 0:
         if (checkAction(-1, -1) || menuState == 1) {
            var17 = sprites[2];
            var11 = wrapText(var17, formatText(getText(var0)), 143);
            var17 = sprites[2];
            var10 = wrapText(var17, formatText(getText(var1)), 143);
            printText(sprites[2], var11);
            highlightWidth = Sprite.textWidth;
            printText(sprites[2], var10);
            highlightX = Sprite.textWidth;
            menuState = 2;
            animPhase = 1;
            currentText = formatText(getText(var0) + "\n" + getText(var1));
            textX = 17;
            animLimit = 143;
            barTarget = 140;
            barDisplay = 140;
            barTotal = highlightWidth + highlightX;
            // The visible strip runs from x = 140 to 209, which is 69 pixels. Wider option text
            // scrolls. Narrower text is centred. For example, barTotal = 49 starts at 140 + 10 =
            // 150.
            if ('\u008c' + barTotal > 209) {
               isRefreshing = true;
            } else {
               isRefreshing = false;
               barDisplay += (69 - barTotal) >> 1;
            }

            dispatchCommand(103, -2, player.id, -1, -1);
         }
         break;
      case 1:
         if (!isBitSet(5) && !isBitSet(11)) {
            if (isBitSet(1) || isBitSet(8)) {
               buttonIndex = 0;
               if (isRefreshing) {
                  barTarget += highlightWidth;
                  animTime = 0;
                  // Moving to the first option scrolls right by its width but never past the left
                  // edge at 140.
                  if (barTarget > 140) {
                     barTarget = 140;
                  }
               }
            } else if (isBitSet(2) || isBitSet(14)) {
               buttonIndex = 1;
               if (isRefreshing) {
                  barTarget -= highlightX;
                  animTime = 0;
                  // Moving to the second option scrolls left, clamped so the right end of the text
                  // never stops short of x = 209.
                  if (barTarget + barTotal < 209) {
                     barTarget += 209 - (barTarget + barTotal);
                  }
               }
            } else if (menuState == 2) {
               textX = 17;
               animLimit = 143;
            }
         } else {
            // Only when the chosen option matches var2 is the extra command 120 sent before the
            // reply.
            if (buttonIndex + 1 == var2) {
               dispatchCommand(120, var3, -1, -1, -1);
            }

            animPhase = 2;
            textX = 6;
            animLimit = 158;
            isRefreshing = false;
            // The reply command carries the pair belonging to the chosen option: var5/var6 for the
            // first, var7/var8 for the second.
            dispatchCommand(103, buttonIndex == 0 ? var5 : var7, var4, buttonIndex == 0 ? var6 : var8, -1);
         }

         if (isRefreshing) {
            sprites2[9].advance(frameDelta);
            if (barDisplay != barTarget) {
               animTime += frameDelta;
               if (animTime > 1000) {
                  animTime = 1000;
               }

               var15 = barTarget - barDisplay < 0 ? -1 : 1;
               // (animTime << 8) / 1000 is an 8.8 fraction from 0 to 256 that grows over the first
               // second. Multiplied by the remaining gap, it gives the step. For example, 500 ms
               // gives 128, so a gap of -40 moves about -20 px.
               if ((var13 = roundToPixel(((animTime << 8) / 1000) * (barTarget - barDisplay))) == 0) {
                  // A zero step from rounding would stall the bar short of its target, so it moves
                  // at least one pixel toward it.
                  var13 = var15;
               }

               barDisplay += var13;
               // If the step crossed the target, the sign of the gap flips, and the bar is set
               // exactly onto the target.
               if (var15 != (barTarget - barDisplay < 0 ? -1 : 1)) {
                  barDisplay = barTarget;
               }
            }
         }
         break;
      case 2:
         if (checkAction(-1, -1)) {
            return true;
         }
      }

      return false;
   }

   private static void resetLevel(int var0, int var1) {
      PlayerStats.moveStep(0, player);
      animPhase = 0;
      textX = 6;
      animLimit = 158;
      isRefreshing = false;
      buttonIndex = 0;
      dispatchCommand(103, var0, var1, 0, -1);
   }

   private static boolean updateChoice(int var0, int var1, int var2, int var3) {
      Sprite var4;
      String var5;
      String var6;
      int var8;
      int var9;
      int var10;
      switch(animPhase) {
      case 0:
         if (checkAction(-1, -1) || menuState == 1) {
            var4 = sprites[2];
            var6 = wrapText(var4, formatText(getText(var0)), 143);
            var4 = sprites[2];
            var5 = wrapText(var4, formatText(getText(var1)), 143);
            printText(sprites[2], var6);
            highlightWidth = Sprite.textWidth;
            printText(sprites[2], var5);
            highlightX = Sprite.textWidth;
            menuState = 2;
            animPhase = 1;
            currentText = formatText(getText(var0) + "\n" + getText(var1));
            textX = 17;
            animLimit = 143;
            barTarget = 140;
            barDisplay = 140;
            barTotal = highlightWidth + highlightX;
            if ('\u008c' + barTotal > 209) {
               isRefreshing = true;
            } else {
               isRefreshing = false;
               barDisplay += (69 - barTotal) >> 1;
            }

            dispatchCommand(103, -2, player.id, -1, -1);
         }
         break;
      case 1:
         if (!isBitSet(5) && !isBitSet(11)) {
            if (isBitSet(1) || isBitSet(8)) {
               buttonIndex = 0;
               if (isRefreshing) {
                  barTarget += highlightWidth;
                  animTime = 0;
                  if (barTarget > '\u008c') {
                     barTarget = 140;
                  }
               }
            } else if (isBitSet(2) || isBitSet(14)) {
               buttonIndex = 1;
               if (isRefreshing) {
                  barTarget -= highlightX;
                  animTime = 0;
                  if (barTarget + barTotal < 209) {
                     barTarget += 209 - (barTarget + barTotal);
                  }
               }
            } else if (menuState == 2) {
               textX = 17;
               animLimit = 143;
            }

            if (isRefreshing) {
               sprites2[9].advance(frameDelta);
               if (barDisplay != barTarget) {
                  animTime += frameDelta;
                  if (animTime > 1000) {
                     animTime = 1000;
                  }

                  var8 = barTarget - barDisplay < 0 ? -1 : 1;
                  if ((var9 = roundToPixel(((animTime << 8) / 1000) * (barTarget - barDisplay))) == 0) {
                     var9 = var8;
                  }

                  barDisplay += var9;
                  if (var8 != (barTarget - barDisplay < 0 ? -1 : 1)) {
                     barDisplay = barTarget;
                  }
               }
            }
         } else {
            // Confirming sends the chosen option's value at once, and phase 2 only reports
            // completion. Easing runs only while no confirm key is held.
            var10 = buttonIndex == 0 ? var2 : var3;
            animPhase = 2;
            dispatchCommand(116, var10, -1, -1, -1);
            setScreen(0);
            return true;
         }
         break;
      case 2:
         return true;
      }

      return false;
   }

   private static void startIntro() {
      exitPrompt = true;
      introStep = 2;
      sendCommand(21);
   }

   private static boolean updateIntro2() {
      // Keys 11 and 5 advance every step. Key 18 advances only the first step.
      if (highestSetBit() == 11 || highestSetBit() == 5 || introStep == 0 && highestSetBit() == 18) {
         ++introStep;
      }

      // There are eight intro steps, matching rows 0 to 7 of boardSizes, so step 8 ends the intro.
      if (introStep >= 8) {
         sendCommand(15);
         exitPrompt = false;
         hasPendingOption = false;
         return true;
      } else {
         if (introStep == 1) {
            hasPendingOption = true;
         }

         if (introStep == 2) {
            resetText();
            sendCommand(21);
         }

         return false;
      }
   }

   private static void drawIntro() {
      if (introStep < 8) {
         // Text id 1024 + step, with the box layout taken from columns 2 to 6 of that step's row.
         showDialog(1024 + introStep, boardSizes[introStep][2], boardSizes[introStep][3], boardSizes[introStep][4] == 1, boardSizes[introStep][5] == 1, boardSizes[introStep][6]);
         Sprite var0;
         Graphics var1;
         int var2;
         if (introStep == 0) {
            var0 = sprites[9];
            var1 = screenGraphics;
            var2 = 40;
            if ((System.currentTimeMillis() & 256L) == 0L) {
               ++var2;
            }

            var0.draw(var1, var2, 150, 170, 0, 0, 0);
         } else if (introStep == 1) {
            var0 = sprites[9];
            var1 = screenGraphics;
            var2 = 40;
            if ((System.currentTimeMillis() & 256L) == 0L) {
               ++var2;
            }

            var0.draw(var1, var2, 163, 144, 0, 0, 0);
         }

      }
   }

   private static void enterScene(int var0) {
      confirmed = true;
      PlayerStats.targetSlot = var0;
      // The actor stops being solid while it is moved by moveTowards, which marks it solid again
      // on arrival.
      clearSolidArea(PlayerStats.findActor(var0));
   }

   private static boolean moveTowards(int var0, int var1, int var2, int var3) {
      PlayerStats var4 = PlayerStats.findActor(var0);
      // Arrival is judged on whole pixels. Only then does the actor become solid again and the
      // scene target is released.
      if (var1 == roundToPixel(var4.posX) && var2 == roundToPixel(var4.posY)) {
         markSolidArea(var4);
         confirmed = false;
         PlayerStats.targetSlot = -1;
         return true;
      } else {
         // positions are 8.8 fixed point; the step is split by the share of each axis in the distance
         int var5 = (var1 << 8) - var4.posX;
         int var6 = (var2 << 8) - var4.posY;
         // Manhattan distance in 8.8 units. Dividing by it gives each axis a share of var3 that
         // adds up to var3. For example, dx = 3 px and dy = 1 px give shares of 3/4 and 1/4.
         int var7 = (var5 < 0 ? -var5 : var5) + (var6 < 0 ? -var6 : var6);
         int var8 = var3 * var5 / var7;
         int var9 = var3 * var6 / var7;
         // Speed var3 is in pixels per 1024 ms. The axis share is shifted into 8.8, scaled by the
         // frame time, then divided by 1024. For example, var3 = 64 on a pure x move with
         // frameDelta = 16 gives (64 << 8) * 16 >> 10 = 256, which is one pixel.
         var4.posX += (var8 << 8) * frameDelta >> 10;
         var4.posY += (var9 << 8) * frameDelta >> 10;
         int var10 = roundToPixel(var4.posX) - var1;
         // Within 8 pixels the actor is snapped onto the target so it cannot overshoot and
         // oscillate. The next call then passes the arrival test.
         if ((var10 < 0 ? -var10 : var10) < 8) {
            var4.posX = var1 << 8;
         }

         var10 = roundToPixel(var4.posY) - var2;
         if ((var10 < 0 ? -var10 : var10) < 8) {
            var4.posY = var2 << 8;
         }

         return false;
      }
   }

   private static void beginScroll(int var0) {
      // The scroll starts from the player's whole-pixel position. isScrollDone reports true once
      // isScrolling has been cleared.
      PlayerStats.cameraX = roundToPixel(player.posX);
      PlayerStats.cameraY = roundToPixel(player.posY);
      isScrolling = true;
      exitFade = false;
      busyCount = var0;
      gridHeight = 0;
   }

   private static boolean isScrollDone() {
      return !isScrolling;
   }

   /**
    * Counting pass. Its counts size the arrays built by loadScript2, so it must run first on the
    * same data and with the same currentBlock.
    */
   private static void scanScript(byte[] var0) {
      int var1 = 0;
      resetCodeCounters();
      blockCount = 0;
      // Slot 0 of the actor list is kept for the player, so counting starts at 1.
      actorCount2 = 1;
      shakeTimer = 0;
      dynamicCount = 0;
      hitBoxCount = 0;

      while (var1 < var0.length) {
         int var2 = readByte(var0, var1) & 255;
         ++var1;
         // Record layout: one opcode byte. Opcode 1 and 21 have fixed sizes. Opcode 101 is a code
         // block of its own length. Every other opcode has three shorts, a count short, then count
         // shorts.
         if (var2 == 1) {
            var1 += 8;
            targetBlock = readShort(var0, var1);
            var1 += 2;
            // The first opcode 1 record seen fixes the current block when none is set.
            if (currentBlock == -1) {
               currentBlock = targetBlock;
            }

            if (bonusCount <= 0 || bonusEnabled && checkpoints[checkpointIndex][8] == -1) {
               cursorOffset = readShort(var0, var1);
            }

            var1 += 2;
         } else if (var2 == 21) {
            var1 += 2;
            var1 += 2;
            var1 += 2;
            var1 += 2;
            blockType = readShort(var0, var1);
            var1 += 2;
            if (blockType == currentBlock) {
               if (configLoaded && !animDone) {
                  pendingSound = -1;
               } else {
                  pendingSound = readShort(var0, var1);
               }
            }

            var1 += 2;
         } else if (var2 == 101) {
            // Block type 10 is treated as belonging to every block.
            if (blockType == currentBlock || blockType == 10) {
               var1 = scanCodeSize(var0, var1 - 1);
               continue;
            }

            var1 = scanCode(var0, var1 - 1);
         } else {
            var1 += 6;
            var1 += (readShort(var0, var1) << 1) + 2;
            if (blockType == currentBlock || blockType == 10) {
               switch(var2) {
               case 4:
               case 6:
               case 16:
               case 17:
               case 25:
               case 26:
               case 51:
                  ++actorCount2;
                  break;
               case 52:
                  ++shakeTimer;
                  break;
               case 53:
               case 54:
               case 55:
               case 56:
                  ++dynamicCount;
               }
            }
         }
      }

   }

   /**
    * Filling pass. The counters are reset and reused as write indices. They must end no higher
    * than the totals from scanScript, or the stores go out of bounds.
    */
   private static void loadScript2(byte[] var0) {
      Object var1 = null;
      int[] var3;
      var3 = Sprite.create((int[])var1);
      actorList = new PlayerStats[actorCount2];
      bodies = new PlayerStats[shakeTimer];
      sprites3 = new PlayerStats[dynamicCount];
      animations = new ScriptMachine[blockCount];
      animationTimers = new int[blockCount];
      actionQueue = new int[hitBoxCount * 8];
      scriptTables = new int[3][];
      scriptTables[0] = new int[actorCount2];
      scriptTables[1] = new int[dynamicCount];
      scriptTables[2] = new int[entryCount + 20];
      entityIds = new int[dynamicCount];
      resetEntities();
      blockCount = 0;
      actorCount2 = 1;
      shakeTimer = 0;
      dynamicCount = 0;
      int var2 = 0;
      hitBoxCount = 0;

      int var4;
      short var5;
      short var6;
      short var7;
      short var8;
      short var9;
      int var12;
      while (var2 < var0.length) {
         var4 = readByte(var0, var2) & 255;
         ++var2;
         if (var4 == 21) {
            var2 += 8;
            blockType = readShort(var0, var2);
            var2 += 2;
            var2 += 2;
            continue;
         }

         if (var4 == 101) {
            if (currentBlock != blockType && blockType != 10) {
               var2 = scanCode(var0, var2 - 1);
               continue;
            }

            var2 = scanCodeWithTable(var0, var2 - 1, scriptTables[2]);
            continue;
         }

         // The player record is taken only from the target block and only while no player exists.
         // A second one is skipped by its length like any other record.
         if (var4 == 15) {
            if (blockType == targetBlock && player == null) {
               var6 = readShort(var0, var2);
               var2 += 2;
               var7 = readShort(var0, var2);
               var2 += 2;
               var8 = readShort(var0, var2);
               var2 += 2;
               var9 = readShort(var0, var2);
               var2 += 2;
               // Creation buffer layout: opcode, the three header shorts, then the parameter
               // shorts from index 4.
               var3[0] = var4;
               var3[1] = var6;
               var3[2] = var7;
               var3[3] = var8;

               for(var12 = 0; var12 < var9; ++var12) {
                  var3[4 + var12] = readShort(var0, var2);
                  var2 += 2;
               }

               player = PlayerStats.createActor(var3);
               continue;
            }

            var2 += 6;
            var5 = readShort(var0, var2);
            var2 += 2;
            var2 += var5 << 1;
            continue;
         }

         if (blockType != currentBlock && blockType != 10) {
            var2 += 6;
            var5 = readShort(var0, var2);
            var2 += 2;
            var2 += var5 << 1;
            continue;
         }

         var6 = readShort(var0, var2);
         var2 += 2;
         var7 = readShort(var0, var2);
         var2 += 2;
         var8 = readShort(var0, var2);
         var2 += 2;
         var9 = readShort(var0, var2);
         var2 += 2;
         var3[0] = var4;
         var3[1] = var6;
         var3[2] = var7;
         var3[3] = var8;

         for(var12 = 0; var12 < var9; ++var12) {
            var3[4 + var12] = readShort(var0, var2);
            var2 += 2;
         }

         switch(var4) {
         case 4:
         case 6:
         case 16:
         case 17:
         case 25:
         case 26:
         case 51:
            actorList[actorCount2] = PlayerStats.createActor(var3);
            scriptTables[0][actorCount2] = var6;
            ++actorCount2;
            break;
         case 52:
            bodies[shakeTimer] = PlayerStats.createActor(var3);
            // encounterRate ends up as the index of the last body whose stats[10] is 1.
            if (bodies[shakeTimer].stats[10] == 1) {
               encounterRate = shakeTimer;
            }

            ++shakeTimer;
            break;
         case 53:
         case 54:
         case 55:
         case 56:
            sprites3[dynamicCount] = PlayerStats.createActor(var3);
            scriptTables[1][dynamicCount] = var6;
            entityIds[dynamicCount] = var6;
            ++dynamicCount;
            break;
         default:
            PlayerStats.createActor(var3);
            break;
         }

         codeOffsets = scriptTables[2];
      }

      // Requires that an opcode 15 record has created the player; otherwise player.id throws a
      // NullPointerException.
      actorList[0] = player;
      scriptTables[0][0] = player.id;
   }

   /**
    * Counts records in every block without filtering, and only the bodies array is allocated from
    * the result.
    */
   private static void countScript(byte[] var0) {
      int var1 = 0;

      while(var1 < var0.length) {
         int var2;
         if ((var2 = readByte(var0, var1++) & 255) == 101) {
            var1 = scanCodeSize(var0, var1 - 1);
         } else {
            short var3;
            var1 += (var3 = readShort(var0, var1 += 6)) << 1;
            var1 += 2;
            switch(var2) {
            case 4:
            case 6:
            case 16:
            case 17:
            case 25:
            case 26:
            case 51:
               ++actorCount2;
               break;
            case 52:
               ++shakeTimer;
               break;
            case 53:
            case 54:
            case 55:
            case 56:
               ++dynamicCount;
               break;
            default:
               break;
            }
         }
      }

      bodies = new PlayerStats[shakeTimer];
   }
}
