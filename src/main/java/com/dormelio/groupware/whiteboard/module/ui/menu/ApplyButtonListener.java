/*
 * Forwards each action event it receives to the dialog's applyButtonAction, so the apply logic
 * stays inside ScreenPropertiesDialog.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplyButtonListener implements ActionListener
{
    private final ScreenPropertiesDialog dialog;

    ApplyButtonListener(ScreenPropertiesDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        this.dialog.applyButtonAction(e);
    }
}
