package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Delivers SampleDataEvents to TransmitChannelListeners from the processor of a PriorityQueue
 * instead of directly from transmit().
 */
public class TransmitChannel
{

	/** Queue handing events to the transmit thread. */
	private PriorityQueue queue = null;
	private boolean configured = false;

	private ArrayList listeners = new ArrayList();

	/** Constructs a new <code>TransmitChannel</code> object. */
	public TransmitChannel()
	{
		queue = new PriorityQueue("Audio xmit queue", new PriorityQueue.Processor()
		{
			public void process(Object o)
			{
				doProcess(o);
			}
		});
		queue.setThreadPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Add a <code>TransmitChannelListener</code> to the list of receivers.
	 *
	 * @param l the listener to be added
	 */
	public void addTransmitChannelListener(TransmitChannelListener l)
	{
		Debug.lockEnter(this, "addTransmitChannelListener", null, this);
		synchronized (this)
		{
			if (!listeners.contains(l))
			{
				ArrayList newList = (ArrayList) listeners.clone();
				newList.add(l);
				listeners = newList;
			}
		}
		Debug.lockLeave(this, "addTransmitChannelListener", null, this);
	}

	/**
	 * Remove a <code>TransmitChannelListener</code> from the list of receivers.
	 *
	 * @param l the listener to remove
	 */
	public synchronized void removeTransmitChannelListener(TransmitChannelListener l)
	{
		Debug.lockEnter(this, "removeTransmitChannelListener", null, this);
		synchronized (this)
		{
			if (listeners.contains(l))
			{
				ArrayList newList = (ArrayList) listeners.clone();
				newList.remove(l);
				listeners = newList;
			}
		}
		Debug.lockLeave(this, "removeTransmitChannelListener", null, this);
	}

	/**
	 * Process the <code>SampleDataEvent</code> packet to be transmitted.
	 *
	 * @param event the sample data to transmit or stop message
	 */
	public void transmit(SampleDataEvent event)
	{
		if (event == null)
			return;

		// Events are dropped silently until config() has been called.
		if (!configured)
			return;

		// The null-samples check only runs with GENERAL debug on; otherwise the event is queued
		// either way. At most the first 8 samples are logged, e.g. all 3 of a 3-sample block.
		if (AudioDebug.GENERAL.show() && (event.getOperation() == 1))
		{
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
				StringBuffer msg = new StringBuffer(samples.length +
					" samples=");

				for (int i = 0; i < limit; i++)
					msg.append(samples[i] + ",");

				msg.append("...");
				Debug.message(this, "transmit", msg.toString());
			}
		}

		queue.process(event);
	}

	/**
	 * Config the <code>TransmitChannel</code>.
	 *
	 */
	public void config()
	{
		// Encoders are reset before any events are accepted.
		SampleDataEvent.resetEncoders();
		configured = true;
	}

	/**
	 * Stop the <code>TransmitChannel</code>.
	 *
	 */
	public void abort()
	{
		SampleDataEvent.resetEncoders();
		queue.stop();
	}

	/**
	 * Process the source of this <code>SampleDataEvent</code>.
	 *
	 * @param src the event for processing
	 */
	final void doProcess(Object src)
	{
		SampleDataEvent event;

		try
		{
			// Anything other than a SampleDataEvent is logged and dropped.
			event = (SampleDataEvent) src;
		}
		catch (Exception ex)
		{
			Debug.exception(this, "doProcess", ex, true);
			return;
		}

		if (event.getOperation() != 1)
		{
			fireSampleDataEvent(event);
		}
		else
		{
			// Operation 1 events are forwarded only when getData returns data. The bytes
			// themselves are not used here.
			byte[] encodedData = event.getData((byte) -4);
			if (encodedData == null)
			{
				Debug.error(this, "doProcess", "No sample data supplied to codec.");
				return;
			}
			fireSampleDataEvent(event);
		}
	}

	/**
	 * Deliver a <code>SampleDataEvent</code> to each registered listener.
	 *
	 * @param event the event to fire
	 */
	private void fireSampleDataEvent(SampleDataEvent event)
	{
		if (AudioDebug.GENERAL.show())
		{
			Debug.message(this, "fireSampleDataEvent", event.toString());
		}

		// Read without the lock: add and remove replace the list with an edited copy, so this
		// iterator walks a fixed snapshot. A listener that throws is logged, and the rest still
		// run.
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			TransmitChannelListener l = (TransmitChannelListener) i.next();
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
