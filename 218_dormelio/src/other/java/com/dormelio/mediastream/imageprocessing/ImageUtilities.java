package com.dormelio.mediastream.imageprocessing;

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
 * ImageUtilities. This class provides a collection of tools for working with
 * images, notably for tiling and compression.
 *
 */
public class ImageUtilities {
	public static final boolean COMPRESSED_DATA = true;

	private static final char[] COLOR_CHAR = {
		'M', 'N', 'O', 'p',
		'8', '7', '6', '5',
		'4', '3', '2', '1',
		'-', ',', '.', ' '
	};

	public static final byte TILE_REPAINT = 0;
	public static final byte FRAME_REPAINT = 1;

	public static final boolean COLOR_GROUP_PIXEL_BYTES = true;

	public static final int TILE_WIDTH = 16;
	public static final int TILE_WIDTH_SHIFT = 4;
	public static final int TILE_HEIGHT = 16;
	public static final int TILE_HEIGHT_SHIFT = 4;
	public static final int TILE_X_MASK = 0xff;
	public static final int TILE_Y_MASK = 0xff;

	private static Inflater decompresser = null;
	private static Deflater deflater = null;

	private Vector updateListeners = new Vector();
	/**
	 * Creating a Frame and its peer at class load means loading this class needs a non-headless
	 * AWT.
	 */
	private static Component dummyFrame = new Frame();

