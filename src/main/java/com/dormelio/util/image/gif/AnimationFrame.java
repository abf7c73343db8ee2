package com.dormelio.util.image.gif;

import java.awt.Image;

/**
 * A frame of animation which is just an image with various bounding box and timing information.
 */
public class AnimationFrame
{

    // Animation frame data //

    /** The image */
    private Image image;
    /** Frame image width */
    private int width;
    /** Frame image height */
    private int height;
    /** The left offset of the frame from the left of the master image */
    private int leftOffset;
    /** The top offset of the frame from the top of the master image */
    private int topOffset;

    /** The time that the animation for this image should be displayed (in millis) */
    private long animationTime = 0;
    /** The time that the animation for this image should end (in millis) */
    private long animationEnd = 0;
    /** The start time of the animation for this frame */
    private long animationStart = 0;

    /** The actual number of pixels in the image in this animation frame */
    private int pixelCount = 0;
    /** The frame number associated with this frame */
    private int frameNumber = 0;

    /**
     * Create a new animation frame with the required data.
     * 
     * @param image the image
     * @param leftOffset the left offset from the left side of the master image
     * @param topOffset the top offset from the top of the master image
     * @param animationTime the animation time (in millis)
     * @param animationEnd the time that the animation ends (in millis)
     * @param frameNumber the frame number
     */
    public AnimationFrame(Image image, int leftOffset, int topOffset, long animationTime,
                    long animationEnd, int frameNumber)
    {
        this.image = image;
        // getWidth(null) and getHeight(null) return -1 until the size is known, so the image
        // should be loaded before this constructor runs.
        this.width = image.getWidth(null);
        this.height = image.getHeight(null);
        this.leftOffset = leftOffset;
        this.topOffset = topOffset;
        this.animationTime = animationTime;
        this.animationEnd = animationEnd;
        // Start is derived backwards from the end, e.g. end 500 and time 100 give start 400.
        this.animationStart = animationEnd - animationTime;
        // Int product of the dimensions, e.g. a 20 by 10 frame gives 200.
        this.pixelCount = width * height;
        this.frameNumber = frameNumber;
    }

    /**
     * Create a new animation frame using the required data.
     * 
     * @param gifImage the gif image to use for image data
     * @param animationEnd the time that the animation ends (in millis)
     * @param frameNumber the frame number
     * @throws InterruptedException if obtaining the image is interrupted
     */
    public AnimationFrame(GifImage gifImage, long animationEnd, int frameNumber)
                    throws InterruptedException
    {

        // Declared to throw InterruptedException because the frame's data is taken from gifImage
        // here.
        this.image = gifImage.getImage();
        this.width = gifImage.getWidth();
        this.height = gifImage.getHeight();
        this.leftOffset = gifImage.getLeftOffset();
        this.topOffset = gifImage.getTopOffset();
        // The GIF frame's delay becomes this frame's display time.
        this.animationTime = gifImage.getDelay();
        this.animationEnd = animationEnd;
        this.animationStart = animationEnd - animationTime;
        // Taken from gifImage rather than recomputed from width and height.
        this.pixelCount = gifImage.getPixelCount();
        this.frameNumber = frameNumber;
    }

    /**
     * Get the frame image.
     * 
     * @return the image
     */
    public Image getImage()
    {
        return image;
    }

    /**
     * Get the width of the frame image.
     * 
     * @return the image width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Get the height of the frame image.
     * 
     * @return the image height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Get the left offset from the left of the master image.
     * 
     * @return the left offset
     */
    public int getLeftOffset()
    {
        return leftOffset;
    }

    /**
     * Get the top offset from the top of the master image.
     * 
     * @return the top offset
     */
    public int getTopOffset()
    {
        return topOffset;
    }

    /**
     * The time that the animation for this image should be displayed (in millis).
     * 
     * @return the animation time
     */
    public long getAnimationTime()
    {
        return animationTime;
    }

    /**
     * The time that the animation for this image should end (in millis).
     * 
     * @return the ending time
     */
    public long getAnimationEnd()
    {
        return animationEnd;
    }

    /**
     * Get the frame number associated with this image.
     * 
     * @return the frame number
     */
    public int getFrameNumber()
    {
        return frameNumber;
    }

    /**
     * Get the animation start time for this frame.
     * 
     * @return the start time
     */
    public long getAnimationStart()
    {
        return animationStart;
    }

    /**
     * Get the actual number of pixels in the image in this animation frame.
     * 
     * @return the pixel count
     */
    public int getPixelCount()
    {
        return pixelCount;
    }

    /**
     * Flush the image from this frame.
     * <p>
     * <em>This releases the image resources of this frame.</em>
     * </p>
     */
    public void flush()
    {
        // Releases cached image data; the Image object itself stays referenced by this frame.
        image.flush();
    }
}
