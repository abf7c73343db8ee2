package com.dormelio.util;

import java.util.NoSuchElementException;

/**
 * Defines a priority queue for objects to be processed in one or more
 * threads.  The methods in this class are safe to call from multiple
 * threads.
 */
public class MTPriorityQueue
{
	
	/** "Priority" code returned by {@link #isQueued(Object)} if item is not found
	    in any queue. */
	public static final byte NOT_FOUND = -1;

	/** Immediate queueing priority. */
	public static final byte IMMEDIATE_PRIORITY = 0;
	
	/** High queueing priority. */
	public static final byte HIGH_PRIORITY = 1;
	
	/** Normal queueing priority.  This is the default. */
	public static final byte NORMAL_PRIORITY = 2;
	
	/** Low queueing priority. */
	public static final byte LOW_PRIORITY = 3;
	
	/** Background queueing priority, typically for things that only run when
	    there is otherwise nothing to do. */
	public static final byte BACKGROUND_PRIORITY = 4;
	
	/** The number of possible queueing priorities. */
	public static final int N_QUEUES = 5;
	
	/** The maximum deadline value. */
	private static final long MAX_DEADLINE = Long.MAX_VALUE;
	
	/** <I>waitTime</I> value for {@link #stop(boolean,long)} that means that
	    the calling thread does not wait for the queue to stop.  This is the
	    default behaviour for the simple {@link #stop()} method. */
	public static final long DONT_WAIT = -1L;
	
	/** <I>waitTime</I> value for {@link #stop(boolean,long)} that means that the
	    calling thread will wait forever for the queue to stop.  This is the
	    default behaviour for {@link #stop(boolean)} when draining. */
	public static final long WAIT_FOREVER = 0L;
	
	/** Names of the various priorities for reporting. */
	private static final String PRIORITIES[] = new String[] {
		"immediate", "high", "normal", "low", "background"
	};
	
	/** The processor for queued objects. */
	private QueuedProcessor processor = null;
	
	/** The queue scheduler. */
	private PriorityScheduler scheduler = null;
	
	/** The various priority queues. */
	private QueueHead queue[] = new QueueHead[N_QUEUES];
	
	/** The pool of processing threads. */
	private ProcessingThread threadPool[] = null;
	
	/** The number of processing threads. */
	private int poolSize = 0;
	
	/** The current thread processing priority, as a
	    {@link java.lang.Thread} priority value. */
	private volatile int threadPriority = Thread.NORM_PRIORITY;
	
	/** The thread group to run in. */
	private ThreadGroup group = null;
	
	/** The name of this queue. */
	private String name = null;
	
	/** The deadline increment (in milliseconds) for changing an
	    object's priority. */
	private long priIncMsecs = 2000000000000L;
	
	/** A change clock for the priority queues. */
	private int changeClock = 0;
	
	/** A flag that tracks the "running" state of the queue. */
	private volatile boolean running = false;
	
	/** A flag that tracks the "shutdown" state of the queue. */
	private volatile boolean shutdown = false;
	
	/** A runnable to run when the threads are idle. */
	private Runnable idle = null;
	
	/** Tracks if this queue is idle. */
	private boolean isIdle = true;
	
	/** The timestamp on the most recent idle task run. */
	private long lastIdleTime = 0;
	
	/** The interval between idle task invocations. */
	private volatile long idleInterval = 5000;
	
	/** Whether or not to run the idle task whenever we have to delay processing
	    of the next item. */
	private volatile boolean idleWhenDelayed = false;
	
	/**
	 * Creates a <code>MTPriorityQueue</code> with the default name and a
	 * single thread.
	 *
	 * @param proc the processor for enqueued objects.
	 */
	public MTPriorityQueue(QueuedProcessor proc)
	{
		this(DEFAULT_NAME, proc, null, 1);
	}
	
	/**
	 * Creates a <code>MTPriorityQueue</code> with the default name.
	 *
	 * @param proc the processor for enqueued objects.
	 * @param nThreads the number of processing threads.
	 */
	public MTPriorityQueue(QueuedProcessor proc, int nThreads)
	{
		this(DEFAULT_NAME, proc, null, nThreads);
	}
	
