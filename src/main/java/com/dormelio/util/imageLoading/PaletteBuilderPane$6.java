package com.dormelio.util.imageLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implement the button actionPerformed listener interface for the Down button.
 */
class PaletteBuilderPane$6 implements ActionListener
{
    private final PaletteBuilderPane pane;

    PaletteBuilderPane$6(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    /**
     * Delegates straight to the pane, passing the event through unchanged.
     */
    public void actionPerformed(ActionEvent e)
    {
        pane.downButton_actionPerformed(e);
    }
}
