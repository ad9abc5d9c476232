/*
 * Both tests run on the single main menu reached in start, so each sees whatever state the other
 * left. One moves the cursor and expects it to pass over an entry with hidden bit 1024 set. The
 * other rebuilds the account forms with and without a saved name and reads which items of page 22
 * are hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Which menu entries show, and that the cursor only stops on those. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.mainMenu();
    }

    @Test
    public void theCursorSkipsHiddenEntries() throws Exception {
        int[] entries = ((int[][]) Emulator.get("pageEntries"))[0];
        assertTrue((entries[5] & 1024) != 0);
        Emulator.choose(2);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, Emulator.getInt("activeSlot"));
        Emulator.press(Emulator.DOWN);
        // DOWN from slot 4 lands on slot 6, passing slot 5.
        assertEquals(6, Emulator.getInt("activeSlot"));
    }

    @Test
    public void theAccountFormShowsLogInOrRegisterEntries() throws Exception {
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("savedName", null);
                // Without a saved name, items 3 and 4 are hidden and item 5 is shown; with a name,
                // item 5 is hidden.
                Emulator.call("buildLoginForm");
                assertTrue((Boolean) Emulator.call("isItemHidden", 22, 3));
                assertTrue((Boolean) Emulator.call("isItemHidden", 22, 4));
                assertFalse((Boolean) Emulator.call("isItemHidden", 22, 5));
                Emulator.set("savedName", "PLAYER");
                Emulator.call("buildLoginForm");
                assertTrue((Boolean) Emulator.call("isItemHidden", 22, 5));
                Emulator.call("buildRegisterForm");
                assertFalse((Boolean) Emulator.call("isItemHidden", 22, 3));
                assertTrue((Boolean) Emulator.call("isItemHidden", 22, 7));
            }
        });
    }
}
