/*
 * Keeps a playback slider's state: duration, buffered time, current playing time, a desired target
 * time and an adjusting flag. Each setter stores its value and then notifies every change
 * listener. Playing and desired time are linked: setDesiredTime starts a resync when the target
 * differs from playback, and during a resync setPlayingTime leaves the desired time unchanged
 * until playback reaches the target from at or below it. Listener changes swap in a new list, so a
 * notification already in progress keeps walking the old list.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Internal, default model for a PlaybackSlider. This class should not need
 * to be used outside of <code>PlaybackSlider</code>.
 */
public class DefaultPlaybackSliderModel
    implements PlaybackSliderModel
{
    /**
     * One event, whose source is this model, is reused for every notification.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);
    private long        duration    = 0;
    private long        tBuffer     = 0;
    private long        tPlaying    = 0;
    private long        tDesired    = 0;
    private boolean     adjusting   = false;
    /**
     * True while a target set by setDesiredTime has not been reached; isSynchronized returns its
     * negation.
     */
    private boolean     resyncing   = false;
    private ArrayList   listeners   = new ArrayList();

    public DefaultPlaybackSliderModel()
    {
    }

    /**
     * {@link PlaybackSliderModel#setDuration(long)}
     */
    public void setDuration(long millis)
    {
        duration = millis;
        fireStateChanged();
    }

    /**
     * {@link PlaybackSliderModel#getDuration()}
     */
    public long getDuration()
    {
        return this.duration;
    }

    /**
     * @see PlaybackSliderModel#setBufferedTime(long)
     */
    public void setBufferedTime(long millis)
    {
        tBuffer = millis;
        fireStateChanged();
    }

    /**
     * @see PlaybackSliderModel#getBufferedTime()
     */
    public long getBufferedTime()
    {
        return tBuffer;
    }

    /**
     * {@link PlaybackSliderModel#setPlayingTime(long)}
     */
    public void setPlayingTime(long millis)
    {
        // Example: playing 1000, desired 5000. setPlayingTime(3000) keeps resyncing.
        // setPlayingTime(5200) clears it, because 3000 <= 5000 and 5200 >= 5000. For a target
        // behind playback, playback must first drop to or below the target before this test can
        // pass.
        if (resyncing && (tPlaying <= tDesired) && (millis >= tDesired))
            resyncing = false;

        tPlaying = millis;

        // Once synchronized, the desired time tracks playback.
        if (!resyncing) tDesired = millis;

        fireStateChanged();
    }

    /**
     * @see PlaybackSliderModel#getPlayingTime()
     */
    public long getPlayingTime()
    {
        return tPlaying;
    }

    /**
     * {@link PlaybackSliderModel#setDesiredTime(long)}
     */
    public void setDesiredTime(long millis)
    {
        tDesired = millis;
        // A target equal to the current playing time leaves the model synchronized.
        resyncing = (tDesired != tPlaying);
        fireStateChanged();
    }

    /**
     * {@link PlaybackSliderModel#getDesiredTime()}
     */
    public long getDesiredTime()
    {
        return tDesired;
    }

    /**
     * {@link PlaybackSliderModel#setAdjusting(boolean)}
     */
    public void setAdjusting(boolean moving)
    {
        adjusting = moving;
        fireStateChanged();
    }

    /**
     * {@link PlaybackSliderModel#isAdjusting()}
     */
    public boolean isAdjusting()
    {
        return adjusting;
    }

    /**
     * {@link PlaybackSliderModel#isSynchronized()}
     */
    public boolean isSynchronized()
    {
        return !resyncing;
    }

    /**
     * {@link PlaybackSliderModel#addChangeListener(ChangeListener)}
     */
    public void addChangeListener(ChangeListener l)
    {
        // Adding a listener that is already registered does nothing.
        if (!listeners.contains(l)) {
            ArrayList newListeners = (ArrayList) listeners.clone();
            newListeners.add(l);
            listeners = newListeners;
        }
    }

    /**
     * {@link PlaybackSliderModel#removeChangeListener(ChangeListener)}
     */
    public void removeChangeListener(ChangeListener l)
    {
        ArrayList newListeners = (ArrayList) listeners.clone();
        newListeners.remove(l);
        listeners = newListeners;
    }

    /**
     * Signal all listeners that something about this model changed. This
     * method calls the <code>stateChanged()</code> method of each listener,
     * using a <code>ChangeEvent</code> saved from construction.
     */
    protected void fireStateChanged()
    {
        // This iterates the list held at call time, so adds or removes made by a listener during
        // dispatch do not disturb the loop.
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            ChangeListener cl = (ChangeListener) it.next();

            // A listener that throws is logged, and the remaining listeners are still notified.
            try {
                cl.stateChanged(changeEvent);
            }
            catch (Throwable t) {
                Debug.exception(this, "fireStateChanged", t, true, "listener=" +
                                cl + " (" + cl.getClass().getName() +
                                ")");
            }
        }
    }
}
