package com.dormelio.groupware.audio.module;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The LevelManager tracks audio input levels. It also does receive/capture level
 * maintenance.
 * <p>
 * The objective of the receive level management is to maintain a reasonable playback
 * output level. The algorithm is as follows:
 * <ul>
 * <li>Find largest sample in block.
 * <li>Calculate power of entire block.
 * <li> If power is under the squelch threshold, amplify entire block to zero.
 * <li> Otherwise, calculate amplification, limited to the range between the minimum
 * and maximum amplification.
 * <li> If the largest sample found in the first step would clip, amplify the entire
 * block based on the largest sample instead.
 * </ul>
 */
public class LevelManager extends TimerTask
{
	/**
	 * Defaults: blocks with RMS power under 350 are silenced, and louder ones are scaled toward an
	 * RMS of 24000.
	 */
	private volatile double squelch = 350;
	private volatile double level = 24000;
	/**
	 * Gain bounds for scale(). The clip limit is applied after them, so it can still lower the
	 * gain below maxAmp.
	 */
	private double maxAmp = 10;
	private double minAmp = 0.5;
	private Timer timer;

	/** listener list */
	private transient ArrayList levelListeners = new ArrayList();

	/** last update time */
	private long vuLast = 0;

	/**
	 * Compute the audio level of the data block and fire an onLevelChanged event.
	 *
	 * @param data the sample array to scan for average and peak level.
	 */
	public void computeVULevel(short[] data)
	{
		if (data == null)
			return;

		if (data.length == 0)
			return;

		// Math.abs promotes to int, so -32768 counts as 32768. The event carries the truncated
		// mean magnitude and the peak, e.g. {100, -300} gives 200 and 300.
		int sum = 0;
		int peak = 0;

		for (int i = 0; i < data.length; i++)
		{
			int lev = (int) Math.abs(data[i]);

			sum += lev;

			if (lev > peak)
				peak = lev;
		}

		fireOnLevelChanged(new LevelEvent(this, (sum / data.length), peak));
	}

	/**
	 * Scale the volume of the sample data to maintain a reasonable, consistent playback
	 * level. This routine will raise or lower the volume of the data as needed as well
	 * as computing the max and average signal level for the VU Meter.
	 *
	 * @param data the sample array to scale in place.
	 * @return true if the data is squelched, otherwise false
	 */
	public boolean scale(short[] data)
	{
		int max = 0;
		double pSum = 0;
		boolean squelched = false;

		if (data == null)
			return true;

		if (data.length == 0)
			return true;

		// total the power and find biggest amplitude
		for (int i = 0; i < data.length; i++)
		{
			int amplitude = data[i];

			if (amplitude < 0)
				amplitude = -amplitude;

			if (amplitude > max)
				max = amplitude;

			// Each square is at most 32768 * 32768 = 2^30, which still fits in int before it is
			// added to the double.
			pSum += amplitude * amplitude;
		}

		// RMS power of the block
		double pwr = Math.sqrt(pSum / (double) data.length);

		// calculate scaling factor
		double scale;

		// A block under the squelch power is multiplied by 0, which silences it, and the method
		// returns true.
		if (pwr < squelch)
		{
			scale = 0;
			squelched = true;
		}
		else
		{
			// E.g. an RMS of 2000 with level 24000 asks for 12, which is capped to maxAmp 10. An
			// RMS of 30000 asks for 0.8.
			scale = (double) level / pwr;

			double clip = ((double) Short.MAX_VALUE) / ((double) max);

			if (scale > maxAmp)
				scale = maxAmp;

			if (scale < minAmp)
				scale = minAmp;

			// Applied last so that no scaled sample exceeds Short.MAX_VALUE. With a peak of 8000,
			// clip is about 4.1 and overrides a gain of 10.
			if (scale > clip)
				scale = clip;
		}

		// process the data now
		int sum = 0;
		int peak = 0;

		for (int i = 0; i < data.length; i++)
		{
			// The clip limit keeps the product within short range. The cast truncates toward zero.
			short v = (short) ((double) data[i] * scale);
			short lev = (short) Math.abs(v);

			sum += lev;

			if (lev > peak)
				peak = lev;

			data[i] = v;
		}

		// Reports the levels of the scaled output, not the input.
		fireOnLevelChanged(new LevelEvent(this, (sum / data.length), peak));
		return squelched;
	}

