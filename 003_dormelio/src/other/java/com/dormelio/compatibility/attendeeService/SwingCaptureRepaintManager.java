/*
 * A single shared Swing repaint manager that, while capture is on, becomes the current manager,
 * forwards every dirty region to the shared ComponentRepaintManager and paints on screen only if
 * echo is also on.
 */
package com.dormelio.compatibility.attendeeService;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class SwingCaptureRepaintManager extends RepaintManager {

    /**
     * Created by the first getRepaintManager call and returned by every later one.
     */
    private static SwingCaptureRepaintManager myRepaintManager;
    private JRootPane oldRootPane;
    private static ComponentRepaintManager componentRepaintManager = ComponentRepaintManager.getInstance();

    private SwingCaptureRepaintManager() {
        // Installs itself only if capture is already on when the singleton is built.
        if(AttendeeService.isCapturingData()) {
            RepaintManager.setCurrentManager(this);
        }

    }

    public static SwingCaptureRepaintManager getRepaintManager() {
        if(myRepaintManager == null) {
            myRepaintManager = new SwingCaptureRepaintManager();
        }

        return myRepaintManager;
    }

    /**
     * Paints locally only when not capturing, or when capturing with echo enabled.
     */
    public void paintDirtyRegions() {
        // Reduces to: paint unless capturing without echo.
        if((AttendeeService.isCapturingData() && AttendeeService.isEchoingData())
           || (!AttendeeService.isCapturingData())) {
            super.paintDirtyRegions();
        }

    }

    public void addDirtyRegion(final JComponent c, final int x, final int y, final int width, final int height) {
        super.addDirtyRegion(c, x, y, width, height);

        if(AttendeeService.isCapturingData()) {
            // Forwarding runs later on the event thread, after the local manager has recorded the
            // region.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    componentRepaintManager.addDirtyRegion(c, x, y, width, height);
                }
            });
        }
    }

}
