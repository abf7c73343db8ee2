/*
 * Shows the peak of outgoing sample blocks: each block's peak is applied later by a
 * LevelUpdateTask on the shared timer, which stamps last, and a fixed-rate task zeroes the meter
 * when updates stop.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.Timer;
import com.dormelio.compatibility.TimerTask;
import com.dormelio.util.Debug;

public class OutputVUMeter extends VUMeter
{
	private static final long INTERVAL = 250;
	private static final long SAMPLES_PER_MILLI = 8;

	/**
	 * Update timer.
	 */
	Timer timer = null;

	/**
	 * Time the meter level was last updated.
	 */
	long last = 0;

	/**
	 * Construct a new meter.
	 */
	public OutputVUMeter()
	{
		super();

		timer = new Timer();
		timer.scheduleAtFixedRate(
			new TimerTask()
			{
			    public void run()
			    {
			    	checkClear();
			    }
			}, INTERVAL, INTERVAL);
	}

	public void addSamples(short[] samples)
	{
		long now		= System.currentTimeMillis();
		int peak		= 0;
		// last is stamped when an update runs, so this is normally negative and clamped to zero
		// below.
		long delta		= last - now;
		short abs;

		for (int i = 0; i < samples.length; i++)
		{
			abs = (short)Math.abs(samples[i]);

			if (abs > peak)
				peak = abs;
		}

		if (delta < 0)
			delta = 0;

		try
		{
			// The delay grows with block length, so 800 samples at 8 per ms wait 100 ms.
			timer.schedule(new LevelUpdateTask(this, peak), delta + samples.length / SAMPLES_PER_MILLI);
		}
		catch (IllegalStateException e)
		{
			//swallow exception when we've stopped
		}
	}

	final void checkClear()
	{
		long now = System.currentTimeMillis();

		if (now - last > INTERVAL)
		{
			Debug.swingInvokeLater(new Runnable()
			{
			    public void run()
			    {
			    	setValue(0);
			    }
			});
		}
	}
}
