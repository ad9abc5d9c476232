/*
 * Keeps the game's shared state in static fields of a Canvas. It draws the loading screen, works
 * out how many menu or text rows fit on screen, places the camera when a stage starts, and turns
 * the freshly loaded actors into runtime lookup tables. buildObjectIndex sends actors of types
 * 110–119 to enemies and every other actor through registerObject. registerObject picks a slot in
 * actorList and may record that slot in itemIndex, actorIndex or colWidths through allocateSlot.
 * Afterwards, references stored in actor state as load-order indices are rewritten to the new
 * linkId values. resetStage clears per-stage counters, sets the camera, runs one updateGame step
 * and only then switches gameState to 7.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas implements Runnable, PlayerListener {
	public static final int[] sectionBounds = new int[] { 0, 44 };

	public static int[] entryOffsets;

	public static int[] entrySizes;

	private static char[] charBuffer;

	public static int fontHeight;

	public static int frameCount;

	private static byte[] byteBuffer;

	public static short[][] animations;

	public static int scrollX;

	public static int counterP;

	public static int screenWidth;

	public static int screenHeight;

	public static int gameState;

	/**
	 * Indexed with the constant 56 throughout; the layout methods read frame heights from that
	 * entry.
	 */
	public static SpriteData[] sprites;

	public static Player2 currentLevel4;

	public static int nextState;

	public static int viewHeight;

	public static int barY;

	public static int hitCount;

	public static String hintText;

	public static int currentLevel;

	public static int bulletCount;

	public static int backupKeys;

	public static int[] currentFrames;

	public static int[] levelFlags2;

	public static int rowOffset;

	public static int flashLevel;

	public static int blinkTimer2;

	public static int activeSlot;

	public static int currentLevel2;

	public static int levelTimer;

	public static int animationStep;

	public static int columnCount;

	public static int pageIndex;

	public static int visibleRows;

	public static boolean isMoving;

	public static int frameIndex;

	public static short[] activeScript;

	public static int currentLevel3;

	public static int cameraX2;

	public static int cameraY2;

	public static int cameraStartY;

	public static int cacheState;

	public static int cacheCounter;

	public static int actorCount;

	/**
	 * Actors in load order; state fields of other actors refer into this array until
	 * buildObjectIndex remaps them and sets it to null.
	 */
	public static Actor[] actors2;

	public static int actorCount2;

	public static Actor[] actorList;

	public static int itemCount3;

	public static int[] itemIndex;

	public static int objectCount;

	public static int[] colWidths;

	public static int enemyCount2;

	public static Actor[] enemies;

	public static int doorCount;

	public static int[] actorIndex;

	/**
	 * Read as cumulative slot ends per variant: variant v owns actorList slots from counters[v-1]
	 * (0 for v = 0) up to counters[v], and counters[7] gives the total actorList length.
	 */
	public static int[] counters;

	public static long fuseTicks;

	public static int menuPage;

	public static byte deathFlag;

	public static boolean isSkipEnabled;

	public static int bombCount;

	public static int bonusStep;

	public static int checkpointX;

	public static int lastSpawnY;

	public static int[] menuRows;

	public static boolean bossActive;

	public static int endingIndex;

	public static int fadeTimer;

	public static int alpha;

	public static boolean clearScreenPending;

	public static Actor activeEntity;

	public static int[][][] animationFrames;

	public static int frameStride;

	// Draws the progress bar (or the hint text) shown while loading; n is the total step count.
	private static void drawLoadingScreen(final Graphics graphics, final int n) {
		graphics.setClip(0, 0, Flags.screenWidth, Flags.screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, Flags.screenWidth, Flags.screenHeight);
		if (!Flags.isMoving) {
			graphics.setColor(16777215);
			// The frame is three quarters of the screen width, centred, and 10 pixels high,
			// centred vertically; for a width of 240 it is 180 wide starting at x = 30.
			graphics.drawRect(Flags.screenWidth - 3 * (Flags.screenWidth >> 2) >> 1, Flags.screenHeight - 10 >> 1,
					(Flags.screenWidth >> 2) * 3, 10);
			if (Flags.activeScript != null) {
				setFont(0, -1);
				setTextStyle(0);
				Flags.drawText(graphics, Flags.activeScript, Flags.screenWidth >> 1,
						(Flags.screenHeight - 10 >> 1) - Flags.fontHeight, 1);
			}
			graphics.setColor(16711680);
			final int n2;
			// Each finished step adds (frame width / n) pixels, using integer division, and n must
			// not be zero. For example, width 240 and n = 10 give 18 per step, so frameIndex 3
			// fills 52 pixels; the 2 is subtracted to stay inside the border.
			int width = (n2 = (Flags.screenWidth >> 2) * 3 / n) * Flags.frameIndex - 2;
			// Once every step is done, the fill is widened to the whole interior so the rounding
			// down does not leave a gap at the right.
			if (Flags.frameIndex >= n) {
				width = (Flags.screenWidth >> 2) * 3 - 1;
			}
			graphics.fillRect((Flags.screenWidth - 3 * (Flags.screenWidth >> 2) >> 1) + 1, (Flags.screenHeight - 10 >> 1) + 1, width, 9);
		} else {
			// While isMoving is set, the centred hint text replaces the bar and the script text.
			drawTextWithDots(graphics, Flags.hintText, Flags.screenWidth >> 1, Flags.screenHeight >> 1, 3);
		}
	}

	/**
	 * Sets flashLevel to the number of font-height rows that fit in the height left after the
	 * fixed margins, the bar and the height of sprite 56 frame 5. In landscape the later
	 * assignment replaces the earlier results, and portrait screens under 200 pixels simply drop
	 * 96 pixels. Example in portrait: height 320, font 16, barY 20, frame 30 gives
	 * 320-32-16-20-6-30 = 216, so 13 rows.
	 */
	private static void computeRowLayout() {
		setFont(0, -1);
		setTextStyle(0);
		final int n = 0;
		final int n2 = 0;
		final int n3 = Flags.fontHeight << 1;
		int n4;
		int n5;
		if (Flags.screenWidth > Flags.screenHeight) {
			n4 = Flags.screenHeight - 32 - 2 * Flags.fontHeight - 6 - Flags.sprites[56].getFrameHeight(5, 0);
			n5 = n3;
		} else {
			n4 = Flags.screenHeight - 32 - Flags.fontHeight - Flags.barY - 6;
			n5 = Flags.sprites[56].getFrameHeight(5, 0);
		}
		int screenHeight = n4 - n5;
		if (Flags.screenHeight < 200) {
			screenHeight = Flags.screenHeight - 96;
		}
		if (Flags.screenWidth > Flags.screenHeight) {
			screenHeight = Flags.screenHeight - 32 - (Flags.fontHeight << 2) - 6 - Flags.sprites[56].getFrameHeight(5, 0);
		}
		Flags.flashLevel = screenHeight / Flags.fontHeight;
		Flags.rowOffset = 0;
		// rowOffset is reset before adjustMenuScroll runs, so that call starts from the top.
		if (Flags.gameState == 4 && Flags.levelFlags2[Flags.currentLevel2] == 5) {
			adjustMenuScroll();
		}
	}

	/**
	 * Uses font 1 if it exists, otherwise font 0, then picks animationStep as the largest of 8, 7,
	 * 5, 3 or 2 rows that fit in screenHeight - barY - 32.
	 */
	private static void computeVisibleLimits() {
		int n;
		if (hasFont(1)) {
			setFont(1, -1);
			n = 2;
		} else {
			setFont(0, -1);
			n = 0;
		}
		setTextStyle(n);
		final int n2 = Flags.fontHeight;
		if (Flags.levelFlags2[Flags.currentLevel2] == 22 || Flags.levelFlags2[Flags.currentLevel2] == 21) {
			int rowHeight = n2 << 1;
			// The row height is raised to three quarters of the height of sprite 56 frame 1, but
			// only if three rows still fit.
			if (3 * rowHeight <= Flags.screenHeight - Flags.barY - 32 && rowHeight < 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4) {
				rowHeight = 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4;
			}
			// Example: 200 pixels free and rows of 24 give 8*24 = 192 ≤ 200, so 8. If not even two
			// rows fit, this branch leaves animationStep at its previous value, while the other
			// branch falls back to 2.
			if (8 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.animationStep = 8;
			} else if (7 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.animationStep = 7;
			} else if (5 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.animationStep = 5;
			} else if (3 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.animationStep = 3;
			} else if (2 * rowHeight <= Flags.screenHeight - Flags.barY - 32) {
				Flags.animationStep = 2;
			}
			// When more entries exist than rows, one row is given up if the rows would reach into
			// the space kept for two heights of sprite 56 frame 7.
			if (Flags.blinkTimer2 > Flags.animationStep && Flags.animationStep * rowHeight >= Flags.screenHeight - Flags.barY - 32 - 2 * Flags.sprites[56].getFrameHeight(7, 1)) {
				--Flags.animationStep;
			}
		} else {
			int rowHeight = 3 * n2 / 2;
			if (3 * rowHeight <= Flags.screenHeight - Flags.barY - 32 && rowHeight < 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4) {
				rowHeight = 3 * Flags.sprites[56].getFrameHeight(1, 0) / 4;
			}
			Flags.animationStep = ((8 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 8 : ((7 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 7 : ((5 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 5 : ((3 * rowHeight <= Flags.screenHeight - Flags.barY - 32) ? 3 : 2))));
			if (Flags.blinkTimer2 > Flags.animationStep && Flags.animationStep * rowHeight >= Flags.screenHeight - Flags.barY - 32 - 2 * Flags.sprites[56].getFrameHeight(7, 1) - rowHeight) {
				--Flags.animationStep;
			}
		}
		if (Flags.gameState == 4) {
			// Count the visible menu entries up to the active one.
			int n5 = 0;
			// Skips entry 0 and the last two entries. An entry counts unless it has bit 0x400 set
			// or equals 43; under level flag 18 every entry counts. Counting stops after
			// activeSlot, so levelTimer is the active entry's position, capped at animationStep.
			for (int i = 1; i < Flags.currentFrames.length - 2; ++i) {
				if ((Flags.currentFrames[i] & 0x400) == 0x0 && Flags.currentFrames[i] != 43 || Flags.levelFlags2[Flags.currentLevel2] == 18) {
					++n5;
				}
				if (i == Flags.activeSlot) {
					break;
				}
			}
			Flags.levelTimer = ((n5 > Flags.animationStep) ? Flags.animationStep : n5);
		}
	}

	private static void computeScrollTarget() {
		// cacheCounter and the viewHeight shifted left 10 bits are in the same units. The result
		// is then lowered by up to menuRows[currentLevel3 - 1] * 16 in those units, never below
		// zero. Example: 300<<10 and viewHeight 100 give 200<<10; with 5 menu rows it becomes
		// 120<<10. currentLevel3 must be at least 1.
		Flags.cameraY2 = Flags.cacheCounter - (Flags.viewHeight << 10);
		final int n = Flags.menuRows[Flags.currentLevel3 - 1] * 16 << 10;
		if (Flags.cameraY2 > 0) {
			Flags.cameraY2 -= Math.min(Flags.cameraY2, n);
		}
		final Player2 currentLevel4;
		if ((currentLevel4 = Flags.currentLevel4) != null) {
			currentLevel4.update();
		}
		final int n2 = 255;
		Flags.cameraStartY = Flags.cameraY2;
		Flags.alpha = n2;
	}

	private static void resetStage(final long n) {
		Flags.hitCount = 0;
		Flags.menuPage = 0;
		Flags.fuseTicks = 0L;
		Flags.deathFlag = 0;
		Flags.activeEntity = null;
		Flags.endingIndex = Flags.cacheState;
		Flags.cameraX2 = 0;
		if (Flags.currentLevel3 == 2 || Flags.currentLevel3 == 5 || Flags.currentLevel3 == 11 || Flags.currentLevel3 == 20) {
			Flags.currentLevel = Flags.bombCount;
		}
		Flags.bulletCount = 0;
		// Must run before the camera calls below, because it produces the cameraY2 they use.
		computeScrollTarget();
		if (Flags.checkpointX > 0) {
			// With a checkpoint, the camera is placed relative to currentLevel4.x, so
			// currentLevel4 must be set in that case.
			clampCamera(Flags.currentLevel4.x - 24576, Flags.cameraY2);
		} else {
			scrollCamera(Flags.cameraX2, Flags.cameraY2);
		}
		refreshCamera();
		Flags.nextState = Flags.currentLevel3;
		setByteBufferIndex(1);
		Flags.bossActive = false;
		Flags.fadeTimer = 40;
		if (Flags.currentLevel3 == 5) {
			Flags.frameStride = 1024;
		}
		Flags.isSkipEnabled = (Flags.currentLevel3 != 15 && Flags.currentLevel3 != 22);
		// One update runs while the old gameState is still set; state 7 and the pending clear are
		// set afterwards.
		updateGame(n);
		Flags.gameState = 7;
		Flags.clearScreenPending = true;
		Flags.alpha = 255;
		Flags.lastSpawnY = Flags.bonusStep;
		Flags.counterP = 0;
	}

	// Stores n in the first free entry of array and returns that entry's index.
	private static int allocateSlot(final int n, final int[] array) {
		int i = 0;
		while (i < array.length) {
			final int n2;
			if ((n2 = array[i]) < 0 || Flags.actorList[n2] == null) {
				break;
			}
			++i;
		}
		array[i] = n;
		return i;
	}

	public static void registerObject(final Actor actor) {
		if (actor == null) {
			return;
		}
		// Searches the variant's slot range for its first empty slot. Example: counters {4, 9, …}
		// and variant 1 search slots 4 to 8.
		final int n = (actor.variant > 0) ? Flags.counters[actor.variant - 1] : 0;
		final int n2 = Flags.counters[actor.variant];
		int n3 = n;
		while (n3 < n2 && Flags.actorList[n3] != null) {
			++n3;
		}
		if (actor.type == 99) {
			allocateSlot(n3, Flags.itemIndex);
		}
		// Type 99 can also go on to the solid branch below, because this chain is separate from
		// the type 99 test. Solid actors keep their colWidths entry index in targetId.
		if (actor.type == 26) {
			allocateSlot(n3, Flags.actorIndex);
		} else if (actor.isSolid() && (Flags.currentLevel3 != 2 || actor.type != 11)) {
			((Player)actor).targetId = allocateSlot(n3, Flags.colWidths);
		}
		Flags.actorList[n3] = actor;
		// linkId records the final actorList index; buildObjectIndex uses it to translate
		// load-order references.
		Flags.actorList[n3].linkId = n3;
	}

	// Moves the loaded actors into their runtime lists and remaps stored references to the new indices.
	private static void buildObjectIndex() {
		int n = 0;
		if (Flags.itemCount3 > 0) {
			// Every index array starts at -1 so allocateSlot treats each entry as free.
			Flags.itemIndex = new int[Flags.itemCount3];
			for (int i = 0; i < Flags.itemCount3; ++i) {
				Flags.itemIndex[i] = -1;
			}
		}
		if (Flags.objectCount > 0) {
			Flags.colWidths = new int[Flags.objectCount];
			for (int j = 0; j < Flags.objectCount; ++j) {
				Flags.colWidths[j] = -1;
			}
		}
		if (Flags.doorCount > 0) {
			Flags.actorIndex = new int[Flags.doorCount];
			for (int k = 0; k < Flags.doorCount; ++k) {
				Flags.actorIndex[k] = -1;
			}
		}
		Flags.actorCount2 = Flags.counters[7];
		Flags.actorList = new Actor[Flags.actorCount2];
		if (Flags.enemyCount2 > 0) {
			Flags.enemies = new Actor[Flags.enemyCount2];
		}
		for (int l = 0; l < Flags.actorCount; ++l) {
			final Actor actor;
			if ((actor = Flags.actors2[l]) != null && actor.type >= 110 && actor.type <= 119) {
				// Enemies are numbered in their own sequence, so an enemy's linkId indexes
				// enemies, not actorList.
				actor.linkId = n;
				Flags.enemies[n++] = actor;
			} else {
				registerObject(actor);
			}
		}
		for (int n2 = 0; n2 < Flags.actorCount; ++n2) {
			final Actor actor;
			final int n3;
			// state[3] holds a load-order index into actors2, with 255 meaning none. It can only
			// be translated here, after every actor has been placed and before actors2 is
			// released.
			if ((actor = Flags.actors2[n2]) != null && (actor.type == 95 || actor.type == 43 || actor.isSpecial()) && (n3 = actor.state[3]) != 255) {
				actor.state[3] = Flags.actors2[n3].linkId;
			}
		}
		for (int n4 = 0; n4 < Flags.enemyCount2; ++n4) {
			final Actor actor;
			if ((actor = Flags.enemies[n4]).type == 115) {
				final int n5;
				if ((n5 = actor.state[4]) != 255) {
					actor.state[4] = Flags.actors2[n5].linkId;
				}
			} else if (actor.type == 110) {
				final int n6;
				if ((n6 = actor.state[5]) != 255) {
					actor.state[5] = Flags.actors2[n6].linkId;
				}
				final int n7;
				if ((n7 = actor.state[9]) != 255) {
					actor.state[9] = Flags.actors2[n7].linkId;
				}
				// For type 110, the rows of animationFrames chosen by state[3] whose first value
				// is above 1 hold an actor reference at position 2, which gets the same remapping.
				final int[][] array = Flags.animationFrames[actor.state[3]];
				for (int n8 = 0; n8 < array.length; ++n8) {
					final int[] array2;
					if ((array2 = array[n8])[0] > 1) {
						array2[2] = Flags.actors2[array2[2]].linkId;
					}
				}
			}
		}
		// Every reference now points into actorList or enemies, so the load-order array is
		// dropped.
		Flags.actors2 = null;
		Flags.actorCount = 0;
	}
}
