package com.dormelio.gui;

import java.awt.Component;

/**
 * An injectable handle on {@link ModalDialog}, for classes that take their
 * dialogs from their injector (and can be given another one in tests).
 */
public class ModalDialogFactory
{
    /**
     * @see ModalDialog#showMessageDialog(Component, Object, String, int)
     */
    public void showMessageDialog(Component parent, Object message, String title, int messageType)
    {
        ModalDialog.showMessageDialog(parent, message, title, messageType);
    }
}
