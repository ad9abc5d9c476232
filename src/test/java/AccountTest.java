import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Job 14: against the server stand-in, a player registers, logs in and out (also through Remember
 * me), and recovers the password.
 */
public class AccountTest {
    @Test
    public void aPlayerRegistersLogsOutRecoversThePasswordAndLogsIn() throws Exception {
        GameServer server = Emulator.online();
        Emulator.choose(2);
        Emulator.choose(154);
        Emulator.choose(149);
        Emulator.type("AAA");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(151);
        Emulator.type("AAAA");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(152);
        Emulator.type("AAAA");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(153);
        Emulator.type("A@AA");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(157);
        assertEquals(28, Emulator.screen());
        Emulator.press(Emulator.FIRE);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        // the account is made; its screen logs in at once
        assertEquals(34, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("loggedIn"));
        assertEquals("AAA", Emulator.get("savedName"));

        // with Remember me, Account logs out, then in again at once
        Emulator.choose(155);
        Emulator.choose(3);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("loggedIn"));
        Emulator.choose(3);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("loggedIn"));
        Emulator.choose(155);
        Emulator.choose(3);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("loggedIn"));

        Emulator.choose(3);
        Emulator.choose(156);
        Emulator.choose(157);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertEquals(35, Emulator.screen());
        assertEquals(1, server.outbox().size());
        assertTrue(server.outbox().get(0).matches("to A@AA: .* AAA is AAAA"));

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(157);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("loggedIn"));
        // the profile sent at the first log-in came back with this one
        assertEquals(13, ((Hashtable<?, ?>) Emulator.get("profileInfo")).size());
        server.stop();
    }
}
