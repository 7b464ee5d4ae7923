package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet
{

	private int flags;
	private int frameCount;
	private short originX[];
	private short originY[];
	byte widths[];
	private byte heights[];
	private int tileCount;
	private short[] tileStart;
	private int pieceCount;
	private short[] pieceX;
	private short[] pieceY;
	private byte[] pieceFrame;
	private byte[] pieceFlags;
	private int seqCount;
	private short[] seqStart;
	private int seqPieceTotal;
	private byte[] seqDx;
	private byte[] seqDy;
	private byte[] seqFrame;
	private byte[] seqPieces;
	private byte[] seqFlags;
	Bitmap images[];
	private Bitmap[][] imageCache;
	private int colorDepth;
	private int pixelOffsets[];
	byte pixelData[];
	int palettes[][];
	byte alphaData[];
	byte alphaRows[][];
	private static int[] scratchPos = new int[4];
	private static ImageRenderer renderer;

	static void setRenderer(ImageRenderer r)
	{
		renderer = r;
	}

	static ImageRenderer getRenderer()
	{
		return renderer;
	}

	TileSet(int i)
	{
		flags = i;
	}

	final void release()
	{
		originX = originY = null;
		widths = heights = null;
		tileStart = null;
		pieceX = pieceY = null;
		pieceFrame = pieceFlags = null;
		seqStart = null;
		seqDx = seqDy = null;
		seqFrame = seqPieces = seqFlags = null;
		images = null;
		imageCache = null;
		pixelOffsets = null;
		pixelData = null;
		palettes = null;
		alphaData = null;
		alphaRows = null;
	}


	public final void readPieces(ResourceStream firstFile)
	{


		try
		{

			// The first byte is read and discarded.
			firstFile.read();

			frameCount = firstFile.readShort() & 0xFFFF;

			// Origins are present only when flag 2 is clear, matching the sheet drawing in
			// drawPiece.
			if ((this.flags & 0x2) == 0)
			{
				originX = ArrayReader.readShorts(firstFile, frameCount, null, 0);
				originY = ArrayReader.readShorts(firstFile, frameCount, null, 0);


			}

			this.widths = ArrayReader.readBytes(firstFile, this.frameCount, null);
			this.heights = ArrayReader.readBytes(firstFile, this.frameCount, null);

			tileCount = (firstFile.readShort() & 0xFFFF);
			// tileStart holds one extra entry so tile t spans tileStart[t] to tileStart[t + 1];
			// e.g. counts 3, 2 give 0, 3, 5.
			tileStart = new short[tileCount + 1];
			tileStart[0] = 0;

			int offset = 0;

			for (int i = 1; i <= tileCount; i++)
			{
				offset += firstFile.read() & 0xFF;
				// Offsets are cast to short, so totals over 32767 become negative.
				tileStart[i] = (short) offset;
			}

			pieceCount = (firstFile.readShort() & 0xFFFF);

			pieceX = ArrayReader.readShorts(firstFile, pieceCount, null, 0);
			pieceY = ArrayReader.readShorts(firstFile, pieceCount, null, 0);
			pieceFrame = ArrayReader.readBytes(firstFile, pieceCount, null);


			pieceFlags = ArrayReader.readBytes(firstFile, pieceCount, null);
			seqCount = (firstFile.readShort() & 0xFFFF);
			seqStart = new short[seqCount + 1];
			seqStart[0] = 0;

			offset = 0;

			for (int i = 1; i <= seqCount; i++)
			{
				offset += firstFile.read() & 0xFF;
				seqStart[i] = (short) offset;
			}

			seqPieceTotal = (firstFile.readShort() & 0xFFFF);

			seqDx = ArrayReader.readBytes(firstFile, seqPieceTotal, null);
			seqDy = ArrayReader.readBytes(firstFile, seqPieceTotal, null);

			seqFrame = ArrayReader.readBytes(firstFile, seqPieceTotal, null);

			seqPieces = ArrayReader.readBytes(firstFile, seqPieceTotal, null);

			seqFlags = ArrayReader.readBytes(firstFile, seqPieceTotal, null);

		}
		catch (Exception e)
		{
		}



	}

	public final void readPixels(ResourceStream secondFile)
	{
		try
		{

			this.colorDepth = secondFile.read() & 0xFF;

			int paletteFormat = secondFile.read() & 0xFF;
			int paletteCount = secondFile.read() & 0xFF;
			int colorsPerPalette = secondFile.read() & 0xFF;

			int toOriginX = 0;
			int toOriginY = 0;

			palettes = new int[paletteCount][];

			for (int i = 0; i < paletteCount; i++)
			{
				palettes[i] = new int[colorsPerPalette];

				// Other palette formats leave their entries at 0.
				switch (paletteFormat)
				{
					case 129:
						for (int j = 0; j < colorsPerPalette; j++)
						{
							palettes[i][j] = secondFile.readInt();
						}
						break;

					case 5:
					case 69:

						// both formats store RGB565 palette entries

						short[] data = ArrayReader.readShorts(secondFile, colorsPerPalette, null, 0);

						for (int j = 0; j < colorsPerPalette; j++)
						{
							short pCol = data[j];

							int color;

							// magenta is the transparent key color

							if ((pCol & 65535) == 0xF81F)
							{
								// The key colour gets alpha 0, so it draws as transparent.
								color = 0xFF00FF;
							}
							else
							{
								// Expands RGB565 to opaque ARGB by shifting each channel to its
								// top bits, e.g. 0xFFFF gives 0xFFF8FCF8.
								color = 0xFF000000 | ((pCol & 0xF800) << 8)
										 | ((pCol & 0x7E0) << 5)
										 | ((pCol & 0x1F) << 3);
							}

							palettes[i][j] = color;
						}
						break;

				}
			}

			// One extra entry holds the total, so frame i spans pixelOffsets[i] to pixelOffsets[i
			// + 1].
			pixelOffsets = new int[frameCount + 1];

			int offset = 0;

			for (int i = 0; i < frameCount; i++)
			{
				pixelOffsets[i] = offset;
				offset += secondFile.readShort() & 0xFFFF;

			}

			pixelOffsets[frameCount] = offset;

			this.pixelData = ArrayReader.readBytes(secondFile, offset, null);

		}
		catch (Exception e)
		{
		}

	}

	public final void readAlpha(ResourceStream secondFile) throws IOException
	{

		int alphaFormat = secondFile.read() & 0xFF;
		int alphaDepth = secondFile.read() & 0xFF;
		int alphaPalettes = secondFile.read() & 0xFF;
		int alphaPaletteColors = secondFile.read() & 0xFF;

		alphaRows = new byte[alphaPalettes][];

		for (int i = 0; i < alphaPalettes; i++)
		{
			alphaRows[i] = new byte[alphaPaletteColors];

			for (int j = 0; j < alphaPaletteColors; j++)
			{
				alphaRows[i][j] = (byte) (secondFile.read());
			}
		}

		int alphaDataOffset = 0;

		// Only the total of the per frame sizes is kept, since the alpha bytes are looked up at
		// the same positions as pixelData.
		for (int i = 0; i < frameCount; i++)
		{
			alphaDataOffset += (secondFile.readShort() & 0xFFFF);
		}

		alphaData = ArrayReader.readBytes(secondFile, alphaDataOffset, null);
	}

	final int[] getPiecePosition(int tile, int x, int y, int piece)
	{
		// piece indexes within the tile, offset by that tile's start into the piece arrays.
		piece += tileStart[tile];
		// Returns a shared static array, overwritten by the next call, so callers must copy it
		// before calling again.
		int[] pos = scratchPos;

		pos[0] = pieceX[piece] + x;
		pos[1] = pieceY[piece] + y;

		return pos;
	}

	final int getSeqPieceCount(int seq)
	{
		return seqStart[seq + 1] - seqStart[seq];
	}

	final int getSeqPieceFrame(int seq, int piece)
	{
		piece = seqStart[seq] + piece;
		return seqPieces[piece] & 0xFF;
	}

	// render a tile

	private int[] renderTile(int tile, int flags)
	{
		int tileWidth = widths[tile] & 0xFF;
		int tileHeight = heights[tile] & 0xFF;
		// Only the first palette and alpha row are used.
		int[] palette = palettes[0];

		int[] argbData = new int[tileWidth * tileHeight];

		byte[] alphaRow = null;

		if (alphaRows != null)
		{
			alphaRow = alphaRows[0];
		}

		// the destination buffer is laid out in the drawn orientation

		if ((flags & 4) == 0)
		{
			// clipWidth and clipHeight are static and set here before drawTile reads them, so
			// rendering is not reentrant across instances.
			clipWidth = tileWidth;
			clipHeight = tileHeight;
		}
		else
		{
			clipWidth = tileHeight;
			clipHeight = tileWidth;
		}

		drawTile(argbData, 0, 0, 0, this.colorDepth, tile, flags, palette,
				pixelData, alphaRow, alphaData, pixelOffsets[tile]);

		return argbData;
	}

	// creates an image from a tile with flags = 0 and sets it in the image buffer

	private Bitmap buildImage(int tile)
	{
		if (imageCache == null)
		{
			imageCache = new Bitmap[this.palettes.length][];
		}

		// Only the first palette's slot is ever filled.
		if (imageCache[0] == null)
		{
			imageCache[0] = new Bitmap[this.frameCount];
		}

		if (imageCache[0][tile] == null)
		{
			imageCache[0][tile] = BitmapFactory.createBitmap(1);
		}

		imageCache[0][tile].setImage(Image.createRGBImage(renderTile(tile, 0),
				widths[tile] & 0xFF,
				heights[tile] & 0xFF, true));
		return imageCache[0][tile];
	}

	// build the cached images of all frames


	public final void buildAllImages()
	{
		for (int i = 0; i < frameCount; i++)
		{

			buildImage(i);
		}
	}

	/**
	 * Combines an extra orientation with a piece's own, both as bit 1 horizontal flip, bit 2
	 * vertical flip, bit 4 rotation.
	 */
	private static int rotateFlags(int srcFlags, int theflags)
	{
		if ((srcFlags & 4) == 0)
		{
			// Unrotated sources compose flips and rotation by plain XOR.
			return srcFlags ^ theflags;
		}

		// if the source is rotated, then swap flip bits

		if ((theflags & 1) != 0)
		{
			srcFlags ^= 2;
		}

		if ((theflags & 2) != 0)
		{
			srcFlags ^= 1;
		}

		// rotation toggles all three orientation bits

		if ((theflags & 4) != 0)
		{
			srcFlags ^= 7;
		}
		return srcFlags;
	}

	final void drawSeqPiece(int seq, int piece, int x, int y)
	{
		piece = seqStart[seq] + piece;

		drawSeq(seqFrame[piece] & 0xFF,
				x + seqDx[piece],
				y + seqDy[piece],
				rotateFlags(seqFlags[piece], 0));
	}

	final void drawSeq(int seq, int x, int y, int theflags)
	{
		int count = tileStart[seq + 1] - tileStart[seq];
		for (int i = 0; i < count; i++)
		{
			int aptx = tileStart[seq] + i;
			int destX = this.pieceX[aptx];
			int destY = this.pieceY[aptx];
			int frame = this.pieceFrame[aptx] & 0xFF;
			int pieceFlipFlags = this.pieceFlags[aptx] & 0xFF;

			if ((theflags & 7) != 0)
			{
				int srcDx = 0;
				int srcDy = 0;

				// get source frame dimensions

				int w, h;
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

				if ((theflags & 1) != 0)
				{
					// Mirrors the piece's top left about x = 0, so a piece at 3 with width 10
					// moves to -13.
					destX = -destX - w;
				}

				// calc position change due to vertical flip

				if ((theflags & 2) != 0)
				{
					destY = -destY - h;
				}

				// calc position change due to rotation

				if ((theflags & 4) != 0)
				{
					// Rotation maps (x, y) to (-y - h, x), with h the size in the piece's
					// pre-rotation orientation.
					int tx = destX;
					destX = -destY - h;
					destY = tx;
				}

				// update piece flags

				pieceFlipFlags = rotateFlags(pieceFlipFlags, theflags);

			}

			drawPiece(frame, x + destX, y + destY, pieceFlipFlags);
		}
	}
	/**
	 * Indexed by the three orientation bits, so the order must match those bit meanings.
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

	final void drawPiece(int frame, int x, int y, int theflags)
	{
		int orientation = theflags & 7;


		// Flag 2 clear means frames are cut from a shared sheet at originX and originY; set means
		// each frame is decoded from pixel data.
		if ((flags & 2) == 0)
		{
			if (images == null)
			{
				return;
			}

			Bitmap img = images[0];

			int Xoffset = originX[frame] & 0xFFFF;
			int Yoffset = originY[frame] & 0xFFFF;


			renderer.drawImage(img, Xoffset, Yoffset, widths[frame] & 0xFF,
					heights[frame] & 0xFF,
					transformMap[orientation],
					x, y,
					Graphics.TOP | Graphics.LEFT);
		}
		else
		{

			Bitmap imageName = null;

			if (imageCache != null)
			{
				if (imageCache[0] != null)
				{
					imageName = imageCache[0][frame];
				}
			}

			if (imageName == null)
			{
				int tileWidth = widths[frame] & 0xFF;
				int tileHeight = heights[frame] & 0xFF;

				// Without flag 8 the frame is decoded on each draw and not cached.
				if ((flags & 8) == 0)
				{
					int[] argb = renderTile(frame, orientation);

					if ((orientation & 4) == 0)
					{
						renderer.drawPixels(argb, tileWidth, x, y, tileWidth, tileHeight);
					}
					else
					{
						// With rotation, the output width and height swap, and so does the scan
						// length.
						renderer.drawPixels(argb, tileHeight, x, y, tileHeight, tileWidth);
					}


					return;
				}
				else
				{
					imageName = buildImage(frame);
				}

				
			}

			renderer.drawImage(imageName, 0, 0, widths[frame] & 0xFF,
					heights[frame] & 0xFF,
					transformMap[orientation],
					x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	private static int clipWidth,  clipHeight;

	// decodes a tile into argbData in the given orientation, clipped to clipWidth x clipHeight

	private void drawTile(int argbData[], int destX, int destY, int destXMin, int colorDepth,
			int tile, int theflags, int pal[], byte pixels[],
			byte alphaRow[], byte alpha[], int pos)
	{


		destX = Math.max(destX, destXMin);

		int destYMin = Math.max(destY, 0);

		int tileWidth = widths[tile] & 0xFF;
		int tileHeight = heights[tile] & 0xFF;

		int srcWidth;
		int srcHeight;

		if ((theflags & 4) != 0)
		{
			srcWidth = tileHeight;
			srcHeight = tileWidth;
		}
		else
		{
			srcWidth = tileWidth;
			srcHeight = tileHeight;
		}

		int destXMax = Math.min(clipWidth, srcWidth);
		int destYMax = Math.min(clipHeight, srcHeight);

		int width = destXMax - destX;
		int height = destYMax - destYMin;

		if (width <= 0 || height <= 0)
		{
			return;
		}

		int destPtr = 0;

		int destPtrOffsetX = 0;
		int destPtrOffsetY = 0;

		int srcPos = 0;

		int srcWidthMinusWidth = 0;

		int rows = 0;

		// Only orientation values 0 to 7 set the pointers; any other value leaves rows at 0 so
		// nothing is written.
		switch (theflags)
		{
			case 0:
				// x, y

				destPtr = destYMin * clipWidth + destX;
				destPtrOffsetX = clipWidth - width;
				destPtrOffsetY = 1;
				srcPos = destYMin * tileWidth + destX;
				srcWidthMinusWidth = tileWidth - width;
				rows = height;
				break;
			case 1:
				// Mirror x, y

				destPtr = destYMin * clipWidth + destX + width - 1;
				// Mirrored rows walk destPtr backwards, so moving to the next row has to undo the
				// width stepped back and add a full line.
				destPtrOffsetX = clipWidth + width;
				destPtrOffsetY = -1;
				srcPos = destYMin * tileWidth + tileWidth - destX - width;
				srcWidthMinusWidth = tileWidth - width;
				rows = height;
				break;
			case 2:
				// x, y Mirror

				destPtr = (destYMin + height - 1) * clipWidth + destX;
				destPtrOffsetX = -clipWidth - width;
				destPtrOffsetY = 1;
				srcPos = (tileHeight - destYMin - height) * tileWidth + destX;
				srcWidthMinusWidth = tileWidth - width;
				rows = height;
				break;
			case 3:
				// Mirror x, y Mirror

				destPtr = (destYMin + height - 1) * clipWidth + destX + width - 1;
				destPtrOffsetX = -clipWidth + width;
				destPtrOffsetY = -1;
				srcPos = (tileHeight - destYMin - height) * tileWidth + tileWidth - destX - width;
				srcWidthMinusWidth = tileWidth - width;
				rows = height;
				break;

			// rotated: each source row fills a destination column

			case 4:
				// Rotated layouts step destPtr by clipWidth along a source row, then jump back by
				// height rows and over one column.
				destPtr = destYMin * clipWidth + destX + width - 1;
				destPtrOffsetX = -height * clipWidth - 1;
				destPtrOffsetY = clipWidth;
				srcPos = (tileHeight - destX - width) * tileWidth + destYMin;
				srcWidthMinusWidth = tileWidth - height;
				rows = width;
				break;
			case 5:
				destPtr = (destYMin + height - 1) * clipWidth + destX + width - 1;
				destPtrOffsetX = height * clipWidth - 1;
				destPtrOffsetY = -clipWidth;
				srcPos = (tileHeight - destX - width) * tileWidth + tileWidth - destYMin - height;
				srcWidthMinusWidth = tileWidth - height;
				rows = width;
				break;
			case 6:
				destPtr = destYMin * clipWidth + destX;
				destPtrOffsetX = -height * clipWidth + 1;
				destPtrOffsetY = clipWidth;
				srcPos = destX * tileWidth + destYMin;
				srcWidthMinusWidth = tileWidth - height;
				rows = width;
				break;
			case 7:
				destPtr = (destYMin + height - 1) * clipWidth + destX;
				destPtrOffsetX = height * clipWidth + 1;
				destPtrOffsetY = -clipWidth;
				srcPos = destX * tileWidth + tileWidth - destYMin - height;
				srcWidthMinusWidth = tileWidth - height;
				rows = width;
				break;
		}

		// In rotated cases this is height rather than width, because each source row becomes a
		// destination column.
		int rowLength = tileWidth - srcWidthMinusWidth;

		switch (colorDepth)
		{
			case 24:
			{
				// 8bit palette indices, optionally with a separate alpha index channel

				int src = pos + srcPos;

				// Flag 0x10 selects per pixel alpha; alphaRow and alpha must then be non null,
				// which readAlpha provides.
				if ((flags & 0x10) == 0)
				{
					for (int i = 0; i < rows; i++)
					{
						for (int j = 0; j < rowLength; j++)
						{
							argbData[destPtr] = pal[pixels[src++] & 0xFF];
							destPtr += destPtrOffsetY;
						}
						destPtr += destPtrOffsetX;

						src += srcWidthMinusWidth;
					}
				}
				else
				{
					for (int i = 0; i < rows; i++)
					{
						for (int j = 0; j < rowLength; j++)
						{
							// The alpha channel is indexed by the same source position as the
							// colour, so alphaData must have the same layout as pixelData.
							argbData[destPtr] = ((alphaRow[(alpha[src] & 0xFF)] & 0xFF) << 24) | (pal[pixels[src++] & 0xFF] & 0xFFFFFF);

							destPtr += destPtrOffsetY;
						}
						
						destPtr += destPtrOffsetX;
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
					int dta = pixels[pos++] & 0xFF;

					if ((dta & 128) != 0)
					{
						colorIndex = pixels[pos++] & 0xFF;

						int runLength = (dta & 127) + 1;

						// A run crossing the first drawn pixel is split: filled keeps the part
						// left over, e.g. a run of 5 with srcPos 2 leaves filled = 2, three pixels
						// still to draw.
						if (runLength > srcPos)
						{
							filled = (dta & 127) - srcPos;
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
						int timesAdd = filled + 1;

						if (timesAdd > count)
						{
							filled -= count;
							timesAdd = count;
							count = 0;
						}
						else
						{
							count -= timesAdd;
							filled = -1;
						}

						int color = pal[colorIndex];

						while (timesAdd > 0)
						{
							// A run that spills past the row end leaves its remainder in filled,
							// so the next row continues it before reading new bytes.
							argbData[destPtr] = color;
							timesAdd--;
							destPtr += destPtrOffsetY;
						}
					}

					while (count > 0)
					{
						int addTimes = pixels[pos++] & 0xFF;

						if ((addTimes & 128) != 0)
						{
							colorIndex = pixels[pos++] & 0xFF;

							int runLength = (addTimes & 127) + 1;

							if (runLength > count)
							{
								// filled is one less than the pixels left, so a run of 10 into a
								// count of 4 leaves filled = 5, six pixels for the following row.
								filled = (addTimes & 127) - count;
								runLength = count;
								count = 0;
							}
							else
							{
								count -= runLength;
								filled = -1;
							}

							int color = pal[colorIndex];

							while (runLength > 0)
							{
								argbData[destPtr] = color;
								runLength--;
								destPtr += destPtrOffsetY;
							}
						}
						else
						{
							argbData[destPtr] = pal[addTimes];

							destPtr += destPtrOffsetY;
							filled = -1;
							count--;
						}
					}

					if (++row >= rows)
					{
						break;
					}

					destPtr += destPtrOffsetX;

					// skip the source pixels outside the clipped row

					int skip = srcWidthMinusWidth - (filled + 1);

					if (skip <= 0)
					{
						filled -= srcWidthMinusWidth;
						continue;
					}

					do
					{
						int test = pixels[pos++] & 0xFF;

						if ((test & 128) != 0)
						{
							colorIndex = pixels[pos++] & 0xFF;

							int runLength = (test & 127) + 1;

							if (runLength > skip)
							{
								filled = (test & 127) - skip;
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

	public final int getTileWidth(int tile)
	{
		// Width of the tile's first piece frame.
		int piece = pieceFrame[tileStart[tile]] & 0xFF;
		return widths[piece] & 0xFF;
	}

	public final int getTileHeight(int tile, int frame)
	{
		// frame indexes a piece within the tile, not a frame directly.
		int framex = tileStart[tile] + frame;
		int frame2 = pieceFrame[framex] & 0xFF;
		return heights[frame2] & 0xFF;
	}
}
