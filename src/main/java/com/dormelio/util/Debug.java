package com.dormelio.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The <code>Debug</code> class provides static methods for displaying
 * diagnostic messages of various kinds.  The class works with the
 * event notification service provided by {@link DebugFlag}.  This
 * class also forwards all exceptions logged by the methods it
 * provides to {@link ExTRA}.
 *
 * <p>In an application, use <code>Debug.getDebugFlag</code> calls to
 * create flags for various conditions.
 *
 * <p>In the code for your application, simply request the flag from
 * Debug and use it to control the display of the associated
 * condition:
 *
 * <pre>
 * static {
 *     if (Debug.getDebugFlag("MyPlugin:fileio").isEnabled()) {
 *         Debug.log("MyPlugin is ready with FileIO");
 *     }
 * }
 * </pre>
 */
public final class Debug
{
    /**
     * The name of the flag that controls lock tracing,
     * <code>{@value}</code>.
     */
    public static final String DEBUG_LOCKS = "debug.locks";

    /**
     * A lock name of this value is understood by such locking methods
     * as {@link #lockEnter(Object,String,String,Object)} and {@link
     * #lockLeave(Object,String,String,Object)} to mean that
     * <code>toString()</code> needs to be called on the actual lock
     * to derive the lock name displayed in the debug message.
     */
    public static final String USE_LOCK_STRING = "use lock.toString()";

    /**
     * Default maximum log length is <code>{@value}</code> bytes.  A
     * log that reaches this limit will cause an automatic rotation
     * and reopening of a new log file if the <code>Debug</code>
     * feature is operating on a file.  See {@link
     * #setLogFile(File,long)}.
     */
    public static final long DFT_LOG_LENGTH = 2000000;

    /** Do not display leading timestamp information. */ 
    public static final byte TS_OFF = 0;

    /** Display a timestamp with only local time of day. */
    public static final byte TS_TIME = 1;

    /** Display a timestamp with date and time. */
    public static final byte TS_DATETIME = 2;

    /** Display a timestamp with milliseconds since the epoch (Jan 1, 1970). */
    public static final byte TS_MILLISECONDS = 3;


    // Mask with no message types.
    public static final byte MSG_NONE = 0;

    // Used to mark a normal log entry.
    public static final byte MSG_LOG = 1;

    // Used to mark a debug message.
    public static final byte MSG_DEBUG = 2;

    // Used to mark an error.
    public static final byte MSG_ERROR = 4;

    // Used to mark an exception.
    public static final byte MSG_EXCEPTION = 8;

    // Used to mark a lock or unlock operation.
    public static final byte MSG_LOCK = 16;

    // Errors and exceptions.
    public static final byte MSG_ERRORS = MSG_ERROR | MSG_EXCEPTION;

    // All message types except normal log entries.
    public static final byte MSG_NON_LOG = MSG_ERRORS | MSG_LOCK | MSG_DEBUG;

    // Mask for all log type messages.
    public static final byte MSG_ALL = MSG_LOG | MSG_NON_LOG;

    
    /** Blanks to be used between lines of multi-line log entries. */
    private static final String WHITESPACE = "        "	// 1-8 spaces
	+ "        "		// 9-16
	+ "        "		// 17-24
	+ "        ";		// 25-32


    //------------------------------------------------------------------------
    // Private implementation fields
    //------------------------------------------------------------------------

    private static HashMap flags = new HashMap();

    /** The stream that log entries are written to. */
    private static PrintStream log = System.err;

    /**
     * A non-<code>null</code> value enables log rotation when
     * {@link #maxlen} is greater than zero, which is disabled by
     * default.
     */
    private static File file = null;

    /** Timestamp style indicator.  Used to control timestamps added
     * to debug log entries. */
    private static byte timestamp = TS_OFF;

    /** Holds the extension portion of the file name when a file is in use. */
    private static String fileSuffix = null;

    /** When positive, enable file rotation. */
    private static long maxlen = -1;

    /** Controls prefixing of log entries with thread group names. */
    private static byte showThreadGroup = Debug.MSG_LOCK;

