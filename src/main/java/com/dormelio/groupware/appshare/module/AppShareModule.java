/*
 * Runs the application-sharing feature of the client. It ties the AppShareBean, the client list,
 * the session permission system and the presentation engine together, and turns their combined
 * state into features that the FeatureBroker publishes as menu items, toggles and panels. Guice
 * fills the dependencies through setter methods. attach() then calls initModule, which builds the
 * bean in configure and registers listeners, and then loadPreferences, which applies stored
 * settings; setupUI creates the features. Bean properties, client-list properties, participant
 * selection, presentation state and permission changes all lead to updateUI, which recomputes
 * every feature on the Swing thread; user actions come back through actionPerformed and
 * metaDataChanged, which drive the bean.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.module.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.PropertyAccessAPI;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ArraySet;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * AppShare module
 */

@Singleton
public final class AppShareModule extends AbstractClientModule
               implements PropertyChangeListener,
                          ParticipantSelectionListener,
                          ModulePublisherInfo,
                          PreferencesPanelOwner,
                          MetaDataListener,
                          ActionFeatureListener,
                          CRPermissionChangeListener, PlaybackTimeListener
{

    /** Hot-key preference key for revoking control */
    public static final String REVOKE_KEY = "revokeHotKey";

    /** Hot-key preference key for stopping hosting */
    public static final String STOP_KEY = "stopHostingHotKey";

    /** Hot-key preference key for snapping to the whiteboard */
    public static final String SNAP_KEY = "snap2WbdKey";

    /** Old hot-key preference key for backwards compatibility */
    static final String OLD_STOP_KEY = "stopHotKey";

    /** Old hot-key preference key for backwards compatibility */
    static final String OLD_SNAP_KEY = "snapImageKey";

    /** Default application scaling option key. */
    private static final String SCALE_TO_FIT_PREF = ".scaleToFit";

    /** Default application scaling option. */
    private static final boolean SCALE_TO_FIT_DEFAULT = false;

    /**
     * The grace period, in milliseconds, used for our presentable state
     * awareness to the presentation engine.
     */
    private static final long PRESENTATION_GRACE = 500L;

    /**
     * Source of localized strings, icons and images for titles, dialogs and feature labels; the
     * injected constructor sets it.
     */
    private I18n i18n;

    /** Top frame for interactive alerts */
    private Frame top = null;

    /** The AppShareBean */
    private AppShareBean appBean = null;

    /** Client interface */
    private Client client = null;

    /** Client list */
    private ClientList clients = null;

    /** Selection listener API */
    private ParticipantSelectorAPI sel = null;

    /** IMPS */
    private Imps imps = null;

    /**
     * True only while updateUISwing runs. metaDataChanged checks it, so the values that the
     * refresh itself writes into boolean features (scale-to-fit, pause) are not sent back into the
     * bean as if a user had changed them.
     */
    private volatile boolean recursive = false;

    /** Whether a presentable state transition is pending. */
    private boolean presentablePending = false;

    /** Task to update UI from Swing Thread context. */
    private Runnable updateUITask;

    /** Presentation interface */
    PresentationModeAPI presentationAPI = null;

    /** Receiver of presentation state change notifications. */
    ChangeListener presentationListener = null;

    /** Auxiliary controller interface */
    private AuxiliaryControllerAPI auxapi = null;

    /** JIT AppShareBean provider */
    private Provider<AppShareBean> beanProvider;

    /** AppShareModule message helper */
    private AppSharePublisher msgPublisher;

    /** Parent provider for Dialogs */
    private DialogParentProvider parentProvider;

    /** JIT client provider */
    private ClientProvider clientProvider;

    /** Application preference store */
    private Preferences preferences = null;

    /** Whether module is visible. */
    private boolean visible = false;

    /** Whether module is installed. */
    private boolean installed = false;

    /** The Conferencing Engine interface. */
    private ConferencingEngine confEngine;

    /**
     * Providers for the six conferencing commands. start() registers each one with the
     * conferencing engine, and getCommandClasses lists the same six classes.
     */
    private Provider<StopSharingCmd> StopSharingCmd;
    private Provider<PauseSharingCmd> PauseSharingCmd;
    private Provider<ResumeSharingCmd> ResumeSharingCmd;
    private Provider<ShareApplicationCmd> ShareApplicationCmd;
    private Provider<ShareScreenCmd> ShareScreenCmd;
    private Provider<ShareScreenRegionCmd> ShareScreenRegionCmd;

    /**
     * Creates, announces and publishes every feature of this module; updateUIElements uses it on
     * each refresh to publish or withdraw features.
     */
    private FeatureBroker broker;

    /**
     * Action and boolean features that createFeatures fills. updateUIElements reads them without
     * null checks, so createFeatures must have run before a refresh gets that far.
     */
    private ActionFeature startHostingFeature;
    private ActionFeature stopHostingFeature;
    private ActionFeature shareDesktopMenuFeature;
    private ActionFeature giveCtlMenuFeature;
    private ActionFeature takeCtlMenuFeature;
    private ActionFeature releaseCtlFeature;
    private ActionFeature rmtStartMenuFeature;
    private ActionFeature rmtCtlMenuFeature;
    private ActionFeature requestCursorControlActionBar;
    private BooleanFeature scaleToFitFeature;
    private ActionFeature otherKeyFeature;
    private BooleanFeature previewToolFeature;
    private ActionFeature markupToolFeature;
    private ActionFeature markupToolWithDelayFeature;
    private BooleanFeature pauseFeature;
    private ActionFeature pauseActionBar;
    private ActionFeature releaseExtraPrivilegesFeature;
    private ActionFeature requestExtraPrivilegesFeature;
    private ActionFeature rmtStopPopupFeature;
    private ActionFeature takeCtlPopupFeature;
    private ActionFeature releaseCtlPopupFeature;
    private ActionFeature rmtStartPopupFeature;
    private ActionFeature rmtCtlPopupFeature;
    private ActionFeature giveCtlPopupFeature;
    private ActionFeature winMenuFeature;
    /**
     * Holds one send-key action feature for each configured keystroke. createKeyFeatures replaces
     * the whole list, and each refresh enables the entries only while this participant is in
     * control.
     */
    private ArrayList arrayKeys;
    /**
     * Component features: the sharing canvas, which hands out the current appBean, and five
     * preference panels that createFeatures publishes for the life of the module.
     */
    private ComponentFeature appsharePanelFeature;
    private ComponentFeature filteredKeysPrefPanel;
    private ComponentFeature hostingOptionPrefsPanel;
    private ComponentFeature remoteControlPrefsPanel;
    private ComponentFeature simulatedKeysPrefsPanel;
    private ComponentFeature viewingPrefsPanel;

    /**
     * Each call to get() on these providers supplies the panel for one component feature or, in
     * showOptions, for the hosting options dialog.
     */
    private Provider<FilteredKeysPrefsPanel> filteredKeysPrefsPanelProvider;
    private Provider<HostingOptionsPrefsPanel> hostingOptionsPrefsPanelProvider;
    private Provider<RemoteControlPrefsPanel> remoteControlPrefsPanelProvider;
    private Provider<SimulatedKeysPrefsPanel> simulatedKeysPrefsPanelProvider;
    private Provider<ViewingPrefsPanel> viewingPrefsPanelProvider;

    /** CRSession reference (used for permissions) */
    private CRSession session;

    /** The delegate of the AppSharePermission */
    private AppSharePermissionDelegate permissionDelegate;

    /** Permission feature factory */
    private PermissionFeatureFactory permissionFeatureFactory;

    /** Content capture provider */
    private ContentCaptureProvider contentCaptureProvider;

    /**
     * Constructs the AppShareModule.
     */
    @Inject
    public AppShareModule(I18n i18n)
    {
        // Stores only the localizer. Guice supplies every other dependency through the @Inject
        // methods below, so no other field may be used here.
        this.i18n = i18n;
    }

    /**
     * Performs basic AppShareModule initialization.
     */
    private void initModule()
    {
        // Called only from attach. It needs clientProvider, permissionDelegate, session, imps and
        // parentProvider to have been injected already.
        client = clientProvider.get();
        clients = client.getClientList();

        // A single shared Runnable. updateUI and propertyChange both schedule this one task
        // instead of creating a new one per event.
        updateUITask = new Runnable()
        {
            public void run()
            {
                updateUISwing();
            }
        };

        // The delegate backs the "AppSharePermission" permission at participant scope with each
        // participant's AppShare.access property.
        permissionDelegate.setClientProvider(clientProvider);
        permissionDelegate.setSession(session);
        // The delegate listens both to each client's own value and to the list's default value of
        // its property, so the permission follows either kind of change.
        clients.addPropertyChangeListener(permissionDelegate.getPropertyName(), (byte)0,
            permissionDelegate);
        clients.addDefaultPropertyChangeListener(permissionDelegate.getPropertyName(), (byte)0,
            permissionDelegate);
        // Registers "AppSharePermission" at participant scope. createFeatures later builds the
        // permission toggle and the change listener under this same name.
        session.registerPermission(new CRPermissionFactory("AppSharePermission", "AppSharePermission",
            CRPermissionScope.PARTICIPANT, permissionDelegate));

        // Selection changes call participantSelectionChanged, which refreshes the UI, because
        // give-control, remote start and the popup actions all depend on who is selected.
        sel = imps.findBest(ParticipantSelectorAPI.class);
        sel.addSelectionListener(this);

        // Created before configure runs, because configure registers this listener with the
        // presentation API when one is found.
        presentationListener = new ChangeListener()
        {
            public void stateChanged(ChangeEvent ev)
            {
                if (AppShareDebug.PRESENT.show())
                {
                    LogSupport.message(this, "stateChanged", "origin=" + ev.getSource());
                }

                updateUI();
            }
        };

        /*
         * Initialize interactive parts
         */
        this.configure(clientProvider.get(), parentProvider.getDialogParent());
        // First refresh. It returns early until AppShare.enabled is shared on the client list.
        updateUI();
    }

    /**
     * Sets the Imps.
     *
     * @param imps The Imps object
     */
    @Inject
    protected void initImps(Imps imps)
    {
        // Used later to look up optional services with findBest: participant selector,
        // presentation mode, view, telephony, playback time and auxiliary controller.
        this.imps = imps;
    }

    /**
     * Sets up the Dialog Parent Provider.
     *
     * @param dpp The Dialog Parent Provider
     */
    @Inject
    protected void initParentProvider(DialogParentProvider dpp)
    {
        this.parentProvider = dpp;
    }

    /**
     * Sets up the Client Provider
     *
     * @param clientProvider
     */
    @Inject
    protected void initClientProvider(ClientProvider clientProvider)
    {
        this.clientProvider = clientProvider;
    }

    /**
     * Sets the AppShareBean Provider
     *
     * @param bp
     */
    @Inject
    protected void initAppShareBeanProvider(Provider<AppShareBean> bp)
    {
        this.beanProvider = bp;
    }

    /**
     * Sets the AppShare Publisher.
     *
     * @param pub
     */
    @Inject
    protected void initAppSharePublisher(AppSharePublisher pub)
    {
        msgPublisher = pub;
    }

    /**
     * Sets the ComponentRegistrar
     *
     * @param cr The Version Manager instance.
     */
    @Inject
    protected void initVersionManager(ComponentRegistrar cr)
    {
        // Registers this module with the component registrar as soon as Guice injects it.
        cr.registerComponent(this);
    }

    /**
     * Sets the Application Preferences store.
     *
     * @param prefs The Preferences object
     */
    @Inject
    protected void initPreferences(Preferences prefs)
    {
        preferences = prefs;
    }

    /**
     * Broker used by createFeatures and by every refresh.
     */
    @Inject
    public void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }

    /**
     * Engine that start() registers the command providers with.
     */
    @Inject
    public void initConferencingEngine(ConferencingEngine ce) {
            confEngine = ce;
    }

    @Inject
    public void initStopSharingCmd(Provider<StopSharingCmd> cp) {
        StopSharingCmd = cp;
    }

    @Inject
    public void initPauseSharingCmd(Provider<PauseSharingCmd> cp) {
        PauseSharingCmd = cp;
    }

    @Inject
    public void initResumeSharingCmd(Provider<ResumeSharingCmd> cp) {
        ResumeSharingCmd = cp;
    }

    @Inject
    public void initShareApplicationCmd(Provider<ShareApplicationCmd> cp) {
        ShareApplicationCmd = cp;
    }

    @Inject
    public void initShareScreenCmd(Provider<ShareScreenCmd> cp) {
        ShareScreenCmd = cp;
    }

    @Inject
    public void initShareScreenRegionCmd(Provider<ShareScreenRegionCmd> cp) {
        ShareScreenRegionCmd = cp;
    }

    @Inject
    public void initHostingOptionsPrefsProvider(Provider<HostingOptionsPrefsPanel> hostOptionsProvider) {
        hostingOptionsPrefsPanelProvider = hostOptionsProvider;
    }

    @Inject
    public void initFilteredKeysPrefsProvider(Provider<FilteredKeysPrefsPanel> filteredKeysProvider) {
        filteredKeysPrefsPanelProvider = filteredKeysProvider;
    }

    @Inject
        public void initRemoteControlPrefsProvider(Provider<RemoteControlPrefsPanel> RemoteControlProvider) {
            remoteControlPrefsPanelProvider = RemoteControlProvider;
        }

    @Inject
        public void initSimulatedKeysPrefsPanelProvider(Provider<SimulatedKeysPrefsPanel> simulatedKeysProvider) {
            simulatedKeysPrefsPanelProvider = simulatedKeysProvider;
        }

    @Inject
        public void initViewingPrefsPanellProvider(Provider<ViewingPrefsPanel> viewingProvider) {
            viewingPrefsPanelProvider = viewingProvider;
        }

    @Inject
    protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory)
    {
        this.permissionFeatureFactory = permissionFeatureFactory;
    }

    @Inject
    protected void initSession(CRSession session)
    {
        this.session = session;
    }

    @Inject
    protected void initPermissionDelegate(AppSharePermissionDelegate permissionDelegate)
    {
        this.permissionDelegate = permissionDelegate;
    }

    /**
     * Sets the content capture provider.
     *
     * @param contentCaptureProvider The content capture provider.
     */
    @Inject
    protected void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
    {
        this.contentCaptureProvider = contentCaptureProvider;
    }

    /**
     * Get the prefix id for the module.
     *
     * @return The prefix id
     */
    public String getPrefix()
    {
        // Because the class is final, this is always the name of AppShareModule itself, so
        // preference keys such as prefix + ".colorCompression" match the key that
        // createKeyFeatures builds from AppShareModule.class.
        return this.getClass().getName();
    }

    /**
     * Get the title (human friendly name) for the module.
     *
     * @return Module title
     */
    public String getTitle()
    {
        return i18n.getString(StringsProperties.APPSHAREMODULE_TITLE);
    }

    /**
     * Gets an icon representing this module.
     *
     * @return The icon for this module
     */
    public Icon getIcon()
    {
        return i18n.getIcon("AppShareModule.icon");
    }

    /**
     * Gets a non-i18n name meant for use as an identifier.
     *
     * @see ModulePublisherInfo#getNameOfModule()
     */
    public String getNameOfModule()
    {
        // A fixed identifier, not localized, unlike getDisplayNameOfModule.
        return "ApplicationSharing";
    }

    /**
     * Gets an internationalized display name suitable for end-user consumption.
     *
     * @see ModulePublisherInfo#getDisplayNameOfModule()
     */
    public String getDisplayNameOfModule()
    {
        return getTitle();
    }

    /**
     * Gets a module icon for use by reporting UIs.
     *
     * @see ModulePublisherInfo#getModuleIcon()
     */
    public Icon getModuleIcon()
    {
        return getIcon();
    }

    /**
     * Gets access to this module's AppShareBean.
     */
    public AppShareBean getAppBean()
    {
        // Asks the provider on each call instead of returning the appBean field that configure
        // set.
        return beanProvider.get();
    }

    /**
     * Gets the classes of commands added to the command engine by this module.
     */
    public Class<?>[] getCommandClasses()
    {
        // The same six command types whose providers start() registers with the conferencing
        // engine.
        return new Class[]{
                    StopSharingCmd.class,
                    PauseSharingCmd.class,
                    ResumeSharingCmd.class,
                    ShareApplicationCmd.class,
                    ShareScreenCmd.class,
                    ShareScreenRegionCmd.class
                };
    }

    /**
     * Whether shared content is currently being viewed.
     *
     * @return true if viewing
     */
    public boolean isContentVisible()
    {
        // False before configure and after unconfigure, when there is no bean.
        if (appBean == null)
        {
            return false;
        }
        return appBean.isViewing();
    }

    /**
     * Whether a stop-hosting request made for presentation is still pending.
     */
    private volatile boolean presentPending = false;

    /**
     * Cancel/acquiesce possible input into this module so that presentation can
     * commence.
     *
     * @return whether or not success was achieved
     */
    public boolean prepareToPresent()
    {
        // No bean means nothing to prepare, so presentation cannot start through this module.
        if (appBean == null)
        {
            return false;
        }
        // A viewer cannot give way to a presentation from here, so it reports failure.
        if (appBean.isViewing())
        {
            return false;
        }

        // If an earlier call has already queued a stop, the user is not asked again and the call
        // reports success.
        if (!presentPending)
        {
            if (appBean.isHosting())
            {
                // A host is asked before sharing is stopped to make room for the presentation.
                String title = i18n.getString(StringsProperties.APPSHAREMODULE_QUERYSTOPTITLE);
                String msg = i18n.getString(StringsProperties.APPSHAREMODULE_QUERYSTOP);
                int choice = ModalDialog.showConfirmDialog(appBean, msg, title, JOptionPane.YES_NO_OPTION);
                // Only an explicit Yes stops hosting. No, Cancel or closing the dialog keeps it.
                if (choice != JOptionPane.YES_OPTION)
                {
                    return false;
                }

                /*
                 * Ask (nicely) for the hosting to go away
                 */
                Runnable r = new Runnable()
                {
                    // Runs from the bean's action queue. The finally block clears the pending flag
                    // even if stopHosting throws, so a later call can ask again.
                    @Override
                    public void run()
                    {
                        try
                        {
                            appBean.stopHosting(0);
                        }
                        finally
                        {
                            presentPending = false;
                        }
                    }
                };

                // Set before queueing, so that a second call made before the queued stop runs
                // returns true without showing another dialog.
                presentPending = true;
                appBean.queueAction(r, true, true);
            }
        }

        // Also reached when the bean is neither viewing nor hosting; nothing needs to stop then.
        return true;
    }

    /**
     * Gets the auxiliary controller API.
     *
     * @return Auxiliary controller API
     */
    AuxiliaryControllerAPI getAuxAPI()
    {
        // Looked up on first use and cached. If none is found, the lookup is repeated next time.
        // The showAuxTool check in updateUIElements reads the field directly, so it stays false
        // until this method has found an API.
        if (auxapi == null)
        {
            auxapi = imps.findBest(AuxiliaryControllerAPI.class);
        }

        return auxapi;
    }

    /**
     * Accessor for Presentation API. May be null before
     * {@link #configure configure}
     */
    PresentationModeAPI getPresentationAPI()
    {
        // Null before configure and again after unconfigure.
        return presentationAPI;
    }

    /**
     * Accessor for the application preference store
     */
    Preferences getPreferences()
    {
        return preferences;
    }

    /**
     * Shows the hosting options (the same panel as in the preferences) over
     * the share selection and applies them when accepted.
     */
    void showOptions()
    {
        // The panel is filled from the current preferences. Its settings are applied only when the
        // user presses OK; Cancel or closing the dialog leaves the preferences untouched.
        HostingOptionsPrefsPanel panel = hostingOptionsPrefsPanelProvider.get();
        panel.populateSettings(preferences);
        int choice = ModalDialog.showConfirmDialog(parentProvider.getDialogParent(), panel,
            i18n.getString(StringsProperties.HOSTINGOPTIONS_TITLE), JOptionPane.OK_CANCEL_OPTION);
        if (choice == JOptionPane.OK_OPTION)
        {
            try
            {
                panel.applySettings(preferences);
            }
            catch (Exception ex)
            {
                // A failure while applying is logged and not passed on, so the dialog closes
                // normally either way.
                LogSupport.exception(this, "showOptions", ex, true);
            }
        }
    }

    /**
     * The interface items that the bean shows for a state: whether each is
     * to be shown, where and of what type. The module's features stand for
     * them in the program's windows and menus.
     */
    public static class UIElementList extends ArrayList
    {
        /**
         * Save an item for later processing
         *
         * @param show  true if it should be committed to the UI
         * @param where the place of the item
         * @param type  the type of the item
         * @param item  the item
         */
        public void addItem(boolean show, int where, int type, Component item)
        {
            // Null items, such as bean menu items that do not exist, are dropped.
            if (item == null)
                return;

            // Each entry is a four-element Object array in this order: Boolean show, Integer
            // place, Integer type, then the component.
            add(new Object[] { Boolean.valueOf(show), Integer.valueOf(where), Integer.valueOf(type), item });
        }
    }

    /**
     * Accessor for the Top Frame for interactive alerts
     */
    public Frame getTopFrame()
    {
        // The dialog parent frame that configure stored; null before configure.
        return top;
    }

    /**
     * Accessor for the take-control keystroke
     */
    String getRevokeKey()
    {
        // Null until createFeatures has built the take-control feature.
        if (takeCtlMenuFeature == null)
        {
            return null;
        }

        return takeCtlMenuFeature.getKeyStroke();
    }

    /**
     * Complete module configuration. Registers listeners and sets up the
     * AppShareBean.
     *
     * @param theClient
     * @param top
     */
    private void configure(Client theClient, Frame top)
    {
        // Stored so getTopFrame and the error dialogs in actionPerformed have a parent frame.
        this.top = top;

        // The presentation API is optional. When it is absent, presentable tracking in
        // updateUIElements is skipped and presentingMe and presentingOther stay false.
        presentationAPI = imps.findBest(PresentationModeAPI.class);
        if (presentationAPI != null)
        {
            presentationAPI.addPresentationStateListener(presentationListener);
        }

        // chair and AppShare.enabled are list-wide properties, while access and host are watched
        // on every client. All of them reach propertyChange, which refreshes the UI.
        clients.addPropertyChangeListener("chair", this);
        clients.addClientPropertyChangeListener("AppShare.access", this);
        clients.addClientPropertyChangeListener("AppShare.host", this);
        clients.addPropertyChangeListener("AppShare.enabled", this);

        // The bean is bound to this client, frame and module before any listener is added, so
        // every event it sends finds a fully set-up module.
        appBean = beanProvider.get();
        appBean.setClient(client);
        appBean.setAppFrame(top);
        appBean.setModule(this);

        // Starts at colour compression 2, the same default that loadPreferences uses;
        // loadPreferences then replaces it with the stored value.
        appBean.setColorCompression(2);
        // State, size, scale and remote-start changes of the bean all reach propertyChange. Only
        // the size property gets special handling there.
        appBean.addPropertyChangeListener(AppShareBean.STATE_PROPERTY, this);
        appBean.addPropertyChangeListener(AppShareBean.SIZE_PROPERTY, this);
        appBean.addPropertyChangeListener(AppShareBean.SCALE_PROPERTY, this);

        appBean.addPropertyChangeListener(AppShareBean.RMT_START_PROPERTY, this);

        // Only added clients matter: handleAddClient reacts when the local client appears.
        clients.addClientListener(new ClientListener()
        {
            public void onRemoveClient(ClientEvent e)
            {
            }

            public void onAddClient(ClientEvent e)
            {
                handleAddClient(e);
            }
        });

    }

    /**
     * Acts only when the added client is the local one. It then publishes an enabled or disabled
     * message whenever the local AppShare.access value changes. The values are cast to Boolean, so
     * this property must hold Boolean or null.
     */
    private void handleAddClient(ClientEvent e)
    {
        if (e.isMe())
        {
            clients.getMyClient().addPropertyChangeListener("AppShare.access", new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        sendEnableStateRouterMessage((Boolean)evt.getOldValue(),
                                                     (Boolean)evt.getNewValue());
                    }
                });
        }
    }

    /**
     * Compares the two Boolean references, not their values, and never sends for a null new value.
     * For example, old null and new TRUE sends the enabled message, and old TRUE and new FALSE
     * sends the disabled message.
     */
    protected void sendEnableStateRouterMessage(Boolean oldValue, Boolean newValue)
    {
        if (oldValue != newValue && newValue != null)
        {
            if (newValue)
            {
                msgPublisher.sendAppShareEnabledMessage();
            }
            else
            {
                msgPublisher.sendAppShareDisabledMessage();
            }
        }
    }

    /**
     * Change the remote desktop image transfer quality.
     *
     * @param q
     * A quality value between 0 and 4 inclusive.
     *
     * @throws IllegalArgumentException if q is out of range
     */
    public void setQuality(int q)
    {
        // Accepts 0 to 4 inclusive; for example 5 or -1 throws. loadPreferences clamps the stored
        // value before calling here. preferenceChange skips only -1 and passes every other value
        // unchanged. It dereferences appBean, so configure must have run.
        if ((q >= 0) && (q <= 4))
        {
            appBean.setColorCompression(q);
        }
        else
        {
            throw new IllegalArgumentException("Invalid image quality level: " + q);
        }
    }

    /**
     * Release associations with AppShareBean and other interactive elements.
     */
    private void unconfigure()
    {
        // The listener is removed and the module is withdrawn from presentation before the field
        // is cleared. After that, refreshes and the grace-period task both skip presentation work,
        // because they check for null.
        if (presentationAPI != null)
        {
            presentationAPI.removePresentationStateListener(presentationListener);
            presentationAPI.setPresentable(this, false);
            presentationAPI = null;
        }

        if (appBean != null)
        {
            // The bean is stopped and dropped. isContentVisible, prepareToPresent, setLinearity
            // and getCurrentState then take their no-bean paths.
            appBean.stop();
            appBean = null;
        }
    }

    /**
     * Sets whether this participant is in linear or non-linear lag mode.
     */
    @Override
    public void setLinearity(Linearity linearity)
    {
        // SEEKING makes the bean non-linear; any other linearity value makes it linear. Without a
        // bean the call does nothing.
        if (appBean != null)
        {
            appBean.setNonLinear(linearity == Linearity.SEEKING);
        }
    }

    public void resetSession()
    {
    }

    /**
     * Gets a String describing the AppShare module state.
     */
    public Object getCurrentState()
    {
        // Returns null when there is no bean or it is idle. For a viewer whose AOI is at 10,20,
        // sized 800x600, with a bean size of 800x600, the result is "<state name> AOI=10,20
        // 800x600 size=800x600 scaling=false".
        StringBuilder result = null;
        // The field is read once, so the rest of the method works on one bean even if unconfigure
        // clears the field in the meantime.
        AppShareBean bean = appBean;

        if (bean != null)
        {
            int st = bean.getState();
            if (st != AppShareBean.STATE_IDLE)
            {
                result = new StringBuilder();
                result.append(AppShareBean.getStateName(st));

                // Outside the idle state the bean must return a non-null area of interest, because
                // its fields are read without a check.
                Rectangle aoi = bean.getAOI();
                result.append(" AOI=" + aoi.x + "," + aoi.y + " " + aoi.width + "x" + aoi.height);

                if (bean.isHosting())
                {
                    String info = bean.getShareDescription();
                    // A null or blank share description leaves out the apps= part.
                    if (info != null && info.trim().length() > 0)
                    {
                        result.append(" apps=");
                        result.append(info.trim());
                    }
                    result.append(" paused=" + bean.isPaused());
                    result.append("\nxmit=" + bean.getXmitWindowInfo());
                    result.append("\nrecv=" + bean.getXmitWindowInfo());
                }
                else
                {
                    Dimension dim = bean.getSize();
                    if (dim != null)
                    {
                        result.append(" size=" + dim.width + "x" + dim.height);
                    }
                    result.append(" scaling=" + bean.isScaling());
                }
            }
        }

        if (result != null)
        {
            return result.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Respond to changes in the AppShareBean's state and size properties by
     * updating the attached AppShare window.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Size changes can show or hide the window. Every other watched property (chair, access,
        // host, enabled, state, scale, remote start) only refreshes the UI.
        if (e.getPropertyName().equals(AppShareBean.SIZE_PROPERTY))
        {
            // We need to change our display size
            Dimension siz = (Dimension)e.getNewValue();
            // A size is empty when either side is zero or negative; for example 0x600 hides a
            // visible window. The new value must be a non-null Dimension.
            boolean empty = siz.width <= 0 || siz.height <= 0;
            if (empty && isVisible())
            {
                setVisible(false);
            }
            else if (!empty)
            {
                boolean presentingOther = false;
                boolean presentingMe = false;

                // In this branch any presented module other than this one, including none, counts
                // as other. Only presentingMe is used below.
                if (presentationAPI != null && presentationAPI.isPresenting())
                {
                    presentingOther = presentationAPI.getPresentedModule() != this;
                    presentingMe = !presentingOther;
                }

                if (AppShareDebug.SIZE.show())
                {
                    LogSupport.message(this, "propertyChange", "size=" + siz);
                }

                // The window is shown only once attach has finished, and not while this module is
                // the one being presented. setVisible records just a flag.
                if (isInstalled() && !presentingMe && !isVisible())
                {
                    setVisible(true);
                }
            }
            // Queued rather than sent through updateUI, so the refresh runs after the current size
            // event has been handled.
            SwingRunnerSupport.invokeLater(updateUITask);
        }
        else
        {
            updateUI();
        }
    }

    /**
     * Lets the UI modify scaling state
     *
     * @param scaling
     */
    public void reportScalingState(boolean scaling)
    {
        // Null before createFeatures. Outside updateUISwing, a value change that the feature
        // reports reaches metaDataChanged, which passes the feature's value on to the bean's
        // setScaling.
        if (scaleToFitFeature != null)
        {
            scaleToFitFeature.setValue(scaling);
        }
    }

    /**
     * Update UI elements
     */
    public void updateUI()
    {
        // Every change handler in this module comes here, so all feature updates run in one place
        // on the Swing thread.
        SwingRunnerSupport.invokeOnEventThread(updateUITask);
    }

    /**
     * Update UI elements from swing thread context.
     */
    private void updateUISwing()
    {
        try
        {
            // The flag is raised before any feature value changes, and the finally block lowers it
            // on the early returns and on exceptions as well.
            recursive = true;
            reportScalingState(appBean == null ? false : appBean.isScaling());

            // When AppShare.enabled is not shared on the client list, the module is hidden and no
            // feature is touched.
            if (!clients.isPropertyShared("AppShare.enabled"))
            {
                setVisible(false);

                if (AppShareDebug.UI.show())
                {
                    LogSupport.message(this, "updateUI", "AppShare.enabled is FALSE");

                }
                return;
            }

            // Before configure, or after unconfigure, the module stays hidden and the features
            // keep their last state.
            if (appBean == null)
            {
                /* Stay in hidden state */
                return;
            }

            updateUIElements();
        }
        finally
        {
            recursive = false;
        }
    }

    /**
     * Works out a set of conditions from the chair, the selection, the presentation, the view
     * mode, permissions and the bean's state, then applies them. For each feature, "enabled"
     * decides whether it can be used and "published" whether the broker shows it at all.
     */
    private void updateUIElements()
    {
        // The chair is used later through isMe() without a null check.
        Chair chair = ChairProtocol.getChair(clients);
        ClientInfo me = clients.getMyClient();
        // Without a local client, neither the chair role nor access can be worked out, so the
        // refresh stops here.
        if (me == null)
        {
            /* Not going to be able to figure out anything about the chair */
            return;
        }

        appBean.setHostName();
        short myGrp = me.getGroupID();
        /*
         * Get state and role information from selected participants
         */
        int nSel = sel == null ? 0 : sel.getSelectedParticipantCount();
        // nSel is 0 without a selector. The flags below describe the selected participants and
        // stay false when nobody is selected.
        Collection<CRParticipant> selected = null;
        boolean amSelected = false;
        boolean hostSelected = false;
        boolean controllerSelected = false;
        boolean accessSelected = false;
        boolean rmtStarterSelected = false;
        // Without a bean the same value stands in and is compared against participant IDs in the
        // loop.
        short rmtStartAddr = appBean == null ? (short) -32767 : appBean.getRemoteStarter();

        // With no telephony API every selection counts as not a bridge. With one, notBridge
        // becomes true as soon as any scanned selected participant is not a bridge.
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
        boolean notBridge = telephony == null;

        if (nSel > 0)
        {
            selected = sel.getSelectedParticipants();
            for (CRParticipant part : selected)
            {
                // The scan stops at the first null entry, so participants after it are not
                // counted.
                if (part == null)
                {
                    break;
                }

                notBridge |= (telephony != null && !telephony.isBridge(part.getID()));

                if (part.isMe())
                {
                    amSelected = true;
                }

                /*
                 * Roles can only be evaluated for a single group
                 * since each group may independently apply to a
                 * role. So focus on my group.
                 */
                if (part.getRoom() != null
                    && part.getRoom().getID() == myGrp)
                {
                    // The remote starter is counted only while no entry scanned so far, this one
                    // included, has been the local participant.
                    PropertyAccessAPI props = part.getPropertyStore();

                    if (part.getID() == rmtStartAddr && !amSelected)
                    {
                        rmtStarterSelected = true;
                    }

                    if (props.getProperty("AppShare.host", false))
                    {
                        hostSelected = true;
                    }
                    if (props.getProperty("AppShare.control", false))
                    {
                        controllerSelected = true;
                    }
                    // Overwritten for every selected participant in the local group, so it holds
                    // the last one's access. canRemoteStart needs exactly one selection, which
                    // makes it that participant's value.
                    accessSelected = props.getProperty("AppShare.access", false);
                }
            }
        }

        // Without a bean the state is 0; the switch below then compares that value with the bean's
        // state constants.
        int state = appBean == null ? 0 : appBean.getState();

        boolean presentingOther = false;
        boolean presentingMe = false;
        boolean presentationEngaged = false;

        // Unlike propertyChange, presentingOther here needs a non-null presented module that is
        // not this one.
        if (presentationAPI != null && presentationAPI.isPresenting())
        {
            presentingMe = (presentationAPI.getPresentedModule() == this);
            presentingOther = !presentingMe && (presentationAPI.getPresentedModule() != null);
            presentationEngaged = presentationAPI.isPresentationEngaged();
        }

        boolean amChair = chair.isMe();

        // Without a view API the module always counts as in mode. With one, it counts only in
        // APPSHARE mode, and only the chair may switch modes; the start-hosting action then
        // requests the switch.
        boolean inMode = true;
        boolean canModeSwitch = false;

        ViewAPI viewAPI = imps.findBest(ViewAPI.class);

        if (viewAPI != null)
        {
            inMode = viewAPI.getMode() == ViewMode.APPSHARE;
            canModeSwitch = amChair;
        }

        // While prerecorded content plays, hosting, pausing, control and the remote actions are
        // all turned off.
        boolean playback = appBean != null && appBean.isPrerecorded();

        boolean access = me.getProperty("AppShare.access", false);
        boolean enabled = clients.getProperty("AppShare.enabled", false);
        boolean able = appBean == null ? false : appBean.canHost();
        // Hosting needs local access, list-wide enable, a bean able to host and no playback. For
        // example, access true, enabled true and able true with playback false gives true; any one
        // of them flipped gives false.
        boolean canHost = access && enabled && able && !playback;

        boolean canHostRegion = canHost && appBean != null && appBean.canHostRegions();
        boolean canHostApps = canHost && appBean != null && appBean.canHostApps();

        boolean idle = state == AppShareBean.STATE_IDLE;
        boolean hosting = appBean != null && appBean.isHosting() && !playback;
        boolean paused = appBean != null && appBean.isPaused() && !playback;
        // Both sides of & are always evaluated. The result is the same as with &&, and the null
        // check keeps it at false without a bean.
        boolean sharing = hosting & (appBean == null ? false : appBean.isShared());
        boolean viewing = appBean == null ? false : appBean.isViewing();
        boolean controller = state == AppShareBean.STATE_CONTROL && !playback;
        boolean isRemoteStarter = appBean == null ? false : appBean.isRemoteStarter();
        boolean wasStartedRemote = appBean == null ? false : appBean.isHostingForRemoteStart();
        boolean canStart = canHost && idle;
        // Giving control needs hosting and exactly one selected participant who is not already
        // controlling, not the local participant and not a host.
        boolean canGive = hosting && nSel == 1 && !controllerSelected
                                              && !amSelected
                                              && !hostSelected;
        boolean canTake = sharing;
        boolean canRelease = controller && !playback;
        boolean canReleasePopup = canRelease && nSel == 1 && (amSelected || hostSelected);
        // Remote start needs one selected, non-bridge participant with access who is not the local
        // participant, an idle bean, local access and enable, no playback and no other module
        // being presented.
        boolean canRemoteStart = notBridge && nSel == 1 && access && enabled
                                                 && idle && accessSelected
                                                 && !amSelected && !playback
                                                 && !presentingOther;
        // Only the chair or the participant that started the remote share can stop it while
        // viewing.
        boolean canRemoteStop = viewing && (amChair || isRemoteStarter) && !playback;
        boolean canRemoteCtl = access && viewing && !controller && !playback;
        boolean canRemoteStopPopup = canRemoteStop && nSel == 1 && hostSelected && !amSelected;
        boolean canRemoteCtlPopup = canRemoteCtl && nSel == 1 && hostSelected && !amSelected;
        // Markup needs an image acceptor that reports itself accessible for the value 1. The bean
        // is dereferenced here without a null check.
        boolean canMarkup = appBean.getImageAcceptor() != null
                            && appBean.getImageAcceptor().isAccessible(1);

        boolean showHost = canHost || canRemoteStop;
        boolean enableHost = (canHost && !presentingOther) || canRemoteStop;
        boolean showPause = enabled && hosting;
        // ?: binds more loosely than &&, so with a bean the window is shown when the bean is
        // presented and either this module is not the one presented or the presentation is not
        // engaged. Example: presented, presentingMe true and engaged true gives false.
        boolean showWindow = appBean == null ? false : appBean.isPresented()
                                && (!presentingMe || !presentationEngaged);
        // Reads the cached field, which only getAuxAPI fills.
        boolean showAuxTool = auxapi != null && hosting;

        if (AppShareDebug.UI.show())
        {
            LogSupport.message(this, "updateUIElements",
                "Enabled=" + enabled
                + " Access=" + access
                + " Able=" + able
                + " Playback=" + playback
                + " PresentingOther=" + presentingOther
                + " PresentingMe=" + presentingMe
                + " Hosting=" + hosting
                + (wasStartedRemote ? "(remote=" + rmtStartAddr + ")" : "")
                + " Viewing=" + viewing
                + " State=" + AppShareBean.getStateName(state) + (idle ? ":idle" : "")
                + (viewing ? ":view" : "")
                + (hosting ? ":host" : "")
                + (sharing ? ":share" : "")
                + (controller ? ":ctrl" : "")
                + (paused ? ":paused" : "")
                + " Chair=" + amChair
                + " ShowHost=" + showHost
                + " ShowPause=" + showPause
                + " CanGive=" + canGive
                + " CanTake=" + canTake
                + " CanRelease=" + canRelease
                + " CanHost=" + canHost
                + " CanRemoteStart=" + canRemoteStart
                + " CanRemoteStop=" + canRemoteStop + (canRemoteStopPopup ? "(+PartMenu)" : "")
                + " CanRemoteCtl=" + canRemoteCtl
                + " ShowWindow=" + showWindow
                + " ShowAuxTool=" + showAuxTool
                + " nSelected=" + nSel
                + " amSelected=" + amSelected
                + " HostSelected=" + hostSelected
                + " CtrlSelected=" + controllerSelected
                + " AccessSelected=" + accessSelected
                + " RmtStarterSelected=" + rmtStarterSelected
                + " isVisible=" + isVisible());
        }

        /*
         * Presentation availability management.
         * Only do if we have an active presentation API.
         */
        boolean presentable = false;

        // Presentable means hosting or viewing. A change to true is pushed at once; a change to
        // false is delayed by PRESENTATION_GRACE, so a share that drops and comes back within 500
        // ms is never withdrawn from the presentation engine.
        if (presentationAPI != null && presentationAPI.isAvailable())
        {
            presentable = hosting || viewing;
            if (presentationAPI.isPresentable(this) != presentable)
            {
                if (AppShareDebug.UI.show())
                {
                    LogSupport.message(this, "updateUIElements",
                        "presentable=" + presentable
                            + " mod.isPresentable=" + presentationAPI.isPresentable(this)
                            + " hosting=" + hosting
                            + " viewing=" + viewing);
                }
                if (presentable)
                {
                    presentationAPI.setPresentable(this, presentable);
                }
                else if (!presentablePending)
                {
                    // Computes hosting, viewing and playback again when it runs instead of using
                    // the values captured at scheduling time. It clears the pending flag first, so
                    // a later drop can schedule a new check.
                    Runnable task = new Runnable()
                    {
                        public void run()
                        {
                            presentablePending = false;
                            if (presentationAPI == null)
                            {
                                return;
                            }
                            boolean playback = appBean != null && appBean.isPrerecorded();
                            boolean hosting = appBean != null && appBean.isHosting() && !playback;
                            boolean viewing = appBean == null ? false : appBean.isViewing();
                            boolean presentable = hosting || viewing;

                            if (presentationAPI.isPresentable(AppShareModule.this) != presentable)
                            {
                                if (AppShareDebug.UI.show())
                                {
                                    LogSupport.message(this,
                                        "run(updateUIElements)",
                                        "presentable=" + presentable
                                            + " mod.isPresentable=" + presentationAPI.isPresentable(AppShareModule.this)
                                            + " hosting=" + hosting
                                            + " viewing=" + viewing);
                                }
                                presentationAPI.setPresentable(AppShareModule.this, presentable);
                            }
                        }
                    };
                    // One timer per pending drop. The pending flag set right after stops further
                    // refreshes from stacking more timers during the grace period.
                    LightweightTimer timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, task);
                    timer.scheduleIn(PRESENTATION_GRACE);
                    presentablePending = true;
                }
            }
        }

        /* AppShare Mode */
        switch (state)
        {
            // The pause toggle is selected only in the PAUSE state. It is enabled for the HOST,
            // SHARE_SETUP, SHARED and PAUSE states, and states not listed leave it untouched. The
            // enabled flag set here is replaced below by showPause; the value and tooltip remain.
            case AppShareBean.STATE_IDLE:
                this.enableFeatureItem(pauseFeature, false, false, "pause");
                break;

            case AppShareBean.STATE_ONLINE:
                this.enableFeatureItem(pauseFeature, false, false, "pause");
                break;

            case AppShareBean.STATE_CONTROL:
                this.enableFeatureItem(pauseFeature, false, false, "pause");
                break;

            case AppShareBean.STATE_SELECTING:
                this.enableFeatureItem(pauseFeature, false, false, "pause");
                break;

            case AppShareBean.STATE_HOST_REQ:
                this.enableFeatureItem(pauseFeature, false, false, "pause");
                break;

            case AppShareBean.STATE_HOST:
                this.enableFeatureItem(pauseFeature, true, false, "pause");
                break;

            case AppShareBean.STATE_SHARE_SETUP:
                this.enableFeatureItem(pauseFeature, true, false, "pause");
                break;

            case AppShareBean.STATE_SHARED:
                this.enableFeatureItem(pauseFeature, true, false, "pause");
                break;

            case AppShareBean.STATE_PAUSE:
                this.enableFeatureItem(pauseFeature, true, true, "pause");
                break;
        }

        // The preview tooltip names the action a click would take (hide when shown, show when
        // hidden), and it is updated only while hosting.
        if (hosting)
        {
            if (previewToolFeature.getValue())
            {
                previewToolFeature.setDescription(i18n.getString(StringsProperties.APPSHAREBEAN_PREVIEWHIDETOOLTIP));
            }
            else
            {
                previewToolFeature.setDescription(i18n.getString(StringsProperties.APPSHAREBEAN_PREVIEWSHOWTOOLTIP));
            }
        }

        // Both start actions need an idle bean that can host, plus either APPSHARE mode or a chair
        // who is able to switch to it.
        startHostingFeature.setEnabled(canStart && (inMode || canModeSwitch));
        shareDesktopMenuFeature.setEnabled(canStart && (inMode || canModeSwitch));
        giveCtlMenuFeature.setEnabled(canGive);
        takeCtlMenuFeature.setEnabled(canTake);
        rmtStartMenuFeature.setEnabled(canRemoteStart);
        rmtCtlMenuFeature.setEnabled(canRemoteCtl);
        pauseFeature.setEnabled(showPause);
        previewToolFeature.setEnabled(hosting);
        markupToolFeature.setEnabled(hosting && canMarkup);
        markupToolWithDelayFeature.setEnabled(hosting && canMarkup);

        // The window menu entry appears exactly when the window should be shown.
        broker.setFeaturePublished(winMenuFeature, showWindow);
        broker.setFeaturePublished(startHostingFeature, canStart);
        // The share-desktop entry appears only when the bean can host regions, though it is
        // enabled under the same rule as start hosting.
        broker.setFeaturePublished(shareDesktopMenuFeature, canHostRegion);

        // Exactly one of the two privilege actions is enabled while idle and able to host,
        // depending on whether the bean already holds the extra privileges. Both are published
        // only when the bean reports privileges as available; otherwise their published state is
        // left as it was.
        requestExtraPrivilegesFeature.setEnabled(canHost && idle && !appBean.haveExtraPrivileges);
        releaseExtraPrivilegesFeature.setEnabled(canHost && idle && appBean.haveExtraPrivileges);
        if (appBean.extraPrivilegesAvailable)
        {
            broker.setFeaturePublished(requestExtraPrivilegesFeature, canHost);
            broker.setFeaturePublished(releaseExtraPrivilegesFeature, canHost);
        }
        // Scaling applies only to a viewer, so the toggle is usable and visible only while
        // viewing.
        scaleToFitFeature.setEnabled(viewing);

        broker.setFeaturePublished(scaleToFitFeature, viewing);

        // Give, take and remote-start appear whenever hosting is possible; the enabled flags set
        // above decide whether they can be used.
        broker.setFeaturePublished(giveCtlMenuFeature, canHost);
        broker.setFeaturePublished(takeCtlMenuFeature, canHost);
        broker.setFeaturePublished(releaseCtlFeature, controller || sharing);
        broker.setFeaturePublished(rmtStartMenuFeature, canHost);
        broker.setFeaturePublished(rmtCtlMenuFeature, canHost && viewing);

        // Every refresh enables each send-key feature only while in control and passes it to the
        // broker's addFeature again. The other-key feature follows it below.
        for (int i = 0; i < arrayKeys.size(); i++)
        {
            ActionFeature action = (ActionFeature) arrayKeys.get(i);
            action.setEnabled(controller);
            broker.addFeature((ActionFeature) arrayKeys.get(i));
        }

        otherKeyFeature.setEnabled(controller);
        broker.addFeature(otherKeyFeature);
        broker.setFeaturePublished(previewToolFeature, canHost);
        broker.setFeaturePublished(markupToolFeature, canHost);
        broker.setFeaturePublished(markupToolWithDelayFeature, canHost);
        broker.setFeaturePublished(pauseFeature, canHost);

        // The host object may be absent. When present, it is told the current pause state, which
        // is false during playback.
        if (appBean.appHost != null)
        {
            appBean.appHost.setPauseState(paused);
        }

        // Copies the enabled state just given to rmtCtlMenuFeature, so this line must stay after
        // that assignment.
        requestCursorControlActionBar.setEnabled(rmtCtlMenuFeature.isEnabled());
        broker.setFeaturePublished(requestCursorControlActionBar, canHost && viewing);

        pauseActionBar.setEnabled(showPause);
        broker.setFeaturePublished(pauseActionBar, showPause);

        // The same action bar item pauses or resumes, and its label names the step a click would
        // take. A click flips pauseFeature in actionPerformed.
        if (paused)
        {
            pauseActionBar.setName(i18n.getString(StringsProperties.APPSHAREMODULE_RESUMEACTIONTEXT));
        }
        else
        {
            pauseActionBar.setName(i18n.getString(StringsProperties.APPSHAREMODULE_PAUSEACTIONTEXT));
        }

        // Both cases need showHost. A chair who is viewing a share can stop it too;
        // actionPerformed then sends a remote stop instead of stopping locally.
        boolean canStop = (hosting && showHost) || (amChair && viewing && showHost);
        stopHostingFeature.setEnabled(canStop);
        broker.setFeaturePublished(stopHostingFeature, canStop);

        // Sync explicit size change request
        if (viewing && appBean != null)
        {
            // Applies the bean's current scaling to the bean again, so the canvas follows an
            // explicit size change.
            appBean.setScaling(appBean.isScaling());
        }
        // The canvas panel can be used only while there is something to show, as a viewer or as a
        // host.
        appsharePanelFeature.setEnabled(viewing || hosting);

        if (AppShareDebug.UI.show())
        {
            LogSupport.message(this, "updateUIElements",
                "showWindow=" + showWindow + ", setVisible=" + isVisible());
        }

        /*
         * Manage visibility
         */
        if (showWindow != isVisible())
        {
            // Only the visibility flag changes here; nothing in this method shows or hides a
            // window.
            setVisible(showWindow);
        }
    }

    private void enableFeatureItem(BooleanFeature feature, boolean enable, boolean select, String tip)
    {
            // Builds the tooltip key; for example tip "pause" with select true gives
            // "AppShareModule.pauseOnTip", and with select false "AppShareModule.pauseOffTip".
            String fullTip = "AppShareModule." + tip + (select ? "OnTip" : "OffTip");
            String tipText = i18n.getStringLegacy(fullTip);
            feature.setEnabled(enable);
            feature.setValue(select);
            feature.setDescription(tipText);
    }

    /** @see ParticipantSelectionListener#participantSelectionChanged() */
    public void participantSelectionChanged()
    {
        // The selection feeds many conditions in updateUIElements, so any change triggers a full
        // refresh.
        updateUI();
    }

    /** @see ActionFeatureListener#actionPerformed(ActionFeatureEvent) */
    public void actionPerformed(ActionFeatureEvent event)
    {
        // Sources are compared by identity with the feature fields, so only the objects
        // createFeatures made are recognized. A null source is ignored.
        Object src = event.getSource();

        if (src == null)
        {
            return;
        }

        if (src == startHostingFeature)
        {
            // When the chair starts hosting outside APPSHARE mode, the view switches first so the
            // share can be seen.
            ViewAPI viewAPI = imps.findBest(ViewAPI.class);

            if (viewAPI != null)
            {
                Chair chair = ChairProtocol.getChair(clients);
                if (viewAPI.getMode() != ViewMode.APPSHARE && chair.isMe())
                {
                    viewAPI.requestMode(ViewMode.APPSHARE);
                }
            }

            appBean.requestToHost();
            updateUI();
        }
        else if (src == stopHostingFeature)
        {
            // A host stops sharing locally. Otherwise the user is a chair or the remote starter
            // who is viewing, and a stop is sent to the host.
            if (appBean.isHosting())
            {
                appBean.stop();
            }
            else
            {
                appBean.sendRemoteStop();
            }
            updateUI();
        }
        else if (src == giveCtlMenuFeature)
        {
            if (sel != null)
            {
                // Control goes to exactly one participant; any other count does nothing.
                if (sel.getSelectedParticipantCount() != 1)
                {
                    return;
                }

                List<CRParticipant> to = sel.getSelectedParticipants();
                CRParticipant who = to.get(0);

                // Control can go only to a participant in the local group. Otherwise an error
                // dialog names the group, using the label text from the client list.
                if (who.getRoom().getID() != client.getGroupID())
                {
                    String grp = LabelProps.get(clients, "Label.group");

                    ModalDialog.showMessageDialogAsync(-1, top,
                        i18n.getString(StringsProperties.APPSHAREMODULE_OUTOFGROUPMSG, new Object[]{grp}),
                        i18n.getString(StringsProperties.APPSHAREMODULE_OUTOFGROUPTITLE, new Object[]{grp}),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                appBean.giveControl(who.getID(), true);
            }
        }
        else if (src == shareDesktopMenuFeature)
        {
            // The transition changeState(1, 4) must succeed before hosting starts. The finally
            // block's changeState(4, 1) reverses it whether startHosting(null, null) returns or
            // throws.
            if (!appBean.changeState(1, 4))
            {
                return;
            }

            try
            {
                appBean.startHosting(null, null);
            }
            finally
            {
                appBean.changeState(4, 1);
            }
        }
        else if (src == takeCtlMenuFeature)
        {
            appBean.takeControl();
        }
        else if (src == releaseCtlFeature)
        {
            // On the host side of a shared session this takes control back. On a controller it
            // gives control up. In any other state nothing happens.
            if (appBean.isShared())
            {
                appBean.takeControl();
            }
            else if (appBean.isControlling())
            {
                appBean.releaseControl();
            }
        }
        else if (src == rmtStartMenuFeature)
        {
            // A remote start is sent only for exactly one selected participant in the local group;
            // otherwise an error dialog appears or nothing happens.
            if (sel != null && sel.getSelectedParticipantCount() == 1)
            {
                List<CRParticipant> to = sel.getSelectedParticipants();
                CRParticipant who = to.get(0);

                if (who.getRoom().getID() != client.getGroupID())
                {
                    String grp = LabelProps.get(clients, "Label.group");

                    ModalDialog.showMessageDialogAsync(-1, top,
                        i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTMSG, new Object[]{grp}),
                        i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTTITLE, new Object[]{grp}),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                appBean.sendRemoteStart(who.getID(), 1, 0);
            }
        }
        else if (src == rmtCtlMenuFeature || src == requestCursorControlActionBar)
        {
            ClientInfo to = null;

            if (src == rmtCtlMenuFeature || src == requestCursorControlActionBar)
            {
                // The request goes to the participant currently hosting. If the host is not in the
                // client list, nothing is sent.
                to = clients.get(appBean.getHost());
            }

            if (to != null)
            {
                if (to.getGroupID() != client.getGroupID())
                {
                    String grp = LabelProps.get(clients, "Label.group");

                    ModalDialog.showMessageDialogAsync(-1, top,
                        i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTMSG, new Object[]{grp}),
                        i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTTITLE, new Object[]{grp}),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                appBean.sendRemoteStart(to.getAddress(), 4, 0);
            }

        }
        else if (src == winMenuFeature)
        {
            // Brings the window to the front only when the module counts as visible and the bean
            // sits in a window that is showing.
            if (appBean != null && isVisible())
            {
                Window w = SwingUtilities.windowForComponent(appBean);
                if (w != null && w.isShowing())
                {
                    w.toFront();
                }
            }
        }
        else if (src == markupToolFeature)
        {
            appBean.snapImage();
        }
        else if (src == markupToolWithDelayFeature)
        {
            // The same snapshot as the plain markup action, but with 10 passed to snapImage.
            appBean.snapImage(10);
        }
        else if (src == otherKeyFeature)
        {
            // Runs through the bean's async helper. Control state can change before the task
            // starts, so it checks state and host again when it runs.
            appBean.asyncHelper.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (appBean.getState() != AppShareBean.STATE_CONTROL)
                        {
                            return;
                        }

                        if (appBean.host == -32767)
                        {
                            return;
                        }

                        // Only OK sends the chosen key code and modifiers; Cancel or closing the
                        // dialog sends nothing.
                        KeyConfigPanel content = new KeyConfigPanel(0, 0, true);
                        int which;

                        which = ModalDialog.showOptionDialog(appBean, content,
                                                             i18n.getString(StringsProperties.APPSHAREBEAN_SENDOTHERKEYTITLE),
                                                             JOptionPane.OK_CANCEL_OPTION,
                                                             JOptionPane.PLAIN_MESSAGE,
                                                             null, null, null, content.getPrimaryComponent());
                        if (which != JOptionPane.OK_OPTION)
                        {
                            return;
                        }

                        appBean.simulateKey(appBean, content.getKeyCode(),
                                            content.getKeyModifiers());
                    }
                });
        }
        else if (src == pauseActionBar)
        {
            // Flips the pause toggle. Its value change then reaches metaDataChanged, which calls
            // setPaused on the bean.
            pauseFeature.setValue(!pauseFeature.getValue());
        }
    }

    public void metaDataChanged(MetaDataEvent ev)
    {
        Object src = ev.getSource();
        // The new value must be non-null; any text other than "true", ignoring case, counts as
        // false.
        boolean selected = Boolean.parseBoolean(ev.getNewValue().toString());

        // Changes made by updateUISwing itself are ignored, so a refresh does not re-pause or
        // rescale the bean.
        if (recursive)
        {
            return;
        }

        if (src == pauseFeature)
        {
            // Pause uses the event's value, while scaling and preview read the feature's current
            // value.
            appBean.setPaused(selected);
        }
        else if (src == scaleToFitFeature)
        {
            appBean.setScaling(scaleToFitFeature.getValue());
        }
        else if (src == previewToolFeature)
        {
            // The preview dialog follows the toggle only while hosting and while no auxiliary view
            // is showing.
            if (!appBean.isHosting())
            {
                return;
            }

            if (getAuxAPI() != null && getAuxAPI().isAuxiliaryShowing())
            {
                return;
            }

            if (previewToolFeature.getValue())
            {
                appBean.showPreviewDialog();
            }
            else
            {
                appBean.hidePreviewDialog();
            }
        }
    }

    /**
     * @see PreferencesPanelOwner#loadPreferences(String,Preferences)
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        // A single listener covers all four keys. preferenceChange compares names against
        // getPrefix(), so this method must be given that same prefix, as attach does.
        PropertyChangeListener l = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                preferenceChange(e);
            }
        };
        registerPreferenceChangeListener(prefix + ".colorCompression", l);
        registerPreferenceChangeListener(prefix + ".keystrokes", l);
        registerPreferenceChangeListener(prefix + ".keyfilter", l);
        registerPreferenceChangeListener(prefix + SCALE_TO_FIT_PREF, l);

        int vers = preferences.getIntegerSetting(prefix + ".prefsVersion", 0);

        // Versions 0 and unknown fall through into case 1 after the stored version is set to 1, so
        // every version ends up loading the settings below.
        switch (vers)
        {
            case 0:
            default:

                // Initial version -- nothing special to do at this time.

                if (vers != 1)
                {
                    preferences.setSetting(prefix + ".prefsVersion", 1);
                }

            case 1:

                // The null check covers only the steps below; the version reads above already use
                // the store.
                if (preferences != null)
                {
                    // Clamped into 0..4 so setQuality cannot throw. A stored 9 becomes 4, -3
                    // becomes 0, and a value never stored gives 2.
                    int q = preferences.getIntegerSetting(prefix + ".colorCompression", 2);
                    q = Math.min(q, 4);
                    q = Math.max(q, 0);
                    setQuality(q);

                    boolean scaleVal = preferences.getBooleanSetting(prefix + SCALE_TO_FIT_PREF,
                                                                 SCALE_TO_FIT_DEFAULT);

                    // While content capture is on and not echoing data, scaling is forced off
                    // whatever the stored choice.
                    if (contentCaptureProvider.get().isContentCaptureEnabled() &&
                        !contentCaptureProvider.get().isEchoingData())
                        scaleVal = false;

                    // If applying the scaling throws anything, the toggle is reset to off.
                    try
                    {
                        reportScalingState(scaleVal);
                        if (appBean != null)
                        {
                            appBean.setScaling(scaleVal);
                        }
                    }
                    catch (Throwable t)
                    {
                        // Make sure things turn off if it fails
                        reportScalingState(false);
                    }
                }
                break;
        }
    }

    /**
     * Respond to changes in the preferences settings for this module.
     *
     * @param e
     * event describing the settings change
     */
    private void preferenceChange(PropertyChangeEvent e)
    {
        // Names are matched against getPrefix(), the same prefix that loadPreferences registered
        // these keys under.
        String name = e.getPropertyName();
        String prefix = getPrefix();

        if (name.equals(prefix + ".colorCompression"))
        {
            // -1 is the fallback given to integerValue, and that value is skipped. Any other value
            // goes to setQuality, which throws outside 0..4.
            int q = Preferences.integerValue(e.getNewValue(),
                                             -1);
            if (q != -1)
            {
                setQuality(q);
            }
        }
        else if (name.equals(prefix + ".keystrokes"))
        {
            // Queued through SwingRunnerSupport like the UI refresh, so the feature list is
            // rebuilt in the same context that updateUIElements reads it in.
            SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The send-key features are made again from the new set; updateUI adds
                        // them, then the other-key feature after them, to the broker.
                        for (Object key : arrayKeys)
                        {
                            broker.setFeaturePublished((ActionFeature) key, false);
                        }
                        broker.setFeaturePublished(otherKeyFeature, false);
                        createKeyFeatures();
                        updateUI();
                        appBean.reloadSimulatedKeystrokes();
                    }
                });
        }
        else if (name.equals(prefix + ".keyfilter"))
        {
            // Queued through SwingRunnerSupport so the bean reloads its filtered keys in the same
            // context as other UI work.
            SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        appBean.loadFilteredKeystrokes();
                    }
                });
        }
        else if (name.equals(prefix + SCALE_TO_FIT_PREF))
        {
            // Acts only when the new value differs from the bean's scaling. The refresh then
            // brings the scale-to-fit toggle in line through reportScalingState.
            boolean enabled = Preferences.booleanValue(e.getNewValue(), SCALE_TO_FIT_DEFAULT);
            if (appBean.isScaling() != enabled)
            {
                appBean.setScaling(enabled);

                /* Scaling option */
                updateUI();
            }
        }
    }

    protected void setHostLimited(boolean b)
    {
        // Limited host behavior is not implemented.
    }

    public void start()
    {
        // Each command type is registered through its injected provider.
        confEngine.registerCommand(StopSharingCmd);
        confEngine.registerCommand(PauseSharingCmd);
        confEngine.registerCommand(ResumeSharingCmd);
        confEngine.registerCommand(ShareApplicationCmd);
        confEngine.registerCommand(ShareScreenCmd);
        confEngine.registerCommand(ShareScreenRegionCmd);
    }

    public void stop()
    {
    }

    public void attach()
    {
        // initModule must come first: it creates the bean that setQuality and setScaling in
        // loadPreferences use.
        initModule();
        loadPreferences(getPrefix(), preferences);
        PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null)
        {
            playbackTimeApi.addPlaybackTimeListener(this);
        }
        setVisible(true);
        // Set last, so size events that arrive during setup do not show the window through
        // propertyChange.
        installed = true;
    }

    public void detach()
    {
        // Playback events stop before unconfigure drops the bean and the presentation API.
        PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null)
        {
            playbackTimeApi.removePlaybackTimeListener(this);
        }
        unconfigure();
        installed = false;
    }

    public void setupUI()
    {
        // Creates every feature, then publishes the canvas panel.
        createFeatures();
        broker.setFeaturePublished(appsharePanelFeature, true);
    }

    public void cleanupUI()
    {
        // Withdraws only the canvas panel; the other features keep the state they were last given.
        broker.setFeaturePublished(appsharePanelFeature, false);
    }

    /**
     * Adds a preference value change listener.
     *
     * @param setting the preference key
     * @param listener the listener to register as a property change listener
     */
    private void registerPreferenceChangeListener(String setting, PropertyChangeListener listener)
    {
        // With no preference store, nothing is registered.
        if (preferences != null)
        {
            preferences.addSettingChangeListener(setting, listener);

        }
    }

    /**
     * Sets the visibility of the component represented by this module.
     *
     * @param visible {@code true} if the component is to be visible, otherwise {@code false}
     */
    public void setVisible(boolean visible)
    {
        // Only records the flag; updateUIElements and propertyChange compare against it before
        // changing it.
        this.visible = visible;
    }

    /**
     * @return {@code true} if the component represented by this module is visible, otherwise {@code false}
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * @return {@code true} if the module is installed, otherwise {@code false}.
     */
    public boolean isInstalled()
    {
        return installed;
    }

    private String getPresentedModuleTitle(Module pm)
    {
       // Returns "N/A" when the module is null or its title cannot be read.
       Object value = getMethodValue(pm,
                                         "getTitle",
                                         new Class<?>[0],
                                         new Object[0]);
       return value != null ? value.toString() : "N/A";
    }

    private Object getMethodValue(Object owner,
                                  String methodName,
                                  Class<?>[] params,
                                  Object[] args)
    {
        if (owner != null)
        {
           // getMethod returns null when no public method matches. invoke then throws a
           // NullPointerException, which the catch below turns into a null result.
           Method method = getMethod(owner.getClass(), methodName, params);
           try {
                return method.invoke(owner, args);
            }
            catch (Exception e) {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    private Method getMethod(Class<?> clazz,
                              String methodName,
                              Class<?>[] params)
    {
        // Class.getMethod finds public methods only, inherited ones included. Any other method
        // gives null.
        Method method = null;
        try {
            method = clazz.getMethod(methodName, params);
        }
        catch (NoSuchMethodException e) {
        }
        return method;
    }

    private void createFeatures()
    {
        // Most features start disabled or unpublished; the first updateUIElements call sets their
        // real state.
        String name = i18n.getString(StringsProperties.APPSHAREMODULE_STARTHOSTINGNAME);
        String desc = i18n.getString(StringsProperties.APPSHAREMODULE_STARTHOSTINGDESC);
        startHostingFeature = broker.createActionFeature(this,
                                    "/appshare/startHostingFeature", name, desc);
        startHostingFeature.setEnabled(false);
        startHostingFeature.setInteractive(true);
        stopHostingFeature = broker.createActionFeature(this,
                                    "/appshare/stopHostingFeature",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_STOPACTIONTEXT), null);
        stopHostingFeature.setEnabled(false);
        shareDesktopMenuFeature = broker.createActionFeature(this,
                                    "/appshare/shareDesktopMenu",
                                    i18n.getString(StringsProperties.APPSHAREBEAN_SHAREDESKTOPMENUITEM), null);
        shareDesktopMenuFeature.setEnabled(false);

        giveCtlMenuFeature = broker.createActionFeature(this,
                                    "/appshare/giveCtlMenu",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_GIVECTLMENUTEXT), null);
        takeCtlMenuFeature = broker.createActionFeature(this,
                                    "/appshare/takeCtlMenu",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_TAKECTLMENUTEXT), null);
        releaseCtlFeature = broker.createActionFeature(this,
                                    "/appshare/releaseTool",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_RELEASECTLMENUTEXT), null);
        releaseCtlFeature.setDefaultIcon(i18n.getImage("AppShareModule.releaseIcon"));
        rmtStartMenuFeature = broker.createActionFeature(this,
                                    "/appshare/rmtStartMenu",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_RMTSTARTMENUTEXT), null);
        rmtCtlMenuFeature = broker.createActionFeature(this,
                                    "/appshare/rmtCtlMenu",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_RMTCONTROLMENUTEXT),
                                    i18n.getString(StringsProperties.APPSHAREBEAN_STATUSBAR_REQCONTROLTIP));
        rmtCtlMenuFeature.setDefaultIcon(i18n.getImage(StringsProperties.APPSHAREBEAN_STATUSBAR_REQCONTROLICON));
        requestCursorControlActionBar = broker.createActionFeature(this,
                                    "/appshare/requestCursorControlActionBar",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_REQUESTCURSORCONTROLACTIONTEXT), null);

        // The true and false text and icons are set to the same resources, so the label and icon
        // stay the same in both states.
        scaleToFitFeature = broker.createBooleanFeature(this,
                                    "/appshare/scaleToFit", true, false,
                                    i18n.getString(StringsProperties.APPSHAREMODULE_SCALETOFIT), null);
        scaleToFitFeature.setTrueText(i18n.getString(StringsProperties.APPSHAREMODULE_SCALETOFIT));
        scaleToFitFeature.setFalseText(i18n.getString(StringsProperties.APPSHAREMODULE_SCALETOFIT));
        scaleToFitFeature.setTrueIcon(i18n.getImage(StringsProperties.APPSHAREBEAN_STATUSBAR_SCALINGONICON));
        scaleToFitFeature.setFalseIcon(i18n.getImage(StringsProperties.APPSHAREBEAN_STATUSBAR_SCALINGONICON));


        // Must exist before createKeyFeatures, which copies its location and menu-type hints onto
        // every send-key feature.
        otherKeyFeature = broker.createActionFeature(this,
                                "/appshare/sendKeys/other",
                                i18n.getString(StringsProperties.APPSHAREBEAN_SENDOTHERKEYITEM), null);
        otherKeyFeature.setInteractive(true);
        createKeyFeatures();


        // The text and icon for each state are given separately; updateUIElements later replaces
        // the description while hosting.
        previewToolFeature = broker.createBooleanFeature(this,
                                "/appshare/previewTool", true, false,
                                i18n.getString(StringsProperties.APPSHAREBEAN_PREVIEWSHOWMENUITEM), null);
        previewToolFeature.setTrueText(i18n.getString(StringsProperties.APPSHAREBEAN_PREVIEWHIDEMENUITEM));
        previewToolFeature.setFalseText(i18n.getString(StringsProperties.APPSHAREBEAN_PREVIEWSHOWMENUITEM));
        previewToolFeature.setTrueIcon(i18n.getImage("AppShareBean.auxPreviewIcon"));
        previewToolFeature.setFalseIcon(i18n.getImage("AppShareBean.auxPreviewIcon"));
        markupToolFeature = broker.createActionFeature(this,
                                "/appshare/markupTool",
                                i18n.getString(StringsProperties.APPSHAREBEAN_MARKUPMENUITEM), null);
        markupToolFeature.setDefaultIcon(i18n.getImage("AppShareBean.markupToolIcon"));

        markupToolWithDelayFeature = broker.createActionFeature(this,
                                    "/appshare/markupToolWithDelay",
                                    i18n.getString(StringsProperties.APPSHAREBEAN_DELAYMARKUPMENUITEM), null);
        pauseFeature = broker.createBooleanFeature(this,
                                    "/appshare/pause", true, false,
                                    i18n.getString(StringsProperties.APPSHAREMODULE_PAUSEMENUTEXT), null);
        pauseFeature.setTrueText(i18n.getString(StringsProperties.APPSHAREMODULE_PAUSEMENUTEXT));
        pauseFeature.setFalseText(i18n.getString(StringsProperties.APPSHAREMODULE_PAUSEMENUTEXT));
        pauseFeature.setTrueIcon(i18n.getImage("AppShareModule.pauseOnIcon"));
        pauseFeature.setFalseIcon(i18n.getImage("AppShareModule.pauseOffIcon"));
        pauseActionBar = broker.createActionFeature(this,
                                    "/appshare/pauseActionBar",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_PAUSEACTIONTEXT), null);
        winMenuFeature = broker.createActionFeature(this,
                                    "/appshare/winMenu",
                                    i18n.getString(StringsProperties.APPSHAREMODULE_WINDOWMENUTEXT), null);
        requestExtraPrivilegesFeature = broker.createActionFeature(this,
                                    "/appshare/requestExtraPrivilege",
                                    i18n.getString(StringsProperties.APPSHAREBEAN_REQUESTEXTRAPRIVILEGES), null);
        releaseExtraPrivilegesFeature = broker.createActionFeature(this,
                                    "/appshare/releaseExtraPrivilege",
                                    i18n.getString(StringsProperties.APPSHAREBEAN_RELEASEEXTRAPRIVILEGES), null);

        // The provider returns whatever appBean holds when it is asked, which is null before
        // configure or after unconfigure.
        appsharePanelFeature = broker.createComponentFeature(this,
                                    "/appshare/canvas",
                                    new ComponentProvider()
                                        {
                                            @Override
                                            public Component get(ComponentFeature feature) {
                                                return appBean;
                                            }
                                        },
                                    i18n.getString(StringsProperties.APPSHAREMODULE_TITLE),
                                    i18n.getString(StringsProperties.APPSHAREMODULE_TITLE));
        appsharePanelFeature.setEnabled(false);

        filteredKeysPrefPanel = broker.createComponentFeature(this,
                                    "/appshare/prefs/filterKeys",
                                    new ComponentProvider()
                                        {
                                        @Override
                                        public Component get(ComponentFeature feature)
                                            {
                                                return filteredKeysPrefsPanelProvider.get();
                                            }
                                        },
                                    i18n.getString(StringsProperties.FILTEREDKEYS_TITLE),
                                    i18n.getString(StringsProperties.FILTEREDKEYS_TITLE));

        hostingOptionPrefsPanel = broker.createComponentFeature(this,
                                    "/appshare/prefs/hostingOption",
                                    new ComponentProvider()
                                        {
                                            @Override
                                            public Component get(ComponentFeature feature)
                                            {
                                                return hostingOptionsPrefsPanelProvider.get();
                                            }
                                        },
                                    i18n.getString(StringsProperties.HOSTINGOPTIONS_TITLE),
                                    i18n.getString(StringsProperties.HOSTINGOPTIONS_TITLE));

        remoteControlPrefsPanel = broker.createComponentFeature(this,
                                    "/appshare/prefs/remoteControl",
                                    new ComponentProvider()
                                        {
                                            @Override
                                            public Component get(ComponentFeature feature)
                                            {
                                                return remoteControlPrefsPanelProvider.get();
                                            }
                                        },
                                    i18n.getString(StringsProperties.REMOTECONTROL_TITLE),
                                    i18n.getString(StringsProperties.REMOTECONTROL_TITLE));

        simulatedKeysPrefsPanel = broker.createComponentFeature(this,
                                    "/appshare/prefs/simulatedKeys",
                                    new ComponentProvider()
                                        {
                                            @Override
                                            public Component get(ComponentFeature feature)
                                            {
                                                return simulatedKeysPrefsPanelProvider.get();
                                            }
                                        },
                                    i18n.getString(StringsProperties.SIMULATEDKEYS_TITLE),
                                    i18n.getString(StringsProperties.SIMULATEDKEYS_TITLE));

        viewingPrefsPanel = broker.createComponentFeature(this,
                                    "/appshare/prefs/viewing",
                                    new ComponentProvider()
                                        {
                                            @Override
                                            public Component get(ComponentFeature feature)
                                            {
                                                return viewingPrefsPanelProvider.get();
                                            }
                                        },
                                    i18n.getString(StringsProperties.VIEWINGPREFSPANEL_TITLE),
                                    i18n.getString(StringsProperties.VIEWINGPREFSPANEL_TITLE));



        // Action features report to actionPerformed, and the three boolean toggles report value
        // changes to metaDataChanged. Send-key features get their own listeners in
        // createKeyFeatures.
        startHostingFeature.addActionFeatureListener(this);
        stopHostingFeature.addActionFeatureListener(this);
        shareDesktopMenuFeature.addActionFeatureListener(this);
        giveCtlMenuFeature.addActionFeatureListener(this);
        takeCtlMenuFeature.addActionFeatureListener(this);
        releaseCtlFeature.addActionFeatureListener(this);
        otherKeyFeature.addActionFeatureListener(this);
        rmtStartMenuFeature.addActionFeatureListener(this);
        rmtCtlMenuFeature.addActionFeatureListener(this);
        requestCursorControlActionBar.addActionFeatureListener(this);
        scaleToFitFeature.addValueChangeListener(this);
        previewToolFeature.addValueChangeListener(this);
        markupToolFeature.addActionFeatureListener(this);
        markupToolWithDelayFeature.addActionFeatureListener(this);
        pauseFeature.addValueChangeListener(this);
        pauseActionBar.addActionFeatureListener(this);
        winMenuFeature.addActionFeatureListener(this);
        requestExtraPrivilegesFeature.addActionFeatureListener(this);
        releaseExtraPrivilegesFeature.addActionFeatureListener(this);

        // Only these four features are announced; the rest are only published or withdrawn by
        // refreshes.
        broker.announceFeature(markupToolFeature);
        broker.announceFeature(takeCtlMenuFeature);
        broker.announceFeature(startHostingFeature);
        broker.announceFeature(stopHostingFeature);

        // The preference panels are published once and stay published, because cleanupUI withdraws
        // only the canvas.
        broker.setFeaturePublished(filteredKeysPrefPanel, true);
        broker.setFeaturePublished(hostingOptionPrefsPanel, true);
        broker.setFeaturePublished(remoteControlPrefsPanel, true);
        broker.setFeaturePublished(simulatedKeysPrefsPanel, true);
        broker.setFeaturePublished(viewingPrefsPanel, true);

        // Builds the permission toggle for the "AppSharePermission" that initModule registered.
        BooleanFeature bf =
            permissionFeatureFactory.createPermissionFeature(this,
                                                             "AppSharePermission",
                                                             "/appshare/appSharePermission",
                                                             i18n.getString(StringsProperties.APPSHAREMODULE_MENUTEXT),
                                                             "ScreenSharing",
                                                             i18n);
        bf.setAccessibleName(i18n.getString(StringsProperties.APPSHAREMODULE_MENUTEXT_ACCESSIBLENAME));
        session.registerAnnotation("AppShareActivityAnnotation", 0);
        session.registerAnnotation("AppShareLagAnnotation", 0);

        // Any change to this permission value reaches onPermissionValueChange.
        session.addPermissionChangeListener("AppSharePermission", this);
    }

    /**
     * Creates a send-key feature for each keystroke of the ".keystrokes" preference, or of the
     * default set while it has none.
     */
    private void createKeyFeatures()
    {
        ArrayList keys;

        // This key is the same one that getPrefix() builds, so changes to it reach
        // preferenceChange. Until the preference holds data, the default keystroke set is used.
        String data = preferences.getSetting(AppShareModule.class.getName() + ".keystrokes");
        if (data != null)
        {
            keys = SimulatedKeyStroke.parseSet(data);
        }
        else
        {
            keys = SimulatedKeyStroke.makeDefaultSet();
        }

        // Replaces the list. The old features stay with the broker; preferenceChange withdraws
        // them before calling here.
        arrayKeys = new ArrayList<ActionFeature>();
        ActionFeature actionKey;
        ArraySet<String> subMemu;

        Iterator it = keys.iterator();
        while (it.hasNext())
        {
            final SimulatedKeyStroke key = (SimulatedKeyStroke) it.next();
            // The path joins the key code and modifiers as text; for example code 65 with
            // modifiers 2 gives "/appshare/sendKeys/652".
            actionKey = broker.createActionFeature(this, "/appshare/sendKeys/"
                                                + key.getKeyCode()
                                                + key.getKeyModifiers(),
                                                key.getKeystroke(), null);
            // Hints copied from the other-key feature place every send-key entry in the same
            // place, inside a submenu under the module title.
            actionKey.addHint("location", otherKeyFeature.getHintValue("location"));
            actionKey.addHint("menuType", otherKeyFeature.getHintValue("menuType"));
            subMemu = new ArraySet<String>();
            subMemu.add(i18n.getString(StringsProperties.APPSHAREMODULE_TITLE));
            subMemu.add(i18n.getString(StringsProperties.APPSHAREBEAN_SENDKEYMENU));
            actionKey.addHint("menus.submenus.name", subMemu);

            actionKey.addActionFeatureListener(new ActionFeatureListener()
            {
                @Override
                public void actionPerformed(ActionFeatureEvent event)
                {
                    // Uses the appBean field at click time, with the keystroke this feature was
                    // made for.
                    appBean.simulateKey(appBean, key.getKeyCode(),
                                        key.getKeyModifiers());
                }
                });
            // updateUIElements enables these features only while in control and adds them to the
            // broker on each refresh.
            arrayKeys.add(actionKey);
        }
    }

    /**
     * Reacts only when the changed permission belongs to the local participant. After losing
     * hosting permission, hosting stops, or a share selection in progress goes back through
     * changeState(4, 1). The panel is then reconfigured and the UI refreshed.
     */
    @Override
    public void onPermissionValueChange(CRPermissionChangeEvent event)
    {
        CRPermission permission = (CRPermission)event.getSource();
        CRParticipant p = session.getParticipantById(permission.getID());
        if (p != null && p.isMe())
        {
            if (appBean != null && !appBean.hasHostingPermission())
            {
                if (appBean.isHosting())
                {
                    appBean.stop();
                }
                else if (appBean.isSelecting())
                {
                    appBean.changeState(4, 1);
                }
            }

            if (appBean != null)
            {
                // Runs whether or not permission was lost, so the panel always matches the new
                // permission.
                appBean.configurePanel();
            }
            updateUI();
        }
    }

    @Override
    public void onPermissionDefaultChange(CRPermissionChangeEvent event)
    {
    }
}
