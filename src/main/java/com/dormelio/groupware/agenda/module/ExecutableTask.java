/*
 * Runs one agenda executable on a thread as a Runnable. A compound action is expanded by running
 * each sub-action in turn. Any other executable has its command class loaded by name, instantiated
 * by the module's conference engine, and executed only if Actions.setupCommand accepts the setup.
 * Each caught failure kind has its own localized message and title, shown in an error dialog over
 * the module's bean unless errors are suppressed.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.Command;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaExecutable;
import com.dormelio.groupware.agenda.AgendaUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import javax.swing.JOptionPane;

/**
 * Task that executes an agenda executable.  Compound actions are executed
 * one sub-action at a time; other executables are executed by loading their
 * command class by name and instantiating it through the conference engine.
 */
class ExecutableTask
	implements Runnable
{
	private AgendaModule module;
	private I18n i18n;
	private Agenda agenda;
	private AgendaExecutable executable;
	/**
	 * When true, every caught failure below is dropped silently; no dialog is shown and nothing is
	 * rethrown.
	 */
	private boolean suppressErrors;

	/**
	 * Create an executable task.
	 *
	 * @param module the module
	 * @param i18n the I18n
	 * @param agenda the agenda
	 * @param executable the executable
	 * @param suppressErrors true to suppress the error dialogs
	 */
	public ExecutableTask(AgendaModule module, I18n i18n, Agenda agenda,
		AgendaExecutable executable, boolean suppressErrors)
	{
		this.module = module;
		this.i18n = i18n;
		this.agenda = agenda;
		this.executable = executable;
		this.suppressErrors = suppressErrors;
	}

	public void run()
	{
		// Starts from the executable given at construction; a second call runs the whole
		// executable again.
		execute(executable);
	}

	/**
	 * Execute the specified executable.
	 *
	 * @param executable the executable to execute
	 */
	private void execute(AgendaExecutable executable)
	{
		// Each recursive call has its own try, so a caught failure in one sub-action is reported
		// and the loop in the caller moves on to the next sub-action. Exception types not listed
		// here still escape and stop the remaining sub-actions.
		try {
			// Recursive call to compound actions.
			if (executable instanceof AgendaAction && ((AgendaAction) executable).isCompoundAction()) {
				AgendaAction action = (AgendaAction) executable;

				// Sub-actions run in index order, and the count is re-read on each pass. An action
				// with zero sub-actions does nothing. Nested compound actions recurse to any
				// depth.
				for (int i = 0; i < action.getActionCount(); i++)
					execute(action.getAction(i));
			} else {
				// The command name must be a class name that Class.forName can resolve; an unknown
				// name ends in the ClassNotFoundException handler below.
				Class klass = Class.forName(executable.getCommandName());

				// .. Command instantiation
				Command command = module.getConfEngine().newCommand(klass);

				// Continue if the setup completes successfully
				if (Actions.setupCommand(command, executable, module.getBean(), i18n))
					command.execute();
			}
		} catch (ClassNotFoundException ex) {
			// The dialogs use the executable parameter, not the field, so inside a compound action
			// they name the failing sub-action rather than the top-level one.
			if (!suppressErrors) {
				ModalDialog.showMessageDialog(
					module.getBean(),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDUNKNOWNMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable)
						}
					),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDUNKNOWNTITLE),
					JOptionPane.ERROR_MESSAGE
				);
			}
		} catch (CommandNotFoundException ex) {
			if (!suppressErrors) {
				ModalDialog.showMessageDialog(
					module.getBean(),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTFOUNDMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable)
						}
					),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTFOUNDTITLE),
					JOptionPane.ERROR_MESSAGE
				);
			}
		} catch (CommandInstantiationException ex) {
			if (!suppressErrors) {
				ModalDialog.showMessageDialog(
					module.getBean(),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDCREATIONFAILEDMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable)
						}
					),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDCREATIONFAILEDTITLE),
					JOptionPane.ERROR_MESSAGE
				);
			}
		} catch (CommandNotOnlineException ex) {
			if (!suppressErrors) {
				ModalDialog.showMessageDialog(
					module.getBean(),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTONLINEMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable)
						}
					),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTONLINETITLE),
					JOptionPane.ERROR_MESSAGE
				);
			}
		} catch (CommandNotChairException ex) {
			if (!suppressErrors) {
				ModalDialog.showMessageDialog(
					module.getBean(),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTCHAIRMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable)
						}
					),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTCHAIRTITLE),
					JOptionPane.ERROR_MESSAGE
				);
			}
		} catch (CommandNotPlaybackException ex) {
			if (!suppressErrors) {
				ModalDialog.showMessageDialog(
					module.getBean(),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTPLAYBACKMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable)
						}
					),
					i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDNOTPLAYBACKTITLE),
					JOptionPane.ERROR_MESSAGE
				);
			}
		} catch (CommandExecutionException ex) {
			if (!suppressErrors) {
				// The message and the title are chosen separately. A non-empty display reason
				// takes precedence over the subtype-specific message text.
				String message = null;
				String reason = ex.getDisplayMessage();

				// Null and empty reasons are treated alike, falling through to the subtype checks.
				if (reason != null && reason.length() != 0) {
					message = i18n.getString(
						StringsProperties.EXECUTABLETASK_COMMANDFAILEDWITHREASONMESSAGE,
						new Object[] {
							AgendaUtils.getShortItemName(executable), reason
						}
					);
				} else if (ex instanceof CommandParameterException) {
					// Parameter and context failures are recognized here by type rather than by
					// catch clauses of their own.
					message = i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDPARAMETERBADMESSAGE,
							new Object[] {
								AgendaUtils.getShortItemName(executable)
							}
						);
				} else if (ex instanceof CommandContextException) {
					message = i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDCONTEXTBADMESSAGE,
							new Object[] {
								AgendaUtils.getShortItemName(executable)
							}
						);
				} else {
					message = i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDFAILEDMESSAGE,
								new Object[] {
									AgendaUtils.getShortItemName(executable)
								}
							);
				}

				String title;

				// The title ignores the reason. For example, a CommandParameterException whose
				// display message is "x" gets the with-reason message naming "x" but still the
				// bad-parameter title.
				if (ex instanceof CommandParameterException) {
					title = i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDPARAMETERBADTITLE);
				} else if (ex instanceof CommandContextException) {
					title = i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDCONTEXTBADTITLE);
				} else {
					title = i18n.getString(StringsProperties.EXECUTABLETASK_COMMANDFAILEDTITLE);
				}

				// A single dialog is shown for the failure, combining the message and title chosen
				// above.
				ModalDialog.showMessageDialog(module.getBean(), message, title, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
