import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files (README, "Data files"): plain placeholder art, a font rasterised
 * from one the machine has, the math tables and the text table.
 * Run from the project root: java tools/DataGen.java
 */
public class DataGen {

    static final String ASSETS = "src/main/assets/";
    static final String FONT = "DejaVu Sans";

    // the text table; an entry's index is what the code asks for (GameEngine.TEXT_*, ACTION_*)
    static final String[] TEXT = new String[44];
    static {
        TEXT[0] = "NIGHT RACER";
        TEXT[1] = "LOADING";
        TEXT[2] = "LAP";
        TEXT[3] = "TIME";
        TEXT[4] = "SPEED";
        TEXT[5] = "PAUSED";
        TEXT[6] = "RACE OVER";
        TEXT[7] = "Touch a button or use the DPAD";
        TEXT[30] = "RACE";
        TEXT[31] = "RESUME";
        TEXT[32] = "QUIT";
        TEXT[33] = "HINTS";
        TEXT[34] = "TITLE";
        TEXT[35] = "AUTO GAS";
        TEXT[36] = "HOLD BRAKE";
        TEXT[40] = "GAS";
        TEXT[41] = "BRAKE";
        TEXT[42] = "LEFT";
        TEXT[43] = "RIGHT";
        TEXT[8] = " ON";
        TEXT[9] = " OFF";
    }

    public static void main(String[] args) throws IOException {
        writeMath();
        writeText();
        writeFont();
        writeButtons();
        writeHint();
        writeTrack();
        writeTextures();
        writeMeshes();
        writeBackgrounds();
        writeSounds();
    }

    // ---- little-endian byte output

