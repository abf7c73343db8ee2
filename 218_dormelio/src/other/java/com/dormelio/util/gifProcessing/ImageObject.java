/*
 * Holds an image as an array of animation frames with cumulative end times. It can be built from a
 * decoded GIF at its own size or scaled to a fixed size, from one still Image, or by rescaling
 * another ImageObject. The GIF constructors walk every frame in order, add each frame's delay
 * (clamped to at least 10) to a running cycle time, and give each frame that running end time,
 * while summing per-frame pixel counts. Frames are read by index, and flush releases and clears
 * them all.
 */
package com.dormelio.util.gifProcessing;

import java.awt.Image;

/**
 * This is an Image that can either be a simple image, or an animated gif image.
 */
public
class ImageObject {

	private AnimationFrame[] imageArray;

	private long[] animationTimes = new long[ 0 ];
	private int frameCount = 0;
	private long cycleTime = 0;
	private int pixelCountSum = 0;
	private GifFile gifFile;
	private int width;
	private int height;
	
	
	public String toString() {

		StringBuffer str = new StringBuffer();
		str.append( "ImageObject: " + width + "x" + height + " " + gifFile + ", frames: " + imageArray.length );
		
		return str.toString();
	}

	public ImageObject( GifFile gifFile, String name ) throws InterruptedException {
		super();
		this.gifFile = gifFile;

		frameCount = gifFile.getImageCount();
		width = gifFile.getWidth();
		height = gifFile.getHeight();

		imageArray = new AnimationFrame[ frameCount ];

		for( int i = 0; i < imageArray.length; i++ ) {

			GifImage gifImage = gifFile.getGifImage( i );
			// Example: delays 0, 50 and 100 give end times 10, 60 and 160.
			cycleTime += Math.max( 10, gifImage.getDelay() );
			imageArray[i] = new AnimationFrame( gifImage, cycleTime, i );

			pixelCountSum += imageArray[i].getPixelCount();
		}
	}

	public ImageObject( GifFile gifFile, String name, int w, int h ) throws InterruptedException {
		super();
		this.gifFile = gifFile;

		frameCount = gifFile.getImageCount();
		width = w;
		height = h;

		imageArray = new AnimationFrame[ frameCount ];

		for( int i = 0; i < imageArray.length; i++ ) {

			GifImage gifImage = gifFile.getGifImage( i );

			// Taking the Image also drops that GifImage's raster, and the unscaled copy is flushed
			// once its scaled instance is stored.
			Image orig = gifImage.getImage();
			Image scaled = orig.getScaledInstance( w, h, Image.SCALE_SMOOTH );
			cycleTime += Math.max( 10, gifImage.getDelay() );
			imageArray[i] = new AnimationFrame( scaled, gifImage.getLeftOffset(), gifImage.getTopOffset(), gifImage.getDelay(), cycleTime, i );

			pixelCountSum += imageArray[i].getPixelCount();
			orig.flush();
		}
	}

	public ImageObject( Image image, String name ) {
		frameCount = 1;
		// These return -1 while the image's size is not yet known.
		width = image.getWidth( null );
		height = image.getHeight( null );

		imageArray = new AnimationFrame[frameCount];
		imageArray[0] = new AnimationFrame( image, 0, 0, 0, 0, 0 );

		pixelCountSum = imageArray[0].getPixelCount();
	}

	public ImageObject( ImageObject oldObject, String name, int desiredWidth, int desiredHeight, boolean retainAspectRatio, boolean allowUpScaling, boolean allowDownScaling ) {
		// Scale relative to the source object's dimensions.
		width = oldObject.getWidth();
		height = oldObject.getHeight();

		double scaleWidth = ( double ) desiredWidth / ( double ) width;
		double scaleHeight = ( double ) desiredHeight / ( double ) height;

		int newWidth;
		int newHeight;

		// Scaling is chosen only when upscaling is allowed and either desired side is larger, or
		// downscaling is allowed and either side is smaller; otherwise the source size is kept.
		if( ( allowUpScaling && ( desiredWidth > width || desiredHeight > height ) )
				|| ( allowDownScaling && ( desiredWidth < width || desiredHeight < height ) ) ) {
			if( retainAspectRatio ) {
				// Keeping the aspect ratio applies the smaller factor to both sides: 200x100
				// fitted to 100x100 gives factors 0.5 and 1.0, so the result is 100x50.
				if( scaleWidth < scaleHeight ) {
					newWidth = ( int ) ( scaleWidth * width );
					newHeight = ( int ) ( scaleWidth * height );
				} else {
					newWidth = ( int ) ( scaleHeight * width );
					newHeight = ( int ) ( scaleHeight * height );
				}
			} else {
				newWidth = ( int ) ( scaleWidth * width );
				newHeight = ( int ) ( scaleHeight * height );
			}
		} else {
			newWidth = width;
			newHeight = height;
		}
		width = newWidth;
		height = newHeight;

		frameCount = oldObject.getFrameCount();
		imageArray = new AnimationFrame[frameCount];

		for( int i = 0; i < frameCount; i++ ) {
			Image image = oldObject.imageArray[i].getImage();
			// Each frame keeps its source offsets and timing; only the image is scaled, and the
			// offsets are passed on unscaled.
			imageArray[i] = new AnimationFrame( image.getScaledInstance( newWidth, newHeight, Image.SCALE_SMOOTH ),
					oldObject.imageArray[i].getLeftOffset(),
				oldObject.imageArray[i].getTopOffset(),
				oldObject.imageArray[i].getAnimationTime(),
				oldObject.imageArray[i].getAnimationEnd(), 
				i );
		}
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void flush() {
		// Entries become null, so getAnimationFrame returns null afterwards and a repeated flush
		// skips them.
		for( int i = 0; i < imageArray.length; i++ ) {
			if( imageArray[i] != null ) {
				imageArray[i].flush();
				imageArray[i] = null;
			}
		}
	}

	public AnimationFrame getAnimationFrame( int imageIndex ) {
		return imageArray[imageIndex];
	}

	public AnimationFrame getAnimationFrame() {
		// Returns the first frame; an object with no frames throws ArrayIndexOutOfBoundsException
		// here.
		return imageArray[0];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixelSum() {
		return pixelCountSum;
	}

}
