package com.dormelio.jinx.client;

import java.util.EventObject;

/**
 * The state of a playback: the length of the recording, how far it has been
 * loaded and where it is playing, all in milliseconds from its start.
 *
 * @see PlaybackListener
 */
public class PlaybackEvent extends EventObject
{
    private long length;
    private long bufferedTo;
    private long playingAt;
    private boolean resetting;

    /**
     * @param source     the playback connector
     * @param length     the length of the recording, or -1 if not yet known
     * @param bufferedTo the time loaded so far
     * @param playingAt  the time of the entry last played
     * @param resetting  true when the playback has been set back to its start
     */
    public PlaybackEvent(Object source, long length, long bufferedTo,
        long playingAt, boolean resetting)
    {
        super(source);
        this.length = length;
        this.bufferedTo = bufferedTo;
        this.playingAt = playingAt;
        this.resetting = resetting;
    }

    public long getPlaybackLength()
    {
        return length;
    }

    public long getBufferedTo()
    {
        return bufferedTo;
    }

    public long getPlayingAt()
    {
        return playingAt;
    }

    public boolean isResetting()
    {
        return resetting;
    }
}
