package com.dormelio.framework.feature;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Creates notification featuretypes
 */
public class NotificationFactory
{
	/**
	 * Null until injected. createNotification throws NullPointerException if called first.
	 */
	private Provider<NotificationImpl> notificationProvider = null;
	
	@Inject
	public void initNotificationProvider(Provider<NotificationImpl> prov)
	{
		notificationProvider = prov;
	}
	
	/**
	 * Creates the notification, initializes it with the given values and returns it 
	 * 
	 * @param owner the owner of the notification
	 * @param path the path of the notification
	 * @param message the text message
	 * @param timestamp the timestamp of the message  
	 * @return notification instance
	 */
	public Notification createNotification(Object owner, String path, String message, long timestamp)
	{
		NotificationImpl impl = notificationProvider.get();
		// Each instance is initialised before it is returned, so callers never receive one without
		// owner, path, message and timestamp.
		impl.init(owner, path, message, timestamp);
		return impl;
	}
}
