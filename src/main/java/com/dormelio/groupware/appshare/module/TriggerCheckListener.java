package com.dormelio.groupware.appshare.module;

import com.dormelio.platform.Platform;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener to the trigger check box, to enable/disable the trigger field
 * when its status is toggled.  (Inner class of
 * {@link SimulatedKeyStroke.ConfigPane}.)
 */
class TriggerCheckListener implements ItemListener
{
	/** Backpointer to owning pane */
	private final SimulatedKeyStroke.ConfigPane pane;

	/**
	 * Initialize this listener for a pane change.
	 *
	 * @param pane updated pane.
	 */
	TriggerCheckListener(final SimulatedKeyStroke.ConfigPane pane)
	{
		this.pane = pane;
	}

	/**
	 * Update the status of the trigger field.
	 *
	 * @param	ev special event describing the state of the checkbox.
	 */
	public void itemStateChanged(ItemEvent ev)
	{
		String strokeText = "";
		// Runs for both select and deselect; the state is read from the checkbox, not from the
		// event.
		if (pane.triggerCheck.isSelected()) {
			pane.triggerField.setEnabled(true);
			pane.triggerField.requestFocus();
			// Ticking the box again shows the earlier recorded trigger, because unticking clears
			// only the text and not triggerCode.
			if (pane.triggerCode != 0) {
				strokeText = Platform.getKeystrokeText(
						pane.triggerCode, pane.triggerMods);
			}
		}
		else {
			// triggerCode and triggerMods are kept; showConfigureDialog ignores them while the box
			// is clear.
			pane.triggerField.setEnabled(false);
		}
		pane.triggerField.setText(strokeText);
	}
}