    /** Controls prefixing of log entries with thread names. */
    private static byte showThread = Debug.MSG_LOCK;

    /**
     * When <code>true</code>, the interlock trace functionality is
     * enabled.
     */
    private static boolean showLocks = false;

    private static LockInfo liveLocks = null;

    private static LockInfo freeLocks = null;

    private static int lastID = 1;

	
    //------------------------------------------------------------------------
    // Debug.getDebugFlag method family
    //------------------------------------------------------------------------

    /**
     * Returns a flag named <code>name</code> whose initial value is
     * <code>false</code>.  If no such flag exists, one is created.
     */
    public static DebugFlag getDebugFlag(String name)
    {
	return getDebugFlag(name, false, null);
    }
	
    /**
     * Returns a flag named <code>name</code> whose initial value is
     * <code>initState</code>.  If no such flag exists, one is
     * created.
     *
     * @param name is the name of the desired flag.
     * @param initState is the flag's initial state.
     */
    public static DebugFlag getDebugFlag(String name, boolean initState)
    {
	return getDebugFlag(name, initState, null);
    }
	
    /**
     * Returns a flag named <code>name</code> whose initial value is
     * <code>initState</code>, and to which a new
     * PropertyChangeListener will be added.  If no such flag exists,
     * one is created.
     *
     * @param name is the name of the desired flag.
     * @param initState is the flag's initial state
     * @param lst is the new listener
     *
     * @return the flag named <code>name</code>.
     */
    public static DebugFlag getDebugFlag(
	String name, boolean initState, PropertyChangeListener lst
    ) {
	DebugFlag	   flag = null;
	
	synchronized (flags) {
	    // An existing flag is returned as it is; initState does not change it.
	    if (flags.containsKey(name)) {
		flag = (DebugFlag)flags.get(name);
	    }
	    else {
		flag = DebugFlag.get(name);
		// initState can only switch the flag on: one that -trace or its system property already
		// switched on stays on.
		if (initState && !flag.isEnabled()) {
		    flag.setEnabled(initState);
		}
		flags.put(name, flag);
	    }
	}

	// The listener is added outside the lock and applies to existing flags as well as new ones.
	if (lst != null) {
	    flag.addPropertyChangeListener(lst);
	}

	// A flag requested with initState true is reported with the stack of a fresh Exception, which
	// shows the caller. This happens even when the flag already existed. debugClass is resolved on
	// first use so the source shows as "Debug".
	if (initState) {
            Debug.message(debugClass == null ?
                          debugClass = classForName("com.dormelio.util.Debug") :
                          debugClass, "getDebugFlag",
                          "Flag '" + name + "' is initialized to "
                          + initState + "\n"
                          + Debug.getStackTrace(new Exception()));
	}

	return flag;
    }
	
    /**
     * Checks whether a flag named <code>name</code> exists among the
     * Debug reserved names.
     *
     * @return <code>true</code> if a flag named <code>name</code> existed
     * at the time of the call.
     */
    public static boolean exists(String name)
    {
	boolean	exists = false;
	
	synchronized (flags) {
	    exists = flags.containsKey(name);
	}
	
	return exists;
    }
	
    //------------------------------------------------------------------------
    // Assorted management methods
    //------------------------------------------------------------------------

    /**
     * Sets all defined flags to the false state.
     */
    public static void clearAllDebugFlags()
    {
	// disable all flags

	for (Iterator i = flags.values().iterator(); i.hasNext();) {
	    DebugFlag	flag = (DebugFlag)i.next();

	    flag.setEnabled(false);
	}
    }
	
    /**
     * Establishes what kind of timestamp to display at the beginning of
     * each atomic set of print lines.
     *
     * @param kind is the kind of timestamp to display; one of {@link
     * #TS_OFF}, {@link #TS_TIME}, {@link #TS_DATETIME}, or {@link
     * #TS_MILLISECONDS}.
     */
    public static void setTimestampType(byte kind)
    {
	timestamp = kind;
    }
	