	/**
	 * Returns the current target level for processing samples.
	 *
	 * @return the level as a <code>short</code>
	 */
	public short getLevel()
	{
		return (short) level;
	}

	/**
	 * Sets the level to use when processing samples. If the given value is negative, the
	 * level is set to zero.
	 *
	 * @param newLevel the new level
	 */
	public void setLevel(int newLevel)
	{
		if (newLevel < 0)
			level = 0;
		else
			level = newLevel;
	}

	/**
	 * Returns the current squelch level for processing samples.
	 *
	 * @return the squelch as a <code>short</code>
	 */
	public short getSquelch()
	{
		return (short) squelch;
	}

	/**
	 * Sets the squelch level to use when processing samples. If the given value is
	 * negative, the squelch is set to zero.
	 *
	 * @param newSquelch the new squelch
	 */
	public void setSquelch(int newSquelch)
	{
		if (newSquelch < 0)
			squelch = 0;
		else
			squelch = newSquelch;
	}

	/** Reports a zero level when no level update has been fired recently. */
	public void run()
	{
		long now = System.currentTimeMillis();
		// Runs every 125 ms on the timer started in addLevelListener. Firing resets vuLast, so
		// while idle a zero event goes out about every third tick (375 ms).
		if ((now - vuLast) > 250)
		{
			fireOnLevelChanged(new LevelEvent(this, 0, 0));
		}
	}

	/**
	 * Add a recording meter listener to this object.
	 *
	 * @param l the listener to add
	 */
	public void addLevelListener(LevelListener l)
	{
		Debug.lockEnter(this, "addLevelListener", null, this);
		synchronized (this)
		{
			if (!levelListeners.contains(l))
			{
				// Copy-on-write: the field is swapped for a new list rather than changed in place.
				ArrayList newList = (ArrayList) levelListeners.clone();

				newList.add(l);

				// The first listener starts the 125 ms idle check.
				if (timer == null)
				{
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask()
					{
						public void run()
						{
							LevelManager.this.run();
						}
					}, 125, 125);
				}

				levelListeners = newList;
			}
		}
		Debug.lockLeave(this, "addLevelListener", null, this);
	}

	/**
	 * Remove a recording meter listener from this object.
	 *
	 * @param l the listener to remove
	 */
	public void removeLevelListener(LevelListener l)
	{
		Debug.lockEnter(this, "removeLevelListener", null, this);
		synchronized (this)
		{
			if (levelListeners.contains(l))
			{
				ArrayList newList = (ArrayList) levelListeners.clone();

				newList.remove(l);

				if (newList.isEmpty())
				{
					// timer.cancel() stops the idle check once the last listener has gone.
					timer.cancel();
					timer = null;
				}

				levelListeners = newList;
			}
		}
		Debug.lockLeave(this, "removeLevelListener", null, this);
	}

	/**
	 * Deliver a <code>LevelEvent</code> to each registered listener.
	 *
	 * @param e the event to deliver
	 */
	protected void fireOnLevelChanged(LevelEvent e)
	{
		Debug.lockEnter(this, "fireOnLevelChanged", null, this);
		synchronized (this)
		{
			// Listeners are called while this object's lock is held. An exception from one is
			// logged, and the rest still get the event.
			Iterator i = levelListeners.iterator();

			while (i.hasNext())
			{
				LevelListener lst = (LevelListener) i.next();

				try
				{
					lst.onLevelChanged(e);
				}
				catch (Exception ex)
				{
					Debug.exception(this, "fireOnLevelChanged", ex, true);
				}
			}
		}
		Debug.lockLeave(this, "fireOnLevelChanged", null, this);
		// Stamped after delivery, because run() measures idle time from here.
		vuLast = System.currentTimeMillis();
	}
}
