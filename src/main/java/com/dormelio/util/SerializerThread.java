package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.lang.reflect.InvocationTargetException;

/**
 * This class encapsulates a thread used by a number of subsystems to serialize
 * code. The subsystems share a single common instance of SerializerThread
 * <p>
 */
public class SerializerThread
{
    private MTPriorityQueue queue = null;
    private long maxIdleTime = -1;
    private long lastAction = System.currentTimeMillis();
    /**
     * Runs when idleTimer fires. It stops the queue only if the queue has been idle for at least
     * half of maxIdleTime. If recent activity means the queue is not stopped, the next invokeLater
     * or invokeAndWait arms the timer again.
     */
    private final Runnable idleAction = new Runnable(){
        public void run()
        {
            // A negative maxIdleTime disables the idler. This is checked again here because the
            // timer may fire after setIdleTime has set a negative value.
            if (maxIdleTime < 0) return;
            if (queue == null) return;

            if (UtilDebug.SERIALIZER_THREAD.show())
            {
                LogSupport.message(this, "run", "Idle for "
                        + getIdleTime());
            }

            // Returns without rescheduling. Only the next queued item arms idleTimer again.
            if (queue.getIdleTime() < (maxIdleTime / 2)) return;

            // If the queue did not stop, another full maxIdleTime passes before it is checked
            // again.
            if (!queue.stopIfIdle())
                idleTimer.scheduleIn(maxIdleTime);
            else
            {
                if (UtilDebug.SERIALIZER_THREAD.show())
                {
                    LogSupport.message(this, "run", "Stopped queue: "
                            + SerializerThread.this);
                }
            }
        }
    };
    private final LightweightTimer idleTimer = new LightweightTimer(idleAction);
    
    
    /** Default constructor - generates a unique name. */
    public SerializerThread()
    {
        // Names run "SerializerThread: 1", "SerializerThread: 2", and so on, from a counter shared
        // by all instances.
        this("SerializerThread: " + ++serialCounter);
    }

    /** Constructor - assigns the specified name to the thread. */
    public SerializerThread(String name)
    {
        this(name,null);
    }

    /** Constructor - assigns the specified name and threadgroup to the thread. */
    public SerializerThread(String name, ThreadGroup grp)
    {
        // Restartable, so a queue stopped by idleAction runs again once work is queued to it.
        queue = new MTPriorityQueue(name, new Processor());
        queue.setRestartable(true);
        if (grp != null) queue.setThreadGroup(grp);
    }

    /** Returns whether the calling thread is this object's processing thread. */
    public boolean isProcessingThread()
    {
        return queue.isProcessingThread();
    }

    /**
     * Sets whether the processing thread should be a "daemon" thread, i.e.
     * whether it can keep the VM running when all other user threads have
     * stopped.
     */
    public void setDaemon(boolean on)
    {
        queue.setDaemon(on);
    }

    /**
     * Returns whether the processing thread is a "daemon" thread, i.e. whether
     * it allows the VM to exit when the last user thread exits.
     */
    public boolean isDaemon()
    {
        return queue.isDaemon();
    }
    
    /**
     * Sets the idle time for this queue - if this serializer has not
     * been used in this number of seconds, it will be suspended.  A value
     * &lt; 0 disables the idler.
     * <p>
     * @param maxIdleSeconds the maximum idle time, in seconds.  If this 
     * serializer is idle for longer than the specified number of seconds, it
     * will be stopped until an item of work is queued to it again.  A value of
     * <0 disables the idle timer, e.g. the queue will remain active.
     */
    public void setIdleTime(int maxIdleSeconds)
    {
        // Seconds to milliseconds, and the 1000L keeps the product a long. For example, 10 gives
        // 10000, and -1 gives -1000, which is still negative, so the idler stays disabled.
        this.maxIdleTime = (maxIdleSeconds * 1000L);
    }

