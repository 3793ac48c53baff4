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

/**
 * Writes the game's data files (README, "Data files"): plain placeholder art, a font rasterised
 * from one the machine has, the math tables and the text table.
 * Run from the project root: java tools/DataGen.java
 */
public class DataGen {

    static final String ASSETS = "src/main/assets/";
    static final String FONT = "DejaVu Sans";

    // the text table; an entry's index is what the code asks for (GameEngine.TEXT_*, ACTION_*)
    static final String[] TEXT = new String[40];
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
    }

    public static void main(String[] args) throws IOException {
        writeMath();
        writeText();
        writeFont();
        writeButtons();
        writeHint();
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
        String[] words = {"GAS", "BRAKE", "LEFT", "RIGHT"};
        for (String word : words) {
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
}
