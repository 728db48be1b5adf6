import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A single canvas whose static fields hold the whole game's state. updateFrame and paintFrame
 * drive a numbered state machine, calling each state's handler with a phase.
 */
public final class Game extends Canvas implements GameConstants, Runnable
{
	public static int previousState;
	public static int currentState;
	public static int nextState;
	/**
	 * Set by setState and consumed at the start of updateFrame.
	 */
	public static boolean stateChangePending;
	/**
	 * When true, the next updateFrame runs the current state's enter phase.
	 */
	public static boolean stateEntered;
	/**
	 * Counts updateFrame ticks since the state was entered, while stateTime sums frameDelta over
	 * the same ticks.
	 */
	public static int stateFrames;
	public static int stateTime;
	public static boolean musicEnabled;
	public static boolean soundEnabled;
	public static final int[][] animationTable;
	public static int[] tileFlags;
	public static final int[][] frameTable;
	public static final int[] offsetTable;
	public static final int[][] directionPairs;
	public static final int[][] spawnRanges;
	public static final int[] indexMap;
	public static int transitionType;
	public static int transitionTargetState;
	public static int transitionTimer;
	public static int transitionLength;
	public static boolean transitionActive;
	public static boolean transitionFinished;
	public static byte[] levelData;
	public static byte[] mapData;
	static boolean firstRun;
	public static int selectedIndex;
	public static int hoverIndex;
	public static boolean selectionLocked;
	public static int[] keyStates;
	public static int[] inventory;
	public static int[] objectX;
	public static int[] objectY;
	public static int cameraX;
	public static int cameraY;
	public static int mapWidth;
	public static int mapHeight;
	public static int viewX;
	public static int viewY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int scrollTimer;
	public static Actor playerActor;
	public static Actor focusActor;
	public static boolean actorsVisible;
	public static int[] actorIndices;
	public static int boundsLeft;
	public static int boundsTop;
	public static int boundsRight;
	public static int boundsBottom;
	public static int spawnX;
	public static int spawnY;
	static boolean showHud;
	static int hudX;
	static int hudY;
	public static final int[] menuTextIds;
	public static final int[] toggleValues;
	public static final int[] optionOrder;
	public static final int[] optionTextIds;
	public static final int[] defaultTextIds;
	public static final int[] creditTextIds;
	public static final int[] yesNoTextIds;
	public static final int[] softkeyIcons;
	public static final int[] highlightColor;
	public static final int[] emptyList;
	public static boolean loadingActive;
	public static boolean loadingComplete;
	public static boolean loadingFailed;
	public static boolean loadingStarted;
	public static int loadingProgress;
	public static int loadingTotal;
	public static String loadingText;
	public static int loadingStep;
	public static boolean textDirty;
	public static int textScroll;
	public static byte[] textBuffer;
	static boolean hudHidden;
	static boolean clearBackground;
	public static int messageId;
	public static boolean messageVisible;
	public static boolean messageBlocking;
	public static Layer[] layers;
	public static int layerCount;
	public static boolean layersReady;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static int popupLine;
	public static int popupLines;
	public static int popupTimer;
	public static boolean popupOpen;
	public static int cursorX;
	public static int cursorY;
	public static boolean cursorVisible;
	public static int cursorBlink;
	public static boolean cursorMoved;
	static boolean soundLoaded;
	static int soundCount;
	static short[] soundOffsets;
	static byte[] soundData;
	static int musicCount;
	static short[] musicOffsets;
	static byte[] musicData;
	static boolean[] channelBusy;
	static int[] channelSound;
	static int[] channelLoop;
	static byte[] channelVolume;
	static int[] channelPosition;
	static int[] channelLength;
	static int[] channelPriority;
	static int[] channelStart;
	static int[] channelDelay;
	static Entity[] entities;
	static Entity[] effects;
	static int entityCount;
	static int effectCount;
	static boolean entitiesFrozen;
	static int frozenTimer;
	public static int selectedEntity;
	public static Entity heroEntity;
	public static Entity bossEntity;
	public static int heroLives;
	public static String heroName;
	public static int score;
	public static int highScore;
	public static int bonus;
	public static int combo;
	public static int maxCombo;
	public static int coins;
	public static int gems;
	public static boolean newHighScore;
	public static int levelIndex;
	public static int worldIndex;
	public static int levelCount;
	public static int worldCount;
	public static int[][] levelStars;
	public static byte[] saveData;
	public static byte[] settingsData;
	public static final int[] columnWidths;
	public static final int[] rowHeights;
	public static int scrollOffset;
	public static int scrollLimit;
	public static boolean achievementsLoaded;
	public static boolean cheatInvincible;
	public static boolean cheatUnlockAll;
	public static boolean cheatInfiniteTime;
	public static boolean cheatSkipLevel;
	public static boolean cheatShowFps;
	static byte[] tileMap;
	static int[] tileIds;
	static int[] tileAttributes;
	static int[] tileColors;
	static byte[] collisionMap;
	static long[] timers;
	static int tileCols;
	static int tileRows;
	static int tileScrollX;
	static int tileScrollY;
	static int tileWidth;
	static int tileHeight;
	static int[] tilePalette;
	static boolean tilesDirty;
	static Entity[] pickups;
	static Entity[] projectiles;
	static int pickupCount;
	static MenuScreen[] menuStack;
	static int[] menuSelections;
	static Entity cursorEntity;
	static Entity[] particles;
	static int particleIndex;
	static int particleCount;
	static Entity shadowEntity;
	static int shakeX;
	static int shakeY;
	static int shakeTimer;
	static int[][] pathNodes;
	static Entity goalEntity;
	static int[][] waypoints;
	static int dragStartX;
	static int dragStartY;
	static int dragEndX;
	static int dragEndY;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuItemHeight;
	public static int menuItemCount;
	public static int menuFirstVisible;
	public static int menuVisibleCount;
	public static int menuSelected;
	public static int menuAnimTimer;
	public static int titleX;
	public static int titleY;
	public static int footerY;
	public static int arrowY;
	public static boolean menuWrap;
	public static String menuTitle;
	public static short[] menuItems;
	public static Entity menuIcon;
	public static boolean menuOpening;
	public static boolean menuClosing;
	public static String statusText;
	public static int infoX;
	public static int infoY;
	public static int aimX;
	public static int aimY;
	public static int aimDX;
	public static int aimDY;
	public static int aimPower;
	public static int aimAngle;
	public static int aimTimer;
	public static int shotCount;
	public static int shotX;
	public static int shotY;
	public static int shotSpeedX;
	public static int shotSpeedY;
	public static int shotTimer;
	public static boolean aimActive;
	public static boolean shotActive;
	public static boolean shotHit;
	public static boolean shotMissed;
	public static int[] trailX;
	public static int[] trailY;
	public static String popupTitle;
	public static String popupText;
	public static MenuScreen activeMenu;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogTimer;
	public static int[] dialogButtons;
	public static boolean dialogOpen;
	public static boolean dialogConfirmed;
	public static int keyHeldFrames;
	public static int keyRepeatFrames;
	static boolean keyRepeat;
	public static int pointerX;
	public static int pointerY;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static int fps;
	public static int fpsFrames;
	public static int fpsTime;
	public static boolean showFps;
	public static boolean lowMemory;
	public static int memoryFree;
	public static boolean vibrationEnabled;
	public static int vibrationTime;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyFire;
	public static int hudDelay;
	public static boolean keyBack;
	public static String errorLog;
	public static boolean errorShown;
	public static int[] keyCodes;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean firePressed;
	public static int pressedKey;
	public static boolean anyKeyPressed;
	public static int lastKey;
	public static int lastKeyTime;
	public static int repeatKey;
	public static int repeatTime;
	public static String versionText;
	public static int versionX;
	public static int[] touchZones;
	public static boolean touchEnabled;
	public static Image[] images;
	public static Actor[] actors;
	public static boolean imagesLoaded;
	public static boolean actorsLoaded;
	public static int volume;
	public static int musicTrack;
	public static String musicFile;
	public static int musicLoops;
	public static long musicStartTime;
	public static int[][] levelTiles;
	public static int[] levelObjects;
	public static int[][] levelTriggers;
	public static boolean levelLoaded;
	public static int levelTime;
	public static int[] levelGoals;
	public static int goalCount;
	public static int goalsReached;
	public static int goalTimer;
	public static boolean goalReached;
	public static int goalIndex;
	public static boolean bossActive;
	public static boolean bossDefeated;
	public static Actor bossActor;
	public static boolean bossIntro;
	public static boolean bossOutro;
	public static int bossHealth;
	public static int bossMaxHealth;
	public static boolean bossHit;
	public static int bossHitTimer;
	public static boolean bossEnraged;
	public static int bossPhase;
	public static int bossAttack;
	public static int bossTarget;
	public static int bossX;
	public static int bossY;
	public static int bossSpeedX;
	public static int bossSpeedY;
	public static boolean bossFlipped;
	public static int bossFrame;
	public static boolean bossVisible;
	public static int comboCount;
	public static int comboTimer;
	public static int comboBonus;
	public static int comboPeak;
	public static int comboDisplay;
	public static boolean comboActive;
	public static boolean timeBonus;
	public static boolean perfectBonus;
	public static int resultScore;
	public static int resultTime;
	public static int resultBonus;
	public static int resultTotal;
	public static int resultRank;
	public static int[] resultStars;
	public static boolean resultShown;
	public static int scrollY;
	public static int viewportWidth;
	public static int viewportHeight;
	public static int viewportX;
	public static int viewportY;
	public static int viewportScroll;
	public static boolean viewportDirty;
	public static boolean redrawRequested;
	public static boolean fullRedraw;
	public static boolean partialRedraw;
	public static int[] dirtyRect;
	public static boolean clipEnabled;
	public static boolean clipSet;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static boolean fadeActive;
	public static int fadeLevel;
	public static boolean fadeIn;
	public static boolean fadeOut;
	public static boolean flashActive;
	public static boolean shakeActive;
	public static boolean slowMotion;
	public static int flashColor;
	public static int flashTimer;
	public static int shakeIntensity;
	public static int shakeDuration;
	public static int slowTimer;
	public static int slowFactor;
	public static boolean tutorialActive;
	public static boolean tutorialShown;
	public static boolean tutorialPaused;
	public static boolean hintVisible;
	public static boolean hintDismissed;
	public static int[] tutorialSteps;
	public static boolean tutorialDone;
	public static int[] hintIds;
	public static short[] textIndex;
	public static short textCount;
	static int loadedTextGroup;
	public static final String[] characterImagePaths;
	public static final int[] characterFrameCounts;
	public static final String[] animationPaths;
	public static final int[] animationTypes;
	public static final String[] iconPaths;
	public static final String[] effectPaths;
	public static final int[] effectFrames;
	public static final int[] effectLayers;
	public static Graphics screenGraphics = null;
	private static Graphics overlayGraphics = null;
	static boolean sizeChanged;
	static int orientation;
	static long lastFrameTime;
	static boolean repaintAll;
	static int screenWidth = 176;
	static int screenHeight = 208;
	static Display display;
	private static boolean wasPaused;
	static MIDlet midlet;
	private static int menuRowHeight = 66;
	private long frameStart;
	static int pendingState = -1;
	private static Image bufferImage = null;
	private static Graphics bufferGraphics = null;
	static boolean running = true;
	static int frameDelta;
	private static long startTime;
	static int frameCount;
	static int frameRate;
	static Game instance;
	static int pointerPressX;
	static int pointerPressY;
	static int pointerDragX;
	static int pointerDragY;
	static int pointerReleaseX;
	static int pointerReleaseY;
	static int lastTapX = -9999;
	static int tapCount;
	private static Hashtable cache;
	private static Hashtable settings;
	static final int unitSize;
	static Random random;
	static final int tileScale;
	static final int resourceCount;
	private static String currentPath;
	private static InputStream reader;
	private static int loadMode;
	private static byte[] memoryData;
	private static int memoryOffset;
	private static int readPos;
	private static short entryTotal;
	private static int[] entryOffsets;
	private static short lastReadValue;
	private static short[] segmentStarts;
	private static int segmentIndex;
	static int bytesRead;
	private static boolean packOpen;
	private static byte[] readBuffer;
	static byte[][] chunks;
	private static int chunkCount;
	static String charset;
	private static int[] chunkSizes;
	private static byte[][] pendingChunks;
	static int[] spriteOrder;
	private static int[][] slotOffsets;
	private static String langEn;
	private static String langDe;
	private static String langFr;
	private static String langIt;
	private static String langEs;
	private static String langBr;
	private static String langPt;
	private static String langJp;
	private static String langCn;
	private static String langKr;
	private static String langRu;
	private static String langTr;
	private static String langPl;
	private static String langCz;
	private static String langNl;
	private static RecordStore recordStore;
	private static int paletteValue;
	private static int[] paletteRow;
	static final boolean debugMode;
	static final boolean releaseBuild;
	static boolean sceneLoaded;
	static int flagBits;
	static int[][] animFrames;
	static boolean flipped;
	static int cropX;
	static int cropY;
	static Image tileImage;
	static Graphics tileGraphics;
	static int tileOffsetX;
	static int tileOffsetY;

