/*
 * Covers what the level exit and the saved progress do. The first test walks the hero into the
 * exit zone and expects the title of level 2, a save of level 2 as the furthest level, and a
 * Continue that resumes there. The second test saves progress at level 9, checks which stages the
 * stage select offers, replays one stage and expects the saved level to be untouched. MENU, the
 * main menu with gameState 4 on screen 0, is shared by both tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    private static final Emulator.Condition MENU = new Emulator.Condition() {
        public boolean holds() throws Exception {
            return Emulator.getInt("gameState") == 4 && Emulator.screen() == 0;
        }
    };

    @Test
    public void theExitShowsTheNextTitleSavesItAndContinueOffersIt() throws Exception {
        Emulator.play();
        final Object hero = Emulator.hero();
        Object[] zones = (Object[]) Emulator.get("triggerActors");
        final int exit = Emulator.intField(zones[0], "worldX");
        // The first trigger actor must be of type 112, the exit zone the hero is sent toward.
        assertEquals(112, Emulator.intField(zones[0], "type"));
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.setField(hero, "blinkTimer", (byte) 127);
                // Positions are fixed point with 10 fraction bits: 30 << 10 is 30720, which places
                // the hero 30 units short of the exit at height 144.
                Emulator.invoke(hero, "setPos", exit - (30 << 10), 144 << 10);
            }
        });
        Thread.sleep(500);
        // After half a second standing still, the exit has not fired, so pendingLevel stays 0.
        assertEquals("short of the exit", 0, Emulator.getInt("pendingLevel"));
        Emulator.press(Emulator.RIGHT, 800);
        assertTrue("the next level's title", Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameState") == 6;
            }
        }));
        assertEquals(2, Emulator.getInt("currentLevel"));
        assertEquals("the furthest level", 2, Emulator.getInt("unlockedLevel"));
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
        assertEquals(2, Emulator.getInt("currentLevel"));
        Emulator.mainMenu();
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("currentLevel", 1);
                // currentLevel is set back to 1 before loadProgress, so reading 2 shows that the
                // record holds the level reached.
                Emulator.call("loadProgress");
                assertEquals("saved", 2, Emulator.getInt("currentLevel"));
            }
        });
        Emulator.choose(112);
        assertEquals(13, Emulator.screen());
        int[] entries = ((int[][]) Emulator.get("pageEntries"))[13];
        // Bit 1024 in a page entry marks it hidden; entry 3 of screen 13 carries it while no stage
        // is complete.
        assertEquals("no stage to select yet", 1024, entries[3] & 1024);
        Emulator.choose(114);
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
        assertEquals(2, Emulator.getInt("currentLevel"));
    }

    @Test
    public void stageSelectOffersTheStagesBeforeTheFurthestAndItsReplaySavesNothing() throws Exception {
        Emulator.mainMenu();
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("unlockedLevel", 9);
                Emulator.set("currentLevel", 9);
                Emulator.call("saveProgress");
            }
        });
        Emulator.choose(112);
        Emulator.choose(124);
        assertEquals(12, Emulator.screen());
        int[] stages = ((int[][]) Emulator.get("pageEntries"))[12];
        for (int s = 1; s <= 7; s++) {
            // With 9 as the furthest level, stages 1 to 3 are offered and stages 4 to 7 are
            // hidden.
            assertEquals("stage " + s, s <= 3 ? 0 : 1024, stages[s] & 1024);
        }
        Emulator.choose(126);
        Emulator.choose(133);
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
        assertEquals("stage 2 begins at level 3", 3, Emulator.getInt("currentLevel"));
        // Setting pendingLevel to 6 ends the stage from outside play, which must close the replay
        // and return to MENU.
        Emulator.set("pendingLevel", 6);
        assertTrue("the stage's end ends the replay", Emulator.waitFor(20000, MENU));
        assertEquals("the saved progress is back", 9, Emulator.getInt("currentLevel"));
        Emulator.choose(112);
        assertEquals("and can be continued", 0, ((int[][]) Emulator.get("pageEntries"))[13][2] & 1024);
    }
}
