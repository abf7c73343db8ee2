package com.dormelio.groupware.appshare.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Variation/subclass of {@link AbstractAction} that selects the entire desktop.
 * (Inner class of {@link ShareSelectDialog}.)
 */
class DesktopSelectAction extends AbstractAction
{
	/** Backpointer to outer dialog object */
	private final ShareSelectDialog dialog;

	/**
	 * Initializes this action object.
	 *
	 * @param dialog enclosing dialog object.
	 * @param label action name.
	 */
	DesktopSelectAction(final ShareSelectDialog dialog, final String label)
	{
		super(label);
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent ev)
	{
		// Selects the dialog's desktop control and then focuses it, so keyboard input goes to the
		// choice just made.
		dialog.desktop.setSelected(true);
		dialog.desktop.requestFocus();
	}
}
