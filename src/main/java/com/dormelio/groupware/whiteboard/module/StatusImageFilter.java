package com.dormelio.groupware.whiteboard.module;

import com.dormelio.util.image.ChainableImageFilter;
import com.dormelio.util.log.LogSupport;

import java.awt.Rectangle;
import java.awt.image.ColorModel;

/**
 * Provides and image filter that inserts a solid rectangle of color into the
 * image source. The rectangle is specified by the location on the source image
 * and the dimensions. The color is specified directly in the color constructor
 * argument and will be stored in the RGB color model. The coordinates of the
 * rectangle location are relative to the top-left corner of the image as seen
 * with no rotation or scaling applied.
 */
public class StatusImageFilter extends ChainableImageFilter
{
    Rectangle status;
    int tag;

    /**
     * Colours are packed ARGB ints in the default RGB model. The rectangle is in source-image
     * coordinates.
     */
    public StatusImageFilter(int tagColor, int x, int y, int w, int h)
    {
        status = new Rectangle(x, y, w, h);
        tag = tagColor;
    }
    
    /**
     * The incoming model is ignored. Every pixel is converted to the default RGB model before it
     * is passed on, so downstream always sees that model.
     */
    public void setColorModel(ColorModel cm)
    {
        consumer.setColorModel(dftModel);
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
        int pixels[], int off, int scansize)
    {
        Rectangle rect = new Rectangle(x, y, w, h);

        // Conversion happens in place in the caller's array. A pixel the source model cannot
        // decode becomes 0.
        if ( ! model.equals(dftModel)) {
            for (int row = 0; row < h; row++) {
            int lim = off + row * scansize + w;
            for (int i = off + row * scansize; i < lim; i++) {
                try {
                    pixels[i] = model.getRGB(pixels[i]);
                } catch (Throwable t) {
                    LogSupport.exception(this, "setPixels", t, true,
                        "Error decoding pixel value " + pixels[i]);
                    pixels[i] = 0;
                }
            }
            }
        }

        // Only the overlap of this block with the status rectangle is painted. For example, block
        // (0,0,100,10) and status (90,5,20,20) paint x 90..99 and y 5..9.
        if (rect.intersects(status)) {
            Rectangle region = rect.intersection(status);
            int xlim = region.x + region.width;
            int ylim = region.y + region.height;
            for (int x1 = region.x; x1 < xlim; x1++) {
                for (int y1 = region.y; y1 < ylim; y1++) {
                    // Row offset times scansize plus column offset. With off=0, scansize=100 and
                    // block origin (0,0), pixel (90,5) is at 590.
                    int loc = off + (y1 - y) * scansize + x1 - x;
                    if (loc < 0 || loc >= pixels.length) {
                        LogSupport.error(this, "setPixels", "Index out of range: "
                            + loc + " length=" + pixels.length);
                    }
                    pixels[loc] = tag;
                }
            }
        }
        consumer.setPixels(x, y, w, h, dftModel, pixels, off, scansize);
    }

    /**
     * Bytes are masked to 0..255 so they are used as unsigned indices. Results keep the same
     * offsets in a new int array. The int path then sees the default model and skips a second
     * conversion.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels,
        int off, int scansize)
    {
        int[] rgb = new int[pixels.length];
        for (int i = off; i < rgb.length; i++) {
        	final int pix = pixels[i] & 0xff;
            try {
                rgb[i] = model.getRGB(pix);
            } catch (Throwable t) {
                LogSupport.exception(this, "setPixels", t, true,
                    "Error decoding pixel value " + pix);
                rgb[i] = 0;
            }
        }
        setPixels(x, y, w, h, dftModel, rgb, off, scansize);
    }

    static ColorModel dftModel =  ColorModel.getRGBdefault(); 
}
