package com.dormelio.groupware.player.module;

import com.dormelio.classroom.client.app.Application;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.moduleloading.LoadingStatusListener;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.QuitQueryAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.URLFillErrorEvent;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This module handles downloading and playing of stored classroom recordings
 * .vcr files via the command line or GUI.
 */
public class PlayerModule extends AbstractClientModule implements URLFillErrorListener, ModulePublisherInfo {
    /**
     * Key of the setting that says whether leaving needs confirmation.
     */
    private static final String PREF_CONFIRM_LEAVING = "com.dormelio.groupware.online.module.OnlineModule.confirmLeaving";

    /**
     * Flag for simple obfuscation of user names, for privacy concerns.
     */
    public static final boolean SIMPLE_OBFUSCATE = true;

    /**
     * feature path to the Controls feature.
     */
    private static final String CONTROLS_FEATURE_PATH = "/player/controls";

    /**
     * feature path to the Skip Ahead feature.
     */
    private static final String SKIP_NEXT_FEATURE_PATH = "/player/skipNext";

    // ///////////////
    // the player's feature constants
    // ///////////////

    /**
     * feature path to the Skip Back feature.
     */
    private static final String SKIP_PREV_FEATURE_PATH = "/player/skipPrev";

    /**
     * feature path to the Show Index feature.
     */
    private static final String SHOW_INDEX_FEATURE_PATH = "/player/showIndex";

    /**
     * feature path to the slider (actually it contains the slider and start
     * time label).
     */
    private static final String SLIDER_FEATURE_PATH = "/player/slider";

    /**
     * feature path to the non-linearity indicator feature.
     */
    private static final String NONLINEAR_FEATURE_PATH = "/player/nonlinear";

    /**
     * feature path to the Play button feature.
     */
    private static final String PLAY_FEATURE_PATH = "/player/play";

    /**
     * feature path to the Pause button feature.
     */
    private static final String PAUSE_FEATURE_PATH = "/player/pause";

    private I18n i18n = null;
    private Imps imps = null;
    private PlayerModel model = null;
    private Logger log = null;
    private ConnectionProviderImpl connectionProvider = null;
    private FeatureBroker broker = null;
    private ConferencingEngine confEngine = null;
    private Provider<PausePlaybackCmd> pausePlaybackProvider = null;
    private Provider<StartPlaybackCmd> startPlaybackProvider = null;
    private Provider<StopPlaybackCmd> stopPlaybackProvider = null;
    private WaitingStatusModel waitingModel = null;
    private ApplicationProperties args = null;
    private Frame parent = null;
    private LoadingStatus loadingStatus;

    private EnumeratedFeature<PlayerModel.STATE> controlsFeature = null;

    private ActionFeature skipNextFeature = null;
    private ActionFeature skipPreviousFeature = null;
    private ActionFeature showIndexFeature = null;
    private ComponentFeature sliderFeature = null;
    private BooleanFeature nonlinearFeature = null;
    private ActionFeature playFeature = null;
    private ActionFeature pauseFeature = null;

    private ActionFeatureListener skipPreviousListener = null;
    private ActionFeatureListener skipNextListener = null;
    private ActionFeatureListener showIndexListener = null;
    private MetaDataListener controlsChangeListener = null;
    private PlaybackSliderModel sliderModel;

    // the url to the vcr file and variables
    private URL url = null; // URL of playback file to load - set externally

    private TimeAPI timeApi = new TimeAPI();

    /**
     * Memory of the last skip, used to step through entries on quick repeated presses.
     */
    private long lastSkipTime = 0;
    private int lastSkipIndex = Integer.MIN_VALUE;

    // the object that connects to and plays the classroom
    private PlaybackClient client = null;
    private boolean playerArgSupplied = false;
    private boolean playOnce = false;

    private Provider<ChooseVCR> chooseVCRProvider = null;

    private PlayerIndexUtils indexUtils = null;

    private Provider<DownloadErrorDialog> errDialogProvider = null;
    private Provider<SliderView> sliderViewProvider = null;
    private SliderView slider = null;
    /**
     * This is set while this module changes selectedIndexFeature itself, so the goto listener
     * ignores that change.
     */
    private volatile boolean suppressListener = false;

    private ConnectionListener connectionListener = null;

    private PlayerStateChangeListener stopListener = null;
    private PlayerStateChangeListener playingListener = null;
    private PlayerStateChangeListener pauseListener = null;
    private PlayerStateChangeListener ffwdListener = null;
    private PlayerStateChangeListener seekListener = null;
    private PlayerStateChangeListener skipEnableListener = null;
    private WaitingStatus waitingStatus = null;
    private Provider<IndexDialog> indexDialogProvider = null;
    private SwingRunner runner = null;
    private ContentCaptureProvider contentCaptureProvider;
    private Application application;

    // Screen navigation
    private ListFeature<VCRFile.IndexEntry> listIndexFeature;
    private ActionFeature gotoIndexFeature;
    private ValueFeature<VCRFile.IndexEntry> selectedIndexFeature;
    /**
     * The last index entry the slider listener acted on.
     */
    private int lastIdx;
    // index cleanup
    private FilteredIndexProvider indexProvider = null;

    /**
     * The inverse of the confirm-leaving preference; true skips the confirmation.
     */
    private boolean dontAskStatus = false;
    private Preferences preferences;

    /**
     * Creates an object to represent the Player module. The {@link ComponentRegistrar}
     * is used to register this module with the Guice injection container.
     * 
     * @param registrar component registrar
     */
    @Inject 
	public PlayerModule(ComponentRegistrar registrar) {
		// Registration happens in the constructor, before Guice calls any of the @Inject methods
		// below.
		registrar.registerComponent(this);
	}


    /**
     * Injects the localization object through Guice.
     * @param loc the loc to set.
     */
    @Inject
    public void initI18n(I18n loc) {
        i18n = loc;
    }

    /**
     * Injects the {@link SwingRunner} through Guice.
     * @param r the r to set.
     */
    @Inject
    public void initSwingRunner(SwingRunner r) {
        runner = r;
    }

    /**
     * Injects the playback model through Guice.
     * @param m the m to set.
     */
    @Inject
    public void initPlayerModel(PlayerModel m) {
        model = m;
    }

    /**
     * Injects the current feature broker through Guice.
     * 
     * @param fb the feature broker to set.
     */
    @Inject
    public void initFeatureBroker(FeatureBroker fb) {
        broker = fb;
    }

    /**
     * Injects the dialog parent through Guice.
     * 
     * @param p the dialog parent provider to get the parent from.
     */
    @Inject
    public void initDialogParentProvider(DialogParentProvider p) {
        parent = p.getDialogParent();
    }

    /**
     * Injects the application properties as supplied on the command line or in a
     * properties file through Guice.
     * 
     * @param args the application properties to set.
     */
    @Inject
    public void initApplicationProperties(ApplicationProperties args) {
        this.args = args;
    }

    /**
     * Injects the connection provider through Guice.
     * 
     * @param cpi the connection provider to set.
     */
    @Inject
    public void initConnectionProvider(ConnectionProviderImpl cpi) {
        connectionProvider = cpi;
    }

    /**
     * Injects the current IMPs service through Guice.
     * 
     * @param imps the IMPs service.
     */
    @Inject
    public void initImps(Imps imps) {
        this.imps = imps;
    }

    /**
     * Injects the conference engine used to handle server commands through
     * Guice.
     * 
     * @param ce the conferencing engine to set.
     */
    @Inject
    public void initConferenceEngine(ConferencingEngine ce) {
        confEngine = ce;
    }

    /**
     * Injects the system logging object through Guice.
     * 
     * @param log the logger to set.
     */
    @Inject
    public void initLogger(Logger log) {
        this.log = log;
    }

    /**
     * Injectes the contributor for the overall loading state of the app
     */
    @Inject
    public void initLoadingStatus(LoadingStatus loadingStatus) {
        this.loadingStatus = loadingStatus;
    }

    /**
     * Injects the model being used by the wait dialog through Guice.
     * 
     * @param m the model to set.
     */
    @Inject
    public void initWaitingStatusModel(WaitingStatusModel m) {
        waitingModel = m;
    }

    /**
     * Injects a provider of dialogs to show a list of known indexes in navigation of VCR files.
     * 
     * @param idp the provider to set
     */
    @Inject
    public void initIndexDialogProvider(Provider<IndexDialog> idp) {
        indexDialogProvider = idp;
    }

    /**
     * Injects a provider to ask for the URL of the file to play.
     * 
     * @param p the provider to set
     */
    @Inject
    public void initChooseVCRProvider(Provider<ChooseVCR> p) {
        chooseVCRProvider = p;
    }

    /**
     * Injects a utility object that handles playback index "filtering."
     * 
     * @param u the utility to set
     */
    @Inject
    public void initPlayerIndexUtils(PlayerIndexUtils u) {
        indexUtils = u;
    }

