package com.dormelio.net;

import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;

/**
 * Class which serves as a global store of proxy auth data objects as well as the means to
 * query for them.
 */
public class ProxyAuthDataStore
{
	private static ProxyAuthDataProvider provider = null;
	/**
	 * Maps getKey() strings to resolved auth data. This map is also the lock that guards both map
	 * and pending.
	 */
	private static HashMap map = new HashMap();
	/**
	 * Maps a key to the WaitInfo of a provider query in progress. The first caller for a key owns
	 * the query, and later callers for that key wait on its WaitInfo.
	 */
	private static HashMap pending = new HashMap();
	private static I18n i18n = new I18n(ProxyAuthDataStore.proxyAuthDataStoreClass == null
		? (ProxyAuthDataStore.proxyAuthDataStoreClass = loadClass("com.dormelio.net.ProxyAuthDataStore"))
		: ProxyAuthDataStore.proxyAuthDataStoreClass);

	/**
	 * Creates a new auth data store. This constructor is private.
	 */
	private ProxyAuthDataStore()
	{
		// Do nothing
	}

	/**
	 * Sets a provider object which will be consulted in cases where the store doesn't (yet)
	 * know the requested auth data. By default, the store has no provider and will throw
	 * exceptions when a request for data can't be satisfied.
	 *
	 * @param src the new provider; or <code>null</code> to remove any provider
	 */
	public static void setProvider(ProxyAuthDataProvider src)
	{
		provider = src;
	}

	/**
	 * Returns the current provider.
	 *
	 * @return the provider, or <code>null</code> if no provider is set
	 */
	public static ProxyAuthDataProvider getProvider()
	{
		return provider;
	}

	/**
	 * Retrieves auth data for a particular scheme and realm combination. If the data isn't
	 * yet known to this store, then it is requested via a provider registered with {@link
	 * #setProvider}; if the data can't be found in the cache and, simultaneously, can't be
	 * retrieved from the provider then an {@link IOException} is generated. This method
	 * operates thread-safely.
	 *
	 * @param  scheme the scheme for which auth data is requested
	 * @param  realm  the realm for which auth data is requested
	 * @return        the requested auth data, if available
	 * @exception IOException if no provider is set, if the wait for another query of the
	 *      same data was interrupted, or if the auth data was unavailable at the provider
	 */
	public static ProxyAuthData getAuthData(String scheme, String realm) throws IOException
	{
		ProxyAuthData data = null;
		WaitInfo info = null;
		boolean query = false;
		String key = null;

		// Here we make sure we're eligible to query for the data
		synchronized (map) {
			// Built first to get the key. If this caller ends up owning the query, this same
			// object is passed to the provider to be filled in.
			data = new ProxyAuthData(scheme, realm);
			key = data.getKey();
			// A cache hit returns a clone of the stored instance, like the query path below.
			if (map.containsKey(key)) return (ProxyAuthData) ((ProxyAuthData) map.get(key)).clone();

			// We immediately register our interest in querying if the
			//   request for this data hasn't already been done
			if (pending.containsKey(key)) {
				info = (WaitInfo) pending.get(key);
				query = false;
			} else {
				info = new WaitInfo();
				pending.put(key, info);
				query = true;
			}
		}

		// Querying is only possible if we have a provider
		if (provider == null) {
			// Only the owner of the pending entry removes it and wakes the waiters. Waiters that
			// were already queued then throw the noProvider error as well.
			if (query) {
				// Drop our pending entry so later requests aren't left waiting on it
				synchronized (map) {
					pending.remove(key);
				}
				synchronized (info) {
					info.done = true;
					info.notifyAll();
				}
			}
			throw new IOException(i18n.getString("ProxyAuthDataStore.noProvider"));
		}

		// Here we wait for any ongoing query to end, or perform our
		//   own query if necessary
		if (query) {
			// The provider runs outside the map lock, so requests for other keys and voidAuthData
			// are not held up while it works.
			try {
				boolean ok = provider.getProxyAuthData(data);
				if (ok) info.data = data;
			} finally {
				// Caching and removing the pending entry under one lock means a new caller sees either
				// the pending query or its cached result. On failure nothing is cached, so the next
				// call queries again.
				synchronized (map) {
					if (info.getData() != null) map.put(key, info.getData());
					pending.remove(key);
				}
				synchronized (info) {
					info.done = true;
					info.notifyAll();
				}
			}
		} else {
			synchronized (info) {
				// The loop covers spurious wakeups. If the owner finished before this point, done
				// is already true and no wait happens.
				while (!info.isDone()) {
					try {
						info.wait();
					} catch (InterruptedException ex) {
						throw new IOException(i18n.getString("ProxyAuthDataStore.interrupted"));
					}
				}
			}
		}

		// We throw if the data is unavailable
		if (info.data == null)
			throw new IOException(i18n.getString("ProxyAuthDataStore.cancelled"));
		// Each caller gets its own copy, so setAuthData on the result does not change the cached
		// entry.
		return (ProxyAuthData) info.data.clone();
	}

	/**
	 * Explicitly voids out auth data. This will cause the system to re-query the provider
	 * for data the next time {@link #getAuthData} is called with the same realm and scheme
	 * as the data being voided. This method operates thread-safely.
	 *
	 * @param data the auth data being voided
	 */
	public static void voidAuthData(ProxyAuthData data)
	{
		synchronized (map) {
			ProxyAuthData curr = (ProxyAuthData) map.get(data.getKey());
			// The entry is removed only if it still equals the given data. Voiding stale
			// credentials therefore keeps newer ones stored in the meantime.
			if (curr != null && curr.equals(data)) map.remove(data.getKey());
		}
	}

	/**
	 * Class which handles each wait/notify chain for each pending request for auth data.
	 */
	static class WaitInfo
	{
		private boolean done = false;
		private ProxyAuthData data = null;

		/**
		 * Creates a new wait info object.
		 */
		public WaitInfo()
		{
			// Do nothing
		}

		/**
		 * Returns the state of the wait condition: done or not done.
		 *
		 * @return <code>true</code> if the wait is over; <code>false</code> if not
		 */
		public boolean isDone()
		{
			return done;
		}

		/**
		 * Sets the state of the wait condition.
		 *
		 * @param isDone the new state
		 */
		void setDone(boolean isDone)
		{
			done = isDone;
		}

		/**
		 * Returns the auth data object that will be given back to the waiters. Will return
		 * <code>null</code> if the object hasn't yet been set, or if either there was a
		 * problem in retrieving auth data or the provider authentication attempt was
		 * cancelled.
		 *
		 * @return the auth data that will be returned to the waiters
		 */
		public ProxyAuthData getData()
		{
			return data;
		}
	}

	static Class proxyAuthDataStoreClass;
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
