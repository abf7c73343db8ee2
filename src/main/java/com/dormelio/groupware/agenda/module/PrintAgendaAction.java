package com.dormelio.groupware.agenda.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that perform the print agenda operation.
 */
class PrintAgendaAction extends AbstractAction {
    private final AgendaBean bean;

    /**
     * Creates the action with the given name.
     *
     * @param name action name
     */
    PrintAgendaAction(AgendaBean bean, String name) {
        super(name);
        this.bean = bean;
    }

    /**
     * Performs the print agenda operation.
     *
     * @param evt here unused
     */
    public void actionPerformed(ActionEvent evt) {
        // All logic lives in the bean. The action holds only its name, so several components can
        // share this one instance.
        bean.doPrintAgenda();
    }
}
