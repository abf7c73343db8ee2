package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

import java.awt.Image;

/**
 * Manages the image scaling for the workarea reference image.
 */
class RegionScaleThread
extends WorkerThread
{
    /** the browser this thread is associated to */
    private final RegionBrowser browser;

    /**
     * Creates a thread for the given browser.
     */
    RegionScaleThread (RegionBrowser browser, String name)
    {
        super (name);

        this.browser = browser;
    }

    public void run ()
    {
        try {
            // The previous scaled image is flushed later on the event thread rather than here on
            // the worker.
            Image tmpImage = browser.scaledImage;
            if (tmpImage != null) {
                Debug.swingInvokeLater (new RegionFlushTask (this, tmpImage));
            }

            // get snapshot parameters and set up a synthesized image
            browser.scaledImageTime = browser.screenShot.getSnapTime();
            browser.scaledImageWidth = browser.sScreen.width;
            browser.scaledImageHeight = browser.sScreen.height;
            browser.scaledImage =
                    browser.screenShot.getScaledImage (browser.aScreen,
                    browser.scaledImageWidth, browser.scaledImageHeight,
                    AppShareDebug.REGION_SCALE.show());

            browser.repaint();
        } catch (Throwable t) {
            Debug.message (this, "run (for RegionBrowser.paintComponent)",
                           Debug.getStackTrace (t));

            // discard the scaled image
            browser.scaledImage = null;
        } finally {
            // scalerThread is always cleared, even after a failure, so a new scale can be started.
            browser.scalerThread = null;
        }
    }
}
