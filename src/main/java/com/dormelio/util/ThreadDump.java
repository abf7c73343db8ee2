package com.dormelio.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to perform a thread dump on the application using the
 * Thread.getAllStackTraces call, looked up by reflection.
 */
public class ThreadDump
{
    // attributes ----------------------------------------------------

    /**
     * Indicates if reflection initialization has been performed yet
     */
    private static volatile boolean initialized = false;

    /**
     * The Thread.getAllStackTraces() method
     */
    private static Method dumpAll = null;

    /**
     * The Thread.getStackTrace() method
     */
    private static Method dumpThread = null;

    /**
     * A lock for initializing the reflective calls.
     */
    private static Object initLock = new Object();

    /**
     * The dump signature
     */
    private static Class[] sig = new Class[0];

    /**
     * The dump parameters
     */
    private static Object[] args = new Object[0];

    /**
     * The Thread class
     */
    static Class threadClass;

    // setup ---------------------------------------------------------

    /**
     * Creates a new instance of ThreadDump
     */
    private ThreadDump()
    {
    }

    // access --------------------------------------------------------

    /**
     * Return true if thread dump methods are available.
     */
    public static boolean isAvailable()
    {
        // Triggers the one-time reflective lookup, so a false result means getAllStackTraces could
        // not be found on this runtime.
        initialize();
        return(dumpAll != null);
    }

    // implementation ------------------------------------------------

    /**
     * Print the thread dump.
     */
    public static void print()
    {
        printDump(new Printer(), null);
    }

    /**
     * Print the thread dump, limited to the given thread group and its kids.
     * @param  group Only print results for threads contained within this group.
     */
    public static void print(ThreadGroup group)
    {
        printDump(new Printer(), new GroupFilter(group));
    }

    /**
     * Print the thread dump, limited to the given thread.
     * @param  t Only print the thread dump for this thread.
     */
    public static void print(Thread t)
    {
        printThread(new Printer(), t);
    }

    /**
     * Print the thread dump.
     * @param str  Use this PrintStream for the output.
     */
    public static void print(PrintStream str)
    {
        printDump(new Printer(str), null);
    }

    /**
     * Print the thread dump, limited to the given thread group and its kids.
     * @param str  Use this PrintStream for the output.
     * @param  group Only print results for threads contained within this group.
     */
    public static void print(PrintStream str, ThreadGroup group)
    {
        printDump(new Printer(str), new GroupFilter(group));
    }

    /**
     * Print the thread dump, limited to the given thread.
     * @param str  Use this PrintStream for the output.
     * @param  t Only print the thread dump for this thread.
     */
    public static void print(PrintStream str, Thread t)
    {
        printThread(new Printer(str), t);
    }

    /**
     * Print the thread dump.
     * @param wrt  Use this PrintWriter for the output.
     */
    public static void print(PrintWriter wrt)
    {
        printDump(new Printer(wrt), null);
    }

    /**
     * Print the thread dump, limited to the given thread group and its kids.
     * @param wrt  Use this PrintWriter for the output.
     * @param  group Only print results for threads contained within this group.
     */
    public static void print(PrintWriter wrt, ThreadGroup group)
    {
        printDump(new Printer(wrt), new GroupFilter(group));
    }

    /**
     * Print the thread dump, limited to the given thread.
     * @param wrt  Use this PrintWriter for the output.
     * @param  t Only print the thread dump for this thread.
     */
    public static void print(PrintWriter wrt, Thread t)
    {
        printThread(new Printer(wrt), t);
    }

    /**
     * Print the thread dump to the given file.
     * @param f  A File to be overwritten with the results
     */
    public static void print(File f) throws IOException
    {
        // FileWriter replaces any existing content of the file rather than appending to it.
        PrintWriter pw = new PrintWriter(new FileWriter(f));

        print(pw);
        pw.close();
    }

    /**
     * Print the thread dump to the given file.
     * @param f  A File to be overwritten with the results
     * @param  group Only print results for threads contained within this group.
     */
    public static void print(File f, ThreadGroup group) throws IOException
    {
        PrintWriter pw = new PrintWriter(new FileWriter(f));

        print(pw, group);
        pw.close();
    }

    /**
     * Print the thread dump to the given file.
     * @param f  A File to be overwritten with the results
     * @param  t Only print the thread dump for this thread.
     */
    public static void print(File f, Thread t) throws IOException
    {
        PrintWriter pw = new PrintWriter(new FileWriter(f));

        print(pw, t);
        pw.close();
    }

