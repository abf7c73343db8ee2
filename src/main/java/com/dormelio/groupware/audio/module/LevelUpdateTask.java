package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.TimerTask;
import com.dormelio.util.Debug;

/**
 * One-shot task that records the update time and then shows the level, keeping checkClear from
 * blanking the meter.
 */
class LevelUpdateTask extends TimerTask
{
	int level;

	final OutputVUMeter meter;

	/**
	 * Construct a new task to update the output level meter.
	 *
	 * @param	owner		the meter to be updated.
	 * @param	newLevel	the new level for the meter.
	 */
	public LevelUpdateTask(OutputVUMeter owner, int newLevel)
	{
		meter	= owner;
		level	= newLevel;
	}

	/**
	 * Sets the level of the meter.
	 */
	public void run()
	{
		// Written on the timer thread and read by OutputVUMeter.checkClear.
		meter.last = System.currentTimeMillis();

		// setValue repaints, so it is posted to the Swing event thread.
		Debug.swingInvokeLater(new Runnable()
		{
		    public void run()
		    {
		    	meter.setValue(level);
		    }
		});
	}
}
