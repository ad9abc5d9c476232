/*
 * Holds the program's progress state and its staged resource loading, all in static fields that
 * every method shares. The run*Step methods each perform one numbered step per call, chosen by
 * frameIndex, then advance it, so a load is spread over many calls. ensureSprite and ensureImage
 * fill the shared sprites array, first with sprite data and then with its images. Progress
 * counters and flags are merged in from the cache table by loadSettings and copied to and from
 * backup fields by saveBackup and restoreBackup. resetSession and resetBackup clear them, and
 * encodeFlags and encodeMilestones turn them back into text.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Every member is static, so each instance of this Canvas sees the same progress and loading
 * state.
 */
public final class Flags extends Canvas implements Runnable, PlayerListener {
    /**
     * Passed with a count of 44 to setLoadSource for the "levels" source in runLoadStep step 3.
     */
    public static final int[] sectionBounds  = {  0, 44 };
    /**
     * Passed with a count of 61 to setLoadSource whenever the "res_sprites" source is selected.
     */
    public static final int[] spriteIndexes  = {  0, 11, 44, 61 };
    /**
     * Ascending table from 0 to 61, passed with a count of 61 to setLoadSource whenever the
     * "res_images" source is selected.
     */
    public static final int[] LEVEL_STARTS = { 0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61 };
    public static String    statusText;
    public static int[]     frameOffsets;
    public static int       currentLevel5;
    public static int[]     entryOffsets;
    private static char[]   charBuffer;
    public static int       fontHeight;
    public static int       cameraY3;
    public static int       maxCharWidth;
    public static int       frameCount;
    private static byte[]   byteBuffer;
    private static byte[]   byteBuffer2;
    public static int[]     activeIndices;
    public static boolean   canPause;
    private static int[]    arcTable;
    private static boolean  musicOn;
    private static boolean  settingsLoaded;
    private static boolean  hasSave;
    private static boolean  backupReady;
    public static int       activeRound;
    public static int       counterL;
    public static int       screenWidth;
    public static int       screenHeight;
    private static ServerApiClient saveStore;
    private static boolean  isOptionsOpen;
    /**
     * Keyed by Integer; getSettingInt and getSettingString read it by number, and loadSettings
     * uses keys 2 to 17.
     */
    public static Hashtable cache;
    /**
     * Searched linearly by containsId.
     */
    private static int[]    clipWidths;
    private static boolean  customScreen;
    public static boolean   hardMode;
    public static int       gameState;
    /**
     * Indexed 0..60 by resource id; ensureSprite creates an entry and ensureImage later fills in
     * its sheet.
     */
    public static SpriteData[] sprites;
    /**
     * Marks which of the 61 sprite ids runLoadStep must load for the current level.
     */
    public static boolean[] flagsSet;
    /**
     * Maximum number of flagged sprites or images that one runLoadStep call loads in its default
     * pass.
     */
    public static int       ammoCount3;
    public static BackgroundLayer background;
    private static Actor    playerSprite;
    private static Actor    bonusBox;
    public static Actor     icon1;
    public static Actor     currentScreen;
    public static Actor     bossBox;
    public static Actor     bottomPanel;
    public static int       nextState;
    public static int       viewX;
    public static int       viewY;
    public static int       cursorRow;
    public static int       bottomPanelHeight;
    public static int       barY;
    public static boolean   inputLocked;
    public static int       bossHp;
    public static String    hintText;
    public static boolean   hasExtraPanel;
    public static int       bonusScore;
    public static int       cursorPos;
    public static boolean   isBossDead;
    public static boolean   isStageClear;
    public static boolean   isPlayerDead;
    public static boolean   firstPlantShown;
    public static boolean   hasAxe;
    public static boolean   hasChainsaw;
    public static boolean   hasShotgun;
    public static boolean   hasPistol;
    public static boolean   hasBat;
    public static boolean   hasCrowbar;
    public static boolean   hasTorch;
    public static boolean   hasRope;
    public static boolean   hasKey;
    public static boolean   hasLantern;
    /**
     * Mirrors completedMarks after a load or restore; at least 7 entries are used.
     */
    public static boolean[] activeUpgradeFlags;
    public static boolean   allDone;
    public static boolean   isSkipDone;
    public static int       dialogIndex;
    public static boolean   extraLevelHigh;
    public static int       ammoCount;
    public static int       coins;
    public static int       bonusCount2;
    public static int       keys;
    public static int       chestCount;
    public static int       ammo;
    public static int       arrowCount;
    public static int       ammoCount2;
    public static int       medkitCount;
    public static int       coinCount;
    public static int       countdown;
    /**
     * True when there is nothing to restore: saveBackup sets it false and restoreBackup or
     * resetBackup set it true again.
     */
    public static boolean   backupValid;
    public static int       backupCoins;
    public static int       backupLives;
    public static int       backupKeys;
    public static int       backupGems;
    public static int       arrowCount2;
    public static int       actionIndex;
    public static int       backupXp;
    public static int       backupShields;
    public static int       backupSpeedBoosts;
    public static int       ammoReserve;
    public static int       backupScore;
    public static boolean   hintPending1;
    public static boolean   backupFlag1;
    public static boolean   hintPending2;
    public static boolean   backupFlag2;
    public static boolean   isDoorOpen;
    public static boolean   backupFlag3;
    public static boolean   hintPending3;
    public static boolean   backupFlag4;
    public static boolean   isStunned;
    public static boolean   backupFlag5;
    public static boolean   isBurning;
    public static boolean   backupFlag6;
    public static boolean   isDashing;
    public static boolean   backupFlag7;
    public static boolean   isFalling;
    public static boolean   backupFlag8;
    public static boolean   isSwimming;
    public static boolean   backupFlag9;
    public static boolean   completeFlag;
    public static boolean   backupFlag10;
    public static boolean[] completedMarks;
    public static boolean[] keyReleased;
    public static int       lastRoomIndex;
    public static int       backupUpgradeProgress;
    public static int[]     charWidths;
    public static int[]     charHeights;
    public static boolean   isTitleShown;
    public static int[]     levelFlags2;
    public static int[][]   choiceTable;
    public static int       currentLevel2;
    public static int       levelTimer;
    public static int       animationStep;
    public static boolean   bonusEnabled;
    public static boolean   hasWeaponB;
    public static int       columnCount;
    public static int       visibleRows;
    public static boolean   isMoving;
    public static int[][]   mapCodes;
    /**
     * Needs at least 17 entries; encodeMilestones writes entry i when milestone i is set.
     */
    public static long[]    timestamps;
    /**
     * Step counter shared by runLoadStep, runIntroStep and runMenuStep; each call runs the step it
     * names and then increments it.
     */
    public static int       frameIndex;
    /**
     * Sprite id from which the next default step of runLoadStep resumes scanning.
     */
    public static int       levelPhase;
    public static int       currentLevel3;
    public static int       levelFlags;
    public static int       cacheState;
    public static int       cacheCounter;
    public static int       cacheLimit;
    private static byte[]   compressedData;
    public static int       objectCount;
    public static boolean   hasHighScore;
    public static boolean   bonusEnabled2;
    public static boolean   introDone;
    public static int       decodedSize;
    public static boolean   introDoneFlag;
    public static int       bgOffset;

