/*
 * Checks the two ways out of the main menu. Entry 118 asks first: 59 returns to the menu and 58
 * ends the MIDlet. Entry 116 opens a URL and exits. Both wait for runState 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    private static final Emulator.Condition STOPPED = new Emulator.Condition() {
        public boolean holds() throws Exception {
            return Emulator.getInt("runState") == 0;
        }
    };

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Emulator.mainMenu();
        // Entry 118 opens the question on screen 3 rather than quitting at once.
        Emulator.choose(118);
        assertEquals(3, Emulator.screen());
        Emulator.choose(59);
        assertEquals(0, Emulator.screen());
        Emulator.choose(118);
        Emulator.choose(58);
        assertTrue(Emulator.waitFor(5000, STOPPED));
    }

    @Test
    public void theInfoUrlEntryOpensTheUrlAndExits() throws Exception {
        Emulator.start();
        // An earlier test may have ended the MIDlet, so it is launched again before the menu is
        // reached.
        if (Emulator.getInt("runState") == 0) {
            Emulator.restart();
        }
        Emulator.mainMenu();
        Emulator.choose(116);
        assertTrue(Emulator.waitFor(5000, STOPPED));
        assertEquals(Boolean.TRUE, Emulator.get("urlOpened"));
    }
}
