package com.dormelio.groupware.agenda.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Listens for double-clicks so that the OK button can be pressed as if the
 * user had clicked it.
 */
class OkButtonMouseAdapter extends MouseAdapter {
    private final AgendaBean bean;
    private final JButton okButton;

    /**
     * Create a mouse adapter for the given agenda bean.  The adapter
     * listens for double-clicks and when they occur it checks whether the OK
     * button is enabled, and if so it fires the OK button.
     *
     * @param okButton the button to press on a double-click
     */
    OkButtonMouseAdapter(AgendaBean bean, JButton okButton) {
        this.bean = bean;
        this.okButton = okButton;
    }

    /**
     * Called when a mouse button has been released.  On a double-click the
     * OK button is pressed if it is enabled.
     *
     * @param evt the mouse event
     */
    public void mouseReleased(MouseEvent evt) {
        // On release the click count is already 2 for a double-click. A disabled OK button is
        // never clicked, so a double-click cannot bypass the enablement rules.
        if (evt.getClickCount() == 2 && okButton.isEnabled())
            okButton.doClick();
    }
}
