package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event representing remotely generated mouse positioning.
 */
public final class MouseMoveEvent
extends EventObject
{
    /** the X-coordinate for the mouse represented by this event */
    private short x;

    /** the Y-coordinate for the mouse represented by this event */
    private short y;

    /**
     * Creates a mouse move event.
     *
     * @param    source   the object triggering this event
     * @param    x        the X-coordinate
     * @param    y        the Y-coordinate
     */
    public MouseMoveEvent (Object source, int x, int y)
    {
        super (source);

        // Coordinates are limited to 0..4095, so the cast to short keeps the value and sign.
        if (x < 0 || x > 4095) {
            throw new IllegalArgumentException ("Illegal x-coord: " + x);
        }

        if (y < 0 || y > 4095) {
            throw new IllegalArgumentException ("Illegal y-coord: " + y);
        }

        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * Gets the X-coordinate value that this event represents.
     *
     * @return    the X-coordinate
     */
    public short getX (){
      return x;
    }
    /**
     * Gets the Y-coordinate value that this event represents.
     *
     * @return    the Y-coordinate
     */
    public short getY (){
      return y;
    }
}
