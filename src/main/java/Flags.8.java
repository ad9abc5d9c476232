/*
 * Holds the game canvas's shared static state and, in this part, runs the menu system, draws
 * bordered panels and the soft-key bar. Each menu item's byte action code from menuActions goes to
 * handleMenuAction. Its cases move through menus with enterMenu and popMenu, which work on
 * menuStack, selectionStack and menuDepth. They also start or resume play, apply audio choices,
 * fill the local and online score views, and drive the account forms. Those forms use one
 * CharInputField held in dialog, created when an input menu opens and cleared once its text is
 * accepted or cancelled. Menu entries are int arrays in menus whose bit 0x400 is read by
 * isItemEnabled to pick branches, and text is laid out into textLines for the panels that
 * drawPanel frames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas implements Runnable, PlayerListener {
    public static final int[] KEY_RANGE = {0, 44};
    public static final int[] TEXT_SECTIONS = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
    public static int tickCount;
    public static int[] keyMap;
    private static boolean resourcesLoaded;
    private static char[] charBuffer;
    public static int fontHeight;
    public static int fontAscent;
    private static byte[] textData;
    private static byte[] textIndex;
    public static short[][] textStrings;
    private static short[][] levelData;
    private static int[] soundIds;
    private static boolean audioReady;
    private static boolean audioPaused;
    private static boolean audioMuted;
    private static boolean audioLooping;
    private static Player[] players;
    private static int[] trackIds;
    private static int[] trackLoops;
    public static int frameDelay;
    public static int keyState;
    public static int deviceFlags;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean loggedIn;
    public static String userName;
    public static String password;
    public static String email;
    public static String passwordConfirm;
    public static String recoveryName;
    public static String recoveryEmail;
    private static String savedUserName;
    private static String savedPassword;
    private static String savedEmail;
    public static boolean autoLogin;
    private static int[] optionValues;
    public static boolean audioAvailable;
    public static int gameState;
    public static SpriteSet[] sprites;
    public static BitmapFont fontNormal;
    public static BitmapFont fontBold;
    public static BitmapFont fontSelected;
    public static BitmapFont fontDisabled;
    public static int previousState;
    public static int stageIndex;
    public static int livesLeft;
    public static int onlineStatus;
    public static int bonusPoints;
    public static int pendingRequest;
    public static boolean startRequested;
    public static int settingsVersion;
    public static int statsVersion;
    public static int menuTimer;
    public static int scoreViews;
    public static int loadProgress;
    public static int highlightTimer;
    public static int gamesPlayed;
    public static int menuAnimFrame;
    public static int menuAnimStep;
    public static int transitionStep;
    public static int loadStep;
    public static boolean inGame;
    /**
     * Menu ids by depth; menuStack[menuDepth] is the menu on top, and several cases also read the
     * entries one or two levels below it.
     */
    public static int[] menuStack;
    /**
     * Selected item per depth; case 25 reads selectionStack[0] to restore the root selection
     * before rebuilding the level menus.
     */
    public static int[] selectionStack;
    public static int[] textPageIds;
    /**
     * Each row holds a text id and a line index within that text, written by layoutTextWidth;
     * lineCount rows are valid.
     */
    public static int[][] textLines;
    public static int[] highScores;
    /**
     * Score table rows of three strings (rank, separator, value), filled by fillLocalScores for
     * the local table.
     */
    public static String[][] scoreRows;
    public static int lineCount;
    public static int scrollOffset;
    public static int visibleRows;
    public static int pageTitleId;
    public static int selectedItem;
    public static int menuDepth;
    public static int requestId;
    public static boolean soundEffectsOn;
    public static boolean musicOn;
    public static int scoreRank;
    public static int scorePage;
    public static int rowsPerPage;
    public static boolean hasAccount;
    public static boolean retryLogin;
    /**
     * userName as shown in menu item 29, cut short with "..." by action 43 when it is too wide.
     */
    public static String displayName;
    /**
     * Per-item soft-key labels, indexed by selectedItem - 1 while menu 18 is on top in game state
     * 4.
     */
    public static short[][] leftSoftKeyLabels;
    public static short[][] rightSoftKeyLabels;
    public static int pauseTimer;
    /**
     * Entry arrays per menu id; bit 0x400 of an entry is tested by isItemEnabled and set or
     * cleared by the cases below.
     */
    public static int[][] menus;
    /**
     * Action code per menu and item, indexed the same way as menus and passed to handleMenuAction.
     */
    public static byte[][] menuActions;
    /**
     * The single active text input; cases 43 to 59 read dialog.text, so one of the input cases
     * must have created it first.
     */
    public static CharInputField dialog;
    public static int restartCount;
    /**
     * Pages of online score rows, each element a String[][]; set to null before each new request
     * so resetScorePage ignores old pages.
     */
    public static Vector onlineScorePages;
    public static int levelStartTimer;
    public static int currentLevel;
    public static int unlockedLevel;
    public static int resultCode;
    public static long playTime;
    /**
     * First level of each world at index 0; worldOf(level) gives the row index used with it.
     */
    public static int[][] worldLevels;
    public static boolean hardMode;
    public static boolean levelSelectMode;
    public static boolean levelChosen;
    public static int fadeAlpha;

    /**
     * Runs one menu action code. Nearly every case returns itself; only cases 61 and 65 break out
     * to the final setRedraw(1). Codes with no case (13, 54 and any above 65) do nothing. Several
     * cases call this method again with another code to reuse its steps, for example 18 to pop a
     * menu or 52 to submit credentials.
     */
    private static void handleMenuAction(byte action) {
        switch (action) {
            case 0:
                return;
            case 1:
                enterMenu(1);
                return;
            case 2:
                buildLevelMenu();
                enterMenu(2);
                return;
            case 3:
                enterMenu(7);
                return;
            case 4:
                gamesPlayed++;
                saveStats();
                inGame = true;
                resetGame();
                startGame();
                return;
            case 5:
                enterMenu(8);
                return;
            case 6:
                showInstructions();
                return;
            case 7:
                // hardMode is set only when item 2 was picked. In level-select mode the world is
                // taken from the parent menu's selection, shifted by one: a parent selection of 3
                // loads worldLevels[2][0].
                levelChosen = true;
                hardMode = selectedItem == 2;
                if (levelSelectMode) {
                    loadLevel(worldLevels[selectionStack[menuDepth - 1] - 1][0]);
                    beginLevel();
                    return;
                }
                startNewGame();
                startRequested = true;
                return;
            case 8:
                // levelChosen is set only when the current level is the first level of its world.
                if (currentLevel == worldLevels[worldOf(currentLevel)][0]) {
                    levelChosen = true;
                }
                levelSelectMode = false;
                beginLevel();
                return;
            case 9:
                enterMenu(5);
                prepareOptions();
                return;
            case 10:
                enterMenu(3);
                return;
            case 11:
                // Audio is applied again before leaving the menu. playTime is reset only when
                // coming from state 11, and the fade starts from full alpha 255.
                if (audioAvailable) {
                    setAudio(soundEffectsOn, musicOn);
                }
                if (previousState == 11) {
                    playTime = 0L;
                }
                setRedraw(1);
                gameState = 7;
                fadeAlpha = 255;
                return;
            case 12:
                if (audioAvailable) {
                    setAudio(soundEffectsOn, musicOn);
                }
                resumeGame();
                return;
            case 14:
                // Runs the action bound to the item now selected in the top menu, so one code can
                // stand in for whatever that item holds.
                handleMenuAction(menuActions[menuStack[menuDepth]][selectedItem]);
                return;
            case 15:
                enterMenu(6);
                return;
            case 16:
                // From menu 10 this restarts the level; from any other menu it opens screen 0.
                if (menuStack[menuDepth] == 10) {
                    restartLevel();
                    return;
                }
                openScreen(0);
                return;
            case 17:
                enterMenu(10);
                return;
            case 18:
                {
                    popMenu();
                    return;
                }
            case 19:
                levelChosen = true;
                levelSelectMode = true;
                enterMenu(11);
                return;
            case 20:
                enterMenu(12);
                return;
            case 21:
                enterMenu(11);
                return;
            case 22:
                levelSelectMode = false;
                // Progress still in world 0 with currentLevel 1 skips the world screens and goes
                // straight to menu 11 through action 21.
                if (unlockedLevel != 23 && worldOf(unlockedLevel) == 0 && currentLevel == 1) {
                    handleMenuAction((byte) 21);
                    return;
                }
                // Clears bit 0x400 from entries 1 to length - 3 of menus 12 and 13, so entry 0 and
                // the last two entries keep their bits.
                for (int i = 1; i < menus[12].length - 2; i++) {
                    menus[12][i] &= ~0x400;
                }
                for (int i = 1; i < menus[13].length - 2; i++) {
                    menus[13][i] &= ~0x400;
                }
                if (currentLevel == 1) {
                    menus[13][2] |= 0x400;
                }
                // Outside world 0, bit 0x400 is set on menus[12] entries world + 1 up to 7. With
                // unlockedLevel in world 3 the loop runs i = 6..3 and marks entries 7..4. Levels
                // above 22 count as world 7, so the loop does not run.
                if (unlockedLevel != 23 && worldOf(unlockedLevel) == 0) {
                    menus[13][3] |= 0x400;
                } else {
                    int world = worldOf(unlockedLevel);
                    if (unlockedLevel > 22) {
                        world = 7;
                    }
                    for (int i = 6; i > world - 1; i--) {
                        menus[12][i + 1] |= 0x400;
                    }
                }
                enterMenu(13);
                return;
            case 23:
                {
                    levelSelectMode = false;
                    popMenu();
                    return;
                }
            case 24:
                if (currentLevel == 1) {
                    handleMenuAction((byte) 21);
                    return;
                }
                enterMenu(14);
                return;
            case 25:
                {
                    // Leaving a child of menu 14: early progress pops three levels back. Otherwise
                    // the stack is collapsed to the root, its stored selection is restored and
                    // action 22 rebuilds the level menus.
                    if (menuStack[menuDepth - 1] == 14) {
                        if (unlockedLevel != 23 && worldOf(unlockedLevel) == 0 && currentLevel == 1) {
                            popMenu();
                            popMenu();
                            popMenu();
                            return;
                        }
                        menuDepth = 0;
                        selectedItem = selectionStack[menuDepth];
                        handleMenuAction((byte) 22);
                        return;
                    }
                    popMenu();
                    return;
                }
            case 26:
                currentLevel = 1;
                saveSettings();
                enterMenu(11);
                return;
            case 27:
                {
                    soundEffectsOn = false;
                    musicOn = false;
                    // The pick sets the two audio flags: item 1 turns on effects only, item 2
                    // turns on music only, and any other item turns both off.
                    if (selectedItem == 1) {
                        soundEffectsOn = true;
                    } else if (selectedItem == 2) {
                        musicOn = true;
                    }
                    saveSettings();
                    popMenu();
                    boolean effects;
                    boolean music;
                    // When music is on, effects are also passed as on to setAudio, though the
                    // saved soundEffectsOn stays false.
                    if (musicOn) {
                        effects = true;
                        music = true;
                    } else {
                        effects = soundEffectsOn;
                        music = false;
                    }
                    setAudio(effects, music);
                    gameState = 1;
                    return;
                }
            case 28:
                enterMenu(16);
                return;
            case 29:
                {
                    saveSettings();
                    popMenu();
                    return;
                }
            case 30:
                {
                    // Menu entry 0 is not an option, so the selected item is shifted down by one
                    // before it is applied.
                    applyOption(selectedItem - 1);
                    popMenu();
                    return;
                }
            case 31:
                {
                    applyOption(selectedItem - 1);
                    popMenu();
                    return;
                }
            case 32:
                prepareAccountView(true);
                enterMenu(18);
                return;
            case 33:
                enterMenu(19);
                fillLocalScores();
                scoreRank = 0;
                setFont(1, -1);
                applyFont(2);
                // Rows that fit between the frame, three header lines and the panel edge. For
                // example, height 220, font 12 and edge 10 give (220-32-36-6-10)/12 = 11. Screens
                // under 200 pixels high get one extra row.
                rowsPerPage = (screenHeight - 32 - 3 * Flags.fontHeight - 6 - sprites[56].frameHeight(5, 0)) / Flags.fontHeight;
                if (screenHeight < 200) {
                    rowsPerPage++;
                }
                initScoreScroll();
                return;
            case 34:
                // When onlineStatus is not -1, bit 0x400 of menus[21][4] is set when not logged in
                // and cleared when logged in. Entry 2 is marked whenever a saved user name exists.
                if (onlineStatus != -1) {
                    int[] items;
                    int index;
                    int value;
                    if (!loggedIn) {
                        items = menus[21];
                        index = 4;
                        value = items[index] | 0x400;
                    } else {
                        items = menus[21];
                        index = 4;
                        value = items[index] & ~0x400;
                    }
                    items[index] = value;
                }
                if (savedUserName != null && savedUserName.compareTo("") != 0) {
                    menus[21][2] |= 0x400;
                }
                enterMenu(21);
                return;
            case 35:
                {
                    // The title height is measured with font 1 and style 2, then the rows are
                    // sized in font 0. Menu 5 is pushed under menu 29, so popping after the
                    // request returns to the score menu.
                    sprites[55].animation.setState(0);
                    scoreViews++;
                    saveStats();
                    enterMenu(5);
                    scorePage = 0;
                    setFont(1, -1);
                    applyFont(2);
                    int titleHeight = Flags.fontHeight;
                    setFont(0, -1);
                    applyFont(0);
                    rowsPerPage = (screenHeight - 32 - titleHeight - 2 * Flags.fontHeight - 6 - sprites[56].frameHeight(5, 0)) / Flags.fontHeight;
                    if (screenHeight < 200) {
                        rowsPerPage++;
                    }
                    enterMenu(29);
                    onlineScorePages = null;
                    requestOnlineScores();
                    return;
                }
            case 36:
                // When logged in, only the status is refreshed.
                if (loggedIn) {
                    enterMenu(29);
                    refreshOnlineStatus();
                    resetStatus();
                    return;
                }
                // When auto-login is on and a name is saved, the saved credentials are copied and
                // submitted at once through action 52.
                if (autoLogin && savedUserName != null && savedUserName.length() > 0) {
                    userName = savedUserName;
                    password = savedPassword;
                    email = savedEmail;
                    handleMenuAction((byte) 52);
                    return;
                }
                buildLoggedOutMenu();
                menus[22][5] |= 0x400;
                enterMenu(22);
                resetStatus();
                // Label of item 29: the saved name or the current name in upper case, or text 164
                // if neither exists. Item 30 gets 165 or 164 depending on whether the password is
                // empty.
                if (savedUserName != null && savedUserName.compareTo("") != 0) {
                    userName = savedUserName;
                    setItemString(29, savedUserName.toUpperCase());
                } else if (userName != null && userName.compareTo("") != 0) {
                    setItemString(29, userName.toUpperCase());
                } else {
                    setItemText(29, 164);
                }
                if (savedPassword != null) {
                    password = savedPassword;
                    setItemText(30, savedPassword.length() != 0 ? 165 : 164);
                    return;
                }
                if (password != null) {
                    setItemText(30, password.length() != 0 ? 165 : 164);
                    return;
                }
                setItemText(30, 164);
                return;
            case 37:
                enterMenu(23);
                // Each input case opens its menu, then a fresh field, then seeds it with the
                // current value. The cursor goes on the last character, and selectionIndex is that
                // character's index from indexOfChar; syncCursor is then called.
                dialog = new CharInputField(16, 1);
                dialog.setFonts(fontNormal, Flags.fontBold, fontSelected, fontDisabled);
                if (userName != null && userName.length() > 0) {
                    dialog.text = userName;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectionIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.syncCursor();
                    return;
                }
                return;
            case 38:
                enterMenu(24);
                dialog = new CharInputField(30, 2);
                dialog.setFonts(fontNormal, Flags.fontBold, fontSelected, fontDisabled);
                if (password != null && password.length() > 0) {
                    dialog.text = password;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectionIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.syncCursor();
                    return;
                }
                return;
            case 39:
                enterMenu(25);
                dialog = new CharInputField(30, 2);
                dialog.setFonts(fontNormal, Flags.fontBold, fontSelected, fontDisabled);
                if (passwordConfirm != null && passwordConfirm.length() > 0) {
                    dialog.text = passwordConfirm;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectionIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.syncCursor();
                    return;
                }
                return;
            case 40:
                enterMenu(26);
                dialog = new CharInputField(256, 3);
                dialog.setFonts(fontNormal, Flags.fontBold, fontSelected, fontDisabled);
                if (email != null && email.length() > 0) {
                    dialog.text = email;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectionIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.syncCursor();
                    return;
                }
                return;
            case 41:
                resetStatus();
                // Logging out clears every credential and resets items 29, 30 and 37 to text 164
                // before the form is rebuilt.
                loggedIn = false;
                userName = null;
                password = null;
                passwordConfirm = null;
                email = null;
                setItemText(29, 164);
                setItemText(30, 164);
                setItemText(37, 164);
                buildLoggedInMenu();
                enterMenu(22);
                return;
            case 42:
                // Recovery fields prefer the saved values over the current ones and stay null when
                // both are null.
                recoveryName = savedUserName != null ? savedUserName : userName != null ? userName : null;
                recoveryEmail = savedEmail != null ? savedEmail : email != null ? email : null;
                enterMenu(27);
                return;
            case 43:
                // Names shorter than 3 characters put error text 170 into item 31 and push menu
                // 30. The dialog is kept so the entry can continue.
                if (dialog.text.length() < 3) {
                    showError(170);
                    enterMenu(30);
                    return;
                }
                userName = dialog.text;
                // Action 18 pops the input menu first, so the item 29 label is set on the form
                // menu underneath.
                handleMenuAction((byte) 18);
                if (userName.length() != 0) {
                    // shorten the name until it fits beside the item icon, marking the cut with "..."
                    int iconWidth = sprites[56].frameWidth(9, fontSelected.iconFrame);
                    int ellipsisWidth = stringWidth("[...]");
                    // Example: width 176 and an icon 10 wide give maxWidth 140. Each pass drops
                    // two characters until name plus the "[...]" width fits. wasShortened copies
                    // the flag before the check, so it is 1 only after at least one cut.
                    int maxWidth = screenWidth - 16 - 2 * iconWidth;
                    displayName = userName;
                    int nameWidth = stringWidth(displayName);
                    int shortened = 0;
                    int wasShortened;
                    while (true) {
                        wasShortened = shortened;
                        if (nameWidth + ellipsisWidth <= maxWidth) {
                            break;
                        }
                        displayName = displayName.substring(0, displayName.length() - 2);
                        nameWidth = stringWidth(displayName);
                        shortened = 1;
                    }
                    if (wasShortened != 0) {
                        displayName = new StringBuffer().append(displayName).append("...").toString();
                    }
                    setItemString(29, displayName);
                } else {
                    setItemText(29, 164);
                }
                dialog = null;
                return;
            case 44:
                {
                    // Passwords and the confirmation need at least 4 characters; item 30 or 37
                    // then shows 165 for a non-empty value.
                    if (dialog.text.length() < 4) {
                        showError(171);
                        enterMenu(30);
                        return;
                    }
                    password = dialog.text;
                    popMenu();
                    setItemText(30, password.length() != 0 ? 165 : 164);
                    dialog = null;
                    return;
                }
            case 45:
                {
                    if (dialog.text.length() < 4) {
                        showError(171);
                        enterMenu(30);
                        return;
                    }
                    passwordConfirm = dialog.text;
                    popMenu();
                    setItemText(37, passwordConfirm.length() != 0 ? 165 : 164);
                    dialog = null;
                    return;
                }
            case 46:
                {
                    if (dialog.text.length() < 4) {
                        showError(172);
                        enterMenu(30);
                        return;
                    }
                    email = dialog.text;
                    popMenu();
                    dialog = null;
                    return;
                }
            case 47:
                // Cases 47 to 49 cancel input: the menu is popped and the field dropped without
                // storing its text.
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 48:
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 49:
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 50:
                // Both name and password must be non-empty, otherwise error 169 appears. When
                // entry 3 of menu 22 lacks bit 0x400, the confirmation must equal the password,
                // otherwise error 168 appears.
                if (userName != null && userName.compareTo("") != 0 && password != null && password.compareTo("") != 0) {
                    if (!isItemEnabled(22, 3) && (passwordConfirm == null || password.compareTo(passwordConfirm) != 0)) {
                        showError(168);
                        enterMenu(30);
                        return;
                    }
                    // With entry 3 marked and menu 22 on top, menu 28 is pushed and the
                    // credentials are sent right away through action 52. Otherwise only menu 28 is
                    // pushed.
                    if (isCurrentMenu(22) && isItemEnabled(22, 3)) {
                        enterMenu(28);
                        handleMenuAction((byte) 52);
                        return;
                    }
                    enterMenu(28);
                    return;
                }
                showError(169);
                enterMenu(30);
                return;
            case 51:
                resetStatus();
                // Returning to form 22 rebuilds it. It takes the logged-out layout unless the menu
                // two levels down is 22 or 21. This needs menuDepth of at least 2 whenever the
                // parent is 22.
                if (menuStack[menuDepth - 1] == 22) {
                    if (menuStack[menuDepth - 2] != 22 && menuStack[menuDepth - 2] != 21) {
                        buildLoggedOutMenu();
                    } else {
                        buildLoggedInMenu();
                    }
                }
                handleMenuAction((byte) 18);
                return;
            case 52:
                enterMenu(29);
                // Bit 0x400 of menus[22][4] chooses between login() and register().
                if (!isItemEnabled(22, 4)) {
                    register();
                    return;
                }
                login();
                return;
            case 53:
                enterMenu(29);
                recoverAccount();
                return;
            case 55:
                openScreen(0);
                return;
            case 56:
                enterMenu(32);
                dialog = new CharInputField(16, 1);
                dialog.setFonts(fontNormal, Flags.fontBold, fontSelected, fontDisabled);
                if (recoveryName != null && recoveryName.length() > 0) {
                    dialog.text = recoveryName;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectionIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.syncCursor();
                    return;
                }
                return;
            case 57:
                enterMenu(33);
                dialog = new CharInputField(256, 3);
                dialog.setFonts(fontNormal, Flags.fontBold, fontSelected, fontDisabled);
                if (recoveryEmail != null && recoveryEmail.length() > 0) {
                    dialog.text = recoveryEmail;
                    dialog.cursor = dialog.text.length() - 1;
                    dialog.selectionIndex = dialog.indexOfChar(dialog.text.charAt(dialog.cursor));
                    dialog.syncCursor();
                    return;
                }
                return;
            case 58:
                if (dialog.text.length() < 3) {
                    showError(170);
                    enterMenu(30);
                    return;
                }
                recoveryName = dialog.text;
                handleMenuAction((byte) 18);
                dialog = null;
                return;
            case 59:
                {
                    if (dialog.text.length() < 4) {
                        showError(172);
                        enterMenu(30);
                        return;
                    }
                    recoveryEmail = dialog.text;
                    popMenu();
                    dialog = null;
                    return;
                }
            case 60:
                {
                    popMenu();
                    confirmExit();
                    return;
                }
            case 61:
                {
                    popMenu();
                    break;
                }
            case 62:
                {
                    popMenu();
                    // retryLogin is set before login() is called again; case 63 clears it and goes
                    // back to the logged-out account form.
                    retryLogin = true;
                    enterMenu(29);
                    login();
                    return;
                }
            case 63:
                {
                    retryLogin = false;
                    buildLoggedOutMenu();
                    menus[22][5] |= 0x400;
                    popMenu();
                    showAccountScreen();
                    return;
                }
            case 64:
                {
                    popMenu();
                    return;
                }
            case 65:
                {
                    popMenu();
                    // After the pop, menu 5 resets its scroll position. Menus 34 and 35 each set a
                    // title id and lay out their text page, and any other menu only gets the final
                    // redraw.
                    if (menuStack[menuDepth] == 5) {
                        resetScorePage();
                        break;
                    }
                    int textId;
                    if (menuStack[menuDepth] == 34) {
                        pageTitleId = 154;
                        textId = 251;
                    } else {
                        if (menuStack[menuDepth] != 35) {
                            break;
                        }
                        pageTitleId = 247;
                        textId = 248;
                    }
                    showTextPage(textId);
                    break;
                }
            default:
                return;
        }
        setRedraw(1);
    }

    // bit 0x400 of a menu entry marks the item as enabled
    private static boolean isItemEnabled(int menu, int item) {
        if ((menus[menu][item] & 0x400) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the given menu id is the one on top of the menu stack.
     */
    private static boolean isCurrentMenu(int menu) {
        if (menuStack[menuDepth] == menu) {
            return true;
        }
        return false;
    }

    /**
     * Error text is shown through item 31; callers then push menu 30 to display it.
     */
    private static void showError(int textId) {
        setItemText(31, textId);
    }

    /**
     * Clears bit 0x400 from every entry of menu 22, then marks only entries 5 to 7. The last entry
     * is then overwritten with 147, so clearing it has no lasting effect. updateMenuLayout runs
     * after the entries change.
     */
    private static void buildLoggedInMenu() {
        setItemText(35, 154);
        for (int i = 0; i < menus[22].length; i++) {
            menus[22][i] &= ~0x400;
        }
        menus[22][5] |= 0x400;
        menus[22][6] |= 0x400;
        menus[22][7] |= 0x400;
        menus[22][menus[22].length - 1] = 147;
        updateMenuLayout();
    }

    /**
     * Clears every entry of menu 22, then marks entries 3 and 4, and entry 5 only when a saved
     * name exists. The last entry becomes 147 without an account and 159 with one.
     */
    private static void buildLoggedOutMenu() {
        setItemText(35, 173);
        for (int i = 0; i < menus[22].length; i++) {
            menus[22][i] &= ~0x400;
        }
        if (savedUserName != null && savedUserName.compareTo("") != 0) {
            menus[22][5] |= 0x400;
        }
        menus[22][3] |= 0x400;
        menus[22][4] |= 0x400;
        int[] items;
        int index;
        int value;
        if (!hasAccount) {
            items = menus[22];
            index = menus[22].length - 1;
            value = 147;
        } else {
            items = menus[22];
            index = menus[22].length - 1;
            value = 159;
        }
        items[index] = value;
        updateMenuLayout();
    }

    /**
     * Skipped entirely when bit 2 of deviceFlags is set. The bar is fontHeight + 6 pixels tall and
     * is not filled in game state 4. A text id of 43 leaves that side blank. Anchors 36 and 40 are
     * the Graphics BOTTOM|LEFT and BOTTOM|RIGHT values, so labels sit 3 pixels in from the lower
     * corners.
     */
    private static void drawSoftKeys(Graphics graphics, int leftTextId, int rightTextId) {
        if ((deviceFlags & 2) == 2) {
            return;
        }
        setFont(0, -1);
        applyFont(0);
        if (gameState != 4) {}
        graphics.setColor(2236928);
        if (gameState != 4) {
            graphics.setClip(0, screenHeight - fontHeight - 6, screenWidth, fontHeight + 6);
            graphics.fillRect(0, screenHeight - fontHeight - 6, screenWidth, fontHeight + 6);
        }
        if (leftTextId != 43) {
            if (gameState == 4 && menuStack[menuDepth] == 18) {
                drawTextChars(graphics, leftSoftKeyLabels[selectedItem - 1], 3, screenHeight - 3, 36);
            } else {
                drawText(graphics, leftTextId, 3, screenHeight - 3, 36);
            }
        }
        if (rightTextId != 43) {
            if (gameState == 4 && menuStack[menuDepth] == 18) {
                drawTextChars(graphics, rightSoftKeyLabels[selectedItem - 1], screenWidth - 3 - 0, screenHeight - 3, 40);
                return;
            }
            drawText(graphics, rightTextId, screenWidth - 3 - 0, screenHeight - 3, 40);
        }
    }

    /**
     * Always shows 10 rows, so highScores and scoreRows need at least 10 entries. Row 0 reads "1",
     * "." and the top score.
     */
    private static void fillLocalScores() {
        lineCount = 10;
        for (int i = 0; i < lineCount; i++) {
            scoreRows[i][0] = new StringBuffer().append("").append(i + 1).toString();
            scoreRows[i][1] = ".";
            scoreRows[i][2] = new StringBuffer().append("").append(highScores[i]).toString();
        }
    }

    /**
     * lineCount is set one less than the page array's length, skipping one row. It keeps its old
     * value when no page exists for scorePage.
     */
    private static void resetScorePage() {
        scrollOffset = 0;
        if (onlineScorePages != null && scorePage < onlineScorePages.size()) {
            lineCount = ((String[][]) onlineScorePages.elementAt(scorePage)).length - 1;
        }
    }

    /**
     * Lays out a single text into textPageIds[0]. Example: width 176 gives 176 - 32 - 16 = 128
     * pixels per line.
     */
    private static void showTextPage(int textId) {
        textPageIds[0] = textId;
        int width = screenWidth - 32;
        if (screenHeight < 200 || screenWidth > screenHeight) {
            width = screenWidth - 32;
        }
        layoutTextWidth(textPageIds, width - 16);
    }

    // splits the given texts into lines of at most maxWidth pixels
    private static void layoutTextWidth(int[] textIds, int maxWidth) {
        // Lines are counted in font 0, the font the panels draw with. Example: texts of 3 and 2
        // lines fill rows 0..2 and 3..4, and lineCount ends at 5. textLines must have room for the
        // total.
        lineCount = 0;
        setFont(0, -1);
        applyFont(0);
        for (int i = 0; i < textIds.length; i++) {
            int lines = countLines(textIds[i], maxWidth);
            for (int line = 0; line < lines; line++) {
                textLines[lineCount + line][0] = textIds[i];
                textLines[lineCount + line][1] = line;
            }
            lineCount += lines;
        }
    }

    /**
     * Same width rule as showTextPage, but for a whole list of text ids.
     */
    private static void layoutText(int[] textIds) {
        int width = screenWidth - 32;
        if (screenHeight < 200 || screenWidth > screenHeight) {
            width = screenWidth - 32;
        }
        layoutTextWidth(textIds, width - 16);
    }

    /**
     * The clip is reset to the whole screen first, so earlier clipping such as the soft-key bar's
     * does not cut the frame. Edges are tiled segment by segment. Integer division can leave a
     * gap, so one more segment aligned to the far end covers it by overlapping. Corners go on last
     * over the edge tiles, and the right-hand pieces pass 1 as the last argument.
     */
    private static void drawPanel(Graphics graphics, int left, int right, int top, int bottom, boolean withScrollBar) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int segmentWidth = sprites[56].frameWidth(5, 0);
        int startX = left;
        int endX = right;
        for (int i = 0; i < (endX - startX) / segmentWidth; i++) {
            sprites[56].drawFrame(graphics, 5, 1, startX + i * segmentWidth, top, 0);
            sprites[56].drawFrame(graphics, 5, 0, startX + i * segmentWidth, bottom, 0);
        }
        sprites[56].drawFrame(graphics, 5, 1, endX - segmentWidth, top, 0);
        sprites[56].drawFrame(graphics, 5, 0, endX - segmentWidth, bottom, 0);
        int startY = top;
        int endY = bottom;
        int segmentHeight = sprites[56].frameHeight(5, 2);
        for (int i = 0; i < (endY - startY) / segmentHeight; i++) {
            sprites[56].drawFrame(graphics, 5, 2, left, startY + i * segmentHeight, 0);
            sprites[56].drawFrame(graphics, 5, 2, right, startY + i * segmentHeight, 1);
        }
        sprites[56].drawFrame(graphics, 5, 2, left, endY - segmentHeight, 0);
        sprites[56].drawFrame(graphics, 5, 2, right, endY - segmentHeight, 1);
        sprites[56].drawFrame(graphics, 3, 0, left, top, 0);
        sprites[56].drawFrame(graphics, 4, 0, left, bottom, 0);
        sprites[56].drawFrame(graphics, 3, 0, right, top, 1);
        sprites[56].drawFrame(graphics, 4, 0, right, bottom, 1);
        // The scroll bar is drawn only when there are more lines than visible rows. Track tiles
        // fill between the two caps in the same overlapping way.
        if (withScrollBar && lineCount > visibleRows) {
            int trackHeight = sprites[56].frameHeight(6, 0);
            int capHeight = sprites[56].frameHeight(6, 2);
            int thumbHeight = sprites[56].frameHeight(6, 3);
            int trackTop = top + capHeight;
            int trackBottom = bottom - capHeight;
            for (int i = 0; i < (trackBottom - trackTop) / trackHeight; i++) {
                sprites[56].drawFrame(graphics, 6, 0, right, trackTop + i * trackHeight, 0);
            }
            sprites[56].drawFrame(graphics, 6, 0, right, trackBottom - trackHeight, 0);
            sprites[56].drawFrame(graphics, 6, 1, right, trackTop - capHeight, 0);
            sprites[56].drawFrame(graphics, 6, 2, right, trackBottom + capHeight, 0);
            if (lineCount > visibleRows) {
                // thumb position in 22.10 fixed point
                int thumbY = trackTop + (scrollOffset * ((trackBottom - trackTop - thumbHeight << 10) / (lineCount - visibleRows)) >> 10);
                if (scrollOffset == lineCount - visibleRows) {
                    thumbY = trackBottom - thumbHeight;
                }
                sprites[56].drawFrame(graphics, 6, 3, right, thumbY, 0);
            }
        }
    }
}
