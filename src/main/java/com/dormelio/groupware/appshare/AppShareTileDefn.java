package com.dormelio.groupware.appshare;

/**
 * The computed "screen definition" of a single tile in a tiled bitmap image
 * used for remote application sharing.  These screen tiles can be encoded
 * for transmission and cached.
 */
public final class AppShareTileDefn
{
	/**
	 * Tile encoding type defn:  a single-colour tile.
	 */
	public static final int ENCODE_1COLOR_TILE		= 0;


	/**
	 * Tile encoding type defn:  two colours, one map.
	 */
	public static final int ENCODE_2COLOR_1MAP_TILE		= 1;


	/**
	 * Tile encoding type defn:  two colours, two maps.
	 */
	public static final int ENCODE_2COLOR_2MAP_TILE		= 2;


	/**
	 * Tile encoding type defn:  two colours, three maps.
	 */
	public static final int ENCODE_2COLOR_3MAP_TILE		= 3;


	/**
	 * Tile encoding type defn:  four colours, one map.
	 */
	public static final int ENCODE_4COLOR_1MAP_TILE		= 4;


	/**
	 * Tile encoding type defn:  four colours, two maps.
	 */
	public static final int ENCODE_4COLOR_2MAP_TILE		= 5;


	/**
	 * Tile encoding type defn:  four colours, three maps.
	 */
	public static final int ENCODE_4COLOR_3MAP_TILE		= 6;


	/**
	 * Tile encoding type defn:  sixteen colours, one map.
	 */
	public static final int ENCODE_16COLOR_1MAP_TILE	= 7;


	/**
	 * Tile encoding type defn:  sixteen colours, two maps.
	 */
	public static final int ENCODE_16COLOR_2MAP_TILE	= 8;


	/**
	 * Tile encoding type defn:  sixteen colours, three maps.
	 */
	public static final int ENCODE_16COLOR_3MAP_TILE	= 9;


	/**
	 * Tile encoding type defn:  up to 256 colours, one map.
	 */
	public static final int ENCODE_256COLOR_1MAP_TILE	= 10;


	/**
	 * Tile encoding type defn:  up to 256 colours, two maps.
	 */
	public static final int ENCODE_256COLOR_2MAP_TILE	= 11;


	/**
	 * Tile encoding type defn:  up to 256 colours, three maps.
	 */
	public static final int ENCODE_256COLOR_3MAP_TILE	= 12;


	/**
	 * Tile encoding type defn:  the tile is encoded as lists of
	 * pixel blocks.
	 */
	public static final int ENCODE_BLOCK_LISTS_TILE		= 13;


	/**
	 * Tile encoding type defn:  the tile is encoded as lists of
	 * pixel locations.
	 */
	public static final int ENCODE_POINT_LISTS_TILE		= 14;


	/**
	 * Tile encoding type defn:  raw pixel data, or, when the tile has an
	 * original that is in the sender's cache, an index into that cache.
	 */
	public static final int ENCODE_RAW_OR_DUP_TILE		= 15;



	/**
	 * Mask for the flags indicating positional information;
	 * these can be used to infer both the row and column values from
	 * previous encoding.
	 */
	public static final int LOCATION_FLAGS_MASK		= 0x60;

	/**
	 * Location flags relative to the previously encoded tile.
	 */
	public static final int SAME_ROW_NEXT_COL		= 0x20;
	/**
	 * SAME_COL_NEXT_ROW equals the whole mask, so all three codes are distinct non-zero values of
	 * the 2-bit field. Zero there means explicit column and row bytes follow.
	 */
	public static final int SAME_ROW_PREV_COL		= 0x40;
	public static final int SAME_COL_NEXT_ROW		= 0x60;

	/**
	 * Mask for the bits indicating encoding type.
	 */
	public static final int TYPE_MASK				= 0x0F;

    /**
     * Flag indication the use of colour values from the previous tile.
     */
    public static final int USE_PREV_COLORS         = 0x10;

	/**
	 * Mask used to sanitize a colour value to 15 bits.
	 */
	public static final int COLOR_MASK				= 0x7FFF;

	/**
	 * Flag for colour table compression.
	 */
	public static final int COMPRESSED_CLUT_FLAG    = 0x8000;

