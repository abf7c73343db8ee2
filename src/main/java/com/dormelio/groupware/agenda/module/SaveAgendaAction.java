package com.dormelio.groupware.agenda.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that perform the save agenda operation.
 */
class SaveAgendaAction extends AbstractAction {
    private final AgendaBean bean;

    /**
     * Creates the action with the given name.
     *
     * @param name action name
     */
    SaveAgendaAction(AgendaBean bean, String name) {
        super(name);
        this.bean = bean;
    }

    /**
     * Performs the save agenda operation.
     *
     * @param evt here unused
     */
    public void actionPerformed(ActionEvent evt) {
        // The flag is always false for this action. Changing it changes what every control bound
        // to this action does.
        bean.doSaveAgenda(false);
    }
}
