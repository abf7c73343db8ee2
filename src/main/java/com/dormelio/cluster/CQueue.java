package com.dormelio.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ItemListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>Cluster-aware naming implementation of the Hazelcast IQueue.  This class
 * uses an internal IQueue, but handles reinitialization for cluster-wide events 
 * and clustering events..</p>
 */
public class CQueue<T> extends HazelcastWrappedObject<T> {
	// IQueue for this queue.
	private IQueue<T> iqueue;

	//ItemListeners, so we can reset them in the event of a merge
	private Set<ItemListener<T>> iListeners = new HashSet<ItemListener<T>>();

	//includeValue flag given for each ItemListener, so a merge registers it the same way
	private Map<ItemListener<T>, Boolean> iListenerValues = new HashMap<ItemListener<T>, Boolean>();

	/**
	 * <p>Create a cluster-aware queue using the given HazelcastInstance.
	 * @param name name of the queue
	 * @param instance HazelcastInstance
	 */
	public CQueue(String name, HazelcastInstance instance) {
		super(instance);
		iqueue = instance.getQueue(name);
	}

	/** Get the name of this queue.
	 * @return name of the CQueue
	 */
	public String getName() {
		return iqueue.getName();
	}

	/** Re-fetch the queue and re-register the known item listeners. */
	@Override
	protected void refresh() {
		// Fetch the queue again by its current name, then register every tracked listener on the
		// new handle so no listener is lost after a merge.
		iqueue = getInstance().getQueue(getName());
		Iterator<ItemListener<T>> it = iListeners.iterator();
		while (it.hasNext()) {
			ItemListener<T> listener = it.next();
			// Replayed listeners are added with the includeValue flag given when they were first
			// registered.
			iqueue.addItemListener(listener, Boolean.TRUE.equals(iListenerValues.get(listener)));
		}
	}

	/** Register an item listener. */
	public void addItemListener(ItemListener<T> listener, boolean b) {
		getLock();
		try {
			iqueue.addItemListener(listener, b);
			// Tracked so refresh can register it again; the HashSet keeps a listener added twice only
			// once.
			iListeners.add(listener);
			iListenerValues.put(listener, b);
		} finally {
			releaseLock();
		}
	}

	/** Remove an item listener. */
	public void removeItemListener(ItemListener<T> listener) {
		getLock();
		try {
			iqueue.removeItemListener(listener);
			iListeners.remove(listener);
			iListenerValues.remove(listener);
		} finally {
			releaseLock();
		}
	}

	/** Add an item to the queue. */
	public boolean add(T msg) throws NullPointerException, IllegalStateException {
		boolean ret;
		getLock();
		try {
			ret = iqueue.add(msg);
		} catch (NullPointerException npe) {
			// Release the lock before rethrowing a rejected add (null item or full queue), so a
			// failed add does not leave the lock held.
			releaseLock();
			throw npe;
		} catch (IllegalStateException e) {
			releaseLock();
			throw e;
		} catch (RuntimeException e) {
			releaseLock();
			throw e;
		}
		releaseLock();
		return ret;
	}

	/** Poll for item(s) on the queue. */
	public T poll() {
		T t = null;
		getLock();
		try {
		    // Returns null when the queue is empty.
		    t = iqueue.poll();
		} finally {
			releaseLock();
		}
		return t;
	}
}
