package com.dormelio.groupware.imps.whiteboard;

/**
 * The interface for read-only access to the content of a whiteboard screen.
 */
public interface WBScreenModel extends WBObject
{
	/**
	 * Returns the title of this screen.
	 *
	 * @return the title of this screen
	 */
	public abstract String getTitle();


	/**
	 * Returns the whiteboard screen object with the indicated unique
	 * identifier.
	 *
	 * @param uid the unique identifier of the whiteboard object to find
	 * @return the corresponding whiteboard screen object or null
	 */
	public abstract WBObject findObject(int uid);
}
