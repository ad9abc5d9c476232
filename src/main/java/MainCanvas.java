/*
 * Parses a packed level resource into game objects, then rewrites the links between those objects
 * from record indices to final slot indices. loadLevel runs in one of two modes over the same
 * bytes. The non-fresh mode only clears and sets the spriteNeeded flags, tallies the counters and
 * records exitX. The fresh mode builds objects into the loadedActors staging buffer and reads the
 * trailing action tables. resolveObjectLinks then reads that buffer, actionTable and counters[7],
 * splits the objects between triggerActors and registerSprite, rewrites their references and
 * releases the buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener {
   /**
    * Entry range passed to loadResourceSet when the level resource set is opened.
    */
   public static final int[] levelFileBounds = new int[]{0, 44};
   public static String statusText;
   private static char[] charBuffer;
   public static byte layoutMode;
   public static int loadedCount;
   public static int bonus;
   public static Sprite[] sprites;
   /**
    * Per-sprite-index flags set by the non-fresh pass; their count also sets loadBatchSize.
    */
   public static boolean[] spriteNeeded;
   public static int loadBatchSize;
   public static Level player;
   public static Actor2 bossMob;
   public static int itemCursor;
   public static int curLevel;
   public static int entranceIndex;
   /**
    * Raw bytes of the current level, held only while loadLevel parses them and cleared at its end.
    */
   private static byte[] levelData;
   /**
    * Length of the loadedActors staging buffer; resolveObjectLinks resets it to 0 when the buffer
    * is dropped.
    */
   public static int loadedActorCount;
   /**
    * Staging buffer indexed by record position; links inside objects refer to these indices until
    * resolveObjectLinks rewrites them.
    */
   public static Actor3[] loadedActors;
   public static int actorSlots;
   public static Actor3[] actors;
   public static int itemSlots;
   public static int[] itemIndex;
   public static int actorCount;
   public static int[] enemySlots;
   public static int specialCount;
   public static Actor3[] triggerActors;
   public static int doorCount;
   public static int[] doorIndex;
   /**
    * Eight tallies that the non-fresh pass clears and fills, then turns into running totals, so
    * counters[7] ends as the grand total.
    */
   public static int[] counters;
   /**
    * Player start x in fixed point (pixels shifted left by 10), or -1 when no exit record matched
    * entranceIndex.
    */
   public static int exitX;
   public static int groundMode;
   /**
    * One row of steps per trailing table record in the level data, six ints per step.
    */
   public static int[][][] actionTable;

   // Moves the loaded objects into their final arrays and rewrites object references to slot indices.
   private static void resolveObjectLinks() {
      // Next free index in triggerActors; after the first loop it equals the number of kind 110 to
      // 119 objects found.
      int triggerIndex = 0;
      // Each slot array is sized by its counter and filled with -1 so empty slots can be told
      // apart from slot 0.
      if(itemSlots > 0) {
         itemIndex = new int[itemSlots];

         for(int i = 0; i < itemSlots; i++) {
            itemIndex[i] = -1;
         }
      }

      if(actorCount > 0) {
         enemySlots = new int[actorCount];

         for(int i = 0; i < actorCount; i++) {
            enemySlots[i] = -1;
         }
      }

      if(doorCount > 0) {
         doorIndex = new int[doorCount];

         for(int i = 0; i < doorCount; i++) {
            doorIndex[i] = -1;
         }
      }

      // counters[7] holds the sum of all eight tallies only after a non-fresh loadLevel pass has
      // built the running totals.
      actorSlots = counters[7];
      actors = new Actor3[actorSlots];
      if(specialCount > 0) {
         triggerActors = new Actor3[specialCount];
      }

      Actor3 resolved;
      int i;
      // Splits the buffer: kinds 110 to 119 go into triggerActors and get their index there as
      // slot; every other entry goes to registerSprite.
      for(i = 0; i < loadedActorCount; ++i) {
         if((resolved = loadedActors[i]) != null && resolved.kind >= 110 && resolved.kind <= 119) {
            resolved.slot = triggerIndex;
            triggerActors[triggerIndex++] = resolved;
         } else {
            registerSprite(resolved);
         }
      }

      int link;
      // A second loop is needed because a link may point at a record later in the buffer, whose
      // slot is only known once the first loop has finished.
      for(i = 0; i < loadedActorCount; ++i) {
         if((resolved = loadedActors[i]) != null) {
            if(resolved.kind == 95 || resolved.kind == 43 || resolved.hasLink()) {
               // 255 marks an empty link; any other value is a buffer index and is replaced by
               // that object's slot, for example buffer index 7 with slot 2 becomes 2.
               if((link = resolved.values[3]) != 255) {
                  resolved.values[3] = loadedActors[link].slot;
               }
            }
         }
      }

      // Static objects keep their links in other fields: kind 115 uses values[4], kind 110 uses
      // values[5] and values[9].
      for(i = 0; i < specialCount; ++i) {
         if((resolved = triggerActors[i]).kind == 115) {
            if((link = resolved.values[4]) != 255) {
               resolved.values[4] = loadedActors[link].slot;
            }
         } else if(resolved.kind == 110) {
            if((link = resolved.values[5]) != 255) {
               resolved.values[5] = loadedActors[link].slot;
            }

            if((link = resolved.values[9]) != 255) {
               resolved.values[9] = loadedActors[link].slot;
            }

            // values[3] picks the action table row owned by this kind 110 object.
            int[][] steps = actionTable[resolved.values[3]];

            for(int s = 0; s < steps.length; ++s) {
               // Steps of kind 2 and above store a buffer index in field 2, so it is turned into a
               // slot; kind 1 steps keep field 2 as read.
               if(steps[s][0] > 1) {
                  steps[s][2] = loadedActors[steps[s][2]].slot;
               }
            }
         }
      }

      // Dropping the buffer here means every record-index link must already be resolved; calling
      // this twice would fail on the null buffer.
      loadedActors = null;
      loadedActorCount = 0;
   }

   // Parses the current level; with fresh == false only the resource flags and counters are gathered.
   private static void loadLevel(boolean fresh) {
      // Resource entries are odd-numbered per level: level 1 reads entry 1, level 2 reads entry 3,
      // level 3 reads entry 5.
      loadResourceSet("levels", 44, levelFileBounds);
      levelData = readResourceEntry(1 + (curLevel - 1 << 1));
      syncResources();
      // The counting pass starts from cleared flags and no exit position, so results from an
      // earlier level do not carry over.
      if(!fresh) {
         for(int i = 0; i < spriteNeeded.length; ++i) {
            spriteNeeded[i] = false;
         }

         exitX = -1;
      }

      short firstParam = 0;
      short secondParam = 0;
      short variant = 0;
      short group = 0;
      int objectCounter = 0;
      short playerGroup = 0;
      int bonusCounted = 0;
      int[] params = null;
      // Byte 2 holds the record count, so the first record starts at offset 3.
      int pos = 2;
      // Starting values for the counters that size the slot arrays in resolveObjectLinks; case 99
      // and case 26 raise them during the fresh pass.
      if(fresh) {
         itemSlots = 1;
         actorCount = 25;
         specialCount = 0;
         doorCount = 0;
      }

      for(int i = 0; i < 8; ++i) {
         if(!fresh) {
            counters[i] = 0;
         }
      }

      short objectCount = unsignedByteAt(levelData, 2);
      pos++;
      if(fresh) {
         // Five extra entries leave room for the action table actors, which are placed at
         // objectCount + t.
         loadedActorCount = objectCount + 5;
         loadedActors = new Actor3[loadedActorCount];
      }

      // Both passes must advance pos by exactly the same number of bytes for each record type, or
      // every later record is misread; cases that read only in the fresh pass still skip the bytes
      // in the other pass.
      for(int index = 0; index < objectCount; ++index) {
         // Every record starts with a type byte and little-endian x and y shorts, five bytes in
         // all.
         short type = unsignedByteAt(levelData, pos);
         pos++;
         int x = littleEndianShortAt(levelData, pos);
         pos += 2;
         int y = littleEndianShortAt(levelData, pos);
         pos += 2;
         // Types 110 to 119 carry two parameter bytes; every other type carries a variant byte and
         // a group byte, and the counting pass tallies the group.
         if(type >= 110 && type <= 119) {
            firstParam = unsignedByteAt(levelData, pos);
            pos++;
            secondParam = unsignedByteAt(levelData, pos);
            pos++;
            if(fresh) {
               params = new int[5];
            }
         } else {
            variant = unsignedByteAt(levelData, pos);
            pos++;
            group = unsignedByteAt(levelData, pos);
            pos++;
            if(!fresh) {
               ++counters[group];
            }
         }

         switch(type) {
         case 0:
            playerGroup = group;
            if(fresh) {
               int[] playerParams = new int[7];
               // Positions are stored shifted left by 10, so a tile y of 3 becomes 3072.
               playerParams[2] = y << 10;
               int startX = x << 10;
               // An exit position recorded by the earlier counting pass replaces the record's own
               // x as the player's start.
               if(exitX > 0) {
                  startX = exitX;
               }

               // The byte after the group is passed to the player; both passes skip it with the
               // ++pos below.
               player = new Level(0, sprites[0], variant, startX, y << 10, group, unsignedByteAt(levelData, pos), playerParams);
               setActor(index, player);
            } else {
               spriteNeeded[0] = true;
               // Sprite slot 44 is needed only when groundMode is 2.
               spriteNeeded[44] = groundMode == 2;
            }

            ++pos;
            break;
         case 1:
            if(fresh) {
               sprites[1].animation.setState(0);
               if(sprites[1].altAnimation != null) {
                  sprites[1].altAnimation.setState(0);
               }
            }

            if(!fresh && curLevel == 1) {
               ++counters[2];
            }

            pos = addObjectOfType(index, fresh, levelData, pos, type, variant, x, y, group, params);
            break;
         case 2:
         case 13:
         case 20:
            if(fresh) {
               params = new int[4];
            } else {
               spriteNeeded[3] = true;
               if(type == 20) {
                  ++counters[group - 1];
               } else {
                  ++counters[group + 1];
               }
            }

            pos = addObjectOfType(index, fresh, levelData, pos, type, variant, x, y, group, params);
            break;
         // Types 37 and 38 force variant 0 and then fall through to the plain handling shared with
         // the cases below.
         case 37:
         case 38:
            variant = 0;
         case 4:
         case 7:
         case 15:
         case 19:
         case 24:
         case 41:
            pos = addObjectOfType(index, fresh, levelData, pos, type, variant, x, y, group, params);
            break;
         case 5:
            if(!fresh) {
               ++counters[6];
            }
            pos = addObjectOfType(index, fresh, levelData, pos, type, variant, x, y, group, params);
            break;
         case 6:
            if(fresh) {
               params = new int[6];
            } else {
               ++counters[4];
            }

            pos = addObjectOfType(index, fresh, levelData, pos, 6, variant, x, y, group, params);
            break;
         case 11:
            if(fresh) {
               params = new int[5];
            } else {
               ++counters[group];
            }

            pos = addObjectOfType(index, fresh, levelData, pos, 11, variant, x, y, group, params);
            // On level 2 each type 11 record lowers actorCount, which later sizes enemySlots.
            if(curLevel == 2) {
               --actorCount;
            }
            break;
         case 14:
            pos = addObject(index, fresh, levelData, pos, 14, 14, variant, x, y, group, params);
            break;
         case 16:
            if(!fresh) {
               ++counters[2];
            }

            pos = addObjectOfType(index, fresh, levelData, pos, type, variant, x, y, group, params);
            break;
         case 17:
            if(fresh) {
               params = new int[5];
               // The extra byte is stored as params[3] in the fresh pass and skipped by the ++pos
               // below in both passes.
               params[3] = unsignedByteAt(levelData, pos);
            } else {
               spriteNeeded[18] = true;
            }

            ++pos;
            pos = addObjectOfType(index, fresh, levelData, pos, 17, variant, x, y, group, params);
            break;
         case 22:
            if(fresh) {
               params = new int[1];
            }

            pos = addObject(index, fresh, levelData, pos, 22, 22, variant, x, y, group, params);
            break;
         case 23:
            if(!fresh) {
               ++counters[playerGroup + 1];
            }

            // Types 23, 34 and 92 are built by spawnFromTemplate with template 0, 2 and 1
            // respectively.
            pos = spawnFromTemplate(index, 0, fresh, levelData, pos, type, type, x, y, group);
            break;
         case 26:
            if(fresh) {
               params = new int[1];
               // Each type 26 record adds one entry to doorIndex in resolveObjectLinks.
               ++doorCount;
            }

            pos = addObject(index, fresh, levelData, pos, 26, 26, variant, x, y, group, params);
            break;
         case 28:
            if(fresh) {
               params = new int[7];
               params[3] = 0;
               // 16384 is 16 shifted left by 10, the same fixed-point scale used for positions.
               params[4] = 16384;
            } else {
               counters[group] += 9;
            }

            pos = spawnEntity(index, fresh, levelData, pos, 28, 28, variant, x, y, group, params);
            break;
         case 30:
            if(fresh) {
               params = new int[4];
               params[3] = littleEndianShortAt(levelData, pos);
            }

            pos += 2;
            pos = spawnEntity(index, fresh, levelData, pos, 30, 30, variant, x, y, group, params);
            break;
         case 32:
            if(fresh) {
               params = new int[8];
               params[4] = littleEndianShortAt(levelData, pos);
               params[3] = 1;
            }

            pos += 2;
            pos = spawnEntity(index, fresh, levelData, pos, 32, 32, variant, x, y, group, params);
            break;
         case 33:
            if(fresh) {
               params = new int[4];
               if(variant != 0) {
                  params[3] = 1;
               }
            }

            pos = spawnEntity(index, fresh, levelData, pos, 33, 33, 0, x, y, group, params);
            break;
         case 34:
            pos = spawnFromTemplate(index, 2, fresh, levelData, pos, type, type, x, y, group);
            if(fresh) {
               // Keeps the first kind 34 entry in the buffer as bossMob; only one is kept
               // even if several exist.
               for(int i = 0; i < loadedActorCount; ++i) {
                  if(loadedActors[i].kind == 34) {
                     bossMob = (Actor2)loadedActors[i];
                     break;
                  }
               }
            } else {
               ++counters[playerGroup + 1];
            }
            break;
         case 36:
            if(fresh) {
               params = new int[3];
            }

            pos = spawnEntity(index, fresh, levelData, pos, 36, 36, 1, x, y, group, params);
            break;
         case 42:
            if(fresh) {
               params = new int[4];
               if(variant != 0) {
                  params[3] = 1;
               } else {
                  variant = 1;
               }
            }

            pos = spawnEntity(index, fresh, levelData, pos, 42, 42, variant, x, y, group, params);
            break;
         case 43:
            if(fresh) {
               params = new int[21];
               params[3] = littleEndianShortAt(levelData, pos);
            } else {
               ++counters[group + 1];
               counters[playerGroup + 1] += 5;
               ++counters[playerGroup + 1];
               counters[group - 1] += 24;
            }

            pos += 2;
            pos = addObjectOfType(index, fresh, levelData, pos, 43, 0, x, y, group, params);
            break;
         case 90:
            if(fresh) {
               params = new int[1];
               params[0] = 1;
            }

            // Types 90 and 91 both build a type 22 object, told apart by params[0] being 1 or 2.
            pos = addObject(index, fresh, levelData, pos, 22, 22, variant, x, y, group, params);
            break;
         case 91:
            if(fresh) {
               params = new int[1];
               params[0] = 2;
            }

            pos = addObject(index, fresh, levelData, pos, 22, 22, variant, x, y, group, params);
            break;
         case 92:
            if(!fresh) {
               spriteNeeded[27] = true;
               ++counters[playerGroup];
               ++counters[playerGroup - 1];
            }

            pos = spawnFromTemplate(index, 1, fresh, levelData, pos, type, 0, x, y, group);
            break;
         case 93:
            if(fresh) {
               params = new int[4];
               params[3] = 3;
               sprites[1].animation.setState(0);
               if(sprites[1].altAnimation != null) {
                  sprites[1].altAnimation.setState(0);
               }
            }

            // Types 93, 94 and 98 all build a type 1 object on sprite 1 and differ in params[3]
            // (3, 2 or 1) and in the animation state set.
            pos = spawnEntity(index, fresh, levelData, pos, 1, 1, variant, x, y, group, params);
            break;
         case 94:
            if(fresh) {
               params = new int[4];
               params[3] = 2;
               sprites[1].animation.setState(0);
               if(sprites[1].altAnimation != null) {
                  sprites[1].altAnimation.setState(0);
               }
            } else {
               ++counters[group];
               ++counters[group - 1];
               spriteNeeded[21] = true;
            }

            pos = spawnEntity(index, fresh, levelData, pos, 1, 1, variant, x, y, group, params);
            break;
         case 95:
            if(fresh) {
               params = new int[7];
               params[4] = littleEndianShortAt(levelData, pos);
               pos += 2;
               params[3] = littleEndianShortAt(levelData, pos);
               pos += 2;
            } else {
               // bonusCounted is shared by types 95, 113 and 116, so within one pass only the
               // first of them adds its extra tallies.
               if(bonusCounted == 0) {
                  ++counters[playerGroup + 1];
               }

               bonusCounted = 1;
               pos += 4;
            }

            pos = spawnEntity(index, fresh, levelData, pos, 95, 19, variant, x, y, group, params);
            break;
         case 97:
            pos = addObject(index, fresh, levelData, pos, 97, 2, variant, x, y, group, params);
            break;
         case 98:
            if(fresh) {
               params = new int[4];
               params[3] = 1;
               sprites[1].animation.setState(1);
               if(sprites[1].altAnimation != null) {
                  sprites[1].altAnimation.setState(1);
               }
            }

            pos = spawnEntity(index, fresh, levelData, pos, 1, 1, variant, x, y, group, params);
            break;
         case 99:
            if(fresh) {
               int[] objectParams = new int[7];
               objectParams[1] = x << 10;
               objectParams[2] = y << 10;
               objectParams[5] = 8;
               setActor(index, new Actor3(99, sprites[0], variant, x << 10, y << 10, group, 2048, objectParams));
               // Each type 99 record adds one entry to itemIndex; itemSlots starts at 1 in the
               // fresh pass.
               ++itemSlots;
            } else {
               spriteNeeded[0] = true;
               ++counters[playerGroup];
               ++counters[playerGroup - 1];
               if(type >= 4) {
                  ++counters[playerGroup + 1];
               }
            }
            break;
         case 111:
         case 119:
            if(fresh) {
               // params for types 110 to 119 was created when their two parameter bytes were read
               // above.
               params[2] = 2;
               addStaticActor(index, type, x, y, firstParam, secondParam, params);
            }
            break;
         case 112:
            if(fresh) {
               params[3] = unsignedByteAt(levelData, pos);
               ++pos;
               params[4] = unsignedByteAt(levelData, pos);
               ++pos;
               addStaticActor(index, 112, x, y, firstParam, secondParam, params);
            } else {
               pos += 2;
            }
            break;
         case 113:
            if(fresh) {
               params[2] = 2;
               addStaticActor(index, type, x, y, firstParam, secondParam, params);
            } else {
               spriteNeeded[6] = true;
               if(bonusCounted == 0) {
                  counters[5] += 5;
                  counters[playerGroup - 1] += 5;
                  counters[4] += 5;
               }

               bonusCounted = 1;
            }
            break;
         case 114:
            if(fresh) {
               // objectCounter equals the record's position in the list, so the counting pass can
               // match it against entranceIndex.
               params[4] = objectCounter;
               addStaticActor(index, 114, x, y, firstParam, secondParam, params);
            } else if(entranceIndex == objectCounter) {
               // A match makes the next fresh pass start the player at this record's x instead of
               // its own.
               exitX = x << 10;
            }
            break;
         case 115:
            if(fresh) {
               params[4] = littleEndianShortAt(levelData, pos);
               params[2] = 2;
               addStaticActor(index, type, x, y, firstParam, secondParam, params);
            }

            pos += 2;
            break;
         case 116:
            if(fresh) {
               params[3] = littleEndianShortAt(levelData, pos);
               params[2] = 0;
               addStaticActor(index, type, x, y, firstParam, secondParam, params);
            } else {
               spriteNeeded[40] = true;
               if(bonusCounted == 0) {
                  counters[4] += 5;
               }

               bonusCounted = 1;
            }

            pos += 2;
            break;
         case 117:
            if(fresh) {
               addStaticActor(index, type, x, y, firstParam, secondParam, params);
            }
            break;
         case 118:
            if(fresh) {
               params[3] = littleEndianShortAt(levelData, pos);
               addStaticActor(index, 118, x, y, firstParam, secondParam, params);
            }

            pos += 2;
            break;
         default:
            pos = addObject(index, fresh, levelData, pos, type, type, variant, x, y, group, params);
            break;
         }

         // params is cleared so each record builds its own array; only types 110 to 119 rely on
         // one created earlier in the same iteration.
         params = null;
         objectCounter++;
      }

      if(fresh) {
         // After the objects, the fresh pass reads a count byte followed by that many table
         // records; the counting pass never reads past the objects.
         short tableCount = unsignedByteAt(levelData, pos);
         pos++;
         if(tableCount > 0) {
            actionTable = new int[tableCount][][];

            for(int t = 0; t < tableCount; ++t) {
               int[] header = new int[10];
               header[3] = t;
               short tableType = unsignedByteAt(levelData, pos);
               pos++;
               int tableX = littleEndianShortAt(levelData, pos);
               pos += 2;
               int tableY = littleEndianShortAt(levelData, pos);
               pos += 2;
               short tableFirstParam = unsignedByteAt(levelData, pos);
               pos++;
               short tableSecondParam = unsignedByteAt(levelData, pos);
               pos++;
               // header[4] is first read from the data and then raised to one more than the
               // largest step[1]; for example 5 with a step at 7 becomes 8.
               header[4] = littleEndianShortAt(levelData, pos);
               pos += 2;
               header[9] = littleEndianShortAt(levelData, pos);
               pos += 2;
               header[5] = littleEndianShortAt(levelData, pos);
               pos += 2;
               // header[6] keeps one byte but pos moves on by two, skipping the byte after it.
               header[6] = unsignedByteAt(levelData, pos);
               pos += 2;
               short stepCount = unsignedByteAt(levelData, pos);
               pos++;
               header[7] = stepCount;
               actionTable[t] = new int[stepCount][6];

               // Each step starts with a kind byte and a little-endian short in step[1]; the
               // payload after that depends on the kind: kind 1 uses three bytes, kind 2 three
               // shorts with the last two shifted left by 10, kinds 3 to 5 a short and a byte,
               // kind 6 two shorts, and other kinds none.
               for(int s = 0; s < stepCount; ++s) {
                  int[] step;
                  (step = actionTable[t][s])[0] = unsignedByteAt(levelData, pos);
                  ++pos;
                  step[1] = littleEndianShortAt(levelData, pos);
                  pos += 2;
                  if(step[1] > header[4] - 1) {
                     header[4] = (short)(step[1] + 1);
                  }

                  switch(step[0]) {
                  case 1:
                     step[3] = unsignedByteAt(levelData, pos);
                     ++pos;
                     step[2] = unsignedByteAt(levelData, pos);
                     ++pos;
                     step[2] = unsignedByteAt(levelData, pos);
                     ++pos;
                     break;
                  case 2:
                     step[2] = littleEndianShortAt(levelData, pos);
                     pos += 2;
                     step[4] = littleEndianShortAt(levelData, pos) << 10;
                     pos += 2;
                     step[5] = littleEndianShortAt(levelData, pos) << 10;
                     pos += 2;
                     break;
                  case 3:
                  case 4:
                  case 5:
                     step[2] = littleEndianShortAt(levelData, pos);
                     pos += 2;
                     step[3] = unsignedByteAt(levelData, pos);
                     ++pos;
                     break;
                  case 6:
                     step[2] = littleEndianShortAt(levelData, pos);
                     pos += 2;
                     step[4] = littleEndianShortAt(levelData, pos) << 10;
                     pos += 2;
                     break;
                  default:
                     break;
                  }
               }

               // Each table becomes a static actor placed just after the level's objects in the
               // buffer, with header as its parameters and header[3] holding its row number.
               addStaticActor(objectCount + t, tableType, tableX, tableY, tableFirstParam, tableSecondParam, header);
            }
         }
      }

      if(!fresh) {
         // Turns the tallies into running totals; for example {2, 1, 0, 4} becomes {2, 3, 3, 7}.
         for(int i = 1; i < 8; ++i) {
            counters[i] += counters[i - 1];
         }
      }

      levelData = null;
      int usedCount = 0;

      for(int i = 0; i < spriteNeeded.length; ++i) {
         if(spriteNeeded[i]) {
            ++usedCount;
         }
      }

      // One per four flagged sprite slots, and at least 1; for example 10 flagged gives 2 and 3
      // flagged gives 1.
      loadBatchSize = usedCount < 4?1:usedCount / 4;
      System.gc();
   }

   /**
    * Builds one generic object in the fresh pass, or flags its sprite index in the counting pass,
    * and returns the position after the record's optional flag byte.
    */
   private static int addObject(int index, boolean fresh, byte[] data, int pos, int type, int spriteIndex, int variant, int x, int y, int group, int[] params) {
      // The record's flag byte is ORed onto 2048, so a byte of 5 gives 2053.
      int flags = 2048;
      if(fresh) {
         if(type != 14) {
            flags |= unsignedByteAt(data, pos);
         }

         setActor(index, new Actor3(type, sprites[spriteIndex], variant, x << 10, y << 10, group, flags, params));
      } else {
         spriteNeeded[spriteIndex] = true;
      }

      // Type 14 records have no flag byte, so pos does not move for them.
      if(type == 14) {
         return pos;
      } else {
         ++pos;
         return pos;
      }
   }

   /**
    * Shorthand for spawnEntity where the sprite index equals the type.
    */
   private static int addObjectOfType(int index, boolean fresh, byte[] data, int pos, int type, int variant, int x, int y, int group, int[] params) {
      return spawnEntity(index, fresh, data, pos, type, type, variant, x, y, group, params);
   }
}
