/*
 * Relays each item event unchanged to the editor's boldButton_itemStateChanged handler, holding no
 * state besides that editor reference.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class BoldButtonItemListener implements ItemListener
{
    /**
     * Final and set at construction, so every event reaches the same editor.
     */
    private final ToolFontEditorUI editor;

    BoldButtonItemListener(ToolFontEditorUI editor)
    {
        this.editor = editor;
    }

    public void itemStateChanged(ItemEvent e)
    {
        editor.boldButton_itemStateChanged(e);
    }
}
