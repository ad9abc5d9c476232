/*
 * Static state and helpers for a canvas game. They load and release entries in a 61-slot sprite
 * table, draw a loading bar, and size the menu grid from font and sprite metrics. They also derive
 * the starting camera position and reset per-level state. indexEntities turns the temporary
 * entities list into typed tables and remaps stored entity numbers to the new table indices. All
 * fields are static and shared, so the level counts, groupSlots and entities must be filled before
 * indexEntities runs, and worldWidth and worldHeight must be set before resetLevel.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so any instance reads and writes the same game state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long keysPressedBuffer;
    public static long keysDoubled;

    public static long keysReleased;
    public static int focusIndex2;

    public static Random random;

    public static String statusText;
    public static String messageText;

    public static int gameState;

    /**
     * Indexed by resource index, 0 to 60; entries 0, 45, 55, 56, 59 and 60 survive unloadResources,
     * and the layout code reads metrics from entry 56.
     */
    public static Sprite[] sprites;

    public static Camera playerActor;

    public static Enemy boss;

    public static int musicTrack;

    public static int viewHeight;

    public static int barY;

    public static int rowCount;

    /**
     * Текст загрузчика
     */
    public static String loadingText;

    public static int startHealth;

    public static int bottomIndex;

    public static int playSeconds;

    public static int backupBonus;

    public static int accessoryCount;

    public static int cellSize;

    public static int backupSpawn;

    /**
     * In menu state 4 the first entry and the last two are never counted; an entry with bit 1024
     * set or equal to 43 is hidden unless the current page is 18.
     */
    public static int[] currentEntries;

    public static int[] pageStack;

    public static int scrollIndex;

    public static int maxRows;

    public static int menuCount;

    public static int activeIndex;

    public static int pageDepth;

    public static int menuLimit;

    public static int windowRows;

    public static boolean gameOver;

    public static int loadStep;

    /**
     * When non-null it is drawn as the title line above the loading bar.
     */
    public static short[] loadingCaption;

    public static int levelNumber;

    public static int cameraX;

    public static int cameraY;

    public static int cameraYStart;

    public static int worldWidth;

    public static int worldHeight;

    public static int entityCount;

    /**
     * Holds load-time objects addressed by their load number; the stored references in params and
     * scriptCommands use these numbers until indexEntities remaps them and drops this array.
     */
    public static Actor[] entities;

    public static int actorCount;

    public static Actor[] actors;

    public static int spawnCount;

    /**
     * In this and the other slot tables, -1 marks a free slot; a slot whose actor has been nulled
     * also counts as free.
     */
    public static int[] listSlots;

    public static int enemyCount;

    public static int[] actorSlots;

    public static int specialCount;

    public static Actor[] triggerActors;

    public static int keyCount;

    public static int[] mapSlots;

    /**
     * Cumulative end bounds: actors with levelIndex L use indices from groupSlots[L-1] (0 when L
     * is 0) up to groupSlots[L]; entry 7 sizes the actors table.
     */
    public static int[] groupSlots;

    public static long fuseTicks;

    public static int spawnsMade;

    public static byte sequenceStep;

    public static boolean sequencePending;

    public static int heroHealth;

    public static int heroScore;

    public static int activeCheckpoint;

    public static int bonusScore;

    public static int[] cameraStartRows;

    public static boolean gateAC;

    public static int levelWidth;

    public static int readyBannerTimer;

    public static int hudDirty;

    public static boolean clearBackground;

    public static Actor activeSprite;

    /**
     * Indexed by a type-110 hazard's params[3]; each cell whose entry[0] exceeds 1 holds an entity
     * reference in entry[2].
     */
    public static int[][][] scriptCommands;

    public static int bobOffset;

    private static void loadResource(int index, int flags) {
        // Bit 1 opens the sprite resource group before loading, and bit 16 flushes it afterwards,
        // so one call or a batch can share one open group.
        if ((flags & 1) != 0)
            ResourceLoader.loadGroup("res_sprites", 61, Font.spriteFont);
        // An existing sprite is never reloaded.
        if (sprites[index] == null) {
            ResourceLoader.load(index);
            sprites[index] = new Sprite();
            sprites[index].init();
        }

        if ((flags & 16) != 0)
            ResourceLoader.flush();

    }

    private static void loadImages(int index, int flags) {
        if ((flags & 1) != 0)
            ResourceLoader.loadGroup("res_images", 61, Font.imageFont);
        // Images load only into a sprite that already exists and has none, so loadResource must
        // run first for that index.
        if (sprites[index] != null && sprites[index].images == null) {
            ResourceLoader.load(index);
            sprites[index].loadImages();
        }

        if ((flags & 16) != 0)
            ResourceLoader.flush();

    }

    /**
     * Освободить все спрайты, кроме постоянных
     */
    private static void unloadResources() {
        for (int index = 0; index < 61; ++index) {
            if (index != 45 && index != 0 && index != 56 && index != 55 && index != 60 && index != 59) {
                sprites[index] = null;
            }
        }

        // References are dropped first so the collection can reclaim them; the one-second pause
        // follows, and an interrupt just ends it early.
        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (Exception ignored) {
        }

    }

    private static void drawLoadingBar(Graphics graphics, int total) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        if (!gameOver) {
            graphics.setColor(16777215);
            graphics.drawRect(30, 155, 180, 10);
            if (loadingCaption != null) {
                Font.setAnchor(0, -1);
                Font.setStyle(0);
                Font.drawText(graphics, loadingCaption, 120, 155 - Font.lineHeight, 1);
            }

            graphics.setColor(16711680);
            // Each of total steps gets 180/total pixels, less 2; e.g. total 6 and loadStep 2
            // give 30*2-2 = 58. Total must be nonzero, and at loadStep 0 the width is
            // negative, so fillRect draws nothing.
            int barWidth = 180 / total * loadStep - 2;
            // Once all steps are done the bar fills the whole 179-pixel interior, hiding the
            // remainder that integer division loses.
            if (loadStep >= total)
                barWidth = 179;

            graphics.fillRect(31, 156, barWidth, 9);
        } else
            drawTextWithDots(graphics, loadingText, 120, 160, 3);

    }

    private static void computeRowLayout() {
        Font.setAnchor(0, -1);
        Font.setStyle(0);
        // Rows that fit below a title line, barY and the sprite-56 metric within 296 pixels;
        // e.g. lineHeight 16, barY 20 and metric 10 give (296-16-20-2-10)/16 = 15.
        maxRows = (296 - Font.lineHeight - barY - 2 - sprites[56].getMetric(5, 0))
                / Font.lineHeight;

        scrollIndex = 0;
        if (gameState == 4 && pageStack[pageDepth] == 5)
            runCommand();

    }

    /**
     * Вычислить число строк и видимых пунктов меню
     */
    private static void computeVisibleLimits() {
        if (Font.hasOption(1)) {
        }
        Font.setAnchor(0, -1);
        Font.setStyle(0);
        int lineHeight = Font.lineHeight;
        // The usable height is 320 - barY - 24. Item size is 1.5 line heights here and 2
        // for pages 21 and 22. It is raised to 3/4 of the sprite-56 metric when three items still
        // fit.
        if (pageStack[pageDepth] != 22 && pageStack[pageDepth] != 21) {
            int itemSize;
            if (3 * (itemSize = 3 * lineHeight / 2)
                    <= 320 - barY - 24
                    && itemSize < 3 * sprites[56].getMetric(1, 0) / 4) {
                itemSize = 3 * sprites[56].getMetric(1, 0) / 4;
            }
            // Takes the largest of 8, 7, 5 or 3 rows that fits, else 2; e.g. lineHeight 16
            // (itemSize 24) and barY 20 leave 276 pixels, and 8*24 = 192 fits.
            windowRows = 8 * itemSize <= 320 - barY - 24 ? 8
                    : (7 * itemSize <= 320 - barY - 24 ? 7
                    : (5 * itemSize <= 320 - barY - 24 ? 5
                    : (3 * itemSize <= 320 - barY - 24
                    ? 3 : 2)));
            // With more items than rows, one row is dropped when the rows leave no room for
            // two sprite-56 markers and one item; with marker height 30, 192 >= 276-60-24 = 192, so
            // 8 becomes 7.
            if (menuCount > windowRows && windowRows * itemSize
                    >= 320 - barY - 24 - 2
                    * sprites[56].getMetric(7, 1) - itemSize) {
                --windowRows;
            }

            if (windowRows * itemSize
                    > 320 - barY - 48) {
                --windowRows;
            }
        } else {
            int itemSize;
            if (3 * (itemSize = lineHeight << 1)
                    <= 320 - barY - 24
                    && itemSize < 3 * sprites[56].getMetric(1, 0) / 4) {
                itemSize = 3 * sprites[56].getMetric(1, 0) / 4;
            }
            // если ни один вариант не помещается, число строк не меняется
            if (8 * itemSize <= 320 - barY - 24) {
                windowRows = 8;
            } else if (7 * itemSize <= 320 - barY - 24) {
                windowRows = 7;
            } else if (5 * itemSize <= 320 - barY - 24) {
                windowRows = 5;
            } else if (3 * itemSize <= 320 - barY - 24) {
                windowRows = 3;
            } else if (2 * itemSize <= 320 - barY - 24) {
                windowRows = 2;
            }
            if (menuCount > windowRows && windowRows * itemSize
                    >= 320 - barY - 24 - 2
                    * sprites[56].getMetric(7, 1)) {
                --windowRows;
            }
        }

        if (gameState == 4) {
            int visible = 0;

            // Counts visible entries up to and including activeIndex, so menuLimit becomes that
            // count capped at one row.
            for (int routeIndex = 1; routeIndex < currentEntries.length - 2; ++routeIndex) {
                if ((currentEntries[routeIndex] & 1024) == 0 && currentEntries[routeIndex] != 43
                        || pageStack[pageDepth] == 18) {
                    ++visible;
                }

                if (routeIndex == activeIndex) {
                    break;
                }
            }

            menuLimit = visible > windowRows ? windowRows : visible;
        }

    }

    /**
     * Вычислить параметры камеры
     */
    private static void computeCamera() {
        // cameraY uses 10 extra fraction bits, like the viewHeight shift; levelNumber must be at
        // least 1 to index cameraStartRows.
        cameraY = worldHeight - (viewHeight << 10);
        int limit = cameraStartRows[levelNumber - 1] * 12 << 10;
        // The lift is capped at (cameraStartRows*12)<<10 and never pushes cameraY below 0. E.g.
        // worldHeight 200<<10, viewHeight 100 and start rows 5 give 100<<10 minus 60<<10, which is
        // 40<<10.
        if (cameraY > 0)
            cameraY -= Math.min(cameraY, limit);

        if (playerActor != null)
            playerActor.updateBounds();

        hudDirty = 255;
        cameraYStart = cameraY;
    }

    private static void resetLevel(long time) {
        rowCount = 0;
        spawnsMade = 0;
        fuseTicks = 0L;
        sequenceStep = 0;
        activeSprite = null;
        levelWidth = worldWidth;
        cameraX = 0;
        // In these four levels the current heroHealth is kept in startHealth at each reset.
        if (levelNumber == 2 || levelNumber == 5 || levelNumber == 11 || levelNumber == 20) {
            startHealth = heroHealth;
        }

        bottomIndex = 0;
        // Must run before the camera is placed, since both branches use the cameraY it derives;
        // the checkpoint branch also needs playerActor to be non-null.
        computeCamera();
        if (activeCheckpoint > 0) {
            setCamera(playerActor.offsetY - 18432, cameraY);
        } else {
            moveCamera(cameraX, cameraY);
        }

        refreshMapView();
        musicTrack = levelNumber;
        applyTrack(1);
        gateAC = false;
        readyBannerTimer = 40;
        if (levelNumber == 5) {
            bobOffset = 1024;
        }

        // sequencePending stays off only in levels 15 and 22.
        sequencePending = levelNumber != 15 && levelNumber != 22;
        runState(time);
        // Set after runState returns, so the level always starts in state 7 with hudDirty at 255
        // and a cleared background.
        gameState = 7;
        clearBackground = true;
        hudDirty = 255;
        bonusScore = heroScore;
        focusIndex2 = 0;
    }

    private static int allocateSlot(int actorIndex, int[] slots) {
        int slot;
        int occupant;
        // первый свободный слот: -1 или слот, чей актёр уже удалён
        for (slot = 0; slot < slots.length && (occupant = slots[slot]) >= 0 && actors[occupant] != null; ++slot) {
        }

        slots[slot] = actorIndex;
        return slot;
    }

    public static void registerEntity(Actor actor) {
        if (actor == null) {
            return;
        }

        int index = 0;
        if (actor.levelIndex > 0) {
            index = groupSlots[actor.levelIndex - 1];
        }

        int end = groupSlots[actor.levelIndex];

        // Takes the first empty index in this level's range; e.g. groupSlots {4, 10, ...} and
        // levelIndex 1 search 4 to 9.
        for (; index < end && actors[index] != null; ++index) {
        }
        // Type 99 gets a list slot and still reaches the next test, so it can take an enemy slot
        // too; type-11 enemies get no slot in level 2.
        if (actor.type == 99) {
            allocateSlot(index, listSlots);
        }

        if (actor.type == 26) {
            allocateSlot(index, mapSlots);
        } else if (actor.isEnemy() && (levelNumber != 2 || actor.type != 11)) {
            ((Enemy) actor).slot = allocateSlot(index, actorSlots);
        }

        actors[index] = actor;
        actors[index].index = index;
    }

    /**
     * Разложить загруженные объекты по таблицам и перевести ссылки между ними в новые индексы
     */
    private static void indexEntities() {
        int hazardIndex = 0;
        // Each slot table is rebuilt only when its count is positive, so a zero count keeps the
        // previous array.
        if (spawnCount > 0) {
            listSlots = new int[spawnCount];
            for (int slot = 0; slot < spawnCount; ++slot) {
                listSlots[slot] = -1;
            }
        }
        if (enemyCount > 0) {
            actorSlots = new int[enemyCount];
            for (int slot = 0; slot < enemyCount; ++slot) {
                actorSlots[slot] = -1;
            }
        }
        if (keyCount > 0) {
            mapSlots = new int[keyCount];
            for (int slot = 0; slot < keyCount; ++slot) {
                mapSlots[slot] = -1;
            }
        }
        actorCount = groupSlots[7];
        actors = new Actor[actorCount];
        if (specialCount > 0) {
            triggerActors = new Actor[specialCount];
        }
        for (int entity = 0; entity < entityCount; ++entity) {
            Actor actor;
            // Types 110 to 119 go to triggerActors in load order and take their position there as
            // index; registerEntity ignores null entries.
            if ((actor = entities[entity]) != null && actor.type >= 110 && actor.type <= 119) {
                actor.index = hazardIndex;
                triggerActors[hazardIndex++] = actor;
            } else {
                registerEntity(actor);
            }
        }
        // Runs only after every object has its new index; 255 marks no target, and any other value
        // is a load number replaced by the target's index in whichever table it went to.
        for (int entity = 0; entity < entityCount; ++entity) {
            Actor actor;
            int target;
            if ((actor = entities[entity]) != null && (actor.type == 95 || actor.type == 43 || actor.hasTarget())
                    && (target = actor.params[3]) != 255) {
                actor.params[3] = entities[target].index;
            }
        }
        for (int hazard = 0; hazard < specialCount; ++hazard) {
            Actor actor;
            if ((actor = triggerActors[hazard]).type == 115) {
                int target;
                if ((target = actor.params[4]) != 255) {
                    actor.params[4] = entities[target].index;
                }
            } else if (actor.type == 110) {
                int target;
                if ((target = actor.params[5]) != 255) {
                    actor.params[5] = entities[target].index;
                }
                int second;
                if ((second = actor.params[9]) != 255) {
                    actor.params[9] = entities[second].index;
                }
                // Grid references are remapped in place, so a grid row shared by two type-110
                // hazards would be remapped twice.
                int[][] cells = scriptCommands[actor.params[3]];
                for (int cell = 0; cell < cells.length; ++cell) {
                    int[] entry;
                    if ((entry = cells[cell])[0] > 1) {
                        entry[2] = entities[entry[2]].index;
                    }
                }
            }
        }
        // From here only the typed tables hold the objects, and any later load-number lookup
        // through entities fails.
        entities = null;
        entityCount = 0;
    }
}
