package com.dormelio.groupware.agenda.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that handles deletion events in the AgendaPanel tree editor.
 */
class EditorPanelDeleteAction extends AbstractAction
{
    private final EditorPanel editorPanel;

    /**
     * Creates an new instance of <code>EditorPanelDeleteAction</code>.
     *
     * @param editorPanel Agenda editor tree panel
     * @param name action name
     */
    EditorPanelDeleteAction(EditorPanel editorPanel, String name)
    {
        // The name becomes the action's displayed label.
        super(name);
        this.editorPanel = editorPanel;
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e)
    {
        // Removal is delegated to the bean, the same as in EditorPanelRemoveAction.
        editorPanel.bean.doRemoveItem();
    }

}
