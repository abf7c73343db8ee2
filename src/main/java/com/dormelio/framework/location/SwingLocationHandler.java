package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.LocationHandler;
import com.dormelio.framework.feature.Notification;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

/**
 * <code>SwingLocationHandler</code> is an abstract swing-thread location
 * handler.  It executes all of the listener-like methods inside the
 * swing-thread.
 */
public abstract class SwingLocationHandler implements LocationHandler
{
    /**
     * Both are set by the injected init methods; every public method uses runner and every
     * runnable uses logger, so injection must happen before any feature or notification arrives.
     */
    protected SwingRunner runner;
    protected Logger logger;


    class SwingAddFeature implements Runnable
    {
        private Feature feature;

        public SwingAddFeature(Feature f)
        {
            this.feature = f;
        }

        public void run()
        {
            // Any Throwable from the subclass is logged here instead of escaping the runner, so
            // one failing handler does not disturb later queued work.
            try
            {
                // canAdd is evaluated on the Swing thread when the task runs, not when addFeature
                // was called.
                if (!canAdd(feature))
                    return;

                addFeatureSwing(feature);
            } catch (Throwable t)
            {
                logger.exception(this, "run", t, true);
            }
        }
    }


    class SwingRemoveFeature implements Runnable
    {
        private Feature feature;

        public SwingRemoveFeature(Feature f)
        {
            this.feature = f;
        }

        public void run()
        {
            try
            {
                removeFeatureSwing(feature);
            } catch (Throwable t)
            {
                logger.exception(this, "run", t, true);
            }
        }
    }


    class SwingAnnounceFeature implements Runnable
    {
        private Feature feature;

        public SwingAnnounceFeature(Feature f)
        {
            this.feature = f;
        }

        public void run()
        {
            try
            {
                announceFeatureSwing(feature);
            } catch (Throwable t)
            {
                logger.exception(this, "run", t, true);
            }
        }
    }


    class SwingDeliverNotification implements Runnable
    {
        private Notification notification;

        public SwingDeliverNotification(Notification n)
        {
            this.notification = n;
        }

        public void run()
        {
            try
            {
                deliverNotificationSwing(notification);
            } catch (Throwable t)
            {
                logger.exception(this, "run", t, true);
            }
        }
    }


    class SwingAbortNotification implements Runnable
    {
        private Notification notification;

        public SwingAbortNotification(Notification n)
        {
            this.notification = n;
        }

        public void run()
        {
            try
            {
                abortNotificationSwing(notification);
            } catch (Throwable t)
            {
                logger.exception(this, "run", t, true);
            }
        }
    }


    class SwingAnnounceNotification implements Runnable
    {
        private Notification notification;

        public SwingAnnounceNotification(Notification n)
        {
            this.notification = n;
        }

        public void run()
        {
            try
            {
                announceNotificationSwing(notification);
            } catch (Throwable t)
            {
                logger.exception(this, "run", t, true);
            }
        }
    }


    @Inject
    public void initSwingRunner(SwingRunner runner)
    {
        this.runner = runner;
    }


	/**
	 * Init method which wires the logger printing facilities to this instance.
	 *
	 * @param logger the standard logging service to use
	 */
	@Inject
	public void initLogger(Logger logger)
	{
		this.logger = logger;
	}


	/**
	 * @see com.dormelio.framework.feature.LocationHandler#addFeature(com.dormelio.framework.feature.Feature)
	 */
	public void addFeature(Feature feature)
	{
		// Returns at once; addFeatureSwing runs later on the Swing thread.
		runner.invokeLater(new SwingAddFeature(feature));
	}


	/**
	 * @see com.dormelio.framework.feature.LocationHandler#removeFeature(com.dormelio.framework.feature.Feature)
	 */
	public void removeFeature(Feature feature)
	{
		runner.invokeLater(new SwingRemoveFeature(feature));
	}


	/**
	 * @see com.dormelio.framework.feature.LocationHandler#announceFeature(com.dormelio.framework.feature.Feature)
	 */
	public void announceFeature(Feature feature)
	{
		runner.invokeLater(new SwingAnnounceFeature(feature));
	}


	/**
	 * @see com.dormelio.framework.feature.LocationHandler#deliverNotification(com.dormelio.framework.feature.Notification)
	 */
	public void deliverNotification(Notification notification)
	{
		runner.invokeLater(new SwingDeliverNotification(notification));
	}


	/**
	 * @see com.dormelio.framework.feature.LocationHandler#abortNotification(com.dormelio.framework.feature.Notification)
	 */
	public void abortNotification(Notification notification)
	{
		runner.invokeLater(new SwingAbortNotification(notification));
	}


	/**
	 * @see com.dormelio.framework.feature.LocationHandler#announceNotification(com.dormelio.framework.feature.Notification)
	 */
	public void announceNotification(Notification notification)
	{
		runner.invokeLater(new SwingAnnounceNotification(notification));
	}


	/**
	 * Adds a feature into the actual swing handler.
	 *
	 * @param  f the feature to add
	 */
	abstract protected void addFeatureSwing(Feature f);
	

	/**
	 * Removes a feature from the swing handler when the feature
	 * is removed from the location.
	 *
	 * @param  feature the feature to remove
	 */
	abstract protected void removeFeatureSwing(Feature feature);


	/**
	 * Announces a feature added into a location with the announce all behavior
	 *
	 * @param  feature the feature to announce
	 */
	protected void announceFeatureSwing(Feature feature)
	{
	}


	/**
	 * Deliver a notification to the location handler.
	 *
	 * @param  notification the notification to deliver
	 */
	protected void deliverNotificationSwing(Notification notification)
	{
	}


	/**
	 * Abort a notification that was delivered previously.
	 *
	 * @param  notification the notification to abort
	 */
	protected void abortNotificationSwing(Notification notification)
	{
	}


	/**
	 * Announce a delivered notification for all instances.
	 *
	 * @param  notification the notification to announce
	 */
	protected void announceNotificationSwing(Notification notification)
	{
	}


	/**
	 * Given a feature, this method determines if it should be allowed to enter
	 * the handler.
	 *
	 * @param  feature the feature being added
	 *
	 * @return true if the feature may be added
	 */
	protected boolean canAdd(Feature feature)
	{
		// The default accepts every feature; subclasses override this to filter.
		return true;
	}
}
