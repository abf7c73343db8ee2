package com.dormelio.util.event;

import com.dormelio.util.WorkerThread;

import javax.swing.event.EventListenerList;

/**
 * <p>The abstract operation class provides support for executing
 * operations in separate threads.</p>
 *
 */
public abstract class Operation implements Runnable
{
	/** The object instance whose operation is being performed */
	private Object object;

	/** The descriptive name of the operation being performed */
	private String name;

	/** The number of operation units, or {@code -1} if indefinite */
	private long size;

	/** A message describing the current progress of the operation */
	private String progressStatus;

	/** The current progress size, in operation units */
	private long progressSize;

	/** True if the operation is in progress */
	private boolean running = false;

	/** True if the operation has finished */
	private boolean finished = false;

	/** True if the operation has been canceled */
	private volatile boolean canceled = false;

	/** The progress listener list */
	private EventListenerList listenerList = new EventListenerList();

	/** The thread used to execute the operation */
	private Thread thread;

	/** The next Operation thread number to use, starting from 1 */
	private long nextThreadIndex = 1;

	/**
	 * Creates an {@link Operation} instance for a specified object with an
	 * indefinite length.
	 *
	 * @param  object The object instance whose operation is being performed
	 * @param  name   The descriptive name
	 */
	public Operation(Object object, String name)
	{
		this(object, name, -1);
	}

	/**
	 * Creates an {@link Operation} instance for a specified object with a
	 * specified size.
	 *
	 * @param  object The object instance whose operation is being performed
	 * @param  name   The descriptive name of the operation being performed
	 * @param  size   The number of operation units, or {@code -1} if
	 *                indefinite
	 */
	public Operation(Object object, String name, long size)
	{
		this.object = object;
		this.name = name;
		this.size = size;
	}

	/**
	 * Returns the object instance whose operation is being performed.
	 *
	 * @return The object instance
	 */
	public Object getObject()
	{
		return object;
	}

	/**
	 * Returns the descriptive name of the operation being performed.
	 *
	 * @return The operation name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the number of operation units, or {@code -1} if indefinite. The
	 * size may be {@code 0} if no operation units exist.
	 *
	 * @return The operation size (in operation units)
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Sets the number of operation units, or {@code -1} if indefinite. The
	 * size may be {@code 0} if no operation units exist.
	 *
	 * @param  size The operation size (in operation units)
	 */
	protected void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * Returns the message describing the current progress of the operation.
	 *
	 * @return The current progress message
	 */
	public String getProgressStatus()
	{
		return progressStatus;
	}

	/**
	 * Sets the message describing the current progress of the operation and
	 * notifies the listeners via {@link #fireProgressEvent(int)}.
	 *
	 * @param  progressStatus The message describing the current progress of
	 *                        the operation
	 */
	protected void setProgressStatus(String progressStatus)
	{
		this.progressStatus = progressStatus;
		// Listeners get PROGRESS_CHANGED on the calling thread, which is the worker thread when
		// this is called from perform() after start().
		fireProgressEvent(OperationEvent.PROGRESS_CHANGED);
	}

	/**
	 * Returns the current progress size, in operation units. The progress size
	 * may be {@code 0} if no operation units exist.
	 *
	 * @return The operation progress size (in operation units)
	 */
	public long getProgressSize()
	{
		return progressSize;
	}

	/**
	 * Sets the progress size, in operation units. The progress size may be
	 * {@code 0} if no operation units exist.
	 * <p>
	 * The method will automatically call the {@link #fireProgressEvent(int)}
	 * method to notify the listeners.
	 *
	 * @param  progressSize The operation progress size (in operation units)
	 */
	protected void setProgressSize(long progressSize)
	{
		this.progressSize = progressSize;
		fireProgressEvent(OperationEvent.PROGRESS_CHANGED);
	}

