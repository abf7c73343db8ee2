package com.dormelio.util.log;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

/**
 * Formats log, message, error and exception entries and delivers them to a
 * {@link LogEmitter}.  Each entry can be prefixed with the thread group
 * and/or thread name, either of the calling thread or as supplied by the
 * caller (the <tt>proxy</tt> variants).  Which message kinds carry a thread
 * group or thread name is controlled by the masks set through
 * {@link #setShowThreadGroupMask(byte)} and {@link #setShowThreadMask(byte)}.
 * <p>
 * <b>Usage Notes:</b><br/>
 * Most of the time the log(), message(), &amp; error() methods will be used,
 * depending on whether the text is intended to be considered part of the
 * core operating log or if it is just a status or message that is not
 * exactly an error but which will still need to be recorded.
 */
public class Logger implements LogConstants
{

	/**
	 * The emitter that this logger will deliver log/message recordings to.
	 */
	private LogEmitter emitter = null;

	/**
	 * The kind of timestamp that should be attached to the log messages.
	 */
	private byte timestampType = TS_OFF;

	/**
	 * Specifies which log message kinds should have their headers contain a
	 * thread group name in their prefixes.
	 */
	private byte showThreadGroup = MSG_LOCK;

	/**
	 * Specifies which log message kinds should have their headers contain a
	 * thread name in their prefixes.
	 */
	private byte showThread = MSG_LOCK;


	/**
	 * Creates a logger using the delivered <tt>LogEmitter</tt>.
	 *
	 * @param  em the emitter that this logger will deliver log/message
	 *         recordings to.
	 * @see com.dormelio.util.log.LogEmitter
	 * @see #setShowThreadGroupMask(byte)
	 * @see #setShowThreadMask(byte)
	 */
	public Logger(LogEmitter em)
	{
		// The emitter is not checked here; every entry is passed to it, so a logger built with
		// null fails on its first entry.
		emitter = em;
	}

	/**
	 * Sets the kind of timestamp attached on subsequent logging calls.
	 *
	 * @param  kind the type/precision of timestamps to be used for message
	 *         logging.
	 */
	public void setTimestampType(byte kind)
	{
		// The value is not interpreted here; it is passed unchanged to the emitter with each entry
		// made after this call.
		timestampType = kind;
	}

	/**
	 * Retrieval method for the type of timestamps attached to logged messages.
	 *
	 * @return the message timestamp type.
	 */
	public byte getTimestampType()
	{
		return timestampType;
	}

	/**
	 * Sets which logging kinds will display the thread name that precedes
	 * the message.
	 *
	 * @param  show the logging kind mask indicating which logging kinds will
	 *         show a thread identity value.
	 */
	public void setShowThreadMask(byte show)
	{
		showThread = show;
	}

	/**
	 * Retrieval of only the bitmask that defines where thread name information
	 * will be added to the prefix for the log message.
	 *
	 * @return which logging kinds will have thread names shown in their
	 *         prefix.
	 */
	public byte getShowThreadMask()
	{
		return showThread;
	}

	/**
	 * Sets which logging kinds will display the thread group name that
	 * precedes the message.
	 *
	 * @param  show the logging kind mask indicating which logging kinds will
	 *         show a threadgroup identity value.
	 */
	public void setShowThreadGroupMask(byte show)
	{
		showThreadGroup = show;
	}

	/**
	 * Retrieval of only the bitmask that defines where thread group name
	 * information will be added to the prefix for the log message.
	 *
	 * @return which logging kinds will have threadgroup names shown in their
	 *         prefix.
	 */
	public byte getShowThreadGroupmask()
	{
		return showThreadGroup;
	}

	/**
	 * Writes a <tt>String</tt> of text to the log when there is no way to tie
	 * it to a particular calling method.  The thread identity used is that of
	 * the calling thread.
	 *
	 * @param  msg the text representing information to write to the log.
	 */
	public void log(String msg)
	{
		// Kind values are bits: log 1, message 2, error 4, exception 8. The default masks of 16
		// match none of these, so by default no entry carries a thread group or thread name.
		println(MSG_LOG, msg);
	}

