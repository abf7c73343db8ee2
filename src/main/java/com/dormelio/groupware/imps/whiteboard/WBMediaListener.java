package com.dormelio.groupware.imps.whiteboard;

/**
 * The interface for an object that can receive notification of media item
 * availability changes. This listener interface is also responsible for
 * receiving new notifications as well as deletion notifications (i.e.
 * removal of a media item results in its <code>isAvailable()</code> state
 * transitioning to false).
 *
 * @see WBMedia
 */
public interface WBMediaListener
{
	/**
	 * Indicates to this listener that a media item in this model transitions
	 * from one avaiability state to another (including transitioning from
	 * unknown to unavailable).
	 *
	 * @param uid the corresponding media item identifier
	 * @param available the new availability state of the specified media item
	 */
	public abstract void mediaAvailabilityChange(int uid, boolean available);

}
