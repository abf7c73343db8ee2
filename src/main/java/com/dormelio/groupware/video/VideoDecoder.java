/*
 * Turns one compressed tile encoding at a time from a byte array into pixel values in the pixelBuf
 * of the VideoTile given to the constructor. putEncoding reads the leading type byte and passes
 * the same offset to one of five family decoders: full tiles, flagged changed pixels, color maps
 * of all pixels or of changed pixels, and per-color point lists, each in four quality levels.
 * Every decoder returns the bytes it consumed, type byte included. The map and point-list decoders
 * first fill the shared colorTbl and colorCnt through a gray or RGB-15 table decoder, then release
 * the table. Partial updates convert the tile's existing pixels to the encoding's quality before
 * writing; each decoder then lowers the result to tile.desiredQuality when it is higher and
 * records trueQuality, while class-wide counters tally each type's use and length for
 * logStatistics to report and reset.
 */
package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * Decodes compressed video tiles into pixel data.
 */
public class VideoDecoder
{
   /**
    * Masks a byte, which Java reads as signed, down to 0..255: (byte)0x9C becomes 156 rather than
    * -100.
    */
   private static final int BYTE_MASK = 0xFF;

   private static final int BYTE_SIZE = 8;

   /**
    * Quality levels run 0 to 3. Bit 0 (COLOR_FLAG) set means color and bit 1 (FINE_FLAG) set means
    * a 256-pixel fine tile rather than a 64-pixel coarse one. The decoders compare these numbers
    * against tile.desiredQuality, treating a larger number as a higher quality.
    */
   private static final int COARSE_COLOR = 1;

   private static final int COARSE_GRAYS = 0;

   /**
    * Pixels per coarse tile; fine tiles have FINE_LEN. A changed-pixel flag bitmap takes length/8
    * bytes: 8 for coarse, 32 for fine.
    */
   private static final int COARSE_LEN = 64;

   private static final int COLOR_FLAG = 1;

   private static final int DELTA_FLAG = 0x80;

   private static final int FINE_COLOR = 3;

   private static final int FINE_GRAYS = 2;

   private static final int FINE_LEN = 256;

   private static final int FINE_FLAG = 2;

   /**
    * Keeps a gray value's low seven bits; in a gray table the eighth bit only marks the last
    * entry.
    */
   private static final int GRAY7_MASK = 0x7F;

   private static final int GRAY7_SIZE = 7;

   /**
    * Each maximum equals the pixel count times two (colors) or one (grays), plus one: 64×2+1,
    * 64+1, 256×2+1, 256+1. logStatistics uses ten times these values as literals when it forms
    * compression ratios.
    */
   private static final int MAX_CC_LEN = 129;

   private static final int MAX_CG_LEN = 65;

   private static final int MAX_FC_LEN = 513;

   private static final int MAX_FG_LEN = 257;

   /**
    * Keeps the low 15 bits of a two-byte color, dropping the end marker bit, and wraps ordinal
    * sums in delta table entries.
    */
   private static final int RGB15_MASK = 0x7FFF;

   /**
    * Encoding type bytes: the low two bits repeat the quality level and the value divided by four
    * picks the family, 0 all pixels, 1 changed pixels, 2 map all, 3 map changed, 4 point lists.
    * For example, 13 is map-changed at coarse color.
    */
   private static final byte ALL_PIX_CC = 1;

   private static final byte ALL_PIX_CG = 0;

   private static final byte ALL_PIX_FC = 3;

   private static final byte ALL_PIX_FG = 2;

   private static final byte CHG_PIX_CC = 5;

   private static final byte CHG_PIX_CG = 4;

   private static final byte CHG_PIX_FC = 7;

   private static final byte CHG_PIX_FG = 6;

   private static final byte MAP_ALL_CC = 9;

   private static final byte MAP_ALL_CG = 8;

   private static final byte MAP_ALL_FC = 11;

   private static final byte MAP_ALL_FG = 10;

   private static final byte MAP_CHG_CC = 13;

   private static final byte MAP_CHG_CG = 12;

   private static final byte MAP_CHG_FC = 15;

   private static final byte MAP_CHG_FG = 14;

   private static final byte PNT_LST_CC = 17;

   private static final byte PNT_LST_CG = 16;

   private static final byte PNT_LST_FC = 19;

   private static final byte PNT_LST_FG = 18;

   /**
    * Lookup pair from VideoTile, read only by delta entries of an RGB-15 table: a color goes to
    * its ordinal through OrdinalOfColor and back through ColorOfOrdinal.
    */
   private static final short[] ColorOfOrdinal = VideoTile.ColorOfOrdinal;

   private static final short[] OrdinalOfColor = VideoTile.OrdinalOfColor;

   /**
    * Usage counters shared by every decoder instance. Each Cnt counts decoded encodings of one
    * type and the matching CumLen sums their byte lengths, type byte included. logStatistics reads
    * and zeroes them.
    */
   private static int allPixCCCnt = 0;
   private static long allPixCCCumLen = 0;
   private static int allPixCGCnt = 0;
   private static long allPixCGCumLen = 0;
   private static int allPixFCCnt = 0;
   private static int allPixFCCumLen = 0;
   private static int allPixFGCnt = 0;
   private static int allPixFGCumLen = 0;
   private static int chgPixCCCnt = 0;
   private static long chgPixCCCumLen = 0;
   private static int chgPixCGCnt = 0;
   private static long chgPixCGCumLen = 0;
   private static int chgPixFCCnt = 0;
   private static int chgPixFCCumLen = 0;
   private static int chgPixFGCnt = 0;
   private static int chgPixFGCumLen = 0;
   /**
    * Counts RGB-15 table entries sent as a one-byte ordinal delta rather than two literal bytes.
    */
   private static long colorTblDeltaCnt = 0;
   private static int mapAllCCCnt = 0;
   private static long mapAllCCCumLen = 0;
   private static int mapAllCGCnt = 0;
   private static long mapAllCGCumLen = 0;
   private static int mapAllFCCnt = 0;
   private static int mapAllFCCumLen = 0;
   private static int mapAllFGCnt = 0;
   private static int mapAllFGCumLen = 0;
   private static int mapChgCCCnt = 0;
   private static long mapChgCCCumLen = 0;
   private static int mapChgCGCnt = 0;
   private static long mapChgCGCumLen = 0;
   private static int mapChgFCCnt = 0;
   private static int mapChgFCCumLen = 0;
   private static int mapChgFGCnt = 0;
   private static int mapChgFGCumLen = 0;
   private static int pntLstCCCnt = 0;
   private static long pntLstCCCumLen = 0;
   private static int pntLstCGCnt = 0;
   private static long pntLstCGCumLen = 0;
   private static int pntLstFCCnt = 0;
   private static int pntLstFCCumLen = 0;
   private static int pntLstFGCnt = 0;
   private static int pntLstFGCumLen = 0;

   /**
    * Number of entries the latest table decode wrote into colorTbl; the map and point-list loops
    * run over exactly this many colors.
    */
   private int colorCnt;

   /**
    * Borrowed from VideoTile.getWorkingBuffer by a table decoder when null. The map and point-list
    * decoders hand it back with freeWorkingBuffer and set it to null, so the next table decode
    * borrows afresh.
    */
   private short[] colorTbl = null;

