/*
 * Relays each item event unchanged to the editor's italicButton_itemStateChanged handler, holding
 * no state besides that editor reference.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItalicButtonItemListener implements ItemListener
{
    /**
     * Final and set at construction, so every event reaches the same editor.
     */
    private final ToolFontEditorUI editor;

    ItalicButtonItemListener(ToolFontEditorUI editor)
    {
        this.editor = editor;
    }

    public void itemStateChanged(ItemEvent e)
    {
        editor.italicButton_itemStateChanged(e);
    }
}
