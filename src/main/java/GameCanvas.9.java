/*
 * Static state and helpers for a canvas game. They load and release entries in a 61-slot sprite
 * table, draw a loading bar, and size the menu grid from font and sprite metrics. They also derive
 * the starting camera position and reset per-level state. indexEntities turns the temporary
 * entities list into typed tables and remaps stored entity numbers to the new table indices. All
 * fields are static and shared, so the level counts, levelStats and entities must be filled before
 * indexEntities runs, and the camera bases must be set before resetLevel.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so any instance reads and writes the same game state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long elapsedTime;
    public static long lastTick;

    public static long elapsedTime2;
    public static int focusIndex2;

    public static Random random;

    public static String statusText;
    public static String messageText;

    public static int gameState2;

    /**
     * Indexed by resource index, 0 to 60; entries 0, 45, 55, 56, 59 and 60 survive clearEffects,
     * and the layout code reads metrics from entry 56.
     */
    public static Sprite[] sprites;

    public static Camera currentLevel;

    public static Enemy boss;

    public static int currentScreen;

    public static int viewHeight;

    public static int fieldWidth;

    public static int rowCount;

    /**
     * Текст загрузчика
     */
    public static String loadingText;

    public static int savedMode;

    public static int bottomIndex;

    public static int currentEnemy;

    public static int backupBonus;

    public static int accessoryCount;

    public static int cellSize;

    public static int backupSpawn;

    /**
     * In menu state 4 the first entry and the last two are never counted; an entry with bit 1024
     * set or equal to 43 is hidden unless the level type is 18.
     */
    public static int[] currentRoute;

    public static int[] levelTypes;

    public static int scrollIndex;

    public static int maxRows;

    public static int menuCount;

    public static int activeIndex;

    public static int currentIndex;

    public static int menuLimit;

    public static int columnsPerRow;

    public static boolean gameOver;

    public static int frameCounter;

    /**
     * When non-null it is drawn as the title line above the loading bar.
     */
    public static short[] activeRoute;

    public static int gameState;

    public static int cameraX;

    public static int cameraY;

    public static int cameraYStart;

    public static int baseCameraX;

    public static int baseCameraY;

    public static int entityCount;

    /**
     * Holds load-time objects addressed by their load number; the stored references in params and
     * collisionGrid use these numbers until indexEntities remaps them and drops this array.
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

    public static int listCapacity2;

    public static int[] actorSlots;

    public static int coinCount;

    public static Actor[] hazards;

    public static int keyCount;

    public static int[] mapSlots;

    /**
     * Cumulative end bounds: actors with levelIndex L use indices from levelStats[L-1] (0 when L
     * is 0) up to levelStats[L]; entry 7 sizes the actors table.
     */
    public static int[] levelStats;

    public static long elapsedSeconds;

    public static int actionCounter;

    public static byte bossPhase2;

    public static boolean bossActive;

    public static int countB;

    public static int mapCols;

    public static int activeCheckpoint;

    public static int bonusScore;

    public static int[] groupSizes;

    public static boolean gateAC;

    public static int levelWidth;

    public static int camX;

    public static int alphaLevel;

    public static boolean clearBackground;

    public static Actor activeSprite;

    /**
     * Indexed by a type-110 hazard's params[3]; each cell whose entry[0] exceeds 1 holds an entity
     * reference in entry[2].
     */
    public static int[][][] collisionGrid;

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
    private static void clearEffects() {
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
            if (activeRoute != null) {
                Font.setAnchor(0, -1);
                Font.setStyle(0);
                Font.drawText(graphics, activeRoute, 120, 155 - Font.lineHeight, 1);
            }

            graphics.setColor(16711680);
            int step;
            // Each of total steps gets 180/total pixels, less 2; e.g. total 6 and frameCounter 2
            // give 30*2-2 = 58. Total must be nonzero, and at frameCounter 0 the width is
            // negative, so fillRect draws nothing.
            int barWidth = (step = 180 / total) * frameCounter - 2;
            // Once all steps are done the bar fills the whole 179-pixel interior, hiding the
            // remainder that integer division loses.
            if (frameCounter >= total)
                barWidth = 179;

            graphics.fillRect(31, 156, barWidth, 9);
        } else
            drawLabel(graphics, loadingText, 120, 160, 3);

    }

    private static void initEnemies() {
        Font.setAnchor(0, -1);
        Font.setStyle(0);
        int start = 0;
        int freeHeight;
        // Rows that fit below a title line, the field and the sprite-56 metric within 296 pixels;
        // e.g. lineHeight 16, fieldWidth 20 and metric 10 give (296-16-20-2-10)/16 = 15.
        maxRows = (freeHeight = 296 - Font.lineHeight - fieldWidth - 2 - sprites[56].getMetric(5, 0))
                / Font.lineHeight;

        scrollIndex = 0;
        if (gameState2 == 4 && levelTypes[currentIndex] == 5)
            runCommand();

    }

    /**
     * Вычислить число колонок и видимых пунктов меню
     */
    private static void initItems() {
        if (Font.hasOption(1)) {
        }
        Font.setAnchor(0, -1);
        Font.setStyle(0);
        int lineHeight = Font.lineHeight;
        // The usable row width is 320 - fieldWidth - 24. Item size is 1.5 line heights here and 2
        // for types 21 and 22. It is raised to 3/4 of the sprite-56 metric when three items still
        // fit.
        if (levelTypes[currentIndex] != 22 && levelTypes[currentIndex] != 21) {
            int itemSize;
            if (3 * (itemSize = 3 * lineHeight / 2)
                    <= 320 - fieldWidth - 24
                    && itemSize < 3 * sprites[56].getMetric(1, 0) / 4) {
                itemSize = 3 * sprites[56].getMetric(1, 0) / 4;
            }
            // Takes the largest of 8, 7, 5 or 3 columns that fits, else 2; e.g. lineHeight 16
            // (itemSize 24) and fieldWidth 20 leave 276 pixels, and 8*24 = 192 fits.
            columnsPerRow = 8 * itemSize <= 320 - fieldWidth - 24 ? 8
                    : (7 * itemSize <= 320 - fieldWidth - 24 ? 7
                    : (5 * itemSize <= 320 - fieldWidth - 24 ? 5
                    : (3 * itemSize <= 320 - fieldWidth - 24
                    ? 3 : 2)));
            // With more items than columns, one column is dropped when the row leaves no room for
            // two sprite-56 markers and one item; with marker width 30, 192 >= 276-60-24 = 192, so
            // 8 becomes 7.
            if (menuCount > columnsPerRow && columnsPerRow * itemSize
                    >= 320 - fieldWidth - 24 - 2
                    * sprites[56].getMetric(7, 1) - itemSize) {
                --columnsPerRow;
            }

            if (columnsPerRow * itemSize
                    > 320 - fieldWidth - 48) {
                --columnsPerRow;
            }
        } else {
            int itemSize;
            if (3 * (itemSize = lineHeight << 1)
                    <= 320 - fieldWidth - 24
                    && itemSize < 3 * sprites[56].getMetric(1, 0) / 4) {
                itemSize = 3 * sprites[56].getMetric(1, 0) / 4;
            }
            // если ни один вариант не помещается, число колонок не меняется
            if (8 * itemSize <= 320 - fieldWidth - 24) {
                columnsPerRow = 8;
            } else if (7 * itemSize <= 320 - fieldWidth - 24) {
                columnsPerRow = 7;
            } else if (5 * itemSize <= 320 - fieldWidth - 24) {
                columnsPerRow = 5;
            } else if (3 * itemSize <= 320 - fieldWidth - 24) {
                columnsPerRow = 3;
            } else if (2 * itemSize <= 320 - fieldWidth - 24) {
                columnsPerRow = 2;
            }
            if (menuCount > columnsPerRow && columnsPerRow * itemSize
                    >= 320 - fieldWidth - 24 - 2
                    * sprites[56].getMetric(7, 1)) {
                --columnsPerRow;
            }
        }

        if (gameState2 == 4) {
            int visible = 0;

            // Counts visible entries up to and including activeIndex, so menuLimit becomes that
            // count capped at one row.
            for (int routeIndex = 1; routeIndex < currentRoute.length - 2; ++routeIndex) {
                if ((currentRoute[routeIndex] & 1024) == 0 && currentRoute[routeIndex] != 43
                        || levelTypes[currentIndex] == 18) {
                    ++visible;
                }

                if (routeIndex == activeIndex) {
                    break;
                }
            }

            menuLimit = visible > columnsPerRow ? columnsPerRow : visible;
        }

    }

    /**
     * Вычислить параметры камеры
     */
    private static void computeCamera() {
        // cameraY uses 10 extra fraction bits, like the viewHeight shift; gameState must be at
        // least 1 to index groupSizes.
        cameraY = baseCameraY - (viewHeight << 10);
        int limit = groupSizes[gameState - 1] * 12 << 10;
        // The lift is capped at (groupSizes*12)<<10 and never pushes cameraY below 0. E.g.
        // baseCameraY 200<<10, viewHeight 100 and group size 5 give 100<<10 minus 60<<10, which is
        // 40<<10.
        if (cameraY > 0)
            cameraY -= Math.min(cameraY, limit);

        if (currentLevel != null)
            currentLevel.updateBounds();

        alphaLevel = 255;
        cameraYStart = cameraY;
    }

    private static void resetLevel(long time) {
        rowCount = 0;
        actionCounter = 0;
        elapsedSeconds = 0L;
        bossPhase2 = 0;
        activeSprite = null;
        levelWidth = baseCameraX;
        cameraX = 0;
        // In these four states the current countB is kept in savedMode at each reset.
        if (gameState == 2 || gameState == 5 || gameState == 11 || gameState == 20) {
            savedMode = countB;
        }

        bottomIndex = 0;
        // Must run before the camera is placed, since both branches use the cameraY it derives;
        // the checkpoint branch also needs currentLevel to be non-null.
        computeCamera();
        if (activeCheckpoint > 0) {
            setCamera(currentLevel.offsetY - 18432, cameraY);
        } else {
            moveCamera(cameraX, cameraY);
        }

        refreshMapView();
        currentScreen = gameState;
        dispatchKeyAction(1);
        gateAC = false;
        camX = 40;
        if (gameState == 5) {
            bobOffset = 1024;
        }

        // The boss flag stays off only in states 15 and 22.
        bossActive = gameState != 15 && gameState != 22;
        runState(time);
        // Set after runState returns, so the level always starts in state 7 with a full alpha and
        // a cleared background.
        gameState2 = 7;
        clearBackground = true;
        alphaLevel = 255;
        bonusScore = mapCols;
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
            index = levelStats[actor.levelIndex - 1];
        }

        int end = levelStats[actor.levelIndex];

        // Takes the first empty index in this level's range; e.g. levelStats {4, 10, ...} and
        // levelIndex 1 search 4 to 9.
        for (; index < end && actors[index] != null; ++index) {
        }
        // Type 99 gets a list slot and still reaches the next test, so it can take an enemy slot
        // too; type-11 enemies get no slot in state 2.
        if (actor.type == 99) {
            allocateSlot(index, listSlots);
        }

        if (actor.type == 26) {
            allocateSlot(index, mapSlots);
        } else if (actor.isEnemy() && (gameState != 2 || actor.type != 11)) {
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
        if (listCapacity2 > 0) {
            actorSlots = new int[listCapacity2];
            for (int slot = 0; slot < listCapacity2; ++slot) {
                actorSlots[slot] = -1;
            }
        }
        if (keyCount > 0) {
            mapSlots = new int[keyCount];
            for (int slot = 0; slot < keyCount; ++slot) {
                mapSlots[slot] = -1;
            }
        }
        actorCount = levelStats[7];
        actors = new Actor[actorCount];
        if (coinCount > 0) {
            hazards = new Actor[coinCount];
        }
        for (int entity = 0; entity < entityCount; ++entity) {
            Actor actor;
            // Types 110 to 119 go to hazards in load order and take their hazard position as
            // index; registerEntity ignores null entries.
            if ((actor = entities[entity]) != null && actor.type >= 110 && actor.type <= 119) {
                actor.index = hazardIndex;
                hazards[hazardIndex++] = actor;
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
        for (int hazard = 0; hazard < coinCount; ++hazard) {
            Actor actor;
            if ((actor = hazards[hazard]).type == 115) {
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
                int[][] cells = collisionGrid[actor.params[3]];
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
