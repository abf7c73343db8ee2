package com.dormelio.mediastream.imageprocessing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Utilities for compressing, decompressing and locating tiled pixel data.
 */
public class ImageUtilities
{
   /** A boolean value of <b>true</b> */
   public final static boolean COMPRESSED_DATA = true;

   /**
    * Sixteen characters that drawTile picks by a shade value computed per pixel.
    */
   private final static char COLOR_CHAR[] = 
   {
      'M', 'N', 'O', 'p', '8', '7', '6', '5', '4', '3', '2', '1', '-', ',', '.', ' '
   };

   public static final byte TILE_REPAINT = 0;

   public static final byte FRAME_REPAINT = 1;

   /** A boolean value of <b>true</b> */
   public final static boolean COLOR_GROUP_PIXEL_BYTES = true;

   /** Pixel width of tiles */
   public static final int TILE_WIDTH = 16;

   /** Number of bit shifts to find tile x coordinate. */
   public static final int TILE_WIDTH_SHIFT = 4;

   /** Pixel height of tiles */
   public static final int TILE_HEIGHT = 16;

   /** Number of bit shifts to find tile y coordinate. */
   public static final int TILE_HEIGHT_SHIFT = 4;

   /** Mask used to determine x information in tile number. */
   public static final int TILE_X_MASK = 0xFF;

   /** Mask used to determine y information in tile number. */
   public static final int TILE_Y_MASK = 0xFF;

   /**
    * Shared by every caller; each use locks the instance and resets it before releasing the lock.
    */
   private static Inflater decompresser = null;
   private static Deflater deflater = null;
   private static PrintStream out = null;
   private static Thread shutdownHook;

   private Vector updateListeners = new Vector();
   /**
    * The Frame constructor throws HeadlessException in a headless JVM, so loading this class needs
    * a display.
    */
   private static Component dummyFrame = new Frame();

   static
   {
      // addNotify creates the native peer when the class is loaded, before any tile method runs.
      dummyFrame.addNotify();
   }


   /**
    * Compresses image
    *@param image - Image to compress
    * @return CompressedTile
    */
   public static CompressedTile compressTileData(Image image)
   {
      // getWidth and getHeight return -1 while the size is still unknown, so the image must
      // already be loaded.
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      int[] pixels = new int[ width * height ];
      PixelGrabber pg =
         new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
      try
      {
         pg.grabPixels();
      }
      catch (InterruptedException ie)
      {
         // An interrupted grab yields an empty tile, which decompressTileData turns into int[0].
         return compressTileData(new byte[0] );
      }
      return compressTileData(intsToBytes(pixels));
   }

   /**
    * Compresses RGB tile data
    *@param tileData - RGB tile data to compress
    *@return the CompressedTile
    */
   public static CompressedTile compressTileData(int[] tileData)
   {
      // The ints are split into component planes before compressing; decompressTileData reverses
      // this through bytesToInts.
      return compressTileData(intsToBytes(tileData));
   }

   /**
    * Compresses bytes array to CompressedTile
    *@param tileData - The bytes to compress
    *@return CompressedTile
    */
   public static CompressedTile compressTileData(byte[] tileData)
   {
      // Initial buffer; it grows below if the compressed tile needs more room.
      byte[] output = new byte[tileData.length];
      int size = 0;
      if (deflater == null)
      {
         deflater = new Deflater();
      }
      // finish, the deflate calls and reset must run as one unit so another thread never mixes its
      // input into this stream.
      synchronized (deflater)
      {
         deflater.setInput(tileData);
         deflater.finish();
         size = deflater.deflate(output);
         while (!deflater.finished())
         {
            output = Arrays.copyOf(output, Math.max(64, output.length * 2));
            size += deflater.deflate(output, size, output.length - size);
         }
         deflater.reset();
      }
      // Keep only the bytes deflate produced.
      byte[] compressedTile = new byte[size];
      System.arraycopy(output, 0, compressedTile, 0, size);
      return new CompressedTile(compressedTile);
   }

