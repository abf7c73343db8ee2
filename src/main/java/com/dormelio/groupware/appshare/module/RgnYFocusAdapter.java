package com.dormelio.groupware.appshare.module;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Listener to implement auto-selection of "Y" field of region.  (Inner class of
 * {@link ShareSelectDialog}.)
 */
class RgnYFocusAdapter extends FocusAdapter
{
	/** Backpointer to outer dialog object */
	private final ShareSelectDialog dialog;

	/**
	 * Save off the dialog object from which we were created.
	 *
	 * @param dialog enclosing dialog object.
	 */
	RgnYFocusAdapter(final ShareSelectDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Select the entire contents of the field upon obtaining permanent focus.
	 *
	 * @param	e corresponding {@link FocusEvent} object
	 */
	public void focusGained(FocusEvent e)
	{
		// Only a permanent focus gain selects all; a temporary one, such as returning from a
		// popup, keeps the user's caret and selection.
		if (!e.isTemporary()) {
			dialog.rgnY.selectAll();
		}
	}

	/**
	 * Changes selection parameters upon loss of focus.
	 *
	 * @param	e corresponding {@link FocusEvent} object.
	 */
	public void focusLost(FocusEvent e)
	{
		// Runs on temporary focus losses too, not only permanent ones.
		dialog.rgnYchanged();
	}
}
