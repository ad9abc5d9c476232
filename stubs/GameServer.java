/*
 * A plain stand-in for the game's online server, for local play and tests: the real server can't
 * be had. It keeps accounts, sessions, profiles and scores in memory (gone when it stops) and
 * answers the requests of ServerApiClient, each computed from the request. It listens on
 * 127.0.0.1 only.
 *
 *   java stubs/GameServer.java [port]      (default 8765; 0 picks a free port)
 *
 * Tests start it in-process with GameServer.start(port) and stop it with stop().
 *
 * Requests: POST of form fields, UTF-8; action names the request:
 *   hello      app
 *   signin     app name password [client version profile=1]  -> session_id user_id
 *              leaderboard_cdn user_email [profile_info]
 *   signout    app session
 *   register   app name password email
 *   recover    app name [language]                           (the reminder goes to the outbox)
 *   stamp      app session stamp
 *   score      app session board score                       (each player's best is kept)
 *   profile    app session p<key>=value...
 *   getprofile app session                                   -> profile_info
 *   board      app board [session]                           -> current_cdn current_record_length
 *              current_total_records
 *   rows       file first count length                       -> leaderboard (paged by first/count)
 *   relations  app session [filter]                          -> relation_list
 * Replies: <reply status="0"> with <string>, <int>, <table> of <entry key>, and <list fields> of
 * <row> of <field index>; a refused request is <reply status="CODE" message="..."/>, CODE one of
 * the game's error codes (see the constants below).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves each HTTP POST by reading the whole body, decoding it as form fields and then, while
 * holding the server's own lock, dispatching on action in answer, so the account, session, board
 * and outbox maps are touched by one request at a time. A Refused thrown by need, number, session
 * or a check inside an action becomes the status-coded reply, and a reply, refused or not, is sent
 * with HTTP 200 as text/xml. The rows action is handled before the app check and finds its board
 * from the "scores/app/board" path that board returns as current_cdn. A board with no score yet
 * reads as empty without being stored. On each rows request the scores are ranked afresh, best
 * first and earlier time first on ties, and the numbered fields of each row are filled from that
 * ranking.
 */
public final class GameServer implements HttpHandler
{
    /** Missing or malformed field. */
    public static final int BAD_REQUEST = 2000;
    public static final int UNKNOWN_ACTION = 2001;
    /** app is not a positive number. */
    public static final int UNKNOWN_APP = 2002;
    public static final int UNKNOWN_USER = 3000;
    public static final int WRONG_PASSWORD = 3001;
    public static final int NAME_TAKEN = 3002;
    /** Name under 3 characters. */
    public static final int NAME_TOO_SHORT = 3003;
    /** Password under 4 characters. */
    public static final int PASSWORD_TOO_SHORT = 3004;
    /** Email under 4 characters or without '@'. */
    public static final int BAD_EMAIL = 3005;
    /** Session unknown or signed out. */
    public static final int NOT_SIGNED_IN = 4000;
    public static final int UNKNOWN_BOARD = 6000;

    /** Fields of a leaderboard row: 0 rank, 1 score, 4 player name, 9 "1" on the board's first
     * row, 10 rows on the board. */
    private static final int RECORD_LENGTH = 11;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** By lower-case name. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    /** By "app/board", then lower-case name. */
    private final Map<String, Map<String, Score>> boards = new HashMap<String, Map<String, Score>>();
    private final List<String> outbox = new ArrayList<String>();
    private int nextUserId = 1;

    private static final class Account
    {
        int id;
        String name;
        String password;
        String email;
        /** By app, then key. */
        final Map<String, Map<Integer, String>> profiles = new HashMap<String, Map<Integer, String>>();
    }

    private static final class Score
    {
        Account account;
        int score;
        long time;
    }

    private static final class Refused extends Exception
    {
        final int code;

