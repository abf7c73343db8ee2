package com.dormelio.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is the one interface for message, log, error, and exception
 * reporting.  The initialize method should be called when the program starts.
 *
 * <P>Messages may be logged with the following methods:</P>
 * <UL>
 * <LI>message(msg)</LI>
 * <LI>message(src, method, msg)</LI>
 * <LI>proxyMessage(grp, thread, msg)</LI>
 * <LI>proxyMessage(grp, thread, src, method, msg)</LI>
 * </UL>
 *
 * <P> Error messages use the same source identification method as messages,
 * but should be used in the context of catch to track known problems:</P>
 * <UL>
 * <LI> error(msg)</LI>
 * <LI> error(src, method, msg)</LI>
 * <LI> proxyError(grp, thread, msg)</LI>
 * <LI> proxyError(grp, thread, src, method, msg)</LI>
 * </UL>
 *
 * <P> Exceptions messages use the same source identification method as
 * messages, but should be used to handle known exceptions where a logged
 * trace may help to track the error:</P>
 * <UL>
 * <LI> exception(src, method, ex, trace)</LI>
 * <LI> exception(src, method, ex, trace, msg)</LI>
 * <LI> proxyException(grp, thread, src, method, ex, trace)</LI>
 * <LI> proxyException(grp, thread, src, method, ex, trace, msg)</LI>
 * </UL>
 *
 * <P> Output to either the console, log file, or both is controlled with:</P>
 * <UL>
 * <LI> isLoggingToConsole(): checks console output.</LI>
 * <LI> setLoggingToConsole(boolean): enable/disable JVM console mode.</LI>
 * <LI> isLoggingToFile(): checks logging to a file.</LI>
 * <LI> setLoggingToFile(boolean): enable/disable file logging mode.</LI>
 * <LI> setDestination(byte): used to set the destination to a
 *     combination of DEST_CONSOLE or DEST_FILE (aka both).</LI>
 * </UL>
 *
 * <P> The current log file may be controlled with <CODE>getLogFile</CODE> and
 * <CODE>setLogFile</CODE>.  Setting the log file will enable file logging.</P>
 *
 * <P> The system output and error streams are replaced with tap streams that
 * retain recent output in a history buffer and copy it to the log file.</P>
 *
 * <P> The default LogSupport instance emits information using a single
 * Thread instance to ensure that the order of messages as shown in the Java
 * console exactly matches that of the log files.</P>
 */
