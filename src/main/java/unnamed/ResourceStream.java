package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one entry from the packed data files, using the index file. It keeps the last stream open
 * so the next read ahead in the same file can skip forward instead of reopening.
 */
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
	private static int lastKind = -1;
	private static int lastOffset = -1;
	private static int lastLevel = -1;

	private InputStream stream;
	private int readCount = 0;
	private int startOffset;
	private int length;
	private int groupIndex;
	private int variant;
	private String path;

	private static final byte[] chunkTag = {80, 76, 84, 69};

	private static int readLittleEndian(final InputStream src,final  int byteCount) throws IOException {
        int value = 0;
        // Little-endian with up to 4 bytes, e.g. bytes 0x34 0x12 read with count 2 give 0x1234.
        final int bits = byteCount << 3;

        for (int shift = 0; shift < bits; shift += 8)
            value |= (src.read() & 255) << shift;

        return value;
    }

	private static void loadIndex() {
		final InputStream src = SDKMIDlet.instance.getClass().getResourceAsStream( ("/" + BitmapFactory.resourcePrefix + "index") );

		try {
            // Header byte that is skipped. Then come the entry count, the offset width in bytes
            // and the level count.
            readLittleEndian(src, 1 );
			entryCount = readLittleEndian(src, 2 );
			offsetSize = readLittleEndian(src, 1 );
			maxLevel = readLittleEndian(src, 1 );
			entryIds = new int[entryCount];
			entryLevels = new int[entryCount][maxLevel + 1];

			for (int se = 0; se < entryCount; se++) {
				entryIds[se] = readLittleEndian(src, 2);

				for (int level = 0; level < maxLevel + 1; level++)
					entryLevels[se][level] = readLittleEndian(src, offsetSize );

				// Reads one more offset past the levels and drops it, to keep the stream aligned
				// with the next record.
				readLittleEndian(src, offsetSize );
			}

			groupCount = readLittleEndian(src, 2 );

			// Level mask size in whole bytes, rounded up, e.g. 10 levels need 2 bytes.
			int bitfieldSize = maxLevel / 8;

			if (maxLevel % 8 > 0) bitfieldSize++;

			groupMask = new boolean[groupCount][maxLevel];
			groupOffset = new int[groupCount];
			groupItems = new int[groupCount][];

			for (int sg = 0; sg < groupCount; sg++) {
				int presentBits = readLittleEndian(src, bitfieldSize );
				int numBits = 0;

				for (int i = 0; i < maxLevel; i++) {
					groupMask[sg][i] = (presentBits & (1 << i)) != 0;

					if (groupMask[sg][i]) numBits++;
				}

				groupOffset[sg] = readLittleEndian(src, offsetSize );
				groupItems[sg] = new int[numBits];
				int m = 0;

				for (int i = 0; i < maxLevel; i++)
					if (groupMask[sg][i]) groupItems[sg][(m++)] = readLittleEndian(src, offsetSize );


            }

			src.close();
        }
        catch (IOException e) {}

        initialized = true;
    }

	private static int[] locateEntry(int targetId) {

        // The id is used directly as the group index, so ids must be below groupCount.
        final int startOff = groupOffset[targetId]; //absolute offset within pack file
        int entryIndex = 0;

        for (int i = 0; i < entryCount; i++) {
			// Finds the first entry whose id reaches the target and whose previous id is below it.
			// Index 0 is never chosen here, so it stays the fallback.
			if (entryIds[i] >= targetId && i > 0 && entryIds[i - 1] < targetId) {
				entryIndex = i;
				break;
			}
        }

        int unitLen = 0;

		// Length runs to the entry's level 0 offset, or else to the next group's offset. The last
		// group gets length 0.
		if (targetId == entryIds[entryIndex]) {
            unitLen = entryLevels[entryIndex][0] - startOff; // distance between level 0 and the offset
        } else {
			targetId++;
			if (targetId < groupCount) unitLen = groupOffset[targetId] - startOff;
        }

        return new int[]{entryIndex, startOff, unitLen, 0};
    }

	public static byte[] loadBytes(int id) {
		try {
        	ResourceStream str = new ResourceStream(id);
			byte[] data = new byte[str.length];
			str.read(data);
            str.close();
            return data;
        }
		catch (IOException ex) { return null; }
	}

    public static Bitmap loadAsset(final int id) {
        try {
            final ResourceStream str = new ResourceStream(id);
            final Bitmap bitmap = BitmapFactory.decodeStream(str);
            str.close();
            return bitmap;
        }
        catch ( final Throwable t) {
            return null;
        }
    }

	public static Bitmap loadFirst(int i) {
		return loadMany(0, new int[]{i})[0];
	}

	public static final Bitmap[] loadMany(int i, int[] ai) {
		try {

        	ResourceStream resourcestream = new ResourceStream(i);
			byte[] buffer = new byte[resourcestream.length];
			resourcestream.read(buffer);
			resourcestream.close();
			Bitmap[] aimage = new Bitmap[ai.length];

            // Only the first -1 decodes the unchanged image. Other ids decode a copy patched with
            // that id's palette.
            for (int j = 0; j < aimage.length; j++)
				if (ai[j] == -1) {
					aimage[j] = BitmapFactory.decode(buffer, 0, buffer.length);
					break;
                }
            for (int j = 0; j < aimage.length; j++)
				if (ai[j] != -1) {
					resourcestream = new ResourceStream(ai[j]);
					byte[] buffer1 = new byte[resourcestream.length];
					resourcestream.read(buffer1);
					resourcestream.close();

					// overwrite the image's palette chunk with the loaded one
					int k;
					// Searches for the palette chunk tag. The palette bytes are copied to start 4
					// bytes before it, over the chunk length field, so the replacement must hold
					// the same length, tag and CRC layout.
					for (k = 0; k < buffer.length - 4 && (buffer[k] != chunkTag[0] || buffer[k + 1] != chunkTag[1] || buffer[k + 2] != chunkTag[2] || buffer[k + 3] != chunkTag[3]); k++);
					k -= 4;
					System.arraycopy(buffer1, 0, buffer, k, buffer1.length);

					aimage[j] = BitmapFactory.decode(buffer, 0, buffer.length);
                }

            return aimage;
        }
		catch (IOException ex) {
			return null;
        }
    }

	public ResourceStream(int i) throws IOException {

		if (!initialized) loadIndex();

        int[] ai = locateEntry(i);
        groupIndex = ai[0];
        startOffset = ai[1];
		length = ai[2];
        variant = ai[3];
        path = ("/" + BitmapFactory.resourcePrefix + "df" + groupIndex + "_" + variant);

        // The spare stream is reused only for the same file and variant, and only when the target
        // is not behind where the last read stopped.
        // One lock for the parked stream: the sound thread (UpdateThread) reads sounds while the
        // game thread reads levels, and both must not take the same spare stream.
        synchronized (ResourceStream.class) {
            if (spareStream != null && groupIndex == lastKind && lastLevel == variant && lastOffset <= startOffset) {
				stream = spareStream;
				spareStream = null;
				BitmapFactory.skipTo(stream, startOffset - lastOffset);
			} else {
				stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);

				if (startOffset > 0) BitmapFactory.skipTo(stream, startOffset);
            }
        }

        readCount = 0;
	}

	public final void close() throws IOException {
		synchronized (ResourceStream.class) {
			if (spareStream != null && spareStream != stream)
				spareStream.close();

			// The stream is parked for reuse instead of closed. Its position is startOffset plus the
			// bytes read.
			spareStream = stream;
			lastKind = groupIndex;
			lastOffset = startOffset + readCount;
			lastLevel = variant;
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
		
		// Limits the read so it never goes past this entry's length.
		final int count = (readCount + limit > length) ? (length - readCount) :  limit;
		
		final int next = BitmapFactory.readInto(stream, buffer, offset, count);
		
		if (next != -1) readCount += next;
		
		return next;
    }

	public final short readShort() throws IOException {
		return (short)((read() & 255) | (read() & 255) << 8);
    }

	public final int readInt() throws IOException {
		return read() | read() << 8 | read() << 16 | read() << 24;
    }

	public final int available() {
		return length - readCount;
    }

	public final long skip(long length) throws IOException {

		// Skipped bytes count toward readCount, but length does not limit the skip.
		if ((length = BitmapFactory.skipBytes(stream, length)) > 0L) {
			readCount += (int) length;
        }
		return length;
    }

	/**
	 * Reopens the file and moves to the entry start. The parked spare stream is not touched.
	 */
	public final void reset() throws IOException {

        stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);

        BitmapFactory.skipTo(stream, startOffset);

        readCount = 0;
    }
}
