package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event indicating that a particular cursor index is now defined by
 * an image box of pixels and a hotspot within it.
 * <p>
 * The pixels may be one of two types: 16-bit and 32-bit
 * (call one of {@link #has16BitPixels} and {@link #has32BitPixels}
 * before calling one of {@link #getPixels16} or
 * {@link #getPixels32}).
 * <p>
 * All distances are supplied in units of device pixels.
 */

public final
class CursorDefinitionEvent
    extends EventObject
{
    /**
     * The cursor index being defined.
     */
    private short                                    index;

    /**
     * The width of the cursor image box in device pixels.
     */
    private short                                    width;

    /**
     * The height of the cursor image box in device pixels.
     */
    private short                                    height;

    /**
     * The x-coordinate at which the hotspot lies within the image box.
     */
    private short                                    hotspotX;

    /**
     * The y-coordinate at which the hotspot lies within the image box.
     */
    private short                                    hotspotY;

    /**
     * The (optional) pixel array for 16-bit cursors, holding
     * <code>width*height</code> pixels.
     */
    private short[]                                  pixels16;

    /**
     * The (optional) pixel array for 32-bit cursors, holding
     * <code>width*height</code> pixels.
     */
    private int[]                                    pixels32;

    /**
     * Instantiates an event for the specified index, box-image-dimensions,
     * and 16-bit pixel array.
     *
     * @param source   the event source
     * @param index    a value in [0, 255] inclusive
     * @param width    a value in [0, 255] inclusive
     * @param height   a value in [0, 255] inclusive
     * @param hotspotX the x-coordinate of the hotspot; a value in
     *                [0, 255] inclusive
     * @param hotspotY the y-coordinate of the hotspot; a value in
     *                [0, 255] inclusive
     * @param pixels   the image pixels; the first <code>width*height</code>
     *                are copied
     *
     * @throws IllegalArgumentException if any of the parameters are
     *    out-of-range
     *
     * @see #getIndex
     * @see #getWidth
     * @see #getHeight
     * @see #getHotspotX
     * @see #getHotspotY
     * @see #getPixels16
     */

    public
    CursorDefinitionEvent(
        Object                                   source,
        int                                      index,
        int                                      width,
        int                                      height,
        int                                      hotspotX,
        int                                      hotspotY,
        short[]                                  pixels)
    {
        // Both constructors apply the same checks and differ only in the pixel array type. Exactly
        // one of pixels16 and pixels32 ends up non-null.
        super(source);
        if (index < 0 || index > 0xff) {
            throw(new IllegalArgumentException("Illegal index: " + index));
        }
        // Each size and hotspot bound is 0xff (255), so every value fits in a short with its sign
        // intact.
        if (width< 0 || width > 0xff) {
            throw(new IllegalArgumentException("Illegal width: " + width));
        }
        if (height < 0 || height > 0xff) {
            throw(new IllegalArgumentException("Illegal height: " + height));
        }
        if (hotspotX < 0 || hotspotX > 0xff) {
            throw(new IllegalArgumentException("Illegal hotspotX: " +
                hotspotX));
        }
        if (hotspotY < 0 || hotspotY > 0xff) {
            throw(new IllegalArgumentException("Illegal hotspotY: " +
                hotspotY));
        }
        // A null array is rejected up front with IllegalArgumentException. An array shorter than
        // width*height instead makes the copy below throw an IndexOutOfBoundsException.
        if (pixels == null) {
            throw(new IllegalArgumentException("Illegal pixels: null"));
        }
        this.index = (short)index;
        this.width = (short)width;
        this.height = (short)height;
        this.hotspotX = (short)hotspotX;
        this.hotspotY = (short)hotspotY;
        // The event keeps its own copy of exactly width*height pixels, so later changes to the
        // caller's array do not reach it and extra trailing elements are dropped. Example: a 32x32
        // cursor copies 1024 pixels. A zero width or height yields an empty array, which is still
        // non-null.
        this.pixels16 = new short[width * height];
        System.arraycopy(pixels, 0, this.pixels16, 0, width*height);
    }

    /**
     * Instantiates an event for the specified index, box-image-dimensions,
     * and 32-bit pixel array.
     *
     * @param source   the event source
     * @param index    a value in [0, 255] inclusive
     * @param width    a value in [0, 255] inclusive
     * @param height   a value in [0, 255] inclusive
     * @param hotspotX the x-coordinate of the hotspot; a value in
     *                [0, 255] inclusive
     * @param hotspotY the y-coordinate of the hotspot; a value in
     *                [0, 255] inclusive
     * @param pixels   the image pixels; the first <code>width*height</code>
     *                are copied
     *
     * @throws IllegalArgumentException if any of the parameters are
     *    out-of-range
     *
     * @see #getIndex
     * @see #getWidth
     * @see #getHeight
     * @see #getHotspotX
     * @see #getHotspotY
     * @see #getPixels32
     */

    public
    CursorDefinitionEvent(
        Object                                   source,
        int                                      index,
        int                                      width,
        int                                      height,
        int                                      hotspotX,
        int                                      hotspotY,
        int[]                                  pixels)
    {
        super(source);
        if (index < 0 || index > 0xff) {
            throw(new IllegalArgumentException("Illegal index: " + index));
        }
        if (width< 0 || width > 0xff) {
            throw(new IllegalArgumentException("Illegal width: " + width));
        }
        if (height < 0 || height > 0xff) {
            throw(new IllegalArgumentException("Illegal height: " + height));
        }
        if (hotspotX < 0 || hotspotX > 0xff) {
            throw(new IllegalArgumentException("Illegal hotspotX: " +
                hotspotX));
        }
        if (hotspotY < 0 || hotspotY > 0xff) {
            throw(new IllegalArgumentException("Illegal hotspotY: " +
                hotspotY));
        }
        if (pixels == null) {
            throw(new IllegalArgumentException("Illegal pixels: null"));
        }
        this.index = (short)index;
        this.width = (short)width;
        this.height = (short)height;
        this.hotspotX = (short)hotspotX;
        this.hotspotY = (short)hotspotY;
        // Same copy rule as the 16-bit form: width*height elements, at most 255*255 = 65025.
        // pixels16 stays null.
        this.pixels32 = new int[width*height];
        System.arraycopy(pixels, 0, this.pixels32, 0, width*height);
    }

    /**
     * Returns the cursor image's height in device pixels.
     *
     * @return the height of the cursor image
     *
     * @see #CursorDefinitionEvent
     */

    public short
    getHeight()
    {
        return(height);
    }

    /**
     * Returns the x-coordinate at which the hotspot lies within the
     * image box.
     *
     * @return the x-coordinate of the hotspot
     *
     * @see #CursorDefinitionEvent
     */

    public short
    getHotspotX()
    {
        return(hotspotX);
    }

    /**
     * Returns the y-coordinate at which the hotspot lies within the
     * image box.
     *
     * @return the y-coordinate of the hotspot
     *
     * @see #CursorDefinitionEvent
     */

    public short
    getHotspotY()
    {
        return(hotspotY);
    }

    /**
     * Returns the index (a value in [0, 255] inclusive) to which the
     * definition applies.
     *
     * @return the index to which the definition applies
     *
     * @see #CursorDefinitionEvent
     */

    public short
    getIndex()
    {
        return(index);
    }

    /**
     * Returns <code>true</code> if the cursor definition has an array
     * of 16-bit pixels; <code>false</code> otherwise.
     *
     * @return the condition of the cursor having a 16-bit pixel array
     */

    public boolean
    has16BitPixels()
    {
        // Each constructor fills just one array, so exactly one of these two checks returns true.
        return(pixels16 != null);
    }

    /**
     * Returns <code>true</code> if the cursor definition has an array
     * of 32-bit pixels; <code>false</code> otherwise.
     *
     * @return the condition of the cursor having a 32-bit pixel array
     */

    public boolean
    has32BitPixels()
    {
        return(pixels32 != null);
    }

    /**
     * Returns the 16-bit pixel array for the image.
     *
     * @return the image pixels or <code>null</code> if undefined
     *
     * @see #CursorDefinitionEvent
     */

    public short[]
    getPixels16()
    {
        // Returns the internal array itself, so a caller writing into it changes this event's
        // pixels.
        return(pixels16);
    }

    /**
     * Returns the 32-bit pixel array for the image.
     *
     * @return the image pixels or <code>null</code> if undefined
     *
     * @see #CursorDefinitionEvent
     */

    public int[]
    getPixels32()
    {
        // Null whenever the 16-bit constructor was used; check has32BitPixels first.
        return(pixels32);
    }

    /**
     * Returns the cursor image's width in device pixels.
     *
     * @return the width of the cursor image
     *
     * @see #CursorDefinitionEvent
     */

    public short
    getWidth()
    {
        return(width);
    }
}
