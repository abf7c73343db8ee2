package com.dormelio.groupware.appshare.module;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener to the host combo box, to update the selected host.  (Inner
 * class of {@link SimulatedKeyStroke.ConfigPane}.)
 */
class HostSelectListener implements ItemListener
{
	/** Backpointer to owning pane */
	private final SimulatedKeyStroke.ConfigPane pane;

	/**
	 * Initialize this listener for a pane change.
	 *
	 * @param pane updated pane.
	 */
	HostSelectListener(final SimulatedKeyStroke.ConfigPane pane)
	{
		this.pane = pane;
	}

	/**
	 * Update the selected host.
	 *
	 * @param	ev special event describing the state of the selector.
	 */
	public void itemStateChanged(ItemEvent ev)
	{
		// Combo items skip HOST_ALL, so index + 1 is the host constant. Deselect and select events
		// both store the current index.
		pane.curHost = pane.hostSelect.getSelectedIndex() + 1;
	}
}
