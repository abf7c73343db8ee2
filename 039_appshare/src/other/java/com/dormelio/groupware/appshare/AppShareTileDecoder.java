/*
 * Decodes a stream of 16x16-pixel screen tiles into 256-entry ARGB pixel arrays. Each tile arrives
 * as a header byte, an optional position, an optional colour table and a pixel encoding.
 * decodeTileDefn parses one definition and resolves its colour table, which is read plain, read
 * delta-compressed or reused from the previous tile. It then hands the pixel bytes to
 * decodePixelEncoding, which dispatches to the per-type decoders. Tile position, the last colour
 * table and the history cache carry over between calls, so definitions must be decoded in stream
 * order; purgeHistory resets all three, and per-type counts and byte totals feed getStats and
 * showHistogramData.
 */
package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

public final class AppShareTileDecoder
{
	/**
	 * Version number of the current tile encoding format.
	 */
	public static final int CUR_ENCODING_FORMAT = 2;

	/**
	 * Cache that decoded definitions of types 1 to 15 are inserted into; a duplicate tile names an
	 * entry by a two-byte ID passed to lookupDuplicate.
	 */
	protected AppShareHistoryCache history;
	/**
	 * Position of the last decoded tile; relative headers step one column or row from it. Starts
	 * at 0,0 and purgeHistory resets it there.
	 */
	protected int prevCol;
	protected int prevRow;
	protected short[] prevColors15; //colour table of the last tile, reused when a tile reuses the previous CLUT
	protected int[] prevColors32; //expanded form of prevColors15
	protected short[] dftColors15; //initial colour table (background colour) used until one is read
	protected int[] dftColors32; //expanded form of dftColors15
	/**
	 * Tile counts for encoding types 0 to 15, with slot 16 for duplicates; typeBytes holds the
	 * matching byte totals.
	 */
	protected int[] typeCount = new int[17];
	protected long[] typeBytes = new long[17];
	/**
	 * Indexed by colour table length; slot 0 counts tiles with no table of their own (raw and
	 * duplicate tiles).
	 */
	protected int[] clutLength = new int[256];
	/**
	 * Total bytes consumed by all decodeTileDefn calls, used by the statistics methods.
	 */
	protected int nDataBytes = 0;

	/**
	 * Set on first use in decodeMapping, which is static and needs a class to pass as the source
	 * of its debug message.
	 */
	static Class tileDecoderClass;


	public AppShareTileDecoder(int hostID, int historyCnt, short bgColor)
	{
		this.history = new AppShareHistoryCache(hostID, historyCnt);

		this.prevCol = 0;
		this.prevRow = 0;
		// The background colour forms a one-entry default table, so a tile that reuses the
		// previous table before any table has been read gets the background as its colour 0.
		this.dftColors15 = new short[] { bgColor };
		this.dftColors32 = new int[] { expandColor(bgColor) };
		// Both previous tables alias the defaults; purgeHistory restores this aliasing.
		this.prevColors15 = this.dftColors15;
		this.prevColors32 = this.dftColors32;
	}


	public AppShareHistoryCache getHistory()
	{
		return this.history;
	}


	public void showHistogramData()
	{
		Debug.message(this, "showHistogramData", "Encoding Type Histogram, w/byte counts");
		int countSum = 0;
		for (byte ix = 0; ix < this.typeCount.length; ix++)
			countSum += this.typeCount[ix];
		for (byte ix = 0; ix < this.typeCount.length; ix++)
		{
			String label;
			if (ix <= 15)
				label = AppShareTileDefn.typeName(ix);
			else
				label = "Dup";
			// Percentages are rounded to one decimal place in integer arithmetic: 1 tile out of 3
			// gives (1000 + 1) / 3 = 333, shown as 33.3.
			float countPct = (countSum > 0) ? ((((this.typeCount[ix] * 1000)+(countSum / 2))/countSum) / 10f) : 0f;
			float sizePct = (this.nDataBytes > 0) ? ((((this.typeBytes[ix] * 1000)+(this.nDataBytes / 2))/this.nDataBytes) / 10f) : 0f;
			// Average bytes per tile of this type, rounded to a tenth the same way.
			float avgSize = (this.typeCount[ix] > 0) ? ((((this.typeBytes[ix] * 10)+(this.typeCount[ix] / 2))/this.typeCount[ix]) / 10f) : 0f;
			Debug.message("  " + label + ":\t" + this.typeCount[ix] + "\t" + countPct + "%\t" + this.typeBytes[ix] + "\t" + sizePct + "%\t" + avgSize + " ea");
		}

		Debug.message(this, "showHistogramData", "Colour Map Histogram:");
		// Find the highest table length that occurred, then print the counts eight per line.
		int maxColorCnt = this.clutLength.length - 1;
		while ((maxColorCnt > 0) && (this.clutLength[maxColorCnt] <= 0))
			maxColorCnt--;
		// maxColorCnt is at most 255, so ix stays at or below 248 and ix + 7 never passes the end
		// of the 256-slot array.
		for (int ix = 0; ix < maxColorCnt; ix += 8)
			Debug.message(ix + ":\t" + this.clutLength[ix] + "\t" + this.clutLength[ix + 1] + "\t" + this.clutLength[ix + 2] + "\t" +
					this.clutLength[ix + 3] + "\t" + this.clutLength[ix + 4] + "\t" + this.clutLength[ix + 5] + "\t" +
					this.clutLength[ix + 6] + "\t" + this.clutLength[ix + 7]);
	}


