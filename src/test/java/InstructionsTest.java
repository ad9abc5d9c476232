/*
 * Walks the help menu: a help page that scrolls one row per key, then the about page, whose
 * version text is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest {
    @Test
    public void helpPagesScrollAndAboutShowsTheVersions() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(50);
        assertEquals(2, Emulator.screen());
        Emulator.choose(51);
        assertEquals(5, Emulator.screen());
        // More entries than visible rows, so DOWN scrolls: two presses give offset 2, and UP takes
        // it back to 1.
        assertTrue(Emulator.getInt("entryCount") > Emulator.getInt("panelRows"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.getInt("rowOffset"));
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.getInt("rowOffset"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose(57);
        assertEquals(57, Emulator.getInt("pageTitleId"));
        // Text 77 must hold the two versions joined by ", "; the assertion message shows the text
        // on failure.
        assertTrue((String) Emulator.call("getTextString", 77), ((String) Emulator.call("getTextString", 77)).contains("1.0.0, 1.0.0"));
    }
}
