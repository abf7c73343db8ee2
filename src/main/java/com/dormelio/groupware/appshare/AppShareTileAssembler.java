package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

/**
 * Provides tile encoding for application sharing.
 * <BR>
 * Encoded tiles are inserted into the local history cache, so tiles
 * must be encoded in the order they are sent.
 */
public final class AppShareTileAssembler
{
	/**
     * A colour-table size above which CLUT compression is used.
     */
    public static final int   CLUT_COMPRESS_THRESHOLD = 0x10;
    
	// AppShare cache for held tiles
    private AppShareHistoryCache history = null;
    
    // Tracking information for tile-position run-length encodings
    // and for encoding colour tables in relation to the previous one
    private int               prevRow = 0;
    private int               prevCol = 0;
    private short             prevCLUT[] = null;
    
    // Colour-table compression control
    private boolean           compressColours = true;
    
    
    /**
     * Creates the history cache this assembler owns; userID and cacheSize go to it unchanged.
     */
    public
    AppShareTileAssembler ( int userID, int cacheSize )
    {
        super();
        
        history = new AppShareHistoryCache( userID, cacheSize );
    }
    
    
    public void
    setCompressColours ( boolean compressFlag )
    {
        // Affects only tables longer than CLUT_COMPRESS_THRESHOLD (16 entries); shorter tables are
        // always sent literally. getEncodingSize and encode both read this flag, so change it only
        // between tiles to keep sizes and output in step.
        compressColours = compressFlag;
    }
  
    
    /**
     * After a flush the next tile has no previous colour table to reuse. Position tracking
     * restarts at (0,0), so a tile at row 0, col 1 still gets SAME_ROW_NEXT_COL.
     */
    public void
    flush ()
    {
        history.purge();
        prevCol = 0;
        prevRow = 0;
        prevCLUT = null;
    }
    
    
    public AppShareHistoryCache
    getHistory ()
    {
        return ( history );
    }
    
    
    public void
    setCacheSize ( int newSize )
    {
        if ( null != history ) {
            history.setCapacity( newSize );
        }
    }
    
    
    /**
     * Returns the byte count encode() would produce for this tile at (row,col) without writing
     * anything or changing state. It depends on prevRow, prevCol and prevCLUT, so call it just
     * before the matching encode(). Example: a 2-colour tile at a non-adjacent position with 3
     * pixel bytes gives 1 + 2 + 4 + 3 = 10.
     */
    public int
    getEncodingSize ( AppShareTileDefn tile, int row, int col )
    {
        int         byteCount = 1;      // Initial command byte
        byte        encType = encodeType( tile.type, row, col, tile.colors );
        
        // A zero location field means no relative position matched, so explicit column and row
        // bytes follow.
        if ( ( encType & AppShareTileDefn.LOCATION_FLAGS_MASK ) == 0x0 ) {
            byteCount += ( 2 );
        }
        
        // Check to see if the tile should be encoded as duplicate first
        if ( AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE == tile.type
            && null != tile.original )
        {
            // A cached original costs only the 2-byte cache index: 3 bytes in all, or 5 with
            // explicit position.
            if ( history.isDuplicate( tile.original ) ) {
                // Send command byte, cache index, and location code (if needed)
                return ( byteCount + 2 );
            }
            else if ( null == tile.original ) {
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Duplicate encoding w/o original: "
                        + row + "," + col );
                }
                
                return ( 0 );
            }
            
