/*
 * Decodes a level's packed binary record list, loaded from the levels resource for the current
 * levelNumber, in two modes that walk the same byte layout. With isInit false it only tallies: it
 * clears and then sets spriteNeeded for every sprite slot the level uses, fills groupSlots as
 * running totals per group, and picks the checkpoint X. With isInit true it builds the entities
 * array of Camera, Actor and Enemy objects, skipping those behind that checkpoint, and then reads
 * the trailing group section into scriptCommands. Each per-type case and the add helpers advance
 * one shared read position, so both modes must consume exactly the same bytes for every record.
 * Both modes end by deriving loadCount from the flags that are set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * All level state lives in static fields, so each loadLevel call reuses and overwrites what the
 * previous call left.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long frameTime;
    private static long timerTicks;
    public static boolean isActive;
    public static boolean isVisible;
    private static int tickCount;
    public static Sprite[] sprites;
    /**
     * Marks which sprite slots the level needs, indexed by sprite index; only the tally pass sets
     * entries, and the build pass leaves them as they are.
     */
    public static boolean[] spriteNeeded;
    /**
     * Set at the end of every loadLevel call to one per four flags set, and never below 1.
     */
    public static int loadCount;
    public static int levelNumber;
    public static int checkpointIndex;
    /**
     * Camera built from the type 0 record, holding its start position in fixed point.
     */
    public static Camera playerActor;
    /**
     * First type 34 entity found in entities during the build pass.
     */
    public static Enemy boss;

    /**
     * Created by the build pass with objectCount + 5 slots: one per object record, indexed by
     * record order, plus room for up to five trailing groups. Slots stay null for records that the
     * checkpoint skipped.
     */
    public static Actor[] entities;
    public static int entityCount;

    /**
     * Holds the raw level entry only while loadLevel runs; it is set to null at the end so the
     * bytes can be collected.
     */
    private static byte[] dataBuffer;
    /**
     * Reset to 25 by the build pass and raised by one for every Enemy spawned; type 11 records
     * lower it again when levelNumber is 2.
     */
    public static int enemyCount;
    /**
     * Starts at 1 in the build pass and grows by one per type 99 record.
     */
    public static int spawnCount;
    /**
     * Raised once per type 26 record in the build pass; loadLevel never resets it.
     */
    public static int keyCount;
    /**
     * Reset to 0 by the build pass; it counts every object made by addSpecialObject, including the
     * trailing groups.
     */
    public static int specialCount;
    /**
     * Fixed-point X of the chosen checkpoint, or -1 for none. Within this code only the tally pass
     * sets it, so that pass must run before the build pass for a checkpoint restart to move the
     * start X and drop earlier objects.
     */
    public static int activeCheckpoint;
    /**
     * Preset rows for addTemplateEnemy; each row needs at least 14 values, which land in params[7]
     * to params[20]. Rows 0, 1 and 2 are used, for types 23, 92 and 34.
     */
    public static final int[][] templateParams = pathTemplates;
    public static int bossStage;
    /**
     * One array per trailing group, each holding stepCount entries of six ints: the kind, a short
     * value and kind-specific fields, all read in the build pass.
     */
    public static int[][][] scriptCommands;
    /**
     * Eight counters indexed by object group, zeroed and filled by the tally pass and then turned
     * into running totals, so entry i holds the sum for groups 0 to i.
     */
    public static int[] groupSlots;

    /**
     * Every record must be parsed the same way in both modes, because a byte skipped in one mode
     * but read in the other would shift every later record.
     */
    private static void loadLevel(boolean isInit) {
        ResourceLoader.open("levels", 44, Font.resourceMode);
        // The shift binds looser than the subtraction, so the entry is 1 + 2 * (levelNumber - 1):
        // levelNumber 1 reads entry 1 and levelNumber 3 reads entry 5.
        dataBuffer = ResourceLoader.loadEntry(1 + (levelNumber - 1 << 1));
        ResourceLoader.close();
        // Only the tally pass starts from a clean slate; the build pass keeps the flags and
        // checkpoint the tally pass left behind.
        if (!isInit) {
            for (int i = 0; i < spriteNeeded.length; i++) {
                spriteNeeded[i] = false;
            }
            activeCheckpoint = -1;
        }

        short firstValue = 0;
        short secondValue = 0;
        short subtype = 0;
        short group = 0;
        int objectCounter = 0;
        short playerGroup = 0;

        // Shared by types 95, 113 and 116, so only the first of them in a level adds its bonus to
        // groupSlots.
        int bonusApplied = 0;
        // Per-record parameter array, allocated in the build pass by the case that needs it and
        // reset to null after every record so it never carries over.
        int[] params = null;
        final int headerSize = 2;

        if (isInit) {
            spawnCount = 1;
            enemyCount = 25;
            specialCount = 0;
        }

        // groupSlots tracks only eight groups, so a record's group must be 0 to 7, and types that
        // also index group - 1 or playerGroup - 1 need a value of at least 1.
        for (int i = 0; i < 8; ++i) {
            if (!isInit) {
                groupSlots[i] = 0;
            }
        }

        // Object records start right after the count byte at offset 2.
        int pos = headerSize + 1;
        int objectCount = DataReader.readByte(dataBuffer, 2);

        if (isInit) {
            // Five spare slots are reserved for the group objects added after the records, which
            // are indexed from objectCount upward.
            entityCount = objectCount + 5;
            entities = new Actor[entityCount];
        }

        // Each record is a type byte and two shorts for X and Y, then two bytes whose meaning
        // depends on the type, then any type-specific trailing bytes.
        for (int index = 0; index < objectCount; ++index) {
            int type = DataReader.readByte(dataBuffer, pos);
            ++pos;

            final int x = DataReader.readShort(dataBuffer, pos);
            pos += 2; // Skip start X

            final int y = DataReader.readShort(dataBuffer, pos);
            pos += 2; // Skip start Y

            // Types 110 to 119 carry two raw values for addSpecialObject instead of a subtype and
            // a group, and they are not counted in groupSlots; subtype and group keep the previous
            // record's values.
            if (type >= 110 && type <= 119) {
                firstValue = DataReader.readByte(dataBuffer, pos);
                ++pos;
                secondValue = DataReader.readByte(dataBuffer, pos);
                ++pos;
                if (isInit) {
                    params = new int[5];
                }
            } else {
                subtype = DataReader.readByte(dataBuffer, pos);
                ++pos;
                group = DataReader.readByte(dataBuffer, pos);
                ++pos;
                if (!isInit) {
                    // The tally pass counts every ordinary record in its own group; some cases
                    // below add further counts.
                    ++groupSlots[group];
                }
            }

            switch (type) {
                case 0:
                    // Later records read playerGroup, so the type 0 record is expected before
                    // them; until it appears they see 0.
                    playerGroup = group;
                    if (isInit) {
                        final int[] playerParams = new int[7];
                        // Coordinates are scaled by 1024 into fixed point, so a stored X of 5
                        // becomes 5120.
                        playerParams[2] = y << 10;
                        int startX = x << 10;
                        // A checkpoint chosen by the tally pass replaces only the start X; Y stays
                        // the stored one.
                        if (activeCheckpoint > 0) {
                            startX = activeCheckpoint;
                        }
                        // The extra byte after the record is read here without advancing; the
                        // shared ++pos below skips it in both passes.
                        playerActor = new Camera(0, sprites[0], subtype, startX, y << 10, group, DataReader.readByte(dataBuffer, pos), playerParams);
                        setObject(index, playerActor);
                    } else {
                        spriteNeeded[0] = true;
                        // Flag 44 is set or cleared to follow bossStage.
                        spriteNeeded[44] = bossStage == 2;
                    }

                    ++pos;
                    break;
                case 1:
                    if (isInit) {
                        // Resets the variant of the shared sprite 1 animation; types 93 and 94 do
                        // the same and type 98 picks variant 1, so the last such record in the
                        // list decides.
                        sprites[1].animation.setVariant(0);
                        if (sprites[1].overlay != null) {
                            sprites[1].overlay.setVariant(0);
                        }
                    }

                    if (!isInit && levelNumber == 1) {
                        ++groupSlots[2];
                    }

                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, type, subtype, x, y, group, params);
                    break;
                case 2:
                case 13:
                case 20:
                    if (isInit) {
                        params = new int[4];
                    } else {
                        spriteNeeded[3] = true;
                        // On top of the count for its own group, type 20 adds one to the group
                        // below it and types 2 and 13 add one to the group above it.
                        int statIndex = group;
                        if (type == 20) {
                            --statIndex;
                        } else {
                            ++statIndex;
                        }
                        ++groupSlots[statIndex];
                    }
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, type, subtype, x, y, group, params);
                    break;
                case 4:
                case 7:
                case 15:
                case 19:
                case 24:
                case 41:
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, type, subtype, x, y, group, params);
                    break;
                case 5:
                    if (!isInit) {
                        ++groupSlots[6];
                    }
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, type, subtype, x, y, group, params);
                    break;
                case 6:
                    if (isInit) {
                        params = new int[6];
                    } else {
                        ++groupSlots[4];
                    }
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, 6, subtype, x, y, group, params);
                    break;
                case 11:
                    if (isInit) {
                        params = new int[5];
                    } else {
                        ++groupSlots[group];
                    }

                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, 11, subtype, x, y, group, params);
                    // In the build pass with levelNumber 2, this undoes the increment addEnemy
                    // made if it spawned the object.
                    if (levelNumber == 2 && activeCheckpoint <= x << 10) {
                        --enemyCount;
                    }
                    break;
                case 14:
                    // addObject returns pos unchanged for this type, so no trailing byte is
                    // consumed.
                    pos = addObject(index, isInit, dataBuffer, pos, 14, 14, subtype, x, y, group, params);
                    break;
                case 16:
                    if (!isInit) {
                        ++groupSlots[2];
                    }
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, type, subtype, x, y, group, params);
                    break;
                case 17:
                    if (isInit) {
                        params = new int[5];
                        // params[3] takes the trailing byte here, and the ++pos below runs in both
                        // passes, since addEnemy advances nothing for this type.
                        params[3] = DataReader.readByte(dataBuffer, pos);
                    } else {
                        spriteNeeded[18] = true;
                    }

                    ++pos;
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, 17, subtype, x, y, group, params);
                    break;
                case 22:
                    if (isInit) {
                        params = new int[1];
                    }

                    // Types 22, 90 and 91 all build a type 22 object on sprite 22; a params[0] of
                    // 0, 1 or 2 is what tells them apart.
                    pos = addObject(index, isInit, dataBuffer, pos, 22, 22, subtype, x, y, group, params);
                    break;
                case 23:
                    if (!isInit) {
                        ++groupSlots[playerGroup + 1];
                    }

                    pos = addTemplateEnemy(index, 0, isInit, dataBuffer, pos, 23, 23, x, y, group);
                    break;
                case 26:
                    if (isInit) {
                        params = new int[1];
                        ++keyCount;
                    }

                    pos = addObject(index, isInit, dataBuffer, pos, 26, 26, subtype, x, y, group, params);
                    break;
                case 28:
                    if (isInit) {
                        params = new int[7];
                        params[3] = 0;
                        params[4] = 24576;
                    } else {
                        // Type 28 adds nine to its group in the tally, on top of the usual one.
                        groupSlots[group] += 9;
                    }

                    pos = addEnemy(index, isInit, dataBuffer, pos, 28, 28, subtype, x, y, group, params);
                    break;
                case 30:
                    if (isInit) {
                        params = new int[4];
                        // The short must be read before addEnemy, which then reads its own
                        // value short right after it.
                        params[3] = DataReader.readShort(dataBuffer, pos);
                    }
                    pos += 2;
                    pos = addEnemy(index, isInit, dataBuffer, pos, 30, 30, subtype, x, y, group, params);
                    break;
                case 32:
                    if (isInit) {
                        params = new int[8];
                        params[4] = DataReader.readShort(dataBuffer, pos);
                        params[3] = 1;
                    }
                    pos += 2;
                    pos = addEnemy(index, isInit, dataBuffer, pos, 32, 32, subtype, x, y, group, params);
                    break;
                case 33:
                    if (isInit) {
                        params = new int[4];
                        // Only params[3] keeps the subtype, as 0 or 1; the object itself is always
                        // built with subtype 0.
                        if (subtype != 0) {
                            params[3] = 1;
                        }
                    }
                    pos = addEnemy(index, isInit, dataBuffer, pos, 33, 33, 0, x, y, group, params);
                    break;
                case 34:
                    // Types 34, 23 and 92 go through addTemplateEnemy with preset rows 2, 0 and 1.
                    pos = addTemplateEnemy(index, 2, isInit, dataBuffer, pos, 34, type, x, y, group);

                    if (isInit) {
                        // The scan covers the whole array and takes the first type 34 entity,
                        // which may come from an earlier record; if none was spawned, boss keeps
                        // its previous value.
                        for (int j = 0; j < entityCount; ++j) {
                            if (entities[j] != null && entities[j].type == 34) {
                                boss = (Enemy) entities[j];
                                break;
                            }
                        }
                    } else {
                        ++groupSlots[playerGroup + 1];
                    }
                    break;
                case 36:
                    if (isInit) {
                        params = new int[3];
                    }
                    // Type 36 is always built with subtype 1.
                    pos = addEnemy(index, isInit, dataBuffer, pos, 36, 36, 1, x, y, group, params);
                    break;
                case 37:
                case 38:
                    subtype = 0;
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, type, subtype, x, y, group, params);
                    break;
                case 42:
                    if (isInit) {
                        params = new int[4];
                        // Example: subtype 3 keeps its value with params[3] = 1, while subtype 0
                        // becomes 1 with params[3] left at 0.
                        if (subtype != 0) {
                            params[3] = 1;
                        } else {
                            subtype = 1;
                        }
                    }
                    pos = addEnemy(index, isInit, dataBuffer, pos, 42, 42, subtype, x, y, group, params);
                    break;
                case 43:
                    if (isInit) {
                        params = new int[21];
                        // The short read here is skipped by the pos += 2 below in both passes;
                        // addEnemy then reads the short that follows.
                        params[3] = DataReader.readShort(dataBuffer, pos);
                    } else {
                        // Example with playerGroup 2 and group 3: groupSlots[4] gains 1,
                        // groupSlots[3] gains 6, groupSlots[2] gains 24, plus the usual one for
                        // group 3.
                        ++groupSlots[group + 1];
                        groupSlots[playerGroup + 1] += 5;
                        ++groupSlots[playerGroup + 1];
                        groupSlots[group - 1] += 24;
                    }

                    pos += 2;
                    pos = addTypedEnemy(index, isInit, dataBuffer, pos, 43, 0, x, y, group, params);
                    break;
                case 90:
                    if (isInit) {
                        params = new int[1];
                        params[0] = 1;
                    }
                    pos = addObject(index, isInit, dataBuffer, pos, 22, 22, subtype, x, y, group, params);
                    break;
                case 91:
                    if (isInit) {
                        params = new int[1];
                        params[0] = 2;
                    }
                    pos = addObject(index, isInit, dataBuffer, pos, 22, 22, subtype, x, y, group, params);
                    break;
                case 92:
                    if (!isInit) {
                        spriteNeeded[27] = true;
                        ++groupSlots[playerGroup];
                        ++groupSlots[playerGroup - 1];
                    }
                    pos = addTemplateEnemy(index, 1, isInit, dataBuffer, pos, 92, 0, x, y, group);
                    break;
                case 93:
                    if (isInit) {
                        params = new int[4];
                        // Types 93, 94 and 98 all build type 1 objects on sprite 1 and differ only
                        // in params[3] (3, 2 or 1) and in the sprite variant.
                        params[3] = 3;
                        sprites[1].animation.setVariant(0);
                        if (sprites[1].overlay != null) {
                            sprites[1].overlay.setVariant(0);
                        }
                    }

                    pos = addEnemy(index, isInit, dataBuffer, pos, 1, 1, subtype, x, y, group, params);
                    break;
                case 94:
                    if (isInit) {
                        params = new int[4];
                        params[3] = 2;
                        sprites[1].animation.setVariant(0);
                        if (sprites[1].overlay != null) {
                            sprites[1].overlay.setVariant(0);
                        }
                    } else {
                        ++groupSlots[group];
                        ++groupSlots[group - 1];
                        spriteNeeded[21] = true;
                    }

                    pos = addEnemy(index, isInit, dataBuffer, pos, 1, 1, subtype, x, y, group, params);
                    break;
                case 95:
                    if (isInit) {
                        params = new int[7];
                        // Two shorts follow and fill params[4] and then params[3]; the tally pass
                        // skips the same four bytes.
                        params[4] = DataReader.readShort(dataBuffer, pos);
                        pos += 2;
                        params[3] = DataReader.readShort(dataBuffer, pos);
                        pos += 2;
                    } else {
                        if (bonusApplied == 0) {
                            ++groupSlots[playerGroup + 1];
                        }
                        bonusApplied = 1;
                        pos += 4;
                    }
                    // Type 95 draws with sprite 19, so the tally pass flags slot 19.
                    pos = addEnemy(index, isInit, dataBuffer, pos, 95, 19, subtype, x, y, group, params);
                    break;
                case 97:
                    // Type 97 is an Actor drawn with sprite 2, so the tally pass flags slot 2.
                    pos = addObject(index, isInit, dataBuffer, pos, 97, 2, subtype, x, y, group, params);
                    break;
                case 98:
                    if (isInit) {
                        params = new int[4];
                        params[3] = 1;
                        sprites[1].animation.setVariant(1);
                        if (sprites[1].overlay != null) {
                            sprites[1].overlay.setVariant(1);
                        }
                    }

                    pos = addEnemy(index, isInit, dataBuffer, pos, 1, 1, subtype, x, y, group, params);
                    break;
                case 99:
                    if (isInit) {
                        params = new int[7];
                        // Type 99 builds an Actor on sprite 0, like the type 0 Camera, with its
                        // spawn position copied into params[1] and params[2]; it reads no bytes
                        // past the record.
                        params[1] = x << 10;
                        params[2] = y << 10;
                        params[5] = 8;
                        // The flags 2048 equal the 0x800 base that addObject uses.
                        setObject(index, new Actor(99, sprites[0], subtype, x << 10, y << 10, group, 2048, params));
                        ++spawnCount;
                    } else {
                        spriteNeeded[0] = true;
                        ++groupSlots[playerGroup];
                        ++groupSlots[playerGroup - 1];

                        if (type >= 4) {
                            ++groupSlots[playerGroup + 1];
                        }
                    }
                    break;
                case 111:
                case 119:
                    if (isInit) {
                        // params got five slots when the header was read; these types fill slots 2
                        // to 4 and addSpecialObject fills 0 and 1. In the tally pass params is
                        // null, so every use stays inside the isInit branch.
                        params[2] = 2;
                        addSpecialObject(index, type, x, y, firstValue, secondValue, params);
                    }
                    break;
                case 112:
                    if (isInit) {
                        params[3] = DataReader.readByte(dataBuffer, pos);
                        ++pos;
                        params[4] = DataReader.readByte(dataBuffer, pos);
                        ++pos;
                        addSpecialObject(index, 112, x, y, firstValue, secondValue, params);
                    } else {
                        // The two trailing bytes are still skipped so that the next record starts
                        // in the right place.
                        pos += 2;
                    }
                    break;
                case 113:
                    if (isInit) {
                        params[2] = 2;
                        addSpecialObject(index, type, x, y, firstValue, secondValue, params);
                    } else {
                        spriteNeeded[6] = true;
                        if (bonusApplied == 0) {
                            groupSlots[5] += 5;
                            groupSlots[playerGroup - 1] += 5;
                            groupSlots[4] += 5;
                        }
                        bonusApplied = 1;
                    }
                    break;
                case 114:
                    if (isInit) {
                        // objectCounter equals the record's position in the whole list, so
                        // checkpointIndex counts records of any type, starting from 0.
                        params[4] = objectCounter;
                        addSpecialObject(index, 114, x, y, firstValue, secondValue, params);
                    } else if (checkpointIndex == objectCounter) {
                        // Example: checkpointIndex 7 and a type 114 record at position 7 with X 40
                        // give activeCheckpoint 40960.
                        activeCheckpoint = x << 10;
                    }
                    break;
                case 115:
                    if (isInit) {
                        params[4] = DataReader.readShort(dataBuffer, pos);
                        params[2] = 2;
                        addSpecialObject(index, type, x, y, firstValue, secondValue, params);
                    }

                    // Unlike type 112, the trailing short is skipped outside the branch, so both
                    // passes advance past it.
                    pos += 2;
                    break;
                case 116:
                    if (isInit) {
                        params[3] = DataReader.readShort(dataBuffer, pos);
                        params[2] = 0;
                        addSpecialObject(index, type, x, y, firstValue, secondValue, params);
                    } else {
                        spriteNeeded[40] = true;
                        if (bonusApplied == 0) {
                            groupSlots[4] += 5;
                        }
                        bonusApplied = 1;
                    }

                    pos += 2;
                    break;
                case 117:
                    if (isInit) {
                        addSpecialObject(index, type, x, y, firstValue, secondValue, params);
                    }
                    break;
                case 118:
                    if (isInit) {
                        params[3] = DataReader.readShort(dataBuffer, pos);
                        addSpecialObject(index, 118, x, y, firstValue, secondValue, params);
                    }

                    pos += 2;
                    break;
                default:
                    pos = addObject(index, isInit, dataBuffer, pos, type, type, subtype, x, y, group, params);
                    break;
            }
            params = null;
            ++objectCounter;
        }

        if (isInit) {
            // Only the build pass reads the trailing group section; the tally pass stops after the
            // records.
            int groupCount = DataReader.readByte(dataBuffer, pos);
            ++pos;
            if (groupCount > 0) {
                // Each group lands in entities at objectCount + i, so at most five groups fit in
                // the slots reserved above.
                scriptCommands = new int[groupCount][][];
                for (int i = 0; i < groupCount; ++i) {
                    final int[] groupInfo;
                    (groupInfo = new int[10])[3] = i;
                    short groupType = DataReader.readByte(dataBuffer, pos);
                    ++pos;
                    final int groupX = DataReader.readShort(dataBuffer, pos);
                    pos += 2;
                    final int groupY = DataReader.readShort(dataBuffer, pos);
                    pos += 2;
                    short groupFirst = DataReader.readByte(dataBuffer, pos);
                    ++pos;
                    short groupSecond = DataReader.readByte(dataBuffer, pos);
                    ++pos;
                    groupInfo[4] = DataReader.readShort(dataBuffer, pos);
                    pos += 2;
                    groupInfo[9] = DataReader.readShort(dataBuffer, pos);
                    pos += 2;
                    groupInfo[5] = DataReader.readShort(dataBuffer, pos);
                    pos += 2;
                    // This field takes two bytes in the record, and its value is read from the
                    // first of them.
                    groupInfo[6] = DataReader.readByte(dataBuffer, pos);
                    pos += 2;
                    short stepCount = DataReader.readByte(dataBuffer, pos);
                    ++pos;
                    groupInfo[7] = stepCount;
                    // Each step is stored as six ints whatever its kind; fields that a kind does
                    // not read stay 0.
                    scriptCommands[i] = new int[stepCount][6];

                    for (int j = 0; j < stepCount; ++j) {
                        final int[] entry;
                        (entry = scriptCommands[i][j])[0] = DataReader.readByte(dataBuffer, pos);
                        ++pos;
                        entry[1] = DataReader.readShort(dataBuffer, pos);
                        pos += 2;

                        // groupInfo[4] is raised to cover every step value: a stored 3 with a step
                        // value of 5 becomes 6.
                        if (entry[1] > groupInfo[4] - 1) {
                            groupInfo[4] = (short) (entry[1] + 1);
                        }

                        // Kinds outside 0 to 6 read nothing more, so the data must use only these,
                        // or the following steps are misread.
                        switch (entry[0]) {
                            case 0:
                                break;
                            case 1:
                                // Kind 1 has three bytes; entry[3] gets the first, and entry[2]
                                // ends up holding the third.
                                entry[3] = DataReader.readByte(dataBuffer, pos);
                                ++pos;
                                entry[2] = DataReader.readByte(dataBuffer, pos);
                                ++pos;
                                entry[2] = DataReader.readByte(dataBuffer, pos);
                                ++pos;
                                break;
                            case 2:
                                entry[2] = DataReader.readShort(dataBuffer, pos);
                                pos += 2;
                                // Positions in steps are scaled to fixed point like the record
                                // coordinates.
                                entry[4] = DataReader.readShort(dataBuffer, pos) << 10;
                                pos += 2;
                                entry[5] = DataReader.readShort(dataBuffer, pos) << 10;
                                pos += 2;
                                break;
                            case 3:
                                entry[2] = DataReader.readShort(dataBuffer, pos);
                                pos += 2;
                                entry[3] = DataReader.readByte(dataBuffer, pos);
                                ++pos;
                                break;
                            case 4:
                                entry[2] = DataReader.readShort(dataBuffer, pos);
                                pos += 2;
                                entry[3] = DataReader.readByte(dataBuffer, pos);
                                ++pos;
                                break;
                            case 5:
                                entry[2] = DataReader.readShort(dataBuffer, pos);
                                pos += 2;
                                entry[3] = DataReader.readByte(dataBuffer, pos);
                                ++pos;
                                break;
                            case 6:
                                entry[2] = DataReader.readShort(dataBuffer, pos);
                                pos += 2;
                                entry[4] = DataReader.readShort(dataBuffer, pos) << 10;
                                pos += 2;
                                break;
                        }
                    }
                    // The group object carries groupInfo as its params, and addSpecialObject puts
                    // the two header bytes in its slots 0 and 1.
                    addSpecialObject(objectCount + i, groupType, groupX, groupY, groupFirst, groupSecond, groupInfo);
                }
            }
        }

        if (!isInit) {
            // Turns per-group counts into running totals: counts 2, 0, 3 become 2, 2, 5.
            for (int i = 1; i < 8; ++i) {
                groupSlots[i] += groupSlots[i - 1];
            }
        }

        dataBuffer = null;
        // Flags are counted in both passes; in the build pass these are the flags the tally pass
        // set.
        int flagCount = 0;
        for (int i = 0; i < spriteNeeded.length; i++) {
            if (spriteNeeded[i]) {
                flagCount++;
            }
        }
        // Example: 10 flags give 10 / 4 = 2, while 0 to 3 flags give 1.
        loadCount = (flagCount < 4) ? 1 : (flagCount / 4);
        System.gc();
    }

    /**
     * Builds an Actor whose flags are 0x800 combined with the trailing byte, or in the tally pass
     * marks its sprite slot; either way it returns pos past that byte. spriteIndex picks both the
     * sprite and the flag, separately from type.
     */
    private static int addObject(int index, boolean isInit, byte[] data, int pos, int type, int spriteIndex, int subtype, int x, int y, int group, int[] params) {
        int spawnFlags = 0x800;
        if (isInit) {
            // type 14 stores no flags byte
            if (type != 14) {
                // Example: a byte of 3 gives flags 0x803.
                spawnFlags |= DataReader.readByte(data, pos);
            }
            setObject(index, new Actor(type, sprites[spriteIndex], subtype, x << 10, y << 10, group, spawnFlags, params));
        } else {
            spriteNeeded[spriteIndex] = true;
        }
        if (type == 14) {
            return pos;
        } else {
            return pos + 1;
        }
    }

    /**
     * Same as addEnemy with the sprite slot equal to the type.
     */
    private static int addTypedEnemy(int idx, boolean init, byte[] data, int pos,
                         int type, int subtype, int x, int y, int group, int[] params) {
        return addEnemy(idx, init, data, pos, type, type, subtype, x, y, group, params);
    }

    /**
     * Builds an Enemy from the record and a trailing value short, or in the tally pass marks the
     * sprite slot; it returns pos past the short, except for type 17.
     */
    private static int addEnemy(int idx, boolean init, byte[] data, int pos,
                         int type, int spriteIndex, int subtype, int x, int y, int group, int[] params) {
        int value = 0;
        // type 17 stores no value field
        if (type != 17) {
            // The short is read in both passes, but only the build pass uses it.
            value = DataReader.readShort(data, pos);
        }

        if (init) {
            if (params == null) {
                // Types that need no extra parameters get a blank four-slot array.
                params = new int[4];
            }
            // objects behind the active checkpoint are not spawned
            if (activeCheckpoint <= x << 10) {
                setObject(idx, new Enemy(type, sprites[spriteIndex], subtype, x << 10, y << 10, group, value, params));
                ++enemyCount;
            }
        } else if (spriteIndex < 61) {
            spriteNeeded[spriteIndex] = true;
        }

        if (type == 17) {
            return pos;
        }
        return pos + 2;
    }

    /**
     * Reads a leading short into params[3], appends preset row presetIndex as params[7] to
     * params[20], then hands on to addEnemy past that short, so the record has four trailing
     * bytes: the leading short and the value short.
     */
    private static int addTemplateEnemy(int idx, int presetIndex, boolean init, byte[] data, int pos,
                         int type, int spr, int x, int y, int group) {

        int[] params = null;
        if (init) {
            params = new int[21];
            params[3] = DataReader.readShort(data, pos);
            for (int i = 7; i < 21; ++i) {
                params[i] = templateParams[presetIndex][i - 7];
            }
        }

        // Subtype is always 0 here; in the tally pass params stays null, which addEnemy does
        // not touch in that mode.
        return addEnemy(idx, init, dataBuffer, pos + 2, type, spr, 0, x, y, group, params);
    }

    /**
     * Builds an Actor with no sprite, subtype -1 and group -1, places first and second in
     * params[0] and params[1], and counts it in specialCount. Callers must pass a params array of
     * at least two slots.
     */
    private static void addSpecialObject(int idx, int type, int x, int y, int first, int second, int[] params) {
        params[0] = first;
        params[1] = second;
        setObject(idx, new Actor(type, null, -1, x << 10, y << 10, -1, 2048, params));
        ++specialCount;
    }

    /**
     * A null object leaves the slot untouched.
     */
    private static void setObject(int idx, Actor object) {
        if (object != null) {
            entities[idx] = object;
        }
    }
}
