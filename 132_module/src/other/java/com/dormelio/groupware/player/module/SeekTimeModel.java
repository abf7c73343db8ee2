package com.dormelio.groupware.player.module;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This object watches the Playback Slider model and notifies the SeekTimeLabel
 * when a seek is in progress and approximates the remaining seek time.
 *
 **/

public class SeekTimeModel implements ChangeListener {
	private long prevDif = 0;
	private long prevTime = 0;
	private long prevDesiredTime = -1;
	private long count = 0;
	private long rateTotal = 0;
	private ArrayList listeners = new ArrayList();

	public void stateChanged(ChangeEvent event) {
		PlaybackSliderModel model = (PlaybackSliderModel)event.getSource();
		if (!model.isSynchronized()) {
			long dif = model.getPlayingTime() - model.getDesiredTime();
			// Playing has passed the desired time, so the seek is over. Stored state is kept as
			// is.
			if (dif > 0) // Seeking has finished!
				return;
			else if (isNewDesiredTime (model.getDesiredTime())) {
				clear();
				return;
			}
			prevDesiredTime = model.getDesiredTime();
			// The first sample only records a baseline, and rates need two samples.
			if (prevDif != 0) {
				// Make this calculation only if we have previous data.
				long timeDelta = System.currentTimeMillis() - prevTime;
				// Wait until at least one second has passed.
				if (timeDelta < 1000)
					return;
				long syncDelta = dif - prevDif;
				// Integer rate in model time units per millisecond. Catch-up slower than 1 unit
				// per ms gives 0.
				long rate = syncDelta / timeDelta;
				rateTotal += rate;
				long averageRate = rateTotal / ++count;
				if (averageRate != 0)
					fireSeekTimeChanged (Math.abs ((dif / averageRate) / 1000));
			}
			prevDif = dif;
			prevTime = System.currentTimeMillis();
		}
		else
			clear();
	}

	public void addSeekTimeListener (SeekTimeListener listener) {
		if (!listeners.contains (listener)) {
			// Copy-on-write: firing iterates the old list while listeners are added or removed.
			ArrayList newListeners = (ArrayList)listeners.clone();
			newListeners.add (listener);
			listeners = newListeners;
		}
	}

	public void removeSeekTimeListener (SeekTimeListener listener) {
		ArrayList newListeners = (ArrayList)listeners.clone();
		newListeners.remove (listener);
		listeners = newListeners;
	}

	/**
	 * When seeking, if the user clicks again on the PlaybackSlider before
	 * seeking is finished, only the desiredTime will be changing in the
	 * model. This method detects that case.
	 * @param desiredTime
	 * @return True iff the desired time isn't the time we last asked for.
	 */
	private boolean isNewDesiredTime (long desiredTime) {
		// -1 means no desired time has been recorded since the last clear.
		return (prevDesiredTime != -1 && desiredTime != prevDesiredTime);
	}

	/**
	 * Clear out the previous stored values and set the seek time to 0.
	 */
	private void clear() {
		// Sends 0 so listeners clear any shown estimate before the state resets.
		fireSeekTimeChanged (0);
		prevDif = 0;
		prevTime = 0;
		count = 0;
		rateTotal = 0;
		prevDesiredTime = -1;
	}

	/**
	 * Pass the new time to all registered listeners.
	 * @param time
	 */
	private void fireSeekTimeChanged (long time) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((SeekTimeListener)it.next()).seekTimeChanged (time);
		}
	}
}