    /**
     * Perform the thread dump using the given printer
     */
    private static void printDump(Printer p, ThreadDumpFilter filter)
    {
        // The dump maps each live Thread to its stack frames. An empty map comes back when the
        // method is missing or the call fails, and then only the header and trailer are printed.
        Map        map = getDump();

        // The filter's toString is appended to the header so a filtered dump is labelled with its
        // group.
        p.println("----- Thread Dump" +
                  ((filter == null) ? "" : (" " + filter)));

        Iterator i = map.keySet().iterator();
        while(i.hasNext())
        {
        	Thread   t = (Thread) i.next();
            Object[] o = (Object[]) map.get(t);

            // Filtering happens after the full dump is taken, so every thread's stack is still
            // captured.
            if((filter != null) && !filter.include(t))
                continue;

            printThread(p, t, o);
        }

        p.println("----- End Thread Dump");
    }

    private static void printThread(Printer p, Thread t)
    {
        // Single-thread output uses getStackTrace and does not depend on getAllStackTraces being
        // available.
        Object[] frames = getFrames(t);

        printThread(p, t, frames);
    }

    private static void printThread(Printer p, Thread t, Object[] dump)
    {
        p.println(t.toString());

        // String.valueOf prints a null frame as "null" instead of throwing.
        for(int frm = 0; frm < dump.length; frm++)
            p.println("    " + String.valueOf(dump[frm]));
    }

	/**
	 * Perform global initialization
	 */
	private static void initialize()
	{
		// Double-checked: once the lookups are done, the volatile flag lets callers skip the lock.
		if (initialized)
			return;

		synchronized (initLock)
		{
			if (!initialized)
			{
				try
				{
					// threadClass is resolved once and reused by both lookups. A missing method
					// leaves the field null rather than failing, so callers must test for null.
					dumpAll =  (threadClass == null ?
									(threadClass =
										classForName("java.lang.Thread")) :
									threadClass)
								.getMethod("getAllStackTraces", sig);
				}
				catch (Throwable ex)
				{
					dumpAll = null;
				}

				// Looked up separately so that a missing getAllStackTraces does not also disable
				// single-thread traces.
				try
				{
					dumpThread = (threadClass == null ?
									(threadClass =
										classForName("java.lang.Thread")) :
									threadClass)
				 				 .getMethod("getStackTrace", sig);
				}
				catch (Throwable ex)
				{
					dumpThread = null;
				}
			}
		}

		initialized = true;
	}

	private static Map getDump()
	{
		initialize();

		if (dumpAll == null)
			return new HashMap();

		try
		{
			return (Map) dumpAll.invoke(null, args);
		}
		catch (Throwable t)
		{
			return new HashMap();
		}
	}

	private static Object[] getFrames(Thread t)
	{
		initialize();
		// Returns an empty array when no method was found or the call throws, so callers always
		// get a non-null array.
		if (dumpThread != null)
		{
			try
			{
				return (Object[]) dumpThread.invoke(t, args);

			}
			catch (Throwable ex)
			{
			    ;
			}
		}

		return new Object[0];
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so it can be thrown from inside the
	 * cached-class expressions above.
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

	static class GroupFilter
	    implements ThreadDumpFilter
    {
    	ThreadGroup group = null;

    	GroupFilter(ThreadGroup group)
    	{
    		this.group = group;
    	}

    	public boolean include(Thread t)
    	{
    		// parentOf is also true for the group itself, so threads in the group and in all of
    		// its nested subgroups are included.
    		return group.parentOf(t.getThreadGroup());
    	}

    	public String toString()
    	{
            // A null group is labelled by class name and identity hash instead of throwing here.
            return (group == null) ?
                   getClass().getName() + "#" + hashCode() :
                   group.toString();
		}
    }

    interface ThreadDumpFilter
    {
    	boolean include(Thread t);
	}

	static class Printer
    {
    	private PrintWriter pw = null;
    	private PrintStream ps = null;

    	public Printer(PrintWriter pw)
    	{
    		this.pw = pw;
    	}

    	public Printer(PrintStream ps)
    	{
    		this.ps = ps;
    	}

    	public Printer()
    	{
    	}

    	public void println(String s)
    	{
    		// A stream takes precedence over a writer. With neither, output goes to Debug.message.
    		if (ps != null)
    			ps.println(s);
			else if (pw != null)
				pw.println(s);
			else
				Debug.message(s);
		}
	}
}
