package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.location.ModeControllerLocationHandler;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.groupware.imps.ModeSwitchingEnabledEvent;
import com.dormelio.groupware.imps.ModeSwitchingEnabledListener;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EnumMap;
import java.util.Map;

/**
 * Contains the current window mode.
 */
@Singleton
public class ModeController {
    /** Property that is set when the current window mode has changed. */
    private static final String MODE_PROPERTY = "mode";
    /** Property that is set when a mode is newly enabled or disabled. */
    private static final String MODE_ENABLED_PROPERTY = "modeEnabled";

    /** The current view window mode. */
    private ViewMode mode = ViewMode.WHITEBOARD;
    /** For notifying listeners when properties change. */
    private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
    /** Map of modes and their data. */
    private Map<ViewMode, ModeData> modes = new EnumMap<>(ViewMode.class);
    /** The view API we are monitoring. */
    protected ViewAPI viewAPI;

    /**
     * Creates an instance of <code>ModeController</code>.
     */
    public ModeController() {
        // Only these three modes are tracked. Each starts disabled, because the enabled field
        // defaults to false.
        ModeData d = new ModeData(ViewMode.WHITEBOARD);
        modes.put(ViewMode.WHITEBOARD, d);

        d = new ModeData(ViewMode.APPSHARE);
        modes.put(ViewMode.APPSHARE, d);

        d = new ModeData(ViewMode.WEBTOUR);
        modes.put(ViewMode.WEBTOUR, d);
    }

    /**
     * Initialize the location handler
     *
     * @param locationHandler the handler
     */
    @Inject
    public void initLocationHandler(ModeControllerLocationHandler locationHandler) {
        locationHandler.setModeController(this);
    }

    /**
     * Returns the current window mode.
     *
     * @return current window mode
     */
    public ViewMode getMode() {
        return mode;
    }

    /**
     * Sets the current window mode.
     *
     * @param mode current window mode
     */
    public void setMode(ViewMode mode) {
        ViewMode old = this.mode;
        this.mode = mode;
        // PropertyChangeSupport sends no event when the old and new modes are equal and non-null,
        // so re-setting the current mode is silent.
        propertySupport.firePropertyChange(MODE_PROPERTY, old, mode);
    }

    /**
     * Returns true if <code>mode</code> is enabled.
     *
     * @param mode the window mode to check
     * @return true if the window mode is enabled; false otherwise
     */
    public boolean isModeEnabled(ViewMode mode) {
        // A mode outside the three tracked ones always reports disabled.
        ModeData d = modes.get(mode);
        if (d != null) {
            return d.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Sets whether <code>mode</code> is enabled.
     *
     * @param mode the window mode to set enabled state
     * @param enabled whether the window mode should be enabled
     */
    public void setModeEnabled(ViewMode mode, boolean enabled) {
        ModeData d = modes.get(mode);
        // Enabling or disabling an untracked mode is silently ignored.
        if (d != null) {
            d.setEnabled(enabled);
        }
    }

    /**
     * Adds the <code>listener</code> to receive property change events on this
     * object's {@link #MODE_PROPERTY}
     *
     * @param l the listener to add
     */
    public void addModeChangeListener(PropertyChangeListener l) {
        propertySupport.addPropertyChangeListener(MODE_PROPERTY, l);
    }

    /**
     * Removes the <code>listener</code> from receiving property change events
     * on this object's {@link #MODE_PROPERTY}
     *
     * @param l the listener to remove
     */
    public void removeModeChangeListener(PropertyChangeListener l) {
        propertySupport.removePropertyChangeListener(MODE_PROPERTY, l);
    }

    /**
     * Adds the <code>listener</code> to receive property change events on this
     * object's {@link #MODE_ENABLED_PROPERTY}
     *
     * @param l the listener to add
     */
    public void addModeEnabledListener(PropertyChangeListener l) {
        // The listener is attached to every mode, and the event source tells which mode changed.
        // Adding the same listener twice delivers each event twice.
        for (ModeData d : modes.values()) {
            d.addPropertyChangeListener(MODE_ENABLED_PROPERTY, l);
        }
    }

    /**
     * Removes the <code>listener</code> from receiving property change events
     * on this object's {@link #MODE_ENABLED_PROPERTY}
     *
     * @param l the listener to remove
     */
    public void removeModeEnabledListener(PropertyChangeListener l) {
        // Each mode keeps its own copy, so the listener is removed from every one.
        for (ModeData d : modes.values()) {
            d.removePropertyChangeListener(MODE_ENABLED_PROPERTY, l);
        }
    }

    /**
     * Mode data for a single mode.
     */
    private static class ModeData {
        /** True if the mode is enabled, false otherwise. */
        private boolean enabled;
        /** For notifying listeners when the <code>enabled</code> state changes. */
        private PropertyChangeSupport propertySupport;

        /**
         * Creates an ModeData.
         *
         * @param mode the view mode
         */
        public ModeData(ViewMode mode) {
            // The mode itself, not the controller, is the event source, so enabled-state listeners
            // can identify the mode with getSource.
            propertySupport = new PropertyChangeSupport(mode);
        }

        /**
         * Return the enabled state
         *
         * @return enabled or not
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Change the enabled state
         *
         * @param enabled the new state
         */
        public void setEnabled(boolean enabled) {
            boolean old = this.enabled;
            this.enabled = enabled;
            // An event fires only when the state actually changes. Setting the same value again is
            // silent.
            propertySupport.firePropertyChange(MODE_ENABLED_PROPERTY, old, enabled);
        }

        /**
         * Add a listener now
         *
         * @param property to listen to
         * @param l the new listener
         */
        public void addPropertyChangeListener(String property, PropertyChangeListener l) {
            propertySupport.addPropertyChangeListener(property, l);
        }

        /**
         * Remove a listener
         *
         * @param property to listen to
         * @param l the current listener
         */
        public void removePropertyChangeListener(String property, PropertyChangeListener l) {
            propertySupport.removePropertyChangeListener(property, l);
        }
    }

    /**
     * Initialize the IMPS to use
     *
     * @param imps the IMPS
     */
    @Inject
    public void initImps(Imps imps) {
        ImpsAvailableListener<ViewAPI> listener = new ImpsAvailableListener<ViewAPI>() {

            @Override
            public void available(ViewAPI api) {
                // Each time a ViewAPI becomes available, a fresh mode-switching listener is
                // registered on it.
                viewAPI = api;
                api.addModeSwitchingEnabledListener(createModeSwitchEnabledListener());
            }

            @Override
            public void removed(ViewAPI api) {
                // Only the reference is cleared here, and nothing is removed from the departing
                // API.
                viewAPI = null;
            }
        };

        // The listener is registered by type, so mode state is tracked only after a ViewAPI has
        // been provided.
        imps.addImpsAvailableListener(listener, ViewAPI.class);
    }

    /**
     * Create a listener that updates the class state
     *
     * @return the listener
     */
    private ModeSwitchingEnabledListener createModeSwitchEnabledListener() {
        return new ModeSwitchingEnabledListener() {

            @Override
            public void modeSwitchingEnabled(ModeSwitchingEnabledEvent event) {
                // Events for modes outside the three tracked ones are dropped by setModeEnabled.
                setModeEnabled(event.getMode(), event.getNext());
            }
        };
    }
}