	static
	{
		unitSize = 256;
		tileScale = 256;
		resourceCount = 804;
		chunkCount = 0;
		charset = "UTF-8";
		langEn = "EN";
		langDe = "DE";
		langFr = "FR";
		langIt = "IT";
		langEs = "ES";
		langBr = "BR";
		langPt = "PT";
		langJp = "JP";
		langCn = "CN";
		langKr = "KR";
		langRu = "RU";
		langTr = "TR";
		langPl = "PL";
		langCz = "CZ";
		langNl = "NL";
		debugMode = false;
		releaseBuild = false;
		sceneLoaded = false;
		flagBits = 0;
		animFrames = (int[][]) null;
		tileImage = null;
		tileGraphics = null;
		tileOffsetX = 0;
		tileOffsetY = 0;
		musicEnabled = true;
		soundEnabled = true;
		// These final fields refer to the same array objects as GameTables. final fixes the
		// reference, not the contents, so a write through either name is seen through both.
		animationTable = GameTables.animationTable;
		tileFlags = new int[]{0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};
		frameTable = GameTables.frameTable;
		int[][] colorTable = {{29, 85, 21}, {51, 46, 13}, {58, 32, 12}};
		(new int[1])[0] = 15;
		offsetTable = GameTables.offsetTable;
		directionPairs = new int[][]{{-1, -1}, {2, 5}, {1, 4}, {0, 3}};
		spawnRanges = new int[][]{{0, 10}, {5, 13}, {6, 21}, {6, 25}, {7, 20}, {9, 10}, {1, 30}};
		// An entry of -1 has no mapping and must be checked before the result is used as an index.
		indexMap = new int[]{0, 1, 2, 3, -1, -1, -1, 4, -1, 5, 6, -1, -1, -1, -1, -1, -1, -1, 14, -1, -1, -1, -1, -1, -1, 7,
				8, 9, 11, 12, 13};
		int[][] rangeTable = {{0, 0}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {2, 7}, {1, 7}, {1, 7}, {1, 7}, {1, 15},
				{0, 0}, {0, 15}};
		int[] offsets = {0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512, -4864,
				-2048, -1536, -2560};
		firstRun = true;
		selectedIndex = -1;
		hoverIndex = -1;
		selectionLocked = false;
		keyStates = new int[9];
		objectX = new int[30];
		objectY = new int[30];
		showHud = true;
		hudX = 104;
		hudY = 15;
		menuTextIds = new int[]{62, 94, 63, 67, 68, 69, 74, 71, 73};
		toggleValues = new int[]{0, 1};
		optionOrder = new int[]{0, 1, 2, 3, 4};
		optionTextIds = new int[]{95, 68, 69, 60, 73};
		int[] textIdRange = {785, 788, 791, 794, 797, 800, 803, 806, 809, 812, 815, 818, 821, 824, 827, 830, 833, 836, 839, 842,
				845, 848, 851, 854, 857, 860, 863, 866, 869};
		int[] textIdBlock = {563, 564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575};
		// Fifteen entries, all the same id.
		defaultTextIds = new int[]{943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943};
		creditTextIds = new int[]{155, 156, 158, 163, 164, 165};
		yesNoTextIds = new int[]{34, 35};
		softkeyIcons = new int[]{6, 7};
		int[] evenTextIds = {1224, 1226, 1228, 1230, 1232, 1234, 1236, 1238, 1240, 1242, 1244, 1246, 1248, 1250, 1252, 1254,
				1256, 1258, 1260, 1262, 1264};
		highlightColor = new int[]{29, 85, 205};
		emptyList = new int[]{0};
		hudHidden = false;
		clearBackground = true;
		layers = null;
		soundLoaded = false;
		entitiesFrozen = false;
		columnWidths = new int[]{8, 14, 13, 14, 9, 9};
		rowHeights = new int[]{12, 8, 10, 10, 8};
		cheatInvincible = false;
		cheatUnlockAll = false;
		cheatInfiniteTime = false;
		cheatSkipLevel = false;
		cheatShowFps = false;
		tileRows = 0;
		tileScrollX = 0;
		pickups = null;
		projectiles = null;
		pickupCount = 0;
		menuStack = null;
		menuSelections = null;
		cursorEntity = null;
		particles = null;
		particleIndex = -1;
		shadowEntity = null;
		goalEntity = null;
		waypoints = (int[][]) null;
		dragStartX = 0;
		dragStartY = 0;
		dragEndX = 0;
		dragEndY = 0;
		keyHeldFrames = 0;
		keyRepeatFrames = 0;
		keyRepeat = false;
		fpsFrames = 0;
		fpsTime = 0;
		// Starts as "0". runState appends each caught exception after a space, so the log reads
		// "0" followed by the exception texts.
		errorLog = "0";
		touchZones = null;
		touchEnabled = false;
		volume = 100;
		goalIndex = -1;
		bossActive = false;
		bossPhase = 0;
		bossTarget = -1;
		bossFlipped = false;
		comboCount = 0;
		comboTimer = 0;
		comboBonus = 0;
		comboPeak = 0;
		comboDisplay = 0;
		comboActive = false;
		// Computed once, from screenWidth and screenHeight as they stand when the class loads,
		// because their initializers run before this block. A 176 by 208 screen gives a 176 by 178
		// viewport. Later changes to the screen size do not update these values.
		viewportWidth = screenWidth;
		viewportHeight = screenHeight - 30;
		dirtyRect = new int[4];
		hintIds = new int[5];
		// Fixed capacity of 1000 entries, while textCount is a short.
		textIndex = new short[1000];
		textCount = 0;
		// -1 means no text group is loaded yet.
		loadedTextGroup = -1;
		// Parallel to characterFrameCounts by index. Indices 0 and 1 have an empty path and a
		// count of -1.
		characterImagePaths = new String[]{"", "", "/SKINNYGUY_MM", "/SKINNYGIRL_MM", "/CHUBBYGIRL_MM", "/STRONGGUY_MM",
				"/GIANTGUY_MM"};
		characterFrameCounts = new int[]{-1, -1, 51, 55, 9, 34, 3};
		String[] pathList = {"/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25"};
		int[] pathCounts = {5, 3, 2, 3, 3, 2, 2, 5, 2, 1, 2, 3, 3, 1};
		animationPaths = new String[]{"/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52",
				"/53", "/54", "/55", "/56", "/57"};
		animationTypes = new int[]{-1, 0, 0, 4, 0, 1, 0, 0, 2, 1};
		int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1};
		// Index 0 holds the four-letter text "null", not a null reference.
		iconPaths = new String[]{"null", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39"};
		effectPaths = new String[]{"/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/49"};
		effectFrames = new int[]{1, 1, 1, 1, 1, 1, 1, 2};
		String[] nullNames = {"null", "null", "null", "null", "null", "null", "null", "null"};
		// Thirteen entries, with -1 at index 0 and at indices 8 to 12.
		effectLayers = new int[]{-1, 2, 2, 2, 2, 3, 2, 2, -1, -1, -1, -1, -1};
	}

