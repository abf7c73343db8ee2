/*
 * Keeps a ModeController and a single enumerated broker feature at the "modeController" location
 * in step in both directions. Feature value changes are mapped through the modes table to a
 * ViewMode and pushed into the controller, and changes to the feature's enabled state turn every
 * mapped mode on or off. Controller mode changes go the other way, as value requests on the
 * feature. The recursive flag is shared by both directions so that a controller update caused by
 * the feature is not sent back as a request. setModeController has to run before a feature
 * arrives, because adding a feature calls the controller at once.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.ModeController;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.groupware.imps.view.ViewMode;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;

public class ModeControllerLocationHandler extends AbstractSwingLocationHandler
{
    private static final String LOCATION = "modeController";

    /**
     * Maps each synchronized ViewMode to the string the feature uses for it; modes not listed here
     * are never forwarded, and the EnumMap iterates its keys in enum declaration order.
     */
    private Map<ViewMode, String> modes = new EnumMap<ViewMode, String>(
            ViewMode.class);

    private MetaDataListener modeListener;
    private ModeController modeController;
    private EnumeratedFeature<String> modeFeature;
    /**
     * True only while updateMode is pushing a feature value into the controller, so that the
     * controller's change listener ignores the event this produces.
     */
    private boolean recursive = false;

    public ModeControllerLocationHandler()
    {
        modes.put(ViewMode.WHITEBOARD, "WHITEBOARD");
        modes.put(ViewMode.APPSHARE, "APPSHARE");
        modes.put(ViewMode.WEBTOUR, "WEBTOUR");

        modeListener = new MetaDataListener()
        {
            public void metaDataChanged(MetaDataEvent e)
            {
                String id = e.getID();
                // One listener is registered both for value changes and for the enabled metadata
                // key, so the event ID tells which of the two fired.
                if (id.equals("ValueFeature.value"))
                {
                    updateMode((String)e.getNewValue());
                }
                else if (id.equals("Feature.enabled"))
                {
                    updateEnabled(modeFeature.isEnabled());
                }
            }
        };
    }

    @Inject
    public void initBrokerAdapter(BrokerAdapter brokerAdapter)
    {
        brokerAdapter.addLocationHandler(LOCATION, this);
    }

    public void setModeController(ModeController modeController)
    {
        this.modeController = modeController;
        modeController.addModeChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // Ignores changes made by updateMode itself, and changes that happen while no
                // feature is attached.
                if (recursive || modeFeature == null) return;

                ViewMode mode = (ViewMode)e.getNewValue();
                // A mode missing from the table is not requested on the feature.
                if (modes.containsKey(mode))
                    modeFeature.requestValue(modes.get(mode));
            }
        });
    }

    protected void addFeatureSwing(Feature feature)
    {
        // Only the first EnumeratedFeature is adopted, and later ones are ignored while it stays
        // attached. Its current value and enabled state are applied right away, so the controller
        // matches the feature without waiting for an event.
        if (feature instanceof EnumeratedFeature && modeFeature == null)
        {
            modeFeature = (EnumeratedFeature<String>)feature;
            modeFeature.addValueChangeListener(modeListener);
            modeFeature.addMetaDataListener("Feature.enabled", modeListener);

            updateMode(modeFeature.getValue());
            updateEnabled(modeFeature.isEnabled());
        }
    }

    protected void removeFeatureSwing(Feature feature)
    {
        // Only the adopted feature is detached; the controller keeps the last mode and enabled
        // state it was given.
        if (modeFeature == feature)
        {
            modeFeature.removeValueChangeListener(modeListener);
            modeFeature.removeMetaDataListener("Feature.enabled",
                    modeListener);

            modeFeature = null;
        }
    }

    private void updateMode(String value)
    {
        ViewMode mode = null;
        // Reverse lookup by linear scan. A value that matches no entry, null included, leaves mode
        // null, and that null is passed to setMode as it is.
        for (ViewMode m : modes.keySet())
        {
            if (modes.get(m).equals(value))
            {
                mode = m;
                break;
            }
        }

        recursive = true;
        modeController.setMode(mode);
        recursive = false;
    }

    private void updateEnabled(boolean enabled)
    {
        // Applies the one enabled flag to all three mapped modes.
        for (ViewMode m : modes.keySet())
            modeController.setModeEnabled(m, enabled);
    }
}