    static class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v & 0xff); return this; }
        Out u16(int v) { u8(v); return u8(v >> 8); }
        Out u32(int v) { u16(v); return u16(v >> 16); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    static void save(String name, byte[] data) throws IOException {
        File file = new File(ASSETS + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** A pack: entry count, count + 1 offsets, then the entries. */
    static byte[] pack(List<byte[]> entries) {
        Out out = new Out().u16(entries.size());
        int offset = 0;
        out.u32(0);
        for (byte[] e : entries) {
            offset += e.length;
            out.u32(offset);
        }
        for (byte[] e : entries)
            out.bytes(e);
        return out.toByteArray();
    }

    // ---- math: quarter-turn cosine (4096 = 1.0) and octant arctangent (0..255 over 0..45 degrees)

    static void writeMath() throws IOException {
        Out cos = new Out();
        for (int i = 0; i <= 1024; i++)
            cos.u16((int) Math.round(Math.cos(i * Math.PI / 2048) * 4096));
        Out atan = new Out();
        for (int i = 0; i <= 512; i++)
            atan.u8(Math.min(255, (int) Math.round(Math.atan(i / 512.0) / (Math.PI / 4) * 256)));
        save("math", pack(List.of(cos.toByteArray(), atan.toByteArray())));
    }

    // ---- text table: entry 0 the cumulative ends, entry 1 the strings, each closed by a 0 byte

    static void writeText() throws IOException {
        Out ends = new Out();
        Out bytes = new Out();
        for (String s : TEXT) {
            bytes.bytes((s == null ? "" : s).getBytes("ISO-8859-1")).u8(0);
            ends.u16(bytes.size());
        }
        save("text", pack(List.of(ends.toByteArray(), bytes.toByteArray())));
    }

    // ---- sprite sheets (SpriteSheet.parseData): ARGB palettes, run-length indexed pixels

    /** One frame: palette indices, row by row. */
    static class Frame {
        int w, h;
        int[] index;
        Frame(int w, int h) { this.w = w; this.h = h; index = new int[w * h]; }
        void fill(int x, int y, int fw, int fh, int c) {
            for (int j = y; j < y + fh; j++)
                for (int i = x; i < x + fw; i++)
                    index[j * w + i] = c;
        }
        /** A plain box: border colour, fill colour inside. */
        Frame box(int border, int inside) {
            fill(0, 0, w, h, border);
            fill(2, 2, w - 4, h - 4, inside);
            return this;
        }
        /** Text rasterised without smoothing, centred, in colour c. */
        Frame word(String text, int size, int c) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(new Font(FONT, Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.WHITE);
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((img.getRGB(x, y) >>> 24) > 127)
                        index[y * w + x] = c;
            return this;
        }
    }

    /**
     * A sheet whose sequence i is frame i at 0,0, or, with oneSequence, a single sequence 0 of
     * every frame (a font: part 0's x is the space between glyphs). textures lists how many
     * frames each texture takes; frames in a texture are placed left to right in rows.
     */
    static byte[] sheet(List<Frame> frames, int[][] palettes, boolean oneSequence, int spacing, int[] textures) {
        int paletteSize = palettes[0].length;
        int shift = 0;
        while ((1 << shift) < paletteSize)
            shift++;
        Out out = new Out().u16(0).u32(0x1000000 | 0x10).u16(frames.size());
        for (Frame f : frames)
            out.u16(f.w).u16(f.h);
        out.u16(frames.size());
        for (int i = 0; i < frames.size(); i++)
            out.u8(i).u8(i == 0 ? spacing : 0).u8(0).u8(0);
        int sequences = oneSequence ? 1 : frames.size();
        out.u16(sequences);
        for (int i = 0; i < sequences; i++)
            out.u8(oneSequence ? frames.size() : 1).u8(0).u16(oneSequence ? 0 : i);
        for (int i = 0; i < sequences; i++)
            out.u32(0);
        out.u16(0).u16(0);
        out.u16(0x8888).u8(palettes.length).u8(paletteSize == 256 ? 0 : paletteSize);
        for (int[] palette : palettes)
            for (int c : palette)
                out.u32(c);
        out.u16(25840);
        int maxRun = (256 >> shift) - 1;
        for (Frame f : frames) {
            Out rle = new Out();
            for (int i = 0; i < f.index.length; ) {
                int run = 0;
                while (i + run + 1 < f.index.length && f.index[i + run + 1] == f.index[i] && run < maxRun)
                    run++;
                rle.u8(run << shift | f.index[i]);
                i += run + 1;
            }
            out.u16(rle.size()).bytes(rle.toByteArray());
        }
        out.u8(textures.length);
        List<int[]> places = new ArrayList<>();
        int first = 0;
        for (int count : textures) {
            int x = 0, y = 0, rowH = 0, width = 0;
            for (int i = first; i < first + count; i++) {
                Frame f = frames.get(i);
                if (x + f.w > 256 && x > 0) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                places.add(new int[] {x, y});
                x += f.w;
                width = Math.max(width, x);
                rowH = Math.max(rowH, f.h);
            }
            out.u16(count).u16(width).u16(y + rowH);
            first += count;
        }
        for (int[] p : places)
            out.u16(p[0]).u16(p[1]);
        return out.toByteArray();
    }

    static int[] ones(int n) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, 1);
        return a;
    }

    // ---- the font: frame 0 the space, then one frame a glyph for codes 33..126; charMap maps them

    static void writeFont() throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        Font font = new Font(FONT, Font.BOLD, 13);
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        int h = fm.getAscent() + fm.getDescent();
        List<Frame> frames = new ArrayList<>();
        frames.add(new Frame(fm.charWidth(' '), h));
        byte[] charMap = new byte[256];
        for (int c = 33; c <= 126; c++) {
            Frame f = new Frame(fm.charWidth(c), h);
            BufferedImage img = new BufferedImage(f.w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 0, fm.getAscent());
            for (int y = 0; y < h; y++)
                for (int x = 0; x < f.w; x++)
                    if ((img.getRGB(x, y) >>> 24) > 127)
                        f.index[y * f.w + x] = 1;
            charMap[c] = (byte) frames.size();
            frames.add(f);
        }
        // palette 0 white text, palette 1 yellow text (a button's state 1)
        int[][] palettes = { {0x00000000, 0xffffffff}, {0x00000000, 0xffffd040} };
        byte[] sheet = sheet(frames, palettes, true, 1, new int[] {frames.size()});
        save("font", pack(List.of(sheet, charMap)));
    }

    // ---- buttons: a menu button and its pressed frame, then the racing screen's image buttons

    static final int[] UI_PALETTE = {
        0x00000000, 0xff2040a0, 0xffa0c0ff, 0xffff8000, 0xffffe0a0, 0xffffffff, 0xff202020, 0xff40a040,
        0xffa0ffa0, 0xffa02020, 0xffffa0a0, 0xffffff00, 0xff000000, 0xff808080, 0xffc0c0c0, 0xff00ffff };

    static void writeButtons() throws IOException {
        List<Frame> frames = new ArrayList<>();
        frames.add(new Frame(140, 36).box(2, 1));
        frames.add(new Frame(140, 36).box(4, 3));
        for (int action = 40; action <= 43; action++) {
            String word = TEXT[action];
            frames.add(new Frame(64, 48).box(8, 7).word(word, 12, 5));
            frames.add(new Frame(64, 48).box(10, 9).word(word, 12, 11));
        }
        save("res/buttons.tex", sheet(frames, new int[][] {UI_PALETTE}, false, 0, ones(frames.size())));
    }

    // ---- hint sheet: four edge marks and, image 4, the bubble the hint is written in

    static void writeHint() throws IOException {
        List<Frame> frames = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            frames.add(new Frame(8, 8).box(11, 11));
        frames.add(new Frame(250, 28).box(11, 6));
        save("res/hint.tex", sheet(frames, new int[][] {UI_PALETTE}, false, 0, ones(frames.size())));
    }

    // ---- the track (TrackRenderer.loadBackground, loadTrack, loadObjects, in that order)

    static final int NODES = 160;     // distinct nodes; the file repeats node 0 at the end
    // a circle of the radius GameEngine.STEERING turns the bike on at any speed
    static final int RX = 2716, RY = 2716, HALF_WIDTH = 600;

    static int angleOf(double dx, double dy) {
        return (int) Math.round(Math.atan2(dy, dx) / (2 * Math.PI) * 4096) & 4095;
    }

    static void writeTrack() throws IOException {
        Out out = new Out();
        // header: word, half word, border width, sky colour, ground colour, tail
        out.u32(0).u16(0).u16(120).u32(0x4060c0).u32(0x306030).u32(0);
        // segments: start node, road width, extra, texture row, wall textures L R, wall heights,
        // wall offsets, attribute, variant, parameter, word, kind, ground, border colours, solid
        int[][] segments = { {0, 1, 2}, {40, 0, 0}, {80, 1, 0}, {120, 0, 0} };
        out.u16(segments.length);
        for (int[] seg : segments) {
            out.u16(seg[0]).u16(HALF_WIDTH * 2).u16(1).u16(seg[0] / 40 % 2);
            out.u16(seg[1]).u16(seg[2]).u16(150).u16(150).u16(0).u16(0);
            out.u8(0).u8(0).u16(0).u16(0).u8(0);
            out.u32(0x306030).u32(seg[0] == 0 ? 0xffffff : 0xc02020).u32(0xc02020);
            out.u8(seg[1] > 0 ? 1 : 0).u8(seg[2] > 0 ? 1 : 0);
        }
        // nodes: a loop run anticlockwise; vertex 0 on the left of the way, vertex 1 on the right
        int[][] edge = new int[(NODES + 1) * 2][];
        for (int n = 0; n <= NODES; n++) {
            double t = 2 * Math.PI * (n % NODES) / NODES;
            double cx = RX * Math.cos(t), cy = RY * Math.sin(t);
            double tx = -RX * Math.sin(t), ty = RY * Math.cos(t);
            double len = Math.hypot(tx, ty);
            double lx = -ty / len, ly = tx / len;
            edge[n * 2] = new int[] {(int) Math.round(cx + lx * HALF_WIDTH), (int) Math.round(cy + ly * HALF_WIDTH)};
            edge[n * 2 + 1] = new int[] {(int) Math.round(cx - lx * HALF_WIDTH), (int) Math.round(cy - ly * HALF_WIDTH)};
        }
        out.u16(NODES + 1);
        for (int v = 0; v < edge.length; v++) {
            int step = v < 2 ? 0 : (int) Math.round(Math.hypot(edge[v][0] - edge[v - 2][0], edge[v][1] - edge[v - 2][1]));
            out.u16(step).u16(edge[v][0]).u16(edge[v][1]).u16(0);
        }
        // objects: detail, kind, type, [frame count,] x, y, z, angle, extra, node
        List<int[]> objects = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            int node = i * NODES / 16 + 5;
            objects.add(new int[] {0, i % 2 == 0 ? 3 : 4, node, i % 2 == 0 ? 700 : -900});
        }
        for (int i = 0; i < 4; i++)
            objects.add(new int[] {1, 10, i * NODES / 4 + 12, 600});
        out.u16(objects.size());
        for (int[] o : objects) {
            int node = o[2];
            double t = 2 * Math.PI * node / NODES;
            double tx = -RX * Math.sin(t), ty = RY * Math.cos(t);
            double len = Math.hypot(tx, ty);
            int x = (int) Math.round(RX * Math.cos(t) - ty / len * o[3]);
            int y = (int) Math.round(RY * Math.sin(t) + tx / len * o[3]);
            out.u8(0).u8(o[0]).u16(o[1]);
            if (o[0] != 0)
                out.u16(3);
            out.u16(x).u16(y).u16(0).u16(1).u16(angleOf(tx, ty)).u16(node);
        }
        save("track0", out.toByteArray());
    }

    // ---- textures: TextureImage.decode records (width, height, flags, then R G B A a pixel)

    static byte[] image(int w, int h, int[] rgba) {
        Out out = new Out().u16(w).u16(h).u8(0);
        for (int c : rgba)
            out.u32(Integer.reverseBytes(c));
        return out.toByteArray();
    }

    /** A plain w x h texture of cells x cells squares, cell k in colours[k % length]. */
    static int[] cells(int w, int h, int cells, int... colours) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = colours[(y * cells / h * cells + x * cells / w) % colours.length];
        return px;
    }

    static void writeTextures() throws IOException {
        List<byte[]> track = new ArrayList<>();
        // 0: the road, grey with a white centre line
        int[] road = cells(64, 64, 1, 0x505050ff);
        for (int y = 0; y < 64; y++)
            if (y % 16 < 8)
                road[y * 64 + 31] = road[y * 64 + 32] = 0xffffffff;
        track.add(image(64, 64, road));
        for (int i = 1; i < 7; i++)
            track.add(image(16, 16, cells(16, 16, 1, 0x606060ff)));
        save("tracktex", pack(track));
        List<byte[]> common = new ArrayList<>();
        for (int i = 0; i < 27; i++) {
            if (i == 1 || i == 2)      // walls
                common.add(image(32, 32, cells(32, 32, 2, i == 1 ? 0xc0c0c0ff : 0xa06040ff, 0x404040ff)));
            else if (i == 6 || i == 8 || i == 10 || i == 11)   // sprites: four cells that tell frames apart
                common.add(image(64, 64, cells(64, 64, 2, 0xffff00c0, 0xff8000c0, 0x00ff00c0, 0x00ffffc0)));
            else
                common.add(image(4, 4, cells(4, 4, 1, 0x808080ff)));
        }
        save("commontex", pack(common));
        // world-object materials and the ROCKET particle's four 32x32 cells
        png("vegas_trafficlight", 32, 32, cells(32, 32, 2, 0xff202020, 0xffff0000));
        png("vegas_building0", 64, 64, cells(64, 64, 4, 0xff8080a0, 0xffffff80));
        png("flare", 64, 64, cells(64, 64, 2, 0xffffffff, 0xffffc000, 0xffff6000, 0xffff0000));
        // the bike's paint, a sprite sheet that AssetCache.composeImage paints (single LOD)
        List<Frame> paint = new ArrayList<>();
        paint.add(new Frame(64, 64).box(3, 9));
        save("res/biker.tex", sheet(paint, new int[][] {UI_PALETTE}, false, 0, new int[] {1}));
    }

    static void png(String name, int w, int h, int[] argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        File file = new File(ASSETS + "res/" + name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(img, "png", file);
    }

    // ---- meshes (WorldObject.decodeMesh) and their attachment points (decodeAnimation)

    /** A box dx x dy x dz standing on z = 0, wide coordinates, 6 faces of 4-vertex strips. */
    static byte[] box(int dx, int dy, int dz) {
        int[][] corners = new int[8][];
        for (int i = 0; i < 8; i++)
            corners[i] = new int[] {(i & 1) == 0 ? -dx / 2 : dx / 2, (i & 2) == 0 ? -dy / 2 : dy / 2, (i & 4) == 0 ? 0 : dz};
        int[][] faces = { {0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 4, 5}, {2, 3, 6, 7}, {0, 2, 4, 6}, {1, 3, 5, 7} };
        Out out = new Out().u16(24).u8(1 | 2 | 4 | 8 | 16);
        for (int[] face : faces)
            for (int k = 0; k < 4; k++) {
                int[] c = corners[face[k]];
                // decodeMesh negates x and z
                out.u16(-c[0]).u16(c[1]).u16(-c[2]).u16((k & 1) * 255).u16((k >> 1) * 255);
            }
        out.u16(6);
        for (int i = 0; i < 6; i++)
            out.u8(4);
        out.u16(24);
        for (int i = 0; i < 24; i++)
            out.u8(i);
        return out.toByteArray();
    }

    /** Six frames of attachment entries: x, y, z, u, v and two bone indices each. */
    static byte[] points(int[][]... frames) {
        Out out = new Out();
        for (int f = 0; f < 6; f++) {
            int[][] entries = f < frames.length ? frames[f] : new int[0][];
            out.u16(entries.length);
            for (int[] e : entries)
                for (int k = 0; k < 7; k++)
                    out.u16(k < e.length ? e[k] : 0);
        }
        return out.toByteArray();
    }

    static void writeMeshes() throws IOException {
        // types 2 and 3 in /mesh1, the bike (type 182) in /mesh5; packs are indexed by type
        List<byte[]> mesh1 = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            mesh1.add(i == 2 ? box(80, 80, 500) : i == 3 ? box(600, 600, 1400) : new byte[0]);
        save("mesh1", pack(mesh1));
        List<byte[]> mesh5 = new ArrayList<>();
        for (int i = 0; i <= 182; i++)
            mesh5.add(i == 182 ? box(80, 200, 120) : new byte[0]);
        save("mesh5", pack(mesh5));
        List<byte[]> props = new ArrayList<>();
        for (int i = 0; i <= 182; i++)
            props.add(i == 2 ? points(new int[][] { {0, 0, 450}, {0, 0, 350} }, new int[][] { {0, 0, 250} }) : points());
        save("meshprop", pack(props));
    }

    // ---- backgrounds (TrackRenderer.BACKGROUND_NAMES): near hills, far sky

    static void writeBackgrounds() throws IOException {
        Frame hills = new Frame(240, 48);
        for (int x = 0; x < 240; x++) {
            int top = 24 + (int) (16 * Math.sin(x * Math.PI / 60));
            hills.fill(x, top, 1, 48 - top, 7);
        }
        save("res/bg_hawaii.tex", sheet(List.of(hills), new int[][] {UI_PALETTE}, false, 0, new int[] {1}));
        Frame sky = new Frame(240, 64).box(15, 2);
        save("res/bg_hawaii_sky.tex", sheet(List.of(sky), new int[][] {UI_PALETTE}, false, 0, new int[] {1}));
    }

    // ---- sounds: plain tones as 8-bit mono WAV (res/raw music for MusicPlayer, an asset for Player)

    static byte[] tone(double hz, double seconds) {
        int rate = 8000, n = (int) (rate * seconds);
        Out out = new Out();
        out.bytes("RIFF".getBytes()).u32(36 + n).bytes("WAVEfmt ".getBytes()).u32(16).u16(1).u16(1)
                .u32(rate).u32(rate).u16(1).u16(8).bytes("data".getBytes()).u32(n);
        for (int i = 0; i < n; i++)
            out.u8(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / rate)));
        return out.toByteArray();
    }

    static void writeSounds() throws IOException {
        File raw = new File("src/main/res/raw");
        raw.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(raw, "title.wav"))) {
            out.write(tone(440, 1));
        }
        try (FileOutputStream out = new FileOutputStream(new File(raw, "race.wav"))) {
            out.write(tone(330, 1));
        }
        save("sfx.wav", tone(880, 0.2));
    }
}
