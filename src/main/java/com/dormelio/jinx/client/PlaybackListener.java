package com.dormelio.jinx.client;

import java.util.EventListener;

/**
 * Implemented by classes that follow the progress of a playback.
 *
 * @see PlaybackConnector#addPlaybackListener(PlaybackListener)
 */
public interface PlaybackListener extends EventListener
{
    public void playbackStatus(PlaybackEvent event);
}
