package com.dormelio.groupware.imps.whiteboard;

/**
 * The interface for a whiteboard screen within a group of whiteboard screens.
 */
public interface WBScreen
{
	/**
	 * Returns the unique object identifier associated with this whiteboard
	 * screen.
	 *
	 * @return this screen's identifier
	 */
	public abstract int getUID();


	/**
	 * Returns the title of this screen.
	 *
	 * @return the title of this screen
	 */
	public abstract String getTitle();
}
