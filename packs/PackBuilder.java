import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data packs (/d1, /d2, /strEN, /strCS, /s0, /s1sk, /s1bk, /s2, /l0a, /l0b)
 * into the suite's class folder. Strings, the hero's moves and the levels come from the text
 * files beside this one; the art is blank placeholder shapes drawn here, and the font glyphs are
 * rendered once from a plain system font. Run by the Maven build:
 * java PackBuilder.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class PackBuilder {

    static Path src;

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        write(out.resolve("d1"), charMap(), splash().bytes(), logo().bytes(), font(9, 4).bytes(), font(11, 14).bytes());
        byte[][] strings = strings();
        write(out.resolve("strEN"), strings);
        write(out.resolve("strCS"), strings);
        write(out.resolve("d2"), trig(), cellTypes(), tune(0), tune(1), tune(2), tune(3), tune(4), null);
        write(out.resolve("s0"), header().bytes(), hud().bytes(), frames().bytes(), pictures().bytes(), null);
        write(out.resolve("s1sk"), backTiles().bytes(), null);
        write(out.resolve("s1bk"), cellTiles().bytes(), null);
        write(out.resolve("s2"), levelSprites());
        writeLevels(out);
    }

    // ---------------------------------------------------------------- pack container

    /** u16 count = entries + 1, u32 offsets relative to the data, then the entries back to back. */
    static void write(Path file, byte[]... entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Out table = new Out();
        table.u16(entries.length + 1);
        for (byte[] entry : entries) {
            table.u32(data.size());
            if (entry != null)
                data.write(entry);
        }
        table.u32(data.size());
        table.write(data.toByteArray());
        Files.write(file, table.toByteArray());
    }

    static final class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v & 0xFF); }
        void u16(int v) { u8(v); u8(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        public void write(byte[] b) { write(b, 0, b.length); }
    }

    // ---------------------------------------------------------------- sprites

    /** The sprite format that BitmapFont.parseData reads, with 8-bit or RLE pixels. */
    static final class Sprite {
        final List<int[]> images = new ArrayList<>();   // width, height
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();    // image, dx, dy, flags
        final List<int[]> groups = new ArrayList<>();   // first part, count, bx, by, bw, bh
        final List<int[]> frames = new ArrayList<>();   // group, duration, dx, dy, flags
        final List<int[]> anims = new ArrayList<>();    // first frame, count
        final List<int[]> palettes = new ArrayList<>(); // ARGB colours, index 0 transparent
        int pixelFormat = 0x5602;

        /** A filled box of palette colour c, or an empty one when c is 0. */
        int box(int w, int h, int c) {
            byte[] p = new byte[w * h];
            java.util.Arrays.fill(p, (byte) c);
            return image(w, h, p);
        }

        int image(int w, int h, byte[] p) {
            images.add(new int[] { w, h });
            pixels.add(p);
            return images.size() - 1;
        }

        int part(int image, int dx, int dy) {
            parts.add(new int[] { image, dx, dy, 0 });
            return parts.size() - 1;
        }

        /** A group of new parts, each given as image, dx, dy. */
        int group(int... imageDxDy) {
            int first = parts.size();
            for (int i = 0; i < imageDxDy.length; i += 3)
                part(imageDxDy[i], imageDxDy[i + 1], imageDxDy[i + 2]);
            return groupFrom(first);
        }

        /** A group of the parts added since first; its bounds are the parts' extent. */
        int groupFrom(int first) {
            int x0 = 127, y0 = 127, x1 = -128, y1 = -128;
            for (int i = first; i < parts.size(); i++) {
                int[] p = parts.get(i), size = images.get(p[0]);
                x0 = Math.min(x0, p[1]);
                y0 = Math.min(y0, p[2]);
                x1 = Math.max(x1, p[1] + size[0]);
                y1 = Math.max(y1, p[2] + size[1]);
            }
            groups.add(new int[] { first, parts.size() - first, x0, y0, Math.min(255, x1 - x0), Math.min(255, y1 - y0) });
            return groups.size() - 1;
        }

        /** One group showing one new box at dx, dy. */
        int shape(int w, int h, int c, int dx, int dy) {
            return group(box(w, h, c), dx, dy);
        }

        int anim(int[]... frameList) {
            anims.add(new int[] { frames.size(), frameList.length });
            for (int[] f : frameList)
                frames.add(f);
            return anims.size() - 1;
        }

        /** n animations of one still frame of group g. */
        void stills(int n, int g) {
            while (anims.size() < n)
                anim(new int[] { g, 1, 0, 0, 0 });
        }

        void palette(int... argb) {
            palettes.add(argb);
        }

        byte[] bytes() {
            Out o = new Out();
            o.write(new byte[6]);
            o.u16(images.size());
            for (int[] i : images) { o.u8(i[0]); o.u8(i[1]); }
            o.u16(parts.size());
            for (int[] p : parts) { o.u8(p[0]); o.u8(p[1]); o.u8(p[2]); o.u8(p[3] | (p[0] >> 8) << 6); }
            o.u16(groups.size());
            for (int[] g : groups) { o.u8(g[1]); o.u8(0); o.u16(g[0]); }
            for (int[] g : groups) { o.u8(g[2]); o.u8(g[3]); o.u8(g[4]); o.u8(g[5]); }
            o.u16(frames.size());
            for (int[] f : frames) { o.u8(f[0]); o.u8(f[1]); o.u8(f[2]); o.u8(f[3]); o.u8(f[4] | (f[0] >> 8) << 6); }
            o.u16(anims.size());
            for (int[] a : anims) { o.u8(a[1]); o.u8(0); o.u16(a[0]); }
            if (images.isEmpty())
                return o.toByteArray();
            int colours = 0;
            for (int[] p : palettes)
                colours = Math.max(colours, p.length);
            o.u16(0x8888);
            o.u8(palettes.size());
            o.u8(colours);
            for (int[] p : palettes)
                for (int i = 0; i < colours; i++) {
                    int c = i < p.length ? p[i] : 0;
                    o.u8(c); o.u8(c >> 8); o.u8(c >> 16); o.u8(c >>> 24);
                }
            o.u16(pixelFormat);
            for (byte[] p : pixels) { o.u16(p.length); o.write(p); }
            return o.toByteArray();
        }
    }

    static final int CLEAR = 0, WHITE = 0xFFFFFFFF, GREY = 0xFF808080, DARK = 0xFF303040, RED = 0xFFC03030,
            GOLD = 0xFFE0B040, BLUE = 0xFF4070D0, GREEN = 0xFF40A040, BROWN = 0xFF806040, SKIN = 0xFFE0A080;

    /** A sprite of n animations whose groups are plain boxes: enough for every sprite the code only places. */
    static Sprite boxes(int groups, int anims, int w, int h, int colour) {
        Sprite s = new Sprite();
        s.palette(CLEAR, colour);
        for (int g = 0; g < groups; g++)
            s.shape(w, h, 1, -w / 2, -h);
        s.stills(anims, 0);
        return s;
    }

    static Sprite splash() {
        Sprite s = new Sprite();
        s.palette(CLEAR, GOLD);
        s.shape(48, 48, 1, -24, -24);
        return s;
    }

    static Sprite logo() {
        Sprite s = new Sprite();
        s.palette(CLEAR, RED);
        s.shape(64, 24, 1, -32, -12);
        return s;
    }

    // ---------------------------------------------------------------- fonts

    /** charMap: glyph i + 1 for the printable ASCII character 32 + i + 1; everything else glyph 0. */
    static byte[] charMap() {
        byte[] map = new byte[256];
        for (int c = 33; c < 127; c++)
            map[c] = (byte) (c - 32);
        return map;
    }

    /**
     * Group 0 holds one part per glyph: part 0 is a blank as wide as a space (its dx is the
     * letter spacing), parts 1..94 are '!'..'~' rendered from a plain font. Every palette is
     * {clear, one text colour}.
     */
    static Sprite font(int size, int paletteCount) {
        Font awt = new Font(Font.SANS_SERIF, Font.BOLD, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(awt);
        int h = m.getAscent() + m.getDescent();
        Sprite s = new Sprite();
        s.part(s.box(m.charWidth(' '), h, 0), 1, 0);
        for (char c = 33; c < 127; c++) {
            int w = m.charWidth(c);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            g.drawString(String.valueOf(c), 0, m.getAscent());
            byte[] p = new byte[w * h];
            for (int i = 0; i < p.length; i++)
                p[i] = (byte) ((img.getRGB(i % w, i / w) >>> 24) > 127 ? 1 : 0);
            s.part(s.image(w, h, p), 0, 0);
        }
        s.groupFrom(0);
        int[] colours = { WHITE, 0xFFFFE060, 0xFF80FF80, 0xFFE0E0E0, WHITE, 0xFF909090, GOLD, 0xFF606060,
            0xFFD0D0D0, 0xFFFFFF40, 0xFFFF9020, WHITE, 0xFF80E0FF, 0xFFFFE060 };
        for (int i = 0; i < paletteCount; i++)
            s.palette(CLEAR, i == 3 && paletteCount == 4 ? 0xFFE0E0E0 : colours[i]);
        return s;
    }

    // ---------------------------------------------------------------- strings

    /** Pack entries 0..47: table 0 (menu.txt), table 1 (text.txt), table 3 of each level. */
    static byte[][] strings() throws IOException {
        byte[][] e = new byte[48][];
        putTable(e, 0, 1, table(Files.readAllLines(src.resolve("strings/menu.txt"))));
        putTable(e, 2, 3, table(Files.readAllLines(src.resolve("strings/text.txt"))));
        for (int level = 0; level < 12; level++)
            putTable(e, 4 + level, 36 + level, table(levelLines(level, "text")));
        return e;
    }

    /** Lines "id text": each id in order, a bare id is the empty string. */
    static List<String> table(List<String> lines) {
        List<String> t = new ArrayList<>();
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            if (id != t.size())
                throw new IllegalArgumentException("string ids out of order at " + line);
            t.add(space < 0 ? "" : line.substring(space + 1));
        }
        return t;
    }

    /** StringTable's layout: u16 end offsets after a 0, and one byte per character. */
    static void putTable(byte[][] e, int indexEntry, int textEntry, List<String> strings) {
        if (strings.isEmpty())
            return;
        Out index = new Out();
        Out text = new Out();
        index.u16(0);
        for (String s : strings) {
            text.write(s.getBytes(StandardCharsets.ISO_8859_1));
            index.u16(text.size());
        }
        e[indexEntry] = index.toByteArray();
        e[textEntry] = text.toByteArray();
    }

    // ---------------------------------------------------------------- tables and music

    /** 181 signed 16-bit values, 256 * cos(i degrees): the callers' sinOf/cosOf expect cosine. */
    static byte[] trig() {
        Out o = new Out();
        for (int i = 0; i <= 180; i++)
            o.u16((int) Math.round(256 * Math.cos(Math.toRadians(i))));
        return o.toByteArray();
    }

    /** Collision type of each /s1bk cell image: image 0 is solid ground (8), image 1 a ledge (8). */
    static byte[] cellTypes() {
        return new byte[] { 8, 8 };
    }

    /** A short single-track MIDI tune, one per music index. */
    static byte[] tune(int index) {
        int[][] notes = { { 60, 64, 67, 72 }, { 57, 60, 64, 60 }, { 55, 59, 62, 59 }, { 62, 65, 69, 65 }, { 72 } };
        Out track = new Out();
        track.write(new byte[] { 0, (byte) 0xC0, 48 });
        for (int n : notes[index]) {
            track.write(new byte[] { 0, (byte) 0x90, (byte) n, 96, 48, (byte) 0x80, (byte) n, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        Out o = new Out();
        o.write("MThd".getBytes(StandardCharsets.US_ASCII));
        o.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
        o.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        byte[] t = track.toByteArray();
        o.write(new byte[] { 0, 0, (byte) (t.length >> 8), (byte) t.length });
        o.write(t);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- UI sprites (/s0)

    /** uiSprites[0]: the title banner over the menus and loading screens. */
    static Sprite header() {
        Sprite s = new Sprite();
        s.palette(CLEAR, RED, GOLD);
        s.group(s.box(112, 20, 1), -56, 0, s.box(104, 4, 2), -52, 8);
        return s;
    }

    /**
     * uiSprites[1], the HUD. Groups 0/1: top bar drawn at (64, 0); 2/3: bottom bar at (64, 204);
     * 5/7: the tips of the health and power bars; 8/9: the boost icon on and off. Image 1 is a
     * command slot, image 18 the alert marker.
     */
    static Sprite hud() {
        Sprite s = new Sprite();
        s.palette(CLEAR, DARK, GREY, WHITE, GOLD, RED, BLUE);
        for (int i = 0; i < 19; i++)
            s.box(i == 1 ? 16 : 4, i == 1 ? 14 : 4, i == 1 ? 1 : 3);
        s.box(176, 1, 2);
        s.box(176, 14, 1);
        s.box(8, 2, 5);
        s.box(8, 2, 6);
        s.box(12, 10, 4);
        s.box(12, 10, 2);
        s.group(19, -64, 13);                // 0: top line
        s.group(20, -64, 0);                 // 1: top bar
        s.group(21, -30, -10, 22, -30, -7);  // 2: bar labels
        s.group(20, -64, -14);               // 3: bottom bar
        s.shape(1, 1, 0, 0, 0);              // 4
        s.group(0, 0, -1);                   // 5: health tip
        s.shape(1, 1, 0, 0, 0);              // 6
        s.group(0, 0, -1);                   // 7: power tip
        s.group(23, -60, -12);               // 8: boost on
        s.group(24, -60, -12);               // 9: boost off
        return s;
    }

    /** uiSprites[2]: group 0 the top banner at (88, 0), 1 the bottom one at (88, 204), 3 the pause frame at (88, 102). */
    static Sprite frames() {
        Sprite s = new Sprite();
        s.palette(CLEAR, DARK, GOLD);
        s.shape(176, 3, 2, -88, 11);
        s.shape(176, 3, 2, -88, -17);
        s.shape(1, 1, 0, 0, 0);
        s.group(s.box(136, 2, 2), -68, -50, s.box(136, 2, 2), -68, 48, s.box(2, 96, 2), -68, -48, s.box(2, 96, 2), 66, -48);
        return s;
    }

    /** uiSprites[3]: the pictures of the stage intro and bonus pages, groups 0..4 at (88, 86). */
    static Sprite pictures() {
        Sprite s = new Sprite();
        s.palette(CLEAR, BLUE, GOLD, RED, GREEN, BROWN);
        for (int g = 0; g < 5; g++)
            s.shape(40, 40, 1 + g, -20, -20);
        return s;
    }

    // ---------------------------------------------------------------- map tiles

    /** /s1sk: the background tile of layer A, one dark 16x16 image. */
    static Sprite backTiles() {
        Sprite s = new Sprite();
        s.palette(0xFF101828, 0xFF182238);
        byte[] p = new byte[256];
        for (int i = 0; i < 256; i++)
            p[i] = (byte) (((i / 16) + (i % 16)) % 8 == 0 ? 1 : 0);
        s.image(16, 16, p);
        return s;
    }

    /** /s1bk: the cell images of layer B, 16x16 RLE runs of at most 127 pixels. 0: stone ground, 1: a wooden ledge. */
    static Sprite cellTiles() {
        Sprite s = new Sprite();
        s.pixelFormat = 0x27F1;
        s.palette(CLEAR, 0xFF707888, 0xFF505868, 0xFF906838, 0xFF604020);
        s.image(16, 16, new byte[] { (byte) 160, 1, (byte) 240, 2, (byte) 240, 2 });
        s.image(16, 16, new byte[] { (byte) 160, 3, (byte) 240, 4, (byte) 240, 4 });
        return s;
    }

    // ---------------------------------------------------------------- level sprites (/s2)

    /** Entries 0..25 of /s2; 1, 2, 7, 8 and 13 are never read. */
    static byte[][] levelSprites() throws IOException {
        byte[][] e = new byte[26][];
        e[0] = hero().bytes();
        e[3] = boxes(11, 8, 32, 8, BROWN).bytes();      // platforms: 4 phases a set
        e[4] = boxes(11, 8, 16, 16, RED).bytes();       // traps
        e[5] = boxes(11, 8, 32, 16, GREY).bytes();      // crushers
        e[6] = boxes(11, 8, 16, 16, GREEN).bytes();     // decoration
        e[9] = icons().bytes();
        e[10] = boxes(11, 1, 4, 8, BROWN).bytes();      // rope links
        e[11] = boxes(11, 2, 8, 12, GOLD).bytes();      // switches
        e[12] = shadow().bytes();
        e[14] = effects().bytes();
        e[15] = boxes(11, 4, 10, 10, GOLD).bytes();     // HUD pulse icon and pickup flash
        e[16] = pickups().bytes();
        e[17] = boxes(11, 3, 12, 8, GREY).bytes();      // flyer
        for (int k = 18; k < 26; k++)
            e[k] = new byte[4];                          // image remaps for palettes 1..8: none
        return e;
    }

    /**
     * The hero and the enemies: pose groups 0 standing, 1 striking, 2 crouching, 3 lying, 4 in
     * the air, 5 guarding, 6 hurt; animations from hero.txt.
     */
    static Sprite hero() throws IOException {
        Sprite s = new Sprite();
        s.palette(CLEAR, SKIN, BLUE, WHITE, RED);
        int body = s.box(12, 30, 2), head = s.box(8, 8, 1), sword = s.box(20, 2, 3);
        int low = s.box(14, 16, 2), lying = s.box(30, 8, 2), shield = s.box(3, 16, 4);
        s.group(body, -6, -38, head, -4, -46);                      // 0 standing
        s.group(body, -6, -38, head, -4, -46, sword, 6, -30);       // 1 striking
        s.group(low, -7, -24, head, -4, -32);                       // 2 crouching
        s.group(lying, -15, -16, head, 15, -18);                    // 3 lying
        s.group(low, -7, -38, head, -4, -46);                       // 4 airborne
        s.group(body, -6, -38, head, -4, -46, shield, 6, -34);      // 5 guarding
        s.group(body, -8, -36, head, -7, -44);                      // 6 hurt
        for (String line : Files.readAllLines(src.resolve("hero.txt"))) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            if (Integer.parseInt(line.substring(0, space)) != s.anims.size())
                throw new IllegalArgumentException("hero.txt out of order at " + line);
            String[] fs = line.substring(space + 1).split(";");
            int[][] frames = new int[fs.length][];
            for (int i = 0; i < fs.length; i++) {
                String[] v = fs[i].trim().split("\\s+");
                frames[i] = new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), 0 };
            }
            s.anim(frames);
        }
        return s;
    }

    /** Sprite 9: command icons (groups 0..8) and page markers; 9 groups of small arrows and marks. */
    static Sprite icons() {
        Sprite s = new Sprite();
        s.palette(CLEAR, WHITE, GOLD);
        for (int g = 0; g < 11; g++) {
            int mark = s.box(8, 8, 1 + g % 2);
            if (g < 9)
                s.group(mark, -4, -4, s.box(2 + g % 3 * 2, 2, 0), -3, -1);
            else
                s.group(mark, -4, -4);
        }
        s.stills(4, 0);
        return s;
    }

    static Sprite shadow() {
        Sprite s = new Sprite();
        s.palette(CLEAR, 0x80000000);
        s.shape(16, 4, 1, -8, -2);
        s.shape(10, 3, 1, -5, -1);
        s.stills(1, 0);
        return s;
    }

    /** Sprite 14: dust, spawn, swap, death and flyer effects, animations 0..5 of a few frames. */
    static Sprite effects() {
        Sprite s = new Sprite();
        s.palette(CLEAR, WHITE, 0xFFC0C0C0, GOLD);
        s.shape(12, 4, 2, -6, -4);
        s.shape(8, 8, 1, -4, -12);
        s.shape(16, 16, 3, -8, -24);
        for (int a = 0; a < 6; a++)
            s.anim(new int[] { a % 3, 2, 0, 0, 0 }, new int[] { (a + 1) % 3, 2, 0, 0, 0 }, new int[] { 0, 2, 0, 0, 0 });
        return s;
    }

    /** Sprite 16: pickups 0 health, 2 power, crates; animations 0..4. */
    static Sprite pickups() {
        Sprite s = new Sprite();
        s.palette(CLEAR, RED, BLUE, BROWN, GOLD);
        s.shape(10, 10, 1, -5, -10);
        s.shape(10, 10, 4, -5, -10);
        s.shape(10, 10, 2, -5, -10);
        s.shape(16, 16, 3, -8, -16);
        s.shape(16, 4, 3, -8, -4);
        for (int a = 0; a < 5; a++)
            s.anim(new int[] { a, 4, 0, 0, 0 });
        return s;
    }

    // ---------------------------------------------------------------- levels (/l0a, /l0b)

    /** Levels 0..9 share story.txt, 10 is timed.txt, 11 (menu background and help scenes) menu.txt. */
    static List<String> levelLines(int level, String section) throws IOException {
        String name = level < 10 ? "story" : level == 10 ? "timed" : "menu";
        List<String> out = new ArrayList<>();
        boolean in = false;
        for (String line : Files.readAllLines(src.resolve("levels/" + name + ".txt"))) {
            if (line.startsWith("[")) {
                in = line.equals("[" + section + "]");
                continue;
            }
            // Map rows are taken as they are: '#' is ground there, not a comment.
            if (in && !line.isEmpty() && (section.equals("map") || !line.startsWith("#")))
                out.add(line);
        }
        return out;
    }

    /**
     * [map]: rows of cells, '.' empty, '#' ground, '=' ledge. [actors]: records "type x y init...".
     * [scenes]: one segment a line of bytes, "none" for an empty one; a value ending in 'w' is
     * 16-bit.
     */
    static void writeLevels(Path out) throws IOException {
        byte[][] a = new byte[48][], b = new byte[24][];
        for (int level = 0; level < 12; level++) {
            List<String> rows = levelLines(level, "map");
            int w = rows.get(0).length(), h = rows.size();
            Out meta = new Out();
            meta.u8(w); meta.u8(h); meta.u8(1); meta.u16(0);
            a[level] = meta.toByteArray();
            Out dim = new Out();
            dim.u8(w); dim.u8(h); dim.u8(3); dim.u16(-1); dim.u16(0); dim.u16(1);
            a[24 + level] = dim.toByteArray();
            byte[] cellsA = new byte[w * h], cellsB = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    cellsB[y * w + x] = (byte) ".#=".indexOf(rows.get(y).charAt(x));
            a[12 + level] = rle(cellsA);
            a[36 + level] = rle(cellsB);
            Out actors = new Out();
            for (String line : levelLines(level, "actors")) {
                String[] v = line.trim().split("\\s+");
                actors.u8(v.length);
                for (String f : v)
                    actors.u16(Integer.parseInt(f));
            }
            b[level] = actors.toByteArray();
            Out scenes = new Out();
            scenes.u8(0);
            for (String line : levelLines(level, "scenes")) {
                Out seg = new Out();
                for (String f : line.trim().split("\\s+")) {
                    if (f.equals("none"))
                        break;
                    if (f.endsWith("w"))
                        seg.u16(Integer.parseInt(f.substring(0, f.length() - 1)));
                    else
                        seg.u8(Integer.parseInt(f));
                }
                scenes.u16(seg.size());
                scenes.write(seg.toByteArray());
            }
            b[level == 11 ? 23 : 12 + level] = scenes.toByteArray();
        }
        b[11] = null;
        write(out.resolve("l0a"), a);
        write(out.resolve("l0b"), b);
    }

    /** decodeRle's form: a control byte n < 128 repeats the next byte n times. */
    static byte[] rle(byte[] cells) {
        Out o = new Out();
        for (int i = 0; i < cells.length;) {
            int n = 1;
            while (i + n < cells.length && cells[i + n] == cells[i] && n < 127)
                n++;
            o.u8(n);
            o.u8(cells[i]);
            i += n;
        }
        return o.toByteArray();
    }
}
