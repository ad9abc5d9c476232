/*
 * Deletes record 1 of the game's record store so that the next write fails. It then leaves the
 * screen opened by entry 48 with SOFT_RIGHT to trigger a save. It expects saveErrorState 2 and
 * saveFailed until FIRE sets the state back to 0 on main menu screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveErrorTest {
    @Test
    public void aFailedRecordWriteShowsTheSaveErrorScreenUntilAKey() throws Exception {
        Emulator.mainMenu();
        RecordStore store = RecordStore.openRecordStore("SplatterHouseRMS", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        Emulator.choose(48);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("saveErrorState") == 2;
            }
        }));
        assertEquals(Boolean.TRUE, Emulator.get("saveFailed"));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.getInt("saveErrorState"));
        assertEquals(0, Emulator.screen());
    }
}
