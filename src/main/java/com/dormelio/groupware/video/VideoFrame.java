package com.dormelio.groupware.video;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

/**
 * This encapsulates a video image frame.
 */
public class VideoFrame
{
   /**
    * Means no quality has been set yet. It cannot be sent, because the header field holds only 0
    * to 7.
    */
   public static final int INVALID_QUALITY = -1;

   private static final int GRAYS = 0;
   private static final int COLOR = 1;

   private static final int UNCHANGED_PFX = 0;
   private static final int UNCHANGED_SMALL_PFX_SIZE = 3;
   private static final int UNCHANGED_LARGE_PFX_SIZE = 6;
   private static final int UNCHANGED_SMALL_CODE_SIZE = 6;
   private static final int UNCHANGED_SMALL_CNT_SIZE = 3;
   private static final int UNCHANGED_LARGE_CODE_SIZE = 12;
   private static final int UNCHANGED_LARGE_CNT_SIZE = 6;

   /**
    * The largest small and large run counts, 7 and 63.
    */
   private static final int UNCHANGED_MAX_SMALL_CNT = (1 << UNCHANGED_SMALL_CNT_SIZE) - 1;
   private static final int UNCHANGED_MAX_LARGE_CNT = (1 << UNCHANGED_LARGE_CNT_SIZE)- 1;

   private static final int IGNORE_NO_CHANGES = 1;
   private static final int IGNORE_SMALL_CHANGES = 25;

   /** Every block whose index matches the frame count modulo this value is refreshed precisely. */
   private static final int ENCODING_REFRESH_MODULUS = 30;

   /** Maximum time between frames (in milliseconds) for the average filter to be used. */
   private static final int MAX_AVERAGE_MILLIS = 40;

   public static final int COARSE_RES = 0;
   public static final int MEDIUM_RES = 1;
   public static final int FINE_RES = 2;

   public static final int FINE_WIDTH = 320;
   public static final int FINE_HEIGHT = 240;

   /**
    * A quality is its resolution shifted left one bit, ORed with a fidelity bit. This gives
    * COARSE_GRAYS = 0 through FINE_COLOR = 5, which fits the 3-bit header.
    */
   private static final int RES_SHIFT = 1;    // corresponding shift of quality from res
   private static final int FIDELITY_MASK = 1;// mask for quality fidelity

   /** Image quality size in bits. */
   private static final int FRAME_QUALITY_SIZE = 3;

   public static final int COARSE_GRAYS = COARSE_RES << RES_SHIFT | GRAYS;
   public static final int COARSE_COLOR = COARSE_RES << RES_SHIFT | COLOR;
   public static final int MEDIUM_GRAYS = MEDIUM_RES << RES_SHIFT | GRAYS;
   public static final int MEDIUM_COLOR = MEDIUM_RES << RES_SHIFT | COLOR;
   public static final int   FINE_GRAYS =   FINE_RES << RES_SHIFT | GRAYS;
   public static final int   FINE_COLOR =   FINE_RES << RES_SHIFT | COLOR;

   /** The width and height of a block. */
   private static final int BLOCK_DIM = 8;

   /**
    * 40 x 30 = 1200 blocks, enough for any quality.
    */
   public static final int MAX_BLOCKS_PER_FRAME = (FINE_WIDTH / (BLOCK_DIM))
                                                * (FINE_HEIGHT / (BLOCK_DIM));

   /**
    * The store of video blocks. These are indexed in block row-major order.
    * <p>The blocks are required by a full frame and the array length is the
    * number of blocks in a frame for the fine resolution considering the
    * block dimension. Note, the number of blocks required is determined
    * by the current quality of the frame.</p>
    */
   private VideoBlock[] blockStore = new VideoBlock[MAX_BLOCKS_PER_FRAME];

   /**
    * This is always blockColCnt x blockRowCnt. Entries below it are non-null once a true quality
    * is set.
    */
   private int blockCnt = 0;
   private int blockColCnt = 0;
   private int blockRowCnt = 0;
   private int desiredQuality = FINE_COLOR;
   private long lastFilterTime = 0;
   private long lastQualityFavoredTime = 0;
   private int trueQuality = INVALID_QUALITY;

   /**
    * Creates a new instance of VideoFrame
    */
   public VideoFrame()
   {
      // NOP
   }

   /**
    * Clears the resources of this video frame.
    */
   public synchronized void clear()
   {
      // Blocks are cleared but kept. Resetting the true quality makes the next get call lay the
      // frame out again at the desired quality.
      for (int bi = 0; bi < blockCnt; bi++)
         blockStore[bi].clear();

      trueQuality = INVALID_QUALITY;
   }

   /**
    * Converts an RGB pixel image to half resolution using a 2X2 average
    * @param width    the width of image (in pixels)
    * @param height   the height of image (in line)
    * @param pixels   the RGB pixel image to be reduced. The output is in a
    * smaller region packed to the upper left.
    */
   private void convertImageToHalfScale(int width, int height,int[] pixels)
   {
      // All images should be 8X8 block aligned
      int outPix = 0;
      // This works in place, because each output index is below every input index still to be
      // read. Width and height must be even. Example: 320 x 240 becomes 160 x 120 in the first
      // 19200 entries.
      for (int li = 0; li < height; li += 2)
      {
         for (int xi = 0; xi < width; xi += 2)
         {
            // Average block and replace in line
            int inPix = li * width + xi;
            int blue = 0;
            int green = 0;
            int red = 0;
            for (int yj = 0; yj < 2; yj++)
            {
               for (int xj = 0; xj < 2; xj++)
               {
                  int pixel = pixels[inPix + xj];
                  blue += pixel & BYTE_MASK;
                  green += (pixel >> GREEN_SHIFT) & BYTE_MASK;
                  red += (pixel >> RED_SHIFT) & BYTE_MASK;
                                }
               inPix += width;   // advance to next line
            }
            // Rounded average of four samples. Example: 10, 11, 12 and 13 sum to 46, and (46 + 2)
            // >> 2 = 12.
            pixels[outPix++] = ((red + 2) >> 2 << RED_SHIFT)
                               | ((green + 2) >> 2 << GREEN_SHIFT)
                               | ((blue + 2) >> 2);
         }
      }
   }

