package com.dormelio.framework.feature;

import com.dormelio.framework.feature.hints.AbstractHintable;
import com.google.inject.Inject;

/**
 * Implementation of the Notification interface. Note that instances of this
 * class depend on a {@link FeaturePathSupport} instance being injected so this
 * class MUST be instantiated by the Guice injector in order for these
 * instances to be valid.
 */
public class NotificationImpl extends AbstractHintable implements Notification
{
	/** Feature path support instance injected by Guice. */
	protected FeaturePathSupport pathSupport;

	/** Feature path */
	private String path;

	/** Notification message. */
	private String message;

	/** Timestamp */
	private long timestamp;

	/**
	 * This protected constructor just prevents instantiation except by the
	 * Guice injector.
	 */
	protected NotificationImpl()
	{
		// Let children construct me
	}

	/**
	 * Initializes this notification implementation with the given feature path
	 * support class instance.
	 *
	 * @param ps
	 *            the feature path support instance
	 * @throws IllegalStateException
	 *             if the path support has already been set.
	 */
	@Inject
	public void initPathSupport(FeaturePathSupport ps)
	{
		// A second call is refused, so the path support that validated this notification's path
		// cannot be replaced afterwards.
		if (this.pathSupport != null) throw new IllegalStateException("PathSupport already set");
		this.pathSupport = ps;
	}

	/**
	 * Hook for initializing the feature path of this notification. The default
	 * implementation does nothing.
	 * 
	 * @param path
	 *            the path of the feature making the notification.
	 * 
	 * @see #init(Object, String, String, long)
	 */
	void initPath(String path)
	{
		// The default does nothing.
	}

	/**
	 * This method initializes this object after construction.
	 * 
	 * @param owner
	 *            the owner instance of this notification.
	 * @param path
	 *            the absolute feature path to associate with this
	 *            notification. If {@link FeaturePathSupport} indicates that
	 *            the given feature path is not valid or not absolute, this call
	 *            will throw an {@link IllegalArgumentException}. May not be
	 *            {@code null}.
	 * @param message
	 *            the message for this notification.
	 * @param timestamp
	 *            the timestamp for this notification.
	 */
	protected void init(Object owner, String path, String message, long timestamp)
	{
		// The owner is assigned before any check, so an init call that then throws still leaves
		// the owner set.
		super.initOwner(owner);

		// Don't allow re-setting the path
		if (getPath() != null) throw new IllegalStateException("Notification path already set");
		// Checked before the path support is used. If this instance was not built by the injector,
		// pathSupport is null and the validation below throws NullPointerException.
		if (path == null) throw new IllegalArgumentException("Null feature path");

		// Verify that the path is absolute and fits the path naming rules
		this.pathSupport.validatePath(path);
		if (!this.pathSupport.isAbsolutePath(path))
			throw new IllegalArgumentException("Relative path not allowed: " + path);

		// Set up all our stuff.
		this.path = path;
		// Fields are assigned only after every check passes, so a rejected path leaves path,
		// message and timestamp unset. A null message is accepted.
		this.message = message;
		this.timestamp = timestamp;
	}

	@Override
	public String getPath()
	{
		// Stays null until init succeeds; init relies on a non-null result here to refuse a second
		// initialization.
		return path;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

}
