package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.Notification;

/**
 * <code>SwingLocationHandlerProxy</code> forwards swing-thread location handler
 * calls to the handler set with setHandler().
 */
public class SwingLocationHandlerProxy extends AbstractSwingLocationHandler
{
    /**
     * Until setHandler is called this is null and every forwarding method throws
     * NullPointerException.
     */
    private SwingLocationHandlerAPI real;


    /**
     * The handler may be replaced; calls made after the swap go to the new handler.
     */
    public void setHandler(SwingLocationHandlerAPI real)
    {
        this.real = real;
    }


    /**
     * Adds a feature into the actual swing handler.
     *
     * @param  f the feature to add
     */
    protected void addFeatureSwing(Feature f)
    {
        // Each method forwards its argument unchanged to the current handler.
        real.addFeatureSwing(f);
    }


    /**
     * Removes a feature from the swing handler when the feature
     * is removed from the location.
     *
     * @param  f the feature to remove
     */
    protected void removeFeatureSwing(Feature f)
    {
        real.removeFeatureSwing(f);
    }


    /**
     * Announces a feature added into a location with the announce all behavior
     *
     * @param  f the feature to announce
     */
    protected void announceFeatureSwing(Feature f)
    {
        real.announceFeatureSwing(f);
    }


    /**
     * Deliver a notification to the location handler.
     *
     * @param  n the notification to deliver
     */
    protected void deliverNotificationSwing(Notification n)
    {
        real.deliverNotificationSwing(n);
    }


    /**
     * Abort a notification that was delivered previously.
     *
     * @param  n the notification to abort
     */
    protected void abortNotificationSwing(Notification n)
    {
        real.abortNotificationSwing(n);
    }


    /**
     * Announce a delivered notification for all instances.
     *
     * @param  n the notification to announce
     */
    protected void announceNotificationSwing(Notification n)
    {
        real.announceNotificationSwing(n);
    }
}