   /**
    * Converts an RGB pixel image to quarter resolution using a 4X4 average
    * @param width    the width of image (in pixels)
    * @param height   the height of image (in line)
    * @param pixels   the RGB pixel image to be reduced. The output is in a smaller
    * region packed to the upper left.
    */
   private void convertImageToQuarterScale(int width, int height, int[] pixels)
   {
    // All images should be 8X8 block aligned
      int outPix = 0;
      for (int li = 0; li < height; li += 4)
      {
         for (int xi = 0; xi < width; xi += 4)
         {
               // Average block and replace in line
            int inPix = li * width + xi;
            int blue = 0;
            int green = 0;
            int red = 0;
            for (int yj = 0; yj < 4; yj++)
            {
               for (int xj = 0; xj < 4; xj++)
               {
                  int pixel = pixels[inPix + xj];
                  blue += pixel & BYTE_MASK;
                  green += (pixel >> GREEN_SHIFT) & BYTE_MASK;
                  red += (pixel >> RED_SHIFT) & BYTE_MASK;

               }
               inPix += width;   // advance to next line
            }
            // Rounded average of sixteen samples. Width and height must be multiples of 4.
            // Example: 320 x 240 becomes 80 x 60.
            pixels[outPix++] = ((red + 8) >> 4 << RED_SHIFT)
                               | ((green + 8) >> 4 << GREEN_SHIFT)
                               | ((blue + 8) >> 4);
         }
      }
   }

   /**
    * Discards the history of all blocks in this frame.
    */
   public synchronized void discardHistory()
   {
      for (int bi = 0; bi < blockCnt; bi++)
         blockStore[bi].discardHistory();
   }

   /**
    * Eliminate the block aliasing between blocks in the image<br>
    * @param pixels intermediate pixel buffer (width *height)
    * @param width width of frame
    * @param height height of frame
    */
   private void deblockingFilter (int[] pixels, int width, int height)
   {
      int inPix;
      int blue;
      int green;
      int red;
      int blue2;
      int green2;
      int red2;
      int pixel;
      int pixel2;
      int newval;

      // Deblock on vertical block edges
      for (int xi = BLOCK_DIM; xi < width; xi += BLOCK_DIM) // skip left edge
      {
         for (int yi = 0; yi < height; yi++)
         {
            inPix = yi * width + xi - 1;
            pixel = pixels[inPix];
            blue = (pixel) & BYTE_MASK;
            green = (pixel >> GREEN_SHIFT) & BYTE_MASK;
            red = (pixel >> RED_SHIFT) & BYTE_MASK;
            int outPix2 = inPix + 1;
            pixel2 = pixels[outPix2];
            blue2 = (pixel2) & BYTE_MASK;
            green2 = (pixel2 >> GREEN_SHIFT) & BYTE_MASK;
            red2 = (pixel2 >> RED_SHIFT) & BYTE_MASK;

            // output pixels
            newval = ((3 * blue + blue2 + 2) / 4);
            int newX2 = ((blue + 3 * blue2 + 2) / 4);
            int newX4 = ((3 * green + green2 + 2) / 4);
            blue2 = ((green + 3 * green2 + 2) / 4);
            green = newX4;
            green2 = blue2;

            newX4 = ((3 * red + red2 + 2) / 4);
            blue2 = ((red + 3 * red2 + 2) / 4);
            red = newX4;
            red2 = blue2;
            blue = newval;
            blue2 = newX2;
            // The top byte of each pixel is always left zero.
            pixels[inPix] = blue + (green << GREEN_SHIFT)
                            + (red << RED_SHIFT);
            pixels[outPix2] = blue2 + (green2 << GREEN_SHIFT)
                              + (red2 << RED_SHIFT);
         }
      }

      // Deblock on horizontal block edges
      for (int yi = BLOCK_DIM; yi < height; yi += BLOCK_DIM) // skip top edge
      {
         for (int xi = 0; xi < width; xi++)
         {
            inPix = yi * width + xi;
            pixel = pixels[inPix];
            blue = (pixel) & BYTE_MASK;
            green = (pixel >> GREEN_SHIFT) & BYTE_MASK;
            red = (pixel >> RED_SHIFT) & BYTE_MASK;
            int outPix2 = inPix - width;  // point to line above
            pixel2 = pixels[outPix2];
            blue2 = (pixel2) & BYTE_MASK;
            green2 = (pixel2 >> GREEN_SHIFT) & BYTE_MASK;
            red2 = (pixel2 >> RED_SHIFT) & BYTE_MASK;
            newval = ((3 * blue + blue2 + 2) / 4);

            // output pixels
            int newX2 = ((blue + 3 * blue2 + 2) / 4);
            int newX4 = ((3 * green + green2 + 2) / 4);
            blue2 = ((green + 3 * green2 + 2) / 4);
            green = newX4;
            green2 = blue2;
            newX4 = ((3 * red + red2 + 2) / 4);
            blue2 = ((red + 3 * red2 + 2) / 4);
            red = newX4;
            red2 = blue2;
            blue = newval;
            blue2 = newX2;
            pixels[inPix] = blue + (green << GREEN_SHIFT)
                            + (red << RED_SHIFT);
            pixels[outPix2] = blue2 + (green2 << GREEN_SHIFT)
                              + (red2 << RED_SHIFT);
         }
      }
   }

   /**
    * Disposes resources associated with this frame.
    * @see #clear
    */
   public synchronized void dispose()
   {
      // Every allocated block goes back to the VideoBlock pool, including those beyond blockCnt.
      // The frame then returns to its initial defaults.
      for (int i = 0; i < blockStore.length; i++)
      {
         if (blockStore[i] != null)
         {
            VideoBlock.freeVideoBlock(blockStore[i]);
            blockStore[i] = null;
         }
      }

      for (int i = 0; i < importBlocks.length; i++)
         importBlocks[i] = null;

      blockCnt = 0;
      blockColCnt = 0;
      blockRowCnt = 0;
      desiredQuality = FINE_COLOR;
      lastFilterTime = 0;
      trueQuality = INVALID_QUALITY;
   }

