/*
 * Drives one online session end to end against the GameServer from Emulator.online(). It first
 * fills board 11 with 25 other players through plain posts, then seeds a returning player's saved
 * log-in and earned points into the game, logs in through the menus and reads the profile back
 * from the server. The second half opens the online boards, checks their chunk size, titles and
 * the rows of the points board, and pages and scrolls through them. It ends by checking that
 * points gained later are added on top when the main menu is rebuilt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Job 15: log-in sends the profile, milestones and scores; the online scores come in chunks and page. */
public class LeaderboardTest {
    @Test
    public void sentScoresShowOnTheOnlineBoardsAndThePagesScroll() throws Exception {
        GameServer server = Emulator.online();
        // 25 other players, one with XML's special characters in the name
        for (int i = 1; i <= 25; i++) {
            // Player 25's name is percent-encoded for the form body; row 26 below expects it back
            // as the plain characters O'K&<>.
            String name = i == 25 ? "O%27K%26%3C%3E" : "PL" + i;
            Emulator.post(server, "action=register&app=22&name=" + name + "&password=PASS&email=p@x.y");
            String session = Emulator.post(server, "action=signin&app=22&name=" + name + "&password=PASS")
                    .replaceAll("(?s).*session_id\">([^<]*)<.*", "$1");
            // i % 25 * 100 gives PL1 to PL24 the scores 100 to 2400 and player 25 a score of 0, so
            // the ranks are fixed: ME1 with 25000 first, PL24 second and player 25 last.
            Emulator.post(server, "action=score&app=22&session=" + session + "&board=11&score=" + (i % 25 * 100));
        }
        Emulator.post(server, "action=register&app=22&name=ME1&password=PASS&email=me@x.y");
        // a returning player's saved log-in, and points and a milestone earned in play
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("savedName", "ME1");
                Emulator.set("savedPassword", "PASS");
                Emulator.set("profileScore", 25000);
                Emulator.set("awardScore20k", true);
                ((long[]) Emulator.get("timestamps"))[0] = 1234567L;
            }
        });
        Emulator.choose(2);
        Emulator.choose(3);
        Emulator.choose(157);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        // The session id is cut out of the sign-in reply's session_id element, so the profile can
        // be read as this account.
        String session = Emulator.post(server, "action=signin&app=22&name=ME1&password=PASS")
                .replaceAll("(?s).*session_id\">([^<]*)<.*", "$1");
        String profile = Emulator.post(server, "action=getprofile&app=22&session=" + session);
        assertTrue(profile, profile.contains("<entry key=\"11\">25000</entry>"));
        // Key 2 must start with the timestamp seeded above, 1234567, followed by 0.
        assertTrue(profile, profile.contains("<entry key=\"2\">1234567,0,"));

        Emulator.choose(4);
        Emulator.await(36);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Emulator.screen());
        assertEquals(10, Emulator.getInt("boardChunkSize"));
        Vector<?> boards = (Vector<?>) Emulator.get("scorePages");
        // There is one table per board, and row 0 of each holds its title text id.
        assertEquals(4, boards.size());
        // each board's title is its own text: what board 8, 9, 10 or 11 ranks, not "Text N"
        String[] titles = {"41", "42", "40", "39"};
        for (int i = 0; i < 4; i++) {
            String id = ((String[][]) boards.elementAt(i))[0][0];
            assertEquals(titles[i], id);
            // The text under that id must differ from the encoding of "Text N", so each title
            // carries its own words.
            assertFalse(id, Arrays.equals((short[]) Emulator.call("encodeText", "Text " + id),
                    (short[]) Emulator.call("getText", Integer.parseInt(id))));
        }
        String[][] points = (String[][]) boards.elementAt(3);
        assertEquals("39", points[0][0]);
        // The 25 other players plus ME1 give 26 ranked rows; with the title row at index 0 that
        // makes 27.
        assertEquals(27, points.length);
        assertArrayEquals(new String[] {"1", ".", "25000", "ME1"}, points[1]);
        assertArrayEquals(new String[] {"2", ".", "2400", "PL24"}, points[2]);
        assertArrayEquals(new String[] {"26", ".", "0", "O'K&<>"}, points[26]);
        // Three RIGHT presses step pageIndex from 0 to 3, the points board, whose entryCount
        // matches its 26 rows.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, Emulator.getInt("pageIndex"));
        assertEquals(26, Emulator.getInt("entryCount"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.getInt("rowOffset"));

        // points earned after the log-in are added to the profile when the main menu opens again
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("profileScore", 300);
                // The 25000 already on the server plus these 300 must show as 25300 once the
                // rebuilt menu sends the profile.
                Emulator.call("openRootMenu", 0);
            }
        });
        Emulator.await(36);
        profile = Emulator.post(server, "action=getprofile&app=22&session=" + session);
        assertTrue(profile, profile.contains("<entry key=\"11\">25300</entry>"));
        server.stop();
    }
}
