/*
 * Places features on the top bar according to their area hint: component features go into the
 * display panel, action, boolean and string features become options-menu items, and the
 * session-actions area gets buttons or labels. The broker calls addFeatureSwing and
 * removeFeatureSwing, which dispatch on the same hint, so a feature is removed from the place it
 * was added. Each menu item or session control gets an adapter from an injected provider, and the
 * adapters map links the feature to that adapter so removal can find the component and dispose the
 * adapter. setTopBar must run before any feature arrives, since every add and remove path reaches
 * through topBar or the menu it installs.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.TopBar;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.FeaturePair;
import com.dormelio.framework.location.PairedFeatureAdapter;
import com.dormelio.framework.location.PairedFeatureAdapterProvider;
import com.dormelio.framework.location.StringFeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapterProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

public class TopBarLocationHandler extends AbstractSwingLocationHandler
{
	/**
	 * Key under which this handler registers with the broker; it is also passed to every adapter
	 * provider call below.
	 */
	private final static String LOCATION = "topBar";
	/**
	 * Hint naming where a feature goes; its value is compared with the three area names below, and
	 * a feature carrying any other value is ignored on both add and remove.
	 */
	private final static String AREA = "topBarArea";
	private final static String DISPLAY_PANEL_AREA = "displayPanel";
	private final static String OPTIONS_MENU_AREA = "optionsMenu";
	private final static String SESSION_ACTIONS_AREA = "sessionActions";

	/**
	 * Hint whose value picks the options-menu section for an item; setTopBar creates the two
	 * sections named just below.
	 */
	private final static String MENU_SECTION = "topBarMenuSection";
	private final static String ACTION_SECTION = "actionSection";
	private final static String INFORMATION_SECTION = "informationSection";

	private final static String ORDER = "order";

	/**
	 * Hint on an action feature naming the path of its partner action; two actions linked this way
	 * share one session button.
	 */
	private final static String INVERSE_HINT = "topBar.inverse";

	private I18n i18n;

	/**
	 * Adapters created for menu items and session controls, keyed by feature; display components
	 * are not recorded here.
	 */
	private Map<Feature, FeatureAdapter> adapters =
		new HashMap<Feature, FeatureAdapter>();

	private MenuSectionSupport menuSupport = new MenuSectionSupport();

	private TopBar topBar;

	private ActionFeatureAdapterProvider actionAdapterProvider;
	private BooleanFeatureAdapterProvider booleanAdapterProvider;
	private PairedFeatureAdapterProvider pairedAdapterProvider;
	private StringFeatureAdapterProvider stringAdapterProvider;

	/**
	 * Half-built action pairs waiting for their partner, keyed by the path the partner is expected
	 * to have.
	 */
	private Map<String, FeaturePair> pending =
		new HashMap<String, FeaturePair>();

	@Inject
	public void initI18n(I18nProvider provider)
	{
		i18n = provider.get(this);
	}

	@Inject
	public void initBrokerAdapter(BrokerAdapter brokerAdapter)
	{
		// Registers under the top-bar location so the broker routes that location's features to
		// this handler.
		brokerAdapter.addLocationHandler(LOCATION, this);
	}

	@Inject
	public void initAdapterProviders(ActionFeatureAdapterProvider actionAdapterProvider,
		BooleanFeatureAdapterProvider booleanAdapterProvider,
		PairedFeatureAdapterProvider pairedAdapterProvider,
		StringFeatureAdapterProvider stringAdapterProvider)
	{
		this.actionAdapterProvider = actionAdapterProvider;
		this.booleanAdapterProvider = booleanAdapterProvider;
		this.pairedAdapterProvider = pairedAdapterProvider;
		this.stringAdapterProvider = stringAdapterProvider;
	}

	public void setTopBar(TopBar topBar)
	{
		this.topBar = topBar;

		// The menu must be set before sections are added; the action section is added first, then
		// the information section.
		menuSupport.setMenu(topBar.getOptionsMenu());

		menuSupport.addSection(ACTION_SECTION);
		menuSupport.addSection(INFORMATION_SECTION);
	}

	protected void addFeatureSwing(Feature feature)
	{
		Object area = feature.getHintValue(AREA);

		if (area.equals(DISPLAY_PANEL_AREA))
		{
			addDisplay(feature);
		}
		else if (area.equals(OPTIONS_MENU_AREA))
		{
			addOption(feature);
		}
		else if (area.equals(SESSION_ACTIONS_AREA))
		{
			addSessionAction(feature);
		}
	}

	protected void removeFeatureSwing(Feature feature)
	{
		Object area = feature.getHintValue(AREA);

		if (area.equals(DISPLAY_PANEL_AREA))
		{
			removeDisplay(feature);
		}
		else if (area.equals(OPTIONS_MENU_AREA))
		{
			removeOption(feature);
		}
		else if (area.equals(SESSION_ACTIONS_AREA))
		{
			removeSessionAction(feature);
		}
	}

	private void addDisplay(Feature feature)
	{
		// Only component features are shown in the display panel; other feature kinds with this
		// area are dropped.
		if (feature instanceof ComponentFeature)
		{
			ComponentFeature cf = (ComponentFeature) feature;
			Component c = cf.getComponent();
			topBar.addDisplayComponent(c);
		}
	}

	private void removeDisplay(Feature feature)
	{
		if (feature instanceof ComponentFeature)
		{
			ComponentFeature cf = (ComponentFeature) feature;
			topBar.removeDisplayComponent(cf.getComponent());
		}
	}

	private void addOption(Feature feature)
	{
		JComponent c = null;
		Object o = null;

		if (feature instanceof ActionFeature)
		{
			ActionFeature af = (ActionFeature) feature;
			JMenuItem mi = new JMenuItem();
			ActionFeatureAdapter aa =
				actionAdapterProvider.get(LOCATION, af, mi, null);
			// Supplies the localized text the adapter uses as its interactive substitution.
			aa.setInteractiveSubstitution(i18n.getString(StringsProperties.MENUHANDLER_INTERACTIVEITEM));
			aa.setHasText(true);
			c = mi;
			o = aa;
		}
		else if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;
			// Boolean features become checkable menu items so their state shows in the menu.
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem();
			BooleanFeatureAdapter ba =
				booleanAdapterProvider.get(LOCATION, bf, mi, null);
			ba.setHasText(true);
			c = mi;
			o = ba;
		}
		else if (feature instanceof StringFeature)
		{
			StringFeature sf = (StringFeature) feature;
			JMenuItem mi = new JMenuItem();
			StringFeatureAdapter sa =
				stringAdapterProvider.get(LOCATION, sf, mi, null);
			sa.setHasText(true);
			c = mi;
			o = sa;
		}

		// Only the three supported feature kinds produce a component; anything else is neither
		// stored nor added to the menu.
		if (c != null)
		{
			adapters.put(feature, (FeatureAdapter) o);

			Object section = feature.getHintValue(MENU_SECTION);
			// A missing ORDER hint places the item at order 0.
			Float orderHint = feature.getHintValue(ORDER, Float.class);
			float order = orderHint != null ? orderHint : 0f;
			menuSupport.add(c, String.valueOf(section), order);
		}
	}

	private void removeOption(Feature feature)
	{
		// Features that never became a menu item are absent from the map, so removing them does
		// nothing.
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);

			// The component comes from the adapter rather than the feature, because the adapter
			// holds the menu item created in addOption.
			menuSupport.remove((JComponent) a.getComponent());
			a.dispose();
		}
	}

	private void addSessionAction(Feature feature)
	{
		JComponent c = null;
		Object o = null;

		if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;

			// Only mutable boolean features get a toggle button; an immutable one gets no adapter,
			// so its later removal does nothing.
			if (bf.isMutable())
			{
				SButton b = new SButton();
				// LEADING places the text before the icon on the button.
				b.setHorizontalTextPosition(SwingConstants.LEADING);
				BooleanFeatureAdapter ba =
					booleanAdapterProvider.get(LOCATION, bf, b, null);
				ba.setHasText(true);
				ba.setHasIcon(true);
				ba.setHasToolTip(true);
				c = b;
				o = ba;
			}
		}
		else if (feature instanceof ActionFeature)
		{
			ActionFeature af = (ActionFeature) feature;

			if (af.hasHint(INVERSE_HINT))
			{
				// Paired actions share one button once both halves have arrived
				FeaturePair pair = pending.remove(af.getPath());

				// First half: nothing is pending under its own path, so the pair is parked under
				// its partner's path. Example: an action at x/start with inverse hint x/stop is
				// stored under x/stop; when the action at x/stop arrives, the lookup finds that
				// pair and the else branch builds the shared button.
				if (pair == null)
				{
					pair = new FeaturePair(af);

					String inverse = af.getHintValue(INVERSE_HINT,
						String.class);
					pending.put(inverse, pair);
				}
				else
				{
					// Only this second action is recorded in adapters, so removing it takes down
					// the shared button, while removing the first half finds no entry.
					pair.finish(af);
					SButton b = new SButton();
					PairedFeatureAdapter pa =
						pairedAdapterProvider.get(LOCATION, pair, b,
							null);
					pa.setHasText(true);
					pa.setHasIcon(true);
					pa.setHasToolTip(true);
					c = b;
					o = pa;
				}
			}
			else
			{
				SButton b = new SButton();
				ActionFeatureAdapter aa =
					actionAdapterProvider.get(LOCATION, af, b, null);
				aa.setHasText(true);
				aa.setHasIcon(true);
				aa.setHasToolTip(true);
				c = b;
				o = aa;
			}
		}
		else if (feature instanceof StringFeature)
		{
			StringFeature sf = (StringFeature) feature;
			// String features appear as labels, with the text placed before the icon.
			JLabel l = new JLabel();
			l.setHorizontalTextPosition(SwingConstants.LEADING);
			StringFeatureAdapter sa =
				stringAdapterProvider.get(LOCATION, sf, l, null);
			sa.setHasText(true);
			sa.setHasIcon(true);
			sa.setHasToolTip(true);
			c = l;
			o = sa;
		}

		if (c != null)
		{
			adapters.put(feature, (FeatureAdapter) o);
			topBar.addSessionAction(c);
		}
	}

	private void removeSessionAction(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);

			topBar.removeSessionAction(a.getComponent());
			a.dispose();
		}
	}
}
