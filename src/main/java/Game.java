import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A single canvas whose static fields hold the whole game's state. update and render
 * drive a numbered state machine, calling each state's handler with a phase.
 */
public final class Game extends Canvas implements MaskConstants, Runnable
{
	public static boolean stateChangePending;
	public static boolean actionPressed;
	public static boolean fullRedraw;
	public static boolean gcRequested;
	static boolean rowSheetLoaded;
	public static final int[] defaultValues = {0};
	public static boolean skipOpening;
	public static int scrollOffset;
	public static boolean cancelAnimation;
	public static int panelY;
	public static int panelTime;
	public static int heroPalette;
	public static int score2;
	public static int moveDelayCopy;
	public static int sceneType;
	public static int panelCounter;
	public static boolean animationReset;
	public static boolean listSelected;
	public static boolean wasShown;
	static PlayerStats[] actors;
	public static int actorCursor;
	public static int portraitFrame;
	public static int namePanelState;
	public static int barStyle;
	public static byte[] walkMap;
	public static int cheatIndex;
	public static int secretIndex;
	public static boolean secretUnlocked;
	public static int musicTimer;
	static int soundTimer;
	static PlayerStats[] bodies;
	static int battleFlag;
	static int activeWindows;
	static int focusWindow;
	static int actorListCount;
	static int hitBoxCount;
	static int bodyCount;
	static int dynamicCount;
	public static int busyCount2;
	public static int scrollPos;
	public static int baseY;
	public static int textAreaWidth;
	public static boolean hasSavedGame;
	public static boolean contentScrolls;
	public static int conversationIndex;
	public static int contentSize;
	public static int charIndex;
	public static int charTimer;
	public static boolean stateDone;
	public static int[] recentPicks;
	public static int dialogPhase;
	public static int tileScale;
	public static boolean hintScrolledOff;
	public static boolean mapFitsWidth;
	static boolean fullRepaint;
	public static boolean panelActive;
	public static boolean mapFitsHeight;
	public static boolean needsReload;
	public static int mapCols;
	public static int mapRows;
	public static int panelHeight;
	public static boolean areaRedraw;
	public static boolean reloadNeeded;
	public static boolean canSave;
	public static boolean confirmed;
	public static boolean itemUsed;
	public static boolean resetPending;
	public static boolean newGamePending;
	public static boolean overlayActive;
	public static boolean actionQueued;
	public static int backgroundIndex;
	public static int rewardFade;
	public static int pendingSound;
	public static boolean musicFlag;
	public static boolean boostActive;
	public static boolean canResume;
	public static boolean directionChanged;
	public static boolean replaying;
	public static int inputLock;
	public static int bestLevel;
	public static int bonusPoints;
	public static int fadePhase;
	public static int levelVisits;
	public static int previousState;
	public static boolean cheatsEnabled;
	public static boolean needsRepaint;
	public static boolean reloadPending;
	public static boolean skipMove;
	public static boolean subAreaActive;
	public static int chapterIndex;
	public static int entryMode;
	public static int appliedBonusDays;
	public static int stateTimer;
	public static boolean flashToggle;
	public static boolean menuLocked;
	public static boolean redrawNeeded;
	public static boolean specialMode;
	public static int cameraX;
	public static int cameraY;
	public static boolean sceneAlwaysDrawn;
	public static boolean menuAreaDirty;
	public static boolean repaintNeeded;
	public static boolean rewardShown;
	public static int subAreaEntry;
	public static int subAreaId;
	public static int[] spawnArgs;
	public static boolean goalRaised;
	public static boolean optionSelected;
	public static int achievementFlags;
	public static int coins2;
	public static int maxProgress;
	public static boolean dialogShown;
	public static int targetBlock;
	public static boolean keyHintShown;
	public static boolean restarting;
	public static boolean calendarMode;
	public static boolean levelEntered;
	public static boolean areaChanged;
	public static boolean calendarPending;
	static int savedTrack;
	public static int startDay;
	public static boolean animationPending;
	public static boolean pageFlipPending;
	public static boolean calendarAnimating;
	public static int[] clipRect = new int[4];
	public static int[] followers = new int[5];
	public static final int[] blockMusic = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static final int[] layerCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static final int[] tileSets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static final String[] mapNames;
	static int elapsedMillis;
	public static int lastState;
	public static int currentState;
	public static int requestedState;
	/**
	 * Set by setState and consumed at the start of update.
	 */
	/**
	 * When true, the next update runs the current state's enter phase.
	 */
	public static boolean stateEntered;
	/**
	 * Counts update ticks since the state was entered, while stateTime sums frameDelta over
	 * the same ticks.
	 */
	public static int stateTicks;
	public static int stateTime;
	public static final int[][] introSteps;
	public static int[] stageOffsets;
	public static final int[][] menuCellBoxes;
	public static final int[] BAR_LAYOUT;
	public static final int[][] animTable;
	public static final int[][] levelDates;
	public static final int[] TRACK_IDS;
	public static int loadPhase;
	public static int targetState;
	public static int loadStep;
	public static int loadStepCount;
	public static boolean transitionActive;
	public static boolean finished;
	public static byte[] mapScriptBytes;
	public static byte[] dataBytes;
	static boolean dirty;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static boolean softKeyFlag;
	public static int[] savedSelections;
	public static int[] currentMenu;
	public static int[] listItems;
	public static int[] listFlags;
	public static int listMode;
	public static int selectedIndex;
	public static int previousSelection;
	public static int firstIndex;
	public static int itemCount;
	public static int visibleRows;
	public static int closeAction;
	public static int questionKind;
	public static int scrollTimer;
	public static Sprite hero0Sprite;
	public static Sprite hero1Sprite;
	public static boolean conversationOpen;
	public static int[] conversationEntries;
	public static int listLineHeight;
	public static int rowAnim;
	public static int rowAnimStep;
	public static int selectedRowCell;
	public static int leftRowCell;
	public static int plainRowCell;
	static int rowBoxWidth;
	static int rowBoxHeight;
	public static final int[] mainMenuItems;
	public static final int[] characterChoices;
	public static final int[] optionOrder;
	public static final int[] paletteTable;
	public static final int[] emptyTable;
	public static final int[] layoutB;
	public static final int[] helpIds;
	public static final int[] confirmMenuItems;
	public static final int[] emptyMenu;
	public static final int[] emptyList;
	public static boolean headingOpen;
	public static boolean exitRequested;
	public static boolean stateChanged;
	public static boolean loadingStarted;
	public static int headingLayout;
	public static int headingKey;
	public static String headingText;
	public static int headingChoice;
	public static boolean extendedMode;
	public static int headingHeight;
	public static byte[] configBytes;
	static boolean drawingPartial;
	static boolean needsFooterRedraw;
	public static int flashPhase;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static SoundPlayer2[] animators;
	public static int fadeTime;
	public static boolean returnToMenu;
	public static int iconOffset;
	public static int barMax;
	public static int moveDelay;
	public static int barMaxCopy;
	public static int heroPaletteCopy;
	public static int boardTop;
	public static boolean isCancelPressed;
	public static int comboCount;
	public static int groupTotal;
	public static boolean redrawPlayArea;
	public static int hudRight;
	public static boolean hudDirty;
	static boolean bossMode;
	static int menuIcon;
	static short[] groupTileIds;
	static byte[] groupSizes;
	static int partCount;
	static short[] partOffsets;
	static byte[] scriptBytes;
	static boolean[] partActive;
	static int[] partTick;
	static int[] partType;
	static byte[] partFlags;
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
	public static int actorTarget;
	public static PlayerStats activeActor;
	public static PlayerStats previousActor;
	public static int menuCursor;
	public static String namePanelText;
	public static int activeIndex;
	public static int promptDelay;
	public static int loadProgress;
	public static int loadTotal;
	public static int barX;
	public static int barY;
	public static int barWidth;
	public static boolean useColorRamp;
	public static int namePanelX;
	public static int namePanelTime;
	public static int namePanelWidth;
	public static int namePanelStartWidth;
	public static int[][] bubbles;
	public static byte[] collisionMap;
	public static byte[] settingsData;
	public static final int[] cheatCode;
	public static final int[] secretCode;
	public static int loadedParam1;
	public static int loadedParam4;
	public static boolean debugGrid;
	public static boolean debugSprites;
	public static boolean debugCollision;
	public static boolean godMode;
	public static boolean debugInfo;
	static byte[] scriptCode;
	static int[] blockIds;
	static int[] jumpTargets;
	static int[] entityIds;
	static byte[] blockCommandCounts;
	static long[] longStack;
	static int stackTop;
	static int entryCount;
	static int codeLength;
	static int scriptPos;
	static int scriptBlock;
	static int commandsLeft;
	static int[] actionQueue;
	static boolean keepLoaded;
	static PlayerStats[] dynamicActors;
	static PlayerStats[] actorList;
	static int conversationCount;
	static ScriptMachine[] conversationMachines;
	static int[] conversationIds;
	static PlayerStats cameraActor;
	static PlayerStats[] particles;
	static int areaIndex;
	static int defaultAreaIndex;
	static PlayerStats player;
	static int shakeX;
	static int shakeY;
	static int shakeTimer;
	static int[][] messageWindows;
	static PlayerStats mainScene;
	static int[][] scriptTables;
	static int pageCount;
	static int pageIndex;
	static int linesPerPage;
	static int speakingActorId;
	public static int introTimer;
	public static int menuY;
	public static int menuState;
	public static int itemWidth;
	public static int textX;
	public static int itemGap;
	public static int barTarget;
	public static int animTime;
	public static int menuSelected;
	public static int menuAnimTimer;
	public static int titleX;
	public static int titleY;
	public static int footerY;
	public static int arrowY;
	public static boolean mapDisabled;
	public static String currentText;
	public static short[] textLineTable;
	public static PlayerStats selectedActor;
	public static boolean inputBusy;
	public static boolean highlightName;
	public static String playerName;
	public static int accumulator;
	public static int startSection;
	public static int choiceListState;
	public static int itemHandle;
	public static int aimDX;
	public static int lastRecord;
	public static int weakAnswerCount;
	public static int wrongAnswerCount;
	public static int bestAnswerCount;
	public static int bonusTextTimer;
	public static int emptyValue;
	public static int shotY;
	public static int shotSpeedX;
	public static int shotSpeedY;
	public static int shotTimer;
	public static boolean aimActive;
	public static boolean shuffleNeeded;
	public static boolean inputLocked;
	public static boolean scoreChecked;
	public static int[] answerTextIds;
	public static int[] answerOrder;
	public static String bonusText;
	public static String stageText;
	public static ScriptMachine conversationScript;
	public static int animPhase2;
	public static int dialogY2;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogTimer;
	public static int[] minimapColours;
	public static boolean isCutscene;
	public static boolean overlaysHidden;
	public static int buttonIndex;
	public static int firstReplyWidth;
	static boolean keyRepeat;
	public static int secondReplyWidth;
	public static int listHeight;
	public static Image panelImage;
	public static Graphics panelGraphics;
	public static int panelScrollY;
	public static int savedTextStart;
	public static int savedTextEnd;
	public static boolean panelScrollDone;
	public static boolean hasRecord;
	public static int languageIndex;
	public static boolean savedGameExists;
	public static int vibrationTime;
	public static boolean continuingGame;
	public static boolean gameOver;
	public static boolean keyFire;
	public static int delayTicks;
	public static boolean introActive;
	public static String errorLog;
	public static boolean hasExtraMessage;
	public static int[] keyCodes;
	public static boolean gamePaused;
	public static boolean itemPending;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean firePressed;
	public static int achievementBits;
	public static boolean hintShown;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int hintHeight;
	public static int hintX;
	public static String hintText;
	public static int choiceIndex;
	public static int[] nibbles;
	public static boolean touchEnabled;
	public static Image[] images;
	public static Sprite[] sprites;
	public static boolean introDone;
	public static boolean actorsLoaded;
	public static int volume;
	public static int musicTrack2;
	public static String versionText;
	public static int busyTimer;
	public static long transitionTime;
	public static int[][] collectionGroups;
	public static int[] collectedMasks;
	public static int[][] checkpoints;
	public static boolean bonusEnabled;
	public static int checkpointIndex;
	public static int[] blockQueue;
	public static int activeSlot;
	public static int goalsReached;
	public static int goalTimer;
	public static boolean goalReached;
	public static int musicTrack;
	public static boolean showingResults;
	public static boolean bossDefeated;
	public static Sprite tileDrawer;
	public static boolean bossIntro;
	public static boolean bossOutro;
	public static int cooldownD;
	public static int currentScreen;
	public static boolean bossHit;
	public static int introStep;
	public static boolean introRunning;
	public static int fadeLevel2;
	public static int totalTime;
	public static int pendingScreen;
	public static int animFrame;
	public static int introOffset;
	public static int flashCount;
	public static int bossSpeedY;
	public static boolean hintsOff;
	public static int bonusLimit;
	public static boolean hasPendingOption;
	public static int bonusCount;
	public static int cooldown;
	public static int frameAccum;
	public static int comboPeak;
	public static int comboDisplay;
	public static boolean scriptFlag;
	public static boolean messageShown;
	public static boolean perfectBonus;
	public static int resultScore;
	public static int resultTime;
	public static int levelCounter;
	public static int resultTotal;
	public static int resultRank;
	public static int[] gameVariables;
	public static boolean needsRedraw;
	public static int achievementMask;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewportX;
	public static int viewportY;
	public static int viewportScroll;
	public static boolean blinkVisible;
	public static boolean openedFromScreen2;
	public static boolean fullRedraw2;
	public static boolean partialRedraw;
	public static int[] dirtyRect;
	public static boolean clipEnabled;
	public static boolean clipSet;
	public static int currentChapter;
	public static int currentBlock;
	public static int sceneMode;
	public static int paletteBank;
	public static int recordBlock;
	public static boolean isScrolling;
	public static boolean exitFade;
	public static boolean autoMove;
	public static boolean isRefreshing;
	public static boolean busy;
	public static int targetDay;
	public static int targetMonth;
	public static int shakeIntensity;
	public static int startMonth;
	public static int shownDay;
	public static int shownMonth;
	public static boolean cutsceneDone;
	public static boolean scriptStop;
	public static boolean actionLocked;
	public static boolean hintVisible;
	public static boolean hintDismissed;
	public static int[] highScores;
	public static boolean hardMode;
	public static int[] bonusCounts;
	public static short[] lineTableBackup;
	public static short fadeStep;
	public static final String[] characterPaths;
	public static final int[] characterFrameCounts;
	public static final String[] animationPaths;
	public static final int[] animationTypes;
	public static final String[] mapScripts;
	public static final String[] effectPaths;
	public static final int[] tileCounts;
	public static final int[] effectLayers;
	public static Graphics screenGraphics = null;
	private static Graphics bufferGraphics = null;
	static boolean hidden;
	static int exitCode;
	static long lastTime;
	static boolean forceRedraw;
	static int screenWidth = 176;
	static int screenHeight = 208;
	static Display display;
	private static boolean painting;
	static MIDlet midlet;
	private static int frameInterval = 66;
	private long lastFrameTime;
	static int loopSleepMs = -1;
	private static Image bufferImage = null;
	private static Graphics bufferGraphics2 = null;
	static boolean running = true;
	static int frameDelta;
	private static long frameStart;
	static int unusedRenderFlags;
	static int frameTotal;
	static Game instance;
	static int pendingBits;
	static int releasedBits;
	static int heldBits;
	static int keyHeld;
	static int keyPressedBits;
	static int keyReleasedBits;
	static int repeatTimer = -9999;
	static int tapCount;
	private static Hashtable keyMap;
	private static Hashtable navKeyMap;
	static final int fixedOne;
	static Random random;
	static final int tileScale2;
	static final int resourceCount;
	private static String currentPath;
	private static InputStream reader;
	private static int loadMode;
	private static byte[] memoryData;
	private static int memoryOffset;
	private static int readPos;
	private static short archiveEntryCount;
	private static int[] recordOffsets;
	private static short segmentCount;
	private static short[] segmentStarts;
	private static int segmentIndex;
	static int currentByte;
	private static boolean needsRefresh;
	private static byte[] skipBuffer;
	static byte[][] chunks;
	private static int bytesRead;
	static String charset;
	private static int[] slotIndex;
	private static byte[][] slotData;
	static int[] slotLength;
	private static int[][] slotOffsets;
	private static String langEN;
	private static String langDE;
	private static String langFR;
	private static String langIT;
	private static String langES;
	private static String langBR;
	private static String langPT;
	private static String langJP;
	private static String langCN;
	private static String langKR;
	private static String langRU;
	private static String langTR;
	private static String langPL;
	private static String langCZ;
	private static String langNL;
	private static RecordStore recordStore;
	private static int fillColour;
	private static int[] fillPixels;
	static final boolean hasOffscreen;
	static final boolean releaseBuild;
	static boolean offscreenReady;
	static int renderFlags;
	static int[][] animFrames;
	static boolean flipped;
	static int drawnWidth;
	static int drawnHeight;
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	static int pendingA;
	static int pendingB;

	static
	{
		fixedOne = 256;
		tileScale2 = 256;
		resourceCount = 804;
		bytesRead = 0;
		charset = "UTF-8";
		langEN = "EN";
		langDE = "DE";
		langFR = "FR";
		langIT = "IT";
		langES = "ES";
		langBR = "BR";
		langPT = "PT";
		langJP = "JP";
		langCN = "CN";
		langKR = "KR";
		langRU = "RU";
		langTR = "TR";
		langPL = "PL";
		langCZ = "CZ";
		langNL = "NL";
		hasOffscreen = false;
		releaseBuild = false;
		offscreenReady = false;
		renderFlags = 0;
		animFrames = (int[][]) null;
		offscreenImage = null;
		offscreenGraphics = null;
		pendingA = 0;
		pendingB = 0;
		actionPressed = true;
		fullRedraw = true;
		// These final fields refer to the same array objects as LevelData. final fixes the
		// reference, not the contents, so a write through either name is seen through both.
		introSteps = LevelData.INTRO_STEPS;
		stageOffsets = new int[]{0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};
		menuCellBoxes = LevelData.MENU_CELL_BOXES;
		int[][] colorTable = {{29, 85, 21}, {51, 46, 13}, {58, 32, 12}};
		(new int[1])[0] = 15;
		BAR_LAYOUT = LevelData.BAR_LAYOUTS;
		animTable = new int[][]{{-1, -1}, {2, 5}, {1, 4}, {0, 3}};
		levelDates = new int[][]{{0, 10}, {5, 13}, {6, 21}, {6, 25}, {7, 20}, {9, 10}, {1, 30}};
		// An entry of -1 has no mapping and must be checked before the result is used as an index.
		TRACK_IDS = new int[]{0, 1, 2, 3, -1, -1, -1, 4, -1, 5, 6, -1, -1, -1, -1, -1, -1, -1, 14, -1, -1, -1, -1, -1, -1, 7,
				8, 9, 11, 12, 13};
		int[][] rangeTable = {{0, 0}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {2, 7}, {1, 7}, {1, 7}, {1, 7}, {1, 15},
				{0, 0}, {0, 15}};
		int[] offsets = {0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512, -4864,
				-2048, -1536, -2560};
		dirty = true;
		leftSoftKey = -1;
		rightSoftKey = -1;
		softKeyFlag = false;
		savedSelections = new int[9];
		listItems = new int[30];
		listFlags = new int[30];
		rowSheetLoaded = true;
		rowBoxWidth = 104;
		rowBoxHeight = 15;
		mainMenuItems = new int[]{62, 94, 63, 67, 68, 69, 74, 71, 73};
		characterChoices = new int[]{0, 1};
		optionOrder = new int[]{0, 1, 2, 3, 4};
		paletteTable = new int[]{95, 68, 69, 60, 73};
		int[] textIdRange = {785, 788, 791, 794, 797, 800, 803, 806, 809, 812, 815, 818, 821, 824, 827, 830, 833, 836, 839, 842,
				845, 848, 851, 854, 857, 860, 863, 866, 869};
		int[] textIdBlock = {563, 564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575};
		// Fifteen entries, all the same id.
		emptyTable = new int[]{943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943};
		layoutB = new int[]{155, 156, 158, 163, 164, 165};
		helpIds = new int[]{34, 35};
		confirmMenuItems = new int[]{6, 7};
		int[] evenTextIds = {1224, 1226, 1228, 1230, 1232, 1234, 1236, 1238, 1240, 1242, 1244, 1246, 1248, 1250, 1252, 1254,
				1256, 1258, 1260, 1262, 1264};
		emptyMenu = new int[]{29, 85, 205};
		emptyList = new int[]{0};
		drawingPartial = false;
		needsFooterRedraw = true;
		animators = null;
		bossMode = false;
		forceAll = false;
		// Key actions: 6 is key 0, 15 key 9 (mapKeys); the codes are 0 9 0 9 and 9 0 0 9.
		cheatCode = new int[]{6, 15, 6, 15};
		secretCode = new int[]{15, 6, 6, 15};
		debugGrid = false;
		debugSprites = false;
		debugCollision = false;
		godMode = false;
		debugInfo = false;
		entryCount = 0;
		codeLength = 0;
		dynamicActors = null;
		actorList = null;
		conversationCount = 0;
		conversationMachines = null;
		conversationIds = null;
		cameraActor = null;
		particles = null;
		areaIndex = -1;
		player = null;
		mainScene = null;
		scriptTables = (int[][]) null;
		pageCount = 0;
		pageIndex = 0;
		linesPerPage = 0;
		speakingActorId = 0;
		buttonIndex = 0;
		firstReplyWidth = 0;
		keyRepeat = false;
		savedTextStart = 0;
		savedTextEnd = 0;
		// Starts as "0". runState appends each caught exception after a space, so the log reads
		// "0" followed by the exception texts.
		errorLog = "0";
		nibbles = null;
		touchEnabled = false;
		volume = 100;
		musicTrack = -1;
		showingResults = false;
		fadeLevel2 = 0;
		pendingScreen = -1;
		hintsOff = false;
		bonusCount = 0;
		cooldown = 0;
		frameAccum = 0;
		comboPeak = 0;
		comboDisplay = 0;
		scriptFlag = false;
		// Computed once, from screenWidth and screenHeight as they stand when the class loads,
		// because their initializers run before this block. A 176 by 208 screen gives a 176 by 178
		// viewport. Later changes to the screen size do not update these values.
		viewWidth = screenWidth;
		viewHeight = screenHeight - 30;
		dirtyRect = new int[4];
		bonusCounts = new int[5];
		// Fixed capacity of 1000 entries, while fadeStep is a short.
		lineTableBackup = new short[1000];
		fadeStep = 0;
		// -1 means no track is saved yet.
		savedTrack = -1;
		// Parallel to characterFrameCounts by index. Indices 0 and 1 have an empty path and a
		// count of -1.
		characterPaths = new String[]{"", "", "/SKINNYGUY_MM", "/SKINNYGIRL_MM", "/CHUBBYGIRL_MM", "/STRONGGUY_MM",
				"/GIANTGUY_MM"};
		characterFrameCounts = new int[]{-1, -1, 51, 55, 9, 34, 3};
		mapNames = new String[]{"/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25"};
		int[] pathCounts = {5, 3, 2, 3, 3, 2, 2, 5, 2, 1, 2, 3, 3, 1};
		animationPaths = new String[]{"/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52",
				"/53", "/54", "/55", "/56", "/57"};
		animationTypes = new int[]{-1, 0, 0, 4, 0, 1, 0, 0, 2, 1};
		int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1};
		// Index 0 holds the four-letter text "null", not a null reference.
		mapScripts = new String[]{"null", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39"};
		effectPaths = new String[]{"/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/49"};
		tileCounts = new int[]{1, 1, 1, 1, 1, 1, 1, 2};
		String[] nullNames = {"null", "null", "null", "null", "null", "null", "null", "null"};
		// Thirteen entries, with -1 at index 0 and at indices 8 to 12.
		effectLayers = new int[]{-1, 2, 2, 2, 2, 3, 2, 2, -1, -1, -1, -1, -1};
	}

	/**
	 * Puts the machine into state 1 with stateEntered set, so the first update runs state 1's
	 * enter phase without any leave phase. In lastState and requestedState, -1 means none.
	 */
	private static void resetStates()
	{
		currentState = 1;
		lastState = -1;
		requestedState = -1;
		stateChangePending = false;
		stateEntered = true;
		stateTicks = 0;
		stateTime = 0;
	}

	/**
	 * Only requests the switch. update performs it at the start of the next tick, after the
	 * current tick's update has finished. If this is called several times before then, only the
	 * last value is kept. No check is made here, so a number with no case in runState switches to
	 * a state that does nothing in every phase.
	 */
	public static void setState(int newState)
	{
		requestedState = newState;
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
				runInitState(phase);
				break;
			case 2:
				runSplashScreen(phase);
				break;
			case 3:
				handleTitleState(phase);
				break;
			case 4:
				calendarScreen(phase);
				break;
			case 6:
				mainMenuScreen(phase);
				break;
			case 7:
				updateNameEntry(phase);
				break;
			case 8:
				runOptionsScreen(phase);
				break;
			case 9:
				updateLevelScreen(phase);
				break;
			case 11:
				updateSettingsScreen(phase);
				break;
			case 12:
				runPauseMenu(phase);
				break;
			case 13:
				handleOptionsState(phase);
				break;
			case 14:
				handleToggleState(phase);
				break;
			case 15:
				runPlayScreen(phase);
				break;
			case 16:
				runAboutScreen(phase);
				break;
			case 21:
				runMapScreen(phase);
				break;
			case 22:
				runConversationScreen(phase);
				break;
			case 23:
				runHelpScreen(phase);
				break;
			case 24:
				handleConfirmState(phase);
				break;
			case 25:
				handleDialogState(phase);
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
	private void update() throws Exception
	{
		if (stateChangePending)
		{
			// A setState call made during this leave phase overwrites requestedState before it is read
			// below, so that target wins. Its pending flag is then cleared along with this one
			// rather than queued for a second switch.
			runState(3);
			stateChangePending = false;
			stateEntered = true;
			lastState = currentState;
			currentState = requestedState;
			requestedState = -1;
		}
		if (stateEntered)
		{
			stateEntered = false;
			stateTicks = 0;
			runState(0);
			// Cleared after the enter phase, so the state's clock starts at 0 whatever the enter
			// phase did to it. stateTicks is cleared before the enter phase, so the enter phase
			// sees 0.
			stateTime = 0;
		}
		// The first tick after a show: the screen comes back (phase 4) and resumes (phase 5).
		if (wasShown)
		{
			wasShown = false;
			runState(4);
			runState(5);
		}
		// While loading, input is not polled and the update phase is skipped. On the tick loading
		// ends, phase 4 runs before that tick's update phase.
		if (headingOpen)
		{
			handleInput();
			if (!headingOpen)
			{
				runState(4);
				runState(1);
			}
		} else
		{
			runState(1);
		}
		// Both counters keep advancing while loading, so a state that loads on entry starts its
		// first update with nonzero stateTicks and stateTime.
		stateTicks++;
		stateTime += frameDelta;
	}

	/**
	 * Outside loading, the state paints every frame and the HUD is drawn on top unless delayTicks is
	 * still positive or drawingPartial is set. During loading, only needsRedraw is cleared after a
	 * redraw. A set forceRedraw therefore keeps every loading frame redrawing and flushing.
	 */
	private void render() throws Exception
	{
		if (headingOpen)
		{
			// While loading, only repaint when asked to
			if (needsRedraw || forceRedraw)
			{
				runState(2);
				drawOptionsPanel();
				drawPanelSoftKeys();
				needsRedraw = false;
				return;
			}
		} else
		{
			runState(2);
			if (delayTicks <= 0 && !drawingPartial)
			{
				drawSoftKeys();
			}
		}
	}

	/**
	 * Marks a transition as running and unfinished. finishLoading reports completion only after
	 * finished has been set to true.
	 */
	private static void startLoading()
	{
		finished = false;
		transitionActive = true;
		loadStep = 0;
		playEffect(1);
		// Types 0, 1, 2 and 4 set the length; for example, type 1 or 4 gives 107. Any other type
		// keeps the length left by the previous transition.
		switch (loadPhase)
		{
		case 0:
			loadStepCount = 16;
			return;
		case 1:
		case 4:
			loadStepCount = 107;
			return;
		case 2:
			loadStepCount = 13;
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
	private static boolean finishLoading()
	{
		if (transitionActive && finished)
		{
			if (targetState != -1)
			{
				setState(targetState);
			}
			transitionActive = false;
			targetState = -1;
			return true;
		}
		return false;
	}
	// ---- Loader steps

    // Runs one step of staged loading; loadPhase selects the phase, loadStep the step.
    private static void runStep() {
        // The step number is stored first, so a caught exception is appended after it, for example
        // "14 java.lang.NullPointerException".
        errorLog = "" + loadStep;
        try {
            switch (loadPhase) {
                case 0:
                    switch (loadStep) {
                        case 0: {
                            // This block runs once, while dirty is set. It creates animators with
                            // 35 entries, the bound also used by phase 2's cleanup loop.
                            if (dirty) {
                                loadResource("/6");
                                sprites[16] = loadSprite(32, 31, false, false);
                                sprites[21] = loadSprite(44, 1, true, true);
                                closeStream();
                                animators = new SoundPlayer2[35];
                                // Halving the screen size centres the sprite: 88 by 104 on a 176
                                // by 208 screen.
                                animators[5] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                                animators[24] = new SoundPlayer2(sprites[9], 147, 156);
                                loadConfig();
                                dirty = false;
                            }
                            // Slot 0 is loaded with loadSlot and slots 1..3 with tryLoadSlot, all
                            // from "/" followed by the languageIndex's label. Phases 2 and 4 release
                            // only slots 4..39, so these four stay loaded.
                            String path = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString();
                            loadSlot(path, 0);
                            tryLoadSlot(path, 1);
                            tryLoadSlot(path, 2);
                            tryLoadSlot(path, 3);
                            break;
                        }
                        case 1:
                            closeStream();
                            loadResource("/2");
                            break;
                        case 2:
                            sprites[1] = loadSprite(1, 31, true, true);
                            break;
                        case 3:
                            // After this step, sprites[1], sprites[2] and sprites[3] name one
                            // object. The table set in step 4 and the sizes read in step 13
                            // therefore all come from that sprite. Step 2 must run first, or all
                            // three are null.
                            sprites[2] = sprites[1];
                            sprites[3] = sprites[2];
                            break;
                        case 4: {
                            short[] table = (short[]) readObject(0);
                            sprites[1].setTable(table);
                            sprites[2].setTable(table);
                            sprites[3].setTable(table);
                            break;
                        }
                        case 5:
                            closeStream();
                            break;
                        case 6: {
                            loadResource("/3");
                            byte[] data = readEntry(0);
                            images[0] = Image.createImage(data, 0, data.length);
                            closeStream();
                            break;
                        }
                        case 7:
                            closeStream();
                            loadResource("/CHARACTERS");
                            hero0Sprite = loadSprite(3, 1, false, false);
                            break;
                        case 8:
                            hero1Sprite = loadSprite(2, 1, false, false);
                            break;
                        // Steps 11 and 12 fill frames of the sprites created in steps 7 and 8, so
                        // those steps must run first. Steps 9 and 10 do nothing.
                        case 11:
                            closeStream();
                            loadResource(characterPaths[3]);
                            hero0Sprite.setFrameData(0, readEntry(0));
                            hero0Sprite.setFrameData(12, readEntry(12));
                            hero0Sprite.setFrameData(13, readEntry(13));
                            hero0Sprite.setFrameData(14, readEntry(14));
                            hero0Sprite.paletteIndex = 12;
                            break;
                        case 12:
                            closeStream();
                            loadResource(characterPaths[2]);
                            hero1Sprite.setFrameData(0, readEntry(0));
                            hero1Sprite.setFrameData(11, readEntry(11));
                            hero1Sprite.setFrameData(12, readEntry(12));
                            hero1Sprite.setFrameData(13, readEntry(13));
                            hero1Sprite.paletteIndex = 11;
                            break;
                        case 13:
                            closeStream();
                            loadResource("/6");
                            sprites[17] = loadSprite(33, 1, true, true);
                            animators[7] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            animators[8] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            animators[6] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            animators[0] = new SoundPlayer2(sprites[9], screenWidth >> 1, screenHeight >> 1);
                            // sprites[16] exists here only when the one-time block in step 0
                            // created it.
                            animators[11] = new SoundPlayer2(sprites[16], screenWidth >> 1, screenHeight >> 1);
                            animators[13] = new SoundPlayer2(hero0Sprite, 0, 0);
                            animators[12] = new SoundPlayer2(hero1Sprite, 0, 0);
                            animators[14] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[16] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[4] = new SoundPlayer2(sprites[9], screenWidth >> 1, (screenHeight >> 1) - 15);
                            animators[9] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[23] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[9].setAnimation(38, -1);
                            // These values are read from sprites[2], which is the sprites[1]
                            // object built in steps 2 and 3.
                            itemWidth = sprites[2].width;
                            itemGap = sprites[2].lineHeight;
                            break;
                        case 14:
                            textLineTable = new short[1000];
                            loadSoundBank();
                            loadResource("/40");
                            initGroupTables();
                            loadGroupTables(readEntry(0));
                            closeStream();
                            break;
                        case 15: {
                            closeStream();
                            loadResource("/3");
                            byte[] data = readEntry(1);
                            images[2] = Image.createImage(data, 0, data.length);
                            ImageUtil.prepare(GloftHUHS.instance, instance, screenWidth, screenHeight);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (loadStep) {
                        case 0:
                            // Phase 1 opens by dropping what phase 0 built: the camera and
                            // portrait sprites, images[2], sprites[16], and the animators entries
                            // 13, 12 and 11 that were built on them.
                            hero0Sprite = null;
                            animators[13] = null;
                            images[2] = null;
                            rowSheetLoaded = false;
                            sprites[16] = null;
                            animators[11] = null;
                            hintText = null;
                            hero1Sprite = null;
                            animators[12] = null;
                            fadeTime = 0;
                            fadePhase = 0;
                            PlayerStats.allocateSprites();
                            initGroupTables();
                            resetArgs();
                            images[0] = null;
                            closeStream();
                            loadResource("/6");
                            break;
                        case 1:
                            areaIndex = -1;
                            if (!continuingGame) {
                                currentBlock = -1;
                            }
                            // A checkpoint row holds x in column 0, y in 1, coins in 2 and a block
                            // in 10. A block other than -1 replaces the -1 set above for an
                            // unloaded config.
                            if (bonusEnabled && checkpoints[checkpointIndex][10] != -1) {
                                currentBlock = checkpoints[checkpointIndex][10];
                            }
                            loadLevel();
                            break;
                        case 2:
                            loadScript(readEntry(1));
                            break;
                        case 3: {
                            closeStream();
                            loadMapActors();
                            // In mode 16 on blocks 5 and 3, the player's boardTop and comboCount
                            // slots are marked used before the actors below are processed.
                            if (currentChapter == 16 && (currentBlock == 5 || currentBlock == 3)) {
                                PlayerStats.slotUsed[player.spriteIndex][boardTop] = true;
                                PlayerStats.slotFlags[player.secondIndex][comboCount] = true;
                            }
                            // Each actionQueue record holds 8 ints. Fields 0..3 are the link for
                            // variant 0 and fields 4..7 the link for variant 1; any other variant
                            // links nothing. The queue is set to null right after, so a second
                            // pass without a new queue would fail on its length.
                            for (int index = 0; index < actionQueue.length; index += 8) {
                                if (PlayerStats.gameMode == 0) {
                                    setActorLink(actionQueue[index + 0], actionQueue[index + 1], actionQueue[index + 2], actionQueue[index + 3], true);
                                } else if (PlayerStats.gameMode == 1) {
                                    setActorLink(actionQueue[index + 4], actionQueue[index + 5], actionQueue[index + 6], actionQueue[index + 7], true);
                                }
                            }
                            actionQueue = null;
                            PlayerStats.resolveEvents();
                            PlayerStats.initTables();
                            setupLevel(false, restarting);
                            PlayerStats.clearFollowers();
                            spawnArgs = null;
                            resetEntities();
                            initMessageWindows();
                            int[] args = new int[10];
                            args[0] = 18;
                            args[1] = -100;
                            args[4] = 0;
                            args[5] = -1;
                            args[6] = 0;
                            args[7] = 0;
                            mainScene = PlayerStats.createActorOfType(2, args);
                            busy = false;
                            itemPending = false;
                            reloadPending = false;
                            actionLocked = false;
                            scriptFlag = false;
                            // With a loaded config, the player goes back to the start position
                            // unless autoMove is on. loadObjects runs only when not refreshing. On a
                            // refresh in mode 11 with at least 7 coins, params 1 and 4 come from
                            // boardTop and comboCount instead.
                            if (continuingGame) {
                                loadConfig();
                                if (!autoMove) {
                                    // Positions are fixed point with 8 fractional bits. A start of
                                    // 40 becomes 10240.
                                    player.worldX = PlayerStats.startX << 8;
                                    player.worldY = PlayerStats.startY << 8;
                                    if (!isRefreshing) {
                                        loadObjects();
                                    } else if (currentChapter == 11 && achievementFlags >= 7) {
                                        player.params[1] = boardTop;
                                        player.params[4] = comboCount;
                                    }
                                }
                                updateWindowTargets();
                            }
                            // This runs after the config restore, so with bonusEnabled the
                            // checkpoint's x, y and coins win over the values set just above.
                            if (bonusEnabled && checkpoints != null) {
                                player.worldX = checkpoints[checkpointIndex][0] << 8;
                                player.worldY = checkpoints[checkpointIndex][1] << 8;
                                achievementFlags = checkpoints[checkpointIndex][2];
                            }
                            // Re-mark the slots held by altars and warps
                            for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
                                if (actor.kind == 15) {
                                    // params[1] and params[4] are overwritten with their remapped
                                    // values, and those values are then the indices marked below.
                                    actor.params[1] = PlayerStats.remapState(actor.spriteIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.secondIndex, actor.params[4]);
                                    if (actor.spriteIndex > -1) {
                                        PlayerStats.slotUsed[actor.spriteIndex][actor.params[1]] = true;
                                    }
                                    // slotFlags is written only for secondIndex 0..13.
                                    if (actor.secondIndex > -1 && actor.secondIndex < 14) {
                                        PlayerStats.slotFlags[actor.secondIndex][actor.params[4]] = true;
                                    }
                                    int first = 0;
                                    int last = 5;
                                    if (PlayerStats.gameMode == 0) {
                                        first += 5;
                                        last += 5;
                                    }
                                    // Variant 0 uses pairMap rows 5..9, and every other variant
                                    // uses rows 0..4. A pair marks slot "to" used when slot "from"
                                    // already is. This is one pass in table order, so a chain
                                    // carries through only if its earlier link comes earlier in
                                    // the table.
                                    for (int pair = first; pair < last; pair++) {
                                        int from = PlayerStats.pairMap[pair][0];
                                        int to = PlayerStats.pairMap[pair][1];
                                        int fromSlot = PlayerStats.remapState(actor.spriteIndex, from);
                                        int toSlot = PlayerStats.remapState(actor.spriteIndex, to);
                                        if (actor.spriteIndex > -1 && PlayerStats.slotUsed[actor.spriteIndex][fromSlot]) {
                                            PlayerStats.slotUsed[actor.spriteIndex][toSlot] = true;
                                        }
                                    }
                                    // When table 5 is present, one more slot in layer 2 is marked
                                    // used: state 26 for variant 0 and state 25 otherwise, each
                                    // passed through remapState.
                                    if (PlayerStats.containsTable(5)) {
                                        if (PlayerStats.gameMode == 0) {
                                            int slot = PlayerStats.remapState(2, 26);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        } else {
                                            int slot = PlayerStats.remapState(2, 25);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        }
                                    }
                                } else if (actor.kind == 4) {
                                    actor.params[1] = PlayerStats.remapState(actor.spriteIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.secondIndex, actor.params[4]);
                                    if (actor.spriteIndex > -1) {
                                        PlayerStats.slotUsed[actor.spriteIndex][actor.params[1]] = true;
                                    }
                                    if (actor.secondIndex > -1 && actor.secondIndex < 14) {
                                        PlayerStats.slotFlags[actor.secondIndex][actor.params[4]] = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                            loadChapterTexts();
                            break;
                        case 5:
                            closeStream();
                            loadResource("/6");
                            PlayerStats.isSpriteLoaded(loadStep - 5);
                            break;
                        case 26:
                            closeStream();
                            loadResource("/CHARACTERS");
                            PlayerStats.hasSlotFrames(loadStep - 26);
                            break;
                        case 33:
                        case 75:
                            break;
                        case 47:
                            closeStream();
                            loadResource("/7");
                            PlayerStats.reloadSprite(loadStep - 47);
                            break;
                        case 68:
                            PlayerStats.drawSlot(loadStep - 68, false, false);
                            break;
                        case 97: {
                            closeStream();
                            loadResource("/TILESETS");
                            int bank = 0;
                            // Block 9 with at least 11 coins uses bank 3, and blocks 5 and 9
                            // otherwise use paletteBank. Block 3 in mode 16 uses bank 1, and
                            // everything else uses bank 0. loadSprite receives 1 << bank, so bank
                            // 3 gives 8.
                            if (currentBlock == 9 && achievementFlags >= 11) {
                                bank = 3;
                            } else if (currentBlock != 5 && currentBlock != 9) {
                                if (currentBlock == 3 && currentChapter == 16) {
                                    bank = 1;
                                }
                            } else {
                                bank = paletteBank;
                            }
                            tileDrawer = loadSprite(tileSets[currentBlock], 1 << bank, true, false);
                            tileDrawer.setPalette(bank);
                            break;
                        }
                        case 98: {
                            closeStream();
                            loadResource(mapNames[currentBlock]);
                            // The clip is the full width and the height less 30, which is 176 by
                            // 178 at the default screen size.
                            SoundPlayer2.setClip(screenWidth, screenHeight - 30, 12, 12);
                            SoundPlayer2.loadLayer(0, readEntry(0), readEntry(1), readEntry(2), tileDrawer, true, 16, 0, 0);
                            closeStream();
                            loadResource(mapScripts[currentBlock]);
                            buildNibbles(readEntry(1));
                            closeStream();
                            buildWalkMap();
                            int[] args = new int[5];
                            args[0] = 13;
                            args[1] = -199;
                            args[2] = 802;
                            args[3] = 274;
                            PlayerStats actor = PlayerStats.createActor(args);
                            // The actor gets priority 0 before it is handed to setCameraActor.
                            actor.sortPriority = 0;
                            setCameraActor(actor);
                            resetBubbles();
                            args[0] = 10;
                            args[1] = -100;
                            args[2] = 0;
                            args[3] = 0;
                            args[4] = 0;
                            PlayerStats.createActor(args);
                            break;
                        }
                        case 99: {
                            closeStream();
                            loadResource("/DIA");
                            int[] slots = new int[conversationCount];
                            for (int index = 0; index < conversationCount; index++) {
                                // Animation ids 16, 13, 17 and 20 are conditional. 16 plays only
                                // on backgrounds 10 and 5, 13 only on 9 and 4, 17 only outside
                                // bossMode, and 20 only in bossMode. Every other id always plays.
                                if ((conversationIds[index] != 16 || backgroundIndex == 10 || backgroundIndex == 5)
                                        && (conversationIds[index] != 13 || backgroundIndex == 9 || backgroundIndex == 4)
                                        && (conversationIds[index] != 17 || !bossMode) && (conversationIds[index] != 20 || bossMode)) {
                                    conversationMachines[index].loadState(conversationIds[index]);
                                    conversationMachines[index].enterSection(0);
                                    // The slot is accumulator / 512 with integer division: 2048
                                    // gives 4 and 2047 gives 3. Blocks that are filtered out keep
                                    // slot 0.
                                    slots[index] = accumulator / 512;
                                }
                            }
                            String path = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString();
                            // Only slots not already present are loaded, so blocks that share a
                            // slot load it once.
                            for (int index = 0; index < conversationCount; index++) {
                                if (!hasSlot(slots[index])) {
                                    tryLoadSlot(path, slots[index]);
                                }
                            }
                            break;
                        }
                        case 100:
                            isCutscene = false;
                            cutsceneDone = false;
                            scriptStop = true;
                            break;
                        case 101:
                            choiceIndex = randomRange(0, 20);
                            blockQueue = new int[10];
                            clearSlots();
                            answerOrder = new int[5];
                            animators[2] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[3] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[10] = new SoundPlayer2(sprites[9], screenWidth >> 1, (screenHeight >> 1) - 10);
                            animators[20] = new SoundPlayer2(sprites[9], screenWidth >> 1, 175);
                            animators[21] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[22] = new SoundPlayer2(sprites[9], 0, 0);
                            animators[22].stop();
                            // Variant 0 gets animation 57 and variant 1 gets animation 53. Any
                            // other variant leaves animators[10] as just created.
                            if (PlayerStats.gameMode == 0) {
                                animators[10].setAnimation(57, -1);
                                break;
                            }
                            if (PlayerStats.gameMode == 1) {
                                animators[10].setAnimation(53, -1);
                            }
                            break;
                        case 102:
                            itemUsed = false;
                            messageShown = false;
                            hasExtraMessage = false;
                            directionChanged = false;
                            isScrolling = false;
                            introActive = false;
                            exitFade = false;
                            fadeLevel2 = 0;
                            busyCount2 = 0;
                            commandsLeft = 0;
                            PlayerStats.disabled = false;
                            break;
                        case 103:
                            PlayerStats.updateAllStates();
                            break;
                        case 104:
                            cooldown = 0;
                            pendingScreen = -1;
                            break;
                        case 105:
                            for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
                                // An unlocked actor of kind 26 either starts the animation held in
                                // params[3], when field 8 of its map block is 1, or is switched
                                // off by setting kind to -1.
                                if (actor.kind == 26 && isCollected(actor.params[0], actor.params[1])) {
                                    if (collectionGroups[actor.params[0]][8] == 1) {
                                        actor.params[7] = 1;
                                        actor.frameIndex = actor.params[3];
                                        actor.gfxState.setAnimation(actor.frameIndex, 1);
                                    } else {
                                        actor.kind = -1;
                                    }
                                }
                            }
                            break;
                        case 106:
                            applyBankColour();
                            continuingGame = false;
                            resetScene();
                            hintText = null;
                            resetPlayer();
                            cameraActor.act();
                            delayTicks = 4;
                            setScene(0);
                            // Unless restarting is set, savedGameExists is set and the settings are
                            // written at the end of this load.
                            if (!restarting) {
                                savedGameExists = true;
                                saveGame();
                            }
                            break;
                        default:
                            // These are the later steps of the ranges opened by the explicit
                            // cases. Steps 6..25 call isSpriteLoaded with 1..20, 27..32 call
                            // hasSlotFrames with 1..6, 48..67 call reloadSprite with 1..20, and
                            // 69..74 call drawSlot with 1..6. Cases 5, 26, 47 and 68 open the
                            // matching resource and handle index 0. Steps 34..46 and 76..96 only
                            // do the allocateImages call below, and only steps that reach this
                            // branch call it.
                            if (loadStep > 5 && loadStep < 26) {
                                PlayerStats.isSpriteLoaded(loadStep - 5);
                            } else if (loadStep > 26 && loadStep < 33) {
                                PlayerStats.hasSlotFrames(loadStep - 26);
                            } else if (loadStep <= 33 || loadStep >= 47) {
                                if (loadStep > 47 && loadStep < 68) {
                                    PlayerStats.reloadSprite(loadStep - 47);
                                } else if (loadStep > 68 && loadStep < 75) {
                                    PlayerStats.drawSlot(loadStep - 68, false, false);
                                }
                            }
                            PlayerStats.allocateImages();
                            break;
                    }
                    break;
                case 2:
                    switch (loadStep) {
                        case 0:
                            player = null;
                            messageWindows = (int[][]) null;
                            answerOrder = null;
                            blockQueue = null;
                            selectedActor = null;
                            PlayerStats.imagesA = (Image[][]) null;
                            PlayerStats.imagesB = (Image[][]) null;
                            scriptPos = 0;
                            speakingActorId = -1;
                            PlayerStats.clearAll();
                            clearEntities();
                            // Indices 0, 4..9, 11, 14, 16, 17 and 23..27 are kept, and every other
                            // animators entry is dropped. The bound 35 is the array length created
                            // in phase 0.
                            for (int index = 0; index < 35; index++) {
                                switch (index) {
                                    case 0:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 14:
                                    case 16:
                                    case 17:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                        break;
                                    default:
                                        animators[index] = null;
                                        break;
                                }
                            }
                            break;
                        case 1:
                            PlayerStats.releaseSprites();
                            sprites[6] = null;
                            break;
                        case 2:
                            // This uses currentBlock's tile count, so currentBlock must still name
                            // the block being left.
                            for (int index = 0; index < tileCounts[currentBlock]; index++) {
                                SoundPlayer2.releaseTile(index);
                            }
                            break;
                        case 3:
                            for (int index = 0; index < conversationMachines.length; index++) {
                                conversationMachines[index] = null;
                            }
                            conversationScript = null;
                            conversationIds = null;
                            // Slots 4..39 are released. Slots 0..3, loaded in phase 0 step 0,
                            // stay.
                            for (int slot = 4; slot < 40; slot++) {
                                if (hasSlot(slot)) {
                                    releaseSlot(slot);
                                }
                            }
                            // images[2] is rebuilt from entry 1 of "/3" only when it is null, as
                            // it is after phase 1 step 0.
                            if (images[2] == null) {
                                loadResource("/3");
                                byte[] data = readEntry(1);
                                images[2] = Image.createImage(data, 0, data.length);
                                closeStream();
                            }
                            bossMode = false;
                            break;
                        case 4:
                            closeStream();
                            loadResource("/CHARACTERS");
                            hero0Sprite = loadSprite(3, 1, false, false);
                            break;
                        case 5:
                            hero1Sprite = loadSprite(2, 1, false, false);
                            break;
                        case 8:
                            closeStream();
                            loadResource(characterPaths[3]);
                            hero0Sprite.setFrameData(0, readEntry(0));
                            hero0Sprite.setFrameData(12, readEntry(12));
                            hero0Sprite.setFrameData(13, readEntry(13));
                            hero0Sprite.setFrameData(14, readEntry(14));
                            hero0Sprite.paletteIndex = 12;
                            break;
                        case 9:
                            closeStream();
                            loadResource(characterPaths[2]);
                            hero1Sprite.setFrameData(0, readEntry(0));
                            hero1Sprite.setFrameData(11, readEntry(11));
                            hero1Sprite.setFrameData(12, readEntry(12));
                            hero1Sprite.setFrameData(13, readEntry(13));
                            hero1Sprite.paletteIndex = 11;
                            break;
                        case 12:
                            animators[13] = new SoundPlayer2(hero0Sprite, 0, 0);
                            animators[12] = new SoundPlayer2(hero1Sprite, 0, 0);
                            portraitFrame = 0;
                            // animators[15] becomes the same object as animators[13] for variant 0
                            // and as animators[12] for variant 1. Other variants leave it
                            // unchanged.
                            if (PlayerStats.gameMode == 0) {
                                animators[15] = animators[13];
                            } else if (PlayerStats.gameMode == 1) {
                                animators[15] = animators[12];
                            }
                            rowSheetLoaded = true;
                            loadResource("/6");
                            // sprites[16] is reloaded here because phase 1 step 0 dropped it, and
                            // animators[11] is rebuilt on the new sprite.
                            sprites[16] = loadSprite(32, 31, true, true);
                            animators[11] = new SoundPlayer2(sprites[16], screenWidth >> 1, screenHeight >> 1);
                            closeStream();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (loadStep) {
                        case 0:
                            closeStream();
                            reloadPending = false;
                            break;
                        case 1:
                            areaIndex = -1;
                            loadLevel();
                            break;
                        case 2:
                            loadScript(readEntry(1));
                            break;
                        case 3:
                            loadMapActors();
                            for (int index = 0; index < actionQueue.length; index += 8) {
                                if (PlayerStats.gameMode == 0) {
                                    setActorLink(actionQueue[index + 0], actionQueue[index + 1], actionQueue[index + 2], actionQueue[index + 3], true);
                                } else if (PlayerStats.gameMode == 1) {
                                    setActorLink(actionQueue[index + 4], actionQueue[index + 5], actionQueue[index + 6], actionQueue[index + 7], true);
                                }
                            }
                            actionQueue = null;
                            // This restores the values saved in phase 4 step 0, only when autoMove
                            // is off.
                            if (!autoMove) {
                                player.params[1] = boardTop;
                                player.params[4] = comboCount;
                            }
                            // Re-mark the slots held by altars and warps
                            for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor) {
                                if (actor.kind == 15) {
                                    actor.params[1] = PlayerStats.remapState(actor.spriteIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.secondIndex, actor.params[4]);
                                    if (actor.spriteIndex > -1) {
                                        PlayerStats.slotUsed[actor.spriteIndex][actor.params[1]] = true;
                                    }
                                    if (actor.secondIndex > -1 && actor.secondIndex < 14) {
                                        PlayerStats.slotFlags[actor.secondIndex][actor.params[4]] = true;
                                    }
                                    int first = 0;
                                    int last = 5;
                                    if (PlayerStats.gameMode == 0) {
                                        first += 5;
                                        last += 5;
                                    }
                                    for (int pair = first; pair < last; pair++) {
                                        int from = PlayerStats.pairMap[pair][0];
                                        int to = PlayerStats.pairMap[pair][1];
                                        int fromSlot = PlayerStats.remapState(actor.spriteIndex, from);
                                        int toSlot = PlayerStats.remapState(actor.spriteIndex, to);
                                        if (actor.spriteIndex > -1 && PlayerStats.slotUsed[actor.spriteIndex][fromSlot]) {
                                            PlayerStats.slotUsed[actor.spriteIndex][toSlot] = true;
                                        }
                                    }
                                    if (PlayerStats.containsTable(5)) {
                                        if (PlayerStats.gameMode == 0) {
                                            int slot = PlayerStats.remapState(2, 26);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        } else {
                                            int slot = PlayerStats.remapState(2, 25);
                                            PlayerStats.slotUsed[2][slot] = true;
                                        }
                                    }
                                } else if (actor.kind == 4) {
                                    actor.params[1] = PlayerStats.remapState(actor.spriteIndex, actor.params[1]);
                                    actor.params[4] = PlayerStats.remapDirection(actor.secondIndex, actor.params[4]);
                                    if (actor.spriteIndex > -1) {
                                        PlayerStats.slotUsed[actor.spriteIndex][actor.params[1]] = true;
                                    }
                                    if (actor.secondIndex > -1 && actor.secondIndex < 14) {
                                        PlayerStats.slotFlags[actor.secondIndex][actor.params[4]] = true;
                                    }
                                }
                            }
                            // Here events are resolved after the altar and warp slots are marked,
                            // whereas phase 1 resolves them before.
                            PlayerStats.resolveEvents();
                            break;
                        case 4:
                            // activeSlot is released before the stage is saved.
                            releaseSlot(activeSlot);
                            loadChapterTexts();
                            break;
                        case 5:
                            PlayerStats.clearUnloaded();
                            closeStream();
                            loadResource("/6");
                            PlayerStats.isSpriteLoaded(loadStep - 5);
                            break;
                        case 26:
                            closeStream();
                            loadResource("/CHARACTERS");
                            PlayerStats.hasSlotFrames(loadStep - 26);
                            break;
                        case 33:
                        case 75:
                        case 105:
                            break;
                        case 47:
                            closeStream();
                            loadResource("/7");
                            PlayerStats.reloadSprite(loadStep - 47);
                            break;
                        case 68:
                            PlayerStats.drawSlot(loadStep - 68, false, false);
                            break;
                        case 97: {
                            closeStream();
                            loadResource("/TILESETS");
                            int bank = 0;
                            // This is the same bank choice as in phase 1, without the rule for
                            // block 9 with 11 or more coins.
                            if (currentBlock != 5 && currentBlock != 9) {
                                if (currentBlock == 3 && currentChapter == 16) {
                                    bank = 1;
                                }
                            } else {
                                bank = paletteBank;
                            }
                            tileDrawer = loadSprite(tileSets[currentBlock], 1 << bank, true, false);
                            tileDrawer.setPalette(bank);
                            break;
                        }
                        case 98: {
                            closeStream();
                            loadResource(mapNames[currentBlock]);
                            SoundPlayer2.setClip(screenWidth, screenHeight - 30, 12, 12);
                            SoundPlayer2.loadLayer(0, readEntry(0), readEntry(1), readEntry(2), tileDrawer, true, 16, 0, 0);
                            closeStream();
                            loadResource(mapScripts[currentBlock]);
                            buildNibbles(readEntry(1));
                            closeStream();
                            buildWalkMap();
                            int[] args = new int[5];
                            args[0] = 13;
                            args[1] = -199;
                            args[2] = 802;
                            args[3] = 274;
                            PlayerStats actor = PlayerStats.createActor(args);
                            actor.sortPriority = 0;
                            setCameraActor(actor);
                            args[0] = 10;
                            args[1] = -100;
                            args[2] = 0;
                            args[3] = 0;
                            args[4] = 0;
                            PlayerStats.createActor(args);
                            break;
                        }
                        case 99: {
                            closeStream();
                            loadResource("/DIA");
                            String path = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString();
                            int[] slots = new int[conversationCount];
                            for (int index = 0; index < conversationCount; index++) {
                                // This uses the same animation filter and slot rule as phase 1
                                // step 99.
                                if ((conversationIds[index] != 16 || backgroundIndex == 10 || backgroundIndex == 5)
                                        && (conversationIds[index] != 13 || backgroundIndex == 9 || backgroundIndex == 4)
                                        && (conversationIds[index] != 17 || !bossMode) && (conversationIds[index] != 20 || bossMode)) {
                                    conversationMachines[index].loadState(conversationIds[index]);
                                    conversationMachines[index].enterSection(0);
                                    slots[index] = accumulator / 512;
                                }
                            }
                            for (int index = 0; index < conversationCount; index++) {
                                if (!hasSlot(slots[index])) {
                                    tryLoadSlot(path, slots[index]);
                                }
                            }
                            break;
                        }
                        case 100: {
                            isCutscene = false;
                            int[] args = new int[10];
                            args[0] = 18;
                            args[1] = -100;
                            args[4] = 0;
                            args[5] = -1;
                            args[6] = 0;
                            args[7] = 0;
                            mainScene = PlayerStats.createActorOfType(2, args);
                            directionChanged = false;
                            busy = false;
                            PlayerStats.updateAllStates();
                            cutsceneDone = false;
                            scriptStop = true;
                            break;
                        }
                        case 101:
                            choiceIndex = randomRange(0, 20);
                            blockQueue = new int[10];
                            clearSlots();
                            itemPending = false;
                            if (PlayerStats.gameMode == 0) {
                                animators[10].setAnimation(57, -1);
                                break;
                            }
                            if (PlayerStats.gameMode == 1) {
                                animators[10].setAnimation(53, -1);
                            }
                            break;
                        case 102:
                            // With autoMove, the config sets the position. Otherwise the player
                            // returns to the start, converted to 8-bit fixed point.
                            if (autoMove) {
                                loadConfig();
                                break;
                            }
                            player.worldX = PlayerStats.startX << 8;
                            player.worldY = PlayerStats.startY << 8;
                            break;
                        case 103:
                            PlayerStats.moveStep(0, player);
                            busyCount2 = 0;
                            fadeLevel2 = 0;
                            PlayerStats.moveMode = 0;
                            commandsLeft = 0;
                            hasExtraMessage = false;
                            isScrolling = false;
                            exitFade = false;
                            itemUsed = false;
                            initMessageWindows();
                            updateWindowTargets();
                            break;
                        case 104:
                            PlayerStats.disabled = false;
                            pendingScreen = -1;
                            cooldown = 0;
                            hintText = null;
                            break;
                        case 106:
                            applyBankColour();
                            resetScene();
                            resetPlayer();
                            cameraActor.act();
                            delayTicks = 4;
                            introActive = false;
                            setScene(0);
                            break;
                        default:
                            // The step ranges are the same as in phase 1: each explicit case 5,
                            // 26, 47 and 68 opens its resource, and the steps after it reuse that
                            // open resource.
                            if (loadStep > 5 && loadStep < 26) {
                                PlayerStats.isSpriteLoaded(loadStep - 5);
                            } else if (loadStep > 26 && loadStep < 33) {
                                PlayerStats.hasSlotFrames(loadStep - 26);
                            } else if (loadStep <= 33 || loadStep >= 47) {
                                if (loadStep > 47 && loadStep < 68) {
                                    PlayerStats.reloadSprite(loadStep - 47);
                                } else if (loadStep > 68 && loadStep < 75) {
                                    PlayerStats.drawSlot(loadStep - 68, false, false);
                                }
                            }
                            PlayerStats.allocateImages();
                            break;
                    }
                    break;
                case 4:
                    switch (loadStep) {
                        case 0:
                            // The player's params 1 and 4 are copied out before the player is
                            // dropped. Phase 3 step 3 writes them back into the new player when
                            // autoMove is off.
                            boardTop = player.params[1];
                            comboCount = player.params[4];
                            player = null;
                            blockQueue = null;
                            selectedActor = null;
                            PlayerStats.imagesA = (Image[][]) null;
                            PlayerStats.imagesB = (Image[][]) null;
                            portraitFrame = 0;
                            speakingActorId = -1;
                            scriptPos = 0;
                            break;
                        case 1:
                            PlayerStats.clearAll();
                            clearEntities();
                            PlayerStats.reallocateSprites();
                            break;
                        case 2:
                            // The tiles are released and tileDrawer is dropped; step 97 of phase 3
                            // loads a new one.
                            for (int index = 0; index < tileCounts[currentBlock]; index++) {
                                SoundPlayer2.releaseTile(index);
                            }
                            tileDrawer = null;
                            break;
                        case 3:
                            for (int index = 0; index < conversationMachines.length; index++) {
                                conversationMachines[index] = null;
                            }
                            conversationScript = null;
                            conversationIds = null;
                            for (int slot = 4; slot < 40; slot++) {
                                if (hasSlot(slot)) {
                                    releaseSlot(slot);
                                }
                            }
                            // This chains straight into phase 3. loadStep is set to -1 so that
                            // the increment at the end of this method makes the next step 0 of
                            // phase 3.
                            loadPhase = 3;
                            loadStep = -1;
                            setScene(1);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            errorLog = errorLog + " " + ex;
            ex.printStackTrace();
        }
        // This runs after every step, including a step whose exception was caught above, so a
        // failing step is logged and skipped, not retried. When loadStep reaches loadStepCount,
        // loading ends: loopSleepMs goes back to -1, finished is set, and a garbage collection is
        // requested.
        if (!finished) {
            loadStep++;
            if (loadStep >= loadStepCount) {
                loopSleepMs = -1;
                finished = true;
                System.gc();
                gcRequested = true;
            }
        }
    }
	// ---- Resources, menu lists and the cursor

    /**
     * Loads with no per-layer offset or cycle and no looping.
     */
    public static Sprite loadSprite(int entryId, int layerMask, boolean setLayers, boolean animated) {
        return loadSpriteWithLayers(entryId, layerMask, 0, 0, setLayers, animated, false);
    }

    /**
     * Builds a sprite from entry entryId and returns null when the entry has no data. Each set bit k of
     * layerMask selects layer k: layerMode 1 gives it offset layerParam, 2 sets its cycle, 0 leaves it
     * alone. For example, layerMask = 5 (binary 101) configures layers 0 and 2. With setLayers the selected
     * layers also get setLayer(k, 0, -1, -1). looping makes the sprite loop.
     */
    private static Sprite loadSpriteWithLayers(int entryId, int layerMask, int layerMode, int layerParam, boolean setLayers, boolean animated, boolean looping)
    {
        Sprite sprite;
        (sprite = new Sprite()).load(Game.readEntry(entryId), 0);
        if (sprite.data == null)
            return null;
        if (looping) {
            sprite.setLooping(true);
        }
        // every set bit of layerMask selects a layer to configure
        for (int k = 0; layerMask >> k != 0; k++) {
            if ((layerMask >> k & 1) != 0) {
                if (layerMode != 0) {
                    if (layerMode == 1)
                        sprite.setOffset(k, layerParam);
                    else if (layerMode == 2)
                        sprite.setCycle(k);
                }
                if (setLayers)
                    sprite.setLayer(k, 0, -1, -1);
            }
        }

        if (setLayers && animated)
            sprite.setAnimated(true);
        return sprite;
    }

    /**
     * A failure is appended to errorLog instead of being thrown. A null errorLog shows up as
     * "null" in the text.
     */
    private static void loadSoundBank() {
        try {
            SoundPlayer.loadSounds("/4");
            return;
        }
        catch(Exception exception)
        {
            Game.errorLog = (new StringBuffer()).append(Game.errorLog).append(" ").append(exception).toString();
        }
    }

    /**
     * For example, mode 11 gives 4 and mode 13 gives 6.
     */
    private static int getChapterTextSlot() {
        return 4 + (currentChapter - 11);
    }

    /**
     * The order matters. dataBytes comes from the labels resource and is held while the map script
     * is counted with restarting on. The labels resource is then opened again before fillFromScript
     * uses dataBytes, so the stream and the bytes match.
     */
    private static void loadLevel() {
        recordBlock = -2;
        Game.closeStream();
        Game.loadResource(Game.animationPaths[currentChapter]);
        Game.dataBytes = Game.readEntry(0);
        Game.scanScript(Game.dataBytes);
        // A missing block only records exitCode -1. Loading carries on after it.
        if(Game.currentBlock == -1)
        {
            Game.exitCode = -1;
        }
        PlayerStats.clearEvents();
        Game.closeStream();
        Game.loadResource(mapScripts[Game.currentBlock]);
        Game.mapScriptBytes = Game.readEntry(0);
        // restarting is on only while the map script is counted.
        Game.restarting = true;
        Game.countScript(Game.mapScriptBytes);
        Game.restarting = false;
        // Dropped so the map script bytes are not held.
        Game.mapScriptBytes = null;
        Game.closeStream();
        Game.loadResource(Game.animationPaths[currentChapter]);
        Game.fillFromScript(Game.dataBytes);
        Game.dataBytes = null;
    }

    private static void loadMapActors() {
        Game.loadResource(mapScripts[Game.currentBlock]);
        Game.restarting = true;
        Game.mapScriptBytes = Game.readEntry(0);
        Game.createMapActors(Game.mapScriptBytes);
        Game.restarting = false;
        Game.mapScriptBytes = null;
    }

    private static void loadChapterTexts() {
        Game.activeSlot = getChapterTextSlot();
        String s = (new StringBuffer()).append("/").append(getLanguageCode(languageIndex)).toString();
        tryLoadSlot(s, Game.activeSlot);
    }

    /**
     * collectionGroups and checkpoints are kept if already allocated. collectedMasks is always replaced.
     */
    private static void initGroupTables()
    {
        if(Game.collectionGroups == null)
        {
            Game.collectionGroups = new int[6][9];
        }
        if(Game.checkpoints == null)
        {
            Game.checkpoints = new int[6][11];
        }
        Game.collectedMasks = new int[6];
    }

    private static void applyBankColour() {
        if(PlayerStats.sprites == null)
        {
            return;
        }
        // paletteBank 4 sets a different value on entry 19 of sprite 6 than every other offset.
        switch(paletteBank)
        {
        case 4:
            if(PlayerStats.sprites[6] != null)
            {
                Game.setSpriteValue(6, 19, 0x827a3d);
            }
            break;

        default:
            if(PlayerStats.sprites[6] != null)
            {
                Game.setSpriteValue(6, 19, 0xfce640);
            }
            break;
        }
    }

    /**
     * The argument order is reversed: i fills the right slot (rightSoftKey) and j fills the left slot
     * (leftSoftKey).
     */
    private static void setSoftKeys(int i, int j, boolean flag) {
        Game.leftSoftKey = j;
        Game.rightSoftKey = i;
        Game.softKeyFlag = flag;
    }

    /**
     * -1 leaves a slot empty. Negative values draw a frame from sprites[9], and -5 draws
     * nothing. Other values are text ids.
     */
    private static void drawSoftKeys()
    {
        if(sprites == null || sprites[3] == null)
        {
            return;
        }
        Game.sprites[3].setPalette(0);
        if(leftSoftKey != -1)
        {
            switch(leftSoftKey)
            {
            default:
                // Four passes offset by one pixel with style 4, then a final pass at the centre
                // with style 0.
                Game.drawText(3, 4, Game.getText(Game.leftSoftKey).toUpperCase(), 4, 205, 36);
                Game.drawText(3, 4, Game.getText(Game.leftSoftKey).toUpperCase(), 2, 205, 36);
                Game.drawText(3, 4, Game.getText(Game.leftSoftKey).toUpperCase(), 3, 206, 36);
                Game.drawText(3, 4, Game.getText(Game.leftSoftKey).toUpperCase(), 3, 204, 36);
                Game.drawText(3, 0, Game.getText(Game.leftSoftKey).toUpperCase(), 3, 205, 36);
                break;

            case -6:
                Game.sprites[9].drawFrame(screenGraphics, 43, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;

            case -5:
                break;

            case -2:
                Game.sprites[9].drawFrame(screenGraphics, 45, 1, screenHeight - 1, 0, 0, 0);
                break;

            case -4:
                Game.sprites[9].drawFrame(screenGraphics, 44, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;

            case -3:
                Game.sprites[9].drawFrame(screenGraphics, 42, 1, screenHeight - 1 - 0, 0, 0, 0);
                break;
            }
        }
        if(Game.rightSoftKey != -1)
        {
            switch(Game.rightSoftKey)
            {
            default:
                // The right slot is drawn the same way, centred on x 173.
                Game.drawText(3, 4, Game.getText(Game.rightSoftKey).toUpperCase(), 174, 205, 40);
                Game.drawText(3, 4, Game.getText(Game.rightSoftKey).toUpperCase(), 172, 205, 40);
                Game.drawText(3, 4, Game.getText(Game.rightSoftKey).toUpperCase(), 173, 206, 40);
                Game.drawText(3, 4, Game.getText(Game.rightSoftKey).toUpperCase(), 173, 204, 40);
                Game.drawText(3, 0, Game.getText(Game.rightSoftKey).toUpperCase(), 173, 205, 40);
                break;

            case -6:
                Game.sprites[9].drawFrame(screenGraphics, 43, screenWidth - 1, screenHeight - 1, 1, 0, 0);
                break;

            case -5:
                break;

            case -4:
                Game.sprites[9].drawFrame(screenGraphics, 44, screenWidth - 0 - 1 - 0, screenHeight - 1 - 0, 1, 0, 0);
                break;

            case -3:
                Game.sprites[9].drawFrame(screenGraphics, 42, screenWidth - 1, screenHeight - 1 - 0, 1, 0, 0);
                break;

            case -2:
                Game.sprites[9].drawFrame(screenGraphics, 45, 176, 208, 1, 0, 0);
                break;
            }
        }
    }

    /**
     * currentMenu keeps items itself. listItems and listFlags need at least items.length slots.
     */
    private static void setListItems(int selectionSlot, int items[], int visibleRowCount) {
        currentMenu = items;
        Game.itemCount = items.length;
        Game.listMode = 1;
        for(int j = 0; j < Game.itemCount; j++)
        {
            Game.listItems[j] = items[j];
            Game.listFlags[j] = -1;
        }

        scrollListTo(selectionSlot, visibleRowCount);
    }

    private static void setListItemsWithMode(int selectionSlot, int items[], int visibleRowCount, int listMode) {
        currentMenu = items;
        Game.itemCount = items.length;
        Game.listMode = listMode;
        for(int k = 0; k < Game.itemCount; k++)
        {
            Game.listItems[k] = items[k];
            Game.listFlags[k] = -1;
        }

        scrollListTo(selectionSlot, visibleRowCount);
    }

    /**
     * A negative i starts at 0. Any other i restores savedSelections[i]. If the selection is below
     * the window, the window scrolls so it sits on the last row. For example, 4 rows with
     * selection 6 gives firstIndex 3.
     */
    private static void scrollListTo(int i, int j)
    {
        firstIndex = 0;
        visibleRows = j;
        selectedIndex = i < 0 ? 0 : savedSelections[i];
        previousSelection = selectedIndex;
        animators[0].setAnimation(7 + stageOffsets[currentState], 1);
        if(rowSheetLoaded)
        {
            animators[11].setAnimation(2, -1);
        }
        listLineHeight = sprites[2].lineHeight;
        if(selectedIndex >= Game.itemCount)
        {
            selectedIndex = 0;
        }
        if(selectedIndex > visibleRows - 1)
        {
            firstIndex = selectedIndex - (visibleRows - 1);
        }
    }

    /**
     * A matching entry gets the top bit, which updateSelection skips. With shiftDown, later entries are
     * also moved down one slot and itemCount drops, so both arrays need itemCount + 1 slots. Only
     * exact values match, so an entry that is already marked is not matched again.
     */
    private static void removeListItem(int item, boolean shiftDown)
    {
        boolean shifting = false;
        for(int j = 0; j < Game.itemCount; j++)
        {
            if(Game.listItems[j] == item)
            {
                Game.listItems[j] |= 0x80000000;
                if(shiftDown)
                {
                    shifting = true;
                }
            }
            if(shifting)
            {
                Game.listItems[j] = Game.listItems[j + 1];
                Game.listFlags[j] = Game.listFlags[j + 1];
            }
        }

        if(shifting)
        {
            Game.itemCount--;
            if(selectedIndex >= Game.itemCount)
            {
                selectedIndex = 0;
            }
            if(selectedIndex > visibleRows - 1)
            {
                firstIndex = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Same as removeListItem, but it sets 0x20000000. Navigation does not skip that bit.
     */
    private static void hideListItem(int item, boolean shiftDown)
    {
        boolean shifting = false;
        for(int j = 0; j < Game.itemCount; j++)
        {
            if(Game.listItems[j] == item)
            {
                Game.listItems[j] |= 0x20000000;
                if(shiftDown)
                {
                    shifting = true;
                }
            }
            if(shifting)
            {
                Game.listItems[j] = Game.listItems[j + 1];
                Game.listFlags[j] = Game.listFlags[j + 1];
            }
        }

        if(shifting)
        {
            Game.itemCount--;
            if(selectedIndex >= Game.itemCount)
            {
                selectedIndex = 0;
            }
            if(selectedIndex > visibleRows - 1)
            {
                firstIndex = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Only the first entry equal to i is replaced.
     */
    private static void replaceListItem(int i, int j)
    {
        for(int k = 0; k < Game.itemCount; k++)
        {
            if(Game.listItems[k] != i)
            {
                continue;
            }
            Game.listItems[k] = j;
            break;
        }

    }

    /**
     * Frames where busyTimer is nonzero ignore input, but the dialog animation still advances.
     * previousSelection keeps the index before the move, so the sound plays only when the selection really
     * changes.
     */
    private static void updateSelection()
    {
        if(Game.rowSheetLoaded)
        {
            Game.animators[11].update(frameDelta);
        }
        if(Game.busyTimer != 0)
        {
            return;
        }
        int i = highestSetBit();

        if(i == 5 || i == 11 || i == 18) {
            Game.listSelected = true;
            Game.playEffect(9);
        } else if(i == 19 && Game.currentState != 6) {
            Game.playEffect(8);
        }
        // Mode 1 lists take different key numbers from other modes.
        if((Game.listMode == 1) ? (i == 1 || i == 8) : (i == 3 || i == 10)) {
            Game.previousSelection = Game.selectedIndex;
            // entries with the high bit set are skipped
            do {
                Game.selectedIndex--;
                if(Game.selectedIndex < Game.firstIndex) {
                    Game.firstIndex--;
                }
                if(Game.selectedIndex < 0) {
                    Game.selectedIndex = Game.itemCount - 1;
                    // Wrapping up from the first entry selects the last one and scrolls to max(0,
                    // itemCount - visibleRows). For example, 10 items with 4 rows gives firstIndex
                    // 6.
                    Game.firstIndex = ((0 > Game.itemCount - Game.visibleRows)
                            ? 0 : (Game.itemCount - Game.visibleRows));
                }
            } while ((Game.listItems[Game.selectedIndex]&0x80000000) == -2147483648);
            if(Game.previousSelection != Game.selectedIndex) {
                Game.playEffect(8);
                if(Game.rowSheetLoaded) {
                    Game.animators[11].setAnimation(1, 1);
                }
            }
            Game.needsRedraw = true;
        }
        if((Game.listMode == 1) ? (i == 2 || i == 14) : (i == 4 || i == 12)) {
            Game.previousSelection = Game.selectedIndex;
            do {
                Game.selectedIndex++;
                if(Game.selectedIndex > Game.firstIndex + Game.visibleRows - 1) {
                    Game.firstIndex++;
                }
                if(Game.selectedIndex == Game.itemCount) {
                    Game.selectedIndex = 0;
                    Game.firstIndex = 0;
                }
            } while ((Game.listItems[Game.selectedIndex]&0x80000000) == -2147483648);

            if(Game.previousSelection != Game.selectedIndex) {
                Game.playEffect(8);
                if(Game.rowSheetLoaded) {
                    Game.animators[11].setAnimation(1, 1);
                }
            }
            Game.needsRedraw = true;
        }
    }

    /**
     * busyTimer 0 means idle, above 0 an opening run, below 0 a closing run. A nonzero closeAction
     * starts a closing run. transitionTime counts up during opening and is set to 300 at the end. It
     * counts down during closing and is set to 0. skipOpening and cancelAnimation end a run early.
     * Returns true only on the frame a run ends.
     */
    private static boolean updateTransition(boolean flag) {
        if(closeAction != 0 && busyTimer == 0) {
            busyTimer = -1;
            animators[0].setAnimation(9 + stageOffsets[currentState], 1);
            if(closeAction == 3) {
                animators[0].setAnimation(15, 1);
            }
        }
        if(busyTimer > 0) {
            transitionTime += (long) frameDelta;
            needsRedraw = true;
            animators[0].update(frameDelta);
            if(animators[0].isFinished() || skipOpening) {
                transitionTime = 300L;
                busyTimer = 0;
                skipOpening = false;
                animators[0].setAnimation(8 + stageOffsets[currentState], -1);
                if(headingOpen) {
                    animators[0].setAnimation(14, -1);
                }
                return true;
            }
        } else if(busyTimer < 0) {
            transitionTime -= (long) frameDelta;
            needsRedraw = true;
            animators[0].update(frameDelta);
            if(animators[0].isFinished() || cancelAnimation) {
                transitionTime = 0L;
                busyTimer = 0;
                cancelAnimation = false;
                // The closeAction action only runs when flag is set. Otherwise the request is cleared
                // with no action. Values 2 and 3 start a new opening run straight away.
                if(flag) {
                    if(closeAction == 4) {
                        setState(targetState);
                        animators[0].setAnimation(7 + stageOffsets[currentState], 1);
                    } else if(closeAction == 1) {
                        setState(4);
                    } else if(closeAction == 2) {
                        headingOpen = true;
                        busyTimer = 1;
                        animators[0].setAnimation(13, 1);
                    } else if(closeAction == 3) {
                        headingOpen = false;
                        busyTimer = 1;
                    }
                }
                closeAction = 0;
                return true;
            }
        }
        return false;
    }

    private static void setAnimatorPosition(int x, int y) {
        SoundPlayer2 animator = animators[0];
        animator.x = x;
        animator.y = y;
        animators[0].draw();
    }

    /**
     * Cell indices start at 17 for row 0 of menuCellBoxes, so only cells at 17 or above are valid
     * here. With row {10, 20, 30} this gives 10 + (30 >> 1) = 25.
     */
    private static int panelTitleCenterY() {
        int i = animators[0].sprite.cellIndex(
            animators[0].animation, animators[0].frame) - 17;
        return menuCellBoxes[i][0] + (menuCellBoxes[i][2] >> 1);
    }

    private static int panelBodyCenterY() {
        int i = animators[0].sprite.cellIndex(
            animators[0].animation, animators[0].frame) - 17;
        // With row {10, 20, 30} this gives 10 + 30 + (20 >> 1) = 50.
        return menuCellBoxes[i][0] + menuCellBoxes[i][2] + (menuCellBoxes[i][1] >> 1);
    }

    private static int panelBodyTop() {
        int i = animators[0].sprite.cellIndex(
            animators[0].animation, animators[0].frame) - 17;
        return menuCellBoxes[i][0] + menuCellBoxes[i][2];
    }

    private static int panelBodyHeight() {
        int i = animators[0].sprite.cellIndex(
            animators[0].animation, animators[0].frame) - 17;
        return menuCellBoxes[i][1];
    }

    /**
     * drawCentredListSpaced with the last argument fixed at 20.
     */
    private static void drawCentredList(int i, int j) {
        drawMenuItems(88, i, 3, j, 0, 20);
    }

    private static void drawCentredListSpaced(int i, int j, int k) {
        drawMenuItems(88, i, 3, j, 0, k);
    }
	// ---- Menu drawing, headings, input and colours

	private static void drawMenuItems(int x, int y, int anchor, int flags, int paletteBits, int lineHeight) {
		// Sprite frame indices are looked up once before the loop and reused for every row.
		if (rowSheetLoaded && (flags & 1) == 1) {
			rowAnim = animators[11].animation;
			rowAnimStep = animators[11].frame;
			selectedRowCell = animators[11].sprite.cellIndex(rowAnim, rowAnimStep);
			leftRowCell = animators[11].sprite.cellIndex(3, rowAnimStep);
			plainRowCell = animators[11].sprite.cellIndex(0, 0);
		}
		// with flag 2 every row is drawn twice: first as a shadow shifted by one pixel, then normally
		boolean shadowPass = (flags & 2) != 0;
		int rowX = x;
		int topY = y;
		if ((anchor & 2) == 2) {
			// With alignment bit 2 the block is centred vertically on y: the start moves up by
			// half of (rows - 1) line heights. For example, 4 rows of 20 pixels start 30 pixels
			// above y.
			topY = y - ((visibleRows < itemCount ? visibleRows : itemCount) - 1) * (lineHeight >> 1);
		}
		int rowY = topY;
		int row = 0;
		while (row < (visibleRows < itemCount ? visibleRows : itemCount)) {
			// The row index wraps modulo the item count, so a window that starts near the end
			// continues from item 0. The loop never runs when itemCount is 0, so this cannot divide
			// by zero.
			int itemIndex = (firstIndex + row) % itemCount;
			// The dialog sprite frame cycles through 5 values by absolute row position.
			int cycleIndex = (firstIndex + row) % 5;
			if (rowSheetLoaded && (flags & 1) == 1) {
				animators[11].sprite.setPalette(cycleIndex);
			}
			// With flag 8, x is reset every row, because the icon steps below move rowX right by 15.
			if ((flags & 8) == 8) {
				rowX = x;
			}
			if (itemIndex >= 0) {
				// Only the low 28 bits of a cell are a text key; the top three bits are row flags.
				// Without a menu table, each row is the fallback text plus a 1-based number.
				String text = currentMenu != null ? getText(listItems[itemIndex] & 0xfffffff) : getText(listMode) + " " + (itemIndex + 1);
				if (currentMenu != null && currentMenu == emptyTable) {
					// A "%i" placeholder is replaced by the 1-based row number; if the text has
					// none, the number is appended.
					int indexOf = text.indexOf("%i");
					if (indexOf < 0) {
						text = text + " " + (itemIndex + 1);
					} else {
						text = (text.substring(0, indexOf) + (itemIndex + 1)) + text.substring(indexOf + 2, text.length());
					}
				}
				if ((listItems[itemIndex] & 0xfffffff) == 86 && currentState == 6) {
					text = "Conversations";
				}
				if ((flags & 128) == 128) {
					text = formatText(text);
				}
				// Text is uppercased unless flag 64 is set or the row carries bit 0x40000000.
				if ((flags & 64) != 64 && (listItems[itemIndex] & 0x40000000) != 0x40000000) {
					text = text.toUpperCase();
				}
				sprites[2].setText(text, null);
				int textWidth = Sprite.textWidth;
				// The frame can come from a 4-bit field of paletteBits, stored plus one so that 0 keeps the
				// default. For example, 0x30000 selects frame 2 for rows with the top bit.
				if ((listItems[itemIndex] & 0x80000000) == 0x80000000) {
					if ((flags & 2) == 2) {
						sprites[2].setPalette(shadowPass ? 0 : 2);
					} else if ((paletteBits & 0xf0000) != 0) {
						sprites[2].setPalette(((paletteBits & 0xf0000) / 65536) - 1);
					} else {
						sprites[2].setPalette(2);
					}
				} else if (row + firstIndex == selectedIndex) {
					if ((listItems[itemIndex] & 0x40000000) == 0x40000000) {
						sprites[2].setPalette(3);
					} else if ((flags & 2) == 2) {
						sprites[2].setPalette(shadowPass ? 0 : 2);
					} else if ((listItems[itemIndex] & 0x20000000) == 0x20000000) {
						if ((paletteBits & 0xf000) != 0) {
							sprites[2].setPalette(((paletteBits & 0xf000) / 4096) - 1);
						} else {
							sprites[2].setPalette(2);
						}
					} else if ((paletteBits & 0xf000000) != 0) {
						sprites[2].setPalette(((paletteBits & 0xf000000) / 16777216) - 1);
					} else {
						sprites[2].setPalette(0);
					}
				} else if ((listItems[itemIndex] & 0x40000000) == 0x40000000) {
					sprites[2].setPalette(3);
				} else if ((flags & 2) == 2) {
					sprites[2].setPalette(shadowPass ? 0 : 4);
				} else if ((listItems[itemIndex] & 0x20000000) == 0x20000000) {
					if ((paletteBits & 0xf000) != 0) {
						sprites[2].setPalette(((paletteBits & 0xf000) / 4096) - 1);
					} else {
						sprites[2].setPalette(2);
					}
				} else if ((paletteBits & 0xf00000) != 0) {
					sprites[2].setPalette(((paletteBits & 0xf00000) / 1048576) - 1);
				} else {
					sprites[2].setPalette(1);
				}
				// The half-HUD offset applies only to the backgrounds and icons; it is removed
				// again before the text is drawn.
				if ((anchor & 16) == 16) {
					rowY += listLineHeight >> 1;
				}
				if ((listItems[itemIndex] & 0x80000000) == 0x80000000) {
					if (rowSheetLoaded) {
						if ((flags & 1) == 1) {
							animators[11].sprite.drawFrame(screenGraphics, plainRowCell, rowX, rowY, 0, 0, 0);
						}
					} else if ((flags & 1) == 1) {
						screenGraphics.setColor(13553358);
						screenGraphics.fillRect(rowX - (rowBoxWidth / 2), rowY - (rowBoxHeight / 2), rowBoxWidth, rowBoxHeight);
					}
					if ((flags & 8) == 8) {
						if ((anchor & 1) == 1) {
							sprites[9].drawFrame(screenGraphics, 11, rowX - (textWidth >> 1) - 10, rowY, 0, 0, 0);
						} else if ((anchor & 4) == 4) {
							rowX += 5;
							sprites[9].drawFrame(screenGraphics, 11, rowX, rowY, 0, 0, 0);
							rowX += 10;
						}
					}
				} else if (row + firstIndex == selectedIndex) {
					if (rowSheetLoaded) {
						if ((flags & 1) == 1) {
							animators[11].sprite.drawFrame(screenGraphics, selectedRowCell, rowX, rowY, 0, 0, 0);
							animators[11].sprite.drawFrame(screenGraphics, 3 + cycleIndex, rowX, rowY, 0, 0, 0);
						}
					} else if ((flags & 1) == 1) {
						screenGraphics.setColor(16751001);
						screenGraphics.fillRect(rowX - (rowBoxWidth / 2), rowY - (rowBoxHeight / 2), rowBoxWidth, rowBoxHeight);
					}
					if ((flags & 4) == 4) {
						sprites[9].drawFrame(screenGraphics, 129 + (iconOffset << 1), rowX, rowY, 0, 0, 0);
					}
					if ((flags & 16) == 16) {
						// A list with a single entry gets the fixed frame 127 instead of the
						// animated one.
						sprites[9].drawFrame(screenGraphics, itemCount > 1 ? 129 + (iconOffset << 1) : 127, screenWidth >> 1, rowY, 0, 0, 0);
					}
					if ((flags & 8) == 8) {
						if ((anchor & 1) == 1) {
							sprites[9].drawFrame(screenGraphics, (listItems[itemIndex] & 0x20000000) == 0x20000000 ? 11 : 10, rowX - (textWidth >> 1) - 10, rowY, 0, 0, 0);
						} else if ((anchor & 4) == 4) {
							rowX += 5;
							sprites[9].drawFrame(screenGraphics, (listItems[itemIndex] & 0x20000000) == 0x20000000 ? 11 : 10, rowX, rowY, 0, 0, 0);
							rowX += 10;
						}
					}
				} else {
					if (rowSheetLoaded) {
						if ((flags & 1) == 1) {
							animators[11].sprite.drawFrame(screenGraphics, row + firstIndex == previousSelection ? leftRowCell : plainRowCell, rowX, rowY, 0, 0, 0);
						}
					} else if ((flags & 1) == 1) {
						screenGraphics.setColor(13553358);
						screenGraphics.fillRect(rowX - (rowBoxWidth / 2), rowY - (rowBoxHeight / 2), rowBoxWidth, rowBoxHeight);
					}
					if ((flags & 8) == 8) {
						if ((anchor & 1) == 1) {
							sprites[9].drawFrame(screenGraphics, (listItems[itemIndex] & 0x20000000) == 0x20000000 ? 11 : 10, rowX - (textWidth >> 1) - 10, rowY, 0, 0, 0);
						} else if ((anchor & 4) == 4) {
							rowX += 5;
							sprites[9].drawFrame(screenGraphics, (listItems[itemIndex] & 0x20000000) == 0x20000000 ? 11 : 10, rowX, rowY, 0, 0, 0);
							rowX += 10;
						}
					}
				}
				// Rows with bit 0x40000000 get images[2] at the right edge, except text key 67.
				if ((listItems[itemIndex] & 0x40000000) == 0x40000000 && (listItems[itemIndex] & 0xfffffff) != 67) {
					blinkVisible = ImageUtil.drawBadge(screenGraphics, images[2], 173, rowY - 8, 24);
				}
				if ((anchor & 16) == 16) {
					rowY -= listLineHeight >> 1;
				}
				sprites[2].drawText(screenGraphics, text, rowX + (shadowPass ? 1 : 0), rowY + (shadowPass ? 1 : 0), anchor, true);
			}
			// Shadow pass of flag 2: row is stepped back so the same row is drawn again unshifted,
			// and rowY only advances after that second pass.
			if (shadowPass) {
				shadowPass = false;
				row--;
			} else {
				if ((flags & 2) == 2) {
					shadowPass = true;
				}
				rowY += lineHeight;
			}
			row++;
		}
		// Y of the last row drawn, used to place the lower arrow.
		int lastRowY = rowY - lineHeight;
		setClipRect(screenGraphics, 0, 0, 176, 208);
		if ((flags & 32) == 32) {
			return;
		}
		// Scroll arrows appear only when the list is longer than the window and no sub-mode, busy
		// timer or pause is active.
		if (itemCount <= visibleRows || closeAction != 0 || busyTimer != 0 || stateChangePending) {
			return;
		}
		if (firstIndex > 0) {
			int upArrowY = (topY - 10) - 2;
			animators[14].sprite.drawSubFrame(screenGraphics, 39, 0, rowX, upArrowY, 0, 0, 0);
		}
		if (itemCount - firstIndex > visibleRows) {
			int downArrowY = lastRowY + 10;
			animators[14].sprite.drawSubFrame(screenGraphics, 38, 0, rowX, downArrowY, 0, 0, 0);
		}
	}

    private static void showHeadingKey(int key) {
        headingLayout = 0;
        headingKey = key;
        headingText = getText(key);
        // Text is wrapped to 86 pixels. headingLayout 0 selects the plain message layout in
        // drawOptionsPanel.
        versionText = wrapText(sprites[3], headingText, 86);
        sprites[3].setText(versionText, null);
        // drawOptionsPanel uses this as the height of the wrapped text.
        headingHeight = Sprite.textHeight;
        needsRedraw = true;
    }

	private static void showHeadingText(String message) {
        headingLayout = 0;
        // -1 marks a heading that comes from free text rather than a text key.
        headingKey = -1;
        headingText = message;
        versionText = wrapText(sprites[3], headingText, 86);
        sprites[3].setText(versionText, null);
        headingHeight = Sprite.textHeight;
        needsRedraw = true;
    }

    private static void handleInput() {
        if (busyTimer == 0) {
            int key = highestSetBit();
            // In the two-choice layout these keys toggle headingChoice between 0 and 1.
            if (headingLayout == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                headingChoice = (headingChoice + 1) % 2;
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11) {
                closeAction = 3;
                exitRequested = true;
            }
            if (headingLayout == 1 && extendedMode && key == 19) {
                exitRequested = true;
                closeAction = 3;
                headingChoice = 2;
            }
        }
        // Runs even while busy, so a transition keeps progressing without input.
        updateTransition(true);
    }

    private static void drawOptionsPanel() {
        int step = animators[0].frame;
        int lastStep = animators[0].getLength() - 1;
        int cell = animators[0].sprite.cellIndex(animators[0].animation, step);
        int frameHeight = animators[0].sprite.getFrameHeight(cell);
        int frameTop = animators[0].sprite.offsetOf(cell);
        // A negative busy timer plays the reveal backwards.
        if (busyTimer < 0) {
            step = lastStep - step;
        }
        // Guards the division below. A length of 0 shows the whole panel.
        if (lastStep == 0) {
            step = 1;
            lastStep = 1;
        }
        // The visible height grows with the position and stays centred. For example, an extent of
        // 80 at 2 of 4 gives 40 pixels, inset by 20.
        int visibleHeight = (step * frameHeight) / lastStep;
        setClipRect(screenGraphics, 0, (screenHeight >> 1) + frameTop + ((frameHeight - visibleHeight) >> 1), screenWidth, visibleHeight);
        int paddedHeight = headingHeight + 32;
        if (headingLayout == 0) {
            sprites[3].setPalette(0);
            sprites[3].drawText(screenGraphics, versionText, screenWidth >> 1, 131, 3);
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (headingLayout == 1) {
            int totalHeight = paddedHeight + 72;
            // Centres the heading plus the two option lines around y 131.
            int top = (131 - (totalHeight >> 1)) + (headingHeight >> 1);
            sprites[3].setPalette(0);
            sprites[3].drawText(screenGraphics, versionText, screenWidth >> 1, top + 16, 3);
            int firstOptionY = top + 16 + (headingHeight >> 1) + 20;
            sprites[2].setText(getText(6), null);
            // The highlighted frame follows headingChoice: option 6 when it is 1, option 7 when it is
            // 0.
            sprites[2].setPalette(headingChoice == 1 ? 1 : 0);
            sprites[2].drawText(screenGraphics, getText(6), screenWidth >> 1, firstOptionY, 3, true);
            int secondOptionY = firstOptionY + 20;
            sprites[2].setPalette(headingChoice == 0 ? 1 : 0);
            sprites[2].drawText(screenGraphics, getText(7), screenWidth >> 1, secondOptionY, 3, true);
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawPanelSoftKeys() {
        // The soft keys and their flag are saved and handed back after drawSoftKeys, so the temporary
        // soft keys last only for this one paint.
        int savedLeft = leftSoftKey;
        int savedRight = rightSoftKey;
        boolean savedLocked = softKeyFlag;
        if (headingLayout == 1) {
            if (extendedMode) {
                setSoftKeys(-4, -3, true);
            } else {
                setSoftKeys(-1, -3, true);
            }
        } else {
            setSoftKeys(-1, -3, true);
        }
        drawSoftKeys();
        setSoftKeys(savedRight, savedLeft, savedLocked);
    }

    private static boolean inRect(int x1, int y1, int x2, int y2, int px, int py) {
        // Both edges are inclusive.
        return py >= y1 && y2 >= py && px >= x1 && x2 >= px;
    }

    private static String lookupTitle(int id) {
        return getText(id);
    }

    private static String lookupName(int id) {
        return getText(id);
    }

	private static void setSpriteValue(int id, int slot, int value) {
		new StringBuffer().append("Attempting module access on an invalid sprite index: ").append(id);
		PlayerStats.sprites[id].scriptData[slot] = value;
	}

	// converts a 0xRRGGBB colour into packed hue (9 bits), saturation and value (8 bits each)
	private static int rgbToPacked(int rgb24bit) {
		int colRed = (rgb24bit >> 16) & 255;
		int colGreen = (rgb24bit >> 8) & 255;
		int colBlue = (rgb24bit >> 0) & 255;
		// Channels are shifted left by 8 into fixed point before the fixed-point helpers are
		// applied.
		int colRedN = colRed << 8;
		int colGreenN = colGreen << 8;
		int colBlueN = colBlue << 8;
		int min;
		int max;
		if (colRedN > colGreenN) {
			max = Math.max(colRedN, colBlueN);
			min = Math.min(colGreenN, colBlueN);
		} else {
			max = Math.max(colGreenN, colBlueN);
			min = Math.min(colRedN, colBlueN);
		}
		int delta = max - min;
		// Black has zero saturation, and hue is only computed when saturation is non-zero, so grey
		// maps to hue 0.
		int sat = (max == 0) ? 0 : divideFixed(delta, max);
		int hue = 0;
		if (sat != 0) {
			if (colRedN == max) {
				hue = divideFixed(multiplyFixed(HUE_60_FIXED, colGreenN - colBlueN), delta);
			} else if (colGreenN == max) {
				hue = HUE_120_FIXED +
					divideFixed(multiplyFixed(HUE_60_FIXED, colBlueN - colRedN), delta);
			} else {
				hue = HUE_240_FIXED +
					divideFixed(multiplyFixed(HUE_60_FIXED, colRedN - colGreenN), delta);
			}
			if (hue < 0) {
				hue += HUE_360_FIXED;
			} else if (hue > HUE_360_FIXED) {
				hue -= HUE_360_FIXED;
			}
		}
		hue = roundToPixel(hue);
		sat = roundToPixel(multiplyFixed(sat, SATURATION_MAX_FIXED));
		max = roundToPixel(max);
		// Rounding can land exactly on 360, which wraps to 0 to stay in range.
		if (hue == 360){
			hue = 0;
		}
		int packed = (hue & 511) << 16 | (sat & 255) << 8 |	(max & 255) << 0;
		return packed;
	}
	// ---- Collected objects, progress and saved games

    /**
     * Type 4 objects always count in group 4, with the bit taken from params[25]. Other objects
     * take the group and bit from params[0] and params[1].
     */
    static final void collectObject(PlayerStats obj) {
        int group;
        int bitIndex;
        if (obj.kind == 4) {
            group = 4;
            bitIndex = obj.params[25];
        } else {
            playEffect(7);
            group = obj.params[0];
            bitIndex = obj.params[1];
            // If the group's column 8 is 1, the object stays in the world and triggers its link
            // instead of being marked collected.
            if (collectionGroups[group][8] == 1) {
                obj.gfxState.setAnimation(obj.params[3], 1);
                obj.params[7] = 1;
            } else {
                obj.inactive = true;
            }
        }
        // The shift uses only the low 5 bits of bitIndex, so bit 33 would set bit 1.
        collectedMasks[group] |= 1 << bitIndex;
        // The count includes the bit just set. Because the test is >=, every pickup after the
        // threshold queues event 116 again. The column is chosen by chapter: chapter 11 uses
        // column 1, chapter 12 uses column 2, and so on.
        if (countCollected(group) >= collectionGroups[group][0]) {
            dispatchCommand(116, collectionGroups[group][1 + (currentChapter - 11)], -1, -1, -1);
        }
        // The message shows progress such as "... 3/5". Resetting hintX restarts its
        // display.
        hintText = new StringBuffer().append(getText(1268)).append(" ").append(getText(1269 + group)).append(" ")
                .append(countCollected(group)).append("/").append(collectionGroups[group][0]).toString();
        hintX = 0;
        if (collectionGroups[group][7] > 0) {
            dispatchCommand(120, collectionGroups[group][7], -1, -1, -1);
        }
        // Type 26 objects may carry one extra event id; -1 means none.
        if (obj.kind == 26 && obj.params[6] != -1) {
            dispatchCommand(116, obj.params[6], -1, -1, -1);
        }
    }

    // Number of set bits in the collection mask of the given group.
    private static int countCollected(int group) {
        // Negative masks count correctly because each bit is tested with & 1 after the shift.
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if ((collectedMasks[group] >> i & 1) == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Like the setter, bitIndex is taken modulo 32 by the shift.
     */
    static final boolean isCollected(int group, int bitIndex) {
        if ((collectedMasks[group] >> bitIndex & 1) == 1) {
            return true;
        }
        return false;
    }

    // Sets an achievement bit; once twelve bits are set, achievement 12 is unlocked.
    private static void setAchievementFlag(int bitIndex) {
        // Indices outside 0..31 are ignored rather than wrapped.
        if (bitIndex >= 0 && bitIndex < 32) {
            achievementMask |= 1 << bitIndex;
            int count = 0;
            for (int i = 0; i < 32; i++) {
                if ((achievementMask >> i & 1) == 1) {
                    count++;
                }
            }
            // The check uses equality, so the unlock fires whenever the count is exactly 12. That
            // includes setting an already-set bit again once 12 are set.
            if (count == 12) {
                unlockFlag(12);
            }
        }
    }

    // Progress only ever increases.
    private static void updateProgress(boolean inSubArea) {
        int oldProgress = bestLevel;
        // Within a chapter, the flag picks the higher of two values. For example, chapter 12 gives
        // 4 with the flag and 3 without. Chapter 17 maps to 2, and unknown chapters leave progress
        // unchanged.
        switch (currentChapter) {
            case 11:
                bestLevel = 1;
                break;
            case 12:
                bestLevel = inSubArea ? 4 : 3;
                break;
            case 13:
                bestLevel = inSubArea ? 6 : 5;
                break;
            case 14:
                bestLevel = inSubArea ? 8 : 7;
                break;
            case 15:
                bestLevel = inSubArea ? 10 : 9;
                break;
            case 16:
                bestLevel = 11;
                break;
            case 17:
                bestLevel = 2;
                break;
            default:
                break;
        }
        if (bestLevel < oldProgress) {
            bestLevel = oldProgress;
        }
    }

    private static void resumeMusic() {
        // -1 means no item is selected.
        if (musicTrack != -1) {
            playMusic(musicTrack, musicFlag);
        }
    }

    /**
     * Only panels 1 and 2 are hidden; other panels keep their visibility.
     */
    private static void disableTextWrap() {
        if (sprites != null) {
            if (sprites[2] != null) {
                sprites[2].wrapEnabled = false;
            }
            if (sprites[1] != null) {
                sprites[1].wrapEnabled = false;
            }
        }
    }

    /**
     * resetPending makes saveGame start from a zeroed buffer only when canSave is also set.
     * Otherwise just the header is rewritten, with the saved game flag cleared and hints on.
     */
    private static void resetAndSave() {
        savedGameExists = false;
        resetPending = true;
        hintsOff = false;
        saveGame();
    }

    /**
     * newGamePending forces saveGame to use a zeroed buffer, carrying chapter 11 and progress 0
     * into bytes 8 and 173. The empty name is written only on a full save.
     */
    private static void startNewSave() {
        currentChapter = 11;
        bestLevel = 0;
        savedGameExists = false;
        newGamePending = true;
        playerName = "";
        saveGame();
    }

    // Writes id, position, collected flag and parameters of every object to the "HUHSOD" record.
    private static void saveObjects() {
        try {
            // While restarting is set the object record is not touched.
            if (restarting) {
                return;
            }
            int size = 0;
            for (int i = 0; i < actorList.length; i++) {
                if (actorList[i] != null) {
                    // Each pickup header is 13 bytes (id, x, y as 4-byte big-endian ints, plus a
                    // 1-byte collected flag), followed by 4 bytes per parameter. For example, 26
                    // params give 13 + 104 = 117 bytes.
                    size += 13;
                    if (actorList[i].params != null) {
                        size += actorList[i].params.length << 2;
                    }
                }
            }
            for (int i = 0; i < dynamicActors.length; i++) {
                if (dynamicActors[i] != null) {
                    // Scene objects have no collected byte, so their header is 12 bytes.
                    size += 12;
                    if (dynamicActors[i].params != null) {
                        size += dynamicActors[i].params.length << 2;
                    }
                }
            }
            // The buffer is sized exactly by the first two loops, so any field added to the write
            // loops must also be counted above, or the writes run past the end and the exception
            // is only logged.
            byte[] data = new byte[size];
            int pos = 0;
            for (int i = 0; i < actorList.length; i++) {
                if (actorList[i] != null) {
                    data[pos] = (byte) (actorList[i].id >>> 24);
                    data[pos + 1] = (byte) (actorList[i].id >>> 16);
                    data[pos + 2] = (byte) (actorList[i].id >>> 8);
                    data[pos + 3] = (byte) (actorList[i].id & 0xff);
                    pos += 4;
                    data[pos] = (byte) (actorList[i].worldX >>> 24);
                    data[pos + 1] = (byte) (actorList[i].worldX >>> 16);
                    data[pos + 2] = (byte) (actorList[i].worldX >>> 8);
                    data[pos + 3] = (byte) (actorList[i].worldX & 0xff);
                    pos += 4;
                    data[pos] = (byte) (actorList[i].worldY >>> 24);
                    data[pos + 1] = (byte) (actorList[i].worldY >>> 16);
                    data[pos + 2] = (byte) (actorList[i].worldY >>> 8);
                    data[pos + 3] = (byte) (actorList[i].worldY & 0xff);
                    pos += 4;
                    data[pos] = (byte) (actorList[i].inactive ? 1 : 0);
                    pos++;
                    if (actorList[i].params != null) {
                        int j = 0;
                        while (j < actorList[i].params.length) {
                            data[pos] = (byte) (actorList[i].params[j] >>> 24);
                            data[pos + 1] = (byte) (actorList[i].params[j] >>> 16);
                            data[pos + 2] = (byte) (actorList[i].params[j] >>> 8);
                            data[pos + 3] = (byte) (actorList[i].params[j] & 0xff);
                            j++;
                            pos += 4;
                        }
                    }
                }
            }
            for (int i = 0; i < dynamicActors.length; i++) {
                if (dynamicActors[i] != null) {
                    data[pos] = (byte) (dynamicActors[i].id >>> 24);
                    data[pos + 1] = (byte) (dynamicActors[i].id >>> 16);
                    data[pos + 2] = (byte) (dynamicActors[i].id >>> 8);
                    data[pos + 3] = (byte) (dynamicActors[i].id & 0xff);
                    pos += 4;
                    data[pos] = (byte) (dynamicActors[i].worldX >>> 24);
                    data[pos + 1] = (byte) (dynamicActors[i].worldX >>> 16);
                    data[pos + 2] = (byte) (dynamicActors[i].worldX >>> 8);
                    data[pos + 3] = (byte) (dynamicActors[i].worldX & 0xff);
                    pos += 4;
                    data[pos] = (byte) (dynamicActors[i].worldY >>> 24);
                    data[pos + 1] = (byte) (dynamicActors[i].worldY >>> 16);
                    data[pos + 2] = (byte) (dynamicActors[i].worldY >>> 8);
                    data[pos + 3] = (byte) (dynamicActors[i].worldY & 0xff);
                    pos += 4;
                    if (dynamicActors[i].params != null) {
                        int j = 0;
                        while (j < dynamicActors[i].params.length) {
                            data[pos] = (byte) (dynamicActors[i].params[j] >>> 24);
                            data[pos + 1] = (byte) (dynamicActors[i].params[j] >>> 16);
                            data[pos + 2] = (byte) (dynamicActors[i].params[j] >>> 8);
                            data[pos + 3] = (byte) (dynamicActors[i].params[j] & 0xff);
                            j++;
                            pos += 4;
                        }
                    }
                }
            }
            // The record is written whole, in the order actorList then dynamicActors, skipping
            // null slots. loadObjects reads it back in that same order and relies on every params
            // array having the same length as when it was saved.
            saveRecord("HUHSOD", data);
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }

    // Writes the main save record "HUHS"; on a fresh start only the header fields are written.
    private static void saveGame() {
        try {
            byte[] data;
            // This reads as (canSave && resetPending) || newGamePending. In that case a zeroed
            // 592-byte buffer is used that holds only chapter and progress, so everything else in
            // the old save is dropped.
            if (canSave && resetPending || newGamePending) {
                (data = new byte[592])[8] = (byte) currentChapter;
                data[173] = (byte) bestLevel;
            } else if (configBytes != null) {
                data = configBytes;
            } else {
                // If no record exists and this returns null, the first store below throws a
                // NullPointerException. The exception is only logged and nothing is written.
                data = readRecord("HUHS");
            }
            // Bytes 0..7 form the header and are written on every path. Bytes 4 and 5 are never
            // set here.
            data[0] = 21;
            data[1] = (byte) languageIndex;
            data[2] = 0;
            data[3] = (byte) SoundPlayer2.soundVolume;
            data[6] = (byte) (savedGameExists ? 1 : 0);
            data[7] = (byte) (hintsOff ? 1 : 0);
            // On these paths only the header is rewritten. Play state is saved only in game states
            // 4, 15 and 24, and never while restarting is set. The two pending flags are cleared
            // only here, so they survive a full save.
            if (canSave && resetPending || newGamePending || restarting
                    || currentState != 4 && currentState != 15 && currentState != 24) {
                resetPending = false;
                newGamePending = false;
                saveRecord("HUHS", data);
                return;
            }
            // Single-byte fields keep only the low 8 bits. Values above 127 read back negative
            // unless masked with 0xff.
            data[8] = (byte) currentChapter;
            data[13] = (byte) currentBlock;
            data[241] = (byte) focusWindow;
            data[242] = (byte) activeWindows;
            data[14] = (byte) (isRefreshing ? 1 : 0);
            data[15] = (byte) (autoMove ? 1 : 0);
            data[16] = (byte) (bonusEnabled ? 1 : 0);
            data[17] = (byte) bonusCount;
            data[18] = (byte) checkpointIndex;
            data[173] = (byte) bestLevel;
            data[583] = (byte) backgroundIndex;
            data[219] = (byte) PlayerStats.gameMode;
            data[220] = (byte) PlayerStats.stage;
            data[174] = (byte) (hardMode ? 1 : 0);
            data[172] = (byte) (hasRecord ? 1 : 0);
            // Multi-byte values are 4-byte big-endian ints. Offsets are fixed, and any change must
            // keep the reader's offsets in step.
            data[154] = (byte) (bonusPoints >>> 24);
            data[155] = (byte) (bonusPoints >>> 16);
            data[156] = (byte) (bonusPoints >>> 8);
            data[157] = (byte) (bonusPoints & 0xff);
            data[158] = (byte) (totalTime >>> 24);
            data[159] = (byte) (totalTime >>> 16);
            data[160] = (byte) (totalTime >>> 8);
            data[161] = (byte) (totalTime & 0xff);
            data[162] = (byte) (cheatsEnabled ? 1 : 0);
            data[163] = (byte) (hintShown ? 1 : 0);
            data[164] = (byte) (cameraTargetX >>> 24);
            data[165] = (byte) (cameraTargetX >>> 16);
            data[166] = (byte) (cameraTargetX >>> 8);
            data[167] = (byte) (cameraTargetX & 0xff);
            data[168] = (byte) (cameraTargetY >>> 24);
            data[169] = (byte) (cameraTargetY >>> 16);
            data[170] = (byte) (cameraTargetY >>> 8);
            data[171] = (byte) (cameraTargetY & 0xff);
            data[9] = (byte) (coins2 >>> 24);
            data[10] = (byte) (coins2 >>> 16);
            data[11] = (byte) (coins2 >>> 8);
            data[12] = (byte) (coins2 & 0xff);
            data[150] = (byte) (achievementMask >>> 24);
            data[151] = (byte) (achievementMask >>> 16);
            data[152] = (byte) (achievementMask >>> 8);
            data[153] = (byte) (achievementMask & 0xff);
            data[215] = (byte) (achievementBits >>> 24);
            data[216] = (byte) (achievementBits >>> 16);
            data[217] = (byte) (achievementBits >>> 8);
            data[218] = (byte) (achievementBits & 0xff);
            data[19] = (byte) (bonusLimit >>> 24);
            data[20] = (byte) (bonusLimit >>> 16);
            data[21] = (byte) (bonusLimit >>> 8);
            data[22] = (byte) (bonusLimit & 0xff);
            data[221] = (byte) (PlayerStats.bestScore >>> 24);
            data[222] = (byte) (PlayerStats.bestScore >>> 16);
            data[223] = (byte) (PlayerStats.bestScore >>> 8);
            data[224] = (byte) (PlayerStats.bestScore & 0xff);
            data[233] = (byte) (PlayerStats.tierIndex >>> 24);
            data[234] = (byte) (PlayerStats.tierIndex >>> 16);
            data[235] = (byte) (PlayerStats.tierIndex >>> 8);
            data[236] = (byte) (PlayerStats.tierIndex & 0xff);
            data[237] = (byte) (PlayerStats.goalValue >>> 24);
            data[238] = (byte) (PlayerStats.goalValue >>> 16);
            data[239] = (byte) (PlayerStats.goalValue >>> 8);
            data[240] = (byte) (PlayerStats.goalValue & 0xff);
            data[579] = (byte) (PlayerStats.score >>> 24);
            data[580] = (byte) (PlayerStats.score >>> 16);
            data[581] = (byte) (PlayerStats.score >>> 8);
            data[582] = (byte) (PlayerStats.score & 0xff);
            int playerTableMask = PlayerStats.tablesMask(true);
            data[225] = (byte) (playerTableMask >>> 24);
            data[226] = (byte) (playerTableMask >>> 16);
            data[227] = (byte) (playerTableMask >>> 8);
            data[228] = (byte) (playerTableMask & 0xff);
            int otherTableMask = PlayerStats.tablesMask(false);
            data[229] = (byte) (otherTableMask >>> 24);
            data[230] = (byte) (otherTableMask >>> 16);
            data[231] = (byte) (otherTableMask >>> 8);
            data[232] = (byte) (otherTableMask & 0xff);
            // The 17 stats take bytes 23..90.
            for (int i = 0; i < 17; i++) {
                data[23 + 4 * i] = (byte) (gameVariables[i] >>> 24);
                data[23 + 4 * i + 1] = (byte) (gameVariables[i] >>> 16);
                data[23 + 4 * i + 2] = (byte) (gameVariables[i] >>> 8);
                data[23 + 4 * i + 3] = (byte) (gameVariables[i] & 0xff);
            }
            // Each slot is 28 ints, or 112 bytes, starting at byte 243, covering bytes 243..578.
            // For example, slot 2, entry 5 starts at 243 + 224 + 20 = 487.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 28; j++) {
                    data[243 + i * 112 + (j << 2)] = (byte) (messageWindows[i][j] >>> 24);
                    data[243 + i * 112 + (j << 2) + 1] = (byte) (messageWindows[i][j] >>> 16);
                    data[243 + i * 112 + (j << 2) + 2] = (byte) (messageWindows[i][j] >>> 8);
                    data[243 + i * 112 + (j << 2) + 3] = (byte) (messageWindows[i][j] & 0xff);
                }
            }
            // The 6 collection masks take bytes 106..129, and the 5 upgrades take bytes 130..149.
            for (int i = 0; i < 6; i++) {
                data[106 + i * 4] = (byte) (collectedMasks[i] >>> 24);
                data[106 + i * 4 + 1] = (byte) (collectedMasks[i] >>> 16);
                data[106 + i * 4 + 2] = (byte) (collectedMasks[i] >>> 8);
                data[106 + i * 4 + 3] = (byte) (collectedMasks[i] & 0xff);
            }
            for (int i = 0; i < 5; i++) {
                data[130 + i * 4] = (byte) (bonusCounts[i] >>> 24);
                data[130 + i * 4 + 1] = (byte) (bonusCounts[i] >>> 16);
                data[130 + i * 4 + 2] = (byte) (bonusCounts[i] >>> 8);
                data[130 + i * 4 + 3] = (byte) (bonusCounts[i] & 0xff);
            }
            for (int i = 0; i < 10; i++) {
                // With no quick slots, all four bytes are 0xFF, so each entry reads back as -1.
                if (highScores == null) {
                    data[175 + i * 4] = -1;
                    data[175 + i * 4 + 1] = -1;
                    data[175 + i * 4 + 2] = -1;
                    data[175 + i * 4 + 3] = -1;
                } else {
                    data[175 + i * 4] = (byte) (highScores[i] >>> 24);
                    data[175 + i * 4 + 1] = (byte) (highScores[i] >>> 16);
                    data[175 + i * 4 + 2] = (byte) (highScores[i] >>> 8);
                    data[175 + i * 4 + 3] = (byte) (highScores[i] & 0xff);
                }
            }
            // Player name: up to 8 bytes, zero padded.
            byte[] bytes = playerName.getBytes();
            for (int i = 0; i < 8; i++) {
                if (i < bytes.length) {
                    data[584 + i] = bytes[i];
                } else {
                    data[584 + i] = 0;
                }
            }
            saveRecord("HUHS", data);
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }

    // Reads the 2nd and 5th parameter of the first saved object (parameters start at offset 13).
    private static void loadSavedParams() {
        try {
            byte[] data;
            if ((data = readRecord("HUHSOD")) == null) {
                return;
            }
            // This assumes the record starts with a pickup object, whose parameters begin after
            // its 13-byte header. Parameter 1 is read from bytes 17..20 and parameter 4 from bytes
            // 29..32. A shorter record throws, and the exception is only appended to errorLog.
            int pos = 13;
            int paramIndex = 0;
            while (paramIndex < 7) {
                if (paramIndex == 1) {
                    loadedParam1 = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
                            | data[pos + 3] & 0xff;
                }
                if (paramIndex == 4) {
                    loadedParam4 = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
                            | data[pos + 3] & 0xff;
                }
                paramIndex++;
                pos += 4;
            }
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }

    // Restores object state from "HUHSOD"; stops at the first object whose id does not match.
    private static void loadObjects() {
        try {
            byte[] data;
            if ((data = readRecord("HUHSOD")) == null) {
                return;
            }
            // The offset must advance exactly as saveObjects wrote it: 13 bytes plus params for a
            // pickup, and 12 bytes plus params for a scene object.
            int pos = 0;
            for (int i = 0; i < actorList.length; i++) {
                if (actorList[i] != null) {
                    // An id mismatch means the record no longer matches the current object list.
                    // Objects restored before it keep the loaded state, and the rest keep their
                    // current state.
                    if (actorList[i].id != ((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff)) {
                        return;
                    }
                    pos += 4;
                    actorList[i].worldX = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    actorList[i].worldY = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    actorList[i].inactive = data[pos] == 1;
                    pos++;
                    if (actorList[i].params != null) {
                        int j = 0;
                        while (j < actorList[i].params.length) {
                            actorList[i].params[j] = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                                    | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                            j++;
                            pos += 4;
                        }
                    }
                }
            }
            for (int i = 0; i < dynamicActors.length; i++) {
                if (dynamicActors[i] != null) {
                    if (dynamicActors[i].id != ((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff)) {
                        return;
                    }
                    pos += 4;
                    dynamicActors[i].worldX = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    dynamicActors[i].worldY = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    if (dynamicActors[i].params != null) {
                        int j = 0;
                        while (j < dynamicActors[i].params.length) {
                            dynamicActors[i].params[j] = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                                    | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                            j++;
                            pos += 4;
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }
	// ---- Configuration, frame drawing and sound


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
                resetAndSave();
                return;
            }
            languageIndex = configBytes[1];
            try
            {
            	SoundPlayer2.setVolume((int)configBytes[3]);
            }
            catch(Exception e) { errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString(); }
            languageIndex = defaultValues[0];
            savedGameExists = configBytes[6] == 1;
            hintsOff = configBytes[7] == 1;
            // Before the config has been loaded only the summary fields are read, and only while
            // restarting is set; the full restore runs once continuingGame is set.
            if(!continuingGame)
            {
                if(restarting)
                {
                    PlayerStats.gameMode = configBytes[219];
                    currentChapter = configBytes[8];
                    bestLevel = configBytes[173];
                    hasRecord = configBytes[172] == 1;
                    byte nameBytes[] = new byte[8];
                    for(int i = 0; i < nameBytes.length; i++)
                        nameBytes[i] = configBytes[584 + i];
                    playerName = new String(nameBytes).trim();
                }
            } else
            {
                currentChapter = configBytes[8];
                bestLevel = configBytes[173];

                currentBlock = configBytes[13];
                bonusCount = configBytes[17];
                checkpointIndex = configBytes[18];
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

                achievementBits = (configBytes[215] & 0xff) << 24 | (configBytes[216] & 0xff) << 16
                  | (configBytes[217] & 0xff) << 8 | configBytes[218] & 0xff;
                achievementMask = ((configBytes[150] & 0xff) << 24 | (configBytes[151] & 0xff) << 16 |
                  (configBytes[152] & 0xff) << 8 | configBytes[153] & 0xff) ^ 0;

               bonusLimit = (configBytes[19] & 0xff) << 24 | (configBytes[20] & 0xff) << 16 |
                  (configBytes[21] & 0xff) << 8 | configBytes[22] & 0xff;

               bonusPoints = ((configBytes[154] & 0xff) << 24 | (configBytes[155] & 0xff) << 16
                  | (configBytes[156] & 0xff) << 8 | configBytes[157] & 0xff) ^ 0;
               if(animators != null && animators[23] != null){
                 if(bonusPoints > 1000)
                   animators[23].setAnimation(64 + 3, -1);
                 else
               if(bonusPoints > 0)
                             animators[23].setAnimation(64 + 4, -1);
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
               PlayerStats.tierIndex = (configBytes[233] & 0xff) << 24 | (configBytes[234] & 0xff) << 16 
                 | (configBytes[235] & 0xff) << 8 | configBytes[236] & 0xff;
                PlayerStats.goalValue = (configBytes[237] & 0xff) << 24 | (configBytes[238] & 0xff) << 16
                  | (configBytes[239] & 0xff) << 8 | configBytes[240] & 0xff;
               PlayerStats.score = (configBytes[579] & 0xff) << 24 | (configBytes[580] & 0xff) << 16
                  | (configBytes[581] & 0xff) << 8 | configBytes[582] & 0xff;

                // The player name is always the last 8 bytes of the record, decoded with the
                // platform default charset.
                byte nameBytes[] = new byte[8];
                for(int i = 0; i < nameBytes.length; i++)
                     nameBytes[i] = configBytes[584 + i];
                playerName = new String(nameBytes).trim();

                // The remaining tables are only restored for a saved game in progress
                if (currentState == 4 && loadPhase == 1)
                {

                    PlayerStats.applyTables((configBytes[225] & 0xff) << 24
                      | (configBytes[226] & 0xff) << 16 | (configBytes[227] & 0xff) << 8 |
                      configBytes[228] & 0xff, true); 
                             
                    PlayerStats.applyTables((configBytes[229] & 0xff) << 24
                      | (configBytes[230] & 0xff) << 16 | (configBytes[231] & 0xff) << 8 | configBytes[232] & 0xff, false);
                      
                    // gameVariables needs at least 17 slots, collectedMasks 6, bonusCounts 5 and
                    // messageWindows 3 by 28; a smaller array throws and is caught below, leaving the
                    // fields before it already overwritten.
                    for(int i = 0; i < 17; i++)
                        gameVariables[i] = (configBytes[23 + 4 * i] & 0xff) << 24 |
                         (configBytes[23 + 4 * i + 1] & 0xff) << 16 | (configBytes[23 + 4 * i + 2] & 0xff) << 8 |
                         configBytes[23 + 4 * i + 3] & 0xff;
                         
                    focusWindow = configBytes[241];
                    activeWindows = configBytes[242];
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < 28; j++)
                        {
                            // Each messageWindows row takes 28 ints (112 bytes) starting at byte 243,
                            // so entry [1][2] reads bytes 363 to 366 and the whole table ends at
                            // byte 578, just before the score.
                            messageWindows[i][j] = (configBytes[243 + i * 112 + (j << 2)] & 0xff) << 24 | (configBytes[243 + i * 112 + (j << 2) + 1] & 0xff) << 16 | (configBytes[243 + i * 112 + (j << 2) + 2] & 0xff) << 8 | configBytes[243 + i * 112 + (j << 2) + 3] & 0xff;
                        }

                    }
                    for(int i = 0; i < 6; i++)
                        collectedMasks[i] = (configBytes[106 + i * 4] & 0xff) << 24 | (configBytes[106 + i * 4 + 1] & 0xff) << 16 | (configBytes[106 + i * 4 + 2] & 0xff) << 8 | configBytes[106 + i * 4 + 3] & 0xff;

                    for(int i = 0; i < 5; i++)
                        bonusCounts[i] = (configBytes[130 + i * 4] & 0xff) << 24 | (configBytes[130 + i * 4 + 1] & 0xff) << 16 | (configBytes[130 + i * 4 + 2] & 0xff) << 8 | configBytes[130 + i * 4 + 3] & 0xff;

                    highScores = new int[10];
                    for(int i = 0; i < 10; i++)
                        highScores[i] = (configBytes[175 + i * 4] & 0xff) << 24 | (configBytes[175 + i * 4 + 1] & 0xff) << 16 | (configBytes[175 + i * 4 + 2] & 0xff) << 8 | configBytes[175 + i * 4 + 3] & 0xff;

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
        // stage is negative whenever currentChapter is below 11, and the menu branch then takes the
        // default frames.
        int stage = currentChapter - 11;
        if (menu)
        {
                if (stage == 0)
                {
                        hero0Sprite.paletteIndex = 12;
                        hero1Sprite.paletteIndex = 11;
                }
                else if (stage == 1)
                {
                        hero0Sprite.paletteIndex = 0;
                        hero1Sprite.paletteIndex = 0;
                }
                else if (stage == 6)
                {
                        hero0Sprite.paletteIndex = 49;
                        hero1Sprite.paletteIndex = 47;
                }
                else
                {
                        hero0Sprite.paletteIndex = 0;
                        hero1Sprite.paletteIndex = 0;
                }
                return;
        }
        // These resets run only outside the menu, so showing the menu leaves progress and scores
        // untouched.
        coins2 = 0;
        achievementMask = 0;
        achievementBits = 0;

        PlayerStats.stage = stage;
        PlayerStats.bestScore = 0;
        PlayerStats.prevScore = 0;
        if (populate)
        {
            // levelScores must hold at least stage entries; a stage of 0 or below, when
            // currentChapter is under 11, leaves both scores at zero.
            if (PlayerStats.stage > 0)
            {
                PlayerStats.prevScore = PlayerStats.levelScores[PlayerStats.stage - 1];
                PlayerStats.bestScore = PlayerStats.levelScores[PlayerStats.stage - 1];
            }
            PlayerStats.addTable(0);

            if (stage > 0 || bonusEnabled)
            {
                unlockFlag(8);
                unlockFlag(1);
                unlockFlag(5);
                unlockFlag(6);
                unlockFlag(9);
                unlockFlag(10);
                unlockFlag(11);
            }

            if (stage > 0)
            {
                unlockFlag(4);
                unlockFlag(2);
                if (PlayerStats.gameMode == 0)
                {
                    unlockFlag(3);
                    unlockFlag(0);
                }
                else
                {
                    unlockFlag(12);
                    unlockFlag(7);
                }
            }

            // && binds tighter than ||, so this means stages 2 to 5, or stage 1 with the bonus on;
            // each game mode then gets the id that the other mode got just above.
            if (stage > 1 && stage < 6 || stage == 1 && bonusEnabled)
            {
                if (PlayerStats.gameMode == 0)
                    unlockFlag(12);
                else
                    unlockFlag(3);
            }
        }
    }
    
	private static void drawText(int fontId, int mode, String s, int x, int y, int anchor)
	{
		sprites[fontId].setPalette(mode);
		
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
			sprites[fontId].drawText(screenGraphics, s, x, y, anchor, true);
		}
	}
	
	private static void drawHelpHint()
	{
		// No hint is drawn while the tables are empty, at stage index 21 or while battleFlag is 1.
		if (PlayerStats.tablesEmpty() || currentState == 21 || battleFlag == 1)
			return;
		
		boolean wasVisible = sprites[2].wrapEnabled;
		
		sprites[2].wrapEnabled = true;
		
		sprites[2].setPalette(4);
		// 36 has the value of Graphics.BOTTOM | Graphics.LEFT, placing the hint on the bottom row
		// of the screen.
		sprites[2].drawText(screenGraphics, getText(785), 5, screenHeight - 1, 36, true);
 		sprites[2].wrapEnabled = wasVisible;
	}
	
	private static void drawHeader()
	{
		screenGraphics.setColor(0);
		// The black strip is 2 pixels taller and starts one row higher, leaving a 1 pixel border:
		// with hintHeight 20 it covers 49 to 70 and the blue fill 50 to 69.
		fillRect(screenGraphics, 0, 49, screenWidth, hintHeight + 2);
		screenGraphics.setColor(0x101070);
		fillRect(screenGraphics, 0, 50, screenWidth, hintHeight);
		// Text is drawn only once the panel has reached its height of 20.
		if (hintHeight == 20 && hintText != null)
			drawText(1, 4, hintText, hintX, 60, 6);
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
	
	private static void drawEnding()
	{
		if (drawingPartial)
		{
			if (needsFooterRedraw)
			{
				// The board is drawn under whatever clip was left before, and only the menu items
				// are confined to the 15-row footer at y 193.
				drawCheckerBoard();
				screenGraphics.setClip(0, 193, 176, 15);
				drawSoftKeys();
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
			
			sprites[2].setPalette(0);
			panelScrollDone = drawScrollingPanel(screenGraphics, panelScrollY, 52, listHeight);
			screenGraphics.setClip(0, 0, 176, 208);
		}
		else
		{
			sprites[9].drawFrame(screenGraphics, 158, introOffset, 110, 0, 0, 0);
			
			if (animFrame >= 1)
			{
				animators[20].x = screenWidth >> 1;
				animators[20].y = 255;
				
				animators[20].draw();
				
				if (animators[20].isFinished())
				{
					// The same text is drawn in mode 5 and then in mode 4 at the same point, so
					// the mode 4 layer ends up on top.
					drawText(2, 5, new StringBuffer().append(getText(207)).append(" ").append(PlayerStats.stage).toString(), screenWidth >> 1, 255, 3);
					drawText(2, 4, new StringBuffer().append(getText(207)).append(" ").append(PlayerStats.stage).toString(), screenWidth >> 1, 255, 3);
				}
			}
			
			sprites[2].setPalette(4);
			// Each grade line steps 20 pixels right and 19 down from the previous one, and all of
			// them slide with introOffset.
			sprites[2].drawText(screenGraphics, "A+", introOffset + 12, 64, 40, true);
			sprites[2].drawText(screenGraphics, "A", introOffset + 32, 83, 40, true);
			sprites[2].drawText(screenGraphics, "B", introOffset + 52, 102, 40, true);
			sprites[2].drawText(screenGraphics, "C", introOffset + 72, 121, 40, true);
			sprites[2].drawText(screenGraphics, "D", introOffset + 92, 140, 40, true);
			sprites[2].drawText(screenGraphics, "F", introOffset + 112, 159, 40, true);
			
			player.gfxState.x = ((player.screenX - 0) - 7);
			player.gfxState.y = (player.screenY - 0);
			player.gfxState.draw();
			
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
		int height = screenHeight;
		
		// Left
		screenGraphics.setColor(color);
		fillRect(screenGraphics, 0, 0, fade, height);
		// Right
		fillRect(screenGraphics, screenWidth - fade, 0, fade, height);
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
		musicFlag = menuOverlay;
		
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
		musicFlag = false;
		musicTrack = -1;
		stopAllSounds();
		stopAllSounds();
	}
	// ---- Screens and transitions

    /**
     * Draw one frame: state-specific overlays and UI.
     */
    private static void renderScreen() {
        // While delayTicks is positive the whole frame is skipped, including the HUD strip, the
        // transition bars and the flash, so the previous frame's pixels stay on screen.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }
        // In a cutscene nothing is redrawn unless needsRedraw asks for it, so cutscene frames keep
        // whatever was drawn last.
        if (isCutscene && !needsRedraw) {
            return;
        }
        // The clip leaves out the top 30-pixel strip; that strip is only repainted by the HUD
        // block further down.
        setClipRect(screenGraphics, 0, 30, screenWidth, screenHeight - 30);
        switch (currentScreen) {
            case 0:
                // The play area is skipped only when the byte is 155, battleFlag is 1 and neither
                // fullRedraw nor needsRedraw is set.
                if ((scriptCode[scriptPos + 0] & 0xFF) != 155 || fullRedraw || needsRedraw
                        || (scriptCode[scriptPos + 0] & 0xFF) == 155 && battleFlag != 1) {
                    PlayerStats.drawAll();
                    // In lastState 12 fullRedraw stays set, so the forced redraw repeats on the
                    // next frame.
                    if (lastState != 12) {
                        fullRedraw = false;
                    }
                    needsRedraw = false;
                    // Setting redrawPlayArea makes state 7 do one full tick the first time it is drawn.
                    redrawPlayArea = true;
                }
                if (!gamePaused && !overlayActive) {
                    drawHelpHint();
                }
                break;
            case 1:
                if (actionPressed) {
                    PlayerStats.drawAll();
                    if (menuState != 2) {
                        drawHelpHint();
                    }
                    drawDialog(selectedActor.nameIndex, selectedActor.gfxState,
                            selectedActor.kind, selectedActor.kind, selectedActor.getSpawnCount());
                }
                break;
            case 2:
                PlayerStats.drawAll();
                if (keyHintShown && selectedActor != null) {
                    drawDialog(selectedActor.nameIndex, selectedActor.gfxState,
                            selectedActor.kind, selectedActor.kind, selectedActor.getSpawnCount());
                }
                break;
            case 3:
                PlayerStats.drawAll();
                break;
            case 5:
                PlayerStats.drawAll();
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                PlayerStats.altSprites[2].paletteIndex = 2;
                PlayerStats.altSprites[2].drawFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
                break;
            case 6:
                PlayerStats.drawAll();
                break;
            case 7:
                if (redrawPlayArea) {
                    PlayerStats.drawAll();
                    redrawPlayArea = false;
                }
                if (fullRedraw) {
                    // The bonus band is y 30 to 78 (48 px); the menu below it is clipped from 78
                    // to the bottom, so the two redraws never overlap.
                    setClipRect(screenGraphics, 0, 30, screenWidth, 48);
                    PlayerStats.drawAll();
                    fullRedraw = false;
                }
                if (actionPressed) {
                    setClipRect(screenGraphics, 0, 78, screenWidth, screenHeight - 78);
                    drawMenu();
                    break;
                }

                // The prompt redraw is clipped to a 60x20 box centred horizontally; on a 176-wide
                // screen that is x 58 to 118, y 189 to 209.
                setClipRect(screenGraphics, (screenWidth >> 1) - 30, 189, 60, 20);
                drawText(1, 0, getText(38), (screenWidth >> 1), 199, 3);
                break;
            case 8:
                PlayerStats.drawAll();
                drawMessage(PlayerStats.scoreGoal >= PlayerStats.bestScore ? -1 : 955);
                // Both flags are raised so that the state entered after the result gets a full
                // first redraw.
                redrawPlayArea = true;
                fullRedraw = true;
                break;
            case 9:
                if ((animators[18]).animation == 0) {
                    PlayerStats.drawAll();
                    animators[18].draw();
                    break;
                }
                if ((animators[18]).animation == 1) {
                    animators[18].draw();
                    (animators[19]).sprite.setPalette(PlayerStats.classifyCell(player.spriteIndex, player.params[1]));
                    (animators[19]).sprite.paletteIndex = player.params[1];
                    animators[19].x = screenWidth >> 1;
                    animators[19].y = 131;
                    animators[19].draw();
                    drawText(3, 4, (getText(170)).toUpperCase(), screenWidth >> 1, 62, 3);
                    sprites[3].setText((getText(170)).toUpperCase(), null);
                    // The decorations sit textWidth/2 + 12 either side of the centre. For example,
                    // textWidth 80 gives 52, so they are drawn at x 36 and 140.
                    int width = (Sprite.textWidth >> 1) + 12;
                    sprites[9].drawFrame(
                            screenGraphics, 59, (screenWidth >> 1) - width, 62, 0, 0, 0);
                    sprites[9].drawFrame(
                            screenGraphics, 59, (screenWidth >> 1) + width, 62, 0, 0, 0);
                    drawText(2, 4, (new StringBuffer()).append(getText(169)).append(" ").append(PlayerStats.tierIndex + 1).toString(), screenWidth >> 1, 151, 3);
                    drawText(2, 4, formatText(getText(1684 + PlayerStats.tierIndex)), screenWidth >> 1, 151 + sprites[2].lineHeight + sprites[2].lineSpacing, 3);
                    // The clamp holds stateTimer at 2000 while updateScreen keeps adding
                    // frameDelta, so the prompt stays enabled once the first 2 s of the wait phase
                    // have passed.
                    if (stateTimer > 2000) {
                        stateTimer = 2000;
                        // blink the prompt
                        if ((System.currentTimeMillis() & 256L) != 0L) {
                            drawText(3, 0, (getText(38)).toUpperCase(), screenWidth >> 1, screenHeight, 33);
                        }
                    }
                    break;
                }
                if ((animators[18]).animation == 2) {
                    PlayerStats.drawAll();
                    animators[18].draw();
                    // The mask's complement is 0xDE0, so this clears bits 5 to 8, 10 and 11 of
                    // renderFlags.
                    renderFlags &= 0xfffff21f;
                }
                break;
            case 27:
                drawEnding();
                break;
            default:
                break;
        }
        // The 30-pixel HUD strip is only repainted when one of these holds; otherwise its old
        // pixels are kept.
        if ((hudDirty || needsRedraw || (bonusTextTimer > 0) || (PlayerStats.countdown >= 0)
        || (hintText != null) || PlayerStats.currentValue != PlayerStats.goalValue
        || currentState == 12 || currentState == 13 ||
        currentState == 23 || currentState == 24)) {
            setClipRect(screenGraphics, 0, 0, screenWidth, 30);
            screenGraphics.setColor(0x99ccff);
            fillRect(screenGraphics, 0, 0, screenWidth, 30);
            // With a dialog open, drawScene may draw below the strip, so the clip is widened to
            // the full screen.
            if ((hintText != null)) {
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
            drawScene();
            hudDirty = false;
            setClipRect(screenGraphics, 0, 30, screenWidth, screenHeight);
        }
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        drawTransition();
        // flashCount drops only on frames that get the white fill, so each count gives one white
        // frame followed by one normal frame. For example, a count of 3 lasts 6 frames.
        if (flashCount > 0) {
            flashToggle = !flashToggle;
            if (flashToggle) {
                screenGraphics.setColor(0xffffff);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                flashCount--;
            }
        }
        if (currentScreen == 0) {
            if ((animators[22]).sprite != null) {
                animators[22].draw();
            }
        }
        // exitFade is painted last, so the black fill covers everything else, transition bars
        // included.
        if (exitFade) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Advance one frame of the current screen state.
     */
    private static void updateScreen() {
        boolean tick = false;
        int topBit;
        // The logic ticks once per 66 ms of accumulated time, and at most once per frame. For
        // example, a 150 ms frame gives one tick and a remainder of 18, so the other full tick is
        // lost.
        frameAccum += frameDelta;
        if (frameAccum >= 66) {
            frameAccum %= 66;
            tick = true;
        }

        // topBit is read once before the switch, so every state sees the same input for this
        // frame.
        topBit = highestSetBit();
        switch (currentScreen) {
            case 0:
                if (tick) {
                    stepOtherParts();
                }
                PlayerStats.updateAll();
                PlayerStats.tickBonus();
                if ((animators[22]).sprite != null) {
                    animators[22].update(frameDelta);
                    // The sprite is stopped only after it has finished and the actor cursor has
                    // reached its target.
                    if (animators[22].isFinished() && PlayerStats.currentValue == PlayerStats.goalValue) {
                        animators[22].stop();
                    }
                }
                break;
            case 1:
                // actionPressed is latched by bit 11 here and is never cleared in this method.
                if (isPressed(11)) {
                    if (!actionPressed) {
                        actionPressed = true;
                    }
                }
                updateDialogBox(selectedActor.getSpawnCount());
                PlayerStats.updateAll();
                break;
            case 2:
                setSoftKeys(-2, 5, false);
                if (tick) {
                    stepOtherParts();
                    updateActiveGroup();
                }
                if (topBit == 18) {
                    actionQueued = true;
                }
                break;
            case 3:
                if (tick) {
                    updateCooldown();
                }
                break;
            case 5:
                if (tick) {
                    stepOtherParts();
                }
                break;
            case 6:
                if (tick) {
                    stepOtherParts();
                }
                break;
            case 7:
                updateDialogBox(1);
                updateMenu();
                PlayerStats.stepBonus();
                break;
            case 8:
                if (waitMessageBox()) {
                    if (PlayerStats.scoreGoal >= PlayerStats.bestScore) {
                        setScreen(0);
                    } else {
                        setScreen(7);
                    }
                }
                break;
            case 9:
                // State 9 runs in three phases: 0 is the intro animation, 1 waits for bit 5 or 11,
                // and 2 is the outro. After that the level number advances and the previous state
                // returns.
                if ((animators[18]).animation == 0) {
                    PlayerStats.updateAll();
                    animators[18].update(frameDelta);
                    if (animators[18].isFinished()) {
                        // stateTimer restarts here, so the 2000 ms prompt delay counts from the
                        // start of the wait phase.
                        animators[18].setAnimation(1, -1);
                        stateTimer = 0;
                    }
                    break;
                }
                if ((animators[18]).animation == 1) {
                    animators[18].update(frameDelta);
                    animators[19].update(frameDelta);
                    if (isPressed(5) || isPressed(11)) {
                        animators[18].setAnimation(2, 1);
                    }
                    break;
                }
                if ((animators[18]).animation != 2) {
                    break;
                }
                PlayerStats.updateAll();
                animators[18].update(frameDelta);
                if (animators[18].isFinished()) {
                    PlayerStats.tierIndex++;
                    // setScreen leaves state 9 and nulls animators[18] and [19]; nothing after this
                    // call may touch them.
                    setScreen(previousState);
                    if (PlayerStats.tierIndex == 18) {
                        unlockFlag(20);
                    }
                    hudDirty = true;
                }
                break;
            case 27:
                updateEnding();
                break;
            default:
                break;
        }

        PlayerStats.relinkLayer(1);
        if (currentScreen != 2) {
            findTarget();
        }

        updateScene();
        updateTransition();
        // The timer advances after the switch, so setScreen's reset to 0 is seen by the next
        // frame's render.
        stateTimer += frameDelta;
    }

    /**
     * Update state-transition animation over multiple frames.
     */
    private static void updateTransition() {
        if (fadePhase == 0) {
            return;
        }
        if (!gamePaused) {
            // Progress is capped at 200 per frame, so a long stall cannot skip most of a
            // transition. While gamePaused is set the transition stays frozen.
            fadeTime += frameDelta < 200 ? frameDelta : 200;
        }
        PlayerStats.moveStep(0, player);
        switch (fadePhase) {
            case 1:
            case 3:
            case 7:
                flashPhase += 3;
                if (flashPhase > 255) {
                    flashPhase = 0;
                }
                exitFade = false;
                isScrolling = false;
                // When an odd phase ends, pendingScreen goes back to -1; startTransition refuses new
                // requests until then.
                if (fadeTime > 1200) {
                    fadePhase = 0;
                    pendingScreen = -1;
                }
                break;
            case 2:
            case 4:
            case 8:
                flashPhase += 3;
                if (flashPhase > 255) {
                    flashPhase = 0;
                }
                // At the midpoint of an even phase the screen switches to pendingScreen and the matching
                // odd phase (8→7, 2→1, 4→3, 6→5) starts from 0. If isScrolling is set, the switch
                // is skipped and the screen is left black through exitFade.
                if (fadeTime > 1200) {
                    fadeTime = 0;
                    if (isScrolling) {
                        fadePhase = 0;
                        isScrolling = false;
                        exitFade = true;
                        break;
                    }
                    setScreen(pendingScreen);
                    if (fadePhase == 8) {
                        fadePhase = 7;
                        break;
                    }
                    if (fadePhase == 2) {
                        fadePhase = 1;
                        break;
                    }
                    if (fadePhase == 4) {
                        fadePhase = 3;
                        break;
                    }
                }
                break;
            case 5:
                if (fadeTime > 1200) {
                    isScrolling = false;
                    exitFade = false;
                    fadePhase = 0;
                    pendingScreen = -1;
                }
                break;
            case 6:
                if (fadeTime > 1200) {
                    fadeTime = 0;
                    if (isScrolling) {
                        fadePhase = 0;
                        isScrolling = false;
                        exitFade = true;
                        break;
                    }
                    setScreen(pendingScreen);
                    fadePhase = 5;
                }
                break;
            default:
                break;
        }
    }

    private static void drawTransition() {
        if (fadePhase == 0) {
            return;
        }
        switch (fadePhase) {
            case 1:
            case 3:
            case 5:
            case 7:
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                // Odd phases feed fadeTime and even phases feed its complement, so the bars move
                // in opposite directions in the two halves.
                drawFadeBars(roundToPixel(divideFixed(fadeTime, 1200) * 5000), 0);
                break;
            case 2:
            case 4:
            case 6:
            case 8:
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawFadeBars(roundToPixel(divideFixed(1200 - fadeTime, 1200) * 5000), 0);
                break;
            default:
                break;
        }
    }

    private static void startTransition(int nextState, int mode) {
        // Mode 0 means no transition at all. A request made while another is running (pendingScreen is
        // not -1) is dropped, not queued. Only even modes ever apply nextState.
        if (mode == 0) {
            return;
        }
        if (pendingScreen != -1) {
            return;
        }
        pendingScreen = nextState;
        fadePhase = mode;
        fadeTime = 0;
    }

    public static final void setScreen(int nextState) {
        // previousState is the state that states 1 and 9 return to. Entering state 3 or
        // re-entering the current state leaves it unchanged.
        if (nextState != 3 && currentScreen != nextState) {
            previousState = currentScreen;
        }
        hudDirty = true;
        actionQueued = false;
        // The first switch tears down the state being left; currentScreen still holds it until the end
        // of the method. That is why case 1 below can test currentScreen == 2.
        switch (currentScreen) {
            case 0:
                if (nextState == 0) {
                    // Positions carry 8 fractional bits. For example, startX 5 becomes 1280.
                    player.worldX = PlayerStats.startX << 8;
                    player.worldY = PlayerStats.startY << 8;
                }
                if (bonusCount > 0) {
                    loadPhase = 4;
                    targetState = 15;
                    setState(4);
                }
                break;
            case 2:
            case 3:
                if (cooldown <= 0 && commandsLeft <= 0 && findFreeSlot() == 0) {
                    scriptStop = true;
                    autoMove = false;
                    isRefreshing = false;
                    bonusEnabled = false;
                    saveGame();
                    saveObjects();
                }
                setSoftKeys(-2, -1, false);
                break;
            case 7:
                bonusTextTimer = 0;
                cooldownD = 0;
                boostActive = false;
                stopAllSounds();
                menuState = 0;
                if ((PlayerStats.scoreGoal >= PlayerStats.bestScore)) {
                }
                break;
            case 9:
                animators[18] = null;
                animators[19] = null;
                break;
            default:
                break;
        }
        switch (nextState) {
            case 0:
                setScene(2);
                actionQueued = false;
                break;
            case 1:
                setSoftKeys(-2, -1, false);
                if (currentScreen == 2) {
                    openedFromScreen2 = true;
                } else {
                    openedFromScreen2 = false;
                }
                if (menuState == 0) {
                    playEffect(-1);
                    menuState = 3;
                }
                if ((menuState == 3) && selectedActor != null) {
                    animators[4].setAnimation(animTable[menuState][selectedActor.getSpawnCount()], 1);
                }
                sprites[2].setPalette(0);
                layoutText(sprites[2], currentText, textAreaWidth, 69);
                currentText = stripTags(sprites[2], currentText);
                try {
                    // A failed copy is ignored, and textLineTable keeps its previous contents.
                    copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
                } catch (Exception ignored) {
                }
                // The text box is 69 px tall. For example, a line height of 12 plus a gap of 3
                // gives 4 lines per page, and 9 lines make (8/4)+1 = 3 pages. A line count of 0
                // still gives one page. A line taller than 69 px makes linesPerPage 0, and the
                // division then throws.
                linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineSpacing);
                pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
                pageIndex = 0;
                setScene(3);
                break;
            case 2:
                setSoftKeys(-2, 5, false);
                setScene(0);
                break;
            case 7:
                playMusic(1, true);
                menuState = 3;
                animators[4].setAnimation(animTable[menuState][player.getSpawnCount()], 1);
                PlayerStats.resetBonus();
                cooldownD = 0;
                gcRequested = true;
                // bossMode is only ever set here, never cleared.
                if (conversationIds[conversationIndex] == 17) {
                    bossMode = true;
                }
                conversationScript = conversationMachines[conversationIndex];
                conversationScript.enterSection(startSection);
                conversationScript.setValue(0, PlayerStats.scoreGoal);
                choiceListState = 3;
                shuffleNeeded = true;
                scoreChecked = false;
                weakAnswerCount = 0;
                wrongAnswerCount = 0;
                bestAnswerCount = 0;
                itemHandle = conversationScript.getSlot(13);
                emptyValue = conversationScript.getSlotAt(1, PlayerStats.gameMode);
                lastRecord = -1;
                setScene(4);
                break;
            case 8:
                openMessageBox(1);
                break;
            case 9:
                setScene(0);
                playMusic(5, false);
                animators[18] = new SoundPlayer2(sprites[17], screenWidth >> 1, screenHeight >> 1);
                animators[18].setAnimation(0, 1);
                animators[19] = new SoundPlayer2(PlayerStats.altSprites[player.spriteIndex], screenWidth >> 1, screenHeight >> 1);
                animators[19].setAnimation(40, 1);
                break;
            case 27:
                fadePhase = 0;
                actorCursor = 0;
                startEnding();
                stopAllSounds();
                playSoundIfEnabled(0);
                break;
            default:
                break;
        }

        // currentScreen changes only after both switches, and the new state's timer starts from 0.
        stateTimer = 0;
        currentScreen = nextState;
        refreshView();
    }

    private static void updateDialogBox(int animIndex) {
        // keyHintShown lasts only for the frame in which an argument of 60 is found.
        keyHintShown = false;
        // menuState goes from 3 to 2 when the opening animation finishes, from 2 to 1 on a key
        // press on the last page, and from 1 to 0 when the closing animation finishes.
        if ((menuState == 3) && animators[4].isFinished()) {
            menuState = 2;
            animators[4].setAnimation(animTable[menuState][animIndex], 1);
        } else if (menuState == 1 && (animators[4]).animation != animTable[menuState][animIndex]) {
            animators[4].setAnimation(animTable[menuState][animIndex], 1);
        } else if (menuState == 1 && animators[4].isFinished()) {
            menuState = 0;
            currentText = null;
            speakingActorId = -1;
            selectedActor = null;
            if (currentScreen == 1) {
                setScreen(previousState);
                openedFromScreen2 = false;
            }
        } else if (currentScreen == 1 && (battleFlag != 1 || openedFromScreen2) && (isPressed(5) || isPressed(11)) && !inputBusy) {
            if (pageIndex != pageCount - 1) {
                ++pageIndex;
            } else {
                if (menuState == 2) {
                    menuState = 1;
                    playEffect(-1);
                }
                if (currentState == 15) {
                    int[] args;
                    if ((args = readScriptArgs(groupStart + groupCount - 1)) != null) {
                        for (int index = 0; index < args.length; ++index) {
                            // On stage 15, an argument of 60 in the group's last script entry
                            // closes the text at once and returns to the previous state.
                            if (args[index] == 60) {
                                keyHintShown = true;
                                currentText = null;
                                speakingActorId = -1;
                                selectedActor = null;
                                setScreen(previousState);
                                openedFromScreen2 = false;
                                menuState = 2;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The animation advances after the state checks, so isFinished reflects the previous
        // frame's advance.
        animators[4].update(frameDelta);
    }
	// ---- Dialog and menu screens

    private static void drawDialog(int textId, SoundPlayer2 player, int frame, int layout, int altText) {
        animators[4].draw();
        if (currentText != null && menuState == 2) {
            int lineCount = linesPerPage;
            int firstLine = pageIndex * linesPerPage;
            // Clamps the last page to the lines that remain. For example, with linesPerPage 3,
            // pageIndex 2 and textLineTable[0] 7, firstLine is 6 and lineCount drops to 1.
            if (firstLine + lineCount > textLineTable[0]) lineCount = textLineTable[0] - firstLine;
            int lineStep = itemGap + itemWidth;
            int anchor;
            int highlightTop;
            int textY;
            if (dialogPhase == 1 && contentScrolls) {
                anchor = 16;
                highlightTop = scrollPos;
                textY = scrollPos;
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
            if (dialogPhase == 1) {
                screenGraphics.setColor(8836863);
                if (buttonIndex == 0) {
                    if (comboCount >= itemHandle && itemHandle >= 0) {
                        int height = firstReplyWidth;
                        fillRect(screenGraphics, 6, highlightTop - 0, 158, height);
                    }
                    Sprite topIcon = sprites[9];
                    Graphics topTarget = screenGraphics;
                    int topY = highlightTop + 1 - 0;
                    Graphics topGraphics = topTarget;
                    Sprite topAlias = topIcon;
                    topIcon.drawFrame(topGraphics, 10, 10, topY, 0, 0, 0);
                    Sprite bottomIcon = sprites[9];
                    Graphics bottomTarget = screenGraphics;
                    int bottomY = highlightTop + firstReplyWidth + 1 - 0;
                    Graphics bottomGraphics = bottomTarget;
                    Sprite bottomAlias = bottomIcon;
                    bottomIcon.drawFrame(bottomGraphics, 11, 10, bottomY, 0, 0, 0);
                } else {
                    if (comboCount >= itemHandle && itemHandle >= 0) {
                        int rectY = highlightTop + firstReplyWidth - 0;
                        int height = secondReplyWidth + 0;
                        fillRect(screenGraphics, 6, rectY, 158, height);
                    }
                    Sprite topIcon = sprites[9];
                    Graphics topTarget = screenGraphics;
                    int topY = highlightTop + 1 - 0;
                    Graphics topGraphics = topTarget;
                    Sprite topAlias = topIcon;
                    topIcon.drawFrame(topGraphics, 11, 10, topY, 0, 0, 0);
                    Sprite bottomIcon = sprites[9];
                    Graphics bottomTarget = screenGraphics;
                    int bottomY = highlightTop + firstReplyWidth + 1 - 0;
                    Graphics bottomGraphics = bottomTarget;
                    Sprite bottomAlias = bottomIcon;
                    bottomIcon.drawFrame(bottomGraphics, 10, 10, bottomY, 0, 0, 0);
                }
            }
            // 4 | anchor combines LEFT with TOP (16) or VCENTER (2), following the Graphics anchor
            // values, so textY is the top edge when scrolling and the centre otherwise.
            drawWrappedText(sprites[2], screenGraphics, currentText, textLineTable, textX + 0, textY, pageIndex * linesPerPage, linesPerPage, 4 | anchor, -1, false);
            int clipWidth = screenWidth;
            int clipHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, clipWidth, clipHeight);
            if (currentState == 15) {
                Sprite hintIcon = sprites[9];
                Graphics hintTarget = screenGraphics;
                // Bit 8 of the millisecond clock alternates frames 40 and 41 every 256 ms to make
                // the hint icon blink.
                int hintFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
                Graphics hintGraphics = hintTarget;
                Sprite hintAlias = hintIcon;
                hintIcon.drawFrame(hintGraphics, hintFrame, 174, 196, 0, 0, 0);
            }
            if (dialogPhase == 1 && contentScrolls) {
                if (buttonIndex == 1) {
                    SoundPlayer2 upArrow = animators[9];
                    int upX = screenWidth >> 1;
                    SoundPlayer2 upAlias = upArrow;
                    upArrow.x = upX;
                    upAlias.y = 135;
                    // animators[9] is shared by every arrow. A non-zero mode is set only around
                    // play() and put back to 0, so the next user starts from the default.
                    animators[9].setMode(3);
                    animators[9].draw();
                    animators[9].setMode(0);
                }
                if (buttonIndex == 0) {
                    SoundPlayer2 downArrow = animators[9];
                    int downX = screenWidth >> 1;
                    SoundPlayer2 downAlias = downArrow;
                    downArrow.x = downX;
                    downAlias.y = 214;
                    animators[9].draw();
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
            if (PlayerStats.gameMode == 1 && currentState == 15 && (textId == 7 || textId == 0)) transform = 1;
            SoundPlayer2 speaker = player;
            player.sprite.setPalette(0);
            SoundPlayer2 speakerRef = player;
            Sprite sprite = player.sprite;
            Graphics target = screenGraphics;
            int spriteX = player.x;
            int spriteY = player.y - 18;
            int drawTransform = transform;
            int drawY = spriteY;
            int drawX = spriteX;
            int drawFrame = frame;
            Graphics graphics = target;
            Sprite spriteAlias = sprite;
            sprite.drawFrame(graphics, drawFrame, drawX, drawY, drawTransform, 0, 0);
            int fullWidth = screenWidth;
            int fullHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, fullWidth, fullHeight);
            if (menuState == 2 && !inputBusy) {
                // Speaker names are text entries starting at 563, indexed by textId.
                int textIndex = 563 + textId;
                String text = formatText(getText(textIndex));
                String suffix = getText(167);
                if (currentState == 15 && suffix != null) text = new StringBuffer().append(text).append(suffix).toString();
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
            // dialogPhase 1 leaves actionPressed set after the dialog is drawn. Any other phase
            // clears it.
            if (dialogPhase == 1) {
                actionPressed = true;
                return;
            }
            actionPressed = false;
        }
    }

    /**
     * Handles input and state for the choice menu. choiceListState is 0 while text is shown, 1 when
     * entering the answer list, 2 while choosing, and 3 when leaving the list. States 1 and 3 last
     * one call and clear stateDone, so the block at the end reloads content.
     */
    private static void updateMenu() {
        if (isPressed(5) || isPressed(11)) {
            actionPressed = true;
            if (choiceListState == 0) {
                choiceListState = 3;
                if (conversationScript.getChildCount() > 0) choiceListState = 1;
                else shuffleNeeded = true;
            } else if (choiceListState == 2) {
                int[] scores;
                // evaluateChildren(7) scores every answer, and a negative score for the picked one
                // counts as wrong. Otherwise the pick is weak if any child scores higher (break
                // stops after the first), and best if the loop reaches the last child without
                // finding one.
                if ((scores = conversationScript.evaluateChildren(7))[answerOrder[menuCursor]] >= 0) {
                    int childCount = conversationScript.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        if (scores[i] > scores[answerOrder[menuCursor]]) {
                            weakAnswerCount++;
                            String string;
                            bonusText = (string = getText(1704)).toUpperCase();
                            break;
                        }
                        if (i == childCount - 1) {
                            bestAnswerCount++;
                            String choiceText;
                            bonusText = (choiceText = getText(1706)).toUpperCase();
                        }
                    }
                } else {
                    wrongAnswerCount++;
                    String string;
                    bonusText = (string = getText(1705)).toUpperCase();
                }
                bonusTextTimer = 1500;
                // Marks the next answer list for a fresh shuffle. Moving the cursor leaves
                // shuffleNeeded alone, so the order stays fixed while choosing.
                shuffleNeeded = true;
                choiceListState = 3;
                conversationScript.enterChild(answerOrder[menuCursor]);
            }
        } else if (!isPressed(3) && !isPressed(10)) {
            if (isPressed(4) || isPressed(12)) {
                actionPressed = true;
                if (conversationScript.getChildCount() > 0 && choiceListState == 0) choiceListState = 1;
            } else {
                // Moving up scrolls the list down by one row (lineHeight + 6) only when it is
                // taller than its window (contentScrolls). barTarget never goes past 98, the list's top
                // position.
                if (menuCursor > 0 && (isPressed(1) || isPressed(8))) {
                    actionPressed = true;
                    if (!inputLocked && choiceListState == 2) {
                        menuCursor--;
                        conversationScript.selectChild(answerOrder[menuCursor]);
                        if (contentScrolls) {
                            // The step reads Sprite.lineHeight right after printText of this row's
                            // label, so the printText call must stay before the step.
                            String string = formatText(lookupName(answerTextIds[answerOrder[menuCursor]]));
                            String wrapped = wrapText(sprites[1], string, screenWidth - 15 - 25);
                            printText(sprites[1], wrapped);
                            barTarget += Sprite.textHeight + 6;
                            animTime = 0;
                            if (barTarget > 98) barTarget = 98;
                        }
                    }
                } else if (menuCursor < conversationScript.getChildCount() - 1 && (isPressed(2) || isPressed(14))) {
                    actionPressed = true;
                    if (!inputLocked && choiceListState == 2) {
                        menuCursor++;
                        conversationScript.selectChild(answerOrder[menuCursor]);
                        if (contentScrolls) {
                            // Moving down scrolls by the height of the row just left (menuCursor -
                            // 1). No lower clamp is applied here.
                            String string = formatText(lookupName(answerTextIds[answerOrder[menuCursor - 1]]));
                            String wrapped = wrapText(sprites[1], string, screenWidth - 15 - 25);
                            printText(sprites[1], wrapped);
                            barTarget -= Sprite.textHeight + 6;
                            animTime = 0;
                        }
                    }
                }
            }
        } else {
            // Keys 3 and 10 leave the answer list through state 3.
            actionPressed = true;
            if (choiceListState == 2) choiceListState = 3;
        }
        if (choiceListState == 0) {
            animators[9].update(frameDelta);
            promptDelay -= frameDelta;
            if (promptDelay < 0) promptDelay = 0;
        } else if (choiceListState == 1) {
            choiceListState = 2;
            // promptDelay counts down by frameDelta from 2000. drawMenu shows the blinking prompt only
            // once it reaches 0.
            promptDelay = 2000;
            barTarget = 98;
            scrollPos = 98;
            stateDone = false;
            fullRedraw = true;
            menuCursor = 0;
        } else if (choiceListState == 2) {
            animators[9].update(frameDelta);
            promptDelay -= frameDelta;
            if (promptDelay < 0) promptDelay = 0;
            if (contentScrolls) {
                if (scrollPos != barTarget) {
                    animTime += frameDelta;
                    if (animTime > 1000) animTime = 1000;
                    else actionPressed = true;
                    int direction = barTarget - scrollPos < 0 ? -1 : 1;
                    int time = animTime;
                    int scaled = time << 8;
                    time = 1000;
                    int step = roundToPixel(scaled / time * (barTarget - scrollPos));
                    scrollPos += step != 0 ? step : direction;
                    if (direction != (barTarget - scrollPos < 0 ? -1 : 1)) scrollPos = barTarget;
                }
            }
        } else if (choiceListState == 3) {
            choiceListState = 0;
            promptDelay = 2000;
            stateDone = false;
            fullRedraw = true;
        }
        // Content is rebuilt once after each state change that clears stateDone, not every frame.
        if (!stateDone) {
            boolean bool;
            // A script that has stopped and offers no choices ends the stage. Stage 22 returns to
            // scene 0. Otherwise screen 8 opens, with music 5 when scoreGoal reaches bestScore and 4
            // when it does not.
            if (!(bool = conversationScript.isRunning()) && conversationScript.getChildCount() <= 0) {
                if (currentState == 22) {
                    conversationOpen = false;
                    setScene(0);
                } else {
                    showingResults = true;
                    setScreen(8);
                    if (PlayerStats.scoreGoal >= PlayerStats.bestScore) {
                        playMusic(5, false);
                        conversationScript = null;
                    } else playMusic(4, false);
                }
            } else {
                if (choiceListState != 0 && choiceListState != 3) {
                    if (choiceListState == 2 || choiceListState == 1) {
                        stageText = formatText(lookupName(conversationScript.getSlot(21)));
                        answerTextIds = conversationScript.evaluateChildren(4);
                        int count = conversationScript.getChildCount();
                        if (shuffleNeeded && count > 0) {
                            int swapped = 0;
                            shuffleNeeded = false;
                            // Resets answerOrder to identity, then swaps each slot with a random
                            // one. answerOrder maps display row to child index.
                            for (int index = 0; index < count; index++) answerOrder[index] = index;
                            // shuffle the answer order
                            for (int index = 0; index < count; index++) {
                                int swapIndex;
                                swapped = answerOrder[swapIndex = randomRange(0, count)];
                                answerOrder[swapIndex] = answerOrder[index];
                                answerOrder[index] = swapped;
                            }
                        }
                        Image image = null;
                        contentSize = 0;
                        // contentSize is the list height: each row's line height plus a 6 px gap
                        // between rows but not after the last. Three rows of 12 give 36 + 12 = 48.
                        for (int index = 0; index < count; index++) {
                            String string;
                            String label = formatText(string = lookupName(answerTextIds[answerOrder[index]]));
                            String wrapped = wrapText(sprites[1], label, screenWidth - 15 - 25);
                            printText(sprites[1], wrapped);
                            contentSize += Sprite.textHeight;
                            if (index != count - 1) contentSize += 6;
                        }
                        // The list window is y 98..188, 90 px. A taller list scrolls (contentScrolls). A
                        // shorter one is centred: with contentSize 48, scrollPos moves by (90-48)>>1
                        // = 21, from 98 to 119.
                        if (98 + contentSize > 188) contentScrolls = true;
                        else {
                            contentScrolls = false;
                            scrollPos += 90 - contentSize >> 1;
                        }
                        conversationScript.selectChild(answerOrder[menuCursor]);
                    }
                } else {
                    if (!scoreChecked && bool) {
                        // Resets the recorded extremes so only values from the runs below decide
                        // the check.
                        ScriptMachine.maxRecorded = Integer.MIN_VALUE;
                        ScriptMachine.minRecorded = Integer.MAX_VALUE;
                        conversationScript.setValue(0, PlayerStats.scoreGoal);
                        conversationScript.run(0, 7, conversationScript.currentObject, false);
                        // When the highest recorded value stays under bestScore, scoreGoal resets to 0
                        // and the script jumps to section startSection + 1. scoreChecked keeps this
                        // check from running again.
                        if (ScriptMachine.maxRecorded < PlayerStats.bestScore) {
                            PlayerStats.scoreGoal = 0;
                            scoreChecked = true;
                            String string;
                            bonusText = (string = getText(1707)).toUpperCase();
                            conversationScript.nextSectionId = startSection + 1;
                            conversationScript.enterSection(startSection + 1);
                            bool = conversationScript.isRunning();
                        } else bool = false;
                    }
                    // Moves the script forward only when it is not running.
                    if (!bool) conversationScript.advance();
                    stageText = formatText(lookupName(conversationScript.getSlot(21)));
                    currentText = lookupName(conversationScript.getResult());
                    currentText = formatText(currentText);
                }
                // lastRecord chooses the portrait frame pair in drawMenu.
                lastRecord = conversationScript.getSlot(13);
            }
            stateDone = true;
        }
    }

    /**
     * Draws the portrait, the title and either the text page (state 0) or the answer list (state
     * 2). State 1 draws nothing.
     */
    private static void drawMenu() {
        int slot = conversationScript.getSlotAt(17, PlayerStats.gameMode);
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
        portrait.drawFrame(graphics, portraitFrame, drawX, portraitY, 0, 0, 0);
        // activeIndex takes slot when it is unset (-1), or when both the old value and slot are
        // the 99/emptyValue markers.
        if (activeIndex == -1 || (activeIndex == 99 || activeIndex == emptyValue) && (slot == 99 || slot == emptyValue)) activeIndex = slot;
        int slotValue = conversationScript.getSlotAt(17, PlayerStats.gameMode);
        String string = getText(167);
        Sprite titleFont;
        (titleFont = sprites[3]).wrapEnabled = false;
        screenGraphics.setColor(16777215);
        // Values over 90, which include the 99 marker, fall back to text 570 for character 0 and
        // 563 for others. Otherwise the title is entry 563 + slotValue.
        if (slotValue > 90) {
            Image image = null;
            String title;
            if (PlayerStats.gameMode == 0) title = formatText(getText(570));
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
        if (choiceListState == 0) {
            setClipRect(screenGraphics, 8, 108, 164, 138);
            if (currentText != null) {
                actionPressed = false;
                drawText(1, 0, wrapText(sprites[1], currentText, screenWidth - 50), (screenWidth >> 1) - 0, 155, 3);
            }
            int clipWidth = screenWidth;
            int clipHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, clipWidth, clipHeight);
            if (conversationScript.getChildCount() > 0) {
                SoundPlayer2 arrow = animators[9];
                int arrowX = screenWidth - 16;
                int arrowY = screenHeight - 10 - 0;
                int posX = arrowX;
                SoundPlayer2 arrowAlias = arrow;
                arrow.x = posX;
                arrowAlias.y = arrowY;
                animators[9].setMode(7);
                animators[9].draw();
                animators[9].setMode(0);
            }
            // The prompt blinks every 256 ms, only after promptDelay has counted down to 0 and while
            // gamePaused is false.
            if (promptDelay <= 0 && (System.currentTimeMillis() & 0x100L) != 0L && !gamePaused) drawText(1, 0, getText(38), screenWidth >> 1, 199, 3);
            fullRedraw = false;
        } else if (choiceListState == 1) {
        } else if (choiceListState == 2) {
            screenGraphics.setColor(0);
            int rowY = scrollPos;
            int offset = 0;
            int listClipWidth = screenWidth;
            // Clips the list to y 95..188. This matches the window 98..188 plus the 3 px the
            // highlight extends above a row.
            setClipRect(screenGraphics, 0, 95, listClipWidth, 93);
            if (answerTextIds != null) {
                for (int row = 0; row < conversationScript.getChildCount(); row++) {
                    String name;
                    String label = formatText(name = lookupName(answerTextIds[answerOrder[row]]));
                    String wrapped = wrapText(sprites[1], label, screenWidth - 15 - 25);
                    printText(sprites[1], wrapped);
                    int lineHeight = Sprite.textHeight;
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
                        marker.drawFrame(markerGraphics, 10, 15, markerY, 0, 0, 0);
                    } else {
                        drawText(1, 0, wrapped, 25, rowY, 20);
                        Sprite marker = sprites[9];
                        Graphics markerTarget = screenGraphics;
                        int markerY = rowY + 5 - 3;
                        Graphics markerGraphics = markerTarget;
                        Sprite markerAlias = marker;
                        marker.drawFrame(markerGraphics, 11, 15, markerY, 0, 0, 0);
                    }
                    // The row step must match contentSize's lineHeight + 6, or the centring and
                    // scroll limits will not line up with what is drawn.
                    rowY += lineHeight + 6;
                }
            }
            int fullWidth = screenWidth;
            int fullHeight = screenHeight;
            setClipRect(screenGraphics, 0, 0, fullWidth, fullHeight);
            if (contentScrolls) {
                // Separator lines and scroll arrows appear only when the list is taller than its
                // window.
                drawLine(32, 94, 149, 94);
                drawLine(32, 188, 149, 188);
                // Each arrow shows only when there are more answers in that direction.
                if (menuCursor > 0) {
                    SoundPlayer2 upArrow;
                    (upArrow = animators[9]).x = 167;
                    upArrow.y = 93;
                    animators[9].setMode(3);
                    animators[9].draw();
                    animators[9].setMode(0);
                }
                if (menuCursor < conversationScript.getChildCount() - 1) {
                    SoundPlayer2 downArrow;
                    (downArrow = animators[9]).x = 167;
                    downArrow.y = 193;
                    animators[9].draw();
                }
            }
            // The back arrow is drawn in every state 2 frame.
            SoundPlayer2 backArrow = animators[9];
            int backY = screenHeight - 10;
            SoundPlayer2 backAlias = backArrow;
            backArrow.x = 16;
            backAlias.y = backY;
            animators[9].setMode(5);
            animators[9].draw();
            animators[9].setMode(0);
            actionPressed = false;
            fullRedraw = false;
        }
    }
	// ---- Name entry, skill slots, intro and part scripts
	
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
				copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
			} catch (Exception ignored) {}
			
			// Line height plus spacing must be at most 69, or linesPerPage is 0 and the next line
			// divides by zero. Taking textLineTable[0] as the line count, this rounds up: 5 lines at
			// 3 per page give (5 - 1) / 3 + 1 = 2 pages.
			linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
			pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
			pageIndex = 0;
			charIndex = -1;
			charTimer = -1;
		}
		
		int input;
		if ((input = highestSetBit()) == 18 || (input == 19) || (input >= 8 && input <= 15)) {
			// The first accepted key wipes the preset name, even key 18.
			if (highlightName) {
				highlightName = false;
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
					copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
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
					copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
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
					copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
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
					copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
				} catch (Exception ignored) {}
				
				linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
				pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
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
				copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
			} catch (Exception ignored) {}
			
			linesPerPage = 69 / ((sprites[2]).lineHeight + (sprites[2]).lineSpacing);
			pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
			pageIndex = 0;
		}
	}
	
	/**
	 * For each live slot (column 0 above 0), writes one point per entry into columns 18..27, two
	 * per entry. Entry 0 reads columns 2..4, entries 1..4 read 6..8, 9..11, 12..14 and 15..17,
	 * each as x, y, block.
	 */
	private static void updateWindowTargets() {
		for (int slot = 0; slot < 3; ++slot) {
			if (messageWindows[slot][0] > 0) {
				for (int entry = 0; entry < 5; ++entry) {
					int column = 2;
					if (entry > 0) {
						column = 6 + 3 * (entry - 1);
					}
					
					if (messageWindows[slot][column] > 0) {
						int targetBlock;
						if ((targetBlock = messageWindows[slot][column + 2]) == currentBlock) {
							messageWindows[slot][18 + (entry << 1) + 0] = messageWindows[slot][column + 0];
							messageWindows[slot][18 + (entry << 1) + 1] = messageWindows[slot][column + 1];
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
								
								if (actor.params[8] != 1) {
									continue;
								}
								
								if (actor.params[3] == targetBlock || (targetBlock == 2 && actor.params[3] == 1)) {
									match = actor.id;
								} else if (actor.params[3] == 5) {
									secondary = actor.id;
								} else {
									fallback = actor.id;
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
									yOffset = actor.params[2];
								}
								
								// The point is the actor's tile center; blocks 5 and 8 add one
								// more full height to y.
								messageWindows[slot][18 + (entry << 1) + 0] = roundToPixel((actor.worldX)) + (actor.params[1] >> 1);
								messageWindows[slot][18 + (entry << 1) + 1] = yOffset + roundToPixel((actor.worldY)) + (actor.params[2] >> 1);
							}
						}
					}
				}
			}
		}
		
	}
	
	private static void startEnding() {
		if (!restarting) {
			hasRecord = true;
		}
		
		savedGameExists = false;
		
		saveGame();
		
		exitFade = false;
		
		// The intro layer starts one screen width off to the left; the player starts 50 pixels
		// past the right edge.
		introOffset = -screenWidth;
		
		animFrame = 0;
		player.screenX = screenWidth + 50;
		player.screenY = 290;
		(player.gfxState).x = player.screenX;
		(player.gfxState).y = player.screenY;
		(player.gfxState).sprite.paletteIndex = player.params[1];
		animators[20].setAnimation(63, 1);
		
		introDone = false;
		
		(sprites[2]).setPalette(0);
		(sprites[2]).setPalette(0);
		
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
		
		loadStep = screenHeight - 32;
		
		setSoftKeys(-1, 5, false);
		
		for (int i = 0; i < conversationMachines.length; ++i) {
			conversationMachines[i] = null;
		}
		
		conversationScript = null;
		conversationIds = null;
		
		// Slots 0..3 are kept.
		for (int i = 4; i < 40; ++i) {
			if (hasSlot(i)) {
				releaseSlot(i);
			}
		}
		
		for (int i = 0; i < layerCounts[currentBlock]; ++i) {
			SoundPlayer2.releaseTile(i);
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
	 * Reuses an existing table; -1 in column 0 marks a slot empty, since updateWindowTargets skips
	 * values not above 0.
	 */
	private static void initMessageWindows() {
		if (messageWindows == null) {
			messageWindows = new int[3][28];
		}
		
		for (int i = 0; i < 3; ++i) {
			messageWindows[i][0] = -1;
		}

		activeWindows = 0;
		focusWindow = -1;
	}
	
	/**
	 * Before introDone the version text scrolls up 2 per frame, 4 while key 14 or 2 is held; keys
	 * 18, 5 or 11, or panelScrollDone, end it. Then animFrame steps through the walk-in.
	 */
	private static void updateEnding() {
		(player.gfxState).update(frameDelta);
		
		int speed = 2;
		
		if (animFrame > 0) {
			(animators[20]).update(frameDelta);
		}
		
		if (!introDone) {
			int key;
			if ((key = highestHeld()) == 18 || key == 5 || key == 11) {
				introDone = true;
				releasePanelBuffer();
				Game.drawingPartial = false;
			} else {
				if (key == 14 || key == 2) {
					speed = 4;
				}
			}
			
			loadStep -= speed;
			(sprites[2]).setText(versionText, null);
			
			if (panelScrollDone) {
				introDone = true;
				releasePanelBuffer();
				Game.drawingPartial = false;
			}
			
			panelScrollY -= speed;
			return;
		}
		
		int key;
		switch (animFrame) {
			case 0:
				(sprites[3]).lineHeight = 6;
				setSoftKeys(-1, -1, false);
				// 160 per 1024 units of frameDelta: a delta of 64 moves 10 pixels.
				introOffset += frameDelta * 160 >> 10;
				if (introOffset >= 0) {
					introOffset = 0;
					animFrame = 1;
					(player.gfxState).setAnimation(6, -1);
				}
				break;
			case 1:
				player.screenX -= frameDelta * 75 >> 10;
				if (player.screenX <= -50) {
					(player.gfxState).setAnimation(7, -1);
					
					// comboCount sets the standing height: 4 gives y = 197 - 96 = 101.
					switch (PlayerStats.tierIndex) {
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
					(player.gfxState).setAnimation(37, -1);
					animFrame = 3;
				}
				break;
			case 3:
				setSoftKeys(-1, 4, false);
				animFrame = 4;
				break;
			case 4:
				if ((key = highestHeld()) == 18 || key == 5 || key == 11) {
					sprites[3].stop();
					saveGame();
					loadPhase = 2;
					targetState = 25;
					Game.setState(4);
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
		partCount = 0;
		groupTotal = (data[pos++]) & 0xFF;
		groupTileIds = new short[groupTotal];
		groupSizes = new byte[groupTotal];
		
		for (int i = 0; i < groupTotal; ++i) {
			// Low byte first: bytes 0x34, 0x12 give tile id 0x1234.
			groupTileIds[i] = (short)(((data[pos + 1]) & 0xFF) << 8 | ((data[pos]) & 0xFF));
			pos += 2;
			
			groupSizes[i] = data[pos++];
			partCount += groupSizes[i];
		}
		
		// One extra slot holds the end of the last part, so partOffsets[i + 1] always bounds part
		// i. Offsets are stored as short, so only positions below 32768 fit.
		partOffsets = new short[partCount + 1];
		partActive = new boolean[partCount];
		partTick = new int[partCount];
		partType = new int[partCount];
		partFlags = new byte[partCount];
		partTarget = new int[partCount];
		partScriptStart = new int[partCount];
		partEnd = new int[partCount];
		actorDx = new int[partCount];
		actorDy = new int[partCount];
		actorSprites = new PlayerStats[partCount];
		partSecondary = new PlayerStats[partCount];
		
		scriptBytes = data;
		int part = 0;
		for (int group = 0; group < groupTotal; ++group) {
			for (int entry = 0; entry < groupSizes[group]; ++entry) {
				partOffsets[part] = (short)pos;
				byte type;
				partType[part] = type = (data[pos]);
				partFlags[part] = (data[pos + 1]);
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
		
		partOffsets[partCount] = (short)pos;
	}
	
	/**
	 * Restarts a part: any bound actor is released first, then rebound by type. Type 1 gives
	 * cameraActor a placeholder owner with id -1; type 2 binds the actor whose id follows the
	 * flags byte, if it exists.
	 */
	private static void initPart(int index, boolean flag) {
		releasePart(index);
		
		partActive[index] = true;
		partTick[index] = -1;
		partTarget[index] = -1;
		partEnd[index] = partOffsets[index + 1];
		
		actorDx[index] = 0;
		actorDy[index] = 0;
		
		// Skips the type and flags bytes.
		int pos = partOffsets[index] + 2;
		switch (partType[index]) {
			case 1: {
				PlayerStats marker;
				(marker = new PlayerStats()).id = -1;
				cameraActor.setOwner(marker);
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
			case 3: {
				pos += 2;
				break;
			}
		}
		
		pos += 2;
		partScriptStart[index] = pos;
		// Bit value 2 of the flags follows flag; startGroup always clears it.
		if (flag) {
			partFlags[index] = (byte)(((int)((partFlags[index]))) | 2);
		} else {
			partFlags[index] = (byte)(((int)((partFlags[index]))) & ~2);
		}
	}
	
	/**
	 * Largest 2-byte step count among parts of every group with this tile id; 0 when none matches.
	 */
	private static int maxPartValue(int tileId) {
		int partBase = 0;
		int maxValue = 0;
		for (int group = 0; group < groupTotal; ++group) {
			if (groupTileIds[group] != tileId) {
				partBase += groupSizes[group];
				continue;
			}
			
			byte count = groupSizes[group];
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
			partBase += count;
		}
		
		return maxValue;
	}
	
	/**
	 * The bound actor receives event 23 before the part forgets it.
	 */
	private static void releasePart(int index) {
		partActive[index] = false;
		
		PlayerStats actor;
		if ((actor = actorSprites[index]) != null) {
			actor.handleEvent(23, -1);
		}
		
		actorSprites[index] = null;
		partSecondary[index] = null;
	}
	
	private static void clearPartFlag(int index) {
		partFlags[index] = (byte)(partFlags[index] & ~2);
	}
	
	/**
	 * Acts on the first group with this tile id only: mode 0 releases its parts, 1 deactivates
	 * them but keeps bound actors, 2 reactivates them. False if no group matches.
	 */
	private static boolean applyGroupState(int tileId, int state) {
		for (int group = 0; group < groupTotal; ++group) {
			if (tileId == groupTileIds[group]) {
				applyGroupMode(group, state);
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean clearGroupFlagsById(int tileId) {
		for (int group = 0; group < groupTotal; ++group) {
			if (tileId == groupTileIds[group]) {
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
			start += groupSizes[i];
		}
		
		groupStart = start;
		groupCount = groupSizes[group];
		
		for (int i = 0; i < groupCount; ++i) {
			switch (mode) {
				case 0: {
					releasePart(groupStart + i);
					break;
				}
				case 1: {
					partActive[groupStart + i] = false;
					break;
				}
				case 2: {
					partActive[groupStart + i] = true;
					break;
				}
			}
		}
	}
	
	private static void clearGroupFlags(int group) {
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += groupSizes[i];
		}

		for (int i = 0; i < ((int)groupSizes[group]); ++i) {
			clearPartFlag(start + i);
		}
	}
	
	/**
	 * forceAll is set even when no group matches.
	 */
	private static boolean startGroupById(int tileId, boolean force) {
		forceAll = force;
		for (int group = 0; group < groupTotal; ++group) {
			if (tileId == groupTileIds[group]) {
				startGroup(group);
				return true;
			}
		}

		return false;
	}

	private static void startGroup(int group) {
		++cooldown;
		if (!keepLoaded) {
			setScreen(2);
		}
		
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += groupSizes[i];
		}
		
		groupStart = start;
		groupCount = groupSizes[group];
		for (int i = 0; i < groupCount; ++i) {
			initPart(groupStart + i, false);
		}
	}
	
	private static void restartGroupById(int tileId, boolean flag) {
		for (int group = 0; group < groupTotal; ++group) {
			if (tileId == groupTileIds[group]) {
				restartGroup(group, flag);
				return;
			}
		}
	}
	
	private static void restartGroup(int group, boolean flag) {
		int start = 0;
		for (int i = 0; i < group; ++i) {
			start += groupSizes[i];
		}

		for (int i = 0; i < ((int)groupSizes[group]); ++i) {
			initPart(start + i, flag);
		}
	}
	
	/**
	 * Releases the group last recorded by startGroup or applyGroupMode, after giving
	 * cameraActor back to the player.
	 */
	private static void releaseGroup() {
		player.handleEvent(23, -1);
		cameraActor.setOwner(player);
		for (int i = 0; i < groupCount; ++i) {
			releasePart(groupStart + i);
		}
		
		if (!keepLoaded) {
			setScreen(3);
		}
	}
	// ---- Script stepping

    static {
        // Half of these sizes, 88 and 104, centres the camera owner on a script position.
        screenWidth = 176;
        screenHeight = 208;
    }

    /* Выполняет шагу скрипта для указанной части. Возвращает true при конце скрипта. */
    private static boolean stepScript(int part) {
        if (partScriptStart[part] == -1)
            return true;

        partTick[part]++;
        // partTick is a per-part tick counter. A block runs only on the tick that equals its
        // little-endian unsigned 16-bit header, so bytes 0x34, 0x12 trigger on tick 0x1234. Every
        // other tick only applies the movement step below.
        if (partTick[part] == ((scriptBytes[partScriptStart[part] + 1] & 0xFF) << 8 | scriptBytes[partScriptStart[part]] & 0xFF)) {
            int offset = partScriptStart[part] + 2;
            int cmdCount = scriptBytes[offset++] & 0xFF;

            for (int i = 0; i < cmdCount; i++) {
                int cmd = scriptBytes[offset++] & 0xFF;
                switch (cmd) {
                case 11:
                    skipMove = false;
                    int x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;

                    for (int layer = 0; layer < layerCounts[currentBlock]; layer++)
                        SoundPlayer2.setPosition(layer, x, y + 30);

                    // A camera owner with a real id is swapped for a fresh placeholder with id -1,
                    // so the fixed position below doesn't move an actor.
                    if (cameraActor.owner.id != -1) {
                        PlayerStats pt = new PlayerStats();
                        pt.id = -1;
                        cameraActor.setOwner(pt);
                    }

                    // Centres the view on x, y. With the 176-pixel width, x = 100 gives (100 + 88)
                    // << 8 = 48128.
                    cameraActor.owner.worldX = (x + (screenWidth >> 1)) << 8;
                    cameraActor.owner.worldY = (y + (screenHeight >> 1)) << 8;
                    PlayerStats.updateAll();
                    redrawNeeded = true;
                    break;

                case 12:
                    skipMove = false;
                    // Operands are skipped unread. Every opcode must advance offset by exactly its
                    // operand size, or the rest of the block is decoded from the wrong bytes.
                    offset += 2;
                    offset += 2;
                    break;

                case 13:
                    int idx = scriptBytes[offset++] & 0xFF;
                    cameraActor.setOwner(actorSprites[idx]);
                    // While attached to an actor, type-1 parts stop overwriting the camera owner's
                    // position. Command 11 or 12 re-enables them.
                    skipMove = true;
                    offset += 2;
                    offset += 2;
                    break;

                case 21:
                    // Kinds 16, 17 and 6 clear their solid area before moving and mark it again
                    // after, so the old cells are not left blocked. Per-tick movement below does
                    // this only for kind 16.
                    if (actorSprites[part].kind == 16 || actorSprites[part].kind == 17
                            || actorSprites[part].kind == 6)
                        clearSolidArea(actorSprites[part]);
                    int nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int ny = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    actorSprites[part].worldX = nx << 8;
                    actorSprites[part].worldY = ny << 8;
                    PlayerStats.fixActorOrder(actorSprites[part]);
                    if (actorSprites[part].kind == 16 || actorSprites[part].kind == 17
                            || actorSprites[part].kind == 6)
                        markSolidArea(actorSprites[part]);
                    break;

                case 22:
                    nx = scriptBytes[offset++] & 0xFF;
                    if (actorSprites[part].kind == 4)
                        actorSprites[part].params[13] = 0;
                    actorSprites[part].gfxState.setAnimation(nx, -1);
                    actorSprites[part].frameIndex = nx;
                    break;

                case 23:
                    int flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    if ((flags & 0x800000) != 0)
                        actorSprites[part].highFlag = true;
                    // Assignment replaces every flag bit, unlike command 24, which only clears the
                    // given bits.
                    actorSprites[part].flags = flags;
                    break;

                case 24:
                    flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    if ((flags & 0x800000) != 0)
                        actorSprites[part].highFlag = false;
                    actorSprites[part].flags &= ~flags;
                    break;

                case 31:
                    offset += 2;
                    offset += 2;
                    break;

                case 32:
                    offset += 2;
                    break;

                case 34:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    applyToActor(x, y, -1, -1);
                    break;

                case 35:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    applyToActor(x, y, w, -1);
                    break;

                case 36:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int h = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    applyToActor(x, y, w, h);
                    break;

                case 37:
                    idx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(idx, -1, -1, -1, -1);
                    break;

                case 38:
                    idx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(idx, nx, -1, -1, -1);
                    break;

                case 39:
                    idx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    ny = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(idx, nx, ny, -1, -1);
                    break;

                case 41:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    partSecondary[part].worldX = x << 8;
                    partSecondary[part].worldY = y << 8;
                    break;

                case 42:
                    nx = scriptBytes[offset++] & 0xFF;
                    partSecondary[part].gfxState.setAnimation(nx, -1);
                    partSecondary[part].frameIndex = nx;
                    break;

                case 43:
                    flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    // Unlike command 23, a word with bit 0x800000 only sets highFlag, and its
                    // other bits are not merged into flags.
                    if ((flags & 0x800000) != 0)
                        partSecondary[part].highFlag = true;
                    else
                        partSecondary[part].flags |= flags;
                    break;

                case 44:
                    flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    if ((flags & 0x800000) != 0)
                        partSecondary[part].highFlag = false;
                    else
                        partSecondary[part].flags &= ~flags;
                    break;

                case 50:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(100, x, y, -1, -1);
                    break;

                case 60:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    // Text animation state is reset before command 103 is dispatched.
                    dialogPhase = 3;
                    textX = 6;
                    textAreaWidth = 158;
                    contentScrolls = false;
                    dispatchCommand(103, x, y, w, -1);
                    break;

                case 61:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(104, x, y, w, -1);
                    break;

                case 62:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(105, x, -1, -1, -1);
                    break;

                case 63:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    h = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    // The first operand is used as the command id itself.
                    dispatchCommand(x, y, w, h, -1);
                    break;

                case 64:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(108, x, -1, -1, -1);
                    break;

                case 65:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(110, x, y, w, -1);
                    break;

                case 66:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(111, x, y, w, -1);
                    break;
                }
            }

            // The step is cleared at every block so a part with no matching next move stays still
            // until the next block.
            actorDx[part] = 0;
            actorDy[part] = 0;
            partTarget[part] = partScriptStart[part];
            // partEnd is exclusive. Reaching it marks the script finished, and stepScript then
            // returns true on every later call.
            if (offset >= partEnd[part]) {
                partScriptStart[part] = -1;
            } else {
                partScriptStart[part] = offset;
                // The next block's header is at offset, its command count at offset+2, its first
                // opcode at offset+3 and that opcode's first two operands at offset+4..7. The step
                // is only precomputed when the next block starts with the matching move command.
                int wait = partTick[part];
                int nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                // Шаг движения до следующей точки скрипта (в формате 24.8)
                switch (partType[part]) {
                case 1:
                    if (scriptBytes[offset + 3] == 11) {
                        int x = (scriptBytes[offset + 4 + 1] & 0xFF) << 8 | scriptBytes[offset + 4] & 0xFF;
                        int y = (scriptBytes[offset + 6 + 1] & 0xFF) << 8 | scriptBytes[offset + 6] & 0xFF;
                        // The change is spread over the ticks until the next block fires (nx -
                        // wait). Moving 40 pixels over 10 ticks gives 4 pixels per tick, 1024 in
                        // 24.8. If the next block's tick is not above the current one, the divisor
                        // is zero or negative.
                        actorDx[part] = divideFixed((x - SoundPlayer2.levelSize[0][12]) << 8, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y - SoundPlayer2.getScrollY(0)) << 8, (nx - wait) << 8);
                    } else if (scriptBytes[offset + 3] == 12) {
                        int x = SoundPlayer2.levelSize[0][12] + viewWidth / 2;
                        int y = SoundPlayer2.getScrollY(0) + viewHeight / 2;
                        actorDx[part] = divideFixed((x - SoundPlayer2.levelSize[0][12]) << 8, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y - SoundPlayer2.getScrollY(0)) << 8, (nx - wait) << 8);
                    }
                    break;

                case 2:
                    if (scriptBytes[offset + 3] == 21) {
                        int x = (scriptBytes[offset + 4 + 1] & 0xFF) << 8 | scriptBytes[offset + 4] & 0xFF;
                        int y = (scriptBytes[offset + 6 + 1] & 0xFF) << 8 | scriptBytes[offset + 6] & 0xFF;
                        actorDx[part] = divideFixed((x << 8) - actorSprites[part].worldX, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y << 8) - actorSprites[part].worldY, (nx - wait) << 8);
                    }
                    break;

                case 3:
                    if (scriptBytes[offset + 3] == 41) {
                        int x = (scriptBytes[offset + 4 + 1] & 0xFF) << 8 | scriptBytes[offset + 4] & 0xFF;
                        int y = (scriptBytes[offset + 6 + 1] & 0xFF) << 8 | scriptBytes[offset + 6] & 0xFF;
                        actorDx[part] = divideFixed((x << 8) - partSecondary[part].worldX, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y << 8) - partSecondary[part].worldY, (nx - wait) << 8);
                    }
                    break;
                }
            }
        } else if ((partFlags[part] & 1) != 0) {
            switch (partType[part]) {
            case 1:
                if (!skipMove) {
                    // The owner is placed one step away from the current view centre of layer 0
                    // each tick, not added to its own previous position.
                    cameraActor.owner.worldX = (SoundPlayer2.levelSize[0][12] << 8) + ((screenWidth >> 1) << 8) + actorDx[part];
                    cameraActor.owner.worldY = (SoundPlayer2.getScrollY(0) << 8) + ((screenHeight >> 1) << 8) + actorDy[part];
                }
                PlayerStats.updateAll();
                redrawNeeded = true;
                break;

            case 2:
                if (actorSprites[part].kind == 16)
                    clearSolidArea(actorSprites[part]);
                actorSprites[part].worldX += actorDx[part];
                actorSprites[part].worldY += actorDy[part];
                PlayerStats.fixActorOrder(actorSprites[part]);
                if (actorSprites[part].kind == 16)
                    markSolidArea(actorSprites[part]);
                break;

            case 3:
                partSecondary[part].worldX += actorDx[part];
                partSecondary[part].worldY += actorDy[part];
                break;
            }
        }

        return false;
    }

    /* Выполняет скрипты текущей группы. Возвращает true, если все завершились. */
    private static boolean processScripts() {
        boolean completed = true;
        // Camera steps call updateAll and set this. Otherwise updateAll runs once at the end, so
        // sprites are refreshed exactly once per call either way.
        redrawNeeded = false;

        if (actionQueued) {
            while (true) {
                boolean allDone = true;
                for (int i = 0; i < groupCount; i++)
                    if (!stepScript(groupStart + i))
                        allDone = false;
                // With actionQueued set and currentScreen not 2, an unfinished pass leaves completed
                // true, so updateActiveGroup releases the group anyway. With currentScreen 2 the whole group
                // is stepped again within this call until every script ends or actionQueued
                // clears.
                if (!allDone && actionQueued) {
                    // При currentScreen == 2 шаги повторяются до завершения группы
                    if (currentScreen == 2)
                        continue;
                    break;
                }
                completed = allDone;
                break;
            }
        } else {
            for (int i = 0; i < groupCount; i++)
                completed &= stepScript(groupStart + i);
        }

        if (!redrawNeeded)
            PlayerStats.updateAll();

        return completed;
    }

    /* Возвращает коды команд следующего шага скрипта, если он наступит на следующем тике. */
    private static int[] readScriptArgs(int part) {
        // Returns null when there is no script table, part is -1, the script has ended, the block
        // is not due on the next tick, or the block has no commands.
        if (partScriptStart != null && part != -1 && partScriptStart[part] != -1) {
            int end = (scriptBytes[partScriptStart[part] + 1] & 0xFF) << 8
                    | scriptBytes[partScriptStart[part]] & 0xFF;
            if (partTick[part] + 1 != end)
                return null;

            int offset = partScriptStart[part] + 2;
            int count;
            if ((count = scriptBytes[offset++] & 0xFF) < 1)
                return null;

            int[] args = new int[count];
            for (int i = 0; i < count; i++)
                args[i] = scriptBytes[offset++] & 0xFF;

            return args;
        }
        return null;
    }

    /* Выполняет скрипты активных частей вне текущей группы; завершённые перезапускает или освобождает. */
    private static void stepOtherParts() {
        for (int i = 0; i < partCount; i++) {
            // Group members are stepped by processScripts, so stepping them here too would advance
            // them twice per frame.
            if (!partActive[i] || i >= groupStart && i < groupStart + groupCount)
                continue;

            boolean stopped = stepScript(i);
            if (stopped) {
                // Flag bit 2 restarts a finished script, otherwise the part is released.
                if ((partFlags[i] & 2) != 0)
                    initPart(i, true);
                else
                    releasePart(i);
            }
        }
    }

    /* Обновляет состояние кадра. */
    private static void updateActiveGroup() {
        // When this branch runs, the group's scripts are not stepped this frame.
        if (forceAll && isActionHeld(18)) {
            releaseGroup();
            startGroupById(pendingCount, false);
        } else if (processScripts()) {
            releaseGroup();
        }
    }
	// ---- Script commands, scenes and the name panel

	/**
	 * Runs a script command. The meaning of arg1, arg2, arg3 and arg4 depends on cmd, and
	 * unknown commands are ignored.
	 */
	static void dispatchCommand(int cmd, int arg1, int arg2, int arg3, int arg4)
	{
		switch (cmd)
		{
			// These commands go straight to the actor whose id is arg1, with cmd as the action.
			case 10:
			case 11:
			case 12:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				applyToActor(arg1, cmd, -1, -1);
				break;
			case 100:
				if ((arg1 == 0))
				{
					startGroupById(arg2, false);
					return;
				}
				if ((arg1 == 1))
				{
					restartGroupById(arg2, false);
					return;
				}
				if ((arg1 == 2))
				{
					restartGroupById(arg2, true);
					return;
				}
				// Codes of 1000 and above carry a step in the low three digits, so 1007 sets
				// PROGRESS_NEW to 7. Codes 3 to 999 do nothing.
				if ((arg1 >= 1000))
				{
					pendingCount = (arg1 % 1000);
					startGroupById(arg2, true);
					return;
				}
				break;
			case 101:
				applyGroupState(arg1, arg2);
				return;
			case 102:
				clearGroupFlagsById(arg1);
				return;
			case 103:
				actionQueued = false;
				if ((arg1 == -1))
					currentText = " ";
				else if ((arg1 != -2))
				{
					// normal message path
					currentText = lookupTitle(arg1);
					currentText = formatText(currentText);
					textX = 6;
					textAreaWidth = 158;
				}
				// 0 means the last target, falling back to the default one
				if ((arg2 == 0))
				{
					// The stored target is used once and then reset to -1, so the next 0 falls
					// back to target 0.
					if ((PlayerStats.lastTarget == -1))
						PlayerStats.lastTarget = 0;
					arg2 = PlayerStats.lastTarget;
					PlayerStats.lastTarget = -1;
				}
				if ((arg2 == -2))
					speakingActorId = player.id;
				else
					speakingActorId = arg2;

				selectedActor = PlayerStats.findActorIn(arg2, 1);
				if ((selectedActor != null))
				{
					setScreen(1);
					animators[4].setAnimation(animTable[menuState][selectedActor.getSpawnCount()], 1);
					if ((arg4 != -1))
					{
						selectedActor.gfxState.setAnimation(arg4, -1);
						return;
					}
				}
				break;
			case 104:
				return;
			case 105:
				return;
			case 106:
				return;
			case 108:
			{
				int index;
				// A negative entry means there is no track for this id, and nothing is stopped.
				if (((index = TRACK_IDS[arg1]) >= 0))
				{
					stopAllSounds();
					if ((arg2 == 1))
					{
						playMusic(index, false);
						return;
					}
					playEffect(index);
					return;
				}
				break;
			}
			case 109:
				return;
			case 110:
				return;
			case 111:
				return;
			case 113:
				return;
			case 115:
			{
				PlayerStats act;
				// Type 4 stores params 10 and 11 and picks state 1 when arg4 is 0, otherwise
				// state 2. Type 15 stores params 5 and 6 and queues event 6.
				if ((act = PlayerStats.findActorIn(arg1, 1)) != null && act.kind == 4)
				{
					act.params[10] = arg2;
					act.params[11] = arg3;
					if ((arg4 == 0))
					{
						act.setAction(1);
					}
					else
					{
						act.setAction(2);
					}
					act.params[15] = -1;
					return;
				}
				if ((act != null && act.kind == 15))
				{
					act.params[5] = arg2;
					act.params[6] = arg3;
					PlayerStats.moveStep(6, act);
					return;
				}
				break;
			}
			case 116:
				// When bindId fails, an unknown id is loaded as a sprite. Types 3 and 5 are
				// triggered, and other types are ignored.
				if ((!bindId(arg1, false)))
				{
					PlayerStats ss;
					if (((ss = PlayerStats.findActor(arg1)) == null))
					{
						startGroupById(arg1, false);
						return;
					}
					if ((ss.kind == 3))
					{
						ss.triggerSelected();
						return;
					}
					if ((ss.kind == 5))
					{
						ss.triggerConditional();
						return;
					}
				}
				break;
			case 117:
				raiseProgress(arg1);
				return;
			case 118:
				PlayerStats.addTable(arg1);
				return;
			case 119:
				PlayerStats.removeTable(arg1);
				return;
			case 120:
				// No more experience is granted once it reaches the last threshold, index 19.
				if ((PlayerStats.currentValue >= PlayerStats.tierValues[19]))
				{
					return;
				}
				goalRaised = true;
				PlayerStats.goalValue = (PlayerStats.currentValue + arg1);
				return;
			case 121:
			{
				PlayerStats gate;
				// Ids for this command are offset by 10000.
				if ((gate = PlayerStats.findActor(arg1 + 10000)) != null)
				{
					// params[6] is 1 when opening and 0 when closing.
					gate.params[6] = ((arg2 == 0) ? 1 : 0);
					if ((arg2 == 0))
					{
						gate.startOpening();
						return;
					}
					gate.startClosing();
					gate.params[5] = 0;
					markSolidArea(gate);
					return;
				}
				break;
			}
			case 125:
				// Only 0 disables, and any other value enables.
				if ((arg1 == 0))
				{
					PlayerStats.disabled = true;
					return;
				}
				PlayerStats.disabled = false;
				return;
			default:
				break;
		}
	}

	private static void updateCooldown()
	{
		// Count down; once finished, go back to the main screen
		cooldown--;
		if ((cooldown <= 0))
		{
			cooldown = 0;
			PlayerStats.updateAll();
			// COOLDOWN is checked again after updateAll. If that update raised it, the switch back
			// to screen 0 waits.
			if (((cooldown <= 0)) && ((!keepLoaded)))
			{
				setScreen(0);
				// A camera with no target, id -1, follows the player again.
				if ((cameraActor.owner.id == -1))
				{
					cameraActor.setOwner(player);
				}
			}
		}
	}

	private static void applyToActor(int id, int action, int param1, int param2)
	{
		PlayerStats act;
		if ((act = PlayerStats.findActor(id)) != null)
		{
			act.handleEvent(action, param1);
		}
	}

	private static void resetScene()
	{
		setScene(0);
		resetBubbles();
	}

	/**
	 * Screen types 2 to 4 need mainScene to be set. Types 2 to 5 centre their panels at (88,
	 * 104), half the screen size.
	 */
	private static void setScene(int screen)
	{
		sceneType = screen;
		if (((sceneType == 0)))
		{
			if ((cameraActor != null))
				PlayerStats.setCameraRect(0, 0, 0, 30);
			PlayerStats.stopCountdown();
			activeActor = null;
			previousActor = null;
			namePanelState = 0;
			if ((mainScene != null))
				mainScene.markerShown = true;
		}
		else if (((sceneType == 1)))
		{
			PlayerStats.stopCountdown();
			barStyle = 0;
			useColorRamp = false;
			activeActor = null;
			previousActor = null;
			namePanelState = 0;
			switch (loadPhase)
			{
				case 1:
				case 3:
				case 4:
					animators[0].setAnimation(8 + stageOffsets[currentState], 1);
					break;
				default:
					break;
			}
		}
		else if (((sceneType == 2)))
		{
			PlayerStats.setCameraRect(0, 0, 0, 30);
			animators[5].x = (screenWidth >> 1);
			animators[5].y = (screenHeight >> 1);
			animators[6].x = (screenWidth >> 1);
			animators[6].y = (screenHeight >> 1);
			animators[3].x = (screenWidth >> 1);
			animators[3].y = (screenHeight >> 1);
			barStyle = 1;
			useColorRamp = false;
			mainScene.markerShown = false;
		}
		else if ((sceneType == 3))
		{
			PlayerStats.stopCountdown();
			PlayerStats.setCameraRect(0, 0, 0, 30);
			animators[5].x = (screenWidth >> 1);
			animators[5].y = (screenHeight >> 1);
			animators[6].x = (screenWidth >> 1);
			animators[6].y = (screenHeight >> 1);
			namePanelState = 0;
			barStyle = 1;
			useColorRamp = false;
			mainScene.markerShown = true;
		}
		else if ((sceneType == 4))
		{
			PlayerStats.setCameraRect(0, 0, 0, 30);
			animators[7].x = (screenWidth >> 1);
			animators[7].y = (screenHeight >> 1);
			animators[8].x = (screenWidth >> 1);
			animators[8].y = (screenHeight >> 1);
			PlayerStats.stopCountdown();
			activeActor = null;
			previousActor = null;
			namePanelState = 0;
			barStyle = 2;
			useColorRamp = true;
			mainScene.markerShown = true;
		}
		else if (((sceneType == 5)))
		{
			animators[7].x = (screenWidth >> 1);
			animators[7].y = (screenHeight >> 1);
			animators[8].x = (screenWidth >> 1);
			animators[8].y = (screenHeight >> 1);
			activeActor = null;
			previousActor = null;
			namePanelState = 0;
			barStyle = 2;
			useColorRamp = true;
		}
		// Each style uses 23 layout entries, so style 2 reads x, y and span from entries 46, 47
		// and 48. Screen 0 leaves the bar geometry untouched.
		if ((sceneType != 0))
		{
			barX = BAR_LAYOUT[23 * barStyle + 0];
			barY = BAR_LAYOUT[23 * barStyle + 1];
			barWidth = BAR_LAYOUT[23 * barStyle + 2];
		}
	}

	private static void updateScene()
	{
		int menuAndLevelSolved;
		if ((sceneType != 0))
		{
			if ((sceneType == 1))
			{
				loadProgress = loadStep;
				loadTotal = loadStepCount;
			}
			else if (((sceneType == 2)))
			{
				selectActor();
				updateScroll();
				updateBubbles();
				if ((activeActor != null))
				{
					animators[2].update(frameDelta);
				}
				if ((namePanelState != 0))
				{
					animators[3].update(frameDelta);
				}
				// progress within the current level
				menuAndLevelSolved = (PlayerStats.tierIndex == 0) ? 0 : PlayerStats.tierValues[PlayerStats.tierIndex - 1];
				loadProgress = PlayerStats.currentValue - menuAndLevelSolved;
				loadTotal = PlayerStats.tierValues[PlayerStats.tierIndex] - menuAndLevelSolved;
				animators[10].update(frameDelta);
				if ((hintText != null) && (!overlaysHidden) && (!hintScrolledOff))
				{
					updateHint();
				}
			}
			else
			{
				if (((sceneType == 3)))
				{
					updateScroll();
					if ((activeActor != null))
					{
						animators[2].update(frameDelta);
					}
					if ((namePanelState != 0))
					{
						animators[3].update(frameDelta);
					}
					menuAndLevelSolved = (PlayerStats.tierIndex == 0) ? 0 : PlayerStats.tierValues[PlayerStats.tierIndex - 1];
					loadProgress = PlayerStats.currentValue - menuAndLevelSolved;
					loadTotal = PlayerStats.tierValues[PlayerStats.tierIndex] - menuAndLevelSolved;
					// Unlike screen 2, this ignores hintScrolledOff.
					if ((hintText != null) && (!overlaysHidden))
					{
						updateHint();
					}
				}
				else
				{
					if (((sceneType == 4)) || ((sceneType == 5)))
					{
						loadProgress = PlayerStats.scoreShown;
						loadTotal = PlayerStats.scoreMax;
						PlayerStats.stepBonusDisplay();
					}
				}
			}
		}
	}

	private static void drawScene()
	{
		if (((sceneType == 0)) && ((!sceneAlwaysDrawn)))
			return;
		if ((sceneType == 1))
		{
			drawBars();
			return;
		}
		if ((sceneType == 2))
		{
			if ((overlaysHidden == false))
			{
				if ((activeActor != null))
				{
					if ((activeActor.kind == 4))
					{
						int tip = 62;
						// The tip sits 62 above the actor, or 35 above for animations 63 and 64.
						if ((activeActor.gfxState.animation == 63) || (activeActor.gfxState.animation == 64))
							tip = 35;
						animators[2].x = activeActor.screenX;
						animators[2].y = activeActor.screenY - tip;
					}
					else if ((activeActor.kind == 55))
					{
						int x = roundToPixel(activeActor.worldX) - SoundPlayer2.levelSize[0][12] + (activeActor.params[3] >> 1);
						int y = roundToPixel(activeActor.worldY) - SoundPlayer2.getScrollY(0) - 20;
						animators[2].x = x;
						animators[2].y = y;
					}
					else if (((activeActor.kind == 16) || (activeActor.kind == 17) || (activeActor.kind == 26)))
					{
						animators[2].x = activeActor.screenX;
						animators[2].y = activeActor.screenY - 20;
						animators[2].draw();
					}
				}
				if ((namePanelState != 0))
				{
					sprites[9].drawFrame(screenGraphics, 139, namePanelX, 190, 0, 0, 0);
					screenGraphics.setColor(0);
					fillRect(screenGraphics, namePanelX, 180, screenWidth - namePanelX, 20);
					screenGraphics.setColor(16777215);
					fillRect(screenGraphics, namePanelX, 181, screenWidth - namePanelX, 18);
					drawText(2, 0, namePanelText, namePanelX, 190, 6);
				}
				// The clip is saved, narrowed to the top 176x104 for the bubbles, and then
				// restored.
				int clipX = screenGraphics.getClipX();
				int clipY = screenGraphics.getClipY();
				int clipWidth = screenGraphics.getClipWidth();
				int clipHeight = screenGraphics.getClipHeight();
				setClipRect(screenGraphics, 0, 0, 176, 104);
				drawBubbles();
				setClipRect(screenGraphics, clipX, clipY, clipWidth, clipHeight);
				if ((hintText != null))
				{
					drawHeader();
				}
			}
			int panelX = animators[5].x;
			int panelY = animators[5].y + 13 + 7;
			animators[5].sprite.drawFrame(screenGraphics, 67, panelX, panelY, 0, 0, 0);

			drawCounter(drawBars(), panelY);

			player.tickCountdown();
			return;
		}
		if (((sceneType == 3)))
		{
			int panelX = animators[5].x;
			int panelY = animators[5].y + 13 + 7;
			animators[5].sprite.drawFrame(screenGraphics, 67, panelX, panelY, 0, 0, 0);
			drawCounter(drawBars(), panelY);
			if ((hintText != null) && (!overlaysHidden))
			{
				drawHeader();
				return;
			}
		}
		else if (((sceneType == 4)) || ((sceneType == 5)))
		{
			int panelX = animators[7].x;
			int panelY = animators[7].y + 13;
			// Fill ratios are in 1/256 units before roundToPixel, and loadTotal must be nonzero. A
			// target of 50 of 200 gives 64, and times a span of 80 gives 5120.
			int i = roundToPixel((PlayerStats.bestScore << 8) / loadTotal * barWidth);

			animators[7].sprite.drawFrame(screenGraphics, 103, panelX, panelY, 0, 0, 0);
			animators[7].sprite.drawFrame(screenGraphics, 104, panelX, panelY, 0, 0, 0);
			animators[7].sprite.drawFrame(screenGraphics, 106, barX + i, panelY, 0, 0, 0);
			drawBars();
			int j = roundToPixel((loadProgress << 8) / loadTotal * barWidth);

			animators[7].sprite.drawFrame(screenGraphics, 105, barX + i, panelY, 0, 0, 0);
			animators[6].sprite.drawFrame(screenGraphics, 68, barX + j, panelY + 10, 0, 0, 0);
			if ((stageText != null))
				drawText(1, 0, stageText, screenWidth >> 1, 7, 3);
			if ((bonusTextTimer > 0))
			{
				bonusTextTimer -= frameDelta;
				// the text rises while the timer runs out
				int k = 65 - 55 * bonusTextTimer / 1500;
				// Drawing is skipped on the frame the count reaches zero.
				if ((bonusTextTimer > 0))
					drawText(3, 4, bonusText, (screenWidth >> 1), k, 17);
				fullRedraw = true;
				unusedRenderFlags &= ~0xde0;
			}
		}
	}


	/**
	 * Panel states: 0 hidden, 1 sliding out, 2 shown or resizing, 3 sliding in. namePanelX is
	 * the panel's left x, so its width is screenWidth - namePanelX.
	 */
	private static void updateScroll()
	{
		if ((namePanelState == 0))
		{
			namePanelText = null;
			return;
		}
		if ((namePanelState == 1))
		{
			// sliding out
			namePanelTime += frameDelta;
			// The step grows with elapsed time: it is (elapsed << 8) / 400 of the panel width, so
			// the slide speeds up. With width 60 and 100 elapsed that is 64 * 60 = 3840 before
			// roundToPixel. The slide ends after 400 or once past the screen edge.
			namePanelX += roundToPixel((namePanelTime << 8) / 400 * namePanelWidth);
			if ((namePanelTime > 400) || (namePanelX > screenWidth))
			{
				namePanelX = screenWidth;
				namePanelState = 0;
				return;
			}
		}
		else if ((namePanelState == 2))
		{
			// A lost target starts the slide-out, but this frame still runs the checks below with
			// the new state.
			if ((activeActor == null))
			{
				namePanelState = 1;
				namePanelTime = 0;
			}
			// A new width has been set but the resize has not started yet. The current visible
			// width is taken as the starting point, and the animation runs from the next frame.
			if (((namePanelWidth == namePanelStartWidth) && (namePanelX != screenWidth - namePanelWidth)))
			{
				namePanelStartWidth = screenWidth - namePanelWidth;
				return;
			}
			if ((namePanelWidth != namePanelStartWidth))
			{
				// resize towards the new width
				namePanelTime += frameDelta;
				// The resize covers the width difference over 100 elapsed, in the same 1/256 fixed
				// point as the slide.
				int dst = roundToPixel((namePanelTime << 8) / 100 * (namePanelWidth - namePanelStartWidth < 0 ? -(namePanelWidth - namePanelStartWidth) : namePanelWidth - namePanelStartWidth));
				if ((namePanelX > screenWidth - namePanelWidth))
				{
					namePanelX -= dst;
					if ((namePanelTime > 100) || (namePanelX < screenWidth - namePanelWidth))
					{
						namePanelX = screenWidth - namePanelWidth;
						namePanelStartWidth = namePanelWidth;
						return;
					}
				}
				else if ((namePanelX < screenWidth - namePanelWidth))
				{
					namePanelX += dst;
					if ((namePanelTime > 100) || (namePanelX > screenWidth - namePanelWidth))
					{
						namePanelX = screenWidth - namePanelWidth;
						namePanelStartWidth = namePanelWidth;
						return;
					}
				}
			}
			else if (((activeActor == null) || (activeActor.kind != 4)))
			{
				namePanelState = 1;
				namePanelTime = 0;
				return;
			}
		}
		else if ((namePanelState == 3))
		{
			// sliding in
			namePanelTime += frameDelta;
			namePanelX -= roundToPixel((namePanelTime << 8) / 400 * namePanelWidth);
			if ((namePanelTime > 400) || (namePanelX < screenWidth - namePanelWidth))
			{
				namePanelX = screenWidth - namePanelWidth;
				namePanelState = 2;
			}
		}
	}

	/**
	 * The eight neighbours are scanned in order, and the first eligible one becomes the target. A
	 * neighbour before maxNeighbour is skipped unless the kind at maxNeighbour is 56 or
	 * facesTarget passes.
	 */
	private static void selectActor()
	{
		int i;
		int type;
		PlayerStats safe;

		if ((player == null))
			return;
		if ((inputLock != 0) && (namePanelState != 0))
		{
			namePanelState = 1;
		}

		previousActor = activeActor;
		activeActor = null;
		for (i = 0; i < 8; i++)
		{
			if ((player.neighbours[i] != null))
			{
				type = PlayerStats.actorKindForIndex(i);
				safe = player.neighbours[i];
				switch (type)
				{
					case 4:
					{
						if ((namePanelState == 3 && activeActor != null && activeActor.kind == 4) || (i < PlayerStats.maxNeighbour && PlayerStats.actorKindForIndex(PlayerStats.maxNeighbour) != 56 && !PlayerStats.facesTarget(player, safe)))
							break;
						activeActor = safe;
						// If the target is the same as last frame, return early so the animation
						// and text are not restarted every frame.
						if ((previousActor != null) && (previousActor.id == activeActor.id) && (namePanelState == 2))
							return;
						animators[2].setAnimation(25, -1);
						animators[2].x = activeActor.screenX;
						animators[2].y = activeActor.screenY - 62;
						// The text id is 563 + state, plus 36 for states 14 to 33 when params[3]
						// is 1. State 20 gives 583, or 619.
						int textId = (563 + activeActor.nameIndex);
						if ((activeActor.nameIndex > 13) && (activeActor.nameIndex < 34) && (activeActor.params[3] == 1))
							textId += 36;
						namePanelText = formatText(getText(textId));
						sprites[2].setText(namePanelText, null);
						namePanelWidth = Sprite.textWidth + 2;
						namePanelTime = 0;
						// If the panel is sliding out, it resizes from its current width instead.
						// If it is hidden, it slides in from the right edge.
						if ((namePanelState == 1))
						{
							namePanelStartWidth = screenWidth - namePanelX;
							namePanelState = 2;
						}
						if ((namePanelState == 0))
						{
							namePanelState = 3;
							namePanelStartWidth = namePanelWidth;
							namePanelX = screenWidth;
						}
						return;
					}
					case 16:
					{
						if ((i < PlayerStats.maxNeighbour && PlayerStats.actorKindForIndex(PlayerStats.maxNeighbour) != 56 && !PlayerStats.facesTarget(player, safe)))
							break;
						activeActor = safe;
						if ((previousActor != null) && (previousActor.id == activeActor.id))
							return;
						animators[2].setAnimation(27, -1);
						if ((namePanelState == 2))
							namePanelState = 1;
						return;
					}
					case 17:
					{
						if ((i < PlayerStats.maxNeighbour && PlayerStats.actorKindForIndex(PlayerStats.maxNeighbour) != 56 && !PlayerStats.facesTarget(player, safe)))
							break;
						activeActor = safe;
						if ((previousActor != null) && (previousActor.id == activeActor.id))
							return;
						animators[2].setAnimation(27, -1);
						if ((namePanelState == 2))
							namePanelState = 1;
						return;
					}
					case 26:
					{
						activeActor = safe;
						if ((previousActor != null) && (previousActor.id == activeActor.id))
							return;
						animators[2].setAnimation(27, -1);
						if ((namePanelState == 2))
							namePanelState = 1;
						// Unlike the other kinds, this one breaks instead of returning, so a later
						// neighbour can still replace it.
						break;
					}
					case 55:
					{
						activeActor = safe;
						if ((previousActor != null) && (previousActor.id == activeActor.id))
							return;
						animators[2].setAnimation(27, -1);
						if ((namePanelState == 2))
							namePanelState = 1;
						return;
					}
					case 56:
					{
						activeActor = safe;
						if ((previousActor != null) && (previousActor.id == activeActor.id))
							return;
						resetBubbles();
						addBubble(0, activeActor.screenX + (activeActor.params[1] >> 1) + activeActor.params[6], activeActor.screenY + activeActor.params[7], activeActor.params[3], false);
						animators[3].setAnimation(43, -1);
						return;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Draws the fill as ten one-pixel rows, colour i taken from layout entries 3 to 12, and ramp
	 * entries 13 to 22 when blending. Returns the fill's right end x, which is barX when empty.
	 */
	private static int drawBars()
	{
		int i;
		int ratio;
		int w;
		if (((w = roundToPixel((ratio = (loadProgress << 8) / loadTotal) * barWidth)) > 0))
		{
			for (i = 0; i < 10; i++)
			{
				if ((!useColorRamp))
				{
					int j = BAR_LAYOUT[23 * barStyle + 3 + i];
					screenGraphics.setColor(j);
				}
				else
				{
					// blend the base colour towards the ramp colour by the fill ratio
					int gradient = interpolateColor(BAR_LAYOUT[23 * barStyle + 3 + i], BAR_LAYOUT[23 * barStyle + 13 + i], ratio, 1);
					screenGraphics.setColor(gradient);
				}

				fillRect(screenGraphics, barX, barY + i, w, 1);
			}
		}

		// Afterwards the clip always covers the whole screen.
		setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);


		return (barX + w);
	}

	/**
	 * The 8x6 array is allocated on first use and reused after that. Every row is then marked
	 * empty.
	 */
	private static void resetBubbles() {
		// If array not allocated yet, allocate once
	if (bubbles == null) {
		bubbles = new int[8][6];
	}

	// Reset each row
	for (int row = 0; row < 8; row++) {
			clearBubble(row);
		}
}

	/**
	 * Indexes outside 0 to 7 are ignored. An empty row holds -1 in fields 0, 1, 2 and 4, and 0 in
	 * fields 3 and 5.
	 */
	private static void clearBubble(int idx) {
		if (bubbles != null && idx >= 0 && idx < 8) {
			bubbles[idx][3] = 0;
			bubbles[idx][0] = -1;
			bubbles[idx][1] = -1;
			bubbles[idx][2] = -1;
			bubbles[idx][4] = -1;
			bubbles[idx][5] = 0;
		}
	}
	// ---- Bubbles, walk map, solid areas and codes

    private static void addBubble(int i, int x, int y, int index, boolean up) {
        bubbles[i][3] = 3; //initial state: expanding
        bubbles[i][0] = x;
        bubbles[i][1] = y;
        bubbles[i][2] = index;
        // Text indexes are 1-based, so index 1 reads text 1109.
        sprites[2].setText(getText(1109 + index - 1), null);
        // Full width is the sprite's frame width plus 8, read after the text is set.
        bubbles[i][4] = Sprite.textWidth + 8;
        bubbles[i][5] = 0;
        // Slot 0 holds the bubble's right edge, half the full width right of x. For a width of 48
        // and x = 100 it is 124.
        bubbles[i][0] += bubbles[i][4] >> 1;
        if (up) {
            bubbles[i][1] -= 30;
        }
    }

    private static void updateBubbles() {
        // Bubbles stay up only while the active actor is kind 56 or 22. Otherwise every visible
        // bubble starts fading.
        if (activeActor == null || (activeActor.kind != 56 && activeActor.kind != 22)) {
            markBubblesFading();
        }
        for (int i = 0; i < 8; i++) {
            // A text index of -1 marks an unused slot.
            if (bubbles[i][2] == -1) {
                continue;
            }
            if (activeActor != null) {
                if (activeActor.kind == 56) {
                    bubbles[i][0] =
                            activeActor.screenX + (activeActor.params[1] >> 1)
                                    + (bubbles[i][4] >> 1) + activeActor.params[6];
                    bubbles[i][1] = activeActor.screenY + activeActor.params[7] + 20;
                } else if (activeActor.kind == 22) {
                    int[] ds = directionToEntity(activeActor.worldX, activeActor.worldY, bubbles[i][2]);
                    bubbles[i][0] = activeActor.screenX + ds[0] + (bubbles[i][4] >> 1);
                    bubbles[i][1] = activeActor.screenY + ds[1] - 30;
                }
            }
            if (bubbles[i][3] == 0) {
                clearBubble(i);
            } else if (bubbles[i][3] == 1) {//fade out bubble
                // Fading stops at width 24 and the bubble is then hidden outright.
                if (bubbles[i][5] > 24) {
                    // Speed is 350/1024 pixels per delta unit. A frameDelta of 30 gives 10500 >>
                    // 10 = 10 pixels.
                    bubbles[i][5] -= (350 * frameDelta) >> 10;
                } else {
                    bubbles[i][3] = 0;
                }
            } else if (bubbles[i][3] == 2) {
                // fully shown: nothing to update
            } else if (bubbles[i][3] == 3) { //expand bubble
                animators[3].setAnimation(43, -1);
                // Overshoot is clamped to the full width before the state becomes shown.
                if (bubbles[i][5] >= bubbles[i][4]) {
                    bubbles[i][5] = bubbles[i][4];
                    bubbles[i][3] = 2;
                } else {
                    bubbles[i][5] += (350 * frameDelta) >> 10;
                }
            }
        }
    }

    private static void markBubblesFading() {
        for (int i = 0; i < 8; i++) {
            // Hidden bubbles stay hidden, and fading ones keep their current width.
            if (bubbles[i][3] != 0 && bubbles[i][3] != 1) {
                bubbles[i][3] = 1;
            }
        }
    }

    private static void drawBubbles() {
        if (currentScreen != 0) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            if (bubbles[i][3] != 0) {
                // These clamps are written back into the slot, keeping the left edge at least 6
                // pixels in from the left and the right edge inside the screen.
                if (bubbles[i][0] < bubbles[i][5]) {
                    bubbles[i][0] = bubbles[i][5] + 6;
                }
                if (bubbles[i][0] > screenWidth) {
                    bubbles[i][0] = screenWidth - 6;
                }
                sprites[9].drawFrame(screenGraphics, 139, bubbles[i][0] - bubbles[i][5], bubbles[i][1], 0, 0, 0);
                screenGraphics.setColor(0x000000);
                // The black box is 20 tall and the white one 18 tall, leaving a 1-pixel border
                // above and below.
                fillRect(screenGraphics, bubbles[i][0] - bubbles[i][5], bubbles[i][1] - 10, bubbles[i][5], 20);
                screenGraphics.setColor(0xffffff);
                fillRect(screenGraphics, bubbles[i][0] - bubbles[i][5], bubbles[i][1] - 9, bubbles[i][5], 18);
                sprites[9].drawFrame(screenGraphics, 149, bubbles[i][0], bubbles[i][1], 0, 0, 0);
            }
            // Text appears only once the bubble is fully expanded.
            if (bubbles[i][3] == 2) {
                drawText(2, 0, getText(1109 + bubbles[i][2] - 1),
                        bubbles[i][0] - 4, bubbles[i][1], 10);
            }
        }
    }

    private static int[] directionToEntity(int x1, int y1, int typeIndex) {
        int[] offset = new int[2];
        int x2 = 0;
        int y2 = 0;

        //getting target coordinates
        PlayerStats actor = PlayerStats.actorLists[1];
        // The loop does not stop at a match, so the last matching actor wins. With no match the
        // target stays at (0, 0).
        while (actor != null) {
            if (actor.kind != 56) {
                actor = actor.nextActor;
                continue;
            }
            if (actor.params[3] != typeIndex) {
                actor = actor.nextActor;
                continue;
            }
            x2 = actor.worldX;
            y2 = actor.worldY;
            actor = actor.nextActor;
        }

        // Precondition: the target must not sit exactly at (x1, y1), because the divisor |dx|+|dy|
        // would then be zero.
        int dx = (x2 - x1);
        int dy = (y2 - y1);
        // Offsets lie on a diamond with an x radius of 40 and a y radius of 60. For dx = 30, dy =
        // -10 the sum is 40, giving (30, -15).
        offset[0] = dx * 40 / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
        offset[1] = dy * 60 / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));

        return offset;
    }

    private static void drawCounter(int x, int y) {
        int markerX = Math.max(x, 12);
        animators[6].sprite.drawFrame(screenGraphics, 68, markerX + 0, y, 0, 0, 0);

        // The counter marker is attached only once per mode change, while slot 22 has no sprite.
        if (PlayerStats.currentValue != PlayerStats.goalValue && animators[22].sprite == null) {
            animators[22].setSprite(sprites[9]);
            animators[22].setAnimation(64, 1);
            animators[22].x = markerX;
            animators[22].y = barY + 5;
        }
        int count = PlayerStats.tierIndex;
        // At currentScreen 9 the shown count is one higher than tierIndex.
        if (currentScreen == 9) {
            count++;
        }
        sprites[3].setPalette(0);
        sprites[3].drawText(screenGraphics, count + "", screenWidth - 5, 9, 17, true);

        if (currentScreen == 9) {
            return;
        }
    }

    private static void buildNibbles(byte[] rawBlob) {
        // Two nibbles per byte, high nibble first. A byte 0xA5 gives 10 then 5, and the & 0xf
        // drops the sign bits of negative bytes.
        nibbles = new int[rawBlob.length << 1];
        int offset = 0;
        for (int i = 0; i < rawBlob.length; i++) {
            nibbles[offset++] = ((rawBlob[i] >> 4) & 0xf);
            nibbles[offset++] = (rawBlob[i] & 0xf);
        }
    }

    private static void buildWalkMap() {
        int mapWidth = SoundPlayer2.levelSize[0][2];
        int mapHeight = SoundPlayer2.levelSize[0][3];
        // The array is sized (h+1)*(w+1) but indexed y*w+x, so it has slack beyond the last tile.
        Game.walkMap = new byte[(mapHeight + 1) * (mapWidth + 1)];

        //initialize
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                int flag;
                if ((flag = SoundPlayer2.
                        getTileAt(0, x, y)) >= 0xff) {
                    // Tile ids of 0xff and above carry no collision flags. Any lower id must have
                    // an entry in nibbles.
                    Game.walkMap[y * mapWidth + x] = 0;
                } else {
                    Game.walkMap[y * mapWidth + x] = (flag >= 0xffff) ? 0
                            : mapTileCode(nibbles[flag]);
                }
            }
        }
        // collisionMap is the same array as walkMap, so every later collision write also
        // changes walkMap.
        collisionMap = walkMap;
    }

    // maps a tile's nibble code to its collision flags
    private static byte mapTileCode(int value) {
        switch (value) {
            case 0:
                return 0;
            case 4:
            case 5:
                return 8;
            case 8:
                return 9;
            case 12:
            case 13:
                return 1;
            default:
                return 0;
        }
    }

    static boolean isBlocked(int x, int y) {
        // With the map disabled nothing blocks.
        if (mapDisabled) {
            return false;
        }
        // Coordinates are in tiles. Row 0, column 0 and everything past the map edges count as
        // blocked.
        if (x <= 0 || x >= SoundPlayer2.levelSize[0][2]
                || y <= 0 || y >= SoundPlayer2.levelSize[0][3]) {
            return true;
        }
        if (!(x < SoundPlayer2.levelSize[0][2] && x >= 0
                && y < SoundPlayer2.levelSize[0][3] && y >= 0)) {
            return false;
        }
        int index = (x + (SoundPlayer2.levelSize[0][2] * y));
        if ((collisionMap[index] & 7) != 0) {
            return true;
        }
        return false;
    }

    static void setWalkable(PlayerStats p, int state) {
        if (p == null) {
            return;
        }
        // Only kind-4 actors with params[8] == 1 change walkability.
        if (p.kind != 4 || p.params[8] != 1) {
            return;
        }
        // Pixel position to tile, with 12-pixel tiles.
        int predX = roundToPixel(p.worldX) / 12;
        int predY = roundToPixel(p.worldY) / 12;
        if (predX < 0 || predX >= SoundPlayer2.levelSize[0][2]
                || predY < 0 || predY >= SoundPlayer2.levelSize[0][3]) {
            return;
        }
        int index = (predX + (SoundPlayer2.levelSize[0][2] * predY));
        // State 0 sets bit 2 and state 1 clears it. Any other state is ignored.
        switch (state) {
            case 0:
                collisionMap[index] |= 2;
                break;
            case 1:
                collisionMap[index] &= -3;
                break;
        }
    }

    static void markSolidArea(PlayerStats actor) {
        if (actor == null) {
            return;
        }
        // Only kind 16 with nonzero params[1] or kind 17 with nonzero params[0] mark tiles.
        if ((actor.kind != 16 || actor.params[1] == 0)
                && (actor.kind != 17 || actor.params[0] == 0)) {
            return;
        }
        switch (actor.kind) {
            case 16:
                if (actor.sortPriority != 100) {
                    return;
                }
                (actor.gfxState).sprite.getBounds(clipRect, actor.params[0], 0, 0 - actor.params[4], 0);
                break;
            case 17:
                (actor.gfxState).sprite.getBounds(clipRect, actor.gfxState.frameIndex(), 0, 0, 0);
                break;
            case 6:
                clipRect[0] = actor.worldX;
                clipRect[1] = actor.worldY;
                clipRect[2] = actor.worldX + 10;
                clipRect[3] = actor.worldY + 15;
                break;
        }
        int x1 = clipRect[0];
        int y1 = clipRect[1];
        int x2 = clipRect[2];
        int y2 = clipRect[3];
        // An empty or inverted box marks nothing.
        if (x2 - x1 <= 0 || y2 - y1 <= 0) {
            return;
        }
        int firstCol = (roundToPixel(actor.worldX) + x1) / 12;
        // The top row of the box is skipped. For a pixel y of 100 and y1 = -20, row 80/12 = 6
        // becomes 7.
        int firstRow = (roundToPixel(actor.worldY) + y1) / 12 + 1;
        int lastCol = (roundToPixel(actor.worldX) + x2) / 12;
        int lastRow = (roundToPixel(actor.worldY) + y2) / 12;

        for (int i = firstCol, cols = (lastCol - firstCol + 1); i < firstCol + cols; i++) {
            for (int j = firstRow, rows = (lastRow - firstRow + 1); j < firstRow + rows; j++) {
                // Tiles outside the map are skipped rather than clamped.
                if (i + 0 < 0 || j + 0 < 0
                        || i >= SoundPlayer2.levelSize[0][2] || j >= SoundPlayer2.levelSize[0][3]) {
                    continue;
                }
                int index;
                collisionMap[index = (i + (SoundPlayer2.levelSize[0][2] * j))] |= 4;
            }
        }
    }

    static void clearSolidArea(PlayerStats actor) {
        if (actor == null) {
            return;
        }
        switch (actor.kind) {
            case 16:
                if (actor.sortPriority != 100) {
                    return;
                }
                (actor.gfxState).sprite.getBounds(clipRect, actor.params[0], 0, 0 - actor.params[4], 0);
                break;
            case 6:
                clipRect[0] = actor.worldX;
                clipRect[1] = actor.worldY;
                clipRect[2] = actor.worldX + 10;
                clipRect[3] = actor.worldY + 15;
                break;
            case 17:
                (actor.gfxState).sprite.getBounds(clipRect, actor.gfxState.frameIndex(), 0, 0, 0);
                break;
            default:
                return;
        }
        int x1 = clipRect[0];
        int y1 = clipRect[1];
        int x2 = clipRect[2];
        int y2 = clipRect[3];
        if (x2 - x1 <= 0 || y2 - y1 <= 0) {
            return;
        }
        int firstCol = (roundToPixel(actor.worldX) + x1) / 12;
        int firstRow = (roundToPixel(actor.worldY) + y1) / 12 + 1;
        int lastCol = (roundToPixel(actor.worldX) + x2) / 12;
        int lastRow = (roundToPixel(actor.worldY) + y2) / 12;
        for (int i = firstCol, cols = (lastCol - firstCol + 1); i < firstCol + cols; i++) {
            for (int j = firstRow, rows = (lastRow - firstRow + 1); j < firstRow + rows; j++) {
                if (i + 0 < 0 || j + 0 < 0
                        || i >= SoundPlayer2.levelSize[0][2] || j >= SoundPlayer2.levelSize[0][3]) {
                    continue;
                }
                int index;
                collisionMap[index = (i + (SoundPlayer2.levelSize[0][2] * j))] &= -5;
            }
        }
    }

    public static boolean drawTilesInRect(int[] holdRect, boolean isHigher) {
        return drawTilesInArea(holdRect[0], holdRect[1], holdRect[2], holdRect[3], isHigher);
    }

    private static boolean drawTilesInArea(int x0, int y0, int x1, int y1, boolean isHigher) {
        int offsetX = SoundPlayer2.levelSize[0][12];
        int offsetY = SoundPlayer2.getScrollY(0);
        // Screen pixels to tiles after adding the scroll offset, with 30 pixels removed from y.
        // For x0 = 50 and offsetX = 10 the tile is 60/12 = 5.
        x0 = (x0 + offsetX) / 12;
        y0 = (y0 + offsetY - 30) / 12;
        x1 = (x1 + offsetX) / 12;
        y1 = (y1 + offsetY - 30) / 12;
        x0 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, x0));
        y0 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, y0));
        x1 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, x1));
        y1 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, y1));

        int mapWidth = SoundPlayer2.levelSize[0][2];
        if (isHigher) {
            // narrow the area to the first kind-19 actor that overlaps it
            PlayerStats actor = PlayerStats.actorLists[1];
            while (actor != null) {
                if (actor.kind != 19) {
                    actor = actor.nextActor;
                    continue;
                }
                int actorX0 = (actor.screenX + offsetX) / 12;
                int actorY0 = (actor.screenY + offsetY - 30) / 12;
                int actorX1 = (actor.screenX + actor.params[0] + offsetX) / 12;
                int actorY1 = (actor.screenY + actor.params[1] + offsetY - 30) / 12;
                actorX0 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, actorX0));
                actorY0 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, actorY0));
                actorX1 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][2] - 1, actorX1));
                actorY1 = Math.max(0, Math.min(SoundPlayer2.levelSize[0][3] - 1, actorY1));
                // An actor is skipped if it misses the area or if the area reaches its last tile
                // row.
                if (x0 > actorX1 || x1 < actorX0
                 || y0 > actorY1 || y1 < actorY0
                 || y1 > actorY1 - 1) {
                    actor = actor.nextActor;
                    continue;
                }

                x0 = Math.max(x0, actorX0);
                x1 = Math.min(x1, actorX1);
                y0 = Math.max(y0, actorY0);
                y1 = Math.min(y1, actorY1);
                break;
            }
            // In the higher pass, no overlapping kind-19 actor means nothing is drawn.
            if (actor == null) {
                return false;
            }
        }
        boolean drawn = false;
        for (int y = y0; y <= y1; y++) {
            int index = x0 + y * mapWidth;
            for (int x = x0; x <= x1; x++, index++) {
                int dx = 0;
                int dy = 0;
                int flags;

                if (((flags = SoundPlayer2.
                        getTileFlags(0, x, y)) & (0x1/*FLIP_X*/)) != 0) {
                    // Flipped tiles are drawn one tile width (12 pixels) further along the flipped
                    // axis.
                    dx = 12;
                }
                if ((flags & (0x2/*FLIP_Y*/)) != 0) {
                    dy = 12;
                }
                if (index > collisionMap.length) {
                    return false;
                }
                // The normal pass redraws only tiles with bit 8. The higher pass redraws every
                // tile in the narrowed area.
                if (!((collisionMap[index] & (8)) != 0 || isHigher)) {
                    continue;
                }
                // The result reports only whether a tile in the bottom row was drawn.
                if (y == y1) {
                    drawn = true;
                }

                // A failing tile draw is ignored so the rest of the area still draws.
                try {
                    tileDrawer.
                            drawFrame(screenGraphics, SoundPlayer2.getTileAt(0, x, y), (x * 12 - offsetX) + dx, (y * 12 - offsetY + dy + 30), flags, 0, 0);
                } catch (Exception e) {
                }
            }
        }
        return drawn;
    }

    private static boolean checkCheatCodes() {
        int key;
        // -1 means no key. Progress advances on a match, resets on any other key and holds while
        // no key is pressed.
        if ((key = highestSetBit()) == cheatCode[cheatIndex]) {
            cheatIndex++;
            // Completion wraps the index to 0 and sets the low 24 flag bits.
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                achievementBits = 0xffffff;
                hintX = 0;
                hintText = "CHEATER! All Achievements unlocked!";
                return true;
            }
        } else if (key != -1) {
            cheatIndex = 0;
        }

        // The second sequence counts only when currentState is 6.
        if (key == secretCode[secretIndex]
                && currentState == 6) {
            secretIndex++;
            if (secretIndex == secretCode.length) {
                secretIndex = 0;
                // The code adds item 86, the conversations list, to the main menu once.
                if (!secretUnlocked) {
                    listItems[itemCount++] = 86;
                }
                secretUnlocked = true;
                return true;
            }
        } else if (key != -1) {
            secretIndex = 0;
        }
        // These toggles act on every key press, whatever the code progress.
        if (key == 7) {
            debugGrid = !debugGrid;
        }
        if (key == 9) {
            debugSprites = !debugSprites;
        }
        if (key == 13) {
            debugCollision = !debugCollision;
        }
        if (key == 17) {
            godMode = !godMode;
        }
        if (key == 16) {
            debugInfo = !debugInfo;
        }

        return false;
    }

    private static void resetCodeCounters() {
        entryCount = codeLength = 0;
    }

    static int readCurrentByte() {
        // Returns the byte as unsigned, 0 to 255.
        return scriptCode[scriptPos + 0] & 0xFF;
    }

    private static int scanCodeSize(byte[] buffer, int startOffset) {
        boolean running = true;

        int pos = startOffset;

        // Counters accumulate across calls. resetCodeCounters zeroes only entryCount and
        // codeLength, never conversationCount or hitBoxCount.
        while (running && pos < buffer.length) {
            int opcode = byteAt(buffer, pos) & 0xFF;
            pos++;

            // Opcodes below 101 end the scan, and pos steps back so the returned offset points at
            // that byte.
            if (opcode < 101) {
                running = false;
                pos--;
                break;
            }

            // An opcode-101 entry has two extra bytes before its length byte. It adds count raw bytes
            // and counts an entry, but adds nothing to codeLength.
            if (opcode == 101) {
                pos += 2;
            }

            int count = byteAt(buffer, pos) & 0xFF;
            pos++;

            switch (opcode) {
                case 101:
                    entryCount++;
                    pos += count;
                    break;
                case 129:
                    hitBoxCount++;
                    // Each record is an opcode byte, a count byte and count two-byte values. For
                    // example opcode 129 with count = 3 takes 2 + 6 = 8 bytes.
                    codeLength += (count * 2) + 2;
                    pos += count * 2;
                    break;
                case 154:
                    conversationCount++;
                    codeLength += (count * 2) + 2;
                    pos += count * 2;
                    break;
                default:
                    codeLength += (count * 2) + 2;
                    pos += count * 2;
                    break;
            }
        }
        return pos;
    }

    /**
     * Must run after scanCodeSize has sized entryCount and codeLength. It zeroes both afterwards,
     * and longStack has a fixed depth of 10.
     */
    private static void allocateCode() {
        scriptCode = new byte[codeLength];
        jumpTargets = new int[entryCount];
        blockCommandCounts = new byte[entryCount];
        blockIds = new int[entryCount];
        longStack = new long[10];
        // -1 means no entry is selected yet.
        stackTop = -1;
        resetCodeCounters();
    }

    private static void releaseCode() {
        scriptCode = null;
        jumpTargets = null;
        blockCommandCounts = null;
        longStack = null;
    }

    private static int scanCode(byte[] blob, int blobStart) {
        return readScript(blob, blobStart, null, false);
    }

    private static int scanCodeWithTable(byte[] buffer, int blobStart, int[] jumpTable) {
        return readScript(buffer, blobStart, jumpTable, true);
    }
	// ---- Entities, message windows, panels, dialog and rewards

    private static void setEntityState(int actorIndex, int state) {
        // A negative state is ignored. The param index depends on kind: 53 uses 3, 54 and 55 use
        // 2, and other kinds are untouched.
        if (actorIndex >= 0 && state >= 0) {
            switch (dynamicActors[actorIndex].kind) {
                case 53:
                    dynamicActors[actorIndex].params[3] = state;
                    return;
                case 54:
                    dynamicActors[actorIndex].params[2] = state;
                    return;
                case 55:
                    dynamicActors[actorIndex].params[2] = state;
                    break;
                default:
                    break;
            }
        }
    }

    private static void setEntityValue(int actorIndex, int value) {
        if (actorIndex >= 0) {
            switch (dynamicActors[actorIndex].kind) {
                case 53:
                    dynamicActors[actorIndex].params[0] = value;
                    return;
                case 54:
                    // For kind 54 a value of 1 finishes the actor instead of being stored.
                    if (value == 1) {
                        PlayerStats.armTimer(dynamicActors[actorIndex]);
                        return;
                    }
                    dynamicActors[actorIndex].params[0] = value;
                    return;
                case 55:
                    dynamicActors[actorIndex].params[0] = value;
                    return;
                case 56:
                    dynamicActors[actorIndex].params[0] = value;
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
            // always matches worldX/worldY. Kind 4 uses setWalkable for both steps.
            if (actor.kind == 4) {
                setWalkable(actor, 1);
            } else {
                clearSolidArea(actor);
            }
            // positions are stored in 8.8 fixed point
            actor.worldX = x << 8;
            actor.worldY = y << 8;
            if (actor.kind == 4) {
                setWalkable(actor, 0);
            } else {
                markSolidArea(actor);
            }
            PlayerStats.fixActorOrder(actor);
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
            messageWindows[focusWindow][2] = first;
            messageWindows[focusWindow][3] = second;
            messageWindows[focusWindow][5] = flags;
            refreshView();
            return;
        }
        // Any mode other than 1 only sets the flags column to 1.
        messageWindows[focusWindow][5] = 1;
    }

    private static void changeVariable(int index, int operation, int value) {
        int result = gameVariables[index];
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
        gameVariables[index] = result;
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

    private static void setPlayerEnabled(int id) {
        dispatchCommand(125, id, -1, -1, -1);
    }

    private static void addMessageWindow(int id, int focus, int firstA, int firstB, int firstArea, int flags,
            int secondA, int secondB, int secondArea, int thirdA, int thirdB, int thirdArea, int fourthA,
            int fourthB, int fourthArea, int fifthA, int fifthB, int fifthArea) {
        // At most two windows are open across three slots, so this loop always finds a free slot
        // while activeWindows matches the used slots.
        if (activeWindows >= 2) {
            return;
        }
        int slot;
        for (slot = 0; slot < 3 && messageWindows[slot][0] != -1; slot++) {}
        // a negative area means the current one
        if (firstArea < 0) {
            firstArea = currentBlock;
        }
        if (secondArea < 0) {
            secondArea = currentBlock;
        }
        if (thirdArea < 0) {
            thirdArea = currentBlock;
        }
        if (fourthArea < 0) {
            fourthArea = currentBlock;
        }
        if (fifthArea < 0) {
            fifthArea = currentBlock;
        }
        activeWindows++;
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
            if (focusWindow >= 0) {
                removeWindow(-1, focusWindow);
            }
            focusWindow = slot;
        }
        PlayerStats.swayTimer = 150;
        PlayerStats.swayDown = true;
        refreshView();
    }

    private static void closeWindow(int id) {
        removeWindow(id, -1);
    }

    private static void removeWindow(int id, int slot) {
        if (activeWindows > 0) {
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
            activeWindows--;
            messageWindows[slot][0] = -1;
            if (focusWindow == slot) {
                focusWindow = -1;
            }
        }
    }

    private static void clearMessageEntry(int id, int entry, int clear) {
        if (activeWindows > 0) {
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
                    PlayerStats.swayTimer = 150;
                    PlayerStats.swayDown = true;
                    refreshView();
                    return;
                }
            }
        }
    }

    static void changeLevel(int area, int entryX, int entryY, int level, int subArea, int subAreaStart) {
        PlayerStats.startX = entryX;
        PlayerStats.startY = entryY;
        levelEntered = false;
        areaChanged = false;
        subAreaActive = false;
        // While restarting is set, a level or sub-area change goes to state 2/6 instead.
        // Entry position and the three flags above are still reset.
        if (restarting && (level != -1 || subArea > 0)) {
            loadPhase = 2;
            targetState = 6;
            setState(4);
            return;
        }
        if (level != -1) {
            PlayerStats.clearAll();
            needsReload = true;
            if (area != -1) {
                currentBlock = area;
            }
            currentChapter = level;
            levelVisits++;
            // levelVisits never rests at 2: the second visit jumps straight to 3.
            if (levelVisits == 2) {
                levelVisits = 3;
            }
            resetLevelState();
            resetScene();
            maxProgress = 0;
            levelCounter = 0;
            levelEntered = true;
            areaChanged = true;
            updateProgress(false);
            PlayerStats.clearFollowers();
            PlayerStats.addTable(0);
            // Only one extra character is added, with bit 0 taking priority over bit 13 (0x2000),
            // then bit 3.
            if ((achievementBits & 1) == 1) {
                PlayerStats.addTable(4);
            } else if ((achievementBits & 0x2000) == 8192) {
                PlayerStats.addTable(5);
            } else if ((achievementBits & 8) == 8) {
                PlayerStats.addTable(2);
            }
            saveForLevelChange();
            loadPhase = 4;
            targetState = 15;
            setState(4);
            return;
        }
        if (subArea > 0) {
            levelVisits++;
            PlayerStats.clearAll();
            updateProgress(true);
            areaChanged = true;
            subAreaActive = true;
            subAreaId = subArea;
            subAreaEntry = subAreaStart;
            needsReload = true;
            resetScene();
            currentScreen = 0;
            setScreen(0);
            areaRedraw = true;
            currentBlock = area;
            switch (currentChapter) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Levels 11 to 15 map to chapters 0 to 4. Other levels keep the previous
                    // chapterIndex.
                    chapterIndex = currentChapter - 11;
                    break;
                default:
                    break;
            }
            saveForLevelChange();
            return;
        }
        if (currentBlock != area) {
            areaChanged = true;
            needsReload = true;
            currentBlock = area;
            areaRedraw = true;
            loadPhase = 4;
            targetState = 15;
            saveForLevelChange();
            setState(4);
            return;
        }
        // Reached only when the area is unchanged, with no level or sub-area change.
        if (currentBlock == area) {
            startTransition(0, 6);
        }
    }

    private static void setOutfit(int actorId, int outfit, int group, int variant, boolean unlockOnly) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null) {
            int slot = PlayerStats.remapState(actor.spriteIndex, outfit);
            int variantSlot = PlayerStats.remapDirection(group, variant);
            // unlockOnly only marks ownership and leaves the actor's look unchanged.
            if (unlockOnly) {
                PlayerStats.slotUsed[actor.spriteIndex][slot] = true;
                if (variantSlot != -1) {
                    PlayerStats.slotFlags[group][variantSlot] = true;
                    return;
                }
            } else if (actor.kind == 4) {
                actor.params[1] = slot;
                actor.secondIndex = group;
                if (variantSlot >= 0) {
                    actor.params[4] = variantSlot;
                    return;
                }
            } else if (actor.kind == 15) {
                actor.params[1] = slot;
                // Sprites are reapplied only when a refresh is pending, and both preview flags are
                // cleared afterwards.
                if (PlayerStats.secondaryMode) {
                    actor.gfxState.setSprite(PlayerStats.altSprites[actor.spriteIndex]);
                    PlayerStats.applyMoveAnim(actor.gfxState);
                    PlayerStats.moveStep(0, actor);
                }
                PlayerStats.altModeOn = false;
                PlayerStats.secondaryMode = false;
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
        if (PlayerStats.bitSet(flag) == 1) {
            return;
        }
        // The flag is a bit number: flag 3 sets bit 8. Its name text is 1224 + flag * 2, so 1230
        // for flag 3.
        achievementBits |= 1 << flag;
        hintText = formatText(new StringBuffer().append(getText(1267)).append(getText(1224 + flag * 2)).toString());
        hintX = 0;
    }

    private static void activateSwitch(int actorId) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null && actor.kind == 26) {
            collectObject(actor);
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
            hintShown = false;
            return;
        }
        hintShown = true;
        cameraTargetX = x << 8;
        cameraTargetY = y << 8;
    }

    private static void setSceneMode(int mode) {
        sceneMode = mode;
    }

    private static void playActorAnimation(int actorId, int animation) {
        PlayerStats actor;
        if ((actor = PlayerStats.findActor(actorId)) != null && actor.gfxState != null) {
            actor.gfxState.setAnimation(animation, 1);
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
        if ((actor = PlayerStats.findActor(actorId)) != null && actor.gfxState != null) {
            if (actor.gfxState.isFinished()) {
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
            // Without preview the actor must exist, since its spriteIndex is read directly.
            PlayerStats actor = PlayerStats.findActor(actorId);
            animators[19] = new SoundPlayer2(PlayerStats.altSprites[actor.spriteIndex], 153, 60);
            animators[19].setAnimation(animation, -1);
            loadPanelTexts(actor.secondIndex);
            panelActive = true;
            return;
        }
        setSoftKeys(-4, -1, false);
        panelY = 279;
    }

    private static boolean updateOutfitPanel() {
        return updatePanel(false);
    }

    private static boolean updatePanel(boolean preview) {
        if (!preview) {
            animators[19].update(frameDelta);
        }
        if (panelY != 93) {
            panelTime += frameDelta;
            // (panelTime << 8) / 800 is the elapsed part of 800 in 8.8 fixed point, and 186 is the
            // travel from -93 to 93. At panelTime 400 this gives 128 * 186 = 23808 before
            // roundToPixel.
            int step = roundToPixel((panelTime << 8) / 800 * 186);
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
        if ((isPressed(5) || isPressed(11)) && (panelY == 279 || panelY == 93)) {
            panelCounter++;
            if (panelCounter >= 2) {
                if (!preview) {
                    animators[19] = null;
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
        int halfLine = sprites[2].lineHeight >> 1;
        int category;
        // Category 13 reuses the texts of category 12.
        if ((category = preview ? id : actor.secondIndex) == 13) {
            category--;
        }
        sprites[9].drawFrame(screenGraphics, 150, 88, 110, 0, 0, 0);
        if (!preview) {
            animators[19].sprite.setPalette(PlayerStats.classifyCell(actor.spriteIndex, actor.params[1]));
            animators[19].sprite.paletteIndex = actor.params[1];
            animators[19].draw();
        }
        drawText(3, 0, getText(1128 + category * 7).replace(' ', '\n').toUpperCase(), 28, 24, 6);
        int y = 58;
        for (int row = 0; row < 7; row++) {
            // the first page shows rows 1-3, the second rows 4-6
            if ((panelCounter != 0 || row >= 1 && row <= 3) && (panelCounter != 1 || row >= 4 && row <= 6)) {
                String label = getText(1121 + row);
                sprites[2].setText(label, null);
                drawText(2, 4, label, 93, y, 17);
                int markerY = y + halfLine - 3 + 1;
                sprites[9].drawFrame(screenGraphics, 59, Math.max(35, 93 - (Sprite.textWidth >> 1) - 20), markerY, 0, 0, 0);
                sprites[9].drawFrame(screenGraphics, 59, Math.min(212, 93 + (Sprite.textWidth >> 1) + 20), markerY, 0, 0, 0);
                int textY = y + 17;
                // Row texts for a category sit at 1128 + category * 7 + row. For category 2, row 3
                // is text 1145.
                String description = getText(1128 + row + category * 7);
                // The shared palette is saved before setPalette(4) and restored after drawing, so
                // the colour change applies only to this text.
                try {
                    copyArray(Sprite.lineTable, 0, lineTableBackup, 0, 1000);
                } catch (Exception e) {}
                short[] lines = wrapText(sprites[2], description, 136, 85);
                sprites[2].setPalette(4);
                drawWrappedText(sprites[2], screenGraphics, description, lines, 93, textY, 0, 10, 17, -1, false);
                try {
                    copyArray(lineTableBackup, 0, Sprite.lineTable, 0, 1000);
                } catch (Exception e) {}
                sprites[2].setText(wrapText(sprites[2], description, 136), null);
                // The text height is rounded down to a multiple of 18 and one 18-pixel line is
                // added. A height of 40 advances y by 54.
                y = textY + (Sprite.textHeight / 18 * 18 + 18);
            }
        }
        // blinking prompt
        int promptFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
        sprites[9].drawFrame(screenGraphics, promptFrame, 160, 202, 0, 0, 0);
    }

    static void startDialog(int textId, int actorId, int first, int second) {
        // An actorId of -2 stands for the player.
        if (actorId == -2) {
            actorId = player.id;
        }
        dialogPhase = 3;
        textX = 6;
        textAreaWidth = 158;
        contentScrolls = false;
        dispatchCommand(103, textId, actorId, first, second);
    }

    private static boolean advanceDialog(int actorId, int animation) {
        if (actorId == -2) {
            actorId = player.id;
        }
        return stepDialog(actorId, animation, false);
    }

    private static boolean stepDialog(int actorId, int animation, boolean skipLookahead) {
        if (actorId == -2) {
            actorId = player.id;
        }
        if (!isPressed(5) && !isPressed(11)) {
            if (menuState == 0) {
                if (animation != -1) {
                    PlayerStats.findActor(actorId).gfxState.setAnimation(animation, -1);
                }
                return true;
            }
            if (menuState == 2) {
                return false;
            }
        } else {
            actionPressed = true;
            // A confirm press turns the page first. Only on the last page does it reach the
            // lookahead or the phase change.
            if (pageIndex != pageCount - 1) {
                pageIndex++;
                return false;
            }
            if (commandsLeft - 1 > 0 && !skipLookahead) {
                // peek at the next script command
                int next = scriptPos + (2 + (scriptCode[scriptPos + 1] << 1));
                int opcode;
                // When the next command is opcode 151, 160 or 164 and menuState is 2, this
                // returns true and leaves menuState at 2.
                if (((opcode = scriptCode[next + 0] & 0xff) == 151 || opcode == 160 || opcode == 164) && menuState == 2) {
                    if (animation != -1) {
                        PlayerStats.findActor(actorId).gfxState.setAnimation(animation, -1);
                    }
                    return true;
                }
            }
            if (menuState == 2) {
                playEffect(-1);
                menuState = 1;
                if (animation != -1) {
                    PlayerStats.findActor(actorId).gfxState.setAnimation(animation, -1);
                }
                return false;
            }
        }
        return false;
    }

    private static void startReward(int character) {
        playEffect(7);
        PlayerStats.addTable(character);
        PlayerStats.moveStep(0, player);
        PlayerStats.waitTimer = 500;
        rewardFade = 0;
        rewardShown = true;
        animators[0].setAnimation(16, 1);
        SoundPlayer2 anim = animators[0];
        anim.x = 88;
        anim.y = 48;
    }

    private static boolean updateReward() {
        // Multiplication binds before the shift: a frameDelta of 50 adds 5000 >> 10 = 4. About 100
        // is added per 1024 time units, capped at 100.
        rewardFade += frameDelta * 100 >> 10;
        if (rewardFade > 100) {
            rewardFade = 100;
        }
        // The animation is read before update, so a confirm press counts only if animation 16 was
        // already playing at the start of this frame and has finished.
        int current = animators[0].animation;
        if (animationReset) {
            animators[0].setAnimation(16, 1);
            SoundPlayer2 anim = animators[0];
            anim.x = 88;
            anim.y = 48;
        }
        animators[0].update(frameDelta);
        if (!isPressed(5) && !isPressed(11) || current != 16 || !animators[0].isFinished()) {
            return false;
        }
        // Even after confirmation the reward stays open until waitTimer has run out.
        if (PlayerStats.waitTimer <= 0) {
            rewardShown = false;
            return true;
        }
        return false;
    }

    private static void drawReward(int index) {
        animators[0].draw();
        if (animators[0].isFinished()) {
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
                copyArray(Sprite.lineTable, 0, lineTableBackup, 0, 1000);
            } catch (Exception e) {}
            String title = formatText(getText(base + index % 100 * 3)).toUpperCase();
            short[] titleLines = wrapText(sprites[3], title, 146, 85);
            sprites[3].setPalette(0);
            drawWrappedText(sprites[3], screenGraphics, title, titleLines, 88, 87, 0, 10, 17, -1, false);
            String body = formatText(getText(base + 1 + index % 100 * 3));
            short[] bodyLines = wrapText(sprites[2], body, 146, 85);
            sprites[2].setPalette(0);
            drawWrappedText(sprites[2], screenGraphics, body, bodyLines, 88, 120, 0, 10, 33, -1, false);
            try {
                copyArray(lineTableBackup, 0, Sprite.lineTable, 0, 1000);
            } catch (Exception e) {}
            // blinking prompt
            int promptFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
            sprites[9].drawFrame(screenGraphics, promptFrame, 150, 150, 0, 0, 0);
        }
    }

    private static void triggerEvent(int id) {
        dispatchCommand(100, 0, id, -1, -1);
    }

    private static boolean canOpenMenu() {
        // The menu is refused in state 2, or in state 1 when that was opened from state 2.
        if (currentScreen != 2 && (currentScreen != 1 || !openedFromScreen2)) {
            return true;
        }
        return false;
    }

    private static void openSelection(int kind, int value) {
        conversationIndex = kind;
        startSection = value;
        setScreen(7);
    }

    private static boolean isMenuAvailable() {
        // State 7, set by openSelection, or menuLocked makes the menu unavailable.
        if (currentScreen != 7 && !menuLocked) {
            return true;
        }
        return false;
    }

    private static void enableOption() {
        setMenuAllowed(1);
    }
	// ---- Message box, actor moves, dialog choices, intro and level scripts

   private static void openMessageBox(int mode) {
      // Skipped only when hintsOff, while showingResults is off, and with mode == 1. updateMessageBox and
      // drawMessageBox use the same test so all three stay in step.
      if (!hintsOff || showingResults || mode != 1) {
         animators[0].setAnimation(13, 1);
         animators[0].x = 88;
         animators[0].y = 93;
         if (showingResults) {
            animators[19] = new SoundPlayer2(PlayerStats.altSprites[player.spriteIndex], 136, 151);
            // The larger of the two answer counts picks which animation the results portrait
            // loops.
            if (bestAnswerCount > wrongAnswerCount) {
               animators[19].setAnimation(36, -1);
            } else {
               animators[19].setAnimation(24, -1);
            }
         }

         playEffect(11);
      }
   }

   private static boolean waitMessageBox() {
      return updateMessageBox(1);
   }

   private static boolean updateMessageBox(int mode) {
      if (hintsOff && !showingResults && mode == 1) {
         return true;
      } else {
         // The state is read before it may switch from 13 to 14. A confirm is therefore accepted
         // only after a whole frame spent in the looping state 14.
         int animState = animators[0].animation;
         if (isCancelPressed) {
            animators[0].setAnimation(13, 1);
         } else if (animState == 13 && animators[0].isFinished()) {
            animators[0].setAnimation(14, -1);
         }

         if (showingResults) {
            animators[19].update(frameDelta);
         }

         animators[0].update(frameDelta);
         if ((isPressed(5) || isPressed(11)) && animState == 14) {
            if (showingResults) {
               // Leaving the results drops its portrait and stops sounds. Both flags are then set
               // for the caller.
               animators[19] = null;
               stopAllSounds();
            }

            showingResults = false;
            fullRedraw = true;
            return true;
         } else {
            return false;
         }
      }
   }

   private static void drawMessage(int textId) {
      drawMessageBox(textId, 1);
   }

   private static void drawMessageBox(int textId, int mode) {
      if (hintsOff && !showingResults && mode == 1) {
         return;
      }

      animators[0].x = 88;
      animators[0].y = 93;
      animators[0].draw();
      if ((animators[0]).animation == 14) {
         Sprite font;
         String wrapped;
         int oldLineSpacing;
         // Text 955 always shows the plain message, even while showingResults is set.
         if (showingResults && textId != 955) {
            drawText(2, 0, getText(1711), 88, 67, 3);
            drawText(2, 0, getText(1712) + " " + bestAnswerCount, 15, 99, 20);
            drawText(2, 0, getText(1713) + " " + wrongAnswerCount, 15, 110, 20);
            drawText(2, 0, getText(1714) + " " + weakAnswerCount, 15, 121, 20);
            animators[19].sprite.setPalette(PlayerStats.classifyCell(player.spriteIndex, player.params[1]));
            animators[19].sprite.paletteIndex = player.params[1];
            animators[19].draw();
         } else {
            font = sprites[2];
            wrapped = wrapText(font, formatText(lookupTitle(textId)), 146);
            oldLineSpacing = sprites[3].lineSpacing;
            // The line spacing is changed only for this draw and then put back.
            sprites[3].lineSpacing = 10;
            drawText(2, 0, wrapped, 88, 88, 17);
            sprites[3].lineSpacing = oldLineSpacing;
         }

         // blinking prompt icon
         int frame = (System.currentTimeMillis() & 256L) != 0L ? 40 : 41;
         // Bit 8 of the clock flips every 256 ms, so frames 40 and 41 alternate at that rate.
         sprites[9].drawFrame(screenGraphics, frame, 157, 172, 0, 0, 0);
      }
   }

   /**
    * Clears PlayerStats.flagged so that updateActor waits for a fresh completion signal for this
    * slot.
    */
   private static void startActorMove(int actorId, int targetX, int targetY, int pace) {
      dispatchCommand(115, actorId, targetX, targetY, pace);
      confirmed = true;
      PlayerStats.arrived = false;
      PlayerStats.targetId = actorId;
   }

   private static boolean updateActor(int actorId) {
      PlayerStats actor = PlayerStats.findActor(actorId);
      int key = highestSetBit();
      setSoftKeys(-2, 5, false);
      if (actor.kind == 15) {
         if (key == 18) {
            player.snapToTarget();
         }

         // Once flagged, the cursor is restored and, for kind 15, the player's move mode is reset
         // to 0.
         if (PlayerStats.arrived) {
            confirmed = false;
            PlayerStats.moveStep(0, player);
            setSoftKeys(-2, -1, false);
            return true;
         }

         // Kind 15 holds the player in move mode 6 while waiting.
         if (PlayerStats.moveMode != 6) {
            PlayerStats.moveStep(6, player);
         }
      } else {
         if (key == 18) {
            actor.snapToAltTarget();
         }

         if (PlayerStats.arrived) {
            confirmed = false;
            setSoftKeys(-2, -1, false);
            return true;
         }
      }

      return false;
   }

   /**
    * Restores the default text area, x = 6 and limit 158, before the dialog command is sent.
    */
   private static void startOptionDialog(int textId, int speakerId) {
      PlayerStats.moveStep(0, player);
      dialogPhase = 0;
      textX = 6;
      textAreaWidth = 158;
      contentScrolls = false;
      buttonIndex = 0;
      dispatchCommand(103, textId, speakerId, 0, -1);
   }

   private static boolean updateDialog(int firstTextId, int secondTextId, int rewardedOption, int reward, int speakerId, int firstReplyId, int firstReplyArg, int secondReplyId, int secondReplyArg) {
      String secondText;
      String firstText;
      int step;
      int direction;
      Sprite font;
      switch(dialogPhase) {
      case 0:
         if (advanceDialog(-1, -1) || menuState == 1) {
            font = sprites[2];
            firstText = wrapText(font, formatText(getText(firstTextId)), 143);
            font = sprites[2];
            secondText = wrapText(font, formatText(getText(secondTextId)), 143);
            printText(sprites[2], firstText);
            firstReplyWidth = Sprite.textWidth;
            printText(sprites[2], secondText);
            secondReplyWidth = Sprite.textWidth;
            menuState = 2;
            dialogPhase = 1;
            currentText = formatText(getText(firstTextId) + "\n" + getText(secondTextId));
            textX = 17;
            textAreaWidth = 143;
            barTarget = 140;
            scrollPos = 140;
            contentSize = firstReplyWidth + secondReplyWidth;
            // The visible strip runs from x = 140 to 209, which is 69 pixels. Wider option text
            // scrolls. Narrower text is centred. For example, contentSize = 49 starts at 140 + 10 =
            // 150.
            if ('\u008c' + contentSize > 209) {
               contentScrolls = true;
            } else {
               contentScrolls = false;
               scrollPos += (69 - contentSize) >> 1;
            }

            dispatchCommand(103, -2, player.id, -1, -1);
         }
         break;
      case 1:
         if (!isPressed(5) && !isPressed(11)) {
            if (isPressed(1) || isPressed(8)) {
               buttonIndex = 0;
               if (contentScrolls) {
                  barTarget += firstReplyWidth;
                  animTime = 0;
                  // Moving to the first option scrolls right by its width but never past the left
                  // edge at 140.
                  if (barTarget > 140) {
                     barTarget = 140;
                  }
               }
            } else if (isPressed(2) || isPressed(14)) {
               buttonIndex = 1;
               if (contentScrolls) {
                  barTarget -= secondReplyWidth;
                  animTime = 0;
                  // Moving to the second option scrolls left, clamped so the right end of the text
                  // never stops short of x = 209.
                  if (barTarget + contentSize < 209) {
                     barTarget += 209 - (barTarget + contentSize);
                  }
               }
            } else if (menuState == 2) {
               textX = 17;
               textAreaWidth = 143;
            }
         } else {
            // Only when the chosen option matches rewardedOption is the extra command 120 sent before the
            // reply.
            if (buttonIndex + 1 == rewardedOption) {
               dispatchCommand(120, reward, -1, -1, -1);
            }

            dialogPhase = 2;
            textX = 6;
            textAreaWidth = 158;
            contentScrolls = false;
            // The reply command carries the pair belonging to the chosen option: firstReplyId/firstReplyArg for the
            // first, secondReplyId/secondReplyArg for the second.
            dispatchCommand(103, buttonIndex == 0 ? firstReplyId : secondReplyId, speakerId, buttonIndex == 0 ? firstReplyArg : secondReplyArg, -1);
         }

         if (contentScrolls) {
            animators[9].update(frameDelta);
            if (scrollPos != barTarget) {
               animTime += frameDelta;
               if (animTime > 1000) {
                  animTime = 1000;
               }

               direction = barTarget - scrollPos < 0 ? -1 : 1;
               // (animTime << 8) / 1000 is an 8.8 fraction from 0 to 256 that grows over the first
               // second. Multiplied by the remaining gap, it gives the step. For example, 500 ms
               // gives 128, so a gap of -40 moves about -20 px.
               if ((step = roundToPixel(((animTime << 8) / 1000) * (barTarget - scrollPos))) == 0) {
                  // A zero step from rounding would stall the bar short of its target, so it moves
                  // at least one pixel toward it.
                  step = direction;
               }

               scrollPos += step;
               // If the step crossed the target, the sign of the gap flips, and the bar is set
               // exactly onto the target.
               if (direction != (barTarget - scrollPos < 0 ? -1 : 1)) {
                  scrollPos = barTarget;
               }
            }
         }
         break;
      case 2:
         if (advanceDialog(-1, -1)) {
            return true;
         }
      }

      return false;
   }

   private static void startChoice(int textId, int speakerId) {
      PlayerStats.moveStep(0, player);
      dialogPhase = 0;
      textX = 6;
      textAreaWidth = 158;
      contentScrolls = false;
      buttonIndex = 0;
      dispatchCommand(103, textId, speakerId, 0, -1);
   }

   private static boolean updateChoice(int firstTextId, int secondTextId, int firstValue, int secondValue) {
      Sprite font;
      String secondText;
      String firstText;
      int direction;
      int step;
      int chosenValue;
      switch(dialogPhase) {
      case 0:
         if (advanceDialog(-1, -1) || menuState == 1) {
            font = sprites[2];
            firstText = wrapText(font, formatText(getText(firstTextId)), 143);
            font = sprites[2];
            secondText = wrapText(font, formatText(getText(secondTextId)), 143);
            printText(sprites[2], firstText);
            firstReplyWidth = Sprite.textWidth;
            printText(sprites[2], secondText);
            secondReplyWidth = Sprite.textWidth;
            menuState = 2;
            dialogPhase = 1;
            currentText = formatText(getText(firstTextId) + "\n" + getText(secondTextId));
            textX = 17;
            textAreaWidth = 143;
            barTarget = 140;
            scrollPos = 140;
            contentSize = firstReplyWidth + secondReplyWidth;
            if ('\u008c' + contentSize > 209) {
               contentScrolls = true;
            } else {
               contentScrolls = false;
               scrollPos += (69 - contentSize) >> 1;
            }

            dispatchCommand(103, -2, player.id, -1, -1);
         }
         break;
      case 1:
         if (!isPressed(5) && !isPressed(11)) {
            if (isPressed(1) || isPressed(8)) {
               buttonIndex = 0;
               if (contentScrolls) {
                  barTarget += firstReplyWidth;
                  animTime = 0;
                  if (barTarget > '\u008c') {
                     barTarget = 140;
                  }
               }
            } else if (isPressed(2) || isPressed(14)) {
               buttonIndex = 1;
               if (contentScrolls) {
                  barTarget -= secondReplyWidth;
                  animTime = 0;
                  if (barTarget + contentSize < 209) {
                     barTarget += 209 - (barTarget + contentSize);
                  }
               }
            } else if (menuState == 2) {
               textX = 17;
               textAreaWidth = 143;
            }

            if (contentScrolls) {
               animators[9].update(frameDelta);
               if (scrollPos != barTarget) {
                  animTime += frameDelta;
                  if (animTime > 1000) {
                     animTime = 1000;
                  }

                  direction = barTarget - scrollPos < 0 ? -1 : 1;
                  if ((step = roundToPixel(((animTime << 8) / 1000) * (barTarget - scrollPos))) == 0) {
                     step = direction;
                  }

                  scrollPos += step;
                  if (direction != (barTarget - scrollPos < 0 ? -1 : 1)) {
                     scrollPos = barTarget;
                  }
               }
            }
         } else {
            // Confirming sends the chosen option's value at once, and phase 2 only reports
            // completion. Easing runs only while no confirm key is held.
            chosenValue = buttonIndex == 0 ? firstValue : secondValue;
            dialogPhase = 2;
            dispatchCommand(116, chosenValue, -1, -1, -1);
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
      introRunning = true;
      introStep = 2;
      setState(21);
   }

   private static boolean advanceIntro() {
      // Keys 11 and 5 advance every step. Key 18 advances only the first step.
      if (highestSetBit() == 11 || highestSetBit() == 5 || introStep == 0 && highestSetBit() == 18) {
         ++introStep;
      }

      // There are eight intro steps, matching rows 0 to 7 of introSteps, so step 8 ends the intro.
      if (introStep >= 8) {
         setState(15);
         introRunning = false;
         hasPendingOption = false;
         return true;
      } else {
         if (introStep == 1) {
            hasPendingOption = true;
         }

         if (introStep == 2) {
            clearHint();
            setState(21);
         }

         return false;
      }
   }

   private static void drawIntro() {
      if (introStep < 8) {
         // Text id 1024 + step, with the box layout taken from columns 2 to 6 of that step's row.
         showDialog(1024 + introStep, introSteps[introStep][2], introSteps[introStep][3], introSteps[introStep][4] == 1, introSteps[introStep][5] == 1, introSteps[introStep][6]);
         Sprite icons;
         Graphics g;
         int frame;
         if (introStep == 0) {
            icons = sprites[9];
            g = screenGraphics;
            frame = 40;
            if ((System.currentTimeMillis() & 256L) == 0L) {
               ++frame;
            }

            icons.drawFrame(g, frame, 150, 170, 0, 0, 0);
         } else if (introStep == 1) {
            icons = sprites[9];
            g = screenGraphics;
            frame = 40;
            if ((System.currentTimeMillis() & 256L) == 0L) {
               ++frame;
            }

            icons.drawFrame(g, frame, 163, 144, 0, 0, 0);
         }

      }
   }

   private static void startMoveTowards(int actorId) {
      confirmed = true;
      PlayerStats.targetId = actorId;
      // The actor stops being solid while it is moved by moveTowards, which marks it solid again
      // on arrival.
      clearSolidArea(PlayerStats.findActor(actorId));
   }

   private static boolean moveTowards(int actorId, int targetX, int targetY, int speed) {
      PlayerStats actor = PlayerStats.findActor(actorId);
      // Arrival is judged on whole pixels. Only then does the actor become solid again and the
      // scene target is released.
      if (targetX == roundToPixel(actor.worldX) && targetY == roundToPixel(actor.worldY)) {
         markSolidArea(actor);
         confirmed = false;
         PlayerStats.targetId = -1;
         return true;
      } else {
         // positions are 8.8 fixed point; the step is split by the share of each axis in the distance
         int dx = (targetX << 8) - actor.worldX;
         int dy = (targetY << 8) - actor.worldY;
         // Manhattan distance in 8.8 units. Dividing by it gives each axis a share of speed that
         // adds up to speed. For example, dx = 3 px and dy = 1 px give shares of 3/4 and 1/4.
         int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
         int speedX = speed * dx / distance;
         int speedY = speed * dy / distance;
         // The speed is in pixels per 1024 ms. The axis share is shifted into 8.8, scaled by the
         // frame time, then divided by 1024. For example, speed = 64 on a pure x move with
         // frameDelta = 16 gives (64 << 8) * 16 >> 10 = 256, which is one pixel.
         actor.worldX += (speedX << 8) * frameDelta >> 10;
         actor.worldY += (speedY << 8) * frameDelta >> 10;
         int gap = roundToPixel(actor.worldX) - targetX;
         // Within 8 pixels the actor is snapped onto the target so it cannot overshoot and
         // oscillate. The next call then passes the arrival test.
         if ((gap < 0 ? -gap : gap) < 8) {
            actor.worldX = targetX << 8;
         }

         gap = roundToPixel(actor.worldY) - targetY;
         if ((gap < 0 ? -gap : gap) < 8) {
            actor.worldY = targetY << 8;
         }

         return false;
      }
   }

   private static void startScriptFade(int phase) {
      // The scroll starts from the player's whole-pixel position. isScriptFadeDone reports true once
      // isScrolling has been cleared.
      PlayerStats.cameraX = roundToPixel(player.worldX);
      PlayerStats.cameraY = roundToPixel(player.worldY);
      isScrolling = true;
      exitFade = false;
      fadePhase = phase;
      fadeTime = 0;
   }

   private static boolean isScriptFadeDone() {
      return !isScrolling;
   }

   /**
    * Counting pass. Its counts size the arrays built by fillFromScript, so it must run first on the
    * same data and with the same currentBlock.
    */
   private static void scanScript(byte[] data) {
      int pos = 0;
      resetCodeCounters();
      conversationCount = 0;
      // Slot 0 of the actor list is kept for the player, so counting starts at 1.
      actorListCount = 1;
      bodyCount = 0;
      dynamicCount = 0;
      hitBoxCount = 0;

      while (pos < data.length) {
         int opcode = byteAt(data, pos) & 255;
         ++pos;
         // Record layout: one opcode byte. Opcode 1 and 21 have fixed sizes. Opcode 101 is a code
         // block of its own length. Every other opcode has three shorts, a count short, then count
         // shorts.
         if (opcode == 1) {
            pos += 8;
            targetBlock = readShort(data, pos);
            pos += 2;
            // The first opcode 1 record seen fixes the current block when none is set.
            if (currentBlock == -1) {
               currentBlock = targetBlock;
            }

            if (bonusCount <= 0 || bonusEnabled && checkpoints[checkpointIndex][8] == -1) {
               paletteBank = readShort(data, pos);
            }

            pos += 2;
         } else if (opcode == 21) {
            pos += 2;
            pos += 2;
            pos += 2;
            pos += 2;
            recordBlock = readShort(data, pos);
            pos += 2;
            if (recordBlock == currentBlock) {
               if (continuingGame && !autoMove) {
                  pendingSound = -1;
               } else {
                  pendingSound = readShort(data, pos);
               }
            }

            pos += 2;
         } else if (opcode == 101) {
            // Block type 10 is treated as belonging to every block.
            if (recordBlock == currentBlock || recordBlock == 10) {
               pos = scanCodeSize(data, pos - 1);
               continue;
            }

            pos = scanCode(data, pos - 1);
         } else {
            pos += 6;
            pos += (readShort(data, pos) << 1) + 2;
            if (recordBlock == currentBlock || recordBlock == 10) {
               switch(opcode) {
               case 4:
               case 6:
               case 16:
               case 17:
               case 25:
               case 26:
               case 51:
                  ++actorListCount;
                  break;
               case 52:
                  ++bodyCount;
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
   private static void fillFromScript(byte[] data) {
      int[] record;
      record = Sprite.allocBuffer(null);
      actorList = new PlayerStats[actorListCount];
      bodies = new PlayerStats[bodyCount];
      dynamicActors = new PlayerStats[dynamicCount];
      conversationMachines = new ScriptMachine[conversationCount];
      conversationIds = new int[conversationCount];
      actionQueue = new int[hitBoxCount * 8];
      scriptTables = new int[3][];
      scriptTables[0] = new int[actorListCount];
      scriptTables[1] = new int[dynamicCount];
      scriptTables[2] = new int[entryCount + 20];
      entityIds = new int[dynamicCount];
      allocateCode();
      conversationCount = 0;
      actorListCount = 1;
      bodyCount = 0;
      dynamicCount = 0;
      int pos = 0;
      hitBoxCount = 0;

      int opcode;
      short skipCount;
      short id;
      short x;
      short y;
      short paramCount;
      int i;
      while (pos < data.length) {
         opcode = byteAt(data, pos) & 255;
         ++pos;
         if (opcode == 21) {
            pos += 8;
            recordBlock = readShort(data, pos);
            pos += 2;
            pos += 2;
            continue;
         }

         if (opcode == 101) {
            if (currentBlock != recordBlock && recordBlock != 10) {
               pos = scanCode(data, pos - 1);
               continue;
            }

            pos = scanCodeWithTable(data, pos - 1, scriptTables[2]);
            continue;
         }

         // The player record is taken only from the target block and only while no player exists.
         // A second one is skipped by its length like any other record.
         if (opcode == 15) {
            if (recordBlock == targetBlock && player == null) {
               id = readShort(data, pos);
               pos += 2;
               x = readShort(data, pos);
               pos += 2;
               y = readShort(data, pos);
               pos += 2;
               paramCount = readShort(data, pos);
               pos += 2;
               // Creation buffer layout: opcode, the three header shorts, then the parameter
               // shorts from index 4.
               record[0] = opcode;
               record[1] = id;
               record[2] = x;
               record[3] = y;

               for(i = 0; i < paramCount; ++i) {
                  record[4 + i] = readShort(data, pos);
                  pos += 2;
               }

               player = PlayerStats.createActor(record);
               continue;
            }

            pos += 6;
            skipCount = readShort(data, pos);
            pos += 2;
            pos += skipCount << 1;
            continue;
         }

         if (recordBlock != currentBlock && recordBlock != 10) {
            pos += 6;
            skipCount = readShort(data, pos);
            pos += 2;
            pos += skipCount << 1;
            continue;
         }

         id = readShort(data, pos);
         pos += 2;
         x = readShort(data, pos);
         pos += 2;
         y = readShort(data, pos);
         pos += 2;
         paramCount = readShort(data, pos);
         pos += 2;
         record[0] = opcode;
         record[1] = id;
         record[2] = x;
         record[3] = y;

         for(i = 0; i < paramCount; ++i) {
            record[4 + i] = readShort(data, pos);
            pos += 2;
         }

         switch(opcode) {
         case 4:
         case 6:
         case 16:
         case 17:
         case 25:
         case 26:
         case 51:
            actorList[actorListCount] = PlayerStats.createActor(record);
            scriptTables[0][actorListCount] = id;
            ++actorListCount;
            break;
         case 52:
            bodies[bodyCount] = PlayerStats.createActor(record);
            // defaultAreaIndex ends up as the index of the last body whose stats[10] is 1.
            if (bodies[bodyCount].params[10] == 1) {
               defaultAreaIndex = bodyCount;
            }

            ++bodyCount;
            break;
         case 53:
         case 54:
         case 55:
         case 56:
            dynamicActors[dynamicCount] = PlayerStats.createActor(record);
            scriptTables[1][dynamicCount] = id;
            entityIds[dynamicCount] = id;
            ++dynamicCount;
            break;
         default:
            PlayerStats.createActor(record);
            break;
         }

         blockIds = scriptTables[2];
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
   private static void countScript(byte[] data) {
      int pos = 0;

      while(pos < data.length) {
         int opcode;
         if ((opcode = byteAt(data, pos++) & 255) == 101) {
            pos = scanCodeSize(data, pos - 1);
         } else {
            short paramCount;
            pos += (paramCount = readShort(data, pos += 6)) << 1;
            pos += 2;
            switch(opcode) {
            case 4:
            case 6:
            case 16:
            case 17:
            case 25:
            case 26:
            case 51:
               ++actorListCount;
               break;
            case 52:
               ++bodyCount;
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

      bodies = new PlayerStats[bodyCount];
   }
	// ---- Entities, level loading and the map

    private static void clearEntities() {
        actorList = null;
        bodies = null;
        dynamicActors = null;
        cameraActor = null;
        releaseCode();
    }

    private static void setCameraActor(PlayerStats p) {
        cameraActor = p;
    }

    private static void setPhase(int p) {
        battleFlag = p;
    }

    private static void resetEntities() {
        battleFlag = 0;
        for (int i = 0; i < dynamicActors.length; i++) PlayerStats.resetTrigger(dynamicActors[i]);
    }

    private static void updatePhase() {
        switch (battleFlag) {
            case 0:
                // Phase 0 does nothing while commandsLeft is still positive.
                if (commandsLeft > 0) return;
                for (int i = 0; i < dynamicActors.length; i++) PlayerStats.updateTrigger(dynamicActors[i]);
                switch (currentScreen) {
                    case 6:
                    case 9:
                    case 20:
                    case 21:
                    case 25:
                    case 26:
                    case 27:
                        return;
                }
                // musicTimer counts down by frameDelta and replays the block's music every 40000
                // units. The listed currentScreen values pause this countdown.
                musicTimer -= frameDelta;
                if (musicTimer <= 0) {
                    playMusic(blockMusic[currentBlock], false);
                    musicTimer = 40000;
                }
                break;
            case 1:
                if (currentScreen == 9) return;
                runConditional();
                break;
        }
    }

    private static void drawScriptWait() {
        if (battleFlag == 1) drawWaitingCommand();
    }

    private static void findTarget() {
        // areaIndex stays -1 when no body contains the owner's pixel position, including when
        // there is no owner. The first body that matches wins.
        areaIndex = -1;
        for (int i = 0; i < bodies.length; i++) {
            int sx, sy, ex, ey, px, py;
            ex = (sx = roundToPixel(bodies[i].worldX)) + bodies[i].params[0];
            ey = (sy = roundToPixel(bodies[i].worldY)) + bodies[i].params[1];
            if (cameraActor.owner == null) continue;
            if (inRect(sx, sy, ex, ey, px = roundToPixel(cameraActor.owner.worldX), py = roundToPixel(cameraActor.owner.worldY))) {
                areaIndex = i;
                return;
            }
        }
    }

    /**
     * Reads records until the data ends. Each record is one opcode byte, then four shorts (x, y,
     * dx, count), then count more shorts copied into mask from index 4. Count must not exceed the
     * mask length minus 4. Opcode 101 is not a record of this shape and is handed to the table
     * scanner.
     */
    private static void createMapActors(byte[] data) {                                         //啥都干的加载方法
        int[] mask = Sprite.allocBuffer(null);   // reused word buffer
        // bodyCount restarts at 0 for each load. actorListCount and dynamicCount are not reset, so
        // they carry on from their earlier values.
        bodyCount = 0;
        int pos = 0;
        while (pos < data.length) {
            int command;
            if ((command = byteAt(data, pos++) & 255) == 101) { // opcode 0x65 goes to the table scanner
                // The scanner is given pos - 1 so it starts on the opcode byte itself. It returns
                // the position after what it consumed.
                pos = scanCodeWithTable(data, pos - 1, scriptTables[2]);
                continue;
            }
            short x, y, dx, dy, count, i;
            x = readShort(data, pos);
            pos += 2;
            y = readShort(data, pos);
            pos += 2;
            dx = readShort(data, pos);
            pos += 2;
            count = readShort(data, pos);
            pos += 2;
            mask[0] = command;
            mask[1] = x;
            mask[2] = y;
            mask[3] = dx;
            for (i = 0; i < count; i++) {
                mask[4 + i] = readShort(data, pos);
                pos += 2;
            }
            switch (command) {
                case 4:
                case 6:
                case 16:
                case 17:
                case 25:
                case 26:
                case 51:
                    // Every created actor gets x + 10000 as mask[1]. So record x = 271 yields the
                    // id 10271 that drawMap tests for.
                    mask[1] = x + 10000;
                    actorList[actorListCount] = PlayerStats.createActor(mask);
                    scriptTables[0][actorListCount++] = x + 10000;
                    break;
                case 52:
                    mask[1] = x + 10000;
                    bodies[bodyCount] = PlayerStats.createActor(mask);
                    // If several bodies have attributes[10] == 1, the last one read wins.
                    if (bodies[bodyCount].params[10] == 1) defaultAreaIndex = bodyCount;
                    bodyCount++;
                    break;
                case 53:
                case 54:
                case 55:
                case 56:
                    mask[1] = x + 10000;
                    dynamicActors[dynamicCount] = PlayerStats.createActor(mask);
                    scriptTables[1][dynamicCount] = x + 10000;
                    entityIds[dynamicCount++] = x + 10000;
                    break;
                default:
                    mask[1] = x + 10000;
                    PlayerStats.createActor(mask);
                    break;
            }
        }
        // Operands are patched only after every record is read, so that all three tables are
        // complete.
        patchOperands(scriptTables);
        // The tables are dropped after patching. loadGroupTables reads scriptTables[2], so it must run
        // before this method.
        for (int k = 0; k < 3; k++) scriptTables[k] = null;
        scriptTables = null;
    }

    /**
     * Opcodes 200 and 201 carry a word count and then the words. a[0] selects the row, so words
     * must be at least 1. Any other opcode goes to the table scanner from its own byte.
     */
    private static void loadGroupTables(byte[] data) {
        int p = 0;
        while (p < data.length) {
            int op;
            if ((op = byteAt(data, p++) & 255) == 200 || op == 201) {
                int words = readShort(data, p);
                p += 2;
                int[] a = new int[words];
                for (int i = 0; i < words; i++) {
                    a[i] = readShort(data, p);
                    p += 2;
                }
                switch (op) {
                    case 200: {
                        for (int i = 0; i < words - 1; i++) collectionGroups[a[0]][i] = a[i + 1];
                        break;
                    }
                    case 201: {
                        // Checkpoint rows are numbered from 1, while collectionGroups rows are numbered
                        // from 0.
                        for (int i = 0; i < words - 1; i++) checkpoints[a[0] - 1][i] = a[i + 1];
                        break;
                    }
                }

            } else p = scanCodeWithTable(data, p - 1, scriptTables[2]);
        }
    }

    private static void buildMinimap() {
        mapCols = SoundPlayer2.levelSize[0][2];
        mapRows = SoundPlayer2.levelSize[0][3];
        for (int i = 0; i < bodies.length; i++)
            if (bodies[i].params[10] == 1) {
                // Body sizes are in pixels and map tiles are 12 pixels wide, so 300 / 12 shrinks
                // the map to at most 25 columns.
                mapCols = Math.min(mapCols, bodies[i].params[8] / 12);
                mapRows = Math.min(mapRows, bodies[i].params[9] / 12);
            }
        int cellPx = 3;
        tileScale = cellPx;
        minimapColours = new int[tileDrawer.frameCount];
        int i;
        for (i = 0; i < minimapColours.length; i++) minimapColours[i] = -1;
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
                int tile;
                int lookup;
                // Tiles of 255 and above are treated as empty and get no colour. Each lookup index
                // is averaged only once.
                if ((tile = SoundPlayer2.getTileAt(0, c, r)) < 255 && minimapColours[lookup = tileDrawer.lookup(tile, 0)] == -1) {
                    // average colour of the tile's 144 pixels
                    int[] pixels = (int[]) tileDrawer.pixelsOf(lookup);
                    int redSum = 0, greenSum = 0, blueSum = 0;
                    // 144 is the pixel count of a 12 x 12 tile.
                    for (i = 0; i < 144; i++) {
                        redSum += (pixels[i] >> 16) & 255;
                        greenSum += (pixels[i] >> 8) & 255;
                        blueSum += pixels[i] & 255;
                    }
                    minimapColours[lookup] = ((redSum / 144) << 16 & 16711680) | ((greenSum / 144) << 8 & 65280) | (blueSum / 144 & 255);
                }
            }
        }
        // merge colours whose channel differences sum to less than 15
        for (i = 0; i < minimapColours.length; i++) {
            if (minimapColours[i] != -1) {
                for (int j = 0; j < minimapColours.length; j++)
                    if (minimapColours[j] != -1) {
                        int difference;
                        // Colours merge when the sum of their per-channel differences is under 15.
                        // For example, (100,50,20) and (104,55,22) differ by 4+5+2=11 and both
                        // become (102,52,21). A merged colour can go on to merge again, so the
                        // result depends on scan order. When j == i the difference is 0 and the
                        // colour is left unchanged.
                        if (((difference = (((minimapColours[i] >> 16) & 255) > ((minimapColours[j] >> 16) & 255) ? (minimapColours[i] >> 16) & 255 : (minimapColours[j] >> 16) & 255) - (((minimapColours[i] >> 16) & 255) < ((minimapColours[j] >> 16) & 255) ? (minimapColours[i] >> 16) & 255 : (minimapColours[j] >> 16) & 255) + ((((minimapColours[i] >> 8) & 255) > ((minimapColours[j] >> 8) & 255) ? (minimapColours[i] >> 8) & 255 : (minimapColours[j] >> 8) & 255) - (((minimapColours[i] >> 8) & 255) < ((minimapColours[j] >> 8) & 255) ? (minimapColours[i] >> 8) & 255 : (minimapColours[j] >> 8) & 255)) + (((minimapColours[i] & 255) > (minimapColours[j] & 255) ? minimapColours[i] & 255 : minimapColours[j] & 255) - ((minimapColours[i] & 255) < (minimapColours[j] & 255) ? minimapColours[i] & 255 : minimapColours[j] & 255))) < 15)) {
                            minimapColours[i] = ((((minimapColours[i] >> 16) & 255) + ((minimapColours[j] >> 16) & 255)) >> 1) << 16 | ((((minimapColours[i] >> 8) & 255) + ((minimapColours[j] >> 8) & 255)) >> 1) << 8 | (((minimapColours[i] & 255) + (minimapColours[j] & 255)) >> 1);
                            minimapColours[j] = minimapColours[i];
                        }
                    }
            }
        }
        animators[21].setAnimation(65, -1); //地图相关UI动画
    }

    private static void updateCamera() {
        if (introRunning) { // intro fly-over camera
            cameraX = introSteps[introStep][0];
            cameraY = introSteps[introStep][1];
        }
        int key, dir;
        key = highestPressed();
        dir = highestHeld();
        if (introRunning) { // advance intro
            if (key == 11 || key == 5 || (introStep == 8 && highestSetBit() == 19)) {
                // introStep is capped at 8. Stepping past it ends the intro and leaves for state
                // 15.
                if (++introStep > 8) {
                    introStep = 8;
                    endIntro();
                    setState(15);
                    hasPendingOption = false;
                } else if (introStep != 8 && introStep == 9 && hintsOff) {
                    introStep += 3;
                    setSoftKeys(-4, -1, false);
                }
            } else if (key != 19 && forceRedraw && introStep != 8) {
            }
        } else { // normal map scrolling
            if (dir == 12 || dir == 4) {
                // Scrolling speed is 175 * frameDelta / 1024. For example, a frameDelta of 50
                // gives 8750 >> 10 = 8 pixels. The else-if chain moves only one axis per frame.
                cameraX += ((175 * frameDelta) >> 10);
                // 153 and 137 are the width and height of the map window in drawMap. The camera
                // stops where the map's right or bottom edge meets the window.
                if (cameraX > mapCols * tileScale - 153) cameraX = mapCols * tileScale - 153;
            } else if (dir == 10 || dir == 3) {
                cameraX -= ((175 * frameDelta) >> 10);
                if (cameraX < 0) cameraX = 0;
            } else if (dir == 14 || dir == 2) {
                cameraY += ((175 * frameDelta) >> 10);
                if (cameraY > mapRows * tileScale - 137) cameraY = mapRows * tileScale - 137;
            } else if (dir == 8 || dir == 1) {
                cameraY -= ((175 * frameDelta) >> 10);
                if (cameraY < 0) cameraY = 0;
            }
            // A map narrower than the window is centred by drawMap instead, so scrolling is pinned
            // at 0.
            if (mapFitsWidth) cameraX = 0;
            if (mapFitsHeight) cameraY = 0;

            if (key == 18) {
                setState(15);
                hasPendingOption = false;
            }
        }
        animators[21].update(frameDelta);
    }

    private static void drawMap() {
        int ox = 11, oy = 33, w = 153, h = 137, r, c, mapLeft = ox, mapTop = oy;
        if (mapFitsWidth) mapLeft += (w - mapCols * tileScale) >> 1;
        if (mapFitsHeight) mapTop += (h - mapRows * tileScale) >> 1;
        setClipRect(screenGraphics, ox, oy, w, h); // 设置裁剪区域 地图界面
        String s = getText(785);
        sprites[3].drawText(screenGraphics, s.toUpperCase(), screenWidth >> 1, mapTop - 20, 17, true);
        screenGraphics.setColor(0); // 设置黑色，为地图每个块的颜色打底
        fillRect(screenGraphics, ox, oy, w, h);
        int rowEnd;
        int lastColor = -1, runColor;
        int index = 0, runStart = 0, marker = 0, flagColumn = 0;
        // Only the rows and columns inside the window are drawn. One extra row or column covers a
        // partly shown cell when scrolled. For example, cameraY 10 with tileScale 3 gives rows 3
        // to 3+45+1=49, capped at mapRows.
        int rStart = (0 > cameraY / tileScale ? 0 : cameraY / tileScale);
        int rEnd = (cameraY / tileScale + h / tileScale + (mapFitsHeight ? 0 : 1) < mapRows ? cameraY / tileScale + h / tileScale + (mapFitsHeight ? 0 : 1) : mapRows);
        int cStart = (0 > cameraX / tileScale ? 0 : cameraX / tileScale);
        int cEnd = (cameraX / tileScale + w / tileScale + (mapFitsWidth ? 0 : 1) < mapCols ? cameraX / tileScale + w / tileScale + (mapFitsWidth ? 0 : 1) : mapCols);
        // 单层渲染
        for (r = rStart; r < rEnd; r++) {
            runColor = -1;
            runStart = cStart;
            rowEnd = cEnd;
            // Runs of same-coloured cells in a row are drawn with one fillRect instead of one per
            // cell.
            for (c = runStart; c < rowEnd; c++) {
                int tile;
                // Empty tiles (255 and above) are drawn with tile 0's colour.
                if ((tile = SoundPlayer2.getTileAt(0, c, r)) >= 255) tile = 0;
                int tileIndex = tileDrawer.lookup(tile, 0);
                int color = minimapColours[tileIndex];
                if (runColor == -1) runColor = color;
                else if (color != runColor) {
                    screenGraphics.setColor(runColor);
                    fillRect(screenGraphics, mapLeft + runStart * tileScale - cameraX, mapTop + r * tileScale - cameraY, tileScale * (c - runStart), tileScale);
                    runStart = c;
                    runColor = color;
                }
                lastColor = color;
            }
            // Flushes the last run of the row.
            if (lastColor == runColor) {
                screenGraphics.setColor(runColor);
                fillRect(screenGraphics, mapLeft + runStart * tileScale - cameraX, mapTop + r * tileScale - cameraY, tileScale * (rowEnd - runStart), tileScale);
            }
        }
        for (PlayerStats actor = PlayerStats.actorLists[1]; actor != null; actor = actor.nextActor)
            if (actor.worldX >= 0 && actor.worldY >= 0 && roundToPixel(actor.worldX) <= SoundPlayer2.levelSize[0][2] * 12 && roundToPixel(actor.worldY) <= SoundPlayer2.levelSize[0][3] * 12 && !actor.inactive) {
                // Only kinds 4, 15 and 23 get markers. Ids 10271 and 10270 stay hidden until
                // gameVariables[11] passes 0 and 1 respectively.
                if ((actor.id != 10271 || gameVariables[11] <= 0) && (actor.id != 10270 || gameVariables[11] <= 1) && (actor.kind == 4 || actor.kind == 15 || actor.kind == 23)) {
                    // Converts a pixel position to minimap cells. For example, pixel 120 becomes
                    // 120 * 3 / 12 = 30.
                    runStart = mapLeft + roundToPixel(actor.worldX) * tileScale / 12;
                    lastColor = mapTop + roundToPixel(actor.worldY) * tileScale / 12;
                    if (actor.kind == 15) sprites[9].drawFrame(screenGraphics, 55, runStart - cameraX + 0, lastColor - cameraY - 8, 0, 0, 0);
                    else if (actor.kind == 4) {
                        if (actor.params[17] == 1 && !hintsOff && (!introRunning || introStep > 9))
                            sprites[9].drawFrame(screenGraphics, 53, runStart - cameraX, lastColor - cameraY, 0, 0, 0);
                    } else if (actor.kind == 23 && !introRunning)
                        drawText(3, 1, getText(index = actor.params[0]).toUpperCase(), runStart - cameraX, lastColor - cameraY, 3);
                }
            }
        if (!hintsOff) {
            for (index = 0; index < 3; index++)
                if (index != focusWindow && messageWindows[index][0] > 0)
                    for (marker = 0; marker < 5; marker++) {
                        flagColumn = 2;
                        if (marker > 0) flagColumn = 6 + 3 * (marker - 1);
                        if (messageWindows[index][flagColumn] > 0) {
                            runStart = mapLeft + messageWindows[index][18 + (marker << 1) + 0] * tileScale / 12;
                            lastColor = mapTop + messageWindows[index][18 + (marker << 1) + 1] * tileScale / 12;
                            sprites[9].drawFrame(screenGraphics, 47, runStart - cameraX, lastColor - cameraY, 0, 0, 0);
                        }
                    }
            if (focusWindow >= 0 && (!introRunning || introStep > 8))
                for (index = 0; index < 5; index++) {
                    // messageWindows row layout: marker 0 is flagged by column 2, markers 1 to 4 by
                    // columns 6, 9, 12 and 15. Marker b's x and y are in columns 18+2b and 19+2b;
                    // marker 2, for example, uses columns 22 and 23.
                    flagColumn = 2;
                    if (index > 0) flagColumn = 6 + 3 * (index - 1);
                    if (messageWindows[focusWindow][flagColumn] > 0) {
                        runStart = mapLeft + messageWindows[focusWindow][18 + (index << 1) + 0] * tileScale / 12;
                        lastColor = mapTop + messageWindows[focusWindow][18 + (index << 1) + 1] * tileScale / 12;
                        animators[21].x = runStart - cameraX + 0;
                        animators[21].y = lastColor - cameraY + 0;
                        animators[21].draw();
                    }
                }
        }
        // The clip is reset to the full screen before drawing the frame and labels outside the map
        // window.
        setClipRect(screenGraphics, 0, 0, 176, 208);
        sprites[9].drawFrame(screenGraphics, 52, 88, 104, 0, 0, 0);
        drawText(3, 0, getText(index = 1109 + currentBlock - 1).toUpperCase(), screenWidth >> 1, 171, 3);
        if (!introRunning) {
            // Each arrow shows only while more map lies that way, using the same limits as
            // updateCamera.
            if (cameraX > 0) sprites[9].drawSubFrame(screenGraphics, 35, 0, 12, 95, 0, 0, 0);
            if (cameraX < mapCols * tileScale - 153)
                sprites[9].drawSubFrame(screenGraphics, 31, 0, 164, 95, 0, 0, 0);
            if (cameraY > 0)
                sprites[9].drawSubFrame(screenGraphics, 29, 0, screenWidth >> 1, 31, 0, 0, 0);
            if (cameraY < mapRows * tileScale - 137)
                sprites[9].drawSubFrame(screenGraphics, 33, 0, screenWidth >> 1, 153, 0, 0, 0);
        }
        needsRedraw = false;
    }

    // ——— State units —————————————————————————————————————————————————————————
    private static void runInitState(int a) throws Exception {
        if (a == 0) {
            String encoding = "UTF-8";
            charset = encoding;
            images = new Image[3];
            sprites = new Sprite[36];
            soundEnabled = false;
            vibrationEnabled = true;
            gamePaused = false;
            languageIndex = defaultValues[0];
        }
        // Step 1 only hands over to state 2.
        if (a == 1) setState(2);
    }

    private static void runSplashScreen(int i) throws Exception {
        if (i == 0) {
            // Each resource is loaded between closeStream calls so the next load starts on a fresh
            // stream.
            closeStream();
            loadResource("/5");
            sprites[0] = loadSprite(0, 1, true, true);
            closeStream();
            loadResource("/6");
            sprites[9] = loadSprite(21, 1, true, true);
            closeStream();
            resetScene();
            needsRedraw = true;
            soundEnabled = false;
        }
        if (i == 1 && stateTime > 4000) {
            questionKind = 1;
            targetState = 24;
            loadPhase = 0;
            setState(4); //下一个状态
        }
        if (i == 2) {
            if (needsRedraw || forceRedraw) {
                // MIDP's setColor keeps only the low 24 bits, so -1 gives white.
                screenGraphics.setColor(-1);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                // Centred sprite: for example, a sprite 100 pixels wide is drawn at x = (176 -
                // 100) >> 1 = 38.
                sprites[0].drawFrame(screenGraphics, 0, (screenWidth - sprites[0].getFrameWidth(0)) >> 1, (screenHeight - sprites[0].getFrameHeight(0)) >> 1, 0, 0, 0);
                needsRedraw = false;
            }
        }
        // State 3 releases the splash image loaded in state 0.
        if (i == 3) sprites[0] = null;
    }
	// ---- Calendar and main menu

    /**
     * Calendar screen shown between levels.
     *
     * @param phase 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = resume
     */
    private static void calendarScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            clearInput();
            startLoading();
            pickRandomIndex();
            if (loadPhase == 1) {
                if (PlayerStats.gameMode == 0) {
                    // animators[15] holds the same object as animators[13] or animators[12], so the
                    // variant set below stays on that shared bank after animators[15] is cleared.
                    animators[15] = animators[13];
                } else if (PlayerStats.gameMode == 1) {
                    animators[15] = animators[12];
                }
                animators[15].sprite.paletteIndex = heroPalette;
            }
            if (loadPhase != 0 && loadPhase != 2) {
                if (bonusCount <= 0) {
                    animators[16].setAnimation(26, -1);
                }
                // The first level (11) has no earlier date to flip from, so it animates only when
                // bonus days are pending.
                calendarAnimating = currentChapter != 11 || bonusCount > 0;
                pageFlipPending = true;
                // levelDates is indexed by currentChapter - 11, so currentChapter must be at least 11;
                // level 11 uses row 0.
                targetDay = levelDates[currentChapter - 11][1];
                targetMonth = levelDates[currentChapter - 11][0];
                if (currentChapter != 11) {
                    // Level 17 starts from row 0's date and level 12 (not replaying) from row 6's.
                    // Replays start on the level's own date; otherwise the start is the day after
                    // the previous level's date.
                    if (currentChapter == 17) {
                        startDay = levelDates[0][1];
                        startMonth = levelDates[0][0];
                    } else if (currentChapter == 12 && !replaying) {
                        startDay = levelDates[6][1];
                        startMonth = levelDates[6][0];
                    } else if (replaying) {
                        startDay = levelDates[currentChapter - 11][1];
                        startMonth = levelDates[currentChapter - 11][0];
                    } else {
                        startDay = levelDates[currentChapter - 11 - 1][1] + 1;
                        startMonth = levelDates[currentChapter - 11 - 1][0];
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
                targetDay += bonusCount;
                animators[24].setAnimation(-1, 1);
                animators[24].setAnimation(66, 1);
            }
            loopSleepMs = 0;
            if (animators != null && animators[15] != null) {
                animators[15] = null;
            }
            needsRepaint = true;
        }
        if (phase == 3) {
            if (loadPhase == 1 || loadPhase == 3) {
                if (soundEnabled) {
                    playMusic(blockMusic[currentBlock], false);
                    musicTimer = 40000;
                }
                // Pending bonus days become applied days on leaving, so the next calendar starts
                // offset by them, and the score at this point is stored as the saved score.
                if (bonusCount > 0 || calendarMode) {
                    appliedBonusDays = bonusCount;
                    bonusCount = 0;
                    PlayerStats.prevScore = PlayerStats.bestScore;
                }
            }
            loadPhase = 5;
        }
        if (phase == 1) {
            runStep();
            updateLoadBar();
            switch (loadPhase) {
                case 1:
                case 3: {
                    // Moves the progress marker along the bar (fixed point, 8 bits)
                    int barOffset = roundToPixel((loadProgress << 8) / loadTotal * barWidth);
                    animators[16].update(frameDelta);
                    SoundPlayer2 marker = animators[16];
                    marker.x = barX + barOffset;
                    marker.y = barY - 6 - 62;
                    break;
                }
                default:
                    break;
            }
            // Key 11 or key 5 leaves the screen, and every mode other than 1 and 3 leaves it on
            // the first update.
            if (isPressed(11) || isPressed(5) || loadPhase != 1 && loadPhase != 3) {
                finishLoading();
            }
            // Once loading is done, progress is forced to full so the bar and the date reach their
            // ends.
            if (finished) {
                loadProgress = loadTotal;
            }
            if (calendarAnimating) {
                // Frame time is capped at 75 so a slow frame cannot skip the flip frames checked
                // below.
                animators[24].update(Math.min(frameDelta, 75));
            }
            // The shown date changes only once the flip animation is past frame 3, and only once
            // per flip.
            if (calendarAnimating && animators[24].frame > 3 && pageFlipPending) {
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
            } else if (calendarAnimating && animators[24].isFinished()
                    && (shownMonth != targetMonth || shownDay != targetDay)) {
                int totalDays = (targetMonth - startMonth) * 32 + (targetDay - startDay);
                int elapsedDays = totalDays * loadProgress / loadTotal;
                if (100 * loadProgress / loadTotal > 75) {
                    elapsedDays = totalDays;
                }
                int date = startDay + startMonth * 32 + elapsedDays;
                if (shownMonth != date / 32 || shownDay != date % 32 + 1) {
                    pageFlipPending = true;
                    animators[24].setAnimation(66, 1);
                }
            }
        }
        if (phase == 4) {
            needsRepaint = true;
        }
        if (phase == 2) {
            if (needsRepaint) {
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawCheckerBoard();
                if (loadPhase == 4) {
                    animators[5].sprite.drawFrame(screenGraphics, 110, screenWidth >> 1, screenHeight, 0, 0, 0);
                } else if (loadPhase != 1 && loadPhase != 3) {
                    animators[5].sprite.drawFrame(screenGraphics, 110, screenWidth >> 1, screenHeight, 0, 0, 0);
                    drawSoftKeys();
                } else {
                    if (!calendarMode && bonusCount <= 0) {
                        String text;
                        if (currentBlock == 6 && currentChapter == 16) {
                            text = formatText(getText(1114));
                        } else if (currentBlock == -1) {
                            text = getText(1113);
                        } else {
                            // currentBlock counts from 1, so result 1 maps to text 1109. The value
                            // -1 has its own text above.
                            text = getText(1109 + currentBlock - 1);
                        }
                        sprites[1].setText(text, null);
                        int lineHeight = sprites[1].lineHeight;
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
                        if (bonusCount > 0) {
                            textId = bonusLimit;
                        } else {
                            // Each level from 11 on has its own calendar text, starting at 519.
                            textId = 519 + (currentChapter - 11);
                        }
                        String text = wrapText(sprites[2], formatText(getText(textId)), 117);
                        setClipRect(screenGraphics, 0, 55, screenWidth, 65);
                        drawText(2, 0, text, 10, 88, 6);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    int promptY = screenHeight - 31;
                    if (calendarMode || bonusCount > 0) {
                        promptY = 185;
                    }
                    if (!finished) {
                        if (!finished) {
                            drawText(3, 0, getText(36).toUpperCase(), screenWidth >> 1, promptY, 3);
                        }
                        animators[5].sprite.drawFrame(screenGraphics, 110, screenWidth >> 1, screenHeight, 0, 0, 0);
                        drawSoftKeys();
                    }
                }
                // Only loadPhase 4 keeps repainting the whole screen every frame; all other modes
                // clear the flag after one full draw.
                if (loadPhase != 4) {
                    needsRepaint = false;
                    return;
                }
            } else {
                drawSoftKeys();
                if (loadPhase == 1 || loadPhase == 3) {
                    int promptY = screenHeight - 31;
                    if (calendarMode || bonusCount > 0) {
                        promptY = 185;
                    }
                    if (finished) {
                        String text = getText(38);
                        printText(sprites[3], text);
                        int textWidth = Sprite.textWidth;
                        int textHeight = Sprite.textHeight;
                        int textX = (screenWidth >> 1) - (textWidth >> 1);
                        // The clip covers only the prompt, with 2 pixels above and 3 below, so the
                        // background redraw erases just the old prompt.
                        setClipRect(screenGraphics, textX, promptY - (textHeight >> 1) - 2, textWidth, textHeight + 5);
                        drawCheckerBoard();
                        // Blinking prompt
                        if ((System.currentTimeMillis() & 0x100L) != 0L) {
                            drawText(3, 0, text.toUpperCase(), screenWidth >> 1, promptY, 3);
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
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
            pick = randomRange(0, 33);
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
            setListItems(-1, mainMenuItems, 5);
            setSoftKeys(-1, -3, false);
            drawCheckerBoard();
            if (soundEnabled && musicTrack != 0) {
                playMusic(0, true);
            }
            images[0] = null;
            scrollOffset = 0;
            calendarMode = true;
            calendarPending = true;
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
            continuingGame = false;
            restarting = false;
            replaying = false;
            // With a saved game the selection starts on entry 1 instead of 0; without one, entry
            // 94 is hidden.
            if (!savedGameExists) {
                hideListItem(94, true);
            } else {
                selectedIndex = 1;
                previousSelection = selectedIndex;
            }
            switch (SoundPlayer2.soundLevel()) {
                case -1:
                    hideListItem(63, true);
                    break;
                case 0:
                    // Entry values carry bit 30 as a flag: 1073741887 is 0x40000000 | 63. Masking
                    // with 0xfffffff below gives back 63, and likewise 64, 65 and 67.
                    replaceListItem(63, 1073741887);
                    break;
                case 1:
                    replaceListItem(63, 1073741889);
                    break;
                case 2:
                    replaceListItem(63, 1073741888);
                    break;
                default:
                    break;
            }
            if (!SoundPlayer2.isFeatureAvailable()) {
                hideListItem(67, true);
            } else {
                replaceListItem(67, 1073741891);
            }
            if (secretUnlocked) {
                listItems[itemCount++] = 86;
            }
        }
        if (phase == 3) {
            // Leaving stores the selection in slot 0.
            savedSelections[0] = selectedIndex;
        }
        if (phase == 1) {
            if (exitRequested) {
                exitRequested = false;
                transitionTime = 0L;
                busyTimer = 1;
                // Coming back from screen 39 with parameter 1 sets the exit code and skips the
                // menu update for this frame.
                if (headingKey == 39 && headingChoice == 1) {
                    exitCode = -1;
                    return;
                }
            } else {
                checkCheatCodes();
                updateSelection();
                int action;
                // Actions 18, 5 and 11 all confirm the selected entry.
                if ((action = highestPressed()) == 18 || action == 5 || action == 11) {
                    // The upper bits of a menu entry hold flags
                    int item = listItems[selectedIndex] & 0xfffffff;
                    if (item == 94) {
                        closeAction = 1;
                        targetState = 15;
                        loadPhase = 1;
                        continuingGame = true;
                        // The saved game is loaded after the transition to screen 15 has been
                        // started.
                        startLoading();
                        loadConfig();
                    } else if (item == 62) {
                        if (savedGameExists) {
                            closeAction = 4;
                            targetState = 24;
                            questionKind = 6;
                        } else {
                            closeAction = 4;
                            targetState = 7;
                            // The quick flag is set only around this one startLoading call.
                            // Level, stage progress and profile are then reset for a new game from
                            // level 11.
                            restarting = true;
                            startLoading();
                            restarting = false;
                            currentChapter = 11;
                            backgroundIndex = 0;
                            PlayerStats.resetAll();
                        }
                    } else if (item != 63 && item != 64 && item != 65) {
                        if (item == 67) {
                            SoundPlayer2.openFeature();
                            optionSelected = true;
                            closeAction = 4;
                            targetState = 25;
                        } else if (item == 68) {
                            closeAction = 4;
                            targetState = 8;
                            // Opening screen 8 resets its stored selection in slot 2, so it always
                            // starts at the top.
                            savedSelections[2] = 0;
                        } else if (item == 130) {
                            closeAction = 4;
                            targetState = 18;
                        } else if (item == 69) {
                            closeAction = 4;
                            targetState = 23;
                        } else if (item == 71) {
                            closeAction = 4;
                            targetState = 16;
                        } else if (item == 73) {
                            closeAction = 4;
                            targetState = 24;
                            questionKind = 2;
                        } else if (item == 74) {
                            closeAction = 4;
                            targetState = 9;
                            restarting = true;
                            startLoading();
                        } else if (item == 86) {
                            closeAction = 4;
                            targetState = 22;
                            restarting = true;
                        }
                    } else {
                        closeAction = 4;
                        targetState = 25;
                    }
                }
            }
            updateTransition(true);
        }
        if (phase == 2) {
            if (menuAreaDirty) {
                needsRedraw = true;
                // A resume or full change marks the menu area dirty; the background under it is
                // redrawn 125 pixels high from the menu's top.
                int areaY = (screenHeight >> 1) - 20 + panelBodyTop();
                setClipRect(screenGraphics, 0, areaY, screenWidth, 125);
                drawCheckerBoard();
                menuAreaDirty = false;
            }
            // While the cursor animation runs, the menu is redrawn every frame.
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (!headingOpen) {
                    int centerX = screenWidth >> 1;
                    int top = (screenHeight >> 1) - 20;
                    if (fullRedraw) {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else {
                        int clipX = centerX - (screenWidth >> 1);
                        int clipY = top + panelBodyTop() - 10;
                        // The partial clip adds 10 pixels above and below the menu so its frame
                        // edges are covered.
                        int clipHeight = panelBodyHeight() + 20;
                        setClipRect(screenGraphics, clipX, clipY, screenWidth, clipHeight);
                    }
                    setAnimatorPosition(centerX, top);
                    // The whole screen is redrawn until busyTimer reaches 0; after that only
                    // the menu area is redrawn.
                    if (busyTimer == 0) {
                        fullRedraw = false;
                    }
                    drawText(3, 0, getText(60).toUpperCase(), centerX, top + panelTitleCenterY() + 4, 3);
                    drawCentredList(top + panelBodyCenterY(), 1);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            // On resume the screen is restored and the next draw repaints the full screen.
            resumeScreen();
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            fullRedraw = true;
        }
    }
	// ---- Name entry, options, level and settings screens

    // Handles update logic and rendering for the name-entry screen.
    private static void updateNameEntry(int action) throws Exception {
        if (action == 0) {
            setListItemsWithMode(-1, characterChoices, 9, 0);
            setSoftKeys(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            loadPhase = 5;
            PlayerStats.gameMode = 0;
            menuState = 3;
            soundTimer = 0;
            inputBusy = false;
            highlightName = true;
            charTimer = -1;
            charIndex = -1;
            // PlayerStats.gameMode was set to 0 above, so this always picks text 560.
            playerName = (PlayerStats.gameMode == 0) ? getText(560) : getText(559);
            animators[13].setAnimation(1, -1);
            animators[13].x = (screenWidth >> 1) - 48;
            animators[13].y = 104;
            animators[13].sprite.setPalette(7);
            animators[12].setAnimation(1, -1);
            animators[12].x = (screenWidth >> 1) + 48;
            animators[12].y = 104;
            animators[12].sprite.setPalette(3);
            animators[14].setAnimation(42, -1);
            animators[14].x = (screenWidth >> 1) - 48;
            animators[14].y = 69;
            entryMode = 1;
            animators[4].setAnimation(animTable[menuState][(PlayerStats.gameMode == 0) ? 1 : 0], 1);
            currentText = getText(1119);
            dialogPhase = 3;
            textX = 6;
            textAreaWidth = 158;
            sprites[2].setPalette(0);
            layoutText(sprites[2], currentText, 158, 69);
            // This is copied right after layoutText so the page data belongs to currentText.
            // glyphWidths must hold at least 1000 entries.
            copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
            // Lines per page are the 69 px text box divided by one line's pitch. With lineHeight
            // 10 and lineSpacing 3, that is 69 / 13 = 5. Element 0 of the copied page data is used as
            // the line count, so 12 lines give (12 - 1) / 5 + 1 = 3 pages. A count of 0 still
            // gives 1 page, because -1 / 5 truncates to 0.
            linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineSpacing);
            pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
            pageIndex = 0;
            setupLevel(true, restarting);
            fullRepaint = false;
        }

        if (action == 3) {
            inputBusy = false;
            fullRepaint = false;
        }

        if (action == 1) {
            animators[13].update(frameDelta);
            animators[12].update(frameDelta);
            animators[14].update(frameDelta);

            if (!inputBusy) {
                updateSelection();
            } else if (playerName.length() == 0) {
                setSoftKeys(-4, -1, false);
            } else if ((playerName.length() == 1) && (charIndex == -1)) {
                setSoftKeys(-6, -1, false);
            } else {
                setSoftKeys(-6, -3, false);
            }

            int key = highestPressed();
            if (key != -1) {
                needsRedraw = true;
            }

            if (selectedIndex != previousSelection) {
                previousSelection = selectedIndex;
                // The low 28 bits of a cell flag hold the entry's id, and the top four bits are
                // masked off before comparing. Id 0 picks hero 0 and id 1 picks hero 1. The marker
                // sprite moves 48 px left or right of centre, which is x 40 or x 136 at the
                // default width of 176, above sprite 13 or sprite 12.
                if ((listItems[selectedIndex] & 0xfffffff) == 0) {
                    PlayerStats.gameMode = 0;
                    animators[14].x = (screenWidth >> 1) - 48;
                    animators[14].y = 69;
                    currentText = getText(1119);
                    layoutText(sprites[2], currentText, 158, 69);
                    copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
                    linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineSpacing);
                    pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
                    pageIndex = 0;
                } else if ((listItems[selectedIndex] & 0xfffffff) == 1) {
                    PlayerStats.gameMode = 1;
                    animators[14].x = (screenWidth >> 1) + 48;
                    animators[14].y = 69;
                    currentText = getText(1120);
                    layoutText(sprites[2], currentText, 158, 69);
                    copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
                    linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineSpacing);
                    pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
                    pageIndex = 0;
                }
                animators[4].setAnimation(animTable[menuState][(PlayerStats.gameMode == 0) ? 1 : 0], 1);
                playerName = (PlayerStats.gameMode == 0) ? getText(560) : getText(559);
            } else if ((key != 18) && (key != 5) && (key != 11)) {
                if (key == 19) {
                    if (inputBusy) {
                        // Back with an empty name restores the hero's default name and stops
                        // typing. previousSelection = -1 makes the next frame take the
                        // selection-change branch, which lays out the hero text again. Back with a
                        // non-empty name does nothing here.
                        if (playerName.length() == 0) {
                            setSoftKeys(-4, -3, false);
                            playerName = (PlayerStats.gameMode == 0) ? getText(560) : getText(559);
                            inputBusy = false;
                            highlightName = true;
                            charTimer = -1;
                            charIndex = -1;
                            previousSelection = -1;
                        }
                    } else if (loadPhase == 5) {
                        closeAction = 4;
                        targetState = 6;
                    }
                }
            } else if (inputBusy && (key != 11)) {
                // Only keys 18 and 5 reach here while typing. Key 11 is excluded above, so while
                // typing it only gets to updateNameEntry below. A pending character (charIndex != -1)
                // is committed with charTimer 801 before the length test.
                if ((charIndex != -1) && (playerName.length() == 1)) {
                    charTimer = 801;
                    updateNameEntry();
                }
                // The name needs at least two characters to leave this screen for state 15. A
                // shorter name keeps the entry open.
                if (playerName.length() >= 2) {
                    if (charIndex != -1) {
                        charTimer = 801;
                        updateNameEntry();
                    }
                    inputBusy = false;
                    closeAction = 1;
                    targetState = 15;
                    loadPhase = 1;
                    if (PlayerStats.gameMode == 0) {
                        menuIcon = hero0Sprite.paletteIndex;
                    } else if (PlayerStats.gameMode == 1) {
                        menuIcon = hero1Sprite.paletteIndex;
                    }
                }
            } else if (!inputBusy) {
                // A second confirm on the same frame counter value starts typing the name.
                if (activeIndex == baseY) {
                    inputBusy = true;
                    playerName = (PlayerStats.gameMode == 0) ? getText(560) : getText(559);
                    currentText = getText(1721) + "\\^" + playerName + "\\^";
                    layoutText(sprites[2], currentText, 158, 69);
                    copyArray(Sprite.lineTable, 0, textLineTable, 0, 1000);
                    linesPerPage = 69 / (sprites[2].lineHeight + sprites[2].lineSpacing);
                    pageCount = (textLineTable[0] - 1) / linesPerPage + 1;
                    pageIndex = 0;
                    return;
                }
                // The first confirm only records baseY and returns, so nothing else runs this
                // frame. Typing starts on a confirm while activeIndex still equals baseY.
                activeIndex = baseY;
                return;
            }
            // While typing, the entry is advanced every frame after the key has been handled, and
            // the screen is redrawn.
            if (inputBusy) {
                updateNameEntry();
                needsRedraw = true;
            }
            updateDialogBox((PlayerStats.gameMode == 0) ? 1 : 0);
            updateTransition(true);
        }

        if ((action == 2) && (needsRedraw || forceRedraw)) {
            if (!headingOpen) {
                int centerX = screenWidth >> 1;
                int titleY = (screenHeight >> 2) - 4;
                // While typing, only the band from y 138 down is repainted: 208 - 138 = 70 px at
                // the default height. fullRepaint widens it to the whole screen.
                if (inputBusy && !fullRepaint) {
                    setClipRect(screenGraphics, 0, 138, screenWidth, screenHeight - 138);
                } else {
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                setAnimatorPosition(centerX, titleY);
                String title = getText(154);
                drawText(3, 0, title.toUpperCase(), centerX, titleY + panelTitleCenterY(), 3);
                animators[13].draw();
                animators[12].draw();
                animators[14].draw();
                // Integer.MIN_VALUE is 0x80000000, so this tests the top bit of characterChoices[1].
                if ((characterChoices[1] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[9].drawFrame(screenGraphics, 102, (screenWidth >> 1) + 48, 69, 0, 0, 0);
                }
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);

                sprites[2].setPalette(0);
                drawDialog((PlayerStats.gameMode == 0) ? 7 : 0, animators[17], 0, (PlayerStats.gameMode == 0) ? 15 : 4, (PlayerStats.gameMode == 0) ? 1 : 0);

                if (inputBusy) {
                    String prompt = getText(1721);
                    if (highlightName) {
                        prompt = prompt + "\\^";
                    }
                    String display = prompt + playerName;
                    if (highlightName) {
                        display = display + "\\^";
                    }

                    if (!highlightName && (activeIndex != baseY)) {
                        drawText(2, 0, display, textX, 174, 6);
                    }

                    // Blinking cursor with the character currently being chosen.
                    if (((System.currentTimeMillis() & 256L) != 0L) && (!highlightName || (activeIndex == baseY))
                            && ((playerName.length() + ((charIndex == -1) ? 0 : 1)) < 8)) {
                        // Bit 256 of the millisecond clock toggles every 256 ms, which makes the
                        // cursor blink. It is shown only while the name plus any pending character
                        // is shorter than 8. Once the name has characters, charIndex is shifted by
                        // 32 before being turned into a char.
                        int displayIndex = charIndex;
                        if (playerName.length() > 0) {
                            displayIndex += 32;
                        }
                        if (displayIndex != -1) {
                            display = display + "\\^" + (char) displayIndex + "\\^";
                        }
                        printText(sprites[2], display);
                        // This is read right after printText, so it is the width of display. The 6
                        // x 2 underline is placed just past the text.
                        int stringWidth = Sprite.textWidth;
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, textX + stringWidth, 178, 6, 2);
                    }
                }
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            }

            // needsRedraw is cleared only for menuState 2 with a settled selection. Otherwise
            // this screen keeps redrawing.
            if ((menuState == 2) && (selectedIndex == previousSelection)) {
                needsRedraw = false;
            }
        }

        if (action == 4) {
            drawCheckerBoard();
            needsRedraw = true;
            fullRepaint = true;
            resumeScreen();
        }
    }

    // Handles input and drawing for the options menu.
    private static void runOptionsScreen(int action) throws Exception {
        if (action == 0) {
            setListItems(-1, emptyMenu, 9);
            setSoftKeys(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
        }
        if (action == 3) {
            savedSelections[2] = selectedIndex;
        }
        if (action == 1) {
            if (exitRequested) {
                exitRequested = false;
                transitionTime = 0L;
                busyTimer = 1;
                // Only headingKey 88 with headingChoice 1 starts a new game. Any other key just clears
                // the request and restarts the busy timer.
                if ((headingKey == 88) && (headingChoice == 1)) {
                    startNewSave();
                    showHeadingText(getText(89));
                    headingOpen = true;
                }
            } else {
                updateSelection();
                int key = highestPressed();
                if ((key != 18) && (key != 5) && (key != 11)) {
                    if (key == 19) {
                        closeAction = 4;
                        targetState = 6;
                    }
                } else if ((listItems[selectedIndex] & 0xfffffff) == 85) {
                    closeAction = 4;
                    targetState = 24;
                    questionKind = 5;
                } else if ((listItems[selectedIndex] & 0xfffffff) == 29) {
                    closeAction = 4;
                    targetState = 11;
                    questionKind = 1;
                } else if ((listItems[selectedIndex] & 0xfffffff) == 205) {
                    closeAction = 4;
                    targetState = 11;
                    questionKind = 4;
                }
            }
            updateTransition(true);
        }

        if (action == 2) {
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (!headingOpen) {
                    int centerX = screenWidth >> 1;
                    int titleY = (screenHeight >> 1) - 20;
                    // The whole screen is painted until busyTimer reaches 0. After that, only the
                    // list box is clipped, with 2 px margins: a box 120 wide gives x 26 and width
                    // 124 at the default width.
                    if (fullRedraw) {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else {
                        int boxWidth = animators[11].sprite.getFrameWidth(2);
                        animators[11].sprite.getFrameHeight(2);
                        setClipRect(screenGraphics, (screenWidth - boxWidth) / 2 - 2, titleY + panelTitleCenterY() + 30, boxWidth + 4, 84);
                    }
                    setAnimatorPosition(centerX, titleY);
                    if (busyTimer == 0) {
                        fullRedraw = false;
                    }
                    String title = getText(68);
                    drawText(3, 0, title.toUpperCase(), centerX, titleY + panelTitleCenterY() + 4, 3);
                    int listTop = titleY + panelBodyTop();
                    int listHeight = panelBodyHeight();
                    setClipRect(screenGraphics, centerX - 73, listTop, 146, listHeight);
                    drawCentredList(titleY + panelBodyCenterY(), 1);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }
        if (action == 4) {
            resumeScreen();
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            needsRedraw = true;
            fullRedraw = true;
        }
    }

    // Handles input and drawing for the level selection menu.
    private static void updateLevelScreen(int action) throws Exception {
        if (action == 0) {
            setListItems(-1, layoutB, 5);
            setSoftKeys(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
            // A bestLevel outside 0..11 leaves through this label. That also skips the hasRecord
            // check, so entry 165 stays as it is.
            levelList:
            if (!secretUnlocked) {
                // Each case falls through to the entries of the later levels.
                switch (bestLevel) {
                    // bestLevel is where entries start being hidden. 0 hides every entry from 155
                    // on, 10 hides only 164, and 11 hides none of these. 166 sits after 156
                    // because choosing entry 166 sets bestLevel to 2.
                    case 0:
                        hideListItem(155, false);
                    case 1:
                        hideListItem(156, false);
                    case 2:
                        hideListItem(166, false);
                    case 3:
                        hideListItem(157, false);
                    case 4:
                        hideListItem(158, false);
                    case 5:
                        hideListItem(159, false);
                    case 6:
                        hideListItem(160, false);
                    case 7:
                        hideListItem(161, false);
                    case 8:
                        hideListItem(162, false);
                    case 9:
                        hideListItem(163, false);
                    case 10:
                        hideListItem(164, false);
                        break;
                    case 11:
                        break;
                    default:
                        break levelList;
                }
                if (!hasRecord) {
                    hideListItem(165, false);
                }
            }
            // Entry 166 always gets this second call with true, whatever the progress.
            hideListItem(166, true);
        }
        if (action == 1) {
            updateSelection();
            int key = highestPressed();
            // 536870912 equals 0x20000000, so this only tests whether that bit is clear. Entries
            // with the bit set get a different cursor and ignore confirm.
            if ((listItems[selectedIndex] & 0x20000000) != 536870912) {
                setSoftKeys(-4, -3, false);
            } else {
                setSoftKeys(-4, -1, false);
            }
            // Keys 18, 5 and 11 all take the confirm path here. Key 19 leads back to state 6.
            if (((listItems[selectedIndex] & 0x20000000) != 536870912) && ((key == 18) || (key == 5) || (key == 11))) {
                appliedBonusDays = 0;
                bonusEnabled = false;
                bonusCount = 0;
                // Each entry sets bestLevel, and that value drives the hiding switch the next time
                // this screen opens. The default case leaves bestLevel as it was.
                switch (listItems[selectedIndex] & 0xfffffff) {
                    case 155:
                        bestLevel = 0;
                        currentChapter = 11;
                        bonusEnabled = false;
                        break;
                    case 156:
                        bestLevel = 1;
                        currentChapter = 11;
                        bonusEnabled = true;
                        checkpointIndex = 0;
                        break;
                    case 157:
                        bestLevel = 3;
                        currentChapter = 12;
                        bonusEnabled = false;
                        break;
                    case 158:
                        bestLevel = 4;
                        currentChapter = 12;
                        bonusEnabled = true;
                        checkpointIndex = 1;
                        break;
                    case 159:
                        bestLevel = 5;
                        appliedBonusDays = checkpoints[1][3];
                        currentChapter = 13;
                        bonusEnabled = false;
                        break;
                    case 160:
                        bestLevel = 6;
                        currentChapter = 13;
                        bonusEnabled = true;
                        checkpointIndex = 2;
                        break;
                    case 161:
                        bestLevel = 7;
                        appliedBonusDays = checkpoints[2][3];
                        currentChapter = 14;
                        bonusEnabled = false;
                        break;
                    case 162:
                        bestLevel = 8;
                        currentChapter = 14;
                        bonusEnabled = true;
                        checkpointIndex = 3;
                        break;
                    case 163:
                        bestLevel = 9;
                        appliedBonusDays = checkpoints[3][3];
                        currentChapter = 15;
                        bonusEnabled = false;
                        break;
                    case 164:
                        bestLevel = 10;
                        currentChapter = 15;
                        bonusEnabled = true;
                        checkpointIndex = 4;
                        break;
                    case 165:
                        bestLevel = 11;
                        appliedBonusDays = checkpoints[4][3];
                        currentChapter = 16;
                        bonusEnabled = false;
                        break;
                    case 166:
                        bestLevel = 2;
                        currentChapter = 17;
                        bonusEnabled = false;
                        appliedBonusDays = checkpoints[0][3];
                        break;
                    default:
                        break;
                }
                backgroundIndex = bestLevel;
                // Bonus entries read their row of checkpoints. For example, entry 158 uses row 1:
                // bonusLimit comes from column 9, bonusCount from column 3, and paletteBank from
                // column 8 unless that holds -1. Non-bonus entries after the first instead preload
                // appliedBonusDays from column 3 of the previous row.
                if (bonusEnabled) {
                    if (checkpoints[checkpointIndex][8] != -1) {
                        paletteBank = checkpoints[checkpointIndex][8];
                    }
                    bonusLimit = checkpoints[checkpointIndex][9];
                    bonusCount = checkpoints[checkpointIndex][3];
                }
                closeAction = 1;
                targetState = 15;
                loadPhase = 1;
                // A name whose first byte is zero is replaced by the default name of the chosen
                // hero: text 560 for hero 0, 559 for hero 1.
                byte[] nameBytes = playerName.getBytes();
                if (PlayerStats.gameMode == 0) {
                    menuIcon = hero0Sprite.paletteIndex;
                    if (nameBytes[0] == 0) {
                        playerName = getText(560);
                    }
                } else if (PlayerStats.gameMode == 1) {
                    menuIcon = hero1Sprite.paletteIndex;
                    if (nameBytes[0] == 0) {
                        playerName = getText(559);
                    }
                }
            } else if (key == 19) {
                closeAction = 4;
                targetState = 6;
            }
            updateTransition(true);
        }

        if (action == 2) {
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (!headingOpen) {
                    int centerX = screenWidth >> 1;
                    int titleY = (screenHeight >> 1) - 20;
                    if (fullRedraw) {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        drawCheckerBoard();
                    } else {
                        // The footer band is repainted on partial redraws too, before the clip
                        // moves to the list box.
                        int footerHeight = sprites[9].getFrameHeight(45) + 4;
                        setClipRect(screenGraphics, 0, screenHeight - footerHeight, screenWidth, footerHeight);
                        drawCheckerBoard();
                        int boxWidth = animators[11].sprite.getFrameWidth(2);
                        int rowHeight = animators[11].sprite.getFrameHeight(2);
                        setClipRect(screenGraphics, (screenWidth - boxWidth) / 2 - 2, titleY + panelTitleCenterY() + 15, boxWidth + 4, rowHeight * 5 + 30);
                    }
                    setAnimatorPosition(centerX, titleY);
                    if (busyTimer == 0) {
                        fullRedraw = false;
                    }
                    String title = getText(74);
                    drawText(3, 0, title.toUpperCase(), centerX, titleY + panelTitleCenterY() + 4, 3);
                    int listTop = titleY + panelBodyTop();
                    int listHeight = panelBodyHeight();
                    setClipRect(screenGraphics, centerX - 73, listTop, 146, listHeight);
                    drawCentredList(titleY + panelBodyCenterY(), 1);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }

        if (action == 4) {
            resumeScreen();
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            needsRedraw = true;
            fullRedraw = true;
        }
    }

    // Handles the yes/no option dialog and its rendering.
    private static void updateSettingsScreen(int action) throws Exception {
        if (action == 0) {
            switch (questionKind) {
                case 1:
                    // Row 0 is preselected when the option is on. For questionKind 4 the mapping is
                    // inverted: hintsOff selects row 1.
                    savedSelections[3] = soundEnabled ? 0 : 1;
                    break;
                case 2:
                    savedSelections[3] = vibrationEnabled ? 0 : 1;
                    break;
                case 4:
                    savedSelections[3] = hintsOff ? 1 : 0;
                    break;
                default:
                    break;
            }
            setListItems(3, helpIds, 9);
            setSoftKeys(-4, -3, false);
            drawCheckerBoard();
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            fullRedraw = true;
        }

        if (action == 1) {
            int key = highestPressed();
            if ((key != 18) && (key != 5) && (key != 11)) {
                if (key == 19) {
                    closeAction = 4;
                    targetState = 8;
                }
            } else {
                // Id 34 turns the option on and id 35 turns it off. Any other id still closes the
                // dialog back to state 8.
                if ((listItems[selectedIndex] & 0xfffffff) == 34) {
                    switch (questionKind) {
                        case 1:
                            // The setting is saved before music starts.
                            soundEnabled = true;
                            saveGame();
                            playMusic(0, true);
                            break;
                        case 4:
                            hintsOff = false;
                            saveGame();
                            break;
                        default:
                            break;
                    }
                } else if ((listItems[selectedIndex] & 0xfffffff) == 35) {
                    switch (questionKind) {
                        case 1:
                            // Sound is reset before the flag is cleared and saved.
                            resetSound();
                            soundEnabled = false;
                            saveGame();
                            break;
                        case 4:
                            hintsOff = true;
                            saveGame();
                            break;
                        default:
                            break;
                    }
                }
                closeAction = 4;
                targetState = 8;
            }
            updateSelection();
            updateTransition(true);
        }

        if (action == 2) {
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                int centerX = screenWidth >> 1;
                int titleY = (screenHeight >> 1) + 0;
                if (fullRedraw) {
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                } else {
                    int boxWidth = animators[11].sprite.getFrameWidth(2);
                    int rowHeight = animators[11].sprite.getFrameHeight(2);
                    setClipRect(screenGraphics, (screenWidth - boxWidth) / 2 - 2, titleY + panelTitleCenterY() + 25, boxWidth + 4, rowHeight * 2 + 15);
                }
                setAnimatorPosition(centerX, titleY);
                if (busyTimer == 0) {
                    fullRedraw = false;
                }
                String title = "";
                switch (questionKind) {
                    case 1:
                        title = getText(29);
                        break;
                    case 4:
                        title = getText(205);
                        break;
                    default:
                        break;
                }
                drawText(3, 0, title.toUpperCase(), centerX, titleY + panelTitleCenterY(), 3);
                int listTop = titleY + panelBodyTop();
                int listHeight = panelBodyHeight();
                setClipRect(screenGraphics, centerX - 73, listTop, 146, listHeight);
                drawCentredList(titleY + panelBodyCenterY(), 1);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }

        if (action == 4) {
            resumeScreen();
            switch (questionKind) {
                // The cancel dialog always reopens with row 0 selected.
                case 4:
                    selectedIndex = 0;
                    previousSelection = 0;
                    break;
                default:
                    break;
            }
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawCheckerBoard();
            needsRedraw = true;
            fullRedraw = true;
        }
    }
	// ---- Pause menu, about, play, map, conversation and help screens

  /**
   * Action 0 sets the screen up, 1 reads input, 2 draws, 3 tears down and 4 runs the pending
   * action; every screen handler here uses these codes.
   */
  private static void runPauseMenu(int action) throws Exception {
    if (action == 0) {
      savedSelections[5] = 0;
      setListItems(-1, paletteTable, 9);
      clearHint();
      busyTimer = 1;
      transitionTime = 0L;
      needsRedraw = true;
      fullRedraw = true;
      repaintNeeded = false;
      // The menu edits copies of barMax, heroPalette and moveDelay, and action 3 writes them back.
      barMaxCopy = barMax;
      heroPaletteCopy = heroPalette;
      moveDelayCopy = moveDelay;
      if (lastState == 15)
        returnToMenu = canResume;
      iconOffset = 0;
      setSoftKeys(-4, -3, false);
    }
    if (action == 3) {
      barMax = barMaxCopy;
      heroPalette = heroPaletteCopy;
      moveDelay = moveDelayCopy;
      isCancelPressed = true;
      savedSelections[4] = selectedIndex;
    }
    if (action == 1) {
      if (exitRequested) {
        exitRequested = false;
        transitionTime = 0L;
        busyTimer = 1;
        if (headingKey == 97 && headingChoice == 1) {
          loadPhase = 2;
          targetState = 6;
          setState(4);
          return;
        }
      } else {
        if (!repaintNeeded)
          updateSelection();
        if (currentMenu == optionOrder && !repaintNeeded) {
          savedSelections[5] = selectedIndex;
          iconOffset = selectedIndex;
          setSoftKeys(-4, -3, false);
          setListItems(-1, paletteTable, 5);
          busyTimer = 0;
          transitionTime = 0L;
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
          if ((listItems[selectedIndex] & 268435455) == 95) {
            // Goes to state 21 when the exit prompt is active and introStep has reached 2,
            // otherwise to state 15. The back path below makes the same choice.
            if (introRunning && introStep >= 2) {
              clearHint();
              setState(21);
            } else {
              setState(15);
            }
            gamePaused = false;
          } else if ((listItems[selectedIndex] & 268435455) == 68) {
            closeAction = 4;
            targetState = 13;
            stateChanged = true;
          } else if ((listItems[selectedIndex] & 268435455) == 69) {
            closeAction = 4;
            targetState = 23;
            stateChanged = true;
          } else if ((listItems[selectedIndex] & 268435455) == 60) {
            closeAction = 4;
            targetState = 24;
            questionKind = 4;
            stateChanged = true;
          } else if ((listItems[selectedIndex] & 268435455) == 73) {
            closeAction = 4;
            targetState = 24;
            questionKind = 3;
            stateChanged = true;
          }
        } else if (pressed == 19) {
          needsRedraw = true;
          // A first back only clears repaintNeeded and resets the cursor; only a second back
          // leaves the menu.
          if (repaintNeeded) {
            repaintNeeded = false;
            setSoftKeys(-4, -3, false);
          } else {
            if (introRunning && introStep >= 2) {
              clearHint();
              setState(21);
            } else {
              setState(15);
            }
            gamePaused = false;
          }
        }
      }
    }
    if (action == 2 &&
      (needsRedraw || forceRedraw)) {
      // After the first full draw fullRedraw is false, so only the strip from y=140 down is
      // redrawn (68 pixels on a 208 screen), unless forceRedraw asks for everything.
      if (!fullRedraw && !forceRedraw) {
        int w = screenWidth;
        int h = screenHeight - 140;
        setClipRect(screenGraphics, 0, 140, w, h);
      } else {
        renderScreen();
        int w = screenWidth, h = screenHeight;
        setClipRect(screenGraphics, 0, 0, w, h);
      }
      Sprite s = sprites[9];
      Graphics graphics = screenGraphics;
      // Each icon uses two frames: iconOffset 3 draws frame 134.
      int iconFrame = 128 + (iconOffset << 1);
      Graphics g = graphics;
      int frame = iconFrame;
      s.drawFrame(g, frame, 88, 100, 0, 0, 0);
      drawText(3, 0, formatText(getText(1219 + iconOffset)).toUpperCase(), 88, 22, 3);
      fullRedraw = false;
      String str = "-";
      if (focusWindow >= 0)
        str = "- " + formatText(lookupTitle(messageWindows[focusWindow][0]));
      // 15<<3 wraps the text at 120 pixels.
      str = wrapText(sprites[2], str, 15 << 3);
      drawText(2, 0, str, 29, 41, 20);
      printText(sprites[2], str);
      int lineY = 40 + (Sprite.textHeight + 4);
      int row = 0;
      // Lists the other messageWindows rows, skipping the focused one already printed, with
      // lineHeight+4 pixels per line. Entries with an id of 0 or less show as "-".
      while (row < 3) {
        if (row != focusWindow) {
          int shownRow = -1;
          if (messageWindows[row][0] > 0) {
            shownRow = row;
            str = "- " + formatText(lookupTitle(messageWindows[row][0]));
          } else {
            str = "-";
          }
          str = wrapText(sprites[2], str, 15 << 3);
          drawText(2, 0, str, 29, lineY + 1, 20);
          printText(sprites[2], str);
          lineY += Sprite.textHeight + 4;
        }
        row++;
      }
      drawCentredListSpaced(172, 4, 10);
    }
    if (action == 4)
      resumeScreen();
  }

  private static void initPanelBuffer() {
    panelHeight = 100;
    listHeight = 52 + panelHeight;
    panelImage = Image.createImage(176, 156);
    panelGraphics = panelImage.getGraphics();
    // Starting at listHeight (152) gives (152-152)/20 = 0 rows in view, so text enters from the
    // bottom.
    panelScrollY = listHeight;
    // The sprite's text range is saved here and restored by releasePanelBuffer, because
    // drawScrollingPanel overwrites it on every draw.
    savedTextStart = Sprite.textStart;
    savedTextEnd = Sprite.textEnd;
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(0, 52, 176, panelHeight);
  }

  // Renders the current text row into the off-screen strip and blits it; returns true once every row has scrolled past.
  private static boolean drawScrollingPanel(Graphics g, int scrollY, int top, int viewH) {
    // With no buffer the scroll counts as finished, and runAboutScreen then resets panelScrollY.
    if (panelGraphics == null)
      return true;
    // Ring height is panelHeight rounded up to the next whole 20-pixel row: 100 gives (5+1)*20 =
    // 120, which is six row slots.
    int pitch = (panelHeight / 20 + 1) * 20;
    int visibleRows;
    // Counts the rows scrolled into view. Scrolling ends only once the text's rows plus
    // listHeight/20 (152/20 = 7) extra rows have passed, so the last line clears the window first.
    if ((visibleRows = (listHeight - scrollY) / 20) >= Sprite.lineTable[0] + listHeight / 20)
      return true;
    // Each row reuses a 20-pixel slot of the ring: row 7 lands at 140 % 120 = 20 and overwrites
    // row 1.
    int sliceY = visibleRows * 20 % pitch;
    panelGraphics.setColor(16777215);
    panelGraphics.fillRect(0, sliceY, 176, 20);
    // Row bounds sit in every third entry from index 1. Row n runs from entry (n-1)*3+1 to entry
    // n*3+1, and row 0 starts at 0.
    Sprite.textStart = (visibleRows > 0) ? (int) Sprite.lineTable[(visibleRows - 1) * 3 + 1] : 0;
    Sprite.textEnd = Sprite.lineTable[visibleRows * 3 + 1];
    // Rows past the text's last line stay blank.
    if (visibleRows < Sprite.lineTable[0])
      sprites[2].drawText(panelGraphics, versionText, 88, sliceY + 2, 17, false);
    // Java's % keeps the sign of the dividend, so this offset goes negative once scrollY drops
    // below top. The second blit fills whatever the first leaves of the viewport.
    int screenY = (scrollY - top) % pitch;
    g.drawImage(panelImage, 0, screenY + top, 20);
    if (screenY + pitch < viewH)
      g.drawImage(panelImage, 0, screenY + top + pitch, 20);
    return false;
  }

  private static void releasePanelBuffer() {
    panelImage = null;
    panelGraphics = null;
    Sprite.textStart = savedTextStart;
    Sprite.textEnd = savedTextEnd;
  }

  private static void runAboutScreen(int action) throws Exception {
    if (action == 0) {
      setSoftKeys(-4, -1, false);
      sprites[2].setPalette(0);
      versionText = getText(99);
      sprites[2].setPalette(0);
      String ver;
      // Falls back to "0.0.1" when MIDlet-Version is missing or empty.
      if ((ver = midlet.getAppProperty("MIDlet-Version")) == null || ver.equals(""))
        ver = "0.0.1";
      versionText = formatMessage(versionText, ver);
      // A height of 9999 leaves the layout effectively unbounded, so all of the text is laid out.
      layoutText(sprites[2], versionText, screenWidth, 9999);
      Sprite font = sprites[2];
      String s = versionText;
      font.setText(s, null);
      loadStep = screenHeight - 32;
      initPanelBuffer();
    }
    if (action == 1) {
      int key = highestHeld();
      // Scrolls two pixels per tick, or four while key 5, 11, 14 or 2 is held; 19 leaves to state
      // 6.
      int speed = 2;
      if (key == 19) {
        setState(6);
        playEffect(8);
      } else if (key == 5 || key == 11 || key == 14 || key == 2) {
        speed = 4;
      }
      loadStep -= speed;
      sprites[2].setText(versionText, null);
      // Once the line is fully above the top edge, it wraps back to the bottom.
      if (loadStep < -Sprite.textHeight)
        loadStep = screenHeight;
      panelScrollY -= speed;
      // The last draw reported the end, so the scroll restarts from the bottom.
      if (panelScrollDone)
        panelScrollY = listHeight;
    }
    if (action == 3)
      releasePanelBuffer();
    if (action == 2) {
      drawCheckerBoard();
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 52, 176, panelHeight);
      // Clips to the 100-pixel panel band at y=52 so the ring blits stay inside it; the full
      // screen clip is restored afterwards.
      screenGraphics.setClip(0, 52, 176, panelHeight);
      sprites[2].setPalette(0);
      panelScrollDone = drawScrollingPanel(screenGraphics, panelScrollY, 52, panelHeight);
      screenGraphics.setClip(0, 0, 176, 208);
    }
    if (action == 4)
      resumeScreen();
  }

  private static void runPlayScreen(int action) throws Exception {
    if (action == 0) {
      fullRedraw = true;
      actionPressed = true;
      setSoftKeys(-2, -1, false);
      loadPhase = 5;
      // Returning from state 12 keeps the current scene.
      if (lastState != 12)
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
      if (cameraActor != null) {
        // reloadNeeded skips exactly one followTarget call.
        if (reloadNeeded) {
          reloadNeeded = false;
        } else {
          cameraActor.followTarget();
        }
      }
      int pressed;
      // Back or a forced redraw opens state 12, except while currentScreen is 27 or the game is over.
      if (((pressed = highestSetBit()) == 19 || forceRedraw) &&
              currentScreen != 27 && !gameOver) {
        gamePaused = true;
        setState(12);
        resetSound();
      }
      if (battleFlag == 0 &&
              findFreeSlot() > 0) {
        int slot = takeSlot();
        bindId(slot, true);
      }
      isCancelPressed = false;
    }
    if (action == 2) {
      renderScreen();
      drawScriptWait();
    }
  }

  private static void runMapScreen(int action) throws Exception {
    if (action == 0) {
      buildMinimap();
      fadeStep = 0;
      if (introRunning) {
        setSoftKeys(-1, -1, false);
      } else {
        setSoftKeys(-1, -6, false);
      }
      needsRedraw = true;
      mapCols = SoundPlayer2.levelSize[0][2];
      mapRows = SoundPlayer2.levelSize[0][3];
      // The bounds shrink to the smallest body with stats[10] == 1, using its stats[8] and
      // stats[9] divided by 12.
      for (int i = 0; i < bodies.length; i++) {
        if (bodies[i].params[10] == 1) {
          mapCols = Math.min(mapCols, bodies[i].params[8] / 12);
          mapRows = Math.min(mapRows, bodies[i].params[9] / 12);
        }
      }
      // Maps shorter than the 137-pixel view stay pinned at the top; taller ones start near the
      // player.
      if (mapRows * tileScale < 137) {
        cameraY = 0;
        mapFitsHeight = true;
      } else {
        cameraY = Math.max(0, ((roundToPixel(player.screenY) - (screenHeight >> 1)) / 12));
        mapFitsHeight = false;
      }
      // Clamps the view so it never runs past the end of the map: a map 200 high allows cameraY up
      // to 63.
      if (cameraY > mapRows * tileScale - 137) {
        cameraY = Math.max(0, mapRows * tileScale - 137);
      }
      if (mapCols * tileScale < 153) {
        cameraX = 0;
        mapFitsWidth = true;
      } else {
        mapFitsWidth = false;
        cameraX = Math.max(0, ((roundToPixel(player.screenX) - (screenWidth >> 1)) / 12));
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
      if (introRunning) {
        showDialog(1024 + introStep,
                introSteps[introStep][2] + 0,
                introSteps[introStep][3], introSteps[introStep][4] == 1,
                introSteps[introStep][5] == 1, introSteps[introStep][6]);
        Sprite icons = sprites[9];
        Graphics g = screenGraphics;
        // Bit 0x100 of the clock flips every 256 ms, alternating frames 40 and 41 to make a
        // blinking marker.
        int markerFrame = ((System.currentTimeMillis() & 0x100L) != 0L) ? 40 : 41;
        int frame = markerFrame;
        icons.drawFrame(g, frame, 167, 180, 0, 0, 0);
      }
    }
    if (action == 4)
      resumeScreen();
  }

  private static void runConversationScreen(int action) throws Exception {
    if (action == 0) {
      setSoftKeys(-4, -3, false);
      busyTimer = 1;
      transitionTime = 0L;
      needsRedraw = true;
      // Any open stream is closed before each loadResource.
      closeStream();
      loadResource("/DIA");
      conversationMachines = new ScriptMachine[26];
      conversationEntries = new int[26];
      int[] slots = new int[26];
      int j;
      for (j = 0; j < 26; j++) {
        conversationMachines[j] = new ScriptMachine();
        conversationMachines[j].loadState(j);
        conversationMachines[j].enterSection(0);
        // accumulator is read after each enterSection(0). Its full value goes into conversationEntries, and
        // divided by 512 it names the slot to load: 1536 gives slot 3.
        slots[j] = accumulator / 512;
        conversationEntries[j] = accumulator;
      }
      setListItemsWithMode(-1, conversationEntries, 5, 1);
      String slotPath = "/" + getLanguageCode(languageIndex);
      for (j = 0; j < 26; j++) {
        // Slots already present are not loaded again, so entries that share a slot load it only
        // once.
        if (!hasSlot(slots[j])) {
          tryLoadSlot(slotPath, slots[j]);
        }
      }
      closeStream();
      loadResource("/6");
      sprites[15] = loadSprite(31, 1, true, true);
      answerOrder = new int[5];
      PlayerStats.gameMode = 0;
      conversationOpen = false;
      setScene(0);
    }
    // Drops the per-screen arrays when leaving, and play starts again on screen 0.
    if (action == 3) {
      currentScreen = 0;
      answerOrder = null;
      conversationMachines = null;
      conversationEntries = null;
    }
    if (action == 1) {
      if (!conversationOpen)
        updateSelection();
      int pressed;
      if ((pressed = highestSetBit()) == 18 || pressed == 5 || pressed == 11) {
        if (!conversationOpen) {
          currentScreen = 7;
          menuState = 3;
          animators[4].setAnimation(animTable[menuState][1], 1);
          conversationOpen = true;
          setSoftKeys(-4, -1, false);
          PlayerStats.resetBonus();
          conversationScript = conversationMachines[selectedIndex];
          conversationScript.enterSection(0);
          conversationScript.setValue(0, 0);
          choiceListState = 3;
          shuffleNeeded = true;
          scoreChecked = false;
          weakAnswerCount = 0;
          wrongAnswerCount = 0;
          bestAnswerCount = 0;
          itemHandle = conversationScript.getSlot(13);
          emptyValue = conversationScript.getSlotAt(1, PlayerStats.gameMode);
          lastRecord = -1;
          int k = 0;
          setScene(5);
        }
      } else if (pressed == 19) {
        // Back inside a conversation returns to the list; back from the list leaves through
        // targetState 6.
        if (conversationOpen) {
          conversationOpen = false;
          setSoftKeys(-4, -3, false);
          setScene(0);
          needsRedraw = true;
        } else {
          closeAction = 4;
          targetState = 6;
        }
      } else if (pressed == 13 && !conversationOpen) {
        // Key 13 toggles between the two options. Switching to 1 needs the sign bit of
        // characterChoices[1] clear, but switching back to 0 is always allowed.
        if (PlayerStats.gameMode == 0 && (characterChoices[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
          PlayerStats.gameMode = 1;
        } else if (PlayerStats.gameMode == 1) {
          PlayerStats.gameMode = 0;
        }
        needsRedraw = true;
      }
      if (conversationOpen) {
        updateDialogBox(1);
        updateMenu();
        PlayerStats.stepBonus();
        // A conversation in play is redrawn every frame (its meter and prompt move), and the
        // list once more when it ends.
        needsRedraw = true;
      }
      updateScene();
      updateTransition(true);
    }
    if (action == 2) {
      // Redrawing continues while a dialog is pending and actor 11 has not finished.
      if (rowSheetLoaded && !animators[11].isFinished())
        needsRedraw = true;
      if (needsRedraw || forceRedraw) {
        drawCheckerBoard();
        if (conversationOpen) {
          drawMenu();
          drawScene();
        } else {
          int centerX = screenWidth >> 1;
          int centerY = screenHeight >> 1;
          // centerY - centerY/2 - centerY/4 puts the header a quarter of the way down: on a 208-pixel screen that is
          // 104 - 52 - 26 = 26.
          drawText(3, 0, "Playing as " + ((PlayerStats.gameMode == 0) ? formatText(getText(570)) : formatText(getText(563))), centerX, centerY - (centerY >> 1) - (centerY >> 2), 33);
          drawText(3, 0, "Press 7 to change", centerX, centerY - (centerY >> 1) - (centerY >> 2), 17);
          setAnimatorPosition(centerX, centerY);
          drawText(3, 0, "Conversations", centerX, centerY + panelTitleCenterY(), 3);
          setClipRect(screenGraphics, centerX - 146 / 2, centerY + panelBodyTop(), 146, panelBodyHeight());
          drawCentredList(centerY + panelBodyCenterY(), 1);
        }
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        needsRedraw = false;
      }
    }
  }

  private static void runHelpScreen(int action) throws Exception {
    if (action == 0) {
      setSoftKeys(-4, -1, false);
      scrollListTo(-1, 0);
      if (lastState != 12)
        drawCheckerBoard();
      loadStep = 0;
      busyTimer = 1;
      transitionTime = 0L;
      needsRedraw = true;
      actionPressed = true;
      fullRedraw = true;
    }
    if (action == 1) {
      int pressed;
      if ((pressed = highestSetBit()) == 19) {
        closeAction = 4;
        // Back sets targetState to the current lastState.
        targetState = lastState;
        playEffect(8);
      } else if (pressed == 12 || pressed == 4) {
        // There are five pages, 0 to 4, and the effect plays only when the cursor actually moves.
        loadStep++;
        if (loadStep >= 5) {
          loadStep = 4;
        } else {
          playEffect(8);
        }
        needsRedraw = true;
      } else if (pressed == 10 || pressed == 3) {
        loadStep--;
        if (loadStep < 0) {
          loadStep = 0;
        } else {
          playEffect(8);
        }
        needsRedraw = true;
      }
      updateTransition(true);
    }
    if (action == 2 &&
      (needsRedraw || forceRedraw)) {
      if (lastState == 12 &&
        fullRedraw)
        renderScreen();
      if (!headingOpen) {
        int originX = screenWidth >> 1;
        int originY = (screenHeight >> 1) - 20;
        if (fullRedraw) {
          setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        } else {
          int width = animators[0].sprite.getFrameWidth(17);
          int left = (screenWidth - width) / 2 - 2;
          int top = originY + panelTitleCenterY() + 30;
          setClipRect(screenGraphics, left, top, width + 4, 110);
        }
        setAnimatorPosition(originX, originY);
        drawText(3, 0, getText(69).toUpperCase(), originX, originY + panelTitleCenterY() + 4, 3);
        // Page text ids run from 913 to 917.
        int textId = 913 + loadStep;
        versionText = getText(textId);
        versionText = wrapText(sprites[2], versionText, 126);
        setClipRect(screenGraphics, originX - 73, originY + panelBodyTop(), 146, panelBodyHeight());
        // lineSpacing is switched to 10 for this draw and restored right after.
        int savedSpacing = sprites[2].lineSpacing;
        (sprites[2]).lineSpacing = 10;
        drawText(2, 0, versionText, originX - 63 + 0, originY + panelBodyCenterY() - 38 + 0, 20);
        sprites[2].lineSpacing = savedSpacing;
        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        if (closeAction == 0 && busyTimer == 0 && !stateChangePending) {
          drawText(2, 0, (loadStep + 1) + "/" + 5, originX, originY + panelBodyCenterY() + 44, 17);
          // Arrows are drawn only where a previous or next page exists.
          if (loadStep > 0) {
            Sprite s = animators[14].sprite;
            Graphics g = screenGraphics;
            int y = originY + panelBodyCenterY() + 51;
            int x = originX - 63 + 0;
            s.drawSubFrame(g, 41, 0, x, y, 0, 0, 0);
          }
          if (5 - 1 > loadStep) {
            Sprite s = animators[14].sprite;
            Graphics g = screenGraphics;
            int y = originY + panelBodyCenterY() + 51;
            int x = originX + 63 - 0;
            s.drawSubFrame(g, 40, 0, x, y, 0, 0, 0);
          }
        }
      }
      needsRedraw = false;
    }
    // After the pending action runs, the whole screen is cleared and fully redrawn.
    if (action == 4) {
      resumeScreen();
      setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
      drawCheckerBoard();
      needsRedraw = true;
      fullRedraw = true;
    }
  }
	// ---- State handlers, MIDlet lifecycle and input

    // Confirmation screen; phase 0 enters, 1 handles input, 2 draws, 4 leaves, 5 resumes
    private static void handleConfirmState(int phase) throws Exception {
        if (phase == 0) {
            if (questionKind == 6) {
                stageOffsets[24] = 0;
            } else {
                stageOffsets[24] = 6;
            }
            savedSelections[8] = 1;
            setListItems(8, confirmMenuItems, 9);
            if (questionKind == 1) {
                Image logo = images[0];
                drawImage(screenGraphics, logo, 0, 0, 20);
            } else if (questionKind != 4 && questionKind != 3) {
                drawCheckerBoard();
            }
            if (questionKind == 1) {
                setSoftKeys(-1, -3, false);
            } else {
                setSoftKeys(-4, -3, false);
            }
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            actionPressed = true;
            fullRedraw = true;
        }
        if (phase == 1) {
            if (exitRequested) {
                exitRequested = false;
                transitionTime = 0L;
                busyTimer = 1;
                if (headingKey == 89) {
                    setState(8);
                    return;
                }
            } else {
                updateSelection();
                int action = highestPressed();
                // Input is ignored while a transition is running, so a key press cannot start a
                // second transition.
                if (closeAction != 0) {
                    action = 0;
                }
                // Actions 18, 5 and 11 select the current item; 19 backs out to the previous
                // state, except in mode 1 where there is no back.
                if (action != 18 && action != 5 && action != 11) {
                    if (action == 19 && questionKind != 1) {
                        closeAction = 4;
                        targetState = lastState;
                    }
                } else if ((listItems[selectedIndex] & 0xfffffff) == 6) {
                    switch (questionKind) {
                        case 1:
                            closeAction = 4;
                            targetState = 3;
                            soundEnabled = true;
                            playMusic(0, true);
                            break;
                        case 2:
                            stopAllSounds();
                            // A negative exitCode makes the run loop end, which releases the cache
                            // and destroys the MIDlet.
                            exitCode = -1;
                            return;
                        case 3:
                            // Starts a fresh game before exiting only when no progress at all has
                            // been made.
                            if (bonusPoints == 0 && activeWindows == 0 && PlayerStats.tablesMask(true) == 0 && !hasRecord && totalTime == 0) {
                                autoMove = false;
                                isRefreshing = false;
                                bonusEnabled = false;
                                saveGame();
                                startNewSave();
                            }
                            exitCode = -1;
                            return;
                        case 4:
                            if (bonusPoints == 0 && activeWindows == 0 && PlayerStats.tablesMask(true) == 0 && !hasRecord && totalTime == 0) {
                                autoMove = false;
                                isRefreshing = false;
                                bonusEnabled = false;
                                saveGame();
                                startNewSave();
                            }
                            loadPhase = 2;
                            targetState = 6;
                            setState(4);
                            return;
                        case 5:
                            // Mode 5 clears exitRequested only after the queued action 89 is handled
                            // at the start of phase 1, which then switches to state 8.
                            startNewSave();
                            closeAction = 2;
                            showHeadingKey(89);
                            break;
                        case 6:
                            closeAction = 4;
                            targetState = 7;
                            // restarting stays true only for the duration of startNewSave.
                            restarting = true;
                            startNewSave();
                            restarting = false;
                            currentChapter = 11;
                            backgroundIndex = 0;
                            PlayerStats.resetAll();
                            break;
                        default:
                            break;
                    }
                } else if ((listItems[selectedIndex] & 0xfffffff) == 7) {
                    closeAction = 4;
                    targetState = lastState;
                    if (questionKind == 1) {
                        targetState = 3;
                    }
                }
            }
            updateTransition(true);
        }
        if (phase == 2) {
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
                fullRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                if (questionKind == 1) {
                    Image logo = images[0];
                    drawImage(screenGraphics, logo, 0, 0, 20);
                }
                if (questionKind == 4 || questionKind == 3) {
                    renderScreen();
                }
                if (questionKind == 5) {
                    drawCheckerBoard();
                }
                if (!headingOpen) {
                    int centerX = screenWidth >> 1;
                    int centerY = (screenHeight >> 1) - 20;
                    // On a partial redraw only the band from y=120 down, twice the sprite frame
                    // height plus 20 pixels tall, is repainted; a full redraw or a return from
                    // state 12 clears the whole screen.
                    if (!fullRedraw && lastState != 12) {
                        animators[11].sprite.getFrameWidth(2);
                        int frameHeight = animators[11].sprite.getFrameHeight(2);
                        setClipRect(screenGraphics, 0, 120, screenWidth, frameHeight * 2 + 20);
                    } else {
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    setAnimatorPosition(centerX, centerY + 0);
                    if (!stateChangePending) {
                        String title = "";
                        String message = "";
                        switch (questionKind) {
                            case 1:
                                title = getText(29);
                                message = getText(28);
                                break;
                            case 2:
                                title = getText(73);
                                message = getText(39);
                                break;
                            case 3:
                                title = getText(73);
                                message = getText(39);
                                break;
                            case 4:
                                title = getText(60);
                                message = getText(97);
                                break;
                            case 5:
                                title = getText(85);
                                message = getText(88);
                                break;
                            case 6:
                                title = getText(62);
                                message = getText(42);
                                break;
                            default:
                                break;
                        }
                        drawText(3, 0, title.toUpperCase(), centerX, centerY + panelTitleCenterY() + 4, 3);
                        int boxTop = centerY + panelBodyTop();
                        int boxH = panelBodyHeight() + 0;
                        setClipRect(screenGraphics, centerX - 73, boxTop, 146, boxH);
                        int textOffset = -29;
                        int promptOffset = 24;
                        if (questionKind == 6) {
                            textOffset = -40;
                            promptOffset = 38;
                        } else if (questionKind == 5) {
                            textOffset = -43;
                        }
                        // Text wraps at 126 pixels inside the 146-pixel box, leaving 10 pixels on
                        // each side.
                        String wrapped = wrapText(sprites[2], message, 126);
                        int savedSpacing = sprites[3].lineSpacing;
                        // The line spacing of fonts[3] is overridden only for this draw and
                        // restored right after, so other screens keep their spacing.
                        sprites[3].lineSpacing = 10;
                        // The message body is drawn only on a full redraw or after state 12; the
                        // prompt is redrawn every time.
                        if (fullRedraw || lastState == 12) {
                            drawText(2, 0, wrapped, centerX, centerY + panelBodyCenterY() + textOffset + 2, 17);
                        }
                        sprites[3].lineSpacing = savedSpacing;
                        drawCentredList(centerY + panelBodyCenterY() + promptOffset - 0, 1);
                    }
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            resumeScreen();
            selectedIndex = 1;
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            if (questionKind == 1) {
                Image logo = images[0];
                drawImage(screenGraphics, logo, 0, 0, 20);
            } else {
                drawCheckerBoard();
            }
            needsRedraw = true;
            fullRedraw = true;
        }
        if (phase == 5) {
            selectedIndex = 1;
        }
    }

    // Title screen with a blinking prompt
    private static void handleTitleState(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            busyTimer = 1;
            transitionTime = 0L;
            saveGame();
        }
        int action;
        if (phase == 1 && ((action = highestPressed()) == 5 || action == 11)) {
            setState(6);
        }
        if (phase == 2) {
            Image logo = images[0];
            drawImage(screenGraphics, logo, 0, 0, 20);
            // The bit 0x200 of the clock flips every 512 ms, so the prompt blinks about once a
            // second.
            if (!headingOpen && (System.currentTimeMillis() & 0x200L) != 0L) {
                // outline first, then the text itself
                drawText(3, 4, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 37, 3);
                drawText(3, 4, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 39, 3);
                drawText(3, 4, getText(38).toUpperCase(), (screenWidth >> 1) + 1, screenHeight - 38, 3);
                drawText(3, 4, getText(38).toUpperCase(), (screenWidth >> 1) - 1, screenHeight - 38, 3);
                drawText(3, 0, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 38, 3);
            }
            // The same four-offset outline is used for the footer text.
            drawText(1, 4, getText(100), (screenWidth >> 1) - 1, screenHeight - 5, 3);
            drawText(1, 4, getText(100), (screenWidth >> 1) + 1, screenHeight - 5, 3);
            drawText(1, 4, getText(100), screenWidth >> 1, screenHeight - 5 - 1, 3);
            drawText(1, 4, getText(100), screenWidth >> 1, screenHeight - 5 + 1, 3);
            drawText(1, 0, getText(100), screenWidth >> 1, screenHeight - 5, 3);
        }
        if (phase == 4) {
            resumeScreen();
        }
    }

    // Options menu
    private static void handleOptionsState(int phase) throws Exception {
        if (phase == 0) {
            setListItems(-1, emptyMenu, 9);
            hideListItem(85, true);
            previousSelection = selectedIndex;
            setSoftKeys(-4, -3, false);
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
            actionPressed = true;
        }
        if (phase == 3) {
            // Phase 3 stores the cursor so the options list can reopen at the same item.
            savedSelections[2] = selectedIndex;
        }
        if (phase == 1) {
            updateSelection();
            int action;
            if ((action = highestPressed()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    closeAction = 4;
                    targetState = 12;
                }
            } else if ((listItems[selectedIndex] & 0xfffffff) == 29) {
                closeAction = 4;
                targetState = 14;
                questionKind = 1;
            } else if ((listItems[selectedIndex] & 0xfffffff) == 205) {
                closeAction = 4;
                targetState = 14;
                questionKind = 4;
            }
            updateTransition(true);
        }
        if (phase == 2) {
            needsRedraw = true;
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                renderScreen();
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 1;
                setAnimatorPosition(centerX, centerY);
                drawText(3, 0, getText(68).toUpperCase(), centerX, centerY + panelTitleCenterY(), 3);
                int boxTop = centerY + panelBodyTop();
                int boxH = panelBodyHeight();
                setClipRect(screenGraphics, centerX - 73, boxTop, 146, boxH);
                drawCentredList(centerY + panelBodyCenterY(), 1);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            resumeScreen();
        }
    }

    // On/off setting screen
    private static void handleToggleState(int phase) throws Exception {
        if (phase == 0) {
            switch (questionKind) {
                case 1:
                    // Cursor 0 means on and 1 means off; hintsOff is inverted, so false puts
                    // the cursor on the first item.
                    savedSelections[3] = soundEnabled ? 0 : 1;
                    break;
                case 2:
                    savedSelections[3] = vibrationEnabled ? 0 : 1;
                    break;
                case 4:
                    savedSelections[3] = hintsOff ? 1 : 0;
                    break;
                default:
                    break;
            }
            setListItems(3, helpIds, 9);
            setSoftKeys(-4, -3, false);
            busyTimer = 1;
            transitionTime = 0L;
            needsRedraw = true;
        }
        if (phase == 1) {
            int action;
            if ((action = highestPressed()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    closeAction = 4;
                    targetState = 13;
                }
            } else {
                // Item 34 turns the setting on and 35 turns it off; either choice saves and
                // returns to state 13.
                if ((listItems[selectedIndex] & 0xfffffff) == 34) {
                    switch (questionKind) {
                        case 1:
                            soundEnabled = true;
                            playEffect(9);
                            saveGame();
                            break;
                        case 4:
                            hintsOff = false;
                            saveGame();
                            break;
                        default:
                            break;
                    }
                } else if ((listItems[selectedIndex] & 0xfffffff) == 35) {
                    switch (questionKind) {
                        case 1:
                            stopAllSounds();
                            soundEnabled = false;
                            saveGame();
                            break;
                        case 4:
                            hintsOff = true;
                            saveGame();
                            break;
                        default:
                            break;
                    }
                }
                closeAction = 4;
                targetState = 13;
            }
            // Here the menu input is handled after the selection check, unlike the other menus.
            updateSelection();
            updateTransition(true);
        }
        if (phase == 2) {
            if (rowSheetLoaded && !animators[11].isFinished()) {
                needsRedraw = true;
            }
            if (needsRedraw || forceRedraw) {
                renderScreen();
                int centerX = screenWidth >> 1;
                int centerY = (screenHeight >> 1) + 0;
                setAnimatorPosition(centerX, centerY);
                String title = "";
                switch (questionKind) {
                    case 1:
                        title = getText(29);
                        break;
                    case 4:
                        title = getText(205);
                        break;
                    default:
                        break;
                }
                drawText(3, 0, title.toUpperCase(), centerX, centerY + panelTitleCenterY(), 3);
                int boxTop = centerY + panelBodyTop();
                int boxH = panelBodyHeight();
                setClipRect(screenGraphics, centerX - 73, boxTop, 146, boxH);
                drawCentredList(centerY + panelBodyCenterY(), 1);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            resumeScreen();
            switch (questionKind) {
                case 4:
                    // Leaving the mode-4 toggle resets the cursor to the top item.
                    selectedIndex = 0;
                    previousSelection = 0;
                    break;
                default:
                    break;
            }
        }
    }

    // Dialog screen driven by ImageUtil
    private static void handleDialogState(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            ImageUtil.prepare(GloftHUHS.instance, instance, screenWidth, screenHeight);
            if (!dialogShown) {
                ImageUtil.show(getText(36), 0);
            }
        }
        if (phase == 1) {
            int action = highestPressed();
            int code = 0;
            // Collapses each pair of equivalent actions (for example 1, and 8 from the remapped
            // '2' key) into one code for ImageUtil.isClosedBy; any other action passes 0.
            switch (action) {
                case 1:
                case 8:
                    code = 21;
                    break;
                case 2:
                case 14:
                    code = 32;
                    break;
                case 3:
                case 10:
                    code = 23;
                    break;
                case 4:
                case 12:
                    code = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    code = 25;
                    break;
                case 19:
                    code = 26;
                    break;
                default:
                    break;
            }
            boolean done;
            // Once isClosedBy reports the code, the dialog ends by moving to state 6 and silencing
            // all sounds.
            if (done = ImageUtil.isClosedBy(code)) {
                setState(6);
                stopAllSounds();
            }
        }
        if (phase == 2) {
            ImageUtil.drawAll(screenGraphics);
        }
        if (phase == 4) {
            ImageUtil.setActive(false);
        }
        if (phase == 5) {
            ImageUtil.setActive(true);
        }
    }

    Game(Object midlet, Object display) {
        super();
        instance = this;
        exitCode = -1;
        painting = true;
        Game.midlet = (MIDlet) midlet;
        Game.display = (Display) display;
        ensureDisplay();
        mapKeys();
        frameStart = System.currentTimeMillis();
        lastFrameTime = frameStart;
        // Overrides the digit entries from mapKeys: key codes 50, 52, 54, 56 and 53
        // ('2','4','6','8','5') now give actions 8, 10, 12, 14 and 11 instead of 1, 3, 4, 2 and 5.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        resetStates();
    }

    private void runRender() throws Exception {
        render();
    }

    private void runTick() throws Exception {
        update();
    }

    /**
     * Pauses the game while the canvas is hidden.
     */
    public final void hideNotify() {
        // The current track is saved before sound stops so showNotify can restart it; pauseGame
        // marks the game hidden, which makes the run loop idle.
        savedTrack = musicTrack;
        SoundPlayer.stopSound();
        pauseGame();
    }

    /**
     * Resumes rendering and the saved music after a hide.
     */
    public final void showNotify() {
        wasShown = true;
        needsRedraw = true;
        fullRedraw = true;
        actionPressed = true;
        if (currentState == 24) {
            selectedIndex = 1;
        }
        if (currentState == 11) {
            selectedIndex = 0;
        }
        // -1 means no track to restore; stages 4 and 25 stay silent on return.
        if (savedTrack != -1 && currentState != 4 && currentState != 25) {
            SoundPlayer.playSound(savedTrack, false);
        }
        resume();
    }

    protected final void startGame() {
        // exitCode is -1 until the game starts, so a second call while the thread runs does
        // nothing.
        if (exitCode >= 0) {
            return;
        }
        // Resets the screen size to 176x208, overriding any earlier sizeChanged values.
        screenWidth = 176;
        screenHeight = 208;
        seedRandom(System.currentTimeMillis());
        exitCode = 0;
        new Thread(this).start();
    }

    private static void releaseCache() {
        chunks = (byte[][]) null;
    }

    protected static void pauseGame() {
        if (!hidden) {
            hidden = true;
            SoundPlayer2.pauseAll();
        }
    }

    protected final void resume() {
        // The timing reset only happens after a hide, so the time spent hidden does not become one
        // huge frame delta. Clearing input drops keys that were held while hidden.
        if (hidden) {
            long currentTime;
            lastTime = currentTime = System.currentTimeMillis();
            frameStart = currentTime;
            lastFrameTime = currentTime;
            hidden = false;
            ensureDisplay();
            forceRedraw = true;
            // repaint is requested only when no paint is in progress.
            if (!painting) {
                repaint();
            }
            clearInput();
        }
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void ensureDisplay() {
        // setCurrent is called only when this canvas is not already shown.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    private static void mapKeys() {
        createTables();
        // Key codes 48 to 57 are the MIDP digit keys '0' to '9', 35 is '#' and 42 is '*'.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        // Game action codes for standard 4-way movement and fire
        navKeyMap.put(new Integer(-5), new Integer(5));
        navKeyMap.put(new Integer(-1), new Integer(1));
        navKeyMap.put(new Integer(-2), new Integer(2));
        navKeyMap.put(new Integer(-3), new Integer(3));
        navKeyMap.put(new Integer(-4), new Integer(4));
    }

    /** Main driver for game thread */
    public final void run() {
        try {
            painting = false;
            while (exitCode >= 0) {
                // We just pause the game while it's hidden
                if (!hidden) {
                    // Running logic and painting
                    repaint();
                    serviceRepaints();
                    runTick();
                    forceRedraw = false;

                    // Calculate elapsed time since last game loop
                    long currentTime = System.currentTimeMillis();
                    // Clamps lastFrameTime so a clock that jumps backwards cannot make the elapsed
                    // time negative and stretch the next sleep past frameInterval.
                    lastFrameTime = Math.min(lastFrameTime, currentTime);

                    // Rest between loops
                    if (loopSleepMs >= 0) {
                        if (loopSleepMs == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(loopSleepMs);
                        }
                    } else {
                        // With the default loopSleepMs of -1 the loop aims for one frame per
                        // frameInterval. For example, a 20 ms tick with the 66 ms interval sleeps
                        // 46 ms, and an 80 ms tick still sleeps the 1 ms minimum so other threads
                        // get a turn.
                        Thread.sleep(Math.max(1L, frameInterval - (currentTime - lastFrameTime)));
                    }

                    // Get the actual time that passed during the sleep
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While hidden, the loop only polls every millisecond and keeps lastFrameTime from
                // running ahead of the clock.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            exitCode = -1;
        }

        releaseCache();
        midlet.notifyDestroyed();
    }

    /** Main driver for painting graphics */
    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    private void paintFrame(Graphics g) {
        // The painting flag blocks re-entry and keeps paint idle until run clears it; the
        // constructor sets it true so a paint before the thread starts draws nothing.
        if (!hidden && !painting) {
            painting = true;

            // Update input state
            advanceInput();

            // Update reference time
            lastTime = System.currentTimeMillis();
            // Elapsed time is clamped to 0..1000 ms: a clock going backwards gives 0, and a 1500
            // ms stall counts as 1000 so timed logic does not jump too far.
            frameDelta = (int) (lastTime - frameStart);
            if (frameDelta < 0) {
                frameDelta = 0;
            }

            // Dont let deltas get more than 1 second
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            frameStart = lastTime;
            elapsedMillis += frameDelta;
            frameTotal++;

            // Draw current frame
            try {
                // When the offscreen buffer is usable, all drawing goes to offscreenGraphics and
                // is copied to the screen in one drawImage at anchor 20 (TOP|LEFT); otherwise it
                // draws straight to the paint Graphics.
                if (hasOffscreen && hasPending()) {
                    screenGraphics = bufferGraphics = offscreenGraphics;
                } else {
                    bufferGraphics = g;
                    screenGraphics = g;
                }

                runRender();

                if (hasOffscreen && offscreenReady) {
                    if (hasPending()) {
                        g.drawImage(offscreenImage, 0, 0, 20);
                        pendingB = 0;
                    }
                }
            } catch (Exception e) {
                exitCode = -1;
            }
            painting = false;
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        // An unmapped key maps to action 0, so it still sets bit 0. Every action code here is
        // below 24, so the shift stays inside the int.
        int k = 1 << keyToAction(keyCode);
        keyPressedBits |= k;
        keyHeld |= k;
    }

    protected final void keyReleased(int keyCode) {
        // Release clears only the held bit; a press and release within one frame still show up in
        // both pendingBits and releasedBits.
        int k = 1 << keyToAction(keyCode);
        keyReleasedBits |= k;
        keyHeld &= ~k;
    }

    private static void advanceInput() {
        // Snapshots the key events gathered since the last frame, then clears the accumulators so
        // each press is reported for exactly one frame.
        pendingBits = keyPressedBits;
        releasedBits = keyReleasedBits;
        heldBits = keyHeld;
        keyPressedBits = 0;
        keyReleasedBits = 0;

        // While repeatTimer is positive, all input is discarded each frame and the timer counts
        // down by frameDelta; Integer.MAX_VALUE is never decremented, so it suppresses input until
        // something else resets it.
        if (repeatTimer > 0) {
            if (repeatTimer != Integer.MAX_VALUE) {
                repeatTimer -= frameDelta;
            }
            clearInput();
        }
    }

    private static void createTables() {
        navKeyMap = new Hashtable();
        keyMap = new Hashtable();
    }

    private static void mapKey(boolean flag, int keyCode, int action) {
        Integer k = new Integer(keyCode);

        Hashtable t;
        // A true flag selects the navigation table. An existing mapping for the code is replaced,
        // so the last call wins.
        if (flag) {
            t = navKeyMap;
        } else {
            t = keyMap;
        }

        Integer a;
        if ((a = (Integer) t.get(k)) != null) {
            t.remove(k);
        }
        t.put(k, new Integer(action));
    }

    private static byte keyToAction(int keyCode) {
        Integer boxedKey = new Integer(keyCode);

        if (keyMap == null) {
            return 0;
        }

        Integer action;
        // keyMap is checked before navKeyMap, so a code present in both tables uses the keyMap
        // action. Before createTables runs, every key gives 0.
        if ((action = (Integer) keyMap.get(boxedKey)) != null) {
            return action.byteValue();
        }

        // Fall back to the navigation key table
        Integer navAction;
        if ((navAction = (Integer) navKeyMap.get(boxedKey)) != null) {
            return navAction.byteValue();
        }

        return 0;
    }

    private static void clearInput() {
        pendingBits = 0;
        releasedBits = 0;
        heldBits = 0;
        keyHeld = 0;
        keyPressedBits = 0;
        keyReleasedBits = 0;
    }

    public static int highestHeld() {
        // Scans bits 23 down to 0 and returns the highest held action, or -1 if none is held. Bit
        // 0 is also set by unmapped keys.
        int a = 24;
        while (--a >= 0) {
            if ((heldBits & 1 << a) != 0) {
                return a;
            }
        }

        return -1;
    }

    public static boolean isHeld(int action) {
        if ((heldBits & 1 << action) != 0) {
            return true;
        }

        return false;
    }

    public static int highestPressed() {
        // Early exit when nothing was pressed this frame; otherwise the same top-down scan as
        // highestHeld.
        if (pendingBits == 0) {
            return -1;
        }

        int a = 24;
        while (--a >= 0) {
            if ((pendingBits & 1 << a) != 0) {
                return a;
            }
        }

        return -1;
    }
	// ---- Maths, resources, streams, drawing, texts and records

    private static int highestSetBit() {
        // Only bits 0 to 23 are examined. Higher bits alone give -1.
        if (pendingBits == 0) return -1;
        for (int bit = 24; bit-- > 0; ) {
            if ((pendingBits & (1 << bit)) != 0) return bit;
        }
        return -1;
    }

    private static boolean isActionHeld(int bitIndex) {
        return (heldBits & (1 << bitIndex)) != 0;
    }

    public static boolean isPressed(int index) {
        return ((pendingBits >> index) & 1) != 0;
    }

    static final int roundToPixel(int fpVal) {
        // 8.8 fixed point rounded to the nearest integer: 384 (1.5) gives (384 + 128) >> 8 = 2.
        return (fpVal + (fixedOne >> 1)) >> 8;
    }

    private static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    static int randomRange(int lo, int hi) {
        // The result is in [lo, hi) when hi > lo. Equal bounds return hi.
        if (hi != lo) {
            int i;
            if ((i = random.nextInt()) < 0) i *= -1;
            return lo + i % (hi - lo);
        } else {
            return hi;
        }
    }

    private static int multiplyFixed(int a, int b) {
        // The product carries 16 fraction bits. Half a unit is added before shifting back to 8
        // bits: 512 * 384 (2.0 * 1.5) gives 768 (3.0).
        long r = (long)a * (long)b;
        r += fixedOne >> 1;
        return (int) (r >> 8);
    }

    static int divideFixed(int a, int b) {
        // The quotient is formed with 9 fraction bits, and adding 1 before the final shift rounds
        // it: 768 / 512 (3.0 / 2.0) gives 769 >> 1 = 384 (1.5).
        return ((int) (((long) a << 8 << 1) / b + 1L) >> 1);
    }

    private static InputStream openResource(String url){
        InputStream in;
        in = "".getClass().getResourceAsStream(url);

        return in;
    }

    /**
     * Selects plain resource loading, then opens the named archive and reads its header.
     */
    static void loadResource(String resourceName) {
        loadMode = 1;
        loadArchive(resourceName, null, 0);
    }

    private static void loadArchive(String path, byte[] data, int offset) {

        // Reloading the archive that is already open is skipped, so the stream and offset table
        // stay as they are.
        if ((currentPath != null) && path != null && path.compareTo(currentPath) == 0) return;

        closeStream();

        currentPath = path;
        memoryData = data;
        memoryOffset = offset;

        reader = openInputStream(currentPath);

        // Archive header, all little-endian: the total entry count, the segment count, then the
        // first entry number of each segment.
        archiveEntryCount = (short) readUnsignedShort();

        segmentCount = (short) readUnsignedShort();
        segmentStarts = new short[segmentCount];

        for (int i = 0; i < segmentCount; i++) {
            segmentStarts[i] = (short) readUnsignedShort();
        }
        segmentIndex = 0;
        // The offset table of segment 0 follows the header directly in the same stream.
        readSegmentTable();
    }

    private static InputStream openInputStream(String name) {

        InputStream temp = null;

        // Mode 3 reads the in-memory buffer from memoryOffset to its end, mode 1 reads a bundled
        // resource, and any other mode yields null.
        if (loadMode == 3) {
            temp = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        } else if (loadMode != 2 && loadMode == 1) {
            temp = openResource(name);
        }

        return temp;
    }

    /**
     * Reads numEntries + 1 offsets, so entry i spans recordOffsets[i] up to recordOffsets[i + 1].
     * The last segment runs up to archiveEntryCount instead of up to the next segment's start.
     */
    private static void readSegmentTable() {
        int numEntries;
        if (segmentIndex == segmentCount - 1) {
            numEntries = archiveEntryCount - segmentStarts[segmentIndex];
        } else {
            numEntries = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        }

        recordOffsets = new int[numEntries + 1];
        for (int i = 0; i < numEntries + 1; i++) {
            recordOffsets[i] = readInt();
        }
    }

    static void closeStream() {
        closeReader();
        // The memory buffer is dropped only in mode 3, so mode 3 data has to be supplied again
        // after each close.
        if (loadMode == 3) {
            memoryData = null;
        }
    }

    private static void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception exception) {
            }
            reader = null;
        }
        // readPos is reset with the stream, because it counts bytes from the start of the current
        // stream.
        readPos = 0;
    }

    /**
     * Returns the byte length of entry `offset` minus one, with that first byte already read into
     * currentByte. An empty entry returns 0 and leaves currentByte unchanged.
     */
    static int seekEntry(int offset) {
        int i;
        // Scans down from the last segment to the one whose first entry number is not above
        // offset. Segment N > 0 lives in the resource named path + "." + N.
        for (i = segmentCount - 1; i >= 0 && segmentStarts[i] > offset; i--) {
        }

        if (segmentIndex != i) {

            segmentIndex = i;
            closeStream();
            // Segment 0 is reopened through loadResource so its header is read again and the
            // stream ends up past it. currentPath is cleared first so that the same-path check
            // does not return early.
            if (segmentIndex == 0) {
                String str = currentPath;
                currentPath = null;
                loadResource(str);
            } else {
                reader = openInputStream(currentPath + "." + segmentIndex);

                readSegmentTable();
            }
        } else if (reader == null) {
            if (segmentIndex == 0) {
                String str = currentPath;
                currentPath = null;
                loadResource(str);
            } else {
                reader = openInputStream(currentPath + "." + segmentIndex);
            }
        }

        // From here offset is local to the segment and indexes recordOffsets.
        offset -= segmentStarts[segmentIndex];

        i = recordOffsets[offset];

        int maxBytes = recordOffsets[offset + 1] - recordOffsets[offset];
        skipTo(i);
        needsRefresh = false;

        if (maxBytes > 0) {
            currentByte = readUnsignedByte() & 255;
            maxBytes--;
        }

        return maxBytes;
    }

    static byte[] readEntry(int offset) {
        int size = seekEntry(offset);

        byte[] bytes;
        readFully(bytes = new byte[size], 0, bytes.length);

        return bytes;
    }

    /**
     * An InputStream cannot move backwards. An earlier position reopens the segment, and with
     * readPos now 0 `where` is skipped as an absolute amount. A later position skips only the
     * difference.
     */
    private static void skipTo(int where) {

        if (readPos == where) return;

        if (readPos > where) {
            closeReader();
            if (segmentIndex == 0) {
                reader = openInputStream(currentPath);
            } else {
                reader = openInputStream(currentPath + "." + segmentIndex);
            }
        } else {
            where -= readPos;
        }

        skipBytes(where);
    }

    private static void skipBytes(int amount) {
        if (amount == 0) return;

        if (loadMode == 3) {
            readPos += amount;
            try {
                while (amount > 0) {
                    amount -= (int) reader.skip(amount);
                }
            } catch (Exception e) {
            }
        } else {
            // Outside mode 3, bytes are skipped by reading them into a shared 256-byte buffer.
            if (skipBuffer == null) skipBuffer = new byte[256];
            while (amount > 256) {
                readFully(skipBuffer, 0, 256);
                amount -= 256;
            }
            if (amount > 0) readFully(skipBuffer, 0, amount);
        }
    }

    static int readUnsignedByte() {
        int i = 0;
        try {
            i = reader.read();
        } catch (Exception exception) {
        }
        // readPos advances even at end of stream (read returns -1) or on an exception (0 is
        // returned).
        readPos++;
        return i;
    }

    static int readUnsignedShort() {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return readUnsignedByte() & 255 |
                (readUnsignedByte() & 255) << 8;
    }

    static int readInt() {
        return readUnsignedByte() & 255 |
                (readUnsignedByte() & 255) << 8 |
                (readUnsignedByte() & 255) << 16 |
                (readUnsignedByte() & 255) << 24;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int byteStart = offset, byteRem = length, byteLen = 0;

        try {
            while (byteRem > 0) {
                byteLen = reader.read(buffer, byteStart, byteRem);
                byteRem -= byteLen;
                byteStart += byteLen;
            }
        } catch (Exception exception) {
        }
        final int amount = length;
        // readPos advances by the full requested length, whatever the stream actually delivered.
        readPos += amount;
        return amount;
    }

    private static Object readObject(int offset) {
        seekEntry(offset);

        // readObjectTree reads from the stream directly, so bytesRead tallies what it took and is
        // added to readPos afterwards to keep later seeks correct.
        bytesRead = 0;
        Object val = readObjectTree(reader);
        readPos += bytesRead;

        return val;
    }

    static final int clipLeft(Graphics g) {
        return g.getClipX();
    }
    static final int clipTop(Graphics g) {
        return g.getClipY();
    }
    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }
    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }
    static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }
    static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
    static final boolean hasGraphics(Graphics g) {
        return (g != null);
    }
    private static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static final void drawRect(int x, int y, int w, int h) {
        screenGraphics.drawRect(x, y, w, h);
    }

    private static void drawRoundRect(int x, int y, int w, int h, int arcW,
                                      int arcH) {
        screenGraphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void fillRoundRect(int x, int y, int w, int h, int arcW,
                                      int arcH) {
        screenGraphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void drawImage(Graphics g, Image img, int x, int y,
                                  int anchor) {
        try {
            g.drawImage(img, x, y, anchor);
        } catch (Exception exception) {
            // Ignore images that fail to draw
        }
    }

    static final void drawPixels(Graphics g, int[] rgbData, int offset, int scanlength, int x,
                                 int y, int width, int height, boolean processAlpha, boolean flag, int transform) {

        if (transform != 0) {
            // Transform bit 4 swaps the dimensions, and the scanline then equals the new width.
            if ((transform & 4) != 0) {
                // rotated by 90 degrees: swap dimensions
                int temp = width;
                scanlength = width = height;
                height = temp;
            }

            rgbData = Sprite.transform(rgbData, width, height, transform);
        }

        int translateX = g.getTranslateX();

        int translateY = g.getTranslateY();

        // The translation is removed around drawRGB and the coordinates are offset by hand, then
        // the translation is put back. This gives the same on-screen position as a translated
        // call.
        g.translate( -translateX, -translateY);

        g.drawRGB(rgbData, offset, scanlength, x + translateX, y + translateY, width, height,
                processAlpha);

        g.translate(translateX, translateY);
    }

    // writes a little-endian short, returns the offset after it
    private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    private static byte byteAt(byte[] buffer, int offset) {
        return buffer[offset];
    }

    // reads a little-endian short
    static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    static void copyArray(Object src, int src_off, Object dst, int dst_off,
                          int len) throws Exception {
        System.arraycopy(src, src_off, dst, dst_off, len);
    }

    // header byte: element depth in the high nibble, bit 3 selects a 16-bit count, low bits the type
    private static Object readObjectTree(InputStream reader) {

        Object o = null;

        try {

            // Bit 3 of the header makes the count 16-bit, otherwise it is one byte. A failure
            // anywhere returns null, and a child that fails becomes a null element while its
            // parent keeps reading.
            int hdr = readStreamByte(reader), depth = hdr >> 4, type = hdr & 7;

            int n =
                    (hdr & 8) != 0 ?
                            readStreamShort(reader) : readStreamByte(reader);

            switch (type) {

                case 0:

                    byte[] ba = new byte[n];

                    for (int i = 0; i < n; i++) ba[i] = (byte) readStreamByte(reader);

                    o = ba;

                    break;

                case 1:

                    short[] sa = new short[n];

                    // Depth 0 stores each short as one signed byte, for example 0xFF becomes -1.
                    // Any other depth stores 16 bits.
                    if (depth == 0) {

                        for (int i = 0; i < n; i++)

                            sa[i] = (short) (byte) readStreamByte(reader);

                    } else {

                        for (int i = 0; i < n; i++)

                            sa[i] = (short) readStreamShort(reader);

                    }

                    o = sa;

                    break;

                case 2:

                    int[] ia = new int[n];

                    // Depth 0 stores each int as a signed byte, depth 1 as a signed short, and
                    // higher depths as 32 bits.
                    if (depth == 0) {

                        for (int i = 0; i < n; i++)

                            ia[i] = (byte) readStreamByte(reader);

                    } else if (depth == 1) {

                        for (int i = 0; i < n; i++)

                            ia[i] = (short) readStreamShort(reader);

                    } else {

                        for (int i = 0; i < n; i++)

                            ia[i] = readStreamInt(reader);

                    }

                    o = ia;

                    break;

                default:

                    // Types 3 to 7 are nested arrays whose element kind is type & 3: 0 byte, 1
                    // short, 2 or 3 int. Depth 2 builds a two-level array, any other depth a
                    // three-level one, and each element is read recursively.
                    type &= 3;

                    Object[] oa = (type == 0 ? depth == 2 ? (Object[]) new byte[n][] :
                            new byte[n][][] :
                            type == 1 ? depth == 2 ? (Object[]) new short[n][] :
                                    new short[n][][] :
                                    depth == 2 ? (Object[]) new int[n][] : new int[n][][]);

                    for (int i = 0; i < n; i++) {

                        oa[i] = readObjectTree(reader);

                    }

                    o = oa;

                    break;

            }

        } catch (Exception exception) {        }

        return o;

    }

    private static int readStreamByte(InputStream reader) throws Exception {

        int t = reader.read();

        // An end-of-stream -1 is not counted in bytesRead.
        if (t >= 0) ++bytesRead;

        return t;

    }

    private static int readStreamShort(InputStream reader) throws Exception {

        return readStreamByte(reader) & 0xff |

                (readStreamByte(reader) & 0xff) << 8;

    }

    private static int readStreamInt(InputStream reader) throws Exception {

        return readStreamByte(reader) & 0xff |

                (readStreamByte(reader) & 0xff) << 8 |

                (readStreamByte(reader) & 0xff) << 16 |

                (readStreamByte(reader) & 0xff) << 24;

    }

    private static int readStreamFully(InputStream reader, byte[] buff, int off,
                                       int len) {

        int i = off, rem = len, rc = 0;

        try {

            while (rem > 0) {

                rc = reader.read(buff, i, rem);

                rem -= rc;

                i += rc;

            }

        } catch (Exception e) { }

        // Adds the requested length whatever was actually read, the same as readFully.
        bytesRead += len;

        return len;

    }

    private static String getLanguageCode(int language) {

        switch (language) {

            case 0:
                return langEN;

            case 1:
                return langDE;

            case 2:
                return langFR;

            case 3:
                return langIT;

            case 4:
                return langES;

            case 5:
                return langBR;

            case 6:
                return langPT;

            case 7:
                return langJP;

            case 8:
                return langCN;

            case 9:
                return langKR;

            case 10:
                return langRU;

            case 11:
                return langTR;

            case 12:
                return langPL;

            case 13:
                return langCZ;

            case 14:
                return langNL;

            default:
                return null;

        }

    }

    /**
     * The entry holds the slot byte, a 32-bit string count capped at 512 (the span of a 9-bit text
     * index), then the end offset of each string. slotOffsets[0] stays 0, and the last offset is
     * the data size. readPos is not advanced here, and the caller closes the stream afterwards,
     * which resets it.
     */
    private static int readSlot(InputStream reader) {

        int slot_idx = 0;

        try {

            slot_idx = readStreamByte(reader);

            slotLength[slot_idx] = readStreamInt(reader);

            if (slotLength[slot_idx] > 512)    slotLength[slot_idx] = 512;

            slotOffsets[slot_idx] = new int[slotLength[slot_idx] + 1];

            for (int i = 1; i < slotLength[slot_idx] + 1; i++)  slotOffsets[slot_idx][i] = readStreamInt(reader);

            slotData[slot_idx] = new byte[slotOffsets[slot_idx][slotLength[slot_idx]]];

            readStreamFully(reader, slotData[slot_idx], 0, slotData[slot_idx].length);

        } catch (Exception e) {
            String msg = "exception during loading " + e;
        }

        return slot_idx;

    }

    private static void loadSlot(String newFilename, int slot_idx) {

        releaseSlot(slot_idx);

        loadResource(newFilename);

        // The slot number is also the archive entry number. seekEntry consumes the entry's first
        // byte into currentByte before readSlot reads the next one.
        seekEntry(slot_idx);

        if (slotIndex == null) {

            slotIndex = new int[40];

            for (int i = 0; i < 40; ++i)  slotIndex[i] = -1;

            slotData = new byte[40][];

            slotOffsets = new int[40][];

            slotLength = new int[40];

        }

        // The slot index that readSlot returns comes from the entry's data, so it can differ from
        // slot_idx. releaseSlot clears that returned index.
        slotIndex[slot_idx] = readSlot(reader);

        closeStream();

    }

    private static void tryLoadSlot(String resname, int text_idx) {

        // Does nothing until loadSlot has created the slot tables.
        if (slotIndex == null || slotData == null) return;

        loadResource(resname);

        seekEntry(text_idx);

        slotIndex[text_idx] = readSlot(reader);

        closeStream();

    }

    private static String getText(int idx) {

        // The high bits select the slot and the low 9 bits the string: idx 1029 gives slot 2,
        // string 5. An empty string or a slot that is not loaded both give null.
        int slot_idx = idx >> 9,

                text_idx = idx & 511;

        try {

            int len = slotOffsets[slot_idx][text_idx + 1] - slotOffsets[slot_idx][text_idx];

            if (len == 0) return null;

            return new String(slotData[slot_idx], slotOffsets[slot_idx][text_idx], len, charset);

        } catch (Exception e) { // an exception here means the slot isn't loaded

            return null;

        }

    }

    private static void releaseSlot(int slot_idx) {

        if (slotIndex != null) { // if the slots havent been initialised then there is no need to release

            int i = slotIndex[slot_idx];

            if (i == -1) return; // if the slot is not assigned then there is no need to release it

            slotOffsets[i] = null;

            slotData[i] = null;

            slotLength[i] = 0;

            slotIndex[slot_idx] = -1;

        }

    }

    private static String formatMessage(String text, String arg) {

        String[] args = {arg};

        return formatMessageArgs(text, args);

    }

    // replaces %s0 .. %s9 with the matching argument
    private static String formatMessageArgs(String text, String[] args) {
        // %s followed by a digit 0-9 is replaced by that argument, for example "Hi %s0!" with
        // {"Bo"} gives "Hi Bo!". A lone or trailing '%', or %s without a digit, is copied
        // unchanged. args must hold every index that is used.
        String postString = "";
        String preString = text;
        int preStart = 0;
        int argNum;
        int pos;
        pos = -1;

        pos = preString.indexOf('%');
        if (pos < 0) return text;

        pos = 0;
        do {
            pos = preString.indexOf('%', pos);
            if (pos < 0 || pos == preString.length() - 1) {  // no more args
                postString += preString.substring(preStart);  // cat location
                pos = -1;                                     // end loop
            } else if (preString.charAt(pos + 1) == 's') {
                argNum = -1;
                if (pos + 2 < preString.length()) {
                    argNum = preString.charAt(pos + 2) - '0';
                }
                if (argNum < 0 || argNum > 9) {            // invalid arg num
                    ++pos;
                } else {
                    postString += preString.substring(preStart, pos);
                    postString += args[argNum];
                    pos += 3;
                    preStart = pos;
                }
            } else {
                ++pos;
            }
        } while (pos >= 0);

        return postString;
    }

    private static boolean hasSlot(int slot) {

        if (slotIndex == null) return false;

        // Only 40 slots exist, so a larger index counts as not loaded.
        if (slot >= 40) return false;

        return slotIndex[slot] >= 0;

    }

    private static void closeRecords() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openRecords(String recordStoreName)
            throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
    }

    private static byte[] loadRecord(String recordName) {
        return readRecord(recordName);
    }

    /**
     * Only record id 1 is used. The store is created if it is missing and is always closed again.
     * An empty store or a store error gives null.
     */
    private static byte[] readRecord(String recordStoreName) {
        byte[] data = null;
        try {
            openRecords(recordStoreName);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            // Read record exception; leave data null
            String msg = "ERROR! Failed reading from RMS: ";
            msg += e;
            data = null;
        }
        closeRecords();
        return data;
    }

    private static void saveRecord(String recordName, byte[] buff) {
        writeRecord(recordName, buff, 0, buff.length);
    }

    private static void writeRecord(String recordName, byte[] buff, int offset,
                                    int size) {
        try {
            openRecords(recordName);
            // Overwrites record 1 if it exists, otherwise adds the first record, so the store
            // never holds more than one record written here.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buff, offset, size);
            } else {
                recordStore.addRecord(buff, offset, size);
            }
        } catch (RecordStoreException e) {
        }
        closeRecords();
    }

    public static void setFillColour(int colour) {
        // The 16x16 buffer is refilled only on first use or when the colour changes. drawTiledArea
        // needs it to have been filled at least once.
        if (colour != fillColour || fillPixels == null) {
            fillColour = colour;
            if (fillPixels == null) fillPixels = new int[16 * 16];
            int i = 16 * 16;
            while (i > 0) {
                fillPixels[--i] = colour;
            }
        }
    }

    public static void drawTiledArea(Graphics g, int x, int y, int w, int h) {

        // The target rectangle is intersected with the current clip. An empty intersection draws
        // nothing and leaves the clip untouched.
        int clipX1 = clipLeft(g),

                clipY1 = clipTop(g),

                clipW = clipWidth(g),

                clipH = clipHeight(g),

                tiledX1 = (x > clipX1 ? x : clipX1),

                tiledY1 = (y > clipY1 ? y : clipY1),

                tiledW = (x + w < clipX1 + clipW ? x + w :

                        clipX1 + clipW) - tiledX1,

                tiledH = (y + h < clipY1 + clipH ? y + h :

                        clipY1 + clipH) - tiledY1;

        if (tiledW <= 0 || tiledH <= 0) return;

        setClipRect(g, tiledX1, tiledY1, tiledW, tiledH);

        // Areas under 256 pixels fit in the 256-entry buffer, so they are drawn as one block with
        // scanlength tiledW. For example 10x20 uses 200 entries.
        if (tiledW * tiledH < (16 * 16)) { // small area: draw it in a single call

            drawPixels(g, fillPixels, 0, tiledW, tiledX1, tiledY1, tiledW, tiledH, true,

                    true, 0);

        } else {

            int tiledX2 = tiledW + tiledX1,

                    tiledY2 = tiledH + tiledY1;

            // Larger areas are covered with 16x16 blocks. The clip set above trims blocks that
            // overhang the right or bottom edge.
            for (x = tiledX1; x < tiledX2; x += 16) {

                for (y = tiledY1; y < tiledY2; y += 16) {

                    drawPixels(g, fillPixels, 0, 16, x, y, 16, 16, true, true,

                            0);

                }

            }

        }

        // The caller's original clip is restored.
        setClipRect(g, clipX1, clipY1, clipW, clipH);

    }

    private static boolean hasPending() {
        return (pendingA != 0 || pendingB != 0);
    }

    static final int[] renderTransformed(Graphics g, int[] pix, int dataOffset,
                                         int dataScanlen, int width, int height, int transform, boolean rightToLeftY,
                                         boolean processAlpha) {

        // drawnWidth and drawnHeight record the drawn size after any dimension swap. The pixels are
        // transformed only when any of the masked renderFlags bits are set, and the method always
        // returns null.
        flipped = rightToLeftY;

        drawnWidth = width;

        drawnHeight = height;

        if ((renderFlags & 0xd80) != 0) {

            if ((transform & 4) != 0) {

                // need to switch dimensions
                drawnWidth = height;

                drawnHeight = width;

                width = drawnWidth;

                height = drawnHeight;

            }

            pix = Sprite.transform(pix, width, height, transform);

        }

        Sprite.renderPixels(pix, width, height);

        return null;

    }
	// ---- Script runner

  // Copies script blocks into the command buffer and returns the position after the last one read.
  private static int readScript(byte[] script, int pos, int[] table, boolean emit)
  {
    if (script != null) {
      int step = 1;
      while ((step != 0) && (pos < script.length)) {
        int type = byteAt(script, pos) & 0xFF;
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
            // restarting shifts block ids into a separate range, e.g. 42 becomes 10042.
            if (restarting) { id += 10000; }
            pos += 2;
          }
          int count = byteAt(script, pos) & 0xFF;
          pos++;
          switch (type) {
          // Type 101 opens a block: its id, start offset and a command count of 0 are recorded.
          // Its payload is skipped, not copied.
          case 101: 
            if (emit) {
              table[entryCount] = id;
              jumpTargets[entryCount] = codeLength;
              blockCommandCounts[entryCount] = 0;
              entryCount++;
            }
            
            pos += count;
            break;
          case 129: {
            int cmdStart = 0;
            if (emit) {
              // Every command after a 101 is counted into the last block, so with emit set a 101
              // must come first. The count is a byte and wraps after 255.
              blockCommandCounts[(entryCount - 1)] = ((byte)(blockCommandCounts[(entryCount - 1)] + 1));
              cmdStart = codeLength;
              scriptCode[codeLength] = ((byte)type);
              codeLength += 1;
              scriptCode[codeLength] = ((byte)count);
              codeLength += 1;
            }
            
            // Command layout is type byte, count byte, then count 16-bit operands. Without emit
            // only pos advances.
            for (int i = 0; i < count << 1; i++) {
              if (emit) {
                scriptCode[codeLength] = script[pos];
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
              actionQueue[(index + 0)] = readShort(scriptCode, (cmdStart + 2 + 0));
              actionQueue[(index + 1)] = readShort(scriptCode, (cmdStart + 2 + 2));
              actionQueue[(index + 2)] = readShort(scriptCode, (cmdStart + 2 + 4));
              actionQueue[(index + 3)] = readShort(scriptCode, (cmdStart + 2 + 6));
              actionQueue[(index + 4)] = readShort(scriptCode, (cmdStart + 2 + 8));
              actionQueue[(index + 5)] = readShort(scriptCode, (cmdStart + 2 + 10));
              actionQueue[(index + 6)] = readShort(scriptCode, (cmdStart + 2 + 12));
              actionQueue[(index + 7)] = readShort(scriptCode, (cmdStart + 2 + 14));
            }
            break;
          }
          case 154: {
            int cmdStart = 0;
            if (emit) {
              blockCommandCounts[(entryCount - 1)] = ((byte)(blockCommandCounts[(entryCount - 1)] + 1));
              cmdStart = codeLength;
              scriptCode[codeLength] = ((byte)type);
              codeLength += 1;
              scriptCode[codeLength] = ((byte)count);
              codeLength += 1;
            }
            
            for (int i = 0; i < count << 1; i++) {
              if (emit) {
                scriptCode[codeLength] = script[pos];
                codeLength += 1;
              }
              pos++;
            }
            if (emit) {
              conversationMachines[conversationCount] = new ScriptMachine();
              // The first operand of a 154 is moved into conversationIds and replaced by the index
              // of its new ScriptMachine.
              conversationIds[conversationCount] = readShort(scriptCode, (cmdStart + 2 + 0));
              writeShort(scriptCode, (cmdStart + 2 + 0), (short)conversationCount);
              conversationCount += 1;
            }
            break;
          }
          default: 
            if (type >= 102) {
              if (emit) {
                blockCommandCounts[(entryCount - 1)] = ((byte)(blockCommandCounts[(entryCount - 1)] + 1));
                scriptCode[codeLength] = ((byte)type);
                codeLength += 1;
                scriptCode[codeLength] = ((byte)count);
                codeLength += 1;
              }
              
              for (int i = 0; i < count << 1; i++) {
                if (emit) {
                  scriptCode[codeLength] = script[pos];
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
      int commands = blockCommandCounts[i] & 0xFF;
      for (int j = 0; j < commands; j++) {
        int type = scriptCode[(offset + 0)] & 0xFF;
        switch (type) {
        case 111: 
          patchOperand(offset, 0, mapping[0]);
          break;
        case 112: 
          patchOperand(offset, 0, mapping[1]);
          patchOperand(offset, 1, mapping[2]);
          break;
        case 113: 
          patchOperand(offset, 0, mapping[1]);
          break;
        case 114: 
          // Jump targets are turned into block indices here. runScript uses them directly as
          // indices into jumpTargets, so blocks containing 114 need this pass before they run.
          patchOperand(offset, 0, mapping[2]);
        }
        
        
        // Steps over the header and operands, e.g. count 3 advances 2 + 6 = 8 bytes.
        offset += 2 + ((scriptCode[(offset + 1)] & 0xFF) << 1);
      }
    }
  }
  
  private static void patchOperand(int offset, int operand, int[] lookup)
  {
    int target = offset + 2 + (operand << 1);
    // The id is read unsigned, 0 to 65535. An id missing from the table becomes -1, which callers
    // such as setActorValue skip.
    int value = readShort(scriptCode, target) & 0xFFFF;
    int i = 0;
    while ((i < lookup.length) && (value != lookup[i])) {
      i++;
    }
    if (i < lookup.length) {
      writeShort(scriptCode, target, (short)i);
    } else {
      writeShort(scriptCode, target, (short)-1);
    }
  }
  
  // Saves offset, remaining count and block index so a called block can return here.
  private static void pushState()
  {
    // Keeps at most ten frames, indices 0 to 9. A push past that depth is dropped, so the jump
    // still happens but the caller is never resumed.
    if (stackTop < 9) {
      stackTop += 1;
      // Packs the frame as offset in the high 32 bits, remaining count in bits 16 to 31 and block
      // index in the low 16. The count comes from an unsigned byte, so it never reaches bit 31 and
      // cannot sign-extend into the offset when the int is widened to long.
      longStack[stackTop] = ((long) scriptPos << 32 | (commandsLeft & 0xFFFF) << 16 | scriptBlock & 0xFFFF);
    }
  }
  
  private static void popState()
  {
    // Pops repeatedly, skipping frames whose saved count is 0. A jump that was the last command of
    // its block is saved with a count of 0, so it returns straight to the block above.
    while ((stackTop >= 0) && (commandsLeft == 0)) {
      scriptPos = ((int)(longStack[stackTop] >> 32 & 0xFFFFFFFF));
      commandsLeft = ((int)(longStack[stackTop] >> 16 & 0xFFFF));
      scriptBlock = ((int)(longStack[stackTop] & 0xFFFF));
      stackTop -= 1;
    }
  }
  
  private static boolean runScriptAt(int stageIndex)
  {
    boolean result = false;
    scriptStop = false;
    scriptBlock = stageIndex;
    scriptPos = jumpTargets[stageIndex];
    // The count is read unsigned, 0 to 255. A block with 0 commands finishes at once.
    commandsLeft = (blockCommandCounts[stageIndex] & 0xFF);
    result = runScript();
    return result;
  }
  
  // Runs commands until the block ends or a waiting command (150 and above) is reached.
  private static boolean runScript()
  {
    int type = scriptCode[(scriptPos + 0)] & 0xFF;
    boolean result = false;
    int count = 0;
    // A 153 or 119 whose part value is at most 1 is run at once as a 119 that also refreshes the
    // frame. Any other 153 stays a waiting command and ends the loop below.
    if ((commandsLeft > 0) && ((type == 153) || (type == 119))) {
      keepLoaded = false;
      int partValue = 2;
      if (type == 153) {
        count = maxPartValue(readShort(scriptCode, (scriptPos + 2 + 0)));
        partValue = count;
      } else if (type == 119) {
        count = maxPartValue(readShort(scriptCode, (scriptPos + 2 + 0)));
        partValue = count;
      }
      if (partValue <= 1) {
        keepLoaded = true;
        type = 119;
      }
    }
    while ((commandsLeft > 0) && (type < 150)) {
      switch (type) {
      case 120: 
        updateActiveMessage(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), readShort(scriptCode, (scriptPos + 2 + 10)));
        
        break;
      case 126: 
        addMessageWindow(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), readShort(scriptCode, (scriptPos + 2 + 8)), readShort(scriptCode, (scriptPos + 2 + 10)), readShort(scriptCode, (scriptPos + 2 + 12)), readShort(scriptCode, (scriptPos + 2 + 14)), readShort(scriptCode, (scriptPos + 2 + 16)), readShort(scriptCode, (scriptPos + 2 + 18)), readShort(scriptCode, (scriptPos + 2 + 20)), readShort(scriptCode, (scriptPos + 2 + 22)), readShort(scriptCode, (scriptPos + 2 + 24)), readShort(scriptCode, (scriptPos + 2 + 26)), readShort(scriptCode, (scriptPos + 2 + 28)), readShort(scriptCode, (scriptPos + 2 + 30)), readShort(scriptCode, (scriptPos + 2 + 32)), readShort(scriptCode, (scriptPos + 2 + 34)));
        
        break;
      case 127: 
        closeWindow(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 110: 
        setActorAnim(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 111: 
        setActorValue(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 133: 
        changeVariable(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)));
        
        break;
      case 132: 
        dispatchCommand(116, readShort(scriptCode, (scriptPos + 2 + 0)), -1, -1, -1);
        
        break;
      case 112: 
        setEntityState(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 113: 
        setEntityValue(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 140: 
        activateSwitch(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 144: 
        dispatchCommand(108, readShort(scriptCode, (scriptPos + 2 + 0)), 1, -1, -1);
        
        break;
      case 121: 
        // Operand 0 is offset by 7 before dispatch.
        dispatchCommand(108, 7 + readShort(scriptCode, (scriptPos + 2 + 0)), 0, -1, -1);
        
        break;
      case 122: {
        PlayerStats actor = PlayerStats.findActor(readShort(scriptCode, (scriptPos + 2 + 0)));
        if (actor != null) {
          // Operand 1 equal to 1 shows the actor; any other value hides it. Kind 16 actors also
          // add or remove their solid area.
          actor.inactive = (readShort(scriptCode, (scriptPos + 2 + 2)) != 1);
          if (actor.kind == 16) {
            if (actor.inactive) {
              clearSolidArea(actor);
            } else {
              markSolidArea(actor);
            }
          }
        }
        break;
      }
      case 138: 
        saveGame();
        break;
      case 139: 
        unlockFlag(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 128: 
        changeLevel(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), readShort(scriptCode, (scriptPos + 2 + 8)), readShort(scriptCode, (scriptPos + 2 + 10)));
        
        break;
      case 134: 
        triggerEvent(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 142: 
        PlayerStats.currentValue = PlayerStats.goalValue;
        saveGame();
        exitCode = -1;
        // Returns without decrementing or advancing. The counter saved here is what command 162
        // compares against.
        return false;
      case 147: 
        setScreen(27);
        break;
      case 135: 
        setDoorState(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 115: 
        moveActor(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), readShort(scriptCode, (scriptPos + 2 + 8)));
        
        break;
      case 143: 
        setFollower(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 136: 
        clearMessageEntry(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)));
        
        break;
      case 149: 
        setSceneMode(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 137: 
        PlayerStats.removeTable(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 118: 
        raiseProgress(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 148: 
        setCamera(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)));
        
        break;
      case 129: 
        // Variant 0 uses operands 0 to 3 and variant 1 uses operands 4 to 7, the same eight read
        // into actionQueue.
        if (PlayerStats.gameMode == 0) {
          setActorLink(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), false);

        }
        else if (PlayerStats.gameMode == 1) {
          setActorLink(readShort(scriptCode, (scriptPos + 2 + 8)), readShort(scriptCode, (scriptPos + 2 + 10)), readShort(scriptCode, (scriptPos + 2 + 12)), readShort(scriptCode, (scriptPos + 2 + 14)), false);
        }
        break;
      case 124: 
        loadPhase = 2;
        targetState = 6;
        setState(4);
        break;
      case 123: 
        dispatchCommand(120, readShort(scriptCode, (scriptPos + 2 + 0)), -1, -1, -1);
        
        break;
      case 119: 
        startGroupById(readShort(scriptCode, (scriptPos + 2 + 0)), false);
        if (keepLoaded) {
          updateCooldown();
          updateActiveGroup();
          stepOtherParts();
          keepLoaded = false;
        }
        break;
      }
      
      
      commandsLeft -= 1;
      boolean jump = type == 114;
      // A jump that ends its block must still take the jump branch, so it is kept out of the pop
      // path.
      if ((commandsLeft <= 0) && (!jump)) {
        if (stackTop >= 0) {
          popState();
        }
      } else {
        int commandOffset = scriptPos;
        if (commandsLeft > 0) {
          scriptPos += 2 + ((scriptCode[(scriptPos + 1)] & 0xFF) << 1);
        }
        // The frame is pushed after the count is decremented and the offset advanced, so returning
        // continues at the command after the jump.
        if (jump) {
          pushState();
          int nextBlock = readShort(scriptCode, (commandOffset + 2 + 0));
          scriptBlock = nextBlock;
          scriptPos = jumpTargets[nextBlock];
          commandsLeft = (blockCommandCounts[nextBlock] & 0xFF);
        }
      }
      
      // Repeats the check above for the next command, so a converted 153 is seen before the loop
      // tests type < 150.
      if ((commandsLeft > 0) && ((type = scriptCode[(scriptPos + 0)] & 0xFF) == 153 || type == 119)) {
        keepLoaded = false;
        int partValue = 2;
        if (type == 153) {
          count = maxPartValue(readShort(scriptCode, (scriptPos + 2 + 0)));
          partValue = count;
        } else if (type == 119) {
          count = maxPartValue(readShort(scriptCode, (scriptPos + 2 + 0)));
          partValue = count;
        }
        if (partValue <= 1) {
          keepLoaded = true;
          type = 119;
        }
      }
    }
    

    // A count left over means a waiting command (150 and above) was reached. It is started here
    // and later polled by runConditional; with no count left, the block and every caller are done.
    if (commandsLeft > 0) {
      switch (type) {
      case 150: 
        playActorAnimation(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 151: 
        startDialog(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)));
        
        break;
      case 152: 
        startReward(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 153: 
        startGroupById(readShort(scriptCode, (scriptPos + 2 + 0)), false);
        break;
      case 154: 
        openSelection(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 155: 
        openMessageBox(readShort(scriptCode, (scriptPos + 2 + 2)));
        break;
      case 157: 
        startActorMove(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)));
        
        break;
      case 158: {
        count = 0;
        for (int i = 0; i < 6; i++) {
          // Operands 4 to 9 are the options; (4 + i) << 1 is their byte offset, e.g. i = 2 gives
          // 12.
          if (readShort(scriptCode, (scriptPos + 2 + (4 + i << 1))) > 0) {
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
        startDialog(readShort(scriptCode, (scriptPos + 2 + (4 + current << 1))), readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)));
        
        break;
      }
      case 159: {
        int current = randomRange(0, 2);
        if ((activeActor != null) && (activeActor.kind == 4)) {
          // Two options at operands 4 and 5. Kind 4 actors alternate them by id plus the running
          // choice index.
          current = (activeActor.id + choiceIndex) % 2;
        }
        startDialog(readShort(scriptCode, (scriptPos + 2 + (4 + current << 1))), readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)));
        
        break;
      }
      case 160: 
        startOptionDialog(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 10)));
        
        break;
      case 161: 
        startIntro();
        break;
      case 162: 
        dispatchCommand(120, readShort(scriptCode, (scriptPos + 2 + 0)), -1, -1, -1);
        
        break;
      case 163: 
        showOutfitPanel(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
        
        break;
      case 164: 
        startChoice(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 10)));
        
        break;
      case 165: 
        startMoveTowards(readShort(scriptCode, (scriptPos + 2 + 0)));
        break;
      case 166: 
        startScriptFade(readShort(scriptCode, (scriptPos + 2 + 0)));
      }
      
      setPhase(1);
    } else {
      setPhase(0);
      result = true;
      if (targetState == -1) {
        if ((!stateChangePending) && (fadePhase == 0)) {
          int free = findFreeSlot();
          // Index 0 free means no block is queued, because storeSlot fills from the front. Only
          // then is the idle state saved.
          if ((free == 0) && (cooldown <= 0)) {
            scriptStop = true;
            autoMove = false;
            isRefreshing = false;
            bonusEnabled = false;
            saveGame();
            saveObjects();
          }
        }
      }
    }
    
    return result;
  }
  
  // Checks whether the current waiting command has finished and, if so, continues the script.
  private static boolean runConditional() {
    int type = scriptCode[(scriptPos + 0)] & 0xFF;
    boolean result = false;
    boolean done = false;
    switch (type) {
    case 151: 
      result = advanceDialog(readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 8)));
      
      break;
    case 155: 
      result = updateMessageBox(readShort(scriptCode, (scriptPos + 2 + 2)));
      
      break;
    case 158: 
      result = advanceDialog(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 6)));
      
      break;
    case 159: 
      result = advanceDialog(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 6)));
      
      break;
    case 152: 
      result = updateReward();
      break;
    case 165: 
      result = moveTowards(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)));
      
      break;
    case 166: 
      result = isScriptFadeDone();
      break;
    case 160: 
      result = updateDialog(readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), readShort(scriptCode, (scriptPos + 2 + 8)), readShort(scriptCode, (scriptPos + 2 + 10)), readShort(scriptCode, (scriptPos + 2 + 12)), readShort(scriptCode, (scriptPos + 2 + 14)), readShort(scriptCode, (scriptPos + 2 + 16)), readShort(scriptCode, (scriptPos + 2 + 18)));
      
      break;
    case 163: 
      result = updateOutfitPanel();
      break;
    case 150: 
      result = isActorAnimationDone(readShort(scriptCode, (scriptPos + 2 + 0)));
      break;
    case 161: 
      result = advanceIntro();
      break;
    case 164: 
      result = updateChoice(readShort(scriptCode, (scriptPos + 2 + 2)), readShort(scriptCode, (scriptPos + 2 + 4)), readShort(scriptCode, (scriptPos + 2 + 6)), readShort(scriptCode, (scriptPos + 2 + 8)));
      
      break;
    case 154: 
      result = isMenuAvailable();
      break;
    
    case 153: 
      result = canOpenMenu();
      break;
    
    case 162: 
      scriptStop = true;
      // Done only once the counter matches the value saved by command 142.
      result = PlayerStats.goalValue == PlayerStats.currentValue;
      break;
    
    case 157: 
      result = updateActor(readShort(scriptCode, (scriptPos + 2 + 0)));
      break;
    default: 
      result = true;
    }
    
    // On completion the waiting command counts as run, and execution continues with the next
    // command, the caller's frame, or the end of the script.
    if (result) {
      enableOption();
      commandsLeft -= 1;
      if (commandsLeft > 0) {
        scriptPos += 2 + (scriptCode[(scriptPos + 1)] << 1);
        done = runScript();
      } else if (stackTop >= 0) {
        popState();
        done = runScript();
      } else {
        setPhase(0);
        done = true;
        if (targetState == -1) {
          if ((!stateChangePending) && (fadePhase == 0)) {
            int free = findFreeSlot();
            if ((free == 0) && (cooldown <= 0)) {
              scriptStop = true;
              autoMove = false;
              isRefreshing = false;
              bonusEnabled = false;
              saveGame();
              saveObjects();
            }
          }
        }
      }
    }
    return done;
  }
  
  private static void drawWaitingCommand()
  {
    int type = scriptCode[(scriptPos + 0)] & 0xFF;
    switch (type) {
    case 155: 
      drawMessageBox(readShort(scriptCode, (scriptPos + 2 + 0)), readShort(scriptCode, (scriptPos + 2 + 2)));
      
      break;
    case 152: 
      drawReward(readShort(scriptCode, (scriptPos + 2 + 0)));
      
      break;
    case 163: 
      drawOutfitPanel(readShort(scriptCode, (scriptPos + 2 + 0)));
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
    for (int i = 0; i < blockIds.length; i++) {
      if (id == blockIds[i]) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean bindId(int id, boolean immediate) {
    for (int i = 0; i < blockIds.length; i++) {
      if (id == blockIds[i]) {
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
      blockQueue[i] = -1;
    }
  }
  
  private static int findFreeSlot() {
    for (int i = 0; i < 10; i++) {
      if (blockQueue[i] == -1) {
        return i;
      }
    }
    // 10 means every slot is taken.
    return 10;
  }
  
  private static void storeSlot(int id) {
    for (int i = 0; i < 10; i++) {
      if (blockQueue[i] == -1) {
        blockQueue[i] = id;
        return;
      }
    }
  }
  
  private static int takeSlot() {
    // Returns the most recently stored id (last in, first out), or -1 when slot 0 is free. With
    // all ten full it takes slot 9.
    for (int i = 0; i < 9; i++) {
      if (blockQueue[(i + 1)] == -1) {
        int value = blockQueue[i];
        blockQueue[i] = -1;
        return value;
      }
    }
    
    int value = blockQueue[9];
    blockQueue[9] = -1;
    return value;
  }
  
  private static void setActorAnim(int id, int animation) {
    PlayerStats actor = null;
    if ((actor = PlayerStats.findActor(id)) == null) {
      new StringBuffer().append("Script_ActionSF_SetAnim: No actor with id (").append(id).append(")");
      return;
    }
    // Actors without graphics state are left unchanged.
    if (actor.gfxState == null)
    {
      return;
    }
    // Kind 15 actors get moveStep(0) before the animation changes, and kind 17 actors also keep
    // the animation id.
    if (actor.kind == 15) {
      PlayerStats.moveStep(0, actor);
    }
    if (actor.kind == 17) {
      actor.frameIndex = animation;
    }
    actor.gfxState.setAnimation(animation, -1);
  }
  
  private static void setActorValue(int id, int value) {
    // A negative id is an unmatched id from patchOperand, so it is ignored.
    if (id >= 0) {
      actorList[id].params[0] = value;
    }
  }

	// ---- Text layout over a Sprite font

	/** A text with the player's name in place of %s0. */
	static String formatText(String text) {
		return formatMessage(text, playerName);
	}

	/** Measures the text with the font; the size is read from Sprite.textWidth and textHeight. */
	static void printText(Sprite font, String text) {
		font.setText(text, null);
	}

	/**
	 * Lays the text out in lines no wider than width, breaking at spaces and at '\n', into the
	 * font's line table Sprite.lineTable: [0] the line count, then per line k the offset where the
	 * next line starts [3k+1], the line's width [3k+2] and its start [3k+3]. \^ marks take no room.
	 */
	static void layoutText(Sprite font, String text, int width, int height) {
		short[] lines = Sprite.lineTable;
		int lineCount = 0;
		int len = text.length();
		int i = 0;
		while (i < len && lineCount * 3 + 3 < lines.length) {
			int start = i, space = -1, lineWidth = 0, spaceWidth = 0, j = i;
			for (; j < len; j++) {
				char c = text.charAt(j);
				if (c == '\n') {
					break;
				}
				if (c == '\\' && j + 1 < len && text.charAt(j + 1) == '^') {
					j++;
					continue;
				}
				int cw = font.charWidth(c);
				if (lineWidth + cw > width && j > start) {
					if (space > start) {
						j = space;
						lineWidth = spaceWidth;
					}
					break;
				}
				if (c == ' ') {
					space = j;
					spaceWidth = lineWidth;
				}
				lineWidth += cw;
			}
			int next = j < len && (text.charAt(j) == '\n' || text.charAt(j) == ' ') ? j + 1 : j;
			lines[lineCount * 3 + 1] = (short) next;
			lines[lineCount * 3 + 2] = (short) lineWidth;
			lines[lineCount * 3 + 3] = (short) start;
			lineCount++;
			i = next;
		}
		lines[0] = (short) lineCount;
	}

	/** The line table of the text laid out at that width (see layoutText). */
	static short[] wrapText(Sprite font, String text, int width, int height) {
		layoutText(font, text, width, height);
		return Sprite.lineTable;
	}

	/** The text with '\n' between lines no wider than width. */
	static String wrapText(Sprite font, String text, int width) {
		short[] lines = wrapText(font, text, width, 9999);
		StringBuffer joined = new StringBuffer();
		for (int k = 0; k < lines[0]; k++) {
			if (k > 0) {
				joined.append('\n');
			}
			joined.append(lineOf(text, lines, k));
		}
		return joined.toString();
	}

	/** Line k of a line table, without the space or '\n' that ends it. */
	static String lineOf(String text, short[] lines, int k) {
		int start = lines[k * 3 + 3], end = lines[k * 3 + 1];
		if (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
			end--;
		}
		return text.substring(start, end);
	}

	/**
	 * Draws count lines of the table from line first, one under the other from y, each placed by
	 * the anchor; line highlight (if not -1) takes the next palette.
	 */
	static void drawWrappedText(Sprite font, Graphics g, String text, short[] lines, int x, int y, int first,
			int count, int anchor, int highlight, boolean markup) {
		int step = font.lineHeight + font.lineSpacing;
		int last = Math.min(first + count, lines[0]);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (last - first) * step / 2;
		}
		int top = (anchor & ~(Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) | Graphics.TOP;
		for (int k = first; k < last; k++) {
			String line = lineOf(text, lines, k);
			if (k == highlight) {
				line = "\\^" + line + "\\^";
			}
			font.drawText(g, line, x, y + (k - first) * step, top, markup);
		}
	}

	/** Text with \[ marks: wrapped to the room right of x (or the screen, when centred) and drawn. */
	static void drawWrappedText(Sprite font, Graphics g, String text, int x, int y, int anchor) {
		StringBuffer plain = new StringBuffer(text);
		for (int i = plain.toString().indexOf("\\["); i >= 0; i = plain.toString().indexOf("\\[")) {
			plain.delete(i, i + 2);
		}
		int room = (anchor & Graphics.HCENTER) != 0 ? screenWidth - 16 : screenWidth - x - 4;
		font.drawText(g, wrapText(font, plain.toString(), room), x, y, anchor, true);
	}

	/** The text as it is shown: the \^ marks taken out, and laid out again at the same width. */
	static String stripTags(Sprite font, String text) {
		String shown = Sprite.strip(text);
		int width = 0;
		for (int k = 0; k < Sprite.lineTable[0]; k++) {
			width = Math.max(width, Sprite.lineTable[k * 3 + 2]);
		}
		layoutText(font, shown, Math.max(width, textAreaWidth), 69);
		return shown;
	}

	// ---- Screens

	/** The common start of phase 4, when a screen comes back after a popup or a hide: keys
	 *  pressed meanwhile are dropped and the whole screen is drawn again. */
	private static void resumeScreen() {
		clearInput();
		needsRedraw = true;
		fullRedraw = true;
	}

	/** Clears the hint line of the HUD. */
	private static void clearHint() {
		hintText = null;
		hintHeight = 0;
	}

	/** Scrolls the hint along its band under the HUD; once it has left the screen it is gone. */
	private static void updateHint() {
		if (hintHeight < 20) {
			hintHeight = Math.min(20, hintHeight + 2);
			hintX = screenWidth;
			return;
		}
		sprites[1].setText(hintText, null);
		hintX -= Math.max(1, frameDelta * 40 >> 10);
		if (hintX < -Sprite.textWidth) {
			hintText = null;
			hintHeight = 0;
			hintScrolledOff = true;
		}
	}

	/** A framed box under the text id at (x, y); the arrow style points to a side (0 none). */
	static void showDialog(int textId, int x, int y, boolean wide, boolean centred, int arrow) {
		showDialog(textId, x, y, wide, centred, arrow, false);
	}

	static void showDialog(int textId, int x, int y, boolean wide, boolean centred, int arrow, boolean small) {
		String text = getText(textId);
		if (text == null) {
			return;
		}
		Sprite font = sprites[small ? 1 : 2];
		text = wrapText(font, formatText(text), wide ? screenWidth - 16 : screenWidth * 2 / 3);
		font.setText(text, null);
		int w = Sprite.textWidth + 8, h = Sprite.textHeight + 6;
		int left = centred ? x - w / 2 : x;
		left = Math.max(0, Math.min(screenWidth - w, left));
		int top = Math.max(30, Math.min(screenHeight - h, y));
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(left, top, w, h);
		screenGraphics.setColor(0);
		screenGraphics.drawRect(left, top, w - 1, h - 1);
		if (arrow != 0) {
			int ax = arrow < 0 ? left + 6 : left + w - 10;
			screenGraphics.fillTriangle(ax, top + h, ax + 4, top + h + 5, ax + 8, top + h);
		}
		font.setPalette(0);
		font.drawText(screenGraphics, text, left + 4, top + 3, Graphics.TOP | Graphics.LEFT);
	}

	/** The end of setScreen: the HUD and the whole view are drawn again. */
	private static void refreshView() {
		hudDirty = true;
		needsRedraw = true;
		fullRedraw = true;
	}

	/** The loading bar follows the loader: its value is the step reached, its end the step count. */
	private static void updateLoadBar() {
		loadProgress = loadStep;
		loadTotal = Math.max(1, loadStepCount);
	}

	/** The map fly-over is over: its prompt and hint go away before play starts. */
	private static void endIntro() {
		introRunning = false;
		clearHint();
	}

	/** Option 1 opens the in-game menu again; 0 locks it. */
	private static void setMenuAllowed(int option) {
		menuLocked = option == 0;
	}

	/** Outfit panel: the texts of the category are in text slot 2, loaded when missing. */
	private static void loadPanelTexts(int category) {
		if (!hasSlot(2)) {
			tryLoadSlot("/" + getLanguageCode(languageIndex), 2);
		}
		panelCounter = 0;
	}

	/** Blends colour from towards colour to by ratio (256 = all of to), channel by channel. */
	private static int interpolateColor(int from, int to, int ratio, int mode) {
		ratio = Math.max(0, Math.min(256, ratio * mode));
		int blended = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int fromChannel = from >> shift & 255, toChannel = to >> shift & 255;
			blended |= (fromChannel + ((toChannel - fromChannel) * ratio >> 8)) << shift;
		}
		return blended;
	}

	// ---- Play

	/** The player stands still with nothing pending, as at the start of a level. */
	private static void resetPlayer() {
		if (player != null) {
			PlayerStats.moveStep(0, player);
		}
		PlayerStats.moveMode = 0;
		commandsLeft = 0;
		clearInput();
	}

	/** A level change: the chapter follows the new level and its counters start again. */
	private static void resetLevelState() {
		PlayerStats.stage = currentChapter - 11;
		bonusCount = 0;
		cooldown = 0;
	}

	/** Sets the level up for play; a sub-area keeps the actors of its level. */
	/** Before the loader changes the level, the save follows it. */
	private static void saveForLevelChange() {
		saveGame();
	}

	/** A new game starts with the script counters at zero. */
	private static void resetArgs() {
		gameVariables = new int[17];
	}

	/** Command 129: actor actorId is linked to linkedId, the id that its event resolves to. */
	static void setActorLink(int actorId, int linkedId, int c, int d, boolean atLoad) {
		PlayerStats actor = PlayerStats.findActor(actorId);
		if (actor != null && actor.kind == 4) {
			actor.params[18] = linkedId;
		}
	}

	/** Probe points of PlayerStats.tryMove, around the moving actor (see setProbe). */
	static int probeX, probeY, probeDir, probeStep;

	static void setProbe(int direction, int x, int y, int step) {
		probeDir = direction;
		probeX = x;
		probeY = y;
		probeStep = step;
	}

	/**
	 * Whether probe k ahead of the moving actor is on a solid tile. The probes lie one step beyond
	 * the front edge of the move, on one side of it: 3 and 10 on the right, 4 and 12 on the left,
	 * 1 and 8 below, 2 and 14 above; the corners 7, 9, 13 and 15 on the right, left, right and left
	 * of an up or down move and below, below, above and above a left or right move. Corners are at
	 * the box's edge, 3, 4, 1 and 2 halfway, the others near the middle.
	 */
	static boolean isSolidTile(int k) {
		int h = PlayerStats.halfCell;
		boolean vertical = probeDir == 1028 || probeDir == 2304;
		boolean corner = k == 7 || k == 9 || k == 13 || k == 15;
		int lateral = corner ? h - 1 : (k == 3 || k == 4 || k == 1 || k == 2) ? h / 2 : 2;
		boolean positive = vertical ? (k == 3 || k == 10 || k == 7 || k == 13) : (k == 1 || k == 8 || k == 7 || k == 9);
		int side = positive ? lateral : -lateral;
		int ahead = h + 1 + probeStep;
		int x = probeX, y = probeY;
		if (vertical) {
			x += side;
			y += probeDir == 1028 ? -ahead : ahead;
		} else {
			y += side;
			x += probeDir == 4242 ? -ahead : ahead;
		}
		return isBlocked(x / 12, y / 12);
	}

	/** PlayerStats' drawing modes: hit boxes drawn, the backdrop left out, menus open over play. */
	static boolean showHitboxes, hideBackdrop;
	static int menuDepth;

}
