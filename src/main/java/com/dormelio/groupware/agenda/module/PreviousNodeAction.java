package com.dormelio.groupware.agenda.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that perform the previous node operation.
 */
class PreviousNodeAction extends AbstractAction {
    private final AgendaBean bean;

    /**
     * Creates the action with the given name.
     *
     * @param name action name
     */
    PreviousNodeAction(AgendaBean bean, String name) {
        super(name);
        this.bean = bean;
    }

    /**
     * Performs the previous node operation.
     *
     * @param evt here unused
     */
    public void actionPerformed(ActionEvent evt) {
        // All logic lives in the bean. The action holds only its name, so several components can
        // share this one instance.
        bean.doPreviousNode();
    }
}