    /**
     * Merges saved values into the live ones instead of replacing them: counters are added to, and
     * a flag already true stays true. A key missing from cache adds 0, because getSettingInt falls
     * back to 0.
     */
    private static void loadSettings() {
        setCompositeFromText(getSettingString(2));
        coins        += getSettingInt(3);
        bonusCount2     += getSettingInt(4);
        countdown     += getSettingInt(6);
        arrowCount     += getSettingInt(7);
        ammoCount2   += getSettingInt(8);
        medkitCount  += getSettingInt(9);
        coinCount += getSettingInt(10);
        bonusScore   += getSettingInt(11);
        ammo  += getSettingInt(13);
        keys += getSettingInt(14);
        chestCount += getSettingInt(15);
        // Derived flags are only ever raised here, never lowered. For example, bonusScore 45000
        // sets isBossDead and isStageClear but leaves isPlayerDead untouched.
        cursorPos      = bonusScore;
        if (cursorPos >= 20000) { isBossDead      = true; }
        if (cursorPos >= 40000) { isStageClear = true; }
        if (cursorPos >= 80000) { isPlayerDead = true; }
        // The has* fields are derived from counts rather than stored. For example, keys 0 and
        // chestCount 3 give hasRope false and hasKey true.
        hasRope = keys > 0;
        hasKey  = chestCount > 0;
        ammoCount = ammoCount2;
        extraLevelHigh = ammoCount >= 200;
        String s;
        // Stored as one '0'/'1' per flag, followed by the decimal progress count
        if ((s = getSettingString(17)) != null && s.compareTo("") != 0) {
            // pos follows the character being read, so after the ten named flags and seven marks
            // it is 17 and the rest of the string is the decimal count written by encodeFlags.
            int pos = 0;
            boolean bit0 = s.charAt(0) == '1';
            // Each saved bit is ORed into the live flag, and the merged value is then copied into
            // its paired has* field.
            if (!hintPending1) hintPending1 = bit0;
            firstPlantShown = hintPending1;
            pos++;
            boolean bit1 = s.charAt(1) == '1';
            if (!hintPending2) hintPending2 = bit1;
            hasAxe = hintPending2;
            pos++;
            boolean bit2 = s.charAt(2) == '1';
            if (!isDoorOpen) isDoorOpen = bit2;
            hasChainsaw = isDoorOpen;
            pos++;
            boolean bit3 = s.charAt(3) == '1';
            if (!hintPending3) hintPending3 = bit3;
            hasShotgun = hintPending3;
            pos++;
            boolean bit4 = s.charAt(4) == '1';
            if (!isStunned) isStunned = bit4;
            hasPistol = isStunned;
            pos++;
            boolean bit5 = s.charAt(5) == '1';
            if (!isBurning) isBurning = bit5;
            hasBat = isBurning;
            pos++;
            boolean bit6 = s.charAt(6) == '1';
            if (!isDashing) isDashing = bit6;
            hasCrowbar = isDashing;
            pos++;
            boolean bit7 = s.charAt(7) == '1';
            if (!isFalling) isFalling = bit7;
            hasTorch = isFalling;
            pos++;
            boolean bit8 = s.charAt(8) == '1';
            if (!isSwimming) isSwimming = bit8;
            hasLantern = isSwimming;
            pos++;
            boolean bit9 = s.charAt(9) == '1';
            if (!completeFlag) completeFlag = bit9;
            allDone = completeFlag;
            pos++;
            // The seven trailing bits map onto completedMarks 0..6 in order, and the merged value
            // is mirrored into activeUpgradeFlags.
            for (int i = 0; i < 7; i++) {
                boolean bit = s.charAt(pos) == '1';
                if (!completedMarks[i]) completedMarks[i] = bit;
                activeUpgradeFlags[i] = completedMarks[i];
                pos++;
            }
            // The count is added, not assigned, so a saved count of 35 on top of a live count of
            // 10 gives 45. From 200 upward, isSkipDone becomes true.
            lastRoomIndex += Integer.parseInt(s.substring(pos));
            dialogIndex = lastRoomIndex;
            isSkipDone = dialogIndex >= 200;
        }
    }

