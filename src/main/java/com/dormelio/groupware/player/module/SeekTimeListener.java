package com.dormelio.groupware.player.module;

public
interface SeekTimeListener {
	/**
	 * Whole seconds left in the seek. 0 means no estimate or no seek in progress.
	 */
	public
	void
		seekTimeChanged (long newTime);	/* number of seconds remaining */
}
