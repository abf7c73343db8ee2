package com.dormelio.util.imageLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implement the button actionPerformed listener interface for the Up button.
 */
class PaletteBuilderPane$5 implements ActionListener
{
    private final PaletteBuilderPane pane;

    PaletteBuilderPane$5(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    /**
     * Delegates straight to the pane, passing the event through unchanged.
     */
    public void actionPerformed(ActionEvent e)
    {
        pane.upButton_actionPerformed(e);
    }
}