	static { dummyFrame.addNotify(); }
	/***********************************************************************
	 * Tiling/compression
	 ***********************************************************************
	 */
	public static CompressedTile compressTileData (Image image) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		int[] data = new int[width * height];
		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, data, 0, width);
		try {
			pg.grabPixels();
		} catch (InterruptedException ie) {
			// If interrupted, the result is an empty tile, which decompressTileData turns into int[0].
			return compressTileData(new byte[0]);
		}
	    return compressTileData(intsToBytes(data));
	}

	public static CompressedTile compressTileData (int[] data) {
		return compressTileData(intsToBytes(data));
	}

	public static CompressedTile compressTileData (byte[] imageData) {
		// Deflate output is written into a buffer the size of the input, grown while the output
		// needs more room, then copied out at its exact length.
		byte[] result = new byte[imageData.length];
		int compressedLen = 0;
		if (deflater == null) deflater = new Deflater();
		synchronized(deflater) {
			deflater.setInput(imageData);
			deflater.finish();
			compressedLen = deflater.deflate(result);
			while (!deflater.finished()) {
				result = Arrays.copyOf(result, Math.max(64, result.length * 2));
				compressedLen += deflater.deflate(result, compressedLen, result.length - compressedLen);
			}
			// The deflater is shared. Resetting it lets the next call start a new stream.
			deflater.reset();
		}
		byte[] compressed = new byte[compressedLen];
		System.arraycopy(result, 0, compressed, 0, compressedLen);
		return new CompressedTile(compressed);
		}

	public static int[] decompressTileData (byte[] compressed) {
		// Empty input gives an empty array without touching the inflater.
		if ( compressed.length > 0 ) {
			int uncompressedLen = 0;
			// 16 x 16 pixels x 4 bytes = 1024, one full tile.
			byte[] imagedata = new byte[1024];
			if (decompresser == null)  decompresser = new Inflater();
			synchronized(decompresser) {
				decompresser.setInput(compressed);
				// On an error, the message is printed and the length stays 0, so the result is an
				// empty array.
				try { uncompressedLen = decompresser.inflate(imagedata); }
				catch (Exception e) { System.err.println(
					"ImageUtilities.decompressTileData: " + e.getMessage());
				}
				decompresser.reset();
			}
			return bytesToInts(imagedata, uncompressedLen);
		}
		return new int[0];
	}

	/**
	 * Reverses intsToBytes. Leftover bytes beyond a multiple of 4 are ignored.
	 */
	public static int[] bytesToInts(byte[] byteData, int byteDataLen) {
	  // Convert byte array to int array; bytes are grouped by color plane (A, R, G, B)
		int[] data = new int[byteDataLen / 4];

		int i = 0;
		int colorOff = byteDataLen / 4;
		int aOff = 0;
		int rOff = aOff + colorOff;
		int gOff = rOff + colorOff;
		int bOff = gOff + colorOff;
		for (int ii = 0; ii < colorOff; ++ii) {
		  data[i++] = (((byteData[aOff++] << 24) & 0xff000000) |
		               ((byteData[rOff++] << 16) & 0xff0000) |
		               ((byteData[gOff++] << 8) & 0xff00) |
		                (byteData[bOff++] & 0xff));
		}

		return data;
	}

	/**
	 * Planar layout: with 2 pixels, bytes are A0 A1 R0 R1 G0 G1 B0 B1.
	 */
	public static byte[] intsToBytes(int[] intData) {
		// Convert int array to byte array, grouping bytes by color plane (A, R, G, B)
		byte[] byteData = new byte[intData.length * 4];

		int aOff = 0;
		int rOff = aOff + intData.length;
		int gOff = rOff + intData.length;
		int bOff = gOff + intData.length;
		for (int ii = 0; ii < intData.length; ++ii) {
			byteData[aOff++] = (byte)((intData[ii] >> 24) & 0xff);
			byteData[rOff++] = (byte)((intData[ii] >> 16) & 0xff);
			byteData[gOff++] = (byte)((intData[ii] >> 8 ) & 0xff);
			byteData[bOff++] = (byte)( intData[ii]        & 0xff);
		}
		return byteData;
	}

	public static Image getImageForTile (byte[] compressedData) {
	 return getImageForTile(decompressTileData(compressedData));
	}

	public static Image getImageForTile (int[] tileData) {
		MemoryImageSource source = new MemoryImageSource(
			TILE_WIDTH, TILE_HEIGHT, tileData, 0, TILE_WIDTH);

		Image tileImage = Toolkit.getDefaultToolkit().createImage(source);
		return tileImage;
	}

	public static int getTileNumberFromPixel(int x, int y) {
	 return getTileNumber(x >> TILE_WIDTH_SHIFT, y >> TILE_HEIGHT_SHIFT);
	}

	public static int getTileNumber(int x, int y) {
	 // Tile y goes in the high byte and tile x in the low byte, each masked to 0..255. For
	 // example, pixel (40, 300) is tile (2, 18), giving 0x1202.
	 return ((y & TILE_Y_MASK) << 8) | (x & TILE_X_MASK);
	}

	public static Rectangle getTiledRectangle(Rectangle rect) {
		Rectangle tileRect = new Rectangle();
		tileRect.x = (rect.x / TILE_WIDTH) * TILE_WIDTH;
		tileRect.y = (rect.y / TILE_HEIGHT) * TILE_HEIGHT;
		// Adds the tile holding the end coordinate x + width. For example, x=20, w=10 gives x=16,
		// width 16, while x=16, w=16 gives width 32.
		tileRect.width = ((rect.x + rect.width - tileRect.x) / TILE_WIDTH + 1) * TILE_WIDTH;
		tileRect.height =
			((rect.y + rect.height - tileRect.y) / TILE_HEIGHT + 1) * TILE_HEIGHT;
		return tileRect;
	}

	/**
	 * Return the scaled rectangle from the source to the target size. This to allow a
	 * correlation between an image and its scaling.
	 */
	public static Rectangle getScaledRect (Rectangle src, double wRatio, double hRatio) {
		Rectangle dst = new Rectangle();
		// The origin is floored and the far edge ceiled, so the scaled rectangle covers every
		// partly touched pixel. For example, x=3, w=5 at 0.5 gives x=1, w=3.
		dst.x = (int)Math.floor(src.getX() * wRatio);
		dst.y = (int)Math.floor(src.getY() * hRatio);
		double w = (src.x + src.width) * wRatio;
		double h = (src.y + src.height) * hRatio;
		dst.width = (int)Math.ceil(w - dst.x);
		dst.height = (int)Math.ceil(h - dst.y);
		return dst;
	}

	/**
	 * Return a point in pixels (the floor of the tile) from the tile number.
	 */
	public static Point getPixelFloorFromTileNumber (int tileNumber) {
	 // Reverses getTileNumber. For example, 0x1202 gives (32, 288).
	 return new Point((tileNumber & TILE_X_MASK) << TILE_WIDTH_SHIFT,
	                  ((tileNumber & (TILE_Y_MASK << 8)) >> 8) << TILE_HEIGHT_SHIFT);
	}

	/**
	 * Return a point in pixels (the ceiling of the tile) from the tile number.
	 */
	public static Point getPixelCeilFromTileNumber (int tileNumber) {
		Point pixel = getPixelFloorFromTileNumber(tileNumber);
		pixel.x += TILE_WIDTH - 1;
		pixel.y += TILE_HEIGHT - 1;
		return pixel;
	}

	/**
	 * Return the horizontal tile number within which the passed pixel is located.
	 */
	public static int getHorizontalTileNumber (int x) {
	 return x / TILE_WIDTH;
	}

	/**
	 * Return the vertical tile number within which the passed pixel is located.
	 */
	public static int getVerticalTileNumber (int y) {
	 return y / TILE_HEIGHT;
	}

	private static PrintStream out = null;
	public static void drawTile (BufferedImage tile,
	                             Dimension screenSize, short tileNumber) {
		// The first call opens a temporary "Tiles*.txt" file that later calls keep writing to.
		if (out == null) {
			try {
				out = new PrintStream(new FileOutputStream(
					File.createTempFile("Tiles", ".txt")));
				} catch (FileNotFoundException ex) {}
			catch (IOException ex) {}
			shutdownHook = new Thread() { public void run() { out.close(); } };
		}

	 int xtiles = screenSize.width / TILE_WIDTH;
	 int ytiles = screenSize.height / TILE_HEIGHT;
	 int tileNumberx = tileNumber & TILE_X_MASK;
	 int tileNumbery = (tileNumber >> 8) & TILE_Y_MASK;

	 char[] drawLine = new char[19 + xtiles];

	 for (int jj = 0; jj < drawLine.length; ++jj) drawLine[jj] = ' ';

	 out.println("ImageUtilities.drawTile: " + Integer.toHexString(tileNumber)
	   + ", loc: " + tileNumberx*TILE_WIDTH + ", " + tileNumbery*TILE_HEIGHT);
	 for (int yy = 0; yy < ytiles; ++yy) {
	   for (int xx = 0; xx < xtiles; ++xx) {

		 // Only sample pixels that lie within the tile.
		 if (xx < TILE_WIDTH && yy < TILE_HEIGHT ) {
			 int argb = tile.getRGB(xx, yy);
			 int b = ((argb & 0x000000ff));
			 argb = argb >> 8;
			 int g = ((argb & 0x000000ff));
			 argb = argb >> 8;
			 int r = ((argb & 0x000000ff));
			 argb = argb >> 8;
			 int a = ((argb & 0x000000ff));
			 argb = ((r + g + b) * a * COLOR_CHAR.length) / (3 * 256 * 256);
			 drawLine[1 + xx] = COLOR_CHAR[argb];
			}

			drawLine[19 + xx] = (xx == tileNumberx) ? 'M' : '.';
		} // End of Row
	  out.println(new String(drawLine));
	 } // End for vertical line.
	}

	private static Thread shutdownHook;
}
