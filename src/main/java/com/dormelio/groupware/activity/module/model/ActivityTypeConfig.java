package com.dormelio.groupware.activity.module.model;

import com.dormelio.classroom.client.messaging.Message;
import com.dormelio.groupware.activity.module.ActivityMessage;
import com.dormelio.util.Preferences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This represents the configuration for an activity filter.  It is responsible
 * for storing/retrieving these config items from preferences.
 */
public class ActivityTypeConfig
{
	/** The minimum volume property name. */
	public static final String MINIMUM_VOLUME = "minimumVolume";
	/** The included messages property name. */
	public static final String INCLUDED_MESSAGES = "includedMessages";
	/** The excluded messages property name. */
	public static final String EXCLUDED_MESSAGES = "excludedMessages";
	/** The disabled modules property name. */
	public static final String DISABLED_MODULES = "disabledModules";
	/** The my messages enabled property name. */
	public static final String MY_MESSAGES_ENABLED = "myMessagesEnabled";
	/** The notifications enabled property name. */
	public static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
	/** The timestamps displayed property name. */
	public static final String TIMESTAMPS_DISPLAYED = "timestampsDisplayed";
	/** The delimiter used to store multiple strings. */
	public static final String DELIM = "|";

	/** The minimum volume setting. */
	private int minimumVolume = 1;
	/** The list of included message types. */
	private List<String> includedMessages = new ArrayList<>();
	/** The list of excluded message types. */
	private List<String> excludedMessages = new ArrayList<>();
	/** The list of disabled display modules. */
	private List<String> disabledModules = new ArrayList<>();
	/** The my messages enabled setting. */
	private boolean myMessagesEnabled = false;
	/** The notifications enabled setting. */
	private boolean notificationsEnabled = true;
	/** The timestamps displayed setting. */
	private boolean timestampsDisplayed = true;

	/** The lock to restrict access to the internals of this class. */
	private final Lock lock = new ReentrantLock();
	/** The property change support helper class. */
	private PropertyChangeSupport changeSupport;

