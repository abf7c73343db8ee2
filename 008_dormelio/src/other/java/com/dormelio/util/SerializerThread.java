package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.lang.reflect.InvocationTargetException;

/**
 * EDT like thread for executing Runnable objects.
 *
 */

public class SerializerThread
{
    static private int serialCounter = 0;

    private MTPriorityQueue queue = null;
    private long maxIdleTime = -1;
    private long lastAction = System.currentTimeMillis();

    /*
     * Creates a serializer with an auto-generated name beginning with
     * <code>SerializerThread:</code>.
     */
    public SerializerThread()
    {
	this("SerializerThread: " + ++serialCounter);
    }

    /*
     * Creates a serializer with the specified name.
     *
     * @param  name     this serializer's processing thread name.
     */
    public SerializerThread(String name)
    {
	this(name, null);
    }

    /*
     * Creates a serializer with the specified name.
     *
     * @param  name     this serializer's processing thread name.
     * @param  grp      the default threadgroup for the serializer thread.
     */
    public SerializerThread(String name, ThreadGroup grp)
    {
	queue = new MTPriorityQueue(name, new Processor());
	// Restartable lets the idle timer stop the queue's thread, and the next queued action starts
	// it again.
	queue.setRestartable(true);
	if (grp != null) {
	    queue.setThreadGroup(grp);
	}
    }

    /*
     * Tests whether the current <code>Thread</code> is this serializer's
     * processing thread.
     *
     * @return  <code>true</code> if so, <code>false</code> otherwise.
     */
    public boolean isProcessingThread()
    {
	return queue.isProcessingThread();
    }

    /*
     * Sets whether or not this serializer uses daemon threads.
     *
     * @param  on  if <code>true</code> the serializer's processing thread
     *             will be set to daemon.
     */
    public void setDaemon(boolean on)
    {
	queue.setDaemon(on);
    }

    /*
     * Returns whether or not this serializer uses daemon threads.
     *
     * @return  <code>true</code> if the serializer's processing thread is
     *          set to daemon; <code>false</code> otherwise.
     */
    public boolean isDaemon()
    {
	return queue.isDaemon();
    }

    /*
     * Sets the time (in seconds) that the queue can remain idle before its
     * underlying thread is stopped.  When the next action is submitted for
     * queuing, the thread will be started one more time.  To be more exact,
     * the queue will stop if there is no activity during half of the
     * max-idle-time.  The queue may stop anytime up until and including the
     * full time period. <p>
     *
     * If <code>maxIdleSeconds</code> is &lt;= 0, the queue will be restartable, but
     * will never stop the again once started.
     *
     * @param  maxIdleSeconds   maximum idle time (in seconds) allowed for
     *                          this queue.
     */
    public void setIdleTime(int maxIdleSeconds)
    {
	// The cast to long before multiplying keeps large second counts from overflowing int; 10
	// seconds gives 10000 ms. Values of zero or less never schedule the idle timer.
	maxIdleTime = (long)maxIdleSeconds * 1000;
    }

    /*
     * Returns the current idle time for the serializer thread.
     *
     * @return  idle time allowed for this queue.
     */
    public int getIdleTime()
    {
	// This truncates back to whole seconds.
	return (int)(maxIdleTime / 1000);
    }

    /**
     * Creates and returns a string representation
     */
    public String toString()
    {
	return super.toString()
	    + " maxIdleTime=" + maxIdleTime + "ms queue: " + queue;
    }

    /*
     * Stops this serializer's underlying <code>Thread</code> and changes the
     * enabled state to false, so that any future attempt to queue an action
     * fails with an <code>IllegalThreadStateException</code>.
     */
    public void stop()
    {
	synchronized (this) {
	    // Disabling comes first so any caller that gets the lock next sees the queue as disabled
	    // rather than queuing onto a stopping thread.
	    queue.setEnabled(false);
	    queue.stop();
	}
    }

