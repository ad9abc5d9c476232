/*
 * Tests the account form and failed requests against the GameServer started once in start, where
 * account BBB with password BBBB is registered. The form test types values that are too short or
 * malformed and expects each check's error text. The log-in test points serverUrl either at that
 * server or at a local HttpServer whose answer is set through reply, and expects the texts for a
 * wrong password, an unknown name, a server code and no connection. The last test drives an
 * HttpLoader directly to check that a finished request keeps its reply when a later timeout tick
 * passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The account form's checks, and what a failed request shows: the server's code, no connection, a bad reply. */
public class ServerRepliesTest {
    static GameServer server;
    /** What the other server of a test answers. */
    static volatile String reply;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.online();
        Emulator.post(server, "action=register&app=22&name=BBB&password=BBBB&email=b@x.y");
    }

    @Test
    public void theFormChecksShowTheirTexts() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(2);
        Emulator.choose(154);
        Emulator.choose(149);
        Emulator.type("BB");
        Emulator.press(Emulator.SOFT_LEFT);
        // "BB" is rejected with text 170; each rejected field is then extended by one character so
        // that it passes.
        assertTrue(Emulator.showsError(170));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.type("B");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(151);
        Emulator.type("BBB");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showsError(171));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.type("B");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(152);
        // This field gets "BBBC", which differs from the "BBBB" typed before it; sending the form
        // then shows text 168.
        Emulator.type("BBBC");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(153);
        Emulator.type("B@B");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showsError(172));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.type("B");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(157);
        assertTrue(Emulator.showsError(168));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void aFailedLogInShowsTheServersCodeOrNoConnection() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // reply is read here on the HttpServer's handler thread; it is volatile so that a
                // value set in logIn is seen here.
                byte[] body = reply.getBytes("UTF-8");
                // A reply that starts with "<" is sent with status 200 and anything else with 500,
                // so "busy" arrives as a server error.
                exchange.sendResponseHeaders(reply.startsWith("<") ? 200 : 500, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        other.start();
        String standIn = (String) Emulator.get("serverUrl");
        String elsewhere = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
        Emulator.mainMenu();
        Emulator.choose(2);
        Emulator.choose(3);
        // The configured server rejects a wrong password with text 186 and an unknown name with
        // text 185.
        logIn(standIn, "BBB", "BBBX", null);
        assertTrue(Emulator.showsError(186));
        logIn(standIn, "ZZZ", "BBBB", null);
        assertTrue(Emulator.showsError(185));
        logIn(elsewhere, "BBB", "BBBB", "<reply status=\"1234\" message=\"new\"/>");
        assertTrue(Emulator.showsError(175));
        // Part 36 of the composite text must hold 1234, so the code shown is the status from the
        // reply.
        assertTrue(Arrays.equals(((short[][]) Emulator.get("compositeParts"))[36], (short[]) Emulator.call("encodeText", "1234")));
        logIn(elsewhere, "BBB", "BBBB", "<reply status=\"1234\" message=\"new\"></reply >");
        assertTrue("an end tag may hold a space", Emulator.showsError(175));
        // A status of 0 with the reply cut off before the session id, a reply with status 500, and
        // a stopped server all end in text 180.
        logIn(elsewhere, "BBB", "BBBB", "<reply status=\"0\"><string name=\"session_id\">");
        assertTrue(Emulator.showsError(180));
        logIn(elsewhere, "BBB", "BBBB", "busy");
        assertTrue(Emulator.showsError(180));
        other.stop(0);
        logIn(elsewhere, "BBB", "BBBB", null);
        assertTrue(Emulator.showsError(180));
        // The configured URL is put back so that later tests reach the GameServer again.
        Emulator.set("serverUrl", standIn);
    }

    /** From the log-in form, logs in with name and password; a server of this test answers text. */
    private static void logIn(final String url, final String name, final String password, String text) throws Exception {
        // reply is set before the request so the local server answers with this text.
        reply = text;
        // Each attempt ends on screen 30, as the await below shows; SOFT_RIGHT leaves it so the
        // next attempt starts from the form.
        if (Emulator.screen() == 30) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("serverUrl", url);
                Emulator.set("userName", name);
                Emulator.set("userPassword", password);
            }
        });
        Emulator.choose(157);
        Emulator.await(30);
    }

    @Test
    public void aFinishedRequestDoesNotTimeOutLater() throws Exception {
        // HttpLoader is loaded through the canvas's class loader, so the test drives the game's
        // own class.
        final Object loader = Emulator.canvas().getClass().getClassLoader().loadClass("HttpLoader").newInstance();
        Emulator.invoke(loader, "setTimeout", 5000L);
        Emulator.invoke(loader, "start", "http://127.0.0.1:" + server.port() + "/", "action=hello&app=22".getBytes("UTF-8"));
        assertTrue(Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.intField(loader, "state") == 6 && !((Boolean) Emulator.field(loader, "busy"));
            }
        }));
        // A tick at 6000 ms, past the 5000 ms timeout, must leave the finished state 6 unchanged.
        Emulator.invoke(loader, "tickTimeout", 6000L);
        assertEquals(6, Emulator.intField(loader, "state"));
        assertNotNull("its reply is kept", Emulator.invoke(loader, "takeResult"));
        // Stops the loader's worker once the checks are done.
        Emulator.invoke(loader, "stopWorker");
    }
}
