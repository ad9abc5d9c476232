/*
 * Holds the game's state in static fields and paints the current screen according to gameState. It
 * runs a stack of menu pages and saves progress, options, a profile and score timestamps as byte
 * records. Each save method writes fields into a ByteArrayOutputStream in a fixed order, with ints
 * and longs little-endian, and passes the stream to writeRecord under slot 0 to 3. Each load
 * method reads the same order back from readRecord, so a save method and its load method must
 * always change together. Navigation goes through enterStage, which resets the page stack,
 * pushState, which goes one level deeper, and popState, which goes back, with per-depth arrays
 * keeping each page's cursor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas implements Runnable, PlayerListener {
    public static final int[] sectionBounds = {0, 44};
    /**
     * Values only ever increase; they are not read anywhere in this class.
     */
    public static final int[] LEVEL_STARTS = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static String levelName;
    public static int[] frameOffsets;
    public static int[] entrySizes;
    public static InputStream levelEntries;
    private static char[] orientationDigits;
    public static int fontHeight;
    public static int frameCount;
    private static byte[] compositeLegacy;
    public static short[][] animationTable;
    public static byte currentPack;
    public static int[] activeIndices;
    private static int[] arcTable;
    private static int[] channelPriorities;
    public static Thread gameThread;
    public static int activeRound;
    public static int scrollX;
    public static int counterQ;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Assigned nowhere in this class.
     */
    private static ServerApiClient parser;
    /**
     * When set, entering stage 0 pushes page 31 straight away (unless bonusEnabled2 is set), and
     * page 21 picks composite 174 instead of 173.
     */
    private static boolean isOptionsOpen;
    private static String entryName;
    private static String entryAlias;
    /**
     * Third string of record 2. It is stored with a four-byte length instead of the one-byte
     * length the other two strings use.
     */
    private static String cachedEmail;
    public static boolean hasSavedEntry;
    public static Splatterhouse midlet;
    public static boolean hardMode;
    /**
     * Selects the painter in paintScene: 0 black, 1 title, 2 notice, 3/6/9 progress bars, 4 menu
     * screen, 7 scene with soft keys, 10 intro, 11 results, 100 player sprite. Any other value
     * draws nothing under the overlay.
     */
    public static int gameState;
    public static SpriteData[] sprites;
    private static Actor playerSprite;
    private static Actor bonusBox;
    public static Actor currentScreen;
    public static int nextState;
    public static int cursorRow;
    public static int cameraY;
    /**
     * Saved in record 0. Any value above -1 also sets the starting cursor of page 18 to bossHp +
     * 1.
     */
    public static int bossHp;
    public static boolean gameOver;
    public static int bonusScore;
    /**
     * Persistent running total from record 1. Loading only ever raises it, and the thresholds
     * 20000/40000/80000 unlock isBossDead, isStageClear and isPlayerDead.
     */
    public static int cursorPos;
    public static boolean isBossDead;
    public static boolean isStageClear;
    public static boolean isPlayerDead;
    public static boolean firstPlantShown;
    public static boolean hasAxe;
    public static boolean hasChainsaw;
    public static boolean hasShotgun;
    public static boolean hasPistol;
    public static boolean hasBat;
    public static boolean hasCrowbar;
    public static boolean hasTorch;
    public static boolean hasRope;
    public static boolean hasKey;
    public static boolean hasLantern;
    public static boolean hasMap;
    /**
     * Only the first seven entries are saved and loaded.
     */
    public static boolean[] activeUpgradeFlags;
    public static boolean allDone;
    public static boolean isSkipDone;
    public static int dialogIndex;
    public static boolean extraLevelHigh;
    public static int ammoCount;
    public static int coins;
    public static int bonusCount2;
    public static int keys;
    public static int chestCount;
    public static int ammo;
    public static int arrowCount;
    public static int ammoCount2;
    public static int medkitCount;
    public static int coinCount;
    public static int countdown;
    public static boolean hintPending1;
    public static boolean hintPending2;
    public static boolean isDoorOpen;
    public static boolean hintPending3;
    public static boolean isStunned;
    public static boolean isBurning;
    public static boolean isDashing;
    public static boolean isFalling;
    public static boolean isSwimming;
    public static boolean completeFlag;
    /**
     * Only the first seven entries are saved and loaded, in the same way as activeUpgradeFlags.
     */
    public static boolean[] completedMarks;
    public static int lastRoomIndex;
    public static int[] currentFrames;
    /**
     * Page id at each stack depth, so levelFlags2[currentLevel2] is the page being shown and index
     * 0 is the root that enterStage sets.
     */
    public static int[] levelFlags2;
    /**
     * Value of activeSlot saved per depth by pushState and restored by popState.
     */
    public static int[] programArgs;
    /**
     * Ten ints saved in record 0. A zero first entry marks them as unset, and resetScores then
     * fills in 10000 down to 1000.
     */
    public static int[] choiceWeights;
    public static int entryCount;
    public static int rowOffset;
    public static int currentCode;
    public static int activeSlot;
    /**
     * Current depth of the page stack, used as the index into levelFlags2, programArgs and
     * returnPages.
     */
    public static int currentLevel2;
    public static long stageTime;
    public static int levelTimer;
    /**
     * Value of levelTimer saved per depth, alongside programArgs.
     */
    public static int[] returnPages;
    public static int animationStep;
    public static boolean bonusEnabled;
    public static boolean hasWeaponB;
    public static int columnCount;
    public static boolean isTimerOn;
    public static short[] defaultScript;
    public static boolean isMoving;
    /**
     * Row per page id. currentFrames always points at the row of the page on top of the stack, so
     * changing a row through either name is seen through both.
     */
    public static int[][] mapCodes;
    /**
     * Seventeen values that saveScores writes as eight-byte longs into record 3.
     */
    public static long[] timestamps;
    public static int frameIndex;
    public static short[] activeScript;
    public static int currentLevel3;
    public static int animSpeed;
    public static int cheatCode;
    public static int bonusLevel;
    public static int bombCount;
    public static int bonusStep;
    /**
     * Any positive value makes paintScene draw the text banner over whatever screen is showing.
     */
    public static int gravity;
    public static boolean hasHighScore;
    /**
     * When true, saveProgress and loadProgress return at once, so record 0 is neither read nor
     * written.
     */
    public static boolean easyMode;
    public static boolean bonusEnabled2;
    public static int alpha;
    public static boolean clearScreenPending;
    public static int bonusScore2;

    /**
     * Paints the screen chosen by gameState first, then, if gravity is positive, draws a banner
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
                drawNoticeOverlay(graphics);
                break;
            case 3:
                drawProgressBar(graphics, 13);
                break;
            case 4:
                paintScreen(graphics);
                break;
            case 6:
                drawProgressBar(graphics, 36);
                break;
            case 7:
                renderScene(graphics);
                drawSoftKeys(graphics, 122, 43);
                break;
            case 9:
                drawProgressBar(graphics, 4);
                break;
            case 10:
                drawIntroScreen(graphics);
                break;
            case 11:
                drawResultScreen(graphics);
                break;
            case 100:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                playerSprite.render(graphics);
                break;
        }

        if (gravity > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setBankFrame(0, -1);
            setSpriteFrame(0);
            // The sequence is fetched after bank and sprite frame 0 have been selected, the same
            // order paintMap uses before drawing.
            short[] seq = loadPlayerFrames();
            int width = measureSequence(seq) + 6;
            graphics.setColor(2236928);
            int height = fontHeight + 6;
            // By default the banner is one text line plus 6 pixels. On short screens in state 4
            // with entries showing, it grows to fit currentCode wrapped 32 pixels narrower than
            // the screen; code 43 keeps the single-line height.
            if (gameState == 4 && screenHeight < 200 && entryCount > 0 && currentCode != 43) {
                height = computeBottomMargin() + countFrameLines(currentCode, screenWidth - 32) * fontHeight;
            }
            graphics.fillRect(0, 0, screenWidth, height);
            graphics.setColor(0);
            graphics.drawRect(0, 0, screenWidth, height);
            alpha = 255;
            // Centres the text block: with screenWidth 240 and width 106 the left edge is (240 -
            // 106) >> 1 = 67.
            drawWrapped(graphics, seq, (screenWidth - width) >> 1, 0, width, height, 0, 3);
        }
    }

    private static void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        bonusBox.render(graphics);
    }

    /**
     * Writes record 0 in this order: bossHp as four bytes, then hasHighScore, currentLevel3,
     * cheatCode, bonusStep as four bytes, bombCount, bonusLevel, animSpeed, and then the ten
     * choiceWeights. Byte fields keep only their low eight bits, so currentLevel3 = 300 is stored
     * as 44.
     */
    private static void saveProgress() {
        if (easyMode) return;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        writeInt(stream, bossHp);
        stream.write(hasHighScore ? 1 : 0);
        stream.write((byte) currentLevel3);
        stream.write((byte) cheatCode);
        writeInt(stream, bonusStep);
        stream.write((byte) bombCount);
        stream.write((byte) bonusLevel);
        stream.write((byte) animSpeed);

        // Fills in the default table before writing, so a record is never saved with a zero first
        // entry.
        if (choiceWeights[0] == 0) {
            resetScores();
        }

        for (int i = 0; i < 10; i++) {
            writeInt(stream, choiceWeights[i]);
        }

        writeRecord(0, stream);
        updateFrameTime();
    }

    /**
     * Reads back the layout saveProgress writes. Single bytes come back unsigned from 0 to 255, so
     * a byte field that was negative before saving returns positive.
     */
    private static void loadProgress() {
        if (easyMode) return;
        ByteArrayInputStream stream = readRecord(0);
        // With no record, this is treated as a first run: bossHp becomes 0, gameOver is set and
        // level 1 starts, and choiceWeights is then given its defaults below.
        if (stream == null || stream.available() == 0) {
            bossHp = 0;
            gameOver = true;
            startLevel(1);
        } else {
            bossHp = readInt(stream);
            hasHighScore = (stream.read() == 1);
            currentLevel3 = stream.read();
            cheatCode = stream.read();
            bonusStep = readInt(stream);
            bombCount = stream.read();
            bonusLevel = stream.read();
            animSpeed = stream.read();

            for (int i = 0; i < 10; i++) {
                choiceWeights[i] = readInt(stream);
            }
        }

        if (choiceWeights[0] == 0) {
            resetScores();
        }

        updateFrameTime();
    }

    /**
     * Writes record 1: cursorPos, thirteen item flags (hasMap before hasLantern), seven upgrade
     * flags, thirteen four-byte counters, ten status flags, seven completion marks and
     * lastRoomIndex. loadOptions must read exactly this sequence.
     */
    private static void saveOptions() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        writeInt(stream, cursorPos);
        stream.write(firstPlantShown ? 1 : 0);
        stream.write(hasAxe ? 1 : 0);
        stream.write(hasChainsaw ? 1 : 0);
        stream.write(hasShotgun ? 1 : 0);
        stream.write(hasPistol ? 1 : 0);
        stream.write(hasBat ? 1 : 0);
        stream.write(hasCrowbar ? 1 : 0);
        stream.write(hasTorch ? 1 : 0);
        stream.write(hasRope ? 1 : 0);
        stream.write(hasKey ? 1 : 0);
        stream.write(hasMap ? 1 : 0);
        stream.write(hasLantern ? 1 : 0);
        stream.write(allDone ? 1 : 0);

        for (int i = 0; i < 7; i++) {
            stream.write(activeUpgradeFlags[i] ? 1 : 0);
        }

        writeInt(stream, dialogIndex);
        writeInt(stream, ammoCount);
        writeInt(stream, coins);
        writeInt(stream, bonusCount2);
        writeInt(stream, keys);
        writeInt(stream, chestCount);
        writeInt(stream, ammo);
        writeInt(stream, arrowCount);
        writeInt(stream, ammoCount2);
        writeInt(stream, medkitCount);
        writeInt(stream, coinCount);
        writeInt(stream, countdown);
        writeInt(stream, bonusScore);
        stream.write(hintPending1 ? 1 : 0);
        stream.write(hintPending2 ? 1 : 0);
        stream.write(isDoorOpen ? 1 : 0);
        stream.write(hintPending3 ? 1 : 0);
        stream.write(isStunned ? 1 : 0);
        stream.write(isBurning ? 1 : 0);
        stream.write(isDashing ? 1 : 0);
        stream.write(isFalling ? 1 : 0);
        stream.write(isSwimming ? 1 : 0);
        stream.write(completeFlag ? 1 : 0);

        for (int i = 0; i < 7; i++) {
            stream.write(completedMarks[i] ? 1 : 0);
        }

        writeInt(stream, lastRoomIndex);
        writeRecord(1, stream);
        updateFrameTime();
    }

    /**
     * Restores record 1, or clears every option field when the record is missing or empty.
     * isSkipDone and extraLevelHigh are not stored; they are worked out from dialogIndex and
     * ammoCount.
     */
    private static void loadOptions() {
        ByteArrayInputStream stream = readRecord(1);
        if (stream == null || stream.available() == 0) {
            cursorPos = 0;
            firstPlantShown = false;
            hasAxe = false;
            hasChainsaw = false;
            hasShotgun = false;
            hasPistol = false;
            hasBat = false;
            hasCrowbar = false;
            hasTorch = false;
            hasRope = false;
            hasKey = false;
            hasMap = false;
            hasLantern = false;
            allDone = false;

            // The clearing branch leaves isBossDead, isStageClear and isPlayerDead as they were,
            // because only the loading branch touches them.
            for (int i = 0; i < 7; i++) {
                activeUpgradeFlags[i] = false;
            }

            isSkipDone = false;
            dialogIndex = 0;
            ammoCount = 0;
            extraLevelHigh = false;
            coins = 0;
            bonusCount2 = 0;
            keys = 0;
            chestCount = 0;
            ammo = 0;
            arrowCount = 0;
            ammoCount2 = 0;
            medkitCount = 0;
            coinCount = 0;
            countdown = 0;
            bonusScore = 0;
            hintPending1 = false;
            hintPending2 = false;
            isDoorOpen = false;
            hintPending3 = false;
            isStunned = false;
            isBurning = false;
            isDashing = false;
            isFalling = false;
            isSwimming = false;
            completeFlag = false;

            for (int i = 0; i < 7; i++) {
                completedMarks[i] = false;
            }

            lastRoomIndex = 0;
        } else {
            // Keeps whichever total is larger, so a smaller saved value never lowers cursorPos in
            // memory.
            int savedTotal = readInt(stream);
            if (savedTotal > cursorPos) {
                cursorPos = savedTotal;
            }

            // The thresholds only ever set flags and never clear them. A total of 45000 sets
            // isBossDead and isStageClear and leaves isPlayerDead as it was.
            if (cursorPos >= 20000) {
                isBossDead = true;
            }

            if (cursorPos >= 40000) {
                isStageClear = true;
            }

            if (cursorPos >= 80000) {
                isPlayerDead = true;
            }

            firstPlantShown = (stream.read() == 1);
            hasAxe = (stream.read() == 1);
            hasChainsaw = (stream.read() == 1);
            hasShotgun = (stream.read() == 1);
            hasPistol = (stream.read() == 1);
            hasBat = (stream.read() == 1);
            hasCrowbar = (stream.read() == 1);
            hasTorch = (stream.read() == 1);
            hasRope = (stream.read() == 1);
            hasKey = (stream.read() == 1);
            hasMap = (stream.read() == 1);
            hasLantern = (stream.read() == 1);
            allDone = (stream.read() == 1);

            for (int i = 0; i < 7; i++) {
                activeUpgradeFlags[i] = (stream.read() == 1);
            }

            dialogIndex = readInt(stream);
            // For example, a saved dialogIndex of 250 sets isSkipDone, and 199 clears it.
            isSkipDone = dialogIndex >= 200;
            ammoCount = readInt(stream);
            extraLevelHigh = ammoCount >= 200;
            coins = readInt(stream);
            bonusCount2 = readInt(stream);
            keys = readInt(stream);
            chestCount = readInt(stream);
            ammo = readInt(stream);
            arrowCount = readInt(stream);
            ammoCount2 = readInt(stream);
            medkitCount = readInt(stream);
            coinCount = readInt(stream);
            countdown = readInt(stream);
            bonusScore = readInt(stream);
            hintPending1 = (stream.read() == 1);
            hintPending2 = (stream.read() == 1);
            isDoorOpen = (stream.read() == 1);
            hintPending3 = (stream.read() == 1);
            isStunned = (stream.read() == 1);
            isBurning = (stream.read() == 1);
            isDashing = (stream.read() == 1);
            isFalling = (stream.read() == 1);
            isSwimming = (stream.read() == 1);
            completeFlag = (stream.read() == 1);

            for (int i = 0; i < 7; i++) {
                completedMarks[i] = (stream.read() == 1);
            }

            lastRoomIndex = readInt(stream);
        }

        updateFrameTime();
    }

    /**
     * Writes record 2: name and alias, each as a length byte followed by the low byte of every
     * char, then the cached string with a four-byte length, then hasSavedEntry. A null string is
     * stored as a zero length.
     */
    private static void saveProfile() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);

        if (entryName != null) {
            // Lengths from 128 to 255 wrap to negative bytes but come back correctly, because
            // read() returns them unsigned: 200 is written as -56 and read back as 200.
            stream.write((byte) entryName.length());
            for (int i = 0; i < entryName.length(); i++) {
                stream.write((byte) (entryName.charAt(i) & 0xFF));
            }
        } else {
            stream.write(0);
        }

        if (entryAlias != null) {
            stream.write((byte) entryAlias.length());
            for (int i = 0; i < entryAlias.length(); i++) {
                stream.write((byte) (entryAlias.charAt(i) & 0xFF));
            }
        } else {
            stream.write(0);
        }

        if (cachedEmail != null) {
            writeInt(stream, (byte) cachedEmail.length());
            for (int i = 0; i < cachedEmail.length(); i++) {
                stream.write((byte) (cachedEmail.charAt(i) & 0xFF));
            }
        } else {
            writeInt(stream, 0);
        }

        stream.write(hasSavedEntry ? 1 : 0);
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
            entryName = readString(stream);
            entryAlias = readSecondString(stream);
            cachedEmail = readLengthPrefixedString(stream);
            hasSavedEntry = stream.read() != 0;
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
     * cachedEmail field in saveProfile.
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

    private static void saveScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);

        for (int i = 0; i < 17; i++) {
            writeLong(stream, timestamps[i]);
        }

        writeRecord(3, stream);
        updateFrameTime();
    }

    /**
     * Sets the ten weights in descending order: index 0 becomes 10000, index 1 becomes 9000, down
     * to index 9 at 1000.
     */
    private static void resetScores() {
        for (int i = 0; i < 10; i++) {
            choiceWeights[i] = (10 - i) * 1000;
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
     * Eight bytes, low byte first. saveScores uses this, so record 3 holds 17 × 8 = 136 bytes.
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
    private static void resetAnimState() {
        activeSlot = 1;
        levelTimer = 1;
        rowOffset = 0;
        entryCount = 0;
    }

    /**
     * Makes stage the only page on the stack. Stage 0 leads to gameState 3; every other stage
     * leads to 4, and stage 9 also calls releaseAll and sets stageTime to -1.
     */
    private static void enterStage(int stage) {
        if (stage != 0 && animationStep == 7) {
            animationStep = 5;
        }

        currentLevel2 = 0;
        clearScreenPending = true;
        resetAnimState();
        levelFlags2[currentLevel2] = stage;
        currentFrames = mapCodes[stage];
        countSelectable();

        // This tests gameState from before this call, so leaving the progress-bar states (3 and
        // below) skips the limit calculation here.
        if (gameState > 3) {
            computeVisibleLimits();
        }

        if (stage == 0) {
            // When the options flag is set, the root page 0 immediately gets page 31 pushed on top
            // of it, and isMoving is raised.
            if (isOptionsOpen && !bonusEnabled2) {
                isMoving = true;
                pushState(31);
            }

            frameIndex = 0;
            gameState = 3;
            activeScript = defaultScript;
        } else {
            if (stage == 9) {
                releaseAll();
                stageTime = -1L;
            }

            gameState = 4;
        }
    }

    /**
     * Saves the current cursor at this depth, moves one level deeper and shows the page stage. It
     * then sets the page's default cursor and any message it needs.
     */
    private static void pushState(int stage) {
        programArgs[currentLevel2] = activeSlot;
        returnPages[currentLevel2] = levelTimer;
        currentLevel2++;
        levelFlags2[currentLevel2] = stage;
        currentFrames = mapCodes[stage];
        resetAnimState();

        // Bit 1024 of word 2 in page 1's row is set when page 1 is pushed from root page 15, and
        // cleared when the root is some other page and activeIndices has more than one entry.
        // -1025 is the mask with only that bit clear.
        if (levelFlags2[0] == 15) {
            if (stage == 1) {
                mapCodes[1][2] |= 1024;
            }
        } else if (activeIndices.length > 1) {
            mapCodes[1][2] &= -1025;
        }

        countSelectable();

        if (gameState > 3) {
            computeVisibleLimits();
        }

        // Pages 4, then 3, 6 and 16 start with the cursor on row 3 or 2 instead of the default 1
        // from resetAnimState.
        if (levelFlags2[currentLevel2] == 4) {
            levelTimer = (activeSlot = 3);
        } else if (levelFlags2[currentLevel2] == 3 || levelFlags2[currentLevel2] == 6 || levelFlags2[currentLevel2] == 16) {
            levelTimer = (activeSlot = 2);
        }

        if (stage == 30) {
            currentCode = 166;
            showMessage(167);
        } else if (stage == 35) {
            currentCode = 247;
            showMessage(248);
        } else if (stage == 28) {
            currentCode = 161;
            showMessage(162);
        } else if (stage == 34) {
            currentCode = 154;
            showMessage(251);
        }

        if (stage == 21) {
            setCompositeByIndex(32, (!isOptionsOpen ? 173 : 174));
        }

        // The cursor starts one past bossHp, so bossHp 2 puts page 18 on row 3. A bossHp of -1
        // leaves the default in place.
        if (stage == 18 && bossHp > -1) {
            levelTimer = (activeSlot = bossHp + 1);
        }
    }

    /**
     * Returns 0 and changes nothing when already at the root. Otherwise it drops one level,
     * restores that page's saved cursor and returns 1. Unlike pushState, it always recomputes
     * limits.
     */
    private static int popState() {
        if (currentLevel2 == 0) {
            return 0;
        }
        currentLevel2--;
        rowOffset = 0;
        entryCount = 0;
        activeSlot = programArgs[currentLevel2];
        currentFrames = mapCodes[levelFlags2[currentLevel2]];
        levelTimer = returnPages[currentLevel2];
        countSelectable();
        computeVisibleLimits();

        // Getting back to root page 0 switches the timer off.
        if (levelFlags2[currentLevel2] == 0) {
            isTimerOn = false;
        }

        return 1;
    }

    /**
     * All three cases clear the screen to black. Only ordinary pages, the ones that are not page
     * 31 and not a short screen with entries, go on to draw the background and the header or
     * footer sprites.
     */
    private static void paintMap(Graphics graphics, int state, boolean showTitle) {
        setBankFrame(0, -1);
        setSpriteFrame(0);
        int y;

        if (screenHeight < 200 && entryCount > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (levelFlags2[currentLevel2] == 31) {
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
                sprites[55].frameIndex = 1;
            }

            sprites[55].drawGroup(graphics, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);
            sprites[55].frameIndex = 0;

            if (sprites[59] != null) {
                // The header is skipped in landscape when the previous page was page 2
                if (screenWidth <= screenHeight || currentLevel2 < 1 || levelFlags2[currentLevel2 - 1] != 2) {
                    if (hardMode) {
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
                    y = fontHeight + 6;
                    sprites[56].drawGroup(graphics, 11, 0, 0, screenHeight - y, 0);
                }
            }
        }
    }

    /**
     * Only key 1 is handled. It steps through three modes: neither bonusEnabled nor hasWeaponB
     * set, bonusEnabled set, or hasWeaponB set. With direction 1 the order is none → bonus →
     * weapon → none, and with -1 it is none → weapon → bonus → none.
     */
    private static void handleSoftKey(int key, int direction) {
        int mode;
        switch (key) {
            case 1:
                if (bonusEnabled) {
                    bonusEnabled = false;
                    if (direction == 1) {
                        hasWeaponB = true;
                    }
                    // In hard mode, the first flag passed is also true when hasWeaponB is set
                    // during state 4. In this branch bonusEnabled is already false, so that is the
                    // only way it can be true.
                    setFlags(( ((hardMode) ? bonusEnabled || (hasWeaponB && gameState == 4) : bonusEnabled)), hasWeaponB);
                    // The input mode changes only when the root page is 0. This branch also needs
                    // hard mode, which the other two branches do not check here.
                    if (hardMode && levelFlags2[0] == 0) {
                        mode = 1;
                        setInputMode(mode);
                    }
                } else if (hasWeaponB) {
                    hasWeaponB = false;
                    if (direction == -1) {
                        bonusEnabled = true;
                    }
                    setFlags(bonusEnabled, hasWeaponB);
                    if (levelFlags2[0] == 0) {
                        mode = 1;
                        setInputMode(mode);
                    }
                } else {
                    if (direction == 1) {
                        bonusEnabled = true;
                    } else {
                        hasWeaponB = true;
                    }
                    setFlags(( ((hardMode) ? bonusEnabled || (hasWeaponB && gameState == 4) : bonusEnabled)), hasWeaponB);
                    if (levelFlags2[0] == 0) {
                        // Mode 2 is chosen only when the result leaves no active mode:
                        // bonusEnabled is off and hasWeaponB is either off or not in hard mode.
                        // Otherwise mode 1 is chosen.
                        mode = !(bonusEnabled || (hasWeaponB && hardMode)) ? 2 : 1;
                        setInputMode(mode);
                    }
                }
                break;
        }
    }
}
