import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements MaskConstants, Runnable {
	public static int mapIndex;
	public static boolean actionPressed;
	public static boolean bonusShown;
	public static final int[][] boardSizes;
	public static final int[][] animTable;
	public static int frameCount;
	public static int gameMode;
	public static int menuCursor2;
	public static boolean finished;
	public static int scrollX;
	public static int scrollY2;
	public static boolean inputLocked2;
	public static Sprite cameraSprite;
	static int battleType;
	public static final int[] stageValues;
	static boolean drawingPartial;
	public static SoundPlayer2[] sprites2;
	public static int comboCount;

	static int cursorIndex;
	static short[] tileData;
	static byte[] spriteSizes;
	static int actorCount;
	static short[] partOffsets;
	static byte[] scriptBytes;
	static boolean[] actorActive;
	static int[] partOwner;
	static int[] partType;
	static byte[] actorFlags;
	static int[] partTarget;
	static int[] partScriptStart;
	static int[] partEnd;
	static int[] actorDx;
	static int[] actorDy;
	static PlayerStats[] actorSprites;
	static PlayerStats[] partSecondary;
	static int groupCount;
	static int groupStart;
	static boolean forceAll;
	static int pendingCount;

	public static int activeIndex;
	public static int slotData;
	static boolean keepLoaded;
	
	static PlayerStats[] actorList;
	static ScriptMachine[] animations;
	static int[] animationTimers;
	static PlayerStats activeSprite;
	static PlayerStats player;
	
	static int activeWindows;
	static int focusWindow;
	
	static int[][] bonusTable;
	
	public static int pageCount;
	public static int pageIndex;
	public static int linesPerPage;
	public static int baseY;
	public static String currentText;
	public static short[] glyphWidths;
	
	public static boolean entryJustStarted;
	public static String playerName;
	
	public static int charIndex;
	public static int charTimer;
	
	public static ScriptMachine activeCell;
	
	public static int endCounter;
	
	public static boolean hasScroll;
	public static boolean hasRecord;

	public static boolean battleOver;
	
	public static Image[] images;
	
	public static Sprite[] sprites;
	public static boolean introDone;
	
	public static String versionText;
	public static int animFrame;
	public static int introOffset;
	public static int cooldown;
	
	public static int currentBlock;
	
	public static boolean hasSave;
	
	public static boolean exitFade;
	
	public static final int[] layerOffsets;
	
	static int screenWidth = 176;
	static int screenHeight = 208;
	static MIDlet midlet;
	static int frameDelta;
	private static String statusText;
	
	/**
	 * Multi-tap name entry. charIndex holds the pending uppercase letter or -1; charTimer counts
	 * frameDelta while a letter is pending and is -1 otherwise. Only the first letter stays
	 * uppercase; later ones get +32, turning 'A'..'Z' into 'a'..'z'. Names stop at 8 characters.
	 */
	private static void updateNameEntry() {
		if (charTimer >= 0) {
			charTimer += frameDelta;
		}
		// A pending letter left alone for more than 800 units of frameDelta is committed.
		if (charTimer > 800) {
			if (playerName.length() > 0) {
				charIndex += 32;
			}
			playerName = new StringBuffer().append(playerName).append((char)charIndex).toString();
			currentText = new StringBuffer().append(getText(1721)).append(playerName).toString();
			layoutText(sprites[2], currentText, 158, 69);
			
			try {
				copyArray(Sprite.glyphData, 0, glyphWidths, 0, 1000);
			} catch (Exception ignored) {}
			
			// Line height plus spacing must be at most 69, or linesPerPage is 0 and the next line
			// divides by zero. Taking glyphWidths[0] as the line count, this rounds up: 5 lines at
			// 3 per page give (5 - 1) / 3 + 1 = 2 pages.
			linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
			pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
			pageIndex = 0;
			charIndex = -1;
			charTimer = -1;
		}
		
		int input;
		if ((input = highestSetBit()) == 18 || (input == 19) || (input >= 8 && input <= 15)) {
			// The first accepted key wipes the preset name, even key 18.
			if (entryJustStarted) {
				entryJustStarted = false;
				playerName = "";
			}
			
			if (input == 18) {
				return;
			}
			
			// Key 19 first cancels a pending letter; only with none pending does it delete the
			// last committed character.
			if (input == 19) {
				if (charIndex != -1) {
					charIndex = -1;
				} else if (playerName.length() > 0) {
					playerName = playerName.substring(0, playerName.length() - 1);
				}
				
				currentText = new StringBuffer().append(getText(1721)).append(playerName).toString();
				layoutText(sprites[2], currentText, 158, 69);
				
				try {
					copyArray(Sprite.glyphData, 0, glyphWidths, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
				pageIndex = 0;
				activeIndex = baseY;
				charTimer = -1;
				return;
			}
			
			// At the length limit, letter keys only drop the pending letter.
			if (playerName.length() >= 8) {
				charIndex = -1;
				charTimer = -1;
				return;
			}
			
			// keys 8..15 cycle through letters like a phone keypad; 13 and 15 hold four letters
			int baseChar;
			switch (input) {
				case 13: {
					baseChar = 65 + 15;
					break;
				}
				case 14: {
					baseChar = 65 + 19;
					break;
				}
				case 15: {
					baseChar = 65 + 22;
					break;
				}
				// Keys 8 to 12 take three letters each: key 9 gives 65 + 3 * 1 = 68, 'D'. Key 13
				// takes four, so 14 and 15 start at fixed letters.
				default: {
					baseChar = 65 + (input - 8) * 3;
				}
			}
			
			// No letter pending: show the key's first letter between the \\^ markers and start its
			// timer.
			if (charIndex == -1) {
				charIndex = baseChar;
				charTimer = 0;
				currentText = new StringBuffer().append(getText(1721)).append(playerName).toString();
				printText(sprites[2], currentText);
				if (playerName.length() > 0) {
					baseChar = baseChar + 32;
				}
				
				currentText = new StringBuffer().append(currentText).append("\\^").append((char)(baseChar)).append("\\^").toString();
				layoutText(sprites[2], currentText, 158, 69);
				
				try {
					copyArray(Sprite.glyphData, 0, glyphWidths, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
				pageIndex = 0;
				return;
			}
			
			// Same key again: step to its next letter, wrapping after the last, and restart the
			// timer.
			if ((charIndex) >= baseChar && charIndex < baseChar + (input == 13 || input == 15 ? 4 : 3)) {
				charTimer = 0;
				charIndex++;
				if (charIndex >= baseChar + (input == 13 || input == 15 ? 4 : 3)) {
					charIndex = baseChar;
				}
				
				currentText = new StringBuffer().append(getText(1721)).append(playerName).toString();
				printText(sprites[2], currentText);
				int shownChar = charIndex;
				if (playerName.length() > 0) {
					shownChar += 32;
				}
				
				currentText = new StringBuffer().append(currentText).append("\\^").append((char)(shownChar)).append("\\^").toString();
				layoutText(sprites[2], currentText, 158, 69);
				
				try {
					copyArray(Sprite.glyphData, 0, glyphWidths, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
				pageIndex = 0;
				return;
			}
			
			// A different key commits the pending letter, then starts that key's first letter.
			if (playerName.length() > 0) {
				charIndex += 32;
			}
			
			playerName = new StringBuffer().append(playerName).append((char)(charIndex)).toString();
			charIndex = baseChar;
			charTimer = 0;
			// Reaching 8 characters ends entry with nothing pending.
			if (playerName.length() >= 8) {
				charIndex = -1;
				charTimer = -1;
				currentText = new StringBuffer().append(getText(1721)).append(playerName).toString();
				layoutText(sprites[2], currentText, 158, 69);
				
				try {
					copyArray(Sprite.glyphData, 0, glyphWidths, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
				pageIndex = 0;
				return;
			}
			
			currentText = new StringBuffer().append(getText(1721)).append(playerName).toString();
			printText(sprites[2], currentText);
			if (playerName.length() > 0) {
				baseChar += 32;
			}
			
			currentText = new StringBuffer().append(currentText).append("\\^").append((char)(baseChar)).append("\\^").toString();
			layoutText(sprites[2], currentText, 158, 69);
			
			try {
				copyArray(Sprite.glyphData, 0, glyphWidths, 0, 1000);
			} catch (Exception ignored) {}
			
			linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
			pageCount = (glyphWidths[0] - 1) / linesPerPage + 1;
			pageIndex = 0;
		}
	}
	
	/**
	 * For each live slot (column 0 above 0), writes one point per entry into columns 18..27, two
	 * per entry. Entry 0 reads columns 2..4, entries 1..4 read 6..8, 9..11, 12..14 and 15..17,
	 * each as x, y, block.
	 */
	private static void updateSkillSlots() {
		for (int slot = 0; slot < 3; ++slot) {
			if (bonusTable[slot][0] > 0) {
				for (int entry = 0; entry < 5; ++entry) {
					int column = 2;
					if (entry > 0) {
						column = 6 + 3 * (entry - 1);
					}
					
					if (bonusTable[slot][column] > 0) {
						int targetBlock;
						if ((targetBlock = ((int)bonusTable[slot][column + 2])) == currentBlock) {
							bonusTable[slot][18 + (entry << 1) + 0] = ((int)bonusTable[slot][column + 0]);
							bonusTable[slot][18 + (entry << 1) + 1] = ((int)bonusTable[slot][column + 1]);
						} else {
							int match = 0;
							int fallback = 0;
							int secondary = 0;
							
							// Pick an actor of kind 56 with attributes[8] == 1: one in the target
							// block first (block 2 also accepts 1), then one in block 5, then any;
							// within each group the last found wins. Id 0 means none, and the
							// entry keeps its previous point.
							for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
								if (actor.kind != 56) {
									continue;
								}
								
								if (actor.attributes[8] != 1) {
									continue;
								}
								
								if (actor.attributes[3] == targetBlock || (targetBlock == 2 && actor.attributes[3] == 1)) {
									match = ((int)actor.id);
								} else if (actor.attributes[3] == 5) {
									secondary = ((int)actor.id);
								} else {
									fallback = ((int)actor.id);
								}
							}
							
							if (match == 0) {
								match = secondary;
							}
							
							if (match == 0) {
								match = fallback;
							}
							
							if (match != 0) {
								PlayerStats actor = PlayerStats.findActor(match);
								int yOffset = 0;
								if (currentBlock == 5 || currentBlock == 8) {
									yOffset = actor.attributes[2];
								}
								
								// The point is the actor's tile center; blocks 5 and 8 add one
								// more full height to y.
								bonusTable[slot][18 + (entry << 1) + 0] = roundToPixel((actor.tileX)) + (actor.attributes[1] >> 1);
								bonusTable[slot][18 + (entry << 1) + 1] = yOffset + roundToPixel((actor.tileY)) + (actor.attributes[2] >> 1);
							}
						}
					}
				}
			}
		}
		
	}
	
	private static void resetLevel() {
		if (!hasSave) {
			hasRecord = true;
		}
		
		battleOver = false;
		
		saveSettings();
		
		exitFade = false;
		
		// The intro layer starts one screen width off to the left; the player starts 50 pixels
		// past the right edge.
		introOffset = -screenWidth;
		
		animFrame = 0;
		player.screenX = screenWidth + 50;
		player.screenY = 290;
		(player.gfxState).x = player.screenX;
		(player.gfxState).y = player.screenY;
		(player.gfxState).effect.effectValue = player.attributes[1];
		sprites2[20].play(63, 1);
		
		introDone = false;
		
		(sprites[2]).setAlign(0);
		(sprites[2]).setAlign(0);
		
		versionText = getText(99);
		
		String version;
		// A missing or empty MIDlet-Version falls back to "0.0.1".
		if ((version = midlet.getAppProperty("MIDlet-Version")) == null) {
			version = "0.0.1";
		}
		
		if (version.equals("")) {
			version = "0.0.1";
		}
		
		versionText = formatMessage(versionText, version);
		layoutText(sprites[2], versionText, screenWidth - 20, 9999);
		(sprites[2]).setText(versionText, null);
		
		menuCursor2 = screenHeight - 32;
		
		setCursor(-1, 5, false);
		
		for (int i = 0; i < animations.length; ++i) {
			animations[i] = null;
		}
		
		activeCell = null;
		animationTimers = null;
		
		// Slots 0..3 are kept.
		for (int i = 4; i < 40; ++i) {
			if (hasSlot(i)) {
				releaseSlot(i);
			}
		}
		
		for (int i = 0; i < layerOffsets[currentBlock]; ++i) {
			SoundPlayer2.clearEntry(i);
		}
		
		try {
			System.gc();
		} catch (Exception ignored) {
			System.gc();
		}
		
		initPanelBuffer();
		Game.drawingPartial = true;
	}
	
	/**
	 * Reuses an existing table; -1 in column 0 marks a slot empty, since updateSkillSlots skips
	 * values not above 0.
	 */
	private static void initSkillSlots() {
		if (bonusTable == null) {
			bonusTable = new int[3][28];
		}
		
		for (int i = 0; i < 3; ++i) {
			bonusTable[i][0] = -1;
		}

		activeWindows = 0;
		focusWindow = -1;
	}
	
	/**
	 * Before introDone the version text scrolls up 2 per frame, 4 while key 14 or 2 is held; keys
	 * 18, 5 or 11, or hasScroll, end it. Then animFrame steps through the walk-in.
	 */
	private static void updateIntro() {
		(player.gfxState).update(frameDelta);
		
		int speed = 2;
		
		if (animFrame > 0) {
			(sprites2[20]).update(frameDelta);
		}
		
		if (!introDone) {
			int key;
			if ((key = pollInput()) == 18 || key == 5 || key == 11) {
				introDone = true;
				releasePanelBuffer();
				Game.drawingPartial = false;
			} else {
				if (key == 14 || key == 2) {
					speed = 4;
				}
			}
			
			menuCursor2 -= speed;
			(sprites[2]).setText(versionText, null);
			
			if (hasScroll) {
				introDone = true;
				releasePanelBuffer();
				Game.drawingPartial = false;
			}
			
			endCounter -= speed;
			return;
		}
		
		int key;
		switch (animFrame) {
			case 0:
				(sprites[3]).lineHeight = 6;
				setCursor(-1, -1, false);
				// 160 per 1024 units of frameDelta: a delta of 64 moves 10 pixels.
				introOffset += frameDelta * 160 >> 10;
				if (introOffset >= 0) {
					introOffset = 0;
					animFrame = 1;
					(player.gfxState).play(6, -1);
				}
				break;
			case 1:
				player.screenX -= frameDelta * 75 >> 10;
				if (player.screenX <= -50) {
					(player.gfxState).play(7, -1);
					
					// comboCount sets the standing height: 4 gives y = 197 - 96 = 101.
					switch (PlayerStats.phase) {
						case 3:
						case 4:
							comboCount = randomRange(1, 4);
							break;
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
							comboCount = randomRange(4, 6);
							break;
						default:
							comboCount = 0;
					}
					
					player.screenY = 197 - 24 * comboCount;
					animFrame = 2;
				}
				break;
			case 2:
				player.screenX += frameDelta * 75 >> 10;
				// comboCount 4 stops at x >= 58, 0 at 218.
				if (player.screenX >= 18 + (5 - comboCount) * 40) {
					(player.gfxState).play(37, -1);
					animFrame = 3;
				}
				break;
			case 3:
				setCursor(-1, 4, false);
				animFrame = 4;
				break;
			case 4:
				if ((key = pollInput()) == 18 || key == 5 || key == 11) {
					sprites[3].stop();
					saveSettings();
					frameCount = 2;
					gameMode = 25;
					Game.setScene(4);
				}
				break;
		}
	}
	
	/**
	 * Parses the script and records where each part starts. Layout, with 16-bit values low byte
	 * first: an unsigned group count; per group a 2-byte tile id and a signed part count; then per
	 * part a type byte, a flags byte, two extra bytes for types 2 and 3, a 2-byte step count and
	 * the steps.
	 */
	private static void loadScript(byte[] data) {
		int pos = 0;
		actorCount = 0;
		cursorIndex = (data[pos++]) & 0xFF;
		tileData = new short[cursorIndex];
		spriteSizes = new byte[cursorIndex];
		
		for (int i = 0; i < cursorIndex; ++i) {
			// Low byte first: bytes 0x34, 0x12 give tile id 0x1234.
			tileData[i] = (short)(((data[pos + 1]) & 0xFF) << 8 | ((data[pos]) & 0xFF));
			pos += 2;
			
			spriteSizes[i] = data[pos++];
			actorCount += spriteSizes[i];
		}
		
		// One extra slot holds the end of the last part, so partOffsets[i + 1] always bounds part
		// i. Offsets are stored as short, so only positions below 32768 fit.
		partOffsets = new short[actorCount + 1];
		actorActive = new boolean[actorCount];
		partOwner = new int[actorCount];
		partType = new int[actorCount];
		actorFlags = new byte[actorCount];
		partTarget = new int[actorCount];
		partScriptStart = new int[actorCount];
		partEnd = new int[actorCount];
		actorDx = new int[actorCount];
		actorDy = new int[actorCount];
		actorSprites = new PlayerStats[actorCount];
		partSecondary = new PlayerStats[actorCount];
		
		scriptBytes = data;
		int part = 0;
		for (int group = 0; group < cursorIndex; ++group) {
			for (int entry = 0; entry < spriteSizes[group]; ++entry) {
				partOffsets[part] = (short)pos;
				byte type;
				partType[part] = type = (data[pos]);
				actorFlags[part] = (data[pos + 1]);
				pos += 2;
				if (type == 2 || type == 3) {
					pos += 2;
				}
				
				int stepCount = ((data[pos + 1]) & 0xFF) << 8 | ((data[pos]) & 0xFF);
				pos += 2;
				
				// skip over each step's commands; the operand size depends on the opcode
				for (int step = 0; step < stepCount; ++step) {
					// Each step starts with two bytes not read here, then a command count. A wrong
					// operand length shifts the start of every following part; an opcode not
					// listed is taken to have no operands.
					pos += 2;
					byte commandCount = (data[pos++]);
					for (int command = 0; command < ((int)commandCount); ++command) {
						switch (data[pos++]) {
							case 13: {
								pos += 5;
								break;
							}
							case 12:
							case 11: {
								pos += 4;
								break;
							}
							case 21: {
								pos += 4;
								break;
							}
							case 22: {
								++pos;
								break;
							}
							case 23: {
								pos += 4;
								break;
							}
							case 24: {
								pos += 4;
								break;
							}
							case 31: {
								pos += 4;
								break;
							}
							case 32: {
								pos += 2;
								break;
							}
							case 36: {
								pos += 8;
								break;
							}
							case 35: {
								pos += 6;
								break;
							}
							case 34: {
								pos += 4;
								break;
							}
							case 37: {
								pos += 2;
								break;
							}
							case 39: {
								pos += 6;
								break;
							}
							case 38: {
								pos += 4;
								break;
							}
							case 41: {
								pos += 4;
								break;
							}
							case 42: {
								++pos;
								break;
							}
							case 43:
							case 44: {
								pos += 4;
								break;
							}
							case 50: {
								pos += 4;
								break;
							}
							case 63: {
								pos += 8;
								break;
							}
							case 62: {
								pos += 2;
								break;
							}
							case 64: {
								pos += 2;
								break;
							}
							case 66:
							case 65: {
								pos += 6;
								break;
							}
							case 61:
							case 60: {
								pos += 6;
								break;
							}
						}
					}
				}
				
				
				++part;
			}
		}
		
		partOffsets[actorCount] = (short)pos;
	}
	
	/**
	 * Restarts a part: any bound actor is released first, then rebound by type. Type 1 gives
	 * activeSprite a placeholder owner with id -1; type 2 binds the actor whose id follows the
	 * flags byte, if it exists.
	 */
	private static void initPart(int index, boolean flag) {
		releasePart(index);
		
		actorActive[index] = true;
		partOwner[index] = -1;
		partTarget[index] = -1;
		partEnd[index] = partOffsets[index + 1];
		
		actorDx[index] = 0;
		actorDy[index] = 0;
		
		// Skips the type and flags bytes.
		int pos = partOffsets[index] + 2;
		switch (partType[index]) {
			case 1: {
				PlayerStats marker;
				(marker = new PlayerStats()).id = ((int)-1);
				activeSprite.setOwner(marker);
				break;
			}
			case 2: {
				int actorId = ((scriptBytes[pos + 1]) & 0xFF) << 8 | ((scriptBytes[pos]) & 0xFF);
				pos += 2;
				
				PlayerStats actor;
				if ((actor = PlayerStats.findActor(actorId)) != null) {
					actorSprites[index] = actor;
					if (actor.kind == 4) {
						setWalkable(actor, 1);
					}
				}
				break;
			}
		}
		
		pos += 2;
		partScriptStart[index] = pos;
		// Bit value 2 of the flags follows flag; loadSpriteParts always clears it.
		if (flag) {
			actorFlags[index] = (byte)(((int)((actorFlags[index]))) | 2);
		} else {
			actorFlags[index] = (byte)(((int)((actorFlags[index]))) & ~2);
		}
	}
	
	/**
	 * Largest 2-byte step count among parts of every group with this tile id; 0 when none matches.
	 */
	private static int maxPartValue(int tileId) {
		int partBase = 0;
		int maxValue = 0;
		for (int group = 0; group < cursorIndex; ++group) {
			if (tileData[group] != tileId) {
				partBase += spriteSizes[group];
				continue;
			}
			
			byte count = spriteSizes[group];
			for (int entry = 0; entry < count; ++entry) {
				int part = partBase + entry;
				int pos = partOffsets[part] + 2;
				int value;
				if ((value = partType[part]) == 3 || value == 2) {
					pos += 2;
				}
				
				value = ((scriptBytes[pos + 1]) & 0xFF) << 8 | ((scriptBytes[pos]) & 0xFF);
				if (maxValue >= value) {
					continue;
				}
				
				maxValue = value;
			}
		}
		
		return maxValue;
	}
	
	/**
	 * The bound actor receives event 23 before the part forgets it.
	 */
	private static void releasePart(int index) {
		actorActive[index] = false;
		
		PlayerStats actor;
		if ((actor = actorSprites[index]) != null) {
			actor.handleEvent(23, -1);
		}
		
		actorSprites[index] = null;
		partSecondary[index] = null;
	}
	
	private static void clearPartFlag(int index) {
		actorFlags[index] = (byte)(actorFlags[index] & ~2);
	}
	
	/**
	 * Acts on the first group with this tile id only: mode 0 releases its parts, 1 deactivates
	 * them but keeps bound actors, 2 reactivates them. False if no group matches.
	 */
	private static boolean applyGroupState(int tileId, int state) {
		for (int group = 0; group < cursorIndex; ++group) {
			if (tileId == tileData[group]) {
				applyGroupMode(group, state);
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean clearSpriteFlags(int tileId) {
		for (int group = 0; group < cursorIndex; ++group) {
			if (tileId == tileData[group]) {
				clearGroupFlags(group);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A group starts after the sizes of all earlier groups: sizes 2 and 3 put group 2 at part 5.
	 * groupStart and groupCount are kept for releaseGroup.
	 */
	private static void applyGroupMode(int group, int mode) {
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += spriteSizes[i];
		}
		
		groupStart = start;
		groupCount = spriteSizes[group];
		
		for (int i = 0; i < groupCount; ++i) {
			switch (mode) {
				case 0: {
					releasePart(groupStart + i);
					break;
				}
				case 1: {
					actorActive[groupStart + i] = false;
					break;
				}
				case 2: {
					actorActive[groupStart + i] = true;
					break;
				}
			}
		}
	}
	
	private static void clearGroupFlags(int group) {
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += spriteSizes[i];
		}

		for (int i = 0; i < ((int)spriteSizes[group]); ++i) {
			clearPartFlag(start + i);
		}
	}
	
	/**
	 * forceAll is set even when no group matches.
	 */
	private static boolean loadSprite(int tileId, boolean force) {
		forceAll = force;
		for (int group = 0; group < cursorIndex; ++group) {
			if (tileId == tileData[group]) {
				loadSpriteParts(group);
				return true;
			}
		}

		return false;
	}

	private static void loadSpriteParts(int group) {
		++cooldown;
		if (!keepLoaded) {
			setScreen(2);
		}
		
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += spriteSizes[i];
		}
		
		groupStart = start;
		groupCount = spriteSizes[group];
		for (int i = 0; i < groupCount; ++i) {
			initPart(groupStart + i, false);
		}
	}
	
	private static void setSpriteFlag(int tileId, boolean flag) {
		for (int group = 0; group < cursorIndex; ++group) {
			if (tileId == tileData[group]) {
				setPartFlags(group, flag);
				return;
			}
		}
	}
	
	private static void setPartFlags(int group, boolean flag) {
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += spriteSizes[i];
		}

		for (int i = 0; i < ((int)spriteSizes[group]); ++i) {
			initPart(start + i, flag);
		}
	}
	
	/**
	 * Releases the group last recorded by loadSpriteParts or applyGroupMode, after giving
	 * activeSprite back to the player.
	 */
	private static void releaseGroup() {
		player.handleEvent(23, -1);
		activeSprite.setOwner(player);
		for (int i = 0; i < groupCount; ++i) {
			releasePart(groupStart + i);
		}
		
		if (!keepLoaded) {
			setScreen(3);
		}
	}
	
}
