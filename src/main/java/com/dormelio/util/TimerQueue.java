package com.dormelio.util;

import java.util.Date;

/**
 *	A threaded list of Runnable tasks to run after a specified time delay.
 *	Queued tasks are sorted by date, and each task may carry an
 *	advisory identifier.
 */
public class TimerQueue
{
	/**
	 *	References the first element in the queue.
	 */
	private TimerQueueElement queueHead = null;

	/**
	 *	References the last element in the queue.
	 */
	private TimerQueueElement queueTail = null;

	/**
	 *	Signals that this timer queue is in shutdown mode.
	 */
	private boolean shutdown = false;

	/**
	 *	Creates a new TimerQueue, with no threads.  Call run() to add
	 *	its managing thread.
	 */
	public TimerQueue()
	{
	}

	/**
	 *	Returns true if the next runnable in the queue is ready
	 *	to be fired.
	 *
	 *	@param		now		current system time in milliseconds.
	 */
	private boolean fireNow(long now)
	{
		return (queueHead != null) ? (queueHead.getDate().getTime() <= now) : false;
	}

	/**
	 *	Returns the number of milliseconds in which the next runnable
	 *	in the queue is ready to be fired, or a large number if there
	 *	are no items in the queue.
	 *
	 *	@param		now		the current system time.
	 */
	public long fireIn(long now)
	{
		if (queueHead == null)
		{
			return 999999999L;
		}
		else
		{
			return Math.max(0L, queueHead.getDate().getTime() - now);
		}
	}

	/**
	 *	Call this method from a thread that will manage the TimerQueue.  This method
	 *	returns when a runnable has been executed.
	 *
	 *	@return		true if some event was handled, else false.
	 */
	public boolean run()
	{
		Runnable event = null;

		Debug.lockEnter(this, "run", null, this);
		synchronized(this)
		{
			long now = System.currentTimeMillis();
			while (!fireNow(now) && !shutdown)
			{
				try
				{
					wait(fireIn(now));
				}
				catch (InterruptedException ex)
				{
				}
				now = System.currentTimeMillis();
			}
			if (!shutdown)
			{
				event = queueHead.getRunnable();
				remove();
			}
		}
		Debug.lockLeave(this, "run", null, this);

		if (event != null)
		{
			try
			{
				event.run();
			}
			catch (Throwable t)
			{
				Debug.exception(this, "run", t, true);
			}
		}

		return (event != null);
	}

	/**
	 *	Adds a runnable to the timer queue.  The runnable will be fired
	 *	at the specified time.  Runnables are sorted into the queue by
	 *	their time.  The advisory identifier supplied with this method
	 *	is used to identify the runnable so that it can be removed or
	 *	replaced.
	 *
	 *	@param		date		date to run the task.
	 *	@param		id			a unique identifier for the runnable.
	 *	@param		runnable	the runnable to run at the requested time.
	 */
	public void addRunnable(Date date, Object id, Runnable runnable)
	{
		Debug.lockEnter(this, "addRunnable", null, this);
		synchronized(this)
		{
			if (shutdown)
				return;

			remove(id);

			TimerQueueElement element = new TimerQueueElement(date, id, runnable);
			long time = date.getTime();

			if (queueHead == null)
			{
				queueHead = element;
				queueTail = element;
			}
			else
			{
				TimerQueueElement test = queueHead;

				while (test != null && test.getDate().getTime() <= time)
				{
					test = test.next();
				}

				if (test == null)
				{
					element.setPrev(queueTail);
					queueTail.setNext(element);
					queueTail = element;
				}
				else
				{
					element.setPrev(test.prev());
					element.setNext(test);

					if (test.prev() != null)
					{
						test.prev().setNext(element);
					}
					else
					{
						queueHead = element;
					}

					test.setPrev(element);
				}
			}

			this.notify();
		}
		Debug.lockLeave(this, "addRunnable", null, this);
	}

	/**
	 *	Removes the next runnable from the queue.
	 */
	public void remove()
	{
		Debug.lockEnter(this, "remove", null, this);
		synchronized (this)
		{
			remove(queueHead);
		}
		Debug.lockLeave(this, "remove", null, this);
	}

	/**
	 *	Shifts a specific element out of the queue.
	 *
	 *	@param		element		the specific element to remove.
	 */
	private void remove(TimerQueueElement element)
	{
		if (queueHead == null || element == null)
			return;

		if (element.prev() == null)
		{
			queueHead = element.next();
		}
		else
		{
			element.prev().setNext(element.next());
		}

		if (element.next() == null)
		{
			queueTail = element.prev();
		}
		else
		{
			element.next().setPrev(element.prev());
		}

		if (queueHead == null)
		{
			queueTail = null;
		}

		element.setNext(null);
		element.setPrev(null);

		this.notify();
	}

	/**
	 *	Removes a task from the queue by its advisory identifier.
	 *
	 *	@param		id		the advisory identifier of the queued runnable to remove.
	 */
	public void remove(Object id)
	{
		Debug.lockEnter(this, "remove", null, this);
		try
		{
			synchronized (this)
			{
				TimerQueueElement element = queueHead;

				do
				{
					if (element == null || (element.getID() != null && element.getID().equals(id)))
					{
						remove(element);
						return;
					}
					else
					{
						element = element.next();
					}
				}
				while (element != null);
			}
		}
		finally
		{
			Debug.lockLeave(this, "remove", null, this);
		}
	}

	/**
	 *	Signals the run() method to exit and the run thread to exit.  No
	 *	queued runnables are executed after this method is called.
	 */
	public void shutdown()
	{
		Debug.lockEnter(this, "shutdown", null, this);
		synchronized(this)
		{
			shutdown = true;
			queueHead = null;
			queueTail = null;
			this.notify();
		}
		Debug.lockLeave(this, "shutdown", null, this);
	}
}
