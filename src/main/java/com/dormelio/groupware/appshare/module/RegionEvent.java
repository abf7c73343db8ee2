package com.dormelio.groupware.appshare.module;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * RegionEvent carries a changed region rectangle.
 *
 * @see     RegionListener
 */
public final class RegionEvent extends EventObject {

    /*
     *  INSTANCE VARIABLES
     */

    /** the region rectangle */
    private Rectangle                   rect;

    /*
     *  CONSTRUCTORS
     */

    /**
     *  Create a new RegionEvent.
     *
     *  @param  src                     source of the event
     *  @param  rgn                     the defining rectangle
     */
    public RegionEvent(Object src, Rectangle rgn) {
        super(src);
        rect = rgn;
    }

    /*
     *  PUBLIC METHODS
     */

    /**
     *  Get the region.
     *
     *  @return                         embedded region shape
     */
    public Rectangle getRegion() {
        return rect;
    }
}

// end of RegionEvent.java
