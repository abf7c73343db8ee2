package com.dormelio.util;

/**
 * A <CODE>LightweightTimer</CODE> is a heap-based timer queue primitive
 * intended for high-performance applications. This isn't your usual everyday
 * timer queue; its core feature is that the queue pre-allocates its
 * heap, and tries not to allocate additional memory after the first
 * time around (the heap resizes when more timers are enqueued than ever
 * before).
 * <P>
 * The class supports queueing timers on either one-shot or repeating basis.
 */
public class LightweightTimer {
	/**
	 * Used to cause a timer's {@link #invoke} method to invoke its callback
	 * synchronously, on the thread which invoke was called.
	 */
	static public final byte CONTEXT_INLINE	= 0;

	/**
	 * Used to cause a timer's {@link #invoke} method to invoke its callback
	 * asynchronously, its own thread which invoke created.
	 */
	static public final byte CONTEXT_THREAD	= 1;

	/**
	 * Used to cause a timer's {@link #invoke} method to invoke its callback
	 * asynchronously, on the Swing event thread.
	 */
	static public final byte CONTEXT_SWING	= 2;

	/**
	 * Internally, the timer queue grows its heap in chunks; this specifies
	 * the number of slots to add on each memory grab.
	 */
	static public final int	SIZE_INCREMENT	= 16;

	/**
	 * A <CODE>Queue</CODE> holds scheduled timers in a heap ordered by
	 * their run time.  Its thread takes each timer off the heap when it
	 * comes due and invokes it.  If no timer is due yet, the thread sleeps
	 * until the next one is.
	 */
	private static class Queue implements Runnable {
		// The thread that takes due timers off the heap and invokes them.
		private Thread thread = new Thread(this, "Lightweight Timer Queue");

		// Synchronization object used to wake the sleeping thread when
		// the head of the heap changes.  It also guards the heap, which
		// is not thread safe by itself.
		private Object	heapLock	= new Object();

		// Heap of timers to run, with the earliest run time at the top,
		// which is also the time at which the next timer becomes due
		private LightweightTimer[] heap		= new LightweightTimer[SIZE_INCREMENT];
		/**
		 * Invariant: heap[0..heapSize) is a min-heap on run time, each queued timer's heapIndex is
		 * its slot, and the slots at and above heapSize are null.
		 */
		private int		heapSize = 0;

		// The queue is only created once, as the static 'queue' field.
		// Creating it starts a daemon thread which takes timers off the
		// heap and runs them like a scheduler
		private Queue() {
			// Daemon, so the timer thread never keeps the JVM from exiting.
			thread.setDaemon(true);
			thread.start();
		}

		// Waits until the next task is ready for execution. It then removes
		// this task from the heap and returns it.
		LightweightTimer getNextTask() {
			LightweightTimer task = null;

			Debug.lockEnter(this, "getNextTask", "heapLock", heapLock);

			synchronized (heapLock) {
				while (true) {
					long delay;

					if (heapSize == 0) {
						// If there are no tasks scheduled, sleep indefinitely; we
						// loop in order to deal with the case where the wait() is
						// interrupted.
						//
						try {
							// wait() releases heapLock; scheduleTask() notifies when a new timer
							// becomes the head.
							heapLock.wait();
							continue;
						} catch (InterruptedException e) {
							continue;
						}
					}

					// There is a task that needs to be run sometime in the future,
					// but might be ready right now. 
					//
					long now = System.currentTimeMillis();
					task = heap[0];

					// Recomputed on every wake, because the head may have been replaced or
					// cancelled during the wait.
					delay = task.getRunTime() - now;

					if (delay <= 0)
						break;

					// Otherwise, its next runtime is in the future, so it's time
					// for a nap.
					//
					// Note that we may awaken due to being interrupted; it costs
					// us nothing to loop and calculate the delay again.
					//
					task = null;

					try {
						// delay is positive here; wait(0) would mean waiting with no timeout.
						heapLock.wait(delay);
					} catch (InterruptedException e) {
					}
				}

				// If we get here, we have a task that's ready to run; all we
				// gotta do is dequeue it before exiting the synchronized block.
				//
				if (heapSize > 1) {
					// The last timer moves to the root and sinks, which keeps the heap complete.
					heap[0] = heap[--heapSize];

					heap[0].setHeapIndex(0);

					heapPushDown(0);
				} else
					heapSize = 0;

				heap[heapSize] = null;

				// The timer is off the heap from now on; a repeating timer still reports
				// isScheduled() through its interval.
				task.setHeapIndex(-1);
			}

			Debug.lockLeave(this, "getNextTask", "heapLock", heapLock);

			return task;
		}

