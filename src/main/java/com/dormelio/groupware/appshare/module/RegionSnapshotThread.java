package com.dormelio.groupware.appshare.module;

import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

/**
 * Manages the image capture for the workarea reference image.
 */
class RegionSnapshotThread
extends WorkerThread
{
    /**
     * The EDT action to move a recently made snapshot onto the screen.
     */
    Runnable repainter;

    /** the browser nominating this thread */
    final RegionBrowser browser;

    /**
     * Creates a snapshot action.
     */
    RegionSnapshotThread (RegionBrowser browser, String name)
    {
        super (name);

        this.browser = browser;

        repainter = new RegionRepaintTask (this);
    }

    /**
     * The loop captures again for as long as snapStale was set during the last capture. A repaint
     * is queued on the event thread only when a capture succeeds.
     */
    public void run ()
    {
        do {
            if (browser.screenShot.takeSnapshot (browser.aScreen)) {
                Debug.swingInvokeLater (repainter);
            }

            Debug.lockEnter (this, "run", null, browser);

            try {
                synchronized (browser) {
                    // A thread that is no longer the browser's current snapThread ends without
                    // touching the browser's fields.
                    if (browser.snapThread != this) {
                        return;
                    }

                    if (!browser.snapStale) {
                        // snapThread is cleared under the browser lock, so a later request sees no
                        // running thread and can start a new one.
                        browser.snapThread = null;

                        return;
                    }

                    browser.snapStale = false;
                }
            } finally {
                Debug.lockLeave (this, "run", null, browser);
            }
        } while (true);
    }
}
