import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void theFirstScreensLeadToAMainMenuWithReadableEntries() throws Exception {
        Emulator.mainMenu();
        int[] entries = ((int[][]) Emulator.get("mapCodes"))[0];
        for (int i = 0; i < entries.length; i++) {
            String text = (String) Emulator.call("getSpriteText", entries[i] & 1023);
            assertTrue("entry " + i, text.trim().length() > 0 || (entries[i] & 1023) == 43);
        }
        assertEquals("Play", ((String) Emulator.call("getSpriteText", 112)).trim());
    }
}
