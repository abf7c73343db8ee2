package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A playback client replays a recorded conference from a VCR file. This class extends Client with operations to control the
 * playback of the recording. Since Client extends MessageSource, any interested listener can receive conference messages
 * from the VCRFile.
 */

public class PlaybackClient
    extends Client
{
    /** true once playback has been set up. */
    private boolean active = false;

    /** Current reader connector. */
    private PlaybackConnector pc = null;

    /** Convenient cleanup on abandon. */

    protected void finalize()
        throws Throwable
    {
        try {
            // dispose can run more than once, because pc is null after the first call.
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Remove reader exceptions from the Debug logger.
     */

    public void dispose()
    {
        // This only detaches pc from Debug and clears it. active and connector are left as they
        // are.
        if (pc != null) {
            Debug.removeExceptionListener(pc);
            pc = null;
        }
    }

    /**
     * Tell the caller that we are a playback client rather than a recording client.
     *
     * @see Client#isPlayback
     */
    public boolean isPlayback()
    {
        return true;
    }

    /**
     * Starts playback of a VCR file. Does nothing if playback is already active.
     *
     * @param source URL or URI to the recording.
     *
     * @throws MalformedURLException the url is bogus!
     * @throws PlaybackException there's some other problem reading the recording.
     */

    public void play(URL source)
        throws MalformedURLException, PlaybackException
    {
        // Once active, a later call with a different source is ignored.
        if (active) {
            return;
        }

        // construct the connector with the passed settings ...

        pc = new PlaybackConnector();
        pc.setSource(source);
        // connector and pc refer to the same object. The control methods below go through pc.
        connector = pc;

        // set additional stop conditions ...

        Debug.addExceptionListener(pc);

        // connect ...

        setConferenceName(pc.getConferenceName());

        try {
            // If registration fails, connector is cleared but active stays false, so play(URL) may
            // be retried with a new connector.
            connector.addMessageListener((byte) 0, this);
        } catch (Exception ex) {
            Debug.exception(this, "play", ex, true);
            connector = null;
            return;
        }

        connector.addConnectionListener(this);
        // active is set only after both listeners are registered.
        active = true;
    }

    /**
     * Start or resume playback.
     *
     * @see PlaybackConnector#play
     */

    public void play()
    {
        // pc is set only by play(URL). The control methods here have no null check.
        pc.play();
    }

    /**
     * Pause playback.
     *
     * @see PlaybackConnector#pause
     */

    public void pause()
    {
        pc.pause();
    }

    /**
     * Stop the playback.
     *
     * @see PlaybackConnector#stop()
     */

    public void stop()
    {
        pc.stop();
    }

    /**
     * Reset the playback to the beginning.
     *
     * @see PlaybackConnector#reset
     */

    public void reset()
    {
        pc.reset();
    }

    /**
     * Sets the current playback rate. A rate of 1.0 means real-time with the original recording.
     *
     * @param rate new playback speed factor.
     *
     * @see PlaybackConnector#setRate(float)
     */

    public void setRate(float rate)
    {
        pc.setRate(rate);
    }

    /**
     * Sets compression enabled/disabled. If the playback is compressed, the playback will forcably eliminate large gaps in
     * time while playing.
     *
     * @param enabled true if time gaps are to be compressed.
     *
     * @see PlaybackConnector#setCompression(boolean)
     */

    public void setCompressionEnabled(boolean enabled)
    {
        pc.setCompression(enabled);
    }

    /**
     * Test time compression enabled state.
     *
     * @return true if compression is enabled.
     *
     * @see PlaybackConnector#isCompressing()
     */

    public boolean isCompressionEnabled()
    {
        return (pc.isCompressing());
    }

    /**
     * Returns a DataProvider to get file data index entries.
     *
     * @return file index data provider.
     *
     * @see PlaybackConnector#getRecordingIndexProvider()
     */

    public DataProvider getRecordingIndexProvider()
    {
        if (pc == null) {
            // The index getters return null before play(URL) instead of failing.
            return (null);
        }

        return (pc.getRecordingIndexProvider());
    }

    /**
     * Returns an array of all the file data index entries.
     *
     * @return file index.
     *
     * @see PlaybackConnector#getRecordingIndex
     */

    public VCRFile.IndexEntry[] getRecordingIndex()
    {
        if (pc == null) {
            return (null);
        }

        return (pc.getRecordingIndex());
    }

    /**
     * Register a playback timer listener.
     *
     * @param lst playback listener.
     *
     * @see PlaybackConnector#addPlaybackListener
     */
    public void addPlaybackListener(PlaybackListener lst)
    {
        pc.addPlaybackListener(lst);
    }

    /**
     * Remove a playback listener.
     *
     * @param lst playback listener.
     *
     * @see PlaybackConnector#removePlaybackListener
     */
    public void removePlaybackListener(PlaybackListener lst)
    {
        pc.removePlaybackListener(lst);
    }
}