	public String getStats()
	{
		int countSum = 0;
		for (byte ix = 0; ix < this.typeCount.length; ix++)
			countSum += this.typeCount[ix];
		int maxColourCnt = this.clutLength.length - 1;
		while ((maxColourCnt > 0) && (this.clutLength[maxColourCnt] <= 0))
			maxColourCnt--;
		// Average definition size over all tiles, rounded to a tenth; zero when nothing has been
		// decoded.
		float avgSize = (countSum > 0) ? ((((this.nDataBytes * 10)+(countSum / 2))/countSum) / 10f) : 0f;
		// maxColorDepth reports the largest colour table length seen, not a bit depth.
		return "nBytes=" + this.nDataBytes + " nTiles=" + countSum + " maxColorDepth=" + maxColourCnt + " avgSize=" + avgSize;
	}


	public void purgeHistory()
	{
		// After this, relative positions step from 0,0 and a reused table means the
		// background-only default table.
		this.history.purge();
		this.prevCol = 0;
		this.prevRow = 0;
		this.prevColors15 = this.dftColors15;
		this.prevColors32 = this.dftColors32;
	}


	public void setCacheSize(int newSize)
	{
		if (this.history != null)
			this.history.setCapacity(newSize);
	}


	public int getCacheSize()
	{
		if (this.history != null)
			return this.history.capacity();
		else
			return 0;
	}


	/**
	 * Undoes bit interleaving: from bit 0 upward the muxed bits run red, green, blue, so bit 3k is
	 * red bit k, 3k+1 green bit k and 3k+2 blue bit k. The result is the usual 5-5-5 layout with
	 * red in bits 10 to 14. For example, 0x0007 gives red 1, green 1 and blue 1, returned as
	 * 0x0421.
	 */
	private short demuxColour(short muxed)
	{
		int red = 0;
		int grn = 0;
		int blu = 0;
		int val = muxed;
		for (int pos = 0; pos < 5; pos++)
		{
			red |= (val & 0x0001) << pos;
			val >>= 1;
			grn |= (val & 0x0001) << pos;
			val >>= 1;
			blu |= (val & 0x0001) << pos;
			val >>= 1;
		}
		return (short)(((red & 0x001f) << 10) | ((grn & 0x001f) << 5) | (blu & 0x001f));
	}


