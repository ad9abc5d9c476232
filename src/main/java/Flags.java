/*
 * Holds the shared static state for a MIDP Canvas that also implements Runnable and
 * PlayerListener, so one set of fields serves drawing, the thread body and media-player callbacks.
 * The static initializer fills in defaults, lookup tables and fixed-size arrays when the class
 * first loads. Resource reading goes through two helpers. setLoadSource records a source name and
 * its offset table, and releaseStreams drops those tables and closes the open stream. Both leave
 * currentResourceIndex at -1, so every load and every release starts with no entry selected.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so each instance, and each thread running this class, reads and writes
 * the same values; changes made on one thread show up in drawing and in callbacks.
 */
public final class Flags extends Canvas
  implements Runnable, PlayerListener
{
  /**
   * The boundary arrays below ascend from 0. Adjacent pairs can mark spans, for example entries 11
   * and 44 of spriteIndexes enclose 33 indices.
   */
  public static final int[] archiveRange = {0, 5};
  public static final int[] sectionBounds = {0, 44};
  /**
   * The last boundary, 61, equals the length of sprites and flagsSet, so the final span ends
   * exactly at the end of those arrays.
   */
  public static final int[] spriteIndexes = {0, 11, 44, 61};
  /**
   * There are 19 ascending boundaries from 0 to 61, giving 18 adjacent pairs. The pair at
   * positions 2 and 3 (2 and 6) spans four indices.
   */
  public static final int[] LEVEL_STARTS = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
  public static String levelName;
  public static String statusText;
  /**
   * setLoadSource stores the caller's array here as a reference, so later changes the caller makes
   * to that array show through this field.
   */
  public static int[] frameOffsets;
  /**
   * Set to -1 by both setLoadSource and releaseStreams, so a fresh source or a released one starts
   * with no entry selected.
   */
  public static int currentResourceIndex;
  public static int currentLevel5;
  /**
   * Offset and size tables for the current source; releaseStreams nulls both together.
   */
  public static int[] entryOffsets;
  public static int[] entrySizes;
  /**
   * Closed and nulled by releaseStreams; nothing else here opens it.
   */
  public static InputStream resourceStream;
  public static int exitStatus;
  private static boolean rowsReady;
  private static boolean hasInfoUrl;
  public static String pendingUrl;
  public static String highScoreText;
  private static char[] charBuffer;
  public static byte charSpacing;
  public static byte result;
  public static int fontHeight;
  public static int cameraX;
  public static int cameraY3;
  public static int maxCharWidth;
  public static int frameCount;
  private static int simpleCellCount;
  private static int compoundCellCount;
  private static int animFrame;
  private static byte[] byteBuffer;
  private static byte[] cellHeights;
  private static byte[] cellTopY;
  private static byte[] cellAnchorX;
  private static byte[] byteBuffer2;
  private static short[] cellSubIndex;
  private static short[] collisionRects;
  private static byte[] resourceIndex;
  private static byte[] dialogData;
  private static SpriteSheet activeScene;
  private static int blockHeight;
  public static int glyphGap;
  /**
   * Starts at -1, below any array index, so the first bank request cannot match a bank that was
   * never loaded.
   */
  private static int loadedBank = -1;
  private static byte[][][] cellCache;
  private static short[][][] collisionMaps;
  private static byte[][][] anchorCache;
  private static int[][] headerCache;
  private static short[][] cellSubIndexCache;
  private static SpriteSheet[] sceneList;
  public static short[][] animationTable;
  public static short[][] compositeCache;
  private static short[] compositeIds;
  private static short[][] compositeParts;
  private static int compositeCount = 0;
  private static short[][] bossLayers;
  public static byte currentPack;
  /**
   * Fixed at 21 slots when the class loads.
   */
  private static short[] packSlots = new short[21];
  /**
   * Five rows with no inner arrays yet; cacheCursor is a byte, so it holds values up to 127, far
   * more than the five rows.
   */
  private static short[][] cacheEntries = new short[5][];
  private static byte cacheCursor;
  private static int pixelSpacing;
  public static short[][] animations;
  public static int[] activeIndices;
  public static int animationCount;
  public static int[] animationIndex;
  public static boolean canPause;
  public static boolean isGameOver = false;
  public static byte cameraMode = 0;
  private static int[] arcTable;
  private static byte musicVolume;
  private static byte sfxVolume;
  private static boolean musicOn;
  private static boolean musicEnabled;
  private static boolean helpShown;
  private static boolean isResuming;
  private static boolean aboutShown;
  /**
   * Parallel per-channel arrays: players, playerStreams, channelVolumes, channelPriorities and
   * playerLoops are all created with length 12, so one index names the same channel in each.
   */
  private static Player[] players;
  private static InputStream[] playerStreams;
  private static int[] channelVolumes;
  private static int[] channelPriorities;
  public static int[] playerLoops;
  /**
   * Two counters, the same count as the two entries in mediaTypes.
   */
  private static byte[] activeCounts;
  private static byte activePlayer;
  private static int menuSelection;
  private static int cursorIndex;
  private static int currentSound;
  /**
   * Holds the two MIME type strings set in the static block, at indices 0 (MIDI) and 1 (WAV).
   */
  private static String[] mediaTypes;
  private static int pendingPlayId;
  private static int musicSlot;
  public static Thread gameThread;
  private static ExitTask resourceLoader;
  private static int finishedPlayer;
  private static boolean settingsLoaded;
  private static boolean hasSave;
  private static boolean isLoading;
  public static int activeRound;
  public static int counterL;
  public static int scrollX;
  public static boolean isSaving;
  private static Controller controller;
  public static int tickCount;
  public static long keysHeld;
  public static long keysPressedBuffer;
  public static long elapsedTime;
  public static int keyIndex;
  public static long[] keyTimes;
  public static long frameTime;
  public static long idleTime;
  public static long bonusTimer;
  private static long lastInputTime;
  private static int inputHoldFrames;
  private static long chordMask;
  /**
   * 64 single-element rows. Only the first 20 hold nonzero key codes, and rows 20 through 63 are
   * 0.
   */
  private static final int[][] keyCodeMap;
  public static int counterP;
  public static Flags instance;
  public static boolean first_start;
  private static long frameStart;
  private static long lastFrameStart;
  public static int counterQ;
  public static Random random;
  public static int screenWidth;
  public static int screenHeight;
  public static short configShort;
  private static byte inputPhase;
  /**
   * 46 entries falling steadily from 1000 at index 0 to 0 at index 45. Read as thousandths, index
   * 30 (500) halves a value: 200 times 500 divided by 1000 gives 100.
   */
  private static final short[] easingTable;
  private static ServerApiClient saveStore;
  private static String pendingMessage;
  private static String errorMessage;
  private static boolean isOptionsOpen;
  public static String deviceId;
  public static String bossName;
  public static String deviceModel;
  public static String entryCode;
  public static String enemyName;
  public static String entrySubtitle;
  private static String entryName;
  private static String entryAlias;
  private static String cachedEmail;
  public static int gameId;
  public static String dateCode;
  public static boolean hasSavedEntry;
  public static Hashtable cache;
  public static int errorCode;
  private static int connectState;
  private static int[] clipWidths;
  public static int[][] commandTable;
  public static Splatterhouse midlet;
  private static boolean customScreen;
  private static int customScreenId;
  public static boolean easyMode;
  public static int selectedOption;
  public static boolean isSoundReady;
  public static long timerTicks;
  public static long animTick;
  public static int gameState;
  /**
   * sprites and flagsSet both have length 61, so the same index can address an entry and its flag.
   */
  public static SpriteData[] sprites;
  public static boolean[] flagsSet;
  public static int ammoCount3;
  public static Level currentLevel4;
  public static Background background;
  private static Actor playerSprite;
  private static Actor bonusBox;
  private static Actor hero;
  public static Actor icon1;
  public static Actor currentScreen;
  public static Actor bossBox;
  public static Actor bottomPanel;
  public static int nextState;
  public static boolean isFading;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewX;
  public static int viewY;
  public static int scrollSpeed;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int shakeTimer;
  public static boolean inputLocked;
  public static int hitCount;
  public static int enemyCount;
  public static int comboCount;
  public static boolean gameOver;
  public static int itemCount;
  public static String hintText;
  public static boolean hasExtraPanel;
  public static String helpText;
  public static int focusIndex;
  public static int bonusCount;
  /**
   * A four-slot int queue with eventHead and eventCount beside it; eventCount starts at -1, not 0.
   */
  public static int[] eventQueue;
  public static int eventHead;
  public static int eventCount;
  public static int blinkTimer;
  public static int fxCount;
  public static int rowIndex;
  public static int bonusScore;
  public static int cursorPos;
  public static boolean isBossDead;
  public static boolean isStageClear;
  public static boolean isPlayerDead;
  public static int stageIndex;
  public static boolean firstPlantShown;
  public static boolean hasAxe;
  public static boolean hasChainsaw;
  public static boolean hasShotgun;
  public static boolean hasPistol;
  public static boolean hasBat;
  public static boolean hasCrowbar;
  public static boolean hasTorch;
  public static int bulletCount;
  public static boolean hasRope;
  public static boolean hasKey;
  public static boolean hasLantern;
  public static boolean hasMap;
  public static boolean[] activeUpgradeFlags;
  public static boolean allDone;
  public static boolean isSkipDone;
  public static int stageScore;
  public static boolean extraLevelHigh;
  public static int stageBonus;
  public static int coins;
  public static long stageStartTime;
  public static int bonusCount2;
  public static int keys;
  public static int chestCount;
  public static int ammo;
  public static int arrowCount;
  public static int ammoCount2;
  public static int medkitCount;
  public static int coinCount;
  public static int countdown;
  public static boolean backupValid;
  public static int backupCoins;
  public static int backupLives;
  public static int backupKeys;
  public static int backupGems;
  public static int arrowCount2;
  public static int actionIndex;
  public static int backupXp;
  public static int backupShields;
  public static int backupSpeedBoosts;
  public static int backupHealth;
  public static int backupScore;
  public static boolean hintPending1;
  public static boolean backupFlag1;
  public static boolean hintPending2;
  public static boolean backupFlag2;
  public static boolean isDoorOpen;
  public static boolean backupFlag3;
  public static boolean hintPending3;
  public static boolean backupFlag4;
  public static boolean isStunned;
  public static boolean backupFlag5;
  public static boolean isBurning;
  public static boolean backupFlag6;
  public static boolean isDashing;
  public static boolean backupFlag7;
  public static boolean isFalling;
  public static boolean backupFlag8;
  public static boolean isSwimming;
  public static boolean backupFlag9;
  public static boolean completeFlag;
  public static boolean backupFlag10;
  public static boolean[] completedMarks;
  public static boolean[] keyReleased;
  public static int lastRoomIndex;
  public static int backupUpgradeProgress;
  public static int[] rowOffsets;
  public static int[] columnOffsets;
  public static boolean introDone;
  public static boolean isChoiceActive;
  public static int[] choiceOptions;
  public static int[] charWidths;
  public static int[] charHeights;
  public static int[] choiceBuffer;
  public static int[][] choiceTable;
  public static int[] choiceWeights;
  public static String[][] menuLabels;
  public static int choiceCount;
  public static int choiceIndex;
  public static int choiceOffset;
  public static int choiceTop;
  public static int choiceBottom;
  public static int activeSlot;
  public static int currentLevel2;
  public static long menuTime;
  public static int menuItem;
  public static int[] returnPages;
  public static int animationStep;
  public static boolean menuScrollUp;
  public static boolean menuScrollDown;
  public static int columnCount;
  public static int pageIndex;
  public static int textWidth;
  public static boolean isTimerOn;
  public static boolean confirmed;
  public static String statusMessage;
  public static String currentText;
  public static short[][] textRows;
  public static short[][] textStyles;
  public static short[][] textWraps;
  public static short[] lineStarts;
  public static short[] lineEnds;
  public static int lineCount;
  public static boolean textReady;
  public static int[][] mapCodes;
  public static byte[][] animTable2;
  public static Dialog dialog;
  public static int dialogStilePos;
  public static Vector actors;
  public static String[][] dialogLines;
  public static Thread gameThread2;
  public static long[] timestamps;
  public static int timestampIndex;
  public static short[] pendingSounds;
  public static int levelIndex;
  public static int currentLevel3;
  public static int animSpeed;
  public static int cheatCode;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static int scoreX;
  public static int scoreY;
  public static int livesX;
  public static int livesY;
  private static byte[] saveData;
  public static int enemyTotal;
  public static Actor[] enemies;
  public static int itemTotal;
  public static Actor[] items;
  public static int projectileTotal;
  public static int[] projectileTypes;
  public static int effectTotal;
  public static int[] effectTypes;
  public static int particleTotal;
  public static Actor[] particles;
  public static int triggerTotal;
  public static int[] triggers;
  public static int[] counters;
  public static long fuseTicks;
  public static int menuPage;
  public static byte deathFlag;
  public static boolean isSkipEnabled;
  public static int levelFlags;
  public static int spawnX;
  public static int spawnY;
  public static int exitX;
  public static int exitY;
  public static int roomWidth;
  public static int roomHeight;
  public static int[][] levelTable;
  public static int[] menuRows;
  public static boolean levelLoaded;
  public static int levelGroup;
  public static final int[][] spriteDimensions;
  public static int cursorRow;
  public static int bottomPanelHeight;
  public static boolean isBossFight;
  public static boolean bossVisible;
  public static boolean airLow;
  public static boolean airWarning;
  public static int airLevel;
  public static boolean clearScreenPending;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static boolean backBufferDirty;
  public static int decodedSize;
  public static int cameraX2;
  public static int cameraY2;
  public static int bufferWidth;
  public static int bufferHeight;
  public static byte[] tileData;
  public static byte[] tileFlags;
  public static short tileCols;
  public static short tileRows;
  public static boolean tilesReady;
  public static Image layerImage;
  public static Graphics layerGraphics;
  public static Image overlayImage;
  public static Graphics overlayGraphics;
  public static Image hudImage;
  public static Graphics hudGraphics;
  public static Image[] tileImages;
  public static int bgOffset;
  public static int bgSpeed;
  public static int tileMapped;
  public static int cameraX3;
  public static int cameraY;
  public static int bgHeight;
  public static int bgWidth;
  public static int tileXOffset;
  public static int tileYOffset;
  public static int tileSpeed;
  public static int cameraTileX;
  public static Actor activeEntity;
  public static int cursorFrame;
  public static int[][][] animationFrames;
  public static int frameStride;
  public static boolean isBufferReady;

  static {
    int[] codes = {32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 32778, 32779, 32780, 32781,
        32782, 32783, 32784, 32785, 32786, 32787, 32788, 32789, 32790, 32791, 8216, 8217, 8218, 8219, 8220,
        8221, 8222, 8223, 8224, 8225, 8226, 8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234};
    arcTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Both volumes start at 100 and both music switches start on, so sound is enabled until
    // settings change them.
    musicVolume = 100;
    sfxVolume = 100;
    musicOn = true;
    musicEnabled = true;
    helpShown = false;
    isResuming = false;
    aboutShown = false;
    // Twelve channels, matching the length of every parallel per-channel array created below.
    players = new Player[12];
    playerStreams = new InputStream[12];
    channelVolumes = new int[12];
    channelPriorities = new int[12];
    playerLoops = new int[12];
    activeCounts = new byte[2];
    // The player, cursor, pending-play and finished-player markers start at -1, outside the
    // channel range 0 to 11, so no channel counts as selected at startup.
    activePlayer = -1;
    cursorIndex = -1;
    mediaTypes = new String[]{"audio/midi", "audio/x-wav"};
    pendingPlayId = -1;
    finishedPlayer = -1;
    settingsLoaded = false;
    hasSave = false;
    activeRound = -1;
    counterL = 0;
    scrollX = -1;
    isSaving = false;
    keysHeld = 0L;
    keysPressedBuffer = 0L;
    elapsedTime = 0L;
    frameTime = 0L;
    idleTime = 0L;
    bonusTimer = 0L;
    lastInputTime = 0L;
    inputHoldFrames = 0;
    // Each row wraps one int in its own array. Rows past the twentieth are placeholders holding 0.
    keyCodeMap = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
        {-3}, {-4}, {-1}, {-2}, {-8}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
    first_start = true;
    lastFrameStart = 0L;
    counterQ = 1;
    // Fixed defaults of 240 by 320 that hold until other code assigns the screen size.
    screenWidth = 240;
    screenHeight = 320;
    inputPhase = 0;
    easingTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
        809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
        207, 173, 139, 104, 69, 34, 0};
    // The client is built during class initialization, so loading this class also constructs it,
    // before any instance exists.
    saveStore = new ServerApiClient();
    pendingMessage = null;
    errorMessage = null;
    isOptionsOpen = false;
    deviceId = null;
    bossName = null;
    deviceModel = null;
    entryCode = null;
    enemyName = null;
    entrySubtitle = null;
    entryName = null;
    entryAlias = null;
    cachedEmail = null;
    gameId = 22;
    dateCode = "08";
    hasSavedEntry = false;
    cache = null;
    errorCode = 0;
    connectState = 0;
    clipWidths = null;
    // 64 pairs of a sparse command id (2000 to 6010) and a second number. After the first row,
    // which holds 244, the second column runs 181 to 243 in order. Because the ids have gaps,
    // finding one means scanning the first column, not indexing by id.
    commandTable = new int[][]{{2000, 244}, {2001, 181}, {2002, 182}, {2003, 183}, {2004, 184}, {3000, 185}, {3001, 186},
        {3002, 187}, {3003, 188}, {3004, 189}, {3005, 190}, {3006, 191}, {3007, 192}, {3008, 193}, {3009, 194},
        {3010, 195}, {3100, 196}, {3102, 197}, {3200, 198}, {3202, 199}, {3203, 200}, {3204, 201}, {3205, 202},
        {3300, 203}, {3302, 204}, {3400, 205}, {3402, 206}, {3403, 207}, {3500, 208}, {3502, 209}, {3503, 210},
        {3504, 211}, {3505, 212}, {3506, 213}, {3507, 214}, {3508, 215}, {3509, 216}, {3600, 217}, {3602, 218},
        {3603, 219}, {3604, 220}, {3605, 221}, {3606, 222}, {3607, 223}, {3608, 224}, {3609, 225}, {3610, 226},
        {4000, 227}, {4001, 228}, {4002, 229}, {4003, 230}, {4004, 231}, {4005, 232}, {6000, 233}, {6001, 234},
        {6002, 235}, {6003, 236}, {6004, 237}, {6005, 238}, {6006, 239}, {6007, 240}, {6008, 241}, {6009, 242},
        {6010, 243}};
    customScreen = false;
    String[] stateNames = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
        "Connection error.", "Done."};
    easyMode = false;
    isSoundReady = true;
    timerTicks = -1L;
    animTick = 0L;
    gameState = 0;
    sprites = new SpriteData[61];
    flagsSet = new boolean[61];
    ammoCount3 = 0;
    isFading = false;
    hitCount = 0;
    enemyCount = 0;
    gameOver = false;
    // Starts at 595, not 0, unlike the neighbouring counters.
    itemCount = 595;
    hintText = null;
    hasExtraPanel = false;
    helpText = null;
    focusIndex = -1;
    bonusCount = 100;
    eventQueue = new int[4];
    // The blink timer and eventCount start at -1, not 0, so code that counts up from them reaches
    // 0 one step later than a zero start would.
    eventCount = -1;
    blinkTimer = -1;
    fxCount = 0;
    rowIndex = 0;
    bonusScore = 0;
    cursorPos = 0;
    isBossDead = false;
    isStageClear = false;
    isPlayerDead = false;
    firstPlantShown = false;
    hasAxe = false;
    hasChainsaw = false;
    hasShotgun = false;
    hasPistol = false;
    hasBat = false;
    hasCrowbar = false;
    hasTorch = false;
    bulletCount = 0;
    hasRope = false;
    hasKey = false;
    hasLantern = false;
    hasMap = false;
    activeUpgradeFlags = new boolean[7];
    allDone = false;
    isSkipDone = false;
    extraLevelHigh = false;
    // Coins starts at -1, while the other counters in this group start at 0.
    coins = -1;
    bonusCount2 = 0;
    keys = 0;
    chestCount = 0;
    ammo = 0;
    arrowCount = 0;
    ammoCount2 = 0;
    medkitCount = 0;
    coinCount = 0;
    backupCoins = 0;
    backupLives = 0;
    backupKeys = 0;
    backupGems = 0;
    arrowCount2 = 0;
    actionIndex = 0;
    backupXp = 0;
    backupShields = 0;
    backupSpeedBoosts = 0;
    backupScore = 0;
    hintPending1 = false;
    backupFlag1 = false;
    hintPending2 = false;
    backupFlag2 = false;
    isDoorOpen = false;
    backupFlag3 = false;
    hintPending3 = false;
    backupFlag4 = false;
    isStunned = false;
    backupFlag5 = false;
    isBurning = false;
    backupFlag6 = false;
    isDashing = false;
    backupFlag7 = false;
    isFalling = false;
    backupFlag8 = false;
    isSwimming = false;
    backupFlag9 = false;
    completeFlag = false;
    backupFlag10 = false;
    completedMarks = new boolean[7];
    keyReleased = new boolean[7];
    lastRoomIndex = 0;
    backupUpgradeProgress = 0;
    introDone = false;
    isChoiceActive = false;
    charWidths = new int[10];
    charHeights = new int[10];
    choiceBuffer = new int[1];
    // 400 rows of two ints, preallocated once. Code filling it must stay under 400 entries or it
    // throws ArrayIndexOutOfBoundsException.
    choiceTable = new int[400][2];
    choiceWeights = new int[10];
    menuLabels = new String[10][3];
    activeSlot = -1;
    currentLevel2 = -1;
    returnPages = new int[10];
    animationStep = 3;
    columnCount = 1;
    pageIndex = 0;
    isTimerOn = true;
    confirmed = false;
    statusMessage = null;
    currentText = null;
    lineCount = 0;
    textReady = false;
    // Both mapCodes and animTable2 have 37 rows, and each row has the same length in the two
    // tables, including the one-element row 17 and the empty row 18. A column index valid in one
    // row of one table is valid in the same row of the other. For example, row 30 has three
    // entries in both.
    mapCodes = new int[][]{{120, 112, 48, 50, 2, 0, 116, 117, 118, 146, 43}, {48, 43, 43, 146, 147},
        {50, 51, 52, 53, 54, 55, 56, 57, 146, 147}, {119, 58, 59, 146, 43}, {121, 46, 47, 59, 146, 43},
        {43, 43, 43, 147}, {123, 58, 59, 146, 43}, {115, 43, 147}, {117, 43, 147}, {43, 43, 43, 43},
        {114, 58, 59, 146, 43}, {132, 133, 134, 146, 147}, {124, 125, 126, 127, 128, 129, 130, 131, 146, 147},
        {112, 113, 114, 124, 146, 147}, {135, 58, 59, 146, 43}, {60, 61, 62, 48, 50, 63, 146, 147},
        {136, 58, 59, 146, 43}, {43}, new int[0], {43, 43, 43, 147}, {4, 43, 43, 147},
        {2, 3, 154, 0, 4, 155, 146, 147}, {148, 149, 151, 152, 153, 154, 155, 156, 157, 146, 159},
        {176, 157, 159}, {177, 157, 159}, {178, 157, 159}, {153, 157, 159}, {156, 150, 157, 146, 147},
        {161, 158, 147}, {43, 163, 43, 43}, {166, 43, 147}, {43, 179, 43, 43}, {176, 157, 159}, {153, 157, 159},
        {154, 173, 159}, {247, 114, 43}, {43, 252, 137, 43}};
    // Every nonempty row starts with 0. The rows are bytes, so every stored value must fit in -128
    // to 127.
    animTable2 = new byte[][]{{0, 22, 1, 2, 34, 33, 4, 5, 10, 14, 0}, {0, 0, 32, 14, 29},
        {0, 9, 9, 9, 9, 9, 9, 9, 14, 18}, {0, 6, 18, 14, 0}, {0, 27, 27, 27, 27, 0}, {0, 0, 0, 18},
        {0, 55, 18, 14, 0}, {0, 0, 0, 18}, {0, 0, 0, 18}, {0, 17, 0, 0}, {0, 12, 55, 14, 0}, {0, 7, 7, 14, 25},
        {0, 19, 19, 19, 19, 19, 19, 19, 14, 23}, {0, 24, 8, 20, 14, 18}, {0, 26, 18, 14, 0},
        {0, 11, 28, 1, 2, 15, 14, 11}, {0, 12, 18, 14, 0}, {0}, new byte[0], {0, 0, 0, 18}, {0, 0, 0, 18},
        {0, 36, 41, 33, 35, 0, 14, 60}, {0, 37, 38, 39, 40, 41, 0, 42, 50, 14, 51}, {0, 43, 47}, {0, 44, 48},
        {0, 45, 49}, {0, 46, 49}, {0, 56, 53, 14, 18}, {0, 52, 51}, {0, 0, 0, 0}, {0, 0, 61}, {0, 0, 0, 0},
        {0, 58, 47}, {0, 59, 49}, {0, 62, 63}, {0, 64, 0}, {0, 0, 65, 0}};
    dialog = null;
    dialogStilePos = -1;
    actors = null;
    dialogLines = null;
    gameThread2 = null;
    // Seventeen timestamp slots, with timestampIndex available to move through them.
    timestamps = new long[17];
    currentLevel3 = 1;
    animSpeed = 1;
    cheatCode = -1;
    counters = new int[8];
    fuseTicks = 0L;
    menuPage = 0;
    deathFlag = 0;
    isSkipEnabled = false;
    // Seven groups that together list 1 through 22 exactly once, in order. Group sizes are 2, 3,
    // 2, 4, 9, 1 and 1, so group 3 holds 8, 9, 10 and 11.
    levelTable = new int[][]{{1, 2}, {3, 4, 5}, {6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15, 16, 17, 18, 19, 20}, {21}, {22}};
    // 22 entries, the same count as the numbers listed across levelTable.
    menuRows = new int[]{2, 1, 2, 1, 3, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1, 1, 2, 0};
    // Three rows of 14 ints each, so a column index from 0 to 13 is valid in every row.
    spriteDimensions = new int[][]{{15, 2, 3, 4, 6, 8, 9, 5, 4, 0, 0, -8192, -4096, 65536},
        {11, 12, 2, 81, 5, 6, 5, 6, 2, 1, 0, -8192, -4096, 32768},
        {1, 2, 3, 4, 5, 5, 5, 5, 1, 0, 0, -8192, -24576, 65536}};
    isBossFight = false;
    airLow = false;
    // Starts true, so the first check of this flag finds a clear pending without any other code
    // setting it.
    clearScreenPending = true;
    decodedSize = 1;
    tileImages = null;
    bgOffset = 0;
  }

  /**
   * Records where the next resource reads come from. The name and the offsets array are stored by
   * reference, and the int argument is not used. It does not open or close any stream. To switch
   * away from a source with an open stream, call releaseStreams first; otherwise the old stream
   * reference stays in resourceStream.
   */
  private static void setLoadSource(String paramString, int paramInt, int[] offsets) {
    levelName = paramString;
    frameOffsets = offsets;
    // Resetting to -1 makes sure no entry index left from an earlier source is treated as current
    // for the new one.
    currentResourceIndex = -1;
  }

  /**
   * Undoes a load. It drops the entry tables, closes and forgets the stream, and resets the
   * selected entry. The table fields are cleared before the close is tried, so they end up null
   * even if the close fails.
   */
  private static void releaseStreams() {
    entryOffsets = null;
    entrySizes = null;
    try {
      // Any exception from close is swallowed, including the NullPointerException thrown when no
      // stream is open, so calling this twice in a row, or before anything was opened, does not
      // fail.
      resourceStream.close();
    } catch (Exception exception) {
    }
    // Cleared after the close attempt whether or not it succeeded, so the old stream is never
    // reused.
    resourceStream = null;
    // Asks the VM to collect now that the tables and stream are unreferenced. This is only a
    // request, so memory is not guaranteed to be freed before the method returns.
    System.gc();
    currentResourceIndex = -1;
  }
}