	/**
	 * Puts the machine into state 1 with stateEntered set, so the first updateFrame runs state 1's
	 * enter phase without any leave phase. In previousState and nextState, -1 means none.
	 */
	private static void resetStates()
	{
		currentState = 1;
		previousState = -1;
		nextState = -1;
		stateChangePending = false;
		stateEntered = true;
		stateFrames = 0;
		stateTime = 0;
	}

	/**
	 * Only requests the switch. updateFrame performs it at the start of the next tick, after the
	 * current tick's update has finished. If this is called several times before then, only the
	 * last value is kept. No check is made here, so a number with no case in runState switches to
	 * a state that does nothing in every phase.
	 */
	public static void setState(int newState)
	{
		nextState = newState;
		stateChangePending = true;
	}

	// Phases: 0 = enter, 1 = update, 2 = paint, 3 = leave
	private static void runState(int phase)
	{
		// States 5, 10 and 17 to 20 have no handler and fall to default, which does nothing. Any
		// exception from a handler is caught here, so one failing phase does not abort the frame;
		// its text is appended to errorLog after a space.
		try
		{
			switch (currentState)
			{
			case 1:
				handleState1(phase);
				break;
			case 2:
				handleState2(phase);
				break;
			case 3:
				handleState3(phase);
				break;
			case 4:
				handleState4(phase);
				break;
			case 6:
				handleState6(phase);
				break;
			case 7:
				handleState7(phase);
				break;
			case 8:
				handleState8(phase);
				break;
			case 9:
				handleState9(phase);
				break;
			case 11:
				handleState11(phase);
				break;
			case 12:
				handleState12(phase);
				break;
			case 13:
				handleState13(phase);
				break;
			case 14:
				handleState14(phase);
				break;
			case 15:
				handleState15(phase);
				break;
			case 16:
				handleState16(phase);
				break;
			case 21:
				handleState21(phase);
				break;
			case 22:
				handleState22(phase);
				break;
			case 23:
				handleState23(phase);
				break;
			case 24:
				handleState24(phase);
				break;
			case 25:
				handleState25(phase);
				return;
			default:
				return;
			}
		} catch (Exception ex)
		{
			errorLog += " " + ex;
			ex.printStackTrace();
		}
	}