    /**
     * Clears only the counters and flags that loadSettings, saveBackup and encodeFlags deal with.
     * Derived fields such as isBossDead, the has* flags and cursorPos keep their values until a
     * load or restore sets them again.
     */
    private static void resetSession() {
        coins        = 0;
        bonusCount2     = 0;
        keys = 0;
        chestCount     = 0;
        ammo  = 0;
        arrowCount     = 0;
        ammoCount2   = 0;
        medkitCount  = 0;
        coinCount = 0;
        countdown       = 0;
        bonusScore   = 0;
        hintPending1 = false;
        hintPending2 = false;
        isDoorOpen  = false;
        hintPending3 = false;
        isStunned   = false;
        isBurning    = false;
        isDashing    = false;
        isFalling   = false;
        isSwimming    = false;
        completeFlag   = false;
        for (int i = 0; i < 7; i++) completedMarks[i] = false;
        lastRoomIndex = 0;
    }

    /**
     * Zeroes every backup field and marks the backup as already consumed, so a following
     * restoreBackup does nothing until saveBackup runs.
     */
    private static void resetBackup() {
        backupValid = true;
        backupCoins        = 0;
        backupLives        = 0;
        backupKeys         = 0;
        backupGems         = 0;
        arrowCount2         = 0;
        actionIndex         = 0;
        backupXp           = 0;
        backupShields      = 0;
        backupSpeedBoosts  = 0;
        ammoReserve        = 0;
        backupScore        = 0;
        backupFlag1  = false;
        backupFlag2  = false;
        backupFlag3  = false;
        backupFlag4  = false;
        backupFlag5   = false;
        backupFlag6    = false;
        backupFlag7    = false;
        backupFlag8   = false;
        backupFlag9    = false;
        backupFlag10   = false;
        for (int i = 0; i < 7; i++) keyReleased[i] = false;
        backupUpgradeProgress = 0;
    }

