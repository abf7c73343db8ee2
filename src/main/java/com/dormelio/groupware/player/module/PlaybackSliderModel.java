package com.dormelio.groupware.player.module;

import com.google.inject.ImplementedBy;

import javax.swing.event.ChangeListener;

/**
 * This object represents the state of the playback slider. This allows a
 * decoupling of the slider UI from the playback itself, so that the slider
 * value can be updated by data read in by playback and so that the data
 * stream can be updated from user intervention of the slider.
 */
@ImplementedBy(DefaultPlaybackSliderModel.class)
public interface PlaybackSliderModel
{

  //-------------------  public access methods

  public void setDuration(long duration);

  /**
   * IndexDialog reads the desired time to place its playing indicator and writes it to seek. The
   * playing time is kept separately.
   */
  public long getDuration();

  /**
   * Set the time the entire playback is buffered up to.
   *
   * @param time     time into playback that we have buffered up to.
   */
  public void setBufferedTime(long time);


  public long getBufferedTime();

  public void setPlayingTime(long time);

  public long getPlayingTime();

  /**
   * Setting the desired time is how the index dialog requests a seek.
   */
  public void setDesiredTime(long time);

  public long getDesiredTime();

  public boolean isAdjusting();

  public void setAdjusting(boolean adjusting);

  public boolean isSynchronized();

  //-------------------  change listeners

  /**
   * Adds a listener to this model.
   *
   * @param listener the listener to add
   */
  public void addChangeListener(ChangeListener listener);

  /**
   * Removes a listener from this model.
   *
   * @param listener the listener to remove
   */
  public void removeChangeListener(ChangeListener listener);
}