	/**
	 * Sets the progress message and size simultaneously. The implementation is
	 * basically a composite of the {@link #setProgressStatus(String)} and
	 * {@link #setProgressSize(long)} methods, but where the
	 * {@link #fireProgressEvent(int)} method is not called until both the
	 * values have been set.
	 *
	 * @param  progressStatus The message describing the current progress of
	 *                        the operation
	 * @param  progressSize   The operation progress size (in operation units)
	 */
	protected void setProgress(String progressStatus,
		long progressSize)
	{
		this.progressStatus = progressStatus;
		this.progressSize = progressSize;
		// Both fields are set before the single event, so listeners never see the new status
		// paired with the old size.
		fireProgressEvent(OperationEvent.PROGRESS_CHANGED);
	}

	/**
	 * Executes the operation using a new thread. If the operation is already
	 * running, an {@link IllegalStateException} is thrown. The operation state
	 * is automatically updated when the listeners are notified.
	 *
	 * @throws IllegalStateException If the operation is already running
	 */
	public synchronized void start()
	{
		// This check runs under the lock, and running is set before the worker starts, so a second
		// start() throws even if the first thread has not begun running yet.
		if(running)
			throw new IllegalStateException("Operation is already in progress");

		// Clearing canceled here keeps a cancel() from an earlier run from stopping this one;
		// otherwise the flag stays set after a run ends.
		canceled = false;
		finished = false;
		running = true;

		// nextThreadIndex is per instance, so each Operation names its first thread "Operation-1",
		// its second "Operation-2", and so on.
		thread = new WorkerThread(this, "Operation-" + nextThreadIndex);
		thread.start();

		nextThreadIndex++;
	}

	/**
	 * Executes the operation in the current thread. The
	 * {@link #perform()} method is used to execute the operation.
	 * The operation state is automatically updated when the listeners are
	 * notified.
	 *
	 * @see #perform()
	 */
	public void run()
	{
		// Calling run() directly skips start(), so running stays false during perform() and
		// cancel() has no effect.
		try
		{
			fireProgressEvent(OperationEvent.PROGRESS_STARTED);
			perform();
			// Set before PROGRESS_FINISHED so listeners already see isFinished() true; it stays
			// false on cancel or error.
			finished = true;
			fireProgressEvent(OperationEvent.PROGRESS_FINISHED);
		}
		catch(OperationCanceledException ex)
		{
			// This catch must come before the OperationProgressException one: the canceled
			// exception is a subclass, and the reverse order would not compile.
			fireProgressEvent(OperationEvent.PROGRESS_CANCELED);
		}
		catch(OperationProgressException ex)
		{
			// The exception is not passed on; listeners only learn that an error occurred. A
			// RuntimeException from perform() or a listener fires no event and propagates after
			// finally runs.
			fireProgressEvent(OperationEvent.PROGRESS_ERROR);
		}
		finally
		{
			// Reset on every exit path, including unchecked exceptions, so start() can be called
			// again and a later cancel() finds no thread to interrupt.
			running = false;
			thread = null;
		}
	}

	/**
	 * Returns {@code TRUE} if the operation is running. The method can be
	 * used to determine whether the {@link #start()} method must be called.
	 *
	 * @return The running state
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Returns {@code TRUE} if the operation is finished. An operation is
	 * finished only if {@link #perform()} completed without an exception,
	 * before the {@link OperationListener#progressFinished(OperationEvent)}
	 * method of the listeners is called. Note that an operation that has been
	 * canceled or stopped with an error does not have a finished state.
	 * 
	 * @return The finished state
	 */
	public boolean isFinished()
	{
		return finished;
	}
	
	/**
	 * Performs the operation. This method is called by the {@link #run()}
	 * method after the {@link OperationListener#progressStarted(OperationEvent)}
	 * method was called for the listeners, and before either the
	 * {@link OperationListener#progressFinished(OperationEvent)} or
	 * {@link OperationListener#progressError(OperationEvent)} methods
	 * are called, if the operation was not canceled. The method should call
	 * the {@link #setProgressSize(long)} or
	 * {@link #setProgressStatus(String)} (or the {@link #setProgress(String, long)}
	 * method that sets both values) method during the operation to update
	 * the progress. Additionally, the method should periodically call the
	 * {@link #checkCanceled()} method to determine if the operation has been
	 * canceled.
	 *
	 * @throws OperationProgressException If a progress error occurred and the
	 *                                    operation should be stopped
	 */
	protected abstract void perform()
		throws OperationProgressException;