    /**
     * Copies the snapshot from saveBackup back into the live fields, then re-derives the dependent
     * fields the same way loadSettings does. It runs at most once per snapshot, because it sets
     * backupValid and returns early while that flag is true.
     */
    private static void restoreBackup() {
        if (backupValid) return;
        backupValid = true;
        coins        = backupCoins;
        bonusCount2     = backupLives;
        keys = backupKeys;
        chestCount     = backupGems;
        // The backup names do not match what they store: arrowCount2 holds ammo, actionIndex holds
        // arrowCount and ammoReserve holds countdown, as saveBackup writes them.
        ammo  = arrowCount2;
        arrowCount     = actionIndex;
        ammoCount2   = backupXp;
        medkitCount  = backupShields;
        coinCount = backupSpeedBoosts;
        countdown       = ammoReserve;
        bonusScore   = backupScore;
        cursorPos      = bonusScore;
        // As in loadSettings, these thresholds only ever set the flags to true; a restored lower
        // score does not clear a flag that is already set.
        if (cursorPos >= 20000) { isBossDead      = true; }
        if (cursorPos >= 40000) { isStageClear = true; }
        if (cursorPos >= 80000) { isPlayerDead = true; }
        hasRope                = keys > 0;
        hasKey                 = chestCount > 0;
        ammoCount              = ammoCount2;
        extraLevelHigh         = ammoCount >= 200;
        // Unlike loadSettings, these flags are overwritten by the backup rather than ORed with it.
        firstPlantShown        = hintPending1 = backupFlag1;
        hasAxe                 = hintPending2 = backupFlag2;
        hasChainsaw            = isDoorOpen = backupFlag3;
        hasShotgun             = hintPending3 = backupFlag4;
        hasPistol              = isStunned = backupFlag5;
        hasBat                 = isBurning = backupFlag6;
        hasCrowbar             = isDashing = backupFlag7;
        hasTorch               = isFalling = backupFlag8;
        hasLantern             = isSwimming = backupFlag9;
        allDone                = completeFlag = backupFlag10;
        for (int i = 0; i < 7; i++) {
            activeUpgradeFlags[i]       = completedMarks[i] = keyReleased[i];
        }
        dialogIndex   = lastRoomIndex = backupUpgradeProgress;
        isSkipDone = dialogIndex >= 200;
    }

