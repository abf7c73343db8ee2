package com.dormelio.groupware.appshare.module;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener to the host check box, to enable/disable the host selector
 * when its status is toggled.  (Inner class of
 * {@link SimulatedKeyStroke.ConfigPane}.)
 */
class HostCheckListener implements ItemListener
{
	/** Backpointer to owning pane */
	private final SimulatedKeyStroke.ConfigPane pane;

	/**
	 * Initialize this listener for a pane change.
	 *
	 * @param pane updated pane.
	 */
	HostCheckListener(final SimulatedKeyStroke.ConfigPane pane)
	{
		this.pane = pane;
	}

	/**
	 * Update the status of the host combo box.
	 *
	 * @param	ev special event describing the state of the checkbox.
	 */
	public void itemStateChanged(ItemEvent ev)
	{
		if (pane.hostCheck.isSelected()) {
			pane.hostSelect.setEnabled(true);
			// Index + 1 gives the host constant; for example, index 2 gives HOST_X11 (3). Ticking
			// the box takes whatever host the combo already shows.
			pane.curHost = pane.hostSelect.getSelectedIndex() + 1;
		}
		else {
			pane.hostSelect.setEnabled(false);
			// The combo selection is left as is, so ticking the box again restores that host.
			pane.curHost = SimulatedKeyStroke.HOST_ALL;
		}
	}
}
