import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game reads into the directory named by the first argument:
 * fn0 (character table, two font banks), I and PACK0..6 (language list and texts),
 * res_sprites0..2 and res_images0..17 (sprite definitions and their sheets), levels0 (22 maps
 * and object lists), t1..t7.img (level tiles), a0..a42 (sounds) and c.p (config).
 *
 * Run with {@code java tools/datagen/DataGen.java <outdir>}. The art is placeholder: every sprite
 * element is a plain box, every tile a plain colour; only the font sheets are drawn, from a JDK
 * font. Layouts follow the reading code in Flags, SpriteData and SpriteSheet.
 */
public class DataGen {
    static File dir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "target/data");
        dir.mkdirs();
        fonts();
        texts();
        sprites();
        levels();
        sounds();
        // c.p: music volume, effects volume, an unread byte, big-endian frame-gap limit (0 = off)
        write("c.p", new byte[] {100, 100, 0, 0, 0});
    }

    /** Byte writer with the two byte orders the readers use. */
    static class B extends ByteArrayOutputStream {
        B u8(int v) { write(v); return this; }
        B le16(int v) { write(v); write(v >> 8); return this; }
        B le32(int v) { return le16(v).le16(v >> 16); }
        B be16(int v) { write(v >> 8); write(v); return this; }
        B be32(int v) { return be16(v >> 16).be16(v); }
        B add(byte[] b) { write(b, 0, b.length); return this; }
        B ascii(String s) { for (char c : s.toCharArray()) write(c); return this; }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            o.write(data);
        }
    }

    /** An archive file (Flags.readEntry): one little-endian size per entry, then the entries. */
    static void archive(String name, List<byte[]> entries) throws IOException {
        B b = new B();
        for (byte[] e : entries) b.le32(e.length);
        for (byte[] e : entries) b.add(e);
        write(name, b.toByteArray());
    }

    // ---------------------------------------------------------------- fonts (fn0)

    /**
     * Glyph order: 0 space and 1 no-break space (word breaks, drawn at charSpacing), 2 minus,
     * 3-12 the digits (drawNumber), then the rest of printable ASCII. The game appends a
     * pilcrow at index CHARS.length().
     */
    static final String CHARS;
    static {
        StringBuilder s = new StringBuilder(" \u00a0-0123456789");
        for (char c = '!'; c <= '~'; c++) if (c != '-' && (c < '0' || c > '9')) s.append(c);
        CHARS = s.toString();
    }

    /** fn0: entry 0 the character table, entries 1/2 bank 0 glyphs/sheet, 3/4 bank 1. */
    static void fonts() throws IOException {
        B table = new B().be16(CHARS.length());
        for (char c : CHARS.toCharArray()) table.be16(c);
        List<byte[]> fn = new ArrayList<>();
        fn.add(table.toByteArray());
        bank(fn, new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        bank(fn, new Font(Font.SANS_SERIF, Font.BOLD, 12));
        archive("fn0", fn);
    }

    /**
     * One bank (Flags.loadBank): header bytes height, baseline, spacing, gap; big-endian simple
     * glyph count and an unused short; 7-byte records (index, width, height, sheet x, sheet y,
     * top). Its sheet is an indexed SpriteSheet with three palettes (the frames setSpriteFrame
     * picks): white, yellow and orange text, all with a black outline.
     */
    static void bank(List<byte[]> fn, Font font) {
        String chars = CHARS + '\u00b6';
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int asc = fm.getAscent(), h = asc + fm.getDescent() + 2, space = fm.charWidth(' ') + 1;
        B glyphs = new B().u8(h).u8(asc + 1).u8(space).u8(0).be16(chars.length()).be16(0);
        int x = 0, y = 0, sheetW = 0;
        for (int i = 0; i < chars.length(); i++) {
            String c = chars.substring(i, i + 1);
            int w = i < 2 ? space : fm.stringWidth(c) + 2;
            if (x + w > 255) {
                x = 0;
                y += h;
            }
            glyphs.be16(i).u8(w).u8(i < 2 ? 0 : h).u8(x).u8(y).u8(asc + 1);
            if (i >= 2) {
                g.setColor(Color.BLACK);
                for (int d = 0; d < 9; d++) g.drawString(c, x + d % 3, y + d / 3 + asc);
                g.setColor(Color.WHITE);
                g.drawString(c, x + 1, y + 1 + asc);
            }
            x += w;
            sheetW = Math.max(sheetW, x);
        }
        int sheetH = y + h;
        byte[] px = new byte[sheetW * sheetH];
        for (int i = 0; i < px.length; i++) {
            int argb = img.getRGB(i % sheetW, i / sheetW);
            px[i] = (byte) ((argb >>> 24) < 128 ? 0 : (argb & 0xFF) > 128 ? 1 : 2);
        }
        int[][] pal = {{0, 0xFFFFFFFF, 0xFF000000}, {0, 0xFFFFE040, 0xFF000000}, {0, 0xFFFF9A30, 0xFF000000}};
        fn.add(glyphs.toByteArray());
        fn.add(sheet(pal, sheetW, sheetH, px));
    }

    /**
     * A SpriteSheet in the indexed format 32: flags byte (frame count | 0x20), palette size,
     * frames x palette little-endian ARGB, width, height, one index byte per pixel.
     */
    static byte[] sheet(int[][] pal, int w, int h, byte[] px) {
        B b = new B().u8(0x20 | pal.length).u8(pal[0].length);
        for (int[] p : pal) for (int c : p) b.le32(c);
        return b.le16(w).le16(h).add(px).toByteArray();
    }

    // ---------------------------------------------------------------- texts (I, PACK0..6)

    /**
     * Text ids and what the code uses them for. {n} is composite part n (0xFFFF n), filled at run
     * time: 1 stage number, 3 sound setting, 4 MIDlet version, 6-10 keypad keys, 11-15 joystick
     * key names, 16 star key, 28 yes/no, 29 user name, 30/37 password marks, 31 error text,
     * 32 login state, 35 log in/out, 36 server error code.
     */
    static final String TEXTS = "0:Stats|2:Online|3:Account: {32}|4:Online scores"
        + "|5:Award: 20000 points|6:Score 20000 points in all.|7:Award: 40000 points"
        + "|8:Score 40000 points in all.|9:Award: 80000 points|10:Score 80000 points in all."
        + "|11:Award: level 2 item found|12:Finish level 2.|13:Award: axe found|14:Finish level 5."
        + "|15:Award: boss beaten (kind 23)|16:Beat the kind 23 boss.|17:Award: shotgun found"
        + "|18:Finish level 11.|19:Award: boss beaten (kind 34)|20:Beat the kind 34 boss."
        + "|21:Award: kind 41 beaten|22:Beat the kind 41 enemy.|23:Award: final boss beaten"
        + "|24:Beat the final boss.|25:Award: 10 kind 4 beaten"
        + "|26:Beat 10 kind 4 enemies in level 1.|27:Award: game won (normal)"
        + "|28:Win the game on Normal.|29:Award: game won (hard)"
        + "|30:Win the game on Hard.|31:Award: no game over|32:Win the game without a game over."
        + "|33:Award: every stage clean|34:Finish each stage with the health it began with."
        + "|35:Award: weapon 3 master|36:Beat 200 enemies with weapon 3."
        + "|37:Award: weapon 1 master|38:Beat 200 enemies with weapon 1.|39:Points scored|40:Enemies beaten"
        + "|41:Enemies beaten with weapon 1|42:Enemies beaten with weapon 2|43:"
        + "|44:Press any key|46:Music|47:Effects|48:Options|50:Help|51:Help topic 1"
        + "|52:Help topic 2|53:Help topic 3|54:Controls|55:Help topic 5|56:Help topic 6|57:About"
        + "|58:Yes|59:No|60:Paused|61:Resume|62:Restart level|63:Main menu|65:Off|66:Game over"
        + "|67:Get ready!|68:Stage {1}"
        + "|69:How to play. Walk right through each stage and reach its exit. The enemies on the"
        + " way hurt you when they touch you: beat them with the attack key before they do."
        + " Weapons lie on the ground; crouch or jump on one to pick it up, and attack to use or"
        + " throw it. Each beaten enemy adds to your score. When your health runs out you lose a"
        + " life and start the stage again; with no lives left the game is over."
        + "|70:Help text for topic 2."
        + "|71:Help text for topic 3.|74:Help text for topic 6.|75:Help text for topic 6 (vendor)."
        + "|76:About this game (vendor). Version {4}|77:About this game. Version {4}|79:Sound: {3}"
        + "|80:Walk: {13} {14} or {8} {9}|81:Jump: {11} or {6}|82:Crouch: {12} or {7}"
        + "|83:Attack: {15} or {10}. Sound: {16}|100: |103:Help text for topic 5.|106:Loading"
        + "|107:Paused. Press fire to play on."
        + "|112:Play|113:New game|114:Continue|115:High scores|116:More games|117:Extras|118:Exit"
        + "|119:Exit the game?|120:Main menu|121:Sound?|122:Menu|123:Quit to the main menu?"
        + "|124:Select stage|132:Difficulty|133:Normal|134:Hard"
        + "|135:Start a new game? Saved progress is lost.|136:Restart this level?|137:OK|138:Up"
        + "|139:Down|140:Left|141:Right|145:Language|146:Select|147:Back|148:Account: {35}"
        + "|149:Name: {29}|150:Name|151:Password: {30}|152:Confirm: {37}|153:Email|154:New account"
        + "|155:Remember me: {28}|156:Forgot password|157:OK|158:Send|159:Cancel|161:Register"
        + "|162:Create an account with these details?|163:Connecting|164:(empty)|165:****"
        + "|166:Error|167:{31}|168:The passwords differ.|169:Enter a name and a password."
        + "|170:The name needs 3 letters or more.|171:The password needs 4 letters or more."
        + "|172:The email needs 4 letters or more.|173:Log in|174:Log out|175:Server error {36}"
        + "|181:Unknown request.|182:Unknown game.|185:No player with this name.|186:Wrong password."
        + "|187:This name is taken.|188:The name needs 3 letters or more."
        + "|189:The password needs 4 letters or more.|190:That is not an email address."
        + "|227:You are not logged in.|233:No such leaderboard.|244:Bad request."
        + "|176:Enter name|177:Enter password|178:Confirm password|179:Please wait"
        + "|180:No connection to the server.|247:Password sent|248:Your password was sent to your email address."
        + "|249:Online part of the about text.|250:Online part of help topic 1."
        + "|251:Your account is made. Log in now?|252:Done.";

    static String[] texts() throws IOException {
        String[] t = new String[253];
        for (int i = 0; i < t.length; i++) t[i] = "Text " + i;
        for (int i = 1; i <= 7; i++) t[124 + i] = "Stage " + i;
        int[] codes = {2000, 2001, 2002, 2003, 2004, 3000, 3001, 3002, 3003, 3004, 3005, 3006, 3007,
            3008, 3009, 3010, 3100, 3102, 3200, 3202, 3203, 3204, 3205, 3300, 3302, 3400, 3402,
            3403, 3500, 3502, 3503, 3504, 3505, 3506, 3507, 3508, 3509, 3600, 3602, 3603, 3604,
            3605, 3606, 3607, 3608, 3609, 3610, 4000, 4001, 4002, 4003, 4004, 4005, 6000, 6001,
            6002, 6003, 6004, 6005, 6006, 6007, 6008, 6009, 6010};
        // commandTable: code 2000 shows text 244, the following codes texts 181, 182, ...
        for (int i = 0; i < codes.length; i++) t[i == 0 ? 244 : 180 + i] = "Server error " + codes[i];
        for (String e : TEXTS.split("\\|")) {
            int c = e.indexOf(':');
            t[Integer.parseInt(e.substring(0, c))] = e.substring(c + 1);
        }
        // PACK<n> (Flags.loadPack): seven slot offsets, each counted from the end of its own
        // table entry; all seven point at one block that holds ids 0-252, so any slot loaded
        // alone gives every text.
        B block = new B().be16(0).be16(t.length);
        for (String s : t) {
            List<Integer> v = encode(s);
            block.be16(v.size());
            for (int x : v) block.be16(x);
        }
        B pack = new B();
        for (int slot = 0; slot < 7; slot++) pack.be16(12 - 2 * slot);
        pack.add(block.toByteArray());
        // I: entry count, highest pack number, then pack number and name per entry. Seven are
        // needed: the menu set-up fills per-language sprite slots 0-6.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream list = new DataOutputStream(bytes);
        list.writeByte(7);
        list.writeByte(6);
        for (int n = 0; n < 7; n++) {
            list.writeByte(n);
            list.writeUTF(n == 0 ? "English" : "English " + (n + 1));
            write("PACK" + n, pack.toByteArray());
        }
        write("I", bytes.toByteArray());
        return t;
    }

    /** Glyph indices of a text; '\n' is 0xFFFE and {n} is part n (0xFFFF, n). */
    static List<Integer> encode(String s) {
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') {
                int end = s.indexOf('}', i);
                v.add(0xFFFF);
                v.add(Integer.parseInt(s.substring(i + 1, end)));
                i = end;
            } else if (c == '\n') {
                v.add(0xFFFE);
            } else {
                int k = CHARS.indexOf(c);
                if (k < 0) throw new IllegalArgumentException("no glyph for " + c + " in " + s);
                v.add(k);
            }
        }
        return v;
    }

    // ---------------------------------------------------------------- sprites

    /**
     * A placeholder sprite: each element is one box (one region of the sheet, in its own colour
     * with a darker edge) whose anchor dx, dy is the point drawn at the actor's position; each
     * group (animation) is a list of cells, each cell one element shown for DUR ticks.
     */
    static class Spr {
        int rgb, frames = 1;
        List<int[]> els = new ArrayList<>();
        List<int[]> groups = new ArrayList<>();

        Spr(int rgb) { this.rgb = rgb; }
        int el(int w, int h, int dx, int dy) { els.add(new int[] {w, h, dx, dy, rgb}); return els.size() - 1; }
        int foot(int w, int h) { return el(w, h, w / 2, h); }
        int mid(int w, int h) { return el(w, h, w / 2, h / 2); }
        int top(int w, int h) { return el(w, h, 0, 0); }
        Spr grp(int... cells) { groups.add(cells); return this; }
        /** n groups of `cells` cells, all showing element e. */
        Spr rep(int n, int cells, int e) {
            for (int i = 0; i < n; i++) {
                int[] c = new int[cells];
                java.util.Arrays.fill(c, e);
                groups.add(c);
            }
            return this;
        }
    }

    static final int DUR = 3;

    /**
     * SpriteData (SpriteData.load): flags 0x3F8F pick 16-bit region, count, glyph-size and
     * element-offset fields and the glyph-size table; no part flags, cell offsets or flips.
     */
    static byte[] data(Spr s) {
        int n = s.els.size(), x = 0;
        B b = new B().le16(0x3F8F).le16(n);
        for (int[] e : s.els) { b.le16(x); x += e[0]; }
        for (int i = 0; i < n; i++) b.le16(0);
        for (int f = 0; f < 2; f++) for (int[] e : s.els) b.le16(e[f]);
        b.le16(n);
        for (int f = 0; f < 4; f++) for (int[] e : s.els) b.le16(e[f]);
        for (int i = 0; i < n; i++) b.le16(1);
        for (int i = 0; i < n; i++) b.le16(i);
        for (int i = 0; i < 2 * n; i++) b.u8(0);
        b.u8(s.groups.size());
        for (int[] g : s.groups) b.u8(g.length);
        for (int[] g : s.groups) for (int c : g) b.le16(c);
        for (int[] g : s.groups) for (int c : g) b.u8(DUR);
        return b.u8(0).toByteArray();
    }

    /** The sheet: the elements' boxes side by side; frame f lightens every colour a little. */
    static byte[] image(Spr s) {
        int w = 0, h = 0;
        for (int[] e : s.els) { w += e[0]; h = Math.max(h, e[1]); }
        byte[] px = new byte[w * h];
        int x0 = 0;
        for (int k = 0; k < s.els.size(); k++) {
            int[] e = s.els.get(k);
            for (int y = 0; y < e[1]; y++)
                for (int x = 0; x < e[0]; x++) {
                    boolean edge = x == 0 || y == 0 || x == e[0] - 1 || y == e[1] - 1;
                    px[y * w + x0 + x] = (byte) (1 + 2 * k + (edge ? 1 : 0));
                }
            x0 += e[0];
        }
        int[][] pal = new int[s.frames][1 + 2 * s.els.size()];
        for (int f = 0; f < s.frames; f++)
            for (int k = 0; k < s.els.size(); k++) {
                Color c = new Color(s.els.get(k)[4]);
                for (int i = 0; i < f; i++) c = c.brighter();
                pal[f][1 + 2 * k] = 0xFF000000 | c.getRGB();
                pal[f][2 + 2 * k] = 0xFF000000 | c.darker().darker().getRGB();
            }
        return sheet(pal, w, h, px);
    }

    static int hue(int id) { return Color.HSBtoRGB(id * 0.137f % 1f, 0.65f, 0.85f) & 0xFFFFFF; }

    /** The sprite of each id 0-60, sized to every group, cell and element index the code uses. */
    static Spr spec(int id) {
        Spr s = new Spr(hue(id));
        if (id == 0) {
            // The hero. Elements double as hit boxes (Actor.getBounds uses partIndex as an
            // element): 0 body, 1 low body (animations 4-6), 2-4 attack boxes of animations 5-7,
            // 5 and 7 body, 6 grab reach; 8 item, 9 carried weapon, 10 weapon swing.
            s.rgb = 0x3070E0;
            s.frames = 2;
            int body = s.foot(20, 40), low = s.foot(20, 24);
            s.el(24, 16, -4, 34); s.el(24, 20, -4, 24); s.el(28, 16, -4, 34);
            s.foot(20, 40); s.el(40, 40, -4, 40); s.foot(20, 40);
            s.rgb = 0xE0C030;
            int item = s.foot(16, 16), held = s.el(24, 8, -2, 28), swing = s.el(32, 16, -4, 34);
            // 96 groups: hero 0-16, items and HUD icons 17-22, mount animations 23-70 (8 per
            // mount type, the 8th the attack), thrown items 72-78, grab 79, the clone's 80-81,
            // intro and ending 83-87.
            for (int g = 0; g < 96; g++) {
                int e = g >= 4 && g <= 6 ? low : g >= 17 && g <= 22 || g >= 71 && g <= 78 ? item
                    : g >= 23 && g <= 70 ? ((g - 23) % 8 == 7 ? swing : held) : body;
                s.rep(1, 4, e);
            }
        } else if (id <= 44) {
            // Enemies, bosses, props and projectiles: 0 body, 1 body, 2 attack box in front,
            // 3 small, 4-5 body (type 17 uses its wave number 0-5 as element).
            int w = 24, h = 40;
            if (in(id, 11, 23, 28, 34, 41, 43)) { w = 48; h = 64; }
            if (in(id, 3, 6, 18, 21, 27, 40, 44)) { w = 16; h = 16; }
            if (id == 14) { w = 32; h = 12; }
            if (id == 26) { w = 32; h = 48; }
            if (id == 36) { w = 16; h = 24; }
            s.frames = id == 22 ? 3 : in(id, 1, 23, 34) ? 2 : 1;
            int body = s.foot(w, h);
            s.foot(w, h); s.el(w, h / 3, -w / 4, h * 3 / 4); s.foot(8, 8); s.foot(w, h); s.foot(w, h);
            s.rep(id == 34 ? 84 : 24, 4, body);
            // The type 28 parent's death (2) outlasts its children's (3), which still read it.
            if (id == 28) s.groups.set(2, new int[8]);
        } else if (id == 45) {
            // In-game panels: 0 life icon, award earned and message bubble tail, 2 health icon, 3
            // the panel border (0 left edge, 1 height, 2 right edge, 3-4 side pieces, 5 bottom
            // row, 6-7 bottom corners, 8 top row, 9-10 top corners), 4 award not earned, 5 top
            // edge tile.
            s.rgb = 0xE04040;
            int icon = s.mid(8, 8);
            s.rgb = 0xE0C040;
            int bomb = s.mid(8, 8);
            s.rgb = 0x9090A8;
            int edge = s.top(4, 20), rEdge = s.el(4, 20, 4, 0), col = s.top(4, 8), rCol = s.el(4, 8, 4, 0);
            int row = s.top(8, 4), rowB = s.el(8, 4, 0, 4), tl = s.top(4, 4), tr = s.el(4, 4, 4, 0);
            int bl = s.el(4, 4, 0, 4), br = s.el(4, 4, 4, 4);
            s.rgb = 0x505050;
            int off = s.mid(8, 8);
            s.grp(icon).grp(icon).grp(bomb).grp(edge, edge, rEdge, col, rCol, rowB, bl, br, row, tl, tr)
                .grp(off).grp(row);
        } else if (id <= 52) {
            // Per-language HUD labels: 0 score, 1 lives, 2 item.
            s.rep(3, 1, s.mid(28, 12));
        } else if (id <= 54) {
            // Splash logos.
            s.rep(1, 4, s.mid(160, 60));
        } else if (id == 55) {
            // Menu background, drawn centred; frame 1 in other menu states.
            s.rgb = 0x182038;
            s.frames = 2;
            s.rep(2, 1, s.mid(240, 320));
        } else if (id == 56) {
            // Menu pieces: 0 highlight bar tile, 1-2 its caps, 3-4 frame corners, 5 frame edges
            // (bottom, top, side), 6 scroll bar (track, caps, thumb), 7-10 up/down/left/right
            // arrows (animated), 11 soft-key strip.
            s.rgb = 0x5070B0;
            int bar = s.el(32, 20, 0, 10), capL = s.el(6, 20, 6, 10), capR = s.el(6, 20, 0, 10);
            s.rgb = 0x8090A0;
            int corner = s.top(6, 6), cornerB = s.el(6, 6, 0, 6), eb = s.top(16, 4), et = s.top(16, 4);
            int side = s.top(4, 16), track = s.top(6, 8), capT = s.top(6, 4), capB = s.top(6, 4);
            int thumb = s.top(6, 12);
            s.rgb = 0xE0E060;
            int up = s.mid(10, 6), down = s.mid(10, 6), left = s.mid(6, 10), right = s.mid(6, 10);
            s.rgb = 0x283048;
            int keys = s.top(320, 24);
            s.grp(bar).grp(capL).grp(capR).grp(corner).grp(cornerB).grp(eb, et, side)
                .grp(track, capT, capB, thumb).grp(up, up).grp(down, down).grp(left, left)
                .grp(right, right).grp(keys);
        } else if (id == 57) {
            s.rep(1, 1, s.top(32, 32));
        } else if (id == 58) {
            s.rep(1, 1, s.mid(120, 80));
        } else if (id == 59) {
            // 0 footer (anchored at its bottom), 1 title banner, 2 the vendor's title banner.
            s.grp(s.el(240, 24, 120, 24)).grp(s.el(240, 72, 120, 0));
            s.rgb = 0x604080;
            s.grp(s.el(240, 72, 120, 0));
        } else {
            s.rep(1, 1, s.mid(16, 16));
        }
        return s;
    }

    static boolean in(int v, int... set) {
        for (int x : set) if (x == v) return true;
        return false;
    }

    /**
     * res_sprites<k> holds ids 0-10, 11-43, 44-60 (Flags.spriteIndexes); res_images<k> one
     * sheet per id, split at Flags.LEVEL_STARTS.
     */
    static void sprites() throws IOException {
        int[] dataSplit = {0, 11, 44, 61};
        int[] imageSplit = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 55, 56, 57, 59, 60, 61};
        Spr[] all = new Spr[61];
        for (int i = 0; i < 61; i++) all[i] = spec(i);
        for (int k = 0; k + 1 < dataSplit.length; k++) {
            List<byte[]> e = new ArrayList<>();
            for (int i = dataSplit[k]; i < dataSplit[k + 1]; i++) e.add(data(all[i]));
            archive("res_sprites" + k, e);
        }
        for (int k = 0; k + 1 < imageSplit.length; k++) {
            List<byte[]> e = new ArrayList<>();
            for (int i = imageSplit[k]; i < imageSplit[k + 1]; i++) e.add(image(all[i]));
            archive("res_images" + k, e);
        }
    }

    // ---------------------------------------------------------------- levels

    static final int ROWS = 11, FLOOR = 144, HERO_LAYER = 3;

    /**
     * Per level: width in tiles, then objects. A number is an enemy kind; iN an item (kind 99)
     * showing sprite 0 animation N; wN a type 17 that waits in wave N; s four type 113 spawn
     * points; z a type 116 spawner; bN boss kind N, linked to the level's exit so its defeat
     * opens it. The exit sits at the right end, out of reach (h) where a script or a boss opens
     * it. Level 5's script wakes one wave 3 type 17, then two. c is a scene (type 110) that the
     * hero walks into before the boss that follows it.
     */
    static final String[] LEVELS = {
        "64 1 1 4 4 4 4 4 4 4 4 4 4 i17 i18",  // 1: ten type 4 for its award
        "40 h s 11",                           // 2: spawns type 6 at its 113s, watches its 11
        "64 4 5 16 1 4 i19",                   // 3
        "64 19 20 1 4 i74",                    // 4
        "20 h w0 w1 w2 w3 w3 w3 w4 w5",        // 5: one screen; wakes its type 17s by waves
        "64 30 32 33 1",                       // 6
        "40 h c b23",                          // 7: the boss walks in during a scene
        "64 37 38 42 4",                       // 8
        "64 z 5 16",                           // 9
        "64 1 19 30 42 i20",                   // 10
        "40 h 28",                             // 11: the type 28 boss and its children
        "64 w2 w2 w2 1",                       // 12: wakes its wave 2 type 17s
        "64 4 5 33 16",                        // 13
        "40 h b34",                            // 14
        "48 36 37 38 38",                      // 15: the type 36 switch drives 37 and 38
        "64 16 19 20 32 i21",                  // 16
        "40 h b92",                            // 17
        "64 1 4 5 42",                         // 18
        "64 30 33 37 z",                       // 19
        "48 41 z",                             // 20
        "40 h b34",                            // 21: its own group, so a boss that marks it
        "40 h b43"};                           // 22: the last; its exit leads past level 22

    static void levels() throws IOException {
        List<byte[]> e = new ArrayList<>();
        int[] stage = {0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 6};
        for (int l = 1; l <= 22; l++) {
            String[] spec = LEVELS[l - 1].split(" ");
            int cols = Integer.parseInt(spec[0]);
            // Map (Flags.loadLevel): value count, tile set (bgOffset), bgSpeed, floor line y,
            // auto-scroll speed, tile variant; a skipped byte; columns, rows; two skipped bytes;
            // the tile ids. Tiles: 0/1 sky in 4-column bands, 2 ground edge, 3 ground; levels 2
            // and 5 also use 20 and 22, which they paint beside a narrow map.
            B map = new B().u8(5).u8(stage[l - 1]).u8(0).u8(FLOOR).u8(0).u8(0).u8(0)
                .u8(cols).u8(ROWS).u8(0).u8(0);
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < cols; c++)
                    map.u8(r == 0 && c == 0 && (l == 2 || l == 5) ? (l == 2 ? 20 : 22)
                        : r * 16 >= FLOOR ? (r * 16 == FLOOR ? 2 : 3) : (c / 4) % 2);
            e.add(map.toByteArray());
            e.add(objects(l, cols * 16, spec));
        }
        archive("levels0", e);
        for (int k = 0; k < 7; k++) write("t" + (k + 1) + ".img", tiles(k));
    }

    /**
     * Object list (Flags.buildLevel): repeat factor 1, an unread byte, the record count, the
     * 7-byte records (kind, x, y, dataA, group) each with its kind's tail, then the animations
     * (scenes). Record 0 is the hero, record 1 the exit (type 112 zone: width, height, next level).
     */
    static byte[] objects(int level, int width, String[] spec) {
        B r = new B();
        int n = 2, items = 0, lock = -1, sceneX = 0, boss = 0, bossX = 0;
        rec(r, 0, 32, FLOOR, 0, HERO_LAYER).u8(0);
        boolean hidden = spec.length > 1 && spec[1].equals("h");
        if (hidden) rec(r, 112, 0, 0, 1, 1).u8(level + 1).u8(0);
        else rec(r, 112, width - 48, FLOOR - 64, 32, 64).u8(level + 1).u8(0);
        int count = spec.length - (hidden ? 2 : 1), i = 0;
        for (int j = hidden ? 2 : 1; j < spec.length; j++) {
            String t = spec[j];
            int x = count == 0 ? 100 : (width <= 320 ? 60 + i * Math.max(1, (width - 100) / count)
                : 160 + i * (width - 260) / count);
            int trigger = Math.max(0, x - 200);
            i++;
            n++;
            char c = t.charAt(0);
            int v = Character.isDigit(c) ? Integer.parseInt(t) : Integer.parseInt("0" + t.substring(1));
            if (c == 'i') {
                rec(r, 99, x, FLOOR, v, HERO_LAYER - 1);
            } else if (c == 'w') {
                // In the view (only visible ones wake) and above the ground line they fall to.
                rec(r, 17, width <= 320 ? 30 + 24 * (i - 1) : x, FLOOR - 96, 0, HERO_LAYER).u8(v);
            } else if (c == 's') {
                n += 3;
                for (int k = 0; k < 4; k++) rec(r, 113, 40 + 80 * k, FLOOR - 16, 16, 16);
            } else if (c == 'z') {
                rec(r, 116, x, FLOOR - 64, 16, 64).le16(0);
            } else if (c == 'c') {
                // The scene's linked object: a hidden type 118 that the scene's end wakes, so the
                // view's right edge holds until the boss falls.
                rec(r, 118, 0, 0, 1, 1).le16(0);
                lock = n - 1;
                sceneX = x;
            } else if (c == 'b') {
                // Linked to record 1, the exit; the templates 23, 34 and 92 carry the link then
                // a trigger, 43 the link then the value. After a scene the boss sleeps until the
                // hero walks on past the scene's zone.
                rec(r, v, x, FLOOR, 0, HERO_LAYER).le16(1).le16(lock < 0 ? 0 : sceneX + 32);
                boss = n - 1;
                bossX = x;
            } else if (v == 30) {
                rec(r, v, x, FLOOR, 0, HERO_LAYER).le16(x - 40).le16(trigger);
            } else if (v == 32) {
                rec(r, v, x, FLOOR, 0, HERO_LAYER).le16(x + 64).le16(trigger);
            } else {
                // dataA picks the first animation; the level 2 type 11 starts in animation 1 and
                // stands one layer up, where its spawns have room.
                rec(r, v, x, FLOOR, v == 11 ? 1 : 0, HERO_LAYER + (v == 11 ? 1 : 0))
                    .le16(v == 11 || v == 28 ? 0 : trigger);
            }
            // Actors change layer at run time (registerObject needs a free slot there): types 16
            // and 1 fall back to layer 2, 16, 20 and 33 step up to layer 4. Each item record
            // reserves one slot in layers 2, 3 and 4 (and a dropped weapon takes one in 4), so
            // such an enemy comes with an item; type 1 on level 1 has its own reserve.
            if (Character.isDigit(c) && (in(v, 16, 20, 33) || v == 1 && level != 1)) {
                rec(r, 99, x - 40, FLOOR, ITEMS[items++ % ITEMS.length], HERO_LAYER - 1);
                n++;
            }
        }
        // Scene (Flags.buildLevel): kind 110, x, y, width, height, length, no type 117 (255), the
        // linked object, a spare short, the step count, then the steps (opcode, frame, record,
        // operands). The hero walks on through it; the boss walks in from the right (animation 1,
        // four moves of 20 pixels) and stands (animation 0).
        B scenes = new B().u8(lock < 0 ? 0 : 1);
        if (lock >= 0) {
            scenes.u8(110).le16(sceneX).le16(FLOOR - 64).u8(16).u8(64).le16(12).le16(255).le16(lock)
                .le16(0).u8(6).u8(3).le16(0).le16(boss).u8(1);
            for (int k = 1; k <= 4; k++) scenes.u8(2).le16(3 * k - 3).le16(boss).le16(bossX - 20 * k).le16(FLOOR);
            scenes.u8(3).le16(9).le16(boss).u8(0);
        }
        return new B().u8(1).u8(0).u8(n).add(r.toByteArray()).add(scenes.toByteArray()).toByteArray();
    }

    /** Item animations of sprite 0: 17-22 the six weapons (mount types 1-6), 74 and 75 pickups. */
    static final int[] ITEMS = {19, 74, 20, 75, 21, 22, 17, 18};

    static B rec(B b, int kind, int x, int y, int a, int group) {
        return b.u8(kind).le16(x).le16(y).u8(a).u8(group);
    }

    /**
     * t<k>.img (Flags.loadTileImages): variant count, variant size, the variants (each a PNG
     * palette chunk), a 33-byte PNG head (signature and 16x16 header), the 12-byte end chunk,
     * the tile count and each tile's image-data chunk. Tile i is filled with colour i.
     */
    static byte[] tiles(int set) {
        int count = 24;
        B plte = new B();
        for (int i = 0; i < count; i++) {
            int c = i == 2 ? 0x80A040 : i == 3 ? 0x605030
                : Color.HSBtoRGB(set / 7f + i * 0.04f, 0.35f, i % 2 == 0 ? 0.45f : 0.55f);
            plte.u8(c >> 16).u8(c >> 8).u8(c);
        }
        byte[] variant = chunk("PLTE", plte.toByteArray());
        B head = new B().u8(0x89).ascii("PNG\r\n").u8(0x1A).u8('\n');
        head.add(chunk("IHDR", new B().be32(16).be32(16).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray()));
        B f = new B().u8(1).le16(variant.length).add(variant).add(head.toByteArray())
            .add(chunk("IEND", new byte[0])).u8(count);
        for (int i = 0; i < count; i++) {
            byte[] raw = new byte[16 * 17];
            for (int k = 0; k < raw.length; k++) raw[k] = (byte) (k % 17 == 0 ? 0 : i);
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            byte[] z = new byte[512];
            byte[] idat = chunk("IDAT", java.util.Arrays.copyOf(z, d.deflate(z)));
            f.le16(idat.length).add(idat);
        }
        return f.toByteArray();
    }

    static byte[] chunk(String type, byte[] data) {
        B b = new B().ascii(type).add(data);
        CRC32 crc = new CRC32();
        crc.update(b.toByteArray());
        return new B().be32(data.length).add(b.toByteArray()).be32((int) crc.getValue()).toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    /** a0-a23 music: a one-track MIDI file of 16 silent beats (8 s); a24-a42 effects: 0.1 s silent WAV. */
    static void sounds() throws IOException {
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0, (byte) 0x8C, 0,
            (byte) 0xFF, 0x2F, 0};
        byte[] midi = new B().ascii("MThd").be32(6).be16(0).be16(1).be16(96)
            .ascii("MTrk").be32(track.length).add(track).toByteArray();
        byte[] silence = new byte[800];
        java.util.Arrays.fill(silence, (byte) 0x80);
        byte[] wav = new B().ascii("RIFF").le32(36 + silence.length).ascii("WAVEfmt ").le32(16)
            .le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8).ascii("data")
            .le32(silence.length).add(silence).toByteArray();
        for (int i = 0; i <= 42; i++) write("a" + i, i < 24 ? midi : wav);
    }
}