   /**
    * Gets this frame as an encoding.
    * <p>In the event that the frame has a set of completely unchanged blocks,
    * an encoding is provided with those blocks omitted. Trailing unchanged
    * blocks are left out of the encoding.</p>
    * @param refreshAll whether even small changes of every block must be
    * encoded (true) or not (false)
    * @param buffer encoding result (or null to omit)
    * @return the actual encoding length (in bytes)
    */
   public synchronized int getEncoding(boolean refreshAll, byte[] buffer)
   {
      // A frame with no true quality yet is first laid out at the desired quality, so blockRowCnt
      // and blockColCnt are valid for the loops.
      if (trueQuality == INVALID_QUALITY)
         setTrueQuality(desiredQuality);

      int blockIndex = -1;
      int bitIndex = 0;
      // Rotating refresh. In each encoding, the blocks whose index modulo 30 equals the
      // sent-encoding count modulo 30 are held to the strict threshold, so every block gets one
      // precise encoding per 30 sent encodings. The count is static, shared by all frames, and
      // zeroed by logStatistics, which restarts the rotation.
      int encodingIndex = (int) (sentEncodingCnt % ENCODING_REFRESH_MODULUS);

      int unchangedLength = 0;

      // A null buffer means a length-only pass. Bits are counted but not written, and
      // sentEncodingCnt is not advanced, so a following real call refreshes the same blocks.
      if (buffer != null)
                VideoBlock.putBitField(buffer, bitIndex, FRAME_QUALITY_SIZE, trueQuality);

      bitIndex += FRAME_QUALITY_SIZE;

            int completeBitLen = bitIndex;      // a portion of the buffer up to this size is complete

         for (int row = 0; row < blockRowCnt; row++)
         {
            for (int col = 0; col < blockColCnt; col++)
            {
               blockIndex++;
               sentBlkCnt++;

               int startIndex = bitIndex + ((unchangedLength < 1) ? 0
                                    : ((unchangedLength > UNCHANGED_MAX_SMALL_CNT) ? UNCHANGED_LARGE_CODE_SIZE
                                                                                   : UNCHANGED_SMALL_CODE_SIZE));

               // Unless explicitly disabled, ensure new blocks appear in frame.
               int ignoreErrors = ((refreshAll || (blockIndex % ENCODING_REFRESH_MODULUS) == encodingIndex) ? IGNORE_NO_CHANGES
                                                                                                            : IGNORE_SMALL_CHANGES);

               int hashCode = blockStore[blockIndex].getEncoding(ignoreErrors, buffer, startIndex);

               // A positive return is taken as the block's encoded length in bits; zero or less
               // counts the block as unchanged.
               if (hashCode > 0)
               {
                  // Runs of 8 to 63 blocks use the 12-bit large code, and runs of 1 to 7 use the
                  // 6-bit small code. The small count is never zero, so it can never form the six
                  // zero bits the decoder reads as a large prefix.
                  if (unchangedLength > UNCHANGED_MAX_SMALL_CNT)
                  {
                     if (buffer != null)
                        VideoBlock.putBitField(buffer, bitIndex, UNCHANGED_LARGE_PFX_SIZE, 0);

                     bitIndex += UNCHANGED_LARGE_PFX_SIZE;

                     if (buffer != null)
                        VideoBlock.putBitField(buffer, bitIndex, UNCHANGED_LARGE_CNT_SIZE, unchangedLength);

                     bitIndex += UNCHANGED_LARGE_CNT_SIZE;

                     if (buffer != null)
                     {
                        sentUnchangedBlkCnt += unchangedLength;
                        sentUnchangedBlkRunCnt++;
                     }
                     unchangedLength = 0;
                  }
                  else if (unchangedLength > 0)
                  {
                     if (buffer != null)
                        VideoBlock.putBitField(buffer, bitIndex, UNCHANGED_SMALL_PFX_SIZE, 0);

                     bitIndex += UNCHANGED_SMALL_PFX_SIZE;

                     if (buffer != null)
                        VideoBlock.putBitField(buffer, bitIndex, UNCHANGED_SMALL_CNT_SIZE, unchangedLength);

                     bitIndex += UNCHANGED_SMALL_CNT_SIZE;

                     if (buffer != null)
                     {
                        sentUnchangedBlkCnt += unchangedLength;
                        sentUnchangedBlkRunCnt++;
                     }
                     unchangedLength = 0;
                  }
                  bitIndex += hashCode;      // a portion of the buffer up to this index is complete
                  completeBitLen = bitIndex;
               } // end if changed block
               else
               {
                  // A run may count at most 63 blocks. On the 64th unchanged block a full 63-block
                  // run is emitted and the count restarts at 1.
                  if (++unchangedLength > UNCHANGED_MAX_LARGE_CNT)
                  {
                     if (buffer != null)
                        VideoBlock.putBitField(buffer, bitIndex, UNCHANGED_LARGE_PFX_SIZE, 0);

                     bitIndex += UNCHANGED_LARGE_PFX_SIZE;

                     if (buffer != null)
                        VideoBlock.putBitField(buffer, bitIndex, UNCHANGED_LARGE_CNT_SIZE, UNCHANGED_MAX_LARGE_CNT);

                     bitIndex += UNCHANGED_LARGE_CNT_SIZE;

                     if (buffer != null)
                     {
                        sentUnchangedBlkCnt += UNCHANGED_MAX_LARGE_CNT;
                        sentUnchangedBlkRunCnt++;
                     }
                     unchangedLength -= UNCHANGED_MAX_LARGE_CNT;
                  }

               }
            } // end for colCnt
         } // end for rowCnt

      // Trailing unchanged blocks are dropped by rolling back to the end of the last changed
      // block. This includes any 63-block runs already flushed after it. The decoder leaves those
      // blocks as they were.
      bitIndex = completeBitLen;

      // Pad to a whole byte with zero bits. Example: 1003 bits need 5 fill bits, giving 1008 bits,
      // or 126 bytes.
      int fillLength = ((bitIndex + 7) / 8) * 8 - bitIndex;

      // ensure that encoding is a byte multiple
      if (fillLength > 0)
      {
         if (buffer != null)
            VideoBlock.putBitField(buffer, bitIndex, fillLength, 0);

         bitIndex += fillLength;
      }

      int encodingLen = bitIndex / 8;

      if (buffer != null)
      {
         sentEncodingCnt++;
         sentEncodingCumLen += encodingLen;
         // The pixel count includes padded lines. At coarse resolution it is 80 x 64 = 5120, not
         // 80 x 60.
         sentPixelCnt += (long) (blockRowCnt * blockColCnt * BLOCK_DIM * BLOCK_DIM);
      }
      return encodingLen;
   }


   /**
    * Gets the height for a resolution
    * @param resIndex important resolution index (e.g., FINE_RES, etc.)
    * @return the height (in lines)
    */
   public static int getHeight(int resIndex)
   {
      int height;

      switch (resIndex)
      {
         case (COARSE_RES):
           height = 60;
           break;
         case (MEDIUM_RES):
           height = 120;
           break;
         case (FINE_RES):
           height = FINE_HEIGHT;
           break;
         default:
           throw new IllegalArgumentException("Invalid res: " + resIndex);
      }
      return height;
   }

