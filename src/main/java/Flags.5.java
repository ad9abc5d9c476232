/*
 * Runs a game's main canvas on static state that every method shares. runFrame advances one tick
 * by switching on gameState, and handlers move the game on by assigning gameState, so the next
 * tick runs the new handler. Start-up takes two passes of state 0: the first loads images, sounds
 * and texts, and the second reads application properties, restores settings and records, and
 * builds the menus. updateFrame rebuilds the centring, row layout and camera after a size change,
 * while drawBorder, drawSplash and drawSaveError each repaint the whole screen. applyTrack starts,
 * restarts or stops the music chosen by nextState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so one canvas is expected; drawBorder reads its width through instance,
 * and media events reach the game through playerUpdate.
 */
public final class Flags extends Canvas implements Runnable, PlayerListener {
    public static final int[] limits = {0, 44};
    /**
     * Values only rise, so neighbouring entries can serve as the start and end of one section.
     */
    public static final int[] sectionStarts = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static int[] primaryTable;
    public static int[] secondaryTable;
    public static int[] auxTable;
    private static boolean pendingFlag;
    /**
     * Shared text holder; nothing shown reads or writes it.
     */
    public static String statusText;
    private static char[] charBuffer;
    public static byte currentMode;
    public static int fontHeight;
    public static int lineSpacing;
    public static int textHeight;
    private static byte[] dataBuffer;
    /**
     * Three levels of byte arrays held for resources; nothing shown touches it.
     */
    private static byte[][][] resourceData;
    public static int[] activeIndices;
    public static boolean enabledFlag;
    private static int[] indexTable;
    public static int selection;
    private static GameModule gameModule;
    public static int itemTotal;
    /**
     * Shared start time; nothing shown sets it, while the timer methods use gameTime instead.
     */
    public static long startTime;
    public static Flags instance;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Read by sin at indexes 0 to 45, so it needs at least 46 entries, one for every second degree
     * from 0 to 90.
     */
    private static final short[] easingTable;
    public static boolean dataLoaded;
    public static int errorCode;
    /**
     * Counter passed to runRequest; retryConnect raises it before each call, so the first call
     * passes 1.
     */
    private static int connectState;
    private static int[] listTable;
    public static int[][] grid;
    public static Splatterhouse midlet;
    /**
     * Stays within 0 to 2, because nextConnectRetry wraps it modulo 3.
     */
    private static int connectRetries;
    /**
     * Set once in runFrame from the vendor property; it turns off the extra menu and changes which
     * state and sound flags follow the fade-out.
     */
    public static boolean hardMode;
    /**
     * One-shot flag: runFrame clears it before the vendor check, so the check runs at most once
     * each time it is set.
     */
    public static boolean isSoundReady;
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
    public static SpriteSheet[] sprites;
    public static Entity bonusBar;
    private static Animation playerSprite;
    private static Animation bonusBox;
    /**
     * Chooses the music branch in applyTrack; values without a case make applyTrack do nothing.
     */
    public static int nextState;
    /**
     * False on the first state-0 tick, which loads assets; it is set to true after every state-0
     * tick, so later ticks run the settings and menu set-up.
     */
    public static boolean initialized;
    public static int viewWidth;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    /**
     * Width seen at the last drawBorder; a change sends the new size to sizeChanged before the
     * border is painted.
     */
    public static int lastWidth;
    /**
     * When true, updateFrame also rebuilds the viewport, buffers and camera position, not just the
     * layout.
     */
    public static boolean resetScroll;
    public static int initialOption;
    public static boolean extraMenuEnabled;
    public static int itemCount;
    public static boolean hasExtraPanel;
    public static String serverUrl;
    /**
     * Read from an application property; -1 stands for unreadable or zero.
     */
    public static int entriesPerChunk;
    /**
     * Read from an application property; 100 is used when the property can't be parsed.
     */
    public static int maxEntries;
    public static int topMargin;
    public static int leftMargin;
    public static int rightMargin;
    public static int bottomMargin;
    public static int rowHeight;
    public static int columnWidth;
    public static int scrollOffset;
    public static int itemOffset;
    /**
     * Running count that grows by one per whole second since gameTime; -1 turns that growth off.
     */
    public static int coins;
    public static long gameTime;
    public static int pageIndex;
    public static int pageCount;
    public static int firstVisible;
    public static int lastVisible;
    public static int rowCount;
    public static int[] levelFlags2;
    public static int currentLevel2;
    public static int menuIndex;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    public static int menuOffset;
    public static int menuLength;
    public static int visibleRows;
    public static short[] animTable;
    public static Dialog dialog;
    public static int currentLevel3;
    /**
     * Kept in the same left-shifted by 10 units as bonusBar.posX, because updateFrame subtracts
     * one from the other directly.
     */
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;
    public static int limitY;
    public static int limitX;
    public static long fuseTicks;
    /**
     * Countdown that runFrame lowers by one per tick down to 0; state 7 sets it to 15 when the
     * 2048 key bit is pressed.
     */
    public static int gravity;
    /**
     * Set to 255 by every method here that forces a complete repaint.
     */
    public static int repaintLevel;
    public static boolean fullRedraw;
    public static boolean scrollDone;

