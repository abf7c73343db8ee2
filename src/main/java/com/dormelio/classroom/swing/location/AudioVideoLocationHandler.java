package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.AudioVideoPanel;
import com.dormelio.classroom.swing.NullableActionSButton;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.classroom.swing.components.SLevelIndicator;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.NumericFeatureAdapter;
import com.dormelio.framework.location.NumericFeatureAdapterProvider;
import com.dormelio.framework.location.StringFeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapterProvider;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * Location handler for the <code>audioVideo</code> location.
 */
public class AudioVideoLocationHandler extends AbstractSwingLocationHandler implements NotificationHints, ModeHints
{
	/**
	 * Location name this handler registers under with the broker. It is also passed to every
	 * adapter provider call, so adapters created here are tied to this location.
	 */
	private static final String LOCATION = "audioVideo";

	// hint values
	private static final String AREA = "audioVideoArea";
	/**
	 * Values of the AREA hint. Both dispatch methods compare against these with equals, so a
	 * feature whose hint matches none of them gets no component and no adapter.
	 */
	private static final String TITLE_BAR_AREA = "titleBar";
	private static final String OPTIONS_MENU_AREA = "optionsMenu";
	private static final String VIDEO_DISPLAY_AREA = "videoDisplay";
	private static final String SPEAKER_INDICATOR_AREA = "speakerIndicator";
	private static final String SPEAKER_SLIDER_AREA = "speakerSlider";
	private static final String MICROPHONE_INDICATOR_AREA = "microphoneIndicator";
	private static final String MICROPHONE_SLIDER_AREA = "microphoneSlider";
	private static final String AUDIO_TOGGLE_AREA = "audioToggle";
	private static final String VIDEO_TOGGLE_AREA = "videoToggle";
	private static final String PREVIEW_TOGGLE_AREA = "previewToggle";
	private static final String TELEPHONY_PANEL_AREA = "telephonyPanel";

	private static final String MENU_SECTION = "audioVideoMenuSection";
	/**
	 * Sections are registered with the menu support in setAudioVideoPanel in the order audio,
	 * telephony, video, panel.
	 */
	private static final String AUDIO_SECTION = "audioSection";
	private static final String TELEPHONY_SECTION = "telephonySection";
	private static final String VIDEO_SECTION = "videoSection";
	private static final String PANEL_SECTION = "panelSection";

	/**
	 * Hint key giving a menu item's position within its section. addOption unboxes it to float, so
	 * an options-menu feature needs this hint.
	 */
	private static final String ORDER = "order";

	private I18n i18n;

	/**
	 * Maps each placed feature to the adapter that binds it to its widget. The remove methods use
	 * it to find the widget to take out and the adapter to dispose. Video display features are not
	 * stored here.
	 */
	private Map<Feature, FeatureAdapter> adapters = new HashMap<Feature, FeatureAdapter>();
	/**
	 * Tracks features that carry a "notification" hint, so they can be told when the panel's
	 * expanded state changes.
	 */
	private NotificationSupport notificationSupport = new NotificationSupport();
	/**
	 * The injected instance replaces this default. setAudioVideoPanel configures whichever
	 * instance is current when it runs, so initMenuSupport has to come first.
	 */
	private MenuSectionSupport menuSupport = new MenuSectionSupport();

	/**
	 * Keeps the panel's expanded state in step with the enabled state of video display features.
	 * It is attached in addVideoDisplay and detached in removeVideoDisplay, and it reads
	 * audioVideoPanel.
	 */
	private MetaDataListener contentEnabledListener = new MetaDataListener()
	{
		@Override
		public void metaDataChanged(MetaDataEvent evt)
		{
			// Other metadata changes leave the panel as it is.
			if (evt.getID().equals("Feature.enabled"))
			{
				// The cast holds because this listener is only attached to ComponentFeature
				// instances, in addVideoDisplay.
				ComponentFeature cf = (ComponentFeature) evt.getSourceFeature();
				audioVideoPanel.setExpanded(cf.isEnabled());
			}
		}
	};

	private AudioVideoPanel audioVideoPanel;

	private ActionFeatureAdapterProvider actionAdapterProvider;
	private NumericFeatureAdapterProvider numericAdapterProvider;
	private BooleanFeatureAdapterProvider booleanAdapterProvider;
	private StringFeatureAdapterProvider stringAdapterProvider;

