package com.dormelio.framework.feature;

import com.dormelio.framework.feature.hints.Hintable;

/**
 * Interface definition for all notification featuretypes
 */
public interface Notification extends Hintable
{
	/**
	 * Returns the text message of the notification
	 * @return the message
	 */
	public String getMessage();
	
	/**
	 * Returns the timestamp of the notification.
	 * @return the timestamp
	 */
	public long getTimestamp();
}
