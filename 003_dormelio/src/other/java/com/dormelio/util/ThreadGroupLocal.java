package com.dormelio.util;

import java.util.HashMap;

/**
 *	Maintains thread-specific, global values based on assigning key values
 *	to identify them.  Essentially a Single Inheritance Thread Local.
 */
public class ThreadGroupLocal extends ThreadGroup
{
	/**
	 * 	Table of values to locate access by name or id.
	 */
	private static HashMap registeredNames = new HashMap();

	/**
	 *	The global default values.
	 */
	private static Object [] globals = new Object [0];

	/**
	 *	Allows locked access to local updates.  The locals array has to be
	 *	updated whenever names are registered.
	 */
	private Object localsLock = new Object();

	/**
	 *	Each ThreadGroupLocal has its own array of bindings.
	 */
	private Object [] locals = new Object [0];

	/**
	 *	Initializes the ThreadGroupLocal to the current global values.
	 */
	public ThreadGroupLocal(String name)
	{
		super(name);
		init();
	}

	/**
	 *	Initializes the ThreadGroupLocal to the current global values.
	 */
	public ThreadGroupLocal(ThreadGroup parent, String name)
	{
		super(parent, name);
		init();
	}

	/**
	 *	Initializes the ThreadGroupLocal to the current global values.
	 */
	private void init()
	{
		synchronized (registeredNames)
		{
			synchronized (localsLock)
			{
				locals = new Object [ registeredNames.size() ];
			}
		}
	}

	/**
	 *	Looks up a value table id by name, and creates a new one
	 *	if needed.
	 */
	public static int register(String name)
	{
		Integer id;
		synchronized (registeredNames)
		{
			id = (Integer)registeredNames.get(name);
			if (id == null)
			{
				id = new Integer(registeredNames.size());
				registeredNames.put(name, id);

				Object [] newGlobals = new Object [ registeredNames.size() ];
				System.arraycopy(globals, 0, newGlobals, 0, globals.length);

				globals = newGlobals;
			}
		}

		return id.intValue();
	}

	/**
	 *	Looks up a value table id by name, but returns -1
	 *	if the name is already in use.
	 */
	public static int registerUnique(String name)
	{
		Integer id = new Integer(-1);

		synchronized (registeredNames)
		{
			Integer existing = (Integer)registeredNames.get(name);
			if (existing == null)
			{
				id = new Integer(registeredNames.size());
				registeredNames.put(name, id);

				Object [] newGlobals = new Object [ registeredNames.size() ];
				System.arraycopy(globals, 0, newGlobals, 0, globals.length);

				globals = newGlobals;
			}
		}

		return id.intValue();
	}

	/**
	 *	Looks up a value table id by name, returns -1 if name is not valid.
	 */
	public static int getID(String name)
	{
		synchronized (registeredNames)
		{
			Integer id = (Integer)registeredNames.get(name);
			if (id == null)
			{
				return -1;
			}
			return id.intValue();
		}
	}

	/**
	 *	Returns the current object bound to a named key.  Throws an
	 *	IllegalArgumentException if the name is not registered.
	 */
	public static Object get(String name)
	{
		int id = getID(name);

		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);

		return get(id);
	}

	/**
	 *	Returns the current object bound to a specific identifier.
	 */
	public static Object get(int id)
	{
		return get(Thread.currentThread().getThreadGroup(), id);
	}

	/**
	 *	Returns the current object bound to a specific identifier.
	 */
	public static Object get(ThreadGroup g, int id)
	{
		ThreadGroupLocal grp = null;

		try
		{
			grp = (ThreadGroupLocal)g;
			Object [] localRef = grp.locals;
			return localRef[ id ];
		}
		catch (ArrayIndexOutOfBoundsException oobx)
		{
			synchronized (grp.localsLock)
			{
				if (id >= 0 && id < grp.locals.length)
					return grp.locals[id];
				else
					return null;
			}
		}
		catch (ClassCastException ccx)
		{
			return getDefault(id);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 *	Binds the current object to a named key.
	 */
	public static void set(String name, Object value)
	{
		int id = getID(name);

		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);

		set(id, value);
	}

	/**
	 *	Binds the current object to a name, by its identifier value.
	 */
	public static void set(int id, Object value)
	{
		ThreadGroup g = Thread.currentThread().getThreadGroup();

		set(g, id, value);
	}

	/**
	 *	Binds the current object to a name, by its identifier value.
	 */
	public static void set(ThreadGroup g, int id, Object value)
	{
		ThreadGroupLocal grp = null;

		try
		{
			grp = (ThreadGroupLocal)g;

			synchronized (grp.localsLock)
			{
				grp.locals[ id ] = value;
			}
		}
		catch (ClassCastException ccx)
		{
			// This thread is not running within a thread group with thread
			// group local values.  We will set the global value rather than
			// throwing an exception.
			//
			setDefault(id, value);
		}
		catch (ArrayIndexOutOfBoundsException oobx)
		{
			if (id < 0)
				throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);

			synchronized (registeredNames)
			{
				if (id >= registeredNames.size())
					throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);

				synchronized (grp.localsLock)
				{
					Object [] newLocal = new Object [ registeredNames.size() ];
					System.arraycopy(grp.locals, 0, newLocal, 0, grp.locals.length);

					grp.locals = newLocal;
					grp.locals[id] = value;
				}
			}
		}
	}

	/**
	 *	Returns a named global value.
	 */
	public static Object getDefault(String name)
	{
		int id = getID(name);

		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);

		return getDefault(id);
	}

	/**
	 *	Returns an indexed global value.
	 */
	public static Object getDefault(int id)
	{
		try
		{
			return globals[id];
		}
		catch (ArrayIndexOutOfBoundsException oobx)
		{
			throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
		}
	}

	/**
	 *	Assigns a named global default value.
	 */
	public static void setDefault(String name, Object value)
	{
		int id = getID(name);

		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);

		setDefault(id, value);
	}

	/**
	 *	Assigns an indexed global default value.
	 */
	public static void setDefault(int id, Object value)
	{
		try
		{
			globals[id] = value;
		}
		catch (ArrayIndexOutOfBoundsException oobx)
		{
			throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
		}
	}
}
