import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's data pack from the readable sources in src/main/data:
 *
 *   java src/build/PackWriter.java <dataDir> <outputDir>
 *
 * writes <outputDir>/index, <outputDir>/df0_0 and <outputDir>/hdr, the files ResourceStream
 * and Display2.loadHeader read. Pack ids:
 *   0-6      fonts (0 glyph PNG, 1-3 palettes, 4 metrics, 5 and 6 copies of 0 and 4)  font.txt
 *   7-22     sounds, small MIDI files                                                  sounds.txt
 *   23-127   sprite sets of SpriteBank slots 0-104 (drawn here, see Art)                levels.txt (board frames)
 *   233      text table of language 0                                                  texts.txt
 *   235-466  level records                                                             levels.txt
 * The output depends only on the sources, so the same sources give the same files.
 */
public final class PackWriter {

    static final int TEXT_TABLE = 233;
    static final int FIRST_SPRITE = 23;
    static final int SLOTS = 105;

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Pack pack = new Pack();

        Glyphs glyphs = Glyphs.read(data.resolve("font.txt"));
        Fonts.write(pack, glyphs);
        Sounds.write(pack, data.resolve("sounds.txt"));
        Levels levels = Levels.read(data.resolve("levels.txt"));
        levels.write(pack);
        Art.write(pack, glyphs, levels);
        Texts.write(pack, data.resolve("texts.txt"));