    /**
     * Returns the timestamp kind.
     *
     * Returns a byte value, one of {@link #TS_OFF}, {@link #TS_TIME},
     * {@link #TS_DATETIME}, {@link #TS_MILLISECONDS}.
     */
    public static byte getTimestampType() 
    {
	return timestamp;
    }

    /**
     * Sets which kinds of messages to show thread names for.
     * @param show mask of object types for which to show thread names.
     *        The default is {@link #MSG_LOCK}.
     */
    public static void setShowThreadMask(byte show) 
    {
	showThread = show;
    }
	
    /**
     * Returns the mask of objects for which thread names are being shown.
     */
    public static byte getShowThreadMask() 
    {
	return showThread;
    }

    /**
     * Sets which kinds of messages to show thread group names for.
     * @param show mask of object types for which to show thread group names.
     *        The default is {@link #MSG_LOCK}.
     */
    public static void setShowThreadGroupMask(byte show) 
    {
	showThreadGroup = show;
    }
	
    /**
     * Returns the mask of objects for which thread group names are being shown.
     */
    public static byte getShowThreadGroupmask() 
    {
	return showThreadGroup;
    }

    //------------------------------------------------------------------------
    // Debug.iterator method family
    //------------------------------------------------------------------------

    /**
     * Returns an iterator over the collection of {@link DebugFlag}
     * objects registered with <code>Debug</code>.
     *
     * @return an iterator for the debug flags.
     */
    public static Iterator iterator()
    {
	return flags.values().iterator();
    }

    //------------------------------------------------------------------------
    // Miscellaneous log-related operations
    //------------------------------------------------------------------------
	
    /**
     * Sets the log stream to be used for debugging.  This turns off
     * file rotation.
     *
     * @param stream the logging stream.
     */
    public static void setLogStream(PrintStream stream)
    {
	// Clearing file and maxlen makes rotateLogs return at once, so the stream given here is never
	// closed or reopened by rotation.
	file = null;
	log = stream;
	maxlen = -1;
    }

    public static PrintStream getLogStream()
    {
	return log;
    }

    /**
     * Sets the log file to be used for debugging.
     *
     * @param logFile the file where logging will be done.
     */
    public static void setLogFile(File logFile)
	throws IOException
    {
	setLogFile(logFile, DFT_LOG_LENGTH);
    }

    /**
     * Sets the log file to be used for debugging, overriding the rotation file
     * size.  By default {@link #DFT_LOG_LENGTH} is used, but setting
     * <code>length</code> to a non-positive value effectively turns off file
     * rotation.
     *
     * @param logFile the file where logging will be done.
     * @param length the length in bytes to be used to trigger rotation.
     */
    public static void setLogFile(File logFile, long length)
	throws IOException
    {
	// The new stream is opened before any state changes. If it throws IOException, the current log
	// and rotation settings stay in place. Opening in append mode keeps earlier content.
	FileOutputStream stream =
	    new FileOutputStream(logFile.getCanonicalPath(), true);
	PrintStream	print = new PrintStream(stream);
	String	    name = logFile.getName();
	int	    dot = name.lastIndexOf('.');

	log = print;
	// This absolute path is what rotateLogs renames and reopens.
	file = new File(logFile.getAbsolutePath());
	// A zero or negative length disables rotation; see rotateLogs.
	maxlen = length;
	// The suffix is the text after the last dot: "debug.log" gives "log", and "debug" gives null.
	// rename uses it to insert the rotation number before the extension.
	if (dot >= 0) {
	    fileSuffix = name.substring(dot + 1);
	}
	else {
	    fileSuffix = null;
	}
    }

    /**
     * Returns the log file if one is in use, null otherwise.
     *
     * @return a {@link File} object naming the log file, or
     * <code>null</code> if the log is not directed to a file
     * currently.
     */
    public static File getLogFile()
    {
	return file;
    }

    //------------------------------------------------------------------------
    // Convenience entry points for the most common Debug API calls
    //------------------------------------------------------------------------

    /**
     * Displays a <i>msg</i> as a general log entry.
     *
     * @param msg is the message to log.
     */
    public static void log(String msg)
    {
	println(MSG_LOG, msg);
    }

