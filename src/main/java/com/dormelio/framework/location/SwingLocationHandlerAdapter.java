/*
 * Gives every SwingLocationHandlerAPI method an empty body, so a subclass overrides only the
 * swing-thread callbacks it needs and the other calls do nothing. It can also be passed to
 * SwingLocationHandlerProxy.setHandler as a handler that drops each forwarded call.
 */
package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.Notification;

/**
 * <code>SwingLocationHandlerAdapter</code> does nothing.
 */
public class SwingLocationHandlerAdapter implements SwingLocationHandlerAPI
{

    public void addFeatureSwing(Feature f)
    {
    }


    public void removeFeatureSwing(Feature f)
    {
    }


    public void announceFeatureSwing(Feature f)
    {
    }


    public void deliverNotificationSwing(Notification n)
    {
    }


    public void abortNotificationSwing(Notification n)
    {
    }


    public void announceNotificationSwing(Notification n)
    {
    }
}
