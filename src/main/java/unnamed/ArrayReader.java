package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads arrays from pack entries and whole class path resources. Numbers are little-endian, like
 * ResourceStream.readShort.
 */
public final class ArrayReader {

    /**
     * Reads count bytes into dst from index 0, or into a new array when dst is null. Bytes past the
     * end of the entry stay 0.
     */
    public static byte[] readBytes(final ResourceStream in, final int count, byte[] dst) throws IOException {
        if (dst == null) {
            dst = new byte[count];
        }
        int done = 0;
        while (done < count) {
            final int got = in.read(dst, done, count - done);
            // Bytes not read keep their old values, which are 0 only in a new array.
            if (got <= 0) {
                break;
            }
            done += got;
        }
        return dst;
    }

    /**
     * Reads count little-endian shorts into dst from index off, or into a new array of off + count when
     * dst is null. For example bytes 34 12 give 0x1234.
     */
    public static short[] readShorts(final ResourceStream in, final int count, short[] dst, final int off) throws IOException {
        if (dst == null) {
            dst = new short[off + count];
        }
        // A short entry leaves the tail of raw at 0, so the missing shorts read as 0.
        final byte[] raw = readBytes(in, count << 1, null);
        for (int i = 0; i < count; ++i) {
            // Masking stops the low byte from sign-extending. Bytes FF 00 give 0x00FF, not -1.
            dst[off + i] = (short)((raw[i << 1] & 0xFF) | (raw[(i << 1) + 1] & 0xFF) << 8);
        }
        return dst;
    }

    /**
     * Returns the whole class path resource, e.g. "/hdr", or null when it is missing or cannot be
     * read.
     */
    public static byte[] readResource(final String path) {
        final InputStream src = SDKMIDlet.instance.getClass().getResourceAsStream(path);
        if (src == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[256];
            int got;
            // A read of 0 also ends the loop, like the end of the stream.
            while ((got = src.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, got);
            }
            return out.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
        finally {
            // The stream is closed on success and on failure alike.
            try {
                src.close();
            }
            catch (IOException ex) {}
        }
    }
}
