/*
 * Declares one method through which an implementer hands back a Swing properties panel.
 */
package com.dormelio.groupware.whiteboard.interfaces;

import javax.swing.JPanel;

public interface ControllerPaneUIInterface {

    public JPanel getPropertiesPanel();

}
