/*
 * Builds a panel of toggle buttons, one per ImageData from a palette entry, each 75x75. The
 * buttons share a ButtonGroup, so only one can be selected at a time, and all report mouse events
 * to the same listener.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.util.HHarbour;

import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.ButtonGroup;

public class ImageTable extends HHarbour {
    static final int
            WIDTH = 75,
            HEIGHT = 75;

    private String paletteTitle = null;

    /**
     * Constructs an ImageTable.
     */
    private ImageTable(String paletteTitle) {
        super();

        this.paletteTitle = paletteTitle;
    }

    /**
     * Each button is added to the holder, the radio group and the listener in the order the
     * palette entry's iterator yields them.
     */
    public static ImageTable tableFromResource(PaletteEntry paletteEntry,
                                               MouseListener listener, ButtonGroup radioGroup) {
        ImageTable holder = new ImageTable(paletteEntry.getPackageTitle());

        Iterator iter = paletteEntry.imageDataIterator();
        while (iter.hasNext()) {
            ImageData data = (ImageData) iter.next();

            ImageSelectionButton button = new ImageSelectionButton(data, WIDTH, HEIGHT);

            holder.add(button);

            radioGroup.add(button);
            button.addMouseListener(listener);
        }

        return holder;
    }

    /**
     * A constant, since every button is created at HEIGHT.
     */
    public int getButtonHeight() {
        return HEIGHT;
    }

    public String getPaletteTitle() {
        return this.paletteTitle;
    }

}