   /**
    * Inflates compressed tile data
    *@param compressed[] - compressed tile bytes
    *@return int[] with tile data
    */
   public static int[] decompressTileData(byte compressed[])
   {
      // Empty input returns int[0] without touching the shared inflater.
      if (compressed.length > 0)
      {
         int length = 0;
         // 1024 bytes are four planes of 256 pixels, one 16x16 tile.
         byte[] result = new byte[1024];
         if (decompresser == null)
         {
            decompresser = new Inflater();
         }
         synchronized (decompresser)
         {
            decompresser.setInput(compressed);
            try
            {
               // If inflate throws, length stays 0 and the result is int[0].
               length = decompresser.inflate(result);
            }
            catch (Exception e)
            {
               System.err.println("ImageUtilities.decompressTileData: " +
                  e.getMessage());
            }
            // Reset inside the lock so the next caller starts a fresh stream.
            decompresser.reset();
         }
         return bytesToInts(result, length);
      }
      else
      {
         return new int[0];
      }
   }

   /**
    * Converts bytes data to int rgb values
    *@param bytes[] - value data
    *@param length - length of byte array
    *@return int RGB of stream data
    */
   public static int[] bytesToInts(byte bytes[], int length)
   {
      // Bytes are grouped by component: all alphas, then reds, greens and blues.
      int[] ints = new int[ length / 4 ];
      // Four planes of pixelCount bytes each. For 256 pixels: alpha 0-255, red 256-511, green
      // 512-767, blue 768-1023.
      int pixelIndex = 0;
      int pixelCount = length / 4;
      int alphaByte = 0;
      int redByte = alphaByte + pixelCount;
      int greenByte = redByte + pixelCount;
      int blueByte = greenByte + pixelCount;
      for (
         int byteCounter = 0;
         byteCounter < pixelCount;
         byteCounter++)
      {
         // Bytes are signed, so each shifted value is masked to stop sign extension from spilling
         // into the other components.
         ints[ pixelIndex++ ] =
            (( bytes[ alphaByte++ ] << 24 ) & 0xFF000000) |
            (( bytes[ redByte++ ] << 16 ) & 0x00FF0000) |
            (( bytes[ greenByte++ ] << 8 ) & 0x0000FF00) |
            ( bytes[ blueByte++ ] & 0x000000FF);
      }
      return ints;
   }

   /**
    * Converts int array of pixel data to 
    * byte array
    *@param ints int[] ints to convert to bytes
    *@return byte[] converted from ints
    */
   public static byte[] intsToBytes(int[] ints)
   {
      // Same planar layout bytesToInts reads. Two pixels give a0 a1 r0 r1 g0 g1 b0 b1.
      byte[] bytes = new byte[ ints.length * 4 ];
      int alphaByte = 0;
      int redByte = alphaByte + ints.length;
      int greenByte = redByte + ints.length;
      int blueByte = greenByte + ints.length;
      for (int i = 0; i < ints.length; i++)
      {
         bytes[ alphaByte++ ] = ( byte ) ((ints[ i ] >> 24) & 0xFF);
         bytes[ redByte++ ] = ( byte ) ((ints[ i ] >> 16) & 0xFF);
         bytes[ greenByte++ ] = ( byte ) ((ints[ i ] >> 8) & 0xFF);
         bytes[ blueByte++ ] = ( byte ) (ints[ i ] & 0xFF);
      }
      return bytes;
   }

   /**
    * Gets an image for tile; returns tile based on 
    * byte array
    *@param compressed[] - a compressed array
    *@return Image of tile data
    */
   public static Image getImageForTile(byte compressed[])
   {
      return getImageForTile(decompressTileData(compressed));
   }

   /**
    * Gets an image for tile; returns image based on 
    * tile data
    *@param tileData int tile pixel data
    *@return an Image from int data 
    */
   public static Image getImageForTile(int[] tileData)
   {
      // tileData must hold at least TILE_WIDTH * TILE_HEIGHT = 256 pixels in rows of TILE_WIDTH.
      MemoryImageSource source =
         new MemoryImageSource(TILE_WIDTH, TILE_HEIGHT, tileData, 0,
         TILE_WIDTH);
      return Toolkit.getDefaultToolkit().createImage(source);
   }

   /**
    * Gets the pixel Dimension for given tiled Dimension
    *@param tiles Dimension
    *@return Dimension in pixels
    */
   public static Dimension getPixelDimension(Dimension tiles)
   {
      // 3 x 2 tiles give 48 x 32 pixels.
      return new Dimension(tiles.width * TILE_WIDTH, tiles.height * TILE_HEIGHT);
   }