   /**
    * The tile whose pixelBuf every decode overwrites; its trueQuality and desiredQuality steer
    * quality conversion before and after decoding.
    */
   private VideoTile tile;

   /**
    * Creates a new video decoder.
    *
    * @param   tile  tile which will receive the decoded pixels
    */
   public VideoDecoder( VideoTile tile )
   {
      this.tile = tile;
   }

   /**
    * Handles an "all-pixels" encoding type when placing the encoded bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    */
   public int decodeAllPixelsEncoding( byte[] encodingBuf, int encodingOff )
   {
      // Kept so the returned value and the statistics count bytes from the type byte onward.
      int encodingStart = encodingOff;
      // The handler reads the type byte again and advances past it, so putEncoding can pass its
      // offset unchanged.
      int encodingType = encodingBuf[ encodingOff++ ] & BYTE_MASK;
      int pixelIdx;
      int pixel;
      int pixelsQuality;
      short[] pixelBuf = tile.pixelBuf;
      switch( encodingType )
      {
         // Coarse grays: 64 seven-bit values packed back to back, most significant bit first. Each
         // value is read by field index from the same base offset, so encodingOff stays put until
         // the whole block is skipped.
         case ALL_PIX_CG:
            pixelsQuality = COARSE_GRAYS;
            for( pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++ )
            {
               pixel = get7BitField( encodingBuf, encodingOff, pixelIdx );
               pixelBuf[ pixelIdx ] = ( short )pixel;
            }
            // Skips the packed block by rounding bits up to whole bytes: 64×7 = 448 bits is
            // exactly 56 bytes. The fine case gives 256×7 = 1792 bits, 224 bytes.
            encodingOff += ( COARSE_LEN * GRAY7_SIZE + BYTE_SIZE - 1 ) / BYTE_SIZE;
            allPixCGCnt++;
            allPixCGCumLen += encodingOff - encodingStart;
            break;
         case ALL_PIX_CC:
            pixelsQuality = COARSE_COLOR;
            for( pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++ )
            {
               // Each color pixel takes one byte or two. A negative byte, -1 to -128, copies the
               // pixel that many places back in this tile, so 0xFF (-1) repeats the previous
               // pixel; the offset must land on a pixel already written. A non-negative first byte
               // starts a big-endian 15-bit color.
               if( encodingBuf[ encodingOff ] < 0 )
               {
                  pixel = pixelBuf[ pixelIdx + encodingBuf[ encodingOff++ ] ];
               }
               else
               {
                  // The first byte is non-negative on this branch, so shifting it unmasked still
                  // gives high bits in 0..0x7F00.
                  pixel = ( encodingBuf[ encodingOff++ ] ) << BYTE_SIZE;
                  pixel |= ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
               }
               pixelBuf[ pixelIdx ] = ( short )pixel;
            }
            allPixCCCnt++;
            allPixCCCumLen += encodingOff - encodingStart;
            break;
         case ALL_PIX_FG:
            pixelsQuality = FINE_GRAYS;
            for( pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++ )
            {
               pixel = get7BitField( encodingBuf, encodingOff, pixelIdx );
               pixelBuf[ pixelIdx ] = ( short )pixel;
            }
            encodingOff += ( FINE_LEN * GRAY7_SIZE + BYTE_SIZE - 1 ) / BYTE_SIZE;
            allPixFGCnt++;
            allPixFGCumLen += encodingOff - encodingStart;
            break;
         case ALL_PIX_FC:
            pixelsQuality = FINE_COLOR;
            for( pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++ )
            {
               // Same one-or-two-byte scheme as coarse color, run over 256 pixels.
               if( encodingBuf[ encodingOff ] < 0 )
               {
                  pixel = pixelBuf[ pixelIdx + encodingBuf[ encodingOff++ ] ];
               }
               else
               {
                  pixel = ( encodingBuf[ encodingOff++ ] & BYTE_MASK )
                        << BYTE_SIZE;
                  pixel |= ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
               }
               pixelBuf[ pixelIdx ] = ( short )pixel;
            }
            allPixFCCnt++;
            allPixFCCumLen += encodingOff - encodingStart;
            break;
         default:
            throw new IllegalArgumentException( "Invalid encoding type" );
      }
      // The decode yields the encoding's own quality. When that is above what the tile wants,
      // adjustQuality rewrites pixelBuf and returns the quality it left, which becomes
      // trueQuality.
      if( pixelsQuality > tile.desiredQuality )
      {
         pixelsQuality = tile.adjustQuality( pixelBuf, pixelsQuality,
               tile.desiredQuality );
      }
      tile.trueQuality = pixelsQuality;
      // Includes the type byte; for example a coarse-gray encoding returns 1 + 56 = 57.
      return encodingOff - encodingStart;
   }

