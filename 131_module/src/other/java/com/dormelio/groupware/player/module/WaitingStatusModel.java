/*
 * Turns playback status events into two yes/no signals for WaitingStatusListener objects. Waiting
 * means play was requested but the playing position is stuck, and resuming means the position is
 * above zero. Each event updates waiting first, then resuming, comparing against the position and
 * change time kept from earlier events. An add or remove replaces the listener list with a fresh
 * copy, so firing walks a list that later changes cannot alter.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;

import java.util.ArrayList;
import java.util.Iterator;

public class WaitingStatusModel implements PlaybackListener {

    private PlayerModule module;

    /**
     * Position from the previous event; -1 means no event has arrived yet.
     */
    private long previousPlayingAt = -1;
    private long lastPlayingAtChange = (System.currentTimeMillis() - 1000);

    private ArrayList listeners = new ArrayList();

    private boolean previousResuming;
    private boolean previousWaiting;

    public WaitingStatusModel(final PlayerModule module) {
        this.module = module;
    }


    public void playbackStatus(PlaybackEvent e) {
        handleWaitingStatus(e);
        handleResuming(e.getPlayingAt());
        previousPlayingAt = e.getPlayingAt();
    }

    private void handleWaitingStatus(final PlaybackEvent e) {
        // if user pauses or stops - by definition no longer waiting
        if (module.isPaused() || module.isStopped()) {
            setWaiting(false);
        }

        // if time has moved - by definition no longer waiting
        if (e.getPlayingAt() > 0 && !isPlaybackStuck(e.getPlayingAt())) {
            setWaiting(false);
        }

        // user has issued play request but media has yet to play
        if (module.isPlaying() && isPlaybackStuck(e.getPlayingAt())) {
            setWaiting(true);
        }
    }

    private void setWaiting(final boolean waiting) {
        if (waiting == previousWaiting) {
            return; // Nothing to do
        }
        fireWaitingChanged(waiting);
        previousWaiting = waiting;
    }

    private void handleResuming(long playingAt) {

        // This runs after handleWaitingStatus, so that method's stuck check saw the timestamp from
        // before this event.
        if (previousPlayingAt != playingAt) {
            lastPlayingAtChange = System.currentTimeMillis();
        }

        boolean resuming = (playingAt > 0);

        // Fire change events only on change, but also ensure at startup that we send
        // an initial is-loading event.
        if (resuming != previousResuming || previousPlayingAt == -1) {
            fireResumingChanged(resuming);
        }

        previousPlayingAt = playingAt;
        previousResuming = resuming;
    }


    /**
     * && binds before ||, so stuck means either no earlier event, or the same position with more
     * than 750 ms since it last changed. Example: 5000 repeated 900 ms after the change is stuck,
     * but 400 ms after it is not.
     */
    private boolean isPlaybackStuck(final long playingAt) {
        return (playingAt == previousPlayingAt &&
                (System.currentTimeMillis() - lastPlayingAtChange) > 750 ||
                previousPlayingAt == -1);
    }


    public void addWaitingStatusListener(WaitingStatusListener listener) {
        if (!listeners.contains(listener)) {
            // The copy leaves the old list intact for any iteration in progress, and a listener
            // that is already registered is not added twice.
            ArrayList newListeners = (ArrayList)listeners.clone();
            newListeners.add(listener);
            listeners = newListeners;
        }
    }

    public void removeWaitingStatusListener(WaitingStatusListener listener) {
        ArrayList newListeners = (ArrayList)listeners.clone();
        newListeners.remove(listener);
        listeners = newListeners;
    }

    private void fireResumingChanged(boolean resuming) {
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            ((WaitingStatusListener)it.next()).resumingChanged(resuming);
        }
    }

    private void fireWaitingChanged(final boolean loadingBlocked) {
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            ((WaitingStatusListener)it.next()).waitingChanged(loadingBlocked);
        }
    }
}
