import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the game once per test run in MicroEmulator's headless host, from target/game.jad as a
 * player would, and reaches the game's classes (loaded by the emulator) by reflection.
 */
final class Emulator {
    /** Key codes of MicroEmulator's phone, as Flags' keyCodeMap lists them. */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Class<?> flags;
    private static MIDlet midlet;

    static synchronized void start() throws Exception {
        if (flags != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "target/game.jad"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (found()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the MIDlet did not show a screen");
    }

    /** Finds the game's MIDlet among the emulator's running MIDlets, once it has made its canvas. */
    private static boolean found() throws Exception {
        Field running = MIDletBridge.class.getDeclaredField("midletContexts");
        running.setAccessible(true);
        Object[] contexts = ((Map<?, ?>) running.get(null)).keySet().toArray();
        Object[] midlets = new Object[contexts.length + 2];
        System.arraycopy(contexts, 0, midlets, 2, contexts.length);
        midlets[0] = MIDletBridge.getCurrentMIDlet();
        if (midlets[0] instanceof Launcher) {
            midlets[1] = ((Launcher) midlets[0]).getCurrentMIDlet();
        }
        for (int i = 0; i < midlets.length; i++) {
            if (midlets[i] == null) {
                continue;
            }
            MIDlet m = (MIDlet) midlets[i];
            if (m != midlet && !(m instanceof Launcher) && m.getClass().getField("gameCanvas").get(null) != null) {
                midlet = m;
                flags = m.getClass().getClassLoader().loadClass("Flags");
                return true;
            }
        }
        return false;
    }

    static MIDlet midlet() {
        return midlet;
    }

    /** Starts the MIDlet again from the .jad after it ended, as a player does from the launcher. */
    static void restart() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Common.openMIDletUrlSafe(new File("target/game.jad").toURI().toString());
        if (!waitFor(10000, new Condition() {
            public boolean holds() throws Exception {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != before && m instanceof Launcher && ((Launcher) m).getSelectedMidletEntry() != null
                        && Display.getDisplay(m).getCurrent() != null;
            }
        })) {
            throw new AssertionError("the launcher does not list the MIDlet");
        }
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        Field start = Launcher.class.getDeclaredField("CMD_LAUNCH");
        start.setAccessible(true);
        launcher.commandAction((Command) start.get(null), Display.getDisplay(launcher).getCurrent());
        if (!waitFor(30000, new Condition() {
            public boolean holds() throws Exception {
                return found();
            }
        })) {
            throw new AssertionError("the MIDlet did not start again");
        }
    }

    /** Moves the cursor of the current menu down to the entry showing that text, and selects it. */
    static void choose(int textId) throws Exception {
        int[] entries = ((int[][]) get("pageEntries"))[screen()];
        for (int i = 0; i < entries.length && (entries[getInt("activeSlot")] & 1023) != textId; i++) {
            press(DOWN);
        }
        if ((entries[getInt("activeSlot")] & 1023) != textId) {
            throw new AssertionError("no entry " + textId + " on screen " + screen());
        }
        press(FIRE);
    }

    static Object canvas() throws Exception {
        return midlet.getClass().getField("gameCanvas").get(null);
    }

    static Object get(String name) throws Exception {
        Field f = flags.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = flags.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls Flags' static method of that name taking args.length arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : flags.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The top of the menu stack: the screen the player sees. */
    static int screen() throws Exception {
        return ((int[]) get("pageStack"))[getInt("pageDepth")];
    }

    /** Presses and releases a key on the game canvas, holding it for ms. */
    static void press(int keyCode, long ms) throws Exception {
        Object canvas = canvas();
        Method down = canvas.getClass().getMethod("keyPressed", int.class);
        Method up = canvas.getClass().getMethod("keyReleased", int.class);
        down.invoke(canvas, keyCode);
        Thread.sleep(ms);
        up.invoke(canvas, keyCode);
        Thread.sleep(200);
    }

    static void press(int keyCode) throws Exception {
        press(keyCode, 150);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action while the game loop is paused, as hideNotify pauses it, then resumes it. */
    static void paused(Action action) throws Exception {
        call("pauseGame");
        Thread.sleep(300);
        try {
            action.run();
        } finally {
            call("resumeGame");
        }
    }

    /** Walks the first screens as a player does (language, sound: music, title, account) to the main menu. */
    static void mainMenu() throws Exception {
        start();
        for (int i = 0; i < 100 && !(getInt("gameState") == 4 && screen() == 0); i++) {
            int state = getInt("gameState");
            if (state == 4 && screen() == 18) {
                press(FIRE);
            } else if (state == 4 && screen() == 4) {
                press(UP);
                press(UP);
                press(FIRE);
            } else if (state == 4 || state == 2) {
                press(state == 2 ? FIRE : SOFT_RIGHT);
            } else if (state >= 6 && state <= 10) {
                paused(new Action() {
                    public void run() throws Exception {
                        call("openRootMenu", 0);
                    }
                });
            } else {
                Thread.sleep(300);
            }
        }
        if (!(getInt("gameState") == 4 && screen() == 0)) {
            throw new AssertionError("the main menu was not reached: state " + getInt("gameState") + ", screen " + screen());
        }
    }

    /** From the main menu: Play, Normal, and wait until the first level is being played. */
    static void play() throws Exception {
        mainMenu();
        choose(112);
        if (screen() == 11) {
            choose(133);
        }
        if (!waitFor(40000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("gameState") == 7 && get("playerActor") != null;
            }
        })) {
            throw new AssertionError("no level is played");
        }
    }

    static Object midletCall(String name) throws Exception {
        Method m = midlet.getClass().getMethod(name);
        return m.invoke(midlet);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }

    // ---- online account and leaderboard

    /**
     * From the main menu, starts the server stand-in on a free port and points the game at it in
     * place of the .jad's address (which names the stand-in's default port).
     */
    static GameServer online() throws Exception {
        mainMenu();
        if (!"http://localhost:8765/".equals(get("serverUrl"))) {
            throw new AssertionError("the .jad's OGC-Server-URL is " + get("serverUrl"));
        }
        GameServer server = GameServer.start(0);
        set("serverUrl", "http://127.0.0.1:" + server.port() + "/");
        return server;
    }

    /** Types into the open text field as a player does: up or down picks a letter, right moves on. */
    static void type(String text) throws Exception {
        Object field = get("dialog");
        String alphabet = new String((char[]) field.getClass().getField("alphabet").get(field));
        for (int i = 0; i < text.length(); i++) {
            int k = alphabet.indexOf(text.charAt(i));
            for (int n = 0; n < Math.min(k + 1, alphabet.length() - k); n++) {
                press(k + 1 <= alphabet.length() - k ? DOWN : UP);
            }
            if (i < text.length() - 1) {
                press(RIGHT);
            }
        }
    }

    /** Waits until the screen is on top (a request's reply is in). */
    static void await(final int screen) throws Exception {
        if (!waitFor(15000, new Condition() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        })) {
            throw new AssertionError("screen " + screen() + " instead of " + screen);
        }
    }

