/*
 * Starts a new game through the menus and checks level 1's starting values. It then drives the
 * hero with real key presses: walk, jump, crouch and attack. Each check reads hero fields or game
 * statics after the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayTest {
    @Test
    public void aNewGameShowsLevelOneAndTheHeroFollowsTheKeys() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(112);
        Emulator.choose(133);
        // Right after choosing, gameState 10 shows the intro runs before play (state 7).
        assertEquals("the intro runs first", 10, Emulator.getInt("gameState"));
        assertTrue(Emulator.waitFor(40000, Emulator.PLAYING));
        assertEquals(1, Emulator.getInt("currentLevel"));
        assertEquals(64, Emulator.getInt("mapCols"));
        assertEquals("score", 0, Emulator.getInt("heroScore"));
        assertEquals("health", 5, Emulator.getInt("heroHealth"));
        assertEquals("lives", 4, Emulator.getInt("heroLives"));
        Object hero = Emulator.hero();
        // blinkTimer at 127, the byte maximum, keeps the hero unhurt while it moves.
        Emulator.setField(hero, "blinkTimer", (byte) 127);
        int x = Emulator.intField(hero, "worldX");
        Emulator.press(Emulator.RIGHT, 1500);
        // 60 << 10 is 60 pixels in world units.
        assertTrue("walks right", Emulator.intField(hero, "worldX") > x + (60 << 10));
        assertTrue("the camera follows", Emulator.getInt("cameraPosX") > 0);
        int low = Emulator.highest(Emulator.UP, 40);
        int high = Emulator.highest(Emulator.UP, 600);
        // y grows downward: a 40 ms tap must rise above 128 (144 - 16), and a 600 ms hold must
        // reach over 20 pixels higher.
        assertTrue("jumps " + low + " / " + high, low < 144 - 16 && high < low - 20);
        Emulator.setField(hero, "blinkTimer", (byte) 127);
        Emulator.press(Emulator.DOWN, 300);
        // phase 4 is checked after DOWN is held.
        assertEquals("crouches", 4, Emulator.intField(hero, "phase"));
        // A short UP and a 1.5 s wait come before the attack, so the hero is no longer crouching.
        Emulator.press(Emulator.UP, 50);
        Thread.sleep(1500);
        int attacks = Emulator.getInt("hitCount");
        Emulator.press(Emulator.FIRE);
        assertEquals("attacks", attacks + 1, Emulator.getInt("hitCount"));
    }
}
