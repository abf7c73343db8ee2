package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

/**
 * This class provides the methods required to compute and assemble the
 * encoding of a tile defined by an {@link AppShareTileDefn} object.
 */
public final class AppShareTileAssembler
{
	/**
	 * When compression is on, tables longer than 16 entries are compressed. Tables of 16 or fewer
	 * entries are always sent at 2 bytes per entry.
	 */
	public final static int CLUT_COMPRESS_THRESHOLD = 16;

	//--Length of each encoded CLUT entry
	private final static int UNCOMPRESSED_CLUT_ENTRY_LEN = 2;
	private final static int COMPRESSED_CLUT_SHORT_ENTRY_LEN = 1;
	private final static int COMPRESSED_CLUT_LONG_ENTRY_LEN = COMPRESSED_CLUT_SHORT_ENTRY_LEN + 1;

	//--Max increment able to encode in a single byte
	private final static int MAX_ONE_BYTE_INCR = 0x80;

	//--Long increment flag
	private final static int LONG_INCR_FLAG = 0x8000;

	//--Set when CLUT same as preceeding tile
	private final static int SAME_CLUT_BIT = 0x10;

	//--Tile location flags, cached in encoding
	private final static int NEXT_COL_FLAGS = 0x20;
	/**
	 * The type byte holds the base type in bits 0-3 and SAME_CLUT_BIT in bit 4. Bits 5-6
	 * (LOC_FLAGS_MASK) hold the location. 0x00 means an explicit col byte and row byte follow.
	 */
	private final static int PREV_COL_FLAGS = 0x40;
	private final static int NEXT_ROW_FLAGS = 0x60;
	private final static int EXPLICIT_LOC_FLAGS = 0x00;
	private final static int LOC_FLAGS_MASK = 0x60;

	//--When true, colour map is compressed
	private boolean compressColours = true;

	//--State used in encoding, since it depends only upon the
	//--previously encoded tile.
	private int prevRow = 0;
	/**
	 * encodeType reads this state. Each successful encode updates it, so sizes and flags depend on
	 * the order in which tiles are encoded.
	 */
	private int prevCol = 0;
	private short[] prevCLUT = null;

	//--Global state of all tiles transmitted in the captures
	private AppShareHistoryCache history = null;

	/**
	 * Create an <code>AppShareTileAssembler</code> object that is for
	 * encoding purpoases only. The created object will encode tiles with the
	 * assumption that it was used the last time to create the preceeding
	 * encoded tile.
	 *
	 * @param   cacheSize           size of history
	 */
	public AppShareTileAssembler(int userID, int cacheSize)
	{
		history = new AppShareHistoryCache(userID, cacheSize);
	}

	/**
	 * Enable or disable compressing the colour map as part of encoding. By
	 * default the colour maps are always compressed.
	 *
	 * @param   compressFlag        whether to compress colour maps
	 */
	public void setCompressColours(boolean compressFlag)
	{
		compressColours = compressFlag;
	}

	/**
	 * Purge the history cache.
	 */
	public void flush()
	{
		// After a flush, the next tile is located relative to (0,0) and always carries its colour
		// table.
		history.purge();
		prevCol = 0;
		prevRow = 0;
		prevCLUT = null;
	}

	/**
	 * Get the tile history for debugging.
	 */
	public AppShareHistoryCache getHistory()
	{
		return history;
	}

	/**
	 * Set the size that the history cache has available.
	 *
	 * @param   newSize (new size
	 */
	public void setCacheSize(int newSize)
	{
		if (history != null)
			history.setCapacity(newSize);
	}