    /**
     * A convenience method to display a <i>msg</i> communicated from a
     * <i>method</i> of an <i>src</i> object.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.  A
     * <code>null</code> source is shown as <code>N/A</code>.
     * @param method is the name of the method supplying the message.
     * @param msg is the message to log.
     */
    public static void log(Object src, String method, String msg)
    {
	println(MSG_LOG, getClassName(src) + "." + method + ": " + msg);
    }

    /**
     * Displays a <i>msg</i> as a general message.
     *
     * @param msg is the message to log.
     */
    public static void message(String msg)
    {
	println(MSG_DEBUG, msg);
    }

    /**
     * A convenience method to display a <i>msg</i> communicated from a
     * <i>method</i> of an <i>src</i> object.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.  A
     * <code>null</code> source is shown as <code>N/A</code>.
     * @param method is the name of the method supplying the message.
     * @param msg is the message to display.
     */
    public static void message(Object src, String method, String msg)
    {
	println(MSG_DEBUG, getClassName(src) + "." + method + ": " + msg);
    }

    /**
     * Displays an error message about a <i>msg</i>.  The method
     * starts all messages with the string, <i>Application Error: </i>.
     *
     * @param msg is the message to display.
     */
    public static void error(String msg)
    {
	println(MSG_ERROR, "Application Error: " + msg);
    }

    /**
     * Displays an error message about a <i>msg</i> communicated from a
     * <i>method</i> of an <i>src</i> object.  The complete string is
     * <code>"Application error in <i>src</i>.<i>method</i>: <i>msg</i>"</code>.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.  A
     * <code>null</code> source is shown as <code>N/A</code>.
     * @param method is the name of the method supplying the message.
     * @param msg is the message to display.
     */
    public static void error(Object src, String method, String msg)
    {
	println(MSG_ERROR, "Application error in " + getClassName(src) +
			   "." + method + ": " + msg);
    }

    /**
     * Displays a debugging message about an exception.
     *
     * @param src is the source.  This is expected to be a {@link
     * Class} instance.
     * @param method is the name of the method reporting the exception.
     * @param ex is the exception to display.
     * @param trace is <code>true</code> if a stack trace is to be
     * displayed.
     */
    public static void exception(
	Object src, String method, Throwable ex, boolean trace
    ) {
	exception(src, method, ex, trace, null);
    }

    /**
     * Displays a debugging message about an exception and posts it to
     * {@link ExTRA}.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.  A
     * <code>null</code> source is shown as <code>N/A</code>.
     * @param method is the name of the method reporting the exception.
     * If this is <code>null</code>, the source and method are omitted.
     * @param ex is the exception to display.
     * @param trace is <code>true</code> if a stack trace is to be
     * displayed.
     * @param msg is an additional message string to display.
     */
    public static void exception(
	Object src, String method, Throwable ex, boolean trace, String msg
    ) {
	// The entry reads "Application Exception in Src.method\nmsg: trace". Parts whose argument is
	// null are left out, and the ": " is always there.
	StringBuffer	entry = new StringBuffer("Application Exception");
        String where = null;

	// When method is null, where stays null and ExTRA receives a null location.
	if (method != null) {
            where = getClassName(src) + "." + method;
            entry.append(" in ");
	    entry.append(where);
	}
	if (msg != null) {
	    entry.append("\n");
	    entry.append(msg);
	}
	entry.append(": ");
	if (trace) {
	    entry.append(getStackTrace(ex));
	}
	else {
	    // Without a trace only the exception's toString() is shown.
	    entry.append(ex);
	}
	println(MSG_EXCEPTION, entry.toString());
	
        //
	// report the exception to ExTRA
	//

	ExTRA.postException(where, ex, msg);
    }

    //------------------------------------------------------------------------
    // Various lock-handling methods
    //------------------------------------------------------------------------

