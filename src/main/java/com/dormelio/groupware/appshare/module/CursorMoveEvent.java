package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event indicating that the host mode's cursor has moved
 * to a particular point.
 * <p>
 * All distances are supplied in units of device pixels.
 */

public final
class CursorMoveEvent
    extends EventObject
{
    /** The x-coordinate to which the cursor has moved. */
    private short                                    x;

    /** The y-coordinate to which the cursor has moved. */
    private short                                    y;

    /**
     * Instantiates an event for the specified desktop point.
     *
     * @param source        the event source
     * @param x             a value in [0, 4095] inclusive
     * @param y             a value in [0, 4095] inclusive
     *
     * @throws IllegalArgumentException if either of the parameters are
     *    out-of-range
     *
     * @see #getX
     * @see #getY
     */

    public
    CursorMoveEvent(
        Object                                   source,
        int                                      x,
        int                                      y)
    {
        super(source);
        // The upper bound is 4095, one less than the largest canvas size, so the point is a valid
        // pixel position within a 4096-pixel canvas.
        if (x < 0 || x > 4095) {
            throw(new IllegalArgumentException("Illegal x-coord: " + x));
        }
        if (y < 0 || y > 4095) {
            throw(new IllegalArgumentException("Illegal y-coord: " + y));
        }
        // Values up to 4095 fit in a short, so the getters return exactly what was passed in.
        this.x = (short)x;
        this.y = (short)y;
    }

    /**
     * Returns the x-coordinate to which the cursor has moved.
     *
     * @return a value in [0, 4095] inclusive
     *
     * @see #CursorMoveEvent
     */

    public short
    getX()
    {
        return(x);
    }

    /**
     * Returns the y-coordinate to which the cursor has moved.
     *
     * @return a value in [0, 4095] inclusive
     *
     * @see #CursorMoveEvent
     */

    public short
    getY()
    {
        return(y);
    }
}