   /**
    * Gets the maximum encoding length for the finest quality
    * <p>This is used to determine the required buffer size for a frame.</p>
    * @return max encoding length (in bytes)
    */
   public static int getMaxEncodingLength()
   {
      return getMaxEncodingLength(FINE_COLOR);
   }

   /**
    * Gets the maximum encoding length for a quality
    * <p>This is used to determine the required buffer size for a frame.</p>
    * @param quality of next frame (e.g., COARSE_GRAYS, etc.)
    * @return max encoding length (in bytes)
    */
   public static int getMaxEncodingLength(int quality)
   {
      int maxEncodingLength;

      // Unknown values throw, including INVALID_QUALITY.
      switch (quality)
      {
         case (COARSE_GRAYS):
            maxEncodingLength = 5360;
            break;
         case (COARSE_COLOR):
            maxEncodingLength = 15760;
            break;
         case (MEDIUM_GRAYS):
            maxEncodingLength = 20100;
            break;
         case (MEDIUM_COLOR):
            maxEncodingLength = 59100;
            break;
         case (FINE_GRAYS):
            maxEncodingLength = 80400;
            break;
         case (FINE_COLOR):
            maxEncodingLength = 236400;
            break;
         default:
            throw new IllegalArgumentException("Invalid quality: " + quality);
      }
      return (maxEncodingLength);
   }

   /**
    * Gets this frame as uncompressed pixels (RGB).
    * <p>The array should be at large enough to hold the number of pixels
    * required for the true quality of this frame. The function
    * {@link #getHeight} and {@link #getWidth} may be used to determine
    * the required array length.</p>
    * @param pixels a pixel array in which to place the pixels
    * @return the frame's resolution (COARSE_RES, MEDIUM_RES or FINE_RES)
    */
   public synchronized int getPixels(int[] pixels)
   {
      if (trueQuality == INVALID_QUALITY)
         setTrueQuality(desiredQuality);

      int blockIndex = 0;
      int blockRow = blockRowCnt;
      int blockCol = blockColCnt;
      int pixHeight = blockRow * BLOCK_DIM;
      int pixWidth = blockCol * BLOCK_DIM;

      for (int bi = 0; bi < pixHeight; bi += BLOCK_DIM) // iterate over each row of blocks
      {
         for (int bj = 0; bj < pixWidth; bj += BLOCK_DIM) // iterate over each block of the row
         {
            // This writes blockRowCnt x 8 lines of blockColCnt x 8 pixels. At coarse resolution
            // that is 64 lines of 80, so the array needs 5120 entries.
            blockStore[blockIndex++].getPixels(pixels, bj, bi, pixWidth);
         }
      }
      if (!VideoDebug.NO_DEBLOCKING_FILTER.isEnabled())
         deblockingFilter(pixels, pixWidth, pixHeight);

      // The resolution index is the quality without its fidelity bit. Example: MEDIUM_COLOR (3)
      // gives MEDIUM_RES (1).
      return trueQuality >> RES_SHIFT;
   }

   /**
    * Gets the desired quality of this frame.
    * <p>The desired quality of a frame is that set last by
    * {@link #setQuality}. The true quality of a frame may differ.</p>
    * <p>The return value will be the one of the constants COARSE_GRAYS,
    * COARSE_COLOR, MEDIUM_GRAYS, MEDIUM_COLOR, FINE_GRAYS or FINE_COLOR (default).</p>
    * @return the desired quality value
    * @see <a href="#getTrueQuality">getTrueQuality</a>
    * @see #setQuality
    */
   public synchronized int getQuality()
   {
      return desiredQuality;
   }

   /**
    * Gets the short name of a quality value.
    * @param quality the quality value for which the name is desired
    * @return "CG", etc.
    */
   public static String getQualityName(int quality)
   {
      String name;

      switch (quality)
      {
         case COARSE_GRAYS:
         {
            name = "CG";
            break;
         }

         case COARSE_COLOR:
         {
            name = "CC";
            break;
         }

         case MEDIUM_GRAYS:
         {
            name = "MG";
            break;
         }

         case MEDIUM_COLOR:
         {
            name = "MC";
            break;
         }

         case FINE_GRAYS:
         {
            name = "FG";
            break;
         }

         case FINE_COLOR:
         {
            name = "FC";
            break;
         }

         // Unlike the other lookups, an unknown quality gives text rather than an exception.
         default:
         {
            name = "Invalid Quality: " + quality;
            break;
         }
      }

      return name;
   }

   /**
    * Gets the actual quality of this frame.
    * <p>The true quality of a frame may differ from that desired.</p>
    * <p>The return value will be the one of the constants COARSE_GRAYS,
    * COARSE_COLOR, MEDIUM_GRAYS, MEDIUM_COLOR, FINE_GRAYS or FINE_COLOR,
    * or INVALID_QUALITY if none has been set yet.</p>
    * @return the true quality value
    * @see <a href="#getQuality">getQuality</a>
    */
   public synchronized int getTrueQuality()
   {
      return trueQuality;
   }

   /**
    * Gets the width for a resolution
    * @param resIndex important resolution index (e.g., FINE_RES, etc.)
    * @return the width (in pixels)
    */
   public static int getWidth(int resIndex)
   {
      int width;

      switch (resIndex)
      {
         case (COARSE_RES):
         {
            width = 80;
            break;
         }

         case (MEDIUM_RES):
         {
            width = 160;
            break;
         }

         case (FINE_RES):
         {
            width = FINE_WIDTH;
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid res: " + resIndex);
         }
      }

      return width;
   }

   // Buffer for use while importing blocks.
   private VideoBlock[] importBlocks = new VideoBlock[16];

