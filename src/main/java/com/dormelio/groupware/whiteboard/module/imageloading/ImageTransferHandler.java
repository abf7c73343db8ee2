/*
 * Lets a palette ImageSelectionButton act only as a drag source: imports are always refused and
 * the single export action is COPY. The handler is its own Transferable, so createTransferable
 * stores the payload in a field and getTransferData later returns it under the image flavor.
 */
package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.groupware.whiteboard.attributes.WBImage;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ImageTransferHandler extends TransferHandler implements Transferable
{
    private static final DataFlavor[] flavors =
    {
        DataFlavor.imageFlavor
    };

    private Object image = null;

    public ImageTransferHandler()
    {
    }

    public boolean canImport(JComponent jc, DataFlavor[] flavors)
    {
        return false;
    }

    /**
     * Background palette entries export the ImageData itself and other palette types export the
     * result of getImage(). Any component that is not a button yields null, so no transfer starts.
     */
    public Transferable createTransferable(JComponent c)
    {
        if (c instanceof ImageSelectionButton)
        {
            ImageSelectionButton b = (ImageSelectionButton) c;

            if (b.getData().getPaletteType() == WBImage.PaletteType.BACKGROUND)
            {
                image = b.getData();
            }
            else
            {
                image = b.getData().getImage();
            }

            return this;
        }

        return null;
    }

    public int getSourceActions(JComponent c)
    {
        if (c instanceof ImageSelectionButton)
        {
            return COPY;
        }

        return NONE;
    }

    protected void exportDone(JComponent c, Transferable data, int action)
    {
        if (c instanceof ImageSelectionButton)
        {
            ImageSelectionButton btn = (ImageSelectionButton) c;
        }
    }

    // implementation of Transferable methods
    public Object getTransferData(DataFlavor flavor)
    {
        // Only the shared imageFlavor constant, compared by identity, returns the payload stored
        // by the last createTransferable call; any other flavor gets null.
        if (flavor == DataFlavor.imageFlavor)
        {
            return image;
        }

        return null;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return flavor.equals(DataFlavor.imageFlavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }
}
