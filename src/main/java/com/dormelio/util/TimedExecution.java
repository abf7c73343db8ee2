package com.dormelio.util;

import java.util.Date;

/**
 * Runs scheduled Runnables on a single daemon thread, which is created by the first addRunnable.
 */
public class TimedExecution implements Runnable
{
    private TimerQueue timerQueue = new TimerQueue();
    private Thread timerThread = null;

    /**
     * Remove the specified Runnable with the specified UID from the execution
     * queue. If not found, routine just returns.
     *
     * @param UID the same object reference that was used in addRunnable()
     */
    public void removeRunnable(Object UID)
    {
        // Removal never starts the thread.
        timerQueue.remove(UID);
    }

    /**
     * Create a new timer task. The specified Runnable's run method will be
     * executed by the timer thread at the specified time.
     *
     * @param scheduleTime Date object, specifying the time at which to execute the Runnable
     * @param UID          The object that uniquely identifies this Runnable. This object should
     *                     provide a reasonable implementation of the equals() method - most commonly the Runnable
     *                     itself (e.g. the "this" object).
     * @param run          The Runnable to execute
     */
    public void addRunnable(Date scheduleTime, Object UID, Runnable run)
    {
        // The thread is started before the first entry is queued.
        threadCheck();

        try
        {
            timerQueue.addRunnable(scheduleTime, UID, run);
        }
        catch (Exception ex)
        {
            // Queue failures are logged, not thrown to the caller.
            Debug.exception(this, "addRunnable", ex, true);
        }
    }

    /**
     * This Runnable runs forever in a thread. It is started when the first Runnable
     * is scheduled.
     *
     * @see com.dormelio.util.TimerQueue
     */
    public void run()
    {
        // Just hang around and service the queue until we are told to go
        TimerQueue myQueue = timerQueue;
        while (myQueue.run()) ;
    }

    private void threadCheck()
    {
        // Read once without locking for the common case. It is checked again under the lock so
        // only one thread is ever created.
        Thread thread = timerThread;

        if (thread != null)
            return;

        Debug.lockEnter(this, "threadCheck", null, this);
        {
            synchronized (this)
            {
                if (timerThread == null)
                {
                    timerThread = new Thread(this, "TimedExecution");
                    // Daemon, so pending tasks do not keep the JVM alive.
                    timerThread.setDaemon(true);
                    timerThread.start();
                }
            }
        }
        Debug.lockLeave(this, "threadCheck", null, this);
    }

    /**
     * Shut down the queue (and its thread).
     */
    public void shutdown()
    {
        // timerThread stays set, so a later addRunnable does not start a new thread.
        timerQueue.shutdown();
    }
}
