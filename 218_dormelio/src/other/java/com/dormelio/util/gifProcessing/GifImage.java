/*
 * Decodes one GIF frame from a byte stream and composites it over the previous frame's raster into
 * a full logical-screen ARGB raster, which getImage later turns into an Image. Both constructors
 * store the frame geometry and then call makeRaster with the previous raster. The second
 * constructor first assembles a standalone GIF from a header and the frame's byte range. The
 * composited raster stays available through getRaster until getImage or disposeRaster releases it,
 * so a caller that needs it as the next frame's base must take it first.
 */
package com.dormelio.util.gifProcessing;

import com.dormelio.compatibility.Utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public
class GifImage {
	
	private byte[] imageData;
	private String mimeType;
	private int top, left, width, height, logicalWidth, logicalHeight;
	private long delay;
	private Image image = null;
	private int[] raster = null;

	private boolean partFrame = false;
	private int disposalMethod = 0;
	private int pixelCount = 0;

	public GifImage( int[] prevRaster, String mimeType, byte[] imageData, int top, int left, int width, int height, long delay, int disposalMethod ) {
		this.mimeType = mimeType;
		this.imageData = imageData;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.delay = delay;
		this.disposalMethod = disposalMethod;
		logicalWidth = width;
		logicalHeight = height;
		// With this constructor the logical size equals the frame size, so the count is width *
		// height.
		pixelCount = logicalWidth * logicalHeight;
		makeRaster( prevRaster );
	}

	public GifImage( int[] prevRaster, String mimeType, byte[] header, byte[] gifFileData, int imageOffset, int trailerOffset, int left, int top, int width, int height, int logicalWidth, int logicalHeight, long delay, int disposalMethod ) {
		this.mimeType = mimeType;

		// Room for the header, the frame bytes from imageOffset up to trailerOffset, and one last
		// byte for the 0x3B trailer written below.
		imageData = new byte[ header.length + trailerOffset - imageOffset + 1 ];
		System.arraycopy( header, 0, imageData, 0, header.length );
		System.arraycopy( gifFileData, imageOffset, imageData, header.length, trailerOffset - imageOffset );
		imageData[imageData.length - 1] = 0x3B;
		
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.delay = delay;
		this.disposalMethod = disposalMethod;
		pixelCount = logicalWidth * logicalHeight;
		makeRaster( prevRaster );
	}

	void disposeRaster() {
		raster = null;
	}
	
	public int getTopOffset() {
		return top;
	}

	public int getLeftOffset() {
		return left;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public String getMimeType() {
		return mimeType;
	}

	int[] getRaster() {
		return raster;
	}

	private void makeRaster( int[] prevRaster ) {
		Image im = Toolkit.getDefaultToolkit().createImage( imageData );
		Utils.waitForImage( im );
		// Pixels the grab does not deliver within the timeout stay 0, and their zero alpha makes
		// the merge below skip them.
		int[] imageRaster = new int[ width * height ];
		PixelGrabber grabber = new PixelGrabber( im, left, top, width, height, imageRaster, 0, width );
		try {
			grabber.grabPixels( 3000 );
		} catch( InterruptedException ie ) {
		}
		
		im.flush();
		im = null;

		// Clips writes to the logical screen: a frame with top 8 and height 5 on a 10-row screen
		// only writes rows 8 and 9.
		int heightLimit = Math.min( height + top, logicalHeight );
		int widthLimit = Math.min( width + left, logicalWidth );
		
		if( prevRaster == null ) {
			raster = GifFile.fillRaster( null, logicalWidth, logicalHeight, 0x00000000 );
		} else {
			raster = new int[ prevRaster.length ];
			System.arraycopy( prevRaster, 0, raster, 0, prevRaster.length );
		}
		
		for( int y = top; y < heightLimit; y++ ) {
			for( int x = left; x < widthLimit; x++ ) {
				// Example: left 2, top 1, width 3, logicalWidth 10; pixel x 3, y 2 reads source
				// index (2-1)*3+3-2 = 4 and writes destination 2*10+3 = 23.
				int sourceIndex = ( y - top ) * width + x - left;
				int sourcePixel = imageRaster[ sourceIndex ];

				int destinationIndex = y * logicalWidth + x;

				// Only non-transparent pixels overwrite the previous frame.
				if( ( sourcePixel & 0xff000000 ) != 0 ) {
					raster[ destinationIndex ] = sourcePixel;
				}
			}
		}

		imageRaster = null;
	}

	public Image getImage()
	throws InterruptedException {
		if( image != null ) {
			return image;
		}
		
		try {
			// The image is cached after the first call. The raster is released afterwards even if
			// creation fails, so getRaster returns null from then on.
			MemoryImageSource imageSource = new MemoryImageSource( logicalWidth, logicalHeight, raster, 0, logicalWidth );
			image = Toolkit.getDefaultToolkit().createImage( imageSource );
		} catch( Exception ex ) {
			ex.printStackTrace();
		}

		raster = null;

		return image;
	}

	public int getDisposalMethod() {
		return disposalMethod;
	}

	public int getPixelCount() {
		return pixelCount;
	}

	public long getDelay() {
	    return delay;
	}
}