    /*
     * Processes the action synchronously if the currently running thread is
     * the serializer's processing thread; otherwise, the action is queued
     * and this call waits until it has been run or discarded.
     *
     * @param  runner  action whose <code>run</code> method will be called.
     *
     * @throws  InvocationTargetException if a throwable occured in the run
     *          method of <code>runner</code> or the action was discarded.
     */
    public void invokeAndWait(Runnable runner)
	throws InvocationTargetException
    {
	// Running inline on the processing thread is required: queuing and then waiting from the only
	// thread that drains the queue would never finish.
	if (queue.isProcessingThread()) {
	    runner.run();
	    return;
	}

	QueuedItem item = new QueuedItem(runner, true);
	// Holding the item's monitor while queuing means the processor's notify() in run() or
	// discard() blocks until this thread is inside wait(). The notify therefore cannot be lost
	// between queuing and waiting.
	synchronized (item) {
	    // locking does 2 things: the obvious reason is that in an, async
	    // designed serializer, you don't get serialized access to the
	    // internals of the objects running; the second reason is that we
	    // don't want the serializer to process the action until we are
	    // ready
	    synchronized (this) {
		// This is checked under this serializer's lock, which stop() also holds, so no item can be
		// queued between disabling and stopping.
		if (!queue.isEnabled()) {
		    throw new IllegalThreadStateException(
			"Processing thread is disabled");
		}
		// don't wait for a result unless we could queue it
		if (queue.process(item)) {
		    // Every accepted action restarts the idle countdown with the full maxIdleTime.
		    lastAction = System.currentTimeMillis();
		    if (maxIdleTime > 0) {
			idleTimer.scheduleIn(maxIdleTime);
		    }
		} else {
		    // This is thrown before any waiting begins, so a caller never waits on an item that
		    // was not accepted.
		    throw new RuntimeException("Failed to queue action");
		}
	    }
	    // the item may be discarded, so we need to check every so often
	    // to see if we are ok
	    while (!item.isCompleted()) {
		try {
		    // The 440 ms timeout re-checks done in case a wakeup is missed. Interrupts are
		    // swallowed, so this call returns only after the item has run or been discarded.
		    item.wait(440);
		} catch (InterruptedException iex) {
		}
	    }
	}
	// Both a throwable from the action and a discard end up here. A discard stores a
	// DiscardedException, so the caller sees it wrapped the same way.
	Throwable t = item.getException();
	if (t != null) {
	    throw new InvocationTargetException(t);
	}
    }

    /*
     * Processes the action asynchronously regardless of the state of the
     * currently running thread.
     *
     * @param  runner  action whose <code>run</code> method will be called.
     */
    public void invokeLater(Runnable runner)
    {
	QueuedItem item = new QueuedItem(runner, false);
	synchronized (this) {
	    if (!queue.isEnabled()) {
		throw new IllegalThreadStateException(
		    "Processing thread is disabled");
	    }
	    // Unlike invokeAndWait, a rejected item is not reported to the caller.
	    queue.process(item); // don't care if queued
	    lastAction = System.currentTimeMillis();
	    if (maxIdleTime > 0) {
		idleTimer.scheduleIn(maxIdleTime);
	    }
	}
    }


/* IMPORTANT NOTE: this runs from the timer context and, as such, may not have
 * an excess amount of time to do its job.  Therefore, this must by design
 * only lock the queue object for <EM>very</EM> short periods of time!!! */
    private final Runnable idleAction = new Runnable() {
	public void run()
	{
	    if (maxIdleTime < 0) { // short curcuit the test
		return;
	    }

	    // queue is assigned in the constructor body, which runs after this field and idleTimer are
	    // initialized.
	    if (queue == null) {
		return;
	    }

	    if (UtilDebug.SERIALIZER_THREAD.show()) {
		LogSupport.message(this, "run",
				   "Idle for " +getIdleTime());
	    }


	    // it's not that important (we aren't worried about terminating
	    // the queue exactly); the thing is that we will make this a soft
	    // consideration so that we don't have to lock the queue
	    if (queue.getIdleTime() < (maxIdleTime / 2)) {
		// we've been less than idle for half the max time
		return;
	    }

	    // The queue is stopped only after the half-time test above passes. With setIdleTime(10),
	    // maxIdleTime is 10000, and the queue must report at least 5000 idle. If work is still
	    // pending, the full period is rescheduled.
	    if (!queue.stopIfIdle()) {
		// there's work there - restart the timer
		idleTimer.scheduleIn(maxIdleTime);
	    } else if (UtilDebug.SERIALIZER_THREAD.show()) {
		LogSupport.message(this, "run",
				   "Stopped queue: " +SerializerThread.this);
	    }
	}
    };