    /** The text the error screen (30) shows is text textId. */
    static boolean showsError(int textId) throws Exception {
        return screen() == 30 && java.util.Arrays.equals(((short[][]) get("compositeParts"))[31], (short[]) call("getText", textId));
    }

    /** Posts form fields to the stand-in as another player's client would, and returns its reply. */
    static String post(GameServer server, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    // ---- gameplay helpers: fields and methods of the game's objects, levels started directly

    /** A field of a game object (its class or a superclass). */
    static Object field(Object o, String name) throws Exception {
        return member(o, name).get(o);
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static void setField(Object o, String name, Object value) throws Exception {
        member(o, name).set(o, value);
    }

    private static Field member(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a game object's method of that name taking args.length arguments. */
    static Object invoke(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The hero (Player2) of the level being played. */
    static Object hero() throws Exception {
        return get("playerActor");
    }

    static final Condition PLAYING = new Condition() {
        public boolean holds() throws Exception {
            return getInt("gameState") == 7 && hero() != null;
        }
    };

    /** Starts a level from its title, as the level change does, and waits until it is played. */
    static void level(final int level) throws Exception {
        paused(new Action() {
            public void run() throws Exception {
                call("startLevel", level);
                call("showLevelTitle");
            }
        });
        if (!waitFor(30000, PLAYING) || getInt("currentLevel") != level) {
            throw new AssertionError("level " + level + " is not played");
        }
    }

    /** The mob of the level of that type nearest to x (pixels), or null. */
    static Object mob(int type, int x) throws Exception {
        Object best = null;
        for (int i = 0; i < getInt("objectCount"); i++) {
            Object m = call("getMob", i);
            if (m != null && intField(m, "type") == type && (best == null
                    || Math.abs(intField(m, "worldX") - (x << 10)) < Math.abs(intField(best, "worldX") - (x << 10)))) {
                best = m;
            }
        }
        return best;
    }

    /** Holds a key for ms and returns the hero's highest point (pixels) until 1.5 s after. */
    static int highest(int keyCode, long ms) throws Exception {
        Object canvas = canvas();
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        int top = Integer.MAX_VALUE;
        long up = System.currentTimeMillis() + ms, end = up + 1500;
        for (boolean held = true; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (held && System.currentTimeMillis() >= up) {
                canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
                held = false;
            }
            top = Math.min(top, intField(hero(), "worldY") >> 10);
        }
        return top;
    }
}
