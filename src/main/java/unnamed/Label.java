package unnamed;

/**
 * A mutable piece of text, usually a localised string put in by BitmapFactory.loadLabel. '%' marks
 * a placeholder for join and withValue, and '|' forces a line break in BitmapFactory.wrapText.
 */
public final class Label {
    static final char PLACEHOLDER = '%';
    static final char LINE_BREAK = '|';
    StringBuffer text;

    public Label() {
        text = new StringBuffer();
    }

    public Label(final String content) {
        text = new StringBuffer(content);
    }

    /**
     * Reserves capacity characters, of which the first used are in use (callers pass 0, giving an
     * empty label).
     */
    public Label(final int capacity, final int used) {
        text = new StringBuffer(capacity);
        // A used count above 0 pads the label with NUL characters.
        text.setLength(used);
    }

    /**
     * Appends other's text in place and returns this.
     */
    public final Label append(final Label other) {
        // The other text is copied to a String first, so appending a label to itself doubles it.
        text.append(other.text.toString());
        return this;
    }

    public final Label append(final String more) {
        text.append(more);
        return this;
    }

    /**
     * Returns a new label holding this text followed by other's; this label is unchanged.
     */
    public final Label concat(final Label other) {
        final Label result = new Label(text.toString());
        return result.append(other);
    }

    /**
     * Fills the '%' placeholders in order with the values, in place, and returns this. Values left
     * over are appended as they are, and placeholders left over stay '%'. For example "Level % of
     * %" with {"3", "150"} gives "Level 3 of 150".
     */
    public final Label join(final Label[] values) {
        final int count = values.length;
        // The 8 characters per value only pre-size the buffer; longer values still fit.
        final StringBuffer out = new StringBuffer(text.length() + 8 * count);
        int next = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == PLACEHOLDER && next < count) {
                out.append(values[next].text.toString());
                ++next;
            }
            else {
                out.append(c);
            }
        }
        while (next < count) {
            out.append(values[next].text.toString());
            ++next;
        }
        // The result is built in a new buffer, so a '%' inside a value is never filled in turn.
        text = out;
        return this;
    }

    /**
     * Puts number in place of the first '%', or appends it when there is none, in place, and returns
     * this. For example "Moves: %" with 12 gives "Moves: 12".
     */
    public final Label withValue(final int number) {
        // A negative number goes in with its minus sign, for example -5 gives "Moves: -5".
        final String value = String.valueOf(number);
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == PLACEHOLDER) {
                text.deleteCharAt(i);
                text.insert(i, value);
                return this;
            }
        }
        text.append(value);
        return this;
    }

    public final int length() {
        return text.length();
    }

    /**
     * Returns the characters from..to as a new label, for offsets from BitmapFactory.wrapText:
     * the line break that ends a wrapped line (one '|', then spaces) is left out, so
     * substring(lines[i], lines[i + 1]) is exactly line i.
     */
    public final Label substring(int from, int to) {
        // Out-of-range offsets are clamped, and a from past to gives an empty label.
        if (from < 0) {
            from = 0;
        }
        if (to > text.length()) {
            to = text.length();
        }
        to = lineEnd(text, from, to);
        final Label result = new Label(Math.max(to - from, 0), 0);
        for (int i = from; i < to; ++i) {
            result.text.append(text.charAt(i));
        }
        return result;
    }

    /**
     * End of the visible part of the range from..to: one trailing '|' and then trailing spaces
     * are dropped. For example "go |" gives the end of "go".
     */
    static int lineEnd(final StringBuffer buffer, final int from, int to) {
        // Only one '|' is dropped, so "a||" gives the end of "a|".
        if (to > from && buffer.charAt(to - 1) == LINE_BREAK) {
            --to;
        }
        while (to > from && buffer.charAt(to - 1) == ' ') {
            --to;
        }
        return to;
    }

    public final String toString() {
        return text.toString();
    }
}