    /**
     * Injects a provider of an error dialog to show when an error occurs when
     * downloading the VCR file.
     * 
     * @param p the provider to set
     */
    @Inject
    public void initDownloadErrorDialogProvider(Provider<DownloadErrorDialog> p) {
        errDialogProvider = p;
    }

    /**
     * Injects a provider of a slider view component that will present a
     * draggable slider position that represents the current playback position
     * and allows the user to seek in the playback.
     * 
     * @param p the provider to set
     */
    @Inject
    public void initSliderViewProvider(Provider<SliderView> p) {
        sliderViewProvider = p;
    }

    /**
     * Injects the underlying data model for use with the slider view component
     * that will present a draggable slider position that represents the current
     * playback position and allows the user to seek in the playback.
     * 
     * @param m the model to set
     */
    @Inject
    public void initSliderModel(PlaybackSliderModel m) {
        sliderModel = m;
    }

    /**
     * Injects the {@link ContentCaptureProvider} used to decide if data
     * channels should be echoed during playback.
     * 
     * @param contentCaptureProvider the {@link ContentCaptureProvider} to
     *            service the echo functions during playback.
     */
    @Inject
    public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider) {
        this.contentCaptureProvider = contentCaptureProvider;
    }

    /**
     * Injects a set of providers for commands that enable the player to
     * communicate with the playback session.
     * 
     * @param pausePlayback the provider of the command object to pause playback
     * @param startPlayback the provider of the command object to start playback
     * @param stopPlayback the provider of the command object to stop playback
     */
    @Inject
    public void initPlayerCommandProviders(Provider<PausePlaybackCmd> pausePlayback, Provider<StartPlaybackCmd> startPlayback,
                    Provider<StopPlaybackCmd> stopPlayback) {
        pausePlaybackProvider = pausePlayback;
        startPlaybackProvider = startPlayback;
        stopPlaybackProvider = stopPlayback;
    }

    /**
     * Injects the application so that it can be shut down when the user is
     * playing one file only and the playback is stopped.
     * 
     * @param application the application
     */
    @Inject
    public void initApplication(Application application) {
        this.application = application;
    }
    

    private PropertyChangeListener	prefsListener = new PropertyChangeListener()
    {
	public void propertyChange(PropertyChangeEvent e)
	{
	    preferenceChange(e);
	}
    };

    @Inject
    public void initPreferences(Preferences prefs) {
	preferences = prefs;
    }
    

    /**
     * Start the Module
     */
    @Override
    public void start() {

        // checkArguments runs first and can throw, in which case no client is created and no APIs
        // are provided.
        if (!checkArguments(args) && PlayerDebug.PLAYER.show()) {
            log.message("Not all information for the player was provided.  We will need to request this information.");
        }
        // attach() adds the connection listener to this client, so start() must have run before
        // attach().
        client = new PlaybackClient();
        connectionProvider.initConnection(client);
	imps.provideAPI(PlaybackTimeAPI.class, timeApi);

	preferences.addSettingChangeListener(PREF_CONFIRM_LEAVING, prefsListener);
	// A missing setting counts as true, so leaving is confirmed unless the user opted out.
	boolean confirmLeavingPreference =
	    preferences.getBooleanSetting(PREF_CONFIRM_LEAVING, Boolean.TRUE);
	dontAskStatus = ! confirmLeavingPreference;

	setQuitQueryAPI();
    }

    /** 
     * Get the loaded modules to link up with us
     */
    @Override
    public void attach() {
        registerCommands();
        registerConnectionListener();
    }

    private void registerConnectionListener() {
        connectionListener = new ConnectionListener() {
            /**
             * @see com.dormelio.jinx.ConnectionListener#connectionStatusChanged(com.dormelio.jinx.ConnectionEvent)
             */
            @Override
            public void connectionStatusChanged(ConnectionEvent event) throws JinxConnectionException {
                handleConnectionStatusChanged(event);
            }
        };
        client.addConnectionListener(connectionListener);
    }

    private void registerCommands() {
        confEngine.registerCommand(pausePlaybackProvider);
        confEngine.registerCommand(startPlaybackProvider);
        confEngine.registerCommand(stopPlaybackProvider);
    }
    
    /**
     * Sets up the player's features, UI components and state listeners.
     */
    @Override
    public void setupUI() {
        if (PlayerDebug.PLAYER.show()) {
            log.message("setupUI - player");
        }
        setupFeatures();
        initializeUIComponents();
        registerStopListener();
        registerPlayingListener();
        registerPauseListener();
        registerFfwdListener();
        registerSeekListener();
        registerSkipEnabledListener();
    }

    /**
     * sets up all of the player's internal features.
     */
    private void setupFeatures() {
        setupPlayFeature();
        setupPauseFeature();
        setupPlayControlsFeature();
        setupSkipPreviousFeature();
        setupSkipNextFeature();
        setupShowIndexFeature();
        setupSliderFeature();
        setupNonlinearFeature();
        setupScreenNavigation();
    }

    /**
     * sets up all of the features for screen recording navigation
     */
    private void setupScreenNavigation() {
        List<VCRFile.IndexEntry> screens = new ArrayList<VCRFile.IndexEntry>();
        listIndexFeature = broker
                .createListFeature(this, "/player/listIndexes", VCRFile.IndexEntry.class, screens, "listIndexes", null);
        gotoIndexFeature = broker.createActionFeature(this, "/player/gotoIndex", "gotoIndex", "used by the screen list combo box");
        gotoIndexFeature.addActionFeatureListener(createGotoListener());
        selectedIndexFeature = broker.createValueFeature(this, "/player/selectedIndex", false, new VCRFile.IndexEntry(),
                        "selectedIndex", "used by screen list combo box");

        // This keeps the selected screen in step with the playback position.
        sliderModel.addChangeListener(new ChangeListener() {
            /**
             * Updates the currently selected screen index as the playback
             * position changes.
             * 
             * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
             */
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                // Nothing is selected while the player is STOPPED.
                boolean playing = !model.inState(PlayerModel.STATE.STOPPED);
                if (playing) {
                    VCRFile.IndexEntry[] index = indexUtils.getFilteredIndex();
                    long curTime = sliderModel.getPlayingTime();
                    int curIdx = indexUtils.findClosest(index, curTime, sliderModel.getDuration());
                    if (curIdx >= 0 && curIdx < index.length && curIdx != lastIdx) {
                        // This is the distance from the entry in whole seconds, rounded to
                        // nearest. 59499 ms gives 59 and passes the 60 s check below; 59500 ms
                        // gives 60 and does not.
                        long dt = (Math.abs(curTime - index[curIdx].getTime()) + 500) / 1000;
                        // The selected screen follows playback only while the content capture
                        // provider is echoing data and the position is within 60 s of the entry.
                        // suppressListener marks the change as made by this module, so the goto
                        // listener does not turn it into a seek.
                        if (contentCaptureProvider != null && contentCaptureProvider.get().isEchoingData() && dt < 60) {
                            suppressListener = true;
                            selectedIndexFeature.setValue(index[curIdx]);
                            suppressListener = false;
                        }
                        // lastIdx is recorded even when the selection was not moved, so the same
                        // entry is not checked again until playback reaches another one. lastIdx
                        // starts at 0, so entry 0 causes no update here; updateIndex selects it at
                        // startup.
                        lastIdx = curIdx;
                    }
                }
            }
        });
    }

    /**
     * Creates an action feature listener that plays to the slider model the time
     * when selecting a different index/screen.
     * 
     * @return the feature created
     */
    private ActionFeatureListener createGotoListener() {
        return new ActionFeatureListener() {
            /**
             * Sets the time for the selected index/screen. When the index
             * update operation starts this is the time where the system will
             * play from.
             * 
             * <p>This listener is suppressed while the newly selected index is
             * being updated while the playback time changes.</p>
             * 
             * @see com.dormelio.framework.feature.ActionFeatureListener#actionPerformed
             */
            public void actionPerformed(ActionFeatureEvent event) {
                // Selections made by this module itself are ignored here, so setting
                // selectedIndexFeature never seeks a second time.
                if (suppressListener)
                    return;

                VCRFile.IndexEntry entry = (VCRFile.IndexEntry) event.getUserData();
                // The seek happens through the slider's desired time. The choice is then reflected
                // in selectedIndexFeature with the listener suppressed, to avoid re-entering this
                // method.
                sliderModel.setDesiredTime(entry.getTime());
                suppressListener = true;
                selectedIndexFeature.setValue(entry);
                suppressListener = false;
            }
        };
    }

    /**
     * Creates and sets up the component feature that the slider lives in. The
     * feature is published once the playback has started.
     */
    private void setupSliderFeature() {
        // The slider feature is created enabled but is published only once playback has started;
        // see startSession.
        slider = sliderViewProvider.get();
        slider.setupSlider();

        sliderFeature = broker.createComponentFeature(this, SLIDER_FEATURE_PATH, (ComponentProvider) slider,
                        i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP),
                        i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP));
        sliderFeature.setEnabled(true);
    }

    /**
     * Create and setup the Skip Back feature's properties and listener.
     */
    private void setupSkipPreviousFeature() {
        skipPreviousFeature = broker.createActionFeature(this, SKIP_PREV_FEATURE_PATH,
                        i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU),
                        i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU));
        skipPreviousFeature.setAccessibleDescription(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVTIP));
        skipPreviousFeature.setDefaultIcon(i18n.getImage(StringsProperties.PLAYERMODULE_SKIPPREVICON));
        skipPreviousFeature.setName(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU));
        skipPreviousFeature.setEnabled(true);
        setupSkipPreviousListener();
        skipPreviousFeature.addActionFeatureListener(skipPreviousListener);
        broker.addFeature(skipPreviousFeature);
    }

    /**
     * Create and setup the Skip Back feature's action listener. The action
     * listener for the skip back feature runs the {@link #skipBack()} method to
     * skip backward to the previous index in the recording.
     */
    private void setupSkipPreviousListener() {
        skipPreviousListener = new ActionFeatureListener() {
            /**
             * Run the {@link #skipBack()} method to skip backward in the running
             * playback.
             * 
             * @see com.dormelio.framework.feature.ActionFeatureListener#actionPerformed(ActionFeatureEvent)
             */
            public void actionPerformed(ActionFeatureEvent event) {
                skipBack();
            }
        };
    }

    /**
     * Create and setup the Pause button feature's properties.
     */
    private void setupPauseFeature() {
        pauseFeature = broker.createActionFeature(this, PAUSE_FEATURE_PATH, "", i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
        pauseFeature.setAccessibleDescription(i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
        pauseFeature.setEnabled(false);
        pauseFeature.setDefaultIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON));
        pauseFeature.setRolloverIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON_ROLLOVER));
        pauseFeature.setPressedIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON_PRESSED));
        pauseFeature.setDisabledIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON_DISABLED));
        pauseFeature.addActionFeatureListener(new ActionFeatureListener() {
            /**
             * Run the {@link #setPaused()} method to pause the running
             * playback.
             * 
             * @see com.dormelio.framework.feature.ActionFeatureListener#actionPerformed(ActionFeatureEvent)
             */
            public void actionPerformed(ActionFeatureEvent event) {
                setPaused();
            }
        });
    }

    /**
     * Create and setup the Play button feature's properties and listener
     */
    private void setupPlayFeature() {
        playFeature = broker.createActionFeature(this, PLAY_FEATURE_PATH, "", i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
        playFeature.setAccessibleDescription(i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
        playFeature.setEnabled(false);
        playFeature.setDefaultIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON));
        playFeature.setRolloverIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON_ROLLOVER));
        playFeature.setPressedIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON_PRESSED));
        playFeature.setDisabledIcon(i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON_DISABLED));
        playFeature.addActionFeatureListener(new ActionFeatureListener() {
            /**
             * Run the {@link #setPlaying()} method to start the playback.
             * 
             * @see com.dormelio.framework.feature.ActionFeatureListener#actionPerformed(ActionFeatureEvent)
             */
            public void actionPerformed(ActionFeatureEvent event) {
                setPlaying();
            }
        });
    }

    /**
     * Create and setup the Show Index feature's properties and listener.
     */
    private void setupShowIndexFeature() {
        showIndexFeature = broker.createActionFeature(this, SHOW_INDEX_FEATURE_PATH,
                        i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU),
                        i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));
        showIndexFeature.setAccessibleDescription(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));
        showIndexFeature.setEnabled(true);
        setupShowIndexListener();
        showIndexFeature.addActionFeatureListener(showIndexListener);
        broker.addFeature(showIndexFeature);
    }

    /**
     * Creates and publishes a boolean feature that indicates if the playback in
     * progress includes non-linearity. This can manifest as fast-forward and
     * seeking.
     */
    private void setupNonlinearFeature() {
        // This starts false; setRate sets it true for any rate above 1.
        nonlinearFeature = broker.createBooleanFeature(this, NONLINEAR_FEATURE_PATH, false, false, "nonlinear", null);
        broker.addFeature(nonlinearFeature);
    }

    /**
     * Create and setup the Show Index feature's action listener. The action
     * listener for the Show Index feature runs the {@link #handleShowIndexAction()}
     * method to display the index jump dialog.
     */
    private void setupShowIndexListener() {
        showIndexListener = new ActionFeatureListener() {
            /**
             * Run the {@link #handleShowIndexAction()} method to display the index
             * jump dialog.
             * 
             * @see com.dormelio.framework.feature.ActionFeatureListener#actionPerformed(ActionFeatureEvent)
             */
            public void actionPerformed(ActionFeatureEvent event) {
                handleShowIndexAction();
            }
        };
    }

    /**
     * Handles the "show index" operation by displaying the index jump dialog.
     * This takes care of any threading issues that might be associated with the
     * event model.
     */
    private void handleShowIndexAction() {
        // do the show on the Swing thread so it works with respect
        // to the event model (resolving any threading issues)
        runner.invokeLater(new Runnable() {
            /**
             * Initialize and show the jump to index dialog.
             */
            @Override
            public void run() {
                if (indexDialogProvider == null) {
                    return;
                }

                IndexDialog indexDialog = indexDialogProvider.get();
                indexDialog.pack();
                indexDialog.show();
            }
        });
    }

    /**
     * Create and setup the Skip Ahead feature's properties and listener.
     */
    private void setupSkipNextFeature() {
        skipNextFeature = broker.createActionFeature(this, SKIP_NEXT_FEATURE_PATH,
                        i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU),
                        i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU));
        skipNextFeature.setAccessibleDescription(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTTIP));
        skipNextFeature.setDefaultIcon(i18n.getImage(StringsProperties.PLAYERMODULE_SKIPNEXTICON));
        skipNextFeature.setName(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU));
        skipNextFeature.setEnabled(true);
        setupSkipNextListener();
        skipNextFeature.addActionFeatureListener(skipNextListener);
        broker.addFeature(skipNextFeature);
    }

    /**
     * Create and setup the Skip Ahead feature's action listener. The action
     * listener for the Skip Ahead feature runs the {@link #skipAhead()} method
     * to skip forward to the next index in the recording.
     */
    private void setupSkipNextListener() {
        skipNextListener = new ActionFeatureListener() {
            /**
             * @see com.dormelio.framework.feature.ActionFeatureListener#actionPerformed(ActionFeatureEvent)
             */
            public void actionPerformed(ActionFeatureEvent event) {
                skipAhead();
            }
        };

    }

    /**
     * Create and setup the Play controls feature. This feature represents and
     * controls the state of the player, with a text and an icon for each of
     * the displayed states. The feature is enabled and published here.
     */
    private void setupPlayControlsFeature() {
        // SEEKING is left out of the displayed states, so the controls never offer or show it.
        PlayerModel.STATE[] displayedStates = {PlayerModel.STATE.STOPPED, PlayerModel.STATE.PAUSED, PlayerModel.STATE.PLAYING,
                        PlayerModel.STATE.FAST_FWD};

        controlsFeature = broker.createEnumeratedFeature(this, CONTROLS_FEATURE_PATH, PlayerModel.STATE.class, true,
                        PlayerModel.STATE.STOPPED, displayedStates, i18n.getString(StringsProperties.PLAYERMODULE_TITLE),
                        i18n.getString(StringsProperties.PLAYERMODULE_TITLE));

        controlsFeature.setValueText(PlayerModel.STATE.STOPPED, i18n.getString(StringsProperties.PLAYERMODULE_STOPMENU));
        controlsFeature.setValueIconImage(PlayerModel.STATE.STOPPED, i18n.getImage(StringsProperties.PLAYERMODULE_STOPICON));

        controlsFeature.setValueText(PlayerModel.STATE.PLAYING, i18n.getString(StringsProperties.PLAYERMODULE_PLAYMENU));
        controlsFeature.setValueIconImage(PlayerModel.STATE.PLAYING, i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON));

        controlsFeature.setValueText(PlayerModel.STATE.FAST_FWD, i18n.getString(StringsProperties.PLAYERMODULE_FASTMENU));
        controlsFeature.setValueIconImage(PlayerModel.STATE.FAST_FWD, i18n.getImage(StringsProperties.PLAYERMODULE_FASTICON));

        controlsFeature.setValueText(PlayerModel.STATE.PAUSED, i18n.getString(StringsProperties.PLAYERMODULE_PAUSEMENU));
        controlsFeature.setValueIconImage(PlayerModel.STATE.PAUSED, i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON));

        setupControlsChangeListener();
        controlsFeature.addValueChangeListener(controlsChangeListener);

        broker.addFeature(controlsFeature);

        controlsFeature.setEnabled(true);
        broker.setFeaturePublished(controlsFeature, true);
    }

    /**
     * Creates an instance of a meta data listener that will update the playback
     * state when the value of the controls feature changes.
     */
    private void setupControlsChangeListener() {
        controlsChangeListener = new MetaDataListener() {
            /**
             * Upates the playback state in response to an event from another
             * component. <p>This can mean that the meta data is being updated
             * and set to a new value by some entity other than the
             * component.</p>
             * 
             * @see com.dormelio.framework.feature.MetaDataListener#metaDataChanged(MetaDataEvent)
             */
            @Override
            public void metaDataChanged(MetaDataEvent ev) {
                handleControlsChange(ev);
            }
        };
    }

    /**
     * Updates the state of the playback controller model based on the state
     * data provided. <p>This can mean that the meta data is being updated and
     * set to a new value by some entity other than the component.</p>
     * 
     * @param ev the object describing the state that will be changed to or the
     *            event that needs to get handled
     */
    protected void handleControlsChange(MetaDataEvent ev) {
        // The new value must be a PlayerModel.STATE; any other type throws ClassCastException.
        model.setState((PlayerModel.STATE) ev.getNewValue());
    }

    /**
     * Starts the playback session.
     */
    @Override
    public void sessionStart() {
        if (PlayerDebug.PLAYER.show()) {
            log.message("sessionStart - player");
        }
        startSession();
    }

    /**
     * Regiesters a listener to enable and disable the skip functionality based
     * on current playback state.
     */
    private void registerSkipEnabledListener() {
        skipEnableListener = new PlayerStateChangeListener() {
            /**
             * This method is called when the state of the player has changed.
             * 
             * @param newState the new state that was just set
             * @param oldState the last state that was set
             */
            @Override
            public void playerStateChanged(PlayerModel.STATE oldState, PlayerModel.STATE newState) {
                // Skipping is available in every state but STOPPED, including SEEKING and
                // FAST_FWD.
                boolean enable = (newState != PlayerModel.STATE.STOPPED);
                enableSkipAheadUI(enable);
                enableSkipBackUI(enable);
            }
        };
        model.addPlayerStateChangeListener(skipEnableListener);
    }

    /**
     * Registers a listener to update the UI based on the new state set in the
     * model. The PlayerState is a PlayerStateChangeListener that listens for
     * changes in the PlayerModel.
     */
    private void registerSeekListener() {
        seekListener = new PlayerStateChangeListener() {
            /**
             * This method is called when the state of the model is changed. In
             * this case, the pause and play buttons are disabled and the
             * classroom is played at a very high rate in order to find the
             * position passed by the user in the slider bar.
             * 
             * @param newState The new state that was just set
             * @param oldState The last state that was set
             */
            @Override
            public void playerStateChanged(PlayerModel.STATE oldState, PlayerModel.STATE newState) {
                // SEEKING is not among the controls' displayed states, so unlike the other state
                // listeners this one leaves the controls value alone. Play and pause stay disabled
                // until a later state enables them again.
                if (newState == PlayerModel.STATE.SEEKING) {
                    enablePauseUI(false);
                    enablePlayUI(false);
                    runSeekActions();
                }
            }
        };
        model.addPlayerStateChangeListener(seekListener);
    }

    /**
     * Plays the classroom at 10000 times its speed in order to find the user's
     * desired start time
     */
    private void runSeekActions() {
        if (client != null) {
            if (PlayerDebug.PLAYER.show()) {
                log.message("player - play");
            }
            client.play();
            // This plays at 10000 times normal speed; TimeAPI reports any rate above 9 as SEEKING.
            setRate(10000.0f);
        }
    }

    /**
     * Registers a listener to update the UI based on the new state set in the
     * model. The PlayerState is a PlayerStateChangeListener which listens for
     * changes in the PlayerModel.
     */
    private void registerFfwdListener() {
        ffwdListener = new PlayerStateChangeListener() {
            /**
             * This method is called when the state is changed - in this case,
             * the pause and play UI elements are disabled and the classroom is
             * played at eight times its rate
             * 
             * @param newState The new state that was just set
             * @param oldState The last state that was set
             */
            @Override
            public void playerStateChanged(PlayerModel.STATE oldState, PlayerModel.STATE newState) {
                // Play and pause are disabled during fast forward; only the controls value and
                // skip stay usable.
                if (newState == PlayerModel.STATE.FAST_FWD) {
                    enablePauseUI(false);
                    enablePlayUI(false);
                    updateControlsUI(newState);
                    runFfwdActions();
                }
            }
        };
        model.addPlayerStateChangeListener(ffwdListener);
    }

    /**
     * Fast forwards the classroom so the user does not have to wait until it
     * finishes playing to see what happens.
     */
    private void runFfwdActions() {
        if (client != null) {
            if (PlayerDebug.PLAYER.show()) {
                log.message("player - FFW");
            }
            client.play();
            // This plays at 8 times normal speed; TimeAPI reports rates above 1.1 up to 9 as
            // FAST_FORWARD.
            setRate(8.0f);
        }
    }

    /**
     * Registers a listener to update the UI based on the new state set in the
     * model. The PlayerState is a PlayerStateChangeListener which listens for
     * changes in the PlayerModel.
     */
    private void registerPauseListener() {
        pauseListener = new PlayerStateChangeListener() {
            /**
             * This method is called when the state is changed - in this case,
             * the pause UI values are set and updated
             * 
             * @param newState The new state that was just set
             * @param oldState The last state that was set
             */
            @Override
            public void playerStateChanged(PlayerModel.STATE oldState, PlayerModel.STATE newState) {
                if (newState == PlayerModel.STATE.PAUSED) {
                    // While paused, Play is published in place of Pause.
                    publishPlayable();
                    runPauseActions();
                    updateControlsUI(newState);
                }
            }
        };
        model.addPlayerStateChangeListener(pauseListener);
    }

    /**
     * Pauses the playback of the classroom at the current point in time if it
     * is playing.
     */
    private void runPauseActions() {
        if (client != null) {
            if (PlayerDebug.PLAYER.show()) {
                log.message("player - Pause");
            }
            client.pause();
            // Pausing also resets the rate to 1, which clears the non-linear flag and reports
            // REALTIME.
            setRate(1.0f);
        }
    }

    /**
     * Registers a listener to update the UI based on the new state set in the
     * model. The PlayerState is a PlayerStateChangeListener which listens for
     * changes in the PlayerModel.
     */
    private void registerPlayingListener() {
        playingListener = new PlayerStateChangeListener() {
            /**
             * This method is called when the state is changed - in this case,
             * the play UI values are set and are played while the controls are
             * updated.
             * 
             * @param newState The new state that was just set.
             * @param oldState The last state that was set
             */
            @Override
            public void playerStateChanged(PlayerModel.STATE oldState, PlayerModel.STATE newState) {
                if (newState == PlayerModel.STATE.PLAYING) {
                    // While playing, Pause is published in place of Play.
                    publishPausable();
                    runPlayingActions();
                    updateControlsUI(newState);
                }
            }
        };
        model.addPlayerStateChangeListener(playingListener);
    }

    /**
     * Begins, or resumes, the playback of the classroom. If the state was
     * previously "Seeking," then the classroom is paused before the play
     * commands are issued.
     */
    private void runPlayingActions() {
        if (client != null) {
            // Coming out of SEEKING, the client is paused before play is issued again. The rate
            // goes back to 1 before play, so playback does not carry on at the seek or
            // fast-forward rate.
            if (model.getPreviousState() == PlayerModel.STATE.SEEKING) {
                if (PlayerDebug.PLAYER.show()) {
                    log.message("player - play - was seeking");
                }
                client.pause();
            }
            setRate(1.0f);
            client.play();
        }
    }

    /**
     * Registers a listener to update the UI based on the new state set in the
     * model. The PlayerState is a PlayerStateChangeListener which listens for
     * changes in the PlayerModel.
     */
    private void registerStopListener() {
        stopListener = new PlayerStateChangeListener() {
            /**
             * This method is called when the state is changed - in this case,
             * the stopped UI values are set, the client is stopped and the
             * controls are updated.
             * 
             * @param newState The new state that was just set
             * @param oldState The last state that was set
             */
            @Override
            public void playerStateChanged(PlayerModel.STATE oldState, PlayerModel.STATE newState) {
                if (newState == PlayerModel.STATE.STOPPED) {
                    publishPlayable();
                    runStopActions();
                    updateControlsUI(newState);
                    broker.setFeaturePublished(pauseFeature, false);
                    broker.setFeaturePublished(playFeature, true);
                    // inform loading status that we have exited
                    loadingStatus.decrement("playerstopped");
                }
            }
        };
        model.addPlayerStateChangeListener(stopListener);
    }

    /**
     * Stops the playback of the vcr file and resets the position to the
     * beginning.
     */
    private void runStopActions() {
        // All time compression holds are dropped when playback stops.
        timeApi.reset();

        if (client != null) {
            if (PlayerDebug.PLAYER.show()) {
                log.message("player - stop");
            }
            client.stop();
            setRate(1.0f);
        }
        // The slider goes back to the start of the recording.
        sliderModel.setDesiredTime(0);
    }

    /**
     * Sets the playback rate to the given multiplier. Any value greater than
     * 1.0 is flagged as being non-linear playback. <p>With the playback rate
     * set, the client and the time API are updated to the new rate.</p>
     * 
     * @param rate the rate to play the recording at
     */
    private void setRate(float rate) {
        // Any rate above 1 marks the playback as non-linear, for example 8 and 10000 but not 1.
        // client must be non-null here; every caller checks it first.
        boolean nonlinear = (rate > 1.0f);
        nonlinearFeature.setValue(nonlinear);

        client.setRate(rate);
        timeApi.setRate(rate);
    }

    /**
     * Takes care of updating the controls dropdown in the UI
     * 
     * @param newState The new state that was just set
     */
    public void updateControlsUI(PlayerModel.STATE newState) {
        controlsFeature.setValue(newState);
    }

    /**
     * Enables or disables the Skip Ahead button in the UI.
     * 
     * @param b <code>true</code> to enable the UI, <code>false</code> to
     *            disable the UI
     */
    private void enableSkipAheadUI(boolean b) {
        skipNextFeature.setEnabled(b);
        broker.setFeaturePublished(skipNextFeature, b);
    }

    /**
     * Enables or disables the Skip Back button in the UI.
     * 
     * @param b <code>true</code> to enable the UI, <code>false</code> to
     *            disable the UI
     */
    private void enableSkipBackUI(boolean b) {
        skipPreviousFeature.setEnabled(b);
        broker.setFeaturePublished(skipPreviousFeature, b);
    }

    /**
     * Enables or disables the Show Index button in the UI.
     * 
     * @param b <code>true</code> to enable the UI, <code>false</code> to
     *            disable the UI
     */
    private void enableIndexUI(boolean b) {
        showIndexFeature.setEnabled(b);
        broker.setFeaturePublished(showIndexFeature, b);
    }

    /**
     * Enables or disables the Play button in the UI.
     * 
     * @param b <code>true</code> to enable the UI, <code>false</code> to
     *            disable the UI
     */
    private void enablePlayUI(boolean b) {
        playFeature.setEnabled(b);
    }

    /**
     * Enables or disables the Pause button in the UI.
     * 
     * @param b <code>true</code> to enable the UI, <code>false</code> to
     *            disable the UI
     */
    private void enablePauseUI(boolean b) {
        pauseFeature.setEnabled(b);
    }

    /**
     * Stops the playback when the session ends.
     */
    @Override
    public void sessionStop() {
        // There is nothing to stop before start() or after stop().
        if (client == null) {
            return;
        }

        model.setState(PlayerModel.STATE.STOPPED, "stopSession");
    }

    @Override
    public void cleanupUI() {
    }

    /**
     * Removes the connection listener from the client.
     */
    @Override
    public void detach() {
        // Before start() there is no client, and no listener was added.
        if (client != null) {
            if (PlayerDebug.PLAYER.show()) {
                log.message("player - removeConnectionListener");
            }
            client.removeConnectionListener(connectionListener);
        }
    }

    /**
     * Stops the module
     */
    @Override
    public void stop() {

        imps.revokeAPI(PlaybackTimeAPI.class, timeApi);

        // start a thread to dispose of the current client (if it exists)
        if (client != null) {
            // Disposal runs on its own thread, so stop() returns without waiting for
            // client.dispose().
            final PlaybackClient disposing = client;
            Thread t = new WorkerThread("Playback Disposal") {
                /**
                 * Disposes any existing client object on a separate worker
                 * thread.
                 */
                @Override
                public void run() {
                    if (disposing != null) {
                        if (PlayerDebug.PLAYER.show()) {
                            log.message("player - dispose");
                        }
                        disposing.dispose();
                    }

                    client = null;
                }
            };

            t.start();
        }

        // From here isConfigured() reports false, and the client checks in the state listeners
        // skip all client calls.
        client = null;
    }

    /**
     * sets up the player's user interface components
     */
    private void initializeUIComponents() {
        // disable the UI components until a server connection has been
        // established
        setControlsEnabled(false);

        // set up a listener for changes in the debug name obfuscation property
        // so that we can make changes to the client while it is being used
        PlayerDebug.OBFUSCATE_NAMES.addPropertyChangeListener(new PropertyChangeListener() {
            /**
             * Obfuscates all of the player names dynamically. All new names are
             * obfuscated in {@link NameToRole}.
             * 
             * @param ev the artifact with the obfuscation flag
             */
            @Override
            public void propertyChange(PropertyChangeEvent ev) {
                if (PlayerDebug.OBFUSCATE_NAMES.show() && client != null) {
                    client.setObfuscatingNames();
                    ClientInfo.setObfuscator(new NameToRole());
                }
            }
        });
    }

    /**
     * Depending on the argument passed, enables or disables all of the
     * player controls (Play, Pause, Next, Previous, and Show Index)
     * 
     * @param enable <code>true</code> to enable the controls, <code>false</code> to
     *            disable the controls
     */
    private void setControlsEnabled(boolean enable) {
        // The skip and index controls are also published or unpublished; play and pause are only
        // enabled or disabled.
        enableSkipBackUI(enable);
        enableSkipAheadUI(enable);
        enableIndexUI(enable);
        enablePlayUI(enable);
        enablePauseUI(enable);
    }

    /**
     * @return <tt>true</tt> if the {@link #client} exists.
     */
    public boolean isConfigured() {
        return (client != null);
    }

    /**
     * Describes the current player and slider state.
     * 
     * @return a text summary of the current state
     */
    public Object getCurrentState() {
        // This is a diagnostic summary; slider details are added only when the slider model is
        // set.
        StringBuilder result = new StringBuilder();
        result.append("state=" + model.getCurrentState().name());
        if (sliderModel != null) {
            result.append(" duration=" + sliderModel.getDuration());
            result.append(" buffered=" + sliderModel.getBufferedTime());
            result.append(" playing=" + sliderModel.getPlayingTime());
            result.append(" target=" + sliderModel.getDesiredTime());
            if (sliderModel.isAdjusting())
                result.append(" adjusting");
            if (sliderModel.isSynchronized())
                result.append(" synchronized");
        }
        return (result.toString());
    }

    /**
     * Checks to see if the application properties name the recording to play.
     * If neither play argument is present, then false is returned, thus
     * signaling the need to obtain user input to start the player.
     * 
     * @param args
     * @return true if the URL of the recording was taken from
     *         <code>args</code>, false if no play argument was given
     */
    private boolean checkArguments(ApplicationProperties args) {
        List<String> values = null;
        String urlString = null;
        // The play argument wins over the play-once argument when both are present. Only the
        // play-once form sets playOnce, which makes a connection stop shut the application down.
        if (args.containsKey(i18n.getString(StringsProperties.PLAYERMODULE_PLAYARG))) {
            playOnce = false;
            values = args.get(i18n.getString(StringsProperties.PLAYERMODULE_PLAYARG));
        } else if (args.containsKey(i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG))) {
            playOnce = true;
            values = args.get(i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG));
        } else {

            // This returns false only when neither argument is present. start() then just logs,
            // and the URL is asked for when the session starts.
            return (false);
        }

        // Only the first value is used. A value naming an existing file becomes a URL through
        // toURI, which escapes characters such as spaces; anything else must parse as a URL. Any
        // failure, or an argument with no value, throws IllegalArgumentException out of start().
        if (values != null && !values.isEmpty()) {
            try {
                urlString = values.get(0);
                File file = new File(urlString);
                if (file.isFile()) {
                    url = file.toURI().toURL();
                } else {
                    url = new URL(urlString);
                }
                return (true);
            } catch (Exception e) {
                throw new IllegalArgumentException(i18n.getString(StringsProperties.PLAYERMODULE_BADPLAYARG, new Object[] {urlString,
                                e.getMessage()}));
            }
        } else {
            throw new IllegalArgumentException(i18n.getString(StringsProperties.PLAYERMODULE_PARTIALPLAYARG));
        }
    }

    /**
     * This fires on loading status changes while startSession is waiting; see startSession.
     */
    LoadingStatusListener readyStateListener = new LoadingStatusListener() {
        @Override
        public void onStatusChange(LoadingStatus statusSource, String entityName) {
            startSession();
        }
    };

    /**
     * Starts playing the recording in a separate thread. First asks for the
     * recording to play if necessary. Then updates the UI to match the
     * board and begins playing the classroom.
     */
    public void startSession() {
        // The loading status gates the start. When addListener returns false this call ends, and
        // readyStateListener calls startSession again on the next status change. Once a call gets
        // past this check the listener is removed, so later status changes cannot start a second
        // session.
        if(!loadingStatus.addListener(readyStateListener))
            return;
        loadingStatus.removeListener(readyStateListener);
        // keep asking the user for a file to play until a valid URL is given
        while (url == null) {
            // The loop ends only when a string parses as a URL, or when getVCRUrlToLoad throws
            // StartupFailedException because no string came back at all.
            getVCRUrlToLoad();
        }

        if (PlayerDebug.PLAYER.show()) {
            log.message("[player] url is: " + url);
        }

        waitingStatus = new WaitingStatus(parent, url.getHost());
        waitingStatus.init();
        waitingModel.addWaitingStatusListener(new WaitingStatusListenerImpl(waitingStatus, contentCaptureProvider));

        // The waiting model follows the client's playback events and stays waiting until startup
        // finishes or fails.
        client.addPlaybackListener(waitingModel);
        waitingModel.setWaiting(true);

        // From here timeApi passes this client's reset events on to its listeners.
        timeApi.setClient(client);

        // start a worker thread to carry out the playback
        WorkerThread t = new WorkerThread("Playback Startup Thread", 4) {
            /**
             * Plays the recording and enables the UI once the playback has
             * started.
             */
            @Override
            public void run() {
                // if configured to do so, start with a small delay so
                // that we can look at what is happening
                if (PlayerDebug.START_DELAY.show()) {
                    // The 10 s start delay applies only when the START_DELAY debug flag is shown.
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException intx) {
                        // ignore... sounds like a plan anyway ;-)
                    }
                }

                try {
                    if (PlayerDebug.PLAYER.show()) {
                        log.message("player - playback startup thread - play URL");
                    }
                    client.play(url, PlayerModule.this);
                } catch (Throwable t) {
                    // On any failure to start, the waiting indicator is cleared, a message is
                    // shown and the thread ends. The state never becomes PLAYING, the controls
                    // stay disabled and no navigation features are published.
                    waitingModel.setWaiting(false);
                    ModalDialog.showMessageDialog(parent, i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYURL, new Object[] {url,
                                    t.getMessage()}), i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE),
                                    0);
                    return;
                }

                // if we are obfuscating names, then update the client and
                // the obfuscator so that they match.
                if (PlayerDebug.OBFUSCATE_NAMES.show()) {
                    client.setObfuscatingNames();
                }
                if (client.isObfuscatingNames()) {
                    ClientInfo.setObfuscator(new NameToRole());
                }

                client.getConferenceName();

                // give the initial frame inserts time to kick in, then
                // switch to the playing state
                synchronized (PlayerModule.this) {
                    // This holds the module's monitor for the whole 5 s sleep and the state
                    // change, so other code synchronizing on the module waits that long.
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                    }

                    model.setState(PlayerModel.STATE.PLAYING, "startSession");
                }

                // now that the playback has started, enable the UI
                setControlsEnabled(true);

                // wait until the index filterer is available
                indexProvider = indexUtils.getFilterer();
                // This polls every 250 ms with no time limit until the index filterer exists;
                // interruptions are ignored.
                while (indexProvider == null) {
                    try {
                        Thread.sleep(250L);
                    } catch (Throwable ignored) {
                    }
                    indexProvider = indexUtils.getFilterer();
                }

                // Later index changes refresh the list without touching the selection, hence the
                // null argument. updateIndex runs on the thread that fires the change and blocks
                // it while the filtered index is null.
                indexProvider.addDataChangeListener(new DataChangeListener() {
                    @Override
                    public void dataChanged(DataChangeEvent ev) {
                        updateIndex(null);
                    }
                });

                // ask it to updated the index () and select the first index
                // entry)
                updateIndex(selectedIndexFeature);

                // give the slider the index provider so that it can show
                // those positions. Then publish the index feautre now that
                // everything is ready.
                slider.setIndexProvider(indexProvider);
                // The navigation and slider features are published last, after the index list and
                // the slider's index provider are in place.
                broker.setFeaturePublished(gotoIndexFeature, true);
                broker.setFeaturePublished(listIndexFeature, true);
                broker.setFeaturePublished(selectedIndexFeature, true);
                broker.setFeaturePublished(sliderFeature, true);
            }
        };

        t.start();
    }

    /**
     * Updates the index entries and optionally resets the currently selected
     * screen/index to the first item in the list.
     * 
     * @param selected the feature that represents the currently selected index
     *            entry whose value needs to be reset
     */
    private void updateIndex(ValueFeature<VCRFile.IndexEntry> selected) {
        VCRFile.IndexEntry[] entry = indexUtils.getFilteredIndex();
        // This polls every 250 ms with no time limit until a filtered index exists; interruptions
        // are ignored.
        while (entry == null) {
            try {
                Thread.sleep(250L);
            } catch (Throwable ignored) {
            }
            entry = indexUtils.getFilteredIndex();
        }
        // Update the list of screens
        List<VCRFile.IndexEntry> screens = new ArrayList<VCRFile.IndexEntry>();
        // The entries are copied into a new list, and that list is handed to the feature.
        for (VCRFile.IndexEntry e : entry) {
            screens.add(e);
        }

        // Select the first screen (when needed)
        if (selected != null && !screens.isEmpty()) {
            // The first entry is selected only when a feature is passed and the index is
            // non-empty. An empty index still replaces the list with an empty one.
            selected.setValue(screens.get(0));
        }
        // Assign the snapshotted list to the feature
        listIndexFeature.assign(screens);
    }

    /**
     * Opens the dialog to let the user enter the URL of the VCR file that will
     * be played. This is called in a loop while the url instance is null.
     */
    private void getVCRUrlToLoad() {
        String urlString = null;

        if (!playerArgSupplied) {
            ChooseVCR dialog = chooseVCRProvider.get();

            dialog.show();
            urlString = dialog.getURL();

            // Set file, not URL for file
            if (urlString != null && new File(urlString).isFile()) {
                // A path to an existing file is turned into a file: URL string so the URL
                // constructor below accepts it.
                urlString = "file:///" + urlString;
            }
        }

        // No string at all ends startup with StartupFailedException instead of asking again.
        if (urlString == null)
            throw new StartupFailedException(i18n.getString(StringsProperties.PLAYERMODULE_NOURL),
                            i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE));
        String msg = i18n.getString(StringsProperties.PLAYERMODULE_NOURL);
        // A malformed string is treated like an empty one: urlString becomes empty and the
        // parser's message replaces the default one.
        if (urlString.length() > 0) {
            try {
                url = new URL(urlString);
            } catch (Exception ex) {
                urlString = "";
                msg = ex.getMessage();
            }
        }

        // Empty or unparsable input shows an error and leaves url null, so startSession asks
        // again.
        if (urlString.length() == 0) {
            ModalDialog.showMessageDialog(parent, i18n.getString(StringsProperties.PLAYERMODULE_INVALIDURL, new Object[] {urlString, msg}),
                            i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE), 0);

            url = null;
        }
    }

    /**
     * @see com.dormelio.util.event.URLFillErrorListener#fillError(URLFillErrorEvent)
     */
    public void fillError(URLFillErrorEvent ev) {
        // make sure that the player is paused while the error dialog is shown
        boolean paused = false;
        // Playback is paused only if it was playing, and resumed afterwards only in that case.
        // displayAndWait blocks this thread until the dialog closes.
        if (model.inState(PlayerModel.STATE.PLAYING)) {
            paused = true;
            model.setState(PlayerModel.STATE.PAUSED, "fillError");
        }

        DownloadErrorDialog diag = errDialogProvider.get();
        diag.launch(ev);
        diag.displayAndWait();

        // if we paused the playback, then resume it
        if (paused)
            model.setState(PlayerModel.STATE.PLAYING, "fillError");
    }

    /**
     * Skips forward to the next index/screen change in the playback. This also
     * allows the user to quickly skip over sequential indexes by simply hitting
     * the button repeatedly.
     */
    private void skipAhead() {
        long now = System.currentTimeMillis();

        VCRFile.IndexEntry[] index = indexUtils.getFilteredIndex();
        int ix;

        // Presses less than 1000 ms apart step on from the index the last skip chose, rather than
        // searching from the slider's desired time. This lets repeated presses walk through
        // successive entries even before playback reaches the previous target. The step stops at
        // index.length, which maps to the end of the recording. lastSkipIndex starts at
        // Integer.MIN_VALUE but is never stepped from, because lastSkipTime starts at 0 and the
        // first press always takes the search branch.
        if ((now - lastSkipTime) < 1000L) {
            ix = lastSkipIndex + 1;
            if (ix > index.length)
                ix = index.length;
        } else {
            ix = indexUtils.findSuccessor(index, sliderModel.getDesiredTime());
        }

        // The target always lies between 1 and duration - 1 ms. Example with entries at 0, 30000
        // and 60000 ms: ix 2 gives 59999, ix 3 (past the last entry) gives duration - 1, and a
        // negative ix gives 1.
        long target;
        if (ix < 0) {
            target = 1;
        } else if (ix >= index.length) {
            target = sliderModel.getDuration() - 1;
        } else {
            target = index[ix].getTime() - 1;
        }

        sliderModel.setDesiredTime(target);

        lastSkipTime = now;
        lastSkipIndex = ix;
    }

    /**
     * Skips backward to the previous index/screen change in the playback. This
     * also allows the user to quickly skip between two sequential indexes by
     * simply hitting the button repeatedly.
     */
    private void skipBack() {
        long now = System.currentTimeMillis();

        VCRFile.IndexEntry[] index = indexUtils.getFilteredIndex();
        int ix;

        // This uses the same 1000 ms rule as skipAhead, stepping down instead, and stops at -1,
        // which maps to the start of the recording. Both skip methods share lastSkipTime and
        // lastSkipIndex. A back press shortly after a forward press therefore steps from the entry
        // the forward press chose.
        if ((now - lastSkipTime) < 1000L) {
            ix = lastSkipIndex - 1;
            if (ix < -1)
                ix = -1;
        } else {
            ix = indexUtils.findPredecessor(index, sliderModel.getDesiredTime());
        }

        // The target mapping is the same as in skipAhead. For example, ix 1 with its entry at
        // 30000 ms gives 29999.
        long target;
        if (ix < 0) {
            target = 1;
        } else if (ix >= index.length) {
            target = sliderModel.getDuration() - 1;
        } else {
            target = index[ix].getTime() - 1;
        }

        sliderModel.setDesiredTime(target);

        lastSkipTime = now;
        lastSkipIndex = ix;
    }

    /**
     * Sets the features to enable and disable the appropriate controls. Used
     * only when the playback can be paused or playback is stopped.
     */
    void publishPlayable() {
        // Exactly one of Play and Pause is published at a time; both stay enabled.
        broker.setFeaturePublished(pauseFeature, false);
        broker.setFeaturePublished(playFeature, true);

        enablePauseUI(true);
        enablePlayUI(true);
    }

    /**
     * Sets the features to enable and disable the appropriate controls. Used
     * only when the playback can be played.
     */
    void publishPausable() {
        broker.setFeaturePublished(pauseFeature, true);
        broker.setFeaturePublished(playFeature, false);

        enablePauseUI(true);
        enablePlayUI(true);
    }

    /**
     * Sets the state of this component to "playing."
     */
    void setPlaying() {
        model.setState(PlayerModel.STATE.PLAYING, "setPlaying");
    }

    /**
     * Indicates whether the classroom is currently in "playing" state or not.
     * 
     * @return <code>true</code> if the player is playing, <code>false</code>
     *         otherwise
     */
    public boolean isPlaying() {
        return (model.inState(PlayerModel.STATE.PLAYING));
    }

    /**
     * Set the current state of this component to "stopped."
     */
    void setStopped() {
        model.setState(PlayerModel.STATE.STOPPED, "setStopped");
    }

    /**
     * Indicates whether the classroom is currently in "stopped" state or not.
     * 
     * @return <code>true</code> if the player is stopped, <code>false</code>
     *         otherwise
     */
    public boolean isStopped() {
        return (model.inState(PlayerModel.STATE.STOPPED));
    }

    /**
     * Sets the state of this component to "paused"
     */
    void setPaused() {
        model.setState(PlayerModel.STATE.PAUSED, "setPaused");
    }

    /**
     * Indicates whether the classroom is currently in "paused" state or not.
     * 
     * @return <code>true</code> if the player is paused, <code>false</code>
     *         otherwise
     */
    public boolean isPaused() {
        return (model.inState(PlayerModel.STATE.PAUSED));
    }

    /**
     * Called when the connection status of the appliction changes
     * 
     * @param event the event describing the connection status
     */
    private void handleConnectionStatusChanged(ConnectionEvent event) {
        // Only this action value stops playback, and in play-once runs shuts the application down.
        if (event.getAction() == 4) {
            // balanced by the decrement in the stop listener
            loadingStatus.increment("playerstopped");

            // stop the currently playing classroom
            model.setState(PlayerModel.STATE.STOPPED, "handleConnectionsStatusChanged");

            // In play-once mode the application shuts down after stopping. If the loading status
            // is not ready yet, a one-shot listener removes itself and shuts down on the next
            // status change.
            if (playOnce) {
                if (loadingStatus.isReady()) {
                    application.doShutdown();
                } else {
                    loadingStatus.addListener(new LoadingStatusListener() {
                        @Override
                        public void onStatusChange(LoadingStatus statusSource, String entityName) {
                            loadingStatus.removeListener(this);
                            application.doShutdown();
                        }
                    });
                }
            }
        }
    }

    /**
     * Obfuscates a name to be the participant label {@link LabelProps}
     * followed by the address of the user.
     */
    private class NameToRole implements ClientInfo.Obfuscator {
        private Map<ClientInfo, String> nameCache = new HashMap<ClientInfo, String>();
        private Map<String, Integer> counters = new HashMap<String, Integer>();

        /**
         * Formats obfuscated names.
         * 
         * @param info the info artifact for the client being obfuscated
         * @param displayName the name of the client that needs to get obfuscated
         * @return the obfuscated version of the name based on the label
         * @see com.dormelio.jinx.ClientInfo.Obfuscator#obfuscate(com.dormelio.jinx.ClientInfo,
         *      java.lang.String)
         */
        public String obfuscate(ClientInfo info, String displayName) {
            // The result is the participant label, then "#", then the client's address;
            // displayName is not used.
            String base = lookup(info);
            return (base + "#" + info.getAddress());
        }

        /**
         * Looks up the properties for the current client and returns the label
         * that describes them.
         * 
         * @param info the info artifact for the client being obfuscated
         * @return the obfuscated version of the name based on the label
         */
        private String lookup(ClientInfo info) {
            boolean isChair = false;

            // if the instance has been set up then get and check the class list
            // for who this is
            ClientList clients = null;
            if (client != null) {
                clients = client.getClientList();
                ClientInfo ci = clients.get(info.getAddress());
                isChair = (ci == null) ? false : ci.getProperty("chair.role", false);
            }

            // clients is null while there is no client yet.
            return (LabelProps.get(clients, "Label.Participant"));
        }

        /**
         * Removes all cached names and resets the internal counters.
         * 
         * @see com.dormelio.jinx.ClientInfo.Obfuscator#resetObfuscator()
         */
        public void resetObfuscator() {
            // Both maps are cleared under the nameCache lock.
            synchronized (nameCache) {
                counters.clear();
                nameCache.clear();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * The implementation of the {@link PlaybackTimeAPI}. <p>The API is
     * responsible for giving the external consumers a way of getting
     * information on the status of the time when in playback rather than "live"
     * mode.</p>
     * 
     * <p>The API maintains playback state such as the linearity of the time and
     * whether time compression would be done.</p>
     */
    class TimeAPI implements PlaybackTimeAPI {
        private HashSet<Object> requestors = new HashSet<Object>();
        private Set<PlaybackTimeListener> listeners = new HashSet<PlaybackTimeListener>();
        /**
         * The holds are guarded by this object's own monitor and the listener set by lock; the two
         * are never taken together.
         */
        private Object lock = new Object();

        /**
         * @see com.dormelio.groupware.imps.PlaybackTimeAPI#addDataChangeListener(com.dormelio.util.event.DataChangeListener)
         */
        public boolean addDataChangeListener(DataChangeListener l) {
            // Returns false when there is no client or no recording index provider yet, in which
            // case the listener was not added.
            if (client != null && client.getRecordingIndexProvider() != null) {
                client.getRecordingIndexProvider().addDataChangeListener(l);
                return (true);
            } else {
                return (false);
            }
        }

        /**
         * @see com.dormelio.groupware.imps.PlaybackTimeAPI#removeDataChangeListener(com.dormelio.util.event.DataChangeListener)
         */
        public void removeDataChangeListener(DataChangeListener l) {
            if (client != null && client.getRecordingIndexProvider() != null) {
                client.getRecordingIndexProvider().removeDataChangeListener(l);
            }
        }

        /**
         * Always returns the tier 32.
         */
        public byte getTier() {
            return (IMPS_TIER_FULL);
        }

        /**
         * Returns the name of the API's provider. This is a localized string.
         */
        public String getProvider() {
            return (i18n.getString(StringsProperties.PLAYERMODULE_TIMEAPI_PROVIDERPLAYER));
        }

        /**
         * Places a hold on time compression until further notice. A reference
         * to the requestor is kept in a list, so multiple requestors holds on
         * the time compression can exist at any time.
         * 
         * @param obj the object that is being used as the identifier for the
         *            hold on time compression
         * @see com.dormelio.groupware.imps.PlaybackTimeAPI#suspendTimeCompression(Object)
         */
        public void suspendTimeCompression(Object obj) {
            // Compression is disabled only on the change from no holds to one hold, and a
            // requestor that already holds is not counted twice. The client is read once into pbc,
            // so a concurrent stop() setting client to null cannot fail the call between the check
            // and the use.
            boolean susp = false;
            synchronized (this) {
                susp = requestors.isEmpty();
                if (!requestors.contains(obj))
                    requestors.add(obj);
            }
            if (susp) {
                PlaybackClient pbc = client;
                if (pbc != null)
                    pbc.setCompressionEnabled(false);
            }

        }

        /**
         * Releases a hold on time compression if the request came from the
         * specified requestor. If there are no more requestors in list, then
         * the compression is turned back on.
         * 
         * @param obj the object that is being used as the identifier for the
         *            hold on time compression
         * @see com.dormelio.groupware.imps.PlaybackTimeAPI#resumeTimeCompression(Object)
         */
        public void resumeTimeCompression(Object obj) {
            boolean res = false;
            synchronized (this) {
                // Compression is turned back on only when obj actually held it and it was the last
                // hold. Releasing an object that holds nothing does nothing.
                res = requestors.remove(obj);
                res = res && requestors.isEmpty();
            }
            if (res) {
                PlaybackClient pbc = client;
                if (pbc != null)
                    pbc.setCompressionEnabled(true);
            }
        }

        /**
         * The playing time in milliseconds.
         * 
         * @return The playing time in milliseconds.
         */
        public long getPlayingTime() {
            return (sliderModel.getPlayingTime());
        }

        /**
         * The duration of the current scope of the playback.
         * 
         * @return The duration of the current scope of the playback.
         */
        public long getDuration() {
            return (sliderModel.getDuration());
        }

        /**
         * @see com.dormelio.groupware.imps.PlaybackTimeAPI#addPlaybackTimeListener(com.dormelio.groupware.imps.PlaybackTimeListener)
         */
        public void addPlaybackTimeListener(PlaybackTimeListener lst) {
            synchronized (lock) {
                // The set is copied on write: it is replaced, never modified in place, under lock.
                // setRate and playbackStatus can therefore iterate listeners without locking.
                // Adding a listener that is already present leaves the set unchanged.
                Set<PlaybackTimeListener> copy = new HashSet<PlaybackTimeListener>(listeners);
                if (copy.add(lst))
                    listeners = copy;
            }
        }

        /**
         * @see com.dormelio.groupware.imps.PlaybackTimeAPI#removePlaybackTimeListener(com.dormelio.groupware.imps.PlaybackTimeListener)
         */
        public void removePlaybackTimeListener(PlaybackTimeListener lst) {
            synchronized (lock) {
                Set<PlaybackTimeListener> copy = new HashSet<PlaybackTimeListener>(listeners);
                if (copy.remove(lst))
                    listeners = copy;
            }
        }

        /**
         * Adds a playback listener to the client argument.
         * 
         * <p>The client's playback will be associated with the API for any
         * informative purposes that the API might be able to provide.</p>
         * 
         * @param client the playback client to register a listener for.
         */
        void setClient(PlaybackClient client) {
            client.addPlaybackListener(new PlaybackListener() {
                /**
                 * Sends information to the registered listeners on 
                 * certain events.
                 * 
                 * @param e the {@link PlaybackEvent} that describes the 
                 *     playback operation being done.
                 */
                public void playbackStatus(PlaybackEvent e) {
                    // Listeners hear only about resets; other playback events are ignored here.
                    if (e.isResetting()) {
                        for (PlaybackTimeListener lst : listeners) {
                            try {
                                lst.resetSession();
                            } catch (Throwable t) {
                                LogSupport.exception(this, "playbackStatus", t, true);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Set the linearity state of the clock
         * 
         * @param speed the speed to set the linearity to
         */
        void setRate(float speed) {
            PlaybackTimeListener.Linearity linearity;
            // The thresholds sort the rates this module uses: 10000 (seeking) gives SEEKING, 8
            // (fast forward) gives FAST_FORWARD, and 1 gives REALTIME.
            if (speed > 9.0f) {
                linearity = PlaybackTimeListener.Linearity.SEEKING;
            } else if (speed > 1.1f) {
                linearity = PlaybackTimeListener.Linearity.FAST_FORWARD;
            } else {
                linearity = PlaybackTimeListener.Linearity.REALTIME;
            }

            for (PlaybackTimeListener lst : listeners) {
                // A listener that throws is logged, and the remaining listeners are still told.
                try {
                    lst.setLinearity(linearity);
                } catch (Throwable t) {
                    LogSupport.exception(this, "SetNonLinear", t, true);
                }
            }
        }

        /**
         * This method resets the internal state of the API and is marked
         * package-enclave so that only the containing module has access to it.
         */
        void reset() {
            // This drops every hold, whoever placed it, and turns compression back on. It runs
            // each time playback stops.
            synchronized (this) {
                requestors.clear();
            }

            PlaybackClient pbc = client;
            if (pbc != null)
                pbc.setCompressionEnabled(true);
        }
    }

    /**
     * Gets the name of the module.
     * 
     * @return the name of the module
     */
    public String getNameOfModule() {
        return ("Player");
    }

    /**
     * Returns the display name to be used to label the module. This is the
     * localized title of the player.
     * 
     * @return the localized display name for this module
     */
    public String getDisplayNameOfModule() {
        return (i18n.getString(StringsProperties.PLAYERMODULE_TITLE));
    }

    /**
     * Returns the display icon to be used to for this module. Player has no
     * module icon, so it returns null.
     * 
     * @return null always
     */
    public Icon getModuleIcon() {
        return (null);
    }

	private void preferenceChange(PropertyChangeEvent e)
	{
	    String	prop = e.getPropertyName();
	    // Changes to other settings are ignored. A missing value counts as true, as in start().
	    if (prop.equals(PREF_CONFIRM_LEAVING))
	    {
	       boolean confirmLeavingPreference =
		   Preferences.booleanValue(e.getNewValue(), Boolean.TRUE);
	    	dontAskStatus = ! confirmLeavingPreference;
	    }
	}

	private boolean userOkaysLeavingConnection()
	{
	    // If the checkbox had been previously checked by the user indicating
	    // the user is certain and doesn't need another reminder to confirm the
	    // action, then ok to leave
	    if (dontAskStatus)  return (true);

	    BorderLayout layout = new BorderLayout();
	    JPanel panel = new JPanel(layout);

	    JCheckBox dontAskAgainCheckBox =
		new JCheckBox(i18n.getString(StringsProperties.PLAYERMODULE_DONTASKMETHISAGAIN));
	    // dontAskStatus is always false here, since true returned above, so the box starts
	    // unchecked.
	    dontAskAgainCheckBox.setSelected(dontAskStatus);
	    panel.add(dontAskAgainCheckBox, BorderLayout.SOUTH);
	    dontAskAgainCheckBox.addItemListener(new ItemListener (){
		@Override
		public void itemStateChanged(ItemEvent e)
		{
		    // Checking the box stores the inverse in the preference, so confirm leaving becomes
		    // false. The setting is written on each change of the box, whatever the answer to the
		    // dialog.
		    dontAskStatus = (e.getStateChange() == ItemEvent.SELECTED);
		    preferences.setSetting(PREF_CONFIRM_LEAVING, !dontAskStatus);
		}
	    });

	    JLabel content = new JLabel();
	    content.setText(i18n.getString(StringsProperties.PLAYERMODULE_LEAVECONFIRMQUERY));
	    content.setBackground(UIManager.getColor("Label.background"));
	    content.setFocusable(false);
	    content.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
	    panel.add(content, BorderLayout.CENTER);

		int answer = ModalDialog.showConfirmDialog(parent, panel,
			i18n.getString(StringsProperties.PLAYERMODULE_LEAVECONFIRMTITLE),
			2,
			3 );

	    // Only an answer of 0 allows the quit.
	    return (answer == 0);
	}

	private void setQuitQueryAPI()
	{
	    QuitQueryAPI quitQueryAPI = new QuitQueryAPI()
	    {
		public String getProvider()
		{
		    return (getNameOfModule());
		}

		public byte getTier()
		{
		    return (IMPS_TIER_FULL);
		}

		public boolean canQuit()
		{
		    // This may block on a modal dialog unless the user opted out of the confirmation.
		    return (userOkaysLeavingConnection());
		}
	    };

	    imps.provideAPI(QuitQueryAPI.class, quitQueryAPI);
	}
}
