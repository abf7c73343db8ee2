package com.dormelio.groupware.appshare.module;

import com.dormelio.platform.Platform;

/**
 * This class runs in the Event-dispatching thread to update the state of the
 * trigger field once we're prodded to do so.  (Inner class of
 * {@link TriggerKeyListener}.)
 */
class TriggerUpdater implements Runnable
{
	/** Key code from the event */
	private final int keycode;

	/** Key modifiers from the event */
	private final int keymods;

	/** Backpointer to the listener that created us */
	private final TriggerKeyListener owner;

	/**
	 * Save the key code and modifiers observed in the key event.
	 *
	 * @param owner listener that created us
	 * @param keycode keycode of the trigger.
	 * @param keymods modifiers for the trigger.
	 */
	TriggerUpdater(final TriggerKeyListener owner, final int keycode, final int keymods)
	{
		this.owner = owner;
		this.keycode = keycode;
		this.keymods = keymods;
	}

	/**
	 * Complete the event modification by reflecting the selected key and
	 * modifiers in the display.
	 */
	public void run()
	{
		// Only the pane's copy is written; the keystroke itself changes when the dialog is
		// confirmed.
		owner.pane.triggerCode = keycode;
		owner.pane.triggerMods = keymods;

		String keyName = "";
		// A press with VK_UNDEFINED (0) still replaces the stored trigger and leaves the field
		// empty.
		if (keycode != 0) {
			keyName = Platform.getKeystrokeText(keycode, keymods);
		}
		owner.pane.triggerField.setText(keyName);
	}
}
