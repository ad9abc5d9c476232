/*
 * Draws and drives a menu-style screen with a scrolling list, paired option rows and a paged
 * detail view, and queues the remote requests that these menus need. Input handling changes shared
 * static cursors: scrollIndex, pageIndex, awardTopRow and menuTarget. The drawing methods read
 * those same fields on the next paint. Each request method fills requestSteps with a list of step
 * codes and starts a worker thread. performStep then turns each code into one call on dataHandler.
 * checkCompletion and parseTimestamps keep the achievement flags and eventStamps up to date.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long frameTime;
    public static long frameDelta;
    private static long keysPressedBuffer;
    public static GameCanvas instance;
    public static Random random;
    private static byte screenMode;
    public static GameStatus dataHandler;
    private static String sessionId;
    public static String playerName;
    public static String password;
    public static String userEmail;
    public static String recoveryName;
    public static String serverUrl;
    public static int appId;
    public static String clientVersion;
    public static boolean networkEnabled;
    public static Hashtable savedValues;
    public static int errorCode;
    private static int requestIndex;
    /**
     * Ordered step codes for the current request sequence; performStep maps each code to one
     * dataHandler call, and code 100 maps to resetState.
     */
    private static int[] requestSteps;
    public static int[][] cellGrid;
    public static Splatterhouse midlet;
    public static Sprite[] sprites;
    public static boolean[] enabledFlags;
    public static InputState arrowLeft;
    public static InputState arrowRight;
    public static int entriesPerChunk;
    public static int[] eventQueue;
    /**
     * Pixel heights of option-row pairs, filled by computeRowHeights; sized to 18 entries by
     * initRowHeights, of which indices 0 to 16 are written.
     */
    public static int[] awardRowHeights;
    public static int health;
    public static int eventCount;
    /**
     * First option row shown; handleInput keeps it between 0 and awardScrollMax.
     */
    public static int awardTopRow;
    /**
     * Lowest option row index from which the rows through 16 still fit on screen, set by
     * computeRowHeights.
     */
    public static int awardScrollMax;
    public static int coins;
    public static int startHealth;
    /**
     * Only the first seven flags count toward allSolved in checkCompletion.
     */
    public static boolean[] achievementFlags;
    public static boolean allSolved;
    public static int stageScore;
    public static int playSeconds;
    public static int focusIndex;
    public static int draws;
    public static int ammo2;
    public static int coins2;
    public static int keysCollected;
    public static int levelPower;
    public static int bonus;
    public static int combo;
    public static int rank;
    public static int streak;
    public static int totalKills;
    public static int waveCount;
    public static boolean profileAwardNoDamage;
    public static boolean[] profileNoDamageWorlds;
    public static int[] pageStack;
    public static String[][] labelGrid;
    public static int itemTotal;
    public static int scrollIndex;
    public static int pageDepth;
    public static int menuTarget;
    public static int pageIndex;
    /**
     * Visible row capacity of a list; the detail list gives two lines to each entry, so its code
     * divides this by 2.
     */
    public static int listRows;
    public static String saveNameB;
    public static byte[][] actionCodes;
    public static int boardTitleId;
    /**
     * Pages of String[][] for the detail list, selected by pageIndex; within a page, data rows
     * start at index 1.
     */
    public static Vector entryList;
    public static Thread worker;
    /**
     * Event times in milliseconds; entry 14 is stamped when every group is solved.
     */
    public static long[] eventStamps;
    public static int currentStage;
    public static int heroHealth;

    /**
     * Draws rows of labelGrid starting at scrollIndex, from y = top down to a bottom limit that
     * leaves room for one text line, 2 pixels and sprite part (5,0). It then draws a frame and,
     * when there are more items than fit, a scroll bar at x 234.
     */
    private static void drawEntryList(Graphics graphics, int top) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        int startY = top;
        int endY = 320 - Font.lineHeight - 2 - sprites[56].sizeOf(5, 0);
        Font.setFrame(0, -1);
        Font.setStyle(0);
        // After these two checks listRows always equals (endY - startY) / lineHeight. For
        // example, a 200-pixel span with 16-pixel lines gives 12 rows, whatever the old value was.
        if (listRows * Font.lineHeight > endY - startY) {
            listRows = (endY - startY) / Font.lineHeight;
        }
        if ((listRows + 1) * Font.lineHeight <= endY - startY) {
            listRows = (endY - startY) / Font.lineHeight;
        }
        // Stops at either the visible capacity or the end of the data, so a short list draws fewer
        // rows and leaves no gap checks to the caller.
        for (int row = scrollIndex; row < scrollIndex + listRows && row < itemTotal; row++) {
            Font.drawText(graphics, Font.fit(labelGrid[row][0]), 18, top, 8);
            Font.drawText(graphics, Font.fit(labelGrid[row][1]), 18, top, 4);
            Font.drawText(graphics, Font.fit(labelGrid[row][2]), 30, top, 4);
            top += Font.lineHeight;
        }
        drawFrame(graphics, sprites[56].offsetOf(5, 2) + 1, 234, startY, endY, false);
        // The scroll bar only appears when not all items fit; below this condition, itemTotal -
        // listRows is at least 1, so the division below never divides by zero.
        if (itemTotal > listRows) {
            int tileH = sprites[56].sizeOf(6, 0);
            int capH = sprites[56].sizeOf(6, 2);
            int thumbH = sprites[56].sizeOf(6, 3);
            int trackTop = startY + capH;
            int trackBottom = endY - capH;
            // Integer division can leave a gap shorter than one tile; the extra tile drawn at
            // trackBottom - tileH covers it.
            for (int t = 0; t < (trackBottom - trackTop) / tileH; t++) {
                sprites[56].paintPart(graphics, 6, 0, 234, trackTop + t * tileH, 0);
            }
            sprites[56].paintPart(graphics, 6, 0, 234, trackBottom - tileH, 0);
            sprites[56].paintPart(graphics, 6, 1, 234, trackTop - capH, 0);
            sprites[56].paintPart(graphics, 6, 2, 234, trackBottom, 0);
            // Uses fixed point with 10 fractional bits. The shift binds after the subtraction, and
            // the multiply runs before the right shift. Example: a 200-pixel track with capH 4 and
            // thumbH 10 leaves 182 pixels. With 20 items and 12 visible there are 8 steps, so the
            // step is (182 << 10) / 8 = 23296, and scrollIndex 3 gives 69888 >> 10 = 68 pixels
            // below trackTop.
            int thumbY = trackTop + (scrollIndex * ((trackBottom - trackTop - thumbH << 10) / (itemTotal - listRows)) >> 10);
            // Rounding down can leave the thumb short of the end at the last position, so that
            // case snaps it flush to the bottom of the track.
            if (scrollIndex == itemTotal - listRows) {
                thumbY = trackBottom - thumbH;
            }
            sprites[56].paintPart(graphics, 6, 3, 234, thumbY, 0);
        }
    }

    /**
     * Draws one page of entryList, two text lines per entry: two short columns and a possibly
     * shortened name on the first line, and the third column right-aligned on the second. It then
     * draws a frame and scroll bar placed half a line lower than in drawEntryList.
     */
    private static void drawDetailList(Graphics graphics, int top) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        int startY = top;
        // The right column's inset is widened by 6 pixels when a scroll bar will be drawn, so the
        // text does not run under it.
        int rightEdge = 12 + sprites[56].offsetOf(6, 0);
        if (itemTotal > listRows / 2) {
            rightEdge += 6;
        }
        Font.setFrame(0, -1);
        Font.setStyle(0);
        int y = top + Font.lineHeight;
        // A page of exactly four items starts one line lower.
        if (itemTotal == 4) {
            y += Font.lineHeight;
        }
        for (int row = scrollIndex; row < scrollIndex + listRows / 2 && row < itemTotal; row++) {
            // Draws nothing when there is no page list or pageIndex is past its end, but the
            // frame and scroll bar below are still drawn.
            if (entryList != null && pageIndex < entryList.size()) {
                String[][] entry;
                Font.measure((entry = (String[][]) entryList.elementAt(pageIndex))[row + 1][2]);
                Font.drawText(graphics, Font.fit(entry[row + 1][0]), 24, y, 8);
                Font.drawText(graphics, Font.fit(entry[row + 1][1]), 24, y, 4);
                int padding = sprites[56].offsetOf(5, 0);
                int ellipsisWidth = Font.measure("[...]");
                // Width left for the name between the side paddings of sprite part (5,0).
                int maxWidth = 228 - 2 * padding;
                saveNameB = entry[row + 1][3];
                int textWidth = Font.measure(saveNameB);
                int truncated = 0;
                int wasTruncated;
                // shorten the text until it fits next to an ellipsis
                while (true) {
                    // Captured at the start of each pass, so after the break it records whether
                    // any shortening happened. The loop removes two characters per pass until the
                    // name plus the width of "[...]" fits within maxWidth.
                    wasTruncated = truncated;
                    if (textWidth + ellipsisWidth <= maxWidth) {
                        break;
                    }
                    saveNameB = saveNameB.substring(0, saveNameB.length() - 2);
                    textWidth = Font.measure(saveNameB);
                    truncated = 1;
                }
                // The dots are appended only to a name that was shortened; a name that fits is
                // drawn unchanged.
                if (wasTruncated != 0) {
                    saveNameB = new StringBuffer().append(saveNameB).append("...").toString();
                }
                Font.drawText(graphics, Font.fit(saveNameB), 36, y, 4);
                int nextY = y + Font.lineHeight;
                Font.drawText(graphics, Font.fit(entry[row + 1][2]), 240 - rightEdge, nextY, 8);
                y = nextY + Font.lineHeight;
            }
        }
        Font.setFrame(0, -1);
        Font.setStyle(0);
        int barY = 320 - Font.lineHeight - 2 - sprites[56].sizeOf(5, 0);
        drawFrame(graphics, sprites[56].offsetOf(5, 2) + 1, 234, startY + (Font.lineHeight >> 1), barY, false);
        // Capacity here is listRows / 2 entries because each entry takes two lines; the thumb
        // math matches drawEntryList with that capacity.
        if (itemTotal > listRows / 2) {
            int tileH = sprites[56].sizeOf(6, 0);
            int capH = sprites[56].sizeOf(6, 2);
            int thumbH = sprites[56].sizeOf(6, 3);
            int trackTop = startY + capH + (Font.lineHeight >> 1);
            int trackBottom = barY - capH;
            for (int t = 0; t < (trackBottom - trackTop) / tileH; t++) {
                sprites[56].paintPart(graphics, 6, 0, 234, trackTop + t * tileH, 0);
            }
            sprites[56].paintPart(graphics, 6, 0, 234, trackBottom - tileH, 0);
            sprites[56].paintPart(graphics, 6, 1, 234, trackTop - capH, 0);
            sprites[56].paintPart(graphics, 6, 2, 234, trackBottom, 0);
            int thumbY = trackTop + (scrollIndex * ((trackBottom - trackTop - thumbH << 10) / (itemTotal - listRows / 2)) >> 10);
            if (scrollIndex == itemTotal - listRows / 2) {
                thumbY = trackBottom - thumbH;
            }
            sprites[56].paintPart(graphics, 6, 3, 234, thumbY, 0);
        }
    }

    /**
     * Draws one option as two text blocks, option and option + 1, inside equal side margins. Only
     * the first block is styled by the active flag. An icon frame is drawn at the left. Returns
     * the y for the next row, which is the two block heights plus a 6-pixel gap below the row.
     */
    private static int paintAward(Graphics graphics, int option, boolean active, int top) {
        int style;
        if (!active) {
            Font.setFrame(0, -1);
            style = 0;
        } else {
            Font.setFrame(0, -1);
            style = 1;
        }
        Font.setStyle(style);
        int iconW = sprites[45].offsetOf(0, 0);
        int margin = 8 + iconW + sprites[56].offsetOf(5, 2);
        int rowTop = top;
        int innerW = 240 - (margin << 1);
        // Block height is the count Font.fitCount returns for this text id and width, multiplied
        // by the line height.
        int rowsHeight = Font.fitCount(option, innerW) * Font.lineHeight;
        // Puts the icon near the middle of the first line: a 15-pixel line gives 7 - 1 = 6 and a
        // 16-pixel line gives 8.
        int textY = top + Font.lineHeight / 2 - Font.lineHeight % 2;
        Font.drawBox(graphics, option, margin, rowTop, innerW, rowsHeight, 0, 20);
        Font.setFrame(0, -1);
        Font.setStyle(0);
        int secondTop = top + rowsHeight;
        int secondH = Font.fitCount(option + 1, innerW) * Font.lineHeight;
        Font.drawBox(graphics, option + 1, margin, secondTop, innerW, secondH, 0, 20);
        Sprite sprite;
        Graphics g;
        int frame;
        // Icon frame 0 marks the active option and frame 4 the others; both come from sprite 45.
        if (active) {
            sprite = sprites[45];
            g = graphics;
            frame = 0;
        } else {
            sprite = sprites[45];
            g = graphics;
            frame = 4;
        }
        sprite.paintPart(g, frame, 0, iconW, textY, 0);
        return secondTop + secondH + 6;
    }

    /**
     * Polls both input states once per call, then applies the bindings for the current screen
     * type. Type 19 switches focus between option rows and the list. Any other type pages through
     * entryList and scrolls the detail list.
     */
    private static void handleInput() {
        arrowLeft.update();
        arrowRight.update();
        if (pageStack[pageDepth] == 19) {
            if (isKeyPressed(32784L, 32772L)
                    || isKeyPressed(65600L, 65792L)) {
                // menuTarget alternates 0 and 1; 0 moves the option-row offset, 1 scrolls the
                // list.
                menuTarget = (menuTarget + 1) % 2;
            } else if (isKeyPressed(8192L, 8192L)) {
                // Confirm runs the last action code listed for this screen type, then
                // reinitialises the game.
                runAction(actionCodes[pageStack[pageDepth]][actionCodes[pageStack[pageDepth]].length - 1]);
                resetInputState();
            }
            if (menuTarget != 1) {
                if (isKeyRepeated(131076L, 131136L)
                        && awardTopRow > 0) {
                    awardTopRow--;
                }
                // awardTopRow stays within 0 to awardScrollMax, the last starting row that still
                // fits everything below it.
                if (isKeyRepeated(262400L, 262160L) && awardTopRow < awardScrollMax) {
                    awardTopRow++;
                }
            } else {
                if (isKeyRepeated(131076L, 131136L)
                        && scrollIndex > 0) {
                    scrollIndex--;
                }
                // Scrolling stops once the last item is visible, keeping scrollIndex at most
                // itemTotal - listRows.
                if (isKeyRepeated(262400L, 262160L) && scrollIndex + listRows < itemTotal) {
                    scrollIndex++;
                }
            }
        } else {
            if (isKeyPressed(32784L, 32772L)) {
                // Steps back with wraparound: with three pages, 0 becomes 2. entryList must be
                // non-null here.
                pageIndex = (pageIndex != 0 ? pageIndex : entryList.size()) - 1;
                loadPageItems();
            }
            if (isKeyPressed(65600L, 65792L)) {
                // Steps forward with wraparound: with three pages, 2 becomes 0. An empty entryList
                // would divide by zero.
                pageIndex = (pageIndex + 1) % entryList.size();
                loadPageItems();
            } else if (isKeyPressed(8192L, 8192L)) {
                // The page list and stored settings are dropped before the exit action runs, so
                // they are rebuilt on the next visit.
                entryList = null;
                dataHandler.settings = null;
                runAction(actionCodes[pageStack[pageDepth]][actionCodes[pageStack[pageDepth]].length - 1]);
                resetInputState();
            }
            // With no items there is nothing to scroll, so the method returns early.
            if (itemTotal <= 0) {
                return;
            }
            if (isKeyRepeated(131076L, 131136L) && scrollIndex > 0) {
                scrollIndex--;
            }
            // Same upper bound as the other branch, but at half capacity because entries here take
            // two lines each.
            if (!isKeyRepeated(262400L, 262160L) || scrollIndex + listRows / 2 >= itemTotal) {
                return;
            }
            scrollIndex++;
        }
    }

    /**
     * Measures the height each option-row pair takes, as paintAward would draw it. For row k,
     * text id 2k + 5 is measured in style 1 and id 2k + 6 in style 0, plus the 6-pixel gap. It
     * then finds how many trailing rows fit below the header area.
     */
    private static void computeRowHeights() {
        Font.setFrame(0, -1);
        Font.setStyle(1);
        // Uses the same margin formula as paintAward, so the measured heights match what gets
        // drawn.
        int innerW = 240 - (8 + sprites[45].offsetOf(0, 0) + sprites[56].offsetOf(5, 2) << 1);
        awardRowHeights[0] = Font.fitCount(5, innerW) * Font.lineHeight;
        awardRowHeights[1] = Font.fitCount(7, innerW) * Font.lineHeight;
        awardRowHeights[2] = Font.fitCount(9, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[0] += Font.fitCount(6, innerW) * Font.lineHeight + 6;
        awardRowHeights[1] += Font.fitCount(8, innerW) * Font.lineHeight + 6;
        awardRowHeights[2] += Font.fitCount(10, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[3] = Font.fitCount(11, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[3] += Font.fitCount(12, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[4] = Font.fitCount(13, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[4] += Font.fitCount(14, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[5] = Font.fitCount(15, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[5] += Font.fitCount(16, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[6] = Font.fitCount(17, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[6] += Font.fitCount(18, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[7] = Font.fitCount(19, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[7] += Font.fitCount(20, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[8] = Font.fitCount(21, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[8] += Font.fitCount(22, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[9] = Font.fitCount(23, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[9] += Font.fitCount(24, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[10] = Font.fitCount(25, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[10] += Font.fitCount(26, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[11] = Font.fitCount(27, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[11] += Font.fitCount(28, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[12] = Font.fitCount(29, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[12] += Font.fitCount(30, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[13] = Font.fitCount(31, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[13] += Font.fitCount(32, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[14] = Font.fitCount(33, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[14] += Font.fitCount(34, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[15] = Font.fitCount(35, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[15] += Font.fitCount(36, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(1);
        awardRowHeights[16] = Font.fitCount(37, innerW) * Font.lineHeight;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        awardRowHeights[16] += Font.fitCount(38, innerW) * Font.lineHeight + 6;
        Font.setFrame(0, -1);
        Font.setStyle(0);
        // Space for the rows: the screen height minus a 24-pixel top, one header line, and the
        // same bottom reserve the lists use.
        int remaining = 320 - (24 + Font.lineHeight) - Font.lineHeight - 2 - sprites[56].sizeOf(5, 0);
        awardScrollMax = -1;
        // find the first row from which the remaining rows fit on screen
        for (int i = 16; i >= 0; i--) {
            if (remaining - awardRowHeights[i] < 0) {
                awardScrollMax = i + 1;
                break;
            }
            remaining -= awardRowHeights[i];
        }
        // When every row fits, the loop never breaks and the start row is 0.
        if (awardScrollMax == -1) {
            awardScrollMax = 0;
        }
        awardTopRow = 0;
    }

    /**
     * Sizes awardRowHeights to 18: 3 plus fifteen increments.
     */
    private static void initRowHeights() {
        health = 3;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        health++;
        awardRowHeights = new int[health];
    }

    /**
     * Marks the group of currentStage as solved, but only when startHealth matches heroHealth, not
     * everything is solved yet, and this group was not already marked. Returns true only on the
     * call that completes all seven groups.
     */
    public static boolean checkCompletion() {
        boolean solved = false;
        int group = findGroupOf(currentStage);
        if (startHealth == heroHealth && !allSolved && !achievementFlags[group]) {
            achievementFlags[group] = true;
            profileNoDamageWorlds[group] = true;
            allSolved = true;
            // Recomputed from all seven flags each time, so allSolved turns true only when the
            // last group is marked.
            for (int i = 0; i < 7; i++) {
                if (!achievementFlags[i]) {
                    allSolved = false;
                    break;
                }
            }
            profileAwardNoDamage = allSolved;
            if (allSolved) {
                // eventCount is incremented before the store, so the new entry never overwrites the
                // previous one.
                eventQueue[++eventCount] = 33;
                eventStamps[14] = System.currentTimeMillis();
                solved = true;
            }
        }
        return solved;
    }

    /**
     * Builds the step list for this request and starts it on a worker thread, after resetting
     * errorCode and restoring backups. The first call since ready was cleared adds step 100
     * (resetState) as the second step and sets ready. Later calls skip that step.
     */
    private static void login() {
        errorCode = 0;
        restoreBackups();
        if (GameStatus.ready) {
            requestSteps = new int[]{0, 1, 7, 6};
        } else {
            requestSteps = new int[]{0, 100, 1, 7, 6};
            GameStatus.ready = true;
        }
        requestIndex = 0;
        startRequestThread(requestIndex);
    }

    /**
     * Same sequence as login, with step 13 (clearValue) where login has step 1 (signIn).
     */
    private static void syncProfile() {
        errorCode = 0;
        restoreBackups();
        if (GameStatus.ready) {
            requestSteps = new int[]{0, 13, 7, 6};
        } else {
            requestSteps = new int[]{0, 100, 13, 7, 6};
            GameStatus.ready = true;
        }
        requestIndex = 0;
        startRequestThread(requestIndex);
    }

    /**
     * Two-step sequence, reset then step 3 (sendProfile). It does not restore backups first.
     */
    private static void register() {
        errorCode = 0;
        if (GameStatus.ready) {
            requestSteps = new int[]{0, 3};
        } else {
            requestSteps = new int[]{0, 100, 3};
            GameStatus.ready = true;
        }
        requestIndex = 0;
        startRequestThread(requestIndex);
    }

    /**
     * Two-step sequence, reset then step 4 (requestLocale).
     */
    private static void recoverAccount() {
        errorCode = 0;
        if (GameStatus.ready) {
            requestSteps = new int[]{0, 4};
        } else {
            requestSteps = new int[]{0, 100, 4};
            GameStatus.ready = true;
        }
        requestIndex = 0;
        startRequestThread(requestIndex);
    }

    /**
     * Clears the page list and sets boardTitleId to -1 before queuing step 8, so no stale data or
     * title id remains from an earlier run.
     */
    private static void requestOnlineScores() {
        entryList = null;
        boardTitleId = -1;
        errorCode = 0;
        if (GameStatus.ready) {
            requestSteps = new int[]{0, 8};
        } else {
            requestSteps = new int[]{0, 100, 8};
            GameStatus.ready = true;
        }
        requestIndex = 0;
        startRequestThread(requestIndex);
    }

    /**
     * Two-step sequence, reset then step 2 (requestData).
     */
    private static void logout() {
        errorCode = 0;
        if (GameStatus.ready) {
            requestSteps = new int[]{0, 2};
        } else {
            requestSteps = new int[]{0, 100, 2};
            GameStatus.ready = true;
        }
        requestIndex = 0;
        startRequestThread(requestIndex);
    }

    /**
     * Calls applyTrack(2) on the calling thread, then starts a new thread that calls
     * goToStage with the given value. The thread is kept in worker.
     */
    private static void startRequestThread(int value) {
        applyTrack(2);
        (worker = new Thread() {
            private final int stage;

            {
                stage = value;
            }

            public final void run() {
                GameCanvas.goToStage(stage);
            }
        }).start();
    }

    /**
     * Runs the step at requestIndex in requestSteps. Once the index passes the end of the list, it
     * clears dataHandler.busy and does nothing else. Every call uses appId 22.
     */
    private static void performStep(int index) {
        if (index >= requestSteps.length) {
            dataHandler.busy = false;
            return;
        }
        appId = 22;
        switch (requestSteps[requestIndex]) {
            case 0:
                dataHandler.resetSession();
                return;
            case 1:
                dataHandler.signIn(playerName, password, appId, GameStatus.clientType, clientVersion, true);
                return;
            case 2:
                dataHandler.requestData(sessionId, appId);
                break;
            case 3:
                dataHandler.sendProfile(appId, playerName, password, userEmail, "mobile", "user");
                return;
            case 4:
                dataHandler.requestLocale(appId, recoveryName, "en");
                return;
            case 5:
                // The timestamp is sent as a decimal millisecond string.
                dataHandler.sendStamp(sessionId, appId, null, null, null, new Long(System.currentTimeMillis()).toString());
                return;
            case 6:
                // Sends four counters under slots 8 to 11; case 8 below uses the same slot
                // numbers.
                dataHandler.setValue(sessionId, appId, 8, levelPower, "");
                dataHandler.setValue(sessionId, appId, 9, bonus, "");
                dataHandler.setValue(sessionId, appId, 10, combo, "");
                dataHandler.setValue(sessionId, appId, 11, coins, "");
                return;
            case 7:
                dataHandler.setValue(sessionId, appId, buildStats());
                return;
            case 8:
                // An entriesPerChunk of -1 selects the overload without the message and with a
                // null value for each slot. Both paths set boardTitleId before each slot, in the
                // order 41, 42, 40, 39.
                if (entriesPerChunk != -1) {
                    setBoardTitleId(41);
                    dataHandler.setValue(sessionId, appId, 8, entriesPerChunk);
                    setBoardTitleId(42);
                    dataHandler.setValue(sessionId, appId, 9, entriesPerChunk);
                    setBoardTitleId(40);
                    dataHandler.setValue(sessionId, appId, 10, entriesPerChunk);
                    setBoardTitleId(39);
                    dataHandler.setValue(sessionId, appId, 11, entriesPerChunk);
                    return;
                }
                setBoardTitleId(41);
                dataHandler.setValue(appId, 8, null);
                setBoardTitleId(42);
                dataHandler.setValue(appId, 9, null);
                setBoardTitleId(40);
                dataHandler.setValue(appId, 10, null);
                setBoardTitleId(39);
                dataHandler.setValue(appId, 11, null);
                return;
            case 12:
                dataHandler.setValue(sessionId, appId, "");
                return;
            case 13:
                dataHandler.clearValue(sessionId, appId);
                return;
            case 100:
                dataHandler.resetState();
                return;
            default:
                break;
        }
    }

    private static void setBoardTitleId(int progress) {
        boardTitleId = progress;
    }

    /**
     * Pairs 13 keys with 13 values by position; keys[i] belongs to values[i], so both arrays must
     * keep the same length and order. Each value is turned into text by appending it to an empty
     * string.
     */
    private static String[][] buildStats() {
        String[] keys = new String[]{"2", "3", "4", "6", "7", "8", "9", "10", "11", "13", "14", "15", "17"};
        String[] values = new String[]{new StringBuffer().append("").append(encodeScores()).toString(), new StringBuffer().append("").append(playSeconds).toString(), new StringBuffer().append("").append(focusIndex).toString(), new StringBuffer().append("").append(rank).toString(), new StringBuffer().append("").append(keysCollected).toString(), new StringBuffer().append("").append(levelPower).toString(), new StringBuffer().append("").append(bonus).toString(), new StringBuffer().append("").append(combo).toString(), new StringBuffer().append("").append(coins).toString(), new StringBuffer().append("").append(coins2).toString(), new StringBuffer().append("").append(draws).toString(), new StringBuffer().append("").append(ammo2).toString(), new StringBuffer().append("").append(encodeSettings()).toString()};
        return new String[][]{keys, values};
    }

    /**
     * Keeps a reference to the given table; assignment does not copy it.
     */
    private static void setCache(Hashtable headers) {
        savedValues = headers;
    }

    /**
     * Reads a comma-separated list of millisecond values into eventStamps by position. Part i must
     * have a matching eventStamps entry.
     */
    private static void parseTimestamps(String text) {
        long stamp = -1L;
        String[] parts = splitString(text, ",");
        for (int i = 0; i < parts.length; i++) {
            try {
                try {
                    stamp = Long.parseLong(parts[i]);
                } catch (Exception e) {
                    // An unparsable part sets stamp to 0, and the finally block still runs before
                    // the continue. Because 0 never overwrites, a bad or empty part leaves the
                    // stored value as it was.
                    stamp = 0L;
                    continue;
                }
            } finally {
                // A parsed 0 also leaves the stored entry unchanged; only a nonzero value that
                // differs is written.
                if (stamp != 0L && stamp != eventStamps[i]) {
                    eventStamps[i] = stamp;
                }
            }
        }
    }
}