        Files.createDirectories(out);
        pack.save(out);
        // One language; its text table is pack id 233.
        Files.write(out.resolve("hdr"), new byte[] {1, (byte) TEXT_TABLE, (byte) (TEXT_TABLE >> 8)});
    }

    // ------------------------------------------------------------------------------------
    // Pack: the index and one pack file, as ResourceStream.loadIndex / locateEntry read them.

    static final class Pack {
        private final TreeMap<Integer, byte[]> entries = new TreeMap<>();

        void put(int id, byte[] bytes) {
            entries.put(id, bytes);
        }

        int size() {
            return entries.lastKey() + 1;
        }

        /**
         * Single pack file df0_0 holding ids 0..N-1 in order; absent ids are empty. The index
         * has one entry whose id is the last id (locateEntry runs that id to the end of the
         * file) and one 4-byte start offset per id.
         */
        void save(Path dir) throws IOException {
            int n = size();
            Bytes pack = new Bytes();
            int[] offsets = new int[n];
            for (int id = 0; id < n; id++) {
                offsets[id] = pack.size();
                byte[] b = entries.get(id);
                if (b != null) {
                    pack.raw(b);
                }
            }
            Bytes index = new Bytes();
            index.u8(0);
            index.u16(1);            // pack files
            index.u8(4);             // offset size
            index.u8(0);             // levels beyond 0
            index.u16(n - 1);        // last id in file 0
            index.u32(pack.size());  // end of file 0
            index.u32(0);            // dropped offset
            index.u16(n);            // ids
            for (int id = 0; id < n; id++) {
                index.u32(offsets[id]);
            }
            Files.write(dir.resolve("index"), index.toArray());
            Files.write(dir.resolve("df0_0"), pack.toArray());
        }
    }

    /** Little-endian byte builder. */
    static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v & 0xFF);
            return this;
        }

        Bytes u16(int v) {
            u8(v);
            return u8(v >> 8);
        }

        Bytes u32(int v) {
            u16(v);
            return u16(v >> 16);
        }

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] toArray() {
            return out.toByteArray();
        }
    }

    // ------------------------------------------------------------------------------------
    // Glyphs: the pixel font of font.txt.

    static final class Glyphs {
        static final int ROWS = 9;
        final Map<Character, boolean[][]> map = new TreeMap<>();

        static Glyphs read(Path p) throws IOException {
            Glyphs g = new Glyphs();
            List<String> all = Files.readAllLines(p);
            for (int i = 0; i < all.size(); i++) {
                String line = all.get(i);
                if (!line.startsWith("char ")) {
                    continue;
                }
                String name = line.substring(5);
                char c = name.equals("space") ? ' ' : name.charAt(0);
                int w = all.get(i + 1).length();
                boolean[][] ink = new boolean[ROWS][w];
                for (int r = 0; r < ROWS; r++) {
                    String row = all.get(i + 1 + r);
                    for (int x = 0; x < w; x++) {
                        ink[r][x] = row.charAt(x) == '#';
                    }
                }
                g.map.put(c, ink);
                i += ROWS;
            }
            return g;
        }

        boolean[][] get(char c) {
            boolean[][] ink = map.get(c);
            return ink != null ? ink : map.get('?');
        }

        /** Width in pixels of s drawn with draw (1 pixel between glyphs). */
        int width(String s) {
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                w += get(s.charAt(i))[0].length + (i > 0 ? 1 : 0);
            }
            return w;
        }

        /** Draws s with its top left at x, y. */
        void draw(Img img, String s, int x, int y, int argb) {
            for (int i = 0; i < s.length(); i++) {
                boolean[][] ink = get(s.charAt(i));
                for (int r = 0; r < ROWS; r++) {
                    for (int c = 0; c < ink[r].length; c++) {
                        if (ink[r][c]) {
                            img.set(x + c, y + r, argb);
                        }
                    }
                }
                x += ink[0].length + 1;
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Fonts: ids 0-6, the metrics format of BitmapFactory.loadFont.

    static final class Fonts {
        static final int FIRST = 32, COUNT = 95;
        // Palettes of fonts 0-2 (index 0 is transparent through tRNS, index 1 the ink).
        static final int[] INK = {0xF4F0E0, 0x8A8A8A, 0xFFD24A};

        static void write(Pack pack, Glyphs glyphs) {
            // Fonts 0-2: plain glyphs in a 10 pixel line (9 rows + 1 blank); font 3 (ids 5 and
            // 6) is font 0 again.
            Sheet plain = layout(glyphs);
            byte[][] cells = new byte[plain.h][plain.w];
            for (char c = FIRST; c < FIRST + COUNT; c++) {
                boolean[][] ink = glyphs.get(c);
                int[] at = plain.at[c - FIRST];
                for (int r = 0; r < Glyphs.ROWS; r++) {
                    for (int x = 0; x < ink[r].length; x++) {
                        if (ink[r][x]) {
                            cells[at[1] + r][at[0] + x] = 1;
                        }
                    }
                }
            }
            int[][] palettes = new int[3][];
            for (int i = 0; i < 3; i++) {
                palettes[i] = new int[] {0x000000, INK[i]};
            }
            byte[] png = Png.indexed(plain.w, plain.h, cells, palettes[0]);
            pack.put(0, png);
            for (int i = 0; i < 3; i++) {
                pack.put(1 + i, Png.chunk("PLTE", Png.rgb(palettes[i])));
            }
            pack.put(4, plain.metrics);
            pack.put(5, png);
            pack.put(6, plain.metrics);
        }

        static final class Sheet {
            int w, h;
            int[][] at = new int[COUNT][];
            byte[] metrics;
        }

        /** Places the glyphs in rows of a 128 pixel wide sheet, 10 pixels apart. */
        static Sheet layout(Glyphs glyphs) {
            Sheet s = new Sheet();
            s.w = 128;
            Bytes m = new Bytes();
            m.u8(10).u8(FIRST).u8(COUNT);
            int x = 0, y = 0;
            for (int i = 0; i < COUNT; i++) {
                int w = glyphs.get((char) (FIRST + i))[0].length;
                if (x + w > s.w) {
                    x = 0;
                    y += 10;
                }
                s.at[i] = new int[] {x, y};
                m.u16(x).u16(y).u8(w);
                x += w;
            }
            s.h = y + 10;
            s.metrics = m.toArray();
            return s;
        }
    }

    /** Palette PNG writer (colour type 3, 8 bits, index 0 transparent). */
    static final class Png {
        static byte[] indexed(int w, int h, byte[][] cells, int[] palette) {
            Bytes png = new Bytes();
            png.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            be32(ihdr, w);
            be32(ihdr, h);
            ihdr.write(8);
            ihdr.write(3);
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            png.raw(chunk("IHDR", ihdr.toByteArray()));
            png.raw(chunk("PLTE", rgb(palette)));
            png.raw(chunk("tRNS", new byte[1]));
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                raw.write(cells[y], 0, w);
            }
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) {
                int n = d.deflate(buf);
                z.write(buf, 0, n);
            }
            d.end();
            png.raw(chunk("IDAT", z.toByteArray()));
            png.raw(chunk("IEND", new byte[0]));
            return png.toArray();
        }

        static byte[] rgb(int[] palette) {
            byte[] b = new byte[palette.length * 3];
            for (int i = 0; i < palette.length; i++) {
                b[3 * i] = (byte) (palette[i] >> 16);
                b[3 * i + 1] = (byte) (palette[i] >> 8);
                b[3 * i + 2] = (byte) palette[i];
            }
            return b;
        }

        /** A whole chunk: length, type, data, CRC (big-endian). */
        static byte[] chunk(String type, byte[] data) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            be32(c, data.length);
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            c.write(t, 0, 4);
            c.write(data, 0, data.length);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            be32(c, (int) crc.getValue());
            return c.toByteArray();
        }

        static void be32(ByteArrayOutputStream o, int v) {
            o.write(v >>> 24);
            o.write(v >>> 16);
            o.write(v >>> 8);
            o.write(v);
        }
    }

    // ------------------------------------------------------------------------------------
    // Texts: texts.txt -> the table of BitmapFactory.applyDirection.

    static final class Texts {
        static void write(Pack pack, Path p) throws IOException {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(p)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int tab = line.indexOf('\t');
                texts.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1));
            }
            int count = texts.lastKey() + 1;
            Bytes b = new Bytes();
            b.u16(count);
            for (int id = 0; id < count; id++) {
                String s = texts.get(id);
                byte[] raw = s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
                b.u16(raw.length).raw(raw);
            }
            pack.put(TEXT_TABLE, b.toArray());
        }
    }

    // ------------------------------------------------------------------------------------
    // Sounds: sounds.txt -> ids 7-22, format 0 MIDI files.

    static final class Sounds {
        static final String NAMES = "C C#D D#E F F#G G#A A#B ";

        static void write(Pack pack, Path p) throws IOException {
            for (String line : Files.readAllLines(p)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                int id = Integer.parseInt(t[0]);
                int program = Integer.parseInt(t[1]);
                int tempo = Integer.parseInt(t[2]);
                Bytes track = new Bytes();
                delta(track, 0);
                track.u8(0xFF).u8(0x51).u8(3);
                int micros = 60000000 / tempo;
                track.u8(micros >> 16).u8(micros >> 8).u8(micros);
                delta(track, 0);
                track.u8(0xC0).u8(program);
                int rest = 0;
                for (int i = 3; i < t.length; i++) {
                    // note: name octave ':' sixteenths, e.g. C5:4 or G#4:2 or R:2 (rest);
                    // a '+' joins notes that sound together, e.g. C4+E4+G4:8
                    String[] nl = t[i].split(":");
                    int ticks = Integer.parseInt(nl[1]) * 24;
                    if (nl[0].equals("R")) {
                        rest += ticks;
                        continue;
                    }
                    String[] chord = nl[0].split("\\+");
                    for (int k = 0; k < chord.length; k++) {
                        delta(track, k == 0 ? rest : 0);
                        track.u8(0x90).u8(note(chord[k])).u8(100);
                    }
                    for (int k = 0; k < chord.length; k++) {
                        delta(track, k == 0 ? ticks : 0);
                        track.u8(0x80).u8(note(chord[k])).u8(64);
                    }
                    rest = 0;
                }
                delta(track, rest);
                track.u8(0xFF).u8(0x2F).u8(0);
                byte[] body = track.toArray();
                ByteArrayOutputStream midi = new ByteArrayOutputStream();
                midi.write('M');
                midi.write('T');
                midi.write('h');
                midi.write('d');
                Png.be32(midi, 6);
                midi.write(0);
                midi.write(0);   // format 0
                midi.write(0);
                midi.write(1);   // one track
                midi.write(0);
                midi.write(96);  // ticks per quarter note
                midi.write('M');
                midi.write('T');
                midi.write('r');
                midi.write('k');
                Png.be32(midi, body.length);
                midi.write(body, 0, body.length);
                pack.put(id, midi.toByteArray());
            }
        }

        static int note(String s) {
            String name = s.substring(0, s.length() - 1);
            int octave = s.charAt(s.length() - 1) - '0';
            int k = NAMES.indexOf(name.length() == 1 ? name + " " : name);
            return 12 * (octave + 1) + k / 2;
        }

        static void delta(Bytes b, int v) {
            int buffer = v & 0x7F;
            while ((v >>= 7) > 0) {
                buffer <<= 8;
                buffer |= 0x80 | (v & 0x7F);
            }
            while (true) {
                b.u8(buffer);
                if ((buffer & 0x80) != 0) {
                    buffer >>= 8;
                } else {
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Levels: levels.txt -> records 235-466 (tag streams and grids, see the comments there).

    static final class Board {
        int w, h;
        byte[][] cell;   // -1 none, else cell type
        byte[][] item;   // puzzles: -1 none, else item kind
    }

    static final class Level {
        String kind;            // classic, puzzle, bonus, tutorial
        int world, level;
        int goal = -1, count, moves;
        int time = 0, hardTime = 0;
        List<int[]> items = new ArrayList<>(), hardItems;
        int[] texts, hardTexts;
        int[] cursor;
        List<int[]> steps = new ArrayList<>();
        Board board;
    }

    static final class World {
        int[] awards = {-1, -1, -1};
        int challengeKind, challengeValue, challengeText;
    }

    static final class Levels {
        static final int[] CLASSIC_META = {235, 254, 276, 298, 320};
        static final int[] CLASSIC_LEVELS = {6, 7, 7, 7, 8};
        final World[] worlds = new World[5];
        final Map<String, Level> levels = new LinkedHashMap<>();

        Level classic(int w, int l) {
            return levels.get("classic " + w + " " + l);
        }

        Level puzzle(int w, int l) {
            return levels.get("puzzle " + w + " " + l);
        }

        Level bonus(int l) {
            return levels.get("bonus 0 " + l);
        }

        Level tutorial(int t) {
            return levels.get("tutorial 0 " + t);
        }

        static Levels read(Path p) throws IOException {
            Levels all = new Levels();
            List<String> src = Files.readAllLines(p);
            Level cur = null;
            for (int i = 0; i < src.size(); i++) {
                String line = src.get(i).trim();
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash).trim();
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] t = line.split("\\s+");
                switch (t[0]) {
                    case "world": {
                        World w = new World();
                        int n = Integer.parseInt(t[1]);
                        for (int k = 2; k < t.length; k++) {
                            if (t[k].equals("awards")) {
                                for (int j = 0; j < 3; j++) {
                                    w.awards[j] = Integer.parseInt(t[k + 1 + j]);
                                }
                                k += 3;
                            } else if (t[k].equals("challenge")) {
                                w.challengeKind = Integer.parseInt(t[k + 1]);
                                w.challengeValue = Integer.parseInt(t[k + 2]);
                                w.challengeText = Integer.parseInt(t[k + 3]);
                                k += 3;
                            }
                        }
                        all.worlds[n] = w;
                        cur = null;
                        break;
                    }
                    case "classic":
                    case "puzzle":
                    case "bonus":
                    case "tutorial": {
                        cur = new Level();
                        cur.kind = t[0];
                        if (t.length == 3) {
                            cur.world = Integer.parseInt(t[1]);
                            cur.level = Integer.parseInt(t[2]);
                        } else {
                            cur.level = Integer.parseInt(t[1]);
                        }
                        all.levels.put(cur.kind + " " + cur.world + " " + cur.level, cur);
                        break;
                    }
                    case "goal":
                        cur.goal = Integer.parseInt(t[1]);
                        cur.count = Integer.parseInt(t[2]);
                        break;
                    case "moves":
                        cur.moves = Integer.parseInt(t[1]);
                        break;
                    case "time":
                        cur.time = Integer.parseInt(t[1]);
                        cur.hardTime = t.length > 2 ? Integer.parseInt(t[2]) : cur.time;
                        break;
                    case "items":
                    case "hard-items": {
                        List<int[]> list = new ArrayList<>();
                        for (int k = 1; k < t.length; k++) {
                            String[] kw = t[k].split("\\*");
                            list.add(new int[] {Integer.parseInt(kw[0]), Integer.parseInt(kw[1])});
                        }
                        if (t[0].equals("items")) {
                            cur.items = list;
                        } else {
                            cur.hardItems = list;
                        }
                        break;
                    }
                    case "texts":
                    case "hard-texts": {
                        int[] v = new int[4];
                        for (int k = 0; k < 4; k++) {
                            v[k] = Integer.parseInt(t[k + 1]);
                        }
                        if (t[0].equals("texts")) {
                            cur.texts = v;
                        } else {
                            cur.hardTexts = v;
                        }
                        break;
                    }
                    case "cursor":
                        cur.cursor = new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2])};
                        break;
                    case "step":
                        cur.steps.add(new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
                        break;
                    case "board": {
                        List<String> rows = new ArrayList<>();
                        while (!src.get(++i).trim().equals("end")) {
                            rows.add(src.get(i).trim());
                        }
                        cur.board = board(rows, cur.kind.equals("puzzle"));
                        break;
                    }
                }
            }
            return all;
        }

        /**
         * Board rows: '.' no cell, '0'-'8' a cell of that type; in puzzles '_' an empty cell
         * and 'a'-'o' a cell holding item kind 0-14.
         */
        static Board board(List<String> rows, boolean puzzle) {
            Board b = new Board();
            b.h = rows.size();
            b.w = rows.get(0).length();
            b.cell = new byte[b.h][b.w];
            b.item = new byte[b.h][b.w];
            for (int r = 0; r < b.h; r++) {
                String row = rows.get(r);
                for (int c = 0; c < b.w; c++) {
                    char ch = row.charAt(c);
                    b.cell[r][c] = -1;
                    b.item[r][c] = -1;
                    if (ch >= '0' && ch <= '8' && !puzzle) {
                        b.cell[r][c] = (byte) (ch - '0');
                    } else if (ch == '_' && puzzle) {
                        b.cell[r][c] = 0;
                    } else if (ch >= 'a' && ch <= 'o' && puzzle) {
                        b.cell[r][c] = 0;
                        b.item[r][c] = (byte) (ch - 'a');
                    }
                }
            }
            return b;
        }

        /**
         * Per level its data record (classic: one for difficulty 0/1, one for difficulty 2), its
         * grid and, in puzzles, its item grid, at the ids the code's tables give the level.
         */
        void write(Pack pack) {
            for (int w = 0; w < 5; w++) {
                pack.put(CLASSIC_META[w], meta(worlds[w]));
            }
            for (Level lv : levels.values()) {
                boolean classic = lv.kind.equals("classic"), puzzle = lv.kind.equals("puzzle");
                int id = classic ? CLASSIC_META[lv.world] + 1 + 3 * lv.level
                        : puzzle ? 369 + 18 * lv.world + 3 * lv.level
                        : lv.kind.equals("bonus") ? 345 + 2 * lv.level : 459 + 2 * lv.level;
                pack.put(id, data(lv, false));
                if (classic) {
                    pack.put(++id, data(lv, true));
                }
                pack.put(id + 1, grid(lv.board.cell));
                if (puzzle) {
                    pack.put(id + 2, grid(lv.board.item));
                }
            }
        }

        /** 4 bytes ignored, s8 width, s8 height, rows of s8 (Game readByteMatrix). */
        static byte[] grid(byte[][] cells) {
            Bytes b = new Bytes();
            b.raw(new byte[] {'G', 'R', 'I', 'D'});
            b.u8(cells[0].length).u8(cells.length);
            for (byte[] row : cells) {
                b.raw(row);
            }
            return b.toArray();
        }

        /**
         * Classic meta record, shared by a world's levels: 5/6/7 the unlock bit won on
         * difficulty 0/1/2, 9 the challenge (kind, threshold, text).
         */
        static byte[] meta(World w) {
            Bytes b = new Bytes();
            b.u8(5).u8(w.awards[0]);
            b.u8(6).u8(w.awards[1]);
            b.u8(7).u8(w.awards[2]);
            b.u8(9).u8(w.challengeKind).u32(w.challengeValue).u16(w.challengeText);
            return b.toArray();
        }

        /**
         * A level's data record, its tags in the order every reader of its kind stays in step
         * with: classic [0][0][1..][2][4][3], puzzle [0][0][10][3][13] (goal 9 (+0) = clear the
         * board in n moves; Game counts the board's items), bonus [0][0][1..][4][3] (tag 4 is
         * the energy to reach, in seconds), tutorial [0][0][1..][4][11..] (the n-th tag 11
         * holds step n's three values). The two tag 0 entries are zeros: level load step 3 sets
         * the images by mode. hard: classic difficulty 2.
         */
        static byte[] data(Level lv, boolean hard) {
            Bytes b = new Bytes();
            b.u8(0).u32(0).u16(0);
            b.u8(0).u32(0).u16(0);
            if (!lv.kind.equals("puzzle")) {
                for (int[] kw : hard && lv.hardItems != null ? lv.hardItems : lv.items) {
                    b.u8(1).u8(kw[0]).u8(kw[1]);
                }
            }
            if (lv.kind.equals("classic")) {
                b.u8(2).u8(lv.goal).u32(lv.count);
            }
            if (lv.kind.equals("puzzle")) {
                b.u8(10).u8(0).u8(0).u32(lv.moves);
            } else {
                b.u8(4).u16(hard ? lv.hardTime : lv.time);
            }
            if (!lv.kind.equals("tutorial")) {
                int[] t = hard && lv.hardTexts != null ? lv.hardTexts : lv.texts;
                b.u8(3).u16(t[0]).u16(t[1]).u16(t[2]).u16(t[3]);
            }
            if (lv.kind.equals("puzzle")) {
                b.u8(13).u8(lv.cursor[0]).u8(lv.cursor[1]);
            }
            for (int[] s : lv.steps) {
                b.u8(11).u32(s[0]).u32(s[1]).u32(s[2]);
            }
            return b.toArray();
        }
    }

    // ------------------------------------------------------------------------------------
    // Images and sprite sets.

    /** An ARGB image; 0 is transparent. */
    static final class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        void set(int x, int y, int argb) {
            if (x >= 0 && y >= 0 && x < w && y < h) {
                px[y * w + x] = argb;
            }
        }

        int get(int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h ? px[y * w + x] : 0;
        }

        Img fill(int x, int y, int fw, int fh, int argb) {
            for (int j = y; j < y + fh; j++) {
                for (int i = x; i < x + fw; i++) {
                    set(i, j, argb);
                }
            }
            return this;
        }

        Img rect(int x, int y, int rw, int rh, int argb) {
            for (int i = x; i < x + rw; i++) {
                set(i, y, argb);
                set(i, y + rh - 1, argb);
            }
            for (int j = y; j < y + rh; j++) {
                set(x, j, argb);
                set(x + rw - 1, j, argb);
            }
            return this;
        }

        Img line(int x0, int y0, int x1, int y1, int argb) {
            int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
            int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
            while (true) {
                set(x0, y0, argb);
                if (x0 == x1 && y0 == y1) {
                    break;
                }
                int e2 = 2 * err;
                if (e2 >= dy) {
                    err += dy;
                    x0 += sx;
                }
                if (e2 <= dx) {
                    err += dx;
                    y0 += sy;
                }
            }
            return this;
        }

        /** Fills the pixels whose centres the shape contains (coordinates 0..1 over the image). */
        Img shape(Shape s, int argb) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (s.in((x + 0.5) / w, (y + 0.5) / h)) {
                        set(x, y, argb);
                    }
                }
            }
            return this;
        }

        /** Sets every transparent pixel next to a filled one. */
        Img outline(int argb) {
            int[] copy = px.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (copy[y * w + x] != 0) {
                        continue;
                    }
                    boolean edge = false;
                    for (int d = 0; d < 4; d++) {
                        int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && copy[ny * w + nx] != 0) {
                            edge = true;
                        }
                    }
                    if (edge) {
                        px[y * w + x] = argb;
                    }
                }
            }
            return this;
        }

        /** Replaces every opaque pixel's colour by f(colour). */
        Img map(java.util.function.IntUnaryOperator f) {
            Img o = new Img(w, h);
            for (int i = 0; i < px.length; i++) {
                o.px[i] = px[i] == 0 ? 0 : f.applyAsInt(px[i]);
            }
            return o;
        }

        /** Nearest-neighbour scaled copy. */
        Img scaled(int nw, int nh) {
            Img o = new Img(nw, nh);
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    o.px[y * nw + x] = px[(y * h / nh) * w + x * w / nw];
                }
            }
            return o;
        }

        Img paste(Img src, int x, int y) {
            for (int j = 0; j < src.h; j++) {
                for (int i = 0; i < src.w; i++) {
                    int c = src.px[j * src.w + i];
                    if (c != 0) {
                        set(x + i, y + j, c);
                    }
                }
            }
            return this;
        }
    }

    interface Shape {
        boolean in(double x, double y);
    }

    static int rgb(int c) {
        return 0xFF000000 | c;
    }

    static int argb(int a, int c) {
        return (a << 24) | (c & 0xFFFFFF);
    }

    /** Scales a colour's channels by f (over 1 brightens towards white). */
    static int shade(int c, double f) {
        int a = c >>> 24;
        int[] ch = {(c >> 16) & 255, (c >> 8) & 255, c & 255};
        for (int i = 0; i < 3; i++) {
            ch[i] = f <= 1 ? (int) (ch[i] * f) : (int) (ch[i] + (255 - ch[i]) * (f - 1));
            ch[i] = Math.max(0, Math.min(255, ch[i]));
        }
        return (a << 24) | (ch[0] << 16) | (ch[1] << 8) | ch[2];
    }

    static int grey(int c) {
        int v = (((c >> 16) & 255) * 3 + ((c >> 8) & 255) * 5 + (c & 255) * 2) / 10;
        v = 40 + v / 2;
        return (c & 0xFF000000) | (v << 16) | (v << 8) | v;
    }

    /**
     * One TileSet as TileSet.readPieces / readPixels / readAlpha read it, with the constructor
     * flags in the layout's first byte (SpriteBank.load reads it). Modules are pixel images,
     * tiles are groups of placed modules, sequences are lists of timed tiles.
     */
    static final class SetBuilder {
        static final int PIXELS = 0x02, CACHE = 0x08, ALPHA = 0x10;
        final int flags;
        final List<Img> modules = new ArrayList<>();
        final List<int[][]> tiles = new ArrayList<>();
        final List<int[][]> seqs = new ArrayList<>();
        private final Map<String, Integer> known = new HashMap<>();

        SetBuilder(boolean alpha) {
            flags = PIXELS | CACHE | (alpha ? ALPHA : 0);
        }

        int module(Img img) {
            String key = img.w + "x" + img.h + Arrays.hashCode(img.px);
            Integer k = known.get(key);
            if (k != null && Arrays.equals(modules.get(k).px, img.px)) {
                return k;
            }
            modules.add(img);
            known.put(key, modules.size() - 1);
            return modules.size() - 1;
        }

        /** A tile of pieces {x, y, module[, flags]}. */
        int tile(int[]... pieces) {
            tiles.add(pieces);
            return tiles.size() - 1;
        }

        /** A tile of one module at x, y. */
        int tile(Img img, int x, int y) {
            return tile(new int[] {x, y, module(img)});
        }

        /** A sequence of frames {tile[, dx, dy[, time[, flags]]]}. */
        int seq(int[]... frames) {
            seqs.add(frames);
            return seqs.size() - 1;
        }

        /** A sequence showing the tiles in order, one tick each. */
        int seqOf(int... tiles) {
            int[][] f = new int[tiles.length][];
            for (int i = 0; i < tiles.length; i++) {
                f[i] = new int[] {tiles[i]};
            }
            return seq(f);
        }

        byte[] encode() {
            Bytes b = new Bytes();
            b.u8(flags);
            b.u16(modules.size());
            for (Img m : modules) {
                b.u8(m.w);
            }
            for (Img m : modules) {
                b.u8(m.h);
            }
            b.u16(tiles.size());
            int pieces = 0;
            for (int[][] t : tiles) {
                b.u8(t.length);
                pieces += t.length;
            }
            b.u16(pieces);
            for (int[][] t : tiles) {
                for (int[] p : t) {
                    b.u16(p[0]);
                }
            }
            for (int[][] t : tiles) {
                for (int[] p : t) {
                    b.u16(p[1]);
                }
            }
            for (int[][] t : tiles) {
                for (int[] p : t) {
                    b.u8(p[2]);
                }
            }
            for (int[][] t : tiles) {
                for (int[] p : t) {
                    b.u8(p.length > 3 ? p[3] : 0);
                }
            }
            b.u16(seqs.size());
            int frames = 0;
            for (int[][] s : seqs) {
                b.u8(s.length);
                frames += s.length;
            }
            b.u16(frames);
            for (int field = 1; field <= 2; field++) {
                for (int[][] s : seqs) {
                    for (int[] f : s) {
                        b.u8(f.length > field ? f[field] : 0);
                    }
                }
            }
            for (int[][] s : seqs) {
                for (int[] f : s) {
                    b.u8(f[0]);
                }
            }
            for (int[][] s : seqs) {
                for (int[] f : s) {
                    b.u8(f.length > 3 ? f[3] : 1);
                }
            }
            for (int[][] s : seqs) {
                for (int[] f : s) {
                    b.u8(f.length > 4 ? f[4] : 0);
                }
            }
            pixels(b);
            return b.toArray();
        }

        /**
         * Pixels: one ARGB palette (format 129). Without the alpha flag the palette carries the
         * alpha; with it the colours are opaque and a separate alpha palette and plane follow.
         * 8-bit indices (24), or the run-length form (50) when that is smaller and there is no
         * alpha plane.
         */
        private void pixels(Bytes b) {
            boolean alpha = (flags & ALPHA) != 0;
            LinkedHashMap<Integer, Integer> colours = new LinkedHashMap<>();
            LinkedHashMap<Integer, Integer> alphas = new LinkedHashMap<>();
            colours.put(alpha ? 0xFF000000 : 0, 0);
            alphas.put(0, 0);
            List<byte[]> idx = new ArrayList<>();
            List<byte[]> aidx = new ArrayList<>();
            for (Img m : modules) {
                byte[] p = new byte[m.px.length];
                byte[] a = new byte[m.px.length];
                for (int i = 0; i < p.length; i++) {
                    int c = m.px[i];
                    int key = alpha ? (0xFF000000 | c) : c;
                    if (!alpha && (c >>> 24) == 0) {
                        key = 0;
                    }
                    Integer k = colours.get(key);
                    if (k == null) {
                        k = colours.size();
                        colours.put(key, k);
                    }
                    p[i] = (byte) (int) k;
                    Integer ak = alphas.get(c >>> 24);
                    if (ak == null) {
                        ak = alphas.size();
                        alphas.put(c >>> 24, ak);
                    }
                    a[i] = (byte) (int) ak;
                }
                idx.add(p);
                aidx.add(a);
            }
            List<byte[]> rle = new ArrayList<>();
            int rawSize = 0, rleSize = 0;
            for (int i = 0; i < modules.size(); i++) {
                byte[] r = rle(idx.get(i), modules.get(i).w);
                rle.add(r);
                rawSize += idx.get(i).length;
                rleSize += r.length;
            }
            boolean useRle = !alpha && rleSize < rawSize;
            List<byte[]> data = useRle ? rle : idx;
            b.u8(useRle ? 50 : 24);
            b.u8(129);
            b.u8(1);
            b.u8(colours.size());
            for (int c : colours.keySet()) {
                b.u32(c);
            }
            for (byte[] d : data) {
                b.u16(d.length);
            }
            for (byte[] d : data) {
                b.raw(d);
            }
            if (alpha) {
                b.u8(0).u8(0).u8(1).u8(alphas.size());
                for (int a : alphas.keySet()) {
                    b.u8(a);
                }
                for (byte[] d : aidx) {
                    b.u16(d.length);
                }
                for (byte[] d : aidx) {
                    b.raw(d);
                }
            }
        }

        /** Runs within each row: 0x80|(n-1), index; or one index byte when it is below 128. */
        static byte[] rle(byte[] p, int w) {
            Bytes b = new Bytes();
            for (int row = 0; row < p.length; row += w) {
                int i = row;
                while (i < row + w) {
                    int j = i;
                    while (j < row + w && p[j] == p[i] && j - i < 128) {
                        j++;
                    }
                    int n = j - i;
                    int v = p[i] & 0xFF;
                    if (n == 1 && v < 128) {
                        b.u8(v);
                    } else {
                        b.u8(0x80 | (n - 1)).u8(v);
                    }
                    i = j;
                }
            }
            return b.toArray();
        }
    }

    // ------------------------------------------------------------------------------------
    // Art: the sprite set of every SpriteBank slot, drawn here as simple placeholder shapes.
    // Tiles (drawSeq), modules (drawPiece) and sequences (the Sprite player) cover every index
    // the code uses (see the slot methods); sequences have 2 or more frames.

    static final class Art {
        static Glyphs font;
        static Levels levels;

        static final int INK = rgb(0xF4F0E0), DARK = rgb(0x1A1008), PANEL = rgb(0x2A1706),
                EDGE = rgb(0xB39433), GOLD = rgb(0xE0B030), RED = rgb(0xD03020);

        static void write(Pack pack, Glyphs glyphs, Levels lv) {
            font = glyphs;
            levels = lv;
            for (int slot = 0; slot < SLOTS; slot++) {
                SetBuilder s = build(slot);
                pack.put(FIRST_SPRITE + slot, s.encode());
            }
        }

        static SetBuilder build(int slot) {
            if (slot >= 45 && slot <= 78) {
                return item(slot - 45);
            }
            if (slot >= 20 && slot <= 25) {
                return background(slot - 20);
            }
            if (slot >= 26 && slot <= 30) {
                return frames(slot);
            }
            switch (slot) {
                case 0: return softKeys();
                case 6: return hudFrame();
                case 7: return panels();
                case 11: return shop();
                case 12: return burst(0xFFFFFF, 0x80C0FF, 5, false);
                case 13: return cutsceneBar();
                case 14: return hintArrows();
                case 15: return hud();
                case 16: return timer();
                case 17: return cursor();
                case 18: return digits(true);
                case 19: return digits(false);
                case 31:
                case 32:
                case 97: return frames(slot);
                case 33: return cells();
                case 34: case 35: case 36: case 37: case 38: case 39: case 40: return cellAnims(slot);
                case 41: return burst(0xC0FFFF, 0x40A0FF, 6, true);
                case 42: return burst(0xFFE080, 0xFF6000, 6, true);
                case 43: return burst(0xFFFFFF, 0xA060FF, 6, true);
                case 44: return burst(0xFFFFA0, 0xFFC000, 6, true);
                case 79: return shadow();
                case 80: return dropMarks();
                case 81: return dropBanner();
                case 88: return portraits();
                case 89: return boss(0x303038, 0xE0E0E0, "C");
                case 90: return boss(0xC86020, 0xFFF0D0, "F");
                case 91: return boss(0x806040, 0xF0D090, "O");
                case 98: return messageBox();
                case 101: return menuSet();
                default: return blank();
            }
        }

        /** Unused slots: one transparent pixel, so a stray load still gives a working set. */
        static SetBuilder blank() {
            SetBuilder s = new SetBuilder(false);
            int t = s.tile(new Img(1, 1), 0, 0);
            s.seqOf(t, t);
            return s;
        }

        static Img panel(int w, int h, int fill, int edge) {
            Img m = new Img(w, h).fill(0, 0, w, h, fill).rect(0, 0, w, h, edge);
            if (w > 4 && h > 4) {
                m.rect(1, 1, w - 2, h - 2, shade(fill, 1.35));
            }
            return m;
        }

        static Img text(String s, int argb) {
            Img m = new Img(Math.max(1, font.width(s)), Glyphs.ROWS);
            font.draw(m, s, 0, 0, argb);
            return m;
        }

        /** A tile made of one image, repeated over w x h from x, y (for bars and backgrounds). */
        static int tiled(SetBuilder s, Img img, int x, int y, int w, int h) {
            int m = s.module(img);
            List<int[]> p = new ArrayList<>();
            for (int j = 0; j < h; j += img.h) {
                for (int i = 0; i < w; i += img.w) {
                    p.add(new int[] {x + i, y + j, m});
                }
            }
            return s.tile(p.toArray(new int[0][]));
        }

        // --- slot 0: soft keys ---------------------------------------------------------
        // T0/T1 key plates (left/right), T2+a the icon of action a (0 accept, 1 back, 2 close,
        // 3 menu, 4 next, 6 and up spare), T7 coin plate (drawn mirrored on the right), T8 coin,
        // T9/T10 extra move ready/not ready.
        static SetBuilder softKeys() {
            SetBuilder s = new SetBuilder(false);
            Img plate = panel(26, 16, rgb(0x22305A), rgb(0x8090C0));
            s.tile(plate, 0, 0);
            s.tile(plate, 0, 0);
            String[] icons = {"ok", "back", "x", "menu", "next", "?", "coin", "+", "-", "1", "2", "3", "4", "5"};
            for (int a = 0; a < 14; a++) {
                Img m = new Img(26, 16);
                switch (a) {
                    case 0:
                        m.line(7, 8, 10, 11, INK).line(10, 11, 18, 3, INK).line(7, 9, 10, 12, INK).line(10, 12, 18, 4, INK);
                        break;
                    case 1:
                        m.line(8, 8, 18, 8, INK).line(8, 8, 12, 4, INK).line(8, 8, 12, 12, INK).line(9, 8, 13, 4, INK).line(9, 8, 13, 12, INK);
                        break;
                    case 2:
                        m.line(8, 3, 17, 12, INK).line(17, 3, 8, 12, INK).line(9, 3, 18, 12, INK).line(18, 3, 9, 12, INK);
                        break;
                    case 3:
                        m.fill(7, 4, 12, 2, INK).fill(7, 7, 12, 2, INK).fill(7, 10, 12, 2, INK);
                        break;
                    case 4:
                        m.line(8, 8, 18, 8, INK).line(18, 8, 14, 4, INK).line(18, 8, 14, 12, INK).line(17, 8, 13, 4, INK).line(17, 8, 13, 12, INK);
                        break;
                    case 6:
                        m.paste(coin(12), 1, 2);
                        break;
                    case 7:
                        m.fill(11, 3, 3, 10, rgb(0x60E060)).fill(7, 7, 11, 2, rgb(0x60E060));
                        break;
                    case 8:
                        m.fill(11, 3, 3, 10, rgb(0x707070)).fill(7, 7, 11, 2, rgb(0x707070));
                        break;
                    default:
                        m.paste(text(icons[a], INK), 13 - font.width(icons[a]) / 2, 4);
                        break;
                }
                s.tile(m, 0, 0);
            }
            // T16: the coin plate used by action 5 (tile 7 is replaced below by the plate).
            List<int[][]> t = s.tiles;
            t.set(7, new int[][] {{0, 0, s.module(panel(44, 16, rgb(0x22305A), rgb(0x8090C0)))}});
            t.set(8, new int[][] {{1, 2, s.module(coin(12))}});
            t.set(9, new int[][] {{0, 0, s.module(plusIcon(rgb(0x60E060)))}});
            t.set(10, new int[][] {{0, 0, s.module(plusIcon(rgb(0x707070)))}});
            s.seqOf(0, 0);
            s.seqOf(2, 2);
            return s;
        }

        static Img plusIcon(int c) {
            return new Img(26, 16).fill(11, 3, 3, 10, c).fill(7, 7, 11, 2, c);
        }

        static Img coin(int d) {
            Img m = new Img(d, d);
            m.shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < .22, rgb(0xE8B828));
            m.shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < .1, rgb(0xFFE070));
            m.outline(rgb(0x6A4808));
            return m;
        }

        // --- slot 6: HUD frame lines, scroll arrows, stars -------------------------------
        static SetBuilder hudFrame() {
            SetBuilder s = new SetBuilder(false);
            Img bar = new Img(16, 2).fill(0, 0, 16, 1, EDGE).fill(0, 1, 16, 1, rgb(0x5A4010));
            tiled(s, bar, 0, 0, 256, 2);               // T0 top line
            tiled(s, bar, 0, -2, 256, 2);              // T1 bottom line (drawn at the screen bottom)
            Img down = new Img(9, 5);
            for (int i = 0; i < 5; i++) {
                down.fill(i, i, 9 - 2 * i, 1, EDGE);
            }
            s.tile(down, 0, 0);                        // T2 more below
            s.tile(down.map(c -> c), 0, 0);
            s.tiles.set(3, new int[][] {{0, 0, s.module(flip(down))}});   // T3 more above
            s.tile(star(12, rgb(0x403828), rgb(0x807050)), 0, 0);        // T4 empty star
            s.tile(star(12, rgb(0xFFD030), rgb(0x8A5A00)), 0, 0);        // T5 full star
            s.seqOf(4, 5);
            s.seqOf(5, 4);
            return s;
        }

        static Img flip(Img m) {
            Img o = new Img(m.w, m.h);
            for (int y = 0; y < m.h; y++) {
                for (int x = 0; x < m.w; x++) {
                    o.set(x, m.h - 1 - y, m.get(x, y));
                }
            }
            return o;
        }

        static Shape starShape(int points, double outer, double inner) {
            return (x, y) -> {
                double dx = x - .5, dy = y - .5;
                double r = Math.sqrt(dx * dx + dy * dy);
                double a = Math.atan2(dy, dx) + Math.PI / 2;
                double seg = Math.PI * 2 / points;
                double t = Math.abs(((a % seg) + seg) % seg - seg / 2) / (seg / 2);
                return r < inner + (outer - inner) * t;
            };
        }

        static Img star(int d, int fill, int edge) {
            Img m = new Img(d, d).shape(starShape(5, .5, .22), fill);
            return m.outline(edge);
        }

        // --- slot 7: panel edges --------------------------------------------------------
        // T0-T8 a 3x3 frame kit (corners, edges, fill), T15 corner, T16 top/bottom strip,
        // T17/T18 side strips, T19-T23 spares.
        static SetBuilder panels() {
            SetBuilder s = new SetBuilder(false);
            Img corner = new Img(6, 6).fill(0, 0, 6, 6, PANEL).rect(0, 0, 6, 6, EDGE);
            Img hEdge = new Img(8, 6).fill(0, 0, 8, 6, PANEL).fill(0, 0, 8, 1, EDGE).fill(0, 5, 8, 1, EDGE);
            Img vEdge = new Img(6, 8).fill(0, 0, 6, 8, PANEL).fill(0, 0, 1, 8, EDGE).fill(5, 0, 1, 8, EDGE);
            Img fill = new Img(8, 8).fill(0, 0, 8, 8, PANEL);
            Img[] kit = {corner, hEdge, corner, vEdge, fill, vEdge, corner, hEdge, corner};
            for (Img m : kit) {
                s.tile(m, 0, 0);
            }
            for (int i = 9; i < 15; i++) {
                s.tile(fill, 0, 0);
            }
            s.tile(new Img(4, 6).fill(0, 0, 4, 6, EDGE).fill(0, 2, 3, 2, rgb(0xFFE080)), 0, 0);  // T15
            s.tile(new Img(8, 6).fill(0, 0, 8, 6, rgb(0x5A3A10)).fill(0, 0, 8, 1, EDGE).fill(0, 5, 8, 1, EDGE)
                    .fill(0, 2, 8, 2, rgb(0x8A6020)), 0, 0);                                         // T16
            Img side = new Img(4, 8).fill(0, 0, 4, 8, rgb(0x5A3A10)).fill(0, 0, 1, 8, EDGE).fill(3, 0, 1, 8, EDGE);
            s.tile(side, 0, 0);                                                                       // T17
            s.tile(side, 0, 0);                                                                       // T18
            for (int i = 19; i < 24; i++) {
                s.tile(fill, 0, 0);
            }
            s.seqOf(15, 15);
            return s;
        }

        // --- slot 11: shop panel ----------------------------------------------------------
        // T0 top, T1 row, T2 bottom (two pieces: base and foot), T3 coin, T4 decoration.
        static SetBuilder shop() {
            SetBuilder s = new SetBuilder(false);
            int w = 176;
            // single modules, so getTileWidth(1) is the panel width
            s.tile(new Img(w, 8).fill(0, 0, w, 8, PANEL).fill(0, 0, w, 2, EDGE), 0, 0);
            s.tile(new Img(w, 17).fill(0, 0, w, 17, PANEL).fill(0, 0, 1, 17, EDGE).fill(w - 1, 0, 1, 17, EDGE), 0, 0);
            int base = s.module(new Img(w, 8).fill(0, 0, w, 8, PANEL).fill(0, 0, 1, 8, EDGE).fill(w - 1, 0, 1, 8, EDGE));
            int foot = s.module(new Img(w, 4).fill(0, 0, w, 4, rgb(0x140A02)).fill(0, 0, w, 1, EDGE));
            // piece 0 is the base and piece 1 the foot (getTileHeight(2, 0) and (2, 1))
            s.tile(new int[] {0, 0, base}, new int[] {0, 8, foot});
            s.tile(coin(11), 0, -1);
            s.tile(star(9, GOLD, rgb(0x6A4808)), 0, 0);
            s.seqOf(3, 4);
            return s;
        }

        // --- slots 12, 41-44: bursts (particles kinds 5, 14, 8) --------------------------
        static SetBuilder burst(int core, int ray, int frames, boolean alpha) {
            SetBuilder s = new SetBuilder(alpha);
            int[] tiles = new int[frames];
            for (int f = 0; f < frames; f++) {
                Img m = new Img(24, 24);
                double r = .12 + .36 * f / (frames - 1);
                int a = 255 - 200 * f / (frames - 1);
                final double rr = r;
                m.shape((x, y) -> {
                    double d = Math.sqrt((x - .5) * (x - .5) + (y - .5) * (y - .5));
                    return d < rr && d > rr - .12;
                }, argb(a, ray));
                if (f < frames / 2) {
                    final double core2 = .01 + .01 * (frames / 2 - f);
                    m.shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < core2, argb(255, core));
                }
                for (int k = 0; k < 8; k++) {
                    double ang = Math.PI * k / 4;
                    int px = 12 + (int) Math.round(Math.cos(ang) * (3 + 8.0 * f / frames));
                    int py = 12 + (int) Math.round(Math.sin(ang) * (3 + 8.0 * f / frames));
                    m.set(px, py, argb(a, core));
                }
                tiles[f] = s.tile(m, -3, -3);
            }
            s.seqOf(tiles);
            int[] rev = new int[frames];
            for (int f = 0; f < frames; f++) {
                rev[f] = tiles[frames - 1 - f];
            }
            s.seqOf(rev);
            s.seqOf(tiles[0], tiles[1]);
            s.seqOf(tiles);
            return s;
        }

        // --- slot 13: cutscene bar ----------------------------------------------------------
        static SetBuilder cutsceneBar() {
            SetBuilder s = new SetBuilder(false);
            s.tile(panel(100, 12, rgb(0x101820), rgb(0x5080A0)), 0, 0);             // T0
            s.tile(new Img(6, 4).fill(0, 0, 6, 4, rgb(0x40C0FF)).fill(0, 0, 6, 1, rgb(0xC0F0FF)), 0, 0);  // T1
            int a = s.tile(panel(100, 12, rgb(0x203850), rgb(0x80C0F0)), 0, 0);
            s.seq(new int[] {0}, new int[] {a}, new int[] {0}, new int[] {a});       // S0
            s.seqOf(1, 1);
            return s;
        }

        // --- slot 14: hint arrows (kind 6, S0 and S1) ----------------------------------------
        static SetBuilder hintArrows() {
            SetBuilder s = new SetBuilder(false);
            int c = rgb(0xFFF060), e = rgb(0x805000);
            Img right = new Img(9, 9);
            for (int i = 0; i < 5; i++) {
                right.fill(i, i, 1, 9 - 2 * i, c);
            }
            right.outline(e);
            Img down = new Img(9, 9);
            for (int i = 0; i < 5; i++) {
                down.fill(i, i, 9 - 2 * i, 1, c);
            }
            down.outline(e);
            int r0 = s.tile(right, 18, 4), r1 = s.tile(right, 20, 4);
            int d0 = s.tile(down, 4, 18), d1 = s.tile(down, 4, 20);
            s.seqOf(r0, r1, r0, r1);
            s.seqOf(d0, d1, d0, d1);
            s.seqOf(r0, r1);
            s.seqOf(d0, d1);
            return s;
        }

        // --- slot 15: HUD -------------------------------------------------------------------
        // T0 score/energy plate, T1 relic plate, T2 small plate, T3-T8 energy orb frames,
        // T9-T11 spares, T12/T13 player panel, T14/T15 rival panel, T16 clock plate. S0 the
        // energy pay-out flash.
        static SetBuilder hud() {
            SetBuilder s = new SetBuilder(false);
            Img plate = new Img(92, 26).fill(0, 0, 92, 26, rgb(0x2A1706)).rect(0, 0, 92, 26, EDGE);
            plate.fill(30, 3, 58, 11, rgb(0x100804)).rect(29, 2, 60, 13, rgb(0x6A5020));
            plate.fill(29, 16, 57, 8, rgb(0x100804)).rect(28, 15, 59, 10, rgb(0x6A5020));
            plate.shape((x, y) -> {
                double dx = x * 92 - 13, dy = y * 26 - 13;
                return dx * dx + dy * dy < 144;
            }, rgb(0x3A2810));
            s.tile(plate, 0, 0);
            s.tile(panel(45, 20, rgb(0x2A1706), EDGE), 0, 0);
            s.tile(panel(62, 18, rgb(0x2A1706), EDGE), 0, 0);
            for (int f = 0; f < 6; f++) {
                Img orb = new Img(24, 24);
                final double g = .15 + .03 * f;
                orb.shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < g, rgb(0x3060C0));
                orb.shape((x, y) -> (x - .4) * (x - .4) + (y - .4) * (y - .4) < g / 4, rgb(0xA0D0FF));
                orb.outline(rgb(0x102040));
                s.tile(orb, 1, 1);
            }
            for (int i = 9; i < 12; i++) {
                s.tile(new Img(1, 1), 0, 0);
            }
            Img mine = panel(74, 20, rgb(0x10304A), rgb(0x60A0E0));
            Img rival = panel(74, 20, rgb(0x4A1010), rgb(0xE06060));
            s.tile(mine, 0, 0);
            s.tile(mine.map(c -> shade(c, 1.2)), 0, 0);
            s.tile(rival, 0, 0);
            s.tile(rival.map(c -> shade(c, 1.2)), 0, 0);
            Img clock = panel(76, 26, rgb(0x2A1706), EDGE);
            s.tile(clock, 0, 0);
            int flash = s.tile(new Img(24, 24).shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < .25, rgb(0xFFFFC0)), 1, 1);
            s.seqOf(flash, 3, flash, 4);
            s.seqOf(3, 4, 5, 6, 7, 8);
            return s;
        }

        // --- slot 16: timer ----------------------------------------------------------------
        // T0 bar frame, T1 low-time frame, T2-T5 clock faces, T18 fill, T19 bonus fill,
        // T20 warning fill; S0-S7 clock animations, S1 the segment pop of particle kind 13.
        static SetBuilder timer() {
            SetBuilder s = new SetBuilder(false);
            s.tile(panel(100, 12, rgb(0x100804), EDGE), 0, 0);
            s.tile(panel(100, 12, rgb(0x400808), rgb(0xFF4040)), 0, 0);
            for (int f = 0; f < 4; f++) {
                Img clock = new Img(12, 12).shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < .22, rgb(0xF0E8D0));
                clock.outline(rgb(0x503010));
                double ang = Math.PI / 2 * f - Math.PI / 2;
                clock.line(6, 6, 6 + (int) Math.round(Math.cos(ang) * 4), 6 + (int) Math.round(Math.sin(ang) * 4), rgb(0x202020));
                s.tile(clock, -12, 0);
            }
            for (int i = 6; i < 18; i++) {
                s.tile(new Img(1, 1), 0, 0);
            }
            s.tile(new Img(2, 4).fill(0, 0, 2, 4, rgb(0x40C040)).fill(0, 0, 2, 1, rgb(0xA0FFA0)), 0, 0);  // T18
            s.tile(new Img(2, 4).fill(0, 0, 2, 4, rgb(0x40A0FF)).fill(0, 0, 2, 1, rgb(0xC0E8FF)), 0, 0);  // T19
            s.tile(new Img(2, 4).fill(0, 0, 2, 4, rgb(0xFF3020)).fill(0, 0, 2, 1, rgb(0xFFB0A0)), 0, 0);  // T20
            int pop = s.tile(new Img(7, 4).fill(0, 0, 7, 4, rgb(0xFFFFFF)), 0, 0);
            s.seqOf(2, 3, 4, 5);          // S0 running
            s.seqOf(pop, 18, pop, 18);    // S1 segment pop
            s.seqOf(2, 2, 3, 3);          // S2
            s.seqOf(4, 4, 5, 5);          // S3
            s.seqOf(2, 1);                // S4 low time
            s.seqOf(1, 0);                // S5
            s.seqOf(2, 2);
            s.seqOf(3, 3);
            return s;
        }

        // --- slot 17: cursor -----------------------------------------------------------------
        // 22x22 frames drawn 2 pixels out from the cell: T0-T9 five colours x two shades
        // (white, yellow, red, green, grey), T10-T13 the filling frames. S0 normal, S1 idle,
        // S3 selected, S4 refused (red), S5 hold-to-select (fills up), S6 paused; the still
        // frame drawn while a piece is held is T6 (green).
        static SetBuilder cursor() {
            SetBuilder s = new SetBuilder(false);
            int[] colours = {0xFFFFFF, 0xFFE060, 0xFF4030, 0x60FF60, 0x808080};
            int[][] t = new int[colours.length][2];
            for (int k = 0; k < colours.length; k++) {
                for (int f = 0; f < 2; f++) {
                    Img m = new Img(22, 22);
                    int c = rgb(f == 0 ? colours[k] : shade(rgb(colours[k]), 0.7) & 0xFFFFFF);
                    m.rect(0, 0, 22, 22, c).rect(1, 1, 20, 20, c);
                    m.fill(8, 0, 6, 2, 0).fill(8, 20, 6, 2, 0).fill(0, 8, 2, 6, 0).fill(20, 8, 2, 6, 0);
                    t[k][f] = s.tile(m, -2, -2);
                }
            }
            int still = t[0][0];
            int[] fill = new int[4];
            for (int f = 0; f < 4; f++) {
                Img m = new Img(22, 22).rect(0, 0, 22, 22, rgb(0x60FF60)).rect(1, 1, 20, 20, rgb(0x60FF60));
                m.fill(2, 20 - 5 * f, 18, 5 * f, argb(0x80, 0x60FF60));
                fill[f] = s.tile(m, -2, -2);
            }
            s.seqOf(t[0][0], t[0][1]);            // S0 normal
            s.seqOf(t[1][0], t[1][1]);            // S1 idle
            s.seqOf(t[1][0], t[0][0]);            // S2
            s.seqOf(t[3][0], t[3][1]);            // S3 selected
            s.seqOf(t[2][0], t[2][1], t[2][0]);   // S4 refused
            s.seqOf(fill[0], fill[1], fill[2], fill[3]);   // S5 hold to select
            s.seqOf(t[4][0], t[4][1]);            // S6 paused
            for (int i = 7; i < 14; i++) {
                s.seqOf(t[i % 5][0], t[i % 5][1]);
            }
            s.seqOf(still, still);
            return s;
        }

        // --- slots 18/19: digits ---------------------------------------------------------------
        // Modules 0-9 digits, 10 ':', 11 '+' (19) or '%' (18), 12 'x', 13 '-'; tile i = module i.
        static SetBuilder digits(boolean small) {
            SetBuilder s = new SetBuilder(false);
            String glyphs = "0123456789:" + (small ? "%" : "+") + "x-";
            int fill = small ? rgb(0xFFF0C0) : rgb(0xFFFFFF);
            for (int i = 0; i < glyphs.length(); i++) {
                boolean[][] ink = font.get(glyphs.charAt(i));
                int w = ink[0].length;
                Img m = new Img(w + 2, 9);
                for (int r = 0; r < 7; r++) {
                    for (int c = 0; c < w; c++) {
                        if (ink[r][c]) {
                            m.set(c + 1, r + 1, fill);
                        }
                    }
                }
                m.outline(rgb(0x180C00));
                // every module is its own (modules must keep their indexes 0-13)
                s.modules.add(m);
                s.tile(new int[] {0, 0, s.modules.size() - 1});
            }
            s.seqOf(0, 1);
            return s;
        }

        // --- slots 20-25: backgrounds ---------------------------------------------------------
        static SetBuilder background(int w) {
            int[][] colours = {
                {0x2E5A1E, 0x3A6E26, 0x24481A},   // meadow
                {0x1E3E5A, 0x26506E, 0x183048},   // river
                {0x6A5228, 0x7A6030, 0x56421E},   // desert
                {0x404A5A, 0x505C6E, 0x343C4A},   // peaks
                {0x4A2A3A, 0x5A3448, 0x3A202E},   // castle
                {0x1E4A48, 0x265A58, 0x183A38}};  // tutorial and bonus
            int[] c = colours[w];
            Img m = new Img(32, 32).fill(0, 0, 32, 32, rgb(c[0]));
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    if (((x + y) & 15) < 2) {
                        m.set(x, y, rgb(c[1]));
                    } else if (((x - y + 64) & 15) < 1) {
                        m.set(x, y, rgb(c[2]));
                    }
                }
            }
            SetBuilder s = new SetBuilder(false);
            tiled(s, m, 0, 0, 256, 320);
            tiled(s, m, 0, 0, 256, 320);
            s.seqOf(0, 0);
            return s;
        }

        // --- slots 26-32, 97: board frames ------------------------------------------------------
        // Drawn centred on the board: tile f is the frame of the level's board, f+1 and f+2
        // (the overlay layers) are empty. Classic f = 3l (slot 26+world), tutorial f = 3t
        // (31), bonus f = 3l (32), puzzle f = 2(6w+l) (97; all puzzle boards are 6x6).
        static SetBuilder frames(int slot) {
            SetBuilder s = new SetBuilder(false);
            List<Board> boards = new ArrayList<>();
            int step = 3;
            if (slot >= 26 && slot <= 30) {
                for (int l = 0; l < Levels.CLASSIC_LEVELS[slot - 26]; l++) {
                    boards.add(levels.classic(slot - 26, l).board);
                }
            } else if (slot == 31) {
                for (int t = 0; t < 4; t++) {
                    boards.add(levels.tutorial(t).board);
                }
            } else if (slot == 32) {
                for (int l = 0; l < 12; l++) {
                    boards.add(levels.bonus(l).board);
                }
            } else {
                step = 2;
                for (int w = 0; w < 5; w++) {
                    for (int l = 0; l < 6; l++) {
                        boards.add(levels.puzzle(w, l).board);
                    }
                }
            }
            int hBar = s.module(new Img(18, 3).fill(0, 0, 18, 3, EDGE).fill(0, 1, 18, 1, rgb(0x7A5A18)));
            int vBar = s.module(new Img(3, 18).fill(0, 0, 3, 18, EDGE).fill(1, 0, 1, 18, rgb(0x7A5A18)));
            int corner = s.module(new Img(3, 3).fill(0, 0, 3, 3, rgb(0xFFE080)));
            int count = boards.size() * step + 1;
            for (int t = 0; t < count; t++) {
                s.tiles.add(new int[0][]);
            }
            for (int i = 0; i < boards.size(); i++) {
                Board b = boards.get(i);
                int hw = b.w * 9, hh = b.h * 9;
                List<int[]> p = new ArrayList<>();
                for (int c = 0; c < b.w; c++) {
                    p.add(new int[] {-hw + 18 * c, -hh - 3, hBar});
                    p.add(new int[] {-hw + 18 * c, hh, hBar});
                }
                for (int r = 0; r < b.h; r++) {
                    p.add(new int[] {-hw - 3, -hh + 18 * r, vBar});
                    p.add(new int[] {hw, -hh + 18 * r, vBar});
                }
                p.add(new int[] {-hw - 3, -hh - 3, corner});
                p.add(new int[] {hw, -hh - 3, corner});
                p.add(new int[] {-hw - 3, hh, corner});
                p.add(new int[] {hw, hh, corner});
                s.tiles.set(i * step, p.toArray(new int[0][]));
            }
            s.seqOf(0, 0);
            return s;
        }

        // --- slot 33: cell tiles by cell type ----------------------------------------------------
        static final int[] CELL = {0x56627A, 0x4A8A9A, 0x7A5030, 0x6A4A7A, 0x56627A, 0x2A2E3A, 0xD8A828, 0xE07A28, 0x707070};

        static Img cell(int type) {
            int base = rgb(CELL[type]);
            Img m = new Img(18, 18).fill(0, 0, 18, 18, base);
            m.fill(0, 0, 18, 1, shade(base, 1.35)).fill(0, 0, 1, 18, shade(base, 1.35));
            m.fill(0, 17, 18, 1, shade(base, 0.6)).fill(17, 0, 1, 18, shade(base, 0.6));
            for (int i = 0; i < 9; i++) {
                int x = (i * 7 + 3) % 15 + 1, y = (i * 11 + 5) % 15 + 1;
                m.set(x, y, shade(base, i % 2 == 0 ? 1.12 : 0.88));
            }
            switch (type) {
                case 2:   // blocking cell: crossed planks
                    m.line(2, 2, 15, 15, shade(base, 0.6)).line(15, 2, 2, 15, shade(base, 0.6));
                    break;
                case 3:   // marked cell: needs a match on top
                    m.rect(3, 3, 12, 12, rgb(0xE04040)).rect(4, 4, 10, 10, rgb(0xE04040));
                    break;
                case 4:   // dotted stone
                    m.fill(4, 4, 2, 2, shade(base, 1.4)).fill(12, 12, 2, 2, shade(base, 1.4));
                    break;
                case 6:
                case 7:   // gold: a shine stripe
                    m.line(3, 14, 14, 3, shade(base, 1.5)).line(4, 14, 14, 4, shade(base, 1.3));
                    break;
                default:
                    break;
            }
            return m;
        }

        static SetBuilder cells() {
            SetBuilder s = new SetBuilder(false);
            for (int t = 0; t < 9; t++) {
                s.tile(cell(t), 0, 0);
            }
            s.seqOf(0, 6);
            return s;
        }

        // --- slots 34-40: cell animations (Unit.setAction / startAttack) -----------------------
        // 34 appear (any type), 35 locked cell (S0 break, S1 vanish), 36 marked cell (S0 appear,
        // S1 hit, S3 attack), 37 stone/gold (S0 gild, S2 shine, S3 vanish, S4 attack, S5 gild
        // again), 38 hidden cell (S0 appear, S1 reveal, S2 vanish), 39 other look (S0-S5),
        // 40 type 1 (S0 appear, S1 hit, S2 vanish).
        static SetBuilder cellAnims(int slot) {
            SetBuilder s = new SetBuilder(false);
            int type = slot == 35 ? 2 : slot == 36 ? 3 : slot == 38 ? 5 : slot == 40 ? 1 : 0;
            Img base = cell(type);
            int[] grow = new int[3];
            for (int f = 0; f < 3; f++) {
                int d = 6 + 6 * f;
                grow[f] = s.tile(base.scaled(d, d), 9 - d / 2, 9 - d / 2);
            }
            int[] shrink = {grow[2], grow[1], grow[0], s.tile(new Img(1, 1), 0, 0)};
            int[] gild = new int[4];
            for (int f = 0; f < 4; f++) {
                Img g = cell(6);
                Img m = new Img(18, 18);
                int r = 3 + 2 * f;
                for (int y = 0; y < 18; y++) {
                    for (int x = 0; x < 18; x++) {
                        if (Math.abs(x - 8.5) + Math.abs(y - 8.5) < r * 1.6) {
                            m.set(x, y, g.get(x, y));
                        }
                    }
                }
                gild[f] = s.tile(m, 0, 0);
            }
            int[] shine = new int[3];
            for (int f = 0; f < 3; f++) {
                Img m = new Img(18, 18);
                int off = 4 + 5 * f;
                m.line(off - 4, 17, 17, off - 4, argb(0xC0, 0xFFFFFF)).line(off - 3, 17, 17, off - 3, argb(0x80, 0xFFFFFF));
                shine[f] = s.tile(m, 0, 0);
            }
            int[] hit = new int[2];
            for (int f = 0; f < 2; f++) {
                Img m = new Img(18, 18).rect(f, f, 18 - 2 * f, 18 - 2 * f, argb(0xC0, 0xFFFFFF));
                hit[f] = s.tile(m, 0, 0);
            }
            int gold = s.tile(cell(6), 0, 0);
            int stone = s.tile(cell(0), 0, 0);
            switch (slot) {
                case 34:
                    s.seqOf(grow[0], grow[1], grow[2]);
                    s.seqOf(shrink);
                    break;
                case 35:
                    s.seqOf(hit[0], hit[1], stone);
                    s.seqOf(shrink);
                    break;
                case 36:
                    s.seqOf(grow[0], grow[1], grow[2]);
                    s.seqOf(hit[0], hit[1], hit[0]);
                    s.seqOf(shrink);
                    s.seqOf(shine[0], shine[1], shine[2]);
                    break;
                case 38:
                    s.seqOf(grow[0], grow[1], grow[2]);
                    s.seqOf(hit[0], hit[1], stone);
                    s.seqOf(shrink);
                    break;
                case 40:
                    s.seqOf(grow[0], grow[1], grow[2]);
                    s.seqOf(hit[0], hit[1], hit[0]);
                    s.seqOf(shrink);
                    break;
                default:   // 37 and 39
                    s.seqOf(gild);                                   // S0 turn gold
                    s.seqOf(gild[3], gold);                          // S1
                    s.seqOf(shine[0], shine[1], shine[2]);           // S2 gold matched again
                    s.seqOf(shrink);                                 // S3 vanish
                    s.seqOf(gold, shine[0], shine[1], shine[2]);     // S4 attack
                    s.seqOf(hit[0], gild[1], gild[3]);               // S5 gild after a lock
                    break;
            }
            while (s.seqs.size() < 8) {
                s.seqOf(grow[2], grow[2]);
            }
            return s;
        }

        // --- slots 45-78: item kinds ---------------------------------------------------------------
        // Modules: 0 normal 16x16, 1 bright, 2 small 10x10, 3 dim, 4 squashed, 5 blank, 6 tiny,
        // 7 small dim. Tiles (drawn at the cell's corner, icon at +1,+1): T0 normal, T1 bright,
        // T2 lifted, T3 squashed, T4 blank, T5 small, T6 tiny, T7 bright, T8 dim, T9 small (HUD,
        // found), T10-T27 normal, T28 small dim (HUD, not found), T29-T31 normal.
        // Sequences (23): S0 idle, S1 blink, S2 selected, S3 swap, S4 refused, S5 fly (10 frames),
        // S6 vanish, S7 drop in, S8 land, S9 glow, S10-S22 the Animator's shine and states 1-11, big clear.
        static final int[] ITEM_COLOUR = {
            0xE02828, 0x2860E8, 0x28B840, 0xF0D020, 0x9840D8,   // 0-4
            0x303030, 0xF0F0F0, 0xFFFF60,                        // 5 bomb, 6 rainbow, 7 flash
            0xF08820, 0x30D8E0, 0xFFFFFF, 0xF070B0, 0x8A5A30,   // 8-12
            0xA0E020, 0x203A80,                                  // 13, 14
            0x909090, 0xC8A020, 0xB0E8FF,                        // 15 stone, 16 key, 17 ice
            0xE8B828, 0xD0A020, 0xF0C840, 0xC09018,              // 18-21 coins
            0xC0C8D0, 0xE0B060, 0x60D0A0, 0xE06080,              // 22-25 rings
            0x40A0A0, 0xA04040, 0x4060C0, 0x80A040,              // 26-29 masks
            0xE8D8B0, 0xD8C090, 0xF0E0C0, 0xC8B080};             // 30-33 scrolls

        static Shape itemShape(int k) {
            switch (k) {
                case 0: case 10: return (x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < (k == 0 ? .2 : .14);
                case 1: return (x, y) -> Math.abs(x - .5) + Math.abs(y - .5) < .48;
                case 2: return (x, y) -> Math.abs(x - .5) < .38 && Math.abs(y - .5) < .38;
                case 3: return (x, y) -> y > .1 && y < .9 && Math.abs(x - .5) < (y - .1) * .56;
                case 4: return (x, y) -> Math.abs(y - .5) < .42 && Math.abs(x - .5) + Math.abs(y - .5) * .55 < .46;
                case 5: return (x, y) -> (x - .5) * (x - .5) + (y - .55) * (y - .55) < .16 || (Math.abs(x - .62) < .06 && y < .3 && y > .08);
                case 6: case 8: return starShape(5, .5, .22);
                case 7: return (x, y) -> {
                    double u = x - .5;
                    return (y < .55 && u > -.25 + y * .3 && u < -.05 + y * .3) || (y >= .45 && u > -.35 + y * .5 && u < -.1 + y * .5 && y < .95) || (Math.abs(y - .5) < .07 && Math.abs(u) < .2);
                };
                case 9: return (x, y) -> (x - .5) * (x - .5) + (y - .62) * (y - .62) < .1 || (y < .62 && Math.abs(x - .5) < (y - .05) * .55);
                case 11: return (x, y) -> {
                    double u = Math.abs(x - .5);
                    return ((u - .2) * (u - .2) + (y - .35) * (y - .35) < .045) || (y >= .35 && y < .92 && u < .42 - (y - .35) * .74);
                };
                case 12: return (x, y) -> Math.abs(x - .5) < .42 && Math.abs(y - .5) < .42 && Math.abs(x - .5) + Math.abs(y - .5) < .6;
                case 13: return (x, y) -> (Math.abs(x - .5) < .15 && Math.abs(y - .5) < .45) || (Math.abs(y - .5) < .15 && Math.abs(x - .5) < .45);
                case 14: return (x, y) -> (x - .5) * (x - .5) / .2 + (y - .5) * (y - .5) / .09 < 1;
                case 15: case 17: return (x, y) -> Math.abs(x - .5) < .44 && Math.abs(y - .5) < .44;
                case 16: return (x, y) -> ((x - .32) * (x - .32) + (y - .5) * (y - .5) < .05) || (Math.abs(y - .5) < .07 && x > .3 && x < .92) || (x > .72 && x < .8 && y > .5 && y < .72);
                default: {
                    int g = (k - 18) / 4;
                    if (g == 0) {
                        return (x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) < .2;
                    }
                    if (g == 1) {
                        return (x, y) -> {
                            double d = (x - .5) * (x - .5) + (y - .55) * (y - .55);
                            return (d < .15 && d > .06) || (Math.abs(x - .5) < .12 && y < .28 && y > .08);
                        };
                    }
                    if (g == 2) {
                        return (x, y) -> (x - .5) * (x - .5) / .2 + (y - .45) * (y - .45) / .16 < 1 && !((x - .33) * (x - .33) + (y - .42) * (y - .42) < .008) && !((x - .67) * (x - .67) + (y - .42) * (y - .42) < .008);
                    }
                    return (x, y) -> Math.abs(x - .5) < .36 && Math.abs(y - .5) < .42;
                }
            }
        }

        static Img itemImage(int k, int size) {
            int base = rgb(ITEM_COLOUR[k]);
            Shape sh = itemShape(k);
            Img m = new Img(size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double fx = (x + .5) / size, fy = (y + .5) / size;
                    if (sh.in(fx, fy)) {
                        double f = 1.25 - fy * .55;
                        if (k == 6) {   // rainbow: hue by height
                            int[] band = {0xFF4040, 0xFFA030, 0xFFF040, 0x50E050, 0x4080FF, 0xB050F0};
                            m.set(x, y, rgb(band[Math.min(5, (int) (fy * 6))]));
                        } else {
                            m.set(x, y, shade(base, f));
                        }
                    }
                }
            }
            if (size >= 10) {
                m.set(size * 5 / 16, size * 5 / 16, rgb(0xFFFFFF));
                m.set(size * 5 / 16 + 1, size * 5 / 16, argb(0xFF, shade(base, 1.7)));
            }
            if (k >= 18 && size >= 14) {   // relics carry their number 1-4
                String n = String.valueOf((k - 18) % 4 + 1);
                font.draw(m, n, size / 2 - 2, size / 2 - 3, rgb(0x301800));
            }
            if (k == 15) {
                m.line(3, 5, 8, 9, shade(base, .6)).line(8, 9, 12, 7, shade(base, .6));
            }
            if (k == 17) {
                m.line(3, 12, 12, 3, rgb(0xFFFFFF));
            }
            int edge = k == 10 ? rgb(0x707070) : shade(base, .4);
            return m.outline(edge);
        }

        static SetBuilder item(int k) {
            SetBuilder s = new SetBuilder(false);
            Img normal = itemImage(k, 16);
            Img bright = normal.map(c -> shade(c, 1.3));
            Img small = itemImage(k, 10);
            Img dim = normal.map(PackWriter::grey);
            Img squash = normal.scaled(16, 12);
            Img blank = new Img(16, 16);
            Img tiny = itemImage(k, 6);
            Img smallDim = small.map(PackWriter::grey);
            int t0 = s.tile(normal, 1, 1);
            int t1 = s.tile(bright, 1, 1);
            int t2 = s.tile(normal, 1, 0);
            int t3 = s.tile(squash, 1, 5);
            int t4 = s.tile(blank, 1, 1);
            int t5 = s.tile(small, 4, 4);
            int t6 = s.tile(tiny, 6, 6);
            int t7 = s.tile(bright, 1, 1);
            int t8 = s.tile(dim, 1, 1);
            s.tile(small, 0, 0);                   // T9
            for (int i = 10; i < 28; i++) {
                s.tile(normal, 1, 1);
            }
            s.tile(smallDim, 0, 0);                // T28
            for (int i = 29; i < 32; i++) {
                s.tile(normal, 1, 1);
            }
            s.seqOf(t0, t0);                                          // S0 idle
            s.seqOf(t1, t0);                                          // S1 blink
            s.seqOf(t1, t1);                                          // S2 selected
            s.seqOf(t0, t0);                                          // S3 swap
            s.seq(new int[] {t0, -1, 0}, new int[] {t0, 1, 0}, new int[] {t0, -1, 0}, new int[] {t0});   // S4 refused
            s.seqOf(t0, t0, t1, t0, t0, t5, t5, t5, t6, t6);           // S5 fly to the HUD
            s.seqOf(t7, t5, t6, t4);                                  // S6 vanish
            s.seq(new int[] {t0, 0, -6}, new int[] {t0, 0, -3}, new int[] {t3});   // S7 drop in
            s.seqOf(t3, t0);                                          // S8 land
            s.seqOf(t1, t7, t1, t0);                                  // S9 glow
            // S10-S22: the cell Animator's states (sequence 10 + state), see Animator.java.
            s.seqOf(t1, t7, t1, t0);                                  // S10 shine
            s.seqOf(t1, t1);                                          // S11 selected (loops)
            s.seqOf(t0, t1);                                          // S12 under the cursor (loops)
            s.seqOf(t0, t0, t0);                                      // S13 swapped in (slides in code)
            s.seqOf(t0, t0, t0, t0);                                  // S14 refused (nudges in code)
            s.seqOf(t3, t0);                                          // S15 fell into place
            s.seq(new int[] {t0, 0, 6}, new int[] {t5, 0, 12}, new int[] {t4});    // S16 fell out
            s.seqOf(t7, t5, t6, t4);                                  // S17 cleared
            s.seq(new int[] {t0, 0, -6}, new int[] {t0, 0, -3}, new int[] {t3}, new int[] {t0});   // S18 drop in
            s.seq(new int[] {t0, 0, 6}, new int[] {t0, 0, 14}, new int[] {t4});   // S19 fall off
            s.seqOf(t8, t6, t4);                                      // S20 board clear (ends empty)
            s.seqOf(t6, t5, t0);                                      // S21 new piece (ends full)
            s.seqOf(t1, t7, t5, t6, t4);                              // S22 big clear
            return s;
        }

        // --- slots 79-81: shadow, drop marks, drop banner ------------------------------------
        static SetBuilder shadow() {
            SetBuilder s = new SetBuilder(true);
            Img m = new Img(12, 4).shape((x, y) -> (x - .5) * (x - .5) + (y - .5) * (y - .5) * .6 < .2, argb(0x60, 0x000000));
            int a = s.tile(m, 3, 14);
            int b = s.tile(m.scaled(8, 3), 5, 15);
            s.seqOf(a, b);
            s.seqOf(a, b, a, b, a, b, a, b, a, b);
            s.seqOf(b, a);
            return s;
        }

        static SetBuilder dropMarks() {
            SetBuilder s = new SetBuilder(false);
            int[] t = new int[4];
            for (int f = 0; f < 4; f++) {
                Img m = new Img(18, 18);
                m.line(9, 2 + f, 9, 10 + f, rgb(0xFFE060)).line(5, 6 + f, 9, 10 + f, rgb(0xFFE060)).line(13, 6 + f, 9, 10 + f, rgb(0xFFE060));
                t[f] = s.tile(m, 0, 0);
            }
            s.seqOf(t);
            s.seqOf(t[0], t[1]);
            s.seqOf(t[2], t[3]);
            s.seqOf(t[3], t[0]);
            return s;
        }

        static SetBuilder dropBanner() {
            SetBuilder s = new SetBuilder(false);
            Img plate = panel(60, 14, rgb(0x2A1706), EDGE);
            plate.paste(text("RELIC", rgb(0xFFD850)), 14, 3);
            int[] t = new int[3];
            for (int f = 0; f < 3; f++) {
                t[f] = s.tile(plate, 0, -14 + 7 * f);
            }
            int still = s.tile(plate, 0, 0);
            s.seqOf(t[0], t[1], t[2]);            // S0 slide in
            s.seqOf(still, still, still, still);  // S1 hold
            s.seqOf(t[2], t[1], t[0]);            // S2 slide out
            return s;
        }

        // --- slots 88-91: portraits and pointers -----------------------------------------------
        static Img face(int skin, int mark, String letter) {
            Img m = new Img(20, 20).fill(0, 0, 20, 20, rgb(0x1A1008)).rect(0, 0, 20, 20, EDGE);
            m.shape((x, y) -> (x - .5) * (x - .5) + (y - .55) * (y - .55) < .12, rgb(skin));
            m.set(7, 9, rgb(0x000000));
            m.set(12, 9, rgb(0x000000));
            m.line(8, 14, 11, 14, rgb(0x000000));
            font.draw(m, letter, 2, 1, rgb(mark));
            return m;
        }

        static SetBuilder portraits() {
            SetBuilder s = new SetBuilder(false);
            s.tile(face(0xF0C8A0, 0xFFFFFF, "U"), 0, 0);                      // T0 player
            Img tab = new Img(10, 24).fill(0, 0, 10, 24, PANEL).rect(0, 0, 10, 24, EDGE);
            s.tile(tab, -10, 0);                                               // T1 edge tab
            Img ptr = new Img(10, 8);
            for (int i = 0; i < 5; i++) {
                ptr.fill(i, 7 - i, 10 - 2 * i, 1, rgb(0xF4F0E0));
            }
            s.tile(ptr, 0, -8);                                                // T2 bubble pointer
            s.seqOf(0, 0);
            return s;
        }

        static SetBuilder boss(int skin, int mark, String letter) {
            SetBuilder s = new SetBuilder(false);
            s.tile(face(skin, mark, letter), 0, 0);
            s.tile(face(skin, 0xFF4040, letter), 0, 0);
            s.seqOf(0, 1);
            return s;
        }

        // --- slot 98: message box edge and bubble pointers -------------------------------------
        // T0 a screen-wide edge strip; S0-S6 pointers (bubbleDir 0-6: up, down, down, left,
        // right, up, down-left), 2 frames each.
        static SetBuilder messageBox() {
            SetBuilder s = new SetBuilder(false);
            Img edge = new Img(16, 3).fill(0, 0, 16, 3, EDGE).fill(0, 1, 16, 1, rgb(0xFFE080));
            tiled(s, edge, 0, -1, 256, 3);
            int c = rgb(0xF4F0E0), o = rgb(0x3A1A04);
            Img up = new Img(11, 7);
            for (int i = 0; i < 6; i++) {
                up.fill(5 - i, i, 1 + 2 * i, 1, c);
            }
            up.outline(o);
            Img down = flip(up);
            Img left = new Img(7, 11);
            for (int i = 0; i < 6; i++) {
                left.fill(i, 5 - i, 1, 1 + 2 * i, c);
            }
            left.outline(o);
            Img right = new Img(7, 11);
            for (int i = 0; i < 6; i++) {
                right.fill(6 - i, 5 - i, 1, 1 + 2 * i, c);
            }
            right.outline(o);
            Img diag = new Img(9, 9);
            for (int i = 0; i < 8; i++) {
                diag.fill(0, 8 - i, 8 - i, 1, i < 2 ? c : 0);
                diag.line(i, 8, 8, i, c);
            }
            diag.outline(o);
            Img[] dirs = {up, down, down, left, right, up, diag};
            int[][] offs = {{-5, -7}, {-5, 0}, {-5, 0}, {-7, -5}, {0, -5}, {-5, -7}, {-9, 0}};
            for (int d = 0; d < 7; d++) {
                int a = s.tile(dirs[d], offs[d][0], offs[d][1]);
                int dx = d == 3 ? -1 : d == 4 ? 1 : 0, dy = d == 0 || d == 5 ? -1 : d == 3 || d == 4 ? 0 : 1;
                int b = s.tile(dirs[d], offs[d][0] + dx, offs[d][1] + dy);
                s.seqOf(a, b);
            }
            return s;
        }

        // --- slot 101: menu pieces (loaded at start for the menu screens) ----------------------
        // T0 title plate, T1 selection bar, T2/T3 left/right arrows, T4/T5 box on/off, T6 lock,
        // T7 star, T8 coin, T9-T13 world badges (worlds 0-4), T14 tutorial badge, T15 bonus badge.
        static SetBuilder menuSet() {
            SetBuilder s = new SetBuilder(false);
            Img title = panel(160, 40, rgb(0x2A1706), EDGE);
            for (int i = 0; i < 5; i++) {
                title.paste(itemImage(new int[] {0, 1, 2, 3, 4}[i], 16), 14 + 28 * i, 12);
            }
            s.tile(title, 0, 0);
            s.tile(new Img(16, 14).fill(0, 0, 16, 14, rgb(0x6A4A10)).fill(0, 0, 16, 1, EDGE).fill(0, 13, 16, 1, EDGE), 0, 0);
            Img left = new Img(7, 11);
            for (int i = 0; i < 6; i++) {
                left.fill(i, 5 - i, 1, 1 + 2 * i, EDGE);
            }
            s.tile(left, 0, 0);
            Img right = new Img(7, 11);
            for (int i = 0; i < 6; i++) {
                right.fill(6 - i, 5 - i, 1, 1 + 2 * i, EDGE);
            }
            s.tile(right, 0, 0);
            Img box = new Img(10, 10).rect(0, 0, 10, 10, INK);
            s.tile(new Img(10, 10).rect(0, 0, 10, 10, INK).fill(2, 2, 6, 6, rgb(0x60E060)), 0, 0);
            s.tile(box, 0, 0);
            Img lock = new Img(12, 14).fill(1, 6, 10, 8, rgb(0x909090)).rect(3, 1, 6, 7, rgb(0x909090));
            s.tile(lock.outline(rgb(0x303030)), 0, 0);
            s.tile(star(12, rgb(0xFFD030), rgb(0x8A5A00)), 0, 0);
            s.tile(coin(12), 0, 0);
            int[][] worldColours = {{0x2E5A1E}, {0x1E3E5A}, {0x6A5228}, {0x404A5A}, {0x4A2A3A}, {0x1E4A48}, {0x5A2A5A}};
            String[] labels = {"1", "2", "3", "4", "5", "T", "B"};
            for (int i = 0; i < 7; i++) {
                Img badge = panel(24, 24, rgb(worldColours[i][0]), EDGE);
                badge.paste(text(labels[i], INK), 10, 8);
                s.tile(badge, 0, 0);
            }
            s.seqOf(2, 3);
            s.seqOf(7, 7);
            return s;
        }
    }
}