    /**
     * Displays a debugging message to indicate a lock is being
     * entered, if lock tracing has been enabled.  The caller should
     * match this with a call to
     * {@link #lockLeave(Object,String,String,Object)}.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.  If this is
     * <code>null</code>, only the method name is shown.
     * @param method is the name of the method entering the lock.
     * @param lt optional lock name to accompany the message.  If this
     * is <code>null</code>, only the lock's identity hash code is
     * shown; if it is {@link #USE_LOCK_STRING}, the lock's
     * <code>toString()</code> is used as the name.
     * @param lock is the lock to enter.  Its identity hash code is
     * appended after an at sign.
     */
    public static void lockEnter(Object src, String method, String lt, Object lock)
    {
        // The method returns before any formatting when debug.locks is off, so untraced calls cost
        // one field read.
        if (!showLocks) {
            return;
        }
	// The identity hash code tells apart lock objects with equal names or toString() results.
	// Output looks like "Foo.bar - ACQUIRE mutex@12345".
	int	id = System.identityHashCode(lock);
	String	local = (src == null ? method :
	    getClassName(src) + '.' + method);
	String	ltDesc;

	// This compares references, so only the USE_LOCK_STRING constant itself selects toString(). An
	// equal string built elsewhere is shown as a plain name, such as "USE_LOCK_STRING@123".
	if ((lt == null) || (lt == USE_LOCK_STRING)) {
		ltDesc = '@' + String.valueOf(id);
            if (lt == USE_LOCK_STRING) { ltDesc = lock + ltDesc; }
        }
        else {
            ltDesc = lt + '@' + id;
	}
	println(MSG_LOCK,
		local + " - ACQUIRE " + ltDesc);
    }

    /**
     * Displays a debugging message to indicate a lock is being left,
     * if lock tracing has been enabled.  The caller should match this
     * with a call to
     * {@link #lockEnter(Object,String,String,Object)}.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.  If this is
     * <code>null</code>, only the method name is shown.
     * @param method is the name of the method leaving the lock.
     * @param lt optional lock name to accompany the message.  If this
     * is <code>null</code>, only the lock's identity hash code is
     * shown; if it is {@link #USE_LOCK_STRING}, the lock's
     * <code>toString()</code> is used as the name.
     * @param lock is the lock to leave.  Its identity hash code is
     * appended after an at sign.
     */
    public static void lockLeave(Object src, String method, String lt, Object lock)
    {
        if (!showLocks) {
            return;
        }
	int	id = System.identityHashCode(lock);
	String	local = (src == null ? method :
	    getClassName(src) + '.' + method);
	String	ltDesc;

	// This works the same as in lockEnter; RELEASE lines can be matched to ACQUIRE lines by the
	// same name and "@id".
	if ((lt == null) || (lt == USE_LOCK_STRING)) {
            ltDesc = '@' + String.valueOf(id);
            if (lt == USE_LOCK_STRING) { ltDesc = lock + ltDesc; }
	}
	else {
	    ltDesc = lt + '@' + id;
	}
	println(MSG_LOCK,
		local + " - RELEASE " + ltDesc);
    }


    /** The group that {@link #getTrappingGroup()} returns, made on first use. */
    private static ThreadGroup trappingGroup = null;

    //------------------------------------------------------------------------
    // Alternate SwingUtilities entry points
    //------------------------------------------------------------------------

    /**
     * Causes <code>doRun.run()</code> to be executed asynchronously on
     * the AWT event dispatching thread, logging any exception it throws.
     *
     * @param doRun   The Runnable object that's asynchronously executed.
     */ 
    public static void swingInvokeLater(Runnable doRun) 
    {
        Swing.invokeLater(new SwingDebugWrapper(doRun));
    }

    /**
     * Causes <code>doRun.run()</code> to be executed synchronously on
     * the AWT event dispatching thread, logging any exception it throws.
     *
     * @param doRun   The Runnable object that's synchronously executed.
     * @exception InterruptedException if interrupted while waiting.
     */ 
    public static void swingInvokeAndWait(Runnable doRun) 
        throws InterruptedException
    {
        Swing.invokeAndWait(new SwingDebugWrapper(doRun));
    }

