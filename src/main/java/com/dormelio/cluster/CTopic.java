package com.dormelio.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>Cluster-aware naming implementation of the Hazelcast ITopic.  This class
 * uses an internal ITopic, but handles reinitialization for cluster-wide events 
 * and clustering events..</p>
 */
public class CTopic<T> extends HazelcastWrappedObject<T> {
	// ITopic for this topic.
	private ITopic<T> itopic;

	//MessageListeners, so we can reset them in the event of a merge
	private Set<MessageListener<T>> mListeners = new HashSet<MessageListener<T>>();

	/**
	 * <p>Create a cluster-aware topic using the given HazelcastInstance.
	 * @param name name of the topic
	 * @param instance HazelcastInstance
	 */
	public CTopic(String name, HazelcastInstance instance) {
		super(instance);
		itopic = instance.getTopic(name);
	}

	/** Get the name of this topic.
	 * @return name of the CTopic
	 */
	public String getName() {
		return itopic.getName();
	}

	/** Re-fetch the topic and re-register the known message listeners. */
	@Override
	protected void refresh() {
		// Fetch the topic again by name and register each tracked listener on the new handle.
		itopic = getInstance().getTopic(getName());
		Iterator<MessageListener<T>> it = mListeners.iterator();
		while (it.hasNext()) {
			MessageListener<T> listener = it.next();
			itopic.addMessageListener(listener);
		}
	}

	/** Register a message listener. */
	public void addMessageListener(MessageListener<T> listener) {
		getLock();
		try {
			itopic.addMessageListener(listener);
			// Tracked so refresh can replay it; a listener added twice is stored once.
			mListeners.add(listener);
		} finally {
			releaseLock();
		}
	}

	/** Remove a message listener. */
	public void removeMessageListener(MessageListener<T> listener) {
		getLock();
		try {
			itopic.removeMessageListener(listener);
			// Dropping it from the set as well keeps a removed listener from being registered again on
			// the next refresh.
			mListeners.remove(listener);
		} finally {
			releaseLock();
		}
	}

	/** Publish a message on the topic. */
	public void publish(T message) {
		getLock();
		try {
			itopic.publish(message);
		} finally {
			releaseLock();
		}
	}
}
