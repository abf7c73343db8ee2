/*
 * Reports errors to the user as an error message dialog shown over the application frame.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.gui.ModalDialog;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class ErrorHandlerGuiImpl implements ErrorHandler {

    /**
     * The frame is looked up through the provider on each report, not when the handler is built.
     */
    private Provider<Frame> frameProvider;

    @Inject
    public ErrorHandlerGuiImpl(Provider<Frame> frm) {
        frameProvider = frm;
    }

    @Override
    public void reportError(String msg, String title) {
        // Uses the error message type, so the dialog shows the error icon.
        ModalDialog.showMessageDialogAsync(-1, frameProvider.get(), msg, title, JOptionPane.ERROR_MESSAGE);
    }
}
