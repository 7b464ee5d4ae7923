package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Platform helpers: stream skipping and reading for ResourceStream, image decoding, the frame
 * renderer, the saved record, and text: bitmap fonts, the language text tables named by /hdr,
 * word wrapping and drawing. Text is drawn on TileSet.getRenderer(), which Display2.render sets
 * to the frame's renderer.
 */
public final class BitmapFactory {
    static SDKMIDlet midlet;
    static String resourcePrefix;

    private static final String STORE_NAME = "save";

    private static BitmapFont currentFont;
    // pack id of each language's text table, from /hdr
    private static int[] languageTables;
    // texts of the applied language, indexed by text id
    private static String[] texts;

    /**
     * A font: one glyph image and, for each character from firstChar, the glyph's cell in it.
     */
    private static final class BitmapFont {
        Bitmap glyphs;
        int height;
        int firstChar;
        int count;
        int[] glyphX;
        int[] glyphY;
        int[] glyphWidth;

        /**
         * Pixels from this character to the next: glyph width + 1. Characters the font lacks
         * advance like ' ', and '|' is measured as a space.
         */
        final int advance(char c) {
            // The line separator takes up a space's width but draws no glyph.
            if (c == Label.LINE_BREAK) {
                c = ' ';
            }
            int i = c - firstChar;
            if (i < 0 || i >= count) {
                // Characters outside the font fall back to the space's width.
                i = ' ' - firstChar;
                if (i < 0 || i >= count) {
                    // If the font has no space either, the character takes no width.
                    return 0;
                }
            }
            // The +1 is the gap between glyphs, so a whole label is 1 px wider than its last
            // glyph's ink.
            return glyphWidth[i] + 1;
        }
    }

    public static void init(final SDKMIDlet app) {
        midlet = app;
        // Pack files are "/index" and "/df<E>_0" at the root of the class path.
        resourcePrefix = "";
    }

    /**
     * Skips exactly count bytes, reading when skip makes no progress, or stops at the end of the
     * stream.
     */
    public static void skipTo(final InputStream in, final int count) throws IOException {
        skipBytes(in, count);
    }

    /**
     * Skips up to count bytes and returns how many were skipped, fewer only at the end of the stream.
     */
    public static long skipBytes(final InputStream in, final long count) throws IOException {
        long done = 0L;
        while (done < count) {
            final long skipped = in.skip(count - done);
            if (skipped > 0L) {
                done += skipped;
            }
            else {
                // skip may return 0 before the end. One read either makes progress or shows that
                // the stream has ended.
                if (in.read() < 0) {
                    break;
                }
                ++done;
            }
        }
        return done;
    }

    /**
     * Reads until len bytes are in buffer at off or the stream ends. Returns the count, or -1
     * when the stream ended before any byte.
     */
    public static int readInto(final InputStream in, final byte[] buffer, final int off, final int len) throws IOException {
        int done = 0;
        while (done < len) {
            final int got = in.read(buffer, off + done, len - done);
            if (got < 0) {
                // A partial read still returns what arrived, so callers must check the count
                // against len.
                return (done == 0) ? -1 : done;
            }
            done += got;
        }
        return done;
    }

    /**
     * Decodes the PNG in data[off..off+len).
     */
    public static Bitmap decode(final byte[] data, final int off, final int len) {
        return new Bitmap(Image.createImage(data, off, len));
    }

    /**
     * Decodes the PNG making up the rest of the entry.
     */
    public static Bitmap decodeStream(final ResourceStream in) throws IOException {
        final byte[] data = ArrayReader.readBytes(in, in.available(), null);
        return decode(data, 0, data.length);
    }

    /**
     * An empty bitmap whose image is set later with setImage. TileSet passes 1; the value is not
     * used.
     */
    public static Bitmap createBitmap(final int kind) {
        return new Bitmap(null);
    }

    /**
     * The renderer GameScreen paints each frame with.
     */
    public static ImageRenderer createRenderer() {
        return new ImageRenderer();
    }

    /**
     * Runs every frame after the screen is cleared and before the phase draws: the frame starts
     * with the default font (fonts[0]) current.
     */
    public static void selectDefaultFont(final ImageRenderer renderer) {
        currentFont = (BitmapFont)Display2.fonts[0];
    }

