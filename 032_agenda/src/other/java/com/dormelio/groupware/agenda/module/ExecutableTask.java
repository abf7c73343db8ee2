/*
 * Runs an agenda executable as an engine command: either the executable as one item or, for a
 * compound action, each direct child in turn. run picks what to execute and a display name.
 * execute then resolves the command interface by class name, gets a command from the application's
 * conferencing engine, lets Actions.setupCommand prepare it, and runs it only when setup returns
 * true. Lookup, creation and execution failures are caught per item. Unless suppressErrors was
 * set, each failure is reported in a modal error dialog parented to the module's bean.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.Command;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaExecutable;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import javax.swing.JOptionPane;

/**
 * Task that executes an agenda executable, or each child of a compound action.
 */
class ExecutableTask implements Runnable
{
    /** Parent module */
    private Module module;

    /** String resource lookup object */
    private I18n i18n;

    /** Parent Agenda object in which executable is contained */
    private Agenda agenda;

    /** Executable object */
    private AgendaExecutable executable;

    /** If <code>true</code>, don't show error dialogs */
    private boolean suppressErrors;

    /**
     * Creates an new instance of <code>ExecutableTask</code>.
     *
     * @param module the main module for settings & properties
     * @param i18n string resource lookup
     * @param agenda parent Agenda object
     * @param executable the executable agenda object
     * @param suppressErrors if <code>true</code>, don't show error dialogs
     */
    public ExecutableTask(Module module, I18n i18n, Agenda agenda,
                          AgendaExecutable executable, boolean suppressErrors)
    {
        this.module = module;
        this.i18n = i18n;
        this.agenda = agenda;
        this.executable = executable;
        // Fixed for the task's lifetime, so it silences the dialogs for every item this task runs,
        // children of a compound action included.
        this.suppressErrors = suppressErrors;
    }

    /** {@inheritDoc} */
    public void run()
    {
        // Only a compound AgendaAction is expanded here; anything else, including a non-compound
        // action, takes the else branch as a single item.
        if (executable instanceof AgendaAction &&
            ((AgendaAction)executable).isCompoundAction())
        {
            AgendaAction act = (AgendaAction)executable;

            // Children run one after another in index order. execute catches the command
            // exceptions itself, so a failing child shows its dialog and the loop goes on to the
            // next child. A child that is itself compound is passed to execute as it is, not
            // expanded further.
            for (int i = 0; i < act.getActionCount(); ++i)
            {
                AgendaAction childAct = act.getAction(i);

                execute(childAct, childAct.getDescription());
            }
        }
        else
        {
            // The name only feeds the error messages; an executable that is neither an
            // AgendaAction nor an AgendaFile keeps null here.
            String name = null;

            if (executable instanceof AgendaAction)
                name = ((AgendaAction)executable).getDescription();
            else if (executable instanceof AgendaFile)
                name = ((AgendaFile)executable).getName();

            execute(executable, name);
        }
    }

    /**
     * Executes a single action.
     *
     * @param executable the action to execute
     * @param name user-recognizable name for action
     */
    private void execute(AgendaExecutable executable, String name)
    {
        try
        {
            // Look up action handler via interface

            Class intf = Class.forName(executable.getCommandName());
            ConferencingEngine eng = module.getApplication().getConferencingEngine();
            Command cmd = eng.newCommand(intf);

            // When setupCommand returns false the command is dropped without being executed and
            // without any dialog.
            if (Actions.setupCommand(cmd, executable, (AgendaBean)module.getBean(), i18n))
                cmd.execute();
        }
        catch (ClassNotFoundException ex)
        {
            // Reached when Class.forName finds no loadable class for the name returned by
            // getCommandName.
            if (!suppressErrors)
            {
                ModalDialog.showMessageDialog(
                    module.getBean(),
                    i18n.getString("ExecutableTask.commandUnknownMessage", name), //$NON-NLS-1$
                    i18n.getString("ExecutableTask.commandUnknownTitle"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (CommandNotFoundException ex)
        {
            if (!suppressErrors)
            {
                ModalDialog.showMessageDialog(
                    module.getBean(),
                    i18n.getString("ExecutableTask.commandNotFoundMessage", name), //$NON-NLS-1$
                    i18n.getString("ExecutableTask.commandNotFoundTitle"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (CommandInstantiationException ex)
        {
            if (!suppressErrors)
            {
                ModalDialog.showMessageDialog(
                    module.getBean(),
                    i18n.getString("ExecutableTask.commandCreationFailedMessage", name), //$NON-NLS-1$
                    i18n.getString("ExecutableTask.commandCreationFailedTitle"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (CommandExecutionException ex)
        {
            if (!suppressErrors)
            {
                // The message falls back in order: the exception's own non-empty display message,
                // then a text for the parameter or context subtype, then a generic failure text.
                // For example, a CommandParameterException whose display message is "bad date"
                // gets the with-reason message filled with the name and that reason.
                String dmsg = ex.getDisplayMessage();
                String msg, title;

                if (dmsg != null && dmsg.length() != 0)
                {
                    msg = i18n.getString("ExecutableTask.commandFailedWithReasonMessage", //$NON-NLS-1$
                                         name, dmsg);
                }
                else if (ex instanceof CommandParameterException)
                    msg = i18n.getString("ExecutableTask.commandParameterBadMessage", name); //$NON-NLS-1$
                else if (ex instanceof CommandContextException)
                    msg = i18n.getString("ExecutableTask.commandContextBadMessage", name); //$NON-NLS-1$
                else
                    msg = i18n.getString("ExecutableTask.commandFailedMessage", name); //$NON-NLS-1$

                // The title is chosen by subtype alone, apart from the message, so the exception
                // in the example above still gets the parameter title.
                if (ex instanceof CommandParameterException)
                    title = i18n.getString("ExecutableTask.commandParameterBadTitle"); //$NON-NLS-1$
                else if (ex instanceof CommandContextException)
                    title = i18n.getString("ExecutableTask.commandContextBadTitle"); //$NON-NLS-1$
                else
                    title = i18n.getString("ExecutableTask.commandFailedTitle"); //$NON-NLS-1$

                ModalDialog.showMessageDialog(module.getBean(), msg, title,
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
