/*
 * Wraps an offscreen AWT image, made by a hidden Frame, behind a small buffered-image API that
 * accepts only the two int pixel types. The constructor validates and stores the width and height,
 * and most other methods pass straight through to the wrapped image. getSubimage copies a region
 * out with PixelGrabber, rebuilds it through MemoryImageSource, and draws it into a new ARGB
 * instance.
 */
package com.dormelio.java2d;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class BufferedImage extends Image
{
    public static final int TYPE_INT_RGB = 1;
    public static final int TYPE_INT_ARGB = 2;

    private static Frame dummyFrame = new Frame();

    /**
     * Component.createImage(width, height) returns null while the component is not displayable, so
     * the shared frame gets its peer here before any instance asks it for an image.
     */
    static
    {
        dummyFrame.addNotify();
    }

    private int imageType;
    private int width;
    private int height;

    public Image image;

    public BufferedImage(int width, int height, int imageType)
    {
        if (width < 1)
            throw new IllegalArgumentException("width < 1");
        if (height < 1)
            throw new IllegalArgumentException("height < 1");
        if (imageType != TYPE_INT_RGB && imageType != TYPE_INT_ARGB)
            throw new IllegalArgumentException("unsupported image type");

        this.width = width;
        this.height = height;

        this.imageType = imageType;

        image = dummyFrame.createImage(width, height);
    }

    public Graphics2D createGraphics()
    {
        return new J2DGraphics(image.getGraphics());
    }

    public void flush()
    {
        image.flush();
    }

    public Graphics getGraphics()
    {
        return image.getGraphics();
    }

    /**
     * Returns the height given to the constructor; getHeight(ImageObserver) instead asks the
     * wrapped image.
     */
    public int getHeight()
    {
        return height;
    }

    public int getHeight(ImageObserver observer)
    {
        return image.getHeight(observer);
    }

    public Object getProperty(String name, ImageObserver observer)
    {
        return image.getProperty(name, observer);
    }

    public ImageProducer getSource()
    {
        return image.getSource();
    }

    public Image getAWTImage()
    {
        return image;
    }

    /**
     * Width and height are each checked against the whole image's size; x and y are not checked,
     * so the region is left to PixelGrabber.
     */
    public BufferedImage getSubimage(int x, int y, int w, int h)
    {
        if (image == null)
            throw new IllegalStateException("No image data");
        if (w < 1)
            throw new IllegalArgumentException("width < 1: " + w);
        if (w > image.getWidth(null))
            throw new IllegalArgumentException("subimage width exceeds " +
                    "image width: " + w + " > " + image.getWidth(null));
        if (h < 1)
            throw new IllegalArgumentException("height < 1: " + h);
        if (h > image.getHeight(null))
            throw new IllegalArgumentException("subimage height exceeds " +
                    "image height: " + h + " > " + image.getHeight(null));

        boolean imageOK = false;
        int errStatus = 0;
        int[] imgData = null;
        BufferedImage subimage = null;

        try
        {
            // The pixels are row-major with a scan width of w, so for w=3 and h=2 the array holds
            // 6 ints and pixel (1,1) sits at index 1*3+1=4.
            imgData = new int[w * h];
            PixelGrabber grabber = new PixelGrabber(image, x, y, w, h,
                    imgData, 0, w);
            // grabPixels blocks until the grab finishes and returns false on failure, with the
            // reason left in the status flags that are reported below in hex.
            imageOK = grabber.grabPixels();
            errStatus = grabber.getStatus();
            if (imageOK)
            {
                Image img = Toolkit.getDefaultToolkit().createImage(
                        new MemoryImageSource(w, h, imgData, 0, w));
                subimage = new BufferedImage(w, h, TYPE_INT_ARGB);
                subimage.getGraphics().drawImage(img, 0, 0, null);
            }
        }
        catch (Throwable th)
        {
            // Any failure inside the block, including interruption of grabPixels, is rethrown
            // unchecked with its text.
            throw new RuntimeException("Error while extracting subimage: " + th);
        }

        if (!imageOK)
            throw new RuntimeException("Unable to extract subimage: " +
                    Integer.toHexString(errStatus));

        return subimage;
    }

    public int getWidth()
    {
        return width;
    }

    public int getWidth(ImageObserver observer)
    {
        return image.getWidth(observer);
    }
}
