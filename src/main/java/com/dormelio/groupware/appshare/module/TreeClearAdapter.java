package com.dormelio.groupware.appshare.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener that clears the selection in the application tree on a mouse
 * press.  (Inner class of {@link ShareSelectDialog}.)
 */
class TreeClearAdapter extends MouseAdapter
{
	/** Backpointer to outer dialog object */
	private final ShareSelectDialog dialog;

	/**
	 * Save off the dialog object from which we were created.
	 *
	 * @param dialog enclosing dialog object.
	 */
	TreeClearAdapter(final ShareSelectDialog dialog)
	{
		this.dialog = dialog;
	}


	/**
	 * Clear the tree selection and give the tree the focus.
	 *
	 * @param	e corresponding {@link MouseEvent} object
	 */
	public void mousePressed(MouseEvent e)
	{
		// Every press clears the tree selection, whatever is under the pointer, and then moves
		// keyboard focus to the tree.
		dialog.appTree.clearSelection();
		dialog.appTree.requestFocus();
	}
}
