package com.dormelio.util.imageLoading;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

/**
 * Implement the run method to update the palette title from the Document
 * structure.
 */
class PaletteBuilderPane$11 implements Runnable
{
    private final PaletteBuilderPane pane;
    private final DocumentEvent.EventType type;

    PaletteBuilderPane$11(PaletteBuilderPane pane, DocumentEvent.EventType type)
    {
        this.pane = pane;
        this.type = type;
    }

    public void run()
    {
        // suppressUpdate is reset in finally, so it clears even if setTitle or a listener throws.
        pane.suppressUpdate = true;
        try
        {
            try
            {
                String text = pane.doc.getText(0, pane.doc.getLength());
                pane.propertyTableModel.setTitle(text);

                // Clear the field once all of its text has been removed
                if (type == DocumentEvent.EventType.REMOVE && text.length() == 0)
                    pane.paletteTitle.setText("");
            }
            catch (BadLocationException ex)
            {
                ex.printStackTrace();
            }
            // Fires even if getText failed, using whatever title the model still holds.
            pane.fireTitleChanged(pane.propertyTableModel.getTitle());
            pane.titleListener.paletteChanged();
        }
        finally
        {
            pane.suppressUpdate = false;
        }
    }
}
