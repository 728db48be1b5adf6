import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements MaskConstants, Runnable {
  public static int screenState;
  public static boolean isPaused;
  public static boolean actionPressed;
  public static boolean bonusShown;
  public static final int[][] boardSizes;
  public static final int[][] levelTable;
  public static final int[][] animTable;
  public static int frameCount;
  public static int gameMode;
  public static int menuCursor2;
  public static int counter;
  public static boolean finished;
  public static byte[] dataBytes;
  public static boolean inputLocked2;
  public static int[] cursorPos;
  public static int[] currentMenu;
  public static int[] cellFlags;
  public static int selectedIndex;
  public static int cursor;
  public static int subMode;
  public static int anchorY;
  public static boolean busy2;
  public static int[] frameTable;
  public static int anchorX;
  public static int anchorY2;
  static boolean hasPendingDialog;
  public static final int[] flagBits4;
  public static final int[] emptyMenu;
  public static final int[] paletteTable;
  public static final int[] emptyTable;
  public static final int[] valueTable;
  public static final int[] palette;
  public static boolean isLoaded;
  public static boolean exitRequested;
  public static boolean stateChanged;
  public static int keyCode;
  public static int keyAction;
  public static SoundPlayer2[] actorList;
  public static int gridHeight;
  public static boolean returnToMenu;
  public static int iconOffset;
  public static int barMax;
  public static int barValueA;
  public static int moveDelay;
  public static int cursorX;
  public static int colCount;
  public static int cursorRow;
  public static boolean isCancelPressed;
  public static int hudLeft;
  public static int hudMiddle;
  public static int hudRight;
  public static boolean hudDirty;
  static int frameDelay;
  static PlayerStats[] partSecondary;
  public static int scrollOffsetX;
  public static int scrollOffsetY;
  static PlayerStats[] characters;
  static ActiveAnimation[] animations;
  static PlayerStats activeSprite;
  static PlayerStats[] bodies;
  static PlayerStats player;
  static int battleFlag;
  static int phaseCounter;
  static int focusWindow;
  static int[][] bonusTable;
  static int mapOffsetX;
  static int mapOffsetY;
  public static int targetX;
  public static int targetY;
  public static int menuState;
  public static int textLength;
  public static String statusMessage;
  public static int accumulator;
  public static int menuState2;
  public static int itemHandle;
  public static int lastRecord;
  public static int cooldownA;
  public static int cooldownB;
  public static int cooldownC;
  public static int emptyValue;
  public static boolean shuffleNeeded;
  public static boolean moveQueued;
  public static int[] buttonIds;
  public static ActiveAnimation activeCell;
  public static int tileScale;
  public static boolean atLeftEdge;
  public static boolean atTopEdge;
  public static int mapCols;
  public static int mapRows;
  public static int panelBase;
  public static int listHeight;
  public static Image logoImage;
  public static Graphics panelGraphics;
  public static int endCounter;
  public static int savedSpriteI;
  public static int savedSpriteJ;
  public static boolean hasScroll;
  public static int difficulty;
  public static boolean reloadNeeded;
  public static boolean gameOver;
  public static boolean blinkHidden;
  public static Image[] images;
  public static Sprite[] sprites;
  public static String currentText;
  public static int busyTimer;
  public static long lastTickTime;
  public static int pendingSound;
  public static boolean canResume;
  public static int fadeLevel;
  public static int introStep;
  public static boolean exitPrompt;
  public static int cameraX;
  public static int cameraY;
  public static boolean repaintNeeded;
  public static boolean needsRedraw;
  public static short fadeStep;
  public static Graphics screenGraphics = null;
  static boolean forceRedraw;
  static int screenWidth = 176;
  static int screenHeight = 208;
  static MIDlet midlet;
  private static String lastResource;

  /**
   * Action 0 sets the screen up, 1 reads input, 2 draws, 3 tears down and 4 runs the pending
   * action; every screen handler here uses these codes.
   */
  private static void runMainMenu(int action) throws Exception {
    if (action == 0) {
      cursorPos[5] = 0;
      setListItems(-1, paletteTable, 9);
      resetText();
      busyTimer = 1;
      lastTickTime = 0L;
      needsRedraw = true;
      bonusShown = true;
      repaintNeeded = false;
      // The menu edits copies of barMax, barValueA and moveDelay, and action 3 writes them back.
      cursorX = barMax;
      colCount = barValueA;
      cursorRow = moveDelay;
      if (screenState == 15)
        returnToMenu = canResume;
      iconOffset = 0;
      setCursor(-4, -3, false);
    }
    if (action == 3) {
      barMax = cursorX;
      barValueA = colCount;
      moveDelay = cursorRow;
      isCancelPressed = true;
      cursorPos[4] = selectedIndex;
    }
    if (action == 1) {
      if (exitRequested) {
        exitRequested = false;
        lastTickTime = 0L;
        busyTimer = 1;
        if (keyCode == 97 && keyAction == 1) {
          frameCount = 2;
          gameMode = 6;
          goToState(4);
          return;
        }
      } else {
        if (!repaintNeeded)
          updateSelection();
        if (currentMenu == emptyMenu && !repaintNeeded) {
          cursorPos[5] = selectedIndex;
          iconOffset = selectedIndex;
          setCursor(-4, -3, false);
          setListItems(-1, paletteTable, 5);
          busyTimer = 0;
          lastTickTime = 0L;
          needsRedraw = true;
          return;
        }
        if (!repaintNeeded)
          updateTransition(true);
        int pressed;
        // Codes 18, 5 and 11 are handled as one select input; 19 below backs out.
        if ((pressed = highestSetBit()) == 18 || pressed == 5 || pressed == 11) {
          needsRedraw = true;
          // The mask 268435455 is 0x0FFFFFFF. The top four flag bits are ignored and only the low
          // 28 bits pick the entry.
          if ((cellFlags[selectedIndex] & 268435455) == 95) {
            // Goes to state 21 when the exit prompt is active and introStep has reached 2,
            // otherwise to state 15. The back path below makes the same choice.
            if (exitPrompt && introStep >= 2) {
              resetText();
              goToState(21);
            } else {
              goToState(15);
            }
            blinkHidden = false;
          } else if ((cellFlags[selectedIndex] & 268435455) == 68) {
            subMode = 4;
            gameMode = 13;
            stateChanged = true;
          } else if ((cellFlags[selectedIndex] & 268435455) == 69) {
            subMode = 4;
            gameMode = 23;
            stateChanged = true;
          } else if ((cellFlags[selectedIndex] & 268435455) == 60) {
            subMode = 4;
            gameMode = 24;
            anchorY = 4;
            stateChanged = true;
          } else if ((cellFlags[selectedIndex] & 268435455) == 73) {
            subMode = 4;
            gameMode = 24;
            anchorY = 3;
            stateChanged = true;
          }
        } else if (pressed == 19) {
          needsRedraw = true;
          // A first back only clears repaintNeeded and resets the cursor; only a second back
          // leaves the menu.
          if (repaintNeeded) {
            repaintNeeded = false;
            setCursor(-4, -3, false);
          } else {
            if (exitPrompt && introStep >= 2) {
              resetText();
              goToState(21);
            } else {
              goToState(15);
            }
            blinkHidden = false;
          }
        }
      }
    }
    if (action == 2 &&
      (needsRedraw || forceRedraw)) {
      // After the first full draw bonusShown is false, so only the strip from y=140 down is
      // redrawn (68 pixels on a 208 screen), unless forceRedraw asks for everything.
      if (!bonusShown && !forceRedraw) {
        int w = screenWidth;
        int h = screenHeight - 140;
        setClipRect(screenGraphics, 0, 140, w, h);
      } else {
        renderScreen();
        int w = screenWidth, h = screenHeight;
        setClipRect(screenGraphics, 0, 0, w, h);
      }
      Sprite s = sprites[9];
      Graphics g1 = screenGraphics;
      // Each icon uses two frames: iconOffset 3 draws frame 134.
      int j = 128 + (iconOffset << 1);
      Graphics g = g1;
      int i = j;
      s.drawFrame(g, i, 88, 100, 0, 0, 0);
      drawText(3, 0, formatText(getText(1219 + iconOffset)).toUpperCase(), 88, 22, 3);
      bonusShown = false;
      String str = "-";
      if (focusWindow >= 0)
        str = "- " + formatText(lookupTitle(bonusTable[focusWindow][0]));
      // 15<<3 wraps the text at 120 pixels.
      str = wrapText(sprites[2], str, 15 << 3);
      drawText(2, 0, str, 29, 41, 20);
      printText(sprites[2], str);
      int i1 = 40 + (Sprite.lineHeight + 4);
      int a = 0;
      // Lists the other bonusTable rows, skipping the focused one already printed, with
      // lineHeight+4 pixels per line. Entries with an id of 0 or less show as "-".
      while (a < 3) {
        if (a != focusWindow) {
          int q = -1;
          if (bonusTable[a][0] > 0) {
            q = a;
            str = "- " + formatText(lookupTitle(bonusTable[a][0]));
          } else {
            str = "-";
          }
          str = wrapText(sprites[2], str, 15 << 3);
          drawText(2, 0, str, 29, i1 + 1, 20);
          printText(sprites[2], str);
          i1 += Sprite.lineHeight + 4;
        }
        a++;
      }
      showHint(172, 4, 10);
    }
    if (action == 4)
      runPendingAction();
  }

  private static void initPanelBuffer() {
    panelBase = 100;
    listHeight = 52 + panelBase;
    logoImage = Image.createImage(176, 156);
    panelGraphics = logoImage.getGraphics();
    // Starting at listHeight (152) gives (152-152)/20 = 0 rows in view, so text enters from the
    // bottom.
    endCounter = listHeight;
    // The sprite's text range is saved here and restored by releasePanelBuffer, because
    // drawScrollingPanel overwrites it on every draw.
    savedSpriteI = Sprite.textStart;
    savedSpriteJ = Sprite.textEnd;
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(0, 52, 176, panelBase);
  }

  // Renders the current text row into the off-screen strip and blits it; returns true once every row has scrolled past.
  private static boolean drawScrollingPanel(Graphics g, int scrollY, int top, int viewH) {
    // With no buffer the scroll counts as finished, and runLoadingScreen then resets endCounter.
    if (panelGraphics == null)
      return true;
    // Ring height is panelBase rounded up to the next whole 20-pixel row: 100 gives (5+1)*20 =
    // 120, which is six row slots.
    int pitch = (panelBase / 20 + 1) * 20;
    int visibleRows;
    // Counts the rows scrolled into view. Scrolling ends only once the text's rows plus
    // listHeight/20 (152/20 = 7) extra rows have passed, so the last line clears the window first.
    if ((visibleRows = (listHeight - scrollY) / 20) >= Sprite.rowOffsets[0] + listHeight / 20)
      return true;
    // Each row reuses a 20-pixel slot of the ring: row 7 lands at 140 % 120 = 20 and overwrites
    // row 1.
    int sliceY = visibleRows * 20 % pitch;
    panelGraphics.setColor(16777215);
    panelGraphics.fillRect(0, sliceY, 176, 20);
    // Row bounds sit in every third entry from index 1. Row n runs from entry (n-1)*3+1 to entry
    // n*3+1, and row 0 starts at 0.
    Sprite.textStart = (visibleRows > 0) ? (int) Sprite.rowOffsets[(visibleRows - 1) * 3 + 1] : 0;
    Sprite.textEnd = Sprite.rowOffsets[visibleRows * 3 + 1];
    sprites[2].drawLabel(panelGraphics, currentText, 88, sliceY + 2, 17, false);
    // Java's % keeps the sign of the dividend, so this offset goes negative once scrollY drops
    // below top. The second blit fills whatever the first leaves of the viewport.
    int screenY = (scrollY - top) % pitch;
    g.drawImage(logoImage, 0, screenY + top, 20);
    if (screenY + pitch < viewH)
      g.drawImage(logoImage, 0, screenY + top + pitch, 20);
    return false;
  }

  private static void releasePanelBuffer() {
    logoImage = null;
    panelGraphics = null;
    Sprite.textStart = savedSpriteI;
    Sprite.textEnd = savedSpriteJ;
  }

  private static void runLoadingScreen(int action) throws Exception {
    if (action == 0) {
      setCursor(-4, -1, false);
      sprites[2].setAnimation(0);
      currentText = getText(99);
      sprites[2].setAnimation(0);
      String ver;
      // Falls back to "0.0.1" when MIDlet-Version is missing or empty.
      if ((ver = midlet.getAppProperty("MIDlet-Version")) == null || ver.equals(""))
        ver = "0.0.1";
      currentText = formatMessage(currentText, ver);
      // A height of 9999 leaves the layout effectively unbounded, so all of the text is laid out.
      layoutText(sprites[2], currentText, screenWidth, 9999);
      Sprite lh = sprites[2];
      String s = currentText;
      lh.setText(s, null);
      menuCursor2 = screenHeight - 32;
      initPanelBuffer();
    }
    if (action == 1) {
      int i = pollKey();
      // Scrolls two pixels per tick, or four while key 5, 11, 14 or 2 is held; 19 leaves to state
      // 6.
      int j = 2;
      if (i == 19) {
        goToState(6);
        playEffect(8);
      } else if (i == 5 || i == 11 || i == 14 || i == 2) {
        j = 4;
      }
      menuCursor2 -= j;
      sprites[2].setText(currentText, null);
      // Once the line is fully above the top edge, it wraps back to the bottom.
      if (menuCursor2 < -Sprite.lineHeight)
        menuCursor2 = screenHeight;
      endCounter -= j;
      // The last draw reported the end, so the scroll restarts from the bottom.
      if (hasScroll)
        endCounter = listHeight;
    }
    if (action == 3)
      releasePanelBuffer();
    if (action == 2) {
      drawCheckerBoard();
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 52, 176, panelBase);
      // Clips to the 100-pixel panel band at y=52 so the ring blits stay inside it; the full
      // screen clip is restored afterwards.
      screenGraphics.setClip(0, 52, 176, panelBase);
      sprites[2].setAnimation(0);
      hasScroll = drawScrollingPanel(screenGraphics, endCounter, 52, panelBase);
      screenGraphics.setClip(0, 0, 176, 208);
    }
    if (action == 4)
      runPendingAction();
  }

  private static void runPauseScreen(int action) throws Exception {
    if (action == 0) {
      bonusShown = true;
      actionPressed = true;
      setCursor(-2, -1, false);
      frameCount = 5;
      // Returning from state 12 keeps the current scene.
      if (screenState != 12)
        setScene(2);
      // A queued sound command is sent once, then the slot is marked empty with -1.
      if (pendingSound != -1) {
        dispatchCommand(116, pendingSound, -1, -1, -1);
        pendingSound = -1;
      }
      hudDirty = true;
    }
    if (action == 1) {
      checkCheatCodes();
      updatePhase();
      updateScreen();
      if (activeSprite != null) {
        // reloadNeeded skips exactly one followTarget call.
        if (reloadNeeded) {
          reloadNeeded = false;
        } else {
          activeSprite.followTarget();
        }
      }
      int pressed2;
      // Back or a forced redraw opens state 12, except while fadeLevel is 27 or the game is over.
      if (((pressed2 = highestSetBit()) == 19 || forceRedraw) &&
              fadeLevel != 27 && !gameOver) {
        blinkHidden = true;
        goToState(12);
        resetSound();
      }
      if (battleFlag == 0 &&
              findFreeSlot() > 0) {
        int d = takeSlot();
        bindId(d, true);
      }
      isCancelPressed = false;
    }
    if (action == 2) {
      renderScreen();
      tickIdle();
    }
  }

  private static void runMapScreen(int action) throws Exception {
    if (action == 0) {
      fadeStep = 0;
      if (exitPrompt) {
        setCursor(-1, -1, false);
      } else {
        setCursor(-1, -6, false);
      }
      needsRedraw = true;
      mapCols = SoundPlayer2.levelBounds[0][2];
      mapRows = SoundPlayer2.levelBounds[0][3];
      // The bounds shrink to the smallest body with stats[10] == 1, using its stats[8] and
      // stats[9] divided by 12.
      for (int q = 0; q < bodies.length; q++) {
        if (bodies[q].stats[10] == 1) {
          mapCols = Math.min(mapCols, bodies[q].stats[8] / 12);
          mapRows = Math.min(mapRows, bodies[q].stats[9] / 12);
        }
      }
      // Maps shorter than the 137-pixel view stay pinned at the top; taller ones start near the
      // player.
      if (mapRows * tileScale < 137) {
        cameraY = 0;
        atTopEdge = true;
      } else {
        cameraY = Math.max(0, ((roundToPixel(player.screenY) - (screenHeight >> 1)) / 12));
        atTopEdge = false;
      }
      // Clamps the view so it never runs past the end of the map: a map 200 high allows cameraY up
      // to 63.
      if (cameraY > mapRows * tileScale - 137) {
        cameraY = Math.max(0, mapRows * tileScale - 137);
      }
      if (mapCols * tileScale < 153) {
        cameraX = 0;
        atLeftEdge = true;
      } else {
        atLeftEdge = false;
        cameraX = Math.max(0, ((roundToPixel(player.screenX) + (screenWidth >> 1)) / 12));
      }
      if (cameraX > mapCols * tileScale - 153) {
        cameraX = Math.max(0, mapCols * tileScale - 153);
      }
    }
    if (action == 1) {
      updateCamera();
      needsRedraw = false;
    }

    if (action == 2) {
      // The first five draws after entering are always full redraws.
      if (fadeStep < 5) {
        needsRedraw = true;
        fadeStep = (short) (fadeStep + 1);
      }
      if (needsRedraw || forceRedraw) {
        renderScreen();
        needsRedraw = false;
      }
      drawMap();
      if (exitPrompt) {
        showDialog(1024 + introStep,
                boardSizes[introStep][2] + 0,
                boardSizes[introStep][3], boardSizes[introStep][4] == 1,
                boardSizes[introStep][5] == 1, boardSizes[introStep][6]);
        Sprite lh = sprites[9];
        Graphics g1 = screenGraphics;
        // Bit 0x100 of the clock flips every 256 ms, alternating frames 40 and 41 to make a
        // blinking marker.
        int j = ((System.currentTimeMillis() & 0x100L) != 0L) ? 40 : 41;
        int i = j;
        lh.drawFrame(g1, i, 167, 180, 0, 0, 0);
      }
    }
    if (action == 4)
      runPendingAction();
  }

  private static void runConversationScreen(int action) throws Exception {
    if (action == 0) {
      setCursor(-4, -3, false);
      busyTimer = 1;
      lastTickTime = 0L;
      needsRedraw = true;
      // Any open stream is closed before each loadResource.
      closeStream();
      loadResource("/DIA");
      animations = new ActiveAnimation[26];
      frameTable = new int[26];
      int[] k = new int[26];
      int j;
      for (j = 0; j < 26; j++) {
        animations[j] = new ActiveAnimation();
        animations[j].setIndex(j);
        animations[j].enterSection(0);
        // accumulator is read after each enterSection(0). Its full value goes into frameTable, and
        // divided by 512 it names the slot to load: 1536 gives slot 3.
        k[j] = accumulator / 512;
        frameTable[j] = accumulator;
      }
      setListItemsWithMode(-1, frameTable, 5, 1);
      String s = "/" + folderName(difficulty);
      for (j = 0; j < 26; j++) {
        // Slots already present are not loaded again, so entries that share a slot load it only
        // once.
        if (!hasSlot(k[j])) {
          tryLoadSlot(s, k[j]);
        }
      }
      closeStream();
      loadResource("/6");
      sprites[15] = loadSprite(31, 1, true, true);
      buttonIds = new int[5];
      PlayerStats.optionIndex = 0;
      busy2 = false;
      setScene(0);
    }
    // Drops the per-screen arrays when leaving.
    if (action == 3) {
      buttonIds = null;
      animations = null;
      frameTable = null;
    }
    if (action == 1) {
      if (!busy2)
        updateSelection();
      int pressed;
      if ((pressed = highestSetBit()) == 18 || pressed == 5 || pressed == 11) {
        if (!busy2) {
          fadeLevel = 7;
          menuState = 3;
          actorList[4].setFrame(animTable[menuState][1], 1);
          busy2 = true;
          setCursor(-4, -1, false);
          PlayerStats.resetBonus();
          activeCell = animations[selectedIndex];
          activeCell.enterSection(0);
          activeCell.setSlot(0, 0);
          menuState2 = 3;
          shuffleNeeded = true;
          moveQueued = false;
          cooldownA = 0;
          cooldownB = 0;
          cooldownC = 0;
          itemHandle = activeCell.getSlot(13);
          emptyValue = activeCell.getSlotAt(1, PlayerStats.optionIndex);
          lastRecord = -1;
          int k = 0;
          setScene(5);
        }
      } else if (pressed == 19) {
        // Back inside a conversation returns to the list; back from the list leaves through
        // gameMode 6.
        if (busy2) {
          busy2 = false;
          setCursor(-4, -3, false);
          setScene(0);
        } else {
          subMode = 4;
          gameMode = 6;
        }
      } else if (pressed == 13 && !busy2) {
        // Key 13 toggles between the two options. Switching to 1 needs the sign bit of
        // flagBits4[1] clear, but switching back to 0 is always allowed.
        if (PlayerStats.optionIndex == 0 && (flagBits4[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
          PlayerStats.optionIndex = 1;
        } else if (PlayerStats.optionIndex == 1) {
          PlayerStats.optionIndex = 0;
        }
      }
      if (busy2) {
        updateMenuSelection(1);
        updateMenu();
        PlayerStats.stepBonus();
      }
      updateCamera2();
      updateTransition(true);
    }
    if (action == 2) {
      // Redrawing continues while a dialog is pending and actor 11 has not finished.
      if (hasPendingDialog && !actorList[11].isDone())
        needsRedraw = true;
      if (needsRedraw || forceRedraw) {
        drawCheckerBoard();
        if (busy2) {
          drawMenu();
          drawScene();
        } else {
          int i1 = screenWidth >> 1;
          int j = screenHeight >> 1;
          // j - j/2 - j/4 puts the header a quarter of the way down: on a 208-pixel screen that is
          // 104 - 52 - 26 = 26.
          drawText(3, 0, "Playing as " + ((PlayerStats.optionIndex == 0) ? formatText(getText(570)) : formatText(getText(563))), i1, j - (j >> 1) - (j >> 2), 33);
          drawText(3, 0, "Press 7 to change", i1, j - (j >> 1) - (j >> 2), 17);
          setAnimatorPosition(i1, j);
          drawText(3, 0, "Conversations", i1, j + getCursorCenterX(), 3);
          setClipRect(screenGraphics, i1 - 146 / 2, j + getCursorRight(), 146, getCursorHeight());
          showPrompt(j + getCursorLabelX(), 1);
        }
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        needsRedraw = false;
      }
    }
  }

  private static void runLevelSelect(int action) throws Exception {
    if (action == 0) {
      setCursor(-4, -1, false);
      scrollListTo(-1, 0);
      if (screenState != 12)
        drawCheckerBoard();
      menuCursor2 = 0;
      busyTimer = 1;
      lastTickTime = 0L;
      needsRedraw = true;
      actionPressed = true;
      bonusShown = true;
    }
    if (action == 1) {
      int pressed2;
      if ((pressed2 = highestSetBit()) == 19) {
        subMode = 4;
        // Back sets gameMode to the current screenState.
        gameMode = screenState;
        playEffect(8);
      } else if (pressed2 == 12 || pressed2 == 4) {
        // There are five pages, 0 to 4, and the effect plays only when the cursor actually moves.
        menuCursor2++;
        if (menuCursor2 >= 5) {
          menuCursor2 = 4;
        } else {
          playEffect(8);
        }
        needsRedraw = true;
      } else if (pressed2 == 10 || pressed2 == 3) {
        menuCursor2--;
        if (menuCursor2 < 0) {
          menuCursor2 = 0;
        } else {
          playEffect(8);
        }
        needsRedraw = true;
      }
      updateTransition(true);
    }
    if (action == 2 &&
      (needsRedraw || forceRedraw)) {
      if (screenState == 12 &&
        bonusShown)
        renderScreen();
      if (!isLoaded) {
        int j = screenWidth >> 1;
        int k = (screenHeight >> 1) - 20;
        if (bonusShown) {
          setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        } else {
          int width = actorList[0].sprite.getFrameWidth(17);
          int left = (screenWidth - width) / 2 - 2;
          int top = k + getCursorCenterX() + 30;
          setClipRect(screenGraphics, left, top, width + 4, 110);
        }
        setAnimatorPosition(j, k);
        drawText(3, 0, getText(69).toUpperCase(), j, k + getCursorCenterX() + 4, 3);
        // Page text ids run from 913 to 917.
        int n = 913 + menuCursor2;
        currentText = getText(n);
        currentText = wrapText(sprites[2], currentText, 126);
        setClipRect(screenGraphics, j - 73, k + getCursorRight(), 146, getCursorHeight());
        // anchor is switched to 10 for this draw and restored right after.
        int m = sprites[2].anchor;
        (sprites[2]).anchor = 10;
        drawText(2, 0, currentText, j - 63 + 0, k + getCursorLabelX() - 38 + 0, 20);
        sprites[2].anchor = m;
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        if (subMode == 0 && busyTimer == 0 && !isPaused) {
          drawText(2, 0, (menuCursor2 + 1) + "/" + 5, j, k + getCursorLabelX() + 44, 17);
          // Arrows are drawn only where a previous or next page exists.
          if (menuCursor2 > 0) {
            Sprite s = actorList[14].sprite;
            Graphics g = screenGraphics;
            int y = k + getCursorLabelX() + 51;
            int x = j - 63 + 0;
            s.drawSubFrame(g, 41, 0, x, y, 0, 0, 0);
          }
          if (5 - 1 > menuCursor2) {
            Sprite s = actorList[14].sprite;
            Graphics g = screenGraphics;
            int y = k + getCursorLabelX() + 51;
            int x = j + 63 - 0;
            s.drawSubFrame(g, 40, 0, x, y, 0, 0, 0);
          }
        }
      }
      needsRedraw = false;
    }
    // After the pending action runs, the whole screen is cleared and fully redrawn.
    if (action == 4) {
      runPendingAction();
      setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
      drawCheckerBoard();
      needsRedraw = true;
      bonusShown = true;
    }
  }
}
