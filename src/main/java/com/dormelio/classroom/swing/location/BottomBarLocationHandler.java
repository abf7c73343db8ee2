/*
 * Registers itself with the broker as the handler for the bottomBar location once the broker
 * adapter is injected, and keeps the bottom bar and action adapter provider supplied through its
 * setter and injection methods.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.BottomBar;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.google.inject.Inject;

/**
 * Location handler for the <code>bottomBar</code> location.
 */
public class BottomBarLocationHandler extends AbstractSwingLocationHandler implements ModeHints
{
	/**
	 * Key passed to the broker in initBrokerAdapter, so features sent to this location reach this
	 * handler.
	 */
	private static final String LOCATION = "bottomBar";

	// hint values
	private static final String AREA = "bottomBarArea";
	/**
	 * Values that a feature's bottomBarArea hint may carry to pick a region of the bar.
	 */
	private static final String SUPPORT_BUTTONS_AREA = "supportButtons";
	private static final String NAVIGATION_AREA = "navigation";
	private static final String NAVIGATION_OPTIONS_AREA = "navigationOptions";

	@SuppressWarnings("unused")
	private BottomBar bottomBar;

	@SuppressWarnings("unused")
	private ActionFeatureAdapterProvider actionAdapterProvider;

	/**
	 * @param brokerAdapter	BrokerAdapter
	 */
	@Inject
	public void initBrokerAdapter(BrokerAdapter brokerAdapter)
	{
		//set this instance in the broker
		brokerAdapter.addLocationHandler(LOCATION, this);
	}

	/**
	 * @param actionAdapterProvider		ActionFeatureAdapterProvider
	 */
	@Inject
	public void initAdapterProviders(ActionFeatureAdapterProvider actionAdapterProvider)
	{
		this.actionAdapterProvider = actionAdapterProvider;
	}

	/**
	 * Stores the reference as given; nothing is added to the bar here.
	 */
	public void setBottomBar(BottomBar bottomBar)
	{
		this.bottomBar = bottomBar;
	}

	@Override
	protected void addFeatureSwing(Feature feature)
	{
		feature.getHintValue(AREA);
	}

	@Override
	protected void removeFeatureSwing(Feature feature)
	{
	}
}
