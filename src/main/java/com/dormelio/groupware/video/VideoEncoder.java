package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * VideoEncoder encodes the pixels of a video tile into a compact
 * representation.  Coarse tiles contain 8x8 pixels and fine tiles contain
 * 16x16 pixels, each in either 7 bit grey scale or 15 bit (RGB) color.
 * The following encodings are supported:
 * 
 * <pre>
 * Suppression of unchanged tiles
 * All pixels
 * Changed pixels with change flags
 * Color table with maps of all pixels
 * Color table with maps of changed pixels
 * Color ordered point lists of changed pixels
 * </pre>
 */


public class VideoEncoder
{
   /** Flag bit marking delta encoded or final color table bytes */
   protected static final int DELTA_FLAG = 0x0080;

   /** Maximum ordinal delta of a delta encoded color table entry */
   private static final int MAX_UDELTA = 0x007f;

   /** Minimum ordinal delta of a delta encoded color table entry */
   private static final int MIN_UDELTA = 0;

   /** Mask for (RGB) 15 bit color values */
   protected static final int RGB15_MASK = 0x7fff;

   /** Mask for 7 bit grey scale values */
   private static final int GRAY7_MASK = 0x007f;

   /** Size of 7 bit grey scale field */
   protected static final int GRAY7_SIZE = 7;

   /** Number of bits per byte */
   private static final int BYTE_SIZE = 8;

   /** Low order quality encoding */
   private static final int COARSE_GRAYS = 0;

   /** Low order quality color encoding */
   private static final int COARSE_COLOR = COARSE_GRAYS + 1;

   /** Support 8x8 video tiles in low order quality */
   private static final int COARSE_LEN = 8 * 8;

   /** High order quality encoding */
   private static final int FINE_GRAYS = COARSE_COLOR + 1;

   /** High order quality color encoding */
   private static final int FINE_COLOR = FINE_GRAYS + 1;

   /** Support 16x16 video tiles in high order quality */
   private static final int FINE_LEN = 16 * 16;

   /** Quality flag for color encodings */
   private static final int COLOR_FLAG = 1;

   /** Quality flag for high order quality */
   private static final int FINE_FLAG = 2;

   /** Maximum encoding length of a grey scale tile in low order quality */
   protected static final int MAX_CG_LEN = COARSE_LEN + 1;

   /** Maximum encoding length of a (RGB) 15 bit color tile in low order quality */
   protected static final int MAX_CC_LEN = 2 * COARSE_LEN + 1;

   /** Maximum encoding length of a grey scale tile in high order quality */
   protected static final int MAX_FG_LEN = FINE_LEN + 1;

   /** Maximum encoding length of a (RGB) 15 bit color tile in high order quality */
   protected static final int MAX_FC_LEN = 2 * FINE_LEN + 1;

   /** All pixels encoding type */
   protected static final byte ALL_PIX = 0x00;

   /** All pixels in tile encoded in grey scale in low order quality */
   protected static final byte ALL_PIX_CG = 0x00;

   /** All pixels in tile encoded in color in low order quality */
   protected static final byte ALL_PIX_CC = 0x01;

   /** All pixels in tile encoded in grey scale in high order quality */
   protected static final byte ALL_PIX_FG = 0x02;

   /** All pixels in tile encoded in color in high order quality */
   protected static final byte ALL_PIX_FC = 0x03;

   /** Changed pixels encoding type */
   protected static final byte CHG_PIX = 0x04;

   /** Unchanged pixels in tile skipped in compression in grey scale in low order quality */
   protected static final byte CHG_PIX_CG = 0x04;

   /** Unchanged pixels in tile skipped in compression in color in low order quality */
   protected static final byte CHG_PIX_CC = 0x05;

   /** Unchanged pixels in tile skipped in compression in grey scale in high order quality */
   protected static final byte CHG_PIX_FG = 0x06;

   /** Unchanged pixels in tile skipped in compression in color in high order quality */
   protected static final byte CHG_PIX_FC = 0x07;

   /** Maps of all pixels encoding type */
   protected static final byte MAP_ALL = 0x08;

   /** All pixels in tile encoded in color maps in grey scale in low order quality */
   protected static final byte MAP_ALL_CG = 0x08;

   /** All pixels in tile encoded in color maps in color in low order quality */
   protected static final byte MAP_ALL_CC = 0x09;

   /** All pixels in tile encoded in color maps in grey scale in high order quality */
   protected static final byte MAP_ALL_FG = 0x0a;

   /** All pixels in tile encoded in color maps in color in high order quality */
   protected static final byte MAP_ALL_FC = 0x0b;

   /** Maps of changed pixels encoding type */
   protected static final byte MAP_CHG = 0x0c;

   /** Unchanged pixels in tile skipped in compression and encoded in color maps in grey scale in low order quality */
   protected static final byte MAP_CHG_CG = 0x0c;

   /** Unchanged pixels in tile skipped in compression and encoded in color maps in color in low order quality */
   protected static final byte MAP_CHG_CC = 0x0d;

   /** Unchanged pixels in tile skipped in compression and encoded in color maps in grey scale in high order quality */
   protected static final byte MAP_CHG_FG = 0x0e;

   /** Unchanged pixels in tile skipped in compression and encoded in color maps in color in high order quality */
   protected static final byte MAP_CHG_FC = 0x0f;

   /** Point lists encoding type */
   protected static final byte PNT_LST = 0x10;

   /** Changed pixels in tile sorted into pixel indices for each color encoded in grey scale in low order quality */
   protected static final byte PNT_LST_CG = 0x10;

   /** Changed pixels in tile sorted into pixel indices for each color encoded in color in low order quality */
   protected static final byte PNT_LST_CC = 0x11;

   /** Changed pixels in tile sorted into pixel indices for each color encoded in grey scale in high order quality */
   protected static final byte PNT_LST_FG = 0x12;

   /** Changed pixels in tile sorted into pixel indices for each color encoded in color in high order quality */
   protected static final byte PNT_LST_FC = 0x13;

   /** @see VideoTile#ColorOfOrdinal */
   private static final short[] ColorOfOrdinal = VideoTile.ColorOfOrdinal;

   /** @see VideoTile#OrdinalOfColor */
   private static final short[] OrdinalOfColor = VideoTile.OrdinalOfColor;

   /** Number of ALL_PIX_CC compressed tiles */
   private static int allPixCCCnt = 0;

   /** Cumulative size of ALL_PIX_CC compressed tiles */
   private static long allPixCCCumLen = 0;

   /** Number of ALL_PIX_CG compressed tiles */
   private static int allPixCGCnt = 0;

   /** Cumulative size of ALL_PIX_CG compressed tiles */
   private static long allPixCGCumLen = 0;

   /** Number of ALL_PIX_FC compressed tiles */
   private static int allPixFCCnt = 0;

   /** Cumulative size of ALL_PIX_FC compressed tiles */
   private static long allPixFCCumLen = 0;

   /** Number of ALL_PIX_FG compressed tiles */
   private static int allPixFGCnt = 0;

   /** Cumulative size of ALL_PIX_FG compressed tiles */
   private static long allPixFGCumLen = 0;

   /** Cumulative number of changed pixels in CC tiles */
   private static long changedCCCumCnt = 0;

   /** Cumulative number of changed pixels in CG tiles */
   private static long changedCGCumCnt = 0;

   /** Cumulative number of changed pixels in FC tiles */
   private static long changedFCCumCnt = 0;

   /** Cumulative number of changed pixels in FG tiles */
   private static long changedFGCumCnt = 0;

   /** Number of CHG_PIX_CC compressed tiles */
   private static int chgPixCCCnt = 0;

   /** Cumulative size of CHG_PIX_CC compressed tiles */
   private static long chgPixCCCumLen = 0;

   /** Number of CHG_PIX_CG compressed tiles */
   private static int chgPixCGCnt = 0;

   /** Cumulative size of CHG_PIX_CG compressed tiles */
   private static long chgPixCGCumLen = 0;

   /** Number of CHG_PIX_FC compressed tiles */
   private static int chgPixFCCnt = 0;

   /** Cumulative size of CHG_PIX_FC compressed tiles */
   private static long chgPixFCCumLen = 0;

   /** Number of CHG_PIX_FG compressed tiles */
   private static int chgPixFGCnt = 0;

   /** Cumulative size of CHG_PIX_FG compressed tiles */
   private static long chgPixFGCumLen = 0;

   /** Cumulative number of colors in color table for CC compressed tiles  */
   private static long colorCCCumCnt = 0;

   /** Cumulative number of colors in color table for CG compressed tiles  */
   private static long colorCGCumCnt = 0;

   /** Cumulative number of colors in color table for FC compressed tiles  */
   private static long colorFCCumCnt = 0;

   /** Cumulative number of colors in color table for FG compressed tiles  */
   private static long colorFGCumCnt = 0;

   /** Total number of delta compressed color table entries in compressed tiles */
   private static long colorTblDeltaCnt = 0;

   /** Number of MAP_ALL_CC compressed tiles */
   private static int mapAllCCCnt = 0;

   /** Cumulative size of MAP_ALL_CC compressed tiles */
   private static long mapAllCCCumLen = 0;

   /** Number of MAP_ALL_CG compressed tiles */
   private static int mapAllCGCnt = 0;

   /** Cumulative size of MAP_ALL_CG compressed tiles */
   private static long mapAllCGCumLen = 0;

   /** Number of MAP_ALL_FC compressed tiles */
   private static int mapAllFCCnt = 0;

   /** Cumulative size of MAP_ALL_FC compressed tiles */
   private static long mapAllFCCumLen = 0;

   /** Number of MAP_ALL_FG compressed tiles */
   private static int mapAllFGCnt = 0;

   /** Cumulative size of MAP_ALL_FG compressed tiles */
   private static long mapAllFGCumLen = 0;

   /** Number of MAP_CHG_CC compressed tiles */
   private static int mapChgCCCnt = 0;

   /** Cumulative size of MAP_CHG_CC compressed tiles */
   private static long mapChgCCCumLen = 0;

   /** Number of MAP_CHG_CG compressed tiles */
   private static int mapChgCGCnt = 0;

