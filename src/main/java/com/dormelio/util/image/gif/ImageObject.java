/*
 * Builds the animation frames of an image as AnimationFrame objects held in imageArray, along with
 * the image size, the summed per-frame pixel counts and, for GIF input, each frame's cumulative
 * end time. The frames come from a GifFile at its own size, from a GifFile scaled to a given size,
 * from one plain Image, or from another ImageObject scaled under aspect and direction options.
 * After flush, every slot of imageArray is null, so getAnimationFrame returns null from then on.
 */
package com.dormelio.util.image.gif;

import java.awt.Image;

/**
 * Class representing all the image data and frames
 */
public class ImageObject {
    private AnimationFrame[] imageArray;
    private long[] animationTimes = new long[0];
    private int frameCount = 0;
    /**
     * Running total of frame delays, each taken as at least 10 ms, so every frame's end time is
     * the total reached after its own delay.
     */
    private long cycleTime = 0;
    private int pixelCountSum = 0;
    private GifFile gifFile;
    private int width;
    private int height;

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("ImageObject: " + width + "x" + height + " " + gifFile + ", frames: " + imageArray.length);
        return str.toString();
    }

    public ImageObject(GifFile gifFile, String name) throws InterruptedException {
        this.gifFile = gifFile;
        frameCount = gifFile.getImageCount();
        width = gifFile.getWidth();
        height = gifFile.getHeight();
        imageArray = new AnimationFrame[frameCount];
        for (int i = 0; i < imageArray.length; i++) {
            GifImage gifImage = gifFile.getGifImage(i);
            // A delay below 10 ms counts as 10, so zero-delay frames still move time forward:
            // delays 0 and 50 give end times 10 and 60.
            cycleTime += Math.max(10, gifImage.getDelay());
            imageArray[i] = new AnimationFrame(gifImage, cycleTime, i);
            pixelCountSum += imageArray[i].getPixelCount();
        }
    }

    public ImageObject(GifFile gifFile, String name, int w, int h) throws InterruptedException {
        this.gifFile = gifFile;
        frameCount = gifFile.getImageCount();
        width = w;
        height = h;
        imageArray = new AnimationFrame[frameCount];
        for (int i = 0; i < imageArray.length; i++) {
            GifImage gifImage = gifFile.getGifImage(i);
            // getImage caches the built image and drops the frame's raster; the result is scaled
            // to w x h, while the offsets passed on stay unscaled.
            Image orig = gifImage.getImage();
            Image scaled = orig.getScaledInstance(w, h, Image.SCALE_SMOOTH);
            cycleTime += Math.max(10, gifImage.getDelay());
            imageArray[i] = new AnimationFrame(scaled, gifImage.getLeftOffset(), gifImage.getTopOffset(), gifImage.getDelay(), cycleTime, i);
            pixelCountSum += imageArray[i].getPixelCount();
            orig.flush();
        }
    }

    public ImageObject(Image image, String name) {
        frameCount = 1;
        width = image.getWidth(null);
        height = image.getHeight(null);
        imageArray = new AnimationFrame[frameCount];
        // One still frame with zero offsets, delay and end time.
        imageArray[0] = new AnimationFrame(image, 0, 0, 0L, 0L, 0);
        pixelCountSum = imageArray[0].getPixelCount();
    }

    /**
     * Create a scaled copy of an image object
     */
    public ImageObject(ImageObject oldObject, String name, int desiredWidth, int desiredHeight, boolean retainAspect, boolean scaleUp, boolean scaleDown) {
        // Scale relative to the source object's dimensions
        width = oldObject.getWidth();
        height = oldObject.getHeight();
        double scaleWidth = ((double) desiredWidth) / width;
        double scaleHeight = ((double) desiredHeight) / height;
        int newWidth;
        int newHeight;
        // Scaling applies only when allowed in that direction and at least one desired side
        // differs that way; otherwise the size is kept.
        if ((scaleUp && (desiredWidth > width ||
                desiredHeight > height)) ||
                (scaleDown && (desiredWidth < width ||
                        desiredHeight < height))) {
            if (retainAspect) {
                // Keeping the aspect uses the smaller factor so both sides fit: 200x100 into
                // 100x100 gives factors 0.5 and 1.0, hence 100x50.
                if (scaleWidth < scaleHeight) {
                    newWidth = (int) (scaleWidth * width);
                    newHeight = (int) (scaleWidth * height);
                } else {
                    newWidth = (int) (scaleHeight * width);
                    newHeight = (int) (scaleHeight * height);
                }
            } else {
                newWidth = (int) (scaleWidth * width);
                newHeight = (int) (scaleHeight * height);
            }
        } else {
            newWidth = width;
            newHeight = height;
        }
        width = newWidth;
        height = newHeight;

        frameCount = oldObject.getFrameCount();

        imageArray = new AnimationFrame[frameCount];
        for (int i = 0; i < frameCount; i++) {
            Image image = oldObject.imageArray[i].getImage();
            // Only the image is rescaled; offsets, delay and end time are copied from the old
            // frame as they are.
            imageArray[i] = new AnimationFrame(image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), oldObject.imageArray[i].getLeftOffset(), oldObject.imageArray[i].getTopOffset(), oldObject.imageArray[i].getAnimationTime(), oldObject.imageArray[i].getAnimationEnd(), i);
            pixelCountSum += imageArray[i].getPixelCount();
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void flush() {
        // Null slots are skipped, so calling flush twice does no harm.
        for (int i = 0; i < imageArray.length; i++) {
            if (imageArray[i] != null) {
                imageArray[i].flush();
                imageArray[i] = null;
            }
        }
    }

    public AnimationFrame getAnimationFrame(int imageIndex) {
        return imageArray[imageIndex];
    }

    public AnimationFrame getAnimationFrame() {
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