    /**
     * Causes <code>doRun.run()</code> to be executed on the AWT event
     * dispatching thread, at once when called on that thread, else
     * asynchronously, logging any exception it throws.
     *
     * @param doRun   The Runnable object to execute.
     */
    public static void swingInvokeOnEventThread(Runnable doRun)
    {
        Swing.invokeOnEventThread(new SwingDebugWrapper(doRun));
    }

    /**
     * Returns the thread group whose threads have their uncaught exceptions
     * displayed and posted to {@link ExTRA}, as {@link #exception} does.
     *
     * @return the trapping thread group
     */
    public static synchronized ThreadGroup getTrappingGroup()
    {
        if (trappingGroup == null) {
            trappingGroup = new ThreadGroup("Trapping Group") {
                public void uncaughtException(Thread t, Throwable ex) {
                    exception(t, "run", ex, true);
                }
            };
        }
        return trappingGroup;
    }



    //------------------------------------------------------------------------
    // Private implementation methods
    //------------------------------------------------------------------------

    /**
     * Returns the final component of the class name implied by an
     * object.
     *
     * @param src is the source.  This may be a {@link String}, an
     * {@link Object}, or an instance of {@link Class}.
     *
     * @return the final component of <i>src</i>'s class name, or
     * <code>"N/A"</code> if <i>src</i> is <code>null</code>.
     */
    private static String getClassName(Object src)
    {
	String	full;
	int	loc;

    if (src == null)
        return "N/A";
    
	// A String source is taken as a class name, not as an object whose class is looked up.
	if (src instanceof String) {
	    full = (String)src;
	}
	else if (src instanceof Class) {
	    full = ((Class)src).getName();
	}
	else {
	    full = src.getClass().getName();
	}

	// When there is no dot, lastIndexOf returns -1 and the whole name is kept. "com.x.Foo" gives
	// "Foo", and a nested class keeps its "Outer$Inner" form.
	loc = full.lastIndexOf(".");
	return full.substring(loc + 1);
    }

  /**
   * Display a debug line on the log stream.
   *
   * @param type is the type of message to display.
   * @param msg is the string to print.
   */
    private static void println(byte type, String msg)
    {
	long		now = System.currentTimeMillis();
	StringBuffer	buf = new StringBuffer();

	//
	// add timestamp, if any
	//

	switch (timestamp) {
	  case TS_OFF:
	    break;

	  case TS_TIME:
	    {
		Date	 date = new Date(now);
		// A new formatter is created on each call, so threads logging at the same time never share
		// one.
		DateFormat fmt = new SimpleDateFormat("HH:mm:ss SSS");

		buf.append(fmt.format(date));
		buf.append(" ");
	    }
	    break;

	  case TS_DATETIME:
	    {
		Date	 date = new Date(now);
		DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		
		buf.append(fmt.format(date));
		buf.append(" ");
	    }
	    break;

	  case TS_MILLISECONDS:
	    buf.append(now);
	    buf.append(' ');
	    break;

	  // Timestamp kinds outside TS_OFF..TS_MILLISECONDS print no timestamp, since setTimestampType
	  // does not check the value.
	  default:
	    break;
	}

	//
	// add thread group name and thread name if desired
	//

	if ((showThreadGroup & showThread & type) != 0) {
	    Thread thr = Thread.currentThread();
	    ThreadGroup grp = thr.getThreadGroup();
	    String gName = null;
	    String tName = thr.getName();

	    if (grp != null) {
		gName = grp.getName();
		// An empty group name is treated as absent, so no lone "." is printed.
		if (gName != null && gName.equals("")) {
		    gName = null;
		}
	    }
	    if (gName != null) {
		buf.append(gName);
		buf.append('.');
	    }
	    buf.append(tName);
	    buf.append(": ");
	}
	else if ((showThreadGroup & type) != 0) {
	    Thread thr = Thread.currentThread();
	    ThreadGroup grp = thr.getThreadGroup();

	    if (grp != null) {
		String name = grp.getName();

		if (name != null && !name.equals("")) {
		    buf.append(name);
		    buf.append(": ");
		}
	    }
	}
	else if ((showThread & type) != 0) {
	    Thread thr = Thread.currentThread();
	    String name = thr.getName();

	    if (name != null && !name.equals("")) {
		buf.append(name);
		buf.append(": ");
	    }
	}
	    
	
	// Everything in buf so far (timestamp plus thread prefix) is the prefix. Continuation lines
	// are indented by this many blanks so they line up under the first line's text.
	int	prefixLen = buf.length();
	int	prev;
	int	nl;

	// possibly rotate the file
	rotateLogs(msg, prefixLen);

	//
	// write multi-line messages using one whitespace-indented line
	// after the first line
	//

	prev = 0;
	// Each '\n' ends one printed line. A message ending in '\n' prints a last line of blanks only.
	// msg must not be null.
	while ((nl = msg.indexOf('\n', prev)) >= 0) {
	    buf.append(msg.substring(prev, nl));
	    log.println(buf);
	    buf.setLength(0);
	    // WHITESPACE holds 32 blanks, so long prefixes are built in chunks. For example, prefixLen
	    // 40 appends 32 blanks and then 8.
	    for (int i = prefixLen; i > 0;) {
		if (i > WHITESPACE.length()) {
		    buf.append(WHITESPACE);
		    i -= WHITESPACE.length();
		}
		else {
		    buf.append(WHITESPACE.substring(0, i));
		    i = 0;
		}
	    }
	    prev = nl + 1;
	}
	// This prints the text after the last newline, or the whole message when there is none.
	buf.append(msg.substring(prev));
	log.println(buf);
	// The stream is flushed after every entry, so the file's length is current when rotateLogs
	// next checks it.
	log.flush();
    }
	 