	/**
	 * Flag for colour table delta (short) form.
	 */
	public static final int CLUT_DELTA_FLAG         = 0x0080;

    /**
     * The maximum encoding size of a single tile.
     */
    public static final int MAX_ENCODING_SIZE       = 0x0203;


    /**
     * Returns a reasonable default maxcolours value for a particular
     * tile type.
     *
     */
    public static int
    getMaxColors ( byte type )
    {
        // 0 is returned both for the raw/dup type and for any unknown type value.
        int                 result = 0;

        switch ( type ) {
            case ENCODE_1COLOR_TILE:
                result = 1;
                break;

            case ENCODE_2COLOR_1MAP_TILE:
            case ENCODE_2COLOR_2MAP_TILE:
            case ENCODE_2COLOR_3MAP_TILE:
                result = 2;
                break;

            case ENCODE_4COLOR_1MAP_TILE:
            case ENCODE_4COLOR_2MAP_TILE:
            case ENCODE_4COLOR_3MAP_TILE:
                result = 4;
                break;

            case ENCODE_16COLOR_1MAP_TILE:
            case ENCODE_16COLOR_2MAP_TILE:
            case ENCODE_16COLOR_3MAP_TILE:
                result = 16;
                break;

            case ENCODE_256COLOR_1MAP_TILE:
            case ENCODE_256COLOR_2MAP_TILE:
            case ENCODE_256COLOR_3MAP_TILE:
                result = 256;
                break;

            // List encodings allow the same 256-colour ceiling as the 256-colour map types.
            case ENCODE_BLOCK_LISTS_TILE:
            case ENCODE_POINT_LISTS_TILE:
                result = 256;
                break;

            case ENCODE_RAW_OR_DUP_TILE:
                result = 0;      // NOT VALID
                break;

            default:
                break;
        }

        return ( result );
    }

    
    /**
     * Returns a static name for use in textual representations.
     *
     */
    public static String
    typeName ( byte type )
    {
        // Any value outside 0..15 stays "Unknown".
        String              result = "Unknown";

        switch ( type ) {
            case ENCODE_1COLOR_TILE:            result = "1Colour"; break;
            case ENCODE_2COLOR_1MAP_TILE:       result = "2Col1Map"; break;
            case ENCODE_2COLOR_2MAP_TILE:       result = "2Col2Map"; break;
            case ENCODE_2COLOR_3MAP_TILE:       result = "2Col3Map"; break;
            case ENCODE_4COLOR_1MAP_TILE:       result = "4Col1Map"; break;
            case ENCODE_4COLOR_2MAP_TILE:       result = "4Col2Map"; break;
            case ENCODE_4COLOR_3MAP_TILE:       result = "4Col3Map"; break;
            case ENCODE_16COLOR_1MAP_TILE:      result = "16Col1Map"; break;
            case ENCODE_16COLOR_2MAP_TILE:      result = "16Col2Map"; break;
            case ENCODE_16COLOR_3MAP_TILE:      result = "16Col3Map"; break;
            case ENCODE_256COLOR_1MAP_TILE:     result = "256Col1Map"; break;
            case ENCODE_256COLOR_2MAP_TILE:     result = "256Col2Map"; break;
            case ENCODE_256COLOR_3MAP_TILE:     result = "256Col3Map"; break;
            case ENCODE_BLOCK_LISTS_TILE:       result = "BlockList"; break;
            case ENCODE_POINT_LISTS_TILE:       result = "PointList"; break;
            case ENCODE_RAW_OR_DUP_TILE:        result = "Raw/Dup"; break;
        }

        return ( result );
    }


	/**
	 * There is one possible unicolour tile per 15-bit colour value,
	 * so just cache them using a simple array.
	 *
	 */
    private static AppShareTileDefn[] unicolorCache = new AppShareTileDefn[ 0x8000 ];

    /**
     * Returns a unicolour tile defn from our cache, or a new one
     * created and stored on a cache miss.
     */
    public static final AppShareTileDefn getUnicolorTileDefn ( short color15 )
    {
        // Do we need a cache lookup?
        int idx = color15 & 0x7FFF;
        // The top bit is dropped from the index, so a colour with or without 0x8000 maps to the
        // same slot. Slots are filled on first use and then shared by every caller, so a returned
        // tile must not be modified.
        if ( unicolorCache[ idx ] == null ) {
            unicolorCache[ idx ] = createUnicolorTileDefn( color15 );
        }
        
        return unicolorCache[ idx ];
    }
    
