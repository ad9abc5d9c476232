/*
 * Checks pausing during play. pauseApp sets bit 2 of runState, which freezes animTick until FIRE
 * clears it, and the in-game menu on screen 15 resumes, restarts or quits. PLAYING means gameState
 * 7 with that bit clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    private static final Emulator.Condition PLAYING = new Emulator.Condition() {
        public boolean holds() throws Exception {
            return Emulator.getInt("gameState") == 7 && (Emulator.getInt("runState") & 2) == 0;
        }
    };

    @Test
    public void pauseAppPausesAndFireResumes() throws Exception {
        Emulator.play();
        Emulator.midletCall("pauseApp");
        assertEquals(2, Emulator.getInt("runState") & 2);
        final int frame = Emulator.getInt("animTick");
        Thread.sleep(500);
        // An animTick unchanged after 500 ms shows that the frame loop has stopped.
        assertEquals(frame, Emulator.getInt("animTick"));
        Emulator.press(Emulator.LEFT);
        // LEFT must not resume play; only FIRE does.
        assertEquals(2, Emulator.getInt("runState") & 2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(2000, PLAYING));
    }

    @Test
    public void theInGameMenuResumesRestartsAndQuits() throws Exception {
        Emulator.play();
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(15, Emulator.screen());
        Emulator.choose(61);
        assertTrue(Emulator.waitFor(2000, PLAYING));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(62);
        Emulator.choose(58);
        // Right after the restart is confirmed, gameState is 9, before play comes back.
        assertEquals(9, Emulator.getInt("gameState"));
        assertTrue(Emulator.waitFor(20000, PLAYING));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(63);
        Emulator.choose(58);
        assertTrue(Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameState") == 4 && Emulator.screen() == 0;
            }
        }));
    }
}
