package com.dormelio.classroom.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * <code>JMenuItem</code> to perform cut operations.  This is the "cut" functionality
 * that participants and instructors can use.
 */
public class CutMenuItem extends AbstractEditMenuItem implements ActionListener {

    /**
     * Creates a new cut menu item.
     */
    public CutMenuItem() {
        addActionListener(this);
    }

    /**
     * Sets enabled status for this item based on whether there's a <code>JComponent</code> with transfer
     * handler support for cutting that currently has the focus and where data is selected.
     */
    protected void adjustEnabled() {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent)focusOwner;
            TransferHandler h = jcomp.getTransferHandler();
            // Cut needs the MOVE bit in the handler's source actions, plus a current selection.
            setEnabledLater(h != null && (h.getSourceActions(jcomp) & TransferHandler.MOVE) != 0 && focusOwnerHasSelection());
        } else {
            setEnabledLater(false);
        }
    }

    //-----------------------------------------------------------------------
    // ActionListener interface
    //-----------------------------------------------------------------------

    // Moves the focus owner's selection to the clipboard through its transfer handler.
    public void actionPerformed(ActionEvent e) {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent)focusOwner;
            TransferHandler h = jcomp.getTransferHandler();
            // With MOVE, the handler's exportDone learns the data was moved, which is where the
            // handler removes the source selection.
            h.exportToClipboard(jcomp, clipboard, TransferHandler.MOVE);
        }
    }

}
