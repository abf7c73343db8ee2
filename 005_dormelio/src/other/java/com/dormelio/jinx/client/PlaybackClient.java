package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * PlaybackClient allows programmatic playback of a Jinx media stream.
 * Instead of connecting to an actual server, it uses a PlaybackConnector
 * as its connector and forwards playback control to it.
 */
public class PlaybackClient extends Client {
    /**
     * True if this client is currently active.
     */
    private boolean active = false;

    /**
     * Playback connector in use for the server.
     */
    private PlaybackConnector pc = null;

/**
 * Configures the client for some media & adds listeners to the connector.
 *
 * @param source URL of the recording to play back
 * @exception PlaybackException thrown if we can't configure for some reason
 * @exception MalformedURLException thrown if the source we were given is
 *   illegal
 */
    public void play(URL source)
            throws PlaybackException, MalformedURLException {
        if (active) {
            return;
        }

        pc = new PlaybackConnector();
        pc.setSource(source);
        connector = pc;

        try {
            connector.addMessageListener((byte) 0, this);
        } catch (Exception ex) {
            Debug.exception(this, "play", ex, true);
            connector = null;

            return;
        }

        connector.addConnectionListener(this);
        active = true;
    }

/**
 * Starts the currently configured playback connector.
 */
    public void play() {
        pc.play();
    }

/**
 * Pauses the currently configured playback connector.
 */
    public void pause() {
        pc.pause();
    }

/**
 * Stops the currently configured playback connector.
 */
    public void stop() {
        pc.stop();
    }

/**
 * Resets the currently configured playback connector.
 */
    public void reset() {
        pc.reset();
    }

/**
 * Sets the playback rate for the currently configured playback connector.
 *
 * @param frameRate factor with which to adjust playback rate.
 */
    public void setRate(float frameRate) {
        pc.setRate(frameRate);
    }

/**
 * Toggles compression status.
 *
 * @param enabled True to enable compression, false to disable it.
 */
    public void setCompressionEnabled(boolean enabled) {
        pc.setCompression(enabled);
    }

/**
 * Returns true if compression is enabled for the currently configured
 * playback connector.
 */
    public boolean isCompressionEnabled() {
        return pc.isCompressing();
    }

/**
 * Adds a playback listener to the currently configured playback connector.
 */
    public void addPlaybackListener(PlaybackListener lst) {
        pc.addPlaybackListener(lst);
    }

/**
 * Removes a playback listener from the currently configured
 * playback connector.
 */
    public void removePlaybackListener(PlaybackListener lst) {
        pc.removePlaybackListener(lst);
    }
}