    public final void retryConnect() {
        // The pre-increment means the request runs with the new state value, and errorCode is
        // cleared only after runRequest returns.
        runRequest(++connectState);
        clearError();
    }

    private static void clearError() {
        errorCode = 0;
    }

    /**
     * Shifts the angle by 90 degrees into sin; for example cos(0) calls sin(90), which takes the
     * second branch with index (90 - 0) / 2 = 45 and returns -easingTable[45].
     */
    public static final int cos(int deg) {
        return sin(90 - deg);
    }

    // Table lookup in 2-degree steps, mirrored for the other quadrants
    public static int sin(int deg) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding 360 gives 330;
        // every angle then lies in 0 to 359.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        // Below 90 the table is read directly, in 2-degree steps: 45 reads index 22, and 89 also
        // reads index 44 because the division truncates.
        if (deg < 90) {
            return easingTable[deg / 2];
        }
        int deg2;
        // From 90 to 179 the index counts back down from 45 and the entry is negated; 100 gives
        // deg2 = 10 and returns -easingTable[40].
        if (deg < 180) {
            deg2 = deg - 90;
            return -easingTable[(90 - deg2) / 2];
        } else if (deg < 270) {
            deg2 = deg - 180;
            return -easingTable[deg2 / 2];
        } else {
            deg2 = deg - 270;
            return easingTable[(90 - deg2) / 2];
        }
    }

    private static void drawBorder(Graphics g) {
        int w = instance.getWidth();
        // Comparing with the width seen on the previous call lets a rotation or resize between
        // frames reach sizeChanged before anything is drawn at the old size.
        if (lastWidth != w) {
            instance.sizeChanged(w, instance.getHeight());
        }
        lastWidth = w;
        repaintLevel = 255;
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
        int y = 3;
        // The bank and frame are selected before drawWrapped, which then lays animTable out across
        // the full screen, starting 3 pixels down.
        setBankFrame(0, -1);
        setSpriteFrame(0);
        drawWrapped(g, animTable, 0, 0, screenWidth, screenHeight, 0, y);
    }

    private static void refreshTimer() {
        long now = System.currentTimeMillis();
        // Integer division drops partial seconds, so 2500 ms adds 2.
        if (coins != -1) {
            coins += (int) ((now - gameTime) / 1000L);
        }
        fullRedraw = true;
        repaintLevel = 255;
    }

    private static void resetTimer() {
        gameTime = System.currentTimeMillis();
        fullRedraw = true;
        repaintLevel = 255;
    }

    /**
     * Elapsed seconds are added to coins before the two saves, so the stored figure includes the
     * time played since gameTime.
     */
    private static void saveAll() {
        long now = System.currentTimeMillis();
        if (coins != -1) {
            coins += (int) ((now - gameTime) / 1000L);
        }
        saveOptions();
        saveScores();
    }

    private static void updateFrame() {
        if (dialog != null) {
            dialog.scrollToCursor();
        }
        if (playerSprite != null) {
            // Positions use 10 fractional bits, so on a 240 x 320 screen the centre is (120 << 10,
            // 160 << 10) = (122880, 163840).
            playerSprite.setPos((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        }
        if (gameState == 4) {
            int frame;
            // Bank 1 is used only when it is loaded, otherwise bank 0; the first choice fixes the
            // font height that is captured in fh for the header line.
            if (isBankLoaded(1)) {
                setBankFrame(1, -1);
                frame = 2;
            } else {
                setBankFrame(0, -1);
                frame = 0;
            }
            setSpriteFrame(frame);
            int fh = fontHeight;
            // The second choice also depends on the current level's flag being 19, and sets the
            // fontHeight used for the two further lines and for the row division.
            if (levelFlags2[currentLevel2] == 19 && isBankLoaded(1)) {
                setBankFrame(1, -1);
                frame = 2;
            } else {
                setBankFrame(0, -1);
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
        if (bonusBox != null) {
            bonusBox.setPos((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        }
        fullRedraw = true;
        repaintLevel = 255;
        // The row and visible-limit layout is rebuilt only in states above 3, the ones that show a
        // list or play area.
        if (gameState > 3) {
            computeRowLayout();
            computeVisibleLimits();
        }
        // The viewport and buffers are rebuilt before the scroll target is computed, since the
        // target depends on the new view size.
        if (resetScroll) {
            setupViewport();
            createBuffers();
            computeScrollTarget();
            if (bonusBar != null) {
                int gap = bonusBar.posX - scrollX;
                // 24576 is 24 << 10, a 24 pixel margin in fixed point; a 176 pixel view gives
                // maxGap = 180224 - 24576 = 155648.
                int maxGap = (viewWidth << 10) - 24576;
                // If bonusBar sits further right than the margin allows, the scroll moves just
                // enough to leave it exactly maxGap from the left edge; with no bonusBar the
                // scroll goes back to 0.
                if (gap > maxGap) {
                    scrollX = bonusBar.posX - maxGap;
                }
            } else {
                scrollX = 0;
            }
            // The camera is clamped after the adjustment, so the bonusBar correction cannot push
            // the view out of bounds, and scrollDone is cleared so scrolling resumes.
            clampCamera(scrollX, scrollY);
            scrollDone = false;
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
     * Maps a menu entry id to the encoded text or sprite drawn for it. Ids 0, 28, 29, 30, 32, 33
     * and 37 return a sprite array directly; every other id builds a String that goes through
     * encodeText at the end.
     */
    private static short[] getMenuText(int moreEntries) {
        String loc;
        short[] sprite;
        switch (moreEntries) {
            case 0:
                return getSprite(109);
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
                // Ids 11 to 15 take their text from fixed sprite text entries, not from literals.
                loc = getSpriteText(138);
                break;
            case 12:
                loc = getSpriteText(139);
                break;
            case 13:
                loc = getSpriteText(140);
                break;
            case 14:
                loc = getSpriteText(141);
                break;
            case 15:
                loc = getSpriteText(137);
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
                // The entry shows one of two sprites, depending on whether data has been loaded.
                if (dataLoaded) {
                    sprite = getSprite(58);
                } else {
                    sprite = getSprite(59);
                }
                return sprite;
            case 29:
            case 30:
            case 37:
                return getSprite(164);
            case 32:
                return getSprite(173);
            case 33:
                // The sprite depends on whether more than one active index exists.
                if (activeIndices.length > 1) {
                    return getSprite(102);
                }
                return getSprite(72);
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

    private static void nextConnectRetry() {
        // Cycles 0, 1, 2, 0 on each call.
        connectRetries = (connectRetries + 1) % 3;
    }

    /**
     * Runs one game tick. Any exception thrown inside is caught at the end and dropped, so a
     * failing handler skips the rest of that tick and the next tick tries again.
     */
    private static void runFrame(long dt) {
        try {
            if (isSoundReady) {
                isSoundReady = false;
                // The vendor test ignores case and only needs a prefix match; a missing vendor
                // property throws in trim and abandons this tick through the outer catch.
                if (midlet.getAppProperty("MIDlet-Vendor").trim().toUpperCase()
                        .startsWith("Example Games Inc".toUpperCase())) {
                    hardMode = true;
                }
            }
            animTick++;
            if (gravity > 0) {
                gravity--;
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
                                entriesPerChunk = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
                            } catch (Exception e) {
                                entriesPerChunk = -1;
                            }
                            try {
                                maxEntries = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Max-Entries").trim());
                            } catch (Exception e) {
                                maxEntries = 100;
                            }
                            // A chunk size of 0 is treated like an unreadable one and becomes -1.
                            if (entriesPerChunk == 0) {
                                entriesPerChunk = -1;
                            }
                        } catch (Exception e) {
                            // missing properties keep their defaults
                        }
                        // The comparison runs on the trimmed, upper-cased value, so any letter
                        // case of true turns on the extra panel.
                        if (addOgc != null && addOgc.equals("TRUE")) {
                            hasExtraPanel = true;
                        }
                        // gameTime is set before the settings and records load, so coins only
                        // start counting from this point.
                        gameTime = System.currentTimeMillis();
                        initDefaults();
                        loadSettings();
                        loadRecords();
                        setPaused(false);
                        applyOption(initialOption);
                        // The extra menu needs more than one active index and is also turned off
                        // in hardMode, whatever applyOption set.
                        if (activeIndices.length <= 1) {
                            extraMenuEnabled = false;
                        }
                        if (hardMode) {
                            extraMenuEnabled = false;
                        }
                        // Menus are built after the options are applied, so the menu sees the
                        // final values of extraMenuEnabled and hasExtraPanel.
                        buildMenus();
                        loadFont(0);
                        loadFont(1);
                        setBankFrame(0, -1);
                        setSpriteFrame(0);
                        enterStage(0);
                        // Entries are added in a fixed order: 22 only with the extra panel, 4
                        // always, then 18 only when the extra menu is enabled.
                        if (hasExtraPanel) {
                            addMenuEntry(22);
                        }
                        addMenuEntry(4);
                        if (extraMenuEnabled) {
                            addMenuEntry(18);
                        }
                    } else {
                        // First pass: assets are loaded and loading begins; the next state-0 tick
                        // runs the set-up branch above.
                        loadImages();
                        loadSounds();
                        loadTexts();
                        startLoading();
                    }
                    initialized = true;
                    break;
                case 1:
                    updateFadeOut();
                    break;
                case 2:
                    runMenuStep();
                    break;
                case 3:
                    updateNameEntry();
                    break;
                case 4:
                    updateState(dt);
                    break;
                case 6:
                    runIntroStep(dt);
                    break;
                case 7:
                    // The 4096 key bit leaves the stage at once: input is released and reset
                    // before stage 15 starts, and the break skips updateGame for this tick.
                    if (isKeyPressed(4096L, 4096L)) {
                        releaseAll();
                        resetInputState();
                        enterStage(15);
                        break;
                    }
                    // The 2048 key bit stops the music track, handles soft key 1 and then restarts
                    // the track; gravity = 15 starts a short countdown.
                    if (isKeyPressed(2048L, 2048L)) {
                        gravity = 15;
                        if (musicEnabled) {
                            applyTrack(2);
                        }
                        handleSoftKey(1, 1);
                        if (musicEnabled) {
                            // On level 11 fuseTicks is reset before the track restarts.
                            if (currentLevel3 == 11) {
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
                    releaseDataStore();
                    exitApp();
                    return;
                case 9:
                    runLoadStep(dt);
                    break;
                case 10:
                    updateGameplay();
                    break;
                case 11:
                    updateMenu();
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
            playerSprite.advanceFrame();
        }
        // Once the total reaches 3000, the sprite and sheet 54 are released and the game moves to
        // state 2 with the menu track; timerTicks = 40 is the value left for that state.
        if (timerTicks >= 3000) {
            playerSprite = null;
            sprites[54] = null;
            setFlags(musicEnabled, soundEnabled);
            timerTicks = 40;
            gameState = 2;
            applyTrack(1);
        }
    }

    private static void updateFadeOut() {
        // Counts down 10 per tick, so a start of 55 goes 45, 35, 25, 15, 5, -5 and finishes on the
        // sixth call.
        itemCount -= 10;
        if (itemCount < 0) {
            fullRedraw = true;
            bonusBox = null;
            sprites[53] = null;
            // With the extra panel, state 100 follows and tickTimer applies the flags and music
            // later; the flags and track are not touched here.
            if (hasExtraPanel) {
                gameState = 100;
                return;
            }
            // In hardMode the first flag is on when either music or sound is on; otherwise it
            // follows musicEnabled alone.
            setFlags(hardMode ? musicEnabled || soundEnabled : musicEnabled, soundEnabled);
            // hardMode goes straight to state 4, otherwise state 2, and only state 2 resets
            // timerTicks to 40.
            int i = hardMode ? 4 : 2;
            gameState = i;
            if (gameState == 2) {
                timerTicks = 40;
            }
            applyTrack(1);
            return;
        }
        // While fading, the box is recentred every tick, so a size change during the fade still
        // leaves it in the middle.
        bonusBox.setPos((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only the player and event name are passed on; eventData is dropped.
        onMediaEvent(player, event);
    }

    // action 0, 1 or 2 picks which step is run for the track of the current state
    public static void applyTrack(int action) {
        switch (nextState) {
            case 1:
                if (action == 0) {
                    retrySound(32769);
                    retrySound(8219);
                    retrySound(8220);
                }
                if (action == 1) {
                    queueInput(32769, -1);
                }
                if (action == 2) {
                    requestStop(32769);
                    return;
                }
                return;
            case 2:
                if (action == 0) {
                    retrySound(32770);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8224);
                }
                if (action == 1) {
                    queueInput(32770, -1);
                }
                if (action == 2) {
                    requestStop(32770);
                    return;
                }
                return;
            case 3:
                if (action == 0) {
                    retrySound(32771);
                    retrySound(8219);
                    retrySound(8220);
                }
                if (action == 1) {
                    queueInput(32771, -1);
                }
                if (action == 2) {
                    requestStop(32771);
                    return;
                }
                return;
            // States 4 and 7 use the same ids, as do states 2, 9 and 19, and states 13 and 16;
            // changing one of these sets affects only its own state.
            case 4:
                if (action == 0) {
                    retrySound(32772);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8221);
                    retrySound(8225);
                }
                if (action == 1) {
                    queueInput(32772, -1);
                }
                if (action == 2) {
                    requestStop(32772);
                    return;
                }
                return;
            case 5:
                if (action == 0) {
                    retrySound(32773);
                    retrySound(32774);
                    retrySound(8218);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8223);
                }
                if (action == 1) {
                    queueInput(32773, -1);
                }
                if (action == 2) {
                    requestStop(32773);
                    return;
                }
                return;
            case 6:
                if (action == 0) {
                    retrySound(32775);
                    retrySound(8216);
                    retrySound(8217);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8222);
                }
                if (action == 1) {
                    queueInput(32775, -1);
                }
                if (action == 2) {
                    requestStop(32775);
                    return;
                }
                return;
            case 7:
                if (action == 0) {
                    retrySound(32772);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8221);
                    retrySound(8225);
                }
                if (action == 1) {
                    queueInput(32772, -1);
                }
                if (action == 2) {
                    requestStop(32772);
                    return;
                }
                return;
            case 8:
                if (action == 0) {
                    retrySound(32777);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8223);
                }
                if (action == 1) {
                    queueInput(32777, -1);
                }
                if (action == 2) {
                    requestStop(32777);
                    return;
                }
                return;
            case 9:
                if (action == 0) {
                    retrySound(32770);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8224);
                }
                if (action == 1) {
                    queueInput(32770, -1);
                }
                if (action == 2) {
                    requestStop(32770);
                    return;
                }
                return;
            case 10:
                if (action == 0) {
                    retrySound(32778);
                    retrySound(32779);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8226);
                }
                if (action == 1) {
                    queueInput(32778, -1);
                }
                if (action == 2) {
                    requestStop(32778);
                    return;
                }
                return;
            case 11:
                if (action == 0) {
                    retrySound(32780);
                    retrySound(32781);
                    retrySound(32782);
                    retrySound(8219);
                    retrySound(8220);
                }
                // State 11 prepares three tracks, but action 1 queues only 32781, and with 1
                // rather than the -1 used by most states.
                if (action == 1) {
                    queueInput(32781, 1);
                }
                if (action == 2) {
                    requestStop(32781);
                    return;
                }
                return;
            case 12:
                if (action == 0) {
                    retrySound(32776);
                    retrySound(8218);
                    retrySound(8219);
                    retrySound(8220);
                }
                if (action == 1) {
                    queueInput(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 13:
                if (action == 0) {
                    retrySound(32776);
                    retrySound(8219);
                    retrySound(8220);
                }
                if (action == 1) {
                    queueInput(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 14:
                if (action == 0) {
                    retrySound(32776);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8221);
                    retrySound(8225);
                }
                if (action == 1) {
                    queueInput(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 15:
                if (action == 0) {
                    retrySound(32785);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8227);
                }
                if (action == 1) {
                    queueInput(32785, -1);
                }
                if (action == 2) {
                    requestStop(32785);
                    return;
                }
                return;
            case 16:
                if (action == 0) {
                    retrySound(32776);
                    retrySound(8219);
                    retrySound(8220);
                }
                if (action == 1) {
                    queueInput(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 17:
                if (action == 0) {
                    retrySound(32775);
                    retrySound(8219);
                    retrySound(8220);
                }
                if (action == 1) {
                    queueInput(32775, -1);
                }
                if (action == 2) {
                    requestStop(32775);
                    return;
                }
                return;
            case 18:
                if (action == 0) {
                    retrySound(32776);
                    retrySound(32779);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8226);
                }
                if (action == 1) {
                    queueInput(32776, -1);
                }
                if (action == 2) {
                    requestStop(32776);
                    return;
                }
                return;
            case 19:
                if (action == 0) {
                    retrySound(32770);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8224);
                }
                if (action == 1) {
                    queueInput(32770, -1);
                }
                if (action == 2) {
                    requestStop(32770);
                    return;
                }
                return;
            // State 20 prepares 32783 and 32784 but queues 32784; states 30 and 31 each queue one
            // of the two on their own.
            case 20:
                if (action == 0) {
                    retrySound(32783);
                    retrySound(32784);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8228);
                    retrySound(8229);
                    retrySound(8230);
                    retrySound(8231);
                }
                if (action == 1) {
                    queueInput(32784, -1);
                }
                if (action == 2) {
                    requestStop(32784);
                    return;
                }
                return;
            case 21:
                if (action == 0) {
                    retrySound(32786);
                    retrySound(32787);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8232);
                    retrySound(8233);
                }
                if (action == 1) {
                    queueInput(32786, -1);
                }
                if (action == 2) {
                    requestStop(32786);
                    return;
                }
                return;
            case 22:
                if (action == 0) {
                    retrySound(32788);
                    retrySound(32789);
                    retrySound(32790);
                    retrySound(8219);
                    retrySound(8220);
                    retrySound(8234);
                }
                if (action == 1) {
                    queueInput(32788, -1);
                }
                if (action == 2) {
                    requestStop(32788);
                    return;
                }
                return;
            // States 25 to 33 have no action 0, so they rely on tracks already prepared by an
            // earlier state.
            case 25:
                if (action == 1) {
                    // Stops the companion track 32778 only when 32779 isn't already playing, so
                    // the switch happens once and a repeated call doesn't stop the track twice.
                    if (!isPlaying(32779)) {
                        requestStop(32778);
                    }
                    queueInput(32779, -1);
                }
                if (action == 2) {
                    requestStop(32779);
                    return;
                }
                return;
            case 26:
                if (action == 1) {
                    // Like state 11, this track is queued with 1 instead of -1.
                    queueInput(32774, 1);
                }
                if (action == 2) {
                    requestStop(32774);
                    return;
                }
                return;
            case 27:
                if (action == 1) {
                    // Same switch as state 25: 32781 is stopped only when 32780 isn't already
                    // playing, then 32780 is queued.
                    if (!isPlaying(32780)) {
                        requestStop(32781);
                    }
                    queueInput(32780, -1);
                }
                if (action == 2) {
                    requestStop(32780);
                    return;
                }
                return;
            case 28:
                if (action == 1) {
                    if (!isPlaying(32787)) {
                        requestStop(32786);
                    }
                    queueInput(32787, -1);
                }
                if (action == 2) {
                    requestStop(32787);
                    return;
                }
                return;
            case 30:
                if (action == 1) {
                    queueInput(32783, -1);
                }
                if (action == 2) {
                    requestStop(32783);
                    return;
                }
                return;
            case 31:
                if (action == 1) {
                    queueInput(32784, -1);
                }
                if (action == 2) {
                    requestStop(32784);
                    return;
                }
                return;
            case 32:
                if (action == 1) {
                    // States 32 and 33 chain tracks: 32788 gives way to 32789, and 32789 then
                    // gives way to 32790.
                    if (!isPlaying(32789)) {
                        requestStop(32788);
                    }
                    queueInput(32789, -1);
                }
                if (action == 2) {
                    requestStop(32789);
                    return;
                }
                return;
            case 33:
                if (action == 1) {
                    if (!isPlaying(32790)) {
                        requestStop(32789);
                    }
                    queueInput(32790, -1);
                }
                if (action == 2) {
                    requestStop(32790);
                    return;
                }
                return;
            case 34:
                if (action == 0) {
                    // State 34 prepares 32768 along with 32791 but queues and stops only 32768.
                    retrySound(32768);
                    retrySound(32791);
                }
                if (action == 1) {
                    queueInput(32768, -1);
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
}
