/*
 * A Swing-style model holds the playback slider's times in milliseconds: total duration, how far
 * the media is buffered, the current playing position and the position the user asked for. Each
 * setter stores its value, optionally logs it and notifies every registered ChangeListener with
 * one reused event. Setting a desired time that differs from the playing time starts a resync,
 * during which playback updates do not overwrite the desired time. The resync ends once a playing
 * time reaches or passes the desired one. Both injected init methods must run before any setter,
 * because setters log and fire through those objects.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a generic implementation of {@link PlaybackSliderModel}.
 */
public class DefaultPlaybackSliderModel implements PlaybackSliderModel
{
    /**
     * A single event instance is shared by every notification, since its source is always this
     * model.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);

    private long        duration  = 0;      // milliseconds
    private long        tBuffer   = 0;      // milliseconds
    private long        tPlaying  = 0;      // milliseconds
    private long        tDesired  = 0;      // milliseconds
    private boolean     adjusting = false;
    /**
     * True while the desired position has not yet been reached by playback; isSynchronized()
     * returns its inverse.
     */
    private boolean     resyncing = false;
    private Logger log;
    private ListenerRegistry<ChangeListener> registry;

    /**
     * Must be injected before any setter runs, because fireStateChanged() uses the registry
     * without a null check.
     */
    @Inject
    public void initListenerRegistry(ListenerRegistry<ChangeListener> listeners)
    {
        registry = listeners;
    }

    @Inject
    public void initLogger(Logger logger)
    {
        log = logger;
    }

    @Override
    public void setDuration(long millis)
    {
        // The old value is logged before being replaced, giving a "before -> after" record.
        if (PlayerDebug.PLAYBACK_SLIDER.show())
        {
            log.message("setDuration: " + duration + " -> " + millis);
        }
        duration = millis;
        fireStateChanged();
    }

    @Override
    public long getDuration()
    {
        return (duration);
    }

    @Override
    public void setBufferedTime(long millis)
    {
        if (PlayerDebug.PLAYBACK_SLIDER.show())
        {
            log.message("setBufferedTime: " + tBuffer + " -> " + millis);
        }
        tBuffer = millis;
        fireStateChanged();
    }

    @Override
    public long getBufferedTime()
    {
        return (tBuffer);
    }

    @Override
    public void setPlayingTime(long millis)
    {
        // Example: playing at 1000 and setDesiredTime(5000) starts a resync. setPlayingTime(1200)
        // keeps desired at 5000. Later setPlayingTime(5030), with the previous value 1200 <= 5000,
        // ends the resync, and desired follows to 5030.
        if (resyncing)
        {
            if ((tPlaying <= tDesired) && (millis >= tDesired))
            {
                resyncing = false;
            }
        }
        tPlaying = millis;
        if (!resyncing)
        {
            // Outside a resync the desired position simply tracks playback.
            tDesired = millis;
        }
        if (PlayerDebug.PLAYBACK_SLIDER.show())
        {
            log.message(
                    "setPlayingTime: " +
                    "playing[" + tPlaying + "] " +
                    "resynching[" + resyncing + "] " +
                    "desired[" + tDesired + "]"
            );
        }
        fireStateChanged();
    }

    @Override
    public long getPlayingTime()
    {
        return (tPlaying);
    }

    @Override
    public void setDesiredTime(long millis)
    {
        tDesired = millis;
        // A desired time equal to the playing time needs no resync.
        resyncing = (tDesired != tPlaying);
        if (PlayerDebug.PLAYBACK_SLIDER.show())
        {
            log.message(
                    "setDesiredTime: " +
                    "desired[" + tDesired + "] " +
                    "resynching[" + resyncing + "]"
            );
        }
        fireStateChanged();
    }

    @Override
    public long getDesiredTime()
    {
        return (tDesired);
    }

    @Override
    public void setAdjusting(boolean moving)
    {
        adjusting = moving;
        if (PlayerDebug.PLAYBACK_SLIDER.show())
        {
            log.message("setAdjusting [" + adjusting + "]");
        }
        fireStateChanged();
    }

    @Override
    public boolean isAdjusting()
    {
        return (adjusting);
    }

    @Override
    public boolean isSynchronized()
    {
        return (!resyncing);
    }

    @Override
    public void addChangeListener(ChangeListener listener)
    {
        // Null listeners are ignored rather than stored.
        if (listener != null)
        {
            registry.add(listener);
        }
    }

    @Override
    public void removeChangeListener(ChangeListener listener)
    {
        if (listener != null)
        {
            registry.remove(listener);
        }
    }

    /**
     * Notify all change listeners that the model has changed.
     */
    protected void fireStateChanged()
    {
        // Each registered listener gets stateChanged with the shared event. Listeners run on
        // whatever thread called the setter.
        registry.fire(new FiringFunctor<ChangeListener>()
        {
            @Override
            public void fire(ChangeListener listener)
            {
                listener.stateChanged(changeEvent);
            }
        });
    }
}
