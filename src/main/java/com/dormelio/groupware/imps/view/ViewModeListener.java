package com.dormelio.groupware.imps.view;

/**
 * This class defines a listener for receiving view mode change notifications.
 */
public interface ViewModeListener
{
	/**
	 * Called when a mode change occurs.
	 *
	 * @param evt the view mode change notification
	 */
	void modeChanged(ViewModeEvent evt);
}