    /**
     * Snapshots every live counter, the ten flags, the seven marks and lastRoomIndex, and clears
     * backupValid so that restoreBackup will apply the snapshot once.
     */
    private static void saveBackup() {
        backupValid        = false;
        backupCoins        = coins;
        backupLives        = bonusCount2;
        backupKeys         = keys;
        backupGems         = chestCount;
        arrowCount2         = ammo;
        actionIndex         = arrowCount;
        backupXp           = ammoCount2;
        backupShields      = medkitCount;
        backupSpeedBoosts  = coinCount;
        ammoReserve        = countdown;
        backupScore        = bonusScore;
        backupFlag1  = hintPending1;
        backupFlag2  = hintPending2;
        backupFlag3  = isDoorOpen;
        backupFlag4  = hintPending3;
        backupFlag5   = isStunned;
        backupFlag6    = isBurning;
        backupFlag7    = isDashing;
        backupFlag8   = isFalling;
        backupFlag9    = isSwimming;
        backupFlag10   = completeFlag;
        for (int i = 0; i < 7; i++) keyReleased[i] = completedMarks[i];
        backupUpgradeProgress = lastRoomIndex;
    }

    /**
     * Builds the text that loadSettings parses from key 17: ten '0'/'1' flag characters, then
     * seven completedMarks characters, then lastRoomIndex in decimal. For example, only
     * hintPending1 set with lastRoomIndex 35 gives "1" followed by sixteen zeros, then "35".
     */
    private static String encodeFlags() {
        String s = new StringBuffer().append("").append(hintPending1  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(hintPending2  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(isDoorOpen  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(hintPending3  ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(isStunned   ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(isBurning    ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(isDashing    ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(isFalling   ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(isSwimming    ? "1" : "0").toString();
        s = new StringBuffer().append(s).append(completeFlag  ? "1" : "0").toString();
        // Always writes exactly seven characters, so the count starts at position 17 where
        // loadSettings expects it.
        for (int i = 0; i < 7; i++) {
            s = new StringBuffer().append(s).append(completedMarks[i]  ? "1" : "0").toString();
        }
        s = new StringBuffer().append(s).append("").append(lastRoomIndex).toString();
        return s;
    }

    /**
     * Produces 17 comma-separated fields in a fixed order. Each field is the matching timestamps
     * entry when its flag is set and "0" otherwise, with no trailing comma. For example, if only
     * isBossDead is set and timestamps[0] is 123, the result is "123" followed by sixteen ",0"
     * fields.
     */
    private static String encodeMilestones() {
        String s = new StringBuffer().append("")
            .append(isBossDead         ? new StringBuffer().append(timestamps[0]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(isStageClear      ? new StringBuffer().append(timestamps[1]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(isPlayerDead      ? new StringBuffer().append(timestamps[2]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(firstPlantShown   ? new StringBuffer().append(timestamps[3]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasAxe            ? new StringBuffer().append(timestamps[4]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasChainsaw        ? new StringBuffer().append(timestamps[5]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasShotgun         ? new StringBuffer().append(timestamps[6]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasPistol          ? new StringBuffer().append(timestamps[7]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasBat             ? new StringBuffer().append(timestamps[8]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasCrowbar            ? new StringBuffer().append(timestamps[9]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasTorch           ? new StringBuffer().append(timestamps[10]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasRope           ? new StringBuffer().append(timestamps[11]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasKey             ? new StringBuffer().append(timestamps[12]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(hasLantern        ? new StringBuffer().append(timestamps[13]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(allDone            ? new StringBuffer().append(timestamps[14]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(isSkipDone              ? new StringBuffer().append(timestamps[15]).append("").toString() : "0").append(",").toString();
        s = new StringBuffer().append(s)
            .append(extraLevelHigh             ? new StringBuffer().append(timestamps[16]).append("").toString() : "0").toString();
        return s;
    }

    /**
     * Turns the cached value into text and parses it. A missing key becomes the text "null", which
     * fails to parse, so a missing or non-numeric value returns 0.
     */
    private static int getSettingInt(int key) {
        try {
            return Integer.parseInt(new StringBuffer().append(cache.get(new Integer(key))).append("").toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the cached value converted to text. It only returns null if reading the table
     * throws, for example when cache has not been created.
     */
    private static String getSettingString(int key) {
        try {
            return new StringBuffer().append(cache.get(new Integer(key))).append("").toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Linear search, so the cost grows with clipWidths.length; it returns false for an empty
     * array.
     */
    private static boolean containsId(int id) {
        for (int i = 0; i < clipWidths.length; i++) {
            if (clipWidths[i] == id) return true;
        }
        return false;
    }

    /**
     * Runs one step of the level load per call: the numbered cases unload the previous level and
     * read the new level data, and the default case loads flagged sprites and then their images in
     * batches. Call it repeatedly until step 36 has run resetStage.
     */
    private static void runLoadStep(long now) {
        // Runs on every step, so in hard mode setFlags is reapplied before each piece of loading.
        if (hardMode) setFlags(bonusEnabled, hasWeaponB);
        switch (frameIndex) {
        case 0:  setState(2); break;
        case 1:  unloadLevel(false); break;
        case 2:  unloadResources(); releaseResources(); System.gc(); break;
        case 3:
            loadProgress(); saveScores(); applyProgress();
            nextState = currentLevel3;
            // The "levels" source has to be selected before loadLevel reads from it, and step 4
            // later reads its entries.
            setState(0); setLoadSource("levels", 44, sectionBounds); loadLevel(); break;
        // The entry index is 1 + 2 * (currentLevel3 - 1), because the shift applies to the
        // difference; level 1 reads entry 1 and level 3 reads entry 5. Only the first unsigned
        // byte is kept, and the buffer is dropped so it can be collected.
        case 4:  compressedData = readEntry(1 + (currentLevel3 - 1 << 1)); releaseStreams(); decodedSize = readUnsignedByteAt(compressedData, 0); compressedData = null; System.gc(); compactTileBuffer(); break;
        case 5:  loadTileImages(bgOffset, levelFlags); break;
        case 6:  createBuffers(); introDone = true; break;
        case 7:  buildLevel(false); break;
        // Switches to the sprite source before the default steps 9..19 scan sprite ids from 0.
        case 8:  setLoadSource("res_sprites", 61, spriteIndexes); levelPhase = 0; break;
        case 33: releaseStreams(); break;
        case 34: buildLevel(true); break;
        case 35: buildObjectIndex(); break;
        case 36: resetStage(now); break;
        default:
            // Loads up to ammoCount3 sprites per step, then their images
            int loaded = 0; int idx;
            // Calls while frameIndex is below 20 create SpriteData for flagged ids; later calls
            // load their images.
            if (frameIndex < 20) {
                for (idx = levelPhase; idx < 61 && loaded < ammoCount3; idx++) {
                    // When the scan passes id 1, the character sprite chosen by bossHp is loaded
                    // without counting against the batch limit. When activeIndices has at most one
                    // element, slot 0 is used instead.
                    if (idx == 1) {
                        if (activeIndices.length <= 1) {
                            if (sprites[charWidths[0]]  == null) ensureSprite(charWidths[0],  0);
                        } else {
                            if (sprites[charWidths[bossHp]] == null) ensureSprite(charWidths[bossHp], 0);
                        }
                    }
                    // levelPhase remembers the last id loaded, so the next call resumes there;
                    // that id is skipped on the rescan because it is no longer null.
                    if (flagsSet[idx] && sprites[idx] == null) { ensureSprite(idx, 0); loaded++; levelPhase = idx; }
                }
                // When the scan finishes, the image source is selected and frameIndex is set to
                // 20. The trailing increment turns this into 21, so the next call runs the image
                // pass.
                if (idx >= 61) { frameIndex = 20; levelPhase = 0; releaseStreams(); System.gc(); setLoadSource("res_images", 61, LEVEL_STARTS); }
            } else {
                for (idx = levelPhase; idx < 61 && loaded < ammoCount3; idx++) {
                    if (idx == 1) {
                        // This dereferences the bossHp slot directly, so that sprite must already
                        // exist from the sprite pass even when activeIndices has only one element.
                        if (sprites[charWidths[bossHp]].sheet == null) {
                            if (activeIndices.length <= 1) ensureImage(charHeights[0], 0);
                            else ensureImage(charHeights[bossHp], 0);
                        }
                    }
                    if (flagsSet[idx] && sprites[idx].sheet == null) { ensureImage(idx, 0); loaded++; levelPhase = idx; }
                }
                // Setting 33 here means the trailing increment makes the next call run step 34,
                // buildLevel(true).
                if (idx >= 61) { frameIndex = 33; levelPhase = 0; }
            }
        }
        // Both happen after every step, including the default batches, so frameIndex always
        // advances by one per call unless a branch above set it.
        updateFrameTime();
        frameIndex++;
    }

    /**
     * A short five-step reload: it unloads the level, rebuilds it in two passes, indexes the
     * objects and resets the stage, running one step per call.
     */
    private static void runIntroStep(long now) {
        switch (frameIndex) {
        case 0: introDoneFlag = false; unloadLevel(false); break;
        case 1: buildLevel(false); break;
        case 2: buildLevel(true); break;
        case 3: buildObjectIndex(); setState(0); break;
        case 4: resetStage(now); break;
        }
        updateFrameTime();
        frameIndex++;
    }

    /**
     * Runs one step of the menu setup per call, loading packs, sprites and images and then laying
     * out the menu rows. The image steps 8..10 rely on the sprite entries created in steps 5 and
     * 6.
     */
    private static void runMenuStep() {
        // special is 1 only when the current level's entry in levelFlags2 is 4 or 18; it decides
        // whether the sound thread starts and whether sprites 53 and 54 are loaded.
        int special = levelFlags2[currentLevel2] != 4 && levelFlags2[currentLevel2] != 18 ? 0 : 1;
        inputLocked = false;
        switch (frameIndex) {
        case 0:
            if (special != 0) startSoundThread();
            else unloadLevel(true);
            break;
        case 1: prepareStage(1); loadLevelFrames(); loadProgress(); saveScores(); break;
        case 2: loadPack(5); loadPack(3); loadPack(4); break;
        case 3: loadPack(1); break;
        case 4: loadPack(2); break;
        case 5:
            loadPack(0); loadPack(6);
            // Only fetched once; a hint already set is kept.
            if (hintText == null) hintText = getSpriteText(179);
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
            if (bonusEnabled2) ensureSprite(58, 0);
            // Mask 16 releases the streams after the last sprite of this step is loaded.
            ensureSprite(59, 16);
            if (special != 0 && hasExtraPanel) setupMenu();
            // Centres a block of height min(screenHeight - 2h - f, 208) + f, where h is the frame
            // height of sprite 45 and f is fontHeight + 6. For example, screenHeight 320, h 20 and
            // fontHeight 14 give min(260, 208) + 20 = 228, so cursorRow = (320 - 228) >> 1 = 46.
            cursorRow = (screenHeight - (Math.min(screenHeight - 2 * sprites[45].getFrameHeight(3, 1) - (fontHeight + 6), 208) + (fontHeight + 6))) >> 1;
            // Clamps the row so it is never above h. With screenHeight 200 the formula gives 20,
            // which equals h and is therefore kept.
            int minY; if ((minY = sprites[45].getFrameHeight(3, 1)) > cursorRow) cursorRow = minY;
            bottomPanelHeight       = cursorRow;
            barY = sprites[59].getFrameHeight(1, 0);
            break;
        // Mask 1 selects the image source before any menu image is loaded.
        case 7:  nextState = 34; setState(0); ensureImage(0, 1); break;
        case 8:  ensureImage(45,  0); break;
        case 9:
            if (special != 0) {
                ensureImage(54, 0);
                // Coordinates are shifted left by 10, i.e. multiplied by 1024. A 240-pixel-wide
                // screen puts the actor at x = 120 << 10 = 122880.
                playerSprite = new Actor(54, sprites[54], 0, screenWidth  >> 1 << 10, screenHeight >> 1 << 10, 0, 0);
                ensureImage(53, 0);
                // The shift applies after subtracting the view offset, so x is ((screenWidth >> 1)
                // - viewX) << 10.
                bonusBox = new Actor(53, sprites[53], 0, (screenWidth  >> 1) - viewX << 10, (screenHeight >> 1) - viewY << 10, 0, 0);
            }
            ensureImage(55,  0); ensureImage(56,  0);
            break;
        case 10:
            ensureImage(57,  0); ensureImage(60, 0);
            if (bonusEnabled2) ensureImage(58, 0);
            ensureImage(59, 16);
            break;
        // All four actors take different frames 7..10 of sprite 56, so its image must have been
        // loaded in step 9.
        case 11: icon1 = new Actor(53, sprites[56], 7, 0, 0, 0, 0); currentScreen = new Actor(53, sprites[56], 8, 0, 0, 0, 0); bossBox = new Actor(53, sprites[56], 9, 0, 0, 0, 0); bottomPanel = new Actor(53, sprites[56], 10, 0, 0, 0, 0); break;
        case 12: loadInfoUrl(); playSound(32768); playSound(32791); break;
        case 13:
            hasHighScore = false; applyProgress();
            // Both arrays get activeIndices.length entries, but slots 0..6 are filled below, so at
            // least seven are needed. Both hold the same sprite ids, one per character slot.
            charWidths = new int[(charHeights = new int[activeIndices.length]).length];
            charHeights[0]  = charWidths[0]  = 46;
            charHeights[1]  = charWidths[1]  = 47;
            charHeights[2]  = charWidths[2]  = 49;
            charHeights[3]  = charWidths[3]  = 50;
            charHeights[4]  = charWidths[4]  = 48;
            charHeights[5]  = charWidths[5]  = 51;
            charHeights[6]  = charWidths[6]  = 52;
            // AND with -1025 clears bit 1024 in every row code before the chosen rows get it again
            // below.
            for (int i = 0; i < mapCodes[0].length; i++) { mapCodes[0][i] &= -1025; }
            // Exactly one of rows 5 and 4 gets the bit, depending on hasExtraPanel; row 7 always
            // gets it, and row 6 gets it only when no info URL is available.
            if (hasExtraPanel)  mapCodes[0][5] |= 1024;
            else                    mapCodes[0][4] |= 1024;
            if (!isInfoUrlAvailable()) mapCodes[0][6]  |= 1024;
            mapCodes[0][7]  |= 1024;
            // The layout is recomputed after the row bits change, so the row counts and limits
            // match the new codes.
            computeRowLayout(); countSelectable(); computeVisibleLimits();
            // This leaves the switch early, skipping the title setup below, but updateFrameTime
            // and the increment still run.
            if (bonusEnabled2) { initMenu(); break; }
            // For level type 0 with no movement, a transition to state 34 is queued immediately.
            if (levelFlags2[currentLevel2] == 0 && !isMoving) {
                if (hardMode) setFlags(bonusEnabled || hasWeaponB, hasWeaponB);
                nextState = 34;
                setState(1);
            }
            if (isMoving && isOptionsOpen) startPracticeMenu();
            gameState = 4; isTitleShown = true;
            // Requires sprite 0's image, loaded with ensureImage(0, 1) in step 7.
            sprites[0].sheet.loadFrame(0); break;
        }
        updateFrameTime();
        frameIndex++;
    }

    /**
     * Creates the SpriteData only when the slot is empty, so repeated calls are cheap. Bit 1 of
     * mask selects the sprite source first, and bit 0x10 releases the streams afterwards.
     */
    private static void ensureSprite(int id, int mask) {
        if ((mask & 1) != 0) setLoadSource("res_sprites", 61, spriteIndexes);
        if (sprites[id] == null) { openResource(id); sprites[id] = new SpriteData(); sprites[id].load(); }
        if ((mask & 0x10) != 0) releaseStreams();
    }

    /**
     * Loads images only for a sprite that already exists and has no sheet, so it does nothing for
     * ids never passed to ensureSprite. The mask bits mean the same as in ensureSprite, but bit 1
     * selects the image source.
     */
    private static void ensureImage(int id, int mask) {
        if ((mask & 1) != 0) setLoadSource("res_images", 61, LEVEL_STARTS);
        if (sprites[id] != null && sprites[id].sheet == null) { openResource(id); sprites[id].loadImages(); }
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
}