        Refused(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private GameServer(HttpServer http)
    {
        this.http = http;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GameServer server = start(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    /** Starts a server on 127.0.0.1:port (0: a free port); stop() ends it. */
    public static GameServer start(int port) throws IOException
    {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameServer server = new GameServer(http);
        http.createContext("/", server);
        http.start();
        return server;
    }

    public void stop()
    {
        http.stop(0);
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    /** The password reminders sent so far, as "to EMAIL: ...", oldest first. */
    public synchronized List<String> outbox()
    {
        return new ArrayList<String>(outbox);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String reply;
        try
        {
            String form = new String(readAll(exchange.getRequestBody()), "UTF-8");
            Map<String, String> fields = parseForm(form);
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null)
            {
                host = "127.0.0.1:" + port();
            }
            String self = "http://" + host + exchange.getRequestURI().getPath();
            synchronized (this)
            {
                reply = answer(fields, self);
            }
        }
        catch (Refused r)
        {
            reply = "<reply status=\"" + r.code + "\" message=\"" + escape(r.getMessage()) + "\"/>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The reply element for one request; self is the address the request came to. */
    private String answer(Map<String, String> f, String self) throws Refused
    {
        String action = need(f, "action");
        StringBuilder r = new StringBuilder();
        if (action.equals("rows"))
        {
            rows(f, r);
            return reply(r);
        }
        String app = Integer.toString(number(f, "app"));
        if (number(f, "app") <= 0)
        {
            throw new Refused(UNKNOWN_APP, "unknown application " + app);
        }
        if (action.equals("hello"))
        {
            // the application id, checked above, is all it asks about
        }
        else if (action.equals("signin"))
        {
            Account a = accounts.get(need(f, "name").toLowerCase());
            if (a == null)
            {
                throw new Refused(UNKNOWN_USER, "no player " + f.get("name"));
            }
            if (!a.password.equals(need(f, "password")))
            {
                throw new Refused(WRONG_PASSWORD, "wrong password");
            }
            String session = newSession();
            sessions.put(session, a);
            string(r, "session_id", session);
            string(r, "user_id", Integer.toString(a.id));
            string(r, "leaderboard_cdn", self);
            string(r, "user_email", a.email);
            if ("1".equals(f.get("profile")))
            {
                table(r, "profile_info", profile(a, app));
            }
        }
        else if (action.equals("signout"))
        {
            session(f);
            sessions.remove(f.get("session"));
        }
        else if (action.equals("register"))
        {
            String name = need(f, "name").trim();
            String password = need(f, "password");
            String email = need(f, "email").trim();
            if (name.length() < 3)
            {
                throw new Refused(NAME_TOO_SHORT, "name under 3 characters");
            }
            if (password.length() < 4)
            {
                throw new Refused(PASSWORD_TOO_SHORT, "password under 4 characters");
            }
            if (email.length() < 4 || email.indexOf('@') < 0)
            {
                throw new Refused(BAD_EMAIL, "not an email address");
            }
            if (accounts.containsKey(name.toLowerCase()))
            {
                throw new Refused(NAME_TAKEN, "name taken");
            }
            Account a = new Account();
            a.id = nextUserId++;
            a.name = name;
            a.password = password;
            a.email = email;
            accounts.put(name.toLowerCase(), a);
        }
        else if (action.equals("recover"))
        {
            Account a = accounts.get(need(f, "name").toLowerCase());
            if (a == null)
            {
                throw new Refused(UNKNOWN_USER, "no player " + f.get("name"));
            }
            String language = f.get("language") == null ? "en" : f.get("language");
            outbox.add("to " + a.email + ": [" + language + "] password of " + a.name + " is " + a.password);
        }
        else if (action.equals("stamp"))
        {
            session(f);
            need(f, "stamp");
        }
        else if (action.equals("score"))
        {
            Account a = session(f);
            int board = number(f, "board");
            if (board < 0)
            {
                throw new Refused(UNKNOWN_BOARD, "no board " + board);
            }
            Map<String, Score> scores = board(app + "/" + board, true);
            int value = number(f, "score");
            Score s = scores.get(a.name.toLowerCase());
            if (s == null || value > s.score)
            {
                s = new Score();
                s.account = a;
                s.score = value;
                s.time = System.currentTimeMillis();
                scores.put(a.name.toLowerCase(), s);
            }
        }
        else if (action.equals("profile"))
        {
            Account a = session(f);
            Map<Integer, String> p = new TreeMap<Integer, String>();
            for (Map.Entry<String, String> e : f.entrySet())
            {
                if (e.getKey().startsWith("p"))
                {
                    try
                    {
                        p.put(Integer.valueOf(e.getKey().substring(1)), e.getValue());
                    }
                    catch (NumberFormatException x)
                    {
                        throw new Refused(BAD_REQUEST, "bad profile key " + e.getKey());
                    }
                }
            }
            a.profiles.put(app, p);
        }
        else if (action.equals("getprofile"))
        {
            table(r, "profile_info", profile(session(f), app));
        }
        else if (action.equals("board"))
        {
            if (f.get("session") != null)
            {
                session(f);
            }
            int board = number(f, "board");
            if (board < 0)
            {
                throw new Refused(UNKNOWN_BOARD, "no board " + board);
            }
            String file = "scores/" + app + "/" + board;
            string(r, "current_cdn", file);
            integer(r, "current_record_length", RECORD_LENGTH);
            integer(r, "current_total_records", board(app + "/" + board, false).size());
        }
        else if (action.equals("relations"))
        {
            Account a = session(f);
            String filter = f.get("filter") == null ? "" : f.get("filter").toLowerCase();
            List<String> names = new ArrayList<String>();
            for (Account other : accounts.values())
            {
                if (other != a && other.name.toLowerCase().startsWith(filter))
                {
                    names.add(other.name);
                }
            }
            Collections.sort(names);
            r.append("<list name=\"relation_list\" fields=\"1\">");
            for (String name : names)
            {
                r.append("<row>");
                field(r, 0, name);
                r.append("</row>");
            }
            r.append("</list>");
        }
        else
        {
            throw new Refused(UNKNOWN_ACTION, "unknown action " + action);
        }
        return reply(r);
    }

    /** Rows first .. first+count-1 of a board file, each with length fields. */
    private void rows(Map<String, String> f, StringBuilder r) throws Refused
    {
        String file = need(f, "file");
        String[] parts = file.split("/");
        if (parts.length != 3 || !parts[0].equals("scores"))
        {
            throw new Refused(UNKNOWN_BOARD, "no file " + file);
        }
        int first = number(f, "first");
        int count = number(f, "count");
        int length = number(f, "length");
        if (first < 0 || count < 0 || length < RECORD_LENGTH)
        {
            throw new Refused(BAD_REQUEST, "bad range");
        }
        List<Score> ranked = ranked(board(parts[1] + "/" + parts[2], false));
        r.append("<list name=\"leaderboard\" fields=\"").append(length).append("\">");
        for (int i = first; i < ranked.size() && i < first + count; i++)
        {
            Score s = ranked.get(i);
            r.append("<row>");
            field(r, 0, Integer.toString(i + 1));
            field(r, 1, Integer.toString(s.score));
            field(r, 4, s.account.name);
            if (i == 0)
            {
                field(r, 9, "1");
            }
            field(r, 10, Integer.toString(ranked.size()));
            r.append("</row>");
        }
        r.append("</list>");
    }

    private Map<String, Score> board(String key, boolean create)
    {
        Map<String, Score> scores = boards.get(key);
        if (scores == null)
        {
            scores = new HashMap<String, Score>();
            if (create)
            {
                boards.put(key, scores);
            }
        }
        return scores;
    }

    /** Best first; equal scores by who got there first. */
    private static List<Score> ranked(Map<String, Score> scores)
    {
        List<Score> list = new ArrayList<Score>(scores.values());
        Collections.sort(list, new Comparator<Score>()
        {
            public int compare(Score a, Score b)
            {
                if (a.score != b.score)
                {
                    return a.score > b.score ? -1 : 1;
                }
                return a.time < b.time ? -1 : (a.time > b.time ? 1 : 0);
            }
        });
        return list;
    }

    private static Map<Integer, String> profile(Account a, String app)
    {
        Map<Integer, String> p = a.profiles.get(app);
        return p == null ? new TreeMap<Integer, String>() : p;
    }

    private Account session(Map<String, String> f) throws Refused
    {
        Account a = sessions.get(need(f, "session"));
        if (a == null)
        {
            throw new Refused(NOT_SIGNED_IN, "not signed in");
        }
        return a;
    }

    private String newSession()
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++)
        {
            s.append("0123456789abcdef".charAt(random.nextInt(16)));
        }
        return s.toString();
    }

    private static String need(Map<String, String> f, String name) throws Refused
    {
        String value = f.get(name);
        if (value == null)
        {
            throw new Refused(BAD_REQUEST, "missing " + name);
        }
        return value;
    }

    private static int number(Map<String, String> f, String name) throws Refused
    {
        try
        {
            return Integer.parseInt(need(f, name).trim());
        }
        catch (NumberFormatException e)
        {
            throw new Refused(BAD_REQUEST, "bad " + name);
        }
    }

    private static String reply(StringBuilder body)
    {
        return "<reply status=\"0\">" + body + "</reply>";
    }

    private static void string(StringBuilder r, String name, String value)
    {
        r.append("<string name=\"").append(name).append("\">").append(escape(value)).append("</string>");
    }

    private static void integer(StringBuilder r, String name, int value)
    {
        r.append("<int name=\"").append(name).append("\">").append(value).append("</int>");
    }

    private static void table(StringBuilder r, String name, Map<Integer, String> entries)
    {
        r.append("<table name=\"").append(name).append("\">");
        for (Map.Entry<Integer, String> e : entries.entrySet())
        {
            r.append("<entry key=\"").append(e.getKey()).append("\">").append(escape(e.getValue())).append("</entry>");
        }
        r.append("</table>");
    }

    private static void field(StringBuilder r, int index, String value)
    {
        r.append("<field index=\"").append(index).append("\">").append(escape(value)).append("</field>");
    }

    private static String escape(String s)
    {
        if (s == null)
        {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** name=value pairs in their order; a repeated name keeps its last value. */
    private static Map<String, String> parseForm(String form) throws Refused
    {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : form.split("&"))
        {
            if (pair.length() == 0)
            {
                continue;
            }
            int eq = pair.indexOf('=');
            try
            {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.put(name, value);
            }
            catch (IOException | IllegalArgumentException e)
            {
                throw new Refused(BAD_REQUEST, "bad form field");
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