   /** Cumulative size of MAP_CHG_CG compressed tiles */
   private static long mapChgCGCumLen = 0;

   /** Number of MAP_CHG_FC compressed tiles */
   private static int mapChgFCCnt = 0;

   /** Cumulative size of MAP_CHG_FC compressed tiles */
   private static long mapChgFCCumLen = 0;

   /** Number of MAP_CHG_FG compressed tiles */
   private static int mapChgFGCnt = 0;

   /** Cumulative size of MAP_CHG_FG compressed tiles */
   private static long mapChgFGCumLen = 0;

   /** Number of PNT_LST_CC compressed tiles */
   private static int pntLstCCCnt = 0;

   /** Cumulative size of PNT_LST_CC compressed tiles */
   private static long pntLstCCCumLen = 0;

   /** Number of PNT_LST_CG compressed tiles */
   private static int pntLstCGCnt = 0;

   /** Cumulative size of PNT_LST_CG compressed tiles */
   private static long pntLstCGCumLen = 0;

   /** Number of PNT_LST_FC compressed tiles */
   private static int pntLstFCCnt = 0;

   /** Cumulative size of PNT_LST_FC compressed tiles */
   private static long pntLstFCCumLen = 0;

   /** Number of PNT_LST_FG compressed tiles */
   private static int pntLstFGCnt = 0;

   /** Cumulative size of PNT_LST_FG compressed tiles */
   private static long pntLstFGCumLen = 0;

   /** Number of skipped tiles in CC low order quality */
   private static int suppressedCCCnt = 0;

   /** Number of skipped tiles in CG low order quality */
   private static int suppressedCGCnt = 0;

   /** Number of skipped tiles in FC high order quality */
   private static int suppressedFCCnt = 0;

   /** Number of skipped tiles in FG high order quality */
   private static int suppressedFGCnt = 0;

   /** Tile that is being encoded */
   private VideoTile tile;

   /**
    * Creates a new VideoEncoder instance.
    *
    * @param tile The tile that is being encoded
    */
   public VideoEncoder(VideoTile tile)
   {
      this.tile = tile;
   }

   /**
    * Encodes a colortable of 7 bit grey scale values
    *
    * @param colorCnt Number of colors in the color table to encode
    * @param colorTbl 7 bit grey scale color table
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    *
    * @return Number of bytes encoded
    */
   private int encodeGray7ColorTable(int colorCnt, short[] colorTbl, 
                                     byte[] encodingBuf, int encodingOff)
   {
      // Each entry is one byte holding the 7 bit grey in its low bits. The top bit, set only on
      // the last entry, marks the end of the table, so no count is stored; 5 greys take 5 bytes.
      // With a buffer, colorCnt must be at least 1, since the flag goes on the byte just before
      // encodingOff.
      int encodingStart = encodingOff;

      if(encodingBuf == null)
         encodingOff += colorCnt;
      else
      {
         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
            encodingBuf[encodingOff++] = (byte)(colorTbl[colorIdx] & GRAY7_MASK);
         // The compound assignment narrows 0xffffff80 to the byte 0x80, which sets only the top
         // bit.
         encodingBuf[encodingOff - 1] |= 0xffffff80;
      }

      return encodingOff - encodingStart;
   }

   /**
    * Encodes a colortable of 15 bit (RGB) colors
    *
    * @param colorCnt Number of colors in the input table to encode
    * @param colorTbl 15 bit (RGB) colortable
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    *
    * @return Number of bytes encoded
    */
   private int encodeRGB15ColorTable(int colorCnt, short[] colorTbl, 
                                     byte[] encodingBuf, int encodingOff)
   {
      int encodingStart = encodingOff;

      // Both forms need at least one entry: the count byte stores colorCnt - 1, and the end flag
      // goes on the last entry.
      if(colorCnt < 1)
         throw new IllegalArgumentException("colorCnt < 1");

      /*
       * Determine if delta encoding is possible.
       */
      boolean deltaPossible = false;

      if(colorCnt <= 128)
      {
         int prevColor = 0;

         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
         {
            // Each step is measured from the ordinal of the previous entry, and the first entry is
            // measured from the ordinal of color 0. The delta form is chosen as soon as any one
            // entry qualifies, even if the others must be written in full.
            int color = colorTbl[colorIdx] & RGB15_MASK;
            int delta = OrdinalOfColor[color] - OrdinalOfColor[prevColor];
            prevColor = color;

            if((delta >= 0) && (delta <= 127))
            {
               deltaPossible = true;
               break;
            }
         }
      }

      /*
       * Output a count byte followed by delta encoded color values where
       * possible; a single color always uses this form.
       */
      if(deltaPossible || (colorCnt == 1))
      {
         // Reason for the single-color rule: a one-entry plain table would start with a byte
         // carrying the end flag, which has the same shape as a count byte. The count byte stores
         // colorCnt - 1 in its low 7 bits, so 128 colors give 0xff.
         if(encodingBuf == null)
            encodingOff++;
         else
            encodingBuf[encodingOff++] = (byte)(0x80 | (colorCnt - 1));

         int prevColor = 0;

         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
         {
            int color = colorTbl[colorIdx] & RGB15_MASK;
            int delta = OrdinalOfColor[color] - OrdinalOfColor[prevColor];
            prevColor = color;

            // A one-byte entry has its top bit set. A two-byte entry is the color, high byte
            // first, and that high byte has its top bit clear because the color is masked to
            // 0x7fff. Steps must lie in 0..127: steps of 2 and 5 become 0x82 and 0x85, while a
            // step of 200 or a negative step takes two bytes.
            if((delta >= 0) && (delta <= 127))
            {
               if(encodingBuf == null)
                  encodingOff++;
               else
               {
                  encodingBuf[encodingOff++] = (byte)(0x80 | delta);
                  colorTblDeltaCnt++;
               }
            }
            else
            {
               if(encodingBuf == null)
                  encodingOff += 2;
               else
               {
                  encodingBuf[encodingOff++] = 
                     (byte)(color >> BYTE_SIZE);
                  encodingBuf[encodingOff++] = (byte)color;
               }
            }
         }
      }
      else
      {
         /*
          * Output uncompressed color table with the last entry flagged.
          */
         if(encodingBuf == null)
            encodingOff += 2 * colorCnt;
         else
         {
            for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
            {
               int color = colorTbl[colorIdx] & RGB15_MASK;
               encodingBuf[encodingOff++] = (byte)(color >> BYTE_SIZE);
               encodingBuf[encodingOff++] = (byte)color;
            }
            // In the plain form the end flag goes on the high byte of the last entry, and every
            // other high byte has its top bit clear. For example, 3 colors occupy 6 bytes, with
            // the flag on the fifth byte.
            encodingBuf[encodingOff - 2] |= 0xffffff80;
         }
      }

      return encodingOff - encodingStart;
   }

