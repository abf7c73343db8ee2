/*
 * Swing root pane that stores the repaint manager given to its constructor and otherwise behaves
 * as a plain JRootPane.
 */
package com.dormelio.compatibility.attendeeService;

import javax.swing.JRootPane;

public class SwingCaptureRepaintManagerRootPane extends JRootPane {
    /**
     * Holds whatever the constructor receives, including null.
     */
    private SwingCaptureRepaintManager manager = null;

/**
 * Create a new SwingCaptureRepaintManagerRootPane
 *
 * @param manager SwingCaptureRepaintManager
 */
    public SwingCaptureRepaintManagerRootPane(SwingCaptureRepaintManager manager) {
        this.manager = manager;
    }
}
