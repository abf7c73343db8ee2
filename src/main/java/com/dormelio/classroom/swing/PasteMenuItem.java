package com.dormelio.classroom.swing;

import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A menu item which pastes the content of the clipboard into the component of
 * the focus owner.
 */
public class PasteMenuItem extends AbstractEditMenuItem implements
    FlavorListener, ActionListener
{
    /**
     * Default constructor.
     */
    public PasteMenuItem()
    {
        super();

        // Enablement follows clipboard content as well as focus, so flavor changes re-run
        // adjustEnabled.
        clipboard.addFlavorListener(this);
        addActionListener(this);
    }

    /**
     * Enables the item when the focus owner can import the clipboard content.
     */
    @Override
    public void adjustEnabled()
    {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent) focusOwner;
            TransferHandler h = jcomp.getTransferHandler();

            // getContents throws IllegalStateException while the clipboard is briefly unavailable.
            // In that case the enabled state is left unchanged.
            try {
                Transferable t = clipboard.getContents(this);
                setEnabledLater(h != null && t != null
                    && h.canImport(jcomp, t.getTransferDataFlavors()));
            } catch (IllegalStateException e) {
                // Temporary lock of the clipboard
            }
        } else {
            setEnabledLater(false);
        }
    }

    /**
     * @see java.awt.datatransfer.FlavorListener#flavorsChanged(java.awt.datatransfer.FlavorEvent)
     */
    public void flavorsChanged(FlavorEvent e)
    {
        adjustEnabled();
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent) focusOwner;
            TransferHandler h = jcomp.getTransferHandler();

            // This is reached from the menu only while the item is enabled, which adjustEnabled
            // allows only when a handler exists that can import the contents.
            h.importData(jcomp, clipboard.getContents(this));
        }
    }
}
