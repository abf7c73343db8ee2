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
 * This class provides a generic interface to the JDK 1.5 ability to dump the
 * traces of all running threads to the specified PrintStream. This uses
 * reflection to interface to the JDK 1.5 API so we can still compile under
 * JDK 1.4 if we need too, and should work "automagically" in JDK 1.5.
 *
 */
public class ThreadDump
{
    /** Have we been initialized yet? */
    private static volatile boolean initialized = false;
    /** The method we'll call to get the dump we need */
    private static Method dumpAll = null;
    /** Lock used to synchronize initialization */
    private static Object initLock = new Object();
    /** Empty Class[] -- signature of 'dumpAll' method */
    private static Class[] sig = new Class[0];
    /** Empty Object[] -- The args supplied to 'dumpAll' method */
    private static Object[] args = new Object[0];

    /**
     * Static methods only.
     */
    private ThreadDump()
    {
    }

    /**
     * Return whether this will work in the current JRE, or not.
     *
     * @return true if this can work, false otherwise
     */
    public static boolean isAvailable()
    {
        // The first call does the reflective lookup; later calls reuse its result.
        initialize();
        return dumpAll != null;
    }

    /**
     * Dump all current Threads to the current Debug trace.
     */
    public static void print()
    {
        print(new Printer());
    }

    /**
     * Dump all current Threads to the specified PrintStream.
     *
     * @param str the stream to dump the thread traces to
     */
    public static void print(PrintStream str)
    {
        print(new Printer(str));
    }

    /**
     * Dump all current Threads to the specified PrintWriter.
     *
     * @param wrt the PrintWriter to dump the thread traces to
     */
    public static void print(PrintWriter wrt)
    {
        print(new Printer(wrt));
    }

    /**
     * Dump all current Threads to the specified File.
     *
     * @param f the File to dump the thread traces to
     */
    public static void print(File f)
            throws IOException
    {
        // FileWriter replaces any existing contents of the file.
        PrintWriter pw = new PrintWriter(new FileWriter(f));
        print(pw);
        pw.close();
    }

    // Implementation of printing warts...
    private static void print(Printer p)
    {
        // getDump never returns null; an empty map prints nothing. Each thread prints its own
        // line, then its frames indented four spaces, then a blank line.
        Map map = getDump();
        Iterator i = map.keySet().iterator();

        while (i.hasNext())
        {
            Thread t = (Thread) i.next();
            Object[] o = (Object[]) map.get(t);
            p.println(t.toString());

            for (int f = 0; f < o.length; f++)
                p.println("    " + o[f]);

            p.println("");
        }
    }

    // Initialize the reflection magic needed to setup this using reflection
    private static void initialize()
    {
        // Fast path without locking. dumpAll is written before the volatile write of initialized,
        // so a thread that reads true also sees dumpAll.
        if (initialized == true)
            return;

        synchronized (initLock)
        {
            // Checked again under the lock so only one thread does the lookup.
            if (initialized == true)
                return;

            try
            {
                // This will fail where Thread.getAllStackTraces is missing
                Class c = Thread.class;
                // Static, with no parameters. It returns a Map from each Thread to its
                // StackTraceElement array.
                dumpAll = c.getMethod("getAllStackTraces", sig);
            }
            catch (NoSuchMethodException nsm)
            {
                // On JDKs/JREs 1.4 and below, we can never dump all
                // threads (via Thread, that is...)
                dumpAll = null;
            }
        }

        initialized = true;
    }

    // Call the dumpAll method and return the results
    private static Map getDump()
    {
        initialize();
        if (dumpAll == null)
            return new HashMap();

        try
        {
            // Static method, so the target is null.
            return (Map) dumpAll.invoke(null, args);
        }
        catch (Throwable t)
        {
            // This will only be unexpected errors, so just return an
            // empty Map
            return new HashMap();
        }
    }

    /**
     * Little class used to provide an interface to print Strings to either a
     * PrintStream or Debug. These are constructed so you can always do
     * "p.println("something")", and have the character go where you want it.
     */
    static class Printer
    {
        /** The PrintWriter (if any) we are printing to */
        private PrintWriter pw = null;
        /** The PrintStream to print to, or null to print to Debug instead */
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
            // A PrintStream takes precedence over a PrintWriter. The no-argument Printer has
            // neither and sends lines to Debug.message.
            if (ps != null)
                ps.println(s);
            else if (pw != null)
                pw.println(s);
            else
                Debug.message(s);
        }
    }
}
