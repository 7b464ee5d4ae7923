/*
 * Loads a sprite bank from a ResourceStream and draws its parts. readPieces reads the frame sizes,
 * the tile-to-piece tables and the sequence-to-entry tables. readPixels reads the palettes and the
 * packed per-frame pixels, and readAlpha reads the optional alpha tables. All three depend on the
 * frameCount read first, so readPieces must run before the other two. Drawing flows from a
 * sequence entry to a tile, a piece and a frame: drawSeqPiece offsets a tile, drawTile places each
 * of its pieces and combines their flip bits with the tile's, and drawPiece draws the frame from a
 * shared atlas, from a cached Bitmap or by decoding its pixels on the spot, always through the
 * static ImageRenderer set with setRenderer.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet
{

	/**
	 * Bit 0x2 selects per-frame images instead of one atlas addressed through originX/originY. Bit
	 * 0x8 makes drawPiece cache an upright image per frame instead of decoding on every draw. Bit
	 * 0x10 makes pixel format 24 take its alpha from alphaRows.
	 */
	private int flags;
	/**
	 * Sizes widths, heights and originX/originY, and sizes pixelOffsets with one extra closing
	 * entry.
	 */
	private int frameCount;
	/**
	 * Top-left corner of each frame inside images[0]; it is read and used only when flag 0x2 is
	 * clear.
	 */
	private short originX[];
	private short originY[];
	/**
	 * Frame widths and heights are stored as bytes and read unsigned, so each is 0 to 255 pixels.
	 */
	byte widths[];
	private byte heights[];
	private int tileCount;
	/**
	 * Prefix offsets into the piece arrays: tile t owns pieces tileStart[t] up to but excluding
	 * tileStart[t + 1].
	 */
	private short[] tileStart;
	private int pieceCount;
	/**
	 * Per piece: offset from the tile origin, frame index and flip bits, where 1 mirrors
	 * horizontally, 2 mirrors vertically and 4 adds a quarter turn.
	 */
	private short[] pieceX;
	private short[] pieceY;
	private byte[] pieceFrame;
	private byte[] pieceFlags;
	private int seqCount;
	/**
	 * Prefix offsets into the seq arrays, built the same way as tileStart.
	 */
	private short[] seqStart;
	private int seqPieceTotal;
	/**
	 * Per sequence entry: a signed pixel offset, a tile index, the value returned by
	 * getSeqPieceFrame, and flip bits.
	 */
	private byte[] seqDx;
	private byte[] seqDy;
	private byte[] seqTile;
	private byte[] seqPieces;
	private byte[] seqFlags;
	Bitmap images[];
	/**
	 * The first index is sized by the palette count, but only row 0 is filled and read.
	 */
	private Bitmap[][] imageCache;
	private int pixelFormat;
	/**
	 * Byte offset of each frame in pixelData, with the total size as the final entry.
	 */
	private int pixelOffsets[];
	byte pixelData[];
	int palettes[][];
	/**
	 * decodeFrame indexes alphaData at the same positions as pixelData, and alphaRows maps each of
	 * its bytes to an alpha value.
	 */
	byte alphaData[];
	byte alphaRows[][];
	/**
	 * Shared by all instances and returned by getPiecePosition, so its contents are overwritten by
	 * the next call.
	 */
	private static int[] scratchPos = new int[4];
	private static ImageRenderer renderer;

	/**
	 * Every instance draws through this single static renderer, so it has to be set before
	 * drawPiece runs.
	 */
	static void setRenderer(ImageRenderer frameRenderer)
	{
		renderer = frameRenderer;
	}

	static ImageRenderer getRenderer()
	{
		return renderer;
	}

	/**
	 * readPieces checks bit 0x2 while parsing, so the flags must match the data before loading.
	 */
	TileSet(int flagBits)
	{
		flags = flagBits;
	}

	/**
	 * Drops every loaded array while leaving the counts as they were, so the instance holds no
	 * data until it is read again.
	 */
	final void release()
	{
		originX = originY = null;
		widths = heights = null;
		tileStart = null;
		pieceX = pieceY = null;
		pieceFrame = pieceFlags = null;
		seqStart = null;
		seqDx = seqDy = null;
		seqTile = seqPieces = seqFlags = null;
		images = null;
		imageCache = null;
		pixelOffsets = null;
		pixelData = null;
		palettes = null;
		alphaData = null;
		alphaRows = null;
	}


	/**
	 * Reads the layout in a fixed order. Any exception is swallowed, leaving the fields read so
	 * far set and the rest unchanged.
	 */
	public final void readPieces(ResourceStream in)
	{


		try
		{

			// The leading byte is consumed only to reach the frame count.
			in.read();

			// Counts are unsigned 16-bit values, so each ranges from 0 to 65535.
			frameCount = in.readShort() & 0xFFFF;

			// Atlas origins are in the stream only when flag 0x2 is clear, so the constructor's
			// flags decide how the rest of the data is parsed.
			if ((this.flags & 0x2) == 0)
			{
				originX = ArrayReader.readShorts(in, frameCount, null, 0);
				originY = ArrayReader.readShorts(in, frameCount, null, 0);


			}

			this.widths = ArrayReader.readBytes(in, this.frameCount, null);
			this.heights = ArrayReader.readBytes(in, this.frameCount, null);

			tileCount = (in.readShort() & 0xFFFF);
			tileStart = new short[tileCount + 1];
			tileStart[0] = 0;

			int offset = 0;

			// Each tile's piece count is one unsigned byte summed into a prefix table, so a tile
			// holds at most 255 pieces. For counts 3 and 2, tileStart becomes {0, 3, 5}, so tile 1
			// owns pieces 3 and 4.
			for (int i = 1; i <= tileCount; i++)
			{
				offset += in.read() & 0xFF;
				tileStart[i] = (short) offset;
			}

			pieceCount = (in.readShort() & 0xFFFF);

			pieceX = ArrayReader.readShorts(in, pieceCount, null, 0);
			pieceY = ArrayReader.readShorts(in, pieceCount, null, 0);
			pieceFrame = ArrayReader.readBytes(in, pieceCount, null);


			pieceFlags = ArrayReader.readBytes(in, pieceCount, null);
			seqCount = (in.readShort() & 0xFFFF);
			seqStart = new short[seqCount + 1];
			seqStart[0] = 0;

			offset = 0;

			// Same prefix scheme for sequences: seqStart[s + 1] - seqStart[s] is the entry count
			// of sequence s.
			for (int i = 1; i <= seqCount; i++)
			{
				offset += in.read() & 0xFF;
				seqStart[i] = (short) offset;
			}

			seqPieceTotal = (in.readShort() & 0xFFFF);

			seqDx = ArrayReader.readBytes(in, seqPieceTotal, null);
			seqDy = ArrayReader.readBytes(in, seqPieceTotal, null);

			seqTile = ArrayReader.readBytes(in, seqPieceTotal, null);

			seqPieces = ArrayReader.readBytes(in, seqPieceTotal, null);

			seqFlags = ArrayReader.readBytes(in, seqPieceTotal, null);

		}
		catch (Exception e)
		{
		}



	}

	/**
	 * Reads the palettes, then the packed frame pixels, and needs frameCount from readPieces.
	 * Exceptions are swallowed as in readPieces.
	 */
	public final void readPixels(ResourceStream in)
	{
		try
		{

			this.pixelFormat = in.read() & 0xFF;

			int paletteFormat = in.read() & 0xFF;
			int paletteCount = in.read() & 0xFF;
			int colorsPerPalette = in.read() & 0xFF;

			int toOriginX = 0;
			int toOriginY = 0;

			palettes = new int[paletteCount][];

			for (int i = 0; i < paletteCount; i++)
			{
				palettes[i] = new int[colorsPerPalette];

				// Any other palette format leaves that palette zero-filled, which reads as
				// transparent black.
				switch (paletteFormat)
				{
					// 32-bit entries are taken as read, alpha included.
					case 129:
						for (int j = 0; j < colorsPerPalette; j++)
						{
							palettes[i][j] = in.readInt();
						}
						break;

					case 5:
					case 69:

						// both formats store RGB565 palette entries

						short[] data = ArrayReader.readShorts(in, colorsPerPalette, null, 0);

						for (int j = 0; j < colorsPerPalette; j++)
						{
							short rgb565 = data[j];

							int color;

							// magenta is the transparent key color

							if ((rgb565 & 65535) == 0xF81F)
							{
								// The key colour keeps its RGB but gets a zero alpha byte, so it
								// is transparent wherever alpha is honoured.
								color = 0xFF00FF;
							}
							else
							{
								// Each field is shifted to the top of its 8-bit channel and alpha
								// is forced to 0xFF. 0xFFFF becomes 0xFFF8FCF8 because the low
								// bits stay zero.
								color = 0xFF000000 | ((rgb565 & 0xF800) << 8)
										 | ((rgb565 & 0x7E0) << 5)
										 | ((rgb565 & 0x1F) << 3);
							}

							palettes[i][j] = color;
						}
						break;

				}
			}

			pixelOffsets = new int[frameCount + 1];

			int offset = 0;

			// Each frame's byte size is an unsigned short summed into offsets. Sizes 10 and 20
			// give {0, 10, 30}, and the total of 30 is the number of bytes read into pixelData.
			for (int i = 0; i < frameCount; i++)
			{
				pixelOffsets[i] = offset;
				offset += in.readShort() & 0xFFFF;

			}

			pixelOffsets[frameCount] = offset;

			this.pixelData = ArrayReader.readBytes(in, offset, null);

		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Unlike the other readers, this one lets IOException through. The per-frame sizes are only
	 * summed to size alphaData, because decodeFrame reads alpha at each frame's pixelData offset,
	 * so both blocks must share one layout.
	 */
	public final void readAlpha(ResourceStream in) throws IOException
	{

		int alphaFormat = in.read() & 0xFF;
		int alphaDepth = in.read() & 0xFF;
		int alphaPalettes = in.read() & 0xFF;
		int alphaPaletteColors = in.read() & 0xFF;

		alphaRows = new byte[alphaPalettes][];

		for (int i = 0; i < alphaPalettes; i++)
		{
			alphaRows[i] = new byte[alphaPaletteColors];

			for (int j = 0; j < alphaPaletteColors; j++)
			{
				alphaRows[i][j] = (byte) (in.read());
			}
		}

		int alphaDataOffset = 0;

		for (int i = 0; i < frameCount; i++)
		{
			alphaDataOffset += (in.readShort() & 0xFFFF);
		}

		alphaData = ArrayReader.readBytes(in, alphaDataOffset, null);
	}

	/**
	 * Adds the stored offset of the piece-th piece of the tile to (x, y), ignoring all flip bits.
	 * The shared scratchPos is returned, so copy both values before the next call.
	 */
	final int[] getPiecePosition(int tile, int x, int y, int piece)
	{
		piece += tileStart[tile];

		scratchPos[0] = pieceX[piece] + x;
		scratchPos[1] = pieceY[piece] + y;

		return scratchPos;
	}

	/**
	 * The difference of neighbouring prefix entries; seq must lie in 0 to seqCount - 1.
	 */
	final int getSeqPieceCount(int seq)
	{
		return seqStart[seq + 1] - seqStart[seq];
	}

	/**
	 * piece is counted from the start of the sequence, and the stored byte is returned unsigned.
	 */
	final int getSeqPieceFrame(int seq, int piece)
	{
		piece = seqStart[seq] + piece;
		return seqPieces[piece] & 0xFF;
	}

	// render a frame

	private int[] renderFrame(int frame, int orientation)
	{
		// Decodes the whole frame with palette 0 and alpha table 0 into a fresh buffer. The
		// buffer's row length is the drawn width, which is the frame height when bit 4 is set.
		int frameWidth = widths[frame] & 0xFF;
		int frameHeight = heights[frame] & 0xFF;
		int[] palette = palettes[0];

		int[] argbData = new int[frameWidth * frameHeight];

		byte[] alphaRow = null;

		if (alphaRows != null)
		{
			alphaRow = alphaRows[0];
		}

		// the destination buffer is laid out in the drawn orientation

		if ((orientation & 4) == 0)
		{
			// clipWidth and clipHeight are static and set here before decodeFrame reads them, so
			// rendering is not reentrant across instances.
			clipWidth = frameWidth;
			clipHeight = frameHeight;
		}
		else
		{
			clipWidth = frameHeight;
			clipHeight = frameWidth;
		}

		// A zero destination offset and minimum make decodeFrame cover the whole clip area, which
		// here equals the frame.
		decodeFrame(argbData, 0, 0, 0, this.pixelFormat, frame, orientation, palette,
				pixelData, alphaRow, alphaData, pixelOffsets[frame]);

		return argbData;
	}

	// creates an image from a frame with flags = 0 and sets it in the image buffer

	private Bitmap buildImage(int frame)
	{
		// Creates the cache arrays on first use, sized by palette count and frameCount, so
		// readPixels must already have run. Each call decodes the frame upright again and puts the
		// new image into the same cached Bitmap.
		if (imageCache == null)
		{
			imageCache = new Bitmap[this.palettes.length][];
		}

		if (imageCache[0] == null)
		{
			imageCache[0] = new Bitmap[this.frameCount];
		}

		if (imageCache[0][frame] == null)
		{
			imageCache[0][frame] = BitmapFactory.createBitmap(1);
		}

		// The true argument makes the image keep each pixel's alpha byte.
		imageCache[0][frame].setImage(Image.createRGBImage(renderFrame(frame, 0),
				widths[frame] & 0xFF,
				heights[frame] & 0xFF, true));
		return imageCache[0][frame];
	}

	// build the cached images of all frames


	public final void buildAllImages()
	{
		// Filling the cache up front lets drawPiece, when flag 0x2 is set, draw each frame with a
		// transform instead of decoding it again.
		for (int i = 0; i < frameCount; i++)
		{

			buildImage(i);
		}
	}

	/**
	 * Combines a piece's own flip bits with an outer orientation, using the bit layout of
	 * transformMap. Without source rotation the flips just cancel or add by XOR, so 1 with 1 gives
	 * 0.
	 */
	private static int rotateFlags(int srcFlags, int orientation)
	{
		if ((srcFlags & 4) == 0)
		{
			return srcFlags ^ orientation;
		}

		// if the source is rotated, then swap flip bits

		if ((orientation & 1) != 0)
		{
			// Example: source 4 with outer 1 gives 6.
			srcFlags ^= 2;
		}

		if ((orientation & 2) != 0)
		{
			srcFlags ^= 1;
		}

		// rotation toggles all three orientation bits

		if ((orientation & 4) != 0)
		{
			// Example: source 4 with outer 4 gives 3, since two quarter turns make TRANS_ROT180.
			srcFlags ^= 7;
		}
		return srcFlags;
	}

	/**
	 * rotateFlags with orientation 0 returns the stored value unchanged, so the entry's signed
	 * flags byte reaches drawTile as the tile orientation, and only its low three bits choose the
	 * transform. The offsets are signed, -128 to 127.
	 */
	final void drawSeqPiece(int seq, int piece, int x, int y)
	{
		piece = seqStart[seq] + piece;

		drawTile(seqTile[piece] & 0xFF,
				x + seqDx[piece],
				y + seqDy[piece],
				rotateFlags(seqFlags[piece], 0));
	}

	final void drawTile(int tile, int x, int y, int orientation)
	{
		// With orientation 0 each piece goes at its stored offset with its own flags. Otherwise
		// the whole tile is mirrored and turned about its origin (x, y).
		int count = tileStart[tile + 1] - tileStart[tile];
		for (int i = 0; i < count; i++)
		{
			int piece = tileStart[tile] + i;
			int destX = this.pieceX[piece];
			int destY = this.pieceY[piece];
			int frame = this.pieceFrame[piece] & 0xFF;
			int pieceFlipFlags = this.pieceFlags[piece] & 0xFF;

			if ((orientation & 7) != 0)
			{

				// get source frame dimensions

				int w, h;
				// w and h are the piece's drawn size before the tile transform, swapped when the
				// piece itself is rotated.
				if ((pieceFlipFlags & 4) == 0)
				{
					w = (widths[frame] & 0xFF);
					h = (heights[frame] & 0xFF);
				}
				else
				{
					w = (heights[frame] & 0xFF);
					h = (widths[frame] & 0xFF);
				}

				// calc position change due to horizontal flip

				if ((orientation & 1) != 0)
				{
					// Mirrors the piece's span about x = 0: a piece at 5 with width 10 covers 5 to
					// 15, moves to -15 to -5, and so destX becomes -15.
					destX = -destX - w;
				}

				// calc position change due to vertical flip

				if ((orientation & 2) != 0)
				{
					destY = -destY - h;
				}

				// calc position change due to rotation

				if ((orientation & 4) != 0)
				{
					// Quarter turn about the origin, applied after the flips as in rotateFlags:
					// (x, y) becomes (-y - h, x), so a piece at (5, 2) with height 4 lands at (-6,
					// 5).
					int oldX = destX;
					destX = -destY - h;
					destY = oldX;
				}

				// update piece flags

				pieceFlipFlags = rotateFlags(pieceFlipFlags, orientation);

			}

			drawPiece(frame, x + destX, y + destY, pieceFlipFlags);
		}
	}
	/**
	 * Indexed by the three flip bits: 1 is TRANS_MIRROR, 2 is a vertical mirror, 3 a half turn,
	 * and 4 adds a quarter turn.
	 */
	private static int[] transformMap = new int[]
	{
		javax.microedition.lcdui.game.Sprite.TRANS_NONE,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT270
	};

	final void drawPiece(int frame, int x, int y, int flipFlags)
	{
		// Bits above the third are dropped, so any flags value is a valid transformMap index.
		int orientation = flipFlags & 7;


		// Atlas mode: the frame is a rectangle of images[0] at its stored origin, and nothing is
		// drawn while images is unset.
		if ((flags & 2) == 0)
		{
			if (images == null)
			{
				return;
			}

			Bitmap img = images[0];

			int srcX = originX[frame] & 0xFFFF;
			int srcY = originY[frame] & 0xFFFF;


			renderer.drawImage(img, srcX, srcY, widths[frame] & 0xFF,
					heights[frame] & 0xFF,
					transformMap[orientation],
					x, y,
					Graphics.TOP | Graphics.LEFT);
		}
		else
		{

			Bitmap image = null;

			// Per-frame mode: a cached Bitmap is drawn with the transform. Without one, flag 0x8
			// decides whether to build and cache it or decode pixels for this draw only.
			if (imageCache != null)
			{
				if (imageCache[0] != null)
				{
					image = imageCache[0][frame];
				}
			}

			if (image == null)
			{
				int frameWidth = widths[frame] & 0xFF;
				int frameHeight = heights[frame] & 0xFF;

				if ((flags & 8) == 0)
				{
					// Here the orientation is applied while decoding, so the pixels are drawn as
					// they are. A rotated result is frameHeight wide and frameWidth tall, hence
					// the swapped sizes below.
					int[] argb = renderFrame(frame, orientation);

					if ((orientation & 4) == 0)
					{
						renderer.drawPixels(argb, frameWidth, x, y, frameWidth, frameHeight);
					}
					else
					{
						renderer.drawPixels(argb, frameHeight, x, y, frameHeight, frameWidth);
					}


					return;
				}
				else
				{
					// buildImage stores the frame upright, so drawImage below applies the
					// transform.
					image = buildImage(frame);
				}

				
			}

			renderer.drawImage(image, 0, 0, widths[frame] & 0xFF,
					heights[frame] & 0xFF,
					transformMap[orientation],
					x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Destination buffer size that decodeFrame clips against and uses as its row length.
	 */
	private static int clipWidth,  clipHeight;

	// decodes a frame into argbData in the given orientation, clipped to clipWidth x clipHeight

	private void decodeFrame(int argbData[], int destX, int destY, int destXMin, int pixelFormat,
			int frame, int orientation, int palette[], byte pixels[],
			byte alphaRow[], byte alpha[], int pos)
	{


		// Works out the clipped destination rectangle, then a start position, a pixel step and a
		// row step for each orientation, so the source is read strictly in order. Only formats 24
		// and 50 write pixels; any other value leaves the buffer untouched.
		destX = Math.max(destX, destXMin);

		int destYMin = Math.max(destY, 0);

		int frameWidth = widths[frame] & 0xFF;
		int frameHeight = heights[frame] & 0xFF;

		int srcWidth;
		int srcHeight;

		if ((orientation & 4) != 0)
		{
			srcWidth = frameHeight;
			srcHeight = frameWidth;
		}
		else
		{
			srcWidth = frameWidth;
			srcHeight = frameHeight;
		}

		// srcWidth and srcHeight are the frame's drawn size, so the clip compares sizes in the
		// same orientation.
		int destXMax = Math.min(clipWidth, srcWidth);
		int destYMax = Math.min(clipHeight, srcHeight);

		int width = destXMax - destX;
		int height = destYMax - destYMin;

		// An empty or fully clipped area returns before any source byte is read.
		if (width <= 0 || height <= 0)
		{
			return;
		}

		int destPtr = 0;

		int rowStep = 0;
		int pixelStep = 0;

		int srcPos = 0;

		int srcWidthMinusWidth = 0;

		int rows = 0;

		switch (orientation)
		{
			// rowStep skips the part of each destination row that is not covered; in a full decode
			// width equals clipWidth, so it is 0.
			case 0:
				// x, y

				destPtr = destYMin * clipWidth + destX;
				rowStep = clipWidth - width;
				pixelStep = 1;
				srcPos = destYMin * frameWidth + destX;
				srcWidthMinusWidth = frameWidth - width;
				rows = height;
				break;
			// Rows are written right to left. After a row, destPtr sits one before the row's
			// start, so adding clipWidth + width lands on the next row's last pixel.
			case 1:
				// Mirror x, y

				destPtr = destYMin * clipWidth + destX + width - 1;
				rowStep = clipWidth + width;
				pixelStep = -1;
				srcPos = destYMin * frameWidth + frameWidth - destX - width;
				srcWidthMinusWidth = frameWidth - width;
				rows = height;
				break;
			// Rows are written left to right from the bottom up. After a row, destPtr is width
			// past its start, so -clipWidth - width reaches the row above.
			case 2:
				// x, y Mirror

				destPtr = (destYMin + height - 1) * clipWidth + destX;
				rowStep = -clipWidth - width;
				pixelStep = 1;
				srcPos = (frameHeight - destYMin - height) * frameWidth + destX;
				srcWidthMinusWidth = frameWidth - width;
				rows = height;
				break;
			case 3:
				// Mirror x, y Mirror

				destPtr = (destYMin + height - 1) * clipWidth + destX + width - 1;
				rowStep = -clipWidth + width;
				pixelStep = -1;
				srcPos = (frameHeight - destYMin - height) * frameWidth + frameWidth - destX - width;
				srcWidthMinusWidth = frameWidth - width;
				rows = height;
				break;

			// rotated: each source row fills a destination column

			case 4:
				// Source rows become columns written top to bottom, starting with the rightmost
				// column, so source row 0 ends up on the right as in a clockwise quarter turn.
				// rowStep moves back to the top, one column left.
				destPtr = destYMin * clipWidth + destX + width - 1;
				rowStep = -height * clipWidth - 1;
				pixelStep = clipWidth;
				srcPos = (frameHeight - destX - width) * frameWidth + destYMin;
				srcWidthMinusWidth = frameWidth - height;
				rows = width;
				break;
			// Columns are filled bottom to top, starting from the right.
			case 5:
				destPtr = (destYMin + height - 1) * clipWidth + destX + width - 1;
				rowStep = height * clipWidth - 1;
				pixelStep = -clipWidth;
				srcPos = (frameHeight - destX - width) * frameWidth + frameWidth - destYMin - height;
				srcWidthMinusWidth = frameWidth - height;
				rows = width;
				break;
			// Columns are filled top to bottom, starting from the left and moving right.
			case 6:
				destPtr = destYMin * clipWidth + destX;
				rowStep = -height * clipWidth + 1;
				pixelStep = clipWidth;
				srcPos = destX * frameWidth + destYMin;
				srcWidthMinusWidth = frameWidth - height;
				rows = width;
				break;
			// Columns are filled bottom to top, starting from the left.
			case 7:
				destPtr = (destYMin + height - 1) * clipWidth + destX;
				rowStep = height * clipWidth + 1;
				pixelStep = -clipWidth;
				srcPos = destX * frameWidth + frameWidth - destYMin - height;
				srcWidthMinusWidth = frameWidth - height;
				rows = width;
				break;
		}

		// Pixels read from each source row: width when unrotated, height when rotated.
		// srcWidthMinusWidth is what is skipped to reach the next row.
		int rowLength = frameWidth - srcWidthMinusWidth;

		switch (pixelFormat)
		{
			case 24:
			{
				// 8bit palette indices, optionally with a separate alpha index channel

				int src = pos + srcPos;

				// Without flag 0x10, the palette colour is copied with its own alpha.
				if ((flags & 0x10) == 0)
				{
					for (int i = 0; i < rows; i++)
					{
						for (int j = 0; j < rowLength; j++)
						{
							argbData[destPtr] = palette[pixels[src++] & 0xFF];
							destPtr += pixelStep;
						}
						destPtr += rowStep;

						src += srcWidthMinusWidth;
					}
				}
				else
				{
					for (int i = 0; i < rows; i++)
					{
						for (int j = 0; j < rowLength; j++)
						{
							// alpha[src] is read before src++ runs, so the alpha byte and the
							// colour index come from the same position, and the table value
							// replaces the palette's alpha.
							argbData[destPtr] = ((alphaRow[(alpha[src] & 0xFF)] & 0xFF) << 24) | (palette[pixels[src++] & 0xFF] & 0xFFFFFF);

							destPtr += pixelStep;
						}
						
						destPtr += rowStep;
						src += srcWidthMinusWidth;
					}
				}
				break;
			}

			case 50:
			{
				// 8bit RLE encoding: a byte with the high bit set is followed by a palette
				// index repeated (low 7 bits + 1) times, otherwise it is a single palette index

				int colorIndex = 0;

				// remaining run length minus one, -1 when no run is pending

				int filled = -1;

				// skip the source pixels before the first drawn one

				while (srcPos > 0)
				{
					// srcPos counts pixels, not bytes, so codes are consumed until that many
					// pixels are passed, and a run that straddles the start leaves its rest in
					// filled. Code 0x84 is a run of 5; with 2 pixels to skip, filled becomes 2,
					// meaning 3 pixels remain.
					int code = pixels[pos++] & 0xFF;

					if ((code & 128) != 0)
					{
						colorIndex = pixels[pos++] & 0xFF;

						int runLength = (code & 127) + 1;

						if (runLength > srcPos)
						{
							filled = (code & 127) - srcPos;
							srcPos = 0;
						}
						else
						{
							filled = -1;
							srcPos -= runLength;
						}
					}
					else
					{
						filled = -1;
						srcPos--;
					}
				}

				int row = 0;

				while (true)
				{
					int count = rowLength;

					// finish a run carried over from before

					if (filled >= 0)
					{
						int carried = filled + 1;

						// A carried run longer than the row fills the whole row and keeps the
						// rest: filled 4 (5 pixels) on a 3-pixel row leaves filled 1.
						if (carried > count)
						{
							filled -= count;
							carried = count;
							count = 0;
						}
						else
						{
							count -= carried;
							filled = -1;
						}

						int color = palette[colorIndex];

						while (carried > 0)
						{
							argbData[destPtr] = color;
							carried--;
							destPtr += pixelStep;
						}
					}

					while (count > 0)
					{
						int code = pixels[pos++] & 0xFF;

						if ((code & 128) != 0)
						{
							colorIndex = pixels[pos++] & 0xFF;

							int runLength = (code & 127) + 1;

							// The part of a run past the row's end is kept in filled for the next
							// row.
							if (runLength > count)
							{
								filled = (code & 127) - count;
								runLength = count;
								count = 0;
							}
							else
							{
								count -= runLength;
								filled = -1;
							}

							int color = palette[colorIndex];

							while (runLength > 0)
							{
								argbData[destPtr] = color;
								runLength--;
								destPtr += pixelStep;
							}
						}
						else
						{
							// Literal codes are below 128, so only palette entries 0 to 127 can be
							// reached this way.
							argbData[destPtr] = palette[code];

							destPtr += pixelStep;
							filled = -1;
							count--;
						}
					}

					// Stopping after the last row means no codes past the clipped area are read.
					if (++row >= rows)
					{
						break;
					}

					destPtr += rowStep;

					// skip the source pixels outside the clipped row

					int skip = srcWidthMinusWidth - (filled + 1);

					// Pending run pixels count toward the gap first, and if they cover it only
					// filled shrinks. With 6 pending (filled 5) and a gap of 4, filled becomes 1;
					// an exact cover leaves -1.
					if (skip <= 0)
					{
						filled -= srcWidthMinusWidth;
						continue;
					}

					// Each pass sets filled anew, so a run pending at the row's end is fully used
					// up by the gap.
					do
					{
						int code = pixels[pos++] & 0xFF;

						if ((code & 128) != 0)
						{
							colorIndex = pixels[pos++] & 0xFF;

							int runLength = (code & 127) + 1;

							if (runLength > skip)
							{
								filled = (code & 127) - skip;
								skip = 0;
							}
							else
							{
								filled = -1;
								skip -= runLength;
							}
						}
						else
						{
							filled = -1;
							skip--;
						}
					}
					while (skip > 0);
				}

				break;
			}
		}
	}

	/**
	 * Uses the frame of the tile's first piece, ignoring the other pieces and any flip bits.
	 */
	public final int getTileWidth(int tile)
	{
		int frame = pieceFrame[tileStart[tile]] & 0xFF;
		return widths[frame] & 0xFF;
	}

	public final int getTileHeight(int tile, int piece)
	{
		// piece indexes a piece within the tile, not a frame directly.
		int index = tileStart[tile] + piece;
		// The height comes from the piece's frame as stored, not swapped for a rotated piece.
		int frame = pieceFrame[index] & 0xFF;
		return heights[frame] & 0xFF;
	}
}
