import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's client for its online server (the address in the application property
 * OGC-Server-URL, read by Flags into serverUrl). Every request is a form POST sent through
 * HttpLoader; the reply is XML read with XmlTokenizer. Requests block the calling thread (Flags
 * runs a chain of them on its own request thread) and hand each reply to the listener's
 * handleResponse before they return, so the listener can start the next request of its chain from
 * there.
 *
 * Request: action=NAME&app=ID and the request's own parameters, UTF-8, percent-encoded.
 * Reply: <reply status="0"> holding <string name="K">text</string>, <int name="K">n</int>,
 * <table name="K"><entry key="n">text</entry>...</table> (a Hashtable keyed by Integer) and
 * <list name="K" fields="n"><row><field index="i">text</field>...</row>...</list> (a Vector of
 * String[n]). A failed request answers <reply status="CODE" message="..."/> with a code of Flags'
 * commandTable (2000 to 6010).
 *
 * Reply ids given to handleResponse: 0 resetSession, 1 signIn, 2 signOut, 3 register,
 * 4 recoverPassword, 5 sendStamp, 6 submitScore, 7 saveProfile, 8 and 9 requestBoard (paged and
 * whole), 10 and 14 the rows of downloadFileRange and downloadRange, 12 requestRelations,
 * 13 requestProfile, 100 hello. A failure gives the request's id with status -1 (no usable reply)
 * or the server's code, and a null table.
 */
public final class ServerApiClient
{
    /** Client type sent with signIn. */
    public static final String clientType = "midp";
    
    /** True while a request waits for its reply. Flags clears it when a chain fails or ends. */
    public static boolean paused;
    
    /**
     * True once a request of the running chain has failed: every further request is dropped
     * without a reply until resetSession starts the next chain, or Flags clears it after it has
     * shown the failure.
     */
    public static boolean halted;
    
    /**
     * Flags' wait screens show any non-zero value as the generic error and clear it. The client
     * reports every failure through handleResponse instead, where the code gets its own text, so
     * it only clears this at the start of a chain.
     */
    public static int lastHttpStatus;
    
    /** Set by Flags once its first chain has run hello (step 100). */
    public static boolean ready;
    
    private static final long TIMEOUT_MILLIS = 20000L;
    
    /** Receives every reply through handleResponse. */
    public Flags listener;
    
    /**
     * Row of the leaderboard table that the next downloaded row fills (1 is the first row). Each
     * download starts it at 1, and setCurrentPage moves it on by one row.
     */
    public int currentPage;
    
    /** Rows the leaderboard table holds; Flags sets it when it makes the table. */
    public int totalPages;
    
    /** Rows per download request, from the last requestBoard; -1 takes the range at once. */
    private int chunkSize = -1;
    
    private int replyStatus;
    private String replyMessage;
    
    /** Starts a chain: forgets the last chain's failure and replies at once with id 0. */
    public final void resetSession()
    {
        halted = false;
        lastHttpStatus = 0;
        this.currentPage = 0;
        this.totalPages = 0;
        this.deliver(0, new Hashtable());
    }
    
    /** First contact of a run: the server checks the application id. */
    public final void hello(final int app)
    {
        this.call(100, null, this.params("hello", app), null);
    }
    
    /** Signs in; the reply holds session_id, user_id, leaderboard_cdn, user_email, profile_info. */
    public final void signIn(final String name, final String password, final int app,
        final String client, final String version, final boolean withProfile)
    {
        final StringBuffer p = this.params("signin", app);
        add(p, "name", name);
        add(p, "password", password);
        add(p, "client", client);
        add(p, "version", version);
        add(p, "profile", withProfile ? "1" : "0");
        this.call(1, null, p, new String[] {"session_id"});
    }
    
    public final void signOut(final String session, final int app)
    {
        final StringBuffer p = this.params("signout", app);
        add(p, "session", session);
        this.call(2, null, p, null);
    }
    
    public final void register(final int app, final String name, final String password,
        final String email, final String device, final String role)
    {
        final StringBuffer p = this.params("register", app);
        add(p, "name", name);
        add(p, "password", password);
        add(p, "email", email);
        add(p, "device", device);
        add(p, "role", role);
        this.call(3, null, p, null);
    }
    
