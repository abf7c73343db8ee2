package com.dormelio.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *	A central location for compatibility functions across JDK releases.
 */
public abstract class ThreadUtils
{
	private static Constructor threadConstructor = null;
	private static boolean initialized = false;

	/**
	 *	Replacement for JDK 1.5 Thread.State enumeration, as not available on 1.4 or earlier.
	 */
	public static final Object THREAD_BLOCKED_STATE      = getDefaultState("BLOCKED");
	public static final Object THREAD_NEW_STATE          = getDefaultState("NEW");
	public static final Object THREAD_RUNNABLE_STATE     = getDefaultState("RUNNABLE");
	public static final Object THREAD_TERMINATED_STATE   = getDefaultState("TERMINATED");
	public static final Object THREAD_TIMED_WAITING_STATE= getDefaultState("TIMED_WAITING");
	public static final Object THREAD_WAITING_STATE      = getDefaultState("WAITING");
	public static final Object THREAD_INVALID_STATE      = "INVALID";

	/**
	 *	Creates no instances of this class.
	 */
	private ThreadUtils()
	{
	}

	/** Method added to Thread in JDK 1.5.
	 * @param grp the thread group
	 * @param target the Runnable target
	 * @param name the thread name
	 * @param pri the thread's priority
	 * @param stackSize the stack size desired, in bytes
	 * @return an instance of Thread, using the requested stack size if running on
	 * 1.5 or later, otherwise the stack size desired is not used.  The returned
	 * thread is at the requested priority.
	 */
	public static Thread getInstance(ThreadGroup grp, Runnable target, String name, int pri, int stackSize)
	{
		Thread thread = null;

		if (!initialized)
		{
			Class [] sig = new Class [] { (threadGroupClass != null) ? threadGroupClass : (threadGroupClass = lookupClass("java.lang.ThreadGroup")),
										(runnableClass != null) ? runnableClass : (runnableClass = lookupClass("java.lang.Runnable")),
										(stringClass != null) ? stringClass : (stringClass = lookupClass("java.lang.String")),
										Long.TYPE };

			try
			{
				threadConstructor =
					((threadClass != null) ? threadClass : (threadClass = lookupClass("java.lang.Thread"))).getConstructor(sig);
			}
			catch (Throwable t)
			{
				threadConstructor = null;
			}

			initialized = true;
		}

		if (threadConstructor != null)
		{
			Object [] args = new Object [] { grp, target, name, new Long(stackSize) };
			try
			{
				thread = (Thread)threadConstructor.newInstance(args);
			}
			catch (Throwable t)
			{
				thread = null;
			}
		}

		if (thread == null)
			thread = new Thread(grp, target, name);

		thread.setPriority(pri);
		return thread;
	}

	/** Method added to Thread in JDK 1.5.
	 * @param t the thread to check
	 * @return the thread id of 't' if running on 1.5 or later, otherwise -1.
	 */
	public static long getThreadId(Thread t)
	{
		Long id = getThreadIdLong(t);
		if (id == null)
		{
			return -1L;
		}
		return id.longValue();
	}

	/** Method added to Thread in JDK 1.5.
	 * @param t the thread to check
	 * @return the thread id of 't' if running on 1.5 or later, otherwise null.
	 */
	public static Long getThreadIdLong(Thread t)
	{
		Long id = null;
		try
		{
			Class[] noArgs = new Class[0];
			Method getId = null;
			getId =  ((threadClass != null) ? threadClass : (threadClass = lookupClass("java.lang.Thread"))).getMethod("getId", noArgs);
			id = (Long) getId.invoke(t, noArgs);
		}
		catch (Throwable ignored)
		{
		}
		return id;
	}

