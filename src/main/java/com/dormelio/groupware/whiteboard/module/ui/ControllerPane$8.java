/*
 * Mouse listener that sends both presses and releases to the controller pane's follow-instructor
 * handler.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControllerPane$8 extends MouseAdapter {
    private final ControllerPane controllerPane;

    ControllerPane$8(final ControllerPane controllerPane) {
        this.controllerPane = controllerPane;
    }

    /**
     * The handler is called twice per click, once with each event.
     */
    public void mousePressed(MouseEvent e) {
        this.controllerPane.followInstructorMouseClicked(e);
    }

    public void mouseReleased(MouseEvent e) {
        this.controllerPane.followInstructorMouseClicked(e);
    }
}