    /**
     * Returns the idle time for this queue, in seconds - if this serializer 
     * has not been used in this number of seconds, it will be suspended.  A 
     * value &lt; 0 indicates the idler is disabled.
     */
    public int getIdleTime()
    {
        // Integer division drops any remainder. After setIdleTime(n) this returns n again.
        return ((int) (maxIdleTime / 1000L));
    }
    
    /** Returns this object in string form, used for logging. */
    public String toString()
    {
        return ((super.toString()) + " maxIdleTime=" + maxIdleTime + "ms queue: " + queue);
    }

    /**
     * Stops the processing thread. Any running invocation will be allowed to
     * run, and future invocations of invokeAndWait/invokeLater will be rejected
     * with an IllegalThreadStateException.
     */
    public void stop()
    {
        // Uses the same monitor as invokeAndWait and invokeLater, so no item can be queued between
        // their enabled check and this stop.
        synchronized(this)
        {
            queue.setEnabled(false);
            queue.stop();
        }
    }

    /**
     * Runs the given runnable, waiting for it to complete, "serially" with
     * other operations using the same serializer thread. If invoked from the
     * runner thread, it executes synchronously (i.e. immediately), if not, it
     * posts a special event on the processing thread and waits until it gets
     * processed.
     * <p>
     * 
     * @param runner the runnable to execute serially with other operations.
     * @throws InvocationTargetException wrapping an exception thrown in the
     *         runner.run() method.
     * @throws IllegalThreadStateException if this object has been stopped. The
     *         application should queue runnables before calling {@link #stop}to
     *         ensure that they get run once and only once.
     * @throws RuntimeException if the item failed to queue.
     */
    public void invokeAndWait(Runnable runner) throws InvocationTargetException
    {
        // Called from the processing thread itself, the runner runs inline. Queuing it would leave
        // that thread waiting on its own item. Exceptions from the runner then propagate as they
        // are, without an InvocationTargetException.
        if (queue.isProcessingThread())
        {
            runner.run();
            return;
        }
        
        QueuedItem item = new QueuedItem(runner, true);

        // The item is locked before it is queued. The processing thread's notify in QueuedItem
        // needs this same monitor, so it cannot happen until item.wait releases it, and the
        // wake-up is not lost.
        synchronized(item)
        {
            // The lock order is always the item, then this. The enabled check and the queuing are
            // atomic with respect to stop().
            synchronized(this)
            {
                if (!queue.isEnabled())
                    throw new IllegalThreadStateException("Processing thread is disabled");
                
                if (!queue.process(item))
                    throw new RuntimeException("Failed to queue action");
                
                lastAction = System.currentTimeMillis();
                // A maxIdleTime of 0 never arms the timer, the same as a negative value.
                if (maxIdleTime > 0) idleTimer.scheduleIn(maxIdleTime);
            }

            // The done flag is rechecked at least every 440 ms, so a spurious wake-up does not end
            // the wait. An interrupt does not end it either.
            while (!item.isCompleted())
                try
                {
                    item.wait(440L);
                }
                catch (InterruptedException iex)
                {
                }
        }

        // A discarded item arrives here as a DiscardedException wrapped in an
        // InvocationTargetException.
        Throwable t = item.getException();
        if (t != null) throw new InvocationTargetException(t);
    }
    
    /**
     * Posts the <code>runner</code> onto the serializer without waiting for it
     * to complete.
     * 
     * @throws IllegalThreadStateException if this object has been stopped. The
     *         application should queue runnables before calling {@link #stop}to
     *         ensure that they get run once and only once.
     */
    public void invokeLater(Runnable runner)
    {
        // Exceptions thrown by this runner are logged by QueuedItem, not thrown to the caller.
        QueuedItem item = new QueuedItem(runner, false);
        synchronized(this)
        {
            if (!queue.isEnabled())
                throw new IllegalThreadStateException("Processing thread is disabled");
            
            queue.process(item);
            lastAction = System.currentTimeMillis();
            if (maxIdleTime > 0)
            {
                idleTimer.scheduleIn(maxIdleTime);
            }
        }
    }

