package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.Notification;

/**
 * <code>SwingLocationHandlerAPI</code> is an interface for the
 * swing-thread methods of a SwingLocationHandler.
 */
public interface SwingLocationHandlerAPI
{
    /**
     * @param  f the feature to add
     *
     * @see com.dormelio.framework.location.SwingLocationHandler#addFeatureSwing(com.dormelio.framework.feature.Feature)
     */
    public abstract void addFeatureSwing(Feature f);


    /**
     * @param  f the feature to remove
     *
     * @see com.dormelio.framework.location.SwingLocationHandler#removeFeatureSwing(com.dormelio.framework.feature.Feature)
     */
    public abstract void removeFeatureSwing(Feature f);


    /**
     * @param  f the feature to announce
     *
     * @see com.dormelio.framework.location.SwingLocationHandler#announceFeatureSwing(com.dormelio.framework.feature.Feature)
     */
    public abstract void announceFeatureSwing(Feature f);


    /**
     * @param  n the notification to deliver
     *
     * @see com.dormelio.framework.location.SwingLocationHandler#deliverNotificationSwing(com.dormelio.framework.feature.Notification)
     */
    public abstract void deliverNotificationSwing(Notification n);


    /**
     * @param  n the notification to abort
     *
     * @see com.dormelio.framework.location.SwingLocationHandler#abortNotificationSwing(com.dormelio.framework.feature.Notification)
     */
    public abstract void abortNotificationSwing(Notification n);


    /**
     * @param  n the notification to announce
     *
     * @see com.dormelio.framework.location.SwingLocationHandler#announceNotificationSwing(com.dormelio.framework.feature.Notification)
     */
    public abstract void announceNotificationSwing(Notification n);
}
