/*
 * Runs the game's menu screens. Each tick, updateState reads key state and acts on the scene at
 * sceneStack[sceneDepth]: it moves the selection, scrolls text, toggles options, times splash
 * screens, or handles the outcome of a finished worker thread. paintScreen then draws the same
 * top scene: the title, the visible rows from paintMenuItems, extra widgets and the soft key
 * labels. Update and paint share only static fields, so selectedItem, cursorRow, itemCount and the
 * 1024 hidden bits must agree between them. countSelectable must run after items are hidden or
 * shown, or itemCount and the scroll window fall out of step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Main game canvas: menu input handling and menu rendering.
public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
    public static long lastPaintTime;
    public static int frameCount;
    public static long loopStart;
    public static long loopDelta;
    public static int stateFlags;
    public static GameStatus gameStatus;
    public static boolean loggedIn;
    public static String userName;
    public static String userPassword;
    public static String userEmail;
    public static String recoveryName;
    public static String savedName;
    public static String savedPassword;
    public static String savedEmail;
    public static boolean autoLogin;
    public static int resultCode; // Result of the last background request (0 = success, -1 = generic failure).
    public static int[][] messageTable; // Pairs of {result code, text id}.
    private static int bufferSize;
    /**
     * Set to 1 when scene 17 saves settings and closes.
     */
    public static int screen;
    public static Sprite[] sprites;
    public static Actor upArrow;
    public static Actor downArrow;
    public static Actor leftArrow;
    public static Actor rightArrow;
    public static int musicTrack;
    public static int barY;
    public static int viewX;
    /**
     * In scene 18, picks which backLabels entry labels the selected row.
     */
    public static int languageIndex;
    public static int viewY;
    public static int boardChunkSize;
    public static int viewWidth;
    public static int viewHeight;
    public static int keyState;
    public static int lastKey;
    public static int repeatKey;
    public static int awardScrollMax;
    public static int boardTitleId;
    public static int loadTotal;
    public static int menuX;
    public static int menuY;
    public static int[] menuItems; // Text ids: [0] title, then items, last two are the soft keys.
    /**
     * Scene ids; the current scene is the entry at sceneDepth, and popMenu lowers that depth.
     */
    public static int[] sceneStack;
    public static int scrollLines;
    public static int scrollOffset;
    public static int pageLines;
    public static int scrollTextId;
    public static int itemCount;
    /**
     * Index into menuItems. Entry 0 is the title and the last two are soft keys, so a valid
     * selection runs from 1 to menuItems.length - 3.
     */
    public static int selectedItem;
    public static int sceneDepth;
    /**
     * -1 means not started; the first tick of scene 9 or 10 seeds it with that tick's elapsed
     * time.
     */
    public static long sceneTimer;
    /**
     * One-based screen row of the selection, kept between 1 and visibleRows. The values -10, -11
     * and -9 are short-lived markers for a wrap-around.
     */
    public static int cursorRow;
    public static int visibleRows;
    public static int dialogLines;
    public static boolean paused;
    public static boolean retryLogin;
    public static short[][] backLabels;
    public static short[][] languageTitles;
    public static int dotCount; // Number of animated dots after a waiting label.
    /**
     * When true, a finished request sets musicTrack to 34 and skips the fallback pushMenu(22)
     * on failure; it is cleared after every finished request.
     */
    public static boolean startupSync;
    public static int[][] menuFlags; // Per scene item flags; 0x400 hides an item.
    /**
     * Per scene, one action byte per item index. The last entry is run by the back key and the one
     * before it by confirm while an editor is open.
     */
    public static byte[][] sceneActions;
    public static Editor activeEditor;
    /**
     * Polled in scenes 29 and 31; once it is no longer alive, its outcome in resultCode is
     * processed exactly once, because that scene is popped.
     */
    public static Thread workerThread;

    /**
     * Handles one tick of menu logic for the top scene; elapsed is in milliseconds. Many branches
     * return early so that a press used for a toggle or a scene-specific action is not also
     * treated as navigation or confirm further down.
     */
    private static void updateState(long elapsed)
    {
        // Scene 19, and scene 5 when showing text 4, hand all keys to handleInput; paintScreen
        // draws these same cases through drawStatsScreen.
        if (sceneStack[sceneDepth] == 19) {
            handleInput();
            return;
        } else if (sceneStack[sceneDepth] == 5 && scrollTextId == 4) {
            handleInput();
            return;
        } else if (sceneStack[sceneDepth] == 22) {
            // Item 6 of scene 22 is an on/off option. Any of three key-mask pairs flips
            // autoLogin and sets text param 28 to text 58 or 59. The return keeps that press
            // from also confirming.
            if (selectedItem == 6 && (isKeyPressed(32784L,
                    32772L) || isKeyPressed(65600L, 65792L) || isKeyPressed(16416L, 16416L))) {
                autoLogin = !autoLogin;
                Font.setParamText(28, autoLogin ? 58 : 59);
                return;
            }
        } else {
            if (sceneStack[sceneDepth] == 29 || sceneStack[sceneDepth] == 31) {
                // The background request has finished; handle its outcome.
                if (workerThread != null && !workerThread.isAlive()) {
                    // Sets bit value 4 in stateFlags before the waiting scene is removed.
                    stateFlags |= 4;
                    GameStatus.active = false;
                    popMenu();
                    // A second pop removes the scene that launched the wait, unless the scene
                    // below is 27 or 21, or bonus 8 is set, in which case the failure path may pop
                    // later.
                    if (sceneStack[sceneDepth] != 27) {
                        if (!hasBonus(8) && sceneStack[sceneDepth] != 21) {
                            popMenu();
                        }
                    }

                    if (startupSync) {
                        musicTrack = 34;
                    }

                    // Failure path: the user sees a message and is sent back toward scene 30.
                    if (resultCode != 0) {
                        if (hasBonus(6)) {
                            restoreHealth();
                        }

                        // -1 always shows text 191. Any other code is searched in the first 64
                        // rows of messageTable, and the first matching row's text id is shown.
                        if (resultCode == -1) {
                            spawnProjectileWrapper(191);
                        } else {
                            int index;
                            for (index = 0; index < 64; ++index) {
                                if (resultCode == messageTable[index][0]) {
                                    spawnProjectileWrapper(messageTable
                                            [index]
                                            [1]);
                                    break;
                                }
                            }

                            // index reaches 64 only if no row matched. The raw code then goes into
                            // param 36 as a decimal string, so resultCode 503 with no entry shows
                            // text 186 with "503" filled in.
                            if (index == 64) {
                                Font.setParam(36,
                                        new StringBuffer().append("").append(
                                                resultCode).toString());
                                spawnProjectileWrapper(186);
                            }
                        }

                        if (hasBonus(8)) {
                            popMenu();
                        }

                        // With no scene-34 redirect pending, landing on scene 0, or on scene 21
                        // with bonus 1, loads scene 22 so the user is not left on the bare base
                        // scene.
                        if ((sceneStack[sceneDepth] == 0 || sceneStack[sceneDepth] == 21 && hasBonus(1)) && !startupSync) {
                            pushMenu(22);
                        }

                        // If paused is false, another scene is popped and scene 22 is loaded
                        // before the flags are updated. Either way the text choice flags are
                        // rebuilt and item 2 of scene 21 and item 5 of scene 22 get the hidden
                        // bit.
                        if (retryLogin) {
                            if (!paused) {
                                popMenu();
                                resetMenuCursor();
                                pushMenu(22);
                            }

                            setTextChoiceFlags();
                            menuFlags[21][2] |= 1024;
                            menuFlags[22][5] |= 1024;
                            resetMenuCursor();
                        }

                        // Cleared on both paths so a later request starts without the flag.
                        retryLogin = false;
                        pushMenu(30);
                    } else {
                        // Success path: the first bonus that is set picks the follow-up, so the
                        // order of these checks decides the outcome when several are set.
                        retryLogin = false;
                        if (hasBonus(2)) {
                            resetErrorCode();
                            loggedIn = false;
                            Font.setParamText(32, 184);
                            if (boardChunkSize != -1) {
                                menuFlags[21][4] |= 1024;
                            }
                        } else if (hasBonus(3)) {
                            menuFlags[21][2] |= 1024;
                            popMenu();
                            pushMenu(34);
                        } else if (hasBonus(1)) {
                            if (boardChunkSize != -1) {
                                // -1025 is every bit except 1024, so this shows item 4 of scene 21
                                // again.
                                menuFlags[21][4] &= -1025;
                            }

                            // After a successful login, scenes are popped until scene 21 is on
                            // top. The hasBonus(3) test here is always false, because an earlier
                            // branch already took that case.
                            if (sceneStack[sceneDepth] != 21 && hasBonus(3)) {
                                popMenu();
                            }

                            if (sceneStack[sceneDepth] != 21) {
                                popMenu();
                            }

                            loggedIn = true;
                            Font.setParamText(32, 185);
                            // The pending profile replaces the stored one and is saved only when a
                            // non-empty name was entered.
                            if (userName != null && userName.length() > 0) {
                                savedName = userName;
                                savedPassword = userPassword;
                                savedEmail = userEmail;
                                saveProfile();
                            }

                            menuFlags[21][2] |= 1024;
                            // A zero action hides the left soft key label on item 1 of scene 22
                            // (see paintScreen).
                            sceneActions[22][1] = 0;
                            resetMenuCursor();
                        } else if (hasBonus(8)) {
                            runCommand();
                        } else if (hasBonus(4)) {
                            popMenu();
                            pushMenu(35);
                        }

                        if (hasBonus(6)) {
                            restoreCoins();
                            saveStats();
                        }

                        // Every success ends on scene 36, with itemCount recounted for its items
                        // before computeVisibleLimits.
                        pushMenu(36);
                        countSelectable();
                        computeVisibleLimits();
                    }

                    startupSync = false;
                }
            } else {
                if (sceneStack[sceneDepth] != 23 && sceneStack[sceneDepth] != 24 && sceneStack[sceneDepth] != 25 && sceneStack[sceneDepth] != 26 && sceneStack[sceneDepth] != 32 && sceneStack[sceneDepth] != 33) {
                    if (sceneStack[sceneDepth] == 36) {
                        if (isKeyPressed(16416L, 16416L) || isKeyPressed(4096L, 4096L)) {
                            runAction((byte)
                                    65);
                            applyAction();
                        }

                        return;
                    }
                } else if (activeEditor != null) {
                    activeEditor.handleKeys();
                }
            }
        }

        // Scene 21 has the same on/off option as scene 22, here on item 5.
        if (sceneStack[sceneDepth] == 21 && selectedItem == 5 && (isKeyPressed(32784L,
                32772L) || isKeyPressed(65600L, 65792L) || isKeyPressed(16416L, 16416L))) {
            autoLogin = !autoLogin;
            Font.setParamText(28, autoLogin ? 58 : 59);
            return;
        } else if (sceneStack[sceneDepth] == 17) {
            // Settings are saved before the pop; any key state is ignored for this tick.
            saveProgress();
            popMenu();
            screen = 1;
            return;
        } else if (sceneStack[sceneDepth] == 1) {
            // One key-mask pair steps the selected setting with -1 and the other two pairs with
            // +1.
            if (isKeyPressed(32784L, 32772L)) {
                changeOption(selectedItem, -1);
            } else if (isKeyPressed(65600L,
                    65792L) || isKeyPressed(16416L, 16416L)) {
                changeOption(selectedItem, 1);
            }
        }

        // Splash timer. Ticks of 50 ms reach 5000 after 100 ticks, and scene 10 then loads with
        // the timer reset to -1.
        if (sceneStack[sceneDepth] == 9) {
            sceneTimer = sceneTimer == -1L ? elapsed : sceneTimer + elapsed;
            if (sceneTimer >= 5000L) {
                sceneTimer = -1L;
                pushMenu(10);
            }
        } else if (sceneStack[sceneDepth] == 10) {
            // After 20 seconds in scene 10, restartScreen runs. The timer is not reset here, so
            // that call must leave this scene.
            sceneTimer = sceneTimer == -1L ? elapsed : sceneTimer + elapsed;
            if (sceneTimer >= 20000L) {
                restartScreen();
            }

            // Only items 1 and 2 can be picked. Stepping back from 1 gives 0, which wraps to 2,
            // and stepping forward from 2 wraps to 1; cursorRow mirrors selectedItem.
            if (isKeyRepeated(131076L, 131136L)) {
                --selectedItem;
                --cursorRow;
                if (selectedItem <= 0) {
                    selectedItem = 2;
                    cursorRow = 2;
                }
            } else if (isKeyRepeated(262400L, 262160L)) {
                ++selectedItem;
                ++cursorRow;
                if (selectedItem > 2) {
                    selectedItem = 1;
                    cursorRow = 1;
                }
            }
        } else if (scrollLines > 0) {
            // When text is scrolling, the keys move scrollOffset instead of the selection. The
            // offset stops at 0 at the top and at scrollLines - pageLines at the bottom: with 10
            // lines and a 4-line page, the offset stops at 6.
            if (isKeyRepeated(131076L, 131136L)) {
                if (scrollOffset > 0) {
                    --scrollOffset;
                }
            }

            if (isKeyRepeated(262400L, 262160L)) {
                if (scrollTextId == 4) {
                    // Text 4 uses dialogLines / 2 as its page size instead of pageLines.
                    if (scrollOffset + dialogLines / 2 < scrollLines) {
                        ++scrollOffset;
                    }
                } else if (scrollOffset + pageLines < scrollLines) {
                    ++scrollOffset;
                }
            }
        } else {
            // Move the selection, skipping hidden items and wrapping around.
            if (isKeyRepeated(131076L, 131136L) || isKeyPressed(131076L, 131136L)) {
                // Steps back past hidden items (bit 1024). In scene 1, item 2 is also skipped when
                // Font.textIds has at most one entry. Going below 1 wraps to the last real item
                // and marks cursorRow with -10. At least one item must be selectable, or this loop
                // never ends.
                do {
                    --selectedItem;
                    if (selectedItem <= 0) {
                        selectedItem = menuItems.length - 3;
                        cursorRow = -10;
                    }
                } while ((menuItems[selectedItem] & 1024) != 0 || Font.textIds.length <= 1 && sceneStack[sceneDepth] == 1 && selectedItem == 2);

                // A marker of -10 becomes -11 here and sends the cursor to the bottom row.
                // Otherwise the row stops at 1 and the list scrolls instead: with cursorRow 1,
                // moving back from item 3 to item 2 gives 0, which is clamped to 1.
                --cursorRow;
                if (cursorRow == -11) {
                    cursorRow = visibleRows;
                } else if (cursorRow < 1) {
                    cursorRow = 1;
                }
            } else if (isKeyRepeated(262400L, 262160L) || isKeyPressed(262400L, 262160L)) {
                // Forward version: past the last real item it wraps to 1. The marker -10 plus 1
                // gives -9, which puts the cursor on the first row, and otherwise the row stops at
                // visibleRows.
                do {
                    ++selectedItem;
                    if (selectedItem > menuItems.length - 3) {
                        selectedItem = 1;
                        cursorRow = -10;
                    }
                } while ((menuItems[selectedItem] & 1024) != 0 || Font.textIds.length <= 1 && sceneStack[sceneDepth] == 1 && selectedItem == 2);

                ++cursorRow;
                if (cursorRow == -9) {
                    cursorRow = 1;
                } else if (cursorRow > visibleRows) {
                    cursorRow = visibleRows;
                }
            }
        }

        // With no confirm key pressed, or with confirm blocked on item 2 of scene 27 while
        // recoveryName is null, only the back key is checked. Back runs the scene's last action,
        // except on item 1 of scene 15, whose right soft key label paintScreen leaves empty.
        if (!isKeyPressed(16416L, 16416L) && !isKeyPressed(4096L, 4096L) || sceneStack[sceneDepth] == 27 && selectedItem == 2 && recoveryName == null) {
            if (isKeyPressed(8192L, 8192L)) {
                if (sceneStack[sceneDepth] != 15 || selectedItem != 1) {
                    runAction(sceneActions[sceneStack[sceneDepth]][sceneActions[sceneStack[sceneDepth]].length - 1]);
                    applyAction();
                }
            }
        } else if (sceneStack[sceneDepth] != 9) {
            // Confirm runs the action stored for the selected item, but while an editor is open it
            // runs the second-to-last action. Scene 9 ignores confirm until its timer finishes.
            if (activeEditor != null) {
                runAction(sceneActions[sceneStack[sceneDepth]][sceneActions[sceneStack[sceneDepth]].length - 2]);
            } else {
                runAction(sceneActions[sceneStack[sceneDepth]][selectedItem]);
            }

            applyAction();
        }
    }

    /**
     * Counts the items paintMenuItems can show. Items with the hidden bit and items whose id is 43
     * are left out, except in scene 18, where all of them count. For example, items {12, 43,
     * 12|1024, 15} give an itemCount of 2.
     */
    private static void countSelectable()
    {
        itemCount = 0;

        for(int item = 1; item < menuItems.length - 2; ++item) {
            if ((menuItems[item] & 1024) == 0 && menuItems[item] != 43 || sceneStack[sceneDepth] == 18) {
                ++itemCount;
            }
        }

    }

    /**
     * Scene 1 draws no list. Otherwise at most visibleRows items are laid out vertically around a
     * center point. When more items exist than fit, a window of rows follows cursorRow.
     */
    private static void paintMenuItems(Graphics graphics)
    {
        if (sceneStack[sceneDepth] != 1) {
            if (itemCount > 0) {
                int rows = itemCount > visibleRows ? visibleRows : itemCount;
                // + binds tighter than >>, so this is (320 + barY) / 2 + 12. With barY
                // 80 that gives 212, and scenes 3, 4, 6, 14 and 16 shift it 18 lower (12 lower for
                // scene 4).
                int centerY = (320 + barY >> 1) + 12;
                if (sceneStack[sceneDepth] == 3 || sceneStack[sceneDepth] == 4 || sceneStack[sceneDepth] == 6 || sceneStack[sceneDepth] == 14 || sceneStack[sceneDepth] == 16) {
                    centerY += 18;
                    if (sceneStack[sceneDepth] == 4) {
                        centerY -= 6;
                    }
                }

                int cursorWidth = sprites[56].getFrameWidth(0, 0);
                // Rows are 1.5 line heights, or 2 in scenes 21 and 22. With more than two visible
                // rows, a row is never shorter than three quarters of the height of frame 1 of
                // sprite 56.
                int rowHeight = Font.lineHeight * 3 / 2;
                if (sceneStack[sceneDepth] == 22 || sceneStack[sceneDepth] == 21) {
                    rowHeight = Font.lineHeight << 1;
                }

                if (visibleRows > 2 && rowHeight < 3 * sprites[56].getFrameHeight(1, 0) / 4) {
                    rowHeight = 3 * sprites[56].getFrameHeight(1, 0) / 4;
                }

                // Centers the block on centerY: 3 rows of 20 pixels around 212 start at 182.
                int top = centerY - rows * (0 + rowHeight) / 2;
                int count = 0;
                // Item index per screen row; a 0 entry leaves that row blank.
                int[] shown = new int[visibleRows];
                if (itemCount > visibleRows) {
                    if (cursorRow >= visibleRows) {
                        cursorRow = visibleRows;
                    }

                    // The selected item goes on row cursorRow - 1. The rows above it are filled
                    // backward with visible items, then the rows below are filled forward until
                    // visibleRows are placed. With 3 rows, cursor row 2 and item 5 selected, all
                    // items visible, this gives [4, 5, 6]. The hidden test here reads menuFlags,
                    // not menuItems.
                    int before = cursorRow - 1;
                    int filled = 1;
                    shown[cursorRow - 1] = selectedItem;

                    // Fill the rows above the cursor, then the rows below it.
                    for(int item = selectedItem - 1; item >= 1 && before != 0; --item) {
                        if ((menuFlags[sceneStack[sceneDepth]][item] & 1024) == 0) {
                            --before;
                            shown[before] = item;
                            ++filled;
                        }
                    }

                    for(int item = selectedItem + 1; item < menuItems.length - 2 && filled != visibleRows; ++item) {
                        if ((menuFlags[sceneStack[sceneDepth]][item] & 1024) == 0) {
                            shown[filled++] = item;
                        }
                    }
                } else {
                    for(int item = 1; item < menuItems.length - 2; ++item) {
                        if ((menuFlags[sceneStack[sceneDepth]][item] & 1024) == 0) {
                            shown[count++] = item;
                        }
                    }
                }

                Font.setStyle(0, -1);
                Font.setFont(1);
                // In scene 18, item indices above this count are save slots named from backLabels
                // instead of text entries.
                int textCount = Font.textIds.length;

                for(int row = 0; row < rows; ++row) {
                    if (shown[row] != 0) {
                        graphics.setClip(0, 0, 240, 320);
                        int width;
                        if (sceneStack[sceneDepth] == 18) {
                            if (shown[row] > textCount) {
                                if (selectedItem == shown[row]) {
                                    width = Font.getCharsWidth(backLabels[languageIndex]);
                                } else {
                                    width = Font.getCharsWidth(backLabels[selectedItem - 1]);
                                }
                            } else {
                                width = Font.getCharsWidth(Font.glyphTable[Font.glyphIndex[Font.textIds[shown[row] - 1]]]);
                            }
                        } else {
                            width = Font.getTextIdWidth(menuItems[shown[row]]);
                        }

                        width += 0;
                        // Caps the measured width at the 240-pixel screen so the highlight bar
                        // never spills off it.
                        if (width > 240) {
                            width = 240;
                        }

                        int rowY = top + row * (rowHeight + 0);
                        if (shown[row] == selectedItem) {
                            // The bar is tiled from whole cursor frames, at least one. A width of
                            // 100 with 16-pixel frames gives 6 tiles (96 pixels) starting at x 72,
                            // and frames 1 and 2 are drawn at the two edges as end caps.
                            int segments = width / cursorWidth;
                            if (segments == 0) {
                                ++segments;
                            }

                            int barWidth = cursorWidth * segments;
                            // The waiting and result scenes 28 to 31 and 36 draw no highlight bar.
                            if (sceneStack[sceneDepth] != 28 && sceneStack[sceneDepth] != 29 && sceneStack[sceneDepth] != 36 && sceneStack[sceneDepth] != 30 && sceneStack[sceneDepth] != 31) {
                                for(int segment = 0; segment < segments; ++segment) {
                                    sprites[56].drawFrame(graphics, 0, 0, (240 - barWidth >> 1) + cursorWidth * segment, rowY, 0);
                                }

                                sprites[56].drawFrame(graphics, 1, 0, 240 - barWidth >> 1, rowY, 0);
                                sprites[56].drawFrame(graphics, 2, 0, 240 + barWidth >> 1, rowY, 0);
                            }

                            // Animated arrows frame the on/off option, spaced by the width of text
                            // 166 around the center.
                            if (sceneStack[sceneDepth] == 22 && selectedItem == 6 || sceneStack[sceneDepth] == 21 && selectedItem == 5) {
                                leftArrow.animate();
                                rightArrow.animate();
                                sprites[56].drawFrame(graphics, leftArrow.frame, leftArrow.animation, 240 - Font.getTextIdWidth(166) >> 1, rowY, 0);
                                sprites[56].drawFrame(graphics, rightArrow.frame, rightArrow.animation, 240 + Font.getTextIdWidth(166) >> 1, rowY, 0);
                            }

                            Font.setStyle(0, -1);
                            Font.setFont(0);
                        }

                        if (sceneStack[sceneDepth] == 18) {
                            if (shown[row] > textCount) {
                                if (selectedItem == shown[row]) {
                                    Font.drawCharsBox(graphics, backLabels[languageIndex], 0, rowY - rowHeight / 2 + 0, 240, rowHeight, 0, 3);
                                } else {
                                    Font.drawCharsBox(graphics, backLabels[selectedItem - 1], 0, rowY - rowHeight / 2 + 0, 240, rowHeight, 0, 3);
                                }
                            } else {
                                Font.drawCharsBox(graphics, Font.glyphTable[Font.glyphIndex[Font.textIds[shown[row] - 1]]], 0, rowY - rowHeight / 2 + 0, 240, rowHeight, 0, 3);
                            }
                        } else if (sceneStack[sceneDepth] == 29) {
                            Font.setStyle(0, -1);
                            Font.setFont(0);
                            if (GameStatus.errorCode != 0) {
                                int index;
                                for(index = 0; index < 64; ++index) {
                                    if (GameStatus.errorCode == messageTable[index][0]) {
                                        spawnProjectileWrapper(messageTable[index][1]);
                                        break;
                                    }
                                }

                                if (index == 64 && GameStatus.errorCode != messageTable[index - 1][0]) {
                                    Font.setParam(36, new StringBuffer().append("").append(GameStatus.errorCode).toString());
                                    spawnProjectileWrapper(186);
                                }

                                popMenu();
                                popMenu();
                                pushMenu(30);
                                GameStatus.errorCode = 0;
                            } else {
                                drawLoadingText(graphics, 174, 120, 160, 3);
                            }
                        } else if (sceneStack[sceneDepth] == 31) {
                            Font.setStyle(0, -1);
                            Font.setFont(0);
                            if (GameStatus.errorCode != 0) {
                                int index;
                                for(index = 0; index < 64; ++index) {
                                    if (GameStatus.errorCode == messageTable[index][0]) {
                                        spawnProjectileWrapper(messageTable[index][1]);
                                        break;
                                    }
                                }

                                if (index == 64 && GameStatus.errorCode != messageTable[index - 1][0]) {
                                    Font.setParam(36, new StringBuffer().append("").append(GameStatus.errorCode).toString());
                                    spawnProjectileWrapper(186);
                                }

                                popMenu();
                                popMenu();
                                pushMenu(30);
                                GameStatus.errorCode = 0;
                            } else {
                                drawLoadingText(graphics, 190, 120, 160, 3);
                            }
                        } else if (sceneStack[sceneDepth] == 36) {
                            Font.setStyle(0, -1);
                            Font.setFont(0);
                            // Text 263 is drawn at the screen center, 120 by 160, instead of the
                            // row's own text.
                            Font.drawText(graphics, 263, 120, 160, 3);
                        } else {
                            Font.drawTextBox(graphics, menuItems[shown[row]], 0, rowY - rowHeight / 2 + 0, 240, rowHeight, 0, 3);
                        }

                        Font.setStyle(0, -1);
                        Font.setFont(1);
                    }
                }

                // Scroll arrows above and below the list when not all items fit.
                if (itemCount > visibleRows) {
                    Font.setStyle(0, -1);
                    Font.setFont(0);
                    if ((menuItems[0] & 255) != 43) {
                        int arrowTop = top - 12;
                        int arrowBottom = top + (visibleRows - 1) * (rowHeight + 0) + (top - arrowTop - rowHeight / 4);
                        upArrow.animate();
                        downArrow.animate();
                        graphics.setClip(0, 0, 240, 320);
                        int upY = arrowTop - (Font.lineHeight >> 1);
                        int downY = arrowBottom + (Font.lineHeight >> 1);
                        sprites[56].drawFrame(graphics, upArrow.frame, upArrow.animation, 120, upY, 0);
                        sprites[56].drawFrame(graphics, downArrow.frame, downArrow.animation, 120, downY, 0);
                    }
                }
            }
        }
    }

    /**
     * Scene 17 draws nothing. Scene 19, and scene 5 when showing text 4, draw only the slot menu.
     * Every other scene gets the backdrop, an optional editor, the title, the list and its
     * widgets, then the soft key labels, in that order so later layers draw on top.
     */
    private static void paintScreen(Graphics graphics)
    {
        if (sceneStack[sceneDepth] == 17) {
            return;
        }

        drawMenuBackground(graphics, -1862270976, false);
        if (sceneStack[sceneDepth] != 19 && (sceneStack[sceneDepth] != 5 || scrollTextId != 4)) {
            if (sceneStack[sceneDepth] == 23 || sceneStack[sceneDepth] == 24 || sceneStack[sceneDepth] == 25 || sceneStack[sceneDepth] == 26 || sceneStack[sceneDepth] == 32 || sceneStack[sceneDepth] == 33) {
                if (activeEditor != null) {
                    // The editor's vertical position is (320 - barY) / 2 + barY, the
                    // bottom of a menu block centered on the 320-pixel screen.
                    activeEditor.paint(graphics, (320 - barY >> 1) + barY);
                }
            }

            graphics.setClip(0, 0, 240, 320);
            // The title is the low byte of entry 0. Scrolling text replaces it with scrollTextId,
            // and id 43 means no title.
            int titleId = menuItems[0] & 255;
            if (scrollLines > 0) {
                titleId = scrollTextId;
            }

            if (titleId != 43) {
                Font.setStyle(0, -1);
                Font.setFont(0);
                int titleY = getTitleY();
                if (sceneStack[sceneDepth] == 18) {
                    // In scene 18 the title area shows the selected slot's details, sized to as
                    // many lines as they wrap to across 240 pixels.
                    int textHeight = Font.countCharsLines(languageTitles[selectedItem - 1], 240) * Font.lineHeight;
                    Font.drawCharsBox(graphics, languageTitles[selectedItem - 1], 0, titleY, 240, textHeight, 0, 3);
                } else {
                    Font.drawTextBox(graphics, titleId, 0, titleY, 240, Font.countTextLines(titleId, 240) * (Font.lineHeight + Font.getLineGap()), 0, 3);
                }
            }

            paintMenuItems(graphics);
            drawPageText(graphics);
            drawChoiceBar(graphics);
            drawGameOver(graphics);
            // Soft key labels; 43 leaves a soft key empty.
            if (sceneStack[sceneDepth] != 22 || selectedItem != 6) {
                if (sceneStack[sceneDepth] != 21 || selectedItem != 5) {
                    if (sceneStack[sceneDepth] != 27 || selectedItem != 2 || recoveryName != null && recoveryName.compareTo("") != 0) {
                        if (sceneStack[sceneDepth] == 22 && selectedItem == 1 && sceneActions[22][1] == 0) {
                            drawHeader(graphics, 43, menuItems[menuItems.length - 1]);
                            return;
                        }

                        if (sceneStack[sceneDepth] == 1 && selectedItem == 1) {
                            drawHeader(graphics, 43, menuItems[menuItems.length - 1]);
                            return;
                        }

                        if (sceneStack[sceneDepth] == 15 && selectedItem == 1) {
                            drawHeader(graphics, menuItems[menuItems.length - 2], 43);
                            return;
                        }

                        drawHeader(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
                        return;
                    }
                }
            }

            drawHeader(graphics, 43, menuItems[menuItems.length - 1]);
            return;
        }

        drawStatsScreen(graphics);
    }

    /**
     * Draws a text id followed by 0 to 3 trailing dots. Anchor values 1 and 8, which match
     * Graphics.HCENTER and Graphics.RIGHT, are resolved here by moving x, with the right case
     * leaving room for three dots. The text is then drawn with 1 and 8 cleared and 4
     * (Graphics.LEFT) set, so the dots can follow at known offsets.
     */
    private static void drawLoadingText(Graphics graphics, int textId, int x, int y, int anchor)
    {
        int textWidth = Font.getTextIdWidth(textId);
        int dotWidth = Font.getTextWidth(".");
        Font.setStyle(0, -1);
        Font.setFont(0);
        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= 3 * dotWidth + textWidth + Font.letterSpacing;
        }

        anchor &= -2;
        anchor &= -9;
        anchor |= 4;
        Font.drawText(graphics, textId, x, y, anchor);
        x += textWidth + Font.letterSpacing;
        // Every call advances the shared dotCount through 1, 2, 3, 0. The dots therefore animate
        // at the paint rate, and drawTextWithDots advances the same counter.
        dotCount = ++dotCount % 4;

        for(int dot = 0; dot < dotCount; ++dot) {
            Font.drawChars(graphics, Font.toChars("."), x, y, anchor);
            x += dotWidth;
        }

    }

    /**
     * Same layout as drawLoadingText for a plain string; here the font is set before measuring, so
     * the widths come from font 0.
     */
    private static void drawTextWithDots(Graphics graphics, String text, int x, int y, int anchor)
    {
        Font.setStyle(0, -1);
        Font.setFont(0);
        int textWidth = Font.getTextWidth(text);
        int dotWidth = Font.getTextWidth(".");
        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= 3 * dotWidth + textWidth + Font.letterSpacing;
        }

        anchor &= -2;
        anchor &= -9;
        anchor |= 4;
        Font.drawChars(graphics, Font.toChars(text), x, y, anchor);
        x += textWidth + Font.letterSpacing;
        dotCount = ++dotCount % 4;

        for(int dot = 0; dot < dotCount; ++dot) {
            Font.drawChars(graphics, Font.toChars("."), x, y, anchor);
            x += dotWidth;
        }

    }

}