    /** A serial number counter. */
    private static int serialCounter = 0;

    /** Singleton instance of the serializer thread. */
    private static volatile SerializerThread instance = null;
    
    /**
     * Returns whether the calling thread is the common thread's processing
     * thread.
     *
     * @see #isProcessingThread
     */
    public static boolean threadIsProcessingThread()
    {
        // Reads the field once, so the null check and the call use the same object.
        SerializerThread cur = instance;
        
        // Until the common instance exists, no thread can be its processing thread.
        if (cur == null) return false;
        
        return cur.isProcessingThread();
    }
    
    /**
     * Executes a runnable asynchronously on the singleton instance of
     * SerializerThread.  The singleton is initialized if necessary.
     *
     * @see #invokeLater
     */
    public static void threadInvokeLater(Runnable r)
    {
        // Double-checked lazy initialization of the singleton.
        if (instance == null)
        {
            synchronized(SerializerThread.class)
            {
                if (instance == null)
                {
                    SerializerThread st = new SerializerThread("Default Serializer Thread");
                    // Daemon, so the common serializer never keeps the VM alive on its own.
                    st.setDaemon(true);
                    instance = st;
                }
            }
        }
        
        instance.invokeLater(r);
    }

    /**
     * Creates the common serializer instance if it does not already exist. This
     * method is not required and is typically called at application startup to
     * avoid threading issues later.
     */
    public static void startCommon(ThreadGroup grp)
    {
        // If the common instance already exists, grp is ignored.
        synchronized(SerializerThread.class)
        {
            if (instance == null)
            {
                SerializerThread st = new SerializerThread("Default Serializer Thread", grp);
                st.setDaemon(true);
                instance = st;
            }
        }
    }

    /** Runs or discards the QueuedItems taken from the queue. */
    private static class Processor extends QueuedProcessorAdapter
    {
        public void process(Object data, Object cookie)
        {
            // Data that is not a QueuedItem is ignored.
            if (!(data instanceof QueuedItem)) return;

            ((QueuedItem) data).run();
        }

        /**
         * Completes a dropped item so that an invokeAndWait caller blocked on it wakes up.
         */
        public void discard(Object data)
        {
            if (!(data instanceof QueuedItem)) return;

            ((QueuedItem) data).discard();
        }
    }

    /**
     * A wrapper class for items posted on the queue. These items have a
     * completion flag and a field for any exception thrown by the runnable that
     * is processed.
     */
    private static class QueuedItem implements Runnable
    {
        Runnable runner;
        boolean wait;
        /**
         * Both fields are volatile because they are written on the processing thread and read by
         * the waiting caller. exc is always written before done, so a caller that sees done also
         * sees exc.
         */
        volatile Throwable exc;
        volatile boolean done;

        QueuedItem(Runnable r)
        {
            this(r, false);
        }

        QueuedItem(Runnable r, boolean wait)
        {
            this.runner = r;
            this.wait = wait;
            this.exc = null;
            this.done = false;
        }

        public boolean isCompleted()
        {
            return done;
        }

        public Throwable getException()
        {
            return exc;
        }

        public void run()
        {
            try
            {

                try
                {
                    runner.run();
                }
                catch (Throwable t)
                {
                    // Only a waited-for item keeps the exception, since only invokeAndWait reads
                    // it. An invokeLater failure is logged instead.
                    if (wait)
                        exc = t;
                    else
                        LogSupport.exception(this, "run", t, true, "Executing: "
                                + runner);
                }
            }
            finally
            {
                // Set in finally so the waiter's loop ends even when the runner throws.
                done = true;
                if (wait)
                {
                    synchronized(this)
                    {
                        // Someone is waiting for the result, make sure they get
                        // woken up.
                        // ONLY notify the single initiating thread, which is
                        // the only
                        // one that should be waiting for this event.
                        // (Synchronization required for closing race condition)
                        this.notify();
                    }
                }
            }
        }

