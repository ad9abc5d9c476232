/*
 * Checks that the emulator starts the game. The MIDlet must put a Flags canvas on the display, and
 * the game loop must advance frameCounter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void theMidletShowsFlagsAndItsLoopRuns() throws Exception {
        Emulator.start();
        // startApp makes the canvas before it shows it
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Display.getDisplay(Emulator.midlet()).getCurrent() != null;
            }
        }));
        // The shown Displayable must be Flags, the class whose statics the Emulator helpers read.
        assertEquals("Flags", Display.getDisplay(Emulator.midlet()).getCurrent().getClass().getName());
        // frameCounter rising by more than 5 within 5 s shows the loop is ticking.
        final int frames = Emulator.getInt("frameCounter");
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("frameCounter") > frames + 5;
            }
        }));
    }
}