   /**
    * Creates flags marking pixels with changes relative to the corresponding
    * pixel in the most recently transmitted version of the tile
    *
    * @param changeFlags Receives 1 for each changed pixel position and 0 for
    * each unchanged one
    *
    * @return Number of pixels marked as changed
    */
   private int gatherChangeInfo(short[] changeFlags)
   {
      // Each flag must be exactly 0 or 1, because the changed-pixel encoding shifts flags straight
      // into bit positions. changeFlags needs room for pixelCnt entries, and entries beyond that
      // are left untouched.
      short[] pixelBuf = tile.pixelBuf;
      short[] prevBuf = tile.prevBuf;
      int trueQuality = tile.trueQuality;
      int pixelCnt = (trueQuality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN;
      int changeCnt;

      /*
       * Mark all pixels in the tile as changed if the quality of 
       * the encoding has been changed since the last encoding of the tile.
       */
      if(trueQuality != tile.prevQuality)
      {
         // A quality change alters the pixel count or the pixel format, so prevBuf cannot be
         // compared pixel by pixel and every pixel counts as changed.
         changeCnt = pixelCnt;
         for(int i = 0; i < changeCnt; i++)
            changeFlags[i] = 1;
      }
      else
      {
         /*
          * Mark changed pixel positions.
          */
         changeCnt = 0;
         for(int i = 0; i < pixelCnt; i++)
         {
            if(pixelBuf[i] != prevBuf[i])
            {
               changeFlags[i] = 1;
               changeCnt++;
            }
            else
               changeFlags[i] = 0;
         }
      }

      return changeCnt;
   }

   /**
    * Creates a color table of the unique colors of the changed pixels
    * ordered by descending count.  Color tables of color tiles with equal
    * counts are ordered by ascending color ordinal.
    * 
    * @param changeCnt Number of pixels marked as changed in the changeFlags
    * table
    * @param changeFlags All pixel positions in the tile containing 1 for
    * changed pixels and 0 for unchanged.
    * @param colorTbl The return color table containing the grey scale values
    * or (RGB) 15 bit color values of the changed pixels.
    * @param freqTbl The return frequency table containing the number of
    * times the corresponding colorTbl entry is referenced by changed
    * pixels in the tile.
    * 
    * @return Size of the color and frequency tables
    */
   private int gatherColorInfo(int changeCnt, short[] changeFlags, 
                               short[] colorTbl, short[] freqTbl)
   {
      /*
       * Gather color information for changed pixels.
       */
      int colorCnt = 0;
      // Only changed pixels are counted, so the frequencies sum to changeCnt. colorTbl and freqTbl
      // need room for up to pixelCnt distinct colors.
      short[] pixelBuf = tile.pixelBuf;
      int quality = tile.trueQuality;
      int pixelCnt = (quality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN;

      for(int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
         if(changeFlags[pixelIdx] != 0)
         {
            short pixel = pixelBuf[pixelIdx];
            int colorIdx;

            /*
             * Compare the input pixel against every color in the color table.
             * Increment the reference count for matches or add the color to 
             * the end of the the table if no match is found.
             */
            for(colorIdx = 0; colorIdx < colorCnt; colorIdx++)
               if(pixel == colorTbl[colorIdx])
                  break;

            if(colorIdx < colorCnt)
               freqTbl[colorIdx]++;
            else
            {
               colorTbl[colorCnt] = pixel;
               freqTbl[colorCnt] = 1;
               colorCnt++;
            }
         }

      /*
       * Determine the initial increment for the Shell sort.
       */
      int l;
      // This loop leaves l as the smallest power of two above colorCnt, and (l - 1) >> 1 then
      // yields gaps of the form 2^k - 1 that end in 1. For example, colorCnt 5 gives l = 8 and
      // gaps 3 and 1. A colorCnt of 0 or 1 gives l = 2 and a first gap of 0, so nothing is sorted.
      for(l = 2; l <= colorCnt; l += l)
         ;

      /*
       * Order the color table and its corresponding reference table by 
       * descending references using a Shell sort.
       */
      if((quality & COLOR_FLAG) == 0)
      {
         // The encoders rely on descending frequency. Each map skips the pixels of earlier colors,
         // so putting frequent colors first shrinks the later maps. Point lists omit counts once a
         // count of 1 is reached, which is only valid because every later color then also has 1.
         // Grey ties have no defined order because this Shell sort is not stable.
         for(l = (l - 1) >> 1; l > 0; l >>= 1)
            for(int i = l; i < colorCnt; i++)
            {
               short color = colorTbl[i];
               short freq = freqTbl[i];
               int j;

               for(j = i - l; 
                   ((j >= 0) && (freq > freqTbl[j])); 
                   j -= l)
               {
                  colorTbl[j + l] = colorTbl[j];
                  freqTbl[j + l] = freqTbl[j];
               }
               colorTbl[j + l] = color;
               freqTbl[j + l] = freq;
            }
      }
      else
      {
         for(l = (l - 1) >> 1; l > 0; l >>= 1)
            for(int i = l; i < colorCnt; i++)
            {
               short color = colorTbl[i];
               short freq = freqTbl[i];
               int j;

               for(j = i - l; j >= 0; j -= l)
               {
                  // Ties are ordered by ascending ordinal, so within a run of equal frequencies
                  // the color table steps forward and its entries can be delta encoded.
                  // Frequencies are at most 256, so the subtraction cannot overflow.
                  int comparator = freq - freqTbl[j];

                  if(comparator == 0)
                  {
                     comparator = OrdinalOfColor[colorTbl[j]] - 
                        OrdinalOfColor[color];
                  }

                  if(comparator <= 0)
                     break;

                  colorTbl[j + l] = colorTbl[j];
                  freqTbl[j + l] = freqTbl[j];
               }
               colorTbl[j + l] = color;
               freqTbl[j + l] = freq;
            }
      }

      switch(quality)
      {
         case COARSE_GRAYS:
            colorCGCumCnt += colorCnt;
            break;

         case COARSE_COLOR:
            colorCCCumCnt += colorCnt;
            break;

         case FINE_GRAYS:
            colorFGCumCnt += colorCnt;
            break;

         case FINE_COLOR:
            colorFCCumCnt += colorCnt;
            break;
      }

      return colorCnt;
   }

   /**
    * Encodes all pixels in the tile.  Grey scale pixels are packed into
    * 7 bit fields; repeated color pixels are encoded as negative back
    * references to an earlier equal pixel.
    * 
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   private int getAllPixelsEncoding(byte[] encodingBuf, int encodingOff)
   {
      // The case labels ALL_PIX_CG..ALL_PIX_FC are 0 to 3, the same values as
      // COARSE_GRAYS..FINE_COLOR, so trueQuality also serves as the type byte. A coarse color tile
      // takes at most 1 + 2 * 64 = 129 bytes.
      int encodingStart = encodingOff;
      int pixel = 0;
      short[] pixelBuf = tile.pixelBuf;
      switch(tile.trueQuality)
      {
         case ALL_PIX_CG:
            // A coarse grey tile takes 57 bytes: the type byte plus 64 fields of 7 bits (448 bits,
            // or 56 bytes). Grey statistics count only real encodes, because the null case returns
            // here.
            if(encodingBuf == null)
               return 1 + (COARSE_LEN * GRAY7_SIZE) / BYTE_SIZE;

            encodingBuf[encodingOff++] = ALL_PIX_CG;

            for(int pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++)
               set7BitField(encodingBuf, encodingOff, pixelIdx, 
                            pixelBuf[pixelIdx]);
            encodingOff += (COARSE_LEN * GRAY7_SIZE) / BYTE_SIZE;

            allPixCGCnt++;
            allPixCGCumLen += encodingOff - encodingStart;
            break;

         case ALL_PIX_CC:
            if(encodingBuf == null)
               encodingOff++;
            else
               encodingBuf[encodingOff++] = ALL_PIX_CC;

            /*
             * Pixels repeating an earlier pixel are encoded as a negative
             * back reference.
             */
            for(int pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++)
            {
               int dupIdx;
               // The search runs backward, so dupIdx is the nearest earlier equal pixel. In 64
               // pixels the distance is at most 63, so the back reference always fits a negative
               // byte with its top bit set. A raw pixel below 0x8000 has a high byte with its top
               // bit clear.
               pixel = pixelBuf[pixelIdx];

               for(dupIdx = pixelIdx - 1; 
                   ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel));
                   dupIdx--)
                  ;

               if(dupIdx < 0)
               {
                  if(encodingBuf == null)
                     encodingOff += 2;
                  else
                  {
                     encodingBuf[encodingOff++] = (byte)(pixel >> BYTE_SIZE);
                     encodingBuf[encodingOff++] = (byte)(pixel);
                  }
               }
               else
               {
                  if(encodingBuf == null)
                     encodingOff++;
                  else
                     encodingBuf[encodingOff++] = (byte)(dupIdx - pixelIdx);
               }
            }

            if(encodingBuf != null)
            {
               allPixCCCnt++;
               allPixCCCumLen += encodingOff - encodingStart;
            }
            break;

         case ALL_PIX_FG:
            if(encodingBuf == null)
               return 1 + (FINE_LEN * GRAY7_SIZE) / BYTE_SIZE;

            encodingBuf[encodingOff++] = ALL_PIX_FG;

            for(int pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++)
               set7BitField(encodingBuf, encodingOff, pixelIdx, 
                            pixelBuf[pixelIdx]);
            encodingOff += (FINE_LEN * GRAY7_SIZE) / BYTE_SIZE;

            allPixFGCnt++;
            allPixFGCumLen += encodingOff - encodingStart;
            break;

         case ALL_PIX_FC:
            if(encodingBuf == null)
               encodingOff++;
            else
               encodingBuf[encodingOff++] = ALL_PIX_FC;

            /*
             * Pixels repeating a pixel at most 128 positions back are
             * encoded as a negative back reference.
             */
            for(int pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++)
            {
               int dupIdx;
               pixel = pixelBuf[pixelIdx];

               for(dupIdx = pixelIdx - 1; 
                   ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel)); 
                   dupIdx--)
                  ;

