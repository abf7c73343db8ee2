package com.dormelio.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Thread utilities
 */
public abstract class ThreadUtils
{
    /** Special constructor for certain kinds of threads */
	private static Constructor c = null;
	/** Has initialize() been run? */
	private static boolean initialized = false;

	/**
	 * Each constant is the Thread.State enum value when that enum exists, else the plain name
	 * string. getThreadState results can then be compared with these by identity. When the enum is
	 * missing, getState is missing too and the result is THREAD_INVALID_STATE.
	 */
	public final static Object THREAD_BLOCKED_STATE =
		getDefaultState("BLOCKED");
	public final static Object THREAD_NEW_STATE =
		getDefaultState("NEW");
	public final static Object THREAD_RUNNABLE_STATE =
		getDefaultState("RUNNABLE");
	public final static Object THREAD_TERMINATED_STATE =
		getDefaultState("TERMINATED");
	public final static Object THREAD_TIMED_WAITING_STATE =
		getDefaultState("TIMED_WAITING");
	public final static Object THREAD_WAITING_STATE =
		getDefaultState("WAITING");

	/** Indicates the thread state could not be determined. */
	public final static Object THREAD_INVALID_STATE = "INVALID";

	/** Empty signature */
	private static final Class[] noArgsSig = new Class[0];

	/** Empty Arguments */
	private static final Object[] noArgs = new Object[0];

	/// setup ---------------------------------------------------------

	/**
	 * Create a new instance of ThreadUtils
	 */
	private ThreadUtils()
    {
	}

	/// access --------------------------------------------------------

	/** Create a new worker thread instance. First we see if we can get
	 *  a new instance using the Thread constructor that takes a stack size.
	 *  Failing this, we simply create a normal thread. */
	public static Thread getInstance(ThreadGroup grp, Runnable target,
		                        String name, int pri, int stackSize)
	{
		Thread thread = null;

		if (!initialized)
		{
			// The lookup runs only on the first call. Afterwards c stays null if the (ThreadGroup,
			// Runnable, String, long) constructor is not found.
			Class[]           sig =
				new Class[]{
					threadGroupClass == null ?
								(threadGroupClass =
									classForName("java.lang.ThreadGroup")) :
								threadGroupClass,
					runnableClass == null ?
								(runnableClass =
									classForName("java.lang.Runnable")) :
								runnableClass,
					stringClass == null ?
								(stringClass =
									classForName("java.lang.String")) :
								stringClass,
					long.class};
			try
			{
				c =  (threadClass == null ?
					(threadClass = classForName("java.lang.Thread")) :
					threadClass).getConstructor(sig);
			}
			catch (Throwable ex)
			{
				c = null;
			}
			initialized = true;
		}

		if (c != null)
		{
			// The int stack size is widened to match the constructor's long parameter.
			Object[] args =
				new Object[]{grp, target, name, new Long((long) stackSize)};

			try
			{
				thread = (Thread) c.newInstance(args);
			}
			catch (Throwable t)
			{
				thread = null;
			}
		}

		// The fallback ignores stackSize. Priority is applied afterwards on either path.
		if (thread == null)
			thread = new Thread(grp, target, name);

		thread.setPriority(pri);
		return thread;
	}

	/** Return the given thread's thread id */
	public static long getThreadId(Thread t)
	{
		Long id = getThreadIdLong(t);

		// -1 stands for an id that could not be obtained.
		return (id == null) ? (long) -1 : id.longValue();
	}

	/** Return the given thread's thread id */
	public static Long getThreadIdLong(Thread t)
	{
		Long id = null;

		try
		{
			Method getId = null;

			// The method is looked up on every call. Any failure leaves id null.
			getId =  (threadClass == null ?
						(threadClass = classForName("java.lang.Thread")) :
						threadClass)
				          .getMethod("getId", noArgsSig);
			id  = (Long) getId.invoke(t, noArgs);
		}
		catch (Throwable ignored)
		{
			// ie NoSuchMethodException
		}

		return id;
	}

