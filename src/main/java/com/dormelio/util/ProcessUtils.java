package com.dormelio.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides various utilities for manipulating and watching
 * <code>Process</code> objects.
 *
 * @see Process
 */
public class ProcessUtils
{
  /**
   * Interface for background streaming of a <code>Process</code> output
   * or error stream, as fed by a {@link StreamDrainer}.
   *
   * @see StreamDrainer
   */
  public interface OutputHandler
  {
    /**
     * Called to tell the handler to start receiving data. This method
     * will be invoked once at the start of streaming.
     */
    void start();

    /**
     * Called to deliver data from the stream. This is the method that
     * should process the data. Note that this is an event, not a
     * request for a particular number of bytes; no assumption
     * should be made about how much data is provided on each call,
     * except that the first invocation will happen only after
     * {@link #start()} has been called.
     *
     * @param buf   the buffer containing the data (i.e. for reading
     *      the data, use pos and nBytes to index into the buffer)
     * @param pos   the starting read position (inclusive) of the buffer contents
     * @param nBytes    the number of valid bytes in the buffer
     */
    void outputReceived(byte[] buf, int pos, int nBytes);

    /**
     * Called to tell the handler that no more data will be forthcoming.
     */
    void stop();
  }

  /**
   * A thread that copies everything read from an input stream to an
   * {@link OutputHandler}. Useful for capturing the output of a
   * {@link Process} for logging purposes.
   */
  public static class StreamDrainer
    extends WorkerThread
  {
    /**
     * Set once in the constructor; the drainer is the only reader of this stream and closes it
     * when done.
     */
    InputStream istrm = null;
    OutputHandler handler = null;

    /**
     * Create a daemon drainer for the given stream and handler. The
     * thread is not started.
     */
    public StreamDrainer(InputStream is, OutputHandler h)
    {
      super("Process Output Stream Drainer", 6);
      // Daemon, so a drainer blocked on a child that never closes its output does not keep the JVM
      // alive.
      setDaemon(true);
      istrm = is;
      handler = h;
    }

    /**
     * Copies the raw bytes from the <code>InputStream</code> assigned to this
     * instance to the <code>OutputHandler</code> assigned. The method
     * will stop at the end of the stream or when the thread is interrupted.
     */
    public void run()
    {
      // With no stream the handler gets neither start() nor stop().
      if (istrm == null)
        return;

      byte[] buf = new byte[1024];

      try {
        // A null handler still drains the stream; the bytes are read and dropped, which keeps the
        // child from stalling on a full pipe.
        if (handler != null)
          handler.start();

        int nRead = 0;

        for (;;) {
          // Blocks until data arrives; -1 means the child closed this stream.
          if ((nRead = istrm.read(buf)) < 0)
            break;

          if (handler != null && nRead > 0)
            handler.outputReceived(buf, 0, nRead);

          // The interrupt flag is only checked between reads, so an interrupt does not unblock a
          // read already in progress.
          if (Thread.currentThread().isInterrupted())
            break;
        } // for
      }
      catch (EOFException eofx) {
        // swallow stream close exception
      }
      catch (Throwable t) {
        Debug.exception(this, "run", t, true);
      }
      finally {
        try {
          istrm.close();
        }
        catch (IOException iox) {
          // ignored
        }

        // Runs in finally, so stop() follows even when start(), a read or the handler threw.
        if (handler != null)
          handler.stop();
      }
    }

  } // class StreamDrainer

  // This is an OutputHandler that saves its input to a StringBuffer
  // for access by the caller.
  public static class StringOutputHandler
    implements ProcessUtils.OutputHandler
  {
    private StringBuffer result = null;

    /**
     * Package-private, so only this package creates these handlers.
     */
    StringOutputHandler(StringBuffer buf)
    {
      result = buf;
    }

    public void start()
    {
      // no code
    }

    public void outputReceived(byte[] data, int pos, int nBytes)
    {
      // Decodes with the platform default charset, one chunk at a time; a multi-byte character
      // split across two reads is decoded as two broken halves.
      if (result != null && nBytes > 0)
        result.append(new String(data, pos, nBytes));

    }

    public void stop()
    {
      // no code
    }

    /**
     * Returns the entire output captured as a single string.
     */
    public String toString()
    {
      // Gives "" rather than null when no buffer was supplied.
      return result == null ? "" : result.toString();
    }
  }

