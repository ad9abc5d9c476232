/*
 * Checks that progress survives quitting and relaunching the MIDlet. The test reaches level 3 with
 * a set score and quits through the menu. It then restarts from the .jad and takes entry 114 from
 * screen 13, expecting level, score, lives and unlocked level to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void afterARestartContinueResumesTheSavedLevel() throws Exception {
        Emulator.play();
        Emulator.set("heroScore", 4200);
        // The running game reads pendingLevel and moves to level 3; the wait confirms the switch
        // before the lives are recorded.
        Emulator.set("pendingLevel", 3);
        assertTrue(Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("currentLevel") == 3 && Emulator.PLAYING.holds();
            }
        }));
        int lives = Emulator.getInt("heroLives");
        Emulator.mainMenu();
        // Entries 118 then 58 end the MIDlet, as ExitTest shows, so restart has a stopped game to
        // launch again.
        Emulator.choose(118);
        Emulator.choose(58);
        Emulator.restart();
        Emulator.mainMenu();
        Emulator.choose(112);
        // After the restart, Play leads to screen 13 instead of the difficulty screen 11 that
        // play() handles.
        assertEquals(13, Emulator.screen());
        Emulator.choose(114);
        assertTrue(Emulator.waitFor(30000, Emulator.PLAYING));
        assertEquals(3, Emulator.getInt("currentLevel"));
        assertEquals(4200, Emulator.getInt("heroScore"));
        assertEquals(lives, Emulator.getInt("heroLives"));
        assertEquals("the furthest level", 3, Emulator.getInt("unlockedLevel"));
    }
}
