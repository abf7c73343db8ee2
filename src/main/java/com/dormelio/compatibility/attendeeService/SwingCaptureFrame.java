/*
 * A CFrame whose root pane is replaced by a SwingCaptureRepaintManagerRootPane bound to the shared
 * SwingCaptureRepaintManager. The no-argument constructor swaps only while capture is on; the
 * titled one always swaps.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.compatibility.CFrame;

import java.awt.AWTEvent;
import java.awt.Graphics;

import javax.swing.JRootPane;

public class SwingCaptureFrame extends CFrame {

    private SwingCaptureRepaintManager repaintManager;
    private JRootPane oldRootPane;
    private SwingCaptureRepaintManagerRootPane root;

    /**
     * Creates a new SwingCaptureFrame object.
     */
    public SwingCaptureFrame() {
        if(AttendeeService.isCapturingData()) {
            // The original root pane is kept before being replaced.
            oldRootPane = getRootPane();
            // The first call creates the shared manager, which installs itself only if capture is
            // on.
            repaintManager = SwingCaptureRepaintManager.getRepaintManager();
            root = new SwingCaptureRepaintManagerRootPane(repaintManager);
            root.setName(getName());

            setRootPane(root);
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            // Queues a first repaint of the new root pane.
            root.repaint();
        }

    }

    /**
     * Creates a new SwingCaptureFrame object.
     */
    public SwingCaptureFrame(String title) {
        super(title);

        oldRootPane = getRootPane();
        repaintManager = SwingCaptureRepaintManager.getRepaintManager();
        root = new SwingCaptureRepaintManagerRootPane(repaintManager);
        root.setName(getName());
        setRootPane(root);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        root.repaint();
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

}
