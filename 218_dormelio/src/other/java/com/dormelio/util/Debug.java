package com.dormelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides a central place to house debugging methods.
 */
public final class Debug
{
    /**
     * Hook called before entering a synchronized block, paired with
     * {@link #lockLeave lockLeave}. Does nothing.
     *
     * @param src     reference to the instance that owns the lock
     * @param method  the method name this call is placed in
     * @param lockNm  the name of the lock field
     * @param lock    the actual lock object
     */
    public static void lockEnter(Object src, String method, String lockNm,
                                 Object lock)
    {
    }

    /**
     * Hook called after leaving a synchronized block, paired with
     * {@link #lockEnter lockEnter}. Does nothing.
     *
     * @param src     reference to the instance that owns the lock
     * @param method  the method name this call is placed in
     * @param lockNm  the name of the lock field
     * @param lock    the actual lock object
     */
    public static void lockLeave(Object src, String method, String lockNm,
                                 Object lock)
    {
    }

    /**
     * Uses the getStackTrace(..., PrintWriter) method to generate a stack trace
     * for a throwable as a string.
     *
     * @param throwable exception from which stack trace is to be obtained
     */
    public static String getStackTrace(final Throwable throwable)
    {
        StringWriter writer = null;
        PrintWriter printer = null;

        try
        {
            // 2048 is only the starting capacity; the buffer grows for longer traces.
            writer = new StringWriter(2048);
            printer = new PrintWriter(writer);

            // process the stack trace
            String err = getStackTrace(throwable, printer);

            // flush the errors and return the message (or the trace)
            if (err != null)
            {
                // Each flush is guarded so that a failure while flushing cannot hide the error
                // message.
                try
                {
                    printer.flush();
                }
                catch (Throwable ignore)
                {
                }

                try
                {
                    writer.flush();
                }
                catch (Throwable ignore)
                {
                }

                // The error message is returned in place of whatever partial trace was written.
                return err;
            }

            printer.flush();
            return writer.toString();
        }
        catch (OutOfMemoryError oome)
        {
            // When the trace itself is the out-of-memory error, a constant string is returned
            // without calling toString on it.
            if (throwable instanceof OutOfMemoryError)
            {
                return "Out-of-memory";
            }
            else
            {
                return "Out-of-memory: processing " + throwable;
            }
        }
        catch (Throwable t)
        {
            return "Exception (" + t + ") encountered while processing: " +
                throwable;
        }
    }

    /**
     * Prints the throwable and the stack traces of its causes into the
     * PrintWriter. Each individual trace is guarded so that as much as
     * possible is printed.
     *
     * @param throwable exception from which stack trace is to be obtained
     * @param printer   the print writer in which to place the stack trace
     * @return string message if error occurred during stack trace, otherwise null
     */
    public static String getStackTrace(final Throwable throwable,
                                       final PrintWriter printer)
    {
        try
        {
            // write pre-trace banner
            printer.print("Exception Trace - ");

            // write the immediate trace
            try
            {
                // Each trace is guarded separately so a failing printStackTrace does not stop the
                // cause traces that follow.
                throwable.printStackTrace(printer);
            }
            catch (Throwable t)
            {
                printer.println("Exception (" + t +
                    ") encountered while tracing " + throwable);
            }

            // cycle and process each wrapped exception
            Throwable w = throwable.getCause();
            // Walks the whole cause chain. printStackTrace may already include causes, so a cause
            // can appear more than once.
            while (w != null)
            {
                printer.print("Target Exception Trace - ");
                try
                {
                    w.printStackTrace(printer);
                }
                catch (Throwable t)
                {
                    printer.println("Exception (" + t +
                        ") encountered tracing wrapped exception " + w);
                }

                // process the next throwable
                w = w.getCause();
            }
        }
        catch (OutOfMemoryError oome)
        {
            if (throwable instanceof OutOfMemoryError)
            {
                return "Out-of-memory(PrintWriter)";
            }
            else
            {
                return "Out-of-memory: printing " + throwable;
            }
        }
        catch (Throwable t)
        {
            return "Exception (" + t + ") encountered while printing: " +
                throwable;
        }

        // Null tells the caller the full trace was written to the printer.
        return null;
    }
}
