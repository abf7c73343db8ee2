package com.dormelio.groupware.imps.whiteboard;

import java.util.EventListener;

/**
 * The interface for an object that receives notification of updates to a set of
 * screens within a whiteboard module.
 */
public interface WBScreenListener extends EventListener
{
	/**
	 * This enumeration defines the possible reason for why a screen
	 * subscription was terminated.
	 *
	 */
	public enum TerminationReason
	{
		/**
		 * The screen group itself disappeared, which happens when the
		 * whiteboard is about to get removed
		 */
		GroupRemoved,

		/**
		 * The subscription was terminated on request
		 */
		UserRequest
	}


	/**
	 * This event is fired when a new screen is registered with the screen list
	 * to which this listener is assigned.
	 *
	 * @param source the screen list that sent the event
	 * @param index the position of the added screen
	 * @param uid the object identifier of the added screen
	 */
	public void screenAdded(WBScreenList source, int index, int uid);


	/**
	 * This event is fired when a screen in a screen list to which this
	 * listener is assigned is deleted. This event will be sent before the
	 * screen is actually removed from the list.
	 *
	 * @param source the screen list that sent the event
	 * @param index the position of the deleted screen
	 */
	public void screenDeleted(WBScreenList source, int index);

	/**
	 * This event is fired when the title of a screen has changed.
	 *
	 * @param source the screen list that sent the event
	 * @param index the position of the changed screen
	 */
	void screenChanged(WBScreenList source, int index);


	/**
	 * This event is fired when the currently visible screen in a screen list
	 * to which this listener is assigned has changed. This event occurs in
	 * response to user navigation through the screens or when locking the
	 * screens to a particular index.
	 *
	 * @param source the screen list that sent the event
	 * @param current the index of the new visible screen
	 */
	public void currentScreenChanged(WBScreenList source, int current);


	/**
	 * This event is fired when the user's ability to navigate through a screen
	 * list to which this listener is assigned changes.
	 *
	 * @param source the screen list that sent the event
	 * @param canNavigate whether this user can navigate through the screens
	 */
	public void canNavigateChanged(WBScreenList source, boolean canNavigate);


	/**
	 * Invoked when the termination of a whiteboard-related subscription occurs.
	 * After a subscription terminates, no methods will be called on this
	 * listener during the lifetime of the parent entity (which may drop the
	 * objects of this subscription in response to a terminated subscription).
	 *
	 * @param source The screen list.
	 * @param reason The reason why the subscription was terminated.
	 */
	public void subscriptionTerminated(WBScreenList source, TerminationReason reason);
}
