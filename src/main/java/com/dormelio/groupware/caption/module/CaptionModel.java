package com.dormelio.groupware.caption.module;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared holder of caption mode, sources and their change listeners; each setter fires only
 * its own property's listeners.
 */
@Singleton
public class CaptionModel
{
    public static final String PREFERRED_SOURCE_PROPERTY = "preferred.source.change";
    public static final String MODE_PROPERTY = "mode.change";
    public static final String SOURCE_PROPERTY = "source.change";
    public static final String AVAILABLE_SOURCE_CHANGE_PROPERTY = "available.source.change";

    private static final String[] SUPPORTED_PROPERTIES = {
            PREFERRED_SOURCE_PROPERTY,
            MODE_PROPERTY,
            SOURCE_PROPERTY,
            AVAILABLE_SOURCE_CHANGE_PROPERTY
    };

    public static final int MODE_NONE = 0;
    public static final int MODE_DISPLAY = 1;
    public static final int MODE_CREATE = 2;

    /**
     * Guards registryMap and availableSources; mode and source fields are read and written outside
     * it.
     */
    private static final Object lock = new Object();

    private Map<String, ListenerRegistry<PropertyChangeListener>> registryMap = new HashMap<String, ListenerRegistry<PropertyChangeListener>>();

    private int currentMode = MODE_NONE;
    private CRParticipant preferredSource = null;
    private CRParticipant source = null;
    private List<String> availableSources = new ArrayList<String>();

    private Provider<ListenerRegistry<PropertyChangeListener>> registryProvider;

    @Inject
    public CaptionModel(Provider<ListenerRegistry<PropertyChangeListener>> lrp)
    {
        registryProvider = lrp;
        synchronized (lock)
        {
            for (String prop : SUPPORTED_PROPERTIES)
            {
                // Each supported property gets its own registry; names outside this list never get
                // one.
                registryMap.put(prop, registryProvider.get());
            }
        }
    }

    /**
     * Add a property change listener for the given property
     *
     * @param property Name of a supported property
     * @param l Listener to add; ignored if null
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener l)
    {
        synchronized (lock)
        {
            // Unknown property names and null listeners are dropped silently.
            if (registryMap.containsKey(property) && l != null)
            {
                registryMap.get(property).add(l);
            }
        }
    }

    /**
     * Set the current mode for launching a caption dialog
     *
     * @param mode MODE_NONE, MODE_DISPLAY, or MODE_CREATE
     */
    public void setMode(final int mode)
    {
        // There is no range check; any int is stored and announced.
        if (currentMode == mode) return;

        final int prevMode = currentMode;
        // The field changes before listeners run, so getMode() inside a listener returns the new
        // mode.
        currentMode = mode;

        ListenerRegistry<PropertyChangeListener> reg = null;

        synchronized (lock)
        {
            reg = registryMap.get(MODE_PROPERTY);
        }

        // Listeners run outside the lock, so they may call back into this model without
        // deadlocking.
        reg.fire(new FiringFunctor<PropertyChangeListener>()
        {
            public void fire(PropertyChangeListener listener)
            {
                listener.propertyChange(new PropertyChangeEvent(this,
                        MODE_PROPERTY,
                        prevMode, mode));
            }
        });
    }

    /**
     * Set the preferred source to display if no other criteria determines
     * which transcriber's transcript to show.
     *
     * @param preferredSrc Participant who is preferred as the caption source
     */
    public void setPreferredSource(final CRParticipant preferredSrc)
    {
        // A null current value never matches, so every call made while it is null fires, including
        // setPreferredSource(null) repeated.
        if (preferredSource != null
            && preferredSource.equals(preferredSrc)) return;

        final CRParticipant lastPreferred = preferredSource;
        preferredSource = preferredSrc;

        ListenerRegistry<PropertyChangeListener> reg = null;

        synchronized (lock)
        {
            reg = registryMap.get(PREFERRED_SOURCE_PROPERTY);
        }

        reg.fire(new FiringFunctor<PropertyChangeListener>()
        {
            public void fire(PropertyChangeListener listener)
            {
                listener.propertyChange(new PropertyChangeEvent(this,
                        PREFERRED_SOURCE_PROPERTY,
                        lastPreferred, preferredSrc));
            }
        });
    }

    /**
     * Set the source of the currently displayed transcription
     *
     * @param src The participant whose captions are shown
     */
    public void setSource(final CRParticipant src)
    {
        // The identity check makes null-to-null a no-op here, which setPreferredSource does not
        // do.
        if (source == src) return;
        if (source != null
            && source.equals(src)) return;

        final CRParticipant lastSrc = source;
        source = src;

        ListenerRegistry<PropertyChangeListener> reg = null;

        synchronized (lock)
        {
            reg = registryMap.get(SOURCE_PROPERTY);
        }

        reg.fire(new FiringFunctor<PropertyChangeListener>()
        {
            public void fire(PropertyChangeListener listener)
            {
                listener.propertyChange(new PropertyChangeEvent(this,
                        SOURCE_PROPERTY,
                        lastSrc, src));
            }
        });
    }

    /**
     * Set the list of available transcription sources
     *
     * @param srcs List of available transcription sources
     */
    public void setAvailableSources(final List<String> srcs)
    {
        // The check compares as sets, so order and duplicates are ignored: ["a","b"] against
        // ["b","a","a"] counts as no change and fires nothing. Because the list starts empty, a
        // first call with an empty list also fires nothing.
        if (availableSources.containsAll(srcs)
            && srcs.containsAll(availableSources)) return;

        ListenerRegistry<PropertyChangeListener> reg = null;

        synchronized (lock)
        {
            reg = registryMap.get(AVAILABLE_SOURCE_CHANGE_PROPERTY);
            availableSources = Collections.unmodifiableList(srcs);
        }

        reg.fire(new FiringFunctor<PropertyChangeListener>()
        {
            public void fire(PropertyChangeListener listener)
            {
                // The old value is always null, so listeners must read the new list itself rather
                // than compare old against new.
                listener.propertyChange(new PropertyChangeEvent(this,
                        AVAILABLE_SOURCE_CHANGE_PROPERTY,
                        null, srcs));
            }
        });
    }

    /**
     * Get the current set of available sources
     *
     * @return An unmodifiable list of current transcription sources
     */
    public List<String> getAvailableSources()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(availableSources);
        }
    }

    /**
     * Get the current transcription source viewed in the caption dialog
     *
     * @return The currently viewed transcription source participant
     */
    public CRParticipant getSource()
    {
        return source;
    }

    /**
     * Get the current preferred source used to determine the initial source viewed
     * in the caption dialog
     *
     * @return The current preferred transcription source participant
     */
    public CRParticipant getPreferredSource()
    {
        return preferredSource;
    }

    /**
     * Get the current controlling mode of the caption dialog
     *
     * @return MODE_NONE, MODE_DISPLAY, or MODE_CREATE
     */
    public int getMode()
    {
        return currentMode;
    }

}
