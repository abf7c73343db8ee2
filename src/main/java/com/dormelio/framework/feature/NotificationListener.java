package com.dormelio.framework.feature;

/**
 * This interface should be implemented by objects that wish to be told about
 * notifications.
 */
public interface NotificationListener
{

	/**
	 * This method is called when a notification is delivered.
	 * 
	 * @param notification
	 *            the notification
	 */
	public void deliverNotification(Notification notification);

	/**
	 * This method is called when a pending notification is aborted.
	 *
	 * @param notification
	 *            the notification to abort.
	 */
	public void abortNotification(Notification notification);

	/**
	 * This method is called when a notification is announced.
	 *
	 * @param notification
	 *            the notification.
	 */
	public void announceNotification(Notification notification);
}
