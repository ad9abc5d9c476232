/*
 * Holds the game's shared static state and runs one tick of level logic, with updateWorld as the
 * entry point. Each tick, updateWorld advances the notice queue and handles player death or
 * respawn. It then applies any pending screen change, scrolls the camera and updates the player
 * before the other actors. Last, it runs a routine picked by levelNumber. Actors live in actors
 * and triggerActors, and the tables actorSlots, listSlots and mapSlots map small ids to indices
 * in actors, with -1 marking an empty entry. unregisterActor clears one actor from these tables and
 * unloadLevel drops them all, while the boss routines are state machines on sequenceStep with
 * timerTicks as their countdown.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	//timers
	public static long keysPressedBuffer;
	public static long[] timerValues;
	public static long keysDoubled;
	public static long keysReleased;
	private static long elapsedTime3;
	public static int pressedKeys;
	public static boolean running;
	private static long elapsedTime4;
	public static Random random;
	private static final short[] shortTable;
	public static String appName;
	public static String errorText;
	public static String versionText;
	public static String titleText;
	public static String serverUrl;
	public static int[][] mapData;
	public static long timerTicks;
	public static int gameState;
	//sprites
	public static Sprite[] sprites;
	public static Camera playerActor;
	public static Enemy boss;
	public static Actor selectedActor;
	public static int musicTrack;
	//graphics
	public static int viewWidth;
	public static int viewHeight;
	public static int screenOffsetY;
	/**
	 * Queue of notice ids. eventCount is the index of the last entry and is -1 when the queue is
	 * empty. eventTimer counts down the ticks left for the front entry and is -1 before it starts.
	 */
	public static int[] eventQueue;
	public static int eventCount;
	public static int eventTimer;
	public static boolean awardLevel2;
	public static boolean awardLevel5;
	public static boolean awardLevel11;
	public static boolean canRestart;
	public static boolean profileAwardLevel2;
	public static boolean bossIntroTriggered;
	public static boolean endingTriggered;
	public static boolean saveEnabled;
	/**
	 * Ten scores kept in descending order by insertScore.
	 */
	public static int[] highScores;
	public static String[][] textPages;
	//menu
	public static int menuLimit;
	public static int menuCount;
	public static int menuTarget;
	public static int defaultMenuLimit;
	public static int errorCode;
	public static int menuScroll;
	public static int menuTop;
	public static int menuItemCount;
	public static int menuSelected;
	public static int menuRows;
	public static short[][] texts;
	public static short[] defaultCaption;
	public static int scrollIndex;
	public static long[] eventStamps;
	public static int loadStep;
	public static short[] loadingCaption;
	public static int menuState;
	public static int levelNumber;
	public static int highestLevel;
	public static int entranceIndex;
	//camera
	public static int cameraX;
	public static int cameraY;
	public static int cameraYStart;
	public static int levelHeight;
	public static int shakeX;
	public static int shakeY;
	//levels
	public static int actorCount;
	public static Actor[] actors;
	public static int spawnCount;
	/**
	 * Maps spawn ids, spawnCount of them, to indices in actors for kind 99 actors; -1 marks a free
	 * entry.
	 */
	public static int[] listSlots;
	public static int enemyCount;
	/**
	 * Enemy slot table with enemyCount entries, indexed by Enemy.slotIndex; getEnemy casts
	 * what it points to into Enemy.
	 */
	public static int[] actorSlots;
	public static int specialCount;
	/**
	 * Trigger actors of kinds 110..119, specialCount of them. params[2] is 0 while untriggered, 1
	 * once triggered and 2 once finished.
	 */
	public static Actor[] triggerActors;
	public static int keyCount;
	public static int[] mapSlots;
	public static long fuseTicks;
	/**
	 * Phase of the active boss routine; timerTicks serves as its tick countdown.
	 */
	public static byte sequenceStep;
	/**
	 * Each boss routine clears this on entry, and updateWorld calls it again only while it is set,
	 * so a routine that returns without setting it stops itself.
	 */
	public static boolean sequencePending;
	/**
	 * A non-zero value asks updateWorld to change to that screen once the notice queue is empty.
	 */
	public static int pendingScreen;
	public static int pendingSubState;
	public static int heroLives;
	public static int heroHealth;
	public static int heroScore;
	public static int savedScore;
	public static int[][] groupTable;
	public static boolean bossMode;
	public static int levelWidth;
	public static int readyBannerTimer;
	public static boolean hardMode;
	public static boolean practiceMode;
	public static boolean groupAdvanced;
	public static boolean showEnding;
	public static boolean mapReady;
	public static int bossStage;
	public static int bossLimit;
	public static int autoScrollStep;
	public static Actor activeSprite;
	public static int[][][] layerData;
	public static int bobOffset;

	public static void unregisterActor(Actor actor) {
		if (actor == null) {
			return;
		}
		// An index of -1 marks an actor already unregistered, so its list entry is cleared only
		// once.
		if (actor.index >= 0) {
			// kinds 110..119 live in the trigger list, all others in the actor list
			(actor.kind >= 110 && actor.kind <= 119 ? triggerActors : actors)[actor.index] = null;
		}
		// One actor may appear in several entries, so every matching entry is cleared, not just
		// the first.
		if (actor.kind == 99) {
			for (int i = 0; i < spawnCount; i++) {
				if (actor.index == listSlots[i]) {
					listSlots[i] = -1;
				}
			}
		} else if (actor.kind == 26) {
			for (int i = 0; i < keyCount; i++) {
				if (actor.index == mapSlots[i]) {
					mapSlots[i] = -1;
				}
			}
		} else if (actor.isEnemy()) {
			actorSlots[((Enemy) actor).slotIndex] = -1;
		}
		actor.index = -1;
	}

	private static void releaseActor(Actor actor) {
		if (actor != null) {
			actor.setRemoved(false);
		}
	}

	/**
	 * Drops all level tables and actors, and calls releaseActor on each. A full unload also calls
	 * unloadResources and clearSprites, while a partial one only clears mapReady so the map is
	 * rebuilt. The System.gc call comes last, after every reference is nulled.
	 */
	private static void unloadLevel(boolean full) {
		TextBank.reset(true);
		actorSlots = null;
		listSlots = null;
		mapSlots = null;
		enemyCount = 0;
		spawnCount = 0;
		keyCount = 0;
		releaseActor(playerActor);
		playerActor = null;
		releaseActor(boss);
		boss = null;
		// These loops are bounded by specialCount and actorCount, so they must run before those
		// counts are zeroed.
		for (int i = 0; i < specialCount; i++) {
			releaseActor(triggerActors[i]);
			triggerActors[i] = null;
		}
		triggerActors = null;
		specialCount = 0;
		if (actors != null) {
			for (int i = 0; i < actorCount; i++) {
				releaseActor(actors[i]);
				actors[i] = null;
			}
		}
		actors = null;
		actorCount = 0;
		if (layerData != null) {
			for (int i = 0; i < layerData.length; i++) {
				for (int j = 0; j < layerData[i].length; j++) {
					layerData[i][j] = null;
				}
				layerData[i] = null;
			}
		}
		layerData = null;
		if (full) {
			unloadResources();
			clearSprites();
		} else {
			mapReady = false;
		}
		pendingScreen = 0;
		pendingSubState = 0;
		System.gc();
	}

	/**
	 * Resets the notice queue to empty, then sets the score, health and lives, and saves only
	 * when saveEnabled is set.
	 */
	private static void levelStart(int score, int startHealth, int lives) {
		eventTimer = -1;
		eventCount = -1;
		heroScore = score;
		heroHealth = startHealth;
		heroLives = lives;
		if (saveEnabled) {
			saveProgress();
		}
	}

	private static void advanceLevel(boolean advanced) {
		// Crossing into a new group gives one life, capped at 6: 5 becomes 6, and 6 stays 6.
		if (advanced && heroLives < 6) {
			heroLives++;
		}
		entranceIndex = pendingSubState;
		levelNumber = pendingScreen;
		// Keeps the current score and refills health to 5.
		levelStart(heroScore, 5, heroLives);
		showLevelTitle();
	}

	private static void respawnPlayer() {
		// With no lives left the screen restarts with score and lives reset; otherwise play
		// resumes from savedScore.
		if (heroLives <= 0) {
			enterScreen(levelNumber);
		} else {
			levelStart(savedScore, 5, heroLives);
		}
		gameState = 9;
		loadStep = 0;
	}

	private static void enterScreen(int screen) {
		levelNumber = screen;
		entranceIndex = 0;
		savedScore = 0;
		// Starts with 3 lives in hardMode and 4 otherwise.
		levelStart(0, 5, hardMode ? 3 : 4);
	}

	private static void quitToMenu() {
		enterScreen(levelNumber);
		enterScene(0);
		loadStep = 0;
	}

	private static void showLevelTitle() {
		gameState = 6;
		loadStep = 0;
		int group = findGroupOf(levelNumber);
		// The group number is shown 1-based only on the first stage of a newly entered group:
		// group index 2 displays as 3.
		loadingCaption = levelNumber == groupTable[group][0] && groupAdvanced
				? TextBank.format(68, 1, new StringBuffer().append("").append(group + 1).toString())
				: defaultCaption;
	}

	private static void insertScore(int score) {
		for (int i = 0; i < 10; i++) {
			// Strictly greater, so a tie goes below the equal score already in the table. Entries
			// from i down shift one place and the tenth is dropped. Inserting 600 into [900, 500,
			// ...] puts it at index 1 and moves 500 to index 2; a score that beats no entry is
			// discarded.
			if (score > highScores[i]) {
				for (int j = 9; j > i; j--) {
					highScores[j] = highScores[j - 1];
				}
				highScores[i] = score;
				return;
			}
		}
	}

	private static void endGame() {
		if (!practiceMode) {
			insertScore(heroScore);
		}
		levelNumber = 1;
		entranceIndex = 0;
		saveProgress();
		showEnding = !practiceMode;
		enterScene(0);
	}

	private static void setCamera(int x, int y) {
		// Positions are scaled by 1024 per view pixel, so the view size is shifted left by 10 to
		// match levelWidth and levelHeight.
		int maxX = levelWidth - (viewWidth << 10);
		int maxY = levelHeight - (viewHeight << 10);
		if (x < 0) {
			x = 0;
		}
		// The upper clamp runs last, so a level smaller than the view leaves the camera at a
		// negative maxX.
		if (x > maxX) {
			x = maxX;
		}
		if (y < 0) {
			y = 0;
		}
		if (y > maxY) {
			y = maxY;
		}
		cameraX = x;
		cameraY = y;
		// Clearing the low 10 bits rounds the camera down to a whole pixel.
		cameraX &= ~0x3ff;
		cameraY &= ~0x3ff;
	}

	public static void moveCamera(int targetX, int targetY) {
		int maxX = levelWidth - (viewWidth << 10);
		int maxY = levelHeight - (viewHeight << 10);
		if (targetX < 0) {
			targetX = 0;
		}
		if (targetX > maxX) {
			targetX = maxX;
		}
		if (targetY < 0) {
			targetY = 0;
		}
		if (targetY > maxY) {
			targetY = maxY;
		}
		// ease towards the target, then apply the decaying shake
		if (3 * cameraX + targetX >> 2 > 0) {
			cameraX = 3 * cameraX + targetX >> 2;
		}
		cameraY = 3 * cameraY + targetY >> 2;
		// Shake is added after the clamp, so it can push the camera out of bounds. It then flips
		// sign at three quarters strength, 4096 becoming -3072 and then 2304, until it decays to
		// 0.
		cameraX += shakeX;
		cameraY += shakeY;
		shakeX = -(3 * shakeX) >> 2;
		shakeY = -(3 * shakeY) >> 2;
		cameraX &= ~0x3ff;
		cameraY &= ~0x3ff;
	}

	private static void updateWorld(long delta) {
		int startX = cameraX;
		int startY = cameraY;
		// The player's x relative to the camera, measured before this tick's scroll.
		int playerOffset = playerActor.posX - cameraX;

		// notice queue: each entry stays up for 45 ticks
		if (eventCount >= 0) {
			// Each front entry shows for 45 ticks before the rest shift down. With two entries
			// (eventCount 1), the first shows for 45 ticks, the second for 45 more, and then the
			// queue resets to -1.
			if (eventTimer == -1) {
				eventTimer = 45;
			} else if (eventTimer == 0) {
				if (eventCount == 0) {
					eventTimer = -1;
					eventCount = -1;
				} else {
					for (int i = 0; i < eventCount; i++) {
						eventQueue[i] = eventQueue[i + 1];
					}
					eventTimer = 45;
					eventCount--;
				}
			} else {
				eventTimer--;
			}
		}

		// A dead player freezes everything else. Game over or respawn waits until every queued
		// notice has been shown.
		if (playerActor.dead) {
			if (eventCount == -1) {
				if (heroLives <= 0) {
					canRestart = false;
					if (!practiceMode) {
						insertScore(heroScore);
					}
					enterScreen(levelNumber);
					enterScene(9);
					return;
				}
				respawnPlayer();
			}
			return;
		}

		if (gameState == 7) {
			// Bit 0 of pressedKeys requests the next screen; clearing pressedKeys makes one press
			// count once.
			if ((pressedKeys & 1) != 0) {
				pressedKeys = 0;
				pendingScreen = levelNumber + 1;
			}
			if (readyBannerTimer > 0) {
				readyBannerTimer--;
			}
		}

		// Triggers run before the transition check, so an exit touched this tick acts this same
		// tick.
		for (int i = 0; i < specialCount; i++) {
			updateTrigger(triggerActors[i]);
		}

		if (pendingScreen > 0) {
			if (eventCount == -1) {
				applyTrack(2);
				loadStep = 0;
				// highestLevel keeps the highest screen reached outside practice.
				if (!practiceMode && pendingScreen > highestLevel) {
					highestLevel = pendingScreen;
				}
				boolean advanced;
				groupAdvanced = advanced = findGroupOf(levelNumber) < findGroupOf(pendingScreen);
				// Play ends past screen 22, or in practice as soon as a new group is entered.
				if (pendingScreen > 22 || practiceMode && advanced) {
					endGame();
					return;
				}
				advanceLevel(advanced);
			}
			return;
		}

		int scroll;
		if (levelNumber == 5) {
			scroll = 0;
			// The camera moves by bobOffset every tick. While sequenceStep is 0 or 1, it steps 1024,
			// 2048, 3072, 4096, then flips to -1024 and runs the same way down. In any other phase
			// it only flips sign each tick.
			cameraY += bobOffset;
			if (sequenceStep != 0 && sequenceStep != 1) {
				bobOffset = -bobOffset;
			} else if (bobOffset > 0) {
				bobOffset += 1024;
				if (bobOffset > 3072) {
					bobOffset = -1024;
				}
			} else if (bobOffset < 0) {
				bobOffset -= 1024;
				if (bobOffset < -3072) {
					bobOffset = 1024;
				}
			}
		} else if (autoScrollStep > 0) {
			// Scrolls at the fixed speed autoScrollStep only while the player is more than 18432
			// units ahead of the camera and bossMode is off.
			scroll = playerOffset > 18432 && !bossMode ? autoScrollStep : 0;
		} else {
			// Scrolls by how far the player is past the line half a view minus 24576 units from
			// the left. With viewWidth 176 that line is at 65536, so a player at 70000 scrolls
			// 4464. Only a positive scroll is applied, so the camera never scrolls back.
			scroll = playerOffset - ((viewWidth >> 1 << 10) - 24576);
		}

		if (scroll > 0) {
			moveCamera(startX + scroll, startY);
			refreshMapView();
		}

		playerActor.update();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor == null || actor == playerActor) {
				continue;
			}
			if (actor.dead) {
				actor.setRemoved(true);
			} else if (actor.kind != 99 || !updateActor(actor)) {
				actor.update();
			}
		}

		if (levelNumber == 5) {
			if (sequencePending) {
				runWaveSequence();
			}
		} else if (levelNumber == 2) {
			updateSpawning();
		} else if (levelNumber == 11) {
			if (sequencePending) {
				runBossSequence();
			}
		} else if (levelNumber == 15) {
			if (sequencePending) {
				updateSpecialEvents();
			}
		} else if (levelNumber == 22) {
			if (sequencePending) {
				openExit();
			}
		} else if (levelNumber == 12) {
			// Level 12 calls this every tick, with no sequencePending gate.
			wakeWaveEnemy(2);
		}

		if (musicTrack == 11) {
			// Counts fuseTicks while musicTrack is 11; at 120 it switches musicTrack to 27 and
			// calls applyTrack(1).
			if (fuseTicks >= 120L) {
				musicTrack = 27;
				applyTrack(1);
				return;
			}
			fuseTicks++;
		}
	}

	private static boolean updateActor(Actor sprite) {
		boolean removed = false;
		//update position
		sprite.posY += sprite.params[4];
		if (sprite.params[4] > 0 && sprite.posY > sprite.params[2]) {
			sprite.posY = sprite.params[2];
			sprite.params[4] = 0;
			if (sprite.variant - 17 + 1 == 3 && sprite.params[5] <= 0) {
				removed = true;
			}
		}
		if (sprite.params[6] > 0) {
			// With params[6] set, the actor drops below the player's layer after passing params[0]
			// while one layer above it. Otherwise it is removed once below the bottom of the view.
			if (sprite.posY > sprite.params[0] && sprite.layer == playerActor.layer + 1) {
				sprite.moveToLayer(playerActor.layer - 1);
			} else if (sprite.posY > cameraY + (viewHeight << 10)) {
				removed = true;
			}
		}
		sprite.setPosition(sprite.posX + sprite.params[3], sprite.posY);
		if (bossStage == 2 && sprite.posY > bossLimit) {
			sprite.flags |= 0x300;
		}
		if (sprite.params[3] != 0) {
			sprite.pushing = true;
			int[] hitBox = sprite.box();
			// Stretches the trailing edge of the box back by the horizontal speed params[3], so
			// the box covers this tick's whole move.
			hitBox[sprite.params[3] > 0 ? 0 : 2] -= sprite.params[3];
			Enemy target = null;
			int closestDist = viewWidth << 10;
			for (int i = 0; i < enemyCount; i++) {
				Enemy e = getEnemy(i);
				if (e == null) {
					continue;
				}
				// Picks, among live overlapping enemies not in state 0 or 2, the one horizontally
				// closest to the player; only that one is hit.
				if (e.alive && Actor.overlaps(e.box(), hitBox) && e.state != 0 && e.state != 2) {
					int distance = Math.abs(playerActor.posX - e.posX);
					if (distance < closestDist) {
						target = e;
						closestDist = distance;
					}
				}
			}
			if (target != null) {
				// Damage is variant minus 72, so variant 77 deals 5.
				target.hit(4 + sprite.variant - 76);
				sprite.dead = true;
			}
			if (!sprite.solid) {
				removed = true;
			}
		}
		if (removed) {
			sprite.setRemoved(true);
		}
		return removed;
	}

	private static void updateTrigger(Actor sprite) {
		int[] params = sprite.params;
		// params[2] of 2 means done, so finished triggers are skipped, and nothing triggers while
		// the player is in state 12.
		if (params[2] == 2 || playerActor.state == 12) {
			return;
		}
		if (params[2] == 0) { //not triggered yet
			if (sprite.kind == 116) {
				// Returning leaves params[2] at 0, so the trigger is tested again next tick; kind
				// 116 fires once the player's x reaches params[3].
				if (playerActor.posX < params[3]) {
					return;
				}
			} else if (playerActor.state == 4
					|| (playerActor.state == 13 && playerActor.mode == 4)
					|| !Actor.overlaps(playerActor.box(), sprite.box())) {
				return;
			}
			params[2] = 1;
			if (sprite.kind == 110) { //script
				setCurrentScript(sprite);
			}
		}
		// Cases that break are marked done at the end; cases that return stay live and run every
		// tick.
		switch (sprite.kind) {
		case 110: //script
			if (sprite == activeSprite) {
				updateScript();
			}
			return;
		case 112: //level exit
			if (levelNumber == 2 || levelNumber == 5 || levelNumber == 11) {
				checkCompletion();
			}
			if (levelNumber == 2 && !awardLevel2) {
				awardLevel2 = true;
				profileAwardLevel2 = true;
				// Each notice is queued once, guarded by its shown flag, and its time is stamped
				// into eventStamps.
				eventQueue[++eventCount] = 11;
				eventStamps[3] = System.currentTimeMillis();
			}
			if (levelNumber == 5 && !awardLevel5) {
				awardLevel5 = true;
				bossIntroTriggered = true;
				eventQueue[++eventCount] = 13;
				eventStamps[4] = System.currentTimeMillis();
			}
			if (levelNumber == 11 && !awardLevel11) {
				awardLevel11 = true;
				endingTriggered = true;
				eventQueue[++eventCount] = 17;
				eventStamps[6] = System.currentTimeMillis();
			}
			// updateWorld sees this later in the same tick and moves to screen params[3] with
			// sub-state params[4].
			pendingScreen = params[3];
			pendingSubState = params[4];
			break;
		case 114:
			break;
		case 116:
			params[4]--;
			// The countdown is kept in params[4], so a new enemy is tried every 90 ticks.
			if (params[4] <= 0) { // spawn another kind 40 enemy, at most 5 alive
				params[4] = 90;
				int count = 0;
				for (int i = 0; i < enemyCount; i++) {
					Actor other = getEnemy(i);
					if (other != null && other.kind == 40) {
						count++;
					}
				}
				if (count < 5) {
					int[] enemyParams = new int[4];
					Enemy enemy = new Enemy(40, sprites[40], 1, sprite.posX, sprite.posY, 4, 0, enemyParams);
					registerEntity(enemy);
				}
			}
			// The spawner is marked done only after the camera has scrolled past it.
			if (sprite.posX < cameraX) {
				break;
			}
			return;
		case 117: // starts the linked script
			for (int i = 0; i < specialCount; i++) {
				Actor s = triggerActors[i];
				// Starts the first untriggered script whose params[9] holds this trigger's index.
				if (s.kind == 110 && s.params[2] == 0 && s.params[9] == sprite.index) {
					setCurrentScript(s);
					break;
				}
			}
			break;
		case 118:
			// Sets the level's right edge from params[3] in pixels; a value of 0 or less locks it
			// at the current right edge of the view.
			levelWidth = params[3] > 0 ? params[3] << 10 : cameraX + (viewWidth << 10);
			break;
		default:
			return;
		}
		params[2] = 2;
	}

	public static Enemy getEnemy(int id) {
		// id must be below enemyCount; a slot of -1 yields null.
		int slot = actorSlots[id];
		if (slot >= 0) {
			return (Enemy) actors[slot];
		}
		return null;
	}

	public static Actor getSpawnedActor(int idx) {
		int slot = listSlots[idx];
		if (slot >= 0) {
			return actors[slot];
		}
		return null;
	}

	public static Actor getPickupActor(int idx) {
		int slot = mapSlots[idx];
		if (slot >= 0) {
			return actors[slot];
		}
		return null;
	}

	public static Actor getActorAt(int idx) {
		if (idx >= 0) {
			return actors[idx];
		}
		return null;
	}

	// Boss-specific logic
	private static Enemy findBoss() {
		for (int i = 0; i < enemyCount; i++) {
			Enemy e = getEnemy(i);
			if (e != null && e.kind == 28) {
				return e;
			}
		}
		return null;
	}

	private static void spawnProjectile(Enemy boss, int angle) {
		int[] params = new int[4];
		// params[3] keeps the angle, so -1 marks a random projectile, which is how spawnBossAttack
		// counts them.
		params[3] = angle;
		Enemy proj = new Enemy(89, sprites[28], 0, 0, 0, boss.layer, 0, params);
		proj.parent = boss;
		int duration;
		if (angle >= 0) {
			// A fixed projectile starts at the boss with duration 4 + angle, so angle 5 lasts 9.
			duration = 4 + angle;
			proj.setPosition(boss.posX, boss.posY);
			proj.setAnim(65);
		} else {
			// Duration ranges from 4 to 9. The projectile starts at y 0 at cameraX + 12288 or at
			// cameraX + (viewWidth + 24) * 1024 - 36864, chosen with even odds.
			duration = 4 + (random.nextInt() & 0x7fffffff) % 6;
			proj.setPosition((random.nextInt() & 0x7fffffff) % 2 == 0 ? cameraX - 12288 + 24576
					: cameraX - 12288 + (viewWidth + 24 << 10) - 24576, 0);
			proj.setAnim(67);
		}
		proj.hits = 3;
		proj.setDuration(duration);
		registerEntity(proj);
	}

	private static void spawnBossAttack() {
		int normalCount = 0;
		for (int i = 0; i < enemyCount; i++) {
			Actor sprite = getEnemy(i);
			if (sprite != null && sprite.kind == 89 && sprite.params[3] == -1) {
				++normalCount;
			}
		}

		Enemy boss = findBoss();
		// bits 0..5 of params[5] mark which fixed projectiles have been fired
		int firedMask = boss.params[5];
		// With some bits clear and a 4-in-11 roll, the lowest missing fixed projectile is fired
		// and its bit set: 0b111011 fires angle 2 and becomes 63. Otherwise a random projectile is
		// fired only while fewer than 3 are alive.
		if (firedMask != 63 && (random.nextInt() & 0x7fffffff) % 11 < 4) {
			for (int i = 0; i < 6; i++) {
				if ((firedMask & (1 << i)) == 0) {
					spawnProjectile(boss, i);
					boss.params[5] |= (1 << i);
					return;
				}
			}
		} else if (normalCount < 3) {
			spawnProjectile(boss, -1);
		}
	}

	private static void runBossSequence() {
		sequencePending = false;
		Enemy boss;
		// Phase 0 fires all six fixed projectiles and marks them all fired. Phase 1 waits 22 ticks
		// and phase 2 switches the animation. Phase 3 attacks every 67 ticks until the boss has no
		// hits left, and phase 4 calls openExitIfClear. A missing boss sets the phase to -1, which
		// the default case leaves inactive.
		switch (sequenceStep) {
			case 0:
				boss = findBoss();
				if (boss == null) {
					sequenceStep = -1;
					return;
				}
				for (int i = 0; i < 6; i++) {
					spawnProjectile(boss, i);
				}
				boss.params[5] = 63;
				boss.params[6] = 6;
				sequenceStep = 1;
				return;
			case 1:
				boss = findBoss();
				boss.setAnim(61);
				sequenceStep = 2;
				timerTicks = 22;
				sequencePending = true;
				return;
			case 2:
				sequencePending = true;
				timerTicks--;
				if (timerTicks == 0) {
					timerTicks = 67;
					sequenceStep = 3;
					boss = findBoss();
					boss.setAnim(62);
					return;
				}
				break;
			case 3:
				boss = findBoss();
				if (boss == null) {
					return;
				}
				if (boss.hits <= 0) {
					sequenceStep = 4;
					return;
				}
				sequencePending = true;
				timerTicks--;
				if (timerTicks == 0) {
					timerTicks = 67;
					spawnBossAttack();
					return;
				}
				break;
			case 4:
				sequencePending = true;
				openExitIfClear();
				break;
			default:
				break;
		}
	}

	private static void runWaveSequence() {
		sequencePending = false;
		switch (sequenceStep) {
			case 0:
				timerTicks = 30;
				sequenceStep = 1;
				sequencePending = true;
				return;
			case 1:
				sequencePending = true;
				if (--timerTicks > 0) {
					return;
				}
				// Rolls 0..10 each tick after the wait; only 0 or 1 (2 in 11) wakes an enemy of
				// wave 0 or 1, trying the other wave as a fallback. Once neither can be woken,
				// the camera returns to cameraYStart and phase 2 begins. From then on updateWorld
				// flips bobOffset each tick, so the camera alternates by 1024.
				int rand = (random.nextInt() & 0x7fffffff) % 11;
				if (rand <= 1) {
					boolean woken = wakeWaveEnemy(rand == 0 ? 0 : 1);
					if (!woken) {
						woken = wakeWaveEnemy(rand == 0 ? 1 : 0);
					}
					if (!woken) {
						cameraY = cameraYStart;
						bobOffset = 1024;
						sequenceStep = 2;
						return;
					}
					timerTicks = 30;
					return;
				}
				break;
			case 2:
				// Phases 2 to 6 each wait until the previous waves are cleared before waking
				// the next. Wave 3 is woken once in phase 3 and twice in phase 4.
				if (isWaveCleared(0) && isWaveCleared(1)) {
					wakeWaveEnemy(2);
					sequenceStep = 3;
					return;
				}
				break;
			case 3:
				if (isWaveCleared(2)) {
					wakeWaveEnemy(3);
					sequenceStep = 4;
					return;
				}
				break;
			case 4:
				wakeWaveEnemy(3);
				wakeWaveEnemy(3);
				sequenceStep = 5;
				return;
			case 5:
				if (isWaveCleared(3)) {
					wakeWaveEnemy(4);
					timerTicks = 0;
					sequenceStep = 6;
					return;
				}
				break;
			case 6:
				if (isWaveCleared(4)) {
					wakeWaveEnemy(5);
					timerTicks = 0;
					sequenceStep = 7;
					return;
				}
				break;
			case 7:
				openExitIfClear();
				break;
			default:
				break;
		}
	}

	private static void updateSpecialEvents() {
		// Never sets sequencePending, so this runs on a tick only after sequencePending has been
		// set true again.
		sequencePending = false;
		Enemy enemy;
		boolean isKill = false;
		for (int i = 0; i < enemyCount; i++) {
			Actor sprite = getEnemy(i);
			if (sprite != null && sprite.kind == 36) {
				// Only the first kind 36 enemy decides whether its state is 2.
				isKill = sprite.state == 2;
				break;
			}
		}
		for (int i = 0; i < enemyCount; i++) {
			enemy = getEnemy(i);
			if (enemy == null) {
				continue;
			}
			if (isKill) {
				if (enemy.state != 13 && (enemy.kind == 38 || enemy.kind == 37)) {
					enemy.setAnim(2);
				}
			} else if (enemy.kind == 38 && enemy.state == 13
					&& 1 + (random.nextInt() & 0x7fffffff) % 10 <= 6) {
				enemy.setAnim(14);
				enemy.phase = 0;
				if (1 + (random.nextInt() & 0x7fffffff) % 10 > 6) {
					return;
				}
			}
		}
	}
}