	/**
	 * Attempts to cancel the operation if it is running. An operation that is
	 * not running will remain uncanceled. A running operation that is canceled
	 * will be stopped at the next convenient time.
	 * <p>
	 * When the operation is stopped, the
	 * {@link OperationListener#progressCanceled(OperationEvent)}
	 * method of the listeners will be called. The operation state will be
	 * automatically set to reflect that the operation has stopped.
	 */
	public synchronized void cancel()
	{
		if(running)
		{
			// Sets the flag read by checkCanceled(). The interrupt only wakes blocking calls in
			// perform() and does not stop the thread by itself.
			canceled = true;

			if(thread != null)
			{
				thread.interrupt();
			}
		}
	}

	/**
	 * Returns {@code TRUE} if the operation was canceled. Note that the
	 * operation state may not reflect that the operation has stopped until
	 * the progress listeners are notified.
	 *
	 * @return The canceled state
	 */
	public boolean isCanceled()
	{
		return canceled;
	}

	/**
	 * Checks if the operation has been canceled. This method should be called
	 * periodically during the {@link #perform()} method. If the operation
	 * should stop, the method throws an {@link OperationCanceledException}
	 * that should be allowed to propagate. Otherwise, the method does nothing.
	 *
	 * @throws OperationCanceledException If the operation should stop
	 */
	public void checkCanceled()
		throws OperationCanceledException
	{
		// Reads only the flag and leaves the thread's interrupt status as it is.
		if(canceled)
			throw new OperationCanceledException();
	}

	/**
	 * Adds the specified {@link OperationListener} to the listener list. The
	 * listener will be notified of operation progress events.
	 *
	 * @param  l The operation listener to add
	 * @see #removeOperationListener(OperationListener)
	 */
	public void addOperationListener(OperationListener l)
	{
		listenerList.add(OperationListener.class, l);
	}

	/**
	 * Removes the specified {@link OperationListener} from the listener list.
	 * The listener will no longer be notified of operation progress events.
	 *
	 * @param  l The operation listener to remove
	 * @see #addOperationListener(OperationListener)
	 */
	public void removeOperationListener(OperationListener l)
	{
		listenerList.remove(OperationListener.class, l);
	}

	/**
	 * Fires a progress event notification to the registered
	 * {@link OperationListener}s.
	 *
	 * @param  eventID The progress event ID; either
	 *                 {@link OperationEvent#PROGRESS_STARTED},
	 *                 {@link OperationEvent#PROGRESS_CHANGED},
	 *                 {@link OperationEvent#PROGRESS_FINISHED},
	 *                 {@link OperationEvent#PROGRESS_CANCELED}, or
	 *                 {@link OperationEvent#PROGRESS_ERROR}
	 */
    protected void fireProgressEvent(int eventID)
	{
		OperationEvent e = new OperationEvent(this, eventID);

		// The array holds class/listener pairs; adding or removing a listener during dispatch does
		// not change the array this loop walks.
		Object ls[] = listenerList.getListenerList();

		// Walking back from the last pair notifies the most recently added listener first.
		for(int i = ls.length - 2; i >= 0; i -= 2)
		{
			if(ls[i] == OperationListener.class)
			{
				OperationListener l = (OperationListener)ls[i + 1];

				// An ID not listed here reaches no listener, though the event object is still
				// built.
				switch(eventID)
				{
					case OperationEvent.PROGRESS_STARTED:
					{
						l.progressStarted(e);
						break;
					}
					case OperationEvent.PROGRESS_CHANGED:
					{
						l.progressChanged(e);
						break;
					}
					case OperationEvent.PROGRESS_FINISHED:
					{
						l.progressFinished(e);
						break;
					}
					case OperationEvent.PROGRESS_CANCELED:
					{
						l.progressCanceled(e);
						break;
					}
					case OperationEvent.PROGRESS_ERROR:
					{
						l.progressError(e);
						break;
					}
				}
			}
		}
	}
}
