/*
 * Shows each reported error in a modal dialog over the application frame, without waiting for the
 * dialog.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.gui.ModalDialog;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Frame;

public class ErrorHandlerGuiImpl implements ErrorHandler
{
    private Provider<Frame> frameProvider;


    @Inject
    public ErrorHandlerGuiImpl(@CommonGuiceAnnotations.AppFrame Provider<Frame> frame) {
        // The frame is fetched from the provider at each report, not at construction.
        this.frameProvider = frame;
    }


    public void reportError(String msg, String title) {
        ModalDialog.showMessageDialogAsync(
            -1,
            (Component)frameProvider.get(),
            msg,
            title,
            0);
    }
}