            // Else send as normal type/pixel-encoding using the original
            for ( ;  null != tile.original;  tile = tile.original );
            // A duplicate's own type is the raw/dup type, so the command byte is rebuilt from the
            // root original's type and colours.
            encType = encodeType( tile.type, row, col, tile.colors );
        }

        // Required colour table if this is different from previous tile's
        if ( AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE != tile.type
            && ( encType & AppShareTileDefn.USE_PREV_COLORS ) == 0x0 )
        {            
            // Colour table itself
            if ( compressColours && tile.colors.length > AppShareTileAssembler.CLUT_COMPRESS_THRESHOLD ) {
                // Compressed CLUT
                byteCount += ( compressCLUT( tile.colors, null, 0, 0x8000 ) );
            }
            else {
                // Literal CLUT RGB15 (short) values
                byteCount += ( tile.colors.length * 2 );
            }
        }
        
        // Check for pixel encoding
        if ( null != tile.pixelEnc ) {
            // Pixel encoding data itself
            byteCount += ( tile.pixelEnc.length );
        }

        return ( byteCount );
    }
    
    
    /**
     * Writes one tile at buffer[start] and returns the bytes written. Returns 0 if start is out of
     * range or the tile does not fit. On a 0 return prevRow, prevCol, prevCLUT and the history are
     * left as they were, though some bytes may already be in buffer.
     */
    public int
    encode ( AppShareTileDefn tile, int row, int col, byte buffer[],
        int start, int limit )
    {
        int         byteCount = 0;      // Incremental count of bytes written
        byte        encType = encodeType( tile.type, row, col, tile.colors );

        // Sanity!
        if ( start < 0 || start >= limit ) {
            if ( AppShareDebug.ENCODE.show() ) {
                Debug.message( this, "encode", "Encode start out-of-bounds."
                    + start );
            }
            return ( 0 );
        }

        // Check to see if the tile should be encoded as duplicate first
        if ( AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE == tile.type
            && null != tile.original )
        {
            // Check for room
            int encodedLen = 3;
            if ( ( encType & AppShareTileDefn.LOCATION_FLAGS_MASK ) == 0x0 ) {
                encodedLen += ( 2 );
            }

            // encodedLen is 3, or 5 when explicit column and row are needed.
            if ( ( start + byteCount + encodedLen ) > limit ) {
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Duplicate encoding exceeds limit" );
                }

                return ( 0 );
            }

            // If the duplicate is not already cached, skip to the original tile
            // data for encoding normally
            int         origID = history.lookupDuplicate( tile.original );
            
            if ( AppShareDebug.DUPLICATES.show() || AppShareDebug.ENCODE.show() ) {
                Debug.message( this, "encode", "Encoding duplicate of " + origID );
            }
            
            // A negative index means the original is not cached; the tile then falls through to a
            // full encoding of the original.
            if ( origID >= 0 ) {
                // Send command byte
                encType |= AppShareTileDefn.USE_PREV_COLORS;
                buffer[ start + byteCount ] = encType;
                ++byteCount;

                // Send optional row/col (if needed!)
                if ( ( encType & AppShareTileDefn.LOCATION_FLAGS_MASK ) == 0x0 ) {
                    // Only the low 8 bits of column and row are sent, so both must lie in 0..255
                    // to round-trip.
                    buffer[ start + byteCount ] = (byte )col;         // Column
                    buffer[ start + byteCount + 1 ] = (byte )row;     // Row
                    byteCount += 2;
                }

                // Send cache entry index
                buffer[ start + byteCount ] = (byte )( ( (short )origID >> 0x08 ) & 0xFF );     // MSB
                buffer[ start + byteCount + 1 ] = (byte )( ( (short )origID ) & 0xFF );           // LSB
                byteCount += 2;
                
                if ( AppShareDebug.ENCODE.show() ) {
                    StringBuffer     dump = new StringBuffer( byteCount * 3 + 1 );
                    
                    for ( int ix = 0;  ix < byteCount;  ++ix ) {
                        dump.append( " " + Integer.toHexString( 0xFF & buffer[ start + ix ] ) );
                    }
                    Debug.message( this, "encode", "Encoded " + byteCount
                        + " bytes: " + dump );
                }
    
                // Save location and colour info
                prevRow = row;
                prevCol = col;
                prevCLUT = tile.colors;
                
                // Done; return number of bytes written
                return ( byteCount );
            }

            // Else send as normal type/pixel-encoding using the original
            for ( ;  null != tile.original;  tile = tile.original );
            // A duplicate's own type is the raw/dup type, so the command byte is rebuilt from the
            // root original's type and colours.
            encType = encodeType( tile.type, row, col, tile.colors );
        }
        
        // Send command byte
        buffer[ start + byteCount ] = encType;
        ++byteCount;

        // Send optional row/col (if needed!)
        if ( ( encType & AppShareTileDefn.LOCATION_FLAGS_MASK ) == 0x0 ) {
            // Check for room
            if ( ( start + byteCount + 2 ) > limit ) {
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Row/Col exceeds limit" );
                }
                
                return ( 0 );
            }
            
            buffer[ start + byteCount ] = (byte )col;         // Column
            buffer[ start + byteCount + 1 ] = (byte )row;     // Row
            byteCount += 2;
        }
        
        // Required colour table if this is different from previous tile's
        if ( AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE != tile.type
            && ( encType & AppShareTileDefn.USE_PREV_COLORS ) == 0x0 )
        {            
            // Colour table itself
            if ( compressColours && tile.colors.length > AppShareTileAssembler.CLUT_COMPRESS_THRESHOLD ) {
                // Compressed CLUT
                int lenCLUT = compressCLUT( tile.colors, buffer,
                    start + byteCount, limit - byteCount );
                
                // Zero means the compressed table did not fit.
                if ( lenCLUT <= 0 ) {
                    return ( 0 );
                }
                byteCount += ( lenCLUT );
            }
            else {
                // Check for room
                if ( ( start + byteCount + ( tile.colors.length * 2 ) ) > limit ) {
                    if ( AppShareDebug.ENCODE.show() ) {
                        Debug.message( this, "encode", "CLUT exceeds limit" );
                    }
                
                    return ( 0 );
                }
                
                // Literal CLUT RGB15 (short) values
                for ( int ix = 0;  ix < tile.colors.length;  ++ix ) {
                    // Example: {0x001F, 0x7C00} is written as 00 1F FC 00. A one-entry table has
                    // no flagged entry.
                    if ( ix >= ( tile.colors.length - 1 ) && ix != 0 ) {
                        // Last entry of a multi-colour table is flagged with 0x8000
                        short               colour = (short )( tile.colors[ ix ] | 0x8000 );
                        
                        buffer[ start + byteCount ] = (byte )( ( colour >> 0x08 ) & 0xFF );     // MSB
                        buffer[ start + byteCount + 1 ] = (byte )( colour & 0xFF );           // LSB
                    }
                    else {
                        // Clearing the top bit leaves the end-of-table flag on the last entry
                        // only. It also strips the 0x8000 that unicolour tables store on their
                        // single entry. Because the first word of a literal table has its top bit
                        // clear, it cannot be mistaken for a compressed table's first word.
                        short               temp = (short )( tile.colors[ ix ] & 0x7FFF );
                        
                        buffer[ start + byteCount ] = (byte )( ( temp >> 0x08 ) & 0xFF );     // MSB
                        buffer[ start + byteCount + 1 ] = (byte )( temp & 0xFF );           // LSB
                    }
                    
                    byteCount += 2;
                }
            }
        }
        
        // Check for pixel encoding
        if ( null != tile.pixelEnc ) {
            // Check for room
            if ( ( start + byteCount + tile.pixelEnc.length ) > limit ) {
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Pixel encoding exceeds limit" );
                }
            
                return ( 0 );
            }
            
            // Pixel encoding data itself
            for ( int ix = 0;  ix < tile.pixelEnc.length;  ++ix ) {
                buffer[ start + byteCount + ix ] = tile.pixelEnc[ ix ];
            }
            byteCount += ( tile.pixelEnc.length );
        }
        
        if ( AppShareDebug.ENCODE.show() ) {
            StringBuffer     dump = new StringBuffer( byteCount * 3 + 1 );
            
            for ( int ix = 0;  ix < byteCount;  ++ix ) {
                dump.append( " " + Integer.toHexString( 0xFF & buffer[ start + ix ] ) );
            }
            Debug.message( this, "encode", "Encoded " + byteCount
                + " bytes: " + dump );
        }
        
        // Save newly-encoded cells and colours in our history cache
        if ( AppShareTileDefn.ENCODE_1COLOR_TILE != tile.type ) {
            history.insert( tile );
        }
        
        // Save location and colour info
        prevRow = row;
        prevCol = col;
        prevCLUT = tile.colors;
        
        // Done; return number of bytes written
        return ( byteCount );
    }
    
    
    /*
     * Builds the command byte: the tile type bits plus the relative-location
     * flags and the USE_PREV_COLORS flag, compared with the previous tile.
     *
     */
    private byte
    encodeType ( int baseType, int row, int col, short colors[] )
    {        
        // Command byte layout: bits 0-3 are the type, bit 4 is USE_PREV_COLORS, and bits 5-6 are
        // the location code. Example: a type 7 tile in the next column gives 0x27.
        byte                result = (byte )( baseType & AppShareTileDefn.TYPE_MASK );
        
        // See if we can save the row or column by specifying a relative position
        if ( row == prevRow ) {
            // Only three moves are coded relative to the previous tile: next column, previous
            // column, next row. Any other position sends explicit bytes.
            if ( col == prevCol + 1 ) {
                result |= AppShareTileDefn.SAME_ROW_NEXT_COL;
                
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Same row, next col" );
                }
            }
            else if ( col == prevCol - 1 ) {
                result |= AppShareTileDefn.SAME_ROW_PREV_COL;
                
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Same row, prev col" );
                }
            }
        }
        else if ( row == prevRow + 1 && col == prevCol ) {
            result |= AppShareTileDefn.SAME_COL_NEXT_ROW;
            
            if ( AppShareDebug.ENCODE.show() ) {
                Debug.message( this, "encode", "Same col, next row" );
            }
        }

        // See if the entire colour table is /identical/ to the previous one
        if ( null != colors && null != prevCLUT && colors.length == prevCLUT.length ) {
            // Check for totally identical colour map
            int             ix = 0;
            while ( ix < colors.length && ( colors[ ix ] == prevCLUT[ ix ] ) ) {
                ++ix;
            }
            
            if ( ix >= colors.length ) {
                result |= AppShareTileDefn.USE_PREV_COLORS;
            
                if ( AppShareDebug.ENCODE.show() ) {
                    Debug.message( this, "encode", "Reuse CLUT" );
                }
            }
        }
        
        return ( result );
    }

        
    /*
     * Colour compression algorithm:  compresses 15-bit Xrgb colour values
     * of a colour translation table, assuming that /adjacent/ values are
     * similar.  Colours are bit-interleaved first (see muxColour()), and
     * small positive deltas between successive values are written as single
     * bytes.  With a null buffer only the compressed length is computed.
     *
     */
    private int
    compressCLUT ( short colours[], byte buf[], int start, int limit )
    {
        int         nBytes = 0;                 // Number of compressed bytes written
        
        // The entry count goes out in one byte as length - 1, so at most 256 entries fit: 256
        // becomes 0xFF. colours[0] is always read, so the table must have at least one entry.
        if ( colours.length > 256 ) {
            throw ( new RuntimeException( "Invalid CLUT, too many entries: "
                + colours.length ) );
        }
        if ( ( start + nBytes + 2 ) > limit ) {
            if ( AppShareDebug.ENCODE.show() ) {
                Debug.message( this, "encode",
                    "Compressed CLUT initial sequence exceeds limit" );
            }
            
            return ( 0 );
        }
        
        // Write out initial including marker, muxed colour and number of entries-1
        short               encoded = muxColour( colours[ 0 ] );
        
        if ( buf != null ) {
            // COMPRESSED_CLUT_FLAG marks the first word. A muxed colour is only 15 bits, so the
            // flag bit is otherwise clear.
            short           temp = (short )( encoded | AppShareTileDefn.COMPRESSED_CLUT_FLAG );
            
            buf[ start + nBytes ] = (byte )( ( temp >> 0x08 ) & 0xFF );     // MSB
            buf[ start + nBytes + 1 ] = (byte )( temp & 0xFF );           // LSB
        }
        nBytes += 2;
        if ( buf != null ) {
            // Example: 17 entries give a count byte of 0x10.
            buf[ start + nBytes ] = (byte )( colours.length - 1 );
        }
        ++nBytes;
        short               prevColour = encoded;

        // Write out successive values:  effectively uses /seven/ bits for
        // positive colour deltas up to 128 as it can take advantage of the
        // fact that positive deltas will not produce negative values.
        for ( int ix = 1;  ix < colours.length;  ++ix ) {
            encoded = muxColour( colours[ ix ] );
            
            int         delta = encoded - prevColour;
            // Deltas of 1..128 are stored as delta - 1 with 0x80 set: 1 becomes 0x80 and 128
            // becomes 0xFF. Zero or negative deltas use the absolute form. Its first byte has the
            // top bit clear because muxed values are 15 bits, which keeps the two forms apart.
            // Example: 0x0100 followed by 0x0105 gives the single byte 0x84.
            if ( delta > 0 && delta <= 0x80 ) {
                // Put out incremental colour value
                if ( ( start + nBytes ) > limit ) {
                    if ( AppShareDebug.ENCODE.show() ) {
                        Debug.message( this, "encode",
                            "Compressed CLUT short entry exceeds limit" );
                    }
                    
                    return ( 0 );
                }
                
                if ( buf != null ) {
                    buf[ start + nBytes ] = (byte )( ( delta - 1 ) | AppShareTileDefn.CLUT_DELTA_FLAG );
                }
                ++nBytes;
            }
            else {
                // Put out absolute colour value
                if ( ( start + nBytes + 1 ) > limit ) {
                    if ( AppShareDebug.ENCODE.show() ) {
                        Debug.message( this, "encode",
                            "Compressed CLUT long entry exceeds limit" );
                    }
                    
                    return ( 0 );
                }
                
                if ( buf != null ) {
                    buf[ start + nBytes ] = (byte )( ( encoded >> 0x08 ) & 0xFF );     // MSB
                    buf[ start + nBytes + 1 ] = (byte )( encoded & 0xFF );           // LSB
                }
                nBytes += 2;
            }
            
            // The prevColour update is next round's starting point
            prevColour = encoded;
        }
        
        return ( nBytes );
    }


    /*
     * Assuming colour is a normal RGB15 RRRRR-GGGGG-BBBBB colour value,
     * muxColour() produces a value with the blue, green and red bits
     * interleaved, most significant bits first.
     *
     */
    private static short
    muxColour ( short origColour )
    {
        // Bit 15 of the input is ignored and the result always fits in 15 bits. Output bits from
        // high to low are b4 g4 r4 b3 g3 r3 ... b0 g0 r0. Example: pure red 0x7C00 becomes 0x1249,
        // and pure blue 0x001F becomes 0x4924.
        short               result = 0;
        short               red = (short )( ( origColour >> 10 ) & 0x1F );
        short               grn = (short )( ( origColour >> 5 ) & 0x1F );
        short               blu = (short )( origColour & 0x1F );

        // Swizzle RGB value into a different colour space for better compression
        for ( int pos = 4;  pos >= 0;  --pos ) {
            result = (short )( ( result << 1 ) | ( ( blu >> pos ) & 0x1) );
            result = (short )( ( result << 1 ) | ( ( grn >> pos ) & 0x1) );
            result = (short )( ( result << 1 ) | ( ( red >> pos ) & 0x1) );
        }

        return ( result );
    }

}