	/** Method added to Thread in JDK 1.5.
	 * An arbitrary object representing a thread state will always be
	 * returned; if running on 1.4 or earlier it is the String "INVALID".
	 * @param t the thread to check
	 * @return the state of the thread 't' if running on 1.5 or later.
	 * Always returns an Object, with the type only checked at runtime.
	 * As such, the JDK 1.4 cannot include a reference to the enumeration
	 * and this is only useful for logging or display.
	 */
	public static Object getThreadState(Thread t)
	{
		Object state = THREAD_INVALID_STATE;

		try
		{
			Class[] noArgs = new Class[0];
			Method getState = null;
			getState =  ((threadClass != null) ? threadClass : (threadClass = lookupClass("java.lang.Thread"))).getMethod("getState", noArgs);
			state = getState.invoke(t, noArgs);
		}
		catch (Throwable ignored)
		{
			state = THREAD_INVALID_STATE;
		}

		return state;
	}

	/** Method added to Thread in JDK 1.5.
	 * @param t the thread to check
	 * @return the stack trace of Thread 't' or an empty array.
	 */
	public static Object[] getThreadTrace(Thread t)
	{
		Object [] trace = null;
		try
		{
			Class[] noArgs = new Class[0];

			Method getStack = null;
			getStack =  ((threadClass != null) ? threadClass : (threadClass = lookupClass("java.lang.Thread"))).getMethod("getStackTrace", noArgs);
			trace = (Object[]) getStack.invoke(t, noArgs);
		}
		catch (Throwable ignored)
		{
		}

		if (trace == null)
		{
			trace = new Object[0];
		}

		return trace;
	}

	/** Uses the thread management bean added in JDK 1.5.
	 * @param t the thread to check
	 * @return string explaining blocking information for Thread 't' on 1.5 or later,
	 * null if the information is not available.
	 */
	public static String getThreadBlockingInfo(Thread t)
	{
		Object tinfo = getThreadInfo(getThreadMXBean(), t);
		if (tinfo == null)
		{
			return null;
		}

		Class[] noArgs = new Class[0];
		StringBuffer result = new StringBuffer(128);

		try
		{
			Method m = tinfo.getClass().getMethod("getLockName", noArgs);
			Object o = m.invoke(tinfo, noArgs);
			if (o != null)
			{
				if (result.length() > 0)
				{
					result.append(" ");
				}
				result.append("lock=" + o);
			}
		}
		catch (Throwable ignored)
		{
		}

		try
		{
			Method m = tinfo.getClass().getMethod("getLockOwnerName", noArgs);
			Object o = m.invoke(tinfo, noArgs);
			if (o != null)
			{
				if (result.length() > 0)
				{
					result.append(" ");
				}
				result.append("owner=" + o);
			}
		}
		catch (Throwable ignored)
		{
		}

		return result.toString();
	}

	/** Get one of the java.lang.Thread.State objects if available.
	 * @param name the state name wanted.
	 * @return the named Java Threads State object or String.
	 */
	private static Object getDefaultState(String name)
	{
		try
		{
			Class cls = Class.forName("java.lang.Thread$State");
			Field fld = cls.getField(name);
			return fld.get(null);
		}
		catch (Throwable ignored)
		{
		}

		return name;
	}

	/** Return Thread Management Bean if available.
	 * @return the thread management bean, null if not available.
	 */
	private static Object getThreadMXBean()
	{
		Object bean = null;
		try
		{
			Class[] noArgs = new Class[0];
			Class cls = Class.forName("java.lang.management.ManagementFactory");
			Method m = cls.getMethod("getThreadMXBean", noArgs);
			bean = m.invoke(null, noArgs);
		}
		catch (Throwable ignored)
		{
		}
		return bean;
	}

	/** Call getThreadInfo on the MX Bean to access more thread diagnostic information.
	 * @param mxbean the Thread Management MXbean
	 * @param t the thread we are interested in.
	 * @return object describing the thread, null if not available.
	 */
	private static Object getThreadInfo(Object mxbean, Thread t)
	{
		Object info = null;
		try
		{
			Class[] infoArgs = new Class[] { Long.TYPE };
			// Look the method up on the public interface, as the bean's own class is not accessible
			Method m = Class.forName("java.lang.management.ThreadMXBean").getMethod("getThreadInfo", infoArgs);
			info = m.invoke(mxbean, getThreadIdLong(t));
		}
		catch (Throwable ignored)
		{
		}

		return info;
	}

	static Class threadGroupClass;
	static Class runnableClass;
	static Class stringClass;
	static Class threadClass;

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
