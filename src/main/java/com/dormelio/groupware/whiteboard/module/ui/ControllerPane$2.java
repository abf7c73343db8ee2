/*
 * Mouse listener that requests keyboard focus for the controller pane on every mouse press,
 * whichever button was pressed.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControllerPane$2 extends MouseAdapter {
    private final ControllerPane controllerPane;

    ControllerPane$2(final ControllerPane controllerPane) {
        this.controllerPane = controllerPane;
    }

    public void mousePressed(MouseEvent e) {
        this.controllerPane.requestFocus();
    }
}