   /**
    * Handles a "delta update" encoding type when placing the encoded bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    *
    * @throws  IllegalArgumentException if the encoding type is invalid
    */
   public int decodeChangedPixelsEncoding( byte[] encodingBuf, int encodingOff )
   {
      // Counts changed pixels so far; for grays it is also the field index of the next packed
      // value.
      int changeCnt = 0;
      int encodingStart = encodingOff;
      int encodingType = encodingBuf[ encodingOff++ ] & BYTE_MASK;
      // The flag bitmap follows the type byte directly, one bit per pixel, and the changed values
      // come after it.
      int flagsOff = encodingOff;
      int flagMask;
      int pixel;
      int pixelIdx;
      int pixelsQuality;
      short[] pixelBuf = tile.pixelBuf;
      switch( encodingType )
      {
         case CHG_PIX_CG:
            // Unflagged pixels keep their values, so pixelBuf is first converted to this
            // encoding's quality. Without this, kept and new pixels would hold two different
            // representations.
            if( tile.trueQuality != COARSE_GRAYS )
            {
               tile.changeQuality(pixelBuf, tile.trueQuality, COARSE_GRAYS);
               tile.trueQuality = COARSE_GRAYS;
            }
            pixelsQuality = COARSE_GRAYS;
            // Jumps past the 8-byte coarse bitmap to the first changed value, while flagsOff still
            // points at the bitmap.
            encodingOff += COARSE_LEN / BYTE_SIZE;
            for( pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++ )
            {
               // % binds tighter than <<, so this tests bit (pixelIdx mod 8), least significant
               // first. For example, pixel 10 is bit 2 of bitmap byte 1.
               flagMask = 1 << pixelIdx % BYTE_SIZE;
               if( ( encodingBuf[ ( pixelIdx / BYTE_SIZE ) + flagsOff ]
                     & flagMask ) != 0 )
               {
                  // Changed gray values are packed densely in the order of the changes, not at
                  // their pixel positions.
                  pixel = get7BitField( encodingBuf, encodingOff, changeCnt++ );
                  pixelBuf[ pixelIdx ] = ( short )pixel;
               }
            }
            // Rounds the packed values up to bytes: 10 changes need 70 bits, 9 bytes. Zero changes
            // consume no value bytes beyond the bitmap.
            encodingOff += ( changeCnt * GRAY7_SIZE + BYTE_SIZE - 1 ) / BYTE_SIZE;
            chgPixCGCnt++;
            chgPixCGCumLen += encodingOff - encodingStart;
            break;
         case CHG_PIX_CC:
            if( tile.trueQuality != COARSE_COLOR )
            {
               tile.changeQuality(pixelBuf, tile.trueQuality, COARSE_COLOR);
               tile.trueQuality = COARSE_COLOR;
            }
            pixelsQuality = COARSE_COLOR;
            encodingOff += COARSE_LEN / BYTE_SIZE;
            for( pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++ )
            {
               flagMask = 1 << pixelIdx % BYTE_SIZE;
               if( ( encodingBuf[ ( pixelIdx / BYTE_SIZE ) + flagsOff ]
                     & flagMask ) != 0 )
               {
                  // A back-reference counts from this pixel's own index, so it can copy an
                  // unchanged pixel as well as one changed earlier in this pass.
                  if( encodingBuf[ encodingOff ] < 0 )
                  {
                     pixel = pixelBuf[ pixelIdx
                           + encodingBuf[ encodingOff++ ] ];
                  }
                  else
                  {
                     pixel = ( encodingBuf[ encodingOff++ ] ) << BYTE_SIZE;
                     pixel |= ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
                  }
                  pixelBuf[ pixelIdx ] = ( short )pixel;
               }
            }
            chgPixCCCnt++;
            chgPixCCCumLen += encodingOff - encodingStart;
            break;
         case CHG_PIX_FG:
            if( tile.trueQuality != FINE_GRAYS )
            {
               tile.changeQuality(pixelBuf, tile.trueQuality, FINE_GRAYS);
               tile.trueQuality = FINE_GRAYS;
            }
            pixelsQuality = FINE_GRAYS;
            // A fine bitmap is 256/8 = 32 bytes.
            encodingOff += FINE_LEN / BYTE_SIZE;
            for( pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++ )
            {
               flagMask = 1 << pixelIdx % BYTE_SIZE;
               if( ( encodingBuf[ ( pixelIdx / BYTE_SIZE ) + flagsOff ]
                     & flagMask ) != 0 )
               {
                  pixel = get7BitField( encodingBuf, encodingOff, changeCnt++ );
                  pixelBuf[ pixelIdx ] = ( short )pixel;
               }
            }
            encodingOff += ( changeCnt * GRAY7_SIZE + BYTE_SIZE - 1 ) / BYTE_SIZE;
            chgPixFGCnt++;
            chgPixFGCumLen += encodingOff - encodingStart;
            break;
         case CHG_PIX_FC:
            if( tile.trueQuality != FINE_COLOR )
            {
               tile.changeQuality( pixelBuf, tile.trueQuality,
                     FINE_COLOR );
               tile.trueQuality = FINE_COLOR;
            }
            pixelsQuality = FINE_COLOR;
            encodingOff += FINE_LEN / BYTE_SIZE;
            for( pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++ )
            {
               flagMask = 1 << pixelIdx % BYTE_SIZE;
               if( ( encodingBuf[ ( pixelIdx / BYTE_SIZE ) + flagsOff ]
                     & flagMask ) != 0 )
               {
                  // Same one-or-two-byte color scheme as the coarse case, including
                  // back-references to unchanged pixels.
                  if( encodingBuf[ encodingOff ] < 0 )
                  {
                     pixel = pixelBuf[ pixelIdx
                           + encodingBuf[ encodingOff++ ] ];
                  }
                  else
                  {
                     pixel = ( encodingBuf[ encodingOff++ ] & BYTE_MASK )
                           << BYTE_SIZE;
                     pixel |= ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
                  }
                  pixelBuf[ pixelIdx ] = ( short )pixel;
               }
            }
            chgPixFCCnt++;
            chgPixFCCumLen += encodingOff - encodingStart;
            break;
         default:
            throw new IllegalArgumentException( "Invalid encoding type" );
      }
      if( pixelsQuality > tile.desiredQuality )
      {
         pixelsQuality = tile.adjustQuality( pixelBuf, pixelsQuality,
               tile.desiredQuality );
      }
      tile.trueQuality = pixelsQuality;
      return encodingOff - encodingStart;
   }

   /**
    * Handles a gray table of seven-bit values when placing the encoded bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    */
   private int decodeGray7ColorTable( byte[] encodingBuf, int encodingOff )
   {
      int color;
      int encodingStart = encodingOff;
      // A table still held is reused rather than borrowed again.
      if( colorTbl == null )
      {
         colorTbl = VideoTile.getWorkingBuffer();
      }
      // The table ends at the first byte with its top bit set, which is a negative Java byte, and
      // that byte still supplies the last entry. For example, 0x10 0x20 0xA5 gives entries 16, 32,
      // 37, colorCnt 3, and a return of 3.
      colorCnt = 0;
      do
      {
         // Checked before each write, so a table with no end marker stops with an exception
         // instead of writing past colorTbl.
         if( colorCnt >= colorTbl.length )
         {
            throw new IllegalArgumentException( "Color table too long" );
         }
         color = encodingBuf[ encodingOff++ ];
         colorTbl[ colorCnt++ ] = ( short )( color & GRAY7_MASK );
      } while( color >= 0 );
      return encodingOff - encodingStart;
   }

