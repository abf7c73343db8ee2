/*
 * Component listener that calls the controller pane's canvasSizeChanged each time the component it
 * is attached to is resized.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ControllerPane$9 extends ComponentAdapter {
    private final ControllerPane controllerPane;

    ControllerPane$9(final ControllerPane controllerPane) {
        this.controllerPane = controllerPane;
    }

    public void componentResized(ComponentEvent e) {
        this.controllerPane.canvasSizeChanged();
    }
}
