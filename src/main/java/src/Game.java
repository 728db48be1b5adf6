import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Constants, Runnable {
  public static boolean isPaused;
  public static int selection;
  public static boolean redrawAll;
  public static final int[][] tileTable;
  public static final int[][] layoutTable;
  public static int frameCount;
  public static int gameMode;
  public static int menuItem;
  public static boolean loading;
  public static byte[] levelData;
  static boolean needsRepaint;
  public static int menuTop;
  public static int menuCount;
  public static int[] scoreTable;
  public static int[] itemCounts;
  public static int screenWidth;
  public static int screenHeight;
  public static int cameraX;
  public static int cameraY;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static Element currentElement;
  public static int[] colorTable;
  public static int cursorX;
  public static int cursorY;
  public static int targetX;
  public static int targetY;
  public static int scrollX;
  public static int scrollY;
  static int keyState;
  static int keyPressed;
  public static final int[] offsetsX;
  public static final int[] offsetsY;
  public static final int[] frameSizes;
  public static boolean showHud;
  public static boolean showMap;
  public static int levelIndex;
  public static int stageNumber;
  public static int status;
  public static int score;
  public static int lives;
  public static boolean hudDirty;
  static byte[] mapData;
  static byte[] collisionData;
  public static int textX;
  public static PlayerStats activeActor;
  public static int textY;
  public static int textWidth;
  public static byte[] flags;
  public static byte[] saveData;
  static byte[] animData;
  static int[] codeOffsets;
  static int[] jumpTargets;
  static byte[] animBytes;
  /**
   * Script call stack; see pushState for the packing.
   */
  static long[] longStack;
  static int currentIndex;
  static int entryCount;
  static int codeLength;
  static int animOffset;
  static int nextStage;
  static int bonusTimer2;
  static int[] actionQueue;
  static boolean keepLoaded;
  static PlayerStats[] actorList;
  static int blockCount;
  static ScriptMachine[] animations;
  static int[] animationTimers;
  static int timerValue;
  static int hitBoxCount;
  public static int tickCount;
  public static Image backgroundImage;
  public static int choiceIndex;
  public static Element[] elements;
  public static boolean bonusEnabled;
  /**
   * Queue of block ids waiting to run; -1 marks a free slot.
   */
  public static int[] slotCounts;
  public static int busyCount;
  public static int cooldown;
  public static boolean fastMode;
  public static boolean autoMove;
  public static boolean isRefreshing;
  public static boolean scriptStop;
  static int resumeScript;
  private static Hashtable resources;
  static Random random;

  // Copies script blocks into the command buffer and returns the position after the last one read.
  private static int readScript(byte[] script, int pos, int[] table, boolean emit)
  {
    if (script != null) {
      int step = 1;
      while ((step != 0) && (pos < script.length)) {
        int type = readByte(script, pos) & 0xFF;
        pos++;
        // A byte below 101 is not part of this script. pos is stepped back so the caller reads it
        // next.
        if (type < 101) {
          step = 0;
          pos--;
        } else {
          int id = 0;
          if (type == 101) {
            id = readShort(script, pos) & 0xFFFF;
            // fastMode shifts block ids into a separate range, e.g. 42 becomes 10042.
            if (fastMode) { id += 10000; }
            pos += 2;
          }
          int count = readByte(script, pos) & 0xFF;
          pos++;
          switch (type) {
          // Type 101 opens a block: its id, start offset and a command count of 0 are recorded.
          // Its payload is skipped, not copied.
          case 101: 
            if (emit) {
              table[entryCount] = id;
              jumpTargets[entryCount] = codeLength;
              animBytes[entryCount] = 0;
              entryCount++;
            }
            
            pos += count;
            break;
          case 129: {
            int cmdStart = 0;
            if (emit) {
              // Every command after a 101 is counted into the last block, so with emit set a 101
              // must come first. The count is a byte and wraps after 255.
              animBytes[(entryCount - 1)] = ((byte)(animBytes[(entryCount - 1)] + 1));
              cmdStart = codeLength;
              animData[codeLength] = ((byte)type);
              codeLength += 1;
              animData[codeLength] = ((byte)count);
              codeLength += 1;
            }
            
            // Command layout is type byte, count byte, then count 16-bit operands. Without emit
            // only pos advances.
            for (int i = 0; i < count << 1; i++) {
              if (emit) {
                animData[codeLength] = script[pos];
                codeLength += 1;
              }
              pos++;
            }
            if (emit) {
              // Each 129 supplies eight operands to actionQueue, e.g. the fourth one read
              // (hitBoxCount 3) fills entries 24 to 31. The command must carry at least eight
              // operands.
              int index = hitBoxCount * 8;
              hitBoxCount += 1;
              actionQueue[(index + 0)] = readShort(animData, (cmdStart + 2 + 0));
              actionQueue[(index + 1)] = readShort(animData, (cmdStart + 2 + 2));
              actionQueue[(index + 2)] = readShort(animData, (cmdStart + 2 + 4));
              actionQueue[(index + 3)] = readShort(animData, (cmdStart + 2 + 6));
              actionQueue[(index + 4)] = readShort(animData, (cmdStart + 2 + 8));
              actionQueue[(index + 5)] = readShort(animData, (cmdStart + 2 + 10));
              actionQueue[(index + 6)] = readShort(animData, (cmdStart + 2 + 12));
              actionQueue[(index + 7)] = readShort(animData, (cmdStart + 2 + 14));
            }
            break;
          }
          case 154: {
            int cmdStart = 0;
            if (emit) {
              animBytes[(entryCount - 1)] = ((byte)(animBytes[(entryCount - 1)] + 1));
              cmdStart = codeLength;
              animData[codeLength] = ((byte)type);
              codeLength += 1;
              animData[codeLength] = ((byte)count);
              codeLength += 1;
            }
            
            for (int i = 0; i < count << 1; i++) {
              if (emit) {
                animData[codeLength] = script[pos];
                codeLength += 1;
              }
              pos++;
            }
            if (emit) {
              animations[blockCount] = new ScriptMachine();
              // The first operand of a 154 is moved into animationTimers and replaced by the index
              // of its new ScriptMachine.
              animationTimers[blockCount] = readShort(animData, (cmdStart + 2 + 0));
              writeShort(animData, (cmdStart + 2 + 0), (short)blockCount);
              blockCount += 1;
            }
            break;
          }
          default: 
            if (type >= 102) {
              if (emit) {
                animBytes[(entryCount - 1)] = ((byte)(animBytes[(entryCount - 1)] + 1));
                animData[codeLength] = ((byte)type);
                codeLength += 1;
                animData[codeLength] = ((byte)count);
                codeLength += 1;
              }
              
              for (int i = 0; i < count << 1; i++) {
                if (emit) {
                  animData[codeLength] = script[pos];
                  codeLength += 1;
                }
                pos++;
              }
            } else {
              step = 0;
            }
            break;
          }
        }
      }
    }
    return pos;
  }
  
  // Replaces raw ids in command operands by their index in the given lookup tables.
  private static void patchOperands(int[][] mapping)
  {
    for (int i = 0; i < entryCount; i++) {
      int offset = jumpTargets[i];
      int commands = animBytes[i] & 0xFF;
      for (int j = 0; j < commands; j++) {
        int type = animData[(offset + 0)] & 0xFF;
        switch (type) {
        case 111: 
          patchOperand(offset, 0, mapping[0]);
          break;
        case 112: 
          patchOperand(offset, 0, mapping[1]);
          patchOperand(offset, 1, mapping[2]);
        case 113: 
          patchOperand(offset, 0, mapping[1]);
          break;
        case 114: 
          // Jump targets are turned into block indices here. runScript uses them directly as
          // indices into jumpTargets, so blocks containing 114 need this pass before they run.
          patchOperand(offset, 0, mapping[2]);
        }
        
        
        // Steps over the header and operands, e.g. count 3 advances 2 + 6 = 8 bytes.
        offset += 2 + ((animData[(offset + 1)] & 0xFF) << 1);
      }
    }
  }
  
  private static void patchOperand(int offset, int param, int[] look)
  {
    int target = offset + 2 + (param << 1);
    // The id is read unsigned, 0 to 65535. An id missing from the table becomes -1, which callers
    // such as setActorValue skip.
    int value = readShort(animData, target) & 0xFFFF;
    int i = 0;
    while ((i < look.length) && (value != look[i])) {
      i++;
    }
    if (i < look.length) {
      writeShort(animData, target, (short)i);
    } else {
      writeShort(animData, target, (short)-1);
    }
  }
  
  // Saves offset, remaining count and block index so a called block can return here.
  private static void pushState()
  {
    // Keeps at most ten frames, indices 0 to 9. A push past that depth is dropped, so the jump
    // still happens but the caller is never resumed.
    if (currentIndex < 9) {
      currentIndex += 1;
      // Packs the frame as offset in the high 32 bits, remaining count in bits 16 to 31 and block
      // index in the low 16. The count comes from an unsigned byte, so it never reaches bit 31 and
      // cannot sign-extend into the offset when the int is widened to long.
      longStack[currentIndex] = ((long) animOffset << 32 | (bonusTimer2 & 0xFFFF) << 16 | nextStage & 0xFFFF);
    }
  }
  
  private static void popState()
  {
    // Pops repeatedly, skipping frames whose saved count is 0. A jump that was the last command of
    // its block is saved with a count of 0, so it returns straight to the block above.
    while ((currentIndex >= 0) && (bonusTimer2 == 0)) {
      animOffset = ((int)(longStack[currentIndex] >> 32 & 0xFFFFFFFF));
      bonusTimer2 = ((int)(longStack[currentIndex] >> 16 & 0xFFFF));
      nextStage = ((int)(longStack[currentIndex] & 0xFFFF));
      currentIndex -= 1;
    }
  }
  
  private static boolean runScriptAt(int stageIndex)
  {
    boolean result = false;
    scriptStop = false;
    nextStage = stageIndex;
    animOffset = jumpTargets[stageIndex];
    // The count is read unsigned, 0 to 255. A block with 0 commands finishes at once.
    bonusTimer2 = (animBytes[stageIndex] & 0xFF);
    result = runScript();
    return result;
  }
  
  // Runs commands until the block ends or a waiting command (150 and above) is reached.
  private static boolean runScript()
  {
    int type = animData[(animOffset + 0)] & 0xFF;
    boolean result = false;
    int count = 0;
    // A 153 or 119 whose part value is at most 1 is run at once as a 119 that also refreshes the
    // frame. Any other 153 stays a waiting command and ends the loop below.
    if ((bonusTimer2 > 0) && ((type == 153) || (type == 119))) {
      keepLoaded = false;
      int dir = 2;
      if (type == 153) {
        count = maxPartValue(readShort(animData, (animOffset + 2 + 0)));
        dir = count;
      } else if (type == 119) {
        count = maxPartValue(readShort(animData, (animOffset + 2 + 0)));
        dir = count;
      }
      if (dir <= 1) {
        keepLoaded = true;
        type = 119;
      }
    }
    while ((bonusTimer2 > 0) && (type < 150)) {
      switch (type) {
      case 120: 
        updateWindow(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), readShort(animData, (animOffset + 2 + 10)));
        
        break;
      case 126: 
        addWindow(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), readShort(animData, (animOffset + 2 + 8)), readShort(animData, (animOffset + 2 + 10)), readShort(animData, (animOffset + 2 + 12)), readShort(animData, (animOffset + 2 + 14)), readShort(animData, (animOffset + 2 + 16)), readShort(animData, (animOffset + 2 + 18)), readShort(animData, (animOffset + 2 + 20)), readShort(animData, (animOffset + 2 + 22)), readShort(animData, (animOffset + 2 + 24)), readShort(animData, (animOffset + 2 + 26)), readShort(animData, (animOffset + 2 + 28)), readShort(animData, (animOffset + 2 + 30)), readShort(animData, (animOffset + 2 + 32)), readShort(animData, (animOffset + 2 + 34)));
        
        break;
      case 127: 
        closeWindow(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 110: 
        setActorAnim(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 111: 
        setActorValue(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 133: 
        setCounter(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)));
        
        break;
      case 132: 
        dispatchCommand(116, readShort(animData, (animOffset + 2 + 0)), -1, -1, -1);
        
        break;
      case 112: 
        setEntityState(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 113: 
        setEntityValue(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 140: 
        useChest(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 144: 
        dispatchCommand(108, readShort(animData, (animOffset + 2 + 0)), 1, -1, -1);
        
        break;
      case 121: 
        // Operand 0 is offset by 7 before dispatch.
        dispatchCommand(108, 7 + readShort(animData, (animOffset + 2 + 0)), 0, -1, -1);
        
        break;
      case 122: {
        PlayerStats ptr = PlayerStats.findActor(readShort(animData, (animOffset + 2 + 0)));
        if (ptr != null) {
          // Operand 1 equal to 1 shows the actor; any other value hides it. Kind 16 actors also
          // add or remove their solid area.
          ptr.hidden = (readShort(animData, (animOffset + 2 + 2)) != 1);
          if (ptr.kind == 16) {
            if (ptr.hidden) {
              clearSolidArea(ptr);
            } else {
              markSolidArea(ptr);
            }
          }
        }
        break;
      }
      case 138: 
        saveSettings();
        break;
      case 139: 
        setBitFlag(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 128: 
        enterRoom(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), readShort(animData, (animOffset + 2 + 8)), readShort(animData, (animOffset + 2 + 10)));
        
        break;
      case 134: 
        queueScript(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 142: 
        PlayerStats.savedCounter = PlayerStats.counter;
        saveSettings();
        resumeScript = -1;
        // Returns without decrementing or advancing. The counter saved here is what command 162
        // compares against.
        return false;
      case 147: 
        setScreen(27);
        break;
      case 135: 
        setDoorState(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 115: 
        useEntity(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), readShort(animData, (animOffset + 2 + 8)));
        
        break;
      case 143: 
        updateOpenDoors(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 136: 
        setWindowOption(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)));
        
        break;
      case 149: 
        setCameraMode(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 137: 
        PlayerStats.removeTable(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 118: 
        setMinStep(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 148: 
        setCamera(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)));
        
        break;
      case 129: 
        // Variant 0 uses operands 0 to 3 and variant 1 uses operands 4 to 7, the same eight read
        // into actionQueue.
        if (PlayerStats.variant == 0) {
          setArea(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), false);

        }
        else if (PlayerStats.variant == 1) {
          setArea(readShort(animData, (animOffset + 2 + 8)), readShort(animData, (animOffset + 2 + 10)), readShort(animData, (animOffset + 2 + 12)), readShort(animData, (animOffset + 2 + 14)), false);
        }
        break;
      case 124: 
        frameCount = 2;
        gameMode = 6;
        setGameState(4);
        break;
      case 123: 
        dispatchCommand(120, readShort(animData, (animOffset + 2 + 0)), -1, -1, -1);
        
        break;
      case 119: 
        loadSprite(readShort(animData, (animOffset + 2 + 0)), false);
        if (keepLoaded) {
          updateCooldown();
          updateFrame();
          triggerActions();
          keepLoaded = false;
        }
        break;
      }
      
      
      bonusTimer2 -= 1;
      boolean jump = type == 114;
      // A jump that ends its block must still take the jump branch, so it is kept out of the pop
      // path.
      if ((bonusTimer2 <= 0) && (!jump)) {
        if (currentIndex >= 0) {
          popState();
        }
      } else {
        int last = animOffset;
        if (bonusTimer2 > 0) {
          animOffset += 2 + ((animData[(animOffset + 1)] & 0xFF) << 1);
        }
        // The frame is pushed after the count is decremented and the offset advanced, so returning
        // continues at the command after the jump.
        if (jump) {
          pushState();
          int next = readShort(animData, (last + 2 + 0));
          nextStage = next;
          animOffset = jumpTargets[next];
          bonusTimer2 = (animBytes[next] & 0xFF);
        }
      }
      
      // Repeats the check above for the next command, so a converted 153 is seen before the loop
      // tests type < 150.
      if ((bonusTimer2 > 0) && ((type = animData[(animOffset + 0)] & 0xFF) == 153 || type == 119)) {
        keepLoaded = false;
        int dir = 2;
        if (type == 153) {
          count = maxPartValue(readShort(animData, (animOffset + 2 + 0)));
          dir = count;
        } else if (type == 119) {
          count = maxPartValue(readShort(animData, (animOffset + 2 + 0)));
          dir = count;
        }
        if (dir <= 1) {
          keepLoaded = true;
          type = 119;
        }
      }
    }
    

    // A count left over means a waiting command (150 and above) was reached. It is started here
    // and later polled by runConditional; with no count left, the block and every caller are done.
    if (bonusTimer2 > 0) {
      switch (type) {
      case 150: 
        addEntityItem(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 151: 
        startMenu(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)));
        
        break;
      case 152: 
        startBattle(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 153: 
        openMenuPage(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 154: 
        setTarget(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 155: 
        showSubMenu(readShort(animData, (animOffset + 2 + 2)));
        break;
      case 157: 
        startTransition(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)));
        
        break;
      case 158: {
        count = 0;
        for (int i = 0; i < 6; i++) {
          // Operands 4 to 9 are the options; (4 + i) << 1 is their byte offset, e.g. i = 2 gives
          // 12.
          if (readShort(animData, (animOffset + 2 + (4 + i << 1))) > 0) {
            count++;
          }
        }
        // Picks among the first count options, so positive options must come first. Scripts must
        // give at least one: with none, the modulo below throws ArithmeticException.
        int current = randomRange(0, count);
        // Actors of kind 4 cycle through the options in order instead of picking at random.
        if ((activeActor != null) && (activeActor.kind == 4)) {
          current = choiceIndex % count;
          choiceIndex += 1;
        }
        startMenu(readShort(animData, (animOffset + 2 + (4 + current << 1))), readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)));
        
        break;
      }
      case 159: {
        int current = randomRange(0, 2);
        if ((activeActor != null) && (activeActor.kind == 4)) {
          // Two options at operands 4 and 5. Kind 4 actors alternate them by id plus the running
          // choice index.
          current = (activeActor.id + choiceIndex) % 2;
        }
        startMenu(readShort(animData, (animOffset + 2 + (4 + current << 1))), readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)));
        
        break;
      }
      case 160: 
        startLevel(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 10)));
        
        break;
      case 161: 
        startIntro();
        break;
      case 162: 
        dispatchCommand(120, readShort(animData, (animOffset + 2 + 0)), -1, -1, -1);
        
        break;
      case 163: 
        startDialog(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
        
        break;
      case 164: 
        resetLevel(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 10)));
        
        break;
      case 165: 
        enterScene(readShort(animData, (animOffset + 2 + 0)));
        break;
      case 166: 
        beginScroll(readShort(animData, (animOffset + 2 + 0)));
      }
      
      setPhase(1);
    } else {
      setPhase(0);
      result = true;
      if (gameMode == -1) {
        if ((!isPaused) && (busyCount == 0)) {
          int free = findFreeSlot();
          // Index 0 free means no block is queued, because storeSlot fills from the front. Only
          // then is the idle state saved.
          if ((free == 0) && (cooldown <= 0)) {
            scriptStop = true;
            autoMove = false;
            isRefreshing = false;
            bonusEnabled = false;
            saveSettings();
            saveUnits();
          }
        }
      }
    }
    
    return result;
  }
  
  // Checks whether the current waiting command has finished and, if so, continues the script.
  private static boolean runConditional() {
    int type = animData[(animOffset + 0)] & 0xFF;
    boolean result = false;
    boolean done = false;
    switch (type) {
    case 151: 
      result = checkAction(readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 8)));
      
      break;
    case 155: 
      result = updateMenu2(readShort(animData, (animOffset + 2 + 2)));
      
      break;
    case 158: 
      result = checkAction(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 6)));
      
      break;
    case 159: 
      result = checkAction(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 6)));
      
      break;
    case 152: 
      result = updateBattle();
      break;
    case 165: 
      result = moveTowards(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)));
      
      break;
    case 166: 
      result = isScrollDone();
      break;
    case 160: 
      result = updateDialog(readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), readShort(animData, (animOffset + 2 + 8)), readShort(animData, (animOffset + 2 + 10)), readShort(animData, (animOffset + 2 + 12)), readShort(animData, (animOffset + 2 + 14)), readShort(animData, (animOffset + 2 + 16)), readShort(animData, (animOffset + 2 + 18)));
      
      break;
    case 163: 
      result = dialogFinished();
      break;
    case 150: 
      result = isEntityDone(readShort(animData, (animOffset + 2 + 0)));
      break;
    case 161: 
      result = updateIntro2();
      break;
    case 164: 
      result = updateChoice(readShort(animData, (animOffset + 2 + 2)), readShort(animData, (animOffset + 2 + 4)), readShort(animData, (animOffset + 2 + 6)), readShort(animData, (animOffset + 2 + 8)));
      
      break;
    case 154: 
      result = canTalk();
      break;
    
    case 153: 
      result = canMove();
      break;
    
    case 162: 
      scriptStop = true;
      // Done only once the counter matches the value saved by command 142.
      result = PlayerStats.counter == PlayerStats.savedCounter;
      break;
    
    case 157: 
      result = updateActor(readShort(animData, (animOffset + 2 + 0)));
      break;
    default: 
      result = true;
    }
    
    // On completion the waiting command counts as run, and execution continues with the next
    // command, the caller's frame, or the end of the script.
    if (result) {
      finishWait();
      bonusTimer2 -= 1;
      if (bonusTimer2 > 0) {
        animOffset += 2 + (animData[(animOffset + 1)] << 1);
        done = runScript();
      } else if (currentIndex >= 0) {
        popState();
        done = runScript();
      } else {
        setPhase(0);
        done = true;
        if (gameMode == -1) {
          if ((!isPaused) && (busyCount == 0)) {
            int free = findFreeSlot();
            if ((free == 0) && (cooldown <= 0)) {
              scriptStop = true;
              autoMove = false;
              isRefreshing = false;
              bonusEnabled = false;
              saveSettings();
              saveUnits();
            }
          }
        }
      }
    }
    return done;
  }
  
  private static void prepareOperation()
  {
    int type = animData[(animOffset + 0)] & 0xFF;
    switch (type) {
    case 155: 
      drawStatus(readShort(animData, (animOffset + 2 + 0)), readShort(animData, (animOffset + 2 + 2)));
      
      break;
    case 152: 
      drawScore(readShort(animData, (animOffset + 2 + 0)));
      
      break;
    case 163: 
      showMenu(readShort(animData, (animOffset + 2 + 0)));
      hudDirty = true;
      break;
    case 161: 
      drawIntro();
      break;
    // These waiting commands have nothing to draw.
    case 153: 
    case 154: 
    case 157: 
      return;
    default: 
      break;
    }
  }
  
  static boolean hasBinding(int id) {
    for (int i = 0; i < codeOffsets.length; i++) {
      if (id == codeOffsets[i]) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean bindId(int id, boolean immediate) {
    for (int i = 0; i < codeOffsets.length; i++) {
      if (id == codeOffsets[i]) {
        // When immediate, the block runs now; otherwise its id is queued. A full queue drops the
        // id.
        if (immediate) {
          runScriptAt(i);
        } else {
          storeSlot(id);
        }
        return true;
      }
    }
    return false;
  }
  
  private static void clearSlots() {
    // -1 marks a free slot; ten slots in all.
    for (int i = 0; i < 10; i++) {
      slotCounts[i] = -1;
    }
  }
  
  private static int findFreeSlot() {
    for (int i = 0; i < 10; i++) {
      if (slotCounts[i] == -1) {
        return i;
      }
    }
    // 10 means every slot is taken.
    return 10;
  }
  
  private static void storeSlot(int id) {
    for (int i = 0; i < 10; i++) {
      if (slotCounts[i] == -1) {
        slotCounts[i] = id;
        return;
      }
    }
  }
  
  private static int takeSlot() {
    // Returns the most recently stored id (last in, first out), or -1 when slot 0 is free. With
    // all ten full it takes slot 9.
    for (int i = 0; i < 9; i++) {
      if (slotCounts[(i + 1)] == -1) {
        int value = slotCounts[i];
        slotCounts[i] = -1;
        return value;
      }
    }
    
    int value = slotCounts[9];
    slotCounts[9] = -1;
    return value;
  }
  
  private static void setActorAnim(int id, int id2) {
    PlayerStats ptr = null;
    if ((ptr = PlayerStats.findActor(id)) == null) {
      new StringBuffer().append("Script_ActionSF_SetAnim: No actor with id (").append(id).append(")");
      return;
    }
    // Actors without graphics state are left unchanged.
    if (ptr.gfxState == null)
    {
      return;
    }
    // Kind 15 actors get moveStep(0) before the animation changes, and kind 17 actors also keep
    // the animation id.
    if (ptr.kind == 15) {
      PlayerStats.moveStep(0, ptr);
    }
    if (ptr.kind == 17) {
      ptr.animId = id2;
    }
    ptr.gfxState.setAnimation(id2, -1);
  }
  
  private static void setActorValue(int id, int id2) {
    // A negative id is an unmatched id from patchOperand, so it is ignored.
    if (id >= 0) {
      actorList[id].values[0] = id2;
    }
  }
}