    /** Asks the server to mail the account's password to its address. */
    public final void recoverPassword(final int app, final String name, final String language)
    {
        final StringBuffer p = this.params("recover", app);
        add(p, "name", name);
        add(p, "language", language);
        this.call(4, null, p, null);
    }
    
    public final void sendStamp(final String session, final int app, final String stamp)
    {
        final StringBuffer p = this.params("stamp", app);
        add(p, "session", session);
        add(p, "stamp", stamp);
        this.call(5, null, p, null);
    }
    
    /** Sends a score to leaderboard board; the server keeps each player's best. */
    public final void submitScore(final String session, final int app, final int board,
        final int score, final String text)
    {
        final StringBuffer p = this.params("score", app);
        add(p, "session", session);
        add(p, "board", Integer.toString(board));
        add(p, "score", Integer.toString(score));
        add(p, "text", text);
        this.call(6, null, p, null);
    }
    
    /** Stores the profile: pairs[0] holds the keys (numbers as text), pairs[1] their values. */
    public final void saveProfile(final String session, final int app, final String[][] pairs)
    {
        final StringBuffer p = this.params("profile", app);
        add(p, "session", session);
        for (int i = 0; i < pairs[0].length; i++)
        {
            add(p, "p".concat(pairs[0][i]), pairs[1][i]);
        }
        this.call(7, null, p, null);
    }
    
    /**
     * Asks where a leaderboard's rows are (current_cdn, current_record_length,
     * current_total_records); the rows then come chunk rows per request through
     * downloadFileRange.
     */
    public final void requestBoard(final String session, final int app, final int board,
        final int chunk)
    {
        this.chunkSize = chunk;
        this.askBoard(8, session, app, board);
    }
    
    /** As requestBoard, for rows that come at once through downloadRange. */
    public final void requestBoard(final int app, final int board, final String session)
    {
        this.chunkSize = -1;
        this.askBoard(9, session, app, board);
    }
    
    /** Names of the other players; filter keeps the names that start with it. */
    public final void requestRelations(final String session, final int app, final String filter)
    {
        final StringBuffer p = this.params("relations", app);
        add(p, "session", session);
        add(p, "filter", filter);
        this.call(12, null, p, new String[] {"relation_list"});
    }
    
    /** The signed-in player's stored profile, as profile_info. */
    public final void requestProfile(final String session, final int app)
    {
        final StringBuffer p = this.params("getprofile", app);
        add(p, "session", session);
        this.call(13, null, p, null);
    }
    
    /**
     * Fetches count rows of file from row first, from base (the leaderboard_cdn of signIn; the
     * server's address when null), in replies of id 10.
     */
    public final void downloadFileRange(final String base, final String file,
        final int recordLength, final int first, final int count)
    {
        this.download(10, base, file, recordLength, first, count);
    }
    
    /** As downloadFileRange, from the server's address, in replies of id 14. */
    public final void downloadRange(final String file, final int recordLength, final int first,
        final int count)
    {
        this.download(14, null, file, recordLength, first, count);
    }
    
    /** Called by Flags for each row it puts in the table (name is the row's player). */
    public final void setCurrentPage(final String name)
    {
        this.currentPage = (this.currentPage == 0 ? 1 : this.currentPage) + 1;
    }
    
    private void askBoard(final int id, final String session, final int app, final int board)
    {
        final StringBuffer p = this.params("board", app);
        add(p, "session", session);
        add(p, "board", Integer.toString(board));
        this.call(id, null, p, new String[] {"current_cdn", "current_record_length",
            "current_total_records"});
    }
    
