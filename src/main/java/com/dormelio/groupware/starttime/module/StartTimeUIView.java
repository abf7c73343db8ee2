/*
 * Swing panel implementation of the start-time view that publishes the display text as a string
 * feature through the feature broker. init creates the feature at the /starttime/status path,
 * disabled, with the dash placeholder as its value, and registers it; update then sets its value.
 * Both steps write a timestamped debug message.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.util.Date;

import javax.swing.JPanel;

/**
 * StartTimeUIView is the default UI for the StartTime bean.
 */
public class StartTimeUIView extends JPanel implements StartTimeView {

    private static final long serialVersionUID = -1L;

    /** I18n string factory for StartTime. */
    private I18n i18n = I18n.create(this);

    private StringFeature statusFeature;
    private FeatureBroker broker;

    @Inject
    private StartTimeDebug debug;

    @Inject
    protected void initFeatureBroker(FeatureBroker broker) {
	this.broker = broker;
    }

    @Override
    public void init() throws Exception {
	info("Initialized GUI Components");
	statusFeature = broker.createStringFeature(this, "/starttime/status",
	    false, i18n.getString(StringsProperties.STARTTIMEBEAN_INSESSIONFOR, new Object[]{"\u2014"}),
	    i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE),
	    i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE));
	statusFeature.setEnabled(false);
	broker.addFeature(statusFeature);
    }

    @Override
    public void update(String value) {
	updateStartTimeValue(value);
    }

    private void updateStartTimeValue(String value) {
	info("starttime: " + value);
	// An update before init changes nothing, because the feature does not exist yet.
	if (statusFeature != null) {
	    statusFeature.setValue(value);
	}
    }

    protected void info(String msg) {
	// Prefixes the current time so debug output shows when each update happened.
	debug.info(this, "[" + new Date(System.currentTimeMillis()) + "] " + msg);
    }
}