        public void discard()
        {
            // exc is set before done, so the waiter never sees completion without the
            // DiscardedException.
            if (wait)
                exc = new DiscardedException("Action discarded from queue");
            done = true;
            
            if (wait)
            {
                synchronized(this)
                {
                    // Someone is waiting for the result, make sure they get
                    // woken up.
                    // ONLY notify the single initiating thread, which is the
                    // only
                    // one that should be waiting for this event.
                    // (Synchronization required for closing race condition)
                    this.notify();
                }
            }
        }
    }

    private static class DiscardedException extends RuntimeException
    {
        DiscardedException(String msg)
        {
            super(msg);
        }
    }

    // Test cases
    public static void main(String[] args)
    {
        UtilDebug.SERIALIZER_THREAD.setEnabled(true);

        threadInvokeLater(new Runnable(){
            public void run() {}
        });

        LogSupport.message("Testing sync:");
        for (int ix=0;ix < 10;++ix)
        {
            final int val = ix + 1;
            try
            {
                // instance is non-null here because threadInvokeLater above created it.
                instance.invokeAndWait(new Runnable(){
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ix) {}
                        LogSupport.message("Running sync: " + val);
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ix) {}
                    }});
            }
            catch (InvocationTargetException ite)
            {
                LogSupport.message(Debug.getStackTrace(ite));
            }
            catch (Throwable t)
            {
                LogSupport.message(Debug.getStackTrace(t));
            }
        }           
        LogSupport.message("Done sync.");
        
        LogSupport.message("\nTesting async:");
        for (int ix=0;ix < 10;++ix)
        {
            final int val = ix + 1;
            threadInvokeLater(new Runnable(){
                public void run()
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ix) {}
                    LogSupport.message("Running async: " + val);
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ix) {}
                }});
        }           
        LogSupport.message("Done async.");
        
        try
        {
            instance.invokeAndWait(new Runnable(){
                public void run() { LogSupport.message("Queue drained."); }});
        }
        catch (Throwable t) {}
        
        LogSupport.message("\nTesting stop:");
        SerializerThread st = new SerializerThread();
        
        Thread stopper = new Thread(){
            public void run()
            {
                try
                {
                    Thread.sleep(1500);
                }
                catch (Throwable t) {}
                LogSupport.message("Stopping...");
                // Stops st while the loop below is still queuing. A later invokeAndWait throws
                // IllegalThreadStateException, which is caught below and ends the loop.
                st.stop();
            }};
        stopper.start();
        
        for (int ix=0;ix < 5;++ix)
        {
            final int val = ix + 1;
            try
            {
                LogSupport.message("Queuing stop: " + val);
                st.invokeAndWait(new Runnable(){
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ix) {}
                        LogSupport.message("Running stop: " + val);
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ix) {}
                    }});
                
                for (int jx=0;jx < 5;++jx)
                {
                    final int val2 = jx + 1;
                    st.invokeLater(new Runnable(){
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException ix) {}
                            LogSupport.message("Running stop: " + val + " => " + val2);
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException ix) {}
                        }});
                }
            }
            catch (java.lang.reflect.InvocationTargetException ite)
            {
                LogSupport.message(Debug.getStackTrace(ite));
            }
            catch (Throwable t)
            {
                LogSupport.message(Debug.getStackTrace(t));
                break;
            }
        }           
        LogSupport.message("Done stop.");
        
        LogSupport.message("\nTesting idle timeout:");
        SerializerThread idleTest = new SerializerThread();
        idleTest.setIdleTime(10);
        idleTest.invokeLater(new Runnable(){
            public void run() { LogSupport.message("Running: idle test initial item."); }});
        try
        {
            // 21 s is more than twice the 10 s idle time, so the idler has had time to stop the
            // queue before the restart item is queued.
            Thread.sleep(21000);
        }
        catch (InterruptedException intx) {}
        idleTest.invokeLater(new Runnable(){
            public void run() { LogSupport.message("Running: idle test restart item."); }});
        LogSupport.message("Done idle timeout.");
            
    }
}