		// Enqueues a task for scheduling
		//
		void scheduleTask(
			LightweightTimer t
		) {
			Debug.lockEnter(this, "scheduleTask", "heapLock", heapLock);

			synchronized (heapLock) {
				// A timer already on the heap is taken off first, so scheduling it twice moves it
				// rather than queueing it twice.
				if (t.isScheduled())
					cancelTask(t);

				// The heap grows by SIZE_INCREMENT slots when full and never shrinks.
				if (heap.length == heapSize) {
					LightweightTimer[] reheap = new LightweightTimer
							[heap.length + SIZE_INCREMENT];

					System.arraycopy(heap, 0, reheap, 0, heapSize);
					heap = reheap;
				}

				heap[heapSize] = t;

				t.setHeapIndex(heapSize);

				heapPushUp(heapSize);

				heapSize++;

				// Only a new head shortens the consumer's sleep, so other inserts need no notify.
				if (t.getHeapIndex() == 0)
				    heapLock.notify();
			}

			Debug.lockLeave(this, "scheduleTask", "heapLock", heapLock);
		}

		// Removes a task from the heap. Returns true if the task
		// was found (and was thus de-scheduled as a result).
		//
		boolean cancelTask(
			LightweightTimer t
		) {
			boolean cancelled = false;

			Debug.lockEnter(this, "cancelTask", "heapLock", heapLock);

			synchronized (heapLock) {
				if (t.getHeapIndex() >= 0) {
					int last = --heapSize;
					int curr = t.getHeapIndex();

					// If t wasn't the last element on the heap when removed,
					// we've got to fill in a blank on the heap (and possibly
					// notify the consumer thread if we modified the head of
					// the queue).
					//
					if (last > curr) {
						// The last timer fills the hole and sinks or rises from there.
						heap[curr] = heap[last];
						LightweightTimer moved = heap[curr];

						heap[curr].setHeapIndex(curr);

						heapPushDown(curr);
						heapPushUp(curr);

						// The head changed, so the sleeping thread must recompute its delay.
						if (curr == 0 || moved.getHeapIndex() == 0)
							heapLock.notify();
					}

					// Clear the vacated slot so the heap holds no stale
					// references beyond the heapSize range.
					//
					heap[last] = null;

					t.setHeapIndex(-1);

					cancelled = true;
				}
			}

			Debug.lockLeave(this, "cancelTask", "heapLock", heapLock);

			return cancelled;
		}

		// Internal method. The timer at this node in the heap may be due
		// later than one of its children.  If that is the case, swap it
		// with the earliest child and recurse.
		//
		void heapPushDown(
			int i
		) {
			// The children of slot i sit at 2i+1 and 2i+2; for i = 1 they are 3 and 4.
			int l = (i << 1) + 1;
			int r = l + 1;
			int min = i;

			if ((l < heapSize) && (heap[l].getRunTime() < heap[min].getRunTime()))
				min = l;

			if ((r < heapSize) && (heap[r].getRunTime() < heap[min].getRunTime()))
				min = r;

			if (min != i) {
				LightweightTimer t = heap[i];
				heap[i]	= heap[min];
				heap[min] = t;

				heap[i].setHeapIndex(i);
				heap[min].setHeapIndex(min);

				heapPushDown(min);
			}
		}

		// Internal method. The timer which was added is being pushed up
		// the tree to find its resting place on the heap.
		//
		void heapPushUp(
			int i
		) {
			if (i == 0)
				return;

			// Parent of slot i; for i = 4 it is 1.
			int p = (i - 1) / 2;

			if (heap[p].getRunTime() > heap[i].getRunTime()) {
				LightweightTimer t = heap[p];
				heap[p] = heap[i];
				heap[i] = t;

				heap[p].setHeapIndex(p);
				heap[i].setHeapIndex(i);

				heapPushUp(p);
			}
		}

		// This is what the timer thread runs. Essentially, it
		// retrieves available tasks from the queue (which may
		// mean waiting for a task to become available before
		// returning it). As each task is popped off the shared
		// queue, it is invoked according to its context.
		//
		@Override	/* Runnable */
		public void run() {
			while (!Thread.interrupted()) {
				LightweightTimer task = getNextTask();

				// Called outside heapLock, so other threads can schedule and cancel timers during
				// the callback. An inline callback runs on this thread and delays every later
				// timer.
				task.invoke();

				// If the timer is repeating, we've got to compute the
				// next time at which it is to be run before
				// rescheduling it.
				//
				if (task.interval > 0) {
					long now = System.currentTimeMillis();

					// Missed iterations are skipped: with interval 100, runAt 1000 and now 1350,
					// runAt becomes 1400. interval is positive here, so the loop ends.
					while (task.runAt <= now)
						task.runAt += task.interval;

					// interval is read after invoke(), so a callback that cancels its own
					// repeating timer keeps it from being rescheduled.
					scheduleTask(task);
				}

				task = null;
			}
		}
	}

	/**
	 * Built during class initialization, which starts the timer thread.
	 */
	private static Queue queue = new Queue();

	private long	runAt = 0;
	private long	interval = 0;
	private Runnable target	= null;
	/**
	 * -1 whenever the timer is not on the heap.
	 */
	private int		heapIndex = -1;
	private byte	context;

	/**
	 * Creates a new unscheduled timer given a task to run.  The timer
	 * runs its target inline.
	 *
	 * @param r the target which when this timer goes off, its run method
	 * will be invoked.
	 */
	public LightweightTimer(
		Runnable r
	) {
		this(CONTEXT_INLINE, r);
	}