               // A 16x16 tile allows distances up to 255, but a signed byte holds only up to 128.
               // Because dupIdx is the nearest match, nothing closer exists when this test fails.
               // For example, pixel 200 repeating pixel 100 takes one byte (-100), while repeating
               // pixel 40 takes two raw bytes.
               if((dupIdx < 0) || ((dupIdx - pixelIdx) < Byte.MIN_VALUE))
               {
                  if(encodingBuf == null)
                     encodingOff += 2;
                  else
                  {
                     encodingBuf[encodingOff++] = (byte)(pixel >> BYTE_SIZE);
                     encodingBuf[encodingOff++] = (byte)(pixel);
                  }
               }
               else
               {
                  if(encodingBuf == null)
                     encodingOff++;
                  else
                     encodingBuf[encodingOff++] = (byte)(dupIdx - pixelIdx);
               }
            }

            if(encodingBuf != null)
            {
               allPixFCCnt++;
               allPixFCCumLen += encodingOff - encodingStart;
            }
            break;

         default:
            throw new RuntimeException("True tile quality is corrupt");
      }

      return encodingOff - encodingStart;
   }

   /**
    * Encodes every pixel in the tile marked as changed in changeFlags
    * 
    * @param changeCnt Number of pixels marked as changed in the changeFlags
    * table
    * @param changeFlags All pixel positions in the tile containing 1 for
    * changed pixels and 0 for unchanged.
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   private int getChangedPixelsEncoding(int changeCnt, short[] changeFlags, 
                                        byte[] encodingBuf, int encodingOff)
   {
      // Layout: type byte, one change bit per pixel, then the changed pixels. Flag bits fill each
      // byte least significant first, with pixel i + j in bit j. The 7 bit fields, by contrast,
      // fill from the top.
      int encodingStart = encodingOff;
      short pixel = 0;
      short[] pixelBuf = tile.pixelBuf;

      switch(tile.trueQuality)
      {
         case COARSE_GRAYS:
            int changeFlagsLen = (COARSE_LEN + (BYTE_SIZE - 1)) / BYTE_SIZE;

            // Example: 10 changed greys in a coarse tile take 1 + 8 + (70 + 7) / 8 = 18 bytes. A
            // fine tile uses 32 flag bytes instead of 8.
            if(encodingBuf == null)
               return 1 + changeFlagsLen + (changeCnt * GRAY7_SIZE + 7) / 8;

            encodingBuf[encodingOff++] = CHG_PIX_CG;

            for(int i = 0; i < COARSE_LEN; i += BYTE_SIZE)
            {
               int flags = 0;

               for(int j = 0; j < BYTE_SIZE; j++)
                  flags |= changeFlags[i + j] << j;
               encodingBuf[encodingOff++] = (byte)flags;
            }

            int changeIdx = 0;

            for(int pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++)
               if(changeFlags[pixelIdx] != 0)
                  set7BitField(encodingBuf, encodingOff, changeIdx++, 
                               pixelBuf[pixelIdx]);

            // Changed pixels are packed in pixel order. A mismatch here means changeCnt does not
            // agree with the flags.
            if(changeIdx != changeCnt)
               throw new RuntimeException("Change count invalid");
            encodingOff += (changeCnt * GRAY7_SIZE + 7) / 8;

            chgPixCGCnt++;
            chgPixCGCumLen += encodingOff - encodingStart;
            break;

         case COARSE_COLOR:
            changeFlagsLen = (COARSE_LEN + (BYTE_SIZE - 1)) / BYTE_SIZE;

            if(encodingBuf == null)
               encodingOff += 1 + changeFlagsLen;
            else
            {
               encodingBuf[encodingOff++] = CHG_PIX_CC;

               for(int i = 0; i < COARSE_LEN; i += BYTE_SIZE)
               {
                  int flags = 0;

                  for(int j = 0; j < BYTE_SIZE; j++)
                     flags |= changeFlags[i + j] << j;
                  encodingBuf[encodingOff++] = (byte)flags;
               }
            }

            /*
             * Changed pixels repeating an earlier pixel are encoded as a
             * negative back reference.
             */
            for(int pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++)
               if(changeFlags[pixelIdx] != 0)
               {
                  pixel = pixelBuf[pixelIdx];
                  int dupIdx;

                  // A back reference may land on an unchanged pixel, whose value equals the one in
                  // prevBuf.
                  for(dupIdx = pixelIdx - 1; 
                      ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel)); 
                      dupIdx--)
                     ;

                  if(dupIdx < 0)
                  {
                     if(encodingBuf == null)
                        encodingOff += 2;
                     else
                     {
                        encodingBuf[encodingOff++] = (byte)(pixel >> BYTE_SIZE);
                        encodingBuf[encodingOff++] = (byte)(pixel);
                     }
                  }
                  else
                  {
                     if(encodingBuf == null)
                        encodingOff++;
                     else
                        encodingBuf[encodingOff++] = (byte)(dupIdx - pixelIdx);
                  }
               }

            if(encodingBuf != null)
            {
               chgPixCCCnt++;
               chgPixCCCumLen += encodingOff - encodingStart;
            }
            break;

         case FINE_GRAYS:
            changeFlagsLen = (FINE_LEN + (BYTE_SIZE - 1)) / BYTE_SIZE;

            if(encodingBuf == null)
               return 1 + changeFlagsLen + (changeCnt * GRAY7_SIZE + 7) / 8;

            encodingBuf[encodingOff++] = CHG_PIX_FG;

            for(int i = 0; i < FINE_LEN; i += BYTE_SIZE)
            {
               int flags = 0;

               for(int j = 0; j < BYTE_SIZE; j++)
                  flags |= changeFlags[i + j] << j;
               encodingBuf[encodingOff++] = (byte)flags;
            }

            changeIdx = 0;

            for(int pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++)
               if(changeFlags[pixelIdx] != 0)
                  set7BitField(encodingBuf, encodingOff, changeIdx++, 
                               pixelBuf[pixelIdx]);

            if(changeIdx != changeCnt)
               throw new RuntimeException("Change count invalid");
            encodingOff += (changeCnt * GRAY7_SIZE + 7) / 8;

            chgPixFGCnt++;
            chgPixFGCumLen += encodingOff - encodingStart;
            break;

         case FINE_COLOR:
            changeFlagsLen = (FINE_LEN + (BYTE_SIZE - 1)) / BYTE_SIZE;

            if(encodingBuf == null)
               encodingOff += 1 + changeFlagsLen;
            else
            {
               encodingBuf[encodingOff++] = CHG_PIX_FC;

               for(int i = 0; i < FINE_LEN; i += BYTE_SIZE)
               {
                  int flags = 0;

                  for(int j = 0; j < BYTE_SIZE; j++)
                     flags |= changeFlags[i + j] << j;
                  encodingBuf[encodingOff++] = (byte)flags;
               }
            }

            /*
             * Changed pixels repeating a pixel at most 128 positions back
             * are encoded as a negative back reference.
             */
            for(int pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++)
               if(changeFlags[pixelIdx] != 0)
               {
                  int dupIdx;
                  pixel = pixelBuf[pixelIdx];

                  for(dupIdx = pixelIdx - 1; 
                      ((dupIdx >= 0) && (pixelBuf[dupIdx] != pixel)); 
                      dupIdx--)
                     ;

                  if((dupIdx < 0) || ((dupIdx - pixelIdx) < Byte.MIN_VALUE))
                  {
                     if(encodingBuf == null)
                        encodingOff += 2;
                     else
                     {
                        encodingBuf[encodingOff++] = (byte)(pixel >> BYTE_SIZE);
                        encodingBuf[encodingOff++] = (byte)(pixel);
                     }
                  }
                  else
                  {
                     if(encodingBuf == null)
                        encodingOff++;
                     else
                        encodingBuf[encodingOff++] = (byte)(dupIdx - pixelIdx);
                  }
               }

            if(encodingBuf != null)
            {
               chgPixFCCnt++;
               chgPixFCCumLen += encodingOff - encodingStart;
            }
            break;

         default:
            throw new RuntimeException("True tile quality is corrupt");
      }

      return encodingOff - encodingStart;
   }

   /**
    * Encodes the tile using whichever supported encoding is shortest.
    * Nothing is encoded if no pixels changed.
    *
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   public int getCompactEncoding(byte[] encodingBuf, int encodingOff)
   {
      /*
       * Mark in the table of changed pixels positions that contain changes.
       */
      short[] changeFlags = VideoTile.getWorkingBuffer();
      // All working buffers taken from VideoTile must be handed back on every return path,
      // including the early return below.
      int changeCnt = gatherChangeInfo(changeFlags);

      /*
       * Return zero length if no pixels changed.
       */
      if(changeCnt < 1)
      {
         // A zero return means the tile is suppressed; the only effect is this counter.
         switch(tile.trueQuality)
         {
            case COARSE_GRAYS:
               suppressedCGCnt++;
               break;

            case COARSE_COLOR:
               suppressedCCCnt++;
               break;

            case FINE_GRAYS:
               suppressedFGCnt++;
               break;

            case FINE_COLOR:
               suppressedFCCnt++;
               break;
         }
         VideoTile.freeWorkingBuffer(changeFlags);

         return 0;
      }

      /*
       * Enforce encoding bound.
       */
      int trueQuality = tile.trueQuality;
      int pixelCnt = (trueQuality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN;
      int changed = changeCnt < pixelCnt ? changeCnt : pixelCnt;

      /*
       * Update statistics counters.
       */
      switch(trueQuality)
      {
         case COARSE_GRAYS:
            changedCGCumCnt += changed;
            break;

         case COARSE_COLOR:
            changedCCCumCnt += changed;
            break;

         case FINE_GRAYS:
            changedFGCumCnt += changed;
            break;

         case FINE_COLOR:
            changedFCCumCnt += changed;
            break;
      }

      /*
       * Build color table and frequency table for changed pixels.
       */
      short[] colorTbl = VideoTile.getWorkingBuffer();
      short[] freqTbl = VideoTile.getWorkingBuffer();
      int colorCnt = gatherColorInfo(changeCnt, changeFlags, colorTbl, freqTbl);

      /*
       * Select the shortest encoding.  Check the encodings in the following
       * order and prefer the earlier encodings in the case of length ties:
       *  1) ALL_PIX
       *  2) CHG_PIX
       *  3) MAP_ALL or MAP_CHG
       *  4) PNT_LST
       */
      int bestLen = getAllPixelsEncoding(null, 0);
      // bestType holds the _CG code only to name a family of encodings. Each encoder writes the
      // type byte that matches the tile's actual quality.
      int bestType = ALL_PIX_CG;
      // These null-buffer lengths must equal what the same call writes with a buffer, because the
      // choice is made from them.
      int testLen = getChangedPixelsEncoding(changeCnt, changeFlags, null, 0);
      // The strict comparison keeps the earlier encoding when lengths tie.
      if(testLen < bestLen)
      {
         bestType = CHG_PIX_CG;
         bestLen = testLen;
      }

      /*
       * Use the maps of all pixels if every pixel changed and the maps of
       * changed pixels otherwise.
       */
      if(changed >= pixelCnt)
      {
         // When every pixel has changed, a change map would be all ones, so MAP_ALL leaves it out.
         // getMapAllEncoding also needs every pixel's color in colorTbl, which holds only in this
         // case.
         testLen = getMapAllEncoding(colorCnt, colorTbl, freqTbl, null, 0);
         if(testLen < bestLen)
         {
            bestType = MAP_ALL_CG;
            bestLen = testLen;
         }
      }
      else
      {
         testLen = getMapChangedEncoding(changeCnt, changeFlags, colorCnt, 
            colorTbl, freqTbl, null, 0);
         if(testLen < bestLen)
         {
            bestType = MAP_CHG_CG;
            bestLen = testLen;
         }
      }

      /*
       * Finally try the color ordered point lists.
       */
      testLen = getPointListsEncoding(changeCnt, changeFlags, colorCnt, 
         colorTbl, freqTbl, null, 0);
      if(testLen < bestLen)
      {
         bestType = PNT_LST_CG;
         bestLen = testLen;
      }

      /*
       * Encode the winning encoding.
       */
      switch(bestType)
      {
         case CHG_PIX_CG:
            bestLen = getChangedPixelsEncoding(changeCnt, changeFlags, 
               encodingBuf, encodingOff);
            break;

         case MAP_ALL_CG:
            bestLen = getMapAllEncoding(colorCnt, colorTbl, freqTbl, 
               encodingBuf, encodingOff);
            break;

         case MAP_CHG_CG:
            bestLen = getMapChangedEncoding(changeCnt, changeFlags, 
               colorCnt, colorTbl, freqTbl, encodingBuf, encodingOff);
            break;

         case PNT_LST_CG:
            bestLen = getPointListsEncoding(changeCnt, changeFlags, 
               colorCnt, colorTbl, freqTbl, encodingBuf, encodingOff);
            break;

         default:
            // This case is reached when ALL_PIX_CG is still the best type, meaning no other
            // encoding came out shorter.
            bestLen = getAllPixelsEncoding(encodingBuf, encodingOff);
            break;
      }
      VideoTile.freeWorkingBuffer(changeFlags);
      VideoTile.freeWorkingBuffer(colorTbl);
      VideoTile.freeWorkingBuffer(freqTbl);

      return bestLen;
   }

   /**
    * Encodes the changed pixels in the tile if that is shorter than encoding
    * all pixels, and otherwise encodes all pixels.  Nothing is encoded if no
    * pixels changed.
    *
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   public int getFastEncoding(byte[] encodingBuf, int encodingOff)
   {
      // No color table is built here, so the color count statistics are left unchanged.
      short[] changeFlags = VideoTile.getWorkingBuffer();
      int changeCnt = gatherChangeInfo(changeFlags);

      if(changeCnt < 1)
      {
         switch(tile.trueQuality)
         {
            case COARSE_GRAYS:
               suppressedCGCnt++;
               break;

            case COARSE_COLOR:
               suppressedCCCnt++;
               break;

            case FINE_GRAYS:
               suppressedFGCnt++;
               break;

            case FINE_COLOR:
               suppressedFCCnt++;
               break;
         }
         VideoTile.freeWorkingBuffer(changeFlags);

         return 0;
      }

      /*
       * Enforce encoding bound.
       */
      int trueQuality = tile.trueQuality;
      int pixelCnt = (trueQuality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN;
      int changed = changeCnt < pixelCnt ? changeCnt : pixelCnt;

      /*
       * Update statistics counters.
       */
      switch(trueQuality)
      {
         case COARSE_GRAYS:
            changedCGCumCnt += changed;
            break;

         case COARSE_COLOR:
            changedCCCumCnt += changed;
            break;

         case FINE_GRAYS:
            changedFGCumCnt += changed;
            break;

         case FINE_COLOR:
            changedFCCumCnt += changed;
            break;
      }

      /*
       * Encode the changed pixels if they compress into a smaller
       * allocation and otherwise encode the entire tile.
       */
      int bestLen = getAllPixelsEncoding(null, 0);

      int testLen = getChangedPixelsEncoding(changeCnt, changeFlags, null, 0);
      // On a tie, all pixels are encoded.
      if(testLen < bestLen)
         bestLen = getChangedPixelsEncoding(changeCnt, changeFlags, encodingBuf,
            encodingOff);
      else
         bestLen = getAllPixelsEncoding(encodingBuf, encodingOff);

      VideoTile.freeWorkingBuffer(changeFlags);

      return bestLen;
   }

   /**
    * Encodes every pixel in the tile as a color table followed by one map
    * per color.
    *
    * @param colorCnt Number of entries in colorTbl
    * @param colorTbl Color table ordered by descending frequency
    * @param freqTbl Number of pixels of the corresponding color entry
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   private int getMapAllEncoding(int colorCnt, short[] colorTbl, 
                                 short[] freqTbl, byte[] encodingBuf, 
                                 int encodingOff)
   {
      // Layout: type byte, color table, then one map per color. The map for color c has one bit
      // for each pixel of color c or later, in pixel order: a clear bit means color c and a set
      // bit means a later color. Maps are written most significant bit first and run on without
      // padding.
      int encodingStart = encodingOff;
      short[] pixelBuf = tile.pixelBuf;

      int pixelCnt = (tile.trueQuality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN;

      int quality = tile.trueQuality;

      if(encodingBuf == null)
      {
         if((quality & COLOR_FLAG) == 0)
            encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);
         else
            encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);

         /*
          * Compute how many bits are needed for the maps.
          */
         int mapsBitCnt = 0;
         // Example for a coarse tile with frequencies 40, 20 and 4: 64 + 24 + 4 = 92 bits, which
         // is 12 bytes. The last color's map is included, and all of its bits are clear.
         int freqSum = pixelCnt;

         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
         {
            mapsBitCnt += freqSum;
            freqSum -= freqTbl[colorIdx];
         }
         encodingOff += (mapsBitCnt + 7) / 8;
      }
      else
      {
         /*
          * Encode the color table.
          */
         switch(quality)
         {
            case COARSE_GRAYS:
               encodingBuf[encodingOff++] = MAP_ALL_CG;
               encodingOff += 
                  encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            case COARSE_COLOR:
               encodingBuf[encodingOff++] = MAP_ALL_CC;
               encodingOff += 
                  encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            case FINE_GRAYS:
               encodingBuf[encodingOff++] = MAP_ALL_FG;
               encodingOff += 
                  encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            case FINE_COLOR:
               encodingBuf[encodingOff++] = MAP_ALL_FC;
               encodingOff += 
                  encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            default:
               throw new RuntimeException("True tile quality is corrupt");
         }

         /*
          * For each pixel determine to which color entry it corresponds.
          */
         short[] colorIndices = VideoTile.getWorkingBuffer();
         // Every pixel must be found in colorTbl, and that holds only when every pixel is marked
         // changed. Otherwise this throws after the color table has already been written.
         for(int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
         {
            int colorIdx;

            for(colorIdx = 0; colorIdx < colorCnt; colorIdx++)
               if(colorTbl[colorIdx] == pixelBuf[pixelIdx])
               {
                  colorIndices[pixelIdx] = (short)colorIdx;
                  break;
               }

            if(colorIdx >= colorCnt)
               throw new RuntimeException("Color table index not found");
         }

         /*
          * Each map holds one bit for every pixel not belonging to an
          * earlier color: a clear bit marks the current color and a set bit
          * a later color.
          */
         int mapsBitCnt = 0;
         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
         {
            for(int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
            {
               int comparator = colorIndices[pixelIdx] - colorIdx;

               if(comparator >= 0)
               {
                  int mapsByteOff = encodingOff + mapsBitCnt / BYTE_SIZE;
                  int mapsBitPos = mapsBitCnt % BYTE_SIZE;

                  // The first bit written into a byte clears the byte, so later bits can be OR-ed
                  // in without stale content surviving.
                  if(mapsBitPos == 0)
                     encodingBuf[mapsByteOff] = 0;
                  if(comparator > 0)
                     encodingBuf[mapsByteOff] |= (byte)(0x80 >> mapsBitPos);
                  mapsBitCnt++;
               }
            }
         }
         encodingOff += (mapsBitCnt + 7) / 8;
         VideoTile.freeWorkingBuffer(colorIndices);

         switch(quality)
         {
            case COARSE_GRAYS:
               mapAllCGCnt++;
               mapAllCGCumLen += encodingOff - encodingStart;
               break;

            case COARSE_COLOR:
               mapAllCCCnt++;
               mapAllCCCumLen += encodingOff - encodingStart;
               break;

            case FINE_GRAYS:
               mapAllFGCnt++;
               mapAllFGCumLen += encodingOff - encodingStart;
               break;

            case FINE_COLOR:
               mapAllFCCnt++;
               mapAllFCCumLen += encodingOff - encodingStart;
               break;
         }
      }

      return encodingOff - encodingStart;
   }

   /**
    * Encodes every pixel in the tile marked as changed in changeFlags as a
    * color table followed by a map of changed pixels and one map per color.
    * 
    * @param changeCnt Number of pixels marked as changed in the changeFlags
    * table
    * @param changeFlags All pixel positions in the tile containing 1 for
    * changed pixels and 0 for unchanged.
    * @param colorCnt Number of entries in colorTbl
    * @param colorTbl Color table ordered by descending frequency
    * @param freqTbl Number of changed pixels of the corresponding color entry
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   private int getMapChangedEncoding(int changeCnt, short[] changeFlags, 
                                     int colorCnt, short[] colorTbl, 
                                     short[] freqTbl, byte[] encodingBuf, 
                                     int encodingOff)
   {
      // Layout: type byte, color table, a change map with one bit per pixel, then maps for every
      // color but the last. Map bits are written most significant bit first and run on without
      // padding.
      int encodingStart = encodingOff;
      short[] pixelBuf = tile.pixelBuf;
      int pixelCnt = (tile.trueQuality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN;
      int quality = tile.trueQuality;

      if(encodingBuf == null)
      {
         if((quality & COLOR_FLAG) == 0)
            encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);
         else
            encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);

         /*
          * Compute how many bits are needed for the maps.
          */
         int freqSum = 0;
         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
            freqSum += freqTbl[colorIdx];

         /*
          * The first map covers all pixels, each later map the changed
          * pixels not belonging to an earlier color.
          */
         int mapsBitCnt = pixelCnt;
         // Example for a coarse tile with 10 changed pixels and frequencies 6, 3 and 1: 64 + 10 +
         // 4 = 78 bits, which is 10 bytes. A single color needs only the 8 byte change map.
         for(int colorIdx = 1; colorIdx < colorCnt; colorIdx++)
         {
            mapsBitCnt += freqSum;
            freqSum -= freqTbl[colorIdx - 1];
         }
         encodingOff += (mapsBitCnt + 7) / 8;
      }
      else
      {
         /*
          * Encode the color table.
          */
         switch(quality)
         {
            case COARSE_GRAYS:
               encodingBuf[encodingOff++] = MAP_CHG_CG;
               encodingOff += 
                  encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            case COARSE_COLOR:
               encodingBuf[encodingOff++] = MAP_CHG_CC;
               encodingOff += 
                  encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            case FINE_GRAYS:
               encodingBuf[encodingOff++] = MAP_CHG_FG;
               encodingOff += 
                  encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            case FINE_COLOR:
               encodingBuf[encodingOff++] = MAP_CHG_FC;
               encodingOff += 
                  encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, 
                     encodingOff);
               break;

            default:
               throw new RuntimeException("True tile quality is corrupt");
         }

         /*
          * For each changed pixel determine to which color entry it
          * corresponds, offset by one; unchanged pixels get 0.
          */
         short[] colorIndices = VideoTile.getWorkingBuffer();
         for(int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
            if(changeFlags[pixelIdx] != 0)
            {
               int colorIdx;

               for(colorIdx = 0; colorIdx < colorCnt; colorIdx++)
                  if(colorTbl[colorIdx] == pixelBuf[pixelIdx])
                  {
                     // Indices are offset by one so that 0 marks an unchanged pixel. The colorIdx
                     // 0 pass below then sets a bit for every changed pixel, which produces the
                     // change map.
                     colorIndices[pixelIdx] = (short)(colorIdx + 1);
                     break;
                  }

               if(colorIdx >= colorCnt)
                  throw new RuntimeException("Color table index not found");
            }
            else
               colorIndices[pixelIdx] = 0;

         /*
          * The first map marks the changed pixels.  Each later map holds one
          * bit for every changed pixel not belonging to an earlier color: a
          * clear bit marks the current color and a set bit a later color.
          */
         int mapsBitCnt = 0;
         for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
         {
            for(int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
            {
               // On pass c with c >= 1, pixels of color c - 1 or later get a bit. The passes end
               // before the last color, so that color gets no map, and its pixels are the changed
               // ones left over.
               int comparator = colorIndices[pixelIdx] - colorIdx;

               if(comparator >= 0)
               {
                  int mapsByteOff = encodingOff + mapsBitCnt / BYTE_SIZE;
                  int mapsBitPos = mapsBitCnt % BYTE_SIZE;

                  if(mapsBitPos == 0)
                     encodingBuf[mapsByteOff] = 0;
                  if(comparator > 0)
                     encodingBuf[mapsByteOff] |= 
                        (byte)(0x80 >> mapsBitPos);
                  mapsBitCnt++;
               }
            }
         }
         encodingOff += (mapsBitCnt + 7) / 8;

         VideoTile.freeWorkingBuffer(colorIndices);

         switch(quality)
         {
            case COARSE_GRAYS:
               mapChgCGCnt++;
               mapChgCGCumLen += encodingOff - encodingStart;
               break;

            case COARSE_COLOR:
               mapChgCCCnt++;
               mapChgCCCumLen += encodingOff - encodingStart;
               break;

            case FINE_GRAYS:
               mapChgFGCnt++;
               mapChgFGCumLen += encodingOff - encodingStart;
               break;

            case FINE_COLOR:
               mapChgFCCnt++;
               mapChgFCCumLen += encodingOff - encodingStart;
               break;
         }
      }

      return encodingOff - encodingStart;
   }

   /**
    * Encodes every pixel in the tile marked as changed in changeFlags as a
    * color table followed by one point list per color.  Each point list
    * holds the number of points minus one followed by the index of each
    * point; once a color has a single point the counts are omitted.  Coarse
    * tiles use 6 bit fields and fine tiles use bytes.
    * 
    * @param changeCnt Number of pixels marked as changed in the changeFlags
    * table
    * @param changeFlags All pixel positions in the tile containing 1 for
    * changed pixels and 0 for unchanged.
    * @param colorCnt Number of entries in colorTbl
    * @param colorTbl One color entry per list
    * @param freqTbl Size of the corresponding pixel list for this color entry
    * @param encodingBuf Buffer receiving the encoding or null to get its
    * length
    * @param encodingOff Offset of first byte in encoded entry
    * 
    * @return Number of bytes encoded
    */
   private int getPointListsEncoding(int changeCnt, short[] changeFlags, 
                                     int colorCnt, short[] colorTbl, 
                                     short[] freqTbl, byte[] encodingBuf, 
                                     int encodingOff)
   {
      int encodingStart = encodingOff;
      int pixel = 0;
      short[] pixelBuf = tile.pixelBuf;
      int pointCnt = 0;
      int quality = tile.trueQuality;

      switch(quality)
      {
         case COARSE_GRAYS:
         case COARSE_COLOR:
            if(encodingBuf == null)
            {
               if(quality == COARSE_COLOR)
                  encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl, null, 0);
               else
                  encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, null, 0);

               int fieldCnt = 0;
               for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
               {
                  // Once a color has a single point, pointCnt stays 1 and no further counts are
                  // written, so each remaining color holds exactly one index. This depends on
                  // colorTbl being in descending frequency order. pointCnt starts at 0, so the
                  // first color always gets a count.
                  if(pointCnt != 1)
                  {
                     pointCnt = freqTbl[colorIdx];
                     fieldCnt++;
                  }
                  fieldCnt += pointCnt;
               }
               // Example for a coarse tile with frequencies 5, 2, 1 and 1: (1+5) + (1+2) + (1+1) +
               // 1 = 12 fields, which is 72 bits or 9 bytes.
               encodingOff += (6 * fieldCnt + 7) / 8;
            }
            else
            {
               /*
                * Encode the color table.
                */
               if(quality == COARSE_COLOR)
               {
                  encodingBuf[encodingOff++] = PNT_LST_CC;
                  encodingOff += 
                     encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
               }
               else
               {
                  encodingBuf[encodingOff++] = PNT_LST_CG;
                  encodingOff += 
                     encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, encodingOff);
               }

               /*
                * List the changed pixels of each color.
                */
               int fieldIdx = 0;
               for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
               {
                  short color = colorTbl[colorIdx];

                  if(pointCnt != 1)
                  {
                     pointCnt = freqTbl[colorIdx];
                     // The count is stored minus one so that a full 64 points fits in a 6 bit
                     // field as 63.
                     set6BitField(encodingBuf, encodingOff, fieldIdx++, 
                        pointCnt - 1);
                  }

                  int pointIdx = 0;
                  // Points are listed in ascending pixel index. The check below throws only after
                  // the bytes for this color have already been written.
                  for(int pixelIdx = 0; pixelIdx < COARSE_LEN; pixelIdx++)
                     if((changeFlags[pixelIdx] != 0) && 
                        (pixelBuf[pixelIdx] == color))
                     {
                        set6BitField(encodingBuf, encodingOff, fieldIdx++, 
                           pixelIdx);
                        pointIdx++;
                     }
                  if(pointIdx != pointCnt)
                     throw new RuntimeException("freqTbl is corrupt");
               }
               encodingOff += (6 * fieldIdx + 7) / 8;

               if(quality == COARSE_COLOR)
               {
                  pntLstCCCnt++;
                  pntLstCCCumLen += encodingOff - encodingStart;
               }
               else
               {
                  pntLstCGCnt++;
                  pntLstCGCumLen += encodingOff - encodingStart;
               }
            }
            break;

         case FINE_GRAYS:
         case FINE_COLOR:
            if(encodingBuf == null)
            {
               if(quality == FINE_COLOR)
                  encodingOff += 1 + encodeRGB15ColorTable(colorCnt, colorTbl,
                     null, 0);
               else
                  encodingOff += 1 + encodeGray7ColorTable(colorCnt, colorTbl, 
                     null, 0);

               for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
               {
                  if(pointCnt != 1)
                  {
                     pointCnt = freqTbl[colorIdx];
                     // Fine tiles use one byte per count and one byte per index: 256 points are
                     // stored as 255, and indices run from 0 to 255.
                     encodingOff++;
                  }
                  encodingOff += pointCnt;
               }
            }
            else
            {
               /*
                * Encode the color table.
                */
               if(quality == FINE_COLOR)
               {
                  encodingBuf[encodingOff++] = PNT_LST_FC;
                  encodingOff += 
                     encodeRGB15ColorTable(colorCnt, colorTbl, encodingBuf, 
                        encodingOff);
               }
               else
               {
                  encodingBuf[encodingOff++] = PNT_LST_FG;
                  encodingOff += 
                     encodeGray7ColorTable(colorCnt, colorTbl, encodingBuf, 
                        encodingOff);
               }

               /*
                * List the changed pixels of each color.
                */
               for(int colorIdx = 0; colorIdx < colorCnt; colorIdx++)
               {
                  short color = colorTbl[colorIdx];

                  if(pointCnt != 1)
                  {
                     pointCnt = freqTbl[colorIdx];
                     encodingBuf[encodingOff++] = (byte)(pointCnt - 1);
                  }

                  int pointIdx = 0;
                  for(int pixelIdx = 0; pixelIdx < FINE_LEN; pixelIdx++)
                     if((changeFlags[pixelIdx] != 0) && 
                        (pixelBuf[pixelIdx] == color))
                     {
                        encodingBuf[encodingOff++] = (byte)(pixelIdx);
                        pointIdx++;
                     }
                  if(pointIdx != pointCnt)
                     throw new RuntimeException("freqTbl is corrupt");
               }

               if(quality == FINE_COLOR)
               {
                  pntLstFCCnt++;
                  pntLstFCCumLen += encodingOff - encodingStart;
               }
               else
               {
                  pntLstFGCnt++;
                  pntLstFGCumLen += encodingOff - encodingStart;
               }
            }
            break;

         default:
            throw new RuntimeException("True tile quality is corrupt");
      }

      return encodingOff - encodingStart;
   }

   /**
    * Logs tile encoding statistics
    */
   public static void logStatistics()
   {
      // These totals are taken before any group is reset below, so every percentage uses the
      // counts from before the resets. Suppressed tiles are included in the totals.
      int ccCnt = allPixCCCnt + chgPixCCCnt + mapAllCCCnt + mapChgCCCnt + 
         pntLstCCCnt + suppressedCCCnt;
      int cgCnt = allPixCGCnt + chgPixCGCnt + mapAllCGCnt + mapChgCGCnt + 
         pntLstCGCnt + suppressedCGCnt;
      int fcCnt = allPixFCCnt + chgPixFCCnt + mapAllFCCnt + mapChgFCCnt + 
         pntLstFCCnt + suppressedFCCnt;
      int fgCnt = allPixFGCnt + chgPixFGCnt + mapAllFGCnt + mapChgFGCnt + 
         pntLstFGCnt + suppressedFGCnt;
      String msg;

      if(ccCnt + cgCnt + fcCnt + fgCnt < 1)
         return;

      msg = "VideoEncoder.AVERAGE_COMPRESSION:";
      long cgCumLen = 
         allPixCGCumLen + 
         chgPixCGCumLen + 
         mapAllCGCumLen + 
         mapChgCGCumLen + 
         pntLstCGCumLen;
      // 650, 1290, 2570 and 5130 are 10 times MAX_CG_LEN, MAX_CC_LEN, MAX_FG_LEN and MAX_FC_LEN.
      // Each ratio is tile count times maximum length divided by bytes used, rounded to one
      // decimal. For example, 10 CG tiles in 130 bytes give 650 * 10 / 130 = 50, shown as 5.0.
      // Suppressed tiles add to the count but not to the bytes, which raises the ratio.
      if(cgCumLen > 0)
         msg += " CG=" +
            ((double)((int)(650.0 * cgCnt / cgCumLen + 0.5))) / 10;

      long ccCumLen = 
         allPixCCCumLen + 
         chgPixCCCumLen + 
         mapAllCCCumLen + 
         mapChgCCCumLen + 
         pntLstCCCumLen;
      if(ccCumLen > 0)
         msg += " CC=" +
            ((double)((int)(1290.0 * ccCnt / ccCumLen + 0.5))) / 10;

      long fgCumLen = 
         allPixFGCumLen + 
         chgPixFGCumLen + 
         mapAllFGCumLen + 
         mapChgFGCumLen + 
         pntLstFGCumLen;
      if(fgCumLen > 0)
         msg += " FG=" +
            ((double)((int)(2570.0 * fgCnt / fgCumLen + 0.5))) / 10;

      long fcCumLen = 
         allPixFCCumLen + 
         chgPixFCCumLen + 
         mapAllFCCumLen + 
         mapChgFCCumLen + 
         pntLstFCCumLen;
      if(fcCumLen > 0)
         msg += " FC=" +
            ((double)((int)(5130.0 * fcCnt / fcCumLen + 0.5))) / 10;

      Debug.log(msg);

      if(changedCCCumCnt + changedCGCumCnt + changedFCCumCnt + 
         changedFGCumCnt > 0)
      {
         msg = "VideoEncoder.avgChangedPix:";

         // Suppressed tiles are left out of this average. The percentage is taken relative to the
         // pixels in one tile: an average of 16.0 in a coarse tile shows as 25%.
         if(cgCnt > suppressedCGCnt)
         {
            double avg = 
               ((double)((int)(10.0 * changedCGCumCnt / (cgCnt - 
               suppressedCGCnt) + 0.5))) / 10;
            int pct = (int)(100.0 * avg / COARSE_LEN + 0.5);
            msg += " CG=" + avg + " (" + pct + "%)";
         }

         if(ccCnt > suppressedCCCnt)
         {
            double avg = 
               ((double)((int)(10.0 * changedCCCumCnt / (ccCnt - 
               suppressedCCCnt) + 0.5))) / 10;
            double pct = (int)(100.0 * avg / COARSE_LEN + 0.5);
            msg += " CC=" + avg + " (" + pct + "%)";
         }

         if(fgCnt > suppressedFGCnt)
         {
            double avg = 
               ((double)((int)(10.0 * changedFGCumCnt / (fgCnt - 
               suppressedFGCnt) + 0.5))) / 10;
            double pct = (int)(100.0 * avg / FINE_LEN + 0.5);
            msg += " FG=" + avg + " (" + pct + "%)";
         }

         if(fcCnt > suppressedFCCnt)
         {
            double avg = 
               ((double)((int)(10.0 * changedFCCumCnt / (fcCnt - 
               suppressedFCCnt) + 0.5))) / 10;
            double pct = (int)(100.0 * avg / FINE_LEN + 0.5);
            msg += " FC=" + avg + " (" + pct + "%)";
         }

         Debug.log(msg);

         // The changed-pixel counters are reset only when they were logged, whereas the color
         // counters below are always reset.
         changedCCCumCnt = 0;
         changedCGCumCnt = 0;
         changedFCCumCnt = 0;
         changedFGCumCnt = 0;
      }

      msg = "VideoEncoder.avgColorCnt:";
      if(cgCnt > suppressedCGCnt)
         msg += " CG=" +
            ((double)((int)(10.0 * colorCGCumCnt / (cgCnt - 
            suppressedCGCnt) + 0.5))) /
            10;

      if(ccCnt > suppressedCCCnt)
         msg += " CC=" + 
            ((double)((int)(10.0 * colorCCCumCnt / (ccCnt - 
            suppressedCCCnt) + 0.5))) /
            10;
      if(fgCnt > suppressedFGCnt)
         msg += " FG=" + 
            ((double)((int)(10.0 * colorFGCumCnt / (fgCnt - 
            suppressedFGCnt) + 0.5))) /
            10;

      if(fcCnt > suppressedFCCnt)
         msg += " FC=" + 
            ((double)((int)(10.0 * colorFCCumCnt / (fcCnt - 
            suppressedFCCnt) + 0.5))) /
            10;

      Debug.log(msg);

      colorCCCumCnt = 0;
      colorCGCumCnt = 0;
      colorFCCumCnt = 0;
      colorFGCumCnt = 0;

      if(colorTblDeltaCnt > 0)
      {
         msg = "VideoEncoder.colorTblDeltaCnt = " + colorTblDeltaCnt;

         Debug.log(msg);

         colorTblDeltaCnt = 0;
      }

      if(allPixCCCnt + allPixCGCnt + allPixFCCnt + allPixFGCnt > 0)
      {
         msg = "VideoEncoder.allPixCnt:";
         // Multiplying by 1000 and dividing by 10 rounds to tenths of a percent; for example, 3 of
         // 8 tiles shows as 37.5%.
         if(allPixCGCnt > 0)
            msg += " CG=" + allPixCGCnt + " (" + 
               ((double)((int)(1000.0 * allPixCGCnt / cgCnt + 0.5))) / 10 + "%)";

         if(allPixCCCnt > 0)
            msg += " CC=" + allPixCCCnt + " (" + 
               ((double)((int)(1000.0 * allPixCCCnt / ccCnt + 0.5))) / 10 + "%)";

         if(allPixFGCnt > 0)
            msg += " FG=" + allPixFGCnt + " (" + 
               ((double)((int)(1000.0 * allPixFGCnt / fgCnt + 0.5))) / 10 + "%)";

         if(allPixFCCnt > 0)
            msg += " FC=" + allPixFCCnt + " (" + 
               ((double)((int)(1000.0 * allPixFCCnt / fcCnt + 0.5))) / 10 + "%)";

         Debug.log(msg);

         msg = "VideoEncoder.allPixCompression:";
         if(allPixCGCnt > 0)
            msg += " CG=" + 
               ((double)((int)(650.0 * allPixCGCnt / allPixCGCumLen + 0.5))) / 
               10;

         if(allPixCCCnt > 0)
            msg += " CC=" + 
               ((double)((int)(1290.0 * allPixCCCnt / allPixCCCumLen + 0.5))) / 
               10;

         if(allPixFGCnt > 0)
            msg += " FG=" + 
               ((double)((int)(2570.0 * allPixFGCnt / allPixFGCumLen + 0.5))) / 
               10;

         if(allPixFCCnt > 0)
            msg += " FC=" + 
               ((double)((int)(5130.0 * allPixFCCnt / allPixFCCumLen + 0.5))) / 
               10;

         Debug.log(msg);

         // Each group is reset only after it has been logged.
         allPixCCCnt = 0;
         allPixCCCumLen = 0;
         allPixCGCnt = 0;
         allPixCGCumLen = 0;
         allPixFCCnt = 0;
         allPixFCCumLen = 0;
         allPixFGCnt = 0;
         allPixFGCumLen = 0;
      }

      if(chgPixCCCnt + chgPixCGCnt + chgPixFCCnt + chgPixFGCnt > 0)
      {
         msg = "VideoEncoder.chgPixCnt:";
         if(chgPixCGCnt > 0)
            msg += " CG=" + chgPixCGCnt + " (" + 
               ((double)((int)(1000.0 * chgPixCGCnt / cgCnt + 0.5))) / 10 + "%)";

         if(chgPixCCCnt > 0)
            msg += " CC=" + chgPixCCCnt + " (" + 
               ((double)((int)(1000.0 * chgPixCCCnt / ccCnt + 0.5))) / 10 + "%)";

         if(chgPixFGCnt > 0)
            msg += " FG=" + chgPixFGCnt + " (" + 
               ((double)((int)(1000.0 * chgPixFGCnt / fgCnt + 0.5))) / 10 + "%)";

         if(chgPixFCCnt > 0)
            msg += " FC=" + chgPixFCCnt + " (" + 
               ((double)((int)(1000.0 * chgPixFCCnt / fcCnt + 0.5))) / 10 + "%)";

         Debug.log(msg);

         msg = "VideoEncoder.chgPixCompression:";
         if(chgPixCGCnt > 0)
            msg += " CG=" + 
               ((double)((int)(650.0 * chgPixCGCnt / chgPixCGCumLen + 0.5))) / 
               10;

         if(chgPixCCCnt > 0)
            msg += " CC=" + 
               ((double)((int)(1290.0 * chgPixCCCnt / chgPixCCCumLen + 0.5))) / 
               10;

         if(chgPixFGCnt > 0)
            msg += " FG=" + 
               ((double)((int)(2570.0 * chgPixFGCnt / chgPixFGCumLen + 0.5))) / 
               10;

         if(chgPixFCCnt > 0)
            msg += " FC=" + 
               ((double)((int)(5130.0 * chgPixFCCnt / chgPixFCCumLen + 0.5))) / 
               10;

         Debug.log(msg);

         chgPixCCCnt = 0;
         chgPixCCCumLen = 0;
         chgPixCGCnt = 0;
         chgPixCGCumLen = 0;
         chgPixFCCnt = 0;
         chgPixFCCumLen = 0;
         chgPixFGCnt = 0;
         chgPixFGCumLen = 0;
      }

      if(mapAllCCCnt + mapAllCGCnt + mapAllFCCnt + mapAllFGCnt > 0)
      {
         msg = "VideoEncoder.mapAllCnt:";
         if(mapAllCGCnt > 0)
            msg += " CG=" + mapAllCGCnt + " (" + 
               ((double)((int)(1000.0 * mapAllCGCnt / cgCnt + 0.5))) / 10 + "%)";

         if(mapAllCCCnt > 0)
            msg += " CC=" + mapAllCCCnt + " (" + 
               ((double)((int)(1000.0 * mapAllCCCnt / ccCnt + 0.5))) / 10 + "%)";

         if(mapAllFGCnt > 0)
            msg += " FG=" + mapAllFGCnt + " (" + 
               ((double)((int)(1000.0 * mapAllFGCnt / fgCnt + 0.5))) / 10 + "%)";

         if(mapAllFCCnt > 0)
            msg += " FC=" + mapAllFCCnt + " (" + 
               ((double)((int)(1000.0 * mapAllFCCnt / fcCnt + 0.5))) / 10 + "%)";

         Debug.log(msg);

         msg = "VideoEncoder.mapAllCompression:";
         if(mapAllCGCnt > 0)
            msg += " CG=" + 
               ((double)((int)(650.0 * mapAllCGCnt / mapAllCGCumLen + 0.5))) / 
               10;

         if(mapAllCCCnt > 0)
            msg += " CC=" + 
               ((double)((int)(1290.0 * mapAllCCCnt / mapAllCCCumLen + 0.5))) / 
               10;

         if(mapAllFGCnt > 0)
            msg += " FG=" + 
               ((double)((int)(2570.0 * mapAllFGCnt / mapAllFGCumLen + 0.5))) / 
               10;

         if(mapAllFCCnt > 0)
            msg += " FC=" + 
               ((double)((int)(5130.0 * mapAllFCCnt / mapAllFCCumLen + 0.5))) / 
               10;

         Debug.log(msg);

         mapAllCCCnt = 0;
         mapAllCCCumLen = 0;
         mapAllCGCnt = 0;
         mapAllCGCumLen = 0;
         mapAllFCCnt = 0;
         mapAllFCCumLen = 0;
         mapAllFGCnt = 0;
         mapAllFGCumLen = 0;
      }

      if(mapChgCCCnt + mapChgCGCnt + mapChgFCCnt + mapChgFGCnt > 0)
      {
         msg = "VideoEncoder.mapChgCnt:";
         if(mapChgCGCnt > 0)
            msg += " CG=" + mapChgCGCnt + " (" + 
               ((double)((int)(1000.0 * mapChgCGCnt / cgCnt + 0.5))) / 10 + "%)";

         if(mapChgCCCnt > 0)
            msg += " CC=" + mapChgCCCnt + " (" + 
               ((double)((int)(1000.0 * mapChgCCCnt / ccCnt + 0.5))) / 10 + "%)";

         if(mapChgFGCnt > 0)
            msg += " FG=" + mapChgFGCnt + " (" + 
               ((double)((int)(1000.0 * mapChgFGCnt / fgCnt + 0.5))) / 10 + "%)";

         if(mapChgFCCnt > 0)
            msg += " FC=" + mapChgFCCnt + " (" + 
               ((double)((int)(1000.0 * mapChgFCCnt / fcCnt + 0.5))) / 10 + "%)";

         Debug.log(msg);

         msg = "VideoEncoder.mapChgCompression:";
         if(mapChgCGCnt > 0)
            msg += " CG=" + 
               ((double)((int)(650.0 * mapChgCGCnt / mapChgCGCumLen + 0.5))) / 
               10;

         if(mapChgCCCnt > 0)
            msg += " CC=" + 
               ((double)((int)(1290.0 * mapChgCCCnt / mapChgCCCumLen + 0.5))) / 
               10;

         if(mapChgFGCnt > 0)
            msg += " FG=" + 
               ((double)((int)(2570.0 * mapChgFGCnt / mapChgFGCumLen + 0.5))) / 
               10;

         if(mapChgFCCnt > 0)
            msg += " FC=" + 
               ((double)((int)(5130.0 * mapChgFCCnt / mapChgFCCumLen + 0.5))) / 
               10;

         Debug.log(msg);

         mapChgCCCnt = 0;
         mapChgCCCumLen = 0;
         mapChgCGCnt = 0;
         mapChgCGCumLen = 0;
         mapChgFCCnt = 0;
         mapChgFCCumLen = 0;
         mapChgFGCnt = 0;
         mapChgFGCumLen = 0;
      }

      if(pntLstCCCnt + pntLstCGCnt + pntLstFCCnt + pntLstFGCnt > 0)
      {
         msg = "VideoEncoder.pntLstCnt:";
         if(pntLstCGCnt > 0)
            msg += " CG=" + pntLstCGCnt + " (" + 
               ((double)((int)(1000.0 * pntLstCGCnt / cgCnt + 0.5))) / 10 + "%)";

         if(pntLstCCCnt > 0)
            msg += " CC=" + pntLstCCCnt + " (" + 
               ((double)((int)(1000.0 * pntLstCCCnt / ccCnt + 0.5))) / 10 + "%)";

         if(pntLstFGCnt > 0)
            msg += " FG=" + pntLstFGCnt + " (" + 
               ((double)((int)(1000.0 * pntLstFGCnt / fgCnt + 0.5))) / 10 + "%)";

         if(pntLstFCCnt > 0)
            msg += " FC=" + pntLstFCCnt + " (" + 
               ((double)((int)(1000.0 * pntLstFCCnt / fcCnt + 0.5))) / 10 + "%)";

         Debug.log(msg);

         msg = "VideoEncoder.pntLstCompression:";
         if(pntLstCGCnt > 0)
            msg += " CG=" + 
               ((double)((int)(650.0 * pntLstCGCnt / pntLstCGCumLen + 0.5))) / 
               10;

         if(pntLstCCCnt > 0)
            msg += " CC=" + 
               ((double)((int)(1290.0 * pntLstCCCnt / pntLstCCCumLen + 0.5))) / 
               10;

         if(pntLstFGCnt > 0)
            msg += " FG=" + 
               ((double)((int)(2570.0 * pntLstFGCnt / pntLstFGCumLen + 0.5))) / 
               10;

         if(pntLstFCCnt > 0)
            msg += " FC=" + 
               ((double)((int)(5130.0 * pntLstFCCnt / pntLstFCCumLen + 0.5))) / 
               10;

         Debug.log(msg);

         pntLstCCCnt = 0;
         pntLstCCCumLen = 0;
         pntLstCGCnt = 0;
         pntLstCGCumLen = 0;
         pntLstFCCnt = 0;
         pntLstFCCumLen = 0;
         pntLstFGCnt = 0;
         pntLstFGCumLen = 0;
      }

      if(suppressedCCCnt + suppressedCGCnt + suppressedFCCnt + 
         suppressedFGCnt > 0)
      {
         msg = "VideoEncoder.suppressedCnt:";
         if(suppressedCGCnt > 0)
            msg += " CG=" + suppressedCGCnt + " (" + 
               ((double)((int)(1000.0 * suppressedCGCnt / cgCnt + 0.5))) / 
               10 + "%)";

         if(suppressedCCCnt > 0)
            msg += " CC=" + suppressedCCCnt + " (" + 
               ((double)((int)(1000.0 * suppressedCCCnt / ccCnt + 0.5))) / 
               10 + "%)";

         if(suppressedFGCnt > 0)
            msg += " FG=" + suppressedFGCnt + " (" + 
               ((double)((int)(1000.0 * suppressedFGCnt / fgCnt + 0.5))) / 
               10 + "%)";

         if(suppressedFCCnt > 0)
            msg += " FC=" + suppressedFCCnt + " (" + 
               ((double)((int)(1000.0 * suppressedFCCnt / fcCnt + 0.5))) / 
               10 + "%)";

         Debug.log(msg);

         suppressedCCCnt = 0;
         suppressedCGCnt = 0;
         suppressedFCCnt = 0;
         suppressedFGCnt = 0;
      }
   }

   /**
    * Sets a 6 bit field value in the byte encoding
    * 
    * @param buffer Byte buffer containing the fields
    * @param bufferOff Offset of first byte in encoded entry
    * @param fieldIdx Index of the field to set
    * @param value The 6 bit pixel index or point count
    */
   private void set6BitField(byte[] buffer, int bufferOff, int fieldIdx, 
                             int value)
   {
      // Fields are packed most significant bit first, four 6 bit fields to every 3 bytes, with
      // field k starting at bit 6k. Field 1, for example, puts its top 2 bits in the low bits of
      // byte 0 and its low 4 bits in the top of byte 1.
      int bufferIdx = bufferOff + (6 * fieldIdx) / 8;

      value &= 0x003F;
      switch(fieldIdx % 4)
      {
         case 0:
            // Case 0 overwrites the whole byte, and cases 1 and 2 overwrite the byte after. Fields
            // must therefore be set in ascending fieldIdx order, or the bits of fields already
            // written are cleared. The buffer needs no zeroing beforehand.
            buffer[bufferIdx] = (byte)(value << 2);
            break;

         case 1:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0x00FC) | (value >> 4));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 4);
            break;

         case 2:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0x00F0) | (value >> 2));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 6);
            break;

         case 3:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0x00C0) | value);
            break;

         default:
            break;
      }
   }

   /**
    * Sets a 7 bit pixel field value in the byte encoding
    *
    * @param buffer Byte buffer containing the fields
    * @param bufferOff Offset of first byte in encoded entry
    * @param fieldIdx Index of the field to set
    * @param value The 7 bit grey scale pixel value.
    */
   private void set7BitField(byte[] buffer, int bufferOff, int fieldIdx,
                             int value)
   {
      // Fields are packed most significant bit first, eight 7 bit fields to every 7 bytes, with
      // field k starting at bit 7k. Field 1 puts its top bit in bit 0 of byte 0 and its low 6 bits
      // in the top of byte 1. Field 7 fills the low 7 bits of byte 6.
      int bufferIdx = bufferOff + (7 * fieldIdx) / 8;

      value &= 0x007F;
      switch(fieldIdx % 8)
      {
         case 0:
            // Cases 0 to 6 each write a whole byte, so fields must be set in ascending fieldIdx
            // order. Setting them out of order clears bits of fields already written.
            buffer[bufferIdx] = (byte)(value << 1);
            break;

         case 1:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0xFE) | (value >> 6));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 2);
            break;

         case 2:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0xFC) | (value >> 5));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 3);
            break;

         case 3:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0xF8) | (value >> 4));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 4);
            break;

         case 4:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0xF0) | (value >> 3));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 5);
            break;

         case 5:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0xE0) | (value >> 2));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 6);
            break;

         case 6:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0xC0) | (value >> 1));
            bufferIdx++;
            buffer[bufferIdx] = (byte)(value << 7);
            break;

         case 7:
            buffer[bufferIdx] = (byte)((buffer[bufferIdx] & 0x80) | value);
            break;

         default:
            break;
      }
   }
}