	/**
	 * Creates a <code>MTPriorityQueue</code> with the default name and a
	 * single thread.
	 *
	 * @param proc the processor for enqueued objects.
	 * @param sched the scheduler to use, which may be <code>null</code>
	 *         to disable scheduling.
	 */
	public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched)
	{
		this(DEFAULT_NAME, proc, sched, 1);
	}
	
	/**
	 * Creates a <code>MTPriorityQueue</code> with the default name.
	 *
	 * @param proc the processor for enqueued objects.
	 * @param sched the scheduler to use, which may be <code>null</code>
	 *         to disable scheduling.
	 * @param nThreads the number of processing threads.
	 */
	public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched,
		int nThreads)
	{
		this(DEFAULT_NAME, proc, sched, nThreads);
	}
	
	/**
	 * Creates a <code>MTPriorityQueue</code> with a single thread.
	 *
	 * @param nm the name to use of the queue and it's threads.
	 * @param proc the processor for enqueued objects.
	 */
	public MTPriorityQueue(String nm, QueuedProcessor proc)
	{
		this(nm, proc, null, 1);
	}
	
	/** The default name of a queue. */
	public static final String DEFAULT_NAME = "PriorityQueue";
	
	/** The threshold used when releasing nodes; see {@link PooledObject}. */
	public static final long SCAVENGE_THRESHOLD = 5*60*1000;
	
	/**
	 * Creates a <code>MTPriorityQueue</code>.
	 *
	 * @param nm the name to use of the queue and it's threads.
	 * @param proc the processor for enqueued objects.
	 * @param nThreads the number of processing threads.
	 */
	public MTPriorityQueue(String nm, QueuedProcessor proc, int nThreads)
	{
		this(nm, proc, null, nThreads);
	}
	
	/**
	 * Creates a <code>MTPriorityQueue</code> with a single thread.
	 *
	 * @param nm the name to use of the queue and it's threads.
	 * @param proc the processor for enqueued objects.
	 * @param sched the scheduler to use, which may be <code>null</code>
	 *         to disable scheduling.
	 */
	public MTPriorityQueue(String nm, QueuedProcessor proc, PriorityScheduler sched)
	{
		this(nm, proc, sched, 1);
	}
	
	/**
	 * Creates a <code>MTPriorityQueue</code>.
	 *
	 * @param nm the name to use of the queue and it's threads.
	 * @param proc the processor for enqueued objects.
	 * @param sched the scheduler to use, which may be <code>null</code>
	 *         to disable scheduling.
	 * @param nThreads the number of processing threads.
	 */
	public MTPriorityQueue(String nm, QueuedProcessor proc, PriorityScheduler sched,
		int nThreads)
	{
		name = nm;
		processor = proc;
		scheduler = sched;
		poolSize = nThreads;
		
		for (int i = 0; i < N_QUEUES; i++)
		{
			queue[i] = new QueueHead();
			// Each queue's head deadline is offset by its index times priIncMsecs. A less urgent
			// head therefore wins only after sitting at the head that much longer than a more
			// urgent one. With the default of 2,000,000,000,000 ms the offsets run from 0 to 8e12
			// ms, which in practice gives strict priority order.
			queue[i].setBaseDeadline((long)i * priIncMsecs);
		}
	}
	
	/**
	 * Returns the processor for enqueued objects.
	 *
	 * @return the processor.
	 */
	public QueuedProcessor getProcessor()
	{
		return (processor);
	}
	
	/**
	 * Returns the scheduler for enqueued objects.
	 *
	 * @return the scheduler.
	 */
	public PriorityScheduler getScheduler()
	{
		return (scheduler);
	}
	
	/**
	 * Sets the thread group for processing threads.  This must be called
	 * <i>before</i> objects are queued.
	 *
	 * @param grp the thread group.
	 */
	public void setThreadGroup(ThreadGroup grp)
	{
		group = grp;
	}
	
	/**
	 * Returns the thread priority to be set for the processing threads.
	 *
	 * @return the thread priority, as a {@link java.lang.Thread} priority
	 *         value.
	 */
	public int getThreadPriority()
	{
		return (threadPriority);
	}
	
	/**
	 * Sets the thread priority to be set for the processing threads.
	 * This may be called asynchronously on a running queue.
	 *
	 * @param priority the thread priority, as a
	 *          {@link java.lang.Thread} priority value.
	 */
	public void setThreadPriority(int priority)
	{
		threadPriority = priority;
	}
	
	/**
	 * Returns the priority increment interval.
	 *
	 * @return the amount of time in milliseconds that represents a
	 *         priority increment.
	 */
	public long getPriorityIncrementInterval()
	{
		return (priIncMsecs);
	}
	
	/**
	 * Sets the priority increment interval.  This must be called
	 * <i>before</i> objects are queued.
	 *
	 * @param msecs the amount of time in milliseconds that represents a
	 *         priority increment.
	 */
	public void setPriorityIncrementInterval(long msecs)
	{
		// New bases apply only to deadlines stamped afterwards; heads already waiting keep theirs.
		// With msecs 1000 the bases become 0, 1000, 2000, 3000 and 4000.
		priIncMsecs = msecs;
		
		for (int i = 0; i < queue.length; i++)
		{
			queue[i].setBaseDeadline((long)i * priIncMsecs);
		}
	}
	
	/**
	 * Sets the idle task.  This is called when there are no runnalbe items in the
	 * priority queue.
	 *
	 * @param task the idle task, or <code>null</code> to disable idle task
	 *         processing.
	 */
	public void setIdleTask(Runnable task)
	{
		Debug.lockEnter(this, "setidleTask", null, this);
		
		synchronized (this)
		{
			idle = task;
		}
		
		Debug.lockLeave(this, "setidleTask", null, this);
	}
	
	/**
	 * Returns the idle task.
	 *
	 * @return the idle task, or <code>null</code> if there is none.
	 */
	public Runnable getIdleTask()
	{
		return (idle);
	}
	
	/**
	 * Sets the interval between invocations of the idle task.  Note that
	 * this is <u>not</u> the amount of idle time before running the
	 * task (that is controlled by the scheduler), but a mechanism to
	 * control how often the task gets run once that time has been
	 * reached.  This is set to <code>0</code> to allow unlimited idle
	 * task invocations; the default is five seconds.
	 *
	 * @param interval the interval in milliseconds; this can be set to
	 *         <code>0</code> for no idle task interval limiting.
	 */
	public void setIdleInterval(long interval)
	{
		idleInterval = interval;
	}
	
	/**
	 * Returns the idle task interval.
	 *
	 * @return the interval in milliseconds between invocations of the idle
	 *         task.
	 */
	public long getIdleInterval()
	{
		return (idleInterval);
	}
	
	/**
	 * Controls whether the idle task is also run whenever the processing
	 * thread has to wait to process the next object.  This only applies
	 * if an idle task has been set.  The default is <code>false</code>.
	 *
	 * @param whenDelayed <code>true</code> to run the idle task whenever
	 *          we have to wait; <code>false</code> to wait without doing
	 *          any additional stuff.
	 */
	public void setIdleWhenDelayed(boolean whenDelayed)
	{
		idleWhenDelayed = whenDelayed;
	}
	
	/**
	 * Returns whether the idle task is run whenever we wait for the next
	 * object to process.
	 *
	 * @return <code>true</code> if the idle task is run whenever we wait
	 *         for the next processable object; <code>false</code> if we
	 *         wait without running the idle task.
	 */
	public boolean isIdleWhenDelayed()
	{
		return (idleWhenDelayed);
	}
	
	/**
	 * Returns a flag that indicates if the current thread is a processing
	 * thread.
	 *
	 * @return <code>true</code> if the current thread is a processing thread;
	 *         <code>false</code> otherwise.
	 */
	public boolean isProcessingThread()
	{
		// threadPool is read without the lock, so it is copied to a local before use.
		ProcessingThread pool[] = threadPool;
		
		if (pool == null) return (false);
		
		for (int ix = 0; ix < pool.length; ix++)
		{
			if (pool[ix] == Thread.currentThread()) return (true);
		}
		
		return (false);
	}
	
	/**
	 * Sets context data for the current processing thread.  This is
	 * called only on a processing thread.
	 *
	 * @param data the context data.
	 *
	 * @throws RuntimeException if this is not called on a processing
	 *         thread.
	 */
	public void setContext(Object data)
	{
		// No pool exists before the first enqueue, so this also throws in that case.
		ProcessingThread pool[] = threadPool;
		
		if (pool != null)
		{
			for (int ix = 0; ix < pool.length; ix++)
			{
				ProcessingThread pt = pool[ix];
				
				if (pt == Thread.currentThread())
				{
					pt.context = data;
					return;
				}
			}
		}
		
		throw new RuntimeException("Not processing thread");
	}
	
	/**
	 * Adds an object to the priority queue with a {@link #NORMAL_PRIORITY}
	 * priority.
	 *
	 * @param o object to be queued.
	 */
	public void process(Object o)
	{
		process(o, NORMAL_PRIORITY);
	}
	
	/**
	 * Adds an object to a priority queue.  When it is removed, it will
	 * be passed to the {@link QueuedProcessor#process} method in it's
	 * own thread.
	 *
	 * @param o object to be queued.
	 * @param priority the priority to queue at.
	 */
	public void process(Object o, byte priority)
	{
		// After a draining stop, new objects are dropped silently, without a discard call.
		if (shutdown) return;
		
		// Out-of-range priorities are clamped to the nearest valid one.
		if (priority < IMMEDIATE_PRIORITY) priority = IMMEDIATE_PRIORITY;
		if (priority > BACKGROUND_PRIORITY) priority = BACKGROUND_PRIORITY;
		
		Debug.lockEnter(this, "process", null, this);
		
		synchronized (this)
		{
			queue[priority].addLast(o);
			changeClock++;
			
			// Threads are created by the first enqueue, so setThreadGroup only takes effect if
			// called before then. The pool is filled while holding the monitor, and started
			// threads wait on it until this block ends.
			if (threadPool == null)
			{
				threadPool = new ProcessingThread[poolSize];
				running = true;
				
				for (int ix = 0; ix < threadPool.length; ix++)
				{
					ProcessingThread t = new ProcessingThread(this, group, name,
						ix);
					t.start();
					threadPool[ix] = t;
				}
			}
			
			// One notify wakes one waiting thread, enough for the one new item.
			notify();
		}
		
		Debug.lockLeave(this, "process", null, this);
	}
	
	/**
	 * Removes an object from a priority queue or queues.  This can be used
	 * to delete objects that haven't yet been processed.  Note that multiple
	 * copies of an object could be in one or more queues.
	 *
	 * @param o the object to remove.
	 * @param priority the priority to remove the object from, or pass
	 *          the value that was returned by {@link #isQueued(Object)}.  This
	 *          prevents looping through all queues to attempt the remove.
	 */
	public void remove(Object o, byte priority)
	{
		// NOT_FOUND (-1) clamps to IMMEDIATE_PRIORITY, so passing it searches only that queue.
		// Only the first entry holding the same reference (==) is removed; other copies stay
		// queued.
		if (priority < IMMEDIATE_PRIORITY) priority = IMMEDIATE_PRIORITY;
		if (priority > BACKGROUND_PRIORITY) priority = BACKGROUND_PRIORITY;
		
		Debug.lockEnter(this, "remove", null, this);
		
		synchronized (this)
		{
			queue[priority].findAndRemove(o);
			changeClock++;
		}
		
		Debug.lockLeave(this, "remove", null, this);
	}
	
	/**
	 * Returns the priority (if any) that an object is queued at.
	 *
	 * @param o the object to check for.
	 *
	 * @return the priority that the object is queued at, <code>IMMEDIATE_PRIORITY</code>,
	 *         <code>HIGH_PRIORITY</code>, <code>NORMAL_PRIORITY</code>,
	 *         <code>LOW_PRIORITY</code>, or <code>BACKGROUND_PRIORITY</code>;
	 *         {@link #NOT_FOUND} is returned if the object is not
	 *         queued.
	 */
	public int isQueued(Object o)
	{
		Debug.lockEnter(this, "isQueued", null, this);
		
		try
		{
			synchronized (this)
			{
				for (int ix = 0; ix < queue.length; ix++)
				{
					// Reports the most urgent queue holding the same reference (==).
					if (queue[ix].isQueued(o)) return (ix);
				}
			}
		} finally
		{
			Debug.lockLeave(this, "isQueued", null, this);
		}
		
		return (NOT_FOUND);
	}
	
	/**
	 * Returns the next object to be processed from the priority queue.
	 *
	 * @return the object to be processed; <code>null</code> if processing is
	 *         to be canceled.
	 */
	private Object get()
	{
		Object next = null;
		
		while ((next == null) && running)
		{
			int q = -1;
			long deadline = MAX_DEADLINE;
			Object first = null;
			int oldClock = 0;
			
			Debug.lockEnter(this, "get", null, this);
			
			try
			{
				synchronized (this)
				{
					// Pick the queue whose head has the earliest deadline. Empty queues hold
					// MAX_DEADLINE and are never chosen. On a tie the strict comparison keeps the
					// lower index, the more urgent priority. q stays -1 when every queue is empty.
					for (byte i = 0; i < N_QUEUES; i++)
					{
						long qDeadline = queue[i].getDeadline();
						
						if (qDeadline < deadline)
						{
							q = i;
							deadline = qDeadline;
						}
					}
					
					if (q != -1)
					{
						if (scheduler == null)
						{
							/*
							 * If there in no scheduler then just return the object at
							 * the head of the selected queue.
							 */
							
							return (queue[q].removeFirst());
						} else
						{
							/*
							 * If there is a scheduler defined then ask it if this
							 * object should be processed now, and if so, at what
							 * priority (which need not be the same as the current
							 * object priority if it has crept up since the object
							 * was queued); if this routine says "no", then allow
							 * processing to proceed through the queue (otherwise
							 * low priority queues could starve).  Note that this
							 * portion gets called every time there is something
							 * queued, even if there is a thread busy processing
							 * another item.
							 */
							
							first = queue[q].getFirst();
						}
					}
					
					// Snapshot of the change clock, taken under the lock. Every enqueue, removal
					// and clear bumps the clock, so the later checks can tell whether the queues
					// changed while the scheduler or idle task ran without the lock.
					oldClock = changeClock;
				}
			} finally
			{
				Debug.lockLeave(this, "get", null, this);
			}
			
			if (first != null)
			{
				long now = System.currentTimeMillis();
				
				deadline = (deadline - now);
				
				if (deadline < 0)
				{
					deadline = 0;
				}
				
				// Effective priority is the time left until the head's deadline, rounded up to
				// whole increments. With priIncMsecs 1000, a queue-3 head stamped 3000 ms ahead
				// has 2500 ms left after 500 ms, giving (2500 + 999) / 1000 = 3. After 2600 ms it
				// has 400 ms left, giving 1. Past the deadline it gives 0. A deadline is never
				// more than base ahead of when it was stamped, so the result stays within 0 to 4.
				byte priority = (byte)((deadline + priIncMsecs - 1) / priIncMsecs);
				// The scheduler is consulted without the lock held, so enqueuers are not blocked
				// while it decides.
				long delay = scheduler.getProcessDelay(priority, first);
				
				// If the delay time is <= 0 then this item is ready to be processed
				
				if (delay <= 0)
				{
					Debug.lockEnter(this, "get", null, this);
					
					try
					{
						synchronized (this)
						{
							// Take the item only if nothing changed since the snapshot and it is
							// still at the head. Otherwise loop and choose again, since another
							// thread may have taken or replaced it.
							if ((changeClock == oldClock) && !queue[q].isEmpty())
							{
								if (queue[q].getFirst() == first)
								{
									queue[q].removeFirst();
									changeClock++;
									return (first);
								}
							}
						}
					} finally
					{
						Debug.lockLeave(this, "get", null, this);
					}
				} else // We need to wait for the specified delay time
				{
					// A thread held back by the scheduler counts as idle.
					idleNotify();
					
					// If the idle-while-delayed flag is set, then run the idle
					// task first
					
					if (isIdle && idleWhenDelayed && (idle != null))
					{
						// target keeps the original wake time. After the idle task, the remaining
						// wait is whatever is left of it, capped at the idle task's own delay so
						// the task gets its next chance. If the task overran, delay is <= 0, the
						// wait is skipped and the loop re-checks at once.
						long target = System.currentTimeMillis() + delay;
						long idleDelay = runIdleTask(false);
						
						delay = target - System.currentTimeMillis();
						delay = Math.min(delay, idleDelay);
					}
					
					// Note that in the event of a delay of 0 we cycle through
					// the loop again to make sure that enqueued items are reconsidered
					
					try
					{
						Debug.lockEnter(this, "get", null, this);
						
						synchronized (this)
						{
							// Waiting only while the clock is unchanged avoids sleeping through a
							// notify that process() sent while this thread did not hold the lock.
							// The delay > 0 test matters because wait(0) would block until
							// notified instead of returning at once.
							if ((delay > 0) && (changeClock == oldClock)) wait(delay);
						}
						
						Debug.lockLeave(this, "get", null, this);
					} catch (InterruptedException ex)
					{
					} // Handled automatically by the loop
				}
			} else
			{
				// If there is nothing to be processed, then check if we've been
				// asked to shut down
				
				if (shutdown)
				{
					// If someone has asked us to shut down, then do so as soon as the
					// queues are clear.  Note that clear() is not used because we
					// don't want to dump the queue contents, we just want to close
					// this queue down after it finishes the items that are already
					// in the queue.  We do a final idle task run just before
					// shutting down.
					
					runIdleTask(true);
					
					// Clearing running and notifying all lets every waiting thread leave get and
					// exit. The clock bump keeps threads that have not yet started waiting from
					// going to sleep.
					synchronized (this)
					{
						running = false;
						changeClock++;
						notifyAll();
					}
				} else
				{
					// If there is an idle task defined for whenever the threads
					// are idle, then run it
					
					if (idle != null)
					{
						idleNotify();
						long idleDelay = runIdleTask(false);
						
						try
						{
							Debug.lockEnter(this, "get", null, this);
							
							synchronized (this)
							{
								// With an idleInterval of 0, runIdleTask returns 0 and this
								// becomes wait(0), which blocks until some change notifies the
								// monitor.
								if (changeClock == oldClock) wait(idleDelay);
							}
							
							Debug.lockLeave(this, "get", null, this);
						} catch (InterruptedException ex)
						{
						} // Handled automatically by the loop
					} else
					{
						// If we're not shutting down and there is no idle
						// task running then we will to wait until something
						// is queued; we set up a timeout just in case there
						// is a race condition and then cycle through the loop
						// again to make sure that enqueued items are reconsidered
						
						idleNotify();
						
						try
						{
							Debug.lockEnter(this, "get", null, this);
							
							synchronized (this)
							{
								// The two-minute timeout only bounds the sleep; the loop
								// re-examines the queues either way.
								if (changeClock == oldClock) wait(2*60*1000);
							}
							
							Debug.lockLeave(this, "get", null, this);
						} catch (InterruptedException ex)
						{
						} // Handled automatically by the loop
					}
				}
			}
		}
		
		// get returns null only once the queue has stopped running.
		if (!running) return (null);
		
		return (next);
	}
	
	/**
	 * Signals the queueing thread to stop.  The queue is stopped as soon
	 * as the current object, if any, is processed; all other enqueued items
	 * will be ignored.  If it becomes necessary to halt the processing thread
	 * during processing, the thread should listen for interrupts and terminate
	 * cleanly as it is possible that the processor thread has already exited
	 * and may even have been recycled for another job.
	 */
	public void stop()
	{
		stop(false);
	}
	
	/**
	 * Signals the queueing thread to stop.
	 *
	 * @param drain <code>true</code> if the remaining queued items
	 *         should be drained before shutting down the thread;
	 *         <code>false</code> if the thread should stop as soon as
	 *         it has finished processing the current item (if any).
	 *         If it becomes necessary to halt the processing thread
	 *         during processing, the thread should listen for interrupts
	 *         and terminate cleanly as it is possible that the processor
	 *         thread has already exited and may even have been recycled
	 *         for another job.
	 *
	 * @see #WAIT_FOREVER
	 * @see #DONT_WAIT
	 */
	public void stop(boolean drain)
	{
		if (drain)
			stop(drain, WAIT_FOREVER);
		else
			stop(drain, DONT_WAIT);
	}
	
	/**
	 * Stops processing with a maximum wait time.
	 *
	 * @param drain <code>true</code> if the remaining queued items
	 *         should be drained before shutting down the thread;
	 *         <code>false</code> if the thread should stop as soon as
	 *         it has finished processing the current item (if any).
	 * @param wait the time in milliseconds to wait for stopping, or
	 *         <code>DONT_WAIT</code> to disable waiting, or
	 *         <code>WAIT_FOREVER</code> to wait forever for the queue
	 *         to terminate cleanly.
	 */
	public void stop(boolean drain, long wait)
	{
		// A draining stop only raises the shutdown flag. Threads finish the queued items, run the
		// idle task one forced last time, then stop. A non-draining stop passes the queued items
		// to discard and halts after the current item.
		if (drain)
			shutdown = true;
		else
		{
			Debug.lockEnter(this, "stop", null, this);
			
			synchronized (this)
			{
				clear();
				running = false;
				changeClock++;
			}
			
			Debug.lockLeave(this, "stop", null, this);
		}
		
		// If this is a processing thread then we will not go through the process of
		// waiting for the processing threads to complete, as it would just hang;
		// this helps when the queue closes itself down
		
		if (isProcessingThread()) return;
		
		// Only a timed wait uses target. With wait 3000, the joins of all threads share about 3000
		// ms from here.
		long target = System.currentTimeMillis() + wait;
		ProcessingThread pool[] = null;
		
		Debug.lockEnter(this, "stop", null, this);
		
		synchronized (this)
		{
			pool = threadPool;
			notifyAll();
		}
		
		Debug.lockLeave(this, "stop", null, this);
		
		// If this queue was never started (ie: there were no objects ever
		// queued) then it may not have a pool of threads. In that case
		// there's nothing to wait for, so we're outta here
		
		if (pool == null) return;
		
		boolean waiting = true;
		
		while (waiting)
		{
			if (wait == DONT_WAIT)
			{
				waiting = false;
			} else if (wait == WAIT_FOREVER)
			{
				waiting = false;
				
				for (int ix = 0; ix < pool.length; ix++)
				{
					try
					{
						if (pool[ix] != null) pool[ix].join();
					} catch (InterruptedException ex)
					{
						// An interrupted join repeats the whole join pass.
						waiting = true;
					} catch (Exception ex)
					{
						// Catches null pointer exceptions due to race conditions
						// with the removal of a thread from the pool
						
						waiting = true;
						pool[ix] = null;
					}
				}
			} else
			{
				long delay = target - System.currentTimeMillis();
				
				waiting = false;
				
				for (int ix = 0; (ix < pool.length) && (delay > 0); ix++)
				{
					try
					{
						if (pool[ix] != null) pool[ix].join(delay);
					} catch (InterruptedException ex)
					{
						waiting = true;
					} catch (Exception ex)
					{
						// Catches null pointer exceptions due to race conditions
						// with the removal of a thread from the pool
						
						waiting = true;
						pool[ix] = null;
					}
					
					// Each join gets only what remains of the overall budget; once it is used up
					// the loop ends.
					delay = target - System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Signals the queueing thread to stop.  The queue is stopped as soon
	 * as the current object, if any, is processed; all enqueued items at
	 * the given priority level or higher will be processed; otherwise,
	 * they will be ignored.  If it becomes necessary to halt the
	 * processing thread during processing, the thread should listen for
	 * interrupts and terminate cleanly as it is possible that the processor
	 * thread has already exited and may even have been recycled for another
	 * job.
	 *
	 * @param minPriority <code>IMMEDIATE_PRIORITY</code>,
	 *         <code>HIGH_PRIORITY</code>, <code>NORMAL_PRIORITY</code>,
	 *         <code>LOW_PRIORITY</code>, or <code>BACKGROUND_PRIORITY</code>;
	 *         all queued items at this priority or higher will be processed.
	 */
	public void stop(byte minPriority)
	{
		stop(minPriority, WAIT_FOREVER);
	}
	
	/**
	 * Signals the queueing thread to stop. The queue is stopped as soon
	 * as the current object, if any, is processed; all enqueued items at
	 * the given priority level or higher will be processed; otherwise,
	 * they will be ignored. If it becomes necessary to halt the
	 * processing thread during processing, the thread should listen for
	 * interrupts and terminate cleanly as it is possible that the processor
	 * thread has already exited and may even have been recycled for another
	 * job.
	 *
	 * @param minPriority
	 *           <code>IMMEDIATE_PRIORITY</code>,
	 *           <code>HIGH_PRIORITY</code>, <code>NORMAL_PRIORITY</code>,
	 *           <code>LOW_PRIORITY</code>, or
	 *           <code>BACKGROUND_PRIORITY</code>; all queued items at
	 *           this priority or higher will be processed.
	 * @param wait
	 *          the time in milliseconds to wait for stopping, or
	 *          <code>DONT_WAIT</code> to disable waiting, or
	 *          <code>WAIT_FOREVER</code> to wait forever for the
	 *          queue to terminate cleanly.
	 */
	public void stop(byte minPriority, long wait)
	{
		Debug.lockEnter(this, "stop", null, this);
		
		synchronized (this)
		{
			// Only queues less urgent than minPriority are emptied. With NORMAL_PRIORITY, LOW and
			// BACKGROUND items are discarded, while IMMEDIATE, HIGH and NORMAL items are drained.
			for (int i = minPriority + 1; i < N_QUEUES; i++)
			{
				queue[i].clear(processor);
			}
			
			changeClock++;
		}
		
		Debug.lockLeave(this, "stop", null, this);
		
		stop(true, wait);
	}
	
	/** Clears all objects from all priority queues without interrupting any
	    threads. */
	public void clear()
	{
		Debug.lockEnter(this, "clear", null, this);
		
		synchronized (this)
		{
			for (int i = 0; i < N_QUEUES; i++)
			{
				queue[i].clear(processor);
			}
			
			changeClock++;
		}
		
		Debug.lockLeave(this, "clear", null, this);
	}
	
	/** Clears all objects from all priority queues AND interrupts the processing
	    thread - USE WITH CAUTION.  If there are competing threads, they <b>will</b>
	    be interrupted, and their processing of the likely interrupted request will
	    most likely be incomplete.  For this reason if there are multiple threads
	    processing MTPriorityQueue requests, it is recommended that one not call
	    this method, rather use the simple {@link #clear} instead. */
	public void clearAndInterrupt()
	{
		Debug.lockEnter(this, "clear", null, this);
		
		synchronized (this)
		{
			for (int i = 0; i < N_QUEUES; i++)
			{
				queue[i].clear(processor);
			}
			
			changeClock++;
			
			if (threadPool != null)
			{
				for (int ix = 0; ix < threadPool.length; ix++)
				{
					// Only threads inside process() are interrupted; threads waiting in get are
					// left alone.
					if ((threadPool[ix] != null) && threadPool[ix].active)
					{
						threadPool[ix].interrupt();
					}
				}
			}
		}
		
		Debug.lockLeave(this, "clear", null, this);
	}
	
	/** Returns whether all queues are empty or not.
	    
	    @return <code>true</code> if all queues are empty; <code>false</code> if
	            not. */
	public boolean isEmpty()
	{
		boolean empty = true;
		
		Debug.lockEnter(this, "isEmpty", null, this);
		
		synchronized (this)
		{
			for (int i = 0; i < N_QUEUES; i++)
			{
				if (!queue[i].isEmpty())
				{
					empty = false;
					break;
				}
			}
		}
		
		Debug.lockLeave(this, "isEmpty", null, this);
		
		return (empty);
	}
	
	/** Dumps the state of the queue via {@link Debug#message}. */
	public void dumpStatus()
	{
		StringBuffer result = new StringBuffer(4096);
		
		Debug.lockEnter(this, "dumpStatus", null, this);
		
		synchronized (this)
		{
			result.append(toString() + "\n");
			result.append("Queues:\n");
			
			for (int ix = 0; ix < N_QUEUES; ix++)
			{
				result.append("  " + ix + ": " + queue[ix] + "\n");
			}
			
			result.append("Thread Pool:\n");
			
			if (threadPool != null)
			{
				for (int ix = 0; ix < threadPool.length; ix++)
				{
					result.append("  " + ix + ": " + threadPool[ix] + "\n");
				}
			}
		}
		
		Debug.lockLeave(this, "dumpStatus", null, this);
		Debug.message(this, "dumpStatus", result.toString());
	}
	
	// Inherited docs
	
	public String toString()
	{
		return super.toString() + " " + name + " proc=" + processor +
			" sched=" + scheduler + " idle=" + idle + " idleInterval=" +
			idleInterval + (idleWhenDelayed ? " idleWhenDelayed" : "") +
			" sinceIdle=" + (System.currentTimeMillis() - lastIdleTime) +
			" prio=" + threadPriority + " #threads=" + poolSize +
			" tgrp=" + group + (isIdle ? " idle" : "") +
			(running ? " running" : "") + (shutdown ? " shutdown" : "");
	}
	
	/**
	 * Runs the idle task, if not too soon since the last one was run.
	 * 
	 * @param force
	 *          <code>true</code> if the idle task should be run regardless
	 *          of the last invocation time or not
	 * 
	 * @return the remaining time in milliseconds until the idle task will
	 *         next be available to run if it is too early to run it now;
	 *         otherwise the idle interval
	 */
	private long runIdleTask(boolean force)
	{
		Runnable task = null;
		
		Debug.lockEnter(this, "idleNotify", null, this);
		
		synchronized (this)
		{
			// If we have no task to run return immediately
			
			if (idle == null) return (idleInterval);
			
			// If we're not idle (and not being forced) then return immediately
			
			if (!isIdle && !force) return (idleInterval);
			
			// Check the time interval; if too early return the amount of time left
			// to wait start of the interval, otherwise using idleInterval as the
			// time in any case works just as well and this code is a little less
			// convoluted
			
			long dt = lastIdleTime + idleInterval - System.currentTimeMillis();
			
			// Unless forced, an unexpired interval returns the time left. With idleInterval 5000
			// and a last run 3000 ms ago, this returns 2000. An idleInterval of 0 never throttles.
			if (!force && (dt > 0)) return (dt);
			
			// Fire off the idle task
			
			task = idle;
			// Stamped before the task runs, so calls made while it runs already see the interval
			// as started.
			lastIdleTime = System.currentTimeMillis();
		}
		
		Debug.lockLeave(this, "idleNotify", null, this);
		
		try
		{
			// The task runs outside the monitor, so other threads can enqueue meanwhile. Its
			// exceptions are logged and do not end the processing thread.
			if (task != null) task.run();
		} catch (Throwable t)
		{
			Debug.exception(this, "runIdleTask", t, true);
		}
		
		return (idleInterval);
	}
	
	/**
	 * Notify the queue processors that they are idle, or that they are not.
	 */
	private void idleNotify()
	{
		Thread t = Thread.currentThread();
		
		Debug.lockEnter(this, "idleNotify", null, this);
		
		synchronized (this)
		{
			// If we're already idle then don't allow further idle notifications
			
			if (isIdle) return;
			
			// If we're a processing thread that has tripped to idle then mark it
			// as idle, then check all of the processing threads; if all are idle
			// then mark us as idle as well
			
			if (t instanceof ProcessingThread)
			{
				ProcessingThread pt = (ProcessingThread)t;
				
				// The thread marks itself idle. The queue becomes idle, and processor.idle() is
				// called, only when every thread still in the pool is idle. isIdle stays set until
				// a thread takes an item, so idle() is called once per idle period.
				pt.idle = true;
				
				if (threadPool != null)
				{
					for (int ix = 0; ix < threadPool.length; ix++)
					{
						pt = threadPool[ix];
						
						if ((pt != null) && !pt.idle) return;
					}
				}
			}
			
			// If we get to this point then we're idle...
			
			isIdle = true;
		}
		
		Debug.lockLeave(this, "idleNotify", null, this);
		
		try
		{
			// Called outside the monitor; failures are only logged.
			processor.idle();
		} catch (Throwable ex)
		{
			Debug.exception(this, "idleNotify", ex, true);
		}
	}
	
	/**
	 * Returns the name for one of the priorities, for debugging and
	 * status purposes.
	 *
	 * @param pri the priority code.
	 *
	 * @return the priority name.
	 */
	public static String getPriorityName(byte pri)
	{
		try
		{
			// Out-of-range codes map to the nearest name. Negative codes such as NOT_FOUND give
			// "immediate"; codes above 4 give "background".
			return (PRIORITIES[pri]);
		} catch (Exception ex)
		{
			if (pri < 0)
				return (PRIORITIES[0]);
			else
				return (PRIORITIES[N_QUEUES - 1]);
		}
	}
	
	/**
	 * Inner class for the queue head references.  Note that this object
	 * should only be used when under synchronization of the
	 * <code>MTPriorityQueue</code> instance, its should only ever be
	 * created during said synchronization.
	 */
	private static class QueueHead
	{
		/** Free pool for queue entries, shared by all queue heads. */
		private static ObjectPool pool = new ObjectPool(QueueEntry.class,
			MTPriorityQueue.SCAVENGE_THRESHOLD);
		
		/** Queued objects. */
		private QueueEntry head = null;
		
		/** Queued objects. */
		private QueueEntry tail = null;
		
		/** The base deadline. */
		private long base = 0;
		
		/** The deadline for the entry at the head of the queue. */
		private long deadline = MAX_DEADLINE;
		
		/** A count of the objects in the queue. */
		private int count = 0;
		
		/**
		 * Adds an entry to the end of the queue.
		 *
		 * @param obj the object to add.
		 */
		public void addLast(Object obj)
		{
			QueueEntry ent = alloc(obj);
			// init also clears the link the entry carried while it was in the pool.
			ent.init(obj);
			addEntry(ent);
		}
		
		/**
		 * Adds an entry to the end of the queue.  If the queue was previously
		 * empty, the deadline is set to the current time plus
		 * <code>base</code>.
		 *
		 * @param ent the entry to be added.  <i>This must have all links
		 *            intialized and the <code>data</code> assigned before it
		 *            is passed to this method.</i>
		 */
		private void addEntry(QueueEntry ent)
		{
			if (head == null)
			{
				head = ent;
				// The deadline is stamped when an entry becomes the head, not when it is queued.
				// removeEntry restamps it for each new head, so it measures time spent at the
				// head.
				deadline = System.currentTimeMillis() + base;
			} else
			{
				tail.setNext(ent);
			}
			
			tail = ent;
			ent.setNext(null);
			count++;
		}
		
		/**
		 * Returns the object at the head of the queue, if any.
		 *
		 * @return the object at the head of the queue.
		 *
		 * @throws NoSuchElementException if the queue is empty.
		 */
		public Object getFirst()
		{
			if (head == null) throw (new NoSuchElementException());
			
			return (head.getData());
		}
		
		/**
		 * Removes the object at the head of the queue, if any.
		 *
		 * @return the object at the head of the queue.
		 *
		 * @throws NoSuchElementException is the queue is empty.
		 */
		public Object removeFirst()
		{
			QueueEntry first = removeEntry();
			Object data = first.getData();
			
			// The data reference is dropped before the entry returns to the shared pool, so the
			// pool does not keep the queued object reachable.
			first.init(null);
			first.dispose();
			
			return (data);
		}
		
		/**
		 * Removes the entry at the head of the queue, if any.  The base deadline
		 * is added to the current timestamp when a new head element is selected,
		 * with <code>MAX_DEADLINE</code> being set in <code>deadline</code>
		 * if the queue is now empty.  If the queue is already empty, an
		 * exception is thrown.
		 *
		 * @return the entry at the head of the queue.
		 *
		 * @throws NoSuchElementException is the queue is empty.
		 */
		private QueueEntry removeEntry()
		{
			QueueEntry first = head;
			
			if (first == null) throw (new NoSuchElementException());
			
			head = first.getNext();
			first.setNext(null);
			
			if (head == null)
			{
				tail = null;
				deadline = MAX_DEADLINE;
			} else
			{
				// Restamp for the new head: current time plus this queue's base.
				deadline = base + System.currentTimeMillis();
			}
			
			count--;
			
			return (first);
		}
		
		/**
		 * Finds an object in the queue, removes it, and disposes of the queue
		 * node so that references aren't left around.  This operation is slow,
		 * traversing the queue until the object is found, or until it runs out
		 * of nodes.
		 *
		 * @param obj the object to be removed.
		 */
		public void findAndRemove(Object obj)
		{
			QueueEntry cur = head;
			QueueEntry prev = null;
			
			while (cur != null)
			{
				QueueEntry next = cur.getNext();
				
				// Identity comparison; only the first match is removed.
				if (cur.data == obj)
				{
					if (prev != null)
						prev.setNext(next);
					else
					{
						head = next;
						deadline = (head == null) ? MAX_DEADLINE : base + System.currentTimeMillis();
					}
					
					// Removing the last entry moves tail back to its predecessor, or to null if it
					// was also the only entry.
					if (tail == cur) tail = prev;
					
					cur.init(null);
					cur.dispose();
					count--;
					return;
				}
				
				prev = cur;
				cur = next;
			}
		}
		
		/**
		 * Tests if an object is queued in the queue.
		 *
		 * @param obj the object to look for.
		 *
		 * @return <code>true</code> if the object is in the queue;
		 *         <code>false</code> if not.
		 */
		public boolean isQueued(Object obj)
		{
			QueueEntry cur = head;
			
			while (cur != null)
			{
				if (cur.data == obj) return (true);
				
				cur = cur.getNext();
			}
			
			return (false);
		}
		
		/**
		 * Returns <code>true</code> if the queue is empty.
		 *
		 * @return if the queue is empty.
		 */
		public boolean isEmpty()
		{
			return (head == null);
		}
		
		/** Clears the queue, passing each removed object to the processor's
		    discard method if a processor is given. */
		public void clear(QueuedProcessor proc)
		{
			while (head != null)
			{
				QueueEntry ent = removeEntry();
				
				// Each removed object goes to discard before its entry returns to the pool.
				if (proc != null) proc.discard(ent.getData());
				ent.dispose();
			}
		}
		
		/**
		 * Returns the deadline for the event at the head of the queue,
		 * if any.
		 *
		 * @return the deadline for the object at the head of the queue.
		 */
		public long getDeadline()
		{
			return (deadline);
		}
		
		/**
		 * Sets the base deadline for this queue; this should only be
		 * called when there is nothing in the queue, since all new
		 * inserts will get the updated value that was just set.
		 *
		 * @param bd the new base deadline for this queue.
		 */
		public void setBaseDeadline(long bd)
		{
			base = bd;
		}
		
		/**
		 * Allocates an entry.
		 *
		 * @param obj the object to assign to the new entry.
		 *
		 * @return the newly allocated entry.
		 */
		private QueueEntry alloc(Object obj)
		{
			QueueEntry ent = (QueueEntry)pool.alloc();
			
			ent.data = obj;
			
			return (ent);
		}
		
		// Inherited docs
		
		public String toString()
		{
			boolean first = true;
			StringBuffer result = new StringBuffer(256);
			
			result.append(super.toString() + " count=" + count + " {");
			
			QueueEntry cur = head;
			
			while (cur != null)
			{
				if (!first) result.append(",");
				first = false;
				result.append(cur.data);
				cur = cur.getNext();
			}
			
			result.append("}");
			
			return (result.toString());
		}
	}
	
	/**
	 * The processing thread for queued objects.
	 */
	private static class ProcessingThread extends Thread
	{
		
		/** Flag to track if this thread is actively processing. */
		volatile boolean active = false;
		
		/** Flag to track if this thread is idle. */
		volatile boolean idle = true;
		
		/** The index of this thread's slot in the queue's thread pool. */
		private int slot = -1;
		
		/** Thread-specific context data. */
		volatile Object context = null;
		
		/** The queue that created/owns this thread. */
		private final MTPriorityQueue owner;
		
		/**
		 * Creates a processing thread for a <code>MTPriorityQueue</code>.
		 *
		 * @param owner the owning queue.
		 * @param grp the thread group to use.
		 * @param baseName the base name for the thread.
		 * @param idx a thread number index appended to the base name.
		 */
		ProcessingThread(MTPriorityQueue owner, ThreadGroup grp,
			String baseName, int idx)
		{
			super(grp, baseName + " #" + (idx + 1));
			this.owner = owner;
			slot = idx;
		}
		
		public String toString()
		{
			return (super.toString() + (idle ? " idle" : "") +
				(active ? " active" : "") + "context=" + context +
				(isAlive() ? "" : " *** DEAD ***"));
		}
		
		public void run()
		{
			Object o = null;
			int tp = Thread.NORM_PRIORITY;
			
			Debug.lockEnter(this, "run", null, owner);
			
			// Empty block: it blocks until process() releases the monitor. By then this thread is
			// stored in its threadPool slot, which the exit code below and isProcessingThread
			// depend on.
			synchronized (owner)
			{
			} // Just wait for things to get set up
			
			Debug.lockLeave(this, "run", null, owner);
			
			while (owner.running)
			{
				// If the requested processing priority has been changed then re-thread
				// this thread accordingly
				
				if (tp != owner.threadPriority)
				{
					try
					{
						setPriority(owner.threadPriority);
						tp = owner.threadPriority;
					} catch (Exception e)
					{
						// Reverts the shared requested priority to the one this thread already
						// has, so the failing change is not retried on every pass. This is shared,
						// so it also affects the other pool threads.
						owner.threadPriority = tp;
						
						Debug.message(this, "run", "Could not change thread priority:\n" +
							e);
					}
				}
				
				// Fetch the next object to process
				
				o = owner.get();
				
				if (o != null)
				{
					// The scheduler hears about each item before processing starts, outside the
					// monitor.
					if (owner.scheduler != null)
					{
						owner.scheduler.processingNotify(o);
					}
					
					// Now finally process it
					
					try
					{
						Debug.lockEnter(this, "run", null, owner);
						
						synchronized (owner)
						{
							// Clears an interrupt left over, for example from clearAndInterrupt,
							// so it does not carry into processing of the next item.
							Thread.interrupted();
							active = true;
							idle = false;
							owner.isIdle = false;
							// Resetting lastIdleTime means the idle task is not held back by
							// idleInterval the next time the queue goes idle.
							owner.lastIdleTime = 0;
						}
						
						Debug.lockLeave(this, "run", null, owner);
						
						owner.processor.process(o, context);
						active = false;
					} catch (Throwable t)
					{
						active = false;
						Debug.exception(this, "run", t, true);
					}
				}
			}
			
			// If we exit the main processing loop it is because someone requested the
			// queue to stop; in this case remove this ProcessingThread from the thread
			// pool and if all threads have exited, clear the queue.  The context data
			// field is voided because it is likely that it holds user-domain stuff
			// that needs to be forgotten.
			
			context = null;
			
			Debug.lockEnter(this, "run", null, owner);
			
			synchronized (owner)
			{
				boolean lastOneOut = false;
				ProcessingThread pool[] = owner.threadPool;
				
				// A thread clears only the slot that still holds itself. The queues are cleared,
				// with discard, only by the thread that leaves every slot empty.
				if ((pool != null) && (slot < pool.length) && (slot >= 0) &&
					(pool[slot] == this))
				{
					pool[slot] = null;
					
					// Now check to see if there are any active threads left; if not,
					// then we can clear the queue safely.
					
					lastOneOut = true;
					
					for (int i = 0; i < pool.length; i++)
					{
						if (pool[i] != null)
						{
							lastOneOut = false;
							break;
						}
					}
				}
				
				// If this is the last thread out then clear out the queue; this
				// ensures that any objects left are passed to the processor's
				// discard method
				
				if (lastOneOut)
				{
					for (int i = 0; i < N_QUEUES; i++)
					{
						owner.queue[i].clear(owner.processor);
					}
					
					owner.changeClock++;
				}
			}
			
			Debug.lockLeave(this, "run", null, owner);
		}
	}
	
	/**
	 * Entry in a queue.  However, this class does not implement the standard
	 * list handling.  Instead, it relys on <code>QueueHead</code> to
	 * provide that logic since it is specialized to the needs of the
	 * priority queue.  The pooling support provided by
	 * <code>PooledObject</code> avoids continually allocating and releasing
	 * objects into the garbage collector.
	 *
	 * @see QueueHead
	 */
	private static class QueueEntry extends PooledObject
	{
		/** The data. */
		Object data;
		
		/**
		 * Creates a <code>QueueEntry</code>.
		 */
		public QueueEntry()
		{
			poInit();
		}
		
		/**
		 * Initializes the entry.
		 *
		 * @param obj the object to assign.
		 */
		public void init(Object obj)
		{
			poNext = null;
			data = obj;
		}
		
		/**
		 * Returns the object assigned to this entry.
		 *
		 * @return the object.
		 */
		public Object getData()
		{
			return (data);
		}
		
		/**
		 * Returns the next entry in the linked field.
		 *
		 * @return the next entry.
		 */
		public QueueEntry getNext()
		{
			return ((QueueEntry)poNext);
		}
		
		/**
		 * Sets the next entry in the linked list.
		 *
		 * @param qe the new next entry.
		 */
		public void setNext(QueueEntry qe)
		{
			poNext = qe;
		}
	}
}
