/*
 * Loads a level record, sizes the play view and its top and bottom HUD bars from the level's tile
 * grid, paints the map, actors, HUD and a blinking message, and paces timed enemy spawning, all
 * through static state shared across the program. isReady parses the record and calls
 * computeLayout, which must run before createBuffers because the buffers are sized from viewX,
 * viewWidth, viewHeight and bufferHeight. paintField draws nothing until bossSpawned is set and
 * playerActor exists, and calls drawHud while hudDirty has bits set; drawHud clears them.
 * Tiles are 12 pixels, the screen is 240 by 320, and world positions are fixed-point with 10
 * fractional bits, so a shift by 10 converts between world units and pixels.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static long keysPressedBuffer;

	public static long[] buttonTimes;

	public static long keysReleased;

	private static long lastInputTime;

	public static int focusIndex2;

	public static GameCanvas instance;

	public static Random random;

	private static final short[] cosTable;

	public static String playerName;

	public static String email;

	public static String password;

	public static String savedEmail;

	public static String appName;

	public static boolean autoLogin;

	public static int[][] gridLayout;

	private static int barSize;

	public static int gameState;

	public static Sprite[] sprites;

	public static Camera playerActor;

	public static Actor bottomSprite;

	public static int viewWidth;

	public static int viewHeight;

	public static int viewX;

	public static int viewY;

	public static int topBarHeight;

	public static int bottomBarHeight;

	public static int maxScoreWidth;

	public static int languageIndex;

	public static int[] eventQueue;

	public static int eventTimer;

	public static int[] iconIds;

	public static int[] currentEntries;

	public static int[] pageStack;

	public static int currentLevelLength;

	public static int windowRows;

	public static int menuTarget;

	public static int pageIndex;

	public static int levelNumber;

	public static int cursorOffset;

	public static int worldWidth;

	public static int worldHeight;

	public static int actorCount;

	public static Actor[] actors;

	public static int enemyCount;

	public static int specialCount;

	public static Actor[] triggerActors;

	public static long fuseTicks;

	public static int spawnsMade;

	public static boolean sequencePending;

	public static int heroLives;

	public static int heroHealth;

	public static int heroScore;

	public static int[][] groupTable;

	public static int readyBannerTimer;

	public static int soundBannerTimer;

	public static int hudDirty;

	public static boolean clearBackground;

	public static Image borderImage;

	public static Graphics borderGraphics;

	public static boolean borderDirty;

	public static int tileScale;

	public static byte[] tileMap;

	public static byte[] tileTransforms;

	public static short mapWidth;

	public static short mapHeight;

	public static boolean bossSpawned;

	public static Image backgroundImage;

	public static Graphics backgroundGraphics;

	public static int lastX;

	public static int bossStage;

	public static int bossLimit;

	public static int autoScrollStep;

	public static int bufferCols;

	public static int bufferWidth;

	public static int bufferRows;

	public static int bufferHeight;

	/**
	 * Clears sequencePending and sets params[2] to 1 on the first kind-112 entry among the first
	 * specialCount triggerActors; any later kind-112 entries are left unchanged.
	 */
	private static void openExit() {
		sequencePending = false;
		for (int i = 0; i < specialCount; i++) {
			if (triggerActors[i].kind == 112) {
				triggerActors[i].params[2] = 1;

				break;
			}
		}
	}

	/**
	 * Changes at most one enemy: the first slot holding an active kind-17 enemy in state 50 whose
	 * params[3] equals the argument. That enemy is marked finished, gets action 54 when the
	 * argument is 5 and 51 otherwise, and loses flag bits 8 and 9 (mask 0x300). Returns true only
	 * if such an enemy was found.
	 */
	private static boolean wakeWaveEnemy(int i) {
		Enemy enemy = null;
		for (int i2 = 0; i2 < enemyCount; i2++) {
			if ((enemy = getEnemy(i2)) != null && enemy.kind == 17 && enemy.params[3] == i && enemy.state == 50
					&& enemy.active) {
				enemy.finished = true;
				enemy.setAction(i == 5 ? 54 : 51);
				enemy.flags &= ~0x300;

				return true;
			}
		}
		return false;
	}

	/**
	 * Actors in state 55 or 53 count as gone, so this returns true when every matching actor is in
	 * one of those states, or when no slot holds an actor with params[3] equal to the argument.
	 */
	private static boolean isWaveCleared(int i) {
		for (int i2 = 0; i2 < enemyCount; i2++) {
			Actor actor;
			if ((actor = getEnemy(i2)) != null && actor.params[3] == i && actor.state != 55 && actor.state != 53) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs only when levelNumber is 2. Until 22 spawns have happened, fuseTicks counts from 0 up to
	 * 30 and is reset on the next call, so a spawn attempt happens every 31st call. An attempt
	 * succeeds only if fewer than 5 kind-6 actors exist. After 22 spawns, control passes to the
	 * first kind-11 actor instead.
	 */
	private static void updateSpawning() {
		int spawnPoint;
		int spawnIndex;
		if (levelNumber == 2) {
			if (spawnsMade < 22) {
				if (fuseTicks >= 30L) {
					fuseTicks = 0L;
					Actor actor = null;
					int liveCount = 0;
					for (int i4 = 0; i4 < enemyCount; i4++) {
						if ((actor = getEnemy(i4)) != null && actor.kind == 6) {
							liveCount++;
						}
					}
					if (liveCount < 5) {
						spawnsMade++;
						// Masking off the sign bit keeps the remainder in 0..3. Points 2 and 3
						// pass levelRows - 1 to the Enemy constructor, and points 0 and 1 pass 5.
						spawnPoint = 0 + (random.nextInt() & 0x7fffffff) % 4;
						spawnIndex = 0;
						int spawnLayer = spawnPoint > 1 ? playerActor.levelRows - 1 : 5;
						// spawnIndex counts spawn points until the chosen one, then holds its index
						for (int i5 = 0; i5 < specialCount; i5++) {
							// With spawnPoint = 1, the first kind-113 trigger raises spawnIndex to
							// 1, which is not above 1; the second raises it to 2, so spawnIndex
							// takes that trigger's index.
							if (triggerActors[i5].kind == 113 && ++spawnIndex > spawnPoint) {
								spawnIndex = i5;

								break;
							}
						}
						// Takes the last frame of sequence 0 of sprite 6, found at frameStarts[0]
						// + frameCounts[0] - 1. Its span, shifted into fixed point, offsets the
						// spawn below the spawn point.
						short frame = sprites[6].frameIndexes[sprites[6].frameStarts[0]
								+ (sprites[6].frameCounts[0] - 1)];
						int actorY = triggerActors[spawnIndex].posY + (sprites[6].getFrameSpan(frame) << 10);
						int[] params = new int[6];
						params[3] = 0 + (random.nextInt() & 0x7fffffff) % 2;

						Enemy spawned;
						registerEntity(spawned = new Enemy(6, sprites[6], 1, triggerActors[spawnIndex].posX, actorY, spawnLayer, 0,
								params));

						spawned.setAction(0);
						// The spawn point's x is converted to pixels. Enemies spawned left of the
						// view's middle get flag bit 1 set.
						if (triggerActors[spawnIndex].posX >> 10 < viewWidth / 2) {
							spawned.flags |= 1;
						}
					}
				} else {
					fuseTicks++;
				}
			} else {
				Actor leader = null;
				for (int i6 = 0; i6 < actorCount; i6++) {
					if (actors[i6] != null && actors[i6].kind == 11) {
						leader = actors[i6];

						break;
					}
				}
				// Once the kind-11 actor is in state 8, this branch waits 76 calls (0 through 75)
				// and then sets its action to 2.
				if (leader.state == 8) {
					if (fuseTicks >= 75L) {
						leader.setAction(2);
						fuseTicks = 0L;
					} else {
						fuseTicks++;
					}
				} else {
					openExitIfClear();
				}
			}
		}
	}

	/**
	 * Makes no change while any slot actor is finished, while any kind-6 actor remains, or when
	 * levelNumber is 11 and at least one slot is occupied, since that check sits inside the loop.
	 * Otherwise it marks the first kind-112 trigger as openExit does, but leaves
	 * sequencePending as it is.
	 */
	public static void openExitIfClear() {
		for (int j = 0; j < enemyCount; ++j) {
			Enemy auxEnemy;
			if ((auxEnemy = getEnemy(j)) != null) {
				if (auxEnemy.finished) {
					return;
				}
				if (levelNumber == 11) {
					return;
				}
				if (auxEnemy.kind == 6) {
					return;
				}
			}
		}

		for (int i = 0; i < specialCount; ++i) {
			if (triggerActors[i].kind == 112) {
				triggerActors[i].params[2] = 1;
				return;
			}
		}
	}

	/**
	 * Returns the index of the first groupTable row containing the id. An id found in no row also
	 * yields 0, the same as an id in row 0.
	 */
	private static int findGroupOf(int i) {
		for (int i2 = 0; i2 < groupTable.length; i2++) {
			for (int i3 = 0; i3 < groupTable[i2].length; i3++) {
				if (i == groupTable[i2][i3]) {
					return i2;
				}
			}
		}
		return 0;
	}

	/**
	 * Ids below 23 map to id - 16, so 17 gives 1 and 22 gives 6. The ids 74 and 75 give 2 and 6,
	 * and every other id gives 0.
	 */
	public static int getTierOf(int id) {
		if (id < 23) {
			return 1 + (id - 17);
		}
		if (id == 74) {
			return 2;
		}
		if (id == 75) {
			return 6;
		}
		return 0;
	}

	private static void paintField(Graphics graphics) {
		if (!bossSpawned) {
			return;
		}

		if (playerActor == null) {
			return;
		}

		// Runs once per request: the flag is cleared here, and the whole screen is filled with the
		// background colour.
		if (clearBackground) {
			clearBackground = false;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0x222200);
			graphics.fillRect(0, 0, 240, 320);
		}

		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		paintMap(graphics);
		// The clip is set to the view again after paintMap, so actors are clipped to the view
		// whatever clip paintMap leaves.
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);

		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[i].paint(graphics);
			}
		}

		// Shows message 67 in a box half the view wide, centred vertically in the view.
		// readyBannerTimer counts down only in gameState 7; in any other state the box stays up.
		if (readyBannerTimer > 0) {
			if (gameState == 7) {
				readyBannerTimer--;
			}

			Font.setFont(0, -1);
			Font.setStyle(0);

			Font.drawBox(graphics, 67, (240 - viewWidth / 2) >> 1,
					viewY + ((viewHeight - (Font.lineHeight + 2)) >> 1), viewWidth / 2, Font.lineHeight + 2, 0, 3);
		}

		if (hudDirty != 0) {
			drawHud(graphics);
		}

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x222200);
		// Fills the strip between the bottom bar and the text line at the screen's foot, if any
		// space is left between them.
		int barsBottom = viewY + viewHeight + bottomBarHeight;
		int textLineHeight = Font.lineHeight + 2;
		if (barsBottom < 320 - textLineHeight) {
			graphics.fillRect(0, barsBottom, 240, 320 - textLineHeight - barsBottom);
		}

		// the message blinks: shown for five of every ten ticks
		if (eventTimer != -1 && eventTimer % 10 < 5) {
			graphics.setClip(0, 0, 240, 320);
			Font.setFont(0, -1);
			Font.setStyle(1);

			int yPos = viewY + 12;
			int iconWidth = sprites[45].getWidth(0, 0);
			int width = viewWidth - 24 - 2 * iconWidth;
			int rightX;

			// The mode comes from whether eventQueue[0] fits in a width equal to the view minus
			// 24 pixels minus two icon widths. Each case places the first icon left of the text
			// and sets rightX for the second icon, which is drawn after the switch on the same
			// row.
			switch (Font.fitMode(eventQueue[0], width)) {
				case 1: { // 1 Zeile, zentriert
					Font.drawNumber(graphics, eventQueue[0], viewX + (viewWidth >> 1), yPos, 3);
					int textWidth = Font.measureChars(Font.formatValue(eventQueue[0]));
					sprites[45].paint(graphics, 0, 0, viewX + (viewWidth - textWidth - 12) / 2, yPos, 0);
					rightX = viewX + (viewWidth + textWidth + 12) / 2;
					break;
				}
				case 2: { // 2 Zeilen, zentriert
					int tmpLineHeight = Font.lineHeight;
					Font.drawBox(graphics, eventQueue[0], viewX + (viewWidth - width) / 2, yPos, width,
							2 * tmpLineHeight, 0, 3);
					yPos += tmpLineHeight;
					sprites[45].paint(graphics, 0, 0, viewX + (viewWidth - width - 12) / 2, yPos, 0);
					rightX = viewX + (viewWidth + width + 12) / 2;
					break;
				}
				default: { // 2 Zeilen, volle Breite
					int tmpLineHeight = Font.lineHeight;
					Font.drawBox(graphics, eventQueue[0], viewX + iconWidth, yPos, 240 - 2 * iconWidth,
							2 * tmpLineHeight, 0, 3);
					yPos += tmpLineHeight;
					sprites[45].paint(graphics, 0, 0, iconWidth, yPos, 0);
					rightX = viewX + 240 - iconWidth;
					break;
				}
			}
			sprites[45].paint(graphics, 0, 0, rightX, yPos, 0);
		}
	}

	/**
	 * Fills the rectangle black, then tiles frame pieces from sprite 45 along its edges. The top
	 * edge is always drawn; the left edge, right edge and bottom edge are drawn only when the
	 * first, second and third flags are set.
	 */
	private static void drawFramedPanel(Graphics graphics, int panelX, int panelY, int panelWidth, int panelHeight, boolean withLeftEdge, boolean withRightEdge,
			boolean withBottomEdge) {
		int tileX = panelX;

		graphics.setClip(panelX, panelY, panelWidth, panelHeight);
		graphics.setColor(0);
		graphics.fillRect(panelX, panelY, panelWidth, panelHeight);

		int topTileWidth = sprites[45].getWidth(5, 0);
		// Ceiling division, so a last partial tile covers any leftover width.
		int topTiles = panelWidth / topTileWidth;

		if (panelWidth % topTileWidth != 0) {
			topTiles++;
		}

		for (int sideRows = 0; sideRows < topTiles; sideRows++) {
			sprites[45].paint(graphics, 5, 0, panelX + sideRows * topTileWidth, panelY, 0);
		}

		int sideTileHeight = sprites[45].getHeight(3, 3);
		int sideRows = panelHeight / sideTileHeight;

		// Using <= draws one extra row, so a partial last tile covers any leftover height.
		for (int i6 = 0; i6 <= sideRows; i6++) {
			if (withLeftEdge) {
				sprites[45].paint(graphics, 3, 3, panelX, panelY + i6 * sideTileHeight, 0);
			}

			if (withRightEdge) {
				sprites[45].paint(graphics, 3, 4, panelX + panelWidth, panelY + i6 * sideTileHeight, 0);
			}
		}

		int edgeTileWidth = sprites[45].getWidth(3, 5);

		int edgeTiles = panelWidth / edgeTileWidth;
		int snapOffset = tileX % edgeTileWidth;
		int i5_v2 = panelY;
		// Example: x = 10, tile width 8, panel width 100. This gives 12 tiles, and since 110 > 8 +
		// 96 the count rises to 13. The remainder of 2 then snaps x to 8 and makes 14 tiles,
		// spanning 8 to 120 and so covering 10 to 110.
		if (tileX + panelWidth > edgeTileWidth * (tileX / edgeTileWidth) + edgeTiles * edgeTileWidth) {
			edgeTiles++;
		}

		// align the edge tiles to the tile grid
		if (snapOffset != 0) {
			tileX = (tileX / edgeTileWidth) * edgeTileWidth;

			edgeTiles++;
		}

		if (withBottomEdge) {
			for (int i8 = 0; i8 < edgeTiles; i8++) {
				sprites[45].paint(graphics, 3, 5, tileX + i8 * edgeTileWidth, i5_v2 + panelHeight, 0);
			}
		}

		for (int i8 = 0; i8 < edgeTiles; i8++) {
			sprites[45].paint(graphics, 3, 8, tileX + i8 * edgeTileWidth, i5_v2, 0);
		}

		// Restores the unsnapped x, so the corner pieces sit at the panel's true left and right
		// edges.
		tileX += snapOffset;

		if (withLeftEdge) {
			if (withBottomEdge) {
				sprites[45].paint(graphics, 3, 6, tileX, i5_v2 + panelHeight, 0);
			}

			sprites[45].paint(graphics, 3, 9, tileX, i5_v2, 0);
		}

		if (withRightEdge) {
			sprites[45].paint(graphics, 3, 10, tileX + panelWidth, i5_v2, 0);

			if (withBottomEdge) {
				sprites[45].paint(graphics, 3, 7, tileX + panelWidth, i5_v2 + panelHeight, 0);
			}
		}
	}

	// hudDirty holds the HUD parts to redraw: bits 1, 2, 4 and 8, or 255 for all of it
	private static void drawHud(Graphics graphics) {
		// A value of 255 first redraws both bar frames. A single bit instead redraws a framed
		// patch over just that part before repainting its content: bit 1 is the heroScore number at
		// top left, bit 2 the heroLives icons at top right, bit 4 the heroHealth icons at bottom
		// left, and bit 8 the weapon at bottom right.
		int leftEdge = sprites[45].getWidth(3, 0);

		int rightEdge = sprites[45].getWidth(3, 2);

		if (hudDirty == 255) {
			drawFramedPanel(graphics, 0, viewY - topBarHeight, 240, topBarHeight, true, true, true);
			drawFramedPanel(graphics, 0, viewY + viewHeight, 240, bottomBarHeight, true, true, true);
		}

		// The icon sheet is iconIds[0] when Font.routes has at most one entry, and
		// iconIds[languageIndex] otherwise.
		int iconWidth = sprites[iconIds[Font.routes.length <= 1 ? 0 : languageIndex]].getWidth(0, 0);

		graphics.setClip(0, viewY - topBarHeight, 240, topBarHeight);

		if ((hudDirty & 1) != 0 && hudDirty != 255 && soundBannerTimer <= 0) {
			int scorePanelX = 0 + leftEdge + iconWidth + (iconWidth >> 1) + 5;

			Font.setFont(0, -1);
			Font.setStyle(0);

			short[] chars = Font.toChars(new StringBuffer().append("").append(heroScore).toString());
			int measureChars = Font.measureChars(chars);
			// The patch for the number only widens, staying as wide as the widest value drawn so
			// far, so a shorter number still erases the digits of a longer one.
			if (maxScoreWidth < measureChars) {
				maxScoreWidth = measureChars;
			}

			drawFramedPanel(graphics, scorePanelX, viewY - topBarHeight, maxScoreWidth, topBarHeight, false, false, true);
		}

		if ((hudDirty == 255 || (hudDirty & 1) != 0) && soundBannerTimer <= 0) {
			Font.setFont(0, -1);
			Font.setStyle(0);
			Font.drawValue(graphics, heroScore, 0 + leftEdge + iconWidth + (iconWidth >> 1) + 5, viewY - (topBarHeight >> 1), 6);
		}

		if (hudDirty == 255) {
			sprites[iconIds[Font.routes.length <= 1 ? 0 : languageIndex]].paint(graphics, 0, 0, 0 + leftEdge + iconWidth,
					viewY - (topBarHeight >> 1), 0);
		}

		int auxWidth3 = sprites[45].getWidth(0, 0);
		int auxWidth4 = sprites[45].getWidth(3, 2);

		graphics.setClip(0, viewY - topBarHeight, 240, topBarHeight);

		if ((hudDirty & 2) != 0 && hudDirty != 255) {
			drawFramedPanel(graphics, 120, viewY - topBarHeight, 120 - rightEdge, topBarHeight, false, false, true);
		}

		if ((hudDirty == 255 || (hudDirty & 2) != 0) && (gameState != 4 || pageStack[0] != 9)) {
			// Draws heroLives - 1 icons leftward from the right edge, one pixel apart.
			for (int i = 1; i < heroLives; i++) {
				sprites[45].paint(graphics, 0, 0, 240 - (i - 1) * (auxWidth3 + 1) - auxWidth4 - rightEdge,
						viewY - (topBarHeight >> 1), 0);
			}
		}

		int healthIconWidth = sprites[iconIds[Font.routes.length <= 1 ? 0 : languageIndex]].getWidth(1, 0);

		int auxViewHeight = viewY + viewHeight;
		graphics.setClip(0, auxViewHeight, 240, bottomBarHeight);

		if ((hudDirty & 4) != 0 && hudDirty != 255) {
			drawFramedPanel(graphics, 0 + leftEdge + healthIconWidth, auxViewHeight, 5 * auxWidth3, bottomBarHeight,
					false, false, true);
		}

		if (hudDirty == 255 || (hudDirty & 4) != 0) {
			sprites[iconIds[Font.routes.length <= 1 ? 0 : languageIndex]].paint(graphics, 1, 0,
					0 + leftEdge + (healthIconWidth >> 1), auxViewHeight + (topBarHeight >> 1), 0);
		}

		if (hudDirty == 255 || (hudDirty & 4) != 0) {
			auxWidth3 = sprites[45].getWidth(2, 0);
			if (gameState != 4 || pageStack[0] != 9) {
				for (int i12 = 0; i12 < heroHealth; i12++) {
					sprites[45].paint(graphics, 2, 0, 0 + leftEdge + healthIconWidth + 5 + (auxWidth3 >> 1) + i12 * auxWidth3,
							auxViewHeight + (topBarHeight >> 1), 0);
				}
			}
		}

		graphics.setClip(0, auxViewHeight, 240, bottomBarHeight);

		int leftContentEnd = 0;
		if (hudDirty == 255) {
			leftContentEnd = 0 + leftEdge + healthIconWidth + 5 + 5 * auxWidth3;
		}

		int weaponIconWidth = sprites[iconIds[Font.routes.length <= 1 ? 0 : languageIndex]].getWidth(2, 0);

		if ((hudDirty & 8) != 0 && hudDirty != 255) {
			drawFramedPanel(graphics, 120 + weaponIconWidth, auxViewHeight, 120 - weaponIconWidth, bottomBarHeight,
					false, true, true);
		}

		if (hudDirty == 255 || (hudDirty & 4) != 0 || (hudDirty & 8) != 0) {
			int weaponIconX = 120;
			// i4 is non-zero only on a full redraw. If the left content reaches past the middle,
			// the icon is pushed 12 pixels beyond it.
			if (leftContentEnd > 120) {
				weaponIconX = leftContentEnd + 12;
			}
			sprites[iconIds[Font.routes.length <= 1 ? 0 : languageIndex]].paint(graphics, 2, 0,
					weaponIconX + (weaponIconWidth >> 1), auxViewHeight + (topBarHeight >> 1), 0);
		}

		if ((hudDirty == 255 || (hudDirty & 8) != 0) && playerActor.weapon != 0) {
			// Weapon n uses frame 16 + n of sprite 0, so weapon 1 uses frame 17. Weapon 3 is moved
			// left by one and a half digit widths to leave room for the params[5] count drawn at
			// countX.
			int frame = 17 + playerActor.weapon - 1;
			int weaponWidth = sprites[0].getWidth(frame, 0);
			int weaponHeight = sprites[0].getHeight(frame, 0);
			int weaponX = 120 + weaponIconWidth + 5 + (weaponWidth >> 1);
			int weaponY = auxViewHeight + (topBarHeight >> 1) - (weaponHeight >> 1);
			int countX = 240 - rightEdge;
			int countY = auxViewHeight + (topBarHeight >> 1);
			if (playerActor.weapon == 3) {
				weaponX = countX - weaponWidth / 2 - 3 * Font.measureString("8") / 2;
			}
			sprites[0].paint(graphics, frame, 0, weaponX, weaponY, 0);
			graphics.setClip(0, auxViewHeight, 240, bottomBarHeight);
			if (playerActor.weapon == 3) {
				Font.setFont(0, -1);
				Font.setStyle(0);
				Font.drawValue(graphics, playerActor.weaponActor.params[5], countX, countY, 10);
			}
		}

		// Clearing the flags means later calls draw no HUD until some code sets bits again.
		hudDirty = 0;
	}

	/**
	 * Example: 20 rows give viewHeight 240. If lineHeight were 14, the text line would take 16
	 * pixels, so viewY = (320 - 240 - 16) / 2 = 32 and each bar gets 32. The top bar is then
	 * raised to at least the frame tile height, but bottomBarHeight keeps the value from before
	 * that change.
	 */
	private static void computeLayout() {
		viewWidth = mapWidth * 12;

		if (viewWidth > 240) {
			viewWidth = 240;
		}

		viewX = 240 - viewWidth >> 1;

		viewHeight = mapHeight * 12;

		Font.setFont(0, -1);
		Font.setStyle(0);

		int frameHeight = sprites[45].getHeight(3, 1);

		int textLineHeight = Font.lineHeight + 2;

		// Caps the view so that two frame-tile-high bars and the text line still fit on screen.
		int maxViewHeight = 320 - 2 * frameHeight - textLineHeight;

		if (viewHeight > maxViewHeight) {
			viewHeight = maxViewHeight;
		}

		int yDiff = 320 - viewHeight - textLineHeight;
		yDiff = yDiff >> 1;

		viewY = yDiff;
		textLineHeight = Font.lineHeight + 2;
		yDiff = (320 - viewHeight - textLineHeight) >> 1;

		topBarHeight = yDiff;
		bottomBarHeight = topBarHeight;

		frameHeight = sprites[45].getHeight(3, 1);

		if (frameHeight > topBarHeight) {
			topBarHeight = frameHeight;
		}

		// The map's full width and height, in fixed point; the width is also multiplied by
		// tileScale.
		worldWidth = tileScale * mapWidth * 12 << 10;
		worldHeight = mapHeight * 12 << 10;

		// One column more than is needed to cover the view, capped at the map width. Example:
		// viewWidth 240 gives (251 / 12) + 1 = 21 columns. bufferRows, in contrast, is only the
		// number of rows that covers the view.
		bufferCols = (viewWidth + 12 - 1) / 12 + 1;
		if (bufferCols > mapWidth) {
			bufferCols = mapWidth;
		}
		bufferWidth = bufferCols * 12;

		bufferRows = viewHeight / 12 + 0;
		if (viewHeight % 12 != 0) {
			bufferRows++;
		}

		if (bufferRows > mapHeight) {
			bufferRows = mapHeight;
		}
		bufferHeight = bufferRows * 12;
	}

	private static void createBuffers() {
		// Two tiles wider than the view.
		int newW = viewWidth + 24;

		// The side image exists only when the view is narrower than the screen, and only when
		// levelNumber is 2 or 5. It is recreated only when its width no longer matches viewX.
		if (viewX != 0 && (levelNumber == 2 || levelNumber == 5)) {
			if (borderImage == null || borderImage.getWidth() != viewX) {

				borderImage = Image.createImage(viewX, viewHeight);

				borderGraphics = borderImage.getGraphics();
			}

			borderDirty = true;
		}

		// Created only while null, so it keeps the size from the first call.
		if (backgroundImage == null) {

			backgroundImage = Image.createImage(newW, bufferHeight);

			backgroundGraphics = backgroundImage.getGraphics();
		}
	}

	private static boolean isReady() {
		// Reads record 2 * (levelNumber - 1). Its layout is a count, that many header values, one
		// skipped value, the column and row counts, two skipped values, then one byte per tile and
		// an optional packed layer. The read position advances by one per value.
		byte[] record = Resources.readResource(0 + (levelNumber - 1 << 1));
		int pos = 0;

		short headerCount = DataReader.readValue(record, 0);
		pos++;

		int[] header = new int[headerCount];
		for (int by5 = 0; by5 < headerCount; by5++) {
			header[by5] = DataReader.readValue(record, pos);
			pos++;
		}

		pos++;

		lastX = header[0];
		bossStage = header[1];
		// The third and fourth header values are stored in fixed point; cursorOffset stays 0 when
		// there are only four header values.
		bossLimit = header[2] << 10;
		autoScrollStep = header[3] << 10;

		cursorOffset = 0;
		if (headerCount > 4) {
			cursorOffset = header[4];
		}

		mapWidth = DataReader.readValue(record, pos);
		pos++;

		mapHeight = DataReader.readValue(record, pos);
		pos++;

		computeLayout();

		pos++;
		pos++;

		int tileCount;
		tileMap = new byte[tileCount = mapWidth * mapHeight];
		System.arraycopy(record, pos, tileMap, 0, tileCount);

		int packedStart;
		// The packed layer is read only when at least two bytes remain after the tile bytes; it
		// takes one byte for every four tiles, rounded up.
		if ((packedStart = pos + tileCount) < record.length - 1) {
			tileTransforms = new byte[tileCount];

			int packedBytes = tileCount / 4;
			if (tileCount % 4 != 0) {
				packedBytes++;
			}

			// each byte packs four 2-bit values, high bits first
			for (int b = 0; b < packedBytes; b++) {
				if (record[packedStart + b] != 0) {
					for (int b2 = 0; b2 < 4; b2++) {
						if (4 * b + b2 < tileCount) {
							tileTransforms[4 * b + b2] = (byte) (record[packedStart + b] >> (3 - b2) * 2 & 3);
						}
					}
				}
			}
		}

		// Always returns true.
		return true;
	}
}
