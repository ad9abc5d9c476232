/*
 * Runs a level screen on a Canvas. It loads a level's tile map and tile images from resources,
 * lays out a centred map viewport between a top and a bottom HUD panel, allocates off-screen
 * buffers, advances a level-specific spawn script and draws the scene, a message bubble and the
 * HUD. All state lives in static fields shared by the methods. loadLevel reads the map size and
 * calls setupViewport, whose sizes createBuffers then uses; loadTileImages needs the tile map that
 * loadLevel stores in musicData, so it must run after it. renderScene draws nothing until
 * introDone is set and currentLevel4 exists, and releaseResources clears introDone before dropping
 * the map, buffers and images.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas
    implements Runnable, PlayerListener {

    public static final int[] sectionBounds = {
        0, 44
    };

    public static String statusText;
    public static int[] frameOffsets;
    public static int currentResourceIndex;
    public static int[] entrySizes;
    public static int exitStatus;
    private static char[] charBuffer;
    public static byte baseSpacing;
    public static int fontHeight;
    public static int frameCount;
    public static short[][] animationTable;
    private static short[][] compositeParts;
    public static int[] activeIndices;
    private static javax.microedition.media.Player[] players;
    public static int activeRound;
    public static int scrollX;
    public static int counterN;
    public static long elapsedTime;
    public static int buttonCount;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static Hashtable cache;
    public static int gameState;
    public static SpriteData[] sprites;
    public static Player2 currentLevel4;
    // Viewport: the map draw area, set by setupViewport()
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int cursorRow;
    public static int bottomPanelHeight;
    public static int enemyCount;
    public static int bossHp;
    public static int[] eventQueue;
    public static int blinkTimer;
    public static int[] charWidths;
    public static int[] levelFlags2;
    public static byte[][] animTable2;
    public static int currentLevel3;
    public static int levelFlags;
    public static int cameraY2;
    public static int cameraStartY;
    public static int cacheState;
    public static int cacheCounter;
    public static int actorCount2;
    public static Actor[] actorList;
    public static int objectCount;
    public static int enemyCount2;
    public static Actor[] enemies;
    public static long fuseTicks;
    public static int menuPage;
    public static int bonusLevel;
    public static int bombCount;
    public static int bonusStep;
    public static int[][] bonusFrame;
    public static int fadeTimer;
    /**
     * Bit mask of HUD parts that drawHud2 must redraw: 1 the score, 2 the top-right icon row, 4
     * the bottom-left icons, 8 the bottom-right item and mount; 255 redraws both panels whole.
     * drawHud2 resets it to 0.
     */
    public static int alpha;
    public static boolean inputLocked;
    public static boolean clearScreenPending;
    public static Image edgeImage;
    public static Graphics bufferGraphics;
    public static boolean isTitleShown;
    public static int decodedSize;
    public static int bonusScore2;
    public static byte[] musicData;
    public static byte[] sfxData;
    public static short mapCols;                       // map width in tiles
    public static short mapHeightTiles;                       // map height in tiles
    public static boolean introDone;
    public static Image backImage;
    public static Graphics frontGraphics;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image altBuffer;
    public static Graphics altGraphics;
    public static Image[] tileImages;               // tile images indexed by tile id
    public static int bgOffset;
    public static int bgSpeed;
    /**
     * bgHeight and bgWidth are stored shifted left by 10, the same fixed-point scale used for
     * world positions.
     */
    public static int bgHeight;
    public static int bgWidth;
    public static int fxCounter;
    public static int fxDelay;
    /**
     * fxCounter and fxSpeed are the tile columns and rows the buffer covers; fxDelay and fxAlpha
     * are the same sizes in pixels (count × 16), and fxAlpha is the back buffer height.
     */
    public static int fxSpeed;
    public static int fxAlpha;


    /**
     * Runs only when currentLevel3 is 2. In the first phase, fuseTicks counts to 30 between spawn
     * checks and menuPage counts the spawns made. Once 22 spawns are done, the method watches the
     * first type-11 actor instead.
     */
    private static void updateStage() {
        if (currentLevel3 == 2) {
            if (menuPage < 22) {
                if (fuseTicks >= 30L) {
                    fuseTicks = 0L;
                    Actor object = null;
                    int count = 0;
                    // Counts live type-6 objects; a new one is spawned only while fewer than 5
                    // exist, but the 30-tick wait restarts either way.
                    for (int i = 0; i < objectCount; i++) {
                        if ((object = getItem(i)) != null && object.type == 6) {
                            count++;
                        }
                    }
                    if (count < 5) {
                        menuPage++;
                        // count2 is 0..3; the mask keeps the random value non-negative before the
                        // modulo. Values 2 or 3 (half the cases) take the level's variant minus
                        // one as the type, and 0 or 1 take type 5.
                        int count2 = 0 + (random.nextInt() & 0x7FFFFFFF) % 4;
                        int objectType;
                        if (count2 > 1) {
                            objectType = currentLevel4.variant - 1;
                        } else {
                            objectType = 5;
                        }
                        // Counts type-113 enemies until the picked one; keeps the count if none is found
                        int object2 = 0;
                        // count2 doubles as a pick: with count2 = 1 the loop stops at the second
                        // type-113 enemy and replaces the running count with that enemy's index k.
                        for (int k = 0; k < enemyCount2; k++) {
                            if (((Actor) enemies[k]).type == 113) {
                                object2++;
                                if (object2 > count2) {
                                    object2 = k;
                                    break;
                                }
                            }
                        }
                        short sprite;
                        // The spawn sits below the chosen enemy, offset by the dy of the last cell
                        // in sprite 6's group 0. The offset is shifted by 10 to match the
                        // fixed-point worldY.
                        int spawnY =
                            enemies[object2].worldY
                            + (sprites[6].getElementDy(sprite = sprites[6].cellSprite[sprites[6].groupStart[0] + sprites[6].groupSize[0] - 1])
                            << 10);
                        Player obj = new Player(6, sprites[6], 1,
                            enemies[object2].worldX, spawnY, objectType, 0,
                            new int[]{0, 0, 0,
                                0 + ((random.nextInt() & 0x7FFFFFFF) % 2), 0, 0});
                        // The object is registered before onFrame(0) is called on it, so it is
                        // already in the object list when its first frame runs.
                        registerObject(obj);
                        obj.onFrame(0);
                        // worldX >> 10 turns the fixed-point position into pixels. An enemy in the
                        // left half of the view gets bit 0x1 set on the spawned object.
                        if (enemies[object2].worldX >> 10 < viewWidth / 2) {
                            obj.flags |= 0x1;
                        }
                    }
                } else {
                    fuseTicks++;
                }
            } else {
                Actor Object2 = null;
                // Takes the first type-11 actor in actorList; later ones are ignored.
                for (int col = 0; col < actorCount2; col++) {
                    if (actorList[col] != null
                        && ((Actor) actorList[col]).type
                        == 11) {
                        Object2 = actorList[col];
                        break;
                    }
                }
                // While that actor is in phase 8, onFrame(2) fires on it every 75 ticks. In any
                // other phase updateUnitFlags is called every tick.
                if (Object2.phase == 8) {
                    if (fuseTicks >= 75L) {
                        Object2.onFrame(2);
                        fuseTicks = 0L;
                    } else {
                        fuseTicks++;
                    }
                } else {
                    updateUnitFlags();
                }
            }
        }
    }


    /**
     * Sets state[2] = 1 on the first type-112 enemy, but only when no registered item is
     * interactive and none is of type 6. The currentLevel3 == 11 check sits inside the loop, so it
     * blocks the change only when at least one non-null item exists.
     */
    public static void updateUnitFlags() {
        for (int object = 0; object < objectCount; object++) {
            Player obj;
            if ((obj = getItem(object)) != null) {
                if (obj.interactive) {
                    return;
                }
                if (currentLevel3 == 11) {
                    return;
                }
                if (((Actor) obj).type == 6) {
                    return;
                }
            }
        }
        for (int i = 0; i < enemyCount2; i++) {
            if (((Actor) enemies[i]).type == 112) {
                enemies[i].state[2] = 1;
                return;
            }
        }
    }


    /**
     * Returns the row of bonusFrame whose entries first contain key. When no row matches, it
     * returns 0, the same result as a match in row 0.
     */
    private static int findGroupIndex(int key) {
        for (int i = 0; i < Flags.bonusFrame.length; i++) {
            for (int j = 0; j < Flags.bonusFrame[i].length; j++) {
                if (key == Flags.bonusFrame[i][j]) {
                    return i;
                }
            }
        }
        return 0;
    }


    /**
     * Key codes below 23 map to keyCode − 16, so 17 gives 1 and 22 gives 6. 74 gives 2, 75 gives
     * 6, and every other code gives 0. Codes below 17 yield zero or negative results.
     */
    public static int mapKeyToIndex(int keyCode) {
        if (keyCode < 23) {
            return (keyCode - 17) + 1;
        }
        if (keyCode == 74) {
            return 2;
        }
        return keyCode != 75 ? 0 : 6;
    }


    /**
     * Draw order: an optional full-screen clear, then the map view, actors, a centred banner while
     * fadeTimer runs, HUD panels flagged in alpha, the strip above the status line and a blinking
     * message bubble.
     */
    private static void renderScene(Graphics g) {
        if (!introDone) {
            return;
        }
        if (currentLevel4 == null) {
            return;
        }
        // The full-screen fill happens once per request, because the flag is cleared as soon as it
        // is seen.
        if (clearScreenPending) {
            clearScreenPending = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(2236928);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        drawView(g);
        // The clip is set again after drawView so the actors are limited to the viewport whatever
        // clip drawView leaves behind.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < actorCount2; i++) {
            if (actorList[i] != null) {
                actorList[i].render(g);
            }
        }
        if (fadeTimer > 0) {
            // The banner is drawn on every frame while fadeTimer is positive, but the timer counts
            // down only in gameState 7.
            if (gameState == 7) {
                fadeTimer--;
            }
            setBankFrame(0, -1);
            setSpriteFrame(0);
            // The banner is half the view width and centred on screen. With screenWidth 240 and
            // viewWidth 240 it starts at x = (240 − 120) / 2 = 60 and is 120 wide; its height is
            // one text line plus 6.
            drawSpriteFrame(g, 67,
                (screenWidth - viewWidth / 2) >> 1,
                viewY + ((viewHeight - (fontHeight + 6)) >> 1),
                viewWidth / 2, fontHeight + 6, 0, 3);
        }
        if (alpha != 0) {
            drawHud2(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(2236928);
        // drawY is the first row below the bottom panel. The strip from there down to the status
        // line, which is fontHeight + 6 high, is filled only when it has positive height.
        int drawY = viewY + viewHeight + cursorRow + bottomPanelHeight;
        int drawH = screenHeight - (fontHeight + 6) - drawY;
        if (drawY < screenHeight - (fontHeight + 6)) {
            g.fillRect(0, drawY, screenWidth, drawH);
        }
        // The bubble is visible while blinkTimer mod 10 is 0–4 and hidden for 5–9; a blinkTimer of
        // −1 means no message.
        if (blinkTimer != -1 && (blinkTimer % 10) < 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            setBankFrame(1, -1);
            setSpriteFrame(0);
            int msgY = viewY + 16;
            int bubbleTailW = sprites[45].getFrameWidth(0, 0);
            // The width left for text leaves 16 pixels of margin and one tail piece on each side.
            // For example viewWidth 240 with tails 8 wide gives 240 − 32 − 16 = 192.
            int msgMaxW = viewWidth - 32 - 2 * bubbleTailW;
            int heights = countFrameLines(eventQueue[0], msgMaxW);
            // A one-line message is centred and its tail pieces sit 8 pixels outside the measured
            // text width. Two lines are boxed in msgMaxW. Anything longer spans the screen width
            // minus the two tails.
            if (heights == 1) {
                drawSprite(g, eventQueue[0],
                    viewX + (viewWidth >> 1), msgY, 3);
                int msgW = measureSequence(getSprite(eventQueue[0]));
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth - msgW - 16) / 2, msgY, 0);
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth + msgW + 16) / 2, msgY, 0);
            } else if (heights == 2) {
                int bh = fontHeight;
                drawSpriteFrame(g, eventQueue[0],
                    viewX + ((viewWidth - msgMaxW) / 2), msgY, msgMaxW,
                    2 * bh, 0, 3);
                // Tail pieces are drawn one line lower than the top of the text box.
                msgY += bh;
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth - msgMaxW - 16) / 2, msgY, 0);
                sprites[45].drawGroup(g, 0, 0,
                    viewX + (viewWidth + msgMaxW + 16) / 2, msgY, 0);
            } else {
                int bh = fontHeight;
                drawSpriteFrame(g, eventQueue[0],
                    viewX + (bubbleTailW), msgY, screenWidth - 2 * bubbleTailW,
                    2 * bh, 0, 3);
                msgY += bh;
                sprites[45].drawGroup(g, 0, 0, (bubbleTailW), msgY, 0);
                sprites[45].drawGroup(g, 0, 0, viewX +
                    (screenWidth - (bubbleTailW)), msgY, 0);
            }
        }
    }


    /**
     * Fills the rectangle with black, tiles the top edge with sprite 45 frame 5, then optionally
     * draws left and right edge columns, a bottom row and the matching corner pieces. With
     * leftBorder, rightBorder and belowHeight all false, only the fill and the top rows are drawn,
     * which is how drawHud2 erases one HUD field.
     */
    private static void drawPanel(Graphics g, int x, int y,
                                  int width, int height, boolean leftBorder,
                                  boolean rightBorder, boolean belowHeight) {
        int drawY;
        int border = drawY = 0;
        int drawX = x;
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        int size = sprites[45].getFrameWidth(5, 0);

        // Rounds the tile count up so the last partial tile still covers the width. For example
        // width 100 with 16-wide tiles gives 6 + 1 = 7 tiles.
        int repeat = width / size;
        if (width % size != 0) {
            repeat++;
        }
        for (int i = 0; i < repeat; i++) {
            sprites[45].drawGroup(g, 5, 0, x + i * size, y, 0);
        }
        int repeatHeight;
        int repeatY = height / (repeatHeight = sprites[45].getFrameHeight(3, 3));
        // The loop uses <= so one extra piece covers any leftover height below the last full
        // piece.
        for (int j = 0; j <= repeatY; j++) {

            if (leftBorder) {
                sprites[45].drawGroup(g, 3, 3, x,
                    y + j * repeatHeight, 0);
            }

            if (rightBorder) {
                sprites[45].drawGroup(g, 3, 4, x
                    + width, y + j * repeatHeight, 0);
            }
        }
        repeat = width / (size = sprites[45].getFrameWidth(3, 5));
        int remainder = drawX % size;
        // This keeps the bottom and top rows aligned to a grid of tile width size. For example x =
        // 10, size 16, width 100 gives repeat 6, then 7 because 110 > 96, then drawX snaps to 0
        // and repeat becomes 8. The tiles then span 0..128 and cover 10..110.
        if (drawX + width > size * (drawX / size) + repeat * size) {
            repeat++;
        }
        // Align the edge tiles to the tile grid
        if (remainder != 0) {
            drawX = (drawX / size) * size;
            repeat++;
        }
        if (belowHeight) {
            for (int i = 0; i < repeat; i++) {
                sprites[45].drawGroup(g, 3, 5,
                    drawX + i * size, y + height, 0);
            }
        }
        for (int i = 0; i < repeat; i++) {
            sprites[45].drawGroup(g, 3, 8, drawX + i
                * size, y, 0);
        }
        // drawX + remainder is always the original x again, so the corner pieces land at x and x +
        // width rather than on the snapped grid.
        int drawX2 = drawX + remainder;
        if (leftBorder) {
            if (belowHeight) {
                sprites[45].drawGroup(g, 3, 6,
                    drawX2, y + height, 0);
            }
            sprites[45].drawGroup(g, 3, 9, drawX2, y, 0);
        }
        if (rightBorder) {
            sprites[45].drawGroup(g, 3, 10, drawX2 + width, y, 0);
            if (belowHeight) {
                sprites[45].drawGroup(g, 3, 7, drawX2
                    + width, y + height, 0);
            }
        }
    }


    // Redraws the HUD parts flagged in alpha (255 redraws all), then clears the flags.
    private static void drawHud2(Graphics g) {
        // The 255 case redraws both full panels with borders. Each individual bit instead erases
        // only its field with a borderless panel and then redraws it.
        int leftEdgeW = Flags.sprites[45].getFrameWidth(3, 0);
        int rightEdgeW = Flags.sprites[45].getFrameWidth(3, 2);
        int w = Flags.screenWidth;
        if (alpha == 255) {
            drawPanel(g, 0, viewY - cursorRow, w, cursorRow, true, true, true);
            drawPanel(g, 0, viewY + viewHeight, w, bottomPanelHeight, true, true, true);
        }
        // With one or fewer active indices the icon set is charWidths[0]; otherwise
        // charWidths[bossHp] picks it. The same rule repeats for every character icon below.
        int iconW = activeIndices.length <= 1
            ? Flags.sprites[Flags.charWidths[0]].getFrameWidth(0, 0)
            : Flags.sprites[Flags.charWidths[bossHp]].getFrameWidth(0, 0);
        int widgetX = 0 + leftEdgeW + iconW + (iconW >> 1);
        g.setClip(0, viewY - cursorRow, w, cursorRow);
        if ((alpha & 0x1) != 0 && alpha != 255) {
            int scoreX = widgetX + 10;
            setBankFrame(0, -1);
            setSpriteFrame(0);
            short[] scoreText = encodeText(new StringBuffer().append("").append(bonusStep).toString());
            int scoreW = measureSequence(scoreText);
            // enemyCount keeps the widest score width seen so far, so the erase area grows with
            // the score and never shrinks.
            if (enemyCount < scoreW) {
                enemyCount = scoreW;
            }
            drawPanel(g, scoreX, viewY - cursorRow, enemyCount, cursorRow, false, false, true);
        }
        int scoreX = 0 + leftEdgeW + iconW + (iconW >> 1) + 10;
        if (alpha == 255 || (alpha & 0x1) != 0) {
            setBankFrame(0, -1);
            setSpriteFrame(0);
            drawNumber(g, bonusStep, scoreX, viewY - (cursorRow >> 1), 6);
        }
        if (alpha == 255) {
            if (activeIndices.length <= 1) {
                Flags.sprites[Flags.charWidths[0]].drawGroup(g, 0, 0, 0 + leftEdgeW + iconW, viewY - (cursorRow >> 1), 0);
            } else {
                Flags.sprites[Flags.charWidths[bossHp]].drawGroup(g, 0, 0, 0 + leftEdgeW + iconW, viewY - (cursorRow >> 1), 0);
            }
        }
        iconW = Flags.sprites[45].getFrameWidth(0, 0);
        // iconH is a width: frame (3,2) of sprite 45, the same frame as rightEdgeW.
        int iconH = Flags.sprites[45].getFrameWidth(3, 2);
        g.setClip(0, viewY - cursorRow, w, cursorRow);
        if ((alpha & 0x2) != 0 && alpha != 255) {
            drawPanel(g, Flags.screenWidth >> 1, viewY - cursorRow, (Flags.screenWidth >> 1) - rightEdgeW, cursorRow, false, false, true);
        }
        if (alpha == 255 || (alpha & 0x2) != 0) {
            if (gameState != 4 || levelFlags2[0] != 9) {
                // Draws bonusLevel − 1 icons from the right edge leftwards. Icon i sits at w −
                // iconH − rightEdgeW − (i − 1)(iconW + 2), so i = 1 touches the right border. The
                // row is skipped when gameState is 4 and levelFlags2[0] is 9.
                for (int i = 1; i < bonusLevel; i++) {
                    Flags.sprites[45].drawGroup(g, 0, 0, w - (i - 1) * (iconW + 2) - iconH - rightEdgeW,
                        viewY - (cursorRow >> 1), 0);
                }
            }
        }
        // widgetX is reused here as the width of the character's frame 1, which offsets everything
        // in the bottom-left field.
        widgetX = (activeIndices.length <= 1
            ? Flags.sprites[Flags.charWidths[0]].getFrameWidth(1, 0)
            : Flags.sprites[Flags.charWidths[bossHp]].getFrameWidth(1, 0));
        g.setClip(0, viewY + viewHeight, w, bottomPanelHeight);
        if ((alpha & 0x4) != 0 && alpha != 255) {
            drawPanel(g, 0 + leftEdgeW + widgetX, viewY + viewHeight, 5 * iconW, bottomPanelHeight, false, false, true);
        }
        if (alpha == 255 || (alpha & 0x4) != 0) {
            if (activeIndices.length <= 1) {
                Flags.sprites[Flags.charWidths[0]].drawGroup(g, 1, 0, 0 + leftEdgeW + (widgetX >> 1), viewY + viewHeight + (cursorRow >> 1), 0);
            } else {
                Flags.sprites[Flags.charWidths[bossHp]].drawGroup(g, 1, 0, 0 + leftEdgeW + (widgetX >> 1), viewY + viewHeight + (cursorRow >> 1), 0);
            }
        }
        // One bomb icon per bombCount, spaced by the icon width and starting 10 pixels right of
        // the character frame. The same gameState 4 / levelFlags2[0] 9 case hides them.
        if (alpha == 255 || (alpha & 0x4) != 0) {
            iconW = sprites[45].getFrameWidth(2, 0);
            if (gameState != 4 || levelFlags2[0] != 9) {
                for (int i = 0; i < bombCount; i++) {
                    sprites[45].drawGroup(g, 2, 0, 0 + leftEdgeW + widgetX + 10 + (iconW >> 1) + i * iconW,
                        viewY + viewHeight + (cursorRow >> 1), 0);
                }
            }
        }
        g.setClip(0, viewY + viewHeight, w, bottomPanelHeight);
        int rightX = 0;
        // rightX is known only on a full redraw. The item then moves 16 pixels right of the bomb
        // row when that row would run past mid-screen; on partial redraws it stays at mid-screen.
        if (alpha == 255) {
            rightX = 0 + leftEdgeW + widgetX + 10 + 5 * iconW;
        }
        iconW = activeIndices.length <= 1
            ? Flags.sprites[Flags.charWidths[0]].getFrameWidth(2, 0)
            : Flags.sprites[Flags.charWidths[bossHp]].getFrameWidth(2, 0);
        if ((alpha & 0x8) != 0 && alpha != 255) {
            int panelW = (Flags.screenWidth >> 1) - iconW;
            drawPanel(g, (Flags.screenWidth >> 1) + iconW, viewY + viewHeight, panelW, bottomPanelHeight, false, true, true);
        }
        if (alpha == 255
            || (alpha & 0x4) != 0
            || (alpha & 0x8) != 0) {
            int itemX = Flags.screenWidth >> 1;
            if (rightX > Flags.screenWidth >> 1) {
                itemX = rightX + 16;
            }
            if (activeIndices.length <= 1) {
                Flags.sprites[Flags.charWidths[0]].drawGroup(g, 2, 0, itemX + (iconW >> 1), viewY + viewHeight + (cursorRow >> 1), 0);
            } else {
                Flags.sprites[Flags.charWidths[bossHp]].drawGroup(g, 2, 0, itemX + (iconW >> 1), viewY + viewHeight + (cursorRow >> 1), 0);
            }
        }
        // Mount frames start at frame 17 of sprite 0, one per mountType from 1. Type 3 shifts the
        // icon left of the right border to leave room for about one and a half "8" digit widths,
        // and shows the mount's state[5] there.
        if ((alpha == 255
            || (alpha & 0x8) != 0)
            && currentLevel4.mountType != 0) {
            widgetX = 17 + (currentLevel4.mountType - 1);
            int mountW = Flags.sprites[0].getFrameWidth(widgetX, 0);
            int mountH = Flags.sprites[0].getFrameHeight(widgetX, 0);
            int mountX = (Flags.screenWidth >> 1) + iconW + 10 + (mountW >> 1);
            int mountY = viewY + viewHeight + (cursorRow >> 1) - (mountH >> 1);
            int countX = 0 + w - rightEdgeW;
            int countY = viewY
                + viewHeight
                + (cursorRow >> 1);
            if (currentLevel4.mountType == 3) {
                mountX = countX - (mountW / 2) - (3 * measureText("8") / 2);
            }
            Flags.sprites[0].drawGroup(g, widgetX, 0, mountX, mountY, 0);
            g.setClip(0, viewY + viewHeight, Flags.screenWidth, bottomPanelHeight);
            if (currentLevel4.mountType == 3) {
                setBankFrame(0, -1);
                setSpriteFrame(0);
                drawNumber(g, currentLevel4.mount.state[5], countX, countY, 10);
            }
        }
        // Clearing the mask means later frames redraw no HUD part until some flag is set again.
        alpha = 0;
    }


    /**
     * Sets inputLocked, sizes and centres the viewport and the HUD panel heights, then derives how
     * many tiles the back buffer must hold. It needs mapCols, mapHeightTiles, the screen size and
     * fontHeight already set.
     */
    private static void setupViewport() {
        inputLocked = true;
        // Tiles are 16 pixels. A map wider than the screen is cut to the screen width, and a
        // narrower one leaves equal margins, so viewX > 0.
        viewWidth = mapCols * 16;
        if (viewWidth > screenWidth) {
            viewWidth = screenWidth;
        }
        viewX = (screenWidth - viewWidth) >> 1;
        viewHeight = mapHeightTiles * 16;
        setBankFrame(0, -1);
        setSpriteFrame(0);
        int edgeH = sprites[45].getFrameHeight(3, 1);
        int startRow = 0;
        // The height left after the status line (fontHeight + 6) and two panel edges. For example
        // screenHeight 320, fontHeight 14 and edge height 16 give 320 − 32 − 20 = 268, so a 20-row
        // map (320 pixels) is cut to 268. The example continues below.
        int maxViewHeight = screenHeight - 2 * edgeH - (fontHeight + 6);
        if (viewHeight > maxViewHeight) {
            viewHeight = maxViewHeight;
        }
        // The leftover height is split evenly: in the example, viewY = (320 − 268 − 20) / 2 = 16,
        // and the top panel cursorRow is 16 as well.
        viewY = (screenHeight - viewHeight - (fontHeight + 6)) >> 1;
        cursorRow = (screenHeight - viewHeight - (fontHeight + 6)) >> 1;
        bottomPanelHeight = cursorRow;
        // bottomPanelHeight keeps the split value, while cursorRow alone is raised to the edge
        // sprite's height when that is taller.
        if ((edgeH = sprites[45].getFrameHeight(3, 1)) > cursorRow) {
            cursorRow = edgeH;
        }

        // Map extents are kept in the fixed-point scale, shifted by 10.
        cacheState = (decodedSize * mapCols * 16) << 10;
        cacheCounter = (mapHeightTiles * 16) << 10;
        // Visible columns rounded up plus one spare column, capped at the map width. For example
        // viewWidth 240 gives 255 / 16 = 15, plus 1 = 16.
        fxCounter = (viewWidth + 16 - 1) / 16 + 1;
        if (fxCounter > mapCols) {
            fxCounter = mapCols;
        }
        fxDelay = fxCounter * 16;
        // Visible rows rounded up and capped at the map height: in the example, 268 / 16 = 16 with
        // remainder 12, giving 17 rows and fxAlpha 272. startRow is always 0 here.
        fxSpeed = startRow + viewHeight / 16;
        if (viewHeight % 16 != 0) {
            fxSpeed++;
        }
        if (fxSpeed > mapHeightTiles) {
            fxSpeed = mapHeightTiles;
        }
        fxAlpha = fxSpeed * 16;
    }


    /**
     * Chooses the off-screen map buffer and its Graphics for the current viewport. Requires
     * setupViewport to have set viewWidth, viewX, viewHeight and fxAlpha.
     */
    private static void createBuffers() {
        // The buffer is two tiles wider than the view.
        int width = viewWidth + 32;

        // The side strip image exists only when the map is narrower than the screen in levels 2
        // and 5. It is rebuilt when its width no longer matches viewX, but its height is not
        // compared.
        if (viewX != 0
            && (currentLevel3 == 2
            || currentLevel3 == 5)) {
            if (edgeImage == null
                || edgeImage.getWidth() != viewX) {
                edgeImage = Image.createImage(viewX, viewHeight);
                bufferGraphics =
                    edgeImage.getGraphics();
            }
            isTitleShown = true;
        }

        // backBuffer is allocated once and used while its size matches. A different size switches
        // drawing to altBuffer instead of reallocating backBuffer.
        if (backBuffer == null) {
            backBuffer = Image.createImage(width, fxAlpha);
            backGraphics = backBuffer.getGraphics();
        }
        if (backBuffer.getWidth() == width
            && backBuffer.getHeight() == fxAlpha) {
            backImage = backBuffer;
            frontGraphics = backGraphics;
        } else {
            if (altBuffer == null) {
                altBuffer = Image.createImage(width, fxAlpha);
                altGraphics = altBuffer.getGraphics();
            }
            backImage = altBuffer;
            frontGraphics = altGraphics;
        }
    }


    /**
     * Reads the level record and stores background values, level flags, the tile map and an
     * optional 2-bit layer, then calls setupViewport. It returns true on every path shown.
     */
    private static boolean loadLevel() {
        // Two entries per level, so level 3 reads entry 4.
        int offset = 0 + ((currentLevel3 - 1) << 1);

        byte[] data = readEntry(offset);
        int ptr = 0;


        // Layout: a count byte, that many value bytes, one skipped byte, column and row counts,
        // two skipped bytes, cols × rows tile ids, then the optional packed layer.
        short len = readUnsignedByteAt(data, 0);
        ptr++;

        int[] vals = new int[len];
        for (int i = 0; i < len; i++) {
            vals[i] = readUnsignedByteAt(data, ptr);
            ptr++;
        }

        ptr++;

        bgOffset = vals[0];
        bgSpeed = vals[1];
        bgHeight = vals[2] << 10;
        bgWidth = vals[3] << 10;

        levelFlags = 0;
        // The fifth value is optional; without it levelFlags stays 0.
        if (len > 4) {
            levelFlags = vals[4];
        }


        mapCols = readUnsignedByteAt(data, ptr);
        ptr++;
        mapHeightTiles = readUnsignedByteAt(data, ptr);
        ptr++;

        // Called as soon as the map size is known, since the viewport and buffer sizes derive from
        // it.
        setupViewport();

        ptr++;
        ptr++;

        int tileCount = mapCols * mapHeightTiles;

        musicData = new byte[tileCount];
        System.arraycopy(data, ptr, musicData, 0, tileCount);

        ptr += tileCount;

        // Optional second layer: four 2-bit values packed per byte
        if (ptr < data.length - 1) {

            sfxData = new byte[tileCount];

            int packedCount = tileCount / 4;
            if (tileCount % 4 != 0) {
                packedCount++;
            }

            for (int i = 0; i < packedCount; i++) {
                if (data[ptr + i] != 0) {

                    for (int j = 0; j < 4; j++) {
                        // The last byte may be partly used. Once the cell index reaches tileCount,
                        // loading stops and returns.
                        if (4 * i + j >= tileCount) {
                            return true;
                        }

                        sfxData[4 * i + j] =
                            (byte) ((data[ptr + i]
                                >> 2 * (3 - j)) & 3);
                    }
                }
            }
        }
        return true;
    }


    /**
     * Loads the tile set file for level (level 1 reads "t2.img"). It builds one image per tile
     * that the current tile map uses, by joining a shared header, the chosen variant block, the
     * tile's own bytes and a shared 12-byte trailer. Any exception ends loading silently, leaving
     * later tiles null.
     */
    private static void loadTileImages(int level,
                                       int variant) {

        try {
            InputStream stream = openResource(
                new StringBuffer().append("t")
                    .append(level + 1).append(".img")
                    .toString());
            // The variant count is the low 7 bits of the first byte, and a variant past the end is
            // clamped to the last one.
            int count = stream.read() & 127;
            if (variant >= count) {
                variant = count - 1;
            }
            // Sizes are 16-bit little-endian: low byte first.
            short entrySize =
                (short) ((stream.read() & 0xFF)
                    + ((stream.read() & 0xFF) << 8));
            byte[] bannerBuf = new byte[entrySize];
            int headerSize = 33;

            byte[] vec_scratch =
                new byte[headerSize + entrySize];
            byte[] buf = new byte[12];

            // Every variant block is read to advance the stream, but only the chosen one is
            // copied, after the 33-byte header slot.
            for (int i = 0; i < count; i++) {
                stream.read(bannerBuf);
                if (i == variant) {
                    System.arraycopy(bannerBuf, 0,
                        vec_scratch, headerSize, entrySize);
                }
            }

            byte[] header = new byte[headerSize];
            stream.read(header);
            stream.read(buf);

            System.arraycopy(header, 0, vec_scratch, 0, headerSize);
            int tileCount;
            // A tile count byte of 0 means 256 tiles.
            if ((tileCount = stream.read() & 0xFF) == 0) {
                tileCount = 256;
            }

            // Only tiles used by the map get an image
            boolean[] used = new boolean[tileCount];
            tileImages = new Image[tileCount];

            // Marks every tile id that appears in musicData; this needs loadLevel to have run
            // first.
            for (int i = 0; i < musicData.length; i++) {
                used[musicData[i] & 0xFF] = true;
            }

            // Each tile's length and bytes are always read, even for unused tiles, so the stream
            // stays in step with the next record.
            for (int i = 0; i < tileCount; i++) {

                short tileSize =
                    (short) ((stream.read() & 0xFF)
                        + ((stream.read() & 0xFF) << 8));
                byte[] tileData = new byte[tileSize];
                stream.read(tileData);
                if (used[i]) {
                    byte[] imageData = new byte[vec_scratch.length
                        + tileData.length + buf.length];
                    System.arraycopy(vec_scratch, 0, imageData,
                        0, vec_scratch.length);
                    System.arraycopy(tileData, 0, imageData, vec_scratch.length, tileSize);
                    System.arraycopy(buf, 0, imageData,
                        vec_scratch.length + tileSize,
                        buf.length);
                    tileImages[i] =
                        Image.createImage(imageData, 0, imageData.length);
                }
            }
            System.gc();
            stream.close();
        } catch (Exception e) {
        }
    }


    // Releases the level's tile map, buffers and tile images.

    private static void releaseResources() {
        // introDone is cleared first so renderScene stops drawing before the map and buffers go
        // away.
        introDone = false;
        musicData = null;
        backImage = null;
        frontGraphics = null;
        backBuffer = null;
        backGraphics = null;
        altBuffer = null;
        altGraphics = null;
        // Each tile image slot is cleared before the array itself is dropped.
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
    }


}
