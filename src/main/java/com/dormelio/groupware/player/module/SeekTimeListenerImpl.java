/*
 * Passes each seek-time change to a SeekTimeLabel, queuing the label update onto the Swing event
 * dispatch thread so the listener can be called from any thread.
 */
package com.dormelio.groupware.player.module;

import javax.swing.SwingUtilities;

/**
 * Implementation of SeekTimeListener interface that updates a SeekTimeLabel
 */
public class SeekTimeListenerImpl implements SeekTimeListener {

    private SeekTimeLabel seekTimeMsg;

    public SeekTimeListenerImpl(SeekTimeLabel seekTimeMsg) {
        this.seekTimeMsg = seekTimeMsg;
    }

    @Override
    public void seekTimeChanged(final long newTime) {
        // invokeLater returns at once without waiting for the label to update.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                seekTimeMsg.setSecondsRemaining(newTime);
            }
        });
    }
}
