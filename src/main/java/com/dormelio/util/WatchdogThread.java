package com.dormelio.util;

/**
 * Timed waiter thread that, after the specified delay, interrupts the
 * waiting thread and optionally destroys the process if it is still running.
 */
class WatchdogThread
    extends WorkerThread
{
  private final long timeout;
  private final Thread instigator;
  private final boolean kill;
  private final Process proc;

  WatchdogThread(String name, long timeout, Thread instigator, boolean kill,
      Process proc)
  {
    super(name);
    this.timeout = timeout;
    this.instigator = instigator;
    this.kill = kill;
    this.proc = proc;
  }

  public void run()
  {
    try
    {
      // wait for the designated quantity of time
      Thread.sleep(timeout);

      // This monitor is the one ProcessUtils.waitFor locks before cancelling us, so firing and
      // cancelling cannot overlap.
      synchronized (this)
      {
        // isInterrupted() does not clear the flag. A cancel that arrives after the sleep ends is
        // still seen here.
        if (!isInterrupted())
        {
          instigator.interrupt(); // wake the calling thread

          if (kill)
          {
            if (ProcessUtils.isProcessRunning(proc))
              proc.destroy(); // kill the process
          }
        }
      }
    }
    catch (InterruptedException intx)
    {
      // exit naturally
    }
  }
}
