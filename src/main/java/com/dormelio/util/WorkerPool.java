package com.dormelio.util;

/**
 * Class which manages a pool of worker threads. A worker pool is
 * created with reference to a WorkQueue management class and simply
 * takes work from the queue for processing. All synchronization is
 * performed by the WorkerPool class, and therefore the queue manager
 * does not need to be aware of worker threads at all.
 * <P>
 * Each worker thread will wait for a certain period of time (specified
 * by <CODE>WORKER_TIMEOUT</CODE>) when there are no runnable tasks. After
 * this time, the worker thread will terminate (and start up again when
 * there is work to do). This prevents the system from consuming resources
 * in the form of threads when there are no tasks to process.
 * <P>
 * Worker threads are created on a just-in-time basis as requests for work
 * are processed. Each worker thread picks the next runnable task off
 * of the queue's task list and processes the task by invoking its
 * <CODE>run()</CODE> method. Upon completion of the current task, the
 * worker thread will check for the next available task and process that one.
 * In this manner, worker threads are recycled for any number of tasks instead
 * of stopping and starting for every runnable submitted. The recycle mechanism
 * prevents unnecessary overhead in processing the task queue.
 */
public class WorkerPool
{
	// constants -----------------------------------------------------

	/**
	 * The default number of ms a worker thread will wait for work to
	 * become available before shutting down.
	 */
	public static final long WORKER_TIMEOUT = 60*1000;

	/**
	 * The default thread pool size.
	 */
	public static final int DEFAULT_POOL_SIZE = 4;

	// attributes ----------------------------------------------------

	/**
	 * Worker name lock
	 */
	private Object wLock = new Object();

	/**
	 * Worker thread index number
	 */
	private int wIndex = 0;

	/**
	 * The base name for the worker threads. This name will be added to
	 * the automatically formatted worker index number.
	 */
	private String wName = null;

	/**
	 * The array of worker threads.
	 */
	private Worker[] pool = null;

	/**
	 * The work queue manager. This class will be the receipt and process
	 * for all runnable tasks.
	 */
	private WorkQueue queue = null;

	/**
	 * Lock identifier for synchronization.
	 */
	private Object lock = null;

	/**
	 * The number of live worker threads. This counter tracks both enqueued
	 * workers and active workers and is decremented by active workers when
	 * they stop.
	 */
	private int nLive = 0;

	/**
	 * The number of enqueued worker threads. This counter tracks idle workers
	 * in the worker queue and is decremented by idle workers when they stop
	 * or when they receive new work to process.
	 */
	private int nWorkers = 0;

	/**
	 * The thread group for workers managed by this object.
	 */
	private ThreadGroup threadGroup = null;

	/**
	 * Flag which indicates this worker pool is shutting down. Idle workers
	 * are notified to stop and workers are no longer returned to the pool.
	 */
	private boolean shutdown = false;

	// setup ---------------------------------------------------------

	/**
	 * Create a new instance of a WorkerPool object for the given queue
	 * manager. Worker threads will be named with the given base string.
	 * The pool size is set to the default value.
	 *
	 * @param name The base worker thread name.
	 * @param queue The work queue to be processed.
	 */
	public WorkerPool(String name, WorkQueue queue)
	{

		this(name, queue, DEFAULT_POOL_SIZE);
	}

	/**
	 * Create a new instance of a WorkerPool object for the given queue
	 * manager. Worker threads will be named with the given base string.
	 *
	 * @param name The base worker thread name.
	 * @param queue The work queue to be processed.
	 * @param poolSize The worker pool size which will be used.
	 */
	public WorkerPool(String name, WorkQueue queue, int poolSize)
	{
		this(name, queue, poolSize, Thread.currentThread().getThreadGroup());
	}

