package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.TooManyListenersException;

/**
* The receive channel object accepts channel data and converts it to
* SampleDataEvent objects. The data is buffered in a queue and processed
* on the queue's thread.
*/
public class ReceiveChannel
{
	/**
	 * The working queue used to buffer received transmissions.
	 */
	private PriorityQueue queue = null;

	/**
	 * Configured state.
	 */
	private volatile boolean configured = false;

	/**
	 * The listener for this data.
	 */
	private ReceiveChannelListener dataListener = null;
	/**
	 * Each listener slot holds at most one listener; a second add throws until the first is
	 * removed.
	 */
	private InBandDataListener inBandListener = null;

	/**
	* Number of ChannelDataEvent packets queued for processing.
	*/
	private int queuedPackets = 0;

	/**
	* Construct a new receive channel with its processing queue.
	*/
	public ReceiveChannel()
	{
		// All decoding and listener calls run on this queue's thread, at maximum priority so audio
		// keeps pace with arrival.
		queue = new PriorityQueue("Audio receive queue", new QueuedProcessorAdapter()
								{
									public void process(Object o, Object context)
									{
										doProcess(o);
									}
								});
		queue.setThreadPriority(Thread.MAX_PRIORITY);
	}

	/**
	* Add a received channel event to the receive queue.
	*/
	public void receive(ChannelDataEvent event)
	{
		// Events arriving before config() are dropped, not queued.
		if (configured == false)
			return;

		if (AudioDebug.GENERAL.show())
		{
			if (event.getCommand() == 64)
				Debug.message(this, "receive", "received " + event.size() + " bytes.");
		}

		try
		{
			// Only audio commands (64 and up) with contents are counted, matching the decrement in
			// doProcess.
			if (event.getCommand() >= 64 && event.getContents() != null)
				queuedPackets++;
		}
		catch (Exception ex)
		{
			Debug.exception(this, "receive", ex, true);
		}

		// A clone is queued because doProcess disposes the object it processes.
		queue.process(event.clone());
	}

	public int getQueuedPackets()
	{
		return queuedPackets;
	}

	/**
	 * Resets the count while packets may still be queued, so later decrements are clamped at zero
	 * in doProcess.
	 */
	public void emptyQueuedPackets()
	{
		queuedPackets = 0;
	}

	/**
	* Add a listener for audio data.
	*/
	public void addReceiveChannelListener(ReceiveChannelListener l)
	throws TooManyListenersException
	{
		if (dataListener != null)
			throw new TooManyListenersException("Too many receive channel listeners.");

		dataListener = l;
	}

	/**
	* Remove a listener for audio data.
	*/
	public void removeReceiveChannelListener(ReceiveChannelListener l)
	{
	    // Removing a listener other than the current one is ignored.
	    if (dataListener == l)
			dataListener = null;
	}

	/**
	* Add a listener for in-band events.
	*/
	public void addInBandEventListener(InBandDataListener l)
	throws TooManyListenersException
	{
		if (inBandListener != null)
			throw new TooManyListenersException("Too many receive in-band event listeners.");

		inBandListener = l;
	}

	/**
	* Remove a listener for in-band events.
	*/
	public void removeInBandEventListener(InBandDataListener l)
	{
		if (inBandListener == l)
			inBandListener = null;
	}

	/**
	 * The decoder reset is class-wide on SampleDataEvent, so it affects every receive channel.
	 */
	public void config()
	{
		SampleDataEvent.resetDecoders();
		configured = true;
	}

	/**
	 * Resets decoders and stops the queue thread, but leaves configured set, so receive keeps
	 * queueing.
	 */
	public void abort()
	{
		SampleDataEvent.resetDecoders();
		queue.stop();
	}

	final void doProcess(Object src)
	{
		if (AudioDebug.GENERAL.show())
			Debug.message(this, "doDrocess", src.toString());

		byte cmd					= 0;
		byte[] data					= null;
		short[] decodedData			= null;
		int id						= 0;
		ChannelDataEvent event		= null;
		SampleDataEvent sde			= null;

		try
		{
			event = (ChannelDataEvent)src;
		}
		catch (Exception ex)
		{
			Debug.exception(this, "doProcess", ex, true);
			return;
		}

 		cmd = event.getCommand();

		// Commands 64 to 127 carry audio, and the SampleDataEvent id is the command minus 64. For
		// example, command 65 gives id 1.
		if (cmd >= 64)
		{
			id = event.getCommand() - 64;

			if (id < 0)
			{
				Debug.error(this, "doProcess", "Unknown audio protocol command " + event.getCommand());
			}
			else
			{
				// get the contents of the in band event
				data = event.getContents();

				if (data == null)
				{
					return;
				}

				// handle the received data
				try
				{
					sde = new SampleDataEvent(this, data, data.length, (byte)id);

					// decode the data
					decodedData = sde.getSamples();

					if (decodedData == null)
						return;

					// The counter is lowered only after a packet decodes and is passed on.
					fireSampleDataEvent(sde);

					--queuedPackets;

					if (queuedPackets < 0)
						queuedPackets = 0;
				}
				catch (Exception ex)
				{
					Debug.exception(this, "doProcess", ex, false);
				}
			}
		}
		else
		{
			// Commands 1 and 2 become SampleDataEvent operations 2 and 3; every other command goes
			// to the in-band listener.
			switch (cmd)
			{
				case 1 :
				{
					fireSampleDataEvent(new SampleDataEvent(this, (byte)2));

					break;
				}
				case 2 :
				{
					fireSampleDataEvent(new SampleDataEvent(this, (byte)3));

					break;
				}
				default :
				{
					// The listener gets its own clone, because the queued event is disposed right
					// after the switch.
					fireInBandEvent((ChannelDataEvent)event.clone());
				}
			}
		}
		// dispose event
		event.dispose();
	}

	/**
	* Passes an in-band event to the in-band listener.
	*/
	private void fireInBandEvent(ChannelDataEvent event)
	{
		if (AudioDebug.GENERAL.show())
			Debug.message(this, "fireInBandEvent", event.toString());

		if (inBandListener != null)
		{
			try
			{
				inBandListener.inBandData(event);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireInBandEvent", ex, true);
			}
		}
		else
			Debug.error(this, "fireInBandEvent", "No in-band event listener.");
	}

	/**
	* Fires a SampleDataEvent on this module.
	*/
	private void fireSampleDataEvent(SampleDataEvent e)
	{
		// Listener exceptions are logged and kept from reaching the queue thread.
		if (dataListener != null)
		{
			if (AudioDebug.GENERAL.show())
				Debug.message(this, "fireSampleDataEvent", e.toString());

			try
			{
				dataListener.onReceive(e);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireSampleDataEvent", ex, true);
			}
		}
		else
			Debug.error(this, "fireSampleDataEvent", "No sample data listener.");
	}
}
