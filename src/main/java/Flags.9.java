/*
 * Draws several menu, list and overlay screens of a Canvas-based game and prepares per-entry level
 * data, all through static fields that the whole class shares. The screen kind comes from
 * levelFlags2[currentLevel2], and the layout comes from screenWidth, screenHeight, fontHeight,
 * barY and viewY. The drawing methods pick a font with setBankFrame and setSpriteFrame before
 * drawing text, and they draw decoration frames from sprites[56] and sprites[59]. dispatchMapCode
 * turns the entry chosen on the previous screen into currentCode and a follow-up text. selectLevel
 * and loadLevelFrames switch resource packs for an entry of activeIndices and cache frame arrays
 * from them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class Flags
extends Canvas
implements Runnable, PlayerListener
{

    public static final int sectionBounds[] = {
            0, 44
    };
    public static final int LEVEL_STARTS[] = {
            0, 1, 2, 6, 11, 19, 22, 25, 
            32, 39, 42, 44, 45, 55, 56, 57, 
            59, 60, 61
    };
    private static char charBuffer[];

    public static byte baseSpacing;
    public static int fontHeight;
    public static int frameCount;
    public static short[][] animationTable;
    public static byte currentPack;
    /**
     * Each value is an index into animationIndex, which gives the pack id that setPack receives
     * for that entry.
     */
    public static int activeIndices[];
    public static int animationIndex[];
    public static boolean canPause;
    private static int channelPriorities[];
    public static int activeRound;
    public static int counterL;
    public static int buttonCount;
    public static int counterP;
    public static int screenWidth;
    public static int screenHeight;
    public static String deviceId;
    public static String enemyName;
    public static String deviceModel;
    private static String entryName;
    private static String entryAlias;
    private static String cachedEmail;
    public static boolean hasSavedEntry;
    private static int clipWidths[];
    public static boolean hardMode;
    public static long timerTicks;
    public static long animTick;
    public static int gameState;
    public static SpriteData sprites[];
    public static Actor bossBox;
    public static Actor bottomPanel;
    public static int viewY;
    public static int barY;
    /**
     * Despite its name, this holds the index into activeIndices that selectLevel last chose, and
     * loadLevelFrames restores that entry's pack.
     */
    public static int bossHp;
    public static String hintText;
    public static boolean hasExtraPanel;
    /**
     * Height of each of the 17 option rows in drawStatsScreen, which subtracts it from the
     * remaining space before drawing a row.
     */
    public static int comboTable[];
    /**
     * First option row shown in drawStatsScreen; fxTotal is its maximum, and the scrollbar maths
     * divides by fxTotal, so it must not be zero there.
     */
    public static int fxCount;
    public static int fxTotal;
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
    public static boolean allDone;
    public static boolean isSkipDone;
    public static boolean extraLevelHigh;
    public static int backupCoins;
    public static int backupLives;
    public static int backupKeys;
    public static int backupGems;
    public static int arrowCount2;
    public static int currentFrames[];
    /**
     * Read at index currentLevel2 as the current screen kind, with the values 1, 2, 5, 9, 15 and
     * 19 tested in this class; index 0 is also tested on its own.
     */
    public static int levelFlags2[];
    public static int programArgs[];
    public static int choiceTable[][];
    public static String menuLabels[][];
    public static int entryCount;
    public static int rowOffset;
    public static int flashLevel;
    public static int currentCode;
    public static int activeSlot;
    public static int currentLevel2;
    public static long stageTime;
    public static boolean bonusEnabled;
    public static boolean hasWeaponB;
    public static int columnCount;
    public static int pageIndex;
    public static short enemyTable[][];
    public static short frameDataB[][];
    public static short frameDataC[][];
    public static short animTable[];
    public static short defaultScript[];
    /**
     * Row chosen by levelFlags2[currentLevel2 - 1] and column by programArgs; row 18 is rebuilt by
     * buildLevel together with the same row of animTable2.
     */
    public static int mapCodes[][];
    public static byte animTable2[][];
    public static Vector actors;
    public static int bonusLevel;
    public static int bonusStep;
    public static int bonusScore2;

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
        setBankFrame(0, -1);
        setSpriteFrame(0);
        int i1 = x - 8;
        int j1 = y - 8;
        // The right edge mirrors the left margin, so the box is centred horizontally; the bottom
        // edge leaves room for one text line, 6 px and a frame of sprites[56].
        int k1 = screenWidth - i1;
        int l1 = screenHeight - fontHeight - 6 - sprites[56].frameHeight(5, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(i1, j1, k1 - i1, l1 - j1);
        for (int row = rowOffset; row < rowOffset + h && row < entryCount; row++) {
            // Three-column rows place each line at its own y from the row number, so y itself is
            // not advanced in this branch.
            if (levelFlags2[currentLevel2] == 19 && columnCount == 1) {
                int textX = x + 24;
                int textY = y + (row - rowOffset) * fontHeight;
                drawNumber(g, encodeText(menuLabels[row][0]), textX, textY, 8);
                drawNumber(g, encodeText(menuLabels[row][1]), textX, textY, 4);
                drawNumber(g, encodeText(menuLabels[row][2]), textX + 16, textY, 4);
            } else {
                // rows of the same group share one drawn text block
                if (choiceTable[row][0] != lastGroup) {
                    lastGroup = choiceTable[row][0];
                    // The block is given the height of all rows still visible; for example, with
                    // rowOffset 2, h 5 and row 3 it gets 4 * fontHeight, so one call can lay out
                    // text running over several rows.
                    drawSpriteFrame(g, choiceTable[row][0], x, y, w, (rowOffset + h - row) * fontHeight, choiceTable[row][1], 0);
                }
                y += fontHeight;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // This tests index 0 of levelFlags2, not the current screen, so the scrollbar depends on
        // the first screen kind.
        if (levelFlags2[0] == 0 || levelFlags2[0] == 15) {
            drawScrollbar(g, i1, k1, j1, l1, true);
        }
    }


    /**
     * Chooses the top of the text panel from the orientation and screen kind, then hands
     * flashLevel to drawTextPanel as the number of visible rows.
     */
    private static void drawHud(Graphics g) {
        int w = screenWidth - 32;
        int align = 0;
        int y = barY + 32;
        if (screenWidth > screenHeight) {
            y = fontHeight + 32;
        }
        if (levelFlags2[currentLevel2] == 19) {
            y = viewY + 64;
        }
        // This compact-layout test is the same as the one in computeBottomMargin, and the two must
        // stay in step or the panel and the margin disagree.
        if ((screenHeight < 200 && entryCount > 0) || (screenWidth > screenHeight && currentLevel2 >= 1 && levelFlags2[currentLevel2 - 1] == 2)) {
            w = screenWidth - 32;
            y = 64;
        }
        drawTextPanel(g, 16, y, w - 16, flashLevel);
    }

    /**
     * Only on screen kind 1, this draws up to two centred entries stacked around the middle of the
     * area below barY, with a tiled highlight and animated side markers on the one matching
     * activeSlot.
     */
    private static void drawProgressBar(Graphics g) {
        if (levelFlags2[currentLevel2] == 1) {
            short aword0[] = null;
            int itemCount = mapCodes[1].length - 3;
            // This value is a vertical position: the midpoint between barY and the screen bottom,
            // for example (320 + 100) / 2 = 210.
            int x = (screenHeight + barY) >> 1;
            int tileWidth = sprites[56].frameWidth(0, 0);
            int spacingY = screenHeight < 200 ? fontHeight * 3 / 2 : sprites[56].frameHeight(0, 0);
            // The list starts half the items above that midpoint; with 2 items this gives 210 -
            // spacingY.
            int k = x - (itemCount >> 1) * spacingY;
            for (int i = 1; i <= 2; i++) {
                if (i == 1) {
                    aword0 = loadPlayerFrames();
                } else if (i == 2) {
                    // The second entry is skipped when there is only one active index or when
                    // levelFlags2[0] is 15.
                    if (activeIndices.length <= 1 || levelFlags2[0] == 15) {
                        continue;
                    }
                    aword0 = getSprite(145);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                int i2 = textWidth(aword0);
                setBankFrame(1, -1);
                setSpriteFrame(activeSlot == i ? 1 : 0);
                if (activeSlot == i) {
                    // highlight bar behind the selected entry
                    int tiles;
                    // The highlight holds a whole number of tiles and at least one; text 70 px
                    // wide with 32 px tiles gives 2 tiles, a 64 px bar and a left edge at
                    // (screenWidth - 64) / 2.
                    if ((tiles = i2 / tileWidth) == 0) {
                        tiles++;
                    }
                    int barWidth = tileWidth * tiles;
                    for (int n = 0; n < tiles; n++) {
                        sprites[56].drawFrame(g, 0, 0, ((screenWidth - barWidth) >> 1) + tileWidth * n, k, 0);
                    }
                    sprites[56].drawFrame(g, 1, 0, (screenWidth - barWidth) >> 1, k, 0);
                    sprites[56].drawFrame(g, 2, 0, (screenWidth + barWidth) >> 1, k, 0);
                }
                int j2 = (screenWidth - i2) >> 1;
                int j = k - spacingY / 2;
                int k2 = i2;
                drawWrapped(g, aword0, j2, j, k2, spacingY, 0, 3);
                if (activeSlot == i) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Both markers advance one step each time the selected entry is painted, so
                    // their speed follows the paint rate.
                    bossBox.update();
                    bottomPanel.update();
                    // This compares array references, so the markers are left out only when the
                    // entry's array is the same object that getSprite(145) returns.
                    if (aword0 != getSprite(145)) {
                        sprites[56].drawFrame(g, bossBox.animation, bossBox.frame, j2 - 16, j + spacingY / 2 - spacingY % 2, 0);
                        sprites[56].drawFrame(g, bottomPanel.animation, bottomPanel.frame, j2 + k2 + 16, j + spacingY / 2 - spacingY % 2, 0);
                    }
                }
                k += spacingY;
            }
        }
    }

    /**
     * Needs currentLevel2 >= 1, because it reads the code of the entry chosen on the previous
     * screen; codes not listed leave currentCode unchanged and open nothing.
     */
    private static void dispatchMapCode() {
        int mapCode = mapCodes[levelFlags2[currentLevel2 - 1]][programArgs[currentLevel2 - 1]];
        switch (mapCode) {
            case 4:
                currentCode = mapCode;
                loadPageInfo();
                return;
            case 115:
                currentCode = mapCode;
                fillMenuLabels();
                return;
            case 51:
                currentCode = mapCode;
                // With the extra panel a choice layout opens; without it only the single message
                // is shown.
                if (hasExtraPanel) {
                    layoutChoicesDefault(new int[]{69, 100, 250});
                    return;
                }
                showMessage(69);
                return;
            case 52:
                currentCode = mapCode;
                showMessage(70);
                return;
            case 53:
                currentCode = mapCode;
                showMessage(71);
                return;
            case 54:
                currentCode = mapCode;
                layoutChoicesDefault(new int[]{80, 100, 81, 100, 82, 100, 83});
                return;
            case 55:
                currentCode = mapCode;
                showMessage(103);
                return;
            case 56:
                currentCode = mapCode;
                if (hardMode) {
                    showMessage(75);
                    return;
                } else {
                    showMessage(74);
                    return;
                }
            case 57:
                currentCode = mapCode;
                if (hasExtraPanel) {
                    layoutChoicesDefault(new int[]{77, 100, 249});
                    return;
                } else {
                    showMessage(hardMode ? 76 : 77);
                    return;
                }
            default:
        }
    }

    /**
     * Works only while levelFlags2[0] is 9: on the first screen it shows one centred text, and
     * otherwise it shows a countdown.
     */
    private static void drawStageTimer(Graphics g) {
        if (levelFlags2[0] == 9) {
            if (currentLevel2 == 0) {
                setBankFrame(0, -1);
                setSpriteFrame(1);
                drawText(g, 66, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            }
            setBankFrame(1, -1);
            setSpriteFrame(2);
            int y = 80 + fontHeight + 3;
            setBankFrame(0, -1);
            setSpriteFrame(0);
            // The count drops by one every 2000 units of stageTime; for stageTime 5000 it shows 9
            // - 2 = 7, and it reaches 0 from 18000 on.
            drawNumber(g, (int) (9L - stageTime / 2000L), screenWidth >> 1, y, 3);
        }
    }

    private static void drawNoticeOverlay(Graphics g) {
        int i = 255;
        // While sprites[59] still has sequences and the timer runs, only the map is painted, at
        // level 255, or 240 during the last 29 ticks.
        if (sprites[59].imageSheet.sequenceCount > 0 && timerTicks > 0L) {
            if (timerTicks < 30L) {
                i = 240;
            }
            paintMap(g, i, true);
            return;
        }
        paintMap(g, 0, true);
        // blinking notice text
        if (animTick % 10L < 5L) {
            setBankFrame(0, -1);
            setSpriteFrame(1);
            int totalRows = countFrameLines(44, screenWidth);
            int textHeight = totalRows * fontHeight;
            // The text block sits 16 px above the sprites[59] frame, and its height is the number
            // of wrapped lines of text 44 at full width times fontHeight.
            int y = screenHeight - sprites[59].frameHeight(0, 0) - 16 - totalRows * fontHeight;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawSpriteFrame(g, 44, 0, y, screenWidth, textHeight, 0, 17);
        }
    }

    /**
     * Key input is ignored until timerTicks has counted down to zero; the tick that reaches zero
     * also returns without reading keys.
     */
    private static void updateNameEntry() {
        if (timerTicks > 0L) {
            timerTicks--;
            if (timerTicks == 0L) {
                return;
            }
        } else if (isKeyDown(540672L, 540672L)) {
            computeVisibleLimits();
            // An empty or null name or alias leaves the earlier value in place.
            if (entryName != null && entryName.compareTo("") != 0) {
                deviceId = entryName;
                setCompositeFromText(29, entryName.toUpperCase());
                animTable2[22][1] = 0;
            }
            if (entryAlias != null && entryAlias.compareTo("") != 0) {
                enemyName = entryAlias;
                setCompositeByIndex(30, 165);
            }
            // A saved entry copies the name, alias and cached email together before running
            // operation 52.
            if (hasSavedEntry && entryName != null && entryName.length() > 0) {
                deviceId = entryName;
                enemyName = entryAlias;
                deviceModel = cachedEmail;
                executeOp((byte) 52);
            }
            sprites[55].imageSheet.setSequence(0);
            // Leaving through this path always resets sprites[55] to its first sequence and moves
            // to state 4.
            gameState = 4;
        }
    }


    /**
     * The later tests win: hasWeaponB overrides bonusEnabled, which overrides the default, and
     * each match loads again.
     */
    private static short[] loadPlayerFrames() {
        short spriteId = 65;
        short aword0[] = loadSpriteWithRef(79, 3, spriteId);
        if (bonusEnabled) {
            spriteId = 46;
            aword0 = loadSpriteWithRef(79, 3, spriteId);
        }
        if (hasWeaponB) {
            spriteId = 47;
            aword0 = loadSpriteWithRef(79, 3, spriteId);
        }
        return aword0;
    }

    /**
     * Returns a frame height of sprites[59] minus 16, or a flat 16 in the compact layout that
     * drawHud also tests.
     */
    private static int computeBottomMargin() {
        int i = sprites[59].frameHeight(1, 0) - 16;
        if ((screenHeight < 200 && entryCount > 0) || (screenWidth > screenHeight && currentLevel2 >= 1 && levelFlags2[currentLevel2 - 1] == 2)) {
            i = 16;
        }
        return i;
    }

    /**
     * Rebuilds row 18 of mapCodes and animTable2 with one header slot, one slot per active index
     * and two tail slots; for 2 indices and flag set, mapCodes[18] becomes {145, 43, 43, 147,
     * 147}.
     */
    private static void buildLevel(boolean flag) {
        int l = activeIndices.length;
        mapCodes[18] = new int[1 + l + 2];
        animTable2[18] = new byte[1 + l + 2];
        mapCodes[18][0] = 145;
        animTable2[18][0] = 0;
        for (int i = 0; i < l; i++) {
            mapCodes[18][1 + i] = 43;
            if (flag) {
                animTable2[18][1 + i] = 31;
            } else {
                animTable2[18][1 + i] = 30;
            }
        }

        animTable2[18][1 + l] = 14;
        mapCodes[18][1 + l] = 147;
        if (flag) {
            animTable2[18][1 + l + 1] = 18;
            mapCodes[18][1 + l + 1] = 147;
        } else {
            animTable2[18][1 + l + 1] = 0;
            mapCodes[18][1 + l + 1] = 43;
        }
    }


    /**
     * In state 0 only pack 3 of the chosen entry is loaded; otherwise the current pack is kept
     * when it already matches, and only packs 1 and 2 are reloaded.
     */
    private static void selectLevel(final int i) {
        if (gameState == 0) {
            bossHp = i;
            unloadAllPacks();
            int bank = animationIndex[activeIndices[i]];
            setPack(bank);
            loadPack(3);
        } else {
            bossHp = i;
            // This early return skips the defaultScript and animTable lookups at the end, so those
            // keep their earlier arrays.
            if (currentPack == animationIndex[activeIndices[i]]) {
                loadPack(1);
                loadPack(2);
                if (gameState == 4) {
                    setLevelState(bonusStep, 5, bonusLevel);
                }
                return;
            }
            // A different pack is switched to before the loads, so every loadPack call that
            // follows goes with the new pack id.
            unloadAllPacks();
            setPack(animationIndex[activeIndices[i]]);
            loadPack(3);
            loadPack(1);
            loadPack(2);
            loadPack(5);
            if (gameState == 4) {
                loadPack(0);
                loadPack(6);
                setCompositeByIndex(35, 173);
                hintText = getSpriteText(179);
                loadPack(4);
                setLevelState(bonusStep, 5, bonusLevel);
            }
        }
        defaultScript = getSprite(106);
        animTable = getSprite(107);
    }

    /**
     * For each active index this unloads all packs, loads pack 5 of that entry and caches three
     * arrays, one per table; bossHp must already be a valid index.
     */
    private static void loadLevelFrames() {
        enemyTable = new short[(int) activeIndices.length][];
        frameDataB = new short[(int) activeIndices.length][];
        frameDataC = new short[(int) activeIndices.length][];
        for (int i = 0; i < activeIndices.length; i++) {
            unloadAllPacks();
            setPack(animationIndex[activeIndices[i]]);
            loadPack(5);
            enemyTable[i] = getSprite(146);
            frameDataB[i] = getSprite(147);
            frameDataC[i] = getSprite(145);
        }
        // Only the pack id is reselected afterwards; the packs loaded for the last entry in the
        // loop are not reloaded.
        setPack(animationIndex[activeIndices[bossHp]]);
    }

    private static void drawStatsScreen(Graphics g) {
        int textId = currentCode;
        if (levelFlags2[currentLevel2] != 5) {
            textId = 0;
            if (columnCount == 1) {
                textId = 115;
            }
        } else if (actors != null && pageIndex < actors.size()) {
            try {
                textId = Integer.parseInt(((String[][]) actors.elementAt(pageIndex))[0][0]);
            } catch (Exception e) {
                textId = 166;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        setBankFrame(1, -1);
        setSpriteFrame(2);
        int i = 0;
        int w = screenWidth - 32;
        int h = fontHeight;
        short composite[] = new short[1];
        composite[0] = -2;
        setComposite(38, composite);
        drawSpriteFrame(g, textId, 16, 16, w, h << 1, i, 17);
        int i14 = 32 + h;
        int i12 = textWidth(getSprite(textId));
        int i13 = (screenWidth - i12) / 2;
        int l1 = (screenWidth + i12) / 2;
        int lines;
        int top;
        int offset;
        // One-line titles centre the markers at half a line down, two-line titles at a full line;
        // with fontHeight 15 and one line, i1 = 16 + 7 - 1 = 22.
        if ((lines = countFrameLines(textId, w)) == 1) {
            top = 16;
            offset = h / 2;
        } else {
            top = 16;
            offset = h;
        }
        int i1 = top + offset - h % 2;
        int tw = sprites[56].frameWidth(9, bossBox.frame);
        // The side markers are clamped so they stay at least one marker width from either screen
        // edge.
        if (i13 - tw < 0) {
            i13 = tw;
        }
        if (l1 + tw > screenWidth) {
            l1 = screenWidth - tw;
        }
        if (levelFlags2[currentLevel2] == 19 || (levelFlags2[currentLevel2] == 5 && actors != null && actors.size() > 1)) {
            sprites[56].drawFrame(g, bossBox.animation, bossBox.frame, i13, i1, 0);
            sprites[56].drawFrame(g, bottomPanel.animation, bottomPanel.frame, l1, i1, 0);
        }
        if (levelFlags2[currentLevel2] == 5) {
            paintTextPage(g, i14);
        } else if (columnCount == 1) {
            paintPageList(g, i14);
        } else {
            int listTop = i14;
            setBankFrame(1, -1);
            setSpriteFrame(2);
            int space = screenHeight - listTop - 3 - (sprites[56].frameHeight(5, 0) << 1);
            if (screenHeight > 200) {
                space = screenHeight - listTop - fontHeight - 6 - (sprites[56].frameHeight(5, 0) << 1);
            }
            if (columnCount != 0) {
                space -= fontHeight;
            }
            // option rows from the scroll position on, each using up its height from the space left
            if (0 >= fxCount && space - comboTable[0] >= 0) {
                i14 = paintChoice(g, 5, isBossDead, i14);
                space -= comboTable[0];
            } else if (0 >= fxCount) {
                space = 0;
            }
            if (1 >= fxCount && space - comboTable[1] >= 0) {
                i14 = paintChoice(g, 7, isStageClear, i14);
                space -= comboTable[1];
            } else if (1 >= fxCount) {
                space = 0;
            }
            if (2 >= fxCount && space - comboTable[2] >= 0) {
                i14 = paintChoice(g, 9, isPlayerDead, i14);
                space -= comboTable[2];
            } else if (2 >= fxCount) {
                space = 0;
            }
            if (3 >= fxCount && space - comboTable[3] >= 0) {
                i14 = paintChoice(g, 11, firstPlantShown, i14);
                space -= comboTable[3];
            } else if (3 >= fxCount) {
                space = 0;
            }
            if (4 >= fxCount && space - comboTable[4] >= 0) {
                i14 = paintChoice(g, 13, hasAxe, i14);
                space -= comboTable[4];
            } else if (4 >= fxCount) {
                space = 0;
            }
            if (5 >= fxCount && space - comboTable[5] >= 0) {
                i14 = paintChoice(g, 15, hasChainsaw, i14);
                space -= comboTable[5];
            } else if (5 >= fxCount) {
                space = 0;
            }
            if (6 >= fxCount && space - comboTable[6] >= 0) {
                i14 = paintChoice(g, 17, hasShotgun, i14);
                space -= comboTable[6];
            } else if (6 >= fxCount) {
                space = 0;
            }
            if (7 >= fxCount && space - comboTable[7] >= 0) {
                i14 = paintChoice(g, 19, hasPistol, i14);
                space -= comboTable[7];
            } else if (7 >= fxCount) {
                space = 0;
            }
            if (8 >= fxCount && space - comboTable[8] >= 0) {
                i14 = paintChoice(g, 21, hasBat, i14);
                space -= comboTable[8];
            } else if (8 >= fxCount) {
                space = 0;
            }
            if (9 >= fxCount && space - comboTable[9] >= 0) {
                i14 = paintChoice(g, 23, hasCrowbar, i14);
                space -= comboTable[9];
            } else if (9 >= fxCount) {
                space = 0;
            }
            if (10 >= fxCount && space - comboTable[10] >= 0) {
                i14 = paintChoice(g, 25, hasTorch, i14);
                space -= comboTable[10];
            } else if (10 >= fxCount) {
                space = 0;
            }
            if (11 >= fxCount && space - comboTable[11] >= 0) {
                i14 = paintChoice(g, 27, hasRope, i14);
                space -= comboTable[11];
            } else if (11 >= fxCount) {
                space = 0;
            }
            if (12 >= fxCount && space - comboTable[12] >= 0) {
                i14 = paintChoice(g, 29, hasKey, i14);
                space -= comboTable[12];
            } else if (12 >= fxCount) {
                space = 0;
            }
            if (13 >= fxCount && space - comboTable[13] >= 0) {
                i14 = paintChoice(g, 31, hasLantern, i14);
                space -= comboTable[13];
            } else if (13 >= fxCount) {
                space = 0;
            }
            if (14 >= fxCount && space - comboTable[14] >= 0) {
                i14 = paintChoice(g, 33, allDone, i14);
                space -= comboTable[14];
            } else if (14 >= fxCount) {
                space = 0;
            }
            if (15 >= fxCount && space - comboTable[15] >= 0) {
                i14 = paintChoice(g, 35, isSkipDone, i14);
                space -= comboTable[15];
            } else if (15 >= fxCount) {
                space = 0;
            }
            if (16 >= fxCount && space - comboTable[16] >= 0) {
                paintChoice(g, 37, extraLevelHigh, i14);
            }
            // scrollbar: frame, track segments, end caps and thumb
            int barTop = listTop;
            int barX = screenWidth - 8;
            int barBottom = screenHeight - fontHeight - 6 - sprites[56].frameHeight(5, 0);
            drawScrollbar(g, sprites[56].frameWidth(5, 2) + 1, barX, barTop, barBottom, false);
            int segment = sprites[56].frameHeight(6, 0);
            int cap = sprites[56].frameHeight(6, 2);
            int thumb = sprites[56].frameHeight(6, 3);
            int trackTop = barTop + cap;
            int trackBottom = barBottom - cap;
            // Whole track segments are drawn first, then one more segment ends exactly at
            // trackBottom to cover any remainder.
            for (int n = 0; n < (trackBottom - trackTop) / segment; n++) {
                sprites[56].drawFrame(g, 6, 0, barX, trackTop + n * segment, 0);
            }
            sprites[56].drawFrame(g, 6, 0, barX, trackBottom - segment, 0);
            sprites[56].drawFrame(g, 6, 1, barX, trackTop - cap, 0);
            sprites[56].drawFrame(g, 6, 2, barX, trackBottom + cap, 0);
            // The shift binds after the subtractions, so the whole free length is scaled by 1024
            // before dividing. With a free length of 168, fxTotal 4 and fxCount 2, this gives
            // (172032 / 4 * 2) >> 10 = 84 px below trackTop.
            int thumbY = trackTop + (fxCount * ((trackBottom - trackTop - 2 * cap - thumb << 10) / fxTotal) >> 10);
            // The last position is pinned to the track end, so rounding cannot leave the thumb
            // short of the bottom.
            if (fxCount == fxTotal) {
                thumbY = trackBottom - thumb;
            }
            sprites[56].drawFrame(g, 6, 3, barX, thumbY, 0);
        }
        // The last two values of currentFrames always supply the soft-key labels.
        drawSoftKeys(g, currentFrames[currentFrames.length - 2], currentFrames[currentFrames.length - 1]);
    }


}