	/**
	 * Compute the size in bytes of the encoded tile. This method should be
	 * called before calling <em>encode</em> to make sure that enough space is
	 * available.
	 *
	 * @param   tile (define the tile that is to be encoded
	 * @param   row (row of tile's top-left corner
	 * @param   col (column of tile's top-left corner
	 * @return  int (size of encoded tile in bytes
	 */
	public int getEncodingSize(AppShareTileDefn tile, int row, int col)
	{
		//--Generate tile encoding type byte for compressed values
		byte encType = encodeType(tile.type, row, col, tile.colors);
		// Counts the type byte.
		int byteCount = 1;

		//--Explicit row/col?
		if ( (encType & LOC_FLAGS_MASK) == EXPLICIT_LOC_FLAGS)
		{
			// One byte each for col and row.
			byteCount += 2;
		}

		//--Duplicate tile? (type 15)
		if (tile.type == 15)
		{
			if (tile.original != null)
			{
				//--Is original in the history?
				boolean isDup = history.isDuplicate(tile.original);
				if (isDup)
				{
					//--Reference tile id
					byteCount += 2;

					return byteCount;
				}
				else
				{
					//--Need original tile
					if (tile.original == null)
					{
						if (AppShareDebug.ENCODE.show())
							Debug.message(this, "encode", "Duplicate encoding w/o original: " + row + "," + col);
						return 0;
					}

					//--Use base for dup encoding type
					while (tile.original != null)
					{
						// Walks back to the base tile. Its type and colours are sent in place of
						// the duplicate reference.
						tile = tile.original;
					}

					//--Regenerate encoding type in current location
					encType = encodeType(tile.type, row, col, tile.colors);
				}
			}
		}

		//--Is colour indicator sent?
		if ( (tile.type != 15)
			&& ( (encType & SAME_CLUT_BIT) == 0))
		{
			// This test must match the one in encode, or the size will not agree with the bytes
			// written.
			if (compressColours && (tile.colors.length > CLUT_COMPRESS_THRESHOLD))
			{
				// A null buffer makes compressCLUT count bytes only.
				byteCount += compressCLUT(tile.colors, null, 0, AppShareProtocol.MAX_WINDOW_SIZE);
			}
			else
			{
				//--Uncompressed colour map.
				byteCount += (tile.colors.length * UNCOMPRESSED_CLUT_ENTRY_LEN);
			}
		}

		//--Pixel encodings?
		if (tile.pixelEnc != null)
		{
			byteCount += tile.pixelEnc.length;
		}

		return byteCount;
	}