	/**
	 * Writes a <tt>String</tt> of text to the log on behalf of the supplied
	 * thread group and thread.
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  msg the text representing information to write to the log.
	 */
	public void proxyLog(String forGrp, String forThread, String msg)
	{
		println(forGrp, forThread, MSG_LOG, msg);
	}

	/**
	 * Writes a <tt>String</tt> of text to the log with attribution to an
	 * object/method.  The thread identity used is that of the calling thread.
	 * The text of the message will read:
	 * <blockquote>&quot;classname.method: msgtxt&quot;</blockquote>
	 *
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 */
	public void log(Object src, String method, String msg)
	{
		// Only the last dotted segment of the class name is used. For example, src "com.x.Bar"
		// with method "run" gives "Bar.run: msg".
		println(MSG_LOG, getClassName(src) + "." + method + ": " + msg);
	}

	/**
	 * Writes a <tt>String</tt> of text to the log with attribution to an
	 * object/method on behalf of the supplied thread group and thread.  The
	 * text of the message will read:
	 * <blockquote>&quot;classname.method: msgtxt&quot;</blockquote>
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 */
	public void proxyLog(String forGrp, String forThread, Object src, String method, String msg)
	{
		println(forGrp, forThread, MSG_LOG, getClassName(src) + "." + method + ": " + msg);
	}

	/**
	 * Writes an informational message to the log.  The thread identity used
	 * is that of the calling thread.
	 *
	 * @param  msg the text representing information to write to the log.
	 */
	public void message(String msg)
	{
		println(MSG_DEBUG, msg);
	}

	/**
	 * Writes an informational message to the log on behalf of the supplied
	 * thread group and thread.
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  msg the text representing information to write to the log.
	 */
	public void proxyMessage(String forGrp, String forThread, String msg)
	{
		println(forGrp, forThread, MSG_DEBUG, msg);
	}

	/**
	 * Writes an informational message to the log with attribution to an
	 * object/method.  The thread identity used is that of the calling thread.
	 * The text of the message will read:
	 * <blockquote>&quot;classname.method: msgtxt&quot;</blockquote>
	 *
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 */
	public void message(Object src, String method, String msg)
	{
		println(MSG_DEBUG, getClassName(src) + "." + method + ": " + msg);
	}

	/**
	 * Writes an informational message to the log with attribution to an
	 * object/method, using the supplied time for the timestamp.  The text of
	 * the message will read:
	 * <blockquote>&quot;classname.method: msgtxt&quot;</blockquote>
	 *
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 * @param  time the time to be used in writing the timestamp into the log.
	 */
	public void message(Object src, String method, String msg, long time)
	{
		println(MSG_DEBUG, getClassName(src) + "." + method + ": " + msg, time);
	}

	/**
	 * Writes an informational message to the log with attribution to an
	 * object/method on behalf of the supplied thread group and thread.  The
	 * text of the message will read:
	 * <blockquote>&quot;classname.method: msgtxt&quot;</blockquote>
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 */
	public void proxyMessage(String forGrp, String forThread, Object src, String method, String msg)
	{
		println(forGrp, forThread, MSG_DEBUG, getClassName(src) + "." + method + ": " + msg);
	}

	/**
	 * Writes an error to the log.  The thread identity used is that of the
	 * calling thread.  The text of the message will read:
	 * <blockquote>&quot;Application Error: msgtxt&quot;</blockquote>
	 *
	 * @param  msg the text representing information to write to the log.
	 */
	public void error(String msg)
	{
		println(MSG_ERROR, "Application Error: " + msg);
	}

	/**
	 * Writes an error to the log on behalf of the supplied thread group and
	 * thread.  The text of the message will read:
	 * <blockquote>&quot;Application Error: msgtxt&quot;</blockquote>
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  msg the text representing information to write to the log.
	 */
	public void proxyError(String forGrp, String forThread, String msg)
	{
		println(forGrp, forThread, MSG_ERROR, "Application Error: " + msg);
	}

