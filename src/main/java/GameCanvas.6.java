/*
 * Draws the menu, choice, countdown and startup screens of a 240x320 canvas game, and maps menu
 * selections to commands, all through static fields shared by every helper. The menu is a stack:
 * pageStack[pageDepth] is the type of the menu on top, and most helpers use it together with
 * menuTarget to pick a layout. runCommand reads the entry chosen one level down and records it in
 * pageTitleId, which drawStatsScreen then uses as its title text id. Language changes go through
 * Font in a set order: clear the texts, set the language, then load text banks, before cached
 * texts such as battleIcons are read again.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every helper below is static and talks to the others only through the static fields, so fields
 * such as pageStack, pageDepth, indexStack, pageEntries and sprites must be filled before any
 * draw or command method runs.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static long keysPressedBuffer;
    public static int soundVolume;
    public static long keysDoubled;
    public static long keysReleased;
    public static GameCanvas instance;
    private static long dropTimer;
    public static Random random;
    public static String playerName;
    public static String password;
    public static String email;
    public static String savedName;
    public static String savedPassword;
    public static String savedEmail;
    public static boolean autoLogin;
    public static Hashtable savedValues;
    public static int errorCode;
    private static int itemStep;
    public static boolean vendorBuild;
    public static long timerTicks;
    public static long frameCount;
    /**
     * selectLanguage tests for values 0 and 4, and updateStartup sets 4 once the startup input is
     * seen.
     */
    public static int gameState;
    public static Sprite[] sprites;
    public static Actor cursorLeft;
    public static Actor cursorRight;
    public static int viewY;
    public static int barY;
    /**
     * Language slot chosen last; loadLanguageLabels restores the active language from it.
     */
    public static int languageIndex;
    public static String loadingText;
    public static boolean onlineEnabled;
    /**
     * Pixel height of each of the 17 option rows in drawStatsScreen, indexed by row, so it needs at
     * least 17 entries.
     */
    public static int[] awardRowHeights;
    /**
     * In drawStatsScreen this is the scroll position: option rows whose index is below it are
     * skipped, and it also places the scroll thumb.
     */
    public static int awardTopRow;
    /**
     * Largest scroll position of the option list; drawStatsScreen shows the scroll bar only while
     * it is above zero.
     */
    public static int awardScrollMax;
    public static boolean reached20k;
    public static boolean reached40k;
    public static boolean reached80k;
    public static boolean awardLevel2;
    public static boolean awardLevel5;
    public static boolean awardBoss23;
    public static boolean awardLevel11;
    public static boolean awardBoss34;
    public static boolean awardBoss41;
    public static boolean awardFinalBoss;
    public static boolean awardType4Kills;
    public static boolean awardNormalWin;
    public static boolean awardHardWin;
    public static boolean awardNoGameOver;
    public static boolean allSolved;
    public static boolean awardKind3Kills;
    public static int bossPhase;
    public static boolean awardKind1Kills;
    public static int cursorX;
    public static int playSeconds;
    public static int focusIndex;
    public static int draws;
    public static int accessoryCount;
    public static int[] currentEntries;
    /**
     * Menu type for each stack level, indexed like indexStack; entry 0 is the root menu and is
     * checked separately for types 0, 9 and 15.
     */
    public static int[] pageStack;
    /**
     * Selected entry index for each stack level; runCommand reads the entry at pageDepth - 1.
     */
    public static int[] indexStack;
    /**
     * One row per list item: [0] is a text id and [1] is passed on to Font.drawTextBox.
     */
    public static int[][] textLines;
    /**
     * Three strings per row, used instead of textLines when the menu type is 19 and menuTarget is
     * 1.
     */
    public static String[][] labelGrid;
    public static int itemTotal;
    public static int scrollIndex;
    public static int maxRows;
    public static int pageTitleId;
    public static int activeIndex;
    public static int pageDepth;
    public static long gameTime;
    public static boolean musicOption;
    public static int menuTarget;
    public static int pageIndex;
    public static short[][] frameTableA;
    public static short[][] frameTableB;
    public static short[][] frameTableC;
    public static short[] battleFrames;
    public static short[] battleIcons;
    /**
     * Rows indexed by menu type that hold text ids or command numbers. actionCodes runs in
     * parallel with it, and buildMenuCommands resizes both row 18 arrays together.
     */
    public static int[][] pageEntries;
    public static byte[][] actionCodes;
    /**
     * Each element is a String[][] whose [0][0] is parsed as a title text id in drawStatsScreen;
     * pageIndex selects the element.
     */
    public static Vector entryList;
    public static int heroLives;
    public static int heroScore;

    /**
     * Clears a black window and draws up to visibleRows rows, starting at scrollIndex and stopping
     * at itemTotal. The window begins 6 pixels above and left of the text and is mirrored on the
     * right. Its bottom stops above one text line, 2 pixels and the sprite 56 footer frame.
     */
    private static void drawScrollList(Graphics g, int xOff, int yOff, int width, int visibleRows) {
        if (itemTotal <= 0) {
            return;
        }
        // Starting at -1 makes the first row's text id differ from the previous one, so the first
        // visible row is drawn unless its id is -1.
        int prevTextId = -1;
        Font.select(0, -1);
        Font.setPalette(0);
        int boxLeft = xOff - 6;
        int boxTop = yOff - 6;
        // Mirrors the left edge: xOff 12 gives boxLeft 6 and xEnd 234.
        int xEnd = 240 - boxLeft;
        int yEnd = 320 - Font.lineHeight - 2 - sprites[56].getFrameHeight(5, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(boxLeft, boxTop, xEnd - boxLeft, yEnd - boxTop);
        for (int index = scrollIndex; index < scrollIndex + visibleRows && index < itemTotal; index++) {
            if (pageStack[pageDepth] == 19 && menuTarget == 1) {
                int xPos = xOff + 18;
                int yPos = yOff + (index - scrollIndex) * Font.lineHeight;
                // The anchors 8 and 4 equal Graphics.RIGHT and Graphics.LEFT; the first two
                // columns share xPos, and the third sits 12 pixels further right.
                Font.drawString(g, Font.encode(labelGrid[index][0]), xPos, yPos, 8);
                Font.drawString(g, Font.encode(labelGrid[index][1]), xPos, yPos, 4);
                Font.drawString(g, Font.encode(labelGrid[index][2]), xPos + 12, yPos, 4);
            } else {
                // Consecutive rows with the same text id are drawn once as one block
                if (textLines[index][0] != prevTextId) {
                    prevTextId = textLines[index][0];
                    // The box height is the number of rows left in the window, for example
                    // scrollIndex 2, visibleRows 5 and index 3 give 4 lines, so a long text block
                    // can span the rows below it.
                    Font.drawTextBox(g, textLines[index][0], xOff, yOff, width, (scrollIndex + visibleRows - index) * Font.lineHeight, textLines[index][1], 0);
                }
                // yOff moves down for every row, including merged ones, so each later text id
                // starts on its own row.
                yOff += Font.lineHeight;
            }
        }
        g.setClip(0, 0, 240, 320);
        // The outer frame is drawn only when the root menu type is 0 or 15.
        if (pageStack[0] == 0 || pageStack[0] == 15) {
            drawFrame(g, boxLeft, xEnd, boxTop, yEnd, true);
        }
    }

    /**
     * Starts the scroll list at x 12 with width 204 and maxRows rows. It sits 24 pixels below
     * barY, or 48 below viewY for menu type 19.
     */
    private static void drawPageText(Graphics g) {
        int yPos = 0;
        int yOffset = barY + 24;
        if (pageStack[pageDepth] == 19) {
            yOffset = viewY + 48;
        }
        drawScrollList(g, 12, yOffset, 204, maxRows);
    }

    /**
     * Runs only for menu type 1 and draws up to two centred options: the panel text and, when
     * there is more than one language slot and the root type is not 15, text 153. The highlighted
     * option, given by activeIndex 1 or 2, gets a tiled background with end caps and two animated
     * cursor sprites.
     */
    private static void drawChoiceBar(Graphics g) {
        short[] label = null;
        int rowHeight = 0;
        int drawWidth = 0;
        int drawHeight = 0;
        int margin = 0;
        int padding = 0;

        if (pageStack[pageDepth] != 1) {
            return;
        }

        // With padding 0, a row of length 5 gives 2 rows, and 2 >> 1 moves the start up by one
        // rowHeight from the middle of the area below barY.
        int maxRowsForChoice = pageEntries[1].length - 3;
        int startY = (320 + barY) >> 1;
        int tileWidth = sprites[56].getFrameWidth(0, 0);
        rowHeight = sprites[56].getFrameHeight(0, 0);
        startY -= (maxRowsForChoice >> 1) * (padding + rowHeight);

        for (int i = 1; i <= 2; i++) {
            if (i == 1) {
                label = getSoundLabel();
            } else if (i == 2) {
                if (Font.languageSlots.length <= 1 || pageStack[0] == 15) {
                    continue;
                }
                label = Font.getText(153);
            }

            g.setClip(0, 0, 240, 320);
            // padding and margin stay 0, so the box is exactly the text width and one sprite row
            // high.
            drawWidth = padding + Font.textWidth(label);
            drawHeight = rowHeight + margin;
            // Palette 0 marks the selected option and palette 1 the others; both branches below
            // apply the same call.
            int fontColor = (activeIndex == i) ? 0 : 1;
            if (activeIndex == i) {
                Font.select(0, -1);
                Font.setPalette(fontColor);
            } else {
                Font.select(0, -1);
                Font.setPalette(fontColor);
            }

            int repeatCount;
            if (activeIndex == i) {
                // Draw the <[ ]> around the selected option
                if ((repeatCount = drawWidth / tileWidth) == 0) {
                    repeatCount++;
                }

                int repeatWidth = tileWidth * repeatCount;
                for (int tile = 0; tile < repeatCount; tile++) {
                    // Shift binds looser than minus, so 240 - repeatWidth >> 1 is (240 -
                    // repeatWidth) / 2, the left edge of the centred strip.
                    sprites[56].paint(g, 0, 0, (240 - repeatWidth >> 1) + tileWidth * tile, startY, 0);
                }

                sprites[56].paint(g, 1, 0, (240 - repeatWidth >> 1), startY, 0);
                sprites[56].paint(g, 2, 0, (240 + repeatWidth >> 1), startY, 0);
            }

            int xpos = (240 - drawWidth >> 1);
            int ypos = startY - rowHeight / 2 + margin;
            Font.drawStringBox(g, label, xpos, ypos, drawWidth, drawHeight, 0, 3);

            // The cursor actors advance only while their option is highlighted, so they animate
            // only on the selected row.
            if (activeIndex == i) {
                g.setClip(0, 0, 240, 320);
                cursorLeft.update();
                cursorRight.update();
                // This compares array references, so it depends on Font.getText(153) returning the
                // same array each call; when it does, the language option gets no side arrows.
                if (label != Font.getText(153)) {
                    sprites[56].paint(g, cursorLeft.anim, cursorLeft.frame, xpos - 12, ypos + drawHeight / 2 - drawHeight % 2, 0);
                    sprites[56].paint(g, cursorRight.anim, cursorRight.frame, xpos + drawWidth + 12, ypos + drawHeight / 2 - drawHeight % 2, 0);
                }
            }
            // The next option is drawn one row lower; with padding 0 the step is exactly
            // rowHeight.
            startY += rowHeight + padding;
        }
    }

    /**
     * Looks up the command chosen one level below the top, pageEntries[type of level pageDepth -
     * 1][its selected index], so pageDepth must be at least 1. Each known command is stored in
     * pageTitleId, where drawStatsScreen uses it as the title, and then opens a prompt or builds a
     * list. An unknown command changes nothing.
     */
    private static void runCommand() {
        int command = pageEntries[pageStack[pageDepth - 1]][indexStack[pageDepth - 1]];
        switch (command) {
            case 4:
                pageTitleId = 4;
                loadPageItems();
                break;
            case 51:
                pageTitleId = 51;
                // When onlineEnabled is set, command 51 shows a three-entry list instead of the
                // single prompt 69; command 57 follows the same pattern with 260.
                if (onlineEnabled) {
					buildItemListDefault(new int[] { 69, 101, 261 });
                } else {
					showOptionPrompt(69);
                }
				break;
            case 52:
				pageTitleId = 52;
				showOptionPrompt(70);
				break;
			case 53:
				pageTitleId = 53;
				showOptionPrompt(71);
				break;
			case 54:
				pageTitleId = 54;
				buildItemListDefault(new int[] { 81, 101, 82, 101, 83, 101, 84 });
				break;
			case 55:
				pageTitleId = 55;
				showOptionPrompt(104);
				break;
			case 56:
				pageTitleId = 56;
				// vendorBuild picks which of two prompt texts is shown; it is not changed here.
				if (vendorBuild) {
					showOptionPrompt(76);
				} else {
					showOptionPrompt(75);
				}
				break;
			case 57:
				pageTitleId = 57;
                if (onlineEnabled) {
					buildItemListDefault(new int[] { 78, 101, 260 });
                } else if (vendorBuild) {
					showOptionPrompt(77);
                } else {
					showOptionPrompt(78);
				}
				break;
			case 119:
				pageTitleId = 119;
				buildMenuEntries();
				break;

			default:
				break;
		}
    }

    /**
     * Runs only when the root menu type is 9. At level 0 it shows text 66 at the screen centre;
     * deeper levels show a number one text line below y 60.
     */
    private static void drawGameOver(Graphics g) {
        if (pageStack[0] != 9) {
            return;
        }
        if (pageDepth == 0) {
            Font.select(0, -1);
            Font.setPalette(1);
            Font.drawText(g, 66, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Seconds left, counting down in steps of two seconds
            int secondsLeft = (int) (9L - gameTime / 2000L);
            Font.select(0, -1);
            Font.setPalette(0);
            int nextY = 60 + Font.lineHeight + 3;
            Font.select(0, -1);
            Font.setPalette(0);
            Font.drawNumber(g, secondsLeft, 120, nextY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * While sprite 59 still has plays counted and timerTicks is positive, only the overlay is
     * drawn, at strength 255 or 240 once timerTicks is under 30. Otherwise the overlay gets 0
     * and text 44 blinks above the sprite's frame.
     */
    private static void drawFlashMessage(Graphics g) {
		int alphaValue = 255;
        if (sprites[59].animator.playCount > 0 && timerTicks > 0L) {
        	if (timerTicks < 30L) {
        		alphaValue = 240;
        	}
        	drawMenuBackground(g, alphaValue, true);
        } else {
        	drawMenuBackground(g, 0, true);
            // Blink the prompt: visible for half of every ten frames
            if (frameCount % 10L < 5L) {
            	Font.select(0, -1);
                Font.setPalette(1);
                int lineCount = Font.countLines(44, 240);
                int h = lineCount * Font.lineHeight;
                // Places the text block just above sprite 59 with a 12-pixel gap: frame height 40,
                // lineHeight 12 and 2 lines give 320 - 40 - 12 - 24 = 244.
                int y = 320 - sprites[59].getFrameHeight(0, 0) - 12 - Font.lineHeight * lineCount;
                g.setClip(0, 0, 240, 320);
                Font.drawTextBox(g, 44, 0, y, 240, h, 0, 17);
            }
        }
    }

    /**
     * Called once per tick. A positive timerTicks is counted down first, and input is checked
     * only on a later tick once it is 0. When the isKeyPressed test passes, the stored name and
     * input fields are copied into the text slots, autoLogin may run action 52, sprite 55 starts
     * and gameState becomes 4.
     */
    private static void updateStartup() {
        if (timerTicks > 0L) {
            if (--timerTicks == 0L) {
                return;
            }
        } else if (isKeyPressed(524320L, 524320L)) {
            computeVisibleLimits();
            // compareTo("") != 0 holds for any non-empty string, so a stored savedName replaces
            // playerName and is shown uppercased in text slot 29.
            if (savedName != null && savedName.compareTo("") != 0) {
                playerName = savedName;
                Font.setText(29, savedName.toUpperCase());
				actionCodes[22][1] = 0;
            }
            if (savedPassword != null && savedPassword.compareTo("") != 0) {
                password = savedPassword;
                Font.copyText(30, 176);
            }
            // autoLogin needs a non-empty savedName and also copies savedPassword and savedEmail
            // before running action 52.
            if (autoLogin && savedName != null && savedName.length() > 0) {
                playerName = savedName;
                password = savedPassword;
                email = savedEmail;
                runAction((byte) 52);
            }
            sprites[55].animator.play(0);
            gameState = 4;
        }
    }

    /**
     * Builds the option-1 label from texts 80 and 3 plus 65, or plus 46 while musicOption is set.
     */
    private static short[] getSoundLabel() {
        short[] choiceImage = Font.buildText(80, 3, 65);
        if (musicOption) {
            choiceImage = Font.buildText(80, 3, 46);
        }
        return choiceImage;
    }

    /**
     * Height of frame 0 of animation 1 on sprite 59, minus a 12-pixel margin.
     */
    private static int getFooterY() {
        return sprites[59].getFrameHeight(1, 0) - 12;
    }

    /**
     * Rebuilds row 18 of pageEntries and actionCodes as two arrays of equal length, one title, one
     * entry per language slot and two closing entries. With 2 slots both have length 5: index 0 is
     * title 153, 1 and 2 are text 43 with action 31 when add is true or 30 otherwise, 3 is text
     * 155 with action 14, and 4 is 155 with 18 or 43 with 0.
     */
    private static void buildMenuCommands(boolean add) {
        int slotCount = Font.languageSlots.length;
        pageEntries[18] = new int[1 + slotCount + 2];
        actionCodes[18] = new byte[1 + slotCount + 2];
        pageEntries[18][0] = 153;
        actionCodes[18][0] = 0;

        for (int i = 0; i < slotCount; i++) {
            pageEntries[18][1 + i] = 43;
            if (add) {
                actionCodes[18][1 + i] = 31;
            } else {
                actionCodes[18][1 + i] = 30;
            }
        }
        actionCodes[18][1 + slotCount] = 14;
        pageEntries[18][1 + slotCount] = 155;

        if (add) {
            actionCodes[18][2 + slotCount] = 18;
            pageEntries[18][2 + slotCount] = 155;
        } else {
            actionCodes[18][2 + slotCount] = 0;
            pageEntries[18][2 + slotCount] = 43;
        }
    }

    /**
     * Switches Font to the language file of languageSlots[index] and remembers index in
     * languageIndex. In gameState 0 only bank 3 is loaded. Otherwise, if that language is already
     * current, banks 1 and 2 are reloaded and the method returns early without recaching
     * battleIcons and battleFrames. A real switch clears and reloads the banks, and in state 4
     * also loads banks 0, 6 and 4 and restarts the level.
     */
    private static void selectLanguage(int index) {
        if (gameState == 0) {
            languageIndex = index;
            Font.clearTexts();
            Font.setLanguage(Font.languageFiles[Font.languageSlots[index]]);
            Font.loadTexts(3);
        } else {
            languageIndex = index;
            // == compares references of whatever languageFiles holds, so only the identical entry
            // counts as already loaded.
            if (Font.currentLanguage == Font.languageFiles[Font.languageSlots[index]]) {
                Font.loadTexts(1);
                Font.loadTexts(2);
                if (gameState == 4) {
                    startLevel(heroScore, 5, heroLives);
                }
				return;
            } else {
                Font.clearTexts();
				Font.setLanguage(Font.languageFiles[Font.languageSlots[index]]);
				Font.loadTexts(3);
				Font.loadTexts(1);
				Font.loadTexts(2);
				Font.loadTexts(5);
				if (gameState == 4) {
					Font.loadTexts(0);
					Font.loadTexts(6);
					Font.copyText(35, 184);
					// loadingText is read from text 190 before bank 4 is loaded and startLevel
					// runs.
					loadingText = Font.getString(190);
					Font.loadTexts(4);
					startLevel(heroScore, 5, heroLives);
				}
            }
        }
        // Cached after the reload so later battle drawing uses the texts of the new language.
        battleIcons = Font.getText(110);
        battleFrames = Font.getText(111);
    }

    /**
     * For every language slot, loads bank 5 of that language and keeps its texts 154, 155 and 153
     * in frameTableA, B and C by slot index, so labels of all languages can be shown together. At
     * the end only the language is set back to slot languageIndex; the texts left loaded are those
     * from the last slot's bank 5.
     */
    private static void loadLanguageLabels() {
        frameTableA = new short[Font.languageSlots.length][];
        frameTableB = new short[Font.languageSlots.length][];
        frameTableC = new short[Font.languageSlots.length][];

        for (int i = 0; i < Font.languageSlots.length; i++) {
            Font.clearTexts();
			Font.setLanguage(Font.languageFiles[Font.languageSlots[i]]);
			Font.loadTexts(5);
            frameTableA[i] = Font.getText(154);
            frameTableB[i] = Font.getText(155);
            frameTableC[i] = Font.getText(153);
        }
		Font.setLanguage(Font.languageFiles[Font.languageSlots[languageIndex]]);
	}

    /**
     * Clears the screen and draws a title box 216 pixels wide at (12, 12), optional arrows beside
     * it, and then one of three bodies. Type 5 uses drawDetailList, menuTarget 1 uses
     * drawEntryList, and otherwise the option rows are drawn with a frame and a scroll bar. The
     * header from the last two currentEntries entries is drawn on top, so currentEntries needs at
     * least 2 entries.
     */
    private static void drawStatsScreen(Graphics g) {
        int headID = pageTitleId;
        if (pageStack[pageDepth] != 5) {
            headID = 0;
            if (menuTarget == 1) {
                headID = 119;
            }
        } else if (entryList != null && pageIndex < entryList.size()) {
            try {
                headID = Integer.parseInt(((String[][]) entryList.elementAt(pageIndex))[0][0]);
            } catch (Exception ex) {
                headID = 177;
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        Font.select(0, -1);
        Font.setPalette(0);
        int top = 0;
        int lineHeight = Font.lineHeight;
        // Text slot 38 is set to a one-element array each time before the title is drawn.
        Font.setTextData(38, new short[] { -2 });
        Font.drawTextBox(g, headID, 12, 12, 216, lineHeight << 1, 0, 17);
        // The list area starts below the title line: 12 top margin, one line, then 12 more.
        int headBottom = 24 + lineHeight;

        int headWidth = Font.textWidth(Font.getText(headID));
        int headLeft = (240 - headWidth) / 2;
        int headRight = (240 + headWidth) / 2;
        int offsetX = 0;

        int headTop;
        int headShift;
        // A one-line title puts the arrows half a line down and a wrapped title one full line
        // down; with lineHeight 13 a one-line title gives 12 + 6 - 1 = 17.
        if (Font.countLines(headID, 216) == 1) {
            headTop = 12;
            headShift = lineHeight / 2;
        } else {
            headTop = 12;
            headShift = lineHeight;
        }
        int arrowY = headTop + headShift - lineHeight % 2;

        // Keep the arrows beside the title on screen
        int arrowWidth = sprites[56].getFrameWidth(9, cursorLeft.frame);
        // Clamps the arrows so a title almost 240 pixels wide still keeps both arrows fully on
        // screen.
        if (headLeft - arrowWidth < 0) {
            headLeft = arrowWidth;
        }
        if (headRight + arrowWidth > 240) {
            headRight = 240 - arrowWidth;
        }

        // && binds tighter than ||, so the arrows show for type 19, or for type 5 when entryList
        // holds more than one entry.
        if (pageStack[pageDepth] == 19 || pageStack[pageDepth] == 5 && entryList != null && entryList.size() > 1) {
            sprites[56].paint(g, cursorLeft.anim, cursorLeft.frame, headLeft, arrowY, 0);
            sprites[56].paint(g, cursorRight.anim, cursorRight.frame, headRight, arrowY, 0);
        }

        if (pageStack[pageDepth] == 5) {
            drawDetailList(g, headBottom);
        } else if (menuTarget == 1) {
            drawEntryList(g, headBottom);
        } else {
            int listTop = headBottom;

            Font.select(0, -1);
            Font.setPalette(0);

            int extraSpace = 0;

            // Space left for option rows; rows from the scroll position on are drawn while they fit
            int remaining = 320 - listTop - Font.lineHeight - 2 - (sprites[56].getFrameHeight(5, 0) << 1);
            if (menuTarget != 0) {
                remaining -= Font.lineHeight;
            }

            // Row k, for k from 0 to 16, uses text id 5 + 2k and its own flag, and is drawn only
            // when k >= awardTopRow and awardRowHeights[k] still fits. Once a row fails to fit,
            // remaining becomes 0, so later rows with a positive height are skipped too. With
            // awardTopRow 2, rows 0 and 1 are skipped and row 2 is drawn first.
            if (0 >= awardTopRow && remaining - awardRowHeights[0] >= 0) {
                headBottom = paintAward(g, 5, reached20k, headBottom);
                remaining -= awardRowHeights[0];
            } else if (0 >= awardTopRow && remaining - awardRowHeights[0] < 0) {
                remaining = 0;
            }
            if (1 >= awardTopRow && remaining - awardRowHeights[1] >= 0) {
                headBottom = paintAward(g, 7, reached40k, headBottom);
                remaining -= awardRowHeights[1];
            } else if (1 >= awardTopRow && remaining - awardRowHeights[1] < 0) {
                remaining = 0;
            }
            if (2 >= awardTopRow && remaining - awardRowHeights[2] >= 0) {
                headBottom = paintAward(g, 9, reached80k, headBottom);
                remaining -= awardRowHeights[2];
            } else if (2 >= awardTopRow && remaining - awardRowHeights[2] < 0) {
                remaining = 0;
            }
            if (3 >= awardTopRow && remaining - awardRowHeights[3] >= 0) {
                headBottom = paintAward(g, 11, awardLevel2, headBottom);
                remaining -= awardRowHeights[3];
            } else if (3 >= awardTopRow && remaining - awardRowHeights[3] < 0) {
                remaining = 0;
            }
            if (4 >= awardTopRow && remaining - awardRowHeights[4] >= 0) {
                headBottom = paintAward(g, 13, awardLevel5, headBottom);
                remaining -= awardRowHeights[4];
            } else if (4 >= awardTopRow && remaining - awardRowHeights[4] < 0) {
                remaining = 0;
            }
            if (5 >= awardTopRow && remaining - awardRowHeights[5] >= 0) {
                headBottom = paintAward(g, 15, awardBoss23, headBottom);
                remaining -= awardRowHeights[5];
            } else if (5 >= awardTopRow && remaining - awardRowHeights[5] < 0) {
                remaining = 0;
            }
            if (6 >= awardTopRow && remaining - awardRowHeights[6] >= 0) {
                headBottom = paintAward(g, 17, awardLevel11, headBottom);
                remaining -= awardRowHeights[6];
            } else if (6 >= awardTopRow && remaining - awardRowHeights[6] < 0) {
                remaining = 0;
            }
            if (7 >= awardTopRow && remaining - awardRowHeights[7] >= 0) {
                headBottom = paintAward(g, 19, awardBoss34, headBottom);
                remaining -= awardRowHeights[7];
            } else if (7 >= awardTopRow && remaining - awardRowHeights[7] < 0) {
                remaining = 0;
            }
            if (8 >= awardTopRow && remaining - awardRowHeights[8] >= 0) {
                headBottom = paintAward(g, 21, awardBoss41, headBottom);
                remaining -= awardRowHeights[8];
            } else if (8 >= awardTopRow && remaining - awardRowHeights[8] < 0) {
                remaining = 0;
            }
            if (9 >= awardTopRow && remaining - awardRowHeights[9] >= 0) {
                headBottom = paintAward(g, 23, awardFinalBoss, headBottom);
                remaining -= awardRowHeights[9];
            } else if (9 >= awardTopRow && remaining - awardRowHeights[9] < 0) {
                remaining = 0;
            }
            if (10 >= awardTopRow && remaining - awardRowHeights[10] >= 0) {
                headBottom = paintAward(g, 25, awardType4Kills, headBottom);
                remaining -= awardRowHeights[10];
            } else if (10 >= awardTopRow && remaining - awardRowHeights[10] < 0) {
                remaining = 0;
            }
            if (11 >= awardTopRow && remaining - awardRowHeights[11] >= 0) {
                headBottom = paintAward(g, 27, awardNormalWin, headBottom);
                remaining -= awardRowHeights[11];
            } else if (11 >= awardTopRow && remaining - awardRowHeights[11] < 0) {
                remaining = 0;
            }
            if (12 >= awardTopRow && remaining - awardRowHeights[12] >= 0) {
                headBottom = paintAward(g, 29, awardHardWin, headBottom);
                remaining -= awardRowHeights[12];
            } else if (12 >= awardTopRow && remaining - awardRowHeights[12] < 0) {
                remaining = 0;
            }
            if (13 >= awardTopRow && remaining - awardRowHeights[13] >= 0) {
                headBottom = paintAward(g, 31, awardNoGameOver, headBottom);
                remaining -= awardRowHeights[13];
            } else if (13 >= awardTopRow && remaining - awardRowHeights[13] < 0) {
                remaining = 0;
            }
            if (14 >= awardTopRow && remaining - awardRowHeights[14] >= 0) {
                headBottom = paintAward(g, 33, allSolved, headBottom);
                remaining -= awardRowHeights[14];
            } else if (14 >= awardTopRow && remaining - awardRowHeights[14] < 0) {
                remaining = 0;
            }
            if (15 >= awardTopRow && remaining - awardRowHeights[15] >= 0) {
                headBottom = paintAward(g, 35, awardKind3Kills, headBottom);
                remaining -= awardRowHeights[15];
            } else if (15 >= awardTopRow && remaining - awardRowHeights[15] < 0) {
                remaining = 0;
            }
            // The last row does not reduce remaining or move headBottom, since nothing is drawn
            // after it.
            if (16 >= awardTopRow && remaining - awardRowHeights[16] >= 0) {
                paintAward(g, 37, awardKind1Kills, headBottom);
            }

            int menuBottom = 320 - Font.lineHeight - 2 - sprites[56].getFrameHeight(5, 0);

            // The frame starts one pixel right of sprite 56 animation 5's frame 2 and ends at x
            // 234, where the scroll bar is drawn.
            drawFrame(g, sprites[56].getFrameWidth(5, 2) + 1, 234, listTop, menuBottom, false);

            // Scroll bar: repeated track segments, two end caps and the thumb
            if (awardScrollMax > 0) {
                int trackHeight = sprites[56].getFrameHeight(6, 0);
                int capHeight = sprites[56].getFrameHeight(6, 2);
                int thumbHeight = sprites[56].getFrameHeight(6, 3);

                int scrollTop = listTop + capHeight;
                int scrollBottom = menuBottom - capHeight;

                // Tiles whole track segments between the caps, then draws one more flush against
                // the bottom to cover any remainder.
                for (int segment = 0; segment < (scrollBottom - scrollTop) / trackHeight; segment++) {
                    sprites[56].paint(g, 6, 0, 234, scrollTop + segment * trackHeight, 0);
                }

                sprites[56].paint(g, 6, 0, 234, scrollBottom - trackHeight, 0);

                sprites[56].paint(g, 6, 1, 234, scrollTop - capHeight, 0);

                sprites[56].paint(g, 6, 2, 234, scrollBottom, 0);

                // Uses 10-bit fixed point so the thumb moves in fractions of a pixel. The
                // subtraction happens before << 10 because shift binds looser: a 168-pixel span
                // with awardScrollMax 4 gives 43008 per step, and awardTopRow 2 gives 86016 >> 10 =
                // 84 pixels below scrollTop.
                int thumbY = scrollTop + (awardTopRow * ((scrollBottom - scrollTop - thumbHeight << 10) / awardScrollMax) >> 10);

                // At the last scroll position the thumb is pinned to the track bottom, so rounding
                // can never leave a gap under it.
                if (awardTopRow == awardScrollMax) {
                    thumbY = scrollBottom - thumbHeight;
                }

                sprites[56].paint(g, 6, 3, 234, thumbY, 0);
            }
        }

        drawHeader(g, currentEntries[(currentEntries.length - 2)], currentEntries[(currentEntries.length - 1)]);
    }

}
