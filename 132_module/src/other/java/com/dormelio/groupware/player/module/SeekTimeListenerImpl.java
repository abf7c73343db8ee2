/*
 * Passes each remaining-seek-time value, in seconds, on to one SeekTimeLabel.
 */
package com.dormelio.groupware.player.module;

import javax.swing.SwingUtilities;

public class SeekTimeListenerImpl implements SeekTimeListener {
	private SeekTimeLabel seekTimeMsg;

	public SeekTimeListenerImpl (SeekTimeLabel seekTimeMsg) {
		this.seekTimeMsg = seekTimeMsg;
	}

	public void seekTimeChanged (final long newTime) {
		// Swing components should only be changed on the event dispatch thread, so the label
		// update is queued there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				seekTimeMsg.setSecondsRemaining (newTime);
			}
		});
	}
}
