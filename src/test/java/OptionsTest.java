/*
 * Changes the sound and language settings through the options screens, then restarts the game. It
 * expects the game to open on screen 4 in gameState 4 with the chosen language still set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndLanguageChangeAndTheLanguageHoldsAfterARestart() throws Exception {
        Emulator.mainMenu();
        assertTrue((Boolean) Emulator.get("musicOn"));
        assertFalse((Boolean) Emulator.get("sfxOn"));
        Emulator.choose(48);
        assertEquals(1, Emulator.screen());
        // RIGHT steps the sound setting from music only to effects only, then to neither, as the
        // asserts trace.
        Emulator.press(Emulator.RIGHT);
        assertFalse((Boolean) Emulator.get("musicOn"));
        assertTrue((Boolean) Emulator.get("sfxOn"));
        Emulator.press(Emulator.RIGHT);
        assertFalse((Boolean) Emulator.get("musicOn"));
        assertFalse((Boolean) Emulator.get("sfxOn"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // DOWN then FIRE opens screen 18, where a second DOWN then FIRE picks language index 1.
        assertEquals(18, Emulator.screen());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt("languageIndex"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose(118);
        Emulator.choose(58);
        Emulator.restart();
        // the language is known now, so the start asks only about sound
        assertTrue(Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameState") == 4;
            }
        }));
        assertEquals(4, Emulator.screen());
        assertEquals(1, Emulator.getInt("languageIndex"));
    }
}
