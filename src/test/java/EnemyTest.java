/*
 * Tests enemies two ways. The first test lets a level play: an enemy walks up, hurts the hero, and
 * FIRE presses beat it for points. The second calls takeDamage directly on chosen mobs while the
 * loop is paused and reads back their fields and the score. Through these calls it checks
 * kind-based damage, knock-back immunity, scoring once, the 20000-point award, the hard-mode bonus
 * and the 999999 cap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    @Test
    public void enemiesComeHurtTheHeroAndScoreWhenBeaten() throws Exception {
        Emulator.play();
        // The type 1 mob nearest x = 300 pixels; its starting worldX is kept to prove it moves by
        // itself.
        final Object mob = Emulator.mob(1, 300);
        final int x = Emulator.intField(mob, "worldX");
        assertTrue("an enemy reaches and hurts the hero", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("heroHealth") < 5;
            }
        }));
        assertTrue("it walked", Emulator.intField(mob, "worldX") != x);
        // At most 20 FIRE presses, stopping as soon as any score comes in.
        for (int i = 0; i < 20 && Emulator.getInt("heroScore") == 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        int score = Emulator.getInt("heroScore");
        // Only a multiple of 100 is checked, since the loop may beat more than one enemy before it
        // stops.
        assertTrue("a type 1 is worth 100: " + score, score > 0 && score % 100 == 0);
    }

    @Test
    public void hitsCostTheirKindsDamageAndABeatenEnemyScoresOnce() throws Exception {
        Emulator.mainMenu();
        Emulator.level(1);
        // All damage is dealt here, paused, so no enemy or hero move changes the fields between
        // calls.
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Object mob = Emulator.mob(4, 300);
                // hits is the enemy's remaining health; phase 1 is the state in which damage
                // counts.
                Emulator.setField(mob, "phase", 1);
                Emulator.setField(mob, "hits", 7);
                // Kind 1 costs 6: 7 - 6 leaves 1, and phase becomes 5, in which the next call
                // changes nothing.
                Emulator.invoke(mob, "takeDamage", 1);
                assertEquals("kind 1 deals 6", 1, Emulator.intField(mob, "hits"));
                assertEquals("knocked back", 5, Emulator.intField(mob, "phase"));
                Emulator.invoke(mob, "takeDamage", 1);
                assertEquals("no hit while knocked back", 1, Emulator.intField(mob, "hits"));
                Emulator.setField(mob, "phase", 1);
                Emulator.set("heroScore", 0);
                // awardScore 19900 plus the 300 this enemy earns passes 20000, which must set
                // awardScore20k.
                Emulator.set("awardScore", 19900);
                Emulator.set("awardScore20k", false);
                // Kind 9 on 1 remaining hit beats it: phase 2, 300 points, and event 5 at
                // eventQueue[eventCount].
                Emulator.invoke(mob, "takeDamage", 9);
                assertEquals("beaten", 2, Emulator.intField(mob, "phase"));
                assertEquals("a type 4 is worth 300", 300, Emulator.getInt("heroScore"));
                assertEquals("the 20000 points award", Boolean.TRUE, Emulator.get("awardScore20k"));
                assertEquals(5, ((int[]) Emulator.get("eventQueue"))[Emulator.getInt("eventCount")]);
                Emulator.invoke(mob, "takeDamage", 9);
                assertEquals("scores once", 300, Emulator.getInt("heroScore"));

                Emulator.set("hardMode", true);
                // In hard mode 300 gains half again, 450, so 999000 becomes 999450.
                Emulator.set("heroScore", 999000);
                mob = Emulator.mob(4, 400);
                Emulator.setField(mob, "phase", 1);
                Emulator.setField(mob, "hits", 1);
                Emulator.invoke(mob, "takeDamage", 9);
                assertEquals("hard mode adds half", 999450, Emulator.getInt("heroScore"));
                mob = Emulator.mob(4, 500);
                // 999800 + 450 = 1000250 would pass the cap, so the score must stop at 999999.
                Emulator.set("heroScore", 999800);
                Emulator.setField(mob, "phase", 1);
                Emulator.setField(mob, "hits", 1);
                Emulator.invoke(mob, "takeDamage", 9);
                assertEquals("the score stops at 999999", 999999, Emulator.getInt("heroScore"));
                Emulator.set("hardMode", false);
            }
        });
    }
}