	/** Return the given thread's state.
		@return the state, ie: t.getState();
	            if available, else THREAD_INVALID_STATE */
	public static Object getThreadState(Thread t)
	{
		Object state = THREAD_INVALID_STATE;

		try
		{
			Method getState = null;

			getState =  (threadClass == null ?
							(threadClass = classForName("java.lang.Thread")) :
							threadClass)
						.getMethod("getState", noArgsSig);
			state  = getState.invoke(t, noArgs);
		}
		catch (Throwable ignored)
		{
			state = THREAD_INVALID_STATE;
			// ie NoSuchMethodException
		}

		return state;
	}

	/** Return the given thread's trace, ie: t.getStackTrace(); */
	public static Object[] getThreadTrace(Thread t)
	{
		Object[] trace = null;

		try
		{
			Method getStack = null;

			getStack =  (threadClass == null ?
							(threadClass = classForName("java.lang.Thread")) :
							threadClass)
						.getMethod("getStackTrace", noArgsSig);
			trace  = (Object[]) getStack.invoke(t, noArgs);
		}
		catch (Throwable ignored)
		{
			// ie NoSuchMethodException
		}

		if (trace == null)
			trace = new Object[0];

		return trace;
	}

	/** @param t The thread to be queried for blocking info
		@return A string containing blocking information about the thread,
			    including lock name and lock owner name, or null if no
			    thread info is available. */
	public static String getThreadBlockingInfo(Thread t)
	{
		// Returns null only when no thread info could be obtained. If neither lock nor owner is
		// known, the result is an empty string.
		Object tinfo = getThreadInfo(getThreadMXBean(), t);

		if (tinfo == null)
			return null;

		StringBuffer result = new StringBuffer(128);

		try
		{
			Method m = tinfo.getClass().getMethod("getLockName", noArgsSig);
			Object o = m.invoke(tinfo, noArgs);
			if (o != null)
			{
				// A space separates the parts only when both are present, e.g. "lock=X owner=Y".
				if (result.length() > 0)
					result.append(" ");
				result.append("lock=" + o);
			}
		}
		catch (Throwable ignored)
		{
		}
		try
		{
			Method m = tinfo.getClass().getMethod("getLockOwnerName", noArgsSig);
			Object o = m.invoke(tinfo, noArgs);
			if (o != null)
			{
				if (result.length() > 0)
					result.append(" ");
				result.append("owner=" + o);
			}
		}
		catch (Throwable ignored)
		{
		}

		return result.toString();
	}

	/// implementation ------------------------------------------------

	/** Get the given thread state from java.lang.Thread$State if
        available, else return the name */
	private static Object getDefaultState(String name)
	{
		Object state = null;

		try
		{
			// Any failure falls back to the name itself, so the constant is never null.
			Class cls = Class.forName("java.lang.Thread$State");
			Field fld = cls.getField(name);
			state = fld.get(null);
		}
		catch (Throwable ignored)
		{
			// java.lang.Thread$State not available
			state = name;
		}

		return state;
	}

	/** @return The singleton ThreadMXBean object, if available */
	private static Object getThreadMXBean()
	{
		Object bean = null;

		try
		{
			Class cls = Class.forName("java.lang.management.ManagementFactory");
			Method m = cls.getMethod("getThreadMXBean", noArgsSig);
			bean = m.invoke(null, noArgs);
		}
		catch (Throwable ignored)
		{
		}

		return bean;
	}

	/** @param mxbean Either a ThreadMXBean or a ThreadMXBean stub
		@return Gets more detailed thread info via mxbean.getThreadInfo(threadid) */
	private static Object getThreadInfo(Object mxbean, Thread t)
	{
		Object info = null;

		try
		{
			// A null bean or a null thread id makes the call throw, which is caught and yields
			// null.
			Class[] infoArgs = new Class[] {long.class};
			Method m = Class.forName("java.lang.management.ThreadMXBean").getMethod("getThreadInfo", infoArgs);
			info = m.invoke(mxbean, getThreadIdLong(t));
		}
		catch (Throwable ignored)
		{
		}

		return info;
	}