    /**
     * True when no saved record recId exists yet (Display2.init then writes its defaults).
     */
    public static boolean isRecordMissing(final int recId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            final byte[] data = store.getRecord(recId);
            // An empty record counts as missing. Any failure, such as no store yet or an unknown
            // id, also reads as missing.
            return data == null || data.length == 0;
        }
        catch (Exception ex) {
            return true;
        }
        finally {
            closeStore(store);
        }
    }

    /**
     * The saved record recId, or null when it cannot be read.
     */
    public static byte[] loadRecord(final int recId) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            data = store.getRecord(recId);
        }
        catch (Exception ex) {}
        finally {
            closeStore(store);
        }
        return data;
    }

    /**
     * Writes data as record recId, replacing it or creating it.
     */
    public static void saveRecord(final int recId, final byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // Ids up to getNextRecordID() - 1 already exist and are overwritten. addRecord takes
            // the next id, which equals recId only when records are first saved in id order.
            if (store.getNextRecordID() > recId) {
                store.setRecord(recId, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
        }
        catch (Exception ex) {
            // A failed save is only logged, and the old record, if any, is kept.
            System.out.println(new StringBuffer(" ERROR @ SAVE :: ").append(ex).toString());
        }
        finally {
            closeStore(store);
        }
    }

    private static void closeStore(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Reads /hdr: u8 language count, then a u16 pack id per language for its text table. Keeps
     * the ids and returns the count.
     */
    public static int parseHeader(final byte[] header) {
        final int count = header[0] & 0xFF;
        languageTables = new int[count];
        for (int i = 0; i < count; ++i) {
            // Little-endian pairs. Header 02 07 00 08 01 gives two languages with tables 7 and
            // 264.
            languageTables[i] = (header[1 + 2 * i] & 0xFF) | (header[2 + 2 * i] & 0xFF) << 8;
        }
        return count;
    }

    /**
     * Maps the saved language index to one to apply: a valid index is kept, otherwise the first
     * language is chosen.
     */
    public static int validLanguage(final int language) {
        // parseHeader must have run first, or languageTables is null.
        if (language >= 0 && language < languageTables.length) {
            return language;
        }
        return 0;
    }

    /**
     * Loads language's text table from the pack: u16 count, then per text a u16 byte length
     * and ISO-8859-1 bytes.
     */
    public static void loadLanguage(final int language) {
        try {
            final ResourceStream in = new ResourceStream(languageTables[language]);
            // Masked so that counts and lengths read as unsigned, 0 to 65535.
            final int count = in.readShort() & 0xFFFF;
            final String[] table = new String[count];
            for (int i = 0; i < count; ++i) {
                final int length = in.readShort() & 0xFFFF;
                final byte[] raw = ArrayReader.readBytes(in, length, null);
                final char[] chars = new char[length];
                for (int j = 0; j < length; ++j) {
                    // ISO-8859-1 maps each byte to the char of the same value.
                    chars[j] = (char)(raw[j] & 0xFF);
                }
                table[i] = new String(chars);
            }
            in.close();
            // The table is swapped in only once it is fully read. After an IOException the
            // previous texts stay.
            texts = table;
        }
        catch (IOException ex) {}
    }

    /**
     * Display2.loadHeader calls this with 1 after it has applied a language; nothing is left to do.
     */
    public static void setMode(final int mode) {
    }

    /**
     * Builds a font from its glyph image and metrics: u8 height, u8 first character, u8 count,
     * then per glyph u16 x, u16 y, u8 width (its cell in glyphs, height pixels tall).
     */
    public static Object loadFont(final Bitmap glyphs, final byte[] metrics) {
        final BitmapFont font = new BitmapFont();
        font.glyphs = glyphs;
        font.height = metrics[0] & 0xFF;
        font.firstChar = metrics[1] & 0xFF;
        // The count is capped by the 5-byte entries actually present. 13 bytes of metrics hold at
        // most 2 glyphs.
        font.count = Math.min(metrics[2] & 0xFF, (metrics.length - 3) / 5);
        font.glyphX = new int[font.count];
        font.glyphY = new int[font.count];
        font.glyphWidth = new int[font.count];
        for (int i = 0; i < font.count; ++i) {
            final int entry = 3 + 5 * i;
            font.glyphX[i] = (metrics[entry] & 0xFF) | (metrics[entry + 1] & 0xFF) << 8;
            font.glyphY[i] = (metrics[entry + 2] & 0xFF) | (metrics[entry + 3] & 0xFF) << 8;
            font.glyphWidth[i] = metrics[entry + 4] & 0xFF;
        }
        return font;
    }

    /**
     * Makes font (one of Display2.fonts) the current font for the text calls below.
     */
    public static void selectFont(final Object font) {
        currentFont = (BitmapFont)font;
    }

    /**
     * Line height of the current font.
     */
    public static int getFontHeight() {
        return currentFont.height;
    }

    /**
     * Width of the label in the current font, the sum of its characters' advances.
     */
    public static int measureLabel(final Label label) {
        return measure(currentFont, label.text, 0, label.text.length());
    }

    private static int measure(final BitmapFont font, final StringBuffer text, final int from, final int to) {
        int width = 0;
        for (int i = from; i < to; ++i) {
            width += font.advance(text.charAt(i));
        }
        return width;
    }

    /**
     * Draws the label on one line in the current font. The anchor uses the lcdui bits: HCENTER 1
     * (wins over the others), RIGHT 8, else left; VCENTER 2, BOTTOM 32 or BASELINE 64, else top,
     * so anchors without a vertical bit (1, 5) are top-aligned. '|' shows as a space.
     */
    public static void drawLabel(final Label label, final int x, final int y, final int anchor) {
        drawRange(label.text, 0, label.text.length(), x, y, anchor);
    }

    private static void drawRange(final StringBuffer text, final int from, final int to, int x, int y, final int anchor) {
        final BitmapFont font = currentFont;
        final ImageRenderer renderer = TileSet.getRenderer();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down, so odd widths sit 1 px right of centre.
            x -= measure(font, text, from, to) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(font, text, from, to);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.height >> 1;
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= font.height;
        }
        for (int i = from; i < to; ++i) {
            final char c = text.charAt(i);
            final int glyph = c - font.firstChar;
            // The separator and characters outside the font draw nothing but still advance.
            if (glyph >= 0 && glyph < font.count && c != Label.LINE_BREAK) {
                renderer.drawImage(font.glyphs, font.glyphX[glyph], font.glyphY[glyph], font.glyphWidth[glyph], font.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += font.advance(c);
        }
    }

    /**
     * Word-wraps the label to width pixels in font (null: the current font); separator ('|')
     * forces a break, so "a||b" has an empty middle line. Lines break after the last space that
     * fits, or inside a word longer than the width. Returns
     * {lineCount, start of line 1, ..., start of line n, end of text, widest line in pixels}:
     * line i (1-based) is label.substring(r[i], r[i + 1]), and r[r.length - 2] is the end.
     */
    public static short[] wrapText(final Label label, final Object font, final int width, final short separator) {
        final BitmapFont activeFont = (font != null) ? (BitmapFont)font : currentFont;
        final StringBuffer text = label.text;
        final int length = text.length();
        // Each line holds at least one character, so there are at most length lines.
        final short[] starts = new short[length + 1];
        int lines = 0;
        int widest = 0;
        int start = 0;
        // Empty text gives no lines, and the result is {0, 0, 0}.
        while (start < length) {
            int lineWidth = 0;
            int lastSpace = -1;
            int next = length;
            int i = start;
            for (; i < length; ++i) {
                final char c = text.charAt(i);
                if (c == separator) {
                    next = i + 1;
                    break;
                }
                final int advance = activeFont.advance(c);
                // Spaces never force a break, so trailing spaces may run past the width.
                if (c == ' ') {
                    lastSpace = i;
                }
                else if (lineWidth + advance - 1 > width && i > start) {
                    // Breaks at the last space, skipping the spaces after it, or else before
                    // this character.
                    if (lastSpace > start) {
                        next = lastSpace;
                        while (next < length && text.charAt(next) == ' ') {
                            ++next;
                        }
                    }
                    else {
                        next = i;
                    }
                    break;
                }
                lineWidth += advance;
            }
            // The short casts limit the text to 32767 characters.
            starts[lines++] = (short)start;
            final int visibleWidth = measure(activeFont, text, start, Label.lineEnd(text, start, next));
            if (visibleWidth > widest) {
                widest = visibleWidth;
            }
            start = next;
        }
        final short[] result = new short[lines + 3];
        result[0] = (short)lines;
        System.arraycopy(starts, 0, result, 1, lines);
        result[lines + 1] = (short)length;
        result[lines + 2] = (short)widest;
        return result;
    }

    /**
     * Draws count lines of a wrapText layout from firstLine (1-based), one font height apart from
     * y down, each placed with anchor like drawLabel.
     */
    public static void drawWrapped(final Label label, final short[] lines, final int firstLine, final int count, final int x, final int y, final int anchor) {
        final int lineCount = lines[0];
        final int height = getFontHeight();
        for (int row = 0; row < count; ++row) {
            final int i = firstLine - 1 + row;
            // A firstLine below 1 leaves that many rows blank at the top.
            if (i < 0) {
                continue;
            }
            if (i >= lineCount) {
                break;
            }
            final int from = lines[1 + i];
            drawRange(label.text, from, Label.lineEnd(label.text, from, lines[2 + i]), x, y + row * height, anchor);
        }
    }

    /**
     * Puts text textId of the applied language into dst, replacing its old content, and returns
     * dst; with dst null a new label is returned. Missing texts are empty.
     */
    public static Label loadLabel(final int textId, Label dst) {
        String value = "";
        // A language must have been loaded first, or texts is null.
        if (textId >= 0 && textId < texts.length) {
            value = texts[textId];
        }
        if (dst == null) {
            return new Label(value);
        }
        // The label's own StringBuffer is refilled, so holders of dst see the new text.
        dst.text.setLength(0);
        dst.text.append(value);
        return dst;
    }
}
