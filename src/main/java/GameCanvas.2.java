/*
 * Runs a MIDP game from one canvas. The run loop measures the time between frames, handles
 * pausing, steps the state machine in updateGame and repaints. paint hands drawing to Font. All
 * state is static and shared through runFlags: bit 1 keeps the loop alive, bit 2 switches to
 * the suspended draw and update path, bit 4 allows pausing, and bit 8 makes the loop wait for bit
 * 2. handleCommand takes the results of dataHandler requests, fills profile fields and builds
 * leaderboard tables, then moves the step sequence forward. There are also helpers for loading
 * resources, trigonometric lookup and per-track Font actions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Returns the milliseconds since the previous call, or since the run loop last stored
     * lastTimestamp, and moves the stamp to now. Both share lastTimestamp, so calling this also
     * resets the run loop's next frame delta.
     */
    public static long updateFrameTime() {
        currentTime = System.currentTimeMillis();
        long dTime = currentTime - lastTimestamp;
        lastTimestamp = currentTime;
        return dTime;
    }

  /**
   * Set to zero on every frame of the run loop, after keysPressed has taken its value.
   */
  public static long keysPressedBuffer;
  public static long keysPressed;
  public static long[] buttonTimes;
  public static long keysDoubled;
  public static long keysReleased;
  private static long tickRemainder;
  public static GameCanvas instance;
  public static boolean capFrameRate;
  private static long currentTime;
  private static long lastTimestamp;
  /**
   * Bit flags read by run, paint, pauseGame, unpauseGame and stopGame. stopGame writes 0 and
   * unpauseGame writes 5 (bits 1 and 4).
   */
  public static int runFlags;
  public static Random random;
  /**
   * When positive, the run loop pauses the game after a frame gap longer than this many
   * milliseconds, and hideNotify does nothing.
   */
  public static short autoPauseDelay;
  /**
   * When equal to 1, paint draws nothing.
   */
  private static byte difficulty;
  /**
   * Looked up by sin with indexes 0 to 45, so it needs at least 46 entries.
   */
  private static final short[] cosTable;

  public static GameStatus dataHandler;
  private static String sessionId;
  private static String leaderboardCdn;
  public static String playerName;
  public static String errorText;
  public static String email;
  public static String savedName;
  public static String savedPassword;
  public static String savedEmail;
  public static int errorCode;
  private static int requestIndex;
  
  public static Splatterhouse midlet;

  private static int barSize;
  public static boolean vendorBuild;
  public static int frameCounter;
  public static boolean firstRun;
  public static long timerTicks;
  public static long frameCount;
  public static int gameState;
  
  public static Sprite[] sprites;
  private static Actor onlineLogo;
  private static Actor titleSplash;

  public static int musicTrack;
  public static boolean gameOver2;
  public static boolean bossActive2;
  public static int barY;
  public static int rowCount;
  public static int maxScoreWidth;
  public static int languageIndex;
  public static boolean firstRun2;
  public static int titleCountdown;
  public static boolean onlineEnabled;
  public static String serverUrl;
  public static int entriesPerChunk;
  public static int maxEntries;
  public static int health;
  public static int eventTimer;
  public static int awardTopRow;
  public static int playSeconds;
  public static long playStartTime;
  public static int focusIndex;
  public static int keysCollected;
  public static int backupAmmo;
  public static int backupPower;
  public static int backupSpeed;
  public static boolean musicOption;
  public static int[][] pageEntries;
  public static int boardTitleId;
  public static Vector entryList;
  public static String[][] pendingPage;
  public static int levelNumber;
  public static int highestLevel;
  public static int cursorOffset;
  public static long fuseTicks;
  public static int soundBannerTimer;
  public static int hudDirty;
  public static boolean clearBackground;

  /**
   * repaint only queues a paint request; serviceRepaints blocks until the pending paint has
   * finished, so the caller returns after drawing.
   */
  public static void repaintCanvas() {
    instance.repaint();
    instance.serviceRepaints();
  }

  /**
   * Saves through stopGame, then asks the MIDlet to end. Any exception is ignored so the destroy
   * request is still reached.
   */
  public static void quitGame() {
    try {
      stopGame();
      midlet.notifyDestroyed();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Resource names are relative to the root, so "a.bin" becomes "/a.bin". The stream is resolved
   * through the class named by the literal. A missing resource raises IOException instead of
   * returning null.
   */
  public static DataInputStream openResource(String name) throws Exception {
    InputStream stream = null;
    String path = "/" + name;
    if ( (stream = Class.forName("Splatterhouse").getResourceAsStream(path)) == null) {
      throw new IOException("File not found: " + path);
    }

    return new DataInputStream(stream);
  }

  public final void paint(Graphics g) {
    // Locks on the graphics object for the whole draw. Font.flush then runs after the lock is
    // released, even when nothing was drawn because difficulty is 1.
    synchronized (g) {

      if (Font.isFinished()) {
        return;
      }

      // Font's pending drawing comes first, then the suspended screen while bit 2 is set, and the
      // live scene otherwise.
      if (difficulty != 1) {
        if (Font.pendingAction != 0) {
          Font.drawPending(g);
        }
        else {
          if ( (runFlags & 2) == 2) {
            Font.drawCurrent(g);
          }
          else {
            drawScene(g);
          }
        }
      }
    }
    Font.flush();
  }

  public final void run() {
    // Each pass is one frame; clearing bit 1, as stopGame does, ends the thread after the current
    // pass.
    while ( (runFlags & 1) == 1) {
      frameCounter++;

      try
      {
        if (Font.isFinished()) {
          quitGame();
          return;
        }
        // While suspended, the loop only repaints about ten times a second and skips all timing,
        // so lastTimestamp keeps its old value until unpauseGame refreshes it.
        if ( (runFlags & 2) == 2) {
          Thread.sleep(100L);
          repaint();
          serviceRepaints();
          continue;
        }
      }
      catch (Exception ex2) {}

      currentTime = System.currentTimeMillis();
      // The first frame seeds the stamp, so its delta is 0 instead of the whole epoch time.
      if (lastTimestamp == 0L) {
        lastTimestamp = currentTime;
      }

      long dTime = currentTime - lastTimestamp;

      // A gap longer than autoPauseDelay, for example after the device suspended the thread, is
      // treated as an interruption and pauses the game when bit 4 allows it.
      if (autoPauseDelay > 0
          && (runFlags & 4) == 4
          && dTime > autoPauseDelay) {
        pauseGame();
      }

      // Limit the frame rate to one update every 65 ms
      if (capFrameRate && dTime < 65L) {
        try {
          Thread.sleep(65L - dTime);
        }
        catch (Exception ex3) {}
        // A sleep that overran by a second or more is not counted, so one long stall cannot push
        // dTime up.
        long now = System.currentTimeMillis();
        if (now - currentTime < 1000L) {
          currentTime = now;
        }
        dTime = currentTime - lastTimestamp;
      }

      // Caps a single step at 4 seconds so updateGame never gets a huge delta.
      if (dTime > 4000) {
        dTime = 4000;
      }

      updateInput();
      // The stamp is stored before the update so the next delta also includes the time spent
      // updating and painting.
      lastTimestamp = currentTime;
      keysPressed = keysPressedBuffer;
      keysPressedBuffer = 0L;
      updateKeyTimers();
      keysReleased = 0L;

      if (Font.pendingAction != 0) {
        Font.stop();
      }
      else {
        if ( (runFlags & 2) != 2) {
          updateGame(dTime);
        }
      }
      applyKeyMask();

      // Bit 8 holds the loop until another thread sets bit 2, and only then calls Font.resume.
      if ( (runFlags & 8) == 8) {

        while ( (runFlags & 2) != 2) {
          try {
            Thread.sleep(1L);
          }
          catch (Exception ex) {}
        }

        Font.resume();
      }

      if ( (runFlags & 1) == 1) {
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * With autoPauseDelay positive, the run loop already pauses on the time gap, so this only acts
   * when that mechanism is off.
   */
  public final void hideNotify() {
    if (autoPauseDelay > 0) {
      return;
    }
    pauseGame();
  }

  /**
   * resetInputState always runs first, even when the flags below stop the pause. Bit 2 is set
   * only when pausing is allowed, Font.pausable is true, the loop runs, and neither bit 2 nor bit
   * 8 is already set.
   */
  public static void pauseGame() {

    resetInputState();

    if ( (runFlags & 4) != 4 || !Font.pausable) {
      return;
    }
    if ( (runFlags & 1) == 1) {
      if ( (runFlags & 2) != 2 && (runFlags & 8) != 8) {
        runFlags |= 2;
        Font.suspend();
        Font.resume();
      }
      return;
    }
  }

  /**
   * Only acts while bit 2 is set. After releasing and resetting Font it writes flags 1 and 4, and
   * calls updateFrameTime so that the time spent suspended is not taken as the next frame's
   * delta.
   */
  private static void unpauseGame() {
    if ( (runFlags & 2) == 2) {
      resetInputState();
      System.gc();
      Font.release();
      System.gc();
      Font.reset();
      runFlags = 1;
      runFlags |= 4;
      updateFrameTime();
    }
  }

  /**
   * Does nothing unless bit 1 is set, so calling it twice saves only once. Writing 0 stops the run
   * loop.
   */
  public static void stopGame() {
    if ( (runFlags & 1) == 1) {

      if (Font.needsSave) {
        Font.save();
      }
      saveTimerState();

      runFlags = 0;
    }
  }

  private static void showStartScreen() {
    new MenuScreen(instance);
  }

  public static void forceRepaint() {
    instance.repaint();
    instance.serviceRepaints();
  }

  /**
   * Gives dataHandler a reference to this canvas.
   */
  public final void attachToListener() {
    dataHandler.canvas = this;
  }

  // Turns a number such as "1.5e+3" into an int by shifting the fraction digits
  private static int parseScaledInt(String text) {
    // Example: for "1.5e+3", whole is "1", fract is "5" and exp is 3. base becomes "15" and place
    // is 2, so two zeros give "1500". Text without 'e' is parsed directly.
    String whole = "";

    int eIdx = text.indexOf('e');
    if (eIdx != -1) {

      int dotIdx = text.indexOf('.');
      String fract = "";
      if (dotIdx == -1) {
        whole = text.substring(0, eIdx);
      }
      else {
        whole = text.substring(0, dotIdx);
        fract = text.substring(dotIdx + 1, eIdx);
      }

      // One character after 'e' is skipped as the sign, so the exponent digits start two places
      // past it.
      int exp = Integer.parseInt(text.substring(eIdx + 2));

      String base = whole + fract;
      int place = exp - fract.length();
      // No zeros are added when the exponent does not exceed the number of fraction digits, so
      // "1.25e+1" becomes "125".
      while (place > 0) {
        base += "0";
        place--;
      }
      text = base;
    }

    return Integer.parseInt(text);
  }

  public final void handleCommand(int cmd, int id, String msg, Hashtable data) {
    // A nonzero id ends the call early. It stores id in errorCode and sets GameStatus.active to
    // false, without advancing the step sequence.
    if (id != 0) {
      errorCode = id;
      GameStatus.active = false;
      return;
    }

    if (data != null) {
      for (Enumeration keys = data.keys(); keys.hasMoreElements(); ) {
        keys.nextElement();
      }
    }

    switch (cmd) {

      case 1:

        // The user's email goes into email and is copied to savedEmail before the profile is
        // applied and shown.
        sessionId = (String) data.get("session_id");
        data.get("user_id");
        leaderboardCdn = (String) data.get("leaderboard_cdn");
        setCache( (Hashtable) data.get("profile_info"));

        email = (String) data.get("user_email");
        savedEmail = email;

        applyProfile();
        refreshProfileView();
        break;

      case 8:

        String cdn = (String) data.get("current_cdn");
        int currentRecordLength = ( (Integer) data.get("current_record_length")).intValue();

        int totalRecords = ( (Integer) data.get("current_total_records")).intValue();
        // Requests at most 100 records: a total of 250 asks for 100, and a total of 40 asks for
        // 40.
        int maxRecords = (totalRecords < 100) ? totalRecords : 100;

        dataHandler.loadLeaderboard(leaderboardCdn, cdn, currentRecordLength, 0, maxRecords);

        break;

      case 9:
        cdn = (String) data.get("current_cdn");
        currentRecordLength = ( (Integer) data.get("current_record_length")).intValue();

        totalRecords = ( (Integer) data.get("current_total_records")).intValue();
        maxRecords = (totalRecords < 100) ? totalRecords : 100;

        dataHandler.loadRecordChunk(cdn, currentRecordLength, 0, maxRecords);

        break;

      case 10:
      case 14:
        Vector leaderboard = (Vector) data.get("leaderboard");
        // Rows start at pageSize, or at 1 when pageSize is 0, because row 0 of every table holds
        // only boardTitleId.
        int startIndex = (dataHandler.pageSize == 0) ? 1 : dataHandler.pageSize;

        int totalEntries = 0;
        // When entriesPerChunk is -1, which means no chunking, the table is sized to this
        // response: 12 records give 13 rows.
        if (entriesPerChunk == -1) {
          pendingPage = new String[leaderboard.size() + 1][4];
          dataHandler.recordCount = leaderboard.size();
          pendingPage[0][0] = boardTitleId + "";
        }

        for (Enumeration e = leaderboard.elements(); e.hasMoreElements(); ) {

          String[] fields = (String[]) e.nextElement();
          // Field 10 gives the total entry count, capped by maxEntries. When field 9 is "1", the
          // table is rebuilt at that size, replacing any rows filled so far.
          if (fields[10] != null) {
            try {
              totalEntries = Integer.parseInt(fields[10]);
            }
            catch (Exception ex) {
              totalEntries = 0;
            }

            if (maxEntries != 0 && totalEntries > maxEntries) {
              totalEntries = maxEntries;
            }

            if ( (fields[9] != null && fields[9].compareTo("1") == 0) && totalEntries != 0) {
              pendingPage = new String[totalEntries + 1][4];
              dataHandler.recordCount = totalEntries;
              pendingPage[0][0] = boardTitleId + "";
            }
          }

          // Each row holds the name, a "." marker, the score from field 1 expanded by
          // parseScaledInt, and field 4.
          dataHandler.addRecordName(fields[0]);
          pendingPage[startIndex][0] = fields[0];
          pendingPage[startIndex][1] = ".";
          pendingPage[startIndex][2] = parseScaledInt(fields[1]) + "";
          pendingPage[startIndex][3] = fields[4];

          startIndex++;

          // The loop stops once the row index passes totalEntries. For example, with totalEntries
          // 5 and pageSize 1, rows 1 to 5 are filled.
          if (startIndex > totalEntries) {
            break;
          }
        }

        // Once pageSize passes the entry total, the table is complete. It is appended to entryList
        // and pendingPage is cleared so the next request starts a new table.
        if (dataHandler.pageSize > totalEntries) {
          if (entryList == null) {
            entryList = new Vector();
          }

          // An empty response still appends a one-row table that holds only boardTitleId.
          if (leaderboard.size() == 0) {
            totalEntries = 0;
            if (maxEntries != 0 && totalEntries > maxEntries) {
              totalEntries = maxEntries;
            }
            pendingPage = new String[totalEntries + 1][4];
            pendingPage[0][0] = boardTitleId + "";
          }

          entryList.addElement(pendingPage);
          pendingPage = null;
        }

        break;

      case 12:
        Vector friendsList = (Vector) data.get("relation_list");
        for (Enumeration e = friendsList.elements(); e.hasMoreElements(); ) {
          e.nextElement();
        }
        break;
      case 13:
        setCache( (Hashtable) data.get("profile_info"));
        applyProfile();
        refreshProfileView();
        break;
      default:
        break;
    }

    // Every handled command, including unknown ones, moves requestIndex on by one and runs that
    // step.
    requestIndex++;
    performStep(requestIndex);


  }

  /**
   * Same step advance as at the end of handleCommand, and it also clears errorCode.
   */
  public final void advanceAndReset() {
    requestIndex++;
    performStep(requestIndex);
    resetErrorCode();
  }

  private static void resetErrorCode() {
    errorCode = 0;
  }

  /**
   * Passes 90 - deg, which sin shifts by -90 and wraps into 0..359, so cosDegrees(120)
   * looks up -30, which becomes 240.
   */
  public static final int cosDegrees(int deg) {
    return sin(90 - deg);
  }

  // Sine lookup in whole degrees, using a table of the first quadrant in 2-degree steps
  public static int sin(int deg) {

    // The table holds cosines, so sin(deg) is read as cos(deg - 90). Java's % keeps the sign, so
    // -30 stays -30 and becomes 330 only after adding 360.
    deg = (deg - 90) % 360;
    if (deg < 0) {
      deg += 360;
    }

    // Index trace of the shifted deg: 40 gives table[20]. 120 gives 30, so table[30] negated.
    // 200 gives 20, so table[10] negated. 330 gives 60, so table[15].
    if (deg < 90) {
      return cosTable[deg / 2];
    }
    else if (deg < 180) {
      deg -= 90;
      // At exactly 90, deg becomes 0 and the index is 45, the largest one used.
      return - cosTable[ (90 - deg) / 2];
    }
    else if (deg < 270) {
      deg -= 180;
      return - cosTable[deg / 2];
    }
    else {
      deg -= 270;
      return cosTable[ (90 - deg) / 2];
    }
  }

  /**
   * Adds whole seconds since playStartTime to playSeconds, unless it is -1. For example, 125400
   * ms adds 125. The stats and the milestone times are then saved.
   */
  private static void saveTimerState() {
    if (playSeconds != -1) {
      playSeconds += (int) ((System.currentTimeMillis() - playStartTime) / 1000);
    }
    saveStats();
    saveMilestoneTimes();
  }

  /**
   * Cycles barSize through 0, 1, 2, 0.
   */
  public static void advanceFrameCycle() {
    barSize++;
    barSize %= 3;
  }

  private static void updateGame(long dTime) {
    try {

      // The vendor check runs only on the first update. A missing property throws, and the outer
      // catch ends that frame with vendorBuild unchanged.
      if (firstRun) {
        firstRun = false;

        String vendorString = midlet.getAppProperty("MIDlet-Vendor").trim().toUpperCase();
        String matchString = "Example Vendor Co".toUpperCase();

        if (vendorString.startsWith(matchString)) {
          vendorBuild = true;
        }
      }
      frameCount++;

      // soundBannerTimer counts down one per frame. hudDirty is set to 255 only on the frame
      // where the timer reaches 0.
      if (soundBannerTimer > 0) {
        soundBannerTimer--;
        if (soundBannerTimer == 0) {
          hudDirty = 255;
        }
      }

      switch (gameState) {
        case 0:
          // State 0 runs twice. The first pass loads tables, stats and the profile and clears the
          // screen. It then sets bossActive2, so the next frame does the full setup below.
          if (bossActive2) {
            String ogcString = null;
            try {

              ogcString = midlet.getAppProperty("MIDlet-Add-OGC");
              if (ogcString == null) {
                ogcString = midlet.getAppProperty("OGC-Add-OGC");
              }
              ogcString = ogcString.trim().toUpperCase();

              serverUrl = midlet.getAppProperty("OGC-Server-URL").trim().toLowerCase();

              try {
                // A missing or unreadable chunk size gives -1, and 0 is also turned into -1. Both
                // mean that handleCommand sizes leaderboard tables per response. A missing maximum
                // defaults to 100.
                entriesPerChunk = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
              }
              catch (Exception ex1) {
                entriesPerChunk = -1;
              }
              try {
                maxEntries = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Max-Entries").trim());
              }
              catch (Exception ex1) {
                maxEntries = 100;
              }
              if (entriesPerChunk == 0) {
                entriesPerChunk = -1;
              }
            }
            catch (Exception ex) {

            }
            if (ogcString != null && ogcString.equals("TRUE")) {
              onlineEnabled = true;
            }
            playStartTime = System.currentTimeMillis();
            initRowHeights();
            Font.prepare();
            Font.prepareSound();

            buildMenuCommands(false);
            selectLanguage(languageIndex);

            // firstRun2 is cleared when there is at most one level or vendorBuild is set, which
            // skips pushMenu(18) below.
            if (Font.levels.length <= 1) {
              firstRun2 = false;
            }
            if (vendorBuild) {
              firstRun2 = false;
            }
            Font.init();
            Font.setState(0);
            Font.setMode(0, -1);

            Font.setLevel(0);

            enterScene(0);

            if (onlineEnabled) {
              pushMenu(22);
            }
            // This bit in pageEntries[4][2] is set before pushMenu(4) runs.
            pageEntries[4][2] |= 0x400;
            pushMenu(4);

            if (firstRun2) {
              pushMenu(18);
            }
          }
          else {
            restoreProgress();
            loadStats();
            loadProfile();
            Font.clearScreen();
          }

          bossActive2 = true;
          break;
        case 1:
          updateFade();
          break;
        case 2:
          updateStartup();
          break;
        case 3:
          runMenuStep();
          break;
        case 4:
          updateState(dTime);
          break;
        case 6:
          runState(dTime);
          break;
        case 7:
          // Key bit 4096 is checked before bit 2048. When 2048 is pressed, soundBannerTimer is set
          // to 15, which starts the countdown that ends with hudDirty at 255.
          if (isKeyPressed(4096L, 4096L)) {
            Font.hideOverlay();
            resetInputState();
            enterScene(15);
          }
          else {
            if (isKeyPressed(2048L, 2048L)) {
              soundBannerTimer = 15;
              gameOver2 = true;
              if (musicOption) {
                applyTrack(2);
              }
              openMenu(1, 1);
              if (musicOption) {
                if (levelNumber == 11) {
                  fuseTicks = 0L;
                }
                applyTrack(1);
              }
            }

            updateWorld(dTime);
          }
          break;
        // Returns at once because quitGame has already stopped the loop. Unknown states also
        // return and do nothing.
        case 8:
          Font.shutdown();
          quitGame();
          return;
        case 9:
          runIntro(dTime);
          break;
        case 10:
          updateIntro();
          break;
        case 11:
          updateEnding();
          break;
        case 100:
          checkTimer(dTime);
          break;
        default:
          return;
      }

    }
    catch (Exception ex) {
    }
  }

  private static void checkTimer(long dt) {
    // -1 marks the first call; it stores the delta without calling finish on onlineLogo.
    if (timerTicks == -1) {
      timerTicks = dt;
    }
    else {
      timerTicks += dt;
      onlineLogo.finish();
    }

    // After 3 seconds in total (for example about 47 frames of 65 ms), slot 54 is released and the
    // game moves to state 2. timerTicks is set to 40 for that state.
    if (timerTicks >= 3000L) {
      onlineLogo = null;
      sprites[ (54)] = null;
      Font.setFlags(musicOption, false);
      timerTicks = 40;
      gameState = 2;
      applyTrack(1);
    }
  }

  private static void updateFade() {

    // Counts down by 10 per frame. Starting from 100 it reaches 0 after ten frames and goes below
    // zero on the eleventh, which ends the fade.
    titleCountdown -= 10;
    if (titleCountdown < 0) {
      clearBackground = true;

      titleSplash = null;
      sprites[ (53)] = null;
      // onlineEnabled leads to the timed state 100. Otherwise vendorBuild goes straight to state
      // 4, and the normal path goes to state 2 with timerTicks set to 40.
      if (onlineEnabled) {
        gameState = 100;
      }
      else {
        Font.setFlags(musicOption, false);
        if (vendorBuild) {
          gameState = 4;
        }
        else {
          timerTicks = 40;
          gameState = 2;
        }
        applyTrack(1);
      }
    }
    else {
      titleSplash.setPosition(122880, 163840);
    }
  }

  /**
   * Passes only the event label to Font; the player and event data are not used.
   */
  public final void playerUpdate(Player player, String label, Object evt) {
    Font.onPlayerEvent(label);
  }

  // Applies action 1 or action 2 to the sound entry that belongs to the current music track
  public static void applyTrack(int action) {
    // Action 1 calls setValue on the track's id, with -1 except on tracks 11 and 26, which pass
    // 1. Action 2 calls grantItem on the same id. Other actions and unlisted tracks do nothing.
    switch (musicTrack) {
      case 1:
        if (action == 1) {
          Font.setValue(32769, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32769);
        return;
      case 2:
        if (action == 1) {
          Font.setValue(32770, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32770);
        return;
      case 3:
        if (action == 1) {
          Font.setValue(32771, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32771);
        return;
      case 4:
        if (action == 1) {
          Font.setValue(32772, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32772);
        return;
      case 5:
        if (action == 1) {
          Font.setValue(32773, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32773);
        return;
      case 6:
        if (action == 1) {
          Font.setValue(32775, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32775);
        return;
      case 7:
        if (action == 1) {
          Font.setValue(32772, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32772);
        return;
      case 8:
        if (action == 1) {
          Font.setValue(32777, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32777);
        return;
      case 9:
        if (action == 1) {
          Font.setValue(32770, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32770);
        return;
      case 10:
        if (action == 1) {
          Font.setValue(32778, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32778);
        return;
      case 11:
        if (action == 1) {
          Font.setValue(32781, 1);
        }
        if (action != 2) {return;}
        Font.grantItem(32781);
        return;
      case 12:
        if (action == 1) {
          Font.setValue(32776, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32776);
        return;
      case 13:
        if (action == 1) {
          Font.setValue(32776, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32776);
        return;
      case 14:
        if (action == 1) {
          Font.setValue(32776, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32776);
        return;
      case 15:
        if (action == 1) {
          Font.setValue(32785, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32785);
        return;
      case 16:
        if (action == 1) {
          Font.setValue(32776, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32776);
        return;
      case 17:
        if (action == 1) {
          Font.setValue(32775, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32775);
        return;
      case 18:
        if (action == 1) {
          Font.setValue(32776, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32776);
        return;
      case 19:
        if (action == 1) {
          Font.setValue(32770, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32770);
        return;
      case 20:
        if (action == 1) {
          Font.setValue(32784, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32784);
        return;
      case 21:
        if (action == 1) {
          Font.setValue(32786, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32786);
        return;
      case 22:
        if (action == 1) {
          Font.setValue(32788, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32788);
        return;
      case 25:
        if (action == 1) {
          // On action 1 this track first grants the id below its own when its own id is not yet
          // held. Tracks 28, 32 and 33 do the same, and track 27 grants the id above its own.
          if (!Font.hasItem(32779)) {
            Font.grantItem(32778);
          }
          Font.setValue(32779, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32779);
        return;
      case 26:
        if (action == 1) {
          Font.setValue(32774, 1);
        }
        if (action != 2) {return;}
        Font.grantItem(32774);
        return;

      case 27:
        if (action == 1) {
          if (!Font.hasItem(32780)) {
            Font.grantItem(32781);
          }
          Font.setValue(32780, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32780);
        return;

      case 28:
        if (action == 1) {
          if (!Font.hasItem(32787)) {
            Font.grantItem(32786);
          }
          Font.setValue(32787, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32787);
        return;

      case 30:
        if (action == 1) {
          Font.setValue(32783, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32783);
        return;
      case 31:
        if (action == 1) {
          Font.setValue(32784, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32784);
        return;
      case 32:
        if (action == 1) {
          if (!Font.hasItem(32789)) {
            Font.grantItem(32788);
          }
          Font.setValue(32789, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32789);
        return;
      case 33:
        if (action == 1) {
          if (!Font.hasItem(32790)) {
            Font.grantItem(32789);
          }
          Font.setValue(32790, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32790);
        return;
      case 34:
        if (action == 1) {
          Font.setValue(32768, -1);
        }
        if (action != 2) {return;}
        Font.grantItem(32768);
        return;
      default:
        return;
    }
  }
}
