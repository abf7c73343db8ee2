package com.dormelio.groupware.appshare.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener to implement application sharing selection of a particular window
 * when the user double clicks on the tree.  (Inner class of
 * {@link ShareSelectDialog}.)
 */
class TreeDoubleClickAdapter extends MouseAdapter
{
	/** Backpointer to outer dialog object */
	private final ShareSelectDialog dialog;

	/**
	 * Save off the dialog object from which we were created.
	 *
	 * @param dialog enclosing dialog object.
	 */
	TreeDoubleClickAdapter(final ShareSelectDialog dialog)
	{
		this.dialog = dialog;
	}


	/**
	 * Complete the selection on a double click, if the tree is enabled.
	 *
	 * @param	me corresponding {@link MouseEvent} object
	 */
	public void mouseReleased(MouseEvent me)
	{
		// A disabled tree ignores double clicks, so nothing is confirmed while the tree cannot be
		// used.
		if (!dialog.appTree.isEnabled()) {
			return;
		}
		// Only a click count of exactly two confirms. Single and triple clicks fall through and
		// leave the event unconsumed.
		if (me.getClickCount() == 2) {
			dialog.doOk();
			me.consume();
		}
	}
}