	/**
	 * Writes an error to the log with attribution to an object/method.  The
	 * thread identity used is that of the calling thread.  The text of the
	 * message will read:
	 * <blockquote>&quot;Application error in classname.method: msgtxt&quot;
	 * </blockquote>
	 *
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 */
	public void error(Object src, String method, String msg)
	{
		println(MSG_ERROR, "Application error in " + getClassName(src) + "."
			+ method + ": " + msg);
	}

	/**
	 * Writes an error to the log with attribution to an object/method on
	 * behalf of the supplied thread group and thread.  The text of the
	 * message will read:
	 * <blockquote>&quot;Application error in classname.method: msgtxt&quot;
	 * </blockquote>
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  msg the text representing information to write to the log.
	 */
	public void proxyError(String forGrp, String forThread, Object src, String method, String msg)
	{
		println(forGrp, forThread, MSG_ERROR, "Application error in " + getClassName(src) + "." + method + ": " + msg);
	}

	/**
	 * Logs an exception with attribution to an object/method.  The thread
	 * identity used is that of the calling thread.
	 *
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  aIEx the <tt>Throwable</tt> to be recorded to the log.
	 * @param  aTrace <tt>true</tt> if the full trace should be dumped instead
	 *         of just the exception description.
	 */
	public void exception(Object src, String method, Throwable aIEx, boolean aTrace)
	{
		exception(src, method, aIEx, aTrace, null);
	}

	/**
	 * Logs an exception with attribution to an object/method on behalf of
	 * the supplied thread group and thread.
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  aIEx the <tt>Throwable</tt> to be recorded to the log.
	 * @param  aTrace <tt>true</tt> if the full trace should be dumped instead
	 *         of just the exception description.
	 */
	public void proxyException(String forGrp, String forThread, Object src, String method, Throwable aIEx, boolean aTrace)
	{
		proxyException(forGrp, forThread, src, method, aIEx, aTrace, null);
	}

	/**
	 * Logs an exception with attribution to an object/method.  The thread
	 * identity used is that of the calling thread.  The text of the message
	 * will read:
	 * <blockquote>&quot;Application Exception in classname.method: ...&quot;
	 * </blockquote>
	 *
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  aIEx the <tt>Throwable</tt> to be recorded to the log.
	 * @param  aTrace <tt>true</tt> if the full trace should be dumped instead
	 *         of just the exception description.
	 * @param  message an <b>optional</b> description of what was occurring
	 *         when this exception occurred, or <tt>null</tt>.
	 */
	public void exception(Object src, String method, Throwable aIEx, boolean aTrace, String message)
	{
		// The calling thread's context comes back without brackets, while the proxy variants get a
		// bracketed context. The two kinds of entry therefore differ in form.
		logException(getThreadContext(MSG_EXCEPTION), src, method, aIEx, aTrace, message);
	}

	/**
	 * Logs an exception with attribution to an object/method on behalf of
	 * the supplied thread group and thread.  The text of the message will
	 * read:
	 * <blockquote>&quot;Application Exception in classname.method: ...&quot;
	 * </blockquote>
	 *
	 * @param  forGrp the thread group name to display in the prefix.
	 * @param  forThread the thread name to display in the prefix.
	 * @param  src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param  method the name of the method this logging call is coming from.
	 * @param  aIEx the <tt>Throwable</tt> to be recorded to the log.
	 * @param  aTrace <tt>true</tt> if the full trace should be dumped instead
	 *         of just the exception description.
	 * @param  message an <b>optional</b> description of what was occurring
	 *         when this exception occurred, or <tt>null</tt>.
	 */
	public void proxyException(String forGrp, String forThread, Object src, String method, Throwable aIEx, boolean aTrace,
							String message)
	{
		logException(getProxyContext(forGrp, forThread, MSG_EXCEPTION), src, method, aIEx, aTrace, message);
	}

