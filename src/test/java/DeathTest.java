/*
 * Drives the hero into death through the real game loop and checks both outcomes. With lives left,
 * the hero returns to the checkpoint score and the level start. With no life left, the game ends,
 * the score enters the table, and a continue begins level 1 afresh. A separate test ranks scores
 * straight through recordHighScore while paused, then reads them back from the stats page's second
 * tab. dieWith is the shared step: it must run while a level is played, because only the enemies
 * finish the hero off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    /** Leaves the hero one health point and waits until the level's enemies take it. */
    private static void dieWith(final int lives, final int score) throws Exception {
        // The values are set with the game loop paused so no frame sees lives, score and health
        // half updated.
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("heroLives", lives);
                Emulator.set("heroScore", score);
                // Health 1 means any enemy hit drops it to 0, which the wait below watches for.
                Emulator.set("heroHealth", 1);
            }
        });
        assertTrue("the enemies take the last health point", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("heroHealth") == 0;
            }
        }));
        // With lives 1 this leaves 0, the game-over case used by the second test.
        assertEquals("a life is lost", lives - 1, Emulator.getInt("heroLives"));
    }

    @Test
    public void losingAllHealthCostsALifeAndRestartsFromTheCheckpoint() throws Exception {
        Emulator.play();
        // levelStartScore serves as the checkpoint score: dieWith raises the score to 700, and
        // after the restart it must fall back to 300.
        Emulator.set("levelStartScore", 300);
        dieWith(3, 700);
        // Seeing gameState 9 first shows the death went through the restart path rather than play
        // simply going on.
        assertTrue(Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameState") == 9;
            }
        }));
        assertTrue(Emulator.waitFor(10000, Emulator.PLAYING));
        assertEquals("the checkpoint's score", 300, Emulator.getInt("heroScore"));
        assertEquals("health refilled", 5, Emulator.getInt("heroHealth"));
        assertEquals(1, Emulator.getInt("currentLevel"));
        // worldX is in 1/1024 pixel units, so 64 << 10 is 64 pixels: the hero is back near the
        // level's left edge.
        assertTrue("back at the start", Emulator.intField(Emulator.hero(), "worldX") < 64 << 10);
    }

    @Test
    public void withNoLifeLeftTheGameIsOverTheScoreRankedAndContinueRestartsTheLevel() throws Exception {
        Emulator.play();
        // A full descending table of ten; 6500 ranks fifth, which pushes the bottom 1000 out.
        Emulator.set("highScores", new int[] {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000});
        dieWith(1, 6500);
        assertTrue("game over", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // gameState 4 with screen 9 is where play lands once the last life is gone.
                return Emulator.getInt("gameState") == 4 && Emulator.screen() == 9;
            }
        }));
        assertArrayEquals(new int[] {10000, 9000, 8000, 7000, 6500, 6000, 5000, 4000, 3000, 2000},
                (int[]) Emulator.get("highScores"));
        assertEquals("the no-game-over award is out of reach", Boolean.FALSE, Emulator.get("noGameOver"));
        // Screen 10 follows on its own, with no key pressed.
        assertTrue("then Continue?", Emulator.waitFor(8000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 10;
            }
        }));
        // Entry 58 here restarts level 1 with score 0 and 4 lives, the values GameplayTest expects
        // for a new game.
        Emulator.choose(58);
        assertTrue(Emulator.waitFor(20000, Emulator.PLAYING));
        assertEquals(1, Emulator.getInt("currentLevel"));
        assertEquals("score", 0, Emulator.getInt("heroScore"));
        assertEquals("lives", 4, Emulator.getInt("heroLives"));
    }

    @Test
    public void theLocalTableRanksScoresAndShowsOnTheStatsPagesSecondList() throws Exception {
        Emulator.mainMenu();
        // Filling and ranking the table with the loop paused keeps frames from touching highScores
        // in between.
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("highScores", new int[] {900, 800, 700, 600, 500, 400, 300, 200, 100, 50});
                // Trace: 800 ties and goes below the existing 800, dropping 50; 50 is then lower
                // than all ten and is dropped; 950 goes on top, dropping 100.
                Emulator.call("recordHighScore", 800);
                Emulator.call("recordHighScore", 50);
                Emulator.call("recordHighScore", 950);
                assertArrayEquals("ties go below, the lowest are dropped",
                        new int[] {950, 900, 800, 800, 700, 600, 500, 400, 300, 200}, (int[]) Emulator.get("highScores"));
            }
        });
        // Entries 2 then 0 lead from the main menu to the stats page, screen 19.
        Emulator.choose(2);
        Emulator.choose(0);
        assertEquals(19, Emulator.screen());
        assertEquals("the awards come first", 0, Emulator.getInt("statsTab"));
        // RIGHT switches from tab 0 to tab 1, whose rows are built into scoreRows.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("statsTab"));
        // Each row holds the rank at index 0 and the score as text at index 2.
        String[][] rows = (String[][]) Emulator.get("scoreRows");
        assertEquals("1", rows[0][0]);
        assertEquals("950", rows[0][2]);
        assertEquals("200", rows[9][2]);
    }
}