	/**
	 * @param provider	I18nProvider
	 */
	@Inject
	public void initI18n(I18nProvider provider)
	{
		// Looked up for this handler and used for the interactive substitution text in addOption.
		i18n = provider.get(this);
	}

	/**
	 * @param menuSupport	MenuSectionSupport
	 */
	@Inject
	public void initMenuSupport(MenuSectionSupport menuSupport)
	{
		// If this ran after setAudioVideoPanel, the menu and sections set up there would stay on
		// the discarded default instance.
		this.menuSupport = menuSupport;
	}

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
	 * @param booleanAdapterProvider	BooleanFeatureAdapterProvider
	 * @param numericAdapterProvider	NumericFeatureAdapterProvider
	 * @param stringAdapterProvider		StringFeatureAdapterProvider
	 */
	@Inject
	public void initAdapterProviders(
			ActionFeatureAdapterProvider actionAdapterProvider,
			BooleanFeatureAdapterProvider booleanAdapterProvider,
			NumericFeatureAdapterProvider numericAdapterProvider,
			StringFeatureAdapterProvider stringAdapterProvider)
	{
		this.actionAdapterProvider = actionAdapterProvider;
		this.booleanAdapterProvider = booleanAdapterProvider;
		this.numericAdapterProvider = numericAdapterProvider;
		this.stringAdapterProvider = stringAdapterProvider;
	}