   /**
    * Gets the tile number based on pixel location
    *@param x pixel location
    *@param y pixel location
    *@return tile number based on pixel data
    */
   public static int getTileNumberFromPixel(int x, int y)
   {
      // Shifting by 4 divides by 16, rounding toward negative infinity. Pixel (37, 20) lies in
      // tile (2, 1), number 0x0102.
      return getTileNumber(x >> TILE_WIDTH_SHIFT, y >> TILE_HEIGHT_SHIFT);
   }

   /**
    * Gets the tile number from pixel; based on 
    * pixel location
    *@param loc Point of tile location
    *@return tile number from pixel data
    */
   public static int getTileNumberFromPixel(Point loc)
   {
      return getTileNumberFromPixel(loc.x, loc.y);
   }

   /**
    * Gets the tile number based on its x,y location
    *@param tileX Horizontal tile index
    *@param tileY Vertical tile index
    *@return The tile number
    */
   public static int getTileNumber(int tileX, int tileY)
   {
      // y index in bits 8-15, x index in bits 0-7. Indices wrap at 256, so pixel coordinates of
      // 4096 and beyond alias lower tiles.
      return ((( tileY & TILE_Y_MASK ) << 8) | ( tileX & TILE_X_MASK ));
   }

   /**
    * @param tileNumber of a tile in a frame
    *@param scale amount the rectangle is grown by on each side
    * @return the Rectangle that represents this tiles bounds, size.
    */
   public static Rectangle getTileRectangle( int tileNumber, int scale)
   {
      Point floor = getPixelFloorFromTileNumber(tileNumber);
      Point ceil = getPixelCeilFromTileNumber(tileNumber);
      Rectangle rect =
         new Rectangle(floor.x, floor.y, ceil.x - floor.x + 1, ceil.y - floor.y + 1);
      // grow adds scale on every side, so width and height each grow by 2 * scale; a negative
      // scale shrinks the rectangle.
      rect.grow(scale, scale);
      return rect;
   }


   /**
    * Gets the rect for tile number
    *@param tileNumber of a tile in a frame
    * @return the Rectangle that represents this tiles bounds, size.
    */
   public static Rectangle getTileRectangle( int tileNumber )
   {
      return getTileRectangle(tileNumber, 0);
   }



   /**
    * Gets the tiled Dimension for given pixel width and height
    *@param width Width
    *@param height Height
    *@return Dimension of tiles for given width and height
    */
   public static Dimension getTiledDimension(int width, int height)
   {
      // round up to whole tiles
      int width16 = ( width + ImageUtilities.TILE_WIDTH - 1 ) / ImageUtilities.TILE_WIDTH;
      // Rounds up to whole tiles: 33 pixels need 3 tiles, 32 need 2.
      int height16 = ( height + ImageUtilities.TILE_HEIGHT - 1 ) / ImageUtilities.TILE_HEIGHT;
      return new Dimension(width16, height16);
   }

   /**
    *Returns the dimension for given pixel dimension d
    *@param d - Dimension
    *@return Tiled dimension for Dimension d
    */
   public static Dimension getTiledDimension(Dimension d)
   {
      return getTiledDimension( d.width, d.height );
   }


   /**
    *Determines tiled rectangle for given r Rectangle
    *@param r - Rectangle to tile
    *@return Tiled rectangle of r
    */
   public static Rectangle getTiledRectangle(Rectangle r)
   {
      Rectangle tileRect = new Rectangle();
      // Snap the origin down to a tile boundary. Division truncates toward zero, so negative
      // coordinates snap upward.
      tileRect.x = ( r.x / ImageUtilities.TILE_WIDTH ) * ImageUtilities.TILE_WIDTH;
      tileRect.y =
         ( r.y / ImageUtilities.TILE_HEIGHT ) * ImageUtilities.TILE_HEIGHT;
      // One tile is always added. (20, 5, 10, 10) becomes (16, 0, 16, 16); (0, 0, 16, 16) becomes
      // width 32.
      tileRect.width = (( r.x + r.width - tileRect.x ) / ImageUtilities.TILE_WIDTH + 1 )
         * ImageUtilities.TILE_WIDTH;
      tileRect.height = (( r.y + r.height - tileRect.y ) / ImageUtilities.TILE_HEIGHT + 1 )
         * ImageUtilities.TILE_HEIGHT;
      return tileRect;
   }

