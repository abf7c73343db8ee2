package com.dormelio.groupware.activity.module.model;

import com.dormelio.classroom.client.messaging.Message;
import com.dormelio.classroom.client.messaging.MessageListener;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.groupware.activity.ActivityDebug;
import com.dormelio.groupware.activity.module.ActivityMessage;
import com.dormelio.groupware.activity.module.ActivityTypeConfigProvider;
import com.dormelio.groupware.activity.module.listener.ActivityConfigAvailableListener;
import com.dormelio.groupware.activity.module.listener.ActivityDataListener;
import com.dormelio.groupware.activity.module.listener.ActivityUIListener;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This object manages what messages are able to be displayed
 * the magic that determines what activity events can be shown
 * is managed by this object.
 */
@Singleton
public class ActivityDisplayStateModel implements MessageListener
{
	/**
	 * Guards allMessages, displayMessages, publishers and both listener lists. It must be reentrant, because
	 * the add*Listener methods call the remove*Listener methods while holding it.
	 */
	private final Lock lock = new ReentrantLock();
	private Provider<ActivityTypeConfig> configProvider;
	private MessageRouter msgRouter;

	private List<MessagePublisherMetadata> publishers = new ArrayList<MessagePublisherMetadata>();
	private boolean visible = false;
	/**
	 * Every received message, whether or not it is shown. displayMessages is rebuilt from this
	 * list whenever the filter config changes.
	 */
	private ArrayList<ActivityMessage> allMessages = new ArrayList<ActivityMessage>();
	private ArrayList<ActivityMessage> displayMessages = new ArrayList<ActivityMessage>();
	private List<ActivityDataListener> registeredDataListeners = new ArrayList<ActivityDataListener>();
	private List<ActivityUIListener> registeredUIListeners = new ArrayList<ActivityUIListener>();

	private Logger log;

	/**
	 * An object which manages the data collected by the Activity UI Module.
	 *
	 * @param router preexisting object used to route incoming messages.
	 * @param confProvider Guice provider interface used to access the injected instance
	 * of the Activity User Interface Config object.
	 */
	@Inject
	public ActivityDisplayStateModel(MessageRouter router, Provider<ActivityTypeConfig> confProvider)
	{
		configProvider = confProvider;
		msgRouter = router;
	}

	/**
	 * This method is called right after the object is instantiated by Guice.
	 * It takes the ActivityTypeConfigProvider and adds a listener that is
	 * triggered when the person's config data is available.
	 * @param provider person's configuration data.
	 */
	@Inject
	public void initActivityTypeConfigProvider(ActivityTypeConfigProvider provider)
	{
		provider.addConfigAvailableListener(new ActivityConfigAvailableListener()
		{
			public void available()
			{
				registerConfigInstance();
			}
		});
	}

	/**
	 * This method is called right after the object is instantiated by Guice.
	 * It takes the Logger class responsible for debugging.
	 *
	 * @param logger a logger class.
	 */
	@Inject
	public void initLogger(Logger logger)
	{
		log = logger;
	}

