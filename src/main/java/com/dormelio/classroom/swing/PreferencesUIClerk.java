package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.location.PreferencesLocationHandler;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.PreferencesDialogAPI;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesDialog;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.StringTokenizer;

/**
 * Implementation of the PreferencesDialogAPI interface
 *
 * Manages {@link com.dormelio.gui.component.AbstractPreferencesPanel panels} showed in
 * the preferences dialog and handles requests to
 * {@link #showFeaturePreferencesPanelByPath(String) show} the preferences
 * dialog for specific panels.
 */
@Singleton
public class PreferencesUIClerk implements PreferencesDialogAPI
{
    /**
     * PREFERENCE is both the location token matched in the hint and the name the location handler
     * is registered under.
     */
    private static final String LOCATION = "location";
    private static final String PREFERENCE = "preference";

    private PreferencesDialog prefsDialog;
    private FeatureBroker broker;

    /**
     * Default constructor.
     *
     * @param dialog
     */
    @Inject
    public PreferencesUIClerk(final PreferencesDialog dialog)
    {
        this.prefsDialog = dialog;
    }

    @Inject
    protected void initFeatureBroker(final FeatureBroker broker)
    {
        this.broker = broker;
    }

    @Inject
    protected void initImps(final Imps imps)
    {
        // Without Imps the clerk still works but is not offered as a PreferencesDialogAPI
        // provider.
        if (imps != null) {
            imps.provideAPI(PreferencesDialogAPI.class, this);
        }
    }

    @Inject
    public void initPreferencesLocationHandler(final BrokerAdapter brokerAdapter, final PreferencesLocationHandler locationHandler)
    {
        // Registered under the same token that showFeaturePreferencesPanelByPath looks for in a
        // feature's location hint.
        brokerAdapter.addLocationHandler(PREFERENCE, locationHandler);
    }

    /**
     * Sets the visiblity of the preferences dialog.
     *
     * @param visible true sets preferences visible, false hides
     */
    public void setPreferencesDialogVisible(boolean visible)
    {
        prefsDialog.setVisible(visible);
    }

    /**
     * Adds a subpanel manually.
     *
     * @param panel
     */
    public void manualAdd(AbstractPreferencesPanel panel)
    {
        prefsDialog.addPanel(panel);
    }

    /**
     * Removes a subpanel manually.
     *
     * @param panel
     */
    public void manualRemove(AbstractPreferencesPanel panel)
    {
        prefsDialog.removePanel(panel);
    }

    /**
     * This implementation returns {@code "PreferencesUIClerk"} as its provider.
     */
    public String getProvider()
    {
        return "PreferencesUIClerk";
    }

    /**
     * Returns 32 as its tier.
     */
    public byte getTier()
    {
        return IMPS_TIER_FULL;
    }

    /**
     * Shows the preferences dialog, with the input panel currently viewed.
     * Searches for a {@link com.dormelio.framework.feature.ComponentFeature
     * feature} from the {@link FeatureBroker} based on its {@code path} whose
     * location hint contains {@link #PREFERENCE}. If found, gets the
     * {@link AbstractPreferencesPanel} and passes it into the preferences
     * dialog to show it. Does nothing if no broker is set.
     *
     * @param featurePath path of the preference panel feature
     * @throws IllegalArgumentException - if the feature cannot be found or if
     * it is not located in the preferences
     */
    public void showFeaturePreferencesPanelByPath(String featurePath)
    {
        // Returns silently without a broker, unlike an unknown path, which throws.
        if (broker == null) {
            return;
        }
        Feature f = broker.getFeature(featurePath);
        boolean showPreferencePanel = false;
        if (f != null) {
            // The hint may be a bare token or a bracketed list. For example,
            // "[location,preference]" becomes "location,preference" and yields the tokens
            // "location" and "preference". Tokens must match exactly; whitespace is not trimmed.
            Object obj = f.getHintValue(LOCATION);
            if (obj != null) {
                String str = String.valueOf(obj);
                if (str.startsWith("[")) {
                    str = str.substring(1);
                }
                if (str.endsWith("]")) {
                    str = str.substring(0, str.length() - 1);
                }
                StringTokenizer st = new StringTokenizer(str, ",");
                String token;
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    if (token.equals(PREFERENCE)) {
                        showPreferencePanel = true;
                        break;
                    }
                }
            }
        }
        // Also thrown when no feature exists at the path or it has no location hint.
        if (!showPreferencePanel) {
            throw new IllegalArgumentException("Path is not defined for Preferences " + featurePath);
        }
        // The feature must be a ComponentFeature whose component is an AbstractPreferencesPanel,
        // otherwise getPanel throws ClassCastException.
        prefsDialog.showPanel(getPanel(f));
        prefsDialog.setVisible(true);
    }

    private AbstractPreferencesPanel getPanel(Feature f)
    {
        ComponentFeature cf = (ComponentFeature) f;
        return (AbstractPreferencesPanel) cf.getComponent();
    }
}
