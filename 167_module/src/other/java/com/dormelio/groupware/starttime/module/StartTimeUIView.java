package com.dormelio.groupware.starttime.module;

import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.util.Date;

import javax.swing.JPanel;

/**
 * Publishes the start time text as the string feature "/starttime/status" through the feature
 * broker.
 */
public class StartTimeUIView extends JPanel implements StartTimeView {

    private static final long serialVersionUID = -1;

    private I18n i18n = I18n.create(this);

    private StringFeature statusFeature;

    private FeatureBroker broker;

    @Inject
    private StartTimeDebug debug;

    /**
     * Injects the feature broker.
     *
     * @param broker the broker
     */
    @Inject
    protected void initFeatureBroker(FeatureBroker broker) {
        this.broker = broker;
    }

    /**
     * Initializes the GUI components
     *
     */
    @Override
    public void init() throws Exception {
        info("Initialized GUI Components");

        // Created with the dash placeholder, so a value appears before the first timer update.
        statusFeature = broker.createStringFeature(this,
                "/starttime/status",
                false,
                i18n.getString(StringsProperties.STARTTIMEBEAN_INSESSIONFOR, new Object[]{"—"}),
                i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE),
                i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE));

        // Disabled before it is registered with the broker.
        statusFeature.setEnabled(false);
        broker.addFeature(statusFeature);
    }

    /**
     * Updates the given string with start time information
     *
     * @param value the new start time info string
     */
    @Override
    public void update(String value) {
        updateStartTimeValue(value);
    }

    /**
     * Updates the start time feature.
     *
     * @param value the start time
     */
    private void updateStartTimeValue(String value) {
        info("starttime: " + value);
        // Before init, or after init failed, values are logged but not shown.
        if (statusFeature != null) {
            statusFeature.setValue(value);
        }
    }

    /**
     * Writes an info message to the debug service.
     *
     * @param msg the debug message
     */
    protected void info(String msg) {
        // Each debug line is prefixed with the current time.
        debug.info(this, "[" + new Date(System.currentTimeMillis()) + "] " + msg);
    }

}