	/**
	 * Retrieves a specific message at an index of an internally maintained
	 * list.
	 *
	 * @param index specific index of a message in a list managed internally
	 * @return the message at a specific index.
	 */
	public ActivityMessage getMessageAtIndex(int index) {
		try
		{
			lock.lock();
			// Throws IndexOutOfBoundsException when index is outside the displayed list.
			return displayMessages.get(index);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Retrieves a copy of all of the messages that are being managed
	 * by the model.
	 *
	 * @return all of the messages this model is managing.
	 */
	public List<ActivityMessage> getAllDisplayMessages()
	{
		// Changes to the returned list do not affect the model.
		return new ArrayList<ActivityMessage>(displayMessages);
	}

	/**
	 * Determines if the Activity UI is entering the visible display state.
	 *
	 * @return true, if this UI is visible and false otherwise.
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * Sets the state of the Activity UI's visiblity.
	 *
	 * @param vis true, if the Activity UI is visible and false otherwise.
	 */
	public void setVisible(boolean vis) {
		lock.lock();
		try
		{
			visible = vis;

			// Listeners run while the lock is held, so a listener that waits on another thread
			// that needs this model will block.
			for(ActivityUIListener l : registeredUIListeners)
			{
				l.visibilityChange(visible);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Registers a new listener to receive data change updates for the model.
	 *
	 * @param listener object that wants updates to data changes managed by the model.
	 */
	public void addDataListener(ActivityDataListener listener)
	{
		if(listener == null)
		{
			return;
		}

		lock.lock();
		try
		{
			// Removing first means a listener added twice is still notified only once.
			removeDataListener(listener);

			registeredDataListeners.add(listener);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Registers a new listener to receive data updates for the UI.
	 *
	 * @param listener object that wants data updates change for the UI.
	 */
	public void addUIListener(ActivityUIListener listener)
	{
		if(listener == null)
		{
			return;
		}

		lock.lock();
		try
		{
			removeUIListener(listener);

			registeredUIListeners.add(listener);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Removes a particular listener from registration of monitoring data
	 * changes for the model.
	 *
	 * @param listener an object that doesn't want to listen for data changes for the model.
	 */
	public void removeDataListener(ActivityDataListener listener)
	{
		if(listener == null)
		{
			return;
		}

		lock.lock();
		try
		{
			registeredDataListeners.remove(listener);
		}
		finally
		{
			lock.unlock();
		}

	}

	/**
	 * Removes a particular listener from registration of monitoring data
	 * changes used to update the UI.
	 *
	 * @param listener an object that doesn't want to listen for UI updates for the model.
	 */
	public void removeUIListener(ActivityUIListener listener)
	{
		if(listener == null)
		{
			return;
		}

		lock.lock();
		try
		{
			registeredUIListeners.remove(listener);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Adds a new message to the internal list of messages that
	 * need to be displayed.
	 *
	 * @param incoming new message to display.
	 */
	public void addMessage(ActivityMessage incoming)
	{
		if(incoming == null)
		{
			return;
		}

		try
		{
			lock.lock();
			displayMessages.add(incoming);
			
			int index = displayMessages.indexOf(incoming);

			//now notify any listeners that there's data
			//available.
			for(ActivityDataListener l : registeredDataListeners)
			{
				l.newMessageAvailable(index);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Retrieves all of the message publishers available to this module.
	 *
	 * @return a copy of the message publishers available to this module.
	 */
	public List<MessagePublisherMetadata> getAllPublishers()
	{
		return new ArrayList<MessagePublisherMetadata>(publishers);
	}

	/**
	 * Clears all of the internally managed list of messages.
	 */
	public void clearMessages()
	{
		try
		{
			lock.lock();
			// Listeners are told after the list is already empty.
			displayMessages.clear();

			for(ActivityDataListener l : registeredDataListeners)
			{
				l.clearMessages();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Runs once the person's config is available. Routing starts only then, because receiveMessage
	 * reads the config for every message.
	 */
	private void registerConfigInstance()
	{
		ActivityTypeConfig config = configProvider.get();

		config.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				updateMessages();
			}
		});

		// Registered after the config listener, and followed by a full rebuild, so messages
		// collected before this point are filtered as well.
		msgRouter.registerListener(this);
		updateMessages();
	}

	/**
	 * Rebuilds the displayed list from all messages. Listeners see one clearMessages and then one
	 * newMessageAvailable for each message kept.
	 */
	private void updateMessages()
	{
		lock.lock();
		try
		{
			clearMessages();
			ActivityTypeConfig config = configProvider.get();

			for(ActivityMessage msg : allMessages)
			{
				if(config.isDisplayMessage(msg))
				{
					addMessage(msg);
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	//######## implement MessageListener interface

	public void newPublisherAvailable(MessagePublisherMetadata publisherInfo)
	{
		if (ActivityDebug.NOTIFY.show())
		{
			log.log("new publisher available: " + publisherInfo.getPublisherUniqueName() +
				"[" + publisherInfo.getPublisherDisplayName() + "]");
		}

		try
		{
			lock.lock();
			publishers.add(publisherInfo);
			// Subscribes this model to every message type the new publisher declares.
			msgRouter.addListener(this, publisherInfo.getMessageTypes());
		}
		finally
		{
			lock.unlock();
		}
	}

	public void receiveMessage(Message msg)
	{
		if(msg == null)
		{
			return;
		}

		ActivityMessage aMsg = new ActivityMessage(msg);
		// Filtered before the lock is taken: a config change fires while holding the config's
		// lock and then takes this one, so taking them the other way round here could deadlock.
		boolean display = configProvider.get().isDisplayMessage(aMsg);

		lock.lock();
		try
		{
			// Kept even when it is filtered out, so a later config change can still show it.
			allMessages.add(aMsg);

			if(display)
			{
				addMessage(aMsg);
			}
		}
		finally
		{
			lock.unlock();
		}
	}
}