public abstract class LogSupport
    implements LogConstants
{
    /** Set the default history buffer to 50 lines. */
    private static final int DFT_HISTORY_LEN = 50;

    /** Retains the last few lines for display and capture. */
    private static final HistoryBuffer history
        = new HistoryBuffer(DFT_HISTORY_LEN);

    /** Stream to use when accessing the original System.out directly. */
    private static final PrintStream sysOut = System.out;

    /** Stream to use when accessing the original System.err directly. */
    private static final PrintStream sysErr = System.err;

    /** Tap to monitor output and retain the last few lines. */
    private static final PrintStreamTap outTap
        = new PrintStreamTap(sysOut, history);

    /** Tap to monitor errors and retain the last few lines. */
    private static final PrintStreamTap errTap
        = new PrintStreamTap(sysErr, history);

    /** Defaults the destination to be to only the console. */
    private static byte destination = DEST_CONSOLE;

    /** Set the current log file. */
    private static File logFile = null;

    /** Set the initial log file suffix name. */
    private static String fileSuffix = null;

    /** Set the stream used for logging to a file. */
    private static PrintStream logStrm = null;

    /** Set the roll-over length. */
    private static long maxLogLen = -1;

    /** The one Logger instance. */
    private static Logger instance = null;

    /** The default one-thread log emitter. */
    private static LogEmitter dftEmitter = null;

    //--------------------------------------------------------------------------
    // Static initialization

    // Replace the standard System output and error stream with a tap stream
    // that provides helpful features.
    static {
        // Installs the taps that copy all console output into history and any log file. sysOut and
        // sysErr are declared above this block, so they hold the original streams.
        System.setOut(outTap);
        System.setErr(errTap);
    }

    /**
     * Initialize the support by creating the Logger instance.  This
     * method may be called multiple times, but will only allocate memory, etc. at the
     * original call.
     */
    public static void initialize()
    {
        // Make sure the configured reporter is loaded.
        ExTRASupport.isExtraConfigured();
        // isExtraConfigured is called first only to force ExTRASupport's static setup, including
        // handler registration, before the logger exists.
        createInstance();
    }

    /**
     * Shutdown the instance.
     */
    public static void terminate()
    {
        // instance and dftEmitter are left set, so a later initialize will not start a new
        // emitter.
        stopInstance();
    }

    /**
     * Get the original stream used by the system output stream.
     *
     * @return the original output stream used by System.out.
     */
    public static PrintStream getSystemOut()
    {
        return sysOut;
    }

    /**
     * Get the original stream used by the system error stream.
     *
     * @return the original output stream used by System.err
     */
    public static PrintStream getSystemErr()
    {
        return sysErr;
    }

    //--------------------------------------------------------------------------
    // Destination modes

    /**
     * Return a byte with flags that indicate where the output is currently
     * being logged.
     *
     * @return log destination = DEST_NONE, DEST_FILE, DEST_CONSOLE or DEST_BOTH
     */
    public static byte getDestination()
    {
        return destination;
    }

    /**
     * Determine if log messages are being sent to the console.
     *
     * @return <CODE>true</CODE> if the console flag is set.
     */
    public static boolean isLoggingToConsole()
    {
        return (destination & DEST_CONSOLE) == DEST_CONSOLE;
    }

    /**
     * Set if log messages should go to the console.  This will also set
     * the destination mode so that <CODE>getDestination</CODE> will properly
     * indicate how the log will be output.
     *
     * @param b logging to the console should be enabled.
     */
    public static synchronized void setLoggingToConsole(boolean b)
    {
        byte oldDest = destination;

        if (b) {
            destination |= DEST_CONSOLE;
        }
        else {
            destination &= ~DEST_CONSOLE;
        }

        // Echoing is changed only when the console bit actually changes.
        if (destination != oldDest) {
            outTap.setEchoing(isLoggingToConsole());
            errTap.setEchoing(isLoggingToConsole());
        }
    }

    /**
     * Determine if log messages are also being sent to a log file.
     *
     * @return <CODE>true</CODE> if logging should be sent to a log file.
     */
    public static boolean isLoggingToFile()
    {
        // This checks logStrm because it is used for log roll-over.  Checking
        // this value ensures that roll-over only occurs when a file is actually
        // in use.
        return (destination & DEST_FILE) == DEST_FILE
            && logStrm != null;
    }

    /**
     * Set if logging should be sent to a log file.
     *
     * @param b logging to a file should be enabled.
     */
    public static synchronized void setLoggingToFile(boolean b)
    {
        if (b) {
            destination |= DEST_FILE;
        }
        else {
            destination &= ~DEST_FILE;
            // Turning file logging off also closes and untaps the current stream. Turning it on
            // does not reopen one; setLogFile does that.
            closeLogStream();
        }
    }

    /**
     * Set the current log output destination.
     *
     * @param dest the requested log output destination.
     */
    public static synchronized void setDestination(byte dest)
    {
        // Only the flags change here; no stream is opened, closed or re-echoed.
        destination = dest;
    }

    //--------------------------------------------------------------------------
    // Log file

    /**
     * Get the current log file.
     *
     * @return the current log file.
     */
    public static File getLogFile()
    {
        return logFile;
    }

    /**
     * Get the stream used for logging to a file.
     *
     * @return the current stream for the log file contents.
     */
    public static PrintStream getLogStream()
    {
        return logStrm;
    }

    /**
     * Set up the log file to append to the given file and roll it over
     * at the default length.  Rolled files are renamed in the format
     * base.date-time.suffix.
     *
     * @param f the file to tap and roll.
     *
     * @throws IOException if the file could not be opened for writing.
     */
    public static void setLogFile(File f)
        throws IOException
    {
        setLogFile(f, DFT_LOG_LENGTH);
    }

    /**
     * Set up the log file to use the given file name with the given max
     * roll over length.
     *
     * @param f the file to tap and roll.
     * @param rollOverLen the maximum length before rolling off the
     *                    current file and starting a new one.
     *
     * @throws IOException if the file could not be opened for writing.
     */
    public static synchronized void setLogFile(File f, long rollOverLen)
        throws IOException
    {
        // Setting the same file again keeps the open stream and its roll-over length unchanged;
        // a closed stream is opened again.
        if (f == logFile && logStrm != null) {
            return;
        }
        else if (f != null && f.equals(logFile) && logStrm != null) {
            return;
        }

        FileOutputStream str = null;
        PrintStream print = null;

        if (f != null) {
            f = f.getCanonicalFile();
            // The new file is opened before the old stream is closed, so if opening throws, the
            // previous log file stays active. Data is appended to an existing file.
            str = new FileOutputStream(f, true);
            print = new PrintStream(str);
        }

        // Close any open file stream.
        closeLogStream();

        // Save the new settings.
        logFile = f;
        // A value of zero or less disables rotation, because checkAndRotate requires maxLogLen >
        // 0.
        maxLogLen = rollOverLen;

        if (f == null) {
            return;
        }

        setLogStream(print);

        // The suffix is the text after the last dot, so "app.log" gives "log" and "app" gives
        // null. rename uses it to place the date.
        String name = f.getName();
        int dot = name.lastIndexOf('.');

        if (dot >= 0) {
            fileSuffix = name.substring(dot + 1);
        }
        else {
            fileSuffix = null;
        }

        // If there is a file set a destination.  If a file was set, it should
        // be logged somewhere.
        destination |= DEST_FILE;
    }

    // Set the current stream for logging console output to a file.
    private static void setLogStream(PrintStream strm)
    {
        // Close and existing stream, then save the new stream
        closeLogStream();
        // The file receives everything written to System.out and System.err through the taps.
        logStrm = strm;

        // Log all outputs to file.
        addSystemTap(strm);
    }

    /**
     * Clear the currently set log file if it is active.
     */
    public static synchronized void clearLogFile()
    {
        closeLogStream();

        logFile = null;
        fileSuffix = null;

        // Eliminate file logging if it is current.
        destination &= ~DEST_FILE;
    }

    // Ensure the stream is closed, but only if it is currently open.
    private static void closeLogStream()
    {
        if (logStrm != null) {
            // The stream is untapped before closing so the taps stop writing to it.
            removeSystemTap(logStrm);
            logStrm.close();
            logStrm = null;
        }
    }

    /**
     * Check and rotate the file should that be necessary.  This is called
     * immediately prior to actually logging a file to ensure that the file size
     * limit is maintained.
     *
     * @param msgLen the estimated length of the message to output to the log file.
     */
    public static void checkAndRotate(int msgLen)
    {
        // This quick check avoids taking the class lock when no log file is open.
        if (!isLoggingToFile()) {
            return;
        }

        synchronized (LogSupport.class) {
            // The file's current size plus the estimate is checked. For example, with a 2000000
            // limit and a 1999990-byte file, a 15-character entry triggers rotation first.
            if (maxLogLen > 0 && logFile.length() + msgLen >= maxLogLen) {
                rotateLogs();
            }
        }
    }

    // Close the log file and open a new one to "roll it off",
    private static void rotateLogs()
    {
        if (logFile == null) {
            return;
        }

        // Nothing to roll over when no stream is open.
        if (logStrm == null) {
            return;
        }

        // Close the current log file stream.
        closeLogStream();

        // Move the current file aside under a dated name.
        rename(logFile, fileSuffix);

        // Open a new log file.
        FileOutputStream str = null;

        try {
            str = new FileOutputStream(logFile.getCanonicalPath(), true);
            setLogStream(new PrintStream(str));
        }
        catch (Exception ex) {
            System.err.println("Unable to reopen"
                + " log file after rotation.\n  "
                + ex.getMessage());

            // Unable to open the new file.  Terminate logging to file.
            closeLogStream();
            // After a failed reopen, file logging stops: with logFile null and no stream,
            // isLoggingToFile is false and rotation is disabled.
            maxLogLen = -1;
            logFile = null;

            if (str != null) {
                try {
                    str.close();
                }
                catch (Throwable ignored) {
                }
            }
        }
    }

    // Rename the file by inserting the current date and time before
    // its suffix.
    private static void rename(File logfile, String suffix)
    {
        String name = logfile.getName();
        String base;

        if (suffix != null) {
            String tail = "." + suffix;

            // A name that does not end in the saved suffix gets the date appended at the end
            // instead. For example, "app.log" becomes "app.<date>.log".
            if (name.endsWith(tail)) {
                base = name.substring(0, name.length() - tail.length());
            }
            else {
                base = name;
                suffix = null;
            }
        }
        else {
            base = name;
        }

        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        String dt = fmt.format(new Date());
        String nextName;

        if (suffix != null) {
            nextName = base + "." + dt + "." + suffix;
        }
        else {
            nextName = base + "." + dt;
        }

        File nextFile = new File(logfile.getParent(), nextName);

        // A failed rename is only reported, so the reopened stream appends to the same unrenamed
        // file.
        if (!logfile.renameTo(nextFile)) {
            System.err.println("rename failed");
        }
    }

    //--------------------------------------------------------------------------
    // Tap streams

    /**
     * Add the given stream as a tap of the system output and error streams.
     *
     * @param strm the stream to receive a copy of the system output.
     */
    public static void addSystemTap(PrintStream strm)
    {
        // The same stream is added to both taps, so output and error lines are interleaved in it.
        outTap.addTap(strm);
        errTap.addTap(strm);
    }

    /**
     * Remove the given stream as a tap of the system output and error
     * streams.
     *
     * @param strm the stream previously added with addSystemTap.
     */
    public static void removeSystemTap(PrintStream strm)
    {
        outTap.removeTap(strm);
        errTap.removeTap(strm);
    }

    /**
     * Get the current history buffer.  The first entry will appear first,
     * and the most recent will appear last, each followed by a line
     * separator.
     */
    public static String getHistory()
    {
        // Each line gets a "\n". An empty history gives "", which leads postExTRA to omit the
        // "console" field.
        StringBuilder buf = new StringBuilder();
        String[] data = history.getAll();

        for (int ix = 0; ix < data.length; ++ix) {
            buf.append(data[ix]);
            buf.append("\n");
        }

        return buf.toString();
    }

    /**
     * Copy the most recent set of log messages to the given stream.  If the
     * stream is currently tapped using one of the publicly returned streams,
     * the untapped version will be used to re-emit the saved entries.
     *
     * @param strm the stream to resend the most recent entries to.
     */
    public static void replayHistory(PrintStream strm)
    {
        // A tap is swapped for its underlying stream so the replayed lines are not captured into
        // the history a second time.
        if (strm == outTap) {
            strm = outTap.getSourceStream();
        }
        else if (strm == errTap) {
            strm = errTap.getSourceStream();
        }

        if (strm == null) {
            return;
        }

        String[] data = history.getAll();

        for (int ix = 0; ix < data.length; ++ix) {
            strm.println(data[ix]);
        }
    }

    /**
     * Send message to the stream.
     */
    public static void log(String msg)
    {
        getInstance().log(msg);
    }

    /**
     * Send proxy message to the stream.
     */
    public static void proxyLog(String forGrp, String forThread, String msg)
    {
        getInstance().log(forGrp, forThread, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void log(Object src, String method, String msg)
    {
        getInstance().log(src, method, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void proxyLog(String forGrp, String forThread,
                                Object src, String method, String msg)
    {
        getInstance().proxyLog(forGrp, forThread, src, method, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void message(String msg)
    {
        getInstance().message(msg);
    }

    /**
     * Send proxy message to the stream.
     */
    public static void proxyMessage(String forGrp, String forThread, String msg)
    {
        getInstance().proxyMessage(forGrp, forThread, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void message(Object src, String method, String msg)
    {
        getInstance().message(src, method, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void message(Object src, String method, String msg, long time)
    {
        getInstance().message(src, method, msg, time);
    }

    /**
     * Send message to the stream.
     */
    public static void proxyMessage(String forGrp, String forThread,
                                    Object src, String method, String msg)
    {
        getInstance().proxyMessage(forGrp, forThread, src, method, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void error(String msg)
    {
        getInstance().error(msg);
    }

    /**
     * Send proxy message to the stream.
     */
    public static void proxyError(String forGrp, String forThread, String msg)
    {
        getInstance().proxyError(forGrp, forThread, msg);
    }

    /**
     * Send message to the stream.
     */
    public static void error(Object src, String method, String msg)
    {
        getInstance().error(src, method, msg);
    }

    /**
     * Send proxy message to the stream.
     */
    public static void proxyError(String forGrp, String forThread,
                                  Object src, String method, String msg)
    {
        getInstance().proxyError(forGrp, forThread, src, method, msg);
    }

    /**
     * Send exception log message with optional trace.
     */
    public static void exception(Object src, String method, Throwable ex, boolean trace)
    {
        getInstance().exception(src, method, ex, trace);
    }

    /**
     * Send proxy error log message with optional trace.
     */
    public static void proxyException(String forGrp, String forThread,
                                      Object src, String method, Throwable ex, boolean trace)
    {
        getInstance().proxyException(forGrp, forThread, src, method, ex, trace);
    }

    /**
     * Send exception log message with optional trace.
     */
    public static void exception(Object src, String method, Throwable ex,
                                 boolean trace, String msg)
    {
        getInstance().exception(src, method, ex, trace, msg);
    }

    /**
     * Send exception log message with optional trace.
     */
    public static void proxyException(String forGrp, String forThread,
                                      Object src, String method, Throwable ex,
                                      boolean trace, String msg)
    {
        getInstance().proxyException(forGrp, forThread, src, method, ex, trace, msg);
    }

    /**
     * Get the one instance of the logger using this support class.
     *
     * @return the Logger instance.
     */
    public static Logger getInstance()
    {
        // The cheap unlocked check avoids locking on every call; createInstance repeats the check
        // under the lock.
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    public static LogEmitter getEmitter()
    {
        if (instance == null) {
            createInstance();
        }

        return dftEmitter;
    }

    /**
     * The method is synchronized and rechecks instance so concurrent first calls create exactly
     * one emitter and logger.
     */
    private synchronized static void createInstance()
    {
        // Synchronized so that only a single emitter and logger are created.
        if (instance == null) {
            dftEmitter = new LogEmitter();
            instance = new Logger(dftEmitter);
        }
    }

    private static synchronized void stopInstance()
    {
        if (dftEmitter != null) {
            dftEmitter.terminate();
        }
    }
}
// END: LogSupport
