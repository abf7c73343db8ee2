/*
 * Enables the dialog's apply button only when the dialog records changes and its properties panel
 * reports a valid size; otherwise it disables the button.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

class ApplyEnableTask implements Runnable
{
    private final ScreenPropertiesDialog dialog;

    ApplyEnableTask(ScreenPropertiesDialog dialog)
    {
        this.dialog = dialog;
    }

    public void run()
    {
        dialog.applyButton.setEnabled(dialog.haveChanges &&
                                   dialog.propertiesPanel.isSizeValid());
    }
}
