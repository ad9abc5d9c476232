/*
 * Loads each of the 22 levels in turn through the game's own startLevel and showLevelTitle,
 * waiting up to 30 seconds for gameState 7. It then checks the loaded level number, the hero, the
 * object count, and that the eight groupSlots ends never decrease.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDataTest {
    @Test
    public void everyLevelLoadsThroughTheGamesOwnLoadSteps() throws Exception {
        Emulator.mainMenu();
        for (int level = 1; level <= 22; level++) {
            final int l = level;
            Emulator.paused(new Emulator.Action() {
                public void run() throws Exception {
                    Emulator.call("startLevel", l);
                    Emulator.call("showLevelTitle");
                }
            });
            assertTrue("level " + l + " reaches play", Emulator.waitFor(30000, new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return Emulator.getInt("gameState") == 7;
                }
            }));
            assertEquals(l, Emulator.getInt("currentLevel"));
            assertNotNull("the hero of level " + l, Emulator.get("playerActor"));
            assertTrue("the objects of level " + l, Emulator.getInt("objectCount") > 0);
            int[] ends = (int[]) Emulator.get("groupSlots");
            // Each variant's slot range must end no earlier than the one before it: ends of 4 then
            // 4 pass, while 9 then 4 fail.
            for (int v = 1; v < 8; v++) {
                assertTrue("level " + l + ": the slot ranges of its variants stay in order", ends[v - 1] <= ends[v]);
            }
        }
        Emulator.mainMenu();
    }
}
