/*
 * Plays two award cases through the emulator. The first puts the hero on level 22 and fights the
 * boss, keeping the hero unhurt, until its hits run out. It then waits for gameState 11 and checks
 * the ending's awards, a timestamp and the top high score, and reloads saved stats and progress.
 * The second lifts awardScore to just below 20000 and fires until awardScore20k is set. It then
 * checks the announcement and the save, and reads the stats page's icon colours through icons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AwardsTest {
    /**
     * Holds once gameState is 4 and the screen is 0; the first test waits on it before it reloads
     * saved data.
     */
    private static final Emulator.Condition MENU = new Emulator.Condition() {
        public boolean holds() throws Exception {
            return Emulator.getInt("gameState") == 4 && Emulator.screen() == 0;
        }
    };

    @Test
    public void theLastBossEndsTheGameWithItsAwardsAndTheEnding() throws Exception {
        Emulator.play();
        assertEquals("a new game", Boolean.TRUE, Emulator.get("noGameOver"));
        Emulator.level(22);
        Object boss = Emulator.mob(43, 0);
        // Three hits leave the boss beatable within the loop's 80 presses.
        Emulator.setField(boss, "hits", 3);
        for (int i = 0; i < 80 && Emulator.intField(boss, "hits") > 0; i++) {
            // Refreshing blinkTimer on each pass keeps the hero unhurt, as BossTest's beatTheAwake
            // relies on.
            Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
            // Positions carry 10 fractional bits, so 40 << 10 is 40 whole units; further than
            // that, the hero walks right, else it fires.
            boolean far = Emulator.intField(boss, "worldX") - Emulator.intField(Emulator.hero(), "worldX") > 40 << 10;
            Emulator.press(far ? Emulator.RIGHT : Emulator.FIRE, far ? 200 : 150);
        }
        // Shifting by 10 shows both positions in whole units.
        assertTrue("the boss is beaten: hero at " + (Emulator.intField(Emulator.hero(), "worldX") >> 10) + ", boss at " + (Emulator.intField(boss, "worldX") >> 10), Emulator.intField(boss, "hits") <= 0);
        assertTrue("the ending", Emulator.waitFor(40000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameState") == 11;
            }
        }));
        assertEquals("final boss", Boolean.TRUE, Emulator.get("awardFinalBoss"));
        assertEquals("won on normal", Boolean.TRUE, Emulator.get("awardNormalWin"));
        assertEquals("no game over since the new game", Boolean.TRUE, Emulator.get("awardNoGameOver"));
        assertTrue(((long[]) Emulator.get("timestamps"))[13] > 0);
        int score = Emulator.getInt("heroScore");
        // The finished game's score must be the top entry, index 0, of highScores.
        assertEquals(score, ((int[]) Emulator.get("highScores"))[0]);
        assertTrue(Emulator.waitFor(20000, MENU));
        // Each award flag is cleared before loadStats, so the asserts pass only if loading sets it
        // back from saved data.
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("awardNoGameOver", false);
                Emulator.set("awardNormalWin", false);
                Emulator.call("loadStats");
                assertEquals("saved", Boolean.TRUE, Emulator.get("awardNoGameOver"));
                assertEquals(Boolean.TRUE, Emulator.get("awardNormalWin"));
                Emulator.call("loadProgress");
                assertEquals("the next game starts over", 1, Emulator.getInt("currentLevel"));
                assertEquals("every stage can be selected", 23, Emulator.getInt("unlockedLevel"));
            }
        });
    }

    /** The colour of the stats page's award icons, top to bottom, as drawStatsScreen draws them. */
    private static String icons() throws Exception {
        // Draws the stats page into an offscreen image of the screen's size and samples the pixel
        // at x 16 of each row.
        final Image image = Image.createImage(Emulator.getInt("screenWidth"), Emulator.getInt("screenHeight"));
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.call("drawStatsScreen", image.getGraphics());
            }
        });
        StringBuilder s = new StringBuilder();
        int[] px = new int[1];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(px, 0, 1, 16, y, 1, 1);
            // Alpha is masked off; any other colour gives 0 and is skipped.
            char c = (px[0] & 0xFFFFFF) == 0xE04040 ? 'R' : (px[0] & 0xFFFFFF) == 0x505050 ? 'g' : 0;
            // Runs of one colour collapse to one letter, so rows red, red, grey, grey, red give
            // "RgR".
            if (c != 0 && (s.length() == 0 || s.charAt(s.length() - 1) != c)) {
                s.append(c);
            }
        }
        return s.toString();
    }

    @Test
    public void anAwardEarnedInPlayIsAnnouncedSavedAndLitOnTheStatsPage() throws Exception {
        Emulator.mainMenu();
        Emulator.level(1);
        // At 19950, a few scoring hits cross 20000.
        Emulator.set("awardScore", 19950);
        for (int i = 0; i < 20 && !(Boolean) Emulator.get("awardScore20k"); i++) {
            Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals("20000 points in all", Boolean.TRUE, Emulator.get("awardScore20k"));
        assertEquals("announced", 5, ((int[]) Emulator.get("eventQueue"))[0]);
        assertTrue(((long[]) Emulator.get("timestamps"))[0] > 0);
        // The announcement is over once eventCount falls back to -1.
        assertTrue("for 45 ticks", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("eventCount") == -1;
            }
        }));
        Emulator.mainMenu();
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("awardScore20k", false);
                Emulator.call("loadStats");
                assertEquals("saved", Boolean.TRUE, Emulator.get("awardScore20k"));
            }
        });
        Emulator.choose(2);
        Emulator.choose(0);
        assertEquals(19, Emulator.screen());
        assertEquals(0, Emulator.getInt("statsTab"));
        // "Rg" means the first icon is red and the next grey.
        assertTrue("the first row lit, the rest not: " + icons(), icons().startsWith("Rg"));
        Emulator.set("awardScore20k", false);
        // Swapping the flags without reloading and drawing again moves the red icon to the second
        // row.
        Emulator.set("awardScore40k", true);
        assertTrue("the second row lit: " + icons(), icons().startsWith("gRg"));
    }
}