	/**
	 * Create a new instance of a WorkerPool object for the given queue
	 * manager. Worker threads will be named with the given base string.
	 *
	 * @param name The base worker thread name.
	 * @param queue The work queue to be processed.
	 * @param poolSize The worker pool size which will be used.
	 * @param grp The thread group in which managed threads will be created.
	 */
	public WorkerPool(String name, WorkQueue queue, int poolSize,
		ThreadGroup grp)
	{
		threadGroup = grp;

		// poolSize bounds the idle workers held in the array and the threads spawned without the
		// spawn flag. Live threads can exceed it when startNow is asked to spawn.
		pool = new Worker[poolSize];

		this.queue = queue;
		wName = name;

		// The pool synchronizes on the queue's own lock, so taking work from the queue and parking
		// a worker cannot interleave.
		queue.setWorkerPool(this);
		lock = queue.getLock();
	}

	// access --------------------------------------------------------

	/**
	 * Shutdown this worker pool. All idle worker threads are told to stop
	 * and workers are no longer returned to the pool.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			shutdown = true;

			// Only idle workers held in the array are woken here. Busy ones see the shutdown flag
			// when they next call enqueue, and then exit.
			for (int i = 0; i < pool.length; i++)
			{
				if (pool[i] != null)
					pool[i].shutdown();
			}
		}
	}

	// implementation ------------------------------------------------

	/**
	 * Start the given runnable if a worker is available. If no worker
	 * is available, the <CODE>spawn</CODE> parameter will dicatate whether
	 * this call generates a normal no-work condition or spawns a new worker
	 * to handle the request.
	 *
	 * @param r The runnable to process
	 * @param spawn Flag which indicates whether a new worker will be spawned
	 *        if no other worker threads are available.
	 *
	 * @return True if the runnable was processed by a worker thread.
	 */
	boolean startNow(Runnable r, boolean spawn)
	{
		Worker   w = null;
		boolean  doSpawn = false;

		synchronized (lock)
		{
			// nWorkers equals the number of non-null slots, so when it is non-zero this scan
			// always finds one.
			if (nWorkers != 0)
			{
				for (int i = 0; i < pool.length; i++)
				{
					if (pool[i] != null)
					{
						w = pool[i];
						pool[i] = null;
						nWorkers--;
						break;
					}
				}
			}
			else
			{
				// nLive is counted under the lock before the thread exists, so concurrent callers
				// see it and do not spawn past the limit.
				if (nLive < pool.length || spawn)
				{
					nLive++;
					doSpawn = true;
				}
			}
		}

		// The handoff happens outside the lock. execute() runs before start(), so the new thread
		// finds its first runnable at once.
		if (doSpawn)
		{
			w = new Worker(this);
			w.execute(r);
			w.start();
		}
		else if (w != null)
		{
			w.execute(r);
		}

		// False means no worker took the runnable.
		return w != null;
	}

	boolean enqueue(Worker w)
	{
		synchronized (lock)
		{
			// Checking the queue under the lock before parking means a task added after the
			// worker's last poll is still run by it.
			Runnable r = queue.getWork();

			if (r != null)
			{
				w.execute(r);
				// False with work assigned: the worker's run loop finds its run field set and
				// carries on.
				return false;
			}
			else
			{
				// After shutdown, or when the array is full, the worker exits. nLive drops now
				// because it will not come back.
				if (shutdown || nWorkers == pool.length)
				{
					nLive--;
					return false;
				}

				for (int i = 0; i < pool.length; i++)
				{
					if (pool[i] == null)
					{
						pool[i] = w;
						nWorkers++;
						lock.notify();
						return true;
					}
				}

				nLive--;
				return false;
			}
		}
	}

	/**
	 * Fails when startNow has already taken this worker out of the array, which means a runnable
	 * is being handed to it.
	 */
	boolean dequeue(Worker w)
	{
		synchronized (lock)
		{
			for (int i = 0; i < pool.length; i++)
			{
				if (pool[i] == w)
				{
					pool[i] = null;
					nWorkers--;
					nLive--;
					return true;
				}
			}

			return false;
		}
	}

	String getWorkerName()
	{
		synchronized (wLock)
		{
			// Pre-increment makes the first name "<base>-1".
			return wName + "-" + ++wIndex;
		}
	}

