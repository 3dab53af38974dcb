import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game and screen state is static, so there is one set of it, these methods assume a single
 * instance, and the load methods overwrite the state in place. Drawing assumes a fixed 130x130
 * screen; screenGraphics is the current target, switched between the screen and the offscreen
 * image. menuEntries keeps two flags in bits 16 and 17 above a 16-bit id, and its last two entries
 * feed drawSoftKeys. Each run*Step method is called with stage 0, 1, 2 and so on, does one slice of
 * work, and returns false once the sequence is done. The scene is built from eight depth slots,
 * and slot 0 is drawn last.
 */
public final class GameCanvas extends Canvas implements Runnable {

  private static final int KEY_COUNT = 15;
  private static final int BEST_TIMES_OFFSET = 58;

  static final int[] hidden_word = { 9, 9, 7, 2 };
  /**
   * The three tables each hold six entries. The thresholds descend to 0, so a scan from the top
   * that stops at the first threshold not above a non-negative score finds a match.
   */
  static final int[] scoreThresholds = {70000, 55000, 30000, 15000, 5000, 0};
  static final int[] rankFrames = {11, 10, 1, 1, 9, 10};
  static final byte[] rankPoints = {10, 8, 6, 4, 2, 0};
  static int[][] trackThresholds;
  static int[] altTrackThresholds;
  static int[] cupThresholds;
  static int[] characterThresholds;
  static int[] kartThresholds;
	static boolean raceAgain;
  static Graphics screenGraphics = null;
  static Graphics backGraphics = null;
  static byte[] keysThisFrame;
  static byte[] keyStates;
  static int releasedKey;
  static volatile boolean appPaused = false;
  static long frameTime;
  private boolean initialized = false;
  static int frameCount = 0;
  static int dt = 0;
  static int dtFixed = 0;
  private static long lastFrameMillis = 0L;
  static long elapsedTime = 0L;
  static long deltaCapStart = 0L;
  static long pauseTime = 0L;
  static int tickCount = 0;
  static long resumeTime = 0L;
  static long inputBlockStart = 0L;
  static boolean dirty = false;
  static int state;
  static boolean fullRepaint;
  static int stateTimer;
  static int menuSelection;
  static int menuCount;
  static boolean menuActive;
	static Sprite[] fontSprites;
  static int[] menuValues;
  static boolean justResumed;
  static byte[] textBuffer;
    static int cursorX;
    static int cursorY;
  static int scrollOffset;
  static int scrollMax;
    static int cameraSway;
  static int pageCount;
  static int titleTime;
  static int titlePhase;
  static int transitionTimer;
  static byte[] saveBlock;
  static int[] raceResults;
  static boolean playerFinished;
  static long levelStartTime;
  static boolean raceStarted;
  static boolean raceFinished;
  static boolean raceAborted;
  static byte tipPage;
  static boolean loadingDone;
  static long loadStartTime;
  static int loadProgress;
  static int loadTotal;
  static boolean showLoading;
  static int countdownValue;
  static int countdownTimer;
  static int countdownStep;
  static Sprite titleLogoSprite;
  static Sprite titleBannerSprite;
    static Sprite hudSprite = null;
  static Sprite carSprite;
  static Sprite[] carSprites;
  static int[] pixelBuffer;
  static byte[][][] scaledFrameOffsets;
  static Image[][][] scaledFrames;
  static byte[] mapFlags;
  static Sprite[] trackSprites;
  static Sprite skySprite;
  static Sprite roadSprite;
  static Sprite signSprite;
  static Sprite treeSprite;
  static Sprite effectSprite;
  static Sprite smokeSprite;
  static Sprite sparkSprite;
    static Sprite rankSprite;
  static Sprite iconSprite;
  static Sprite digitSprite;
  static int spriteCount;
  static byte[][] frameData;
  static byte[][] moduleData;
  static byte[][] animData;
  static int[] animOffsets;
  static byte[] animFlags;
  static byte[] packBuffer = null;
  static Sprite logoSprite;
  static int viewX;
  static int viewY;
  static int viewZ;
  static int viewAngle;
  static int viewPitch;
  static int horizonY;
  static int cameraDistance;
    static int cameraHeight;
  static int cameraSpeed;
  static int cameraOffset;
  static int cameraShake;
  static int[] projectedX;
  static int[] projectedY;
  static int projectedCount;
  static int visibleCount;
  static Image[] backgroundImages;
  static int[] backgroundX;
  static int[] backgroundY;
  static boolean[] backgroundVisible;
  static int[] segmentX;
  static int[] segmentY;
  static short[] segmentCurve;
  static byte[] segmentType;
  static short[] segmentHeight;
  static short[] segmentWidth;
  static boolean[] segmentVisible;
  static Image[] objectImages;
  static int[] objectX;
  static int[] objectY;
  static int[] objectZ;
    static int[] objectScale;
  static short[] objectIds;
  static boolean objectsLoaded;
  static byte[] objectTypes;
  static int[][] objectParams;
  static byte[][] objectFrames;
  static byte[] objectFlags;
    static short[] objectFirstSegment;
    static short[] objectLastSegment;
  static byte[] objectLanes;
  static int objectCount;
  static byte trackIndex;
  static byte trackVariant;
  static int trackLength;
    static int segmentCount;
  static int lapCount;
  static int currentLap;
  static int raceTime;
  static int lapTime;
  static int bestLapTime;
  static int totalRaceTime;
  static byte racePosition;
  static int playerSpeed;
  static int playerMaxSpeed;
  static int playerX;
  static int playerZ;
  static int playerSegment;
  static int[] opponentSpeeds;
  static int[] opponentPositions;
  static byte[] opponentLanes;
  static byte[] opponentStates;
  static short[] opponentSegments;
  static byte[] opponentTypes;
  static byte[] opponentColors;
    static int opponentCount;
  static Sprite opponentSprite;
  static boolean opponentsActive;
  static int imageSetCount;
  static Image[][] imageSets;
  static Image splashImage;
  static int splashTimer;
  static byte splashIndex;
  static byte[][] stringData;
  static short[] stringOffsets;
  static byte[][] textLines;
  static short[][] textLineOffsets;
  static int[] textWidths;
  static int[] textHeights;
  static byte[] charWidths;
  static short[] charOffsets;
	static int lineCount;
  static byte[] stateFlags;
  static byte[] stateExtras;
  static int[] stateDurations;
  static int[] stateRates;
  static int[] stateValues;
  static int[] stateFractions;
  static int[] scaleFactors;
  static byte[][][] itemsByRank;
  static short rowCount;
  static short[][][] rowCells;
  static int[] cellValues;
  static short[][] cellLinks;
    static int floorFogColor;
    static int wallFogColor;
    static int[] slotScale;
  static byte[] cellTypes;
  static short[] cellCosts;
  static byte[] cellFlags;
  static short cellCount;
  static short linkCount;
  static byte[] waypointTypes;
  static short[] waypointX;
  static short[] waypointY;
  static short[] waypointZ;
  static int[] waypointDistances;
  static int waypointCount;
  static int[] trafficX;
  static int[] trafficY;
  static int[] trafficZ;
  static int[] trafficSpeed;
  static int[] trafficLane;
  static int[] trafficTarget;
  static int[] trafficTimer;
  static int[] trafficState;
  static int[] trafficType;
  static int[] trafficSegment;
  static short[] trafficIds;
  static Actor[][] entityGrid;
  static int entityGridSize;
  static int[] entityX;
  static int[] entityY;
  static int[] entityZ;
  static int[] entitySpeed;
  static int[] entityAngle;
  static int entityCount;
  static short[] entityLeft;
  static short[] entityRight;
  static byte[] entityTypes;
  static short[][] entityPaths;
  static int pathIndex;
  static int pathLength;
  static int pathStep;
  static int steerValue;
  static int steerTarget;
  static int throttle;
  static int brake;
  static int gearIndex;
  static int rpm;
  static int rpmTarget;
    static int bonusNoticeTime;
    static int cameraHeightFixed;
  static int[] gearRatios;
  static int[] gearSpeeds;
  static int[] engineCurve;
  static int[] gripCurve;
  static int[] dragCurve;
  static boolean boostActive;
  static int collisionTimer;
  static Actor[] collisionEntities;
  static int[] collisionFlags;
  static Actor playerEntity;
  static Actor[] activeEntities;
  static Actor[] inactiveEntities;
  static byte[] hintCounts;
  static Actor[] sortedEntities;
  static int sortedCount;
  static boolean capFrameDelta;
    static int[] gripRatings;
  static int recordIndex;
  static int recordCount;
  static int[][] highScores;
  static short[][] highScoreNames;
  static int[] rankingPoints;
  static short[] rankingIds;
  static int rankingCount;
  static boolean[] trackUnlocked;
  static int unlockedCount;
  static Actor[] pickupEntities;
  static int pickupCount;
  static int pickupTimer;
  static int pickupType;
  static int pickupValue;
  static int pickupIndex;
  static int difficulty = 1;
  static boolean resetFrameTimer;
  static boolean vibrationOn = false;
  static byte[] saveData;
  static int saveSize;
  static StringBuffer textBuilder;
  static byte[] recordBuffer = null;
  static int[][] screenMenus;
  static int gameMode;
  static int selectedEntry;
  static int[] modeHistory;
  static int modeDepth;
  static boolean modeChanged;
  static boolean modeEntering;
  static int modeTimer;
  static int modeStep;
  static int screenTime;
  static byte[] menuFlags;
  static int scrollX = 0;
  static int scrollY = 0;
  static int volumeLevel = 2;
  static int languageIndex = 1;
	static boolean musicOn = true;
  static boolean cheatsOn = false;
  static Image bufferImage = null;
  static Graphics bufferGraphics = null;
  static int bufferX = 0;
  static int bufferY = 0;
  static long blinkTime = 0L;
  static boolean blinkOn = false;
    static int blinkCount = 0;
  static int popupX;
  static int popupY;
  static int popupWidth;
  static int[] popupLines;
  static int[] popupColors;
  static boolean[] popupFlags;
  static int popupHeight;
  static int popupTimer;
  static int popupType;
  static int popupResult;
  static int popupSelection;
  static int popupTextId = -1;
  static int[] listItems;
  static int[] listValues;
  static int[] listIcons;
  static int listCount;
  static int currentMusic = -1;
  static int currentSound = -1;
  static int pendingMusic = -1;
  static int pendingSound = -1;
  static int lastMusic = -1;
  static int lastSound = -1;
  static int loopSound = -1;
  static int soundTimer = 0;
  static boolean soundPlaying = false;
  static boolean musicPlaying = false;
  static Image[] iconImages = null;
  static Image titleImage = null;
  static Sprite titleSprite = null;
  static boolean titleShown;
  static int titleX = 0;
  static int titleY = 0;
  static int titleTimer = 0;
  static boolean demoMode = false;
  static int demoTimer = 0;
  static int demoStep = 0;
  static int demoTrack = 0;
  static int demoCar = 0;
  static String playerName;
  static int hudSpeed = 0;
  static int hudRpm = 0;
  static int hudGear = 0;
  static int hudPosition = 0;
  static int hudLap = 0;
  static int hudTime = 0;
  static int hudBestTime = 0;
  static int hudScore = 0;
  static int hudMoney = 0;
  static int hudDamage = 0;
  static int hudNitro = 0;
  public static int screenOffsetX = 0;
  public static int screenOffsetY = 0;
  static int shakeX;
  static int shakeY;
  static int shakeTimer;
  static int flashTimer;
  static int flashColor;
  static int fadeLevel;
  static int fadeDirection = 0;
  static int[] carStats;
  static int[] carPrices;
  static int[] carUpgrades;
  static int[] carColors;
  static Sprite garageSprite;
  static int garageIndex = 0;
    static final int[] rankRewards = {70000, 55000, 30000, 15000, 5000, 0};
  static int[][] upgradeValues;
  static int[][] upgradeLimits;
  static int[] ownedCars;
  static int[] ownedUpgrades;
  static int[] carLevels;
  static int[] carDamage;
  static int money = 0;
  static boolean moneyChanged;
  static int prizeMoney = 0;
  static int bonusMoney = 0;
  static int[] directionTable = {-1, 1, -1, -1, 0, 4, 2, 3, -1, 1, -1, 1, -1, 1, 1, -1, 1, 7, 6, 5, 4, -1, 4, -1, -1, 4, -1, 4, 4,
          -1, 4, -1};
  static int gridWidth = 5;
	static int gridHeight;
    static int[] gridX;
    static int[] gridY;
  static boolean gridVisible;
  static int[] columnWidths = {30, 36, 34, 33, 33};
  static int columnIndex = 0;
  static byte[][] tileOrder = {{0, 0, 1, 0, 2, 0, 3, 0}, {4, 0, 1, 1, 0, 1, 5, 0}, {2, 1, 5, 1, 7, 0, 6, 1}};
  public static int cheatCode = 0;
  static int cheatIndex;
  static int cheatTimer;
  static int[] cupPositions;
  static int[] standingsOrder;
  static int colorIndex;
  static boolean paletteLoaded = false;
  static boolean paletteChanged = false;
  static int[] weatherX;
  static int[] weatherY;
  static int[][] sizeTables = {{64, 512, 32}, {512}, {256, 32}};
  static int weatherType = 0;
  static boolean weatherOn = false;
  static int rainCount;
  static int rainSpeed;
  static int rainAngle;
  static int fogLevel;
  static int fogColor;
  static int fogDistance;
  static int lightningTimer = 0;
  static int lightningFlash = 0;
  static boolean[] lightsOn;
  static int lightX;
  static int lightY;
  static int lightRadius;
  static int lightColor;
  static int lightTimer;
  static int lightCount;
  static int[] primaryPalette;
  static int skyTop;
  static int skyBottom;
  static int[] gradientStart;
  static int[] gradientEnd;
  static int gradientSteps;
  static int gradientY;
  static int gradientHeight;
  static int gradientColor;
  static int gradientIndex;
  static boolean nightMode;
  static boolean tunnelMode;
  static int tunnelTimer;
  static int[] lightColors;
  static int lightPhase;
  static boolean checkpointReached;
  static boolean checkpointMissed;
  static Sprite checkpointSprite;
  static Sprite finishSprite;
  static int checkpointTime;
  static int checkpointBonus;
  static int checkpointIndex;
  static int checkpointCount;
  static int finishTimer;
  static int finishPosition;
  static int finishBonus;
  static int finishScore;
  static int finishMoney;
  static int finishRank;
  static long countdownPeak;
  static long countdownLead;
  static long lastMediaTime;
  static short[] replayData;
  static int replayIndex;
  static int replayLength;
  static int replayFrame;
  static int replaySpeed;
  static int replayCar;
  static int replayTrack;
  static int replayLap;
  static int replayStep;
  static boolean replayRecording;
  static boolean replayPlaying;
  static int[] ghostX;
  static int[] ghostZ;
  static int ghostSegment;
  static int ghostSpeed;
  static int ghostLane;
  static int ghostFrame;
  static int ghostCount;
  static int[] ghostTimes;
  static int ghostIndex;
  static int[] secondaryPalette;
    static final byte[] cupPointsByRank = {10, 8, 6, 4, 2, 0};
	static int[] bonusLimits;
	static int[] bestScores;
	static int[] extraLimits;
	static byte[] keyBuffer;
	static int frameIndex;
	static int frameDelta2 = 0;
    static int cycleTime;
    static int[] shownOrder;
	static int selectedRow;
    static Sprite helpKeySprite;
	static int loaderStep;
	static long lastTick;
    static int gridMargin;
	static Sprite portraitSprite;
    static byte[] animSlots;
    static Sprite selectorSprite;
	static Sprite cursorSprite2;
    static Sprite backgroundSprite;
    static Sprite frameSprite;
	static byte[][] textBlocks;
	static byte[][] textData;
    static byte[] helpTitle;
	static Sprite activeWidget;
	static int scrollPos;
	static int markerIndex;
	static byte[] kills;
	static Sprite overlaySprite;
	static Actor player;
	static boolean countdownOver;
	static int finalLap;
	static byte[] builtText;
	static int outLen;
	static StringBuffer numBuf;
	static int[] menuEntries;
	static int previousEntry;
	static boolean gridMode;
	static boolean listActive;
	static int itemCount;
	static boolean moreGamesOn = false;
	static long lastBlinkTime = 0L;
	static boolean pressStartShown = false;
	static int gridColumns;
	static int gridItemCount;
	static int focusIndex;
	static int lastFocus;
	static int cooldown;
	static int creditsY;
	static int creditsHeight;
	static int creditsLineHeight;
	static int gridScroll = 0;
	static int[][] outlineX;
	public static int columnOffset = 0;
	static boolean fromRace = false;
	static boolean fromMoreGames = false;
    static int[] spawnX;
    static int[] spawnY;
	static byte[] buffer2;
	static int frameCount2 = 0;
	static int frameDelta = 0;
    static long timeSinceFinish;
	static long frameStart = 0L;
	static int hitCount = 0;
    static long frameMark = 0L;
	static long elapsedA = 0L;
	static boolean repeatFlag = false;
    static int fadeStep;
	static boolean pause;
	static byte[] crystals;
    static int rankMovedFrom;
    static int rankMovedTo;
	static int roundCount;
	static int keys;
	static int bonusIdx;
    static long elapsedB = 0;
	static boolean altMode;
	static boolean cupMode;
	static int otherIdx;
	static Sprite dialogSprite;
	static Sprite panel;
	static Image[][][] frameImages;
    static Sprite cursorSprite;
	static int boostTimer;
    static  byte[] loadingText = null;
	static int cursorX1;
	static int cursorY1;
    static byte[] trackMapY;
	static Sprite panelSprite;
	static int bonusSlotA = -1;
	static int bonusSlotB = -1;
	static int bonusSlotC = -1;
	static int newKart = -1;
	static String splashUrl;
	static int moreGamesMarkX = 0;
	static int moreGamesMarkY = 0;
	static boolean unlockPageShown;
	static byte[][] cupRaces = { { 0, 0, 1, 0, 2, 0, 3, 0 }, { 4, 0, 1, 1, 0, 1, 5, 0 }, { 2, 1, 5, 1, 7, 0, 6, 1 } };
	static int revealTime;
	static int revealedRows;

	// --------------------------------------------------------------------------
	/*
	 * Game Screens Constants
	 */
	static final int SM_IN_RACE_MENU = 23;
	static final int SM_MAIN_MENU = 5;
	static final int SM_YES_NO = 2;
	static final int SM_PLAY_MODES = 11;
	static final int SM_CREDITS = 6;
	static final int SM_RECORDS = 7;
	static final int SM_HELP = 8;
	static final int SM_OPTIONS = 9;
	static final int SM_SOUND_QUESTION = 1;
	static final int SM_CHARACTER = 14;
	static final int SM_RACE_TYPE = 16;

	// Loading
	static final int BLINK_MILLIS = 300;
    // Key sequence that unlocks all content
    static final int[] CHEAT_KEYS = {9, 9, 7, 2};
    static final byte[] STEP_VALUES = {10, 8, 6, 4, 2, 0};
    static boolean firstFrame = true;
    static long startTime;
    static long totalTime = 0L;
    static long lastTickTime = 0L;
    static long lastPaintTime = 0L;
    static long lastUpdateTime = 0L;
    static boolean paused = false;
    static int[] valueTable;
    static int[] indexTable;
    static boolean needsRepaint;
    static byte[] resourceData;
    static int loadingStep;
    static int loadingTotal;
    static int pendingScreen;
    static int pendingItem;
    static int scrollTarget;
    static int scrollSpeed;
    static int viewWidth;
    static int viewHeight;
    static int[] savedValues;
    static boolean saveDirty;
    static long saveTime;
    static boolean optionEnabled;
    static byte optionValue;
    static boolean effectEnabled;
    static long effectEndTime;
    static Sprite previewSprite;
    static Sprite[] sprites;
    static byte[] currentText;
    static int blinkTimer = 0;
    static int blinkState = 2;
    static int blinkPhase = 1;
    static boolean blinkFinished = true;
    static Image offscreenImage = null;
    static Graphics offscreenGraphics = null;
    static int offscreenX = 0;
    static int offscreenY = 0;
    static int arrowTimer = 0;
    static boolean[] gridMarked;
    static int textIndex = -1;
    static int[] stackStates;
    static int[] stackScreens;
    static int[] stackItems;
    static int stackTop;
    static int newTrack = -1;
    static int newAltTrack = -1;
    static int newRaceType = -1;
    static int newRaceType2 = -1;
    static int newCharacter = -1;
    static int newCup = -1;
    static int cheatProgress = 0;
    static boolean cheatUsed = false;
    static boolean promoImageOn = false;
    static boolean multipleEntries;
    static int availableInEntry3 = 0;
    static int availableInEntry4 = 0;
    static final byte[] stepTable = {10, 8, 6, 4, 2, 0};
    static int[][] gridTables;
    static int raceFrameCount = 0;
    static short eventCount;
    static boolean stateFlag;
    static int[] layerIds;
    static int layerCount;
    static int layerTop;
    static int layerIndex;
    static int slotCount;
    static boolean blocksLoaded;
    static int selectedX;
    static int selectedY;
    static boolean selectionActive;
    static int selectedValue;
    static Sprite bgSprite;
    static Sprite uiSprite;
    static Sprite fxSprite;
    static Sprite boardSprite;
    static int[] spriteFlags;
    static Sprite itemSprite;
    static Sprite stackSprite;
    static byte[][] helpTexts;
    static int[] helpIcons;
    static int layerMask;
    static int loadCount;
    static Image[] menuImages = null;
    static Image promoImage = null;
    static int cursorFrame = 0;
    static int frameBase = 0;
    static int hintBlinkTimer = 0;
    static boolean hintBlinkOn = false;
    static int pageTurnTimer = 0;
    static int moveDirection = 0;
    static int menuIndex = 0;
    static int itemIndex = 0;
    static int highlightY = 0;
    static int hintWidth = 0;
    static int hintHeight = 0;
    static int offerBoxWidth = 0;
    static int offerBoxHeight = 0;
    static int page5TextHeight = 0;
    static int page6TextHeight = 0;
    public static int scrollTop = 0;
    public static int scrollSub = 0;
    static int trackNameHalfHeight;
    static int listCursor;
    static int listTarget;
    static int listTop = 0;
    static int[] kartSpeedRatings;
    static int[] kartAccelRatings;
    static int[] portraitFrames;

    static int[] boundsLeft;
    static long startTime2;
    static int blinkA = 0;
    static int[] rankIconX;
    static boolean finished;
    static int frameTick;
    static Sprite trackMapSprite;
    static Sprite menuSpriteModes;
    static Sprite cupBackSprite;
    static int[] segmentSlopes;
    static byte[] trackMapX;
    static int targetCount;
    static int[][] outlineY;
    static int[][] outlineZ;
    static int[] lineX;
    static int[] lineY;
    static int[] lineScale;
    static int[] targetCounts;
    static int rotation = 0;
    static boolean noTrackUnlocked;
    static int trackMarkTimer;
    static int transitionAmount;
    
    // Four candidate target levels per level; -1 means none
    static int[] trackNeighbours = new int[] {
                                -1, 1, -1, -1,
                                 0, 4,  2,  3,
                                -1, 1, -1,  1,
                                -1, 1,  1, -1,
                                 1, 7,  6,  5,
                                 4, -1, 4, -1,
                                -1, 4, -1,  4,
                                 4, -1, 4, -1 };
    static final int[] rewardRates = {11, 10, 1, 1, 9, 10};
    static int[][] cellGrid;
    static int levelIndex;
    static boolean paused2;
    static Sprite frameSpriteCup;
    static int targetTakenTimer;
    static byte[][] imageBanks;
    static int camX;
    static int anim;
    static int startGridLaneWidth;
    static  int newRank = 5;
    static  int oldRank = 5;
    static  int rankReward = 0;
    static  int rankBonus = 0;
    static int[] rankFrameWidths = {30, 36, 34, 33, 33};
    static int finalRank = 0;
    static int scoreX;
    static int loaderTipPage = 0;
    static  boolean effectsOn;
    static int[][] gridData;
    static int[] slotValues;
    static int[] scratchValues;
    static int stateCounter = 0;
    static byte[] gapNoise;
    static int gameState;
    static int nextState;
    static int prevState;
    static int subState;
    static int menuOffset;
    static int menuScroll;
    static int[] colorTable;
    static long lastFrameTime;
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static Image[][] cachedImages;
    static byte[][] layerModuleMaps;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int areaRight;
    static int areaBottom;
    static int[] imageIds;
    static int[] skyObjectImageIds;
    static int trackFlags;
    static int skyObjectCount;
    static Image[] skyObjectImages;
    static int[] bonusValues;
    static Image[] propImages;
    static int[] orderTable;
    static int spriteFadeColor;
    static int menuMode;
    static byte[] recordData;
    static byte[] backupData;
    static int minimapSpriteIndex;
    static int minimapWidth;
    static short[][] pathPoints;
    static short[] pathLengths;
    static int[] trackValues;
    static int[] slotSegment;
    static int[] slotX;
    static int[] slotDepth;
    static int[] slotY;
    static int[] slotDirX;
    static int[] slotDirDepth;
    static int[] slotDirHeight;
    static int[] slotClipBottom;
    static int[] slotClipLeft;
    static int[] slotClipWidth;
    static short[] bucketCount;
    static Actor[][] actorBuckets;
    static int[] slotScreenX;
    static int[] slotScreenY;
    static int[] slotHorizonY;
    static int[] slotWidth;
    static int[] wallTypes;
    static int[] wallLeftX;
    static int[] wallRightX;
    static int[] wallFloorY;
    static int[] wallTopY;
    static int loadIndex;
    static Actor[] racers;
    static int[] racerByRank;
    static Actor[] opponents;
    static Actor[] shotPool;
    static Actor[] effectActors;
    static boolean warmedUp;
    static long[] timers;
    static int[][] speedRays;
    static short[][] sparkles;
    static boolean[] spriteMarked;
    static int[] markerX;
    static int[] markerY;
    static int[] markerType;
    static Sprite widgetSprite;
    static int[] layerColors;
    static int[] layerBitmasks;
    static int[] pendingLayerBitmasks;
    /**
     * For each layer, position j holds the flag bit that asks for module set j. Layer 0 maps 64 to
     * set 0, 512 to set 1 and 32 to set 2. Layer 1 maps 512 to set 0. Layer 2 maps 256 to set 0.
     */
    static int[][] layerMaskTable = {{64, 512, 32}, {512}, {256, 32}};
    static boolean savedMusicEnabled = false;
    static int weatherKind;
    static final byte[] descendingSteps = {10, 8, 6, 4, 2, 0};
    static int[] intBuffer;
    static int counter;
    static long timestamp;
    static boolean secondaryFlag;
    static byte[][] packBlocks;
    static int statusValue;
    static int statusCounter;
    static int statusTimer;
    static int objectIndex;
    static int[] objectScreenX;
    static int[] objectStart;
    static boolean[] objectActive;
    static int[] objectProgress;
    static short[] objectOffsetY;
    static byte[] objectKind;
    static boolean[] objectDrawn;
    static int[] propX;
    static int[] propY;
    static int[] propScaleX;
    static int[] propScaleY;
    static short[] propPosition;
    static byte[] propKind;
    static int[][] colorGradients;
    static byte[][] trackLayers;
    static byte[] markerTypes;
    static short[] markerStart;
    static short[] markerEnd;
    static byte[] markerParams;
    static int segmentIndex;
    static int[] segmentTurns;
    static byte[] segmentKinds;
    static byte[] segmentFlags;
    static short[] pathValues;
    static boolean minimapMirrored;
    static Image backgroundImage;
    static byte[][] sceneryData;
    static short[] sceneryRoadFlags;
    static byte[][] sceneryFrames;
    static short[][] sceneryPositions;
    static int[] sceneryFloorColor;
    static int[] sceneryStripColor;
    static byte[] sceneryShadowFrame;
    static short[] sceneryStripHalfWidth;
    static byte[] sceneryFlags;
    static short[][][] eventCommands;
    static int[] eventPositions;
    static short[][] spawnRefs;
    static short[] spawnFlags;
    static byte[] spawnType;
    static short[] spawnSwayAmplitude;
    static byte[] spawnSwayRate;
    static short cueCount;
    static short tileCount;
    static byte[] cueTypes;
    static short[] cueValues;
    static short[] tileCodes;
    static short[] trackTiles;
    static int[] tileTimers;
    static int decalCount;
    static short[] decalWidth;
    static short[] decalLength;
    static byte[] decalFlags;
    static short[][] decalBeams;
    static int stripeColor;
    static int stripeAltColor;
    static int stripeShare;
    static int stripeCount;
    static int roadColor;
    static int roadAltColor;
    static int edgeColor;
    static int edgeAltColor;
    static int gateColor;
    static int gateWidth;
    static int gateHeight;
    static int wallHeight;
    static int[] checkpointIds;
    static short[] checkpointTimes;
    static Actor[] targetActors;
    static boolean slotsMoved;
    static int maxCombo;
    static boolean ignore;
    static int[] effectY;
    static boolean[] barVisible;
    static int[] barTimers;
    static int[] effectDelays;
    static short[] barShifts;
    static byte[] effectKinds;
    static short[] barXs;
    static short[] barYs;
    static boolean[] activeFlags;
    static Image[] tileImages;
    static int[] colorTable2;
    static int[] layerOffsetY;
    static int[] bonusOrder;
    static int[] layerStep;
    static boolean verticalParallax;
    static byte[] layerFlags;
    static int[][] paletteRows;
    static byte[][] gridRows;
    static byte[] kindBytes;
    static short[] regionXMin;
    static short[] gaugeWidths;
    static byte[] gaugeData;
    static int colorPrimary;
    static int fogStart;
    static int wallEvenColor;
    static int wallOddColor;
    static int roadHalfWidth;
    static int paletteCursor;
    static byte startGridLanes;
    static int startGridLeft;
    static int finishProgress;
    static int atlasOffset;
    static byte sceneryCount;
    static int shakeTotalTicks;
    static int shakeTicks;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeAmplitude;
    static int offsetX = 0;
    static int offsetY = 0;
    static boolean[] slotDirty;
    static int rankSlotCount;
    static int hintTime;
    static int shownHint;
    static int shownItem;
    static int shownItemCount;
    static boolean boltActive;
    static int timeRemaining;
    static int menuTimer;
    static int lapTimeTimer;
    static int shownLapTime;
    static boolean shownLapBest;
    static int scoreRedrawTimer;
    static int lastScoreThousands;
    static int[] bestTimes;
    static byte[][][] levelData;
    static int projectionScale;
    static int cameraHeading;
    static int cameraSlope;
    static int cameraSegment;
    static int cameraDepth;
    static int cameraOffsetX;
    static short[] segmentData;
    static byte[] segmentTypes;
    static int boltSegmentCount;
    static byte trackTheme;
    static int startSegment;
    static int startOffset;
    static int lapBannerTimer;
    static int firstVisibleSegment;
    static int targetsLeft;
    static int shownTargetsLeft;
    static int scoreTextWidth;
    static final byte[] stepPattern = {10, 8, 6, 4, 2, 0};
    static int[] lookupTable;
    static boolean fireHeld;
    static boolean finished2;
    static int activeMenu;
    static int scrollBaseX;
    static int scrollBaseY;
    static byte[] stateBytes;
    static int freeScanline;
    static int edgeShakeTimer;
    static int updateSlot = 1;
    static boolean timerPending = false;
    static int cameraShift;
    static boolean particleSpawnOn;
    static int nextStrikeTimer;
    static final byte[] FADE_STEPS = {10, 8, 6, 4, 2, 0};
    static int[][] tables;
    static int[] workBuffer;
    static int[] rowBuffer;
    static long lastTime = 0L;
    static int wavePhase;
    static int lastWavePhase;
    static int targetObject;
    static int trackBend;
    static boolean nearWall;
    static int boltItem;
    static int boltTimer;
    static boolean boltFlash;
    static int[][] layoutTable;
    static int[] colOffsets;
    static int colorA;
    static int colorB;
    static int[] depths;
    static byte[] entryTypes;
    static byte[] entryKinds;
    static short[] entryIds;
    static boolean mirrorX;
    static int mapSize;
    static Image backImage;
    static byte bankIndex;
    static byte[][] bankBytes;
    static short[] bankShorts;
    // The colours that crawl along the target arrows: yellow to orange and back.
    static int[] paletteColors = {0xFFFF00, 0xFFE000, 0xFFC000, 0xFFA000, 0xFF8000, 0xFF6000,
        0xFF4000, 0xFF6000, 0xFF8000, 0xFFA000, 0xFFC000, 0xFFE000};
    static int paletteOffset;
    static int paletteIndex;
    // Particle records, 7 ints each: x, y, size, drift, fall speed, previous x, previous y.
    static int[] particleData;
    static int[] splashPositions;
    static int particleCount;
    static int spawnTimer;
    static int accelTimer;
    static int moveTimer;
    static int maxParticles;
    static boolean flipVertical;
    static boolean scrollWithCamera;
    static Sprite particleSprite;
    static Sprite splashSprite;
    static int minSize;
    static int maxSize;
    static int particleType;
    static int minDrift;
    static int maxDrift;
    static int startSpeed;
    static int maxFallSpeed;
    static int fallAcceleration;
    static int spawnInterval;
    static int splashFrame;

    private static final int UNIT = 4096; // 1.0 in 12-bit fixed point
    private static final int CENTER_X = 65, CENTER_Y = 65;
    static int[][] tableGrid;
    static int[] workValues;
    static int[] tempValues;
    static int[] extraValues;
    static int pendingEvent;
    static int cursorY2;
    static Sprite logo;
    static int[] rankScores;
    static int skyRegionSegment;
    static byte currentFlags;
    static int lastRow;
    static boolean upgradePending;
    static byte[][] bankRows;
    static short[][] bankShortRows;
    static int[] colorTable3;
    static int[] colorAlt;
    static byte[] iconIndex;
    static int bonusTimer2;
    static int[] iconY;
    static int[] wallY;
    static int countdownTime;
    static int[] markTimers;
    static short[] markedItems;
    static int markCount;
    static boolean suspended;
    static boolean countdownSoundStarted = false;
    static int elapsedTicks;
    static byte currentRegion;

    static short[] itemValues;

    static byte[] byteBuffer;

    static byte[] objectTypeIdx;

    static int[] angleTable;

    static int[] rowCounts;
    static int[] colorSpan;

    static short[] boltSegments;
    static int tickLimit;

    static int boltEndX;
    static int boltEndY;

    static int branchCount;
    static int strikesLeft;

    static int[] boltColors;
    static int[] boltGlowColors;
    static int boltColor;
    static int boltGlowColor;
    static int boltFadeColor;
    static int boltGlowFadeColor;
    static int boltThirdY;

    static int[] sparkData;

    static int sparkTimer;

  static {
    int[] frameSteps = { 1024, 3276, 1024, 0 };
    // Colours are in 0xRRGGBB: 0xFF0000, 0x00FF00 and 0xFFFF00.
    lightColors = new int[]{16711680, 65280, 16776960};
    countdownPeak = 0L;
    countdownLead = 0L;
    lastMediaTime = -1L;
  }

  GameCanvas() {
    // Both arrays are sized by KEY_COUNT, matching the indices 0-14 that mapKey can return.
    keysThisFrame = new byte[KEY_COUNT];
    keyStates = new byte[KEY_COUNT];
    setState(0);
    fullRepaint = true;
  }

  public final void hideNotify() {
    fullRepaint = true;
    clearKeys();
    fullRepaint = true;
    // States 3-5 are marked dirty so they repaint in full when shown again.
    if (state == 3 || state == 4 || state == 5) {
      dirty = true;
    }

    try {
      // Hiding during state 7 switches to screen 23 and state 8. In mode 23, selectedEntry is also set
      // to 1.
      if (state == 7) {
        enterScreen(SM_IN_RACE_MENU);
        state = 8;
        if (gameMode == SM_IN_RACE_MENU) {
          selectedEntry = 1;
        }
        fullRepaint = true;
      }
      // Slot 0 is dropped before the players reference itself, releasing both.
      if (Resources.players != null) {
        Resources.players[0] = null;
        Resources.players = null;
      }
    } catch (Throwable ignored) {

    }
  }

  public final void showNotify() {
    fullRepaint = true;
    justResumed = true;
    // All timestamps take the current time, so the time spent hidden does not count as input idle
    // time or frame time.
    long time = System.currentTimeMillis();
    frameTime = time;
    resumeTime = time;
    inputBlockStart = time;

    resetFrameTimer = true;
    screenTime = 0;
    try {
      // Returning to state 2 pauses the game unless the mode is 23 or higher, or is one of the
      // listed modes.
      if (state == 2
        && gameMode < 23
        && gameMode != SM_SOUND_QUESTION && gameMode != 4 && gameMode != 10
        && gameMode != 12 && gameMode != 20 && gameMode != SM_YES_NO) {
        playMenuMusic();
      }
    } catch (Throwable ignored) {}
    if (appPaused) {
      appPaused = false;
    }
  }

  static void resetInput() {
    // Input is left as it is while appPaused is set.
    if (appPaused) {
      return;
    }
    clearKeys();

    if (state == 3 || state == 4 || state == 5) {
      dirty = true;
    }
  }

  final void resumeGame() {
    // This only acts when appPaused is set, and it clears appPaused when done.
    if (!appPaused) {
      return;
    }
    clearKeys();

    fullRepaint = true;
    justResumed = true;
    long time = System.currentTimeMillis();
    frameTime = time;
    resumeTime = time;
    inputBlockStart = time;
    screenTime = 0;
    appPaused = false;
  }

  static void requestExit() {
    state = -1;
  }

  // A phone draws a frame in about this time (renderFrame's longest dt in the first seconds); the
  // loop waits for it, so frame-counted animations such as the credits' scroll run at its pace.
  static final int FRAME_MILLIS = 100;

  public final void run() {
    try {

      // Initialisation runs once, inside the first run call, so it happens on the display thread.
      if (!initialized) {
        setCommandListener(null);
        setFullScreenMode(true);
        loadInitialData();
        initialized = true;
      }
      // State -1 frees resources and destroys the MIDlet instead of scheduling another frame.
      if (state == -1) {
        releaseAllResources();
        Resources.release();
        GloftRKRT.midlet.destroyApp(true);
        return;
      }

      long now = System.currentTimeMillis();
      try {
        // While appPaused is set, run returns without rescheduling, so the repaint/callSerially loop
        // stops until run is queued again.
        if (appPaused) {
          return;
        }
        // A pass comes once a frame time has gone by since the last one began (frameStart), so
        // the paint between the two (a loader's step sleeps in it) counts within the frame.
        long wait = frameStart + FRAME_MILLIS - now;
        if (wait > 0) {
          Thread.sleep(wait);
        }
        frameStart = System.currentTimeMillis();
        repaint();
        // Each run queues itself again after requesting a repaint, which drives one frame per
        // pass.
        GloftRKRT.display.callSerially(this);
        if (state == -1) {
          return;
        }

        return;

      }
      catch (Throwable e) {
        return;
      }

    } catch (Exception e) {
      state = -1;
      // Nothing queues another pass to destroy the MIDlet, so it ends here.
      GloftRKRT.midlet.destroyApp(true);
    }
  }

  //
  // Canvas Management
  //

  public final void paint(Graphics g) {
    // Every error is caught here, so a failing frame never propagates out of paint.
    try {
      renderFrame(g);
    } catch (Throwable e) {
    }
  }


  private void renderFrame(Graphics g) {
    if (!initialized) {
      return;
    }
    if (appPaused) {
      return;
    }
    frameTime = System.currentTimeMillis();
    // The first frame after a resume only restarts the clock. Otherwise the whole hidden period
    // would arrive as one huge dt.
    if (resetFrameTimer) {
      resetFrameTimer = false;
      lastFrameMillis = frameTime;
      return;
    }
    if (dt < 0) {
      dt = 0;
    }
    // The gap since the last drawn frame. A backwards clock step would make it negative, so it is
    // clamped below.
    dt = (int) (frameTime - lastFrameMillis);
    if (dt < 0) {
      dt = 0;
    }
    // For 4 seconds after deltaCapStart one frame may advance at most 100 ms. After that only
    // state 7 is capped, at 250 ms, so a long stall cannot move the game in one jump.
    if (capFrameDelta && frameTime - deltaCapStart < 4000L) {
      if (dt > 100)
        dt = 100;
    } else if (state == 7 && capFrameDelta && dt > 250) {
      dt = 250;
    }
    lastFrameMillis = frameTime;
    // milliseconds to 12-bit fixed-point seconds
    dtFixed = (dt << 12) / 1000;
    elapsedTime += dt;
    frameCount++;
    updateKeys();
    // While dirty is set in states 3-5, every frame is repainted in full. In any other state the
    // flag is dropped.
    if (dirty && (state == 3 || state == 4 || state == 5)) {
      fullRepaint = true;
    } else {
      dirty = false;
    }
    try {
      screenGraphics = g;
      backGraphics = g;
      updateState();
    }
    catch (Exception e) {
    }

    // The clip covers 130x131 and the black fill draws the single row at y = 130 below the
    // 130-pixel area.
    setClipOffset(screenGraphics, 0, 0, 130, 131);
    screenGraphics.setColor(0, 0, 0);
    fillClipped(screenGraphics, 0, 130, 130, 1);
    System.currentTimeMillis();
    if (appPaused) {
      screenGraphics.setColor(255, 255, 255);
      fillClipped(screenGraphics, 0, 0, 130, 131);
    }
    // One more full repaint follows the frame after a resume, then the flag is cleared.
    if (justResumed) {
      fullRepaint = true;
      justResumed = false;
    }
  }

  protected final void keyPressed(int keyCode) {
    byte key = mapKey(keyCode);
    // A key already held is ignored, so hardware repeats do not restart its frame count.
    if (keyStates[key] > 0) {
      return;
    }
    // Pressing a new key turns every other held key negative, so it is reported as released next
    // frame. At most one key stays held.
    for (int i = 0; i < KEY_COUNT; i++) {
      if (keyStates[i] > 0 && key != i) {
        keyStates[i] *= -1;
      }
    }
    keyStates[key] = 1;
  }
  
  protected final void keyRepeated(int keyCode) { }

  protected final void keyReleased(int keyCode) {
    byte key = mapKey(keyCode);
    // Only a held key is flipped. A negative state is a release already waiting to be reported and
    // must not be turned back into a press.
    if (keyStates[key] > 0) {
      keyStates[key] *= -1;
    }
  }

  private static byte mapKey(int keyCode) {
    if (keyCode == -59) {
      return 1;
    }
    if (keyCode == -60) {
      return 2;
    }
    if (keyCode == -61) {
      return 3;
    }
    if (keyCode == -62) {
      return 4;
    }
    if (keyCode == -26) {
      return 5;
    }
    if (keyCode == 35) {
      return 12;
    }
    if (keyCode == 42) {
      return 11;
    }
    if (keyCode == 48) {
      return 6;
    }
    if (keyCode == 49) {
      return 7;
    }
    if (keyCode == 50) {
      return 1;
    }
    if (keyCode == 51) {
      return 8;
    }
    if (keyCode == 52) {
      return 3;
    }
    if (keyCode == 53) {
      return 5;
    }
    if (keyCode == 54) {
      return 4;
    }
    if (keyCode == 55) {
      return 9;
    }
    if (keyCode == 56) {
      return 2;
    }
    if (keyCode == 57) {
      return 10;
    }
    if (keyCode == -1) {
      return 13;
    }
    if (keyCode == -4) {
      return 14;
    }
    // 0 is the slot for unmapped codes. The keypad digits 2, 4, 5, 6 and 8 share indices 1-5 with
    // the negative codes above.
    return 0;
  }

  // A positive key state counts held frames, a negative one marks a release
  // that is reported once; keys from 13 on are reported as released at once.
  private static void updateKeys() {
    releasedKey = -1;
    for (int j = 0; j < KEY_COUNT; j++) {
      // The snapshot is taken before the update, so a key pressed since the last frame reads 1
      // here and a released one reads negative for exactly one frame.
      keysThisFrame[j] = keyStates[j];
      if (keyStates[j] != 0) {
        if (keyStates[j] < 0) {
          keyStates[j] = 0;
          releasedKey = j;
        } else if (keyStates[j] < 126) {
          keyStates[j]++;
          if (j >= 13) {
            keyStates[j] *= -1;
          }
        }
      }
    }
  }

  private static void clearKeys() {
    for (int j = 0; j < KEY_COUNT; j++) {
      keysThisFrame[j] = 0;
      keyStates[j] = 0;
    }
  }

  private static void setState(int newState) {
    state = newState;
  }

  private static void loadInitialData() throws Exception {
    recordBuffer = new byte[318];
    pixelBuffer = new int[4900];
    // Sprite.data refers to this same 4900-int buffer. Sprites decode into shared memory rather
    // than their own.
    Sprite.data = pixelBuffer;

    // The font is loaded before the menu sprite, and both come from pack 20. The pack is closed
    // before other resources are prepared.
    Resources.openPack(20);
    titleLogoSprite = new Sprite();
    titleLogoSprite.load(Resources.loadEntry(0), 0);
    titleLogoSprite.prepare(0, false);
    titlePhase = 0;
    titleTime = -1;
    titleBannerSprite = new Sprite();
    titleBannerSprite.load(Resources.loadEntry(1), 0);
    titleBannerSprite.prepare(0, false);
    Resources.closePack();
    Resources.random = new Random(System.currentTimeMillis());
    Resources.initSounds(13);
  }

  private static void initGameData() throws Exception {
    playerFinished = false;
    tipPage = 0;
    initScreenStack();

    Resources.prefetchSound(0, 0);
    loadGameTables(0);
    raceResults = new int[18];
    cupPositions = new int[5];
    standingsOrder = new int[5];
    initDefaults();
    // Bytes 21-23 are zeroed after initDefaults. Only 23 is also cleared inside it.
    saveBlock[21] = 0;
    saveBlock[22] = 0;
    saveBlock[23] = 0;
  }

  private static void initSaveBlock() throws Exception {
    // 302 bytes is exactly enough: the highest index written in initDefaults is 294 + 7 = 301.
    saveBlock = new byte[302];
    hintCounts = new byte[11];
    saveBlock[1] = 6;
    syncRecord(false);
  }

  private static void initDefaults() {
    saveBlock[0] = 3;
    saveBlock[2] = 0;
    saveBlock[3] = 0;
    saveBlock[4] = 0;
    saveBlock[5] = 0;
    saveBlock[6] = 0;
    saveBlock[8] = 0;
    saveBlock[23] = 0;
    saveBlock[17] = 0;
    saveBlock[18] = 0;
    saveBlock[19] = 0;
    saveBlock[20] = 0;

    // Layout per 8 entries: four one-byte blocks set to 5 at 270, 278, 286 and 294, and four-byte
    // records zeroed at 58-89, 90-121 and 154-185, plus single bytes at 122, 24 and 40.
    for (int i = 0; i < 8; i++) {
      saveBlock[270 + i] = 5;
      saveBlock[278 + i] = 5;
      saveBlock[294 + i] = 5;
      saveBlock[286 + i] = 5;

      saveBlock[BEST_TIMES_OFFSET + i * 4] = 0;
      saveBlock[BEST_TIMES_OFFSET + i * 4 + 1] = 0;
      saveBlock[BEST_TIMES_OFFSET + i * 4 + 2] = 0;
      saveBlock[BEST_TIMES_OFFSET + i * 4 + 3] = 0;

      saveBlock[90 + i * 4] = 0;
      saveBlock[90 + i * 4 + 1] = 0;
      saveBlock[90 + i * 4 + 2] = 0;
      saveBlock[90 + i * 4 + 3] = 0;

      saveBlock[154 + i * 4] = 0;
      saveBlock[154 + i * 4 + 1] = 0;
      saveBlock[154 + i * 4 + 2] = 0;
      saveBlock[154 + i * 4 + 3] = 0;

      saveBlock[122 + i] = 0;
      saveBlock[24 + i] = 0;
      saveBlock[40 + i] = 0;
    }
    saveBlock[14] = 0;
    saveBlock[15] = 0;
    saveBlock[16] = 0;

    for (int i = 0; i < 3; i++) {
      clearCup(i);
    }
    unlockTracks();
    unlockRaceTypes();
    unlockCharacters();
    unlockKarts();
    unlockCups();
    clearNewFlags();
  }

  private static void loadGameTables(int level) throws Exception {
    Resources.openPack(level);
    Resources.seekEntry(1);
    int stateCount = Resources.readByte();
    stateDurations = new int[stateCount];
    stateFlags = new byte[stateCount];
    stateRates = new int[stateCount];
    stateValues = new int[stateCount];
    stateFractions = new int[stateCount];
    stateExtras = new byte[stateCount];
    for (int r = 0; r < stateCount; r++) {
      // File values are thousandths, converted to 12-bit fixed point. 2500 becomes (2500 << 12) /
      // 1000 = 10240.
      stateDurations[r] = (Resources.readShort() << 12) / 1000;
      stateValues[r] = Resources.readShort();
      // A percentage becomes a 7-bit fraction. 50 becomes (50 << 7) / 100 = 64.
      stateFractions[r] = (Resources.readByte() << 7) / 100;
      stateFlags[r] = (byte) Resources.readByte();
      // Reciprocal of the height, 2^24 / h. A height of 4096 gives 4096. A zero height stores 0
      // instead of dividing by zero.
      stateRates[r] = (stateDurations[r]) != 0 ? 256 * 256 * 256 / stateDurations[r] : 0;
      stateExtras[r] = (byte) Resources.readByte();
    }

    Resources.seekEntry(2);
    int cols = Resources.readByte();
    // The file holds, for each column, 2 x 4 bytes in that order, so the loops read column-major
    // into a [2][4][cols] array.
    itemsByRank = new byte[2][4][cols];
    for (int r = 0; r < cols; r++) {
      for (int p = 0; p < 2; p++) {
        for (int c = 0; c < 4; c++) {
          itemsByRank[p][c][r] = (byte) Resources.readByte();
        }
      }
    }

    Resources.seekEntry(3);
    int trackCount = Resources.readByte();
    // Each row holds five values followed by one more value in altTrackThresholds. All six are scaled by
    // 1000.
    trackThresholds = new int[trackCount][5];
    altTrackThresholds = new int[trackCount];
    for (int r = 0; r < trackCount; r++) {
      for (int i = 0; i < 5; i++) {
        trackThresholds[r][i] = Resources.readShort() * 1000;
      }
      altTrackThresholds[r] = Resources.readShort() * 1000;
    }

    // The next three tables follow in the same entry with no seek between them, so their read
    // order must match the file.
    int size = Resources.readByte();
    characterThresholds = new int[size];
    for (int i = 0; i < size; i++) {
      characterThresholds[i] = Resources.readShort() * 1000;
    }

    size = Resources.readByte();
    kartThresholds = new int[size];
    for (int i = 0; i < size; i++) {
      kartThresholds[i] = Resources.readShort() * 1000;
    }

    size = Resources.readByte();
    cupThresholds = new int[size];
    for (int i = 0; i < size; i++) {
      cupThresholds[i] = Resources.readShort() * 1000;
    }

    Resources.seekEntry(4);
    size = Resources.readByte();
    screenMenus = new int[size][];
    for (int i = 0; i < size; i++) {
      int count = Resources.readByte();
      // Each record holds its count plus 3 further shorts. A count of 0 still reads 3 values.
      screenMenus[i] = new int[count + 3];
      for (int j = 0; j < count + 3; j++) {
        screenMenus[i][j] = Resources.readShort();
      }
    }

    Resources.seekEntry(5);
    scaleFactors = new int[4];
    for (int i = 0; i < 4; i++) {
      scaleFactors[i] = (Resources.readShort() << 12) / 1000;
    }

    Resources.seekEntry(6);
    primaryPalette = readColorTable();
    secondaryPalette = readColorTable();
    Resources.closePack();
  }

  private static int[] readColorTable() throws Exception {
    int count = Resources.readByte();
    int colors[] = new int[count];

    for (int i = 0; i < count; i++) {

      int r = Resources.readByte();
      int g = Resources.readByte();
      int b = Resources.readByte();
      // Red needs no mask. A sign-extended value only sets bits 24-31, which the opaque alpha sets
      // anyway. Green and blue must be masked so their sign bits cannot spill into higher
      // channels.
      colors[i] = 0xFF000000 | (r << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    return colors;
  }

  static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, x, y, anchor);
  }
  static void drawRegion(Graphics g, Image img, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
    g.drawRegion(img, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
  }

  // Picks the image of the frame that fits the 12-bit fixed-point scale and draws it at its stored offset.
  static void drawSprite(int slot, int frame, int scale, int x, int y, int transform) {
    Image[] frames;
    // Index = (step count * scale - 1) >> 12, with the scale capped at 0x1000, so a scale of 1.0
    // picks the last step. With 4 steps, scale 0x1000 gives (16384-1)>>12 = 3 and scale 0x800 gives
    // (8192-1)>>12 = 1. The scale must be above zero: scale <= 0 yields -1 and the array read throws.
    int step = (((frames = scaledFrames[slot][frame]).length * Math.min(scale, 0x1000)) - 1) >> 12;
    // Offsets are stored as x,y byte pairs, one pair per step, so the pair for step n starts at
    // 2n.
    int offsetIdx = step << 1;
    byte[] offsets = scaledFrameOffsets[slot][frame];
    Image image = frames[step];

    // With transform 2 (the MIDP mirror transform) the image is flipped, so the stored x offset is
    // measured from the other edge and the image width is subtracted.
    int drawX = (transform != 2) ? x + offsets[offsetIdx] : x - (offsets[offsetIdx] + image.getWidth());
    int drawY = y + offsets[offsetIdx + 1];

    if (transform == 0) {
      drawImage(screenGraphics, image, drawX, drawY, 0);
    } else {
      drawRegion(screenGraphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
    }
  }

	/**
	 * Trims the rectangle to the clip before filling and skips it when it lies wholly outside.
	 * With clip x 0..100, x=-10 and w=30 become x=0 and w=20.
	 */
	private static void fillClipped(final Graphics g, int x, int y, int w, int h) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipR = clipX + g.getClipWidth();
		final int clipB = clipY + g.getClipHeight();
		if (x >= clipR || x + w < clipX || y >= clipB || y + h < clipY) {
			return;
		}
		if (x < clipX) {
			w -= clipX - x;
			x = clipX;
		}
		if (x + w >= clipR) {
			w -= x + w - clipR;
		}
		if (y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if (y + h >= clipB) {
			h -= y + h - clipB;
		}
		g.fillRect(x, y, w, h);
	}

	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	private static void drawPixels(final Graphics g, final int[] rgb, final int offset, final int scanLength, final int x, final int y, final int w, final int h, final boolean processAlpha) {
		g.drawRGB(rgb, offset, scanLength, x, y, w, h, processAlpha);
	}

	/**
	 * Rejects the triangle only when all three corners lie beyond the same clip edge. Any triangle
	 * that crosses the clip is drawn whole.
	 */
	private static void fillTriangleClipped(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipR = clipX + g.getClipWidth();
		final int clipB = clipY + g.getClipHeight();
		if ((x1 < clipX && x2 < clipX && x3 < clipX) ||
		    (x1 > clipR && x2 > clipR && x3 > clipR) ||
		    (y1 < clipY && y2 < clipY && y3 < clipY) ||
		    (y1 > clipB && y2 > clipB && y3 > clipB)) {
			return;
		}
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	private static void initBuffers() {
		// Shared text buffer with no bounds check. outLen must stay below 250, because drawing and
		// measuring write a 0 at builtText[outLen].
		builtText = new byte[250];
		resetBuffer(null);
		numBuf = new StringBuffer(15);
	}

	private static void resetBuffer(final byte[] text) {
		outLen = 0;
		appendBytes(text);
	}

	private static void appendBytes(final byte[] text) {
		if (text != null) {
			System.arraycopy(text, 0, builtText, outLen, text.length);
			outLen += text.length;
		}
	}

	// Writes the decimal digits of n, with a group separator every three digits when grouped is set
	private static void appendNumber(final int n, final boolean grouped) {
		if (n == 0) {
			builtText[outLen++] = 48;
			return;
		}
		// delete clamps its end to the current length, so this empties any int's digits, at most
		// 11 characters.
		numBuf.delete(0, 14);
		numBuf.append(n);
		final int length = numBuf.length();
		for (int i = 0; i < length; ++i) {
			builtText[outLen++] = (byte)(numBuf.charAt(i) & 0xFF);
			// Puts a separator after every third digit counted from the right, never after the
			// last digit. 1234567 gives 1, sep, 234, sep, 567.
			if (grouped && (length - i - 1) % 3 == 0 && i < length - 1) {
				builtText[outLen++] = textData[12][0];
			}
		}
	}

	// Writes a millisecond value as mm:ss, or mm:ss:cc when withHundredths is set
	private static void appendTime(final int value, final boolean withHundredths) {
		// 125430 ms gives m=2, s=5, c=43, written as 02:05:43. Minutes above 99 print in full.
		int c = 0;
		final int m = value / 60000;
		final int s = (value - m * 60000) / 1000;
		if (withHundredths) {
			c = value % 1000 / 10;
		}
		if (m < 10) {
			appendNumber(0, false);
		}
		appendNumber(m, false);
		appendChar(':');
		if (s < 10) {
			appendNumber(0, false);
		}
		appendNumber(s, false);
		if (withHundredths) {
			appendChar(':');
			if (c < 10) {
				appendNumber(0, false);
			}
			appendNumber(c, false);
		}
	}

	private static void appendChar(final char c) {
		builtText[outLen++] = (byte)(c & 0xFF);
	}

	private static void drawText(final byte[] text, final int font, final int x, final int y, final int anchor, final int maxWidth) {
		// Ends text built in builtText just past its last written byte, so stale bytes from a
		// longer earlier text are not read.
		if (text == builtText) {
			builtText[outLen] = 0;
		}
		fontSprites[layerOf(font)].setPalette(paletteOf(font));
		fontSprites[layerOf(font)].draw(screenGraphics, text, x, y, anchor, maxWidth);
	}

	private static int textWidth(final byte[] text, final int font, final int maxWidth) {
		if (text == builtText) {
			builtText[outLen] = 0;
		}
		fontSprites[layerOf(font)].measure(text, 0, maxWidth);
		return Sprite.lastWidth;
	}

	/**
	 * Returns the width from the last measure call and ignores font, so textWidth or textHeight
	 * must run first.
	 */
	private static int lastTextWidth(final int font) {
		return Sprite.lastWidth;
	}

	private static int textHeight(final byte[] text, final int font, final int maxWidth) {
		if (text == builtText) {
			builtText[outLen] = 0;
		}
		fontSprites[layerOf(font)].measure(text, 0, maxWidth);
		return Sprite.lastHeight;
	}

	private static int lastTextHeight(final int font) {
		return Sprite.lastHeight;
	}

	private static String decodeLatin1(final byte[] data) {
		try {
			return new String(data, "ISO-8859-1");
		}
		catch (Exception ex) {
			return null;
		}
	}

	private static byte[] copyBytes(final byte[] data) {
		final byte[] array = new byte[data.length];
		System.arraycopy(data, 0, array, 0, data.length);
		return array;
	}

	// Saves the settings record when save is set, otherwise loads it
	private static boolean syncRecord(final boolean save) {
		// Record layout, 318 bytes: 0 is the tag 17, 2 is sound, 3 is music, 4 is tipPage,
		// 5..306 is flags and 307..317 is hintCounts.
		RecordStore store = null;
		RecordEnumeration records = null;
		try {
			recordBuffer = new byte[318];
			// Creates the store if it is missing. Only the first enumerated record is ever read or
			// overwritten.
			store = RecordStore.openRecordStore("RaymanKart", true);
			records = store.enumerateRecords(null, null, false);
			if (save) {
				recordBuffer[0] = 17;
				recordBuffer[1] = 0;
				recordBuffer[2] = (byte)(Resources.soundOn ? 1 : 0);
				recordBuffer[4] = tipPage;
				recordBuffer[3] = (byte)(musicOn ? 1 : 0);
				System.arraycopy(saveBlock, 0, recordBuffer, 5, 302);
				System.arraycopy(hintCounts, 0, recordBuffer, 307, 11);
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), recordBuffer, 0, recordBuffer.length);
				}
				else {
					store.addRecord(recordBuffer, 0, recordBuffer.length);
				}
				return true;
			}
			try {
				recordBuffer = store.getRecord(records.nextRecordId());
				final int tag = recordBuffer[0];
				// A record with another tag or length is ignored and the load reports false. An
				// empty store reaches the same catch through nextRecordId.
				if (tag == 17 && recordBuffer.length == 318) {
					Resources.soundOn = (recordBuffer[2] != 0);
					musicOn = (recordBuffer[3] != 0);
					tipPage = recordBuffer[4];
					System.arraycopy(recordBuffer, 5, saveBlock, 0, 302);
					System.arraycopy(recordBuffer, 307, hintCounts, 0, 11);
					return true;
				}
				throw new InvalidRecordIDException();
			}
			catch (InvalidRecordIDException e) {
				records.reset();
			}
		}
		catch (RecordStoreException e) {
			return false;
		}
		finally {
			// Runs on every return path, so the enumeration and store are released even after a
			// successful save or load.
			if (records != null) {
				records.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				}
				catch (RecordStoreException e) {}
			}
		}
		return false;
	}

	private static void tickScreen() throws Exception {
		// screenTime grows by the frame time and is floored at 0. Input is ignored until it reaches
		// 550.
		screenTime += dt;
		if (screenTime < 0) {
			screenTime = 0;
		}
		if (resumeTime != 0L && System.currentTimeMillis() - resumeTime < 1200L) {
			fullRepaint = true;
		}
		// For 1200 ms after inputBlockStart, the screen keeps redrawing and takes no input.
		if (inputBlockStart != 0L && System.currentTimeMillis() - inputBlockStart < 1200L) {
			fullRepaint = true;
			return;
		}
		if (screenTime < 550) {
			return;
		}
		if (state == 2 && checkCheatCode()) {
			return;
		}
		if (gameMode == SM_CREDITS) {
			scrollCredits();
			handleInput(1, false);
			return;
		}
		if (gameMode == SM_HELP) {
			handleInput(3, true);
			return;
		}
		if (gameMode == SM_CHARACTER) {
			handleInput(15, true);
			return;
		}
		if (gameMode == 13) {
			handleInput(11, true);
			return;
		}
		if (gameMode == 15) {
			moveTrackCursor();
			handleInput(9, false);
			return;
		}
		if (gameMode == 22) {
			handleInput(11, true);
			return;
		}
		if (gameMode == SM_RACE_TYPE) {
			handleInput(11, true);
			return;
		}
		if (gameMode == 17) {
			handleInput(15, true);
			return;
		}
		if (gameMode == 3) {
			// Masks use the bits of handleInput. 8 is fire only, 9 is soft keys plus fire, 13 is
			// soft keys plus up/down plus fire, and 15 is everything.
			handleInput(8, false);
			return;
		}
		if (gameMode == 19) {
			handleInput(9, false);
			return;
		}
		if (gameMode == 10) {
			handleInput();
			return;
		}
		handleInput(13, false);
	}

	// Bits of n: 1 = soft keys, 2 = left/right, 4 = up/down, 8 = fire
	private static void handleInput(int n, final boolean allowMarked) throws Exception {
		if (gridMode && lastFocus != focusIndex) {
			return;
		}
		// A positive cooldown counts down. On reaching 0 it becomes -2, which triggers the fire
		// action once without a key press. setScreen leaves it at -1, meaning idle.
		if (cooldown > 0) {
			--cooldown;
		}
		else if (cooldown == 0) {
			cooldown = -2;
		}
		if (listActive && cooldown >= 0) {
			return;
		}
		int step = 0;
		// First index of the bottom grid row. With 3 columns and 4 rows it is 9, so moving up from
		// focus 1 wraps to 10.
		final int lastRowStart = (gridHeight - 1) * gridColumns;
		if ((n & 0x4) != 0x0 && keysThisFrame[1] < 0) {
			if (gameMode == 17) {
				if (columnOffset > 0) {
					columnOffset = 0;
					fullRepaint = true;
				}
			}
			else if (gridMode && focusIndex < gridColumns) {
				if (gridColumns != 1) {
					step = lastRowStart;
				}
			}
			else {
				step = -gridColumns;
			}
		}
		else if ((n & 0x2) != 0x0 && keysThisFrame[3] < 0) {
			columnOffset = 0;
			// In mode 14, focusIndex stays within 0..2 and gridScroll within 0..3. Moving past a focus
			// edge shifts gridScroll instead.
			if (gameMode == SM_CHARACTER) {
				if (focusIndex > 0) {
					step = -1;
				}
				else if (gridScroll > 0) {
					--gridScroll;
					++focusIndex;
					step = -1;
				}
			}
			else if (gridMode && focusIndex % gridColumns == 0) {
				// Left from the first column wraps to the last column of the same row.
				step = gridColumns - 1;
			}
			else {
				step = -1;
			}
		}
		else if ((n & 0x4) != 0x0 && keysThisFrame[2] < 0) {
			if (gameMode == 17) {
				if (columnOffset == 0) {
					columnOffset = 2;
					fullRepaint = true;
				}
			}
			else if (gridMode && focusIndex >= lastRowStart) {
				if (gridColumns != 1) {
					step = -lastRowStart;
				}
			}
			else {
				step = gridColumns;
			}
		}
		else if ((n & 0x2) != 0x0 && keysThisFrame[4] < 0) {
			columnOffset = 0;
			if (gameMode == SM_CHARACTER) {
				if (focusIndex < 2) {
					step = 1;
				}
				else if (gridScroll < 3) {
					++gridScroll;
					--focusIndex;
					step = 1;
				}
			}
			else if (gridMode && focusIndex % gridColumns == gridColumns - 1) {
				step = -(gridColumns - 1);
			}
			else {
				step = 1;
			}
		}
		if (step != 0) {
			if (!gridMode) {
				previousEntry = selectedEntry;
				selectedEntry = nextIndex(step, !allowMarked, true);
			}
			else if (gridItemCount > 1) {
				lastFocus = focusIndex + step;
			}
		}
		if ((n & 0x8) != 0x0 && keysThisFrame[5] < 0 || cooldown == -2) {
			int command = 65534;
			// menuEntries ends with two command entries: length-2 for the left soft key and
			// length-1 for the right and fire. 65534 means no command.
			if (menuEntries.length > 2) {
				command = menuEntries[menuEntries.length - 1];
			}
			// Fire ignores a command that is hidden (0x20000) or marked 0x10000. Soft keys ignore
			// only hidden commands.
			if (command != 65534 && (command & 0x20000) == 0x0 && (command & 0x10000) == 0x0) {
				runEntryCommand(command);
			}
		}
		else if ((n & 0x1) != 0x0) {
			n = 65534;
			if (keysThisFrame[13] < 0) {
				n = menuEntries[menuEntries.length - 2];
			}
			else if (keysThisFrame[14] < 0) {
				n = menuEntries[menuEntries.length - 1];
			}
			if (n != 65534 && (n & 0x20000) == 0x0) {
				runEntryCommand(n);
			}
		}
	}

	// Moves the selection by steps entries; bit 0x20000 marks hidden entries, and 0x10000 entries are
	// skipped when skipMarked is set
	private static int nextIndex(int steps, final boolean skipMarked, final boolean wrap) {
		int index = selectedEntry;
		if (!wrap) {
			int target;
			if ((target = index + steps) == 0) {
				return gridColumns;
			}
			if (target == menuEntries.length - 2) {
				return (gridHeight - 1) * gridColumns + 1;
			}
			if (target < 1 || target > menuEntries.length - 3) {
				return selectedEntry;
			}
			if ((menuEntries[target] & 0x20000) != 0x0) {
				return selectedEntry;
			}
			index = target;
		}
		else {
			// Steps one entry at a time, wrapping between 1 and length-3. Hidden entries are
			// passed over without using up a step. This requires at least one reachable entry, or
			// the loop never ends.
			final int dir = (steps < 0) ? -1 : 1;
			while (steps != 0) {
				do {
					index += dir;
					if (index < 1) {
						index = menuEntries.length - 3;
					}
					else if (index > menuEntries.length - 3) {
						index = 1;
					}
				} while (skipMarked && (menuEntries[index] & 0x10000) != 0x0);
				if ((menuEntries[index] & 0x20000) != 0x0) {
					continue;
				}
				steps -= dir;
			}
		}
		return index;
	}

	private static void enterScreen(int screen) {
		pushScreen();
		setScreen(screen, 1);
	}

	private static void startMenuLoad(final boolean leavingRace, final boolean leavingMoreGames) {
		fromRace = leavingRace;
		fromMoreGames = leavingMoreGames;
		state = 4;
		fullRepaint = true;
		loaderStep = 0;
		closeMusic();
	}

	private static void startMoreGamesLoad() {
		state = 5;
		fullRepaint = true;
		loaderStep = 0;
		closeMusic();
	}

	private static void setScreen(int screen, final int entry) {
		// While state is 7, only screens 23 and 25 can be entered.
		if (state == 7 && screen != SM_IN_RACE_MENU && screen != 25) {
			return;
		}
		fullRepaint = true;
		previousEntry = -1;
		gameMode = screen;
		// Row 0 of menuEntries holds no selectable entry. Entries run from 1 to length-3, followed
		// by the two commands.
		menuEntries = screenMenus[screen];
		GameCanvas.selectedEntry = entry;
		screenTime = 0;
		setText(-1);
		lineCount = 0;
		itemCount = 0;
		gridMode = false;
		listActive = false;
		cooldown = -1;
		gridColumns = 1;
		resetBlink();
		if (state != 8 && state != 7) {
			releaseParticles();
		}
		switch (screen) {
			case 0: {
				setText(147);
				if (detectLocale()) {
					syncRecord(true);
					if (saveBlock[1] != 0) {
						loadPack(0);
					}
					// Moves straight on to screen 1 after saving, so screen 0 stays current only
					// while detectLocale is false.
					setScreen(SM_SOUND_QUESTION, 1);
				}
				break;
			}
			case 4: {
				setText(148);
				break;
			}
			case SM_OPTIONS: {
				for (int i = 0; i < menuEntries.length; ++i) {}
				break;
			}
			case 19: {
				initStandings();
				break;
			}
			case 22: {
				initOutlineBuffers();
				if (outlineX[saveBlock[4]] == null) {
					buildOutline(saveBlock[4], 0);
					buildOutline(saveBlock[4], 1);
				}
				setText(155);
				break;
			}
			case SM_RACE_TYPE: {
				initRaceTypeScreen();
				break;
			}
			case 17: {
				initCupScreen();
				break;
			}
			case 18: {
				menuEntries[0] = 127 + saveBlock[6];
				setText(157);
				break;
			}
			case 20: {
				initFinalResult();
				break;
			}
			case 15: {
				initTrackScreen();
				break;
			}
			case 13: {
				initKartScreen();
				break;
			}
			case 12: {
				initResultsScreen();
				break;
			}
			case SM_CREDITS: {
				creditsY = 130;
				creditsHeight = 0;
				creditsLineHeight = 0;
				// After this loop, creditsHeight is the summed height of text lines 222..350 and
				// creditsLineHeight is the tallest single line.
				for (int j = 222; j <= 350; ++j) {
					fontSprites[layerOf(64)].measure(textData[j], 17, 130);
					creditsHeight = creditsHeight + Sprite.lastHeight;
					if (Sprite.lastHeight > creditsLineHeight) {
						creditsLineHeight = Sprite.lastHeight;
					}
				}
				break;
			}
			case SM_CHARACTER: {
				initCharacterScreen();
				break;
			}
			case SM_MAIN_MENU: {
				clearScreenStack();
				for (int k = 1; k < menuEntries.length - 2; ++k) {
					// Entry 0xD is shown only when flags[8] is set. Entry 0x2C stays hidden unless
					// moreGamesOn is on.
					if ((menuEntries[k] & 0xFFFF) == 0xD) {
						if (saveBlock[8] != 0) {
							menuEntries[k] &= 0xFFFDFFFF;
						}
						else {
							menuEntries[k] |= 0x20000;
						}
					}
					else if ((menuEntries[k] & 0xFFFF) == 0x2C && !moreGamesOn) {
						menuEntries[k] |= 0x20000;
					}
				}
				break;
			}
			case SM_RECORDS: {
				initRecords();
				break;
			}
		}
		if (gameMode == SM_IN_RACE_MENU || gameMode == SM_OPTIONS) {
			for (int l = 1; l < menuEntries.length - 2; ++l) {
				if ((menuEntries[l] & 0xFFFF) == 0x11) {
					menuEntries[l] |= 0x20000;
				}
			}
		}
		// lineCount counts visible entries. itemCount counts those not marked 0x10000.
		for (int i = 1; i <= menuEntries.length - 3; ++i) {
			if ((menuEntries[i] & 0x20000) == 0x0) {
				++lineCount;
				if ((menuEntries[i] & 0x10000) == 0x0) {
					++itemCount;
				}
			}
		}
		// Moves a hidden starting entry to the next visible one.
		if ((menuEntries[GameCanvas.selectedEntry] & 0x20000) != 0x0) {
			GameCanvas.selectedEntry = nextIndex(1, false, true);
		}
	}

	private static int entryHintId(final int entry) {
		int code;
		// Only the low 16 bits pick the code. Unlisted values give -1.
		switch (entry & 0xFFFF) {
			case 41:
				code = 131;
				break;
			case 44:
				code = 133;
				break;
			case 15:
				code = 136;
				break;
			case 45:
				code = 135;
				break;
			case 16:
				code = 139;
				break;
			case 47:
				code = 137;
				break;
			case 17:
				code = 140;
				break;
			case 46:
				code = 138;
				break;
			case 13:
				code = 130;
				break;
			case 43:
				code = 134;
				break;
			case 42:
				code = 132;
				break;
			case 50:
				code = 141;
				break;
			case 28:
				code = 142;
				break;
			case 48:
				code = 143;
				break;
			case 49:
				code = 144;
				break;
			case 52:
				code = 145;
				break;
			default:
				code = -1;
				break;
		}
		return code;
	}

	private static void pauseRace() throws Exception {
		// The screen is switched before state becomes 8, so setScreen still runs releaseParticles
		// when the previous state was not 7 or 8.
		enterScreen(SM_IN_RACE_MENU);
		state = 8;
		// Picks the session call: pauseSound without countdownOver, closeSound while
		// player.lap <= finalLap, and resumeSound otherwise.
		if (!countdownOver) {
			Resources.pauseSound(0);
		}
		else if (player.lap <= finalLap) {
			Resources.closeSound(0);
		}
		else {
			Resources.resumeSound(0);
		}
		inputBlockStart = frameTime;
	}

	private static void resumeRace() {
		try {
			if (!countdownOver) {
				Resources.closeSound(0);
				loadRaceSounds();
				resetLevel();
				return;
			}
			if (Resources.soundOn && (!Resources.isActive(0) || !Resources.hasSound(5 + saveBlock[4], 0)) && player.lap <= finalLap) {
				Resources.playSound(5 + saveBlock[4], 0, -1);
				return;
			}
			if (Resources.isActive(0)) {
				Resources.stopSound(0);
			}
		}
		catch (Throwable t) {
		}
	}

	private static boolean runMenuTransitionStep(final int step) {
		switch (step) {
			// Steps 0..3 return false and leave the state unchanged. Any other value changes
			// screen, clears keys, sets state 2 and returns true.
			default: {
				if (saveBlock[0] == 3) {
					setScreen(4, 2);
					break;
				}
				setScreen(SM_MAIN_MENU, 1);
				break;
			}
			case 0: {
				lastBlinkTime = 0L;
				pressStartShown = true;
				drawPressStart();
				portraitSprite.cachePalette(0);
				return false;
			}
			case 1: {
				portraitSprite.cachePalette(0, 1);
				return false;
			}
			case 2: {
				portraitSprite.dropOtherPalettes();
				return false;
			}
			case 3: {
				return false;
			}
		}
		clearKeys();
		state = 2;
		return true;
	}

	/**
	 * Takes a packed menu entry, not a raw key. The low 16 bits are the command id, and bit
	 * 0x10000 marks an entry that cannot be chosen. Nothing happens while cooldown is positive.
	 */
	private static void runEntryCommand(int entry) throws Exception {
		clearKeys();
		if ((entry & 0x10000) != 0) {
			return;
		} else if ((cooldown > 0)) {
			return;
		}
		int command = (entry) & 0xFFFF;
		int previousCommand = getPreviousCommand();

		// Commands shared by every screen are handled first, so a screen's own switch never sees
		// ids 0, 3, 5, 7, 16, 17 or 28.
		if (handleSharedCommand(command)) {
			return;
		}
		if (gameMode == 0) {

			// selectedEntry indexes menuEntries, where choosable entries start at index 1, so
			// subtracting 1 gives a zero-based choice. For example, the third entry gives 2.
			saveBlock[1] = (byte) (selectedEntry - 1);

			syncRecord(true);

			if (saveBlock[1] != 0) {
				loadPack(0);
			}

			setScreen(SM_SOUND_QUESTION, 1);
		} else if (gameMode == SM_SOUND_QUESTION) {
			switch (command) {
			case 1: {
				Resources.soundOn = true;
				startMenuLoad(false, false);
				break;

			}
			case 2: {
				Resources.soundOn = false;
				startMenuLoad(false, false);
				break;
			}
			}
			return;
		} else if (gameMode == SM_YES_NO || gameMode == 24) {
			if (getPreviousScreen() == 10) {
				switch (command) {
				case 1: {
					if (splashUrl != null)
						openUrl();
					break;
				}
				case 2: {
					goBack();
					break;
				}
				}
				return;
			} else if (getPreviousScreen() == 19) {
				switch (command) {
				case 1: {
					clearCup(saveBlock[6]);
					popScreen();
					popScreen();
					enterScreen(SM_CHARACTER);
					break;
				}
				case 2: {
					goBack();
					break;
				}
				}
				return;
			} else {
				switch (command) {
				case 1: {
					if (previousCommand == 14) {
						popScreen();
						popScreen();
						Resources.closeSound(0);
						loadRaceSounds();
						resetLevel();
						fullRepaint = true;
						return;
					} else if (previousCommand == 15) {
						exitGame();
						return;
					} else if (previousCommand == 22) {
						raceResults[5] = -1;
						startMenuLoad(true, false);
						return;
					} else if (previousCommand == 49) {
						initDefaults();
						saveBlock[0] = 1;

						syncRecord(true);
						// continues into goBack() below
					} else if (previousCommand == 50) {
						initDefaults();
						setScreen(4, 2);
						return;
					} else {
						return;
					}

				}
				case 2: {
					goBack();
					break;
				}
				}
				return;
			}
		} else if (gameMode == 25) {
			switch (command) {
			case 1: {
				popScreen();
				Resources.closeSound(0);
				loadRaceSounds();
				resetLevel();
				fullRepaint = true;
				break;
			}
			case 2: {
				popScreen();
				startMenuLoad(true, false);
				break;
			}
			}
			return;
		} else if (gameMode == 3) {
			switch (command) {
			case 24:
				state = 6;
				loaderStep = 0;
				return;
			}

		} else if (gameMode == 4) {

			switch (command) {
			case 54:
			case 55:
			case 56:
				saveBlock[0] = (byte) (selectedEntry - 1);

				syncRecord(true);

				setScreen(SM_MAIN_MENU, 1);
			}
			return;
		} else if (gameMode == SM_MAIN_MENU) {
			raceAgain = false;
			altMode = false;
			cupMode = false;
			switch (command) {
			case 15:
				enterScreen(SM_YES_NO);
				return;
			case 45:
				enterScreen(SM_CREDITS);
				return;
			case 44:
				startMoreGamesLoad();
				return;
			case 13:
				raceAgain = true;
				beginRace(saveBlock[12], saveBlock[9], saveBlock[10], saveBlock[11], saveBlock[13]);
				return;
			case 42:
				enterScreen(SM_PLAY_MODES);
				return;
			case 43:
				enterScreen(SM_OPTIONS);
				return;
			case 41:
				enterScreen(SM_CHARACTER);
				return;
			case 52:
				enterScreen(SM_HELP);
				return;

			}
			return;
		} else if (gameMode == SM_CREDITS) {
			return;
		} else if (gameMode == SM_HELP) {
			return;
		} else if (gameMode == 10) {
			if (splashUrl != null)
				enterScreen(SM_YES_NO);
			return;
		} else if (gameMode == SM_OPTIONS) {
			switch (command) {
			case 49:
				enterScreen(SM_YES_NO);
				return;
			case 50:
				enterScreen(SM_YES_NO);
				return;
			case 52:
				enterScreen(SM_HELP);
				return;
			case 48:
				enterScreen(SM_RECORDS);
				return;
			case 45:
				enterScreen(SM_CREDITS);
				return;
			}
			return;
		} else if (gameMode == SM_PLAY_MODES) {
			altMode = false;
			cupMode = false;
			switch (command) {

			case 46: {
				altMode = true;
				enterScreen(SM_CHARACTER);
				break;
			}
			case 47: {
				cupMode = true;
				enterScreen(17);
				break;
			}
			}
			return;
		} else if (gameMode == SM_CHARACTER) {
			if (command >= 99 && command < 105) {
				saveBlock[2] = (byte) (selectedEntry - 1);

				clearCharacterNew(saveBlock[2]);
				enterScreen(13);
				return;
			}
		} else if (gameMode == 13) {
			if (command >= 0x69 && command < 0x6f) {
				saveBlock[3] = (byte) (selectedEntry - 1);
				if (newKart == saveBlock[3]) {
					newKart = -1;
				}
				popScreen();
				if (cupMode) {
					// Each slot keeps one byte at 189 + slot and one at 192 + slot. The slot comes
					// from flags[6], and a -1 at 189 + slot is read in mode 17 as an empty slot.
					saveBlock[189 + saveBlock[6]] = saveBlock[2];
					saveBlock[192 + saveBlock[6]] = saveBlock[3];
					popScreen();
					enterScreen(19);
					return;
				}
				enterScreen(15);
				return;
			}
		} else if (gameMode == 15) {
			if (command >= 0x6f && command < 0x78) {
				saveBlock[4] = (byte) (selectedEntry - 1);

				enterScreen(SM_RACE_TYPE);
				return;
			}
		} else if (gameMode == SM_RACE_TYPE) {
			// Mode 16 reads the highlighted entry itself and skips disabled ones. Ids 119 to 122
			// map to 0 to 3, and any other id leaves flags[5] as it was.
			if ((menuEntries[selectedEntry] & 0x10000) == 0) {

				command = menuEntries[selectedEntry] & 0xffff;
				if (command == 119) {
					saveBlock[5] = 0;
				} else if (command == 120) {
					saveBlock[5] = 1;
				} else if (command == 121) {
					saveBlock[5] = 2;
				} else if (command == 122) {
					saveBlock[5] = 3;
				}
				if (altMode) {
					enterScreen(22);
					return;
				}

				beginRace(saveBlock[5], saveBlock[2], saveBlock[3], saveBlock[4], (byte) -1);
			}
			return;
		} else if (gameMode == 22) {
			saveBlock[7] = (byte) (selectedEntry - 1);

			beginRace(saveBlock[5], saveBlock[2], saveBlock[3], saveBlock[4], saveBlock[7]);
			return;
		} else if (gameMode == 17) {
			if (command >= 0x7f && command < 130) {

				saveBlock[6] = (byte) (selectedEntry - 1);
				clearCupNew(saveBlock[6]);

				if (saveBlock[189 + saveBlock[6]] == -1) {
					enterScreen(SM_CHARACTER);
				} else {
					enterScreen(18);
				}
				return;
			}
		} else if (gameMode == 18) {
			// The screen is popped before the key is examined, so even an unmatched key leaves
			// mode 18.
			popScreen();
			switch (command) {
			case 90:
				enterScreen(19);
				return;
			case 91:
				clearCup(saveBlock[6]);
				enterScreen(SM_CHARACTER);
				return;
			}
		} else if (gameMode == 19) {
			byte slot = saveBlock[6];
			switch (command) {

			case 92: {
				byte round = saveBlock[186 + slot];
				saveBlock[2] = saveBlock[189 + saveBlock[6]];
				saveBlock[3] = saveBlock[192 + saveBlock[6]];
				// cupRaces has three rows, so slot must be 0 to 2. Each row holds four (flags[4],
				// flags[5]) pairs, so round must be 0 to 3. For example, slot 1 with round 2
				// reads cupRaces[1][4] = 0 and cupRaces[1][5] = 1.
				saveBlock[4] = cupRaces[slot][round * 2];
				saveBlock[5] = cupRaces[slot][round * 2 + 1];
				beginRace(saveBlock[5], saveBlock[2], saveBlock[3], saveBlock[4], (byte) -1);
				break;
			}
			case 93:
				enterScreen(SM_YES_NO);
				break;
			}
			// The countdown is reset whichever key was pressed, including keys that match no case.
			revealTime = -1;
			revealedRows = 5;
			fullRepaint = true;
			return;
		} else if (gameMode == 12) {
			if (command == 6) {
				if (unlockPageShown) {
					unlockPageShown = false;
				} else if (!(newTrack == -1 && newRaceType == -1 && newCharacter == -1 && newKart == -1)) {
					resetBlink();
					unlockPageShown = true;
				}

				fullRepaint = true;

				if (!unlockPageShown) {
					if ((moreGamesOn) && (saveBlock[22] == 0)) {
						// Four bytes flags[17..20] are joined big-endian into one int. For
						// example, 0x00, 0x1B, 0x77, 0x40 gives 0x1B7740 = 1,800,000, which
						// exactly meets 30 * 60 * 1000.
						int playTime = ((saveBlock[17] & 255) << 24) | ((saveBlock[18] & 255) << 16) | ((saveBlock[19] & 255) << 8)
								| (saveBlock[20] & 255);

						boolean playedLongEnough = (playTime >= (30 * 60 * 1000));
						boolean reachedEnd = (saveBlock[4] >= 7) && (saveBlock[5] >= 2);

						if (playedLongEnough && reachedEnd) {
							// Setting flags[22] means screen 21 is reached this way at most once,
							// because the check above requires flags[22] == 0.
							saveBlock[22] = 1;

							setScreen(21, 1);

						} else {
							popScreen();
							popScreen();

							playMenuMusic();
						}
					} else {
						popScreen();
						popScreen();

						playMenuMusic();
					}
				}
				raceAgain = false;
				return;
			}
		} else if (gameMode == 20) {
			if (altMode) {
				if (command == 97) {
					popScreen();
					beginRace(saveBlock[5], saveBlock[2], saveBlock[3], saveBlock[4], saveBlock[7]);
					return;
				}
			} else {
				if (command == 93) {
					clearCup(saveBlock[6]);
					popScreen();
					popScreen();

					playMenuMusic();
					return;

				}
			}
		} else if (gameMode == 21) {
			setScreen(SM_MAIN_MENU, 1);
			if (command == 1) {
				startMoreGamesLoad();
			} else {
				playMenuMusic();
			}
			return;
		} else if (gameMode == SM_IN_RACE_MENU) {
			switch (command) {
			case 14:
			case 15:
			case 22:
				enterScreen(24);
				return;
			case 13:
				goBack();
				return;
			}

		}
	}

	/**
	 * Handles the commands shared by all screens; returns false when the key is
	 * left to the current screen.
	 */
	private static boolean handleSharedCommand(int command) throws Exception {
		switch (command) {
		case 0:
			goBack();
			break;
		case 3:
		case 5:
		case 7:
			selectEntry();
			break;
		case 16:
			toggleSound();
			break;
		case 17:
			break;
		case 28:
			cycleLanguage();
			break;
		default:
			return false;
		}
		return true;
	}

	private static void goBack() throws Exception {
		if (gameMode == 10) {
			releaseImages();

			startMenuLoad(false, true);
			return;
		}
		if (gameMode == SM_IN_RACE_MENU) {

			resumeRace();
		} else if (gameMode == 20) {

			playMenuMusic();
		}
		fullRepaint = true;
		popScreen();
	}

	private static void playMenuMusic() {
		// Plays sound 0 only when sound is on and state is 2. A failure during playback is
		// ignored.
		if (!Resources.soundOn)
			return;

		if (state != 2)
			return;
		try {
			Resources.playSound(0, 0, 3);
		} catch (Exception e) {
		}
	}

	/**
	 * A failure while loading profile 0 is dropped, so beginRace goes on regardless.
	 */
	private static void closeMusic() {
		try {
			Resources.closeSound(0);
		} catch (Exception e) {

		}
	}

	private static void selectEntry() throws Exception {
		int entry;

		// Entries marked with bit 0x10000 are ignored.
		if (((entry = menuEntries[selectedEntry]) & 0x10000) != 0) {
			return;
		}
		// menuEntries holds the title at index 0, entries from 1 to length-3, and two soft keys in
		// the last two cells. With three cells or fewer there is no entry, so 0xFFFE is sent, and
		// it matches no command.
		if (menuEntries.length <= 3) {

			entry = 0xfffe;
		}

		// While a list is active, a press only starts an 8-step cooldown. The command runs only
		// once cooldown has reached -2, and it is set to -1 before runEntryCommand so that check does
		// not swallow the key.
		if (listActive) {
			if (cooldown != -2) {
				cooldown = 0x08;
				return;
			}
			cooldown = -1;
		}
		runEntryCommand(entry);
	}

	private static void exitGame() {
		state = -1;
		syncRecord(true);
	}

	private static void openUrl() {
		syncRecord(true);
		try {
			((MIDlet) GloftRKRT.midlet).platformRequest(splashUrl);
		} catch (Exception e) {
		}
		state = -1;
	}

	/**
	 * Switches to the next of the six languages.
	 */
	private static void cycleLanguage() {
		// flags[1] wraps within 0 to 5. buildEntryText relies on this range when it picks textData[29 +
		// flags[1]].
		saveBlock[1]++;
		if (saveBlock[1] == 6) {
			saveBlock[1] = 0;
		}

		loadPack(0);
		setText(-1);
		fullRepaint = true;
		syncRecord(true);
	}

	private static boolean detectLocale() {
		String locale = null;
		try {
			locale = System.getProperty("microedition.locale");
			locale = locale.toUpperCase();
			if (locale != null) {
				for (int i = 0; i < 6; i++) {
					// The first two characters of the upper-cased locale are compared with the
					// two-letter codes in textData[35] to textData[40]. The index of the match
					// becomes flags[1].
					if (locale.charAt(0) == textData[35 + i][0] && locale.charAt(1) == textData[35 + i][1]) {
						saveBlock[1] = (byte) i;
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static void toggleSound() throws Exception {

		Resources.soundOn = !Resources.soundOn;

		clearKeys();

		if (state == 2) {
			if (Resources.soundOn) {
				if (gameMode == SM_OPTIONS) {
					playMenuMusic();
					fullRepaint = true;
					return;
				}
			} else {
				Resources.stopSound(0);
			}
		}
		fullRepaint = true;
	}

	private static void beginRace(byte raceType, byte character, byte kart, byte track, byte lapChoice) {

		closeMusic();

		saveBlock[5] = raceType;
		saveBlock[2] = character;
		saveBlock[3] = kart;
		saveBlock[4] = track;
		// A lapChoice of -1 stands for the default value 2.
		saveBlock[7] = lapChoice != -1 ? lapChoice : (byte) 2;

		// Remember the choice for the next start
		saveBlock[9] = saveBlock[2];
		saveBlock[10] = saveBlock[3];
		saveBlock[11] = saveBlock[4];
		saveBlock[12] = saveBlock[5];
		saveBlock[13] = saveBlock[7];

		// flags[8] records which path led here: 1 for altMode, 2 for cupMode, 3 otherwise when
		// raceAgain is false. When raceAgain is true (a replay), the recorded path's screens are
		// entered again in order.
		if (altMode) {
			saveBlock[8] = 1;
		} else if (cupMode) {
			saveBlock[8] = 2;
		} else if (!raceAgain) {
			saveBlock[8] = 3;
		} else {
			if (saveBlock[8] == 1) {
				altMode = true;
				enterScreen(SM_PLAY_MODES);
				enterScreen(SM_CHARACTER);
				enterScreen(15);
				enterScreen(SM_RACE_TYPE);
				enterScreen(22);
			} else if (saveBlock[8] == 2) {
				cupMode = true;
				enterScreen(SM_PLAY_MODES);
				enterScreen(17);
				enterScreen(19);
			} else {
				enterScreen(SM_CHARACTER);
				enterScreen(15);
				enterScreen(SM_RACE_TYPE);
			}
		}

		clearTrackNew(saveBlock[4]);

		clearRaceTypeNew(saveBlock[4], saveBlock[5]);

		pushScreen();

		fullRepaint = true;
		state = 3;

		loaderStep = 0;
	}

	/**
	 * Draws the screen of the current game mode.
	 */
	private static void updateScreen() {
		if (previousEntry == 1 && gameMode == SM_MAIN_MENU) {
			fullRepaint = true;
		}
		// previousEntry is cleared after drawing. When it was set, the next frame redraws fully.
		updateBlink(8, 300);

		if (gameMode == SM_SOUND_QUESTION || gameMode == 24 || gameMode == 25 || gameMode == SM_YES_NO) {
			if (fullRepaint) {
				drawDialog();
			}
		} else if (gameMode == 3) {
			drawPressStart();
		} else if (gameMode == SM_MAIN_MENU) {
			drawMenu();
		} else if (gameMode == SM_IN_RACE_MENU) {
			drawInRaceMenu();
		} else if (gameMode == SM_HELP) {
			drawHelp();
		} else if (gameMode == SM_CREDITS) {
			drawCredits();
		} else if (gameMode == SM_RECORDS) {
			drawRecords();
		} else if (gameMode == 10) {
			renderMoreGames();
		} else if (gameMode == 15) {
			drawTrackScreen();
		} else if (gameMode == SM_CHARACTER) {
			drawCharacterScreen();
		} else if (gameMode == 13) {
			drawKartScreen();
		} else if (gameMode == SM_RACE_TYPE) {
			drawRaceTypeScreen();
		} else if (gameMode == 22) {
			drawAltModeScreen();
		} else if (gameMode == 17) {
			drawCupScreen();
		} else if (gameMode == 19) {
			drawStandings();
		} else if (gameMode == 20) {
			drawFinalResult();
		} else if (gameMode == 21) {
			drawMessage();
		} else if (gameMode == 12) {
			drawResultPanel();

		} else {
			drawDefault();
		}

		fullRepaint = false;
		if (previousEntry != -1) {
			previousEntry = -1;
			fullRepaint = true;
		}
	}

	private static void drawInRaceMenu() {
		setClipOffset(screenGraphics, 0, 0, 130, 130);

		drawShadedArea(0, 0, 130, 130);

		int font = 64;
		drawMenuBox(65, 65, font, 513, font, 1, 3);

		drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, (130), (130),
				font);
	}

    /**
     * Draws a dialog screen with its text and soft-key labels.
     */
    private static void drawDialog() {
		setClipOffset(screenGraphics, 0, 0, 130, 130);


		int softKeyFont = 258;
        byte[] text;

        if (gameMode != 24 && gameMode != 25) {
    		drawBackground(0, 0, 130, 130);
        } else {
            softKeyFont = 64;

    		drawShadedArea(0, 0, 130, 130);
        }

        if (getPreviousCommand() == 50) {
            text = builtText;
            resetBuffer(textData[51]);
            appendChar(' ');
            appendBytes(textData[menuEntries[0]]);
        } else if (getPreviousScreen() == 10) {
            text = builtText;
            resetBuffer(textData[221]);
            appendChar(' ');
            appendBytes(textData[menuEntries[0]]);
        } else {
            text = textData[menuEntries[0]];
        }

    	drawText(text, 64, 65, 65, 3, 124);

        drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, (130), (130),
                softKeyFont);
    }

    private static void drawMessage() {
        int font = 513;

        if (fullRepaint) {
    		setClipOffset(screenGraphics, 0, 0, 130, 130);
    		drawBackground(0, 0, 130, 130);
    		drawText(textData[menuEntries[0]], font, 65, 65, 3, 124);
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, (130), (130),
                    258);
        }
    }

	/**
	 * Blinks the loading text every BLINK_MILLIS milliseconds.
	 */
	private static void drawPressStart() {

		if (fullRepaint) {
			drawBackground(0, 0, 130, 130);
		}
		// Blinks every BLINK_MILLIS ms. In the off phase the text is cleared with a 1-pixel margin.
		// For example, w = 40 and h = 10 clear (44, 98, 42, 12).
		if ((BLINK_MILLIS < (frameTime - lastBlinkTime)) || fullRepaint) {
			if (BLINK_MILLIS < (frameTime - lastBlinkTime)) {
				pressStartShown = !pressStartShown;
				lastBlinkTime = frameTime;
			}
			int w = textWidth(textData[menuEntries[1]], 64, 124);
			int h = lastTextHeight(64);
			if (pressStartShown) {
				drawText(textData[menuEntries[1]], 64, 65, 104, 3, 124);
			} else {
				drawBackground(65 - (w >> 1) - 1, 104 - (h >> 1) - 1, w + 2, h + 2);
			}
		}
	}

	private static void drawMenu() {
		if ((previousEntry != -1) || fullRepaint) {
			setText(entryHintId(menuEntries[selectedEntry]));
		}
		if (fullRepaint) {
			drawBackground(0, 0, 130, 130);
			drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, (130), (130),
					258);
		}
		if (moreGamesOn && saveBlock[21] == 0) {
			if (moreGamesMarkX != 0 || moreGamesMarkY != 0) {
				restoreCursorBackground(moreGamesMarkX, moreGamesMarkY);
			}

		}
		int xOffset = 2;
		// The entries move up by 6 pixels when entry 1 is shown, that is, when bit 0x20000 is
		// clear.
		int yOffset = 73 - ((menuEntries[1] & 0x00020000) == 0 ? 0x06 : 0x00) - 0x00;

		int font = 0x40;
		drawMenuBox(xOffset, yOffset, font, 513, font, 4, 3);
		if (moreGamesOn && saveBlock[21] == 0) {
			drawCursor(moreGamesMarkX, moreGamesMarkY, true);
		}
	}

	private static void drawDefault() {
		int textId;
		if ((previousEntry != -1) || fullRepaint) {
			if ((textId = entryHintId(menuEntries[selectedEntry])) != 0xffffffff) {
				setText(textId);
			}
		}
		if (fullRepaint) {
			setClipOffset(screenGraphics, 0, 0, 130, 130);
			drawBackground(0, 0, 130, 130);
			drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, (130), (130),
					258);
		}

		int font = 0x40;
		drawMenuBox(65, 65, font, 513, font, 1, 3);
	}

	/**
	 * Draws the menu entries of menuEntries centred around the given position.
	 * Without a full redraw only the entries whose selection changed are
	 * redrawn.
	 */
	private static void drawMenuBox(int x, int y, int font, int selectedFont, int lockedFont,
			int align, int gap) {
		int color;
		int rowY;
		if (fullRepaint || previousEntry != -1) {
			int height = fontSprites[layerOf(font)].height() + gap;
			// The list is centred on y. For example, with height 12 and lineCount 4, listHeight = 36,
			// so y = 65 moves to 47 and the entries sit at 47, 59, 71 and 83.
			int listHeight = (height * (lineCount - 1));
			y = (y - (listHeight >> 1));
			int row = -1;

			// Without a full redraw, only the entries that are current or pending are cleared
			// before repainting.
			if (!fullRepaint) {

				for (int k = 1; k <= menuEntries.length - 3; ++k) {
					if ((menuEntries[k] & 0x00020000) == 0) {
						row++;

						if (k == selectedEntry || k == previousEntry) {
							buildEntryText(menuEntries[k] & 0x0000FFFF);
							if (k == previousEntry) {
								color = selectedFont;
							} else {
								color = font;
							}
							rowY = y + (row * height);
							clearTextArea(builtText, color, x, rowY, align);

						}
					}
				}
			}
			// 0xFFFE in menuEntries[0] means there is no title panel.
			if (menuEntries[0] != 0xFFFE) {
				drawPanel(3, y - height, 124, listHeight + (height << 1) - gap, 513, menuEntries[0] & 0x0000FFFF);
			}
			row = -1;
			for (int k = 1; k <= menuEntries.length - 3; ++k) {
				int entry;
				int id;

				id = (entry = menuEntries[k]) & 0x0000FFFF;
				if ((entry & 0x00020000) == 0) {
					row++;
					buildEntryText(id);
					color = selectedFont;

					if (k != selectedEntry) {
						// Entry 44 is always drawn in font 512. Its position is stored in moreGamesMarkX
						// and moreGamesMarkY for restoreCursorBackground and drawCursor.
						if (id == 44) {
							color = 512;

						} else if ((entry & 0x00010000) == 0) {
							color = font;

						} else {
							color = lockedFont;

						}
					}

					rowY = y + (row * height);

					drawText(builtText, color, x, rowY, align | 2, 0);
					if (id == 44) {
						moreGamesMarkX = x + lastTextWidth(color) + 6;

						if (align == 1) {
							moreGamesMarkX = moreGamesMarkX - (lastTextWidth(color) >> 1);
						} else if (align == 0x08) {
							moreGamesMarkX = moreGamesMarkX - (lastTextWidth(color) << 1);
						}

						moreGamesMarkY = rowY - 4;

					}
				}
			}
			previousEntry = -1;
		}
	}

	/**
	 * Clears the area behind a text drawn at the given position.
	 */
	private static void clearTextArea(byte[] text, int font, int x, int y, int xAlign) {
		int offset;
		int width = textWidth(text, font, 0);
		int height = lastTextHeight(font);
		if (xAlign == 1) {
			offset = -(width >> 1);
		} else if (xAlign == 4) {

			offset = 0;

		} else {
			offset = -width;
		}
		// The cleared area reaches 1 pixel left of the text, 4 pixels above its top half and 3
		// pixels past its width.
		drawBackground((x + offset) - 1, (y - (height >> 1)) - 4, width + 0x03, height + 0x04);
	}

	/**
	 * Builds the text of a menu entry, adding the current value for toggles.
	 */
	private static void buildEntryText(int id) {
		int valueTextId = 0;
		switch (id) {
		case 16: {
			// Toggle entries get textData[11] followed by the text for their current value. Other
			// ids use their own text unchanged.
			valueTextId = Resources.soundOn ? 18 : 19;
			break;
		}
		case 17: {
			valueTextId = musicOn ? 18 : 19;
			break;
		}
		case 50:
			valueTextId = 54 + saveBlock[0];
			break;
		case 28:
			valueTextId = 29 + saveBlock[1];
			break;
		default:
			resetBuffer(textData[id]);

			return;

		}
		resetBuffer(textData[id]);
		appendBytes(textData[11]);

		appendBytes(textData[valueTextId]);
	}

	private static void drawSoftKeys(int leftKey, int rightKey, int left, int right, int y, int font) {
		// The low half 65534 (0xFFFE) marks an empty soft key, and bit 0x20000 hides it.
		if (((leftKey & 0x0000FFFF) != 65534) && ((leftKey & 0x00020000) == 0)) {
			drawText(textData[leftKey], font, left + 3, y + 2, 32 | 0x04, 0);
		}
		if (((rightKey & 0x0000FFFF) != 65534) && ((rightKey & 0x00020000) == 0)) {
			drawText(textData[rightKey], font, right - 3, y + 2, 32 | 8, 0);
		}
	}

	private static void drawPanel(int x, int y, int w, int h, int font, int titleId) {
		// Width and height are reduced by 2 so the double lines stay inside the requested box.
		h -= 2;
		w -= 2;
		screenGraphics.setColor(0xF80008);
		drawThickHLine((x + 0), (x + w - 0), y);

		drawThickHLine(x + 0, x + w - 0, y + h);
		drawThickVLine(x, (y + 0), (y + h - 0));
		drawThickVLine(x + w, (y + 0), (y + h - 0));
		if (font != -1 && titleId != 65534) {
			textWidth(textData[titleId], font, 0);
			drawText(textData[titleId], font, x + (w >> 1), y + 3, 0x01 | 0x02, 0);
		}
	}

    /**
     * Modes 1 and 2 put the arrows left and right of (x, y) with frames 0/1 or 2/3. Mode 3 puts
     * them above and below with frames 4/5. boxColor -1 draws no box, -3 repaints the boxes from
     * the offscreen image, -2 redraws the background under them, and any other value fills them
     * with that color.
     */
    private static void drawSelector(boolean left, boolean right, int x, int y, int spacing, int boxColor, int mode) {
        int leftFrame;
        int rightFrame;
        int lx;
        int rx;
        int ly;
        int ry;
        // bit 0x10 suppresses the arrows
        boolean arrowsHidden = (mode & 16) != 0;
        // The flag bit is stripped so the mode compares as 1..3.
        if (arrowsHidden) mode &= ~16;
        if (mode == 3) {
            lx = x; ly = y - spacing;
            rx = x; ry = y + spacing;
            leftFrame = 4; rightFrame = 5;
        } else {
            lx = x - spacing; ly = y;
            rx = x + spacing; ry = y;
            leftFrame = mode == 1 ? 0 : 2;
            rightFrame = mode == 1 ? 1 : 3;
        }
        if (boxColor != -1) {
            int bw = 0, bh = 0;
            switch (mode) {
                case 1: bw = 9; bh = 13; break;
                case 2: bw = 9; bh = 13; break;
                case 3: bw = 13; bh = 9; break;
            }
            int blx, bly, brx, bry;
            if (mode == 3) {
                blx = x - bw / 2 - 1; bly = y - spacing - bh - 1;
                brx = x - bw / 2 - 1; bry = y + spacing - 1;
            } else {
                blx = x - spacing - bw - 1; bly = y - bh / 2 - 1;
                brx = x + spacing - 1; bry = y - bh / 2 - 1;
            }
            // Each box adds a 1-pixel margin around the 9x13 or 13x9 arrow area.
            int w = bw + 2, h = bh + 2;
            if (boxColor == -3) {
                setClipOffset(screenGraphics, blx, bly, w, h);
                flushOffscreen(0, 0);
                setClipOffset(screenGraphics, brx, bry, w, h);
                flushOffscreen(0, 0);
            } else if (boxColor == -2) {
                drawBackground(blx, bly, w, h);
                drawBackground(brx, bry, w, h);
            } else {
                screenGraphics.setColor(boxColor);
                fillClipped(screenGraphics, blx, bly, w, h);
                fillClipped(screenGraphics, brx, bry, w, h);
            }
        }
        // The box branches leave a narrowed clip behind, and the arrows need the full 130x130
        // screen.
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (!arrowsHidden) {
            // The arrow timer counts down by elapsed milliseconds and restarts at 2048 once it
            // runs out.
            if (arrowTimer <= 0) arrowTimer = 2048;
            if (left) Actor.paintTimedFrame(selectorSprite, leftFrame, lx, ly, arrowTimer, 8192);
            if (right) Actor.paintTimedFrame(selectorSprite, rightFrame, rx, ry, arrowTimer, 8192);
            arrowTimer -= dtFixed;
        }
    }

    private static void drawThickHLine(int x1, int x2, int y) {
        screenGraphics.drawLine(x1, y, x2 + 1, y);
        screenGraphics.drawLine(x1, y + 1, x2 + 1, y + 1);
    }

    private static void drawThickVLine(int x, int y1, int y2) {
        screenGraphics.drawLine(x, y1, x, y2 + 1);
        screenGraphics.drawLine(x + 1, y1, x + 1, y2 + 1);
    }

    private static void drawBorderRow(int startX, int endX, int y) {
        if (frameSprite == null) return;
        frameSprite.setPalette(0);
        for (int i = startX; i < endX; i += 19) {
            frameSprite.paintFrame(screenGraphics, 1, i, y, 0, 0, 0);
        }
    }

    private static void drawBand(int bgColor, int startY, int height, boolean twoPass) {
        if (bgColor != -1) {
            screenGraphics.setColor(bgColor);
            // A band with a single border row is filled 2 px shorter.
            fillClipped(screenGraphics, 0, startY, 130, height - (twoPass ? 0 : 2));
        }
        if (twoPass) {
            drawBorderRow(0, 130, startY);
            // The lower row starts at -5 so its tiles are offset from the top row's.
            drawBorderRow(-5, 130, startY + height);
        } else {
            drawBorderRow(0, 130, startY);
        }
    }

    private static void drawCursor(int x, int y, boolean selected) {
        // Shown on a toggle frame of an unfinished blink, after a selection change, or when
        // selected forces it. Frame 6 is used only during phase 0 of an unfinished blink.
        if (blinkState != 2 && !blinkFinished || fullRepaint || selected) {
            cursorSprite.setPalette(0);
            int frame = blinkPhase == 0 ? (blinkFinished ? 5 : 6) : 5;
            cursorSprite.paintFrame(screenGraphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void restoreCursorBackground(int x, int y) {
        // Frame records are 4 entries wide; entries 1 and 2 of frame 6 offset the 29x13 area to
        // repaint.
        int off = cursorSprite.frameOffsets[6] << 2;
        drawBackground(x + cursorSprite.frameData[off + 1] - 5, y + cursorSprite.frameData[off + 2] - 1, 29, 13);
    }

    private static void resetBlink() {
        blinkState = 2;
        blinkPhase = 1;
        blinkTimer = 0;
        blinkCount = 0;
        // Clearing blinkFinished lets drawCursor show frame 6 again on the next blink.
        blinkFinished = false;
    }

    /**
     * Returns 0 or 1 only on the call where the blink toggles, and 2 otherwise. blinkCount counts
     * half-cycles, so blinking is marked finished after maxBlinks full on/off cycles.
     */
    private static int updateBlink(int maxBlinks, int maxFrames) {
        blinkState = 2;
        if (blinkTimer <= 0) {
            if (blinkCount / 2 >= maxBlinks) blinkFinished = true;
            // Reload from maxFrames and the non-positive overshoot: with maxFrames 8 and
            // blinkTimer -2 the next period is 10 ticks.
            blinkTimer = maxFrames - blinkTimer;
            if (++blinkCount % 2 == 0) { blinkState = 1; blinkPhase = 1; } else { blinkState = 0; blinkPhase = 0; }
        }
        blinkTimer -= dt;
        return blinkState;
    }

    private static void initGrid(int items, int cols, int rows, int centerX, int centerY, int stepX, int stepY) {
        if (items <= 0) {
            // Sized for the largest grid, 8 cells. A call with items <= 0 must come first, since
            // the building branch never allocates, and items must not exceed that size.
            gridMarked = new boolean[Math.max(Math.max(Math.max(Math.max(6, 6), 8), 4), 3)];
            gridX = new int[gridMarked.length];
            gridY = new int[gridMarked.length];
            return;
        }
        gridMode = true;
        listActive = true;
        cooldown = -1;
        gridItemCount = items;
        gridColumns = cols;
        gridHeight = rows;
        // Columns are centred on centerX while rows grow down from centerY: 3 columns, stepX 30
        // and centerX 65 give x 35, 65, 95.
        int startX = centerX - (gridColumns - 1) * stepX / 2;
        for (int i = 0; i < items; i++) {
            gridMarked[i] = false;
            gridX[i] = startX + i % cols * stepX;
            gridY[i] = centerY + i / cols * stepY;
        }
        if (gameMode == SM_CHARACTER) { lastFocus = selectedEntry - 1 - gridScroll; focusIndex = lastFocus; }
        else { lastFocus = selectedEntry - 1; focusIndex = lastFocus; }
        cursorX = gridX[focusIndex];
        cursorY = gridY[focusIndex];
    }

    /**
     * The selection commits only once the cursor sits exactly on the target cell. selectedEntry is
     * 1-based, and on screen 14 it is shifted by gridScroll.
     */
    private static void updateGridCursor() {
        int dx = gridX[lastFocus] - cursorX, dy = gridY[lastFocus] - cursorY;
        if (dx == 0 && dy == 0 && focusIndex != lastFocus) {
            focusIndex = lastFocus;
            selectedEntry = gameMode == SM_CHARACTER ? gridScroll + lastFocus + 1 : lastFocus + 1;
            fullRepaint = true;
        }
        // The cursor covers 3/4 of the remaining distance per call and snaps when within 2 px: dx
        // 40 moves 30, then 7, then 2, then 1.
        if (dx != 0) { cursorX += Math.abs(dx) <= 2 ? dx : dx * 3 / 4; }
        if (dy != 0) { cursorY += Math.abs(dy) <= 2 ? dy : dy * 3 / 4; }
    }

    private static void drawGrid(boolean flag) {
        if (flag) {
            // While cooldown >= 0 the palette alternates between 1 and 0 with it. Otherwise it
            // cycles through palettes 0..2, changing every 2 frames.
            if (cooldown >= 0) frameSprite.setPalette(cooldown % 2 == 0 ? 1 : 0);
            else frameSprite.setPalette((frameCount >> 1) % 3);
            frameSprite.paintFrame(screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
        } else {
            frameSprite.setPalette(3);
            for (int i = 0; i < gridItemCount; i++) {
                frameSprite.paintFrame(screenGraphics, 0, gridX[i], gridY[i], 0, 0, 0);
            }
        }
    }

    private static void drawFrame(int x, int y, int w, int h) {
        if (cooldown >= 0) frameSprite.setPalette(cooldown % 2 == 0 ? 1 : 0);
        else frameSprite.setPalette((frameCount >> 1) % 3);
        int hw = w >> 1, hh = h >> 1;
        setClipOffset(screenGraphics, x - hw, 0, w, 130);
        // Edges are tiled every 18 px, with the bottom and right rows shifted back 4 px. Each clip
        // keeps tiles within the frame's width or height.
        for (int i = x - hw; i < x + hw + 4; i += 18) {
            frameSprite.paintFrame(screenGraphics, 3, i, y - hh, 0, 0, 0);
            frameSprite.paintFrame(screenGraphics, 3, i - 4, y + hh, 0, 0, 0);
        }
        setClipOffset(screenGraphics, 0, y - hh, 130, h);
        for (int i = y - hh; i < y + hh + 4; i += 18) {
            frameSprite.paintFrame(screenGraphics, 2, x - hw, i, 0, 0, 0);
            frameSprite.paintFrame(screenGraphics, 2, x + hw, i - 4, 0, 0, 0);
        }
        setClipOffset(screenGraphics, 0, 0, 130, 130);
    }

    private static void drawGridSelection(int itemIndex) {
        frameSprite.setPalette(3);
        for (int i = 0; i < 3; i++) frameSprite.paintFrame(screenGraphics, 0, gridX[i], gridY[i], 0, 0, 0);
        frameSprite.setPalette(0);
        frameSprite.paintFrame(screenGraphics, 0, gridX[itemIndex - gridScroll], gridY[itemIndex - gridScroll], 0, 0, 0);
    }

    private static void clipGridCursor() {
        int x = gridX[focusIndex], y = gridY[focusIndex];
        if (focusIndex != lastFocus) {
            int tx = gridX[lastFocus], ty = gridY[lastFocus];
            int rx = Math.min(x, tx), ry = Math.min(y, ty);
            int rw = Math.max(x, tx) - rx, rh = Math.max(y, ty) - ry;
            // The clip covers both cells plus a 14-px margin, half the 28x28 cell box.
            setClipOffset(screenGraphics, rx - 14, ry - 14, rw + 28, rh + 28);
        } else {
            setClipOffset(screenGraphics, x - 14, y - 14, 28, 28);
        }
    }

    private static void markGridItem(int i) {
        gridMarked[i] = true;
    }

    private static void drawGridCursors() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        // Marks sit below the cell on screen 17 and above it elsewhere.
        int yOffset = gameMode == 17 ? 8 : -11;
        for (int i = 0; i < gridItemCount; i++) {
            if (gridMarked[i]) {
                drawCursor(gridX[i] - 12, gridY[i] + yOffset, i == lastFocus || i == focusIndex);
            }
        }
    }

    private static void drawBackground(int x, int y, int w, int h) {
        boolean largePreview = gameMode == SM_MAIN_MENU || gameMode == 3;
        int drawStatus = gameMode == 3 ? 1 : 0;
        int palette = gameMode == 3 ? 0 : 1;
        setClipOffset(screenGraphics, x, y, w, h);
        if (backgroundSprite == null) {
            // Flat fill when no background sprite is loaded.
            screenGraphics.setColor(16314528);
            fillClipped(screenGraphics, x, y, w, h);
        } else {
            backgroundSprite.setPalette(palette);
            backgroundSprite.paintFrame(screenGraphics, 0, 65, 65, 0, 0, 0);
        }
        if (previewSprite != null && largePreview) previewSprite.paintFrame(screenGraphics, 0, 65, 81, 0, 0, 0);
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        // The status text is drawn only on screen 3, and only on a full-width redraw.
        if (drawStatus != 0 && w == 130) drawText(textData[222], 64, 65, 130, 33, 0);
        setClipOffset(screenGraphics, 0, 0, 130, 130);
    }

    private static void drawShadedArea(int x, int y, int w, int h) {
        setClipOffset(screenGraphics, 0, 108, 130, 22);
        sprites[15].paintFrame(screenGraphics, 7, 65, 108, 0, 0, 0);
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        screenGraphics.setColor(0);
        // 2-px black stripes every 4 px darken whatever is underneath.
        for (int row = y; row < y + h; row += 4) {
            fillClipped(screenGraphics, x, row, w, 2);
        }
    }

    /**
     * The index is cached, so repeating it does nothing. Index 0 or below clears the text, and a
     * null entry leaves currentText null without preparing it.
     */
    private static void setText(int newIndex) {
        if (newIndex == textIndex) return;
        textIndex = newIndex;
        if (newIndex <= 0) { currentText = null; return; }
        currentText = textData[newIndex];
        if (currentText == null) return;
        textWidth(currentText, 258, 0);
    }

    private static void createOffscreen(int w, int h) {
        offscreenImage = Image.createImage(w, h);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenY = 0;
        offscreenX = 0;
    }

    private static void createDefaultOffscreen() {
        createOffscreen(130, 78);
    }

    private static void releaseOffscreen() {
        offscreenGraphics = null;
        offscreenImage = null;
    }

    /**
     * Points graphics at the offscreen image and shifts its cumulative translation to (-toX,
     * -toY), so drawing in screen coordinates lands in the image. With toY 52, a draw at y 52 hits
     * row 0. Every helper draws offscreen until endOffscreen.
     */
    private static void beginOffscreen(int toX, int toY) {
        screenGraphics = offscreenGraphics;
        screenGraphics.translate(offscreenX - toX, offscreenY - toY);
        if (offscreenX != toX) offscreenX = toX;
        if (offscreenY != toY) offscreenY = toY;
    }

    private static void endOffscreen() {
        screenGraphics = backGraphics;
        setClipOffset(screenGraphics, 0, 0, 130, 130);
    }

    private static void flushOffscreen(int toX, int toY) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawImage(backGraphics, offscreenImage, toX, toY, 20);
    }

    /**
     * stackTop is -1 when the stack is empty and is pre-incremented here.
     */
    private static void pushScreen() {
        stackTop++;
        stackStates[stackTop] = state;
        stackScreens[stackTop] = gameMode;
        stackItems[stackTop] = selectedEntry;
    }

    /**
     * state is restored before setScreen so that call sees the saved parameter.
     */
    private static void popScreen() {
        state = stackStates[stackTop];
        setScreen(stackScreens[stackTop], stackItems[stackTop]);
        if (stackTop >= 0) stackTop--;
    }

    private static void clearScreenStack() {
        stackTop = -1;
    }

    /**
     * Returns the table value of the entry on top of the stack, low 16 bits only, and -1 when the
     * stack is empty.
     */
    private static int getPreviousCommand() {
        if (stackTop < 0) return -1;
        return screenMenus[stackScreens[stackTop]][stackItems[stackTop]] & 0xFFFF;
    }

    private static int getPreviousScreen() {
        if (stackTop < 0) return -1;
        return stackScreens[stackTop];
    }

    /**
     * Bytes 24..31 hold the tracks and 40..47 the alternate-mode tracks. Returns the highest
     * unlocked slot plus one, and 1 even when none is unlocked.
     */
    private static int getUnlockedTrackCount() {
        int base = 24;
        if (altMode) base = 40;
        for (int i = 7; i >= 0; --i) {
            if (saveBlock[base + i] != 0) return i + 1;
        }
        return 1;
    }

    private static boolean isTrackLocked(int slot) {
        int base = 24;
        if (altMode) base = 40;
        return saveBlock[base + slot] == 0;
    }

    /**
     * Race-type bits 0..3 always come from the normal bytes 24..31, whatever altMode is.
     */
    private static boolean isRaceTypeLocked(int track, int raceType) {
        return (saveBlock[24 + track] & bit(raceType)) == 0;
    }

    /**
     * Characters, karts and cups store a count, not a bitmask. Slot i counts as unlocked once
     * the count in byte 14, 15 or 16 exceeds i.
     */
    private static boolean isCharacterLocked(int character) {
        return character >= saveBlock[14];
    }

    private static boolean isKartLocked(int kart) {
        return kart >= saveBlock[15];
    }

    private static boolean isCupLocked(int cup) {
        return cup >= saveBlock[16];
    }

    private static boolean isCupNew(int slot) {
        return (saveBlock[57] & (1 << slot)) != 0;
    }

    private static void clearCupNew(int cup) {
        saveBlock[57] = (byte)(saveBlock[57] & ~(1 << cup));
        if (newCup == cup) newCup = -1;
    }

    private static boolean isCharacterNew(int slot) {
        return (saveBlock[56] & (1 << slot)) != 0;
    }

    private static void clearCharacterNew(int character) {
        saveBlock[56] = (byte)(saveBlock[56] & ~(1 << character));
        if (newCharacter == character) newCharacter = -1;
    }

    // bit 4 of a track's flag byte marks the track as new, bit 5 marks new race types on it
    private static boolean isTrackNew(int slot) {
        int base = 32;
        if (altMode) base = 48;
        return (saveBlock[base + slot] & bit(4)) != 0;
    }

    private static boolean hasNewRaceType(int slot) {
        int base = 32;
        if (altMode) base = 48;
        return (saveBlock[base + slot] & bit(5)) != 0;
    }

    private static void clearTrackNew(int slot) {
        int base = 32;
        if (altMode) {
            base = 48;
            if (newAltTrack == slot) newAltTrack = -1;
        } else {
            if (newTrack == slot) newTrack = -1;
        }
        saveBlock[base + slot] = (byte)(saveBlock[base + slot] & ~bit(4));
    }

    private static boolean isRaceTypeNew(int track, int raceType) {
        return (saveBlock[32 + track] & bit(raceType)) != 0;
    }

    /**
     * Nothing changes when altMode or cupMode is set. The track's bit 5 is cleared only after its
     * last new race type among bits 0..3 is cleared.
     */
    private static void clearRaceTypeNew(int track, int raceType) {
        if (altMode || cupMode) return;
        saveBlock[32 + track] = (byte)(saveBlock[32 + track] & ~bit(raceType));
        for (int i = 0; i < 4; i++) {
            if (isRaceTypeNew(track, i)) return;
        }
        saveBlock[32 + track] = (byte)(saveBlock[32 + track] & ~bit(5));
    }

    /**
     * A negative index yields 0, so masking with it changes nothing.
     */
    private static int bit(int i) {
        return i >= 0 ? 1 << i : 0;
    }

    private static boolean isScoreReached(int threshold) {
        // The score is a big-endian int in bytes 17..20, and masking each byte stops sign
        // extension.
        int score = (saveBlock[17] & 255) << 24 | (saveBlock[18] & 255) << 16 | (saveBlock[19] & 255) << 8 | saveBlock[20] & 255;
        return threshold <= score;
    }

    private static boolean unlockTracks() {
        newTrack = -1;
        boolean flag = false;
        for (int i = 0; i < 8; ++i) {
            int[] thresholds = trackThresholds[i];
            if (isTrackLocked(i) && isScoreReached(thresholds[0])) {
                newTrack = i;
                flag = true;
                // A track counts as unlocked once its byte in 24..31 is non-zero. Bit 4 goes into
                // both that byte and its flag byte in 32..39. newTrack ends as the highest slot
                // unlocked in this pass.
                saveBlock[24 + i] = (byte)(saveBlock[24 + i] | bit(4));
                saveBlock[32 + i] = (byte)(saveBlock[32 + i] | bit(4));
            }
        }
        return flag;
    }

    private static boolean unlockRaceTypes() {
        newRaceType = -1;
        newRaceType2 = -1;
        boolean flag = false;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                int[] thresholds = trackThresholds[i];
                if (isRaceTypeLocked(i, j) && isScoreReached(thresholds[j + 1])) {
                    flag = true;
                    saveBlock[24 + i] = (byte)(saveBlock[24 + i] | bit(j));
                    saveBlock[32 + i] = (byte)(saveBlock[32 + i] | bit(j));
                    int base = 32;
                    if (altMode) base = 48;
                    // Bit 5 goes into the flag byte of the current mode, 48..55 in alternate mode.
                    saveBlock[base + i] = (byte)(saveBlock[base + i] | bit(5));
                    // Only the first two race types unlocked in one pass are recorded, as
                    // track*4 + type (track 2, type 3 gives 11). Later ones still unlock but get no
                    // marker.
                    if (newRaceType == -1) {
                        newRaceType = i * 4 + j;
                        continue;
                    }
                    if (newRaceType2 == -1) {
                        newRaceType2 = i * 4 + j;
                        continue;
                    }
                }
            }
        }
        return flag;
    }

    private static boolean unlockCharacters() {
        newCharacter = -1;
        boolean flag = false;
        for (int i = 0; i < 6; ++i) {
            if (isCharacterLocked(i) && isScoreReached(characterThresholds[i])) {
                newCharacter = i;
                saveBlock[56] = (byte)(saveBlock[56] | 1 << i);
                saveBlock[14]++;
                flag = true;
            }
        }
        return flag;
    }

    private static boolean unlockKarts() {
        newKart = -1;
        boolean flag = false;
        for (int i = 0; i < 6; ++i) {
            if (isKartLocked(i) && isScoreReached(kartThresholds[i])) {
                // Unlike tracks and characters, newKart and newCup keep the lowest slot unlocked
                // in the pass.
                if (newKart == -1) newKart = i;
                saveBlock[15]++;
                flag = true;
            }
        }
        return flag;
    }

    private static boolean unlockCups() {
        newCup = -1;
        newAltTrack = -1;
        boolean flag = false;
        for (int i = 0; i < 3; ++i) {
            if (isCupLocked(i) && isScoreReached(cupThresholds[i])) {
                if (newCup == -1) newCup = i;
                saveBlock[16]++;
                saveBlock[57] = (byte)(saveBlock[57] | 1 << i);
                flag = true;
            }
        }
        // Forces altMode so isTrackLocked reads the alternate-mode bytes 40..47, then restores the
        // caller's mode.
        boolean savedAltMode = altMode;
        altMode = true;
        for (int i = 0; i < 8; ++i) {
            if (isTrackLocked(i) && isScoreReached(altTrackThresholds[i])) {
                newAltTrack = i;
                flag = true;
                saveBlock[40 + i] = (byte)bit(4);
                saveBlock[48 + i] = (byte)bit(4);
                saveBlock[48 + i] = (byte)(saveBlock[48 + i] | bit(5));
            }
        }
        altMode = savedAltMode;
        return flag;
    }

    /**
     * Four 8-byte tables start at 270, one per race type, and any other index gives 0. Values
     * come back as signed bytes.
     */
    private static int getBestRank(int track, int raceType) {
        switch (raceType) {
            case 0:
                return saveBlock[270 + track];
            case 1:
                return saveBlock[278 + track];
            case 2:
                return saveBlock[286 + track];
            case 3:
                return saveBlock[294 + track];
            default:
                return 0;
        }
    }

    private static int getCompletionPercent() {
        int score = (saveBlock[17] & 255) << 24 | (saveBlock[18] & 255) << 16 | (saveBlock[19] & 255) << 8 | saveBlock[20] & 255;
        int maxScore = 32 * rewardForRank(0);
        return score * 100 / maxScore;
    }

    private static void clearNewFlags() {
        newCharacter = -1;
        newKart = -1;
        newTrack = -1;
        newAltTrack = -1;
        newRaceType = -1;
        newRaceType2 = -1;
        newCup = -1;
        saveBlock[56] = 0;
        saveBlock[57] = 0;
        for (int i = 0; i < 8; ++i) {
            saveBlock[32 + i] = 0;
            saveBlock[48 + i] = 0;
        }
    }

    /**
     * Returns true for every key that extends the sequence, and false for -1 (no key) or a
     * mismatch. A mismatch restarts from the first key without testing that key as a new start.
     */
    private static boolean checkCheatCode() {
        if (releasedKey == -1) {
            return false;
        }
        if (releasedKey == CHEAT_KEYS[cheatProgress]) {
            cheatProgress++;
            if (cheatProgress == CHEAT_KEYS.length) {
                cheatUsed = true;
                cheatProgress = 0;
                // set the score to its maximum so that everything unlocks
                saveBlock[17] = (byte)(32 * rewardForRank(0) >>> 24);
                saveBlock[18] = (byte)(32 * rewardForRank(0) >>> 16);
                saveBlock[19] = (byte)(32 * rewardForRank(0) >>> 8);
                saveBlock[20] = (byte)(32 * rewardForRank(0) & 255);
                // The score written above equals maxScore in getCompletionPercent, so that reports
                // 100 afterwards.
                unlockTracks();
                unlockRaceTypes();
                unlockCharacters();
                unlockKarts();
                unlockCups();
                // Runs after the unlocks so nothing just unlocked is shown as new.
                clearNewFlags();
                syncRecord(true);
                setScreen(SM_MAIN_MENU, 1);
                return true;
            }
            return true;
        }
        cheatProgress = 0;
        return false;
    }

    private static void updateIdleAnimation() {
        // Nothing runs while keysThisFrame[11] is non-negative, saveBlock[5] is 2 or 3, or the
        // player is busy.
        if (keysThisFrame[11] >= 0 || saveBlock[5] == 2 || saveBlock[5] == 3 || player.busyTimer > 0) {
            return;
        }
        if (player.animTimer > 0 || player.animIndex == -1) {
            // Steps through 0..5, and an index above 6 restarts at 0. Index 5 is replaced below by
            // the player's default animation.
            player.animIndex = player.animIndex > 6 ? 0 : (byte) ((player.animIndex + 1) % 6);
        }
        if (player.animIndex == 5) {
            player.animIndex = player.defaultAnim;
        }
        player.animTimer = player.getAnimDuration();
    }

    private static boolean hasMoreGamesEntries() {
        promoImageOn = false;
        String str;
        // The property name comes from texts[202], and only the exact value "1" sets
        // promoImageOn.
        if ((str = ((MIDlet)GloftRKRT.midlet).getAppProperty(decodeLatin1(textData[202]))) != null && str.compareTo("1") == 0) {
            promoImageOn = true;
        }
        int total = 0;
        availableInEntry3 = 0;
        availableInEntry4 = 0;
        // Categories 3 and 4 count once each if any of entries 0..3 is available. Categories 0..2, 5
        // and 6 count only their entry 0. multipleEntries means more than one of these counts.
        for (int i = 0; i <= 3; i++) {
            if (!isPromoLocked(3, i)) availableInEntry3++;
            if (!isPromoLocked(4, i)) availableInEntry4++;
        }
        if (availableInEntry3 > 0) total++;
        if (availableInEntry4 > 0) total++;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (!isPromoLocked(i, 0)) count++;
        }
        total += count;
        if (!isPromoLocked(5, 0)) total++;
        if (!isPromoLocked(6, 0)) total++;
        multipleEntries = total > 1;
        return total != 0;
    }

    /**
     * Performs one loading step per call, then collects garbage and sleeps 100 ms; returns false
     * once the steps run out, so the caller can loop until false. Steps 2 to 6 must run in order,
     * because the reader opened in step 2 stays open until step 6 closes it.
     */
    private static boolean runMoreGamesStep(int step) throws Exception
    {
        switch (step)
        {
        case 0:
            dirty = false;
            releaseAllResources();
            releaseHelpPage(false);
            break;
        case 1:
            // flags[21] makes the record sync in this step happen only the first time it is
            // reached.
            if (saveBlock[21] == 0)
            {
                saveBlock[21] = 1;
                syncRecord(true);
            }
            break;
        case 2:
            Resources.openPack(21);
            menuImages = new Image[3];
            // A failed menu image read is swallowed and leaves that slot null, so loading carries
            // on. Steps 3 and 4 follow the same rule.
            try
            {
                menuImages[0] = Resources.readImage(0);
            }
            catch (Exception e)
            {
            }
            break;
        case 3:
            try
            {
                menuImages[1] = Resources.readImage(1);
            }
            catch (Exception e)
            {
            }
            break;
        case 4:
            try
            {
                menuImages[2] = Resources.readImage(2);
            }
            catch (Exception e)
            {
            }
            break;
        case 5:
            // Unlike the menu images, a failure here is not caught and propagates to the caller.
            if (promoImageOn) promoImage = Resources.readImage(4);
            break;
        case 6:
            hudSprite = new Sprite();
            hudSprite.load(Resources.loadEntry(3), 0);
            Resources.closePack();
            hudSprite.prepare(0, false);
            break;
        case 7:
            removeLayer(0);
            addLayerFlag(608);
            loadLayers();
            addLayerFlag(290);
            loadLayers();
            break;
        case 8:
            // With menuIndex at -1 and direction 1, changePromoPage tries index (7 - 1 + 1) % 7 = 0
            // first, so the first available entry is selected. changePromoPage also clears
            // moveDirection again.
            moveDirection = 1;
            menuIndex = -1;
            changePromoPage(moveDirection);
            hintWidth = 6 + textWidth(textData[196], 32, 130);
            hintHeight = 6 + lastTextHeight(32);
            offerBoxWidth = 6 + textWidth(textData[193], 32, 130);
            offerBoxHeight = 6 + lastTextHeight(32);
            // page5TextHeight sums the line heights for the menu 5 page (texts 194 and 195), and
            // page6TextHeight sums them for the menu 6 page (texts 194, 199 and 200).
            page5TextHeight = textHeight(textData[194], 34, 88);
            page6TextHeight = page5TextHeight;
            page5TextHeight += textHeight(textData[195], 512, 88);
            page6TextHeight += textHeight(textData[199], 512, 88);
            page6TextHeight += textHeight(textData[200], 34, 88);
            break;
        default:
            dirty = false;
            return false;
        }
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
        return true;
    }

    private static void releaseImages()
    {
        hudSprite = null;
        menuImages = null;
        promoImage = null;
    }

    // Reads the application property whose key is stored in the text table for this slot;
    // values shorter than 6 characters are ignored unless they are "DEL"
    private static String readAppSetting(int slot, int variant)
    {
        // Maps a menu slot to its key in the text table. Slot 3 maps to 208 + variant and slot 4
        // to 217 + variant. Slots 0 to 2 map to 189 + slot, except that slot 1 uses 192. Slot 5
        // maps to 197 and slot 6 to 201. Any other slot is used as the table index unchanged.
        if (slot == 3)
        {
            slot = 208 + variant;
        }
        else if (slot == 4)
        {
            slot = 217 + variant;
        }
        else if (slot < 3)
        {
            if ((slot += 189) == 190)
            {
                slot = 192;
            }
        }
        else if (slot == 5)
        {
            slot = 197;
        }
        else if (slot == 6)
        {
            slot = 201;
        }
        String key = decodeLatin1(textData[slot]);
        String appProperty;
        if ((appProperty = ((MIDlet) GloftRKRT.midlet).getAppProperty(key)) != null && appProperty.length() < 6 && appProperty.compareTo("DEL") != 0)
        {
            appProperty = null;
        }
        return appProperty;
    }

    /**
     * Slots 3, 4 and 5 are locked unless a usable value other than "DEL" is present. Slots 0 to 2
     * and 6 are locked only when the value is "DEL".
     */
    private static boolean isPromoLocked(int slot, int variant)
    {
        String value = readAppSetting(slot, variant);
        boolean deleted = false;
        if (value != null)
        {
            deleted = value.compareTo("DEL") == 0;
        }
        if (slot >= 3 && slot != 6)
        {
            if (value != null && !deleted)
            {
                return false;
            }
            return true;
        }
        return deleted;
    }

    private static void handleInput() throws Exception
    {
        // Only the first matching check acts in each call. A direction change takes effect only
        // when it differs from the current one, and it restarts pageTurnTimer.
        if (keysThisFrame[3] < 0 && moveDirection != -1)
        {
            pageTurnTimer = 0;
            moveDirection = -1;
            return;
        }
        if (keysThisFrame[4] < 0 && moveDirection != 1)
        {
            pageTurnTimer = 0;
            moveDirection = 1;
            return;
        }
        if (keysThisFrame[5] < 0)
        {
            selectEntry();
            return;
        }
        if (keysThisFrame[1] < 0 && (menuIndex == 3 || menuIndex == 4))
        {
            moveCursor(-1);
            return;
        }
        if (keysThisFrame[2] < 0 && (menuIndex == 3 || menuIndex == 4))
        {
            moveCursor(1);
            return;
        }
        // 65534 is the same value initCharacterScreen writes into the last board cell, so that soft key
        // does nothing until the cell is changed.
        int key = 65534;  // no command
        if (keysThisFrame[13] < 0)
        {
            key = menuEntries[menuEntries.length - 2];
        }
        else if (keysThisFrame[14] < 0)
        {
            key = menuEntries[menuEntries.length - 1];
        }
        // Cells carrying bit 0x20000, which initCharacterScreen sets for cells 7 and up, are ignored as
        // commands.
        if (key != 65534 && (key & 0x20000) == 0) 
        {
            runEntryCommand(key);
        }
    }

    /**
     * Steps through entries 0 to 6 with wrap-around, skipping unavailable ones. At least one entry
     * must be available, or this loop never ends. Entry 3 needs availableInEntry3 > 0 and entry 4
     * needs availableInEntry4 > 0.
     */
    private static void changePromoPage(int dir)
    {
        do
        {
            // Adding 7 keeps the value non-negative when going back from 0; for example, (7 + 0 -
            // 1) % 7 = 6.
            menuIndex = (7 + menuIndex + dir) % 7;
        }
        while ((menuIndex < 0 || menuIndex >= 7 || (menuIndex < 3 && isPromoLocked(menuIndex, 0)) || (menuIndex == 3 && availableInEntry3 == 0) || (menuIndex == 4 && availableInEntry4 == 0) || (menuIndex == 5 && isPromoLocked(menuIndex, 0)) || (menuIndex == 6 && isPromoLocked(menuIndex, 0))));
        moveDirection = 0;
        if (menuIndex == 3 || menuIndex == 4)
        {
            itemIndex = -1;
            // moveCursor picks the first unlocked row from 0. Scrolling is reset after the call
            // because moveCursor also steps the scroll.
            moveCursor(1);
            scrollTop = 0;
            scrollSub = 0;
        }
        else
        {
            itemIndex = 0;
        }
        fullRepaint = true;
        hintBlinkTimer = 0;
        hintBlinkOn = false;
    }

    /**
     * Moves to the nearest unlocked item among 0 to 3 in the given direction. If there is none,
     * itemIndex stays as it is. The two-row scroll still steps either way.
     */
    private static void moveCursor(int dir)
    {
        int count = menuIndex == 4 ? availableInEntry4 : availableInEntry3;
        int trial = itemIndex;
        while (trial + dir >= 0 && trial + dir <= 3)
        {
            trial += dir;
            if (!isPromoLocked(menuIndex, trial))
            {
                itemIndex = trial;
                break;
            }
        }
        // scrollSub stays in 0..1 as the position inside the two visible rows, and scrollTop stays
        // in 0..count-2. Scrolling changes scrollSub first and only then moves the window.
        if (count > 1)
        {
            if (dir == -1)
            {
                if (scrollSub > 0)
                {
                    scrollSub--;
                }
                else if (scrollTop > 0)
                {
                    scrollTop--;
                }
            }
            else if (dir == 1)
            {
                if (scrollSub < 1)
                {
                    scrollSub++;
                }
                else if (scrollTop < count - 2)
                {
                    scrollTop++;
                }
            }
        }
        fullRepaint = true;
    }

    private static void renderMoreGames()
    {
        if (moveDirection != 0)
        {
            // Holding a direction for more than 500 units of dt moves to the next entry;
            // changePromoPage then clears moveDirection.
            pageTurnTimer += dt;
            if (pageTurnTimer > 500)
            {
                changePromoPage(moveDirection);
            }
        }
        if (fullRepaint)
        {
            splashUrl = readAppSetting(menuIndex, itemIndex);
        }
        // The full-screen image page of entry 6 covers the whole screen, so the gradient, header
        // and side panels are skipped for it.
        int imagePage = (menuIndex == 6 && promoImageOn) ? 1 : 0;
        // Toggles the blink once per period of about 1000. The reload is 1000 minus a non-positive
        // remainder, so -30 gives 1030.
        if (hintBlinkTimer <= 0)
        {
            hintBlinkTimer = 1000 - hintBlinkTimer;
            hintBlinkOn = !hintBlinkOn;
        }
        hintBlinkTimer -= dt;
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (fullRepaint && imagePage == 0)
        {
            drawGradient(screenGraphics, 0, 0, 130, 130);
        }
        if (menuIndex < 3)
        {
            drawPromoPage();
        }
        else
        {
            int iconId = -1;
            int showHint = 0;
            // Stays -1 unless drawPromoList finds the selected row among the visible ones, and no
            // frame is drawn in that case.
            highlightY = -1;
            if (menuIndex == 3 || menuIndex == 4)
            {
                // iconId 203 or 212 selects the header text, -1 draws only the plain header icon,
                // and -2 draws no header.
                iconId = menuIndex == 3 ? 203 : 212;
                drawPromoList();
            }
            else if (menuIndex == 5)
            {
                showHint = 1;
                int startY = (130 - page5TextHeight >> 1) + 15;
                drawText(textData[194], 34, CENTER_X, startY, 17, 88);
                int nextY = startY + lastTextHeight(34);
                drawText(textData[195], 512, CENTER_X, nextY, 17, 88);
            }
            else if (menuIndex == 6 && promoImageOn)
            {
                screenGraphics.setColor(0);
                fillClipped(screenGraphics, 0, 0, 130, 130);
                drawImage(screenGraphics, promoImage, CENTER_X, CENTER_Y, 3);
                if (splashUrl != null && hintBlinkOn)
                {
                    screenGraphics.setColor(16711680);
                    fillClipped(screenGraphics, 130 - hintWidth >> 1, 105 - (hintHeight >> 1), hintWidth, hintHeight);
                    drawText(textData[196], 32, CENTER_X, 107, 3, 130);
                }
                iconId = -2;
            }
            else if (menuIndex == 6)
            {
                iconId = 198;
                showHint = 1;
                int startY = 130 - page6TextHeight >> 1;
                drawText(textData[194], 34, CENTER_X, startY, 17, 88);
                int nextY = startY + lastTextHeight(34);
                drawText(textData[199], 512, CENTER_X, nextY, 17, 88);
                int thirdY = nextY + lastTextHeight(512);
                drawText(textData[200], 34, CENTER_X, thirdY, 17, 88);
            }
            if (imagePage == 0)
            {
                if (fullRepaint)
                {
                    if (iconId >= 0)
                    {
                        hudSprite.paintFrame(screenGraphics, 6, CENTER_X, 3, 0, 0, 0);
                        drawText(textData[iconId], 512, CENTER_X, 29, 17, 0);
                    }
                    else if (iconId == -1)
                    {
                        hudSprite.paintFrame(screenGraphics, 7, CENTER_X, 3, 0, 0, 0);
                    }
                }
                else
                {
                    drawPanel(21, false);
                }
                setClipOffset(screenGraphics, 0, 0, 130, 130);
                if (highlightY >= 0)
                {
                    screenGraphics.setColor(16711680);
                    int boxY = highlightY - 15 - 1;
                    drawFrame(screenGraphics, 17, boxY, 96, 30);
                }
                if (showHint != 0 && splashUrl != null)
                {
                    if (hintBlinkOn)
                    {
                        screenGraphics.setColor(16711680);
                        fillClipped(screenGraphics, 130 - hintWidth >> 1, 124 - hintHeight - 7, hintWidth, hintHeight);
                        drawText(textData[196], 32, CENTER_X, 124 - (hintHeight >> 1) - 6, 3, 130);
                    }
                    else
                    {
                        setClipOffset(screenGraphics, 130 - hintWidth >> 1, 124 - hintHeight - 7, hintWidth, hintHeight);
                        drawGradient(screenGraphics, 0, 0, 130, 130);
                    }
                }
            }
        }
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (multipleEntries)
        {
            // Arrows bob back and forth over an 8-step cycle
            cursorFrame = (frameCount - frameBase) / 1;
            cursorFrame %= 8;
            // Triangle wave over 0..7: frames 0 to 4 give an offset of 0 to 4, then frame 6 gives
            // 2, so the arrows move out and back.
            int bob = cursorFrame <= 4 ? cursorFrame : 8 - cursorFrame;
            hudSprite.paintFrame(screenGraphics, moveDirection == -1 ? 3 : 2, 2 + bob, CENTER_Y, 0, 0, 0);
            hudSprite.paintFrame(screenGraphics, moveDirection == 1 ? 1 : 0, 128 - bob - 11, CENTER_Y, 0, 0, 0);
        }
        if (fullRepaint || imagePage != 0)
        {
            hudSprite.paintFrame(screenGraphics, 4, 2, 128, 0, 0, 0);
            if (splashUrl != null)
            {
                hudSprite.paintFrame(screenGraphics, 5, 118, 128, 0, 0, 0);
            }
        }
    }

    private static void drawPromoPage()
    {
        if (!fullRepaint)
        {
            // Without a full redraw, only the centre band is restored, at a height of at least 21
            // or the title box height.
            drawPanel(Math.max(21, offerBoxHeight), true);
        }
        drawImage(screenGraphics, menuImages[menuIndex], CENTER_X, 90, 33);
        if (fullRepaint)
        {
            // The label is 185 + index, except that entry 1 uses 188, giving 185, 188 and 187.
            int textId = 185 + menuIndex;
            if (menuIndex == 1)
            {
                textId = 188;
            }
            drawText(textData[textId], 34, CENTER_X, 112, 3, 100);
        }
        if (splashUrl != null && hintBlinkOn)
        {
            screenGraphics.setColor(16711680);
            fillClipped(screenGraphics, 130 - offerBoxWidth >> 1, 130 - offerBoxHeight >> 1, offerBoxWidth, offerBoxHeight);
            drawText(textData[193], 32, CENTER_X, 67, 3, 130);
        }
    }
    
    private static void drawPromoList()
    {
        // visibleIndex counts only unlocked rows, so locked rows take no space in the two-row
        // window. Visible rows are drawn 30 px apart from y = 64.
        int visibleIndex = -1;
        int total = availableInEntry3;
        int iconBase = 9;
        int labelBase = 204;
        int boxBase = 207;
        if (menuIndex == 4)
        {
            total = availableInEntry4;
            iconBase = 12;
            labelBase = 213;
            boxBase = 216;
        }
        int y = 64;
        for (int row = 0; row < 3; row++)
        {
            if (!isPromoLocked(menuIndex, row))
            {
                visibleIndex++;
                if (visibleIndex >= scrollTop && visibleIndex < scrollTop + 2)
                {
                    hudSprite.paintFrame(screenGraphics, iconBase + row, 34, y, 0, 0, 0);
                    drawText(textData[labelBase + row], 34, 46, y + 2, 6, 60);
                    if (itemIndex == row) { highlightY = y; }
                    y += 30;
                }
            }
        }
        // Row 3 has its own icon and label instead of iconBase + 3 and labelBase + 3.
        if (!isPromoLocked(menuIndex, 3))
        {
            visibleIndex++;
            if (visibleIndex >= scrollTop && visibleIndex < scrollTop + 2)
            {
                hudSprite.paintFrame(screenGraphics, 8, 34, y, 0, 0, 0);
                drawText(textData[boxBase], 512, 46, y + 2, 6, 60);
                if (itemIndex == 3) { highlightY = y; }
            }
        }
        drawSelector(scrollTop > 0, scrollTop + 2 < total, CENTER_X, 79, 33, -1, 3);
    }

    // Vertical gradient from the top colour to the bottom colour at mid-height, mirrored below
    private static void drawGradient(Graphics g, int x, int y, int w, int h)
    {
        // The row is compared with h / 2 and not with y + h / 2, so callers pass y = 0 and limit
        // the area with the clip. h must be at least 2, or half is 0 and the division fails.
        int topColor = menuIndex == 5 ? 1376812 : 0;
        int bottomColor = menuIndex == 5 ? 5310631 : 250;
        int r1 = topColor >> 16;
        int g1 = topColor >> 8 & 0xff;
        int b1 = topColor & 0xff;
        int r2 = bottomColor >> 16;
        int g2 = bottomColor >> 8 & 0xff;
        int b2 = bottomColor & 0xff;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int cr = r1;
        int cg = g1;
        int cb = b1;
        int half = h >> 1;
        int t = 0;
        // For h = 130, half is 65: row 0 has the top colour, row 64 is almost the bottom colour,
        // and row 65 starts from the bottom colour and moves back toward the top colour at t =
        // -64.
        for (int row = y; row < y + h; row++)
        {
            if (row < half)
            {
                t = row;
            }
            else if (row == half)
            {
                cr = r2;
                cg = g2;
                cb = b2;
                t = 0;
            }
            else
            {
                t = (h >> 1) - row;
            }
            g.setColor(cr + (dr * t / half), cg + (dg * t / half), cb + (db * t / half));
            g.drawLine(x, row, x + w, row);
        }
    }

    private static void drawPanel(int height, boolean wide)
    {
        // Centres a strip of height + 2 rows. For height 21, top = (109 >> 1) - 1 = 53 and 23 rows
        // are repainted.
        int top = (130 - height >> 1) - 1;
        int stripHeight = height + 2;
        if (wide)
        {
            setClipOffset(screenGraphics, 0, top, 130, stripHeight);
            drawGradient(screenGraphics, 0, 0, 130, 130);
            return;
        }
        // When the panel is not wide, only the 18 px columns at each side are repainted, so the
        // centre content stays as drawn.
        setClipOffset(screenGraphics, 0, top, 18, stripHeight);
        drawGradient(screenGraphics, 0, 0, 130, 130);
        setClipOffset(screenGraphics, 112, top, 18, stripHeight);
        drawGradient(screenGraphics, 0, 0, 130, 130);
    }

    private static void scrollCredits()
    {
        // Entry [1] takes precedence over entry [2] when both are non-zero.
        if (keysThisFrame[1] != 0)
        {
            creditsY += 6;
            return;
        }
        if (keysThisFrame[2] != 0)
        {
            creditsY -= 4;
        }
    }

    private static void drawCredits()
    {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        drawBackground(0, 0, 130, 130);
        drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        setClipOffset(screenGraphics, 0, 0, 130, 120);
        int rowH = fontSprites[layerOf(64)].height();
        int idx = 222;
        // Text lines 222 to 350 are stacked from the scroll offset. Lines longer than 5 bytes
        // advance by Sprite.lineSpacing, shorter ones by one line height. Every line must have at
        // least one byte, because byte 0 is read.
        for (int y = creditsY + 0 * rowH; y < 120 && idx <= 350; y += textData[idx].length > 5 ? Sprite.lineSpacing : rowH, idx++)
        {
            // Lines starting with '#' use the other font
            int font = textData[idx][0] == 35 ? 512 : 64;
            fontSprites[layerOf(font)].setPalette(2);
            // Lines wholly above the top are only laid out and not drawn.
            if (y + creditsLineHeight > 0)
            {
                drawText(textData[idx], font, CENTER_X, y, 17, 126);
            }
            else
            {
                fontSprites[layerOf(font)].measure(textData[idx], 17, 126);
            }
            // Restores palette 0 so other text drawn with this font keeps its normal colours.
            fontSprites[layerOf(font)].setPalette(0);
        }
        creditsY -= 2;
        // After the last line scrolls past the top, the credits restart from the bottom at 130.
        // Scrolling back never goes below the bottom either.
        if (creditsY < -creditsHeight)
        {
            creditsY = 130;
        }
        if (creditsY > 130)
        {
            creditsY = 130;
        }
    }

    private static void drawHelp()
    {
        if (fullRepaint)
        {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            drawBackground(0, 0, 130, 130);
            loadHelpPage(selectedEntry - 1);
            drawHelpPage(selectedEntry - 1, false);
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }
        drawSelector(true, true, CENTER_X, CENTER_Y, 56, -2, 2);
    }

    private static void drawHelpKey(int index, boolean on, int x, int y)
    {
        if (on)
        {
            helpKeySprite.setPalette(0);
        }
        else
        {
            helpKeySprite.setPalette(1);
        }
        // Places index 0 to 8 on a 3x3 grid, 22 px by 15 px, centred on (x, y). Index 0 is at (x -
        // 22, y - 15) and index 4 at (x, y).
        int bx = x - 22 + (index % 3) * 22;
        int by = y - 15 + (index / 3) * 15;
        helpKeySprite.paintFrame(screenGraphics, 0, bx, by, 0, 0, 0);
        helpKeySprite.paintFrame(screenGraphics, 1 + index, bx, by, 0, 0, 0);
        // Reset so later uses of helpKeySprite draw with the normal palette.
        helpKeySprite.setPalette(0);
    }

    private static void drawHelpPage(int page, boolean wide)
    {
        int baseY = wide ? 57 : 70;
        // The text width is 124 on the wide layout and 106 otherwise.
        int maxW = (wide ? 130 : 112) - 6;
        drawText(helpTitle, 513, CENTER_X, 4, 17, 0);
        switch (page)
        {
        case 0:
            for (int i = 0; i < 9; i++)
            {
                drawHelpKey(i, i == 3 || i == 5 || i == 7, CENTER_X, baseY - 10);
            }
            drawText(helpTexts[0], 258, CENTER_X, baseY + 32, 17, maxW);
            int labelH = textHeight(helpTexts[2], 258, maxW);
            drawText(helpTexts[2], 258, CENTER_X, baseY - 30 - labelH, 17, maxW);
            drawText(helpTexts[3], 258, CENTER_X, baseY + 12, 17, maxW);
            break;
        case 1:
            for (int i = 0; i < 9; i++)
            {
                drawHelpKey(i, i == 0 || i == 1 || i == 2 || i == 4, CENTER_X, baseY - 10);
            }
            drawText(helpTexts[1], 258, CENTER_X, baseY + 32, 17, maxW);
            int labelH2 = textHeight(helpTexts[2], 258, maxW);
            drawText(helpTexts[2], 258, CENTER_X, baseY - 30 - labelH2, 17, maxW);
            drawText(helpTexts[3], 258, CENTER_X, baseY + 12, 17, maxW);
            break;
        case 2:
            if (wide)
            {
                baseY += 8;
            }
            helpKeySprite.paintFrame(screenGraphics, 11, CENTER_X, baseY + 0, 0, 0, 0);
            drawText(helpTexts[2], 258, CENTER_X, baseY - 48, 17, maxW);
            drawText(helpTexts[3], 258, CENTER_X, baseY - 26, 17, maxW);
            // With maxW 106, both side labels get 35 px: 47 - 12 on the left of the centre icon
            // and 118 - 83 on the right.
            drawText(helpTexts[4], 258, 47, baseY + 0, 10, 47 - (130 - maxW >> 1));
            drawText(helpTexts[5], 258, 83, baseY + 0, 6, (130 + maxW >> 1) - 83);
            drawText(helpTexts[6], 258, CENTER_X, baseY + 36, 33, maxW);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            int blockHeight = 0;
            if (wide)
            {
                baseY += 8;
            }
            // Total height of icons and labels, used to centre the block
            for (int j = 0; j < 3; j++)
            {
                // An item count of -1 means no icon row. A second or third label without an icon
                // gets an extra 31 px gap. The same rules are applied again in the drawing loop,
                // so the two loops must stay in step.
                if (helpIcons[j] != -1)
                {
                    blockHeight += 20;
                }
                if (helpTexts[j] != null)
                {
                    blockHeight += textHeight(helpTexts[j], 258, maxW);
                    if (j != 0)
                    {
                        if (helpIcons[j] != -1)
                        {
                            blockHeight += 0;
                        }
                        else
                        {
                            blockHeight += 31;
                        }
                    }
                }
            }
            // Starts half the block height above baseY so that the block is centred on it.
            int rowY = baseY - (blockHeight >> 1);
            for (int i = 0; i < 3; i++)
            {
                if (helpTexts[i] != null && i != 0)
                {
                    if (helpIcons[i] != -1)
                    {
                        rowY += 0;
                    }
                    else
                    {
                        rowY += 31;
                    }
                }
                if (helpIcons[i] != -1)
                {
                    // Pages 6 to 8 draw the text in helpTexts[i + 3] in place of the item icon.
                    if (page != 6 && page != 7 && page != 8)
                    {
                        itemSprite.paintFrame(screenGraphics, helpIcons[i], CENTER_X, rowY + 10, 0, 0, 0);
                    }
                    else
                    {
                        drawText(helpTexts[i + 3], 64, CENTER_X, rowY + 10, 17, 0);
                    }
                    rowY += 20;
                }
                if (helpTexts[i] != null)
                {
                    drawText(helpTexts[i], 258, CENTER_X, rowY, 17, maxW);
                    rowY += lastTextHeight(258) - 5;
                }
            }
            break;
        }
    }

    private static void initRecords()
    {
        // The screen stack is kept: Back returns to the screen that opened the records.
        int trackCount;
        initGrid(trackCount = getUnlockedTrackCount(), 1, trackCount, CENTER_X, 0, 1, 100);
        trackNameHalfHeight = textHeight(textData[111], 64, 0) / 2;
        // currentLevel is 1-based, and the list cursor is 0-based.
        listCursor = selectedEntry - 1;
        listTarget = -1;
        listTop = 0;
    }

    private static void drawRecords()
    {
        updateGridCursor();
        // At most 4 rows are shown. The height is (rows - 2) * 15 + 39, for example 69 for 4 rows
        // and 24 for a single row.
        int rows, height = (rows = gridItemCount < 4 ? gridItemCount : 4) - 2;
        height *= 15;
        height += 39;
        int delta;
        // Scales the offset between focus and cursor to 24 px per 100. A negative value moves
        // toward the row above and a positive one toward the row below.
        if ((delta = 24 * (gridY[lastFocus] - cursorY) / 100) < 0)
        {
            listTarget = listCursor;
            if (listCursor <= listTop && listTop > 0)
            {
                listTop--;
                fullRepaint = true;
            }
        }
        else if (delta > 0)
        {
            listTarget = listCursor + 1;
            if (listCursor >= listTop + 4 - 1 && listTop + 4 < gridItemCount)
            {
                listTop++;
                fullRepaint = true;
            }
        }
        else if (listTarget != -1 && delta == 0)
        {
            if (listTarget > listCursor)
            {
                listCursor++;
            }
            else
            {
                listCursor--;
            }
            listTarget = -1;
            fullRepaint = true;
        }
        if (fullRepaint)
        {
            drawBackground(0, 0, 130, 130);
            drawText(textData[48], 513, CENTER_X, 4, 17, 0);
            int y = 69 - (height >> 1);
            for (int row = 0; row < gridItemCount; row++)
            {
                if (row >= listTop)
                {
                    if (row >= listTop + 4)
                    {
                        break;
                    }
                    // The row that is moving is drawn separately below, at its animated position.
                    if (row != listTarget)
                    {
                        drawText(textData[111 + row], 64, CENTER_X, y, 3, 0);
                    }
                    // The selected row expands to 39 px (11 + 10 + 18) to show two status lines.
                    // Each line has a label on the left and a value right-aligned at x = 125.
                    if (row == listCursor)
                    {
                        y += 11;
                        resetBuffer(textData[119]);
                        appendBytes(textData[11]);
                        drawText(builtText, 258, 5, y, 6, 0);
                        resetBuffer((byte[])null);
                        appendRecord(0, row);
                        drawText(builtText, 258, 125, y, 10, 0);
                        y += 10;
                        resetBuffer(textData[120]);
                        appendBytes(textData[11]);
                        drawText(builtText, 258, 5, y, 6, 0);
                        resetBuffer((byte[])null);
                        appendRecord(1, row);
                        drawText(builtText, 258, 125, y, 10, 0);
                        y += 18;
                    }
                    else
                    {
                        y += 15;
                    }
                }
            }
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }
        if (delta != 0)
        {
            // Redraw only the strip the moving entry passes through
            int y = 69 - (height >> 1) + (listCursor - listTop) * 15;
            int top;
            int bottom;
            int markerY;
            if (delta < 0)
            {
                top = y - trackNameHalfHeight - 2;
                bottom = y + 24 + trackNameHalfHeight + 2;
                markerY = y + (24 + delta);
            }
            else
            {
                top = y + trackNameHalfHeight + 1;
                bottom = y + 39 + trackNameHalfHeight + 2;
                markerY = y + (15 + delta);
            }
            drawBackground(0, top, 130, bottom - top);
            drawText(textData[111 + listTarget], 64, CENTER_X, markerY, 3, 0);
        }
        drawSelector(listCursor != 0, listCursor < gridItemCount - 1, CENTER_X, 69, (height >> 1) + trackNameHalfHeight + 5, -2, 3);
    }

    /**
     * Loads six records, each holding an id, a score and a time from selections 6 to 11, and a
     * frame index from selections 0 to 5. The arrays are allocated once and then reused.
     */
    private static void loadRacerStats()
    {
        try
        {
            Resources.openPack(19);
            if (kartSpeedRatings == null)
            {
                kartSpeedRatings = new int[6];
                kartAccelRatings = new int[6];
                gripRatings = new int[6];
                portraitFrames = new int[6];
            }
            for (int i = 0; i < 6; i++)
            {
                Resources.seekEntry(6 + i);
                kartSpeedRatings[i] = Resources.readInt();
                kartAccelRatings[i] = Resources.readInt();
                gripRatings[i] = Resources.readInt();
            }
            for (int i = 0; i < 6; i++)
            {
                Resources.seekEntry(0 + i);
                portraitFrames[i] = Resources.readInt();
            }
            Resources.closePack();
        }
        catch (Exception e)
        {
        }
    }

    private static void clearRacerStats()
    {
        kartSpeedRatings = null;
        kartAccelRatings = null;
        portraitFrames = null;
        gripRatings = null;
    }

    private static void initCharacterScreen()
    {
        // Cells 1 to length - 3 get bit 0x10000 from isCharacterLocked(i - 1). Bit 0x20000 is set
        // from cell 7 on, which makes handleInput ignore that cell.
        for (int i = 1; i < menuEntries.length - 2; i++)
        {
            if (!isCharacterLocked(i - 1))
            {
                menuEntries[i] = menuEntries[i] & ~0x10000;
            }
            else
            {
                menuEntries[i] = menuEntries[i] | 0x10000;
            }
            if (i < 7)
            {
                menuEntries[i] = menuEntries[i] & ~0x20000;
            }
            else
            {
                menuEntries[i] = menuEntries[i] | 0x20000;
            }
        }
        menuEntries[menuEntries.length - 1] = 65534;
        // A negative flags[2] leaves selectedEntry unchanged. Otherwise gridScroll is 0 for levels 1 to
        // 3 and 3 from level 4 on.
        if (saveBlock[2] >= 0)
        {
            selectedEntry = saveBlock[2] + 1;
            gridScroll = selectedEntry < 4 ? 0 : 3;
        }
        initGrid(6, 3, 1, CENTER_X, 30, 34, 27);
        for (int i = 0; i < 6; i++)
        {
            if (isCharacterNew(i))
            {
                markGridItem(i);
            }
        }
    }
    


    private static void drawCharacterScreen() {
        int i;

        setClipOffset(screenGraphics, 0, 0, 130, 130);

        updateGridCursor();
        int character = selectedEntry - 1;
        boolean locked = isCharacterLocked(character);

        // Static parts are painted only on a full redraw. The cursor, the focused slot and the
        // done icons below are repainted every frame.
        if (fullRepaint) {
            beginOffscreen(0, 8);

            drawBackground(0, 0, 130, 130);



            frameSprite.setPalette(3);
            for (i = 0; i < 3; i++) {
                frameSprite.paintFrame(screenGraphics, 0, gridX[i], gridY[i], 0, 0, 0);
            }



            for (i = 0; i < 3; i++) {
                // Every slot uses palette 1 except the current character's, which keeps palette 0
                // unless that character is locked.
                drawPortrait(gridX[i], gridY[i], gridScroll + i, (gridScroll + i != character) || locked);
            }



            // Done icons sit 11 above each slot, or 8 below it in mode 17.
            int offset = gameMode != 17 ? -11 : 8;
            for (i = 0; i < 3; i++) {
                if (gridMarked[gridScroll + i]) {
                    drawCursor(gridX[i] - 12, gridY[i] + offset, i == focusIndex || i == lastFocus);
                }
            }

            endOffscreen();
            drawBackground(0, 0, 130, 130);
            flushOffscreen(0, 8);

            drawText(textData[57], 513, CENTER_X, 4, 17, 0);


            if (!locked) {
                setText(149);
                menuEntries[menuEntries.length - 1] = 3;
                resetBuffer(textData[58]);
                appendBytes(textData[11]);
                drawText(builtText, 64, 4, 62, 20, 0);

                drawText(textData[165 + character], 258, 4, 73, 20, 123);

            } else {
                setText(146);
                menuEntries[menuEntries.length - 1] = 65534;
                cursorSprite.paintFrame(screenGraphics, 7, CENTER_X, 84, 0, 0, 0);
                drawText(textData[25], 258, CENTER_X, 62, 17, 114);

                int y = 62 + lastTextHeight(258);
                resetBuffer(null);
                appendNumber(characterThresholds[character], true);
                appendChar(' ');
                appendBytes(textData[20]);
                drawText(builtText, 64, CENTER_X, y, 17, 0);
            }

            drawText(textData[99 + character], 64, CENTER_X, 48, 17, 0);


            resetBuffer(textData[20]);
            appendBytes(textData[11]);
            // Each byte is masked with 255 so a negative byte does not spread its sign into the
            // higher bytes.
            appendNumber(((saveBlock[17] & 255) << 24) | ((saveBlock[18] & 255) << 16) | ((saveBlock[19] & 255) << 8) | (saveBlock[20] & 255), true);
            drawText(builtText, 258, 3, 112, 20, 0);
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }
        clipGridCursor();



        flushOffscreen(0, 8);
        drawGrid(true);
        // The previously focused slot is repainted with palette 1 so its highlight goes away.
        drawPortrait(gridX[focusIndex], gridY[focusIndex], gridScroll + focusIndex, locked);

        if (focusIndex != lastFocus) {
            drawPortrait(gridX[lastFocus], gridY[lastFocus], gridScroll + lastFocus, true);
        }



        int offset = gameMode != 17 ? -11 : 8;
        for (i = 0; i < 3; i++) {
            if (gridMarked[gridScroll + i]) {
                drawCursor(gridX[i] - 12, gridY[i] + offset, i == focusIndex || i == lastFocus);
            }
        }



        // gridScroll is the first of three visible entries. Arrows show while it is above 0 or below 3,
        // so entries 0..5 are reachable and gridMarked needs six.
        drawSelector(gridScroll > 0, gridScroll < 3, CENTER_X, 30, 50, -2, 2);
    }

    private static void drawPortrait(int x, int y, int character, boolean dimmed) {
        portraitSprite.setPalette(dimmed ? 1 : 0);
        portraitSprite.paintFrame(screenGraphics, portraitFrames[character], x, y, 0, 0, 0);
    }
    

    private static void initKartScreen() {
        // -65537 clears bit 16 and 65536 sets it; -131073 and 131072 do the same for bit 17. The
        // low 16 bits hold the entry's id and are left alone. Entry i describes slot i-1, and
        // index 0 and the last two entries are skipped.
        for (int i = 1; i < menuEntries.length - 2; i++) {
            if (!isKartLocked(i - 1)) {
                menuEntries[i] &= -65537;
            } else {
                menuEntries[i] |= 65536;
            }

            // Entries from index 7 onward always get bit 17 set.
            if (i < 7) {
                menuEntries[i] &= -131073;
            } else {
                menuEntries[i] |= 131072;
            }
        }

        menuEntries[menuEntries.length - 1] = 65534;

        // A negative stored choice leaves selectedEntry unchanged.
        if (saveBlock[3] >= 0) {
            selectedEntry = saveBlock[3] + 1;
        }

        initGrid(6, 3, 1, CENTER_X, 30, 34, 27);
        gridMode = false;
    }

    private static void drawKartScreen() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);

        updateGridCursor();

        byte character = saveBlock[2];
        int kart = selectedEntry - 1;
        
        boolean locked = isKartLocked(kart);

        if (fullRepaint) {
            drawBackground(0, 0, 130, 130);
            drawGridSelection(character);



            for (int i = 0; i < 3; i++) {
                drawPortrait(gridX[i], gridY[i], i + gridScroll, (i + gridScroll) != character);
            }

            if (!locked) {
                setText(150);
                menuEntries[menuEntries.length - 1] = 3;

                int labelX = 26;

                // Ratings start 5 pixels right of the widest of the three labels. labelX holds the
                // labels' left edge, 26.
                int width = Math.max(textWidth(textData[60], 64, 0), textWidth(textData[61], 64, 0));
                int rateX = labelX + Math.max(width, textWidth(textData[62], 64, 0)) + 5;

                drawText(textData[60], 64, 26, 53, 20, 0);
                drawRating(kartSpeedRatings[kart], rateX, 52);

                drawText(textData[61], 64, 26, 67, 20, 0);
                drawRating(kartAccelRatings[kart], rateX, 66);

                drawText(textData[62], 64, 26, 81, 20, 0);
                drawRating(gripRatings[kart], rateX, 80);

            } else {
                setText(146);
                menuEntries[menuEntries.length - 1] = 65534;

                cursorSprite.paintFrame(screenGraphics, 7, CENTER_X, 75, 0, 0, 0);
                drawText(textData[25], 258, CENTER_X, 53, 17, 114);

                int y = 53 + lastTextHeight(258);
                resetBuffer(null);
                appendNumber(kartThresholds[kart], true);

                appendChar(' ');
                appendBytes(textData[20]);
                drawText(builtText, 64, CENTER_X, y, 17, 0);
            }



            drawText(textData[59], 513, CENTER_X, 4, 17, 0);



            drawText(textData[105 + kart], 64, 64, 110, 3, 0);



            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }

        drawSelector(true, true, CENTER_X - 1, 107, 40, -2, 17);
        drawFrame(64, 107, 80, 16);
        drawSelector(true, true, CENTER_X - 1, 107, 40, -1, 1);
    }

    private static void drawRating(int rating, int x, int y) {
        for (int i = 0; i < 4; i++) {
            // Each full mark is worth 2, up to four marks. Rating 5 draws frame 5 at x and x+10
            // and frame 4 at x+20 and x+30, then the half mark over x+20.
            if (i < rating >> 1) {
                cursorSprite.paintFrame(screenGraphics, 5, x + i * 10, y, 0, 0, 0);
            } else {
                cursorSprite.paintFrame(screenGraphics, 4, x + i * 10, y, 0, 0, 0);
            }
        }

        // Odd ratings add a half mark after the full ones
        if ((rating & 1) == 1) {
            int halfX = x + (rating >> 1) * 10;
            cursorSprite.paintFrame(screenGraphics, 4, halfX, y, 0, 0, 0);
            cursorSprite.paintFrame(screenGraphics, 6, halfX, y, 0, 0, 0);
        }
    }

    private static boolean initOutlineBuffers() {
        if (outlineX != null) {
            return false;
        }

        outlineX = new int[16][];
        outlineY = new int[16][];
        outlineZ = new int[16][];
        targetCounts = new int[16];
        
        
        return true;
    }

    /**
     * Loads the level in the given phase and turns its points into an outline centred on the
     * origin, scaled to radius 35, with heights taken from the running tangent sums.
     */
    private static void buildOutline(int track, int phase) {
        loadLevel(track, phase, true);

        // Phase 1 goes eight slots higher, so track must be 0..7 to fit the 16 slots.
        int slot = track;
        if (phase == 1) {
            slot = track + 8;
        }

        targetCounts[slot] = targetCount;
        outlineX[slot] = new int[segmentCount];
        outlineY[slot] = new int[segmentCount];
        outlineZ[slot] = new int[segmentCount];

        // These scratch arrays are shared by every slot and only grown, so they always fit the
        // longest outline built so far.
        if (lineX == null || lineX.length < segmentCount) {
            lineX = new int[segmentCount];
            lineY = new int[segmentCount];
            lineScale = new int[segmentCount];
        }

        int minY = 1000;
        int minX = 1000;
        int maxY = -1000;
        int maxX = -1000;
        int minZ = 1000;
        int maxZ = -1000;

        int total = 0;
        for (int i = 0; i < segmentCount; i++) {
            if (trackMapX[i] < minX) {
                minX = trackMapX[i];
            }

            if (trackMapX[i] > maxX) {
                maxX = trackMapX[i];
            }

            if (trackMapY[i] < minY) {
                minY = trackMapY[i];
            }

            if (trackMapY[i] > maxY) {
                maxY = trackMapY[i];
            }
            
            // Adds sin/cos of each angle in 12-bit fixed point. A turn is 2048 steps, so the entry
            // at 512 minus the angle is the sine; the subtraction binds before the mask. An
            // angle of 256 adds 4096 and one of 0 adds 0. No angle may hit a zero cosine entry, or
            // the division fails.
            total += (Resources.cosTable[512 - segmentSlopes[i] & 2047] * UNIT) / Resources.cosTable[segmentSlopes[i] & 2047];

            outlineZ[slot][i] = total;
        }

        // Remove the overall slope so the outline closes on itself
        for (int i = 0; i < segmentCount; i++) {
            // With four points and a total of 1200, point 2 loses 600, and the last point ends at
            // total/segmentCount above the start instead of at the full total.
            outlineZ[slot][i] -= total * i / segmentCount;

            if (outlineZ[slot][i] < minZ) {
                minZ = outlineZ[slot][i];
            }

            if (outlineZ[slot][i] > maxZ) {
                maxZ = outlineZ[slot][i];
            }
        }

        // The shift binds after the addition, so this is the midpoint: minX -10 and maxX 30 give
        // 10.
        int centerX = minX + maxX >> 1;
        int centerY = minY + maxY >> 1;
        int maxDist = 0;

        for (int i = 0; i < segmentCount; i++) {
            int distance = (trackMapX[i] - centerX) * (trackMapX[i] - centerX) + (trackMapY[i] - centerY) * (trackMapY[i] - centerY);
            if (distance > maxDist) {
                maxDist = distance;
            }
        }

        // If sqrt throws, maxDist stays squared and the outline comes out smaller. 143360 is 35 in
        // 12-bit fixed point, so the farthest point lands 35 pixels out: maxDist 70 gives scaleX
        // 2048, and 70*2048>>12 = 35. An outline with every point at the centre leaves maxDist 0,
        // and the division below throws.
        try {
            maxDist = Resources.sqrt(maxDist);
        } catch (Exception e) {
        }

        // Scale the outline to a fixed radius and height range
        int scaleX = 143360 / maxDist;

        int rangeZ = maxZ - minZ;
        // A flat outline would otherwise divide by zero below.
        if (rangeZ == 0) {
            rangeZ = 1;
        }

        int scaleZ;
        // Ranges of 3.0 or more map to heights 0..30, since 122880 is 30 in fixed point; rangeZ
        // 24576 gives scaleZ 5 and a top of 30. Smaller ranges get a third of that scale, so a
        // nearly flat outline rises only to about 10 rather than being stretched.
        if (rangeZ < 12288) {
            scaleZ = 122880 / (rangeZ * 3);
        } else {
            scaleZ = 122880 / rangeZ;
        }

        for (int i = 0; i < segmentCount; i++) {
            outlineX[slot][i] = ((trackMapX[i] - centerX) * scaleX) >> 12;
            outlineY[slot][i] = ((trackMapY[i] - centerY) * scaleX) >> 12;
            outlineZ[slot][i] = ((outlineZ[slot][i] - minZ) * scaleZ) >> 12;
        }
    }

    private static void releaseOutlineBuffers() {
        if (outlineX == null) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            outlineX[i] = null;
            outlineY[i] = null;
            outlineZ[i] = null;
        }

        outlineX = null;
        outlineY = null;
        outlineZ = null;
        lineX = null;
        lineY = null;
        lineScale = null;
        targetCounts = null;
    }

    private static void initTrackScreen() {
        if (isTrackLocked(saveBlock[4])) {
            selectedEntry = saveBlock[4] + 1;
        }

        if (saveBlock[4] >= 0) {
            if (isTrackLocked(saveBlock[4])) {
                saveBlock[4] = 0;
            }
            selectedEntry = saveBlock[4] + 1;
        }

        noTrackUnlocked = isTrackLocked(0);
        transitionAmount = 0;
        trackMarkTimer = 2048;

        if (noTrackUnlocked) {
            menuEntries[menuEntries.length - 1] = 65534;
            menuEntries[menuEntries.length - 2] = 0;
            setText(152);
            selectedEntry = 1;
            return;
        }

        setText(151);
        // flags 17..20 hold a big-endian total. Once it reaches 500000 while flags[23] is 0, the
        // transition starts. animateTrackMap counts it down from 8192 and then sets flags[23] to 1,
        // so it plays only once.
        if (saveBlock[23] == 0 && (((saveBlock[17] & 255) << 24) | ((saveBlock[18] & 255) << 16) | ((saveBlock[19] & 255) << 8) | (saveBlock[20] & 255)) >= 500000) {
            menuEntries[menuEntries.length - 1] = 65534;
            menuEntries[menuEntries.length - 2] = 65534;
            transitionAmount = 8192;
            return;
        }

        menuEntries[menuEntries.length - 1] = 3;
        menuEntries[menuEntries.length - 2] = 0;

    }

    private static void moveTrackCursor() {
        // The level cannot change while the unlock transition is running.
        if (transitionAmount > 0) {
            return;
        }

        // There are four map entries per level. The first negative among keysThisFrame 4, 1, 2, 3
        // picks column 1, 2, 3 or 0; if none is negative nothing moves. A target of -1 or a locked
        // track is ignored.
        int select = (selectedEntry - 1) << 2;
        if (keysThisFrame[4] < 0) {
            select += 1;
        } else if (keysThisFrame[1] < 0) {
            select += 2;
        } else if (keysThisFrame[2] < 0) {
            select += 3;
        } else if (keysThisFrame[3] >= 0) {
            return;
        }

        if (trackNeighbours[select] >= 0 && !isTrackLocked(trackNeighbours[select])) {
            selectedEntry = trackNeighbours[select] + 1;
            fullRepaint = true;
        }
    }


    private static void drawTrackScreen() {
        int track = selectedEntry - 1;

        if (fullRepaint) {
            drawBackground(0, 0, 130, 130);
            drawTrackIcons();



            drawText(textData[63], 513, CENTER_X, 4, 17, 0);

            resetBuffer(textData[26]);
            appendBytes(textData[11]);
            appendNumber(getCompletionPercent(), false);
            appendChar('%');

            drawText(builtText, 258, 127, 113, 24, 0);



            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }

        setClipOffset(screenGraphics, 0, 0, 130, 130);

        animateTrackMap();

        drawText(textData[111 + track], 64, CENTER_X, 17, 17, 0);
    }

    private static void drawTrackIcons() {
        trackMapSprite.setPalette(0);
        trackMapSprite.paintFrame(screenGraphics, saveBlock[23] == 0 ? 0 : 1, CENTER_X, 62, 0, 0, 0);

        drawBand(-1, 14, 95, true);

        for (int i = 0; i < 8; i++) {
            // Slot 7 is shown only once flags[23] is 1.
            if (i == 7 && saveBlock[23] != 1) {
                continue;
            }

            trackMapSprite.setPalette(isTrackLocked(i) ? 3 : 0);
            trackMapSprite.paintFrame(screenGraphics, 2 + i, CENTER_X, 62, 0, 0, 0);
        }

    }

    private static void animateTrackMap() {
        if (transitionAmount > 0) {
            // Progress goes from 0 to 8192 as transitionAmount falls by dtFixed each frame.
            Actor.paintTimedFrame(trackMapSprite, 0, CENTER_X, 62, 8192 - transitionAmount, 2048);
            transitionAmount -= dtFixed;

            if (transitionAmount <= 0) {
                menuEntries[menuEntries.length - 1] = 3;
                menuEntries[menuEntries.length - 2] = 0;
                drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
                resetBlink();
                // Marking it done keeps initTrackScreen from starting it again and lets
                // drawTrackIcons show slot 7.
                saveBlock[23] = 1;

                if (isTrackLocked(7)) {
                    trackMapSprite.setPalette(3);
                    trackMapSprite.paintFrame(screenGraphics, 9, CENTER_X, 62, 0, 0, 0);
                }
            }
        }

        // Active slots are repainted only while blinking or on a full redraw; locked tracks are
        // skipped.
        if (blinkState != 2 || fullRepaint) {
            if (transitionAmount <= 0) {
                for (int i = 0; i < 8; i++) {
                    if (isTrackLocked(i)) {
                        continue;
                    }

                    boolean newModes = hasNewRaceType(i);
                    if (isTrackNew(i)) {
                        if (blinkPhase == 1) {
                            trackMapSprite.setPalette(0);
                        } else if (newModes) {
                            trackMapSprite.setPalette(1);
                        } else {
                            trackMapSprite.setPalette(2);
                        }

                        trackMapSprite.paintFrame(screenGraphics, 2 + i, CENTER_X, 62, 0, 0, 0);
                    }
                }
            }
        }

        trackMapSprite.setPalette(0);

        // trackMarkTimer restarts at 2048 whenever it runs out, so the animation loops.
        if (trackMarkTimer <= 0) {
            trackMarkTimer = 2048;
        }

        Actor.paintTimedFrame(trackMapSprite, 1 + (selectedEntry - 1), CENTER_X, 62, trackMarkTimer, 8192);
        trackMarkTimer -= dtFixed;
    }

    /**
     * Draws the outline in the given slot, spinning about x, y: a flat base ring, then a ring
     * raised by each point's height.
     */
    private static void drawOutline(int slot, int x, int y) {
        int prevX = 0;
        int prevY = 0;

        // The loop below runs j one past the last point and wraps to index 0 to close the ring.
        // The line arrays receive entry j-1, so they need at least count entries.
        int count = outlineX[slot].length;

        // Rotate each point, project it with a simple perspective and draw the base outline
        for (int j = 0; j <= count; j++) {
            int spin = rotation;
            short cosShort = Resources.cosTable[spin & 2047];
            short sinShort = Resources.cosTable[(512 - spin) & 2047];

            int index = j < count ? j : 0;

            int pointX = outlineX[slot][index];
            int pointY = outlineY[slot][index];
            int pointZ = outlineZ[slot][index];

            int unrotatedX = pointX;
            pointX = (pointX * cosShort + pointY * sinShort) >> 12;
            pointY = (-unrotatedX * sinShort + pointY * cosShort) >> 12;

            // Perspective factor in 12-bit fixed point. A point at the centre gets 130*4096/280 =
            // 1901, about 0.46. A point with pointY 75 and pointX 0 gets exactly 4096, and
            // nearer points get more.
            int scale = (((130 + (pointY << 1) + Math.abs(pointX)) << 12) / 280);
            int screenX = (pointX * scale) >> 12;
            int baseY = (pointY * scale >> 12) >> 1;
            int raisedY = baseY - ((pointZ * scale) >> 12) - 3;
            int clampedScale = scale;
            // Only the brightness is clamped to 1.0, which keeps the colour parts below within
            // 0..250; positions use the unclamped scale.
            if (scale > UNIT) {
                clampedScale = UNIT;
            }

            if (j > 0) {
                screenGraphics.setColor(9535315);
                screenGraphics.drawLine(x + prevX, y + prevY, x + screenX, y + baseY);
                // A second line one pixel to the right gives a two-pixel stroke.
                screenGraphics.drawLine(x + prevX + 1, y + prevY, x + screenX + 1, y + baseY);
                lineX[j - 1] = screenX;
                lineY[j - 1] = raisedY;
                lineScale[j - 1] = clampedScale;
            }

            prevX = screenX;
            prevY = baseY;
        }

        // Raised outline, shaded by depth
        for (int j = 0; j < count; j++) {
            int idx0 = j;
            int idx1 = j + 1;
            if (idx1 == count) {
                idx1 = 0;
            }

            int brightness = lineScale[idx1];
            // Red and blue are each 250 times the depth factor and green is zero, so nearer edges
            // are brighter.
            screenGraphics.setColor((250 * brightness >> 12 << 16) + (0 * brightness >> 12 << 8) + (250 * brightness >> 12));
            screenGraphics.drawLine(x + lineX[idx0], y + lineY[idx0], x + lineX[idx1], y + lineY[idx1]);
            screenGraphics.drawLine(x + lineX[idx0] + 1, y + lineY[idx0], x + lineX[idx1] + 1, y + lineY[idx1]);
        }

        // The spin advances a fixed 34 units per call, not per elapsed time: about 60 calls per
        // turn of 2048.
        rotation += 34;
        rotation %= 2048;
    }


    private static void refreshFlags() {
        for (int i = 1; i < menuEntries.length - 2; i++) {
            if (!isTrackLocked(i - 1)) {
                menuEntries[i] &= -65537;
            } else {
                menuEntries[i] |= 65536;
            }

            if (i - 1 < 8) {
                menuEntries[i] &= -131073;
            } else {
                menuEntries[i] |= 131072;
            }
        }
    }

    private static void initRaceTypeScreen() {
        initOutlineBuffers();
        // Both phases are built together, so checking the phase-0 slot builds each group once.
        // initOutlineBuffers keeps existing data when already allocated.
        if (outlineX[saveBlock[4]] == null) {
            buildOutline(saveBlock[4], 0);
            buildOutline(saveBlock[4], 1);
        }

        int limit = 4;
        if (altMode) {
            limit = 2;
        }

        for (int i = 1; i < menuEntries.length - 2; i++) {
            int mode = 0;

            // Ids 119 to 122 in the low 16 bits map to modes 0 to 3; any other id keeps mode 0.
            switch (menuEntries[i] & 65535) {
                case 119: {
                    mode = 0;
                    break;
                }

                case 120: {
                    mode = 1;
                    break;
                }

                case 121: {
                    mode = 2;
                    break;
                }

                case 122: {
                    mode = 3;
                    break;
                }
            }

            if (!isRaceTypeLocked(saveBlock[4], mode)) {
                menuEntries[i] &= -65537;
            } else {
                menuEntries[i] |= 65536;
            }

            // Only the first limit entries keep bit 17 clear: four, or two in altMode. initGrid
            // gets the same limit.
            if (i - 1 < limit) {
                menuEntries[i] &= -131073;
            } else {
                menuEntries[i] |= 131072;
            }
        }

        initGrid(limit, limit, 1, CENTER_X, 29, 30, 0);
        menuEntries[menuEntries.length - 1] = 65534;

        if (!altMode) {
            for (int bit = 0; bit < 4; bit++) {
                if (isRaceTypeNew(saveBlock[4], bit)) {
                    markGridItem(bit);
                }
            }
        }
    }


    private static void drawRaceTypeScreen() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);

        byte track = saveBlock[4];
        updateGridCursor();

        int mode = selectedEntry - 1;
        // unlocked is 1 when the selected mode is unlocked on this track. It selects the details
        // text and the spinning outline.
        int unlocked = !isRaceTypeLocked(saveBlock[4], mode) ? 1 : 0;

        if (fullRepaint) {
            beginOffscreen(0, 1);
            if (fullRepaint) {
                drawBackground(0, 0, 130, 130);
            } else {
                drawBackground(0, 1, 130, 55);
            }
            
            drawGrid(false);



            for (int i = 0; i < gridItemCount; i++) {
                drawModeIcon(gridX[i], gridY[i], i, i != mode);
            }

            drawGridCursors();
            endOffscreen();

            drawBackground(0, 0, 130, 130);
            flushOffscreen(0, 1);



            if (fullRepaint) {
                drawText(textData[64], 513, CENTER_X, 4, 17, 0);


                drawText(textData[111 + track], 64, CENTER_X, 53, 3, -1);

                if (unlocked != 0) {
                    if (altMode) {
                        setText(154);
                        menuEntries[menuEntries.length - 1] = 3;
                    } else {
                        setText(153);
                        menuEntries[menuEntries.length - 1] = 5;
                    }

                    drawText(textData[123 + mode], 258, CENTER_X, 66, 3, 124);
                    resetBuffer(textData[65]);
                    appendBytes(textData[11]);
                    appendRecord(mode, track);
                    drawText(builtText, 258, CENTER_X, 113, 17, 0);
                } else {
                    setText(146);
                    menuEntries[menuEntries.length - 1] = 65534;

                    cursorSprite.paintFrame(screenGraphics, 7, CENTER_X, 75, 0, 0, 0);
                    drawText(textData[25], 258, CENTER_X, 98, 17, 114);

                    int y = 98 + lastTextHeight(258);
                    resetBuffer(null);
                    appendNumber(trackThresholds[track][mode + 1], true);

                    appendChar(' ');
                    appendBytes(textData[20]);
                    drawText(builtText, 64, CENTER_X, y, 17, 114);
                }

                drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
            }
        }

        clipGridCursor();



        flushOffscreen(0, 1);
        drawGrid(true);
        drawModeIcon(gridX[focusIndex], gridY[focusIndex], focusIndex, false);

        if (focusIndex != lastFocus) {
            drawModeIcon(gridX[lastFocus], gridY[lastFocus], lastFocus, true);
            fullRepaint = true;
        }

        drawGridCursors();

        if (unlocked != 0) {
            // The outline is clipped to a 70 by 40 box centred on 65, 91, where it is drawn.
            setClipOffset(screenGraphics, 30, 71, 70, 40);
            drawBackground(30, 71, 70, 40);

            int outline = track;
            // Level index 1 shows the phase-1 outline, stored eight slots higher.
            if (mode == 1) {
                outline += 8;
            }

            drawOutline(outline, CENTER_X, 91);
        }
    }

    private static void drawModeIcon(int x, int y, int mode, boolean dimmed) {
        byte track = saveBlock[4];
        // A locked mode shows frame 4 in palette 1 whatever the mode. Otherwise the mode's own
        // frame is drawn, with frame 7 overlaid 12 pixels down and right when its best rank is
        // 0.
        if (isRaceTypeLocked(track, mode)) {
            menuSpriteModes.setPalette(1);
            menuSpriteModes.paintFrame(screenGraphics, 4, x, y, 0, 0, 0);
        } else {
            if (dimmed) {
                menuSpriteModes.setPalette(1);
            } else {
                menuSpriteModes.setPalette(0);
            }

            menuSpriteModes.paintFrame(screenGraphics, mode, x, y, 0, 0, 0);
            if (getBestRank(track, mode) == 0) {
                menuSpriteModes.setPalette(0);
                menuSpriteModes.paintFrame(screenGraphics, 7, x + 12, y + 12, 0, 0, 0);
            }
        }
    }

    /**
     * Appends the status value for mode to the text buffer; mode 4 first resolves to 0 or 1.
     */
    private static void appendRecord(int mode, int track) {
        // Mode 4 shows whichever of the two stored values is smaller
        if (mode == 4) {
            int first = ((saveBlock[BEST_TIMES_OFFSET + track * 4] & 255) << 24) | ((saveBlock[BEST_TIMES_OFFSET + track * 4 + 1] & 255) << 16) | ((saveBlock[BEST_TIMES_OFFSET + track * 4 + 2] & 255) << 8) | (saveBlock[BEST_TIMES_OFFSET + track * 4 + 3] & 255);
            int second = ((saveBlock[90 + track * 4] & 255) << 24) | ((saveBlock[90 + track * 4 + 1] & 255) << 16) | ((saveBlock[90 + track * 4 + 2] & 255) << 8) | (saveBlock[90 + track * 4 + 3] & 255);
            // A non-positive time counts as unset and becomes the other value plus one, so a set
            // value wins. If both are 0, first becomes 1 and second 2, mode 0 is picked, and the
            // line shows textData[66].
            if (first <= 0) {
                first = second + 1;
            }

            if (second <= 0) {
                second = first + 1;
            }

            if (first < second) {
                mode = 0;
            } else {
                mode = 1;
            }
        }

        switch (mode) {
        case 0:
        case 1:
        case 2: {
            // Each table holds one big-endian int per track, four bytes apart: track 2 in mode 1
            // reads flags 98..101.
            int tableOffset = mode == 0 ? BEST_TIMES_OFFSET : mode == 1 ? 90 : 154;
            
            int time = ((saveBlock[tableOffset + track * 4] & 255) << 24)
                    | ((saveBlock[tableOffset + track * 4 + 1] & 255) << 16)
                    | ((saveBlock[tableOffset + track * 4 + 2] & 255) << 8)
                    | (saveBlock[tableOffset + track * 4 + 3] & 255);
            
            if (time > 0) {
                appendTime(time, true);
            } else {
                appendBytes(textData[66]);
            }
            break;
        }
        case 3: {
            // The denominator is the track's phase-0 point count, so buildOutline must already
            // have run for this track.
            byte count = saveBlock[122 + track];
            if (count > 0) {
                appendNumber(count, false);
                appendChar('/');
                appendNumber(targetCounts[track], true);
                appendChar(' ');
                appendBytes(textData[20]);
            } else {
                appendBytes(textData[66]);
            }
            break;
        }
        }
    }

    private static void drawAltModeScreen() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        updateGridCursor();
        byte track = saveBlock[4];
        byte mode = saveBlock[5];
        if (fullRepaint) {
            drawBackground(0, 0, 130, 130);
            drawText(textData[67], 513, CENTER_X, 4, 17, 0);
            drawText(textData[menuEntries[selectedEntry] & 0xffff], 513, CENTER_X, 25, 3, 0);
            drawText(textData[111 + track], 64, CENTER_X, 46, 3, -1);
            drawText(textData[123 + mode], 258, CENTER_X, 63, 3, 120);
            resetBuffer(textData[65]);
            appendBytes(textData[11]);
            appendRecord(mode, track);
            drawText(builtText, 258, CENTER_X, 113, 17, 0);
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }

        drawSelector(true, true, CENTER_X, 22, 30, -2, 2);
        setClipOffset(screenGraphics, 30, 71, 70, 40);
        drawBackground(30, 71, 70, 40);
        // Mode 1 uses the wheel frames from 8 upward.
        drawOutline(mode == 1 ? (8 + track) : track, CENTER_X, 91);
    }

    private static void initResultsScreen() {
        unlockPageShown = false;
        effectsOn = false;
    }

    private static void drawResultPanel() {
        // Particles animate only when effects are on while the help page is shown. That forces a
        // full redraw each frame.
        int particlesOn = effectsOn && unlockPageShown ? 1 : 0;
        boolean redraw = fullRepaint || particlesOn != 0;
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (redraw) {
            drawBackground(0, 0, 130, 130);
        }
        if (!unlockPageShown && fullRepaint) {
            drawText(textData[75], 513, CENTER_X, 4, 17, 0);
            resetBuffer(textData[78]);
            appendBytes(textData[11]);
            drawText(builtText, 64, 3, 25, 20, 0);
            int frame = 0 + raceResults[0];
            // frame is the rank and indexes rankFrameWidths (0..4). The sprite is right-aligned to x =
            // 127 by its per-frame width.
            rankSprite.paintFrame(screenGraphics, frame, 127 - rankFrameWidths[frame], 25, 0, 0, 0);
            resetBuffer((byte[])null);
            int labelIndex = 0;
            switch (saveBlock[5]) {
                case 0:
                case 1:
                case 2:
                    appendTime(raceResults[5], true);
                    labelIndex = 21;
                    break;
                case 3:
                    appendNumber(raceResults[16], true);
                    labelIndex = 20;
                    break;
            }

            drawText(builtText, 258, 127, 45, 24, 0);
            resetBuffer(textData[labelIndex]);
            appendBytes(textData[11]);
            drawText(builtText, 64, 3, 45, 20, 0);
            if (oldRank != 5) {
                resetBuffer(textData[80]);
                appendBytes(textData[11]);
                appendNumber(rankBonus, true);
                appendBytes(textData[20]);
                drawText(builtText, 258, 127, 60, 24, 0);
                // A worse rank than the one held is the only case where a previous bonus was paid
                // out, so that bonus is struck through.
                if (oldRank > newRank) {
                    // strike through the previous bonus
                    int width = lastTextWidth(258);
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(127 - width - 2, 62, 129, 62);
                }
            }

            resetBuffer(textData[79]);
            appendBytes(textData[11]);

            drawText(builtText, 64, 3, 70, 20, 0);
            resetBuffer((byte[])null);
            // rankReward already has rankBonus taken off, so adding it back shows the full value of
            // the new rank. A zero cost stays shown as 0.
            appendNumber(rankReward == 0 ? 0 : rankReward + rankBonus, true);
            appendChar(' ');
            appendBytes(textData[20]);
            drawText(builtText, 258, 127, 70, 24, 0);
            if (redraw) {
                drawFooter();
            }
        } else if (unlockPageShown) {
            if (particlesOn != 0) {
                updateParticles(dtFixed);
                drawParticles();
            }

            if (redraw) {
                drawText(textData[76], 513, CENTER_X, 4, 17, 0);
            }

            // Heights are summed in a different order from drawing, but the sum is the same. The
            // sum centres the block in 120 pixels. Example: a total of 40 starts at y = 40, since
            // subtraction binds before the shift.
            int spacing = 0;
            int totalHeight = 0;
            if (newTrack != -1) {
                totalHeight += textHeight(textData[82], 64, 92);
            }

            if (newRaceType != -1) {
                totalHeight += textHeight(textData[84], 64, 92);
            }

            if (newCharacter != -1) {
                totalHeight += textHeight(textData[85], 64, 92);
            }

            if (newKart != -1) {
                totalHeight += textHeight(textData[83], 64, 92);
            }

            if (newCup != -1) {
                totalHeight += textHeight(textData[86], 64, 92);
            }

            totalHeight += spacing;
            int y = 120 - totalHeight >> 1;
            if (newCharacter != -1) {
                y = drawUnlockNotice(redraw, 85, y, 92);
            }

            if (newTrack != -1) {
                y = drawUnlockNotice(redraw, 82, y, 92);
            }

            if (newKart != -1) {
                y = drawUnlockNotice(redraw, 83, y, 92);
            }

            if (newRaceType != -1) {
                y = drawUnlockNotice(redraw, 84, y, 92);
            }

            if (newCup != -1) {
                drawUnlockNotice(redraw, 86, y, 92);
            }
        }

        if (redraw) {
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }

    }

    private static void drawFooter() {
        if (!unlockPageShown) {
            drawBand(9095161, 82, 35, true);
            drawText(textData[77], 64, CENTER_X, 88, 17, 0);
        } else {
            drawBand(9095161, 95, 22, true);
        }
        resetBuffer(textData[20]);
        appendBytes(textData[11]);
        appendNumber((saveBlock[17] & 255) << 24 | (saveBlock[18] & 255) << 16 | (saveBlock[19] & 255) << 8 | saveBlock[20] & 255, true);
        drawText(builtText, 258, CENTER_X, 100, 17, 0);
        resetBuffer(textData[26]);
        appendBytes(textData[11]);
        appendNumber(getCompletionPercent(), false);
        appendChar('%');
        drawText(builtText, 258, CENTER_X, 110, 17, 0);
    }

    /**
     * Drawing advances by the font line height. Otherwise the wrapped text height is measured. The
     * y below the line is returned.
     */
    private static int drawUnlockNotice(boolean redraw, int textId, int y, int width) {
        int height = 0;
        drawCursor(4, y, true);
        if (redraw) {
            drawText(textData[textId], 64, 32, y, 20, width);
            height += lastTextHeight(64);
        } else {
            height += textHeight(textData[textId], 64, width);
        }
        return y + height;
    }

    private static void scoreRace() {
        newRank = 5;
        oldRank = 5;
        rankReward = 0;
        rankBonus = 0;
        switch (saveBlock[5]) {
            case 0:
            case 1:
            case 2:
                newRank = raceResults[0];
                int base = 0;
                switch (saveBlock[5]) {
                    case 0:
                        base = 270;
                        break;
                    case 1:
                        base = 278;
                        break;
                    case 2:
                        base = 286;
                }

                // Ranks are one byte per selection, with an eight-byte block per mode starting at
                // 270, 278 or 286. A lower number is better, so only an improvement is stored.
                int index = base + saveBlock[4];
                oldRank = saveBlock[index];
                if (newRank < oldRank) {
                    saveBlock[index] = (byte) newRank;
                }

                switch (saveBlock[5]) {
                    case 0:
                        index = BEST_TIMES_OFFSET;
                        break;
                    case 1:
                        index = 90;
                        break;
                    case 2:
                        index = 154;
                }

                // best time stored as a big-endian int; keep the lower one
                int timeIndex = index + saveBlock[4] * 4;
                // A stored value of zero or below counts as no record yet, so the first finished
                // run always writes its time even though it is not lower.
                if (raceResults[5] <((saveBlock[timeIndex] & 255) << 24 | (saveBlock[timeIndex + 1] & 255) << 16 | (saveBlock[timeIndex + 2] & 255) << 8 | saveBlock[timeIndex + 3] & 255) ||((saveBlock[timeIndex] & 255) << 24 | (saveBlock[timeIndex + 1] & 255) << 16 | (saveBlock[timeIndex + 2] & 255) << 8 | saveBlock[timeIndex + 3] & 255) <= 0) {
                    saveBlock[timeIndex] = (byte) (raceResults[5] >>> 24);
                    saveBlock[timeIndex + 1] = (byte) (raceResults[5] >>> 16);
                    saveBlock[timeIndex + 2] = (byte) (raceResults[5] >>> 8);
                    saveBlock[timeIndex + 3] = (byte) (raceResults[5] & 255);
                }
                break;
            case 3:
                // Mode 3: a strictly higher raceResults[16] wins, and a tie wins only when
                // raceResults[0] is 0. Any other result is rank 4.
                if (raceResults[16] > raceResults[17] || raceResults[16] == raceResults[17] && raceResults[0] == 0) {
                    newRank = 0;
                } else {
                    newRank = 4;
                }

                int rankIndex = 294 + saveBlock[4];
                oldRank = saveBlock[rankIndex];
                if (newRank < oldRank) {
                    saveBlock[rankIndex] = (byte) newRank;
                }

                int bestIndex = 122 + saveBlock[4];
                // The comparison is against a signed byte, and the stored value is truncated to a
                // byte.
                if (raceResults[16] > saveBlock[bestIndex]) {
                    saveBlock[bestIndex] = (byte) raceResults[16];
                }
        }

        // The reward is the value of the rank just earned. If a rank was already held (not 5),
        // only an improvement pays, and then only the difference. Example with difficulty 0 (rate
        // 11/10): earning rank 0 over a previous rank 2 pays 77000 - 33000 = 44000.
        rankReward = rewardForRank(newRank);
        if (oldRank != 5) {
            rankBonus = rewardForRank(oldRank);
            if (oldRank > newRank) {
                rankReward -= rankBonus;
            } else {
                rankReward = 0;
            }
        }

        // The running total lives big-endian in flags[17..20] and is shown by drawFooter. Int
        // addition wraps on overflow.
        int total = ((saveBlock[17] & 255) << 24 | (saveBlock[18] & 255) << 16 | (saveBlock[19] & 255) << 8 | saveBlock[20] & 255) + rankReward;
        saveBlock[17] = (byte) (total >>> 24);
        saveBlock[18] = (byte) (total >>> 16);
        saveBlock[19] = (byte) (total >>> 8);
        saveBlock[20] = (byte) (total & 255);
        unlockTracks();
        unlockRaceTypes();
        unlockCharacters();
        unlockKarts();
        unlockCups();
    }

    private static int rewardForRank(int rank) {
        // Rank 5 means unranked and is worth nothing.
        if (rank == 5) {
            return 0;
        } else {
            byte difficulty;
            if ((difficulty = saveBlock[0]) == 3) {
                difficulty = 1;
            }

            // Each difficulty owns a rate/divisor pair in rewardRates; 3 shares 1's pair (1/1).
            // Example: rank 2 for difficulty 2 costs 30000 * 9 / 10 = 27000.
            int pair = difficulty * 2;
            int rate = rewardRates[pair];
            int divisor = rewardRates[pair + 1];
            return rankRewards[rank] * rate / divisor;
        }
    }

    private static void initFinalResult() {
        if (altMode) {
            finalRank = raceResults[0];
            menuEntries[menuEntries.length - 1] = 97;
        } else {
            finalRank = cupPositions[0];
            menuEntries[menuEntries.length - 1] = 93;
            effectsOn = false;
        }
    }

    private static void drawFinalResult() {
        byte cup = saveBlock[6];
        if (fullRepaint) {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            drawBackground(0, 0, 130, 130);
            int labelIndex = altMode ? 111 + saveBlock[4] : 127 + cup;
            drawText(textData[labelIndex], 513, CENTER_X, 4, 17, 0);
            if (altMode) {
                rankSprite.paintFrame(screenGraphics, 0 + finalRank, 29, 42, 0, 0, 0);
                drawCupIcon(101, 51, 2 - finalRank, false);
                resetBuffer(textData[95]);
                appendChar(' ');
                appendTime(raceResults[10], true);
                drawText(builtText, 64, CENTER_X, 21, 3, 124);
            } else {
                rankSprite.paintFrame(screenGraphics, 0 + finalRank, 50, 42, 0, 0, 0);
                resetBuffer(textData[96]);
                appendChar(' ');
                appendNumber(saveBlock[cupPointsIndex(cup, 0)], false);
                appendChar(' ');
                appendBytes(textData[89]);
                drawText(builtText, 513, CENTER_X, 21, 3, 124);
            }

            drawBand(5878265, 85, 30, true);
            drawText(textData[76], 513, CENTER_X, 102, 3, 0);
            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }
    }

    private static void initCupScreen() {
        columnOffset = 0;
        // Entries 1..length-3 map to slots 0.., and the last two entries are the soft keys. Bit 16
        // is set while the cup is locked. Bit 17 is set for entries from 4 on.
        for (int i = 1; i < menuEntries.length - 2; ++i) {
            if (!isCupLocked(i - 1)) {
                menuEntries[i] = menuEntries[i] & -65537;
            } else {
                menuEntries[i] = menuEntries[i] | 1 << 16;
            }

            if (i < 4) {
                menuEntries[i] = menuEntries[i] & -131073;
            } else {
                menuEntries[i] = menuEntries[i] | 2 << 16;
            }
        }

        if (saveBlock[6] >= 0) {
            // A negative cup leaves selectedEntry unchanged.
            selectedEntry = saveBlock[6] + 1;
        }

        initGrid(3, 3, 1, CENTER_X, 30, 42, 0);

        for (int i = 0; i < 3; ++i) {
            if (isCupNew(i)) {
                markGridItem(i);
            }
        }

    }

    private static void drawCupScreen() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        updateGridCursor();
        int cup;
        boolean locked = isCupLocked(cup = selectedEntry - 1);
        if (fullRepaint) {
            beginOffscreen(0 , 0);
            drawBackground(0, 0, 130, 130);
            drawGrid(false);
            for (int i = 0; i < 3; ++i) {
                drawCupIcon(gridX[i], gridY[i] + 6, i, i != cup || locked);
            }
            drawGridCursors();
            endOffscreen();
            drawBackground(0, 0, 130, 130);
            flushOffscreen(0, 0);
            drawText(textData[87], 513, CENTER_X, 4, 17, 0);
            drawText(textData[127 + cup], 64, CENTER_X, 45, 17, 0);
            int y;
            if (!locked) {
                setText(156);
                menuEntries[menuEntries.length - 1] = 3;
                y = 73;
                // Each cupRaces row holds four (track, mode) pairs and two are shown at a time, so
                // columnOffset is 0 or 2 here.
                for (int column = columnOffset; column < columnOffset + 2; ++column) {
                    byte track = cupRaces[cup][column * 2];
                    byte mode = cupRaces[cup][column * 2 + 1];
                    drawText(textData[111 + track], 258, CENTER_X, y, 17, 0);
                    y += lastTextHeight(258);
                    drawText(textData[119 + mode], 258, CENTER_X, y, 17, 0);
                    y += lastTextHeight(258);
                }
            } else {
                setText(146);
                menuEntries[menuEntries.length - 1] = 65534;
                cursorSprite.paintFrame(screenGraphics, 7, CENTER_X, 73, 0, 0, 0);
                drawText(textData[25], 258, CENTER_X, 99, 17, 0);
                y = 99 + lastTextHeight(258);
                resetBuffer((byte[])null);
                appendNumber(cupThresholds[cup], true);
                appendChar(' ');
                appendBytes(textData[20]);
                drawText(builtText, 64, CENTER_X, y, 17, 0);
            }

            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }

        if (!locked) {
            boolean hasPrev;
            drawSelector(hasPrev = columnOffset > 0, !hasPrev, CENTER_X, 88, 20, -2, 19);
            drawSelector(hasPrev, !hasPrev, CENTER_X, 88, 20, -1, 3);
        }

        clipGridCursor();
        flushOffscreen(0, 0);
        drawGrid(true);
        drawCupIcon(gridX[focusIndex], gridY[focusIndex] + 6, focusIndex, locked);
        // When focus moves, the previously focused cup is redrawn with the dimmed palettes.
        if (focusIndex != lastFocus) {
            drawCupIcon(gridX[lastFocus], gridY[lastFocus] + 6, lastFocus, true);
        }

        drawGridCursors();
    }

    private static void drawCupIcon(int x, int y, int cup, boolean dimmed) {
        // Locked slots use layer frame 3 and overlay frame 1; unlocked ones use the slot index and
        // overlay frame 0.
        if (dimmed) {
            cupBackSprite.setPalette(3);
            frameSpriteCup.setPalette(1);
        } else {
            cupBackSprite.setPalette(cup);
            frameSpriteCup.setPalette(0);
        }

        cupBackSprite.paintFrame(screenGraphics, 0, x, y, 0, 0, 0);
        frameSpriteCup.paintFrame(screenGraphics, cup, x, y, 0, 0, 0);
    }

    private static void initStandings() {
        menuEntries[menuEntries.length - 1] = 7;
        menuEntries[menuEntries.length - 2] = 65534;
        effectsOn = false;
        // After the four races of this cup (half the eight-byte cupRaces row), text 76 is shown
        // in place of 158.
        if (saveBlock[186 + saveBlock[6]] >= cupRaces[saveBlock[6]].length / 2) {
            setText(76);
        } else {
            setText(158);
        }

        revealTime = 3500;
        revealedRows = -1;
        computeRanks(saveBlock[6]);
        resetBuffer(textData[89]);
        appendChar(' ');
        appendNumber(99, false);
        // The width of the label plus "99" is measured so the point column is right-aligned at x =
        // 124.
        scoreX = 124 - textWidth(builtText, 513, 0);
    }

    private static void drawStandings() {
        byte cup = saveBlock[6];
        int step;
        if (revealTime >= 0) {
            // The countdown is five 700 ms phases. Landing exactly on a multiple of 700 advances
            // revealedRows and steps one below it. A frame never skips past a multiple, so every
            // row is revealed. Example: 3500 goes to 3499 and row 0 starts; at 0 it drops to -1
            // with revealedRows at 5.
            if ((step = revealTime % 700) == 0) {
                --revealTime;
                ++revealedRows;
            } else if (step <= dt) {
                revealTime -= step;
            } else {
                revealTime -= dt;
            }
        }

        // Runs once: the extra decrement moves the countdown to -2, so the soft keys and the full
        // redraw are set only one time.
        if (revealTime == -1) {
            menuEntries[menuEntries.length - 2] = 0;
            if (saveBlock[186 + saveBlock[6]] >= cupRaces[saveBlock[6]].length / 2) {
                menuEntries[menuEntries.length - 1] = 93;
            } else {
                menuEntries[menuEntries.length - 1] = 92;
            }
            fullRepaint = true;
            --revealTime;
        }

        // With effects on, every frame after the countdown repaints the whole screen so the
        // particles can move.
        int particlesOn = effectsOn && revealTime < 0 ? 1 : 0;
        if (fullRepaint || particlesOn != 0) {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            drawBackground(0, 0, 130, 130);
            if (particlesOn != 0) {
                updateParticles(dtFixed);
                drawParticles();
            }

            drawText(textData[127 + cup], 513, CENTER_X, 4, 17, 0);
            drawText(textData[88], 64, CENTER_X, 18, 17, 0);

            int row;
            // Rows already past their phase are drawn in place; the row still sliding is drawn
            // below.
            for (row = 0; row <= 4; ++row) {
                if (row < revealedRows) {
                    drawRankRow(row, 0, false);
                }
            }

            drawSoftKeys(menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1], 0, 130, 130, 258);
        }

        if (revealTime >= 0) {
            // current row slides in from the left
            int offset = -(130 * (revealTime % 700)) / 700;
            drawRankRow(revealedRows, offset, true);
        }

    }

    private static void drawRankRow(int row, int offsetX, boolean redraw) {
        byte cup = saveBlock[6];
        int entry = standingsOrder[row];
        int rowY = 40 + row * 18;
        int highlightX = 2 + offsetX;
        if (redraw) {
            drawBackground(0, rowY - 9, 130, 18);
            setClipOffset(screenGraphics, 0, 0, 130, 130);
        }

        if (entry == 0) {
            screenGraphics.setColor(9095161);
            fillClipped(screenGraphics, highlightX, rowY - 9, 126, 18);
        }

        resetBuffer((byte[])null);
        appendNumber(row + 1, false);
        drawText(builtText, 513, 6 + offsetX, rowY, 6, 0);
        drawPortrait(26 + offsetX, rowY, entryCharacter(entry), false);
        resetBuffer((byte[])null);
        appendTime((saveBlock[cupTimeIndex(cup, entry)] & 255) << 24 | (saveBlock[cupTimeIndex(cup, entry) + 1] & 255) << 16 | (saveBlock[cupTimeIndex(cup, entry) + 2] & 255) << 8 | saveBlock[cupTimeIndex(cup, entry) + 3] & 255, true);
        drawText(builtText, 64, 38 + offsetX, rowY, 6, 0);
        int font = entry == 0 ? 513 : 512;
        resetBuffer((byte[])null);
        appendNumber(saveBlock[cupPointsIndex(cup, entry)], false);
        appendChar(' ');
        appendBytes(textData[89]);
        drawText(builtText, font, 126 + offsetX, rowY, 10, 0);
    }

    private static int entryCharacter(int entry) {
        return (saveBlock[189 + saveBlock[6]] + entry) % 6;
    }

    private static int cupPointsIndex(int cup, int entry) {
        // Five one-byte values per cup: cup 0 uses 195..199, cup 2 uses 205..209.
        return 195 + cup * 5 + entry;
    }

    private static int cupTimeIndex(int cup, int entry) {
        // Four-byte big-endian totals, five per cup (20 bytes). Example: cup 1, entry 2
        // starts at 210 + 20 + 8 = 238. The whole block ends at 269, just below the rank bytes at
        // 270.
        return 210 + 4 * cup * 5 + entry * 4;
    }

    private static void computeRanks(int cup) {
        for (int entry = 0; entry <= 4; ++entry) {
            byte points = saveBlock[cupPointsIndex(cup, entry)];
            int time = (saveBlock[cupTimeIndex(cup, entry)] & 255) << 24 | (saveBlock[cupTimeIndex(cup, entry) + 1] & 255) << 16 | (saveBlock[cupTimeIndex(cup, entry) + 2] & 255) << 8 | saveBlock[cupTimeIndex(cup, entry) + 3] & 255;
            // An entry's position is the count of entries ahead of it. More points is better. With
            // equal points, the lower accumulated time is better, and a full tie goes to the lower
            // index. The order is strict, so positions 0..4 are a permutation and standingsOrder is
            // completely filled.
            int better = 0;
            for (int other = 0; other <= 4; ++other) {
                if (other != entry) {
                    byte otherPoints = saveBlock[cupPointsIndex(cup, other)];
                    int otherTime = (saveBlock[cupTimeIndex(cup, other)] & 255) << 24 | (saveBlock[cupTimeIndex(cup, other) + 1] & 255) << 16 | (saveBlock[cupTimeIndex(cup, other) + 2] & 255) << 8 | saveBlock[cupTimeIndex(cup, other) + 3] & 255;
                    if (otherPoints > points) {
                        ++better;
                    } else if (otherPoints == points) {
                        if (time > otherTime) {
                            ++better;
                        } else if (time == otherTime && other < entry) {
                            ++better;
                        }
                    }
                }
            }

            // cupPositions maps entry to position; standingsOrder maps position back to entry.
            cupPositions[entry] = better;
            standingsOrder[better] = entry;
        }

    }

    private static void addRaceToCup() {
        byte cup;
        computeRanks(cup = saveBlock[6]);
        int total;
        byte points;
        int time;
        // Entry 0 takes its result from raceResults[0] and [5], entries 1..4 from raceResults[i]
        // and [5 + i]. Rank 0 adds 10 points and rank 5 adds none. The point byte is signed and
        // wraps past 127.
        points = cupPointsByRank[raceResults[0]];
        time = raceResults[5];
        int offset = cupPointsIndex(cup, 0);
        saveBlock[offset] += points;
        offset = cupTimeIndex(cup, 0);
        total = time + ((saveBlock[offset] & 255) << 24 | (saveBlock[offset + 1] & 255) << 16 | (saveBlock[offset + 2] & 255) << 8 | saveBlock[offset + 3] & 255);
        saveBlock[offset] = (byte) (total >>> 24);
        saveBlock[offset + 1] = (byte) (total >>> 16);
        saveBlock[offset + 2] = (byte) (total >>> 8);
        saveBlock[offset + 3] = (byte) (total & 255);
        for (int i = 1; i <= 4; i++) {
            points = cupPointsByRank[raceResults[0 + i]];
            int entryOffset = cupPointsIndex(cup, i);
            saveBlock[entryOffset] += points;
            time = raceResults[5 + i];
            entryOffset = cupTimeIndex(cup, i);
            total = time + ((saveBlock[entryOffset] & 255) << 24 | (saveBlock[entryOffset + 1] & 255) << 16 | (saveBlock[entryOffset + 2] & 255) << 8 | saveBlock[entryOffset + 3] & 255);
            saveBlock[entryOffset] = (byte) (total >>> 24);
            saveBlock[entryOffset + 1] = (byte) (total >>> 16);
            saveBlock[entryOffset + 2] = (byte) (total >>> 8);
            saveBlock[entryOffset + 3] = (byte) (total & 255);
        }

        // The round counter is bumped before the ranks are recomputed. initStandings and drawStandings
        // compare it against four rounds (half a cupRaces row).
        ++saveBlock[186 + cup];
        computeRanks(cup);
    }

    private static void clearCup(int cup) {
        saveBlock[186 + cup] = 0;
        // Resets the cup's races, points and times. Its cycle byte is set to -1.
        saveBlock[189 + cup] = -1;
        for (int entry = 0; entry <= 4; ++entry) {
            saveBlock[cupPointsIndex(cup, entry)] = 0;
            saveBlock[cupTimeIndex(cup, entry)] = 0;
            saveBlock[cupTimeIndex(cup, entry) + 1] = 0;
            saveBlock[cupTimeIndex(cup, entry) + 2] = 0;
            saveBlock[cupTimeIndex(cup, entry) + 3] = 0;
        }

    }

    private static void drawProgressBar(int total, int y) {
        screenGraphics.setColor(1849166);
        fillClipped(screenGraphics, -1, y, 132, 16);
        // The fill width is loaderStep * 132 / total, so total must be non-zero whenever loaderStep is
        // positive. Example: 3 of 4 fills 99 pixels. The bar spans -1..131, so a full bar covers
        // the whole 130-pixel screen.
        if (loaderStep > 0) {
            screenGraphics.setColor(5878265);
            fillClipped(screenGraphics, -1, y, loaderStep * 132 / total, 16);
        }

        screenGraphics.setColor(9095161);
        drawFrame(screenGraphics, -1, y, 132, 16);
    }

    private static void drawLoadingScreen(int total) {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (fullRepaint) {
            screenGraphics.setColor(16314528);
            fillClipped(screenGraphics, 0, 0, 130, 130);
            if (state == 3 && helpTexts != null && loaderStep >= 1) {
                drawHelpPage(loaderTipPage, true);
            }

            // While justResumed is set, the screen keeps repainting. Otherwise, after the second
            // step, repainting stops unless dirty is set.
            if (justResumed) {
                fullRepaint = true;
            } else if (loaderStep > 1 && !dirty) {
                fullRepaint = false;
            }
        }

        // In state 6 the bar and its caption sit 6 pixels higher.
        drawProgressBar(total, 113 - (state != 6 ? 0 : 6));
        if (loadingText != null && state != 1) {
            drawText(loadingText, 64, CENTER_X, 118 - (state != 6 ? 0 : 6), 17, 0);
        }
    }

    /**
     * Does one slice of menu loading per stage, then collects garbage and pauses 100 ms, so the
     * work spreads across calls. Stages must run in order from 0, because stages 5 and 12 to 26
     * use sprites created in stages 2 and 7 to 11. Returns false once stage passes 27.
     */
    private static boolean runLoadStep(int stage) throws Exception {
        switch (stage) {
            case 0:
                dirty = false;
                if (fromRace) {
                    releaseLevel();
                    // a race left during a screen shake would leave the menus translated
                    resetShake();
                }
                break;
            case 1:
                if (pixelBuffer == null) {
                    // Allocated only when absent and shared with Sprite, so repeated loads reuse
                    // the same buffer.
                    pixelBuffer = new int[4900];
                    Sprite.data = pixelBuffer;
                }
                if (fromRace) {
                    loadPack(0);
                }
                break;
            case 2:
                if (backgroundSprite == null) {
                    Resources.openPack(3);
                    backgroundSprite = new Sprite();
                    backgroundSprite.load(Resources.loadEntry(0), 0);
                    previewSprite = new Sprite();
                    previewSprite.load(Resources.loadEntry(1), 0);
                    Resources.closePack();
                }
                break;
            case 3:
                Resources.openPack(17);
                Resources.loadSound(0);
                Resources.closePack();
                break;
            case 4:
                if (fromMoreGames) {
                    // 513 requests set 0 of layer 1, and 258 requests set 0 of layer 2. 576
                    // requests sets 0 and 1 of layer 0.
                    addLayerFlag(513);
                }
                addLayerFlag(258);
                addLayerFlag(576);
                loadLayers();
                break;
            case 5:
                if (backgroundSprite.isReady()) {
                    if (fromRace || fromMoreGames) {
                        backgroundSprite.cacheFrames(0, 1);
                        backgroundSprite.dropOtherPalettes();
                    } else {
                        backgroundSprite.cacheFrames(0, 0);
                    }
                }
                if (previewSprite.isReady()) {
                    previewSprite.prepare(0, false);
                }
                break;
            case 6:
                loadRacerStats();
                initGrid(0, 0, 0, 0, 0, 0, 0);
                break;
            case 7:
                Resources.openPack(4);
                if (cursorSprite == null) {
                    cursorSprite = new Sprite();
                    cursorSprite.load(Resources.loadEntry(0), 0);
                }
                if (frameSprite == null) {
                    frameSprite = new Sprite();
                    frameSprite.load(Resources.loadEntry(1), 0);
                }
                if (selectorSprite == null) {
                    selectorSprite = new Sprite();
                    selectorSprite.load(Resources.loadEntry(2), 0);
                }
                Resources.closePack();
                break;
            case 8:
                Resources.openPack(5);
                if (portraitSprite == null) {
                    portraitSprite = new Sprite();
                    portraitSprite.load(Resources.loadEntry(2), 0);
                }
                if (rankSprite == null) {
                    rankSprite = new Sprite();
                    rankSprite.load(Resources.loadEntry(1), 0);
                }
                if (widgetSprite == null) {
                    widgetSprite = new Sprite();
                    widgetSprite.load(Resources.loadEntry(0), 0);
                }
                Resources.closePack();
                break;
            case 9:
                Resources.openPack(7);
                if (trackMapSprite == null) {
                    trackMapSprite = new Sprite();
                    trackMapSprite.load(Resources.loadEntry(1), 0);
                }
                if (menuSpriteModes == null) {
                    menuSpriteModes = new Sprite();
                    menuSpriteModes.load(Resources.loadEntry(0), 0);
                }
                Resources.closePack();
                break;
            case 10:
                Resources.openPack(6);
                if (itemSprite == null) {
                    itemSprite = new Sprite();
                    itemSprite.load(Resources.loadEntry(0), 0);
                }
                Resources.closePack();
                loadHelpPage(0);
                break;
            case 11:
                Resources.openPack(8);
                if (cupBackSprite == null) {
                    cupBackSprite = new Sprite();
                    cupBackSprite.load(Resources.loadEntry(0), 0);
                }
                if (frameSpriteCup == null) {
                    frameSpriteCup = new Sprite();
                    frameSpriteCup.load(Resources.loadEntry(1), 0);
                }
                Resources.closePack();
                break;
            case 12:
                if (portraitSprite.isReady()) {
                    portraitSprite.cacheModules(0, 0, -1, -1, false);
                    portraitSprite.cacheModules(1, 0, -1, -1, false);
                    portraitSprite.dropOtherPalettes();
                }
                break;
            case 13:
                if (itemSprite.isReady()) {
                    itemSprite.prepare(0, false);
                }
                break;
            case 14:
                if (cursorSprite.isReady()) {
                    cursorSprite.prepare(0, false);
                    frameSprite.cacheFrames(0, 0);
                }
                break;
            case 15:
                if (frameSprite.isReady()) {
                    frameSprite.cacheFrames(0, 3);
                }
                break;
            case 16:
            case 17:
            case 18:
                if (frameSprite.isReady()) {
                    // The second argument is stage − 16, giving 0, 1 and 2.
                    frameSprite.cacheFrames(0, stage - 16);
                }
                break;
            case 19:
                if (frameSprite.isReady()) {
                    frameSprite.cacheFrames(1, 0);
                    frameSprite.dropOtherPalettes();
                }
                break;
            case 20:
                if (frameSpriteCup.isReady()) {
                    frameSpriteCup.cacheModules(1, 0, -1, -1, false);
                    frameSpriteCup.cacheModules(0, 0, -1, -1, false);
                    frameSpriteCup.dropOtherPalettes();
                }
                break;
            case 21:
                if (selectorSprite.isReady()) {
                    selectorSprite.cacheModules(0, 0, -1, -1, false);
                    selectorSprite.dropOtherPalettes();
                }
                if (rankSprite.isReady()) {
                    rankSprite.prepare(0, false);
                }
                break;
            case 22:
                break;
            case 23:
                if (trackMapSprite.isReady()) {
                    trackMapSprite.cacheModules(0, 0, -1, -1, false);
                }
                break;
            case 24:
                if (trackMapSprite.isReady()) {
                    for (int i = 0; i < 8; i++) {
                        trackMapSprite.cacheFrames(2 + i, 1);
                        trackMapSprite.cacheFrames(2 + i, 2);
                        trackMapSprite.cacheFrames(2 + i, 3);
                    }
                    trackMapSprite.dropOtherPalettes();
                }
                break;
            case 25:
                if (menuSpriteModes.isReady()) {
                    for (int i = 0; i < 4; i++) {
                        menuSpriteModes.cacheFrames(i, 0);
                        menuSpriteModes.cacheFrames(i, 1);
                    }
                }
                break;
            case 26:
                if (menuSpriteModes.isReady()) {
                    menuSpriteModes.cacheFrames(4, 1);
                    menuSpriteModes.cacheFrames(5, 0);
                    menuSpriteModes.cacheFrames(6, 0);
                    menuSpriteModes.cacheFrames(7, 0);
                    menuSpriteModes.dropOtherPalettes();
                }
                break;
            case 27:
                createDefaultOffscreen();
                break;
            default:
                dirty = false;
                return false;
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Unlike releaseAllResources, this keeps backgroundSprite and portraitSprite, so the null checks in
     * runLoadStep reuse them. A failing freeSound propagates to the caller.
     */
    private static void releaseResources() throws Exception {
        Resources.freeSound(0);
        backgroundSprite = null;
        previewSprite = null;
        clearRacerStats();
        releaseOutlineBuffers();
        releaseOffscreen();
        releaseParticles();
        selectorSprite = null;
        cursorSprite = null;
        frameSprite = null;
        trackMapSprite = null;
        menuSpriteModes = null;
        cupBackSprite = null;
        frameSpriteCup = null;
        portraitSprite = null;
        widgetSprite = null;
    }

    /**
     * Also drops the background and button sprites and layer 1's sprite. A failure in freeSound is
     * ignored so the rest still runs.
     */
    private static void releaseAllResources() {
        clearRacerStats();
        releaseOutlineBuffers();
        releaseOffscreen();
        try {
            Resources.freeSound(0);
        } catch (Throwable throwable) {
        }
        backgroundSprite = null;
        previewSprite = null;
        removeLayer(513);
        cursorSprite = null;
        portraitSprite = null;
        frameSprite = null;
        trackMapSprite = null;
        menuSpriteModes = null;
        cupBackSprite = null;
        frameSpriteCup = null;
        selectorSprite = null;
        itemSprite = null;
        widgetSprite = null;
        rankSprite = null;
    }

    /**
     * The layer flags request set 0 of layers 1, 2 and 0. Flags are ORed, so repeating 64 adds
     * nothing.
     */
    private static boolean runInitStep(int stage) throws Exception {
        switch (stage) {
            case 0:
                titleLogoSprite = null;
                titleBannerSprite = null;
                break;
            case 1:
                markerX = new int[16];
                markerY = new int[16];
                markerType = new int[16];
                sprites = new Sprite[64];
                initGameData();
                // The second call runs only when the first returns true.
                if (syncRecord(false)) {
                    syncRecord(true);
                }
                break;
            case 2:
                addLayerFlag(513);
                addLayerFlag(64);
                addLayerFlag(64);
                addLayerFlag(258);
                addLayerFlag(64);
                loadLayers();
                break;
            case 3:
                moreGamesOn = hasMoreGamesEntries();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Appends a space and the MIDlet-Version property to text 228. A 3-byte text and a 5-byte
     * version give 9 bytes, with the space at index 3. If the property is absent, getAppProperty
     * returns null, the exception is swallowed and the text stays unchanged. getBytes uses the
     * platform default encoding.
     */
    private static void appendVersion() {
        try {
            byte[] version = ((MIDlet) GloftRKRT.midlet).getAppProperty("MIDlet-Version").getBytes();
            int length = textData[228].length;
            byte[] withVersion = new byte[length + version.length + 1];
            System.arraycopy(textData[228], 0, withVersion, 0, length);
            withVersion[length] = 32;
            System.arraycopy(version, 0, withVersion, length + 1, version.length);
            textData[228] = withVersion;
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the actor's stats, speeds and sprite ids from pack 19. Block 6 + unitOffset is read
     * first, then block actorIndex. Any exception is swallowed, and the actor keeps only what was
     * read before it.
     */
    private static void readActorStats(int actorIndex, int unitOffset, Actor actor) {
        try {
            Resources.openPack(19);
            Resources.seekEntry(6 + unitOffset);
            actor.place(0, 0, 0, true);
            actor.stats = new short[6];
            Resources.enter(1);
            actor.stats[0] = (short) Resources.readInt();
            actor.stats[1] = (short) Resources.readInt();
            actor.mainSprite = Resources.readInt();
            actor.extraSprite = (byte) Resources.readInt();
            actor.mainPalette = Resources.readInt();
            actor.trait = (byte) Resources.readInt();
            for (int i = 0; i <= 3; i++) {
                byte accelerationCurve = (byte) Resources.readInt();
                // Acceleration becomes tenths in 12-bit fixed point. A byte of 5 gives 5 × 4096 /
                // 10 = 2048, i.e. 0.5. Because of the byte cast, table values above 127 turn
                // negative.
                actor.acceleration[i] = (accelerationCurve << 12) / 10;
            }
            for (int i2 = 0; i2 <= 3; i2++) {
                int maxSpeed = Resources.readInt();
                // Speed becomes fixed point with 12 fraction bits, divided by 36. A table value of
                // 36 gives 4096 (1.0), and 90 gives 10240 (2.5).
                actor.maxSpeed[i2] = (maxSpeed << 12) / 36;
                if (i2 >= 1 && actor.kind == 1) {
                    if (saveBlock[0] == 0) {
                        // For kind 1 actors, each entry from index 1 on is scaled by 117/128
                        // (about 0.91) when saveBlock[0] is 0, by 131/128 (about 1.02) when it
                        // is 2, and by 126/128 otherwise. Index 0 keeps the table value.
                        actor.maxSpeed[i2] = actor.maxSpeed[i2] * 117 >> 7;
                    } else if (saveBlock[0] == 2) {
                        actor.maxSpeed[i2] = actor.maxSpeed[i2] * 131 >> 7;
                    } else {
                        actor.maxSpeed[i2] = actor.maxSpeed[i2] * 126 >> 7;
                    }
                    int n = actor.slot % 4 - 1;
                    // n is slot % 4 − 1, so slots 1, 2, 3 and 4 give 0, 1, 2 and −1. The factor
                    // ((97 + 2n) << 7) / 100 truncates to 124, 126, 129 and 121 parts of 128,
                    // about 0.97, 0.98, 1.01 and 0.95.
                    actor.maxSpeed[i2] = (97 + n * 2 << 7) / 100 * actor.maxSpeed[i2] >> 7;
                }
            }
            // This is (v × 10) << 12, then / 1000, i.e. v hundredths in 12-bit fixed point. A
            // value of 25 gives 1024 (0.25).
            actor.stats[2] = (short) ((Resources.readInt() * 10 << 12) / 1000);
            actor.stats[3] = (short) ((Resources.readInt() * 10 << 12) / 1000);
            // These are stored as short, so table values above 327 wrap once multiplied by 100.
            // The current limit starts equal to stats[5].
            actor.stats[4] = (short) (Resources.readInt() * 100);
            actor.stats[5] = (short) (Resources.readInt() * 100);
            actor.currentLimit = actor.stats[5];
            // Both are stored as short, so values above 3276 wrap after the × 10.
            actor.disableFlag = (short) (Resources.readInt() * 10);
            actor.disableTimer = (short) (Resources.readInt() * 10);
            // The last four values come from block actorIndex, not the unit block. Read order must
            // match the data layout exactly.
            Resources.seekEntry(0 + actorIndex);
            actor.subtype = (byte) Resources.readInt();
            actor.driverSprite = Resources.readInt();
            actor.unitType = (byte) Resources.readInt();
            actor.driverPalette = Resources.readInt();
            Resources.closePack();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds, per layer, a map from module id to its order in the pack. The block holds a count,
     * the highest id, three skipped values, then count ids. The jth id read gets value j. Ids not
     * listed stay 0, as does the first listed id. Read errors are swallowed, but the bitmask
     * arrays and fontSprites are reset anyway, dropping any loaded layer sprites. addLayerFlag
     * and loadLayers work on the arrays created here.
     */
    private static void loadLayerModuleMaps() {
        if (layerModuleMaps == null) {
            layerModuleMaps = new byte[3][];
        }
        try {
            Resources.openPack(16);
            for (int layer = 0; layer < 3; ++layer) {
                Resources.seekEntry(layer);
                int readCount = Resources.readIndex();
                layerModuleMaps[layer] = new byte[Resources.readIndex() + 1];
                for (int i = 0; i < 3; ++i) {
                    Resources.readIndex();
                }
                for (int i = 0; i < layerModuleMaps[layer].length; ++i) {
                    layerModuleMaps[layer][i] = 0;
                }
                for (int j = 0; j < readCount; ++j) {
                    layerModuleMaps[layer][Resources.readIndex()] = (byte) j;
                }
            }
            Resources.closePack();
        } catch (Exception ex) {
        }
        layerBitmasks = new int[3];
        for (int k = 0; k < 3; ++k) {
            layerBitmasks[k] = 0;
        }
        pendingLayerBitmasks = new int[3];
        for (int l = 0; l < 3; ++l) {
            pendingLayerBitmasks[l] = 0;
        }
        fontSprites = new Sprite[3];
    }

    // A layer flag holds the layer index outside the bits 0x7E0, which select the parts to load.
    private static void addLayerFlag(int layerFlag) {
        int layerIndex = layerOf(layerFlag);
        layerFlag &= 0x7E0;
        pendingLayerBitmasks[layerIndex] |= layerFlag;
    }

    /**
     * Builds a new sprite for each layer with pending bits and caches the module sets those bits
     * select. layerBitmasks is then replaced, not merged, and the layer's previous sprite is
     * dropped. Pending bits are cleared layer by layer as reached. An exception stops the loop and
     * leaves later layers pending, but Resources.end still runs.
     */
    private static void loadLayers() throws Exception {
        try {
            Resources.openPack(16);
            for (int i = 0; i < 3; ++i) {
                if (pendingLayerBitmasks[i] != 0) {
                    fontSprites[i] = new Sprite();
                    fontSprites[i].load(Resources.loadEntry(3 + i), 0);
                    fontSprites[i].moduleMap = layerModuleMaps[i];
                    int bitmask = pendingLayerBitmasks[i];
                    for (int j = 0; j < layerMaskTable[i].length; ++j) {
                        if ((layerMaskTable[i][j] & bitmask) != 0x0) {
                            fontSprites[i].cacheModules(j, 0, -1, -1, false);
                        }
                    }
                    fontSprites[i].dropOtherPalettes();
                    layerBitmasks[i] = bitmask;
                }
                pendingLayerBitmasks[i] = 0;
            }
        } catch (Exception ex) {
        }
        Resources.closePack();
    }

    /**
     * Only the sprite is dropped. layerBitmasks for that layer keeps its old bits.
     */
    private static void removeLayer(int layerFlag) {
        int layerIndex = layerOf(layerFlag);
        fontSprites[layerIndex] = null;
    }

    private static int layerOf(int layerFlag) {
        // Clearing bits 5–10 (0x7E0) leaves the layer index. For example, 513 gives 1, 258 gives
        // 2, and 576 and 64 give 0. The result must lie in 0–2, the size of the per-layer arrays.
        layerFlag &= 0xFFFFF81F;
        return layerFlag;
    }

    /**
     * Returns the position of the first module set in layerMaskTable selected by the flag's bits,
     * or −1 if none matches. For example, 576 gives 0, since 64 is listed before 512.
     */
    private static int paletteOf(int layerFlag) {
        int layerIndex = layerOf(layerFlag);
        layerFlag &= 0x7E0;
        for (int i = 0; i < layerMaskTable[layerIndex].length; i++) {
            if ((layerMaskTable[layerIndex][i] & layerFlag) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static void markSpriteToLoad(int spriteIndex) {
        spriteMarked[spriteIndex] = true;
    }

    private static void loadSprite(int spriteIndex, int entry) throws Exception {
        sprites[spriteIndex] = new Sprite();
        sprites[spriteIndex].load(Resources.loadEntry(entry), 0);
    }

    private static void unloadSprite(int spriteIndex) {
        sprites[spriteIndex] = null;
    }

    /**
     * Does nothing until spriteMarked is created in setup step 10.
     */
    private static void unloadDirtySprites() {
        if (spriteMarked != null) {
            for (int i = 0; i < spriteMarked.length; i++) {
                if (spriteMarked[i]) {
                    unloadSprite(i);
                }
            }
        }
    }

    /**
     * Maps unit types to sprite slots. Steps 16 and 27 rely on 100 → 20 and 103 → 21. Other types
     * have no slot.
     */
    private static int mapUnitType(int unitType) {
        if (unitType == 100) {
            return 20;
        }
        if (unitType == 102) {
            return 18;
        }
        if (unitType == 103) {
            return 21;
        }
        if (unitType == 105) {
            return 19;
        }
        return -1;
    }

    private static boolean hasUnitType(Actor actor, int unitType) {
        return actor.unitType == unitType;
    }

    private static boolean runSetupStep(int stage) throws Exception {
        switch (stage) {
            case 0: {
                dirty = false;
                releaseResources();
                releaseHelpPage(false);
                // Saved here and written back when the sequence ends, because step 34 turns music
                // off.
                savedMusicEnabled = Resources.soundOn;
                break;
            }
            case 1: {
                if (pixelBuffer == null) {
                    pixelBuffer = new int[4900];
                    Sprite.data = pixelBuffer;
                }
                // The block chosen here is loaded again at step 23, after the sprite packs.
                loaderTipPage = wrapTipPage();
                loadHelpPage(loaderTipPage);
                fullRepaint = true;
                break;
            }
            case 2: {
                syncRecord(true);
                break;
            }
            case 3: {
                // Pack 17 stays open across steps 4 to 8, whose loadSound calls run inside it.
                // Step 9 closes it.
                Resources.openPack(17);
                break;
            }
            case 4: {
                Resources.loadSound(5 + saveBlock[4]);
                break;
            }
            case 5: {
                Resources.loadSound(1);
                break;
            }
            case 6: {
                Resources.loadSound(2);
                break;
            }
            case 7: {
                Resources.loadSound(3);
                break;
            }
            case 8: {
                Resources.loadSound(4);
                break;
            }
            case 9: {
                loadRaceSounds();
                Resources.closePack();
                break;
            }
            case 10: {
                finalLap = saveBlock[7];
                timers = new long[2];
                // Holds 64 load flags, one per entry of sprites. markSpriteToLoad sets them in step 16,
                // and steps 17 to 22 read them.
                spriteMarked = new boolean[64];
                break;
            }
            case 11: {
                loadLevel(saveBlock[4], saveBlock[5], false);
                break;
            }
            case 12: {
                loadRoadTextures();
                break;
            }
            case 13: {
                // The first three ids in imageIds are not loaded here. Both id arrays are dropped
                // afterwards, so this step cannot repeat until they are filled again.
                // skyObjectImages needs at least skyObjectCount entries.
                propImages = new Image[imageIds.length - 3];
                Resources.openPack(1);
                for (int i = 0; i < propImages.length; ++i) {
                    propImages[i] = Resources.readImage(imageIds[3 + i]);
                }
                for (int j = 0; j < skyObjectCount; ++j) {
                    skyObjectImages[j] = Resources.readImage(skyObjectImageIds[j]);
                }
                Resources.closePack();
                imageIds = null;
                skyObjectImageIds = null;
                break;
            }
            case 14: {
                prepareSpawnSprites(false);
                break;
            }
            case 15: {
                if (saveBlock[5] == 3) {
                    opponentCount = 1;
                }
                else {
                    opponentCount = 4;
                }
                byte kart = saveBlock[3];
                int character = saveBlock[2];
                player = new Actor(0);
                player.slot = 0;
                readActorStats(character, kart, player);
                if (opponentCount > 0) {
                    opponents = new Actor[opponentCount];
                    for (int i = 0; i < opponents.length; ++i) {
                        // Opponents take the following actor indices mod 6, with unit offset 0. A
                        // player index of 4 gives opponents 5, 0, 1 and 2.
                        character = (character + 1) % 6;
                        opponents[i] = new Actor(1);
                        // slot equals the actor's position in racers. readActorStats derives each
                        // opponent's speed factor from it.
                        opponents[i].slot = i + 1;
                        readActorStats(character, 0, opponents[i]);
                    }
                }
                else {
                    opponents = null;
                }
                racers = new Actor[opponentCount + 1];
                racerByRank = new int[opponentCount + 1];
                racers[0] = player;
                for (int i = 1; i < opponentCount + 1; ++i) {
                    racers[i] = opponents[i - 1];
                }
                shotPool = new Actor[15];
                for (int i = 0; i < 15; ++i) {
                    shotPool[i] = new Actor(2);
                }
                effectActors = new Actor[6];
                for (int i = 0; i < 6; ++i) {
                    effectActors[i] = new Actor(3);
                }
                break;
            }
            case 16: {
                // Sprite slots come from mapUnitType and from the actors' own ids. Every id must
                // be below 64, the size of spriteMarked and sprites.
                for (int i = 0; i < racers.length; ++i) {
                    int slot = mapUnitType(racers[i].unitType);
                    if (slot != -1) {
                        markSpriteToLoad(slot);
                    }
                }
                markSpriteToLoad(12);
                markSpriteToLoad(62);
                markSpriteToLoad(15);
                markSpriteToLoad(11);
                markSpriteToLoad(9);
                // Bits 0–1 and bits 4–5 of trackFlags each hold a palette number plus one,
                // where 0 means none. For example, 0x21 gives sprite 13 palette 0 and sprite 14
                // palette 1 in step 30.
                if ((trackFlags & 0x3) > 0) {
                    markSpriteToLoad(13);
                }
                if ((trackFlags & 0x30) != 0x0) {
                    markSpriteToLoad(14);
                }
                if (weatherKind == 3) {
                    markSpriteToLoad(56);
                }
                effectsOn = true;
                markSpriteToLoad(16);
                markSpriteToLoad(17);
                markSpriteToLoad(10);
                markSpriteToLoad(22);
                if (saveBlock[5] == 3) {
                    markSpriteToLoad(26);
                }
                for (int i = 0; i < racers.length; ++i) {
                    markSpriteToLoad(racers[i].driverSprite);
                    markSpriteToLoad(racers[i].mainSprite);
                    if (racers[i].extraSprite != -1) {
                        markSpriteToLoad(racers[i].extraSprite);
                    }
                }
                if (pixelBuffer == null) {
                    pixelBuffer = new int[4900];
                    Sprite.data = pixelBuffer;
                }
                break;
            }
            case 17:
                loadIndex = 0;
                // falls through: steps 17 to 22 load the needed sprites, ten slots per pack
            default: {
                // Stages 35 to 63 (34 has its own case) each run one gameplay update and return
                // before the pause below. warmedUp is set from stage 45 on. Stage 64 and later
                // free the shared buffer, reset the level, restore the music flag saved at step 0,
                // and end the sequence.
                if (stage >= 34) {
                    if (stage < 64) {
                        if (stage > 44) {
                            warmedUp = true;
                        }
                        if (updateGameplay()) {
                            renderFrame();
                            fullRepaint = true;
                        }
                        return true;
                    }
                    Sprite.data = null;
                    pixelBuffer = null;
                    resetLevel();
                    Resources.soundOn = savedMusicEnabled;
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e) {}
                    dirty = false;
                    return false;
                }
                // Steps 17 to 22 open packs 10 to 15. Entry i of a pack fills sprite slot
                // loadIndex, so each pack covers ten slots from 10 × (stage − 17). Step 22 reads
                // the remaining 64 − 50 = 14 slots. Steps must run in order, since loadIndex
                // carries over from one to the next.
                Resources.openPack(10 + stage - 17);
                int entryCount = 10;
                if (stage == 22) {
                    entryCount = 64 - loadIndex;
                }
                for (int i = 0; i < entryCount; ++i) {
                    if (spriteMarked[loadIndex]) {
                        loadSprite(loadIndex, i);
                    }
                    loadIndex++;
                }
                Resources.closePack();
                break;
            }
            case 23: {
                loadHelpPage(loaderTipPage);
                fullRepaint = true;
                break;
            }
            case 24: {
                final int[] rect = new int[4];
                hudSprite = new Sprite();
                Resources.openPack(9);
                hudSprite.load(Resources.loadEntry(minimapSpriteIndex), 0);
                Resources.closePack();
                hudSprite.getFrameRect(rect, 0, 0, 0, 0, 32, 0, 0);
                // Frame coordinates carry 8 fraction bits. For example, rect[0] of 0x200 and
                // rect[2] of 0x3200 become 2 and 50, giving a width of 48.
                rect[0] >>= 8;
                rect[1] >>= 8;
                rect[2] >>= 8;
                rect[3] >>= 8;
                minimapWidth = rect[2] - rect[0];
                break;
            }
            case 25: {
                prepareSpawnSprites(true);
                break;
            }
            case 26: {
                sprites[player.mainSprite].cacheModules(player.mainPalette, 0, -1, -1, false);
                sprites[player.driverSprite].cacheModules(player.driverPalette, 0, -1, -1, false);
                if (player.extraSprite != -1) {
                    sprites[player.extraSprite].prepare(0, false);
                }
                sprites[12].prepare(0, false);
                sprites[62].prepare(0, false);
                sprites[17].prepare(0, false);
                sprites[15].prepare(saveBlock[5], false);
                sprites[15].setPalette(saveBlock[5]);
                break;
            }
            case 27: {
                if (hasUnitType(player, 100)) {
                    sprites[20].prepare(0, false);
                }
                int hasType103 = 0;
                if (hasUnitType(player, 103)) {
                    hasType103 = 1;
                }
                if (hasType103 != 0) {
                    sprites[21].prepare(0, false);
                }
                break;
            }
            case 28: {
                if (saveBlock[5] == 3) {
                    final int[] frames = new int[1];
                    frames[0] = 1;
                    buildRotatedFrames(3, 26, frames, frames.length, 5, spriteFadeColor, true);
                    sprites[26].prepare(0, false);
                }
                final int[] primaryFrames = new int[3];
                primaryFrames[0] = 5;
                primaryFrames[1] = 19;
                primaryFrames[2] = 20;
                if (opponents != null) {
                    loadPrimarySprites(12, primaryFrames);
                }
                if (opponents != null) {
                    final int[] secondaryFrames = new int[1];
                    secondaryFrames[0] = 5;
                    loadSecondarySprites(8, secondaryFrames);
                    loadExtraSprites(16, secondaryFrames);
                    int playerSprite = -1;
                    if (player.unitType == 104) {
                        playerSprite = player.driverSprite;
                    }
                    if (playerSprite != -1) {
                        buildRotatedFrames(4, playerSprite, secondaryFrames, secondaryFrames.length, 4, spriteFadeColor, true);
                    }
                    if (opponents != null) {
                        // Opponent sprites are unloaded only after the slot assignments above. A
                        // sprite shared with the player is never unloaded, since the player's
                        // sprites are updated just below.
                        for (int i = 0; i < opponents.length; ++i) {
                            if (opponents[i].mainSprite != player.mainSprite) {
                                unloadSprite(opponents[i].mainSprite);
                            }
                            if (opponents[i].driverSprite != player.driverSprite) {
                                unloadSprite(opponents[i].driverSprite);
                            }
                        }
                    }
                }
                sprites[player.mainSprite].dropOtherPalettes();
                sprites[player.driverSprite].dropOtherPalettes();
                sprites[player.mainSprite].setPalette(player.mainPalette);
                sprites[player.driverSprite].setPalette(player.driverPalette);
                break;
            }
            case 29: {
                loadVehicleImages();
                final int[] frames = new int[1];
                frames[0] = 3;
                buildRotatedFrames(2, 12, frames, frames.length, 4, spriteFadeColor, true);
                break;
            }
            case 30: {
                sprites[11].prepare(0, false);
                sprites[9].prepare(0, false);
                sprites[9].setPalette(0);
                if ((trackFlags & 0x3) > 0) {
                    sprites[13].prepare((trackFlags & 0x3) - 1, false);
                    sprites[13].setPalette((trackFlags & 0x3) - 1);
                }
                if ((trackFlags & 0x30) != 0x0) {
                    sprites[14].prepare(((trackFlags & 0x30) >> 4) - 1, false);
                    sprites[14].setPalette(((trackFlags & 0x30) >> 4) - 1);
                }
                if (weatherKind == 3) {
                    sprites[56].prepare(0, false);
                }
                break;
            }
            case 31: {
                dirty = false;
                sprites[10].prepare(0, false);
                sprites[22].prepare(0, false);
                hudSprite.prepare(0, false);
                break;
            }
            case 32: {
                // Layer 0 is rebuilt with only module set 0 (flag 64), so set 1, cached through
                // flag 576 during menu loading, is gone.
                releasePack();
                removeLayer(0);
                addLayerFlag(64);
                loadLayers();
                loadPack(1);
                break;
            }
            case 33: {
                initBolts();
                initSparks();
                slotSegment = new int[8];
                slotX = new int[10];
                slotDepth = new int[10];
                slotY = new int[10];
                slotDirX = new int[8];
                slotDirDepth = new int[8];
                slotDirHeight = new int[8];
                slotClipBottom = new int[8];
                slotClipLeft = new int[9];
                slotClipWidth = new int[9];
                bucketCount = new short[8];
                actorBuckets = new Actor[8][15];
                slotScale = new int[9];
                slotScreenX = new int[9];
                slotScreenY = new int[9];
                slotHorizonY = new int[9];
                slotWidth = new int[9];
                wallTypes = new int[8];
                wallLeftX = new int[8];
                wallRightX = new int[8];
                wallFloorY = new int[8];
                wallTopY = new int[8];
                speedRays = new int[5][2];
                sparkles = new short[40][2];
                gapNoise = new byte[15];
                break;
            }
            case 34: {
                resetLevel();
                // Music stays off through the warm-up frames. The end of the sequence restores the
                // value saved at step 0.
                Resources.soundOn = false;
                break;
            }
        }
        try {
            System.gc();
            Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        return true;
    }

    private static void releaseObjects() {
        skyObjectImageIds = null;
        if (skyObjectImages != null) {
            // Elements are cleared before the array is dropped, so the images lose this reference
            // even if another reference to the array still exists.
            for (int i = 0; i < skyObjectImages.length; i++) {
                skyObjectImages[i] = null;
            }
            skyObjectImages = null;
        }
        objectScreenX = null;
        objectStart = null;
        objectActive = null;
        objectOffsetY = null;
        objectProgress = null;
        objectScale = null;
        objectKind = null;
        objectFirstSegment = null;
        objectLastSegment = null;
        objectDrawn = null;
    }

    private static void releaseProps() {
        if (propImages != null) {
            for (int i = 0; i < propImages.length; i++) {
                propImages[i] = null;
            }
            propImages = null;
        }
        propPosition = null;
        propKind = null;
        propScaleX = null;
        propScaleY = null;
        propX = null;
        propY = null;
        colorGradients = null;
    }

    private static void releaseMarkers() {
        trackLayers = null;
        markerTypes = null;
        markerStart = null;
        markerEnd = null;
        markerParams = null;
    }

    private static void releaseLevel() throws Exception {
        // State is reset first, before the data it may refer to is dropped.
        resetCountdown();
        // saveBlock must still be set here, since saveBlock[4] selects
        // which resource from 5 upward is unloaded.
        Resources.freeSound(5 + saveBlock[4]);
        Resources.freeSound(1);
        Resources.freeSound(2);
        Resources.freeSound(3);
        Resources.freeSound(4);
        if (scaledFrameOffsets != null) {
            for (int i = 0; i < scaledFrameOffsets.length; i++) {
                if (scaledFrameOffsets[i] != null) {
                    for (int j = 0; j < scaledFrameOffsets[i].length; j++) {
                        scaledFrameOffsets[i][j] = null;
                    }
                    scaledFrameOffsets[i] = null;
                }
            }
            scaledFrameOffsets = null;
        }
        if (scaledFrames != null) {
            for (int i = 0; i < scaledFrames.length; i++) {
                if (scaledFrames[i] != null) {
                    for (int j = 0; j < scaledFrames[i].length; j++) {
                        if (scaledFrames[i][j] != null) {
                            for (int k = 0; k < scaledFrames[i][j].length; k++) {
                                if (scaledFrames[i][j][k] != null) {
                                    scaledFrames[i][j][k] = null;
                                }
                            }
                            scaledFrames[i][j] = null;
                        }
                    }
                    scaledFrames[i] = null;
                }
            }
            scaledFrames = null;
        }
        trackMapX = null;
        trackMapY = null;
        releaseObjects();
        releaseProps();
        releaseMarkers();
        imageIds = null;
        skyObjectImageIds = null;
        spriteMarked = null;
        slotSegment = null;
        slotX = null;
        slotDepth = null;
        slotY = null;
        slotDirX = null;
        slotDirDepth = null;
        slotDirHeight = null;
        slotClipBottom = null;
        slotClipLeft = null;
        slotClipWidth = null;
        bucketCount = null;
        slotScale = null;
        if (actorBuckets != null) {
            for (int i = 0; i < actorBuckets.length; i++) {
                if (actorBuckets[i] != null) {
                    for (int j = 0; j < actorBuckets[i].length; j++) {
                        actorBuckets[i][j] = null;
                    }
                    actorBuckets[i] = null;
                }
            }
            actorBuckets = null;
        }
        slotScreenX = null;
        slotScreenY = null;
        slotHorizonY = null;
        slotWidth = null;
        wallTypes = null;
        wallLeftX = null;
        wallRightX = null;
        wallFloorY = null;
        wallTopY = null;
        segmentTurns = null;
        segmentSlopes = null;
        segmentFlags = null;
        pathValues = null;
        segmentKinds = null;
        decalWidth = null;
        decalLength = null;
        decalFlags = null;
        decalBeams = null;
        spawnX = null;
        spawnY = null;
        spawnFlags = null;
        spawnType = null;
        spawnSwayAmplitude = null;
        spawnSwayRate = null;
        if (spawnRefs != null) {
            for (int i = 0; i < spawnRefs.length; i++) {
                spawnRefs[i] = null;
            }
            spawnRefs = null;
        }
        cueTypes = null;
        cueValues = null;
        tileCodes = null;
        trackTiles = null;
        tileTimers = null;
        backgroundImage = null;
        sceneryData = null;
        sceneryRoadFlags = null;
        sceneryFrames = null;
        sceneryPositions = null;
        sceneryShadowFrame = null;
        sceneryStripHalfWidth = null;
        sceneryFloorColor = null;
        sceneryStripColor = null;
        eventPositions = null;
        if (eventCommands != null) {
            for (int i = 0; i < eventCommands.length; i++) {
                if (eventCommands[i] != null) {
                    for (int j = 0; j < eventCommands[i].length; j++) {
                        eventCommands[i][j] = null;
                    }
                    eventCommands[i] = null;
                }
            }
            eventCommands = null;
        }
        speedRays = null;
        sparkles = null;
        // opponents and player are only dropped. release() is called only on the entries of racers,
        // targetActors, shotPool and effectActors.
        if (opponents != null) {
            opponents = null;
        }
        racerByRank = null;
        if (player != null) {
            player = null;
        }
        if (racers != null) {
            for (int i = 0; i < racers.length; i++) {
                if (racers[i] != null) {
                    racers[i].release();
                    racers[i] = null;
                }
            }
            racers = null;
        }
        if (targetActors != null) {
            for (int i = 0; i < targetActors.length; i++) {
                if (targetActors[i] != null) {
                    targetActors[i].release();
                    targetActors[i] = null;
                }
            }
        }
        targetActors = null;
        if (shotPool != null) {
            for (int i = 0; i < shotPool.length; i++) {
                if (shotPool[i] != null) {
                    shotPool[i].release();
                    shotPool[i] = null;
                }
            }
            shotPool = null;
        }
        if (effectActors != null) {
            for (int i = 0; i < effectActors.length; i++) {
                if (effectActors[i] != null) {
                    effectActors[i].release();
                    effectActors[i] = null;
                }
            }
            effectActors = null;
        }
        clearSlots();
        timers = null;
        checkpointIds = null;
        checkpointTimes = null;
        gapNoise = null;
        releaseParticles();
        releasePack();
        releaseBolts();
        // Collection is requested only after every reference above has been cleared.
        System.gc();
    }

    private static void loadVehicleImages() {
        int[] frames;
        (frames = new int[4])[0] = 0;
        frames[2] = 2;
        frames[1] = 1;
        frames[3] = 3;
        buildRotatedFrames(1, 16, frames, frames.length, 3, spriteFadeColor, true);
        unloadSprite(16);
        // Slot 19 is filled only when the player has upgrade 105, and slot 18 only with upgrade
        // 102.
        if (hasUnitType(player, 105)) {
            int[] extraFrames;
            (extraFrames = new int[4])[0] = 0;
            extraFrames[1] = 1;
            extraFrames[2] = 2;
            extraFrames[3] = 3;
            buildRotatedFrames(5, 19, extraFrames, extraFrames.length, 3, spriteFadeColor, true);
            unloadSprite(19);
        }
        if (!hasUnitType(player, 102)) {
            return;
        }
        int[] extraFrames;
        (extraFrames = new int[2])[0] = 0;
        extraFrames[1] = 1;
        buildRotatedFrames(6, 18, extraFrames, extraFrames.length, 3, spriteFadeColor, true);
        unloadSprite(18);
    }

    private static void loadHelpPage(int scene) {
        // The shared sprite is loaded once and kept across calls until releaseHelpPage(true) drops
        // it. A failure while loading it is ignored.
        if (helpKeySprite == null) {
            try {
                Resources.openPack(6);
                helpKeySprite = new Sprite();
                helpKeySprite.load(Resources.loadEntry(1), 0);
                Resources.closePack();
            } catch (Exception e) {}
        }
        int baseBlock = -1;
        int[] layerBlocks = new int[7];
        for (int i = 0; i < 7; i++) {
            layerBlocks[i] = -1;
        }
        helpTexts = new byte[7][];
        helpIcons = new int[3];
        helpIcons[0] = -1;
        helpIcons[1] = -1;
        helpIcons[2] = -1;
        // Only scenes 0 to 8 are handled. Any other value leaves baseBlock at -1, and the
        // packBlocks lookup below then throws ArrayIndexOutOfBoundsException. Layer slots left at
        // -1 are stored as null, and unset layerParams entries stay -1.
        switch (scene) {
            case 0:
                baseBlock = 182;
                layerBlocks[0] = 180;
                layerBlocks[1] = 181;
                layerBlocks[2] = 179;
                layerBlocks[3] = 177;
                break;
            case 1:
                baseBlock = 182;
                layerBlocks[0] = 180;
                layerBlocks[1] = 181;
                layerBlocks[2] = 178;
                layerBlocks[3] = 176;
                layerBlocks[4] = 181;
                break;
            case 2:
                baseBlock = 182;
                layerBlocks[0] = 180;
                layerBlocks[1] = 181;
                layerBlocks[2] = 175;
                layerBlocks[3] = 171;
                layerBlocks[4] = 173;
                layerBlocks[5] = 172;
                layerBlocks[6] = 174;
                break;
            case 3:
                baseBlock = 183;
                layerBlocks[0] = 160;
                helpIcons[0] = 1;
                layerBlocks[1] = 161;
                helpIcons[1] = 6;
                break;
            case 4:
                baseBlock = 183;
                layerBlocks[0] = 162;
                helpIcons[0] = 2;
                layerBlocks[1] = 163;
                helpIcons[1] = 4;
                break;
            case 5:
                baseBlock = 183;
                layerBlocks[0] = 164;
                helpIcons[0] = 3;
                break;
            case 6:
                baseBlock = 184;
                layerBlocks[0] = 165;
                layerBlocks[3] = 99;
                helpIcons[0] = 0;
                layerBlocks[1] = 166;
                layerBlocks[4] = 100;
                helpIcons[1] = 0;
                break;
            case 7:
                baseBlock = 184;
                layerBlocks[0] = 168;
                layerBlocks[3] = 102;
                helpIcons[0] = 0;
                layerBlocks[1] = 167;
                layerBlocks[4] = 101;
                helpIcons[1] = 0;
                break;
            case 8:
                baseBlock = 184;
                layerBlocks[0] = 169;
                layerBlocks[3] = 103;
                helpIcons[0] = 0;
                layerBlocks[1] = 170;
                layerBlocks[4] = 104;
                helpIcons[1] = 0;
                break;
            default:
                break;
        }
        helpTitle = decode(packBlocks[baseBlock]);
        for (int i = 0; i < 7; i++) {
            if (layerBlocks[i] != -1) {
                helpTexts[i] = decode(packBlocks[layerBlocks[i]]);
            } else {
                helpTexts[i] = null;
            }
        }
    }

    private static void releaseHelpPage(boolean releaseSprite) {
        helpTitle = null;
        helpTexts = null;
        helpIcons = null;
        // Pass true to also drop the shared sprite; loadHelpPage then reloads it on its next call.
        if (releaseSprite) {
            helpKeySprite = null;
        }
    }

    private static int wrapTipPage() {
        // This wraps tipPage into 0-8 and writes it back without advancing it. Java's % keeps
        // the sign, so a negative index stays negative.
        tipPage %= 9;
        return tipPage;
    }

    // Actors sharing the same sprite and palette reuse the image slot loaded first.
    private static void loadPrimarySprites(int slot, int[] frames) {
        // sharedSlot holds the slot of the last match found. slot advances only when a new sprite
        // and palette pair is loaded.
        int sharedSlot = slot;
        for (int i = 0; i < opponents.length; i++) {
            int found = 0;
            for (int j = 0; j < i; j++) {
                if (opponents[i].mainSprite == opponents[j].mainSprite && opponents[i].mainPalette == opponents[j].mainPalette) {
                    found = 1;
                    sharedSlot = opponents[j].primarySlot;
                    break;
                }
            }
            if (found == 0) {
                // The palette is set just before this pair's images are loaded. A later opponent
                // with another palette sets it again on the same Sprite.
                sprites[opponents[i].mainSprite].setPalette(opponents[i].mainPalette);
                // Kind 104 always goes to slot 4, yet slot still advances, so the next new pair
                // skips one slot number.
                if (opponents[i].unitType == 104) {
                    buildRotatedFrames(4, opponents[i].mainSprite, frames, frames.length, 4, spriteFadeColor, true);
                    opponents[i].primarySlot = 4;
                } else {
                    buildRotatedFrames(slot, opponents[i].mainSprite, frames, frames.length, 4, spriteFadeColor, true);
                    opponents[i].primarySlot = slot;
                }
                slot++;
            } else {
                opponents[i].primarySlot = sharedSlot;
            }
        }
    }

    private static void loadSecondarySprites(int slot, int[] frames) {
        int sharedSlot = slot;
        for (int i = 0; i < opponents.length; i++) {
            int found = 0;
            for (int j = 0; j < i; j++) {
                if (opponents[i].driverSprite == opponents[j].driverSprite && opponents[i].driverPalette == opponents[j].driverPalette) {
                    found = 1;
                    sharedSlot = opponents[j].secondarySlot;
                    break;
                }
            }
            if (found == 0) {
                sprites[opponents[i].driverSprite].setPalette(opponents[i].driverPalette);
                buildRotatedFrames(slot, opponents[i].driverSprite, frames, frames.length, 4, spriteFadeColor, true);
                opponents[i].secondarySlot = slot;
                slot++;
            } else {
                opponents[i].secondarySlot = sharedSlot;
            }
        }
    }

    private static void loadExtraSprites(int slot, int[] frames) {
        int sharedSlot = slot;
        for (int i = 0; i < opponents.length; i++) {
            // A value of -1 means no extra sprite, and extraSlot is then left untouched. Extras
            // are shared by sprite alone, with no palette check and no palette change.
            if (opponents[i].extraSprite != -1) {
                int found = 0;
                for (int j = 0; j < i; j++) {
                    if (opponents[i].extraSprite == opponents[j].extraSprite) {
                        found = 1;
                        sharedSlot = opponents[j].extraSlot;
                        break;
                    }
                }
                if (found == 0) {
                    buildRotatedFrames(slot, opponents[i].extraSprite, frames, frames.length, 4, spriteFadeColor, true);
                    opponents[i].extraSlot = slot;
                    slot++;
                } else {
                    opponents[i].extraSlot = sharedSlot;
                }
            }
        }
    }

    private static void loadPack(int part) {
        byte region;
        // Any region value of 6 or more falls back to region 0.
        if ((region = saveBlock[1]) >= 6) {
            region = 0;
        }
        try {
            Resources.openPack(18);
            // Each region owns two consecutive entries, one per part, so region 2 part 1 is entry
            // 5.
            Resources.seekEntry(2 * region + part);
            int count;
            // The header holds the block count, then one cumulative end offset per block. A
            // block's size is its end minus the previous end, so ends 10 and 25 give sizes 10 and
            // 15. All sizes are read before any data because the block bytes follow the whole
            // offset table.
            packBlocks = new byte[count = Resources.readInt()][];
            int previousEnd = 0;
            for (int i = 0; i < count; i++) {
                int end = Resources.readInt();
                packBlocks[i] = new byte[end - previousEnd];
                previousEnd = end;
            }
            for (int i = 0; i < count; i++) {
                Resources.read(packBlocks[i], 0, packBlocks[i].length);
            }
            Resources.closePack();
        } catch (Exception e) {}
        // Only part 0 carries the common block, which is decoded from index 10 after initTextData.
        if (part == 0) {
            initTextData();
            loadingText = decode(packBlocks[10]);
        }
    }

    private static void releasePack() {
        if (packBlocks != null) {
            for (int i = 0; i < packBlocks.length; i++) {
                packBlocks[i] = null;
            }
            packBlocks = null;
        }
    }

    // Colors are stored as three bytes (red, green, blue) and made opaque.
    private static void readStripeColors() throws Exception {
        // The first byte needs no mask because any sign bits it spreads into bits 24-31 are
        // already set by the opaque alpha. The middle and last bytes are masked so their sign bits
        // cannot overwrite the higher channels.
        stripeColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        stripeAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        stripeShare = Resources.readByte();
        stripeCount = Resources.readByte();
    }

    private static void readRoadColors() throws Exception {
        roadColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        roadAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        edgeColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        edgeAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        gateColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        wallHeight = Resources.readShort();
        gateHeight = Resources.readShort();
        gateWidth = Resources.readShort();
    }

    private static void readObjects() throws Exception {
        skyObjectCount = Resources.readByte();
        // With a count of zero or less, no object arrays are allocated and the previous ones are
        // kept.
        if (skyObjectCount > 0) {
            skyObjectImageIds = new int[skyObjectCount];
            skyObjectImages = new Image[skyObjectCount];
            objectScreenX = new int[skyObjectCount];
            objectActive = new boolean[skyObjectCount];
            objectStart = new int[skyObjectCount];
            objectOffsetY = new short[skyObjectCount];
            objectProgress = new int[skyObjectCount];
            objectScale = new int[skyObjectCount];
            objectKind = new byte[skyObjectCount];
            objectFirstSegment = new short[skyObjectCount];
            objectLastSegment = new short[skyObjectCount];
            objectDrawn = new boolean[skyObjectCount];
            for (int i = 0; i < skyObjectCount; i++) {
                skyObjectImageIds[i] = Resources.readByte();
                objectKind[i] = (byte) Resources.readByte();
                objectStart[i] = (short) Resources.readShort();
                objectOffsetY[i] = (short) Resources.readShort();
                // The scale is 4096 divided by the stored short, so 2048 gives 2 and 1024 gives 4.
                // A stored 0 throws ArithmeticException and aborts the read.
                objectScale[i] = 4096 / (short) Resources.readShort();
                objectFirstSegment[i] = (short) Resources.readShort();
                objectLastSegment[i] = (short) Resources.readShort();
            }
        }
    }

    private static void readProps(int count) throws Exception {
        propPosition = new short[count];
        propKind = new byte[count];
        propScaleX = new int[count];
        propScaleY = new int[count];
        propX = new int[count];
        propY = new int[count];
        for (int i = 0; i < count; i++) {
            // Prop image ids go into imageIds from index 3 on, so imageIds must already hold at
            // least count + 3 entries.
            imageIds[3 + i] = Resources.readByte();
            propPosition[i] = (short) Resources.readShort();
            propKind[i] = (byte) Resources.readByte();
            // This uses the same 4096-over-value scaling as objects: a stored 512 gives 8, and 0
            // throws ArithmeticException.
            propScaleX[i] = 4096 / Resources.readShort();
            propScaleY[i] = 4096 / Resources.readShort();
        }
    }

    private static void readTrackLayers() throws Exception {
        int count;
        // Each layer holds one byte per track step, so segmentCount must be set before this runs.
        trackLayers = new byte[count = Resources.readByte()][segmentCount];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < segmentCount; j++) {
                trackLayers[i][j] = (byte) Resources.readByte();
            }
        }
    }

    // Each gradient holds pairs of (position, color).
    private static void readGradients() throws Exception {
        int count;
        colorGradients = new int[count = Resources.readByte()][];
        for (int i = 0; i < count; i++) {
            int steps = Resources.readByte();
            // The layout is position, color, position, color, so 3 steps give 6 ints.
            colorGradients[i] = new int[steps * 2];
            int pos = 0;
            for (int j = 0; j < steps; j++) {
                colorGradients[i][pos++] = (short) Resources.readShort();
                colorGradients[i][pos++] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            }
        }
    }

    private static void readMarkers() throws Exception {
        int count;
        markerTypes = new byte[count = Resources.readByte()];
        markerStart = new short[count];
        markerEnd = new short[count];
        markerParams = new byte[count];
        for (int i = 0; i < count; i++) {
            markerTypes[i] = (byte) Resources.readByte();
            markerStart[i] = (short) Resources.readByte();
            markerEnd[i] = (short) Resources.readByte();
            markerParams[i] = (byte) Resources.readByte();
        }
    }

    private static void readTriggers() throws Exception {
        decalCount = Resources.readShort();
        // With zero triggers, no arrays are allocated and the previous ones are kept.
        if (decalCount != 0) {
            decalWidth = new short[decalCount];
            decalLength = new short[decalCount];
            decalFlags = new byte[decalCount];
            decalBeams = new short[decalCount][];
            for (int i = 0; i < decalCount; i++) {
                decalWidth[i] = (short) Resources.readShort();
                decalLength[i] = (short) Resources.readShort();
                decalFlags[i] = (byte) Resources.readByte();
                int argCount = Resources.readByte();
                decalBeams[i] = new short[argCount];
                for (int j = 0; j < argCount; j++) {
                    decalBeams[i][j] = (short) Resources.readShort();
                }
            }
        }
    }

    // The command type decides its length; type 0 stores byte arguments, others store shorts.
    private static void readEvents() throws Exception {
        int commandLength = 0;
        eventCount = (short) Resources.readShort();
        // A count of zero or less allocates nothing and leaves eventCommands and eventPositions as
        // they were.
        if (eventCount > 0) {
            eventCommands = new short[eventCount][][];
            eventPositions = new int[eventCount];
            for (int i = 0; i < eventCount; i++) {
                byte commandCount = (byte) Resources.readByte();
                eventCommands[i] = new short[commandCount][];
                eventPositions[i] = Resources.readShort();
                for (int j = 0; j < eventCommands[i].length; j++) {
                    byte commandType;
                    // The length includes the type stored at index 0. Type 0 carries 3 byte
                    // arguments, types 1 and 3 carry 4 shorts, and types 2 and 5 carry 6 shorts.
                    if ((commandType = (byte) Resources.readByte()) == 0) {
                        commandLength = 4;
                    } else if (commandType == 1) {
                        commandLength = 5;
                    } else if (commandType == 5) {
                        commandLength = 7;
                    } else if (commandType == 2) {
                        commandLength = 7;
                    } else if (commandType == 3) {
                        commandLength = 5;
                    }
                    eventCommands[i][j] = new short[commandLength];
                    eventCommands[i][j][0] = (short) commandType;
                    for (int k = 1; k < eventCommands[i][j].length; k++) {
                        if (commandType == 0) {
                            eventCommands[i][j][0 + k] = (short) Resources.readByte();
                        } else {
                            eventCommands[i][j][0 + k] = (short) Resources.readShort();
                        }
                    }
                }
            }
        }
    }

    // After the first point, each byte packs signed deltas: bit 7 and bits 3-5 for x, bit 6 and bits 0-2 for y.
    private static void readCurve() throws Exception {
        trackMapX = new byte[segmentCount];
        trackMapY = new byte[segmentCount];
        minimapSpriteIndex = Resources.readByte();
        minimapMirrored = (Resources.readByte() & 1) != 0;
        // The first point is stored as two plain bytes; only the later segmentCount - 1 points are
        // deltas. segmentCount must be set before this method runs.
        trackMapX[0] = (byte) Resources.readByte();
        trackMapY[0] = (byte) Resources.readByte();
        byte x = trackMapX[0];
        byte y = trackMapY[0];
        for (int i = 1; i < segmentCount; i++) {
            byte packed;
            // The sign bits are tested before the delta is applied, so each step moves by -7 to 7.
            // For example, 0xA5 has bit 7 set and bits 3-5 equal to 4, giving dx = -4. It has bit
            // 6 clear and bits 0-2 equal to 5, giving dy = +5.
            byte xSign = (byte) ((packed = (byte) Resources.readByte()) & ~0x7f);
            byte dx = (byte) ((packed & 0x38) >> 3);
            if (xSign != 0) {
                dx *= -1;
            }
            // Points are accumulated in byte arithmetic, so a running sum above 127 or below -128
            // wraps around.
            trackMapX[i] = (byte) (x + dx);
            x = trackMapX[i];
            byte ySign = (byte) (packed & 0x40);
            byte dy = (byte) (packed & 7);
            if (ySign != 0) {
                dy *= -1;
            }
            trackMapY[i] = (byte) (y + dy);
            y = trackMapY[i];
        }
    }

    private static void readSpawns() throws Exception {
        int count;
        if ((count = Resources.readShort()) > 0) {
            spawnX = new int[count];
            spawnY = new int[count];
            spawnFlags = new short[count];
            spawnType = new byte[count];
            spawnRefs = new short[count][];
            spawnSwayAmplitude = new short[count];
            spawnSwayRate = new byte[count];
            for (int i = 0; i < count; i++) {
                byte spriteRef = (byte) Resources.readByte();
                byte frameRef = (byte) Resources.readByte();
                short paletteRef = (short) (byte) Resources.readByte();
                // Refs are kept only when the sprite or the frame is set; when both are -1, the
                // entry in spawnRefs stays null. A negative palette ref is stored as 0.
                if (spriteRef != -1 || frameRef != -1) {
                    spawnRefs[i] = new short[3];
                    spawnRefs[i][0] = (short) spriteRef;
                    spawnRefs[i][1] = (short) frameRef;
                    spawnRefs[i][2] = paletteRef >= 0 ? paletteRef : (short) 0;
                }
                spawnX[i] = Resources.readShort();
                spawnY[i] = Resources.readShort();
                spawnFlags[i] = (short) Resources.readShort();
                spawnType[i] = (byte) Resources.readByte();
                spawnSwayAmplitude[i] = (short) Resources.readShort();
                spawnSwayRate[i] = (byte) Resources.readByte();
            }
        }
        // The first 18 slots are fixed, and each spawn gets one further slot after them, so 5
        // spawns give 23. With no spawns, only the 18 fixed slots exist.
        scaledFrames = new Image[18 + count][][];
        scaledFrameOffsets = new byte[18 + count][][];
    }

    private static void readTiles() throws Exception {
        cueCount = (short) Resources.readShort();
        if (cueCount > 0) {
            cueTypes = new byte[cueCount];
            cueValues = new short[cueCount];
            for (int i = 0; i < cueCount; i++) {
                cueTypes[i] = (byte) Resources.readByte();
                cueValues[i] = (short) Resources.readShort();
            }
        }
        tileCount = (short) Resources.readShort();
        if (tileCount > 0) {
            tileCodes = new short[tileCount];
            tileTimers = new int[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileCodes[i] = (short) Resources.readShort();
                // A tile gets an offset of 12288 only in modes 2 and 3, and only when its bits
                // 12-14 equal 6 (0x6000). Every other tile keeps 0.
                if (saveBlock[5] == 2 && (tileCodes[i] & 0x7000) == 24576) {
                    tileTimers[i] = 12288;
                }
                if (saveBlock[5] == 3 && (tileCodes[i] & 0x7000) == 24576) {
                    tileTimers[i] = 12288;
                }
            }
            // The per-step tile list is present only when tileCount is positive; otherwise
            // trackTiles is not allocated and nothing more is read.
            trackTiles = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                trackTiles[i] = (short) Resources.readShort();
            }
        }
    }

    private static void readSegmentKinds() throws Exception {
        // The count is a signed byte, so a stored count above 127 turns negative and array
        // creation throws. Records follow in the field order below, and each read advances the
        // stream.
        sceneryCount = (byte)Resources.readByte();
        sceneryData = new byte[2][sceneryCount];
        sceneryRoadFlags = new short[sceneryCount];
        sceneryFrames = new byte[3][sceneryCount];
        sceneryPositions = new short[3][sceneryCount];
        sceneryFloorColor = new int[sceneryCount];
        sceneryStripColor = new int[sceneryCount];
        sceneryShadowFrame = new byte[sceneryCount];
        sceneryStripHalfWidth = new short[sceneryCount];
        for(int i = 0; i < sceneryCount; ++i) {
            sceneryRoadFlags[i] = (short)Resources.readShort();
            sceneryData[0][i] = (byte)Resources.readByte();
            sceneryData[1][i] = (byte)Resources.readByte();
            sceneryFrames[0][i] = (byte)Resources.readByte();
            sceneryPositions[0][i] = (short)Resources.readShort();
            sceneryFrames[1][i] = (byte)Resources.readByte();
            sceneryPositions[1][i] = (short)Resources.readShort();
            sceneryFrames[2][i] = (byte)Resources.readByte();
            sceneryPositions[2][i] = (short)Resources.readShort();
            sceneryStripHalfWidth[i] = (short)Resources.readShort();
            sceneryShadowFrame[i] = (byte)Resources.readByte();
            // The red byte is not masked. If it comes back negative, its sign bits land in the
            // alpha byte, which 0xFF000000 sets anyway.
            sceneryFloorColor[i] = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
            sceneryStripColor[i] = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
        }
    }

    private static void loadLevel(int track, int mode, boolean pathOnly) {
        // Reads are strictly sequential. Any exception ends the load silently: fields set before
        // it keep their new values and Resources.closePack is skipped.
        try {
            Resources.openPack(22 + track);
            Resources.seekEntry(mode == 1 ? 1 : 0);
            segmentCount = Resources.readShort();
            // The addition binds before the shift, giving ((finalLap + 1) << 9) *
            // segmentCount. Frame 0 with 100 entries gives 51200.
            finishProgress = (finalLap + 1 << 9) * segmentCount;
            segmentTurns = new int[segmentCount];
            segmentSlopes = new int[segmentCount];
            segmentKinds = new byte[segmentCount];
            segmentFlags = new byte[segmentCount];
            pathValues = new short[segmentCount];
            for(int j = 0; j < segmentCount; ++j) {
                byte rawAngle = (byte)Resources.readSigned();
                // degrees to a 2048-step circle
                segmentTurns[j] = (rawAngle << 11) / 360;
                // Division truncates toward zero, so 90 gives 512 and -45 gives -256.
                segmentSlopes[j] = ((byte)Resources.readSigned() << 11) / 360;
                segmentKinds[j] = (byte)Resources.readSigned();
                segmentFlags[j] = (byte)Resources.readSigned();
                pathValues[j] = (short)Resources.readShort();
            }
            targetCount = (byte)Resources.readByte();
            readCurve();
            // With pathOnly set, only the path table and enemy count are read. The rest of the level
            // stays as it was.
            if(pathOnly) {
                Resources.closePack();
                return;
            }
            trackFlags = Resources.readByte();
            int propCount = Resources.readByte();
            imageIds = new int[3 + propCount];
            // Unused bytes still have to be read to keep the following fields aligned.
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            colorPrimary = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            floorFogColor = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
            wallFogColor = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
            fogStart = Resources.readShort();
            imageIds[2] = Resources.readShort();
            cursorY = Resources.readByte() * 1000;
            weatherKind = Resources.readByte();
            verticalParallax = (Resources.readByte() & 1) != 0;
            roadHalfWidth = Resources.readShort();
            paletteCursor = Resources.readShort();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            startGridLanes = (byte)Resources.readByte();
            // gridMargin is 16 percent of roadHalfWidth. With roadHalfWidth 1000 and startGridLanes
            // 10, gridMargin is 160, startGridLaneWidth 168 and startGridLeft -840. A startGridLanes
            // of 0 throws here, and the catch ends the load.
            gridMargin = roadHalfWidth * 16 / 100;
            startGridLaneWidth = (roadHalfWidth - gridMargin) * 2 / startGridLanes;
            startGridLeft = -(roadHalfWidth - gridMargin);
            wallEvenColor = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
            wallOddColor = 0xFF000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xFF) << 8 | Resources.readByte() & 0xFF;
            boltActive = Resources.readByte() != 0;
            // Bit 2 of trackFlags marks an optional colour block that comes before the palette.
            if((trackFlags & 4) != 0) {
                readStripeColors();
            }
            readRoadColors();
            readTriggers();
            readObjects();
            readProps(propCount);
            readTrackLayers();
            readGradients();
            readMarkers();
            readSpawns();
            readEvents();
            readTiles();
            readSegmentKinds();
            if(mode == 3) {
                targetActors = new Actor[targetCount];

                // Each enemy takes one kind byte and one param short. Other modes skip the same 3
                // bytes per enemy.
                for(int j = 0; j < targetCount; ++j) {
                    targetActors[j] = new Actor(7);
                    byte homeSegment = (byte)Resources.readByte();
                    short homeOffset = (short)Resources.readShort();
                    targetActors[j].homeSegment = homeSegment;
                    targetActors[j].homeOffset = homeOffset;
                    targetActors[j].place(homeSegment, 0, homeOffset, false);
                    targetActors[j].target = -1;
                    targetActors[j].sizeX = 150;
                    targetActors[j].sizeY = 150;
                }
            } else {
                Resources.skip(targetCount * 3);
            }

            Resources.closePack();
        } catch (Exception e) {
        }
    }

    private static void prepareSpawnSprites(boolean build) {
        int[] slots = new int[5];
        int i;
        short spriteId;
        short startFrame;
        short palette;
        for(i = 0; i < spawnRefs.length; ++i) {
            if(spawnRefs[i] != null) {
                spriteId = spawnRefs[i][0];
                startFrame = spawnRefs[i][1];
                palette = spawnRefs[i][2];
                // Sprite 23 is left alone when saveBlock[5] is 2 or 3.
                if((saveBlock[5] != 2 || spriteId != 23) && (saveBlock[5] != 3 || spriteId != 23)) {
                    if(build && (spawnFlags[i] & 128) != 0) {
                        int tint;
                        // Bit 6 picks floorFogColor as the tint instead of wallFogColor.
                        if((spawnFlags[i] & 64) != 0) {
                            tint = floorFogColor;
                        } else {
                            tint = wallFogColor;
                        }

                        // The top three bits of spawnType give the frame count, and slots has 5
                        // entries, so the count must not exceed 5. Frames run on from startFrame:
                        // startFrame 10 with numFrames 3 gives 10, 11, 12, 0, 0.
                        int numFrames = (spawnType[i] & 224) >> 5;
                        slots[0] = startFrame;

                        for(int i2 = 1; i2 < numFrames; ++i2) {
                            slots[i2] = slots[i2 - 1] + 1;
                        }

                        for(int i2 = numFrames; i2 < 5; ++i2) {
                            slots[i2] = 0;
                        }

                        sprites[spriteId].setPalette(palette);
                        buildRotatedFrames(18 + i, spriteId, slots, numFrames, 3, tint, true);
                    } else {
                        markSpriteToLoad(spriteId);
                    }
                }
            }
        }

        if(build) {
            // Unloading waits for this second pass, so every row that shares a sprite has finished
            // baking from it first.
            for(i = 0; i < spawnRefs.length; ++i) {
                if(spawnRefs[i] != null) {
                    spriteId = spawnRefs[i][0];
                    palette = spawnRefs[i][2];
                    if((saveBlock[5] != 2 || spriteId != 23) && (saveBlock[5] != 3 || spriteId != 23)) {
                        if((spawnFlags[i] & 128) != 0) {
                            unloadSprite(spriteId);
                        } else {
                            sprites[spriteId].setPalette(palette);
                            sprites[spriteId].prepare(palette, false);
                        }
                    }
                }
            }
        }

    }

    private static void loadRoadTextures() {

        try {
            Resources.openPack(2);
            int seenLength;
            int[] seen = new int[seenLength = Resources.readInt()];
            int k;
            for(k = 0; k < seenLength; ++k) {
                seen[k] = -1;
            }

            // count distinct image ids referenced by the tables
            int distinct = 0;
            int cell;
            int row;
            byte key;
            for(cell = 0; cell < sceneryCount; ++cell) {
                for(row = 0; row < sceneryData.length; ++row) {
                    key = sceneryData[row][cell];
                    // Ids index seen directly, so each must be from 0 to seenLength - 1. Any other
                    // id throws, and the catch ends the load.
                    if(seen[key] == -1) {
                        seen[key] = cell;
                        ++distinct;
                    }
                }
            }

            // seen is cleared so the build pass can find each id's first occurrence again.
            for(k = 0; k < seenLength; ++k) {
                seen[k] = -1;
            }

            cachedImages = new Image[distinct][31];
            int[] firstIds = new int[distinct];
            // The atlas must exist and atlasOffset must be reset before any strip is built, since
            // every strip is drawn into backgroundImage at atlasOffset.
            backgroundImage = createAtlas(distinct);
            int written = 0;

            int m;
            for(cell = 0; cell < sceneryCount; ++cell) {
                for(row = 0; row < sceneryData.length; ++row) {
                    key = sceneryData[row][cell];
                    if(seen[key] == -1) {
                        seen[key] = 0;
                        buildRoadStrips(key, cachedImages[written], 40, 406, 2, colorPrimary, floorFogColor, imageIds[2], 406);
                        firstIds[written] = key;
                        ++written;
                    }
                }
            }

            // remap image ids to their index in the cache
            for(cell = 0; cell < sceneryCount; ++cell) {
                for(row = 0; row < sceneryData.length; ++row) {
                    for(m = 0; m < distinct; ++m) {
                        if(firstIds[m] == sceneryData[row][cell]) {
                            // After this pass sceneryData holds cache indexes, not resource ids.
                            // Running loadRoadTextures again on the same tables would read them as
                            // ids.
                            sceneryData[row][cell] = (byte)m;
                            break;
                        }
                    }
                }
            }

            Resources.closePack();
        } catch (Exception e) {
        }
    }

    // Mixes colorA over colorB per channel; alpha runs from 0 to 256.
    private static int blendColor(int colorA, int colorB, int alpha) {
        int mask = 16711680;
        int result = colorB & -16777216;
        if(alpha <= 0) {
            return colorB;
        } else if(alpha >= 256) {
            return colorA;
        } else {
            while(mask > 0) {
                // Red's products can pass the int range, but after the arithmetic shift the mask
                // keeps only that channel's eight bits, and those stay exact through the wrap.
                // With alpha 128, channel 0xFF over 0x00 gives 0x7F. The result keeps colorB's
                // alpha byte.
                result |= (colorA & mask) * alpha + (colorB & mask) * (256 - alpha) >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }

    private static int sumStepWidths(int from, int to) {
        int sum = 0;

        for(; from <= to; from += 12) {
            sum += from;
        }

        return sum;
    }

    private static Image createAtlas(int count) {
        atlasOffset = 0;
        // The widths 40, 52, ... 400 are the 31 strips buildRoadStrips renders from 40 to 406 in
        // steps of 12. They sum to 6820, so the atlas is 6820 pixels wide per distinct id and 2
        // high. A count of 0 gives width 0, which Image.createImage rejects.
        return Image.createImage(sumStepWidths(40, 406) * count, 2);
    }

    private static void buildRoadStrips(int id, Image[] images, int startY, int endY, int step, int bottomColor, int topColor, int topLimit, int bottomLimit) {
        int imageIndex = 0;
        int y = startY;
        Sprite sprite = new Sprite();

        try {
            sprite.load(Resources.loadEntry(id), 0);
        } catch (Throwable e) {
        }

        int[] palette = sprite.getPalette(0, 0);
        int[] pixels = new int[endY * step];

        while(y <= endY) {
            int scale = 0;
            int tint = 0;
            if(y > bottomLimit) {
                scale = (y - bottomLimit << 8) / (endY - bottomLimit);
                tint = bottomColor;
            } else if(y <= topLimit) {
                // Tint weight falls linearly from 256 at y == startY to 0 at y == topLimit.
                scale = (y - topLimit << 8) / (startY - topLimit);
                tint = topColor;
            }
            // Maps y to a palette row of about y * 15 / 106 - 1: y 40 gives row 4, and y 406 gives
            // 56, wrapped to 8.
            int frameRow = ((15 * ((y << 16) / 106) >> 16) - 1) % 16;
            images[imageIndex++] = renderRoadStrip(palette, pixels, y, frameRow, 2, tint, scale);
            y += 12; frameRow += 2;
        }

    }

    private static Image renderRoadStrip(int[] palette, int[] pixels, int width, int rowOffset, int rows, int color, int alpha) {

        try {
            // Half the width spans 64 palette entries, one full row, in 8.8 fixed point. For width
            // 40 the step is 819, and 20 columns advance 16380, just under 64 << 8.
            int step = 32768 / width;

            int pos;
            int rowBase;
            for(int r = 0; r < rows; ++r) {
                pos = rowOffset + r;

                // wrap into the 16 palette rows
                for(; pos >= 16; pos -= 16) {
                }

                // pos is a palette index in 8.8 fixed point: pos >> 8 is the entry and pos & 255
                // the blend toward the next one. Each of the 16 rows is 64 entries, so the palette
                // needs at least 1024 entries.
                pos = 64 * pos << 8;
                rowBase = r * width;
                int half = width >> 1;

                // fill both halves symmetrically
                for(int c = 0; c < half; ++c) {
                    int px;
                    int next;
                    int shade;
                    px = palette[pos >> 8];
                    // The last entry of a 64-entry row is not blended with the first entry of the
                    // next row.
                    if(((pos >> 8) + 1) % 64 != 0) {
                        next = palette[(pos >> 8) + 1];
                        px = blendColor(next, px, pos & 255);
                    }

                    shade = blendColor(color, px, alpha);
                    pixels[rowBase + c] = shade;
                    pixels[rowBase + (width - c - 1)] = shade;
                    pos += step;
                }
            }

            // Strips are packed side by side into backgroundImage, and atlasOffset is the x of the next
            // free column. The return value is always null.
            drawPixels(backgroundImage.getGraphics(), pixels, 0, width, atlasOffset, 0, width, 2, true);
            atlasOffset += width;
        }
        catch(Exception e) {}

        return null;
    }

    private static void drawFinishBoard() {
        Actor[] actorList = racers;
        // When the first actor's time entry, raceResults[5], is 0, nothing is drawn.
        if(raceResults[5] == 0) {
            return;
        } else {
            setClipOffset(screenGraphics, 0, 19, 130, 197);
            drawText(textData[24], 513, CENTER_X, 22, 17, 0);
            sprites[15].paintFrame(screenGraphics, 7, CENTER_X, 108, 0, 0, 0);
            sprites[15].paintFrame(screenGraphics, 1, 122, 123, 0, 0, 0);

            for(int i = 0; i < actorList.length; ++i) {
                if(raceResults[5 + i] != 0) {
                    // Rows are 17 pixels apart starting at y 41, ordered by the rank in
                    // raceResults[i]. raceResults[5 + i] holds the time, and 0 hides the row, so
                    // at most 5 actors fit these indexes.
                    int y = 37 + raceResults[0 + i] * 17 + 4;
                    if(actorList[i].status == 0) {
                        screenGraphics.setColor(16711680);
                        fillClipped(screenGraphics, 0, y - 8, 130, 16);
                    }

                    resetBuffer(null);
                    appendNumber(raceResults[0 + i] + 1, false);
                    drawText(builtText, 513, 10, y, 6, 0);
                    sprites[9].paintFrame(screenGraphics, actorList[i].icon, 35, y, 0, 0, 0);
                    int textX = 64;
                    if(actorList[i].status == 0) {
                        textX = 513;
                    }

                    resetBuffer(null);
                    appendTime(raceResults[5 + i], true);
                    drawText(builtText, textX, 60, y, 6, 0);
                }
            }

            if(timeSinceFinish > 12288L && cycleTime > 1228) {
                drawText(textData[25], 64, CENTER_X, 126, 3, 0);
            }

        }
    }

    private static void buildRotatedFrames(int slot, int spriteId, int[] angles, int frameCount, int steps, int tint, boolean shade) {
        // animSlots maps a module byte to the first frame that built images for it. It is cleared
        // on every call, so sharing never crosses slots.
        if(animSlots == null) {
            animSlots = new byte[30];
        }

        int f;
        for(f = 0; f < 30; ++f) {
            animSlots[f] = -1;
        }

        int[] box = new int[4];
        Sprite sprite = sprites[spriteId];
        scaledFrameOffsets[slot] = new byte[frameCount][];
        scaledFrames[slot] = new Image[frameCount][];

        for(f = 0; f < frameCount; ++f) {
            scaledFrameOffsets[slot][f] = new byte[steps << 1];
            scaledFrames[slot][f] = new Image[steps];
        }

        int maxH = 0;
        int maxW = 0;

        // This pass sizes one scratch image to the largest frame so every frame can be drawn into
        // it. Bounds come back in 8-bit fixed point.
        for(f = 0; f < frameCount; ++f) {
            sprite.getFrameRect(box, angles[f], 0, 0, 0, 32, 0, 0);
            box[0] >>= 8;
            box[1] >>= 8;
            box[2] >>= 8;
            box[3] >>= 8;
            if(box[2] - box[0] > maxW) {
                maxW = box[2] - box[0];
            }

            if(box[3] - box[1] > maxH) {
                maxH = box[3] - box[1];
            }
        }

        Image image;
        Graphics graphics = (image = Image.createImage(maxW, maxH)).getGraphics();
        // magenta marks transparent pixels
        int keyColor = graphics.getDisplayColor(16711935) & 16777215;
        // MicroEmulator's image graphics do not implement getDisplayColor and answer -1, which
        // would key out white and leave magenta: then magenta stays itself.
        if (keyColor == 16777215) keyColor = 16711935;

        for(int fi = 0; fi < frameCount; ++fi) {
            sprite.getFrameRect(box, angles[fi], 0, 0, 0, 32, 0, 0);
            box[0] >>= 8;
            box[1] >>= 8;
            box[2] >>= 8;
            box[3] >>= 8;
            int w = box[2] - box[0];
            int h = box[3] - box[1];
            graphics.setColor(16711935);
            fillClipped(graphics, 0, 0, w, h);
            sprite.draw(graphics, angles[fi], 0, -box[0], -box[1], 0, 0, 0);
            int[] sampled = new int[w * h];
            // pixelBuffer must hold at least w * h entries. Rows are read with stride w.
            image.getRGB(pixelBuffer, 0, w, 0, 0, w, h);

            int sh;
            for(int s = 0; s < steps; ++s) {
                int fade;
                if(s >= (4096 - fogStart) * steps / 4096) {
                    fade = 0;
                } else {
                    int div;
                    // The first T = (4096 - fogStart) * steps / 4096 steps fade toward the tint by
                    // ((T - s) / T) squared times 192, in 8-bit units. With steps 3 and fogStart 0, T
                    // is 3 and steps 0, 1 and 2 get 192, 84 and 21. A fogStart of 4096 or more makes
                    // T zero or negative, so the branch above always sets 0 and this division is
                    // never reached.
                    fade = ((div = ((4096 - fogStart) * steps / 4096 - s << 8) / ((4096 - fogStart) * steps / 4096)) * div >> 8) * 192 >> 8;
                }

                // Scale is (s + 1) / steps in 12-bit fixed point. With steps 3 that gives 1365,
                // 2730 and 4096, so the last step is full size. Sizes never drop below 1 pixel.
                int sc = (s + 1 << 12) / steps;
                int sw = w * sc >> 12;
                sh = h * sc >> 12;
                if(sw < 1) {
                    sw = 1;
                }

                if(sh < 1) {
                    sh = 1;
                }

                // Scaled offsets are stored before the reuse check, so a shared frame still keeps
                // its own. They must fit a signed byte.
                scaledFrameOffsets[slot][fi][s << 1] = (byte)(box[0] * sc >> 12);
                scaledFrameOffsets[slot][fi][(s << 1) + 1] = (byte)(box[1] * sc >> 12);
                int tintR = (tint & 16711680) >> 16;
                int tintG = (tint & 0xff00) >> 8;
                int tintB = tint & 255;
                int inv = 255 - fade;
                if(sprite.frameTypes[angles[fi]] == 1) {
                    // The module byte indexes animSlots, so it must be from 0 to 29.
                    byte keyByte = (byte)(sprite.getModule(angles[fi], 0) & 255);
                    // reuse frames already built from the same image
                    if(animSlots[keyByte] >= 0) {
                        // This frame now points at the earlier frame's array. The continue skips
                        // building, and the same happens on every step.
                        scaledFrames[slot][fi] = scaledFrames[slot][animSlots[keyByte]];
                        continue;
                    }

                    // The marker is set only on the last step, so a later frame only shares an
                    // array whose steps are all built.
                    if(s == steps - 1) {
                        animSlots[keyByte] = (byte)(fi & 255);
                    }
                }

                // Inverse scale in 12-bit: sc 1365 gives 12291, about 3.0, so each output pixel
                // samples every third source pixel around the centre, clamped to the edges.
                int zoomStep = 16777216 / sc;

                for(int py = 0; py < sh; ++py) {
                    for(int px = 0; px < sw; ++px) {
                        int sy = ((py - (sh >> 1)) * zoomStep >> 12) + (h >> 1);
                        int sx;
                        if((sx = ((px - (sw >> 1)) * zoomStep >> 12) + (w >> 1)) < 0) {
                            sx = 0;
                        }

                        if(sx >= w) {
                            sx = w - 1;
                        }

                        if(sy < 0) {
                            sy = 0;
                        }

                        if(sy >= h) {
                            sy = h - 1;
                        }

                        int pixel;
                        if(((pixel = pixelBuffer[sx + sy * w]) & 16777215) == keyColor) {
                            // 0x00FF00FF has zero alpha, so key pixels come out transparent from
                            // createRGBImage.
                            pixel = 16711935;
                        } else if(shade && fade != 0) {
                            // Each channel becomes (c * (255 - fade) + tint * fade) >> 8, so fade
                            // 192 is about three quarters tint. Alpha is kept.
                            pixel = pixel & -16777216 | ((pixel & 16711680) >> 16) * inv + tintR * fade >> 8 << 16 | ((pixel & 0xff00) >> 8) * inv + tintG * fade >> 8 << 8 | (pixel & 255) * inv + tintB * fade >> 8;
                        }

                        sampled[px + py * sw] = pixel;
                    }
                }

                scaledFrames[slot][fi][s] = Image.createRGBImage(sampled, sw, sh, true);
            }
        }

    }

    private static void clipToRaceView() {
        setClipOffset(screenGraphics, 0, 19, 130, 89);
    }

    private static void setClipOffset(Graphics graphics, int x, int y, int w, int h) {
        // Clip coordinates are in the translated space. Subtracting the shake offset keeps clips
        // fixed on screen while the content moves.
        graphics.setClip(x - offsetX, y - offsetY, w, h);
    }

    private static void clipRectOffset(Graphics graphics, int x, int y, int w, int h) {
        graphics.clipRect(x - offsetX, y - offsetY, w, h);
    }

    static void startShake(int ticks, int dx, int dy, int amplitude) {
        // A new shake replaces a running one only when its amplitude is at least the current one,
        // so weaker requests are dropped until it ends. A length of 0 ticks or less never starts,
        // so updateShake never divides by it.
        if(shakeTicks <= 0 || shakeAmplitude <= amplitude) {
            shakeTotalTicks = ticks;
            shakeDx = dx;
            shakeDy = dy;
            shakeAmplitude = amplitude;
            shakeSign = 1;
            shakeTicks = ticks;
        }

    }

    static void resetShake() {
        shakeTicks = 0;
        resetTranslation();
    }

    private static void updateShake(int step) {
        if(shakeTicks > 0) {
            // Amplitude falls linearly from shakeAmplitude to 0 as ticks run out, in 12-bit.
            // Distance 8, duration 4, dx 2 and step 1 give x offsets 8, -7, 6 and so on.
            int amount = (shakeTicks * shakeAmplitude << 12) / shakeTotalTicks;
            setTranslation((shakeDx * amount >> 12) * shakeSign, (shakeDy * amount >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeTicks -= step;
            if(shakeTicks <= 0) {
                resetTranslation();
            }

        }
    }

    private static void resetTranslation() {
        setTranslation(0, 0);
    }

    private static void setTranslation(int x, int y) {
        // translate is relative, so the previous offset is subtracted to land exactly on (x, y).
        screenGraphics.translate(x - offsetX, y - offsetY);
        offsetX = x;
        offsetY = y;
    }

    private static void initSpeedRays() {
        for(int i = 0; i < 5; ++i) {
            speedRays[i][0] = Resources.random(0, 2048);
            speedRays[i][1] = Resources.random(0, 100);
        }

    }

    private static void drawSpeedRays() {
        if(player.speed <= 0) {
            return;
        } else if(player.boosting || player.state == 4 && player.speed > 0 || player.counter > 15 && (player.flags & 4) == 0) {
            if(player.state == 4 || player.accelerating && player.speed > player.maxSpeed[1] || player.state == 3 && (player.timer <= 9625 && player.timer > 9216 || player.timer <= 2662 && player.timer > 2253)) {
                screenGraphics.setColor(16777215);

                for(int i = 0; i < 5; ++i) {
                    // (512 - a) & 2047 is a quarter turn back, giving the sine from the cosine table.
                    // Table values are 12-bit, hence >> 12.
                    short cos = Resources.cosTable[512 - speedRays[i][0] & 2047];
                    short sin = Resources.cosTable[speedRays[i][0] & 2047];
                    int len = speedRays[i][1] + 20;
                    screenGraphics.drawLine(CENTER_X + (cos * len >> 12), 72 + (sin * len >> 12), CENTER_X + (cos * (len + 44) >> 12), 72 + (sin * (len + 15) >> 12));
                }

            }
        }
    }

    private static void initSparkles() {
        for(int i = 0; i < 40; ++i) {
            sparkles[i][0] = (short)Resources.random(0, 2048);
            sparkles[i][1] = (short)Resources.random(0, 60);
        }

    }

    private static void drawSparkles(int x, int y) {
        int i = player.timer;
        if(player.state == 3 && i <= 9625 && i > 6963) {
            setClipOffset(screenGraphics, 0, 19, 130, 89);
            // clipRect intersects with the clip just set, leaving the inner 128 by 87 area.
            clipRectOffset(screenGraphics, 1, 20, 128, 87);
            screenGraphics.setColor(16777215);

            for(i = 0; i < 40; ++i) {
                short cos = Resources.cosTable[512 - sparkles[i][0] & 2047];
                short sin = Resources.cosTable[sparkles[i][0] & 2047];
                short radius = sparkles[i][1];
                screenGraphics.drawLine(x + (cos * radius >> 12), y + (sin * radius >> 12), x + (cos * (radius + 20) >> 12), y + (sin * (radius + 20) >> 12));
            }

        }
    }

    private static void initSlots() {
        int i;
        if(saveBlock[5] == 3) {
            rankSlotCount = 2;
            slotDirty = new boolean[rankSlotCount];
            shownOrder = new int[rankSlotCount];
            rankIconX = new int[rankSlotCount];

            for(i = 0; i < rankSlotCount; ++i) {
                slotDirty[i] = false;
                // shownOrder maps rank to actor index, so ranks must be distinct and below count.
                shownOrder[racers[i].rank] = i;
            }

            rankIconX[0] = 48;
            rankIconX[1] = 95;
        } else {
            rankSlotCount = 5;
            shownOrder = new int[rankSlotCount];
            rankIconX = new int[rankSlotCount];
            slotDirty = new boolean[5];
            fadeStep = 3;
            hintTime = 0;
            shownHint = -1;
            shownItem = -1;
            shownItemCount = -1;

            for(i = 0; i < rankSlotCount; ++i) {
                shownOrder[racers[i].rank] = i;
                slotDirty[i] = false;
            }

            slotsMoved = false;
            resetSlotY();
        }

    }

    private static void clearSlots() {
        shownOrder = null;
        rankIconX = null;
        slotDirty = null;
    }

    private static void resetSlotY() {
        for(int i = 0; i < rankSlotCount; ++i) {
            // Slot rows start at y 44, 19 apart: 44, 63, 82, 101, 120.
            rankIconX[i] = 44 + i * 19;
        }

    }

    private static void moveSlot() {
        int moved = shownOrder[rankMovedFrom];

        // Moves the entry at rankMovedFrom up to rankMovedTo and shifts the ones between down by one: [a, b,
        // c, d] with rankMovedFrom 3 and rankMovedTo 1 becomes [a, d, b, c]. rankMovedTo must not exceed
        // rankMovedFrom.
        for(int i = rankMovedFrom; i > rankMovedTo; --i) {
            shownOrder[i] = shownOrder[i - 1];
        }

        shownOrder[rankMovedTo] = moved;
        slotsMoved = true;
    }

    private static void drawHud() {
        int iconsDirty = 0;
        Actor[] list = racers;
        Actor self = player;
        if (saveBlock[5] != 3 && fadeStep == 3) {
            for (int racer = 0; racer < rankSlotCount; racer++) {
                // shownOrder is the slot order shown on screen. At most one out-of-place racer is
                // handed to moveSlot per frame, with rankMovedFrom >= rankMovedTo.
                if (shownOrder[list[racer].rank] != racer) {
                    rankMovedFrom = list[racer].rank;
                    for (int rank = 0; rank < rankSlotCount; rank++) {
                        if (shownOrder[rank] == racer) {
                            rankMovedTo = rank;
                            break;
                        }
                    }
                    if (rankMovedFrom < rankMovedTo) {
                        int tmp = rankMovedTo;
                        rankMovedTo = rankMovedFrom;
                        rankMovedFrom = tmp;
                    }
                    moveSlot();
                    break;
                }
            }
        }
        for (int racer = 0; racer < list.length; racer++) {
            Actor current = list[racer];
            // Racers in states 5, 6 and 9 show a timer meter. Their dirty flag stays set until the
            // slot is drawn while out of those states.
            if (slotDirty[racer] || current.state == 5 || current.state == 6 || current.state == 9) {
                slotDirty[racer] = true;
                iconsDirty = 1;
            }
        }
        int partial;
        // Partial mode repaints only the dirty icon slots. Otherwise the whole top strip is
        // repainted from its background first.
        if ((partial = !fullRepaint && !slotsMoved && fadeStep == 3 ? 1 : 0) == 0 || iconsDirty != 0) {
            slotsMoved = false;
            if (saveBlock[5] != 3) {
                updateRankSlots();
            }
            setClipOffset(screenGraphics, 0, 0, 130, 19);
            if (partial == 0) {
                sprites[15].paintFrame(screenGraphics, 0, CENTER_X, 0, 0, 0, 0);
                setClipOffset(screenGraphics, 0, 0, 130, 18);
            }
            if (partial != 0) {
                for (int slot = 0; slot < rankSlotCount; slot++) {
                    if (slotDirty[shownOrder[slot]]) {
                        setClipOffset(screenGraphics, rankIconX[slot] - 9 - 1, 0, 20, 19);
                        sprites[15].paintFrame(screenGraphics, 0, CENTER_X, 0, 0, 0, 0);
                    }
                }
            }
            if (saveBlock[5] == 3) {
                setClipOffset(screenGraphics, 0, 0, 130, 38);
                sprites[15].paintFrame(screenGraphics, 2, 46, 0, 0, 0, 0);
            } else {
                setClipOffset(screenGraphics, 0, 0, 130, 38);
                sprites[15].paintFrame(screenGraphics, 2, 44 + player.rank * 19, 0, 0, 0, 0);
            }
            setClipOffset(screenGraphics, 0, 0, 130, 38);
            // With saveBlock[5] equal to 3, the HUD shows two team columns, team 0 at the left
            // and any other team at the right, instead of rank slots.
            if (saveBlock[5] == 3) {
                for (int racer = 0; racer < list.length; racer++) {
                    int iconX;
                    int scoreX;
                    if (list[racer].team == 0) {
                        iconX = 48;
                        scoreX = 80;
                    } else {
                        iconX = 95;
                        scoreX = 127;
                    }
                    setClipOffset(screenGraphics, scoreX - 20, 5, 20, 10);
                    sprites[15].paintFrame(screenGraphics, 0, CENTER_X, 0, 0, 0, 0);
                    setClipOffset(screenGraphics, 0, 0, 130, 38);
                    int icon = list[racer].icon;
                    if (list[racer].effectTimer > 0 && list[racer].effectType == 2) {
                        icon = 5;
                    }
                    sprites[9].paintFrame(screenGraphics, icon, iconX, 10, 0, 0, 0);
                    if (list[racer].state == 5 || list[racer].state == 6 || list[racer].state == 9) {
                        setClipOffset(screenGraphics, iconX - 9 - 1, 0, 20, 19);
                        // The meter shows the time left in the state, out of that state's scale.
                        Actor.paintTimedFrame(sprites[62], 0, iconX, 10, stateDurations[list[racer].state] - list[racer].stateTime, stateRates[list[racer].state]);
                        setClipOffset(screenGraphics, 0, 0, 130, 38);
                    }
                    resetBuffer(null);
                    appendNumber(list[racer].score, false);
                    drawText(builtText, 64, scoreX, 10, 10, 0);
                }
            } else {
                for (int slot = 0; slot < list.length; slot++) {
                    Actor current;
                    if ((current = list[shownOrder[slot]]).state != 5 && current.state != 6 && current.state != 9) {
                        slotDirty[shownOrder[slot]] = false;
                    }
                    int icon = current.icon;
                    if (current.effectTimer > 0 && current.effectType == 2) {
                        icon = 5;
                    }
                    sprites[9].paintFrame(screenGraphics, icon, rankIconX[slot], 9, 0, 0, 0);
                    if (slotDirty[shownOrder[slot]]) {
                        setClipOffset(screenGraphics, rankIconX[slot] - 9 - 1, 0, 20, 19);
                        Actor.paintTimedFrame(sprites[62], 0, rankIconX[slot], 9, stateDurations[current.state] - current.stateTime, stateRates[current.state]);
                        setClipOffset(screenGraphics, 0, 0, 130, 38);
                    }
                }
            }
            // The lap shown is clamped to 0..currentFrame; with finalLap 2 it reads at most 3/3.
            int lap = Math.max(Math.min(player.lap, finalLap), 0);
            resetBuffer(null);
            appendNumber(lap + 1, true);
            appendChar('/');
            appendNumber(finalLap + 1, true);
            drawText(builtText, 513, 29, 10, 10, 0);
        }
        int item = self.heldItem;
        int itemIcon = self.heldItem;
        if (fullRepaint || player.rank != player.previousRank) {
            if (!fullRepaint) {
                setClipOffset(screenGraphics, 4, 108, 37, 22);
            } else {
                setClipOffset(screenGraphics, 0, 108, 130, 22);
            }
            sprites[15].paintFrame(screenGraphics, 7, CENTER_X, 108, 0, 0, 0);
        }
        // Once the player has finished, the item, score, banner and rank areas below are no longer
        // drawn.
        if (player.lap > finalLap) {
            return;
        }
        if (player.lap <= finalLap) {
            if (item != -1 && (fullRepaint || shownItem != item || shownItemCount != self.heldItemCount)) {
                shownItem = itemIcon;
                shownItemCount = self.heldItemCount;
                // Item ids above 5 share icon 5. Item 0 held more than once uses icon 6.
                if (item > 5) {
                    itemIcon = 5;
                }
                if (self.heldItem == 0 && self.heldItemCount > 1) {
                    itemIcon = 6;
                }
                setClipOffset(screenGraphics, 50, 104, 31, 31);
                sprites[15].paintFrame(screenGraphics, 7, CENTER_X, 108, 0, 0, 0);
                itemSprite.paintFrame(screenGraphics, itemIcon, CENTER_X, 119, 0, 0, 0);
            }
            if (item == -1) {
                if (shownItem >= 0) {
                    setClipOffset(screenGraphics, 50, 104, 31, 31);
                    sprites[15].paintFrame(screenGraphics, 7, CENTER_X, 108, 0, 0, 0);
                    shownItem = -1;
                    self.heldItemCount = -1;
                }
                // A hint is counted when its item is used up and stops showing after 5 counts.
                if (shownHint >= 0 && hintCounts[shownHint] < 5) {
                    hintCounts[shownHint]++;
                }
                shownHint = -1;
                hintTime = 0;
            } else {
                // Each hint is shown only for the first few pickups of its item
                if (self.itemCooldown <= 0 && hintTime < 12288) {
                    int hint;
                    shownHint = hint = Actor.hintIndex(item);
                    if (hintCounts[hint] < 5) {
                        setClipOffset(screenGraphics, 0, 19, 130, 89);
                        drawText(Actor.hintText(item), 64, CENTER_X, 101, 3, 0);
                    }
                }
                if (self.itemCooldown <= 0) {
                    // The hint stays up until 12288 units of frame time have passed with no item
                    // cooldown.
                    hintTime += dtFixed;
                }
            }
        }
        // Besides full redraws, the score is refreshed after scoreRedrawTimer passes 500 and on
        // every frame of a bonus count.
        if ((fullRepaint || scoreRedrawTimer > 500 || lapTimeTimer > 0) && saveBlock[5] != 3) {
            drawScore();
            scoreRedrawTimer = 0;
        }
        if (saveBlock[5] == 3) {
            if (fullRepaint || targetsLeft != shownTargetsLeft) {
                setClipOffset(screenGraphics, 90, 108, 33, 22);
                sprites[15].paintFrame(screenGraphics, 7, CENTER_X, 108, 0, 0, 0);
            }
            if (fullRepaint || targetsLeft != shownTargetsLeft) {
                setClipOffset(screenGraphics, 0, 108, 130, 22);
                drawText(textData[27], 64, 120, 128, 10, 0);
                sprites[15].paintFrame(screenGraphics, 3, 123, 118, 0, 0, 0);
            }
            if (fullRepaint || targetsLeft != shownTargetsLeft) {
                setClipOffset(screenGraphics, 0, 0, 130, 130);
                resetBuffer(null);
                appendNumber(targetsLeft, false);
                drawText(builtText, 64, 107, 118, 10, 0);
                shownTargetsLeft = targetsLeft;
            }
        }
        if (lapBannerTimer > 0 && self.lap <= finalLap && self.lap > 0) {
            setClipOffset(screenGraphics, 0, 19, 130, 89);
            int slide = Resources.curve(24576 - lapBannerTimer, 32, 24576);
            Actor.paintTimedFrame(sprites[11], 2, 140 - slide, 96, lapBannerTimer % 4096, 4096);
            // Banner frames start at lap 1, and the condition above keeps self.lap above 0, so the
            // index is never negative.
            sprites[11].paintFrame(screenGraphics, -1 + self.lap, 140 - slide, 96, 0, 0, 0);
        }
        if (fullRepaint || player.rank != player.previousRank) {
            setClipOffset(screenGraphics, 0, 108, 130, 22);
            rankSprite.paintFrame(screenGraphics, 0 + player.rank, 4, 119, 0, 0, 0);
        }
        if (fullRepaint || scoreRedrawTimer == 0) {
            // This corner is repainted on a full redraw and whenever scoreRedrawTimer is 0, which
            // includes the frame right after drawScore.
            setClipOffset(screenGraphics, 122, 123, 8, 7);
            sprites[15].paintFrame(screenGraphics, 1, 122, 123, 0, 0, 0);
        }
    }

    private static void drawScore() {
        int lap = player.lap;
        int anchor = 64;
        int score = 0;
        int visible = 1;
        if (saveBlock[5] == 2) {
            score = timeRemaining;
        } else {
            // Blink while the bonus is being counted
            if (lapTimeTimer > 0 && lapTimeTimer % 2048 < 1024) {
                visible = 0;
            }
            // While racing, the total is the sum of lap scores up to the current lap. After the
            // finish, raceResults[5] is used.
            if ((lap = Math.max(lap, 0)) > finalLap) {
                score = raceResults[5];
            } else {
                for (int l = 0; l <= lap; l++) {
                    score += player.lapTimes[l];
                }
            }
            if (lapTimeTimer > 0) {
                score = shownLapTime;
                if (shownLapBest) {
                    anchor = 513;
                }
            }
        }
        if (lapTimeTimer <= 0 && player.lap <= finalLap) {
            int thousands;
            // Outside a bonus count, the score is redrawn only when its thousands change; 12345 to
            // 12999 causes no redraw unless fullRepaint is set.
            if ((thousands = score / 1000) == lastScoreThousands && !fullRepaint) {
                return;
            }
            lastScoreThousands = thousands;
        }
        setClipOffset(screenGraphics, 92, 108, 38, 15);
        sprites[15].paintFrame(screenGraphics, 7, CENTER_X, 108, 0, 0, 0);
        resetBuffer(null);
        appendTime(score, false);
        if (visible != 0) {
            drawText(builtText, anchor, 92, 120, 6, 0);
            // The width is kept from the last visible draw, so the meter below still has a width
            // on hidden frames.
            scoreTextWidth = lastTextWidth(anchor);
        }
        if (lapTimeTimer > 4096 && lap > 1 && shownLapBest && saveBlock[5] != 2) {
            setClipOffset(screenGraphics, 92, 108, scoreTextWidth, 15);
            // Runs only while lapTimeTimer exceeds 4096. Example: 6144 shows 2048 of 4096.
            Actor.paintTimedFrame(sprites[22], 2, 92 + (scoreTextWidth >> 1), 120, 8192 - lapTimeTimer, 4096);
        }
    }

    private static void drawMinimap() {
        if (minimapMirrored) {
            hudSprite.draw(screenGraphics, 0, 0, 90 + minimapWidth, 31, 1, 0, 0);
            sprites[12].paintFrame(screenGraphics, 55, 90 + minimapWidth - trackMapX[0], 31 + trackMapY[0], 0, 0, 0);
        } else {
            hudSprite.draw(screenGraphics, 0, 0, 90, 31, 0, 0, 0);
            sprites[12].paintFrame(screenGraphics, 55, 90 + trackMapX[0], 31 + trackMapY[0], 0, 0, 0);
        }
        screenGraphics.setColor(255);
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                drawMinimapMarker(opponents[i].segment, opponents[i].segmentPos);
            }
        }
        // The player's red marker is drawn after the rivals' blue ones so it stays on top.
        screenGraphics.setColor(16711680);
        drawMinimapMarker(player.segment, player.segmentPos);
    }

    private static void drawMinimapMarker(int segment, int offset) {
        int previous = prevSegment(segment);
        int x = trackMapX[segment];
        int previousX = trackMapX[previous];
        if (minimapMirrored) {
            // The mirrored map is drawn from x = 90 + minimapWidth, so points are flipped as
            // minimapWidth - x to match.
            x = minimapWidth - x;
            previousX = minimapWidth - previousX;
        }
        int dx = x - previousX;
        int dy = trackMapY[segment] - trackMapY[previous];
        // Interpolate between the two map points by the offset within the segment (1/512 units)
        int px = 90 + (dx * offset >> 9) + previousX;
        int py = 31 + (dy * offset >> 9) + trackMapY[previous];
        fillClipped(screenGraphics, px - 2, py - 2, 5, 5);
    }

    /** Overall race progress: laps, segments and offset within the segment, in 1/512 units. */
    static int raceProgress(Actor racer) {
        // Example: 100 segments, lap 1, segment 3, offset 200 gives 100*512 + 1536 + 200 = 52936.
        // This assumes segmentPos stays below 512.
        return segmentCount * (racer.lap << 9) + (racer.segment << 9) + racer.segmentPos;
    }

    private static void updateRanking() {
        Actor[] list = racers;
        for (int i = 0; i < list.length; i++) {
            // previousRank is snapshotted before any swap; drawHud compares the two to decide
            // whether the rank icon needs redrawing.
            list[i].previousRank = list[i].rank;
            // Progress freezes once a racer is past finalLap, so finishers keep their last value.
            if (list[i].lap <= finalLap) {
                list[i].progress = raceProgress(list[i]);
            }
        }
        for (int i = 0; i < list.length; i++) {
            Actor racer;
            if ((racer = list[i]).lap <= finalLap) {
                // Keeps racerByRank[racer.rank] == racer.slot by swapping ranks with the racer ahead. The
                // swapping stops at any racer who has finished, so finishers are never passed on
                // progress.
                while (racer.rank > 0 && list[racerByRank[racer.rank - 1]].lap <= finalLap && list[racerByRank[racer.rank - 1]].progress < racer.progress) {
                    Actor other = list[racerByRank[racer.rank - 1]];
                    racer.rank--;
                    other.rank++;
                    racerByRank[racer.rank] = racer.slot;
                    racerByRank[other.rank] = other.slot;
                }
                // Near the finish, racers that already finished drop behind
                if (racer.progress > finishProgress - 1024) {
                    while (racer.rank < racerByRank.length - 1 && list[racerByRank[racer.rank + 1]].lap > finalLap) {
                        Actor other = list[racerByRank[racer.rank + 1]];
                        racer.rank++;
                        other.rank--;
                        racerByRank[racer.rank] = racer.slot;
                        racerByRank[other.rank] = other.slot;
                    }
                }
            }
        }
    }

    private static void projectRoad() {
        int midDepth = 0;
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;
        int segment = cameraSegment;
        int heading = cameraHeading;
        int slope = segmentSlopes[segment] - cameraSlope;
        int x = -cameraOffsetX;
        int depth = -cameraDepth;
        int baseHeight = -cameraHeight;
        // Angles run 2048 to a turn, so cosTable[512 - a & 0x7ff] is the sine of a. The climb is
        // the player's offset along its segment, scaled by that segment's slope relative to the
        // camera.
        int climb = player.segmentPos * Resources.cosTable[512 - (segmentSlopes[player.segment] - cameraSlope) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // When the camera trails on another segment, that whole segment (512 units) is also
            // climbed, so the road is drawn from the player's ground level.
            climb += Resources.cosTable[512 - (segmentSlopes[cameraSegment] - cameraSlope) & 0x7ff] << 9 >> 12;
        }
        int playerHeight = player.cameraPull;
        if ((player.flags & 0x100) != 0) {
            playerHeight = 0;
        }
        int height = baseHeight - (climb + playerHeight);
        firstVisibleSegment = segment;
        int roadWidth = roadHalfWidth << 1;
        int slice;
        for (slice = 0; slice < 8; slice++) {
            bucketCount[slice] = 0;
            int dirX = -Resources.cosTable[512 - heading & 0x7ff];
            int dirDepth = Resources.cosTable[heading & 0x7ff] * Resources.cosTable[slope & 0x7ff] >> 12;
            short dirHeight = Resources.cosTable[512 - slope & 0x7ff];
            slotSegment[slice] = segment;
            slotX[slice] = x;
            slotDepth[slice] = depth;
            slotY[slice] = height;
            slotDirX[slice] = dirX;
            slotDirDepth[slice] = dirDepth;
            slotDirHeight[slice] = dirHeight;
            int startX = x - roadHalfWidth;
            int startDepth = depth;
            int startHeight = height;
            // The table is scaled by 4096, so dir << 9 >> 12 advances exactly one 512-unit segment
            // per slice.
            x += dirX << 9 >> 12;
            depth += dirDepth << 9 >> 12;
            height += dirHeight << 9 >> 12;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endHeight = height;
            midDepth = startDepth + (endDepth - startDepth >> 1);
            slotWidth[slice] = 0;
            slotScale[slice] = 0;
            // A slice ending in front of the near plane (depth 370) keeps width and scale 0, which
            // marks it as not drawn.
            if (endDepth >= 370) {
                // Clip the slice start against the near plane
                if (startDepth < 370) {
                    // Fraction of the slice hidden behind the near plane, in 1/4096. For example,
                    // start 170 and end 570 give (200 << 12) / 400 = 2048, so the start moves
                    // halfway.
                    int clipFraction = (370 - startDepth << 12) / (endDepth - startDepth);
                    startX = ((endX - startX) * clipFraction >> 12) + startX;
                    startHeight = ((endHeight - startHeight) * clipFraction >> 12) + startHeight;
                    startDepth = 370;
                }
                int scale = (projectionScale << 12) / startDepth;
                int screenY = 42 - (startHeight * scale >> 12);
                int screenX = CENTER_X + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                int horizonY = 42 - startHeight * projectionScale / midDepth;
                // Screen rows are rounded up to an even value, so 41 and 42 both become 42.
                int evenScreenY = screenY + 1 & ~1;
                int evenHorizonY = horizonY + 1 & ~1;
                // Width is held between 40 and 406 pixels. A narrow road grows about its centre; a
                // wide one is cut, shifted by half the excess plus a share set by the camera's
                // lateral offset.
                if (width < 40) {
                    screenX += width - 40 >> 1;
                    width = 40;
                } else if (width > 406) {
                    int excess = width - 406;
                    screenX += (excess >> 1) + excess * cameraOffsetX / (roadHalfWidth << 1);
                    width = 406;
                }
                slotScreenX[slice] = screenX;
                slotScreenY[slice] = evenScreenY;
                slotWidth[slice] = width;
                slotHorizonY[slice] = evenHorizonY;
                slotScale[slice] = scale;
            }
            segment = nextSegment(segment);
            // The heading adds up the per-segment turns, while slope is read absolute from each segment
            // relative to the camera.
            heading += segmentTurns[segment];
            slope = segmentSlopes[segment] - cameraSlope;
        }
        // Project the far end of the last slice
        int endScale = (projectionScale << 12) / endDepth;
        int endScreenY = 42 - (endHeight * endScale >> 12);
        int endScreenX = CENTER_X + (endX * endScale >> 12);
        int endWidth = roadWidth * endScale >> 12;
        int endHorizonY = 42 - endHeight * projectionScale / midDepth;
        int evenEndScreenY = endScreenY + 1 & ~1;
        int evenEndHorizonY = endHorizonY + 1 & ~1;
        slotX[slice] = x;
        slotDepth[slice] = depth;
        slotY[slice] = height;
        if (endWidth < 40) {
            endScreenX += endWidth - 40 >> 1;
            endWidth = 40;
        }
        slotScreenX[slice] = endScreenX;
        slotScreenY[slice] = evenEndScreenY;
        slotWidth[slice] = endWidth;
        slotHorizonY[slice] = evenEndHorizonY;
        slotScale[slice] = endScale;
    }

    private static void drawTrack() {
        int hasMarker = 0;
        int drewSide = 0;
        int segment;
        int prevSegment = prevSegment(segment = cameraSegment);
        // Lowest scanline still free to paint. Rows go from near to far, and each painted row
        // moves this upward (see the end of the row), so farther rows never overdraw nearer ones.
        freeScanline = 108 + (offsetY != 0 ? 2 : 0);
        int floorY = 108;
        int clipX = 0;
        int clipW = 130;
        int clipRight = 130;
        clipToRaceView();
        // Perspective skew as a 12-bit fixed-point ratio, later applied as extra * tilt >> 12. It
        // divides by roadHalfWidth, so roadHalfWidth must not be zero. Example: cameraOffsetX 64 and roadHalfWidth 128 give (64
        // << 12) / 256 = 1024, a quarter.
        int tilt = (cameraOffsetX << 12) / (roadHalfWidth << 1);
        // Row clip state narrows as walls are met. slotClipLeft and slotClipWidth keep each row's window, and
        // slot 8 keeps the final one, so those arrays and the slotScreenX/slotScreenY/slotWidth arrays (read at
        // row + 1) need at least 9 entries.
        for (int row = 0; row < 8; row++) {
            int leftClosed = 0;
            int rightClosed = 0;
            if (slotWidth[row] != 0) {
                slotClipBottom[row] = floorY;
                slotClipLeft[row] = clipX;
                slotClipWidth[row] = clipW;
                int x0 = slotScreenX[row];
                int y0 = slotScreenY[row];
                int w0 = slotWidth[row];
                int x1 = slotScreenX[row + 1];
                int y1 = slotScreenY[row + 1];
                int w1 = slotWidth[row + 1];
                int splitY = slotHorizonY[row];
                int span0 = w0;
                int span1 = w1;
                byte type = segmentKinds[segment];
                short typeFlags = sceneryRoadFlags[type];
                short prevFlags = sceneryRoadFlags[segmentKinds[prevSegment]];
                // Only rows whose projection lies in the view band between scanlines 19 and 108
                // are drawn.
                if (y0 >= 19 && y1 <= 108) {
                    int depth;
                    int fade;
                    if ((depth = slotDepth[row]) > fogStart) {
                        // Subtraction binds tighter than the shift, so this is ((depth - fogStart) <<
                        // 8) / (4096 - fogStart). That is a 0..256 fog weight between fogStart and depth
                        // 4096. Example: fogStart 2048 and depth 3072 give 262144 / 2048 = 128. fogStart
                        // must stay below 4096.
                        fade = (depth - fogStart << 8) / (4096 - fogStart);
                    } else {
                        fade = 0;
                    }
                    int leftWall = (typeFlags & 0x20) != 0 ? 1 : 0;
                    int rightWall = (typeFlags & 0x10) != 0 ? 1 : 0;
                    // Alternating segments get alternating wall colours, so consecutive segments
                    // can be told apart.
                    int wallColor = (segment & 1) == 0 ? wallEvenColor : wallOddColor;
                    int shadedWall = blendColor(wallFogColor, wallColor, fade);
                    screenGraphics.setColor(shadedWall);
                    int bottom = freeScanline;
                    if (leftWall != 0) {
                        int from;
                        int to;
                        if (x0 < x1) {
                            from = x0;
                            to = x1;
                        } else {
                            from = x1;
                            to = x0;
                            if (x0 > clipX) {
                                slotClipWidth[row] += slotClipLeft[row] - to;
                                slotClipLeft[row] = to;
                            }
                        }
                        if (to > clipRight) {
                            to = clipRight;
                        }
                        if (to > clipX) {
                            // When there was no earlier wall to join, the wall is stretched to the
                            // screen edge so no gap is left behind it.
                            if (drewSide == 0 || row == 0) {
                                from = 0;
                            }
                            if ((prevFlags & 0x20) == 0) {
                                from = 0;
                            }
                            if (from < clipX) {
                                from = clipX;
                            }
                            fillClipped(screenGraphics, from, 19, to - from, bottom - 19);
                            clipW += clipX - to;
                            clipX = to;
                        }
                        leftClosed = 1;
                    }
                    if (rightWall != 0) {
                        int outer = x0 + span0;
                        int inner;
                        if ((inner = x1 + span1) > outer) {
                            int swap = outer;
                            outer = inner;
                            inner = swap;
                            // The right wall's inner edge narrows the row window, but only while
                            // it is still inside the current clip.
                            if (swap < clipRight) {
                                slotClipWidth[row] = inner - slotClipLeft[row];
                            }
                        }
                        if (inner < clipX) {
                            inner = clipX;
                        }
                        if (inner < clipRight) {
                            if (drewSide == 0 || row == 0) {
                                outer = 130;
                            }
                            if ((prevFlags & 0x10) == 0) {
                                outer = 130;
                            }
                            if (outer > clipRight) {
                                outer = clipRight;
                            }
                            fillClipped(screenGraphics, inner, 19, outer - inner, bottom - 19);
                            clipW = inner - clipX;
                        }
                        rightClosed = 1;
                    }
                    drewSide = 1;
                    // Flags 0x80 and 0x40 close a side without drawing a wall, so no floor is
                    // drawn past it.
                    if ((typeFlags & 0x80) != 0) {
                        leftClosed = 1;
                    }
                    if ((typeFlags & 0x40) != 0) {
                        rightClosed = 1;
                    }
                    clipRight = clipX + clipW;
                    if (y0 < y1) {
                        if (y0 < floorY) {
                            floorY = y0 + 1;
                        }
                        slotClipBottom[row] = floorY;
                    } else if (y0 >= y1) {
                        int y = y0;
                        // Keeps the start of this row below scanlines already painted by nearer
                        // rows.
                        if (y0 >= freeScanline) {
                            y = freeScanline - 2;
                        } else if (y >= 108) {
                            y = 106;
                        }
                        if (y1 < 19) {
                            y1 = 19;
                        }
                        if (y >= y1 && slotClipWidth[row] > 0) {
                            // Depth-based fog weight, ((depth + 512) << 8) * 11 >> 16. Example:
                            // depth 3584 gives 1048576 * 11 >> 16 = 176.
                            int floorColor = blendColor(floorFogColor, sceneryFloorColor[type], (slotDepth[row] + 512 << 8) * 11 >> 16);
                            // With an open side, look for object entries 4096 or 4097 in this row.
                            // Their presence makes the side floor stop near the road edge instead
                            // of filling to the clip.
                            if (leftClosed == 0 || rightClosed == 0) {
                                hasMarker = 0;
                                int entry = slotSegment[row];
                                int first = trackTiles[entry] & 0x7ff;
                                int count = trackTiles[entry] >> 11;
                                for (int j = first; j < first + count; j++) {
                                    if (tileCodes[j] == 4097 || tileCodes[j] == 4096) {
                                        hasMarker = 1;
                                        break;
                                    }
                                }
                            }
                            if (leftClosed == 0 && rightClosed == 0 && (typeFlags & 1) != 0) {
                                screenGraphics.setColor(floorColor);
                                fillClipped(screenGraphics, clipX, y1, clipRight - clipX, y0 - y1);
                            } else {
                                if (leftClosed == 0) {
                                    int edge = Math.max(x0, x1) + 6;
                                    int start;
                                    if (hasMarker != 0) {
                                        // A margin of 50/128 of the wider row width is added
                                        // outside the road edge.
                                        start = Math.max(edge - (50 * Math.max(w0, w1) >> 7), clipX);
                                    } else {
                                        start = clipX;
                                    }
                                    int end = Math.min(edge, clipRight);
                                    if (start < end) {
                                        screenGraphics.setColor(floorColor);
                                        fillClipped(screenGraphics, start, y1, end - start, y0 - y1);
                                    }
                                }
                                if (rightClosed == 0) {
                                    int edge = Math.min(x0 + span0, x1 + span1) - 6;
                                    int limit;
                                    if (hasMarker != 0) {
                                        limit = edge + (50 * Math.max(w0, w1) >> 7);
                                    } else {
                                        limit = clipRight;
                                    }
                                    int start = Math.max(edge, clipX);
                                    int end = Math.min(limit, clipRight);
                                    if (start < end) {
                                        screenGraphics.setColor(floorColor);
                                        fillClipped(screenGraphics, start, y1, end - start, y0 - y1);
                                    }
                                }
                            }
                            // 16.16 fixed-point steps per scanline
                            int inv = 65536 / (y1 - y0 - 1);
                            // In this branch y1 <= y0, so the divisor is at least -1 in magnitude
                            // and is never zero. The steps come out negative. Example: y0 100 and
                            // y1 90 give 65536 / -11 = -5957.
                            int dx = (x1 - x0) * inv;
                            int dw = (w1 - w0) * inv;
                            int xFixed = (x0 << 16) + (y - y0) * dx;
                            int wFixed = (w0 << 16) + (y - y0) * dw;
                            // Every second scanline is drawn with a height of 2, so the
                            // interpolation advances two lines per step.
                            int dx2 = dx << 1;
                            int dw2 = dw << 1;
                            if (row < 12) {
                                Image[] nearImages = cachedImages[sceneryData[0][type]];
                                Image[] farImages = cachedImages[sceneryData[1][type]];
                                if ((typeFlags & 4) != 0 || (typeFlags & 2) != 0) {
                                    if ((typeFlags & 0x100) != 0 && (typeFlags & 1) != 0) {
                                        drawStripedBand(sceneryStripHalfWidth[type] << 1, 512, 0, row);
                                    }
                                    int stripColor = blendColor(floorFogColor, sceneryStripColor[type], (slotDepth[row] + 512 << 8) * 11 >> 16);
                                    screenGraphics.setColor(stripColor);
                                }
                                int stripScale = 0;
                                if ((typeFlags & 4) != 0 || (typeFlags & 2) != 0) {
                                    stripScale = (sceneryStripHalfWidth[type] << 12) / roadHalfWidth;
                                }
                                while (y >= y1) {
                                    int w;
                                    // Width is clamped to 40..406, the range of strip widths the
                                    // backdrop sheet holds.
                                    if ((w = wFixed >> 16) < 40) {
                                        w = 40;
                                    } else if (w > 406) {
                                        w = 406;
                                    }
                                    int clampedW = w;
                                    // 341 / 4096 is just under 1/12, which snaps the width down to
                                    // a 12-pixel step. Example: w 100 gives 60 * 341 >> 12 = 4,
                                    // and tileW = 88.
                                    int level = (w - 40) * 341 >> 12;
                                    int tileW = 40 + level * 12;
                                    int drawW = tileW;
                                    int extra = tileW - clampedW;
                                    // The strip is narrower than the span (extra is not positive).
                                    // It is centred, then shifted by the skew.
                                    int drawX = (xFixed >> 16) - (extra >> 1) - (extra * tilt >> 12);
                                    if ((typeFlags & 4) != 0 || (typeFlags & 2) != 0) {
                                        int center = drawX + (drawW >> 1);
                                        int gap = stripScale * drawW >> 12;
                                        if ((typeFlags & 8) != 0) {
                                            // Small per-scanline jitter from the noise buffer
                                            // (randomInt(-3, 3)) gives flag 8 strips a ragged gap.
                                            gap += gapNoise[y % gapNoise.length];
                                        }
                                        if ((typeFlags & 4) != 0 && leftClosed == 0) {
                                            fillClipped(screenGraphics, clipX, y, center - clipX - (gap >> 1) + 1, 2);
                                        }
                                        if ((typeFlags & 2) != 0 && rightClosed == 0) {
                                            fillClipped(screenGraphics, center + (gap >> 1) - 1, y, clipRight - center - (gap >> 1) + 1, 2);
                                        }
                                    }
                                    int srcX = 0;
                                    int overLeft;
                                    // The strip is trimmed to this row's window. srcX skips the
                                    // hidden left part of the source image.
                                    if ((overLeft = drawX - slotClipLeft[row]) < 0) {
                                        drawW += overLeft;
                                        srcX = 0 - overLeft;
                                        drawX = slotClipLeft[row];
                                    }
                                    int overRight;
                                    if ((overRight = slotClipLeft[row] + slotClipWidth[row] - (drawX + drawW)) < 0) {
                                        drawW += overRight;
                                    }
                                    // Flag 1 marks a plain floor that was already filled, so no
                                    // backdrop strip is drawn.
                                    if ((typeFlags & 1) != 0) {
                                        drawW = 0;
                                    }
                                    if (drawW > 0) {
                                        // Scanlines from splitY down use the first (near) tileset,
                                        // and those above it the second (far) one.
                                        if (y >= splitY) {
                                            drawRoadTexture(nearImages[level], sceneryData[0][type], level, srcX, drawW, drawX, y);
                                        } else {
                                            drawRoadTexture(farImages[level], sceneryData[1][type], level, srcX, drawW, drawX, y);
                                        }
                                    }
                                    y -= 2;
                                    xFixed -= dx2;
                                    wFixed -= dw2;
                                }
                                // Records the topmost painted line as the new floor for farther
                                // rows.
                                freeScanline = y + 2;
                            } else {
                                freeScanline = y1;
                            }
                        }
                    }
                }
            }
            prevSegment = segment;
            segment = nextSegment(segment);
        }
        slotClipLeft[8] = clipX;
        slotClipWidth[8] = clipW;
    }

    private static void drawRoadTexture(Image image, int tileset, int level, int srcX, int width, int x, int y) {
        Image sheet = backgroundImage;
        // strips of growing width are packed one after another in the backdrop sheet
        int levelOffset = (80 + (level - 1) * 12) * level >> 1;
        int offset = levelOffset + tileset * sumStepWidths(40, 406);
        drawRegion(screenGraphics, sheet, srcX + offset, 0, width, 2, 0, x, y, 20);
    }

    private static void randomizeNoise() {
        for (int i = 0; i < gapNoise.length; i++) {
            gapNoise[i] = (byte) Resources.random(-3, 3);
        }
    }

    private static void updateCamera(int steps) {
        Actor actor = player;
        // Eases cameraSway toward the target by steps / 4096 of the gap. A steps value of 4096 or
        // more snaps it, and 1024 moves it a quarter. The result is then clamped to ±150.
        cameraSway += Math.min(Math.max(steps, 0), UNIT) * ((-actor.lateralSpeed >> 4) - cameraSway) >> 12;
        if (Math.abs(cameraSway) > 150) {
            cameraSway = (cameraSway >= 0 ? 1 : -1) * 150;
        }
        if (!countdownOver) {
            if (countdownLead <= 0L && countdownPeak <= 0L) {
                projectionScale += Math.min(Math.max(dt << 3, 0), UNIT) * (350 - projectionScale) >> 12;
            } else if (countdownLead > 0L) {
                // The camera pulls back in proportion to the remaining nitro time. The long maths
                // avoids overflow, and countdownLead 9420 gives 1150.
                projectionScale = 350 + (int) (800L * countdownLead / 9420L);
            } else {
                projectionScale = 350;
            }
        } else if (actor.recoverTimer > 0) {
            cameraHeight += Math.min(Math.max(steps << 3, 0), UNIT) * (148 - cameraHeight) >> 12;
        } else {
            int offset = actor.cameraPull;
            if ((actor.flags & 0x100) != 0) {
                offset = 0;
            }
            projectionScale = Math.min(400, projectionScale + (Math.min(Math.max(steps << 4, 0), UNIT) * (offset + 350 - projectionScale) >> 12));
            cameraHeight = 128;
            cameraHeightFixed = cameraHeight << 12;
        }
        cameraSegment = actor.segment;
        // The camera sits 850 units behind the actor. A negative result steps back one segment and
        // adds 512.
        cameraDepth = actor.segmentPos - 850;
        if (cameraDepth < 0) {
            cameraDepth += 512;
            cameraSegment = prevSegment(cameraSegment);
            cameraHeading = -(segmentTurns[actor.segment] * actor.segmentPos >> 9);
            cameraOffsetX = actor.lateral;
            // Index 512 - a is a quarter turn of the 2048-entry table, so it reads the sine of
            // a.
            cameraOffsetX -= Resources.cosTable[512 - cameraHeading & 0x7FF] << 9 >> 12;
            cameraOffsetX -= Resources.cosTable[512 - (cameraHeading + segmentTurns[player.segment]) & 0x7FF] * actor.segmentPos >> 12;
        } else {
            cameraHeading = segmentTurns[actor.segment] * (512 - actor.segmentPos) >> 9;
            cameraOffsetX = actor.lateral - (Resources.cosTable[512 - cameraHeading & 0x7FF] * actor.segmentPos >> 12);
        }
        cameraOffsetX += cameraSway;
        cameraSlope += Math.min(Math.max(steps << 3, 0), UNIT) * (segmentSlopes[cameraSegment] - cameraSlope) >> 12;
        int scrollX = scrollBaseX + (segmentTurns[actor.segment] * actor.segmentPos >> 9);
        int scrollY = scrollBaseY + (segmentSlopes[actor.segment] * actor.segmentPos >> 9);
        for (int layer = 0; layer < trackLayers.length; layer++) {
            byte tile;
            if ((tile = trackLayers[layer][actor.segment]) >= 0) {
                // Parallax: the scaled scroll is wrapped to 0..2047 and mapped onto the 130-pixel
                // width. Example: 1024 gives 65.
                propX[tile] = 130 * ((scrollX << 7) * propScaleX[tile] >> 12 & 0x7FF) >> 11;
                int offset = propPosition[tile];
                if ((propKind[tile] & 2) != 0) {
                    offset = 42 - propImages[tile].getHeight() - offset;
                }
                if (verticalParallax && layer > 0) {
                    propY[tile] = offset + ((scrollY << 7) * propScaleY[tile] >> 12);
                } else {
                    propY[tile] = offset;
                }
            }
        }
        for (int i = 0; i < skyObjectCount; i++) {
            objectScreenX[i] = objectStart[i] + (130 * ((scrollX - objectProgress[i] << 7) * objectScale[i] >> 12 & 0x7FF) >> 11);
            // objectStart can push the sum past the width, so one wrap brings it back into 0..129.
            if (objectScreenX[i] >= 130) {
                objectScreenX[i] -= 130;
            }
        }
        cameraShift = 130 * ((scrollX << 7) * 256 >> 12 & 0x7FF) >> 11;
    }

    private static boolean isNear(Actor actor, Actor actor2) {
        return Math.abs(actor.segment - actor2.segment) <= 1;
    }

    private static void updateWorld(int steps) {
        Actor[] actorList = racers;
        Actor[] enemyList = opponents;
        Actor playerActor = player;
        int[] itemTimers = tileTimers;
        short count = tileCount;
        short[] itemCodes = tileCodes;
        if (timerPending) {
            updatePlayerTimer();
        }
        if (effectsOn) {
            // && binds before ||, so this is true when paused with jumpState 0, or when the
            // segment kind has bit 2.
            particleSpawnOn = playerFinished && player.jumpState == 0 || (segmentFlags[player.segment] & 2) != 0;
            updateParticles(steps);
        }
        Actor[] effects = effectActors;
        for (int i = 0; i < count; i++) {
            if (itemTimers[i] > 0) {
                // In modes 2 and 3, entries whose 0x7000 field is 0x6000 do not count down.
                if ((saveBlock[5] != 2 || (itemCodes[i] & 0x7000) != 24576) && (saveBlock[5] != 3 || (itemCodes[i] & 0x7000) != 24576)) {
                    itemTimers[i] -= steps;
                    if (itemTimers[i] <= 0) {
                        itemTimers[i] = 0;
                        int typeIndex = cueTypes[itemCodes[i] & 0x7FF] & 0xFF;
                        // Only entries whose field is 0x3000, with cell flag 4, spawn anything
                        // when their timer runs out. Layout 9 spawns an object, 11 spawns a bonus,
                        // and 10 and 14 use trySpawn.
                        if ((itemCodes[i] & 0x7000) == 12288 && (spawnFlags[typeIndex] & 4) != 0) {
                            if ((spawnType[typeIndex] & 0x1F) == 9) {
                                Actor.spawnObject(cueValues[itemCodes[i] & 0x7FF], spawnY[typeIndex], i);
                            } else if ((spawnType[typeIndex] & 0x1F) != 10 && (spawnType[typeIndex] & 0x1F) != 14) {
                                if ((spawnType[typeIndex] & 0x1F) == 11) {
                                    Actor.spawnBonus(cueValues[itemCodes[i] & 0x7FF], spawnY[typeIndex], i);
                                }
                            } else {
                                // retry on the next update when nothing could be spawned
                                if (!Actor.trySpawn(typeIndex, i)) {
                                    itemTimers[i] += steps;
                                }
                            }
                        }
                    }
                }
            } else if (itemTimers[i] < 0) {
                // Negative timers count back up and stop at 0.
                itemTimers[i] += steps;
                itemTimers[i] = Math.min(itemTimers[i], 0);
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                if (effects[i].kind == 3) {
                    effects[i].updateObstacle(steps);
                } else if (effects[i].kind == 4 || effects[i].kind == 5) {
                    effects[i].updateMover(steps);
                } else if (effects[i].kind == 6) {
                    effects[i].updateHazard(steps);
                }
            }
        }
        playerActor.updatePlayer(steps);
        playerActor.updatePhysics(steps);
        if (enemyList != null) {
            for (int i = 0; i < enemyList.length; i++) {
                enemyList[i].updateAI(steps);
                enemyList[i].updatePhysics(steps);
            }
        }
        // Walks the odd indices two per update and wraps back to 1.
        updateSlot += 2;
        if (enemyList != null && updateSlot >= enemyList.length) {
            updateSlot = 1;
        }
        Actor[] projectiles = shotPool;
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i].active) {
                projectiles[i].updateProjectile(steps);
                projectiles[i].updatePhysics(steps);
            }
        }
        if (saveBlock[5] == 3) {
            Actor[] specials = targetActors;
            for (int i = 0; i < specials.length; i++) {
                if (specials[i].active) {
                    specials[i].updateSpecial(steps);
                    specials[i].updatePhysics(steps);
                }
            }
        }
        Actor[] shots = shotPool;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].active && shots[i].deadTimer == 0) {
                // Modes 4, 102 and 105..107 are not steered here.
                if (shots[i].mode != 4 && shots[i].mode != 102 && (shots[i].mode < 105 || shots[i].mode > 107)) {
                    shots[i].steer(steps);
                }
                for (int j = 0; j < shots.length; j++) {
                    boolean near = isNear(shots[i], shots[j]);
                    if (shots[j].active && shots[i].deadTimer == 0 && near && shots[i].owner != shots[j].owner
                            && (shots[i].mode != 1 || shots[i].behavior != 2) && (shots[j].mode != 1 || shots[j].behavior != 2)
                            && shots[i].mode != 4 && shots[j].mode != 4 && (shots[i].mode < 105 || shots[i].mode > 107)
                            && (shots[j].mode < 105 || shots[j].mode > 107) && shots[i].mode != 102 && shots[j].mode != 102) {
                        shots[i].collideProjectile(shots[j]);
                    }
                }
                if (shots[i].active && shots[i].deadTimer == 0) {
                    for (int j = 0; j < actorList.length; j++) {
                        // Behaviour 6 hits only actors of its own owner. Other shots hit other
                        // owners, or their own owner when in mode 101/102 or when not behaviour 2
                        // and more than 200 away. Mode 4 hits only its target index.
                        if (isNear(shots[i], actorList[j]) && (shots[i].behavior != 6 || shots[i].owner == actorList[j].owner)
                                && (shots[i].behavior == 6 || shots[i].owner != actorList[j].owner || shots[i].mode == 101
                                || shots[i].mode == 102 || shots[i].behavior != 2 && Actor.distance(actorList[j], shots[i]) > 200)
                                && (shots[i].mode != 4 || shots[i].target == j)) {
                            actorList[j].hitBy(shots[i]);
                        }
                    }
                }
            }
        }
        if (saveBlock[5] == 3) {
            Actor[] specials = targetActors;
            for (int i = 0; i < specials.length; i++) {
                if (specials[i].active && specials[i].deadTimer == 0 && specials[i].delay == 0) {
                    for (int j = 0; j < actorList.length; j++) {
                        if (actorList[j].lap <= finalLap && isNear(specials[i], actorList[j])) {
                            actorList[j].hitBy(specials[i]);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                for (int j = 0; j < actorList.length; j++) {
                    if (isNear(effects[i], actorList[j])) {
                        actorList[j].touch(effects[i]);
                    }
                }
            }
        }
        // Actors are steered and collided last to first, and each is finished before the next.
        for (int i = actorList.length - 1; i >= 0; i--) {
            actorList[i].steer(steps);
            for (int j = actorList.length - 1; j >= 0; j--) {
                boolean near = isNear(actorList[i], actorList[j]);
                if (i != j && near) {
                    actorList[i].collide(actorList[j]);
                }
            }
            actorList[i].finishUpdate();
        }
        updateRanking();
        retargetProjectiles();
        if (edgeShakeTimer > 0) {
            edgeShakeTimer -= steps;
            if (edgeShakeTimer < 0) {
                edgeShakeTimer = 0;
            }
        }
        // Scales steps by 1000/4096. Example: 4096 gives 1000.
        updateCamera(steps * 1000 >> 12);
        advanceBolt(steps);
        if (boltActive) {
            nextStrikeTimer -= steps;
            if (nextStrikeTimer <= 0) {
                triggerFlash();
            }
        }
        if (playerFinished && !playerLost()) {
            updateSparks(steps);
        }
        advancePalette();
    }

    private static void retargetProjectiles() {
        Actor[] projectiles = shotPool;
        for (int i = 0; i < projectiles.length; i++) {
            // Only mode 1 and 105 projectiles retarget. Mode 105 does not change its owner's
            // target.
            if (projectiles[i].active && projectiles[i].mode != 0 && (projectiles[i].mode == 1 || projectiles[i].mode == 105)) {
                int target = Actor.pickTarget(racers[projectiles[i].owner]);
                projectiles[i].target = target;
                if (projectiles[i].mode != 105) {
                    racers[projectiles[i].owner].target = target;
                }
            }
        }
    }

    static int lateralLimit(int segment, short code) {
        // For code 4096 the current segment is used, and for any other code the previous one.
        byte segmentType = segmentKinds[code != 4096 ? Actor.offsetSegment(segment, -1) : segment];
        short typeFlags = sceneryRoadFlags[segmentType];
        if ((typeFlags & 2) == 0 && (typeFlags & 4) == 0) {
            // Segments with no strips allow 120/128 of roadHalfWidth, and the others allow 100/128.
            // Example: roadHalfWidth 128 gives 120 or 100.
            return 120 * roadHalfWidth >> 7;
        }
        return 100 * roadHalfWidth >> 7;
    }

    // Projects the wall outline of every visible slot to screen coordinates.
    private static void projectPieces() {
        int wallCount = 0;
        nearWall = false;
        for (int slot = 7; slot >= 0; slot--) {
            // The type is cleared first, so a slot with no wall item ends up as 0.
            wallTypes[slot] = 0;
            int piece = slotSegment[slot];
            // A piece's item range is packed into one short. The low 11 bits are the first index
            // into tileCodes and the bits above are the count, so 0x180A covers items 10, 11 and
            // 12.
            int first = trackTiles[piece] & 0x7ff;
            int count = trackTiles[piece] >> 11;
            int item = 0;
            while (item < count) {
                short code;
                if ((code = tileCodes[first + item]) == 4098) {
                    code = 4097;
                }
                if (code != 4096 && code != 4097) {
                    item++;
                    continue;
                }
                if (slot == 0) {
                    nearWall = true;
                }
                int halfWidth;
                int left = (halfWidth = lateralLimit(piece, code)) * -1 + slotX[slot];
                int right = halfWidth + slotX[slot];
                int bottom = 0 + slotY[slot];
                int top = wallHeight + slotY[slot];
                int depth = slotDepth[slot];
                int scale = slotScale[slot];
                // Walls at depth 370 or nearer are not projected. Their type stays 0 and the edge
                // values from the previous call are left in place, but nearWall is still set for
                // slot 0.
                if (depth > 370) {
                    // Code 4096 stores type 1, drawn as a gate frame. Code 4097, with 4098 folded
                    // into it above, stores type 2, drawn as solid walls. drawScene reads the type
                    // from the low two bits.
                    wallTypes[slot] = (code & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 4096. With
                        // fogStart 2048, depth 3072 gives 1024 * 255 / 2048 = 127. fogStart must
                        // stay below 4096, or this divides by zero.
                        fog = (depth - fogStart) * 255 / (4096 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // the fog amount is kept in the bits above the wall type
                    wallTypes[slot] |= fog << 8;
                    // Scale is 12-bit fixed point (4096 is 1.0) and the view centre is (65, 42). A
                    // right edge of 400 at scale 1024 lands at x 165. Heights are subtracted so
                    // that higher points sit higher on screen.
                    wallLeftX[slot] = CENTER_X + (left * scale >> 12);
                    wallRightX[slot] = CENTER_X + (right * scale >> 12);
                    wallFloorY[slot] = 42 - (bottom * scale >> 12);
                    wallTopY[slot] = 42 - (top * scale >> 12);
                }
                // Only the first wall item of a piece counts; any later ones are ignored.
                break;
            }
        }
    }

    /**
     * Draws each slot's shapes, walls, decals, objects and actors, clipped to that slot's window.
     */
    private static void drawScene() {
        int[] slotXs = slotX;
        int[] slotDepths = slotDepth;
        int[] slotYs = slotY;
        int[] scales = slotScale;
        int[] pieces = slotSegment;
        short[] ranges = trackTiles;
        short[] codes = tileCodes;
        // Slots go from 7 down to 0 so that later slots paint over earlier ones.
        for (int slot = 7; slot >= 0; slot--) {
            if (slotClipWidth[slot] > 0) {
                setClipOffset(screenGraphics, 0, 19, 130, 89);
                // A slot draws only from slotClipLeft[slot] across slotClipWidth[slot], and from the top of
                // the view down to slotClipBottom[slot]. Slots of zero width draw nothing, actors too.
                clipRectOffset(screenGraphics, slotClipLeft[slot], 19, slotClipWidth[slot], slotClipBottom[slot] - 19);
                int scale = scales[slot];
                int piece = pieces[slot];
                int first = ranges[piece] & 0x7ff;
                int count = ranges[piece] >> 11;
                for (int item = first; item < first + count; item++) {
                    short code;
                    // An item code holds the kind in bits 12 to 14, a mirror flag in bit 11 and an
                    // index in the low 11 bits. Bit 15 hides kind 12288 and 24576 objects further
                    // down.
                    int kind = (code = codes[item]) & 0x7000;
                    int mirrored = (code & 0x800) != 0 ? 1 : 0;
                    int index = code & 0x7ff;
                    // Shapes are never drawn in slot 0 and only beyond depth 370.
                    if (kind == 20480 && slot != 0 && slot < 15) {
                        int depth = slotDepths[slot];
                        int color = 0;
                        if (depth > 370) {
                            int fog;
                            if (depth >= fogStart) {
                                fog = (depth - fogStart << 8) / (4096 - fogStart);
                            } else {
                                fog = 0;
                            }
                            for (int part = 0; part < eventCommands[index].length; part++) {
                                short[] prim;
                                // A type 0 part sets the fogged colour from red, green and blue in
                                // entries 1 to 3. It applies to the parts after it, and until one
                                // appears the colour is black.
                                if ((prim = eventCommands[index][part])[0] == 0) {
                                    color = prim[3] + (prim[2] << 8) + (prim[1] << 16);
                                    if (fog != 0) {
                                        color = blendColor(wallFogColor, color, fog);
                                    }
                                } else if (prim[0] != 1 && prim[0] != 5) {
                                    if (prim[0] == 2) {
                                        // The top two bits of each vertex's y word pick a slot
                                        // relative to this one, so a triangle can reach into the
                                        // slices behind it. The low 13 bits are the height: 0x4064
                                        // means one slot further, height 100.
                                        int slotA = slot + (prim[2] >> 14);
                                        int slotB = slot + (prim[4] >> 14);
                                        int slotC = slot + (prim[6] >> 14);
                                        // If any vertex falls in an unprojected slot (scale 0),
                                        // the whole triangle is dropped.
                                        if (slotA < 8 && slotB < 8 && slotC < 8) {
                                            int scaleA = scales[slotA];
                                            int scaleB = scales[slotB];
                                            int scaleC = scales[slotC];
                                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                                int yA = (prim[2] & 0x1fff) + slotYs[slotA];
                                                int yB = (prim[4] & 0x1fff) + slotYs[slotB];
                                                int yC = (prim[6] & 0x1fff) + slotYs[slotC];
                                                int xA;
                                                int xB;
                                                int xC;
                                                if (mirrored != 0) {
                                                    xA = -prim[1] + slotXs[slotA];
                                                    xB = -prim[3] + slotXs[slotB];
                                                    xC = -prim[5] + slotXs[slotC];
                                                } else {
                                                    xA = prim[1] + slotXs[slotA];
                                                    xB = prim[3] + slotXs[slotB];
                                                    xC = prim[5] + slotXs[slotC];
                                                }
                                                int screenXA = CENTER_X + (xA * scaleA >> 12);
                                                int screenXB = CENTER_X + (xB * scaleB >> 12);
                                                int screenXC = CENTER_X + (xC * scaleC >> 12);
                                                int screenYA = 42 - (yA * scaleA >> 12);
                                                int screenYB = 42 - (yB * scaleB >> 12);
                                                int screenYC = 42 - (yC * scaleC >> 12);
                                                screenGraphics.setColor(color);
                                                fillTriangleClipped(screenGraphics, screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                            }
                                        }
                                    } else if (prim[0] == 3) {
                                        int slotA = slot + (prim[2] >> 14);
                                        int slotB = slot + (prim[4] >> 14);
                                        if (slotA <= 8 && slotB <= 8) {
                                            int scaleA = scales[slotA];
                                            int scaleB = scales[slotB];
                                            if (scaleA != 0 && scaleB != 0) {
                                                int yA = (prim[2] & 0x1fff) + slotYs[slotA];
                                                int yB = (prim[4] & 0x1fff) + slotYs[slotB];
                                                int xA;
                                                int xB;
                                                if (mirrored != 0) {
                                                    xA = -prim[1] + slotXs[slotA];
                                                    xB = -prim[3] + slotXs[slotB];
                                                } else {
                                                    xA = prim[1] + slotXs[slotA];
                                                    xB = prim[3] + slotXs[slotB];
                                                }
                                                int screenXA = CENTER_X + (xA * scaleA >> 12);
                                                int screenXB = CENTER_X + (xB * scaleB >> 12);
                                                int screenYA = 42 - (yA * scaleA >> 12);
                                                int screenYB = 42 - (yB * scaleB >> 12);
                                                screenGraphics.setColor(color);
                                                screenGraphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                            }
                                        }
                                    }
                                } else {
                                    int right;
                                    int left;
                                    if (mirrored != 0) {
                                        // Types 1 (box) and 5 (arc) use entry 1 as x offset, 2 as
                                        // bottom, 3 as width and 4 as height. Mirroring reflects
                                        // the box about the slot centre: -x becomes the right
                                        // edge, and the left edge lies width further left.
                                        left = (right = -prim[1] + slotXs[slot]) - prim[3];
                                    } else {
                                        right = (left = prim[1] + slotXs[slot]) + prim[3];
                                    }
                                    int bottom;
                                    int top = (bottom = prim[2] + slotYs[slot]) + prim[4];
                                    int screenLeft = CENTER_X + (left * scale >> 12);
                                    int screenRight = CENTER_X + (right * scale >> 12);
                                    int screenTop = 42 - (top * scale >> 12);
                                    int screenBottom = 42 - (bottom * scale >> 12);
                                    screenGraphics.setColor(color);
                                    if (prim[0] == 5) {
                                        // Entries 5 and 6 are the start and arc angles, in degrees
                                        // as Graphics.fillArc takes them. The arc relies on the
                                        // clip rather than fillClipped.
                                        screenGraphics.fillArc(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop, prim[5], prim[6]);
                                    } else {
                                        fillClipped(screenGraphics, screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                                    }
                                }
                            }
                        }
                    }
                    if (kind == 4096) {
                        if ((wallTypes[slot] & 3) == 2) {
                            int left = wallLeftX[slot];
                            int right = wallRightX[slot];
                            int floorY = wallFloorY[slot];
                            int ceilY = wallTopY[slot];
                            int sideColor;
                            int middleColor;
                            int edgeShade;
                            // Colour sets follow piece parity, so neighbouring pieces swap the A
                            // and B colours.
                            if ((slotSegment[slot] & 1) == 0) {
                                sideColor = roadColor;
                                middleColor = roadAltColor;
                                edgeShade = edgeColor;
                            } else {
                                sideColor = edgeColor;
                                middleColor = edgeAltColor;
                                edgeShade = roadColor;
                            }
                            int fog;
                            if ((fog = wallTypes[slot] >> 8 & 0xff) != 0) {
                                sideColor = blendColor(wallFogColor, sideColor, fog);
                                middleColor = blendColor(wallFogColor, middleColor, fog);
                                edgeShade = blendColor(wallFogColor, edgeShade, fog);
                            }
                            screenGraphics.setColor(sideColor);
                            // If slot - 1 also has a wall, this draws the strip and side walls
                            // joining the two outlines. Otherwise it draws a face with an opening.
                            if (slot > 0 && wallTypes[slot - 1] != 0) {
                                int nearCeil = wallTopY[slot];
                                int farCeil = wallTopY[slot - 1];
                                if (slot != 0) {
                                    screenGraphics.setColor(edgeShade);
                                    int farLeftEdge = wallLeftX[slot - 1];
                                    int farRightEdge = wallRightX[slot - 1];
                                    fillClipped(screenGraphics, farLeftEdge, farCeil, farRightEdge - farLeftEdge, nearCeil - farCeil);
                                }
                                int nearLeft = wallLeftX[slot];
                                int nearRight = wallRightX[slot];
                                int nearTop = wallTopY[slot];
                                int farLeft = wallLeftX[slot - 1];
                                int farRight = wallRightX[slot - 1];
                                int farFloor = wallFloorY[slot - 1];
                                int farTop = wallTopY[slot - 1];
                                screenGraphics.setColor(sideColor);
                                // left wall, drawn in 8 pixel wide columns
                                int floorAcc = farFloor - floorY << 12;
                                // Floor and ceiling edges are interpolated in 12-bit fixed point
                                // and stepped once per 8-pixel column. For a 20 pixel drop over 40
                                // pixels, the accumulator starts at 81920 and falls by 16384, or 4
                                // pixels, per column. A width of zero or less gives step 0.
                                int floorStep = (nearLeft - farLeft > 0 ? floorAcc / (nearLeft - farLeft) : 0) * 8;
                                int ceilAcc = nearTop - farTop << 12;
                                int ceilStep = (nearLeft - farLeft > 0 ? ceilAcc / (nearLeft - farLeft) : 0) * 8;
                                for (int column = farLeft; column < nearLeft; column += 8) {
                                    int columnTop = nearTop - (ceilAcc >> 12);
                                    fillClipped(screenGraphics, column, columnTop, 8, floorY - columnTop + (floorAcc >> 12));
                                    ceilAcc -= ceilStep;
                                    floorAcc -= floorStep;
                                }
                                // right wall, drawn in 8 pixel wide columns
                                int rightFloorAcc = farFloor - floorY << 12;
                                int rightFloorStep = (farRight - nearRight > 0 ? rightFloorAcc / (farRight - nearRight) : 0) * 8;
                                int rightCeilAcc = nearTop - farTop << 12;
                                int rightCeilStep = (farRight - nearRight > 0 ? rightCeilAcc / (farRight - nearRight) : 0) * 8;
                                for (int column = farRight - 1; column >= nearRight; column -= 8) {
                                    int columnTop = nearTop - (rightCeilAcc >> 12);
                                    fillClipped(screenGraphics, column, columnTop, 8, floorY - columnTop + (rightFloorAcc >> 12));
                                    rightCeilAcc -= rightCeilStep;
                                    rightFloorAcc -= rightFloorStep;
                                }
                            } else {
                                fillClipped(screenGraphics, 0, 19, left, floorY - 19);
                                fillClipped(screenGraphics, right, 19, 130 - right, floorY - 19);
                                screenGraphics.setColor(middleColor);
                                fillClipped(screenGraphics, left, 19, right - left, ceilY - 19);
                            }
                        } else if ((wallTypes[slot] & 3) == 1) {
                            int left = wallLeftX[slot];
                            int right = wallRightX[slot];
                            int floorY = wallFloorY[slot];
                            int ceilY = wallTopY[slot];
                            byte segmentType = segmentKinds[pieces[slot]];
                            short typeFlags;
                            int width;
                            if (((typeFlags = sceneryRoadFlags[segmentType]) & 2) == 0 && (typeFlags & 4) == 0) {
                                width = gateWidth;
                            } else {
                                // On segment types with flag 2 or 4, the width follows the road
                                // half-width roadHalfWidth, not gateWidth: 1024 gives 512 * 27 >> 7 = 108.
                                width = (roadHalfWidth >> 1) * 27 >> 7;
                            }
                            // Each post reaches width/512 of the opening: a 100 pixel opening with
                            // width 128 gets 25 pixel posts. padY scales gateHeight to this slot's
                            // wall, so wallHeight must not be 0.
                            int padX = (right - left) * width / 512;
                            int padY = (floorY - ceilY) * gateHeight / wallHeight;
                            int outerLeft = left - padX;
                            int outerRight = right + padX;
                            int outerTop = floorY - padY;
                            int color = gateColor;
                            int fog;
                            if ((fog = wallTypes[slot] >> 8 & 0xff) != 0) {
                                color = blendColor(wallFogColor, color, fog);
                            }
                            screenGraphics.setColor(color);
                            // Two posts beside the opening, then a lintel from the frame top down
                            // to the opening's ceiling.
                            fillClipped(screenGraphics, outerLeft, outerTop, left - outerLeft, floorY - outerTop);
                            fillClipped(screenGraphics, right, outerTop, outerRight - right, floorY - outerTop);
                            fillClipped(screenGraphics, left, outerTop, right - left, ceilY - outerTop);
                        }
                    }
                    if (kind == 16384) {
                        short offset = cueValues[index];
                        int decal = cueTypes[index] & 0xff;
                        // A decal may have both a span (flag 2) and a shape (flag 8), and both are
                        // drawn.
                        if ((decalFlags[decal] & 2) != 0) {
                            drawRoadArrow(decalWidth[decal], decalLength[decal], offset, slot);
                        }
                        if ((decalFlags[decal] & 8) != 0) {
                            drawBeam(decalBeams[decal], slot);
                        }
                    }
                    int objectType;
                    // Skipped while the item timer runs, when code bit 15 is set, when the object
                    // id has bit 0x80, or when object flag 4 is set.
                    if ((kind == 12288 || kind == 24576) && tileTimers[item] <= 0 && (tileCodes[item] & 0x8000) == 0
                            && ((objectType = cueTypes[index] & 0xff) & 0x80) == 0 && (spawnFlags[objectType] & 4) == 0) {
                        int objX = slotX[slot] + cueValues[index] + horizontalSway(objectType);
                        int objDepth = slotDepth[slot];
                        int objY = slotY[slot] + spawnY[objectType] + verticalSway(objectType, wavePhase);
                        if (objDepth > 370) {
                            // Size stays 4096 up to depth 850 and then falls as 3481600 / depth,
                            // so depth 1700 gives 2048. The depth > 370 test keeps the divisor
                            // positive.
                            int size = Math.min(UNIT, 3481600 / objDepth);
                            int screenX = CENTER_X + (objX * scale >> 12);
                            int screenY = 42 - (objY * scale >> 12);
                            // Objects with flag 0x2000 show only while swayShifted stays within
                            // 200 of zero.
                            if ((spawnFlags[objectType] & 0x2000) == 0 || Math.abs(swayShifted(objectType, wavePhase)) <= 200) {
                                if (state == 7) {
                                    // In state 7, a flag 0x1000 object starts a bolt when none is
                                    // active, keyed by the piece's first item index. Only that
                                    // piece draws it, and each draw spends dtFixed.
                                    if ((spawnFlags[objectType] & 0x1000) != 0 && boltItem <= 0) {
                                        boltItem = first;
                                        boltTimer = 3276;
                                    }
                                    if (boltItem == first && boltTimer > 0) {
                                        boltTimer -= dtFixed;
                                        int tipRight = CENTER_X + ((objX + 150) * scale >> 12);
                                        int tipLeft = CENTER_X + ((objX - 150) * scale >> 12);
                                        int tipY = 42 - ((objY - 200) * scale >> 12);
                                        strikeBolt(screenX, screenY, screenX, tipY, false);
                                        strikeBoltNoReset(screenX, screenY, tipRight, tipY, false);
                                        strikeBoltNoReset(screenX, screenY, tipLeft, tipY, false);
                                        setBoltColors(16777215, 5592575, 7829367, 2237047);
                                        boltFlash = false;
                                    }
                                    // When the timer runs out, boltItem resets to -1 and resetBolt
                                    // runs, so another flag 0x1000 object can start one.
                                    if (boltTimer <= 0 && boltItem >= 0) {
                                        boltItem = -1;
                                        resetBolt();
                                    }
                                }
                                // With flag 0x800 the object turns round in two cases: within 50
                                // of its amplitude, or while its sway is lower than at the last
                                // phase. The flip holds for this item only.
                                if ((Math.abs(spawnSwayAmplitude[objectType] - sway(objectType, wavePhase)) < 50 || sway(objectType, lastWavePhase) > sway(objectType, wavePhase))
                                        && (spawnFlags[objectType] & 0x800) != 0) {
                                    mirrored = mirrored == 0 ? 1 : 0;
                                }
                                Sprite sprite;
                                Graphics target;
                                int frame;
                                int subFrame;
                                int drawX;
                                int drawY;
                                int flip;
                                if ((spawnType[objectType] & 0x1f) == 16 && verticalSway(objectType, wavePhase) < 0) {
                                    int shadowSize;
                                    // Dropped when size is under 1366, which is depth beyond 2548.
                                    // Otherwise it is drawn at base height, ignoring the sway.
                                    if ((shadowSize = 3 * Math.min(size, UNIT) - 1 >> 12) < 1) {
                                        continue;
                                    }
                                    sprite = sprites[13];
                                    target = screenGraphics;
                                    frame = sceneryShadowFrame[segmentKinds[player.segment]];
                                    subFrame = (frameCount >> 1) % 5;
                                    drawX = screenX;
                                    drawY = 42 - ((slotY[slot] + spawnY[objectType]) * scale >> 12);
                                    flip = 0;
                                } else {
                                    if ((spawnFlags[objectType] & 0x80) != 0) {
                                        if ((spawnType[objectType] & 0x1f) == 7) {
                                            int poleTop = 42 - ((800 + slotY[slot]) * scale >> 12);
                                            screenGraphics.setColor(16777215);
                                            screenGraphics.drawLine(screenX, poleTop, screenX, screenY);
                                        }
                                        int frames;
                                        // The top three bits of spawnType give the frame count.
                                        // It must not be 0, since animated objects divide by it.
                                        if ((frames = (spawnType[objectType] & 0xe0) >> 5) == 1) {
                                            drawSprite(18 + objectType, 0, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                            continue;
                                        }
                                        if ((spawnType[objectType] & 0x1f) == 12) {
                                            // Kind 12 shows frame 1 while the target object's
                                            // horizontal sway is within 270 of this item's offset.
                                            if (Math.abs(horizontalSway(targetObject) - cueValues[index]) < 270) {
                                                drawSprite(18 + objectType, 1, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                                continue;
                                            }
                                            drawSprite(18 + objectType, 0, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                            continue;
                                        }
                                        drawSprite(18 + objectType, (frameCount >> 1) % frames, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                        continue;
                                    }
                                    // Without flag 0x80, only kind 13 is drawn.
                                    if ((spawnType[objectType] & 0x1f) != 13) {
                                        continue;
                                    }
                                    // 4 * size - 1 >> 12 gives frame 3 at full size and frame 0 at
                                    // size 1024 or less.
                                    int scaledFrame = 0 + (4 * Math.min(size, UNIT) - 1 >> 12);
                                    sprite = sprites[43];
                                    target = screenGraphics;
                                    frame = scaledFrame;
                                    subFrame = (frameCount >> 1) % 2;
                                    drawX = screenX;
                                    drawY = screenY;
                                    if (mirrored != 0) {
                                        flip = 1;
                                    } else {
                                        flip = 0;
                                    }
                                }
                                sprite.draw(target, frame, subFrame, drawX, drawY, flip, 0, 0);
                            }
                        }
                    }
                }
                // Actors come after the slot's items, so they cover them. Render types other than
                // 0 to 7 draw nothing.
                if (slot <= 12) {
                    short actorCount = bucketCount[slot];
                    Actor[] actors = actorBuckets[slot];
                    for (int n = 0; n < actorCount; n++) {
                        int type;
                        if ((type = actors[n].renderType) == 0) {
                            actors[n].drawStatic();
                        } else if (type == 1) {
                            actors[n].drawAnimated();
                        } else if (type == 2) {
                            actors[n].drawRotating();
                        } else if (type == 7) {
                            actors[n].drawFlashing();
                        } else if (type == 3) {
                            actors[n].drawParticles();
                        } else if (type == 4) {
                            Actor.drawSpark(actors[n].posX, actors[n].posY, actors[n].posZ);
                        } else if (type == 5) {
                            Actor.drawSmoke(actors[n].posX, actors[n].posY, actors[n].posZ);
                        } else if (type == 6) {
                            actors[n].drawBeam();
                        }
                    }
                }
            }
        }
        // Restores the full view clip so that later drawing is not held to the last slot's window.
        setClipOffset(screenGraphics, 0, 19, 130, 89);
    }

    /**
     * Returns 0 unless the object has flag 8.
     */
    static int horizontalSway(int objectType) {
        if ((spawnFlags[objectType] & 8) != 0) {
            // The phase is scaled by 2 to the frequency and shifted down 12 bits to an angle. The
            // index is 512 minus that angle, masked to 0..2047, so phase 4096 with frequency 1
            // reads entry 510. The final shift treats the entry as 12-bit fixed point.
            return spawnSwayAmplitude[objectType] * Resources.cosTable[512 - (wavePhase << spawnSwayRate[objectType] >> 12) & 0x7ff] >> 12;
        }
        return 0;
    }

    /**
     * Returns 0 unless the object has flag 0x10.
     */
    static int verticalSway(int objectType, int phase) {
        if ((spawnFlags[objectType] & 0x10) != 0) {
            return spawnSwayAmplitude[objectType] * Resources.cosTable[512 - (phase << spawnSwayRate[objectType] >> 12) & 0x7ff] >> 12;
        }
        return 0;
    }

    /**
     * Gives the same wave when either flag 8 or 0x10 is set, so facing can be judged on either
     * axis.
     */
    private static int sway(int objectType, int phase) {
        if ((spawnFlags[objectType] & 0x10) == 0 && (spawnFlags[objectType] & 8) == 0) {
            return 0;
        }
        return spawnSwayAmplitude[objectType] * Resources.cosTable[512 - (phase << spawnSwayRate[objectType] >> 12) & 0x7ff] >> 12;
    }

    // Same wave as sway, a quarter turn ahead.
    private static int swayShifted(int objectType, int phase) {
        if ((spawnFlags[objectType] & 0x2000) != 0) {
            return spawnSwayAmplitude[objectType] * Resources.cosTable[512 - ((phase << spawnSwayRate[objectType] >> 12) + 1024) & 0x7ff] >> 12;
        }
        return 0;
    }

    /**
     * Steps back one segment around the loop; the input must be in 0..segmentCount-1. With 50
     * segments, 0 becomes 49.
     */
    static int prevSegment(int segment) {
        if (--segment >= 0) {
            return segment;
        }
        return segment + segmentCount;
    }

    /**
     * With 50 segments, 49 becomes 0.
     */
    static int nextSegment(int segment) {
        segment++;
        if (segment < segmentCount) {
            return segment;
        }
        return segment - segmentCount;
    }

    // Draws a colour-cycled arrow on the road between a segment and the next one, then its outline.
    private static void drawRoadArrow(int width, int length, int lateral, int segment) {
        int startX = slotX[segment];
        int endX = slotX[segment + 1];
        int startZ = slotDepth[segment];
        int endZ = slotDepth[segment + 1];
        int startY = slotY[segment];
        int endY = slotY[segment + 1];
        // Segment delta times 8 in 12-bit fixed point, so a length of 512 reaches the next segment
        // exactly. With length 512 the tip lands on segment+1, and with 256 it lands halfway.
        int stepX = startX - endX << 12 >> 9;
        int stepZ = startZ - endZ << 12 >> 9;
        int stepY = startY - endY << 12 >> 9;
        int baseX = startX;
        int baseZ = startZ;
        int baseY = startY;
        int neckX = startX - (stepX * 80 >> 12);
        int neckZ = startZ - (stepZ * 80 >> 12);
        int neckY = startY - (stepY * 80 >> 12);
        int wingX = startX - (stepX * (length - 80) >> 12);
        int wingZ = startZ - (stepZ * (length - 80) >> 12);
        int wingY = startY - (stepY * (length - 80) >> 12);
        int tipX = startX - (stepX * length >> 12);
        int tipZ = startZ - (stepZ * length >> 12);
        int tipY = startY - (stepY * length >> 12);
        int halfWidth = width >> 1;
        int wingLeftX = lateral - halfWidth + wingX;
        int wingRightX = lateral + halfWidth + wingX;
        int tipWorldX = lateral + tipX;
        int baseLeftX = lateral - halfWidth + baseX;
        int baseRightX = lateral + halfWidth + baseX;
        int neckWorldX = lateral + neckX;
        // 370 acts as the near plane for the far tip. The nonzero checks guard the perspective
        // divides below.
        if (tipZ > 370 && baseZ != 0 && wingZ != 0 && neckZ != 0) {
            // Each arrow restarts at the current palette offset. nextPaletteColor advances before
            // reading, so the first row takes the colour after the offset and each later row the
            // next one, wrapping to 0.
            paletteIndex = paletteOffset;
            // Scale is projectionScale/z in 12-bit fixed point. Screen points are centred on
            // (65, 42), and world y grows upward.
            int baseScale = (projectionScale << 12) / baseZ;
            int tipScale = (projectionScale << 12) / tipZ;
            int wingScale = (projectionScale << 12) / wingZ;
            int neckScale = (projectionScale << 12) / neckZ;
            int wingLeftSx = CENTER_X + (wingLeftX * wingScale >> 12);
            int wingRightSx = CENTER_X + (wingRightX * wingScale >> 12);
            int tipSx = CENTER_X + (tipWorldX * tipScale >> 12);
            int baseLeftSx = CENTER_X + (baseLeftX * baseScale >> 12);
            int baseRightSx = CENTER_X + (baseRightX * baseScale >> 12);
            int neckSx = CENTER_X + (neckWorldX * neckScale >> 12);
            int baseSy = 42 - (baseY * baseScale >> 12);
            int tipSy = 42 - (tipY * tipScale >> 12);
            int neckSy = 42 - (neckY * neckScale >> 12);
            int wingSy = 42 - (wingY * wingScale >> 12);
            // The arrow is drawn only when its base sits lower on screen than its tip. Each band
            // divides by a height difference that its own test keeps positive.
            if (baseSy > tipSy) {
                if (wingSy > tipSy) {
                    int leftStep = (tipSx - wingLeftSx << 12) / (wingSy - tipSy);
                    int rightStep = (tipSx - wingRightSx << 12) / (wingSy - tipSy);
                    // Rows stop at 108, the bottom of the view. No upper row limit is applied
                    // here.
                    for (int y = tipSy; y < wingSy && y <= 108; y++) {
                        int left = wingLeftSx + (leftStep * (wingSy - y) >> 12);
                        int right = wingRightSx + (rightStep * (wingSy - y) >> 12);
                        screenGraphics.setColor(nextPaletteColor());
                        screenGraphics.drawLine(left, y, right, y);
                    }
                }
                if (neckSy > wingSy && baseSy > wingSy) {
                    int leftStep = (wingLeftSx - baseLeftSx << 12) / (baseSy - wingSy);
                    int rightStep = (wingRightSx - baseRightSx << 12) / (baseSy - wingSy);
                    for (int y = wingSy; y < neckSy && y <= 108; y++) {
                        int left = baseLeftSx + (leftStep * (baseSy - y) >> 12);
                        int right = baseRightSx + (rightStep * (baseSy - y) >> 12);
                        screenGraphics.setColor(nextPaletteColor());
                        screenGraphics.drawLine(left, y, right, y);
                    }
                }
                // Between neck and base the arrow splits into two prongs, leaving a notch whose
                // apex is the neck point.
                if (baseSy > neckSy && baseSy > wingSy) {
                    int leftOuterStep = (wingLeftSx - baseLeftSx << 12) / (baseSy - wingSy);
                    int leftInnerStep = (neckSx - baseLeftSx << 12) / (baseSy - neckSy);
                    int rightInnerStep = (neckSx - baseRightSx << 12) / (baseSy - neckSy);
                    int rightOuterStep = (wingRightSx - baseRightSx << 12) / (baseSy - wingSy);
                    for (int y = neckSy; y < baseSy && y <= 108; y++) {
                        int leftOuter = baseLeftSx + (leftOuterStep * (baseSy - y) >> 12);
                        int leftInner = baseLeftSx + (leftInnerStep * (baseSy - y) >> 12);
                        screenGraphics.setColor(nextPaletteColor());
                        screenGraphics.drawLine(leftOuter, y, leftInner, y);
                        screenGraphics.drawLine(baseRightSx + (rightInnerStep * (baseSy - y) >> 12), y, baseRightSx + (rightOuterStep * (baseSy - y) >> 12), y);
                    }
                }
                screenGraphics.setColor(7388927);
                screenGraphics.drawLine(wingLeftSx - 1, wingSy, tipSx, tipSy);
                screenGraphics.drawLine(wingRightSx, wingSy, tipSx, tipSy);
                screenGraphics.drawLine(wingLeftSx - 1, wingSy, baseLeftSx - 1, baseSy);
                screenGraphics.drawLine(wingRightSx, wingSy, baseRightSx, baseSy);
                screenGraphics.drawLine(baseLeftSx - 1, baseSy, neckSx, neckSy);
                screenGraphics.drawLine(baseRightSx, baseSy, neckSx, neckSy);
            }
        }
    }

    private static int nextPaletteColor() {
        paletteIndex++;
        if (paletteIndex >= paletteColors.length) {
            paletteIndex = 0;
        }
        return paletteColors[paletteIndex];
    }

    /**
     * Moving the start colour by three per call makes the colour bands crawl along the arrows.
     */
    private static void advancePalette() {
        paletteOffset += 3;
        if (paletteOffset >= paletteColors.length) {
            paletteOffset -= paletteColors.length;
        }
    }

    // Draws a red beam between two visible road segments, each end swaying with a sine wave.
    private static void drawBeam(short[] beam, int segmentOffset) {
        int startSegment = segmentOffset + beam[2];
        // Both ends must fall on segments 1 to 7, whose slotScale entry is read directly.
        if (startSegment > 0 && startSegment < 8) {
            int endSegment = segmentOffset + beam[5];
            if (endSegment > 0 && endSegment < 8) {
                // The phase is masked to 0..2047 of the sine table. beam[8] and beam[9] shift
                // wavePhase to set each end's sway rate, and beam[6] and beam[7] are the sway
                // amplitudes in 12-bit fixed point.
                int startX = beam[0] + slotX[startSegment] + (beam[6] * Resources.cosTable[512 - (wavePhase << beam[8] >> 12) & 0x7ff] >> 12);
                int startY = beam[1] + slotY[startSegment];
                int endX = beam[3] + slotX[endSegment] + (beam[7] * Resources.cosTable[512 - (wavePhase << beam[9] >> 12) & 0x7ff] >> 12);
                int endY = beam[4] + slotY[endSegment];
                int startScale = slotScale[startSegment];
                int endScale = slotScale[endSegment];
                int startSx = CENTER_X + (startX * startScale >> 12);
                int startSy = 42 - (startY * startScale >> 12);
                int endSx = CENTER_X + (endX * endScale >> 12);
                int endSy = 42 - (endY * endScale >> 12);
                screenGraphics.setColor(16646144);
                screenGraphics.drawLine(startSx, startSy, endSx, endSy);
                // The second colour on both sides of the centre line makes the beam three pixels
                // wide.
                screenGraphics.setColor(16675584);
                screenGraphics.drawLine(startSx + 1, startSy, endSx + 1, endSy);
                screenGraphics.drawLine(startSx - 1, startSy, endSx - 1, endSy);
            }
        }
    }

    // Draws a band of alternating stripes along the road; -65281 marks a stripe that is not drawn.
    private static void drawStripedBand(int width, int length, int lateral, int segment) {
        if (width <= 0) {
            return;
        }
        int startX = slotX[segment];
        int endX = slotX[segment + 1];
        int startZ = slotDepth[segment];
        int endZ = slotDepth[segment + 1];
        int startY = slotY[segment];
        int endY = slotY[segment + 1];
        int stepX = startX - endX << 12 >> 9;
        int stepZ = startZ - endZ << 12 >> 9;
        int stepY = startY - endY << 12 >> 9;
        int halfWidth = width >> 1;
        int stripeSteps = stripeCount << 1;
        int prevX = endX;
        int prevZ = endZ;
        int prevY = endY;
        // stripeCount, the stripe count, must be nonzero. stripeShare, the even share, is out of 128:
        // length 512, 4 stripes and share 96 give 128-unit stripes split into 96 even and 32 odd.
        int stripeLength = length / stripeCount;
        int evenLength = stripeLength * stripeShare >> 7;
        int oddLength = stripeLength - evenLength;
        int evenTotal = evenLength;
        int oddTotal = 0;
        // Walks from segment+1 back toward segment. 2*stripeCount+1 pieces are visited, so one
        // extra even piece runs past length.
        for (int step = 0; step <= stripeSteps; step++) {
            int pointX = endX + (stepX * (evenTotal + oddTotal) >> 12);
            int pointZ = endZ + (stepZ * (evenTotal + oddTotal) >> 12);
            int pointY = endY + (stepY * (evenTotal + oddTotal) >> 12);
            int color = (step & 1) == 0 ? stripeColor : stripeAltColor;
            if (color != -65281) {
                int pointLeft = lateral - halfWidth + pointX;
                int pointRight = lateral + halfWidth + pointX;
                int prevLeft = lateral - halfWidth + prevX;
                int prevRight = lateral + halfWidth + prevX;
                // The near-plane test is on the previous point. pointZ only needs to be nonzero
                // for the divide.
                if (prevZ > 370 && pointZ != 0) {
                    int pointScale = (projectionScale << 12) / pointZ;
                    int prevScale = (projectionScale << 12) / prevZ;
                    int pointLeftSx = CENTER_X + (pointLeft * pointScale >> 12);
                    int pointRightSx = CENTER_X + (pointRight * pointScale >> 12);
                    int prevLeftSx = CENTER_X + (prevLeft * prevScale >> 12);
                    int prevRightSx = CENTER_X + (prevRight * prevScale >> 12);
                    int pointSy = 42 - (pointY * pointScale >> 12);
                    int prevSy = 42 - (prevY * prevScale >> 12);
                    if (pointSy >= prevSy) {
                        fillQuad(pointLeftSx, pointRightSx, prevLeftSx, prevRightSx, pointSy, prevSy, color);
                    }
                }
            }
            // Advanced even when the stripe is skipped, so gaps keep their length.
            prevX = pointX;
            prevZ = pointZ;
            prevY = pointY;
            if ((step & 1) == 0) {
                oddTotal += oddLength;
            } else {
                evenTotal += evenLength;
            }
        }
    }

    // Fills the rows between upperY and lowerY, interpolating the edges; rows below 108 are skipped.
    private static void fillQuad(int lowerLeft, int lowerRight, int upperLeft, int upperRight, int lowerY, int upperY, int color) {
        screenGraphics.setColor(color);
        if (lowerY == upperY) {
            screenGraphics.drawLine(lowerLeft, upperY, lowerRight, upperY);
            return;
        }
        // lowerY must be greater than upperY here; the equal case is handled above.
        int leftStep = (upperLeft - lowerLeft << 12) / (lowerY - upperY);
        int rightStep = (upperRight - lowerRight << 12) / (lowerY - upperY);
        for (int y = upperY; y < lowerY; y++) {
            // Rows only increase, so the first row past 108 ends the fill.
            if (y > 108) {
                return;
            }
            screenGraphics.drawLine(lowerLeft + (leftStep * (lowerY - y) >> 12), y, lowerRight + (rightStep * (lowerY - y) >> 12), y);
        }
    }

    private static void initParticles(int limit, boolean flip, boolean scroll, Sprite sprite, int type, int sizeMin, int sizeMax, int driftMin, int driftMax,
            int speed, int speedMax, int accel, int interval) {
        // 350 ints hold 50 seven-int records, so limit must not exceed 50.
        particleData = new int[350];
        splashPositions = new int[4];
        particleCount = 0;
        spawnTimer = 0;
        accelTimer = 0;
        moveTimer = 0;
        // Spawning stays off until turned on elsewhere. effectsOn is not changed here.
        particleSpawnOn = false;
        maxParticles = limit;
        flipVertical = flip;
        scrollWithCamera = scroll;
        particleSprite = sprite;
        minSize = sizeMin;
        maxSize = sizeMax;
        particleType = type;
        minDrift = driftMin;
        maxDrift = driftMax;
        startSpeed = speed;
        maxFallSpeed = speedMax;
        fallAcceleration = accel;
        spawnInterval = interval;
        // The splash always uses sprites[56], so sprites must be loaded before this runs.
        splashSprite = sprites[56];
        splashFrame = 0;
    }

    /**
     * Draw and update test only effectsOn, so it must be false while these arrays are null.
     */
    private static void releaseParticles() {
        particleSpawnOn = false;
        particleData = null;
        splashPositions = null;
        particleSprite = null;
        splashSprite = null;
    }

    private static void drawParticles() {
        if (!effectsOn) {
            return;
        }
        int offset = 0;
        // maxDrift must be at least 4096 or this divides by zero. It runs for every particle type.
        byte shadeStep = (byte) (155 / (maxDrift >> 12) & 0xff);
        // cameraShift minus the player's lateral offset divided by 16, rounded toward zero. It is
        // 0 when there is no player.
        int shift = player == null ? 0 : cameraShift - (player.lateral >= 0 ? 1 : -1) * (Math.abs(player.lateral) >> 4);
        for (int i = 0; i < particleCount; i++) {
            int x = particleData[offset + 0] >> 12;
            int y = particleData[offset + 1] >> 12;
            if (flipVertical) {
                // Mirrors y within the 19..108 view band, so 19 becomes 108 and 108 becomes 19.
                y = 108 - (y - 19);
            }
            if (scrollWithCamera) {
                x += shift;
            }
            if (x >= 0 && x <= 130 && y >= 19 && y <= 108) {
                int size = particleData[offset + 2];
                screenGraphics.setColor(16777215);
                if (particleSprite != null) {
                    particleSprite.paintFrame(screenGraphics, size, x, y, 0, 0, 0);
                } else if (particleType == 1) {
                    screenGraphics.fillArc(x, y, size, size, 0, 360);
                } else if (particleType == 3) {
                    byte shade = (byte) (((particleData[offset + 3] & 0xff) * shadeStep & 0xff) + 100);
                    screenGraphics.setColor((shade << 16) + (shade << 8) + shade);
                    // The streak runs from the position saved before the last move to the current
                    // one.
                    int tailX = (particleData[offset + 5] >> 12) + (scrollWithCamera ? shift : 0);
                    int tailY = particleData[offset + 6] >> 12;
                    screenGraphics.drawLine(tailX, tailY, x, y);
                } else if (particleType == 2) {
                    screenGraphics.drawArc(x, y, size, size, 0, 360);
                } else if (particleType == 4) {
                    screenGraphics.setColor(lightColors[particleData[offset + 3] % 3]);
                    int half = size >> 1;
                    // The spark's slant alternates with the parity of a blink counter: frameCount
                    // in state 2, raceFrameCount otherwise.
                    int frame = state == 2 ? frameCount : raceFrameCount;
                    int tilt = (frame & 1) != 0 ? half : -half;
                    fillTriangleClipped(screenGraphics, x, y - half, x, y + half, x + half, y + tilt);
                    fillTriangleClipped(screenGraphics, x, y - half, x, y + half, x - half, y - tilt);
                }
            }
            offset += 7;
        }
        if (splashSprite != null) {
            int position = 0;
            // At most two splashes are drawn, and none once no particles remain.
            for (int i = 0; i < Math.min(particleCount, 2); i++) {
                splashSprite.paintFrame(screenGraphics, splashFrame, splashPositions[0 + position], splashPositions[1 + position], 0, 0, 0);
                position += 2;
            }
        }
    }

    private static void updateParticles(int elapsed) {
        if (!effectsOn) {
            return;
        }
        spawnTimer += elapsed;
        accelTimer += elapsed;
        moveTimer += elapsed;
        // At most one particle spawns per call, however much time has built up.
        if (particleSpawnOn && particleCount < maxParticles && spawnTimer >= spawnInterval) {
            spawnParticle();
        }
        accelerateParticles();
        moveParticles();
    }

    private static void accelerateParticles() {
        if (!effectsOn) {
            return;
        }
        int offset = 0;
        // Accumulated time over 409 triggers a speed change and over 204 a move, so particles move
        // about twice per speed change. Leftover time is dropped when a timer resets.
        if (accelTimer <= 409) {
            return;
        }
        accelTimer = 0;
        for (int i = 0; i < particleCount; i++) {
            // Type 3 accelerates in proportion to its whole-number drift. Every speed is capped at
            // maxFallSpeed.
            particleData[offset + 4] += particleType == 3 ? particleData[offset + 3] * fallAcceleration : fallAcceleration;
            if (particleData[offset + 4] > maxFallSpeed) {
                particleData[offset + 4] = maxFallSpeed;
            }
            offset += 7;
        }
    }

    private static void moveParticles() {
        if (!effectsOn) {
            return;
        }
        if (moveTimer <= 204) {
            return;
        }
        int offset = 0;
        moveTimer = 0;
        int i = 0;
        while (i < particleCount) {
            // The previous position is saved first; type 3 draws its streak from it.
            particleData[offset + 5] = particleData[offset + 0];
            particleData[offset + 6] = particleData[offset + 1];
            int speed = particleData[offset + 4];
            if (particleType == 3) {
                // Type 3 moves sideways 819/4096, about 0.2 pixel per pixel fallen.
                particleData[offset + 0] += 819 * speed >> 12;
            } else {
                // Other types jitter sideways by their drift, in a random direction on each move.
                particleData[offset + 0] += particleData[offset + 3] * (Resources.random(0, 100) > 50 ? 1 : -1);
            }
            particleData[offset + 1] += speed;
            // A particle is kept while y is at most 130 pixels and x stays within -400..530
            // pixels, all in 12-bit fixed point.
            if (particleData[offset + 1] <= 532480 && particleData[offset + 0] > -1638400 && particleData[offset + 0] < 2170880) {
                offset += 7;
                i++;
                continue;
            }
            // The last particle moves into this slot, so the same index is checked again.
            removeParticle(i);
            // The replacement is written at the end, so this loop also moves it in the same pass.
            // The count never grows here.
            if (particleSpawnOn) {
                spawnParticle();
            }
        }
        if (splashSprite != null) {
            int position = 0;
            for (int j = 0; j < Math.min(particleCount, 2); j++) {
                splashPositions[0 + position] = Resources.random(0, 130);
                splashPositions[1 + position] = Resources.random(freeScanline + 10, 108);
                position += 2;
            }
            splashFrame++;
            if (splashFrame > 2) {
                splashFrame = 0;
            }
        }
    }

    private static void spawnParticle() {
        if (!effectsOn) {
            return;
        }
        // There is no capacity check here. updateParticles checks maxParticles first, and a
        // respawn only follows a removal.
        int offset = particleCount * 7;
        spawnTimer = 0;
        // x spans -400..530 pixels and y lies 5 to 10 pixels above the top, in 12-bit fixed point.
        particleData[offset + 0] = Resources.random(-1638400, 2170880);
        particleData[offset + 1] = Resources.random(-20480, -40960);
        particleData[offset + 2] = Resources.random(minSize, maxSize);
        particleData[offset + 3] = Resources.random(minDrift, maxDrift);
        particleData[offset + 4] = startSpeed;
        particleData[offset + 5] = particleData[offset + 0];
        particleData[offset + 6] = particleData[offset + 1];
        if (particleType == 3) {
            // Type 3 keeps drift as a whole number, which scales its acceleration and its shade.
            particleData[offset + 3] = particleData[offset + 3] >> 12;
        }
        particleCount++;
    }

    private static void removeParticle(int index) {
        if (!effectsOn) {
            return;
        }
        // The last record moves into the freed slot, so particle order is not kept. Removing the
        // last record copies it onto itself.
        int from = (particleCount - 1) * 7;
        int to = index * 7;
        for (int i = 0; i < 7; i++) {
            particleData[to++] = particleData[from++];
        }
        particleCount--;
    }

    private static void updateState() throws Exception {
        switch (state) {
            case 0:
                drawTitle();
                return;
            case 1:
                runBootLoader();
                return;
            case 2:
                updateMenus();
                return;
            case 3:
                runRaceLoader();
                return;
            case 4:
                runMenuLoader();
                return;
            case 5:
                runMoreGamesLoader();
                return;
            case 6:
                // One transition step runs per update, with the loading bar drawn, until
                // runMenuTransitionStep returns true, having set state 2 and the first menu screen.
                if (!runMenuTransitionStep(loaderStep++)) {
                    drawLoadingScreen(4);
                    return;
                }
                break;
            case 7:
                updateStage();
                return;
            case 8:
                updateOverlay();
                break;
            default:
                break;
        }
    }

    // Keeps a racer's finish time behind the time of the racer placed just ahead of it.
    private static void orderFinishTime(int racer) {
        // The leader has no one ahead. Racers must be handled in rank order so the one ahead
        // already holds its final time.
        if (racers[racer].rank <= 0) {
            return;
        }
        int ahead = racerByRank[racers[racer].rank - 1];
        if (raceResults[5 + racer] <= raceResults[5 + ahead]) {
            // Racer 3 placed behind a time of 60000 gets 60145. The 10*racer term keeps adjusted
            // racers apart.
            raceResults[5 + racer] = raceResults[5 + ahead] + 115 + 10 * racer;
        }
    }

    private static boolean playerWon() {
        // Mode 2 in saveBlock[5] is always a win. In mode 3 the higher of raceResults[16]
        // and raceResults[17] decides, and a tie falls back to rank.
        if (saveBlock[5] == 2) {
            return true;
        }
        if (saveBlock[5] == 3) {
            if (raceResults[16] > raceResults[17]) {
                return true;
            }
            if (raceResults[16] < raceResults[17]) {
                return false;
            }
        }
        if (player.rank == 0) {
            return true;
        }
        return false;
    }

    private static boolean playerLost() {
        if (saveBlock[5] == 3) {
            if (raceResults[16] < raceResults[17]) {
                return true;
            }
            if (raceResults[16] > raceResults[17]) {
                return false;
            }
        }
        // Only last place counts as a loss outside a decided mode 3 comparison.
        if (player.rank == racers.length - 1) {
            return true;
        }
        return false;
    }

    private static int raceOutcome() {
        // The win test comes first, so a lone racer, both first and last, wins. Results are 2 for
        // a win, 4 for a loss and 3 otherwise.
        if (playerWon()) {
            return 2;
        }
        if (playerLost()) {
            return 4;
        }
        return 3;
    }

    private static void resetCountdown() {
        countdownTime = 0;
        countdownOver = false;
    }

    private static boolean updateGameplay() throws Exception {
        int elapsed = dtFixed;
        int elapsedMs = GameCanvas.dt;
        frameMark += elapsed;
        raceFrameCount++;
        // Wraps by one period of 2457 per frame. An elapsed time longer than two periods would
        // leave the value above 2457.
        if ((cycleTime += elapsed) > 2457) cycleTime -= 2457;

        // A lap number past finalLap means the actor is done. raceResults holds rank at 0+i,
        // time at 5+i, the player's best lap at 10 and, in mode 3, home segment at 16+i. This only
        // stays apart for at most five actors.
        if (player.lap > finalLap && !playerFinished) {
            // the player has just finished: record the results of everyone who is done
            for (int j = 0; j < racerByRank.length; j++) {
                int racer = racerByRank[j];
                if (saveBlock[5] == 3) raceResults[16 + racer] = racers[racer].homeSegment;
                if (racers[racer].lap > finalLap) {
                    raceResults[0 + racer] = racers[racer].rank;
                    raceResults[5 + racer] = racers[racer].raceTime(finalLap);
                    if (racers[racer] == player) raceResults[10] = player.bestLap(finalLap);
                    orderFinishTime(racer);
                } else {
                    // A time of 0 marks an actor that has not finished yet. The paused branch
                    // below relies on it to record each late finisher once.
                    raceResults[5 + racer] = 0;
                }
            }
            playerFinished = true;
            Resources.playSound(raceOutcome(), 0, 1);
            if (player.rank == 0) {
                startCelebration();
                // Same particle setup as initSparkParticles, used for a first-place finish.
                initParticles(50, false, false, null, 4, 7, 7, UNIT, 20480, 20480, 61440, 409, 40);
            }
        } else if (playerFinished) {
            // collect the results of actors that finish after the player
            for (int j = 0; j < racerByRank.length; j++) {
                int racer = racerByRank[j];
                if (racers[racer].lap > finalLap
                        && raceResults[5 + racer] == 0) {
                    raceResults[0 + racer] = racers[racer].rank;
                    raceResults[5 + racer] = racers[racer].raceTime(finalLap);
                    orderFinishTime(racer);
                }
            }
            // After about three seconds past the player's finish, actors still racing are given
            // places and returns false, so this frame is not drawn.
            if (timeSinceFinish > 3 * UNIT && keysThisFrame[5] < 0) {
                for (int j = 1; j < racerByRank.length; j++) {
                    int racer = racerByRank[j];
                    // actors still racing get a time behind the one placed before them
                    if (racers[racer].lap <= finalLap) {
                        // Each unfinished actor gets a time 200 above the one before it in
                        // racerByRank. The loop starts at 1 because it reads entry j - 1.
                        raceResults[5 + racer] = raceResults[5 + racerByRank[j - 1]] + 200;
                        raceResults[0 + racer] = j;
                        orderFinishTime(racer);
                    }
                }
                startMenuLoad(true, false);
                return false;
            }
            timeSinceFinish += elapsed;
        }

        if (!countdownOver) {
            // countdown before the start
            if (countdownTime <= 0 && !countdownSoundStarted) {
                lastMediaTime = -1L;
                countdownPeak = 0L;
                countdownLead = 0L;
                Resources.playSound(1, 0, 1);
                suspended = true;
                countdownSoundStarted = true;
                return false;
            }
            if (projectionScale == 350) countdownTime += dtFixed;
            // keep the countdown in step with the playing sound
            try {
                if (Resources.soundOn) {
                    long mediaTime = Resources.players[0].getMediaTime();
                    long duration = Resources.players[0].getDuration();
                    // A media time of -1 is an unknown value and is skipped. The first real reading
                    // always counts as new because the countdown starts with lastMediaTime -1.
                    if (mediaTime > 0L && mediaTime != lastMediaTime && mediaTime != -1L && duration != -1L) {
                        // Maps playback position to 0..7000 ms of sound, converts that to 12-bit
                        // fixed-point seconds and subtracts 9420. Halfway (mediaTime/duration 0.5):
                        // 3500 << 12 = 14336000, / 1000 = 14336, minus 9420 = 4916. At the end it
                        // reaches 19252, which is past the 17611 start threshold.
                        countdownTime = (int) ((7000L * mediaTime / duration << 12) / 1000L) - 9420;
                        if (countdownTime < 0) {
                            // A negative value means the sound has not yet reached the countdown.
                            // How far short it is goes to countdownLead, and the countdown stays at
                            // 0.
                            countdownLead = -countdownTime;
                            countdownTime = 0;
                        } else {
                            countdownLead = 0L;
                        }
                        if (countdownTime > countdownPeak) countdownPeak = countdownTime;
                    }
                    lastMediaTime = mediaTime;
                    // countdownPeak holds the highest countdown value seen. If the sound later
                    // reports a lower one outside the negative lead-in, the countdown is forced to
                    // 18611, above 17611, so the race starts this same frame.
                    if (countdownPeak > 0L && countdownTime < countdownPeak && countdownLead == 0L)
                        countdownTime = 18611;
                }
            } catch (Throwable t) {
            }
            // countdown over: the race starts
            if (countdownTime > 17611) {
                elapsedTime = frameTime;
                Resources.playSound(5 + saveBlock[4], 0, -1);
                projectionScale = 350;
                countdownOver = true;
                tipPage++;
                elapsedTicks = 0;
                countdownSoundStarted = false;
            }
            for (int i = 0; i < opponents.length; i++) {
                // Enemies start revving 200 before the race start at 17611.
                if (countdownTime >= 17411) opponents[i].revEngine(false, true);
                opponents[i].blinkMask = ~opponents[i].blinkMask;
            }
            if (keysThisFrame[5] > 0) {
                // The player's engine revs only in the window 11877..17611, and only when
                // keysThisFrame[5] is 1.
                if (countdownTime >= 11877 && countdownTime <= 17611 && keysThisFrame[5] == 1)
                    player.revEngine(true, true);
                fireHeld = true;
                if (keysThisFrame[5] == 1) startTime = frameTime;
            } else {
                fireHeld = false;
                startTime = 0L;
            }

            // Converts 12-bit fixed-point seconds to milliseconds: an elapsed 4096 gives 1000.
            updateCamera(elapsed * 1000 >> 12);
            updateShake(0);
            return true;
        }

        for (int i = 0; i < racers.length; i++) {
            int lap;
            if ((lap = racers[i].lap) < 0) lap = 0;
            // Lap times only accumulate while the lap is within finalLap, so lapTimes must
            // have at least finalLap + 1 entries.
            if (lap <= finalLap)
                racers[i].lapTimes[lap] += elapsedMs;
            if (racers[i].status == 0)
                scoreRedrawTimer += elapsedMs;
        }
        if (lapTimeTimer > 0) lapTimeTimer = Math.max(lapTimeTimer - elapsed, 0);
        if (saveBlock[5] == 3 && targetTakenTimer > 0)
            targetTakenTimer = Math.max(0, targetTakenTimer - elapsed);
        // Walks backwards because an expired entry is swapped with the last one. The entry moved
        // in from the end has already been visited, so none is skipped. The list order is not
        // kept.
        for (int i = markCount - 1; i >= 0; i--) {
            if (markTimers[i] != 0) {
                markTimers[i] -= elapsed;
                if (markTimers[i] <= 0) {
                    // timer expired: clear the mark and drop the entry
                    tileCodes[markedItems[i]] &= ~0x8000;
                    if (markCount > 1) {
                        int t = markTimers[i];
                        markTimers[i] = markTimers[markCount - 1];
                        markTimers[markCount - 1] = t;
                        short s = markedItems[i];
                        markedItems[i] = markedItems[markCount - 1];
                        markedItems[markCount - 1] = s;
                    }
                    markCount--;
                }
            }
        }
        if (bonusTimer2 > 0)
            bonusTimer2 = Math.max(bonusTimer2 - elapsed, 0);
        // lastWavePhase keeps the value wavePhase had before this frame's advance.
        lastWavePhase = wavePhase;
        wavePhase += elapsed;
        if (saveBlock[5] == 2 && player.lap <= finalLap) {
            // time-limited mode
            timeRemaining -= elapsedMs;
            if (bonusNoticeTime > 0)
                bonusNoticeTime = Math.max(bonusNoticeTime -= elapsed, 0);
            if (timeRemaining <= 0) {
                timeRemaining = 0;
                endGame();
                return false;
            }
        }
        randomizeNoise();
        updateWorld(elapsed);
        updateShake(elapsed);
        initSpeedRays();
        if (player.state == 3)
            initSparkles();
        return true;
    }

    private static void loadRaceSounds() {
        try {
            // Track 1 already loaded is resumed. Otherwise slot 0 gets track 1 and slot 1 the race
            // music. If any call throws, countdownSoundStarted stays set.
            if (Resources.hasSound(1, 0)) {
                Resources.resumeSound(0);
            } else {
                Resources.stopSound(0);
                Resources.prefetchSound(1, 0);
                Resources.prefetchSound(5 + saveBlock[4], 1);
            }
            countdownSoundStarted = false;
        } catch (Throwable t) {
        }
    }

    private static void initSparkParticles() {
        initParticles(50, false, false, null,
                4, 7, 7, UNIT, 20480, 20480,
                61440, 409, 40);
    }

    private static void resetLevel() {
        lapTimeTimer = 0;
        freeScanline = 108;
        elapsedTime = 0L;
        countdownSoundStarted = false;
        // a restarted or retried race counts down again, like a new one
        resetCountdown();
        resetShake();
        resetBolt();
        frameMark = 0L;
        raceFrameCount = 0;
        player.place(0, 0, 0, true);
        player.crashed = false;
        skyRegionSegment = -1;
        for (int i = 0; i < shotPool.length; i++) {
            shotPool[i].reset();
            shotPool[i].place(0, 0, 0, true);
        }
        if (opponents != null)
            for (int i = 0; i < opponents.length; i++) {
                opponents[i].restart();
                opponents[i].place(0, 0, 0, true);
            }
        for (int i = 0; i < racers.length; i++) {
            racers[i].active = true;
            for (int j = 0; j < racers[i].lapTimes.length; j++) racers[i].lapTimes[j] = 0;
        }

        lapTimeTimer = 0;
        shownLapBest = false;
        if (saveBlock[5] == 3) {
            Actor[] specials = targetActors;
            for (int i = 0; i < specials.length; i++) {
                specials[i].active = true;
                specials[i].place(specials[i].homeSegment, 0, specials[i].homeOffset, false);
                specials[i].slot = -1;
                specials[i].timer = 0;
            }
            targetsLeft = targetCount;
            shownTargetsLeft = targetCount;
            targetTakenTimer = 0;
        }
        for (int i = 0; i < effectActors.length; i++)
            effectActors[i].reset();

        if (effectsOn) {
            if (weatherKind == 1) {
                initParticles(50, false, true, null,
                        1, 1, 5, UNIT, 16384, 8192,
                        40960, 409, 204);
            } else if (weatherKind == 3) {
                initParticles(50, false, true, null,
                        3, 1, 5, UNIT, 33 * UNIT, 8192,
                        200 * 1024, UNIT, 204);
            } else {
                initSparkParticles();
            }
        }
        // At most three expiring cell marks at a time. Kind -1 marks an unused entry.
        markTimers = new int[3];
        markedItems = new short[3];
        markCount = 0;
        for (int i = 0; i < 3; i++) {
            markTimers[i] = 0;
            markedItems[i] = -1;
        }
        // start position
        player.segment = 0;
        player.segmentPos = 0;
        if (cupMode) placeActors(cupPositions);
        else
            placeActors(null);
        cameraHeight = 128;
        // 128 in 12-bit fixed point is 524288.
        cameraHeightFixed = cameraHeight << 12;
        projectionScale = 1150;
        cameraHeading = cameraSlope = 0;
        cameraSegment = player.segment;
        // Stepping back below 0 adds one segment length of 512 and moves the camera one segment
        // back.
        cameraDepth = player.segmentPos - 850;
        cameraOffsetX = player.lateral;
        cameraSway = scrollBaseX = scrollBaseY = 0;
        if (cameraDepth < 0) {
            cameraDepth += 512;
            cameraSegment = prevSegment(cameraSegment);
        }
        for (int i = 0; i < slotClipLeft.length; i++) slotClipLeft[i] = 0;
        for (int i = 0; i < slotClipWidth.length; i++) slotClipWidth[i] = 130;
        for (int i = 0; i < slotClipBottom.length; i++) slotClipBottom[i] = 108;
        for (int i = 0; i < propImages.length; i++) {
            propX[i] = 0;
            if ((propKind[i] & 0x02) != 0)
                propY[i] = 42 - propImages[i].getHeight() - propPosition[i];
            else propY[i] = propPosition[i];
        }
        for (int i = 0; i < skyObjectCount; i++) {
            objectDrawn[i] = false;
            objectActive[i] = false;
            objectProgress[i] = 0;
            objectScreenX[i] = 0;
        }
        playerFinished = false;
        initSlots();
        timeSinceFinish = 0L;
        wavePhase = 0;
        lastWavePhase = 0;
        if (saveBlock[5] == 3) {
            for (int i = 0; i < racers.length; i++) {
                racers[i].homeSegment = 0;
                racers[i].homeOffset = 0;
                racers[i].homeLane = 0;
                racers[i].speedLevel = 1;
                racers[i].topSpeed = racers[i].baseTopSpeed();
            }
        }
        bonusTimer2 = 0;
        for (int i = 0; i < raceResults.length; i++) raceResults[i] = 0;
        initSpeedRays();
        initSparkles();
        // The timer list is emptied just above, so every bit-15 mark it would have cleared later
        // is dropped here. Otherwise those cells would stay marked.
        for (int i = 0; i < tileCodes.length; i++) tileCodes[i] &= ~0x8000;
        for (int i = 0; i < tileTimers.length; i++) {
            int kind = tileCodes[i] & 0x7000;
            // cells of kind 0x6000 keep their state in modes 2 and 3
            if ((saveBlock[5] == 2 && kind == 0x6000) || (saveBlock[5] == 3 && kind == 0x6000)) {
            } else if (kind == 0x3000) {
                // Kind 0x3000 cells take their state from their object. The low 11 bits index
                // cueTypes, and flag 4 of that object's spawnFlags decides.
                int objectType = cueTypes[tileCodes[i] & 0x07FF] & 0xff;
                if ((spawnFlags[objectType] & 4) != 0) {
                    tileTimers[i] = 0x3000;
                } else tileTimers[i] = 0;
            } else
                tileTimers[i] = 0;
        }
        for (int i = 0; i < timers.length; i++) timers[i] = frameTime;
        scoreRedrawTimer = 0;
        lastScoreThousands = 0;
        resetTranslation();
        if (saveBlock[5] == 2) {
            player.speedLevel = 0;
            player.topSpeed = player.baseTopSpeed();
            // The time limit starts at cursorY, the same amount shown as the bonus on screen.
            timeRemaining = cursorY;
            bonusNoticeTime = 0;
        }
        edgeShakeTimer = 0;
        clearKeys();
    }

    // puts the actors on the start grid; gridPlaces gives each actor's grid place
    private static void placeActors(int[] gridPlaces) {
        int gridCentre;
        // Grid columns sit 200 either side of startGridLeft + (startGridLaneWidth * startGridLanes
        // >> 1). Odd grid places take the lower side and even places the higher.
        int oddLateral = (gridCentre = startGridLeft + (startGridLaneWidth * startGridLanes >> 1)) - 200;
        int evenLateral = gridCentre + 200;
        if (gridPlaces == null) {
            gridPlaces = new int[racers.length];
            // By default actor i gets grid place length-1-i, so the last actor starts in front.
            for (int i = 0; i < racers.length; i++) gridPlaces[i] = racers.length - i - 1;
        }
        for (byte i = 0; i < racers.length; i++) {
            Actor a = racers[i];
            int place = gridPlaces[i];
            a.slot = i;
            a.phase = 0;
            // -1 means the actor has not yet crossed the start line. The lap-time loop clamps it
            // to index 0.
            a.lap = -1;
            if ((place & 1) != 0) a.lateral = oddLateral;
            else a.lateral = evenLateral;
            // Each grid place is 200 further back: place 3 starts at -600.
            a.moveTo((segmentCount - 1), 312, -200 * place);
            a.rank = place;
            // gridPlaces must be a permutation of 0..length-1, or racerByRank gets overwritten or
            // indexed out of range.
            racerByRank[a.rank] = i;
            if (a.status == 1) a.steerTimer = 0;
        }
    }

    private static void updateStage() throws Exception {
        if (keysThisFrame[14] < 0) {
            pauseRace();
            if (gameMode == SM_IN_RACE_MENU) selectedEntry = 1;
            fullRepaint = true;
            return;
        } else if (suspended || !updateGameplay()) {
            // Nothing else clears suspended: the frame that starts the countdown sound is the
            // only one held.
            suspended = false;
        } else {
            renderFrame();
            fullRepaint = false;
        }
        if (cheatUsed && keysThisFrame[13] < 0) {
            // Putting the player one lap past finalLap makes the next gameplay update take the
            // finish path.
            player.lap = (byte) (finalLap + 1);
        }
    }

    private static void updateOverlay() throws Exception {
        if (fullRepaint || previousEntry != -1) {
            if (justResumed)
                selectedEntry = 1;
            fullRepaint = true;
            renderFrame();
            updateScreen();
        }
        tickScreen();
    }

    private static void drawTitle() {
        if (fullRepaint) {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            screenGraphics.setColor(0);
            fillClipped(screenGraphics, 0, 0, 130, 130);
        }

        // -1 marks the first call. It only clears the screen and starts the timer, so nothing is
        // drawn over an uncleared frame.
        if (titleTime == -1) {
            titleTime = 0;
            return;
        }
        if (titlePhase == 0)
            Actor.paintTimedFrame(titleLogoSprite, 0, CENTER_X, CENTER_Y, titleTime, 1024);
        else {
            titleBannerSprite.paintFrame(screenGraphics, 0, CENTER_X, 30, 0, 0, 0);
            drawText(textData[22], 34, CENTER_X, 70, 17, 124);
        }
        // Title timeline in fixed-point seconds: data loads after 4, the banner replaces the
        // dialog after 5, and state 1 begins after 10. A slow frame that jumps past 5 seconds
        // still loads the data first.
        if ((titleTime += dtFixed) > 40960 && textData != null) {
            state = 1;
            loaderStep = 0;
        } else if (titleTime > 20480 && textData != null) {
            titlePhase = 1;
            fullRepaint = true;
        } else if (titleTime > 16384 && textData == null) {
            // load the game data while the title is shown
            try {
                loadResources();
                // 7 * 7 * 100 = 4900 ints, shared with Sprite through Sprite.data.
                pixelBuffer = new int[7 * 7 * 100];
                Sprite.data = pixelBuffer;
                loadLayerModuleMaps();
                addLayerFlag(34);
                loadLayers();
                loadPack(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void runBootLoader() throws Exception {
        // Runs one init step per frame, drawing between steps, until runInitStep returns false.
        if (runInitStep(loaderStep++)) {
            drawLoadingScreen(4);
            return;
        }
        clearScreenStack();
        state = 2;

        if (saveBlock[1] == 6)
            setScreen(0, 1);
        else setScreen(SM_SOUND_QUESTION, 1);
    }

    private static void updateMenus() throws Exception {
        updateScreen();
        tickScreen();
    }

    private static void runRaceLoader() throws Exception {
        boolean done = runSetupStep(loaderStep);

        loaderStep++;
        if (!done) {
            state = 7;
            fullRepaint = true;
            return;
        }
        drawLoadingScreen(64);
    }

    private static void runMenuLoader() throws Exception {
        if (!runLoadStep(loaderStep++)) {
            state = 2;
            if (fromRace) {
                if (raceResults[5] > 0) {
                    saveBlock[8] = 0;
                    if (altMode) {
                        if (raceResults[0] <= 1)
                            setScreen(20, 1);
                        else {
                            popScreen();
                            popScreen();
                            popScreen();
                            playMenuMusic();
                        }
                    } else if (cupMode) {
                        addRaceToCup();
                        // Compared with half of a cupRaces row's length, which is 4 for rows of 8
                        // bytes.
                        if (saveBlock[186 + saveBlock[6]] >= cupRaces[saveBlock[6]].length / 2 && cupPositions[0] <= 2)
                            setScreen(20, 1);
                        else {
                            popScreen();
                            playMenuMusic();
                        }

                    } else {
                        scoreRace();
                        setScreen(12, 1);
                    }
                    syncRecord(true);
                } else if (raceResults[5] == -1) {
                    setScreen(SM_MAIN_MENU, 1);
                    playMenuMusic();
                } else {
                    if (altMode) {
                        popScreen();
                        popScreen();
                        popScreen();
                    } else if (cupMode) {
                        popScreen();
                    } else {
                        popScreen();
                        popScreen();
                    }
                    playMenuMusic();
                }
            } else if (fromMoreGames) {
                setScreen(SM_MAIN_MENU, 1);
                playMenuMusic();
            } else {
                setScreen(3, 1);
                playMenuMusic();
            }

        } else drawLoadingScreen(28);
    }

    private static void runMoreGamesLoader() throws Exception {
        if (!runMoreGamesStep(loaderStep++)) {
            state = 2;
            enterScreen(10);
            return;
        }
        drawLoadingScreen(9);
    }

    private static void endGame() throws Exception {
        fullRepaint = true;
        enterScreen(25);
        state = 8;
        Resources.playSound(4, 0, 1);
    }

    // sort by descending x and add actor to its segment's bucket
    private static void insertActorSorted(Actor actor) {
        actor.queued = false;
        if (!actor.active) return;

        int slot;
        // slot counts segments ahead of firstVisibleSegment, wrapped by segmentCount. Only
        // segments 0..6 are drawn, plus the part of segment 7 before cameraDepth.
        if ((slot = actor.segment - firstVisibleSegment) < 0) slot += segmentCount;
        if (slot < 7 || (slot == 7 && actor.segmentPos < cameraDepth)) {
            if (!actor.isVisible(slot)) return;

            short filled = bucketCount[slot];
            Actor[] bucket = actorBuckets[slot];
            // When a bucket is full the actor is dropped for this frame and queued stays false.
            if (filled >= bucket.length) return; // bucket full
            int pos = 0;
            // Keeps each bucket in descending x. Using >= puts an actor after others with equal x,
            // so insertion order decides ties.
            while (pos < filled && bucket[pos].segmentPos >= actor.segmentPos)
                pos++;

            for (int i = filled; i > pos; i--)
                bucket[i] = bucket[i - 1];
            bucket[pos] = actor;
            bucketCount[slot]++;
            actor.queued = true;
        }
    }

    private static void renderFrame() {
        projectRoad();
        projectPieces();

        // The order of these loops is the order in which equal-x actors end up in a bucket.
        for (int i = 0; i < effectActors.length; i++) insertActorSorted(effectActors[i]);
        for (int i = 0; i < shotPool.length; i++) insertActorSorted(shotPool[i]);

        if (saveBlock[5] == 3) {
            Actor[] specials = targetActors;
            for (int j = 0; j < specials.length; j++) insertActorSorted(specials[j]);
        }
        for (int i = 0; i < racers.length; i++) insertActorSorted(racers[i]);

        drawTrack();
        drawFinishLine();
        drawScene();

        if (!boltActive)
            drawBoltFlash();
        drawSpeedRays();

        drawSparkles(player.screenX, player.screenY - 20);

        if (effectsOn) drawParticles();
        if (playerFinished && !playerLost()) drawSparks();

        // countdown display
        if (!countdownOver && projectionScale == 350) {
            setClipOffset(screenGraphics, 0, 19, 130, 89);
            int countdownPhase;
            // Each 4402 of countdown selects the next arrow frame (5, 6, 7). From 13206 up the
            // final frame from sprites[15] is drawn.
            if ((countdownPhase = countdownTime / 4402) < 3)
                rankSprite.paintFrame(screenGraphics, 5 + countdownPhase, CENTER_X, CENTER_Y - 11, 0, 0, 0);
            else
                sprites[15].paintFrame(screenGraphics, 6, CENTER_X, CENTER_Y - 11, 0, 0, 0);
            if (countdownTime >= 11877 && countdownTime <= 14744)
                drawText(textData[23], 64, CENTER_X, 78, 33, 0);
        }

        // time bonus notice in the time-limited mode
        if (saveBlock[5] == 2 && bonusNoticeTime > 0) {
            drawText(textData[39], 64, CENTER_X, 73, 33, 0);
            resetBuffer(null);
            appendChar('+');
            appendChar(' ');
            appendTime(cursorY, true);
            drawText(builtText, 64, CENTER_X, 98, 33, 0);
        }

        drawSky();
        drawTargetMarker();
        drawMinimap();
        // The badge shows only while racing, and the finish HUD only after the player is done.
        if (player.lap <= finalLap) drawBadge();

        drawHud();
        if (player.lap > finalLap) drawFinishBoard();
    }

    private static void drawBadge() {
        if (saveBlock[5] == 2 && bonusNoticeTime > 0) return;
        if ((player.statusBits & 0x10) != 0) return;
        try {
            if ((segmentFlags[player.segment] & 0x40) != 0)
                Actor.paintTimedFrame(sprites[15], 0, CENTER_X, CENTER_Y - 32, (int) (frameMark % 819L), 20485);
            if ((segmentFlags[player.segment] & 0x20) != 0)
                Actor.paintTimedFrame(sprites[15], 1, CENTER_X, CENTER_Y - 32, (int) (frameMark % 819L), 20485);
        } catch (Throwable t) {
        }
    }

    // blinking red triangle under the car that targets the player
    private static void drawTargetMarker() {
        Actor enemyTarget = null;
        Actor playerActor = player;
        Actor[] shots = shotPool;
        int x;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].active && shots[i].target == playerActor.slot) {
                enemyTarget = shots[i];
                break;
            }
        }
        if (enemyTarget != null)
            if (Actor.distance(enemyTarget, playerActor) <= 0 && (raceFrameCount >> 2 & 1) != 0) {
                x = (slotDirX[1] * enemyTarget.segmentPos >> 12) + enemyTarget.lateral + slotX[1];
                if (x < 0) x = 0;
                if (x > 130) x = 130;
                setClipOffset(screenGraphics, 0, 19, 130, 89);
                screenGraphics.setColor(0xff0000);
                fillTriangleClipped(screenGraphics, x + CENTER_X - 6, 102,
                        x + CENTER_X + 6, 102,
                        x + CENTER_X, 108);
            }
    }
    private static void drawSky()
    {
        // Nothing is drawn while entry 8 of slotClipWidth is zero or negative.
        if (slotClipWidth[8] <= 0)
            return;
        Actor a = player;
        // The band lookup is cached per region; when nothing matches, skyRegionSegment stays unchanged
        // and the search repeats each frame.
        if (a.segment != skyRegionSegment)
        {
            currentRegion = -1;
            for (int i = 0; i < markerTypes.length; i++)
            {
                if (inRange(a.segment, markerStart[i], markerEnd[i]))
                {
                    currentRegion = markerTypes[i];
                    skyRegionSegment = a.segment;
                    currentFlags = markerParams[i];
                    break;
                }
            }
        }
        
        clipToRaceView();
          
        if (currentRegion >= 0)
        {
            int y = 19;
            // colorGradients[currentRegion] holds (height, colour) pairs, stacked down from y 19.
            for (int i = 0, j = 0; i < colorGradients[currentRegion].length >> 1; i++) 
            {
                int h = colorGradients[currentRegion][j++];
                int color = colorGradients[currentRegion][j++];
        
                // Flag bit 0 clips bands to the last slotScreenY entry and to the panel bottom at 108.
                if ((currentFlags & 0x01) != 0) 
                {
                    if (y > slotScreenY[slotScreenY.length - 1] || y > 108) 
                        break;
                    
                    if (y + h > slotScreenY[slotScreenY.length - 1]) 
                        h = slotScreenY[slotScreenY.length - 1] - y;
                    if (y + h > 108) 
                        h = 108 - y;
                }

                screenGraphics.setColor(color);
                fillClipped(screenGraphics, 0, y, 130, h);
                y += h;
            }
        }

        for (int layer = 0; layer < trackLayers.length; layer++) 
        {
            byte tile;
            // A negative entry means this layer has nothing at the player's region.
            if ((tile = trackLayers[layer][a.segment]) >= 0) 
            {
                paintTiled(propImages[tile], propX[tile], propY[tile], 108, propKind[tile]);
                // The bolt is painted right after layer 0, so later layers cover it.
                if (boltFlash && layer == 0) {
                    drawBoltFlash();
                }
            }
        }

        Image[] images = skyObjectImages;
        int span, cropTop, x, drawY, drawHeight, left, right;
        for (int i = 0; i < skyObjectCount; i++) 
        {    
            boolean over = inRange(a.segment, objectFirstSegment[i], objectLastSegment[i]);
            left = 0;
            right = 0;
            
            if (!over)
            {
                // Within three cells before or after the bar, only one half is drawn, picked by
                // the sign of segmentTurns for the region.
                if (inRange(a.segment, Actor.offsetSegment(objectFirstSegment[i], -3), Actor.offsetSegment(objectLastSegment[i], 3)))
                {
                    if (segmentTurns[a.segment] > 0)
                        left = 1;
                    else
                        right = 1;

                    if (inRange(a.segment, objectLastSegment[i], Actor.offsetSegment(objectLastSegment[i], 3)))
                    {
                        // Swaps the sides picked above, so left 1 and right 0 become left 0 and
                        // right 1; past the bar's end the opposite half is the one shown.
                        right = (left = left == 0 ? 1 : 0) == 0 ? 1 : 0;
                        objectActive[i] = false;
                    }
                }
                
                // Out of reach: the timer is cleared so it restarts from scrollBaseX when the bar
                // next comes near.
                if (left == 0 && right == 0)
                {
                    objectProgress[i] = 0;
                    continue;
                }
                
                if (objectProgress[i] == 0)
                    objectProgress[i] = scrollBaseX;
            }
            else
            {
                left = 1;
                right = 1;
            }
            
            span = images[i].getHeight();
            cropTop = 0;
            
            // A negative shift crops that many rows off the top; a positive one moves the image
            // down from y 19.
            if (objectOffsetY[i] < 0)
                cropTop = -objectOffsetY[i];
            
            drawY = objectOffsetY[i] > 0 ? 19 + objectOffsetY[i] : 19;
            
            drawHeight = span - cropTop;
            
            if (drawY + drawHeight > 108)
                drawHeight -= drawY + drawHeight - 108;

            if (drawHeight <= 0 || cropTop < 0)
                continue;

            span = images[i].getWidth();
            if ((x = 0 + objectScreenX[i]) + span > 130)
                span -= x + span - 130;

            // A bar that fits without clipping is marked visible, and from then on both halves are
            // drawn.
            if (span == images[i].getWidth())
                objectActive[i] = true;
                
            if (objectActive[i])
                left = right = 1;
                            
            if (right != 0)     
                drawRegion(screenGraphics, images[i], 0, cropTop, span, drawHeight, 0, x, drawY, 0);
            
            // The part cut off at the right edge is drawn from screen x 0; with width 50 and
            // offset 100, source columns 30 to 49 land at x 0 to 19.
            if (span != images[i].getWidth() && left != 0)
                drawRegion(screenGraphics, images[i], 0 + span, cropTop, images[i].getWidth() - (0 + span),
                 drawHeight, 0, 0, drawY, 0);
        }
    }

    private static void paintTiled(Image image, int originX, int originY, int bottom, int mode)
    {
        int pieceWidth = 0, clippedWidth = 0, drawX = 0, remaining = 0;
        int mirror = 0;
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        
        int cropTop = 0;
        
        if (originY < 0)
            cropTop = -originY;
                    
        int drawY = originY > 0 ? 19 + originY : 19;
        
        int h = imageHeight - cropTop;
        
        if (drawY + h > bottom)
            h -= drawY + h - bottom;

        if (h <= 0 || cropTop < 0)
            return;
        
        // tiles from originX to the right edge; a clipped tile's width carries to the left pass
        for (drawX = originX, remaining = 130 - drawX; remaining > 0; drawX += pieceWidth, remaining -= pieceWidth)
        {
            if (remaining < imageWidth)
                pieceWidth = clippedWidth = remaining;
            else
                pieceWidth = imageWidth;
            
            // With mode bit 0, every other tile is drawn with transform 2 from the mirrored source
            // offset.
            if ((mode & 0x01) != 0 && mirror != 0)
            {
                drawRegion(screenGraphics, image, imageWidth - pieceWidth, cropTop, pieceWidth,
                 h, 2, drawX, drawY, 0);
            }
            else
            {
                drawRegion(screenGraphics, image, 0, cropTop, pieceWidth, h, 0, drawX, drawY, 0);
            }

            // Parity flips only after a full tile; the clipped last tile keeps its parity so its
            // continuation in the second pass matches it.
            if (clippedWidth <= 0)
            {
                if (mirror == 0)
                    mirror = 1;
                else
                    mirror = 0;
            }
        }

        // tiles from the left edge up to originX
        drawX = 0;
        // Starts with the rest of the tile clipped in the first pass (source from clippedWidth),
        // so the strip wraps seamlessly from the right edge to the left.
        for (remaining = originX; remaining > 0;)
        {
            int srcX = clippedWidth;
            
            pieceWidth = Math.min(remaining < imageWidth ? remaining : imageWidth, imageWidth - clippedWidth);
            if ((mode & 0x01) != 0 && mirror != 0)
            {
                drawRegion(screenGraphics, image, imageWidth - srcX - pieceWidth, cropTop, pieceWidth, h,  2,
                 drawX, drawY, 0);
            }
            else
            {
                drawRegion(screenGraphics, image, srcX, cropTop, pieceWidth, h, 0, drawX, drawY, 0);
            }

            remaining -= pieceWidth;
            drawX += pieceWidth;
            clippedWidth = 0;

            // Flipping after the continuation piece is correct because that piece did not flip in
            // the first pass.
            if (mirror == 0)
                mirror = 1;
            else
                mirror = 0;
        }
    }

    /**
     * Inclusive range when min <= max; when min > max the range wraps and both ends are excluded,
     * so with min 10 and max 3, 11 and 2 match while 10, 3 and 5 do not.
     */
    static boolean inRange(int value, int min, int max) {
        if (min <= max && value >= min && value <= max) {
            return true;
        }
        if (min > max && (value > min || value < max)) {
            return true;
        }
        return false;
    }

    private static void initBolts()
    {
        boltSegments = new short[100 * 5];
        boltColors = new int[2];
        boltGlowColors = new int[2];
        boltSegmentCount = 0;
        branchCount = 0;
        boltItem = -1;
        initRandoms();
    }   
    
    private static void setBoltColors(int color, int glowColor, int fadeColor, int glowFadeColor)
    {
        boltColor = color;
        boltGlowColor = glowColor;
        boltFadeColor = fadeColor;
        boltGlowFadeColor = glowFadeColor;
    }
    
    private static void initRandoms()
    {
        nextStrikeTimer = Resources.random(6144, 12 * 1024);
        strikesLeft = Resources.random(1, 1);
    }

    private static void releaseBolts()
    {
        // initBolts must run again before any bolt is drawn or subdivided.
        boltSegments = null;
        boltColors = null;
        boltGlowColors = null;
    }
    
    static void strikeBolt(int x1, int y1, int x2, int y2, boolean branch)
    {
        strikeBoltWithReset(x1, y1, x2, y2, branch, true);
    }
    
    private static void strikeBoltNoReset(int x1, int y1, int x2, int y2, boolean branch)
    {
        strikeBoltWithReset(x1, y1, x2, y2, branch, false);
    }

    private static void strikeBoltWithReset(int x1, int y1, int x2, int y2, boolean branch, boolean reset)
    {
        if (reset)
            resetBolt();
        boltThirdY = y1 + (Math.abs(y2 - y1) / 3);
        subdivideBolt(1, 1, x1, y1, x2, y2, branch);
        
        boltEndX = x2;
        boltEndY = y2;
        tickLimit = Resources.random(614, 1228);
        
        setBoltColors(0xFFFFFF, 0x5555FF, 0x777777, 0x222277);
    }
        
    private static void triggerFlash()
    {
        if (!boltActive)
            return;
        
        // Once strikes run out, new random limits are drawn and no bolt is struck, leaving
        // boltSegmentCount at 0 so advanceBolt stops.
        if (strikesLeft <= 0)
        {
            initRandoms();
            return;
        }
        
        strikesLeft--;
        strikeBolt(
        Resources.random(32, 98),
        19, 
        Resources.random(32, 98),
        Resources.random(37, 38), true);
        
        setBoltColors(0xFFFFFF, 0x5555FF, 0x777777, 0x222277);
        // Must come after strikeBolt, whose resetBolt clears boltFlash.
        boltFlash = true;
    }

    private static void subdivideBolt(int depth, int iter, int x1, int y1, int x2, int y2, boolean branch)
    {
        if (boltSegmentCount >= 100)
            return;
        
        // A full subdivision makes at most four leaves per bolt (depth 1 splits, depth 3 stops),
        // and the 100-segment cap guards the buffer of 100 * 5 shorts.
        if (depth > 2 || iter >= 2 || (Math.abs(x1 - x2) < 10 && Math.abs(y1 - y2) < 10))
        {
            // five shorts per segment: x1, y1, x2, y2 and the colour index
            int offset = boltSegmentCount * 5;
            boltSegments[offset++] = (short)x1;
            boltSegments[offset++] = (short)y1;
            boltSegments[offset++] = (short)x2;
            boltSegments[offset++] = (short)y2;

            // Colour index 0 for the main bolt and 1 for a branch; leaves stop at iter 2, so the
            // index never exceeds the two entries of boltColors and boltGlowColors.
            boltSegments[offset] = (short)(iter - 1);
            boltSegmentCount++;
            return;
        }

        int span = Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
        int x = x2 + ((x1 - x2) >> 1);
        int y = y2 + ((y1 - y2) >> 1);
        // minShift and maxShift are equal, so the midpoint always moves by exactly a quarter of
        // the span; a span of 19 moves it by 4 in x and 4 in y.
        int minShift = span >> 2;
        int maxShift = span >> 2;

        int shiftX = Resources.random(minShift, maxShift);
        int shiftY = Resources.random(minShift, maxShift);

        if (Resources.random(0, 100) > 50)
            x -= shiftX;
        else 
            x += shiftX;

        if (Resources.random(0, 100) > 50)
            y -= shiftY;
        else 
            y += shiftY;

        subdivideBolt(depth + 1, iter, x1, y1, x, y, branch);
        subdivideBolt(depth + 1, iter, x, y, x2, y2, branch);

        if (branch && branchCount < 4)
        {    
            // shiftX is reused as the branch chance in percent; at 0 no branch is ever made.
            shiftX = 0;
            if (Resources.random(0, 100) < shiftX / depth)
            {
                branchCount++;
                int branchX, branchY;
                if (Math.abs(x1 - x2) < Math.abs(y1 - y2))
                {
                    if (iter < 1)
                    {
                        branchX = Resources.random(x1 - (boltEndX - x1), boltEndX + (boltEndX - x1));
                        branchY = Resources.random(y, boltEndY);
                    }
                    else
                    {
                        branchX = Resources.random(x1, x2);
                        branchY = Resources.random(y, y2);
                    }
                }
                else 
                {
                    if (iter < 1)
                    {
                        branchX = Resources.random(x, boltEndX);
                        branchY = Resources.random(y1 - (boltEndY - y1), boltEndY + (boltEndY - y1));
                    }
                    else
                    {
                        branchX = Resources.random(x, x2);
                        branchY = Resources.random(y1, y2);
                    }                   
                }
                
                subdivideBolt(1, iter + 1, x, y, branchX, branchY, branch);
            }
    	}
    }

    static void resetBolt() {
        boltSegmentCount = 0;
        branchCount = 0;
        elapsedTicks = 0;
        boltFlash = false;
    }

    private static void drawBoltSegments() {
        // Triangle wave over a 409-tick cycle, rising 0 to 255 in the first 204 ticks, then
        // falling.
        int phase = (elapsedTicks % 409 * 255) / 204;
        if (phase > 255) {
            phase = 255 - (phase - 255);
        }
        for (int i = 0; i < 2; i++) {
            // (2 - i << 1) parses as (2 - i) << 1, so colour 0 blends by phase / 4 and colour 1 by
            // phase / 2; phase 200 gives 50 and 100.
            boltColors[i] = blendColor(boltFadeColor, boltColor, phase / (2 - i << 1));
            boltGlowColors[i] = blendColor(boltGlowFadeColor, boltGlowColor, phase / (2 - i << 1));
        }
        // Clips to the panel, 130 by 89 starting at y 19.
        setClipOffset(screenGraphics, 0, 19, 130, 89);
        for (int i = 0; i < boltSegmentCount * 5;) {
            short x1 = boltSegments[i++];
            short y1 = boltSegments[i++];
            short x2 = boltSegments[i++];
            short y2 = boltSegments[i++];
            short branchLevel = boltSegments[i++];
            drawSegment(x1, y1, x2, y2, true, boltColors[branchLevel], boltGlowColors[branchLevel]);
        }
    }

    private static void advanceBolt(int dt) {
        if (boltSegmentCount <= 0) {
            return;
        }
        elapsedTicks += dt;

        // A new strike follows only via triggerFlash, which does nothing unless boltActive is set
        // and strikes remain.
        if (elapsedTicks > tickLimit) {
            resetBolt();
            triggerFlash();
        }
    }

    private static void drawBoltFlash() {
        int tick = elapsedTicks % 409;
        // Only the first half of each 409-tick cycle is drawn, so a tickLimit of 1000 shows the
        // bolt three times.
        if (tick < 204) {
            drawBoltSegments();
        }
    }

    private static void drawSegment(int x1, int y1, int x2, int y2, boolean outlined, int color,
                                    int outlineColor) {
        screenGraphics.setColor(color);
        screenGraphics.drawLine(x1, y1, x2, y2);
        if (!outlined)
            return;

        int dx = 0, dy = 0;
        // The two outline lines sit one pixel to each side across the line's main direction: x for
        // steep segments, y for flat ones.
        if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
            dx = 1;
        } else {
            dy = 1;
        }

        screenGraphics.setColor(outlineColor);
        screenGraphics.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
        screenGraphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
    }

    // six ints per spark: x, start y, end y, unused, time left, colour
    private static void initSparks() {
        sparkData = new int[8 * 6];
    }

    private static void updateSparks(int dt) {
        int[] sparks = sparkData;
        for (int i = 0; i < 8; i++) {
            int offset = i * 6;
            // Timers are clamped at 0 because 0 is what marks a free slot for spawnSpark.
            if (sparks[offset + 4] > 0) {
                sparks[offset + 4] -= dt;
                sparks[offset + 4] = Math.max(0, sparks[offset + 4]);
            }
        }
        // One spawn attempt every 819 ticks; it is silently dropped when all 8 slots are busy.
        if (sparkTimer == 0) {
            spawnSpark();
            sparkTimer = 819;
        } else {
            sparkTimer = Math.max(0, sparkTimer - dt);
        }
    }

    private static boolean spawnSpark() {
        int[] sparks = sparkData;
        for (int i = 0; i < 8; i++) {
            int offset = i * 6;
            if (sparks[offset + 4] == 0) {
                sparks[offset + 4] = 5734;
                sparks[offset + 0] = Resources.random(30, 100);
                sparks[offset + 1] = 78;
                sparks[offset + 2] = Resources.random(56, 71);
                sparks[offset + 5] = lightColors[Resources.random(0, lightColors.length)];
                return true;
            }
        }
        return false;
    }

    private static void drawSparks() {
        int[] sparks = sparkData;
        for (int i = 0; i < 8; i++) {
            int offset = i * 6;
            boolean starShown = false;
            int timeLeft;
            if ((timeLeft = sparks[offset + 4]) > 0) {
                int x = sparks[offset + 0];
                int y = sparks[offset + 1];
                int y2 = sparks[offset + 2];
                screenGraphics.setColor(sparks[offset + 5]);
                // Lifetime 5734 splits in three: until 2867 a line rises from y 78 to y2 (at 4300
                // left it is about halfway), then the trail shrinks as a star grows to 20 pixels,
                // then the rays retreat outward.
                if (timeLeft >= 2867) {
                    screenGraphics.drawLine(x, y, x, y + ((y2 - y) * (5734 - timeLeft) / 2867));
                } else if (timeLeft >= 1433) {
                    screenGraphics.drawLine(x, y2 - (((y2 - y) * (timeLeft - 1433)) / 1433), x, y2);
                    int size = 20 * (2867 - timeLeft) / 1433;
                    screenGraphics.drawLine(x, y2, x + size, y2);
                    screenGraphics.drawLine(x, y2, x + size, y2 + size);
                    screenGraphics.drawLine(x, y2, x, y2 + size);
                    screenGraphics.drawLine(x, y2, x - size, y2 + size);
                    screenGraphics.drawLine(x, y2, x - size, y2);
                    screenGraphics.drawLine(x, y2, x - size, y2 - size);
                    screenGraphics.drawLine(x, y2, x, y2 - size);
                    screenGraphics.drawLine(x, y2, x + size, y2 - size);
                    starShown = true;
                } else {
                    int fullSize = 20;
                    int size = (fullSize * (1433 - timeLeft) / 1433);
                    screenGraphics.drawLine(x + size, y2, x + fullSize, y2);
                    screenGraphics.drawLine(x + size, y2 + size, x + fullSize, y2 + fullSize);
                    screenGraphics.drawLine(x, y2 + size, x, y2 + fullSize);
                    screenGraphics.drawLine(x - size, y2 + size, x - fullSize, y2 + fullSize);
                    screenGraphics.drawLine(x - size, y2, x - fullSize, y2);
                    screenGraphics.drawLine(x - size, y2 - size, x - fullSize, y2 - fullSize);
                    screenGraphics.drawLine(x, y2 - size, x, y2 - fullSize);
                    screenGraphics.drawLine(x + size, y2 - size, x + fullSize, y2 - fullSize);
                    starShown = true;
                }
                // The sprite gets the time since the burst started, 2867 - timeLeft.
                if (starShown)
                    Actor.paintTimedFrame(sprites[22], 1, x, y2,
                     2867 - timeLeft,
                     5851);
            }
        }
    }

    // The screen stack that pushScreen and popScreen use; stackTop -1 is empty.
    private static void initScreenStack() {
        stackStates = new int[16];
        stackScreens = new int[16];
        stackItems = new int[16];
        stackTop = -1;
    }

    // Loaded while the title shows: the save block from the record store and the text buffer.
    private static void loadResources() throws Exception {
        initSaveBlock();
        initBuffers();
    }

    // Each text block of the language pack, turned into the glyph codes that the fonts draw.
    private static void initTextData() {
        textData = new byte[packBlocks.length][];
        for (int i = 0; i < packBlocks.length; i++) {
            textData[i] = decode(packBlocks[i]);
        }
        // the credits' VERSION line gets the JAD's version after every load of the texts
        appendVersion();
    }

    private static byte[] decode(byte[] block) {
        return block;
    }

    // The rank icons slide to their slots (x 44 + 19 * slot) instead of jumping. moveSlot has just
    // moved the racer of slot rankMovedFrom up to slot rankMovedTo: it starts from its old slot and the ones it
    // passed from one slot further up. -1 marks the swap as taken; slotsMoved keeps the top strip
    // repainting in full until every icon has arrived.
    private static void updateRankSlots() {
        if (rankIconX == null) {
            return;
        }
        if (rankMovedTo >= 0 && rankMovedFrom > rankMovedTo && rankMovedFrom < rankSlotCount) {
            rankIconX[rankMovedTo] = 44 + rankMovedFrom * 19;
            for (int slot = rankMovedTo + 1; slot <= rankMovedFrom; slot++) {
                rankIconX[slot] = 44 + (slot - 1) * 19;
            }
            rankMovedFrom = rankMovedTo = -1;
        }
        boolean moving = false;
        for (int slot = 0; slot < rankSlotCount; slot++) {
            int gap = 44 + slot * 19 - rankIconX[slot];
            if (gap != 0) {
                // A third of the way per frame, at least one pixel.
                int step = gap / 3;
                rankIconX[slot] += step != 0 ? step : (gap > 0 ? 1 : -1);
                moving = true;
            }
        }
        if (moving) {
            slotsMoved = true;
        }
    }

    // Actor sets timerPending when the player starts a new lap in the time-limited mode: the lap
    // earns the time bonus, cursorY (the track's limit), and the notice shows for 2 s.
    private static void updatePlayerTimer() {
        timerPending = false;
        if (saveBlock[5] == 2 && player.lap <= finalLap) {
            timeRemaining += cursorY;
            bonusNoticeTime = 8192;
        }
    }

    // A first place: the fireworks start at once with a fresh set of rockets instead of waiting
    // for the spark timer, and the lap banner makes way for them.
    private static void startCelebration() {
        initSparks();
        spawnSpark();
        sparkTimer = 819;
        lapBannerTimer = 0;
    }

    // The start and finish line: a checkered band, two rows of 48 units by eight columns, across
    // the road where segment 0 begins. It lies on the road under the scenery and the racers, in
    // the slot's clip window as drawScene uses it.
    private static void drawFinishLine() {
        for (int slot = 7; slot >= 0; slot--) {
            if (slotSegment[slot] != 0 || slotScale[slot] <= 0 || slotClipWidth[slot] <= 0) {
                continue;
            }
            setClipOffset(screenGraphics, 0, 19, 130, 89);
            clipRectOffset(screenGraphics, slotClipLeft[slot], 19, slotClipWidth[slot], slotClipBottom[slot] - 19);
            for (int row = 0; row < 2; row++) {
                int near = row * 48;
                int far = near + 48;
                int nearZ = slotDepth[slot] + (slotDirDepth[slot] * near >> 12);
                int farZ = slotDepth[slot] + (slotDirDepth[slot] * far >> 12);
                if (nearZ <= 370 || farZ <= 370) {
                    continue;
                }
                int nearScale = (projectionScale << 12) / nearZ;
                int farScale = (projectionScale << 12) / farZ;
                int nearX = slotX[slot] + (slotDirX[slot] * near >> 12);
                int farX = slotX[slot] + (slotDirX[slot] * far >> 12);
                int nearY = 42 - ((slotY[slot] + (slotDirHeight[slot] * near >> 12)) * nearScale >> 12);
                int farY = 42 - ((slotY[slot] + (slotDirHeight[slot] * far >> 12)) * farScale >> 12);
                if (nearY < farY) {
                    continue;
                }
                for (int col = 0; col < 8; col++) {
                    int left = -roadHalfWidth + (roadHalfWidth * col >> 2);
                    int right = -roadHalfWidth + (roadHalfWidth * (col + 1) >> 2);
                    fillQuad(CENTER_X + ((nearX + left) * nearScale >> 12), CENTER_X + ((nearX + right) * nearScale >> 12),
                            CENTER_X + ((farX + left) * farScale >> 12), CENTER_X + ((farX + right) * farScale >> 12),
                            nearY, farY, ((row + col) & 1) == 0 ? 0xFFFFFF : 0x202020);
                }
            }
        }
        setClipOffset(screenGraphics, 0, 19, 130, 89);
    }
}
