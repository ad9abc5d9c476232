/*
 * GameCanvas keeps nearly all game state in static fields and runs the staged loaders that build a
 * level or the menu. Progress counters and unlock flags are merged in from a table of saved values
 * keyed by Integer slots, and can be snapshotted and restored once. They are also turned into the
 * compact strings that mergeServerStats and the achievement code use. Each loader method runs one
 * step chosen by the shared loadStep, then reports progress and advances loadStep, so callers
 * repeat the call to walk a whole sequence. The resource steps spread loading across calls using
 * loadsPerStep and resourceCursor.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static long frame;
    public static long[] frameTimes;
    public static long timerTicks;
    public static long frameDelay;
    public static boolean running;
    public static int gameSpeed;
    public static Random random;
    private static byte inputMode;
    public static boolean loggedIn;
    /**
     * Keyed by Integer slot numbers; getSavedInt and getSavedString read it, and mergeServerStats
     * uses slots 2 to 15 and 17.
     */
    public static Hashtable savedValues;
    /**
     * Searched linearly by isOwnedId and must be non-null before that method is called.
     */
    private static int[] ownedIds;
    public static boolean soundEnabled;
    public static int gameState;
    public static Sprite[] sprites;
    /**
     * Indexed like sprites over slots 0 to 60 during loading; the resource loops in loadLevelStep
     * load only slots flagged here.
     */
    public static boolean[] spriteNeeded;
    /**
     * Limits how many flagged slots one loadLevelStep call loads in the sprite or image loop; the
     * character load done before slot 1 is not counted.
     */
    public static int loadsPerStep;
    public static Camera camera;
    private static Actor bonusBackground;
    private static Actor bonusMarker;
    public static Actor arrowUp;
    public static Actor arrowDown;
    public static Actor arrowLeft;
    public static Actor arrowRight;
    public static int musicTrack;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int topPanelHeight;
    public static int bottomPanelHeight;
    public static int barY;
    public static int languageIndex;
    public static String loadingText;
    public static boolean onlineEnabled;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int totalScore;
    /**
     * Copy of heroScore taken when achievements are evaluated, compared against 20000, 40000 and
     * 80000.
     */
    public static int awardScore;
    public static boolean awardScore20k;
    public static boolean awardScore40k;
    public static boolean awardScore80k;
    public static boolean awardLevel2;
    public static boolean awardLevel5;
    public static boolean awardBoss23;
    public static boolean awardLevel11;
    public static boolean awardBoss34;
    public static boolean awardBoss41;
    public static boolean awardFinalBoss;
    public static boolean awardType4Kills;
    public static int achievementCount;
    public static boolean awardNormalWin;
    public static boolean awardHardWin;
    public static boolean awardNoGameOver;
    /**
     * Seven flags mirroring profileNoDamageWorlds, refreshed whenever the unlock string or the
     * backup is applied.
     */
    public static boolean[] noDamageWorlds;
    public static boolean awardNoDamage;
    public static boolean awardKind3Kills;
    /**
     * Copy of profileKind3Kills compared against 200 to set awardKind3Kills.
     */
    public static int kind3Kills;
    public static boolean awardKind1Kills;
    public static int kind1Kills;
    public static int playSeconds;
    public static int winCount;
    public static int normalWins;
    public static int hardWins;
    public static int stat13;
    public static int stat7;
    public static int profileKind1Kills;
    public static int kind2Kills;
    public static int killCount;
    public static int stat6;
    /**
     * True once the snapshot has been restored or wiped, which makes restoreBackup return at once
     * until createBackup runs again.
     */
    public static boolean backupConsumed;
    public static int backupPlaySeconds;
    public static int backupWinCount;
    public static int backupNormalWins;
    public static int backupHardWins;
    public static int savedStat13;
    public static int savedStat7;
    public static int backupKind1Kills;
    public static int backupKind2Kills;
    public static int backupKillCount;
    public static int savedStat6;
    public static int savedTotalScore;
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
     * Seven flags written after the ten named unlock flags in the unlock string; loops here always
     * assume exactly seven entries.
     */
    public static boolean[] profileNoDamageWorlds;
    public static boolean[] backupNoDamageWorlds;
    public static int profileKind3Kills;
    public static int backupKind3Kills;
    /**
     * Filled in menu step 13; languageIndex indexes it during level loading to pick the
     * player's sprite slot.
     */
    public static int[] hudSpriteIds;
    public static int[] hudImageIds;
    public static boolean menuReady;
    public static int[] levelStars;
    public static int[] pageStack;
    public static int pageDepth;
    public static boolean musicLooping;
    public static int comboCount;
    public static int comboTimer;
    public static boolean replayMode;
    public static int[][] menuItemFlags;
    public static int selectedMenuItem;
    /**
     * Entries 0 to 16 are written into the achievement string in place of each earned flag.
     */
    public static long[] achievementValues;
    /**
     * Current position in whichever staged loader is running; every loader increments it after its
     * step, and the resource loops also jump it forward.
     */
    public static int loadStep;
    /**
     * Last slot loaded by a resource loop, so the next call resumes from there.
     */
    public static int resourceCursor;
    public static int levelNumber;
    public static int mapWidth;
    public static int tilesetVariant;
    /**
     * Holds a level entry only during level step 4, between reading it and extracting its header.
     */
    private static byte[] levelData;
    public static boolean levelSelectPlay;
    public static boolean endingPending;
    public static boolean levelInitialized;
    public static int levelHeader;
    public static boolean tilesDrawn;
    public static int tilesetIndex;

    // Splits s at every occurrence of s2; returns null when s2 does not occur at all.
    private static String[] split(final String text, final String separator) {
        int count = 0;
        int start = 0;
        // At most 17 pieces are stored; slots after the last piece stay null, and an empty s
        // returns all 17 slots null.
        final String[] pieces = new String[17];
        while (start < text.length()) {
            int end = 0;
            final int index = text.indexOf(separator, start);
            if (index == -1) {
                // A missing separator on the first pass means the separator never occurs; on later
                // passes it marks the final piece, which runs to the end of s.
                if (start == 0) {
                    return null;
                }
                end = text.length();
            }
            else {
                end = index;
            }
            pieces[count++] = text.substring(start, end);
            // Resumes one character past the match; "a,b,c" split at "," gives "a", "b", "c", and
            // a trailing "," adds no empty piece.
            start = end + 1;
        }
        return pieces;
    }

    /**
     * Adds each saved counter to its live value rather than replacing it, so it is meant to follow
     * clearStats. Slot 2 goes to applyProfile first, slots 3 to 15 except 5 and 12 feed the
     * counters and heroScore, and slot 17 holds the unlock string. Achievement flags are then
     * derived from the merged totals, and a missing numeric slot adds 0.
     */
    private static void mergeServerStats() {
        applyProfile(getSavedString(2));
        GameCanvas.playSeconds += getSavedInt(3);
        GameCanvas.winCount += getSavedInt(4);
        GameCanvas.stat6 += getSavedInt(6);
        GameCanvas.stat7 += getSavedInt(7);
        GameCanvas.profileKind1Kills += getSavedInt(8);
        GameCanvas.kind2Kills += getSavedInt(9);
        GameCanvas.killCount += getSavedInt(10);
        GameCanvas.totalScore += getSavedInt(11);
        GameCanvas.stat13 += getSavedInt(13);
        GameCanvas.normalWins += getSavedInt(14);
        GameCanvas.hardWins += getSavedInt(15);
        GameCanvas.awardScore = GameCanvas.totalScore;
        // The score achievements are only switched on, never off; a merged total of 45000 sets
        // awardScore20k and awardScore40k and leaves awardScore80k as it was.
        if (GameCanvas.awardScore >= 20000) {
            GameCanvas.awardScore20k = true;
        }
        if (GameCanvas.awardScore >= 40000) {
            GameCanvas.awardScore40k = true;
        }
        if (GameCanvas.awardScore >= 80000) {
            GameCanvas.awardScore80k = true;
        }
        // Unlike the score flags, these are reassigned, so they follow the merged counters in both
        // directions.
        GameCanvas.awardNormalWin = GameCanvas.normalWins > 0;
        GameCanvas.awardHardWin = GameCanvas.hardWins > 0;
        GameCanvas.kind1Kills = GameCanvas.profileKind1Kills;
        GameCanvas.awardKind1Kills = GameCanvas.kind1Kills >= 200;
        final String unlockString = getSavedString(17);
        // one character per unlock flag, followed by the bonus count
        if (unlockString != null && unlockString.compareTo("") != 0) {
            int pos = 0;
            // Each named flag is OR-ed with its saved character: a flag already true stays true, a
            // saved '1' turns a false flag on, and the matching achieved flag copies the result.
            final boolean b = unlockString.charAt(0) == '1';
            if (!GameCanvas.profileAwardLevel2) {
                GameCanvas.profileAwardLevel2 = b;
            }
            GameCanvas.awardLevel2 = GameCanvas.profileAwardLevel2;
            pos++;
            final boolean b1 = unlockString.charAt(1) == '1';
            if (!GameCanvas.profileAwardLevel5) {
                GameCanvas.profileAwardLevel5 = b1;
            }
            GameCanvas.awardLevel5 = GameCanvas.profileAwardLevel5;
            pos++;
            final boolean b2 = unlockString.charAt(2) == '1';
            if (!GameCanvas.profileAwardBoss23) {
                GameCanvas.profileAwardBoss23 = b2;
            }
            GameCanvas.awardBoss23 = GameCanvas.profileAwardBoss23;
            pos++;
            final boolean b3 = unlockString.charAt(3) == '1';
            if (!GameCanvas.profileAwardLevel11) {
                GameCanvas.profileAwardLevel11 = b3;
            }
            GameCanvas.awardLevel11 = GameCanvas.profileAwardLevel11;
            pos++;
            final boolean b4 = unlockString.charAt(4) == '1';
            if (!GameCanvas.profileAwardBoss34) {
                GameCanvas.profileAwardBoss34 = b4;
            }
            GameCanvas.awardBoss34 = GameCanvas.profileAwardBoss34;
            pos++;
            final boolean b5 = unlockString.charAt(5) == '1';
            if (!GameCanvas.profileAwardBoss41) {
                GameCanvas.profileAwardBoss41 = b5;
            }
            GameCanvas.awardBoss41 = GameCanvas.profileAwardBoss41;
            pos++;
            final boolean b6 = unlockString.charAt(6) == '1';
            if (!GameCanvas.profileAwardFinalBoss) {
                GameCanvas.profileAwardFinalBoss = b6;
            }
            GameCanvas.awardFinalBoss = GameCanvas.profileAwardFinalBoss;
            pos++;
            final boolean b7 = unlockString.charAt(7) == '1';
            if (!GameCanvas.profileAwardType4Kills) {
                GameCanvas.profileAwardType4Kills = b7;
            }
            GameCanvas.awardType4Kills = GameCanvas.profileAwardType4Kills;
            pos++;
            final boolean b8 = unlockString.charAt(8) == '1';
            if (!GameCanvas.profileAwardNoGameOver) {
                GameCanvas.profileAwardNoGameOver = b8;
            }
            GameCanvas.awardNoGameOver = GameCanvas.profileAwardNoGameOver;
            pos++;
            final boolean b9 = unlockString.charAt(9) == '1';
            if (!GameCanvas.profileAwardNoDamage) {
                GameCanvas.profileAwardNoDamage = b9;
            }
            GameCanvas.awardNoDamage = GameCanvas.profileAwardNoDamage;
            pos++;
            // Characters 10 to 16 carry the seven extra flags, leaving pos at 17 where the decimal
            // bonus count begins. For "1" followed by sixteen "0" characters and then "42", only
            // profileAwardLevel2 is set and 42 is added to profileKind3Kills.
            for (int i = 0; i < 7; ++i) {
                final boolean b10 = unlockString.charAt(pos) == '1';
                if (!GameCanvas.profileNoDamageWorlds[i]) {
                    GameCanvas.profileNoDamageWorlds[i] = b10;
                }
                GameCanvas.noDamageWorlds[i] = GameCanvas.profileNoDamageWorlds[i];
                pos++;
            }
            // Needs a decimal number after the 17 flag characters; otherwise Integer.parseInt
            // throws NumberFormatException, which is not caught here.
            GameCanvas.profileKind3Kills += Integer.parseInt(unlockString.substring(pos));
            GameCanvas.kind3Kills = GameCanvas.profileKind3Kills;
            GameCanvas.awardKind3Kills = GameCanvas.kind3Kills >= 200;
        }
    }
    /**
     * Zeros the live counters, score, unlock flags and bonus count. It leaves every achieved flag
     * and every check copy untouched.
     */
    private static void clearStats() {
        GameCanvas.playSeconds = 0;
        GameCanvas.winCount = 0;
        GameCanvas.normalWins = 0;
        GameCanvas.hardWins = 0;
        GameCanvas.stat13 = 0;
        GameCanvas.stat7 = 0;
        GameCanvas.profileKind1Kills = 0;
        GameCanvas.kind2Kills = 0;
        GameCanvas.killCount = 0;
        GameCanvas.stat6 = 0;
        GameCanvas.totalScore = 0;
        GameCanvas.profileAwardLevel2 = false;
        GameCanvas.profileAwardLevel5 = false;
        GameCanvas.profileAwardBoss23 = false;
        GameCanvas.profileAwardLevel11 = false;
        GameCanvas.profileAwardBoss34 = false;
        GameCanvas.profileAwardBoss41 = false;
        GameCanvas.profileAwardFinalBoss = false;
        GameCanvas.profileAwardType4Kills = false;
        GameCanvas.profileAwardNoGameOver = false;
        GameCanvas.profileAwardNoDamage = false;
        for (int i = 0; i < 7; ++i) {
            GameCanvas.profileNoDamageWorlds[i] = false;
        }
        GameCanvas.profileKind3Kills = 0;
    }
    /**
     * Wipes the snapshot and marks it consumed, so restoreBackup does nothing until createBackup
     * arms it again.
     */
    private static void clearBackup() {
        GameCanvas.backupConsumed = true;
        GameCanvas.backupPlaySeconds = 0;
        GameCanvas.backupWinCount = 0;
        GameCanvas.backupNormalWins = 0;
        GameCanvas.backupHardWins = 0;
        GameCanvas.savedStat13 = 0;
        GameCanvas.savedStat7 = 0;
        GameCanvas.backupKind1Kills = 0;
        GameCanvas.backupKind2Kills = 0;
        GameCanvas.backupKillCount = 0;
        GameCanvas.savedStat6 = 0;
        GameCanvas.savedTotalScore = 0;
        GameCanvas.backupAwardLevel2 = false;
        GameCanvas.backupAwardLevel5 = false;
        GameCanvas.backupAwardBoss23 = false;
        GameCanvas.backupAwardLevel11 = false;
        GameCanvas.backupAwardBoss34 = false;
        GameCanvas.backupAwardBoss41 = false;
        GameCanvas.backupAwardFinalBoss = false;
        GameCanvas.backupAwardType4Kills = false;
        GameCanvas.backupAwardNoGameOver = false;
        GameCanvas.backupAwardNoDamage = false;
        for (int i = 0; i < 7; ++i) {
            GameCanvas.backupNoDamageWorlds[i] = false;
        }
        GameCanvas.backupKind3Kills = 0;
    }
    // Restores the values saved by createBackup, at most once per backup.
    private static void restoreBackup() {
        if (GameCanvas.backupConsumed) {
            return;
        }
        GameCanvas.backupConsumed = true;
        // Values are replaced rather than added, so live progress made since createBackup is
        // discarded.
        GameCanvas.playSeconds = GameCanvas.backupPlaySeconds;
        GameCanvas.winCount = GameCanvas.backupWinCount;
        GameCanvas.normalWins = GameCanvas.backupNormalWins;
        GameCanvas.hardWins = GameCanvas.backupHardWins;
        GameCanvas.stat13 = GameCanvas.savedStat13;
        GameCanvas.stat7 = GameCanvas.savedStat7;
        GameCanvas.profileKind1Kills = GameCanvas.backupKind1Kills;
        GameCanvas.kind2Kills = GameCanvas.backupKind2Kills;
        GameCanvas.killCount = GameCanvas.backupKillCount;
        GameCanvas.stat6 = GameCanvas.savedStat6;
        GameCanvas.totalScore = GameCanvas.savedTotalScore;
        GameCanvas.awardScore = GameCanvas.totalScore;
        // As in mergeServerStats, the score achievements only turn on; restoring a lower total
        // leaves awardScore20k to awardScore80k set.
        if (GameCanvas.awardScore >= 20000) {
            GameCanvas.awardScore20k = true;
        }
        if (GameCanvas.awardScore >= 40000) {
            GameCanvas.awardScore40k = true;
        }
        if (GameCanvas.awardScore >= 80000) {
            GameCanvas.awardScore80k = true;
        }
        GameCanvas.awardNormalWin = (GameCanvas.normalWins > 0);
        GameCanvas.awardHardWin = (GameCanvas.hardWins > 0);
        GameCanvas.kind1Kills = GameCanvas.profileKind1Kills;
        GameCanvas.awardKind1Kills = (GameCanvas.kind1Kills >= 200);
        // Chained assignment sets the live unlock flag and its achievement from the snapshot in
        // one step, and unlike the OR merge in mergeServerStats it can clear a flag.
        GameCanvas.awardLevel2 = GameCanvas.profileAwardLevel2 = GameCanvas.backupAwardLevel2;
        GameCanvas.awardLevel5 = GameCanvas.profileAwardLevel5 = GameCanvas.backupAwardLevel5;
        GameCanvas.awardBoss23 = GameCanvas.profileAwardBoss23 = GameCanvas.backupAwardBoss23;
        GameCanvas.awardLevel11 = GameCanvas.profileAwardLevel11 = GameCanvas.backupAwardLevel11;
        GameCanvas.awardBoss34 = GameCanvas.profileAwardBoss34 = GameCanvas.backupAwardBoss34;
        GameCanvas.awardBoss41 = GameCanvas.profileAwardBoss41 = GameCanvas.backupAwardBoss41;
        GameCanvas.awardFinalBoss = GameCanvas.profileAwardFinalBoss = GameCanvas.backupAwardFinalBoss;
        GameCanvas.awardType4Kills = GameCanvas.profileAwardType4Kills = GameCanvas.backupAwardType4Kills;
        GameCanvas.awardNoGameOver = GameCanvas.profileAwardNoGameOver = GameCanvas.backupAwardNoGameOver;
        GameCanvas.awardNoDamage = GameCanvas.profileAwardNoDamage = GameCanvas.backupAwardNoDamage;
        for (int i = 0; i < 7; ++i) {
            GameCanvas.noDamageWorlds[i] = GameCanvas.profileNoDamageWorlds[i] = GameCanvas.backupNoDamageWorlds[i];
        }
        // The bonus count and its check copy are restored together, and awardKind3Kills is
        // recomputed from them against 200.
        GameCanvas.kind3Kills = GameCanvas.profileKind3Kills = GameCanvas.backupKind3Kills;
        GameCanvas.awardKind3Kills = (GameCanvas.kind3Kills >= 200);
    }
    /**
     * Snapshots every counter and unlock flag that restoreBackup puts back, and arms the snapshot
     * by clearing backupConsumed. Achieved flags are not stored because restoreBackup derives them
     * again.
     */
    private static void createBackup() {
        GameCanvas.backupConsumed = false;
        GameCanvas.backupPlaySeconds = GameCanvas.playSeconds;
        GameCanvas.backupWinCount = GameCanvas.winCount;
        GameCanvas.backupNormalWins = GameCanvas.normalWins;
        GameCanvas.backupHardWins = GameCanvas.hardWins;
        GameCanvas.savedStat13 = GameCanvas.stat13;
        GameCanvas.savedStat7 = GameCanvas.stat7;
        GameCanvas.backupKind1Kills = GameCanvas.profileKind1Kills;
        GameCanvas.backupKind2Kills = GameCanvas.kind2Kills;
        GameCanvas.backupKillCount = GameCanvas.killCount;
        GameCanvas.savedStat6 = GameCanvas.stat6;
        GameCanvas.savedTotalScore = GameCanvas.totalScore;
        GameCanvas.backupAwardLevel2 = GameCanvas.profileAwardLevel2;
        GameCanvas.backupAwardLevel5 = GameCanvas.profileAwardLevel5;
        GameCanvas.backupAwardBoss23 = GameCanvas.profileAwardBoss23;
        GameCanvas.backupAwardLevel11 = GameCanvas.profileAwardLevel11;
        GameCanvas.backupAwardBoss34 = GameCanvas.profileAwardBoss34;
        GameCanvas.backupAwardBoss41 = GameCanvas.profileAwardBoss41;
        GameCanvas.backupAwardFinalBoss = GameCanvas.profileAwardFinalBoss;
        GameCanvas.backupAwardType4Kills = GameCanvas.profileAwardType4Kills;
        GameCanvas.backupAwardNoGameOver = GameCanvas.profileAwardNoGameOver;
        GameCanvas.backupAwardNoDamage = GameCanvas.profileAwardNoDamage;
        for (int i = 0; i < 7; ++i) {
            GameCanvas.backupNoDamageWorlds[i] = GameCanvas.profileNoDamageWorlds[i];
        }
        GameCanvas.backupKind3Kills = GameCanvas.profileKind3Kills;
    }
    /**
     * Builds the layout mergeServerStats parses: ten characters for the named flags, from
     * profileAwardLevel2 to profileAwardNoDamage, then seven for profileNoDamageWorlds, then
     * profileKind3Kills in decimal. With only profileAwardLevel2 set and a bonus count of 7, the
     * result is "1", sixteen "0" characters, then "7".
     */
    private static String buildUnlockString() {
        final String s = "" + (GameCanvas.profileAwardLevel2 ? "1" : "0");
        final String s2 = s + (GameCanvas.profileAwardLevel5 ? "1" : "0");
        final String s3 = s2 + (GameCanvas.profileAwardBoss23 ? "1" : "0");
        final String s4 = s3 + (GameCanvas.profileAwardLevel11 ? "1" : "0");
        final String s5 = s4 + (GameCanvas.profileAwardBoss34 ? "1" : "0");
        final String s6 = s5 + (GameCanvas.profileAwardBoss41 ? "1" : "0");
        final String s7 = s6 + (GameCanvas.profileAwardFinalBoss ? "1" : "0");
        final String s8 = s7 + (GameCanvas.profileAwardType4Kills ? "1" : "0");
        final String s9 = s8 + (GameCanvas.profileAwardNoGameOver ? "1" : "0");
        String string = s9 + (GameCanvas.profileAwardNoDamage ? "1" : "0");
        for (int i = 0; i < 7; ++i) {
            string += (GameCanvas.profileNoDamageWorlds[i] ? "1" : "0");
        }
        return string + "" + GameCanvas.profileKind3Kills;
    }
    /**
     * Builds 17 comma-separated fields, one per award flag from awardScore20k to awardKind1Kills.
     * An earned flag writes its achievementValues entry and an unearned one writes 0. If only
     * awardScore40k holds and achievementValues[1] is 25, the string begins "0,25,0," and
     * contains 16 commas.
     */
    private static String buildAchievementString() {
        final String s = "" + (GameCanvas.awardScore20k ? GameCanvas.achievementValues[0] + "" : "0") + ",";
        final String s2 = s + (GameCanvas.awardScore40k ? GameCanvas.achievementValues[1] + "" : "0") + ",";
        final String s3 = s2 + (GameCanvas.awardScore80k ? GameCanvas.achievementValues[2] + "" : "0") + ",";
        final String s4 = s3 + (GameCanvas.awardLevel2 ? GameCanvas.achievementValues[3] + "" : "0") + ",";
        final String s5 = s4 + (GameCanvas.awardLevel5 ? GameCanvas.achievementValues[4] + "" : "0") + ",";
        final String s6 = s5 + (GameCanvas.awardBoss23 ? GameCanvas.achievementValues[5] + "" : "0") + ",";
        final String s7 = s6 + (GameCanvas.awardLevel11 ? GameCanvas.achievementValues[6] + "" : "0") + ",";
        final String s8 = s7 + (GameCanvas.awardBoss34 ? GameCanvas.achievementValues[7] + "" : "0") + ",";
        final String s9 = s8 + (GameCanvas.awardBoss41 ? GameCanvas.achievementValues[8] + "" : "0") + ",";
        final String s10 = s9 + (GameCanvas.awardFinalBoss ? GameCanvas.achievementValues[9] + "" : "0") + ",";
        final String s11 = s10 + (GameCanvas.awardType4Kills ? GameCanvas.achievementValues[10] + "" : "0") + ",";
        final String s12 = s11 + (GameCanvas.awardNormalWin ? GameCanvas.achievementValues[11] + "" : "0") + ",";
        final String s13 = s12 + (GameCanvas.awardHardWin ? GameCanvas.achievementValues[12] + "" : "0") + ",";
        final String s14 = s13 + (GameCanvas.awardNoGameOver ? GameCanvas.achievementValues[13] + "" : "0") + ",";
        final String s15 = s14 + (GameCanvas.awardNoDamage ? GameCanvas.achievementValues[14] + "" : "0") + ",";
        final String s16 = s15 + (GameCanvas.awardKind3Kills ? GameCanvas.achievementValues[15] + "" : "0") + ",";
        return s16 + (GameCanvas.awardKind1Kills ? GameCanvas.achievementValues[16] + "" : "0");
    }
    /**
     * A missing slot turns into the text "null", which parseInt rejects. That case and any other
     * failure yield 0, so absent slots add nothing in mergeServerStats.
     */
    private static int getSavedInt(final int slot) {
        try {
            return Integer.parseInt(GameCanvas.savedValues.get(new Integer(slot)) + "");
        }
        catch (Exception ex) {
            return 0;
        }
    }
    /**
     * Concatenation with "" converts the stored object to text, and a missing slot gives "". Only
     * an exception from the lookup itself, such as savedValues being null, returns null.
     */
    private static String getSavedString(final int slot) {
        try {
            return (GameCanvas.savedValues.containsKey(new Integer(slot)) ? GameCanvas.savedValues.get(new Integer(slot)) : "") + "";
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Stops at the first match, so duplicate ids change nothing, and an empty array always gives
     * false.
     */
    private static boolean isOwnedId(final int id) {
        for (int i = 0; i < GameCanvas.ownedIds.length; ++i) {
            if (GameCanvas.ownedIds[i] == id) {
                return true;
            }
        }
        return false;
    }
    // One step of loading a level; sprite data is loaded in steps 9..19, images in steps 21..32.
    private static void loadLevelStep(final long time) {
        // After the switch, markLoadProgress runs and loadStep rises by one. Any step that assigns
        // loadStep therefore lands one past the value it set.
        switch (GameCanvas.loadStep) {
            case 0: {
                changeState(2);
                break;
            }
            case 1: {
                unloadLevel(false);
                break;
            }
            case 2: {
                unloadResources();
                // Sprites and caches are released before System.gc so their memory can be
                // reclaimed before the level archive is opened.
                releaseCaches();
                System.gc();
                break;
            }
            case 3: {
                resetPlayer();
                resetEnemies();
                resetCamera();
                GameCanvas.musicTrack = GameCanvas.levelNumber;
                changeState(0);
                // The levels archive stays open across calls until step 4 reads this level's entry
                // and closes it.
                ResourceLoader.open("levels", 44, Font.levelsIndex);
                readLevelList();
                break;
            }
            case 4: {
                // Subtraction binds tighter than the shift, so the entry is 1 + 2 * (levelNumber -
                // 1): level 1 reads entry 1 and level 3 reads entry 5. Only the int at offset 0 is
                // kept, and the array is dropped before parseLevel runs.
                GameCanvas.levelData = ResourceLoader.readEntry(1 + (GameCanvas.levelNumber - 1 << 1));
                ResourceLoader.close();
                GameCanvas.levelHeader = DataReader.readInt(GameCanvas.levelData, 0);
                GameCanvas.levelData = null;
                System.gc();
                parseLevel();
                break;
            }
            case 5: {
                applyDamage(GameCanvas.tilesetIndex, GameCanvas.tilesetVariant);
                break;
            }
            case 6: {
                setupLevel();
                // Set only after setupLevel returns, so the flag is never true for a half-built
                // level.
                GameCanvas.levelInitialized = true;
                break;
            }
            case 7: {
                loadLevel(false);
                break;
            }
            case 8: {
                // Opens the sprite archive that the default branch reads over the following calls,
                // starting from slot 0.
                ResourceLoader.open("res_sprites", 61, Font.spritesIndex);
                GameCanvas.resourceCursor = 0;
                break;
            }
            case 33: {
                // Runs when loadStep reaches 33 by counting, or after the image loop finishes: it
                // sets 32 and the trailing increment makes it 33.
                ResourceLoader.close();
                break;
            }
            case 34: {
                loadLevel(true);
                break;
            }
            case 35: {
                initLevelObjects();
                break;
            }
            case 36: {
                resetLevel(time);
                break;
            }
            default: {
                // loaded counts resources loaded in this call. Because resourceCursor keeps the
                // last slot loaded, the next call rescans that slot and skips it, since it is no
                // longer null.
                int loaded = 0;
                if (GameCanvas.loadStep < 20) {
                    int index;
                    for (index = GameCanvas.resourceCursor; index < 61 && loaded < GameCanvas.loadsPerStep; ++index) {
                        // Before slot 1 is considered, the selected character's sprite is loaded,
                        // or character 0's when only one character exists; this load is not
                        // counted in loaded.
                        if (index == 1) {
                            if (Font.characters.length <= 1) {
                                if (GameCanvas.sprites[GameCanvas.hudSpriteIds[0]] == null) {
                                    loadResource(GameCanvas.hudSpriteIds[0], 0);
                                }
                            }
                            else if (GameCanvas.sprites[GameCanvas.hudSpriteIds[GameCanvas.languageIndex]] == null) {
                                loadResource(GameCanvas.hudSpriteIds[GameCanvas.languageIndex], 0);
                            }
                        }
                        if (GameCanvas.spriteNeeded[index] && GameCanvas.sprites[index] == null) {
                            loadResource(index, 0);
                            ++loaded;
                            GameCanvas.resourceCursor = index;
                        }
                    }
                    // Finishing all 61 slots switches archives. loadStep becomes 20, the trailing
                    // increment makes it 21, and the next call enters the image loop with
                    // res_images open.
                    if (index >= 61) {
                        GameCanvas.loadStep = 20;
                        GameCanvas.resourceCursor = 0;
                        ResourceLoader.close();
                        System.gc();
                        ResourceLoader.open("res_images", 61, Font.imagesIndex);
                    }
                    break;
                }
                int index;
                for (index = GameCanvas.resourceCursor; index < 61 && loaded < GameCanvas.loadsPerStep; ++index) {
                    // This loop reads .image directly, so every flagged sprite and the selected
                    // character's sprite must already be loaded. The test always uses the selected
                    // character's entry, while the load uses character 0 when only one exists.
                    if (index == 1 && GameCanvas.sprites[GameCanvas.hudSpriteIds[GameCanvas.languageIndex]].image == null) {
                        if (Font.characters.length <= 1) {
                            loadImages(GameCanvas.hudImageIds[0], 0);
                        }
                        else {
                            loadImages(GameCanvas.hudImageIds[GameCanvas.languageIndex], 0);
                        }
                    }
                    if (GameCanvas.spriteNeeded[index] && GameCanvas.sprites[index].image == null) {
                        loadImages(index, 0);
                        ++loaded;
                        GameCanvas.resourceCursor = index;
                    }
                }
                // The trailing increment turns 32 into 33, so the next call runs case 33.
                if (index >= 61) {
                    GameCanvas.loadStep = 32;
                    GameCanvas.resourceCursor = 0;
                }
                break;
            }
        }
        markLoadProgress();
        ++GameCanvas.loadStep;
    }
    private static void restartLevelStep(final long time) {
        // A shorter sequence for replaying the current level: it clears tilesDrawn and the level,
        // reloads with loadLevel(false) then loadLevel(true), reinitialises objects and passes
        // time to resetLevel. It reopens no archive and reloads no sprites, and steps past 4 only
        // advance loadStep.
        switch (GameCanvas.loadStep) {
            case 0: {
                GameCanvas.tilesDrawn = false;
                unloadLevel(false);
                break;
            }
            case 1: {
                loadLevel(false);
                break;
            }
            case 2: {
                loadLevel(true);
                break;
            }
            case 3: {
                initLevelObjects();
                changeState(0);
                break;
            }
            case 4: {
                resetLevel(time);
                break;
            }
            default: {
                break;
            }
        }
        markLoadProgress();
        ++GameCanvas.loadStep;
    }
    private static void loadMenuStep() {
        // When the page on top of pageStack is 4 or 18, the bonus path is taken throughout. Step 0
        // calls prepareBonus instead of unloadLevel, and sprites 53 and 54 are loaded along with
        // the two bonus actors.
        final boolean bonusLevel = GameCanvas.pageStack[GameCanvas.pageDepth] == 4 || GameCanvas.pageStack[GameCanvas.pageDepth] == 18;
        switch (GameCanvas.loadStep) {
            case 0: {
                if (bonusLevel) {
                    Font.prepareBonus();
                    break;
                }
                unloadLevel(true);
                break;
            }
            case 1: {
                loadLanguageLabels();
                resetPlayer();
                resetEnemies();
                break;
            }
            case 2: {
                Font.loadTextBlock(5);
                Font.loadTextBlock(3);
                Font.loadTextBlock(4);
                break;
            }
            case 3: {
                Font.loadTextBlock(1);
                break;
            }
            case 4: {
                Font.loadTextBlock(2);
                break;
            }
            case 5: {
                Font.loadTextBlock(0);
                Font.loadTextBlock(6);
                if (GameCanvas.loadingText == null) {
                    // Assigned only while still null, so a loading text set earlier is kept.
                    GameCanvas.loadingText = Font.getText(190);
                }
                // Sprite data is loaded in steps 5 and 6, and the matching loadImages calls follow
                // in steps 7 to 10 with the same second argument, 1 for slot 0 and 16 for slot 59.
                loadResource(0, 1);
                break;
            }
            case 6: {
                loadResource(45, 0);
                if (bonusLevel) {
                    loadResource(53, 0);
                    loadResource(54, 0);
                }
                loadResource(55, 0);
                loadResource(56, 0);
                loadResource(57, 0);
                loadResource(60, 0);
                if (GameCanvas.endingPending) {
                    loadResource(58, 0);
                }
                loadResource(59, 16);
                // Runs only on the bonus path with onlineEnabled set.
                if (bonusLevel && GameCanvas.onlineEnabled) {
                    setTextChoiceFlags();
                }
                // centre the menu text, at most 156 pixels wide, between the side frames
                final int sideWidth = GameCanvas.sprites[45].measure(3, 1);
                // Example with a side frame 40 wide and lineHeight 14: 320 - 80 - 16 = 224, capped
                // to 156, then topPanelHeight = (320 - 156 - 16) >> 1 = 74, which is not below 40,
                // so it stays 74.
                int textWidth = 320 - 2 * sideWidth - (Font.lineHeight + 2);
                if (156 < textWidth) {
                    textWidth = 156;
                }
                GameCanvas.topPanelHeight = 320 - textWidth - (Font.lineHeight + 2) >> 1;
                // Clamps the menu so it never starts inside the side frame; measure is called
                // again with the same arguments.
                final int minLeft = GameCanvas.sprites[45].measure(3, 1);
                if (minLeft > GameCanvas.topPanelHeight) {
                    GameCanvas.topPanelHeight = minLeft;
                }
                GameCanvas.bottomPanelHeight = GameCanvas.topPanelHeight;
                GameCanvas.barY = GameCanvas.sprites[59].measure(1, 0);
                break;
            }
            case 7: {
                GameCanvas.musicTrack = 34;
                changeState(0);
                loadImages(0, 1);
                break;
            }
            case 8: {
                loadImages(45, 0);
                break;
            }
            case 9: {
                if (bonusLevel) {
                    loadImages(54, 0);
                    // 122880 and 163840 are 120 << 10 and 160 << 10, and the marker uses the same
                    // shift on 120 and 160 minus the view offsets, so both actors take positions
                    // scaled by 1024.
                    GameCanvas.bonusBackground = new Actor(54, GameCanvas.sprites[54], 0, 122880, 163840, 0, 0);
                    loadImages(53, 0);
                    GameCanvas.bonusMarker = new Actor(53, GameCanvas.sprites[53], 0, 120 - GameCanvas.viewOffsetX << 10, 160 - GameCanvas.viewOffsetY << 10, 0, 0);
                }
                loadImages(55, 0);
                loadImages(56, 0);
                break;
            }
            case 10: {
                loadImages(57, 0);
                loadImages(60, 0);
                if (GameCanvas.endingPending) {
                    loadImages(58, 0);
                }
                loadImages(59, 16);
                break;
            }
            case 11: {
                // Four actors share sprite 56 and differ only in frame, 7 to 10.
                GameCanvas.arrowUp = new Actor(53, GameCanvas.sprites[56], 7, 0, 0, 0, 0);
                GameCanvas.arrowDown = new Actor(53, GameCanvas.sprites[56], 8, 0, 0, 0, 0);
                GameCanvas.arrowLeft = new Actor(53, GameCanvas.sprites[56], 9, 0, 0, 0, 0);
                GameCanvas.arrowRight = new Actor(53, GameCanvas.sprites[56], 10, 0, 0, 0, 0);
                break;
            }
            case 12: {
                Font.prepareMenus();
                break;
            }
            case 13: {
                GameCanvas.levelSelectPlay = false;
                resetCamera();
                // Both tables are sized by Font.characters.length, but seven entries are written,
                // so at least seven characters must exist. The order is 46, 47, 49, 50, 48, 51,
                // 52, so index 2 maps to slot 49 and index 4 to slot 48.
                GameCanvas.hudSpriteIds = new int[Font.characters.length];
                GameCanvas.hudImageIds = new int[Font.characters.length];
                GameCanvas.hudSpriteIds[0] = 46;
                GameCanvas.hudImageIds[0] = 46;
                GameCanvas.hudSpriteIds[1] = 47;
                GameCanvas.hudImageIds[1] = 47;
                GameCanvas.hudSpriteIds[2] = 49;
                GameCanvas.hudImageIds[2] = 49;
                GameCanvas.hudSpriteIds[3] = 50;
                GameCanvas.hudImageIds[3] = 50;
                GameCanvas.hudSpriteIds[4] = 48;
                GameCanvas.hudImageIds[4] = 48;
                GameCanvas.hudSpriteIds[5] = 51;
                GameCanvas.hudImageIds[5] = 51;
                GameCanvas.hudSpriteIds[6] = 52;
                GameCanvas.hudImageIds[6] = 52;
                // Bit 0x400 is cleared on every item of menu row 0. It is then set on item 5 when
                // onlineEnabled is set or item 4 otherwise, on item 6 when
                // Font.isOptionAvailable is false, and always on item 7.
                for (int item = 0; item < GameCanvas.menuItemFlags[0].length; ++item) {
                    GameCanvas.menuItemFlags[0][item] &= ~0x400;
                }
                if (GameCanvas.onlineEnabled) {
                    GameCanvas.menuItemFlags[0][5] |= 0x400;
                }
                else {
                    GameCanvas.menuItemFlags[0][4] |= 0x400;
                }
                if (!Font.isOptionAvailable()) {
                    GameCanvas.menuItemFlags[0][6] |= 0x400;
                }
                GameCanvas.menuItemFlags[0][7] |= 0x400;
                computeRowLayout();
                countSelectable();
                computeVisibleLimits();
                // In demo mode startEnding ends the sequence here, skipping music, gameState 4,
                // menuReady and the frame reset.
                if (GameCanvas.endingPending) {
                    startEnding();
                    break;
                }
                // Music needs soundEnabled, page 0 on top of pageStack and replayMode off; the
                // screen and state change here happen even with sound off.
                if (GameCanvas.pageStack[GameCanvas.pageDepth] == 0 && !GameCanvas.replayMode) {
                    if (GameCanvas.soundEnabled) {
                        Font.startMusic(GameCanvas.musicLooping, false);
                    }
                    GameCanvas.musicTrack = 34;
                    changeState(1);
                }
                if (GameCanvas.replayMode && GameCanvas.loggedIn) {
                    startTutorial();
                }
                // Marks the menu as ready; resetting sprite 0's frame relies on its image having
                // been loaded in step 7.
                GameCanvas.gameState = 4;
                GameCanvas.menuReady = true;
                GameCanvas.sprites[0].image.setFrame(0);
                break;
            }
            default: {
                break;
            }
        }
        markLoadProgress();
        ++GameCanvas.loadStep;
    }
}
