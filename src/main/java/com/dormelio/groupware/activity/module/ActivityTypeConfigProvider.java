package com.dormelio.groupware.activity.module;

import com.dormelio.groupware.activity.module.listener.ActivityConfigAvailableListener;
import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * We need a Provider for ActivityTypeConfig, but we also need some other functionality as well.
 * We offer it through this class and lock it with a guice @Singleton annotation. This class 
 * will track the following information:
 * <ul>
 *    <li> Whether or not the ActivityTypeConfig is ready to be used
 * </ul>
 *
 */
@Singleton
public class ActivityTypeConfigProvider implements Provider<ActivityTypeConfig>
{
	/**
	 * This is one config for the provider's whole life. get() always returns it, whether or not it
	 * has been loaded.
	 */
	private ActivityTypeConfig config = new ActivityTypeConfig();
	private List<ActivityConfigAvailableListener> listeners = new ArrayList<ActivityConfigAvailableListener>();
	
	public ActivityTypeConfigProvider() { }
	
	/**
	 * Returns the ActivityTypeConfig that should be used by clients. This may or
	 * may not be ready for use at this time.
	 * 
	 */
	public ActivityTypeConfig get() {
		return config;
	}
	
	/**
	 * Notifies all registered listeners that the ActivityTypeConfig is ready for use.
	 */
	public void configIsReady() {
		// This runs on every loadPreferences, so listeners may be told more than once. A listener
		// added after a call is not told about that earlier call.
		for (ActivityConfigAvailableListener listener : listeners)
			listener.available();
	}
	
	/**
	 * Adds a new listener to the list of registered listeners. These objects will be notified
	 * upon the ActivityTypeConfig being marked as initialized and ready.
	 * 
	 * @param listener
	 */
	public void addConfigAvailableListener(ActivityConfigAvailableListener listener) {
		// There is no duplicate check, so a listener added twice is notified twice. Listeners are
		// never removed.
		listeners.add(listener);
	}
}