    /**
     * Requests the range in chunks while rows come back, the range lasts and the listener's table
     * still has rows to fill; each chunk reaches the listener as a leaderboard reply.
     */
    private void download(final int id, final String base, final String file,
        final int recordLength, final int first, final int count)
    {
        final int chunk = (this.chunkSize > 0) ? this.chunkSize : count;
        final int end = first + count;
        int position = first;
        this.currentPage = 1;
        this.totalPages = 0;
        do
        {
            // The file names the board, so a rows request carries no application id.
            final StringBuffer p = this.params("rows", 0);
            add(p, "file", file);
            add(p, "length", Integer.toString(recordLength));
            add(p, "first", Integer.toString(position));
            add(p, "count", Integer.toString(Math.min(chunk, end - position)));
            final Hashtable reply = this.call(id, base, p, new String[] {"leaderboard"});
            if (reply == null)
            {
                return;
            }
            final int rows = ((Vector) reply.get("leaderboard")).size();
            if (rows == 0)
            {
                return;
            }
            position += rows;
        } while (position < end && this.currentPage <= this.totalPages && !halted);
    }
    
    private StringBuffer params(final String action, final int app)
    {
        final StringBuffer p = new StringBuffer();
        add(p, "action", action);
        if (app != 0)
        {
            add(p, "app", Integer.toString(app));
        }
        return p;
    }
    
