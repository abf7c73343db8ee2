/*
 * Keeps a registry of features that want named notifications, grouped by view mode, and delivers a
 * notification by acting on each registered feature. Registration builds the nested maps, from
 * mode to notification name to feature list, as they are needed. Removal prunes empty lists and
 * maps, so no empty entry is left behind. The overloads without a mode use a null mode, which is a
 * key of its own, so registrations without a mode receive only notifications sent without a mode.
 * Every method, the delivery loop included, runs while holding the lock on the outer map.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.groupware.imps.view.ViewMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NotificationSupport
{
    private final Map<ViewMode, Map<String, List<Feature>>> modes
            = new HashMap<ViewMode, Map<String, List<Feature>>>();

    public NotificationSupport()
    {
    }

    public void addInterestedFeature(Feature feature, String notification)
    {
        addInterestedFeature(feature, notification, null);
    }

    public void addInterestedFeature(Feature feature, String notification,
            ViewMode mode)
    {
        synchronized (modes)
        {
            Map<String, List<Feature>> features = modes.get(mode);
            if (features == null)
            {
                features = new HashMap<String, List<Feature>>();
                modes.put(mode, features);
            }

            List<Feature> fs = features.get(notification);
            if (fs == null)
            {
                fs = new ArrayList<Feature>();
                features.put(notification, fs);
            }

            // Duplicates are kept, so a feature added twice is notified twice and has to be
            // removed twice.
            fs.add(feature);
        }
    }

    public void removeInterestedFeature(Feature feature, String notification)
    {
        removeInterestedFeature(feature, notification, null);
    }

    public void removeInterestedFeature(Feature feature, String notification,
            ViewMode mode)
    {
        synchronized (modes)
        {
            Map<String, List<Feature>> features = modes.get(mode);

            if (features != null)
            {
                List<Feature> fs = features.get(notification);
                if (fs != null)
                {
                    // ArrayList.remove takes out a single occurrence. The notification entry is
                    // dropped once its list is empty, and the mode entry is dropped once it has no
                    // notifications left.
                    fs.remove(feature);
                    if (fs.isEmpty())
                    {
                        features.remove(notification);
                        if (features.isEmpty())
                        {
                            modes.remove(mode);
                        }
                    }
                }
            }
        }
    }

    public void notifyInterestedFeatures(String notification)
    {
        // The cast picks the Object overload; a bare null would be ambiguous between the value
        // overload and the ViewMode overload.
        notifyInterestedFeatures(notification, (Object)null);
    }

    public void notifyInterestedFeatures(String notification, Object value)
    {
        notifyInterestedFeatures(notification, null, value);
    }

    public void notifyInterestedFeatures(String notification, ViewMode mode)
    {
        notifyInterestedFeatures(notification, mode, null);
    }

    public void notifyInterestedFeatures(String notification, ViewMode mode,
            Object value)
    {
        synchronized (modes)
        {
            Map<String, List<Feature>> features = modes.get(mode);

            if (features != null)
            {
                List<Feature> fs = features.get(notification);
                if (fs != null)
                {
                    // Action features fire with the value, even when it is null. Boolean features
                    // are set only when the value is a Boolean and the feature is mutable. Any
                    // other feature type is skipped.
                    for (Feature f : fs)
                    {
                        if (f instanceof ActionFeature)
                        {
                            ActionFeature af = (ActionFeature)f;
                            af.fireActionFeatureListeners(value);
                        }
                        else if (f instanceof BooleanFeature
                                && value instanceof Boolean)
                        {
                            BooleanFeature bf = (BooleanFeature)f;
                            Boolean bv = (Boolean)value;

                            if (bf.isMutable())
                            {
                                bf.setValue(bv);
                            }
                        }
                    }
                }
            }
        }
    }
}
