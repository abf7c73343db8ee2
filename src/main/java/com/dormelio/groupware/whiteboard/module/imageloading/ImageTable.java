/*
 * Builds a palette panel of ImageSelectionButton toggles, one for each ImageData entry of a
 * PaletteEntry, laid out left-aligned with one-pixel gaps. The button size is computed once from a
 * probe button's corrected margin, and every button in every table shares it. Each button joins
 * the caller's ButtonGroup and gets either drag support (mouse listener, motion listener and an
 * ImageTransferHandler) or a plain mouse listener.
 */
package com.dormelio.groupware.whiteboard.module.imageloading;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

/**
 * This class contains buttons of canned images that may be used for
 * importing.
 */

public class ImageTable extends JPanel
{
    static final int WIDTH;
    static final int HEIGHT;

    // Panel parameters
    private static final int HGAP = 1;
    private static final int VGAP = 1;

    /**
     * Runs once at class load. The extra 6 pixels match the 6 that the button constructor
     * subtracts from its inset area, so an image up to 50 pixels fits without scaling. With a
     * corrected margin of 5 on every side, marginW = 16 and WIDTH = max(60, 66) = 66; with the Mac
     * default of 8 top and 5 elsewhere, HEIGHT = max(60, 69) = 69.
     */
    static
    {
        Insets ins = (new ImageSelectionButton()).getCorrectedMargin();
        int marginW = ins.left + ins.right + 6;
        int marginH = ins.top + ins.bottom + 6;

        // Button parameters, added the margins to the total button sizes
        WIDTH = Math.max(60, 50 + marginW);
        HEIGHT = Math.max(60, 50 + marginH);
    }

    private String paletteTitle = null;

    /**
     * Main constructor
     *
     * @param paletteTitle The title of the palette
     */

    private ImageTable(String paletteTitle)
    {
        this.paletteTitle = paletteTitle;

        // Generate the panel layout
        FlowLayout layout = new FlowLayout(FlowLayout.LEFT);

        layout.setHgap(HGAP);
        layout.setVgap(VGAP);
        setLayout(layout);
    }

    /**
     * Drag variant: the listener gets both mouse and motion events, and each button gets its own
     * ImageTransferHandler.
     */
    public static ImageTable draggableTableFromResource(PaletteEntry paletteEntry,
                                                        MouseInputListener inputListener,
                                                        ButtonGroup group)
    {
        return tableFromResource(paletteEntry, null, inputListener, group);
    }

    public static ImageTable tableFromResource(PaletteEntry paletteEntry,
                                               MouseListener listener, ButtonGroup group)
    {
        return tableFromResource(paletteEntry, listener, null, group);
    }

    /**
     * group must not be null, since every button is added to it. When both listeners are given,
     * only inputListener is used; when both are null, the buttons get no listener.
     */
    private static ImageTable tableFromResource(PaletteEntry paletteEntry,
                                                MouseListener listener,
                                                MouseInputListener inputListener,
                                                ButtonGroup group)
    {
        ImageTable holder = new ImageTable(paletteEntry.getLocalizedPaletteTitle());
        Iterator iter = paletteEntry.imageDataIterator();

        while (iter.hasNext())
        {
            ImageData data = (ImageData) iter.next();
            // Set before the button is built; ImageTransferHandler later reads this type to choose
            // what a drag exports.
            data.setPaletteType(paletteEntry.getLocalizedType());
        
            ImageSelectionButton button =
                new ImageSelectionButton(
                    data,
                    ImageTable.WIDTH,
                    ImageTable.HEIGHT,
                    data.getPathname());

            holder.add(button);
            group.add(button);

            if (inputListener != null)
            {
                button.addMouseListener(inputListener);
                button.addMouseMotionListener(inputListener);
                // A new handler for each button, because the handler keeps the dragged payload in
                // its own field.
                button.setTransferHandler(new ImageTransferHandler());
            }
            else if (listener != null)
            {
                button.addMouseListener(listener);
            }
        }
        return holder;
    }

    /**
     * Returns the button width
     */

    public int getButtonWidth()
    {
        return (WIDTH);
    }

    /**
     * Returns the button height
     */

    public int getButtonHeight()
    {
        return (HEIGHT);
    }

    /**
     * Obtain the value of the paletteTitle field.
     * 
     * @return value of paletteTitle.
     */
    public String getPaletteTitle()
    {
        return paletteTitle;
    }
}