   /**
    * Handles a "generic-map-all" encoding type when placing the encoded bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    *
    * @throws  IllegalArgumentException if the encoding type is invalid
    */
   public int decodeMapAllEncoding( byte[] encodingBuf, int encodingOff )
   {
      int colorIdx;
      short[] colorIndices;
      int encodingStart = encodingOff;
      int encodingType = encodingBuf[ encodingOff++ ] & BYTE_MASK;
      int mapAllLen;
      int mapBitMask;
      int mapElem;
      int mapLen;
      int pixelCnt;
      int pixelIdx;
      int pixelsQuality;
      switch( encodingType )
      {
         case MAP_ALL_CG:
            pixelsQuality = COARSE_GRAYS;
            // The table bytes come straight after the type byte, and the map bits start where the
            // table ends.
            encodingOff += decodeGray7ColorTable( encodingBuf, encodingOff );
            break;
         case MAP_ALL_CC:
            pixelsQuality = COARSE_COLOR;
            encodingOff += decodeRGB15ColorTable( encodingBuf, encodingOff );
            break;
         case MAP_ALL_FG:
            pixelsQuality = FINE_GRAYS;
            encodingOff += decodeGray7ColorTable( encodingBuf, encodingOff );
            break;
         case MAP_ALL_FC:
            pixelsQuality = FINE_COLOR;
            encodingOff += decodeRGB15ColorTable( encodingBuf, encodingOff );
            break;
         default:
            throw new IllegalArgumentException( "Invalid encoding type" );
      }
      // Every pixel is replaced, so the per-pixel indices are built in pixelBuf itself and no
      // changeQuality call is needed first.
      colorIndices = tile.pixelBuf;
      // FINE_FLAG picks 256 pixels for the fine qualities and 64 for the coarse ones.
      pixelCnt = ( pixelsQuality & FINE_FLAG ) == 0 ? COARSE_LEN
            : FINE_LEN;
      // A mask of 0 makes the first bit fetch a new byte. Bits are read most significant first and
      // keep flowing from one color's pass into the next without realigning to a byte.
      mapBitMask = 0;
      mapElem = 0;
      mapAllLen = pixelCnt;
      for( pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++ )
      {
         colorIndices[ pixelIdx ] = 0;
      }
      // Every pixel starts at index 0. Pass colorIdx reads one bit for each pixel still at
      // colorIdx and moves it to colorIdx+1 when the bit is set. Example: four pixels, three
      // colors, byte 0x68 (0110 1000). Pass 0 bits 0110 move pixels 1 and 2; pass 1 bits 1,0 move
      // pixel 1 on and keep pixel 2; pass 2 bit 0 keeps pixel 1. The indices are 0,2,1,0.
      for( colorIdx = 0; colorIdx < colorCnt; colorIdx++ )
      {
         mapLen = mapAllLen;
         mapAllLen = 0;
         for( pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++ )
         {
            if( colorIndices[ pixelIdx ] == colorIdx )
            {
               if( mapBitMask == 0 )
               {
                  mapBitMask = 0x80;
                  mapElem = encodingBuf[ encodingOff++ ];
               }
               if( ( mapElem & mapBitMask ) != 0 )
               {
                  colorIndices[ pixelIdx ] = ( short )( colorIdx + 1 );
                  mapAllLen++;
               }
               mapBitMask >>= 1;
            }
         }
      }
      // pixelBuf is the same array as colorIndices here; each slot is read before it is
      // overwritten, which lets the lookup work in place.
      short[] pixelBuf = tile.pixelBuf;
      for( pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++ )
      {
         pixelBuf[ pixelIdx ] = colorTbl[ colorIndices[ pixelIdx ] ];
      }
      // Recorded after the map is read, so the length covers the type byte, the table and the map
      // bytes.
      switch( encodingType )
      {
         case MAP_ALL_CG:
            mapAllCGCnt++;
            mapAllCGCumLen += encodingOff - encodingStart;
            break;
         case MAP_ALL_CC:
            mapAllCCCnt++;
            mapAllCCCumLen += encodingOff - encodingStart;
            break;
         case MAP_ALL_FG:
            mapAllFGCnt++;
            mapAllFGCumLen += encodingOff - encodingStart;
            break;
         case MAP_ALL_FC:
            mapAllFCCnt++;
            mapAllFCCumLen += encodingOff - encodingStart;
            break;
      }
      if( pixelsQuality > tile.desiredQuality )
      {
         pixelsQuality = tile.adjustQuality( pixelBuf, pixelsQuality,
               tile.desiredQuality );
      }
      tile.trueQuality = pixelsQuality;
      // Returns the table the table decoder borrowed.
      VideoTile.freeWorkingBuffer( colorTbl );
      colorTbl = null;
      return encodingOff - encodingStart;
   }

   /**
    * Handles a "generic-map-changed" encoding type when placing the encoded
    * bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    *
    * @throws  IllegalArgumentException if the encoding type is invalid
    */
   public int decodeMapChangedEncoding( byte[] encodingBuf, int encodingOff )
   {
      int colorIdx;
      short[] colorIndices;
      int encodingStart = encodingOff;
      int encodingType = encodingBuf[ encodingOff++ ] & BYTE_MASK;
      int mapAllLen;
      int mapBitMask;
      int mapElem;
      int mapLen;
      int pixelCnt;
      int pixelIdx;
      int pixelsQuality;
      short[] pixelBuf = tile.pixelBuf;
      switch( encodingType )
      {
         case MAP_CHG_CG:
            pixelsQuality = COARSE_GRAYS;
            encodingOff += decodeGray7ColorTable( encodingBuf, encodingOff );
            break;
         case MAP_CHG_CC:
            pixelsQuality = COARSE_COLOR;
            encodingOff += decodeRGB15ColorTable( encodingBuf, encodingOff );
            break;
         case MAP_CHG_FG:
            pixelsQuality = FINE_GRAYS;
            encodingOff += decodeGray7ColorTable( encodingBuf, encodingOff );
            break;
         case MAP_CHG_FC:
            pixelsQuality = FINE_COLOR;
            encodingOff += decodeRGB15ColorTable( encodingBuf, encodingOff );
            break;
         default:
            throw new IllegalArgumentException( "Invalid encoding type" );
      }
      // Converted after the table is read and before any pixel is written, because pixels the map
      // leaves alone keep their current values and must already be in this quality.
      if( tile.trueQuality != pixelsQuality )
      {
         tile.changeQuality(pixelBuf, tile.trueQuality, pixelsQuality);
         tile.trueQuality = pixelsQuality;
      }
      // The indices need their own buffer here, because pixelBuf holds the values of the pixels
      // that do not change.
      colorIndices = VideoTile.getWorkingBuffer();
      pixelCnt = ( pixelsQuality & FINE_FLAG ) == 0 ? COARSE_LEN
            : FINE_LEN;
      mapBitMask = 0;
      mapElem = 0;
      mapAllLen = pixelCnt;
      for( pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++ )
      {
         colorIndices[ pixelIdx ] = 0;
      }
      // Same pass-by-pass bitmap as in decodeMapAllEncoding, but a pixel left at index 0 is
      // unchanged.
      for( colorIdx = 0; colorIdx < colorCnt; colorIdx++ )
      {
         mapLen = mapAllLen;
         mapAllLen = 0;
         for( pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++ )
         {
            if( colorIndices[ pixelIdx ] == colorIdx )
            {
               if( mapBitMask == 0 )
               {
                  mapBitMask = 0x80;
                  mapElem = encodingBuf[ encodingOff++ ];
               }
               if( ( mapElem & mapBitMask ) != 0 )
               {
                  colorIndices[ pixelIdx ] = ( short )( colorIdx + 1 );
                  mapAllLen++;
               }
               mapBitMask >>= 1;
            }
         }
      }
      for( pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++ )
      {
         // Index k of 1 or more takes table entry k-1 and index 0 keeps the old pixel. With table
         // [A,B], indices 0,1,2 give old, A, B.
         colorIdx = colorIndices[ pixelIdx ] - 1;
         if( colorIdx >= 0 )
            pixelBuf[ pixelIdx ] = colorTbl[ colorIdx ];
      }
      switch( encodingType )
      {
         case MAP_CHG_CG:
            mapChgCGCnt++;
            mapChgCGCumLen += encodingOff - encodingStart;
            break;
         case MAP_CHG_CC:
            mapChgCCCnt++;
            mapChgCCCumLen += encodingOff - encodingStart;
            break;
         case MAP_CHG_FG:
            mapChgFGCnt++;
            mapChgFGCumLen += encodingOff - encodingStart;
            break;
         case MAP_CHG_FC:
            mapChgFCCnt++;
            mapChgFCCumLen += encodingOff - encodingStart;
            break;
      }
      if( pixelsQuality > tile.desiredQuality )
      {
         pixelsQuality = tile.adjustQuality( pixelBuf, pixelsQuality,
               tile.desiredQuality );
      }
      tile.trueQuality = pixelsQuality;
      // Both working buffers go back: the index buffer borrowed above and the table borrowed by
      // the table decoder.
      VideoTile.freeWorkingBuffer( colorIndices );
      VideoTile.freeWorkingBuffer( colorTbl );
      colorTbl = null;
      return encodingOff - encodingStart;
   }

