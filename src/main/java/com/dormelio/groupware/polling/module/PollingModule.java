/*
 * Client-side polling module that collects its collaborators through setter injection, registers
 * the poll commands with the conferencing engine on attach, and, outside playback, builds broker
 * features and listeners in setupUI. Changes to polling properties on the local client's group
 * flow into the model and are mirrored into the mode, lock and visibility features. User changes
 * to those features flow back into the model. Stats updates create one numeric summary feature per
 * response character and republish them. The shared isChair flag decides which features are
 * published, and setupUI and detach both branch on the playing status that attach stores in the
 * model.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.Icon;

public class PollingModule extends AbstractClientModule implements ModulePublisherInfo, ImageAcceptAccessibleListener
{
	//
	// Static Data
	//

	private static final String MODULE_NAME = "Polling";
	/**
	 * A null Short serves as the "no poll type" entry of the mode feature; pollingModeChanged
	 * turns it into mode 0 for the model, and handlePollingModeChanged turns 0 or null back into
	 * it.
	 */
	private static final Short NO_MODE = null;
	/**
	 * Response labels are looked up under this prefix plus the response character, e.g. 'y' gives
	 * "PollingModule.response.y"; a missing key falls back to the bare character.
	 */
	private static final String LOCALIZED_RESPONSE_PREFIX = "PollingModule.response.";
	private final static String MODE_FEATURE_PATH = "/polling/mode";
	private final static String LOCK_FEATURE_PATH = "/polling/lock";
	private final static String VISIBLE_FEATURE_PATH = "/polling/visible";
	private final static String PUBLISH_FEATURE_PATH = "/polling/publish";
	private final static String CLEAR_RESPONSES_FEATURE = "/polling/clear";
	/**
	 * Each summary feature path is this base plus "response" plus the character, so 'a' yields
	 * "/polling/summary/responsea".
	 */
	private final static String POLL_SUMMARY_FEATURE_BASE =
						"/polling/summary/";

	/**
	 *  Member Data
	 */

	private I18n i18n = I18n.create(this);
	private Logger log = null;
	private ChairProtocol chairProtocol = null;
	private DialogParentProvider parentProvider = null;
	/**
	 * Set in attach and again on each chair change; it decides whether the chair-only features and
	 * the clear feature are published.
	 */
	private boolean isChair = false;
	private FeatureBroker broker = null;
	private EnumeratedFeature<Short> pollingModeFeature = null;
	private PollTypeFactory factory = null;
	private BooleanFeature lockFeature = null;
	private BooleanFeature visibilityFeature = null;
	private ActionFeature publishFeature = null;
	private ActionFeature clearFeature = null;
	private ClientProvider clientProvider = null;
	private SwingRunner swingRunner = null;
	/**
	 * Created in setupUI only when not in playback, and set back to null on the Swing thread
	 * during detach; onAccessChange checks it for null.
	 */
	private SummaryDialog stats = null;
	private StatsModel statsModel = null;
	/**
	 * Holds one summary feature per response character seen so far, in first-seen order; entries
	 * are never removed, so a feature is created once and then republished or zeroed. Both update
	 * methods lock on this map.
	 */
	private Map<Character, NumericFeature<Integer>> summaryData =
						new LinkedHashMap<Character, NumericFeature<Integer>>();
	private PollingUtils utils = null;
	private PollingModel model = null;
	private Imps imps = null;
	private Provider<PollingResponseTranslator> responseTranslatorProvider =
					null;
	private ConferencingEngine confEngine = null;
	private Provider<AnswerPollCmd> answerPollProvider = null;
	private Provider<SetPollTypeCmd> setPollTypeProvider = null;
	private Provider<PublishPollStatisticsToWhiteboardCmd> publishPollStatsProvider = null;
	private Provider<ShowPollResponsesCmd> showPollResponsesProvider = null;
	private Provider<HidePollResponsesCmd> hidePollResponsesProvider = null;
	private Provider<LockPollResponsesCmd> lockPollResponsesProvider = null;
	private Provider<UnlockPollResponsesCmd> unlockPollResponsesProvider = null;

	private PropertyChangeListener modeListener;
	private PropertyChangeListener responseListener;
	private PropertyChangeListener chairListener;
	private PropertyChangeListener visibilityChangeListener;
	private PropertyChangeListener lockedChangeListener;

	//
	// Constructors
	//

	@Inject
	public PollingModule(ComponentRegistrar registrar)
	{

		// Guice runs the constructor before the @Inject setter methods, so at this point every
		// other collaborator field is still null.
		registrar.registerComponent(this);
	}

	@Inject
	public void initLogger(Logger logger)
	{

		log = logger;
	}

	@Inject
	public void initChairProtocol(ChairProtocol protocol)
	{

		chairProtocol = protocol;
	}

	@Inject
	public void initParentProvider(DialogParentProvider parent)
	{

		parentProvider = parent;
	}

	@Inject
	public void initModel(PollingModel theModel)
	{

		model = theModel;
	}

	@Inject
	public void initStatsModel(StatsModel stats)
	{

		statsModel = stats;
	}

	@Inject
	public void initPollingUtils(PollingUtils pollingUtils)
	{

		utils = pollingUtils;
	}

	@Inject
	public void initImps(Imps imps)
	{

		this.imps = imps;
	}

	@Inject
	public void initClientProvider(ClientProvider cp)
	{

		clientProvider = cp;
	}

	@Inject
	public void initPollingResponseTranslatorProvider(
					Provider<PollingResponseTranslator> provider)
	{

		responseTranslatorProvider = provider;
	}

	@Inject
	public void initSwingRunner(SwingRunner runner)
	{

		swingRunner = runner;
	}

	@Inject
	public void initConferencingEngine(ConferencingEngine confEngine)
	{

		this.confEngine = confEngine;
	}

	@Inject
	public void initAnswerPollProvider(Provider<AnswerPollCmd> answerPollProvider)
	{

		this.answerPollProvider = answerPollProvider;
	}

	@Inject
	public void initSetPollTypeProvider(
					Provider<SetPollTypeCmd> setPollTypeProvider)
	{

		this.setPollTypeProvider = setPollTypeProvider;
	}

	@Inject
	public void initPublishStatsProvider(
					Provider<PublishPollStatisticsToWhiteboardCmd> publishPollStatsProvider)
	{

		this.publishPollStatsProvider = publishPollStatsProvider;
	}

	@Inject
	public void initPollResponseProvider(
					Provider<ShowPollResponsesCmd> showPollResponsesProvider)
	{

		this.showPollResponsesProvider = showPollResponsesProvider;
	}

	@Inject
	public void initHidePollResponsesProvider(
					Provider<HidePollResponsesCmd> hidePollResponsesProvider)
	{

		this.hidePollResponsesProvider = hidePollResponsesProvider;
	}

	@Inject
	public void initLockPollResponsesProvider(
					Provider<LockPollResponsesCmd> lockPollResponsesProvider)
	{

		this.lockPollResponsesProvider = lockPollResponsesProvider;
	}

	@Inject
	public void initUnlockPollResponsesProvider(
					Provider<UnlockPollResponsesCmd> unlockPollResponsesProvider)
	{

		this.unlockPollResponsesProvider = unlockPollResponsesProvider;
	}

	@Inject
	public void initFeatureBroker(FeatureBroker featureBroker)
	{

		broker = featureBroker;
	}

	@Inject
	public void initPollTypeFactory(PollTypeFactory typeFactory)
	{

		factory = typeFactory;
	}

	//
	// Accessor Methods
	//

	@Override
	public String getDisplayNameOfModule()
	{

		return i18n.getString(StringsProperties.POLLINGMODULE_DISPLAY_NAME);
	}

	@Override
	public Icon getModuleIcon()
	{

		return null;
	}

	@Override
	public String getNameOfModule()
	{

		return MODULE_NAME;
	}

	//
	// Public Methods
	//

	@Override
	public void start()
	{

	} /* start() */

	@Override
	public void attach()
	{

		// isChair is fixed here from the current client, before setupUI publishes any features
		// based on it.
		Chair chair = chairProtocol.makeChair(clientProvider.get());
		isChair = chair.isMe();

		// Providers rather than command instances are handed to the engine, one per command type.
		confEngine.registerCommand(answerPollProvider);
		confEngine.registerCommand(setPollTypeProvider);
		confEngine.registerCommand(publishPollStatsProvider);
		confEngine.registerCommand(showPollResponsesProvider);
		confEngine.registerCommand(hidePollResponsesProvider);
		confEngine.registerCommand(lockPollResponsesProvider);
		confEngine.registerCommand(unlockPollResponsesProvider);

		// setupUI and detach read this status back through model.isPlaying() and skip all feature,
		// listener and dialog work when it is true.
		model.setPlayingStatus(clientProvider.get().isPlayback());

		statsModel.setup();
	}

	/**
	 * Registers listeners with the client so we get updated on chair changes, group changes
	 * and changes of the polling mode, lock and visibility.
	 */
	private void setupPropertyChangeListeners()
	{

		setupChairListener();

		setupClientListener();

		setupVisibilityChangeListener();

		setupLockedChangeListener();

		setupModeChangeListener();
	}

	private void setupClientListener()
	{

		clientProvider.get().addClientGroupListener(new ClientGroupListener()
		{

			@Override
			public void clientGroupRenamed(ClientGroupEvent event)
			{

			}

			@Override
			public void clientGroupDeleted(ClientGroupEvent event)
			{

			}

			@Override
			public void clientGroupCreated(ClientGroupEvent event)
			{

			}

			@Override
			public void clientGroupChanged(ClientGroupEvent event)
			{

				// Only a group change of the local client itself makes utils re-match; other
				// clients moving between groups are ignored.
				if (event.getClient().isMe())
					utils.matchToGroup(event.getGroup());
			}
		});
	}

	private void setupModeChangeListener()
	{

		modeListener = new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{

				// Group property events arrive for every group, so only a change on the group the
				// local client belongs to is applied.
				if (utils.isMyGroup(clientProvider.get(), (ClientGroup) evt.getSource()))
					handlePollingModeChanged((Short) evt.getNewValue());
			};
		};
		try
		{
			clientProvider.get().getClientList().addGroupPropertyChangeListener(
							"pollingMode", modeListener);
		}
		catch (Exception e)
		{
			// Any failure while registering is rethrown unchecked, which aborts setupUI at this
			// point.
			throw new RuntimeException("Unable to set up listener for polling MODE changes");
		}
	}

	private void setupLockedChangeListener()
	{

		lockedChangeListener = new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{

				handlePollingLockedChange(evt);
			}
		};

		try
		{
			clientProvider.get().getClientList().addGroupPropertyChangeListener(
							"pollingLocked", lockedChangeListener);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to register a listener for the polling locked state");
		}
	}

	private void setupVisibilityChangeListener()
	{

		visibilityChangeListener = new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{

				handlePollingVisibleChange(evt);
			}
		};
		try
		{
			clientProvider.get().getClientList().addGroupPropertyChangeListener("pollingVisible", visibilityChangeListener);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to register a listener for the polling visibility state");
		}
	}

	private void setupChairListener()
	{

		chairListener = new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{

				chairPropertyChange(evt);
			}
		};
		try
		{
			clientProvider.get().getClientList().addPropertyChangeListener(
							"chair", chairListener);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to register listener for the \"chair\" property");
		}
	}

	private void chairPropertyChange(PropertyChangeEvent evt)
	{

		// The chair is built from the event's new value, so isChair reflects the change that
		// triggered this event.
		Chair chair = chairProtocol.makeChair(clientProvider.get(), evt.getNewValue());
		isChair = chair.isMe();

		// Republishing also requests a stats update, which re-evaluates the clear and summary
		// features for the new chair status.
		publishFeatures();
	}

	private void setupUIFeatures()
	{

		// All five features must exist before publishFeatures runs, because it passes each one to
		// the broker. The polling types are set up only after that.
		setupModeFeature();
		setupLockedFeature();
		setupVisibilityFeature();
		setupPublishFeature();
		setupClearFeature();

		// Now that the features are set up, publish them according to the chair status.
		publishFeatures();

		// Now that features are defined, allow the polling types to do any setup as needed.
		for (PollingType type : factory.getAllTypes())
			type.setup();
	}

	/**
	 * Registers a listener with the stats model so the summary features are updated when
	 * results change.
	 */
	private void registerStatsModelListener()
	{

		statsModel.addPollingStatsListener(new PollingStatsListener()
		{

			@Override
			public void resultsUpdate(Map<Character, Integer> currentResults)
			{

				handleResultsUpdate(currentResults);
			}
		});
	}

	protected void handleResultsUpdate(Map<Character, Integer> currentResults)
	{

		// The data step runs first so that every new response character already has a feature when
		// the publication pass below walks summaryData.
		updateSummaryData(currentResults);
		updateSummaryFeatures(currentResults);
	}

	private void updateSummaryFeatures(Map<Character, Integer> currentResults)
	{

		// The clear action is offered only to the chair, and only when some real response has a
		// count above zero. Otherwise it is hidden and the incoming map is emptied, so the loop
		// below zeroes every summary feature and publishes none. For example, a non-chair
		// receiving {'y'=3} sees the 'y' feature set to 0 and left unpublished.
		if (isChair && anythingAboveZero(currentResults))
		{
			if (!clearFeature.isPublished())
				broker.setFeaturePublished(clearFeature, true);
		}
		else
		{
			broker.setFeaturePublished(clearFeature, false);
			currentResults.clear();
		}

		synchronized (summaryData)
		{
			// Everything is unpublished first, so only characters present in this update end up
			// published.
			for (NumericFeature<Integer> feature : summaryData.values())
			{
				if (feature.isPublished())
					broker.setFeaturePublished(feature, false);
			}

			// Publish the features that have results and zero the values of all the others
			for (Character c : summaryData.keySet())
			{
				NumericFeature<Integer> feature = summaryData.get(c);
				// With results {'a'=2, 'b'=0} and features for a, b and c, the 'a' feature is
				// published with 2, 'b' is published with 0, and 'c' is zeroed and stays
				// unpublished.
				if (currentResults.containsKey(c))
				{
					feature.setValue(currentResults.get(c));
					broker.setFeaturePublished(feature, true);
				}
				else
				{
					feature.setValue(0);
				}
			}
		}
	}

	private boolean anythingAboveZero(Map<Character, Integer> currentResults)
	{

		for (Character c : currentResults.keySet())
		{
			// The space character is skipped, the same value that generatePollResultFeature
			// rejects as a response type.
			if (c.charValue() == ' ')
				continue;
			if (currentResults.get(c) > 0)
				return true;
		}
		return false;
	}

	private void updateSummaryData(Map<Character, Integer> currentResults)
	{

		synchronized (summaryData)
		{
			// A null map adds nothing here.
			if (currentResults != null)
			{
				for (Character pollResult : currentResults.keySet())
				{
					if (pollResult.charValue() == ' ')
						continue;

					// Put in any data we haven't already seen.
					if (!summaryData.containsKey(pollResult))
						summaryData.put(pollResult,
										generatePollResultFeature(pollResult,
													currentResults.get(pollResult)));
				}
			}
		}
	}

	private NumericFeature<Integer> generatePollResultFeature(
					Character pollResult, Integer value)
	{

		if (pollResult.charValue() == ' ')
			throw new IllegalArgumentException(
							"PollingProtocol.NONE is not an accepted response type");

		String path = POLL_SUMMARY_FEATURE_BASE + "response" + pollResult;
		String name = "";
		String description = "";
		try
		{
			description = i18n.getStringLegacy(LOCALIZED_RESPONSE_PREFIX
							+ pollResult);
			// Per the inline note, getStringLegacy throws MissingResourceException when the key is
			// absent, which leads to the fallback below that uses the character for both name and
			// description.
			name = description; // throws MRE if no resource
		}
		catch (MissingResourceException mre)
		{
			name = pollResult.toString();
			description = name;
		}

		NumericFeature<Integer> feature =
						broker.createNumericFeature(this, path, true, value,
										name, description);
		// The response text comes from the polling type that is current when the feature is first
		// created.
		feature.setMetaDatum("responseName", getTextForResponse(pollResult));
		// Only the 'y' and 'n' responses get a default icon; every other character keeps the
		// broker's default.
		switch (pollResult)
		{
			case 'y':
			case 'n':
				feature.setDefaultIcon(getIconForResponse(pollResult));
				break;
		}
		return feature;
	}

	/*
	 * Helper to get the icon for a selection.
	 * 
	 * @param response The response for which to get the icon.
	 * @return The icon for the specified response.
	 */
	private Image getIconForResponse(Character response)
	{

		return factory.getCurrentPollingType().getImageFor(response);
	}

	/*
	 * Helper to get the text for a selection.
	 * 
	 * @param response The response for which to get the text.
	 * @return The text for the specified response.
	 */
	private String getTextForResponse(Character response)
	{

		return factory.getCurrentPollingType().getTextFor(response);
	}

	/*
	 * Creates the feature that allows the client to clear all the current poll
	 * responses.
	 */
	private void setupClearFeature()
	{

		clearFeature =
						broker.createActionFeature(
										this,
										CLEAR_RESPONSES_FEATURE,
										i18n.getString(StringsProperties.POLLINGMODULE_CLEARRESPONSES),
										i18n.getString(StringsProperties.POLLINGMODULE_CLEARRESPONSES));
		clearFeature.addActionFeatureListener(new ActionFeatureListener()
		{

			@Override
			public void actionPerformed(ActionFeatureEvent event)
			{

				clearResponses();
			}
		});
	}

	protected void clearResponses()
	{

		// The chair status is passed along, leaving the model to decide what clearing means for
		// this client.
		this.model.clearAllPollAnswers(isChair);
	}

	/**
	 * Publishes the chair features if the client is a chair and unpublishes them
	 * otherwise, then requests a stats update.
	 */
	private void publishFeatures()
	{

		// Only these four features follow isChair directly; the clear feature is handled in
		// updateSummaryFeatures when the stats update requested below arrives.
		broker.setFeaturePublished(pollingModeFeature, isChair);
		broker.setFeaturePublished(lockFeature, isChair);
		broker.setFeaturePublished(publishFeature, isChair);
		broker.setFeaturePublished(visibilityFeature, isChair);
		statsModel.requestStatsUpdate();
	}

	/**
	 * Initialize the "publish to whiteboard" feature.
	 */
	private void setupPublishFeature()
	{

		publishFeature = broker.createActionFeature(this, PUBLISH_FEATURE_PATH,
						i18n.getString(StringsProperties.POLLINGMODULE_PUBLISHMENU),
						i18n.getString(StringsProperties.POLLINGMODULE_PUBLISHTIP));

		publishFeature.addActionFeatureListener(new ActionFeatureListener()
		{

			@Override
			public void actionPerformed(ActionFeatureEvent event)
			{

				stats.publishStats();
			}
		});
	}

	/**
	 * Initialize the "lock the answers" feature.
	 */
	private void setupLockedFeature()
	{

		// The same localized text is used for true and false below, so the label stays the same
		// whatever the lock state.
		lockFeature = broker.createBooleanFeature(this, LOCK_FEATURE_PATH, true,
						false, i18n.getString(StringsProperties.POLLINGMODULE_LOCKANSWERSMENU),
						i18n.getString(StringsProperties.POLLINGMODULE_LOCKTIP));

		lockFeature.addValueChangeListener(new MetaDataListener()
		{

			@Override
			public void metaDataChanged(MetaDataEvent ev)
			{

				// A null new value is treated as unlocked.
				Boolean locked = (Boolean) ev.getNewValue();
				if (locked == null)
					locked = false;
				model.setPollingLock(locked);
			}
		});

		lockFeature.setAccessibleDescription(i18n.getString(StringsProperties.POLLINGMODULE_LOCKTIP));
		lockFeature.setTrueText(i18n.getString(StringsProperties.POLLINGMODULE_LOCKANSWERSMENU));
		lockFeature.setFalseText(i18n.getString(StringsProperties.POLLINGMODULE_LOCKANSWERSMENU));
	}

	/**
	 * Initialize the "show the answers" feature.
	 */
	private void setupVisibilityFeature()
	{

		visibilityFeature = broker.createBooleanFeature(this, VISIBLE_FEATURE_PATH, true,
						false, i18n.getString(StringsProperties.POLLINGMODULE_SHOWANSWERSMENU),
						i18n.getString(StringsProperties.POLLINGMODULE_SHOWTIP));

		visibilityFeature.addValueChangeListener(new MetaDataListener()
		{

			@Override
			public void metaDataChanged(MetaDataEvent ev)
			{

				// A null new value is treated as hidden.
				Boolean visible = (Boolean) ev.getNewValue();
				if (visible == null)
					visible = false;
				model.setPollingVisible(visible);
			}
		});

		visibilityFeature.setAccessibleDescription(i18n.getString(StringsProperties.POLLINGMODULE_SHOWTIP));
		visibilityFeature.setTrueText(i18n.getString(StringsProperties.POLLINGMODULE_SHOWANSWERSMENU));
		visibilityFeature.setFalseText(i18n.getString(StringsProperties.POLLINGMODULE_SHOWANSWERSMENU));
	}

	/**
	 * Initialize the polling mode feature.
	 */
	private void setupModeFeature()
	{

		// Modes 1 to 4 are labeled from the yes/no, A-C, A-D and A-E strings in setPollModeValues;
		// NO_MODE has no label.
		Short[] allowedModes =
		{
			NO_MODE, (short) 1, (short) 2, (short) 3, (short) 4
		};
		pollingModeFeature = broker.createEnumeratedFeature(this,
						MODE_FEATURE_PATH, Short.class, true, NO_MODE, allowedModes,
						i18n.getString(StringsProperties.POLLINGMODULE_TYPE),
						i18n.getString(StringsProperties.POLLINGMODULE_TYPE));
		// Labels are set before the value listener is attached.
		setPollModeValues();
		pollingModeFeature.addValueChangeListener(new MetaDataListener()
		{

			@Override
			public void metaDataChanged(MetaDataEvent ev)
			{

				pollingModeChanged(ev);
			}
		});
		// The feature is published here unconditionally, but publishFeatures runs right after in
		// setupUIFeatures and resets this according to isChair.
		broker.setFeaturePublished(pollingModeFeature, true);
	}

	private void pollingModeChanged(MetaDataEvent evt)
	{

		Short newValue = (Short) evt.getNewValue();
		// Clearing the type in the UI sets the model to mode 0.
		if (newValue == null)
			model.setPollingMode((short) 0);
		else
			model.setPollingMode(newValue);
	}

	private void setPollModeValues()
	{

		pollingModeFeature.setValueText(NO_MODE, null);
		pollingModeFeature.setValueText((short) 1,
						i18n.getString(StringsProperties.POLLINGMODULE_YESNOMENU));
		pollingModeFeature.setValueText((short) 2,
						i18n.getString(StringsProperties.POLLINGMODULE_ATOCMENU));
		pollingModeFeature.setValueText((short) 3,
						i18n.getString(StringsProperties.POLLINGMODULE_ATODMENU));
		pollingModeFeature.setValueText((short) 4,
						i18n.getString(StringsProperties.POLLINGMODULE_ATOEMENU));
	}

	@Override
	public void setupUI()
	{

		if (PollingProtocol.DEBUG.show())
			log.message("Polling.setupUI()");

		// In playback no features, group listeners, stats listener or dialog are created; the
		// response translator is still set up below in both cases.
		if (!model.isPlaying())
		{
			setupUIFeatures();
			setupPropertyChangeListeners();
			registerStatsModelListener();
			// Create the stats dialog
			stats =
				new SummaryDialog(parentProvider.getDialogParent(),
					clientProvider.get().getClientList(), i18n.
									getString(StringsProperties.POLLINGMODULE_SUMMARYTITLE), imps);
			stats.addImageAccessibilityListener(this);
		}
		else
		{
			if (PollingProtocol.DEBUG.show())
				log.
								message("We are in playback mode, we don't need to show any of the UI features.");
		}

		responseTranslatorProvider.get().setup();

	} /* setupUI() */

	@Override
	public void cleanupUI()
	{

		// The translator is cleaned up in both modes. Summary features are only unpublished,
		// because they are never removed from summaryData.
		responseTranslatorProvider.get().cleanup();

		// Unpublish the summary features
		if (broker != null)
		{
			for (NumericFeature<Integer> feature : summaryData.values())
			{
				broker.setFeaturePublished(feature, false);
			}
		}

	} /* cleanupUI() */

	@Override
	public void detach()
	{

		// This mirrors setupUI: listeners and the dialog are torn down only when they were
		// created, that is, outside playback.
		if (!model.isPlaying())
		{
			Client client = clientProvider.get();
			ClientList clients = client.getClientList();

			clients.removePropertyChangeListener("chair",
							chairListener);
			clients.removeGroupPropertyChangeListener(
							"pollingVisible",
							visibilityChangeListener);
			clients.removeGroupPropertyChangeListener(
							"pollingLocked", lockedChangeListener);
			clients.removeGroupPropertyChangeListener(
							"pollingMode", modeListener);
			clients.removeClientPropertyChangeListener(
							"pollingValue", responseListener);

			for (PollingType pt : factory.getAllTypes())
				pt.cleanup();
			statsModel.cleanup();
			// Dialog teardown runs on the Swing thread. The finally block clears stats even if
			// dispose or cleanup throws, so onAccessChange then sees no dialog.
			swingRunner.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{

					try
					{
						stats.removeImageAccessibilityListener(PollingModule.this);
						stats.dispose();
						stats.cleanup();
					}
					finally
					{
						stats = null;
					}
				}
			});
		}
	}

	@Override
	public void stop()
	{

	} /* stop() */

	/**
	 * Getter for the Statistics dialog
	 * 
	 * @return The statistics dialog associated with polling
	 */
	public SummaryDialog getStatsDialog()
	{

		return this.stats;
	}

	private void handlePollingModeChanged(Short newMode)
	{

		// A group mode of 2 sets the model and the feature to 2; a mode of 0 or null sets the
		// model to 0 and the feature to NO_MODE.
		if (newMode != null && newMode != 0)
		{
			model.setPollingMode(newMode);
			pollingModeFeature.setValue(newMode);
		}
		else
		{
			model.setPollingMode((short) 0);
			pollingModeFeature.setValue(null);
		}
		// The stats are refreshed because a new poll type changes which summary features apply.
		statsModel.requestStatsUpdate();

	}

	private void handlePollingLockedChange(PropertyChangeEvent e)
	{

		// Only the local client's group is applied. A null new value is ignored, so the previous
		// lock state stays in place.
		if (utils.isMyGroup(clientProvider.get(), (ClientGroup) e.getSource()))
		{
			Boolean locked = (Boolean) e.getNewValue();
			if (locked != null)
			{
				model.setPollingLock(locked);
				lockFeature.setValue(locked);
			}
		}
	}

	private void handlePollingVisibleChange(PropertyChangeEvent e)
	{

		// Only the local client's group is applied. A null new value is ignored, so the previous
		// visibility stays in place.
		if (utils.isMyGroup(clientProvider.get(), (ClientGroup) e.getSource()))
		{
			Boolean visible = (Boolean) e.getNewValue();
			if (visible != null)
			{
				model.setPollingVisible(visible);
				visibilityFeature.setValue(visible);
			}
		}
	}

	@Override
	public void onAccessChange()
	{

		// Publishing to the whiteboard is enabled only while the summary dialog exists and the
		// whiteboard it publishes to takes images.
		boolean publish = stats != null && model.canPublish(stats.publishAPI);
		// The model and the publish feature's enabled state are kept in step from the same
		// computed value.
		model.setPublishable(publish);
		publishFeature.setEnabled(publish);

	}
}
