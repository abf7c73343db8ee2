package com.dormelio.compatibility.attendeeService;

/**
 * Callback for processing the backlog of a feed subscription.
 */
public interface BacklogCallback {

	/**
	 * This is called when it is time to process the backlog.
	 *
	 * @param fs the Feed subscription which contains the callback paired with the backlog
	 */
	public void backlogCallback(FeedSubscription fs);
}