    /**
     * Returns a stack trace string for <i>t</i>, followed by the trace
     * of the wrapped exception for an
     * {@link InvocationTargetException} or an
     * {@link ExceptionInInitializerError}.
     *
     * @param t is the exception that should be encoded in a call
     * stack string.
     * @return a string of text that reproduces the function calls
     * found in <i>t</i>.
     */
    public static String getStackTrace(Throwable t)
    {
	StringWriter	 writer = new StringWriter();
	PrintWriter	 print = new PrintWriter(writer);

	print.print("Exception Trace - ");
	t.printStackTrace(print);
	// The wrapped cause is appended after the outer trace so both appear in one string.
	if (t instanceof InvocationTargetException) {
	    InvocationTargetException
		ite = (InvocationTargetException)t;
	    Throwable enc = ite.getTargetException();

	    print.print("Target Exception Trace - ");
	    enc.printStackTrace(print);
	}
	else if (t instanceof ExceptionInInitializerError) {
	    ExceptionInInitializerError
		err = (ExceptionInInitializerError)t;
	    Throwable enc = err.getException();

	    print.print("Target Exception Trace - ");
	    enc.printStackTrace(print);
	}
	print.flush();

	return writer.toString();
    }

    /**
     * Rotates the log file, if any, if the conditions are met.
     *
     * @param text is the text to log, which can be a multiline
     * logical entry.
     * @param prefix is the length of the prefix, which is the number
     * of blanks that prepend continued lines of the log entry.
     */
    private static void rotateLogs(String text, int prefix)
    {
	//
	// see whether rotation of the log file can occur now
	//

	if (file == null) {
	    return;
	}
	if (maxlen <= 0) {
	    return;
	}

	//
	// compute what the new length will be if the current text is
	// logged
	//

	int	len = text.length();
	// Starts at 1 for the first line; each newline found adds one more prefixed line.
	int	prefixCount = 1;

	for (int last = text.indexOf('\n');
	     last >= 0;
	     last = text.indexOf("\n", last + 1)) {
	    ++prefixCount;
	}
	// This estimates the characters the entry will add: the text, plus a prefix and one line
	// separator per line. For "a\nb" with prefix 10 that is 3 + 2 * 11 = 25. Characters stand in
	// for bytes.
	len += prefixCount * (prefix + 1);

	//
	// see if new length okay
	//
	if ((file.length() + len) < maxlen) {
	    return;
	}

	//
	// rotate the log files by renaming the current file to
	// `basename.1.ext' and logging subsequently to the original
	// name.  A previous `.1' file will be rotated through to `.2'
	// first.
	//

	log.close();
	rename(file, 1, fileSuffix);
	try {
	    FileOutputStream	
		stream = new FileOutputStream(file.getCanonicalPath(), true);
		
	    log = new PrintStream(stream);
	}
	catch (Exception ex) {
	    System.err.println("Unable to reopen log file after rotation."
			       + "\n  " + ex.getMessage());
	    log = System.err;
	    maxlen = -1;
	    file = null;
	}
    }

