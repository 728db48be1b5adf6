import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements MaskConstants, Runnable
{
    public static int stageIndex2;
    public static int mapIndex;
    public static int[] stageOffsets;
    public static final int[][] levelTable;
    public static int firstIndex;
    public static int frameCount;
    public static int modeIndex;
    public static Sprite cameraSprite;
    public static Sprite portraitSheet;
    public static int stateCounter;
    public static final int[] defaultValues;
    public static int respawnCounter;
    public static int scrollOffset;
    public static byte[] configBytes;
    static boolean drawingPartial;
    static boolean needsFooterRedraw;
    public static int fontHeight;
    public static boolean soundEnabled;
    public static SoundPlayer2 sprites2[];
    public static int levIndex;
    public static int iconOffset;
    public static int cursorX;
    public static int colCount;
    public static int actorCursor;
    public static int actorTarget;
    public static int menuSpeed;
    static PlayerStats[] actorList;
    static PlayerStats player;
    static int battleFlag;
    static int activeWindows;
    static int focusWindow;
    static int[][] bonusTable;
    public static String playerName;
    public static int listHeight;
    public static int endCounter;
    public static boolean hasScroll;
    public static boolean hasRecord;
    public static int selectedOption;
    public static boolean last;
    public static boolean configLoaded;
    public static String errorLog;
    public static boolean canSave;
    public static int flagBits;
    public static boolean hintShown;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int dialogY;
    public static int dialogX;
    public static String dialogText;
    public static Sprite sprites[];
    public static boolean introDone;
    public static int backgroundIndex;
    public static int[] levelSizes;
    public static boolean bonusEnabled;
    public static int bestTime;
    public static int bestLevel;
    public static int musicTrack;
    public static boolean autoFire;
    public static int bonusPoints;
    public static int totalTime;
    public static boolean cheatsEnabled;
    public static int animFrame;
    public static int introOffset;
    public static boolean initNewGame;
    public static int bonusLimit;
    public static int bonusCount;
    public static int[] argValues;
    public static int achievementMask;
    public static int coins2;
    public static int currentMode;
    public static int currentBlock;
    public static boolean hasSave;
    public static boolean autoMove;
    public static boolean isRefreshing;
    public static int[] highScores;
    public static boolean hardMode;
    public static int[] bonusCounts;
    
    public static Graphics screenGraphics = null; 
    static long lastTime;
    /**
     * The clip rectangles below use 176, 193 and 208 as literals, so changing these fields alone
     * does not move them.
     */
    static int screenWidth = 176, screenHeight = 208;
    static byte[][] chunks;


    private static void loadConfig()
    {
    	try {
            configBytes = readRecord("HUHS");
            // The record is accepted only at exactly 592 bytes with a first byte of 21; anything
            // else, including a missing record, marks the game as able to save, writes a fresh
            // record and keeps the current fields.
            if(configBytes == null || configBytes.length != 592 || configBytes[0] != 21) 
            { 
                canSave = true;
                prepareSave();
                return;
            }
            selectedOption = configBytes[1];
            try
            {
            	SoundPlayer2.setVolume((int)configBytes[3]);
            }
            catch(Exception exception1) { errorLog = new StringBuffer().append(errorLog).append(" ").append(exception1).toString(); }
            selectedOption = defaultValues[0];
            last = configBytes[6] == 1;
            initNewGame = configBytes[7] == 1;
            // Before the config has been loaded only the summary fields are read, and only when a
            // save exists; the full restore runs once configLoaded is set.
            if(!configLoaded)
            {
                if(hasSave)
                {
                    PlayerStats.gameMode = configBytes[219];
                    currentMode = configBytes[8];
                    bestLevel = configBytes[173];
                    hasRecord = configBytes[172] == 1;
                    byte byte1[] = new byte[8];
                    for(int k3 = 0; k3 < byte1.length; k3++)
                        byte1[k3] = configBytes[584 + k3];
                    playerName = new String(byte1);
                }
            } else
            {
                currentMode = configBytes[8];
                bestLevel = configBytes[173];

                currentBlock = configBytes[13];
                bonusCount = configBytes[17];
                bestTime = configBytes[18];
                isRefreshing = configBytes[14] == 1;
                autoMove = configBytes[15] == 1;
                bonusEnabled = configBytes[16] == 1;
                backgroundIndex = configBytes[583];
                hasRecord = configBytes[172] == 1;
                hardMode = configBytes[174] == 1;

                // Every 4-byte field is big-endian, and the & 0xff stops a negative byte from
                // sign-extending into the upper bits; bytes 00 00 01 2C give 300.
                coins2 = ((configBytes[9] & 0xff) << 24 | (configBytes[10] & 0xff) << 16 |
                  (configBytes[11] & 0xff) << 8 | configBytes[12] & 0xff) ^ 0;

                flagBits = (configBytes[215] & 0xff) << 24 | (configBytes[216] & 0xff) << 16
                  | (configBytes[217] & 0xff) << 8 | configBytes[218] & 0xff;
                achievementMask = ((configBytes[150] & 0xff) << 24 | (configBytes[151] & 0xff) << 16 |
                  (configBytes[152] & 0xff) << 8 | configBytes[153] & 0xff) ^ 0;

               bonusLimit = (configBytes[19] & 0xff) << 24 | (configBytes[20] & 0xff) << 16 |
                  (configBytes[21] & 0xff) << 8 | configBytes[22] & 0xff;

               bonusPoints = ((configBytes[154] & 0xff) << 24 | (configBytes[155] & 0xff) << 16
                  | (configBytes[156] & 0xff) << 8 | configBytes[157] & 0xff) ^ 0;
               if(sprites2 != null && sprites2[23] != null){
                 if(bonusPoints > 1000)
                   sprites2[23].setState(64 + 3, -1);
                 else
               if(bonusPoints > 0)
                             sprites2[23].setState(64 + 4, -1);
               }
               totalTime = (configBytes[158] & 0xff) << 24 | (configBytes[159] & 0xff) << 16 |
                  (configBytes[160] & 0xff) << 8 | configBytes[161] & 0xff;
                cheatsEnabled = configBytes[162] == 1;
                hintShown = configBytes[163] == 1;

               cameraTargetX = (configBytes[164] & 0xff) << 24 | (configBytes[165] & 0xff) << 16
                  | (configBytes[166] & 0xff) << 8 | configBytes[167] & 0xff;
               cameraTargetY = (configBytes[168] & 0xff) << 24 | (configBytes[169] & 0xff) << 16
                  | (configBytes[170] & 0xff) << 8 |configBytes[171] & 0xff;
               PlayerStats.stage = configBytes[220];
               PlayerStats.gameMode = configBytes[219];
               PlayerStats.bestScore = (configBytes[221] & 0xff) << 24 | (configBytes[222] & 0xff) << 16 | (configBytes[223] & 0xff) << 8 | configBytes[224] & 0xff ^ 0;
               PlayerStats.prevScore = PlayerStats.bestScore;
               PlayerStats.lives = (configBytes[233] & 0xff) << 24 | (configBytes[234] & 0xff) << 16 
                 | (configBytes[235] & 0xff) << 8 | configBytes[236] & 0xff;
                PlayerStats.timeLeft = (configBytes[237] & 0xff) << 24 | (configBytes[238] & 0xff) << 16
                  | (configBytes[239] & 0xff) << 8 | configBytes[240] & 0xff;
               PlayerStats.score = (configBytes[579] & 0xff) << 24 | (configBytes[580] & 0xff) << 16
                  | (configBytes[581] & 0xff) << 8 | configBytes[582] & 0xff;

                // The player name is always the last 8 bytes of the record, decoded with the
                // platform default charset.
                byte byte0[] = new byte[8];
                for(int l3 = 0; l3 < byte0.length; l3++)
                     byte0[l3] = configBytes[584 + l3];
                playerName = new String(byte0);

                // The remaining tables are only restored for a saved game in progress
                if (stageIndex2 == 4 && firstIndex == 1)
                {

                    PlayerStats.applyTables((configBytes[225] & 0xff) << 24
                      | (configBytes[226] & 0xff) << 16 | (configBytes[227] & 0xff) << 8 |
                      configBytes[228] & 0xff, true); 
                             
                    PlayerStats.applyTables((configBytes[229] & 0xff) << 24
                      | (configBytes[230] & 0xff) << 16 | (configBytes[231] & 0xff) << 8 | configBytes[232] & 0xff, false);
                      
                    // argValues needs at least 17 slots, levelSizes 6, bonusCounts 5 and
                    // bonusTable 3 by 28; a smaller array throws and is caught below, leaving the
                    // fields before it already overwritten.
                    for(int i4 = 0; i4 < 17; i4++)
                        argValues[i4] = (configBytes[23 + 4 * i4] & 0xff) << 24 |
                         (configBytes[23 + 4 * i4 + 1] & 0xff) << 16 | (configBytes[23 + 4 * i4 + 2] & 0xff) << 8 |
                         configBytes[23 + 4 * i4 + 3] & 0xff;
                         
                    focusWindow = configBytes[241];
                    activeWindows = configBytes[242];
                    for(int j4 = 0; j4 < 3; j4++)
                    {
                        for(int k4 = 0; k4 < 28; k4++)
                        {
                            // Each bonusTable row takes 28 ints (112 bytes) starting at byte 243,
                            // so entry [1][2] reads bytes 363 to 366 and the whole table ends at
                            // byte 578, just before the score.
                            bonusTable[j4][k4] = (configBytes[243 + j4 * 112 + (k4 << 2)] & 0xff) << 24 | (configBytes[243 + j4 * 112 + (k4 << 2) + 1] & 0xff) << 16 | (configBytes[243 + j4 * 112 + (k4 << 2) + 2] & 0xff) << 8 | configBytes[243 + j4 * 112 + (k4 << 2) + 3] & 0xff;
                        }

                    }
                    for(int l4 = 0; l4 < 6; l4++)
                        levelSizes[l4] = (configBytes[106 + l4 * 4] & 0xff) << 24 | (configBytes[106 + l4 * 4 + 1] & 0xff) << 16 | (configBytes[106 + l4 * 4 + 2] & 0xff) << 8 | configBytes[106 + l4 * 4 + 3] & 0xff;

                    for(int i5 = 0; i5 < 5; i5++)
                        bonusCounts[i5] = (configBytes[130 + i5 * 4] & 0xff) << 24 | (configBytes[130 + i5 * 4 + 1] & 0xff) << 16 | (configBytes[130 + i5 * 4 + 2] & 0xff) << 8 | configBytes[130 + i5 * 4 + 3] & 0xff;

                    highScores = new int[10];
                    for(int j5 = 0; j5 < 10; j5++)
                        highScores[j5] = (configBytes[175 + j5 * 4] & 0xff) << 24 | (configBytes[175 + j5 * 4 + 1] & 0xff) << 16 | (configBytes[175 + j5 * 4 + 2] & 0xff) << 8 | configBytes[175 + j5 * 4 + 3] & 0xff;

                    // A first entry stored as FF FF FF FF reads back as -1 and means there is no
                    // high score table, so highScores is left null.
                    if(highScores[0] == -1)
                        highScores = null;
                }
            }
    	}catch(Exception e) { errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString(); }
    }

    
    private static void setupLevel(boolean menu, boolean populate)
    {
        // stage is negative whenever currentMode is below 11, and the menu branch then takes the
        // default frames.
        int stage = currentMode - 11;
        if (menu)
        {
                if (stage == 0)
                {
                        cameraSprite.frameIndex = 12;
                        portraitSheet.frameIndex = 11;
                }
                else if (stage == 1)
                {
                        cameraSprite.frameIndex = 0;
                        portraitSheet.frameIndex = 0;
                }
                else if (stage == 6)
                {
                        cameraSprite.frameIndex = 49;
                        portraitSheet.frameIndex = 47;
                }
                else
                {
                        cameraSprite.frameIndex = 0;
                        portraitSheet.frameIndex = 0;
                }
                return;
        }
        // These resets run only outside the menu, so showing the menu leaves progress and scores
        // untouched.
        coins2 = 0;
        achievementMask = 0;
        flagBits = 0;

        PlayerStats.stage = stage;
        PlayerStats.bestScore = 0;
        PlayerStats.prevScore = 0;
        if (populate)
        {
            // levelScores must hold at least stage entries; a stage of 0 or below, when
            // currentMode is under 11, leaves both scores at zero.
            if (PlayerStats.stage > 0)
            {
                PlayerStats.prevScore = PlayerStats.levelScores[PlayerStats.stage - 1];
                PlayerStats.bestScore = PlayerStats.levelScores[PlayerStats.stage - 1];
            }
            PlayerStats.addTable(0);

            if (stage > 0 || bonusEnabled)
            {
                unlockAchievement(8);
                unlockAchievement(1);
                unlockAchievement(5);
                unlockAchievement(6);
                unlockAchievement(9);
                unlockAchievement(10);
                unlockAchievement(11);
            }

            if (stage > 0)
            {
                unlockAchievement(4);
                unlockAchievement(2);
                if (PlayerStats.gameMode == 0)
                {
                    unlockAchievement(3);
                    unlockAchievement(0);
                }
                else
                {
                    unlockAchievement(12);
                    unlockAchievement(7);
                }
            }

            // && binds tighter than ||, so this means stages 2 to 5, or stage 1 with the bonus on;
            // each game mode then gets the id that the other mode got just above.
            if (stage > 1 && stage < 6 || stage == 1 && bonusEnabled)
            {
                if (PlayerStats.gameMode == 0)
                    unlockAchievement(12);
                else
                    unlockAchievement(3);
            }
        }
    }
    
	private static void drawText(int fontId, int mode, String s, int x, int y, int anchor)
	{
		sprites[fontId].setFrame(mode);
		
		// The literal holds a backslash followed by '[', and a null string gives -1 and takes the
		// plain draw path.
		int width = s != null ? s.indexOf("\\[") : -1;
		
		final int paddingMultiplier = 256;
		// The width is used only for its sign: a font whose space has no width never takes the
		// wrapping renderer.
		int spaceWidth = sprites[fontId].charWidth(' ') * paddingMultiplier;
		
		// Text with markup goes through the wrapping renderer
		if (width != -1 && spaceWidth > 0)
		{
			drawWrappedText(sprites[fontId], screenGraphics, s, x, y, anchor);
		}
		else
		{
			sprites[fontId].draw(screenGraphics, s, x, y, anchor, true);
		}
	}
	
	private static void drawHelpHint()
	{
		// No hint is drawn while the tables are empty, at stage index 21 or while battleFlag is 1.
		if (PlayerStats.tablesEmpty() || stageIndex2 == 21 || battleFlag == 1)
			return;
		
		boolean wasVisible = sprites[3].visible;
		
		sprites[2].visible = true;
		
		sprites[2].setFrame(4);
		// 36 has the value of Graphics.BOTTOM | Graphics.LEFT, placing the hint on the bottom row
		// of the screen.
		sprites[2].draw(screenGraphics, getText(785), 5, screenHeight - 1, 36, true);
 		sprites[2].visible = wasVisible;
	}
	
	private static void drawHeader()
	{
		screenGraphics.setColor(0);
		// The black strip is 2 pixels taller and starts one row higher, leaving a 1 pixel border:
		// with dialogY 20 it covers 49 to 70 and the blue fill 50 to 69.
		fillRect(screenGraphics, 0, 49, screenWidth, dialogY + 2);
		screenGraphics.setColor(0x101070);
		fillRect(screenGraphics, 0, 50, screenWidth, dialogY);
		// Text is drawn only once the panel has reached its height of 20.
		if (dialogY == 20 && dialogText != null)
			drawText(1, 4, dialogText, dialogX, 60, 6);
	}
	
	private static void drawCheckerBoard()
	{
		int shade1 = 0xe9d1c9;
		int shade2 = 0xa7d4e4;
		
		int line1 = 0xffffff;
		int line2 = 0x94b6cc;
		
		int dx = 0;
		int dy = 0;
		
		final int tw = 32;
		final int th = 32;
		
		// One extra tile per axis covers the remainder: 176/32+1 gives 6 columns and 208/32+1
		// gives 7 rows.
		final int tx = screenWidth / tw + 1;
		final int ty = screenHeight / th + 1;
		
		for (int i = 0; i < ty; i++)
		{
			// Swap the colour pairs on each row
			int t = shade1;
			shade1 = shade2;
			shade2 = t;
			
			t = line1;
			line1 = line2;
			line2 = t;
			
			dx = 0;
			for (int j = 0; j < tx; j++)
			{
				// Select shading style
				int index = (j% 2) == 0 ? shade1 : shade2;
				
				screenGraphics.setColor(index);
				
				fillRect(screenGraphics, dx, dy, tw, th);
				
				// Inset tile
				index = (j% 2) == 0 ? line1 : line2;
				
				screenGraphics.setColor(index);
				drawRect(dx + 1, dy + 1, 29, 30);
				
				// Adjust drawing location
				dx += tw;
			}
			
			// Adjust drawing location
			dy += th;
		}

	}
	
	private static void drawGameFrame()
	{
		if (drawingPartial)
		{
			if (needsFooterRedraw)
			{
				// The board is drawn under whatever clip was left before, and only the menu items
				// are confined to the 15-row footer at y 193.
				drawCheckerBoard();
				screenGraphics.setClip(0, 193, 176, 15);
				drawMenuItems();
				needsFooterRedraw = false;
			}
			else
			{
				// Other partial frames repaint only the area above the footer, so the footer keeps
				// what was last drawn there.
				screenGraphics.setClip(0, 0, 176, 193);
				drawCheckerBoard();
			}
		}
		else
		{
			screenGraphics.setClip(0, 0, 176, 208);
			drawCheckerBoard();
		}
		
		if (!introDone)
		{
			screenGraphics.setColor(0xffffff);
			screenGraphics.fillRect(0, 52, 176, listHeight);
			// The scrolling panel is clipped to the list area, and the full-screen clip is
			// restored straight after.
			screenGraphics.setClip(0, 52, 176, listHeight);
			
			sprites[2].setFrame(0);
			hasScroll = drawScrollingPanel(screenGraphics, endCounter, 52, listHeight);
			screenGraphics.setClip(0, 0, 176, 208);
		}
		else
		{
			sprites[9].drawSprite(screenGraphics, 158, introOffset, 110, 0, 0, 0);
			
			if (animFrame >= 1)
			{
				sprites2[20].x = screenWidth >> 1;
				sprites2[20].y = 255;
				
				sprites2[20].advance();
				
				if (sprites2[20].isDone())
				{
					// The same text is drawn in mode 5 and then in mode 4 at the same point, so
					// the mode 4 layer ends up on top.
					drawText(2, 5, new StringBuffer().append(getText(207)).append(" ").append(PlayerStats.stage).toString(), screenWidth >> 1, 255, 3);
					drawText(2, 4, new StringBuffer().append(getText(207)).append(" ").append(PlayerStats.stage).toString(), screenWidth >> 1, 255, 3);
				}
			}
			
			sprites[2].setFrame(4);
			// Each grade line steps 20 pixels right and 19 down from the previous one, and all of
			// them slide with introOffset.
			sprites[2].draw(screenGraphics, "A+", introOffset + 12, 64, 40, true);
			sprites[2].draw(screenGraphics, "A", introOffset + 32, 83, 40, true);
			sprites[2].draw(screenGraphics, "B", introOffset + 52, 102, 40, true);
			sprites[2].draw(screenGraphics, "C", introOffset + 72, 121, 40, true);
			sprites[2].draw(screenGraphics, "D", introOffset + 92, 140, 40, true);
			sprites[2].draw(screenGraphics, "F", introOffset + 112, 159, 40, true);
			
			player.gfxState.x = ((player.posX - 0) - 7);
			player.gfxState.y = (player.posY - 0);
			player.gfxState.advance();
			
			if (animFrame >= 4)
			{
				drawText(1, 0, getText(208), screenWidth >> 1, 42, 3);
			}
		}
	}
	
	private static void drawFadeBars(int maxFrames, int color)
	{
		// Multiplying before dividing keeps integer precision: 1200 gives bars of width 0, 600
		// gives 44 and 0 gives 88, so the bars meet in the middle; values above 1200 give a
		// negative width.
		int fade = (screenWidth >> 1) * (1200 - maxFrames) / 1200;
		int fade2 = screenHeight;
		
		// Left
		screenGraphics.setColor(color);
		fillRect(screenGraphics, 0, 0, fade, fade2);
		// Right
		fillRect(screenGraphics, screenWidth - fade, 0, fade, fade2);
	}
	
	// sound effects
	public static void playEffect(int id)
	{
		playSoundIfEnabled(id);
	}
	
	// Play a sound track
	private static void playMusic(int id, boolean menuOverlay)
	{
		// The track and overlay flag are stored even when sound is off or the id is -1, so the
		// current track is still known later.
		musicTrack = id;
		autoFire = menuOverlay;
		
		playSoundIfEnabled(id);
	}
	
	private static void playSoundIfEnabled(int i)
	{
		// An id of -1 means no sound, the same value resetSound stores as the current track.
		if (soundEnabled && i != -1)
			SoundPlayer.playSound(i, false);
	}
	
	// Stop all audio
	private static void stopAllSounds()
	{
		SoundPlayer.stopSound();
	}
	
	private static void resetSound()
	{
		autoFire = false;
		musicTrack = -1;
		stopAllSounds();
		stopAllSounds();
	}
}
