package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * A class that represents an individual tile in a video image. Tiles know how to
 * encode themselves and decode from an encoded form.
 */
public class VideoTile
{
   /** Quality constant for coarse (8x8) seven bit gray pixels. */
   public static final int COARSE_GRAYS = 0;

   /** Quality constant for coarse (8x8) RGB15 color pixels. */
   public static final int COARSE_COLOR = 1;

   /** Quality constant for fine (16x16) seven bit gray pixels. */
   public static final int FINE_GRAYS = 2;

   /** Quality constant for fine (16x16) RGB15 color pixels. */
   public static final int FINE_COLOR = 3;

   /** Mask for the color/gray flag of the tile quality. */
   public static final int COLOR_FLAG = 1;

   /** Mask for the fine flag of the tile quality. */
   public static final int FINE_FLAG = 2;

   /**
    * Value for the previous tile quality that indicates that the cached previous
    * pixels are not valid.
    */
   public static final int INVALID_QUALITY = -1;

   /** Alpha mask when converting to ARGB 32 bit pixel format. */
   public static final int ALPHA_MASK = 0xff000000;

   /** Shift for the red term of an RGB 15 pixel. */
   private static final int RED5_SHIFT = 10;

   /** Shift for the green term of an RGB 15 pixel. */
   private static final int GREEN5_SHIFT = 5;

   /** Mask for a five bit term of an RGB 15 pixel. */
   private static final int BLUE5_MASK = 0x1f;

   /** Shift for the red term of an ARGB 32 bit pixel. */
   public static final int RED8_SHIFT = 16;

   /** Shift for the green term of an ARGB 32 bit pixel. */
   public static final int GREEN8_SHIFT = 8;

   /** Mask for an eight bit term of an ARGB 32 bit pixel. */
   public static final int BLUE8_MASK = 0xff;

   /** Length (in elements) of a <code>pixelBuf</code> in a coarse tile. */
   protected static final int COARSE_LEN = VideoTile.HALF_DIM * VideoTile.HALF_DIM;

   /** Length (in elements) of a <code>pixelBuf</code> buffer in a fine tile. */
   protected static final int FINE_LEN = VideoTile.TILE_DIM * VideoTile.TILE_DIM;

   /** Maximum length of a tile encoding. */
   public static final int TILE_ENCODING_MAX_LEN = 2 * VideoTile.FINE_LEN + 1;

   /** Single dimension of the number of pixels per size of a tile. */
   public static final int TILE_DIM = 16;

   /** Number of bits in a byte. */
   private static final int BYTE_SIZE = 8;

   /**
    * Mask for seven bit gray values when converting to ARGB 32 bit pixel format.
    */
   public static final int GRAY7_MASK = 0x7f;

   /** Factor used when converting to gray7 for the red component. */
   private static final int GRAY_LEVEL_RED_PCT = 30;

   /** Factor used when converting to gray7 for the blue component. */
   private static final int GRAY_LEVEL_BLUE_PCT = 11;

   /** Factor used when converting to gray7 for the green component. */
   private static final int GRAY_LEVEL_GREEN_PCT = 59;

   /** One-half of the single dimension of the number of pixels per size of a tile. */
   private static final int HALF_DIM = VideoTile.TILE_DIM / 2;

   /** Smallest coarse color difference that replaces a previous pixel. */
   private static final int SIG_CC_CHG = 5;

   /** Smallest coarse gray difference that replaces a previous pixel. */
   private static final int SIG_CG_CHG = 10;

   /** Smallest fine color difference that replaces a previous pixel. */
   private static final int SIG_FC_CHG = 5;

   /** Smallest fine gray difference that replaces a previous pixel. */
   private static final int SIG_FG_CHG = 10;

   /** Encoder used by this tile to produce encodings of its pixel data. */
   private VideoEncoder encoder;

   /** Decoder used by this tile to put encodings into its pixel data. */
   private VideoDecoder decoder;

   /**
    * A buffer that holds the current pixel colors for the tile in either RGB15
    * or gray7 formats depending on the true tile quality.
    */
   protected short[] pixelBuf = new short[VideoTile.FINE_LEN];

   /**
    * Desired quality of the tile contents: coarse or fine, gray or color.
    */
   protected int desiredQuality;

   /**
    * Actual quality of the pixels held in <code>pixelBuf</code>. This quality
    * can differ from the desired quality, for example when pixels were imported
    * from a tile of a lower quality.
    */
   protected int trueQuality;

   /**
    * A buffer that holds the last pixel colors for the tile in either RGB15 or
    * gray7 formats depending on the previous tile quality. These pixels are the
    * reference for delta encodings.
    */
   protected short[] prevBuf;

   /**
    * Quality of the pixels held in the <code>prevBuf</code> buffer, or
    * {@link #INVALID_QUALITY} if they are not valid.
    */
   protected int prevQuality;

   /**
    * Working buffer that holds this tile's pixels reduced to coarse color for
    * export to other tiles.
    */
   protected short[] exportCCBuf = null;

   /**
    * Working buffer that holds this tile's pixels reduced to coarse grays for
    * export to other tiles.
    */
   protected short[] exportCGBuf = null;

   /**
    * Working buffer that holds this tile's pixels reduced to fine grays for
    * export to other tiles.
    */
   protected short[] exportFGBuf = null;

   /**
    * Construct an instance of <code>VideoTile</code> with fine color as the
    * desired tile quality and the associated encoder and decoder for that tile.
    */
   public VideoTile()
   {
      desiredQuality = VideoTile.FINE_COLOR;
      trueQuality = desiredQuality;
      // prevBuf is sized for fine pixels because it may hold pixels of any quality.
      prevBuf = new short[VideoTile.FINE_LEN];
      // There are no previous pixels yet, so the first encoding cannot be a delta and the first
      // putPixels keeps every new value.
      prevQuality = VideoTile.INVALID_QUALITY;
      // The decoder and encoder are created last, after the tile's buffers and qualities are set.
      this.decoder = new VideoDecoder(this);
      this.encoder = new VideoEncoder(this);
   }

