/*
 * Turns one packed level record list into game actors, in two passes over the same bytes.
 * buildLevel loads the current level's entry and reads a record count, then records made of a kind
 * byte, x and y as little-endian shorts and two more bytes, followed by a tail whose length
 * depends on the kind. With build false the pass only marks the sprite indices the level needs in
 * flagsSet, tallies per-group counters and finds checkpointX. With build true it creates actors in
 * actors2 by record ordinal, and the helpers return the advanced offset so every record is skipped
 * by its exact length. removeActor later unlinks an actor from the shared lookup tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class Flags extends Canvas implements Runnable, PlayerListener {
    /**
     * Passed together with the "levels" source name and 44 to setLoadSource when buildLevel
     * selects where the level bytes are read from.
     */
    public static final int[] sectionBounds = {0, 44};

    public static String statusText;
    private static char[] charBuffer;

    public static byte baseSpacing;
    public static int counterL;
    public static SpriteData[] sprites;
    /**
     * Filled only by the scan pass, one slot per sprite index the level uses; addBonusActor marks
     * indices below 61 only, and the number of true slots sets ammoCount3.
     */
    public static boolean[] flagsSet;
    /**
     * Set at the end of buildLevel to the set flag count divided by 4, but at least 1: 3 flags
     * give 1, 10 flags give 2.
     */
    public static int ammoCount3;

    /**
     * The actor built from the kind 0 record.
     */
    public static Player2 currentLevel4;
    /**
     * The first actor of type 34 found in actors2 after a kind 34 record is built.
     */
    public static Player background;

    /**
     * Level number starting at 1; entry 1 + (level - 1) * 2 is read, so level 1 uses entry 1 and
     * level 3 uses entry 5.
     */
    public static int currentLevel3;
    /**
     * Compared with each kind 114 record's ordinal in the scan pass; the matching record sets
     * checkpointX.
     */
    public static int cheatCode;

    /**
     * Bytes of the current level entry, held only while buildLevel runs and set to null at its
     * end.
     */
    private static byte[] compressedData;

    /**
     * Record count plus five; the spare slots take the animation actors stored after the records.
     */
    public static int actorCount;
    /**
     * Indexed by record ordinal, and then by record count plus animation index; slots stay null
     * when a record creates no actor.
     */
    public static Actor[] actors2;
    /**
     * removeActor nulls an actor's linkId slot here for every type outside 110 to 119.
     */
    public static Actor[] actorList;
    /**
     * Holds the linkIds of type 99 actors; removeActor replaces a removed one with -1.
     */
    public static int[] itemIndex;
    /**
     * The build pass starts this at 1 and adds one for each kind 99 record.
     */
    public static int itemCount3;
    /**
     * The build pass starts this at 25 and adds one for each actor addBonusActor spawns.
     */
    public static int objectCount;
    /**
     * Indexed by a solid actor's targetId; removeActor writes -1 there.
     */
    public static int[] colWidths;
    /**
     * Counts the actors made by addSpecialActor during the build pass.
     */
    public static int enemyCount2;
    /**
     * removeActor nulls an actor's linkId slot here for types 110 to 119.
     */
    public static Actor[] enemies;
    /**
     * Holds the linkIds of type 26 actors; removeActor searches only its first doorCount entries.
     */
    public static int[] actorIndex;
    /**
     * Eight per-group tallies: the scan pass zeroes them, adds to them per record, then turns them
     * into running sums.
     */
    public static int[] counters;
    /**
     * buildLevel adds one per kind 26 record in the build pass and never resets it.
     */
    public static int doorCount;

    /**
     * The start x scaled by 1024, or -1 when no checkpoint matched; the build pass reads the value
     * the last scan pass left.
     */
    public static int checkpointX;
    /**
     * One row per template id, each giving the 14 values that addTemplateActor copies into params
     * slots 7 to 20.
     */
    public static final int[][] physicsTable;

    public static int bonusScore2;
    /**
     * When it equals 2, the scan pass also marks sprite slot 44 while reading the player record.
     */
    public static int bgSpeed;
    /**
     * One array per animation, each step holding six ints: opcode, step time, then operands whose
     * slots depend on the opcode.
     */
    public static int[][][] animationFrames;

    // With build == false the level is only scanned to mark the sprites it needs and to count resources.
    private static void buildLevel(boolean build) {
        // The three calls load the level entry into memory and release the streams, so all later
        // parsing works on the byte array alone.
        setLoadSource("levels", 44, sectionBounds);
        compressedData = readEntry(1 + ((currentLevel3 - 1) << 1));
        releaseStreams();
        // Only the scan pass resets the sprite marks and the checkpoint, so a build pass keeps the
        // checkpointX found by the scan before it.
        if (!build) {
            for (int i = 0; i < flagsSet.length; i++) flagsSet[i] = false;
            checkpointX = -1;
        }
        // dataA and group keep their previous values through records of kinds 110 to 119, which
        // reuse those two bytes for extraX and extraY; lastGroup remembers the group of the player
        // record.
        int extraX = 0, extraY = 0, dataA = 0, group = 0, entry = 0, lastGroup = 0;
        int[] params = null;
        boolean form = false;
        // The record count sits at offset 2; the first two bytes are not read here.
        int pos = 2;
        if (build) {
            itemCount3 = 1;
            objectCount = 25;
            enemyCount2 = 0;
        }
        // Tallies are zeroed only in the scan pass; the build pass leaves them as the scan pass
        // left them.
        for (int i = 0; i < 8; i++)
            if (!build) counters[i] = 0;
        short entryCount = readUnsignedByteAt(compressedData, pos++);
        if (build) {
            // Five extra slots leave room for animation actors, which are stored after the
            // records.
            actorCount = entryCount + 5;
            actors2 = new Actor[actorCount];
        }
        for (int i = 0; i < entryCount; i++) {
            int kind = readUnsignedByteAt(compressedData, pos++);
            int posX = (int) readUnsignedShortLE(compressedData, pos);
            pos += 2;
            int posY = (int) readUnsignedShortLE(compressedData, pos);
            pos += 2;
            // Every record has a 7-byte header: kind, x and y shorts, then two bytes whose meaning
            // depends on whether the kind falls in 110 to 119.
            if (kind < 110 || kind > 119) {
                dataA = readUnsignedByteAt(compressedData, pos++);
                group = readUnsignedByteAt(compressedData, pos++);
                // group indexes the eight tallies, so it must be between 0 and 7.
                if (!build) counters[group]++;
            } else {
                int i7 = readUnsignedByteAt(compressedData, pos++);
                int i8 = readUnsignedByteAt(compressedData, pos++);
                extraX = i7;
                extraY = i8;
                // Every special record gets a fresh five-slot array, which the case code below
                // fills before addSpecialActor uses it.
                if (build) params = new int[5];
            }
            switch (kind) {
                case 0:
                    // Later records add to tallies relative to this group.
                    lastGroup = group;
                    if (build) {
                        int[] playerParams = new int[7];
                        // Positions are scaled by 1024 (shifted left 10), so x = 5 becomes 5120.
                        playerParams[2] = posY << 10;
                        int startX = (int) posX << 10;
                        // A checkpoint found by the scan pass replaces the start x, but only when
                        // it is above zero.
                        if (checkpointX > 0) startX = checkpointX;
                        Player2 player = new Player2(0, sprites[0], dataA, startX, posY << 10, group,
                                readUnsignedByteAt(compressedData, pos), playerParams);
                        setActor(i, player);
                        currentLevel4 = player;
                    } else {
                        flagsSet[0] = true;
                        flagsSet[44] = bgSpeed == 2;
                    }
                    pos++;
                    break;
                case 1:
                    if (build) {
                        // Kind 1 uses variant 0 of sprite 1's sheets; kinds 93, 94 and 98 later
                        // set the variant the same way.
                        sprites[1].imageSheet.setVariant(0);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setVariant(0);
                    }
                    if (!build && currentLevel3 == 1) counters[2]++;
                    pos = readActor(i, build, compressedData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 2:
                case 13:
                case 20:
                    // These three kinds use a four-slot array; kind 20 counts in the group below
                    // its own, the others in the group above.
                    if (build) params = new int[4];
                    else {
                        flagsSet[3] = true;
                        if (kind == 20) counters[group - 1]++;
                        else counters[group + 1]++;
                    }
                    pos = readActor(i, build, compressedData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 4:
                case 7:
                case 15:
                case 19:
                case 24:
                case 41:
                    pos = readActor(i, build, compressedData, pos, kind, dataA, posX, posY, group, params);
                    break;
                // Kind 6 uses a six-slot array and counts in tally 4.
                case 6:
                    if (build) params = new int[6];
                    else counters[4]++;
                    pos = readActor(i, build, compressedData, pos, 6, dataA, posX, posY, group, params);
                    break;
                case 5:
                    counters[6]++;
                    pos = readActor(i, build, compressedData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 11:
                    if (build) params = new int[5];
                    else counters[group]++;
                    pos = readActor(i, build, compressedData, pos, 11, dataA, posX, posY, group, params);
                    // On level 2 this cancels the objectCount increment that addBonusActor makes
                    // when it spawns this actor.
                    if (currentLevel3 == 2) objectCount--;
                    break;
                case 14:
                    // Kind 14 has no flags byte, so addActor returns pos unchanged.
                    pos = addActor(i, build, compressedData, pos, 14, 14, dataA, posX, posY, group, params);
                    break;
                case 16:
                    if (!build) counters[2]++;
                    pos = readActor(i, build, compressedData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 17:
                    // The tail is one byte stored in params[3]; addBonusActor then consumes no
                    // bytes for kind 17.
                    if (build) {
                        params = new int[5];
                        params[3] = readUnsignedByteAt(compressedData, pos);
                    } else flagsSet[18] = true;
                    pos++;
                    pos = readActor(i, build, compressedData, pos, 17, dataA, posX, posY, group, params);
                    break;
                case 22:
                    // Kinds 22, 90 and 91 all build a type 22 actor with sprite 22, told apart by
                    // params[0] being 0, 1 or 2.
                    if (build) params = new int[1];
                    pos = addActor(i, build, compressedData, pos, 22, 22, dataA, posX, posY, group, params);
                    break;
                case 23:
                    if (!build) counters[lastGroup + 1]++;
                    // Template records carry two shorts: one goes to params[3] and one is the
                    // value passed on, using physicsTable row 0 here, 2 for kind 34 and 1 for kind
                    // 92.
                    pos = addTemplateActor(i, 0, build, compressedData, pos, kind, kind, posX, posY, group);
                    break;
                case 26:
                    if (build) {
                        // Each door record allocates a one-slot array and adds one to doorCount.
                        params = new int[1];
                        doorCount++;
                    }
                    pos = addActor(i, build, compressedData, pos, 26, 26, dataA, posX, posY, group, params);
                    break;
                case 28:
                    if (build) {
                        // Kind 28 presets params[4] to 32768 and adds nine to its group tally in
                        // the scan pass.
                        params = new int[7];
                        params[3] = 0;
                        params[4] = 32768;
                    } else counters[group] += 9;
                    pos = addBonusActor(i, build, compressedData, pos, 28, 28, dataA, posX, posY, group, params);
                    break;
                case 30:
                    if (build) {
                        // Kind 30 reads an extra leading short into params[3] before the value
                        // short that addBonusActor reads.
                        params = new int[4];
                        params[3] = readUnsignedShortLE(compressedData, pos);
                    }
                    pos += 2;
                    pos = addBonusActor(i, build, compressedData, pos, 30, 30, dataA, posX, posY, group, params);
                    break;
                case 32:
                    if (build) {
                        // Kind 32 stores its leading short in params[4] and sets params[3] to 1.
                        params = new int[8];
                        params[4] = readUnsignedShortLE(compressedData, pos);
                        params[3] = 1;
                    }
                    pos += 2;
                    pos = addBonusActor(i, build, compressedData, pos, 32, 32, dataA, posX, posY, group, params);
                    break;
                case 33:
                    if (build) {
                        params = new int[4];
                        if (dataA != 0) params[3] = 1;
                    }
                    // The record's dataA becomes only a flag in params[3]; the actor itself is
                    // given 0.
                    pos = addBonusActor(i, build, compressedData, pos, 33, 33, 0, posX, posY, group, params);
                    break;
                case 34:
                    pos = addTemplateActor(i, 2, build, compressedData, pos, kind, kind, posX, posY, group);
                    if (build) {
                        for (int k = 0; k < actorCount; k++)
                            if (actors2[k].type == 34) {
                                background = (Player) actors2[k];
                                break;
                            }
                    } else counters[lastGroup + 1]++;
                    break;
                case 36:
                    if (build) params = new int[3];
                    // Kind 36 always builds its actor with dataA 1.
                    pos = addBonusActor(i, build, compressedData, pos, 36, 36, 1, posX, posY, group, params);
                    break;
                case 42:
                    if (build) {
                        params = new int[4];
                        // The actor always gets a nonzero dataA: 0 leaves params[3] at 0 and
                        // passes 1, while 3 sets params[3] to 1 and passes 3.
                        if (dataA != 0) params[3] = 1;
                        else dataA = 1;
                    }
                    pos = addBonusActor(i, build, compressedData, pos, 42, 42, dataA, posX, posY, group, params);
                    break;
                case 37:
                case 38:
                    // The header's dataA is discarded for these kinds.
                    dataA = 0;
                    pos = readActor(i, build, compressedData, pos, kind, dataA, posX, posY, group, params);
                    break;
                case 43:
                    if (build) {
                        // Kind 43 uses a 21-slot array with its leading short in params[3], and
                        // its actor is built with dataA 0.
                        params = new int[21];
                        params[3] = readUnsignedShortLE(compressedData, pos);
                    } else {
                        counters[group + 1]++;
                        counters[lastGroup + 1] += 5;
                        counters[lastGroup + 1]++;
                        counters[group - 1] += 24;
                    }
                    pos += 2;
                    pos = readActor(i, build, compressedData, pos, 43, 0, posX, posY, group, params);
                    break;
                case 90:
                    if (build) {
                        params = new int[1];
                        params[0] = 1;
                    }
                    pos = addActor(i, build, compressedData, pos, 22, 22, dataA, posX, posY, group, params);
                    break;
                case 91:
                    if (build) {
                        params = new int[1];
                        params[0] = 2;
                    }
                    pos = addActor(i, build, compressedData, pos, 22, 22, dataA, posX, posY, group, params);
                    break;
                case 92:
                    if (!build) {
                        flagsSet[27] = true;
                        counters[lastGroup]++;
                        counters[lastGroup - 1]++;
                    }
                    pos = addTemplateActor(i, 1, build, compressedData, pos, kind, 0, posX, posY, group);
                    break;
                case 93:
                    // Kinds 93, 94 and 98 all build a type 1 actor with sprite 1, using params[3]
                    // values 3, 2 and 1, and sheet variants 0, 0 and 1.
                    if (build) {
                        params = new int[4];
                        params[3] = 3;
                        sprites[1].imageSheet.setVariant(0);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setVariant(0);
                    }
                    pos = addBonusActor(i, build, compressedData, pos, 1, 1, dataA, posX, posY, group, params);
                    break;
                case 94:
                    if (build) {
                        params = new int[4];
                        params[3] = 2;
                        sprites[1].imageSheet.setVariant(0);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setVariant(0);
                    } else {
                        counters[group]++;
                        counters[group - 1]++;
                        flagsSet[21] = true;
                    }
                    pos = addBonusActor(i, build, compressedData, pos, 1, 1, dataA, posX, posY, group, params);
                    break;
                case 95:
                    // Kind 95 stores two leading shorts in params[4] and params[3]; the actor is
                    // type 95 but is drawn with sprite 19.
                    if (build) {
                        params = new int[7];
                        params[4] = readUnsignedShortLE(compressedData, pos);
                        pos += 2;
                        params[3] = readUnsignedShortLE(compressedData, pos);
                        pos += 2;
                    } else {
                        // form ensures that only the first of the kind 95, 113 and 116 records
                        // adds these tally bonuses.
                        if (!form) counters[lastGroup + 1]++;
                        form = true;
                        pos += 4;
                    }
                    pos = addBonusActor(i, build, compressedData, pos, 95, 19, dataA, posX, posY, group, params);
                    break;
                case 97:
                    // Kind 97 builds a type 97 actor using sprite 2.
                    pos = addActor(i, build, compressedData, pos, 97, 2, dataA, posX, posY, group, params);
                    break;
                case 98:
                    if (build) {
                        params = new int[4];
                        params[3] = 1;
                        sprites[1].imageSheet.setVariant(1);
                        if (sprites[1].secondarySheet != null) sprites[1].secondarySheet.setVariant(1);
                    }
                    pos = addBonusActor(i, build, compressedData, pos, 1, 1, dataA, posX, posY, group, params);
                    break;
                case 99:
                    if (build) {
                        // Items have no tail bytes, so pos is not advanced, and each item adds one
                        // to itemCount3.
                        int[] itemParams = new int[7];
                        itemParams[1] = posX << 10;
                        itemParams[2] = posY << 10;
                        itemParams[5] = 8;
                        Actor item = new Actor(99, sprites[0], dataA, posX << 10, posY << 10, group, 2048, itemParams);
                        setActor(i, item);
                        itemCount3++;
                    } else {
                        flagsSet[0] = true;
                        counters[lastGroup]++;
                        counters[lastGroup - 1]++;
                        if (kind >= 4) counters[lastGroup + 1]++;
                    }
                    break;
                case 111:
                case 119:
                    // Special kinds build actors only in the build pass and use the five-slot
                    // array allocated from the header.
                    if (build) {
                        params[2] = 2;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    }
                    break;

                case 112:
                    if (build) {
                        // Two tail bytes go to params[3] and params[4]; the scan pass skips the
                        // same two bytes.
                        params[3] = readUnsignedByteAt(compressedData, pos);
                        pos++;
                        params[4] = readUnsignedByteAt(compressedData, pos);
                        pos++;
                        addSpecialActor(i, 112, posX, posY, extraX, extraY, params);
                    } else pos += 2;
                    break;
                case 113:
                    if (build) {
                        params[2] = 2;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    } else {
                        flagsSet[6] = true;
                        if (!form) {
                            counters[5] += 5;
                            counters[lastGroup - 1] += 5;
                            counters[4] += 5;
                        }
                        form = true;
                    }
                    break;
                case 114:
                    if (build) {
                        // params[4] gets the record's ordinal, which is the number the scan pass
                        // compares with cheatCode.
                        params[4] = entry;
                        addSpecialActor(i, 114, posX, posY, extraX, extraY, params);
                    } else if (cheatCode == entry) checkpointX = posX << 10;
                    break;
                case 115:
                    if (build) {
                        // The short is stored in params[4], and pos moves past it in both passes.
                        params[4] = readUnsignedShortLE(compressedData, pos);
                        params[2] = 2;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    }
                    pos += 2;
                    break;
                case 116:
                    if (build) {
                        // Kind 116 stores its short in params[3] and sets params[2] to 0, unlike
                        // kinds 111, 113 and 115.
                        params[3] = readUnsignedShortLE(compressedData, pos);
                        params[2] = 0;
                        addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    } else {
                        flagsSet[40] = true;
                        if (!form) counters[4] += 5;
                        form = true;
                    }
                    pos += 2;
                    break;
                case 117:
                    if (build) addSpecialActor(i, kind, posX, posY, extraX, extraY, params);
                    break;
                case 118:
                    if (build) {
                        params[3] = readUnsignedShortLE(compressedData, pos);
                        addSpecialActor(i, 118, posX, posY, extraX, extraY, params);
                    }
                    pos += 2;
                    break;
                default:
                    // All other kinds, including 110, go through addActor, which reads a flags
                    // byte.
                    pos = addActor(i, build, compressedData, pos, kind, kind, dataA, posX, posY, group, params);
                    break;
            }
            // Clearing params makes a case that allocates nothing fall back to the four-slot
            // default in addBonusActor, instead of reusing the previous record's array.
            params = null;
            // Every record counts toward entry, so a kind 114 record's ordinal includes the
            // records of all kinds before it.
            entry++;
        }
        if (build) {
            // Only the build pass reads the animation section, since the scan pass does not use
            // it.
            short animCount = readUnsignedByteAt(compressedData, pos++);
            if (animCount > 0) {
                animationFrames = new int[animCount][][];
                for (int index = 0; index < animCount; index++) {
                    int[] animParams = new int[10];
                    // params[3] holds the animation index, which selects its frame list in
                    // animationFrames.
                    animParams[3] = index;
                    int animKind = readUnsignedByteAt(compressedData, pos++);
                    int extraA = 0, posX = (int) readUnsignedShortLE(compressedData, pos);
                    pos += 2;
                    int posY = (int) readUnsignedShortLE(compressedData, pos);
                    pos += 2;
                    extraA = readUnsignedByteAt(compressedData, pos++);
                    int extraB = readUnsignedByteAt(compressedData, pos++);
                    // params[4] starts at the stored animation length, and the step loop can raise
                    // it.
                    animParams[4] = (int) readUnsignedShortLE(compressedData, pos);
                    pos += 2;
                    animParams[9] = (int) readUnsignedShortLE(compressedData, pos);
                    pos += 2;
                    animParams[5] = (int) readUnsignedShortLE(compressedData, pos);
                    pos += 2;
                    // Only the low byte of this two-byte field is kept, and pos skips both bytes.
                    animParams[6] = (int) readUnsignedByteAt(compressedData, pos);
                    pos += 2;
                    // params[7] is the step count, which sizes this animation's frame array.
                    animParams[7] = (int) readUnsignedByteAt(compressedData, pos++);
                    animationFrames[index] = new int[animParams[7]][6];
                    for (int frame = 0; frame < animParams[7]; frame++) {
                        int[] step = animationFrames[index][frame];
                        step[0] = readUnsignedByteAt(compressedData, pos++);
                        step[1] = (int) readUnsignedShortLE(compressedData, pos);
                        pos += 2;
                        // keep the animation length past the last step
                        if (step[1] > animParams[4] - 1) animParams[4] = (short) (step[1] + 1);
                        // The operand bytes after the three-byte step header depend on the opcode:
                        // 6 bytes for opcodes 2, 3 for opcodes 1, 3, 4 and 5, 4 for opcode 6, and
                        // none for any other.
                        switch (step[0]) {
                            case 2:
                                step[2] = (int) readUnsignedShortLE(compressedData, pos);
                                pos += 2;
                                // Opcode 2 carries a short and two coordinates that are scaled by
                                // 1024 like actor positions.
                                step[4] = (int) readUnsignedShortLE(compressedData, pos) << 10;
                                pos += 2;
                                step[5] = (int) readUnsignedShortLE(compressedData, pos) << 10;
                                pos += 2;
                                break;
                            case 1:
                                // Opcode 1 consumes three bytes; the first goes to step[3] and the
                                // last ends up in step[2].
                                step[3] = readUnsignedByteAt(compressedData, pos++);
                                step[2] = readUnsignedByteAt(compressedData, pos++);
                                step[2] = readUnsignedByteAt(compressedData, pos++);
                                break;
                            case 3:
                                step[2] = (int) readUnsignedShortLE(compressedData, pos);
                                pos += 2;
                                step[3] = readUnsignedByteAt(compressedData, pos++);
                                break;

                            case 4:
                                step[2] = (int) readUnsignedShortLE(compressedData, pos);
                                pos += 2;
                                step[3] = readUnsignedByteAt(compressedData, pos++);
                                break;
                            case 5:
                                step[2] = (int) readUnsignedShortLE(compressedData, pos);
                                pos += 2;
                                step[3] = readUnsignedByteAt(compressedData, pos++);
                                break;
                            case 6:
                                step[2] = (int) readUnsignedShortLE(compressedData, pos);
                                pos += 2;
                                // Opcode 6's second short is scaled by 1024 like a position.
                                step[4] = (int) readUnsignedShortLE(compressedData, pos) << 10;
                                pos += 2;
                                break;
                        }
                    }
                    // Animation actors go into the slots after the records, starting at index
                    // entryCount.
                    addSpecialActor(entryCount + index, animKind, posX, posY, extraA, extraB, animParams);
                }
            }
        }
        if (!build) {
            // Running sums make each tally include all lower groups: {2, 1, 0, ...} becomes {2, 3,
            // 3, ...}.
            for (int i = 1; i < 8; i++) counters[i] = counters[i] + counters[i - 1];
        }
        compressedData = null;
        int flagCount = 0;
        // lastGroup is reused here only as a loop index.
        for (lastGroup = 0; lastGroup < flagsSet.length; lastGroup++)
            if (flagsSet[lastGroup]) flagCount++;
        ammoCount3 = flagCount < 4 ? 1 : flagCount / 4;
        // Asks the runtime to reclaim the level bytes that were just released.
        System.gc();
    }

    /**
     * Builds a generic actor whose flags are 2048 combined with the record's flags byte, or only
     * marks its sprite in the scan pass; it returns the offset past the bytes it consumed.
     */
    private static int addActor(int index, boolean build, byte[] data, int offset, int kind, int spriteIndex,
                                int dataA, int x, int y, int group, int[] params) {
        int flags = 2048;
        if (build) {
            // A flags byte of 5 gives 0x805, or 2053; kind 14 has no flags byte and keeps 2048.
            if (kind != 14) flags = 0x800 | readUnsignedByteAt(data, offset);
            setActor(index, new Actor(kind, sprites[spriteIndex], dataA, x << 10, y << 10, group, flags, params));
        } else flagsSet[spriteIndex] = true;
        return (kind == 14 ? 0 : 1) + offset;
    }

    /**
     * Passes kind as the sprite index as well, for kinds that use the sprite matching their
     * number.
     */
    private static int readActor(int index, boolean build, byte[] data, int offset, int kind,
                                 int dataA, int x, int y, int group, int[] params) {
        return addBonusActor(index, build, data, offset, kind, kind, dataA, x, y, group, params);
    }

    /**
     * Reads a short value (none for kind 17), then builds a Player with it unless the actor lies
     * behind the checkpoint; it returns the offset past the bytes it consumed.
     */
    private static int addBonusActor(int index, boolean build, byte[] data, int offset, int kind, int spriteIndex,
                                     int dataA, int x, int y, int group, int[] params) {
        int value = 0;
        if (kind != 17) value = (int) readUnsignedShortLE(data, offset);
        if (build) {
            // Cases that allocate nothing get a four-slot array here.
            if (params == null) params = new int[4];
            // objects behind the checkpoint are not spawned
            if (checkpointX <= x << 10) {
                setActor(index, new Player(kind, sprites[spriteIndex], dataA, x << 10, y << 10, group, value, params));
                objectCount++;
            }
        } else if (spriteIndex < 61) flagsSet[spriteIndex] = true;
        return (kind == 17 ? 0 : 2) + offset;
    }

    /**
     * Builds an actor from a record carrying two shorts, filling params slots 7 to 20 from the
     * selected physicsTable row.
     */
    private static int addTemplateActor(int index, int templateId, boolean build, byte[] data, int offset, int kind,
                                        int spriteIndex, int x, int y, int group) {
        int[] params = null;
        if (build) {
            params = new int[21];
            params[3] = (int) readUnsignedShortLE(data, offset);
            for (int slot = 7; slot < 21; slot++) params[slot] = physicsTable[templateId][slot - 7];
        }
        // Reads from compressedData rather than the data argument, and starts after the first
        // short so addBonusActor reads the second.
        return addBonusActor(index, build, compressedData, offset + 2, kind, spriteIndex, 0, x, y, group, params);
    }

    /**
     * params must not be null, because slots 0 and 1 receive the record's two extra bytes.
     */
    private static void addSpecialActor(int index, int kind, int x, int y, int extraA, int extraB, int[] params) {
        params[0] = extraA;
        params[1] = extraB;
        // Special actors have no sprite, and use -1 for dataA and group with flags 2048.
        Actor actor = new Actor(kind, null, -1, x << 10, y << 10, -1, 2048, params);
        setActor(index, actor);
        enemyCount2++;
    }

    private static void setActor(int index, Actor actor) {
        // A null actor leaves the slot as it was.
        if (actor != null) actors2[index] = actor;
    }

    /**
     * Removes an actor's entries from the lookup tables by its linkId, then sets linkId to -1 so a
     * later call leaves the slot tables alone.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) return;
        if (actor.linkId >= 0)
            (actor.type >= 110 && actor.type <= 119 ? enemies : actorList)[actor.linkId] = null;
        if (actor.type == 99) {
            // Only the first itemCount3 entries are searched; every match is set to -1 while
            // linkId still holds its old value.
            for (int i = 0; i < itemCount3; i++)
                if (actor.linkId == itemIndex[i]) itemIndex[i] = -1;
        } else if (actor.type == 26) {
            for (int i = 0; i < doorCount; i++)
                if (actor.linkId == actorIndex[i]) actorIndex[i] = -1;
        } else if (actor.isSolid()) {
            // A solid actor is cast to Player here, so every actor that reports solid must be a
            // Player.
            colWidths[((Player) actor).targetId] = -1;
        }
        actor.linkId = -1;
    }

    private static void deactivateActor(Actor actor) {
        // Calls release(false) on the actor and ignores null.
        if (actor != null) actor.release(false);
    }

}
