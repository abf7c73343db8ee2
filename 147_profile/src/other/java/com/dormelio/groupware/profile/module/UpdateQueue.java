package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.jinx.ShortList;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>This class maintains a set of objects that are used to wait for the
 * update of profile data fields.</p>
 *
 * <p>The UI will create an instance of this class to manage cached profile
 * data and separate user interest from actual updates of the local profile
 * library.</p>
 *
 * @see ProfileLibrary
 */
public class UpdateQueue
{
	// Constants.............................................................

	public static final byte WAITING = 0;
	/**
	 * WAITING is the initial state of a Waiter; the other values are the outcomes waitFor can
	 * return.
	 */
	public static final byte CREATED = 1;
	public static final byte DELETED = 2;
	public static final byte CHANGED = 3;
	public static final byte INTERRUPT = 4;
	public static final byte TIMEOUT = 5;

	// Instance variables....................................................

	private HashMap clients = new HashMap();

	// Public instance methods...............................................

	/**
	 * Wait without a time limit until the given profile item of a client is
	 * updated.
	 *
	 * @param client the address of the remote client
	 * @param id the item to wait for
	 * @return the resulting state
	 */
	public byte waitFor(short client,
		ProfileItemID id)
	{
		// A timeout of -1, like any value of 0 or less, waits without limit.
		return waitFor(client, id, -1);
	}

	public byte waitFor(short client,
		ProfileItemID id,
		long timeout)
	{
		Waiter w = null;
		byte result = WAITING;

		Short key = ShortList.get(client);
		synchronized (clients)
		{
			HashMap c = (HashMap)clients.get(key);
			if (c == null)
			{
				c = new HashMap();
				clients.put(key, c);
			}
			// One Waiter per client and item is shared, so all threads waiting on the same item
			// get the same result.
			w = (Waiter)c.get(id);
			if (w == null)
			{
				w = new Waiter();
				c.put(id, w);
			}
		}
		// The map lock is released before waiting, so updates can take it and then lock this
		// Waiter without deadlock.
		synchronized (w)
		{
			long limit;

			if (timeout > 0)
			{
				limit = System.currentTimeMillis() + timeout;
			}
			else
			{
				limit = Long.MAX_VALUE;
			}
			// The loop absorbs spurious wakeups and recomputes the remaining time; with a 500 ms
			// timeout and a wakeup after 200 ms, it waits 300 ms more.
			while (result == WAITING)
			{
				try
				{
					long delay = limit - System.currentTimeMillis();
					if (w.result != WAITING)
					{
						result = w.result;
					}
					else if (delay <= 0)
					{
						result = TIMEOUT;
					}
					else
					{
						w.wait(delay);
						if (w.result != WAITING)
						{
							result = w.result;
						}
					}
				}
				catch (InterruptedException ix)
				{
					// Interruption ends the wait with INTERRUPT; the thread's interrupt status is
					// cleared by the exception.
					result = INTERRUPT;
				}
			}
		}
		return result;
	}

	/**
	 * Update a client's profile data.
	 *
	 * @param client the client to be updated
	 */
	public void update(short client)
	{
		setClientState(client, CHANGED);
	}

	/**
	 * Update an item from a client's profile data.
	 *
	 * @param client the client to be updated
	 * @param id the item to be updated
	 */
	public void update(short client,
		ProfileItemID id)
	{
		synchronized (clients)
		{
			HashMap c = (HashMap)clients.get(ShortList.get(client));
			if (c != null)
			{
				Waiter w = (Waiter)c.get(id);
				if (w != null)
				{
					synchronized (w)
					{
						w.result = CREATED;
						w.notifyAll();
					}
					// The Waiter is removed once signalled, so a later waitFor for this item
					// starts with a fresh WAITING one; timed-out Waiters stay in the map and are
					// reused.
					c.remove(id);
				}
			}
		}
	}

	/**
	 * Remove a client's profile from the cache.
	 *
	 * @param client the client to be removed
	 */
	public void remove(short client)
	{
		setClientState(client, DELETED);
	}

	// Package classes.......................................................

	class Waiter
	{
		byte result = WAITING;
	}

	// Private instance methods..............................................

	private void setClientState(short client,
		byte state)
	{
		Short key = ShortList.get(client);
		synchronized (clients)
		{
			HashMap c = (HashMap)clients.get(key);
			if (c != null)
			{
				for (Iterator i = c.values().iterator(); i.hasNext();)
				{
					Waiter w = (Waiter)i.next();
					synchronized (w)
					{
						w.result = state;
						w.notifyAll();
					}
				}
				// All of the client's Waiters are signalled and dropped together; later waits for
				// that client build a new map.
				clients.remove(key);
			}
		}
	}
}