	/**
	 * Sets the {@link AudioVideoPanel} to which swing features should be added.
	 *
	 * @param audioVideoPanel	AudioVideoPanel
	 */
	public void setAudioVideoPanel(AudioVideoPanel audioVideoPanel)
	{
		// Must be called before any feature is added, since every add and remove method uses the
		// panel.
		this.audioVideoPanel = audioVideoPanel;
		menuSupport.setMenu(audioVideoPanel.getOptionsMenu());
		menuSupport.addSection(AUDIO_SECTION);
		menuSupport.addSection(TELEPHONY_SECTION);
		menuSupport.addSection(VIDEO_SECTION);
		menuSupport.addSection(PANEL_SECTION);

		// Add a listener to the panel, so that interested features are notified
		// when the panel's expanded state changes.
		audioVideoPanel.addPropertyChangeListener("expanded", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Every feature registered under the "displayed" notification name receives the
				// panel's new expanded value.
				notificationSupport.notifyInterestedFeatures("displayed", evt.getNewValue());
			}
		});
	}

	@Override
	protected void addFeatureSwing(Feature feature)
	{
		// get notification utility hint
		Object notification = feature.getHintValue("notification");
		// Notification registration does not depend on the area hint, so a feature can get
		// notifications without placing any component.
		if (notification != null)
			notificationSupport.addInterestedFeature(feature, String.valueOf(notification));

		// dispatch GUI logic based on hint value
		Object area = feature.getHintValue(AREA);
		if (area != null)
		{
			if (area.equals(TITLE_BAR_AREA))
				addTitleBarItem(feature);
			else if (area.equals(OPTIONS_MENU_AREA))
				addOption(feature);
			else if (area.equals(VIDEO_DISPLAY_AREA))
				addVideoDisplay(feature);
			else if (area.equals(SPEAKER_INDICATOR_AREA))
				addSpeakerIndicator(feature);
			else if (area.equals(SPEAKER_SLIDER_AREA))
				addSpeakerSlider(feature);
			else if (area.equals(MICROPHONE_INDICATOR_AREA))
				addMicrophoneIndicator(feature);
			else if (area.equals(MICROPHONE_SLIDER_AREA))
				addMicrophoneSlider(feature);
			else if (area.equals(AUDIO_TOGGLE_AREA))
				addAudioToggle(feature);
			else if (area.equals(VIDEO_TOGGLE_AREA))
				addVideoToggle(feature);
			else if (area.equals(PREVIEW_TOGGLE_AREA))
				addPreviewToggle(feature);
			else if (area.equals(TELEPHONY_PANEL_AREA))
				addTelephonyItem(feature);
		}
	}

	@Override
	protected void removeFeatureSwing(Feature feature)
	{
		// remove notification utility hint
		Object notification = feature.getHintValue("notification");
		if (notification != null)
			notificationSupport.removeInterestedFeature(feature, String.valueOf(notification));

		// dispatch GUI logic based on hint value
		Object area = feature.getHintValue(AREA);
		if (area != null)
		{
			// This mirrors the add dispatch. A feature is only taken out cleanly if its area hint
			// is the same as when it was added.
			if (area.equals(TITLE_BAR_AREA))
				removeTitleBarItem(feature);
			else if (area.equals(OPTIONS_MENU_AREA))
				removeOption(feature);
			else if (area.equals(VIDEO_DISPLAY_AREA))
				removeVideoDisplay(feature);
			else if (area.equals(SPEAKER_INDICATOR_AREA))
				removeSpeakerIndicator(feature);
			else if (area.equals(SPEAKER_SLIDER_AREA))
				removeSpeakerSlider(feature);
			else if (area.equals(MICROPHONE_INDICATOR_AREA))
				removeMicrophoneIndicator(feature);
			else if (area.equals(MICROPHONE_SLIDER_AREA))
				removeMicrophoneSlider(feature);
			else if (area.equals(AUDIO_TOGGLE_AREA))
				removeAudioToggle(feature);
			else if (area.equals(VIDEO_TOGGLE_AREA))
				removeVideoToggle(feature);
			else if (area.equals(PREVIEW_TOGGLE_AREA))
				removePreviewToggle(feature);
			else if (area.equals(TELEPHONY_PANEL_AREA))
				removeTelephonyItem(feature);
		}
	}

	/**
	 * Add a feature to the title bar of the panel.
	 *
	 * @param feature Feature to add to the title bar.
	 */
	private void addTitleBarItem(Feature feature)
	{
		// Only string, action and boolean features get a title bar component. Any other type is
		// neither stored nor shown.
		JComponent c = null;
		Object o = null;
		if (feature instanceof StringFeature)
		{
			StringFeature sf = (StringFeature) feature;
			JLabel l = new JLabel();
			// The label shows only the feature's text: no icon and no tool tip.
			StringFeatureAdapter sa = stringAdapterProvider.get(LOCATION, sf, l, null);
			sa.setHasText(true);
			c = l;
			o = sa;
		}
		else if (feature instanceof ActionFeature)
		{
			ActionFeature af = (ActionFeature) feature;
			SButton b = new SButton();
			ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af, b, null);
			aa.setHasIcon(true);
			aa.setHasToolTip(true);
			c = b;
			o = aa;
		}
		else if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;
			SButton b = new SButton();
			BooleanFeatureAdapter ba = booleanAdapterProvider.get(LOCATION, bf, b, null);
			ba.setHasIcon(true);
			ba.setHasToolTip(true);
			c = b;
			o = ba;
		}
		if (c != null)
		{
			((Map) adapters).put(feature, o);
			audioVideoPanel.addTitleBarItem(c);
		}
	}

	/**
	 * Remove a feature to the title bar of the panel.
	 *
	 * @param feature Feature to removed from the title bar.
	 */
	private void removeTitleBarItem(Feature feature)
	{
		// Removing a feature that was never added, or was already removed, does nothing.
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeTitleBarItem((JComponent) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add a feature to the panel's options menu.
	 *
	 * @param feature Feature to add to the options menu.
	 */
	private void addOption(Feature feature)
	{
		JComponent c = null;
		Object o = null;
		if (feature instanceof ActionFeature)
		{
			ActionFeature af = (ActionFeature) feature;
			CMenuItem mi = new CMenuItem();
			ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af, mi, null);
			// Text substituted for interactive items, taken from this handler's resources.
			aa.setInteractiveSubstitution(i18n.getString(StringsProperties.MENUHANDLER_INTERACTIVEITEM));
			aa.setHasText(true);
			c = mi;
			o = aa;
		}
		else if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;
			CCheckBoxMenuItem cbmi = new CCheckBoxMenuItem();
			BooleanFeatureAdapter ba = booleanAdapterProvider.get(LOCATION, bf, cbmi, null);
			ba.setHasText(true);
			c = cbmi;
			o = ba;
		}
		if (c != null)
		{
			((Map) adapters).put(feature, o);
			// String.valueOf turns a missing section hint into the section name "null".
			Object section = feature.getHintValue(MENU_SECTION);
			// A missing order hint places the item at order 0.
			Float orderHint = feature.getHintValue(ORDER, Float.class);
			float order = orderHint != null ? orderHint : 0f;
			menuSupport.add(c, String.valueOf(section), order);
		}
	}

	/**
	 * Remove a feature from the panel's options menu.
	 *
	 * @param feature Feature to removed from the options menu.
	 */
	private void removeOption(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			menuSupport.remove((JComponent) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add a feature to the panels video display.
	 *
	 * @param feature Feature to add to the video display panel.
	 */
	private void addVideoDisplay(Feature feature)
	{
		// The component comes from the feature itself rather than from an adapter, so removal asks
		// the feature for it again.
		if (feature instanceof ComponentFeature)
		{
			ComponentFeature cf = (ComponentFeature) feature;
			// The panel's expanded state is only changed by later "Feature.enabled" events, not by
			// the feature's enabled state at this point.
			cf.addMetaDataListener(contentEnabledListener);
			Component c = cf.getComponent();
			audioVideoPanel.addVideoDisplay(c);
		}
	}

	/**
	 * Remove a feature from the panels video display.
	 *
	 * @param feature Feature to remove from the video display panel.
	 */
	private void removeVideoDisplay(Feature feature)
	{
		if (feature instanceof ComponentFeature)
		{
			ComponentFeature cf = (ComponentFeature) feature;
			cf.removeMetaDataListener(contentEnabledListener);
			audioVideoPanel.removeVideoDisplay(cf.getComponent());
		}
	}

	/**
	 * Add the indicator for a speaker.
	 *
	 * @param feature Integer feature that represents the speaker level.
	 */
	private void addSpeakerIndicator(Feature feature)
	{
		if (feature instanceof NumericFeature<?>)
		{
			@SuppressWarnings("unchecked")
			NumericFeature<Integer> nf = (NumericFeature<Integer>) feature;
			// The indicator range is read once from the feature's minimum and maximum when the
			// indicator is created.
			SLevelIndicator ind = new SLevelIndicator(nf.getMinimumValue(), nf.getMaximumValue())
			{
				// The indicator exposes no accessible context.
				@Override
				public AccessibleContext getAccessibleContext()
				{
					return (null);
				}

			};
			NumericFeatureAdapter na = numericAdapterProvider.get(LOCATION, nf, ind, null);
			adapters.put(feature, na);
			audioVideoPanel.addSpeakerIndicator(ind);
		}
	}

	/**
	 * Remove the indicator for a speaker.
	 *
	 * @param feature Integer feature that represents the speaker level.
	 */
	private void removeSpeakerIndicator(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeSpeakerIndicator((SLevelIndicator) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add the slider for a speaker.
	 *
	 * @param feature Integer feature that represents the speaker level.
	 */
	private void addSpeakerSlider(Feature feature)
	{
		if (feature instanceof NumericFeature<?>)
		{
			@SuppressWarnings("unchecked")
			NumericFeature<Integer> nf = (NumericFeature<Integer>) feature;
			// The slider starts with the JSlider defaults: 0 to 100, value 50. Any other range or
			// value has to come from the adapter.
			JSlider sl = new JSlider();
			NumericFeatureAdapter na = numericAdapterProvider.get(LOCATION, nf, sl, null);
			adapters.put(feature, na);
			audioVideoPanel.addSpeakerSlider(sl);
		}
	}

	/**
	 * Remove the slider for a speaker.
	 *
	 * @param feature Integer feature that represents the speaker level.
	 */
	private void removeSpeakerSlider(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeSpeakerSlider((JSlider) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add the indicator for a microphone.
	 *
	 * @param feature Integer feature that represents the microphone level.
	 */
	private void addMicrophoneIndicator(Feature feature)
	{
		if (feature instanceof NumericFeature<?>)
		{
			@SuppressWarnings("unchecked")
			NumericFeature<Integer> nf = (NumericFeature<Integer>) feature;
			// Same construction as the speaker indicator: the range is fixed at creation and there
			// is no accessible context.
			SLevelIndicator ind = new SLevelIndicator(nf.getMinimumValue(), nf.getMaximumValue())
			{
				@Override
				public AccessibleContext getAccessibleContext()
				{
					return (null);
				}

			};
			NumericFeatureAdapter na = numericAdapterProvider.get(LOCATION, nf, ind, null);
			adapters.put(feature, na);
			audioVideoPanel.addMicrophoneIndicator(ind);
		}
	}

	/**
	 * Remove the indicator for a microphone.
	 *
	 * @param feature Integer feature that represents the microphone level.
	 */
	private void removeMicrophoneIndicator(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeMicrophoneIndicator((SLevelIndicator) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add the slider for a microphone.
	 *
	 * @param feature Integer feature that represents the microphone level.
	 */
	private void addMicrophoneSlider(Feature feature)
	{
		if (feature instanceof NumericFeature<?>)
		{
			@SuppressWarnings("unchecked")
			NumericFeature<Integer> nf = (NumericFeature<Integer>) feature;
			JSlider sl = new JSlider();
			NumericFeatureAdapter na = numericAdapterProvider.get(LOCATION, nf, sl, null);
			adapters.put(feature, na);
			audioVideoPanel.addMicrophoneSlider(sl);
		}
	}

	/**
	 * Remove the slider for a microphone.
	 *
	 * @param feature Integer feature that represents the microphone level.
	 */
	private void removeMicrophoneSlider(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeMicrophoneSlider((JSlider) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add a control for an audio toggle.
	 *
	 * @param feature Boolean feature that represents the state of an audio toggle.
	 */
	private void addAudioToggle(Feature feature)
	{
		if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;
			NullableActionSButton b = new NullableActionSButton();
			BooleanFeatureAdapter a = booleanAdapterProvider.get(LOCATION, bf, b, null);
			// Audio and video toggles show text, icon and tool tip. The preview toggle shows no
			// text.
			a.setHasText(true);
			a.setHasIcon(true);
			a.setHasToolTip(true);
			adapters.put(feature, a);
			audioVideoPanel.addAudioToggle(b);
		}
	}

	/**
	 * Remove the control for an audio toggle.
	 *
	 * @param feature Boolean feature that represents the state of an audio toggle.
	 */
	private void removeAudioToggle(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeAudioToggle((SButton) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add a control for a video toggle.
	 *
	 * @param feature Boolean feature that represents the state of a video toggle.
	 */
	private void addVideoToggle(Feature feature)
	{
		if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;
			NullableActionSButton b = new NullableActionSButton();
			BooleanFeatureAdapter a = booleanAdapterProvider.get(LOCATION, bf, b, null);
			a.setHasText(true);
			a.setHasIcon(true);
			a.setHasToolTip(true);
			adapters.put(feature, a);
			audioVideoPanel.addVideoToggle(b);
		}
	}

	/**
	 * Remove the control for a video toggle.
	 *
	 * @param feature Boolean feature that represents the state of a video toggle.
	 */
	private void removeVideoToggle(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeVideoToggle((SButton) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add a control for an broadcast video preview toggle.
	 *
	 * @param feature Boolean feature that represents the state of a broadcast video preview toggle.
	 */
	private void addPreviewToggle(Feature feature)
	{
		if (feature instanceof BooleanFeature)
		{
			BooleanFeature bf = (BooleanFeature) feature;
			NullableActionSButton b = new NullableActionSButton();
			BooleanFeatureAdapter a = booleanAdapterProvider.get(LOCATION, bf, b, null);
			// Icon and tool tip only, unlike the audio and video toggles.
			a.setHasIcon(true);
			a.setHasToolTip(true);
			adapters.put(feature, a);
			audioVideoPanel.addPreviewToggle(b);
		}
	}

	/**
	 * Remove the control for an broadcast video preview toggle.
	 *
	 * @param feature Boolean feature that represents the state of a broadcast video preview toggle.
	 */
	private void removePreviewToggle(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removePreviewToggle((SButton) a.getComponent());
			a.dispose();
		}
	}

	/**
	 * Add the telephony place holder component to the panel.
	 *
	 * @param feature StringFeature to add to the place holder.
	 */
	private void addTelephonyItem(Feature feature)
	{
		if (feature instanceof StringFeature)
		{
			StringFeature sf = (StringFeature) feature;
			JLabel l = new JLabel();
			StringFeatureAdapter a = stringAdapterProvider.get(LOCATION, sf, l, null);
			// The placeholder label shows only the feature's text.
			a.setHasText(true);
			adapters.put(feature, a);
			audioVideoPanel.addTelephonyComponent(l);
		}
	}

	/**
	 * Remove the telephony place holder component from the panel.
	 *
	 * @param feature Feature to remove from the place holder.
	 */
	private void removeTelephonyItem(Feature feature)
	{
		if (adapters.containsKey(feature))
		{
			FeatureAdapter a = adapters.remove(feature);
			audioVideoPanel.removeTelephonyComponent((JComponent) a.getComponent());
			a.dispose();
		}
	}
}
