/*
 * A Swing repaint manager that gates screen painting and mirrors dirty regions to
 * ComponentRepaintManager. An injected provider, held in static state set by initContentCapture,
 * decides on each call whether painting goes ahead. addDirtyRegion first queues the region for
 * normal painting when echoing is on or the provider says the component always echoes. Then, while
 * capturing, it passes the same region to the capture side on the event dispatch thread.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * SwingCaptureRepaintManager
 */
@Singleton
public class SwingCaptureRepaintManager extends RepaintManager {

    private static SwingCaptureRepaintManager myRepaintManager;
    private static ComponentRepaintManager componentRepaintManager = ComponentRepaintManager.getInstance();
    private static ContentCaptureProvider contentCaptureProvider;

    /**
     * Static injection point; it must run before any repaint call, because paintDirtyRegions and
     * addDirtyRegion dereference contentCaptureProvider directly.
     */
    @Inject
    public static void initContentCapture (ContentCaptureProvider contentCaptureProviderArg) {
        contentCaptureProvider = contentCaptureProviderArg;
        ComponentRepaintManager.initContentCaptureProvider(contentCaptureProvider);
    }

    SwingCaptureRepaintManager () { }

    /**
     * Returns the shared static instance, creating it on the first call; because this is an
     * instance method, an instance must already exist to call it.
     */
    public SwingCaptureRepaintManager getRepaintManager () {
        if (myRepaintManager == null) {
            myRepaintManager = new SwingCaptureRepaintManager();
        }
        return myRepaintManager;
    }


    @Override
    public void paintDirtyRegions () {
        // Paints when not capturing, or when capturing and echoing; capturing without echoing
        // suppresses painting of all queued regions.
        if (((contentCaptureProvider.get().isCapturingData()) && (contentCaptureProvider.get().isEchoingData())) || (!contentCaptureProvider.get().isCapturingData())) {
            super.paintDirtyRegions();
        }
    }

    @Override
    public void addDirtyRegion (final JComponent c, final int x, final int y, final int width, final int height) {
        //--- Echo Content First
        if (contentCaptureProvider.get().isEchoingData() || contentCaptureProvider.get().alwaysEcho(c)) {
            super.addDirtyRegion(c, x, y, width, height);
        }
        //--- Add Content Capture After Echo If Capturing
        if (contentCaptureProvider.get().isCapturingData()) {
            //--- Need run on the Swing Event Dispatch Thread
            if (SwingUtilities.isEventDispatchThread()) {
                // On the dispatch thread the region goes straight to the capture manager;
                // otherwise invokeLater queues it, so the capture manager is only touched on that
                // thread.
                componentRepaintManager.addDirtyRegion(c, x, y, width, height);
            } else {
                // The Runnable captures the final parameters, and the region is added after this
                // method has returned.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run () {
                        componentRepaintManager.addDirtyRegion(c, x, y, width, height);
                    }
                });
            }
        }
    }
}
