/*
 * Holds the shared static state for a MIDP Canvas that also implements Runnable and
 * PlayerListener, so one set of fields serves drawing, the thread body and media-player callbacks.
 * The static initializer fills in defaults, lookup tables and fixed-size arrays when the class
 * first loads. Resource reading goes through two helpers. setLoadSource records a source name and
 * its offset table, and releaseStreams drops those tables and closes the open stream. Both leave
 * currentResourceIndex at -1, so every load and every release starts with no entry selected.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so each instance, and each thread running this class, reads and writes
 * the same values; changes made on one thread show up in drawing and in callbacks.
 */
public final class Flags extends Canvas
  implements Runnable, PlayerListener
{
  /**
   * The boundary arrays below ascend from 0. Adjacent pairs can mark spans, for example entries 11
   * and 44 of spriteFileBounds enclose 33 indices.
   */
  public static final int[] fontFileBounds = {0, 5};
    /**
     * Passed with a count of 44 to setLoadSource for the "levels" source in runLoadStep step 3.
     */
    public static final int[] levelFileBounds  = {  0, 44 };
  /**
   * The last boundary, 61, equals the length of sprites and spriteNeeded, so the final span ends
   * exactly at the end of those arrays.
   */
  public static final int[] spriteFileBounds = {0, 11, 44, 61};
  /**
   * There are 19 ascending boundaries from 0 to 61, giving 18 adjacent pairs. The pair at
   * positions 2 and 3 (2 and 6) spans four indices.
   */
  public static final int[] imageFileBounds = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
  public static String sourceName;
    /**
     * Name of the open resource file: sourceName followed by the file number.
     */
    public static String sourceFile;
  /**
   * setLoadSource stores the caller's array here as a reference, so later changes the caller makes
   * to that array show through this field.
   */
  public static int[] fileBounds;
  /**
   * Set to -1 by both setLoadSource and releaseStreams, so a fresh source or a released one starts
   * with no entry selected.
   */
  public static int currentResourceIndex;
  public static int fileEntryCount;
  /**
   * Offset and size tables for the current source; releaseStreams nulls both together.
   */
  public static int[] entryOffsets;
  public static int[] entrySizes;
  /**
   * Closed and nulled by releaseStreams; nothing else here opens it.
   */
  public static InputStream resourceStream;
    /** 当前资源流中的读取位置 */
    public static int streamPos;
  private static boolean urlOpened;
  private static boolean hasInfoUrl;
  public static String pendingUrl;
  public static String infoUrl;
  private static char[] charBuffer;
  public static byte charSpacing;
  public static byte result;
  public static int fontHeight;
  public static int maxCapHeight;
  public static int maxCapTop;
  public static int maxLetterHeight;
  public static int maxLetterTop;
  private static int simpleCellCount;
  private static int compoundCellCount;
  private static int animFrame;
  private static byte[] cellWidths;
  private static byte[] cellHeights;
  private static byte[] cellTopY;
  private static byte[] cellAnchorX;
  private static byte[] cellAnchorY;
  private static short[] cellSubIndex;
  private static short[] subCells;
  private static byte[] subOffsetX;
  private static byte[] subOffsetY;
  private static SpriteSheet fontSheet;
  private static int fontBaseline;
  public static int glyphGap;
  /**
   * Starts at -1, below any array index, so the first bank request cannot match a bank that was
   * never loaded.
   */
  private static int loadedBank = -1;
    
    /**
     * One slot per bank id, holding the references needed to make a bank active again.
     */
    private static byte[][][] cellCache;
  private static short[][][] subCellCache;
  private static byte[][][] anchorCache;
  private static int[][] headerCache;
  private static short[][] cellSubIndexCache;
  private static SpriteSheet[] sheetCache;
  public static short[][] compositeRows;
  public static short[][] compositeCache;
  private static short[] compositeIds;
  private static short[][] compositeParts;
  private static int compositeCount = 0;
  private static short[][] textEntries;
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
  public static short[][] packNames;
    /**
     * Each value is an index into packIds, which gives the pack id that setPack receives
     * for that entry.
     */
    public static int availablePacks[];
  public static int packCount;
  public static int[] packIds;
  public static boolean canPause;
  public static boolean saveFailed = false;

	/**
	 * 0 normally, 1 after a failed save, 2 while checkSaveState waits for a key.
	 */
	public static byte saveErrorState = 0;
  private static int[] soundPriorities;
  private static byte musicVolume;
  private static byte sfxVolume;
  private static boolean musicOn;
  private static boolean sfxOn;
  private static boolean soundsSuspended;
  private static boolean isResuming;
  private static boolean playInProgress;
  /**
   * Parallel per-channel arrays: players, playerStreams, channelTypes, channelSoundIds and
   * playerLoops are all created with length 12, so one index names the same channel in each.
   */
  private static Player[] players;
  private static InputStream[] playerStreams;
  private static int[] channelTypes;
	/**
	 * Sound id per slot, or -1 when the slot is empty.
	 */
	private static int[] channelSoundIds;
    /**
     * Plays left for a looping slot; 0 means not looping. handlePlayerEvent counts it down at each
     * end of media.
     */
    public static int []      playerLoops;
  /**
   * Two counters, the same count as the two entries in mediaTypes.
   */
  private static byte[] activeCounts;
    /**
     * Slot holding the current music, or -1 when there is none.
     */
    private static byte       musicChannel;
  private static int soundMixMask;
    /**
     * Sound id of the music that was active when sounds were suspended, or -1 when none was.
     */
    private static int        suspendedMusicId;
  private static int currentSound;
  /**
   * Holds the two MIME type strings set in the static block, at indices 0 (MIDI) and 1 (WAV).
   */
  private static String[] mediaTypes;
    /**
     * Music request that arrived while sounds were suspended, or -1. Only the latest such request
     * is kept.
     */
    private static int        pendingPlayId;
  private static int pendingLoops;
  public static Thread soundThread;
  private static ExitTask soundTask;
    /**
     * Slot that reached its end with loops left and still needs a restart by soundLoop; -1 when
     * there is none.
     */
    private static int        finishedPlayer;
  private static boolean soundLoopIdle;
  private static boolean soundLoopHeld;
  private static boolean isLoading;
    /**
     * Sound id waiting to be played by soundLoop with playRequestLoops as its loop count; -1 when there is
     * none.
     */
    public static int         playRequestId;
  public static int playRequestLoops;
    /**
     * Sound id waiting to be stopped by soundLoop; -1 when there is none. requestStop blocks
     * while this is non-negative.
     */
    public static int         stopRequestId;
  public static boolean soundStarted;
  public static int tickCount;
    /**
     * Mask of buttons currently down, one bit per row of keyCodeMap.
     */
    public static long        keysHeld;
    /**
     * Presses collected by key events since the last frame. run moves them into keysPressed.
     */
    public static long        keysPressedBuffer;
    /**
     * Buttons pressed during the current frame.
     */
    public static long        keysPressed;
  public static int keyIndex;
  public static long[] keyTimes;
  public static long keysDoubled;
  public static long keysReleased;
    /**
     * Presses for the current frame plus auto-repeats of held buttons, which are added at least
     * every 300 ms.
     */
    public static long        keysRepeated;
  private static long lastInputTime;
    /**
     * While this is positive, each frame throws away all input. The full input state is reset when
     * it reaches 0.
     */
    private static int        inputHoldFrames;
    /**
     * Buttons whose key codes are force-released at the end of every frame, so they never stay in
     * keysHeld across frames.
     */
    private static long       autoReleaseMask;
  /**
   * 64 single-element rows. Only the first 20 hold nonzero key codes, and rows 20 through 63 are
   * 0.
   */
  private static final int[][] keyCodeMap;
  public static int nextLevelRequest;
  public static Flags instance;
  public static boolean capFrameRate;
  private static long frameStart;
  private static long lastFrameStart;
    /** State bits: 1 running, 2 paused, 4 pausable, 8 pause requested. */
    public static int         runState;
  public static Random random;
  public static int screenWidth;
  public static int screenHeight;
  public static short pauseGap;
  private static byte inputPhase;
  /**
   * 46 entries falling steadily from 1000 at index 0 to 0 at index 45. Read as thousandths, index
   * 30 (500) halves a value: 200 times 500 divided by 1000 gives 100.
   */
  private static final short[] cosTable;
  private static ServerApiClient apiClient;
  private static String sessionId;
  private static String leaderboardCdn;
    /**
     * When set, entering stage 0 pushes page 31 straight away (unless endingPending is set), and
     * page 21 picks composite 174 instead of 173.
     */
    private static boolean loggedIn;
  public static String userName;
  public static String recoveryName;
  public static String userEmail;
  public static String entryCode;
  public static String userPassword;
  public static String entrySubtitle;
  private static String savedName;
  private static String savedPassword;
    /**
     * Third string of record 2. It is stored with a four-byte length instead of the one-byte
     * length the other two strings use.
     */
    private static String savedEmail;
  public static int gameId;
  public static String clientVersion;
  public static boolean autoLogin;
    /**
     * Keyed by Integer; getProfileInt and getProfileString read it by number, and mergeServerStats
     * uses keys 2 to 17.
     */
    public static Hashtable profileInfo;
  public static int errorCode;
    /**
     * Counter passed to runRequest; retryConnect raises it before each call, so the first call
     * passes 1.
     */
    private static int requestIndex;
    /**
     * Searched linearly by containsId.
     */
    private static int[]    requestSteps;
    /**
     * Each row pairs a result code in column 0 with a message id in column 1, and the message id
     * is what showError receives.
     */
    public static int[][] errorTable;
  public static Splatterhouse midlet;
  private static boolean customScreen;
  private static int customScreenId;
    /**
     * The hard difficulty, set when item 2 of menu 11 starts a game: a fresh start gives 3 lives
     * instead of 4, and Mob picks its hard tables. Saved in record 0.
     */
    public static boolean hardMode;
  public static int selectedOption;
    /**
     * One-shot flag: runFrame clears it before the vendor check, so the check runs at most once
     * each time it is set.
     */
    public static boolean vendorCheckPending;
    /**
     * Holds -1 until tickTimer's first call; after that it adds up the dt values until it reaches
     * 3000.
     */
    public static long timerTicks;
  public static long animTick;
    /**
     * Selects the handler in runFrame: 0 loads, 1 fades out, 2 to 11 run the other stages, and 100
     * runs the timed screen; any other value ends the tick.
     */
    public static int gameState;
  /**
   * sprites and spriteNeeded both have length 61, so the same index can address an entry and its flag.
   */
  public static SpriteData[] sprites;
    /**
     * Marks which of the 61 sprite ids runLoadStep must load for the current level.
     */
    public static boolean[] spriteNeeded;
    /**
     * Maximum number of flagged sprites or images that one runLoadStep call loads in its default
     * pass.
     */
    public static int       loadBatchSize;

	public static Player2 playerActor;
   public static Mob bossMob;
  private static Actor onlineLogo;
  private static Actor titleSplash;
  private static Actor hero;
  public static Actor arrowUp;
  public static Actor arrowDown;
  public static Actor arrowLeft;
  public static Actor arrowRight;
    /**
     * Chooses the music branch in applyTrack; values without a case make applyTrack do nothing.
     */
    public static int musicTrack;
  public static boolean isFading;
    // Viewport: the map draw area, set by setupViewport()
    public static int viewWidth;
  public static int viewHeight;
  public static int viewX;
  public static int viewY;
  public static int scrollSpeed;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int shakeTimer;
  public static boolean viewportReady;
  public static int hitCount;
  public static int maxScoreWidth;
  public static int comboCount;
  public static boolean firstRun;
  public static int titleCountdown;
  public static String hintText;
  public static boolean onlineEnabled;
  public static String helpText;
  public static int boardChunkSize;
  public static int boardMaxEntries;
  /**
   * A four-slot int queue with eventHead and eventCount beside it; eventCount starts at -1, not 0.
   */
  public static int[] eventQueue;
  public static int eventHead;
  public static int eventCount;
   /**
    * Ticks left for the event at the head of eventQueue; -1 means no timer is running.
    */
   public static int blinkTimer;
    /**
     * First award row shown in drawStatsScreen; awardScrollMax is its maximum, and the scrollbar maths
     * divides by awardScrollMax, so it must not be zero there.
     */
    public static int awardTopRow;
  public static int rowIndex;
  public static int profileScore;
    /**
     * Persistent running total from record 1. Loading only ever raises it, and the thresholds
     * 20000/40000/80000 unlock awardScore20k, awardScore40k and awardScore80k.
     */
    public static int awardScore;
  public static boolean awardScore20k;
  public static boolean awardScore40k;
  public static boolean awardScore80k;
  public static int startHealth;
  public static boolean awardLevel2;
  public static boolean awardLevel5;
  public static boolean awardBoss23;
  public static boolean awardLevel11;
  public static boolean awardBoss34;
  public static boolean awardBoss41;
  public static boolean awardFinalBoss;
  public static boolean awardType4Kills;
  public static int type4Kills;
  public static boolean awardNormalWin;
  public static boolean awardHardWin;
  public static boolean awardNoGameOver;
  // Set by a new game, cleared by game over: the final boss grants awardNoGameOver while it holds.
  public static boolean noGameOver;
    /**
     * Only the first seven entries are saved and loaded.
     */
    public static boolean[] noDamageWorlds;
  public static boolean awardNoDamage;
  public static boolean awardKind3Kills;
  public static int stageScore;
  public static boolean awardKind1Kills;
  public static int stageBonus;
    /**
     * Running count that grows by one per whole second since gameTime; -1 turns that growth off.
     */
    public static int playSeconds;
  public static long stageStartTime;
  public static int winCount;
  public static int normalWins;
  public static int hardWins;
  public static int ammo;
  public static int arrowCount;
  public static int profileKind1Kills;
  public static int kind2Kills;
  public static int killCount;
  public static int countdown;
    /**
     * True when there is nothing to restore: saveBackup sets it false and restoreBackup or
     * resetBackup set it true again.
     */
    public static boolean   backupUsed;
  public static int backupPlaySeconds;
  public static int backupWinCount;
  public static int backupNormalWins;
  public static int backupHardWins;
  public static int backupAmmo;
  public static int backupArrowCount;
  public static int backupKind1Kills;
  public static int backupKind2Kills;
  public static int backupKillCount;
  public static int backupHealth;
  public static int backupScore;
  public static boolean profileAwardLevel2;
  public static boolean backupAwardLevel2;
  public static boolean profileAwardLevel5;
  public static boolean backupAwardLevel5;
  public static boolean profileAwardBoss23;
  public static boolean backupAwardBoss23;
  public static boolean profileAwardLevel11;
  public static boolean backupAwardLevel11;
  public static boolean profileAwardBoss34;
  public static boolean backupAwardBoss34;
  public static boolean profileAwardBoss41;
  public static boolean backupAwardBoss41;
  public static boolean profileAwardFinalBoss;
  public static boolean backupAwardFinalBoss;
  public static boolean profileAwardType4Kills;
  public static boolean backupAwardType4Kills;
  public static boolean profileAwardNoGameOver;
  public static boolean backupAwardNoGameOver;
  public static boolean profileAwardNoDamage;
  public static boolean backupAwardNoDamage;
    /**
     * Only the first seven entries are saved and loaded, in the same way as noDamageWorlds.
     */
    public static boolean[] profileNoDamageWorlds;
  public static boolean[] backupNoDamageWorlds;
  public static int profileKind3Kills;
  public static int backupKind3Kills;
  public static int[] rowOffsets;
  public static int[] columnOffsets;                       // map height in tiles
    public static boolean tilesDrawn;
  public static boolean isChoiceActive;
  public static int[] choiceOptions;
  public static int[] hudSpriteIds;
  public static int[] hudImageIds;
  public static int[][] textLines;
    /**
     * Ten ints saved in record 0. A zero first entry marks them as unset, and resetScores then
     * fills in 10000 down to 1000.
     */
    public static int[] highScores;
  public static String[][] scoreRows;
  public static int choiceCount;
  public static int choiceIndex;
  public static int choiceOffset;
  public static int choiceTop;
  public static int choiceBottom;
    /**
     * Index of the selected entry in currentEntries, kept within 1 to currentEntries.length - 3,
     * because index 0 is the header and the last two slots are the soft key labels.
     */
    public static int activeSlot;
    /**
     * Current depth of the page stack, used as the index into pageStack, cursorStack and
     * savedWindowRows.
     */
    public static int pageDepth;
  public static long menuTime;
  public static int menuItem;
    /**
     * Value of selectedRow saved per depth, alongside cursorStack.
     */
    public static int[] savedWindowRows;
  public static int windowRows;
  public static boolean menuScrollUp;
  public static boolean menuScrollDown;
  public static int statsTab;
  public static int pageIndex;
  public static int textWidth;
  public static boolean isTimerOn;
  public static boolean retryLogin;
  public static String statusMessage;
  public static String currentText;
  public static short[][] textRows;
  public static short[][] textStyles;
  public static short[][] textWraps;
  public static short[] lineStarts;
  public static short[] lineEnds;
  public static int lineCount;
  public static boolean textReady;
    /**
     * Row per page id. currentEntries always points at the row of the page on top of the stack, so
     * changing a row through either name is seen through both.
     */
    public static int[][] pageEntries;
    /**
     * Per-screen operation codes indexed by slot; the last value is run by key 8192 and the
     * second-to-last is run on confirm while a dialog is open.
     */
    public static byte[][] pageActions;
    public static CharInputField dialog;
  public static int dialogStilePos;
  public static Vector scorePages;
  public static String[][] pendingPage;
  public static Thread requestThread;
    /**
     * Seventeen values that saveMilestoneTimes writes as eight-byte longs into record 3.
     */
    public static long[] timestamps;
  public static int timestampIndex;
  public static short[] pendingSounds;
  public static int levelIndex;

    /**
     * Level number starting at 1; entry 1 + (level - 1) * 2 is read, so level 1 uses entry 1 and
     * level 3 uses entry 5.
     */
    public static int currentLevel;
  public static int unlockedLevel;
    /**
     * Compared with each kind 114 record's ordinal in the scan pass; the matching record sets
     * checkpointX.
     */
    public static int entranceIndex;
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
    /**
     * removeActor nulls an actor's linkId slot here for types 110 to 119.
     */
    public static Actor[] triggerActors;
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

	/**
	 * Read as cumulative slot ends per layer: layer v owns actorList slots from groupSlots[v-1]
	 * (0 for v = 0) up to groupSlots[v], and groupSlots[7] gives the total actorList length.
	 */
	public static int[] groupSlots;
  public static long fuseTicks;
  public static int spawnsMade;
   /**
    * Step number of the current level's scripted sequence; the level 5 camera bob also reads it.
    */
   public static byte sequenceStep;
  public static boolean sequencePending;
  public static int tilesetVariant;
  public static int spawnX;
  public static int spawnY;
  public static int exitX;
  public static int exitY;
  public static int roomWidth;
  public static int roomHeight;
  public static int[][] levelTable;
  public static int[] cameraStartRows;
  public static boolean levelLoaded;
  public static int levelGroup;
  public static final int[][] templateParams;
  public static int topPanelHeight;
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
   /**
    * Camera position in fixed point, always stored as multiples of 1024 so the view lands on whole
    * pixels.
    */
   public static int cameraPosX;
  public static int cameraPosY;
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
  public static Image[] tileImages;               // tile images indexed by tile id
    public static int tilesetIndex;
    /**
     * When it equals 2, the scan pass also marks sprite slot 44 while reading the player record.
     */
    public static int groundMode;
  public static int tileMapped;
  public static int cameraX3;
  public static int cameraY;
    /**
     * groundY and autoScrollStep are stored shifted left by 10, the same fixed-point scale used for
     * world positions.
     */
    public static int groundY;
  public static int autoScrollStep;
  public static int tileXOffset;
  public static int tileYOffset;
  public static int tileSpeed;
  public static int cameraPixelX;
  public static Actor activeEntity;
  /** The actor the hero walks to and lifts in its scripted phases 14 and 15 (Player2). */
  public static Actor target;
  public static int cutsceneFrame;
    /**
     * One array per animation, each step holding six ints: opcode, step time, then operands whose
     * slots depend on the opcode.
     */
    public static int[][][] cutsceneScripts;
   /**
    * Per-tick vertical camera step used by level 5.
    */
   public static int bobStep;
  public static boolean isBufferReady;
    
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutCenterX;
    public static int layoutCenterY;
    public static int layoutMargin;
    public static Hashtable lookupTable;
    public static Graphics screenGraphics;
    public static int counter;
    public static byte baseSpacing;
	public static int inputMode;
	public static int buttonCount;
	public static int frameCounter;
	public static int wrapRow;

    public static final int[] LEVEL_BOUNDS = {0, 44};
    /**
     * Three levels of byte arrays held for resources; nothing shown touches it.
     */
    private static byte[][][] resourceData;
    private static int        suspendedLoops;
    private static boolean    soundLoopRunning;
    private static HttpLoader loader;
    /**
     * Frame number of each button's last single press, used for double-press detection.
     */
    public static long[]      buttonTimes;
    public static int         gameStatus;
    public static int         menuTop;
    public static int         menuCount;
    public static int         scoreValue;
    public static int         livesCount;
    public static int         healthValue;
    public static int         timerValue;
    public static int         selectedIndex;
    public static int         kind3Kills;
    public static int         textOffset;
    public static int         textSpeed;
    public static int         soundVolume;
    public static int         vibration;
    public static boolean     autoNavigate;
    public static boolean     musicOption;
    public static int         boardTitleId;
    public static int         optionValue;
    public static final int[] limits = {0, 44};
    /**
     * Values only rise, so neighbouring entries can serve as the start and end of one section.
     */
    public static final int[] sectionStarts = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static int[] primaryTable;
    public static int[] secondaryTable;
    public static int[] auxTable;
    private static boolean pendingFlag;
    public static byte currentMode;
    public static int lineSpacing;
    public static int textHeight;
    private static byte[] dataBuffer;
    public static boolean enabledFlag;
    private static int[] indexTable;
    public static int selection;
    /**
     * Shared start time; nothing shown sets it, while the timer methods use gameTime instead.
     */
    public static long startTime;
    private static int[] listTable;
    public static int[][] grid;
    /**
     * Stays within 0 to 2, because nextConnectRetry wraps it modulo 3.
     */
    private static int connectRetries;
    /**
     * Set once in runFrame from the vendor property; it turns off the first-run language menu and
     * changes which state and sound flags follow the fade-out.
     */
    public static boolean vendorBuild;
    /**
     * False on the first state-0 tick, which loads assets; it is set to true after every state-0
     * tick, so later ticks run the settings and menu set-up.
     */
    public static boolean initialized;
    public static int menuCursor;
    /**
     * Width seen at the last drawPauseScreen; a change sends the new size to sizeChanged before the
     * border is painted.
     */
    public static int lastWidth;
    public static String serverUrl;
    public static int topMargin;
    public static int leftMargin;
    public static int rightMargin;
    public static int bottomMargin;
    public static int rowHeight;
    public static int columnWidth;
    public static int itemOffset;
    public static long gameTime;
    public static int pageCount;
    public static int firstVisible;
    public static int lastVisible;
    public static int rowCount;
    /**
     * Page id at each stack depth, so pageStack[pageDepth] is the page being shown and index
     * 0 is the root that openRootMenu sets.
     */
    public static int[] pageStack;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuLength;
    public static int visibleRows;
    public static short[] pausedText;
    public static int limitY;
    public static int limitX;
    /**
     * Countdown that runFrame lowers by one per tick down to 0; state 7 sets it to 15 when the
     * 2048 key bit is pressed.
     */
    public static int soundBannerTimer;
    public static InputStream levelEntries;
    private static char[] orientationDigits;
    private static byte[] compositeLegacy;
    /**
     * Assigned nowhere in this class.
     */
    private static ServerApiClient parser;
    /**
     * Saved in record 0. Any value above -1 also sets the starting cursor of page 18 to languageIndex +
     * 1.
     */
    public static int languageIndex;
    public static int kind1Kills;
    public static int[] currentEntries;
    /**
     * Value of activeSlot saved per depth by pushMenu and restored by popMenu.
     */
    public static int[] cursorStack;
    public static int entryCount;
    public static int rowOffset;
    public static int pageTitleId;
    /**
     * Milliseconds spent on timed screen 9 or 10; -1 means the count starts again on the next
     * tick.
     */
    public static long stageTime;
    /**
     * One-based row of the selection inside the visible window, clamped to 1..windowRows; -10
     * is only a short-lived marker that tells the navigation code the selection wrapped.
     */
    public static int selectedRow;
    public static boolean effectsOn;
    public static short[] loadingText;
    public static boolean startupSync;
    /**
     * Step counter shared by runLoadStep, runRestartStep and runMenuStep; each call runs the step it
     * names and then increments it.
     */
    public static int       stepIndex;
    public static short[] loadingCaption;
   /**
    * advanceLevel raises this count by one, up to 6, on a bonus; when it is zero or less, losing
    * the hero restarts the level through startLevel.
    */
   public static int heroLives;
    public static int heroHealth;
    public static int heroScore;
    public static boolean levelSelectPlay;
    public static boolean endingPending;
    /**
     * Bit mask of HUD parts that drawGameHud must redraw: 1 the score, 2 the top-right icon row, 4
     * the bottom-left icons, 8 the bottom-right item and weapon; 255 redraws both panels whole.
     * drawGameHud resets it to 0.
     */
    public static int hudDirty;
    public static int counterO;
    public static int barY;
    public static int counterK;
    public static int gives_key;
    public static int panelRows;
    /**
     * Number of list entries drawMenu may show, as counted by countSelectable; zero suppresses the
     * list.
     */
    public static int selectableCount;
    public static short[][] backLabels;
    public static short[][] languageTitles;
    /**
     * Shared by both loading text helpers, so each call made by either one advances the same dot
     * animation.
     */
    public static int dotFrame;
    public static final int[] KEY_RANGE = {0, 44};
    public static final int[] TEXT_SECTIONS = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static int[] keyMap;
    private static boolean resourcesLoaded;
    public static int fontAscent;
    private static byte[] textData;
    private static byte[] textIndex;
    public static short[][] textStrings;
    private static short[][] levelData;
    private static int[] soundIds;
    private static boolean audioReady;
    private static boolean audioPaused;
    private static boolean audioMuted;
    private static boolean audioLooping;
    private static int[] trackIds;
    private static int[] trackLoops;
    public static int frameDelay;
    public static int keyState;
    public static String passwordConfirm;
    public static String recoveryEmail;
    private static int[] optionValues;
    public static int bonusPoints;
    public static int pendingRequest;
    public static int settingsVersion;
    public static int statsVersion;
    public static int menuTimer;
    public static int scoreViews;
    public static int loadProgress;
    public static int highlightTimer;
    public static int gamesPlayed;
    public static int menuAnimFrame;
    public static int menuAnimStep;
    public static int transitionStep;
    public static int loadStep;
    public static boolean inGame;
    public static int[] textPageIds;
    public static int requestId;
    /**
     * userName as shown in menu item 29, cut short with "..." by action 43 when it is too wide.
     */
    public static String displayName;
    public static int pauseTimer;
    public static int restartCount;
    public static int levelStartTimer;
    public static int resultCode;
    /**
     * Height of each of the 17 award rows in drawStatsScreen, which subtracts it from the
     * remaining space before drawing a row.
     */
    public static int awardRowHeights[];
    public static int awardScrollMax;
    public static short selectLabels[][];
    public static int       backupCountdown;
    public static boolean   edgeFillPending;
    /**
     * Sprite id from which the next default step of runLoadStep resumes scanning.
     */
    public static int       resumeSpriteId;
    public static int       worldWidth;
   /**
    * Bottom bound of the world in fixed point; the camera Y limit is this value minus the view
    * height.
    */
   public static int worldHeight;
   /**
    * Horizontal shake offset added by scrollCamera, which scales it by -3/4 on each call so it
    * alternates sign and fades; shakeY does the same vertically.
    */
   public static int shakeX;

    /**
     * Bytes of the current level entry, held only while buildLevel runs and set to null at its
     * end.
     */
    private static byte[] objectData;
    /**
     * The build pass starts this at 25 and adds one for each actor addMob spawns.
     */
    public static int objectCount;
    public static boolean   introDoneFlag;

	public static int cameraStartY;

    /**
     * Record count plus five; the spare slots take the animation actors stored after the records.
     */
    public static int loadedCount;

	/**
	 * Actors in load order; state fields of other actors refer into this array until
	 * buildObjectIndex remaps them and sets it to null.
	 */
	public static Actor[] loadedActors;

	public static int actorSlots;
    /**
     * removeActor nulls an actor's linkId slot here for every type outside 110 to 119.
     */
    public static Actor[] actorList;
    /**
     * The build pass starts this at 1 and adds one for each kind 99 record.
     */
    public static int itemSlots;
    /**
     * Holds the linkIds of type 99 actors; removeActor replaces a removed one with -1.
     */
    public static int[] itemIndex;
    /**
     * Indexed by a mob's mobIndex; removeActor writes -1 there.
     */
    public static int[] objectIndex;
    /**
     * Counts the actors made by addSpecialActor during the build pass.
     */
    public static int specialCount;
    /**
     * buildLevel adds one per kind 26 record in the build pass and never resets it.
     */
    public static int doorCount;
    /**
     * Holds the linkIds of type 26 actors; removeActor searches only its first doorCount entries.
     */
    public static int[] actorIndex;

    /**
     * The start x scaled by 1024, or -1 when no checkpoint matched; the build pass reads the value
     * the last scan pass left.
     */
    public static int checkpointX;

	public static int levelStartScore;

	public static boolean controlsLocked;
   /**
    * Right bound of the world in fixed point, used for the camera X limit and moved by type 118
    * triggers.
    */
   public static int rightBound;

	public static int readyBannerTimer;
   public static int[] glyphPositions;
   public static boolean menuLoaded;
   public static int shakeY;
   /**
    * A non-zero value asks updateGame to move to this level once the event queue has drained.
    */
   public static int pendingLevel;
   public static int pendingEntry;
   public static boolean showGroupTitle;
    public static Image edgeImage;
    public static Graphics edgeGraphics;
  /**
   * Tile image index per map cell, read as row * mapCols + col and used unsigned; tileTransforms holds a
   * drawRegion transform per cell, and null means tiles are drawn untransformed.
   */
  public static byte[] tileMap;
    public static byte[] tileTransforms;
    public static short mapCols;                       // map width in tiles
    public static short mapHeightTiles;
    public static Image activeBuffer;
    public static Graphics activeGraphics;
    public static Image altBuffer;
    public static Graphics altGraphics;
  /**
   * Buffer width in tiles; bufferRows is its height in tiles, and wrapWidth and wrapHeight are the pixel
   * widths at which x and y wrap inside the buffer.
   */
  public static int bufferCols;
    public static int wrapWidth;
    /**
     * bufferCols and bufferRows are the tile columns and rows the buffer covers; wrapWidth and wrapHeight
     * are the same sizes in pixels (count × 16), and wrapHeight is the back buffer height.
     */
    public static int bufferRows;
    public static int wrapHeight;
  public static int canvasMode;
  public static int canvasSubMode;
  public static int canvasCounter;
  public static int canvasPhase;
  public static int canvasStep;
  public static int canvasFlags;
  public static int stageNumber;
  public static int titleTimer;
  public static int spawnCount;
  public static int spawnIndex;
  public static int actorLimit;
  public static int enemyIndex;
  public static int enemyLimit;
  /**
   * Map column of the buffer's left edge; originRow holds the map row of its top edge. Both are in
   * tiles.
   */
  public static int originCol;
  public static int originRow;
  /**
   * Buffer column, in tiles, where map column originCol is stored, kept in 0..bufferCols-1.
   * wrapRow plays the same role for rows.
   */
  public static int wrapCol;
  public static int cameraPixelY;
  public static int sceneTicks;

  static {
    int[] codes = {32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 32778, 32779, 32780, 32781,
        32782, 32783, 32784, 32785, 32786, 32787, 32788, 32789, 32790, 32791, 8216, 8217, 8218, 8219, 8220,
        8221, 8222, 8223, 8224, 8225, 8226, 8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234};
    soundPriorities = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Both volumes start at 100 and musicOn and sfxOn start true, so sound is enabled until
    // settings change them.
    musicVolume = 100;
    sfxVolume = 100;
    musicOn = true;
    sfxOn = true;
    soundsSuspended = false;
    isResuming = false;
    playInProgress = false;
    // Twelve channels, matching the length of every parallel per-channel array created below.
    players = new Player[12];
    playerStreams = new InputStream[12];
    channelTypes = new int[12];
    channelSoundIds = new int[12];
    playerLoops = new int[12];
    activeCounts = new byte[2];
    // musicChannel, suspendedMusicId, pendingPlayId and finishedPlayer start at -1, outside the
    // channel range 0 to 11, so no channel counts as selected at startup.
    musicChannel = -1;
    suspendedMusicId = -1;
    mediaTypes = new String[]{"audio/midi", "audio/x-wav"};
    pendingPlayId = -1;
    finishedPlayer = -1;
    soundLoopIdle = false;
    soundLoopHeld = false;
    playRequestId = -1;
    playRequestLoops = 0;
    stopRequestId = -1;
    soundStarted = false;
    keysHeld = 0L;
    keysPressedBuffer = 0L;
    keysPressed = 0L;
    keysDoubled = 0L;
    keysReleased = 0L;
    keysRepeated = 0L;
    lastInputTime = 0L;
    inputHoldFrames = 0;
    // Each row wraps one int in its own array. Rows past the twentieth are placeholders holding 0.
    keyCodeMap = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
        {-3}, {-4}, {-1}, {-2}, {-8}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
    capFrameRate = true;
    lastFrameStart = 0L;
    runState = 1;
    // Fixed defaults of 240 by 320 that hold until other code assigns the screen size.
    screenWidth = 240;
    screenHeight = 320;
    inputPhase = 0;
    cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
        809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
        207, 173, 139, 104, 69, 34, 0};
    // The client is built during class initialization, so loading this class also constructs it,
    // before any instance exists.
    apiClient = new ServerApiClient();
    sessionId = null;
    leaderboardCdn = null;
    loggedIn = false;
    userName = null;
    recoveryName = null;
    userEmail = null;
    entryCode = null;
    userPassword = null;
    entrySubtitle = null;
    savedName = null;
    savedPassword = null;
    savedEmail = null;
    gameId = 22;
    clientVersion = "08";
    autoLogin = false;
    profileInfo = null;
    errorCode = 0;
    requestIndex = 0;
    requestSteps = null;
    // 64 pairs of a sparse result code (2000 to 6010) and a message id. After the first row,
    // which holds 244, the second column runs 181 to 243 in order. Because the ids have gaps,
    // finding one means scanning the first column, not indexing by id.
    errorTable = new int[][]{{2000, 244}, {2001, 181}, {2002, 182}, {2003, 183}, {2004, 184}, {3000, 185}, {3001, 186},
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
    hardMode = false;
    vendorCheckPending = true;
    timerTicks = -1L;
    animTick = 0L;
    gameState = 0;
    sprites = new SpriteData[61];
    spriteNeeded = new boolean[61];
    loadBatchSize = 0;
    isFading = false;
    hitCount = 0;
    maxScoreWidth = 0;
    firstRun = false;
    // Starts at 595, not 0, unlike the neighbouring counters.
    titleCountdown = 595;
    hintText = null;
    onlineEnabled = false;
    helpText = null;
    boardChunkSize = -1;
    boardMaxEntries = 100;
    eventQueue = new int[4];
    // The blink timer and eventCount start at -1, not 0, so code that counts up from them reaches
    // 0 one step later than a zero start would.
    eventCount = -1;
    blinkTimer = -1;
    awardTopRow = 0;
    rowIndex = 0;
    profileScore = 0;
    awardScore = 0;
    awardScore20k = false;
    awardScore40k = false;
    awardScore80k = false;
    awardLevel2 = false;
    awardLevel5 = false;
    awardBoss23 = false;
    awardLevel11 = false;
    awardBoss34 = false;
    awardBoss41 = false;
    awardFinalBoss = false;
    awardType4Kills = false;
    type4Kills = 0;
    awardNormalWin = false;
    awardHardWin = false;
    awardNoGameOver = false;
    noGameOver = false;
    noDamageWorlds = new boolean[7];
    awardNoDamage = false;
    awardKind3Kills = false;
    awardKind1Kills = false;
    // playSeconds starts at -1, while the other counters in this group start at 0.
    playSeconds = -1;
    winCount = 0;
    normalWins = 0;
    hardWins = 0;
    ammo = 0;
    arrowCount = 0;
    profileKind1Kills = 0;
    kind2Kills = 0;
    killCount = 0;
    backupPlaySeconds = 0;
    backupWinCount = 0;
    backupNormalWins = 0;
    backupHardWins = 0;
    backupAmmo = 0;
    backupArrowCount = 0;
    backupKind1Kills = 0;
    backupKind2Kills = 0;
    backupKillCount = 0;
    backupScore = 0;
    profileAwardLevel2 = false;
    backupAwardLevel2 = false;
    profileAwardLevel5 = false;
    backupAwardLevel5 = false;
    profileAwardBoss23 = false;
    backupAwardBoss23 = false;
    profileAwardLevel11 = false;
    backupAwardLevel11 = false;
    profileAwardBoss34 = false;
    backupAwardBoss34 = false;
    profileAwardBoss41 = false;
    backupAwardBoss41 = false;
    profileAwardFinalBoss = false;
    backupAwardFinalBoss = false;
    profileAwardType4Kills = false;
    backupAwardType4Kills = false;
    profileAwardNoGameOver = false;
    backupAwardNoGameOver = false;
    profileAwardNoDamage = false;
    backupAwardNoDamage = false;
    profileNoDamageWorlds = new boolean[7];
    backupNoDamageWorlds = new boolean[7];
    profileKind3Kills = 0;
    backupKind3Kills = 0;
    tilesDrawn = false;
    isChoiceActive = false;
    pageStack = new int[10];
    cursorStack = new int[10];
    textPageIds = new int[1];
    // 400 rows of two ints, preallocated once. Code filling it must stay under 400 entries or it
    // throws ArrayIndexOutOfBoundsException.
    textLines = new int[400][2];
    highScores = new int[10];
    scoreRows = new String[10][3];
    activeSlot = -1;
    pageDepth = -1;
    savedWindowRows = new int[10];
    windowRows = 3;
    statsTab = 1;
    pageIndex = 0;
    isTimerOn = true;
    retryLogin = false;
    statusMessage = null;
    currentText = null;
    lineCount = 0;
    textReady = false;
    // Both pageEntries and pageActions have 37 rows, and each row has the same length in the two
    // tables, including the one-element row 17 and the empty row 18. A column index valid in one
    // row of one table is valid in the same row of the other. For example, row 30 has three
    // entries in both.
    pageEntries = new int[][]{{120, 112, 48, 50, 2, 0, 116, 117, 118, 146, 43}, {48, 43, 43, 146, 147},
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
    pageActions = new byte[][]{{0, 22, 1, 2, 34, 33, 4, 5, 10, 14, 0}, {0, 0, 32, 14, 29},
        {0, 9, 9, 9, 9, 9, 9, 9, 14, 18}, {0, 6, 18, 14, 0}, {0, 27, 27, 27, 27, 0}, {0, 0, 0, 18},
        {0, 55, 18, 14, 0}, {0, 0, 0, 18}, {0, 0, 0, 18}, {0, 17, 0, 0}, {0, 12, 55, 14, 0}, {0, 7, 7, 14, 25},
        {0, 19, 19, 19, 19, 19, 19, 19, 14, 23}, {0, 24, 8, 20, 14, 18}, {0, 26, 18, 14, 0},
        {0, 11, 28, 1, 2, 15, 14, 11}, {0, 12, 18, 14, 0}, {0}, new byte[0], {0, 0, 0, 18}, {0, 0, 0, 18},
        {0, 36, 41, 33, 35, 0, 14, 60}, {0, 37, 38, 39, 40, 41, 0, 42, 50, 14, 51}, {0, 43, 47}, {0, 44, 48},
        {0, 45, 49}, {0, 46, 49}, {0, 56, 53, 14, 18}, {0, 52, 51}, {0, 0, 0, 0}, {0, 0, 61}, {0, 0, 0, 0},
        {0, 58, 47}, {0, 59, 49}, {0, 62, 63}, {0, 64, 0}, {0, 0, 65, 0}};
    dialog = null;
    dialogStilePos = -1;
    scorePages = null;
    pendingPage = null;
    requestThread = null;
    // Seventeen timestamp slots, with timestampIndex available to move through them.
    timestamps = new long[17];
    currentLevel = 1;
    unlockedLevel = 1;
    entranceIndex = -1;
    groupSlots = new int[8];
    fuseTicks = 0L;
    spawnsMade = 0;
    sequenceStep = 0;
    sequencePending = false;
    // Seven groups that together list 1 through 22 exactly once, in order. Group sizes are 2, 3,
    // 2, 4, 9, 1 and 1, so group 3 holds 8, 9, 10 and 11.
    levelTable = new int[][]{{1, 2}, {3, 4, 5}, {6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15, 16, 17, 18, 19, 20}, {21}, {22}};
    // 22 entries, the same count as the numbers listed across levelTable.
    cameraStartRows = new int[]{2, 1, 2, 1, 3, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1, 1, 2, 0};
    // Three rows of 14 ints each, so a column index from 0 to 13 is valid in every row.
    templateParams = new int[][]{{15, 2, 3, 4, 6, 8, 9, 5, 4, 0, 0, -8192, -4096, 65536},
        {11, 12, 2, 81, 5, 6, 5, 6, 2, 1, 0, -8192, -4096, 32768},
        {1, 2, 3, 4, 5, 5, 5, 5, 1, 0, 0, -8192, -24576, 65536}};
    isBossFight = false;
    airLow = false;
    // Starts true, so the first check of this flag finds a clear pending without any other code
    // setting it.
    clearScreenPending = true;
    decodedSize = 1;
    tileImages = null;
    tilesetIndex = 0;
  }

  /**
   * Records where the next resource reads come from. The name and the offsets array are stored by
   * reference, and the int argument is not used. It does not open or close any stream. To switch
   * away from a source with an open stream, call releaseStreams first; otherwise the old stream
   * reference stays in resourceStream.
   */
  private static void setLoadSource(String baseName, int paramInt, int[] offsets) {
    sourceName = baseName;
    fileBounds = offsets;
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


  /*
   * Reads packed entries from a set of numbered resource files, uses them to load bitmap font banks,
   * and draws and measures glyph sequences on a MIDP Canvas. A global entry number is mapped through
   * fileBounds to a file. That file's header holds one little-endian size per entry. seekToEntry
   * and readEntry move the single shared resourceStream to an entry, tracking the byte position in
   * streamPos: forward moves skip, backward moves reopen the file. loadBank decodes a bank's glyph
   * tables into static arrays, and saveBankState and restoreBankState swap whole banks in and out.
   * Drawing and measuring walk arrays of glyph indices against the active bank, and composite
   * sequences splice referenced parts in on demand.
   */

  /*
   * Every field and method shown is static, so all callers share one resource stream, one read
   * position and one active font bank.
   */

    
    /**
     * Positions the stream at the start of a global entry without reading it, returning false if
     * anything throws. An entry outside fileBounds leaves fileIndex at -1, which makes an array
     * index fail, and this also ends in false.
     */
    private static boolean seekToEntry(int entryId) {
        try {
            int fileIndex = -1;
            for (int i = 0; i < fileBounds.length - 1; i++) {
                if (entryId >= fileBounds[i] && entryId < fileBounds[i + 1]) {
                    fileIndex = i;
                    break;
                }
            }
            
            if (Flags.currentResourceIndex != fileIndex) {
                Flags.currentResourceIndex = fileIndex;
                // Entry count of the newly selected file, taken from the gap between consecutive
                // boundaries.
                Flags.fileEntryCount = fileBounds[fileIndex + 1] - fileBounds[fileIndex];
                Flags.entryOffsets = new int[Flags.fileEntryCount];
                Flags.entrySizes = new int[Flags.fileEntryCount];
                // The resource name is sourceName with the file number appended; it is kept so
                // later backward seeks can reopen the same file.
                Flags.sourceFile = Flags.sourceName + Flags.currentResourceIndex;
                
                if (Flags.resourceStream != null) {
                    Flags.resourceStream.close();
                    Flags.resourceStream = null;
                }
                
                Flags.resourceStream = openResource(Flags.sourceFile);
                // The header is one 4-byte size per entry, so data begins at 4*count. With 3
                // entries the first entry starts at byte 12, which is where the position will be
                // once the header is read.
                int offset = 4 * Flags.fileEntryCount;
                Flags.streamPos = offset;
                Flags.entryOffsets[0] = offset;
                
                for (int i = 0; i < Flags.fileEntryCount; i++) {
                    // readIntLE does not advance streamPos; the header bytes were already counted
                    // when streamPos was set to the header end.
                    Flags.entrySizes[i] = readIntLE(Flags.resourceStream);
                }
                for (int i = 1; i < Flags.fileEntryCount; i++) {
                    // Running sum of sizes. With sizes {10,20,5} and a 12-byte header the offsets
                    // become {12,22,42}.
                    Flags.entryOffsets[i] = Flags.entryOffsets[i - 1] + Flags.entrySizes[i - 1];
                }
            }
            
            int idx = entryId - fileBounds[Flags.currentResourceIndex];
            // The stream only reads forward, so a later target is reached by skipping the
            // difference. An earlier target needs the file reopened and an absolute skip from byte
            // 0.
            if (Flags.entryOffsets[idx] > Flags.streamPos) {
                Flags.resourceStream.skip(Flags.entryOffsets[idx] - Flags.streamPos);
            } else if (Flags.entryOffsets[idx] < Flags.streamPos) {
                Flags.resourceStream.close();
                Flags.resourceStream = openResource(Flags.sourceFile);
                Flags.resourceStream.skip(Flags.entryOffsets[idx]);
            }
            Flags.streamPos = Flags.entryOffsets[idx];
            return true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reads one byte and advances the tracked position. An IOException returns 0 and leaves the
     * position unchanged, and so do the other stream readers below.
     */
    public static byte readSignedByte() {
        try {
            byte result = (byte) Flags.resourceStream.read();
            Flags.streamPos++;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    public static short readUnsignedByte() {
        try {
            // Masking turns the signed byte into 0..255; the -1 that read() gives at end of stream
            // becomes 255.
            short result = (short)(Flags.resourceStream.read() & 0xFF);
            Flags.streamPos++;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static short readShort() {
        try {
            int b1 = Flags.resourceStream.read() & 0xFF;
            int b2 = Flags.resourceStream.read() & 0xFF;
            short result = (short)(b1 + (b2 << 8));
            Flags.streamPos += 2;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    public static int readInt() {
        try {
            int b1 = Flags.resourceStream.read() & 0xFF;
            int b2 = Flags.resourceStream.read() & 0xFF;
            int b3 = Flags.resourceStream.read() & 0xFF;
            int b4 = Flags.resourceStream.read() & 0xFF;
            // Little-endian 32-bit; a high fourth byte makes the result negative through the shift
            // into the sign bit.
            int result = b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
            Flags.streamPos += 4;
            return result;
        } catch (IOException e) {
            return 0;
        }
    }
    
    public static byte[] readBytes(int size) {
        try {
            byte[] buffer = new byte[size];
            int bytesRead = Flags.resourceStream.read(buffer);
            // The position advances by the count read() reported, while the buffer always has the
            // requested length.
            Flags.streamPos += bytesRead;
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Same file lookup and positioning as seekToEntry, then reads the whole entry into a new
     * array. The position is left at the entry's end, so reading the next entry in order needs no
     * skip. Any exception returns null.
     */
    private static byte[] readEntry(int entryId) {
        try {
            int fileIndex = -1;
            for (int i = 0; i < fileBounds.length - 1; i++) {
                if (entryId >= fileBounds[i] && entryId < fileBounds[i + 1]) {
                    fileIndex = i;
                    break;
                }
            }
            
            if (Flags.currentResourceIndex != fileIndex) {
                Flags.currentResourceIndex = fileIndex;
                Flags.fileEntryCount = fileBounds[fileIndex + 1] - fileBounds[fileIndex];
                Flags.entryOffsets = new int[Flags.fileEntryCount];
                Flags.entrySizes = new int[Flags.fileEntryCount];
                Flags.sourceFile = Flags.sourceName + Flags.currentResourceIndex;
                
                if (Flags.resourceStream != null) {
                    Flags.resourceStream.close();
                    Flags.resourceStream = null;
                }
                
                Flags.resourceStream = openResource(Flags.sourceFile);
                int offset = 4 * Flags.fileEntryCount;
                Flags.streamPos = offset;
                Flags.entryOffsets[0] = offset;
                
                for (int i = 0; i < Flags.fileEntryCount; i++) {
                    Flags.entrySizes[i] = readIntLE(Flags.resourceStream);
                }
                for (int i = 1; i < Flags.fileEntryCount; i++) {
                    Flags.entryOffsets[i] = Flags.entryOffsets[i - 1] + Flags.entrySizes[i - 1];
                }
            }
            
            int idx = entryId - fileBounds[Flags.currentResourceIndex];
            if (Flags.entryOffsets[idx] > Flags.streamPos) {
                Flags.resourceStream.skip(Flags.entryOffsets[idx] - Flags.streamPos);
            } else if (Flags.entryOffsets[idx] < Flags.streamPos) {
                Flags.resourceStream.close();
                Flags.resourceStream = openResource(Flags.sourceFile);
                Flags.resourceStream.skip(Flags.entryOffsets[idx]);
            }
            
            int size = Flags.entrySizes[idx];
            byte[] buffer = new byte[size];
            Flags.resourceStream.read(buffer, 0, size);
            Flags.streamPos = Flags.entryOffsets[idx] + size;
            return buffer;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    private static short readUnsignedByteAt(byte[] data, int offset) {
        return (short)(data[offset] & 255);
    }
    
    /**
     * Big-endian, unlike the stream readers: bytes 0x01, 0x02 give 258.
     */
    private static int readUnsignedShortBE(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255) & 65535;
    }
    
    /**
     * Little-endian: bytes 0x01, 0x02 give 513.
     */
    private static int readUnsignedShortLE(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
    }
    
    /**
     * Unlike readInt, this reads from any given stream and never touches streamPos.
     */
    private static int readIntLE(InputStream input) {
        try {
            int b1 = input.read() & 255;
            int b2 = input.read() & 255;
            int b3 = input.read() & 255;
            int b4 = input.read() & 255;
            return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
        } catch (IOException e) {
            return 0;
        }
    }
    
    /**
     * pauseGap is reset to -1 first, so it stays -1 when the file is missing, unreadable or
     * holds zero. Zero volume bytes keep the earlier volumes, and the third byte is read and
     * discarded. DataInputStream.readShort is big-endian, unlike readShort above, and every
     * Throwable is swallowed.
     */
    private static void loadConfig() {
        pauseGap = -1;
        try {
            DataInputStream dis = openResource("c.p");
            byte val = dis.readByte();
            if (val != 0) {
                Flags.musicVolume = val;
            }
            val = dis.readByte();
            if (val != 0) {
                Flags.sfxVolume = val;
            }
            dis.readByte();
            short val2 = dis.readShort();
            if (val2 != 0) {
                pauseGap = val2;
            }
            dis.close();
        } catch (Throwable t) { }
    }
    
    private static boolean isInfoUrlAvailable() {
        return hasInfoUrl;
    }
    
    private static boolean isUrlOpened() {
        return urlOpened;
    }
    
    /**
     * pendingUrl is cleared before the request, so each preparePendingUrl yields at most one
     * platformRequest. urlOpened is set only if the request and the sleep both finish without
     * throwing.
     */
    private static void openPendingUrl() {
        if (Flags.pendingUrl != null) {
            String url = Flags.pendingUrl;
            Flags.pendingUrl = null;
            
            try {
                midlet.platformRequest(url);
                Thread.sleep(500);
                urlOpened = true;
            } catch (Exception ex) { }
        }
    }
    
    private static void loadInfoUrl() {
        try {
            // getAppProperty gives null when the attribute is absent, and trim then throws, which
            // leaves hasInfoUrl false. A blank value leaves hasInfoUrl unchanged.
            String url = midlet.getAppProperty("MIDlet-Info-URL");
            infoUrl = url.trim();
            if (infoUrl.length() > 0) {
                hasInfoUrl = true;
            }
        } catch (Exception ex) {
            hasInfoUrl = false;
        }
    }
    
    private static void preparePendingUrl() {
        if (hasInfoUrl) {
            pendingUrl = infoUrl;
        }
    }
    
    /**
     * Must run before loadBank or selectBank, which index these per-bank arrays. Two slots
     * exist, so bank ids are 0 and 1. loadedBank is set to -1 so the first selectBank call
     * restores the bank's state.
     */
    private static void initCaches() {
        loadTextTable();
        cellCache = new byte[2][5][];
        subCellCache = new short[2][1][];
        anchorCache = new byte[2][2][];
        headerCache = new int[2][6];
        cellSubIndexCache = new short[2][];
        sheetCache = new SpriteSheet[2];
        loadedBank = -1;
    }
    
    /**
     * Returns at once if the bank is already cached. Bank b's glyph table is entry 1+2b and its
     * sprite sheet is entry 2+2b, so bank 1 uses entries 3 and 4; entry 0 is the character table.
     */
    private static void loadBank(int bankId) {
        if (sheetCache[bankId] != null) {
            return;
        }
        
        setLoadSource("fn", 5, fontFileBounds);
        byte[] data = readEntry(1 + (bankId << 1));
        int offset = 0;
        
        byte cellHeight = data[offset++];
        byte baseScale = data[offset++];
        byte minChar = data[offset++];
        int hasCompound = 0;
        compoundCellCount = 0;
        
        // 以 "FAC" 开头的头部额外带有复合字符数量
        if (cellHeight == 70 && baseScale == 65 && minChar == 67) {
            hasCompound = 1;
            cellHeight = data[offset++];
            baseScale = data[offset++];
            minChar = data[offset++];
        }
        
        // The second header byte becomes fontBaseline, the top-to-baseline offset used in drawing.
        // The third becomes charSpacing and the first becomes fontHeight.
        fontBaseline = baseScale;
        charSpacing = minChar;
        fontHeight = cellHeight;
        
        baseSpacing = data[offset++];
        
        // Header counts are big-endian 16-bit values.
        simpleCellCount = readUnsignedShortBE(data, offset);
        offset += 2;
        
        if (hasCompound != 0) {
            compoundCellCount = readUnsignedShortBE(data, offset);
            offset += 2;
        }
        
        animFrame = readUnsignedShortBE(data, offset);
        offset += 2;
        
        // Per-glyph arrays are sized to charBuffer, so a glyph index is a position in the
        // character table. Each code read from the data must be below that length.
        cellWidths = new byte[charBuffer.length];
        cellHeights = new byte[charBuffer.length];
        cellAnchorX = new byte[charBuffer.length];
        cellAnchorY = new byte[charBuffer.length];
        cellTopY = new byte[charBuffer.length];
        cellSubIndex = new short[charBuffer.length];
        glyphGap = baseSpacing;
        
        // Each compound glyph has exactly two parts, hence arrays twice its count.
        if (compoundCellCount > 0) {
            subCells = new short[compoundCellCount * 2];
            subOffsetX = new byte[compoundCellCount * 2];
            subOffsetY = new byte[compoundCellCount * 2];
        }
        
        cellCache[bankId] = new byte[5][];
        subCellCache[bankId] = new short[1][];
        headerCache[bankId] = new int[6];
        anchorCache[bankId] = new byte[2][];
        
        short subIdx = 0;
        for (int i = 0; i < simpleCellCount; i++) {
            // Simple record, 7 bytes: 2-byte glyph index, then width, height, sheet x, sheet y and
            // top offset. -1 in cellSubIndex marks the glyph as simple.
            int charCode = readUnsignedShortBE(data, offset);
            offset += 2;
            cellWidths[charCode] = data[offset++];
            cellHeights[charCode] = data[offset++];
            cellAnchorX[charCode] = data[offset++];
            cellAnchorY[charCode] = data[offset++];
            cellTopY[charCode] = data[offset++];
            cellSubIndex[charCode] = -1;
        }
        
        // The last slot is the extra character appended by loadTextTable; it is marked simple.
        cellSubIndex[charBuffer.length - 1] = -1;
        
        for (int i = 0; i < compoundCellCount; i++) {
            // Compound record: 2-byte index, width, height and top offset, then two 4-byte parts,
            // each a 2-byte glyph index, an x offset and a y offset. subIdx grows by 2, so a
            // glyph's parts are at sub and sub+1.
            int charCode = readUnsignedShortBE(data, offset);
            offset += 2;
            cellWidths[charCode] = data[offset++];
            cellHeights[charCode] = data[offset++];
            cellTopY[charCode] = data[offset++];
            cellSubIndex[charCode] = subIdx;
            
            for (int j = 0; j < 2; j++) {
                int col1 = readUnsignedShortBE(data, offset);
                offset += 2;
                subCells[subIdx] = (short)col1;
                subOffsetX[subIdx] = data[offset++];
                subOffsetY[subIdx] = data[offset++];
                subIdx++;
            }
        }
        
        // Glyphs 0 and 1 are forced to be simple and to advance by charSpacing, whatever the data
        // held.
        cellWidths[0] = charSpacing;
        cellSubIndex[0] = -1;
        cellWidths[1] = charSpacing;
        cellSubIndex[1] = -1;
        
        fontSheet = new SpriteSheet();
        // Positions the shared stream at entry 2+2b before the new sheet's header is read.
        seekToEntry(1 + (bankId << 1) + 1);
        fontSheet.load();
        fontSheet.setFrame(0);
        
        // Saved before computeTextMetrics; those metrics are not part of the saved state, so they
        // always reflect the last bank loaded.
        saveBankState(bankId);
        loadedBank = bankId;
        computeTextMetrics();
        releaseStreams();
        System.gc();
    }
    
    private static boolean isBankLoaded(int bankId) {
        if (sheetCache != null && sheetCache[bankId] != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Restores only on a bank switch, which requires the bank to have been loaded. glyphGap is
     * overwritten on every call, replacing the baseSpacing value set by loadBank.
     */
    public static void selectBank(int bankId, int spacing) {
        if (Flags.loadedBank != bankId) {
            restoreBankState(bankId);
        }
        Flags.loadedBank = bankId;
        Flags.glyphGap = spacing;
    }
    
    /**
     * Loaded only once. Entry 0 holds a big-endian count followed by that many big-endian
     * characters; one extra character is appended at index count.
     */
    private static void loadTextTable() {
        if (charBuffer == null) {
            setLoadSource("fn", 5, fontFileBounds);
            byte[] data = readEntry(0);
            int pos = 0;
            int count = readUnsignedShortBE(data, 0);
            pos += 2;
            charBuffer = new char[count + 1];
            charBuffer[count] = '\u00b6';
            for (int i = 0; i < count; i++) {
                charBuffer[i] = (char)readUnsignedShortBE(data, pos);
                pos += 2;
            }
            releaseStreams();
        }
    }
    
    private static void drawSequence(Graphics g, short[] indices, int x, int y, int anchor) {
        drawSequenceRange(g, indices, x, y, 0, indices.length - 1, anchor);
    }
    
    /**
     * Returns without drawing when startIdx or endIdx is past the array end. Anchor bits 64, 32
     * and 2 raise y by fontBaseline, fontHeight or half of fontHeight. Bits 1 and 8 centre or
     * right-align using the measured width: with anchor 1 and width 40, x moves left by 20.
     */
    private static void drawSequenceRange(Graphics g, short[] indices, int x, int y, int startIdx, int endIdx, int anchor) {
        if (startIdx >= indices.length) {
            return;
        }
        if (endIdx >= indices.length) {
            return;
        }
        
        if ((anchor & 64) != 0) {
            y -= fontBaseline;
        } else if ((anchor & 32) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        
        if ((anchor & 1) != 0) {
            x -= measureRange(indices, startIdx, endIdx) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(indices, startIdx, endIdx);
        }
        
        int baseline = y + fontBaseline;
        // The caller's clip is saved because drawCell clips to each glyph; it is restored after
        // the loop.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        for (int i = startIdx; i <= endIdx; i++) {
            // 65535 entries are skipped without advancing x, and 65534 advances by charSpacing
            // without drawing. Any other index is drawn and advances by its width plus glyphGap.
            int idx = indices[i] & 65535;
            if (idx != 65535) {
                if (idx != 65534) {
                    drawCell(g, idx, x, baseline);
                    x += (indices[i] & 65535) == 65534 ? charSpacing : cellWidths[indices[i] & 65535] + glyphGap;
                } else {
                    x += charSpacing;
                }
            }
        }
        
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * A compound glyph draws its two parts recursively at their offsets. If the second x offset is
     * negative, the first part moves right by its magnitude and the second sits at x: with -3 the
     * parts land at x+3 and x.
     */
    private static void drawCell(Graphics g, int idx, int x, int baseline) {
        if (cellSubIndex[idx] != -1) {
            int sub = cellSubIndex[idx];
            int subX1, subX2;
            if (subOffsetX[sub + 1] < 0) {
                subX1 = -subOffsetX[sub + 1];
                subX2 = 0;
            } else {
                subX1 = subOffsetX[sub];
                subX2 = subOffsetX[sub + 1];
            }
            
            drawCell(g, subCells[sub], x + subX1, baseline + subOffsetY[sub]);
            drawCell(g, subCells[sub + 1], x + subX2, baseline + subOffsetY[sub + 1]);
        } else {
            int drawX = x;
            int drawY = baseline - cellTopY[idx];
            int cellW = cellWidths[idx];
            int cellH = cellHeights[idx];
            int tx = cellAnchorX[idx] & 255;
            int ty = cellAnchorY[idx] & 255;
            
            // Glyphs wholly off screen, or with zero width or height, are not drawn.
            if (drawX <= screenWidth && drawY <= screenHeight && drawX + cellW >= 0 && drawY + cellH >= 0) {
                if (cellW == 0 || cellH == 0) {
                    return;
                }
                
                // The clip limits drawing to the glyph's rectangle. The sheet frame is shifted by
                // the glyph's sheet x and y so that region lands at drawX, drawY; 20 is
                // Graphics.TOP|Graphics.LEFT.
                g.setClip(drawX, drawY, cellW, cellH);
                fontSheet.drawFrame(g, drawX - tx, drawY - ty, 20);
            }
        }
    }
    
    /**
     * Counts digits with a do-while, so zero still yields one digit. Glyph 2 is the minus sign and
     * digit d is glyph 3+d: -45 becomes {2,7,8}.
     */
    private static void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        int len = 0;
        boolean isNeg = number < 0;
        if (isNeg) len = 1;
        int n = number;
        do {
            len++;
        } while ((n /= 10) != 0);
        
        short[] indices = new short[len];
        int start = 0;
        if (isNeg) {
            start++;
            indices[0] = 2;
            number = -number;
        }
        for (int i = len - 1; i >= start; i--) {
            indices[i] = (short)(3 + number % 10);
            number /= 10;
        }
        drawSequence(g, indices, x, y, anchor);
    }
    
    private static int measureSequence(short[] indices) {
        return measureRange(indices, 0, indices.length - 1);
    }
    
    /**
     * Entry 65534 acts as a line break here: the width restarts and the widest line is returned.
     * The trailing glyphGap is subtracted. Widths 5 and 6 with gap 1 give (5+1)+(6+1)-1 = 12.
     */
    private static int measureRange(short[] indices, int startIdx, int endIdx) {
        int maxWidth = 0;
        int curWidth = 0;
        
        if (indices == null) {
            if (curWidth > maxWidth) {
                maxWidth = curWidth;
            }
            return maxWidth - glyphGap;
        }
        
        for (int i = startIdx; i <= endIdx; i++) {
            int idx = indices[i] & 65535;
            if (idx != 65535) {
                if (idx != 65534) {
                    curWidth += (indices[i] & 65535) == 65534 ? charSpacing : cellWidths[indices[i] & 65535] + glyphGap;
                } else {
                    if (curWidth > maxWidth) {
                        maxWidth = curWidth;
                    }
                    curWidth = 0;
                }
            }
        }
        
        if (curWidth > maxWidth) {
            maxWidth = curWidth;
        }
        
        return maxWidth - glyphGap;
    }
    
    public static void setSpriteFrame(int anim) {
        fontSheet.setFrame(anim);
    }
    
    private static boolean isUpperCase(char c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isLowerCase(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isLetter(char c) {
        if (isLowerCase(c) || isUpperCase(c)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Records the largest cellHeights and cellTopY over all letters, and separately over uppercase
     * letters only. Other characters are ignored.
     */
    private static void computeTextMetrics() {
        int totalChars = charBuffer.length;
        maxCapHeight = 0;
        maxCapTop = 0;
        maxLetterHeight = 0;
        maxLetterTop = 0;
        
        for (int i = 0; i < totalChars; i++) {
            if (isLetter(charBuffer[i])) {
                if (cellHeights[i] > maxLetterHeight) {
                    maxLetterHeight = cellHeights[i];
                }
                if (cellTopY[i] > maxLetterTop) {
                    maxLetterTop = cellTopY[i];
                }
                if (isUpperCase(charBuffer[i])) {
                    if (cellHeights[i] > maxCapHeight) {
                        maxCapHeight = cellHeights[i];
                    }
                    if (cellTopY[i] > maxCapTop) {
                        maxCapTop = cellTopY[i];
                    }
                }
            }
        }
    }
    
    /**
     * Stores references, not copies, so saving and then restoring a bank gives back the very same
     * arrays and sprite sheet.
     */
    private static void saveBankState(int bankIndex) {
        cellCache[bankIndex][0] = cellHeights;
        cellCache[bankIndex][1] = cellWidths;
        cellCache[bankIndex][2] = cellTopY;
        cellCache[bankIndex][3] = subOffsetX;
        cellCache[bankIndex][4] = subOffsetY;
        
        subCellCache[bankIndex][0] = subCells;
        anchorCache[bankIndex][0] = cellAnchorX;
        anchorCache[bankIndex][1] = cellAnchorY;
        cellSubIndexCache[bankIndex] = cellSubIndex;
        
        headerCache[bankIndex][0] = charSpacing;
        headerCache[bankIndex][1] = baseSpacing;
        headerCache[bankIndex][2] = fontHeight;
        headerCache[bankIndex][3] = fontBaseline;
        headerCache[bankIndex][4] = compoundCellCount;
        headerCache[bankIndex][5] = animFrame;
        sheetCache[bankIndex] = fontSheet;
    }
    
    private static void restoreBankState(int bankIndex) {
        cellHeights = cellCache[bankIndex][0];
        cellWidths = cellCache[bankIndex][1];
        cellTopY = cellCache[bankIndex][2];
        subOffsetX = cellCache[bankIndex][3];
        subOffsetY = cellCache[bankIndex][4];
        subCells = subCellCache[bankIndex][0];
        cellAnchorX = anchorCache[bankIndex][0];
        cellAnchorY = anchorCache[bankIndex][1];
        cellSubIndex = cellSubIndexCache[bankIndex];
        
        charSpacing = (byte)headerCache[bankIndex][0];
        baseSpacing = (byte)headerCache[bankIndex][1];
        fontHeight = headerCache[bankIndex][2];
        fontBaseline = headerCache[bankIndex][3];
        compoundCellCount = headerCache[bankIndex][4];
        animFrame = headerCache[bankIndex][5];
        fontSheet = sheetCache[bankIndex];
    }
    
    /**
     * Linear search over the first compositeCount ids; returns -1 when absent.
     */
    private static int findCompositeIndex(int idx) {
        for (int i = 0; i < compositeCount; i++) {
            if (compositeIds[i] == idx) {
                return i;
            }
        }
        return -1;
    }
    
    private static void setComposite(int idx, short[] parts) {
        compositeParts[idx] = parts;
        invalidateComposites(idx);
    }
    
    private static void setCompositeFromText(int idx, String text) {
        compositeParts[idx] = encodeText(text);
        invalidateComposites(idx);
    }
    
    private static void setCompositeByIndex(int targetIdx, int sourceIdx) {
        compositeParts[targetIdx] = getText(sourceIdx);
        invalidateComposites(targetIdx);
    }
    
    /**
     * Clears the cached expansion of every composite row that holds a 65535 marker followed by
     * idx, so that row is rebuilt from the new parts. Only the first compositeCount rows are
     * checked.
     */
    private static void invalidateComposites(int idx) {
        for (int i = 0; i < compositeCount; i++) {
            if (compositeRows[i] != null) {
                for (int j = 0; j < compositeRows[i].length - 1; j++) {
                    if ((compositeRows[i][j] & 65535) == 65535 && compositeRows[i][j + 1] == idx) {
                        compositeCache[i] = null;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Two passes: the first sizes the result, loading referenced parts on demand, and the second
     * copies. Each 65535 marker and the index after it are replaced by that part's contents. With
     * row {7,65535,4,9} and part 4 of length 3, the length is 4-2+3 = 5.
     */
    private static short[] expandComposite(int idx) {
        short[] parts = compositeRows[idx];
        int totalLen = parts.length;
        
        for (int i = 0; i < parts.length; i++) {
            if ((parts[i] & 65535) == 65535) {
                totalLen -= 2;
                i++;
                short refIdx = parts[i];
                if (compositeParts[refIdx] == null) {
                    compositeParts[refIdx] = getDefaultPart(refIdx);
                }
                totalLen += compositeParts[refIdx].length;
            }
        }
        
        short[] result = new short[totalLen];
        int pos = 0;
        
        for (int i = 0; i < parts.length; i++) {
            if ((parts[i] & 65535) == 65535) {
                i++;
                for (int j = 0; j < compositeParts[parts[i]].length; j++) {
                    result[pos++] = compositeParts[parts[i]][j];
                }
            } else {
                result[pos++] = parts[i];
            }
        }
        
        return result;
    }
    
    private static void clearCompositeCaches() {
        if (compositeCache != null) {
            // Fixed bounds: the first 35 cached expansions and the first 40 parts are cleared.
            for (int i = 0; i < 35; i++) {
                compositeCache[i] = null;
            }
        }
        if (compositeParts != null) {
            for (int i = 0; i < 40; i++) {
                compositeParts[i] = null;
            }
        }
    }
    
    /**
     * Reads a big-endian length, then that many big-endian pairs. If a read fails after
     * allocation, the partly filled array is returned; a failure before allocation returns null.
     */
    private static short[] readShortArray(DataInputStream dis) {
        short[] result = null;
        try {
            short len = dis.readShort();
            result = new short[len];
            for (int i = 0; i < len; i++) {
                result[i] = (short)(((dis.readByte() & 255) << 8) + (short)(dis.readByte() & 255));
            }
        } catch (Exception ex) {
        }
        return result;
    }
    
    private static String readUtfString(DataInputStream dis) {
        String result = null;
        try {
            result = dis.readUTF();
        } catch (Exception ex) {
        }
        return result;
    }
    
    private static short[] cachedWrap(short[] parts, int x) {
        int slot = findCacheSlot(-1, true);
        // Rewraps when the slot is empty or any key differs, so a change of bank or gap forces a
        // new layout.
        if (cacheEntries[slot] == null || cacheEntries[slot][1] != x || cacheEntries[slot][2] != Flags.glyphGap || cacheEntries[slot][3] != Flags.loadedBank) {
            cacheEntries[slot] = wrapText(parts, x);
            cacheEntries[slot][0] = 0;
        }
        return cacheEntries[slot];
    }
    
    private static short[] cachedWrapById(int targetIdx, int x) {
        int slot = findCacheSlot(targetIdx, true);
        if (cacheEntries[slot] == null || cacheEntries[slot][1] != x || cacheEntries[slot][2] != Flags.glyphGap || cacheEntries[slot][3] != Flags.loadedBank) {
            cacheEntries[slot] = wrapText(getText(targetIdx), x);
            cacheEntries[slot][0] = (short)targetIdx;
        }
        return cacheEntries[slot];
    }

  /*
   * Text, pack, sound and save handling for a MIDP canvas game, all kept in static state. Strings
   * are encoded as arrays of indices into charBuffer, with -2 (65534 unsigned) marking a newline.
   * wrapText turns such an array into a break table, which drawLines walks to draw the lines inside
   * a box. Text packs read from PACK resources fill textEntries; entries that hold a 65535 marker go
   * to compositeRows instead and are expanded on demand into compositeCache. Sounds run through
   * twelve Player slots chosen by prepareSound, and saves go through a record store whose record IDs
   * are the slot number plus one.
   */



	// Result layout: marker, max width, glyph gap, loaded bank, then (break index, line width) pairs.
	private static short[] wrapText(short[] line, int maxWidth) {
		int[] aint;
		(aint = new int[line.length * 2 + 4])[0] = -1;
		aint[1] = maxWidth;
		aint[2] = glyphGap;
		aint[3] = loadedBank;
		// count is the next free entry. From index 4 on, entries come in pairs: the last index of
		// a line, then that line's pixel width.
		int count = 4;
		int lineStart = 0;
		int lineWidth = 0;
		int breakIndex = 0;
		int breakWidth = 0;
		for (short index = 0; index < line.length; index++) {
			// A newline always ends the line here and moves the fallback break point to it.
			if ((line[index] & '\uffff') == 65534) {
				aint[count++] = index;
				aint[count++] = lineWidth;
				lineStart = index + 1;
				lineWidth = 0;
				breakIndex = index;
				breakWidth = 0;
			} else {
				// Glyph indices 0 and 2, and the last charBuffer index, count as break points; the
				// width before them is kept so that a line can end there.
				if (line[index] == 0 || line[index] == 2 || line[index] == charBuffer.length - 1) {
					breakIndex = index;
					breakWidth = lineWidth;
				}
				// Width grows by the glyph width from cellWidths plus glyphGap. The trailing gap
				// is allowed, so the limit is maxWidth + glyphGap. Example: with maxWidth 40 and
				// gap 1, a width of 42 wraps but 41 does not.
				if ((lineWidth += (line[index] & '\uffff') == 65534 ? charSpacing
						: cellWidths[line[index] & '\uffff'] + glyphGap) > maxWidth + glyphGap) {
					// If the line has no usable break point (none seen yet, or the last one is the
					// line just emitted), it is cut hard before the current character and its
					// width is measured again.
					if (breakIndex == 0 || count > 4 && breakIndex == aint[count - 2]) {
						breakIndex = index - 1;
						breakWidth = measureRange(line, lineStart, index - 1);
					}
					aint[count++] = breakIndex;
					aint[count++] = breakWidth;
					lineStart = breakIndex + 1;
					// The new line starts after the break and already holds the characters up to
					// index, so its width is remeasured.
					lineWidth = measureRange(line, lineStart, index);
				}
			}
		}
		// Whatever follows the last break becomes the final line; an input that ends in a newline
		// adds no extra line.
		if (line.length > 0 && lineStart != line.length) {
			aint[count++] = line.length - 1;
			aint[count++] = lineWidth;
		}
		short[] result = new short[count];
		for (int i = 0; i < count; i++) {
			result[i] = (short) aint[i];
		}
		return result;
	}

	/**
	 * Matches element 0 of each cacheEntries row against id. With refresh false, it returns the
	 * matching slot or -1. With refresh true, it falls back to the first empty slot; if all five
	 * are full, it evicts the slot at cacheCursor and returns that slot.
	 */
	private static int findCacheSlot(int id, boolean refresh) {
		int freeSlot = -1;
		for (int i = 0; i < 5; i++)
			if (cacheEntries[i] == null) {
				if (refresh && freeSlot < 0) {
					freeSlot = i;
				}
			} else if (cacheEntries[i][0] == id) {
				return i;
			}
		if (freeSlot >= 0)
			return freeSlot;
		if (refresh) {
			byte cursor = cacheCursor;
			evictCacheSlot(cacheCursor);
			return cursor;
		}
		return -1;
	}

	/**
	 * Out-of-range or already-empty slots are ignored, so a -1 from a failed lookup does nothing.
	 * The cursor advances only when the slot it points at is evicted, so forced evictions go
	 * round-robin.
	 */
	private static void evictCacheSlot(int slot) {
		if (slot < 0 || slot >= 5 || cacheEntries[slot] == null) {
			return;
		}
		if (cacheCursor == slot) {
			cacheCursor = (byte) ((cacheCursor + 1) % 5);
		}
		cacheEntries[slot] = null;
	}

	/**
	 * Allocates fresh tables (253 pack entries, 35 composite rows, 40 composite parts) and marks
	 * all seven pack slots free. It must run before loadPack or getText, which index these
	 * arrays.
	 */
	private static void resetCaches() {
		loadTextTable();
		textEntries = new short[253][];
		for (int i = 0; i < 7; i++)
			packSlots[i] = -1;
		compositeCache = new short[35][];
		compositeRows = new short[35][];
		compositeIds = new short[35];
		compositeCount = 0;
		for (int i = 0; i < 35; i++)
			compositeIds[i] = -1;
		compositeParts = new short[40][];
	}

	private static void loadPackList() {
		try {
			DataInputStream disa;
			byte de;
			byte ae = (disa = Flags.openResource("I")).readByte();
			packNames = new short[(de = disa.readByte()) + 1][];
			packIds = new int[ae];
			int i = 0;
			for (int j = 0; j < ae; j++) {
				packIds[j] = disa.readByte();
				if (packExists(packIds[j])) {
					packNames[packIds[j]] = Flags.encodeText(Flags.readUtfString(disa));
					i++;
				} else {
					Flags.readUtfString(disa);
				}
			}
			disa.close();
			packCount = i;
			availablePacks = new int[packCount];
			ae = (disa = Flags.openResource("I")).readByte();
			disa.readByte();
			i = 0;
			for (int j = 0; j < ae; j++) {
				packIds[j] = disa.readByte();
				Flags.readUtfString(disa);
				if (packExists(packIds[j])) {
					availablePacks[i] = j;
					i++;
				}
			}
			disa.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * compositeCount is reset before reloading, so loadPack refills compositeRows from row 0.
	 * Every occupied slot is then reloaded from the new pack, and the cache is emptied afterwards.
	 */
	private static void setPack(int set) {
		currentPack = (byte) set;
		compositeCount = 0;
		for (int i = 0; i < 35; i++)
			compositeIds[i] = -1;
		for (int i = 0; i < 7; i++) {
			if (packSlots[i] != -1) {
				loadPack(i);
			}
		}
		for (int i = 0; i < 5; i++)
			cacheEntries[i] = null;
		clearCompositeCaches();
	}

	/**
	 * Existence is tested by opening and closing PACK<i>; any exception counts as absent.
	 */
	private static boolean packExists(int i) {
		boolean flag = false;
		try {
			DataInputStream disa;
			if ((disa = Flags.openResource("PACK" + i)) != null) {
				flag = true;
				disa.close();
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Layout read here: a table of unsigned short offsets, one per slot. Each offset is counted
	 * from the end of its own table entry and leads to a base index, an entry count, and then that
	 * many short arrays.
	 */
	private static void loadPack(int slot) {
		if (packSlots[slot] == currentPack) {
			return;
		}
		try {
			DataInputStream disa;
			(disa = Flags.openResource("PACK" + currentPack)).skip(2 * slot);
			disa.skip(disa.readUnsignedShort());
			short baseIndex = 0;
			short textCount = 0;
			// If the header cannot be read, base and count stay 0 and no entries are read for the
			// slot.
			try {
				baseIndex = disa.readShort();
				textCount = disa.readShort();
			} catch (Exception e) {
			}
			// packSlots has three rows of seven: pack id at slot, base index at slot+7 and entry
			// count at slot+14. unloadPack reads them back.
			packSlots[slot + 7] = baseIndex;
			packSlots[slot + 14] = textCount;
			for (int j = 0; j < textCount; j++) {
				int k = baseIndex + j;
				textEntries[k] = Flags.readShortArray(disa);
				boolean flag = false;
				// An entry holding 65535 is a composite. It moves to compositeRows, reusing its
				// row if id k is already listed, and is removed from textEntries so that getText
				// expands it on demand.
				for (int i = 0; i < textEntries[k].length; i++) {
					if ((textEntries[k][i] & '\uffff') == 65535) {
						flag = true;
						break;
					}
				}
				if (flag) {
					int l = -1;
					for (int i = 0; i < compositeCount; i++) {
						if (compositeIds[i] == k) {
							l = i;
						}
					}
					if (l == -1) {
						compositeRows[compositeCount] = textEntries[k];
						compositeIds[compositeCount++] = (short) k;
					} else {
						compositeRows[l] = textEntries[k];
						compositeIds[l] = (short) k;
					}
					textEntries[k] = null;
				}
			}
			disa.close();
			System.gc();
			// The slot is marked loaded only after every read succeeds; after a failure it keeps
			// its previous id, so a later call tries again.
			packSlots[slot] = currentPack;
			if (!canPause) {
				canPause = true;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Uses the base and count stored by loadPack to drop each entry, its expanded copy and its
	 * cache slot, then marks the slot free.
	 */
	private static void unloadPack(int slot) {
		if (packSlots[slot] == -1) {
			return;
		}
		int i = packSlots[slot + 7];
		int l = packSlots[slot + 14];
		for (int j = 0; j < l; j++) {
			textEntries[i] = null;
			int k;
			if ((k = Flags.findCompositeIndex(i)) >= 0) {
				compositeCache[k] = null;
			}
			Flags.evictCacheSlot(Flags.findCacheSlot(i, false));
			i++;
		}
		packSlots[slot] = -1;
	}

	private static void unloadAllPacks() {
		for (int i = 0; i < 7; i++)
			unloadPack(i);
	}

	public static void drawText(Graphics g, short[] line, int xPos, int yPos, int anchor) {
		drawTextAligned(g, line, 0, line.length - 1, xPos, yPos, anchor);
	}

	private static void drawTextById(Graphics g, int id, int xPos, int yPos, int anchor) {
		short[] line = Flags.getText(id);
		Flags.drawTextAligned(g, line, 0, line.length - 1, xPos, yPos, anchor);
	}

	/**
	 * Graphics anchor bits: HCENTER (1) moves x left by half the measured width of the range, and
	 * RIGHT (8) by the whole width. That bit is then cleared and TOP (0x10) is forced, so
	 * drawSequenceRange receives a left edge.
	 */
	private static void drawTextAligned(Graphics g, short[] line, int startIndex, int endIndex, int xPos, int yPos,
			int anchor) {
		if ((anchor & 1) != 0) {
			xPos -= measureRange(line, startIndex, endIndex) >> 1;
			anchor &= -2;
		} else if ((anchor & 8) != 0) {
			xPos -= measureRange(line, startIndex, endIndex);
			anchor &= -9;
		}
		drawSequenceRange(g, line, xPos, yPos, startIndex, endIndex, anchor | 0x10);
	}

	private static boolean drawWrappedById(Graphics g, int id, int x, int y, int width, int height, int startLine,
			int flags) {
		return drawLines(g, Flags.getText(id), Flags.cachedWrapById(id, width), x, y, width, height, startLine,
				flags);
	}

	private static boolean drawWrapped(Graphics g, short[] line, int x, int y, int width, int height,
			int startLine, int flags) {
		return drawLines(g, line, wrapText(line, width), x, y, width, height, startLine, flags);
	}

	// Returns false when the box is full before the last line was drawn.
	private static boolean drawLines(Graphics g, short[] line, short[] lines, int x, int y, int width, int height,
			int startLine, int flags) {
		// The line count comes from the break table: four header entries, then one pair per line.
		int lineCount = (lines.length - 4) / 2;
		if (startLine >= lineCount) {
			return true;
		}
		int drawX = x;
		int lineHeight = fontHeight + pixelSpacing;
		int charIndex = 0;
		// Flag 2 centres the block vertically when it fits. Otherwise it shifts by half the space
		// left below the last whole line. Example: height 50, lineHeight 12, 5 lines gives spare
		// -5, so y moves by 50 % 12 / 2 = 1.
		if ((flags & 2) != 0) {
			int spare;
			if ((spare = (height - lineCount * lineHeight) / 2) > 0) {
				y += spare;
			} else {
				y += height % lineHeight / 2;
			}
		}
		// Flag 0x20 aligns the block to the bottom of the box when it fits.
		if ((flags & 0x20) != 0) {
			int spare;
			if ((spare = height - lineCount * lineHeight) > 0) {
				y += spare;
			} else if ((startLine = lineCount - height / lineHeight) < 0) {
				startLine = 0;
			}
		}
		boolean centered = false;
		boolean rightAligned = false;
		// Flag 1 centres each line in the box and flag 8 right-aligns it, using the widths stored
		// in the break table.
		if ((flags & 1) != 0) {
			drawX += width >> 1;
			centered = true;
		} else if ((flags & 8) != 0) {
			drawX += width;
			rightAligned = true;
		}
		// bottom is the last y at which a whole line still fits.
		int bottom = height + (y - lineHeight);
		if (startLine != 0) {
			// When drawing starts at a later line, the first character is one past the end index
			// of the previous line.
			charIndex = lines[2 * (startLine - 1) + 4] + 1;
		}
		for (int index = startLine; index < lineCount; index++) {
			int offset = 0;
			int pos = 2 * index + 4;
			if (centered) {
				offset = lines[pos + 1] / 2;
			}
			if (rightAligned) {
				offset = lines[pos + 1];
			}
			// 20 is TOP|LEFT, because x has already been adjusted to the line's left edge.
			drawSequenceRange(g, line, drawX - offset, y, charIndex, lines[pos], 20);
			// Returns false once the next line would not fit and lines remain, so a caller can
			// resume with a later startLine.
			if ((y += lineHeight) > bottom && index < lineCount - 1) {
				return false;
			}
			charIndex = lines[pos] + 1;
		}
		return true;
	}

	/**
	 * Plain entries come straight from textEntries. A composite is expanded once into
	 * compositeCache, and any cache slot for its id is evicted so that it gets rebuilt from the
	 * new expansion.
	 */
	private static short[] getText(int index) {
		if (textEntries[index] == null) {
			int l;
			if (compositeCache[l = Flags.findCompositeIndex(index)] == null) {
				compositeCache[l] = Flags.expandComposite(l);
				Flags.evictCacheSlot(Flags.findCacheSlot(compositeIds[l], false));
			}
			return compositeCache[l];
		}
		return textEntries[index];
	}

	/**
	 * Maps each character to its charBuffer index by linear search, and newline to -2. Returns
	 * null as soon as any character is not in charBuffer.
	 */
	public static short[] encodeText(String source) {
		int length = source.length();
		char[] aa = source.toCharArray();
		short[] ag = new short[length];
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = aa[i]) != '\n') {
				int k;
				for (k = 0; k < charBuffer.length; k++) {
					if (c == charBuffer[k]) {
						ag[i] = (short) (k & '\uffff');
						break;
					}
				}
				if (k == charBuffer.length) {
					return null;
				}
			} else {
				ag[i] = -2;
			}
		}
		return ag;
	}

	/**
	 * Reverses encodeText: 65534 (the -2 newline) becomes '\n', and every other value indexes
	 * charBuffer. A null input gives an empty string.
	 */
	private static String decodeText(short[] sa) {
		if (sa == null) {
			return "";
		}
		int length = sa.length;
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int k;
			if ((k = sa[i] & '\uffff') == 65534) {
				stringbuffer.append('\n');
			} else {
				stringbuffer.append(charBuffer[k]);
			}
		}
		return stringbuffer.toString();
	}

	private static int countLines(short[] line, int xMax) {
		return (cachedWrap(line, xMax).length - 4) / 2;
	}

	private static int countLinesById(int stringId, int width) {
		return (Flags.cachedWrapById(stringId, width).length - 4) / 2;
	}

	private static String getTextString(int stringId) {
		return decodeText(getText(stringId));
	}

	public static int measureText(String str) {
		return measureSequence(encodeText(str));
	}

	private static int measureTextById(int stringId) {
		return measureSequence(getText(stringId));
	}

	/**
	 * Expands composite id with part slot temporarily replaced by text refId, then restores the
	 * old part so the shared compositeParts array is unchanged. The result is not cached. Plain
	 * entries are returned as they are.
	 */
	private static short[] getTextWithPart(int id, int slot, int refId) {
		if (textEntries[id] != null) {
			return textEntries[id];
		}
		int index = Flags.findCompositeIndex(id);
		short[] saved = compositeParts[slot];
		compositeParts[slot] = getText(refId);
		short[] expanded = Flags.expandComposite(index);
		compositeParts[slot] = saved;
		return expanded;
	}

	private static short[] getTextWithString(int id, int slot, String text) {
		if (textEntries[id] != null) {
			return textEntries[id];
		}
		int index = Flags.findCompositeIndex(id);
		short[] saved = compositeParts[slot];
		compositeParts[slot] = encodeText(text);
		short[] expanded = Flags.expandComposite(index);
		compositeParts[slot] = saved;
		return expanded;
	}

	private static RecordStore getSaveStore() {
		return openRecordStore("SplatterHouseRMS");
	}

	/**
	 * Opens the store without creating it if listRecordStores names it, and creates it otherwise;
	 * a listing failure also falls back to creating it. A next record ID of 1 means no record was
	 * ever added, so initRecords seeds the store. All exceptions are swallowed, so the result can
	 * be null.
	 */
	private static RecordStore openRecordStore(String store) {
		RecordStore recordstore = null;
		String[] s = null;
		try {
			s = RecordStore.listRecordStores();
		} catch (Exception exception2) {
			;
		}
		if (s != null) {
			try {
				int i;
				for (i = 0; i < s.length; i++) {
					if (s[i].compareTo(store) == 0) {
						recordstore = RecordStore.openRecordStore(store, false);
						break;
					}
				}
				if (i == s.length) {
					recordstore = RecordStore.openRecordStore(store, true);
				}
			} catch (Exception exception1) {
				;
			}
		}
		if (recordstore == null) {
			try {
				recordstore = RecordStore.openRecordStore(store, true);
			} catch (Exception exception) {
				;
			}
		}
		try {
			if (recordstore.getNextRecordID() == 1) {
				initRecords(recordstore);
			}
		} catch (Exception exception2) {
			;
		}
		return recordstore;
	}

	/**
	 * saveErrorState 1 is set by a failed writeRecord and moves on to 2. In mode 2, the two key tests
	 * choose between exiting and clearing the mode.
	 */
	private static void checkSaveState() {
		if (saveErrorState == 1) {
			saveErrorState = 2;
		}
		if (saveErrorState == 2) {
			if (isKeyPressed(532480L, 532480L)) {
				exitApp();
			} else if (isKeyPressed(20512L, 20512L)) {
				saveErrorState = 0;
			}
		}
	}

	/**
	 * Adds four empty records so that IDs 1 to 4 exist. readRecord and writeRecord use slot + 1 as
	 * the ID, so slots 0 to 3 are valid.
	 */
	private static void initRecords(RecordStore recordstore) {
		try {
			for (int i = 0; i < 4; i++) {
				recordstore.addRecord(new byte[0], 0, 0);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Returns null after any failed save, when getRecord gives null for an empty record, or when
	 * reading fails.
	 */
	private static ByteArrayInputStream readRecord(int slot) {
		slot++;
		ByteArrayInputStream bytearrayinputstream = null;
		if (saveFailed) {
			return null;
		}
		RecordStore recordstore = getSaveStore();
		try {
			byte[] abyte0;
			if ((abyte0 = recordstore.getRecord(slot)) != null) {
				bytearrayinputstream = new ByteArrayInputStream(abyte0);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			;
		}
		return bytearrayinputstream;
	}

	/**
	 * Any failure sets saveFailed, which then blocks all later reads and writes, and sets
	 * saveErrorState to 1 for checkSaveState. Success sets saveErrorState to 0.
	 */
	private static boolean writeRecord(int slot, ByteArrayOutputStream stream) {
		if (saveFailed) {
			return false;
		}
		boolean flag = false;
		slot++;
		try {
			byte[] abyte0 = stream.toByteArray();
			RecordStore recordstore;
			(recordstore = getSaveStore()).setRecord(slot, abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
			flag = true;
		} catch (Exception exception) {
			;
		}
		saveFailed |= !flag;
		saveErrorState = flag ? (byte) 0 : (byte) 1;
		return flag;
	}

	/**
	 * Allows at most one active sound per group. The counts, with this sound added, must also have
	 * their bit set in soundMixMask.
	 */
	private static boolean canPlayType(int soundType) {
		if (activeCounts[soundType] >= 1) {
			return false;
		}
		activeCounts[soundType]++;
		boolean flag = testSoundBit(activeCounts[0], activeCounts[1]);
		activeCounts[soundType]--;
		return flag;
	}

	/**
	 * The bit index is i + 4j. Example: 51 (binary 110011, set by startSoundThread) has bits 0, 1,
	 * 4 and 5 set, so counts (0,0), (1,0), (0,1) and (1,1) all pass.
	 */
	private static boolean testSoundBit(int i, int j) {
		if (((soundMixMask >> i + (j << 2)) & 1) != 0) {
			return true;
		}
		return false;
	}

	private static void releasePlayer(int slot) {
		channelSoundIds[slot] = -1;
		channelTypes[slot] = -1;
		closePlayer(slot);
		playerLoops[slot] = 0;
		if (slot == musicChannel) {
			musicChannel = -1;
		}
	}

	/**
	 * Clears both the player and its stream reference; if close throws, the fields are left as
	 * they were.
	 */
	private static void closePlayer(int slot) {
		try {
			if (players[slot] != null) {
				players[slot].close();
				players[slot] = null;
				playerStreams[slot] = null;
			}
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * channelTypes holds the media type index, not a level. Type 0 gets musicVolume and any
	 * other type gets sfxVolume.
	 */
	private static void startPlayer(int slot) {
		try {
			VolumeControl volumecontrol;
			if ((volumecontrol = (VolumeControl) players[slot]
					.getControl("VolumeControl")) != null) {
				if (channelTypes[slot] == 0) {
					volumecontrol.setLevel(musicVolume);
				} else {
					volumecontrol.setLevel(sfxVolume);
				}
			}
			players[slot].start();
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * The low nine bits of the id name resource a<n>, and bits 13 and 14 pick the entry in
	 * mediaTypes. Example: id 0x2005 opens a5 with type 1. On failure the id becomes -1, which
	 * prepareSound checks.
	 */
	private static void createPlayer(int slot) {
		try {
			playerStreams[slot] = Flags
					.openResource("a" + String.valueOf(channelSoundIds[slot] & 511));
			channelTypes[slot] = channelSoundIds[slot] >> 13 & 3;
			players[slot] = Manager.createPlayer(playerStreams[slot], mediaTypes[channelTypes[slot]]);
			players[slot].prefetch();
		} catch (Throwable throwable) {
			// The stream and the player opened for the failed sound are closed again.
			try {
				playerStreams[slot].close();
			} catch (Throwable t) {
			}
			closePlayer(slot);
			channelSoundIds[slot] = -1;
			return;
		}
	}

	/**
	 * Stops, rewinds and prefetches before starting, so a sound that is already playing restarts
	 * from the beginning with its volume reapplied.
	 */
	private static void restartPlayer(int slot) {
		try {
			players[slot].stop();
			players[slot].setMediaTime(0L);
			players[slot].prefetch();
			startPlayer(slot);
		} catch (Throwable throwable) {
			return;
		}
	}

	private static void rewindPlayer(int slot) {
		try {
			players[slot].setMediaTime(0L);
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * Also cancels a queued play of the same id.
	 */
	private static void stopPlayerSlot(int slot) {
		try {
			players[slot].stop();
		} catch (Throwable throwable) {
		}
		playerLoops[slot] = 0;
		if (pendingPlayId == channelSoundIds[slot]) {
			pendingPlayId = -1;
		}
	}

	/**
	 * Counts STARTED (400) players per media type into activeCounts, and clears the id of empty
	 * slots.
	 */
	private static void countActivePlayers() {
		for (int i = 0; i < 2; i++)
			activeCounts[i] = 0;
		for (int i = 0; i < 12; i++) {
			if (players[i] != null) {
				if (players[i].getState() == 400) {
					activeCounts[channelTypes[i]]++;
				}
			} else {
				channelSoundIds[i] = -1;
			}
		}
	}

	/**
	 * Sets soundLoopHeld and blocks the caller with 1 ms sleeps until soundLoopIdle is true. soundLoopHeld
	 * stays set until releaseWorker.
	 */
	private static void waitForWorker() {
		soundLoopHeld = true;
		while (!soundLoopIdle)
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
				;
			}
	}

	private static void releaseWorker() {
		soundLoopHeld = false;
	}

	/**
	 * Clears all twelve slot ids, sets soundMixMask to 51, and starts an ExitTask on a new thread
	 * kept in soundThread.
	 */
	private static void startSoundThread() {
		soundStarted = true;
		soundMixMask = 51;
		for (int i = 0; i < 12; i++)
			channelSoundIds[i] = -1;
		soundTask = new ExitTask(instance);
		soundThread = new Thread(soundTask);
		soundThread.start();
	}

	/**
	 * A stopped slot that already holds id is returned unchanged. Otherwise the first empty slot
	 * is used, or else the last stopped slot other than musicChannel, which is released first.
	 * Returns -1 while soundsSuspended or if createPlayer fails, and 0 for types 2 and 3. playInProgress
	 * stays true while the call runs.
	 */
	private static int prepareSound(int id) {
		playInProgress = true;
		waitForResume();
		if (soundsSuspended) {
			playInProgress = false;
			return -1;
		}
		if ((id >> 13 & 3) >= 2) {
			playInProgress = false;
			return 0;
		}
		int free = -1;
		int free2 = -1;
		int i;
		for (i = 0; i < 12; i++) {
			if (players[i] == null) {
				if (free >= 0) {
					continue;
				}
				free = i;
			} else if (players[i].getState() != 400 && i != musicChannel) {
				free2 = i;
				if (channelSoundIds[i] == id) {
					break;
				}
			}
		}
		if (i < 12) {
			playInProgress = false;
			return i;
		}
		int j;
		if (free >= 0) {
			j = free;
		} else {
			j = free2;
			releasePlayer(free2);
		}
		channelSoundIds[j] = id;
		createPlayer(j);
		if (channelSoundIds[j] < 0) {
			j = -1;
		}
		playInProgress = false;
		return j;
	}

	/**
	 * While soundsSuspended, only ids with bit 0x8000 are kept, in pendingPlayId and pendingLoops; all
	 * others are dropped. Otherwise it waits until playRequestId is negative and then posts id and
	 * arg.
	 */
	public static void requestPlay(int id, int arg) {
		waitForResume();
		if (soundsSuspended) {
			if ((id & 0x8000) != 0) {
				pendingPlayId = id;
				pendingLoops = arg;
			}
			return;
		}
		while (playRequestId >= 0)
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
				;
			}
		playRequestId = id;
		playRequestLoops = arg;
	}

  /*
   * Runs the game's canvas: a frame loop on its own thread, key handling that turns device key codes
   * into button bit masks, a pool of twelve media players for music and effects, blocking resource
   * loads, and replies from the leaderboard server. All state is static and shared across threads.
   * The game thread, the pause paths and hideNotify coordinate through the bits of runState.
   * soundLoop runs on a separate thread and picks up requests posted in stopRequestId, playRequestId and
   * finishedPlayer. The constructor must run before anything else, because the player listener, the
   * repaint helpers and the TickThread all use instance.
   */


    private static void startSound(int soundId, int loopCount)
    {
        // While sounds are suspended, effects are dropped and a music request is only stored, so
        // that resumeSuspended can play it later.
        if (soundsSuspended)
        {
            if ((soundId & 0x8000) != 0)
            {
                pendingPlayId = soundId;
                pendingLoops = loopCount;
            }
            return;
        }
        // Bits 13 and 14 hold the sound type. Types 2 and 3 are never played here.
        if ((soundId >> 13 & 3) >= 2)
        {
            return;
        }
        countActivePlayers();
        int music = (soundId & 0x8000) != 0 ? 1 : 0;
        // Music, marked by bit 0x8000, depends on musicOn. Effects depend on sfxOn.
        if (music != 0 && !musicOn || music == 0 && !sfxOn)
        {
            return;
        }
        if (music != 0 && musicChannel >= 0)
        {
            // State 400 is Player.STARTED. Music that is playing and whose priority is equal or
            // higher is kept. For example, a current priority of 5 against a requested 3 drops the
            // request.
            if (players[musicChannel] != null && players[musicChannel].getState() == 400 && comparePriority(channelSoundIds[musicChannel], soundId))
            {
                return;
            }
            releasePlayer(musicChannel);
            musicChannel = -1;
            countActivePlayers();
        }

        int k;
        // Linear search for a slot that already holds this id. When k reaches 12, no slot holds
        // it.
        for (k = 0; k < 12 && channelSoundIds[k] != soundId; k++)
        {
            ;
        }
        // A slot already playing this id is restarted instead of loading a second copy. A slot
        // that holds the id but is not started falls through to a new allocation.
        if (k != 12 && players[k].getState() == 400)
        {
            restartPlayer(k);
            return;
        }
        int type = soundId >> 13 & 3;
        // When no slot of this type can be used, the request is dropped. Both inner branches
        // return.
        if (!canPlayType(type))
        {
            if (musicChannel >= 0)
            {
                int ai[] = new int[2];
                ai[type]++;
                ai[channelTypes[musicChannel]]++;
                if (!testSoundBit(ai[0], ai[1]))
                {
                    return;
                }
            }
            return;
        }
        // prepareSound returns the slot it used, or a negative value on failure.
        int l = prepareSound(soundId);
        if (l < 0)
        {
            return;
        }
        if (music != 0)
        {
            musicChannel = (byte) l;
        }
        // A loop count of 1 means a single play. Any other count is stored and the listener is
        // attached. For example, a count of 3 goes to 2 and then 1 with a restart after each end,
        // and stops at 0 after three plays. A count of -1 never reaches 0 when counted down.
        if (loopCount != 1)
        {
            playerLoops[l] = loopCount;
            players[l].addPlayerListener(instance);
        }
        try
        {
            // Any exception from seeking is swallowed so that the start still happens.
            players[l].setMediaTime(0L);
        }
        catch (Throwable throwable) { }
        startPlayer(l);
    }

    private static void waitForResume()
    {
        // isResuming is set only while resumeSuspended restores the players, so callers wait here
        // until that restore is finished.
        while (isResuming)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception exception) { }
        }
    }

    private static void handlePlayerEvent(Player player, String event)
    {
        // Finds the slot by reference. If the player is not in the pool, the index reaches 12, the
        // array access throws, and the catch turns this into a silent return.
        if (event == "endOfMedia")
        {
            try
            {
                int i;
                for (i = 0; i < 12 && players[i] != player; i++) { }
                // The restart is not done inside the listener callback. It is handed to soundLoop
                // through finishedPlayer, and only while loops remain after the countdown.
                if (playerLoops[i] != 0)
                {
                    playerLoops[i]--;
                    if (playerLoops[i] != 0)
                    {
                        finishedPlayer = i;
                    }
                }
                return;
            }
            catch (Throwable throwable)
            {
                return;
            }
        }
    }

    private static void resumeSuspended()
    {
        // Has an effect only after suspendSounds. isResuming makes stopSounds and suspendSounds
        // wait until every occupied slot has been restored.
        if (soundsSuspended)
        {
            isResuming = true;
            soundsSuspended = false;
            for (int i = 0; i < 12; i++)
            {
                if (channelSoundIds[i] >= 0)
                {
                    createPlayer(i);
                }
            }
            // The saved music is started again only if it was looping when suspended, and it gets
            // back the loop count saved at that time.
            if (suspendedMusicId >= 0 && suspendedLoops != 0)
            {
                startPlayer(musicChannel);
                playerLoops[musicChannel] = suspendedLoops;
                players[musicChannel].addPlayerListener(instance);
            }
            isResuming = false;
            // The deferred music request is replayed only after soundsSuspended is cleared, so it is not
            // deferred a second time.
            if (pendingPlayId >= 0)
            {
                requestPlay(pendingPlayId, pendingLoops);
                pendingPlayId = -1;
            }
        }
    }

    private static void stopAllSounds()
    {
        stopSounds(true);
    }

    /**
     * With all false, the slot of the current music is kept. The call does nothing while sounds
     * are suspended, and any deferred music request is dropped in every case.
     */
    private static void stopSounds(boolean all)
    {
        pendingPlayId = -1;
        waitForResume();
        if (soundsSuspended)
        {
            return;
        }
        waitForWorker();
        for (int i = 0; i < 12; i++)
        {
            if ((i != musicChannel || all) && players[i] != null)
            {
                releasePlayer(i);
            }
        }
        if (all)
        {
            musicChannel = -1;
            suspendedMusicId = -1;
        }
        releaseWorker();
        System.gc();
    }

    private static void suspendSounds()
    {
        // Busy-waits in 1 ms steps until no sound change is in progress and no resume is running,
        // so the snapshot below is consistent.
        while (playInProgress)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception exception) { }
        }
        waitForResume();
        if (!soundsSuspended)
        {
            soundsSuspended = true;
            if (musicChannel >= 0)
            {
                // One fewer loop is saved than remains, but only when the count is positive. For
                // example, 3 left saves 2, while -1 stays -1.
                suspendedLoops = playerLoops[musicChannel];
                if (suspendedLoops > 0)
                {
                    suspendedLoops--;
                }
                suspendedMusicId = channelSoundIds[musicChannel];
            }
            for (int i = 0; i < 12; i++)
            {
                closePlayer(i);
            }
        }
    }

    /**
     * Posts a stop request to soundLoop and blocks until any earlier request has been taken. A
     * deferred play of the same id is cancelled. While sounds are suspended, only the saved music
     * id can be stopped.
     */
    public static void requestStop(int soundId)
    {
        if (pendingPlayId == soundId)
        {
            pendingPlayId = -1;
        }
        if (soundsSuspended && soundId != suspendedMusicId)
        {
            return;
        }
        if (stopRequestId == soundId)
        {
            return;
        }
        while (stopRequestId >= 0)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception exception) { }
        }
        stopRequestId = soundId;
    }

    private static void stopPlayerById(int soundId)
    {
        for (int i = 0; i < 12; i++)
        {
            if (channelSoundIds[i] == soundId)
            {
                // A matching slot that is not started gets its loop count cleared, so later
                // end-of-media events do not schedule another play.
                if (players[i].getState() == 400)
                {
                    stopPlayerSlot(i);
                }
                else
                {
                    playerLoops[i] = 0;
                }
            }
        }
    }

    private static void stopAllPlayers()
    {
        // Does nothing while sounds are suspended. Otherwise every occupied slot is stopped or has
        // its loops cleared, and the music tracking is reset.
        if (!soundsSuspended)
        {
            waitForWorker();
            for (int i = 0; i < 12; i++)
            {
                if (channelSoundIds[i] >= 0)
                {
                    if (players[i].getState() == 400)
                    {
                        stopPlayerSlot(i);
                    }
                    else
                    {
                        playerLoops[i] = 0;
                    }
                }
            }
            musicChannel = -1;
            suspendedMusicId = -1;
            releaseWorker();
        }
    }

    /** -1: any sound, -3: only music, other negatives: any sound. */
    public static boolean isSoundPlaying(int soundId)
    {
        for (int i = 0; i < 12; i++)
        {
            // Only players in the started state count. A loaded but stopped player never matches.
            if (players[i] != null && players[i].getState() == 400)
            {
                if (soundId >= 0)
                {
                    if (soundId == channelSoundIds[i])
                    {
                        return true;
                    }
                }
                else
                {
                    if (soundId == -1)
                    {
                        return true;
                    }
                    if (soundId != -3)
                    {
                        return true;
                    }
                    if ((channelSoundIds[i] & 0x8000) != 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each pass handles one stop request first, then one loop restart, then one new play. It then
     * sleeps at least 20 ms, and keeps sleeping while soundLoopHeld is set. soundLoopIdle is true only
     * during that idle wait. The loop ends when soundLoopRunning is cleared.
     */
    public static void soundLoop()
    {
        soundLoopRunning = true;
        do
        {
            if (stopRequestId >= 0)
            {
                stopPlayerById(stopRequestId);
                // A stop for the id that is waiting to be played also cancels that play.
                if (stopRequestId == playRequestId)
                {
                    playRequestId = -1;
                }
                stopRequestId = -1;
            }
            if (finishedPlayer != -1)
            {
                replayPlayer(finishedPlayer);
                finishedPlayer = -1;
            }
            if (playRequestId >= 0)
            {
                // The request is copied and cleared before playing, so a request posted during
                // startSound is kept for the next pass.
                int i = playRequestId;
                playRequestId = -1;
                startSound(i, playRequestLoops);
            }
            soundLoopIdle = true;
            do
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception exception) { }
            } while (soundLoopHeld);
            soundLoopIdle = false;
        } while (soundLoopRunning);
    }

    private static void replayPlayer(int index)
    {
        // The slot is rewound and then started from media time zero. A failed seek does not stop
        // the start.
        rewindPlayer(index);
        try
        {
            players[index].setMediaTime(0L);
        }
        catch (Throwable ignored) { }
        startPlayer(index);
    }

    private static void setFlagsAndReset(boolean music, boolean effects, boolean stopAll)
    {
        // The players are stopped before the flags change, so nothing started under the old
        // settings keeps playing.
        if (stopAll)
        {
            stopAllPlayers();
        }
        musicOn = music;
        sfxOn = effects;
    }

    private static void setSoundFlags(boolean music, boolean effects)
    {
        setFlagsAndReset(music, effects, true);
    }

    private static boolean comparePriority(int current, int requested)
    {
        // Priorities are looked up by the low nine bits of each id. A tie favours the current
        // sound.
        if (soundPriorities[current & 0x1ff] >= soundPriorities[requested & 0x1ff])
        {
            return true;
        }
        return false;
    }

    public static boolean loadResource(String s)
    {
        return loadResourceWithData(s, null);
    }

    /**
     * Blocks the calling thread until the loader reaches state 6 (success) or 5 (failure), with a
     * 10 second timeout. Every 50 ms it passes the measured time step to tickTimeout and draws the
     * loading screen itself.
     */
    public static boolean loadResourceWithData(String s, byte abyte0[])
    {
        loader.start(s, abyte0);
        HttpLoader.setTimeout(10000L);
        while (loader.state != 6 && loader.state != 5)
        {
            long l = updateFrameTime();
            loader.tickTimeout(l);
            // The given key mask cancels the load and returns false. Presses since the last pass
            // are checked, then input is cleared, so keys pressed during loading do not reach the
            // game.
            keysPressed = keysPressedBuffer;
            if (isKeyPressed(9217L, 9217L))
            {
                loader.abort();
                return false;
            }
            resetInputState();
            nextConnectRetry();
            repaintCanvas();
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception exception) { }
        }
        if (loader.state == 6)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static byte[] readDataBytes()
    {
        return HttpLoader.takeResult();
    }

    private static void ensureLoader()
    {
        // A loader is created lazily and at most once, until closeLoader cancels it and drops it.
        if (loader == null)
        {
            loader = new HttpLoader();
        }
    }

    private static void closeLoader()
    {
        if (loader != null)
        {
            loader.stopWorker();
            loader = null;
        }
    }

    /** Bit mask of the buttons mapped to the key code. */
    private static long buttonsForKey(int keyCode)
    {
        long l = 0L;
        for (int i = 0; i < keyCodeMap.length; i++)
        {
            for (int j = 0; j < keyCodeMap[i].length; j++)
            {
                // Every row that lists the key code adds its bit. An unmapped code gives 0, which
                // callers treat as a key to ignore.
                if (keyCodeMap[i][j] == keyCode)
                {
                    l |= 1L << i;
                }
            }
        }
        return l;
    }

    private static void releaseKey(int i)
    {
        long l = buttonsForKey(i);
        if (l == 0L)
        {
            return;
        }
        // A released button leaves the held mask and is recorded in keysReleased, which run clears
        // every frame.
        keysHeld &= ~l;
        keysReleased |= l;
    }

    public final void keyPressed(int i)
    {
        press(i);
    }

    private static void press(int i)
    {
        // Key code 0 and unmapped codes are ignored.
        if (i == 0)
        {
            return;
        }
        long l = buttonsForKey(i);
        if (l == 0L)
        {
            return;
        }
        // While paused, only the keys in the selected resume mask have an effect, and that effect
        // is to resume. All other presses are discarded rather than buffered.
        if ((runState & 2) == 2)
        {
            if ((l & selectKeyMask(540672L, 540672L)) != 0L)
            {
                resumeGame();
                return;
            }
            return;
        }
        keysHeld |= l;
        keysPressedBuffer |= l;
    }

    public final void keyReleased(int i)
    {
        releaseKey(i);
    }

    /** Marks a button as double-pressed when pressed again within 15 frames. */
    private static void updateButtonTimers()
    {
        for (int i = 0; i < buttonCount; i++)
        {
            // frameCounter is the frame counter that run increments. For example, a press at frame
            // 100 stores 100. A press at frame 110 gives a gap of 10, which is below 15, so it is
            // flagged as double and the stored time becomes 0. A press at frame 112 is then a
            // single press again.
            if ((keysPressed & 1L << i) != 0L)
            {
                if (frameCounter - buttonTimes[i] < 15L)
                {
                    keysDoubled |= 1L << i;
                    buttonTimes[i] = 0L;
                }
                else
                {
                    buttonTimes[i] = frameCounter;
                }
            }
        }
    }

    private static void initButtons()
    {
        buttonCount = keyCodeMap.length;
        buttonTimes = new long[buttonCount];
    }

    private static void updateInputFrame()
    {
        // A new press, or a gap of more than 300 ms since the last one, copies the held buttons
        // into keysRepeated. This produces auto-repeat for keys that are held down.
        if (keysPressedBuffer != 0L || System.currentTimeMillis() - lastInputTime > 300L)
        {
            keysRepeated |= keysHeld;
            lastInputTime = System.currentTimeMillis();
        }
        if (inputHoldFrames > 0)
        {
            inputHoldFrames--;
            keysHeld = 0L;
            keysPressedBuffer = 0L;
            keysReleased = 0L;
            if (inputHoldFrames == 0)
            {
                resetInputState();
            }
        }
    }

    private static void clearInputFrame()
    {
        keysPressed = 0L;
        keysRepeated = 0L;
        keysDoubled = 0L;
        long l = autoReleaseMask;
        // Walks the low 32 bits of autoReleaseMask. Every key code of each set button is released, which
        // requires keyCodeMap to have a row for each set bit.
        for (int i = 0; i < 32; i++)
        {
            if ((l & 1L) != 0L)
            {
                for (int j = 0; j < keyCodeMap[i].length; j++)
                {
                    releaseKey(keyCodeMap[i][j]);
                }
            }
            l >>= 1;
        }
    }

    private static void setInputMode(int i)
    {
        // Mode 1, chosen when the screen is landscape, makes the key queries below use their
        // second mask.
        inputMode = i;
    }

    private static void resetInputState()
    {
        keysPressedBuffer = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        keysHeld = 0L;
        keysRepeated = 0L;
        lastInputTime = System.currentTimeMillis();
    }

    public static boolean isKeyPressed(long portraitMask, long landscapeMask)
    {
        // The first mask applies in portrait mode (inputMode 0) and the second in landscape mode
        // (inputMode 1). isKeyHeld, isKeyRepeated and selectKeyMask follow the same rule.
        if (inputMode == 1)
        {
            if ((keysPressed & landscapeMask) != 0L)
            {
                return true;
            }
            return false;
        }
        if ((keysPressed & portraitMask) != 0L)
        {
            return true;
        }
        return false;
    }

    public static boolean isKeyHeld(long portraitMask, long landscapeMask)
    {
        if (inputMode == 1)
        {
            if ((keysHeld & landscapeMask) != 0L)
            {
                return true;
            }
            return false;
        }
        if ((keysHeld & portraitMask) != 0L)
        {
            return true;
        }
        return false;
    }

    private static boolean isKeyRepeated(long portraitMask, long landscapeMask)
    {
        if (inputMode == 1)
        {
            if ((keysRepeated & landscapeMask) != 0L)
            {
                return true;
            }
            return false;
        }
        if ((keysRepeated & portraitMask) != 0L)
        {
            return true;
        }
        return false;
    }

    private static long selectKeyMask(long portraitMask, long landscapeMask)
    {
        if (inputMode == 1)
        {
            return landscapeMask;
        } else
        {
            return portraitMask;
        }
    }

    public Flags()
    {
    }

    /**
     * instance must be set before startTickThread, because the TickThread is given it. applySize sets
     * the input mode and resets input before the buttons are sized. Bit 4 then makes the game
     * pausable.
     */
    public Flags(Splatterhouse midlet, Display display)
    {
        Flags.midlet = midlet;
        instance = this;
        loadConfig();
        random   = new Random();
        setFullScreenMode(true);
        screenWidth  = getWidth();
        screenHeight = getHeight();
        applySize(screenWidth, screenHeight);
        initButtons();
        startTickThread();
        updateFrameTime();
        runState |= 4;
    }

    private static long updateFrameTime()
    {
        // Returns the milliseconds since the previous call. It shares lastFrameStart with run, so
        // calling it restarts the measured frame gap.
        frameStart = System.currentTimeMillis();
        long l = frameStart - lastFrameStart;
        lastFrameStart = frameStart;
        return l;
    }

    private static void repaintCanvas()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void exitApp()
    {
        // The game is stopped before the MIDlet is destroyed. Any exception is ignored.
        try
        {
            stopGame();
            midlet.notifyDestroyed();
        }
        catch (Exception exception) { }
    }

    private static DataInputStream openResource(String s)
            throws Exception
    {
        // The leading slash makes the path absolute within the JAR. A missing resource becomes an
        // IOException that names the path.
        String s1 = new StringBuffer().append("/").append(s).toString();
        InputStream stream = Class.forName("Splatterhouse").getResourceAsStream(s1);
        if (stream == null)
        {
            throw new IOException(new StringBuffer().append("File not found: ").append(s1).toString());
        }
        return new DataInputStream(stream);
    }

    public final void paint(Graphics graphics)
    {
        // Nothing is drawn once a URL has been opened. Otherwise drawing follows this order: the
        // custom screen, nothing in input phase 1, the save error screen, the pause screen, then the
        // scene.
        synchronized (graphics)
        {
            if (isUrlOpened())
                return;
            if (customScreen)
            {
                drawSplash(graphics);
            }
            else if (inputPhase != 1)
            {
                if (saveErrorState != 0)
                    drawSaveError(graphics);
                else if ((runState & 2) == 2)
                    drawPauseScreen(graphics);
                else
                    paintScene(graphics);
            }
        }
    }

    public final void run()
    {
        while ((runState & 1) == 1)
        {
            // frameCounter serves as the frame counter used for double-press timing.
            frameCounter++;
            try
            {
                if (isUrlOpened())
                {
                    exitApp();
                    return;
                }
                // While paused, the loop only repaints every 100 ms and does not update the game.
                if ((runState & 2) == 2)
                {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            }
            catch (Exception exception) { }
            frameStart = System.currentTimeMillis();
            if (lastFrameStart == 0L)
                lastFrameStart = frameStart;
            long l = frameStart - lastFrameStart;
            // When pauseGap is positive, a frame gap longer than that many milliseconds pauses
            // a pausable game.
            if (pauseGap > 0 && (runState & 4) == 4 && l > pauseGap)
            {
                pauseGame();
            }
            // Cap the frame rate at one frame per 65 ms
            if (capFrameRate && l < 65L)
            {
                try
                {
                    Thread.sleep(65L - l);
                }
                catch (Exception exception1) { }
                long l2;
                // After the sleep, frameStart moves to the current time unless the clock jumped a
                // second or more. For example, a gap of 20 ms sleeps 45 ms and gives a step of
                // about 65 ms.
                if ((l2 = System.currentTimeMillis()) - frameStart < 1000L)
                    frameStart = l2;
                l = frameStart - lastFrameStart;
            }
            // The step is capped at 4000 ms, so a long stall does not produce one huge update.
            if (l > 4000L)
                l = 4000L;
            updateInputFrame();
            lastFrameStart = frameStart;
            // Presses buffered since the last frame become this frame's presses. The buffer is
            // cleared so that key events during the update count for the next frame.
            keysPressed  = keysPressedBuffer;
            keysPressedBuffer = 0L;
            updateButtonTimers();
            keysReleased = 0L;
            if (saveErrorState != 0)
                checkSaveState();
            else if ((runState & 2) != 2)
            {
                runFrame(l);
            }
            clearInputFrame();
            // When a pause has been requested, the loop waits in 1 ms steps for the paused bit
            // before entering the pause state.
            if ((runState & 8) == 8)
            {
                while ((runState & 2) != 2)
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (Exception exception2) { }
                }
                refreshTimer();
            }
            openPendingUrl();
            // A repaint happens only if stopGame has not cleared the running bit during this
            // frame.
            if ((runState & 1) == 1)
            {
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void hideNotify()
    {
        // When pauseGap is positive, hidden periods are caught by the frame-gap check in run
        // instead.
        if (pauseGap <= 0)
            pauseGame();
    }

    public static void pauseGame()
    {
        // Input is reset even when pausing is refused. A pause needs the pausable bit and
        // canPause, and happens only from the running, unpaused state with no request pending.
        resetInputState();
        if ((runState & 4) != 4 || !canPause)
            return;
        if ((runState & 1) == 1 && (runState & 2) != 2 && (runState & 8) != 8)
        {
            runState |= 2;
            suspendSounds();
            refreshTimer();
        }
    }

    private static void resumeGame()
    {
        // Sounds are restored and the optional music request is queued before leaving the pause
        // state. runState is reset to running and pausable, which clears the pause and request
        // bits.
        if ((runState & 2) == 2)
        {
            resetInputState();
            System.gc();
            resumeSuspended();
            System.gc();
            if (autoNavigate)
            {
                if (musicOption && gameState == 4 && pageStack[pageDepth] != 15)
                    requestPlay(32768, -1);
                autoNavigate = false;
            }
            resetTimer();
            runState = 1;
            runState |= 4;
            // Restarting the frame clock means the time spent paused is not measured as a frame
            // gap, which could otherwise trigger another pause.
            updateFrameTime();
        }
    }

    public static void stopGame()
    {
        if ((runState & 1) == 1)
        {
            // Sounds are stopped only when soundStarted is set. Resources are released, and runState
            // becomes 0, which ends the run loop.
            if (soundStarted)
                stopAllSounds();
            saveAll();
            runState = 0;
        }
    }

    private static void startTickThread()
    {
        new Thread(new TickThread(instance)).start();
    }

    public static void requestRepaint()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void applySize(int i, int j)
    {
        // The logical screen is always 320x240 in landscape or 240x320 otherwise, whatever the
        // device size. A square screen counts as portrait. For example, 360x640 gives 240x320 and
        // input mode 0.
        int k, l;
        if (i > j)
        {
            k = 320;
            l = 240;
        } else
        {
            k = 240;
            l = 320;
        }

        customScreen = false;
        screenWidth  = k;
        screenHeight = l;
        setInputMode(screenWidth - screenHeight >= 0 ? 1 : 0);
        resetInputState();
        refreshLayout();
    }

    public final void sizeChanged(int i, int j)
    {
        applySize(i, j);
    }

    public final void bindLeaderboardCanvas()
    {
        // Registers this canvas as the listener that receives the store's replies through
        // handleResponse.
        apiClient.listener = this;
    }

    /** Parses a number that may be written in exponent form, such as "1.5e+3". */
    private static int parseNumber(String s)
    {
        // 101 and 46 are the characters 'e' and '.'. Without an 'e', the string is parsed as a
        // plain integer.
        int i = s.indexOf(101);
        String s1;
        if (i == -1)
            s1 = s;
        else
        {
            int j = s.indexOf(46);
            String s2;
            String s3;
            if (j == -1)
            {
                s2 = s.substring(0, i);
                s3 = "";
            } else
            {
                s2 = s.substring(0, j);
                s3 = s.substring(j + 1, i);
            }
            String s4 = s3;
            // The exponent is read from two characters after the 'e', skipping its sign. For
            // "1.5e+3", the parts are "1" and "5", l is 3 and s1 starts as "15". Zeros are added
            // while l minus 1 stays positive: at l=3 it becomes "150" and at l=2 "1500", giving
            // 1500.
            int l = Integer.parseInt(s.substring(i + 2));
            for (s1 = new StringBuffer().append(s2).append(s4).toString(); l - s4.length() > 0; l--)
                s1 = new StringBuffer().append(s1).append("0").toString();

        }
        return Integer.parseInt(s1);
    }

    public final void handleResponse(int i, int status, String s, Hashtable hashtable)
    {
        // A non-zero status stores the error, unpauses the client and returns, so requestIndex
        // does not advance.
        if (status != 0)
        {
            errorCode = status;
            ServerApiClient.paused = false;
            return;
        }
        if (hashtable != null)
        {
            for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
            {
                enumeration.nextElement();
            }
        }
        switch (i)
        {
        default:
            break;

        case 1:
            // Stores the session id, the leaderboard CDN and the profile cache, then runs
            // saveBackup and mergeServerStats.
            sessionId = (String)hashtable.get("session_id");
            hashtable.get("user_id");
            leaderboardCdn = (String)hashtable.get("leaderboard_cdn");
            setCache((Hashtable)hashtable.get("profile_info"));
            userEmail = savedEmail = (String)hashtable.get("user_email");
            saveBackup();
            mergeServerStats();
            break;

        case 8:
            // The number of records requested is capped at 100.
            apiClient.downloadFileRange(leaderboardCdn, (String)hashtable.get("current_cdn"), ((Integer)hashtable.get("current_record_length")).intValue(), 0, ((Integer)hashtable.get("current_total_records")).intValue() < 100 ? ((Integer)hashtable.get("current_total_records")).intValue() : 100);
            break;

        case 9:
            apiClient.downloadRange((String)hashtable.get("current_cdn"), ((Integer)hashtable.get("current_record_length")).intValue(), 0, ((Integer)hashtable.get("current_total_records")).intValue() < 100 ? ((Integer)hashtable.get("current_total_records")).intValue() : 100);
            break;

        case 10:
        case 14:
        {
            Vector vector = (Vector)hashtable.get("leaderboard");
            // Rows are filled from the store's current page, or from row 1 when it is 0. Row 0
            // holds boardTitleId as text.
            int k = apiClient.currentPage == 0 ? 1 : apiClient.currentPage;
            int i1 = 0;
            if (boardChunkSize == -1)
            {
                pendingPage = new String[vector.size() + 1][4];
                apiClient.totalPages = vector.size();
                pendingPage[0][0] = new StringBuffer().append(boardTitleId).append("").toString();
            }
            Enumeration enumeration1 = vector.elements();
            while (enumeration1.hasMoreElements())
            {
                String as[] = (String[])enumeration1.nextElement();
                if (as[10] != null)
                {
                    try
                    {
                        i1 = Integer.parseInt(as[10]);
                    }
                    catch (Exception exception)
                    {
                        i1 = 0;
                    }
                    if (boardMaxEntries != 0 && i1 > boardMaxEntries)
                        i1 = boardMaxEntries;
                    // An entry whose field 9 is "1" and whose count field 10 is non-zero resizes
                    // the table to that count, capped by boardMaxEntries when that is set.
                    if (as[9] != null && as[9].compareTo("1") == 0 && i1 != 0)
                    {
                        pendingPage = new String[i1 + 1][4];
                        apiClient.totalPages = i1;
                        pendingPage[0][0] = new StringBuffer().append(boardTitleId).append("").toString();
                    }
                }
                apiClient.setCurrentPage(as[0]);
                pendingPage[k][0] = as[0];
                pendingPage[k][1] = ".";
                pendingPage[k][2] = new StringBuffer().append(parseNumber(as[1])).append("").toString();
                pendingPage[k++][3] = as[4];
                // Filling stops once k passes i1. When no count is given, i1 stays 0, so each
                // entry read ends the loop after one row.
                if (k > i1)
                    break;
            }
            // The table is added to scorePages and cleared only when the current page is past i1.
            // Otherwise it keeps filling on later replies.
            if (apiClient.currentPage <= i1)
                break;
            if (scorePages == null)
                scorePages = new Vector();
            if (vector.size() == 0)
            {
                int j1 = 0;
                if (boardMaxEntries != 0 && 0 > boardMaxEntries)
                    j1 = boardMaxEntries;
                pendingPage = new String[j1 + 1][4];
                pendingPage[0][0] = new StringBuffer().append(boardTitleId).append("").toString();
            }
            scorePages.addElement(pendingPage);
            pendingPage = null;
            break;
        }

        case 12:
        {
            Vector vector = (Vector)hashtable.get("relation_list");
            for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
            {
                enumeration.nextElement();
            }
            break;
        }

        case 13:
            setCache((Hashtable)hashtable.get("profile_info"));
            saveBackup();
            mergeServerStats();
            break;
        }
        // Every successful reply advances requestIndex and starts the next request in the chain.
        runRequest(++requestIndex);
    }

  /*
   * Runs a game's main canvas on static state that every method shares. runFrame advances one tick
   * by switching on gameState, and handlers move the game on by assigning gameState, so the next
   * tick runs the new handler. Start-up takes two passes of state 0: the first loads images, sounds
   * and texts, and the second reads application properties, restores settings and records, and
   * builds the menus. refreshLayout rebuilds the centring, row layout and camera after a size change,
   * while drawPauseScreen, drawSplash and drawSaveError each repaint the whole screen. applyTrack starts,
   * restarts or stops the music chosen by musicTrack.
   */

  /*
   * Every field is static, so one canvas is expected; drawPauseScreen reads its width through instance,
   * and media events reach the game through playerUpdate.
   */


    public final void retryConnect() {
        // The pre-increment means the request runs with the new state value, and errorCode is
        // cleared only after runRequest returns.
        runRequest(++requestIndex);
        clearError();
    }

    private static void clearError() {
        errorCode = 0;
    }

    /**
     * Shifts the angle by 90 degrees into sin; for example cos(0) calls sin(90), which reads index
     * (90 - 90) / 2 = 0 and returns cosTable[0], 1000.
     */
    public static final int cos(int deg) {
        return sin(90 - deg);
    }

    // Table lookup in 2-degree steps, mirrored for the other quadrants. cosTable holds cosines,
    // so sin(deg) is read as cos(deg - 90).
    public static int sin(int deg) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding 360 gives 330;
        // every angle then lies in 0 to 359.
        deg = (deg - 90) % 360;
        if (deg < 0) {
            deg += 360;
        }
        // Below 90 the table is read directly, in 2-degree steps: 45 reads index 22, and 89 also
        // reads index 44 because the division truncates.
        if (deg < 90) {
            return cosTable[deg / 2];
        }
        int deg2;
        // From 90 to 179 the index counts back down from 45 and the entry is negated; 100 gives
        // deg2 = 10 and returns -cosTable[40].
        if (deg < 180) {
            deg2 = deg - 90;
            return -cosTable[(90 - deg2) / 2];
        } else if (deg < 270) {
            deg2 = deg - 180;
            return -cosTable[deg2 / 2];
        } else {
            deg2 = deg - 270;
            return cosTable[(90 - deg2) / 2];
        }
    }

    private static void drawPauseScreen(Graphics g) {
        int w = instance.getWidth();
        // Comparing with the width seen on the previous call lets a rotation or resize between
        // frames reach sizeChanged before anything is drawn at the old size.
        if (lastWidth != w) {
            instance.sizeChanged(w, instance.getHeight());
        }
        lastWidth = w;
        hudDirty = 255;
        // The clip is reset first so the fill and the frame reach every pixel, whatever clip an
        // earlier draw left.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(15204352);
        // Four outlines, each inset by one pixel, draw a frame 4 pixels thick in the colour set
        // above.
        g.drawRect(0, 0, screenWidth, screenHeight);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
        g.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
        // The bank and frame are selected before drawWrapped, which then lays pausedText out across
        // the full screen, centred both ways (flags 1 and 2).
        selectBank(0, -1);
        setSpriteFrame(0);
        drawWrapped(g, pausedText, 0, 0, screenWidth, screenHeight, 0, 3);
    }

    private static void refreshTimer() {
        long now = System.currentTimeMillis();
        // Integer division drops partial seconds, so 2500 ms adds 2.
        if (playSeconds != -1) {
            playSeconds += (int) ((now - gameTime) / 1000L);
        }
        clearScreenPending = true;
        hudDirty = 255;
    }

    private static void resetTimer() {
        gameTime = System.currentTimeMillis();
        clearScreenPending = true;
        hudDirty = 255;
    }

    /**
     * Elapsed seconds are added to playSeconds before the two saves, so the stored figure includes the
     * time played since gameTime.
     */
    private static void saveAll() {
        long now = System.currentTimeMillis();
        if (playSeconds != -1) {
            playSeconds += (int) ((now - gameTime) / 1000L);
        }
        saveStats();
        saveMilestoneTimes();
    }

    private static void refreshLayout() {
        if (dialog != null) {
            dialog.scrollToCursor();
        }
        if (onlineLogo != null) {
            // Positions use 10 fractional bits, so on a 240 x 320 screen the centre is (120 << 10,
            // 160 << 10) = (122880, 163840).
            onlineLogo.setPos((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        }
        if (gameState == 4) {
            int frame;
            // Bank 1 is used only when it is loaded, otherwise bank 0; the first choice fixes the
            // font height that is captured in fh for the header line.
            if (isBankLoaded(1)) {
                selectBank(1, -1);
                frame = 2;
            } else {
                selectBank(0, -1);
                frame = 0;
            }
            setSpriteFrame(frame);
            int fh = fontHeight;
            // The second choice also depends on the page on top of pageStack being 19, and sets the
            // fontHeight used for the two further lines and for the row division.
            if (pageStack[pageDepth] == 19 && isBankLoaded(1)) {
                selectBank(1, -1);
                frame = 2;
            } else {
                selectBank(0, -1);
                frame = 0;
            }
            setSpriteFrame(frame);
            // Space left after fixed margins, the header, two text lines and sprite 56's frame,
            // counted in whole rows: on a 320 pixel screen with 16 pixel fonts and a 20 pixel
            // frame, (320 - 32 - 16 - 32 - 6 - 20) / 16 = 13 rows.
            visibleRows = screenHeight - 32 - fh - (fontHeight * 2) - 6 - sprites[56].getFrameHeight(5, 0);
            visibleRows /= fontHeight;
            computeRowHeights();
        }
        if (titleSplash != null) {
            titleSplash.setPos((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        }
        clearScreenPending = true;
        hudDirty = 255;
        // The row and visible-limit layout is rebuilt only in states above 3, the ones that show a
        // list or play area.
        if (gameState > 3) {
            computeRowLayout();
            computeVisibleLimits();
        }
        // The viewport and buffers are rebuilt before the scroll target is computed, since the
        // target depends on the new view size.
        if (viewportReady) {
            setupViewport();
            createBuffers();
            computeScrollTarget();
            if (playerActor != null) {
                int gap = playerActor.worldX - cameraPosX;
                // 24576 is 24 << 10, a 24 pixel margin in fixed point; a 176 pixel view gives
                // maxGap = 180224 - 24576 = 155648.
                int maxGap = (viewWidth << 10) - 24576;
                // If playerActor sits further right than the margin allows, the scroll moves just
                // enough to leave it exactly maxGap from the left edge; with no playerActor the
                // scroll goes back to 0.
                if (gap > maxGap) {
                    cameraPosX = playerActor.worldX - maxGap;
                }
            } else {
                cameraPosX = 0;
            }
            // The camera is clamped after the adjustment, so the playerActor correction cannot
            // push the view out of bounds, and tilesDrawn is cleared so the tiles are redrawn whole.
            clampCamera(cameraPosX, cameraPosY);
            tilesDrawn = false;
            refreshCamera();
        }
    }

    private static void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 0, 0);
        // A filled red circle with a diameter of two thirds of the screen height, centred; on 240
        // x 320 that is a 213 pixel circle at (14, 54).
        g.fillArc((screenWidth / 2) - (screenHeight / 3), (screenHeight / 2) - (screenHeight / 3), (screenHeight * 2) / 3, (screenHeight * 2) / 3, 0, 360);
        g.setColor(255, 255, 255);
        // A white bar half the screen height wide and one eighth of it tall, centred on the
        // circle; on 240 x 320 it is 160 x 40 at (40, 140).
        g.fillRect((screenWidth / 2) - (screenHeight / 4), (screenHeight / 2) - (screenHeight / 16), screenHeight / 2, screenHeight / 8);
    }

    /**
     * Maps a menu entry id to the encoded text drawn for it. Ids 0, 28, 29, 30, 32, 33 and 37
     * return a getText array directly; every other id builds a String that goes through
     * encodeText at the end.
     */
    private static short[] getDefaultPart(int partId) {
        String loc;
        short[] text;
        switch (partId) {
            case 0:
                return getText(109);
            case 4: {
                String s = "";
                try {
                    // getAppProperty returns null for a missing property, so trim then throws and
                    // the catch keeps the version empty.
                    s = midlet.getAppProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                    // version stays empty
                }
                boolean hasInternal = true;
                String internal = null;
                try {
                    // The same null-then-trim pattern turns a missing internal version into
                    // hasInternal = false rather than an error.
                    internal = midlet.getAppProperty("Internal-Version").trim();
                } catch (Exception e) {
                    hasInternal = false;
                }
                // Joins the two versions with a comma and space only when the internal one is
                // non-empty; otherwise the bare version is shown.
                loc = hasInternal && internal.length() > 0
                        ? new StringBuffer().append(s).append(", ").append(internal).toString()
                        : s;
                break;
            }
            case 5:
                loc = "¶";
                break;
            case 6:
                loc = "2";
                break;
            case 7:
                loc = "8";
                break;
            case 8:
                loc = "4";
                break;
            case 9:
                loc = "6";
                break;
            case 10:
                loc = "5";
                break;
            case 11:
                // Ids 11 to 15 take their text from fixed text entries, not from literals.
                loc = getTextString(138);
                break;
            case 12:
                loc = getTextString(139);
                break;
            case 13:
                loc = getTextString(140);
                break;
            case 14:
                loc = getTextString(141);
                break;
            case 15:
                loc = getTextString(137);
                break;
            case 16:
                loc = "*";
                break;
            case 17:
                loc = "";
                break;
            case 18:
                loc = "";
                break;
            case 19:
                loc = "";
                break;
            case 20:
                loc = "";
                break;
            case 21:
                loc = "";
                break;
            case 22:
                loc = "";
                break;
            case 23:
                loc = "";
                break;
            case 24:
                loc = "";
                break;
            case 25:
                loc = "";
                break;
            case 26:
                loc = "";
                break;
            case 27:
                loc = "";
                break;
            case 28:
                // The entry shows one of two texts, depending on autoLogin.
                if (autoLogin) {
                    text = getText(58);
                } else {
                    text = getText(59);
                }
                return text;
            case 29:
            case 30:
            case 37:
                return getText(164);
            case 32:
                return getText(173);
            case 33:
                // The text depends on whether more than one language pack is available.
                if (availablePacks.length > 1) {
                    return getText(102);
                }
                return getText(72);
            default:
                loc = "";
                break;
        }
        return encodeText(loc);
    }

    private static void drawSaveError(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // Anchor 0 is taken as top-left, so the text starts 10 pixels from the top-left corner.
        g.drawString("error saving message", 10, 10, 0);
    }

    static void nextConnectRetry() {
        // Cycles 0, 1, 2, 0 on each call.
        connectRetries = (connectRetries + 1) % 3;
    }

    /**
     * Runs one game tick. Any exception thrown inside is caught at the end and dropped, so a
     * failing handler skips the rest of that tick and the next tick tries again.
     */
    private static void runFrame(long dt) {
        try {
            if (vendorCheckPending) {
                vendorCheckPending = false;
                // The vendor test ignores case and only needs a prefix match; a missing vendor
                // property throws in trim and abandons this tick through the outer catch.
                if (midlet.getAppProperty("MIDlet-Vendor").trim().toUpperCase()
                        .startsWith("Example Games Inc".toUpperCase())) {
                    vendorBuild = true;
                }
            }
            animTick++;
            if (soundBannerTimer > 0) {
                soundBannerTimer--;
            }
            switch (gameState) {
                case 0:
                    if (initialized) {
                        String addOgc = null;
                        try {
                            addOgc = midlet.getAppProperty("MIDlet-Add-OGC");
                            if (addOgc == null) {
                                // A second property name is tried when the first is absent; if
                                // both are missing, trim throws and the outer catch skips the
                                // remaining property reads, leaving serverUrl and the limits
                                // unchanged.
                                addOgc = midlet.getAppProperty("OGC-Add-OGC");
                            }
                            addOgc = addOgc.trim().toUpperCase();
                            serverUrl = midlet.getAppProperty("OGC-Server-URL").trim().toLowerCase();
                            // Each number has its own catch, so one bad value gets its default
                            // without stopping the others from being read.
                            try {
                                boardChunkSize = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
                            } catch (Exception e) {
                                boardChunkSize = -1;
                            }
                            try {
                                boardMaxEntries = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Max-Entries").trim());
                            } catch (Exception e) {
                                boardMaxEntries = 100;
                            }
                            // A chunk size of 0 is treated like an unreadable one and becomes -1.
                            if (boardChunkSize == 0) {
                                boardChunkSize = -1;
                            }
                        } catch (Exception e) {
                            // missing properties keep their defaults
                        }
                        // The comparison runs on the trimmed, upper-cased value, so any letter
                        // case of true turns on onlineEnabled.
                        if (addOgc != null && addOgc.equals("TRUE")) {
                            onlineEnabled = true;
                        }
                        // gameTime is set before the settings and records load, so playSeconds only
                        // start counting from this point.
                        gameTime = System.currentTimeMillis();
                        initRowHeights();
                        resetCaches();
                        loadPackList();
                        buildLanguageMenu(false);
                        selectLanguage(languageIndex);
                        // The first-run language menu needs more than one available pack and is
                        // also turned off in vendorBuild, whatever loadProgress set.
                        if (availablePacks.length <= 1) {
                            firstRun = false;
                        }
                        if (vendorBuild) {
                            firstRun = false;
                        }
                        // Menus are built after the options are applied, so the menu sees the
                        // final values of firstRun and onlineEnabled.
                        initCaches();
                        loadBank(0);
                        loadBank(1);
                        selectBank(0, -1);
                        setSpriteFrame(0);
                        openRootMenu(0);
                        // Pages are pushed in a fixed order: 22 only when onlineEnabled, 4
                        // always, then 18 only when firstRun is set.
                        if (onlineEnabled) {
                            pushMenu(22);
                        }
                        pushMenu(4);
                        if (firstRun) {
                            pushMenu(18);
                        }
                    } else {
                        // First pass: assets are loaded and loading begins; the next state-0 tick
                        // runs the set-up branch above.
                        loadProgress();
                        loadStats();
                        loadProfile();
                        ensureLoader();
                    }
                    initialized = true;
                    break;
                case 1:
                    updateFadeOut();
                    break;
                case 2:
                    updatePressKeyScreen();
                    break;
                case 3:
                    runMenuStep();
                    break;
                case 4:
                    updateState(dt);
                    break;
                case 6:
                    runLoadStep(dt);
                    break;
                case 7:
                    // The 4096 key bit leaves the stage at once: input is released and reset
                    // before stage 15 starts, and the break skips updateGame for this tick.
                    if (isKeyPressed(4096L, 4096L)) {
                        stopAllPlayers();
                        resetInputState();
                        openRootMenu(15);
                        break;
                    }
                    // The 2048 key bit stops the music track, steps the sound option through
                    // changeOption and then restarts the track; soundBannerTimer = 15 starts a short
                    // countdown.
                    if (isKeyPressed(2048L, 2048L)) {
                        soundBannerTimer = 15;
                        if (musicOption) {
                            applyTrack(2);
                        }
                        changeOption(1, 1);
                        if (musicOption) {
                            // On level 11 fuseTicks is reset before the track restarts.
                            if (currentLevel == 11) {
                                fuseTicks = 0L;
                            }
                            applyTrack(1);
                        }
                    }
                    updateGame(dt);
                    break;
                case 8:
                    // The data store is released before exitApp, and the return skips any further
                    // work in this tick.
                    closeLoader();
                    exitApp();
                    return;
                case 9:
                    runRestartStep(dt);
                    break;
                case 10:
                    updateIntro();
                    break;
                case 11:
                    updateEnding();
                    break;
                case 100:
                    tickTimer(dt);
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    private static void tickTimer(long dt) {
        // -1 marks the first call: dt seeds the total, and the frame is not advanced on that call.
        if (timerTicks == -1) {
            timerTicks = dt;
        } else {
            timerTicks += dt;
            onlineLogo.advanceFrame();
        }
        // Once the total reaches 3000, the sprite and sheet 54 are released and the game moves to
        // state 2 with the menu track; timerTicks = 40 is the value left for that state.
        if (timerTicks >= 3000) {
            onlineLogo = null;
            sprites[54] = null;
            setSoundFlags(musicOption, effectsOn);
            timerTicks = 40;
            gameState = 2;
            applyTrack(1);
        }
    }

    private static void updateFadeOut() {
        // Counts down 10 per tick, so a start of 55 goes 45, 35, 25, 15, 5, -5 and finishes on the
        // sixth call.
        titleCountdown -= 10;
        if (titleCountdown < 0) {
            clearScreenPending = true;
            titleSplash = null;
            sprites[53] = null;
            // With onlineEnabled, state 100 follows and tickTimer applies the flags and music
            // later; the flags and track are not touched here.
            if (onlineEnabled) {
                gameState = 100;
                return;
            }
            // In vendorBuild the first flag is on when either music or sound is on; otherwise it
            // follows musicOption alone.
            setSoundFlags(vendorBuild ? musicOption || effectsOn : musicOption, effectsOn);
            // vendorBuild goes straight to state 4, otherwise state 2, and only state 2 resets
            // timerTicks to 40.
            gameState = vendorBuild ? 4 : 2;
            if (gameState == 2) {
                timerTicks = 40;
            }
            applyTrack(1);
            return;
        }
        // While fading, the box is recentred every tick, so a size change during the fade still
        // leaves it in the middle.
        titleSplash.setPos((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only the player and event name are passed on; eventData is dropped.
        handlePlayerEvent(player, event);
    }

    // action 0, 1 or 2 picks which step is run for the track chosen by musicTrack
    public static void applyTrack(int action) {
        switch (musicTrack) {
            case 1:
                if (action == 0) {
                    prepareSound(32769);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                if (action == 1) {
                    requestPlay(32769, -1);
                }
                if (action == 2) {
                    requestStop(32769);
                    return;
                }
                return;
            case 2:
                if (action == 0) {
                    prepareSound(32770);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8224);
                }
                if (action == 1) {
                    requestPlay(32770, -1);
                }
                if (action == 2) {
                    requestStop(32770);
                    return;
                }
                return;
            case 3:
                if (action == 0) {
                    prepareSound(32771);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                if (action == 1) {
                    requestPlay(32771, -1);
                }
                if (action == 2) {
                    requestStop(32771);
                    return;
                }
                return;
            // Tracks 4 and 7 use the same ids, as do tracks 2, 9 and 19, and tracks 13 and 16;
            // changing one of these sets affects only its own track.
            case 4:
                if (action == 0) {
                    prepareSound(32772);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8221);
                    prepareSound(8225);
                }
                if (action == 1) {
                    requestPlay(32772, -1);
                }
                if (action == 2) {
                    requestStop(32772);
                    return;
                }
                return;
            case 5:
                if (action == 0) {
                    prepareSound(32773);
                    prepareSound(32774);
                    prepareSound(8218);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8223);
                }
                if (action == 1) {
                    requestPlay(32773, -1);
                }
                if (action == 2) {
                    requestStop(32773);
                    return;
                }
                return;
            case 6:
                if (action == 0) {
                    prepareSound(32775);
                    prepareSound(8216);
                    prepareSound(8217);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8222);
                }
                if (action == 1) {
                    requestPlay(32775, -1);
                }
                if (action == 2) {
                    requestStop(32775);
                    return;
                }
                return;
            case 7:
                if (action == 0) {
                    prepareSound(32772);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8221);
                    prepareSound(8225);
                }
                if (action == 1) {
                    requestPlay(32772, -1);
                }
                if (action == 2) {
                    requestStop(32772);
                    return;
                }
                return;
            case 8:
                if (action == 0) {
                    prepareSound(32777);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8223);
                }
                if (action == 1) {
                    requestPlay(32777, -1);
                }
                if (action == 2) {
                    requestStop(32777);
                    return;
                }
                return;
            case 9:
                if (action == 0) {
                    prepareSound(32770);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8224);
                }
                if (action == 1) {
                    requestPlay(32770, -1);
                }
                if (action == 2) {
                    requestStop(32770);
                    return;
                }
                return;
            case 10:
                if (action == 0) {
                    prepareSound(32778);
                    prepareSound(32779);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8226);
                }
                if (action == 1) {
                    requestPlay(32778, -1);
                }
                if (action == 2) {
                    requestStop(32778);
                    return;
                }
                return;
            case 11:
                if (action == 0) {
                    prepareSound(32780);
                    prepareSound(32781);
                    prepareSound(32782);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                // Track 11 prepares three music ids, but action 1 queues only 32781, and with 1
                // rather than the -1 used by most tracks.
                if (action == 1) {
                    requestPlay(32781, 1);
                }
                if (action == 2) {
                    requestStop(32781);
                    return;
                }
                return;
            case 12:
                if (action == 0) {
                    prepareSound(32776);
                    prepareSound(8218);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                if (action == 1) {
                    requestPlay(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 13:
                if (action == 0) {
                    prepareSound(32776);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                if (action == 1) {
                    requestPlay(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 14:
                if (action == 0) {
                    prepareSound(32776);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8221);
                    prepareSound(8225);
                }
                if (action == 1) {
                    requestPlay(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 15:
                if (action == 0) {
                    prepareSound(32785);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8227);
                }
                if (action == 1) {
                    requestPlay(32785, -1);
                }
                if (action == 2) {
                    requestStop(32785);
                    return;
                }
                return;
            case 16:
                if (action == 0) {
                    prepareSound(32776);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                if (action == 1) {
                    requestPlay(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 17:
                if (action == 0) {
                    prepareSound(32775);
                    prepareSound(8219);
                    prepareSound(8220);
                }
                if (action == 1) {
                    requestPlay(32775, -1);
                }
                if (action == 2) {
                    requestStop(32775);
                    return;
                }
                return;
            case 18:
                if (action == 0) {
                    prepareSound(32776);
                    prepareSound(32779);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8226);
                }
                if (action == 1) {
                    requestPlay(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 19:
                if (action == 0) {
                    prepareSound(32770);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8224);
                }
                if (action == 1) {
                    requestPlay(32770, -1);
                }
                if (action == 2) {
                    requestStop(32770);
                    return;
                }
                return;
            // Track 20 prepares 32783 and 32784 but queues 32784; tracks 30 and 31 each queue one
            // of the two on their own.
            case 20:
                if (action == 0) {
                    prepareSound(32783);
                    prepareSound(32784);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8228);
                    prepareSound(8229);
                    prepareSound(8230);
                    prepareSound(8231);
                }
                if (action == 1) {
                    requestPlay(32784, -1);
                }
                if (action == 2) {
                    requestStop(32784);
                    return;
                }
                return;
            case 21:
                if (action == 0) {
                    prepareSound(32786);
                    prepareSound(32787);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8232);
                    prepareSound(8233);
                }
                if (action == 1) {
                    requestPlay(32786, -1);
                }
                if (action == 2) {
                    requestStop(32786);
                    return;
                }
                return;
            case 22:
                if (action == 0) {
                    prepareSound(32788);
                    prepareSound(32789);
                    prepareSound(32790);
                    prepareSound(8219);
                    prepareSound(8220);
                    prepareSound(8234);
                }
                if (action == 1) {
                    requestPlay(32788, -1);
                }
                if (action == 2) {
                    requestStop(32788);
                    return;
                }
                return;
            // Tracks 25 to 33 have no action 0, so they rely on ids already prepared by an
            // earlier track.
            case 25:
                if (action == 1) {
                    // Stops the companion track 32778 only when 32779 isn't already playing, so
                    // the switch happens once and a repeated call doesn't stop the track twice.
                    if (!isSoundPlaying(32779)) {
                        requestStop(32778);
                    }
                    requestPlay(32779, -1);
                }
                if (action == 2) {
                    requestStop(32779);
                    return;
                }
                return;
            case 26:
                if (action == 1) {
                    // Like track 11, this id is queued with 1 instead of -1.
                    requestPlay(32774, 1);
                }
                if (action == 2) {
                    requestStop(32774);
                    return;
                }
                return;
            case 27:
                if (action == 1) {
                    // Same switch as track 25: 32781 is stopped only when 32780 isn't already
                    // playing, then 32780 is queued.
                    if (!isSoundPlaying(32780)) {
                        requestStop(32781);
                    }
                    requestPlay(32780, -1);
                }
                if (action == 2) {
                    requestStop(32780);
                    return;
                }
                return;
            case 28:
                if (action == 1) {
                    if (!isSoundPlaying(32787)) {
                        requestStop(32786);
                    }
                    requestPlay(32787, -1);
                }
                if (action == 2) {
                    requestStop(32787);
                    return;
                }
                return;
            case 30:
                if (action == 1) {
                    requestPlay(32783, -1);
                }
                if (action == 2) {
                    requestStop(32783);
                    return;
                }
                return;
            case 31:
                if (action == 1) {
                    requestPlay(32784, -1);
                }
                if (action == 2) {
                    requestStop(32784);
                    return;
                }
                return;
            case 32:
                if (action == 1) {
                    // Tracks 32 and 33 chain ids: 32788 gives way to 32789, and 32789 then
                    // gives way to 32790.
                    if (!isSoundPlaying(32789)) {
                        requestStop(32788);
                    }
                    requestPlay(32789, -1);
                }
                if (action == 2) {
                    requestStop(32789);
                    return;
                }
                return;
            case 33:
                if (action == 1) {
                    if (!isSoundPlaying(32790)) {
                        requestStop(32789);
                    }
                    requestPlay(32790, -1);
                }
                if (action == 2) {
                    requestStop(32790);
                    return;
                }
                return;
            case 34:
                if (action == 0) {
                    // Track 34 prepares 32768 along with 32791 but queues and stops only 32768.
                    prepareSound(32768);
                    prepareSound(32791);
                }
                if (action == 1) {
                    requestPlay(32768, -1);
                }
                if (action == 2) {
                    requestStop(32768);
                    return;
                }
                return;
            default:
                return;
        }
    }

  /*
   * Holds the game's state in static fields and paints the current screen according to gameState. It
   * runs a stack of menu pages and saves progress, options, a profile and score timestamps as byte
   * records. Each save method writes fields into a ByteArrayOutputStream in a fixed order, with ints
   * and longs little-endian, and passes the stream to writeRecord under slot 0 to 3. Each load
   * method reads the same order back from readRecord, so a save method and its load method must
   * always change together. Navigation goes through openRootMenu, which resets the page stack,
   * pushMenu, which goes one level deeper, and popMenu, which goes back, with per-depth arrays
   * keeping each page's cursor.
   */


    /**
     * Paints the screen chosen by gameState first, then, if soundBannerTimer is positive, draws a banner
     * across the top with a fresh full-screen clip, so the banner is never cut off by a clip the
     * state painter left behind.
     */
    private static void paintScene(Graphics graphics) {
        switch (gameState) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                paintTitle(graphics);
                break;
            case 2:
                drawPressKeyScreen(graphics);
                break;
            case 3:
                drawLoadingScreen(graphics, 13);
                break;
            case 4:
                paintScreen(graphics);
                break;
            case 6:
                drawLoadingScreen(graphics, 36);
                break;
            case 7:
                renderScene(graphics);
                drawSoftKeys(graphics, 122, 43);
                break;
            case 9:
                drawLoadingScreen(graphics, 4);
                break;
            case 10:
                drawIntroScreen(graphics);
                break;
            case 11:
                drawEndingScreen(graphics);
                break;
            case 100:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                onlineLogo.render(graphics);
                break;
        }

        if (soundBannerTimer > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            selectBank(0, -1);
            setSpriteFrame(0);
            // The sequence is fetched after bank and sprite frame 0 have been selected, the same
            // order drawMenuBackground uses before drawing.
            short[] seq = getSoundLabel();
            int width = measureSequence(seq) + 6;
            graphics.setColor(2236928);
            int height = fontHeight + 6;
            // By default the banner is one text line plus 6 pixels. On short screens in state 4
            // with entries showing, it grows to fit pageTitleId wrapped 32 pixels narrower than
            // the screen; code 43 keeps the single-line height.
            if (gameState == 4 && screenHeight < 200 && entryCount > 0 && pageTitleId != 43) {
                height = computeBottomMargin() + countLinesById(pageTitleId, screenWidth - 32) * fontHeight;
            }
            graphics.fillRect(0, 0, screenWidth, height);
            graphics.setColor(0);
            graphics.drawRect(0, 0, screenWidth, height);
            hudDirty = 255;
            // Centres the text block: with screenWidth 240 and width 106 the left edge is (240 -
            // 106) >> 1 = 67.
            drawWrapped(graphics, seq, (screenWidth - width) >> 1, 0, width, height, 0, 3);
        }
    }

    private static void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        titleSplash.render(graphics);
    }

    /**
     * Writes record 0 in this order: languageIndex as four bytes, then levelSelectPlay, currentLevel,
     * entranceIndex, heroScore as four bytes, heroHealth, heroLives, unlockedLevel, and then the ten
     * highScores. Byte fields keep only their low eight bits, so currentLevel = 300 is stored
     * as 44.
     */
    private static void saveProgress() {
        if (levelSelectPlay) return;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        writeInt(stream, languageIndex);
        stream.write(hardMode ? 1 : 0);
        stream.write((byte) currentLevel);
        stream.write((byte) entranceIndex);
        writeInt(stream, heroScore);
        stream.write((byte) heroHealth);
        stream.write((byte) heroLives);
        stream.write((byte) unlockedLevel);

        // Fills in the default table before writing, so a record is never saved with a zero first
        // entry.
        if (highScores[0] == 0) {
            resetScores();
        }

        for (int i = 0; i < 10; i++) {
            writeInt(stream, highScores[i]);
        }

        writeRecord(0, stream);
        updateFrameTime();
    }

    /**
     * Reads back the layout saveProgress writes. Single bytes come back unsigned from 0 to 255, so
     * a byte field that was negative before saving returns positive.
     */
    private static void loadProgress() {
        if (levelSelectPlay) return;
        ByteArrayInputStream stream = readRecord(0);
        // With no record, this is treated as a first run: languageIndex becomes 0, firstRun is set and
        // level 1 starts, and highScores is then given its defaults below.
        if (stream == null || stream.available() == 0) {
            languageIndex = 0;
            firstRun = true;
            startLevel(1);
        } else {
            languageIndex = readInt(stream);
            hardMode = (stream.read() == 1);
            currentLevel = stream.read();
            entranceIndex = stream.read();
            heroScore = readInt(stream);
            heroHealth = stream.read();
            heroLives = stream.read();
            unlockedLevel = stream.read();

            for (int i = 0; i < 10; i++) {
                highScores[i] = readInt(stream);
            }
        }

        if (highScores[0] == 0) {
            resetScores();
        }

        updateFrameTime();
    }

    /**
     * Writes record 1: awardScore, thirteen award flags (noGameOver before awardNoGameOver), the
     * seven noDamageWorlds flags, thirteen four-byte counters, ten profile award flags, the seven
     * profileNoDamageWorlds flags and profileKind3Kills. loadStats must read exactly this sequence.
     */
    private static void saveStats() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        writeInt(stream, awardScore);
        stream.write(awardLevel2 ? 1 : 0);
        stream.write(awardLevel5 ? 1 : 0);
        stream.write(awardBoss23 ? 1 : 0);
        stream.write(awardLevel11 ? 1 : 0);
        stream.write(awardBoss34 ? 1 : 0);
        stream.write(awardBoss41 ? 1 : 0);
        stream.write(awardFinalBoss ? 1 : 0);
        stream.write(awardType4Kills ? 1 : 0);
        stream.write(awardNormalWin ? 1 : 0);
        stream.write(awardHardWin ? 1 : 0);
        stream.write(noGameOver ? 1 : 0);
        stream.write(awardNoGameOver ? 1 : 0);
        stream.write(awardNoDamage ? 1 : 0);

        for (int i = 0; i < 7; i++) {
            stream.write(noDamageWorlds[i] ? 1 : 0);
        }

        writeInt(stream, kind3Kills);
        writeInt(stream, kind1Kills);
        writeInt(stream, playSeconds);
        writeInt(stream, winCount);
        writeInt(stream, normalWins);
        writeInt(stream, hardWins);
        writeInt(stream, ammo);
        writeInt(stream, arrowCount);
        writeInt(stream, profileKind1Kills);
        writeInt(stream, kind2Kills);
        writeInt(stream, killCount);
        writeInt(stream, countdown);
        writeInt(stream, profileScore);
        stream.write(profileAwardLevel2 ? 1 : 0);
        stream.write(profileAwardLevel5 ? 1 : 0);
        stream.write(profileAwardBoss23 ? 1 : 0);
        stream.write(profileAwardLevel11 ? 1 : 0);
        stream.write(profileAwardBoss34 ? 1 : 0);
        stream.write(profileAwardBoss41 ? 1 : 0);
        stream.write(profileAwardFinalBoss ? 1 : 0);
        stream.write(profileAwardType4Kills ? 1 : 0);
        stream.write(profileAwardNoGameOver ? 1 : 0);
        stream.write(profileAwardNoDamage ? 1 : 0);

        for (int i = 0; i < 7; i++) {
            stream.write(profileNoDamageWorlds[i] ? 1 : 0);
        }

        writeInt(stream, profileKind3Kills);
        writeRecord(1, stream);
        updateFrameTime();
    }

    /**
     * Restores record 1, or clears every stats field when the record is missing or empty.
     * awardKind3Kills and awardKind1Kills are not stored; they are worked out from kind3Kills and
     * kind1Kills.
     */
    private static void loadStats() {
        ByteArrayInputStream stream = readRecord(1);
        if (stream == null || stream.available() == 0) {
            awardScore = 0;
            awardLevel2 = false;
            awardLevel5 = false;
            awardBoss23 = false;
            awardLevel11 = false;
            awardBoss34 = false;
            awardBoss41 = false;
            awardFinalBoss = false;
            awardType4Kills = false;
            awardNormalWin = false;
            awardHardWin = false;
            noGameOver = false;
            awardNoGameOver = false;
            awardNoDamage = false;

            // The clearing branch leaves awardScore20k, awardScore40k and awardScore80k as they were,
            // because only the loading branch touches them.
            for (int i = 0; i < 7; i++) {
                noDamageWorlds[i] = false;
            }

            awardKind3Kills = false;
            kind3Kills = 0;
            kind1Kills = 0;
            awardKind1Kills = false;
            playSeconds = 0;
            winCount = 0;
            normalWins = 0;
            hardWins = 0;
            ammo = 0;
            arrowCount = 0;
            profileKind1Kills = 0;
            kind2Kills = 0;
            killCount = 0;
            countdown = 0;
            profileScore = 0;
            profileAwardLevel2 = false;
            profileAwardLevel5 = false;
            profileAwardBoss23 = false;
            profileAwardLevel11 = false;
            profileAwardBoss34 = false;
            profileAwardBoss41 = false;
            profileAwardFinalBoss = false;
            profileAwardType4Kills = false;
            profileAwardNoGameOver = false;
            profileAwardNoDamage = false;

            for (int i = 0; i < 7; i++) {
                profileNoDamageWorlds[i] = false;
            }

            profileKind3Kills = 0;
        } else {
            // Keeps whichever total is larger, so a smaller saved value never lowers awardScore in
            // memory.
            int savedTotal = readInt(stream);
            if (savedTotal > awardScore) {
                awardScore = savedTotal;
            }

            // The thresholds only ever set flags and never clear them. A total of 45000 sets
            // awardScore20k and awardScore40k and leaves awardScore80k as it was.
            if (awardScore >= 20000) {
                awardScore20k = true;
            }

            if (awardScore >= 40000) {
                awardScore40k = true;
            }

            if (awardScore >= 80000) {
                awardScore80k = true;
            }

            awardLevel2 = (stream.read() == 1);
            awardLevel5 = (stream.read() == 1);
            awardBoss23 = (stream.read() == 1);
            awardLevel11 = (stream.read() == 1);
            awardBoss34 = (stream.read() == 1);
            awardBoss41 = (stream.read() == 1);
            awardFinalBoss = (stream.read() == 1);
            awardType4Kills = (stream.read() == 1);
            awardNormalWin = (stream.read() == 1);
            awardHardWin = (stream.read() == 1);
            noGameOver = (stream.read() == 1);
            awardNoGameOver = (stream.read() == 1);
            awardNoDamage = (stream.read() == 1);

            for (int i = 0; i < 7; i++) {
                noDamageWorlds[i] = (stream.read() == 1);
            }

            kind3Kills = readInt(stream);
            // For example, a saved kind3Kills of 250 sets awardKind3Kills, and 199 clears it.
            awardKind3Kills = kind3Kills >= 200;
            kind1Kills = readInt(stream);
            awardKind1Kills = kind1Kills >= 200;
            playSeconds = readInt(stream);
            winCount = readInt(stream);
            normalWins = readInt(stream);
            hardWins = readInt(stream);
            ammo = readInt(stream);
            arrowCount = readInt(stream);
            profileKind1Kills = readInt(stream);
            kind2Kills = readInt(stream);
            killCount = readInt(stream);
            countdown = readInt(stream);
            profileScore = readInt(stream);
            profileAwardLevel2 = (stream.read() == 1);
            profileAwardLevel5 = (stream.read() == 1);
            profileAwardBoss23 = (stream.read() == 1);
            profileAwardLevel11 = (stream.read() == 1);
            profileAwardBoss34 = (stream.read() == 1);
            profileAwardBoss41 = (stream.read() == 1);
            profileAwardFinalBoss = (stream.read() == 1);
            profileAwardType4Kills = (stream.read() == 1);
            profileAwardNoGameOver = (stream.read() == 1);
            profileAwardNoDamage = (stream.read() == 1);

            for (int i = 0; i < 7; i++) {
                profileNoDamageWorlds[i] = (stream.read() == 1);
            }

            profileKind3Kills = readInt(stream);
        }

        updateFrameTime();
    }

    /**
     * Writes record 2: savedName and savedPassword, each as a length byte followed by the low byte
     * of every char, then savedEmail with a four-byte length, then autoLogin. A null string is
     * stored as a zero length.
     */
    private static void saveProfile() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);

        if (savedName != null) {
            // Lengths from 128 to 255 wrap to negative bytes but come back correctly, because
            // read() returns them unsigned: 200 is written as -56 and read back as 200.
            stream.write((byte) savedName.length());
            for (int i = 0; i < savedName.length(); i++) {
                stream.write((byte) (savedName.charAt(i) & 0xFF));
            }
        } else {
            stream.write(0);
        }

        if (savedPassword != null) {
            stream.write((byte) savedPassword.length());
            for (int i = 0; i < savedPassword.length(); i++) {
                stream.write((byte) (savedPassword.charAt(i) & 0xFF));
            }
        } else {
            stream.write(0);
        }

        if (savedEmail != null) {
            writeInt(stream, savedEmail.length());
            for (int i = 0; i < savedEmail.length(); i++) {
                stream.write((byte) (savedEmail.charAt(i) & 0xFF));
            }
        } else {
            writeInt(stream, 0);
        }

        stream.write(autoLogin ? 1 : 0);
        writeRecord(2, stream);
        updateFrameTime();
    }

    /**
     * Fields are left as they are when record 2 is missing or empty. A null stream makes close
     * throw, and the empty catch absorbs that.
     */
    private static void loadProfile() {
        ByteArrayInputStream stream = readRecord(2);

        if (stream != null && stream.available() != 0) {
            savedName = readString(stream);
            savedPassword = readSecondString(stream);
            savedEmail = readLengthPrefixedString(stream);
            autoLogin = stream.read() != 0;
        }

        try {
            stream.close();
        } catch (Exception e) {
        }

        updateFrameTime();
    }

    /**
     * Reads a one-byte length and then that many bytes. A length of zero gives null, which mirrors
     * how saveProfile writes a null string.
     */
    private static String readString(ByteArrayInputStream stream) {
        if (stream == null || stream.available() == 0) return null;
        int length = stream.read();
        if (length == 0) return null;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) stream.read();
        }
        return new String(data);
    }

    private static String readSecondString(ByteArrayInputStream stream) {
        return readString(stream);
    }

    /**
     * Same as readString, except that the length is a four-byte little-endian int, matching the
     * savedEmail field in saveProfile.
     */
    private static String readLengthPrefixedString(ByteArrayInputStream stream) {
        if (stream == null || stream.available() == 0) return null;
        int length = readInt(stream);
        if (length == 0) return null;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) stream.read();
        }
        return new String(data);
    }

    private static void saveMilestoneTimes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);

        for (int i = 0; i < 17; i++) {
            writeLong(stream, timestamps[i]);
        }

        writeRecord(3, stream);
        updateFrameTime();
    }

    /**
     * Sets the ten high scores in descending order: index 0 becomes 10000, index 1 becomes 9000, down
     * to index 9 at 1000.
     */
    private static void resetScores() {
        for (int i = 0; i < 10; i++) {
            highScores[i] = (10 - i) * 1000;
        }
    }

    /**
     * Little-endian: 0x01020304 is written as the bytes 04, 03, 02, 01.
     */
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write((byte) (value & 0xFF));
        stream.write((byte) (value >> 8 & 0xFF));
        stream.write((byte) (value >> 16 & 0xFF));
        stream.write((byte) (value >> 24 & 0xFF));
    }

    /**
     * Puts the bytes back together, low byte first. The top byte shifted by 24 restores the sign,
     * so the bytes FF FF FF FF read back as -1.
     */
    private static int readInt(ByteArrayInputStream stream) {
        return (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8) |
                ((stream.read() & 0xFF) << 16) | ((stream.read() & 0xFF) << 24);
    }

    /**
     * Eight bytes, low byte first. saveMilestoneTimes uses this, so record 3 holds 17 × 8 = 136 bytes.
     */
    private static void writeLong(ByteArrayOutputStream stream, long value) {
        stream.write((byte) (value & 0xFF));
        stream.write((byte) (value >> 8 & 0xFF));
        stream.write((byte) (value >> 16 & 0xFF));
        stream.write((byte) (value >> 24 & 0xFF));
        stream.write((byte) (value >> 32 & 0xFF));
        stream.write((byte) (value >> 40 & 0xFF));
        stream.write((byte) (value >> 48 & 0xFF));
        stream.write((byte) (value >> 56 & 0xFF));
    }

    /**
     * Cursor defaults used every time a page is entered, either as the root or by a push.
     */
    private static void resetMenuCursor() {
        activeSlot = 1;
        selectedRow = 1;
        rowOffset = 0;
        entryCount = 0;
    }

    /**
     * Makes page the only page on the stack. Page 0 leads to gameState 3; every other page
     * leads to 4, and page 9 also calls stopAllPlayers and sets stageTime to -1.
     */
    private static void openRootMenu(int page) {
        if (page != 0 && windowRows == 7) {
            windowRows = 5;
        }

        pageDepth = 0;
        clearScreenPending = true;
        resetMenuCursor();
        pageStack[pageDepth] = page;
        currentEntries = pageEntries[page];
        countSelectable();

        // This tests gameState from before this call, so leaving the progress-bar states (3 and
        // below) skips the limit calculation here.
        if (gameState > 3) {
            computeVisibleLimits();
        }

        if (page == 0) {
            // When loggedIn is set and endingPending is not, the root page 0 immediately gets page
            // 31 pushed on top of it, and startupSync is raised.
            if (loggedIn && !endingPending) {
                startupSync = true;
                pushMenu(31);
            }

            stepIndex = 0;
            gameState = 3;
            loadingCaption = loadingText;
        } else {
            if (page == 9) {
                stopAllPlayers();
                stageTime = -1L;
            }

            gameState = 4;
        }
    }

    /**
     * Saves the current cursor at this depth, moves one level deeper and shows the page stage. It
     * then sets the page's default cursor and any message it needs.
     */
    private static void pushMenu(int page) {
        cursorStack[pageDepth] = activeSlot;
        savedWindowRows[pageDepth] = selectedRow;
        pageDepth++;
        pageStack[pageDepth] = page;
        currentEntries = pageEntries[page];
        resetMenuCursor();

        // Bit 1024 of word 2 in page 1's row is set when page 1 is pushed from root page 15, and
        // cleared when the root is some other page and availablePacks has more than one entry.
        // -1025 is the mask with only that bit clear.
        if (pageStack[0] == 15) {
            if (page == 1) {
                pageEntries[1][2] |= 1024;
            }
        } else if (availablePacks.length > 1) {
            pageEntries[1][2] &= -1025;
        }

        countSelectable();

        if (gameState > 3) {
            computeVisibleLimits();
        }

        // Pages 4, then 3, 6 and 16 start with the cursor on row 3 or 2 instead of the default 1
        // from resetMenuCursor.
        if (pageStack[pageDepth] == 4) {
            selectedRow = (activeSlot = 3);
        } else if (pageStack[pageDepth] == 3 || pageStack[pageDepth] == 6 || pageStack[pageDepth] == 16) {
            selectedRow = (activeSlot = 2);
        }

        if (page == 30) {
            pageTitleId = 166;
            showTextPage(167);
        } else if (page == 35) {
            pageTitleId = 247;
            showTextPage(248);
        } else if (page == 28) {
            pageTitleId = 161;
            showTextPage(162);
        } else if (page == 34) {
            pageTitleId = 154;
            showTextPage(251);
        }

        if (page == 21) {
            setCompositeByIndex(32, (!loggedIn ? 173 : 174));
        }

        // The cursor starts one past languageIndex, so languageIndex 2 puts page 18 on row 3. A languageIndex of -1
        // leaves the default in place.
        if (page == 18 && languageIndex > -1) {
            selectedRow = (activeSlot = languageIndex + 1);
        }
    }

    /**
     * Returns 0 and changes nothing when already at the root. Otherwise it drops one level,
     * restores that page's saved cursor and returns 1. Unlike pushMenu, it always recomputes
     * limits.
     */
    private static int popMenu() {
        if (pageDepth == 0) {
            return 0;
        }
        pageDepth--;
        rowOffset = 0;
        entryCount = 0;
        activeSlot = cursorStack[pageDepth];
        currentEntries = pageEntries[pageStack[pageDepth]];
        selectedRow = savedWindowRows[pageDepth];
        countSelectable();
        computeVisibleLimits();

        // Getting back to root page 0 switches the timer off.
        if (pageStack[pageDepth] == 0) {
            isTimerOn = false;
        }

        return 1;
    }

    /**
     * All three cases clear the screen to black. Only ordinary pages, the ones that are not page
     * 31 and not a short screen with entries, go on to draw the background and the header or
     * footer sprites.
     */
    private static void drawMenuBackground(Graphics graphics, int state, boolean showTitle) {
        selectBank(0, -1);
        setSpriteFrame(0);

        if (screenHeight < 200 && entryCount > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (pageStack[pageDepth] == 31) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // Frame 1 is used only for a non-zero state and only when the sheet has more than one
            // frame. It is set back to 0 straight after drawing, so the sprite is not left on
            // frame 1 for the next draw.
            if (sprites[55].imageSheet.frameCount > 1 && state != 0) {
                sprites[55].sheetFrame = 1;
            }

            sprites[55].drawGroup(graphics, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);
            sprites[55].sheetFrame = 0;

            if (sprites[59] != null) {
                // The header is skipped in landscape when the previous page was page 2
                if (screenWidth <= screenHeight || pageDepth < 1 || pageStack[pageDepth - 1] != 2) {
                    if (vendorBuild) {
                        sprites[59].drawGroup(graphics, 2, 0, screenWidth >> 1, 0, 0);
                    } else {
                        sprites[59].drawGroup(graphics, 1, 0, screenWidth >> 1, 0, 0);
                    }
                }

                if (showTitle) {
                    sprites[59].drawGroup(graphics, 0, 0, screenWidth >> 1, screenHeight, 0);
                } else {
                    // The footer sits one text line plus 6 pixels above the bottom, the same
                    // height paintScene uses for its banner.
                    sprites[56].drawGroup(graphics, 11, 0, 0, screenHeight - (fontHeight + 6), 0);
                }
            }
        }
    }

    /**
     * Only key 1 is handled. It steps through three modes: neither musicOption nor effectsOn
     * set, musicOption set, or effectsOn set. With direction 1 the order is none → music →
     * effects → none, and with -1 it is none → effects → music → none.
     */
    private static void changeOption(int key, int direction) {
        switch (key) {
            case 1:
                if (musicOption) {
                    musicOption = false;
                    if (direction == 1) {
                        effectsOn = true;
                    }
                    // In vendorBuild, the first flag passed is also true when effectsOn is set
                    // during state 4. In this branch musicOption is already false, so that is the
                    // only way it can be true.
                    setSoundFlags(( ((vendorBuild) ? musicOption || (effectsOn && gameState == 4) : musicOption)), effectsOn);
                    // The track restarts only when the root page is 0. This branch also needs
                    // vendorBuild, which the other two branches do not check here.
                    if (vendorBuild && pageStack[0] == 0) {
                        applyTrack(1);
                    }
                } else if (effectsOn) {
                    effectsOn = false;
                    if (direction == -1) {
                        musicOption = true;
                    }
                    setSoundFlags(musicOption, effectsOn);
                    if (pageStack[0] == 0) {
                        applyTrack(1);
                    }
                } else {
                    if (direction == 1) {
                        musicOption = true;
                    } else {
                        effectsOn = true;
                    }
                    setSoundFlags(( ((vendorBuild) ? musicOption || (effectsOn && gameState == 4) : musicOption)), effectsOn);
                    if (pageStack[0] == 0) {
                        // Action 2 (stop) is chosen only when the result leaves no sound on:
                        // musicOption is off and effectsOn is either off or not in vendorBuild.
                        // Otherwise action 1 (play) is chosen.
                        applyTrack(!(musicOption || (effectsOn && vendorBuild)) ? 2 : 1);
                    }
                }
                break;
        }
    }

  /*
   * Runs the menu and network-status screens of a MIDP game on a Canvas. Each tick, updateState
   * reads the current screen id from pageStack[pageDepth] and handles that screen's keys, its
   * timers and the end of the background thread requestThread. It then moves the selection
   * (activeSlot) and its row in the visible window (selectedRow) across entries that are not hidden.
   * paintScreen draws the header text, then drawMenu draws the scrolling list, then the soft keys.
   * drawMenu relies on selectableCount, so countSelectable must run whenever the entries change. All
   * state is in shared static fields; the loading text helpers share one dot counter.
   */



    /**
     * Screens with their own handling return early; every other screen falls through to shared
     * list navigation and then to the confirm and back keys, so their order matters.
     */
    private static void updateState(long elapsed) {
        if (pageStack[pageDepth] == 19) {
            updateStatsScreen();
            return;
        }
        if (pageStack[pageDepth] == 5 && pageTitleId == 4) {
            updateStatsScreen();
            return;
        }
        if (pageStack[pageDepth] == 22) {
            // On screen 22, slot 6 is a toggle: any of the three key pairs flips autoLogin and
            // swaps composite 28 between ids 58 and 59 instead of moving the selection.
            if (activeSlot == 6 && (isKeyPressed(32784L, 32772L) || isKeyPressed(65600L, 65792L) || isKeyPressed(16416L, 16416L))) {
                autoLogin = !autoLogin;
                setCompositeByIndex(28, autoLogin ? 58 : 59);
                return;
            }
        } else if (pageStack[pageDepth] != 29 && pageStack[pageDepth] != 31) {
            // Screens 23 to 26, 32 and 33 send keys to the text dialog when one exists and then
            // still fall through to navigation below.
            if (pageStack[pageDepth] != 23 && pageStack[pageDepth] != 24 && pageStack[pageDepth] != 25 && pageStack[pageDepth] != 26 && pageStack[pageDepth] != 32 && pageStack[pageDepth] != 33) {
                if (pageStack[pageDepth] == 36) {
                    if (isKeyPressed(16416L, 16416L) || isKeyPressed(4096L, 4096L)) {
                        handleMenuAction((byte) 65);
                        resetInputState();
                    }
                    return;
                }
            } else if (dialog != null) {
                dialog.handleInput();
            }
        } else if (requestThread != null && !requestThread.isAlive()) {
            runState |= 4;
            ServerApiClient.halted = false;
            popMenu();
            if (pageStack[pageDepth] != 27 && !containsId(8) && pageStack[pageDepth] != 21) {
                popMenu();
            }
            if (startupSync) {
                musicTrack = 34;
            }
            // A nonzero errorCode means the request failed; -1 gets message 180, and any other
            // value is looked up in errorTable.
            if (errorCode != 0) {
                if (containsId(6)) {
                    restoreBackup();
                }
                if (errorCode != -1) {
                    int i;
                    // Only the first 64 rows are searched; when the loop ends without a break, i
                    // equals 64, which marks a code with no entry of its own.
                    for (i = 0; i < 64; ++i) {
                        if (errorCode == errorTable[i][0]) {
                            showError(errorTable[i][1]);
                            break;
                        }
                    }
                    if (i == 64) {
                        // An unknown code is written into composite 36 as decimal text so that
                        // generic message 175 can show it.
                        setCompositeFromText(36, "" + errorCode);
                        showError(175);
                    }
                } else {
                    showError(180);
                }
                if (containsId(8)) {
                    popMenu();
                }
                // Screen 22 is pushed after a failure on screen 0, or on screen 21 when id 1 is
                // set, unless startupSync is set.
                if (pageStack[pageDepth] == 0 || (pageStack[pageDepth] == 21 && containsId(1))) {
                    if (!startupSync) {
                        pushMenu(22);
                    }
                }
                // A failed retryLogin request rebuilds the form and hides entry 2 of screen 21 and
                // entry 5 of screen 22 (bit 1024) before error screen 30 is pushed.
                if (retryLogin) {
                    if (!isTimerOn) {
                        popMenu();
                        resetMenuCursor();
                        pushMenu(22);
                    }
                    buildLoginForm();
                    pageEntries[21][2] |= 1024;
                    pageEntries[22][5] |= 1024;
                    resetMenuCursor();
                }
                retryLogin = false;
                pushMenu(30);
            } else {
                retryLogin = false;
                // On success the first id found among 2, 3, 1, 8 and 4 picks the follow-up; when
                // boardChunkSize is not -1, ids 2 and 1 hide and show entry 4 of screen 21.
                if (containsId(2)) {
                    clearError();
                    loggedIn = false;
                    setCompositeByIndex(32, 173);
                    if (boardChunkSize != -1) {
                        pageEntries[21][4] |= 1024;
                    }
                } else if (containsId(3)) {
                    pageEntries[21][2] |= 1024;
                    popMenu();
                    pushMenu(34);
                } else if (containsId(1)) {
                    if (boardChunkSize != -1) {
                        pageEntries[21][4] &= -1025;
                    }

                    if (pageStack[pageDepth] != 21 && containsId(3)) {
                        popMenu();
                    }
                    if (pageStack[pageDepth] != 21) {
                        popMenu();
                    }
                    loggedIn = true;
                    setCompositeByIndex(32, 174);
                    // Profile fields are copied and saved only when userName is non-empty, so an
                    // empty reply leaves the stored profile as it was.
                    if (userName != null && userName.length() > 0) {
                        savedName = userName;
                        savedPassword = userPassword;
                        savedEmail = userEmail;
                        saveProfile();
                    }
                    pageEntries[21][2] |= 1024;
                    // Clearing this value hides the left soft key on screen 22 slot 1 (see
                    // paintScreen).
                    pageActions[22][1] = 0;
                    resetMenuCursor();
                } else if (containsId(8)) {
                    dispatchMapCode();
                } else if (containsId(4)) {
                    popMenu();
                    pushMenu(35);
                }
                if (containsId(6)) {
                    clearSentStats();
                    saveStats();
                }
                // After pushing screen 36, the selectable count and visible limits are rebuilt for
                // the new entries; drawMenu would otherwise use stale counts.
                pushMenu(36);
                countSelectable();
                computeVisibleLimits();
            }
            startupSync = false;
        }

        if (pageStack[pageDepth] == 21 && activeSlot == 5) {
            if (isKeyPressed(32784L, 32772L) || isKeyPressed(65600L, 65792L) || isKeyPressed(16416L, 16416L)) {
                autoLogin = !autoLogin;
                setCompositeByIndex(28, autoLogin ? 58 : 59);
                return;
            }
        }
        // Screen 17 only leaves: it pops itself and sets gameState to 1 on the first tick it sees.
        if (pageStack[pageDepth] == 17) {
            saveProgress();
            popMenu();
            gameState = 1;
            return;
        }
        if (pageStack[pageDepth] == 1) {
            // On screen 1, the key pairs change the value of the selected slot through
            // changeOption by -1 or +1 rather than moving the selection.
            if (isKeyPressed(32784L, 32772L)) {
                changeOption(activeSlot, -1);
            } else if (isKeyPressed(65600L, 65792L) || isKeyPressed(16416L, 16416L)) {
                changeOption(activeSlot, 1);
            }
        }
        if (pageStack[pageDepth] == 9) {
            // Example: on the first tick stageTime is -1, so a 40 ms tick sets it to 40; ticks
            // then add up until 5000, when screen 10 is pushed and the counter goes back to -1.
            stageTime = stageTime == -1L ? elapsed : stageTime + elapsed;
            if (stageTime >= 5000L) {
                stageTime = -1L;
                pushMenu(10);
            }
        } else if (pageStack[pageDepth] == 10) {
            stageTime = stageTime == -1L ? elapsed : stageTime + elapsed;
            // Screen 10 calls quitToMenu after 20 seconds; stageTime is not reset here.
            if (stageTime >= 20000L) {
                quitToMenu();
            }

            // Screen 10 has only slots 1 and 2, and selectedRow mirrors activeSlot; moving past
            // either end wraps to the other.
            if (isKeyRepeated(131076L, 131136L)) {
                --activeSlot;
                --selectedRow;
                if (activeSlot <= 0) {
                    selectedRow = activeSlot = 2;
                }
            } else if (isKeyRepeated(262400L, 262160L)) {
                ++activeSlot;
                ++selectedRow;
                if (activeSlot > 2) {
                    selectedRow = activeSlot = 1;
                }
            }
        } else if (entryCount > 0) {
            if (isKeyRepeated(131076L, 131136L)) {
                if (rowOffset > 0) {
                    --rowOffset;
                }
            }

            if (isKeyRepeated(262400L, 262160L)) {
                if (pageTitleId == 4) {
                    // With pageTitleId 4 scrolling stops once the offset plus half the visible
                    // rows reaches entryCount; otherwise panelRows rows must still fit.
                    if (rowOffset + visibleRows / 2 < entryCount) {
                        ++rowOffset;
                    }
                } else if (rowOffset + panelRows < entryCount) {
                    ++rowOffset;
                }
            }

        } else {
            // The back-moving key pair is tested first, so it wins when both pairs are held, and a
            // held key repeats every tick.
            if (!isKeyRepeated(131076L, 131136L) && !isKeyPressed(131076L, 131136L)) {
                if (isKeyRepeated(262400L, 262160L) || isKeyPressed(262400L, 262160L)) {
                    // Skip hidden entries; entry 2 of screen 1 is skipped when at most one pack exists
                    do {
                        ++activeSlot;
                        // Passing the last entry wraps to slot 1 and sets selectedRow to -10, so
                        // the increment below gives -9, which puts the selection on the first row.
                        if (activeSlot > currentEntries.length - 3) {
                            activeSlot = 1;
                            selectedRow = -10;
                        }
                    } while ((currentEntries[activeSlot] & 1024) != 0 || availablePacks.length <= 1 && pageStack[pageDepth] == 1 && activeSlot == 2);
                    // Example: with windowRows 4 and selectedRow 4, moving forward gives 5,
                    // which is clamped to 4, so the window scrolls while the selection stays on
                    // the bottom row.
                    ++selectedRow;
                    if (selectedRow == -9) {
                        selectedRow = 1;
                    } else if (selectedRow > windowRows) {
                        selectedRow = windowRows;
                    }
                }
            } else {
                // Moving back mirrors the forward case: wrapping to the last entry sets -10, the
                // decrement gives -11, and that puts the selection on the bottom row,
                // windowRows.
                do {
                    --activeSlot;
                    if (activeSlot <= 0) {
                        activeSlot = currentEntries.length - 3;
                        selectedRow = -10;
                    }
                } while ((currentEntries[activeSlot] & 1024) != 0 || availablePacks.length <= 1 && pageStack[pageDepth] == 1 && activeSlot == 2);
                --selectedRow;
                if (selectedRow == -11) {
                    selectedRow = windowRows;
                } else if (selectedRow < 1) {
                    selectedRow = 1;
                }
            }
        }
        // Confirm is ignored on screen 27 slot 2 while recoveryName is null; screen 9 consumes the key
        // without running an operation.
        if ((isKeyPressed(16416L, 16416L) || isKeyPressed(4096L, 4096L)) && (pageStack[pageDepth] != 27 || activeSlot != 2 || recoveryName != null)) {
            if (pageStack[pageDepth] != 9) {
                // While a dialog is open, confirm runs the row's second-to-last operation whatever
                // the slot; otherwise it runs the operation stored at activeSlot.
                handleMenuAction(dialog != null ? pageActions[pageStack[pageDepth]][pageActions[pageStack[pageDepth]].length - 2] : pageActions[pageStack[pageDepth]][activeSlot]);
                resetInputState();
                return;
            }
        } else {
            if (isKeyPressed(8192L, 8192L)) {
                // On screen 15 slot 1 the back key does nothing; paintScreen hides the right soft
                // key in the same case.
                if (pageStack[pageDepth] == 15 && activeSlot == 1) {
                    return;
                }

                handleMenuAction(pageActions[pageStack[pageDepth]][pageActions[pageStack[pageDepth]].length - 1]);
                resetInputState();
            }

        }
    }

    /**
     * Counts entries 1 to length-3 that are not hidden and whose id is not 43; screen 18 counts
     * every entry. Example: ids {h, 10, 43, 12, x, y} with none hidden gives 2.
     */
    private static void countSelectable() {
        selectableCount = 0;

        for (int i = 1; i < currentEntries.length - 2; ++i) {
            if ((currentEntries[i] & 1024) == 0 && currentEntries[i] != 43 || pageStack[pageDepth] == 18) {
                ++selectableCount;
            }
        }

    }

    private static void drawMenu(Graphics g) {
        if (pageStack[pageDepth] != 1 && selectableCount > 0) {
            // When there are more entries than windowRows rows, only windowRows rows are
            // drawn and the rest scroll.
            int visibleCount = selectableCount > windowRows ? windowRows : selectableCount;
            // The list is centred on the space between barY and the bottom of the screen, moved 16
            // pixels down, and some screens shift it further to make room for their header.
            int startY = (screenHeight + barY >> 1) + 16;
            if (pageStack[pageDepth] == 3 || pageStack[pageDepth] == 4 || pageStack[pageDepth] == 6 || pageStack[pageDepth] == 14 || pageStack[pageDepth] == 16) {
                startY += 24;
                if (pageStack[pageDepth] == 4) {
                    startY -= 8;
                }
            }
            int panelWidth = sprites[56].getFrameWidth(0, 0);
            // Rows are 1.5 font heights apart, two font heights on screens 21 and 22, and never
            // less than three quarters of highlight frame 1 when more than two rows show.
            int lineHeight = fontHeight * 3 / 2;
            if (pageStack[pageDepth] == 22 || pageStack[pageDepth] == 21) {
                lineHeight = fontHeight << 1;
            }
            if (windowRows > 2 && lineHeight < 3 * sprites[56].getFrameHeight(1, 0) / 4) {
                lineHeight = 3 * sprites[56].getFrameHeight(1, 0) / 4;
            }
            if (screenHeight < 200 && pageStack[0] == 15) {
                lineHeight = fontHeight * 2;
            }
            // Moves up by half the list height so the rows are centred; example: 4 rows of 18
            // pixels move startY up by 36.
            startY -= visibleCount * lineHeight / 2;
            int filled = 0;
            int[] frameIndices = new int[windowRows];
            // Windowed mode keeps the selection on row selectedRow - 1, then fills earlier rows
            // walking back and later rows walking forward, skipping hidden entries.
            if (selectableCount > windowRows) {
                if (selectedRow >= windowRows) {
                    selectedRow = windowRows;
                }
                // The selected entry keeps its row; visible entries are gathered before and after it
                int before = selectedRow - 1;
                int count = 1;
                frameIndices[selectedRow - 1] = activeSlot;
                // If too few visible entries come before the selection, the first rows keep index
                // 0 and are skipped when drawing, so they stay blank.
                for (int index = activeSlot - 1; index >= 1 && before != 0; --index) {
                    if ((pageEntries[pageStack[pageDepth]][index] & 1024) == 0) {
                        --before;
                        frameIndices[before] = index;
                        ++count;
                    }
                }
                for (int index = activeSlot + 1; index < currentEntries.length - 2 && count != windowRows; ++index) {
                    if ((pageEntries[pageStack[pageDepth]][index] & 1024) == 0) {
                        frameIndices[count++] = index;
                    }
                }
            } else {
                // When everything fits, the visible entries fill the rows in order starting at the
                // top.
                for (int index = 1; index < currentEntries.length - 2; ++index) {
                    if ((pageEntries[pageStack[pageDepth]][index] & 1024) == 0) {
                        frameIndices[filled++] = index;
                    }
                }
            }
            selectBank(1, -1);
            setSpriteFrame(0);
            int indexCount = availablePacks.length;
            for (int row = 0; row < visibleCount; ++row) {
                // Index 0 marks an empty row, since list entries start at index 1.
                if (frameIndices[row] != 0) {
                    g.setClip(0, 0, Flags.screenWidth, screenHeight);
                    int textWidth;
                    if (pageStack[pageDepth] == 18) {
                        if (frameIndices[row] > indexCount) {
                            // On screen 18, entries beyond availablePacks.length take text from
                            // backLabels, while lower entries map through availablePacks and
                            // packIds into packNames.
                            textWidth = activeSlot == frameIndices[row] ? measureSequence(backLabels[languageIndex]) : measureSequence(backLabels[activeSlot - 1]);
                        } else {
                            textWidth = measureSequence(packNames[packIds[availablePacks[frameIndices[row] - 1]]]);
                        }
                    } else {
                        textWidth = measureTextById(currentEntries[frameIndices[row]]);
                    }
                    if (textWidth > Flags.screenWidth) {
                        textWidth = Flags.screenWidth;
                    }
                    int centerY = startY + row * lineHeight;
                    if (frameIndices[row] == activeSlot) {
                        // The highlight is a whole number of panel tiles with end caps; example:
                        // text 100 wide and panels 24 wide give 4 tiles, a bar 96 wide starting at
                        // (screenWidth - 96) / 2.
                        int tiles = textWidth / panelWidth;
                        if (tiles == 0) {
                            tiles++;
                        }
                        int barWidth = panelWidth * tiles;
                        if (pageStack[pageDepth] != 28 && pageStack[pageDepth] != 29 && pageStack[pageDepth] != 36 && pageStack[pageDepth] != 30 && pageStack[pageDepth] != 31) {
                            int column = 0;
                            while (column < tiles) {
                                sprites[56].drawGroup(g, 0, 0, (Flags.screenWidth - barWidth >> 1) + panelWidth * column, centerY, 0);
                                column++;
                            }
                            sprites[56].drawGroup(g, 1, 0, Flags.screenWidth - barWidth >> 1, centerY, 0);
                            sprites[56].drawGroup(g, 2, 0, Flags.screenWidth + barWidth >> 1, centerY, 0);
                        }
                        // The toggle rows also get two animated markers set apart by the width of
                        // text 155.
                        if (pageStack[pageDepth] == 22 && activeSlot == 6 || pageStack[pageDepth] == 21 && activeSlot == 5) {
                            arrowLeft.advanceFrame();
                            arrowRight.advanceFrame();
                            sprites[56].drawGroup(g, arrowLeft.animIndex, arrowLeft.frameIndex, Flags.screenWidth - measureTextById(155) >> 1, centerY, 0);
                            sprites[56].drawGroup(g, arrowRight.animIndex, arrowRight.frameIndex, Flags.screenWidth + measureTextById(155) >> 1, centerY, 0);
                        }
                        // Frame 1 is set just for the selected row's text and frame 0 is restored
                        // after each row.
                        selectBank(1, -1);
                        setSpriteFrame(1);
                    }
                    int textY = centerY - lineHeight / 2;
                    int areaWidth = Flags.screenWidth;
                    int areaHeight = lineHeight;
                    if (pageStack[pageDepth] == 18) {
                        if (frameIndices[row] > indexCount) {
                            if (activeSlot == frameIndices[row]) {
                                drawWrapped(g, backLabels[languageIndex], 0, textY, areaWidth, areaHeight, 0, 3);
                            } else {
                                drawWrapped(g, backLabels[activeSlot - 1], 0, textY, areaWidth, areaHeight, 0, 3);
                            }
                        } else {
                            drawWrapped(g, packNames[packIds[availablePacks[frameIndices[row] - 1]]], 0, textY, areaWidth, areaHeight, 0, 3);
                        }
                    } else if (pageStack[pageDepth] == 29) {
                        selectBank(0, -1);
                        setSpriteFrame(0);
                        // A nonzero lastHttpStatus ends the wait here during painting: the status
                        // is looked up in the 64 errorTable rows, a status with no row shows
                        // message 175, and screen 30 replaces the two popped screens.
                        if (ServerApiClient.lastHttpStatus != 0) {
                            int code;
                            for (code = 0; code < 64; ++code) {
                                if (ServerApiClient.lastHttpStatus == errorTable[code][0]) {
                                    showError(errorTable[code][1]);
                                    break;
                                }
                            }
                            if (code == 64 && ServerApiClient.lastHttpStatus != errorTable[code - 1][0]) {
                                setCompositeFromText(36, "" + ServerApiClient.lastHttpStatus);
                                showError(175);
                            }
                            popMenu();
                            popMenu();
                            pushMenu(30);
                            // Clearing the status stops a later frame from handling the same reply
                            // again.
                            ServerApiClient.lastHttpStatus = 0;
                        } else {
                            // While no status has arrived, message 163 is drawn centred with
                            // animated dots.
                            drawLoadingText(g, 163, Flags.screenWidth >> 1, screenHeight >> 1, 3);
                        }
                    } else if (pageStack[pageDepth] == 31) {
                        selectBank(0, -1);
                        setSpriteFrame(0);
                        if (ServerApiClient.lastHttpStatus != 0) {
                            int code;
                            for (code = 0; code < 64; code++) {
                                if (ServerApiClient.lastHttpStatus == errorTable[code][0]) {
                                    showError(errorTable[code][1]);
                                    break;
                                }
                            }
                            if (code == 64 && ServerApiClient.lastHttpStatus != errorTable[code - 1][0]) {
                                setCompositeFromText(36, (new StringBuffer()).append("").append(ServerApiClient.lastHttpStatus).toString());
                                showError(175);
                            }
                            popMenu();
                            popMenu();
                            pushMenu(30);
                            ServerApiClient.lastHttpStatus = 0;
                        } else {
                            drawLoadingText(g, 179, Flags.screenWidth >> 1, screenHeight >> 1, 3);
                        }
                    } else if (pageStack[pageDepth] == 36) {
                        selectBank(0, -1);
                        setSpriteFrame(0);
                        drawTextById(g, 252, Flags.screenWidth >> 1, screenHeight >> 1, 3);
                    } else {
                        // Other screens draw the entry's text centred in a full-width band
                        // one line high around the row centre.
                        drawWrappedById(g, currentEntries[frameIndices[row]], 0, textY, areaWidth, areaHeight, 0, 3);
                    }
                    selectBank(1, -1);
                    setSpriteFrame(0);
                }
            }
            // Scroll arrows appear only when the list is windowed and the header id is not 43.
            if (selectableCount > windowRows) {
                selectBank(1, -1);
                setSpriteFrame(2);
                int headerId = currentEntries[0] & 255;
                if (headerId != 43) {
                    // Scroll arrows above and below the list
                    int topY = startY - 16;
                    // Example: startY 100, lineHeight 18 and 4 rows give topY 84 and bottomY 100 +
                    // 54 + (16 - 4) = 166; each arrow then sits half a font height further out.
                    int bottomY = startY + (windowRows - 1) * lineHeight + (startY - topY - lineHeight / 4);
                    arrowUp.advanceFrame();
                    Flags.arrowDown.advanceFrame();
                    g.setClip(0, 0, Flags.screenWidth, screenHeight);
                    int upArrowY = topY - (fontHeight >> 1);
                    int downArrowY = bottomY + (fontHeight >> 1);
                    sprites[56].drawGroup(g, arrowUp.animIndex, arrowUp.frameIndex, Flags.screenWidth >> 1, upArrowY, 0);
                    sprites[56].drawGroup(g, Flags.arrowDown.animIndex, Flags.arrowDown.frameIndex, Flags.screenWidth >> 1, downArrowY, 0);
                }
            }
        }
    }

    /**
     * The paint order is background, dialog, header, list, HUD, progress bar, timer and then soft
     * keys; screen 17 draws nothing and the stats screens replace all of it.
     */
    private static void paintScreen(Graphics g) {
        if (pageStack[pageDepth] == 17) {
            return;
        }

        drawMenuBackground(g, -1862270976, false);
        if (pageStack[pageDepth] != 19 && (pageStack[pageDepth] != 5 || pageTitleId != 4)) {
            if ((pageStack[pageDepth] == 23 || pageStack[pageDepth] == 24 || pageStack[pageDepth] == 25 || pageStack[pageDepth] == 26 || pageStack[pageDepth] == 32 || pageStack[pageDepth] == 33)
                    && dialog != null) {
                dialog.paint(g, (screenHeight - barY >> 1) + barY);
            }

            g.setClip(0, 0, Flags.screenWidth, screenHeight);
            // The header id is the low byte of entry 0, or pageTitleId for scrolling lists; id 43
            // draws no header.
            int index = currentEntries[0] & 255;
            if (entryCount > 0) {
                index = pageTitleId;
            }

            if (index != 43) {
                selectBank(1, -1);
                setSpriteFrame(2);
                // On screen 18 the height comes from the wrapped line count of languageTitles; other
                // screens add pixelSpacing to each line.
                int textTop = computeBottomMargin();
                int textWidth = Flags.screenWidth;
                if (pageStack[pageDepth] == 18) {
                    int textHeight = countLines(languageTitles[activeSlot - 1], textWidth) * fontHeight;
                    drawWrapped(g, languageTitles[activeSlot - 1], 0, textTop, textWidth, textHeight, 0, 3);
                } else {
                    int pixelHeight = countLinesById(index, textWidth) * (fontHeight + pixelSpacing);
                    drawWrappedById(g, index, 0, textTop, textWidth, pixelHeight, 0, 3);
                }
            }

            drawMenu(g);
            drawPageText(g);
            drawOptionsList(g);
            drawGameOver(g);
            // The left soft key gets id 43, the same id the header check skips, on the toggle
            // rows, on screen 27 slot 2 without a recoveryName, and on screen 22 slot 1 while
            // pageActions[22][1] is zero.
            if (pageStack[pageDepth] != 22 || activeSlot != 6) {
                if (pageStack[pageDepth] != 21 || activeSlot != 5) {
                    if (pageStack[pageDepth] != 27 || activeSlot != 2 || recoveryName != null && recoveryName.compareTo("") != 0) {
                        if (pageStack[pageDepth] != 22 || activeSlot != 1 || pageActions[22][1] != 0) {
                            if (pageStack[pageDepth] == 1 && activeSlot == 1) {
                                drawSoftKeys(g, 43, currentEntries[currentEntries.length - 1]);
                                return;
                            }

                            // Screen 15 slot 1 hides the right key instead, matching updateState,
                            // where its back key is ignored.
                            if (pageStack[pageDepth] == 15 && activeSlot == 1) {
                                drawSoftKeys(g, currentEntries[currentEntries.length - 2], 43);
                                return;
                            }

                            // The last two currentEntries entries are the left and right soft key
                            // label ids.
                            int leftKey = currentEntries[currentEntries.length - 2];
                            int rightKey = currentEntries[currentEntries.length - 1];
                            drawSoftKeys(g, leftKey, rightKey);
                            return;
                        }
                    }
                }
            }

            drawSoftKeys(g, 43, currentEntries[currentEntries.length - 1]);
        } else {
            drawStatsScreen(g);
        }
    }

    /**
     * Draws message text loadingTextIndex followed by zero to three dots, and takes MIDP anchor
     * bits.
     */
    private static void drawLoadingText(Graphics g, int loadingTextIndex, int x, int y, int anchor) {
        int loadingTextWidth = measureTextById(loadingTextIndex);
        String dot = ".";
        int dotWidth = measureText(dot);
        selectBank(0, -1);
        setSpriteFrame(0);
        // Centring uses only the text width, so the dots grow to the right of centre; right
        // alignment reserves three dots and the gap so the text never shifts.
        if ((anchor & 1) != 0) {
            x -= loadingTextWidth >> 1;
        } else if ((anchor & 8) != 0) {
            // Example: text 60 wide, dots 4 wide and a gap of 2 moves x left by 74.
            x -= loadingTextWidth + 3 * dotWidth + glyphGap;
        }

        // Once x is adjusted, HCENTER and RIGHT are cleared and LEFT is set, so the text and every
        // dot are drawn from their left edge.
        anchor &= -2;
        anchor &= -9;
        anchor |= 4;
        drawTextById(g, loadingTextIndex, x, y, anchor);
        x += loadingTextWidth + glyphGap;
        // Trailing dots cycle through 0 to 3
        dotFrame = (dotFrame + 1) % 4;

        // Example: dotFrame 2 becomes 3 and draws three dots; the next call makes it 0 and draws
        // none.
        for (int i = 0; i < dotFrame; ++i) {
            drawText(g, encodeText(dot), x, y, anchor);
            x += dotWidth;
        }

    }

    /**
     * Does the same as drawLoadingText for a plain string, and advances the same dotFrame counter.
     */
    private static void drawTextWithDots(Graphics g, String text, int x, int y, int anchor) {
        selectBank(0, -1);
        setSpriteFrame(0);
        int textWidth = measureText(text);
        String dot = ".";
        int dotWidth = measureText(dot);
        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= textWidth + 3 * dotWidth + glyphGap;
        }

        anchor &= -2;
        anchor &= -9;
        anchor |= 4;
        drawText(g, encodeText(text), x, y, anchor);
        x += textWidth + glyphGap;
        dotFrame = (dotFrame + 1) % 4;

        for (int i = 0; i < dotFrame; ++i) {
            drawText(g, encodeText(dot), x, y, anchor);
            x += dotWidth;
        }

    }

  /*
   * Holds the game canvas's shared static state and runs the menu system, draws bordered panels
   * and the soft-key bar. Each menu item's byte action code from pageActions goes to
   * handleMenuAction. Its cases move through menus with pushMenu and popMenu, which work on
   * pageStack, cursorStack and pageDepth. They also start or resume play, apply audio choices,
   * fill the local and online score views, and drive the account forms. Those forms use one
   * CharInputField held in dialog, created when an input menu opens and cleared once its text is
   * accepted or cancelled. Menu entries are int arrays in pageEntries whose bit 0x400 is read by
   * isItemHidden to pick branches, and text is laid out into textLines for the panels that
   * drawPanel frames.
   */


    /**
     * Runs one menu action code. Nearly every case returns itself; only cases 61 and 65 break out
     * to the final applyTrack(1). Codes with no case (13, 54 and any above 65) do nothing. Several
     * cases call this method again with another code to reuse its steps, for example 18 to pop a
     * menu or 52 to submit credentials.
     */
    private static void handleMenuAction(byte action) {
        switch (action) {
            case 0:
                return;
            case 1:
                pushMenu(1);
                return;
            case 2:
                computeRowLayout();
                pushMenu(2);
                return;
            case 3:
                pushMenu(7);
                return;
            case 4:
                gamesPlayed++;
                saveStats();
                inGame = true;
                saveAll();
                preparePendingUrl();
                return;
            case 5:
                pushMenu(8);
                return;
            case 6:
                exitApp();
                return;
            case 7:
                // hardMode is set only when item 2 was picked. In level-select mode the world is
                // taken from the parent menu's selection, shifted by one: a parent selection of 3
                // loads levelTable[2][0].
                showGroupTitle = true;
                hardMode = activeSlot == 2;
                if (levelSelectPlay) {
                    startLevel(levelTable[cursorStack[pageDepth - 1] - 1][0]);
                    showLevelTitle();
                    return;
                }
                startIntro();
                noGameOver = true;
                return;
            case 8:
                // showGroupTitle is set only when the current level is the first level of its world.
                if (currentLevel == levelTable[findGroupIndex(currentLevel)][0]) {
                    showGroupTitle = true;
                }
                levelSelectPlay = false;
                showLevelTitle();
                return;
            case 9:
                pushMenu(5);
                dispatchMapCode();
                return;
            case 10:
                pushMenu(3);
                return;
            case 11:
                // Audio is applied again before leaving the menu. fuseTicks is reset only when
                // musicTrack is 11, and hudDirty 255 redraws the whole HUD.
                if (vendorBuild) {
                    setSoundFlags(musicOption, effectsOn);
                }
                if (musicTrack == 11) {
                    fuseTicks = 0L;
                }
                applyTrack(1);
                gameState = 7;
                hudDirty = 255;
                return;
            case 12:
                if (vendorBuild) {
                    setSoundFlags(musicOption, effectsOn);
                }
                retryLevel();
                return;
            case 14:
                // Runs the action bound to the item now selected in the top menu, so one code can
                // stand in for whatever that item holds.
                handleMenuAction(pageActions[pageStack[pageDepth]][activeSlot]);
                return;
            case 15:
                pushMenu(6);
                return;
            case 16:
                // From menu 10 quitToMenu resets the level and opens screen 0; any other menu
                // only opens screen 0.
                if (pageStack[pageDepth] == 10) {
                    quitToMenu();
                    return;
                }
                openRootMenu(0);
                return;
            case 17:
                pushMenu(10);
                return;
            case 18:
                {
                    popMenu();
                    return;
                }
            case 19:
                showGroupTitle = true;
                levelSelectPlay = true;
                pushMenu(11);
                return;
            case 20:
                pushMenu(12);
                return;
            case 21:
                pushMenu(11);
                return;
            case 22:
                levelSelectPlay = false;
                // Progress still in world 0 with currentLevel 1 skips the world screens and goes
                // straight to menu 11 through action 21.
                if (unlockedLevel != 23 && findGroupIndex(unlockedLevel) == 0 && currentLevel == 1) {
                    handleMenuAction((byte) 21);
                    return;
                }
                // Clears bit 0x400 from entries 1 to length - 3 of menus 12 and 13, so entry 0 and
                // the last two entries keep their bits.
                for (int i = 1; i < pageEntries[12].length - 2; i++) {
                    pageEntries[12][i] &= ~0x400;
                }
                for (int i = 1; i < pageEntries[13].length - 2; i++) {
                    pageEntries[13][i] &= ~0x400;
                }
                if (currentLevel == 1) {
                    pageEntries[13][2] |= 0x400;
                }
                // Outside world 0, bit 0x400 is set on pageEntries[12] entries world + 1 up to 7. With
                // unlockedLevel in world 3 the loop runs i = 6..3 and marks entries 7..4. Levels
                // above 22 count as world 7, so the loop does not run.
                if (unlockedLevel != 23 && findGroupIndex(unlockedLevel) == 0) {
                    pageEntries[13][3] |= 0x400;
                } else {
                    int world = findGroupIndex(unlockedLevel);
                    if (unlockedLevel > 22) {
                        world = 7;
                    }
                    for (int i = 6; i > world - 1; i--) {
                        pageEntries[12][i + 1] |= 0x400;
                    }
                }
                pushMenu(13);
                return;
            case 23:
                {
                    levelSelectPlay = false;
                    popMenu();
                    return;
                }
            case 24:
                if (currentLevel == 1) {
                    handleMenuAction((byte) 21);
                    return;
                }
                pushMenu(14);
                return;
            case 25:
                {
                    // Leaving a child of menu 14: early progress pops three levels back. Otherwise
                    // the stack is collapsed to the root, its stored selection is restored and
                    // action 22 rebuilds the level menus.
                    if (pageStack[pageDepth - 1] == 14) {
                        if (unlockedLevel != 23 && findGroupIndex(unlockedLevel) == 0 && currentLevel == 1) {
                            popMenu();
                            popMenu();
                            popMenu();
                            return;
                        }
                        pageDepth = 0;
                        activeSlot = cursorStack[pageDepth];
                        handleMenuAction((byte) 22);
                        return;
                    }
                    popMenu();
                    return;
                }
            case 26:
                currentLevel = 1;
                saveProgress();
                pushMenu(11);
                return;
            case 27:
                {
                    musicOption = false;
                    effectsOn = false;
                    // The pick sets the two audio flags: item 1 sets musicOption, item 2 sets
                    // effectsOn, and any other item leaves both off.
                    if (activeSlot == 1) {
                        musicOption = true;
                    } else if (activeSlot == 2) {
                        effectsOn = true;
                    }
                    saveProgress();
                    popMenu();
                    boolean music;
                    boolean effects;
                    // With effectsOn, setSoundFlags turns music and effects both on; otherwise
                    // music follows musicOption and effects stay off.
                    if (effectsOn) {
                        music = true;
                        effects = true;
                    } else {
                        music = musicOption;
                        effects = false;
                    }
                    setSoundFlags(music, effects);
                    gameState = 1;
                    return;
                }
            case 28:
                pushMenu(16);
                return;
            case 29:
                {
                    saveProgress();
                    popMenu();
                    return;
                }
            case 30:
                {
                    // Menu entry 0 is not an option, so the selected item is shifted down by one
                    // before it is applied.
                    selectLanguage(activeSlot - 1);
                    popMenu();
                    return;
                }
            case 31:
                {
                    selectLanguage(activeSlot - 1);
                    popMenu();
                    return;
                }
            case 32:
                buildLanguageMenu(true);
                pushMenu(18);
                return;
            case 33:
                pushMenu(19);
                fillLocalScores();
                statsTab = 0;
                selectBank(1, -1);
                setSpriteFrame(2);
                // Rows that fit between the frame, three header lines and the panel edge. For
                // example, height 220, font 12 and edge 10 give (220-32-36-6-10)/12 = 11. Screens
                // under 200 pixels high get one extra row.
                visibleRows = (screenHeight - 32 - 3 * Flags.fontHeight - 6 - sprites[56].getFrameHeight(5, 0)) / Flags.fontHeight;
                if (screenHeight < 200) {
                    visibleRows++;
                }
                computeRowHeights();
                return;
            case 34:
                // When boardChunkSize is not -1, bit 0x400 of pageEntries[21][4] is set when not
                // logged in and cleared when logged in. Entry 2 is marked whenever a saved user name
                // exists.
                if (boardChunkSize != -1) {
                    if (!loggedIn) {
                        pageEntries[21][4] |= 0x400;
                    } else {
                        pageEntries[21][4] &= ~0x400;
                    }
                }
                if (savedName != null && savedName.compareTo("") != 0) {
                    pageEntries[21][2] |= 0x400;
                }
                pushMenu(21);
                return;
            case 35:
                {
                    // The title height is measured with font 1 and style 2, then the rows are
                    // sized in font 0. Menu 5 is pushed under menu 29, so popping after the
                    // request returns to the score menu.
                    sprites[55].imageSheet.setFrame(0);
                    scoreViews++;
                    saveStats();
                    pushMenu(5);
                    pageIndex = 0;
                    selectBank(1, -1);
                    setSpriteFrame(2);
                    int titleHeight = Flags.fontHeight;
                    selectBank(0, -1);
                    setSpriteFrame(0);
                    visibleRows = (screenHeight - 32 - titleHeight - 2 * Flags.fontHeight - 6 - sprites[56].getFrameHeight(5, 0)) / Flags.fontHeight;
                    if (screenHeight < 200) {
                        visibleRows++;
                    }
                    pushMenu(29);
                    scorePages = null;
                    requestOnlineScores();
                    return;
                }
            case 36:
                // When logged in, this logs out.
                if (loggedIn) {
                    pushMenu(29);
                    logout();
                    clearError();
                    return;
                }
                // When auto-login is on and a name is saved, the saved credentials are copied and
                // submitted at once through action 52, on the log-in form's layout (52 reads it).
                if (autoLogin && savedName != null && savedName.length() > 0) {
                    userName = savedName;
                    userPassword = savedPassword;
                    userEmail = savedEmail;
                    buildLoginForm();
                    handleMenuAction((byte) 52);
                    return;
                }
                buildLoginForm();
                pageEntries[22][5] |= 0x400;
                pushMenu(22);
                clearError();
                // Label of item 29: the saved name or the current name in upper case, or text 164
                // if neither exists. Item 30 gets 165 or 164 depending on whether the password is
                // empty.
                if (savedName != null && savedName.compareTo("") != 0) {
                    userName = savedName;
                    setCompositeFromText(29, savedName.toUpperCase());
                } else if (userName != null && userName.compareTo("") != 0) {
                    setCompositeFromText(29, userName.toUpperCase());
                } else {
                    setCompositeByIndex(29, 164);
                }
                if (savedPassword != null) {
                    userPassword = savedPassword;
                    setCompositeByIndex(30, savedPassword.length() != 0 ? 165 : 164);
                    return;
                }
                if (userPassword != null) {
                    setCompositeByIndex(30, userPassword.length() != 0 ? 165 : 164);
                    return;
                }
                setCompositeByIndex(30, 164);
                return;
            case 37:
                pushMenu(23);
                // Each input case opens its menu, then a fresh field, then seeds it with the
                // current value. The cursor goes on the last character, and selectedIndex is that
                // character's index from indexOfChar; scrollToCursor is then called.
                dialog = new CharInputField(16, 1);
                dialog.setArrows(arrowUp, Flags.arrowDown, arrowLeft, arrowRight);
                if (userName != null && userName.length() > 0) {
                    dialog.text = userName;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectedIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.scrollToCursor();
                    return;
                }
                return;
            case 38:
                pushMenu(24);
                dialog = new CharInputField(30, 2);
                dialog.setArrows(arrowUp, Flags.arrowDown, arrowLeft, arrowRight);
                if (userPassword != null && userPassword.length() > 0) {
                    dialog.text = userPassword;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectedIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.scrollToCursor();
                    return;
                }
                return;
            case 39:
                pushMenu(25);
                dialog = new CharInputField(30, 2);
                dialog.setArrows(arrowUp, Flags.arrowDown, arrowLeft, arrowRight);
                if (passwordConfirm != null && passwordConfirm.length() > 0) {
                    dialog.text = passwordConfirm;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectedIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.scrollToCursor();
                    return;
                }
                return;
            case 40:
                pushMenu(26);
                dialog = new CharInputField(256, 3);
                dialog.setArrows(arrowUp, Flags.arrowDown, arrowLeft, arrowRight);
                if (userEmail != null && userEmail.length() > 0) {
                    dialog.text = userEmail;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectedIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.scrollToCursor();
                    return;
                }
                return;
            case 41:
                clearError();
                // Logging out clears every credential and resets items 29, 30 and 37 to text 164
                // before the form is rebuilt.
                loggedIn = false;
                userName = null;
                userPassword = null;
                passwordConfirm = null;
                userEmail = null;
                setCompositeByIndex(29, 164);
                setCompositeByIndex(30, 164);
                setCompositeByIndex(37, 164);
                buildRegisterForm();
                pushMenu(22);
                return;
            case 42:
                // Recovery fields prefer the saved values over the current ones and stay null when
                // both are null.
                recoveryName = savedName != null ? savedName : userName != null ? userName : null;
                recoveryEmail = savedEmail != null ? savedEmail : userEmail != null ? userEmail : null;
                pushMenu(27);
                return;
            case 43:
                // Names shorter than 3 characters put error text 170 into item 31 and push menu
                // 30. The dialog is kept so the entry can continue.
                if (dialog.text.length() < 3) {
                    showError(170);
                    pushMenu(30);
                    return;
                }
                userName = dialog.text;
                // Action 18 pops the input menu first, so the item 29 label is set on the form
                // menu underneath.
                handleMenuAction((byte) 18);
                if (userName.length() != 0) {
                    // shorten the name until it fits beside the item icon, marking the cut with "..."
                    int iconWidth = sprites[56].getFrameWidth(9, arrowLeft.frameIndex);
                    int ellipsisWidth = measureText("[...]");
                    // Example: width 176 and an icon 10 wide give maxWidth 140. Each pass drops
                    // two characters until name plus the "[...]" width fits. wasShortened copies
                    // the flag before the check, so it is 1 only after at least one cut.
                    int maxWidth = screenWidth - 16 - 2 * iconWidth;
                    displayName = userName;
                    int nameWidth = measureText(displayName);
                    int shortened = 0;
                    int wasShortened;
                    while (true) {
                        wasShortened = shortened;
                        if (nameWidth + ellipsisWidth <= maxWidth) {
                            break;
                        }
                        displayName = displayName.substring(0, displayName.length() - 2);
                        nameWidth = measureText(displayName);
                        shortened = 1;
                    }
                    if (wasShortened != 0) {
                        displayName = new StringBuffer().append(displayName).append("...").toString();
                    }
                    setCompositeFromText(29, displayName);
                } else {
                    setCompositeByIndex(29, 164);
                }
                dialog = null;
                return;
            case 44:
                {
                    // Passwords and the confirmation need at least 4 characters; item 30 or 37
                    // then shows 165 for a non-empty value.
                    if (dialog.text.length() < 4) {
                        showError(171);
                        pushMenu(30);
                        return;
                    }
                    userPassword = dialog.text;
                    popMenu();
                    setCompositeByIndex(30, userPassword.length() != 0 ? 165 : 164);
                    dialog = null;
                    return;
                }
            case 45:
                {
                    if (dialog.text.length() < 4) {
                        showError(171);
                        pushMenu(30);
                        return;
                    }
                    passwordConfirm = dialog.text;
                    popMenu();
                    setCompositeByIndex(37, passwordConfirm.length() != 0 ? 165 : 164);
                    dialog = null;
                    return;
                }
            case 46:
                {
                    if (dialog.text.length() < 4) {
                        showError(172);
                        pushMenu(30);
                        return;
                    }
                    userEmail = dialog.text;
                    popMenu();
                    dialog = null;
                    return;
                }
            case 47:
                // Cases 47 to 49 cancel input: the menu is popped and the field dropped without
                // storing its text.
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 48:
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 49:
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 50:
                // Both name and password must be non-empty, otherwise error 169 appears. When
                // entry 3 of menu 22 lacks bit 0x400, the confirmation must equal the password,
                // otherwise error 168 appears.
                if (userName != null && userName.compareTo("") != 0 && userPassword != null && userPassword.compareTo("") != 0) {
                    if (!isItemHidden(22, 3) && (passwordConfirm == null || userPassword.compareTo(passwordConfirm) != 0)) {
                        showError(168);
                        pushMenu(30);
                        return;
                    }
                    // With entry 3 marked and menu 22 on top, menu 28 is pushed and the
                    // credentials are sent right away through action 52. Otherwise only menu 28 is
                    // pushed.
                    if (isCurrentMenu(22) && isItemHidden(22, 3)) {
                        pushMenu(28);
                        handleMenuAction((byte) 52);
                        return;
                    }
                    pushMenu(28);
                    return;
                }
                showError(169);
                pushMenu(30);
                return;
            case 51:
                clearError();
                // Returning to form 22 rebuilds it. It takes the logged-out layout unless the menu
                // two levels down is 22 or 21. This needs pageDepth of at least 2 whenever the
                // parent is 22.
                if (pageStack[pageDepth - 1] == 22) {
                    if (pageStack[pageDepth - 2] != 22 && pageStack[pageDepth - 2] != 21) {
                        buildLoginForm();
                    } else {
                        buildRegisterForm();
                    }
                }
                handleMenuAction((byte) 18);
                return;
            case 52:
                pushMenu(29);
                // Bit 0x400 of pageEntries[22][4] chooses between login() and register().
                if (!isItemHidden(22, 4)) {
                    register();
                    return;
                }
                login();
                return;
            case 53:
                pushMenu(29);
                recoverAccount();
                return;
            case 55:
                openRootMenu(0);
                return;
            case 56:
                pushMenu(32);
                dialog = new CharInputField(16, 1);
                dialog.setArrows(arrowUp, Flags.arrowDown, arrowLeft, arrowRight);
                if (recoveryName != null && recoveryName.length() > 0) {
                    dialog.text = recoveryName;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectedIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.scrollToCursor();
                    return;
                }
                return;
            case 57:
                pushMenu(33);
                dialog = new CharInputField(256, 3);
                dialog.setArrows(arrowUp, Flags.arrowDown, arrowLeft, arrowRight);
                if (recoveryEmail != null && recoveryEmail.length() > 0) {
                    dialog.text = recoveryEmail;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectedIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.scrollToCursor();
                    return;
                }
                return;
            case 58:
                if (dialog.text.length() < 3) {
                    showError(170);
                    pushMenu(30);
                    return;
                }
                recoveryName = dialog.text;
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 59:
                {
                    if (dialog.text.length() < 4) {
                        showError(172);
                        pushMenu(30);
                        return;
                    }
                    recoveryEmail = dialog.text;
                    popMenu();
                    dialog = null;
                    return;
                }
            case 60:
                {
                    popMenu();
                    saveProfile();
                    return;
                }
            case 61:
                {
                    popMenu();
                    break;
                }
            case 62:
                {
                    popMenu();
                    // retryLogin is set before login() is called again; case 63 clears it and goes
                    // back to the logged-out account form.
                    retryLogin = true;
                    pushMenu(29);
                    login();
                    return;
                }
            case 63:
                {
                    retryLogin = false;
                    buildLoginForm();
                    pageEntries[22][5] |= 0x400;
                    popMenu();
                    resetMenuCursor();
                    return;
                }
            case 64:
                {
                    popMenu();
                    return;
                }
            case 65:
                {
                    popMenu();
                    // After the pop, menu 5 resets its scroll position. Menus 34 and 35 each set a
                    // title id and lay out their text page, and any other menu only gets the final
                    // redraw.
                    if (pageStack[pageDepth] == 5) {
                        resetScorePage();
                        break;
                    }
                    int textId;
                    if (pageStack[pageDepth] == 34) {
                        pageTitleId = 154;
                        textId = 251;
                    } else {
                        if (pageStack[pageDepth] != 35) {
                            break;
                        }
                        pageTitleId = 247;
                        textId = 248;
                    }
                    showTextPage(textId);
                    break;
                }
            default:
                return;
        }
        applyTrack(1);
    }

    // bit 0x400 of a menu entry marks the item as hidden
    private static boolean isItemHidden(int menu, int item) {
        if ((pageEntries[menu][item] & 0x400) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the given menu id is the one on top of the menu stack.
     */
    private static boolean isCurrentMenu(int menu) {
        if (pageStack[pageDepth] == menu) {
            return true;
        }
        return false;
    }

    /**
     * Error text is shown through item 31; callers then push menu 30 to display it.
     */
    private static void showError(int textId) {
        setCompositeByIndex(31, textId);
    }

    /**
     * Clears bit 0x400 from every entry of menu 22, then marks only entries 5 to 7. The last entry
     * is then overwritten with 147, so clearing it has no lasting effect. countSelectable runs
     * after the entries change.
     */
    private static void buildRegisterForm() {
        setCompositeByIndex(35, 154);
        for (int i = 0; i < pageEntries[22].length; i++) {
            pageEntries[22][i] &= ~0x400;
        }
        pageEntries[22][5] |= 0x400;
        pageEntries[22][6] |= 0x400;
        pageEntries[22][7] |= 0x400;
        pageEntries[22][pageEntries[22].length - 1] = 147;
        countSelectable();
    }

    /**
     * Clears every entry of menu 22, then marks entries 3 and 4, and entry 5 only when a saved
     * name exists. The last entry becomes 147 without an account and 159 with one.
     */
    private static void buildLoginForm() {
        setCompositeByIndex(35, 173);
        for (int i = 0; i < pageEntries[22].length; i++) {
            pageEntries[22][i] &= ~0x400;
        }
        if (savedName != null && savedName.compareTo("") != 0) {
            pageEntries[22][5] |= 0x400;
        }
        pageEntries[22][3] |= 0x400;
        pageEntries[22][4] |= 0x400;
        if (!isTimerOn) {
            pageEntries[22][pageEntries[22].length - 1] = 147;
        } else {
            pageEntries[22][pageEntries[22].length - 1] = 159;
        }
        countSelectable();
    }

    /**
     * Skipped entirely while bit 2 of runState (paused) is set. The bar is fontHeight + 6 pixels tall and
     * is not filled in game state 4. A text id of 43 leaves that side blank. Anchors 36 and 40 are
     * the Graphics BOTTOM|LEFT and BOTTOM|RIGHT values, so labels sit 3 pixels in from the lower
     * corners.
     */
    private static void drawSoftKeys(Graphics graphics, int leftTextId, int rightTextId) {
        if ((runState & 2) == 2) {
            return;
        }
        selectBank(0, -1);
        setSpriteFrame(0);
        graphics.setColor(2236928);
        if (gameState != 4) {
            graphics.setClip(0, screenHeight - fontHeight - 6, screenWidth, fontHeight + 6);
            graphics.fillRect(0, screenHeight - fontHeight - 6, screenWidth, fontHeight + 6);
        }
        if (leftTextId != 43) {
            if (gameState == 4 && pageStack[pageDepth] == 18) {
                drawText(graphics, selectLabels[activeSlot - 1], 3, screenHeight - 3, 36);
            } else {
                drawTextById(graphics, leftTextId, 3, screenHeight - 3, 36);
            }
        }
        if (rightTextId != 43) {
            if (gameState == 4 && pageStack[pageDepth] == 18) {
                drawText(graphics, backLabels[activeSlot - 1], screenWidth - 3 - 0, screenHeight - 3, 40);
                return;
            }
            drawTextById(graphics, rightTextId, screenWidth - 3 - 0, screenHeight - 3, 40);
        }
    }

    /**
     * Always shows 10 rows, so highScores and scoreRows need at least 10 entries. Row 0 reads "1",
     * "." and the top score.
     */
    private static void fillLocalScores() {
        entryCount = 10;
        for (int i = 0; i < entryCount; i++) {
            scoreRows[i][0] = new StringBuffer().append("").append(i + 1).toString();
            scoreRows[i][1] = ".";
            scoreRows[i][2] = new StringBuffer().append("").append(highScores[i]).toString();
        }
    }

    /**
     * entryCount is set one less than the page array's length, skipping one row. It keeps its old
     * value when no page exists for pageIndex.
     */
    private static void resetScorePage() {
        rowOffset = 0;
        if (scorePages != null && pageIndex < scorePages.size()) {
            entryCount = ((String[][]) scorePages.elementAt(pageIndex)).length - 1;
        }
    }

    /**
     * Lays out a single text into textPageIds[0]. Example: width 176 gives 176 - 32 - 16 = 128
     * pixels per line.
     */
    private static void showTextPage(int textId) {
        textPageIds[0] = textId;
        int width = screenWidth - 32;
        if (screenHeight < 200 || screenWidth > screenHeight) {
            width = screenWidth - 32;
        }
        layoutTextWidth(textPageIds, width - 16);
    }

    // splits the given texts into lines of at most maxWidth pixels
    private static void layoutTextWidth(int[] textIds, int maxWidth) {
        // Lines are counted in font 0, the font the panels draw with. Example: texts of 3 and 2
        // lines fill rows 0..2 and 3..4, and lineCount ends at 5. textLines must have room for the
        // total.
        entryCount = 0;
        selectBank(0, -1);
        setSpriteFrame(0);
        for (int i = 0; i < textIds.length; i++) {
            int lines = countLinesById(textIds[i], maxWidth);
            for (int line = 0; line < lines; line++) {
                textLines[entryCount + line][0] = textIds[i];
                textLines[entryCount + line][1] = line;
            }
            entryCount += lines;
        }
    }

    /**
     * Same width rule as showTextPage, but for a whole list of text ids.
     */
    private static void layoutText(int[] textIds) {
        int width = screenWidth - 32;
        if (screenHeight < 200 || screenWidth > screenHeight) {
            width = screenWidth - 32;
        }
        layoutTextWidth(textIds, width - 16);
    }

    /**
     * The clip is reset to the whole screen first, so earlier clipping such as the soft-key bar's
     * does not cut the frame. Edges are tiled segment by segment. Integer division can leave a
     * gap, so one more segment aligned to the far end covers it by overlapping. Corners go on last
     * over the edge tiles, and the right-hand pieces pass 1 as the last argument.
     */
    private static void drawPanel(Graphics graphics, int left, int right, int top, int bottom, boolean withScrollBar) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int segmentWidth = sprites[56].getFrameWidth(5, 0);
        int startX = left;
        int endX = right;
        for (int i = 0; i < (endX - startX) / segmentWidth; i++) {
            sprites[56].drawGroup(graphics, 5, 1, startX + i * segmentWidth, top, 0);
            sprites[56].drawGroup(graphics, 5, 0, startX + i * segmentWidth, bottom, 0);
        }
        sprites[56].drawGroup(graphics, 5, 1, endX - segmentWidth, top, 0);
        sprites[56].drawGroup(graphics, 5, 0, endX - segmentWidth, bottom, 0);
        int startY = top;
        int endY = bottom;
        int segmentHeight = sprites[56].getFrameHeight(5, 2);
        for (int i = 0; i < (endY - startY) / segmentHeight; i++) {
            sprites[56].drawGroup(graphics, 5, 2, left, startY + i * segmentHeight, 0);
            sprites[56].drawGroup(graphics, 5, 2, right, startY + i * segmentHeight, 1);
        }
        sprites[56].drawGroup(graphics, 5, 2, left, endY - segmentHeight, 0);
        sprites[56].drawGroup(graphics, 5, 2, right, endY - segmentHeight, 1);
        sprites[56].drawGroup(graphics, 3, 0, left, top, 0);
        sprites[56].drawGroup(graphics, 4, 0, left, bottom, 0);
        sprites[56].drawGroup(graphics, 3, 0, right, top, 1);
        sprites[56].drawGroup(graphics, 4, 0, right, bottom, 1);
        // The scroll bar is drawn only when there are more lines than visible rows. Track tiles
        // fill between the two caps in the same overlapping way.
        if (withScrollBar && entryCount > panelRows) {
            int trackHeight = sprites[56].getFrameHeight(6, 0);
            int capHeight = sprites[56].getFrameHeight(6, 2);
            int thumbHeight = sprites[56].getFrameHeight(6, 3);
            int trackTop = top + capHeight;
            int trackBottom = bottom - capHeight;
            for (int i = 0; i < (trackBottom - trackTop) / trackHeight; i++) {
                sprites[56].drawGroup(graphics, 6, 0, right, trackTop + i * trackHeight, 0);
            }
            sprites[56].drawGroup(graphics, 6, 0, right, trackBottom - trackHeight, 0);
            sprites[56].drawGroup(graphics, 6, 1, right, trackTop - capHeight, 0);
            sprites[56].drawGroup(graphics, 6, 2, right, trackBottom, 0);
            if (entryCount > panelRows) {
                // thumb position in 22.10 fixed point
                int thumbY = trackTop + (rowOffset * ((trackBottom - trackTop - thumbHeight << 10) / (entryCount - panelRows)) >> 10);
                if (rowOffset == entryCount - panelRows) {
                    thumbY = trackBottom - thumbHeight;
                }
                sprites[56].drawGroup(graphics, 6, 3, right, thumbY, 0);
            }
        }
    }

  /*
   * Draws several menu, list and overlay screens of a Canvas-based game and prepares per-entry level
   * data, all through static fields that the whole class shares. The screen kind comes from
   * pageStack[pageDepth], and the layout comes from screenWidth, screenHeight, fontHeight,
   * barY and viewY. The drawing methods pick a font with selectBank and setSpriteFrame before
   * drawing text, and they draw decoration frames from sprites[56] and sprites[59]. dispatchMapCode
   * turns the entry chosen on the previous screen into pageTitleId and a follow-up text. selectLanguage
   * and loadLanguageLabels switch resource packs for an entry of availablePacks and cache label arrays
   * from them.
   */


    /**
     * Draws up to h rows starting at rowOffset inside a black box that reaches 8 px beyond x and
     * y; drawing stops early when entryCount runs out, and nothing is drawn when entryCount is
     * zero.
     */
    private static void drawTextPanel(Graphics g, int x, int y, int w, int h) {
        if (entryCount <= 0) {
            return;
        }
        int lastGroup = -1;
        selectBank(0, -1);
        setSpriteFrame(0);
        int boxLeft = x - 8;
        int boxTop = y - 8;
        // The right edge mirrors the left margin, so the box is centred horizontally; the bottom
        // edge leaves room for one text line, 6 px and a frame of sprites[56].
        int boxRight = screenWidth - boxLeft;
        int boxBottom = screenHeight - fontHeight - 6 - sprites[56].getFrameHeight(5, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
        for (int row = rowOffset; row < rowOffset + h && row < entryCount; row++) {
            // Three-column rows place each line at its own y from the row number, so y itself is
            // not advanced in this branch.
            if (pageStack[pageDepth] == 19 && statsTab == 1) {
                int textX = x + 24;
                int textY = y + (row - rowOffset) * fontHeight;
                drawText(g, encodeText(scoreRows[row][0]), textX, textY, 8);
                drawText(g, encodeText(scoreRows[row][1]), textX, textY, 4);
                drawText(g, encodeText(scoreRows[row][2]), textX + 16, textY, 4);
            } else {
                // rows of the same group share one drawn text block
                if (textLines[row][0] != lastGroup) {
                    lastGroup = textLines[row][0];
                    // The block is given the height of all rows still visible; for example, with
                    // rowOffset 2, h 5 and row 3 it gets 4 * fontHeight, so one call can lay out
                    // text running over several rows.
                    drawWrappedById(g, textLines[row][0], x, y, w, (rowOffset + h - row) * fontHeight, textLines[row][1], 0);
                }
                y += fontHeight;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // This tests index 0 of pageStack, not the current screen, so the scrollbar depends on
        // the first screen kind.
        if (pageStack[0] == 0 || pageStack[0] == 15) {
            drawPanel(g, boxLeft, boxRight, boxTop, boxBottom, true);
        }
    }


    /**
     * Chooses the top of the text panel from the orientation and screen kind, then hands
     * panelRows to drawTextPanel as the number of visible rows.
     */
    private static void drawPageText(Graphics g) {
        int w = screenWidth - 32;
        int y = barY + 32;
        if (screenWidth > screenHeight) {
            y = fontHeight + 32;
        }
        if (pageStack[pageDepth] == 19) {
            y = viewY + 64;
        }
        // This compact-layout test is the same as the one in computeBottomMargin, and the two must
        // stay in step or the panel and the margin disagree.
        if ((screenHeight < 200 && entryCount > 0) || (screenWidth > screenHeight && pageDepth >= 1 && pageStack[pageDepth - 1] == 2)) {
            w = screenWidth - 32;
            y = 64;
        }
        drawTextPanel(g, 16, y, w - 16, panelRows);
    }

    /**
     * Only on screen kind 1, this draws up to two centred entries stacked around the middle of the
     * area below barY, with a tiled highlight and animated side markers on the one matching
     * activeSlot.
     */
    private static void drawOptionsList(Graphics g) {
        if (pageStack[pageDepth] == 1) {
            short label[] = null;
            int itemCount = pageEntries[1].length - 3;
            // This value is a vertical position: the midpoint between barY and the screen bottom,
            // for example (320 + 100) / 2 = 210.
            int midY = (screenHeight + barY) >> 1;
            int tileWidth = sprites[56].getFrameWidth(0, 0);
            int spacingY = screenHeight < 200 ? fontHeight * 3 / 2 : sprites[56].getFrameHeight(0, 0);
            // The list starts half the items above that midpoint; with 2 items this gives 210 -
            // spacingY.
            int rowY = midY - (itemCount >> 1) * spacingY;
            for (int i = 1; i <= 2; i++) {
                if (i == 1) {
                    label = getSoundLabel();
                } else if (i == 2) {
                    // The second entry is skipped when only one pack is available or when
                    // pageStack[0] is 15.
                    if (availablePacks.length <= 1 || pageStack[0] == 15) {
                        continue;
                    }
                    label = getText(145);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                int labelWidth = measureSequence(label);
                selectBank(1, -1);
                setSpriteFrame(activeSlot == i ? 1 : 0);
                if (activeSlot == i) {
                    // highlight bar behind the selected entry
                    int tiles;
                    // The highlight holds a whole number of tiles and at least one; text 70 px
                    // wide with 32 px tiles gives 2 tiles, a 64 px bar and a left edge at
                    // (screenWidth - 64) / 2.
                    if ((tiles = labelWidth / tileWidth) == 0) {
                        tiles++;
                    }
                    int barWidth = tileWidth * tiles;
                    for (int n = 0; n < tiles; n++) {
                        sprites[56].drawGroup(g, 0, 0, ((screenWidth - barWidth) >> 1) + tileWidth * n, rowY, 0);
                    }
                    sprites[56].drawGroup(g, 1, 0, (screenWidth - barWidth) >> 1, rowY, 0);
                    sprites[56].drawGroup(g, 2, 0, (screenWidth + barWidth) >> 1, rowY, 0);
                }
                int labelX = (screenWidth - labelWidth) >> 1;
                int labelTop = rowY - spacingY / 2;
                int k2 = labelWidth;
                drawWrapped(g, label, labelX, labelTop, k2, spacingY, 0, 3);
                if (activeSlot == i) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Both markers advance one step each time the selected entry is painted, so
                    // their speed follows the paint rate.
                    arrowLeft.update();
                    arrowRight.update();
                    // This compares array references, so the markers are left out only when the
                    // entry's array is the same object that getText(145) returns.
                    if (label != getText(145)) {
                        sprites[56].drawGroup(g, arrowLeft.animIndex, arrowLeft.frameIndex, labelX - 16, labelTop + spacingY / 2 - spacingY % 2, 0);
                        sprites[56].drawGroup(g, arrowRight.animIndex, arrowRight.frameIndex, labelX + k2 + 16, labelTop + spacingY / 2 - spacingY % 2, 0);
                    }
                }
                rowY += spacingY;
            }
        }
    }

    /**
     * Needs pageDepth >= 1, because it reads the code of the entry chosen on the previous
     * screen; codes not listed leave pageTitleId unchanged and open nothing.
     */
    private static void dispatchMapCode() {
        int mapCode = pageEntries[pageStack[pageDepth - 1]][cursorStack[pageDepth - 1]];
        switch (mapCode) {
            case 4:
                pageTitleId = mapCode;
                resetScorePage();
                return;
            case 115:
                pageTitleId = mapCode;
                fillLocalScores();
                return;
            case 51:
                pageTitleId = mapCode;
                // With onlineEnabled three texts are laid out; without it only the single message
                // is shown.
                if (onlineEnabled) {
                    layoutText(new int[]{69, 100, 250});
                    return;
                }
                showTextPage(69);
                return;
            case 52:
                pageTitleId = mapCode;
                showTextPage(70);
                return;
            case 53:
                pageTitleId = mapCode;
                showTextPage(71);
                return;
            case 54:
                pageTitleId = mapCode;
                layoutText(new int[]{80, 100, 81, 100, 82, 100, 83});
                return;
            case 55:
                pageTitleId = mapCode;
                showTextPage(103);
                return;
            case 56:
                pageTitleId = mapCode;
                if (vendorBuild) {
                    showTextPage(75);
                    return;
                } else {
                    showTextPage(74);
                    return;
                }
            case 57:
                pageTitleId = mapCode;
                if (onlineEnabled) {
                    layoutText(new int[]{77, 100, 249});
                    return;
                } else {
                    showTextPage(vendorBuild ? 76 : 77);
                    return;
                }
            default:
        }
    }

    /**
     * Works only while pageStack[0] is 9: on the first screen it shows one centred text, and
     * otherwise it shows a countdown.
     */
    private static void drawGameOver(Graphics g) {
        if (pageStack[0] == 9) {
            if (pageDepth == 0) {
                selectBank(0, -1);
                setSpriteFrame(1);
                drawTextById(g, 66, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            }
            selectBank(1, -1);
            setSpriteFrame(2);
            int y = 80 + fontHeight + 3;
            selectBank(0, -1);
            setSpriteFrame(0);
            // The count drops by one every 2000 units of stageTime; for stageTime 5000 it shows 9
            // - 2 = 7, and it reaches 0 from 18000 on.
            drawNumber(g, (int) (9L - stageTime / 2000L), screenWidth >> 1, y, 3);
        }
    }

    private static void drawPressKeyScreen(Graphics g) {
        int i = 255;
        // While sprites[59] still has sequences and the timer runs, only the menu background is
        // painted, with state 255, or 240 during the last 29 ticks.
        if (sprites[59].imageSheet.frameCount > 0 && timerTicks > 0L) {
            if (timerTicks < 30L) {
                i = 240;
            }
            drawMenuBackground(g, i, true);
            return;
        }
        drawMenuBackground(g, 0, true);
        // blinking notice text
        if (animTick % 10L < 5L) {
            selectBank(0, -1);
            setSpriteFrame(1);
            int totalRows = countLinesById(44, screenWidth);
            int textHeight = totalRows * fontHeight;
            // The text block sits 16 px above the sprites[59] frame, and its height is the number
            // of wrapped lines of text 44 at full width times fontHeight.
            int y = screenHeight - sprites[59].getFrameHeight(0, 0) - 16 - totalRows * fontHeight;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawWrappedById(g, 44, 0, y, screenWidth, textHeight, 0, 17);
        }
    }

    /**
     * Key input is ignored until timerTicks has counted down to zero; the tick that reaches zero
     * also returns without reading keys.
     */
    private static void updatePressKeyScreen() {
        if (timerTicks > 0L) {
            timerTicks--;
            if (timerTicks == 0L) {
                return;
            }
        } else if (isKeyPressed(540672L, 540672L)) {
            computeVisibleLimits();
            // An empty or null name or password leaves the earlier value in place.
            if (savedName != null && savedName.compareTo("") != 0) {
                userName = savedName;
                setCompositeFromText(29, savedName.toUpperCase());
                pageActions[22][1] = 0;
            }
            if (savedPassword != null && savedPassword.compareTo("") != 0) {
                userPassword = savedPassword;
                setCompositeByIndex(30, 165);
            }
            // With autoLogin, the saved name, password and email are copied together before
            // running operation 52.
            if (autoLogin && savedName != null && savedName.length() > 0) {
                userName = savedName;
                userPassword = savedPassword;
                userEmail = savedEmail;
                handleMenuAction((byte) 52);
            }
            sprites[55].imageSheet.setFrame(0);
            // Leaving through this path always resets sprites[55] to its first sequence and moves
            // to state 4.
            gameState = 4;
        }
    }


    /**
     * The later tests win: effectsOn overrides musicOption, which overrides the default, and
     * each match loads again.
     */
    private static short[] getSoundLabel() {
        short textId = 65;
        short aword0[] = getTextWithPart(79, 3, textId);
        if (musicOption) {
            textId = 46;
            aword0 = getTextWithPart(79, 3, textId);
        }
        if (effectsOn) {
            textId = 47;
            aword0 = getTextWithPart(79, 3, textId);
        }
        return aword0;
    }

    /**
     * Returns a frame height of sprites[59] minus 16, or a flat 16 in the compact layout that
     * drawPageText also tests.
     */
    private static int computeBottomMargin() {
        int i = sprites[59].getFrameHeight(1, 0) - 16;
        if ((screenHeight < 200 && entryCount > 0) || (screenWidth > screenHeight && pageDepth >= 1 && pageStack[pageDepth - 1] == 2)) {
            i = 16;
        }
        return i;
    }

    /**
     * Rebuilds row 18 of pageEntries and pageActions with one header slot, one slot per available pack
     * and two tail slots; for 2 packs and flag set, pageEntries[18] becomes {145, 43, 43, 147,
     * 147}.
     */
    private static void buildLanguageMenu(boolean flag) {
        int l = availablePacks.length;
        pageEntries[18] = new int[1 + l + 2];
        pageActions[18] = new byte[1 + l + 2];
        pageEntries[18][0] = 145;
        pageActions[18][0] = 0;
        for (int i = 0; i < l; i++) {
            pageEntries[18][1 + i] = 43;
            if (flag) {
                pageActions[18][1 + i] = 31;
            } else {
                pageActions[18][1 + i] = 30;
            }
        }

        pageActions[18][1 + l] = 14;
        pageEntries[18][1 + l] = 147;
        if (flag) {
            pageActions[18][1 + l + 1] = 18;
            pageEntries[18][1 + l + 1] = 147;
        } else {
            pageActions[18][1 + l + 1] = 0;
            pageEntries[18][1 + l + 1] = 43;
        }
    }


    /**
     * In state 0 only pack 3 of the chosen entry is loaded; otherwise the current pack is kept
     * when it already matches, and only packs 1 and 2 are reloaded.
     */
    private static void selectLanguage(final int i) {
        if (gameState == 0) {
            languageIndex = i;
            unloadAllPacks();
            setPack(packIds[availablePacks[i]]);
            loadPack(3);
        } else {
            languageIndex = i;
            // This early return skips the loadingText and pausedText lookups at the end, so those
            // keep their earlier arrays.
            if (currentPack == packIds[availablePacks[i]]) {
                loadPack(1);
                loadPack(2);
                if (gameState == 4) {
                    setLevelState(heroScore, 5, heroLives);
                }
                return;
            }
            // A different pack is switched to before the loads, so every loadPack call that
            // follows goes with the new pack id.
            unloadAllPacks();
            setPack(packIds[availablePacks[i]]);
            loadPack(3);
            loadPack(1);
            loadPack(2);
            loadPack(5);
            if (gameState == 4) {
                loadPack(0);
                loadPack(6);
                setCompositeByIndex(35, 173);
                hintText = getTextString(179);
                loadPack(4);
                setLevelState(heroScore, 5, heroLives);
            }
        }
        loadingText = getText(106);
        pausedText = getText(107);
    }

    /**
     * For each available pack this unloads all packs, loads pack 5 of that entry and caches three
     * arrays, one per table; languageIndex must already be a valid index.
     */
    private static void loadLanguageLabels() {
        selectLabels = new short[availablePacks.length][];
        backLabels = new short[availablePacks.length][];
        languageTitles = new short[availablePacks.length][];
        for (int i = 0; i < availablePacks.length; i++) {
            unloadAllPacks();
            setPack(packIds[availablePacks[i]]);
            loadPack(5);
            selectLabels[i] = getText(146);
            backLabels[i] = getText(147);
            languageTitles[i] = getText(145);
        }
        // Only the pack id is reselected afterwards; the packs loaded for the last entry in the
        // loop are not reloaded.
        setPack(packIds[availablePacks[languageIndex]]);
    }

    private static void drawStatsScreen(Graphics g) {
        int textId = pageTitleId;
        if (pageStack[pageDepth] != 5) {
            textId = 0;
            if (statsTab == 1) {
                textId = 115;
            }
        } else if (scorePages != null && pageIndex < scorePages.size()) {
            try {
                textId = Integer.parseInt(((String[][]) scorePages.elementAt(pageIndex))[0][0]);
            } catch (Exception e) {
                textId = 166;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        selectBank(1, -1);
        setSpriteFrame(2);
        int w = screenWidth - 32;
        int h = fontHeight;
        short composite[] = new short[1];
        composite[0] = -2;
        setComposite(38, composite);
        drawWrappedById(g, textId, 16, 16, w, h << 1, 0, 17);
        int rowTop = 32 + h;
        int titleWidth = measureSequence(getText(textId));
        int leftMarkerX = (screenWidth - titleWidth) / 2;
        int rightMarkerX = (screenWidth + titleWidth) / 2;
        int top;
        int offset;
        // One-line titles centre the markers at half a line down, two-line titles at a full line;
        // with fontHeight 15 and one line, markerY = 16 + 7 - 1 = 22.
        if (countLinesById(textId, w) == 1) {
            top = 16;
            offset = h / 2;
        } else {
            top = 16;
            offset = h;
        }
        int markerY = top + offset - h % 2;
        int tw = sprites[56].getFrameWidth(9, arrowLeft.frameIndex);
        // The side markers are clamped so they stay at least one marker width from either screen
        // edge.
        if (leftMarkerX - tw < 0) {
            leftMarkerX = tw;
        }
        if (rightMarkerX + tw > screenWidth) {
            rightMarkerX = screenWidth - tw;
        }
        if (pageStack[pageDepth] == 19 || (pageStack[pageDepth] == 5 && scorePages != null && scorePages.size() > 1)) {
            sprites[56].drawGroup(g, arrowLeft.animIndex, arrowLeft.frameIndex, leftMarkerX, markerY, 0);
            sprites[56].drawGroup(g, arrowRight.animIndex, arrowRight.frameIndex, rightMarkerX, markerY, 0);
        }
        if (pageStack[pageDepth] == 5) {
            paintOnlineScores(g, rowTop);
        } else if (statsTab == 1) {
            paintLocalScores(g, rowTop);
        } else {
            int listTop = rowTop;
            selectBank(1, -1);
            setSpriteFrame(2);
            int space = screenHeight - listTop - 3 - (sprites[56].getFrameHeight(5, 0) << 1);
            if (screenHeight > 200) {
                space = screenHeight - listTop - fontHeight - 6 - (sprites[56].getFrameHeight(5, 0) << 1);
            }
            if (statsTab != 0) {
                space -= fontHeight;
            }
            // award rows from the scroll position on, each using up its height from the space left
            if (0 >= awardTopRow && space - awardRowHeights[0] >= 0) {
                rowTop = paintAward(g, 5, awardScore20k, rowTop);
                space -= awardRowHeights[0];
            } else if (0 >= awardTopRow) {
                space = 0;
            }
            if (1 >= awardTopRow && space - awardRowHeights[1] >= 0) {
                rowTop = paintAward(g, 7, awardScore40k, rowTop);
                space -= awardRowHeights[1];
            } else if (1 >= awardTopRow) {
                space = 0;
            }
            if (2 >= awardTopRow && space - awardRowHeights[2] >= 0) {
                rowTop = paintAward(g, 9, awardScore80k, rowTop);
                space -= awardRowHeights[2];
            } else if (2 >= awardTopRow) {
                space = 0;
            }
            if (3 >= awardTopRow && space - awardRowHeights[3] >= 0) {
                rowTop = paintAward(g, 11, awardLevel2, rowTop);
                space -= awardRowHeights[3];
            } else if (3 >= awardTopRow) {
                space = 0;
            }
            if (4 >= awardTopRow && space - awardRowHeights[4] >= 0) {
                rowTop = paintAward(g, 13, awardLevel5, rowTop);
                space -= awardRowHeights[4];
            } else if (4 >= awardTopRow) {
                space = 0;
            }
            if (5 >= awardTopRow && space - awardRowHeights[5] >= 0) {
                rowTop = paintAward(g, 15, awardBoss23, rowTop);
                space -= awardRowHeights[5];
            } else if (5 >= awardTopRow) {
                space = 0;
            }
            if (6 >= awardTopRow && space - awardRowHeights[6] >= 0) {
                rowTop = paintAward(g, 17, awardLevel11, rowTop);
                space -= awardRowHeights[6];
            } else if (6 >= awardTopRow) {
                space = 0;
            }
            if (7 >= awardTopRow && space - awardRowHeights[7] >= 0) {
                rowTop = paintAward(g, 19, awardBoss34, rowTop);
                space -= awardRowHeights[7];
            } else if (7 >= awardTopRow) {
                space = 0;
            }
            if (8 >= awardTopRow && space - awardRowHeights[8] >= 0) {
                rowTop = paintAward(g, 21, awardBoss41, rowTop);
                space -= awardRowHeights[8];
            } else if (8 >= awardTopRow) {
                space = 0;
            }
            if (9 >= awardTopRow && space - awardRowHeights[9] >= 0) {
                rowTop = paintAward(g, 23, awardFinalBoss, rowTop);
                space -= awardRowHeights[9];
            } else if (9 >= awardTopRow) {
                space = 0;
            }
            if (10 >= awardTopRow && space - awardRowHeights[10] >= 0) {
                rowTop = paintAward(g, 25, awardType4Kills, rowTop);
                space -= awardRowHeights[10];
            } else if (10 >= awardTopRow) {
                space = 0;
            }
            if (11 >= awardTopRow && space - awardRowHeights[11] >= 0) {
                rowTop = paintAward(g, 27, awardNormalWin, rowTop);
                space -= awardRowHeights[11];
            } else if (11 >= awardTopRow) {
                space = 0;
            }
            if (12 >= awardTopRow && space - awardRowHeights[12] >= 0) {
                rowTop = paintAward(g, 29, awardHardWin, rowTop);
                space -= awardRowHeights[12];
            } else if (12 >= awardTopRow) {
                space = 0;
            }
            if (13 >= awardTopRow && space - awardRowHeights[13] >= 0) {
                rowTop = paintAward(g, 31, awardNoGameOver, rowTop);
                space -= awardRowHeights[13];
            } else if (13 >= awardTopRow) {
                space = 0;
            }
            if (14 >= awardTopRow && space - awardRowHeights[14] >= 0) {
                rowTop = paintAward(g, 33, awardNoDamage, rowTop);
                space -= awardRowHeights[14];
            } else if (14 >= awardTopRow) {
                space = 0;
            }
            if (15 >= awardTopRow && space - awardRowHeights[15] >= 0) {
                rowTop = paintAward(g, 35, awardKind3Kills, rowTop);
                space -= awardRowHeights[15];
            } else if (15 >= awardTopRow) {
                space = 0;
            }
            if (16 >= awardTopRow && space - awardRowHeights[16] >= 0) {
                paintAward(g, 37, awardKind1Kills, rowTop);
            }
            // scrollbar: frame, track segments, end caps and thumb
            int barTop = listTop;
            int barX = screenWidth - 8;
            int barBottom = screenHeight - fontHeight - 6 - sprites[56].getFrameHeight(5, 0);
            drawPanel(g, sprites[56].getFrameWidth(5, 2) + 1, barX, barTop, barBottom, false);
            drawScrollTrack(g, barTop, barBottom, awardTopRow, awardScrollMax);
        }
        // The last two values of currentEntries always supply the soft-key labels.
        drawSoftKeys(g, currentEntries[currentEntries.length - 2], currentEntries[currentEntries.length - 1]);
    }

  /*
   * Holds the program's progress state and its staged resource loading, all in static fields that
   * every method shares. The run*Step methods each perform one numbered step per call, chosen by
   * stepIndex, then advance it, so a load is spread over many calls. ensureSprite and ensureImage
   * fill the shared sprites array, first with sprite data and then with its images. Progress
   * counters and flags are merged in from the profileInfo table by mergeServerStats and copied to and from
   * backup fields by saveBackup and restoreBackup. clearSentStats and resetBackup clear them, and
   * encodeFlags and encodeMilestones turn them back into text.
   */

  /**
   * Every member is static, so each instance of this Canvas sees the same progress and loading
   * state.
   */


    /**
     * Merges saved values into the live ones instead of replacing them: counters are added to, and
     * a flag already true stays true. A key missing from profileInfo adds 0, because getProfileInt falls
     * back to 0.
     */
    private static void mergeServerStats() {
        parseTimestamps(getProfileString(2));
        playSeconds        += getProfileInt(3);
        winCount     += getProfileInt(4);
        countdown     += getProfileInt(6);
        arrowCount     += getProfileInt(7);
        profileKind1Kills   += getProfileInt(8);
        kind2Kills  += getProfileInt(9);
        killCount += getProfileInt(10);
        profileScore   += getProfileInt(11);
        ammo  += getProfileInt(13);
        normalWins += getProfileInt(14);
        hardWins += getProfileInt(15);
        // Derived flags are only ever raised here, never lowered. For example, profileScore 45000
        // sets awardScore20k and awardScore40k but leaves awardScore80k untouched.
        awardScore      = profileScore;
        if (awardScore >= 20000) { awardScore20k      = true; }
        if (awardScore >= 40000) { awardScore40k = true; }
        if (awardScore >= 80000) { awardScore80k = true; }
        // awardNormalWin and awardHardWin are derived from counts rather than stored. For example,
        // normalWins 0 and hardWins 3 give awardNormalWin false and awardHardWin true.
        awardNormalWin = normalWins > 0;
        awardHardWin  = hardWins > 0;
        kind1Kills = profileKind1Kills;
        awardKind1Kills = kind1Kills >= 200;
        String s;
        // Stored as one '0'/'1' per flag, followed by the decimal progress count
        if ((s = getProfileString(17)) != null && s.compareTo("") != 0) {
            // pos follows the character being read, so after the ten named flags and seven marks
            // it is 17 and the rest of the string is the decimal count written by encodeFlags.
            int pos = 0;
            boolean bit0 = s.charAt(0) == '1';
            // Each saved bit is ORed into the live flag, and the merged value is then copied into
            // its paired award field.
            if (!profileAwardLevel2) profileAwardLevel2 = bit0;
            awardLevel2 = profileAwardLevel2;
            pos++;
            boolean bit1 = s.charAt(1) == '1';
            if (!profileAwardLevel5) profileAwardLevel5 = bit1;
            awardLevel5 = profileAwardLevel5;
            pos++;
            boolean bit2 = s.charAt(2) == '1';
            if (!profileAwardBoss23) profileAwardBoss23 = bit2;
            awardBoss23 = profileAwardBoss23;
            pos++;
            boolean bit3 = s.charAt(3) == '1';
            if (!profileAwardLevel11) profileAwardLevel11 = bit3;
            awardLevel11 = profileAwardLevel11;
            pos++;
            boolean bit4 = s.charAt(4) == '1';
            if (!profileAwardBoss34) profileAwardBoss34 = bit4;
            awardBoss34 = profileAwardBoss34;
            pos++;
            boolean bit5 = s.charAt(5) == '1';
            if (!profileAwardBoss41) profileAwardBoss41 = bit5;
            awardBoss41 = profileAwardBoss41;
            pos++;
            boolean bit6 = s.charAt(6) == '1';
            if (!profileAwardFinalBoss) profileAwardFinalBoss = bit6;
            awardFinalBoss = profileAwardFinalBoss;
            pos++;
            boolean bit7 = s.charAt(7) == '1';
            if (!profileAwardType4Kills) profileAwardType4Kills = bit7;
            awardType4Kills = profileAwardType4Kills;
            pos++;
            boolean bit8 = s.charAt(8) == '1';
            if (!profileAwardNoGameOver) profileAwardNoGameOver = bit8;
            awardNoGameOver = profileAwardNoGameOver;
            pos++;
            boolean bit9 = s.charAt(9) == '1';
            if (!profileAwardNoDamage) profileAwardNoDamage = bit9;
            awardNoDamage = profileAwardNoDamage;
            pos++;
            // The seven trailing bits map onto profileNoDamageWorlds 0..6 in order, and the merged value
            // is mirrored into noDamageWorlds.
            for (int i = 0; i < 7; i++) {
                boolean bit = s.charAt(pos) == '1';
                if (!profileNoDamageWorlds[i]) profileNoDamageWorlds[i] = bit;
                noDamageWorlds[i] = profileNoDamageWorlds[i];
                pos++;
            }
            // The count is added, not assigned, so a saved count of 35 on top of a live count of
            // 10 gives 45. From 200 upward, awardKind3Kills becomes true.
            profileKind3Kills += Integer.parseInt(s.substring(pos));
            kind3Kills = profileKind3Kills;
            awardKind3Kills = kind3Kills >= 200;
        }
    }

    /**
     * Clears only the counters and flags that mergeServerStats, saveBackup and encodeFlags deal with.
     * Derived fields such as awardScore20k, the award flags and awardScore keep their values until a
     * load or restore sets them again.
     */
    private static void clearSentStats() {
        playSeconds        = 0;
        winCount     = 0;
        normalWins = 0;
        hardWins     = 0;
        ammo  = 0;
        arrowCount     = 0;
        profileKind1Kills   = 0;
        kind2Kills  = 0;
        killCount = 0;
        countdown       = 0;
        profileScore   = 0;
        profileAwardLevel2 = false;
        profileAwardLevel5 = false;
        profileAwardBoss23  = false;
        profileAwardLevel11 = false;
        profileAwardBoss34   = false;
        profileAwardBoss41    = false;
        profileAwardFinalBoss    = false;
        profileAwardType4Kills   = false;
        profileAwardNoGameOver    = false;
        profileAwardNoDamage   = false;
        for (int i = 0; i < 7; i++) profileNoDamageWorlds[i] = false;
        profileKind3Kills = 0;
    }

    /**
     * Zeroes every backup field and marks the backup as already consumed, so a following
     * restoreBackup does nothing until saveBackup runs.
     */
    private static void resetBackup() {
        backupUsed = true;
        backupPlaySeconds        = 0;
        backupWinCount        = 0;
        backupNormalWins         = 0;
        backupHardWins         = 0;
        backupAmmo         = 0;
        backupArrowCount         = 0;
        backupKind1Kills           = 0;
        backupKind2Kills      = 0;
        backupKillCount  = 0;
        backupCountdown        = 0;
        backupScore        = 0;
        backupAwardLevel2  = false;
        backupAwardLevel5  = false;
        backupAwardBoss23  = false;
        backupAwardLevel11  = false;
        backupAwardBoss34   = false;
        backupAwardBoss41    = false;
        backupAwardFinalBoss    = false;
        backupAwardType4Kills   = false;
        backupAwardNoGameOver    = false;
        backupAwardNoDamage   = false;
        for (int i = 0; i < 7; i++) backupNoDamageWorlds[i] = false;
        backupKind3Kills = 0;
    }

    /**
     * Copies the snapshot from saveBackup back into the live fields, then re-derives the dependent
     * fields the same way mergeServerStats does. It runs at most once per snapshot, because it sets
     * backupUsed and returns early while that flag is true.
     */
    private static void restoreBackup() {
        if (backupUsed) return;
        backupUsed = true;
        playSeconds        = backupPlaySeconds;
        winCount     = backupWinCount;
        normalWins = backupNormalWins;
        hardWins     = backupHardWins;
        ammo  = backupAmmo;
        arrowCount     = backupArrowCount;
        profileKind1Kills   = backupKind1Kills;
        kind2Kills  = backupKind2Kills;
        killCount = backupKillCount;
        countdown       = backupCountdown;
        profileScore   = backupScore;
        awardScore      = profileScore;
        // As in mergeServerStats, these thresholds only ever set the flags to true; a restored lower
        // score does not clear a flag that is already set.
        if (awardScore >= 20000) { awardScore20k      = true; }
        if (awardScore >= 40000) { awardScore40k = true; }
        if (awardScore >= 80000) { awardScore80k = true; }
        awardNormalWin                = normalWins > 0;
        awardHardWin                 = hardWins > 0;
        kind1Kills              = profileKind1Kills;
        awardKind1Kills         = kind1Kills >= 200;
        // Unlike mergeServerStats, these flags are overwritten by the backup rather than ORed with it.
        awardLevel2        = profileAwardLevel2 = backupAwardLevel2;
        awardLevel5                 = profileAwardLevel5 = backupAwardLevel5;
        awardBoss23            = profileAwardBoss23 = backupAwardBoss23;
        awardLevel11             = profileAwardLevel11 = backupAwardLevel11;
        awardBoss34              = profileAwardBoss34 = backupAwardBoss34;
        awardBoss41                 = profileAwardBoss41 = backupAwardBoss41;
        awardFinalBoss             = profileAwardFinalBoss = backupAwardFinalBoss;
        awardType4Kills               = profileAwardType4Kills = backupAwardType4Kills;
        awardNoGameOver             = profileAwardNoGameOver = backupAwardNoGameOver;
        awardNoDamage                = profileAwardNoDamage = backupAwardNoDamage;
        for (int i = 0; i < 7; i++) {
            noDamageWorlds[i]       = profileNoDamageWorlds[i] = backupNoDamageWorlds[i];
        }
        kind3Kills   = profileKind3Kills = backupKind3Kills;
        awardKind3Kills = kind3Kills >= 200;
    }

    /**
     * Snapshots every live counter, the ten flags, the seven marks and profileKind3Kills, and clears
     * backupUsed so that restoreBackup will apply the snapshot once.
     */
    private static void saveBackup() {
        backupUsed        = false;
        backupPlaySeconds        = playSeconds;
        backupWinCount        = winCount;
        backupNormalWins         = normalWins;
        backupHardWins         = hardWins;
        backupAmmo         = ammo;
        backupArrowCount         = arrowCount;
        backupKind1Kills           = profileKind1Kills;
        backupKind2Kills      = kind2Kills;
        backupKillCount  = killCount;
        backupCountdown        = countdown;
        backupScore        = profileScore;
        backupAwardLevel2  = profileAwardLevel2;
        backupAwardLevel5  = profileAwardLevel5;
        backupAwardBoss23  = profileAwardBoss23;
        backupAwardLevel11  = profileAwardLevel11;
        backupAwardBoss34   = profileAwardBoss34;
        backupAwardBoss41    = profileAwardBoss41;
        backupAwardFinalBoss    = profileAwardFinalBoss;
        backupAwardType4Kills   = profileAwardType4Kills;
        backupAwardNoGameOver    = profileAwardNoGameOver;
        backupAwardNoDamage   = profileAwardNoDamage;
        for (int i = 0; i < 7; i++) backupNoDamageWorlds[i] = profileNoDamageWorlds[i];
        backupKind3Kills = profileKind3Kills;
    }

    /**
     * Builds the text that mergeServerStats parses from key 17: ten '0'/'1' flag characters, then
     * seven profileNoDamageWorlds characters, then profileKind3Kills in decimal. For example, only
     * profileAwardLevel2 set with profileKind3Kills 35 gives "1" followed by sixteen zeros, then "35".
     */
    private static String encodeFlags() {
        String s = new StringBuffer().append("").append(profileAwardLevel2  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardLevel5  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardBoss23  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardLevel11  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardBoss34   ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardBoss41    ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardFinalBoss    ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardType4Kills   ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardNoGameOver    ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(profileAwardNoDamage  ? "1" : "0").toString();
        // Always writes exactly seven characters, so the count starts at position 17 where
        // mergeServerStats expects it.
        for (int i = 0; i < 7; i++) {
            s = new StringBuffer().append(s).append(profileNoDamageWorlds[i]  ? "1" : "0").toString();
        }
        s = new StringBuffer().append(s).append("").append(profileKind3Kills).toString();
        return s;
    }

    /**
     * Produces 17 comma-separated fields in a fixed order. Each field is the matching timestamps
     * entry when its flag is set and "0" otherwise, with no trailing comma. For example, if only
     * awardScore20k is set and timestamps[0] is 123, the result is "123" followed by sixteen ",0"
     * fields.
     */
    private static String encodeMilestones() {
        String s = new StringBuffer().append("")
            .append(awardScore20k         ? new StringBuffer().append(timestamps[0]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardScore40k      ? new StringBuffer().append(timestamps[1]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardScore80k      ? new StringBuffer().append(timestamps[2]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardLevel2   ? new StringBuffer().append(timestamps[3]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardLevel5            ? new StringBuffer().append(timestamps[4]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardBoss23        ? new StringBuffer().append(timestamps[5]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardLevel11         ? new StringBuffer().append(timestamps[6]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardBoss34          ? new StringBuffer().append(timestamps[7]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardBoss41             ? new StringBuffer().append(timestamps[8]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardFinalBoss            ? new StringBuffer().append(timestamps[9]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardType4Kills           ? new StringBuffer().append(timestamps[10]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardNormalWin           ? new StringBuffer().append(timestamps[11]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardHardWin             ? new StringBuffer().append(timestamps[12]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardNoGameOver        ? new StringBuffer().append(timestamps[13]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardNoDamage            ? new StringBuffer().append(timestamps[14]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardKind3Kills              ? new StringBuffer().append(timestamps[15]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(awardKind1Kills             ? new StringBuffer().append(timestamps[16]).append("").toString() : "0").toString();
        return s;
    }

    /**
     * Turns the cached value into text and parses it. A missing key becomes the text "null", which
     * fails to parse, so a missing or non-numeric value returns 0.
     */
    private static int getProfileInt(int key) {
        try {
            return Integer.parseInt(new StringBuffer().append(profileInfo.get(new Integer(key))).append("").toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the cached value converted to text, "" for a missing key. It only returns null if
     * reading the table throws, for example when profileInfo has not been created.
     */
    private static String getProfileString(int key) {
        try {
            return new StringBuffer().append(profileInfo.containsKey(new Integer(key)) ? profileInfo.get(new Integer(key)) : "").append("").toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Linear search, so the cost grows with requestSteps.length; it returns false for an empty
     * array.
     */
    private static boolean containsId(int id) {
        for (int i = 0; i < requestSteps.length; i++) {
            if (requestSteps[i] == id) return true;
        }
        return false;
    }

    /**
     * Runs one step of the level load per call: the numbered cases unload the previous level and
     * read the new level data, and the default case loads flagged sprites and then their images in
     * batches. Call it repeatedly until step 36 has run resetStage.
     */
    private static void runLoadStep(long now) {
        // Runs on every step, so in vendorBuild the sound flags are reapplied before each load step.
        if (vendorBuild) setSoundFlags(musicOption, effectsOn);
        switch (stepIndex) {
        case 0:  applyTrack(2); break;
        case 1:  unloadLevel(false); break;
        case 2:  unloadResources(); releaseResources(); System.gc(); break;
        case 3:
            loadProgress(); saveMilestoneTimes(); saveStats();
            musicTrack = currentLevel;
            // The "levels" source has to be selected before loadLevel reads from it, and step 4
            // later reads its entries.
            applyTrack(0); setLoadSource("levels", 44, levelFileBounds); loadLevel(); break;
        // The entry index is 1 + 2 * (currentLevel - 1), because the shift applies to the
        // difference; level 1 reads entry 1 and level 3 reads entry 5. Only the first unsigned
        // byte is kept, and the buffer is dropped so it can be collected.
        case 4:  objectData = readEntry(1 + (currentLevel - 1 << 1)); releaseStreams(); decodedSize = readUnsignedByteAt(objectData, 0); objectData = null; System.gc(); compactTileBuffer(); break;
        case 5:  loadTileImages(tilesetIndex, tilesetVariant); break;
        case 6:  createBuffers(); introDoneFlag = true; break;
        case 7:  buildLevel(false); break;
        // Switches to the sprite source before the default steps 9..19 scan sprite ids from 0.
        case 8:  setLoadSource("res_sprites", 61, spriteFileBounds); resumeSpriteId = 0; break;
        case 33: releaseStreams(); break;
        case 34: buildLevel(true); break;
        case 35: buildObjectIndex(); break;
        case 36: resetStage(now); break;
        default:
            // Loads up to loadBatchSize sprites per step, then their images
            int loaded = 0; int idx;
            // Calls while stepIndex is below 20 create SpriteData for flagged ids; later calls
            // load their images.
            if (stepIndex < 20) {
                for (idx = resumeSpriteId; idx < 61 && loaded < loadBatchSize; idx++) {
                    // When the scan passes id 1, the character sprite chosen by languageIndex is loaded
                    // without counting against the batch limit. When availablePacks has at most one
                    // element, slot 0 is used instead.
                    if (idx == 1) {
                        if (availablePacks.length <= 1) {
                            if (sprites[hudSpriteIds[0]]  == null) ensureSprite(hudSpriteIds[0],  0);
                        } else {
                            if (sprites[hudSpriteIds[languageIndex]] == null) ensureSprite(hudSpriteIds[languageIndex], 0);
                        }
                    }
                    // resumeSpriteId remembers the last id loaded, so the next call resumes there;
                    // that id is skipped on the rescan because it is no longer null.
                    if (spriteNeeded[idx] && sprites[idx] == null) { ensureSprite(idx, 0); loaded++; resumeSpriteId = idx; }
                }
                // When the scan finishes, the image source is selected and stepIndex is set to
                // 20. The trailing increment turns this into 21, so the next call runs the image
                // pass.
                if (idx >= 61) { stepIndex = 20; resumeSpriteId = 0; releaseStreams(); System.gc(); setLoadSource("res_images", 61, imageFileBounds); }
            } else {
                for (idx = resumeSpriteId; idx < 61 && loaded < loadBatchSize; idx++) {
                    if (idx == 1) {
                        // This dereferences the languageIndex slot directly, so that sprite must already
                        // exist from the sprite pass even when availablePacks has only one element.
                        if (sprites[hudSpriteIds[languageIndex]].imageSheet == null) {
                            if (availablePacks.length <= 1) ensureImage(hudImageIds[0], 0);
                            else ensureImage(hudImageIds[languageIndex], 0);
                        }
                    }
                    if (spriteNeeded[idx] && sprites[idx].imageSheet == null) { ensureImage(idx, 0); loaded++; resumeSpriteId = idx; }
                }
                // Setting 32 here means the trailing increment makes the next call run step 33,
                // which releases the image streams before step 34, buildLevel(true).
                if (idx >= 61) { stepIndex = 32; resumeSpriteId = 0; }
            }
        }
        // Both happen after every step, including the default batches, so stepIndex always
        // advances by one per call unless a branch above set it.
        updateFrameTime();
        stepIndex++;
    }

    /**
     * A short five-step reload: it unloads the level, rebuilds it in two passes, indexes the
     * objects and resets the stage, running one step per call.
     */
    private static void runRestartStep(long now) {
        switch (stepIndex) {
        case 0: tilesDrawn = false; unloadLevel(false); break;
        case 1: buildLevel(false); break;
        case 2: buildLevel(true); break;
        case 3: buildObjectIndex(); applyTrack(0); break;
        case 4: resetStage(now); break;
        }
        updateFrameTime();
        stepIndex++;
    }

    /**
     * Runs one step of the menu setup per call, loading packs, sprites and images and then laying
     * out the menu rows. The image steps 8..10 rely on the sprite entries created in steps 5 and
     * 6.
     */
    private static void runMenuStep() {
        // special is 1 only when the page on top of pageStack is 4 or 18; it decides
        // whether the sound thread starts and whether sprites 53 and 54 are loaded.
        int special = pageStack[pageDepth] != 4 && pageStack[pageDepth] != 18 ? 0 : 1;
        viewportReady = false;
        switch (stepIndex) {
        case 0:
            if (special != 0) startSoundThread();
            else unloadLevel(true);
            break;
        // A stage replay (levelSelectPlay) ends here, so the saved progress is read back.
        case 1: loadBank(1); loadLanguageLabels(); levelSelectPlay = false; loadProgress(); saveMilestoneTimes(); break;
        case 2: loadPack(5); loadPack(3); loadPack(4); break;
        case 3: loadPack(1); break;
        case 4: loadPack(2); break;
        case 5:
            loadPack(0); loadPack(6);
            // Only fetched once; a hint already set is kept.
            if (hintText == null) hintText = getTextString(179);
            // Mask 1 selects the sprite source before the first menu sprite is created.
            ensureSprite(0, 1);
            break;
        case 6:
            ensureSprite(45,  0);
            if (special != 0) { ensureSprite(53, 0); ensureSprite(54, 0); }
            ensureSprite(55,  0);
            ensureSprite(56,  0);
            ensureSprite(57,  0);
            ensureSprite(60, 0);
            if (endingPending) ensureSprite(58, 0);
            // Mask 16 releases the streams after the last sprite of this step is loaded.
            ensureSprite(59, 16);
            if (special != 0 && onlineEnabled) buildLoginForm();
            // Centres a block of height min(screenHeight - 2h - f, 208) + f, where h is the frame
            // height of sprite 45 and f is fontHeight + 6. For example, screenHeight 320, h 20 and
            // fontHeight 14 give min(260, 208) + 20 = 228, so topPanelHeight = (320 - 228) >> 1 = 46.
            topPanelHeight = (screenHeight - (Math.min(screenHeight - 2 * sprites[45].getFrameHeight(3, 1) - (fontHeight + 6), 208) + (fontHeight + 6))) >> 1;
            // Clamps the row so it is never above h. With screenHeight 200 the formula gives 20,
            // which equals h and is therefore kept.
            int minY; if ((minY = sprites[45].getFrameHeight(3, 1)) > topPanelHeight) topPanelHeight = minY;
            bottomPanelHeight       = topPanelHeight;
            barY = sprites[59].getFrameHeight(1, 0);
            break;
        // Mask 1 selects the image source before any menu image is loaded.
        case 7:  musicTrack = 34; applyTrack(0); ensureImage(0, 1); break;
        case 8:  ensureImage(45,  0); break;
        case 9:
            if (special != 0) {
                ensureImage(54, 0);
                // Coordinates are shifted left by 10, i.e. multiplied by 1024. A 240-pixel-wide
                // screen puts the actor at x = 120 << 10 = 122880.
                onlineLogo = new Actor(54, sprites[54], 0, screenWidth  >> 1 << 10, screenHeight >> 1 << 10, 0, 0);
                ensureImage(53, 0);
                // The shift applies after subtracting the view offset, so x is ((screenWidth >> 1)
                // - viewX) << 10.
                titleSplash = new Actor(53, sprites[53], 0, (screenWidth  >> 1) - viewX << 10, (screenHeight >> 1) - viewY << 10, 0, 0);
            }
            ensureImage(55,  0); ensureImage(56,  0);
            break;
        case 10:
            ensureImage(57,  0); ensureImage(60, 0);
            if (endingPending) ensureImage(58, 0);
            ensureImage(59, 16);
            break;
        // All four actors take different frames 7..10 of sprite 56, so its image must have been
        // loaded in step 9.
        case 11: arrowUp = new Actor(53, sprites[56], 7, 0, 0, 0, 0); arrowDown = new Actor(53, sprites[56], 8, 0, 0, 0, 0); arrowLeft = new Actor(53, sprites[56], 9, 0, 0, 0, 0); arrowRight = new Actor(53, sprites[56], 10, 0, 0, 0, 0); break;
        case 12: loadInfoUrl(); prepareSound(32768); prepareSound(32791); break;
        case 13:
            levelSelectPlay = false; saveStats();
            // Both arrays get availablePacks.length entries, but slots 0..6 are filled below, so at
            // least seven are needed. Both hold the same sprite ids, one per character slot.
            hudSpriteIds = new int[(hudImageIds = new int[availablePacks.length]).length];
            hudImageIds[0]  = hudSpriteIds[0]  = 46;
            hudImageIds[1]  = hudSpriteIds[1]  = 47;
            hudImageIds[2]  = hudSpriteIds[2]  = 49;
            hudImageIds[3]  = hudSpriteIds[3]  = 50;
            hudImageIds[4]  = hudSpriteIds[4]  = 48;
            hudImageIds[5]  = hudSpriteIds[5]  = 51;
            hudImageIds[6]  = hudSpriteIds[6]  = 52;
            // AND with -1025 clears bit 1024 in every row code before the chosen rows get it again
            // below.
            for (int i = 0; i < pageEntries[0].length; i++) { pageEntries[0][i] &= -1025; }
            // Exactly one of rows 5 and 4 gets the bit, depending on onlineEnabled; row 7 always
            // gets it, and row 6 gets it only when no info URL is available.
            if (onlineEnabled)  pageEntries[0][5] |= 1024;
            else                    pageEntries[0][4] |= 1024;
            if (!isInfoUrlAvailable()) pageEntries[0][6]  |= 1024;
            pageEntries[0][7]  |= 1024;
            // The layout is recomputed after the row bits change, so the row counts and limits
            // match the new codes.
            computeRowLayout(); countSelectable(); computeVisibleLimits();
            // This leaves the switch early, skipping the title setup below, but updateFrameTime
            // and the increment still run.
            if (endingPending) { startEnding(); break; }
            // With page 0 on top and startupSync not set, music track 34 starts at once.
            if (pageStack[pageDepth] == 0 && !startupSync) {
                if (vendorBuild) setSoundFlags(musicOption || effectsOn, effectsOn);
                musicTrack = 34;
                applyTrack(1);
            }
            if (startupSync && loggedIn) syncProfile();
            gameState = 4; menuLoaded = true;
            // Requires sprite 0's image, loaded with ensureImage(0, 1) in step 7.
            sprites[0].imageSheet.loadFrame(0); break;
        }
        updateFrameTime();
        stepIndex++;
    }

    /**
     * Creates the SpriteData only when the slot is empty, so repeated calls are cheap. Bit 1 of
     * mask selects the sprite source first, and bit 0x10 releases the streams afterwards.
     */
    private static void ensureSprite(int id, int mask) {
        if ((mask & 1) != 0) setLoadSource("res_sprites", 61, spriteFileBounds);
        if (sprites[id] == null) { seekToEntry(id); sprites[id] = new SpriteData(); sprites[id].load(); }
        if ((mask & 0x10) != 0) releaseStreams();
    }

    /**
     * Loads images only for a sprite that already exists and has no sheet, so it does nothing for
     * ids never passed to ensureSprite. The mask bits mean the same as in ensureSprite, but bit 1
     * selects the image source.
     */
    private static void ensureImage(int id, int mask) {
        if ((mask & 1) != 0) setLoadSource("res_images", 61, imageFileBounds);
        if (sprites[id] != null && sprites[id].imageSheet == null) { seekToEntry(id); sprites[id].loadImages(); }
        if ((mask & 0x10) != 0) releaseStreams();
    }

    /**
     * Drops every sprite except ids 0, 45, 55, 56, 59 and 60, which keep their data and images for
     * the next load. Then it collects garbage and pauses for one second, ignoring any
     * interruption.
     */
    private static void unloadResources() {
        for (int i = 0; i < 61; i++) {
            if (i == 45 || i == 0  || i == 56 || i == 55 || i == 60 || i == 59) continue;
            sprites[i] = null;
        }
        System.gc();
        try { Thread.sleep(1000L); } catch (Exception _ex) { }
    }

  /*
   * Keeps the game's shared state in static fields of a Canvas. It draws the loading screen, works
   * out how many menu or text rows fit on screen, places the camera when a stage starts, and turns
   * the freshly loaded actors into runtime lookup tables. buildObjectIndex sends actors of types
   * 110–119 to triggerActors and every other actor through registerObject. registerObject picks a slot in
   * actorList and may record that slot in itemIndex, actorIndex or objectIndex through allocateSlot.
   * Afterwards, references stored in actor state as load-order indices are rewritten to the new
   * linkId values. resetStage clears per-stage counters, sets the camera, runs one updateGame step
   * and only then switches gameState to 7.
   */


	// Draws the progress bar (or the hint text) shown while loading; n is the total step count.
	private static void drawLoadingScreen(final Graphics graphics, final int n) {
		graphics.setClip(0, 0, Flags.screenWidth, Flags.screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, Flags.screenWidth, Flags.screenHeight);
		if (!Flags.startupSync) {
			graphics.setColor(16777215);
			// The frame is three quarters of the screen width, centred, and 10 pixels high,
			// centred vertically; for a width of 240 it is 180 wide starting at x = 30.
			graphics.drawRect(Flags.screenWidth - 3 * (Flags.screenWidth >> 2) >> 1, Flags.screenHeight - 10 >> 1,
					(Flags.screenWidth >> 2) * 3, 10);
			if (Flags.loadingCaption != null) {
				selectBank(0, -1);
				setSpriteFrame(0);
				Flags.drawText(graphics, Flags.loadingCaption, Flags.screenWidth >> 1,
						(Flags.screenHeight - 10 >> 1) - Flags.fontHeight, 1);
			}
			graphics.setColor(16711680);
			// Each finished step adds (frame width / n) pixels, using integer division, and n must
			// not be zero. For example, width 240 and n = 10 give 18 per step, so stepIndex 3
			// fills 52 pixels; the 2 is subtracted to stay inside the border.
			int width = (Flags.screenWidth >> 2) * 3 / n * Flags.stepIndex - 2;
			// Once every step is done, the fill is widened to the whole interior so the rounding
			// down does not leave a gap at the right.
			if (Flags.stepIndex >= n) {
				width = (Flags.screenWidth >> 2) * 3 - 1;
			}
			graphics.fillRect((Flags.screenWidth - 3 * (Flags.screenWidth >> 2) >> 1) + 1, (Flags.screenHeight - 10 >> 1) + 1, width, 9);
		} else {
			// While startupSync is set, the centred hint text replaces the bar and loadingCaption.
			drawTextWithDots(graphics, Flags.hintText, Flags.screenWidth >> 1, Flags.screenHeight >> 1, 3);
		}
	}

	/**
	 * Sets panelRows to the number of font-height rows that fit in the height left after the
	 * fixed margins, the bar and the height of sprite 56 frame 5. In landscape the later
	 * assignment replaces the earlier results, and portrait screens under 200 pixels simply drop
	 * 96 pixels. Example in portrait: height 320, font 16, barY 20, frame 30 gives
	 * 320-32-16-20-6-30 = 216, so 13 rows.
	 */
	private static void computeRowLayout() {
		selectBank(0, -1);
		setSpriteFrame(0);
		int spaceLeft;
		int n5;
		if (Flags.screenWidth > Flags.screenHeight) {
			spaceLeft = Flags.screenHeight - 32 - 2 * Flags.fontHeight - 6 - Flags.sprites[56].getFrameHeight(5, 0);
			n5 = Flags.fontHeight << 1;
		} else {
			spaceLeft = Flags.screenHeight - 32 - Flags.fontHeight - Flags.barY - 6;
			n5 = Flags.sprites[56].getFrameHeight(5, 0);
		}
		int textAreaHeight = spaceLeft - n5;
		if (Flags.screenHeight < 200) {
			textAreaHeight = Flags.screenHeight - 96;
		}
		if (Flags.screenWidth > Flags.screenHeight) {
			textAreaHeight = Flags.screenHeight - 32 - (Flags.fontHeight << 2) - 6 - Flags.sprites[56].getFrameHeight(5, 0);
		}
		Flags.panelRows = textAreaHeight / Flags.fontHeight;
		Flags.rowOffset = 0;
		// rowOffset is reset before dispatchMapCode runs, so that call starts from the top.
		if (Flags.gameState == 4 && Flags.pageStack[Flags.pageDepth] == 5) {
			dispatchMapCode();
		}
	}

	/**
	 * Uses font 1 if it exists, otherwise font 0, then picks windowRows as the largest of 8, 7,
	 * 5, 3 or 2 rows that fit in screenHeight - barY - 32.
	 */
	private static void computeVisibleLimits() {
		int n;
		if (isBankLoaded(1)) {
			selectBank(1, -1);
			n = 2;
		} else {
			selectBank(0, -1);
			n = 0;
		}
		setSpriteFrame(n);
		if (Flags.pageStack[Flags.pageDepth] == 22 || Flags.pageStack[Flags.pageDepth] == 21) {
			int rowHeight = Flags.fontHeight << 1;
			// The row height is raised to three quarters of the height of sprite 56 frame 1, but
			// only if three rows still fit.
			if (3 * rowHeight <= Flags.screenHeight - Flags.barY - 32 && rowHeight < 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4) {
				rowHeight = 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4;
			}
			// Example: 200 pixels free and rows of 24 give 8*24 = 192 ≤ 200, so 8. If not even two
			// rows fit, this branch leaves windowRows at its previous value, while the other
			// branch falls back to 2.
			if (8 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.windowRows = 8;
			} else if (7 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.windowRows = 7;
			} else if (5 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.windowRows = 5;
			} else if (3 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.windowRows = 3;
			} else if (2 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.windowRows = 2;
			}
			// When more entries exist than rows, one row is given up if the rows would reach into
			// the space kept for two heights of sprite 56 frame 7.
			if (Flags.selectableCount > Flags.windowRows && Flags.windowRows * rowHeight >= Flags.screenHeight - Flags.barY - 32 - 2 * Flags.sprites[56].getFrameHeight(7, 1)) {
				--Flags.windowRows;
			}
		} else {
			int rowHeight = 3 * Flags.fontHeight / 2;
			if (3 * rowHeight <= Flags.screenHeight - Flags.barY - 32 && rowHeight < 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4) {
				rowHeight = 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4;
			}
			Flags.windowRows = ((8 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 8 : ((7 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 7 : ((5 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 5 : ((3 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 3 : 2))));
			if (Flags.selectableCount > Flags.windowRows && Flags.windowRows * rowHeight >= Flags.screenHeight - Flags.barY - 32 - 2 * Flags.sprites[56].getFrameHeight(7, 1) - rowHeight) {
				--Flags.windowRows;
			}
		}
		if (Flags.gameState == 4) {
			// Count the visible menu entries up to the active one.
			int rowsBefore = 0;
			// Skips entry 0 and the last two entries. An entry counts unless it has bit 0x400 set
			// or equals 43; on page 18 every entry counts. Counting stops after
			// activeSlot, so selectedRow is the active entry's position, capped at windowRows.
			for (int i = 1; i < Flags.currentEntries.length - 2; ++i) {
				if ((Flags.currentEntries[i] & 0x400) == 0x0 && Flags.currentEntries[i] != 43 || Flags.pageStack[Flags.pageDepth] == 18) {
					++rowsBefore;
				}
				if (i == Flags.activeSlot) {
					break;
				}
			}
			Flags.selectedRow = ((rowsBefore > Flags.windowRows) ? Flags.windowRows : rowsBefore);
		}
	}

	private static void computeScrollTarget() {
		// worldHeight and the viewHeight shifted left 10 bits are in the same units. The result
		// is then lowered by up to cameraStartRows[currentLevel - 1] * 16 in those units, never below
		// zero. Example: 300<<10 and viewHeight 100 give 200<<10; with 5 start rows it becomes
		// 120<<10. currentLevel must be at least 1.
		Flags.cameraPosY = Flags.worldHeight - (Flags.viewHeight << 10);
		final int n = Flags.cameraStartRows[Flags.currentLevel - 1] * 16 << 10;
		if (Flags.cameraPosY > 0) {
			Flags.cameraPosY -= Math.min(Flags.cameraPosY, n);
		}
		final Player2 player;
		if ((player = Flags.playerActor) != null) {
			player.updateClipBounds();
		}
		Flags.cameraStartY = Flags.cameraPosY;
		Flags.hudDirty = 255;
	}

	private static void resetStage(final long n) {
		Flags.hitCount = 0;
		Flags.spawnsMade = 0;
		Flags.fuseTicks = 0L;
		Flags.sequenceStep = 0;
		Flags.activeEntity = null;
		Flags.rightBound = Flags.worldWidth;
		Flags.cameraPosX = 0;
		if (Flags.currentLevel == 2 || Flags.currentLevel == 5 || Flags.currentLevel == 11 || Flags.currentLevel == 20) {
			Flags.startHealth = Flags.heroHealth;
		}
		Flags.type4Kills = 0;
		// Must run before the camera calls below, because it produces the cameraPosY they use.
		computeScrollTarget();
		if (Flags.checkpointX > 0) {
			// With a checkpoint, the camera is placed relative to playerActor.worldX, so
			// playerActor must be set in that case.
			clampCamera(Flags.playerActor.worldX - 24576, Flags.cameraPosY);
		} else {
			scrollCamera(Flags.cameraPosX, Flags.cameraPosY);
		}
		refreshCamera();
		Flags.musicTrack = Flags.currentLevel;
		applyTrack(1);
		Flags.controlsLocked = false;
		Flags.readyBannerTimer = 40;
		if (Flags.currentLevel == 5) {
			Flags.bobStep = 1024;
		}
		Flags.sequencePending = (Flags.currentLevel != 15 && Flags.currentLevel != 22);
		// One update runs while the old gameState is still set; state 7 and the pending clear are
		// set afterwards.
		updateGame(n);
		Flags.gameState = 7;
		Flags.clearScreenPending = true;
		Flags.hudDirty = 255;
		Flags.levelStartScore = Flags.heroScore;
		Flags.nextLevelRequest = 0;
	}

	// Stores n in the first free entry of array and returns that entry's index.
	private static int allocateSlot(final int n, final int[] array) {
		int i = 0;
		while (i < array.length) {
			final int n2;
			if ((n2 = array[i]) < 0 || Flags.actorList[n2] == null) {
				break;
			}
			++i;
		}
		array[i] = n;
		return i;
	}

	public static void registerObject(final Actor actor) {
		if (actor == null) {
			return;
		}
		// Searches the layer's slot range for its first empty slot. Example: groupSlots {4, 9, …}
		// and layer 1 search slots 4 to 8.
		final int firstSlot = (actor.layer > 0) ? Flags.groupSlots[actor.layer - 1] : 0;
		final int endSlot = Flags.groupSlots[actor.layer];
		int slot = firstSlot;
		while (slot < endSlot && Flags.actorList[slot] != null) {
			++slot;
		}
		if (actor.type == 99) {
			allocateSlot(slot, Flags.itemIndex);
		}
		// Type 99 can also go on to the mob branch below, because this chain is separate from
		// the type 99 test. Mobs keep their objectIndex entry index in mobIndex.
		if (actor.type == 26) {
			allocateSlot(slot, Flags.actorIndex);
		} else if (actor.isMob() && (Flags.currentLevel != 2 || actor.type != 11)) {
			((Mob)actor).mobIndex = allocateSlot(slot, Flags.objectIndex);
		}
		Flags.actorList[slot] = actor;
		// linkId records the final actorList index; buildObjectIndex uses it to translate
		// load-order references.
		Flags.actorList[slot].linkId = slot;
	}

	// Moves the loaded actors into their runtime lists and remaps stored references to the new indices.
	private static void buildObjectIndex() {
		int n = 0;
		if (Flags.itemSlots > 0) {
			// Every index array starts at -1 so allocateSlot treats each entry as free.
			Flags.itemIndex = new int[Flags.itemSlots];
			for (int i = 0; i < Flags.itemSlots; ++i) {
				Flags.itemIndex[i] = -1;
			}
		}
		if (Flags.objectCount > 0) {
			Flags.objectIndex = new int[Flags.objectCount];
			for (int j = 0; j < Flags.objectCount; ++j) {
				Flags.objectIndex[j] = -1;
			}
		}
		if (Flags.doorCount > 0) {
			Flags.actorIndex = new int[Flags.doorCount];
			for (int k = 0; k < Flags.doorCount; ++k) {
				Flags.actorIndex[k] = -1;
			}
		}
		Flags.actorSlots = Flags.groupSlots[7];
		Flags.actorList = new Actor[Flags.actorSlots];
		if (Flags.specialCount > 0) {
			Flags.triggerActors = new Actor[Flags.specialCount];
		}
		for (int l = 0; l < Flags.loadedCount; ++l) {
			final Actor actor;
			if ((actor = Flags.loadedActors[l]) != null && actor.type >= 110 && actor.type <= 119) {
				// Triggers are numbered in their own sequence, so a trigger's linkId indexes
				// triggerActors, not actorList.
				actor.linkId = n;
				Flags.triggerActors[n++] = actor;
			} else {
				registerObject(actor);
			}
		}
		for (int n2 = 0; n2 < Flags.loadedCount; ++n2) {
			final Actor actor;
			final int n3;
			// state[3] holds a load-order index into loadedActors, with 255 meaning none. It can only
			// be translated here, after every actor has been placed and before loadedActors is
			// released.
			if ((actor = Flags.loadedActors[n2]) != null && (actor.type == 95 || actor.type == 43 || actor.usesBossAi()) && (n3 = actor.state[3]) != 255) {
				actor.state[3] = Flags.loadedActors[n3].linkId;
			}
		}
		for (int n4 = 0; n4 < Flags.specialCount; ++n4) {
			final Actor actor;
			if ((actor = Flags.triggerActors[n4]).type == 115) {
				final int n5;
				if ((n5 = actor.state[4]) != 255) {
					actor.state[4] = Flags.loadedActors[n5].linkId;
				}
			} else if (actor.type == 110) {
				final int n6;
				if ((n6 = actor.state[5]) != 255) {
					actor.state[5] = Flags.loadedActors[n6].linkId;
				}
				final int n7;
				if ((n7 = actor.state[9]) != 255) {
					actor.state[9] = Flags.loadedActors[n7].linkId;
				}
				// For type 110, the rows of cutsceneScripts chosen by state[3] whose first value
				// is above 1 hold an actor reference at position 2, which gets the same remapping.
				final int[][] array = Flags.cutsceneScripts[actor.state[3]];
				for (int n8 = 0; n8 < array.length; ++n8) {
					final int[] array2;
					if ((array2 = array[n8])[0] > 1) {
						array2[2] = Flags.loadedActors[array2[2]].linkId;
					}
				}
			}
		}
		// Every reference now points into actorList or triggerActors, so the load-order array is
		// dropped.
		Flags.loadedActors = null;
		Flags.loadedCount = 0;
	}

  /*
   * Turns one packed level record list into game actors, in two passes over the same bytes.
   * buildLevel loads the current level's entry and reads a record count, then records made of a kind
   * byte, x and y as little-endian shorts and two more bytes, followed by a tail whose length
   * depends on the kind. With build false the pass only marks the sprite indices the level needs in
   * spriteNeeded, tallies per-group counters and finds checkpointX. With build true it creates actors in
   * loadedActors by record ordinal, and the helpers return the advanced offset so every record is skipped
   * by its exact length. removeActor later unlinks an actor from the shared lookup tables.
   */


    // With build == false the level is only scanned to mark the sprites it needs and to count resources.
    private static void buildLevel(boolean build) {
        // The three calls load the level entry into memory and release the streams, so all later
        // parsing works on the byte array alone.
        setLoadSource("levels", 44, levelFileBounds);
        objectData = readEntry(1 + ((currentLevel - 1) << 1));
        releaseStreams();
        // Only the scan pass resets the sprite marks and the checkpoint, so a build pass keeps the
        // checkpointX found by the scan before it.
        if (!build) {
            for (int i = 0; i < spriteNeeded.length; i++) spriteNeeded[i] = false;
            checkpointX = -1;
        }
        // dataA and group keep their previous values through records of kinds 110 to 119, which
        // reuse those two bytes for extraX and extraY; lastGroup remembers the group of the player
        // record.
        int extraX = 0, extraY = 0, dataA = 0, group = 0, entry = 0, lastGroup = 0;
        int[] params = null;
        boolean form = false;
        // The record count sits at offset 2; the first two bytes are not read here.
        int pos = 2;
        if (build) {
            itemSlots = 1;
            objectCount = 25;
            specialCount = 0;
        }
        // Tallies are zeroed only in the scan pass; the build pass leaves them as the scan pass
        // left them.
        for (int i = 0; i < 8; i++)
            if (!build) groupSlots[i] = 0;
        short entryCount = readUnsignedByteAt(objectData, pos++);
        if (build) {
            // Five extra slots leave room for animation actors, which are stored after the
            // records.
            loadedCount = entryCount + 5;
            loadedActors = new Actor[loadedCount];
        }
        for (int i = 0; i < entryCount; i++) {
            int kind = readUnsignedByteAt(objectData, pos++);
            int posX = readUnsignedShortLE(objectData, pos);
            pos += 2;
            int posY = readUnsignedShortLE(objectData, pos);
            pos += 2;
            // Every record has a 7-byte header: kind, x and y shorts, then two bytes whose meaning
            // depends on whether the kind falls in 110 to 119.
            if (kind < 110 || kind > 119) {
                dataA = readUnsignedByteAt(objectData, pos++);
                group = readUnsignedByteAt(objectData, pos++);
                // group indexes the eight tallies, so it must be between 0 and 7.
                if (!build) groupSlots[group]++;
            } else {
                extraX = readUnsignedByteAt(objectData, pos++);
                extraY = readUnsignedByteAt(objectData, pos++);
                // Every special record gets a fresh five-slot array, which the case code below
                // fills before addSpecialActor uses it.
                if (build) params = new int[5];
            }
            switch (kind) {
                case 0:
                    // Later records add to tallies relative to this group.
                    lastGroup = group;
                    if (build) {
                        int[] playerParams = new int[7];
                        // Positions are scaled by 1024 (shifted left 10), so x = 5 becomes 5120.
                        playerParams[2] = posY << 10;
                        int startX = posX << 10;
                        // A checkpoint found by the scan pass replaces the start x, but only when
                        // it is above zero.
                        if (checkpointX > 0) startX = checkpointX;
                        Player2 player = new Player2(0, sprites[0], dataA, startX, posY << 10, group,
                                readUnsignedByteAt(objectData, pos), playerParams);
                        setActor(i, player);
                        playerActor = player;
                    } else {
                        spriteNeeded[0] = true;
                        if (groundMode == 2) spriteNeeded[44] = true;
                    }
                    pos++;
                    break;
                case 1:
                    if (build) {
                        // Kind 1 uses variant 0 of sprite 1's sheets; kinds 93, 94 and 98 later
                        // set the variant the same way.
                        sprites[1].imageSheet.setFrame(0);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setFrame(0);
                    }
                    if (!build && currentLevel == 1) groupSlots[2]++;
                    pos = readActor(i, build, objectData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 2:
                case 13:
                case 20:
                    // These three kinds use a four-slot array; kind 20 counts in the group below
                    // its own, the others in the group above.
                    if (build) params = new int[4];
                    else {
                        spriteNeeded[3] = true;
                        if (kind == 20) groupSlots[group - 1]++;
                        else groupSlots[group + 1]++;
                    }
                    pos = readActor(i, build, objectData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 4:
                case 7:
                case 15:
                case 19:
                case 24:
                case 41:
                    pos = readActor(i, build, objectData, pos, kind, dataA, posX, posY, group, params);
                    break;
                // Kind 6 uses a six-slot array and counts in tally 4.
                case 6:
                    if (build) params = new int[6];
                    else groupSlots[4]++;
                    pos = readActor(i, build, objectData, pos, 6, dataA, posX, posY, group, params);
                    break;
                case 5:
                    if (!build) groupSlots[6]++;
                    pos = readActor(i, build, objectData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 11:
                    if (build) params = new int[5];
                    else groupSlots[group]++;
                    pos = readActor(i, build, objectData, pos, 11, dataA, posX, posY, group, params);
                    // On level 2 this cancels the objectCount increment that addMob makes
                    // when it spawns this actor.
                    if (currentLevel == 2 && checkpointX <= posX << 10) objectCount--;
                    break;
                case 14:
                    // Kind 14 has no flags byte, so addActor returns pos unchanged.
                    pos = addActor(i, build, objectData, pos, 14, 14, dataA, posX, posY, group, params);
                    break;
                case 16:
                    if (!build) groupSlots[2]++;
                    pos = readActor(i, build, objectData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 17:
                    // The tail is one byte stored in params[3]; addMob then consumes no
                    // bytes for kind 17.
                    if (build) {
                        params = new int[5];
                        params[3] = readUnsignedByteAt(objectData, pos);
                    } else spriteNeeded[18] = true;
                    pos++;
                    pos = readActor(i, build, objectData, pos, 17, dataA, posX, posY, group, params);
                    break;
                case 22:
                    // Kinds 22, 90 and 91 all build a type 22 actor with sprite 22, told apart by
                    // params[0] being 0, 1 or 2.
                    if (build) params = new int[1];
                    pos = addActor(i, build, objectData, pos, 22, 22, dataA, posX, posY, group, params);
                    break;
                case 23:
                    if (!build) groupSlots[lastGroup + 1]++;
                    // Template records carry two shorts: one goes to params[3] and one is the
                    // value passed on, using templateParams row 0 here, 2 for kind 34 and 1 for kind
                    // 92.
                    pos = addTemplateActor(i, 0, build, objectData, pos, kind, kind, posX, posY, group);
                    break;
                case 26:
                    if (build) {
                        // Each door record allocates a one-slot array and adds one to doorCount.
                        params = new int[1];
                        doorCount++;
                    }
                    pos = addActor(i, build, objectData, pos, 26, 26, dataA, posX, posY, group, params);
                    break;
                case 28:
                    if (build) {
                        // Kind 28 presets params[4] to 32768 and adds nine to its group tally in
                        // the scan pass.
                        params = new int[7];
                        params[3] = 0;
                        params[4] = 32768;
                    } else groupSlots[group] += 9;
                    pos = addMob(i, build, objectData, pos, 28, 28, dataA, posX, posY, group, params);
                    break;
                case 30:
                    if (build) {
                        // Kind 30 reads an extra leading short into params[3] before the value
                        // short that addMob reads.
                        params = new int[4];
                        params[3] = readUnsignedShortLE(objectData, pos);
                    }
                    pos += 2;
                    pos = addMob(i, build, objectData, pos, 30, 30, dataA, posX, posY, group, params);
                    break;
                case 32:
                    if (build) {
                        // Kind 32 stores its leading short in params[4] and sets params[3] to 1.
                        params = new int[8];
                        params[4] = readUnsignedShortLE(objectData, pos);
                        params[3] = 1;
                    }
                    pos += 2;
                    pos = addMob(i, build, objectData, pos, 32, 32, dataA, posX, posY, group, params);
                    break;
                case 33:
                    if (build) {
                        params = new int[4];
                        if (dataA != 0) params[3] = 1;
                    }
                    // The record's dataA becomes only a flag in params[3]; the actor itself is
                    // given 0.
                    pos = addMob(i, build, objectData, pos, 33, 33, 0, posX, posY, group, params);
                    break;
                case 34:
                    pos = addTemplateActor(i, 2, build, objectData, pos, kind, kind, posX, posY, group);
                    if (build) {
                        for (int k = 0; k < loadedCount; k++)
                            if (loadedActors[k] != null && loadedActors[k].type == 34) {
                                bossMob = (Mob) loadedActors[k];
                                break;
                            }
                    } else groupSlots[lastGroup + 1]++;
                    break;
                case 36:
                    if (build) params = new int[3];
                    // Kind 36 always builds its actor with dataA 1.
                    pos = addMob(i, build, objectData, pos, 36, 36, 1, posX, posY, group, params);
                    break;
                case 42:
                    if (build) {
                        params = new int[4];
                        // The actor always gets a nonzero dataA: 0 leaves params[3] at 0 and
                        // passes 1, while 3 sets params[3] to 1 and passes 3.
                        if (dataA != 0) params[3] = 1;
                        else dataA = 1;
                    }
                    pos = addMob(i, build, objectData, pos, 42, 42, dataA, posX, posY, group, params);
                    break;
                case 37:
                case 38:
                    // The header's dataA is discarded for these kinds.
                    dataA = 0;
                    pos = readActor(i, build, objectData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 43:
                    if (build) {
                        // Kind 43 uses a 21-slot array with its leading short in params[3], and
                        // its actor is built with dataA 0.
                        params = new int[21];
                        params[3] = readUnsignedShortLE(objectData, pos);
                    } else {
                        groupSlots[group + 1]++;
                        groupSlots[lastGroup + 1] += 5;
                        groupSlots[lastGroup + 1]++;
                        groupSlots[group - 1] += 24;
                    }
                    pos += 2;
                    pos = readActor(i, build, objectData, pos, 43, 0, posX, posY, group, params);
                    break;
                case 90:
                    if (build) {
                        params = new int[1];
                        params[0] = 1;
                    }
                    pos = addActor(i, build, objectData, pos, 22, 22, dataA, posX, posY, group, params);
                    break;
                case 91:
                    if (build) {
                        params = new int[1];
                        params[0] = 2;
                    }
                    pos = addActor(i, build, objectData, pos, 22, 22, dataA, posX, posY, group, params);
                    break;
                case 92:
                    if (!build) {
                        spriteNeeded[27] = true;
                        groupSlots[lastGroup]++;
                        groupSlots[lastGroup - 1]++;
                    }
                    pos = addTemplateActor(i, 1, build, objectData, pos, kind, 0, posX, posY, group);
                    break;
                case 93:
                    // Kinds 93, 94 and 98 all build a type 1 actor with sprite 1, using params[3]
                    // values 3, 2 and 1, and sheet variants 0, 0 and 1.
                    if (build) {
                        params = new int[4];
                        params[3] = 3;
                        sprites[1].imageSheet.setFrame(0);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setFrame(0);
                    }
                    pos = addMob(i, build, objectData, pos, 1, 1, dataA, posX, posY, group, params);
                    break;
                case 94:
                    if (build) {
                        params = new int[4];
                        params[3] = 2;
                        sprites[1].imageSheet.setFrame(0);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setFrame(0);
                    } else {
                        groupSlots[group]++;
                        groupSlots[group - 1]++;
                        spriteNeeded[21] = true;
                    }
                    pos = addMob(i, build, objectData, pos, 1, 1, dataA, posX, posY, group, params);
                    break;
                case 95:
                    // Kind 95 stores two leading shorts in params[4] and params[3]; the actor is
                    // type 95 but is drawn with sprite 19.
                    if (build) {
                        params = new int[7];
                        params[4] = readUnsignedShortLE(objectData, pos);
                        pos += 2;
                        params[3] = readUnsignedShortLE(objectData, pos);
                        pos += 2;
                    } else {
                        // form ensures that only the first of the kind 95, 113 and 116 records
                        // adds these tally bonuses.
                        if (!form) groupSlots[lastGroup + 1]++;
                        form = true;
                        pos += 4;
                    }
                    pos = addMob(i, build, objectData, pos, 95, 19, dataA, posX, posY, group, params);
                    break;
                case 97:
                    // Kind 97 builds a type 97 actor using sprite 2.
                    pos = addActor(i, build, objectData, pos, 97, 2, dataA, posX, posY, group, params);
                    break;
                case 98:
                    if (build) {
                        params = new int[4];
                        params[3] = 1;
                        sprites[1].imageSheet.setFrame(1);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setFrame(1);
                    }
                    pos = addMob(i, build, objectData, pos, 1, 1, dataA, posX, posY, group, params);
                    break;
                case 99:
                    if (build) {
                        // Items have no tail bytes, so pos is not advanced, and each item adds one
                        // to itemSlots.
                        int[] itemParams = new int[7];
                        itemParams[1] = posX << 10;
                        itemParams[2] = posY << 10;
                        itemParams[5] = 8;
                        Actor item = new Actor(99, sprites[0], dataA, posX << 10, posY << 10, group, 2048, itemParams);
                        setActor(i, item);
                        itemSlots++;
                    } else {
                        spriteNeeded[0] = true;
                        groupSlots[lastGroup]++;
                        groupSlots[lastGroup - 1]++;
                        if (kind >= 4) groupSlots[lastGroup + 1]++;
                    }
                    break;
                case 111:
                case 119:
                    // Special kinds build actors only in the build pass and use the five-slot
                    // array allocated from the header.
                    if (build) {
                        params[2] = 2;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    }
                    break;

                case 112:
                    if (build) {
                        // Two tail bytes go to params[3] and params[4]; the scan pass skips the
                        // same two bytes.
                        params[3] = readUnsignedByteAt(objectData, pos);
                        pos++;
                        params[4] = readUnsignedByteAt(objectData, pos);
                        pos++;
                        addSpecialActor(i, 112, posX, posY, extraX, extraY, params);
                    } else pos += 2;
                    break;
                case 113:
                    if (build) {
                        params[2] = 2;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    } else {
                        spriteNeeded[6] = true;
                        if (!form) {
                            groupSlots[5] += 5;
                            groupSlots[lastGroup - 1] += 5;
                            groupSlots[4] += 5;
                        }
                        form = true;
                    }
                    break;
                case 114:
                    if (build) {
                        // params[4] gets the record's ordinal, which is the number the scan pass
                        // compares with entranceIndex.
                        params[4] = entry;
                        addSpecialActor(i, 114, posX, posY, extraX, extraY, params);
                    } else if (entranceIndex == entry) checkpointX = posX << 10;
                    break;
                case 115:
                    if (build) {
                        // The short is stored in params[4], and pos moves past it in both passes.
                        params[4] = readUnsignedShortLE(objectData, pos);
                        params[2] = 2;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    }
                    pos += 2;
                    break;
                case 116:
                    if (build) {
                        // Kind 116 stores its short in params[3] and sets params[2] to 0, unlike
                        // kinds 111, 113 and 115.
                        params[3] = readUnsignedShortLE(objectData, pos);
                        params[2] = 0;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    } else {
                        spriteNeeded[40] = true;
                        if (!form) groupSlots[4] += 5;
                        form = true;
                    }
                    pos += 2;
                    break;
                case 117:
                    if (build) addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    break;
                case 118:
                    if (build) {
                        params[3] = readUnsignedShortLE(objectData, pos);
                        addSpecialActor(i, 118, posX, posY, extraX, extraY, params);
                    }
                    pos += 2;
                    break;
                default:
                    // All other kinds, including 110, go through addActor, which reads a flags
                    // byte.
                    pos = addActor(i, build, objectData, pos, kind, kind, dataA, posX, posY, group, params);
                    break;
            }
            // Clearing params makes a case that allocates nothing fall back to the four-slot
            // default in addMob, instead of reusing the previous record's array.
            params = null;
            // Every record counts toward entry, so a kind 114 record's ordinal includes the
            // records of all kinds before it.
            entry++;
        }
        if (build) {
            // Only the build pass reads the animation section, since the scan pass does not use
            // it.
            short animCount = readUnsignedByteAt(objectData, pos++);
            if (animCount > 0) {
                cutsceneScripts = new int[animCount][][];
                for (int index = 0; index < animCount; index++) {
                    int[] animParams = new int[10];
                    // params[3] holds the animation index, which selects its frame list in
                    // cutsceneScripts.
                    animParams[3] = index;
                    int animKind = readUnsignedByteAt(objectData, pos++);
                    int extraA = 0, posX = readUnsignedShortLE(objectData, pos);
                    pos += 2;
                    int posY = readUnsignedShortLE(objectData, pos);
                    pos += 2;
                    extraA = readUnsignedByteAt(objectData, pos++);
                    int extraB = readUnsignedByteAt(objectData, pos++);
                    // params[4] starts at the stored animation length, and the step loop can raise
                    // it.
                    animParams[4] = readUnsignedShortLE(objectData, pos);
                    pos += 2;
                    animParams[9] = readUnsignedShortLE(objectData, pos);
                    pos += 2;
                    animParams[5] = readUnsignedShortLE(objectData, pos);
                    pos += 2;
                    // Only the low byte of this two-byte field is kept, and pos skips both bytes.
                    animParams[6] = readUnsignedByteAt(objectData, pos);
                    pos += 2;
                    // params[7] is the step count, which sizes this animation's frame array.
                    animParams[7] = readUnsignedByteAt(objectData, pos++);
                    cutsceneScripts[index] = new int[animParams[7]][6];
                    for (int frame = 0; frame < animParams[7]; frame++) {
                        int[] step = cutsceneScripts[index][frame];
                        step[0] = readUnsignedByteAt(objectData, pos++);
                        step[1] = readUnsignedShortLE(objectData, pos);
                        pos += 2;
                        // keep the animation length past the last step
                        if (step[1] > animParams[4] - 1) animParams[4] = step[1] + 1;
                        // The operand bytes after the three-byte step header depend on the opcode:
                        // 6 bytes for opcodes 2, 3 for opcodes 1, 3, 4 and 5, 4 for opcode 6, and
                        // none for any other.
                        switch (step[0]) {
                            case 2:
                                step[2] = readUnsignedShortLE(objectData, pos);
                                pos += 2;
                                // Opcode 2 carries a short and two coordinates that are scaled by
                                // 1024 like actor positions.
                                step[4] = readUnsignedShortLE(objectData, pos) << 10;
                                pos += 2;
                                step[5] = readUnsignedShortLE(objectData, pos) << 10;
                                pos += 2;
                                break;
                            case 1:
                                // Opcode 1 consumes three bytes; the first goes to step[3] and the
                                // last ends up in step[2].
                                step[3] = readUnsignedByteAt(objectData, pos++);
                                step[2] = readUnsignedByteAt(objectData, pos++);
                                step[2] = readUnsignedByteAt(objectData, pos++);
                                break;
                            case 3:
                                step[2] = readUnsignedShortLE(objectData, pos);
                                pos += 2;
                                step[3] = readUnsignedByteAt(objectData, pos++);
                                break;

                            case 4:
                                step[2] = readUnsignedShortLE(objectData, pos);
                                pos += 2;
                                step[3] = readUnsignedByteAt(objectData, pos++);
                                break;
                            case 5:
                                step[2] = readUnsignedShortLE(objectData, pos);
                                pos += 2;
                                step[3] = readUnsignedByteAt(objectData, pos++);
                                break;
                            case 6:
                                step[2] = readUnsignedShortLE(objectData, pos);
                                pos += 2;
                                // Opcode 6's second short is scaled by 1024 like a position.
                                step[4] = readUnsignedShortLE(objectData, pos) << 10;
                                pos += 2;
                                break;
                        }
                    }
                    // Animation actors go into the slots after the records, starting at index
                    // entryCount.
                    addSpecialActor(entryCount + index, animKind, posX, posY, extraA, extraB, animParams);
                }
            }
        }
        if (!build) {
            // Running sums make each tally include all lower groups: {2, 1, 0, ...} becomes {2, 3,
            // 3, ...}.
            for (int i = 1; i < 8; i++) groupSlots[i] = groupSlots[i] + groupSlots[i - 1];
        }
        objectData = null;
        int flagCount = 0;
        // lastGroup is reused here only as a loop index.
        for (lastGroup = 0; lastGroup < spriteNeeded.length; lastGroup++)
            if (spriteNeeded[lastGroup]) flagCount++;
        loadBatchSize = flagCount < 4 ? 1 : flagCount / 4;
        // Asks the runtime to reclaim the level bytes that were just released.
        System.gc();
    }

    /**
     * Builds a generic actor whose flags are 2048 combined with the record's flags byte, or only
     * marks its sprite in the scan pass; it returns the offset past the bytes it consumed.
     */
    private static int addActor(int index, boolean build, byte[] data, int offset, int kind, int spriteIndex,
                                int dataA, int x, int y, int group, int[] params) {
        int flags = 2048;
        if (build) {
            // A flags byte of 5 gives 0x805, or 2053; kind 14 has no flags byte and keeps 2048.
            if (kind != 14) flags = 0x800 | readUnsignedByteAt(data, offset);
            setActor(index, new Actor(kind, sprites[spriteIndex], dataA, x << 10, y << 10, group, flags, params));
        } else spriteNeeded[spriteIndex] = true;
        return (kind == 14 ? 0 : 1) + offset;
    }

    /**
     * Passes kind as the sprite index as well, for kinds that use the sprite matching their
     * number.
     */
    private static int readActor(int index, boolean build, byte[] data, int offset, int kind,
                                 int dataA, int x, int y, int group, int[] params) {
        return addMob(index, build, data, offset, kind, kind, dataA, x, y, group, params);
    }

    /**
     * Reads a short value (none for kind 17), then builds a Mob with it unless the actor lies
     * behind the checkpoint; it returns the offset past the bytes it consumed.
     */
    private static int addMob(int index, boolean build, byte[] data, int offset, int kind, int spriteIndex,
                                     int dataA, int x, int y, int group, int[] params) {
        int value = 0;
        if (kind != 17) value = readUnsignedShortLE(data, offset);
        if (build) {
            // Cases that allocate nothing get a four-slot array here.
            if (params == null) params = new int[4];
            // objects behind the checkpoint are not spawned
            if (checkpointX <= x << 10) {
                setActor(index, new Mob(kind, sprites[spriteIndex], dataA, x << 10, y << 10, group, value, params));
                objectCount++;
            }
        } else if (spriteIndex < 61) spriteNeeded[spriteIndex] = true;
        return (kind == 17 ? 0 : 2) + offset;
    }

    /**
     * Builds an actor from a record carrying two shorts, filling params slots 7 to 20 from the
     * selected templateParams row.
     */
    private static int addTemplateActor(int index, int templateId, boolean build, byte[] data, int offset, int kind,
                                        int spriteIndex, int x, int y, int group) {
        int[] params = null;
        if (build) {
            params = new int[21];
            params[3] = readUnsignedShortLE(data, offset);
            for (int slot = 7; slot < 21; slot++) params[slot] = templateParams[templateId][slot - 7];
        }
        // Reads from objectData rather than the data argument, and starts after the first
        // short so addMob reads the second.
        return addMob(index, build, objectData, offset + 2, kind, spriteIndex, 0, x, y, group, params);
    }

    /**
     * params must not be null, because slots 0 and 1 receive the record's two extra bytes.
     */
    private static void addSpecialActor(int index, int kind, int x, int y, int extraA, int extraB, int[] params) {
        params[0] = extraA;
        params[1] = extraB;
        // Special actors have no sprite, and use -1 for dataA and group with flags 2048.
        Actor actor = new Actor(kind, null, -1, x << 10, y << 10, -1, 2048, params);
        setActor(index, actor);
        specialCount++;
    }

    private static void setActor(int index, Actor actor) {
        // A null actor leaves the slot as it was.
        if (actor != null) loadedActors[index] = actor;
    }

    /**
     * Removes an actor's entries from the lookup tables by its linkId, then sets linkId to -1 so a
     * later call leaves the slot tables alone.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) return;
        if (actor.linkId >= 0)
            (actor.type >= 110 && actor.type <= 119 ? triggerActors : actorList)[actor.linkId] = null;
        if (actor.type == 99) {
            // Only the first itemSlots entries are searched; every match is set to -1 while
            // linkId still holds its old value.
            for (int i = 0; i < itemSlots; i++)
                if (actor.linkId == itemIndex[i]) itemIndex[i] = -1;
        } else if (actor.type == 26) {
            for (int i = 0; i < doorCount; i++)
                if (actor.linkId == actorIndex[i]) actorIndex[i] = -1;
        } else if (actor.isMob()) {
            // An actor whose isMob is true is cast to Mob here, so it must be a Mob.
            objectIndex[((Mob) actor).mobIndex] = -1;
        }
        actor.linkId = -1;
    }

    private static void deactivateActor(Actor actor) {
        // Calls release(false) on the actor and ignores null.
        if (actor != null) actor.release(false);
    }

  /*
   * Runs the level flow and per-tick world logic of the game on shared static state. It tears a
   * level down, and it sets heroScore, heroHealth and heroLives when a level starts, advances or is
   * retried. It also keeps a top-ten score table and steers the camera. updateGame is the per-tick
   * driver: it advances the event queue, handles the hero's removal, updates triggers, moves the
   * camera, updates the hero before every other actor, and then runs the scripted sequence of
   * certain levels. Positions are fixed point with 1024 units per pixel, and items and actors are
   * reached through index tables into actorList, where a negative entry means an empty slot.
   */



   /**
    * Frees the current level: stops players, drops the index tables, and deactivates and nulls the
    * hero, bossMob, the triggers and every actor slot, then clears cutsceneScripts. A full
    * unload also releases loaded resources; otherwise only tilesDrawn is reset.
    */
   private static void unloadLevel(boolean fullUnload) {
      stopSounds(true);
      objectIndex = null;
      itemIndex = null;
      actorIndex = null;
      objectCount = 0;
      itemSlots = 0;
      doorCount = 0;
      deactivateActor(playerActor);
      playerActor = null;
      deactivateActor(bossMob);
      bossMob = null;

      int i;
      // specialCount bounds this loop, so it must still match the array here; it is zeroed only
      // afterwards.
      for(i = 0; i < specialCount; ++i) {
         deactivateActor(triggerActors[i]);
         triggerActors[i] = null;
      }

      triggerActors = null;
      specialCount = 0;
      // actorList may be null when no level was loaded.
      if(actorList != null) {
         for(i = 0; i < actorSlots; ++i) {
            deactivateActor(actorList[i]);
            actorList[i] = null;
         }
      }

      actorList = null;
      actorSlots = 0;
      if(cutsceneScripts != null) {
         for(i = 0; i < cutsceneScripts.length; ++i) {
            for(int k = 0; k < cutsceneScripts[i].length; ++k) {
               cutsceneScripts[i][k] = null;
            }

            cutsceneScripts[i] = null;
         }
      }

      cutsceneScripts = null;
      if(fullUnload) {
         unloadResources();
         releaseResources();
      } else {
         tilesDrawn = false;
      }

      // Clears any pending transition so updateGame does not act on a stale request.
      pendingLevel = 0;
      pendingEntry = 0;
      // Requests collection once all references above are dropped.
      System.gc();
   }

   /**
    * Resets the event queue and its timer, then stores heroScore, heroHealth and heroLives.
    * Progress is saved only while menuLoaded is set.
    */
   private static void setLevelState(int score, int health, int lives) {
      blinkTimer = -1;
      eventCount = -1;
      Flags.heroScore = score;
      Flags.heroHealth = health;
      Flags.heroLives = lives;
      if(menuLoaded) {
         saveProgress();
      }

   }

   /**
    * Moves to pendingLevel, keeping the score and refilling heroHealth to 5. pendingEntry, taken from the
    * exit trigger, becomes entranceIndex for the new level.
    */
   private static void advanceLevel(boolean bonus) {
      if(bonus && heroLives < 6) {
         ++heroLives;
      }

      entranceIndex = pendingEntry;
      currentLevel = pendingLevel;
      setLevelState(heroScore, 5, heroLives);
      showLevelTitle();
   }

   /**
    * With heroLives at zero or below, the level starts over from a zero score. Otherwise the
    * score falls back to levelStartScore and heroLives is kept. Either way the game moves to state 9.
    */
   private static void retryLevel() {
      if(heroLives <= 0) {
         startLevel(currentLevel);
      } else {
         setLevelState(levelStartScore, 5, heroLives);
      }

      gameState = 9;
      stepIndex = 0;
   }

   /**
    * Fresh start of a level: score 0, heroHealth 5, and heroLives 3 in hardMode or 4 otherwise.
    */
   private static void startLevel(int level) {
      currentLevel = level;
      entranceIndex = 0;
      levelStartScore = 0;
      setLevelState(0, 5, hardMode?3:4);
   }

   /**
    * Restarts the current level from scratch and enters stage 0.
    */
   private static void quitToMenu() {
      startLevel(currentLevel);
      openRootMenu(0);
      stepIndex = 0;
   }

   /**
    * Enters the title state. The first level of a group shows a caption built from text 68 and the
    * 1-based group number only when showGroupTitle is set; for example, group index 2 gives the text 3.
    * Every other level uses loadingText.
    */
   private static void showLevelTitle() {
      gameState = 6;
      stepIndex = 0;
      int group = findGroupIndex(currentLevel);
      if(currentLevel == levelTable[group][0] && showGroupTitle) {
         loadingCaption = getTextWithString(68, 1, (new StringBuffer()).append("").append(group + 1).toString());
      } else {
         loadingCaption = loadingText;
      }

   }

   // Inserts the score into the descending top-ten table
   private static void recordHighScore(int score) {
      // Ties go below the existing entry, and a score not above the tenth entry is dropped.
      // Example: with a table of 90, 80, 70 and a score of 85, the loop stops at i = 1, shifts 80
      // and the later entries down one place, losing the last one, and stores 85 at index 1.
      for(int i = 0; i < 10; ++i) {
         if(score > highScores[i]) {
            for(int k = 9; k > i; --k) {
               highScores[k] = highScores[k - 1];
            }

            highScores[i] = score;
            break;
         }
      }

   }

   /**
    * Ends a run: records the score unless levelSelectPlay is set, sets the level back to 1, saves,
    * and enters stage 0. endingPending mirrors whether the score was recorded.
    */
   static void endGame() {
      if(!levelSelectPlay) {
         recordHighScore(heroScore);
      }

      currentLevel = 1;
      entranceIndex = 0;
      saveProgress();
      endingPending = !levelSelectPlay;
      openRootMenu(0);
   }

   /**
    * Places the camera directly at the target without easing. The upper limits are the world size
    * minus the view size. If the world is narrower than the view, the limit is negative and wins,
    * because it is applied after the zero check.
    */
   private static void clampCamera(int x, int y) {
      int maxX = rightBound - (viewWidth << 10);
      int maxY = worldHeight - (viewHeight << 10);
      if(x < 0) {
         x = 0;
      }

      if(x > maxX) {
         x = maxX;
      }

      if(y < 0) {
         y = 0;
      }

      if(y > maxY) {
         y = maxY;
      }

      cameraPosX = x;
      cameraPosY = y;
      // Masking with -1024 clears the sub-pixel bits, so 5000 becomes 4096; negative values round
      // downward.
      cameraPosX = cameraPosX & -1024;
      cameraPosY = cameraPosY & -1024;
   }

   // Eases the camera towards the clamped target and applies a decaying shake
   public static void scrollCamera(int x, int y) {
      // The clamp matches clampCamera. The shake is added after it, so the camera can sit outside
      // the bounds by the shake amount.
      int maxX = rightBound - (viewWidth << 10);
      int maxY = worldHeight - (viewHeight << 10);
      if(x < 0) {
         x = 0;
      }

      if(x > maxX) {
         x = maxX;
      }

      if(y < 0) {
         y = 0;
      }

      if(y > maxY) {
         y = maxY;
      }

      // Each call moves a quarter of the remaining distance; from 0 towards 8192, the first step
      // gives 2048. With the masking below, steps under one pixel are dropped, so the camera can
      // settle less than four pixels short of the target.
      cameraPosX = 3 * cameraPosX + x >> 2;
      cameraPosY = 3 * cameraPosY + y >> 2;
      cameraPosX += shakeX;
      cameraPosY += shakeY;
      // Example of the shake: 4096 becomes -3072, then 2304, so it flips direction and shrinks by
      // a quarter on each call.
      shakeX = -(3 * shakeX) >> 2;
      shakeY = -(3 * shakeY) >> 2;
      cameraPosX = cameraPosX & -1024;
      cameraPosY = cameraPosY & -1024;
   }

   /**
    * One world tick. While the hero is removed, only the event queue advances until it drains;
    * then the run ends or the level is retried. While a level change is pending, only triggers
    * update until the queue drains and the change happens, so no other actor moves in the
    * meantime.
    */
   private static void updateGame(long frameTime) {
      int startX = cameraPosX;
      int startY = cameraPosY;
      // Hero's x relative to the camera's left edge, taken before the camera moves this tick.
      int heroOffset = playerActor.worldX - cameraPosX;
      // Each queued event is shown for 45 ticks before the next one moves up
      if(eventCount >= 0) {
         // Shifting copies entries 1 to eventCount down by one. With two queued events, the head
         // shows for its 45 ticks, is shifted out, and the next one then gets 45 ticks of its own.
         if(blinkTimer == -1) {
            blinkTimer = 45;
         } else if(blinkTimer == 0) {
            if(eventCount == 0) {
               blinkTimer = -1;
               eventCount = -1;
            } else {
               for(int i = 0; i < eventCount; ++i) {
                  eventQueue[i] = eventQueue[i + 1];
               }

               blinkTimer = 45;
               --eventCount;
            }
         } else {
            blinkTimer = blinkTimer - 1;
         }
      }

      // Once the hero is gone and the queue is empty, a heroLives at zero or below ends the run:
      // noGameOver is cleared, the score is recorded unless levelSelectPlay is set, and the level
      // restarts in stage 9. Otherwise retryLevel runs.
      if(playerActor.removed) {
         if(eventCount == -1) {
            if(heroLives <= 0) {
               noGameOver = false;
               if(!levelSelectPlay) {
                  recordHighScore(heroScore);
               }

               startLevel(currentLevel);
               openRootMenu(9);
               return;
            }

            retryLevel();
         }

      } else {
         if(gameState == 7) {
            // In state 7, an odd nextLevelRequest requests the next level and is then cleared, so the
            // request is made once.
            if((nextLevelRequest & 1) != 0) {
               nextLevelRequest = 0;
               pendingLevel = currentLevel + 1;
            }

            if(readyBannerTimer > 0) {
               --readyBannerTimer;
            }
         }

         // Triggers update before the pending check, so a trigger hit this tick can set
         // pendingLevel at once.
         for(int i = 0; i < specialCount; ++i) {
            updateTrigger(triggerActors[i]);
         }

         if(pendingLevel > 0) {
            if(eventCount == -1) {
               applyTrack(2);
               stepIndex = 0;
               // unlockedLevel keeps the furthest level reached, except while levelSelectPlay is set.
               if(!levelSelectPlay && pendingLevel > unlockedLevel) {
                  unlockedLevel = pendingLevel;
               }

               boolean groupChanged;
               // Moving into a later levelTable group sets showGroupTitle and grants the bonus. Going
               // past level 22, or any group change while levelSelectPlay is set, ends the run
               // instead.
               showGroupTitle = groupChanged = findGroupIndex(currentLevel) < findGroupIndex(pendingLevel);
               if(pendingLevel > 22 || levelSelectPlay && groupChanged) {
                  endGame();
                  return;
               }

               advanceLevel(groupChanged);
               return;
            }
         } else {
            int scroll;
            if(currentLevel == 5) {
               // This level bobs the camera vertically instead of scrolling
               scroll = 0;
               // The additions run 1024, 2048, 3072, -1024, -2048, -3072 and then repeat, so the
               // camera moves 6144 units one way and back. When sequenceStep is neither 0 nor 1, the
               // step just flips sign each tick and the camera alternates between two rows; a zero
               // step leaves it still.
               cameraPosY += bobStep;
               if(sequenceStep != 0 && sequenceStep != 1) {
                  bobStep = -bobStep;
               } else if(bobStep > 0) {
                  bobStep += 1024;
                  if(bobStep > 3072) {
                     bobStep = -1024;
                  }
               } else if(bobStep < 0) {
                  bobStep -= 1024;
                  if(bobStep < -3072) {
                     bobStep = 1024;
                  }
               }
            } else if(autoScrollStep > 0) {
               // Auto-scroll moves a fixed autoScrollStep per tick whenever the hero is more than 24
               // pixels into the view and controlsLocked is not set.
               scroll = heroOffset > 24576 && !controlsLocked?autoScrollStep:0;
            } else {
               // Follow mode scrolls by how far the hero is past a point 32 pixels left of the
               // view centre. With viewWidth 176, that point is 90112 - 32768 = 57344, so a hero
               // offset of 60000 scrolls 2656. Only positive values move the camera, so it never
               // scrolls back.
               scroll = heroOffset - ((viewWidth >> 1 << 10) - 32768);
            }

            if(scroll > 0) {
               scrollCamera(startX + scroll, startY);
               refreshCamera();
            }

            // The hero updates first; the loop below skips it by identity.
            playerActor.update();

            for(int i = 0; i < actorSlots; ++i) {
               Actor actor;
               if((actor = actorList[i]) != null && actor != playerActor) {
                  // Removed actors are released here instead of updated. Type 99 actors go through
                  // updateItem, and actor.update runs only if updateItem did not release them.
                  if(actor.removed) {
                     actor.release(true);
                  } else if(actor.type != 99 || !updateItem(actor)) {
                     actor.update();
                  }
               }
            }

            // Each sequence clears sequencePending on entry and sets it again to run on a later
            // tick. Levels 2 and 12 run their step every tick without that gate.
            if(currentLevel == 5) {
               if(sequencePending) {
                  runWaveSequence();
               }
            } else if(currentLevel == 2) {
               updateStage();
            } else if(currentLevel == 11) {
               if(sequencePending) {
                  runBossSequence();
               }
            } else if(currentLevel == 15) {
               if(sequencePending) {
                  runSwitchSequence();
               }
            } else if(currentLevel == 22) {
               if(sequencePending) {
                  openExit();
               }
            } else if(currentLevel == 12) {
               wakeWaveEnemy(2);
            }

            if(musicTrack == 11) {
               // fuseTicks counts up while musicTrack is 11; at 120 it switches musicTrack to 27 and
               // plays cue 1. It is not reset here.
               if(fuseTicks >= 120L) {
                  musicTrack = 27;
                  applyTrack(1);
               } else {
                  ++fuseTicks;
               }
            }

         }
      }
   }

   // Moves a projectile; returns true when it was released
   private static boolean updateItem(Actor sprite) {
      // state holds the motion: [4] is the vertical speed, [2] the landing row, [3] the horizontal
      // speed, and [0], [5] and [6] feed extra conditions. done becomes true when the sprite lands
      // as anim 19 with state[5] at zero or below, falls past the view bottom, or becomes
      // invisible after horizontal movement.
      boolean done = false;
      sprite.worldY += sprite.state[4];
      if(sprite.state[4] > 0 && sprite.worldY > sprite.state[2]) {
         sprite.worldY = sprite.state[2];
         sprite.state[4] = 0;
         if(sprite.animIndex - 17 + 1 == 3 && sprite.state[5] <= 0) {
            done = true;
         }
      }

      if(sprite.state[6] > 0) {
         // With state[6] set, a sprite that passes below state[0] while one layer above the hero
         // moves to one layer below the hero.
         if(sprite.worldY > sprite.state[0] && sprite.layer == playerActor.layer + 1) {
            sprite.setLayer(playerActor.layer - 1);
         } else if(sprite.worldY > cameraPosY + (viewHeight << 10)) {
            done = true;
         }
      }

      sprite.setPos(sprite.worldX + sprite.state[3], sprite.worldY);
      // With groundMode 2, sprites below groundY get bits 768 set.
      if(groundMode == 2 && sprite.worldY > groundY) {
         sprite.flags |= 768;
      }

      if(sprite.state[3] != 0) {
         // boundsDirty forces a fresh box. Then bounds[0] when moving in the positive direction,
         // or bounds[2] otherwise, is pulled back by the horizontal step, so the whole stretch
         // moved this tick is tested.
         sprite.boundsDirty = true;
         int[] bounds = sprite.getBounds();
         bounds[sprite.state[3] > 0?0:2] -= sprite.state[3];
         Mob target = null;
         // Among overlapping interactive mobs not in phase 0 or 2, the one nearest the hero in x
         // wins, within one view width. Damage is animIndex - 72, so anim 77 deals 5.
         int bestDistance = viewWidth << 10;

         int distance;
         for(int i = 0; i < objectCount; ++i) {
            Mob item;
            if((item = getMob(i)) != null && item.interactable && Actor.overlaps(item.getBounds(), bounds) && item.phase != 0 && item.phase != 2 && (distance = Math.abs(playerActor.worldX - item.worldX)) < bestDistance) {
               target = item;
               bestDistance = distance;
            }
         }

         if(target != null) {
            target.takeDamage(4 + sprite.animIndex - 76);
            sprite.removed = true;
         }

         if(!sprite.visible) {
            done = true;
         }
      }

      if(done) {
         sprite.release(true);
      }

      return done;
   }

   /**
    * state[2] is the trigger stage: 0 waiting, 1 active, and 2 finished and ignored. Nothing runs
    * while the hero is in phase 12. A waiting type 116 wakes once the hero's x reaches state[3].
    * Any other type wakes when the hero overlaps it, unless the hero is in phase 4, or in phase 13
    * coming from 4. Each case either returns to stay active or sets finished, so stage 2 is stored
    * at the end.
    */
   private static void updateTrigger(Actor actor) {
      int[] state;
      int[] finished;
      if((state = actor.state)[2] != 2 && playerActor.phase != 12) {
         if(state[2] == 0) {
            if(actor.type == 116) {
               if(playerActor.worldX < state[3]) {
                  return;
               }
            } else if(playerActor.phase == 4 || playerActor.phase == 13 && playerActor.prevPhase == 4 || !Actor.overlaps(playerActor.getBounds(), actor.getBounds())) {
               return;
            }

            state[2] = 1;
            if(actor.type == 110) {
               setActiveEntity(actor);
            }
         }

         switch(actor.type) {
         case 110:
            // A type 110 runs only while it is the active entity, and it never finishes here.
            if(actor == activeEntity) {
               updateEntityState();
               return;
            }

            return;
         case 112:
            // Type 112 is a level exit. On levels 2, 5 and 11, it also grants that level's award
            // once, queuing a hint event and stamping the time. state[3] and state[4] become
            // pendingLevel and pendingEntry for updateGame and advanceLevel.
            if(currentLevel == 2 || currentLevel == 5 || currentLevel == 11) {
               checkCompletion();
            }

            if(currentLevel == 2 && !awardLevel2) {
               awardLevel2 = true;
               profileAwardLevel2 = true;
               // eventCount starts at -1, so the first push lands at index 0.
               eventQueue[++eventCount] = 11;
               timestamps[3] = System.currentTimeMillis();
            }

            if(currentLevel == 5 && !awardLevel5) {
               awardLevel5 = true;
               profileAwardLevel5 = true;
               eventQueue[++eventCount] = 13;
               timestamps[4] = System.currentTimeMillis();
            }

            if(currentLevel == 11 && !awardLevel11) {
               awardLevel11 = true;
               profileAwardLevel11 = true;
               eventQueue[++eventCount] = 17;
               timestamps[6] = System.currentTimeMillis();
            }

            pendingLevel = state[3];
            pendingEntry = state[4];
            finished = state;
            break;
         case 114:
            finished = state;
            break;
         case 116:
            // Spawner: every 90 ticks adds a type 40 object while fewer than five exist
            state[4]--;
            if(state[4] <= 0) {
               state[4] = 90;
               int existing = 0;

               for(int i = 0; i < objectCount; ++i) {
                  Actor item;
                  if((item = getMob(i)) != null && item.type == 40) {
                     ++existing;
                  }
               }

               if(existing < 5) {
                  int[] params = new int[4];
                  // Spawned objects use sprite 40 at the spawner's position.
                  registerObject(new Mob(40, sprites[40], 1, actor.worldX, actor.worldY, 4, 0, params));
               }
            }

            // The spawner finishes once the camera's left edge has passed its x; until then it
            // stays active.
            if(actor.worldX < cameraPosX) {
               finished = state;
               break;
            }

            return;
         case 117:
            // Wakes the first waiting type 110 trigger whose state[9] matches this actor's linkId,
            // making it the active entity.
            for(int i = 0; i < specialCount; ++i) {
               if(triggerActors[i].type == 110 && triggerActors[i].state[2] == 0 && triggerActors[i].state[9] == actor.linkId) {
                  setActiveEntity(triggerActors[i]);
                  break;
               }
            }

            finished = state;
            break;
         case 118:
            // Sets the right world bound to state[3] pixels in fixed point. When state[3] is zero
            // or less, the bound is the current right edge of the view, which locks scrolling
            // there.
            rightBound = state[3] > 0?state[3] << 10:cameraPosX + (viewWidth << 10);
            finished = state;
            break;
         default:
            // Other types stay in their current stage.
            return;
         }

         finished[2] = 2;
      }
   }

   /**
    * Maps an item index through objectIndex into actorList, and a negative slot gives null. getItemAt
    * and getActorAt do the same through itemIndex and actorIndex.
    */
   public static Mob getMob(int index) {
      int slot;
      if ((slot = objectIndex[index]) >= 0) {
         return (Mob) actorList[slot];
      } else {
         return null;
      }
   }

   public static Actor getItemAt(int index) {
      int slot;
      if ((slot = itemIndex[index]) >= 0) {
         return actorList[slot];
      } else {
         return null;
      }
   }

   public static Actor getActorAt(int index) {
      int slot;
      if ((slot = actorIndex[index]) >= 0) {
         return actorList[slot];
      } else {
         return null;
      }
   }

   /**
    * Takes a slot number directly; a negative number gives null.
    */
   public static Actor getActorByIndex(int index) {
      return index >= 0?actorList[index]:null;
   }

   /**
    * Returns the first mob of type 28, or null when there is none.
    */
   private static Mob findBoss() {
      for(int i = 0; i < objectCount; ++i) {
         Mob item;
         if((item = getMob(i)) != null && item.type == 28) {
            return item;
         }
      }

      return null;
   }

   // A non-negative slot spawns at the parent; -1 spawns at a random screen edge
   private static void spawnBossChild(Mob parent, int slot) {
      // The child is type 89 on sprite 28, attached to the parent, with params[3] carrying the
      // slot.
      int[] params;
      (params = new int[4])[3] = slot;
      Mob child;
      (child = new Mob(89, sprites[28], 0, 0, 0, parent.layer, 0, params)).section = parent;
      int phase;
      int anim;
      // An attached child uses anim 4 + slot at the parent's position, with frame 65. A loose
      // child picks anim 4 to 9 at random and starts at y 0, 16 pixels inside the left or right
      // view edge with equal chance, using frame 67.
      if(slot >= 0) {
         anim = 4 + slot;
         child.setPos(parent.worldX, parent.worldY);
         phase = 65;
      } else {
         anim = 4 + (random.nextInt() & Integer.MAX_VALUE) % 6;
         int x = (random.nextInt() & Integer.MAX_VALUE) % 2 == 0?cameraPosX - 16384 + 32768:cameraPosX - 16384 + (viewWidth + 32 << 10) - 32768;
         child.setPos(x, 0);
         phase = 67;
      }

      child.setPhase(phase);
      child.hits = 3;
      child.setAnim(anim);
      registerObject(child);
   }

   /**
    * Counts loose children, which are those with state[3] of -1. If the boss still has a free
    * slot, a 4 in 11 roll fills the lowest free one and sets its bit; for example, mask 5 fills
    * slot 1 and becomes 7. If every slot is taken or the roll fails, a loose child spawns while
    * fewer than three exist.
    */
   private static void trySpawnEnemy() {
      int looseCount = 0;

      for(int i = 0; i < objectCount; ++i) {
         Actor item;
         if((item = getMob(i)) != null && item.type == 89 && item.state[3] == -1) {
            ++looseCount;
         }
      }

      Mob boss;
      int usedSlots;
      // Bit mask of the six slots; 63 means all are taken
      if((usedSlots = (boss = findBoss()).state[5]) != 63 && (random.nextInt() & Integer.MAX_VALUE) % 11 < 4) {
         for(int i = 0; i < 6; ++i) {
            if((usedSlots & 1 << i) == 0) {
               spawnBossChild(boss, i);
               boss.state[5] |= 1 << i;
               return;
            }
         }
      } else if(looseCount < 3) {
         spawnBossChild(boss, -1);
      }

   }

   /**
    * Level 11 script driven by sequenceStep. Step 0 attaches all six children, fills the slot mask
    * and sets state[6] to 6; with no boss, it sets sequenceStep to -1, which matches no step. Step 1
    * sets frame 61 and a 22-tick wait. Step 2 then sets frame 62 and a 67-tick period. Step 3
    * tries a spawn each period until the boss's hits reach zero. Step 4 calls openExitIfClear
    * every tick.
    */
   private static void runBossSequence() {
      sequencePending = false;
      switch(sequenceStep) {
      case 0:
         Mob boss;
         if((boss = findBoss()) == null) {
            sequenceStep = -1;
            return;
         }

         for(int i = 0; i < 6; ++i) {
            spawnBossChild(boss, i);
         }

         boss.state[5] = 63;
         boss.state[6] = 6;
         sequenceStep = 1;
         return;
      case 1:
         findBoss().setPhase(61);
         sequenceStep = 2;
         timerTicks = 22L;
         sequencePending = true;
         return;
      case 2:
         sequencePending = true;
         --timerTicks;
         if(timerTicks == 0L) {
            timerTicks = 67L;
            sequenceStep = 3;
            findBoss().setPhase(62);
         }
         break;
      case 3:
         Mob current;
         if((current = findBoss()) == null) {
            return;
         }

         if(current.hits <= 0) {
            sequenceStep = 4;
            return;
         }

         sequencePending = true;
         --timerTicks;
         if(timerTicks == 0L) {
            timerTicks = 67L;
            trySpawnEnemy();
            return;
         }
         break;
      case 4:
         sequencePending = true;
         openExitIfClear();
         return;
      }

   }

   /**
    * Level 5 script. After a 30-tick wait, every tick rolls 0 to 10. On 0 or 1, a 2 in 11 chance,
    * it wakes a group 0 or group 1 item, trying the other group if the first has none, and
    * restarts the wait. Once neither group can be woken, it resets the camera to cameraStartY,
    * starts the bob and moves to step 2. Steps 2 to 6 wake later groups as earlier ones clear, and
    * step 7 calls openExitIfClear.
    */
   private static void runWaveSequence() {
      sequencePending = false;
      switch(sequenceStep) {
      case 0:
         timerTicks = 30L;
         sequenceStep = 1;
         sequencePending = true;
         return;
      case 1:
         sequencePending = true;
         --timerTicks;
         if(timerTicks > 0L) {
            return;
         }

         int roll = (random.nextInt() & Integer.MAX_VALUE) % 11;
         if(roll <= 1) {
            boolean triggered;
            if(!(triggered = wakeWaveEnemy(roll == 0?0:1))) {
               triggered = wakeWaveEnemy(roll == 0?1:0);
            }

            if(!triggered) {
               cameraPosY = cameraStartY;
               bobStep = 1024;
               sequenceStep = 2;
               return;
            }

            timerTicks = 30L;
            return;
         }

         return;
      case 2:
         if(isWaveCleared(0) && isWaveCleared(1)) {
            wakeWaveEnemy(2);
            sequenceStep = 3;
            return;
         }

         return;
      case 3:
         if(isWaveCleared(2)) {
            wakeWaveEnemy(3);
            sequenceStep = 4;
            return;
         }

         return;
      case 4:
         // Each call wakes at most one item, so this wakes up to two group 3 items.
         wakeWaveEnemy(3);
         wakeWaveEnemy(3);
         sequenceStep = 5;
         return;
      case 5:
         if(isWaveCleared(3)) {
            wakeWaveEnemy(4);
            timerTicks = 0L;
            sequenceStep = 6;
            return;
         }

         return;
      case 6:
         if(isWaveCleared(4)) {
            wakeWaveEnemy(5);
            timerTicks = 0L;
            sequenceStep = 7;
            return;
         }

         return;
      case 7:
         openExitIfClear();
         return;
      default:
      }
   }

   /**
    * Level 15 script. The first type 36 item acts as a switch that is on when its phase is 2.
    * While it is on, every type 37 or 38 item not in phase 13 gets frame 2. While it is off, each
    * type 38 item in phase 13 has a 6 in 10 chance to get frame 14 with its points cleared, and
    * after each such change a 4 in 10 roll ends the pass.
    */
   private static void runSwitchSequence() {
      sequencePending = false;
      int switchOn = 0;

      int i;
      Actor lever;
      for(i = 0; i < objectCount; ++i) {
         if((lever = getMob(i)) != null && lever.type == 36) {
            switchOn = lever.phase == 2?1:0;
            break;
         }
      }

      for(i = 0; i < objectCount; ++i) {
         Mob item;
         if((item = getMob(i)) != null) {
            if(switchOn != 0) {
               if(item.phase != 13 && (item.type == 38 || item.type == 37)) {
                  item.setPhase(2);
               }
            } else if(item.type == 38 && item.phase == 13 && 1 + (random.nextInt() & Integer.MAX_VALUE) % 10 <= 6) {
               item.setPhase(14);
               item.points = 0;
               if(1 + (random.nextInt() & Integer.MAX_VALUE) % 10 > 6) {
                  return;
               }
            }
         }
      }

   }

   /**
    * Level 22 script: sets the first type 112 trigger to stage 1, so its exit runs on the next
    * updateTrigger pass without the hero touching it.
    */
   private static void openExit() {
      sequencePending = false;

      for(int i = 0; i < specialCount; ++i) {
         if(triggerActors[i].type == 112) {
            triggerActors[i].state[2] = 1;
            return;
         }
      }

   }

   /**
    * Wakes the first visible type 17 item of the given group that is still in phase 50. It makes
    * the item interactive, sets frame 54 for group 5 or 51 otherwise, and clears bits 768. Returns
    * false when no item qualifies.
    */
   private static boolean wakeWaveEnemy(int group) {
      for(int i = 0; i < objectCount; ++i) {
         Mob item;
         if((item = getMob(i)) != null && item.type == 17 && item.state[3] == group && item.phase == 50 && item.visible) {
            item.interactable = true;
            item.setPhase(group == 5?54:51);
            item.flags &= -769;
            return true;
         }
      }

      return false;
   }

   /**
    * True when every item in the group, of any type, is in phase 53 or 55; a group with no items
    * counts as clear.
    */
   private static boolean isWaveCleared(int group) {
      for(int i = 0; i < objectCount; ++i) {
         Actor item;
         if((item = getMob(i)) != null && item.state[3] == group && item.phase != 55 && item.phase != 53) {
            return false;
         }
      }

      return true;
   }

  /*
   * Runs a level screen on a Canvas. It loads a level's tile map and tile images from resources,
   * lays out a centred map viewport between a top and a bottom HUD panel, allocates off-screen
   * buffers, advances a level-specific spawn script and draws the scene, a message bubble and the
   * HUD. All state lives in static fields shared by the methods. loadLevel reads the map size and
   * calls setupViewport, whose sizes createBuffers then uses; loadTileImages needs the tile map that
   * loadLevel stores in tileMap, so it must run after it. renderScene draws nothing until
   * tilesDrawn is set and playerActor exists, and releaseResources clears tilesDrawn before dropping
   * the map, buffers and images.
   */



    /**
     * Runs only when currentLevel is 2. In the first phase, fuseTicks counts to 30 between spawn
     * checks and spawnsMade counts the spawns made. Once 22 spawns are done, the method watches the
     * first type-11 actor instead.
     */
    private static void updateStage() {
        if (currentLevel == 2) {
            if (spawnsMade < 22) {
                if (fuseTicks >= 30L) {
                    fuseTicks = 0L;
                    Actor object = null;
                    int count = 0;
                    // Counts live type-6 objects; a new one is spawned only while fewer than 5
                    // exist, but the 30-tick wait restarts either way.
                    for (int i = 0; i < objectCount; i++) {
                        if ((object = getMob(i)) != null && object.type == 6) {
                            count++;
                        }
                    }
                    if (count < 5) {
                        spawnsMade++;
                        // count2 is 0..3; the mask keeps the random value non-negative before the
                        // modulo. Values 2 or 3 (half the cases) take the hero's layer minus
                        // one as the layer, and 0 or 1 take layer 5.
                        int count2 = (random.nextInt() & 0x7FFFFFFF) % 4;
                        int spawnLayer;
                        if (count2 > 1) {
                            spawnLayer = playerActor.layer - 1;
                        } else {
                            spawnLayer = 5;
                        }
                        // Counts type-113 triggers until the picked one; keeps the count if none is found
                        int triggerIndex = 0;
                        // count2 doubles as a pick: with count2 = 1 the loop stops at the second
                        // type-113 trigger and replaces the running count with that trigger's index k.
                        for (int k = 0; k < specialCount; k++) {
                            if (triggerActors[k].type == 113) {
                                triggerIndex++;
                                if (triggerIndex > count2) {
                                    triggerIndex = k;
                                    break;
                                }
                            }
                        }
                        // The spawn sits below the chosen trigger, offset by the dy of the last cell
                        // in sprite 6's group 0. The offset is shifted by 10 to match the
                        // fixed-point worldY.
                        int spawnY =
                            triggerActors[triggerIndex].worldY
                            + (sprites[6].getElementDy(sprites[6].cellSprite[sprites[6].groupStart[0] + sprites[6].groupSize[0] - 1])
                            << 10);
                        Mob obj = new Mob(6, sprites[6], 1,
                            triggerActors[triggerIndex].worldX, spawnY, spawnLayer, 0,
                            new int[]{0, 0, 0,
                                (random.nextInt() & 0x7FFFFFFF) % 2, 0, 0});
                        // The object is registered before setPhase(0) is called on it, so it is
                        // already in the object list when its first frame runs.
                        registerObject(obj);
                        obj.setPhase(0);
                        // worldX >> 10 turns the fixed-point position into pixels. A trigger in the
                        // left half of the view gets bit 0x1 set on the spawned object.
                        if (triggerActors[triggerIndex].worldX >> 10 < viewWidth / 2) {
                            obj.flags |= 0x1;
                        }
                    }
                } else {
                    fuseTicks++;
                }
            } else {
                Actor guard = null;
                // Takes the first type-11 actor in actorList; later ones are ignored.
                for (int col = 0; col < actorSlots; col++) {
                    if (actorList[col] != null
                        && actorList[col].type
                        == 11) {
                        guard = actorList[col];
                        break;
                    }
                }
                // While that actor is in phase 8, setPhase(2) fires on it every 75 ticks. In any
                // other phase openExitIfClear is called every tick.
                if (guard.phase == 8) {
                    if (fuseTicks >= 75L) {
                        guard.setPhase(2);
                        fuseTicks = 0L;
                    } else {
                        fuseTicks++;
                    }
                } else {
                    openExitIfClear();
                }
            }
        }
    }


    /**
     * Sets state[2] = 1 on the first type-112 trigger, but only when no registered item is
     * interactive and none is of type 6. The currentLevel == 11 check sits inside the loop, so it
     * blocks the change only when at least one non-null item exists.
     */
    public static void openExitIfClear() {
        for (int object = 0; object < objectCount; object++) {
            Mob obj;
            if ((obj = getMob(object)) != null) {
                if (obj.interactable) {
                    return;
                }
                if (currentLevel == 11) {
                    return;
                }
                if (obj.type == 6) {
                    return;
                }
            }
        }
        for (int i = 0; i < specialCount; i++) {
            if (triggerActors[i].type == 112) {
                triggerActors[i].state[2] = 1;
                return;
            }
        }
    }


    /**
     * Returns the row of levelTable whose entries first contain key. When no row matches, it
     * returns 0, the same result as a match in row 0.
     */
    private static int findGroupIndex(int key) {
        for (int i = 0; i < Flags.levelTable.length; i++) {
            for (int j = 0; j < Flags.levelTable[i].length; j++) {
                if (key == Flags.levelTable[i][j]) {
                    return i;
                }
            }
        }
        return 0;
    }


    /**
     * Item anims below 23 map to itemAnim − 16, so 17 gives 1 and 22 gives 6. 74 gives 2, 75 gives
     * 6, and every other anim gives 0. Anims below 17 yield zero or negative results.
     */
    public static int getWeaponType(int itemAnim) {
        if (itemAnim < 23) {
            return (itemAnim - 17) + 1;
        }
        if (itemAnim == 74) {
            return 2;
        }
        return itemAnim != 75 ? 0 : 6;
    }


    /**
     * Draw order: an optional full-screen clear, then the map view, actors, a centred banner while
     * readyBannerTimer runs, HUD panels flagged in hudDirty, the strip above the status line and a blinking
     * message bubble.
     */
    private static void renderScene(Graphics g) {
        if (!tilesDrawn) {
            return;
        }
        if (playerActor == null) {
            return;
        }
        // The full-screen fill happens once per request, because the flag is cleared as soon as it
        // is seen.
        if (clearScreenPending) {
            clearScreenPending = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(2236928);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        drawView(g);
        // The clip is set again after drawView so the actors are limited to the viewport whatever
        // clip drawView leaves behind.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < actorSlots; i++) {
            if (actorList[i] != null) {
                actorList[i].render(g);
            }
        }
        if (readyBannerTimer > 0) {
            // The banner is drawn on every frame while readyBannerTimer is positive, but the timer counts
            // down only in gameState 7.
            if (gameState == 7) {
                readyBannerTimer--;
            }
            selectBank(0, -1);
            setSpriteFrame(0);
            // The banner is half the view width and centred on screen. With screenWidth 240 and
            // viewWidth 240 it starts at x = (240 − 120) / 2 = 60 and is 120 wide; its height is
            // one text line plus 6.
            drawWrappedById(g, 67,
                (screenWidth - viewWidth / 2) >> 1,
                viewY + ((viewHeight - (fontHeight + 6)) >> 1),
                viewWidth / 2, fontHeight + 6, 0, 3);
        }
        if (hudDirty != 0) {
            drawGameHud(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(2236928);
        // drawY is the first row below the bottom panel. The strip from there down to the status
        // line, which is fontHeight + 6 high, is filled only when it has positive height.
        int drawY = viewY + viewHeight + bottomPanelHeight;
        int drawH = screenHeight - (fontHeight + 6) - drawY;
        if (drawY < screenHeight - (fontHeight + 6)) {
            g.fillRect(0, drawY, screenWidth, drawH);
        }
        // The bubble is visible while blinkTimer mod 10 is 0–4 and hidden for 5–9; a blinkTimer of
        // −1 means no message.
        if (blinkTimer != -1 && (blinkTimer % 10) < 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            selectBank(1, -1);
            setSpriteFrame(0);
            int msgY = viewY + 16;
            int bubbleTailW = sprites[45].getFrameWidth(0, 0);
            // The width left for text leaves 16 pixels of margin and one tail piece on each side.
            // For example viewWidth 240 with tails 8 wide gives 240 − 32 − 16 = 192.
            int msgMaxW = viewWidth - 32 - 2 * bubbleTailW;
            int heights = countLinesById(eventQueue[0], msgMaxW);
            // A one-line message is centred and its tail pieces sit 8 pixels outside the measured
            // text width. Two lines are boxed in msgMaxW. Anything longer spans the screen width
            // minus the two tails.
            if (heights == 1) {
                drawTextById(g, eventQueue[0],
                    viewX + (viewWidth >> 1), msgY, 3);
                int msgW = measureSequence(getText(eventQueue[0]));
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth - msgW - 16) / 2, msgY, 0);
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth + msgW + 16) / 2, msgY, 0);
            } else if (heights == 2) {
                int bh = fontHeight;
                drawWrappedById(g, eventQueue[0],
                    viewX + ((viewWidth - msgMaxW) / 2), msgY, msgMaxW,
                    2 * bh, 0, 3);
                // Tail pieces are drawn one line lower than the top of the text box.
                msgY += bh;
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth - msgMaxW - 16) / 2, msgY, 0);
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth + msgMaxW + 16) / 2, msgY, 0);
            } else {
                int bh = fontHeight;
                drawWrappedById(g, eventQueue[0],
                    viewX + (bubbleTailW), msgY, screenWidth - 2 * bubbleTailW,
                    2 * bh, 0, 3);
                msgY += bh;
                sprites[45].drawGroup(g, 0, 0, (bubbleTailW), msgY, 0);
                sprites[45].drawGroup(g, 0, 0, viewX +
                    (screenWidth - (bubbleTailW)), msgY, 0);
            }
        }
    }


    /**
     * Fills the rectangle with black, tiles the top edge with sprite 45 frame 5, then optionally
     * draws left and right edge columns, a bottom row and the matching corner pieces. With
     * leftBorder, rightBorder and belowHeight all false, only the fill and the top rows are drawn,
     * which is how drawGameHud erases one HUD field.
     */
    private static void drawPanel(Graphics g, int x, int y,
                                  int width, int height, boolean leftBorder,
                                  boolean rightBorder, boolean belowHeight) {
        int drawX = x;
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        int size = sprites[45].getFrameWidth(5, 0);

        // Rounds the tile count up so the last partial tile still covers the width. For example
        // width 100 with 16-wide tiles gives 6 + 1 = 7 tiles.
        int repeat = width / size;
        if (width % size != 0) {
            repeat++;
        }
        for (int i = 0; i < repeat; i++) {
            sprites[45].drawGroup(g, 5, 0, x + i * size, y, 0);
        }
        int repeatHeight;
        int repeatY = height / (repeatHeight = sprites[45].getFrameHeight(3, 3));
        // The loop uses <= so one extra piece covers any leftover height below the last full
        // piece.
        for (int j = 0; j <= repeatY; j++) {

            if (leftBorder) {
                sprites[45].drawGroup(g, 3, 3, x,
                    y + j * repeatHeight, 0);
            }

            if (rightBorder) {
                sprites[45].drawGroup(g, 3, 4, x
                    + width, y + j * repeatHeight, 0);
            }
        }
        repeat = width / (size = sprites[45].getFrameWidth(3, 5));
        int remainder = drawX % size;
        // This keeps the bottom and top rows aligned to a grid of tile width size. For example x =
        // 10, size 16, width 100 gives repeat 6, then 7 because 110 > 96, then drawX snaps to 0
        // and repeat becomes 8. The tiles then span 0..128 and cover 10..110.
        if (drawX + width > size * (drawX / size) + repeat * size) {
            repeat++;
        }
        // Align the edge tiles to the tile grid
        if (remainder != 0) {
            drawX = (drawX / size) * size;
            repeat++;
        }
        if (belowHeight) {
            for (int i = 0; i < repeat; i++) {
                sprites[45].drawGroup(g, 3, 5,
                    drawX + i * size, y + height, 0);
            }
        }
        for (int i = 0; i < repeat; i++) {
            sprites[45].drawGroup(g, 3, 8, drawX + i
                * size, y, 0);
        }
        // drawX + remainder is always the original x again, so the corner pieces land at x and x +
        // width rather than on the snapped grid.
        int drawX2 = drawX + remainder;
        if (leftBorder) {
            if (belowHeight) {
                sprites[45].drawGroup(g, 3, 6,
                    drawX2, y + height, 0);
            }
            sprites[45].drawGroup(g, 3, 9, drawX2, y, 0);
        }
        if (rightBorder) {
            sprites[45].drawGroup(g, 3, 10, drawX2 + width, y, 0);
            if (belowHeight) {
                sprites[45].drawGroup(g, 3, 7, drawX2
                    + width, y + height, 0);
            }
        }
    }


    // Redraws the HUD parts flagged in hudDirty (255 redraws all), then clears the flags.
    private static void drawGameHud(Graphics g) {
        // The 255 case redraws both full panels with borders. Each individual bit instead erases
        // only its field with a borderless panel and then redraws it.
        int leftEdgeW = Flags.sprites[45].getFrameWidth(3, 0);
        int rightEdgeW = Flags.sprites[45].getFrameWidth(3, 2);
        int w = Flags.screenWidth;
        if (hudDirty == 255) {
            drawPanel(g, 0, viewY - topPanelHeight, w, topPanelHeight, true, true, true);
            drawPanel(g, 0, viewY + viewHeight, w, bottomPanelHeight, true, true, true);
        }
        // With at most one available pack the icon set is hudSpriteIds[0]; otherwise
        // hudSpriteIds[languageIndex] picks it. The same rule repeats for every character icon below.
        int iconW = availablePacks.length <= 1
            ? Flags.sprites[Flags.hudSpriteIds[0]].getFrameWidth(0, 0)
            : Flags.sprites[Flags.hudSpriteIds[languageIndex]].getFrameWidth(0, 0);
        int widgetX = 0 + leftEdgeW + iconW + (iconW >> 1);
        g.setClip(0, viewY - topPanelHeight, w, topPanelHeight);
        if ((hudDirty & 0x1) != 0 && hudDirty != 255) {
            int scoreX = widgetX + 10;
            selectBank(0, -1);
            setSpriteFrame(0);
            short[] scoreText = encodeText(new StringBuffer().append("").append(heroScore).toString());
            int scoreW = measureSequence(scoreText);
            // maxScoreWidth keeps the widest score width seen so far, so the erase area grows with
            // the score and never shrinks.
            if (maxScoreWidth < scoreW) {
                maxScoreWidth = scoreW;
            }
            drawPanel(g, scoreX, viewY - topPanelHeight, maxScoreWidth, topPanelHeight, false, false, true);
        }
        int scoreX = 0 + leftEdgeW + iconW + (iconW >> 1) + 10;
        if (hudDirty == 255 || (hudDirty & 0x1) != 0) {
            selectBank(0, -1);
            setSpriteFrame(0);
            drawNumber(g, heroScore, scoreX, viewY - (topPanelHeight >> 1), 6);
        }
        if (hudDirty == 255) {
            if (availablePacks.length <= 1) {
                Flags.sprites[Flags.hudSpriteIds[0]].drawGroup(g, 0, 0, 0 + leftEdgeW + iconW, viewY - (topPanelHeight >> 1), 0);
            } else {
                Flags.sprites[Flags.hudSpriteIds[languageIndex]].drawGroup(g, 0, 0, 0 + leftEdgeW + iconW, viewY - (topPanelHeight >> 1), 0);
            }
        }
        iconW = Flags.sprites[45].getFrameWidth(0, 0);
        // iconH is a width: frame (3,2) of sprite 45, the same frame as rightEdgeW.
        int iconH = Flags.sprites[45].getFrameWidth(3, 2);
        g.setClip(0, viewY - topPanelHeight, w, topPanelHeight);
        if ((hudDirty & 0x2) != 0 && hudDirty != 255) {
            drawPanel(g, Flags.screenWidth >> 1, viewY - topPanelHeight, (Flags.screenWidth >> 1) - rightEdgeW, topPanelHeight, false, false, true);
        }
        if (hudDirty == 255 || (hudDirty & 0x2) != 0) {
            if (gameState != 4 || pageStack[0] != 9) {
                // Draws heroLives − 1 icons from the right edge leftwards. Icon i sits at w −
                // iconH − rightEdgeW − (i − 1)(iconW + 2), so i = 1 touches the right border. The
                // row is skipped when gameState is 4 and pageStack[0] is 9.
                for (int i = 1; i < heroLives; i++) {
                    Flags.sprites[45].drawGroup(g, 0, 0, w - (i - 1) * (iconW + 2) - iconH - rightEdgeW,
                        viewY - (topPanelHeight >> 1), 0);
                }
            }
        }
        // widgetX is reused here as the width of the character's frame 1, which offsets everything
        // in the bottom-left field.
        widgetX = (availablePacks.length <= 1
            ? Flags.sprites[Flags.hudSpriteIds[0]].getFrameWidth(1, 0)
            : Flags.sprites[Flags.hudSpriteIds[languageIndex]].getFrameWidth(1, 0));
        g.setClip(0, viewY + viewHeight, w, bottomPanelHeight);
        if ((hudDirty & 0x4) != 0 && hudDirty != 255) {
            drawPanel(g, 0 + leftEdgeW + widgetX, viewY + viewHeight, 10 + 5 * sprites[45].getFrameWidth(2, 0), bottomPanelHeight, false, false, true);
        }
        if (hudDirty == 255 || (hudDirty & 0x4) != 0) {
            if (availablePacks.length <= 1) {
                Flags.sprites[Flags.hudSpriteIds[0]].drawGroup(g, 1, 0, 0 + leftEdgeW + (widgetX >> 1), viewY + viewHeight + (topPanelHeight >> 1), 0);
            } else {
                Flags.sprites[Flags.hudSpriteIds[languageIndex]].drawGroup(g, 1, 0, 0 + leftEdgeW + (widgetX >> 1), viewY + viewHeight + (topPanelHeight >> 1), 0);
            }
        }
        // One health icon per heroHealth, spaced by the icon width and starting 10 pixels right of
        // the character frame. The same gameState 4 / pageStack[0] 9 case hides them.
        if (hudDirty == 255 || (hudDirty & 0x4) != 0) {
            iconW = sprites[45].getFrameWidth(2, 0);
            if (gameState != 4 || pageStack[0] != 9) {
                for (int i = 0; i < heroHealth; i++) {
                    sprites[45].drawGroup(g, 2, 0, 0 + leftEdgeW + widgetX + 10 + (iconW >> 1) + i * iconW,
                        viewY + viewHeight + (topPanelHeight >> 1), 0);
                }
            }
        }
        g.setClip(0, viewY + viewHeight, w, bottomPanelHeight);
        int rightX = 0;
        // rightX is known only on a full redraw. The item then moves 16 pixels right of the health
        // row when that row would run past mid-screen; on partial redraws it stays at mid-screen.
        if (hudDirty == 255) {
            rightX = 0 + leftEdgeW + widgetX + 10 + 5 * iconW;
        }
        iconW = availablePacks.length <= 1
            ? Flags.sprites[Flags.hudSpriteIds[0]].getFrameWidth(2, 0)
            : Flags.sprites[Flags.hudSpriteIds[languageIndex]].getFrameWidth(2, 0);
        if ((hudDirty & 0x8) != 0 && hudDirty != 255) {
            int panelW = (Flags.screenWidth >> 1) - iconW;
            drawPanel(g, (Flags.screenWidth >> 1) + iconW, viewY + viewHeight, panelW, bottomPanelHeight, false, true, true);
        }
        if (hudDirty == 255
            || (hudDirty & 0x4) != 0
            || (hudDirty & 0x8) != 0) {
            int itemX = Flags.screenWidth >> 1;
            if (rightX > Flags.screenWidth >> 1) {
                itemX = rightX + 16;
            }
            if (availablePacks.length <= 1) {
                Flags.sprites[Flags.hudSpriteIds[0]].drawGroup(g, 2, 0, itemX + (iconW >> 1), viewY + viewHeight + (topPanelHeight >> 1), 0);
            } else {
                Flags.sprites[Flags.hudSpriteIds[languageIndex]].drawGroup(g, 2, 0, itemX + (iconW >> 1), viewY + viewHeight + (topPanelHeight >> 1), 0);
            }
        }
        // Weapon frames start at frame 17 of sprite 0, one per weaponType from 1. Type 3 shifts the
        // icon left of the right border to leave room for about one and a half "8" digit widths,
        // and shows the weapon's state[5] there.
        if ((hudDirty == 255
            || (hudDirty & 0x8) != 0)
            && playerActor.weaponType != 0) {
            widgetX = 17 + (playerActor.weaponType - 1);
            int weaponW = Flags.sprites[0].getFrameWidth(widgetX, 0);
            int weaponH = Flags.sprites[0].getFrameHeight(widgetX, 0);
            int weaponX = (Flags.screenWidth >> 1) + iconW + 10 + (weaponW >> 1);
            int weaponY = viewY + viewHeight + (topPanelHeight >> 1) - (weaponH >> 1);
            int countX = 0 + w - rightEdgeW;
            int countY = viewY
                + viewHeight
                + (topPanelHeight >> 1);
            if (playerActor.weaponType == 3) {
                weaponX = countX - (weaponW / 2) - (3 * measureText("8") / 2);
            }
            Flags.sprites[0].drawGroup(g, widgetX, 0, weaponX, weaponY, 0);
            g.setClip(0, viewY + viewHeight, Flags.screenWidth, bottomPanelHeight);
            if (playerActor.weaponType == 3) {
                selectBank(0, -1);
                setSpriteFrame(0);
                drawNumber(g, playerActor.weapon.state[5], countX, countY, 10);
            }
        }
        // Clearing the mask means later frames redraw no HUD part until some flag is set again.
        hudDirty = 0;
    }


    /**
     * Sets viewportReady, sizes and centres the viewport and the HUD panel heights, then derives how
     * many tiles the back buffer must hold. It needs mapCols, mapHeightTiles, the screen size and
     * fontHeight already set.
     */
    private static void setupViewport() {
        viewportReady = true;
        // Tiles are 16 pixels. A map wider than the screen is cut to the screen width, and a
        // narrower one leaves equal margins, so viewX > 0.
        viewWidth = mapCols * 16;
        if (viewWidth > screenWidth) {
            viewWidth = screenWidth;
        }
        viewX = (screenWidth - viewWidth) >> 1;
        viewHeight = mapHeightTiles * 16;
        selectBank(0, -1);
        setSpriteFrame(0);
        int edgeH = sprites[45].getFrameHeight(3, 1);
        // The height left after the status line (fontHeight + 6) and two panel edges. For example
        // screenHeight 320, fontHeight 14 and edge height 16 give 320 − 32 − 20 = 268, so a 20-row
        // map (320 pixels) is cut to 268. The example continues below.
        int maxViewHeight = screenHeight - 2 * edgeH - (fontHeight + 6);
        if (viewHeight > maxViewHeight) {
            viewHeight = maxViewHeight;
        }
        // The leftover height is split evenly: in the example, viewY = (320 − 268 − 20) / 2 = 16,
        // and the top panel topPanelHeight is 16 as well.
        viewY = (screenHeight - viewHeight - (fontHeight + 6)) >> 1;
        topPanelHeight = (screenHeight - viewHeight - (fontHeight + 6)) >> 1;
        bottomPanelHeight = topPanelHeight;
        // bottomPanelHeight keeps the split value, while topPanelHeight alone is raised to the edge
        // sprite's height when that is taller.
        if ((edgeH = sprites[45].getFrameHeight(3, 1)) > topPanelHeight) {
            topPanelHeight = edgeH;
        }

        // Map extents are kept in the fixed-point scale, shifted by 10.
        worldWidth = (decodedSize * mapCols * 16) << 10;
        worldHeight = (mapHeightTiles * 16) << 10;
        // Visible columns rounded up plus one spare column, capped at the map width. For example
        // viewWidth 240 gives 255 / 16 = 15, plus 1 = 16.
        bufferCols = (viewWidth + 16 - 1) / 16 + 1;
        if (bufferCols > mapCols) {
            bufferCols = mapCols;
        }
        wrapWidth = bufferCols * 16;
        // Visible rows rounded up and capped at the map height: in the example, 268 / 16 = 16 with
        // remainder 12, giving 17 rows and wrapHeight 272.
        bufferRows = viewHeight / 16;
        if (viewHeight % 16 != 0) {
            bufferRows++;
        }
        if (bufferRows > mapHeightTiles) {
            bufferRows = mapHeightTiles;
        }
        wrapHeight = bufferRows * 16;
    }


    /**
     * Chooses the off-screen map buffer and its Graphics for the current viewport. Requires
     * setupViewport to have set viewWidth, viewX, viewHeight and wrapHeight.
     */
    private static void createBuffers() {
        // The buffer is two tiles wider than the view.
        int width = viewWidth + 32;

        // The side strip image exists only when the map is narrower than the screen in levels 2
        // and 5. It is rebuilt when its width no longer matches viewX, but its height is not
        // compared.
        if (viewX != 0
            && (currentLevel == 2
            || currentLevel == 5)) {
            if (edgeImage == null
                || edgeImage.getWidth() != viewX) {
                edgeImage = Image.createImage(viewX, viewHeight);
                edgeGraphics =
                    edgeImage.getGraphics();
            }
            edgeFillPending = true;
        }

        // backBuffer is allocated once and used while its size matches. A different size switches
        // drawing to altBuffer instead of reallocating backBuffer.
        if (backBuffer == null) {
            backBuffer = Image.createImage(width, wrapHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (backBuffer.getWidth() == width
            && backBuffer.getHeight() == wrapHeight) {
            activeBuffer = backBuffer;
            activeGraphics = backGraphics;
        } else {
            if (altBuffer == null) {
                altBuffer = Image.createImage(width, wrapHeight);
                altGraphics = altBuffer.getGraphics();
            }
            activeBuffer = altBuffer;
            activeGraphics = altGraphics;
        }
    }


    /**
     * Reads the level record and stores the tileset, ground and auto-scroll values, tilesetVariant,
     * the tile map and an optional 2-bit transform layer, then calls setupViewport. It returns true
     * on every path shown.
     */
    private static boolean loadLevel() {
        // Two entries per level, so level 3 reads entry 4.
        int offset = (currentLevel - 1) << 1;

        byte[] data = readEntry(offset);
        int ptr = 0;


        // Layout: a count byte, that many value bytes, one skipped byte, column and row counts,
        // two skipped bytes, cols × rows tile ids, then the optional packed layer.
        short len = readUnsignedByteAt(data, 0);
        ptr++;

        int[] vals = new int[len];
        for (int i = 0; i < len; i++) {
            vals[i] = readUnsignedByteAt(data, ptr);
            ptr++;
        }

        ptr++;

        tilesetIndex = vals[0];
        groundMode = vals[1];
        groundY = vals[2] << 10;
        autoScrollStep = vals[3] << 10;

        tilesetVariant = 0;
        // The fifth value is optional; without it tilesetVariant stays 0.
        if (len > 4) {
            tilesetVariant = vals[4];
        }


        mapCols = readUnsignedByteAt(data, ptr);
        ptr++;
        mapHeightTiles = readUnsignedByteAt(data, ptr);
        ptr++;

        // Called as soon as the map size is known, since the viewport and buffer sizes derive from
        // it.
        setupViewport();

        ptr++;
        ptr++;

        int tileCount = mapCols * mapHeightTiles;

        tileMap = new byte[tileCount];
        System.arraycopy(data, ptr, tileMap, 0, tileCount);

        ptr += tileCount;

        // Optional second layer: four 2-bit values packed per byte
        if (ptr < data.length - 1) {

            tileTransforms = new byte[tileCount];

            int packedCount = tileCount / 4;
            if (tileCount % 4 != 0) {
                packedCount++;
            }

            for (int i = 0; i < packedCount; i++) {
                if (data[ptr + i] != 0) {

                    for (int j = 0; j < 4; j++) {
                        // The last byte may be partly used. Once the cell index reaches tileCount,
                        // loading stops and returns.
                        if (4 * i + j >= tileCount) {
                            return true;
                        }

                        tileTransforms[4 * i + j] =
                            (byte) ((data[ptr + i]
                                >> 2 * (3 - j)) & 3);
                    }
                }
            }
        }
        return true;
    }


    /**
     * Loads the tile set file for level (level 1 reads "t2.img"). It builds one image per tile
     * that the current tile map uses, by joining a shared header, the chosen variant block, the
     * tile's own bytes and a shared 12-byte trailer. Any exception ends loading silently, leaving
     * later tiles null.
     */
    private static void loadTileImages(int tileset,
                                       int variant) {

        try {
            InputStream stream = openResource(
                new StringBuffer().append("t")
                    .append(tileset + 1).append(".img")
                    .toString());
            // The variant count is the low 7 bits of the first byte, and a variant past the end is
            // clamped to the last one.
            int count = stream.read() & 127;
            if (variant >= count) {
                variant = count - 1;
            }
            // Sizes are 16-bit little-endian: low byte first.
            short entrySize =
                (short) ((stream.read() & 0xFF)
                    + ((stream.read() & 0xFF) << 8));
            byte[] bannerBuf = new byte[entrySize];
            int headerSize = 33;

            byte[] vec_scratch =
                new byte[headerSize + entrySize];
            byte[] buf = new byte[12];

            // Every variant block is read to advance the stream, but only the chosen one is
            // copied, after the 33-byte header slot.
            for (int i = 0; i < count; i++) {
                stream.read(bannerBuf);
                if (i == variant) {
                    System.arraycopy(bannerBuf, 0,
                        vec_scratch, headerSize, entrySize);
                }
            }

            byte[] header = new byte[headerSize];
            stream.read(header);
            stream.read(buf);

            System.arraycopy(header, 0, vec_scratch, 0, headerSize);
            int tileCount;
            // A tile count byte of 0 means 256 tiles.
            if ((tileCount = stream.read() & 0xFF) == 0) {
                tileCount = 256;
            }

            // Only tiles used by the map get an image
            boolean[] used = new boolean[tileCount];
            tileImages = new Image[tileCount];

            // Marks every tile id that appears in tileMap; this needs loadLevel to have run
            // first.
            for (int i = 0; i < tileMap.length; i++) {
                used[tileMap[i] & 0xFF] = true;
            }

            // Each tile's length and bytes are always read, even for unused tiles, so the stream
            // stays in step with the next record.
            for (int i = 0; i < tileCount; i++) {

                short tileSize =
                    (short) ((stream.read() & 0xFF)
                        + ((stream.read() & 0xFF) << 8));
                byte[] tileData = new byte[tileSize];
                stream.read(tileData);
                if (used[i]) {
                    byte[] imageData = new byte[vec_scratch.length
                        + tileData.length + buf.length];
                    System.arraycopy(vec_scratch, 0, imageData,
                        0, vec_scratch.length);
                    System.arraycopy(tileData, 0, imageData, vec_scratch.length, tileSize);
                    System.arraycopy(buf, 0, imageData,
                        vec_scratch.length + tileSize,
                        buf.length);
                    tileImages[i] =
                        Image.createImage(imageData, 0, imageData.length);
                }
            }
            System.gc();
            stream.close();
        } catch (Exception e) {
        }
    }


    // Releases the level's tile map, buffers and tile images.

    private static void releaseResources() {
        // tilesDrawn is cleared first so renderScene stops drawing before the map and buffers go
        // away.
        tilesDrawn = false;
        tileMap = null;
        activeBuffer = null;
        activeGraphics = null;
        backBuffer = null;
        backGraphics = null;
        altBuffer = null;
        altGraphics = null;
        // Each tile image slot is cleared before the array itself is dropped.
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
    }

  /*
   * Renders a tile-mapped scrolling playfield through a wrapping back buffer, along with full-screen
   * intro, menu and result screens and a scripted cutscene entity. Camera positions in
   * cameraPosX/cameraPosY use units of 1/1024 pixel. refreshCamera and drawView turn them into pixels.
   * redrawTiles moves the buffer's map origin (originCol, originRow) and its wrap offsets
   * (wrapCol, wrapRow), and drawTileRegion paints only the newly exposed tiles into
   * activeGraphics. drawWrappedView then copies activeBuffer to the screen in pieces wherever the buffer
   * wraps. All state is static and shared, so the tile and buffer fields must be set up before any
   * drawing method runs.
   */


  /**
   * When decodedSize > 1, each row's first mapCols bytes (read at stride decodedSize * mapCols)
   * are copied into decodedSize planes of tileCount bytes. Example: mapCols 10, 5 rows,
   * decodedSize 2 gives tileCount 50; row 3 is read from offset 60 and written to 30 and 80.
   * mapCols is then set to 20. tileTransforms is dropped, so tiles draw untransformed from then on.
   */
  private static void compactTileBuffer() {
    if (decodedSize > 1) {
      int tileCount = mapCols * mapHeightTiles;
      byte[] compacted = new byte[tileCount * decodedSize];
      short newMapCols = (short) (decodedSize * mapCols);

      for (int row = 0; row < mapHeightTiles; row++) {
        for (int copy = 0; copy < decodedSize; copy++) {
          int dest = copy * tileCount + row * mapCols;
          System.arraycopy(tileMap, row * newMapCols, compacted, dest, mapCols);
        }
      }

      tileMap = null;
      tileTransforms = null;
      tileMap = compacted;
      mapCols = newMapCols;
      System.gc();
    }
  }

  /**
   * Shifting right by 10 divides by 1024, so 20480 becomes pixel 20. redrawTiles reads tilesDrawn
   * before it is set here, so the first call after clearing it redraws the whole buffer and later
   * calls scroll incrementally.
   */
  public static void refreshCamera() {
    cameraPixelX = cameraPosX >> 10;
    cameraPixelY = cameraPosY >> 10;
    redrawTiles();
    tilesDrawn = true;
  }

  /**
   * Negative indices draw nothing. & 255 reads the byte as 0..255. Anchor 20 is MIDP TOP | LEFT.
   */
  private static void drawTile(Graphics graphics, int tileIndex, int x, int y) {
    if (tileIndex < 0) return;
    int imageIndex = tileMap[tileIndex] & 255;
    if (imageIndex < 0) return;
    if (tileTransforms != null) {
      graphics.drawRegion(tileImages[imageIndex], 0, 0, 16, 16, tileTransforms[tileIndex], x, y, 20);
    } else {
      graphics.drawImage(tileImages[imageIndex], x, y, 20);
    }
  }

  /**
   * Camera pixels are offset by the view origin so that buffer coordinates line up with screen
   * coordinates. On levels 2 and 5, edgeImage fills the margins left and right of the view, and
   * the clip is then restored to the view.
   */
  private static void drawView(Graphics graphics) {
    cameraPixelX = viewX + (cameraPosX >> 10);
    cameraPixelY = viewY + (cameraPosY >> 10);
    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    drawWrappedView(graphics);
    if (viewX > 0 && (currentLevel == 2 || currentLevel == 5)) {
      graphics.setClip(0, viewY, viewX, viewHeight);
      graphics.drawImage(edgeImage, 0, viewY, 20);
      graphics.setClip(viewX + viewWidth, viewY, screenWidth - (viewX + viewWidth), viewHeight);
      graphics.drawImage(edgeImage, viewX + viewWidth, viewY, 20);
      graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }
  }

  // Moves the wrapping tile buffer to follow the camera, redrawing only the newly exposed strips
  // unless the jump is too large, in which case the whole buffer is redrawn.
  private static void redrawTiles() {
    // Only while edgeFillPending is set, the left margin strip of the buffer is filled once with tile
    // 20 (tile 22 on level 5), and the flag is cleared.
    if (edgeFillPending && currentLevel == 2) {
      for (int col = 0; col < viewX; col += 16) {
        for (int row = 0; row < viewHeight; row += 16) {
          edgeGraphics.drawImage(tileImages[20], col, row, 20);
        }
      }
      edgeFillPending = false;
    }

    if (edgeFillPending && currentLevel == 5) {
      for (int col = 0; col < viewX; col += 16) {
        for (int row = 0; row < viewHeight; row += 16) {
          edgeGraphics.drawImage(tileImages[22], col, row, 20);
        }
      }
      edgeFillPending = false;
    }

    // A cleared tilesDrawn forces a full redraw and skips the incremental paths.
    boolean redraw = !tilesDrawn;
    int offsetX;
    int steps;
    if (!redraw) {
      // Pixel distance of the camera from the buffer's left edge. Example: originCol 10,
      // cameraPixelX 150 gives -10, so steps = (10 + 15) / 16 = 1 and the buffer origin moves one
      // column left.
      offsetX = cameraPixelX - originCol * 16;
      if (offsetX < 0) {
        steps = (-offsetX + 15) / 16;
        // A jump as wide as the buffer or wider leaves nothing reusable, so the whole buffer is
        // repainted.
        if (steps >= bufferCols) {
          redraw = true;
        } else {
          originCol -= steps;
          wrapCol -= steps;
          if (wrapCol < 0) wrapCol += bufferCols;
          int extra = 0;
          // Drops one row from the strip when the buffer would reach below the map's last row.
          if (originRow + bufferRows > mapHeightTiles) extra = 1;
          drawTileRegion(originCol, originRow, steps, bufferRows - extra);
        }
      } else if (offsetX > bufferCols * 16 - viewWidth) {
        steps = (offsetX - 1) / 16;
        if (steps >= bufferCols) {
          redraw = true;
        } else {
          originCol += steps;
          wrapCol += steps;
          if (wrapCol >= bufferCols) wrapCol -= bufferCols;
          int extra = 0;
          if (originRow + bufferRows > mapHeightTiles) extra = 1;
          drawTileRegion(originCol + bufferCols - steps, originRow, steps, bufferRows - extra);
        }
      }
    }

    int offsetY;
    // Vertical scrolling is handled only on level 5. Other levels keep the buffer's rows fixed
    // unless a full redraw happens.
    if (currentLevel == 5 && !redraw) {
      offsetY = cameraPixelY - originRow * 16;
      if (offsetY < 0) {
        steps = (-offsetY + 15) / 16;
        if (steps >= bufferRows) {
          redraw = true;
        } else {
          originRow -= steps;
          wrapRow -= steps;
          if (wrapRow < 0) wrapRow += bufferRows;
          drawTileRegion(originCol, originRow, bufferCols, steps);
        }
      } else if (offsetY > bufferRows * 16 - viewHeight) {
        steps = (offsetY - 1) / 16;
        if (steps >= bufferRows) {
          redraw = true;
        } else {
          originRow += steps;
          wrapRow += steps;
          if (wrapRow >= bufferRows) wrapRow -= bufferRows;
          int extra = 0;
          if (originRow + bufferRows > mapHeightTiles) extra = 1;
          drawTileRegion(originCol, originRow + bufferRows - steps, bufferCols, steps - extra);
        }
      }
    }

    // A full redraw puts the origin at the camera tile, clamped so the buffer stays inside the
    // map. The clamped excess becomes the wrap offset. Example: mapCols 100, bufferCols 16, camera
    // column 90 gives wrapCol 6 and originCol 84.
    if (redraw) {
      originCol = cameraPixelX / 16;
      originRow = cameraPixelY / 16;
      wrapCol = 0;
      wrapRow = 0;
      if (originCol > mapCols - bufferCols) {
        wrapCol = originCol - (mapCols - bufferCols);
        originCol = mapCols - bufferCols;
      }
      if (originRow > mapHeightTiles - bufferRows) {
        wrapRow = originRow - (mapHeightTiles - bufferRows);
        originRow = mapHeightTiles - bufferRows;
      }
      drawTileRegion(originCol, originRow, bufferCols, bufferRows);
    }
  }

  /**
   * The region is clamped to the tiles currently held in the buffer. An empty or non-positive
   * region draws nothing.
   */
  private static void drawTileRegion(int startX, int startY, int cols, int rows) {
    if (cols <= 0 || rows <= 0) return;
    int endX = startX + cols;
    int endY = startY + rows;
    if (startX < originCol) startX = originCol;
    if (endX > originCol + bufferCols) endX = originCol + bufferCols;
    if (startY < originRow) startY = originRow;
    if (endY > originRow + bufferRows) endY = originRow + bufferRows;
    if (startX >= endX || startY >= endY) return;
    activeGraphics.setClip(0, 0, wrapWidth, wrapHeight);
    int rowBase = startY * mapCols;
    // Buffer column = (startX - originCol + wrapCol) mod bufferCols. Example: originCol 10,
    // wrapCol 3, startX 24, bufferCols 16 gives (24 + 3 - 10) % 16 = 1, so px is 16.
    int px = ((startX + (wrapCol - originCol)) % bufferCols) * 16;
    int py = ((startY + (wrapRow - originRow)) % bufferRows) * 16;
    // colOff is startX's column within a map row. colEnd is measured from the same base, so that
    // reaching mapCols restarts at column 0 and pulls colEnd back by a full row.
    int colStart = startX - (startX % mapCols);
    int colEnd = endX - colStart;
    int colOff = startX - colStart;
    int xx;
    int yy;
    int col;
    // Single-column and single-row strips get their own loops, which avoid the nested loop. Every
    // loop wraps the pixel position back by the buffer size on each step.
    if (cols == 1) {
      yy = py;
      for (int row = startY; row < endY; ++row) {
        if (yy >= wrapHeight) yy -= wrapHeight;
        drawTile(activeGraphics, colOff + rowBase, px, yy);
        rowBase += mapCols;
        yy += 16;
      }
    } else if (rows == 1) {
      xx = px;
      for (col = colOff; col < colEnd; ++col) {
        if (col == mapCols) {
          col = 0;
          colEnd -= mapCols;
        }
        if (xx >= wrapWidth) xx -= wrapWidth;
        drawTile(activeGraphics, col + rowBase, xx, py);
        xx += 16;
      }
    } else {
      xx = px;
      for (col = colOff; col < colEnd; ++col) {
        if (col == mapCols) {
          col = 0;
          colEnd -= mapCols;
        }
        if (xx >= wrapWidth) xx -= wrapWidth;
        int cellBase = rowBase;
        yy = py;
        for (int row = startY; row < endY; ++row) {
          if (yy >= wrapHeight) yy -= wrapHeight;
          drawTile(activeGraphics, col + cellBase, xx, yy);
          cellBase += mapCols;
          yy += 16;
        }
        xx += 16;
      }
    }
  }

  // Copies the wrapping back buffer to the view, split into pieces where the buffer wraps.
  private static void drawWrappedView(Graphics graphics) {
    // Pixel positions in the buffer where the stored columns and rows wrap. offX and offY are
    // where the view's top-left corner falls inside the buffer.
    int loopW = wrapCol * 16;
    int loopH = wrapRow * 16;
    int offX = wrapCol - originCol;
    offX *= 16;
    offX += cameraPixelX - viewX;
    int offY = wrapRow - originRow;
    offY *= 16;
    offY += cameraPixelY - viewY;
    if (offX > wrapWidth) offX -= wrapWidth;
    if (offY > wrapHeight) offY -= wrapHeight;
    // When xWrap is false, the view crosses the buffer's right edge. Its first span pixels then
    // come from offX onward, and the rest from buffer column 0 drawn at viewX + span.
    boolean xWrap = !(offX >= loopW && offX > wrapWidth - viewWidth);
    boolean yWrap = !(offY >= loopH && offY > wrapHeight - viewHeight);
    int x;
    int y;
    int w;
    int h;
    int bx;
    int by;
    if (xWrap) {
      x = viewX;
      y = viewY;
      w = viewWidth;
      h = viewHeight;
      bx = viewX - offX;
    } else {
      int span = wrapWidth - offX;
      drawEdgeStrip(viewX, viewY, span, viewHeight, viewX - offX, viewY - offY, graphics);
      x = viewX + span;
      y = viewY;
      w = viewWidth - span;
      h = viewHeight;
      bx = viewX + span;
    }

    by = viewY - offY;
    drawEdgeStrip(x, y, w, h, bx, by, graphics);
    // Level 5 also splits vertically. When both axes cross, the view is drawn as up to four
    // rectangles, one per buffer quadrant.
    if (currentLevel == 5) {
      int ax;
      int ay;
      int aw;
      int ah;
      int bx2;
      int by2;
      if (xWrap) {
        if (yWrap) {
          ax = viewX;
          ay = viewY;
          aw = viewWidth;
          ah = viewHeight;
          bx2 = viewX - offX;
          by2 = viewY - offY;
        } else {
          int span = wrapHeight - offY;
          drawEdgeStrip(viewX, viewY, viewWidth, span, viewX - offX, viewY - offY, graphics);
          ax = viewX;
          ay = viewY + span;
          aw = viewWidth;
          ah = viewHeight - span;
          bx2 = viewX - offX;
          by2 = viewY + span;
        }
      } else if (yWrap) {
        int span = wrapWidth - offX;
        drawEdgeStrip(viewX, viewY, span, viewHeight, viewX - offX, viewY - offY, graphics);
        ax = viewX + span;
        ay = viewY;
        aw = viewWidth - span;
        ah = viewHeight;
        bx2 = viewX + span;
        by2 = viewY - offY;
      } else {
        int span = wrapWidth - offX;
        int span2 = wrapHeight - offY;
        drawEdgeStrip(viewX, viewY, span, span2, viewX - offX, viewY - offY, graphics);
        drawEdgeStrip(viewX + span, viewY, viewWidth - span, span2, viewX + span, viewY - offY, graphics);
        drawEdgeStrip(viewX, viewY + span2, span, viewHeight - span2, viewX - offX, viewY + span2, graphics);
        ax = viewX + span;
        ay = viewY + span2;
        aw = viewWidth - span;
        ah = viewHeight - span2;
        bx2 = viewX + span;
        by2 = viewY + span2;
      }

      drawEdgeStrip(ax, ay, aw, ah, bx2, by2, graphics);
    }

    // The clip is reset to the view size at the origin, not at viewX/viewY.
    graphics.setClip(0, 0, viewWidth, viewHeight);
  }

  /**
   * Clips to the target rectangle and places activeBuffer's top-left corner at (srcX, srcY), so only
   * the wanted part of the buffer shows. Only the height is checked for being empty.
   */
  private static void drawEdgeStrip(int x, int y, int w, int h, int srcX, int srcY, Graphics graphics) {
    if (h <= 0) return;
    graphics.setClip(x, y, w, h);
    graphics.drawImage(activeBuffer, srcX, srcY, 20);
  }

  /**
   * Starts the cutscene at state[8] = 1 with sceneTicks reset.
   */
  private static void setActiveEntity(Actor actor) {
    activeEntity = actor;
    activeEntity.state[8] = 1;
    activeEntity.state[2] = 1;
    sceneTicks = 0;
    controlsLocked = true;
  }

  /**
   * Steps the state machine in state[8] once per call. Phase 1 counts sceneTicks to 9, or goes
   * straight on if isBufferReady is false. It then switches to 3 and recurses, so that cutsceneFrame
   * moves from -1 to 0 in the same tick. Phase 3 runs the commands whose frame matches until
   * state[4] is reached. Phase 4 counts out and moves to 2, which releases trigger state[5] (unless
   * it is 255) and clears activeEntity. Example: screenHeight 208 sets sceneTicks to (104 - 48) / 5 =
   * 11, and phase 4 ends once it exceeds 104 / 5 = 20.
   */
  private static void updateEntityState() {
    int[] state;
    switch ((state = activeEntity.state)[8]) {
      case 1:
        ++sceneTicks;
        if (!isBufferReady || sceneTicks >= 9) {
          state[8] = 3;
          cutsceneFrame = -1;
          updateEntityState();
          return;
        }
        break;
      case 2:
        if (state[5] != 255) triggerActors[state[5]].state[2] = 1;
        activeEntity = null;
        controlsLocked = false;
        break;
      case 3:
        ++cutsceneFrame;
        if (cutsceneFrame >= state[4]) {
          state[8] = 4;
          sceneTicks = (screenHeight / 2 - 48) / 5;
          return;
        }

        int[][] commands = cutsceneScripts[activeEntity.state[3]];

        for (int index = 0; index < commands.length; ++index) {
          if (commands[index][1] == cutsceneFrame) runCommand(commands[index], false);
        }

        return;
      case 4:
        ++sceneTicks;
        if (!isBufferReady || sceneTicks > screenHeight / 2 / 5) {
          state[8] = 2;
          return;
        }
        break;
      case 5:
        ++sceneTicks;
        if (sceneTicks > 1 + (screenHeight / 2 - 48) / 12) {
          state[8] = 4;
          sceneTicks = -1;
          return;
        }
      default:
    }

  }

  /**
   * Reads cmd as: [0] opcode, [1] frame, [2] actor index, [3] argument, [4] and [5] coordinates.
   * Opcodes above 1 need an index from 1 to actorSlots - 1 and are otherwise ignored. Opcode 1
   * does nothing either way.
   */
  private static void runCommand(int[] cmd, boolean force) {
    Actor target = null;
    if (cmd[0] > 1) {
      int index;
      if ((index = cmd[2]) > 0 && index < actorSlots) target = actorList[index];
      if (target == null) return;
    }

    switch (cmd[0]) {
      case 1:
        if (!force) return;
        break;
      case 2:
        if (cmd[4] > 0) target.worldX = cmd[4];
        if (cmd[5] > 0) target.worldY = cmd[5];
        if (target == playerActor) {
          // 24576 is 24 × 1024, so limitX lies 24 pixels inside the view's right edge. If the
          // target moves past it, the camera is shifted by the overshoot plus that margin and the
          // tiles are refreshed.
          int limitX = cameraPosX + (viewWidth << 10) - 24576;
          if (target.worldX > limitX) {
            int shift;
            if ((shift = target.worldX - limitX + 24576) > 0) {
              scrollCamera(cameraPosX + shift, cameraPosY);
              refreshCamera();
            }
          }
        }
        break;
      case 3:
        target.setAnim(cmd[3]);
        break;
      case 4:
        target.setPhase(cmd[3]);
        break;
      case 5:
        if (cmd[3] == 0) {
          // -2 is ~1, so opcode 5 clears bit 0 of flags when the argument is 0 and sets it
          // otherwise.
          target.flags &= -2;
        } else {
          target.flags |= 1;
        }
        break;
      case 6:
        // Places the target just past the view's right edge, offset by cmd[4], at groundY. The
        // cast requires the target to be a Mob.
        target.worldX = cameraPosX + (viewWidth << 10) + cmd[4];
        target.worldY = groundY;
        target.state[0] = target.worldY;
        target.flags &= -2;
        ((Mob) target).walkSpeed = 5461;
        target.phase = 1;
    }

  }

  /**
   * Resets the camera and view, then starts the hero on animation 85 with a 70-tick timer in state
   * 10.
   */
  private static void startIntro() {
    viewY = 0;
    viewX = 0;
    cameraPosY = 0;
    cameraPosX = 0;
    hero = new Actor(0, sprites[0], 85, 0, 0, 0, 0);
    timerTicks = 70L;
    gameState = 10;
    applyTrack(2);
    requestPlay(32791, -1);
  }

  /**
   * The hero plays animation 85 until the timer runs out, then 86 for at least 30 ticks. When 86
   * comes to rest, bits 256 and 512 are set. Once bit 512 is set and the timer is 0, the hero is
   * dropped and level 1 starts. Nothing touches hero after it is cleared in that branch.
   */
  private static void updateIntro() {
    hero.advanceFrame();
    if (timerTicks > 0L) {
      --timerTicks;
    }

    if ((hero.flags & 512) != 0 && timerTicks <= 0L) {
      hero = null;
      requestStop(32791);
      startLevel(1);
      showLevelTitle();
    } else if (hero.isAtRest()) {
      if (hero.animIndex == 85) {
        if (timerTicks <= 0L) {
          hero.setAnim(86);
          timerTicks = 30L;
        }
      } else if (hero.animIndex == 86) {
        hero.flags |= 768;
      }
    }

  }

  private static void drawIntroScreen(Graphics graphics) {
    int frameW = sprites[57].getFrameWidth(0, 0);
    int frameH = sprites[57].getFrameHeight(0, 0);
    int rowIndex = 0;
    int startX = 0;
    // Every 3 ticks the pattern toggles between a zero offset and a half-frame left shift. Odd
    // rows are then shifted by half a frame the other way, which produces a staggered, flickering
    // tiling.
    if (animTick % 6L < 3L) {
      startX = 0 - (frameW >> 1);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    // Tile the background pattern, shifting every other row by half a frame
    for (int rowY = 0; rowY < screenHeight; rowY += frameH) {
      int x = startX;
      if (rowIndex % 2 == 1) {
        x = x < 0 ? x + (frameW >> 1) : x - (frameW >> 1);
      }

      while (x < screenWidth) {
        sprites[57].drawGroup(graphics, 0, 0, x, rowY, 0);
        x += frameW;
      }

      ++rowIndex;
    }

    int frame = 84;
    // Positions use the 1/1024 unit, hence << 10. The hero is drawn, and frame 83 replaces 84,
    // only until flag 512 is set.
    hero.setPos(screenWidth >> 1 << 10, screenHeight >> 1 << 10);
    if ((hero.flags & 512) == 0) {
      hero.render(graphics);
      frame = 83;
    }

    sprites[0].drawGroup(graphics, frame, 0, screenWidth >> 1, screenHeight >> 1, 0);
  }

  /**
   * Same reset as startIntro, but with animation 87 and state 11; it clears endingPending and
   * leaves the music alone.
   */
  private static void startEnding() {
    viewY = 0;
    viewX = 0;
    cameraPosY = 0;
    cameraPosX = 0;
    endingPending = false;
    hero = new Actor(0, sprites[0], 87, 0, 0, 0, 0);
    timerTicks = 70L;
    gameState = 11;
  }

  private static void updateEnding() {
    hero.advanceFrame();
    // Frame 1 at tick 0 occurs once per pass through the animation, so sound 8222 is requested a
    // single time there.
    if (hero.frameIndex == 1 && hero.frameTick == 0) requestPlay(8222, 1);
    if (timerTicks > 0L) {
      --timerTicks;
    }

    // Root menu 0 opens only when the hero's animation has come to rest and the 70-tick timer
    // has reached 0.
    if (hero.isAtRest() && timerTicks == 0L) openRootMenu(0);

  }

  private static void drawEndingScreen(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    sprites[58].drawGroup(graphics, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);
    // Centres the hero in 1/1024 units over the centred sprite 58 on a black screen.
    hero.setPos(screenWidth >> 1 << 10, screenHeight >> 1 << 10);
    hero.render(graphics);
  }

  /**
   * Public entry point that forwards the event unchanged to runRequest.
   */
  public static void triggerEvent(int event) {
    runRequest(event);
  }

  /*
   * The stats-screen rows and lists, their keys, the level-group milestone, and the online request
   * chain that ServerApiClient carries out.
   */

    /**
     * Draws one award as two text blocks, texts option and option + 1, inside equal side margins, with
     * the icon of sprite 45 at the left: frame 0 when active, 4 otherwise. Returns the y of the
     * next row; computeRowHeights measures the same heights into awardRowHeights.
     */
    private static int paintAward(Graphics g, int textId, boolean active, int top) {
        selectBank(0, -1);
        setSpriteFrame(active ? 1 : 0);
        int iconW = sprites[45].getFrameWidth(0, 0);
        int margin = 8 + iconW + sprites[56].getFrameWidth(5, 2);
        int innerW = screenWidth - (margin << 1);
        int rowsHeight = countLinesById(textId, innerW) * fontHeight;
        int textY = top + fontHeight / 2 - fontHeight % 2;
        drawWrappedById(g, textId, margin, top, innerW, rowsHeight, 0, 20);
        selectBank(0, -1);
        setSpriteFrame(0);
        int secondTop = top + rowsHeight;
        int secondH = countLinesById(textId + 1, innerW) * fontHeight;
        drawWrappedById(g, textId + 1, margin, secondTop, innerW, secondH, 0, 20);
        sprites[45].drawGroup(g, active ? 0 : 4, 0, 8 + iconW, textY, 0);
        return secondTop + secondH + 6;
    }

    /**
     * The local high-score list of screen 19: rank, dot and score per row from scoreRows, in a
     * framed panel with a scroll bar when not all rows fit. visibleRows becomes the rows that fit.
     */
    private static void paintLocalScores(Graphics g, int top) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        int startY = top;
        int endY = screenHeight - fontHeight - 6 - sprites[56].getFrameHeight(5, 0);
        selectBank(0, -1);
        setSpriteFrame(0);
        visibleRows = (endY - startY) / fontHeight;
        for (int row = rowOffset; row < rowOffset + visibleRows && row < entryCount; row++) {
            drawText(g, encodeText(scoreRows[row][0]), 24, top, 8);
            drawText(g, encodeText(scoreRows[row][1]), 24, top, 4);
            drawText(g, encodeText(scoreRows[row][2]), 40, top, 4);
            top += fontHeight;
        }
        drawPanel(g, sprites[56].getFrameWidth(5, 2) + 1, screenWidth - 8, startY, endY, false);
        if (entryCount > visibleRows) {
            drawScrollTrack(g, startY, endY, rowOffset, entryCount - visibleRows);
        }
    }

    /**
     * One page of the online scores (scorePages.elementAt(pageIndex)): rank, dot and a name shortened
     * to fit on the first line, the score right-aligned on the second.
     */
    private static void paintOnlineScores(Graphics g, int top) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        int startY = top;
        int rightEdge = 16 + sprites[56].getFrameWidth(6, 0);
        if (entryCount > visibleRows / 2) {
            rightEdge += 8;
        }
        selectBank(0, -1);
        setSpriteFrame(0);
        int y = top + fontHeight;
        if (entryCount == 4) {
            y += fontHeight;
        }
        for (int row = rowOffset; row < rowOffset + visibleRows / 2 && row < entryCount; row++) {
            if (scorePages != null && pageIndex < scorePages.size()) {
                String[][] entry = (String[][]) scorePages.elementAt(pageIndex);
                drawText(g, encodeText(entry[row + 1][0]), 32, y, 8);
                drawText(g, encodeText(entry[row + 1][1]), 32, y, 4);
                int maxWidth = screenWidth - 16 - 2 * sprites[56].getFrameWidth(5, 0);
                int ellipsisWidth = measureText("[...]");
                displayName = entry[row + 1][3];
                boolean shortened = false;
                while (measureText(displayName) + ellipsisWidth > maxWidth) {
                    displayName = displayName.substring(0, displayName.length() - 2);
                    shortened = true;
                }
                if (shortened) {
                    displayName = displayName + "...";
                }
                drawText(g, encodeText(displayName), 48, y, 4);
                y += fontHeight;
                drawText(g, encodeText(entry[row + 1][2]), screenWidth - rightEdge, y, 8);
                y += fontHeight;
            }
        }
        int endY = screenHeight - fontHeight - 6 - sprites[56].getFrameHeight(5, 0);
        drawPanel(g, sprites[56].getFrameWidth(5, 2) + 1, screenWidth - 8, startY + (fontHeight >> 1), endY, false);
        if (entryCount > visibleRows / 2) {
            drawScrollTrack(g, startY + (fontHeight >> 1), endY, rowOffset, entryCount - visibleRows / 2);
        }
    }

    /**
     * The scroll track, caps and thumb of sprite 56 group 6 at the panel's right edge, the thumb
     * at position pos of steps.
     */
    private static void drawScrollTrack(Graphics g, int top, int bottom, int pos, int steps) {
        int x = screenWidth - 8;
        int tileH = sprites[56].getFrameHeight(6, 0);
        int capH = sprites[56].getFrameHeight(6, 2);
        int thumbH = sprites[56].getFrameHeight(6, 3);
        int trackTop = top + capH;
        int trackBottom = bottom - capH;
        // Whole track segments are drawn first, then one more segment ends exactly at
        // trackBottom to cover any remainder.
        for (int t = 0; t < (trackBottom - trackTop) / tileH; t++) {
            sprites[56].drawGroup(g, 6, 0, x, trackTop + t * tileH, 0);
        }
        sprites[56].drawGroup(g, 6, 0, x, trackBottom - tileH, 0);
        sprites[56].drawGroup(g, 6, 1, x, trackTop - capH, 0);
        sprites[56].drawGroup(g, 6, 2, x, trackBottom, 0);
        // The shift binds after the subtractions, so the whole free length is scaled by 1024
        // before dividing. With a free length of 168, steps 4 and pos 2, this gives
        // (172032 / 4 * 2) >> 10 = 84 px below trackTop.
        int thumbY = trackTop + (pos * ((trackBottom - trackTop - thumbH << 10) / steps) >> 10);
        // The last position is pinned to the track end, so rounding cannot leave the thumb
        // short of the bottom.
        if (pos == steps) {
            thumbY = trackBottom - thumbH;
        }
        sprites[56].drawGroup(g, 6, 3, x, thumbY, 0);
    }

    /**
     * Keys of screen 19 (awards and local scores) and of the online score pages (screen 5): left
     * and right switch the list or the page, up and down scroll, fire leaves through the screen's
     * last action.
     */
    private static void updateStatsScreen() {
        arrowLeft.advanceFrame();
        arrowRight.advanceFrame();
        byte[] actions = pageActions[pageStack[pageDepth]];
        if (pageStack[pageDepth] == 19) {
            if (isKeyPressed(32784L, 32772L) || isKeyPressed(65600L, 65792L)) {
                statsTab = (statsTab + 1) % 2;
            } else if (isKeyPressed(8192L, 8192L)) {
                handleMenuAction(actions[actions.length - 1]);
                resetInputState();
            }
            if (statsTab != 1) {
                if (isKeyRepeated(131076L, 131136L) && awardTopRow > 0) {
                    awardTopRow--;
                }
                if (isKeyRepeated(262400L, 262160L) && awardTopRow < awardScrollMax) {
                    awardTopRow++;
                }
            } else {
                if (isKeyRepeated(131076L, 131136L) && rowOffset > 0) {
                    rowOffset--;
                }
                if (isKeyRepeated(262400L, 262160L) && rowOffset + visibleRows < entryCount) {
                    rowOffset++;
                }
            }
            return;
        }
        if (isKeyPressed(32784L, 32772L)) {
            pageIndex = (pageIndex != 0 ? pageIndex : scorePages.size()) - 1;
            resetScorePage();
        }
        if (isKeyPressed(65600L, 65792L)) {
            pageIndex = (pageIndex + 1) % scorePages.size();
            resetScorePage();
        } else if (isKeyPressed(8192L, 8192L)) {
            scorePages = null;
            profileInfo = null;
            handleMenuAction(actions[actions.length - 1]);
            resetInputState();
        }
        if (entryCount <= 0) {
            return;
        }
        if (isKeyRepeated(131076L, 131136L) && rowOffset > 0) {
            rowOffset--;
        }
        if (isKeyRepeated(262400L, 262160L) && rowOffset + visibleRows / 2 < entryCount) {
            rowOffset++;
        }
    }

    /** Sizes awardRowHeights: one height per award row pair of screen 19. */
    private static void initRowHeights() {
        awardRowHeights = new int[18];
    }

    /**
     * Measures each award row pair as paintAward draws it (text 5 + 2k in style 1, 6 + 2k in
     * style 0, plus the 6-pixel gap), then sets awardScrollMax, the first row from which the rest fit
     * below the header, and starts the rows at 0.
     */
    private static void computeRowHeights() {
        int innerW = screenWidth - (8 + sprites[45].getFrameWidth(0, 0) + sprites[56].getFrameWidth(5, 2) << 1);
        selectBank(0, -1);
        for (int k = 0; k < 17; k++) {
            setSpriteFrame(1);
            awardRowHeights[k] = countLinesById(5 + 2 * k, innerW) * fontHeight;
            setSpriteFrame(0);
            awardRowHeights[k] += countLinesById(6 + 2 * k, innerW) * fontHeight + 6;
        }
        int remaining = screenHeight - (32 + fontHeight) - fontHeight - 6 - sprites[56].getFrameHeight(5, 0);
        awardScrollMax = 0;
        for (int i = 16; i >= 0; i--) {
            if (remaining - awardRowHeights[i] < 0) {
                awardScrollMax = i + 1;
                break;
            }
            remaining -= awardRowHeights[i];
        }
        awardTopRow = 0;
    }

    /**
     * Marks the group of the current level as completed when it was finished with the health it
     * was entered with, and returns true on the call that completes all seven groups.
     */
    public static boolean checkCompletion() {
        boolean solved = false;
        int group = findGroupIndex(currentLevel);
        if (startHealth == heroHealth && !awardNoDamage && !noDamageWorlds[group]) {
            noDamageWorlds[group] = true;
            profileNoDamageWorlds[group] = true;
            awardNoDamage = true;
            for (int i = 0; i < 7; i++) {
                if (!noDamageWorlds[i]) {
                    awardNoDamage = false;
                    break;
                }
            }
            profileAwardNoDamage = awardNoDamage;
            if (awardNoDamage) {
                eventQueue[++eventCount] = 33;
                timestamps[14] = System.currentTimeMillis();
                solved = true;
            }
        }
        return solved;
    }

    /**
     * Online menu "log in": reset, sign in, send the profile and the scores. The last chain's
     * snapshot is dropped first: its stats were sent (and cleared) or put back on failure.
     */
    private static void login() {
        resetBackup();
        startRequests(new int[]{0, 1, 7, 6});
    }

    /** The main menu opened while logged in: fetch the profile, send it back and the scores. */
    private static void syncProfile() {
        resetBackup();
        startRequests(new int[]{0, 13, 7, 6});
    }

    private static void register() {
        startRequests(new int[]{0, 3});
    }

    private static void recoverAccount() {
        startRequests(new int[]{0, 4});
    }

    /** Online menu "log out". */
    private static void logout() {
        startRequests(new int[]{0, 2});
    }

    private static void requestOnlineScores() {
        scorePages = null;
        boardTitleId = -1;
        startRequests(new int[]{0, 8});
    }

    /**
     * Runs the request steps on requestThread, whose end updateState waits for. The first chain of
     * a run also greets the server (step 100). The music stops while the chain runs.
     */
    private static void startRequests(int[] steps) {
        clearError();
        if (!ServerApiClient.ready) {
            int[] first = new int[steps.length + 1];
            first[0] = steps[0];
            first[1] = 100;
            System.arraycopy(steps, 1, first, 2, steps.length - 1);
            steps = first;
            ServerApiClient.ready = true;
        }
        requestSteps = steps;
        requestIndex = 0;
        applyTrack(2);
        (requestThread = new Thread() {
            public final void run() {
                triggerEvent(requestIndex);
            }
        }).start();
    }

    /**
     * Sends request step requestSteps[index]; each successful reply comes back through
     * handleResponse, which starts the next one. Past the last step the chain is over.
     */
    private static void runRequest(int index) {
        if (index >= requestSteps.length) {
            ServerApiClient.paused = false;
            return;
        }
        switch (requestSteps[index]) {
            case 0:
                apiClient.resetSession();
                return;
            case 1:
                apiClient.signIn(userName, userPassword, gameId, ServerApiClient.clientType, clientVersion, true);
                return;
            case 2:
                apiClient.signOut(sessionId, gameId);
                return;
            case 3:
                apiClient.register(gameId, userName, userPassword, userEmail, "mobile", "user");
                return;
            case 4:
                apiClient.recoverPassword(gameId, recoveryName, "en");
                return;
            case 5:
                apiClient.sendStamp(sessionId, gameId, Long.toString(System.currentTimeMillis()));
                return;
            case 6:
                apiClient.submitScore(sessionId, gameId, 8, profileKind1Kills, "");
                apiClient.submitScore(sessionId, gameId, 9, kind2Kills, "");
                apiClient.submitScore(sessionId, gameId, 10, killCount, "");
                apiClient.submitScore(sessionId, gameId, 11, profileScore, "");
                return;
            case 7:
                apiClient.saveProfile(sessionId, gameId, buildStats());
                return;
            case 8:
                // boardTitleId, the title text of each board's table, is set before its request.
                int[] boards = {8, 9, 10, 11};
                int[] titles = {41, 42, 40, 39};
                for (int i = 0; i < 4; i++) {
                    boardTitleId = titles[i];
                    if (boardChunkSize != -1) {
                        apiClient.requestBoard(sessionId, gameId, boards[i], boardChunkSize);
                    } else {
                        apiClient.requestBoard(gameId, boards[i], null);
                    }
                }
                return;
            case 12:
                apiClient.requestRelations(sessionId, gameId, "");
                return;
            case 13:
                apiClient.requestProfile(sessionId, gameId);
                return;
            case 100:
                apiClient.hello(gameId);
                return;
        }
    }

    /** The profile as mergeServerStats reads it back: keys and values as text. */
    private static String[][] buildStats() {
        String[] names = {"2", "3", "4", "6", "7", "8", "9", "10", "11", "13", "14", "15", "17"};
        String[] values = {encodeMilestones(), "" + playSeconds, "" + winCount, "" + countdown, "" + arrowCount,
            "" + profileKind1Kills, "" + kind2Kills, "" + killCount, "" + profileScore, "" + ammo, "" + normalWins,
            "" + hardWins, encodeFlags()};
        return new String[][]{names, values};
    }

    /** The reply's profile_info table, read by mergeServerStats. */
    private static void setCache(Hashtable table) {
        profileInfo = table;
    }

    /** The milestone times of profile key 2, comma separated as encodeMilestones writes them. */
    private static void parseTimestamps(String text) {
        String[] parts = split(text, ",");
        for (int i = 0; parts != null && i < parts.length; i++) {
            long stamp;
            try {
                stamp = Long.parseLong(parts[i]);
            } catch (Exception e) {
                stamp = 0L;
            }
            if (stamp != 0L) {
                timestamps[i] = stamp;
            }
        }
    }

    /** At most 17 pieces; null when the separator does not occur. */
    private static String[] split(String s, String separator) {
        String[] parts = new String[17];
        int i = 0;
        int j = 0;
        while (j < s.length()) {
            int end = s.indexOf(separator, j);
            if (end == -1) {
                if (j == 0) {
                    return null;
                }
                end = s.length();
            }
            parts[i++] = s.substring(j, end);
            j = end + 1;
        }
        return parts;
    }
}