	/**
	 * The default constructor.
	 */
	public ActivityTypeConfig()
	{
		// Events name this config as their source.
		changeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * Sets the value of the minimumVolume property.  If the value is outside
	 * the range of 1-10, it will be ignored.
	 *
	 * @param minimumVolume the minimumVolume property value
	 */
	public void setMinimumVolume(int minimumVolume)
	{
		try
		{
			lock.lock();
			int old = this.minimumVolume;
			// Only 1 to 10 inclusive is stored, so 0 or 11 leave the previous value in place.
			if (minimumVolume >= 1 && minimumVolume <= 10)
				this.minimumVolume = minimumVolume;
			changeSupport.firePropertyChange(MINIMUM_VOLUME, old, minimumVolume);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Gets the value of the minimumVolume property.
	 *
	 * @return minimumVolume the minimumVolume property value
	 */
	public int getMinimumVolume()
	{
		return minimumVolume;
	}

	/**
	 * Include the specified message type.
	 *
	 * @param type the message type
	 */
	public void includeType(String type)
	{
		// A null type is ignored and fires no event.
		if (type == null)
			return;

		lock.lock();
		try
		{
			// The include and exclude lists are kept disjoint here: moving a type into one list
			// takes it out of the other first.
			if (excludedMessages.contains(type))
			{
				excludedMessages.remove(type);
				// Events carry the single type rather than the list: old=type, new=null means it
				// was removed, and old=null, new=type means it was added.
				changeSupport.firePropertyChange(EXCLUDED_MESSAGES, type, null);
			}

			if (!includedMessages.contains(type))
			{
				includedMessages.add(type);
				changeSupport.firePropertyChange(INCLUDED_MESSAGES, null, type);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

    /** Determines if the given message name is an included message.
     *
     * @param messageName the message name to check
     *
     * @return true if its is an included message, false otherwise
     */
    public boolean isMessageIncluded(String messageName)
    {
        return includedMessages.contains(messageName);
    }

	/**
	 * Get a list of the currently included message types.
	 *
	 * @return the list of included message types.
	 */
	public List<String> getIncludes()
	{
		try
		{
			lock.lock();
			// A copy is returned so that callers can iterate it or change it outside the lock
			// without touching the internal list.
			return new ArrayList<>(includedMessages);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Exclude the specified message type.
	 *
	 * @param type the message type
	 */
	public void excludeType(String type)
	{
		if (type == null)
			return;

		lock.lock();
		try
		{
			if (includedMessages.contains(type))
			{
				includedMessages.remove(type);
				changeSupport.firePropertyChange(INCLUDED_MESSAGES, type, null);
			}

			if (!excludedMessages.contains(type))
			{
				excludedMessages.add(type);
				changeSupport.firePropertyChange(EXCLUDED_MESSAGES, null, type);
			}

		}
		finally
		{
			lock.unlock();
		}
	}

    /** Determines if the given message name is an excluded message.
     *
     * @param messageName the message name to check
     *
     * @return true if its is an excluded message, false otherwise
     */
    public boolean isMessageExcluded(String messageName)
    {
        return excludedMessages.contains(messageName);
    }

	/**
	 * Get a list of the currently excluded message types.
	 *
	 * @return the list of excluded message types.
	 */
	public List<String> getExcludes()
	{
		try
		{
			lock.lock();
			return new ArrayList<>(excludedMessages);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Remove the specified message type from the includes or excludes lists.
	 *
	 * @param type the message type
	 */
	public void removeType(String type)
	{
		if (type == null)
			return;

		lock.lock();
		try
		{
			// Each list fires its own removal event, and only if it actually held the type.
			if (excludedMessages.contains(type))
			{
				excludedMessages.remove(type);
				changeSupport.firePropertyChange(EXCLUDED_MESSAGES, type, null);
			}
			if (includedMessages.contains(type))
			{
				includedMessages.remove(type);
				changeSupport.firePropertyChange(INCLUDED_MESSAGES, type, null);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Enable or disable display from a given module.  The module is
	 * identified by its unique name.
	 *
	 * @param moduleName the module name
	 * @param enabled if messages from the module should be displayed
	 */
	public void setModuleEnabled(String moduleName, boolean enabled)
	{
		try
		{
			lock.lock();
			// The disabled list never holds duplicates; enabling an enabled module or disabling a
			// disabled one changes nothing and fires no event.
			if (enabled && disabledModules.contains(moduleName))
			{
				disabledModules.remove(moduleName);
				changeSupport.firePropertyChange(DISABLED_MODULES, moduleName, null);
			}
			else if (!enabled && !disabledModules.contains(moduleName))
			{
				disabledModules.add(moduleName);
				changeSupport.firePropertyChange(DISABLED_MODULES, null, moduleName);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Determines if the given module is enabled.
	 *
	 * @param moduleName the module name
	 * @return true if it is enabled, false otherwise
	 */
	public boolean isModuleEnabled(String moduleName)
	{
		try
		{
			lock.lock();
			// Modules are enabled unless they are listed, so any name never disabled counts as
			// enabled.
			return !disabledModules.contains(moduleName);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Changes the value of the myMessagesEnabled property.
	 *
	 * @param myMessagesEnabled the myMessagesEnabled property value
	 */
	public void setMyMessagesEnabled(boolean myMessagesEnabled)
	{
		try
		{
			lock.lock();
			boolean old = this.myMessagesEnabled;
			this.myMessagesEnabled = myMessagesEnabled;
			changeSupport.firePropertyChange(MY_MESSAGES_ENABLED, old, myMessagesEnabled);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Gets the value of the myMessagesEnabled property.
	 *
	 * @return myMessagesEnabled the myMessagesEnabled property value
	 */
	public boolean isMyMessagesEnabled()
	{
		return myMessagesEnabled;
	}

	/**
	 * Changes the value of the notificationsEnabled property.
	 *
	 * @param notificationsEnabled the notificationsEnabled property value
	 */
	public void setNotificationsEnabled(boolean notificationsEnabled)
	{
		try
		{
			lock.lock();
			boolean old = this.notificationsEnabled;
			this.notificationsEnabled = notificationsEnabled;
			changeSupport.firePropertyChange(NOTIFICATIONS_ENABLED, old, notificationsEnabled);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Gets the value of the notificationsEnabled property.
	 *
	 * @return notificationsEnabled the notificationsEnabled property value
	 */
	public boolean isNotificationsEnabled()
	{
		return notificationsEnabled;
	}

	/**
	 * Changes the value of the timestampsDisplayed property.
	 *
	 * @param timestampsDisplayed the timestampsDisplayed property value
	 */
	public void setTimestampsDisplayed(boolean timestampsDisplayed)
	{
		try
		{
			lock.lock();
			boolean old = this.timestampsDisplayed;
			this.timestampsDisplayed = timestampsDisplayed;
			changeSupport.firePropertyChange(TIMESTAMPS_DISPLAYED, old, timestampsDisplayed);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Gets the value of the timestampsDisplayed property.
	 *
	 * @return timestampsDisplayed the timestampsDisplayed property value
	 */
	public boolean isTimestampsDisplayed()
	{
		return timestampsDisplayed;
	}

	/**
	 * Retrieves the configuration values from preferences and populates this
	 * config object.
	 *
	 * @param prefix the prefix to use when accessing the preferences
	 * @param prefs the preferences object
	 */
	public void initializeFromPreferences(final String prefix, final Preferences prefs)
	{
		// A null prefix is not rejected; concatenation turns it into keys such as
		// "null.minimumVolume".
		if (prefs == null)
			throw new IllegalArgumentException("Preferences can not be null");

		try
		{
			lock.lock();
			// The current field values serve as defaults when a key is missing.
			minimumVolume = prefs.getIntegerSetting(prefix + "." + MINIMUM_VOLUME, minimumVolume);
			// The delimiter is escaped because String.split takes a regex, and a bare "|" is an
			// empty alternation that would split the setting into single characters.
			populateList(prefs.getSetting(prefix + "." + DISABLED_MODULES), "\\" + DELIM,
				disabledModules);
			myMessagesEnabled = prefs.getBooleanSetting(prefix + "." + MY_MESSAGES_ENABLED, myMessagesEnabled);
			notificationsEnabled = prefs.getBooleanSetting(prefix + "." + NOTIFICATIONS_ENABLED,
				notificationsEnabled);
			timestampsDisplayed = prefs.getBooleanSetting(prefix + "." + TIMESTAMPS_DISPLAYED,
				timestampsDisplayed);
			initializeOverridesFromPreferences(prefix, prefs);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Initializes the include and exclude message overrides from the
	 * preferences.  This is its own method because it is also used by the
	 * preferences listener.
	 *
	 * @param prefix the prefix to use when accessing the preferences
	 * @param prefs the preferences object
	 */
	private void initializeOverridesFromPreferences(final String prefix, final Preferences prefs)
	{
		// Both lists are cleared first so a reload replaces their contents instead of appending to
		// them.
		includedMessages.clear();
		excludedMessages.clear();
		populateList(prefs.getSetting(prefix + "." + INCLUDED_MESSAGES), "\\" + DELIM, includedMessages);
		populateList(prefs.getSetting(prefix + "." + EXCLUDED_MESSAGES), "\\" + DELIM, excludedMessages);
	}

	/**
	 * Adds a preferences listener to all of the appropriate keys such that any
	 * external changes to the messages reflects into this object.
	 *
	 * @param prefix the prefix to use when accessing the preferences
	 * @param prefs the preferences object
	 */
	public void listenToPreferences(final String prefix, final Preferences prefs)
	{
		PropertyChangeListener l = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// Reloads only the include and exclude overrides; volume, modules and the boolean
				// flags keep their current values.
				initializeOverridesFromPreferences(prefix, prefs);
				// Both values are null, so PropertyChangeSupport always delivers this event;
				// listeners on EXCLUDED_MESSAGES or on all properties get this one event for a
				// reload of both lists.
				changeSupport.firePropertyChange(EXCLUDED_MESSAGES, null, null);
			}
		};

		prefs.addSettingChangeListener(prefix + "." + EXCLUDED_MESSAGES, l);
		prefs.addSettingChangeListener(prefix + "." + INCLUDED_MESSAGES, l);
	}

	/**
	 * Save the current values of this object to the preferences with the
	 * specified prefix.
	 *
	 * @param prefix the prefix for the preferences entries
	 * @param prefs the preferences to save to
	 */
	public void saveToPreferences(String prefix, Preferences prefs)
	{
		if (prefs == null)
			throw new IllegalArgumentException("Preferences can not be null");

		try
		{
			lock.lock();
			prefs.setSetting(prefix + "." + MINIMUM_VOLUME, minimumVolume);
			// An empty list is written as "", so it replaces any value stored under that key.
			prefs.setSetting(prefix + "." + INCLUDED_MESSAGES, listAsString(includedMessages,
				DELIM));
			prefs.setSetting(prefix + "." + EXCLUDED_MESSAGES, listAsString(excludedMessages,
				DELIM));
			prefs.setSetting(prefix + "." + DISABLED_MODULES, listAsString(disabledModules,
				DELIM));

			prefs.setSetting(prefix + "." + MY_MESSAGES_ENABLED, myMessagesEnabled);
			prefs.setSetting(prefix + "." + NOTIFICATIONS_ENABLED, notificationsEnabled);
			prefs.setSetting(prefix + "." + TIMESTAMPS_DISPLAYED, timestampsDisplayed);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Determine if the given activity message should be displayed.
	 *
	 * @param msg the message to check
	 * @return true if it should be shown, false otherwise
	 */
	public boolean isDisplayMessage(ActivityMessage msg)
	{
		// A null message is never displayed.
		if (msg == null)
			return false;

		//
		//  If override exists for the original message, use it.
		//
		Message originalMessage = msg.getOriginalMessage();
		// Explicit overrides are checked first and win over every other filter; a type excluded
		// here is hidden even if its module is enabled and it is loud enough.
		if (originalMessage != null)
		{
			// Exclude is checked before include, so a type found in both lists, as lists loaded
			// from preferences can be, is hidden.
			if (isMessageExcluded(originalMessage.getMessageType().getUniqueName()))
				return false;
			else if (isMessageIncluded(originalMessage.getMessageType().getUniqueName()))
				return true;
		}

		//
		//	Can we display notifications?  If not, filter them out
		//	(notifications carry volume 11).
		//
		if (!isNotificationsEnabled() && msg.getVolume() == 11)
		{
			// Volume 11 is above the 1 to 10 range that setMinimumVolume accepts, so an enabled
			// notification passes the volume test below whenever the minimum was set through that
			// setter.
			return false;
		}

		//
		//	If we don't render this module, filter it out.
		//
		if (!isModuleEnabled(msg.getOrigModuleName()))
			return false;

		//	Do we want to show our own messages?
		//
		if (!isMyMessagesEnabled() && msg.isFromMe())
			return false;

		//
		//	Is the message loud enough to show?
		//
		if (msg.getVolume() < minimumVolume)
			return false;

		return true;
	}

	/**
	 * Adds a PropertyChangeListener to the listener list. The listener is
	 * registered for all properties.
	 *
	 * @param l the PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		changeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Adds a PropertyChangeListener for a specific property. The listener will
	 * be invoked only when a call on firePropertyChange names that specific
	 * property.
	 *
	 * @param propertyName the name of the property to listen on
	 * @param l the PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l)
	{
		changeSupport.addPropertyChangeListener(propertyName, l);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list. This removes a
	 * PropertyChangeListener that was registered for all properties.
	 *
	 * @param l the PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		changeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Removes a PropertyChangeListener for a specific property.
	 *
	 * @param propertyName the name of the property that was listened on
	 * @param l the PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener l)
	{
		changeSupport.removePropertyChangeListener(propertyName, l);
	}

	/**
	 * Set the included messages preference.
	 *
	 * @param prefix the preference prefix
	 * @param preferences the preferences object
	 * @param list the list of messages
	 */
	public static void setIncludedMessages(String prefix, Preferences preferences,
		List<String> list)
	{
		// Only the stored setting is written; no instance list changes until it reloads from
		// preferences.
		preferences.setSetting(prefix + "." + INCLUDED_MESSAGES, listAsString(list, DELIM));
	}

	/**
	 * Obtain the list of included messages from the preferences.
	 *
	 * @param prefix the preference prefix
	 * @param preferences the preferences object
	 * @return the list of included message types
	 */
	public static List<String> getIncludedMessages(String prefix, Preferences preferences)
	{
		List<String> list = new ArrayList<>();
		populateList(preferences.getSetting(prefix + "." + INCLUDED_MESSAGES), "\\" + DELIM,
			list);
		return list;
	}

	/**
	 * Set the excluded messages preference.
	 *
	 * @param prefix the preference prefix
	 * @param preferences the preferences object
	 * @param list the list of messages
	 */
	public static void setExcludedMessages(String prefix, Preferences preferences,
		List<String> list)
	{
		preferences.setSetting(prefix + "." + EXCLUDED_MESSAGES, listAsString(list, DELIM));
	}

	/**
	 * Obtain the list of excluded messages from the preferences.
	 *
	 * @param prefix the preference prefix
	 * @param preferences the preferences object
	 * @return the list of excluded message types
	 */
	public static List<String> getExcludedMessages(String prefix, Preferences preferences)
	{
		// The result is a fresh list each call, parsed the same way as during initialization.
		List<String> list = new ArrayList<>();
		populateList(preferences.getSetting(prefix + "." + EXCLUDED_MESSAGES), "\\" + DELIM,
			list);
		return list;
	}

	/**
	 * Converts the given list into a single delimited string.
	 *
	 * @param orig the list to convert
	 * @param delim the delimiter
	 * @return an equiv. string representing the list
	 */
	private static String listAsString(List<String> orig, String delim)
	{
		StringBuffer reply = new StringBuffer();
		if (orig != null)
		{
			int index = 0;
			for (String item : orig)
			{
				// Items are joined with DELIM, so ["a", "b", "c"] becomes "a|b|c", and a null or
				// empty list becomes "". An item that itself contains "|" reads back as several
				// items.
				if (index++ > 0)
					item = DELIM + item;
				reply.append(item);
			}
		}
		return reply.toString();
	}

	/**
	 * Breaks the given string into parts delimited by the given string into the
	 * specified list.
	 *
	 * @param orig the original string to parse
	 * @param delim the delimiter  Note that this must be regex escaped!
	 * @param toPopulate the list to populate
	 */
	private static void populateList(String orig, String delim, List<String> toPopulate)
	{
		// A missing setting (null) leaves the target list untouched.
		if (orig != null)
		{
			// The split drops trailing empty strings, so "a|b|" gives [a, b], while an empty
			// setting "" gives one empty entry rather than an empty list.
			for (String value : orig.split(delim))
			{
				toPopulate.add(value);
			}
		}
	}
}
