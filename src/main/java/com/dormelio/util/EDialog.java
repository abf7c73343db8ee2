package com.dormelio.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * Common base dialog. This class exists to implement functionality that
 * should be common to all of the application's dialogs.
 */
public class EDialog
        extends JDialog {
    public EDialog(Frame owner) {
        super(owner);
    }

    public EDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public EDialog(Frame owner, String title) {
        super(owner, title);
    }

    public EDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Sets location of the dialog box to be centered relative to the given
     * component, kept on screen where it fits. Component may be null, in which
     * case the dialog is centered on the screen.
     */
    public void setLocationRelativeTo(Component parent) {
        Dimension mySize = getSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle pBounds;
        int x;
        int y;

        if (parent == null)
            pBounds = new Rectangle(screen);
        else
            pBounds = parent.getBounds();

        x = pBounds.x + (pBounds.width - mySize.width) / 2;
        y = pBounds.y + (pBounds.height - mySize.height) / 2;

        if (mySize.width <= screen.width) {
            if (x < 0)
                x = 0;
            else if (x + mySize.width > screen.width)
                x = screen.width - mySize.width;
        }

        if (mySize.height <= screen.height) {
            if (y < 0)
                y = 0;
            else if (y + mySize.height > screen.height)
                y = screen.height - mySize.height;
        }

        setLocation(x, y);
    }
}
