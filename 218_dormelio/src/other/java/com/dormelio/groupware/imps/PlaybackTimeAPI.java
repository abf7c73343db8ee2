package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;
import com.dormelio.util.event.DataChangeListener;

/**
 * The interface consumers should implement if provide a means of giving
 * session recording playback information, as well as a way of notifying
 * the player of changes to the playing time and duration to support a
 * playing time GUI.
 */
public interface PlaybackTimeAPI extends ImpsAPI
{
    /**
     * A signifier of change to the playing time and duration.
     *
     * @param l A class that implements the DataChangeListener
     *           interface.
     *
     * @return Always return true, since recording playback should always
     *         provide notifications of playback time changes.
     */
    public boolean addDataChangeListener(DataChangeListener l);

    /**
     * Removes the passed listener from the chain of listeners notified by
     * playing time changes.
     *
     * @param l A DataChangeListener.
     */
    public void removeDataChangeListener(DataChangeListener l);

    /**
     * The method that recording playback components should call in order to
     * signify that the recording is playing back and the playing time and
     * duration values reported do represent time known by the recording.
     *
     * @param source An object that identifies the source of the compression.
     */
    public void suspendTimeCompression(Object source);

    /**
     * The method that recording playback components should call in order to
     * signify that the recording is no longer playing back and the playing
     * time and duration values reported should not be considered relative to
     * anything.
     *
     * @param source An object that identifies the source of the compression,
     *               which should be the same object passed to
     *               suspendTimeCompression.
     */
    public void resumeTimeCompression(Object source);

    /**
     * The method that consumers should implement in order to provide a means
     * of retrieving time position metadata information from recording playback
     * components.
     */
    public long getPlayingTime();

    /**
     * The method that consumers should implement in order to provide a means
     * of retrieving the total time metadata information from recording playback
     * components.
     */
    public long getDuration();
}
