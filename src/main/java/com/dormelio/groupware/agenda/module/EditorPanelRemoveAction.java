package com.dormelio.groupware.agenda.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Abstract action class used for delete event in tree editor.
 */
class EditorPanelRemoveAction extends AbstractAction
{
    private final EditorPanel editorPanel;

    /**
     * Creates an new instance of <code>EditorPanelRemoveAction</code>.
     *
     * @param editorPanel Agenda editor tree panel
     * @param name action name
     */
    EditorPanelRemoveAction(EditorPanel editorPanel, String name)
    {
        // The name becomes the action's displayed label.
        super(name);
        this.editorPanel = editorPanel;
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e)
    {
        // Removal is delegated to the bean, the same as in EditorPanelDeleteAction.
        editorPanel.bean.doRemoveItem();
    }
}
