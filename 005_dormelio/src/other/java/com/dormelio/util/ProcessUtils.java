package com.dormelio.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ProcessUtils
{

    public interface OutputHandler
    {
        /**
         * Called once before any output is received.
         */
        void start();

        /**
         * Called when output is received from the process. This may be
         * called many times during the course of a process run.
         */
        void outputReceived(byte[] data, int pos, int nBytes);

        /**
         * Called once after all output has been received.
         */
        void stop();

    }

    /**
     * Like {@link Process#waitFor()}, but captures any output from the
     * process and returns it in a specified {@link StringBuffer}.
     *
     * @param proc
     *          The Process to wait for.  Cannot be null.
     * @param out
     *          Where to place any standard output received from the
     *          process.  If null, it is ignored.
     * @param err
     *          Where to place any error output received from the
     *          process.  If null, it is ignored.
     * @param timeout
     *          The maximum number of milliseconds to wait for the
     *          process to complete.  If <= 0, then wait forever.  If
     *          this time elapses before the process completes, then
     *          the watchdog thread interrupts this thread and destroys
     *          the process if it is still running.
     * @return
     *          Integer.MIN_VALUE if this thread was interrupted while
     *          waiting, otherwise the exit code of the process.
     */
    public static int getProcessOutput(final Process proc, StringBuffer out, 
                                       StringBuffer err, final long timeout)
    {
        OutputHandler outHandler = null;
        OutputHandler errHandler = null;
        if (out != null)
        {
            outHandler = new StringOutputHandler(out);
        }
        if (err != null)
        {
            errHandler = new StringOutputHandler(err);
        }
        // Both streams are drained before waitFor. A process that fills an unread pipe buffer can
        // block and never exit.
        StreamDrainer outStrm =
            new StreamDrainer(proc.getInputStream(), outHandler);
        StreamDrainer errStrm =
            new StreamDrainer(proc.getErrorStream(), errHandler);
        outStrm.start();
        errStrm.start();

        int status = Integer.MAX_VALUE; 

        Thread timer = null;
        if (timeout > 0)
        {
            final Thread instigator = Thread.currentThread();
            timer = new Thread("ProcessUtils Watchdog Thread")
            {
                @Override
                public void run()
                {
                    try
                    {
                        //synched on this to ensure we don't interrupt 
                        //the instigator thread after it has already exited.
                        Thread.sleep(timeout);
                        // Locks the timer thread object, the same monitor the caller takes after
                        // waitFor, so the interrupt check here and the caller's cancel cannot
                        // interleave.
                        synchronized (this)
                        {
                            // Set when the caller has already finished and cancelled the watchdog.
                            if (! isInterrupted())
                            {
                                // Makes waitFor throw, so the caller returns Integer.MIN_VALUE.
                                // The process is destroyed only if it has not exited.
                                instigator.interrupt();
                                if (isProcessRunning(proc))
                                {
                                    proc.destroy();
                                }
                            }
                        }
                    }
                    catch (InterruptedException intx)
                    {
                        //do nothing
                    }
                }
            };
            
            timer.start();
        }
        
        try
        {   
            status = proc.waitFor();            
        }
        catch (InterruptedException iex)
        {
            // Also returned when something other than the watchdog interrupts this thread. The
            // watchdog is then cancelled below and the process is left running.
            status = Integer.MIN_VALUE;
        }

        if (timer != null)
        {
            synchronized (timer)
            {
                // Thread.interrupted() clears this thread's flag. If the watchdog fired after
                // waitFor returned, its interrupt is absorbed here and not passed to the caller.
                // Otherwise the watchdog is interrupted so it never fires.
                if (timer != null && timer.isAlive() && ! Thread.interrupted())
                {
                    timer.interrupt();
                }
            }
        }

        // When the process has exited, the drainer threads are joined so out and err are complete
        // when this returns.
        if (status != Integer.MIN_VALUE)
        {
            try
            {
                outStrm.join();
                errStrm.join();
            }
            catch (InterruptedException iex)
            {
                Thread.currentThread().interrupt();
            }
        }
        return status;
    }

    /**
     * Will spew any output from the given process to the given handlers
     * in separate threads, and returns immediately.
     */
    public static void trackProcessOutput(final Process proc, 
                                          OutputHandler outHandler, 
                                          OutputHandler errHandler)
    {
        StreamDrainer outStrm =
            new StreamDrainer(proc.getInputStream(), outHandler);
        StreamDrainer errStrm =
            new StreamDrainer(proc.getErrorStream(), errHandler);

        // A null handler still reads and drops the output, so the process is never blocked on that
        // pipe.
        outStrm.start();
        errStrm.start();
    }

    /**
     * Returns true if the given process is running.
     */
    public static boolean isProcessRunning(Process proc)
    {
        boolean result = false;
        try
        {
            // exitValue throws IllegalThreadStateException while the process has not terminated.
            proc.exitValue();
        }
        catch (IllegalThreadStateException ex)
        {
            result = true;
        }
        return result;
    }

    public static class StringOutputHandler implements OutputHandler
    {
        private StringBuffer result = null;
        StringOutputHandler(StringBuffer buf)
        {
            result = buf;
        }
        
        public void start() {}
        
        public void outputReceived(byte[] data, int pos, int nBytes)
        {
            if (result != null)
            {
                if (nBytes > 0)
                {
                    // Each chunk is decoded on its own with the platform default charset.
                    result.append(new String(data, pos, nBytes));
                }
            }
        }

        public void stop() {}

        public String toString()
        {
            return result == null ? "" : result.toString();
        }
    }

    /** 
     * A Thread that consumes content from an InputStream. Closes
     * the given InputStream before returning. Any error on stream
     * reading is reported through Debug.exception.
     */
    public static class StreamDrainer extends Thread
    {
        InputStream istrm = null;
        OutputHandler handler = null;
        
        /** 
         * Create a new drainer that reads from the specified
         * input stream and passes the output to the given handler,
         * which may be null.
         */
        public StreamDrainer(InputStream is, OutputHandler h)
        {
            super("Process Output Stream Drainer");
            istrm = is;
            handler = h;
        }

        public void run()
        {
            // A null stream gets no handler calls at all.
            if (istrm == null)
            {
                return;
            }
            byte[] buf = new byte[1024];
            int nRead;
            try
            {
                if (handler != null)
                {
                    // Inside the try, so stop() still runs if start() or a later handler call
                    // throws.
                    handler.start();
                }
                while (true)
                {
                    nRead = istrm.read(buf);
                    if (nRead < 0)
                    {
                        break;
                    }
                    if (handler != null)
                    {
                        if (nRead > 0)
                        {
                            handler.outputReceived(buf, 0, nRead);
                        }
                    }
                    // Checked only between reads; an interrupt does not end a read that is blocked
                    // on the process.
                    if (isInterrupted())
                    {
                        break;
                    }
                }
            }
            catch (EOFException eofx)
            {
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true);
            }
            finally
            {
                try
                {
                    // Closed even after an error, and before handler.stop().
                    istrm.close();
                }
                catch (IOException e)
                {
                }
                if (handler != null)
                {
                    handler.stop();
                }
            }
        }
    }
}
