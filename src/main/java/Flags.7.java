/*
 * Runs the menu and network-status screens of a MIDP game on a Canvas. Each tick, updateState
 * reads the current screen id from levelFlags2[currentLevel2] and handles that screen's keys, its
 * timers and the end of the background thread gameThread2. It then moves the selection
 * (activeSlot) and its row in the visible window (levelTimer) across entries that are not hidden.
 * paintScreen draws the header text, then drawMenu draws the scrolling list, then the soft keys.
 * drawMenu relies on blinkTimer2, so countSelectable must run whenever the entries change. All
 * state is in shared static fields; the loading text helpers share one dot counter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every field and method is static, so the screen state lives in one place that every screen reads
 * and changes; creating more than one instance adds no separate state.
 */
public final class Flags extends Canvas implements Runnable, PlayerListener {
    public static final int[] sectionBounds = new int[]{0, 44};
    public static final int[] LEVEL_STARTS = new int[]{0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static int[] entryOffsets;
    public static int[] entrySizes;
    public static String highScoreText;
    private static char[] charBuffer;
    public static int fontHeight;
    public static int cameraX;
    public static int frameCount;
    private static byte[] byteBuffer2;
    public static int glyphGap;
    private static SpriteSheet[] sceneList;
    public static short[][] animationTable;
    public static byte currentPack;
    private static int pixelSpacing;
    public static short[][] animations;
    public static int[] activeIndices;
    public static int[] animationIndex;
    private static int[] arcTable;
    private static int[] channelVolumes;
    private static boolean hasSave;
    public static int counterL;
    public static int counterO;
    public static int counterP;
    public static int counterQ;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean isOptionsOpen;
    public static String deviceId;
    public static String enemyName;
    public static String deviceModel;
    public static String bossName;
    private static String entryName;
    private static String entryAlias;
    private static String cachedEmail;
    public static boolean hasSavedEntry;
    public static int errorCode;
    /**
     * Each row pairs a result code in column 0 with a message id in column 1, and the message id
     * is what showError receives.
     */
    public static int[][] commandTable;
    public static int gameState;
    public static SpriteData[] sprites;
    public static Animator icon1;
    public static Animator currentScreen;
    public static Animator bossBox;
    public static Animator bottomPanel;
    public static int nextState;
    public static int barY;
    public static int bossHp;
    public static int counterK;
    public static int focusIndex;
    public static int blinkTimer;
    public static int gives_key;
    public static int coins;
    public static int keys;
    public static int ammoCount2;
    public static int medkitCount;
    public static int countdown;
    public static int backupKeys;
    public static int actionIndex;
    public static int[] currentFrames;
    public static int[] levelFlags2;
    public static int entryCount;
    public static int rowOffset;
    public static int flashLevel;
    public static int currentCode;
    /**
     * Number of list entries drawMenu may show, as counted by countSelectable; zero suppresses the
     * list.
     */
    public static int blinkTimer2;
    /**
     * Index of the selected entry in currentFrames, kept within 1 to currentFrames.length - 3,
     * because index 0 is the header and the last two slots are the soft key labels.
     */
    public static int activeSlot;
    public static int currentLevel2;
    /**
     * Milliseconds spent on timed screen 9 or 10; -1 means the count starts again on the next
     * tick.
     */
    public static long stageTime;
    /**
     * One-based row of the selection inside the visible window, clamped to 1..animationStep; -10
     * is only a short-lived marker that tells the navigation code the selection wrapped.
     */
    public static int levelTimer;
    public static int animationStep;
    public static int columnCount;
    public static int visibleRows;
    public static boolean isTimerOn;
    public static boolean confirmed;
    public static short[][] frameDataB;
    public static short[][] frameDataC;
    /**
     * Shared by both loading text helpers, so each call made by either one advances the same dot
     * animation.
     */
    public static int dotFrame;
    public static boolean isMoving;
    /**
     * Per-screen entry flags; bit 1024 hides an entry from navigation and from the list.
     */
    public static int[][] mapCodes;
    /**
     * Per-screen operation codes indexed by slot; the last value is run by key 8192 and the
     * second-to-last is run on confirm while a dialog is open.
     */
    public static byte[][] animTable2;
    public static CharInputField dialog;
    public static int elapsedTicks;
    public static Thread gameThread2;
    public static int bonusScore2;

    /**
     * Screens with their own handling return early; every other screen falls through to shared
     * list navigation and then to the confirm and back keys, so their order matters.
     */
    private static void updateState(long elapsed) {
        if (levelFlags2[currentLevel2] == 19) {
            updateInput();
            return;
        }
        if (levelFlags2[currentLevel2] == 5 && currentCode == 4) {
            updateInput();
            return;
        }
        if (levelFlags2[currentLevel2] == 22) {
            // On screen 22, slot 6 is a toggle: any of the three key pairs flips hasSavedEntry and
            // swaps composite 28 between ids 58 and 59 instead of moving the selection.
            if (activeSlot == 6 && (isKeyDown(32784L, 32772L) || isKeyDown(65600L, 65792L) || isKeyDown(16416L, 16416L))) {
                hasSavedEntry = !hasSavedEntry;
                setCompositeByIndex(28, hasSavedEntry ? 58 : 59);
                return;
            }
        } else if (levelFlags2[currentLevel2] != 29 && levelFlags2[currentLevel2] != 31) {
            // Screens 23 to 26, 32 and 33 send keys to the text dialog when one exists and then
            // still fall through to navigation below.
            if (levelFlags2[currentLevel2] != 23 && levelFlags2[currentLevel2] != 24 && levelFlags2[currentLevel2] != 25 && levelFlags2[currentLevel2] != 26 && levelFlags2[currentLevel2] != 32 && levelFlags2[currentLevel2] != 33) {
                if (levelFlags2[currentLevel2] == 36) {
                    if (isKeyDown(16416L, 16416L) || isKeyDown(4096L, 4096L)) {
                        executeOp((byte) 65);
                        resetInputState();
                    }
                    return;
                }
            } else if (dialog != null) {
                dialog.handleInput();
            }
        } else if (gameThread2 != null && !gameThread2.isAlive()) {
            int isDown;
            counterQ |= 4;
            ServerApiClient.halted = false;
            popState();
            if (levelFlags2[currentLevel2] != 27 && !containsId(8) && levelFlags2[currentLevel2] != 21) {
                popState();
            }
            if (isMoving) {
                nextState = 34;
            }
            // A nonzero errorCode means the request failed; -1 gets message 180, and any other
            // value is looked up in commandTable.
            if (errorCode != 0) {
                if (containsId(6)) {
                    restoreBackup();
                }
                if (errorCode != -1) {
                    int i;
                    // Only the first 64 rows are searched; when the loop ends without a break, i
                    // equals 64, which marks a code with no entry of its own.
                    for (i = 0; i < 64; ++i) {
                        if (errorCode == commandTable[i][0]) {
                            showError(commandTable[i][1]);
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
                    popState();
                }
                // Screen 22 is pushed after a failure on screen 0, or on screen 21 when id 1 is
                // set, unless isMoving is set.
                if (levelFlags2[currentLevel2] == 0 || (levelFlags2[currentLevel2] == 21 && containsId(1))) {
                    if (!isMoving) {
                        pushState(22);
                    }
                }
                // A failed confirmed request rebuilds the menu and hides entry 2 of screen 21 and
                // entry 5 of screen 22 (bit 1024) before error screen 30 is pushed.
                if (confirmed) {
                    if (!isTimerOn) {
                        popState();
                        resetAnimState();
                        pushState(22);
                    }
                    setupMenu();
                    mapCodes[21][2] |= 1024;
                    mapCodes[22][5] |= 1024;
                    resetAnimState();
                }
                confirmed = false;
                pushState(30);
            } else {
                confirmed = false;
                // On success the first id found among 2, 3, 1, 8 and 4 picks the follow-up; when
                // focusIndex is not -1, ids 2 and 1 hide and show entry 4 of screen 21.
                if (containsId(2)) {
                    resetSelection();
                    isOptionsOpen = false;
                    setCompositeByIndex(32, 173);
                    if (focusIndex != -1) {
                        mapCodes[21][4] |= 1024;
                    }
                } else if (containsId(3)) {
                    mapCodes[21][2] |= 1024;
                    popState();
                    isDown = 34;
                    pushState(isDown);
                } else if (containsId(1)) {
                    if (focusIndex != -1) {
                        mapCodes[21][4] &= -1025;
                    }

                    if (levelFlags2[currentLevel2] != 21 && containsId(3)) {
                        popState();
                    }
                    if (levelFlags2[currentLevel2] != 21) {
                        popState();
                    }
                    isOptionsOpen = true;
                    setCompositeByIndex(32, 174);
                    // Profile fields are copied and saved only when deviceId is non-empty, so an
                    // empty reply leaves the stored profile as it was.
                    if (deviceId != null && deviceId.length() > 0) {
                        entryName = deviceId;
                        entryAlias = enemyName;
                        cachedEmail = deviceModel;
                        saveProfile();
                    }
                    mapCodes[21][2] |= 1024;
                    // Clearing this value hides the left soft key on screen 22 slot 1 (see
                    // paintScreen).
                    animTable2[22][1] = 0;
                    resetAnimState();
                } else if (containsId(8)) {
                    dispatchMapCode();
                } else if (containsId(4)) {
                    popState();
                    isDown = 35;
                    pushState(isDown);
                }
                if (containsId(6)) {
                    resetSession();
                    saveOptions();
                }
                // After pushing screen 36, the selectable count and visible limits are rebuilt for
                // the new entries; drawMenu would otherwise use stale counts.
                pushState(36);
                countSelectable();
                computeVisibleLimits();
            }
            isMoving = false;
        }

        if (levelFlags2[currentLevel2] == 21 && activeSlot == 5) {
            if (isKeyDown(32784L, 32772L) || isKeyDown(65600L, 65792L) || isKeyDown(16416L, 16416L)) {
                hasSavedEntry = !hasSavedEntry;
                setCompositeByIndex(28, hasSavedEntry ? 58 : 59);
                return;
            }
        }
        // Screen 17 only leaves: it pops itself and sets gameState to 1 on the first tick it sees.
        if (levelFlags2[currentLevel2] == 17) {
            leaveScreen();
            popState();
            gameState = 1;
            return;
        }
        if (levelFlags2[currentLevel2] == 1) {
            // On screen 1, the key pairs change the value of the selected slot through
            // handleSoftKey by -1 or +1 rather than moving the selection.
            if (isKeyDown(32784L, 32772L)) {
                handleSoftKey(activeSlot, -1);
            } else if (isKeyDown(65600L, 65792L) || isKeyDown(16416L, 16416L)) {
                handleSoftKey(activeSlot, 1);
            }
        }
        if (levelFlags2[currentLevel2] == 9) {
            // Example: on the first tick stageTime is -1, so a 40 ms tick sets it to 40; ticks
            // then add up until 5000, when screen 10 is pushed and the counter goes back to -1.
            stageTime = stageTime == -1L ? elapsed : stageTime + elapsed;
            if (stageTime >= 5000L) {
                stageTime = -1L;
                pushState(10);
            }
        } else if (levelFlags2[currentLevel2] == 10) {
            stageTime = stageTime == -1L ? elapsed : stageTime + elapsed;
            // Screen 10 calls restartFromCheckpoint after 20 seconds; stageTime is not reset here.
            if (stageTime >= 20000L) {
                restartFromCheckpoint();
            }

            // Screen 10 has only slots 1 and 2, and levelTimer mirrors activeSlot; moving past
            // either end wraps to the other.
            if (isKeyJustPressed(131076L, 131136L)) {
                --activeSlot;
                --levelTimer;
                if (activeSlot <= 0) {
                    levelTimer = activeSlot = 2;
                }
            } else if (isKeyJustPressed(262400L, 262160L)) {
                ++activeSlot;
                ++levelTimer;
                if (activeSlot > 2) {
                    levelTimer = activeSlot = 1;
                }
            }
        } else if (entryCount > 0) {
            if (isKeyJustPressed(131076L, 131136L)) {
                if (rowOffset > 0) {
                    --rowOffset;
                }
            }

            if (isKeyJustPressed(262400L, 262160L)) {
                if (currentCode == 4) {
                    // With currentCode 4 scrolling stops once the offset plus half the visible
                    // rows reaches entryCount; otherwise flashLevel rows must still fit.
                    if (rowOffset + visibleRows / 2 < entryCount) {
                        ++rowOffset;
                    }
                } else if (rowOffset + flashLevel < entryCount) {
                    ++rowOffset;
                }
            }

        } else {
            // The back-moving key pair is tested first, so it wins when both pairs are held, and a
            // held key repeats every tick.
            if (!isKeyJustPressed(131076L, 131136L) && !isKeyDown(131076L, 131136L)) {
                if (isKeyJustPressed(262400L, 262160L) || isKeyDown(262400L, 262160L)) {
                    // Skip hidden entries; entry 2 of screen 1 is skipped when there is at most one active index
                    do {
                        ++activeSlot;
                        // Passing the last entry wraps to slot 1 and sets levelTimer to -10, so
                        // the increment below gives -9, which puts the selection on the first row.
                        if (activeSlot > currentFrames.length - 3) {
                            activeSlot = 1;
                            levelTimer = -10;
                        }
                    } while ((currentFrames[activeSlot] & 1024) != 0 || activeIndices.length <= 1 && levelFlags2[currentLevel2] == 1 && activeSlot == 2);
                    // Example: with animationStep 4 and levelTimer 4, moving forward gives 5,
                    // which is clamped to 4, so the window scrolls while the selection stays on
                    // the bottom row.
                    ++levelTimer;
                    if (levelTimer == -9) {
                        levelTimer = 1;
                    } else if (levelTimer > animationStep) {
                        levelTimer = animationStep;
                    }
                }
            } else {
                // Moving back mirrors the forward case: wrapping to the last entry sets -10, the
                // decrement gives -11, and that puts the selection on the bottom row,
                // animationStep.
                do {
                    --activeSlot;
                    if (activeSlot <= 0) {
                        activeSlot = currentFrames.length - 3;
                        levelTimer = -10;
                    }
                } while ((currentFrames[activeSlot] & 1024) != 0 || activeIndices.length <= 1 && levelFlags2[currentLevel2] == 1 && activeSlot == 2);
                --levelTimer;
                if (levelTimer == -11) {
                    levelTimer = animationStep;
                } else if (levelTimer < 1) {
                    levelTimer = 1;
                }
            }
        }
        // Confirm is ignored on screen 27 slot 2 while bossName is null; screen 9 consumes the key
        // without running an operation.
        if ((isKeyDown(16416L, 16416L) || isKeyDown(4096L, 4096L)) && (levelFlags2[currentLevel2] != 27 || activeSlot != 2 || bossName != null)) {
            if (levelFlags2[currentLevel2] != 9) {
                // While a dialog is open, confirm runs the row's second-to-last operation whatever
                // the slot; otherwise it runs the operation stored at activeSlot.
                executeOp(dialog != null ? animTable2[levelFlags2[currentLevel2]][animTable2[levelFlags2[currentLevel2]].length - 2] : animTable2[levelFlags2[currentLevel2]][activeSlot]);
                resetInputState();
                return;
            }
        } else {
            if (isKeyDown(8192L, 8192L)) {
                // On screen 15 slot 1 the back key does nothing; paintScreen hides the right soft
                // key in the same case.
                if (levelFlags2[currentLevel2] == 15 && activeSlot == 1) {
                    return;
                }

                executeOp(animTable2[levelFlags2[currentLevel2]][animTable2[levelFlags2[currentLevel2]].length - 1]);
                resetInputState();
            }

        }
    }

    /**
     * Counts entries 1 to length-3 that are not hidden and whose id is not 43; screen 18 counts
     * every entry. Example: ids {h, 10, 43, 12, x, y} with none hidden gives 2.
     */
    private static void countSelectable() {
        blinkTimer2 = 0;

        for (int i = 1; i < currentFrames.length - 2; ++i) {
            if ((currentFrames[i] & 1024) == 0 && currentFrames[i] != 43 || levelFlags2[currentLevel2] == 18) {
                ++blinkTimer2;
            }
        }

    }

    private static void drawMenu(Graphics g) {
        if (levelFlags2[currentLevel2] != 1 && blinkTimer2 > 0) {
            // When there are more entries than animationStep rows, only animationStep rows are
            // drawn and the rest scroll.
            int visibleCount = blinkTimer2 > animationStep ? animationStep : blinkTimer2;
            // The list is centred on the space between barY and the bottom of the screen, moved 16
            // pixels down, and some screens shift it further to make room for their header.
            int startY = (screenHeight + barY >> 1) + 16;
            if (levelFlags2[currentLevel2] == 3 || levelFlags2[currentLevel2] == 4 || levelFlags2[currentLevel2] == 6 || levelFlags2[currentLevel2] == 14 || levelFlags2[currentLevel2] == 16) {
                startY += 24;
                if (levelFlags2[currentLevel2] == 4) {
                    startY -= 8;
                }
            }
            int panelWidth = sprites[56].getFrameWidth(0, 0);
            // Rows are 1.5 font heights apart, two font heights on screens 21 and 22, and never
            // less than three quarters of highlight frame 1 when more than two rows show.
            int lineHeight = fontHeight * 3 / 2;
            if (levelFlags2[currentLevel2] == 22 || levelFlags2[currentLevel2] == 21) {
                lineHeight = fontHeight << 1;
            }
            if (animationStep > 2 && lineHeight < 3 * sprites[56].getFrameHeight(1, 0) / 4) {
                lineHeight = 3 * sprites[56].getFrameHeight(1, 0) / 4;
            }
            if (screenHeight < 200 && levelFlags2[0] == 15) {
                lineHeight = fontHeight * 2;
            }
            // Moves up by half the list height so the rows are centred; example: 4 rows of 18
            // pixels move startY up by 36.
            startY -= visibleCount * lineHeight / 2;
            int filled = 0;
            int[] frameIndices = new int[animationStep];
            // Windowed mode keeps the selection on row levelTimer - 1, then fills earlier rows
            // walking back and later rows walking forward, skipping hidden entries.
            if (blinkTimer2 > animationStep) {
                if (levelTimer >= animationStep) {
                    levelTimer = animationStep;
                }
                // The selected entry keeps its row; visible entries are gathered before and after it
                int before = levelTimer - 1;
                int count = 1;
                frameIndices[levelTimer - 1] = activeSlot;
                // If too few visible entries come before the selection, the first rows keep index
                // 0 and are skipped when drawing, so they stay blank.
                for (int index = activeSlot - 1; index >= 1 && before != 0; --index) {
                    if ((mapCodes[levelFlags2[currentLevel2]][index] & 1024) == 0) {
                        --before;
                        frameIndices[before] = index;
                        ++count;
                    }
                }
                for (int index = activeSlot + 1; index < currentFrames.length - 2 && count != animationStep; ++index) {
                    if ((mapCodes[levelFlags2[currentLevel2]][index] & 1024) == 0) {
                        frameIndices[count++] = index;
                    }
                }
            } else {
                // When everything fits, the visible entries fill the rows in order starting at the
                // top.
                for (int index = 1; index < currentFrames.length - 2; ++index) {
                    if ((mapCodes[levelFlags2[currentLevel2]][index] & 1024) == 0) {
                        frameIndices[filled++] = index;
                    }
                }
            }
            setBankFrame(1, -1);
            setSpriteFrame(0);
            int indexCount = activeIndices.length;
            for (int row = 0; row < visibleCount; ++row) {
                // Index 0 marks an empty row, since list entries start at index 1.
                if (frameIndices[row] != 0) {
                    g.setClip(0, 0, Flags.screenWidth, screenHeight);
                    int textWidth;
                    if (levelFlags2[currentLevel2] == 18) {
                        if (frameIndices[row] > indexCount) {
                            // On screen 18, entries beyond activeIndices.length take text from
                            // frameDataB, while lower entries map through activeIndices and
                            // animationIndex into animations.
                            textWidth = activeSlot == frameIndices[row] ? measureSequence(frameDataB[bossHp]) : measureSequence(frameDataB[activeSlot - 1]);
                        } else {
                            textWidth = measureSequence(animations[animationIndex[activeIndices[frameIndices[row] - 1]]]);
                        }
                    } else {
                        textWidth = measureSprite(currentFrames[frameIndices[row]]);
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
                        if (levelFlags2[currentLevel2] != 28 && levelFlags2[currentLevel2] != 29 && levelFlags2[currentLevel2] != 36 && levelFlags2[currentLevel2] != 30 && levelFlags2[currentLevel2] != 31) {
                            int column = 0;
                            while (column < tiles) {
                                sprites[56].drawGroup(g, 0, 0, (Flags.screenWidth - barWidth >> 1) + panelWidth * column, centerY, 0);
                                column++;
                            }
                            sprites[56].drawGroup(g, 1, 0, Flags.screenWidth - barWidth >> 1, centerY, 0);
                            sprites[56].drawGroup(g, 2, 0, Flags.screenWidth + barWidth >> 1, centerY, 0);
                        }
                        // The toggle rows also get two animated markers set apart by the width of
                        // sprite 155.
                        if (levelFlags2[currentLevel2] == 22 && activeSlot == 6 || levelFlags2[currentLevel2] == 21 && activeSlot == 5) {
                            bossBox.advanceFrame();
                            bottomPanel.advanceFrame();
                            sprites[56].drawGroup(g, bossBox.animIndex, bossBox.frameIndex, Flags.screenWidth - measureSprite(155) >> 1, centerY, 0);
                            sprites[56].drawGroup(g, bottomPanel.animIndex, bottomPanel.frameIndex, Flags.screenWidth + measureSprite(155) >> 1, centerY, 0);
                        }
                        // Frame 1 is set just for the selected row's text and frame 0 is restored
                        // after each row.
                        setBankFrame(1, -1);
                        setSpriteFrame(1);
                    }
                    int textY = centerY - lineHeight / 2;
                    int areaWidth = Flags.screenWidth;
                    int areaHeight = lineHeight;
                    if (levelFlags2[currentLevel2] == 18) {
                        if (frameIndices[row] > indexCount) {
                            if (activeSlot == frameIndices[row]) {
                                drawWrapped(g, frameDataB[bossHp], 0, textY, areaWidth, areaHeight, 0, 3);
                            } else {
                                drawWrapped(g, frameDataB[activeSlot - 1], 0, textY, areaWidth, areaHeight, 0, 3);
                            }
                        } else {
                            drawWrapped(g, animations[animationIndex[activeIndices[frameIndices[row] - 1]]], 0, textY, areaWidth, areaHeight, 0, 3);
                        }
                    } else if (levelFlags2[currentLevel2] == 29) {
                        setBankFrame(0, -1);
                        setSpriteFrame(0);
                        // A nonzero lastHttpStatus ends the wait here during painting: the status
                        // is looked up in the first 96 commandTable rows, message 175 is shown,
                        // and screen 30 replaces the two popped screens.
                        if (ServerApiClient.lastHttpStatus != 0) {
                            int code;
                            for (code = 0; code < 96; ++code) {
                                if (ServerApiClient.lastHttpStatus == commandTable[code][0]) {
                                    showError(commandTable[code][1]);
                                    break;
                                }
                            }
                            if (code == 105 && ServerApiClient.lastHttpStatus != commandTable[code - 1][0]) {
                                setCompositeFromText(36, "" + ServerApiClient.lastHttpStatus);
                                showError(175);
                            }
                            showError(175);
                            popState();
                            popState();
                            pushState(30);
                            // Clearing the status stops a later frame from handling the same reply
                            // again.
                            ServerApiClient.lastHttpStatus = 0;
                        } else {
                            // While no status has arrived, message 163 is drawn centred with
                            // animated dots.
                            drawLoadingText(g, 163, Flags.screenWidth >> 1, screenHeight >> 1, 3);
                        }
                    } else if (levelFlags2[currentLevel2] == 31) {
                        setBankFrame(0, -1);
                        setSpriteFrame(0);
                        if (ServerApiClient.lastHttpStatus != 0) {
                            int code;
                            for (code = 0; code < 96; code++) {
                                if (ServerApiClient.lastHttpStatus == commandTable[code][0]) {
                                    showError(commandTable[code][1]);
                                    break;
                                }
                            }
                            if (code == 105 && ServerApiClient.lastHttpStatus != commandTable[code - 1][0]) {
                                setCompositeFromText(36, (new StringBuffer()).append("").append(ServerApiClient.lastHttpStatus).toString());
                                showError(175);
                            }
                            showError(175);
                            popState();
                            popState();
                            pushState(30);
                            ServerApiClient.lastHttpStatus = 0;
                        } else {
                            drawLoadingText(g, 179, Flags.screenWidth >> 1, screenHeight >> 1, 3);
                        }
                    } else if (levelFlags2[currentLevel2] == 36) {
                        setBankFrame(0, -1);
                        setSpriteFrame(0);
                        drawSprite(g, 252, Flags.screenWidth >> 1, screenHeight >> 1, 3);
                    } else {
                        // Other screens draw the entry's sprite text centred in a full-width band
                        // one line high around the row centre.
                        drawSpriteFrame(g, currentFrames[frameIndices[row]], 0, textY, areaWidth, areaHeight, 0, 3);
                    }
                    setBankFrame(1, -1);
                    setSpriteFrame(0);
                }
            }
            // Scroll arrows appear only when the list is windowed and the header id is not 43.
            if (blinkTimer2 > animationStep) {
                setBankFrame(1, -1);
                setSpriteFrame(2);
                int headerId = currentFrames[0] & 255;
                if (headerId != 43) {
                    // Scroll arrows above and below the list
                    int topY = startY - 16;
                    // Example: startY 100, lineHeight 18 and 4 rows give topY 84 and bottomY 100 +
                    // 54 + (16 - 4) = 166; each arrow then sits half a font height further out.
                    int bottomY = startY + (animationStep - 1) * lineHeight + (startY - topY - lineHeight / 4);
                    icon1.advanceFrame();
                    Flags.currentScreen.advanceFrame();
                    g.setClip(0, 0, Flags.screenWidth, screenHeight);
                    int upArrowY = topY - (fontHeight >> 1);
                    int downArrowY = bottomY + (fontHeight >> 1);
                    sprites[56].drawGroup(g, icon1.animIndex, icon1.frameIndex, Flags.screenWidth >> 1, upArrowY, 0);
                    sprites[56].drawGroup(g, Flags.currentScreen.animIndex, Flags.currentScreen.frameIndex, Flags.screenWidth >> 1, downArrowY, 0);
                }
            }
        }
    }

    /**
     * The paint order is background, dialog, header, list, HUD, progress bar, timer and then soft
     * keys; screen 17 draws nothing and the stats screens replace all of it.
     */
    private static void paintScreen(Graphics g) {
        if (levelFlags2[currentLevel2] == 17) {
            return;
        }

        paintMap(g, -1862270976, false);
        if (levelFlags2[currentLevel2] != 19 && (levelFlags2[currentLevel2] != 5 || currentCode != 4)) {
            if ((levelFlags2[currentLevel2] == 23 || levelFlags2[currentLevel2] == 24 || levelFlags2[currentLevel2] == 25 || levelFlags2[currentLevel2] == 26 || levelFlags2[currentLevel2] == 32 || levelFlags2[currentLevel2] == 33)
                    && dialog != null) {
                dialog.paint(g, (screenHeight - barY >> 1) + barY);
            }

            g.setClip(0, 0, Flags.screenWidth, screenHeight);
            // The header id is the low byte of entry 0, or currentCode for scrolling lists; id 43
            // draws no header.
            int index = currentFrames[0] & 255;
            if (entryCount > 0) {
                index = currentCode;
            }

            if (index != 43) {
                setBankFrame(1, -1);
                setSpriteFrame(2);
                // On screen 18 the height comes from the wrapped line count of frameDataC; other
                // screens add pixelSpacing to each line.
                int textTop = computeBottomMargin();
                int textWidth = Flags.screenWidth;
                if (levelFlags2[currentLevel2] == 18) {
                    int textHeight = countLines(frameDataC[activeSlot - 1], textWidth) * fontHeight;
                    drawWrapped(g, frameDataC[activeSlot - 1], 0, textTop, textWidth, textHeight, 0, 3);
                } else {
                    int pixelHeight = countFrameLines(index, textWidth) * (fontHeight + pixelSpacing);
                    drawSpriteFrame(g, index, 0, textTop, textWidth, pixelHeight, 0, 3);
                }
            }

            drawMenu(g);
            drawHud(g);
            drawProgressBar(g);
            drawStageTimer(g);
            // The left soft key gets id 43, the same id the header check skips, on the toggle
            // rows, on screen 27 slot 2 without a bossName, and on screen 22 slot 1 while
            // animTable2[22][1] is zero.
            if (levelFlags2[currentLevel2] != 22 || activeSlot != 6) {
                if (levelFlags2[currentLevel2] != 21 || activeSlot != 5) {
                    if (levelFlags2[currentLevel2] != 27 || activeSlot != 2 || bossName != null && bossName.compareTo("") != 0) {
                        if (levelFlags2[currentLevel2] != 22 || activeSlot != 1 || animTable2[22][1] != 0) {
                            if (levelFlags2[currentLevel2] == 1 && activeSlot == 1) {
                                drawSoftKeys(g, 43, currentFrames[currentFrames.length - 1]);
                                return;
                            }

                            // Screen 15 slot 1 hides the right key instead, matching updateState,
                            // where its back key is ignored.
                            if (levelFlags2[currentLevel2] == 15 && activeSlot == 1) {
                                drawSoftKeys(g, currentFrames[currentFrames.length - 2], 43);
                                return;
                            }

                            // The last two currentFrames entries are the left and right soft key
                            // label ids.
                            int leftKey = currentFrames[currentFrames.length - 2];
                            int rightKey = currentFrames[currentFrames.length - 1];
                            drawSoftKeys(g, leftKey, rightKey);
                            return;
                        }
                    }
                }
            }

            drawSoftKeys(g, 43, currentFrames[currentFrames.length - 1]);
        } else {
            drawStatsScreen(g);
        }
    }

    /**
     * Draws message sprite loadingTextIndex followed by zero to three dots, and takes MIDP anchor
     * bits.
     */
    private static void drawLoadingText(Graphics g, int loadingTextIndex, int x, int y, int anchor) {
        int loadingTextWidth = measureSprite(loadingTextIndex);
        String dot = ".";
        int dotWidth = measureText(dot);
        setBankFrame(0, -1);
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
        drawSprite(g, loadingTextIndex, x, y, anchor);
        x += loadingTextWidth + glyphGap;
        // Trailing dots cycle through 0 to 3
        dotFrame = (dotFrame + 1) % 4;

        // Example: dotFrame 2 becomes 3 and draws three dots; the next call makes it 0 and draws
        // none.
        for (int i = 0; i < dotFrame; ++i) {
            drawEncodedText(g, encodeText(dot), x, y, anchor);
            x += dotWidth;
        }

    }

    /**
     * Does the same as drawLoadingText for a plain string, and advances the same dotFrame counter.
     */
    private static void drawTextWithDots(Graphics g, String text, int x, int y, int anchor) {
        setBankFrame(0, -1);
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
        drawEncodedText(g, encodeText(text), x, y, anchor);
        x += textWidth + glyphGap;
        dotFrame = (dotFrame + 1) % 4;

        for (int i = 0; i < dotFrame; ++i) {
            drawEncodedText(g, encodeText(dot), x, y, anchor);
            x += dotWidth;
        }

    }
}
