package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.util.Debug;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Listener on the trigger keystroke field that records a pressed non-modifier
 * key, with its modifiers, as the trigger key.  (Inner class of
 * {@link SimulatedKeyStroke.ConfigPane}.)
 */
class TriggerKeyListener extends KeyAdapter
{
	/** Backpointer to owning pane panel */
	final SimulatedKeyStroke.ConfigPane pane;

	/**
	 * Create the listener, saving the owner panel.
	 *
	 * @param	pane owning panel where this listener is attached.
	 */
	TriggerKeyListener(final SimulatedKeyStroke.ConfigPane pane)
	{
		this.pane = pane;
	}

	/**
	 * Process key presses, updating the trigger setting and consuming the event.
	 *
	 * @param	e corresponding keyboard event.
	 */
	public void keyPressed(KeyEvent e)
	{
		int keycode = e.getKeyCode();
		int keymods = e.getModifiers();

		// Modifier keys alone are not recorded, so pressing Ctrl and then T records Ctrl+T rather
		// than Ctrl.
		if (!KeyConfigPanel.isModifierKey(keycode)) {
			// The update runs later through Debug.swingInvokeLater, so the stored trigger and the
			// text change after this event finishes.
			Debug.swingInvokeLater(new TriggerUpdater(this, keycode, keymods));
		}

		// Every press is consumed, modifier presses included, so none goes on to the field's own
		// handling.
		e.consume();
	}
}