    private static final AppShareTileDefn createUnicolorTileDefn ( short color15 )
    {
        // The single entry is stored with the end-of-table bit set; encode() clears it again for
        // one-entry tables.
        short[]     colorTable = { (short )( color15 | 0x8000 ) };
        
        return ( new AppShareTileDefn( (byte )ENCODE_1COLOR_TILE, colorTable, null ) );
    }


	/**
	 * The tile encoding type, one of the ENCODE_*_TILE values.
	 *
	 */
	public byte						type;

	/**
	 * The tile colours table.  Colours are specified as 15-bit Xrgb values.
	 * This array can be null.
	 *
	 */
	public short					colors[];

	/**
	 * The pixel encoding data, arranged depending on the type.
	 * This array can be null, for example for one-colour tiles.
	 *
	 */
	public byte						pixelEnc[];
    
    /**
     * The original tile reference for duplicates only, or null otherwise.
     */
    public AppShareTileDefn         original;



    /**
     * The arrays are stored by reference, not copied; later changes to them change this tile.
     */
    public
    AppShareTileDefn ( byte type, short colors[], byte pixelEnc[] )
    {
        super();

        this.type = type;
        this.colors = colors;
        this.pixelEnc = pixelEnc;
        original = null;
    }
    
    
    public
    AppShareTileDefn ( byte type, short colors[], byte pixelEnc[], AppShareTileDefn orig )
    {
        super();

        this.type = type;
        this.colors = colors;
        this.pixelEnc = pixelEnc;
        original = orig;
    }


    /*
     * Calculates and returns a rough guide as to cached size of this tile;
     * used for cache capacity calculation.  WARNING: this number can easily
     * be understated if there are multiple references!
     *
     */
    public final int
    getCachedLength ()
    {
        // Example: 4 colours and 16 pixel bytes give 40 + (8 + 4) + (16 + 4) = 72.
        int             result = 40;				// Minimum cache object length

        if ( colors != null ) {
            // Each colour value is a short
            result += ( colors.length * 2 ) + 4;
        }

        // Pixel encoding row is a byte
        if ( pixelEnc != null ) {
            result += ( pixelEnc.length + 4 );
        }

        return ( result );
    }
    
    
    /*
     * Calculates and returns the maximum encoded length *it could ever be*
     * for this particular tile.
     *
     */
    public final int
    getMaxEncodedLength ()
    {
        // Recurses down the original chain to its root, so a chain must not loop back on itself.
        if ( original != null ) {
            // Duplicate tile defn has same length as original
            return ( original.getMaxEncodedLength() );
        }
        
        // Every tile has one command byte
        // Every tile may have lengths of pixel/colour encodings
        return ( 1 + ( pixelEnc == null ? 0 : pixelEnc.length )
            + ( colors == null ? 0 : colors.length * 2 ) + 2 );
    }


    @Override
    public String
    toString ()
    {
        StringBuffer                result = new StringBuffer( 1024 );

        result.append( "type=" + type + "=" + typeName( type ) );
        
        if ( null != colors ) {
            result.append( " nColors=" + colors.length + " colors={" );
            for ( int ix = 0;  ix < colors.length;  ++ix ) {
                if ( ix > 0 ) {
                    result.append( "," );
                }
                // Colours are masked to 15 bits, so the end-of-table flag does not show.
                result.append( Integer.toHexString( COLOR_MASK & colors[ ix ] ) );
            }
            result.append( "}" );
        }
        
        if ( null != pixelEnc ) {
            result.append( " pixels={" );
            for ( int ix = 0;  ix < pixelEnc.length;  ++ix ) {
                if ( ix > 0 ) {
                    result.append( "," );
                }
                result.append( Integer.toHexString( 0xFF & pixelEnc[ ix ] ) );
            }
            result.append( "}" );
        }
        
        if ( original != null ) {
            // Prints the whole original chain, nested.
            result.append( " orig={" + original.toString() + "}" );
        }

        return ( result.toString() );
    }

}
