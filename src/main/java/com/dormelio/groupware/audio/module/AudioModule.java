/*
 * Wires an audio bean into the feature broker, the session's client list, the conferencing engine
 * and the Imps API registry. The host drives the lifecycle. start creates the bean and registers
 * the engine commands. attach joins the bean to the client, listens for chair, talker-limit and
 * session-label changes, and provides the AudioAPI and FollowTheSpeakerAPI. setupUI builds and
 * publishes the features, and cleanupUI, detach and stop unwind these steps. start must run before
 * attach and setupUI, because both use the bean. Telephony state is read from the tracked
 * TelephonyAPI, and updateTelephonyUI, run on the Swing thread, enables or disables the local
 * audio controls from it.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * AudioModule is the user interface component for the audio functions of the
 * collaboration client. The talk button, the level sliders and meters and the
 * audio mode items are the bean's features; the module adds the audio setup,
 * gain and volume, device, moderator and preference features, the audio
 * permission, the engine commands and the audio APIs.
 */
@Singleton
public class AudioModule extends AbstractClientModule
   implements ConnectionListener, PropertyChangeListener, ModulePublisherInfo, PlaybackTimeListener
{
   /**
    * Used as the module name, as the name handed to the follow-the-speaker API, and as the module
    * of the audio permission feature.
    */
   private static final String MODULE_NAME = "Audio";

   // Features of the module
   private ActionFeature adjustMikeGainDown = null;
   private ActionFeature adjustMikeGainUp = null;
   private ActionFeature adjustSpkrVolumeDown = null;
   private ActionFeature adjustSpkrVolumeUp = null;
   private ActionFeature selectInput = null;
   private ActionFeature selectOutput = null;
   private ActionFeature setMaxTalkers = null;
   private ActionFeature setUpAudio = null;
   private ComponentFeature microphoneSettingsFeature = null;
   private ComponentFeature speakerSettingsFeature = null;

   /**
    * Null until a TelephonyAPI is found; every telephony check below then answers false and
    * getAudioMode answers 0.
    */
   private TelephonyAPI telephony = null;

   private AudioBean bean = null;

   private Client client = null;
   private ClientList clients = null;
   /**
    * Remembers the last published state of the set-max-talkers item, so exposeMaxTalkersUI can
    * skip repeats and updateFeatures can publish it later.
    */
   private boolean exposingMaxTalkersUI = false;
   private boolean exposingMikeBoostUI = false;
   /**
    * Starts at 6, the same default propertyChange uses when the session has no
    * audioMaxVOIPTalkersLimit; the item is offered to the chair only while this is above 1.
    */
   private int maxTalkersLimit = 6;

   private I18n i18n = I18n.create(this);

   private Provider<MicrophoneSettingsPrefsPanel> microphoneSettingsPrefsPanelProvider;
   private Provider<SpeakerSettingsPrefsPanel> speakerSettingsPrefsPanelProvider;

   private Provider<AudioBean> beanProvider;

   private AudioAPI audioAPI;

   private AudioPublisher msgPublisher;

   private FeatureBroker broker;
   private ClientProvider clientProvider;
   private Preferences preferences;
   private Imps imps;
   private ConferencingEngine confEngine;
   private Provider<TransmitAudioCmd> transmitAudioCmd;
   private Provider<StopAudioCmd> stopAudioCmd;
   private Provider<SetMaximumTalkersCmd> setMaximumTalkersCmd;
   private PermissionFeatureFactory permissionFeatureFactory;
   private FollowTheSpeakerAPIImpl followTheSpeakerAPI;

   /**
    * Tracks TelephonyAPI providers as they come and go in the Imps registry.
    */
   private final ImpsAvailableListener<TelephonyAPI> telephonyListener = new ImpsAvailableListener<TelephonyAPI>()
   {
      public void available(TelephonyAPI instance)
      {
         setTelephonyAPI(instance);
      }

      public void removed(TelephonyAPI instance)
      {
         // Only the removal of the instance now in use clears the field; removing any other
         // provider leaves the current one in place.
         if (telephony == instance)
            setTelephonyAPI(null);
      }
   };

   private final ClientListener myClientListener = new ClientListener()
   {
      public void onRemoveClient(ClientEvent e)
      {
      }

      // Only the local client gets the audioFloor listener, so talk-enabled messages are sent for
      // this user's own floor changes only.
      public void onAddClient(ClientEvent e)
      {
         if (e.isMe()) {
            clients.getMyClient().addPropertyChangeListener("audioFloor",
                  new PropertyChangeListener() {

               public void propertyChange(PropertyChangeEvent evt) {
                  sendAudioEnabledStatusUpdateMessage((Boolean)evt.getOldValue(), (Boolean)evt.getNewValue());
               }
            });
         }
      }
   };

	/**
	 * Create a new AudioModule object.
	 */
	public AudioModule()
	{
		// Registered at construction, before any injection or lifecycle call.
		VersionManager.getInstance().registerComponent(this);
	}

	@Inject
   public void initAudioBean(Provider<AudioBean> provider)
   {
      this.beanProvider = provider;
   }

	@Inject
   public void initAudioPublisher(AudioPublisher publisher)
   {
      this.msgPublisher = publisher;
   }

   @Inject
   public void initFeatureBroker(FeatureBroker broker)
   {
      this.broker = broker;
   }

   @Inject
   public void initClientProvider(ClientProvider cp)
   {
      this.clientProvider = cp;
   }

   @Inject
   public void initPreferences(Preferences preferences)
   {
      this.preferences = preferences;
   }

   @Inject
   public void initImps(Imps imps)
   {
      this.imps = imps;
   }

   @Inject
   public void initConferencingEngine(ConferencingEngine ce)
   {
      this.confEngine = ce;
   }

   /**
    * The command providers, not instances, are handed to the engine in start.
    */
   @Inject
   public void initCommands(Provider<TransmitAudioCmd> transmit, Provider<StopAudioCmd> stop,
         Provider<SetMaximumTalkersCmd> maxTalkers)
   {
      this.transmitAudioCmd = transmit;
      this.stopAudioCmd = stop;
      this.setMaximumTalkersCmd = maxTalkers;
   }

   @Inject
   public void initPermissionFeatureFactory(PermissionFeatureFactory factory)
   {
      this.permissionFeatureFactory = factory;
   }

   @Inject
   public void initPrefsPanels(Provider<MicrophoneSettingsPrefsPanel> microphone,
         Provider<SpeakerSettingsPrefsPanel> speaker)
   {
      this.microphoneSettingsPrefsPanelProvider = microphone;
      this.speakerSettingsPrefsPanelProvider = speaker;
   }

   @Inject
   public void initFollowTheSpeakerAPI(FollowTheSpeakerAPIImpl api)
   {
      this.followTheSpeakerAPI = api;
   }

	public String getNameOfModule()
	{
		return MODULE_NAME;
	}

	/**
	 * Returns the name to be used for this module.
	 */
	public String getDisplayNameOfModule()
	{
		return i18n.getString(StringsProperties.AUDIOMODULE_MODULETITLE);
	}

	/**
	 * Returns the icon associated with this module.
	 */
	public Icon getModuleIcon()
	{
		return i18n.getIcon("AudioModule.audioToolIcon");
	}

	/**
	 * The key prefix of the module's preferences.
	 */
	public String getPrefix()
	{
		// The fully qualified class name, so the keys read in attach and written in detach are the
		// same.
		return getClass().getName();
	}

	public Preferences getPreferences()
	{
		return preferences;
	}

	/**
	 * Creates the bean, which makes its own features, and registers the commands that map to the
	 * module.
	 */
	public void start()
	{
		// The bean must exist and know its module before the engine commands are registered, and
		// before attach or setupUI touch it.
		bean = beanProvider.get();
		bean.setModule(this);
		bean.start();

		confEngine.registerCommand(transmitAudioCmd);
		confEngine.registerCommand(stopAudioCmd);
		confEngine.registerCommand(setMaximumTalkersCmd);
	}

	/**
	 * Hooks the bean up to the session's client, restores the audio preferences (which starts the
	 * audio engine) and provides the audio APIs.
	 */
	public void attach()
	{
		// The client comes from the provider at attach time, so each attach binds to the current
		// session's client.
		client = clientProvider.get();
		bean.setClient(client);
		client.addConnectionListener(this);
		clients = client.getClientList();

		// start listening for chair changes
		clients.addPropertyChangeListener("chair", this);

		// start listening for VOIP maximum talkers changes
		clients.addPropertyChangeListener("audioMaxVOIPTalkersLimit", this);

		// start listening for session name changes
		clients.addPropertyChangeListener("Label.session", this);

		clients.addClientListener(myClientListener);

		// The bean's provider is registered before its preferences are loaded and before it is
		// told the module is installed.
		bean.registerProvider();
		bean.loadPreferences(getPrefix(), preferences);
		bean.moduleInstalled(this);

		// Wraps the current bean and is kept in a field so that detach revokes exactly the
		// instance provided here.
		audioAPI = new AudioAPIImpl(bean);
		imps.provideAPI(AudioAPI.class, audioAPI);
		followTheSpeakerAPI.initModuleName(MODULE_NAME);
		imps.provideAPI(FollowTheSpeakerAPI.class, followTheSpeakerAPI);

		// Telephony is looked up as it becomes available; until then the telephony checks return
		// false and getAudioMode returns 0.
		imps.addImpsAvailableListener(telephonyListener, TelephonyAPI.class);
		// The listener hears only of APIs provided after it registered: the telephony module may
		// have attached first.
		TelephonyAPI provided = imps.findBest(TelephonyAPI.class);
		if (provided != null) {
			setTelephonyAPI(provided);
		}

		// The listener goes to whichever PlaybackTimeAPI is best right now; detach looks it up
		// again to remove it.
		PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
		if (playbackTimeApi != null) {
			playbackTimeApi.addPlaybackTimeListener(this);
		}
	}

	/**
	 * Features must be created before updateFeatures publishes or enables them.
	 */
	public void setupUI()
	{
		createFeatures();
		updateFeatures();
	}

	public void cleanupUI()
	{
		// Reads the feature fields filled by createFeatures, so it relies on setupUI having run.
		broker.setFeaturePublished(setUpAudio, false);
		broker.setFeaturePublished(adjustMikeGainUp, false);
		broker.setFeaturePublished(adjustMikeGainDown, false);
		broker.setFeaturePublished(adjustSpkrVolumeUp, false);
		broker.setFeaturePublished(adjustSpkrVolumeDown, false);
		broker.setFeaturePublished(selectInput, false);
		broker.setFeaturePublished(selectOutput, false);
		broker.setFeaturePublished(setMaxTalkers, false);
		bean.publishTalkButton(false);
	}

	public void detach()
	{
		// Looked up again instead of stored, so the removal goes to the API that findBest returns
		// now.
		PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
		if (playbackTimeApi != null) {
			playbackTimeApi.removePlaybackTimeListener(this);
		}
		// Clearing telephony also detaches this module's property listener from it and queues a UI
		// refresh.
		setTelephonyAPI(null);

		clients.removePropertyChangeListener("chair", this);
		clients.removePropertyChangeListener("audioMaxVOIPTalkersLimit", this);
		clients.removePropertyChangeListener("Label.session", this);
		clients.removeClientListener(myClientListener);
		client.removeConnectionListener(this);

		// The bean is told of the uninstall before its settings are written under the module's
		// prefix.
		bean.moduleUninstalled(this);
		bean.savePreferences(getPrefix(), preferences);

		// Withdraws the APIs published in attach.
		imps.revokeAPI(AudioAPI.class, audioAPI);
		imps.revokeAPI(FollowTheSpeakerAPI.class, followTheSpeakerAPI);
	}

	public void stop()
	{
		bean.close();
	}

	private void createFeatures()
	{
		// Each action feature has a path under /audio and a listener that forwards the action to
		// the bean.
		setUpAudio = broker.createActionFeature(this, "/audio/setUpAudio",
				i18n.getString(StringsProperties.AUDIOMODULE_SETUPAUDIO), null);
		setUpAudio.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				bean.setUpAudio();
			}
		});

		// Mic gain steps down by a factor below 1 (0.9) and up by one above 1 (1.1); speaker
		// volume likewise.
		adjustMikeGainDown = broker.createActionFeature(this, "/audio/adjustMikeGainDown",
				i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINDOWN), null);
		adjustMikeGainDown.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				// The two boolean arguments are passed as false by both mic gain steps.
				bean.adjustLocalMikeGain(0.9f, false, false);
			}
		});

		adjustMikeGainUp = broker.createActionFeature(this, "/audio/adjustMikeGainUp",
				i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINUP), null);
		adjustMikeGainUp.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				bean.adjustLocalMikeGain(1.1f, false, false);
			}
		});

		adjustSpkrVolumeDown = broker.createActionFeature(this, "/audio/adjustSpkrVolumeDown",
				i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEDOWN), null);
		adjustSpkrVolumeDown.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				// Speaker volume uses the same 0.9 and 1.1 factors as the microphone, without the
				// extra flags.
				bean.adjustLocalSpkrVolume(0.9f);
			}
		});

		adjustSpkrVolumeUp = broker.createActionFeature(this, "/audio/adjustSpkrVolumeUp",
				i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEUP), null);
		adjustSpkrVolumeUp.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				bean.adjustLocalSpkrVolume(1.1f);
			}
		});

		selectInput = broker.createActionFeature(this, "/audio/selectInput",
				i18n.getString(StringsProperties.AUDIOMODULE_INPUTSELECT), null);
		selectInput.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				bean.selectAudioInput();
			}
		});

		selectOutput = broker.createActionFeature(this, "/audio/selectOutput",
				i18n.getString(StringsProperties.AUDIOMODULE_OUTPUTSELECT), null);
		selectOutput.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				bean.selectAudioOutput();
			}
		});

		setMaxTalkers = broker.createActionFeature(this, "/audio/setMaxTalkers",
				i18n.getString(StringsProperties.AUDIOMODULE_SETMAXTALKERS), null);
		setMaxTalkers.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				// Only the chair sees this item; see exposeMaxTalkersUI and propertyChange.
				bean.showMaxTalkersDialog();
			}
		});

		// The preference panels are made by their providers only when the preferences ask for
		// them.
		microphoneSettingsFeature = broker.createComponentFeature(this, "/audio/prefs/microphoneSettings",
				new ComponentProvider()
				{
					public Component get(ComponentFeature feature)
					{
						// The panel comes from the provider each time the broker asks for the
						// component.
						return microphoneSettingsPrefsPanelProvider.get();
					}
				}, i18n.getString(StringsProperties.MICROPHONESETTINGS_TITLE), null);
		speakerSettingsFeature = broker.createComponentFeature(this, "/audio/prefs/speakerSettings",
				new ComponentProvider()
				{
					public Component get(ComponentFeature feature)
					{
						return speakerSettingsPrefsPanelProvider.get();
					}
				}, i18n.getString(StringsProperties.SPEAKERSETTINGS_TITLE), null);

		// The audio permission is created through the shared factory under the key AudioPermission
		// and the module name.
		permissionFeatureFactory.createPermissionFeature(this, "AudioPermission", "/audio/audioPermission",
				i18n.getString(StringsProperties.AUDIOMODULE_COLUMNNAME), MODULE_NAME, i18n);
	}

	/**
	 * Publishes the features: all of them need an audio engine, the preference panels and the
	 * local controls are left out in playback, and the devices are offered only when they can be
	 * chosen.
	 */
	private void updateFeatures()
	{
		// With an engine during playback, only the speaker volume steps, output selection (when
		// supported) and the two preference panels are offered, and the talk button is hidden.
		// Without an engine, none of the audio action features are published.
		boolean haveEngine = AudioEngine.getInstance(bean.getAppFrame()) != null;
		boolean live = !bean.isPlayback();

		broker.setFeaturePublished(setUpAudio, haveEngine && live);
		broker.setFeaturePublished(adjustMikeGainUp, haveEngine && live);
		broker.setFeaturePublished(adjustMikeGainDown, haveEngine && live);
		broker.setFeaturePublished(adjustSpkrVolumeUp, haveEngine);
		broker.setFeaturePublished(adjustSpkrVolumeDown, haveEngine);
		broker.setFeaturePublished(selectInput, haveEngine && live && bean.isInputDeviceSelectionSupported());
		broker.setFeaturePublished(selectOutput, haveEngine && bean.isOutputDeviceSelectionSupported());
		// The preference panels depend on the engine alone, not on playback.
		if (haveEngine) {
			broker.addFeature(microphoneSettingsFeature);
			broker.addFeature(speakerSettingsFeature);
		}
		// Independent of the engine: it mirrors the chair state already recorded, even if that was
		// recorded before the features existed.
		broker.setFeaturePublished(setMaxTalkers, exposingMaxTalkersUI);
		bean.publishTalkButton(live);
		// Runs last, so telephone mode can disable features that were just published.
		updateTelephonyUI();
	}

	protected void sendAudioEnabledStatusUpdateMessage(Boolean oldValue, Boolean newValue) {
		// Nothing is sent when the new value is null; true sends talk-enabled and false sends
		// talk-disabled.
		if ((oldValue != newValue) && newValue != null) {
			if (newValue) {
				msgPublisher.sendTalkEnabledMessage();
			} else {
				msgPublisher.sendTalkDisabledMessage();
			}
		}
	}

	public void connectionStatusChanged(ConnectionEvent e)
	{
		// Only action code 2 counts as connected; every other action withdraws the max-talkers
		// item.
		final boolean connected = e.getAction() == 2;

		// On disconnect the moderator max-talkers item is withdrawn on the Swing thread.
		if (!connected) {
			// Queued on the Swing thread, because connection events may arrive on another thread
			// and the item's state is shared with propertyChange.
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run()
				{
					exposeMaxTalkersUI(false);
				}

			});
		}

		// Every connection event, connect or not, refreshes the telephony-dependent controls.
		SwingRunnerSupport.invokeLater(new Runnable() {
			public void run()
			{
				updateTelephonyUI();
			}

		});
	}

	/**
	 * Before setupUI, setMaxTalkers is null and only the flag changes. updateFeatures then
	 * publishes the item from that flag. For example, a chair change before setupUI sets the flag
	 * to true, and setupUI later publishes the item.
	 */
	private void exposeMaxTalkersUI(boolean expose)
	{
		// Idempotent, so the item is published or withdrawn only on a real change.
		if (expose == exposingMaxTalkersUI) return;

		exposingMaxTalkersUI = expose;

		if (setMaxTalkers != null)
			broker.setFeaturePublished(setMaxTalkers, expose);
	}

	/**
	 * Asks the panel provider for the panel each time the visibility of the boost setting changes.
	 */
	public void exposeMikeBoostUI(boolean expose)
	{
		// The flag is updated only after the panel call, so a failing call leaves it unchanged and
		// the next call retries.
		if (expose == exposingMikeBoostUI) return;

		microphoneSettingsPrefsPanelProvider.get().setMicrophoneBoostSettingVisible(expose);

		exposingMikeBoostUI = expose;
	}

	/*
	 * The bean enables and disables the gain and volume steps as the levels reach their limits.
	 */

	void enableAdjustMicLevelUpMenuItem()
	{
		setEnabled(adjustMikeGainUp, true);
	}

	void disableAdjustMicLevelUpMenuItem()
	{
		setEnabled(adjustMikeGainUp, false);
	}

	void enableAdjustMicLevelDownMenuItem()
	{
		setEnabled(adjustMikeGainDown, true);
	}

	void disableAdjustMicLevelDownMenuItem()
	{
		setEnabled(adjustMikeGainDown, false);
	}

	void enableAdjustSpeakerLevelUpMenuItem()
	{
		setEnabled(adjustSpkrVolumeUp, true);
	}

	void disableAdjustSpeakerLevelUpMenuItem()
	{
		setEnabled(adjustSpkrVolumeUp, false);
	}

	void enableAdjustSpeakerLevelDownMenuItem()
	{
		setEnabled(adjustSpkrVolumeDown, true);
	}

	void disableAdjustSpeakerLevelDownMenuItem()
	{
		setEnabled(adjustSpkrVolumeDown, false);
	}

	/**
	 * Features are made in setupUI; the bean may report levels before that.
	 */
	private static void setEnabled(ActionFeature feature, boolean enabled)
	{
		if (feature != null)
			feature.setEnabled(enabled);
	}

	/**
	 * Answers 0 when telephony or the client list is missing, or when the address is -32767.
	 * Otherwise it answers telephony's mode for that address, which isTelephoneMode compares with
	 * 2 and isVoIPMode with 1.
	 */
	protected int getAudioMode(short address)
	{
		int mode = 0;
		if (telephony == null) return mode;
		if (clients == null) return mode;
		if (address != -32767) {
			mode = telephony.getAudioMode(address);
		}
		return mode;
	}

	protected ClientList getClients()
	{
		return clients;
	}

	public TelephonyAPI getTelephonyAPI()
	{
		return telephony;
	}

	/**
	 * Moves this module's property listener from the old API to the new one, so events from a
	 * replaced API stop arriving. The UI refresh is queued because callers include Imps callbacks
	 * and detach, which may not run on the Swing thread.
	 */
	private void setTelephonyAPI(TelephonyAPI api)
	{
		if (telephony != null) {
			telephony.removePropertyChangeListener(this);
		}
		telephony = api;
		if (telephony != null) {
			telephony.addPropertyChangeListener(this);
		}
		SwingRunnerSupport.invokeLater(new Runnable() {
			public void run()
			{
				updateTelephonyUI();
			}
		});
	}

	protected boolean isTelephoneMode()
	{
		if (clients == null) return false;
		short myAddr = clients.getMyAddress();
		return 2 == getAudioMode(myAddr);
	}

	/**
	 * A phone number of only spaces counts as not configured: "  " trims to length 0 and gives
	 * false.
	 */
	protected boolean isTelephonyConfigured()
	{
		if (telephony == null) return false;
		String phone = telephony.getParticipantTelephone();
		if (phone == null) return false;
		return phone.trim().length() > 0;
	}

	protected boolean isTelephonyConnected()
	{
		if (telephony == null) return false;
		return telephony.isConnected();
	}

	protected boolean isTelephonyEnabled()
	{
		if (telephony == null) return false;
		return telephony.isEnabled();
	}

	protected boolean isVoIPMode()
	{
		if (clients == null) return false;
		short myAddr = clients.getMyAddress();
		return 1 == getAudioMode(myAddr);
	}

	/**
	 * Handles four kinds of events: chair and talker-limit changes from the client list,
	 * TelephonyAPI-prefixed properties from the tracked telephony API, and session label changes.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();
		if (prop.equals("chair")) {
			Chair chair = ChairProtocol.getChair(clients);
			// Offered only to the chair and only when more than one talker is allowed.
			exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
		} else if (prop.equals("audioMaxVOIPTalkersLimit")) {
			// A limit of 1 hides the item even from the chair; a missing property gives 6, which
			// shows it.
			maxTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);
			Chair chair = ChairProtocol.getChair(clients);
			exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
		} else if (prop.startsWith("TelephonyAPI.")) {
			// Telephony changes only trigger a control refresh, queued on the Swing thread.
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run()
				{
					updateTelephonyUI();
				}
			});
		} else if (prop.equals("Label.session")) {
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run()
				{
					updateTelephonyUI();
				}
			});
		}
	}

	/**
	 * Playback mutes the bean while it is not playing in real time.
	 */
	public void setLinearity(PlaybackTimeListener.Linearity linearity)
	{
		// Playback events may arrive before start creates the bean.
		if (bean != null) {
			// REALTIME unmutes the bean; every other linearity mutes it.
			bean.setMuted(linearity != PlaybackTimeListener.Linearity.REALTIME);
		}
	}

	public void resetSession()
	{
	}

	/**
	 * Called on the Swing thread from every queued refresh above, and directly from
	 * updateFeatures.
	 */
	private void updateTelephonyUI()
	{
		boolean inTelephoneMode = isTelephoneMode();
		JinxServerProps.get(clients, "Label.session");

		// setUpAudio stands in for all the action features, since createFeatures makes them
		// together. Every action feature except setMaxTalkers is enabled unless the local client
		// is in telephone mode.
		if (setUpAudio != null) {
			setUpAudio.setEnabled(!inTelephoneMode);
			adjustMikeGainUp.setEnabled(!inTelephoneMode);
			adjustMikeGainDown.setEnabled(!inTelephoneMode);
			adjustSpkrVolumeUp.setEnabled(!inTelephoneMode);
			adjustSpkrVolumeDown.setEnabled(!inTelephoneMode);
			selectInput.setEnabled(!inTelephoneMode);
			selectOutput.setEnabled(!inTelephoneMode);
		}

		// The bean refreshes its own telephony-dependent controls, such as the talk button, after
		// the module's features.
		if (bean != null) bean.updateTelephonyUI();
	}
}
