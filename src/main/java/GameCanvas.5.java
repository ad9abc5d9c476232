/*
 * Runs the menu and account screens of a MIDP game canvas: runAction turns a byte action code into
 * menu pushes and pops, game state changes, account and online requests or text entry, and the
 * drawing helpers render soft key labels, framed panels with a scrollbar and wrapped text rows.
 * All state lives in static fields shared by every method, with menuStack[menuDepth] naming the
 * current menu and selectedItem its highlighted entry. Menu entries are hidden by setting bit
 * 0x400 in menuFlags, and each action edits those flags before it calls pushMenu. Text entry
 * actions create a TextInput, and the matching confirm actions copy its text into an account field
 * and set textInput back to null.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long timerTicks;
    public static long[] buttonTimes;
    public static long keysPressedBuffer;
    private static long pauseStartTime;
    public static GameCanvas instance;
    public static boolean running;
    public static int runFlags;
    public static Random random;
    public static MainApp app;
    public static boolean loggedIn;
    public static String userName;
    public static String password;
    public static String email;
    public static String passwordConfirm;
    public static String recoveryName;
    public static String recoveryEmail;
    public static String savedUserName;
    public static String savedPassword;
    public static String savedEmail;
    public static boolean autoLogin;
    public static int[][] layoutData;
    public static int gameState;
    public static SpriteSheet[] sprites;
    public static FontStyle arrowUp;
    public static FontStyle arrowDown;
    public static FontStyle arrowLeft;
    public static FontStyle arrowRight;
    public static int musicTrack;
    public static int score;
    public static int level;
    public static int boardChunkSize;
    public static int lives;
    public static int bonus;
    public static int combo;
    public static int enemiesKilled;
    public static int loadStep;
    public static boolean noGameOver;
    public static int fieldX;
    public static int fieldY;
    public static int itemCount;
    public static int onlineVisits;
    public static int eventTimer;
    public static int offsetY;
    public static int newGameCount;
    public static int totalScore;
    public static int bestScore;
    public static int bestLevel;
    public static int playTime;
    /**
     * Menu ids by nesting depth; menuStack[menuDepth] is the current menu, and several actions
     * read menuDepth - 1 and menuDepth - 2 to see which menus lie beneath it.
     */
    public static int[] menuStack;
    /**
     * Selection remembered for each depth; case 25 copies menuSelections[0] back into selectedItem
     * after it drops menuDepth to 0.
     */
    public static int[] menuSelections;
    public static int[] textIds;
    /**
     * One row per laid out text line, holding {textId, line number within that text}; rowCount
     * says how many rows are valid.
     */
    public static int[][] textLines;
    public static int[] highScores;
    public static String[][] scoreRows;
    public static int rowCount;
    public static int scrollOffset;
    public static int pageLines;
    public static int titleTextId;
    public static int selectedItem;
    public static int menuDepth;
    public static boolean musicOption;
    public static int statsTab;
    public static int onlinePage;
    public static int rowsPerPage;
    public static boolean hasAccount;
    public static boolean loginConfirmed;
    public static String displayName;
    public static short[][] leftSoftKeyTexts;
    public static short[][] rightSoftKeyTexts;
    // Per menu entry flags; bit 0x400 marks an entry as hidden.
    public static int[][] menuFlags;
    /**
     * Action code for each entry of each menu; case 14 looks it up with the current menu and
     * selectedItem and passes it back into runAction.
     */
    public static byte[][] menuActions;
    public static TextInput textInput;
    public static Vector onlineScores;
    public static int selectedStage;
    public static int unlockedStage;
    public static long fuseTicks;
    /**
     * Indexed by the group number from stageGroupOf; cases 7 and 8 treat element 0 of each group
     * as that group's first stage.
     */
    public static int[][] stageGroups;
    public static boolean hardMode;
    public static boolean stageSelectOpen;
    public static boolean showGroupTitle;
    public static int hudDirty;

    /**
     * Executes one menu action code. Cases that return skip the trailing playSound(1), so only 61
     * and 65, which break out of the switch, reach it; codes with no case, such as 13 and 54, do
     * nothing. Many cases call runAction again with another code, for example 43 runs 18 to pop
     * the text entry menu, and these nested calls also return before the sound.
     */
    private static void runAction(byte action) {
        switch (action) {
            case 0:
                return;
            case 1:
                pushMenu(1);
                return;
            case 2:
                prepareOptionsMenu();
                pushMenu(2);
                return;
            case 3:
                pushMenu(7);
                return;
            case 4:
                // The counter is incremented before saveRecords so the stored value already
                // includes this new game.
                newGameCount++;
                saveRecords();
                Ui.resetGame();
                return;
            case 5:
                pushMenu(8);
                return;
            case 6:
                quitGame();
                return;
            case 7:
                showGroupTitle = true;
                // Entry 2 of the current menu turns hard mode on; any other entry turns it off.
                hardMode = selectedItem == 2;
                if (stageSelectOpen) {
                    // Uses the selection made one level down, minus one, as the group index and
                    // starts that group's first stage.
                    selectStage(stageGroups[menuSelections[menuDepth - 1] - 1][0]);
                    startStage();
                    return;
                }
                resumeGame();
                noGameOver = true;
                return;
            case 8:
                // showGroupTitle is forced only when the chosen stage is the first one of its
                // group; otherwise its earlier value is kept.
                if (selectedStage == stageGroups[stageGroupOf(selectedStage)][0]) {
                    showGroupTitle = true;
                }
                stageSelectOpen = false;
                startStage();
                return;
            case 9:
                pushMenu(5);
                prepareHelp();
                return;
            case 10:
                pushMenu(3);
                return;
            case 11:
                // fuseTicks is reset only when musicTrack is 11; state 7 then starts with hudDirty
                // at 255.
                if (musicTrack == 11) {
                    fuseTicks = 0L;
                }
                playSound(1);
                gameState = 7;
                hudDirty = 255;
                return;
            case 12:
                showAbout();
                return;
            case 14:
                // Re-dispatches the action bound to the highlighted entry of the current menu.
                runAction(menuActions[menuStack[menuDepth]][selectedItem]);
                return;
            case 15:
                pushMenu(6);
                return;
            case 16:
                // From menu 10 the level is restarted; from any other menu the game leaves to menu
                // 0.
                if (menuStack[menuDepth] == 10) {
                    quitToMenu();
                    return;
                }
                leaveToMenu(0);
                return;
            case 17:
                pushMenu(10);
                return;
            case 18:
                {
                    popMenu();
                    return;
                }
            case 19:
                showGroupTitle = true;
                stageSelectOpen = true;
                pushMenu(11);
                return;
            case 20:
                pushMenu(12);
                return;
            case 21:
                pushMenu(11);
                return;
            case 22:
                stageSelectOpen = false;
                // With the lowest group still the only one unlocked and stage 1 selected, the
                // group chooser is skipped and menu 11 is opened directly through action 21.
                if (unlockedStage != 23 && stageGroupOf(unlockedStage) == 0 && selectedStage == 1) {
                    runAction((byte) 21);
                    return;
                }
                // First unhides entries 1 to length - 3 of menus 12 and 13, so hiding below starts
                // from a clean state each time; the last two entries of each menu are left as they
                // are.
                for (int index = 1; index < menuFlags[12].length - 2; index++) {
                    menuFlags[12][index] &= ~0x400;
                }
                for (int index = 1; index < menuFlags[13].length - 2; index++) {
                    menuFlags[13][index] &= ~0x400;
                }
                // On stage 1, entry 2 of menu 13 stays hidden.
                if (selectedStage == 1) {
                    menuFlags[13][2] |= 0x400;
                }
                // Stage 23 always takes the else branch and is treated as group 7.
                if (unlockedStage != 23 && stageGroupOf(unlockedStage) == 0) {
                    menuFlags[13][3] |= 0x400;
                } else {
                    int group = stageGroupOf(unlockedStage);
                    if (unlockedStage > 22) {
                        group = 7;
                    }
                    // hide the groups that are not unlocked yet
                    for (int index = 6; index > group - 1; index--) {
                        // Hides entries group + 1 through 7 of menu 12; for group 2 the loop runs
                        // index 6 down to 2 and hides entries 7 to 3, while group 7 hides nothing.
                        menuFlags[12][index + 1] |= 0x400;
                    }
                }
                pushMenu(13);
                return;
            case 23:
                {
                    stageSelectOpen = false;
                    popMenu();
                    return;
                }
            case 24:
                if (selectedStage == 1) {
                    runAction((byte) 21);
                    return;
                }
                pushMenu(14);
                return;
            case 25:
                {
                    // Leaving a menu that sits above menu 14 either unwinds three levels, or
                    // rebuilds the stage menus from the bottom by resetting the depth to 0 and
                    // rerunning action 22, which pushes menu 13 again.
                    if (menuStack[menuDepth - 1] == 14) {
                        if (unlockedStage != 23 && stageGroupOf(unlockedStage) == 0 && selectedStage == 1) {
                            popMenu();
                            popMenu();
                            popMenu();
                            return;
                        }
                        menuDepth = 0;
                        selectedItem = menuSelections[menuDepth];
                        runAction((byte) 22);
                        return;
                    }
                    popMenu();
                    return;
                }
            case 26:
                selectedStage = 1;
                saveOptions();
                pushMenu(11);
                return;
            case 27:
                {
                    musicOption = false;
                    // Entry 1 picks continuing the saved game and any other entry a fresh start;
                    // the choice is saved before the game starts and gameState becomes 1.
                    if (selectedItem == 1) {
                        musicOption = true;
                    }
                    saveOptions();
                    popMenu();
                    Ui.startGame(musicOption, false);
                    gameState = 1;
                    return;
                }
            case 28:
                pushMenu(16);
                return;
            case 29:
                {
                    saveOptions();
                    popMenu();
                    return;
                }
            case 30:
                {
                    // Menu entries count from 1, so entry 1 gives difficulty 0.
                    setDifficulty(selectedItem - 1);
                    popMenu();
                    return;
                }
            case 31:
                {
                    setDifficulty(selectedItem - 1);
                    popMenu();
                    return;
                }
            case 32:
                prepareListMenu(true);
                pushMenu(18);
                return;
            case 33:
                pushMenu(19);
                fillHighScoreRows();
                statsTab = 0;
                Ui.setFont(0, -1);
                Ui.setFontStyle(0);
                // Rows that fit in a 296 pixel tall area after three text lines, a 2 pixel gap and
                // one panel edge frame; with a line height of 16 and a frame 8 high this is (296 -
                // 48 - 2 - 8) / 16 = 14.
                rowsPerPage = (296 - 3 * Ui.lineHeight - 2 - sprites[56].frameHeight(5, 0)) / Ui.lineHeight;
                resetScroll();
                return;
            case 34:
                // With a known account, entry 4 of menu 21 is shown when logged in and hidden when
                // not.
                if (boardChunkSize != -1) {
                    if (!loggedIn) {
                        menuFlags[21][4] |= 0x400;
                    } else {
                        menuFlags[21][4] &= ~0x400;
                    }
                }
                // A non-empty saved user name hides entry 2 of menu 21.
                if (savedUserName != null && savedUserName.compareTo("") != 0) {
                    menuFlags[21][2] |= 0x400;
                }
                pushMenu(21);
                return;
            case 35:
                {
                    sprites[55].animation.setFrame(0);
                    onlineVisits++;
                    saveRecords();
                    pushMenu(5);
                    onlinePage = 0;
                    Ui.setFont(0, -1);
                    Ui.setFontStyle(0);
                    int firstLineHeight = Ui.lineHeight;
                    Ui.setFont(0, -1);
                    Ui.setFontStyle(0);
                    // Same sum as in case 33, but with one line taken by firstLineHeight and two
                    // more at the normal line height.
                    rowsPerPage = (296 - firstLineHeight - 2 * Ui.lineHeight - 2 - sprites[56].frameHeight(5, 0)) / Ui.lineHeight;
                    // Two levels are pushed, menu 5 under menu 29, so popping 29 reveals the score
                    // pages of menu 5.
                    pushMenu(29);
                    // Cleared before the request so no scores from an earlier request are shown on
                    // this visit.
                    onlineScores = null;
                    requestOnlineScores();
                    return;
                }
            case 36:
                // Logged in: the score is submitted straight away under menu 29.
                if (loggedIn) {
                    pushMenu(29);
                    submitScore();
                    saveAccount();
                    return;
                }
                // With auto login and a stored user name, the stored credentials are copied into
                // the current fields and action 52 logs in or registers without showing the form.
                if (autoLogin && savedUserName != null && savedUserName.length() > 0) {
                    setupLoginMenu();
                    userName = savedUserName;
                    password = savedPassword;
                    email = savedEmail;
                    runAction((byte) 52);
                    return;
                }
                setupLoginMenu();
                // Menu 22 is set up for login, and entry 5 is hidden whether or not a name is
                // stored.
                menuFlags[22][5] |= 0x400;
                pushMenu(22);
                saveAccount();
                // String slot 29 shows the stored name, else the typed name, both upper case, else
                // text 175.
                if (savedUserName != null && savedUserName.compareTo("") != 0) {
                    userName = savedUserName;
                    Ui.setString(29, savedUserName.toUpperCase());
                } else if (userName != null && userName.compareTo("") != 0) {
                    Ui.setString(29, userName.toUpperCase());
                } else {
                    Ui.setStringId(29, 175);
                }
                // Slot 30 shows text 176 for a non-empty password and 175 for an empty or missing
                // one; the stored password takes priority over the typed one.
                if (savedPassword != null) {
                    password = savedPassword;
                    Ui.setStringId(30, savedPassword.length() != 0 ? 176 : 175);
                    return;
                }
                if (password != null) {
                    Ui.setStringId(30, password.length() != 0 ? 176 : 175);
                    return;
                }
                Ui.setStringId(30, 175);
                return;
            case 37:
                pushMenu(23);
                // Each text entry action pre-fills the new input with the current value, puts the
                // cursor on its last character and looks that character up with indexOfChar before
                // update.
                textInput = new TextInput(16, 1);
                textInput.setFonts(arrowUp, arrowDown, arrowLeft, arrowRight);
                if (userName != null && userName.length() > 0) {
                    textInput.text = userName;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.update();
                    return;
                }
                return;
            case 38:
                pushMenu(24);
                textInput = new TextInput(30, 2);
                textInput.setFonts(arrowUp, arrowDown, arrowLeft, arrowRight);
                if (password != null && password.length() > 0) {
                    textInput.text = password;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.update();
                    return;
                }
                return;
            case 39:
                pushMenu(25);
                textInput = new TextInput(30, 2);
                textInput.setFonts(arrowUp, arrowDown, arrowLeft, arrowRight);
                if (passwordConfirm != null && passwordConfirm.length() > 0) {
                    textInput.text = passwordConfirm;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.update();
                    return;
                }
                return;
            case 40:
                pushMenu(26);
                textInput = new TextInput(256, 3);
                textInput.setFonts(arrowUp, arrowDown, arrowLeft, arrowRight);
                if (email != null && email.length() > 0) {
                    textInput.text = email;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.update();
                    return;
                }
                return;
            case 41:
                saveAccount();
                loggedIn = false;
                userName = null;
                password = null;
                passwordConfirm = null;
                email = null;
                Ui.setStringId(29, 175);
                Ui.setStringId(30, 175);
                Ui.setStringId(37, 175);
                setupRegisterMenu();
                pushMenu(22);
                return;
            case 42:
                recoveryName = savedUserName != null ? savedUserName : userName != null ? userName : null;
                recoveryEmail = savedEmail != null ? savedEmail : email != null ? email : null;
                pushMenu(27);
                return;
            case 43:
                // Names shorter than 3 characters put error text 181 in slot 31 and open menu 30;
                // textInput is kept so editing can resume.
                if (textInput.text.length() < 3) {
                    setErrorText(181);
                    pushMenu(30);
                    return;
                }
                userName = textInput.text;
                // Action 18 pops the entry menu; the following code only updates string slot 29.
                runAction((byte) 18);
                if (userName.length() != 0) {
                    // The name must fit in 228 pixels minus an icon's width on each side.
                    int iconWidth = sprites[56].frameWidth(9, arrowLeft.iconFrame);
                    int ellipsisWidth = Ui.stringWidth("[...]");
                    int maxWidth = 228 - 2 * iconWidth;
                    displayName = userName;
                    int nameWidth = Ui.stringWidth(displayName);
                    int shortened = 0;
                    int wasShortened;
                    // cut the name until it fits beside the icons
                    while (true) {
                        // Each pass drops the last two characters until the name plus the width of
                        // "[...]" fits; wasShortened ends up 1 only if at least one cut happened,
                        // and then "..." is appended.
                        wasShortened = shortened;
                        if (nameWidth + ellipsisWidth <= maxWidth) {
                            break;
                        }
                        displayName = displayName.substring(0, displayName.length() - 2);
                        nameWidth = Ui.stringWidth(displayName);
                        shortened = 1;
                    }
                    if (wasShortened != 0) {
                        displayName = new StringBuffer().append(displayName).append("...").toString();
                    }
                    Ui.setString(29, displayName);
                } else {
                    Ui.setStringId(29, 175);
                }
                textInput = null;
                return;
            case 44:
                {
                    // Passwords and emails need at least 4 characters; shorter input shows error
                    // 182 or 183 on menu 30.
                    if (textInput.text.length() < 4) {
                        setErrorText(182);
                        pushMenu(30);
                        return;
                    }
                    password = textInput.text;
                    popMenu();
                    Ui.setStringId(30, password.length() != 0 ? 176 : 175);
                    textInput = null;
                    return;
                }
            case 45:
                {
                    if (textInput.text.length() < 4) {
                        setErrorText(182);
                        pushMenu(30);
                        return;
                    }
                    passwordConfirm = textInput.text;
                    popMenu();
                    Ui.setStringId(37, passwordConfirm.length() != 0 ? 176 : 175);
                    textInput = null;
                    return;
                }
            case 46:
                {
                    if (textInput.text.length() < 4) {
                        setErrorText(183);
                        pushMenu(30);
                        return;
                    }
                    email = textInput.text;
                    popMenu();
                    textInput = null;
                    return;
                }
            case 47:
                runAction((byte) 18);
                textInput = null;
                return;
            case 48:
                runAction((byte) 18);
                textInput = null;
                return;
            case 49:
                runAction((byte) 18);
                textInput = null;
                return;
            case 50:
                // Both user name and password must be non-empty, otherwise error 180 is shown.
                if (userName != null && userName.compareTo("") != 0 && password != null && password.compareTo("") != 0) {
                    // When entry 3 of menu 22 is visible, as setupRegisterMenu leaves it, the
                    // confirmation must match the password or error 179 is shown.
                    if (!isItemHidden(22, 3) && (passwordConfirm == null || password.compareTo(passwordConfirm) != 0)) {
                        setErrorText(179);
                        pushMenu(30);
                        return;
                    }
                    // On menu 22 with entry 3 hidden, as setupLoginMenu leaves it, the request
                    // goes out at once through action 52 after menu 28 is pushed.
                    if (isCurrentMenu(22) && isItemHidden(22, 3)) {
                        pushMenu(28);
                        runAction((byte) 52);
                        return;
                    }
                    pushMenu(28);
                    return;
                }
                setErrorText(180);
                pushMenu(30);
                return;
            case 51:
                saveAccount();
                // If the menu below is 22, it is set up again for register when the menu beneath
                // that is 22 or 21, and for login otherwise.
                if (menuStack[menuDepth - 1] == 22) {
                    if (menuStack[menuDepth - 2] != 22 && menuStack[menuDepth - 2] != 21) {
                        setupLoginMenu();
                    } else {
                        setupRegisterMenu();
                    }
                }
                runAction((byte) 18);
                return;
            case 52:
                pushMenu(29);
                // Entry 4 of menu 22 is visible only in the register setup, so it selects register
                // over login.
                if (!isItemHidden(22, 4)) {
                    register();
                    return;
                }
                login();
                return;
            case 53:
                pushMenu(29);
                recoverPassword();
                return;
            case 55:
                leaveToMenu(0);
                return;
            case 56:
                pushMenu(32);
                textInput = new TextInput(16, 1);
                textInput.setFonts(arrowUp, arrowDown, arrowLeft, arrowRight);
                if (recoveryName != null && recoveryName.length() > 0) {
                    textInput.text = recoveryName;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.update();
                    return;
                }
                return;
            case 57:
                pushMenu(33);
                textInput = new TextInput(256, 3);
                textInput.setFonts(arrowUp, arrowDown, arrowLeft, arrowRight);
                if (recoveryEmail != null && recoveryEmail.length() > 0) {
                    textInput.text = recoveryEmail;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.update();
                    return;
                }
                return;
            case 58:
                if (textInput.text.length() < 3) {
                    setErrorText(181);
                    pushMenu(30);
                    return;
                }
                recoveryName = textInput.text;
                runAction((byte) 18);
                textInput = null;
                return;
            case 59:
                {
                    if (textInput.text.length() < 4) {
                        setErrorText(183);
                        pushMenu(30);
                        return;
                    }
                    recoveryEmail = textInput.text;
                    popMenu();
                    textInput = null;
                    return;
                }
            case 60:
                {
                    popMenu();
                    cancelOnline();
                    return;
                }
            case 61:
                {
                    popMenu();
                    // break rather than return, so this case plays sound 1.
                    break;
                }
            case 62:
                {
                    popMenu();
                    loginConfirmed = true;
                    pushMenu(29);
                    login();
                    return;
                }
            case 63:
                {
                    loginConfirmed = false;
                    setupLoginMenu();
                    menuFlags[22][5] |= 0x400;
                    popMenu();
                    refreshAccountMenu();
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
                    // Acts on the menu revealed by the pop: menu 5 gets its current score page
                    // prepared, menus 34 and 35 get their title and body text laid out, and any
                    // other menu only gets the sound.
                    if (menuStack[menuDepth] == 5) {
                        prepareOnlinePage();
                        break;
                    }
                    int textId;
                    if (menuStack[menuDepth] == 34) {
                        titleTextId = 165;
                        textId = 262;
                    } else {
                        if (menuStack[menuDepth] != 35) {
                            break;
                        }
                        titleTextId = 258;
                        textId = 259;
                    }
                    showText(textId);
                    break;
                }
            default:
                return;
        }
        // Reached only by cases that break out of the switch.
        playSound(1);
    }

    /**
     * Tests bit 0x400 of one entry; menu and item must be valid indexes into menuFlags.
     */
    private static boolean isItemHidden(int menu, int item) {
        if ((menuFlags[menu][item] & 0x400) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the given menu is the one at the current depth.
     */
    private static boolean isCurrentMenu(int menu) {
        if (menuStack[menuDepth] == menu) {
            return true;
        }
        return false;
    }

    /**
     * Error messages go to string slot 31, which the menus 30 pushed after each call display.
     */
    private static void setErrorText(int textId) {
        Ui.setStringId(31, textId);
    }

    /**
     * Sets menu 22 up for registering: every entry is unhidden, then entries 5, 6 and 7 are
     * hidden, leaving 3 and 4 visible, which actions 50 and 52 test.
     */
    private static void setupRegisterMenu() {
        Ui.setStringId(35, 165);
        for (int index = 0; index < menuFlags[22].length; index++) {
            menuFlags[22][index] &= ~0x400;
        }
        menuFlags[22][5] |= 0x400;
        menuFlags[22][6] |= 0x400;
        menuFlags[22][7] |= 0x400;
        // The last slot of menu 22 holds the value 155 rather than flags, and is overwritten
        // whole.
        menuFlags[22][menuFlags[22].length - 1] = 155;
        updateMenuLayout();
    }

    /**
     * Sets menu 22 up for login: entries 3 and 4 are hidden, and entry 5 is hidden only when a
     * user name is stored.
     */
    private static void setupLoginMenu() {
        Ui.setStringId(35, 184);
        for (int index = 0; index < menuFlags[22].length; index++) {
            menuFlags[22][index] &= ~0x400;
        }
        if (savedUserName != null && savedUserName.compareTo("") != 0) {
            menuFlags[22][5] |= 0x400;
        }
        menuFlags[22][3] |= 0x400;
        menuFlags[22][4] |= 0x400;
        // The last slot becomes 170 when an account exists and 155 otherwise.
        menuFlags[22][menuFlags[22].length - 1] = hasAccount ? 170 : 155;
        updateMenuLayout();
    }

    /**
     * Draws the soft key labels at the bottom of a 240 x 320 area; text id 43 leaves that side
     * blank.
     */
    private static void drawSoftKeys(Graphics graphics, int leftTextId, int rightTextId) {
        // Bit 2 of runFlags suppresses the soft keys entirely.
        if ((runFlags & 2) == 2) {
            return;
        }
        Ui.setFont(0, -1);
        Ui.setFontStyle(0);
        if (gameState != 4) {}
        graphics.setColor(2236928);
        if (gameState != 4) {
            // Outside state 4 a solid bar one line plus 2 pixels high is cleared behind the
            // labels; the clip stays set to that bar afterwards.
            graphics.setClip(0, 320 - Ui.lineHeight - 2, 240, Ui.lineHeight + 2);
            graphics.fillRect(0, 320 - Ui.lineHeight - 2, 240, Ui.lineHeight + 2);
        }
        // 43 means no soft key label
        if (leftTextId != 43) {
            // In state 4 on menu 18 the labels come from per-entry char arrays, indexed by
            // selectedItem - 1, so selectedItem must be at least 1 there.
            if (gameState == 4 && menuStack[menuDepth] == 18) {
                Ui.drawChars(graphics, leftSoftKeyTexts[selectedItem - 1], 1, 319, 36);
            } else {
                Ui.drawString(graphics, leftTextId, 1, 319, 36);
            }
        }
        if (rightTextId != 43) {
            if (gameState == 4 && menuStack[menuDepth] == 18) {
                Ui.drawChars(graphics, rightSoftKeyTexts[selectedItem - 1], 239, 319, 40);
                return;
            }
            Ui.drawString(graphics, rightTextId, 239, 319, 40);
        }
    }

    /**
     * Always fills 10 rows of rank, "." and score from highScores, so both arrays need at least 10
     * rows and scoreRows needs 3 columns.
     */
    private static void fillHighScoreRows() {
        rowCount = 10;
        for (int index = 0; index < rowCount; index++) {
            scoreRows[index][0] = new StringBuffer().append("").append(index + 1).toString();
            scoreRows[index][1] = ".";
            scoreRows[index][2] = new StringBuffer().append("").append(highScores[index]).toString();
        }
    }

    /**
     * Resets scrolling and, when the page exists, takes the row count from that page; otherwise
     * rowCount keeps its previous value.
     */
    private static void prepareOnlinePage() {
        scrollOffset = 0;
        if (onlineScores != null && onlinePage < onlineScores.size()) {
            // One element of each page array is left out of the count, so a page of 11 arrays
            // gives rowCount 10.
            rowCount = ((String[][]) onlineScores.elementAt(onlinePage)).length - 1;
        }
    }

    /**
     * Replaces only the first id in textIds and then lays out the whole array again at width 204.
     */
    private static void showText(int textId) {
        textIds[0] = textId;
        layoutText(textIds, 204);
    }

    /**
     * Flattens each text into its wrapped lines, one textLines row per line; ids with 3 and 2
     * lines give rows 0 to 2 and 3 to 4 and rowCount 5. textLines must have room for every line.
     */
    private static void layoutText(int[] ids, int width) {
        rowCount = 0;
        Ui.setFont(0, -1);
        Ui.setFontStyle(0);
        for (int idIndex = 0; idIndex < ids.length; idIndex++) {
            int lines = Ui.lineCount(ids[idIndex], width);
            for (int line = 0; line < lines; line++) {
                textLines[rowCount + line][0] = ids[idIndex];
                textLines[rowCount + line][1] = line;
            }
            rowCount += lines;
        }
    }

    private static void layoutText(int[] ids) {
        layoutText(ids, 204);
    }

    /**
     * Draws a framed panel from tiled edge frames of sprite 56, with corners on top and an
     * optional scrollbar down the right edge.
     */
    private static void drawPanel(Graphics graphics, int left, int right, int top, int bottom, boolean withScrollbar) {
        graphics.setClip(0, 0, 240, 320);
        int edgeWidth = sprites[56].frameWidth(5, 0);
        int startX = left;
        int endX = right;
        // Whole tiles cover the width from left; a last tile placed flush against right covers the
        // remainder, so width 100 with 16 pixel tiles draws 6 tiles and one more at right - 16.
        for (int step = 0; step < (endX - startX) / edgeWidth; step++) {
            sprites[56].draw(graphics, 5, 1, startX + step * edgeWidth, top, 0);
            sprites[56].draw(graphics, 5, 0, startX + step * edgeWidth, bottom, 0);
        }
        sprites[56].draw(graphics, 5, 1, endX - edgeWidth, top, 0);
        sprites[56].draw(graphics, 5, 0, endX - edgeWidth, bottom, 0);
        int startY = top;
        int endY = bottom;
        int sideHeight = sprites[56].frameHeight(5, 2);
        // Side edges are tiled the same way, with the right side drawn mirrored by passing 1 as
        // the last argument.
        for (int step = 0; step < (endY - startY) / sideHeight; step++) {
            sprites[56].draw(graphics, 5, 2, left, startY + step * sideHeight, 0);
            sprites[56].draw(graphics, 5, 2, right, startY + step * sideHeight, 1);
        }
        sprites[56].draw(graphics, 5, 2, left, endY - sideHeight, 0);
        sprites[56].draw(graphics, 5, 2, right, endY - sideHeight, 1);
        // Corners are drawn last so they sit over the ends of the edge tiles.
        sprites[56].draw(graphics, 3, 0, left, top, 0);
        sprites[56].draw(graphics, 4, 0, left, bottom, 0);
        sprites[56].draw(graphics, 3, 0, right, top, 1);
        sprites[56].draw(graphics, 4, 0, right, bottom, 1);
        // The scrollbar appears only when there are more rows than fit.
        if (withScrollbar && rowCount > pageLines) {
            int trackHeight = sprites[56].frameHeight(6, 0);
            int capHeight = sprites[56].frameHeight(6, 2);
            int thumbHeight = sprites[56].frameHeight(6, 3);
            int trackTop = top + capHeight;
            int trackBottom = bottom - capHeight;
            for (int step = 0; step < (trackBottom - trackTop) / trackHeight; step++) {
                sprites[56].draw(graphics, 6, 0, right, trackTop + step * trackHeight, 0);
            }
            sprites[56].draw(graphics, 6, 0, right, trackBottom - trackHeight, 0);
            sprites[56].draw(graphics, 6, 1, right, trackTop - capHeight, 0);
            sprites[56].draw(graphics, 6, 2, right, trackBottom, 0);
            if (rowCount > pageLines) {
                // thumb position in 22.10 fixed point
                int thumbY = trackTop + (scrollOffset * ((trackBottom - trackTop - thumbHeight << 10) / (rowCount - pageLines)) >> 10);
                // The truncated step can leave the thumb short of the end, so the last scroll
                // position snaps it to the bottom.
                if (scrollOffset == rowCount - pageLines) {
                    thumbY = trackBottom - thumbHeight;
                }
                sprites[56].draw(graphics, 6, 3, right, thumbY, 0);
            }
        }
    }
}