  /**
   * Runs a command, discarding its output.
   *
   * @param cmd   the command and its arguments
   *
   * @return  the process running the command
   *
   * @throws IOException  if the command cannot be started
   */
  public static Process exec(String[] cmd)
    throws IOException
  {
    Process proc = Runtime.getRuntime().exec(cmd);
    ignoreProcessOutput(proc);
    return proc;
  }

  /**
   * Runs a command and gets its stdout and stderr, as
   * {@link #getProcessOutput(Process, StringBuffer, StringBuffer, long, boolean)}
   * does.
   *
   * @param cmd   the command and its arguments
   * @param out   where to put stdout
   * @param err   where to put stderr
   * @param timeout   amount of milliseconds to wait
   * @param kill  <code>true</code> if the process should be killed if no
   *      definitive exit status is known before the timeout occurs
   *
   * @return  the exit value of the process as long as it finished normally
   *
   * @throws IOException  if the command cannot be started
   */
  public static int exec(String[] cmd,
    StringBuffer out, StringBuffer err, long timeout, boolean kill)
    throws IOException
  {
    return getProcessOutput(Runtime.getRuntime().exec(cmd), out, err, timeout, kill);
  }

  /**
   * Gets stdout and stderr from the given process. The given
   * <code>StringBuffers</code> can be null if the output is to be thrown away.
   *
   * @param proc  the Process to drain
   * @param out   where to put stdout
   * @param err   where to put stderr
   * @param timeout   amount of milliseconds to wait
   * @param kill  <code>true</code> if the process should be killed if no
   *      definitive exit status is known before the timeout occurs
   *
   * @return  the exit value of the new process as long as the process
   *      finished normally (<code>timeout</code> was not reached)
   */
  public static int getProcessOutput(Process proc,
    StringBuffer out, StringBuffer err, long timeout, boolean kill)
  {
    // Process the output:
    OutputHandler outHandler = null;
    OutputHandler errHandler = null;

    // A null buffer leaves its handler null; that stream is drained but its output is discarded.
    if (out != null)
      outHandler = new StringOutputHandler(out);

    if (err != null)
      errHandler = new StringOutputHandler(err);

    StreamDrainer outStrm = new StreamDrainer(proc.getInputStream(), outHandler);
    StreamDrainer errStrm = new StreamDrainer(proc.getErrorStream(), errHandler);
    outStrm.start();
    errStrm.start();

    int status = waitFor(proc, timeout, kill);

    // Once the process has ended, the drainers are joined, within the timeout, so out and err hold
    // all of its output when this returns.
    if (status != Integer.MIN_VALUE) {
      try {
        outStrm.join(Math.max(timeout, 0));
        errStrm.join(Math.max(timeout, 0));
      }
      catch (InterruptedException iex) {
        Thread.currentThread().interrupt();
      }
    }

    return (status);
  }

  /**
   * Variation of  <code>getProcessOutput(Process, StringBuffer,
   * StringBuffer, timeout, true)</code>.
   */
  public static int getProcessOutput(Process proc,
    StringBuffer out, StringBuffer err, long timeout)
  {
    return (getProcessOutput(proc, out, err, timeout, true));
  }

  /**
   * Waits for the given <code>Process</code> to terminate and returns its
   * exit status. This method is used internally but may be useful for other
   * purposes.
   *
   * @param proc  the Process to wait for
   * @param timeout   amount of milliseconds to wait
   * @param kill  <code>true</code> if the process should be killed if no
   *      definitive exit status is known before the timeout occurs
   *
   * @return  the exit status of the given <code>Process</code> as long as it
   *      finished normally (<code>timeout</code> was not reached); if the
   *      wait was interrupted, <code>Integer.MIN_VALUE</code> is
   *      returned
   *
   * @see Process#exitValue()
   * @see Process#destroy()
   */
  public static int waitFor(Process proc, long timeout, boolean kill)
  {
    // we will return MAX_VALUE unless we finish normally:
    int status = Integer.MAX_VALUE;
    Thread timer = null;

    // A timeout of zero or less starts no watchdog, and the wait is unbounded.
    if (timeout > 0) {
      // Enforce the time limit on this process:
      Thread instigator = Thread.currentThread();

      // create other thread
      timer = new WatchdogThread(
        "ProcessUtils Watchdog Thread", // name of the other thread
        timeout,                        // amount of time to wait
        instigator,                     // the thread to interrupt
        kill,                           // whether or not to kill process
        proc );                         // the process to kill
      // Daemon, so a watchdog still sleeping does not keep the JVM alive.
      timer.setDaemon(true);
      timer.start();
    }

    try {
      // The watchdog interrupts this thread on timeout, which ends up here as
      // InterruptedException; any other interrupt gives the same Integer.MIN_VALUE.
      status = proc.waitFor();
    }
    catch (InterruptedException iex) {
      // failed to finish in time
      status = Integer.MIN_VALUE;
    }

    if (timer != null) {
      // Locks the same monitor the watchdog holds while it interrupts us. Either it has already
      // fired, or it is stopped before it can fire.
      synchronized (timer) {
        // Thread.interrupted() also clears a watchdog interrupt that landed after waitFor()
        // returned, so it does not leak to the caller.
        if (timer.isAlive() && !Thread.interrupted()) {
          // stop the timer thread
          timer.interrupt();
        }
      }
    }

    return (status);
  }

