package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event indicating that the host-mode's canvas has changed, defining
 * the canvas geometry, background color and history count.
 * <p>
 * All distances are supplied in units of device pixels.
 */

public final
class CanvasDefinitionEvent
    extends EventObject
{
    /**
     * The x-coordinate of the canvas's viewport.
     */
    private short                                    x;

    /**
     * The y-coordinate of the canvas's viewport.
     */
    private short                                    y;

    /**
     * The width of the canvas from the left edge to the right edge.
     */
    private short                                    width;

    /**
     * The height of the canvas from the top edge to the bottom edge.
     */
    private short                                    height;

    /**
     * The background color.
     */
    private short                                    color;

    /**
     * The number of canvas update events to retain.
     */
    private int                                      historyCnt;

    /**
     * Instantiates an event for the specified canvas geometry and
     * history-count, with the viewport at the origin.
     *
     * @param source       the event source
     * @param width        the width of the canvas in device pixels; a value
     *                    in [0, 4096] inclusive
     * @param height       the height of the canvas in device pixels; a value
     *                    in [0, 4096] inclusive
     * @param color        the background color; a value in [0, 32767]
     *                    inclusive
     * @param historyCnt   the number of canvas update events to retain; a
     *                    value in [0, 65535] inclusive
     *
     * @throws IllegalArgumentException if any of the parameters are
     *    out-of-range
     *
     * @see #getWidth
     * @see #getHeight
     * @see #getColor
     * @see #getHistoryCount
     */

    public
    CanvasDefinitionEvent(
        Object                                   source,
        int                                      width,
        int                                      height,
        int                                      color,
        int                                      historyCnt)
    {
        // The viewport sits at the origin, so the x+width and y+height checks below reduce to
        // width and height each being at most 4096.
        this(source, 0, 0, width, height, color, historyCnt);
    }

    /**
     * Instantiates an event for the specified canvas geometry and
     * history-count.
     *
     * @param source       the event source
     * @param x            the x-coordinate of the canvas viewport; a value
     *                     in [0, 4095] inclusive
     * @param y            the y-coordinate of the canvas viewport; a value
     *                     in [0, 4095] inclusive
     * @param width        the width of the canvas in device pixels; x + width
     *                     must not exceed 4096
     * @param height       the height of the canvas in device pixels; y + height
     *                     must not exceed 4096
     * @param color        the background color; a value in [0, 32767]
     *                     inclusive
     * @param historyCnt   the number of canvas update events to retain; a
     *                     value in [0, 65535] inclusive
     *
     * @throws IllegalArgumentException if any of the parameters are
     *    out-of-range
     *
     * @see #getX
     * @see #getY
     * @see #getWidth
     * @see #getHeight
     * @see #getColor
     * @see #getHistoryCount
     */

    public
    CanvasDefinitionEvent(
        Object                                   source,
        int                                      x,
        int                                      y,
        int                                      width,
        int                                      height,
        int                                      color,
        int                                      historyCnt)
    {
        super(source);
		// Coordinates stop at 4095 while sizes reach 4096, so a full 4096-pixel canvas is possible
		// only at offset 0.
		if ((x < 0) || (x >= 4096)) {
			throw(new IllegalArgumentException("Illegal x: " + x));
		}
		if ((y < 0) || (y >= 4096)) {
			throw(new IllegalArgumentException("Illegal y: " + y));
		}
        if (width < 0 || width > 4096) {
            throw(new IllegalArgumentException("Illegal width: " + width));
        }
        if (height < 0 || height > 4096) {
            throw(new IllegalArgumentException("Illegal height: " + height));
        }
        // Both terms are already bounded, so the sum cannot overflow. Example: x = 4000 with width
        // = 96 gives 4096 and passes; width = 97 gives 4097 and throws.
        if (x + width > 4096) {
            throw (new IllegalArgumentException("Illegal x+width: " + x + " + " + width + " = " + (x + width)));
		}
		if (y + height > 4096) {
            throw (new IllegalArgumentException("Illegal y+height: " + y + " + " + height + " = " + (y + height)));
		}
        // 32767 is the largest short, so the color survives the cast below unchanged.
        if (color < 0 || color > 32767) {
            throw(new IllegalArgumentException("Illegal color: " + color));
        }
        // 65535 does not fit in a short, which is why historyCnt is kept as an int.
        if (historyCnt < 0 || historyCnt > 65535) {
            throw(new IllegalArgumentException("Illegal historyCnt: " +
                historyCnt));
        }
		// Every value checked above lies in [0, 32767], so these casts never change the sign or
		// the value.
		this.x = (short) x;
		this.y = (short) y;
        this.width = (short)width;
        this.height = (short)height;
        this.color = (short)color;
        this.historyCnt = historyCnt;
    }

    /**
     * Returns the background color.
     *
     * @return the background color
     *
     * @see #CanvasDefinitionEvent
     */

    public short
    getColor()
    {
        return(color);
    }

	/**
	 * Returns the x-coordinate of the canvas's viewport.
	 *
	 * @return the x-coordinate
	 *
	 * @see #CanvasDefinitionEvent
	 */

	public short
	getX()
	{
		return(x);
	}

	/**
	 * Returns the y-coordinate of the canvas's viewport.
	 *
	 * @return the y-coordinate
	 *
	 * @see #CanvasDefinitionEvent
	 */

	public short
	getY()
	{
		return(y);
	}

	/**
     * Returns the height of the canvas in device pixels.
     *
     * @return the height
     *
     * @see #CanvasDefinitionEvent
     */

    public short
    getHeight()
    {
        return(height);
    }

    /**
     * Returns the number of canvas update events to retain.
     *
     * @return the number of canvas update events
     *
     * @see #CanvasDefinitionEvent
     */

    public int
    getHistoryCount()
    {
        return(historyCnt);
    }

    /**
     * Returns the width of the canvas in device pixels.
     *
     * @return the width
     *
     * @see #CanvasDefinitionEvent
     */

    public short
    getWidth()
    {
        return(width);
    }
}
