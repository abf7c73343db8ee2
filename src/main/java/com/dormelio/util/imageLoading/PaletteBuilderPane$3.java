package com.dormelio.util.imageLoading;

import java.awt.Color;

/**
 * Implement the run method to cause the title text field to be reset whenever
 * we try to put the cursor into it so we can allow the user to enter new
 * text.
 */
class PaletteBuilderPane$3 implements Runnable
{
    private final PaletteBuilderPane$2 focusListener;

    PaletteBuilderPane$3(PaletteBuilderPane$2 focusListener)
    {
        this.focusListener = focusListener;
    }

    public void run()
    {
        // The pane stops listening while the prompt is cleared, so setText("") is not taken as a
        // title edit.
        focusListener.pane.doc.removeDocumentListener(focusListener.pane);
        focusListener.pane.titleText = "";
        focusListener.pane.paletteTitle.setText("");
        focusListener.pane.paletteTitle.setBackground(Color.white);
        // Cleared so later focus gains leave the user's text alone.
        focusListener.pane.promptForTitle = false;
        focusListener.pane.doc.addDocumentListener(focusListener.pane);
    }
}
