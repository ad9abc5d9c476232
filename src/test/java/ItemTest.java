/*
 * Tests weapons lying in levels. takeWith places the hero on an item and crouches to pick it up;
 * enemyAhead sets a mob at a known distance and health to be hit. Level 1's sword is carried along
 * and credits a beaten enemy to kind 1. Level 10's shotgun drops once its last shot is spent, and
 * its axe is thrown and hits. Level 16 checks a dropped weapon still lands when a trigger zone
 * slot has been emptied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {
    /** The level's item (kind 99) showing that animation of sprite 0. */
    private static Object item(int anim) throws Exception {
        // Returns the first item slot whose animIndex matches, or null once the item has left the
        // ground list.
        for (int i = 0; i < Emulator.getInt("itemSlots"); i++) {
            Object a = Emulator.call("getItemAt", i);
            if (a != null && Emulator.intField(a, "animIndex") == anim) {
                return a;
            }
        }
        return null;
    }

    /**
     * Puts the hero, unhurt for a while and facing right, on the item, lets the camera follow
     * (an item tells it is in view only after a tick there), and presses the key.
     */
    private static Object takeWith(int key, int anim) throws Exception {
        final Object hero = Emulator.hero();
        final Object item = item(anim);
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                // Clearing flags and maxing blinkTimer give a known, unhurt hero before the move.
                Emulator.setField(hero, "blinkTimer", (byte) 127);
                Emulator.setField(hero, "flags", 0);
                // Moves the hero to the item's x at y 144 pixels, in 1/1024 units like every
                // position here.
                Emulator.invoke(hero, "setPos", Emulator.intField(item, "worldX"), 144 << 10);
            }
        });
        // The 1.5 s gives the camera time to follow before the key is pressed.
        Thread.sleep(1500);
        Emulator.press(key, 300);
        return item;
    }

    /** Puts an enemy of that type in front of the hero, walking. */
    private static Object enemyAhead(int type, int dx) throws Exception {
        Object hero = Emulator.hero();
        // Takes the mob of that type nearest x 0, then moves it, so any such mob will do.
        Object mob = Emulator.mob(type, 0);
        Emulator.invoke(mob, "setPos", Emulator.intField(hero, "worldX") + (dx << 10), 144 << 10);
        Emulator.setField(mob, "phase", 1);
        // Phase 1 and hits 3 give a walking enemy with known health to measure a hit against.
        Emulator.setField(mob, "hits", 3);
        return mob;
    }

    @Test
    public void aWeaponIsTakenByCrouchingCarriedAndSwung() throws Exception {
        Emulator.mainMenu();
        Emulator.level(1);
        Object hero = Emulator.hero();
        // Animation 17 is the item taken here; after DOWN the hero's weaponType must be 1.
        Object sword = takeWith(Emulator.DOWN, 17);
        assertEquals("taken", 1, Emulator.intField(hero, "weaponType"));
        assertTrue(sword == Emulator.field(hero, "weapon"));
        assertNull("off the ground", item(17));
        // A short UP and 1.2 s stand the hero up after crouching, before the next keys.
        Emulator.press(Emulator.UP, 50);
        Thread.sleep(1200);
        Emulator.press(Emulator.RIGHT, 300);
        // A carried weapon's worldX tracks the hero's exactly.
        assertEquals("carried along", Emulator.intField(hero, "worldX"), Emulator.intField(sword, "worldX"));
        final int kills = Emulator.getInt("profileKind1Kills");
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                // A type 4 mob 12 pixels ahead; beating it while holding weapon 1 must raise
                // profileKind1Kills.
                enemyAhead(4, 12);
            }
        });
        Emulator.press(Emulator.FIRE);
        assertTrue("an enemy beaten with weapon 1", Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("profileKind1Kills") > kills;
            }
        }));
    }

    @Test
    public void theShotgunSpendsShotsAndThrownWeaponsFlyAndHit() throws Exception {
        Emulator.mainMenu();
        Emulator.level(10);
        final Object hero = Emulator.hero();
        Object gun = takeWith(Emulator.DOWN, 19);
        assertEquals(3, Emulator.intField(hero, "weaponType"));
        Emulator.press(Emulator.UP, 50);
        Thread.sleep(1200);
        // state[5] = 1 leaves a single shot; firing spends it to 0, and the gun must drop.
        Emulator.setField(gun, "state", new int[] {0, 0, 0, 0, 0, 1, 0});
        Emulator.press(Emulator.FIRE);
        assertTrue("the last shot drops it", Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.intField(hero, "weaponType") == 0;
            }
        }));
        assertEquals(0, ((int[]) Emulator.field(gun, "state"))[5]);

        final Object axe = takeWith(Emulator.DOWN, 20);
        assertEquals(4, Emulator.intField(hero, "weaponType"));
        Emulator.press(Emulator.UP, 50);
        Thread.sleep(1200);
        // A one-element array lets the anonymous Action hand the mob back out.
        final Object[] target = new Object[1];
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                // The target is 60 pixels ahead, for the thrown weapon to fly to.
                target[0] = enemyAhead(1, 60);
            }
        });
        Emulator.press(Emulator.FIRE);
        assertTrue("thrown", Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.intField(hero, "weaponType") == 0 && Emulator.field(hero, "weapon") == null;
            }
        }));
        assertTrue("it hits the enemy ahead", Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // hits below 3 shows the thrown weapon struck the mob at least once.
                return Emulator.intField(target[0], "hits") < 3;
            }
        }));
        assertNotNull(axe);
    }

    @Test
    public void aWeaponDroppedOnTheGroundPassesOverAnEmptyZoneSlot() throws Exception {
        Emulator.mainMenu();
        Emulator.level(16);
        final Object hero = Emulator.hero();
        final Object weapon = takeWith(Emulator.DOWN, 21);
        assertEquals(5, Emulator.intField(hero, "weaponType"));
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                // Removes the first trigger actor, emptying that zone slot, before the weapon is
                // dropped.
                Emulator.call("removeActor", ((Object[]) Emulator.get("triggerActors"))[0]);
                Emulator.invoke(hero, "dropWeapon", true);
                assertEquals("dropped", 0, Emulator.intField(hero, "weaponType"));
                // The weapon's state[2] must equal the hero's state[0], the ground line it was
                // dropped on.
                assertEquals("on the ground line", ((int[]) Emulator.field(hero, "state"))[0], ((int[]) Emulator.field(weapon, "state"))[2]);
            }
        });
    }
}