	/**
	 * Builds the exception entry, reports the exception and writes the entry
	 * to the log.
	 *
	 * @param thread the thread identity string.
	 * @param src the Object, <tt>Class</tt> or class name <tt>String</tt>
	 *         used to identify the class in the message.
	 * @param method the name of the method this logging call is coming from.
	 * @param throwable the <tt>Throwable</tt> to be recorded in the log.
	 * @param trace <tt>true</tt> if the full trace should be dumped instead of
	 *         just the exception description.  If the trace holds no stack
	 *         frames, the reporting location is appended as well.
	 * @param message an <b>optional</b> description of what was occurring
	 *         when this exception occurred, or <tt>null</tt>.
	 */
	private void logException(String thread, Object src, String method, Throwable throwable, boolean trace,
							String message)
	{
		// Layout with method "run" on class Bar and message "closing": "Application Exception in
		// Bar.run\nclosing: " followed by the trace or exception text.
		StringBuilder logRecord = new StringBuilder("Application Exception");
		String position = null;

		// set up the position/class.method reference
		if (method != null)
		{
			// When method is null, src is ignored and position stays null. That null is what gets
			// reported below.
			position = getClassName(src) + "." + method;
			logRecord.append(" in ");
			logRecord.append(position);
		}

		// if there is explanation for why it occurred, include that too.
		if (message != null)
		{
			logRecord.append("\n");
			logRecord.append(message);
		}
		// The colon is always appended, so with no method and no message the record starts
		// "Application Exception: ".
		logRecord.append(": ");

		boolean tracedTrace = false;
		if (trace)
		{
			String stackTrace = Debug.getStackTrace(throwable);

			// A trace counts as having frames only if some text after its first line contains " at
			// " or "\tat ". A trace that is a single line, or has no frame lines, leaves this
			// false.
			int linePos = stackTrace.indexOf('\n');
			tracedTrace = (linePos >= 0) && ((stackTrace.indexOf(" at ", linePos) >= 0) ||
				(stackTrace.indexOf("\tat ", linePos) >= 0));
			logRecord.append(stackTrace);
		}
		else
		{
			// Only the throwable's string form is used here, with no frames. A null throwable
			// appends "null".
			logRecord.append(throwable);
		}

		// For OutOfMemoryError the platform memory status is added, after the trace.
		if (throwable instanceof java.lang.OutOfMemoryError)
		{
			logRecord.append("\n" + Platform.getExtendedMemoryStatus());
		}
		if (trace && !tracedTrace)
		{
			// When the exception carried no frames, this records where the logging call was made
			// instead. The captured stack includes this logger's own frames.
			logRecord.append("\nReported by: " + Debug.getStackTrace(new Throwable()));
		}
		
		// Reporting happens before the entry is written. If this call throws, nothing is written
		// to the log.
		ExTRASupport.reportException(position, throwable, message);

		println(thread, logRecord.toString());
	}

	/**
	 * Logs the message with the calling thread's context and the given time.
	 *
	 * @param  kind the message kind.
	 * @param  msg the message to be recorded
	 * @param  time the timestamp to record
	 */
	private void println(byte kind, String msg, long time)
	{
		println(getThreadContext(kind), msg, time);
	}

	/**
	 * Logs the message with the calling thread's context.
	 *
	 * @param  kind the message kind.
	 * @param  msg the message to be recorded
	 */
	private void println(byte kind, String msg)
	{
		println(getThreadContext(kind), msg);
	}

	/**
	 * Logs the message with the supplied thread group and thread context.
	 *
	 * @param  forGrp the thread group name.
	 * @param  forThread the thread name.
	 * @param  kind the message kind.
	 * @param  msg the message to be recorded
	 */
	private void println(String forGrp, String forThread, byte kind, String msg)
	{
		println(getProxyContext(forGrp, forThread, kind), msg);
	}

	private void println(String thread, String msg)
	{
		// The timestamp is taken when the entry is delivered, not when the caller built the
		// message.
		println(thread, msg, System.currentTimeMillis());
	}

	/**
	 * Delivers the message to the logging emitter.
	 *
	 * @param  thread the thread identity string for the entry.
	 * @param  msg the message to be recorded
	 * @param  aTimeStamp the timestamp to record
	 */
	private void println(String thread, String msg, long aTimeStamp)
	{
		emitter.add(thread, msg, aTimeStamp, timestampType);
	}