	ThreadGroup getThreadGroup()
	{
		return threadGroup;
	}

	// inner class ---------------------------------------------------

	public static class Worker
	    extends WorkerThread
	{
		// attributes ------------------------------------------------

		/**
		 * The parent pool instance.
		 */
		private WorkerPool pool;

		/**
		 * The runnable to process.
		 */
		private Runnable run = null;

		/**
		 * The shutdown flag. Once set, the worker stops waiting for work.
		 */
		private boolean shutdown = false;

		/**
		 * Lock held while a runnable executes.
		 */
		private Object barrier = new Object();

		// setup -----------------------------------------------------

		public Worker(WorkerPool p)
		{
			super(p.getThreadGroup(), p.getWorkerName(),
				  Thread.NORM_PRIORITY);

			if (UtilDebug.THREAD_POOL.show())
				Debug.message(this, "<init>",
					"Created worker thread " + getName() + "(" +
					System.identityHashCode(this) + ")");

			// Daemon, so idle or parked workers never keep the JVM alive.
			setDaemon(true);
			pool = p;
		}

		// access ----------------------------------------------------

		public void run()
		{
			for (;;)
			{
				// run is null here only after a timeout or shutdown.
				run = waitForWork(WORKER_TIMEOUT);

				if (run == null)
				{
					// Success means the worker was idle in the array and now leaves. dequeue has
					// already decremented nLive.
					if (pool.dequeue(this))
					{
						if (UtilDebug.THREAD_POOL.show())
							Debug.message(this, "run", "Worker thread " +
								System.identityHashCode(this) +
								" shutting down on timeout.");

						return;
					}

					// Not in the pool any more, so work is being handed
					// over; wait briefly for it to arrive
					run = waitForWork(20);
				}

				while (run != null)
				{
					if (UtilDebug.THREAD_POOL.show())
						Debug.message(this, "run", "Worker thread " +
							System.identityHashCode(this) +
							" executing runnable " +
							run.getClass().toString());

					// An exception from a task is logged and the worker keeps running.
					try
					{
						synchronized (barrier)
						{
							run.run();
						}
					}
					catch (Throwable t)
					{
						Debug.exception(this, "run", t, true);
					}

					// Keeps draining the queue without going back to the pool between tasks.
					run = pool.queue.getWork();
				}

				// A false return with run still null means the worker must exit. With run set, it
				// loops and waitForWork returns that task at once.
				if (!pool.enqueue(this))
				{
					if (run == null)
					{
						if (UtilDebug.TIMERS.show())
							Debug.message(this, "run", "Worker thread " +
								System.identityHashCode(this) +
								" shutting down on queue full.");

						return;
					}
				}
				else
				{
					if (UtilDebug.TIMERS.show())
						Debug.message(this, "run", "Worker thread " +
							System.identityHashCode(this) +
							" returned to pool.");
				}
			}
		}

		/**
		 * Shutdown this worker thread.
		 */
		public void shutdown()
		{
			synchronized (this)
			{
				shutdown = true;
				notify();
			}
		}

		private Runnable waitForWork(long delay)
		{
			long now = System.currentTimeMillis();
			long timeout = now + delay;

			synchronized (this)
			{
				// Loops to absorb interrupts and early wakeups. The remaining delay is recomputed
				// from a fixed deadline, so the total wait stays near delay ms. A runnable that is
				// already set returns without waiting.
				while ((run == null) && (delay > 0) && !shutdown)
				{
					try
					{
						wait(delay);
					}
					catch (InterruptedException ix)
					{
					}

					delay = timeout - System.currentTimeMillis();
				}

				return run;
			}
		}

		public void execute(Runnable r)
		{
			synchronized (this)
			{
				// Setting run and notifying under the worker's monitor pairs with waitForWork. A
				// handoff is never missed, even if it arrives before the worker starts waiting.
				run = r;
				notify();
			}
		}
	}
}
