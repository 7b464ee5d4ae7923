/*
 * Reads resources out of packed data files, using an index resource that is parsed on first
 * construction. Each instance maps a resource id to a start offset and a length in a file whose
 * name is built from BitmapFactory.resourcePrefix, and bounds every read to that length. close
 * parks the underlying stream in a shared spare slot together with its end position, so the next
 * stream for the same file at a later offset skips forward instead of reopening the file.
 * loadBytes, loadAsset and loadMany wrap a whole read and, for bitmaps, the decode, and return
 * null on failure.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream
        extends InputStream {

    private static boolean initialized = false;

	private static int entryCount;
	private static int offsetSize;
	private static int maxLevel;
	private static int[] entryIds;
	private static int[][] entryLevels;

	private static int groupCount;
	private static boolean[][] groupMask;
	private static int[] groupOffset;
	private static int[][] groupItems;

	private static InputStream spareStream = null;
	private static int lastFile = -1;
	private static int lastOffset = -1;
	private static int lastVariant = -1;

	private InputStream stream;
	private int readCount = 0;
	private int startOffset;
	private int length;
	private int fileIndex;
	private int variant;
	private String path;

	private static final byte[] paletteChunkTag = {80, 76, 84, 69};

	/**
	 * Assembles byteCount bytes, low byte first: the bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readLittleEndian(final InputStream src,final  int byteCount) throws IOException {
        int value = 0;
        final int bits = byteCount << 3;

        for (int shift = 0; shift < bits; shift += 8)
            value |= (src.read() & 255) << shift;

        return value;
    }

	private static void loadIndex() {
		final InputStream src = SDKMIDlet.instance.getClass().getResourceAsStream( ("/" + BitmapFactory.resourcePrefix + "index") );

		try {
            // Index layout: one ignored byte, a 2-byte entry count, the byte width of offsets and
            // the level count, then for each entry a 2-byte id, maxLevel + 1 offsets and one
            // skipped offset.
            readLittleEndian(src, 1 );
			entryCount = readLittleEndian(src, 2 );
			offsetSize = readLittleEndian(src, 1 );
			maxLevel = readLittleEndian(src, 1 );
			entryIds = new int[entryCount];
			entryLevels = new int[entryCount][maxLevel + 1];

			for (int entry = 0; entry < entryCount; entry++) {
				entryIds[entry] = readLittleEndian(src, 2);

				for (int level = 0; level < maxLevel + 1; level++)
					entryLevels[entry][level] = readLittleEndian(src, offsetSize );

				readLittleEndian(src, offsetSize );
			}

			groupCount = readLittleEndian(src, 2 );

			// Bytes needed for one presence bit per level, rounded up: a maxLevel of 10 gives 1 +
			// 1 = 2 bytes.
			int bitfieldSize = maxLevel / 8;

			if (maxLevel % 8 > 0) bitfieldSize++;

			groupMask = new boolean[groupCount][maxLevel];
			groupOffset = new int[groupCount];
			groupItems = new int[groupCount][];

			for (int group = 0; group < groupCount; group++) {
				int presentBits = readLittleEndian(src, bitfieldSize );
				int numBits = 0;

				for (int i = 0; i < maxLevel; i++) {
					groupMask[group][i] = (presentBits & (1 << i)) != 0;

					if (groupMask[group][i]) numBits++;
				}

				// Each group stores its own offset and then one offset for each set bit, in level
				// order.
				groupOffset[group] = readLittleEndian(src, offsetSize );
				groupItems[group] = new int[numBits];
				int item = 0;

				for (int i = 0; i < maxLevel; i++)
					if (groupMask[group][i]) groupItems[group][(item++)] = readLittleEndian(src, offsetSize );


            }

			src.close();
        }
        catch (IOException e) {}

        // Set even after an IOException, so a failed parse is not retried.
        initialized = true;
    }

	private static int[] locateEntry(int targetId) {

        // Resource ids index groupOffset directly.
        final int startOff = groupOffset[targetId]; //absolute offset within pack file
        int entryIndex = 0;

        // Finds the first entry after index 0 whose id reaches the target while the previous id is
        // below it. With ids {0, 10, 20}, a target of 15 or 20 gives entry 2; if nothing matches,
        // the entry stays 0.
        for (int i = 0; i < entryCount; i++) {
			if (entryIds[i] >= targetId && i > 0 && entryIds[i - 1] < targetId) {
				entryIndex = i;
				break;
			}
        }

        int unitLen = 0;

		// An exact id match measures up to that entry's level-0 offset. Otherwise the length runs
		// to the next group's offset, so a target of 15 gives groupOffset[16] minus
		// groupOffset[15]; for the last group the length stays 0.
		if (targetId == entryIds[entryIndex]) {
            unitLen = entryLevels[entryIndex][0] - startOff; // distance between level 0 and the offset
        } else {
			targetId++;
			if (targetId < groupCount) unitLen = groupOffset[targetId] - startOff;
        }

        // The variant slot is always 0 here, so every path ends in _0.
        return new int[]{entryIndex, startOff, unitLen, 0};
    }

	public static byte[] loadBytes(int id) {
		try {
        	ResourceStream in = new ResourceStream(id);
			byte[] data = new byte[in.length];
			in.read(data);
            in.close();
            return data;
        }
		catch (IOException ex) { return null; }
	}

    public static Bitmap loadAsset(final int id) {
        try {
            final ResourceStream in = new ResourceStream(id);
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
        catch ( final Throwable t) {
            return null;
        }
    }

	public static Bitmap loadWithPalette(int paletteId) {
		return loadMany(0, new int[]{paletteId})[0];
	}

	public static final Bitmap[] loadMany(int id, int[] paletteIds) {
		try {

        	ResourceStream in = new ResourceStream(id);
			byte[] buffer = new byte[in.length];
			in.read(buffer);
			in.close();
			Bitmap[] bitmaps = new Bitmap[paletteIds.length];

            // Decodes the unmodified image first, and only for the first -1 entry, because the
            // patch loop below edits buffer in place.
            for (int j = 0; j < bitmaps.length; j++)
				if (paletteIds[j] == -1) {
					bitmaps[j] = BitmapFactory.decode(buffer, 0, buffer.length);
					break;
                }
            for (int j = 0; j < bitmaps.length; j++)
				if (paletteIds[j] != -1) {
					in = new ResourceStream(paletteIds[j]);
					byte[] palette = new byte[in.length];
					in.read(palette);
					in.close();

					// overwrite the image's palette chunk with the loaded one
					int pos;
					// Scans for the four bytes of paletteChunkTag. The copy then starts 4 bytes
					// before the match, so the palette bytes replace that region. Palettes patch
					// the same buffer in turn, so each decode sees its own palette written over
					// the earlier ones.
					for (pos = 0; pos < buffer.length - 4 && (buffer[pos] != paletteChunkTag[0] || buffer[pos + 1] != paletteChunkTag[1] || buffer[pos + 2] != paletteChunkTag[2] || buffer[pos + 3] != paletteChunkTag[3]); pos++);
					pos -= 4;
					System.arraycopy(palette, 0, buffer, pos, palette.length);

					bitmaps[j] = BitmapFactory.decode(buffer, 0, buffer.length);
                }

            return bitmaps;
        }
		catch (IOException ex) {
			return null;
        }
    }

	public ResourceStream(int id) throws IOException {

		if (!initialized) loadIndex();

        int[] location = locateEntry(id);
        fileIndex = location[0];
        startOffset = location[1];
		length = location[2];
        variant = location[3];
        path = ("/" + BitmapFactory.resourcePrefix + "df" + fileIndex + "_" + variant);

        // The spare stream is reused only for the same file and variant, and only when the target
        // is not behind where the last read stopped.
        // One lock for the parked stream: the sound thread (UpdateThread) reads sounds while the
        // game thread reads levels, and both must not take the same spare stream.
        synchronized (ResourceStream.class) {
            if (spareStream != null && fileIndex == lastFile && lastVariant == variant && lastOffset <= startOffset) {
				stream = spareStream;
				spareStream = null;
				// Skips only the gap: a stream parked at offset 150 and reused for a start of 200
				// skips 50 bytes.
				BitmapFactory.skipTo(stream, startOffset - lastOffset);
			} else {
				stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);

				// A freshly opened stream is moved forward to the resource's start offset.
				if (startOffset > 0) BitmapFactory.skipTo(stream, startOffset);
            }
        }

        readCount = 0;
	}

	public final void close() throws IOException {
		synchronized (ResourceStream.class) {
			// Closes the previously parked stream unless it is this one, so at most one stream
			// stays parked.
			if (spareStream != null && spareStream != stream)
				spareStream.close();

			spareStream = stream;
			lastFile = fileIndex;
			// Records where reading stopped: a start of 100 with 50 bytes read parks the stream at
			// 150.
			lastOffset = startOffset + readCount;
			lastVariant = variant;
		}
    }

	public final int read() throws IOException {
		if (readCount >= length) return -1;
		
		readCount++;
		return stream.read();
    }

	public final int read(byte[] buffer) throws IOException {		
		return read(buffer, 0, buffer.length);
    }

	public final int read(byte[] buffer,final int offset,final  int limit) throws IOException {
		if (readCount >= length) return -1;
		
		// Clamps the request to what remains: a length of 10 with 8 bytes read and a limit of 5
		// gives 2.
		final int count = (readCount + limit > length) ? (length - readCount) :  limit;
		
		final int got = BitmapFactory.readInto(stream, buffer, offset, count);
		
		if (got != -1) readCount += got;
		
		return got;
    }

	public final short readShort() throws IOException {
		// Joins two bytes, low byte first, and narrows the result to a signed short: the bytes
		// 0xFF and 0xFF give -1.
		return (short)((read() & 255) | (read() & 255) << 8);
    }

	public final int readInt() throws IOException {
		return read() | read() << 8 | read() << 16 | read() << 24;
    }

	public final int available() {
		return length - readCount;
    }

	public final long skip(long count) throws IOException {

		if ((count = BitmapFactory.skipBytes(stream, count)) > 0L) {
			// Skipped bytes count toward readCount, so available and the read limit stay in step.
			readCount += (int) count;
        }
		return count;
    }

	public final void reset() throws IOException {

        // Reopens the file and seeks back to the start offset, bypassing the parked stream.
        stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);

        BitmapFactory.skipTo(stream, startOffset);

        readCount = 0;
    }
}
