package com.dormelio.util.imageLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implement the button actionPerformed listener interface for the Remove
 * File(s) button.
 */
class PaletteBuilderPane$8 implements ActionListener
{
    private final PaletteBuilderPane pane;

    PaletteBuilderPane$8(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    /**
     * Delegates straight to the pane, passing the event through unchanged, for file removal.
     */
    public void actionPerformed(ActionEvent e)
    {
        pane.removeFile_actionPerformed(e);
    }
}