	/**
	 * Encode a tile definition into the specified buffer and return the number
	 * of bytes that were encoded. This method should be called after calling
	 * <em>getEncodingSize</em> to make sure that enough space is available.
	 *
	 * @param   tile (define the tile that is to be encoded
	 * @param   row (row of tile's top-left corner
	 * @param   col (column of tile's top-left corner
	 * @param   buffer (buffer to receive the encoded tile
	 * @param   start (starting offset in the buffer
	 * @param   limit (limit offset in the buffer
	 * @return  int (number of bytes written to the buffer. Zero is returned if
	 *          the start is out of bounds or the encoding does not fit
	 *          within the limit.
	 */
	public int encode(AppShareTileDefn tile, int row, int col,
		byte[] buffer, int start, int limit)
	{
		int byteCount = 0;

		//--Generate tile encoding type byte for compressed values
		byte encType = encodeType(tile.type, row, col, tile.colors);

		// start equal to limit is rejected here, since the type byte is always written.
		if ( (start < 0) || (start >= limit))
		{
			if (AppShareDebug.ENCODE.show())
				Debug.message(this, "encode", "Encode start out-of-bounds." + start);
			return 0;
		}

		//--Duplicate tile? (type 15)
		if (tile.type == 15)
		{
			if (tile.original != null)
			{
				//--Make sure the encoded duplicate fits in the buffer
				int encodedLen = 1 + 2; //--Type and dup reference
				if ( (encType & LOC_FLAGS_MASK) == EXPLICIT_LOC_FLAGS)
				{
					encodedLen += 2; //--Explicit row/col
				}
				// Here limit is compared with the offset just past the last byte to be written.
				if (start + byteCount + encodedLen > limit)
				{
					if (AppShareDebug.ENCODE.show())
						Debug.message(this, "encode", "Duplicate encoding exceeds limit");
					return 0;
				}

				//--Is original in the history?
				int origID = history.lookupDuplicate(tile.original);
				if (AppShareDebug.DUPLICATES.show() || AppShareDebug.ENCODE.show())
					Debug.message(this, "encode", "Encoding duplicate of " + origID);
				if (origID >= 0)
				{
					//--Type byte, with the bit marking a duplicate reference
					encType |= SAME_CLUT_BIT;
					buffer[start + byteCount++] = encType;

					//--Explicit location
					if ( (encType & LOC_FLAGS_MASK) == EXPLICIT_LOC_FLAGS)
					{
						// Col comes before row, and each is truncated to its low 8 bits.
						buffer[start + byteCount++] = (byte) col;
						buffer[start + byteCount++] = (byte) row;
					}

					//--Tile reference id
					buffer[start + (byteCount++)] = (byte) ( (origID >> 8) & 0xff);
					buffer[start + (byteCount++)] = (byte) (origID & 0xff);

					//--Dump the bytes
					if (AppShareDebug.ENCODE.show())
					{
						StringBuffer dump = new StringBuffer(byteCount * 3 + 1);
						for (int ix = 0; ix < byteCount; ix++)
						{
							dump.append(" " + Integer.toHexString(buffer[start + ix] & 0xff));
						}
						Debug.message(this, "encode", "Encoded " + byteCount + " bytes: " + dump);
					}

					//--Cache current location
					prevRow = row;
					prevCol = col;
					prevCLUT = tile.colors;
					return byteCount;
				}
				else
				{
					//--Use base for dup encoding type
					while (tile.original != null)
					{
						tile = tile.original;
					}

					//--Get explicit dup base type
					encType = encodeType(tile.type, row, col, tile.colors);
				}
			}
		}

		//--Type byte
		buffer[start + byteCount++] = encType;

		//--Explicit location
		if ( (encType & LOC_FLAGS_MASK) == EXPLICIT_LOC_FLAGS)
		{
			if ( (start + byteCount + 2) > limit)
			{
				if (AppShareDebug.ENCODE.show())
					Debug.message(this, "encode", "Row/Col exceeds limit");
				return 0;
			}

			buffer[start + byteCount++] = (byte) col;
			buffer[start + byteCount++] = (byte) row;
		}

		//--Colour indicator
		if ( (tile.type != 15)
			&& ( (encType & SAME_CLUT_BIT) == 0))
		{
			if (compressColours && (tile.colors.length > CLUT_COMPRESS_THRESHOLD))
			{
				// Compressed table; zero or less means it did not fit, and the whole tile is
				// rejected.
				int lenCLUT = compressCLUT(tile.colors, buffer, start + byteCount,
					limit - byteCount);
				if (lenCLUT <= 0)
					return 0;
				byteCount += lenCLUT;
			}
			else
			{
				//--Verify buffer size
				if ( (start + byteCount + (tile.colors.length * 2)) > limit)
				{
					if (AppShareDebug.ENCODE.show())
						Debug.message(this, "encode", "CLUT exceeds limit");
					return 0;
				}

				//--Uncompressed colour map. The last colour (unless it is the
				//--only one) is marked by setting its high bit.
				for (int ix = 0; ix < tile.colors.length; ix++)
				{
					// The last entry of a table with more than one entry has its high bit set to
					// mark the end. A one-entry table keeps the high bit clear. For example,
					// {0x1234, 0x0567} is written as 12 34 85 67.
					if ( (ix < tile.colors.length - 1) || (ix == 0))
					{
						//--Clear the high bit
						short temp = (short) (tile.colors[ix] & 0x7fff);
						buffer[start + byteCount] = (byte) ( (temp >> 8) & 0xff);
						buffer[start + byteCount + 1] = (byte) (temp & 0xff);
					}
					else
					{
						// Sets bit 15. The upper 16 bits of the int are dropped by the cast.
						short colour = (short) (tile.colors[ix] | 0xffff8000);
						buffer[start + byteCount] = (byte) ( (colour >> 8) & 0xff);
						buffer[start + byteCount + 1] = (byte) (colour & 0xff);
					}
					byteCount += 2;
				}
			}
		}

		//--Pixel encoding if any
		if (tile.pixelEnc != null)
		{
			//--Verify buffer size
			if ( (start + byteCount + tile.pixelEnc.length) > limit)
			{
				if (AppShareDebug.ENCODE.show())
					Debug.message(this, "encode", "Pixel encoding exceeds limit");
				return 0;
			}

			for (int ix = 0; ix < tile.pixelEnc.length; ix++)
			{
				buffer[start + byteCount + ix] = tile.pixelEnc[ix];
			}

			byteCount += tile.pixelEnc.length;
		}

		//--Dump the bytes
		if (AppShareDebug.ENCODE.show())
		{
			StringBuffer dump = new StringBuffer(byteCount * 3 + 1);
			for (int ix = 0; ix < byteCount; ix++)
			{
				dump.append(" " + Integer.toHexString(buffer[start + ix] & 0xff));
			}
			Debug.message(this, "encode", "Encoded " + byteCount + " bytes: " + dump);
		}

		//--Record in history unless the tile type is 0
		if (tile.type != 0)
		{
			history.insert(tile);
		}

		//--Cache current location
		prevRow = row;
		prevCol = col;
		prevCLUT = tile.colors;

		return byteCount;
	}

