/*
 * Turns raw key codes into 64-bit input masks and keeps several views of them for the game loop:
 * the keys down now, presses and releases latched since the last reset, a throttled repeat set and
 * a quick-repeat set. keyPressed and keyReleased map a code to its bits through buttonsForKey and
 * then set or clear those bits. updateInput, updateKeyTimers and applyKeyMask derive the other
 * masks, and isKeyPressed, isKeyHeld and isKeyRepeated read them, choosing one of two masks by
 * layoutMode. All of this state is static, so every GameCanvas instance shares it. The
 * two-argument constructor sets up the shared midlet, instance, random source and key timers
 * before it calls showStartScreen.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Serves as the full-screen canvas that receives key events; nearly all of its data lives in
 * public static fields that other classes read and write directly.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  /**
   * Selects which mask the input queries test: 1 uses the alternate mask, and any other value uses
   * the normal one.
   */
  public static int layoutMode;
  
  /**
   * Bits of the keys currently down: press sets them, releaseKey clears them bit by bit on a
   * release, and resetInputState or the hold countdown in updateInput zeroes them.
   */
  public static long keysDown = 0L;
  
  /**
   * Latch of press bits. press only adds to it, so it keeps every key pressed since the last
   * resetInputState, and a non-zero value makes updateInput refresh keysRepeated at once instead of
   * waiting out the 300 ms interval.
   */
  public static long keysPressedBuffer = 0L;
  
  /**
   * Mask tested by isKeyPressed and scanned by updateKeyTimers; applyKeyMask and resetInputState
   * zero it.
   */
  public static long keysPressed = 0L;
  
  /**
   * Number of timer slots, which initKeyTimers sets to the 64 rows of keyCodeGroups;
   * updateKeyTimers loops this far.
   */
  public static int buttonCount;
  
  /**
   * Per-bit frame stamps for updateKeyTimers; the array stays null until initKeyTimers runs, so
   * the timer update must not run before the constructor.
   */
  public static long[] buttonTimes;
  
  /**
   * Bits whose key showed up in keysPressed twice within 15 frames, as marked by updateKeyTimers.
   */
  public static long keysDoubled = 0L;
  
  /**
   * Latch of release bits: releaseKey adds every released bit, and only resetInputState or the hold
   * countdown in updateInput clears it.
   */
  public static long keysReleased = 0L;
  
  /**
   * Throttled copy of keysDown. updateInput ORs the down bits in on a new press or once 300 ms
   * have passed, which gives held keys a repeat rate.
   */
  public static long keysRepeated = 0L;
  
  /**
   * Wall-clock time in ms of the last keysRepeated refresh.
   */
  private static long lastInputTime = 0L;
  
  /**
   * Frames left during which updateInput throws away all key input; when the count reaches zero,
   * resetInputState is called.
   */
  private static int inputHoldFrames = 0;
  
  /**
   * Groups to release in applyKeyMask: bit n selects row n of keyCodeGroups, and only the low 32
   * bits are read.
   */
  private static long autoReleaseMask;
  
  // Key codes belonging to each input bit; the row index is the bit number.
  private static final int[][] keyCodeGroups = new int[][] {
      {48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
      {-3}, {-4}, {-1}, {-2}, {-8}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
      {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
      {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0} };
  
  public static int focusIndex2;
  
  public static GameCanvas instance;
  
  public static boolean activeFlag = true;
  
  private static long elapsedTime3;
  
  private static long dropTimer = 0L;
  
  /**
   * Bit flags. While 0x2 is set, press does not record ordinary presses. The two-argument
   * constructor sets 0x4 as its last step, which turns the starting value of 1 into 5.
   */
  public static int runFlags = 1;
  
  public static Random random;
  
  public static short statusCode;
  
  private static byte difficulty = 0;
  
  /**
   * Forty-six values falling from 1000 at index 0 to 0 at index 45. The steps are 1 at first and
   * about 35 near the end, and index 30 holds 500.
   */
  private static final short[] cosTable = new short[] { 
      1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 
      939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 
      766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 
      500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 
      173, 139, 104, 69, 34, 0 };
  
  public static GameStatus dataHandler = new GameStatus();
  
  private static String sessionId = null;
  
  private static String leaderboardCdn = null;
  
  public static boolean hasBonus = false;
  
  public static String playerName = null;
  
  public static String errorText = null;
  
  public static String email = null;
  
  public static String playerNote = null;
  
  public static String password = null;
  
  public static String savedNote = null;
  
  public static String savedName = null;
  
  public static String savedPassword = null;
  
  public static String savedEmail = null;
  
  public static int appId = 22;
  
  public static String appName = "08";
  
  public static boolean autoLogin = false;
  
  public static Hashtable savedValues = null;
  
  public static int errorCode = 0;
  
  private static int requestIndex = 0;
  
  private static int[] requestSteps = null;
  
  /**
   * Pairs of an id and a value. The ids rise in blocks of 2000s, 3000s, 4000s and 6000s. The
   * values are 255 for the first pair and then 192 through 254 in order, so each value from 192 to
   * 255 appears exactly once.
   */
  public static int[][] gridLayout = new int[][] { 
      { 2000, 255 }, { 2001, 192 }, { 2002, 193 }, { 2003, 194 }, { 2004, 195 }, { 3000, 196 }, { 3001, 197 }, 
      { 3002, 198 }, { 3003, 199 }, { 3004, 200 }, { 3005, 201 }, { 3006, 202 }, { 3007, 203 }, { 3008, 204 }, 
      { 3009, 205 }, { 3010, 206 }, { 3100, 207 }, { 3102, 208 }, { 3200, 209 }, { 3202, 210 }, 
      { 3203, 211 }, { 3204, 212 }, { 3205, 213 }, { 3300, 214 }, { 3302, 215 }, { 3400, 216 }, 
      { 3402, 217 }, { 3403, 218 }, { 3500, 219 }, { 3502, 220 }, { 3503, 221 }, { 3504, 222 }, 
      { 3505, 223 }, { 3506, 224 }, { 3507, 225 }, { 3508, 226 }, { 3509, 227 }, { 3600, 228 }, 
      { 3602, 229 }, { 3603, 230 }, { 3604, 231 }, { 3605, 232 }, { 3606, 233 }, { 3607, 234 }, 
      { 3608, 235 }, { 3609, 236 }, { 3610, 237 }, { 4000, 238 }, { 4001, 239 }, { 4002, 240 }, 
      { 4003, 241 }, { 4004, 242 }, { 4005, 243 }, { 6000, 244 }, { 6001, 245 }, { 6002, 246 }, 
      { 6003, 247 }, { 6004, 248 }, { 6005, 249 }, { 6006, 250 }, { 6007, 251 }, { 6008, 252 }, 
      { 6009, 253 }, { 6010, 254 } };
  
  public static Splatterhouse midlet;
  
  private static int barSize;
  
  public static boolean vendorBuild = false;
  
  public static int frameCounter;
  
  public static boolean firstRun = true;
  
  public static long timerTicks = -1L;
  
  public static long frameCount = 0L;
  
  public static int gameState = 0;
  
  public static Sprite[] sprites = new Sprite[61];
  
  public static boolean[] spriteNeeded = new boolean[61];
  
  public static int loadCount = 0;
  
  public static Camera playerActor;
  
  public static Enemy boss;
  
  private static Actor onlineLogo;
  
  private static Actor titleSplash;
  
  private static Actor player;
  
  public static Actor leftCommand;
  
  public static Actor bottomSprite;
  
  public static Actor cursorLeft;
  
  public static Actor cursorRight;
  
  public static int musicTrack;
  
  public static boolean gameOver2 = false;
  
  public static boolean bossActive2 = false;
  
  public static int viewWidth;
  
  public static int viewHeight;
  
  public static int viewX;
  
  public static int viewY;
  
  public static int topBarHeight;
  
  public static int bottomBarHeight;
  
  public static int barY;
  
  public static int rowCount = 0;
  
  public static int maxScoreWidth = 0;
  
  public static int languageIndex;
  
  public static boolean firstRun2 = false;
  
  public static int titleCountdown = 595;
  
  public static String loadingText = null;
  
  public static boolean onlineEnabled = false;
  
  public static String serverUrl = null;
  
  public static int entriesPerChunk = -1;
  
  public static int ammo3 = 100;
  
  public static int[] eventQueue = new int[4];
  
  public static int[] actionBuffer;
  
  public static int actionCount;
  
  public static int eventCount = -1;
  
  public static int eventTimer = -1;
  
  public static int awardTopRow = 0;
  
  public static int awardScrollMax = 0;
  
  public static int coins = 0;
  
  public static int bestDistance = 0;
  
  public static boolean reached20k = false;
  
  public static boolean reached40k = false;
  
  public static boolean reached80k = false;
  
  public static int milestone;
  
  public static boolean awardLevel2 = false;
  
  public static boolean awardLevel5 = false;
  
  public static boolean awardBoss23 = false;
  
  public static boolean awardLevel11 = false;
  
  public static boolean awardBoss34 = false;
  
  public static boolean awardBoss41 = false;
  
  public static boolean awardFinalBoss = false;
  
  public static boolean awardType4Kills = false;
  
  public static int bottomIndex = 0;
  
  public static boolean awardNormalWin = false;
  
  public static boolean awardHardWin = false;
  
  public static boolean awardNoGameOver = false;
  
  public static boolean canRestart = false;
  
  public static boolean[] achievementFlags = new boolean[7];
  
  public static boolean allSolved = false;
  
  public static boolean awardKind3Kills = false;
  
  public static int bossPhase;
  
  public static boolean awardKind1Kills = false;
  
  public static int cursorX;
  
  public static int playSeconds = -1;
  
  public static long playStartTime;
  
  public static int focusIndex = 0;
  
  public static int draws = 0;
  
  public static int ammo2 = 0;
  
  public static int coins2 = 0;
  
  public static int keysCollected = 0;
  
  public static int levelPower = 0;
  
  public static int bonus = 0;
  
  public static int combo = 0;
  
  public static int bestCombo;
  
  public static boolean restoreFlag;
  
  public static int backupScore = 0;
  
  public static int backupLives = 0;
  
  public static int backupAmmo = 0;
  
  public static int backupCoins = 0;
  
  public static int backupItems = 0;
  
  public static int backupHealth = 0;
  
  public static int backupPower = 0;
  
  public static int backupSpeed = 0;
  
  public static int backupRank = 0;
  
  public static int backupBonus;
  
  public static int accessoryCount = 0;
  
  public static boolean flagC = false;
  
  public static boolean backupFlagC = false;
  
  public static boolean bossIntroTriggered = false;
  
  public static boolean backupFlagE = false;
  
  public static boolean flagG = false;
  
  public static boolean backupFlagG = false;
  
  public static boolean endingTriggered = false;
  
  public static boolean backupFlagI = false;
  
  public static boolean flagK = false;
  
  public static boolean backupFlagK = false;
  
  public static boolean flagM = false;
  
  public static boolean backupFlagM = false;
  
  public static boolean flagO = false;
  
  public static boolean backupFlagO = false;
  
  public static boolean flagQ = false;
  
  public static boolean backupFlagQ = false;
  
  public static boolean flagS = false;
  
  public static boolean backupFlagS = false;
  
  public static boolean flagU = false;
  
  public static boolean backupFlagU = false;
  
  public static boolean[] gateArrayC = new boolean[7];
  
  public static boolean[] backupFlags = new boolean[7];
  
  public static int cellSize = 0;
  
  public static int backupSpawn = 0;
  
  public static int[] iconIds;
  
  public static int[] queueItemsD;
  
  public static boolean gateW = false;
  
  public static int[] currentEntries;
  
  public static int[] pageStack = new int[10];
  
  public static int[] indexStack = new int[10];
  
  public static int[] singleItemBuffer = new int[1];
  
  public static int[][] textLines = new int[400][2];
  
  public static int[] highScores = new int[10];
  
  public static String[][] labelGrid = new String[10][3];
  
  public static int itemTotal;
  
  public static int scrollIndex;
  
  public static int maxRows;
  
  public static int pageTitleId;
  
  public static int menuCount;
  
  public static int activeIndex = -1;
  
  public static int pageDepth = -1;
  
  public static long gameTime;
  
  public static int menuLimit;
  
  public static int[] enemyKinds = new int[10];
  
  public static int windowRows = 3;
  
  public static boolean musicOption;
  
  public static int menuTarget = 1;
  
  public static int pageIndex = 0;
  
  public static int listRows;
  
  public static boolean confirmed = true;
  
  public static boolean gateZ = false;
  
  public static String saveNameA = null;
  
  public static String saveNameB = null;
  
  public static short[][] frameTableA;
  
  public static short[][] frameTableB;
  
  public static short[][] frameTableC;
  
  public static short[] battleFrames;
  
  public static short[] battleIcons;
  
  public static int dotFrame = 0;
  
  public static boolean gameOver = false;
  
  /**
   * Has 37 rows, as actionCodes does, and row 18 is empty in both tables, so code that walks a row
   * must handle a length of zero.
   */
  public static int[][] pageEntries = new int[][] {
      {124, 116, 48, 50, 2, 0, 120, 121, 122, 154, 43}, {48, 43, 43, 154, 155},
      {50, 51, 52, 53, 54, 55, 56, 57, 154, 155}, {123, 58, 59, 154, 43}, {125, 46, 47, 59, 154, 43},
      {43, 43, 43, 155}, {127, 58, 59, 154, 43}, {119, 43, 155}, {121, 43, 155}, {43, 43, 43, 43},
      {118, 58, 59, 154, 43}, {136, 137, 138, 154, 155}, {128, 129, 130, 131, 132, 133, 134, 135, 154, 155},
      {116, 117, 118, 128, 154, 155}, {139, 58, 59, 154, 43}, {60, 61, 62, 48, 50, 63, 154, 155},
      {140, 58, 59, 154, 43}, {43}, new int[0], {43, 43, 43, 155}, {4, 43, 43, 155},
      {2, 3, 165, 0, 4, 166, 154, 155}, {159, 160, 162, 163, 164, 165, 166, 167, 168, 154, 170},
      {187, 168, 170}, {188, 168, 170}, {189, 168, 170}, {164, 168, 170}, {167, 161, 168, 154, 155},
      {172, 169, 155}, {43, 174, 43, 43}, {177, 43, 155}, {43, 190, 43, 43}, {187, 168, 170}, {164, 168, 170},
      {165, 184, 170}, {258, 118, 43}, {43, 263, 141, 43} };
  
  /**
   * Every non-empty row begins with 0; row 17 holds only that 0.
   */
  public static byte[][] actionCodes = new byte[][] {
      {0, 22, 1, 2, 34, 33, 4, 5, 10, 14, 0}, {0, 0, 32, 14, 29},
      {0, 9, 9, 9, 9, 9, 9, 9, 14, 18}, {0, 6, 18, 14, 0}, {0, 27, 27, 27, 27, 0}, {0, 0, 0, 18},
      {0, 55, 18, 14, 0}, {0, 0, 0, 18}, {0, 0, 0, 18}, {0, 17, 0, 0}, {0, 12, 55, 14, 0}, {0, 7, 7, 14, 25},
      {0, 19, 19, 19, 19, 19, 19, 19, 14, 23}, {0, 24, 8, 20, 14, 18}, {0, 26, 18, 14, 0},
      {0, 11, 28, 1, 2, 15, 14, 11}, {0, 12, 18, 14, 0}, {0}, new byte[0], {0, 0, 0, 18}, {0, 0, 0, 18},
      {0, 36, 41, 33, 35, 0, 14, 60}, {0, 37, 38, 39, 40, 41, 0, 42, 50, 14, 51}, {0, 43, 47}, {0, 44, 48},
      {0, 45, 49}, {0, 46, 49}, {0, 56, 53, 14, 18}, {0, 52, 51}, {0, 0, 0, 0}, {0, 0, 61}, {0, 0, 0, 0},
      {0, 58, 47}, {0, 59, 49}, {0, 62, 63}, {0, 64, 0}, {0, 0, 65, 0} };
  
  public static OverlaySprite activeEditor = null;
  
  public static int boardTitleId = -1;
  
  public static Vector entryList = null;
  
  public static String[][] pendingPage = null;
  
  public static Thread worker = null;
  
  public static long[] eventStamps = new long[17];
  
  public static int loadStep;
  
  public static short[] loadingCaption;
  
  public static int actionCode;
  
  public static int levelNumber = 1;
  
  public static int highestLevel = 1;
  
  public static int checkpointIndex = -1;
  
  public static int tempX;
  
  public static int tempY;
  
  public static int tempWidth;
  
  public static int tempHeight;
  
  public static int tempIndex;
  
  public static int tempCount;
  
  public static int tempValue;
  
  public static int tempStep;
  
  private static byte[] dataBuffer;
  
  public static int entityCount;
  
  public static Actor[] entities;
  
  public static int actorCount;
  
  public static Actor[] actors;
  
  public static int spawnCount;
  
  public static int[] listSlots;
  
  public static int enemyCount;
  
  public static int[] actorSlots;
  
  public static int specialCount;
  
  public static Actor[] triggerActors;
  
  public static int keyCount;
  
  public static int[] threats;
  
  public static int[] groupSlots = new int[8];
  
  public static long fuseTicks = 0L;
  
  public static int spawnsMade = 0;
  
  public static byte phaseCode = 0;
  
  public static boolean sequencePending = false;
  
  public static int pendingScreen;
  
  public static int pendingSubState;
  
  public static int heroLives;
  
  public static int heroHealth;
  
  public static int heroScore;
  
  public static int activeCheckpoint;
  
  public static int bonusScore;
  
  /**
   * Splits the numbers 1 through 22 into seven consecutive groups, and each number appears exactly
   * once.
   */
  public static int[][] groupTable = new int[][] { { 1, 2 }, { 3, 4, 5 }, { 6, 7 }, { 8, 9, 10, 11 }, { 12, 13, 14, 15, 16, 17, 18, 19, 20 }, { 21 }, { 22 } };
  
  /**
   * Twenty-two entries, as many as the numbers spread over groupTable; the values run from 0 to 3.
   */
  public static int[] cameraStartRows = new int[] { 2, 1, 2, 1, 3, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1, 1, 2, 0 };
  
  public static boolean gateAC;
  
  public static int levelWidth;
  
  /**
   * Three templates of 14 values each; in every row, index 10 is 0 and index 11 is -6144, followed
   * by a second negative value and a positive one.
   */
  public static final int[][] pathTemplates = new int[][] { 
      { 15, 2, 3, 4, 6, 8, 9, 5, 4, 0, 
        0, -6144, -3072, 49152 }, 
      { 11, 12, 2, 81, 5, 6, 5, 6, 2, 1, 
        0, -6144, -3072, 24576 }, 
      { 1, 2, 3, 4, 5, 5, 5, 5, 1, 0, 
        0, -6144, -18432, 49152 } };
  
  public static int readyBannerTimer;
  
  public static int soundBannerTimer;
  
  public static boolean hardMode = false;
  
  public static boolean gateAE;
  
  public static boolean gateAF = false;
  
  public static boolean bossMode;
  
  public static int hudDirty;
  
  public static boolean clearBackground = true;
  
  public static Image borderImage;
  
  public static Graphics bufferGraphics;
  
  public static boolean redrawPending;
  
  public static int tileScale = 1;
  
  public static int cursorY;
  
  public static int blinkTimer;
  
  public static int columnOffset;
  
  public static int cursorMax;
  
  public static byte[] tileMap;
  
  public static byte[] tileTransforms;
  
  public static short mapWidth;
  
  public static short mapHeight;
  
  public static boolean bossSpawned;
  
  public static Image backgroundImage;
  
  public static Graphics backgroundGraphics;
  
  public static Image[] imageCache = null;
  
  public static int cacheCount = 0;
  
  public static int lastX;
  
  public static int bossStage;
  
  public static int bossLimit;
  
  public static int autoScrollStep;
  
  public static int mapLeft;
  
  public static int mapTop;
  
  public static int bufferCols;
  
  public static int bufferWidth;
  
  public static int bufferRows;
  
  public static int bufferHeight;
  
  public static Actor activeSprite;
  
  public static int scriptFrame;
  
  public static int[][][] scriptCommands;
  
  public static int bobOffset;
  
  public static boolean gateAK;
  
  // Tables built at class load; they are not referenced afterwards.
  static {
    int[] baseIndices = { 0, 1, 2, 3, 4, 5 };
    int[] sparseIndices = { 0, 1, 5, 7, 10, 11, 14, 16, 18, 20, 24, 25, 28, 30, 32, 36, 39, 42, 43, 44 };
    int[] stepIndices = { 0, 1, 2, 5, 8, 11, 17, 19, 22, 25, 32, 34, 37, 42, 44, 61 };
    int[] allIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
        29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 53, 54, 55, 56, 57, 58, 59, 60,
        61 };
    // Index 0 is the idle state, index 5 the error state and index 6 the finished state.
    String[] statusTexts = { "Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
        "Connection error.", "Done." };
  }
  
  // Builds the bit mask of all input bits bound to the given key code.
  private static long buttonsForKey(int keyCode) {
    long result = 0L;
    // Scans all 64 rows, so a code bound to several rows yields several bits. For example, code 50
    // sits only in row 2 and gives 4, while code 0 fills rows 20 to 63 and gives every bit from 20
    // up, including the sign bit.
    for (int row = 0; row < keyCodeGroups.length; row++) {
      for (int col = 0; col < (keyCodeGroups[row]).length; col++) {
        if (keyCodeGroups[row][col] == keyCode)
          result |= 1L << row; 
      } 
    } 
    // Zero means no row holds the code; both callers then return without touching any mask.
    return result;
  }
  
  /**
   * Handles a release: it clears the code's bits from keysDown and records them in the release
   * latch keysReleased, and it ignores codes that map to no bit.
   */
  private static void releaseKey(int keyCode) {
    long mask;
    if ((mask = buttonsForKey(keyCode)) == 0L)
      return; 
    // XOR with all ones inverts the mask, so only the released bits are cleared and other held
    // keys stay down.
    keysDown &= mask ^ 0xFFFFFFFFFFFFFFFFL;
    keysReleased |= mask;
  }
  
  /**
   * Delegates to the static method press, so the press lands in state shared by every instance.
   */
  public final void keyPressed(int keyCode) {
    press(keyCode);
  }
  
  /**
   * Handles a press: it ignores code 0 and unmapped codes, and otherwise either calls unpauseGame
   * or records the press, depending on runFlags.
   */
  private static void press(int keyCode) {
    // Code 0 fills the unused rows of keyCodeGroups, so without this check a press reporting 0
    // would set bits 20 to 63.
    if (keyCode == 0)
      return; 
    long mask;
    if ((mask = buttonsForKey(keyCode)) == 0L)
      return; 
    // While bit 0x2 is set, presses are never recorded, and only a key in bit 5 or bit 19 (codes
    // 53 and -8 in keyCodeGroups) acts, by calling unpauseGame. Both arguments to selectMask are
    // 524320, which is 0x80020, so the layout makes no difference here.
    if ((runFlags & 0x2) == 2) {
      if ((mask & selectMask(524320L, 524320L)) != 0L)
        unpauseGame(); 
      return;
    } 
    // Sets the live bits and the press latch together, so a press that isKeyHeld sees also counts
    // as a new press in updateInput.
    keysDown |= mask;
    keysPressedBuffer |= mask;
  }
  
  /**
   * Forwards to releaseKey, which ignores codes that map to no bit.
   */
  public final void keyReleased(int keyCode) {
    releaseKey(keyCode);
  }
  
  // A key repeated within 15 frames of its last press is flagged in keysDoubled.
  private static void updateKeyTimers() {
    for (int index = 0; index < buttonCount; index++) {
      if ((keysPressed & (1L << index)) != 0L) {
        // A second appearance within 15 frames marks the bit in keysDoubled and resets the stamp to
        // 0, so a third appearance starts a fresh window instead of chaining; otherwise the stamp
        // becomes the current frame. Example: a key stamped at frame 100 and seen again at 110
        // gives 10, which is below 15, so it is flagged; if it is seen at 120 instead, 20 is not
        // below 15 and the stamp moves to 120.
        if (frameCounter - buttonTimes[index] < 15L) {
          keysDoubled |= (1L << index);
          buttonTimes[index] = 0L;
        } else {
          buttonTimes[index] = frameCounter;
        } 
      } 
    } 
  }
  
  /**
   * Sizes the timer array to one slot per keyCodeGroups row; this must run before updateKeyTimers,
   * which indexes buttonTimes up to buttonCount.
   */
  private static void initKeyTimers() {
    buttonCount = (keyCodeGroups).length;
    buttonTimes = new long[buttonCount];
  }
  
  /**
   * Refreshes the throttled mask and runs the input hold countdown.
   */
  private static void updateInput() {
    // A new press bypasses the 300 ms wait. Nothing here clears keysPressedBuffer except
    // resetInputState and the hold countdown, so after one press keysRepeated is refreshed on
    // every call until then.
    if (keysPressedBuffer != 0L || 
      System.currentTimeMillis() - lastInputTime > 300L) {
      keysRepeated |= keysDown;
      lastInputTime = System.currentTimeMillis();
    } 
    // During the hold, every call wipes the live and latched bits, so keys pressed meanwhile are
    // lost; keysRepeated keeps its value until the count hits zero and resetInputState clears it
    // too.
    if (inputHoldFrames > 0) {
      inputHoldFrames--;
      keysDown = 0L;
      keysPressedBuffer = 0L;
      keysReleased = 0L;
      if (inputHoldFrames == 0)
        resetInputState(); 
    } 
  }
  
  /**
   * Clears the derived masks, then force-releases every key in the groups chosen by
   * autoReleaseMask. Because the release goes through releaseKey, each released bit also lands in
   * keysReleased. Example: an autoReleaseMask of 5 (bits 0 and 2) releases codes 48 and 50 and
   * clears bits 0 and 2 of keysDown.
   */
  private static void applyKeyMask() {
    keysPressed = 0L;
    keysRepeated = 0L;
    keysDoubled = 0L;
    long bits = autoReleaseMask;
    for (int group = 0; group < 32; group++) {
      if ((bits & 0x1L) != 0L)
        for (int index = 0; index < (keyCodeGroups[group]).length; index++)
          releaseKey(keyCodeGroups[group][index]);  
      // Shifting right by one each pass lines the next group's bit up with bit 0; the loop stops
      // at 32, so groups 32 to 63 are never released here.
      bits >>= 1L;
    } 
  }
  
  /**
   * Drops every live and latched bit and restarts the 300 ms repeat clock, so the next updateInput
   * waits a full interval before refreshing keysRepeated unless a key is pressed; keysDoubled and
   * the timer stamps are left untouched.
   */
  public static void resetInputState() {
    keysPressedBuffer = 0L;
    keysPressed = 0L;
    keysReleased = 0L;
    keysDown = 0L;
    keysRepeated = 0L;
    lastInputTime = System.currentTimeMillis();
  }
  
  /**
   * Tests keysPressed against altMask when layoutMode is 1 and against mask otherwise. Any
   * overlapping bit gives true, so a mask of several keys means any one of them.
   */
  public static boolean isKeyPressed(long mask, long altMask) {
    if (layoutMode == 1) {
      if ((keysPressed & altMask) != 0L)
        return true; 
      return false;
    } 
    if ((keysPressed & mask) != 0L)
      return true; 
    return false;
  }
  
  /**
   * Makes the same layout choice as isKeyPressed, but tests keysDown, the keys that are down right
   * now.
   */
  public static boolean isKeyHeld(long mask, long altMask) {
    if (layoutMode == 1) {
      if ((keysDown & altMask) != 0L)
        return true; 
      return false;
    } 
    if ((keysDown & mask) != 0L)
      return true; 
    return false;
  }
  
  /**
   * Makes the same layout choice, but tests keysRepeated, which refreshes only on a new press or
   * every 300 ms, so a held key fires at that rate.
   */
  private static boolean isKeyRepeated(long mask, long altMask) {
    if (layoutMode == 1) {
      if ((keysRepeated & altMask) != 0L)
        return true; 
      return false;
    } 
    if ((keysRepeated & mask) != 0L)
      return true; 
    return false;
  }
  
  // Picks the mask for the current key layout.
  private static long selectMask(long normal, long alternate) {
    if (layoutMode == 1)
      return alternate; 
    return normal;
  }
  
  /**
   * Registers with CanvasHelper but sets none of the shared statics, so instance, midlet and
   * buttonTimes keep whatever values they already had.
   */
  public GameCanvas() {
    CanvasHelper.register(this);
  }
  
  /**
   * Sets up shared state in a fixed order: first the static midlet and instance, then fonts, the
   * random source and full-screen mode, and the key timers before showStartScreen and
   * updateFrameTime run.
   */
  public GameCanvas(Splatterhouse midlet, Display display) {
    CanvasHelper.register(this);
    GameCanvas.midlet = midlet;
    instance = this;
    Font.init();
    random = new Random();
    setFullScreenMode(true);
    // Allocates buttonTimes here so the array exists before any frame updates the key timers.
    initKeyTimers();
    Font.load();
    showStartScreen();
    updateFrameTime();
    // This bit is set last, after the start screen and the frame time are in place.
    runFlags |= 0x4;
  }
}