   /**
    * Handles a "point list" encoding type when placing the encoded bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    *
    * @throws  IllegalArgumentException if the encoding type is invalid
    */
   public int decodePointListsEncoding( byte[] encodingBuf, int encodingOff )
   {
      short color = 0;
      int encodingStart = encodingOff;
      int encodingType = encodingBuf[ encodingOff++ ] & BYTE_MASK;
      int fieldIdx;
      int pixel = 0;
      int pixelIdx;
      int pixelsQuality;
      short[] pixelBuf = tile.pixelBuf;
      // Starts at 0 rather than 1, so the first color always reads its count.
      int pointCnt = 0;
      int pointIdx;
      switch( encodingType )
      {
         case PNT_LST_CC:
         case PNT_LST_CG:
            if( encodingType == PNT_LST_CC )
            {
               pixelsQuality = COARSE_COLOR;
               encodingOff += decodeRGB15ColorTable( encodingBuf, encodingOff );
            }
            else
            {
               pixelsQuality = COARSE_GRAYS;
               encodingOff += decodeGray7ColorTable( encodingBuf, encodingOff );
            }
            // Points overwrite single pixels and leave the rest, so existing pixels are first
            // converted to this quality.
            if( tile.trueQuality != pixelsQuality )
            {
               tile.changeQuality(pixelBuf, tile.trueQuality, pixelsQuality);
               tile.trueQuality = pixelsQuality;
            }
            // After the table, counts and pixel indices are 6-bit fields in one packed run,
            // numbered by fieldIdx.
            fieldIdx = 0;
            for( int colorIdx = 0; colorIdx < colorCnt; colorIdx++ )
            {
               color = colorTbl[ colorIdx ];
               // A count field holds the number of points minus one, so 0..63 gives 1..64. Once a
               // color's count is one, no more count fields are read, and every later color sets
               // exactly one pixel from just its index field.
               if( pointCnt != 1 )
                  pointCnt = get6BitField(encodingBuf, encodingOff, fieldIdx++) + 1;
               for( pointIdx = 0; pointIdx < pointCnt; pointIdx++ )
               {
                  // Six bits address pixels 0..63 of a coarse tile; a later color overwrites an
                  // earlier one at the same pixel.
                  pixelIdx = get6BitField(encodingBuf, encodingOff, fieldIdx++);
                  pixelBuf[ pixelIdx ] = color;
               }
            }
            // Rounds the fields up to bytes: counts of 3 then 1 use 1+3+1+1 = 6 fields, 36 bits,
            // which is 5 bytes.
            encodingOff += ( fieldIdx * 6 + BYTE_SIZE - 1 ) / BYTE_SIZE;
            if( encodingType == PNT_LST_CC )
            {
               pntLstCCCnt++;
               pntLstCCCumLen += encodingOff - encodingStart;
            }
            else
            {
               pntLstCGCnt++;
               pntLstCGCumLen += encodingOff - encodingStart;
            }
            break;
         case PNT_LST_FC:
         case PNT_LST_FG:
            if( encodingType == PNT_LST_FC )
            {
               pixelsQuality = FINE_COLOR;
               encodingOff += decodeRGB15ColorTable( encodingBuf, encodingOff );
            }
            else
            {
               pixelsQuality = FINE_GRAYS;
               encodingOff += decodeGray7ColorTable( encodingBuf, encodingOff );
            }
            if( tile.trueQuality != pixelsQuality )
            {
               tile.changeQuality(pixelBuf, tile.trueQuality, pixelsQuality);
               tile.trueQuality = pixelsQuality;
            }
            // Fine tiles use whole bytes instead: a count byte plus one (1..256) and one index
            // byte (0..255) per point, with encodingOff advanced directly. The rule that a count
            // of one ends count reading holds here too.
            for( int colorIdx = 0; colorIdx < colorCnt; colorIdx++ )
            {
               color = colorTbl[ colorIdx ];
               if( pointCnt != 1 )
                  pointCnt = ( encodingBuf[ encodingOff++ ] & BYTE_MASK ) + 1;
               for( pointIdx = 0; pointIdx < pointCnt; pointIdx++ )
               {
                  pixelIdx = ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
                  pixelBuf[ pixelIdx ] = color;
               }
            }
            if( encodingType == PNT_LST_FC )
            {
               pntLstFCCnt++;
               pntLstFCCumLen += encodingOff - encodingStart;
            }
            else
            {
               pntLstFGCnt++;
               pntLstFGCumLen += encodingOff - encodingStart;
            }
            break;
         default:
            throw new IllegalArgumentException( "Invalid encoding type" );
      }
      if( pixelsQuality > tile.desiredQuality )
      {
         pixelsQuality = tile.adjustQuality( pixelBuf, pixelsQuality,
               tile.desiredQuality );
      }
      tile.trueQuality = pixelsQuality;
      VideoTile.freeWorkingBuffer( colorTbl );
      colorTbl = null;
      return encodingOff - encodingStart;
   }

   /**
    * Handles an RGB-15 color table when placing the encoded bytes.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    */
   private int decodeRGB15ColorTable( byte[] encodingBuf, int encodingOff )
   {
      // The previous entry for delta coding; starting at 0 makes a leading delta relative to color
      // 0.
      int color = 0;
      int delta;
      int encodingStart = encodingOff;
      if( colorTbl == null )
      {
         colorTbl = VideoTile.getWorkingBuffer();
      }
      // A negative first byte selects a counted table; otherwise entries run until one carries the
      // end marker.
      if( encodingBuf[ encodingOff ] < 0 )
      {
         // Subtracting 0x80 and masking leaves the byte's low seven bits, so the count is 1..128:
         // 0x80 gives 1 and 0x83 gives 4.
         colorCnt = 1 + ( ( encodingBuf[ encodingOff++ ] - 0x80 ) & BYTE_MASK );
         if( colorCnt > colorTbl.length )
         {
            throw new IllegalArgumentException( "Color table too long" );
         }
         for( int colorIdx = 0; colorIdx < colorCnt; colorIdx++ )
         {
            // A negative byte is a one-byte delta: its low seven bits (0..127) are added to the
            // previous color's ordinal, wrapped to 15 bits and mapped back to a color. A
            // non-negative byte starts a two-byte big-endian color.
            if( encodingBuf[ encodingOff ] < 0 )
            {
               colorTblDeltaCnt++;
               delta = ( ( encodingBuf[ encodingOff++ ] - 0x80 ) & BYTE_MASK );
               color = ColorOfOrdinal[ ( OrdinalOfColor[ color ]
                     + delta ) & RGB15_MASK ];
            }
            else
            {
               color = ( encodingBuf[ encodingOff++ ] );
               color = ( color << BYTE_SIZE )
                     | ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
            }
            colorTbl[ colorIdx ] = ( short )color;
         }
      }
      else
      {
         // Uncounted form: two-byte big-endian entries, where the entry whose first byte has its
         // top bit set is the last; RGB15_MASK strips that bit. For example, 0x12 0x34 0x85 0x00
         // yields 0x1234 and 0x0500, colorCnt 2, 4 bytes consumed.
         colorCnt = 0;
         do
         {
            // Checked before each write, so a list with no end marker stops with an exception at
            // the buffer's length.
            if( colorCnt >= colorTbl.length )
            {
               throw new IllegalArgumentException( "Color table too long" );
            }
            color = encodingBuf[ encodingOff++ ];
            color = ( color << BYTE_SIZE )
                  | ( encodingBuf[ encodingOff++ ] & BYTE_MASK );
            colorTbl[ colorCnt++ ] = ( short )( color & RGB15_MASK );
         } while( color >= 0 );
      }
      return encodingOff - encodingStart;
   }

