package com.dormelio.groupware.player.module;

import javax.swing.event.ChangeListener;

/**
 * State behind PlaybackSlider: duration plus buffered, playing and desired times, all in the
 * duration's unit. PlaybackSlider clamps times to 0..duration for drawing. Listeners hear of any
 * attribute change, and PlaybackSlider repaints or SeekTimeModel recomputes on each one.
 */
public interface PlaybackSliderModel {
   // Methods

	/**
	 * Change the media duration. The duration may change during
	 * playback.
	 */
	public void setDuration(long duration);

	/**
	 * Return the media duration.
	 */
	public long getDuration();

	/**
	 * Change the buffered time. This is the time up to which the
	 * media is currently buffered.
	 */
	public void setBufferedTime(long t);

	/**
	 * Return the buffered time.
	 */
	public long getBufferedTime();

	/**
	 * Change the playing time. This is the time currently being
	 * rendered out for playback.
	 */
	public void setPlayingTime(long t);

	/**
	 * Return the playing time. This is the time currently being used
	 * for hear/see output.
	 */
	public long getPlayingTime();

	/**
	 * Change the desired time. This is where we want to be in the
	 * playback, and likely the changeable state by the end user.
	 * See {@link #setAdjusting(boolean)} for more information.
	 */
	public void setDesiredTime(long t);

	/**
	 * Return the desired time.
	 */
	public long getDesiredTime();

	/**
	 * Returns whether user is currently adjusting using this slider.
	 * That is, has the mouse down and is dragging, etc.
	 */
	public boolean isAdjusting();

	/**
	 * Identify whether the user is currently adjusting using this
	 * slider.
	 */
	public void setAdjusting(boolean adj);

	/**
	 * Returns a flag indicating whether the thumb appears to be set
	 * to the current playing time.
	 */
	public boolean isSynchronized();

	/**
	 * Add to the list of listeners. Will get a notification anytime
	 * any of the model attributes change.
	 */
	public void addChangeListener(ChangeListener listener);

	/**
	 * Remove from the list of listeners.
	 */
	public void removeChangeListener(ChangeListener listener);
}
