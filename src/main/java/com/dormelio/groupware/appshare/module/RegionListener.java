package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener for region changes.
 *
 * @see     RegionEvent
 */
public interface RegionListener
    extends EventListener
{
    /**
     *  The region has changed.
     *
     *  @param  evt                     the new region
     */
    public void regionChanged(RegionEvent evt);
}

// end of RegionListener.java
