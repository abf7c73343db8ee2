package com.dormelio.groupware.imps.whiteboard;

import java.util.Iterator;
import java.util.List;

/**
 * Index-based view of one group's screens. The indexes used by getScreen, getCurrentScreen and the
 * screen listener events share one ordering. getCurrentScreen returns -1 when no screen is
 * navigable, and -1 is not a valid getScreen index.
 */
public interface WBScreenList extends Iterable<WBScreen>
{
	/**
	 * Returns the group identifier of the screens associated with this list.
	 *
	 * @return the associated group identifier
	 */
	public short getGroupID();


	/**
	 * Returns the number of screens contained in the list.
	 *
	 * @return integer specifying the number of screens
	 */
	public int getScreenCount();


	/**
	 * Returns the whiteboard screen at the specified index.
	 *
	 * @param index specifying the index of the screen to return
	 */
	public WBScreen getScreen(int index);


	/**
	 * Returns an iterator providing access to the sequence of screens
	 * contained in this whiteboard screen list.
	 *
	 * @return an iterator of whiteboard screens
	 */
	@Override
	public Iterator<WBScreen> iterator();


	/**
	 * Returns the screens that are contained in this list.
	 *
	 * @return the screen list
	 */
	public List<WBScreen> getScreens();


	/**
	 * Returns true if the user has permission to navigate through screens in
	 * this list. If this method returns false, the user should be restricted
	 * from viewing any other screen but the one indicated by
	 * {@link #getCurrentScreen()}.
	 *
	 * @return true if the user may navigate through screens
	 */
	public boolean canNavigate();


	/**
	 * Returns the index of the screen that should always be visible for
	 * this user. Returns -1 when no whiteboard screen is currently navigable.
	 *
	 * @return current screen
	 */
	public int getCurrentScreen();
}
