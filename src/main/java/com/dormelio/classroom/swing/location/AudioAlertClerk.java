package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Notification;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This singleton class registers audio alerts for notifications and provides the list of
 * alerts, sorted by name, for the audio alert settings.
 *
 */
@Singleton
public class AudioAlertClerk
{
    /** Value indicating that no pre-defined subset is selected. */
    public static final int SUBSET_CUSTOM = 0;
    /** Value indicating that the basic alerts are selected. */
    public static final int SUBSET_BASIC = 1;
    /** Value indicating that all alerts are selected. */
    public static final int SUBSET_ALL = 2;

    /** Notification hint holding the alert's display name. */
    public static final String NAME_HINT = "notify.audio.name";
    /** Notification hint holding the alert's description. */
    public static final String DESC_HINT = "notify.audio.desc";
    /** Notification hint holding the alert's sound resource. */
    public static final String RSRC_HINT = "notify.audio.sound";
    /** Notification hint holding the alert's default enabled status. */
    public static final String DEFAULT_HINT = "notify.audio.default";
    /** Notification hint marking the alert as part of the basic set. */
    public static final String BASIC_HINT = "notify.audio.basic";
    /** Notification hint marking the alert as mandatory. */
    public static final String REQD_HINT = "notify.audio.required";

    /** Prefix used in persisted settings for an audio alert key. */
    public static final String PREFIX = "notify.audio";

    /**
     * Keyed by notification path. A path already present is never added again.
     */
    private Map<String, AudioAlert> byPath = new HashMap<>();
    /**
     * A TreeMap keeps the alerts sorted by display name for getAlerts. Two alerts with the same
     * name leave only the later one here, while both stay in byPath.
     */
    private Map<String, AudioAlert> byName = new TreeMap<>();
    private boolean suppress = false;
    private Provider<AudioAlert> alertProvider;
    private Preferences prefs;
    /**
     * Matches what computeSubset gives when there are no alerts.
     */
    private int subset = SUBSET_ALL;

    // The listeners list and locking objects
    private Object listenerLock = new Object();
    /**
     * The list is replaced on every change rather than modified, so computeSubset can iterate it
     * without taking listenerLock.
     */
    private List<EnumeratedFeature<Integer>> listeners = new ArrayList<>();