	/**
	 * Determine the encoding bits for a tile given the preceeding tile. The
	 * bits tell where the tile is positioned relative to the previously
	 * encoded tile. This method also checks to see whether the same colour
	 * map as the preceeding tile applies.
	 *
	 * @param   baseType (base tile type
	 * @param   row (row of tile's top-left corner
	 * @param   col (column of tile's top-left corner
	 * @param   clut (colour lookup table for the tile
	 * @return  byte (encoding type with positioning bits
	 */
	private byte encodeType(int baseType, int row, int col, short[] clut)
	{
		//--Generate tile encoding type byte for compressed values
		byte result = (byte) (baseType & 0x0f);

		// If the previous tile was at (3,4), then (3,5) is next col, (3,3) is prev col and (4,4)
		// is next row. Any other position leaves the location bits 0x00, which means explicit.
		if (row == prevRow)
		{
			if (col == prevCol + 1)
			{
				result |= NEXT_COL_FLAGS;
				if (AppShareDebug.ENCODE.show())
					Debug.message(this, "encode", "Same row, next col");
			}
			else if (col == prevCol - 1)
			{
				result |= PREV_COL_FLAGS;
				if (AppShareDebug.ENCODE.show())
					Debug.message(this, "encode", "Same row, prev col");
			}
		}
		else if ( (row == prevRow + 1) && (col == prevCol))
		{
			result |= NEXT_ROW_FLAGS;
			if (AppShareDebug.ENCODE.show())
				Debug.message(this, "encode", "Same col, next row");
		}

		//--Same CLUT as previous tile?
		if (clut != null && prevCLUT != null && clut.length == prevCLUT.length)
		{
			//--Set the equality to the point of dissimilarity
			int ix = 0;
			while (ix < clut.length && clut[ix] == prevCLUT[ix])
			{
				ix++;
			}

			//--Equal?
			if (ix == clut.length)
			{
				result |= SAME_CLUT_BIT;
				if (AppShareDebug.ENCODE.show())
					Debug.message(this, "encode", "Reuse CLUT");
			}
		}

		return result;
	}

