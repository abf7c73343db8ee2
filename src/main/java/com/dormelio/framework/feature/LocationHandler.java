package com.dormelio.framework.feature;

/**
 * Feature and notification handlers for a location.
 */
public interface LocationHandler
{
	/**
	 * These feature callbacks mirror FeatureBroker's addFeature, removeFeature and
	 * announceFeature.
	 */
	void addFeature(Feature f);
	void removeFeature(Feature f);
	void announceFeature(Feature f);
	
	/**
	 * These notification callbacks mirror the deliver, abort and announce calls FeatureBroker
	 * fires on NotificationListener.
	 */
	void deliverNotification(Notification n);
	void abortNotification(Notification n);
	void announceNotification(Notification n);
}
