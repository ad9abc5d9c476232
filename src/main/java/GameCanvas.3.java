/*
 * Paints the current screen of a 240 by 320 canvas, keeps a stack of menu scenes, and saves game
 * progress into four numbered records through Platform. drawScene picks what to paint from screen,
 * then lays a one-shot banner over it. enterScene, pushMenu and popMenu move through sceneTable
 * by way of sceneStack, saving and restoring cursor and cursorRow at each depth and changing
 * screen as they go. The save and load routines for records 0 to 3 share little-endian int and
 * long helpers, so each writer's field order must match its reader's exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All game, scene and save state is held in static fields, so every method below reads and writes
 * the same single copy and none of them needs an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long startTime;
    public static long[] timeTable;
    public static long frameStart;
    public static long frameDelta;
    private static long pauseStart;
    private static long resumeTime;
    public static Random random;
    public static short languageId;
    public static GameStatus status;
    public static boolean loggedIn;
    public static String savedName;
    public static String savedPassword;
    public static String savedEmail;
    public static String playerInfo;
    public static boolean autoLogin;
    public static Hashtable resourceTable;
    private static int pendingCount;
    public static boolean vendorBuild;
    /**
     * Selects what drawScene paints; enterScene sets it to 3 for root scene 0 and to 4 for any
     * other root, and values with no case in drawScene paint nothing before the banner.
     */
    public static int screen;
    public static Sprite[] sprites;
    private static Actor loadingActor;
    private static Actor splashActor;
    /**
     * Set elsewhere to request a banner; drawScene paints it on the next frame and clears it, so
     * it shows for one paint only.
     */
    public static boolean bannerVisible;
    public static int languageIndex;
    public static boolean firstLaunch;
    public static int score;
    public static int lives;
    public static int level;
    public static int posX;
    public static int posY;
    public static int speed;
    public static int distance;
    public static int combo;
    public static int profileScore;
    public static int bestScore;
    /**
     * Set by loadStats when the stored best score reaches 20000, 40000 or 80000; loading only ever
     * sets these to true, never back to false.
     */
    public static boolean bronzeRank;
    public static boolean silverRank;
    public static boolean goldRank;
    public static boolean awardLevel2;
    public static boolean awardLevel5;
    public static boolean awardBoss23;
    public static boolean awardLevel11;
    public static boolean awardBoss34;
    public static boolean awardBoss41;
    public static boolean awardFinalBoss;
    public static boolean awardType4Kills;
    public static boolean awardNormalWin;
    public static boolean awardHardWin;
    public static boolean awardNoGameOver;
    public static boolean noGameOver;
    /**
     * Seven entries saved and loaded in index order in record 1, right after the thirteen award
     * flags; profileNoDamageWorlds likewise follows the ten profile award flags.
     */
    public static boolean[] noDamageWorlds;
    public static boolean awardNoDamage;
    /**
     * Derived on load, not stored: true when kind3Kills read from record 1 is at least 200, and
     * awardKind1Kills works the same way for kind1Kills.
     */
    public static boolean awardKind3Kills;
    public static int kind3Kills;
    public static boolean awardKind1Kills;
    public static int kind1Kills;
    public static int playSeconds;
    public static int winCount;
    public static int normalWins;
    public static int hardWins;
    public static int etaCount;
    public static int arrowCount;
    public static int profileKind1Kills;
    public static int kind2Kills;
    public static int killCount;
    public static int muCount;
    public static int nuCount;
    public static boolean profileAwardLevel2;
    public static boolean profileAwardLevel5;
    public static boolean profileAwardBoss23;
    public static boolean profileAwardLevel11;
    public static boolean profileAwardBoss34;
    public static boolean profileAwardBoss41;
    public static boolean profileAwardFinalBoss;
    public static boolean profileAwardType4Kills;
    public static boolean profileAwardNoGameOver;
    public static boolean profileAwardNoDamage;
    public static boolean[] profileNoDamageWorlds;
    public static int profileKind3Kills;
    /**
     * Row of sceneTable for the scene on top of sceneStack; every push, pop and root change
     * reassigns it before countSelectable runs.
     */
    public static int[] currentScene;
    /**
     * Scene ids indexed by depth, with sceneStack[0] the root and sceneDepth the top, so the array
     * needs one more slot than the deepest push.
     */
    public static int[] sceneStack;
    /**
     * cursorStack and cursorRowStack hold cursor and cursorRow for each lower depth; pushMenu
     * writes them before it pushes and popMenu reads them back.
     */
    public static int[] cursorStack;
    /**
     * Ten entries, always written and read as ten little-endian ints in record 0; a zero first
     * entry is taken as an empty table and refilled by resetHighScores.
     */
    public static int[] highScores;
    public static int scrollLines;
    public static int scrollOffset;
    public static int promptTitle;
    public static int cursor;
    public static int sceneDepth;
    public static long sceneTimer;
    public static int cursorRow;
    public static int[] cursorRowStack;
    public static int visibleRows;
    public static boolean soundOn;
    public static boolean subMenuOpen;
    public static short[] defaultCaption;
    public static boolean startupSync;
    /**
     * Per-scene data indexed by scene id; pushMenu edits bit 1024 of the third entry of row 1 in
     * place, so that change lasts for later visits to scene 1.
     */
    public static int[][] sceneTable;
    /**
     * Seventeen longs saved by saveMilestoneTimes into record 3, eight bytes each, 136 bytes in all.
     */
    public static long[] timestamps;
    public static int loadStep;
    public static short[] loadingCaption;
    public static int selectedStage;
    public static int highestLevel;
    public static int difficulty;
    public static int heroLives;
    public static int heroHealth;
    public static int heroScore;
    public static boolean hardMode;
    public static boolean levelSelectPlay;
    public static boolean endingPending;
    public static boolean sceneChanged;

    /**
     * Paints by screen: 0 and 100 fill black, and 100 also draws loadingActor; 1 is white with
     * splashActor; 3, 6 and 9 call drawLoadingBar with different arguments. Unlisted values such
     * as 5 or 8 paint nothing here. Branches 0, 1 and 100 reset the clip to the full 240 by 320
     * area themselves.
     */
    private static void drawScene(Graphics g) {
        switch (screen) {
            case 0:
                g.setClip(0, 0, 240, 320);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 1:
                drawWhiteBackground(g);
                break;
            case 2:
                drawFlashMessage(g);
                break;
            case 3:
                drawLoadingBar(g, 13);
                break;
            case 4:
                paintScreen(g);
                break;
            case 6:
                drawLoadingBar(g, 36);
                break;
            case 7:
                paintField(g);
                // drawHeader runs after paintField so the header lands over the field.
                drawHeader(g, 126, 43);
                break;
            case 9:
                drawLoadingBar(g, 4);
                break;
            case 10:
                drawIntroScreen(g);
                break;
            case 11:
                drawEndingScreen(g);
                break;
            case 100:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                loadingActor.draw(g);
                break;
        }
        // One-shot banner across the top of the screen
        if (bannerVisible) {
            // The banner is drawn after the switch so it sits on top of the scene, and the clip is
            // reset because scene drawing may have narrowed it. The panel is centred by halving
            // the free width: text 100 pixels wide gives panelWidth 102 and x = (240 - 102) >> 1 =
            // 69. The bar is one font line plus 2 pixels tall.
            g.setClip(0, 0, 240, 320);
            Platform.selectFont(0, -1);
            Platform.selectStyle(0);
            short[] panel = getSoundLabel();
            int panelWidth = Platform.textWidth(panel) + 2;
            g.setColor(0x222200);
            int panelHeight = Platform.fontHeight + 2;
            g.fillRect(0, 0, 240, panelHeight);
            g.setColor(0x000000);
            g.drawRect(0, 0, 240, panelHeight);
            Platform.drawText(g, panel, (240 - panelWidth) >> 1, 0, panelWidth, panelHeight, 0, 3);
            // Cleared here so the banner appears on a single frame unless something sets it again.
            bannerVisible = false;
        }
    }

    private static void drawWhiteBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        splashActor.draw(g);
    }

    // Record 0: settings and high score table
    private static void saveProgress() {
        if (levelSelectPlay) {
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        writeInt(buffer, languageIndex);
        buffer.write(hardMode ? 1 : 0);
        buffer.write((byte) selectedStage);
        buffer.write((byte) difficulty);
        writeInt(buffer, heroScore);
        buffer.write((byte) heroHealth);
        buffer.write((byte) heroLives);
        buffer.write((byte) highestLevel);
        // Refills a blank table before writing so a zeroed table is never stored.
        if (highScores[0] == 0) {
            resetHighScores();
        }
        for (int i = 0; i < 10; i++) {
            writeInt(buffer, highScores[i]);
        }
        Platform.saveRecord(0, buffer);
        updateFrameTime();
    }

    /**
     * Reads record 0 back in the exact order saveProgress writes it. With no record or an empty
     * one, only languageIndex and firstLaunch are set and enterScreen(1) is called; the other
     * settings keep their current values.
     */
    private static void restoreProgress() {
        if (levelSelectPlay) {
            return;
        }
        ByteArrayInputStream input = Platform.loadRecord(0);
        if (input == null || input.available() == 0) {
            languageIndex = 0;
            firstLaunch = true;
            enterScreen(1);
        } else {
            languageIndex = readInt(input);
            // Only a stored 1 turns hardMode on; any other byte reads as off.
            hardMode = input.read() == 1;
            selectedStage = input.read();
            difficulty = input.read();
            heroScore = readInt(input);
            heroHealth = input.read();
            heroLives = input.read();
            highestLevel = input.read();
            for (int i = 0; i < 10; i++) {
                highScores[i] = readInt(input);
            }
        }
        // Runs on both paths, so a first launch also starts with the default table.
        if (highScores[0] == 0) {
            resetHighScores();
        }
        updateFrameTime();
    }

    // Record 1: best score, awards and counters
    private static void saveStats() {
        // Writes record 1 as 97 bytes: bestScore (4), thirteen award flags (13), seven
        // noDamageWorlds (7), twelve counters plus profileScore (52), ten profile award flags
        // (10), seven profileNoDamageWorlds (7) and profileKind3Kills (4). noGameOver is written
        // before awardNoGameOver, and loadStats reads them in that same order, so any reordering
        // must change both.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        writeInt(buffer, bestScore);
        buffer.write(awardLevel2 ? 1 : 0);
        buffer.write(awardLevel5 ? 1 : 0);
        buffer.write(awardBoss23 ? 1 : 0);
        buffer.write(awardLevel11 ? 1 : 0);
        buffer.write(awardBoss34 ? 1 : 0);
        buffer.write(awardBoss41 ? 1 : 0);
        buffer.write(awardFinalBoss ? 1 : 0);
        buffer.write(awardType4Kills ? 1 : 0);
        buffer.write(awardNormalWin ? 1 : 0);
        buffer.write(awardHardWin ? 1 : 0);
        buffer.write(noGameOver ? 1 : 0);
        buffer.write(awardNoGameOver ? 1 : 0);
        buffer.write(awardNoDamage ? 1 : 0);
        for (int i = 0; i < 7; i++) {
            buffer.write(noDamageWorlds[i] ? 1 : 0);
        }
        writeInt(buffer, kind3Kills);
        writeInt(buffer, kind1Kills);
        writeInt(buffer, playSeconds);
        writeInt(buffer, winCount);
        writeInt(buffer, normalWins);
        writeInt(buffer, hardWins);
        writeInt(buffer, etaCount);
        writeInt(buffer, arrowCount);
        writeInt(buffer, profileKind1Kills);
        writeInt(buffer, kind2Kills);
        writeInt(buffer, killCount);
        writeInt(buffer, muCount);
        writeInt(buffer, profileScore);
        buffer.write(profileAwardLevel2 ? 1 : 0);
        buffer.write(profileAwardLevel5 ? 1 : 0);
        buffer.write(profileAwardBoss23 ? 1 : 0);
        buffer.write(profileAwardLevel11 ? 1 : 0);
        buffer.write(profileAwardBoss34 ? 1 : 0);
        buffer.write(profileAwardBoss41 ? 1 : 0);
        buffer.write(profileAwardFinalBoss ? 1 : 0);
        buffer.write(profileAwardType4Kills ? 1 : 0);
        buffer.write(profileAwardNoGameOver ? 1 : 0);
        buffer.write(profileAwardNoDamage ? 1 : 0);
        for (int i = 0; i < 7; i++) {
            buffer.write(profileNoDamageWorlds[i] ? 1 : 0);
        }
        writeInt(buffer, profileKind3Kills);
        Platform.saveRecord(1, buffer);
        updateFrameTime();
    }

    /**
     * Reads record 1 in the order saveStats writes it. When the record is missing or empty,
     * every flag and counter is cleared and profileKind3Kills becomes 0. bestScore is set to 0 in
     * that case but is otherwise only ever raised.
     */
    private static void loadStats() {
        ByteArrayInputStream input = Platform.loadRecord(1);
        int storedKind3Kills = 0;
        if (input == null || input.available() == 0) {
            bestScore = 0;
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
            etaCount = 0;
            arrowCount = 0;
            profileKind1Kills = 0;
            kind2Kills = 0;
            killCount = 0;
            muCount = 0;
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
            storedKind3Kills = 0;
        } else {
            int storedBestScore = readInt(input);
            // Keeps the larger of the stored and in-memory best score: stored 30000 against
            // in-memory 25000 gives 30000, while stored 10000 leaves 25000.
            if (storedBestScore > bestScore) {
                bestScore = storedBestScore;
            }
            // Thresholds are checked one by one, so 45000 sets bronzeRank and silverRank but not
            // goldRank.
            if (bestScore >= 20000) {
                bronzeRank = true;
            }
            if (bestScore >= 40000) {
                silverRank = true;
            }
            if (bestScore >= 80000) {
                goldRank = true;
            }
            awardLevel2 = input.read() == 1;
            awardLevel5 = input.read() == 1;
            awardBoss23 = input.read() == 1;
            awardLevel11 = input.read() == 1;
            awardBoss34 = input.read() == 1;
            awardBoss41 = input.read() == 1;
            awardFinalBoss = input.read() == 1;
            awardType4Kills = input.read() == 1;
            awardNormalWin = input.read() == 1;
            awardHardWin = input.read() == 1;
            noGameOver = input.read() == 1;
            awardNoGameOver = input.read() == 1;
            awardNoDamage = input.read() == 1;
            for (int i = 0; i < 7; i++) {
                noDamageWorlds[i] = input.read() == 1;
            }
            kind3Kills = readInt(input);
            awardKind3Kills = kind3Kills >= 200;
            kind1Kills = readInt(input);
            awardKind1Kills = kind1Kills >= 200;
            playSeconds = readInt(input);
            winCount = readInt(input);
            normalWins = readInt(input);
            hardWins = readInt(input);
            etaCount = readInt(input);
            arrowCount = readInt(input);
            profileKind1Kills = readInt(input);
            kind2Kills = readInt(input);
            killCount = readInt(input);
            muCount = readInt(input);
            profileScore = readInt(input);
            profileAwardLevel2 = input.read() == 1;
            profileAwardLevel5 = input.read() == 1;
            profileAwardBoss23 = input.read() == 1;
            profileAwardLevel11 = input.read() == 1;
            profileAwardBoss34 = input.read() == 1;
            profileAwardBoss41 = input.read() == 1;
            profileAwardFinalBoss = input.read() == 1;
            profileAwardType4Kills = input.read() == 1;
            profileAwardNoGameOver = input.read() == 1;
            profileAwardNoDamage = input.read() == 1;
            for (int i = 0; i < 7; i++) {
                profileNoDamageWorlds[i] = input.read() == 1;
            }
            // The trailing int goes into skipCount and is copied to profileKind3Kills below, so
            // both branches end by assigning profileKind3Kills.
            storedKind3Kills = readInt(input);
        }
        profileKind3Kills = storedKind3Kills;
        updateFrameTime();
    }

    // Record 2: player strings and auto-login flag
    private static void saveProfile() {
        // Record 2 holds savedName and savedPassword, each as a one-byte length then one byte per
        // char; then savedEmail, as a four-byte length then its bytes; then one autoLogin byte. A
        // null string is stored as length 0 (one zero byte or a zero int), which the readers turn
        // back into null.
        // Each char keeps only its low 8 bits, so only chars up to 0xFF round-trip.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        if (savedName != null) {
            buffer.write((byte) savedName.length());
            for (int i = 0; i < savedName.length(); i++) {
                buffer.write((byte) (savedName.charAt(i) & 0xff));
            }
        } else {
            buffer.write(0);
        }
        if (savedPassword != null) {
            buffer.write((byte) savedPassword.length());
            for (int i = 0; i < savedPassword.length(); i++) {
                buffer.write((byte) (savedPassword.charAt(i) & 0xff));
            }
        } else {
            buffer.write(0);
        }
        if (savedEmail != null) {
            writeInt(buffer, savedEmail.length());
            for (int i = 0; i < savedEmail.length(); i++) {
                buffer.write((byte) (savedEmail.charAt(i) & 0xff));
            }
        } else {
            writeInt(buffer, 0);
        }
        buffer.write(autoLogin ? 1 : 0);
        Platform.saveRecord(2, buffer);
        updateFrameTime();
    }

    /**
     * Reads the fields in the order saveProfile writes them; when the record is missing or empty,
     * the static strings and autoLogin keep their current values.
     */
    private static void loadProfile() {
        ByteArrayInputStream input = Platform.loadRecord(2);
        if (input != null && input.available() != 0) {
            savedName = readByteString(input);
            savedPassword = readSecondString(input);
            savedEmail = readIntString(input);
            // Any non-zero byte turns autoLogin on.
            autoLogin = input.read() != 0;
        }
        try {
            input.close();
        } catch (Exception ignored) {
        }
        updateFrameTime();
    }

    // String prefixed by a one-byte length
    private static String readByteString(ByteArrayInputStream input) {
        // Reads a length of 0 to 255 from one byte, then that many bytes; an exhausted stream or a
        // zero length gives null rather than an empty string.
        byte[] buffer = null;
        int length = 0;
        if (input == null || input.available() == 0) {
            return null;
        }
        length = input.read();
        if (length == 0) {
            return null;
        }
        buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = (byte) input.read();
        }
        return new String(buffer);
    }

    /**
     * Same one-byte-length format as readByteString, used here for savedPassword.
     */
    private static String readSecondString(ByteArrayInputStream input) {
        return readByteString(input);
    }

    // String prefixed by a four-byte length
    private static String readIntString(ByteArrayInputStream input) {
        // Like readByteString, but the length is a four-byte little-endian int, matching how
        // saveProfile writes savedEmail.
        byte[] buffer = null;
        int length = 0;
        if (input == null || input.available() == 0) {
            return null;
        }
        length = readInt(input);
        if (length == 0) {
            return null;
        }
        buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = (byte) input.read();
        }
        return new String(buffer);
    }

    // Record 3: milestone times
    private static void saveMilestoneTimes() {
        // Record 3 holds all seventeen entries of timestamps as little-endian longs in index order.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        for (int i = 0; i < 17; i++) {
            writeLong(buffer, timestamps[i]);
        }
        Platform.saveRecord(3, buffer);
        updateFrameTime();
    }

    /**
     * Default table descending by 1000: index 0 gets 10000 and index 9 gets 1000.
     */
    private static void resetHighScores() {
        for (int i = 0; i < 10; i++) {
            highScores[i] = (10 - i) * 1000;
        }
    }

    // Little-endian int
    private static void writeInt(ByteArrayOutputStream output, int value) {
        // Stores the lowest byte first, so 0x12345678 is written as 78 56 34 12; readInt reverses
        // this.
        output.write((byte) (value & 0xff));
        output.write((byte) ((value >> 8) & 0xff));
        output.write((byte) ((value >> 16) & 0xff));
        output.write((byte) ((value >> 24) & 0xff));
    }

    private static int readInt(ByteArrayInputStream input) {
        int b1 = input.read();
        int b2 = input.read();
        int b3 = input.read();
        int b4 = input.read();
        // Each byte is masked to 0 to 255 before shifting so it cannot sign-extend into higher
        // bits; bytes 78 56 34 12 rebuild 0x12345678.
        return (b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24);
    }

    // Little-endian long
    private static void writeLong(ByteArrayOutputStream output, long value) {
        // Same low-byte-first layout as writeInt, spread over eight bytes, so the top byte goes
        // out last.
        output.write((byte) (value & 0xff));
        output.write((byte) ((value >> 8) & 0xff));
        output.write((byte) ((value >> 16) & 0xff));
        output.write((byte) ((value >> 24) & 0xff));
        output.write((byte) ((value >> 32) & 0xff));
        output.write((byte) ((value >> 40) & 0xff));
        output.write((byte) ((value >> 48) & 0xff));
        output.write((byte) ((value >> 56) & 0xff));
    }

    /**
     * Puts cursor and cursorRow on row 1 and the scroll at the origin; callers then override
     * the cursor for particular scenes.
     */
    private static void resetMenuCursor() {
        cursor = 1;
        cursorRow = 1;
        scrollOffset = 0;
        scrollLines = 0;
    }

    // Starts a new scene stack with the given scene at its root
    private static void enterScene(int sceneId) {
        // Replaces the whole stack with a single root scene. Entering any non-zero scene turns
        // visibleRows 7 into 5. computeVisibleLimits runs only when the screen in force on entry
        // is above 3, because screen is updated at the end of this method.
        if ((sceneId != 0) && (visibleRows == 7)) {
            visibleRows = 5;
        }
        sceneDepth = 0;
        sceneChanged = true;
        resetMenuCursor();
        sceneStack[sceneDepth] = sceneId;
        currentScene = sceneTable[sceneId];
        countSelectable();
        if (screen > 3) {
            computeVisibleLimits();
        }
        if (sceneId == 0) {
            // For root scene 0 with loggedIn set and endingPending clear, scene 31 is pushed over
            // it at once and startupSync is set.
            if (loggedIn && !endingPending) {
                startupSync = true;
                pushMenu(31);
            }
            loadStep = 0;
            screen = 3;
            loadingCaption = defaultCaption;
            return;
        }
        if (sceneId == 9) {
            // Scene 9 also resets Platform and sets sceneTimer to -1.
            Platform.reset();
            sceneTimer = -1L;
        }
        screen = 4;
    }

    // Pushes a scene on top of the current one
    private static void pushMenu(int levelId) {
        // Saves the current cursor and cursorRow at the present depth before going one deeper, so
        // popMenu can restore them.
        cursorStack[sceneDepth] = cursor;
        cursorRowStack[sceneDepth] = cursorRow;
        sceneDepth++;
        sceneStack[sceneDepth] = levelId;
        currentScene = sceneTable[levelId];
        resetMenuCursor();
        // Bit 1024 of sceneTable[1][2] is set when scene 1 is pushed on a stack rooted at scene
        // 15. It is cleared on any push from another root when Platform.entries holds more than
        // one item; -1025 is every bit except 1024.
        if (sceneStack[0] == 15) {
            if (levelId == 1) {
                sceneTable[1][2] |= 1024;
            }
        } else if (Platform.entries.length > 1) {
            sceneTable[1][2] &= -1025;
        }
        countSelectable();
        if (screen > 3) {
            computeVisibleLimits();
        }
        // Starting rows for some scenes override resetMenuCursor: scene 4 starts on row 3, and
        // scenes 3, 6 and 16 on row 2.
        if (sceneStack[sceneDepth] == 4) {
            cursor = 3;
            cursorRow = 3;
        } else if ((sceneStack[sceneDepth] == 3) || (sceneStack[sceneDepth] == 6) || (sceneStack[sceneDepth] == 16)) {
            cursor = 2;
            cursorRow = 2;
        }
        // Scenes 30, 35, 28 and 34 each set promptTitle, then pass a second text id to
        // showOptionPrompt.
        if (levelId == 30) {
            promptTitle = 177;
            showOptionPrompt(178);
        } else if (levelId == 35) {
            promptTitle = 258;
            showOptionPrompt(259);
        } else if (levelId == 28) {
            promptTitle = 172;
            showOptionPrompt(173);
        } else if (levelId == 34) {
            promptTitle = 165;
            showOptionPrompt(262);
        }
        if (levelId == 21) {
            Platform.prepareText(32, loggedIn ? 185 : 184);
        }
        // Scene 18 opens on the row after languageIndex, so languageIndex 2 gives cursor 3; after
        // a first launch sets languageIndex to 0 it gives row 1.
        if (levelId == 18 && languageIndex > -1) {
            cursor = languageIndex + 1;
            cursorRow = languageIndex + 1;
        }
    }

    // Returns 1 if a scene was popped, 0 when already at the root
    private static int popMenu() {
        // At the root nothing changes. Otherwise the scroll is reset to the origin, and cursor and
        // cursorRow come back from the slots pushMenu filled at the lower depth. Unlike the push
        // path, computeVisibleLimits always runs here.
        if (sceneDepth == 0) {
            return 0;
        }
        sceneDepth--;
        scrollOffset = 0;
        scrollLines = 0;
        cursor = cursorStack[sceneDepth];
        currentScene = sceneTable[sceneStack[sceneDepth]];
        cursorRow = cursorRowStack[sceneDepth];
        countSelectable();
        computeVisibleLimits();
        // Returning to a root of scene 0 clears subMenuOpen.
        if (sceneStack[sceneDepth] == 0) {
            subMenuOpen = false;
        }
        return 1;
    }

    /**
     * Clears to black; when scene 31 is on top, nothing else is drawn. Otherwise sprite 55 is
     * drawn centred at (120, 160). Then, only if sprite 59 exists, a top part chosen by
     * vendorBuild and a bottom part chosen by dim are drawn.
     */
    private static void drawMenuBackground(Graphics g, int flags, boolean dim) {
        Platform.selectFont(0, -1);
        Platform.selectStyle(0);
        if (sceneStack[sceneDepth] == 31) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // Non-zero flags switch sprite 55 to its second frame only if it has more than one; frame
        // is set back to 0 right after, so later draws start from frame 0.
        if (sprites[55].info.frameCount > 1 && flags != 0) {
            sprites[55].frame = 1;
        }
        sprites[55].draw(g, 1, 0, 120, 160, 0);
        sprites[55].frame = 0;
        if (sprites[59] != null) {
            if (vendorBuild) {
                sprites[59].draw(g, 2, 0, 120, 0, 0);
            } else {
                sprites[59].draw(g, 1, 0, 120, 0, 0);
            }
            if (dim) {
                sprites[59].draw(g, 0, 0, 120, 320, 0);
            } else {
                // Without dim, sprite 56 sits one font line plus 2 pixels above the bottom:
                // fontHeight 14 puts it at y = 320 - 16 = 304.
                int barHeight = Platform.fontHeight + 2;
                sprites[56].draw(g, 11, 0, 0, 320 - barHeight, 0);
            }
        }
    }

    /**
     * Only command 1 is handled; value is not read, and any other command does nothing.
     */
    private static void changeOption(int command, int value) {
        switch (command) {
            case 1:
                // Sound toggle
                if (soundOn) {
                    // Turning sound off returns at once, so the applyTrack call below runs only
                    // when sound is switched on.
                    soundOn = false;
                    Platform.setSound(soundOn, false);
                    return;
                }
                soundOn = true;
                Platform.setSound(soundOn, false);
                // soundOn is always true at this point, so with scene 0 at the root
                // applyTrack receives 1.
                if (sceneStack[0] == 0) {
                    applyTrack(soundOn ? 1 : 2);
                }
                break;
        }
    }
}
