package com.dormelio.util;

import java.lang.reflect.Method;

/**
 *	Provides access to Swing's invokeLater() and invokeAndWait() methods,
 *	which should be used by all client code that accesses the UI in
 *	order to guarantee contiguous access to Swing state.
 */
public class Swing
{
	/**
	 *	Generic Class object for dynamic loading.
	 */
	private static Class swingUtils = null;
	private static Method isEventThread = null;
	private static Method invokeLater = null;
	private static Method invokeAndWait = null;
	private static boolean initialized = false;

	private static Object[] nullArgs = new Object[0];
	private static boolean useSwing = true;

	/**
	 *	Creates no instances of this class.
	 */
	private Swing()
	{
	}

	/**
	 *	Returns true if Swing support is available or otherwise
	 *	enabled.  Specifically that the current classpath enables
	 *	access to Swing classes and that Swing use has not
	 *	been globally disabled.
	 */
	public static boolean isAvailable()
	{
		if (!useSwing)
			return false;

		init();
		return swingUtils != null;
	}

	/**
	 *	Looks up Swing methods as needed.
	 */
	private static void init()
	{
		if (!initialized)
		{
			try
			{
				Class [] invokeSig = new Class [1]; invokeSig[0] = Runnable.class;
				Class [] isEventSig = new Class [0];

				swingUtils = Class.forName("javax.swing.SwingUtilities");

				invokeLater = swingUtils.getMethod("invokeLater", invokeSig);
				invokeAndWait = swingUtils.getMethod("invokeAndWait", invokeSig);
				isEventThread = swingUtils.getMethod("isEventDispatchThread", isEventSig);
			}
			catch (Throwable t)
			{
			}

			initialized = true;
		}
	}

	/**
	 *	Returns true if we are currently running on the Swing event
	 *	processing thread.
	 */
	public static boolean isEventThread()
	{
		if (!isAvailable())
			return false;

		try
		{
			return ((Boolean)isEventThread.invoke(null, nullArgs)).booleanValue();
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 *	Causes the supplied Runnable to be scheduled on the Swing thread.  If
	 *	Swing support is not available, the runnable is invoked immediately.  If
	 *	Swing support is available it is always on the Swing event thread.
	 */
	public static void invokeLater(Runnable r)
	{
		Object [] args = new Object [1];
		args[0] = r;

		if (!isAvailable())
			r.run();
		else try
		{
			invokeLater.invoke(null, args);
		}
		catch (Throwable t)
		{
			Debug.exception(((swingClass != null) ? swingClass : (swingClass = lookupClass("com.dormelio.util.Swing"))),
				"invokeLater", t, false);
		}
	}

	/**
	 *	Causes the supplied Runnable to be executed synchronously.  If
	 *	Swing support is not available, the runnable is invoked immediately.
	 *	If Swing support is available it is either called directly if we
	 *	are currently on the Swing event thread, otherwise it is scheduled
	 *	on the Swing thread.
	 */
	public static void invokeAndWait(Runnable r)
	{
		Object [] args = new Object [1];
		args[0] = r;

		if (!isAvailable() || isEventThread())
			r.run();
		else try
		{
			invokeAndWait.invoke(null, args);
		}
		catch (Throwable t)
		{
			Debug.exception(((swingClass != null) ? swingClass : (swingClass = lookupClass("com.dormelio.util.Swing"))),
				"invokeAndWait", t, false);
		}
	}

	/**
	 *	Causes the supplied Runnable to be scheduled on the Swing event
	 *	queue if we are not currently running on the Swing thread.
	 */
	public static void invokeOnEventThread(Runnable r)
	{
		if (!isAvailable() || isEventThread())
			r.run();
		else
		{
			Object [] args = new Object [1];
			args[0] = r;
			try
			{
				invokeLater.invoke(null, args);
			}
			catch (Throwable t)
			{
				Debug.exception(((swingClass != null) ? swingClass : (swingClass = lookupClass("com.dormelio.util.Swing"))),
					"invokeAndWait", t, false);
			}
		}
	}

	/**
	 *	Used to change the state of the internal Swing usage flag.
	 */
	public static void setUseSwing(boolean swing)
	{
		useSwing = swing;
	}

	static Class swingClass;

	/**
	 *	Converts a string to a Class object.
	 */
	static Class lookupClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