	/**
	 * Compute the compressed size of a colour lookup table, optionally writing
	 * the compressed form. The compressed form of the table consists of:
	 *
	 * <PRE>
	 * 1ttt.tttt tttt.tttt   initial colour, with the high bit set
	 * cccc.cccc             number of colours-1
	 * 1ddd.dddd             increment-1 to the next colour, or
	 * 0ttt.tttt tttt.tttt   the next colour in full
	 * </PRE>
	 *
	 * @param   colours (list of colours
	 * @param   buf (bufffer for optional compressed array, or null to only
	 *          compute the size
	 * @param   start (start encoding byte location in buffer
	 * @param   limit (limit of encoding bytes in buffer
	 * @return  int (size of the compressed colour array in bytes, or zero if
	 *          it exceeds the limit.
	 */
	private int compressCLUT(short[] colours, byte[] buf, int start, int limit)
	{
		int nBytes = 0;

		//--The colour count must fit in one byte
		if (colours.length > 256)
		{
			throw new RuntimeException("Invalid CLUT, too many entries: " + colours.length);
		}

		//--Write the fixed-length short for the first colour
		if (start + nBytes + UNCOMPRESSED_CLUT_ENTRY_LEN > limit)
		{
			if (AppShareDebug.ENCODE.show())
				Debug.message(this, "encode", "Compressed CLUT initial sequence exceeds limit");
			return 0;
		}
		short encoded = muxColour(colours[0]);
		if (buf != null)
		{
			// The first colour is always sent in full with the high bit set. It begins the table.
			short temp = (short) (encoded | LONG_INCR_FLAG);
			buf[start + nBytes] = (byte) ( (temp >> 8) & 0xff);
			buf[start + nBytes + 1] = (byte) (temp & 0xff);
		}
		nBytes += 2;

		//--Write the number of colours that follow
		if (buf != null)
		{
			// The cast keeps the low 8 bits, so 256 entries are written as 0xff.
			buf[start + nBytes] = (byte) (colours.length - 1);
		}
		nBytes += 1;

		//--Map each colour position and write its delta
		short prevColour = encoded;
		for (int ix = 1; ix < colours.length; ix++)
		{
			encoded = muxColour(colours[ix]);
			// A delta of 1 to 128 between interleaved values fits in one byte as 0x80 | (delta -
			// 1). For example, 0x0100 followed by 0x0105 gives 0x84. Other deltas send the full
			// value in two bytes. Its high bit is clear because interleaved colours use only 15
			// bits.
			int delta = encoded - prevColour;
			if (delta > 0 && delta <= MAX_ONE_BYTE_INCR)
			{
				if (start + nBytes + COMPRESSED_CLUT_SHORT_ENTRY_LEN - 1 > limit)
				{
					if (AppShareDebug.ENCODE.show())
						Debug.message(this, "encode", "Compressed CLUT short entry exceeds limit");
					return 0;
				}
				//--Delta in 1 byte
				if (buf != null)
				{
					buf[start + nBytes] = (byte) (0x80 | (delta - 1));
				}
				nBytes++;
			}
			else
			{
				if (start + nBytes + COMPRESSED_CLUT_LONG_ENTRY_LEN - 1 > limit)
				{
					if (AppShareDebug.ENCODE.show())
						Debug.message(this, "encode", "Compressed CLUT long entry exceeds limit");
					return 0;
				}
				//--Full colour in 2 bytes
				if (buf != null)
				{
					buf[start + nBytes] = (byte) ( (encoded >> 8) & 0xFF);
					buf[start + nBytes + 1] = (byte) (encoded & 0xFF);
				}
				nBytes += 2;
			}
			prevColour = encoded;
		}

		return nBytes;
	}

	/**
	 * Interleave the bits in a colour so that colours which are similar have
	 * similar values. From the most significant bit down, the output holds
	 * the blue, green and red bits of each 5 bit colour component in turn,
	 * starting with their highest bits.
	 *
	 * @param origColour (packed 15-bit colour
	 * @return swizzled colour output
	 */
	private static short muxColour(short origColour)
	{
		short result = 0;
		short red = (short) ( (origColour >> 10) & 0x1f);
		short grn = (short) ( (origColour >> 5) & 0x1f);
		short blu = (short) (origColour & 0x1f);
		// Blue bit 4 ends up at bit 14 of the result, and red bit 0 ends up at bit 0. For example,
		// 0x0001 (blue 1) gives 0x0004 and 0x0400 (red 1) gives 0x0001. Bit 15 of the input is
		// ignored.
		for (int pos = 4; pos >= 0; pos--)
		{
			result = (short) (result << 1 | ( (blu >> pos) & 1));
			result = (short) (result << 1 | ( (grn >> pos) & 1));
			result = (short) (result << 1 | ( (red >> pos) & 1));
		}
		return result;
	}
}
