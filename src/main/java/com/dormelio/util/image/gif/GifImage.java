package com.dormelio.util.image.gif;

import com.dormelio.util.Debug;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Class containing the data for one image
 */
public class GifImage {
    private static final String MIME = "image/gif";
    private long delay;                    // delay for displaying imafe in milliseconds
    private byte[] imageData;
    private int[] raster = null;
    private String mimeType;
    private int left;                    // x offset from left
    private int top;                    // y offset from top
    private int width;
    private int height;
    private int logicalWidth;            // logical width
    private int logicalHeight;            // logical height
    private Image image = null;            // AWT image
    private boolean partFrame = false;
    private int disposalMethod = 0;
    private int pixelCount = 0;

    /**
     * Construct a GifImage from the full image.
     */
    public GifImage(int[] previousRaster, String mimeTyoe, byte[] imageBytes, int topOffset, int leftOffset, int imageWidth, int imageHeight, long delayms, int disposal) {
        mimeType = mimeTyoe;
        imageData = imageBytes;
        left = leftOffset;
        top = topOffset;
        width = imageWidth;
        height = imageHeight;
        delay = delayms;
        disposalMethod = disposal;
        logicalWidth = width;  // full image
        logicalHeight = height;
        // For a full image the logical screen equals the frame size, so the pixel count is width
        // times height.
        pixelCount = logicalWidth * logicalHeight;
        makeRaster(previousRaster);
    }

    /**
     * Construct a GifImage from an image part.
     */
    public GifImage(int[] previousRaster, String mimeType, byte[] headerBytes, byte[] buffer, int ladjust, int buffered, int leftOffset, int topOffset, int imageWidth, int imageHeight, int logicalWidth, int logicalHeight, long delayms, int disposal) {
        this.mimeType = mimeType;
        // Room for the header bytes, the frame bytes from ladjust up to buffered, and one trailing
        // byte. For example, a 13-byte header with ladjust 20 and buffered 100 gives 13 + 80 + 1 =
        // 94 bytes.
        imageData = new byte[headerBytes.length + buffered - ladjust + 1];
        System.arraycopy(headerBytes, 0, imageData, 0, headerBytes.length);
        System.arraycopy(buffer, ladjust, imageData, headerBytes.length, buffered - ladjust);
        // 0x3b is the GIF trailer byte. It ends the assembled stream so ImageIO.read sees a
        // complete file.
        imageData[imageData.length - 1] = (byte) 0x3b;
        left = leftOffset;
        top = topOffset;
        width = imageWidth;
        height = imageHeight;
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        delay = delayms;
        disposalMethod = disposal;
        pixelCount = this.logicalWidth * this.logicalHeight;
        makeRaster(previousRaster);
    }

    /**
     * Dispose of raster
     */
    void disposeRaster() {
        raster = null;
    }

    /**
     * Get offset in y direction
     */
    public int getTopOffset() {
        return top;
    }

    /**
     * Get offset in x direction
     */
    public int getLeftOffset() {
        return left;
    }

    /**
     * Get width of image
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get height of image
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get all the bytes for the raw data of this image.
     */
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Get content type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Get raster
     */
    int[] getRaster() {
        return raster;
    }

    /**
     * Make the raster based on the GIF image data
     */
    private void makeRaster(int[] previousRaster) {
        BufferedImage im = null;
        try {
            ByteArrayInputStream inStrm = new ByteArrayInputStream(imageData);
            im = ImageIO.read(inStrm);
        } catch (IOException iox) {
            LogSupport.message(this, "loadImage", "Error loading image from stream:" + Debug.getStackTrace(iox));
        }
        int[] imageRaster = new int[width * height];
        if (im != null) {
            ImageSupport.getImageArray(im, width, height, imageRaster);
            im.flush();
            im = null;
        }
        // Clip to the logical screen so a frame that reaches past the right or bottom edge never
        // writes outside the raster.
        int heightLimit = Math.min(height + top, logicalHeight);
        int widthLimit = Math.min(width + left, logicalWidth);

        if (previousRaster == null) {
            raster = GifFile.fillRaster(null, logicalWidth, logicalHeight, 0);
        } else {
            // Copy, not share, so the previous frame's raster stays unchanged while this frame is
            // drawn over it.
            raster = new int[previousRaster.length];
            System.arraycopy(previousRaster, 0, raster, 0, previousRaster.length);
        }
        for (int y = top; y < heightLimit; y++) {
            for (int x = left; x < widthLimit; x++) {
                // Row-major index into the frame's own pixels. For example, with width 10, top 2,
                // left 3, y 4 and x 5: (4-2)*10 + 5-3 = 22.
                int sourceIndex = (y - top) * width + x - left;
                int sourcePixel = imageRaster[sourceIndex];
                int destinationIndex = y * logicalWidth + x;
                // Only pixels with nonzero alpha overwrite. Transparent pixels leave the previous
                // frame's pixel showing.
                if ((sourcePixel & 0xff000000) != 0) {
                    raster[destinationIndex] = sourcePixel;
                }
            }
        }
        imageRaster = null;
    }

    /**
     * Get the AWT image built from the raster
     */
    public Image getImage() throws InterruptedException {
        // Built once. Later calls return the cached image.
        if (image != null) {
            return image;
        }
        // convert to BufferedImage
        BufferedImage bimg = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_ARGB);
        bimg.setRGB(0, 0, logicalWidth, logicalHeight, raster, 0, logicalWidth);
        image = (Image) bimg;
        // The raster is dropped after conversion, so getRaster returns null once getImage has been
        // called.
        raster = null;
        return image;
    }

    /**
     * Get image disposal method
     */
    public int getDisposalMethod() {
        return disposalMethod;
    }

    /**
     * Get the number of induvidual image pixels
     */
    public int getPixelCount() {
        return pixelCount;
    }

    /**
     * Get image delay
     *
     * @return delay in milliseconds
     */
    public long getDelay() {
        return delay;
    }
}
