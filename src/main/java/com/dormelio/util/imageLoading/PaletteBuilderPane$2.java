package com.dormelio.util.imageLoading;

import com.dormelio.util.Debug;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Create a listener for gaining or losing focus on the palette title field.
 */
class PaletteBuilderPane$2 extends FocusAdapter
{
    final PaletteBuilderPane pane;

    PaletteBuilderPane$2(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    public void focusLost(FocusEvent e)
    {
        pane.paletteTitle_focusLost(e);
    }

    public void focusGained(FocusEvent e)
    {
        // Clears the prompt later on the event thread, and only while promptForTitle is still set.
        if (pane.promptForTitle)
            Debug.swingInvokeLater(new PaletteBuilderPane$3(this));
    }
}
