package com.dormelio.groupware.appshare.module;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * An {@link MonitorListener MonitorListener} event.
 */
public class MonitorEvent
extends EventObject
{
    /** the bounds of the shared area when this event was created */
    private Rectangle bounds;

    /** pixel data from the shared area when this event was created */
    private short[] pixels;

    /**
     * Creates a monitor event.
     *
     * @param    src     the source of the event
     * @param    bounds  the shared area bounds;
     *                   <span style='color:red;'>WARNING</span>  the
     *                   parameter <em>is</em> retained <em>NOT</em> a copy;
     *                   the retained value shall be treated as read-only
     * @param    pixels  the packed RGB555 data for the pixels of the
     *                   bounds region;
     *                   <span style='color:red;'>WARNING</span>  the
     *                   parameter <em>is</em> retained <em>NOT</em> a copy;
     *                   the retained value shall be treated as read-only
     */
    public MonitorEvent (Object src, Rectangle bounds, short[] pixels)
    {
        // Both arrays are kept by reference. Later changes by the sender show through this event,
        // so neither may be modified after construction.
        super (src);

        this.bounds = bounds;
        this.pixels = pixels;
    }

    /**
     * Gets the bounds of the shared area for this event.
     *
     * @return    the shared area bounds; note that {@link #getPixels
     *            getPixels} may at times yield a <code>null</code> value
     */
    public Rectangle getBounds (){
      return bounds;
    }
    /**
     * Gets the pixel data for {@link #getBounds bounds}.
     *
     * @return    an array containing the pixel data associated with this
     *            event; may be <code>null</code>
     */
    public short[] getPixels (){
      return pixels;
    }
    /**
     * Returns a string representation of this event.
     *
     * @return    a string representation of this event
     */
    public String toString (){
      // A null pixel array is reported as 0 pixels rather than failing, because getPixels may
      // legitimately be null.
      return super.toString() + " bounds=" + bounds + " image=" +
             (((pixels != null) ? pixels.length : 0)) + " pixels";
    }
}