	/**
	 * Creates a new unscheduled timer given a task to run.
	 *
	 * @param kind the context of this timer
	 * @param r the target which when this timer goes off, its run method
	 * will be invoked.
	 */
	public LightweightTimer(
		byte kind,
		Runnable r
	) {
		context = kind;

		if (r != null) {
			target = r;
		} else {
			throw new RuntimeException("Null Runnable supplied to LightweightTimer constuctor");
		}
	}

	/**
	 * Obtains the next time at which this timer will run.
	 */
	public long	getRunTime() {
		return runAt;
	}

	/**
	 * Cause the timer to invoke its callback. This is intended for
	 * sub-classing where the invocation method should be something other
	 * than a direct call to <CODE>Runnable.run()</CODE>.
	 */
	public void invoke() {
		try {
			Thread t = null;

			// A context other than the three constants does nothing.
			switch (context) {
				case CONTEXT_INLINE: {
					try {
						target.run();
					} catch (Throwable tt) {
						Debug.exception(this, "inline run target", tt, true);
					}

					break;
				}
				case CONTEXT_THREAD: {
					t = new Thread(target, "Lightwieght Timer Invocation Thread");
					t.start();

					break;
				}
				case CONTEXT_SWING: {
					Debug.swingInvokeLater(target);

					break;
				}
			}
		} catch (Throwable t) {
			Debug.exception(this, "invoke", t, true);
		}
	}

	// Set the timer's current position on the queue's timer heap
	//
	void setHeapIndex (	int idx ) { heapIndex = idx; }

	// Obtains the timer's current position on the queue's timer heap
	//
	int	getHeapIndex () { 	return heapIndex; }

	/**
	 * Test whether this timer is currently scheduled; that is, if it
	 * will fire eventually.
	 */
	public boolean isScheduled() {
		// A repeating timer counts as scheduled even while it is off the heap for its run.
		return ((heapIndex >= 0) || (interval > 0));
	}

	/**
	 * Automatically deschedule scheduled timers if they are already scheduled,
	 * and schedule the timer at the indicated absolute time (in milliseconds).
	 */
	public void scheduleAt(
		long time
	) {
		// The timer comes off the heap before runAt changes, since changing the run time of a
		// queued timer would break the heap order.
		queue.cancelTask(this);

		interval = 0;
		runAt = time;

		queue.scheduleTask(this);
	}

	/**
	 * Automatically deschedule scheduled timers if they are already scheduled,
	 * and then schedule the timer to execute after (in milliseconds) the delta
	 * passed as the argument.
	 */
	public void scheduleIn(
		long delta
	) {
		// For example, a delta of 500 at time 10000 schedules the run at 10500.
		scheduleAt(System.currentTimeMillis() + delta);
	}

	/**
	 * Sets the timer so that it will invoke its callback every
	 * <CODE>delta</CODE> milliseconds.  If the queue thread falls behind,
	 * the iterations that were missed are skipped rather than run back
	 * to back.
	 *
	 * @param delta the number of milliseconds between each iteration of this timer.
	 */
	public void scheduleEvery(
		long delta
	) {
		queue.cancelTask(this);

		interval = delta;
		// The first run comes one delta from now, not immediately.
		runAt = System.currentTimeMillis() + delta;

		queue.scheduleTask(this);
	}

	/**
	 * If this timer is currently scheduled, deschedule it. Returns
	 * <CODE>true</CODE> if a timer was de-scheduled, and <CODE>false
	 * </CODE> if the timer wasn't scheduled anyway.
	 */
	public boolean cancel() {
		boolean cancelled = queue.cancelTask(this);

		// runAt -1 marks a cancelled timer.
		runAt = -1;
		interval = 0;

		return cancelled;
	}

	/**
	 * Returns a string representation of this timer.
	 */
	@Override	/* Object */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(getClass().getName());
		buf.append("[");
		buf.append(target.getClass().getName());

		switch (context) {
			case CONTEXT_INLINE: {
				buf.append(",INLINE,");
				break;
			}
			case CONTEXT_THREAD: {
				buf.append(",THREAD,");
				break;
			}
			case CONTEXT_SWING: {
				buf.append(",SWING,");
				break;
			}
		}

		// A repeating timer between its run and its rescheduling shows as unscheduled.
		if (heapIndex < 0)
			buf.append("unscheduled]");
		else if (interval > 0) {
			buf.append("every ");
			buf.append(interval);
			buf.append(",");
			buf.append(runAt);
			buf.append("]");
		} else {
			buf.append("at ");
			buf.append(runAt);
			buf.append("]");
		}

		return buf.toString();
	}

	/**
	 * Makes sure the timer queue has been set up, which happens when this
	 * class is initialized.
	 *
	 * @return <CODE>true</CODE> if the timer queue's thread exists
	 */
	public static boolean forceStart() {
		// Referencing the static queue forces class initialization, which starts the thread.
		return (queue.thread != null);
	}
}
