package com.dormelio.groupware.audio.module;

import com.dormelio.util.Debug;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A VU meter for output audio.
 * @see VUMeter
 */
public class OutputVUMeter extends VUMeter
{
	private static final long INTERVAL = 250;
	/**
	 * 8 samples per millisecond, so a 1600-sample block spans 200 ms.
	 */
	private static final long SAMPLES_PER_MILLI = 8;
	Timer timer = null;
	long last = 0;

	public OutputVUMeter()
	{
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				checkClear();
			}
		}, INTERVAL, INTERVAL);
	}

	/**
	 * Add the list of samples to the meter.
	 * @param samples an array of audio samples
	 */
	public void addSamples(short[] samples)
	{
		long now = System.currentTimeMillis();
		int peak = 0;
		// last is stamped when a scheduled update runs. A negative difference is clamped to 0,
		// which leaves the block duration as the whole delay.
		long delta = (last - now);

		for (int i = 0; i < samples.length; i++)
		{
			short abs = (short) Math.abs(samples[i]);
			if (abs > peak) peak = abs;
		}
		if (delta < 0) delta = 0;
		final int newLevel = peak;
		try
		{
			// Shows the block's peak once its duration has passed. E.g. 100 samples give a 12 ms
			// delay (integer division).
			timer.schedule(new TimerTask()
			{
				int level = newLevel;

				public void run()
				{
					last = System.currentTimeMillis();
					Debug.swingInvokeLater(
						new Runnable()
						{
							public void run()
							{
								setColor(level);
							}
						}
					);
				}
			}, delta + (samples.length / SAMPLES_PER_MILLI));
		}
		catch (IllegalStateException ex)
		{
			// thrown from timer if it has been previously
			// cancelled; ignored
		}
	}

	/** Clears the meter when no samples have been shown recently. */
	final void checkClear()
	{
		long now = System.currentTimeMillis();

		// Checked every 250 ms; the meter is cleared when no update has run for over 250 ms.
		if (now - last > INTERVAL)
		{
			Debug.swingInvokeLater(
				new Runnable()
				{
					public void run()
					{
						setColor((short) 0);
					}
				}
			);
		}
	}
}