   /**
    * Scales a rectangle, widening it to cover whole pixels.
    *@param r - Rectangle to scale
    *@param sx x value to scale by
    *@param sy y value to scale by
    *@return Scaled Rectangle r
    */
   public static Rectangle getScaledRect( Rectangle r, double sx, double sy )
   {
      Rectangle sr = new Rectangle();
      // Floor the origin and ceil the far edge so the result covers every partly touched pixel.
      // (1, 1, 3, 3) at 0.5 gives x 0, width 2.
      sr.x = (int) Math.floor( r.getX() * sx );
      sr.y = (int) Math.floor( r.getY() * sy );
      double x2 = ( r.x + r.width ) * sx;
      double y2 = ( r.y + r.height ) * sy;
      sr.width = (int) Math.ceil( x2 - sr.x );
      sr.height = (int) Math.ceil( y2 - sr.y );
      return sr;
   }

   /** Returns the pixel floor location that corresponds to the tileNumber. */
   public static Point getPixelFloorFromTileNumber(int tileNumber)
   {
      // Reverses getTileNumber: tile 0x0102 starts at pixel (32, 16). The y bits sit at 8-15, so
      // shifting right by 4 equals yIndex * 16.
      return new Point(( tileNumber & TILE_X_MASK ) << TILE_WIDTH_SHIFT,
         ( tileNumber & ( TILE_Y_MASK << 8 ) ) >> TILE_HEIGHT_SHIFT);
   }



   /** Returns the pixel ceiling location that corresponds to the tileNumber. */
   public static Point getPixelCeilFromTileNumber(int tileNumber)
   {
      Point floor = getPixelFloorFromTileNumber(tileNumber);
      // The ceiling is the last pixel inside the tile, inclusive: (32, 16) gives (47, 31).
      return new Point(floor.x + TILE_WIDTH - 1, floor.y + TILE_HEIGHT - 1);
   }

   /**
    * Determines the Horizontal tile number
    *@param x value to determine for
    *@return The Horizontal tile number
    */
   public static int getHorizontalTileNumber(int x)
   {
      // Truncates toward zero, so x = -1 gives 0 here but -1 through getTileNumberFromPixel.
      return x / ImageUtilities.TILE_WIDTH;
   }

   /** Returns the vertical tile number for a pixel y coordinate. */
   public static int getVerticalTileNumber(int y)
   {
      return y / ImageUtilities.TILE_HEIGHT;
   }

   /**
    * Draws debugging image.
    *@param tile The image of tile to draw.
    *@param size The size of the tile based on width and height of image.
    *@param extra The tile number being drawn.
    **/
   public static void drawTile(final BufferedImage tile, final Dimension size,
      final short extra)
   {
      if (out == null)
      {
         try
         {
            out = new PrintStream(new FileOutputStream(File.createTempFile("Tiles", ".txt")));
         }
         catch (FileNotFoundException ex)
         {
         }
         catch (IOException ex)
         {
         }
         shutdownHook = new Thread()
         {
            public void run()
            {
               out.close();
            }
         };
      }
      // Tile counts along each side of the frame, from its pixel size.
      int width = size.width / ImageUtilities.TILE_WIDTH;
      int height = size.height / ImageUtilities.TILE_HEIGHT;
      // extra is unpacked with the getTileNumber layout; the masks drop the sign bits of a
      // negative short.
      int x = extra & ImageUtilities.TILE_X_MASK;
      int y = (extra >> 8) & ImageUtilities.TILE_Y_MASK;
      // Columns from 19 onward carry the tile position marker.
      char[] line = new char[ 19 + width ];
      // erase line to all spaces
      for (int i = 0; i < line.length; i++)
      {
         line[ i ] = ' ';
      }
      // Header with the tile number in hex and its top-left pixel.
      out.println("ImageUtilities.drawTile: " + Integer.toHexString(extra) + ", loc: " +
         x * ImageUtilities.TILE_WIDTH + ", " + y * ImageUtilities.TILE_HEIGHT);
      for (int j = 0; j < height; j++)
      {
         for (int i = 0; i < width; i++)
         {
            if ((i < ImageUtilities.TILE_WIDTH) && (j < ImageUtilities.TILE_HEIGHT))
            {
               int color = tile.getRGB(i, j);
               int blue = color & 0xff;
               color = (color >> 8);
               int green = color & 0xff;
               color = (color >> 8);
               int red = color & 0xff;
               color = (color >> 8);
               int alpha = color & 0xff;
               color = ((red + green + blue) * alpha * COLOR_CHAR.length) / (3 * 256 * 256);
               line[ 1 + i ] = COLOR_CHAR[ color ];
            }
            line[ 19 + i ] = (i == x) ? 'M' : '.';
         }
         out.println(new String(line));
      }
   }

