package com.dormelio.util.log;

import com.dormelio.util.WorkerThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This thread emits the logger output in sequential order.
 */
public class LogEmitter
    implements Runnable
{
    /** Used to support offset padding for multi-line log messages. */
    private static final String WHITESPACE = "                                ";

    /** The one thread processing all log entries to guarantee sequential order. */
    private final Thread processor;

    /** Set false if the thread should die. */
    private boolean running = false;

    /** Used to lock the message queue and lock access. */
    private final Object lock = new Object();

    /** Set true when the emitter should terminate. */
    private boolean terminal = false;

    /** The doubly-linked list of entries to emit. */
    private LogEntry head = null;
    private LogEntry tail = null;

    /**
     * Create the one worker thread used for processing all log entries.
     */
    LogEmitter()
    {
        // As a daemon, this thread does not keep the JVM alive, so entries still queued at exit
        // may never be printed.
        processor = new WorkerThread(this, "Default LogEmitter");
        processor.setDaemon(true);
        processor.start();
    }

    /**
     * Set that the queue should be terminated and to stop processing.
     * New entries are ignored once this has been called.
     */
    void terminate()
    {
        synchronized (lock) {
            terminal = true;
            // Wakes a waiting getNextEntry so it can see the terminal state without waiting out
            // its timeout.
            lock.notify(); // Wake the worker
        }
    }

    /**
     * Add the given message entry to the logger queue for eventual
     * output to the Java console and optionally to an open log file.
     *
     * @param context the message prefix context.
     * @param message the content of the message.
     * @param time the time the entry was logged.
     * @param mode the timestamp mode.
     */
    void add(String context, String message, long time, byte mode)
    {
        // Built before taking the lock to keep the time the lock is held short.
        LogEntry e = new LogEntry(context, message, time, mode);

        synchronized (lock) {
            // Ignore all new messages if there's no one to read them.
            if (terminal) {
                return;
            }

            // Append the entry to the tail of the queue.
            if (tail == null) {
                tail = e;
                head = e;
            }
            else {
                e.prev = tail;
                tail.next = e;
                tail = e;
            }

            // Wakes the worker if it is waiting in getNextEntry.
            lock.notify(); // Allow processing
        }
    }

    /**
     * Get the next available log entry for processing.  This method will
     * wait for a while if the list is currently empty.
     *
     * @return the next available log entry or null if none is available.
     */
    private LogEntry getNextEntry()
    {
        synchronized (lock) {
            // The timed wait rechecks the conditions at least every 5 seconds even if no notify
            // arrives.
            while (head == null && !terminal
                && !Thread.currentThread().isInterrupted()) {
                try {
                    lock.wait(5000); // Allow regular checks to stay alive.
                }
                catch (InterruptedException intx) {
                    terminal = true;
                }
            }

            // Check if the thread has been interrupted.
            if (Thread.currentThread().interrupted()) {
                // interrupted() also clears the interrupt status; an interrupt is treated as a
                // shutdown request.
                terminal = true;
            }

            if (head == null) {
                // Ensure the worker finished.
                if (terminal) {
                    // Cleared only once the queue is empty, so entries queued before terminate are
                    // still emitted.
                    running = false; // Quickest fail action.
                }

                return null;
            }
            else {
                LogEntry e = head;

                // Unlinks the head and leaves tail null when the queue becomes empty, keeping
                // add's empty-queue test on tail valid.
                head = e.next;
                e.next = null;

                if (head != null) {
                    head.prev = null;
                }
                else {
                    tail = null;
                }

                return e;
            }
        }
    }

    /**
     * Worker thread to process all log entries and emit to
     * the appropriate location.  Note that since this is the
     * base Logger emitting system error, the<CODE>printStackTrace</CODE>
     * is used for error reporting.
     */
    @Override
    public void run()
    {
        StringBuilder buf = new StringBuilder();

        try {
            running = true;

            while (running) {
                LogEntry cur = getNextEntry();

                // A null entry happens on a wait timeout or at shutdown; the loop just polls again
                // while running is true.
                try {
                    if (cur != null) {
                        cur.emit(buf);
                    }
                }
                catch (Throwable t) {
                    // One failing entry is reported and skipped without stopping the worker
                    // thread.
                    t.printStackTrace();
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            System.err.println("Logging terminated: "
                + Thread.currentThread());
        }
    }

    /**
     * Used internally to store and emit block log messages.
     */
    private static class LogEntry
        implements LogConstants
    {
        private LogEntry prev = null;
        private LogEntry next = null;
        private long logTime = -1;
        private byte timeMode = 0;
        private String context = null;
        private String message = null;

        /**
         * Construct a new log entry for the given log message.
         *
         * @param context the message prefix context.
         * @param message the content of the message.
         * @param time the time the entry was logged.
         * @param mode the timestamp mode.
         */
        LogEntry(String context, String message, long time, byte mode)
        {
            logTime = time;
            timeMode = mode;
            this.context = context;
            this.message = message;
        }

        /**
         * Emit the current log content to the system error stream.
         * This code is single-threaded through the owning queue and always
         * called from a single worker thread.
         */
        void emit(StringBuilder buf)
        {
            buf.setLength(0);

            // A logTime of zero or less means the entry is printed without a timestamp.
            if (logTime > 0) {
                Date date;
                DateFormat fmt;

                switch (timeMode) {
                    case TS_OFF:
                    default:
                        break;

                    case TS_TIME:
                        date = new Date(logTime);
                        fmt = new SimpleDateFormat("HH:mm:ss SSS");
                        buf.append(fmt.format(date));
                        buf.append(" ");
                        break;

                    case TS_DATETIME:
                        date = new Date(logTime);
                        fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                        buf.append(fmt.format(date));
                        buf.append(" ");
                        break;

                    case TS_MILLISECONDS:
                        buf.append(logTime);
                        buf.append(' ');
                        break;
                }
            }

            if (context != null) {
                buf.append(context);
                buf.append(": ");
            }

            // This is the amount to prefix the continuation lines with so that
            // they align directly after the prefix above.
            int prefixLen = buf.length();
            int len = message.length();
            int prefixCount = 1;
            int last = message.indexOf('\n');

            while (last >= 0) {
                prefixCount++;
                last = message.indexOf("\n", last + 1);
            }

            // Estimated size of the whole entry, counting the prefix and one separator per line.
            // For example, context "ctx" with no timestamp gives prefixLen 5; message "a\nb" has 2
            // lines, so the estimate is 3 + 2 * 6 = 15.
            len += prefixCount * (prefixLen + 1);

            // Rotate before emitting so that a message is not split across
            // log files.
            LogSupport.checkAndRotate(len);

            int prev = 0;
            int nl = 0;

            while ((nl = message.indexOf('\n', prev)) >= 0) {
                buf.append(message.substring(prev, nl));
                // System.err is the tap stream installed by LogSupport, so each printed line also
                // reaches the history buffer and any log file.
                System.err.println(buf.toString());
                buf.setLength(0);

                // Pad to the content location.
                for (int i = prefixLen; i > 0;) {
                    // Pads in chunks of the 32-space constant. For example, a prefix of 40 gets 32
                    // spaces and then 8.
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

            // The text after the last newline, or the whole message if it has none, is always
            // printed as a final line.
            buf.append(message.substring(prev));
            System.err.println(buf.toString());
        }

        /**
         * Display this entry properties.
         */
        @Override
        public String toString()
        {
            return "LogEntry: [" + context + "] @" + logTime + " '" + message + "'";
        }
    }

}
// END: LogEmitter
