/*
 * Forwards the title field's focus loss to PaletteBuilderPane.paletteTitle_focusLost. On focus
 * gain while prompting, it selects all the text on the event dispatch thread, so typing replaces
 * the prompt.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PaletteTitleFocusAdapter extends FocusAdapter {

    final PaletteBuilderPane paletteBuilder;

    PaletteTitleFocusAdapter(PaletteBuilderPane paletteBuilder) {
        this.paletteBuilder = paletteBuilder;
    }

    public void focusLost(FocusEvent e) {
        paletteBuilder.paletteTitle_focusLost(e);
    }

    public void focusGained(FocusEvent e) {
        if (paletteBuilder.promptForTitle) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    paletteBuilder.paletteTitle.selectAll();
                }
            });
        }
    }
}