  /**
   * This method starts drainer threads to process the output streams associated
   * with the process. Once the process terminates, the threads will
   * stop automatically. This is a handy way to redirect the output to a
   * log file, for example. The method will return immediately after starting
   * the threads, so the process will run in parallel with the caller.
   *
   * @param proc  the Process to drain
   * @param outHandler where to send stdout
   * @param errHandler where to send stderr
   *
   * @see #getProcessOutput
   * @see StreamDrainer
   */
  public static void trackProcessOutput(Process proc,
    OutputHandler outHandler, OutputHandler errHandler)
  {
    // Process the output:
    StreamDrainer outStrm = new StreamDrainer(proc.getInputStream(),
      outHandler);

    // Both streams need their own drainer: a child writing to an unread stderr pipe can block even
    // while stdout is read.
    StreamDrainer errStrm = new StreamDrainer(proc.getErrorStream(),
      errHandler);

    // Returns at once; the drainers end when the child closes its streams.
    outStrm.start();
    errStrm.start();
  }

  /**
   * Drains and discards the output streams of the given process in
   * background threads, also echoing them to the debug log when process
   * output debugging is enabled. The threads will end of their own accord
   * when the process terminates.
   *
   * @param proc  the Process to drain
   */
  public static void ignoreProcessOutput(Process proc)
  {
    if (UtilDebug.PROCESS_OUTPUT.show())
      debugProcessOutput(proc);

    // With debugging on, a second pair of drainers reads the same streams, and each chunk goes to
    // whichever drainer read it.
    ProcessUtils.trackProcessOutput(proc, null, null);
  }

  /**
   * Starts drainer threads that write the output and error streams of the
   * given process to the debug log. The method returns immediately.
   *
   * @param proc  the Process to drain
   */
  public static void debugProcessOutput(Process proc)
  {
    // One handler instance serves both the stdout and the stderr drainer.
    OutputHandler debugOutput = new ProcessUtils.OutputHandler() {
      public void start()
      {
        // no code
      }

      public void outputReceived(byte[] buf, int pos, int nBytes)
      {
        // Locks the shared handler so the two drainer threads log one chunk at a time.
        synchronized (this) {
          Debug.message(new String(buf, pos, nBytes));
        }
      }

      public void stop()
      {
        // no code
      }
    };

    ProcessUtils.trackProcessOutput(proc, debugOutput, debugOutput);
  }

  /**
   * Test if the given <code>proc</code> is still running.
   * This allows a caller to determine if the process
   * is still running without having to handle the
   * <code>IllegalThreadStateException</code> directly
   * or enforce a timeout on
   * <code>Process.waitFor()</code>.
   *
   * @param proc
   *      the <code>Process</code> to test
   * @return <code>true</code> if the process is still running;
   * <code>false</code> otherwise
   */
  public static boolean isProcessRunning(Process proc)
  {
    boolean result = true;

    try
    {
      // exitValue() throws IllegalThreadStateException while the process runs, so returning
      // normally means it has ended.
      proc.exitValue();

      // Didn't throw, so the process is complete.
      result = false;
    }
    catch (IllegalThreadStateException ex)
    {
      // assume still running
    }

    return result;
  } // end isProcessRunning(Process)

}
