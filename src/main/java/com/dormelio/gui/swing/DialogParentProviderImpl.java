package com.dormelio.gui.swing;

import com.google.inject.Singleton;

import java.awt.Frame;

/**
 * Guice shares one instance within an injector, so the frame set here is the one every caller in
 * that injector gets.
 */
@Singleton
public class DialogParentProviderImpl
    implements DialogParentProvider
{
    /**
     * Null until setDialogParent is called.
     */
    private Frame dialogParent;

    /**
     * This method sets the dialog parent.
     *
     * @param f  A frame object suitable for use a parent of a dialog.
     */
    public void setDialogParent(Frame f)
    {
        dialogParent = f;
    }

    /**
     * This method returns the dialog parent.
     *
     * @return A frame object suitable for use a parent of a dialog.
     * (may be null, if no parent was specified.)
     */
    public Frame getDialogParent()
    {
        return dialogParent;
    }
}