   /**
    * Imports pixels of a source frame.
    * <p>The source blocks are resampled where the source resolution is
    * greater than the desired resolution of this frame.</p>
    * @param sourceFrame the frame to be imported into this frame
    * @param copyDiffs passed on to the blocks of this frame when importing
    */
   public synchronized void importPixels(VideoFrame sourceFrame, boolean copyDiffs)
   {
      VideoBlock[] sourceBlockStore = sourceFrame.blockStore;
      int bi, ij, bik, rowIdx;
      int sRow, sCol;

      int sourceTrueQuality = sourceFrame.trueQuality;
      // Quality values order resolution first, then fidelity. A lower or equal value means a
      // source of lower resolution, or of the same resolution with no more fidelity. Such a source
      // is copied block for block, and this frame takes on the source's quality.
      if (sourceTrueQuality <= desiredQuality)
      {
         // No need to resample source quality for fewer pixels
         setTrueQuality(sourceTrueQuality);
         // setTrueQuality must run before these loops, because it sets blockCnt and the column and
         // row counts they use.
         for (bi = 0; bi < blockCnt; bi++) // iterate over each block
            blockStore[bi].importPixels(sourceBlockStore[bi], copyDiffs);
      }
      else if ((sourceTrueQuality >> RES_SHIFT)
               == (desiredQuality >> RES_SHIFT))
      {
         // No need to resample source quality for same res pixels
         setTrueQuality(desiredQuality);
         for (bi = 0; bi < blockCnt; bi++) // iterate over each block
            blockStore[bi].importPixels(sourceBlockStore[bi], copyDiffs);
      }
      else if (((sourceTrueQuality >> RES_SHIFT) == FINE_RES)
               && ((desiredQuality >> RES_SHIFT) == COARSE_RES))
      {
         // Resample source image by 16:1 fine-to-coarse
         if ((sourceTrueQuality & FIDELITY_MASK)
             > (desiredQuality & FIDELITY_MASK))
            setTrueQuality(desiredQuality);
         else  // desired frame has greater or equal fidelity
            setTrueQuality(((desiredQuality >> RES_SHIFT) << RES_SHIFT)
                           | (sourceTrueQuality & FIDELITY_MASK));
         bi = 0;
         // The target has 10 columns and the source has 40. One target block row spans four source
         // rows (4 x 40 = 160 entries), and each target column spans four source columns. Example:
         // target row 1, column 2 starts at source index 168, then 208, 248 and 288.
         for (sRow = 0, rowIdx = 0; rowIdx < blockRowCnt; sRow += (blockColCnt << 4), rowIdx++)
         {
            for (sCol = sRow, ij = 0; ij < blockColCnt; sCol += 4, ij++)
            {
               bik = sCol;
               importBlocks[0] = sourceBlockStore[bik];
               importBlocks[1] = sourceBlockStore[bik + 1];
               importBlocks[2] = sourceBlockStore[bik + 2];
               importBlocks[3] = sourceBlockStore[bik + 3];
               bik += (blockColCnt << 2);
               // The last coarse block row covers lines 56 to 63, and lines 60 to 63 have no
               // source. Source rows 30 and 31 start at 1200 and 1240, past the 1200-entry store,
               // so their slots are passed as null.
               if (bik < sourceBlockStore.length)
               {
                  importBlocks[4] = sourceBlockStore[bik];
                  importBlocks[5] = sourceBlockStore[bik + 1];
                  importBlocks[6] = sourceBlockStore[bik + 2];
                  importBlocks[7] = sourceBlockStore[bik + 3];
               }
               else
                  importBlocks[4] = importBlocks[5] = importBlocks[6] = importBlocks[7] = null;
               bik += (blockColCnt << 2);
               if (bik < sourceBlockStore.length)
               {
                  importBlocks[8] = sourceBlockStore[bik];
                  importBlocks[9] = sourceBlockStore[bik + 1];
                  importBlocks[10] = sourceBlockStore[bik + 2];
                  importBlocks[11] = sourceBlockStore[bik + 3];
               }
               else
                  importBlocks[8] = importBlocks[9] = importBlocks[10] = importBlocks[11] = null;
               bik += (blockColCnt << 2);
               if (bik < sourceBlockStore.length)
               {
                  importBlocks[12] = sourceBlockStore[bik];
                  importBlocks[13] = sourceBlockStore[bik + 1];
                  importBlocks[14] = sourceBlockStore[bik + 2];
                  importBlocks[15] = sourceBlockStore[bik + 3];
               }
               else
                  importBlocks[12] = importBlocks[13] = importBlocks[14] = importBlocks[15] = null;
               blockStore[bi++].importPixelsReducing16To1(importBlocks, copyDiffs);
            }
         }
         // Clear the scratch slots so the frame holds no references to the source's blocks.
         for (int i = 0; i < 16;i++)
            importBlocks[i] = null;
      }
      else // fine-to-medium or medium-to-coarse
      {
         // Resample source image by 4:1
         if ((sourceTrueQuality & FIDELITY_MASK)
             > (desiredQuality & FIDELITY_MASK))
            setTrueQuality(desiredQuality);
         else  // desired frame has greater or equal fidelity
            setTrueQuality(((desiredQuality >> RES_SHIFT) << RES_SHIFT)
                           | (sourceTrueQuality & FIDELITY_MASK));
         bi = 0;
         // For a 4:1 reduction, one target block row spans two source rows of twice as many
         // columns. Example, medium to coarse: the stride is 10 << 2 = 40 entries, and each target
         // column takes two adjacent source blocks.
         for (sRow = 0, rowIdx = 0; rowIdx < blockRowCnt; sRow += (blockColCnt << 2), rowIdx++)
         {
            for (sCol = sRow, ij = 0; ij < blockColCnt; sCol += 2, ij++)
            {
               bik = sCol;
               importBlocks[0] = sourceBlockStore[bik];
               importBlocks[1] = sourceBlockStore[bik + 1];
               bik += (blockColCnt << 1);
               if (bik < sourceBlockStore.length)
               {
                  importBlocks[2] = sourceBlockStore[bik];
                  importBlocks[3] = sourceBlockStore[bik + 1];
               }
               else
                  importBlocks[2] = importBlocks[3] = null;
               blockStore[bi++].importPixelsReducing4To1(importBlocks,
                                                         copyDiffs);
            }
         }
         for (int i = 0; i < 4;i++)
            importBlocks[i] = null;
      }
      importedFrameCnt++;   // statistics
   }