    /*
     * A timer for this serializer to determine when we have been idle for
     * too long.
     */
    private final LightweightTimer idleTimer = new LightweightTimer(idleAction);


// PROCESSING INTERNALS
    /*
     * The processor implementation for this queue.
     */
    private static class Processor extends QueuedProcessorAdapter
    {
	/*
	 * @see QueuedProcessorAdapter#process(Object, Object)
	 */
	public void process(Object data, Object context)
	{
	    if (!(data instanceof QueuedItem)) {
		return;
	    }
	    ((QueuedItem)data).run();
	}

	/*
	 * @see QueuedProcessorAdapter#discard(Object)
	 */
	public void discard(Object data)
	{
	    if (!(data instanceof QueuedItem)) {
		return;
	    }
	    ((QueuedItem)data).discard();
	}
    };

    /*
     * Container for surrounding an action with state information.
     */
    private static class QueuedItem implements Runnable
    {
	Runnable runner;
	boolean wait;
	/**
	 * These are volatile because they are written on the processing thread and read by the caller,
	 * including outside any lock in getException().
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
	    exc = null;
	    done = false;
	}

	public boolean isCompleted()
	{
	    return done;
	}

	public Throwable getException()
	{
	    return exc;
	}

	/**
	 * Wraps the item with the apropriate notification used in it's
	 * default processing.
	 */
	public void run()
	{
	    try {
		try {
		    runner.run();
		} catch (Throwable t) {
		    // Only a waiting caller reads exc, so an asynchronous action's failure is logged
		    // instead.
		    if (wait) {
			exc = t;
		    } else {
			LogSupport.exception(this, "run", t, true,
					     "Executing: " +runner);
		    }
		}
	    } finally {
		// done is set in finally so a throwing action still releases the waiting caller.
		done = true;
		if (wait) {
		    synchronized (this) {
			notify();
		    }
		}
	    }
	}

	/**
	 * If this is a wait thread, we notify it of the exception.
	 */
	public void discard()
	{
	    if (wait) {
		exc =
		    new DiscardedException("Action discarded from queue");
	    }
	    // Marking a discarded item done ends the invokeAndWait polling loop; the caller then
	    // receives the DiscardedException.
	    done = true;
	    if (wait) {
		synchronized (this) {
		    notify();
		}
	    }
	}
    };

    /*
     * Used to signal threads using sync semantics that the queue was stopped
     * before running the task.
     */
    private static class DiscardedException extends RuntimeException
    {
	DiscardedException(String msg)
	{
	    super(msg);
	}
    };




//
// COMMON SerializerThread
//

    private static volatile SerializerThread instance = null;

    /**
     * Tests whether the current thread is the common serializer's processing
     * thread.
     */
    static public boolean threadIsProcessingThread()
    {
	// first copy the key items
	SerializerThread cur = instance;
	// The local copy keeps the null check and the call on the same object.
	if (cur == null) {
	    return false;
	}
	return cur.isProcessingThread();
    }

    /**
     * Static form of the invokeLater protocol.
     *
     * @param  runner  action whose <code>run</code> method will be called.
     */
    static public void threadInvokeLater(Runnable runner)
    {
	if (instance == null) {
	    synchronized (SerializerThread.class) {
		if (instance == null) {
		    SerializerThread st = new SerializerThread("Default Serializer Thread");
		    st.setDaemon(true);
		    instance = st;
		}
	    }
	}
	instance.invokeLater(runner);
    }

    /**
     * For a server, we need to ensure the threadgroup being inherited.
     */
    static public void startCommon(ThreadGroup grp)
    {
	// This only takes effect if no common instance exists yet. It must run before the first
	// threadInvokeLater for the thread group to apply.
	synchronized (SerializerThread.class) {
	    if (instance == null) {
		SerializerThread st = new SerializerThread("Default Serializer Thread", grp);
		st.setDaemon(true);
		instance = st;
	    }
	}
    }


