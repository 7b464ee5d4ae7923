package unnamed;

/**
 * Holds the sprite sets by slot. Slot s is pack entry 23 + s, which holds the set's layout, then
 * its pixels, then its alpha when flag 0x10 is set. The first byte of the layout, which
 * TileSet.readPieces skips, carries the TileSet flags.
 */
public final class SpriteBank
{

	static final int SLOT_COUNT = 105;
	private static final int FIRST_ID = 23;

	/**
	 * There are 105 slots, which read pack entries 23 to 127.
	 */
	static TileSet sprites[] = new TileSet[SLOT_COUNT];

	/**
	 * Builds the set of a slot. A slot that already holds a set keeps it, so release it first to
	 * read it again. A set that cannot be read leaves the slot empty.
	 */
	static void load(int slot)
	{
		if (sprites[slot] != null)
		{
			return;
		}

		try
		{
			ResourceStream stream = new ResourceStream(FIRST_ID + slot);

			int flags = stream.read() & 0xFF;

			// readPieces reads the flags byte again, so the entry is read from its start. close
			// parks the first stream, and the next close drops it.
			stream.close();
			stream.reset();

			TileSet set = new TileSet(flags);

			set.readPieces(stream);
			set.readPixels(stream);

			// Only sets with flag 0x10 carry alpha after their pixels.
			if ((flags & 0x10) != 0)
			{
				set.readAlpha(stream);
			}

			stream.close();
			// The slot is filled only after every read succeeds. A read that throws leaves it
			// null, so a later load tries again.
			sprites[slot] = set;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Frees the set of a slot. An empty slot is left as it is.
	 */
	static void release(int slot)
	{
		if (sprites[slot] != null)
		{
			sprites[slot].release();
			// Clearing the slot lets the next load read the entry again.
			sprites[slot] = null;
		}
	}
}
