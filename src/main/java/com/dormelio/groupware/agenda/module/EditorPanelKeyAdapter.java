package com.dormelio.groupware.agenda.module;

import com.dormelio.platform.Platform;

import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Custom key adapter that watches for other keys causing an edit to begin
 */
class EditorPanelKeyAdapter extends KeyAdapter
{
    private final EditorPanel editorPanel;

    /**
     * Creates an new instance of <code>EditorPanelKeyAdapter</code>.
     *
     * @param editorPanel Agenda editor panel
     */
    EditorPanelKeyAdapter(EditorPanel editorPanel)
    {
        this.editorPanel = editorPanel;
    }

	@Override
    public void keyTyped(KeyEvent e)
    {
        // Action keys such as arrows and function keys never start an edit.
        if (e.isActionKey())
            return;

        // Alt-modified keys are ignored except on platform 2
        if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH && e.isAltDown())
            return;

        char ch = e.getKeyChar();

        // Keys held with the menu shortcut modifier belong to menu accelerators, so they do not
        // start editing.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        if (Character.isLetterOrDigit(ch) && (e.getModifiers() & mask) == 0 &&
            editorPanel.agendaEditor.getMode() == 3 &&
            editorPanel.propertyEditor.getItem() != null)
        {
            // The typed character is handed to startEditing as the start of the edit.
            editorPanel.propertyEditor.startEditing(String.valueOf(ch));
        }
    }
}
