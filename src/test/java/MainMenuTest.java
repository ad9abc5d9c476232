/*
 * Reaches the main menu and checks that each entry's text, looked up from the low ten bits of its
 * page entry, is not blank, with text 43 excepted. It also checks that a landscape size change
 * reduces the panel rows and that a return to portrait restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void theFirstScreensLeadToAMainMenuWithReadableEntries() throws Exception {
        Emulator.mainMenu();
        int[] entries = ((int[][]) Emulator.get("pageEntries"))[0];
        for (int i = 0; i < entries.length; i++) {
            String text = (String) Emulator.call("getTextString", entries[i] & 1023);
            assertTrue("entry " + i, text.trim().length() > 0 || (entries[i] & 1023) == 43);
        }
        assertEquals("Play", ((String) Emulator.call("getTextString", 112)).trim());
    }

    @Test
    public void theLayoutFollowsTheScreenSize() throws Exception {
        Emulator.mainMenu();
        final int portraitRows = Emulator.getInt("panelRows");
        Object canvas = Emulator.canvas();
        // Calling sizeChanged by reflection acts as a rotation to 400 by 240; the width comes back
        // as 320 and the height as 240.
        canvas.getClass().getMethod("sizeChanged", int.class, int.class).invoke(canvas, 400, 240);
        assertEquals(320, Emulator.getInt("screenWidth"));
        assertEquals(240, Emulator.getInt("screenHeight"));
        assertTrue(Emulator.getInt("panelRows") < portraitRows);
        canvas.getClass().getMethod("sizeChanged", int.class, int.class).invoke(canvas, 240, 320);
        assertEquals(portraitRows, Emulator.getInt("panelRows"));
    }
}
