package com.dormelio.util.imageLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implement the button actionPerformed listener interface for the Browse
 * button.
 */
class PaletteBuilderPane$7 implements ActionListener
{
    private final PaletteBuilderPane pane;

    PaletteBuilderPane$7(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    /**
     * Delegates straight to the pane, passing the event through unchanged, for the Browse button.
     */
    public void actionPerformed(ActionEvent e)
    {
        pane.browseFile_actionPerformed(e);
    }
}