	/**
	 * Runs one logic tick, and the order of its steps matters. The old state's leave phase (3)
	 * runs while currentState still names it. The swap follows. The new state's enter phase (0)
	 * then runs in the same tick, before that state's first update, so a state never updates
	 * without first being entered.
	 */
	private void updateFrame() throws Exception
	{
		if (stateChangePending)
		{
			// A setState call made during this leave phase overwrites nextState before it is read
			// below, so that target wins. Its pending flag is then cleared along with this one
			// rather than queued for a second switch.
			runState(3);
			stateChangePending = false;
			stateEntered = true;
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}
		if (stateEntered)
		{
			stateEntered = false;
			stateFrames = 0;
			runState(0);
			// Cleared after the enter phase, so the state's clock starts at 0 whatever the enter
			// phase did to it. stateFrames is cleared before the enter phase, so the enter phase
			// sees 0.
			stateTime = 0;
		}
		// While loading, input is not polled and the update phase is skipped. On the tick loading
		// ends, finishLoading runs before that tick's update phase.
		if (loadingActive)
		{
			updateLoading();
			if (!loadingActive)
			{
				finishLoading();
				runState(1);
			}
		} else
		{
			updateInput();
			runState(1);
		}
		// Both counters keep advancing while loading, so a state that loads on entry starts its
		// first update with nonzero stateFrames and stateTime.
		stateFrames++;
		stateTime += frameDelta;
	}

