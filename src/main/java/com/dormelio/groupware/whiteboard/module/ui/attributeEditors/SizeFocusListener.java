package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Validates the entered font size when the size editor loses focus,
 * guarding against re-entrant processing.
 */
class SizeFocusListener implements FocusListener
{
    private final ToolFontEditorUI editor;

    SizeFocusListener(ToolFontEditorUI editor)
    {
        this.editor = editor;
    }

    public void focusLost(FocusEvent e)
    {
        if (editor.processingFocus)
        {
            return;
        }
        try
        {
            // Set before validating, so a focus loss that occurs during validation, such as one
            // caused by the error dialog, returns at once.
            editor.processingFocus = true;
            editor.processSizeValue();
        }
        finally
        {
            editor.processingFocus = false;
        }
    }

    public void focusGained(FocusEvent e)
    {
        // don't care
    }
}
