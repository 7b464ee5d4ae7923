import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
 *   23-127   sprite sets of SpriteBank slots 0-104 (placeholders, see Art)              font.txt (digits)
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
        Art.write(pack, glyphs);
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

        /**
         * Throws NoSuchElementException if nothing was put. Otherwise this is the highest id plus
         * one, so gaps below it are counted.
         */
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
                // An absent id records the current end as its start, the same start as the next
                // id, so it reads as length zero.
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
            // Keeps the low byte, so -1 writes 0xFF and larger values are cut without error. u16
            // and u32 behave the same way.
            out.write(v & 0xFF);
            return this;
        }

        Bytes u16(int v) {
            // Low byte first: 0x1234 writes 0x34 0x12.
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

        /**
         * Each "char X" line is followed by exactly ROWS pixel rows; '#' is ink and any other
         * character is blank. Lines outside glyphs are ignored.
         */
        static Glyphs read(Path p) throws IOException {
            Glyphs g = new Glyphs();
            List<String> all = Files.readAllLines(p);
            for (int i = 0; i < all.size(); i++) {
                String line = all.get(i);
                if (!line.startsWith("char ")) {
                    continue;
                }
                String name = line.substring(5);
                // "space" names ' '. Any other name uses only its first character.
                char c = name.equals("space") ? ' ' : name.charAt(0);
                // The first row sets the width. Every row must be at least that long or charAt
                // throws; longer rows are cut. A file ending inside a glyph throws.
                int w = all.get(i + 1).length();
                boolean[][] ink = new boolean[ROWS][w];
                for (int r = 0; r < ROWS; r++) {
                    String row = all.get(i + 1 + r);
                    for (int x = 0; x < w; x++) {
                        ink[r][x] = row.charAt(x) == '#';
                    }
                }
                // A later definition of the same character replaces the earlier one.
                g.map.put(c, ink);
                // Skips the pixel rows; the loop's i++ then moves past the last of them.
                i += ROWS;
            }
            return g;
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
            // Byte 1 is palette index 1 (ink). 0 is index 0, made transparent by tRNS.
            byte[][] cells = new byte[plain.h][plain.w];
            // Every character 32-126 must be in font.txt; layout already throws on the first
            // missing one.
            for (char c = FIRST; c < FIRST + COUNT; c++) {
                boolean[][] ink = glyphs.map.get(c);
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
            // Only palette 0 goes into the PNG. Ids 1-3 hold whole PLTE chunks (length, type,
            // data, CRC); id 1 repeats the PNG's own.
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
            // The metrics are 3 header bytes (line height 10, first char 32, count 95), then 5
            // bytes per glyph (u16 x, u16 y, u8 width): 3 + 95 * 5 = 478 bytes.
            m.u8(10).u8(FIRST).u8(COUNT);
            int x = 0, y = 0;
            for (int i = 0; i < COUNT; i++) {
                int w = glyphs.map.get((char) (FIRST + i))[0].length;
                // Starts a new row when the glyph would pass the right edge. A glyph wider than
                // 128 still does not fit, and filling cells then throws.
                if (x + w > s.w) {
                    x = 0;
                    y += 10;
                }
                s.at[i] = new int[] {x, y};
                m.u16(x).u16(y).u8(w);
                x += w;
            }
            // Adds the height of the last row, whose top is y.
            s.h = y + 10;
            s.metrics = m.toArray();
            return s;
        }
    }

    /** Palette PNG writer (colour type 3, 8 bits, index 0 transparent). */
    static final class Png {
        /**
         * cells must have h rows, each at least w bytes long.
         */
        static byte[] indexed(int w, int h, byte[][] cells, int[] palette) {
            Bytes png = new Bytes();
            png.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            be32(ihdr, w);
            be32(ihdr, h);
            // Bit depth 8 and colour type 3 (palette). Compression, filter and interlace are all
            // 0.
            ihdr.write(8);
            ihdr.write(3);
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            png.raw(chunk("IHDR", ihdr.toByteArray()));
            png.raw(chunk("PLTE", rgb(palette)));
            // A one-byte tRNS sets alpha 0 for palette index 0 only; later entries stay opaque.
            png.raw(chunk("tRNS", new byte[1]));
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter type 0 (None).
                raw.write(0);
                raw.write(cells[y], 0, w);
            }
            // Deflater's default output has a zlib wrapper, which IDAT data must have.
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Loops because the compressed data can exceed the 4096-byte buffer. end() frees the
            // native zlib memory.
            while (!d.finished()) {
                int n = d.deflate(buf);
                z.write(buf, 0, n);
            }
            d.end();
            png.raw(chunk("IDAT", z.toByteArray()));
            png.raw(chunk("IEND", new byte[0]));
            return png.toArray();
        }

        /**
         * 0xRRGGBB becomes three bytes R, G, B; any top byte is dropped.
         */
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
            // The length counts the data only. The CRC covers type and data but not the length, as
            // PNG requires.
            be32(c, data.length);
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            // type must be 4 ASCII characters; a shorter one throws.
            c.write(t, 0, 4);
            c.write(data, 0, data.length);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            be32(c, (int) crc.getValue());
            return c.toByteArray();
        }

        /**
         * ByteArrayOutputStream.write(int) keeps the low 8 bits, so no mask is needed.
         */
        static void be32(ByteArrayOutputStream o, int v) {
            o.write(v >>> 24);
            o.write(v >>> 16);
            o.write(v >>> 8);
            o.write(v);
        }
    }

    // ------------------------------------------------------------------------------------
    // Texts: texts.txt -> the table of BitmapFactory.loadLanguage.

    static final class Texts {
        static void write(Pack pack, Path p) throws IOException {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(p)) {
                // Lines are not trimmed, so a line of spaces is not skipped and then fails at the
                // tab search.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Lines are "id<TAB>text". Without a tab, indexOf gives -1 and substring throws.
                // The text is everything after the first tab, unchanged.
                int tab = line.indexOf('\t');
                // A repeated id keeps the last text.
                texts.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1));
            }
            // The table covers 0 up to the highest id; ids with no line get an empty string. A
            // file with no entries throws.
            int count = texts.lastKey() + 1;
            Bytes b = new Bytes();
            b.u16(count);
            for (int id = 0; id < count; id++) {
                String s = texts.get(id);
                // Characters outside Latin-1 are written as '?'.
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
                // Fields are id, program, tempo, then the notes.
                String[] t = line.split("\\s+");
                int id = Integer.parseInt(t[0]);
                int program = Integer.parseInt(t[1]);
                int tempo = Integer.parseInt(t[2]);
                Bytes track = new Bytes();
                delta(track, 0);
                track.u8(0xFF).u8(0x51).u8(3);
                // Tempo in beats per minute becomes microseconds per quarter: 120 gives 500000 =
                // 0x07A120, sent as 3 big-endian bytes. Tempo 0 throws. Tempo 3 or less gives more
                // than 24 bits (60000000 / 3 = 20000000 > 16777215), and only the low 24 are kept.
                int micros = 60000000 / tempo;
                track.u8(micros >> 16).u8(micros >> 8).u8(micros);
                delta(track, 0);
                // Program change on channel 0.
                track.u8(0xC0).u8(program);
                int rest = 0;
                for (int i = 3; i < t.length; i++) {
                    // note: name octave ':' sixteenths, e.g. C5:4 or G#4:2 or R:2 (rest);
                    // a '+' joins notes that sound together, e.g. C4+E4+G4:8
                    String[] nl = t[i].split(":");
                    // At 96 ticks per quarter, a sixteenth is 24 ticks, so C5:4 lasts 96 ticks,
                    // one quarter.
                    int ticks = Integer.parseInt(nl[1]) * 24;
                    if (nl[0].equals("R")) {
                        // Rests in a row add up and become the wait before the next note-on.
                        rest += ticks;
                        continue;
                    }
                    String[] chord = nl[0].split("\\+");
                    for (int k = 0; k < chord.length; k++) {
                        // Only the first chord note carries the wait, so all its notes start
                        // together.
                        delta(track, k == 0 ? rest : 0);
                        // Every event repeats its status byte. Note-on uses velocity 100 and
                        // note-off uses 64.
                        track.u8(0x90).u8(note(chord[k])).u8(100);
                    }
                    for (int k = 0; k < chord.length; k++) {
                        // The first note-off comes after the full length; the others follow at
                        // delta 0 so all notes end together.
                        delta(track, k == 0 ? ticks : 0);
                        track.u8(0x80).u8(note(chord[k])).u8(64);
                    }
                    rest = 0;
                }
                // A trailing rest delays end-of-track, so the file's length includes it.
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
                // The track length counts the body only.
                Png.be32(midi, body.length);
                midi.write(body, 0, body.length);
                pack.put(id, midi.toByteArray());
            }
        }

        /**
         * Turns a name plus a one-digit octave into a MIDI key, with C4 = 60. "C#4" finds "C#" at
         * index 2 of NAMES, 2 / 2 = 1, so the key is 12 * 5 + 1 = 61; "G#4" gives 16 / 2 = 8, so
         * 68. Only the last character is the octave (0-9). An unlisted name gives indexOf -1, and
         * -1 / 2 is 0, so it plays as C.
         */
        static int note(String s) {
            String name = s.substring(0, s.length() - 1);
            int octave = s.charAt(s.length() - 1) - '0';
            int k = NAMES.indexOf(name.length() == 1 ? name + " " : name);
            return 12 * (octave + 1) + k / 2;
        }

        /**
         * Writes v as a MIDI variable-length quantity: 7 bits per byte, most significant group
         * first, with the high bit set on every byte but the last. The groups are stacked low
         * group first in an int and sent from its low byte; e.g. 200 builds 0x4881 and is written
         * 0x81 0x48. An int holds four groups, so v must stay below 0x10000000. A negative v sends
         * only its low 7 bits.
         */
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
        final World[] worlds = new World[5];
        final List<Level> levels = new ArrayList<>();

        static Levels read(Path p) throws IOException {
            Levels all = new Levels();
            List<String> src = Files.readAllLines(p);
            Level cur = null;
            for (int i = 0; i < src.size(); i++) {
                String line = src.get(i).trim();
                // '#' starts a comment anywhere on a line, except inside board rows.
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash).trim();
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] t = line.split("\\s+");
                // Level keywords apply to the last level line. Before any level line, or after a
                // world line, cur is null and they throw. Unknown first words are ignored.
                switch (t[0]) {
                    case "world": {
                        World w = new World();
                        // n must be 0-4.
                        int n = Integer.parseInt(t[1]);
                        // awards and challenge may come in any order, and other tokens are
                        // skipped. Awards not given stay -1 and are written as 0xFF.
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
                        // The line is "kind world level" or "kind level"; in the second form world
                        // stays 0.
                        if (t.length == 3) {
                            cur.world = Integer.parseInt(t[1]);
                            cur.level = Integer.parseInt(t[2]);
                        } else {
                            cur.level = Integer.parseInt(t[1]);
                        }
                        all.levels.add(cur);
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
                        // hardTime defaults to time.
                        cur.hardTime = t.length > 2 ? Integer.parseInt(t[2]) : cur.time;
                        break;
                    case "items":
                    case "hard-items": {
                        List<int[]> list = new ArrayList<>();
                        for (int k = 1; k < t.length; k++) {
                            // Each token is "a*b" with both parts integers. hard-items unset stays
                            // null, and data falls back to items.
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
                            // Exactly four values are read; extra ones are ignored and fewer
                            // throw.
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
                        // Rows are raw lines (trimmed, '#' kept) up to "end"; a missing "end"
                        // throws. The level's kind line must come first, since board reads
                        // cur.kind.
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
            // The first row sets the width. Shorter rows throw, and characters past the width are
            // ignored.
            b.w = rows.get(0).length();
            b.cell = new byte[b.h][b.w];
            b.item = new byte[b.h][b.w];
            for (int r = 0; r < b.h; r++) {
                String row = rows.get(r);
                for (int c = 0; c < b.w; c++) {
                    char ch = row.charAt(c);
                    b.cell[r][c] = -1;
                    b.item[r][c] = -1;
                    // Digits count only outside puzzles, and '_' and letters only inside them; any
                    // other character leaves no cell.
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
            // All five worlds must be declared; a missing one is null and meta throws.
            for (int w = 0; w < 5; w++) {
                pack.put(CLASSIC_META[w], meta(worlds[w]));
            }
            for (Level lv : levels) {
                boolean classic = lv.kind.equals("classic"), puzzle = lv.kind.equals("puzzle");
                // Classic: world 1 level 2 gives 254 + 1 + 6 = 261 for the data, 262 for the hard
                // data and 263 for the grid. Puzzle: world 0 level 0 gives 369 for the data, 370
                // for the grid and 371 for the item grid. Bonus and tutorial levels take two ids
                // each and ignore world. Nothing checks ranges, and put replaces, so a level
                // number past its block overwrites another record.
                int id = classic ? CLASSIC_META[lv.world] + 1 + 3 * lv.level
                        : puzzle ? 369 + 18 * lv.world + 3 * lv.level
                        : lv.kind.equals("bonus") ? 345 + 2 * lv.level : 459 + 2 * lv.level;
                pack.put(id, data(lv, false));
                if (classic) {
                    // id moves past the hard record so the grid still lands at id + 1.
                    pack.put(++id, data(lv, true));
                }
                // Every level needs a board line, or lv.board is null here and this throws.
                pack.put(id + 1, grid(lv.board.cell));
                if (puzzle) {
                    pack.put(id + 2, grid(lv.board.item));
                }
            }
        }

        /** 4 bytes ignored, s8 width, s8 height, rows of s8 (Game readByteMatrix). */
        static byte[] grid(byte[][] cells) {
            Bytes b = new Bytes();
            // These 4 bytes are skipped by the reader. Width and height are one byte each; rows
            // follow top to bottom, with -1 written as 0xFF.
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
            // Tag 9 takes 8 bytes: u8 kind, u32 value, u16 text.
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
            // Each tag 0 entry is 7 bytes: tag, u32, u16.
            b.u8(0).u32(0).u16(0);
            b.u8(0).u32(0).u16(0);
            if (!lv.kind.equals("puzzle")) {
                for (int[] kw : hard && lv.hardItems != null ? lv.hardItems : lv.items) {
                    b.u8(1).u8(kw[0]).u8(kw[1]);
                }
            }
            if (lv.kind.equals("classic")) {
                // With no goal line, goal stays -1 and is written as 0xFF.
                b.u8(2).u8(lv.goal).u32(lv.count);
            }
            if (lv.kind.equals("puzzle")) {
                // Puzzles ignore goal and count; tag 10 holds two zero bytes and then the moves.
                b.u8(10).u8(0).u8(0).u32(lv.moves);
            } else {
                b.u8(4).u16(hard ? lv.hardTime : lv.time);
            }
            if (!lv.kind.equals("tutorial")) {
                // Every level except tutorials needs a texts line, or t is null here and this
                // throws.
                int[] t = hard && lv.hardTexts != null ? lv.hardTexts : lv.texts;
                b.u8(3).u16(t[0]).u16(t[1]).u16(t[2]).u16(t[3]);
            }
            if (lv.kind.equals("puzzle")) {
                // Puzzles need a cursor line.
                b.u8(13).u8(lv.cursor[0]).u8(lv.cursor[1]);
            }
            // Steps come last for any kind that lists them.
            for (int[] s : lv.steps) {
                b.u8(11).u32(s[0]).u32(s[1]).u32(s[2]);
            }
            return b.toArray();
        }
    }

    // ------------------------------------------------------------------------------------
    // Images and sprite sets.

    /** An ARGB image of one colour; 0 is transparent. */
    static final class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h, int argb) {
            this.w = w;
            this.h = h;
            // Row-major: pixel (x, y) is px[y * w + x].
            px = new int[w * h];
            Arrays.fill(px, argb);
        }
    }

    static int rgb(int c) {
        return 0xFF000000 | c;
    }

    /**
     * One TileSet as TileSet.readPieces / readPixels read it, with the constructor flags in the
     * layout's first byte (SpriteBank.load reads it): 0x02 pixel modules, 0x08 cached as
     * images. Modules are pixel images, tiles are groups of placed modules (a tile of no
     * pieces draws nothing), sequences are lists of tiles shown one tick each.
     */
    static final class SetBuilder {
        final List<Img> modules = new ArrayList<>();
        final List<int[][]> tiles = new ArrayList<>();
        final List<int[]> seqs = new ArrayList<>();

        /** A tile of pieces {x, y, module}. */
        int tile(int[]... pieces) {
            tiles.add(pieces);
            return tiles.size() - 1;
        }

        /** A tile of one w x h module of colour c at x, y. */
        int tile(int x, int y, int w, int h, int c) {
            // Each call adds a new module, even for a repeated colour. Tiles that must share
            // pixels name an existing module through tile(int[]...).
            modules.add(new Img(w, h, rgb(c)));
            return tile(new int[] {x, y, modules.size() - 1});
        }

        /** Empty tiles up to index n - 1. */
        void blank(int n) {
            while (tiles.size() < n) {
                tiles.add(new int[0][]);
            }
        }

        /** A sequence showing the tiles in order, one tick each. */
        void seqOf(int... frames) {
            seqs.add(frames);
        }

        /** Sequences of the given lengths that show tile t in every frame. */
        void seqs(int t, int... lengths) {
            for (int n : lengths) {
                int[] f = new int[n];
                Arrays.fill(f, t);
                seqs.add(f);
            }
        }

        byte[] encode() {
            Bytes b = new Bytes();
            // 0x0A is the flags 0x08 | 0x02.
            b.u8(0x0A);
            b.u16(modules.size());
            for (Img m : modules) {
                // Widths and heights are one byte each, so a module side is at most 255 pixels.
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
            // x and y (s16), module and flags (u8) of every piece, field by field
            for (int field = 0; field < 4; field++) {
                for (int[][] t : tiles) {
                    for (int[] p : t) {
                        if (field < 2) {
                            // Negative offsets are written as s16 two's complement: -2 becomes
                            // 0xFFFE.
                            b.u16(p[field]);
                        } else {
                            b.u8(field == 2 ? p[2] : 0);
                        }
                    }
                }
            }
            b.u16(seqs.size());
            int frames = 0;
            for (int[] s : seqs) {
                b.u8(s.length);
                frames += s.length;
            }
            b.u16(frames);
            // dx, dy, tile, time and flags (u8) of every frame, field by field
            for (int field = 0; field < 5; field++) {
                for (int[] s : seqs) {
                    for (int f : s) {
                        // dx and dy are 0, time is 1 tick and flags are 0. The tile index is one
                        // byte.
                        b.u8(field == 2 ? f : field == 3 ? 1 : 0);
                    }
                }
            }
            // Pixels: 8-bit indices (depth 24) into one ARGB palette (format 129) that carries
            // the alpha; entry 0 is transparent.
            LinkedHashMap<Integer, Integer> colours = new LinkedHashMap<>();
            // Insertion order is the palette index. Seeding 0 first makes transparent pixels (ARGB
            // 0) always index 0. Every other colour gets the next index the first time it is met,
            // module by module and pixel by pixel.
            colours.put(0, 0);
            Bytes idx = new Bytes();
            for (Img m : modules) {
                for (int c : m.px) {
                    colours.putIfAbsent(c, colours.size());
                    idx.u8(colours.get(c));
                }
            }
            // The entry count is one byte, so a set may hold at most 255 palette entries,
            // transparent included; 256 would be written as 0.
            b.u8(24).u8(129).u8(1).u8(colours.size());
            for (int c : colours.keySet()) {
                b.u32(c);
            }
            for (Img m : modules) {
                // A module may have at most 65535 pixels; the largest here is 176 * 17 = 2992.
                b.u16(m.px.length);
            }
            // All modules' indices follow in module order, matching the counts above.
            return b.raw(idx.toArray()).toArray();
        }
    }

    // ------------------------------------------------------------------------------------
    // Art: the sprite set of every SpriteBank slot, as placeholders: a flat colour where a
    // player tells things apart (piece kinds, cell types, cursor states, soft-key actions,
    // stars, the time fill, player and rival), a flat fill where the code measures a tile, and
    // empty tiles elsewhere. Tiles cover every index the code draws; sequences keep the
    // lengths the code counts frames by.

    static final class Art {
        static Glyphs font;

        static final int PANEL = 0x2A1706, EDGE = 0xB39433, PLATE = 0x22305A, TIME = 0x40C040;

        static void write(Pack pack, Glyphs glyphs) {
            // digits reads font, so it must be set before any build.
            font = glyphs;
            for (int slot = 0; slot < SLOTS; slot++) {
                pack.put(FIRST_SPRITE + slot, build(slot).encode());
            }
        }

        static SetBuilder build(int slot) {
            // Slots 45-78 are item kinds 0-33, one per ITEM_COLOUR entry, checked before the
            // switch.
            if (slot >= 45 && slot <= 78) {
                return item(slot - 45);
            }
            switch (slot) {
                case 0: return softKeys();
                case 6: return stars();
                case 7: return panels();
                case 11: return shop();
                case 12: return blank(5, 5, 2, 5);
                case 13: return cutsceneBar();
                case 14: return hintArrows();
                case 15: return hud();
                case 16: return timer();
                case 17: return cursor();
                case 18: return digits("0123456789:%x-");
                case 19: return digits("0123456789:+x-");
                case 33: return cells();
                case 34: case 35: return blank(3, 4, 2, 2, 2, 2, 2, 2);
                case 36: return blank(3, 3, 4, 3, 2, 2, 2, 2);
                case 37: case 39: return blank(4, 2, 3, 4, 4, 3, 2, 2);
                case 38: case 40: return blank(3, 3, 4, 2, 2, 2, 2, 2);
                case 41: case 42: case 43: case 44: return blank(6, 6, 2, 6);
                case 79: return blank(2, 10, 2);
                case 81: return blank(3, 4, 3);
                case 98: return blank(2, 2, 2, 2, 2, 2, 2);
                // The default is one sequence of two empty frames.
                default: return blank(2);
            }
        }

        /**
         * A set that shows nothing: 64 empty tiles (the most the code draws is tile 60, a board
         * overlay of slot 97) and sequences of the given lengths.
         */
        static SetBuilder blank(int... lengths) {
            SetBuilder s = new SetBuilder();
            s.blank(64);
            s.seqs(0, lengths);
            return s;
        }

        // --- slot 0: soft keys ---------------------------------------------------------
        // T0/T1 key plates (left/right), T2+a the mark of action a (0 accept, 1 back, 2 close,
        // 3 menu), T7 coin plate (drawn mirrored on the right) and T8 its coin (action 5),
        // T9/T10 extra move ready/not ready (action 7).
        static SetBuilder softKeys() {
            SetBuilder s = new SetBuilder();
            s.tile(0, 0, 26, 16, PLATE);
            // The right plate reuses module 0.
            s.tile(new int[] {0, 0, 0});
            for (int c : new int[] {0x40C040, 0xE08020, 0xD03030, 0x4080E0}) {
                s.tile(6, 4, 14, 8, c);
            }
            // Adds the empty T6 so the coin plate lands at T7.
            s.blank(7);
            s.tile(0, 0, 44, 16, PLATE);
            s.tile(3, 3, 10, 10, 0xE8B828);
            s.tile(6, 4, 14, 8, 0x60E0E0);
            s.tile(6, 4, 14, 8, 0x707070);
            return s;
        }

        // --- slot 6: T2/T3 scroll arrows (empty), T4 empty star, T5 earned star ----------
        static SetBuilder stars() {
            SetBuilder s = new SetBuilder();
            s.blank(4);
            s.tile(0, 0, 12, 12, 0x403828);
            s.tile(0, 0, 12, 12, 0xFFD030);
            return s;
        }

        // --- slot 7: panel edges: T15 corner (empty), T16 top/bottom strip, T17/T18 side strips
        static SetBuilder panels() {
            SetBuilder s = new SetBuilder();
            s.blank(16);
            s.tile(0, 0, 8, 6, EDGE);
            s.tile(0, 0, 4, 8, EDGE);
            s.tile(0, 0, 4, 8, EDGE);
            return s;
        }

        // --- slot 11: shop panel ----------------------------------------------------------
        // T0 top, T1 row, T2 bottom (two pieces: base and foot), T3 coin and T4 decoration
        // (empty).
        static SetBuilder shop() {
            SetBuilder s = new SetBuilder();
            s.tile(0, 0, 176, 8, PANEL);
            s.tile(0, 0, 176, 17, PANEL);
            // This module has no tile of its own; it is used only as T2's second piece.
            s.modules.add(new Img(176, 4, rgb(PANEL)));
            // piece 0 is the base and piece 1 the foot (getTileHeight(2, 0) and (2, 1))
            s.tile(new int[] {0, 0, 0}, new int[] {0, 8, 2});
            s.blank(5);
            return s;
        }

        // --- slot 13: cutscene bar: T1 a segment of the time fill; S0 the bar (empty) ----
        static SetBuilder cutsceneBar() {
            SetBuilder s = new SetBuilder();
            s.blank(1);
            s.tile(0, 0, 6, 4, TIME);
            s.seqs(0, 4, 2);
            return s;
        }

        // --- slot 14: hint arrows: T0 (S0, S2) a swap to the right, T1 (S1, S3) a swap down
        static SetBuilder hintArrows() {
            SetBuilder s = new SetBuilder();
            // An 18 pixel cell puts (18, 4) on its right and (4, 18) below it.
            s.tile(18, 4, 9, 9, 0xFFF060);
            s.tile(4, 18, 9, 9, 0xFFF060);
            s.seqs(0, 4);
            s.seqs(1, 4);
            s.seqs(0, 2);
            s.seqs(1, 2);
            return s;
        }

        // --- slot 15: HUD: T12/T13 the player's panel, T14/T15 the rival's; S0 the energy
        // pay-out and S1 (empty).
        static SetBuilder hud() {
            SetBuilder s = new SetBuilder();
            s.blank(12);
            s.tile(0, 0, 74, 20, 0x2050A0);
            s.tile(new int[] {0, 0, 0});
            s.tile(0, 0, 74, 20, 0xA02020);
            s.tile(new int[] {0, 0, 1});
            // Adds the empty T16.
            s.blank(17);
            s.seqs(0, 4, 6);
            return s;
        }

        // --- slot 16: timer ----------------------------------------------------------------
        // T2-T5 a segment of the time fill (7 pixels apart), T18 fill, T19 bonus fill, T20
        // warning fill (2 pixels apart); S0-S7 the current segment, S1 the segment pop of
        // particle kind 13.
        static SetBuilder timer() {
            SetBuilder s = new SetBuilder();
            s.blank(2);
            s.tile(0, 0, 6, 4, TIME);
            for (int i = 3; i < 6; i++) {
                // T3-T5 reuse module 0.
                s.tile(new int[] {0, 0, 0});
            }
            // Pads T6-T17 so the fills land at T18-T20.
            s.blank(18);
            s.tile(0, 0, 2, 4, TIME);
            s.tile(0, 0, 2, 4, 0x40A0FF);
            s.tile(0, 0, 2, 4, 0xFF3020);
            s.seqs(2, 4, 4, 4, 4, 2, 2, 2, 2);
            return s;
        }

        // --- slot 17: cursor -----------------------------------------------------------------
        // A frame around the cell in one colour per state: S0 white (normal), S1/S2 yellow
        // (idle), S3 and S5 green (selected, hold to select; T6 its still frame), S4 red
        // (refused), S6 grey (paused), S7-S14 white.
        static SetBuilder cursor() {
            SetBuilder s = new SetBuilder();
            for (int c : new int[] {0xFFFFFF, 0xFFE060, 0xFF4030, 0x808080}) {
                frame(s, c);
            }
            s.blank(6);
            frame(s, 0x60FF60);
            s.seqs(0, 2);
            s.seqs(1, 2, 2);
            s.seqs(6, 2);
            s.seqs(2, 3);
            s.seqs(6, 4);
            s.seqs(3, 2);
            s.seqs(0, 2, 2, 2, 2, 2, 2, 2, 2);
            return s;
        }

        /** A tile of four 2 pixel bars framing an 18 pixel cell from 2 pixels out. */
        static void frame(SetBuilder s, int c) {
            int m = s.modules.size();
            s.modules.add(new Img(22, 2, rgb(c)));
            s.modules.add(new Img(2, 18, rgb(c)));
            // The horizontal bars span x -2 to 19, and the vertical bars cover y 0-17 at x -2 and
            // 18.
            s.tile(new int[] {-2, -2, m}, new int[] {-2, 18, m}, new int[] {-2, 0, m + 1}, new int[] {18, 0, m + 1});
        }

        // --- slots 18/19: digits ---------------------------------------------------------------
        // Modules 0-9 digits, 10 ':', 11 '+' (19) or '%' (18), 12 'x', 13 '-'; tile i = module i.
        static SetBuilder digits(String glyphs) {
            SetBuilder s = new SetBuilder();
            for (int i = 0; i < glyphs.length(); i++) {
                boolean[][] ink = font.map.get(glyphs.charAt(i));
                int w = ink[0].length;
                // A 1 pixel transparent border around the glyph, so the module is width + 2 by 9.
                Img m = new Img(w + 2, 9, 0);
                // Only glyph rows 0-6 are copied, into module rows 1-7.
                for (int r = 0; r < 7; r++) {
                    for (int c = 0; c < w; c++) {
                        if (ink[r][c]) {
                            m.px[(r + 1) * m.w + c + 1] = rgb(0xFFFFFF);
                        }
                    }
                }
                s.modules.add(m);
                s.tile(new int[] {0, 0, i});
            }
            return s;
        }

        // --- slot 33: cell tiles by cell type (0 stone, 2 blocking, 3 marked, 6/7 gold) -----
        static final int[] CELL = {0x56627A, 0x4A8A9A, 0x7A5030, 0xA03040, 0x3A7A50, 0x2A2E3A, 0xD8A828, 0xE07A28, 0x707070};

        static SetBuilder cells() {
            SetBuilder s = new SetBuilder();
            for (int c : CELL) {
                // The tile index equals the cell type; 18 pixels matches the cursor frame.
                s.tile(0, 0, 18, 18, c);
            }
            return s;
        }

        // --- slots 45-78: item kinds ---------------------------------------------------------------
        // T0 the piece, a square in the middle of its cell (the cell's type shows around it),
        // T9/T28 the kind found/not found (HUD), other tiles empty. Sequences: S0-S9 (S5 the
        // flight to the HUD, S7 dropping in), S10-S22 the Animator's shine, states 1-11 and big
        // clear; a negative length ends on an empty frame.
        static final int[] ITEM_COLOUR = {
            0xE02828, 0x2860E8, 0x28B840, 0xF0D020, 0x9840D8,   // 0-4
            0x303030, 0x008080, 0xFFFFFF,                        // 5 bomb, 6 rainbow, 7 flash
            0xF08820, 0x30D8E0, 0x8080FF, 0xF070B0, 0x8A5A30,   // 8-12
            0xA0E020, 0x203A80,                                  // 13, 14
            0x909090, 0xC8A020, 0xB0E8FF,                        // 15 stone, 16 key, 17 ice
            0xE8B828, 0xD0A020, 0xF0C840, 0xC09018,              // 18-21 coins
            0xC0C8D0, 0xE0B060, 0x60D0A0, 0xE06080,              // 22-25 rings
            0x40A0A0, 0xA04040, 0x4060C0, 0x80A040,              // 26-29 masks
            0xE8D8B0, 0xD8C090, 0xF0E0C0, 0xC8B080};             // 30-33 scrolls
        static final int[] ITEM_SEQ = {2, 2, 2, 2, 4, 10, -4, 3, 2, 4, 4, 2, 2, 3, 4, 2, -3, -4, 4, -3, -3, 3, -5};

        static SetBuilder item(int k) {
            SetBuilder s = new SetBuilder();
            // A 12 pixel square at (3, 3) leaves 3 pixels of the 18 pixel cell on each side.
            s.tile(3, 3, 12, 12, ITEM_COLOUR[k]);
            s.blank(9);
            s.tile(0, 0, 10, 10, ITEM_COLOUR[k]);
            s.blank(28);
            s.tile(0, 0, 10, 10, 0x505050);
            for (int n : ITEM_SEQ) {
                int[] f = new int[Math.abs(n)];
                if (n < 0) {
                    // The last frame shows T1, which is empty; the rest show T0.
                    f[f.length - 1] = 1;
                }
                s.seqOf(f);
            }
            return s;
        }
    }
}