   /**
    * Unpacks a six-bit field.
    *
    * @param   buffer  byte source
    *
    * @param   bufferOff  buffer offset for source
    *
    * @param   fieldIdx  index of field within buffer
    *
    * @return  unpacked field
    */
   private int get6BitField( byte[] buffer, int bufferOff, int fieldIdx )
   {
      // Four fields fill three bytes, most significant bit first. 6*fieldIdx is computed before
      // the division, giving the byte where a field starts: fields 0 to 3 start in bytes 0, 0, 1
      // and 2.
      int bufferIdx = bufferOff + 6 * fieldIdx / BYTE_SIZE;
      int value = 0;
      // fieldIdx mod 4 gives the field's position within its three-byte group. Each mask is
      // applied before shifting, so a negative byte still yields 0..63; for example, bytes 0x04
      // 0x20 0xC4 hold fields 1, 2, 3 and 4.
      switch( fieldIdx % 4 )
      {
         case 0:
            value = ( buffer[ bufferIdx ] & 0xFC ) >> 2;
            break;
         case 1:
            value = ( ( buffer[ bufferIdx ] & 0x03 ) << 4 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xF0 ) >> 4 );
            break;
         case 2:
            value = ( ( buffer[ bufferIdx ] & 0x0F ) << 2 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xC0 ) >> 6 );
            break;
         case 3:
            value = buffer[ bufferIdx ] & 0x3F;
            break;
      }
      return value;
   }

   /**
    * Unpacks a seven-bit field.
    *
    * @param   buffer  byte source
    *
    * @param   bufferOff  buffer offset for source
    *
    * @param   fieldIdx  index of field within buffer
    *
    * @return  unpacked field
    */
   private int get7BitField( byte[] buffer, int bufferOff, int fieldIdx )
   {
      // Eight fields fill seven bytes, most significant bit first; field k of a group starts 7k
      // bits in, at byte 7k/8.
      int bufferIdx = bufferOff + GRAY7_SIZE * fieldIdx / BYTE_SIZE;
      int value = 0;
      // Case 0 is the top seven bits of a byte and case 7 the low seven. Cases 1 to 6 join the low
      // k bits of the start byte with the top 7-k bits of the next; for example, field 1 over 0x01
      // 0xFC gives (1<<6)|63 = 127.
      switch( fieldIdx % BYTE_SIZE )
      {
         case 0:
            value = ( buffer[ bufferIdx ] & 0xFE ) >> 1;
            break;
         case 1:
            value = ( ( buffer[ bufferIdx ] & 0x01 ) << 6 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xFC ) >> 2 );
            break;
         case 2:
            value = ( ( buffer[ bufferIdx ] & 0x03 ) << 5 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xF8 ) >> 3 );
            break;
         case 3:
            value = ( ( buffer[ bufferIdx ] & 0x07 ) << 4 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xF0 ) >> 4 );
            break;
         case 4:
            value = ( ( buffer[ bufferIdx ] & 0x0F ) << 3 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xE0 ) >> 5 );
            break;
         case 5:
            value = ( ( buffer[ bufferIdx ] & 0x1F ) << 2 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0xC0 ) >> 6 );
            break;
         case 6:
            value = ( ( buffer[ bufferIdx ] & 0x3F ) << 1 )
                  | ( ( buffer[ bufferIdx + 1 ] & 0x80 ) >> 7 );
            break;
         case 7:
            value = buffer[ bufferIdx ] & 0x7F;
            break;
      }
      return value;
   }

   /**
    * Logs and resets running totals of decoding statistics.
    */
   public static void logStatistics()
   {
      String msg;
      int ccCnt, cgCnt, fcCnt, fgCnt;
      long ccCumLen, cgCumLen, fcCumLen, fgCumLen;
      // Totals per quality across the five families. They decide whether anything is logged and
      // serve as the denominators for the percentage lines.
      ccCnt = allPixCCCnt + chgPixCCCnt + mapAllCCCnt + mapChgCCCnt
            + pntLstCCCnt;
      cgCnt = allPixCGCnt + chgPixCGCnt + mapAllCGCnt + mapChgCGCnt
            + pntLstCGCnt;
      fcCnt = allPixFCCnt + chgPixFCCnt + mapAllFCCnt + mapChgFCCnt
            + pntLstFCCnt;
      fgCnt = allPixFGCnt + chgPixFGCnt + mapAllFGCnt + mapChgFGCnt
            + pntLstFGCnt;
      if( ccCnt + cgCnt + fcCnt + fgCnt < 1 )
         return;
      // Ratio per quality: each literal is ten times that quality's maximum length, so the figure
      // is the maximum over the average encoded length, rounded to one decimal. For example, 10
      // coarse-gray encodings in 200 bytes give 6500/200 = 32.5, +0.5 truncates to 33, shown as
      // 3.3.
      msg = "VideoDecoder.AVERAGE_COMPRESSION:";
      cgCumLen = allPixCGCumLen + chgPixCGCumLen + mapAllCGCumLen
            + mapChgCGCumLen + pntLstCGCumLen;
      if( cgCumLen > 0 )
      {
         msg += " CG=" + ( double )( int )( ( 650.0 * cgCnt ) / cgCumLen
               + 0.5 ) / 10.0;
      }
      ccCumLen = allPixCCCumLen + chgPixCCCumLen + mapAllCCCumLen
            + mapChgCCCumLen + pntLstCCCumLen;
      if( ccCumLen > 0 )
      {
         msg += " CC=" + ( double )( int )( ( 1290.0 * ccCnt ) / ccCumLen
               + 0.5 ) / 10.0;
      }
      fgCumLen = allPixFGCumLen + chgPixFGCumLen + mapAllFGCumLen
            + mapChgFGCumLen + pntLstFGCumLen;
      if( fgCumLen > 0 )
      {
         msg += " FG=" + ( double )( int )( ( 2570.0 * fgCnt ) / fgCumLen
               + 0.5 ) / 10.0;
      }
      fcCumLen = allPixFCCumLen + chgPixFCCumLen + mapAllFCCumLen
            + mapChgFCCumLen + pntLstFCCumLen;
      if( fcCumLen > 0 )
      {
         msg += " FC=" + ( double )( int )( ( 5130.0 * fcCnt ) / fcCumLen
               + 0.5 ) / 10.0;
      }
      Debug.log( msg );
      // The delta count is only zeroed after it is logged.
      if( colorTblDeltaCnt > 0 )
      {
         msg = "VideoEncoder.colorTblDeltaCnt = " + colorTblDeltaCnt;
         Debug.log( msg );
         colorTblDeltaCnt = 0;
      }
      // For each family, the first line gives each quality's share in percent to one decimal: 3 of
      // 8 gives 1000×3/8 = 375, +0.5 truncated, /10 = 37.5%. The second line repeats the
      // compression figure restricted to that family.
      if( allPixCCCnt + allPixCGCnt + allPixFCCnt + allPixFGCnt > 0 )
      {
         msg = "VideoDecoder.allPixCnt:";
         if( allPixCGCnt > 0 )
         {
            // A nonzero family count implies a nonzero quality total, so the denominator is
            // positive.
            msg += " CG=" + allPixCGCnt + " ("
                  + ( double )( int )( ( 1000.0 * allPixCGCnt ) / cgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( allPixCCCnt > 0 )
         {
            msg += " CC=" + allPixCCCnt + " ("
                  + ( double )( int )( ( 1000.0 * allPixCCCnt ) / ccCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( allPixFGCnt > 0 )
         {
            msg += " FG=" + allPixFGCnt + " ("
                  + ( double )( int )( ( 1000.0 * allPixFGCnt ) / fgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( allPixFCCnt > 0 )
         {
            msg += " FC=" + allPixFCCnt + " ("
                  + ( double )( int )( ( 1000.0 * allPixFCCnt ) / fcCnt + 0.5 )
                  / 10.0 + "%)";
         }
         Debug.log( msg );
         msg = "VideoDecoder.allPixCompression:";
         if( allPixCGCnt > 0 )
         {
            msg += " CG=" + ( double )( int )( ( 650.0 * allPixCGCnt )
                  / allPixCGCumLen + 0.5 ) / 10.0;
         }
         if( allPixCCCnt > 0 )
         {
            msg += " CC=" + ( double )( int )( ( 1290.0 * allPixCCCnt )
                  / allPixCCCumLen + 0.5 ) / 10.0;
         }
         if( allPixFGCnt > 0 )
         {
            msg += " FG=" + ( double )( int )( ( 2570.0 * allPixFGCnt )
                  / allPixFGCumLen + 0.5 ) / 10.0;
         }
         if( allPixFCCnt > 0 )
         {
            msg += " FC=" + ( double )( int )( ( 5130.0 * allPixFCCnt )
                  / allPixFCCumLen + 0.5 ) / 10.0;
         }
         Debug.log( msg );
         // Zeroed only inside this block; a family with no encodings already holds zeros, because
         // its lengths only grow together with its count.
         allPixCCCnt = 0;
         allPixCCCumLen = 0;
         allPixCGCnt = 0;
         allPixCGCumLen = 0;
         allPixFCCnt = 0;
         allPixFCCumLen = 0;
         allPixFGCnt = 0;
         allPixFGCumLen = 0;
      }
      // Same two lines for the changed-pixel family, with shares taken against the same
      // per-quality totals.
      if( chgPixCCCnt + chgPixCGCnt + chgPixFCCnt + chgPixFGCnt > 0 )
      {
         msg = "VideoDecoder.chgPixCnt:";
         if( chgPixCGCnt > 0 )
         {
            msg += " CG=" + chgPixCGCnt + " ("
                  + ( double )( int )( ( 1000.0 * chgPixCGCnt ) / cgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( chgPixCCCnt > 0 )
         {
            msg += " CC=" + chgPixCCCnt + " ("
                  + ( double )( int )( ( 1000.0 * chgPixCCCnt ) / ccCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( chgPixFGCnt > 0 )
         {
            msg += " FG=" + chgPixFGCnt + " ("
                  + ( double )( int )( ( 1000.0 * chgPixFGCnt ) / fgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( chgPixFCCnt > 0 )
         {
            msg += " FC=" + chgPixFCCnt + " ("
                  + ( double )( int )( ( 1000.0 * chgPixFCCnt ) / fcCnt + 0.5 )
                  / 10.0 + "%)";
         }
         Debug.log( msg );
         msg = "VideoDecoder.chgPixCompression:";
         if( chgPixCGCnt > 0 )
         {
            msg += " CG=" + ( double )( int )( ( 650.0 * chgPixCGCnt )
                  / chgPixCGCumLen + 0.5 ) / 10.0;
         }
         if( chgPixCCCnt > 0 )
         {
            msg += " CC=" + ( double )( int )( ( 1290.0 * chgPixCCCnt )
                  / chgPixCCCumLen + 0.5 ) / 10.0;
         }
         if( chgPixFGCnt > 0 )
         {
            msg += " FG=" + ( double )( int )( ( 2570.0 * chgPixFGCnt )
                  / chgPixFGCumLen + 0.5 ) / 10.0;
         }
         if( chgPixFCCnt > 0 )
         {
            msg += " FC=" + ( double )( int )( ( 5130.0 * chgPixFCCnt )
                  / chgPixFCCumLen + 0.5 ) / 10.0;
         }
         Debug.log( msg );
         // Resets the changed-pixel counters after they are logged.
         chgPixCCCnt = 0;
         chgPixCCCumLen = 0;
         chgPixCGCnt = 0;
         chgPixCGCumLen = 0;
         chgPixFCCnt = 0;
         chgPixFCCumLen = 0;
         chgPixFGCnt = 0;
         chgPixFGCumLen = 0;
      }
      // Same two lines for the map-all family.
      if( mapAllCCCnt + mapAllCGCnt + mapAllFCCnt + mapAllFGCnt > 0 )
      {
         msg = "VideoDecoder.mapAllCnt:";
         if( mapAllCGCnt > 0 )
         {
            msg += " CG=" + mapAllCGCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapAllCGCnt ) / cgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( mapAllCCCnt > 0 )
         {
            msg += " CC=" + mapAllCCCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapAllCCCnt ) / ccCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( mapAllFGCnt > 0 )
         {
            msg += " FG=" + mapAllFGCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapAllFGCnt ) / fgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( mapAllFCCnt > 0 )
         {
            msg += " FC=" + mapAllFCCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapAllFCCnt ) / fcCnt + 0.5 )
                  / 10.0 + "%)";
         }
         Debug.log( msg );
         msg = "VideoDecoder.mapAllCompression:";
         if( mapAllCGCnt > 0 )
         {
            msg += " CG=" + ( double )( int )( ( 650.0 * mapAllCGCnt )
                  / mapAllCGCumLen + 0.5 ) / 10.0;
         }
         if( mapAllCCCnt > 0 )
         {
            msg += " CC=" + ( double )( int )( ( 1290.0 * mapAllCCCnt )
                  / mapAllCCCumLen + 0.5 ) / 10.0;
         }
         if( mapAllFGCnt > 0 )
         {
            msg += " FG=" + ( double )( int )( ( 2570.0 * mapAllFGCnt )
                  / mapAllFGCumLen + 0.5 ) / 10.0;
         }
         if( mapAllFCCnt > 0 )
         {
            msg += " FC=" + ( double )( int )( ( 5130.0 * mapAllFCCnt )
                  / mapAllFCCumLen + 0.5 ) / 10.0;
         }
         Debug.log( msg );
         // Resets the map-all counters after they are logged.
         mapAllCCCnt = 0;
         mapAllCCCumLen = 0;
         mapAllCGCnt = 0;
         mapAllCGCumLen = 0;
         mapAllFCCnt = 0;
         mapAllFCCumLen = 0;
         mapAllFGCnt = 0;
         mapAllFGCumLen = 0;
      }
      // Same two lines for the map-changed family.
      if( mapChgCCCnt + mapChgCGCnt + mapChgFCCnt + mapChgFGCnt > 0 )
      {
         msg = "VideoDecoder.mapChgCnt:";
         if( mapChgCGCnt > 0 )
         {
            msg += " CG=" + mapChgCGCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapChgCGCnt ) / cgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( mapChgCCCnt > 0 )
         {
            msg += " CC=" + mapChgCCCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapChgCCCnt ) / ccCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( mapChgFGCnt > 0 )
         {
            msg += " FG=" + mapChgFGCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapChgFGCnt ) / fgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( mapChgFCCnt > 0 )
         {
            msg += " FC=" + mapChgFCCnt + " ("
                  + ( double )( int )( ( 1000.0 * mapChgFCCnt ) / fcCnt + 0.5 )
                  / 10.0 + "%)";
         }
         Debug.log( msg );
         msg = "VideoDecoder.mapChgCompression:";
         if( mapChgCGCnt > 0 )
         {
            msg += " CG=" + ( double )( int )( ( 650.0 * mapChgCGCnt )
                  / mapChgCGCumLen + 0.5 ) / 10.0;
         }
         if( mapChgCCCnt > 0 )
         {
            msg += " CC=" + ( double )( int )( ( 1290.0 * mapChgCCCnt )
                  / mapChgCCCumLen + 0.5 ) / 10.0;
         }
         if( mapChgFGCnt > 0 )
         {
            msg += " FG=" + ( double )( int )( ( 2570.0 * mapChgFGCnt )
                  / mapChgFGCumLen + 0.5 ) / 10.0;
         }
         if( mapChgFCCnt > 0 )
         {
            msg += " FC=" + ( double )( int )( ( 5130.0 * mapChgFCCnt )
                  / mapChgFCCumLen + 0.5 ) / 10.0;
         }
         Debug.log( msg );
         // Resets the map-changed counters after they are logged.
         mapChgCCCnt = 0;
         mapChgCCCumLen = 0;
         mapChgCGCnt = 0;
         mapChgCGCumLen = 0;
         mapChgFCCnt = 0;
         mapChgFCCumLen = 0;
         mapChgFGCnt = 0;
         mapChgFGCumLen = 0;
      }
      // Same two lines for the point-list family, the last to be logged.
      if( pntLstCCCnt + pntLstCGCnt + pntLstFCCnt + pntLstFGCnt > 0 )
      {
         msg = "VideoDecoder.pntLstCnt:";
         if( pntLstCGCnt > 0 )
         {
            msg += " CG=" + pntLstCGCnt + " ("
                  + ( double )( int )( ( 1000.0 * pntLstCGCnt ) / cgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( pntLstCCCnt > 0 )
         {
            msg += " CC=" + pntLstCCCnt + " ("
                  + ( double )( int )( ( 1000.0 * pntLstCCCnt ) / ccCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( pntLstFGCnt > 0 )
         {
            msg += " FG=" + pntLstFGCnt + " ("
                  + ( double )( int )( ( 1000.0 * pntLstFGCnt ) / fgCnt + 0.5 )
                  / 10.0 + "%)";
         }
         if( pntLstFCCnt > 0 )
         {
            msg += " FC=" + pntLstFCCnt + " ("
                  + ( double )( int )( ( 1000.0 * pntLstFCCnt ) / fcCnt + 0.5 )
                  / 10.0 + "%)";
         }
         Debug.log( msg );
         msg = "VideoDecoder.pntLstCompression:";
         if( pntLstCGCnt > 0 )
         {
            msg += " CG=" + ( double )( int )( ( 650.0 * pntLstCGCnt )
                  / pntLstCGCumLen + 0.5 ) / 10.0;
         }
         if( pntLstCCCnt > 0 )
         {
            msg += " CC=" + ( double )( int )( ( 1290.0 * pntLstCCCnt )
                  / pntLstCCCumLen + 0.5 ) / 10.0;
         }
         if( pntLstFGCnt > 0 )
         {
            msg += " FG=" + ( double )( int )( ( 2570.0 * pntLstFGCnt )
                  / pntLstFGCumLen + 0.5 ) / 10.0;
         }
         if( pntLstFCCnt > 0 )
         {
            msg += " FC=" + ( double )( int )( ( 5130.0 * pntLstFCCnt )
                  / pntLstFCCumLen + 0.5 ) / 10.0;
         }
         Debug.log( msg );
         // Resets the point-list counters after they are logged.
         pntLstCCCnt = 0;
         pntLstCCCumLen = 0;
         pntLstCGCnt = 0;
         pntLstCGCumLen = 0;
         pntLstFCCnt = 0;
         pntLstFCCumLen = 0;
         pntLstFGCnt = 0;
         pntLstFGCumLen = 0;
      }
   }

   /**
    * Places the encoded bytes based on the encoding type.
    *
    * @param   encodingBuf  array containing the encoding
    *
    * @param   encodingOff  array offset where encoding starts
    *
    * @return  number of bytes consumed from this encoding
    *
    * @throws  IllegalArgumentException if the encoding type is invalid
    */
   public int putEncoding( byte[] encodingBuf, int encodingOff )
   {
      int encodingLen = 0;
      // Peeks at the type byte without advancing. The chosen decoder reads it again, so the
      // returned length covers it and the caller can add that length to the offset to reach the
      // next encoding.
      int encodingType = encodingBuf[ encodingOff ] & BYTE_MASK;
      // Types 0 to 19, in groups of four, pick the family; any other byte throws here before a
      // pixel is written.
      switch( encodingType )
      {
         case ALL_PIX_CG:
         case ALL_PIX_CC:
         case ALL_PIX_FG:
         case ALL_PIX_FC:
            encodingLen = decodeAllPixelsEncoding( encodingBuf, encodingOff );
            break;
         case CHG_PIX_CG:
         case CHG_PIX_CC:
         case CHG_PIX_FG:
         case CHG_PIX_FC:
            encodingLen = decodeChangedPixelsEncoding( encodingBuf, encodingOff);
            break;
         case MAP_ALL_CG:
         case MAP_ALL_CC:
         case MAP_ALL_FG:
         case MAP_ALL_FC:
            encodingLen = decodeMapAllEncoding( encodingBuf, encodingOff );
            break;
         case MAP_CHG_CG:
         case MAP_CHG_CC:
         case MAP_CHG_FG:
         case MAP_CHG_FC:
            encodingLen = decodeMapChangedEncoding( encodingBuf, encodingOff );
            break;
         case PNT_LST_CG:
         case PNT_LST_CC:
         case PNT_LST_FG:
         case PNT_LST_FC:
            encodingLen = decodePointListsEncoding( encodingBuf, encodingOff );
            break;
         default:
            throw new IllegalArgumentException( "Invalid encoding type" );
      }
      return encodingLen;
   }
}
