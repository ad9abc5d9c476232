import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    private static int music() throws Exception {
        return Emulator.getInt("activePlayer");
    }

    @Test
    public void musicPlaysFromTheShippedFilesStopsOnPauseAndWithTheSettingOff() throws Exception {
        Emulator.mainMenu();
        assertTrue(Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return music() >= 0;
            }
        }));
        final int slot = music();
        assertEquals(32768, ((int[]) Emulator.get("channelPriorities"))[slot]);
        assertNotNull(((Object[]) Emulator.get("players"))[slot]);

        Emulator.midletCall("pauseApp");
        assertNull(((Object[]) Emulator.get("players"))[slot]);
        Emulator.press(Emulator.FIRE);
        assertNotNull(((Object[]) Emulator.get("players"))[slot]);

        Emulator.choose(48);
        Emulator.press(Emulator.RIGHT);
        assertEquals(-1, music());
        Emulator.call("queueInput", 32768, -1);
        Thread.sleep(500);
        assertEquals(-1, music());
    }
}
