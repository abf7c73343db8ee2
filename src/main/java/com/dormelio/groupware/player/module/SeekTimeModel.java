package com.dormelio.groupware.player.module;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class listens to the changes to the model of the PlaybackSlider. It uses these changes to
 * calculate the amount of time in seconds that is left to play back (sync and seek).
 */
public class SeekTimeModel implements ChangeListener {

    /**
     * prevDif of 0 means no sample is recorded yet. rateTotal and count form an average over all
     * samples since the last clear.
     */
    private long prevDif;
    private long prevTime;
    private long count;
    private long rateTotal;
    private long prevDesiredTime = -1;
    private ListenerRegistry<SeekTimeListener> registry;


    @Inject
    public void initListenerRegistry(ListenerRegistry<SeekTimeListener> lr) {
        this.registry = lr;
    }

    /**
     * model has changed, must update the time check the model state. If it is synchronized we
     * immediately clear the state. If it is not synchronized we check to see is DESIRED_TIME has
     * been modified and if so clear the values. will attempt to calculate the sync rate in a
     * rolling average.
     */
    @Override
    public void stateChanged(ChangeEvent event) {
        PlaybackSliderModel model = (PlaybackSliderModel) event.getSource();
        if (!model.isSynchronized()) {
            long dif;
            // Negative while playback is behind the desired time.
            dif = model.getPlayingTime() - model.getDesiredTime();
            if (dif > 0) {
                return; // seeking backwards do not estimate.
            }
            // check to see is the desired time has been modified
            if (isNewDesiredTime(model.getDesiredTime())) {
                clear();
                return;
            }
            // the desired time hasn't changed lets remember it
            prevDesiredTime = model.getDesiredTime();

            if (prevDif != 0) {
                long timeDelta = System.currentTimeMillis() - prevTime;

                // don't let smaller time values congest the rate calculation
                if (timeDelta < 1000) {
                    return;
                }

                long syncDelta = dif - prevDif;
                // Integer division. Example: dif goes from -60000 to -50000 over 2000 ms, so rate
                // is 5, and the fired value is |(-50000 / 5) / 1000| = 10. Rates below 1 per ms
                // truncate to 0.
                long rate = (syncDelta) / timeDelta;
                rateTotal += rate;
                long averageRate = (rateTotal / (++count));

                // Skips firing when the average is 0, which also avoids dividing by zero.
                if (averageRate != 0) {
                    fireSeekTimeChanged(Math.abs((dif / averageRate) / 1000));
                }
            }
            prevDif = dif;
            prevTime = System.currentTimeMillis();
        } else {
            // do a quick exit if sync is complete
            clear();
        }
    }

    /**
     * Add a seek time listener.
     *
     * <p>If the listener is null, no effect occurs.</p>
     *
     * @param listener the listener to add
     */
    public void addSeekTimeListener(SeekTimeListener listener) {
        if (listener != null) {
            registry.add(listener);
        }
    }

    /**
     * Remove a seek time listener.
     *
     * <p>If the listener isn't in the collection, no effect occurs.</p>
     *
     * @param listener the listener to remove. If null, no effect occurs.
     */
    public void removeSeekTimeListener(SeekTimeListener listener) {
        if (listener != null) {
            registry.remove(listener);
        }
    }

    /**
     * Determine if we have a new desired time event.
     * <p/>
     * @param desiredTime the desired time
     * <p/>
     * @return true if we have a new desired time event, otherwise false
     */
    private boolean isNewDesiredTime(long desiredTime) {
        return prevDesiredTime != -1 && desiredTime != prevDesiredTime;
    }

    /**
     * Clear the model resetting the values to zero.
     */
    private void clear() {
        // Fires 0 on every clear, including every event received while synchronized.
        fireSeekTimeChanged(0);
        prevDif = 0;
        prevTime = 0;
        count = 0;
        rateTotal = 0;
        prevDesiredTime = -1;
    }

    /**
     * Fire an event to the listeners that the seconds remaining time has changed.
     * <p/>
     * @param seconds seconds remaining until job is complete
     */
    private void fireSeekTimeChanged(final long seconds) {
        registry.fire(new FiringFunctor<SeekTimeListener>() {

            @Override
            public void fire(SeekTimeListener listener) {
                listener.seekTimeChanged(seconds);
            }
        });
    }
}
