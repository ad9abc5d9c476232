/*
 * Drives the boss and scripted-level logic through the emulator. The first test walks the hero
 * into level 7's scene and samples the boss's position while the scene runs. It then checks the
 * letterbox, the linked object that narrows the view and the boss waking, beats the boss, and
 * expects level 8, a score, an award and an extra life. The second clears level 5's waves and
 * level 11's type 28 enemies through beatTheAwake. The third checks the signs of sin and cos in
 * all four quadrants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BossTest {
    /**
     * Polled by waitFor until currentLevel reaches the given level.
     */
    private static Emulator.Condition levelIs(final int level) {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("currentLevel") == level;
            }
        };
    }

    /** Beats every awake enemy (of that type, or any: 0) with one hit each, the hero unhurt. */
    private static void beatTheAwake(final int type) throws Exception {
        // The whole sweep runs inside paused, so no enemy is added or removed while objectCount is
        // walked.
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
                for (int i = 0; i < Emulator.getInt("objectCount"); i++) {
                    Object m = Emulator.call("getMob", i);
                    if (m != null && (Boolean) Emulator.field(m, "interactable") && Emulator.intField(m, "hits") > 0
                            && (type == 0 || Emulator.intField(m, "type") == type)) {
                        // Setting hits to 1 first makes the single takeDamage call enough,
                        // whatever hits the enemy had.
                        Emulator.setField(m, "hits", 1);
                        Emulator.invoke(m, "takeDamage", 9);
                    }
                }
            }
        });
    }

    @Test
    public void aBossLevelsSceneWalksItsBossInThenTheBossFightsAndItsDefeatEndsTheLevel() throws Exception {
        Emulator.mainMenu();
        Emulator.level(7);
        final Object boss = Emulator.mob(23, 0);
        // 350 << 10 is 350 whole units, as positions carry 10 fractional bits.
        assertEquals("the boss waits out of view", 350 << 10, Emulator.intField(boss, "worldX"));
        // the hero walks into the scene's zone
        Object canvas = Emulator.canvas();
        // keyPressed is invoked directly so RIGHT stays held until activeEntity is set, and
        // keyReleased lets it go afterwards.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Emulator.RIGHT);
        assertTrue("the scene starts", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get("activeEntity") != null;
            }
        }));
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, Emulator.RIGHT);
        Object scene = Emulator.get("activeEntity");
        assertEquals(110, Emulator.intField(scene, "type"));
        assertTrue("the letterbox is in", (Boolean) Emulator.get("controlsLocked"));
        // the steps move the boss 20 pixels at a time into view
        Set<Integer> xs = new HashSet<Integer>();
        // Samples the boss every 2 ms for up to 10 seconds while the scene runs, in whole units.
        for (long end = System.currentTimeMillis() + 10000; Emulator.get("activeEntity") != null
                && System.currentTimeMillis() < end; Thread.sleep(2)) {
            xs.add(Emulator.intField(boss, "worldX") >> 10);
        }
        // From 350, each step takes 20 off: 330, 310, 290, 270.
        assertTrue(xs.toString(), xs.containsAll(Arrays.asList(330, 310, 290, 270)));
        int[] state = (int[]) Emulator.field(scene, "state");
        assertEquals("the letterbox is out and the scene done", 2, state[8]);
        assertEquals(12, Emulator.getInt("cutsceneFrame"));
        assertFalse((Boolean) Emulator.get("controlsLocked"));
        // its end wakes its linked object, which holds the view's right edge for the fight
        final int[] linked = (int[]) Emulator.field(((Object[]) Emulator.get("triggerActors"))[state[5]], "state");
        assertTrue(Emulator.waitFor(1000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return linked[2] == 2;
            }
        }));
        assertTrue(Emulator.getInt("rightBound") < Emulator.getInt("worldWidth"));
        // Bit 0x100 of flags is clear once the boss is awake.
        assertEquals("the boss is awake", 0, Emulator.intField(boss, "flags") & 0x100);

        Emulator.setField(boss, "hits", 3);
        // Recorded before the win, so the extra life can be checked once level 8 starts.
        int lives = Emulator.getInt("heroLives");
        for (int i = 0; i < 60 && Emulator.intField(boss, "hits") > 0; i++) {
            Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("beaten", Emulator.intField(boss, "hits") <= 0);
        assertTrue("its exit opens", Emulator.waitFor(15000, levelIs(8)));
        assertTrue(Emulator.getInt("heroScore") >= 5000);
        assertEquals("its award", Boolean.TRUE, Emulator.get("awardBoss23"));
        assertEquals("a new stage grants a life", lives + 1, Emulator.getInt("heroLives"));
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
    }

    @Test
    public void theScriptedLevelsWakeTheirEnemiesAndOpenTheirExits() throws Exception {
        Emulator.mainMenu();
        Emulator.level(5);
        // Up to 40 rounds, each beating whatever is awake and then waiting a second, so later
        // waves are beaten as they wake.
        for (int i = 0; i < 40 && Emulator.getInt("currentLevel") == 5; i++) {
            beatTheAwake(0);
            Thread.sleep(1000);
        }
        assertTrue("level 5's waves", Emulator.waitFor(15000, levelIs(6)));
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
        Emulator.level(11);
        // Each poll also keeps the hero unhurt and moves it to (600, 144) in whole units, until
        // sequenceStep reaches 3.
        assertTrue("level 11's opening", Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
                Emulator.invoke(Emulator.hero(), "setPos", 600 << 10, 144 << 10);
                return Emulator.getInt("sequenceStep") == 3;
            }
        }));
        // Only type 28 enemies are beaten here.
        beatTheAwake(28);
        assertTrue("level 11's parent, then its children", Emulator.waitFor(15000, levelIs(12)));
        assertEquals("its award", Boolean.TRUE, Emulator.get("awardLevel11"));
    }

    /** A parent's children (type 28's on level 11) stand around it at cos and sin of their angles. */
    @Test
    public void sineAndCosineHaveTheirSignsInEveryQuadrant() throws Exception {
        // Angles are degrees and results are thousandths: sin 30 is 0.5, giving 500, and sin 210
        // and 300 are negative in the third and fourth quadrants.
        Emulator.start();
        assertEquals(500, Emulator.call("sin", 30));
        assertEquals(866, Emulator.call("sin", 120));
        assertEquals(-500, Emulator.call("sin", 210));
        assertEquals(-866, Emulator.call("sin", 300));
        assertEquals(1000, Emulator.call("cos", 0));
        assertEquals(-1000, Emulator.call("cos", 180));
    }
}