    /**
     * Rename logfile to name.1, after testing to see if name.1
     * exists.  If name.1 exists, it is rotated to name.2.
     *
     * @param logfile is the file that will be renamed.
     * @param index is the rotation number to give the file; 1 for the
     * current log, higher when called recursively.
     * @param suffix is the file name extension, or null if the log
     * file name has none.
     */
    private static void rename(File logfile, int index, String suffix)
    {
	// For example, "debug.log" becomes "debug.1.log". An existing "debug.1.log" is first moved to
	// "debug.2.log", and so on up the chain. Every numbered file moves up one and none is removed.
	String	name = logfile.getName();
	String	base;

	if (suffix != null) {
	    String tail = "." + suffix;

	    if (name.endsWith(tail)) {
		base = name.substring(0, name.length() - tail.length());
	    }
	    else {
		// If the name does not end in the suffix, the suffix is dropped for this name and for
		// every deeper rename.
		base = name;
		suffix = null;
	    }
	}
	else {
	    base = name;
	}

	// On recursive calls the name already carries ".(index-1)", so that is stripped before adding
	// the new number. "debug.1" becomes "debug" and then "debug.2".
	if (index > 1) {
	    String tail = "." + (index - 1);

	    if (base.endsWith(tail)) {
		base = base.substring(0, base.length() - tail.length());
	    }
	}

	String	nextName;

	if (suffix != null) {
	    nextName = base + "." + index + "." + suffix;
	}
	else {
	    nextName = base + "." + index;
	}
	    
	File nextFile = new File(logfile.getParent(), nextName);

	// The higher-numbered file is renamed before this one so the target name is free.
	if (nextFile.exists()) {
	    rename(nextFile, index + 1, suffix);
	}

	// A failed rename is only reported on System.err; it does not stop the reopen that follows.
	if (!logfile.renameTo(nextFile)) {
	    System.err.println("rename failed");
	}
    }

    
    //------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------

    static class LockInfo
    {
        public Object obj;
        public int id;
        public int ref;
    }

    /** Runs a task and logs any exception it throws. */
    static class SwingDebugWrapper
        implements Runnable
    {
        Runnable r;
        public SwingDebugWrapper(Runnable r)
        {
            this.r = r;
        }

        public void run() 
        {
            try {
                r.run();
            }
            catch (Throwable t) {
                // The wrapped task is passed as the source, so the entry names its class with
                // method "run". The Throwable is logged and not rethrown, so the event thread
                // carries on and swingInvokeAndWait callers never see it.
                Debug.exception(r, "run", t, true);
            }
        }
    }

    //------------------------------------------------------------------------
    // Debugging status information
    //------------------------------------------------------------------------

    static Class debugClass;

    //------------------------------------------------------------------------
    // Static initialization
    //------------------------------------------------------------------------

    // Keep the lock-tracing state in step with the debug.locks flag.
    static {
        // Hook into the debug-locks-enabled flag.
        DebugFlag debugLocks = Debug.getDebugFlag(Debug.DEBUG_LOCKS);
        // showLocks takes the flag's current state and after that follows "debugEnabled" change
        // events on the debug.locks flag.
        debugLocks.addPropertyChangeListener
            ("debugEnabled", new PropertyChangeListener() {
                // Handle change in the flag's enabled state.
                public void propertyChange(PropertyChangeEvent e) {
                    DebugFlag dbLocks = (DebugFlag)e.getSource();
                    showLocks = dbLocks.isEnabled();
                }
            });
        showLocks = debugLocks.isEnabled();
    }

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            // The checked exception becomes an Error, so callers such as field initialisers need
            // no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	
}