    /**
     * One shared instance is registered on every alert's enabled setting.
     */
    private PropertyChangeListener listener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            computeSubset();
        }
    };

    /**
     * Creates the singleton object.
     */
    @Inject
    public AudioAlertClerk(Provider<AudioAlert> prov, Preferences prefs)
    {
        alertProvider = prov;
        this.prefs = prefs;
    }

    /** Gets the collection of alerts in this clerk. */
    public Collection<AudioAlert> getAlerts()
    {
        return byName.values();
    }

    /** Tests whether audio is suppressed. */
    public boolean isSuppressed()
    {
        return suppress;
    }

    /** Sets whether audio is suppressed. */
    public void setSuppressed(boolean suppressed)
    {
        suppress = suppressed;
    }

    /** Sets the audio subset to one of the SUBSET_x constants. SUBSET_CUSTOM has no effect. */
    public void setSubset(int subset)
    {
        // The alerts' enabled state is not changed directly here; it follows the setting listeners
        // added in loadPreferences.
        for (AudioAlert alert : byName.values())
        {
            if (alert.isMandatory())
                continue;

            boolean newValue;
            switch (subset)
            {
                case SUBSET_BASIC:
                    newValue = alert.isLegacy();
                    break;
                case SUBSET_ALL:
                    newValue = true;
                    break;
                // Any other value returns at the first non-mandatory alert, so nothing is written
                // and no recompute runs. With no non-mandatory alerts, the loop ends and the
                // recompute still happens.
                default:
                    return;
            }

            prefs.setSetting(alert.getEnabledKey(), newValue);
        }

        // Recompute. This will also notify our listeners.
        computeSubset();
    }

    /** Returns the audio alert subset as one of the SUBSET_x constants. */
    public int getSubset()
    {
        return subset;
    }

    /** Recompute the current subset. Called when changes are detected in alert prefs. */
    private void computeSubset()
    {
        // Mandatory alerts are skipped. With none left, both flags stay true and the result is
        // SUBSET_ALL. ALL is checked first, so all alerts enabled wins over BASIC even if they are
        // all legacy. For example, a legacy alert enabled plus a non-legacy alert disabled gives
        // BASIC.
        boolean all = true;
        boolean basic = true;
        for (AudioAlert alert : byName.values())
        {
            if (alert.isMandatory())
                continue;
            boolean enabled = alert.isEnabled();
            if (!enabled)
                all = false;
            if (enabled != alert.isLegacy())
                basic = false;
        }

        int newSubset;
        if (all)
            newSubset = SUBSET_ALL;
        else if (basic)
            newSubset = SUBSET_BASIC;
        else
            newSubset = SUBSET_CUSTOM;

        // Listeners are notified only when the subset actually changes.
        if (subset != newSubset)
        {
            subset = newSubset;

            // Update all listener features now
            for (EnumeratedFeature<Integer> f : listeners)
                f.setValue(subset);
        }
    }

    /**
     * Adds an alert corresponding to the specified notification. Returns true if a new alert was
     * created.
     */
    public boolean addAlert(Notification n)
    {
        if (byPath.containsKey(n.getPath()))
        {
            // The hints of a repeated notification are ignored; the first alert for the path is
            // kept unchanged.
            return false;
        }

        String name = n.getHintValue(NAME_HINT, String.class);
        String desc = n.getHintValue(DESC_HINT, "");
        Resource rsrc = n.getHintValue(RSRC_HINT, Resource.class);
        boolean dft = n.getHintValue(DEFAULT_HINT, Boolean.FALSE);
        boolean basic = n.getHintValue(BASIC_HINT, Boolean.FALSE);
        boolean reqd = n.getHintValue(REQD_HINT, Boolean.FALSE);
        // For example, the path "/a/b" becomes the key "notify.audio.a.b".
        String key = (PREFIX + n.getPath()).replace('/', '.');

        // This check runs before any alert is created or registered, so a missing name leaves both
        // maps untouched.
        if (name == null)
        {
            throw new IllegalArgumentException("Notification " + n.getPath() + " is missing the required "
                    + NAME_HINT + " hint.");
        }

        AudioAlert alert = alertProvider.get();
        alert.initialize(key, name, desc, rsrc);
        // The default must be set before setMandatory, which makes later default changes ignored.
        // loadPreferences comes last so the default and mandatory state apply when the stored
        // setting is read.
        alert.setDefaultEnabled(dft);
        alert.setMandatory(reqd);
        alert.setLegacy(basic);
        alert.loadPreferences(prefs);

        byPath.put(n.getPath(), alert);
        byName.put(name, alert);

        // Force the subset to reflect this new alert
        computeSubset();

        // Track changes via preference updates
        prefs.addSettingChangeListener(alert.getEnabledKey(), listener);

        return true;
    }

    /**
     * Fires an alert corresponding to the specified notification. If the notification is not yet an
     * alert, it will be added.
     */
    public void fireAlert(Notification n)
    {
        // While suppressed, an unknown notification is not even added as an alert.
        if (suppress)
        {
            return;
        }
        AudioAlert alert = byPath.get(n.getPath());
        // The alert is null only for a new path, so addAlert either adds it or throws for a
        // missing name hint, and the exception leaves fireAlert.
        if (alert == null && addAlert(n))
        {
            alert = byPath.get(n.getPath());
        }
        if (alert != null)
        {
            alert.playCustomSound();
        }
    }

    /**
     * Add a listener feature which is updated whenever the subset of selected alerts changes. The
     * listener list is copied on update.
     */
    public void addSubsetListener(EnumeratedFeature<Integer> listener)
    {
        synchronized (listenerLock)
        {
            // Copy, then swap, so readers holding the old list are never affected by the change.
            ArrayList<EnumeratedFeature<Integer>> newList = new ArrayList<>(listeners);
            newList.add(listener);
            listeners = newList;

            // Update with the current subset
            if (listener.getValue() != subset)
                listener.setValue(subset);
        }
    }

    public void removeSubsetListener(EnumeratedFeature<Integer> listener)
    {
        synchronized (listenerLock)
        {
            ArrayList<EnumeratedFeature<Integer>> newList = new ArrayList<>(listeners);
            // The list is replaced only if the listener was found. Matching uses equals.
            if (newList.remove(listener))
                listeners = newList;
        }
    }

}
