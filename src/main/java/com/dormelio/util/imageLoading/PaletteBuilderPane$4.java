package com.dormelio.util.imageLoading;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forward focus loss on the image name cell editor to the pane.
 */
class PaletteBuilderPane$4 extends FocusAdapter
{
    private final PaletteBuilderPane pane;

    PaletteBuilderPane$4(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    /**
     * Only focus loss is forwarded; focus gain keeps FocusAdapter's empty handling.
     */
    public void focusLost(FocusEvent e)
    {
        pane.cellEditor_focusLost(e);
    }
}
