/*
 * Runs the level flow and per-tick world logic of the game on shared static state. It tears a
 * level down, and it sets score, bomb count and bonusLevel when a level starts, advances or is
 * retried. It also keeps a top-ten score table and steers the camera. updateGame is the per-tick
 * driver: it advances the event queue, handles the hero's removal, updates triggers, moves the
 * camera, updates the hero before every other actor, and then runs the scripted sequence of
 * certain levels. Positions are fixed point with 1024 units per pixel, and items and actors are
 * reached through index tables into actorList, where a negative entry means an empty slot.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas implements Runnable, PlayerListener {

   public static final int[] sectionBounds = new int[]{0, 44};
   public static final int[] LEVEL_STARTS = new int[]{0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
   public static int[] glyphPositions;
   public static int currentResourceIndex;
   public static int[] entrySizes;
   public static int exitStatus;
   public static int frameCount;
   private static byte[] byteBuffer;
   private static byte[] resourceIndex;
   public static int glyphGap;
   private static short[][] compositeParts;
   public static short[][] animations;
   private static int[] arcTable;
   public static int scrollX;
   public static boolean isSaving;
   public static int counterP;
   public static Random random;
   public static long timerTicks;
   /**
    * updateGame gives state 7 extra handling; showLevelTitle sets 6 and retryLevel sets 9.
    */
   public static int gameState;
   public static SpriteData[] sprites;
   public static boolean[] flagsSet;
   public static Player2 currentLevel4;
   public static Player background;
   public static int nextState;
   public static int viewWidth;
   public static int viewHeight;
   public static int cameraY;
   public static int hitCount;
   /**
    * Ids of queued events. eventCount is the index of the last entry and is -1 when the queue is
    * empty, and entries are pushed with ++eventCount.
    */
   public static int[] eventQueue;
   public static int eventCount;
   /**
    * Ticks left for the event at the head of eventQueue; -1 means no timer is running.
    */
   public static int blinkTimer;
   public static boolean firstPlantShown;
   public static boolean hasAxe;
   public static boolean hasShotgun;
   public static boolean hasMap;
   public static int dialogIndex;
   public static boolean hintPending1;
   public static boolean hintPending2;
   public static boolean hintPending3;
   public static boolean isTextShown;
   /**
    * Top-ten score table in descending order, kept by recordHighScore.
    */
   public static int[] choiceWeights;
   public static String[][] menuLabels;
   public static int levelTimer;
   public static short[] animTable;
   public static short[] defaultScript;
   public static int dotFrame;
   public static byte[][] animTable2;
   public static CharInputField dialog;
   public static int elapsedTicks;
   public static Vector actors;
   public static long[] timestamps;
   public static int frameIndex;
   public static short[] activeScript;
   public static int levelPhase;
   public static int currentLevel3;
   public static int animSpeed;
   public static int cheatCode;
   public static int levelFlags;
   /**
    * Camera position in fixed point, always stored as multiples of 1024 so the view lands on whole
    * pixels.
    */
   public static int cameraX2;
   public static int cameraY2;
   public static int cameraStartY;
   /**
    * Bottom bound of the world in fixed point; the camera Y limit is this value minus the view
    * height.
    */
   public static int cacheCounter;
   /**
    * Horizontal shake offset added by scrollCamera, which scales it by -3/4 on each call so it
    * alternates sign and fades; cameraVelY does the same vertically.
    */
   public static int cacheLimit;
   public static int cameraVelY;
   public static int actorCount;
   public static int actorCount2;
   /**
    * Slot table for all level actors; colWidths, itemIndex and actorIndex hold slot numbers into
    * it.
    */
   public static Actor[] actorList;
   public static int itemCount3;
   public static int[] itemIndex;
   public static int objectCount;
   public static int[] colWidths;
   public static int enemyCount2;
   public static Actor[] enemies;
   public static int doorCount;
   public static int[] actorIndex;
   public static long fuseTicks;
   /**
    * Step number of the current level's scripted sequence; the level 5 camera bob also reads it.
    */
   public static byte deathFlag;
   public static boolean isSkipEnabled;
   /**
    * A non-zero value asks updateGame to move to this level once the event queue has drained.
    */
   public static int pendingLevel;
   public static int frameLimit;
   /**
    * advanceLevel raises this count by one, up to 6, on a bonus; when it is zero or less, losing
    * the hero restarts the level through startLevel.
    */
   public static int bonusLevel;
   public static int bombCount;
   public static int bonusStep;
   public static int lastSpawnY;
   public static int[][] levelTable;
   public static boolean bossActive;
   /**
    * Right bound of the world in fixed point, used for the camera X limit and moved by type 118
    * triggers.
    */
   public static int endingIndex;
   public static int fadeTimer;
   public static boolean easyMode;
   public static boolean hasHighScore;
   public static boolean bonusWon;
   public static boolean bonusEnabled2;
   public static boolean introDone;
   public static int bgSpeed;
   public static int bgHeight;
   public static int bgWidth;
   public static Actor activeEntity;
   public static int[][][] animationFrames;
   /**
    * Per-tick vertical camera step used by level 5.
    */
   public static int frameStride;


   /**
    * Frees the current level: stops players, drops the index tables, and deactivates and nulls the
    * hero, the background, the triggers and every actor slot, then clears the frame tables. A full
    * unload also releases loaded resources; otherwise only introDone is reset.
    */
   private static void unloadLevel(boolean fullUnload) {
      stopAllPlayers(true);
      colWidths = null;
      itemIndex = null;
      actorIndex = null;
      objectCount = 0;
      itemCount3 = 0;
      doorCount = 0;
      deactivateActor((Actor) currentLevel4);
      currentLevel4 = null;
      deactivateActor((Actor) background);
      background = null;

      int i;
      // enemyCount2 bounds this loop, so it must still match the array here; it is zeroed only
      // afterwards.
      for(i = 0; i < enemyCount2; ++i) {
         deactivateActor((Actor) enemies[i]);
         enemies[i] = null;
      }

      enemies = null;
      enemyCount2 = 0;
      // actorList may be null when no level was loaded.
      if(actorList != null) {
         for(i = 0; i < actorCount2; ++i) {
            deactivateActor(actorList[i]);
            actorList[i] = null;
         }
      }

      actorList = null;
      actorCount2 = 0;
      if(animationFrames != null) {
         for(i = 0; i < animationFrames.length; ++i) {
            for(int k = 0; k < animationFrames[i].length; ++k) {
               animationFrames[i][k] = null;
            }

            animationFrames[i] = (int[][])null;
         }
      }

      animationFrames = (int[][][])null;
      if(fullUnload) {
         unloadResources();
         releaseResources();
      } else {
         introDone = false;
      }

      // Clears any pending transition so updateGame does not act on a stale request.
      pendingLevel = 0;
      frameLimit = 0;
      // Requests collection once all references above are dropped.
      System.gc();
   }

   /**
    * Resets the event queue and its timer, then stores score, bomb count and bonusLevel. The
    * parameters shadow the fields, hence the class-qualified stores. Progress is saved only while
    * isTextShown is set.
    */
   private static void setLevelState(int bonusStep, int bombCount, int bonusLevel) {
      blinkTimer = -1;
      eventCount = -1;
      Flags.bonusStep = bonusStep;
      Flags.bombCount = bombCount;
      Flags.bonusLevel = bonusLevel;
      if(isTextShown) {
         saveProgress();
      }

   }

   /**
    * Moves to pendingLevel, keeping the score and refilling bombs to 5. frameLimit, taken from the
    * exit trigger, becomes cheatCode for the new level.
    */
   private static void advanceLevel(boolean bonus) {
      if(bonus && bonusLevel < 6) {
         ++bonusLevel;
      }

      cheatCode = frameLimit;
      currentLevel3 = pendingLevel;
      setLevelState(bonusStep, 5, bonusLevel);
      showLevelTitle();
   }

   /**
    * With bonusLevel at zero or below, the level starts over from a zero score. Otherwise the
    * score falls back to lastSpawnY and bonusLevel is kept. Either way the game moves to state 9.
    */
   private static void retryLevel() {
      if(bonusLevel <= 0) {
         startLevel(currentLevel3);
      } else {
         setLevelState(lastSpawnY, 5, bonusLevel);
      }

      gameState = 9;
      frameIndex = 0;
   }

   /**
    * Fresh start of a level: score 0, 5 bombs, and bonusLevel 3 in easy mode or 4 otherwise.
    */
   private static void startLevel(int level) {
      currentLevel3 = level;
      cheatCode = 0;
      lastSpawnY = 0;
      setLevelState(0, 5, easyMode?3:4);
   }

   /**
    * Restarts the current level from scratch and enters stage 0.
    */
   private static void restartFromCheckpoint() {
      startLevel(currentLevel3);
      enterStage(0);
      frameIndex = 0;
   }

   /**
    * Enters the title state. The first level of a group shows a sprite built from text 68 and the
    * 1-based group number only when bonusWon is set; for example, group index 2 gives the text 3.
    * Every other level uses defaultScript.
    */
   private static void showLevelTitle() {
      gameState = 6;
      frameIndex = 0;
      int group = findGroupIndex(currentLevel3);
      if(currentLevel3 == levelTable[group][0] && bonusWon) {
         activeScript = loadSpriteFromText(68, 1, (new StringBuffer()).append("").append(group + 1).toString());
      } else {
         activeScript = defaultScript;
      }

   }

   // Inserts the score into the descending top-ten table
   private static void recordHighScore(int score) {
      // Ties go below the existing entry, and a score not above the tenth entry is dropped.
      // Example: with a table of 90, 80, 70 and a score of 85, the loop stops at i = 1, shifts 80
      // and the later entries down one place, losing the last one, and stores 85 at index 1.
      for(int i = 0; i < 10; ++i) {
         if(score > choiceWeights[i]) {
            for(int k = 9; k > i; --k) {
               choiceWeights[k] = choiceWeights[k - 1];
            }

            choiceWeights[i] = score;
            break;
         }
      }

   }

   /**
    * Ends a run: records the score unless hasHighScore is set, sets the level back to 1, saves,
    * and enters stage 0. bonusEnabled2 mirrors whether the score was recorded.
    */
   private static void endLevel() {
      if(!hasHighScore) {
         recordHighScore(bonusStep);
      }

      currentLevel3 = 1;
      cheatCode = 0;
      saveProgress();
      bonusEnabled2 = !hasHighScore;
      enterStage(0);
   }

   /**
    * Places the camera directly at the target without easing. The upper limits are the world size
    * minus the view size. If the world is narrower than the view, the limit is negative and wins,
    * because it is applied after the zero check.
    */
   private static void clampCamera(int x, int y) {
      int maxX = endingIndex - (viewWidth << 10);
      int maxY = cacheCounter - (viewHeight << 10);
      if(x < 0) {
         x = 0;
      }

      if(x > maxX) {
         x = maxX;
      }

      if(y < 0) {
         y = 0;
      }

      if(y > maxY) {
         y = maxY;
      }

      cameraX2 = x;
      cameraY2 = y;
      // Masking with -1024 clears the sub-pixel bits, so 5000 becomes 4096; negative values round
      // downward.
      cameraX2 = cameraX2 & -1024;
      cameraY2 = cameraY2 & -1024;
   }

   // Eases the camera towards the clamped target and applies a decaying shake
   public static void scrollCamera(int x, int y) {
      // The clamp matches clampCamera. The shake is added after it, so the camera can sit outside
      // the bounds by the shake amount.
      int maxX = endingIndex - (viewWidth << 10);
      int maxY = cacheCounter - (viewHeight << 10);
      if(x < 0) {
         x = 0;
      }

      if(x > maxX) {
         x = maxX;
      }

      if(y < 0) {
         y = 0;
      }

      if(y > maxY) {
         y = maxY;
      }

      // Each call moves a quarter of the remaining distance; from 0 towards 8192, the first step
      // gives 2048. With the masking below, steps under one pixel are dropped, so the camera can
      // settle less than four pixels short of the target.
      cameraX2 = 3 * cameraX2 + x >> 2;
      cameraY2 = 3 * cameraY2 + y >> 2;
      cameraX2 += cacheLimit;
      cameraY2 += cameraVelY;
      // Example of the shake: 4096 becomes -3072, then 2304, so it flips direction and shrinks by
      // a quarter on each call.
      cacheLimit = -(3 * cacheLimit) >> 2;
      cameraVelY = -(3 * cameraVelY) >> 2;
      cameraX2 = cameraX2 & -1024;
      cameraY2 = cameraY2 & -1024;
   }

   /**
    * One world tick. While the hero is removed, only the event queue advances until it drains;
    * then the run ends or the level is retried. While a level change is pending, only triggers
    * update until the queue drains and the change happens, so no other actor moves in the
    * meantime.
    */
   private static void updateGame(long frameTime) {
      int startX = cameraX2;
      int startY = cameraY2;
      // Hero's x relative to the camera's left edge, taken before the camera moves this tick.
      int heroOffset = currentLevel4.worldX - cameraX2;
      // Each queued event is shown for 45 ticks before the next one moves up
      if(eventCount >= 0) {
         // Shifting copies entries 1 to eventCount down by one. With two queued events, the head
         // shows for its 45 ticks, is shifted out, and the next one then gets 45 ticks of its own.
         if(blinkTimer == -1) {
            blinkTimer = 45;
         } else if(blinkTimer == 0) {
            if(eventCount == 0) {
               blinkTimer = -1;
               eventCount = -1;
            } else {
               for(int i = 0; i < eventCount; ++i) {
                  eventQueue[i] = eventQueue[i + 1];
               }

               blinkTimer = 45;
               --eventCount;
            }
         } else {
            blinkTimer = blinkTimer - 1;
         }
      }

      // Once the hero is gone and the queue is empty, a bonusLevel at zero or below ends the run:
      // hasMap is cleared, the score is recorded unless hasHighScore is set, and the level
      // restarts in stage 9. Otherwise retryLevel runs.
      if(((Actor) currentLevel4).removed) {
         if(eventCount == -1) {
            if(bonusLevel <= 0) {
               hasMap = false;
               if(!hasHighScore) {
                  recordHighScore(bonusStep);
               }

               startLevel(currentLevel3);
               enterStage(9);
               return;
            }

            retryLevel();
         }

      } else {
         if(gameState == 7) {
            // In state 7, an odd counterP requests the next level and is then cleared, so the
            // request is made once.
            if((counterP & 1) != 0) {
               counterP = 0;
               pendingLevel = currentLevel3 + 1;
            }

            if(fadeTimer > 0) {
               --fadeTimer;
            }
         }

         // Triggers update before the pending check, so a trigger hit this tick can set
         // pendingLevel at once.
         for(int i = 0; i < enemyCount2; ++i) {
            updateActor(enemies[i]);
         }

         if(pendingLevel > 0) {
            if(eventCount == -1) {
               playCue(2);
               frameIndex = 0;
               // animSpeed keeps the furthest level reached, except while hasHighScore is set.
               if(!hasHighScore && pendingLevel > animSpeed) {
                  animSpeed = pendingLevel;
               }

               boolean groupChanged;
               // Moving into a later levelTable group sets bonusWon and grants the bonus. Going
               // past level 22, or any group change while hasHighScore is set, ends the run
               // instead.
               bonusWon = groupChanged = findGroupIndex(currentLevel3) < findGroupIndex(pendingLevel);
               if(pendingLevel > 22 || hasHighScore && groupChanged) {
                  endLevel();
                  return;
               }

               advanceLevel(groupChanged);
               return;
            }
         } else {
            int scroll;
            if(currentLevel3 == 5) {
               // This level bobs the camera vertically instead of scrolling
               scroll = 0;
               // The additions run 1024, 2048, 3072, -1024, -2048, -3072 and then repeat, so the
               // camera moves 6144 units one way and back. When deathFlag is neither 0 nor 1, the
               // step just flips sign each tick and the camera alternates between two rows; a zero
               // step leaves it still.
               cameraY2 += frameStride;
               if(deathFlag != 0 && deathFlag != 1) {
                  frameStride = -frameStride;
               } else if(frameStride > 0) {
                  frameStride += 1024;
                  if(frameStride > 3072) {
                     frameStride = -1024;
                  }
               } else if(frameStride < 0) {
                  frameStride -= 1024;
                  if(frameStride < -3072) {
                     frameStride = 1024;
                  }
               }
            } else if(bgWidth > 0) {
               // Auto-scroll moves a fixed bgWidth per tick whenever the hero is more than 24
               // pixels into the view and no boss is active.
               scroll = heroOffset > 24576 && !bossActive?bgWidth:0;
            } else {
               // Follow mode scrolls by how far the hero is past a point 32 pixels left of the
               // view centre. With viewWidth 176, that point is 90112 - 32768 = 57344, so a hero
               // offset of 60000 scrolls 2656. Only positive values move the camera, so it never
               // scrolls back.
               scroll = heroOffset - ((viewWidth >> 1 << 10) - 32768);
            }

            if(scroll > 0) {
               scrollCamera(startX + scroll, startY);
               refreshCamera();
            }

            // The hero updates first; the loop below skips it by identity.
            currentLevel4.update();

            for(int i = 0; i < actorCount2; ++i) {
               Actor actor;
               if((actor = actorList[i]) != null && actor != currentLevel4) {
                  // Removed actors are released here instead of updated. Type 99 actors go through
                  // updateSprite, and actor.update runs only if updateSprite did not release them.
                  if(((Actor) actor).removed) {
                     actor.release(true);
                  } else if(((Actor) actor).type != 99 || !updateSprite(actor)) {
                     actor.update();
                  }
               }
            }

            // Each sequence clears isSkipEnabled on entry and sets it again to run on a later
            // tick. Levels 2 and 12 run their step every tick without that gate.
            if(currentLevel3 == 5) {
               if(isSkipEnabled) {
                  runSequenceB();
               }
            } else if(currentLevel3 == 2) {
               updateStage();
            } else if(currentLevel3 == 11) {
               if(isSkipEnabled) {
                  runSequenceA();
               }
            } else if(currentLevel3 == 15) {
               if(isSkipEnabled) {
                  runSequenceC();
               }
            } else if(currentLevel3 == 22) {
               if(isSkipEnabled) {
                  runSequenceD();
               }
            } else if(currentLevel3 == 12) {
               triggerEvent2(2);
            }

            if(nextState == 11) {
               // fuseTicks counts up while nextState is 11; at 120 it switches nextState to 27 and
               // plays cue 1. It is not reset here.
               if(fuseTicks >= 120L) {
                  nextState = 27;
                  playCue(1);
               } else {
                  ++fuseTicks;
               }
            }

         }
      }
   }

   // Moves a projectile; returns true when it was released
   private static boolean updateSprite(Actor sprite) {
      // state holds the motion: [4] is the vertical speed, [2] the landing row, [3] the horizontal
      // speed, and [0], [5] and [6] feed extra conditions. done becomes true when the sprite lands
      // as anim 19 with state[5] at zero or below, falls past the view bottom, or becomes
      // invisible after horizontal movement.
      boolean done = false;
      sprite.worldY += sprite.state[4];
      if(sprite.state[4] > 0 && sprite.worldY > sprite.state[2]) {
         sprite.worldY = sprite.state[2];
         sprite.state[4] = 0;
         if(sprite.animIndex - 17 + 1 == 3 && sprite.state[5] <= 0) {
            done = true;
         }
      }

      if(sprite.state[6] > 0) {
         // With state[6] set, a sprite that passes below state[0] while one variant above the hero
         // moves to one variant below the hero.
         if(sprite.worldY > sprite.state[0] && sprite.variant == currentLevel4.variant + 1) {
            sprite.setVariant(currentLevel4.variant - 1);
         } else if(sprite.worldY > cameraY2 + (viewHeight << 10)) {
            done = true;
         }
      }

      sprite.setPos(sprite.worldX + sprite.state[3], sprite.worldY);
      // With bgSpeed 2, sprites below bgHeight get bits 768 set.
      if(bgSpeed == 2 && sprite.worldY > bgHeight) {
         sprite.flags |= 768;
      }

      if(sprite.state[3] != 0) {
         // boundsDirty forces a fresh box. Then bounds[0] when moving in the positive direction,
         // or bounds[2] otherwise, is pulled back by the horizontal step, so the whole stretch
         // moved this tick is tested.
         sprite.boundsDirty = true;
         int[] bounds = sprite.getBounds();
         bounds[sprite.state[3] > 0?0:2] -= sprite.state[3];
         Player target = null;
         // Among overlapping interactive items not in phase 0 or 2, the one nearest the hero in x
         // wins, within one view width. Damage is animIndex - 72, so anim 77 deals 5.
         int bestDistance = viewWidth << 10;

         int distance;
         for(int i = 0; i < objectCount; ++i) {
            Player item;
            if((item = getItem(i)) != null && item.interactive && Actor.overlaps(item.getBounds(), bounds) && item.phase != 0 && item.phase != 2 && (distance = Math.abs(currentLevel4.worldX - item.worldX)) < bestDistance) {
               target = item;
               bestDistance = distance;
            }
         }

         if(target != null) {
            target.takeHit(4 + sprite.animIndex - 76);
            sprite.removed = true;
         }

         if(!sprite.visible) {
            done = true;
         }
      }

      if(done) {
         sprite.release(true);
      }

      return done;
   }

   /**
    * state[2] is the trigger stage: 0 waiting, 1 active, and 2 finished and ignored. Nothing runs
    * while the hero is in phase 12. A waiting type 116 wakes once the hero's x reaches state[3].
    * Any other type wakes when the hero overlaps it, unless the hero is in phase 4, or in phase 13
    * coming from 4. Each case either returns to stay active or sets finished, so stage 2 is stored
    * at the end.
    */
   private static void updateActor(Actor actor) {
      int[] state;
      int[] finished;
      if((state = actor.state)[2] != 2 && currentLevel4.phase != 12) {
         if(state[2] == 0) {
            if(actor.type == 116) {
               if(currentLevel4.worldX < state[3]) {
                  return;
               }
            } else if(currentLevel4.phase == 4 || currentLevel4.phase == 13 && currentLevel4.prevState == 4 || !Actor.overlaps(currentLevel4.getBounds(), actor.getBounds())) {
               return;
            }

            state[2] = 1;
            if(actor.type == 110) {
               setActiveEntity(actor);
            }
         }

         switch(actor.type) {
         case 110:
            // A type 110 runs only while it is the active entity, and it never finishes here.
            if(actor == activeEntity) {
               updateEntityState();
               return;
            }

            return;
         case 112:
            // Type 112 is a level exit. On levels 2, 5 and 11, it also grants that level's item
            // once, queuing a hint event and stamping the time. state[3] and state[4] become
            // pendingLevel and frameLimit for updateGame and advanceLevel.
            if(currentLevel3 == 2 || currentLevel3 == 5 || currentLevel3 == 11) {
               checkCompletion();
            }

            if(currentLevel3 == 2 && !firstPlantShown) {
               firstPlantShown = true;
               hintPending1 = true;
               // eventCount starts at -1, so the first push lands at index 0.
               eventQueue[++eventCount] = 11;
               timestamps[3] = System.currentTimeMillis();
            }

            if(currentLevel3 == 5 && !hasAxe) {
               hasAxe = true;
               hintPending2 = true;
               eventQueue[++eventCount] = 13;
               timestamps[4] = System.currentTimeMillis();
            }

            if(currentLevel3 == 11 && !hasShotgun) {
               hasShotgun = true;
               hintPending3 = true;
               eventQueue[++eventCount] = 17;
               timestamps[6] = System.currentTimeMillis();
            }

            pendingLevel = state[3];
            frameLimit = state[4];
            finished = state;
            break;
         case 114:
            finished = state;
            break;
         case 116:
            // Spawner: every 90 ticks adds a type 40 object while fewer than five exist
            state[4]--;
            if(state[4] <= 0) {
               state[4] = 90;
               Object unused = null;
               int existing = 0;

               for(int i = 0; i < objectCount; ++i) {
                  Actor item;
                  if((item = getItem(i)) != null && item.type == 40) {
                     ++existing;
                  }
               }

               if(existing < 5) {
                  int[] params = new int[4];
                  // Spawned objects use sprite 40 at the spawner's position.
                  registerObject(new Player(40, sprites[40], 1, actor.worldX, actor.worldY, 4, 0, params));
               }
            }

            // The spawner finishes once the camera's left edge has passed its x; until then it
            // stays active.
            if(actor.worldX < cameraX2) {
               finished = state;
               break;
            }

            return;
         case 117:
            // Wakes the first waiting type 110 trigger whose state[9] matches this actor's linkId,
            // making it the active entity.
            for(int i = 0; i < enemyCount2; ++i) {
               if(((Actor) enemies[i]).type == 110 && enemies[i].state[2] == 0 && enemies[i].state[9] == actor.linkId) {
                  setActiveEntity(enemies[i]);
                  break;
               }
            }

            finished = state;
            break;
         case 118:
            // Sets the right world bound to state[3] pixels in fixed point. When state[3] is zero
            // or less, the bound is the current right edge of the view, which locks scrolling
            // there.
            endingIndex = state[3] > 0?state[3] << 10:cameraX2 + (viewWidth << 10);
            finished = state;
            break;
         default:
            // Other types stay in their current stage.
            return;
         }

         finished[2] = 2;
      }
   }

   /**
    * Maps an item index through colWidths into actorList, and a negative slot gives null. getActor
    * and getActorAt do the same through itemIndex and actorIndex.
    */
   public static Player getItem(int index) {
      int slot;
      if ((slot = colWidths[index]) >= 0) {
         return (Player) actorList[slot];
      } else {
         return null;
      }
   }

   public static Actor getActor(int index) {
      int slot;
      if ((slot = itemIndex[index]) >= 0) {
         return actorList[slot];
      } else {
         return null;
      }
   }

   public static Actor getActorAt(int index) {
      int slot;
      if ((slot = actorIndex[index]) >= 0) {
         return actorList[slot];
      } else {
         return null;
      }
   }

   /**
    * Takes a slot number directly; a negative number gives null.
    */
   public static Actor getActorByIndex(int index) {
      return index >= 0?actorList[index]:null;
   }

   /**
    * Returns the first item of type 28, or null when there is none.
    */
   private static Player findHero() {
      Object unused = null;

      for(int i = 0; i < objectCount; ++i) {
         Player item;
         if((item = getItem(i)) != null && ((Actor) item).type == 28) {
            return item;
         }
      }

      return null;
   }

   // A non-negative slot spawns at the parent; -1 spawns at a random screen edge
   private static void spawnItem(Player parent, int slot) {
      // The child is type 89 on sprite 28, attached to the parent, with params[3] carrying the
      // slot.
      int[] params;
      (params = new int[4])[3] = slot;
      Player child;
      (child = new Player(89, sprites[28], 0, 0, 0, parent.variant, 0, params)).attached = parent;
      int minRoll = 0;
      int frame;
      int anim;
      // An attached child uses anim 4 + slot at the parent's position, with frame 65. A loose
      // child picks anim 4 to 9 at random and starts at y 0, 16 pixels inside the left or right
      // view edge with equal chance, using frame 67.
      if(slot >= 0) {
         anim = 4 + slot;
         child.setPos(parent.worldX, parent.worldY);
         frame = 65;
      } else {
         anim = 4 + (minRoll + (random.nextInt() & Integer.MAX_VALUE) % 6);
         int x = minRoll + (random.nextInt() & Integer.MAX_VALUE) % 2 == 0?cameraX2 - 16384 + 32768:cameraX2 - 16384 + (viewWidth + 32 << 10) - 32768;
         child.setPos(x, 0);
         frame = 67;
      }

      child.onFrame(frame);
      child.ammo = 3;
      child.setAnim(anim);
      registerObject(child);
   }

   /**
    * Counts loose children, which are those with state[3] of -1. If the hero still has a free
    * slot, a 4 in 11 roll fills the lowest free one and sets its bit; for example, mask 5 fills
    * slot 1 and becomes 7. If every slot is taken or the roll fails, a loose child spawns while
    * fewer than three exist.
    */
   private static void trySpawnEnemy() {
      int looseCount = 0;
      int minRoll = 0;
      Object unused = null;

      for(int i = 0; i < objectCount; ++i) {
         Actor item;
         if((item = getItem(i)) != null && item.type == 89 && item.state[3] == -1) {
            ++looseCount;
         }
      }

      Player hero;
      int usedSlots;
      // Bit mask of the six slots; 63 means all are taken
      if((usedSlots = (hero = findHero()).state[5]) != 63 && minRoll + (random.nextInt() & Integer.MAX_VALUE) % 11 < 4) {
         for(int i = 0; i < 6; ++i) {
            if((usedSlots & 1 << i) == 0) {
               spawnItem(hero, i);
               hero.state[5] |= 1 << i;
               return;
            }
         }
      } else if(looseCount < 3) {
         spawnItem(hero, -1);
      }

   }

   /**
    * Level 11 script driven by deathFlag. Step 0 attaches all six children, fills the slot mask
    * and sets state[6] to 6; with no hero, it sets deathFlag to -1, which matches no step. Step 1
    * sets frame 61 and a 22-tick wait. Step 2 then sets frame 62 and a 67-tick period. Step 3
    * tries a spawn each period until the hero's ammo reaches zero. Step 4 calls updateUnitFlags
    * every tick.
    */
   private static void runSequenceA() {
      isSkipEnabled = false;
      switch(deathFlag) {
      case 0:
         Object unused = null;
         Player hero;
         if((hero = findHero()) == null) {
            deathFlag = -1;
            return;
         }

         for(int i = 0; i < 6; ++i) {
            spawnItem(hero, i);
         }

         hero.state[5] = 63;
         hero.state[6] = 6;
         deathFlag = 1;
         return;
      case 1:
         findHero().onFrame(61);
         deathFlag = 2;
         timerTicks = 22L;
         isSkipEnabled = true;
         return;
      case 2:
         isSkipEnabled = true;
         --timerTicks;
         if(timerTicks == 0L) {
            timerTicks = 67L;
            deathFlag = 3;
            findHero().onFrame(62);
         }
         break;
      case 3:
         Player current;
         if((current = findHero()) == null) {
            return;
         }

         if(current.ammo <= 0) {
            deathFlag = 4;
            return;
         }

         isSkipEnabled = true;
         --timerTicks;
         if(timerTicks == 0L) {
            timerTicks = 67L;
            trySpawnEnemy();
            return;
         }
         break;
      case 4:
         isSkipEnabled = true;
         updateUnitFlags();
         return;
      }

   }

   /**
    * Level 5 script. After a 30-tick wait, every tick rolls 0 to 10. On 0 or 1, a 2 in 11 chance,
    * it wakes a group 0 or group 1 item, trying the other group if the first has none, and
    * restarts the wait. Once neither group can be woken, it resets the camera to cameraStartY,
    * starts the bob and moves to step 2. Steps 2 to 6 wake later groups as earlier ones clear, and
    * step 7 calls updateUnitFlags.
    */
   private static void runSequenceB() {
      isSkipEnabled = false;
      switch(deathFlag) {
      case 0:
         timerTicks = 30L;
         deathFlag = 1;
         isSkipEnabled = true;
         return;
      case 1:
         isSkipEnabled = true;
         --timerTicks;
         if(timerTicks > 0L) {
            return;
         }

         int roll = 0 + (random.nextInt() & Integer.MAX_VALUE) % 11;
         if(roll <= 1) {
            boolean triggered;
            if(!(triggered = triggerEvent2(roll == 0?0:1))) {
               triggered = triggerEvent2(roll == 0?1:0);
            }

            if(!triggered) {
               cameraY2 = cameraStartY;
               frameStride = 1024;
               deathFlag = 2;
               return;
            }

            timerTicks = 30L;
            return;
         }

         return;
      case 2:
         if(isStageClear(0) && isStageClear(1)) {
            triggerEvent2(2);
            deathFlag = 3;
            return;
         }

         return;
      case 3:
         if(isStageClear(2)) {
            triggerEvent2(3);
            deathFlag = 4;
            return;
         }

         return;
      case 4:
         // Each call wakes at most one item, so this wakes up to two group 3 items.
         triggerEvent2(3);
         triggerEvent2(3);
         deathFlag = 5;
         return;
      case 5:
         if(isStageClear(3)) {
            triggerEvent2(4);
            timerTicks = 0L;
            deathFlag = 6;
            return;
         }

         return;
      case 6:
         if(isStageClear(4)) {
            triggerEvent2(5);
            timerTicks = 0L;
            deathFlag = 7;
            return;
         }

         return;
      case 7:
         updateUnitFlags();
         return;
      default:
      }
   }

   /**
    * Level 15 script. The first type 36 item acts as a switch that is on when its phase is 2.
    * While it is on, every type 37 or 38 item not in phase 13 gets frame 2. While it is off, each
    * type 38 item in phase 13 has a 6 in 10 chance to get frame 14 with its points cleared, and
    * after each such change a 4 in 10 roll ends the pass.
    */
   private static void runSequenceC() {
      isSkipEnabled = false;
      int switchOn = 0;
      Object unused = null;

      int i;
      Actor lever;
      for(i = 0; i < objectCount; ++i) {
         if((lever = getItem(i)) != null && lever.type == 36) {
            switchOn = ((Actor) lever).phase == 2?1:0;
            break;
         }
      }

      for(i = 0; i < objectCount; ++i) {
         Player item;
         if((item = getItem(i)) != null) {
            if(switchOn != 0) {
               if(item.phase != 13 && (((Actor) item).type == 38 || ((Actor) item).type == 37)) {
                  item.onFrame(2);
               }
            } else if(((Actor) item).type == 38 && item.phase == 13 && 1 + (random.nextInt() & Integer.MAX_VALUE) % 10 <= 6) {
               item.onFrame(14);
               item.points = 0;
               if(1 + (random.nextInt() & Integer.MAX_VALUE) % 10 > 6) {
                  return;
               }
            }
         }
      }

   }

   /**
    * Level 22 script: sets the first type 112 trigger to stage 1, so its exit runs on the next
    * updateActor pass without the hero touching it.
    */
   private static void runSequenceD() {
      isSkipEnabled = false;

      for(int i = 0; i < enemyCount2; ++i) {
         if(((Actor) enemies[i]).type == 112) {
            enemies[i].state[2] = 1;
            return;
         }
      }

   }

   /**
    * Wakes the first visible type 17 item of the given group that is still in phase 50. It makes
    * the item interactive, sets frame 54 for group 5 or 51 otherwise, and clears bits 768. Returns
    * false when no item qualifies.
    */
   private static boolean triggerEvent2(int group) {
      Object unused = null;

      for(int i = 0; i < objectCount; ++i) {
         Player item;
         if((item = getItem(i)) != null && ((Actor) item).type == 17 && item.state[3] == group && item.phase == 50 && ((Actor) item).visible) {
            item.interactive = true;
            item.onFrame(group == 5?54:51);
            item.flags &= -769;
            return true;
         }
      }

      return false;
   }

   /**
    * True when every item in the group, of any type, is in phase 53 or 55; a group with no items
    * counts as clear.
    */
   private static boolean isStageClear(int group) {
      Object unused = null;

      for(int i = 0; i < objectCount; ++i) {
         Actor item;
         if((item = getItem(i)) != null && item.state[3] == group && ((Actor) item).phase != 55 && ((Actor) item).phase != 53) {
            return false;
         }
      }

      return true;
   }

}