   /**
    * Reduce the pixel quality in place within the given pixel working buffer
    * starting at the original quality. When going from fine to coarse, each
    * 2x2 block of the 16x16 pixel tile is averaged into one pixel of an 8x8
    * grid. Color pixels are converted to grays when gray is requested.
    * 
    * @param pixelsAdjusted
    *           the buffer containing pixels in a certain original quality that
    *           will now be adjusted in place.
    * @param originalQuality
    *           the original quality for the pixels in the buffer.
    * @param adjustedQuality
    *           the desired quality for the pixels in the buffer.
    * @return the quality at which the pixels actually exist after this method
    *         returns. If the original quality is not higher than the requested
    *         one, the original quality is returned unchanged.
    */
   protected int adjustQuality(short[] pixelsAdjusted, int originalQuality, int adjustedQuality)
   {
      // If the reduced quality is already present or a lower quality
      // is present, then just return the original quality since
      // translation is not possible.
      if (originalQuality <= adjustedQuality)
         return originalQuality;

      // Average each block of 2x2 pixels of the 16x16 grid into a single
      // pixel of the 8x8 grid.
      int quality = originalQuality;
      // Qualities order as COARSE_GRAYS < COARSE_COLOR < FINE_GRAYS < FINE_COLOR. Values of
      // FINE_GRAYS and above are fine and values below are coarse, so this branch handles a drop
      // in resolution.
      if (originalQuality >= VideoTile.FINE_GRAYS && adjustedQuality < VideoTile.FINE_GRAYS)
      {
         // Averaging works in place going forward. Block (r, c) writes index 8r + c and reads from
         // index 32r + 2c upward, so no write reaches a fine pixel still to be read. Block 8, for
         // example, writes index 8 and reads 32, 33, 48 and 49.
         int fineToCoarse = 0;

         // Gray pixels cannot be turned back into color, so a gray source ends as coarse grays
         // even when coarse color was requested.
         boolean isIn7Format = ((originalQuality & VideoTile.COLOR_FLAG) == 0);
         if (isIn7Format)
         {
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj += 2)
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk += 2)
               {
                  int gray7Sum = 0;
                  for (int mm = 0; mm < 2; mm++)
                     for (int nn = 0; nn < 2; nn++)
                        gray7Sum += pixelsAdjusted[(jj + mm) * VideoTile.TILE_DIM + (kk + nn)];
                  // Adding 2 before dividing by 4 rounds the average to nearest: grays 10, 11, 11
                  // and 12 give 46 / 4 = 11.
                  pixelsAdjusted[fineToCoarse++] = (short) ((gray7Sum + 2) / 4);
               }
            quality = VideoTile.COARSE_GRAYS;
         }
         else if (adjustedQuality == VideoTile.COARSE_COLOR)
         {
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj += 2)
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk += 2)
               {
                  int blueSum = 0;
                  int greenSum = 0;
                  int redSum = 0;
                  for (int mm = 0; mm < 2; mm++)
                     for (int nn = 0; nn < 2; nn++)
                     {
                        int pixel = pixelsAdjusted[(jj + mm) * VideoTile.TILE_DIM + (kk + nn)];
                        blueSum += pixel & VideoTile.BLUE5_MASK;
                        greenSum += (pixel >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK;
                        redSum += (pixel >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK;
                     }
                  // Each channel sum is at most 4 * 31 = 124 and its average at most 31, so the
                  // repacked fields stay within five bits.
                  pixelsAdjusted[fineToCoarse++] =
                        (short) (((redSum + 2) / 4 << VideoTile.RED5_SHIFT)
                              | ((greenSum + 2) / 4 << VideoTile.GREEN5_SHIFT) | ((blueSum + 2) / 4));
               }
            quality = VideoTile.COARSE_COLOR;
         }
         else
         {
            // For a color source with a gray request, each fine pixel is converted to gray first,
            // and the four grays are then averaged with the same rounding as the gray branch.
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj += 2)
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk += 2)
               {
                  int gray7Sum = 0;
                  for (int mm = 0; mm < 2; mm++)
                     for (int nn = 0; nn < 2; nn++)
                        gray7Sum += convertRGB15ToGray7(pixelsAdjusted[(jj + mm) * VideoTile.TILE_DIM + (kk + nn)]);
                  pixelsAdjusted[fineToCoarse++] = (short) ((gray7Sum + 2) / 4);
               }
            quality = VideoTile.COARSE_GRAYS;
         }
      }

      // Otherwise the resolution stays the same and the color pixels are
      // converted to seven bit grays.
      else
      {
         // Only a color source reaches this branch: coarse color asked for coarse grays, or fine
         // color asked for fine grays. Every pixel is therefore converted from RGB15.
         int tileLen;
         if ((adjustedQuality & VideoTile.FINE_FLAG) == 0)
         {
            tileLen = VideoTile.COARSE_LEN;
            quality = VideoTile.COARSE_GRAYS;
         }
         else
         {
            tileLen = VideoTile.FINE_LEN;
            quality = VideoTile.FINE_GRAYS;
         }
         for (int ii = 0; ii < tileLen; ii++)
            pixelsAdjusted[ii] = (short) convertRGB15ToGray7(pixelsAdjusted[ii]);
      }
      return quality;
   }

   /**
    * Change the pixel quality in place within the given pixel working buffer
    * starting at the original quality and ending at the new quality. Coarse
    * pixels are interpolated up to fine pixels, fine pixels are averaged down
    * to coarse pixels, and grays and colors are converted into each other.
    * 
    * @param pixelsChanged
    *           the buffer containing pixels in a certain original quality that
    *           will now be changed in place to become the destination quality.
    * @param originalQuality
    *           the original quality for the pixels in the buffer.
    * @param newQuality
    *           the desired and new quality for the pixels in the buffer.
    */
   protected void changeQuality(short[] pixelsChanged, int originalQuality, int newQuality)
   {
      // If the same quality is requested, then just exit.
      if (originalQuality == newQuality)
         return;
      boolean isIn7Format = true;

      // Interpolate the 8x8 coarse grid up to the 16x16 fine grid, working
      // backwards so that coarse pixels are read before being overwritten.
      if ((originalQuality & VideoTile.FINE_FLAG) < (newQuality & VideoTile.FINE_FLAG))
      {
         // Start at the last of the 256 fine pixels. Because the loop runs downward, every index
         // above the current one already holds a fine pixel. This works only if InterpTbl never
         // names a coarse index greater than the fine index being written; fine pixel 17, for
         // example, reads coarse pixels 0, 1, 8 and 9. The current index itself is read before it
         // is written.
         int coarseToFine = VideoTile.TILE_DIM * VideoTile.TILE_DIM - 1;
         isIn7Format = ((originalQuality & VideoTile.COLOR_FLAG) == 0);
         if (isIn7Format)
            for (; coarseToFine >= 0; coarseToFine--)
            {
               int grayNumerator = 0;
               // Each fine pixel owns eight table entries, so its weight and index pairs start at
               // eight times its index; 256 fine pixels need 2048 entries.
               int slousherIndex = 8 * coarseToFine;
               for (int ll = 0; ll < 4; ll++)
               {
                  int factor = VideoTile.InterpTbl[slousherIndex++];
                  // A zero weight ends the list early. When there are four pairs, the loop limit
                  // ends it instead, so no terminator follows the fourth pair.
                  if (factor == 0)
                     break;
                  int nearest = VideoTile.InterpTbl[slousherIndex++];
                  grayNumerator += factor * pixelsChanged[nearest];
               }
               // The weights sum to 225, so adding 112, about half of 225, rounds the weighted
               // average to nearest. Weights 120 and 105 on grays 10 and 20 give (1200 + 2100 +
               // 112) / 225 = 15. The result never exceeds the largest gray used.
               pixelsChanged[coarseToFine] = (short) ((grayNumerator + 112) / 225);
            }
         else
            for (; coarseToFine >= 0; coarseToFine--)
            {
               int blueNumerator = 0;
               int greenNumerator = 0;
               int redNumerator = 0;

               int slousherIndex = 8 * coarseToFine;
               for (int ll = 0; ll < 4; ll++)
               {
                  int factor = VideoTile.InterpTbl[slousherIndex++];
                  if (factor == 0)
                     break;
                  int nearest = VideoTile.InterpTbl[slousherIndex++];
                  int pixel = pixelsChanged[nearest];
                  blueNumerator += factor * (pixel & VideoTile.BLUE5_MASK);
                  greenNumerator += factor * ((pixel >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK);
                  redNumerator += factor * ((pixel >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK);
               }
               // Each channel is interpolated separately and then repacked. Since the weights sum
               // to 225, a channel of at most 31 stays at most 31 and cannot carry into its
               // neighbour.
               int blue5 = (blueNumerator + 112) / 225;
               int green5 = (greenNumerator + 112) / 225;
               int red5 = (redNumerator + 112) / 225;
               pixelsChanged[coarseToFine] = (short) ((red5 << VideoTile.RED5_SHIFT)
                     | (green5 << VideoTile.GREEN5_SHIFT) | blue5);
            }
      }

      // Average each block of 2x2 pixels of the 16x16 grid into a single
      // pixel of the 8x8 grid.
      else if ((originalQuality & VideoTile.FINE_FLAG) > (newQuality & VideoTile.FINE_FLAG))
      {
         // The in-place forward pass holds for the same reason as in adjustQuality: the coarse
         // index written never passes the smallest fine index still to be read.
         int fineToCoarse = 0;
         isIn7Format = ((originalQuality & VideoTile.COLOR_FLAG) == 0);

         if (isIn7Format)
         {
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj += 2)
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk += 2)
               {
                  int grayNumerator = 0;
                  for (int mm = 0; mm < 2; mm++)
                     for (int nn = 0; nn < 2; nn++)
                        grayNumerator += pixelsChanged[(jj + mm) * VideoTile.TILE_DIM + (kk + nn)];
                  pixelsChanged[fineToCoarse++] = (short) ((grayNumerator + 2) / 4);
               }
         }
         else
         {
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj += 2)
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk += 2)
               {
                  int blueNumerator = 0;
                  int greenNumerator = 0;
                  int redNumerator = 0;
                  for (int mm = 0; mm < 2; mm++)
                     for (int nn = 0; nn < 2; nn++)
                     {
                        int pixel = pixelsChanged[(jj + mm) * VideoTile.TILE_DIM + (kk + nn)];
                        blueNumerator += pixel & VideoTile.BLUE5_MASK;
                        greenNumerator += (pixel >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK;
                        redNumerator += (pixel >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK;
                     }
                  pixelsChanged[fineToCoarse++] =
                        (short) (((redNumerator + 2) / 4 << VideoTile.RED5_SHIFT)
                              | ((greenNumerator + 2) / 4 << VideoTile.GREEN5_SHIFT) | ((blueNumerator + 2) / 4));
               }
         }
      }

      if ((originalQuality & VideoTile.COLOR_FLAG) != (newQuality & VideoTile.COLOR_FLAG))
      {
         // The resolution has already been changed above, so the length follows the new quality:
         // 64 pixels for coarse, 256 for fine.
         int undesiredLen = ((newQuality & VideoTile.FINE_FLAG) == 0 ? VideoTile.COARSE_LEN : VideoTile.FINE_LEN);
         if ((originalQuality & VideoTile.COLOR_FLAG) == 0)
            for (int ii = 0; ii < undesiredLen; ii++)
               pixelsChanged[ii] = (short) convertGray7ToRGB15(pixelsChanged[ii]);
         else
            for (int ii = 0; ii < undesiredLen; ii++)
               pixelsChanged[ii] = (short) convertRGB15ToGray7(pixelsChanged[ii]);
      }
   }

   /**
    * Clear the content of this tile so that only cleared pixels are left. The
    * true tile quality is reset to whatever the tile's desired quality is.
    */
   public void clear()
   {
      // The bound 256 equals FINE_LEN, so the whole buffer is zeroed whatever the quality.
      for (int ii = 0; ii < 256; ii++)
         pixelBuf[ii] = 0;
      // With invalid history, the next encoding is not a delta, and the next putPixels stores new
      // pixels without comparing them to previous ones.
      prevQuality = VideoTile.INVALID_QUALITY;
      trueQuality = desiredQuality;
      // The cached reductions describe the old pixels, so they go back to the pool.
      releaseExportBuffers();
   }

   /**
    * Compute and return the most basic difference of two seven bit gray pixel
    * colors by returning the square difference of the grays. Bits in the 8th
    * position from the right (least significant bit) and higher are
    * automatically excluded.
    * 
    * @param gray7A
    *           the first seven bit gray color value where higher order bits are
    *           ignored.
    * @param gray7B
    *           the second seven bit gray color value where higher order bits
    *           are ignored.
    * @return the square difference of the seven bit pixel colors.
    */
   protected int compareGray7(int gray7A, int gray7B)
   {
      // Masking keeps only seven bits, so the square is at most 127 * 127 = 16129.
      int grayDelta = (gray7A & VideoTile.GRAY7_MASK) - (gray7B & VideoTile.GRAY7_MASK);
      return grayDelta * grayDelta;
   }

   /**
    * Compute and return the most basic difference of two RGB 15 color pixel
    * colors by returning the sum of the square differences of the red, green and
    * blue components. Bits in the 16th position from the right (least
    * significant bit) and higher are automatically excluded.
    * 
    * @param rgb15A
    *           the first five bit per red, green and blue component color value
    *           where higher order bits are ignored.
    * @param rgb15B
    *           the second five bit per red, green and blue component color value
    *           where higher order bits are ignored.
    * @return the sum of the square differences of red, green and blue pixel
    *         components.
    */
   protected int compareRGB15(int rgb15A, int rgb15B)
   {
      // Each channel difference lies in -31 through 31, so the sum is at most 3 * 961 = 2883.
      int blueDelta = (rgb15A & VideoTile.BLUE5_MASK) - (rgb15B & VideoTile.BLUE5_MASK);
      int greenDelta = ((rgb15A >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK)
            - ((rgb15B >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK);
      int redDelta = ((rgb15A >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK)
            - ((rgb15B >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK);
      return blueDelta * blueDelta + greenDelta * greenDelta + redDelta * redDelta;
   }

   /**
    * Convert an ARGB 32 bit pixel into a gray7 pixel value.
    * 
    * @param rgb32
    *           the ARGB 32-bit integer representing an 8/8/8 RGB pixel color.
    * @return the gray
    */
   protected int convertARGB32ToGray7(int rgb32)
   {
      // Shifting by 1, 9 and 17 keeps the top seven bits of blue, green and red; alpha is dropped.
      int blue7 = (rgb32 >> 1) & VideoTile.GRAY7_MASK;
      int green7 = (rgb32 >> 9) & VideoTile.GRAY7_MASK;
      int red7 = (rgb32 >> 17) & VideoTile.GRAY7_MASK;
      // The weights 30, 59 and 11 sum to 100, and the +50 rounds to nearest. White gives (127 *
      // 100 + 50) / 100 = 127.
      return (((red7 * VideoTile.GRAY_LEVEL_RED_PCT) + (green7 * VideoTile.GRAY_LEVEL_GREEN_PCT)
            + (blue7 * VideoTile.GRAY_LEVEL_BLUE_PCT) + 50) / 100);
   }

   /**
    * Convert an ARGB 32-bit pixel into an RGB 15-bit pixel value. The resulting
    * color components are in a range of 0 through 31, inclusive.
    * 
    * @param rgb32
    *           the ARGB 32-bit integer representing an 8/8/8 RGB pixel color.
    * @return the RGB 15 5/5/5-bit pixel representation.
    */
   protected int convertARGB32ToRGB15(int rgb32)
   {
      // Shifting by 3, 11 and 19 keeps the top five bits of each eight bit channel, so 255 becomes
      // 31 and 0 through 7 become 0.
      int blue5 = (rgb32 >> 3) & VideoTile.BLUE5_MASK;
      int green5 = (rgb32 >> 11) & VideoTile.BLUE5_MASK;
      int red5 = (rgb32 >> 19) & VideoTile.BLUE5_MASK;
      return ((red5 << VideoTile.RED5_SHIFT) | (green5 << VideoTile.GREEN5_SHIFT) | blue5);
   }

   /**
    * Convert a gray7 seven bit gray scale pixel value to an ARGB 32 bit pixel
    * value.
    * 
    * @param gray7
    *           the seven bit gray level.
    * @return the ARGB pixel that corresponds to the gray7 pixel.
    */
   protected int convertGray7ToARGB32(int gray7)
   {
      gray7 &= VideoTile.GRAY7_MASK;
      // Copying the top bit into the new low bit spreads 0 through 127 over the full 0 through 255
      // range: 127 gives 255 and 64 gives 129.
      int gray8 = (gray7 << 1) | (gray7 >> 6);
      return VideoTile.ALPHA_MASK | (gray8 << VideoTile.RED8_SHIFT) | (gray8 << VideoTile.GREEN8_SHIFT) | gray8;
   }

   /**
    * Convert a gray7 seven bit gray scale pixel value to an RGB 15 fifteen bit
    * gray scale pixel value.
    * 
    * @param gray7
    *           the seven bit gray level whose last two bits are disregarded.
    * @return the RGB 15 pixel that corresponds to the gray7 pixel.
    */
   protected int convertGray7ToRGB15(int gray7)
   {
      gray7 &= VideoTile.GRAY7_MASK;
      // Dropping the two low bits maps 0 through 127 onto 0 through 31; 127 gives 31.
      int gray5 = (gray7 >> 2);
      return ((gray5 << VideoTile.RED5_SHIFT) | (gray5 << VideoTile.GREEN5_SHIFT) | gray5);
   }

   /**
    * Convert an RGB 15-bit pixel into an ARGB 32-bit pixel value.
    * 
    * @param rgb15
    *           the 5/5/5-bit pixel representation with ignored leading bits.
    * @return the ARGB 32-bit pixel representation.
    */
   protected int convertRGB15ToARGB32(int rgb15)
   {
      int blue5 = rgb15 & VideoTile.BLUE5_MASK;
      // Repeating the top three bits in the low bits maps 31 to 255 and 16 to 132, so full
      // intensity stays full.
      int blue8 = (blue5 << 3) | (blue5 >> 2);
      int green5 = (rgb15 >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK;
      int green8 = (green5 << 3) | (green5 >> 2);
      int red5 = (rgb15 >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK;
      int red8 = (red5 << 3) | (red5 >> 2);
      return (VideoTile.ALPHA_MASK | (red8 << VideoTile.RED8_SHIFT) | (green8 << VideoTile.GREEN8_SHIFT) | blue8);
   }

   /**
    * Convert an RGB 15-bit pixel into a gray7 pixel value.
    * 
    * @param rgb15
    *           the 5/5/5-bit pixel representation with ignored leading bits.
    * @return the gray
    */
   protected int convertRGB15ToGray7(int rgb15)
   {
      int blue5 = rgb15 & VideoTile.BLUE5_MASK;
      // Repeating the top two bits in the low bits maps 31 to 127, so white converts to gray 127.
      int blue7 = (blue5 << 2) | (blue5 >> 3);
      int green5 = (rgb15 >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK;
      int green7 = (green5 << 2) | (green5 >> 3);
      int red5 = (rgb15 >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK;
      int red7 = (red5 << 2) | (red5 >> 3);
      return (((red7 * VideoTile.GRAY_LEVEL_RED_PCT) + (green7 * VideoTile.GRAY_LEVEL_GREEN_PCT)
            + (blue7 * VideoTile.GRAY_LEVEL_BLUE_PCT) + 50) / 100);
   }

   /**
    * Discard the cached previous quality and data information so that the next
    * encode operation will not be a delta against the previous pixels. Calls to
    * {@link #clear} also discard the history.
    */
   public void discardHistory()
   {
      prevQuality = VideoTile.INVALID_QUALITY;
   }

   /**
    * Called when this tile is no longer needed. A tile should not be used after
    * calling this method.
    */
   public void dispose()
   {
      // After dispose the buffers are null, so any further use of this tile fails with a
      // NullPointerException. Only the export buffers go back to the pool.
      pixelBuf = null;
      prevBuf = null;
      releaseExportBuffers();
   }

   /**
    * Return a working buffer to the pool. The buffer must have
    * {@link #FINE_LEN} elements. If the pool is full, the buffer is dropped.
    * 
    * @param exportBuf
    *           the buffer previously returned by a call to
    *           {@link #getWorkingBuffer}.
    * @throws IllegalArgumentException
    *            if the buffer does not have {@link #FINE_LEN} elements.
    */
   protected static void freeWorkingBuffer(short[] exportBuf)
   {
      // Only buffers of the pooled size may be returned to the pool.
      if (exportBuf.length != VideoTile.FINE_LEN)
         throw new IllegalArgumentException("Invalid buffer length: " + String.valueOf(exportBuf.length));
      // The pool array itself is the lock, and freeWorkingBufCnt is only read or changed while it
      // is held.
      synchronized (VideoTile.workingBufStack)
      {
         // Once MAX_FREE_WORKING_BUFS buffers are pooled, further buffers are not kept.
         if (VideoTile.freeWorkingBufCnt >= VideoTile.MAX_FREE_WORKING_BUFS)
            exportBuf = null;
         else
            VideoTile.workingBufStack[VideoTile.freeWorkingBufCnt++] = exportBuf;
      }
   }

   /**
    * Get a compact encoding of this tile from the encoder, written to the
    * supplied buffer at the given offset. If an encoding was produced, the
    * current pixels and quality become the previous ones used for later delta
    * encodings.
    * 
    * @param encodingBuf
    *           the data buffer into which the encoding of new pixels will be
    *           placed.
    * @param encodingOff
    *           the offset into the data buffer at which the encoding will begin.
    * @return the length of the encoding within the buffer starting at the
    *         given offset.
    */
   public int getCompactEncoding(byte[] encodingBuf, int encodingOff)
   {
      int encodingLen = encoder.getCompactEncoding(encodingBuf, encodingOff);
      if (encodingLen > 0)
      {
         // The current pixels become the reference for the next delta only after an encoding was
         // produced; a result of zero or less leaves the previous pixels and quality as they were.
         // Only the length for the true quality is copied, 64 or 256.
         System.arraycopy(pixelBuf, 0, prevBuf, 0, ((trueQuality & VideoTile.FINE_FLAG) == 0 ? VideoTile.COARSE_LEN
               : VideoTile.FINE_LEN));
         prevQuality = trueQuality;
      }
      return encodingLen;
   }

   /**
    * Get a fast encoding of this tile from the encoder, written to the supplied
    * buffer at the given offset. If an encoding was produced, the current
    * pixels and quality become the previous ones used for later delta
    * encodings.
    * 
    * @param encodingBuf
    *           the data buffer into which the encoding of new pixels will be
    *           placed.
    * @param encodingOff
    *           the offset into the data buffer at which the encoding will begin.
    * @return the length of the encoding within the buffer starting at the
    *         given offset.
    */
   public int getFastEncoding(byte[] encodingBuf, int encodingOff)
   {
      int encodingLen = encoder.getFastEncoding(encodingBuf, encodingOff);
      if (encodingLen > 0)
      {
         // This is the same reference update as in getCompactEncoding.
         System.arraycopy(pixelBuf, 0, prevBuf, 0, ((trueQuality & VideoTile.FINE_FLAG) == 0 ? VideoTile.COARSE_LEN
               : VideoTile.FINE_LEN));
         prevQuality = trueQuality;
      }
      return encodingLen;
   }

   /**
    * Get the pixel contents of this tile, writing them into a tiled range of an
    * ARGB buffer. The pixels are generated in ARGB 32 bit format from the RGB 15
    * bit or gray 7 bit colors of the tile.
    * 
    * @param argb32Buf
    *           the destination buffer to which the pixels are copied.
    * @param x
    *           the x coordinate of the top left corner of the tile.
    * @param y
    *           the y coordinate of the top left corner of the tile.
    * @param n
    *           the single dimension of the number of pixels per line within the
    *           destination buffer.
    */
   public void getPixels(int[] argb32Buf, int x, int y, int n)
   {
      // The field values are passed in so the same rendering code also serves previewPixels, which
      // renders a working buffer at the desired quality.
      getPixelsFromBuffer(pixelBuf, trueQuality, argb32Buf, x, y, n);
   }

   /**
    * Write the pixels of the given tile pixel buffer, held at the given
    * quality, as ARGB 32 bit pixels into a tiled range of the destination
    * buffer.
    * 
    * @param pixelBuf
    *           the tile pixel buffer in which the pixels are stored with the
    *           given true quality.
    * @param trueQuality
    *           the quality at which the tile pixels are represented in the
    *           buffer.
    * @param argb32Buf
    *           the destination buffer to which the pixels are copied.
    * @param x
    *           the x coordinate of the top left corner of the tile.
    * @param y
    *           the y coordinate of the top left corner of the tile.
    * @param n
    *           the single dimension of the number of pixels per line within the
    *           destination buffer.
    */
   private void getPixelsFromBuffer(short[] pixelBuf, int trueQuality, int[] argb32Buf, int x, int y, int n)
   {
      int off = x + y * n;
      // The last pixel touched is at off + 15 * n + 15, so the buffer needs at least x + 16 + (y +
      // 15) * n elements. With n = 640, x = 16 and y = 32 that is 16 + 16 + 47 * 640 = 30112.
      if (x + VideoTile.TILE_DIM + ((y + VideoTile.TILE_DIM - 1) * n) > argb32Buf.length)
         throw new IllegalArgumentException("Destination buffer too small");
      switch (trueQuality)
      {
         // Interpolate the 8x8 coarse gray grid up to 16x16 pixels.
         case VideoTile.COARSE_GRAYS:
         {
            int fineIndex = 0;
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj++)
            {
               int argb32Index = off + (jj * n);
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk++)
               {
                  int grayNumerator = 0;

                  // fineIndex runs over the 256 fine pixels in row-major order, the same order as
                  // the entries of InterpTbl.
                  int slousherIndex = 8 * fineIndex++;
                  for (int ll = 0; ll < 4; ll++)
                  {
                     int factor = VideoTile.InterpTbl[slousherIndex++];
                     if (factor == 0)
                        break;
                     int nearest = VideoTile.InterpTbl[slousherIndex++];
                     grayNumerator += factor * pixelBuf[nearest];
                  }
                  // The interpolated gray is rounded as in changeQuality and then widened to eight
                  // bits per channel.
                  argb32Buf[argb32Index++] = convertGray7ToARGB32((grayNumerator + 112) / 225);
               }
            }
            break;
         }

         // Interpolate the 8x8 coarse color grid up to 16x16 pixels.
         case VideoTile.COARSE_COLOR:
         {
            int fineIndex = 0;
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj++)
            {
               int argb32Index = off + (jj * n);
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk++)
               {
                  int blueNumerator = 0;
                  int greenNumerator = 0;
                  int redNumerator = 0;
                  int slousherIndex = 8 * fineIndex++;
                  for (int ll = 0; ll < 4; ll++)
                  {
                     int factor = VideoTile.InterpTbl[slousherIndex++];
                     if (factor == 0)
                        break;
                     int nearest = VideoTile.InterpTbl[slousherIndex++];
                     int pixel = pixelBuf[nearest];
                     blueNumerator += factor * (pixel & VideoTile.BLUE5_MASK);
                     greenNumerator += factor * ((pixel >> VideoTile.GREEN5_SHIFT) & VideoTile.BLUE5_MASK);
                     redNumerator += factor * ((pixel >> VideoTile.RED5_SHIFT) & VideoTile.BLUE5_MASK);
                  }
                  // Each interpolated five bit channel is widened to eight bits the same way as in
                  // convertRGB15ToARGB32.
                  int blue5 = (blueNumerator + 112) / 225;
                  int blue8 = (blue5 << 3) | (blue5 >> 2);
                  int green5 = (greenNumerator + 112) / 225;
                  int green8 = (green5 << 3) | (green5 >> 2);
                  int red5 = (redNumerator + 112) / 225;
                  int red8 = (red5 << 3) | (red5 >> 2);
                  argb32Buf[argb32Index++] =
                        VideoTile.ALPHA_MASK | (red8 << VideoTile.RED8_SHIFT) | (green8 << VideoTile.GREEN8_SHIFT)
                              | blue8;
               }
            }
            break;
         }
         case VideoTile.FINE_GRAYS:
         {
            int fineIndex = 0;
            for (int ii = 0; ii < VideoTile.TILE_DIM; ii++)
            {
               int argb32Index = off + (ii * n);
               for (int jj = 0; jj < VideoTile.TILE_DIM; jj++)
               {
                  int pixel = pixelBuf[fineIndex++];
                  argb32Buf[argb32Index++] = convertGray7ToARGB32(pixel);
               }
            }
            break;
         }
         case VideoTile.FINE_COLOR:
         {
            int fineIndex = 0;
            for (int ii = 0; ii < VideoTile.TILE_DIM; ii++)
            {
               int argb32Index = off + (ii * n);
               for (int jj = 0; jj < VideoTile.TILE_DIM; jj++)
               {
                  int pixel = pixelBuf[fineIndex++];
                  argb32Buf[argb32Index++] = convertRGB15ToARGB32(pixel);
               }
            }
            break;
         }
         default:
            // Any quality outside 0 through 3 throws, including INVALID_QUALITY.
            throw new RuntimeException("True tile quality is corrupt");
      }
   }

   /**
    * Get the desired quality of this tile.
    * 
    * @return the quality of this tile.
    */
   public int getQuality()
   {
      return desiredQuality;
   }

   /**
    * Get the true quality of this tile, that is the quality at which its pixels
    * are currently held.
    * 
    * @return the true quality.
    */
   public int getTrueQuality()
   {
      return trueQuality;
   }

   /**
    * Return a working buffer from the pool, or a newly allocated one if the
    * pool is empty. Access to the pool is synchronized.
    * 
    * @return a buffer the length of which is equal to <code>FINE_LEN</code>.
    */
   protected static short[] getWorkingBuffer()
   {
      short exportBuf[];
      synchronized (VideoTile.workingBufStack)
      {
         if (VideoTile.freeWorkingBufCnt < 1)
            exportBuf = new short[VideoTile.FINE_LEN];
         else
         {
            // Pooled buffers keep whatever a previous user left in them, so callers must overwrite
            // the elements they later read.
            exportBuf = (short[]) VideoTile.workingBufStack[--VideoTile.freeWorkingBufCnt];
            // Clearing the slot leaves the pool holding no reference to a buffer that has been
            // handed out.
            VideoTile.workingBufStack[VideoTile.freeWorkingBufCnt] = null;
         }
      }
      return exportBuf;
   }

   /**
    * Import the pixels from a given tile. If the source quality is not higher
    * than the desired quality of this tile, the pixels are copied unchanged.
    * Otherwise they are reduced, and the reduced pixels are cached in the
    * source tile for later imports. The following table shows the resulting
    * quality.
    * 
    * <pre>
    *   Desired Quality      Pixel Source Quality   Resulting Quality
    *   four bit gray        any                    four bit gray
    *   four bit color       four bit gray          four bit gray
    *   four bit color       four bit color         four bit color
    *   four bit color       seven bit gray         four bit gray
    *   four bit color       fifteen bit color      four bit color
    *   seven bit gray       four bit gray          four bit gray
    *   seven bit gray       four bit color         four bit color
    *   seven bit gray       seven bit gray         seven bit gray
    *   seven bit gray       fifteen bit color      seven bit gray
    *   fifteen bit color    any                    unchanged
    * </pre>
    * 
    * @param sourceTile
    *           the source tile from which the pixels will be imported.
    * @param replaceCache
    *           <code>true</code> if the imported pixel values and quality
    *           should replace the cached previous values used for delta
    *           encodings.
    */
   public void importPixels(VideoTile sourceTile, boolean replaceCache)
   {
      short[] sourceBuf;
      // Quality values are ordered from COARSE_GRAYS up to FINE_COLOR, so a source quality not
      // above the desired one needs no reduction.
      int pixelQuality = sourceTile.trueQuality;

      // If this tile does not require reduction, then copy the source
      // pixels into this tile as they are.
      if (pixelQuality <= desiredQuality)
         sourceBuf = sourceTile.pixelBuf;

      // Otherwise, copy the buffer and reduce it. Reuse the source's export
      // buffer if one with the needed quality already exists.
      else if (desiredQuality != VideoTile.COARSE_GRAYS && pixelQuality != VideoTile.FINE_GRAYS)
      {
         // To get here the source is above the desired quality, coarse grays is not desired, and
         // the source is not fine grays. That leaves two cases: fine color into coarse color, and
         // fine color into fine grays. Both copy all 256 source pixels.
         if (desiredQuality == VideoTile.COARSE_COLOR)
         {
            if (sourceTile.exportCCBuf == null)
            {
               // The reduced copy stays attached to the source tile, so later imports at the same
               // quality skip the reduction. It stays there until the source tile's clear, dispose,
               // putEncoding or putPixels returns it to the pool.
               sourceBuf = VideoTile.getWorkingBuffer();
               System.arraycopy(sourceTile.pixelBuf, 0, sourceBuf, 0, VideoTile.FINE_LEN);
               adjustQuality(sourceBuf, pixelQuality, VideoTile.COARSE_COLOR);
               sourceTile.exportCCBuf = sourceBuf;
            }
            else
               sourceBuf = sourceTile.exportCCBuf;
            // This matches what adjustQuality returns for a fine color source, so its return value
            // is not needed.
            pixelQuality = VideoTile.COARSE_COLOR;
         }
         else
         {
            if (sourceTile.exportFGBuf == null)
            {
               sourceBuf = VideoTile.getWorkingBuffer();
               System.arraycopy(sourceTile.pixelBuf, 0, sourceBuf, 0, VideoTile.FINE_LEN);
               adjustQuality(sourceBuf, pixelQuality, VideoTile.FINE_GRAYS);
               sourceTile.exportFGBuf = sourceBuf;
            }
            else
               sourceBuf = sourceTile.exportFGBuf;
            pixelQuality = VideoTile.FINE_GRAYS;
         }
      }
      else
      {
         // Coarse grays result whenever coarse grays are desired. They also result when the source
         // holds fine grays and coarse color is desired, because grays cannot regain color.
         if (sourceTile.exportCGBuf == null)
         {
            sourceBuf = VideoTile.getWorkingBuffer();
            // The source here can be coarse color, and in that case only its 64 pixels are copied.
            System.arraycopy(sourceTile.pixelBuf, 0, sourceBuf, 0,
                  (pixelQuality & VideoTile.FINE_FLAG) == 0 ? VideoTile.COARSE_LEN : VideoTile.FINE_LEN);
            adjustQuality(sourceBuf, pixelQuality, VideoTile.COARSE_GRAYS);
            sourceTile.exportCGBuf = sourceBuf;
         }
         else
            sourceBuf = sourceTile.exportCGBuf;
         pixelQuality = VideoTile.COARSE_GRAYS;
      }

      // The source pixels now have the resulting quality, so they can be
      // copied over directly.
      int pixelLen = ((pixelQuality & VideoTile.FINE_FLAG) == 0 ? VideoTile.COARSE_LEN : VideoTile.FINE_LEN);
      // The pixels are copied out of the source buffer or the shared export buffer, so this tile
      // never keeps a reference to either.
      System.arraycopy(sourceBuf, 0, pixelBuf, 0, pixelLen);
      trueQuality = pixelQuality;
      // With replaceCache, the imported pixels also become the reference for delta encodings at
      // the quality they actually have, which can be lower than the desired quality.
      if (replaceCache)
      {
         System.arraycopy(sourceBuf, 0, prevBuf, 0, pixelLen);
         prevQuality = pixelQuality;
      }
   }

   /**
    * Log overall statistics for all tiles, then the encoder and decoder
    * statistics.
    */
   public static void logStatistics()
   {
      // The counters are reset only when at least one attempt was recorded; the encoder and
      // decoder statistics are logged in every case.
      int attemptsDenom = VideoTile.reductionCCAttempts + VideoTile.reductionCGAttempts + VideoTile.reductionFCAttempts
            + VideoTile.reductionFGAttempts;
      if (attemptsDenom > 0)
      {
         String logMsg;

         logMsg = "VideoTile.avgColorCnts:";
         // The average is rounded to one decimal place: a total of 37 over 3 attempts gives (int)
         // (123.33 + 0.5) / 10.0 = 12.3.
         if (VideoTile.reductionCGAttempts > 0)
            logMsg += " CG="
                  + (int) ((10.0 * VideoTile.colorCGCumCnt / VideoTile.reductionCGAttempts) + 0.5) / 10.0;
         if (VideoTile.reductionCCAttempts > 0)
            logMsg += " CC="
                  + (int) ((10.0 * VideoTile.colorCCCumCnt / VideoTile.reductionCCAttempts) + 0.5) / 10.0;
         if (VideoTile.reductionFGAttempts > 0)
            logMsg += " FG="
                  + (int) ((10.0 * VideoTile.colorFGCumCnt / VideoTile.reductionFGAttempts) + 0.5) / 10.0;
         if (VideoTile.reductionFCAttempts > 0)
            logMsg += " FC="
                  + (int) ((10.0 * VideoTile.colorFCCumCnt / VideoTile.reductionFCAttempts) + 0.5) / 10.0;
         Debug.log(logMsg);

         logMsg = "VideoTile.avgReductions:";
         if (VideoTile.reductionCGAttempts > 0)
            logMsg += " CG="
                  + (int) ((10.0 * VideoTile.reductionCGCumCnt / VideoTile.reductionCGAttempts) + 0.5) / 10.0;
         if (VideoTile.reductionCCAttempts > 0)
            logMsg += " CC="
                  + (int) ((10.0 * VideoTile.reductionCCCumCnt / VideoTile.reductionCCAttempts) + 0.5) / 10.0;
         if (VideoTile.reductionFGAttempts > 0)
            logMsg += " FG="
                  + (int) ((10.0 * VideoTile.reductionFGCumCnt / VideoTile.reductionFGAttempts) + 0.5) / 10.0;
         if (VideoTile.reductionFCAttempts > 0)
            logMsg += " FC="
                  + (int) ((10.0 * VideoTile.reductionFCCumCnt / VideoTile.reductionFCAttempts) + 0.5) / 10.0;
         Debug.log(logMsg);

         VideoTile.colorCCCumCnt = 0;
         VideoTile.colorCGCumCnt = 0;
         VideoTile.colorFCCumCnt = 0;
         VideoTile.colorFGCumCnt = 0;
         VideoTile.reductionCCAttempts = 0;
         VideoTile.reductionCCCumCnt = 0;
         VideoTile.reductionCGAttempts = 0;
         VideoTile.reductionCGCumCnt = 0;
         VideoTile.reductionFCAttempts = 0;
         VideoTile.reductionFCCumCnt = 0;
         VideoTile.reductionFGAttempts = 0;
         VideoTile.reductionFGCumCnt = 0;
      }
      VideoEncoder.logStatistics();
      VideoDecoder.logStatistics();
   }

   /**
    * Preview the pixels in the given image with the current desired quality of
    * the tile. The tiled range of the buffer is overwritten with the pixel
    * colors after they have been converted to this tile's
    * <code>desiredQuality</code>. Unlike the {@link #putPixels} method, this
    * method does not store the pixels in the tile's pixel buffer.
    * 
    * @param argb32Buf
    *           the data buffer whose pixels are previewed in place.
    * @param x
    *           the x coordinate of the top left corner of the tile.
    * @param y
    *           the y coordinate of the top left corner of the tile.
    * @param n
    *           the single dimension of the number of pixels per line within the
    *           buffer.
    */
   public void previewPixels(int[] argb32Buf, int x, int y, int n)
   {
      // All source pixels are read into the working buffer before getPixelsFromBuffer overwrites
      // the same range of argb32Buf, so the preview can be written in place.
      short[] workingBuffer = VideoTile.getWorkingBuffer();
      // Passing false keeps previous pixel values out of the preview, and the tile's own pixelBuf,
      // trueQuality and history are left unchanged.
      putPixelsIntoBuffer(argb32Buf, x, y, n, false, workingBuffer);
      getPixelsFromBuffer(workingBuffer, desiredQuality, argb32Buf, x, y, n);
      // The pooled buffer has FINE_LEN elements, so returning it passes the length check.
      VideoTile.freeWorkingBuffer(workingBuffer);
   }

   /**
    * Put a given pixel encoding into this tile, releasing any export buffers
    * first.
    * 
    * @param encodingBuf
    *           the data buffer from which the encoding of the pixels will be
    *           read.
    * @param encodingOff
    *           the offset into the data buffer at which the encoding begins.
    * @return the value returned by the decoder.
    */
   public int putEncoding(byte[] encodingBuf, int encodingOff)
   {
      // The cached reductions were made from the current pixels, which the decoder is about to
      // replace.
      releaseExportBuffers();
      return decoder.putEncoding(encodingBuf, encodingOff);
   }

   /**
    * Put the pixels of a tiled range of an ARGB buffer into this tile at the
    * desired quality. If the previous pixels are valid for the current quality,
    * pixels that changed only slightly keep their previous values.
    * 
    * @param argb32Buf
    *           the data buffer from which the pixels of the image will be
    *           read.
    * @param x
    *           the x coordinate of the top left corner of the tile.
    * @param y
    *           the y coordinate of the top left corner of the tile.
    * @param n
    *           the single dimension of the number of pixels per line within the
    *           source buffer.
    */
   public void putPixels(int[] argb32Buf, int x, int y, int n)
   {
      // The previous pixels are used only when their quality equals the desired quality of the
      // new pixels.
      // discardHistory, clear and setQuality set prevQuality to INVALID_QUALITY, which matches no
      // quality, so the first put after them stores the new pixels unchanged.
      boolean applyPrevQuality = (desiredQuality == prevQuality);
      putPixelsIntoBuffer(argb32Buf, x, y, n, applyPrevQuality, pixelBuf);
      // The pixels now exist at the desired quality, replacing any lower quality left by
      // importPixels.
      trueQuality = desiredQuality;
      // The cached reductions describe the old pixels, so they go back to the pool.
      releaseExportBuffers();
   }

   /**
    * Convert the pixels from a tiled range of an ARGB buffer to the desired
    * quality and place them into the given tile pixel buffer.
    * 
    * @param argb32Buf
    *           the data buffer from which the pixels of the image will be
    *           read.
    * @param x
    *           the x coordinate of the top left corner of the tile.
    * @param y
    *           the y coordinate of the top left corner of the tile.
    * @param n
    *           the single dimension of the number of pixels per line within the
    *           source buffer.
    * @param applyPrevQuality
    *           <code>true</code> if pixels that differ only slightly from the
    *           previous pixels should keep the previous values.
    * @param pixelBuf
    *           the tile pixel buffer into which the pixels are placed.
    */
   private void putPixelsIntoBuffer(int[] argb32Buf, int x, int y, int n, boolean applyPrevQuality, short[] pixelBuf)
   {
      // Here pixelBuf is the parameter, not the field, while prevBuf is always the field.
      int off = x + y * n;
      // This is the same bounds rule as in getPixelsFromBuffer.
      if (x + VideoTile.TILE_DIM + ((y + VideoTile.TILE_DIM - 1) * n) > argb32Buf.length)
         throw new IllegalArgumentException("Source buffer too small");
      switch (desiredQuality)
      {
         case VideoTile.COARSE_GRAYS:
         case VideoTile.COARSE_COLOR:
         {
            int fineIndex = 0;
            for (int jj = 0; jj < VideoTile.TILE_DIM; jj += 2)
            {
               for (int kk = 0; kk < VideoTile.TILE_DIM; kk += 2)
               {
                  int blue8Sum = 0;
                  int green8Sum = 0;
                  int red8Sum = 0;

                  // Sum the color components of the 2x2 fine pixels that make
                  // up this coarse pixel.
                  for (int mm = 0; mm < 2; mm++)
                     for (int nn = 0; nn < 2; nn++)
                     {
                        // Each sum adds four eight bit channel values, so it lies in 0 through
                        // 1020.
                        int pixel = argb32Buf[off + ((jj + mm) * n) + kk + nn];
                        blue8Sum += pixel & VideoTile.BLUE8_MASK;
                        green8Sum += (pixel >> VideoTile.GREEN8_SHIFT) & VideoTile.BLUE8_MASK;
                        red8Sum += (pixel >> VideoTile.RED8_SHIFT) & VideoTile.BLUE8_MASK;
                     }

                  // If the previous pixels are valid, keep the previous pixel
                  // unless the new one differs from it significantly.
                  if (desiredQuality == VideoTile.COARSE_COLOR)
                  {
                     // Shifting by 5 divides by 4 to average and drops three more bits, giving 0
                     // through 31 without rounding. Four red values of 200 give 800 >> 5 = 25.
                     int blue5 = blue8Sum >> 5;
                     int green5 = green8Sum >> 5;
                     int red5 = red8Sum >> 5;
                     int pixel = ((red5 << VideoTile.RED5_SHIFT) | (green5 << VideoTile.GREEN5_SHIFT) | blue5);
                     if (applyPrevQuality)
                     {
                        int prevPixel = prevBuf[fineIndex];
                        if (pixel != prevPixel)
                        {
                           // A difference below SIG_CC_CHG keeps the previous pixel. One channel
                           // off by 2 (4) or three channels off by 1 (3) keep it, while one
                           // channel off by 3 (9) or two channels off by 2 (8) replace it.
                           if (compareRGB15(pixel, prevPixel) < VideoTile.SIG_CC_CHG)
                              pixel = prevPixel;
                        }
                     }
                     pixelBuf[fineIndex++] = (short) pixel;
                  }
                  else
                  {
                     // Shifting by 3 divides by 4 and drops one bit, giving a seven bit channel.
                     // Four values of 255 give 1020 >> 3 = 127.
                     int blue7 = blue8Sum >> 3;
                     int green7 = green8Sum >> 3;
                     int red7 = red8Sum >> 3;
                     int pixel = (((red7 * VideoTile.GRAY_LEVEL_RED_PCT) + (green7 * VideoTile.GRAY_LEVEL_GREEN_PCT)
                           + (blue7 * VideoTile.GRAY_LEVEL_BLUE_PCT) + 50) / 100);
                     if (applyPrevQuality)
                     {
                        int prevPixel = prevBuf[fineIndex];
                        if (pixel != prevPixel)
                        {
                           // A gray difference below SIG_CG_CHG, that is of at most 3, keeps the
                           // previous gray; a difference of 4 (16) replaces it.
                           if (compareGray7(pixel, prevPixel) < VideoTile.SIG_CG_CHG)
                              pixel = prevPixel;
                        }
                     }
                     pixelBuf[fineIndex++] = (short) pixel;
                  }
               }
            }
            break;
         }
         case VideoTile.FINE_GRAYS:
         {
            int fineIndex = 0;
            for (int ii = 0; ii < VideoTile.TILE_DIM; ii++)
               for (int jj = 0; jj < VideoTile.TILE_DIM; jj++)
               {
                  int pixel = argb32Buf[off + ((ii) * n) + jj];
                  pixel = convertARGB32ToGray7(pixel);
                  if (applyPrevQuality)
                  {
                     int prevPixel = prevBuf[fineIndex];
                     if (pixel != prevPixel)
                     {
                        // The same rule applies with SIG_FG_CHG: gray differences of up to 3 keep
                        // the previous value.
                        if (compareGray7(pixel, prevPixel) < VideoTile.SIG_FG_CHG)
                           pixel = prevPixel;
                     }
                  }
                  pixelBuf[fineIndex++] = (short) pixel;
               }
            break;
         }

         case VideoTile.FINE_COLOR:
         {
            int fineIndex = 0;
            for (int ii = 0; ii < VideoTile.TILE_DIM; ii++)
               for (int jj = 0; jj < VideoTile.TILE_DIM; jj++)
               {
                  int pixel = argb32Buf[off + ((ii) * n) + jj];
                  pixel = convertARGB32ToRGB15(pixel);
                  if (applyPrevQuality)
                  {
                     int prevPixel = prevBuf[fineIndex];
                     if (pixel != prevPixel)
                     {
                        // The same rule applies with SIG_FC_CHG as for coarse color.
                        if (compareRGB15(pixel, prevPixel) < VideoTile.SIG_FC_CHG)
                           pixel = prevPixel;
                     }
                  }
                  pixelBuf[fineIndex++] = (short) pixel;
               }
            break;
         }
         default:
            throw new RuntimeException("Desired tile quality is corrupt");
      }
   }

   /**
    * Release any tile export buffers back into the working buffer pool.
    */
   private void releaseExportBuffers()
   {
      // Each field is set to null after its buffer is returned, so a second call cannot put the
      // same buffer into the pool twice.
      if (exportCCBuf != null)
      {
         VideoTile.freeWorkingBuffer(exportCCBuf);
         exportCCBuf = null;
      }
      if (exportCGBuf != null)
      {
         VideoTile.freeWorkingBuffer(exportCGBuf);
         exportCGBuf = null;
      }
      if (exportFGBuf != null)
      {
         VideoTile.freeWorkingBuffer(exportFGBuf);
         exportFGBuf = null;
      }
   }

   /**
    * Set the desired quality of this tile to the given quality. This method does
    * not alter the actual data in this tile. Changing the quality discards the
    * previous pixels used for delta encodings.
    * 
    * @param newQuality
    *           the desired quality of this tile.
    * @throws IllegalArgumentException
    *            if the quality is not a valid value.
    */
   public void setQuality(int newQuality)
   {
      // The switch only validates: these four values are the only accepted qualities.
      switch (newQuality)
      {
         case VideoTile.COARSE_GRAYS:
            break;
         case VideoTile.COARSE_COLOR:
            break;
         case VideoTile.FINE_GRAYS:
            break;
         case VideoTile.FINE_COLOR:
            break;
         default:
            throw new IllegalArgumentException("Invalid quality: " + String.valueOf(newQuality));
      }
      // Only an actual change discards the history; pixelBuf and trueQuality stay as they are
      // until the next putPixels or import.
      if (newQuality != desiredQuality)
      {
         desiredQuality = newQuality;
         // The previous pixels were not put at the new quality, so they can no longer serve as the
         // delta reference.
         prevQuality = VideoTile.INVALID_QUALITY;
      }
   }

   /** Color conversion map from ordinal to color. */
   protected static final short[] ColorOfOrdinal = new short[32768];

   /** Color conversion map from color to ordinal. */
   protected static final short[] OrdinalOfColor = new short[ColorOfOrdinal.length];

   /**
    * Table used to interpolate coarse pixels up to fine pixels. Each fine pixel
    * has eight entries: up to four pairs of a weight and the index of a coarse
    * pixel, ended by a zero weight. The weights of a fine pixel add up to 225.
    */
   private static final int[] InterpTbl = {
         225, 0, 0, 0, 0, 0, 0, 0, 120, 0, 105, 1, 0, 0, 0, 0, 15, 0, 210, 1, 0, 0, 0, 0, 135, 1,
         90, 2, 0, 0, 0, 0, 30, 1, 195, 2, 0, 0, 0, 0, 150, 2, 75, 3, 0, 0, 0, 0, 45, 2, 180, 3, 0, 0, 0, 0, 165,
         3, 60, 4, 0, 0, 0, 0, 60, 3, 165, 4, 0, 0, 0, 0, 180, 4, 45, 5, 0, 0, 0, 0, 75, 4, 150, 5, 0, 0, 0, 0,
         195, 5, 30, 6, 0, 0, 0, 0, 90, 5, 135, 6, 0, 0, 0, 0, 210, 6, 15, 7, 0, 0, 0, 0, 105, 6, 120, 7, 0, 0,
         0, 0, 225, 7, 0, 0, 0, 0, 0, 0, 120, 0, 105, 8, 0, 0, 0, 0, 64, 0, 56, 1, 56, 8, 49, 9, 8, 0, 112, 1, 7,
         8, 98, 9, 72, 1, 48, 2, 63, 9, 42, 10, 16, 1, 104, 2, 14, 9, 91, 10, 80, 2, 40, 3, 70, 10, 35, 11, 24,
         2, 96, 3, 21, 10, 84, 11, 88, 3, 32, 4, 77, 11, 28, 12, 32, 3, 88, 4, 28, 11, 77, 12, 96, 4, 24, 5, 84,
         12, 21, 13, 40, 4, 80, 5, 35, 12, 70, 13, 104, 5, 16, 6, 91, 13, 14, 14, 48, 5, 72, 6, 42, 13, 63, 14,
         112, 6, 8, 7, 98, 14, 7, 15, 56, 6, 64, 7, 49, 14, 56, 15, 120, 7, 105, 15, 0, 0, 0, 0, 15, 0, 210, 8,
         0, 0, 0, 0, 8, 0, 7, 1, 112, 8, 98, 9, 1, 0, 14, 1, 14, 8, 196, 9, 9, 1, 6, 2, 126, 9, 84, 10, 2, 1, 13,
         2, 28, 9, 182, 10, 10, 2, 5, 3, 140, 10, 70, 11, 3, 2, 12, 3, 42, 10, 168, 11, 11, 3, 4, 4, 154, 11, 56,
         12, 4, 3, 11, 4, 56, 11, 154, 12, 12, 4, 3, 5, 168, 12, 42, 13, 5, 4, 10, 5, 70, 12, 140, 13, 13, 5, 2,
         6, 182, 13, 28, 14, 6, 5, 9, 6, 84, 13, 126, 14, 14, 6, 1, 7, 196, 14, 14, 15, 7, 6, 8, 7, 98, 14, 112,
         15, 15, 7, 210, 15, 0, 0, 0, 0, 135, 8, 90, 16, 0, 0, 0, 0, 72, 8, 63, 9, 48, 16, 42, 17, 9, 8, 126, 9,
         6, 16, 84, 17, 81, 9, 54, 10, 54, 17, 36, 18, 18, 9, 117, 10, 12, 17, 78, 18, 90, 10, 45, 11, 60, 18,
         30, 19, 27, 10, 108, 11, 18, 18, 72, 19, 99, 11, 36, 12, 66, 19, 24, 20, 36, 11, 99, 12, 24, 19, 66, 20,
         108, 12, 27, 13, 72, 20, 18, 21, 45, 12, 90, 13, 30, 20, 60, 21, 117, 13, 18, 14, 78, 21, 12, 22, 54,
         13, 81, 14, 36, 21, 54, 22, 126, 14, 9, 15, 84, 22, 6, 23, 63, 14, 72, 15, 42, 22, 48, 23, 135, 15, 90,
         23, 0, 0, 0, 0, 30, 8, 195, 16, 0, 0, 0, 0, 16, 8, 14, 9, 104, 16, 91, 17, 2, 8, 28, 9, 13, 16, 182, 17,
         18, 9, 12, 10, 117, 17, 78, 18, 4, 9, 26, 10, 26, 17, 169, 18, 20, 10, 10, 11, 130, 18, 65, 19, 6, 10,
         24, 11, 39, 18, 156, 19, 22, 11, 8, 12, 143, 19, 52, 20, 8, 11, 22, 12, 52, 19, 143, 20, 24, 12, 6, 13,
         156, 20, 39, 21, 10, 12, 20, 13, 65, 20, 130, 21, 26, 13, 4, 14, 169, 21, 26, 22, 12, 13, 18, 14, 78,
         21, 117, 22, 28, 14, 2, 15, 182, 22, 13, 23, 14, 14, 16, 15, 91, 22, 104, 23, 30, 15, 195, 23, 0, 0, 0,
         0, 150, 16, 75, 24, 0, 0, 0, 0, 80, 16, 70, 17, 40, 24, 35, 25, 10, 16, 140, 17, 5, 24, 70, 25, 90, 17,
         60, 18, 45, 25, 30, 26, 20, 17, 130, 18, 10, 25, 65, 26, 100, 18, 50, 19, 50, 26, 25, 27, 30, 18, 120,
         19, 15, 26, 60, 27, 110, 19, 40, 20, 55, 27, 20, 28, 40, 19, 110, 20, 20, 27, 55, 28, 120, 20, 30, 21,
         60, 28, 15, 29, 50, 20, 100, 21, 25, 28, 50, 29, 130, 21, 20, 22, 65, 29, 10, 30, 60, 21, 90, 22, 30,
         29, 45, 30, 140, 22, 10, 23, 70, 30, 5, 31, 70, 22, 80, 23, 35, 30, 40, 31, 150, 23, 75, 31, 0, 0, 0, 0,
         45, 16, 180, 24, 0, 0, 0, 0, 24, 16, 21, 17, 96, 24, 84, 25, 3, 16, 42, 17, 12, 24, 168, 25, 27, 17, 18,
         18, 108, 25, 72, 26, 6, 17, 39, 18, 24, 25, 156, 26, 30, 18, 15, 19, 120, 26, 60, 27, 9, 18, 36, 19, 36,
         26, 144, 27, 33, 19, 12, 20, 132, 27, 48, 28, 12, 19, 33, 20, 48, 27, 132, 28, 36, 20, 9, 21, 144, 28,
         36, 29, 15, 20, 30, 21, 60, 28, 120, 29, 39, 21, 6, 22, 156, 29, 24, 30, 18, 21, 27, 22, 72, 29, 108,
         30, 42, 22, 3, 23, 168, 30, 12, 31, 21, 22, 24, 23, 84, 30, 96, 31, 45, 23, 180, 31, 0, 0, 0, 0, 165,
         24, 60, 32, 0, 0, 0, 0, 88, 24, 77, 25, 32, 32, 28, 33, 11, 24, 154, 25, 4, 32, 56, 33, 99, 25, 66, 26,
         36, 33, 24, 34, 22, 25, 143, 26, 8, 33, 52, 34, 110, 26, 55, 27, 40, 34, 20, 35, 33, 26, 132, 27, 12,
         34, 48, 35, 121, 27, 44, 28, 44, 35, 16, 36, 44, 27, 121, 28, 16, 35, 44, 36, 132, 28, 33, 29, 48, 36,
         12, 37, 55, 28, 110, 29, 20, 36, 40, 37, 143, 29, 22, 30, 52, 37, 8, 38, 66, 29, 99, 30, 24, 37, 36, 38,
         154, 30, 11, 31, 56, 38, 4, 39, 77, 30, 88, 31, 28, 38, 32, 39, 165, 31, 60, 39, 0, 0, 0, 0, 60, 24,
         165, 32, 0, 0, 0, 0, 32, 24, 28, 25, 88, 32, 77, 33, 4, 24, 56, 25, 11, 32, 154, 33, 36, 25, 24, 26, 99,
         33, 66, 34, 8, 25, 52, 26, 22, 33, 143, 34, 40, 26, 20, 27, 110, 34, 55, 35, 12, 26, 48, 27, 33, 34,
         132, 35, 44, 27, 16, 28, 121, 35, 44, 36, 16, 27, 44, 28, 44, 35, 121, 36, 48, 28, 12, 29, 132, 36, 33,
         37, 20, 28, 40, 29, 55, 36, 110, 37, 52, 29, 8, 30, 143, 37, 22, 38, 24, 29, 36, 30, 66, 37, 99, 38, 56,
         30, 4, 31, 154, 38, 11, 39, 28, 30, 32, 31, 77, 38, 88, 39, 60, 31, 165, 39, 0, 0, 0, 0, 180, 32, 45,
         40, 0, 0, 0, 0, 96, 32, 84, 33, 24, 40, 21, 41, 12, 32, 168, 33, 3, 40, 42, 41, 108, 33, 72, 34, 27, 41,
         18, 42, 24, 33, 156, 34, 6, 41, 39, 42, 120, 34, 60, 35, 30, 42, 15, 43, 36, 34, 144, 35, 9, 42, 36, 43,
         132, 35, 48, 36, 33, 43, 12, 44, 48, 35, 132, 36, 12, 43, 33, 44, 144, 36, 36, 37, 36, 44, 9, 45, 60,
         36, 120, 37, 15, 44, 30, 45, 156, 37, 24, 38, 39, 45, 6, 46, 72, 37, 108, 38, 18, 45, 27, 46, 168, 38,
         12, 39, 42, 46, 3, 47, 84, 38, 96, 39, 21, 46, 24, 47, 180, 39, 45, 47, 0, 0, 0, 0, 75, 32, 150, 40, 0,
         0, 0, 0, 40, 32, 35, 33, 80, 40, 70, 41, 5, 32, 70, 33, 10, 40, 140, 41, 45, 33, 30, 34, 90, 41, 60, 42,
         10, 33, 65, 34, 20, 41, 130, 42, 50, 34, 25, 35, 100, 42, 50, 43, 15, 34, 60, 35, 30, 42, 120, 43, 55,
         35, 20, 36, 110, 43, 40, 44, 20, 35, 55, 36, 40, 43, 110, 44, 60, 36, 15, 37, 120, 44, 30, 45, 25, 36,
         50, 37, 50, 44, 100, 45, 65, 37, 10, 38, 130, 45, 20, 46, 30, 37, 45, 38, 60, 45, 90, 46, 70, 38, 5, 39,
         140, 46, 10, 47, 35, 38, 40, 39, 70, 46, 80, 47, 75, 39, 150, 47, 0, 0, 0, 0, 195, 40, 30, 48, 0, 0, 0,
         0, 104, 40, 91, 41, 16, 48, 14, 49, 13, 40, 182, 41, 2, 48, 28, 49, 117, 41, 78, 42, 18, 49, 12, 50, 26,
         41, 169, 42, 4, 49, 26, 50, 130, 42, 65, 43, 20, 50, 10, 51, 39, 42, 156, 43, 6, 50, 24, 51, 143, 43,
         52, 44, 22, 51, 8, 52, 52, 43, 143, 44, 8, 51, 22, 52, 156, 44, 39, 45, 24, 52, 6, 53, 65, 44, 130, 45,
         10, 52, 20, 53, 169, 45, 26, 46, 26, 53, 4, 54, 78, 45, 117, 46, 12, 53, 18, 54, 182, 46, 13, 47, 28,
         54, 2, 55, 91, 46, 104, 47, 14, 54, 16, 55, 195, 47, 30, 55, 0, 0, 0, 0, 90, 40, 135, 48, 0, 0, 0, 0,
         48, 40, 42, 41, 72, 48, 63, 49, 6, 40, 84, 41, 9, 48, 126, 49, 54, 41, 36, 42, 81, 49, 54, 50, 12, 41,
         78, 42, 18, 49, 117, 50, 60, 42, 30, 43, 90, 50, 45, 51, 18, 42, 72, 43, 27, 50, 108, 51, 66, 43, 24,
         44, 99, 51, 36, 52, 24, 43, 66, 44, 36, 51, 99, 52, 72, 44, 18, 45, 108, 52, 27, 53, 30, 44, 60, 45, 45,
         52, 90, 53, 78, 45, 12, 46, 117, 53, 18, 54, 36, 45, 54, 46, 54, 53, 81, 54, 84, 46, 6, 47, 126, 54, 9,
         55, 42, 46, 48, 47, 63, 54, 72, 55, 90, 47, 135, 55, 0, 0, 0, 0, 210, 48, 15, 56, 0, 0, 0, 0, 112, 48,
         98, 49, 8, 56, 7, 57, 14, 48, 196, 49, 1, 56, 14, 57, 126, 49, 84, 50, 9, 57, 6, 58, 28, 49, 182, 50, 2,
         57, 13, 58, 140, 50, 70, 51, 10, 58, 5, 59, 42, 50, 168, 51, 3, 58, 12, 59, 154, 51, 56, 52, 11, 59, 4,
         60, 56, 51, 154, 52, 4, 59, 11, 60, 168, 52, 42, 53, 12, 60, 3, 61, 70, 52, 140, 53, 5, 60, 10, 61, 182,
         53, 28, 54, 13, 61, 2, 62, 84, 53, 126, 54, 6, 61, 9, 62, 196, 54, 14, 55, 14, 62, 1, 63, 98, 54, 112,
         55, 7, 62, 8, 63, 210, 55, 15, 63, 0, 0, 0, 0, 105, 48, 120, 56, 0, 0, 0, 0, 56, 48, 49, 49, 64, 56, 56,
         57, 7, 48, 98, 49, 8, 56, 112, 57, 63, 49, 42, 50, 72, 57, 48, 58, 14, 49, 91, 50, 16, 57, 104, 58, 70,
         50, 35, 51, 80, 58, 40, 59, 21, 50, 84, 51, 24, 58, 96, 59, 77, 51, 28, 52, 88, 59, 32, 60, 28, 51, 77,
         52, 32, 59, 88, 60, 84, 52, 21, 53, 96, 60, 24, 61, 35, 52, 70, 53, 40, 60, 80, 61, 91, 53, 14, 54, 104,
         61, 16, 62, 42, 53, 63, 54, 48, 61, 72, 62, 98, 54, 7, 55, 112, 62, 8, 63, 49, 54, 56, 55, 56, 62, 64,
         63, 105, 55, 120, 63, 0, 0, 0, 0, 225, 56, 0, 0, 0, 0, 0, 0, 120, 56, 105, 57, 0, 0, 0, 0, 15, 56, 210,
         57, 0, 0, 0, 0, 135, 57, 90, 58, 0, 0, 0, 0, 30, 57, 195, 58, 0, 0, 0, 0, 150, 58, 75, 59, 0, 0, 0, 0,
         45, 58, 180, 59, 0, 0, 0, 0, 165, 59, 60, 60, 0, 0, 0, 0, 60, 59, 165, 60, 0, 0, 0, 0, 180, 60, 45, 61,
         0, 0, 0, 0, 75, 60, 150, 61, 0, 0, 0, 0, 195, 61, 30, 62, 0, 0, 0, 0, 90, 61, 135, 62, 0, 0, 0, 0, 210,
         62, 15, 63, 0, 0, 0, 0, 105, 62, 120, 63, 0, 0, 0, 0, 225, 63, 0, 0, 0, 0, 0, 0
   };

   /** Cumulative color count of coarse color reductions. */
   private static int colorCCCumCnt = 0;

   /** Cumulative color count of coarse gray reductions. */
   private static int colorCGCumCnt = 0;

   /** Cumulative color count of fine color reductions. */
   private static int colorFCCumCnt = 0;

   /** Cumulative color count of fine gray reductions. */
   private static int colorFGCumCnt = 0;

   /** Number of coarse color reduction attempts. */
   private static int reductionCCAttempts = 0;

   /** Cumulative number of coarse color reductions. */
   private static int reductionCCCumCnt = 0;

   /** Number of coarse gray reduction attempts. */
   private static int reductionCGAttempts = 0;

   /** Cumulative number of coarse gray reductions. */
   private static int reductionCGCumCnt = 0;

   /** Number of fine color reduction attempts. */
   private static int reductionFCAttempts = 0;

   /** Cumulative number of fine color reductions. */
   private static int reductionFCCumCnt = 0;

   /** Number of fine gray reduction attempts. */
   private static int reductionFGAttempts = 0;

   /** Cumulative number of fine gray reductions. */
   private static int reductionFGCumCnt = 0;

   static
   {
      int jj;

      // Map NewBitPos[i]=j says to put input bit position i at output bit position j.
      int[] NewBitPos = { 0, 10, 5, 1, 11, 6, 2, 12, 7, 3, 13, 8, 4, 14, 9, };

      // NewBitPos is a permutation of bit positions 0 through 14, so each of the 32768 fifteen bit
      // colors maps to a different ordinal, and the two tables are exact inverses:
      // ColorOfOrdinal[OrdinalOfColor[c]] == c. Color 2, which has only bit 1 set, becomes ordinal
      // 1 << 10 = 1024. Every value stays below 32768, so it fits a positive short.
      for (int ii = 0; ii < VideoTile.OrdinalOfColor.length; ii++)
      {
         jj = 0;
         for (int kk = 0; kk < NewBitPos.length; kk++)
         {
            // Bit kk of the color is copied to bit NewBitPos[kk] of the ordinal.
            int bitVal = ((ii & (1 << kk)) == 0) ? 0 : 1;
            jj |= (bitVal << NewBitPos[kk]);
         }
         VideoTile.OrdinalOfColor[ii] = (short) jj;
         VideoTile.ColorOfOrdinal[jj] = (short) ii;
      }
   }

   /** Maximum number of buffers that will be kept in the buffer stack. */
   private static final int MAX_FREE_WORKING_BUFS = 2048;

   /** Count of the number of working buffers that are on the stack. */
   private static int freeWorkingBufCnt = 0;

   /** Stack of buffers that can be used to export tile data at a lower quality. */
   private static Object[] workingBufStack = new Object[MAX_FREE_WORKING_BUFS];
}
