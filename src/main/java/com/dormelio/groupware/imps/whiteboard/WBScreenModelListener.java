package com.dormelio.groupware.imps.whiteboard;

import java.util.EventListener;

/**
 * The interface for an object that receives notification of updates to a
 * set of screen model within a whiteboard module.
 */
public interface WBScreenModelListener extends EventListener
{
	/**
	 * This enumeration defines the possible reason for why a screen
	 * subscription was terminated.
	 */
	public enum TerminationReason
	{
		/**
		 * The screen itself disappeared
		 */
		ScreenDeleted,

		/**
		 * The subscription was terminated on request
		 */
		UserRequest
	};


	/**
	 * This method gets invoked when a screen model that this object listens
	 * to gets modified.
	 *
	 * @param source the screen model that has been changed
	 * @param event an object containing detailed information about the
	 * changes that occurred
	 */
	public abstract void objectModelChanged(WBScreenModel source,
		WBModelEvent event);


	/**
	 * Invoked when the termination of a whiteboard-related subscription occurs.
	 * After a subscription terminates, no methods will be called on this
	 * listener during the lifetime of the parent entity (which may drop the
	 * objects of this subscription in response to a terminated subscription).
	 *
	 * @param source The terminated subscription's host.
	 * @param reason The reason why the subscription was terminated.
	 */
	public abstract void subscriptionTerminated(WBScreenModel source,
		TerminationReason reason);
}
