import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
    private static Emulator.Condition levelIs(final int level) {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("currentLevel3") == level;
            }
        };
    }

    /** Beats every awake enemy (of that type, or any: 0) with one hit each, the hero unhurt. */
    private static void beatTheAwake(final int type) throws Exception {
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
                for (int i = 0; i < Emulator.getInt("objectCount"); i++) {
                    Object m = Emulator.call("getItem", i);
                    if (m != null && (Boolean) Emulator.field(m, "interactable") && Emulator.intField(m, "hits") > 0
                            && (type == 0 || Emulator.intField(m, "type") == type)) {
                        Emulator.setField(m, "hits", 1);
                        Emulator.invoke(m, "takeDamage", 9);
                    }
                }
            }
        });
    }

    @Test
    public void aBossLevelEndsWhenItsBossIsBeatenAndTheNextStageGrantsALife() throws Exception {
        Emulator.mainMenu();
        Emulator.level(7);
        Object boss = Emulator.mob(23, 0);
        Emulator.setField(boss, "hits", 3);
        int lives = Emulator.getInt("bonusLevel");
        for (int i = 0; i < 60 && Emulator.intField(boss, "hits") > 0; i++) {
            Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("beaten", Emulator.intField(boss, "hits") <= 0);
        assertTrue("its exit opens", Emulator.waitFor(15000, levelIs(8)));
        assertTrue(Emulator.getInt("bonusStep") >= 5000);
        assertEquals("its award", Boolean.TRUE, Emulator.get("hasChainsaw"));
        assertEquals("a new stage grants a life", lives + 1, Emulator.getInt("bonusLevel"));
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
    }

    @Test
    public void theScriptedLevelsWakeTheirEnemiesAndOpenTheirExits() throws Exception {
        Emulator.mainMenu();
        Emulator.level(5);
        for (int i = 0; i < 40 && Emulator.getInt("currentLevel3") == 5; i++) {
            beatTheAwake(0);
            Thread.sleep(1000);
        }
        assertTrue("level 5's waves", Emulator.waitFor(15000, levelIs(6)));
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
        Emulator.level(11);
        assertTrue("level 11's opening", Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.setField(Emulator.hero(), "blinkTimer", (byte) 127);
                Emulator.invoke(Emulator.hero(), "setPos", 600 << 10, 144 << 10);
                return Emulator.getInt("deathFlag") == 3;
            }
        }));
        beatTheAwake(28);
        assertTrue("level 11's parent, then its children", Emulator.waitFor(15000, levelIs(12)));
        assertEquals("its award", Boolean.TRUE, Emulator.get("hasShotgun"));
    }
}
