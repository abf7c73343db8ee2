package com.dormelio.groupware;

import com.dormelio.util.Debug;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * A simple class used to mark the pixels in a rectangular piece of an image
 * with a tag color.  All pixels are delivered to the consumer in the default
 * RGB color model.
 */
public class StatusImageFilter extends ImageFilter
{
    Rectangle status;
    int tag;
    /**
     * Shared by all instances; every pixel passed on to the consumer is expressed in this model.
     */
    static ColorModel dftModel = ColorModel.getRGBdefault();

    public StatusImageFilter(int tagColor, int x, int y, int w,
        int h)
    {
        // Area in image coordinates to paint; tag is a packed ARGB int in the default RGB model.
        status = new Rectangle(x, y, w, h);
        tag = tagColor;
    }

    /**
     * Handle situations where color model is not the default color model.
     * In this case, force it.
     *
     * @param cm the color model to set on the consumer of this filter
     */
    @Override
    public void setColorModel(ColorModel cm)
    {
        // The incoming model is ignored because setPixels converts every pixel to dftModel before
        // forwarding it.
        consumer.setColorModel(dftModel);
    }


    /**
     * Re-colors all the pixels in our target block to the tag color supplied.
     * The target rectangle may or may not intersect the area delivered by
     * this invocation of the method.
     */

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model,
        int[] pixels, int off, int scansize)
    {
        Rectangle rect = new Rectangle(x, y, w, h);

        // Pixels are converted in place, so the caller's array is changed.
        if (!model.equals(dftModel)) {
            // Decode pixels in case they came from some model
            // other than our dftModel
            for (int row = 0; row < h; row++) {
            int lim = off + row * scansize + w;

            for (int i = off + row * scansize; i < lim; i++) {
                try {
                    pixels[i] = model.getRGB(pixels[i]);
                } catch (Throwable t) {
                    Debug.exception(this, "setPixels", t, true,
                        "Error decoding pixel value " + pixels[i]);
                    // An undecodable pixel becomes 0, transparent black, so one bad value does not
                    // abort the whole delivery.
                    pixels[i] = 0;
                }
            }
            }
        }

        if (rect.intersects(status)) {
            // We only care about the intersection of our cell with
            // this particular call to setPixels here.  Compute it.
            Rectangle region = rect.intersection(status);
            int xlim = region.x + region.width;
            int ylim = region.y + region.height;

            for (int x1 = region.x; x1 < xlim; x1++) {
                for (int y1 = region.y; y1 < ylim; y1++) {
                    // Index of (x1, y1) in this delivery: off 0, scansize 10, delivery at (2, 3),
                    // pixel (5, 4) gives 0 + 1*10 + 3 = 13.
                    int loc = off + ((y1 - y) * scansize) + x1 - x;

                    if ((loc < 0) || (loc >= pixels.length)) {
                        Debug.error(this, "setPixels", "Index out of range: " +
                            loc + " length=" + pixels.length);
                    }

                    pixels[loc] = tag;
                }
            }
        }

        // Forwarded with dftModel, since every pixel is now default RGB, matching what
        // setColorModel announced.
        consumer.setPixels(x, y, w, h, dftModel, pixels, off, scansize);
    }

    /**
     * Converts the byte pixels to default RGB values and passes them on to the
     * int version of this method, which applies the tag color.
     */

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model,
        byte[] pixels, int off, int scansize)
    {
        // Sized like the source so the same off and scansize index both arrays; entries before off
        // stay 0.
        int[] rgb = new int[pixels.length];

        for (int i = off; i < rgb.length; i++) {
            // Masks to 0-255 because Java bytes are signed; byte -1 becomes index 255.
            int pix = pixels[i] & 0x0FF;

            try {
                rgb[i] = model.getRGB(pix);
            } catch (Throwable t) {
                Debug.exception(this, "setPixels", t, true,
                    "Error decoding pixel value " + pix);
                rgb[i] = 0;
            }
        }

        // Passing dftModel makes the int version skip a second conversion.
        setPixels(x, y, w, h, dftModel, rgb, off, scansize);
    }
}

// StatusImageFilter