	/**
	 * Outside loading, the state paints every frame and the HUD is drawn on top unless hudDelay is
	 * still positive or hudHidden is set. During loading, only redrawRequested is cleared after a
	 * redraw. A set repaintAll therefore keeps every loading frame redrawing and flushing.
	 */
	private void paintFrame() throws Exception
	{
		if (loadingActive)
		{
			// While loading, only repaint when asked to
			if (redrawRequested || repaintAll)
			{
				runState(2);
				paintLoading();
				flushScreen();
				redrawRequested = false;
				return;
			}
		} else
		{
			runState(2);
			if (hudDelay <= 0 && !hudHidden)
			{
				paintHud();
			}
		}
	}

	/**
	 * Marks a transition as running and unfinished. endTransition reports completion only after
	 * transitionFinished has been set to true.
	 */
	private static void startTransition()
	{
		transitionFinished = false;
		transitionActive = true;
		transitionTimer = 0;
		startEffect(1);
		// Types 0, 1, 2 and 4 set the length; for example, type 1 or 4 gives 107. Any other type
		// keeps the length left by the previous transition.
		switch (transitionType)
		{
		case 0:
			transitionLength = 16;
			return;
		case 1:
		case 4:
			transitionLength = 107;
			return;
		case 2:
			transitionLength = 13;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true exactly once per finished transition, because it clears transitionActive. A
	 * target of -1 ends the transition without changing state. Any other target only requests the
	 * switch, which happens on the next tick.
	 */
	private static boolean endTransition()
	{
		if (transitionActive && transitionFinished)
		{
			if (transitionTargetState != -1)
			{
				setState(transitionTargetState);
			}
			transitionActive = false;
			transitionTargetState = -1;
			return true;
		}
		return false;
	}
}
