/*
 * Connects a VideoBean to the conferencing client framework and exposes its controls as broker
 * features under the video path. start obtains the bean and registers four command providers with
 * the conferencing engine. attach binds the bean to the remote client, installs connection, chair
 * and client-add listeners, loads preferences and joins playback-time notifications. setupUI
 * builds and publishes the features, and cleanupUI unpublishes them. detach reverses the
 * preference and playback steps of attach. Boolean features push user changes into the bean
 * through value listeners, and the public setters let outside code drive feature values and
 * enablement, so start must run before attach, setupUI or any setter.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.FeaturePathSupport;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.PreferencesDialogAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@Singleton
public class VideoModule extends AbstractClientModule implements ConnectionListener, PropertyChangeListener, PreferencesPanelOwner, ModulePublisherInfo, PlaybackTimeListener {

    /**
     * Returned by getNameOfModule and passed as the module name when the permission feature is
     * created.
     */
    private static final String MODULE_NAME = "Video";

    /**
     * Root under which composePath builds every feature path made in createFeatures, for example
     * the video pane at the "videoPane" child of this root.
     */
    private static final String FEATURE_BASE_PATH = "/video";

    private static final I18n i18n = I18n.create(VideoModule.class);

    /**
     * Loaded once in the constructor and handed to registerIcon, so getIcon returns this instance
     * while getModuleIcon looks up a different key on every call.
     */
    private final ImageIcon VideoIcon;

    /** The imaging bean that handles all image processing and display. */
    private VideoBean bean = null;

    /** The remote client for this module. */
    private Client client = null;

    /** The list of connected clients. */
    private ClientList clients = null;

    /** Is we currently connected to the client? */
    private boolean connected = false;

    /**
     * Used together with getPrefix as the key namespace when the bean loads, applies and saves its
     * settings.
     */
    private Preferences preferences = null;

    /**
     * Read only when moderator focus turns on, to decide whether the local user may still toggle
     * follow-speaker.
     */
    private ChairProtocol chairProtocol;

    private ClientProvider clientProvider;

    private Provider<VideoBean> beanProvider;

    private VideoPublisher msgPublisher;

    private Icon icon = null;

    private FeaturePathSupport pathSupport = null;

    private FeatureBroker broker = null;
    /**
     * The preferences panel is built from this provider each time the panel feature asks for its
     * component, not once up front.
     */
    private Provider<VideoCameraSettingsPrefsPanel> videoCameraSettingsPrefsPanelProvider = null;

    /**
     * Created disabled; only setActiveViewCount changes its enabled state afterwards, while
     * updateFeatures only publishes it.
     */
    private ComponentFeature videoPaneFeature;
    private BooleanFeature videoDisplayedFeature;
    private BooleanFeature transmitStartStopVideoFeature;
    private BooleanFeature previewStartStopVideoFeature;
    private ActionFeature videoCameraSettingsFeature;
    private ActionFeature maxFilmersFeature;
    private BooleanFeature videoFollowsModeratorFocusFeature;
    private BooleanFeature videoFollowsSpeakerFeature;
    private ActionFeature publishToWhiteboardFeature;
    /**
     * Used once in createFeatures to register the two video annotations.
     */
    private CRSession session;
    private PermissionFeatureFactory permissionFeatureFactory;

    private ConferencingEngine confEngine;
    /**
     * These providers, not command instances, are handed to the engine in start, so the engine can
     * obtain a command whenever it needs one.
     */
    private Provider<TransmitVideoCmd> transmitVideoCmd;
    private Provider<SetMaximumCamerasCmd> setMaximumCamerasCmd;
    private Provider<PreviewVideoCmd> previewVideoCmd;
    private Provider<StopVideoCmd> stopVideoCmd;

    private Imps imps;

    public VideoModule() {
        VideoIcon = i18n.getIcon("VideoModule.videoIcon");
        registerIcon(VideoIcon);
    }

    /**
     * Guice calls each injected method after construction, so all dependency fields are filled
     * before any lifecycle method runs.
     */
    @Inject
    public void initVideoPublisher(VideoPublisher msgPublisher) {
        this.msgPublisher = msgPublisher;
    }

    @Inject
    public void initPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    @Inject
    protected void initVideoBeanProvider(Provider<VideoBean> beanProvider) {
        this.beanProvider = beanProvider;
    }

    @Inject
    protected void initClientProvider(ClientProvider clientProvider) {
        this.clientProvider = clientProvider;
    }

    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol) {
        this.chairProtocol = chairProtocol;
    }

    @Inject
    protected void initVersionManager(VersionManager versionManager) {
        // Registers this module with the version manager at injection time; no reference to the
        // manager is kept.
        versionManager.registerComponent(this);
    }

    @Inject
    public void initPathSupport(FeaturePathSupport pathSupport) {
        this.pathSupport = pathSupport;
    }

    @Inject
    protected void initFeatureBroker(FeatureBroker broker) {
        this.broker = broker;
    }

    @Inject
    protected void initVideoCameraSettingsPrefsPanelProvider(Provider<VideoCameraSettingsPrefsPanel> videoCameraSettingsPrefsPanelProvider) {
        this.videoCameraSettingsPrefsPanelProvider = videoCameraSettingsPrefsPanelProvider;
    }

    @Inject
    protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory) {
        this.permissionFeatureFactory = permissionFeatureFactory;
    }

    @Inject
    protected void initSession(CRSession session) {
        this.session = session;
    }

    @Inject
    public void initConferencingEngine(ConferencingEngine ce) {
        this.confEngine = ce;
    }

    @Inject
    public void initSetMaximumCamerasCmd(Provider<SetMaximumCamerasCmd> cp) {
        this.setMaximumCamerasCmd = cp;
    }

    @Inject
    public void initStopSharingCmd(Provider<StopVideoCmd> cp) {
        this.stopVideoCmd = cp;
    }

    @Inject
    public void initTransmitVideoCmd(Provider<TransmitVideoCmd> cp) {
        this.transmitVideoCmd = cp;
    }

    @Inject
    public void initPreviewVideoCmd(Provider<PreviewVideoCmd> cp) {
        this.previewVideoCmd = cp;
    }

    @Inject
    protected void initImps(Imps imps) {
        this.imps = imps;
    }

    @Override
    public String getNameOfModule() {
        return MODULE_NAME;
    }

    @Override
    public String getTitle() {
        return i18n.getString(StringsProperties.VIDEOMODULE_NAME);
    }

    @Override
    public String getDisplayNameOfModule() {
        return i18n.getString(StringsProperties.VIDEOMODULE_MODULETITLE);
    }

    @Override
    public Icon getModuleIcon() {
        return i18n.getIcon(StringsProperties.VIDEOMODULE_ICON);
    }

    protected void registerIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String getPrefix() {
        // The fully qualified class name is the namespace for this module's saved preferences, so
        // moving or renaming the class changes the keys and older saved values stop being found.
        return getClass().getName();
    }

    public Class<?>[] getCommandClasses() {
        // The same four command types whose providers start registers with the conferencing
        // engine.
        return new Class<?>[]{PreviewVideoCmd.class, StopVideoCmd.class, TransmitVideoCmd.class, SetMaximumCamerasCmd.class};
    }

    public boolean isNonLinear() {
        // Reports true only in fast-forward mode as mapped by setLinearity: FAST_FORWARD mutes the
        // bean, while SEEKING and REALTIME leave it unmuted, so both report linear here. Before
        // start the bean is null and this returns false.
        return bean != null && bean.isMuted();
    }

    public void setSeeking(boolean seeking) {
        // Ignored until start has created the bean.
        if (bean != null) {
            bean.setSeeking(seeking);
        }
    }

    /**
     * Responds to the "chair" property being set by the chair protocol.
     *
     * @param e  the event representing the property change
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String pName = e.getPropertyName();

        // attach subscribes this listener to the client list for the "chair" property only; a
        // chair change re-runs updateFeatures so moderator-only features follow the new chair.
        if (pName.equals("chair")) {
            updateFeatures();
        }
    }

    @Override
    public void setLinearity(PlaybackTimeListener.Linearity linearity) {
        if (bean != null) {
            // Maps playback mode onto the bean's two flags: REALTIME clears both, FAST_FORWARD
            // mutes without seeking, SEEKING seeks without muting. Any mode not listed leaves the
            // bean unchanged, as does a call before start.
            switch (linearity) {
                case REALTIME:
                    bean.setMuted(false);
                    bean.setSeeking(false);
                    break;
                case FAST_FORWARD:
                    bean.setMuted(true);
                    bean.setSeeking(false);
                    break;
                case SEEKING:
                    bean.setMuted(false);
                    bean.setSeeking(true);
                    break;
            }
        }
    }

    @Override
    public void resetSession() {
    }

    @Override
    public void start() {
        // Setup default stuff
        bean = beanProvider.get();
        // Gives the bean a reference back to this module before any client or UI work, which the
        // later lifecycle steps build on.
        bean.setModule(this);

        // Commands are registered in start rather than attach, so they stay registered across
        // detach and attach cycles; stop does not remove them.
        confEngine.registerCommand(transmitVideoCmd);
        confEngine.registerCommand(setMaximumCamerasCmd);
        confEngine.registerCommand(previewVideoCmd);
        confEngine.registerCommand(stopVideoCmd);
    }

    @Override
    public void attach() {
        // Propogate client changes to this bean
        client = clientProvider.get();
        // Requires start to have run, since the bean is dereferenced here without a check.
        bean.setClient(client);

        // Cached for handleAddClient and for the chair lookup in the moderator-focus listener.
        clients = client.getClientList();
        client.addConnectionListener(this);
        clients.addPropertyChangeListener("chair", this);
        // Only additions are acted on; removals are received and ignored.
        clients.addClientListener(new ClientListener() {
            @Override
            public void onRemoveClient(ClientEvent e) {
            }

            @Override
            public void onAddClient(ClientEvent e) {
                handleAddClient(e);
            }
        });

        // Video is initialised before preferences are loaded, and detach undoes these steps in
        // reverse: listeners removed, preferences saved, then video deinitialised.
        bean.videoInit();

        bean.loadPreferences(getPrefix(), preferences);
        bean.installPreferenceListeners();

        // The playback API is optional; when no implementation is found the module simply gets no
        // linearity updates, and detach repeats the same lookup to unsubscribe.
        PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null) {
            playbackTimeApi.addPlaybackTimeListener(this);
        }
    }

    /**
     * Notifies us that our connection status has been changed. Update all of
     * our local variables to support this change.
     *
     * @param e  the change connection event
     */
    @Override
    public void connectionStatusChanged(ConnectionEvent e) {
        // Any action code other than 2 clears the flag; updateFeatures combines it with the chair
        // test, so moderator-only features are disabled while not connected.
        connected = e.getAction() == 2;
        updateFeatures();
    }

    /**
     * Only the local client's addition matters: a listener on its "videoFloor" property turns
     * floor changes into enabled or disabled messages through the publisher. A null new value
     * sends nothing.
     */
    private void handleAddClient(ClientEvent e) {
        if (e.isMe()) {
            clients.getMyClient().addPropertyChangeListener("videoFloor", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    Boolean oldValue = (Boolean)evt.getOldValue();
                    Boolean newValue = (Boolean)evt.getNewValue();
                    if (oldValue != newValue && newValue != null) {
                        if (newValue.booleanValue()) {
                            msgPublisher.sendVideoEnabledMessage();
                        } else {
                            msgPublisher.sendVideoDisabledMessage();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setupUI() {
        // createFeatures must come first because updateFeatures dereferences every feature field;
        // updateFeatures is queued to the Swing thread, so its enablement changes land after this
        // method returns.
        createFeatures();
        updateFeatures();

        bean.applyPreferences(getPrefix(), preferences);
    }

    @Override
    public void cleanupUI() {
        // Only unpublishes; the feature objects stay in their fields, and a later setupUI creates
        // new ones.
        revokeFeatures();
    }

    @Override
    public void detach() {
        // Mirrors the playback lookup in attach; the client and client-list listeners added in
        // attach are not removed here.
        PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null) {
            playbackTimeApi.removePlaybackTimeListener(this);
        }

        bean.removePreferenceListeners();
        bean.savePreferences(getPrefix(), preferences);
        bean.videoDeinit();
    }

    @Override
    public void stop() {
    }

    /**
     * Hands the bean itself to the broker as the pane's component, so VideoBean must be a
     * Component and every call returns the same instance.
     */
    private class VideoPaneProvider implements ComponentProvider {
        public Component get(ComponentFeature feature) {
            return bean;
        }
    }

    private final ComponentProvider videoPaneProvider = new VideoPaneProvider();

    private void createFeatures() {
        //Component Feature VideoPane
        String VideoPaneTitle = i18n.getString(StringsProperties.VIDEOMODULE_MODULETITLE);
        videoPaneFeature = broker.createComponentFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "videoPane"), videoPaneProvider, VideoPaneTitle, null);
        // Stays disabled until setActiveViewCount reports at least one active view.
        videoPaneFeature.setEnabled(false);

        //Boolean Feature  TransmitStartStop
        String TransmitStartText = i18n.getString(StringsProperties.VIDEOMODULE_TRANSMITSTARTTEXT);
        String TransmitStartTip = i18n.getString(StringsProperties.VIDEOMODULE_TRANSMITSTARTTIP);
        String TransmitStopText = i18n.getString(StringsProperties.VIDEOMODULE_TRANSMITSTOPTEXT);
        Image TransmitStopIcon = i18n.getImage(StringsProperties.VIDEOMODULE_TRANSMITSTOPICON);
        transmitStartStopVideoFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "transmitStartStop"), true, false, TransmitStartText, TransmitStartTip);
        // The true state means transmitting, so it shows the stop text and stop icon; the false
        // state shows the start text and no icon.
        transmitStartStopVideoFeature.setTrueText(TransmitStopText);
        transmitStartStopVideoFeature.setFalseText(TransmitStartText);
        transmitStartStopVideoFeature.setTrueIcon(TransmitStopIcon);
        transmitStartStopVideoFeature.setFalseIcon(null);
        // Pushes the new value into the bean only when it differs, so a value set from the bean's
        // own state does not call back into the bean. Preview is hidden while transmitting,
        // matching the rule in updateFeatures. The listener reads the preview field when it fires,
        // so no value change may occur before that field is assigned below.
        transmitStartStopVideoFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                boolean transmitting = transmitStartStopVideoFeature.getValue().booleanValue();
                if (transmitting != bean.isTransmitting()) {
                    bean.setTransmitting(transmitting);
                    broker.setFeaturePublished(previewStartStopVideoFeature, !transmitting);
                }
            }
        });

        //Boolean Feature  PreviewStartStop
        String PreviewStartText = i18n.getString(StringsProperties.VIDEOMODULE_PREVIEWSTARTTEXT);
        String PreviewStartTip = i18n.getString(StringsProperties.VIDEOMODULE_PREVIEWSTARTTIP);
        String PreviewStopText = i18n.getString(StringsProperties.VIDEOMODULE_PREVIEWSTOPTEXT);
        previewStartStopVideoFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "previewStartStop"), true, false, PreviewStartText, PreviewStartTip);
        previewStartStopVideoFeature.setTrueText(PreviewStopText);
        previewStartStopVideoFeature.setFalseText(PreviewStartText);
        previewStartStopVideoFeature.setTrueIcon(i18n.getImage(StringsProperties.VIDEOMODULE_PREVIEWSTOPICON));
        previewStartStopVideoFeature.setFalseIcon(i18n.getImage(StringsProperties.VIDEOMODULE_PREVIEWSTARTICON));
        previewStartStopVideoFeature.setRolloverTrueIcon(i18n.getImage(StringsProperties.VIDEOMODULE_PREVIEWSTOPICON));
        previewStartStopVideoFeature.setRolloverFalseIcon(i18n.getImage(StringsProperties.VIDEOMODULE_PREVIEWROLLOVERICON));
        // Same differ-check as the transmit listener, keeping feature and bean in step without
        // redundant bean calls.
        previewStartStopVideoFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                boolean previewing = previewStartStopVideoFeature.getValue().booleanValue();
                if (previewing != bean.isPreviewing()) {
                    bean.setPreviewing(previewing);
                }
            }
        });

        // status for the Video panel
        videoDisplayedFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "notifyVideoPaneVisible"), true, false, null, null);
        videoDisplayedFeature.addValueChangeListener(new MetaDataListener() {
            @Override
            public void metaDataChanged(MetaDataEvent ev) {
                // don't know if there is anything we need to do here
            }
        });

        // Camera controls panel
        String PrefVideoCameraSettingsPrefsTitle = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TITLE);
        // Unlike the other features, this panel is added to the broker directly and is never
        // passed to setFeaturePublished, so revokeFeatures leaves it in place.
        final ComponentFeature videoCameraSettingsPrefsPanel = broker.createComponentFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "prefs/videoCameraSettingsPrefsPanel"), new ComponentProvider() {
            public Component get(ComponentFeature feature) {
                return videoCameraSettingsPrefsPanelProvider.get();
            }
        }, PrefVideoCameraSettingsPrefsTitle, null);
        broker.addFeature(videoCameraSettingsPrefsPanel);

        // Video Camera Settings... Menu Item
        String PrefVideoCameraSettingsOptionsMenuTitle = i18n.getString(StringsProperties.VIDEOBEAN_VIDEOCAMERASETTINGSOPTIONSMENUTITLE);
        videoCameraSettingsFeature = broker.createActionFeature(
                this,
                pathSupport.composePath(FEATURE_BASE_PATH, "options/videoCameraSettingsMenuItem"),
                PrefVideoCameraSettingsOptionsMenuTitle,
                null
        );
        // Opens the preferences dialog at the camera panel's path; does nothing if imps is null or
        // no dialog implementation is found.
        videoCameraSettingsFeature.addActionFeatureListener(new ActionFeatureListener() {
            @Override
            public void actionPerformed(ActionFeatureEvent e) {
                if (imps != null) {
                    PreferencesDialogAPI pdi = imps.findBest(PreferencesDialogAPI.class);
                    if (pdi != null) {
                        pdi.showFeaturePreferencesPanelByPath(videoCameraSettingsPrefsPanel.getPath());
                    }
                }
            }
        });

        //Action Feature MaxFilmers... MenuItem
        String MenuMaxFilmersText = i18n.getString(StringsProperties.VIDEOMODULE_VIDEOMENUSETMAXFILMERSITEM);
        // updateFeatures enables this only for a connected chair, though it is always published.
        maxFilmersFeature = broker.createActionFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "options/maxFilmers"), MenuMaxFilmersText, null);
        maxFilmersFeature.addActionFeatureListener(new ActionFeatureListener() {

            public void actionPerformed(ActionFeatureEvent ev) {
                if (bean != null) {
                    bean.showMaxFilmersDialog();
                }
            }
        });

        //Boolean Feature  VideoFollowsModeratorFocus...
        String VideoFollowsModeratorFocusText = i18n.getString(StringsProperties.VIDEOBEAN_FOLLOWSMODERATORFOCUSTITLE);
        String VideoDoesNotFollowModeratorFocusText = i18n.getString(StringsProperties.VIDEOBEAN_FOLLOWSMODERATORFOCUSTITLE);
        videoFollowsModeratorFocusFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "options/videoFollowsModeratorFocus"), true, false, VideoFollowsModeratorFocusText, null);
        videoFollowsModeratorFocusFeature.setTrueText(VideoDoesNotFollowModeratorFocusText);
        videoFollowsModeratorFocusFeature.setFalseText(VideoFollowsModeratorFocusText);
        // Syncs the bean with the feature only on a real difference, like the transmit and preview
        // listeners.
        videoFollowsModeratorFocusFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                boolean videoFollowsModeratorFocus = videoFollowsModeratorFocusFeature.getValue().booleanValue();
                if (videoFollowsModeratorFocus != bean.isVideoFollowingModerator()) {
                    bean.setFollowModerator(videoFollowsModeratorFocus);
                }
            }
        });

        //Boolean Feature  VideoFollowsSpeaker...
        String VideoFollowsSpeakerText = i18n.getString(StringsProperties.VIDEOBEAN_FOLLOWSSPEAKERTITLE);
        String VideoDoesNotFollowSpeakerText = i18n.getString(StringsProperties.VIDEOBEAN_FOLLOWSSPEAKERTITLE);
        videoFollowsSpeakerFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "options/videoFollowsSpeaker"), true, true, VideoFollowsSpeakerText, null);
        videoFollowsSpeakerFeature.setTrueText(VideoDoesNotFollowSpeakerText);
        videoFollowsSpeakerFeature.setFalseText(VideoFollowsSpeakerText);
        // Registered before the cascade listener below, so the bean is updated first when
        // follow-speaker changes.
        videoFollowsSpeakerFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                boolean videoFollowsSpeaker = videoFollowsSpeakerFeature.getValue().booleanValue();
                if (videoFollowsSpeaker != bean.isVideoFollowingSpeaker()) {
                    bean.setFollowSpeaker(videoFollowsSpeaker);
                }
            }
        });

        // Turning follow-speaker on clears moderator focus. That fires the focus listener's off
        // branch, which re-enables follow-speaker and keeps it on.
        videoFollowsSpeakerFeature.addValueChangeListener(new MetaDataListener() {
            @Override
            public void metaDataChanged(MetaDataEvent ev) {
                boolean videoFollowsSpeaker = videoFollowsSpeakerFeature.getValue().booleanValue();
                if (videoFollowsSpeaker) {
                    // Checking focus first means focus is set to false only when it is on, so the
                    // focus listener is not fired needlessly.
                    if (videoFollowsModeratorFocusFeature.getValue().booleanValue()) {
                        // going from 'do not follow speaker' to follow --
                        // turn off 'video follows moderator focus'
                        videoFollowsModeratorFocusFeature.setValue(false);
                    }
                }
            }
        });

        // Together with the speaker listener above, this keeps the two follow modes from both
        // being on.
        videoFollowsModeratorFocusFeature.addValueChangeListener(new MetaDataListener() {

            // The saved speaker value lives in this listener only and starts false. Turning focus
            // off before it was ever turned on therefore leaves follow-speaker as it is.
            private boolean previousFollowSpeaker = false;

            @Override
            public void metaDataChanged(MetaDataEvent ev) {
                boolean followsModerator = videoFollowsModeratorFocusFeature.getValue().booleanValue();

                if (followsModerator) {
                    // going from 'do not follow moderator' to follow -- remember
                    // and turn off 'video follows speaker'
                    previousFollowSpeaker = videoFollowsSpeakerFeature.getValue().booleanValue();
                    // Setting false fires the speaker listeners: the bean stops following the
                    // speaker, and the cascade listener sees false and does nothing.
                    videoFollowsSpeakerFeature.setValue(false);
                    // Only the local chair may turn follow-speaker back on while focus is active;
                    // fetchChair's result is dereferenced without a null check.
                    videoFollowsSpeakerFeature.setEnabled(chairProtocol.fetchChair(clients).isMe());
                } else {
                    // going from 'follow'/non-follow(disabled) to non-follow --
                    // restore 'video follows speaker' to the value before the
                    // change, unless it has been turned on meanwhile
                    videoFollowsSpeakerFeature.setEnabled(true);
                    // Worked cases: saved true and current false restores true; saved false and
                    // current true keeps true; both false leaves it false.
                    videoFollowsSpeakerFeature.setValue(previousFollowSpeaker || videoFollowsSpeakerFeature.getValue().booleanValue());
                }
            }
        });

        //Action Feature  PublishToWhiteboard...
        String publishToWhiteboardFeatureText = i18n.getString(StringsProperties.VIDEOBEAN_PUBLISHTOWHITEBOARDTITLE);
        publishToWhiteboardFeature = broker.createActionFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "options/publishToWhiteboard"), publishToWhiteboardFeatureText, null);
        publishToWhiteboardFeature.addActionFeatureListener(new ActionFeatureListener() {

            public void actionPerformed(ActionFeatureEvent ev) {
                if (bean != null) {
                    bean.publishToWhiteboard();
                }
            }
        });

        // Uses a literal path rather than composePath; the result is kept only long enough to set
        // its accessible name, and revokeFeatures does not unpublish it.
        BooleanFeature bf = permissionFeatureFactory.createPermissionFeature(this, "VideoPermission",
                "/video/videoPermission", i18n.getString(StringsProperties.VIDEOMODULE_VICCOLUMNTITLE),
                MODULE_NAME, i18n);

        bf.setAccessibleName(i18n.getString(StringsProperties.VIDEOMODULE_VICCOLUMNTITLE_ACCESSIBLENAME));

        // Both annotations are registered every time features are created.
        session.registerAnnotation("VideoActivityAnnotation", 0);
        session.registerAnnotation("VideoLagAnnotation", 0);

    }

    private void updateFeatures() {
        // Runs on the Swing thread because it is triggered from connection and chair events as
        // well as setupUI; it needs createFeatures and start to have run before the task executes.
        SwingRunnerSupport.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Moderator-only controls need both a live connection and the chair role; either
                // one missing disables them.
                boolean canModerate = connected && bean.isChair();

                broker.setFeaturePublished(videoPaneFeature, true);
                videoDisplayedFeature.setEnabled(true);
                broker.setFeaturePublished(videoDisplayedFeature, true);
                transmitStartStopVideoFeature.setEnabled(bean.transmitStartStopEnabled());
                broker.setFeaturePublished(transmitStartStopVideoFeature, true);
                previewStartStopVideoFeature.setEnabled(bean.previewStartStopEnabled());
                // Preview is shown only while not transmitting, the same rule the transmit
                // listener applies.
                broker.setFeaturePublished(previewStartStopVideoFeature, !bean.isTransmitting());
                videoCameraSettingsFeature.setEnabled(true);
                broker.setFeaturePublished(videoCameraSettingsFeature, true);
                maxFilmersFeature.setEnabled(canModerate);
                broker.setFeaturePublished(maxFilmersFeature, true);
                videoFollowsModeratorFocusFeature.setEnabled(canModerate);
                broker.setFeaturePublished(videoFollowsModeratorFocusFeature, true);
                // Example: connected non-chair with focus on gives false, so follow-speaker is
                // locked; with focus off it gives true. A chair can always toggle it.
                videoFollowsSpeakerFeature.setEnabled(canModerate || !videoFollowsModeratorFocusFeature.getValue().booleanValue());
                broker.setFeaturePublished(videoFollowsSpeakerFeature, true);
                publishToWhiteboardFeature.setEnabled(bean.publishToWhiteboardEnabled());
                broker.setFeaturePublished(publishToWhiteboardFeature, true);
            }
        });
    }

    /**
     * Unpublishes the nine features that updateFeatures publishes, synchronously on the calling
     * thread.
     */
    private void revokeFeatures() {
        broker.setFeaturePublished(videoPaneFeature, false);
        broker.setFeaturePublished(videoDisplayedFeature, false);
        broker.setFeaturePublished(transmitStartStopVideoFeature, false);
        broker.setFeaturePublished(previewStartStopVideoFeature, false);
        broker.setFeaturePublished(videoCameraSettingsFeature, false);
        broker.setFeaturePublished(maxFilmersFeature, false);
        broker.setFeaturePublished(videoFollowsModeratorFocusFeature, false);
        broker.setFeaturePublished(videoFollowsSpeakerFeature, false);
        broker.setFeaturePublished(publishToWhiteboardFeature, false);
    }

    public void setActiveViewCount(int activeViewCount) {
        // A count of 0 or below disables the pane; 1 or more enables it.
        videoPaneFeature.setEnabled(activeViewCount > 0);
    }

    public void setPublishToWhiteboardEnabled(boolean enabled) {
        publishToWhiteboardFeature.setEnabled(enabled);
    }

    public void setTransmitEnabled(boolean enabled) {
        transmitStartStopVideoFeature.setEnabled(enabled);
    }

    public void setPreviewEnabled(boolean enabled) {
        previewStartStopVideoFeature.setEnabled(enabled);
    }

    public void setVideoFollowsModeratorFocusEnabled(boolean enabled) {
        videoFollowsModeratorFocusFeature.setEnabled(enabled);
    }

    public void setVideoFollowsSpeakerEnabled(boolean enabled) {
        videoFollowsSpeakerFeature.setEnabled(enabled);
    }

    public void setTransmit(boolean transmit) {
        // Changing the value fires the transmit listener, which updates the bean and the preview
        // visibility only if the bean's state differs.
        transmitStartStopVideoFeature.setValue(transmit);
    }

    public void setPreview(boolean preview) {
        previewStartStopVideoFeature.setValue(preview);
    }

    public void setVideoFollowsModeratorFocus(boolean videoFollowsModeratorFocus) {
        // Skips setValue when unchanged, so the cascade listeners run only on a real change.
        if (videoFollowsModeratorFocusFeature.getValue().booleanValue() != videoFollowsModeratorFocus) {
            videoFollowsModeratorFocusFeature.setValue(videoFollowsModeratorFocus);
        }
    }

    public void setVideoFollowsSpeaker(boolean videoFollowsSpeaker) {
        // Any change fires both speaker listeners, including the one that can switch moderator
        // focus off.
        videoFollowsSpeakerFeature.setValue(videoFollowsSpeaker);
    }

    public void setPreviewVisible(boolean previewPublished) {
        // Sets preview visibility directly; the next updateFeatures run recomputes it from the
        // bean's transmitting state.
        broker.setFeaturePublished(previewStartStopVideoFeature, previewPublished);
    }

    public void setAdvancedEnabled(boolean enabled) {
    }

    public void setMaximumQualityPublished(boolean published) {
    }

    public void setMaximumQualityEnabled(boolean enabled) {
    }

    public void setMaximumQuality(String quality) {
    }

    public void setSelectCameraEnabled(boolean enabled) {
    }

    public VideoBean getBean() {
        // Null until start has run.
        return bean;
    }
}