	/** Checks for deadlocks while tracking is enabled; null while it is not. */
	private static LightweightTimer deadlockTracker = null;

	/** Milliseconds between the checks for deadlocks while tracking is enabled. */
	private static final long DEADLOCK_CHECK_INTERVAL = 10000L;

	/**
	 * Returns the stack of a thread, one frame a line, each line led by a prefix.
	 *
	 * @param t      the thread
	 * @param prefix the text before each frame, such as "  @ "
	 * @return the stack trace text, empty if the thread has no frames
	 */
	public static String getStackTrace(Thread t, String prefix)
	{
		return formatFrames(t.getStackTrace(), prefix);
	}

	/**
	 * Tells whether the Java runtime can find deadlocked threads.
	 */
	public static boolean isTrackingDeadlocksSupported()
	{
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		return mx.isObjectMonitorUsageSupported() && mx.isSynchronizerUsageSupported();
	}

	/**
	 * Tells whether deadlocks are being tracked: checked for every few seconds,
	 * and any found logged.
	 */
	public static synchronized boolean isTrackingDeadlocksEnabled()
	{
		return deadlockTracker != null;
	}

	/**
	 * Starts or stops the tracking of deadlocks.
	 *
	 * @param enabled true to check for deadlocks every few seconds
	 */
	public static synchronized void setTrackingDeadlocksEnabled(boolean enabled)
	{
		if (enabled && deadlockTracker == null)
		{
			deadlockTracker = new LightweightTimer(new Runnable()
			{
				public void run()
				{
					String report = reportDeadlocks(null);
					if (report != null)
						Debug.message(ThreadUtils.class, "trackDeadlocks", report);
				}
			});
			deadlockTracker.scheduleEvery(DEADLOCK_CHECK_INTERVAL);
		}
		else if (!enabled && deadlockTracker != null)
		{
			deadlockTracker.cancel();
			deadlockTracker = null;
		}
	}

	/**
	 * Finds the threads that are deadlocked waiting for monitors or
	 * synchronizers, and describes each: its name, the lock it waits for and
	 * the thread that holds it, and its stack.
	 *
	 * @param prefix the text before each stack frame; null for "  @ "
	 * @return the report, or null if no thread is deadlocked
	 */
	public static String reportDeadlocks(String prefix)
	{
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		long[] ids = mx.findDeadlockedThreads();
		if (ids == null)
			return null;

		StringBuffer report = new StringBuffer("Deadlocked threads:");
		ThreadInfo[] infos = mx.getThreadInfo(ids, true, true);
		for (int i = 0; i < infos.length; i++)
		{
			if (infos[i] == null)
				continue;
			report.append("\n\"").append(infos[i].getThreadName()).append("\" waits for ")
				.append(infos[i].getLockName()).append(" held by \"")
				.append(infos[i].getLockOwnerName()).append("\"\n")
				.append(formatFrames(infos[i].getStackTrace(), prefix == null ? "  @ " : prefix));
		}
		return report.toString();
	}

	/** Renders stack frames one a line, each led by a prefix. */
	private static String formatFrames(StackTraceElement[] frames, String prefix)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < frames.length; i++)
		{
			if (i > 0)
				buf.append('\n');
			buf.append(prefix).append(frames[i]);
		}
		return buf.toString();
	}

	/**
	 * Class.forName() wrapper that turns a missing class into a
	 * NoClassDefFoundError.
	 */
	static Class classForName(String className)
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

	/** Cache for performance */
	static Class threadGroupClass;
	static Class runnableClass;
	static Class stringClass;
	static Class threadClass;
}
