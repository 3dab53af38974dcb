import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  private static final int KEY_COUNT = 15;
  private static final int WEAPON_LEVEL_OFFSET = 58;

  static final int[] hidden_word = { 9, 9, 7, 2 };
  /**
   * The three tables each hold six entries. The thresholds descend to 0, so a scan from the top
   * that stops at the first threshold not above a non-negative score finds a match.
   */
  static final int[] scoreThresholds = {70000, 55000, 30000, 15000, 5000, 0};
  static final int[] rankFrames = {11, 10, 1, 1, 9, 10};
  static final byte[] rankPoints = {10, 8, 6, 4, 2, 0};
  static int[][] gridsForRows;
  static int[] initROs;
  static int[] rs;
  static int[] tacticsImmunities;
  static int[] g_ranges;
  static boolean soundOn = true;
  static Graphics screenGraphics = null;
  static Graphics backGraphics = null;
  static byte[] keysThisFrame;
  static byte[] keyStates;
  static int releasedKey;
  static volatile boolean running = false;
  static long frameTime;
  private boolean initialized = false;
  static int frameCount = 0;
  static int dt = 0;
  static int dt_fp = 0;
  private static long lastFrameMillis = 0L;
  static long elapsedTime = 0L;
  static long deltaCapStart = 0L;
  static long pauseTime = 0L;
  static int tickCount = 0;
  static long resumeTime = 0L;
  static long inputIdleTime = 0L;
  static boolean dirty = false;
  static int state;
  static boolean fullRepaint;
  static int stateTimer;
  static int menuSelection;
  static int menuCount;
  static boolean menuActive;
  static int[] menuItems;
  static int[] menuValues;
  static boolean justResumed;
  static byte[] textBuffer;
  static int cursorX;
  static int cursorY;
  static int scrollOffset;
  static int scrollMax;
  static int pageIndex;
  static int pageCount;
  static int selectedIndex;
  static int g_myLevel;
  static int transitionTimer;
  static byte[] currentResource;
  static int[] currentItems;
  static boolean levelLoaded;
  static long levelStartTime;
  static boolean raceStarted;
  static boolean raceFinished;
  static boolean raceAborted;
  static byte loadStep;
  static boolean loadingDone;
  static long loadStartTime;
  static int loadProgress;
  static int loadTotal;
  static boolean showLoading;
  static int countdownValue;
  static int countdownTimer;
  static int countdownStep;
  static Sprite fontSprite;
  static Sprite menuSprite;
  static Sprite hudSprite;
  static Sprite carSprite;
  static Sprite[] carSprites;
  static int[] pixelBuffer;
  static byte[][][] mapRVs;
  static Image[][][] mapImages;
  static byte[] mapFlags;
  static Sprite[] trackSprites;
  static Sprite skySprite;
  static Sprite roadSprite;
  static Sprite signSprite;
  static Sprite treeSprite;
  static Sprite effectSprite;
  static Sprite smokeSprite;
  static Sprite sparkSprite;
  static Sprite arrowSprite;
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
  static short[] objectLeft;
  static short[] objectRight;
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
  static byte[] rowEnabledFlags;
  static byte[] bonusRowIndices;
  static int[] layerHeights;
  static int[] rowRangeMapIndices;
  static int[] numOfRowsForICKGrid;
  static int[] cumulativeRewardsOfRows;
  static int[] layerTypes;
  static byte[][][] rowColumnsMapIndices;
  static short rowCount;
  static short[][][] rowCells;
  static int[] cellValues;
  static short[][] cellLinks;
  static int[] cellX;
  static int[] cellY;
  static short[] cellIds;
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
  static Entity[][] entityGrid;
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
  static int boostTime;
  static int boostLevel;
  static int[] gearRatios;
  static int[] gearSpeeds;
  static int[] engineCurve;
  static int[] gripCurve;
  static int[] dragCurve;
  static boolean boostActive;
  static int collisionTimer;
  static Entity[] collisionEntities;
  static int[] collisionFlags;
  static Entity playerEntity;
  static Entity[] activeEntities;
  static Entity[] inactiveEntities;
  static byte[] scratchBytes;
  static Entity[] sortedEntities;
  static int sortedCount;
  static boolean capFrameDelta;
  static long[] recordTimes;
  static int recordIndex;
  static int recordCount;
  static int[][] highScores;
  static short[][] highScoreNames;
  static int[] rankingPoints;
  static short[] rankingIds;
  static int rankingCount;
  static boolean[] trackUnlocked;
  static int unlockedCount;
  static Entity[] pickupEntities;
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
  static byte[] temp_buffer = null;
  static int[][] disabledMaps;
  static int gameMode;
  static int levelIdx;
  static int[] modeHistory;
  static int modeDepth;
  static boolean modeChanged;
  static boolean modeEntering;
  static int modeTimer;
  static int modeStep;
  static int lastUp;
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
  static int[][] upgradeCosts;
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
  static int gridHeight = 5;
  static int gridX = 0;
  static int gridY = 0;
  static boolean gridVisible;
  static int[] columnWidths = {30, 36, 34, 33, 33};
  static int columnIndex = 0;
  static byte[][] tileOrder = {{0, 0, 1, 0, 2, 0, 3, 0}, {4, 0, 1, 1, 0, 1, 5, 0}, {2, 1, 5, 1, 7, 0, 6, 1}};
  public static int cheatCode = 0;
  static int cheatIndex;
  static int cheatTimer;
  static int[] player;
  static int[] cachedColorIds;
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
  static long replayStart;
  static long replayTime;
  static long replayMarker;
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

  static {
    int[] frameSteps = { 1024, 3276, 1024, 0 };
    // Colours are in 0xRRGGBB: 0xFF0000, 0x00FF00 and 0xFFFF00.
    lightColors = new int[]{16711680, 65280, 16776960};
    replayStart = 0L;
    replayTime = 0L;
    replayMarker = -1L;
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
      // Hiding during state 7 switches to screen 23 and state 8. In mode 23, levelIdx is also set
      // to 1.
      if (state == 7) {
        enterScreen(23);
        state = 8;
        if (gameMode == 23) {
          levelIdx = 1;
        }
        fullRepaint = true;
      }
      // Slot 0 is dropped before the cache reference itself, releasing both.
      if (Resources.cache != null) {
        Resources.cache[0] = null;
        Resources.cache = null;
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
    inputIdleTime = time;

    resetFrameTimer = true;
    lastUp = 0;
    try {
      // Returning to state 2 pauses the game unless the mode is 23 or higher, or is one of the
      // listed modes.
      if (state == 2
        && gameMode < 23
        && gameMode != 1 && gameMode != 4 && gameMode != 10
        && gameMode != 12 && gameMode != 20 && gameMode != 2) {
        pauseGame();
      }
    } catch (Throwable ignored) {}
    if (running) {
      running = false;
    }
  }

  static void resetInput() {
    // Input is left as it is while running is set.
    if (running) {
      return;
    }
    clearKeys();

    if (state == 3 || state == 4 || state == 5) {
      dirty = true;
    }
  }

  final void resumeGame() {
    // This only acts when running is set, and it clears running when done.
    if (!running) {
      return;
    }
    clearKeys();

    fullRepaint = true;
    justResumed = true;
    long time = System.currentTimeMillis();
    frameTime = time;
    resumeTime = time;
    inputIdleTime = time;
    lastUp = 0;
    running = false;
  }

  static void requestExit() {
    state = -1;
  }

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
        freeResources();
        Resources.release();
        GloftRKRT.midlet.destroyApp(true);
        return;
      }

      long l = System.currentTimeMillis();
      try {
        // While running is set, run returns without rescheduling, so the repaint/callSerially loop
        // stops until run is queued again.
        if (running) {
          return;
        }
        repaint();
        // Each run queues itself again after requesting a repaint, which drives one frame per
        // pass.
        GloftRKRT.display.callSerially(this);
        if (state == -1) {
          return;
        }

        return;

      }
      catch (Throwable Exception1) {
        String s = (new StringBuffer()).append("run: ").append(Exception1).toString();
        return;
      }

    } catch (Exception excep) {
      state = -1;
    }
  }

  //
  // Canvas Management
  //

  public final void paint(Graphics g) {
    // Every error is caught here, so a failing frame never propagates out of paint.
    try {
      renderFrame(g);
    } catch (Throwable Exception1) {
      String s = (new StringBuffer()).append("paint: ").append(Exception1).toString();
    }
  }


  private void renderFrame(Graphics g) {
    if (!initialized) {
      return;
    }
    if (running) {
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
    dt_fp = (dt << 12) / 1000;
    elapsedTime += (long) dt;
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
      runState();
    }
    catch (Exception Ex) {
      String E = (new StringBuffer()).append("Game_paint: ").append(Ex).toString();
    }

    // The clip covers 130x131 and the black fill draws the single row at y = 130 below the
    // 130-pixel area.
    setClip(screenGraphics, 0, 0, 130, 131);
    screenGraphics.setColor(0, 0, 0);
    fillRect(screenGraphics, 0, 130, 130, 1);
    System.currentTimeMillis();
    if (running) {
      screenGraphics.setColor(255, 255, 255);
      fillRect(screenGraphics, 0, 0, 130, 131);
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

  private static void setState(int i) {
    state = i;
  }

  private static void loadInitialData() throws Exception {
    temp_buffer = new byte[318];
    pixelBuffer = new int[4900];
    // Sprite.data refers to this same 4900-int buffer. Sprites decode into shared memory rather
    // than their own.
    Sprite.data = pixelBuffer;

    // The font is loaded before the menu sprite, and both come from pack 20. The pack is closed
    // before other resources are prepared.
    Resources.openPack(20);
    fontSprite = new Sprite();
    fontSprite.load(Resources.loadEntry(0), 0);
    fontSprite.prepare(0, false);
    g_myLevel = 0;
    selectedIndex = -1;
    menuSprite = new Sprite();
    menuSprite.load(Resources.loadEntry(1), 0);
    menuSprite.prepare(0, false);
    Resources.closePack();
    Resources.random = new Random(System.currentTimeMillis());
    Resources.prepareResource(13);
  }

  private static void initGameData() throws Exception {
    levelLoaded = false;
    loadStep = 0;
    resetLevel();

    Resources.initPack(0, 0);
    loadLevelData(0);
    currentItems = new int[18];
    player = new int[5];
    cachedColorIds = new int[5];
    initDefaults();
    // Bytes 21-23 are zeroed after initDefaults. Only 23 is also cleared inside it.
    currentResource[21] = 0;
    currentResource[22] = 0;
    currentResource[23] = 0;
  }

  private static void initStateBytes() throws Exception {
    // 302 bytes is exactly enough: the highest index written in initDefaults is 294 + 7 = 301.
    currentResource = new byte[302];
    scratchBytes = new byte[11];
    currentResource[1] = 6;
    syncRecord(false);
  }

  private static void initDefaults() {
    currentResource[0] = 3;
    currentResource[2] = 0;
    currentResource[3] = 0;
    currentResource[4] = 0;
    currentResource[5] = 0;
    currentResource[6] = 0;
    currentResource[8] = 0;
    currentResource[23] = 0;
    currentResource[17] = 0;
    currentResource[18] = 0;
    currentResource[19] = 0;
    currentResource[20] = 0;

    // Layout per 8 entries: four one-byte blocks set to 5 at 270, 278, 286 and 294, and four-byte
    // records zeroed at 58-89, 90-121 and 154-185, plus single bytes at 122, 24 and 40.
    for (int i = 0; i < 8; i++) {
      currentResource[270 + i] = 5;
      currentResource[278 + i] = 5;
      currentResource[294 + i] = 5;
      currentResource[286 + i] = 5;

      currentResource[WEAPON_LEVEL_OFFSET + i * 4] = 0;
      currentResource[WEAPON_LEVEL_OFFSET + i * 4 + 1] = 0;
      currentResource[WEAPON_LEVEL_OFFSET + i * 4 + 2] = 0;
      currentResource[WEAPON_LEVEL_OFFSET + i * 4 + 3] = 0;

      currentResource[90 + i * 4] = 0;
      currentResource[90 + i * 4 + 1] = 0;
      currentResource[90 + i * 4 + 2] = 0;
      currentResource[90 + i * 4 + 3] = 0;

      currentResource[154 + i * 4] = 0;
      currentResource[154 + i * 4 + 1] = 0;
      currentResource[154 + i * 4 + 2] = 0;
      currentResource[154 + i * 4 + 3] = 0;

      currentResource[122 + i] = 0;
      currentResource[24 + i] = 0;
      currentResource[40 + i] = 0;
    }
    currentResource[14] = 0;
    currentResource[15] = 0;
    currentResource[16] = 0;

    for (int i = 0; i < 3; i++) {
      clearSlot(i);
    }
    activateWeapons();
    activateSlots();
    activateShields();
    activateExtras();
    activateBonuses();
    resetSlotFlags();
  }

  private static void loadLevelData(int level) throws Exception {
    Resources.openPack(level);
    Resources.seekEntry(1);
    int gridRows = Resources.readByte();
    layerHeights = new int[gridRows];
    rowEnabledFlags = new byte[gridRows];
    rowRangeMapIndices = new int[gridRows];
    numOfRowsForICKGrid = new int[gridRows];
    cumulativeRewardsOfRows = new int[gridRows];
    bonusRowIndices = new byte[gridRows];
    for (int r = 0; r < gridRows; r++) {
      // File values are thousandths, converted to 12-bit fixed point. 2500 becomes (2500 << 12) /
      // 1000 = 10240.
      layerHeights[r] = (Resources.readShort() << 12) / 1000;
      numOfRowsForICKGrid[r] = Resources.readShort();
      // A percentage becomes a 7-bit fraction. 50 becomes (50 << 7) / 100 = 64.
      cumulativeRewardsOfRows[r] = (Resources.readByte() << 7) / 100;
      rowEnabledFlags[r] = (byte) Resources.readByte();
      // Reciprocal of the height, 2^24 / h. A height of 4096 gives 4096. A zero height stores 0
      // instead of dividing by zero.
      rowRangeMapIndices[r] = (layerHeights[r]) != 0 ? 256 * 256 * 256 / layerHeights[r] : 0;
      bonusRowIndices[r] = (byte) Resources.readByte();
    }

    Resources.seekEntry(2);
    int cols = Resources.readByte();
    // The file holds, for each column, 2 x 4 bytes in that order, so the loops read column-major
    // into a [2][4][cols] array.
    rowColumnsMapIndices = new byte[2][4][cols];
    for (int r = 0; r < cols; r++) {
      for (int p = 0; p < 2; p++) {
        for (int c = 0; c < 4; c++) {
          rowColumnsMapIndices[p][c][r] = (byte) Resources.readByte();
        }
      }
    }

    Resources.seekEntry(3);
    int rows = Resources.readByte();
    // Each row holds five values followed by one more value in initROs. All six are scaled by
    // 1000.
    gridsForRows = new int[rows][5];
    initROs = new int[rows];
    for (int r = 0; r < rows; r++) {
      for (int i = 0; i < 5; i++) {
        gridsForRows[r][i] = Resources.readShort() * 1000;
      }
      initROs[r] = Resources.readShort() * 1000;
    }

    // The next three tables follow in the same entry with no seek between them, so their read
    // order must match the file.
    int iv = Resources.readByte();
    tacticsImmunities = new int[iv];
    for (int i2 = 0; i2 < iv; i2++) {
      tacticsImmunities[i2] = Resources.readShort() * 1000;
    }

    iv = Resources.readByte();
    g_ranges = new int[iv];
    for (int i2 = 0; i2 < iv; i2++) {
      g_ranges[i2] = Resources.readShort() * 1000;
    }

    iv = Resources.readByte();
    rs = new int[iv];
    for (int i2 = 0; i2 < iv; i2++) {
      rs[i2] = Resources.readShort() * 1000;
    }

    Resources.seekEntry(4);
    iv = Resources.readByte();
    disabledMaps = new int[iv][];
    for (int i2 = 0; i2 < iv; i2++) {
      int count = Resources.readByte();
      // Each record holds its count plus 3 further shorts. A count of 0 still reads 3 values.
      disabledMaps[i2] = new int[count + 3];
      for (int i3 = 0; i3 < count + 3; i3++) {
        disabledMaps[i2][i3] = Resources.readShort();
      }
    }

    Resources.seekEntry(5);
    layerTypes = new int[4];
    for (int i2 = 0; i2 < 4; i2++) {
      layerTypes[i2] = (Resources.readShort() << 12) / 1000;
    }

    Resources.seekEntry(6);
    primaryPalette = readColorTable();
    secondaryPalette = readColorTable();
    Resources.closePack();
  }

  private static int[] readColorTable() throws Exception {
    int count = Resources.readByte();
    int colorTable[] = new int[count];

    for (int i = 0; i < count; i++) {

      int r = Resources.readByte();
      int g = Resources.readByte();
      int b = Resources.readByte();
      // Red needs no mask. A sign-extended value only sets bits 24-31, which the opaque alpha sets
      // anyway. Green and blue must be masked so their sign bits cannot spill into higher
      // channels.
      colorTable[i] = 0xFF000000 | (r << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    return colorTable;
  }

  static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, x, y, anchor);
  }
  static void drawRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
    g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
  }

  // Picks the frame of the set that fits the 12-bit fixed-point scale and draws it at its stored offset.
  static void drawSprite(int mapSetIdx, int rotationIdx, int z, int x, int y, int mirrored) {
    Image[] mapSet2;
    // Index = (frame count * scale - 1) >> 12, with the scale capped at 0x1000, so a scale of 1.0
    // picks the last frame. With 4 frames, z = 0x1000 gives (16384-1)>>12 = 3 and z = 0x800 gives
    // (8192-1)>>12 = 1. The scale must be above zero: z <= 0 yields -1 and the array read throws.
    int bestIdx = (((mapSet2 = mapImages[mapSetIdx][rotationIdx]).length * Math.min(z, 0x1000)) - 1) >> 12;
    // Offsets are stored as x,y byte pairs, one pair per frame, so the pair for frame n starts at
    // 2n.
    int conIdx = bestIdx << 1;
    byte[] con2 = mapRVs[mapSetIdx][rotationIdx];
    Image map2 = mapSet2[bestIdx];

    // With transform 2 (the MIDP mirror transform) the image is flipped, so the stored x offset is
    // measured from the other edge and the image width is subtracted.
    int drawX = (mirrored != 2) ? x + con2[conIdx] : x - (con2[conIdx] + map2.getWidth());
    int drawY = y + con2[conIdx + 1];

    if (mirrored == 0) {
      drawImage(screenGraphics, map2, drawX, drawY, 0);
    } else {
      drawRegion(screenGraphics, map2, 0, 0, map2.getWidth(), map2.getHeight(), mirrored, drawX, drawY, 0);
    }
  }
}
