package com.dormelio.groupware.appshare.module;

import java.awt.Image;

/**
 * Task to flush the contents of an Image on the EDT.
 */
class RegionFlushTask
implements Runnable
{
    /** Image to flush */
    private final Image image;

    /** the image generation processor */
    private final RegionScaleThread thread;

    /**
     * Creates task to flush the Image instance.
     */
    RegionFlushTask (RegionScaleThread thread, Image image)
    {
        this.thread = thread;
        this.image = image;
    }

    /**
     * Flushes the image.
     */
    public void run ()
    {
        // This runs on the event thread and releases the old image's resources.
        image.flush();
    }
}
