package com.dormelio.gui.swing;

import com.google.inject.ImplementedBy;

import java.awt.Frame;

/**
 * Gives the frame that dialogs are to be parented to.
 */
@ImplementedBy(DialogParentProviderImpl.class)
public interface DialogParentProvider
{
    /**
     * This method returns the dialog parent.
     *
     * @return A frame object suitable for use a parent of a dialog.
     * (may be null, if no parent was specified.)
     */
    Frame getDialogParent();
}
