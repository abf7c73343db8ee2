/*
 * Holds shared caption state (the current mode, the selected and preferred source participants and
 * a list of available source names) and notifies listeners registered per property when a setter
 * changes a value. The constructor creates one listener registry for each supported property
 * through the injected provider, and listeners can only be attached to those four names. Each
 * setter compares against the current value first and returns without notifying when nothing
 * changed. Otherwise it stores the new value and fires an event carrying the old and new values. A
 * class-wide lock guards the registry map and the available-source list.
 */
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

@Singleton
public class CaptionModel {
    /**
     * Property names double as registry keys; pass one of these to addPropertyChangeListener,
     * since any other name is silently ignored.
     */
    public static final String PREFERRED_SOURCE_PROPERTY = "preferred.source.change";
    public static final String MODE_PROPERTY = "mode.change";
    public static final String SOURCE_PROPERTY = "source.change";
    public static final String AVAILABLE_SOURCE_CHANGE_PROPERTY = "available.source.change";

    private static final String[] SUPPORTED_PROPERTIES = new String[] {
            PREFERRED_SOURCE_PROPERTY, MODE_PROPERTY, SOURCE_PROPERTY,
            AVAILABLE_SOURCE_CHANGE_PROPERTY };

    /**
     * Mode values held in currentMode; CaptionSources only builds its source choice while the mode
     * is MODE_DISPLAY.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_DISPLAY = 1;
    public static final int MODE_CREATE = 2;

    /**
     * Static, so every instance shares it; it guards registryMap and the availableSources
     * reference, while the mode and source fields are read and written outside it.
     */
    private static final Object lock = new Object();

    private Map<String, ListenerRegistry<PropertyChangeListener>> registryMap = new HashMap<String, ListenerRegistry<PropertyChangeListener>>();
    private int currentMode = MODE_NONE;
    private CRParticipant preferredSource = null;
    private CRParticipant source = null;
    private List<String> availableSources = new ArrayList<String>();

    private Provider<ListenerRegistry<PropertyChangeListener>> registryProvider;

    @Inject
    public CaptionModel(
            Provider<ListenerRegistry<PropertyChangeListener>> lrp) {
        registryProvider = lrp;

        synchronized (lock) {
            for (String prop : SUPPORTED_PROPERTIES) {
                // One registry per supported property, so listeners for one property never receive
                // another property's events.
                registryMap.put(prop, registryProvider.get());
            }
        }

    }

    public void addPropertyChangeListener(String property,
            PropertyChangeListener l) {
        synchronized (lock) {
            if (!registryMap.containsKey(property) || l == null)
                return;
            registryMap.get(property).add(l);
        }
    }

    public void setMode(int mode) {
        if (currentMode == mode)
            return;
        // The old value is captured before the write so the event reports the transition, e.g.
        // from MODE_NONE (0) to MODE_DISPLAY (1).
        final int prevMode = currentMode;
        currentMode = mode;
        ListenerRegistry<PropertyChangeListener> reg = null;
        synchronized (lock) {
            reg = registryMap.get(MODE_PROPERTY);
        }
        reg.fire(new FiringFunctor<PropertyChangeListener>() {
            @Override
            public void fire(PropertyChangeListener listener) {
                listener.propertyChange(new PropertyChangeEvent(this,
                        MODE_PROPERTY, prevMode, mode));
            }

        });
    }

    public void setPreferredSource(CRParticipant preferredSrc) {
        // Equality is only checked when a preferred source is already set, so starting from null
        // every call notifies, including one that passes null again.
        if (preferredSource != null && preferredSource.equals(preferredSrc))
            return;
        final CRParticipant lastPreferred = preferredSource;
        preferredSource = preferredSrc;

        ListenerRegistry<PropertyChangeListener> reg = null;
        synchronized (lock) {
            reg = registryMap.get(PREFERRED_SOURCE_PROPERTY);
        }

        reg.fire(new FiringFunctor<PropertyChangeListener>() {
            @Override
            public void fire(PropertyChangeListener listener) {
                listener.propertyChange(new PropertyChangeEvent(this,
                        PREFERRED_SOURCE_PROPERTY, lastPreferred, preferredSrc));
            }
        });
    }

    public void setSource(CRParticipant src) {
        // The identity test covers null to null and the same object; the equals test catches a
        // different but equal participant.
        if (source == src)
            return;
        if (source != null && source.equals(src))
            return;
        final CRParticipant lastSrc = source;
        source = src;
        ListenerRegistry<PropertyChangeListener> reg = null;
        synchronized (lock) {
            reg = registryMap.get(SOURCE_PROPERTY);
        }
        reg.fire(new FiringFunctor<PropertyChangeListener>() {
            @Override
            public void fire(PropertyChangeListener listener) {
                listener.propertyChange(new PropertyChangeEvent(this,
                        SOURCE_PROPERTY, lastSrc, src));
            }

        });
    }

    public void setAvailableSources(List<String> srcs) {
        // Compares as sets, ignoring order and duplicates: a current [a, b] and a new [b, a, a]
        // count as unchanged, and nothing is fired.
        if (availableSources.containsAll(srcs)
                && srcs.containsAll(availableSources))
            return;
        ListenerRegistry<PropertyChangeListener> reg = null;
        synchronized (lock) {
            reg = registryMap.get(AVAILABLE_SOURCE_CHANGE_PROPERTY);
            // Stores a read-only view of the caller's list rather than a copy, so later changes
            // the caller makes to srcs show through getAvailableSources.
            availableSources = Collections.unmodifiableList(srcs);
        }

        reg.fire(new FiringFunctor<PropertyChangeListener>() {
            @Override
            public void fire(PropertyChangeListener listener) {
                // The old value is always passed as null, so listeners receive only the new list.
                listener.propertyChange(new PropertyChangeEvent(this,
                        AVAILABLE_SOURCE_CHANGE_PROPERTY, null, srcs));
            }
        });
    }

    public List<String> getAvailableSources() {
        synchronized (lock) {
            return Collections.unmodifiableList(availableSources);
        }
    }

    public CRParticipant getSource() {
        return source;
    }

    public CRParticipant getPreferredSource() {
        return preferredSource;
    }

    public int getMode() {
        return currentMode;
    }

}