    /** Appends name=value, percent-encoding the value's UTF-8 bytes; a null value is left out. */
    private static void add(final StringBuffer p, final String name, final String value)
    {
        if (value == null)
        {
            return;
        }
        if (p.length() > 0)
        {
            p.append('&');
        }
        p.append(name).append('=');
        final byte[] bytes = utf8(value);
        for (int i = 0; i < bytes.length; i++)
        {
            final int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || b == '-' || b == '_' || b == '.' || b == '~')
            {
                p.append((char) b);
            } else {
                p.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                    .append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }
    
    private static byte[] utf8(final String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }
    
    /**
     * Sends one request and hands its outcome to the listener: the parsed reply when it has status
     * 0 and every required key, else the failure. Returns the reply, or null on failure or while
     * the chain is halted.
     */
    private Hashtable call(final int id, final String base, final StringBuffer body,
        final String[] required)
    {
        if (halted)
        {
            return null;
        }
        final String url = (base != null && base.length() > 0) ? base : Flags.serverUrl;
        Hashtable reply = null;
        this.replyStatus = -1;
        this.replyMessage = null;
        if (url != null && url.length() > 0)
        {
            paused = true;
            final byte[] bytes = this.exchange(url, utf8(body.toString()));
            paused = false;
            if (bytes != null)
            {
                reply = this.parse(bytes);
            }
        }
        if (reply != null && this.replyStatus == 0 && required != null)
        {
            for (int i = 0; i < required.length; i++)
            {
                if (reply.get(required[i]) == null)
                {
                    this.replyStatus = -1;
                    this.replyMessage = "missing ".concat(required[i]);
                }
            }
        }
        if (reply == null || this.replyStatus != 0)
        {
            halted = true;
            if (this.replyStatus == 0)
            {
                this.replyStatus = -1;
            }
            if (this.listener != null)
            {
                this.listener.handleResponse(id, this.replyStatus, this.replyMessage, null);
            }
            return null;
        }
        this.deliver(id, reply);
        return reply;
    }
    
    private void deliver(final int id, final Hashtable reply)
    {
        if (this.listener != null)
        {
            this.listener.handleResponse(id, 0, null, reply);
        }
    }
    
    /**
     * Posts body to url on a loader of its own and waits for it, driving its timeout. Returns the
     * reply bytes, or null when the loader failed (no connection, an HTTP status other than 200, or
     * the timeout).
     */
    private byte[] exchange(final String url, final byte[] body)
    {
        final HttpLoader loader = new HttpLoader();
        HttpLoader.setTimeout(TIMEOUT_MILLIS);
        loader.start(url, body);
        long last = System.currentTimeMillis();
        while (loader.state != 6 && loader.state != 5)
        {
            try
            {
                Thread.sleep(50);
            } catch (Exception e) {}
            final long now = System.currentTimeMillis();
            loader.tickTimeout(now - last);
            last = now;
        }
        final boolean ok = loader.state == 6;
        final byte[] result = HttpLoader.takeResult();
        // The loader's worker thread ends on its next idle pass.
        loader.stopWorker();
        return ok ? result : null;
    }
    
    /**
     * Reads a reply into a Hashtable and sets replyStatus and replyMessage from its reply element.
     * Returns null (status -1) for text that is not a complete reply.
     */
    private Hashtable parse(final byte[] bytes)
    {
        String text;
        try
        {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            text = new String(bytes);
        }
        final XmlTokenizer x = new XmlTokenizer(text, text.length());
        final Hashtable reply = new Hashtable();
        Hashtable table = null;
        Vector list = null;
        String[] row = null;
        String listName = null;
        String tableName = null;
        String key = null;
        StringBuffer value = null;
        int fields = 0;
        boolean closed = false;
        try
        {
            while (x.next())
            {
                final String tag = x.tokenName;
                if (x.tokenType == 3 || x.tokenType == 13)
                {
                    if (value != null)
                    {
                        value.append(x.tokenText);
                    }
                } else if (x.tokenType == 1) {
                    if (tag.equals("reply"))
                    {
                        this.replyStatus = Integer.parseInt(x.getAttribute("status"));
                        final String message = x.getAttribute("message");
                        this.replyMessage = message.length() > 0 ? unescape(message) : null;
                        closed = x.selfClosing;
                    } else if (tag.equals("string") || tag.equals("int")) {
                        key = x.getAttribute("name");
                        value = new StringBuffer();
                    } else if (tag.equals("table")) {
                        tableName = x.getAttribute("name");
                        table = new Hashtable();
                        reply.put(tableName, table);
                    } else if (tag.equals("entry")) {
                        key = x.getAttribute("key");
                        value = new StringBuffer();
                    } else if (tag.equals("list")) {
                        listName = x.getAttribute("name");
                        fields = Integer.parseInt(x.getAttribute("fields"));
                        list = new Vector();
                        reply.put(listName, list);
                    } else if (tag.equals("row")) {
                        row = new String[fields];
                        list.addElement(row);
                    } else if (tag.equals("field")) {
                        key = x.getAttribute("index");
                        value = new StringBuffer();
                    }
                    // An empty element <x/> ends here.
                    if (x.selfClosing && value != null)
                    {
                        this.store(reply, table, row, tag, key, "");
                        value = null;
                    }
                } else if (x.tokenType == 15) {
                    if (tag.equals("reply"))
                    {
                        closed = true;
                    } else if (value != null) {
                        this.store(reply, table, row, tag, key, unescape(value.toString()));
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            // a malformed number or a row outside a list
            closed = false;
        }
        if (!closed)
        {
            this.replyStatus = -1;
            this.replyMessage = "bad reply";
            return null;
        }
        return reply;
    }
    
    private void store(final Hashtable reply, final Hashtable table, final String[] row,
        final String tag, final String key, final String text)
    {
        if (tag.equals("string"))
        {
            reply.put(key, text);
        } else if (tag.equals("int")) {
            reply.put(key, new Integer(Integer.parseInt(text.trim())));
        } else if (tag.equals("entry")) {
            table.put(new Integer(Integer.parseInt(key)), text);
        } else if (tag.equals("field")) {
            row[Integer.parseInt(key)] = text;
        }
    }
    
    /** Decodes &lt; &gt; &amp; &quot; &apos; and &#n; in text or an attribute value. */
    private static String unescape(final String s)
    {
        if (s.indexOf('&') < 0)
        {
            return s;
        }
        final StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length())
        {
            final char c = s.charAt(i);
            final int end = s.indexOf(';', i);
            if (c != '&' || end < 0)
            {
                out.append(c);
                i++;
                continue;
            }
            final String name = s.substring(i + 1, end);
            if (name.equals("lt"))
            {
                out.append('<');
            } else if (name.equals("gt")) {
                out.append('>');
            } else if (name.equals("amp")) {
                out.append('&');
            } else if (name.equals("quot")) {
                out.append('"');
            } else if (name.equals("apos")) {
                out.append('\'');
            } else if (name.startsWith("#")) {
                out.append((char) Integer.parseInt(name.substring(1)));
            } else {
                out.append(s.substring(i, end + 1));
            }
            i = end + 1;
        }
        return out.toString();
    }
}