   /**
    * Inserts pixel data into given int pixel array of 
    * width and height
    *@param pixelFrag Pixel data fragment to insert
    *@param pixelFragWidth Width of the frag
    *@param pixelFragHeight Height of the frag
    *@param pixelTargetX Location of x coordinate to place
    *@param pixelTargetY Location of y coordinate to place
    *@param pixelTarget Target int[] of rgb data
    *@param pixelTargetWidth The width at which to start the 
    * insert
    *@param pixelTargetHeight The height at which to start the 
    * insert
    */
   public static void insertPixels(final int[] pixelFrag, int pixelFragWidth,
      int pixelFragHeight, int pixelTargetX, int pixelTargetY, final int[] pixelTarget,
      final int pixelTargetWidth, final int pixelTargetHeight)
   {
      int y2 = 0;
      int y1 = pixelTargetY * pixelTargetWidth + pixelTargetX;
      int xlen;
      for (int y = pixelTargetY; (y < pixelTargetHeight) && (y < pixelTargetY + pixelFragHeight); y++)
      {
         // Clip the row so the copy ends at the target's right edge.
         if ((pixelFragWidth + pixelTargetX) > pixelTargetWidth)
         {
            xlen = pixelTargetWidth - pixelTargetX;
         }
         else
         {
            xlen = pixelFragWidth;
         }
         try
         {
            System.arraycopy(pixelFrag, y2, pixelTarget, y1, xlen);
         }
         catch (Exception ex)
         {
         }
         // Step the source by one fragment row and the target by one target row.
         y2 += pixelFragWidth;
         y1 += pixelTargetWidth;
      }
   }

   /**
    * Inserts one tile into pixel frame.
    *@param tile The tile pixels to insert.
    *@param tileNumber The tile number placing.
    *@param tileWidth The width of the frame in tiles.
    *@param tileHeight The height of the frame in tiles.
    *@param pixelFrame The pixels to updated.
    */
   public static void insertTile(final int[] tile, final int tileNumber, final int tileWidth,
      final int tileHeight, int[] pixelFrame)
   {
      // The frame must be exactly whole tiles: 2 x 3 tiles need 32 * 48 = 1536 ints.
      if (pixelFrame.length != tileWidth * tileHeight * TILE_WIDTH * TILE_HEIGHT)
      {
         throw new RuntimeException( "pixelFrame is not a multiple of tiles." );
      }
      int y1 = 0, y2;
      Point tileLocation = getPixelFloorFromTileNumber(tileNumber);
      int frameWidth = tileWidth * TILE_WIDTH;
      // Offset of the tile's top-left pixel in the row-major frame.
      y2 = tileLocation.x + tileLocation.y * frameWidth ;

      // Copy 16 rows of 16 pixels, stepping the frame offset by a full frame row each time.
      for (int y = 0; y < TILE_HEIGHT; y++, y1 += TILE_WIDTH, y2 += frameWidth )
      {
         System.arraycopy(tile, y1, pixelFrame, y2, TILE_WIDTH);
      }
   }

   public static void fillFrame( int[] pix, int width, int height, Color color )
   {
      int p = color.getRGB();
      // Force full alpha so the fill is opaque whatever alpha the Color carries.
      p = (p | 0xFF000000);
      // pix must hold at least width * height ints.
      for (int i = 0; i < width; i++)
      {
         pix[ i ] = p;
      }
      // copy the first line into every following line
      int j = width;
      for (int line = 1; line < height; line++)
      {
         // Source and destination are the same array but never overlap, since j is at least width.
         System.arraycopy( pix, 0, pix, j, width);
         j += width;
      }
   }
}
