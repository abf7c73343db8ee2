package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

/**
* The transmit channel object accepts SampleDataEvent objects and passes
* them to its listeners. The events are buffered in a queue and processed
* on the queue's thread.
*/
public class TransmitChannel
{
	/**
	* The working queue used to buffer outgoing transmissions.
	*/
	private PriorityQueue queue = null;

	/**
	* Configured state.
	*/
	private boolean configured = false;

	/**
	* The list of listeners for this data.
	*/
	private ArrayList listeners = new ArrayList();

	/**
	* Construct a new transmit channel with its processing queue.
	*/
	public TransmitChannel()
	{
		// Encoding and listener calls run on this queue thread, so transmit returns without
		// waiting.
		queue = new PriorityQueue("Audio xmit queue", new QueuedProcessorAdapter()
								{
									public void process(Object o, Object context)
									{
										doProcess(o);
									}
								});
		queue.setThreadPriority(Thread.MAX_PRIORITY);
	}

	/**
	* Add a listener for audio data.
	*/
	public void addTransmitChannelListener(TransmitChannelListener l)
	{
		Debug.lockEnter(this, "addTransmitChannelListener",
						null, this);

		// Copy-on-write: a new list replaces the old one, so fireSampleDataEvent can iterate a
		// snapshot without locking. Duplicate listeners are ignored.
		synchronized (this)
		{
			if (!listeners.contains(l))
			{
				ArrayList newList = (ArrayList)listeners.clone();
				newList.add(l);
				listeners = newList;
			}
		}

		Debug.lockLeave(this, "addTransmitChannelListener",
						null, this);
	}

	/**
	* Remove a listener for audio data.
	*/
	public synchronized void removeTransmitChannelListener(TransmitChannelListener l)
	{
		Debug.lockEnter(this, "removeTransmitChannelListener",
						null, this);

		synchronized (this)
		{
			if (listeners.contains(l))
			{
				ArrayList newList = (ArrayList)listeners.clone();
				newList.remove(l);
				listeners = newList;
			}
		}

		Debug.lockLeave(this, "removeTransmitChannelListener",
						null, this);
	}

	/**
	* Queue the sample data event for transmission.
	*/
	public void transmit(SampleDataEvent event)
	{
		if (event == null)
			return;

		// Events are dropped, not queued, until config() has run.
		if (configured == false)
			return;

		if (AudioDebug.GENERAL.show())
		{
			if (event.getOperation() == 1)
			{
				// Debug output shows at most the first 8 samples, for example "160
				// samples=3,-2,...".
				int limit = 8;
				short[] samples = event.getSamples();

				if (samples == null)
				{
					Debug.error(this, "transmit", "null sample data.");
					return;
				}

				if (samples.length < limit)
					limit = samples.length;

				if (samples.length > 0)
				{
					StringBuffer msg = new StringBuffer(samples.length + " samples=");

					for (int i = 0; i < limit; i++)
						msg.append(samples[i] + ",");

					msg.append("...");

					Debug.message(this, "transmit", msg.toString());
				}
			}
		}

		queue.process(event);
	}

	/**
	 * The encoder reset is class-wide on SampleDataEvent, so it affects every transmit channel.
	 */
	public void config()
	{
		SampleDataEvent.resetEncoders();
		configured = true;
	}

	public void abort()
	{
		SampleDataEvent.resetEncoders();
		queue.stop();
	}

	final void doProcess(Object src)
	{
		byte[] encodedData			= null;
		SampleDataEvent event		= null;

		try
		{
			event = (SampleDataEvent)src;
		}
		catch (Exception ex)
		{
			Debug.exception(this, "doProcess", ex, true);
			return;
		}

		// Only operation 1 events must yield data from getData first; all others pass straight to
		// listeners.
		if (event.getOperation() != 1)
		{
			fireSampleDataEvent(event);
		}
		else
		{
			encodedData = event.getData((byte)-4);

			if (encodedData == null)
			{
				Debug.error(this, "doProcess", "No sample data supplied to codec.");
			}
			else
			{
				fireSampleDataEvent(event);
			}
		}
	}

	/**
	* Fires an audio transmission event on this module.
	*/
	private void fireSampleDataEvent(SampleDataEvent event)
	{
		if (AudioDebug.GENERAL.show())
			Debug.message(this, "fireSampleDataEvent", event.toString());

		// One listener throwing does not stop later listeners from receiving the event.
		for (Iterator i = listeners.iterator(); i.hasNext(); )
		{
			TransmitChannelListener l = (TransmitChannelListener)i.next();

			try
			{
				l.onTransmit(event);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireSampleDataEvent", ex, true);
			}
		}
	}
}