   /**
    * Logs video statistics.
    */
   public static void logStatistics()
   {
      if ((importedFrameCnt != 0) || (receivedEncodingCnt != 0)
          || (sentEncodingCnt != 0))
      {
         double num;

         Debug.log("---------- Video Stats ----------");

         if ((importedFrameCnt != 0))
         {
            Debug.log("VideoFrame.importedFrameCnt = " + importedFrameCnt);
            importedFrameCnt = 0;
         }
         if ((receivedEncodingCnt != 0))
         {
            // Bytes times 8 over pixels, rounded to two decimals. Example: 9600 bytes over 76800
            // pixels gives 1.0 bits per pixel.
            double value = ((int) (receivedEncodingCumLen * 8.0
                                   * 100 / receivedPixelCnt + 0.5)) / 100.0;

            Debug.log("VideoFrame.receivedAvgBitsPerPixel = " + value);

            value = ((int) (receivedEncodingCumLen * 10.0
                            / receivedEncodingCnt + 0.5)) / 10.0;
            Debug.log("VideoFrame.receivedAvgEncodingLen = " + value + " bytes");

            Debug.log("VideoFrame.receivedEncodingCnt = " + receivedEncodingCnt);

            if ((receivedUnchangedBlkCnt != 0))
            {
               // A percentage with one decimal. Example: 37 of 1200 blocks gives (int)(30.83 +
               // 0.5) / 10 = 3.1.
               num = ((int) (receivedUnchangedBlkCnt * 1000.0
                             / receivedBlkCnt + 0.5)) / 10.0;
               Debug.log("VideoFrame.receivedUnchangedBlkCnt = "
                         + receivedUnchangedBlkCnt + " (" + num + "%)");
            }

            if (receivedUnchangedBlkRunCnt != 0)
            {
               value = ((int) (receivedUnchangedBlkCnt * 10.0
                               / receivedUnchangedBlkRunCnt + 0.5)) / 10.0;
               Debug.log("VideoFrame.receivedUnchangedBlkAvgRun = " + value);
            }

            // Counters are zeroed after each report, so every report covers only the period since
            // the last one.
            receivedBlkCnt = 0;
            receivedEncodingCnt = 0;
            receivedEncodingCumLen = 0;
            receivedPixelCnt = 0;
            receivedUnchangedBlkCnt = 0;
            receivedUnchangedBlkRunCnt = 0;
         }
         if ((sentEncodingCnt != 0))
         {
            double value = ((int) (sentEncodingCumLen * 8.0 * 100
                                   / sentPixelCnt + 0.5)) / 100.0;
            Debug.log("VideoFrame.sentAvgBitsPerPixel = " + value);

            value = ((int) (sentEncodingCumLen * 10.0 / sentEncodingCnt
                            + 0.5)) / 10.0;
            Debug.log("VideoFrame.sentAvgEncodingLen = " + value + " bytes");

            Debug.log("VideoFrame.sentEncodingCnt = " + sentEncodingCnt);

            if (sentAverageFilterCnt != 0)
            {
               num = ((int) (sentAverageFilterCnt * 1000.0
                             / sentEncodingCnt + 0.5)) / 10.0;
               Debug.log("VideoFrame.sentAverageFilterCnt = "
                         + sentAverageFilterCnt + " (" + num + "%)");
            }

            if (sentDeltaFilterCnt != 0)
            {
               num = ((int) (sentDeltaFilterCnt * 1000.0 / sentEncodingCnt + 0.5))
                     / 10.0;
               Debug.log("VideoFrame.sentDeltaFilterCnt = "
                         + sentDeltaFilterCnt + " (" + num + "%)");
            }

            if (sentUnchangedBlkCnt != 0)
            {
               num = ((int) (sentUnchangedBlkCnt * 1000.0 / sentBlkCnt + 0.5))
                     / 10.0;
               Debug.log("VideoFrame.sentUnchangedBlkCnt = "
                         + sentUnchangedBlkCnt + " (" + num + "%)");
            }

            if (sentUnchangedBlkRunCnt != 0)
            {
               value = ((int) (sentUnchangedBlkCnt * 10.0
                               / sentUnchangedBlkRunCnt + 0.5)) / 10.0;
               Debug.log("VideoFrame.sentUnchangedBlkAvgRun = " + value);
            }

            sentAverageFilterCnt = 0;
            sentBlkCnt = 0;
            sentDeltaFilterCnt = 0;
            sentEncodingCnt = 0;
            sentEncodingCumLen = 0;
            sentPixelCnt = 0;
            sentUnchangedBlkCnt = 0;
            sentUnchangedBlkRunCnt = 0;
         }

         VideoBlock.logStatistics();
      }
   }

   /**
    * Shows in the captured image how the frame will look once encoded.
    * @param sourceRes source resolution (COARSE_RES, MEDIUM_RES or FINE_RES)
    * @param pixels same-sized pixel buffer with frame content
    * @return preview resolution (COARSE_RES, MEDIUM_RES or FINE_RES)
    */
   public synchronized int previewPixels(int sourceRes, int[] pixels)
   {
      switch (sourceRes)
      {
         case COARSE_RES:
           break;
         case MEDIUM_RES:
           break;
         case FINE_RES:
           break;
         default:
            throw new IllegalArgumentException("Invalid sourceRes: " + sourceRes);
      }
      int desiredResIndex = desiredQuality >> RES_SHIFT;

      if (sourceRes == FINE_RES && desiredResIndex == COARSE_RES)
      {
         convertImageToQuarterScale(FINE_WIDTH, FINE_HEIGHT, pixels);
         sourceRes = COARSE_RES;       // this now describes the new image
      }
      else if (sourceRes == FINE_RES && desiredResIndex == MEDIUM_RES)
      {
         convertImageToHalfScale(FINE_WIDTH, FINE_HEIGHT, pixels);
         sourceRes = MEDIUM_RES;       // this now describes the new image
      }
      else if (sourceRes == MEDIUM_RES && desiredResIndex == COARSE_RES)
      {
         convertImageToHalfScale(160, 120, pixels);
         sourceRes = COARSE_RES;       // this now describes the new image
      }

      if (VideoDebug.RAW_PREVIEW.isEnabled())
         return sourceRes;

      int frameHeight = getHeight(sourceRes);
      // Example: 60 lines round up to 64, and 120 and 240 stay the same.
      int pixHeight = ((frameHeight + BLOCK_DIM - 1) / BLOCK_DIM)
                      * BLOCK_DIM;
      int pixWidth = getWidth(sourceRes);

      // Pad  bottom with zeroes to align to block boundaries
      if (frameHeight < pixHeight)
      {
         int lastPixel = pixWidth * pixHeight;
         int endPixel = pixWidth * frameHeight;

         for (int k = endPixel; k < lastPixel; k++)
            pixels[k] = 0;
      }

    // Determine the filtering algorithm based on elapsed time (average < 25 fps)
      int filterAlgorithm = 0;

      long pframeFilterTime = Platform.currentTimeMillis() - lastFilterTime;

      lastFilterTime += pframeFilterTime;

      if (((pframeFilterTime <= MAX_AVERAGE_MILLIS)
           && VideoDebug.USE_AVERAGE_FILTER.isEnabled()))
         filterAlgorithm = 2;   // history average
      else if (VideoDebug.USE_DELTA_FILTER.isEnabled())
         filterAlgorithm = 1;   // history delta

      int blockIndex = 0;

      for (int li = 0; li < frameHeight; li += BLOCK_DIM)
      {
         for (int xi = 0; xi < pixWidth; xi += BLOCK_DIM)
         {
            // Blocks are allocated lazily in index order, which keeps the store contiguous from 0.
            // The true quality and blockCnt are left unchanged.
            if (blockStore[blockIndex] == null)
               blockStore[blockIndex] = VideoBlock.getVideoBlock();
                        // Only the desired fidelity bit is passed. Previewing updates no
                        // statistics and does not change the true quality.
                        blockStore[blockIndex++].previewPixels(pixels, xi, li, pixWidth, (desiredQuality & FIDELITY_MASK), filterAlgorithm);
                    }
                }

    // Average 8X8 blocks where  block aliasing has occurred between blocks in the image
      deblockingFilter(pixels, pixWidth, frameHeight);
      return sourceRes;
    }
    private static final int BYTE_MASK = 0x000000ff;
    private static final int GREEN_SHIFT = 8;
    private static final int RED_SHIFT = 16;


