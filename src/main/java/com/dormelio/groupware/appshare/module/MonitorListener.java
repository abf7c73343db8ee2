package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener for the livemodule to send us image and layout changes.
 *
 * @see     MonitorEvent
 */
public interface MonitorListener
    extends EventListener
{
    /**
     *  The bounds of the region being hosted has changed. Send in a new view
     *  of the changed region.
     *
     *  @param  evt                     the new monitoring area
     */
    public void sharedBoundsChanged(MonitorEvent evt);

    /**
     *  Some pixels within the region being hosted has changed. Update the
     *  appropriate part of the hosted display image with pixels from the new
     *  image data.
     *
     *  @param  evt                     the pixel rectangle and image data
     */
    public void imageChanged(MonitorEvent evt);
}

// end of MonitorListener.java
