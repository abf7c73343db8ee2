package com.dormelio.classroom.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * <code>JMenuItem</code> to perform copy operations.  This is the "copy" functionality
 * that participants and instructors can use.
 */
public class CopyMenuItem extends AbstractEditMenuItem implements ActionListener {

    /**
     * Creates a new copy menu item.
     */
    public CopyMenuItem() {
        addActionListener(this);
    }

    /**
     * Sets enabled status for this item based on whether there's a <code>JComponent</code> with transfer
     * handler support for copying that currently has the focus and where data is selected.
     */
    @Override
    protected void adjustEnabled() {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent)focusOwner;
            TransferHandler h = jcomp.getTransferHandler();
            // Enabled only when the focus owner has a transfer handler whose source actions
            // include the COPY bit and text or data is selected. The update is applied later
            // rather than at once.
            setEnabledLater(h != null && (h.getSourceActions(jcomp) & TransferHandler.COPY) != 0 && focusOwnerHasSelection());
        } else {
            setEnabledLater(false);
        }
    }

    //-----------------------------------------------------------------------
    // ActionListener interface
    //-----------------------------------------------------------------------

    // Copies the focus owner's selection to the clipboard through its transfer handler.
    @Override
    public void actionPerformed(ActionEvent e) {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent)focusOwner;
            TransferHandler h = jcomp.getTransferHandler();
            // There is no null check on the handler here; the item is enabled only when one
            // existed at the last adjustEnabled.
            h.exportToClipboard(jcomp, clipboard, TransferHandler.COPY);
        }
    }

}