    /**
     * Puts an encoding in this frame.
     *
     * @param buffer the encoding to be put
     * @param encodingLength the encoding length (in bytes)
     */
    public synchronized void putEncoding(byte[] buffer, int encodingLength)
    {

        if ((encodingLength < 1) || (encodingLength > buffer.length))
        {

            throw new IllegalArgumentException("Invalid encodingLength: " + encodingLength);
        }

        int blockIndex = 0;
        int bitIndex = 0;
        // The header is read outside the try block. A value of 6 or 7 makes setTrueQuality throw
        // straight to the caller, before any block is touched.
        setTrueQuality(VideoBlock.getBitField(buffer, bitIndex, FRAME_QUALITY_SIZE));   // the quality of the encoding
        bitIndex += FRAME_QUALITY_SIZE;

        if (encodingLength < buffer.length)
        {
            // Zeroing the byte after the encoding makes a field that reads past the end see zero
            // bits. That ends the loop cleanly rather than decoding leftover buffer contents as
            // block data.
            buffer[encodingLength] = 0;   // trap overruns
        }

        // Trailing zero padding of one to seven bits reads as a run prefix whose code does not fit
        // before this limit, so the loop breaks on it. Example: 126 bytes gives a limit of 1007.
        // With no padding the index reaches 1008 and the loop simply ends.
        int bitLimit = (encodingLength * 8) - 1;

        int unchangedLength = 0;

        try
        {
            while (bitIndex < bitLimit)   // stop if any overrun detected
            {
                // Test the six-bit prefix before the three-bit one. A large-run prefix also starts
                // with three zero bits, so the reverse order would read every large run as a small
                // one. It follows that any code starting with three zero bits is taken as a run,
                // so a changed block's encoding must never begin that way.
                if (VideoBlock.getBitField(buffer, bitIndex, UNCHANGED_LARGE_PFX_SIZE) == UNCHANGED_PFX)
                {
                    // A run code that would cross the limit is padding, not data, so decoding
                    // stops here.
                    if ((bitIndex + UNCHANGED_LARGE_CODE_SIZE) <= bitLimit)
                    {
                        bitIndex += UNCHANGED_LARGE_PFX_SIZE;
                        int unchangedCount = VideoBlock.getBitField(buffer, bitIndex, UNCHANGED_LARGE_CNT_SIZE);
                        bitIndex += UNCHANGED_LARGE_CNT_SIZE;
                        unchangedLength += unchangedCount;
                        if (unchangedCount > 0)
                        {
                            receivedUnchangedBlkCnt += unchangedCount;
                            blockIndex += unchangedCount;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else if (VideoBlock.getBitField(buffer, bitIndex, UNCHANGED_SMALL_PFX_SIZE) == UNCHANGED_PFX)
                {
                    if ((bitIndex + UNCHANGED_SMALL_CODE_SIZE) <= bitLimit)
                    {
                        bitIndex += UNCHANGED_SMALL_PFX_SIZE;
                        int unchangedCount = VideoBlock.getBitField(buffer, bitIndex, UNCHANGED_SMALL_CNT_SIZE);
                        bitIndex += UNCHANGED_SMALL_CNT_SIZE;
                        unchangedLength += unchangedCount;
                        if (unchangedCount > 0)
                        {
                            receivedUnchangedBlkCnt += unchangedCount;
                            blockIndex += unchangedCount;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    if (unchangedLength > 0)
                    {
                        receivedBlkCnt += unchangedLength;
                        receivedUnchangedBlkRunCnt++;
                        unchangedLength = 0;
                    }
                    // A positive return is the block's encoded length in bits. A block index past
                    // blockCnt, for example from a run count too large for the frame, throws here.
                    // That exception is caught below.
                    int blockCount = blockStore[blockIndex].putEncoding(buffer, bitIndex);
                    blockIndex++;
                    bitIndex += blockCount;
                    receivedBlkCnt++;
                }
            }
            if (unchangedLength > 0)
            {
                receivedBlkCnt += unchangedLength;
                receivedUnchangedBlkRunCnt++;
                unchangedLength = 0;
            }
        }
        catch (Throwable t)
        {
            // A decode failure is logged and not rethrown. Blocks decoded so far keep their new
            // content, and the statistics below are still counted.
            Debug.exception(this, "putEncoding", t, true);
        }
        receivedEncodingCnt++;
        receivedEncodingCumLen += ((bitIndex + 7) / 8);
        receivedPixelCnt += (long) (blockRowCnt * blockColCnt * BLOCK_DIM * BLOCK_DIM);
    }

    /**
     * Puts pixels in this frame.
     * <p>The caller provides an array of pixels in which the first
     * {@link #getHeight height * width} values represent the frame's
     * pixels row-major order. Each displayed
     * pixel is represented by a 32-bit value of the form 0x00RRGGBB where
     * RR, GG and BB (in hex) represent the red, green and blue values,
     * respectively in the range 0 (0x00, darkest) to 255 (0xff, brightest).</p>
     * @param sourceQuality the resolution at which the source pixels were taken
     * @param pixels a 32-bit integer array in which each element represents
     * a pixel as 0x00RRGGBB (where RR, GG and BB represent the red, green and
     * blue pixel values, respectively, in hex)
     */
    public synchronized void putPixels(int sourceQuality, int[] pixels)
    {
      if ((sourceQuality < COARSE_RES) || (sourceQuality > FINE_RES))
         throw new IllegalArgumentException("Invalid sourceRes: "
                                            + sourceQuality);
        int desiredResIndex = desiredQuality >> RES_SHIFT;

        if (sourceQuality == FINE_RES && desiredResIndex == COARSE_RES)
        {
            convertImageToQuarterScale(FINE_WIDTH, FINE_HEIGHT, pixels);
            sourceQuality = COARSE_RES;  // this now describes the new image
        }
        else if (sourceQuality == FINE_RES && desiredResIndex == MEDIUM_RES)
        {
            convertImageToHalfScale(FINE_WIDTH, FINE_HEIGHT, pixels);
            sourceQuality = MEDIUM_RES;  // this now describes the new image
        }
        else if (sourceQuality == MEDIUM_RES && desiredResIndex == COARSE_RES)
        {
            convertImageToHalfScale(160, 120, pixels);
            sourceQuality = COARSE_RES;  // this now describes the new image
        }

        int frameHeight = getHeight(sourceQuality);
        int frameWidth = getWidth(sourceQuality);

        // Pad  bottom with zeroes to align to block boundaries
        if (frameHeight % BLOCK_DIM != 0)
        {
            int pixHeight = ((frameHeight + BLOCK_DIM - 1) / BLOCK_DIM) * BLOCK_DIM;

            int lastPixel = frameWidth * pixHeight;
            int endPixel = frameWidth * frameHeight;

            for (int k = endPixel; k < lastPixel; k++)
            {
                pixels[k] = 0;
            }
        }

        // A source of lower resolution than desired is kept in color at its own resolution
        if (sourceQuality == desiredResIndex)
        {
            setTrueQuality(desiredQuality);
        }
        else
        {
            setTrueQuality((sourceQuality << RES_SHIFT) | COLOR);
        }

        int filterAlgorithm = 0;
        // Adding the elapsed time sets lastFilterTime to now. On the first call the elapsed time
        // is the whole clock value, so the average filter is never chosen then.
        long pframeFilterTime = Platform.currentTimeMillis() - lastFilterTime;
        lastFilterTime += pframeFilterTime;

        // The average filter applies only when frames arrive within 40 ms of each other, that is
        // 25 fps or faster. Otherwise the delta filter or no filter (0) is used.
        if (((pframeFilterTime <= MAX_AVERAGE_MILLIS) && VideoDebug.USE_AVERAGE_FILTER.isEnabled()))
        {
            filterAlgorithm = 2;   // history average
            sentAverageFilterCnt++;
        }
        else if (VideoDebug.USE_DELTA_FILTER.isEnabled())
        {
            filterAlgorithm = 1;   // history delta
            sentDeltaFilterCnt++;
        }

        int blockIndex = 0;

        // This loop steps over the unpadded height, but the last row of blocks still reads the
        // padded lines. Example, coarse: rows start at 0 to 56, giving 8 x 10 = 80 blocks, which
        // equals blockCnt.
        for (int li = 0; li < frameHeight; li += BLOCK_DIM)
        {
            for (int xi = 0; xi < frameWidth; xi += BLOCK_DIM)
            {
                blockStore[blockIndex++].putPixels(pixels, xi, li, frameWidth, filterAlgorithm);
            }
        }
    }

    /**
     * Sets the desired quality of this frame.
     * <p>The desired quality of a frame may differ from the true quality.</p>
     * @param newQuality the desired quality. Use one of the constants COARSE_GRAYS,
     * COARSE_COLOR, MEDIUM_GRAYS, MEDIUM_COLOR, FINE_GRAYS or FINE_COLOR (default).
     */
    public synchronized void setQuality(int newQuality)
    {
        switch (newQuality)
        {
            case COARSE_GRAYS:
                break;
            case COARSE_COLOR:
                break;
            case MEDIUM_GRAYS:
                break;
            case MEDIUM_COLOR:
                break;
            case FINE_GRAYS:
                break;
            case FINE_COLOR:
                break;
            default:
                throw new IllegalArgumentException("Invalid quality: " + newQuality);
        }

        // Only the desired quality is recorded. The true quality follows on the next put or
        // import, or on a get when none is set.
        desiredQuality = newQuality;
    }

    /**
     * Sets the quality of this frame.
     * @param newQuality the quality
     */
    private void setTrueQuality(int newQuality)
    {
        // Layout and blocks are rebuilt only when the quality actually changes. Setting the same
        // quality keeps every block and its history.
        if (newQuality != trueQuality)
        {
            switch (newQuality >> RES_SHIFT)
            {
                case COARSE_RES:
                {
                    blockColCnt = 10;
                    // Coarse is 80 x 60 pixels, which is 10 x 8 blocks (80 blocks). Medium is 160
                    // x 120, which is 20 x 15 (300). Fine is 40 x 30 (1200).
                    blockRowCnt = 8;   // 60 lines rounded up to whole blocks
                }
                break;
                case MEDIUM_RES:
                {
                    blockColCnt = 20;
                    blockRowCnt = 15;
                }
                break;
                case FINE_RES:
                {
                    blockColCnt = FINE_WIDTH / BLOCK_DIM;
                    blockRowCnt = FINE_HEIGHT / BLOCK_DIM;
                }
                break;
                default:
                    throw new IllegalArgumentException("Invalid quality: " + newQuality);
            }

            trueQuality = newQuality;
            blockCnt = blockColCnt * blockRowCnt;

            // free blocks no longer needed
            for (int i = blockCnt; i < blockStore.length && blockStore[i] != null; i++)
            {
                VideoBlock.freeVideoBlock(blockStore[i]);
                blockStore[i] = null;
            }

            for (int i = 0; i < blockCnt; i++)
            {
                if (blockStore[i] == null)
                {
                    // allocate new blocks
                    blockStore[i] = VideoBlock.getVideoBlock();
                }
                // Every block in use, old or newly allocated, is told the new quality.
                blockStore[i].setQuality(newQuality);
            }
        }
    }

    private static long importedFrameCnt = 0;
    private static long receivedBlkCnt = 0;
    private static long receivedEncodingCnt = 0;
    private static long receivedEncodingCumLen = 0;
    private static long receivedPixelCnt = 0;
    private static long receivedUnchangedBlkCnt = 0;
    private static long receivedUnchangedBlkRunCnt = 0;
    private static long sentAverageFilterCnt = 0;
    private static long sentBlkCnt = 0;
    private static long sentDeltaFilterCnt = 0;
    private static long sentEncodingCnt = 0;
    private static long sentEncodingCumLen = 0;
    private static long sentPixelCnt = 0;
    private static long sentUnchangedBlkCnt = 0;
    private static long sentUnchangedBlkRunCnt = 0;
}
