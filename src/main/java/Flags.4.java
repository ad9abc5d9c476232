/*
 * Runs the game's canvas: a frame loop on its own thread, key handling that turns device key codes
 * into button bit masks, a pool of twelve media players for music and effects, blocking resource
 * loads, and replies from the leaderboard server. All state is static and shared across threads.
 * The game thread, the pause paths and hideNotify coordinate through the bits of counterQ.
 * soundLoop runs on a separate thread and picks up requests posted in scrollX, activeRound and
 * finishedPlayer. The constructor must run before anything else, because the player listener, the
 * repaint helpers and the TickThread all use instance.
 */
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
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas
        implements Runnable, PlayerListener {

    public static final int[] LEVEL_BOUNDS = {0, 44};
    public static final int[] LEVEL_STARTS = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static int[]       entryOffsets;
    public static int[]       entrySizes;
    public static int[]       arcTable;
    public static int         exitStatus;
    public static String      pendingUrl;
    private static byte[]     resourceData;
    private static short[][][] collisionMaps;
    private static byte[][][] anchorCache;
    public static short[][]   compositeCache;
    public static boolean     canPause;
    public static boolean     isGameOver = false;
    public static byte        cameraMode = 0;
    private static int[]      priorityTable;
    private static boolean    musicOn;
    private static boolean    musicEnabled;
    private static boolean    helpShown;
    private static boolean    isResuming;
    private static boolean    soundBusy;
    /**
     * Slot pool of twelve players. channelPriorities, channelVolumes and playerLoops are indexed
     * in parallel with it. channelPriorities holds the sound id loaded in a slot, and the code
     * treats a negative value as an empty slot.
     */
    private static Player []  players;
    private static int []     channelVolumes;
    private static int []     channelPriorities;
    /**
     * Plays left for a looping slot; 0 means not looping. handlePlayerEvent counts it down at each
     * end of media.
     */
    public static int []      playerLoops;
    /**
     * Slot holding the current music, or -1 when there is none.
     */
    private static byte       activePlayer;
    /**
     * Sound id of the music that was active when sounds were suspended, or -1 when none was.
     */
    private static int        cursorIndex;
    private static int        suspendedLoops;
    /**
     * Music request that arrived while sounds were suspended, or -1. Only the latest such request
     * is kept.
     */
    private static int        pendingPlayId;
    private static int        musicSlot;
    private static SoundBank  soundBank;
    /**
     * Slot that reached its end with loops left and still needs a restart by soundLoop; -1 when
     * there is none.
     */
    private static int        finishedPlayer;
    private static boolean    settingsLoaded;
    private static boolean    hasSave;
    private static boolean    backupReady;
    /**
     * Sound id waiting to be played by soundLoop with counterL as its loop count; -1 when there is
     * none.
     */
    public static int         activeRound;
    public static int         counterL;
    /**
     * Sound id waiting to be stopped by soundLoop; -1 when there is none. requestScrollStop blocks
     * while this is non-negative.
     */
    public static int         scrollX;
    public static boolean     isSaving;
    private static LoadCallback activeMenu;
    public static int         counterN;
    /**
     * Mask of buttons currently down, one bit per row of keyCodeMap.
     */
    public static long        keysHeld;
    /**
     * Presses collected by key events since the last frame. run moves them into elapsedTime.
     */
    public static long        keysPressedBuffer;
    /**
     * Buttons pressed during the current frame.
     */
    public static long        elapsedTime;
    public static int         buttonCount;
    /**
     * Frame number of each button's last single press, used for double-press detection.
     */
    public static long[]      buttonTimes;
    public static long        frameTime;
    public static long        idleTime;
    /**
     * Presses for the current frame plus auto-repeats of held buttons, which are added at least
     * every 300 ms.
     */
    public static long        bonusTimer;
    private static long       lastInputTime;
    /**
     * While this is positive, each frame throws away all input. The full input state is reset when
     * it reaches 0.
     */
    private static int        inputHoldFrames;
    /**
     * Buttons whose key codes are force-released at the end of every frame, so they never stay in
     * keysHeld across frames.
     */
    private static long       chordMask;
    /**
     * Row i lists the device key codes that map to button bit i. A key code may appear in several
     * rows.
     */
    private static final int[][] keyCodeMap;
    public static int         gameStatus;
    public static Flags       instance;
    public static boolean     isActive;
    private static long       frameStart;
    private static long       lastFrameStart;
    /** State bits: 1 running, 2 paused, 4 pausable, 8 pause requested. */
    public static int         counterQ;
    public static Random      random;
    public static int         screenWidth;
    public static int         screenHeight;
    public static short       configShort;
    private static byte       inputPhase;
    private static ServerApiClient saveStore;
    private static String     pendingMessage;
    private static String     errorMessage;
    public static String      deviceModel;
    private static String     cachedEmail;
    public static Hashtable   cache;
    public static int         errorCode;
    private static int        connectState;
    private static int[]      clipWidths;
    public static Splatterhouse midlet;
    private static boolean    customScreen;
    public static int         livesLeft;
    public static int         currentScreen;
    public static int         menuItem;
    public static int         menuTop;
    public static int         menuCount;
    public static int         scoreValue;
    public static int         levelIndex;
    public static int         stageIndex;
    public static int         livesCount;
    public static int         healthValue;
    public static int         timerValue;
    public static int         focusIndex;
    public static int         bonusCount;
    public static int         selectedIndex;
    public static int         pageIndex;
    public static int         dialogIndex;
    public static int         textOffset;
    public static int         textSpeed;
    public static int         soundVolume;
    public static int         vibration;
    public static boolean     autoNavigate;
    public static int[]       var;
    public static int         lastPowerupId;
    public static boolean     bonusEnabled;
    public static int         elapsedTicks;
    public static Vector      actors;
    public static String[][]  dialogLines;
    public static int         optionValue;

    private static void queueSound(int soundId, int loopCount)
    {
        // While sounds are suspended, effects are dropped and a music request is only stored, so
        // that resumeSuspended can play it later.
        if (helpShown)
        {
            if ((soundId & 0x8000) != 0)
            {
                pendingPlayId = soundId;
                musicSlot = loopCount;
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
        // Music, marked by bit 0x8000, depends on musicOn. Effects depend on musicEnabled.
        if (music != 0 && !musicOn || music == 0 && !musicEnabled)
        {
            return;
        }
        if (music != 0 && activePlayer >= 0)
        {
            // State 400 is Player.STARTED. Music that is playing and whose priority is equal or
            // higher is kept. For example, a current priority of 5 against a requested 3 drops the
            // request.
            if (players[activePlayer] != null && players[activePlayer].getState() == 400 && comparePriority(channelPriorities[activePlayer], soundId))
            {
                return;
            }
            releasePlayer(activePlayer);
            activePlayer = -1;
            countActivePlayers();
        }

        int k;
        // Linear search for a slot that already holds this id. When k reaches 12, no slot holds
        // it.
        for (k = 0; k < 12 && channelPriorities[k] != soundId; k++)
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
        if (!canPlaySlot(type))
        {
            if (activePlayer >= 0)
            {
                int ai[] = new int[2];
                ai[type]++;
                ai[channelVolumes[activePlayer]]++;
                if (!testSoundBit(ai[0], ai[1]))
                {
                    return;
                }
            }
            return;
        }
        // playSound returns the slot it used, or a negative value on failure.
        int l = playSound(soundId);
        if (l < 0)
        {
            return;
        }
        if (music != 0)
        {
            activePlayer = (byte) l;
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
        if (helpShown)
        {
            isResuming = true;
            helpShown = false;
            for (int i = 0; i < 12; i++)
            {
                if (channelPriorities[i] >= 0)
                {
                    restorePlayer(i);
                }
            }
            // The saved music is started again only if it was looping when suspended, and it gets
            // back the loop count saved at that time.
            if (cursorIndex >= 0 && suspendedLoops != 0)
            {
                startPlayer(activePlayer);
                playerLoops[activePlayer] = suspendedLoops;
                players[activePlayer].addPlayerListener(instance);
            }
            isResuming = false;
            // The deferred music request is replayed only after helpShown is cleared, so it is not
            // deferred a second time.
            if (pendingPlayId >= 0)
            {
                queueInput(pendingPlayId, musicSlot);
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
        if (helpShown)
        {
            return;
        }
        beginSoundChange();
        for (int i = 0; i < 12; i++)
        {
            if ((i != activePlayer || all) && players[i] != null)
            {
                releasePlayer(i);
            }
        }
        if (all)
        {
            activePlayer = -1;
            cursorIndex = -1;
        }
        endSoundChange();
        System.gc();
    }

    private static void suspendSounds()
    {
        // Busy-waits in 1 ms steps until no sound change is in progress and no resume is running,
        // so the snapshot below is consistent.
        while (soundBusy)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception exception) { }
        }
        waitForResume();
        if (!helpShown)
        {
            helpShown = true;
            if (activePlayer >= 0)
            {
                // One fewer loop is saved than remains, but only when the count is positive. For
                // example, 3 left saves 2, while -1 stays -1.
                suspendedLoops = playerLoops[activePlayer];
                if (suspendedLoops > 0)
                {
                    suspendedLoops--;
                }
                cursorIndex = channelPriorities[activePlayer];
            }
            for (int i = 0; i < 12; i++)
            {
                pausePlayer(i);
            }
        }
    }

    /**
     * Posts a stop request to soundLoop and blocks until any earlier request has been taken. A
     * deferred play of the same id is cancelled. While sounds are suspended, only the saved music
     * id can be stopped.
     */
    public static void requestScrollStop(int soundId)
    {
        if (pendingPlayId == soundId)
        {
            pendingPlayId = -1;
        }
        if (helpShown && soundId != cursorIndex)
        {
            return;
        }
        if (scrollX == soundId)
        {
            return;
        }
        while (scrollX >= 0)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception exception) { }
        }
        scrollX = soundId;
    }

    private static void stopPlayerById(int soundId)
    {
        for (int i = 0; i < 12; i++)
        {
            if (channelPriorities[i] == soundId)
            {
                // A matching slot that is not started gets its loop count cleared, so later
                // end-of-media events do not schedule another play.
                if (players[i].getState() == 400)
                {
                    stopPlayer(i);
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
        if (!helpShown)
        {
            beginSoundChange();
            for (int i = 0; i < 12; i++)
            {
                if (channelPriorities[i] >= 0)
                {
                    if (players[i].getState() == 400)
                    {
                        stopPlayer(i);
                    }
                    else
                    {
                        playerLoops[i] = 0;
                    }
                }
            }
            activePlayer = -1;
            cursorIndex = -1;
            endSoundChange();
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
                    if (soundId == channelPriorities[i])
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
                    if ((channelPriorities[i] & 0x8000) != 0)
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
     * sleeps at least 20 ms, and keeps sleeping while hasSave is set. settingsLoaded is true only
     * during that idle wait. The loop ends when backupReady is cleared.
     */
    public static void soundLoop()
    {
        backupReady = true;
        do
        {
            if (scrollX >= 0)
            {
                stopPlayerById(scrollX);
                // A stop for the id that is waiting to be played also cancels that play.
                if (scrollX == activeRound)
                {
                    activeRound = -1;
                }
                scrollX = -1;
            }
            if (finishedPlayer != -1)
            {
                restartPlayer2(finishedPlayer);
                finishedPlayer = -1;
            }
            if (activeRound >= 0)
            {
                // The request is copied and cleared before playing, so a request posted during
                // queueSound is kept for the next pass.
                int i = activeRound;
                activeRound = -1;
                queueSound(i, counterL);
            }
            settingsLoaded = true;
            do
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception exception) { }
            } while (hasSave);
            settingsLoaded = false;
        } while (backupReady);
    }

    private static void restartPlayer2(int index)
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
        musicEnabled = effects;
    }

    private static void setSoundFlags(boolean music, boolean effects)
    {
        setFlagsAndReset(music, effects, true);
    }

    private static boolean comparePriority(int current, int requested)
    {
        // Priorities are looked up by the low nine bits of each id. A tie favours the current
        // sound.
        if (priorityTable[current & 0x1ff] >= priorityTable[requested & 0x1ff])
        {
            return true;
        }
        return false;
    }

    public static boolean loadResource(String s)
    {
        return loadResourceWithData(s, (byte[])null);
    }

    /**
     * Blocks the calling thread until the loader reaches state 6 (success) or 5 (failure), with a
     * 10 second timeout. Every 50 ms it passes the measured time step to tickTimeout and draws the
     * loading screen itself.
     */
    public static boolean loadResourceWithData(String s, byte abyte0[])
    {
        activeMenu.start(s, abyte0);
        LoadCallback.setTimeout(10000L);
        while (activeMenu.state != 6 && activeMenu.state != 5)
        {
            long l = updateFrameTime();
            activeMenu.tickTimeout(l);
            // The given key mask cancels the load and returns false. Input is cleared on each
            // pass, so keys pressed during loading do not reach the game.
            if (isKeyDown(9217L, 9217L))
            {
                activeMenu.abort();
                return false;
            }
            resetInputState();
            updateLoadingScreen();
            repaintCanvas();
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception exception) { }
        }
        if (activeMenu.state == 6)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static byte[] readDataBytes()
    {
        return LoadCallback.takeResult();
    }

    private static void ensureLoader()
    {
        // A loader is created lazily and at most once, until clearState cancels it and drops it.
        if (activeMenu == null)
        {
            activeMenu = new LoadCallback();
        }
    }

    private static void clearState()
    {
        if (activeMenu != null)
        {
            activeMenu.cancel();
            activeMenu = null;
        }
    }

    /** Bit mask of the buttons mapped to the key code. */
    private static long text(int keyCode)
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
        long l = text(i);
        if (l == 0L)
        {
            return;
        }
        // A released button leaves the held mask and is recorded in idleTime, which run clears
        // every frame.
        keysHeld &= ~l;
        idleTime |= l;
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
        long l = text(i);
        if (l == 0L)
        {
            return;
        }
        // While paused, only the keys in the selected resume mask have an effect, and that effect
        // is to resume. All other presses are discarded rather than buffered.
        if ((counterQ & 2) == 2)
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
            // livesLeft is the frame counter that run increments. For example, a press at frame
            // 100 stores 100. A press at frame 110 gives a gap of 10, which is below 15, so it is
            // flagged as double and the stored time becomes 0. A press at frame 112 is then a
            // single press again.
            if ((elapsedTime & 1 << i) != 0L)
            {
                if (livesLeft - buttonTimes[i] < 15L)
                {
                    frameTime |= (long)(1 << i);
                    buttonTimes[i] = 0L;
                }
                else
                {
                    buttonTimes[i] = livesLeft;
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
        // into bonusTimer. This produces auto-repeat for keys that are held down.
        if (keysPressedBuffer != 0L || System.currentTimeMillis() - lastInputTime > 300L)
        {
            bonusTimer |= keysHeld;
            lastInputTime = System.currentTimeMillis();
        }
        if (inputHoldFrames > 0)
        {
            inputHoldFrames--;
            keysHeld = 0L;
            keysPressedBuffer = 0L;
            idleTime = 0L;
            if (inputHoldFrames == 0)
            {
                resetInputState();
            }
        }
    }

    private static void clearInputFrame()
    {
        elapsedTime = 0L;
        bonusTimer = 0L;
        frameTime = 0L;
        long l = chordMask;
        // Walks the low 32 bits of chordMask. Every key code of each set button is released, which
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
        counterN = i;
    }

    private static void resetInputState()
    {
        keysPressedBuffer = 0L;
        elapsedTime = 0L;
        idleTime = 0L;
        keysHeld = 0L;
        bonusTimer = 0L;
        lastInputTime = System.currentTimeMillis();
    }

    public static boolean isKeyDown(long l, long l1)
    {
        // The first mask applies in portrait mode (counterN 0) and the second in landscape mode
        // (counterN 1). isKeyHeld, isKeyJustPressed and selectKeyMask follow the same rule.
        if (counterN == 1)
        {
            if ((elapsedTime & l1) != 0L)
            {
                return true;
            }
            return false;
        }
        if ((elapsedTime & l) != 0L)
        {
            return true;
        }
        return false;
    }

    public static boolean isKeyHeld(long l, long l1)
    {
        if (counterN == 1)
        {
            if ((keysHeld & l1) != 0L)
            {
                return true;
            }
            return false;
        }
        if ((keysHeld & l) != 0L)
        {
            return true;
        }
        return false;
    }

    private static boolean isKeyJustPressed(long l, long l1)
    {
        if (counterN == 1)
        {
            if ((bonusTimer & l1) != 0L)
            {
                return true;
            }
            return false;
        }
        if ((bonusTimer & l) != 0L)
        {
            return true;
        }
        return false;
    }

    private static long selectKeyMask(long l, long l1)
    {
        if (counterN == 1)
        {
            return l1;
        } else
        {
            return l;
        }
    }

    public Flags()
    {
    }

    /**
     * instance must be set before initLoader, because the TickThread is given it. applySize sets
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
        initLoader();
        updateFrameTime();
        counterQ |= 4;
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
        // custom screen, nothing in input phase 1, the camera view, the pause screen, then the
        // scene.
        synchronized (graphics)
        {
            if (isUrlOpened())
                return;
            if (customScreen)
            {
                paintCustomScreen(graphics);
            }
            else if (inputPhase != 1)
            {
                if (cameraMode != 0)
                    paintCameraView(graphics);
                else if ((counterQ & 2) == 2)
                    paintPauseScreen(graphics);
                else
                    paintScene(graphics);
            }
        }
    }

    public final void run()
    {
        while ((counterQ & 1) == 1)
        {
            // livesLeft serves as the frame counter used for double-press timing.
            livesLeft++;
            try
            {
                if (isUrlOpened())
                {
                    exitApp();
                    return;
                }
                // While paused, the loop only repaints every 100 ms and does not update the game.
                if ((counterQ & 2) == 2)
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
            // When configShort is positive, a frame gap longer than that many milliseconds pauses
            // a pausable game.
            if (configShort > 0 && (counterQ & 4) == 4 && l > (long)configShort)
            {
                pauseGame();
            }
            // Cap the frame rate at one frame per 65 ms
            if (isActive && l < 65L)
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
            elapsedTime  = keysPressedBuffer;
            keysPressedBuffer = 0L;
            updateButtonTimers();
            idleTime = 0L;
            if (cameraMode != 0)
                checkSaveState();
            else if ((counterQ & 2) != 2)
            {
                updateGame(l);
            }
            clearInputFrame();
            // When a pause has been requested, the loop waits in 1 ms steps for the paused bit
            // before entering the pause state.
            if ((counterQ & 8) == 8)
            {
                while ((counterQ & 2) != 2)
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (Exception exception2) { }
                }
                enterPauseState();
            }
            openPendingUrl();
            // A repaint happens only if stopGame has not cleared the running bit during this
            // frame.
            if ((counterQ & 1) == 1)
            {
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void hideNotify()
    {
        // When configShort is positive, hidden periods are caught by the frame-gap check in run
        // instead.
        if (configShort <= 0)
            pauseGame();
    }

    public static void pauseGame()
    {
        // Input is reset even when pausing is refused. A pause needs the pausable bit and
        // canPause, and happens only from the running, unpaused state with no request pending.
        resetInputState();
        if ((counterQ & 4) != 4 || !canPause)
            return;
        if ((counterQ & 1) == 1 && (counterQ & 2) != 2 && (counterQ & 8) != 8)
        {
            counterQ |= 2;
            suspendSounds();
            enterPauseState();
        }
    }

    private static void resumeGame()
    {
        // Sounds are restored and the optional music request is queued before leaving the pause
        // state. counterQ is reset to running and pausable, which clears the pause and request
        // bits.
        if ((counterQ & 2) == 2)
        {
            resetInputState();
            System.gc();
            resumeSuspended();
            System.gc();
            if (autoNavigate)
            {
                if (bonusEnabled && currentScreen == 4 && var[lastPowerupId] != 15)
                    queueInput(32768, -1);
                autoNavigate = false;
            }
            leavePauseState();
            counterQ = 1;
            counterQ |= 4;
            // Restarting the frame clock means the time spent paused is not measured as a frame
            // gap, which could otherwise trigger another pause.
            updateFrameTime();
        }
    }

    public static void stopGame()
    {
        if ((counterQ & 1) == 1)
        {
            // Sounds are stopped only when isSaving is set. Resources are released, and counterQ
            // becomes 0, which ends the run loop.
            if (isSaving)
                stopAllSounds();
            releaseResources();
            counterQ = 0;
        }
    }

    private static void initLoader()
    {
        new TickThread(instance);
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
        layoutScreen();
    }

    public final void sizeChanged(int i, int j)
    {
        applySize(i, j);
    }

    public final void bindLeaderboardCanvas()
    {
        // Registers this canvas as the listener that receives the store's replies through
        // handleResponse.
        saveStore.listener = this;
    }

    /** Parses a number that may be written in exponent form, such as "1.5e+3". */
    private static int parseVersion(String s)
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
        int k = Integer.parseInt(s1);
        return k;
    }

    public final void handleResponse(int i, int status, String s, Hashtable hashtable)
    {
        // A non-zero status stores the error, unpauses the client and returns, so connectState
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
            // saveBackup and loadSettings.
            pendingMessage = (String)hashtable.get("session_id");
            hashtable.get("user_id");
            errorMessage = (String)hashtable.get("leaderboard_cdn");
            setCache((Hashtable)hashtable.get("profile_info"));
            deviceModel = cachedEmail = (String)hashtable.get("user_email");
            saveBackup();
            loadSettings();
            break;

        case 8:
            // The number of records requested is capped at 100.
            saveStore.downloadFileRange(errorMessage, (String)hashtable.get("current_cdn"), ((Integer)hashtable.get("current_record_length")).intValue(), 0, ((Integer)hashtable.get("current_total_records")).intValue() < 100 ? ((Integer)hashtable.get("current_total_records")).intValue() : 100);
            break;

        case 9:
            saveStore.downloadRange((String)hashtable.get("current_cdn"), ((Integer)hashtable.get("current_record_length")).intValue(), 0, ((Integer)hashtable.get("current_total_records")).intValue() < 100 ? ((Integer)hashtable.get("current_total_records")).intValue() : 100);
            break;

        case 10:
        case 14:
        {
            Vector vector = (Vector)hashtable.get("leaderboard");
            // Rows are filled from the store's current page, or from row 1 when it is 0. Row 0
            // holds elapsedTicks as text.
            int k = saveStore.currentPage == 0 ? 1 : saveStore.currentPage;
            int i1 = 0;
            if (focusIndex == -1)
            {
                dialogLines = new String[vector.size() + 1][4];
                saveStore.totalPages = vector.size();
                dialogLines[0][0] = new StringBuffer().append(elapsedTicks).append("").toString();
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
                    if (bonusCount != 0 && i1 > bonusCount)
                        i1 = bonusCount;
                    // An entry whose field 9 is "1" and whose count field 10 is non-zero resizes
                    // the table to that count, capped by bonusCount when that is set.
                    if (as[9] != null && as[9].compareTo("1") == 0 && i1 != 0)
                    {
                        dialogLines = new String[i1 + 1][4];
                        saveStore.totalPages = i1;
                        dialogLines[0][0] = new StringBuffer().append(elapsedTicks).append("").toString();
                    }
                }
                saveStore.setCurrentPage(as[0]);
                dialogLines[k][0] = as[0];
                dialogLines[k][1] = ".";
                dialogLines[k][2] = new StringBuffer().append(parseVersion(as[1])).append("").toString();
                dialogLines[k++][3] = as[4];
                // Filling stops once k passes i1. When no count is given, i1 stays 0, so each
                // entry read ends the loop after one row.
                if (k > i1)
                    break;
            }
            // The table is added to actors and cleared only when the current page is past i1.
            // Otherwise it keeps filling on later replies.
            if (saveStore.currentPage <= i1)
                break;
            if (actors == null)
                actors = new Vector();
            if (vector.size() == 0)
            {
                int j1 = 0;
                if (bonusCount != 0 && 0 > bonusCount)
                    j1 = bonusCount;
                dialogLines = new String[j1 + 1][4];
                dialogLines[0][0] = new StringBuffer().append(elapsedTicks).append("").toString();
            }
            actors.addElement(dialogLines);
            dialogLines = (String[][])null;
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
            loadSettings();
            break;
        }
        // Every successful reply advances connectState and starts the next request in the chain.
        runRequest(++connectState);
    }
}
