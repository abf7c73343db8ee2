/*
 * Runs submitted Runnable requests one at a time, in submission order, on a single daemon thread.
 * invoke appends to a shared list and wakes the loop in run, which removes the head and runs it
 * outside the lock. When the caller asks to wait, the request is wrapped so that, once it finishes
 * or throws, it sets a flag and notifies the caller.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.util.log.LogSupport;

import java.util.LinkedList;

/**
 * The one thread that makes the native audio calls, in the order they are requested. A requester
 * may wait until its request has run.
 */
class NativeWorker extends Thread
{
    /**
     * Shared between callers and the worker, and touched only under its own monitor.
     */
    private final LinkedList<Runnable> requests = new LinkedList<Runnable>();

    NativeWorker()
    {
        super("NativeAudioWorker");
        setDaemon(true);
    }

    /**
     * Queues a request.
     *
     * @param request what to run on this thread
     * @param wait whether to return only once it has run
     */
    void invoke(Runnable request, boolean wait)
    {
        final Object done = new Object();
        // A one-element array lets the wrapper set the flag. It is read and written only under
        // done.
        final boolean[] ran = {false};
        Runnable queued = request;
        if (wait)
        {
            queued = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        request.run();
                    }
                    finally
                    {
                        // In finally, so the waiting caller is released even when the request
                        // throws.
                        synchronized (done)
                        {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                }
            };
        }
        synchronized (requests)
        {
            requests.addLast(queued);
            requests.notifyAll();
        }
        if (wait)
        {
            synchronized (done)
            {
                // The 100 ms timed wait and the isAlive check let the caller return if the thread
                // was never started or has ended, instead of blocking forever.
                while (!ran[0] && isAlive())
                {
                    try
                    {
                        done.wait(100);
                    }
                    catch (InterruptedException ex)
                    {
                        // The request stays queued and may still run later.
                        return;
                    }
                }
            }
        }
    }

    public void run()
    {
        while (!isInterrupted())
        {
            Runnable request;
            synchronized (requests)
            {
                while (requests.isEmpty())
                {
                    try
                    {
                        requests.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        return;
                    }
                }
                request = requests.removeFirst();
            }
            try
            {
                request.run();
            }
            catch (Throwable t)
            {
                // Any Throwable is logged here so one failing request does not end the loop.
                LogSupport.exception(this, "run", t, true);
            }
        }
    }
}