	/**
	 * Utilty method to get just the classname of the class that is referenced
	 * by the supplied object, class or class name.
	 *
	 * @param src the object whose vanilla classname we retrieve.
	 *
	 * @return the extracted classname or <tt>&quot;N/A&quot;</tt> if
	 *         <tt>src</tt> is <tt>null</tt>.
	 */
	private String getClassName(Object src)
	{
		// A null source yields "N/A" rather than failing, so every attributed message still gets a
		// class part.
		if (src == null)
		{
			return "N/A";
		}
		else
		{
			String full;
			if (src instanceof String)
			{
				full = (String)src;
			}
			else if (src instanceof Class)
			{
				full = ((Class)src).getName();
			}
			else
			{
				full = src.getClass().getName();
			}

			// When there is no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
			// Nested classes keep their "$" part, e.g. "java.util.Map$Entry" becomes "Map$Entry".
			int loc = full.lastIndexOf(".");
			return full.substring(loc + 1);
		}
	}

	/**
	 * Creates the context for a log entry from the calling thread's group
	 * and thread name, as enabled by the masks for the given kind.
	 *
	 * @param  kind the type of the log message that was originally requested.
	 *         This is used to see whether the context should be extracted.
	 *
	 * @return &quot;group.thread&quot;, &quot;group&quot;,
	 *         &quot;thread&quot; or <tt>null</tt> if there is no context.
	 */
	private String getThreadContext(byte kind)
	{
		String threadGroupNm = null;
		String threadNm = null;

		// if BOTH the thread group and the thread have their respective masks
		// enabled, request them both
		if (((showThreadGroup & showThread) & kind) != 0)
		{
			Thread thr = Thread.currentThread();
			ThreadGroup grp = thr.getThreadGroup();
			threadNm = thr.getName();
			if (grp != null)
			{
				threadGroupNm = grp.getName();
			}
		}
		else
		{
			// check each variant that was not satisfied above by ANDing
			// the masks
			if ((showThreadGroup & kind) != 0)
			{
				ThreadGroup grp = Thread.currentThread().getThreadGroup();
				if (grp != null)
				{
					threadGroupNm = grp.getName();
				}
			}
			else if ((showThread & kind) != 0)
			{
				threadNm = Thread.currentThread().getName();
			}
		}

		// Empty names are treated as absent.
		if ((threadGroupNm != null) && threadGroupNm.equals(""))
		{
			threadGroupNm = null;
		}

		if ((threadNm != null) && threadNm.equals(""))
		{
			threadNm = null;
		}

		if ((threadGroupNm != null) && (threadNm != null))
		{
			// For example, group "main" with thread "worker-1" gives "main.worker-1".
			return threadGroupNm + "." + threadNm;
		}
		else if ((threadGroupNm != null))
		{
			return threadGroupNm;
		}
		else if ((threadNm != null))
		{
			return threadNm;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Creates the context for a log entry from the supplied thread group and
	 * thread names, as enabled by the masks for the given kind.
	 *
	 * @param  kind the type of the log message that was originally requested.
	 *         This is used to see whether the context should be extracted.
	 *
	 * @return the context bracketed with '[' and ']', or <tt>null</tt> if
	 *         there is no context.
	 */
	private String getProxyContext(String forGrp, String forThread, byte kind)
	{
		// Each name is dropped on its own mask bit. Unlike the thread context, empty names are
		// kept, so group "" with thread "t" gives "[.t]".
		if ((kind & showThreadGroup) == 0)
		{
			forGrp = null;
		}

		if ((kind & showThread) == 0)
		{
			forThread = null;
		}

		// now build up the header INCLUDING the delimiters
		if ((forGrp != null) && (forThread != null))
		{
			// The char '[' plus a String makes string concatenation, e.g. "[grp.t1]".
			return '[' + forGrp + '.' + forThread + ']';
		}
		else if (forGrp != null)
		{
			return '[' + forGrp + ']';
		}
		else if (forThread != null)
		{
			return '[' + forThread + ']';
		}
		else
		{
			return null;
		}
	}
}
