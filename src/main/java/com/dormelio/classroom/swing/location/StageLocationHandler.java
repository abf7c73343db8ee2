package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.ModeController;
import com.dormelio.classroom.swing.Stage;
import com.dormelio.classroom.swing.components.ButtonFocusDisplayer;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.feature.hints.HintEnum;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.EnumFeatureAdapter;
import com.dormelio.framework.location.EnumFeatureAdapterProvider;
import com.dormelio.framework.location.EnumStringFeatureAdapter;
import com.dormelio.framework.location.EnumStringFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapterProvider;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CTextField;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Provides integration between features and the GUI via the
 * Feature Broker. The handler coordinates actions from
 * registered features to the stage object.
 */
public class StageLocationHandler extends AbstractSwingLocationHandler
	implements NotificationHints, ModeHints
{
	/** Handled location identifier. */
	private static final String LOCATION = "stage";

	/** Area in which to place the feature. */
	private static final String AREA = "stageArea";

	/** Place the feature in the Action Bar. */
	private static final String ACTION_BAR_AREA = "actionBar";

	/** Place the feature in the Options Menu. */
	private static final String OPTIONS_MENU_AREA = "optionsMenu";

	/** Place the feature in the CONTENT_AREA. */
	private static final String CONTENT_AREA = "contentArea";

	/** Place the feature in the SUPPORT_AREA. */
	private static final String SUPPORT_AREA = "supportArea";

	/** Place the feature in the PALETTE_AREA. */
	private static final String PALETTE_AREA = "paletteArea";

	/** Palette component orientation. */
	private static final String PALETTE_ORIENTATION = "paletteOrientation";

	/** Palette component (relative) position. */
	private static final String PALETTE_POSITION = "palettePosition";
	/** Location (0, 0) */
	private static final int PALETTE_POSITION_DEFAULT = 0;
	/** Location relative to another palette component. */
	private static final int PALETTE_POSITION_RELATIVE = 1;
	/** Path of another PaletteArea feature.*/
	private static final String PALETTE_POSITION_RELATIVE_TO = "palettePosition.relativeTo";

	/** Section of the options menu in which to place the feature. */
	private static final String MENU_SECTION = "stageMenuSection";

	/** A section in the options menu to hold file items. */
	private static final String FILE_SECTION = "fileSection";
	/** A section in the options menu to hold manage items. */
	private static final String MANAGE_SECTION = "manageSection";
	/** A section in the options menu to hold edit items. */
	private static final String EDIT_SECTION = "editSection";
	/** A section in the options menu to hold breakout items. */
	private static final String BREAKOUT_SECTION = "breakoutSection";
	/** A section in the options menu to hold options items. */
	private static final String OPTION_SECTION = "optionSection";


	/** Order hint. */
	private static final String ORDER = "order";

	/** Paired feature hint. */
	private static final String PAIR = "stage.pair";

	/** Localized strings. */
	private I18n i18n;

	/** Feature adapters. */
	private Map<Feature, FeatureAdapter> adapters = new HashMap<Feature, FeatureAdapter>();

	/** Whiteboard menu support. */
	private MenuSectionSupport whiteboardMenuSupport = new MenuSectionSupport();

	/** Screen sharing menu support. */
	private MenuSectionSupport screenSharingMenuSupport = new MenuSectionSupport();

	/** Web tour menu support. */
	private MenuSectionSupport webTourMenuSupport = new MenuSectionSupport();

	/** Quiz menu support. */
	private MenuSectionSupport quizMenuSupport = new MenuSectionSupport();

	/** Notification support. */
	private NotificationSupport notificationSupport = new NotificationSupport();

	/** Map notification mode strings to corresponding ViewMode */
	private Map<String, ViewMode> modes = new HashMap<String, ViewMode>();

	/** Stage instance. */
	private Stage stage;

	/** Action feature adapter provider. */
	private ActionFeatureAdapterProvider actionAdapterProvider;
	/** String feature adapter provider. */
	private StringFeatureAdapterProvider stringAdapterProvider;
	/** Boolean feature adapter provider. */
	private BooleanFeatureAdapterProvider booleanAdapterProvider;
	/** Enumerated feature adapter provider. */
	private EnumFeatureAdapterProvider enumerationAdapterProvider;
	/** Enumerated string feature adapter provider. */
	private EnumStringFeatureAdapterProvider enumerationStringAdapterProvider;

	/** Paired features, keyed by feature path. */
	private HashMap<String, Feature> pairedFeature = new HashMap<String, Feature>();

	/** Stage palette components. */
	private Map<String, Component> paletteContent = new HashMap<String, Component>();

	/**
	 * Create the location handler.
	 */
	public StageLocationHandler()
	{
		// map mode strings to ViewModes
		modes.put("whiteboard", ViewMode.WHITEBOARD);
		// Only these three mode strings map to a ViewMode; any other mode hint, "quiz" included,
		// yields null from the lookup.
		modes.put("screenSharing", ViewMode.APPSHARE);
		modes.put("webTour", ViewMode.WEBTOUR);
	}

	@Inject
	public void initI18n(I18nProvider i18nProvider)
	{
		i18n = i18nProvider.get(this);
	}

	@Inject
	public void initBrokerAdapter(BrokerAdapter brokerAdapter)
	{
		brokerAdapter.addLocationHandler(LOCATION, this);
	}

	@Inject
	public void initAdapterProviders(ActionFeatureAdapterProvider actionAdapterProvider,
		StringFeatureAdapterProvider stringAdapterProvider,
		BooleanFeatureAdapterProvider booleanAdapterProvider,
		EnumFeatureAdapterProvider enumerationAdapterProvider,
		EnumStringFeatureAdapterProvider enumerationStringAdapterProvider)
	{
		this.actionAdapterProvider = actionAdapterProvider;
		this.stringAdapterProvider = stringAdapterProvider;
		this.booleanAdapterProvider = booleanAdapterProvider;
		this.enumerationAdapterProvider = enumerationAdapterProvider;
		this.enumerationStringAdapterProvider = enumerationStringAdapterProvider;
	}


	/**
	 * Add a mode change listener.
	 *
	 * @param modeController mode controller
	 */
	@Inject
	public void initModeController(ModeController modeController)
	{
		modeController.addModeChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e)
			{
				// signal the previous mode as inactive
				ViewMode old = (ViewMode) e.getOldValue();
				// The old mode is signalled before the new one, so a feature interested in both
				// sees FALSE and then TRUE.
				notificationSupport.notifyInterestedFeatures(
					"displayed", old, Boolean.FALSE);

				// signal the current mode as active
				ViewMode mode = (ViewMode) e.getNewValue();
				notificationSupport.notifyInterestedFeatures(
					"displayed", mode, Boolean.TRUE);
			}
		});
	}


	/**
	 * Set the stage. This must be set before any handler processing will be
	 * possible.
	 *
	 * @param stage stage
	 */
	public void setStage(Stage stage)
	{
		// associate the stage whiteboard menu with the menu support
		this.stage = stage;
		// Every menu gets the same five sections; a feature's stageMenuSection hint must name one
		// of these. This must run before features are added, because placement calls the stage and
		// these menu supports.
		whiteboardMenuSupport.setMenu(this.stage.getWhiteboardOptionsMenu());
		whiteboardMenuSupport.addSection(FILE_SECTION);
		whiteboardMenuSupport.addSection(MANAGE_SECTION);
		whiteboardMenuSupport.addSection(EDIT_SECTION);
		whiteboardMenuSupport.addSection(BREAKOUT_SECTION);
		whiteboardMenuSupport.addSection(OPTION_SECTION);

		// associate the stage screen sharing menu with the menu support
		screenSharingMenuSupport.setMenu(this.stage.getScreenSharingOptionsMenu());
		screenSharingMenuSupport.addSection(FILE_SECTION);
		screenSharingMenuSupport.addSection(MANAGE_SECTION);
		screenSharingMenuSupport.addSection(EDIT_SECTION);
		screenSharingMenuSupport.addSection(BREAKOUT_SECTION);
		screenSharingMenuSupport.addSection(OPTION_SECTION);

		// associate the stage web tour menu with the menu support
		webTourMenuSupport.setMenu(this.stage.getWebTourOptionsMenu());
		webTourMenuSupport.addSection(FILE_SECTION);
		webTourMenuSupport.addSection(MANAGE_SECTION);
		webTourMenuSupport.addSection(EDIT_SECTION);
		webTourMenuSupport.addSection(BREAKOUT_SECTION);
		webTourMenuSupport.addSection(OPTION_SECTION);

		// associate the stage quiz menu with the menu support
		quizMenuSupport.setMenu(this.stage.getQuizOptionsMenu());
		quizMenuSupport.addSection(FILE_SECTION);
		quizMenuSupport.addSection(MANAGE_SECTION);
		quizMenuSupport.addSection(EDIT_SECTION);
		quizMenuSupport.addSection(BREAKOUT_SECTION);
		quizMenuSupport.addSection(OPTION_SECTION);
	}


	/**
	 * Handle feature addition.
	 *
	 * @param feature feature
	 */
	@Override
	protected void addFeatureSwing(Feature feature)
	{
		// process feature notification interest
		Object notification = feature.getHintValue("notification");
		if (notification != null) {
			String notif = String.valueOf(notification);
			Object mode = feature.getHintValue("mode");

			// add the interest
			if (mode != null) notificationSupport.addInterestedFeature(feature, notif, modes.get(String.valueOf(mode)));
		}

		// process feature area
		Object area = feature.getHintValue(AREA);
		// An area hint that matches none of these names is ignored.
		if (area != null) {
			if (area.equals(ACTION_BAR_AREA)) {
				addToActionBar(feature);
			} else if (area.equals(OPTIONS_MENU_AREA)) {
				addToOptionsMenu(feature);
			} else if (area.equals(CONTENT_AREA)) {
				addToContentArea(feature);
			} else if (area.equals(SUPPORT_AREA)) {
				addToSupportArea(feature);
			} else if (area.equals(PALETTE_AREA)) {
				addToPaletteArea(feature);
			}
		}
	}


	/**
	 * Handle feature removal
	 *
	 * @param feature feature
	 */
	@Override
	protected void removeFeatureSwing(Feature feature)
	{
		// process feature notification interest
		Object notification = feature.getHintValue("notification");
		if (notification != null) {
			String notif = String.valueOf(notification);
			Object mode = feature.getHintValue("mode");

			// remove the interest
			if (mode != null) notificationSupport.removeInterestedFeature(feature, notif, modes.get(String.valueOf(mode)));
		}

		// process feature area
		Object area = feature.getHintValue(AREA);
		if (area != null) {
			if (area.equals(ACTION_BAR_AREA)) {
				removeFromActionBar(feature);
			} else if (area.equals(OPTIONS_MENU_AREA)) {
				removeFromOptionsMenu(feature);
			} else if (area.equals(CONTENT_AREA)) {
				removeFromContentArea(feature);
			} else if (area.equals(SUPPORT_AREA)) {
				removeFromSupportArea(feature);
			} else if (area.equals(PALETTE_AREA)) {
				removeFromPaletteArea(feature);
			}
		}
	}


	private void addToActionBar(Feature feature)
	{
		// find the mode hint
		Object mode = feature.getHintValue("mode");

		// sanity check the mode
		if (mode == null) {
			// The action bar requires a mode hint, since it selects which stage view receives the
			// component.
			throw new IllegalStateException("Stage feature lacks mode hint: " + feature);
		}

		// create the adapter
		JComponent c = null;
		Object o = null;

		// If this is part of a Paired feature, do nothing other than
		// record the creation, and return.  The other part will be
		// added later.
		if (pairActionBarFeature(feature)) return;

		if (feature instanceof ActionFeature) {
			ActionFeature af = (ActionFeature) feature;

			SButton b = new SButton();
			ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af, b, null);
			aa.setHasIcon(true);
			// In webTour mode action buttons show only their icon, with no text.
			aa.setHasText(!mode.equals("webTour"));
			aa.setHasToolTip(true);
			b.addFocusListener(new ButtonFocusDisplayer());

			c = b;
			o = aa;
		} else if (feature instanceof BooleanFeature) {
			BooleanFeature bf = (BooleanFeature) feature;

			JCheckBox cb = new JCheckBox();
			BooleanFeatureAdapter ba = booleanAdapterProvider.get(LOCATION, bf, cb, null);
			ba.setHasText(true);
			ba.setHasToolTip(true);
			ba.setHasIcon(false);
			cb.addFocusListener(new ButtonFocusDisplayer());

			c = cb;
			o = ba;
		} else if (feature instanceof StringFeature) {
			final StringFeature sf = (StringFeature) feature;

			// Make StringFeatures Listen for "Feature.enabled" requests.
			final StringFeatureAdapter sa;
			// Text field sized to 25 columns.
			final CTextField tf = new CTextField(25);
			sa = stringAdapterProvider.get(LOCATION, sf, tf, null);

			tf.getAccessibleContext().setAccessibleName(sf.getAccessibleName());
			tf.getAccessibleContext().setAccessibleDescription(sf.getAccessibleDescription());
			tf.setBackground(UIManager.getColor("WebTourURLAddress.background"));
			tf.setForeground(UIManager.getColor("WebTourURLAddress.foreground"));

			feature.addMetaDataListener("Feature.enabled",
				new MetaDataListener() {
					@Override
					public void metaDataChanged(MetaDataEvent ev)
					{
						// The new value must be a Boolean; a null value makes the unboxing throw.
						final boolean enabled = ((Boolean) ev.getNewValue()).booleanValue();
						Runnable r = new Runnable() {
							@Override
							public void run()
							{
								if (enabled) tf.requestFocusInWindow();
							}
						};
						// The focus request is deferred to the event dispatch thread, and only a
						// change to enabled requests focus.
						SwingUtilities.invokeLater(r);
					}
				});

			sa.setHasText(true);
			// Only the webTour field shows a tooltip.
			sa.setHasToolTip(mode.equals("webTour"));
			if (mode.equals("webTour")) {
				tf.addMouseListener(new MouseAdapter() {
					@Override
                    public void mouseEntered(MouseEvent e)
					{
						// In webTour mode, hovering over the field while it lacks focus clears the
						// focus from whatever component holds it.
						if (!tf.hasFocus()) {
							KeyboardFocusManager mgr =
								KeyboardFocusManager.getCurrentKeyboardFocusManager();
							mgr.clearGlobalFocusOwner();
						}
					}
				});
			}

			c = tf;
			o = sa;
		} else if (feature instanceof EnumeratedFeature) {
			EnumeratedFeature ef = (EnumeratedFeature) feature;

			JComboBox cb = new JComboBox();
			cb.setToolTipText(ef.getDescription());
			EnumFeatureAdapter ea = enumerationAdapterProvider.get(LOCATION, ef, cb, null);
			ea.setHasText(true);
			// Items are added in the iteration order of the enumeration set.
			for (Object val : ef.getEnumerationSet()) {
				ea.addItem(val);
			}

			c = cb;
			o = ea;
		} else if (feature instanceof ComponentFeature) {
			// if it's a component feature, easy
			ComponentFeature cf = (ComponentFeature) feature;
			// A ComponentFeature gets no adapter; its component must be a JComponent or this cast
			// throws ClassCastException.
			JComponent comp = (JComponent) cf.getComponent();

			c = comp;
		}

		// For a ComponentFeature the adapter is null and only the component is placed; an
		// unhandled feature type leaves the component null and nothing happens.
		completeAdapter(feature, c, (FeatureAdapter) o);
	}

	private void completeAdapter(Feature feature, JComponent c, FeatureAdapter a)
	{
		if (c != null) {
			Object mode = feature.getHintValue("mode");

			// Any failure reading the order hint, a value that is not a Float or one that cannot
			// be unboxed, leaves order at -1.
			float order = -1;
			try {
				order = ((Float) feature.getHintValue(ORDER, Float.class)).floatValue();
			} catch (Exception e) {
				order = -1;
			}

			// Only adapter-backed features are recorded, so removal finds ComponentFeatures
			// through their component instead of this map.
			if (a != null) adapters.put(feature, a);

			// A mode other than these four places nothing, though an adapter is still recorded
			// above.
			if (mode.equals("whiteboard")) {
				stage.addWhiteboardAction(c, order);
			} else if (mode.equals("screenSharing")) {
				stage.addScreenSharingAction(c, order);
			} else if (mode.equals("webTour")) {
				stage.addWebTourAction(c, order);
			} else if (mode.equals("quiz")) {
				stage.addQuizAction(c, order);
			}
		}
	}

	/**
	 * If this feature contains a Path to a feature that needs to be combined
	 * with it, record it; once both parts are present, combine them and add
	 * the combined feature to the Stage.
	 *
	 * @param feature The feature being added to the Stage.
	 * @return true if this is a part of a paired feature.
	 */
	private boolean pairActionBarFeature(Feature feature)
	{
		boolean paired = false;
		Object pairedPath = feature.getHintValue(PAIR);
		// Each half of a pair is recorded under its own path, and the combined control is built
		// only when the half named by the hint is already recorded, so it appears once the second
		// half arrives. One half must be an EnumeratedFeature and the other a StringFeature, or
		// the casts below throw ClassCastException.
		if (pairedPath instanceof String) {
			paired = true;
			pairedFeature.put(feature.getPath(), feature);
			Feature pair = pairedFeature.get(pairedPath);
			if (pair != null) {
				EnumeratedFeature ef;
				StringFeature sf;
				if (feature instanceof EnumeratedFeature) {
					ef = (EnumeratedFeature) feature;
					sf = (StringFeature) pair;
				} else {
					sf = (StringFeature) feature;
					ef = (EnumeratedFeature) pair;
				}

				JComboBox cb = new JComboBox();
				cb.setToolTipText(ef.getDescription());
				EnumStringFeatureAdapter ea = enumerationStringAdapterProvider.get(LOCATION, ef, sf, cb, null);
				for (Object val : ef.getEnumerationSet()) {
					ea.addItem(val);
				}

				// The combined adapter is stored and placed under the enumerated half only, so its
				// mode and order hints decide where it goes, and only that half finds it again in
				// removeFromActionBar.
				completeAdapter(ef, cb, ea);
			}
		}
		return paired;
	}

	private void removeFromActionBar(Feature feature)
	{
		JComponent c = null;

		if (feature instanceof ComponentFeature) {
			// if it's a component feature, easy
			ComponentFeature cf = (ComponentFeature) feature;
			c = (JComponent) cf.getComponent();
		} else if (adapters.containsKey(feature)) {
			// The component is taken from the adapter before dispose so it can still be removed
			// from the stage.
			FeatureAdapter a = adapters.remove(feature);
			c = (JComponent) a.getComponent();
			a.dispose();
		}

		// remove it from the area
		if (c != null) {
			Object mode = feature.getHintValue("mode");
			if (mode.equals("whiteboard")) {
				stage.removeWhiteboardAction(c);
			} else if (mode.equals("screenSharing")) {
				stage.removeScreenSharingAction(c);
			} else if (mode.equals("webTour")) {
				stage.removeWebTourAction(c);
			} else if (mode.equals("quiz")) {
				stage.removeQuizAction(c);
			}
		}
	}

	private void addToOptionsMenu(Feature feature)
	{
		JComponent c = null;
		Object o = null;

		// create the adapter
		if (feature instanceof ActionFeature) {
			ActionFeature af = (ActionFeature) feature;

			CMenuItem mi = new CMenuItem();
			ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af, mi, null);
			aa.setInteractiveSubstitution(
				i18n.getString(StringsProperties.MENUHANDLER_INTERACTIVEITEM));
			aa.setHasText(true);

			c = mi;
			o = aa;
		} else if (feature instanceof BooleanFeature) {
			BooleanFeature bf = (BooleanFeature) feature;

			CCheckBoxMenuItem mi = new CCheckBoxMenuItem();
			BooleanFeatureAdapter ba = booleanAdapterProvider.get(LOCATION, bf, mi, null);
			ba.setHasText(true);

			c = mi;
			o = ba;
		}

		if (c != null) {
			adapters.put(feature, (FeatureAdapter) o);
			Object section = feature.getHintValue(MENU_SECTION);
			// A missing order hint places the item at order 0; unlike the action bar, an order hint
			// that is not a Float makes this line throw.
			Float orderHint = feature.getHintValue(ORDER, Float.class);
			float order = orderHint != null ? orderHint : 0f;

			Object mode = feature.getHintValue("mode");
			if (mode.equals("whiteboard")) {
				// String.valueOf turns a missing section hint into the text "null", which then is
				// not one of the sections registered in setStage.
				whiteboardMenuSupport.add(c, String.valueOf(section), order);
			} else if (mode.equals("screenSharing")) {
				screenSharingMenuSupport.add(c, String.valueOf(section), order);
			} else if (mode.equals("webTour")) {
				webTourMenuSupport.add(c, String.valueOf(section), order);
			} else if (mode.equals("quiz")) {
				quizMenuSupport.add(c, String.valueOf(section), order);
			}
		}
	}

	private void removeFromOptionsMenu(Feature feature)
	{
		if (adapters.containsKey(feature)) {
			FeatureAdapter a = adapters.remove(feature);
			JComponent c = (JComponent) a.getComponent();

			Object mode = feature.getHintValue("mode");
			if (mode.equals("whiteboard")) {
				whiteboardMenuSupport.remove(c);
			} else if (mode.equals("screenSharing")) {
				screenSharingMenuSupport.remove(c);
			} else if (mode.equals("webTour")) {
				webTourMenuSupport.remove(c);
			} else if (mode.equals("quiz")) {
				quizMenuSupport.remove(c);
			}

			// The adapter is disposed only after its item has left the menu.
			a.dispose();
		}
	}

	private void addToContentArea(Feature feature)
	{
		// this area is for ComponentFeatures only
		if (feature instanceof ComponentFeature) {
			ComponentFeature cf = (ComponentFeature) feature;
			Component c = cf.getComponent();

			Object mode = feature.getHintValue("mode");
			if (mode.equals("whiteboard")) {
				stage.addWhiteboardContent(c);
			} else if (mode.equals("screenSharing")) {
				stage.addScreenSharingContent(c);
			} else if (mode.equals("webTour")) {
				stage.addWebTourContent(c);
			} else if (mode.equals("quiz")) {
				stage.addQuizContent(c);
			}
		}
	}

	private void removeFromContentArea(Feature feature)
	{
		// this area is for ComponentFeatures only
		if (feature instanceof ComponentFeature) {
			ComponentFeature cf = (ComponentFeature) feature;
			Component c = cf.getComponent();

			Object mode = feature.getHintValue("mode");
			if (mode.equals("whiteboard")) {
				stage.removeWhiteboardContent(c);
			} else if (mode.equals("screenSharing")) {
				stage.removeScreenSharingContent(c);
			} else if (mode.equals("webTour")) {
				stage.removeWebTourContent(c);
			} else if (mode.equals("quiz")) {
				stage.removeQuizContent(c);
			}
		}
	}

	private void addToSupportArea(Feature feature)
	{
	}

	private void removeFromSupportArea(Feature feature)
	{
	}

	private void addToPaletteArea(Feature feature)
	{
		// this area is for ComponentFeatures only
		if (feature instanceof ComponentFeature)
		{
			ComponentFeature cf = (ComponentFeature) feature;
			Component c = cf.getComponent();

			// record the component under its feature path
			paletteContent.put(cf.getPath(), c);

			// get orientation hint for the feature
			Object mode = feature.getHintValue("mode");
			HintEnum orientationHint = feature.getHintValue(PALETTE_ORIENTATION, HintEnum.class);
			// Without an orientation hint the stage receives -1.
			int orientation = -1;
			if (orientationHint != null) orientation = orientationHint.getOrdinal();

			// determine relative position of the palette component
			Component relativeTo = null;
			HintEnum positionHint = feature.getHintValue(PALETTE_POSITION, HintEnum.class);
			int position = PALETTE_POSITION_DEFAULT;
			// Ordinal 0 means the default position and 1 means relative to another palette
			// component; any other ordinal is neither.
			if (positionHint != null) position = positionHint.getOrdinal();

			// look up the palette component this one is positioned
			// relative to in the palette content map.
			if (position == PALETTE_POSITION_RELATIVE)
			{
				String relativeToPath = feature.getHintValue
					(PALETTE_POSITION_RELATIVE_TO, String.class);
				// An unknown or missing path gives a null relativeTo, which the stage receives
				// unchanged.
				relativeTo = paletteContent.get(relativeToPath);
			}

			if (mode.equals("whiteboard")) {
				stage.addWhiteboardPalette(c, orientation, relativeTo);
			} else if (mode.equals("screenSharing")) {
				stage.addScreenSharingPalette(c, orientation, relativeTo);
			} else if (mode.equals("webTour")) {
				stage.addWebTourPalette(c, orientation, relativeTo);
			} else if (mode.equals("quiz")) {
				stage.addQuizPalette(c, orientation, relativeTo);
			}
		}
	}

	private void removeFromPaletteArea(Feature feature)
	{
		// this area is for ComponentFeatures only
		if (feature instanceof ComponentFeature)
		{
			ComponentFeature cf = (ComponentFeature) feature;
			Component c = cf.getComponent();
			// Dropping the path stops later palette features from resolving a relative position to
			// this component.
			paletteContent.remove(cf.getPath());

			Object mode = feature.getHintValue("mode");
			if (mode.equals("whiteboard")) {
				stage.removeWhiteboardPalette(c);
			} else if (mode.equals("screenSharing")) {
				stage.removeScreenSharingPalette(c);
			} else if (mode.equals("webTour")) {
				stage.removeWebTourPalette(c);
			} else if (mode.equals("quiz")) {
				stage.removeQuizPalette(c);
			}
		}
	}
}
