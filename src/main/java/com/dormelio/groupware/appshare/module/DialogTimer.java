package com.dormelio.groupware.appshare.module;

import com.dormelio.util.LightweightTimer;

/**
 * Variation of {@link LightweightTimer} that also stops the dialog's timer
 * task when this timer is cancelled.  (Inner class of
 * {@link ShareSelectDialog}.)
 */
class DialogTimer extends LightweightTimer
{
	/** Backpointer to outer dialog object */
	private final ShareSelectDialog dialog;

	/**
	 * Initializes this timer.
	 *
	 * @param dialog enclosing dialog object.
	 * @param task task to execute upon expiration.
	 */
	DialogTimer(final ShareSelectDialog dialog, final Runnable task)
	{
		super(task);
		this.dialog = dialog;
	}

	public boolean cancel()
	{
		// The dialog's timer task is stopped before the base cancel runs, so it is stopped even
		// when the base cancel returns false.
		dialog.timerTask.stop();
		return super.cancel();
	}
}