    public static void main(String[] args)
    {
	UtilDebug.SERIALIZER_THREAD.setEnabled(true);

	// make sure the common instance exists
	final Runnable nop = new Runnable() { public void run() {}};
	threadInvokeLater(nop);

	LogSupport.message("Testing sync:");
	for (int ix = 0; ix < 10; ++ix) {
	    final int val = ix + 1;
	    try {
		instance.invokeAndWait(new Runnable() {
		    public void run()
		    {
			try {
			    Thread.sleep(500);
			} catch (InterruptedException ix) {
			}
			LogSupport.message("Running sync: " + val);
			try {
			    Thread.sleep(500);
			} catch (InterruptedException ix) {
			}
		    }
		});
	    } catch (InvocationTargetException ite) {
		LogSupport.message(Debug.getStackTrace(ite));
	    } catch (Throwable t) {
		LogSupport.message(Debug.getStackTrace(t));
	    }
	}
	LogSupport.message("Done sync.");


	LogSupport.message("\nTesting async:");
	for (int ix = 0; ix < 10; ++ix) {
	    final int val = ix + 1;
	    threadInvokeLater(new Runnable() {
		public void run()
		{
		    try {
			Thread.sleep(500);
		    } catch (InterruptedException ix) {
		    }
		    LogSupport.message("Running async: " + val);
		    try {
			Thread.sleep(500);
		    } catch (InterruptedException ix) {
		    }
		}
	    });
	}
	LogSupport.message("Done async.");

	// wait for it to finish
	try {
	    instance.invokeAndWait(new Runnable() {
		public void run()
		{
		    LogSupport.message("Queue drained.");
		}
	    });
	} catch (Throwable t) {
	}

	LogSupport.message("\nTesting stop:");
	final SerializerThread st = new SerializerThread();
	Thread stopper = new Thread() {
	    public void run()
	    {
		try {
		    Thread.sleep(1500);
		} catch (Throwable t) {
		}
		LogSupport.message("Stopping...");
		// Stopping while invokeAndWait is pending discards the queued items. Later calls throw
		// IllegalThreadStateException, which ends the loop below.
		st.stop();
	    }
	};
	stopper.start();
	for (int ix = 0; ix < 5; ++ix) {
	    final int val = ix + 1;
	    try {
		LogSupport.message("Queuing stop: " + val);
		st.invokeAndWait(new Runnable() {
		    public void run()
		    {
			try {
			    Thread.sleep(500);
			} catch (InterruptedException ix) {
			}
			LogSupport.message("Running stop: " + val);
			try {
			    Thread.sleep(500);
			} catch (InterruptedException ix) {
			}
		    }
		});
		for (int jx = 0; jx < 5; ++jx) {
		    final int val2 = jx + 1;
		    st.invokeLater(new Runnable() {
			public void run()
			{
			    try {
				Thread.sleep(500);
			    } catch (InterruptedException ix) {
			    }
			    LogSupport.message("Running stop: "
					       + val + " => " + val2);
			    try {
				Thread.sleep(500);
			    } catch (InterruptedException ix) {
			    }
			}
		    });
		}
	    } catch (InvocationTargetException ite) {
		LogSupport.message(Debug.getStackTrace(ite));
	    } catch (Throwable t) {
		// queue stopped
		LogSupport.message(Debug.getStackTrace(t));
		break;
	    }
	}
	LogSupport.message("Done stop.");


	LogSupport.message("\nTesting idle timeout:");
	final SerializerThread idleTest = new SerializerThread();
	idleTest.setIdleTime(10);
	idleTest.invokeLater(new Runnable() {
	    public void run()
	    {
		LogSupport.message("Running: idle test initial item.");
	    }
	});
	// sleep until the idle timer has stopped the queue
	try {
	    // 21 seconds exceeds two 10-second idle periods, so the timer has had time to stop the
	    // queue; the next invokeLater restarts it.
	    Thread.sleep(21000);
	} catch (InterruptedException intx) {
	}
	idleTest.invokeLater(new Runnable() {
	    public void run()
	    {
		LogSupport.message("Running: idle test restart item.");
	    }
	});
	LogSupport.message("Done idle timeout.");
    }
}
