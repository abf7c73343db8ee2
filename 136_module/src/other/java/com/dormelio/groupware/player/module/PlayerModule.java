/*
 * Plays a recorded session through a PlaybackClient and exposes its controls as FeatureBroker
 * features. start creates the client and offers the playback-time and quit-query APIs. attach
 * registers the conference commands and the connection listener. setupUI builds the features and
 * the PlayerStateChangeListeners. startSession gets the recording URL and starts playback on a
 * worker thread. User actions mostly just change PlayerModel state; the state listeners then drive
 * the client, its rate, the shared PlaybackSliderModel and which features are published, while
 * skips and index jumps seek by writing the slider's desired time.
 */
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
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.PlaybackTimeListener.Linearity;
import com.dormelio.groupware.imps.QuitQueryAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.groupware.player.module.PlayerModel.STATE;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.VCRFile.IndexEntry;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlayerModule extends AbstractClientModule implements URLFillErrorListener, ModulePublisherInfo {
    /**
     * Preference key read in start and kept current by prefsListener; a true value means leaving
     * asks for confirmation, so dontAskStatus always holds its negation.
     */
    private final static String PREF_CONFIRM_LEAVING = "com.dormelio.groupware.online.module.OnlineModule.confirmLeaving";
    public static final boolean SIMPLE_OBFUSCATE = true;
    /**
     * Broker paths of the player features; the setup methods pass the same strings as literals, so
     * a path changed here must also be changed there.
     */
    private final static String CONTROLS_FEATURE_PATH = "/player/controls";
    private final static String SKIP_NEXT_FEATURE_PATH = "/player/skipNext";
    private final static String SKIP_PREV_FEATURE_PATH = "/player/skipPrev";
    private final static String SHOW_INDEX_FEATURE_PATH = "/player/showIndex";
    private final static String SLIDER_FEATURE_PATH = "/player/slider";
    private final static String NONLINEAR_FEATURE_PATH = "/player/nonlinear";
    private final static String PLAY_FEATURE_PATH = "/player/play";
    private final static String PAUSE_FEATURE_PATH = "/player/pause";

    private I18n i18n = null;
    private Imps imps = null;
    /**
     * State machine whose transitions drive the client through the listeners registered in
     * setupUI; the run*Actions methods are reached only from those listeners.
     */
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
    /**
     * Shared time model holding duration, buffered, playing and desired time; setting the desired
     * time is how skips, index jumps and stop move the playback position.
     */
    private PlaybackSliderModel sliderModel;
    private URL url = null;
    /**
     * Published under PlaybackTimeAPI in start and revoked in stop; setRate and runStopActions
     * pass rate changes and resets through it to other modules.
     */
    private TimeAPI timeApi = new TimeAPI();
    /**
     * Time and index of the last skip; a second skip within 1000 ms steps on from lastSkipIndex
     * instead of searching from the slider time, so rapid presses walk through successive entries.
     */
    private long lastSkipTime = 0L;
    private int lastSkipIndex = Integer.MIN_VALUE;
    /**
     * Created in start and cleared in stop; code that can run after stop, such as listeners, the
     * time API and the worker threads, checks it for null first.
     */
    private PlaybackClient client = null;
    /**
     * Read only by getVCRUrlToLoad; while it is false the ChooseVCR dialog is shown to obtain a
     * URL.
     */
    private boolean playerArgSupplied = false;
    /**
     * Set by checkArguments when the play-once argument is used; after the connection reports
     * action 4 it makes handleConnectionStatusChanged shut the application down.
     */
    private boolean playOnce = false;
    private Provider<ChooseVCR> chooseVCRProvider = null;
    private PlayerIndexUtils indexUtils = null;
    private Provider<DownloadErrorDialog> errDialogProvider = null;
    private Provider<SliderView> sliderViewProvider = null;
    private SliderView slider = null;
    /**
     * Held true while this module sets selectedIndexFeature itself, so the goto listener ignores
     * any action that arrives in that window instead of seeking again.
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
    private ListFeature listIndexFeature;
    private ActionFeature gotoIndexFeature;
    private ValueFeature<IndexEntry> selectedIndexFeature;
    /**
     * Index in the filtered index last matched by the slider listener; it starts at 0, so entry 0
     * is not reselected by that listener until a different entry has been matched.
     */
    private int lastIdx;
    /**
     * True skips the leave confirmation; start, preferenceChange and the dialog checkbox keep it
     * in step with PREF_CONFIRM_LEAVING.
     */
    private boolean dontAskStatus = false;
    private Preferences preferences;
    /**
     * Shared readiness tracker: startSession waits on it, "playerstopped" is incremented on
     * connection action 4 and decremented by the stop listener, and play-once shutdown waits until
     * it reports ready.
     */
    private LoadingStatus loadingStatus;

    @Inject
    public PlayerModule(ComponentRegistrar registrar) {
        registrar.registerComponent(this);
    }

    @Inject
    public void initI18n(I18n loc) {
        this.i18n = loc;
    }

    @Inject
    public void initSwingRunner(SwingRunner r) {
        this.runner = r;
    }

    @Inject
    public void initPlayerModel(PlayerModel m) {
        this.model = m;
    }

    @Inject
    public void initFeatureBroker(FeatureBroker fb) {
        this.broker = fb;
    }

    @Inject
    public void initDialogParentProvider(DialogParentProvider p) {
        // Stores the frame returned now, not the provider, so every dialog this module opens uses
        // that same parent.
        this.parent = p.getDialogParent();
    }

    @Inject
    public void initApplicationProperties(ApplicationProperties args) {
        this.args = args;
    }

    @Inject
    public void initConnectionProvider(ConnectionProviderImpl cpi) {
        this.connectionProvider = cpi;
    }

    @Inject
    public void initImps(Imps imps) {
        this.imps = imps;
    }

    @Inject
    public void initConferenceEngine(ConferencingEngine ce) {
        this.confEngine = ce;
    }

    @Inject
    public void initLogger(Logger log) {
        this.log = log;
    }

    @Inject
    public void initLoadingStatus(LoadingStatus loadingStatus) {
        this.loadingStatus = loadingStatus;
    }

    @Inject
    public void initWaitingStatusModel(WaitingStatusModel m) {
        this.waitingModel = m;
    }

    @Inject
    public void initIndexDialogProvider(Provider<IndexDialog> idp) {
        this.indexDialogProvider = idp;
    }

    @Inject
    public void initChooseVCRProvider(Provider<ChooseVCR> p) {
        this.chooseVCRProvider = p;
    }

    @Inject
    public void initPlayerIndexUtils(PlayerIndexUtils u) {
        this.indexUtils = u;
    }

    @Inject
    public void initDownloadErrorDialogProvider(Provider<DownloadErrorDialog> p) {
        this.errDialogProvider = p;
    }

    @Inject
    public void initSliderViewProvider(Provider<SliderView> p) {
        this.sliderViewProvider = p;
    }

    @Inject
    public void initSliderModel(PlaybackSliderModel m) {
        this.sliderModel = m;
    }

    @Inject
    public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider) {
        this.contentCaptureProvider = contentCaptureProvider;
    }

    @Inject
    public void initPlayerCommandProviders(Provider<PausePlaybackCmd> pausePlayback, Provider<StartPlaybackCmd> startPlayback, Provider<StopPlaybackCmd> stopPlayback) {
        this.pausePlaybackProvider = pausePlayback;
        this.startPlaybackProvider = startPlayback;
        this.stopPlaybackProvider = stopPlayback;
    }

    @Inject
    public void initApplication(Application application) {
        this.application = application;
    }

    @Inject
    public void initPreferences(Preferences prefs) {
        this.preferences = prefs;
    }

    /**
     * Registered in start for PREF_CONFIRM_LEAVING only; it forwards each event to
     * preferenceChange, which checks the property name again.
     */
    private PropertyChangeListener prefsListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            preferenceChange(e);
        }
    };

    /**
     * Must run before attach and startSession, which both use the client created here.
     * checkArguments can throw IllegalArgumentException before the client exists; missing
     * arguments only leave url null, so startSession asks for it later.
     */
    public void start() {
        // The message is logged only when no play argument was given and player debugging is on;
        // the return value has no other effect here.
        if (!this.checkArguments(this.args) && PlayerDebug.PLAYER.show()) {
            this.log.message("Not all information for the player was provided.  We will need to request this information.");
        }

        // The connection provider is wired to the new client before attach adds any listener to
        // it.
        this.client = new PlaybackClient();
        this.connectionProvider.initConnection(this.client);
        this.imps.provideAPI(PlaybackTimeAPI.class, this.timeApi);

        // Set up listener for changes to confirm-when-leaving preference.
        preferences.addSettingChangeListener(PREF_CONFIRM_LEAVING, prefsListener);
        // Boolean.TRUE is passed as the default, so an unset preference means confirm before
        // leaving and dontAskStatus starts false.
        boolean confirmLeavingPreference = preferences.getBooleanSetting(PREF_CONFIRM_LEAVING, Boolean.TRUE);
        dontAskStatus = !confirmLeavingPreference;

        // Provide QuitQueryAPI to check for permission before leaving connection.
        setQuitQueryAPI();
    }

    /**
     * Depends on start having run, because the connection listener is added to this.client.
     */
    public void attach() {
        this.registerCommands();
        this.registerConnectionListener();
    }

    /**
     * The listener is kept in a field so detach can remove the same instance from the client.
     */
    private void registerConnectionListener() {
        this.connectionListener = new ConnectionListener() {
            public void connectionStatusChanged(ConnectionEvent event) throws JinxConnectionException {
                handleConnectionStatusChanged(event);
            }
        };
        this.client.addConnectionListener(this.connectionListener);
    }

    private void registerCommands() {
        this.confEngine.registerCommand(this.pausePlaybackProvider);
        this.confEngine.registerCommand(this.startPlaybackProvider);
        this.confEngine.registerCommand(this.stopPlaybackProvider);
    }

    /**
     * Features must exist before the state listeners, because those listeners enable and publish
     * them; initializeUIComponents then disables all controls until the startup thread enables
     * them.
     */
    public void setupUI() {
        if (PlayerDebug.PLAYER.show()) {
            this.log.message("setupUI - player");
        }
        this.setupFeatures();
        this.initializeUIComponents();
        this.registerStopListener();
        this.registerPlayingListener();
        this.registerPauseListener();
        this.registerFfwdListener();
        this.registerSeekListener();
        this.registerSkipEnabledListener();
    }

    private void setupFeatures() {
        this.setupPlayFeature();
        this.setupPauseFeature();
        this.setupPlayControlsFeature();
        this.setupSkipPreviousFeature();
        this.setupSkipNextFeature();
        this.setupShowIndexFeature();
        this.setupSliderFeature();
        this.setupNonlinearFeature();
        this.setupScreenNavigation();
    }

    /**
     * Creates the three features behind the screen list: the list of index entries, which starts
     * empty and is filled by the startup thread, the goto action, and the selected entry; the
     * slider listener makes the selection follow playback.
     */
    private void setupScreenNavigation() {
        ArrayList screens = new ArrayList();
        listIndexFeature = broker.createListFeature(this, "/player/listIndexes", String.class, screens, "listIndexes", null);
        gotoIndexFeature = broker.createActionFeature(this, "/player/gotoIndex", "gotoIndex", "used by the screen list combo box");
        gotoIndexFeature.addActionFeatureListener(createGotoListener());
        selectedIndexFeature = broker.createValueFeature(this, "/player/selectedIndex", false, new IndexEntry(), "selectedIndex", "used by screen list combo box");
        sliderModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                // Any state but STOPPED counts, so paused, seeking and fast-forward playback also
                // move the selection.
                boolean playing = !model.inState(STATE.STOPPED);
                if (playing) {
                    IndexEntry[] mask = indexUtils.getFilteredIndex();
                    long curTime = sliderModel.getPlayingTime();
                    // findClosest picks the filtered entry nearest the playing time; results
                    // outside the array and the entry matched last time are ignored, so the
                    // selection is set only when the nearest entry changes.
                    int curIdx = indexUtils.findClosest(mask, curTime, sliderModel.getDuration());
                    if (curIdx >= 0 && curIdx < mask.length && curIdx != lastIdx) {
                        // Distance rounded to whole seconds: playing at 125400 ms with the entry
                        // at 100000 ms gives (25400 + 500) / 1000 = 25, under 60, so the entry is
                        // selected; 160000 ms away gives 160 and nothing is selected.
                        long dt = (Math.abs(curTime - ((IndexEntry)mask[curIdx]).getTime()) + 500L) / 1000L;
                        if (dt < 60L) {
                            suppressListener = true;
                            selectedIndexFeature.setValue(mask[curIdx]);
                            suppressListener = false;
                        }

                        // lastIdx moves even when the entry was too far to select, so that entry
                        // is not tested again until the nearest entry changes.
                        lastIdx = curIdx;
                    }
                }

            }
        });
    }

    /**
     * Seeks to the chosen entry and then echoes it into selectedIndexFeature with suppressListener
     * raised, so an action arriving during that echo does not seek a second time.
     */
    private ActionFeatureListener createGotoListener() {
        return new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event) {
                if (!suppressListener) {
                    // The event's user data must be an IndexEntry, otherwise the cast throws; its
                    // time becomes the slider's desired time.
                    IndexEntry entry = (IndexEntry)event.getUserData();
                    sliderModel.setDesiredTime(entry.getTime());
                    suppressListener = true;
                    selectedIndexFeature.setValue(entry);
                    suppressListener = false;
                }

            }
        };
    }

    /**
     * The SliderView is created and set up before it is wrapped as a component feature; its index
     * provider is attached later by the startup thread.
     */
    private void setupSliderFeature() {
        this.slider = (SliderView)this.sliderViewProvider.get();
        this.slider.setupSlider();
        this.sliderFeature = this.broker.createComponentFeature(this, "/player/slider", this.slider, this.i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP), this.i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP));
        this.sliderFeature.setEnabled(true);
    }

    private void setupSkipPreviousFeature() {
        this.skipPreviousFeature = this.broker.createActionFeature(this, "/player/skipPrev", this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU), this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU));
        this.skipPreviousFeature.setAccessibleDescription(this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVTIP));
        this.skipPreviousFeature.setDefaultIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_SKIPPREVICON));
        this.skipPreviousFeature.setName(this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU));
        this.skipPreviousFeature.setEnabled(true);
        this.setupSkipPreviousListener();
        this.skipPreviousFeature.addActionFeatureListener(this.skipPreviousListener);
        this.broker.addFeature(this.skipPreviousFeature);
    }

    private void setupSkipPreviousListener() {
        this.skipPreviousListener = new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event) {
                skipBack();
            }
        };
    }

    /**
     * Text is empty so only the icons show; it starts disabled until setControlsEnabled(true) runs
     * after playback starts, and clicking it requests PAUSED.
     */
    private void setupPauseFeature() {
        this.pauseFeature = this.broker.createActionFeature(this, "/player/pause", "", this.i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
        this.pauseFeature.setAccessibleDescription(this.i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
        this.pauseFeature.setEnabled(false);
        this.pauseFeature.setDefaultIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON));
        this.pauseFeature.setRolloverIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON_ROLLOVER));
        this.pauseFeature.setPressedIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON_PRESSED));
        this.pauseFeature.setDisabledIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON_DISABLED));
        this.pauseFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event) {
                setPaused();
            }
        });
    }

    /**
     * Mirror of the pause feature: icon only, disabled at first, and clicking it requests PLAYING.
     */
    private void setupPlayFeature() {
        this.playFeature = broker.createActionFeature(this, "/player/play", "", this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
        this.playFeature.setAccessibleDescription(this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
        this.playFeature.setEnabled(false);
        this.playFeature.setDefaultIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON));
        this.playFeature.setRolloverIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON_ROLLOVER));
        this.playFeature.setPressedIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON_PRESSED));
        this.playFeature.setDisabledIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON_DISABLED));
        this.playFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event) {
                setPlaying();
            }
        });
    }

    /**
     * Enabled here but switched off again by initializeUIComponents until playback starts.
     */
    private void setupShowIndexFeature() {
        this.showIndexFeature = broker.createActionFeature(this, "/player/showIndex", this.i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU), this.i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));
        this.showIndexFeature.setAccessibleDescription(this.i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));
        this.showIndexFeature.setEnabled(true);
        this.setupShowIndexListener();
        this.showIndexFeature.addActionFeatureListener(this.showIndexListener);
        this.broker.addFeature(this.showIndexFeature);
    }

    private void setupNonlinearFeature() {
        // Flag mirrored from setRate: true whenever the rate is above 1, i.e. during fast forward
        // and seeking.
        this.nonlinearFeature = this.broker.createBooleanFeature(this, "/player/nonlinear", false, false, "nonlinear", null);
        this.broker.addFeature(this.nonlinearFeature);
    }

    private void setupShowIndexListener() {
        this.showIndexListener = new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event) {
                handleShowIndexAction();
            }
        };
    }

    /**
     * Each action builds a fresh IndexDialog from the provider and shows it on the Swing runner,
     * so the listener thread is not blocked.
     */
    private void handleShowIndexAction() {
        this.runner.invokeLater(new Runnable() {
            public void run() {
                if (indexDialogProvider != null) {
                    IndexDialog indexDialog = (IndexDialog)indexDialogProvider.get();
                    indexDialog.pack();
                    indexDialog.show();
                }

            }
        });
    }

    private void setupSkipNextFeature() {
        this.skipNextFeature = this.broker.createActionFeature(this, "/player/skipNext", this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU), this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU));
        this.skipNextFeature.setAccessibleDescription(this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTTIP));
        this.skipNextFeature.setDefaultIcon(this.i18n.getImage(StringsProperties.PLAYERMODULE_SKIPNEXTICON));
        this.skipNextFeature.setName(this.i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU));
        this.skipNextFeature.setEnabled(true);
        this.setupSkipNextListener();
        this.skipNextFeature.addActionFeatureListener(this.skipNextListener);
        this.broker.addFeature(this.skipNextFeature);
    }

    private void setupSkipNextListener() {
        this.skipNextListener = new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event) {
                skipAhead();
            }
        };
    }

    /**
     * The controls feature is the one published control that reflects every displayed state;
     * choosing a value goes through controlsChangeListener to handleControlsChange.
     */
    private void setupPlayControlsFeature() {
        // Only these four states are offered as values; SEEKING is not among them and the seek
        // listener does not update the controls.
        STATE[] displayedStates = new STATE[]{STATE.STOPPED, STATE.PAUSED, STATE.PLAYING, STATE.FAST_FWD};
        this.controlsFeature = this.broker.createEnumeratedFeature(this, "/player/controls", PlayerModel.STATE.class, true, STATE.STOPPED, displayedStates, this.i18n.getString(StringsProperties.PLAYERMODULE_TITLE), this.i18n.getString(StringsProperties.PLAYERMODULE_TITLE));
        this.controlsFeature.setValueText(STATE.STOPPED, this.i18n.getString(StringsProperties.PLAYERMODULE_STOPMENU));
        this.controlsFeature.setValueIconImage(STATE.STOPPED, this.i18n.getImage(StringsProperties.PLAYERMODULE_STOPICON));
        this.controlsFeature.setValueText(STATE.PLAYING, this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYMENU));
        this.controlsFeature.setValueIconImage(STATE.PLAYING, this.i18n.getImage(StringsProperties.PLAYERMODULE_PLAYICON));
        this.controlsFeature.setValueText(STATE.FAST_FWD, this.i18n.getString(StringsProperties.PLAYERMODULE_FASTMENU));
        this.controlsFeature.setValueIconImage(STATE.FAST_FWD, this.i18n.getImage(StringsProperties.PLAYERMODULE_FASTICON));
        this.controlsFeature.setValueText(STATE.PAUSED, this.i18n.getString(StringsProperties.PLAYERMODULE_PAUSEMENU));
        this.controlsFeature.setValueIconImage(STATE.PAUSED, this.i18n.getImage(StringsProperties.PLAYERMODULE_PAUSEICON));
        this.setupControlsChangeListener();
        this.controlsFeature.addValueChangeListener(this.controlsChangeListener);
        this.broker.addFeature(this.controlsFeature);
        this.controlsFeature.setEnabled(true);
        this.broker.setFeaturePublished(this.controlsFeature, true);
    }

    private void setupControlsChangeListener() {
        this.controlsChangeListener = new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                handleControlsChange(ev);
            }
        };
    }

    /**
     * A user choice only sets the model state; the matching state listener then acts on the client
     * and updates the features.
     */
    protected void handleControlsChange(MetaDataEvent ev) {
        this.model.setState((STATE)ev.getNewValue());
    }

    public void sessionStart() {
        if (PlayerDebug.PLAYER.show()) {
            this.log.message("sessionStart - player");
        }
        this.startSession();
    }

    /**
     * Skipping is enabled and published in every state except STOPPED.
     */
    private void registerSkipEnabledListener() {
        this.skipEnableListener = new PlayerStateChangeListener() {
            public void playerStateChanged(STATE oldState, STATE newState) {
                enableSkipAheadUI(newState != STATE.STOPPED);
                enableSkipBackUI(newState != STATE.STOPPED);
            }
        };
        this.model.addPlayerStateChangeListener(this.skipEnableListener);
    }

    /**
     * Seeking disables both play and pause until a later state, such as PLAYING, re-enables them
     * through publishPausable or publishPlayable.
     */
    private void registerSeekListener() {
        this.seekListener = new PlayerStateChangeListener() {
            public void playerStateChanged(STATE oldState, STATE newState) {
                if (newState == STATE.SEEKING) {
                    enablePauseUI(false);
                    enablePlayUI(false);
                    runSeekActions();
                }

            }
        };
        this.model.addPlayerStateChangeListener(this.seekListener);
    }

    /**
     * Rate 10000 makes setRate set the nonlinear flag and TimeAPI.setRate report SEEKING, since it
     * is above 9.
     */
    private void runSeekActions() {
        if (this.client != null) {
            if (PlayerDebug.PLAYER.show()) {
                this.log.message("player - play");
            }

            this.client.play();
            this.setRate(10000.0F);
        }

    }

    /**
     * Fast forward also disables play and pause, but unlike seeking it updates the controls
     * feature.
     */
    private void registerFfwdListener() {
        this.ffwdListener = new PlayerStateChangeListener() {
            public void playerStateChanged(STATE oldState, STATE newState) {
                if (newState == STATE.FAST_FWD) {
                    enablePauseUI(false);
                    enablePlayUI(false);
                    updateControlsUI(newState);
                    runFfwdActions();
                }

            }
        };
        this.model.addPlayerStateChangeListener(this.ffwdListener);
    }

    private void runFfwdActions() {
        if (this.client != null) {
            if (PlayerDebug.PLAYER.show()) {
                this.log.message("player - FFW");
            }

            this.client.play();
            // Rate 8 is above 1.1 and not above 9, so time listeners are told FAST_FORWARD.
            this.setRate(8.0F);
        }

    }

    /**
     * Pausing publishes the play button, pauses the client at real-time rate, then shows PAUSED in
     * the controls.
     */
    private void registerPauseListener() {
        this.pauseListener = new PlayerStateChangeListener() {
            public void playerStateChanged(STATE oldState, STATE newState) {
                if (newState == STATE.PAUSED) {
                    publishPlayable();
                    runPauseActions();
                    updateControlsUI(newState);
                }

            }
        };
        this.model.addPlayerStateChangeListener(this.pauseListener);
    }

    /**
     * Rate 1 resets the nonlinear flag and reports REALTIME to time listeners.
     */
    private void runPauseActions() {
        if (this.client != null) {
            if (PlayerDebug.PLAYER.show()) {
                this.log.message("player - Pause");
            }

            this.client.pause();
            this.setRate(1.0F);
        }

    }

    /**
     * Playing publishes the pause button instead of play, then starts the client and shows PLAYING
     * in the controls.
     */
    private void registerPlayingListener() {
        this.playingListener = new PlayerStateChangeListener() {
            public void playerStateChanged(STATE oldState, STATE newState) {
                if (newState == STATE.PLAYING) {
                    publishPausable();
                    runPlayingActions();
                    updateControlsUI(newState);
                }

            }
        };
        this.model.addPlayerStateChangeListener(this.playingListener);
    }

    /**
     * Coming from SEEKING, the client is paused first; in every case the rate is set to 1 before
     * play is called, so playback resumes at normal speed from the current position.
     */
    private void runPlayingActions() {
        if (this.client != null) {
            if (this.model.getPreviousState() == STATE.SEEKING) {
                if (PlayerDebug.PLAYER.show()) {
                    this.log.message("player - play - was seeking");
                }
                client.pause();
            }

            this.setRate(1.0F);
            this.client.play();
        }
    }

    /**
     * Stop publishes play instead of pause, stops the client, shows STOPPED and decrements
     * "playerstopped" in the loading status.
     */
    private void registerStopListener() {
        this.stopListener = new PlayerStateChangeListener() {
            public void playerStateChanged(STATE oldState, STATE newState) {
                if (newState == STATE.STOPPED) {
                    publishPlayable();
                    runStopActions();
                    updateControlsUI(newState);
                    broker.setFeaturePublished(pauseFeature, false);
                    broker.setFeaturePublished(playFeature, true);
                    // Pairs with the increment in handleConnectionStatusChanged, made just before
                    // that method sets STOPPED.
                    loadingStatus.decrement("playerstopped");
                }

            }
        };
        this.model.addPlayerStateChangeListener(this.stopListener);
    }

    /**
     * Resets the time API first, which drops all compression suspensions and re-enables
     * compression, then stops the client and rewinds the desired time to 0 even when no client
     * exists.
     */
    private void runStopActions() {
        this.timeApi.reset();
        if (this.client != null) {
            if (PlayerDebug.PLAYER.show()) {
                this.log.message("player - stop");
            }

            this.client.stop();
            this.setRate(1.0F);
        }

        this.sliderModel.setDesiredTime(0L);
    }

    /**
     * Requires a non-null client, which every caller checks first. The rate goes to the nonlinear
     * flag, the client and the time API listeners in that order; for example 8 gives flag true and
     * FAST_FORWARD.
     */
    private void setRate(float rate) {
        boolean nonlinear = rate > 1.0F;
        this.nonlinearFeature.setValue(nonlinear);
        this.client.setRate(rate);
        this.timeApi.setRate(rate);
    }

    public void updateControlsUI(STATE newState) {
        this.controlsFeature.setValue(newState);
    }

    /**
     * Enabling and publishing always move together for the skip and index features, unlike play
     * and pause, whose publishing is handled separately.
     */
    private void enableSkipAheadUI(boolean b) {
        this.skipNextFeature.setEnabled(b);
        this.broker.setFeaturePublished(this.skipNextFeature, b);
    }

    private void enableSkipBackUI(boolean b) {
        this.skipPreviousFeature.setEnabled(b);
        this.broker.setFeaturePublished(this.skipPreviousFeature, b);
    }

    private void enableIndexUI(boolean b) {
        this.showIndexFeature.setEnabled(b);
        this.broker.setFeaturePublished(this.showIndexFeature, b);
    }

    /**
     * Only enablement changes here; publishPlayable and publishPausable decide which of play or
     * pause is published.
     */
    private void enablePlayUI(boolean b) {
        this.playFeature.setEnabled(b);
    }

    private void enablePauseUI(boolean b) {
        this.pauseFeature.setEnabled(b);
    }

    /**
     * Without a client, before start or after stop, nothing happens; otherwise setting STOPPED
     * runs the stop listener and its client actions.
     */
    public void sessionStop() {
        if (this.client == null) {
            return;
        }
        this.model.setState(STATE.STOPPED, "stopSession");
    }

    public void cleanupUI() {
    }

    /**
     * Removes the listener added in attach; after stop has cleared the client there is nothing to
     * remove from.
     */
    public void detach() {
        if (this.client != null) {
            if (PlayerDebug.PLAYER.show()) {
                this.log.message("player - removeConnectionListener");
            }

            this.client.removeConnectionListener(this.connectionListener);
        }

    }

    /**
     * Revokes the time API, then disposes the client on a separate WorkerThread so the caller does
     * not wait. The field is cleared at once, so later null checks skip the old client; the worker
     * clears it again after dispose.
     */
    public void stop() {
        Thread t;
        this.imps.revokeAPI(PlaybackTimeAPI.class, this.timeApi);
        if (this.client != null) {
            // The final local keeps a reference to the old client, because the field is set to
            // null before the thread runs.
            final PlaybackClient disposing = this.client;
            t = new WorkerThread("Playback Disposal") {
                public void run() {
                    if (disposing != null) {
                        if (PlayerDebug.PLAYER.show()) {
                            PlayerModule.this.log.message("player - dispose");
                        }
                        disposing.dispose();
                    }
                    PlayerModule.this.client = null;
                }
            };
            t.start();
        }
        this.client = null;
    }

    /**
     * All controls start disabled; the startup thread enables them once the client is playing.
     */
    private void initializeUIComponents() {
        this.setControlsEnabled(false);
        // When the debug flag becomes active and a client exists, the client switches to replaced
        // names and ClientInfo gets a NameToRole; clearing the flag does nothing here.
        PlayerDebug.OBFUSCATE_NAMES.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                if (PlayerDebug.OBFUSCATE_NAMES.show() && PlayerModule.this.client != null) {
                    PlayerModule.this.client.setObfuscatingNames();
                    ClientInfo.setObfuscator(new NameToRole());
                }
            }
        });
    }

    /**
     * Used with false before playback and true after the first switch to PLAYING.
     */
    private void setControlsEnabled(boolean enable) {
        this.enableSkipBackUI(enable);
        this.enableSkipAheadUI(enable);
        this.enableIndexUI(enable);
        this.enablePlayUI(enable);
        this.enablePauseUI(enable);
    }

    /**
     * True from start until stop clears the client.
     */
    public boolean isConfigured() {
        return this.client != null;
    }

    /**
     * Diagnostic string such as "state=PAUSED duration=600000 buffered=240000 playing=120000
     * target=120000 synchronized"; the slider values are skipped if no slider model was injected.
     */
    public Object getCurrentState() {
        StringBuilder result = new StringBuilder();
        result.append("state=" + this.model.getCurrentState().name());
        if (this.sliderModel != null) {
            result.append(" duration=" + this.sliderModel.getDuration());
            result.append(" buffered=" + this.sliderModel.getBufferedTime());
            result.append(" playing=" + this.sliderModel.getPlayingTime());
            result.append(" target=" + this.sliderModel.getDesiredTime());
            if (this.sliderModel.isAdjusting()) {
                result.append(" adjusting");
            }

            if (this.sliderModel.isSynchronized()) {
                result.append(" synchronized");
            }
        }

        return result.toString();
    }

    /**
     * Returns false when neither argument key is present, true when url was set; a key with no
     * value or an unusable value throws IllegalArgumentException.
     */
    private boolean checkArguments(ApplicationProperties args) {
        List values = null;
        String urlString = null;
        // The argument keys come from I18n; the play argument wins over play-once when both are
        // given, and only the first value is used.
        if (args.containsKey(this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYARG))) {
            this.playOnce = false;
            values = args.get(this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYARG));
        } else {
            if (!args.containsKey(this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG))) {
                return false;
            }

            this.playOnce = true;
            values = args.get(this.i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG));
        }

        // An existing file path becomes a file URL; anything else must parse as a URL, so
        // "rec.vcr" with no such file fails with MalformedURLException and is reported through the
        // localized IllegalArgumentException.
        if (values != null && !values.isEmpty()) {
            try {
                urlString = (String)values.get(0);
                File file = new File(urlString);
                if (file.isFile()) {
                    this.url = file.toURL();
                } else {
                    this.url = new URL(urlString);
                }

                return true;
            } catch (Exception e) {
                throw new IllegalArgumentException(this.i18n.getString(StringsProperties.PLAYERMODULE_BADPLAYARG, new Object[]{urlString, e.getMessage()}));
            }
        } else {
            // The key was given without a value.
            throw new IllegalArgumentException(this.i18n.getString(StringsProperties.PLAYERMODULE_PARTIALPLAYARG));
        }
    }

    /**
     * Calls startSession again when the loading status reports a change, so a session that was not
     * ready yet is retried.
     */
    LoadingStatusListener readyStateListener = new LoadingStatusListener() {
        public void onStatusChange(LoadingStatus statusSource, String entityName) {
            startSession();
        }
    };

    /**
     * Continues only when addListener returns true, in which case the listener is removed again;
     * on false it returns and readyStateListener calls back in later.
     */
    public void startSession() {
        if (!loadingStatus.addListener(readyStateListener)) {
            return;
        }
        loadingStatus.removeListener(readyStateListener);

        // Loops until url is set: getVCRUrlToLoad either sets it, throws StartupFailedException
        // out of this method, or shows an error and leaves it null, which asks again.
        while (this.url == null) {
            this.getVCRUrlToLoad();
        }

        if (PlayerDebug.PLAYER.show()) {
            this.log.message("[player] url is: " + this.url);
        }

        // url.getHost() is empty for file URLs, so the waiting display then gets an empty host.
        this.waitingStatus = new WaitingStatus(this.parent, url.getHost());
        this.waitingStatus.init();
        this.waitingModel.addWaitingStatusListener(new WaitingStatusListenerImpl(this.waitingStatus, this.contentCaptureProvider));

        // The waiting model listens to the client's playback events and is set waiting before the
        // worker starts; the failure path below clears it.
        this.client.addPlaybackListener(this.waitingModel);
        this.waitingModel.setWaiting(true);
        // Adds a playback listener that forwards session resets to PlaybackTimeListeners.
        this.timeApi.setClient(this.client);
        // Startup runs off the caller's thread because it sleeps and polls for several seconds.
        WorkerThread t = new WorkerThread("Playback Startup Thread", 4) {
            public void run() {
                // Debug-only 10000 ms delay before playback starts; an interrupt just ends the
                // delay early.
                if (PlayerDebug.START_DELAY.show()) {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException intx) {
                    }
                }

                try {
                    if (PlayerDebug.PLAYER.show()) {
                        PlayerModule.this.log.message("player - playback startup thread - play URL");
                    }

                    // The URL is opened with this module, a URLFillErrorListener, passed alongside
                    // it.
                    PlayerModule.this.client.play(PlayerModule.this.url, PlayerModule.this);
                } catch (Throwable ex) {
                    // Any failure clears the waiting state, shows the URL and error message and
                    // ends the thread; the controls then stay disabled and the state is not
                    // changed.
                    PlayerModule.this.waitingModel.setWaiting(false);
                    ModalDialog.showMessageDialog(PlayerModule.this.parent, PlayerModule.this.i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYURL, new Object[]{PlayerModule.this.url, ex.getMessage()}), PlayerModule.this.i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE), 0);
                    return;
                }

                if (PlayerDebug.OBFUSCATE_NAMES.show()) {
                    PlayerModule.this.client.setObfuscatingNames();
                }

                // NameToRole is installed whenever the client reports name replacement, whether or
                // not the debug flag turned it on.
                if (PlayerModule.this.client.isObfuscatingNames()) {
                    ClientInfo.setObfuscator(new NameToRole());
                }

                PlayerModule.this.client.getConferenceName();
                // The 5000 ms wait and the switch to PLAYING happen while holding the module's
                // monitor; the playing listener then starts the client at rate 1.
                synchronized(PlayerModule.this) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                    }
                    PlayerModule.this.model.setState(STATE.PLAYING, "startSession");
                }

                // Controls are enabled only after PLAYING is set, and before the index is known.
                PlayerModule.this.setControlsEnabled(true);

                // Wait until the index filterer and the filtered index are available.
                FilteredIndexProvider fip;
                // Polls every 250 ms with no limit until the index utilities have a filterer; the
                // following loop does the same for the filtered index.
                for(fip = PlayerModule.this.indexUtils.getFilterer(); fip == null; fip = PlayerModule.this.indexUtils.getFilterer()) {
                    try {
                        Thread.sleep(250L);
                    } catch (Throwable ignored) {
                    }
                }

                IndexEntry[] entry;
                for(entry = PlayerModule.this.indexUtils.getFilteredIndex(); entry == null; entry = PlayerModule.this.indexUtils.getFilteredIndex()) {
                    try {
                        Thread.sleep(250L);
                    } catch (Throwable ignored) {
                    }
                }

                ArrayList screens = new ArrayList();
                for (IndexEntry e : entry) {
                    screens.add(e);
                }

                // The first entry is preselected when the index is not empty; with an empty index
                // the list is assigned empty.
                if (!screens.isEmpty()) {
                    selectedIndexFeature.setValue((IndexEntry) screens.get(0));
                }
                // The list is filled before the screen navigation and slider features are
                // published.
                listIndexFeature.assign(screens);
                PlayerModule.this.slider.setIndexProvider(fip);
                broker.setFeaturePublished(gotoIndexFeature, true);
                broker.setFeaturePublished(listIndexFeature, true);
                broker.setFeaturePublished(selectedIndexFeature, true);
                broker.setFeaturePublished(sliderFeature, true);
            }
        };
        t.start();
    }

    /**
     * Sets url from the chooser dialog or leaves it null after showing an error; throws
     * StartupFailedException when the dialog returns no string.
     */
    private void getVCRUrlToLoad() {
        String urlString = null;
        String msg;
        if (!this.playerArgSupplied) {
            ChooseVCR dialog = this.chooseVCRProvider.get();
            dialog.show();
            urlString = dialog.getURL();
            if (urlString != null && new File(urlString).isFile()) {
                urlString = "file:///" + urlString;
            }
        }

        // Reached when the dialog returned null; the exception ends startSession and its URL loop.
        if (urlString == null) {
            throw new StartupFailedException(this.i18n.getString(StringsProperties.PLAYERMODULE_NOURL), this.i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE));
        } else {
            msg = this.i18n.getString(StringsProperties.PLAYERMODULE_NOURL);
            // An empty string skips parsing and reaches the error dialog with the no-URL text as
            // message.
            if (urlString.length() > 0) {
                try {
                    this.url = new URL(urlString);
                } catch (Exception ex) {
                    // On a parse failure the string is emptied so the dialog below runs, with the
                    // parser's message in place of the no-URL text.
                    urlString = "";
                    msg = ex.getMessage();
                }
            }

            // url is reset to null so the loop in startSession shows the chooser again.
            if (urlString.length() == 0) {
                ModalDialog.showMessageDialog(this.parent, this.i18n.getString(StringsProperties.PLAYERMODULE_INVALIDURL, new Object[]{urlString, msg}), this.i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE), 0);
                this.url = null;
            }

        }
    }

    /**
     * Called with download failures; it pauses playback only if it was PLAYING, blocks in the
     * error dialog, and resumes only what it paused, so a paused or stopped player stays as it
     * was.
     */
    public void fillError(URLFillErrorEvent ev) {
        boolean paused = false;
        if (this.model.inState(STATE.PLAYING)) {
            paused = true;
            this.model.setState(STATE.PAUSED, "fillError");
        }

        // A new dialog is built from the provider for each error.
        DownloadErrorDialog diag = this.errDialogProvider.get();
        diag.launch(ev);
        diag.displayAndWait();
        if (paused) {
            this.model.setState(STATE.PLAYING, "fillError");
        }

    }

    /**
     * Example with entries at 10000, 20000 and 30000 ms: if findSuccessor returns 1, the target is
     * 19999; a press within a second gives 2 and 29999, then 3 equals the length and gives
     * duration - 1, and a further quick press is held at 3.
     */
    private void skipAhead() {
        long now = System.currentTimeMillis();
        IndexEntry[] index = this.indexUtils.getFilteredIndex();
        int ix;
        long target;
        // Fast repeat steps from the previous index instead of the slider position, because each
        // skip lands just before the entry, where a fresh search would find that same entry again.
        if (now - this.lastSkipTime < 1000L) {
            ix = this.lastSkipIndex + 1;
            if (ix > index.length) {
                ix = index.length;
            }
        } else {
            ix = this.indexUtils.findSuccessor(index, this.sliderModel.getDesiredTime());
        }

        // A negative index seeks to 1 ms, near the start.
        if (ix < 0) {
            target = 1L;
        } else if (ix >= index.length) {
            target = this.sliderModel.getDuration() - 1L;
        } else {
            // Lands 1 ms before the entry's time, for example 19999 for an entry at 20000.
            target = index[ix].getTime() - 1L;
        }

        this.sliderModel.setDesiredTime(target);
        this.lastSkipTime = now;
        this.lastSkipIndex = ix;
    }

    /**
     * Mirror of skipAhead: quick presses walk down from lastSkipIndex to -1, which seeks to 1 ms,
     * and slower presses search with findPredecessor.
     */
    private void skipBack() {
        long now = System.currentTimeMillis();
        IndexEntry[] index = this.indexUtils.getFilteredIndex();
        int ix;
        long target;
        if (now - this.lastSkipTime < 1000L) {
            ix = this.lastSkipIndex - 1;
            // -1 is the lowest allowed index, so repeated quick presses stay at the start instead
            // of going more negative.
            if (ix < -1) {
                ix = -1;
            }
        } else {
            ix = this.indexUtils.findPredecessor(index, this.sliderModel.getDesiredTime());
        }

        if (ix < 0) {
            target = 1L;
        } else if (ix >= index.length) {
            target = this.sliderModel.getDuration() - 1L;
        } else {
            target = index[ix].getTime() - 1L;
        }

        this.sliderModel.setDesiredTime(target);
        this.lastSkipTime = now;
        this.lastSkipIndex = ix;
    }

    /**
     * Shows play and hides pause; both stay enabled so either can be used once published again.
     */
    void publishPlayable() {
        this.broker.setFeaturePublished(this.pauseFeature, false);
        this.broker.setFeaturePublished(this.playFeature, true);
        this.enablePauseUI(true);
        this.enablePlayUI(true);
    }

    /**
     * Shows pause and hides play, the opposite of publishPlayable.
     */
    void publishPausable() {
        this.broker.setFeaturePublished(this.pauseFeature, true);
        this.broker.setFeaturePublished(this.playFeature, false);
        this.enablePauseUI(true);
        this.enablePlayUI(true);
    }

    /**
     * These setters only change model state; the listeners registered in setupUI do the work.
     */
    void setPlaying() {
        this.model.setState(STATE.PLAYING, "setPlaying");
    }

    public boolean isPlaying() {
        return this.model.inState(STATE.PLAYING);
    }

    void setStopped() {
        this.model.setState(STATE.STOPPED, "setStopped");
    }

    public boolean isStopped() {
        return this.model.inState(STATE.STOPPED);
    }

    void setPaused() {
        this.model.setState(STATE.PAUSED, "setPaused");
    }

    public boolean isPaused() {
        return this.model.inState(STATE.PAUSED);
    }

    /**
     * Only action code 4 is handled. "playerstopped" is incremented before STOPPED is set, so the
     * stop listener's decrement balances it.
     */
    private void handleConnectionStatusChanged(ConnectionEvent event) {
        if (event.getAction() == 4) {
            loadingStatus.increment("playerstopped");
            model.setState(STATE.STOPPED, "handleConnectionsStatusChanged");
            // With play-once, the application shuts down as soon as loading is ready; otherwise a
            // one-shot listener removes itself and shuts down on the next status change.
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
     * Display-name replacement installed into ClientInfo: each name becomes the participant label
     * from LabelProps, then "#", then the client's address.
     */
    private class NameToRole implements ClientInfo.Obfuscator {
        private Map<ClientInfo, String> nameCache = new HashMap();
        private Map<String, Integer> counters = new HashMap();

        public String obfuscate(ClientInfo info, String displayName) {
            String base = this.lookup(info);
            return base + "#" + info.getAddress();
        }

        /**
         * Looks up the chair from the current client list when a client exists; without one,
         * LabelProps is asked with a null client list.
         */
        private String lookup(ClientInfo info) {
            boolean isChair = false;
            ClientList clients = null;
            if (PlayerModule.this.client != null) {
                clients = PlayerModule.this.client.getClientList();
                Chair chair = ChairProtocol.getChair(clients);
                isChair = chair.contains(info.getAddress());
            }

            // Every client gets the same "Label.Participant" label, so only the address after "#"
            // tells them apart.
            return LabelProps.get(clients, "Label.Participant");
        }

        /**
         * Clears both maps under this object's lock.
         */
        public void resetObfuscator() {
            synchronized(this) {
                this.counters.clear();
                this.nameCache.clear();
            }
        }
    }

    /**
     * PlaybackTimeAPI offered to other modules: times come from the slider model, compression
     * suspension is counted per requestor, and rate changes and session resets are sent to
     * PlaybackTimeListeners.
     */
    class TimeAPI implements PlaybackTimeAPI {
        /**
         * Objects currently holding a compression suspension; read and changed only under
         * synchronized(this).
         */
        private HashSet<Object> requestors = new HashSet();
        /**
         * Replaced, never changed in place, under lock; loops read the current set and are
         * unaffected by adds and removes that happen during iteration.
         */
        private Set<PlaybackTimeListener> listeners = new HashSet();
        private Object lock = new Object();

        /**
         * Returns false when there is no client or no recording index provider, so the caller
         * knows the listener was not registered.
         */
        public boolean addDataChangeListener(DataChangeListener l) {
            if (PlayerModule.this.client != null && PlayerModule.this.client.getRecordingIndexProvider() != null) {
                PlayerModule.this.client.getRecordingIndexProvider().addDataChangeListener(l);
                return true;
            } else {
                return false;
            }
        }

        public void removeDataChangeListener(DataChangeListener l) {
            if (PlayerModule.this.client != null && PlayerModule.this.client.getRecordingIndexProvider() != null) {
                PlayerModule.this.client.getRecordingIndexProvider().removeDataChangeListener(l);
            }

        }

        public byte getTier() {
            return 32;
        }

        public String getProvider() {
            return PlayerModule.this.i18n.getString(StringsProperties.PLAYERMODULE_TIMEAPI_PROVIDERPLAYER);
        }

        /**
         * Only the first requestor disables compression: A suspends (disabled), B suspends (no
         * call), A resumes (B still holds it), B resumes (enabled again); a second suspend by A
         * changes nothing.
         */
        public void suspendTimeCompression(Object obj) {
            boolean susp = false;
            synchronized(this) {
                susp = this.requestors.isEmpty();
                if (!this.requestors.contains(obj)) {
                    this.requestors.add(obj);
                }
            }

            // The client call is made outside the lock and skipped if stop has cleared the client.
            if (susp) {
                PlaybackClient pbc = PlayerModule.this.client;
                if (pbc != null) {
                    pbc.setCompressionEnabled(false);
                }
            }

        }

        /**
         * Compression returns only when this call removed a holder and no holder remains; resuming
         * with an object that never suspended does nothing.
         */
        public void resumeTimeCompression(Object obj) {
            boolean res = false;
            synchronized(this) {
                res = this.requestors.remove(obj);
                // The set is tested after removal, so the last holder's resume enables
                // compression.
                res = res && this.requestors.isEmpty();
            }

            if (res) {
                PlaybackClient pbc = PlayerModule.this.client;
                if (pbc != null) {
                    pbc.setCompressionEnabled(true);
                }
            }

        }

        public long getPlayingTime() {
            return PlayerModule.this.sliderModel.getPlayingTime();
        }

        public long getDuration() {
            return PlayerModule.this.sliderModel.getDuration();
        }

        /**
         * Copy-on-write: a new set is built and swapped in only if the listener was not already
         * present; removal works the same way.
         */
        public void addPlaybackTimeListener(PlaybackTimeListener lst) {
            synchronized(this.lock) {
                Set<PlaybackTimeListener> copy = new HashSet(this.listeners);
                if (copy.add(lst)) {
                    this.listeners = copy;
                }

            }
        }

        public void removePlaybackTimeListener(PlaybackTimeListener lst) {
            synchronized(this.lock) {
                Set<PlaybackTimeListener> copy = new HashSet(this.listeners);
                if (copy.remove(lst)) {
                    this.listeners = copy;
                }

            }
        }

        /**
         * Adds a new client listener on each call, once per startSession; it sends resetSession to
         * every time listener when the client reports a reset, logging and skipping any listener
         * that throws.
         */
        void setClient(PlaybackClient client) {
            client.addPlaybackListener(new PlaybackListener() {
                public void playbackStatus(PlaybackEvent e) {
                    if (e.isResetting()) {
                        for (PlaybackTimeListener lst : TimeAPI.this.listeners) {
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
         * Maps rate to linearity: 10000 gives SEEKING, since it is above 9, 8 gives FAST_FORWARD,
         * since it is above 1.1, and 1 gives REALTIME; a failing listener is logged and the rest
         * are still told.
         */
        void setRate(float speed) {
            Linearity linearity;
            if (speed > 9.0F) {
                linearity = Linearity.SEEKING;
            } else if (speed > 1.1F) {
                linearity = Linearity.FAST_FORWARD;
            } else {
                linearity = Linearity.REALTIME;
            }

            for (PlaybackTimeListener lst : this.listeners) {
                try {
                    lst.setLinearity(linearity);
                } catch (Throwable t) {
                    LogSupport.exception(this, "SetNonLinear", t, true);
                }
            }

        }

        /**
         * Drops every suspension and re-enables compression on any remaining client;
         * runStopActions calls it so a stopped session starts uncompressed.
         */
        void reset() {
            synchronized(this) {
                this.requestors.clear();
            }

            PlaybackClient pbc = PlayerModule.this.client;
            if (pbc != null) {
                pbc.setCompressionEnabled(true);
            }

        }
    }

    /**
     * Fixed module name, also returned as the provider of the quit-query API.
     */
    public String getNameOfModule() {
        return "Player";
    }

    public String getDisplayNameOfModule() {
        return this.i18n.getString(StringsProperties.PLAYERMODULE_TITLE);
    }

    public Icon getModuleIcon() {
        return null;
    }

    /**
     * Handle a change to one of the application preferences. This currently handles only the PREF_CONFIRM_LEAVING
     * preference.
     *
     * @param e the preference change event
     */
    private void preferenceChange(PropertyChangeEvent e) {
        // The new value is read with TRUE as the fallback, matching the default used in start.
        String prop = e.getPropertyName();

        if (prop.equals(PREF_CONFIRM_LEAVING)) {
            boolean confirmLeavingPreference = Preferences.booleanValue(e.getNewValue(), Boolean.TRUE);
            dontAskStatus = !confirmLeavingPreference;
        }
    }

    /**
     * Determine if the user wants to leave the connection.
     *
     * @return true if user wants to leave, false if not
     */
    private boolean userOkaysLeavingConnection() {
        // Returns true at once when the user chose not to be asked; otherwise it shows a modal
        // OK/Cancel dialog with a "don't ask again" checkbox.
        if (dontAskStatus) {
            return true;
        }

        BorderLayout layout = new BorderLayout();
        JPanel panel = new JPanel(layout);
        JCheckBox dontAskAgainCheckBox = new JCheckBox(i18n.getString(StringsProperties.PLAYERMODULE_DONTASKMETHISAGAIN));
        // Always starts unchecked, because a true dontAskStatus has already returned above.
        dontAskAgainCheckBox.setSelected(dontAskStatus);
        panel.add(dontAskAgainCheckBox, BorderLayout.SOUTH);
        // Toggling takes effect at once, in the field and in the stored preference, whether or not
        // the dialog is then confirmed.
        dontAskAgainCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean dontAsk = e.getStateChange() == ItemEvent.SELECTED;
                dontAskStatus = dontAsk;
                preferences.setSetting(PREF_CONFIRM_LEAVING, !dontAsk);
            }
        });

        JLabel content = new JLabel();
        content.setText(i18n.getString(StringsProperties.PLAYERMODULE_LEAVECONFIRMQUERY));
        content.setBackground(UIManager.getColor("Label.background"));
        content.setFocusable(false);
        content.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
        panel.add(content, BorderLayout.CENTER);

        int answer = 0;
        // Only 0, the value of JOptionPane.OK_OPTION, counts as consent.
        answer = ModalDialog.showConfirmDialog(parent, panel, i18n.getString(StringsProperties.PLAYERMODULE_LEAVECONFIRMTITLE), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        return answer == 0;
    }

    /**
     * Provide the QuitQueryAPI to check for permission before leaving connection.
     */
    private void setQuitQueryAPI() {
        // Provide an API through which this module can veto
        // an exit.
        QuitQueryAPI quitQueryAPI = new QuitQueryAPI() {
            public String getProvider() {
                return PlayerModule.this.getNameOfModule();
            }

            public byte getTier() {
                return 32;
            }

            // Called when the application asks whether it may quit; it may block on the
            // confirmation dialog.
            public boolean canQuit() {
                return PlayerModule.this.userOkaysLeavingConnection();
            }
        };
        // Offered in start, before any session begins, so quitting asks for confirmation from then
        // on unless the user opted out.
        this.imps.provideAPI(QuitQueryAPI.class, quitQueryAPI);
    }
}
