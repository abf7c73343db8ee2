package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.log.LogSupport;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.TreeMap;

/**
 * ReceiveQueue wraps up a MTPriorityQueue to add a method for checking the
 * data length of the longest stream.
 */
public class ReceiveQueue
{
	/** The listener responsible for dispatching events out of the queue. */
	private ReceiveListener listener = null;

	/** The actual queue implementation. */
	private MTPriorityQueue queue = null;

	/**
	 * The 'total size' counter for each stream in the queue, currently identified
	 * by the associated command byte. Puts and removes should always be done in
	 * a lock on this map for thread safety.
	 */
	private TreeMap streamCntMap = new TreeMap(new Comparator()
	{
		// Subtraction cannot overflow here because keys are cmd - 64, which lies in 0..191.
		public int compare(Object o1, Object o2)
		{
			int iv1 = ((Integer)o1).intValue();
			int iv2 = ((Integer)o2).intValue();

			return iv1 - iv2;
		}
	} );

	/**
	 * Public constructor.
	 */
	public ReceiveQueue()
	{
		queue = new MTPriorityQueue("Audio receive queue",	//$NON-NLS-1$
			new QueuedProcessorAdapter() {
				public void process(Object object, Object context)
				{
					doProcess(object);
				}
			} );
		// Playback data is dispatched on the highest-priority thread.
		queue.setThreadPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Causes the receive queue to stop processing messages.
	 *
	 * @param process true if the events currently on the queue should process
	 * before allowing the process thread to end or false if the thread should
	 * stop immediately.
	 */
	public void abort(boolean process)
	{
		queue.stop(process);
	}

	/**
	 * Adds an event listener to the receive queue to be notified as events need
	 * to be dispatched.  Only one receive listener is supported.
	 *
	 * @param l
	 *            the receive listener to add.
	 *
	 * @throws TooManyListenersException
	 *             if the requested receive listener is not allowed.
	 */
	public void addReceiveListener(ReceiveListener l)
		throws TooManyListenersException
	{
		// Only one listener is kept. A second add fails until the first is removed.
		if (listener != null)
			throw new TooManyListenersException("Too many receive queue listeners."); //$NON-NLS-1$
		listener = l;
	}

	/**
	 * Pulls a queued event information out of the queue and processes it.
	 *
	 * @param evt
	 *            the queued event compound.
	 */
	private void doProcess(Object evt)
	{
		try
		{
			ChannelDataEvent cde = (ChannelDataEvent)evt;
			// Masking gives 0..255. Only commands of 64 and above count as streams, keyed by cmd -
			// 64, so command 70 becomes stream 6.
			int cmd = cde.getCommand() & 0xff;
			if (cmd >= 64)
			{
				Debug.lockEnter(this, "doProcess", "streamCntMap", streamCntMap); //$NON-NLS-1$ //$NON-NLS-2$
				synchronized (streamCntMap)
				{
					Integer key = new Integer(cmd - 64);
					Integer value = (Integer)streamCntMap.get(key);
					if (value == null)
					{
						// QueueEvent adds a stream's bytes before the event is enqueued, so
						// reaching this branch means the two counting rules have diverged.
						LogSupport.error(this, "doProcess", "Unknown stream: " + key); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						byte[] ecelpData = cde.getContents();
						// An entry is removed once its count reaches zero or less. An absent key
						// therefore means an empty stream.
						int count = value.intValue() - ecelpData.length;
						if (count > 0)
							streamCntMap.put(key, new Integer(count));
						else
							streamCntMap.remove(key);
					}
				}
				Debug.lockLeave(this, "doProcess", "streamCntMap", streamCntMap); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (listener == null)
			{
				LogSupport.error(this, "doProcess", "No listener."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				// Listener failures are caught here so that dispose still runs and the queue
				// thread keeps processing.
				try
				{
					listener.onReceive(cde);
				}
				catch (Throwable t)
				{
					LogSupport.exception(this, "doProcess", t, true); //$NON-NLS-1$
				}
			}

			// The event is disposed right after dispatch, so the listener must not hold on to it.
			cde.dispose();
		}
		catch (Throwable t)
		{
			LogSupport.exception(this, "doProcess", t, true); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the length of the longest stream waiting in this queue.
	 *
	 * @return the length of the longest stream waiting in this queue.
	 */
	public int getLongestStreamSize()
	{
		int longestStreamCnt = 0;

		Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized (streamCntMap)
		{
			Iterator iter = streamCntMap.values().iterator();
			while (iter.hasNext())
			{
				// An empty map leaves the result at 0.
				int count = ((Integer)iter.next()); 
				if (longestStreamCnt < count)
					longestStreamCnt = count;
			}
		}
		Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap); //$NON-NLS-1$ //$NON-NLS-2$

		return longestStreamCnt;
	}

	/**
	 * Queues the specified event for dispatch to the receive listener.
	 *
	 * @param cde the channel data event.
	 */
	public void queueEvent(ChannelDataEvent cde)
	{
		int cmd = cde.getCommand() & 0xff;
		if (cmd >= 64)
		{
			Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap); //$NON-NLS-1$ //$NON-NLS-2$
			synchronized (streamCntMap)
			{
				// The count is raised before the event is queued. This guarantees doProcess finds
				// the key when it subtracts the same length.
				Integer key = new Integer(cmd - 64);
				Integer value = (Integer)streamCntMap.get(key);
				byte[] ecelpData = cde.getContents();
				if (value == null)
				{
					streamCntMap.put(key, new Integer(ecelpData.length));
				}
				else
				{
					int count = value.intValue() + ecelpData.length;
					streamCntMap.put(key, new Integer(count));
				}
			}
			Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A clone is queued and the processing thread disposes that clone after dispatch.
		queue.process(cde.clone());
	}

	/**
	 * Removes the specified event listener from the receive queue.
	 *
	 * @param l
	 *            the event listener to remove.
	 */
	public void removeReceiveListener(ReceiveListener l)
	{
		if (listener == l)
			listener = null;
	}

}