	/**
	 * Read and decode a single tile definition from the given data buffer.
	 *
	 * @param defnBuf  byte array holding the tile definition
	 * @param defnOff  offset in the array of the tile data to decode
	 * @param defnLim  maximum offset in the array to decode to
	 * @param desc     if not null, a structure to store the decoded tile description in
	 * @param tile     if not null, a structure to store the decoded tile data in
	 * @return the count of bytes used by the tile definition
	 *
	 * @throws RuntimeException  if the encoding type is unrecognized
	 * @throws RuntimeException  if the duplicate defintion is not in the cache
	 * @throws RuntimeException  if the tile definition is incomplete
	 */
	public int decodeTileDefn(byte[] defnBuf, int defnOff, int defnLim, AppShareTileDesc desc, AppShareTile tile)
	{
		boolean debug = AppShareDebug.DECODE.show();
		// An empty range decodes nothing, leaves all state and statistics unchanged and returns 0.
		if (defnOff >= defnLim)
		{
			if (debug)
				Debug.message(this, "decodeTileDefn", "Off >= Lim");
			return 0;
		}

		//Pull in the header and the colour table if present...
		int defnIdx = defnOff;
		// Header layout: bits 0 to 3 are the encoding type, bit 4 means reuse the previous colour
		// table, and bits 5 and 6 choose how the position is given.
		int header = defnBuf[defnIdx++];
		byte type = (byte)(header & 0x0F);
		boolean usePrevColors = (header & 0x10) != 0;
		boolean isDup = false;
		// For type 15 (raw pixels), bit 4 instead marks a duplicate of a cached tile, and no
		// colour table is read in either case.
		if (type == 15)
		{
			isDup = usePrevColors;
			usePrevColors = false;
		}
		if (debug)
		{
			if (type == 15)
				Debug.message(this, "decodeTileDefn", "Type: " + header + "=" + (isDup ? "Duplicate" : "Raw"));
			else
				Debug.message(this, "decodeTileDefn", "Type: " + header + "=" + AppShareTileDefn.typeName(type) +
						(usePrevColors ? " reusing previous CLUT" : ""));
		}

		int curRow = 0;
		int curCol = 0;
		// 0x20 steps one column right, 0x40 one column left and 0x60 one row down, all from the
		// previous tile; 0x00 reads an explicit column byte and then a row byte. For example, with
		// the previous tile at row 3, column 7, header 0x61 puts a type-1 tile at row 4, column 7
		// with no position bytes.
		switch (header & 0x60)
		{
			case 0x20:
				//next col
				curCol = this.prevCol + 1;
				curRow = this.prevRow;
				if (debug)
					Debug.message(this, "decodeTileDefn", "Same row, next col: R=" + curRow + " C=" + curCol);
				break;
			case 0x40:
				//previous col
				curCol = this.prevCol - 1;
				curRow = this.prevRow;
				if (debug)
					Debug.message(this, "decodeTileDefn", "Same row, next col: R=" + curRow + " C=" + curCol);
				break;
			case 0x60:
				//next row
				curCol = this.prevCol;
				curRow = this.prevRow + 1;
				if (debug)
					Debug.message(this, "decodeTileDefn", "Same col, next row: R=" + curRow + " C=" + curCol);
				break;
			case 0x00:
			default:
				//explicit position
				if (defnIdx + 2 > defnLim)
					throw new RuntimeException("No row/col specified in header: " + Integer.toHexString(header) +
							" @ " + defnIdx + " in tile @ " + defnOff);
				curCol = defnBuf[defnIdx++] & 0x00FF;
				curRow = defnBuf[defnIdx++] & 0x00FF;
				if (debug)
					Debug.message(this, "decodeTileDefn", "R=" + curRow + " C=" + curCol);
				break;
		}
		if (tile != null)
		{
			tile.row = curRow;
			tile.col = curCol;
		}

		short[] colors15 = null;
		int[] colors32 = null;
		if (usePrevColors)
		{
			colors15 = this.prevColors15;
			colors32 = this.prevColors32;
			if (debug)
				Debug.message(this, "decodeTileDefn", "Reuse CLUT: " + colors15.length);
		}
		else
		{
			if (type != 15)
			{
				//No previous colour table being used for this tile, so reading colour table from data stream now...
				int colorStart = defnIdx;
				// A colour table is compressed when its first byte has the top bit set; a type 0
				// table is never taken as compressed.
				boolean compressed = ((type != 0) && (defnBuf[defnIdx] < 0));
				if (!compressed)
				{
					//Non-compressed colour table...
					//First pass:  measure colour table, but merely validate bytes...
					int maxColors = AppShareTileDefn.getMaxColors(type);
					// First pass: step two bytes per entry until the high byte of an entry has its
					// top bit set, or until the type's colour limit is reached. That entry ends
					// the table and is part of it. The loop throws if the table runs past defnLim.
					do
					{
						defnIdx += 2;
						if (defnIdx > defnLim)
							throw new RuntimeException("CLUT incomplete @ " + defnIdx + " in tile @ " + defnOff);
					} while ((defnBuf[defnIdx - 2] >= 0) && (((defnIdx - colorStart) / 2) < maxColors));

					//Second pass:  rewind to first colour index and decode it...
					int colorCnt = (defnIdx - colorStart) / 2;
					defnIdx = colorStart;
					colors15 = new short[colorCnt];
					colors32 = new int[colorCnt];
					for (int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
					{
						// Entries are big-endian and the end-marker bit is masked off, leaving a
						// 15-bit colour. For example, 01 23 82 00 gives two colours, 0x0123 and
						// 0x0200.
						short reducedColor = (short)(((defnBuf[defnIdx] << 8) | (defnBuf[defnIdx + 1] & 0x00FF)) & 0x7FFF);
						colors15[colorIdx] = reducedColor;
						colors32[colorIdx] = expandColor(reducedColor);
						defnIdx += 2;
						if (debug)
							Debug.message(this, "decodeTileDefn", "  CLUT " + Integer.toHexString(colorIdx) + ": " + Integer.toHexString(reducedColor));
					}
				}
				else
				{
					//Compressed colour table...
					if (defnIdx + 3 > defnLim)
						throw new RuntimeException("Compressed CLUT malformed @ " + defnIdx + " in tile @ " + defnOff);
					// Compressed layout: two bytes of interleaved base colour, whose top bit is
					// the compression flag and is masked off, then one byte holding the colour
					// count minus one, giving 1 to 256 colours.
					int colorCnt = 1 + (defnBuf[defnIdx + 2] & 0x00FF);
					if (colorCnt > 256)
						throw new RuntimeException("Invalid compressed CLUT length: " + colorCnt + " @ " + defnIdx + 2 + " in tile @ " + defnOff);
					colors15 = new short[colorCnt];
					colors32 = new int[colorCnt];

					short reducedColorRaw = (short) (((defnBuf[defnIdx] << 8) | (defnBuf[defnIdx + 1] & 0x00FF)) & 0x7FFF);
					short reducedColor = demuxColour(reducedColorRaw);
					colors15[0] = reducedColor;
					colors32[0] = expandColor(reducedColor);
					defnIdx += 2;
					defnIdx++;	//colour count byte
					if (debug)
						Debug.message(this, "decodeTileDefn", "  Compressed CLUT 0: " + Integer.toHexString(reducedColor));

					// Each further entry is either one byte with the top bit set, which adds its
					// low seven bits plus one to the previous interleaved value, or two bytes
					// giving a new interleaved value. The delta is applied before de-interleaving:
					// base 0x0010 followed by 0x82 gives interleaved 0x0013.
					for (int colorIdx = 1; colorIdx < colorCnt; colorIdx++)
					{
						if (defnBuf[defnIdx] < 0)
						{
							if (defnIdx + 1 > defnLim)
								throw new RuntimeException("Compressed CLUT-a incomplete @ " + defnIdx + " in tile @ " + defnOff);
							int delta = (defnBuf[defnIdx] & 0x007F) + 1;
							reducedColorRaw += delta;
							reducedColor = demuxColour(reducedColorRaw);
							defnIdx++;
						}
						else
						{
							if (defnIdx + 2 > defnLim)
								throw new RuntimeException("Compressed CLUT-b incomplete @ " + defnIdx + " in tile @ " + defnOff);
							reducedColorRaw = (short)(((defnBuf[defnIdx] << 8) | (defnBuf[defnIdx + 1] & 0x00FF)) & 0x7FFF);
							reducedColor = demuxColour(reducedColorRaw);
							defnIdx += 2;
						}
						colors15[colorIdx] = reducedColor;
						colors32[colorIdx] = expandColor(reducedColor);
						if (debug)
							Debug.message(this, "decodeTileDefn", "  Compressed CLUT " + Integer.toHexString(colorIdx) + ": " + Integer.toHexString(reducedColor));
					}
				}
				if (debug)
					Debug.message(this, "decodeTileDefn", "Read CLUT: " + colors15.length);
			}
		}

		//For a duplicate colors15 stays null, so prevColors are left untouched...
		AppShareTileDefn defn = null;
		int encodingLen = 0;
		byte[] pixelEnc = null;
		int[] pixmap = null;
		// Pixels are decoded only when the caller passes a tile with a pixel buffer; otherwise the
		// encodings are only measured and validated.
		if ((tile != null) && (tile.pixels != null))
			pixmap = tile.pixels;
		if (isDup)
		{
			encodingLen = 2;
			if (defnIdx + encodingLen > defnLim)
				throw new RuntimeException("Original ID missing @ " + defnIdx + " in tile @ " + defnOff);
			// Big-endian 16-bit ID of the cached original.
			int dupIdx = ((defnBuf[defnIdx] & 0x00FF) << 8) |(defnBuf[defnIdx + 1] & 0x00FF);
			if (debug || AppShareDebug.DUPLICATES.show())
				Debug.message(this, "decodeTileDefn", "Decoding duplicate of " + dupIdx);
			AppShareTileDefn orig = this.history.lookupDuplicate(dupIdx);
			if (orig == null)
				throw new RuntimeException("Invalid duplicate ID: " + dupIdx + " @ " + curRow + "," + curCol + " @ " + defnIdx + " in tile @ " + defnOff);
			if (pixmap != null)
			{
				// The original's stored table is expanded to ARGB for decoding; when it is the
				// very array last used, the expanded copy already held is reused instead.
				short[] dupColors15 = orig.colors;
				colors32 = null;
				if (dupColors15 != null)
				{
					if (dupColors15 == this.prevColors15)
					{
						colors32 = this.prevColors32;
					}
					else
					{
						colors32 = new int[dupColors15.length];
						for (int i = 0; i < colors32.length; i++)
							colors32[i] = expandColor(dupColors15[i]);
					}
				}

				// The original's own encoding bytes and type are decoded, so besides the header
				// only the two ID bytes are consumed from defnBuf.
				int origLen = decodePixelEncoding(orig.pixelEnc, 0, orig.pixelEnc.length, orig.type, colors32, pixmap);
				if (origLen < 0)
					throw new RuntimeException("Invalid original encoding: " + dupIdx + " @ " + defnIdx + " in tile @ " + defnOff);
			}
			// The duplicate's definition wraps the original and is not itself added to the cache.
			defn = new AppShareTileDefn(type, null, null, orig);
		}
		else
		{
			//colors15 is null here only for raw tiles (type 15)...
			if (type == 0)
			{
				//type 0 is unicolour, so no need for an encoding beyond the CLUT...
				encodingLen = 0;
				// Unicolour tiles get their definition from getUnicolorTileDefn and are not added
				// to the cache; decoding only fills the pixels with colour 0.
				defn = AppShareTileDefn.getUnicolorTileDefn(colors15[0]);

				if (pixmap != null)
					decodePixelEncoding(defnBuf, defnIdx, defnLim, type, colors32, pixmap);
			}
			else
			{
				// For types 1 to 15 the decoder reports the bytes used even when pixmap is null,
				// so the encoding can be copied into the definition and cached for later
				// duplicates.
				encodingLen = decodePixelEncoding(defnBuf, defnIdx, defnLim, type, colors32, pixmap);
				if (encodingLen < 0)
					throw new RuntimeException("Pixel encoding incomplete @ " + defnIdx + " in tile @ " + defnOff);
				pixelEnc = new byte[encodingLen];
				defn = new AppShareTileDefn(type, colors15, pixelEnc);
				if (encodingLen > 0)
					System.arraycopy(defnBuf, defnIdx, pixelEnc, 0, encodingLen);
				this.history.insert(defn);
			}
		}

		// Advance past the pixel encoding so that defnIdx - defnOff covers the whole definition.
		defnIdx += encodingLen;
		if (desc != null)
		{
			desc.row = curRow;
			desc.col = curCol;
			desc.defn = defn;
		}
		// The position always advances, but the previous table changes only when this tile read or
		// reused one; raw and duplicate tiles leave it for the next tile.
		this.prevCol = curCol;
		this.prevRow = curRow;
		if (colors15 != null)
		{
			this.prevColors15 = colors15;
			this.prevColors32 = colors32;
		}

		if (debug)
		{
			StringBuffer dump = new StringBuffer((encodingLen * 3) + 1);
			for (int jj = defnOff; jj < defnIdx; jj++)
			{
				if ((defnBuf[jj] & 0x00FF) < 16)
					dump.append(" 0" + Integer.toHexString(defnBuf[jj] & 0x000F));
				else
					dump.append(" " + Integer.toHexString(defnBuf[jj] & 0x00FF));
			}
			Debug.message(this, "decodeTileDefn", "Decoded " + (defnIdx - defnOff) + " bytes @ " + curCol + "," + curRow + ": " + dump);
			if (pixmap != null)
			{
				Debug.message(this, "decodeTileDefn", "Decoded pixmap:");
				for (int ii = 0; ii < 16; ii++)
				{
					dump.setLength(0);
					if (ii == 0)
						dump.append("0");
					dump.append(Integer.toHexString(ii * 16) + ":");
					for (int jj = 0; jj < 16; jj++)
					{
						dump.append(" ");
						int color32 = pixmap[(ii * 16) + jj];
						// Convert back to 15 bits by taking the top five bits of each channel,
						// then print the result as four hex digits.
						short color15 = (short)(
								((color32 >> 9) & 0x7C00) |
								((color32 >> 6) & 0x03E0) |
								((color32 >> 3) & 0x001f));
						for (int kk = 3; kk >= 0; kk--)
							dump.append(Integer.toHexString(color15 >> (4 * kk) & 0x0F));
					}
					Debug.message("  " + dump.toString());
				}
			}
		}

		//Capture encoding statistics...
		this.nDataBytes += defnIdx - defnOff;
		int typeIdx = type;
		// Duplicates are counted under pseudo type 16; their byte totals include the header and
		// the ID.
		if (isDup)
			typeIdx = 16;  //pseudo encoding type for duplicates
		if ((typeIdx >= 0) && (typeIdx < this.typeCount.length))
		{
			this.typeCount[typeIdx]++;
			this.typeBytes[typeIdx] += (defnIdx - defnOff);
		}
		if (colors15 == null)
			this.clutLength[0]++;
		else if (colors15.length < this.clutLength.length)
			this.clutLength[colors15.length]++;

		return defnIdx - defnOff;
	}


	/**
	 * Fills all 256 pixels with colour 0; the colour lives in the table, so no encoding bytes are
	 * consumed.
	 */
	protected static final int decode1Color(byte[] defnBuf, int defnOff, int defnLim, int[] colors, int[] pixels)
	{
		if ((colors == null) || (colors.length < 1))
			throw new IllegalArgumentException("Color table invalid @ " + defnOff);
		if (pixels != null)
		{
			for (int pixelIdx = 0; pixelIdx < 256; pixelIdx++)
				pixels[pixelIdx] = colors[0];
		}
		return 0;
	}


	/**
	 * For each colour after the first, which is the background, reads an optional list of
	 * rectangles and then an optional list of single points, painting them over the background. A
	 * block count byte with the top bit clear gives 0 to 127 blocks. With the top bit set there
	 * are no blocks, and the byte is left to be read as the point count.
	 */
	protected static final int decodeBlockLists(byte[] defnBuf, int defnOff, int defnLim, int[] colors, int[] pixels)
	{
		if ((colors == null) || (colors.length < 2))
			throw new IllegalArgumentException("Color table invalid @ " + defnOff);

		//Load up background color into pixel buffer...
		if (pixels != null)
		{
			int background = colors[0];
			for (int pixelIdx = 0; pixelIdx < 256; pixelIdx++)
				pixels[pixelIdx] = background;
		}

		int defnIdx = defnOff;
		for (int colorIdx = 1; colorIdx < colors.length; colorIdx++)
		{
			int foreground = colors[colorIdx];
			if (defnIdx >= defnLim)
				throw new RuntimeException("BlockList encoding incomplete -- no block count for colour " + colorIdx + " @ " + defnIdx);

			//Read the block count, and draw the blocks (if invoked with valid pixels)...
			int blockCnt = defnBuf[defnIdx] & 0x00FF;
			if ((blockCnt & 0x80) != 0)
				blockCnt = 0;
			else
				defnIdx++;
			if (defnIdx + (2 * blockCnt) > defnLim)
				throw new RuntimeException("BlockList encoding incomplete -- missing blocks of colour " + colorIdx + " @ " + defnIdx);
			if (pixels == null)
				defnIdx += (2 * blockCnt);
			else
			{
				for (int blockIdx = 0; blockIdx < blockCnt; blockIdx++)
				{
					// Each block is two bytes, top-left then bottom-right, each with the column in
					// the low nibble and the row in the high nibble; both corners are inclusive.
					// For example, 02 00 11 22 33 paints the 2x2 squares at rows 0-1, columns 0-1
					// and rows 2-3, columns 2-3.
					int col1 = defnBuf[defnIdx] & 0x0F;
					int row1 = (defnBuf[defnIdx] >> 4) & 0x0F;
					defnIdx++;
					int col2 = defnBuf[defnIdx] & 0x0F;
					int row2 = (defnBuf[defnIdx] >> 4) & 0x0F;
					defnIdx++;
					for (int row = row1; row <= row2; row++)
					{
						for (int col = col1; col <= col2; col++)
							pixels[(row * 16) + col] = foreground;
					}
				}
			}

			//Read the point count, and draw the points (if invoked with valid pixels)...
			int pointCnt = 0;
			// The last colour may end the buffer without a point count.
			if ((colorIdx == colors.length - 1) && (defnIdx >= defnLim))
				pointCnt = 0;
			else
			{
				if (defnIdx >= defnLim)
					throw new RuntimeException("BlockList encoding incomplete -- missing point count for colour " + colorIdx + " @ " + defnIdx);
				// A point count byte has the top bit set, with the count in the low seven bits. A
				// byte with the top bit clear is not consumed and means no points, because it is
				// the next colour's block count. Each point is a byte holding the pixel index row
				// * 16 + column, so 81 FF after the blocks above adds pixel 255.
				pointCnt = defnBuf[defnIdx] & 0x00FF;
				if ((pointCnt & 0x80) != 0)
				{
					pointCnt &= 0x7F;
					defnIdx++;
				}
				else
					pointCnt = 0;
			}
			if (defnIdx + pointCnt > defnLim)
				throw new RuntimeException("BlockList encoding incomplete -- missing point for colour " + colorIdx + " @ " + defnIdx);
			if (pixels == null)
				defnIdx += pointCnt;
			else
			{
				for (int pointIdx = 0; pointIdx < pointCnt; pointIdx++)
					pixels[defnBuf[defnIdx++] & 0x00FF] = foreground;
			}
		}

		return defnIdx - defnOff;
	}


	/**
	 * Decodes a packed map of colour indices (map1) that may be sent sparsely. With two levels, a
	 * bitmap (map2) holds one bit per map1 byte saying which map1 bytes are present, and absent
	 * bytes are zero; with three levels, a further bitmap (map3) does the same for map2. The
	 * stream holds the top level in full, then the present bytes of each lower level in order.
	 * Bits are read least significant first.
	 */
	protected static final int decodeMapping(int maxColorCnt, int mapCnt, byte[] defnBuf, int defnOff, int defnLim, int[] colors, int[] pixels)
	{
		if ((colors == null) || (colors.length < 2))
			throw new IllegalArgumentException("Color table invalid @ " + defnOff);
		int map1ElemsPerByte, map1Size, map2Size, map3Size;

		//Find table sizes...
		if (colors.length <= 2)
			map1ElemsPerByte = 8;
		else if (colors.length <= 4)
			map1ElemsPerByte = 4;
		else if (colors.length <= 16)
			map1ElemsPerByte = 2;
		else
			map1ElemsPerByte = 1;
		map1Size = 256 / map1ElemsPerByte;
		map2Size = 0;
		if (mapCnt > 1)
			map2Size = (map1Size + 7) / 8;
		map3Size = 0;
		if (mapCnt > 2)
			map3Size = (map2Size + 7) / 8;

		//Pull in tables, synthesizing map2 and/or map1 if necessary...
		int defnIdx = defnOff;
		byte[] map2 = null;
		int map2Off = 0;
		// With fewer than three levels, map2 is read in place from defnBuf at map2Off, and it is
		// empty when there is only one level.
		if (map3Size == 0)
		{
			map2 = defnBuf;
			map2Off = defnIdx;
			defnIdx += map2Size;
			if (defnIdx > defnLim)
				throw new RuntimeException("Map Encoding incomplete -- secondary map truncated @ " + defnIdx);
		}
		else
		{
			// With three levels, map2 is rebuilt into a new array, so map2Off stays 0.
			map2 = new byte[map2Size];
			byte[] map3 = defnBuf;
			int map3Off = defnIdx;
			defnIdx += map3Size;
			if (defnIdx > defnLim)
				throw new RuntimeException("Map Encoding incomplete -- tertiary map truncated @ " + defnIdx);
			for (int map2Idx = 0; map2Idx < map2Size; map2Idx++)
			{
				if (((map3[map3Off + (map2Idx / 8)] >> (map2Idx % 8)) & 0x01) == 0)
					map2[map2Idx] = 0;
				else
				{
					if (defnIdx >= defnLim)
						throw new RuntimeException("Map Encoding incomplete -- secondary map truncated @ " + defnIdx);
					map2[map2Idx] = defnBuf[defnIdx++];
				}
			}
		}
		byte[] map1 = null;
		int map1Off = 0;
		if (map2Size == 0)
		{
			map1 = defnBuf;
			map1Off = defnIdx;
			defnIdx += map1Size;
			if (defnIdx > defnLim)
				throw new RuntimeException("Map Encoding incomplete -- primary map truncated @ " + defnIdx);
		}
		else
		{
			map1 = new byte[map1Size];
			for (int map1Idx = 0; map1Idx < map1Size; map1Idx++)
			{
				if (((map2[map2Off + (map1Idx / 8)] >> (map1Idx % 8)) & 0x01) == 0)
					map1[map1Idx] = 0;
				else
				{
					if (defnIdx >= defnLim)
						throw new RuntimeException("Map Encoding incomplete -- primary map truncated @ " + defnIdx);
					map1[map1Idx] = defnBuf[defnIdx++];
				}
			}
		}

		//Decode map1 if invoked with valid pixels...
		if (pixels != null)
		{
			int map1BitsPerElem = 8 / map1ElemsPerByte;
			int map1ElemMask = (1 << map1BitsPerElem) - 1;
			for (int pixelIdx = 0; pixelIdx < 256; pixelIdx++)
			{
				// Indexes are packed low bits first: with 1-bit indexes, pixel 9 is bit 1 of map1
				// byte 1.
				int map1ElemShift = (pixelIdx % map1ElemsPerByte) * map1BitsPerElem;
				int map1Idx = pixelIdx / map1ElemsPerByte;
				int colorIdx = (map1[map1Off + map1Idx] >> map1ElemShift) & map1ElemMask;
				// An index beyond the table writes 0 into the pixel and logs a message rather than
				// throwing.
				if ((colorIdx < 0) || (colorIdx >= colors.length))
				{
					pixels[pixelIdx] = 0;
					Debug.message(
							((tileDecoderClass == null) ?
							tileDecoderClass = classForName("com.dormelio.groupware.appshare.AppShareTileDecoder") :
							tileDecoderClass),
							"decodeMapping",
							"Invalid colour: " + colorIdx + " / " + colors.length);
				}
				else
					pixels[pixelIdx] = colors[colorIdx];
			}
		}

		return defnIdx - defnOff;
	}


	/**
	 * Maps encoding types to decoders: 0 is unicolour and 1 to 12 are map encodings. The map types
	 * come in groups of three for tables of up to 2, 4, 16 and 256 colours, with one, two or three
	 * map levels. Type 13 is block lists, 14 is point lists and 15 is raw pixels. Returns the
	 * bytes consumed; pixels may be null to measure only.
	 */
	protected static final int decodePixelEncoding(byte[] encodingBuf, int encodingOff, int encodingLim, byte type, int[] colors, int[] pixels)
	{
		int size = -1;
		switch (type)
		{
			case 0:
				size = decode1Color(encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 1:
				size = decodeMapping(2, 1, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 2:
				size = decodeMapping(2, 2, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 3:
				size = decodeMapping(2, 3, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 4:
				size = decodeMapping(4, 1, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 5:
				size = decodeMapping(4, 2, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 6:
				size = decodeMapping(4, 3, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 7:
				size = decodeMapping(16, 1, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 8:
				size = decodeMapping(16, 2, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 9:
				size = decodeMapping(16, 3, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 10:
				size = decodeMapping(256, 1, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 11:
				size = decodeMapping(256, 2, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 12:
				size = decodeMapping(256, 3, encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 13:
				size = decodeBlockLists(encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 14:
				size = decodePointLists(encodingBuf, encodingOff, encodingLim, colors, pixels);
				break;
			case 15:
				size = decodeRawPixels(encodingBuf, encodingOff, encodingLim, pixels);
				break;
			default:
				throw new IllegalArgumentException("Invalid encoding type @ " + encodingOff + ": " +
						Integer.toHexString(type));
		}
		return size;
	}


	/**
	 * Paints colour 0 everywhere, then for each further colour reads a count byte (0 to 255) and
	 * that many pixel-index bytes. For a three-colour table, 02 00 FF 01 10 sets pixels 0 and 255
	 * to colour 1 and pixel 16 to colour 2.
	 */
	protected static final int decodePointLists(byte[] defnBuf, int defnOff, int defnLim, int[] colors, int[] pixels)
	{
		if ((colors == null) || (colors.length < 2))
			throw new IllegalArgumentException("Color table invalid @ " + defnOff);

		//Load up background color into pixel buffer...
		if (pixels != null)
		{
			int background = colors[0];
			for (int pixelIdx = 0; pixelIdx < 256; pixelIdx++)
				pixels[pixelIdx] = background;
		}

		//Process point count plus point list for each of the rest of the colours...
		int defnIdx = defnOff;
		for (int colorIdx = 1; colorIdx < colors.length; colorIdx++)
		{
			if (defnIdx >= defnLim)
				throw new RuntimeException("PointList Encoding incomplete -- missing point count for colour " + colorIdx + " @ " + defnIdx);
			int pointCnt = defnBuf[defnIdx++] & 0x00FF;
			if (defnIdx + pointCnt > defnLim)
				throw new RuntimeException("PointList Encoding incomplete -- missing points for colour " + colorIdx + " @ " + defnIdx);

			if (pixels == null)
				defnIdx += pointCnt;
			else
			{
				int foreground = colors[colorIdx];
				for (int pointIdx = 0; pointIdx < pointCnt; pointIdx++)
					pixels[defnBuf[defnIdx++] & 0x00FF] = foreground;
			}
		}
		return defnIdx - defnOff;
	}


	/**
	 * Raw tiles are 256 big-endian 15-bit colours, 512 bytes, with no table; expandColor's channel
	 * masks ignore bit 15 of each value. The length check comes first, so a short buffer throws
	 * even when only measuring.
	 */
	protected static final int decodeRawPixels(byte[] defnBuf, int defnOff, int defnLim, int[] pixels)
	{
		if (defnOff + 512 > defnLim)
			throw new RuntimeException("Raw Encoding incomplete  @ " + defnOff);
		int defnIdx = defnOff;
		if (pixels == null)
			defnIdx += 512;
		else
		{
			for (int pixelIdx = 0; pixelIdx < 256; pixelIdx++)
			{
				pixels[pixelIdx] = expandColor((short)((defnBuf[defnIdx] << 8) | (defnBuf[defnIdx + 1] & 0x00FF)));
				defnIdx += 2;
			}
		}
		return defnIdx - defnOff;
	}


	/**
	 * Widens each 5-bit channel to 8 bits by shifting it to the top and copying its top three bits
	 * into the low three, so 0 maps to 0 and 31 to 255; red 16 becomes 0x80 | 0x04 = 0x84. Alpha
	 * is always 0xFF.
	 */
	public static final int expandColor(short rgb15)
	{
		int red5 = (rgb15 >> 10) & 0x001F;
		int green5 = (rgb15 >> 5) & 0x001F;
		int blue5 = rgb15 & 0x001F;
		int argb = 0xFF000000 | (red5 << 19) | (green5 << 11) | (blue5 << 3);
		// Masking each channel with 0xE0 keeps the shift from carrying bits into the neighbouring
		// channel.
		argb |= (argb & 0x00E0E0E0) >> 5;
		return argb;
	}


    /**
     * Rethrows a missing class as an error, so its caller in decodeMapping need not handle a
     * checked exception.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
