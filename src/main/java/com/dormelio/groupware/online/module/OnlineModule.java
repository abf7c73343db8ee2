/*
 * Connects the client to an online conferencing session and keeps the join, leave, security,
 * connection-type, signal-strength and preference-panel features in step with that connection.
 * Guice injects the collaborators first. Then start builds the OnlineClient, attach loads
 * preferences and starts the monitor and signal timer, and setupUI creates and registers the
 * features; each step reads state the one before it made, so this order is required. A join
 * resolves the session address (for http and https by fetching it from a manager URL), shows a
 * call-status dialog and places the call on a worker thread, recording the caller and
 * authenticator for later redials. Connection events, the failure dialog and the bandwidth prompt
 * feed back into join, rejoin and the join/leave feature states, while preferences keep the
 * connection class, prompt mode, last local address and leave confirmation under keys prefixed by
 * the class name.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.classroom.client.app.Application;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.moduleloading.LoadingStatusListener;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionFeatureStatus;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.QuitQueryAPI;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.net.DlgProxyAuthDataProvider;
import com.dormelio.gui.net.SSLTargetQueryDlg;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.Transceiver;
import com.dormelio.jinx.client.CallStatusEvent;
import com.dormelio.jinx.client.Caller;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.dormelio.util.net.LaunchLink;
import com.dormelio.util.net.ProxyUtils;
import com.dormelio.util.net.URLString;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Client plugin module implementation for the Online module.
 */
@Singleton
public class OnlineModule implements ClientModule, ConnectionListener, PreferencesPanelOwner
{
    /**
     * Prefix for every preference key this module reads or writes; with the class name it gives
     * keys such as com.dormelio.groupware.online.module.OnlineModule.connectionClass.
     */
    private String                  prefix                = getClass().getName();

    /**
     * Broker paths for the features created in setupUI; each feature is registered and later
     * removed under one of these.
     */
    private static final String     JOIN_WITH_URI_PATH    = "/online/joinWithURI";
    private static final String     JOIN_PATH             = "/online/join";
    private static final String     LEAVE_PATH            = "/online/leave";
    private static final String     SECURE_PATH           = "/online/secure";
    private static final String     CONNECTION_TYPE_PATH  = "/online/connectionType";
    private static final String     MONITOR_PATH          = "/online/monitor";
    private static final String     SIGNAL_STRENGTH_PATH  = "/online/signalStrength";
    private static final String     CONNECTION_PREFS_PATH = "/online/connectionPrefs";
    private static final String     LEAVING_PREFS_PATH    = "/online/leavingPrefs";
    private static final String     PROXY_PREFS_PATH      = "/online/proxyPrefs";

    /**
     * Suffixes appended to prefix to form preference keys; the speed-prompt key holds one of the
     * three command values below.
     */
    static final String             PREF_CONNECTION_CLASS = ".connectionClass";
    static final String             PREF_CONFIRM_LEAVING  = ".confirmLeaving";
    static final String             PREF_SPEED_PROMPT     = ".speedPrompt";
    private static final String     PREF_LAST_IP          = ".lastIP";
    /**
     * Speed-prompt modes read by checkSpeed: ALWAYS_CMD prompts on every check, IP_CMD prompts
     * only when the local address differs from lastIP, and NEVER_CMD (like any other value) never
     * prompts.
     */
    static final String             ALWAYS_CMD            = "always";
    static final String             NEVER_CMD             = "never";
    static final String             IP_CMD                = "IP";
    /**
     * Defaults used by loadPreferences when no valid setting exists: BROADBAND is stored by its
     * base bandwidth, the prompt mode becomes IP_CMD, and leaving asks for confirmation.
     */
    static final ConnectionClass    DEFAULT_SPEED         = ConnectionClass.BROADBAND;
    static final String             DEFAULT_PROMPT        = IP_CMD;
    static final boolean            DEFAULT_CONFIRM_LEAVING = true;
    /**
     * 10 s for the preferred call, 30 s overall. WARN_TIMEOUT is 5 s for the session-URL warning
     * (ModalDialog counts its timeouts in seconds).
     */
    private static final long       BEST_CALL_TIMEOUT     = 10L * 1000L;
    private static final long       ANY_CALL_TIMEOUT      = 30L * 1000L;
    private static final int        WARN_TIMEOUT          = 5;

    private I18n                    i18n                  = I18n.create(this);

    private Application             application;

    /**
     * Created in attach from the client and published as the monitor feature in setupUI, so attach
     * must run before setupUI.
     */
    ConnectionMonitor               monitor;

    LightweightTimer                signalStrengthTimer;

    /**
     * Adapts a Guice Provider to the broker's ComponentProvider, so a preference panel is obtained
     * from the provider when the broker asks for it rather than being built up front.
     */
    class CompProv<T extends Component> implements ComponentProvider
    {
        Provider<T> provider;

        public CompProv(Provider<T> prov)
        {
            provider = prov;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Component get(ComponentFeature f)
        {
            // The cast only widens T to Component; the instance is whatever the provider's binding
            // yields.
            return (Component)provider.get();
        }

    }

    volatile boolean                recursive             = false;
    /**
     * Starts true and is set false by loadPreferences once a stored connection class is found.
     */
    boolean                         firstConnection       = true;
    /**
     * Local address bytes from the last speed check or from preferences; in IP mode checkSpeed
     * compares the current address with it, and a null value never matches, so it prompts.
     */
    byte[]                          lastIP                = null;
    /**
     * Set from the resolved session URL's name whenever an http or https manager URL is resolved
     * in join or rejoin.
     */
    ConferenceName                  conf                  = null;
    /**
     * Address from the url property or a launch link; for http and https it is a manager URL whose
     * response names the session, for other schemes it is the session address itself.
     */
    URLString                       url                   = null;
    /**
     * Session address of the last successful call; rejoin compares a fresh lookup with it, and
     * getSessionUrl falls back to it when a lookup fails.
     */
    URLString                       lastSessionUrl        = null;
    OnlineClient                    client;
    ClientList                      clients               = null;
    Logger                          logger;
    /**
     * Set by the call worker only after a successful call; rejoin redials a clone of this caller,
     * and a declined retry in connectionFailed sets it back to null.
     */
    Caller                          reconnectCaller       = null;
    ClientAuthenticator             reconnectAuth         = null;
    DlgProxyAuthDataProvider        proxyAuthDlg;
    SSLTargetQueryDlg               targetQuery;
    /**
     * Volatile because the bandwidth panel's Cancel handler clears it while ready-state callbacks
     * read it; once false, automatic joins are skipped.
     */
    private volatile boolean        okToJoin              = true;
    /**
     * Credentials from the user property or a launch link; when both are set getAuthenticator uses
     * them, and setupUI then makes the join action non-interactive.
     */
    private String                  user                  = null;
    private String                  auth                  = null;
    private Callers                 callerProvider;
    private FeatureBroker           broker;
    private ActionFeature           joinFeature;
    private ActionFeature           leaveFeature;
    private BooleanFeature          secureFeature;
    private StringFeature           connectionTypeFeature;
    private ComponentFeature        monitorFeature;
    private StringFeature           signalStrengthFeature;
    private ComponentFeature        connectionPrefsFeature;
    private ComponentFeature        leavingPrefsFeature;
    private ComponentFeature        proxyPrefsFeature;
    private ComponentFeature        bandwidthSplashFeature;
    private ActionFeature           joinURIFeature;
    private CompProv<ConnectionPrefsPanel> connectionPrefsProvider;
    private CompProv<LeavingPrefsPanel> leavingPrefsProvider;
    private CompProv<ProxyPrefsPanel> proxyPrefsProvider;
    private String                  sessionDesc;
    private String                  sessionTitle;
    private String                  moderatorLabel;
    /**
     * True when leaving needs no confirmation; it holds the inverse of the confirm-leaving
     * preference and is written back on detach.
     */
    private boolean                 dontAskStatus         = false;
    private ConnectionProviderImpl  connectionProvider;

    private ConferencingEngine      confEngine;
    private Provider<ConnectToSessionCmd> connectCmdProvider;
    private Provider<DisconnectFromSessionCmd> disconnectCmdProvider;

    private Preferences             preferences;
    private ContentCapture          contentCapture;
    private DialogParentProvider    parentProv;
    private Imps                    imps;

    /**
     * Constructor.
     */
    @Inject
    public OnlineModule()
    {

    }

    /**
     * Registers the module with the component registrar as soon as Guice injects the method.
     */
    @Inject
    protected void initVersionManager(ComponentRegistrar cr)
    {
        cr.registerComponent(this);
    }

    @Inject
    public void initContentCapture(ContentCaptureProvider contentCaptureProvider)
    {
        contentCapture = contentCaptureProvider.get();
    }

    /**
     * Initializes the Preferences object
     * 
     * @param prefs the Preferences object
     */
    @Inject
    public void initPreferences(Preferences prefs)
    {
        preferences = prefs;
    }

    /**
     * Initializes the conferencing engine.
     * 
     * @param ce the conferencing engine
     */
    @Inject
    public void initConferencingEngine(ConferencingEngine ce)
    {
        confEngine = ce;
    }

    /**
     * The command providers are kept here and registered with the conferencing engine in start.
     */
    @Inject
    public void initConnectCmdProvider(Provider<ConnectToSessionCmd> cp)
    {
        connectCmdProvider = cp;
    }

    @Inject
    public void initDisconnectCmdProvider(Provider<DisconnectFromSessionCmd> cp)
    {
        disconnectCmdProvider = cp;
    }

    @Inject
    public void initDialogParent(DialogParentProvider prov)
    {
        parentProv = prov;
    }

    @Inject
    public void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }

    @Inject
    public void initLogger(Logger logger)
    {
        this.logger = logger;
    }

    private LoadingStatus loadingStatus;

    @Inject
    public void initLoadingStatus(LoadingStatus loadingStatus)
    {
        this.loadingStatus = loadingStatus;
    }

    @Inject
    public void initApplication(Application application)
    {
        this.application = application;
    }

    /**
     * Each panel provider is wrapped in CompProv so the preference features in setupUI hand the
     * broker providers, not built panels.
     */
    @Inject
    public void initPrefsPanels(Provider<ConnectionPrefsPanel> connectionPrefs, Provider<LeavingPrefsPanel> leavingPrefs,
            Provider<ProxyPrefsPanel> proxyPrefs)
    {
        connectionPrefsProvider = new CompProv<>(connectionPrefs);
        leavingPrefsProvider = new CompProv<>(leavingPrefs);
        proxyPrefsProvider = new CompProv<>(proxyPrefs);
    }

    /**
     * Receives the client in start through initConnection.
     */
    @Inject
    public void initConnectionProvider(ConnectionProviderImpl cp)
    {
        connectionProvider = cp;
    }

    /**
     * Reads start-up properties: a non-empty url property sets url, and one that fails to parse
     * aborts injection with a RuntimeException. A user property supplies user at index 0 and auth
     * at index 1. A launch link that parses then overrides all three values.
     */
    @Inject
    public void initApplicationProperties(ApplicationProperties props)
    {
        if (hasUrl(props))
        {
            try
            {
                url = new URLString(props.get("url").get(0));
            }
            catch (Exception e)
            {
                throw new RuntimeException("bad url:" + props.get("url"), e);
            }
        }
        // The user list must hold at least two entries, since both index 0 and index 1 are read.
        if (props.get("user") != null)
        {
            user = props.get("user").get(0);
            auth = props.get("user").get(1);
        }
        if (hasLaunchLink(props))
        {
            LaunchLink ll = null;
            String arg;
            try
            {
                arg = props.get("launchLink").get(0);
                ll = new LaunchLink(arg);
            }
            catch (LaunchLink.LaunchLinkParseException e)
            {
                LogSupport.exception(this, "initApplicationProperties", e, false);
            }
            // ll stays null when parsing failed; the error is only logged, and the url, user and
            // auth set above are kept.
            if (ll != null)
            {
                url = ll.getUrl();
                user = ll.getUser();
                auth = ll.getAuth();
            }
        }
    }

    /**
     * True only when the url list is non-null and non-empty and its first entry is a non-empty
     * string; an empty string counts as absent.
     */
    private boolean hasUrl(ApplicationProperties props)
    {
        return props.get("url") != null && props.get("url").size() > 0 &&
                props.get("url").get(0) != null &&
                props.get("url").get(0).length() > 0;
    }

    /**
     * Same test as hasUrl, applied to the launchLink property.
     */
    private boolean hasLaunchLink(ApplicationProperties props)
    {
        return props.get("launchLink") != null && props.get("launchLink").size() > 0 &&
                props.get("launchLink").get(0) != null &&
                props.get("launchLink").get(0).length() > 0;
    }

    @Inject
    public void initCallers(Callers callers)
    {
        callerProvider = callers;
    }

    @Inject
    public void initIMPS(Imps imps)
    {
        this.imps = imps;
    }

    /**
     * Asks each registered DisconnectQueryAPI whether disconnecting is allowed and combines the
     * bytes: the first -1 ends the loop and is returned, any 1 raises the result to 1, and other
     * values change nothing. Answers 0,1,0 give 1; 1,-1 give -1; a null list or no entries give 0,
     * which makes leave ask the user.
     */
    private byte doDisconnectQuery()
    {
        byte result = 0;
        List<DisconnectQueryAPI> stakeholders = imps.findAll(DisconnectQueryAPI.class);
        if (stakeholders == null)
        {
            return result;
        }

        for (DisconnectQueryAPI query : stakeholders)
        {
            byte current = query.mayDisconnect();

            switch (current)
            {
                case -1:
                    return current;
                case 1:
                    result = current;
                    break;
                default:
                    break;
            }
        }
        return result;

    }

    /*
     * (non-Javadoc)
     * @see
     * com.dormelio.jinx.ConnectionListener#connectionStatusChanged(com.
     * dormelio .jinx.ConnectionEvent)
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Only actions 3 and 2 are handled; per its log line, action 3 is taken as a disconnect
        // and action 2 as a completed connection.
        if (e.getAction() == 3)
        {
            logger.message("Online Module: Disconnected.");
            // Reason 3, or a drop while content capture runs with a client that can redial and a
            // stored caller, redials at once without a message; every other case informs the user
            // and leaves reconnecting to them.
            if (e.getReason() == 3 || (contentCapture.isCapturingData() && client.canRedial() && reconnectCaller != null))
            {
                rejoin();
            }
            else
            {
                recursive = true;
                // Reason 1 shows nothing, reason 2 shows the removal message with the session and
                // moderator labels, and any other reason shows the connection-lost message with
                // the session label.
                switch (e.getReason())
                {
                    case 1:
                        break;

                    case 2:
                        ModalDialog.showMessageDialogAsync(-1,
                                parentProv.getDialogParent(),
                                i18n.getString(StringsProperties.ONLINEMODULE_REMOVEDMSG,
                                        new Object[] { sessionDesc, moderatorLabel }),
                                i18n.getString(StringsProperties.ONLINEMODULE_REMOVEDTITLE), 0);
                        System.err.println("Remote connection hung up");
                        break;

                    default:
                        ModalDialog.showMessageDialogAsync(-1,
                                parentProv.getDialogParent(),
                                i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONLOSTMSG, new Object[] { sessionDesc }),
                                i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONLOSTTITLE), 0);
                        break;
                }
                // Re-enabling join and disabling leave lets the user reconnect by hand; the rejoin
                // branch leaves both untouched while the redial runs.
                joinFeature.setEnabled(true);
                leaveFeature.setEnabled(false);
            }
        }
        else if (e.getAction() == 2)
        {
            // On connect only leave is usable, and the secure feature mirrors the transceiver:
            // true with its cipher as description, or false with none.
            joinFeature.setEnabled(false);
            leaveFeature.setEnabled(true);

            Transceiver tx = e.getTransceiver();
            if (tx.isSecure())
            {
                secureFeature.setValue(true);
                secureFeature.setDescription(tx.getCipher());
            }
            else
            {
                secureFeature.setValue(false);
                secureFeature.setDescription(null);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.module.ClientModule#start()
     */
    public void start()
    {
        // The client must exist before attach and setupUI, which build the monitor from it and
        // read its connection class; label changes arrive on its client list.
        client = new OnlineClient();
        clients = client.getClientList();
        connectionProvider.initConnection(client);
        preferences.addSettingChangeListener(prefix + PREF_CONNECTION_CLASS, prefsListener);
        preferences.addSettingChangeListener(prefix + PREF_CONFIRM_LEAVING, prefsListener);
        confEngine.registerCommand(connectCmdProvider);
        confEngine.registerCommand(disconnectCmdProvider);

        // Both the lower-case and the capitalised session labels are watched: labelChange uses the
        // first for feature descriptions and the second for menu names.
        clients.addPropertyChangeListener("Label.session", labelsListener);
        clients.addPropertyChangeListener("Label.Session", labelsListener);
        clients.addPropertyChangeListener("Label.moderator", labelsListener);
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.module.ClientModule#stop()
     */
    public void stop()
    {
        // This method removes only the two preference listeners.
        preferences.removeSettingChangeListener(prefix + PREF_CONNECTION_CLASS, prefsListener);
        preferences.removeSettingChangeListener(prefix + PREF_CONFIRM_LEAVING, prefsListener);
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.module.ClientModule#attach()
     */
    public void attach()
    {
        // loadPreferences runs first because it sets the client's connection class and
        // dontAskStatus before anything shows them; the labels read next feed the feature texts
        // built in setupUI.
        loadPreferences(prefix, preferences);
        sessionDesc = LabelProps.get(null, "Label.session");
        sessionTitle = LabelProps.get(null, "Label.Session");
        moderatorLabel = LabelProps.get(null, "Label.moderator");
        monitor = new ConnectionMonitor(client);
        monitor.setToolTipText(i18n.getString(StringsProperties.ONLINEMODULE_STATUSTOOLTIP));
        monitor.start();
        // Each tick maps the interval since the client's last message to a signal label. With
        // TIMEOUT 45000 the limits are 22500, 33750 and 42750, so an interval of 30000 reads good
        // and 43000 reads low; a disconnected client reads disconnected whatever the interval.
        signalStrengthTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            private final long TIMEOUT = 45000L;
            private final long EXCELLENT = TIMEOUT / 2;
            private final long GOOD = (TIMEOUT * 3) / 4;
            private final long FAIR = (TIMEOUT * 19) / 20;
            private final long LOW = TIMEOUT;

            public void run()
            {
                // The feature is created in setupUI, so ticks that fire before it exists do
                // nothing.
                if (signalStrengthFeature == null)
                {
                    return;
                }
                long delta = client.getLastMessageInterval();
                if (!client.isConnected())
                {
                    signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALDISCONNECTED));
                }
                else if (delta < EXCELLENT)
                {
                    signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALEXCELLENT));
                }
                else if (delta < GOOD)
                {
                    signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALGOOD));
                }
                else if (delta < FAIR)
                {
                    signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALFAIR));
                }
                else
                {
                    signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALLOW));
                }
            }
        });
        // Repeats with period 2000 until detach cancels the timer.
        signalStrengthTimer.scheduleEvery(2000L);

        // Registers the quit check with IMPS, so quitting while connected goes through the leave
        // action.
        setQuitQueryAPI();
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.module.ClientModule#detach()
     */
    public void detach()
    {
        // Saves the current local address and the confirm-leaving flag; cancelling the timer stops
        // ticks from touching features after detach.
        savePreferences(prefix, preferences);
        signalStrengthTimer.cancel();
    }

    /**
     * Invoked by applications to setup GUI elements for this module.
     */
    public void setupUI()
    {
        // The proxy credential dialog and the SSL target dialog are created once here and
        // re-parented to each call-status window before a call; EndpointCaller takes proxy
        // credentials from the first.
        proxyAuthDlg = new DlgProxyAuthDataProvider(parentProv.getDialogParent());
        targetQuery = new SSLTargetQueryDlg(parentProv.getDialogParent());
        EndpointCaller.setProxyAuthDataSource(proxyAuthDlg);

        // Always registered and enabled: its user data must be a URI that parses as a launch link,
        // which replaces url, user and auth before the usual speed check and join.
        joinURIFeature = broker.createActionFeature(this, JOIN_WITH_URI_PATH, "", "");
        joinURIFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event)
            {
                LaunchLink ll = null;
                URI uri = (URI)event.getUserData();
                // A null or unparseable URI is logged and dropped, keeping the previous url and
                // credentials.
                if (uri == null)
                {
                    logger.error("null action userdata for joinURIFeature.");
                    return;
                }
                try
                {
                    ll = new LaunchLink(uri);
                }
                catch (LaunchLink.LaunchLinkParseException e)
                {
                    logger.exception(this, "setupUI", e, false);
                    return;
                }
                url = ll.getUrl();
                user = ll.getUser();
                auth = ll.getAuth();
                logger.message("Joining via launch link....");

                checkSpeedAndJoin();
            }
        });

        joinFeature = broker.createActionFeature(this, JOIN_PATH,
                i18n.getString(StringsProperties.ONLINEMODULE_JOINMENU, new Object[] { sessionTitle }),
                i18n.getString(StringsProperties.ONLINEMODULE_JOINBTNTIP, new Object[] { sessionDesc }));
        // Interactive only when credentials are incomplete, that is when getAuthenticator would
        // fall back to its fixed values.
        joinFeature.setInteractive((user == null) || (auth == null));
        joinFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event)
            {
                checkSpeedAndJoin();
                System.out.println("Joining......");

            }
        });

        leaveFeature = broker.createActionFeature(this, LEAVE_PATH,
                i18n.getString(StringsProperties.ONLINEMODULE_LEAVEMENU, new Object[] { sessionTitle }),
                i18n.getString(StringsProperties.ONLINEMODULE_LEAVEBTNTIP, new Object[] { sessionDesc }));
        leaveFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event)
            {
                // Marked complete only when leave succeeds; a refusal by a stakeholder or by the
                // user leaves the event incomplete.
                if (leave(true))
                {
                    event.setComplete(true);
                }
            }
        });

        // Starts false and is changed only by connection events and by leave.
        secureFeature = broker.createBooleanFeature(this, SECURE_PATH, false, false, "Secure", null);
        secureFeature.setFalseIcon(i18n.getImage("OnlineModule.nonSecureIcon"));
        secureFeature.setTrueIcon(i18n.getImage("OnlineModule.secureIcon"));
        secureFeature.setFalseText(i18n.getString(StringsProperties.ONLINEMODULE_NOTSECURE));
        secureFeature.setTrueText(i18n.getString(StringsProperties.ONLINEMODULE_SECURE));
        // Menu texts may carry ampersands, which removeAmpersands strips, so "&Fast" would show as
        // "Fast".
        connectionTypeFeature = broker.createStringFeature(this, CONNECTION_TYPE_PATH, false,
                i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONTYPE,
                        new Object[] { removeAmpersands(client.getConnectionClass().getMenuText()) }),
                null, null);
        monitorFeature = broker.createComponentFeature(this, MONITOR_PATH, monitor, "", "");
        signalStrengthFeature = broker.createStringFeature(this, SIGNAL_STRENGTH_PATH, false,
                i18n.getString(StringsProperties.ONLINEMODULE_SIGNALDISCONNECTED), null, null);

        // These features hold CompProv wrappers, so each panel comes from its Guice provider on
        // request.
        connectionPrefsFeature = broker.createComponentFeature(this, CONNECTION_PREFS_PATH, connectionPrefsProvider, "", "");
        leavingPrefsFeature = broker.createComponentFeature(this, LEAVING_PREFS_PATH, leavingPrefsProvider, "", "");
        proxyPrefsFeature = broker.createComponentFeature(this, PROXY_PREFS_PATH, proxyPrefsProvider, "", "");
        // The bandwidth panel is created here but not added to the broker; checkSpeed publishes it
        // and its buttons unpublish it.
        BandwidthPanel bandwithPanel = new BandwidthPanel();
        bandwidthSplashFeature = broker.createComponentFeature(this, "/online/bandwithPanel", bandwithPanel, "", "");

        // Join and leave are offered only when a url was known at setup time; later launch-link
        // joins go through the URI action instead.
        if (url != null)
        {
            broker.addFeature(joinFeature);
            broker.addFeature(leaveFeature);
        }
        broker.addFeature(joinURIFeature);
        joinURIFeature.setEnabled(true);

        broker.addFeature(secureFeature);
        broker.addFeature(connectionTypeFeature);
        broker.addFeature(monitorFeature);
        broker.addFeature(signalStrengthFeature);
        broker.addFeature(connectionPrefsFeature);
        broker.addFeature(leavingPrefsFeature);
        broker.addFeature(proxyPrefsFeature);
    }

    /**
     * Removes every ampersand; "&" has no special meaning in a regular expression, so it is
     * matched literally.
     */
    private String removeAmpersands(String text)
    {
        return text.replaceAll("&", "");
    }

    /**
     * Invoked by applications to cleanup GUI elements for this module.
     */
    public void cleanupUI()
    {
        // Removes the features registered in setupUI; join and leave are removed even when they
        // were never added.
        broker.removeFeature(joinFeature);
        broker.removeFeature(leaveFeature);
        broker.removeFeature(secureFeature);
        broker.removeFeature(connectionTypeFeature);
        broker.removeFeature(monitorFeature);
        broker.removeFeature(signalStrengthFeature);
        broker.removeFeature(connectionPrefsFeature);
        broker.removeFeature(leavingPrefsFeature);
        broker.removeFeature(proxyPrefsFeature);
    }

    /**
     * Registered when a join has to wait for loading; it joins once the loading status reports a
     * change.
     */
    LoadingStatusListener readyStateListener = new OnlineLoadingStatusListener();

    private class OnlineLoadingStatusListener implements LoadingStatusListener
    {
        public void onStatusChange(LoadingStatus statusSource, String entityName)
        {
            // Removing itself first makes it run once per registration; the join then still
            // depends on okToJoin, which the bandwidth panel's Cancel clears.
            loadingStatus.removeListener(this);
            joinFeature.setEnabled(true);
            if (okToJoin && url != null)
            {
                join();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dormelio.groupware.module.ClientModule#sessionStart()
     */
    public void sessionStart()
    {
        // When loading is already ready the module joins at once without a speed check; otherwise
        // the check may open the bandwidth panel and the join waits for the loading status to
        // change.
        if (loadingStatus.isReady())
        {
            joinFeature.setEnabled(true);
            if (okToJoin && url != null)
            {
                join();
            }
        }
        else
        {
            checkSpeed();
            loadingStatus.addListener(readyStateListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.module.ClientModule#sessionStop()
     */
    public void sessionStop()
    {
        // Stop can arrive before start has created the client, and a null client has nothing to
        // hang up.
        if (client == null)
        {
            // Event received prior to start.
            return;
        }
        if (client.isConnected())
        {
            // Removing this listener before hanging up keeps the disconnect out of
            // connectionStatusChanged, which would otherwise redial or report a lost connection.
            client.removeConnectionListener(this);
            client.hangup();
        }
    }

    /**
     * Redials after a drop or an accepted retry. For http and https the manager is asked again: no
     * answer falls back to a full join with the saved authenticator, a different session address
     * starts a full join to it, and an unchanged one redials the saved caller on a worker thread.
     */
    private void rejoin()
    {
        URLString sessionUrl;
        CallStatus status = null;
        final Caller[] callers = new Caller[1];
        String proto = url.getProtocol();

        if (proto.equals("http") || proto.equals("https"))
        {
            sessionUrl = getSessionUrl(url);
            if (sessionUrl == null)
            {
                // Passing reconnectAuth, when set, makes join treat this as a reconnect and reuse
                // the earlier credentials instead of building new ones.
                join(reconnectAuth, null, true);
                return;
            }
            if (!sessionUrl.equals(lastSessionUrl))
            {
                // A changed session address also renames conf before joining it.
                conf = new ConferenceName(sessionUrl.getName());
                join(reconnectAuth, sessionUrl, true);
                return;
            }
        }
        if (url != null)
        {
            ProxyUtils.setDestination(url.getHost(), url.getPort());
        }
        // The redial uses a clone of the saved caller in a one-element array, which the status
        // dialog receives as well.
        callers[0] = (Caller)reconnectCaller.clone();
        status = CallStatus.showStatus(parentProv.getDialogParent(),
                i18n.getString(StringsProperties.ONLINEMODULE_RECONNECTTITLE),
                lastSessionUrl, callers, client);

        // Both dialogs are re-parented to the status window so proxy or certificate prompts during
        // the redial appear over it.
        proxyAuthDlg.setParent(status);
        targetQuery.setParent(status);
        class RedialWorker implements Runnable
        {
            CallStatus status;

            public RedialWorker(CallStatus status)
            {
                this.status = status;
            }

            public void run()
            {
                logger.message("Online Module: Attempting Reconnect.");
                try
                {
                    client.redial(status, callers);
                    logger.message("Online Module: Reconnected.");
                }
                catch (Exception ex)
                {
                    logger.message("Online Module: Reconnect Failed.");
                    connectionFailed(ex, status, true);
                }
            }
        }
        // The redial runs on a worker thread; a failure goes back to connectionFailed as a
        // reconnect, which may call rejoin again.
        Thread worker = new WorkerThread(new RedialWorker(status));
        worker.start();
    }

    /**
     * Plain join with credentials from getAuthenticator and the configured url.
     */
    private void join()
    {
        join(null, null, true);
    }

    /**
     * Starts a call unless already connected. The reconnect argument is replaced by whether auth
     * was supplied, so only calls carrying an authenticator count as reconnects. Without a
     * sessionUrl, the configured url is resolved: http and https go through getSessionUrl and the
     * join is abandoned when that returns null, other schemes are dialled directly. With a
     * sessionUrl and no configured url, the sessionUrl becomes url.
     */
    void join(ClientAuthenticator auth, URLString sessionUrl, boolean reconnect)
    {
        CallStatus status;
        ClientAuthenticator authenticator = auth;
        if (client.isConnected())
        {
            return;
        }
        reconnect = (auth != null);
        // Both actions are disabled while the call runs; connection events or connectionFailed
        // enable them again.
        joinFeature.setEnabled(false);
        leaveFeature.setEnabled(false);

        if (auth == null)
        {
            authenticator = getAuthenticator();
        }
        // The listener is added before dialling so the connect event reaches
        // connectionStatusChanged.
        client.addConnectionListener(this);
        if (sessionUrl == null && this.url != null)
        {
            String proto = url.getProtocol();
            if (proto.equals("http") || proto.equals("https"))
            {
                URLString normalBase = getSessionUrl(this.url);
                if (normalBase == null)
                {
                    // Only join is re-enabled on this path; getSessionUrl has already shown its
                    // failure message.
                    joinFeature.setEnabled(true);
                    return;
                }
                sessionUrl = normalBase;
                conf = new ConferenceName(sessionUrl.getName());
            }
            else
            {
                sessionUrl = this.url;
            }
        }
        else if (this.url == null)
        {
            this.url = sessionUrl;
        }
        // The proxy destination is taken from the field url, which for http and https is the
        // manager address.
        ProxyUtils.setDestination(url.getHost(), url.getPort());

        // This first CallStatus is replaced by the one showStatus returns, which is the one the
        // worker updates.
        status = new CallStatus();
        status.setClient(client);
        // Callers come from the injected Callers on every join, whereas rejoin reuses the saved
        // caller.
        final Caller[] callers = callerProvider.getCallers();
        status = CallStatus.showStatus(parentProv.getDialogParent(),
                i18n.getString(StringsProperties.ONLINEMODULE_CONNECTTITLE),
                sessionUrl, callers, client);

        proxyAuthDlg.setParent(status);
        targetQuery.setParent(status);

        class CallWorker implements Runnable
        {
            URLString          url;
            Caller[]           callers;
            CallStatus         status;
            ClientAuthenticator auth;
            SSLTargetQuery     query;
            boolean            reconnect;

            public CallWorker(URLString url, Caller[] callers, CallStatus status, ClientAuthenticator auth,
                    SSLTargetQuery query, boolean reconnect)
            {
                this.url = url;
                this.callers = callers;
                this.status = status;
                this.auth = auth;
                this.query = query;
                this.reconnect = reconnect;
            }

            public void run()
            {
                try
                {
                    // The call first waits up to 10 s (BEST_CALL_TIMEOUT) and then up to 30 s
                    // overall (ANY_CALL_TIMEOUT). The caller, URL and authenticator are recorded
                    // only on success, because rejoin and automatic reconnect depend on them.
                    // The jinx client takes its own URLString form of the address.
                    reconnectCaller = client.call(new com.dormelio.util.URLString(url.toString()), callers,
                            BEST_CALL_TIMEOUT, ANY_CALL_TIMEOUT, status, auth, query);
                    lastSessionUrl = url;
                    reconnectAuth = auth;
                }
                catch (Exception ex)
                {
                    // The worker's own reconnect flag is passed on, so a first join offers join
                    // again and a reconnect offers rejoin.
                    connectionFailed(ex, this.status, reconnect);
                }
            }
        }

        // The worker receives its own references to the session URL, callers, status window,
        // authenticator and SSL target dialog.
        Thread worker = new WorkerThread(new CallWorker(sessionUrl, callers, status, authenticator, targetQuery, reconnect));
        worker.start();
    }

    /**
     * Builds an authenticator from user and auth when both are set; otherwise returns one built
     * from fixed values.
     */
    private ClientAuthenticator getAuthenticator()
    {
        if (user != null && auth != null)
        {
            return new SimpleClientAuthenticator(user, auth);
        }
        else
            return new SimpleClientAuthenticator("Gemini", "test");
    }

    /**
     * The two-argument form treats every failure as a reconnect.
     */
    void connectionFailed(Exception ex, CallStatus status)
    {
        connectionFailed(ex, status, true);
    }

    /**
     * Reports a failed call and decides on a retry, aborting the proxy credential dialog first.
     * While content capture runs no dialog is shown and the answer is forced to 0, so the module
     * retries on its own; otherwise the user answers a confirm dialog. Answer 0 calls rejoin for a
     * reconnect and join otherwise; any other answer drops the saved caller and restores the
     * disconnected feature state.
     */
    void connectionFailed(Exception ex, CallStatus status, boolean reconnect)
    {
        String query = i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONFAILEDQUERY, new Object[] { ex.getMessage() });
        proxyAuthDlg.abort();
        int answer;

        if (!contentCapture.isCapturingData())
        {
            String title;
            if (reconnect)
            {
                title = i18n.getString(StringsProperties.ONLINEMODULE_RECONNECTIONFAILEDTITLE);
            }
            else
            {
                title = i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONFAILEDTITLE);
            }

            // The status window receives a call-status event of -1 before the question and is
            // hidden once the user has answered.
            status.callStatusChanged(new CallStatusEvent(this, -1));
            answer = ModalDialog.showConfirmDialog(parentProv.getDialogParent(),
                    query, title, 2, 0);
            status.hide();
        }
        else
        {
            answer = 0;
        }
        if (answer == 0)
        {
            if (reconnect)
            {
                rejoin();
            }
            else
            {
                join();
            }
        }
        else
        {
            reconnectCaller = null;
            joinFeature.setEnabled(true);
            leaveFeature.setEnabled(false);
        }
    }

    /**
     * False before start, while client is still null.
     */
    boolean isConnected()
    {
        return (client != null && client.isConnected());
    }

    /**
     * Hangs up after optional confirmation, then always returns the features to the disconnected
     * state. With confirmation the stakeholder query decides: -1 refuses, 0 asks the user, and 1
     * leaves without asking. Returns false only on refusal, and true even when nothing was
     * connected.
     */
    boolean leave(boolean confirmWithUser)
    {
        if (client.isConnected())
        {
            if (confirmWithUser)
            {
                switch (doDisconnectQuery())
                {
                    case -1:
                        return false;

                    case 0:
                        if (!userOkaysLeavingConnection())
                        {
                            return false;
                        }
                        break;

                    default:
                        break;
                }
            }

            // Removing this listener first keeps the hang-up from being handled as a dropped
            // connection.
            client.removeConnectionListener(this);
            client.hangup();
        }
        joinFeature.setEnabled(true);
        leaveFeature.setEnabled(false);
        secureFeature.setValue(false);
        secureFeature.setDescription(null);
        return true;
    }

    /**
     * Returns true without a dialog when dontAskStatus is set; otherwise shows the question with a
     * check box beneath it and returns true only for answer 0.
     */
    private boolean userOkaysLeavingConnection()
    {
        if (dontAskStatus)
        {
            return true;
        }

        BorderLayout layout = new BorderLayout();
        final JPanel panel = new JPanel(layout);

        final JCheckBox dontAskAgainCheckBox = new JCheckBox(i18n.getString(StringsProperties.ONLINEMODULE_DONTASKMETHISAGAIN));
        dontAskAgainCheckBox.setSelected(dontAskStatus);
        panel.add(dontAskAgainCheckBox, BorderLayout.SOUTH);

        // Any toggle of the box sets dontAskStatus and stores confirm-leaving as false at once,
        // whatever the answer to the dialog.
        dontAskAgainCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                dontAskStatus = true;
                String pName = getPrefix() + PREF_CONFIRM_LEAVING;
                preferences.setSetting(pName, false);
            }

        });

        JLabel content = new JLabel();
        content.setText(i18n.getString(StringsProperties.ONLINEMODULE_LEAVECONFIRMQUERY, new Object[] { sessionDesc }));
        content.setBackground(UIManager.getColor("Label.background"));
        content.setFocusable(false);
        content.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
        panel.add(content, BorderLayout.CENTER);

        int answer = ModalDialog.showConfirmDialog(parentProv.getDialogParent(), panel,
                i18n.getString(StringsProperties.ONLINEMODULE_LEAVECONFIRMTITLE),
                2, 3);
        return (answer == 0);

    }

    /**
     * Forwards events for the two watched preference keys to preferenceChange.
     */
    private class PreferenceChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            preferenceChange(e);
        }

    }

    private PropertyChangeListener prefsListener = new PreferenceChangeListener();

    /**
     * Applies preference changes made elsewhere. A connection class is looked up as a class name
     * first and then as an integer bandwidth; an unknown value is ignored, and the client and
     * label change only when the class differs from the current one. The confirm-leaving value is
     * inverted into dontAskStatus, with DEFAULT_CONFIRM_LEAVING as fallback.
     */
    private void preferenceChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.equals(getPrefix() + PREF_CONNECTION_CLASS))
        {
            String which = Preferences.stringValue(e.getNewValue(), null);

            if (which != null)
            {
                ConnectionClass cls = ConnectionClass.getConnectionClass(which);
                if (cls == null)
                {
                    try
                    {
                        // A value that is neither a known name nor an integer throws here and is
                        // swallowed, leaving cls null.
                        int bandwidth = Integer.parseInt(which);
                        cls = ConnectionClass.getConnectionClass(bandwidth);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // The client check covers events that come in before start.
                if (cls != null && client != null && cls != client.getConnectionClass())
                {
                    client.setConnectionClass(cls);
                    if (connectionTypeFeature != null)
                    {
                        connectionTypeFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONTYPE,
                                new Object[] { removeAmpersands(cls.getMenuText()) }));
                    }
                }
            }
        }
        if (prop.equals(getPrefix() + PREF_CONFIRM_LEAVING))
        {
            boolean confirmLeavingPreference = Preferences.booleanValue(e.getNewValue(), DEFAULT_CONFIRM_LEAVING);
            dontAskStatus = !confirmLeavingPreference;
        }
    }

    private class LabelChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            labelChange(e);
        }

    }

    private PropertyChangeListener labelsListener = new LabelChangeListener();

    /**
     * The lower-case session label updates feature descriptions, the capitalised one updates menu
     * names, and the moderator label is kept for the removed-from-session message; null values are
     * ignored.
     */
    private void labelChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.equals("Label.session"))
        {
            Object value = e.getNewValue();
            if (value != null)
            {
                sessionDesc = (String)value;
                joinFeature.setDescription(i18n.getString(StringsProperties.ONLINEMODULE_JOINBTNTIP, new Object[] { sessionDesc }));
                leaveFeature.setDescription(i18n.getString(StringsProperties.ONLINEMODULE_LEAVEBTNTIP, new Object[] { sessionDesc }));
            }
        }
        else if (prop.equals("Label.Session"))
        {
            Object value = e.getNewValue();
            if (value != null)
            {
                sessionTitle = (String)value;
                joinFeature.setName(i18n.getString(StringsProperties.ONLINEMODULE_JOINMENU, new Object[] { sessionTitle }));
                leaveFeature.setName(i18n.getString(StringsProperties.ONLINEMODULE_LEAVEMENU, new Object[] { sessionTitle }));
            }
        }
        else if (prop.equals("Label.moderator"))
        {
            Object value = e.getNewValue();
            if (value != null)
            {
                moderatorLabel = (String)value;
            }
        }
    }

    /**
     * Writes the local address as dotted decimal and the inverse of dontAskStatus; when the local
     * host cannot be resolved the address is skipped silently.
     */
    private void savePreferences(String prefix, Preferences preferences)
    {
        String pName;
        pName = prefix + PREF_LAST_IP;
        try
        {
            InetAddress ip = InetAddress.getLocalHost();
            byte[] addr = ip.getAddress();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < addr.length; i++)
            {
                int comp = addr[i];
                if (buf.length() > 0)
                {
                    buf.append('.');
                }
                comp &= 0xff;
                buf.append(comp);
            }
            preferences.setSetting(pName, buf.toString());
        }
        catch (IOException ex)
        {
        }
        // Uses getPrefix rather than the prefix argument; called from detach both hold the same
        // field value.
        pName = getPrefix() + PREF_CONFIRM_LEAVING;
        preferences.setSetting(pName, !dontAskStatus);
    }

    /**
     * Restores module state from preferences and applies the proxy setting. The connection class
     * comes from this module's key, or else from the older key, which is then cleared; it is
     * parsed as a name and then as an integer bandwidth, and without a valid value BROADBAND is
     * used and its bandwidth stored. It also defaults the prompt mode, rebuilds lastIP and sets
     * dontAskStatus.
     */
    private void loadPreferences(String prefix, Preferences preferences)
    {
        String pName;
        String which;
        ConnectionClass cls = null;
        boolean hasConnectionClass = false;

        which = null;
        pName = prefix + PREF_CONNECTION_CLASS;
        which = preferences.getSetting(pName);
        if (which == null)
        {
            // Fall back to the legacy setting name and clear it
            String pName2 = "vclass.connectionClass";
            which = preferences.getSetting(pName2);
            if (which != null)
            {
                preferences.clearSetting(pName2);
            }
        }
        if (which != null)
        {
            hasConnectionClass = true;
            // A stored class clears firstConnection and allows lastIP to be seeded from the
            // current address below.
            firstConnection = false;
            cls = ConnectionClass.getConnectionClass(which);
            if (cls == null)
            {
                try
                {
                    int bandwidth = Integer.parseInt(which);
                    cls = ConnectionClass.getConnectionClass(bandwidth);
                }
                catch (Exception ex)
                {
                }
            }
        }
        if (cls == null)
        {
            cls = DEFAULT_SPEED;
            // Writes to pName, which is still this module's key even when the value came from the
            // older key.
            preferences.setSetting(pName, cls.getBaseBandwidth());
        }
        client.setConnectionClass(cls);

        // Default the speed prompt setting
        pName = prefix + PREF_SPEED_PROMPT;
        which = preferences.getSetting(pName);
        if (which == null)
        {
            preferences.setSetting(pName, DEFAULT_PROMPT);
        }

        pName = prefix + PREF_LAST_IP;
        which = preferences.getSetting(pName);
        if (which != null)
        {
            StringTokenizer parser = new StringTokenizer(which, ".");
            byte[] addr = new byte[4];
            int len = 0;

            while (parser.hasMoreTokens())
            {
                String token = parser.nextToken();
                int value = Integer.parseInt(token);
                if (len == addr.length)
                {
                    byte[] newAddr = new byte[len * 2];
                    for (int i = 0; i < len; i++)
                    {
                        newAddr[i] = addr[i];
                    }
                    addr = newAddr;
                }
                // The cast keeps the low 8 bits, so 192 is stored as -64, the same form getAddress
                // returns.
                addr[len++] = (byte)value;
            }
            if (len != addr.length)
            {
                byte[] newAddr = new byte[len];
                for (int i = 0; i < len; i++)
                {
                    newAddr[i] = addr[i];
                }
                addr = newAddr;
            }
            lastIP = addr;
        }
        else if (hasConnectionClass)
        {
            // With no saved address but a known class, the current address is taken as the last
            // one, so IP mode does not prompt on this address; if resolution fails lastIP stays
            // null and the next IP check prompts.
            try
            {
                InetAddress ip = InetAddress.getLocalHost();
                lastIP = ip.getAddress();
            }
            catch (IOException ex)
            {
                lastIP = null;
            }
        }

        pName = prefix + PREF_CONFIRM_LEAVING;
        boolean confirmLeavingPreference = preferences.getBooleanSetting(pName, DEFAULT_CONFIRM_LEAVING);
        dontAskStatus = !confirmLeavingPreference;

        // Apply any optional proxy override specified in preferences
        String proxyOverride = preferences.getSetting("classroom.proxy");
        // A classroom.proxy value is parsed as a URL and applied, and one that fails to parse or
        // apply is only logged; with no setting, null is passed to applyProxy.
        if (proxyOverride != null)
        {
            try
            {
                URLString proxyUrl = new URLString(proxyOverride);
                ProxyUtils.applyProxy(proxyUrl);
            }
            catch (Throwable t)
            {
                logger.error(this, "loadPreferences", "Invalid proxy preference: '" + proxyOverride + "' - " + t);
            }
        }
        else
        {
            ProxyUtils.applyProxy(null);
        }
    }

    /**
     * Joins at once when no prompt is needed; otherwise the ready-state listener joins when the
     * loading status next reports a change, after the bandwidth panel's OK or Cancel.
     */
    private void checkSpeedAndJoin()
    {
        // Once the prompt is shown, the join waits for its OK (or Cancel).
        if (!checkSpeed())
        {
            join();
        }
        else
        {
            loadingStatus.addListener(readyStateListener);
        }
    }

    /**
     * Decides whether to show the bandwidth prompt: no setting or ALWAYS_CMD asks; IP_CMD asks
     * when the local address differs from lastIP or cannot be resolved; NEVER_CMD and unknown
     * values skip it. Asking increments the loading status and publishes the panel, and the
     * panel's OK or Cancel decrements and unpublishes it.
     */
    private boolean checkSpeed()
    {
        String cmd = null;
        cmd = preferences.getSetting(getPrefix() + PREF_SPEED_PROMPT);
        boolean ask = false;

        if (cmd == null)
        {
            ask = true;
        }
        else if (cmd.equals(ALWAYS_CMD))
        {
            ask = true;
        }
        else if (cmd.equals(IP_CMD))
        {
            try
            {
                InetAddress ip = InetAddress.getLocalHost();
                byte[] curIP = ip.getAddress();
                // Arrays.equals treats a null lastIP as different from any real address, so a
                // missing record prompts.
                if (!Arrays.equals(lastIP, curIP))
                {
                    // Recording the new address means the next check on that same address does not
                    // prompt again.
                    lastIP = curIP;
                    ask = true;
                }
            }
            catch (UnknownHostException ex)
            {
                ask = true;
            }
        }
        if (ask)
        {
            loadingStatus.increment();
            broker.setFeaturePublished(bandwidthSplashFeature, true);
        }
        return ask;
    }

    /**
     * Resolves a manager URL to a session URL by reading the first line of its response; a
     * connection that is not HTTP counts as status 200. On any failure it shows a self-closing
     * message and returns lastSessionUrl when one exists, else null.
     */
    private URLString getSessionUrl(URLString mgrUrlStr)
    {
        URLString sessionUrl = null;
        URL mgrUrl;
        InputStream istr;
        String msg;
        String fail;
        String warn;
        String response;
        String title;
        String line;

        try
        {
            mgrUrl = new URL(mgrUrlStr.toString());
            istr = null;
            msg = null;
            fail = null;
            warn = null;
            response = null;
            line = null;
        }
        catch (MalformedURLException mux)
        {
            logger.exception(this, "getSessionUrl", mux, true);
            return null;
        }

        try
        {
            URLConnection connection = mgrUrl.openConnection();
            // The Content-Encoding header is used as the charset name; a name Java does not
            // support falls back to the platform default.
            String enc = connection.getContentEncoding();
            int code = HttpURLConnection.HTTP_OK;
            String msg2 = null;

            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection)connection;
                code = httpConnection.getResponseCode();
                msg2 = httpConnection.getResponseMessage();
            }
            if (code == HttpURLConnection.HTTP_OK)
            {
                istr = connection.getInputStream();

                InputStreamReader reader;
                try
                {
                    if (enc != null)
                    {
                        reader = new InputStreamReader(istr, enc);
                    }
                    else
                    {
                        reader = new InputStreamReader(istr);
                    }
                }
                catch (UnsupportedEncodingException uex)
                {
                    reader = new InputStreamReader(istr);
                }
                BufferedReader buf = new BufferedReader(reader);
                // Only the first line counts; it must parse as a URLString, otherwise the
                // MalformedURLException branch reports that line.
                line = buf.readLine();
                sessionUrl = new URLString(line);
            }
            else
            {
                // Combines the status code and message, so 404 with "Not Found" gives "404 Not
                // Found".
                response = code + " " + msg2;
                warn = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDWARN, new Object[] { response });
                fail = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDFAIL, new Object[] { response });
            }
        }
        catch (MalformedURLException mux)
        {
            warn = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTRESPONSEBADURLWARN, new Object[] { line });
            fail = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTRESPONSEBADURLFAIL, new Object[] { line });
        }
        catch (IOException iox)
        {
            warn = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDWARN, new Object[] { iox.toString() });
            fail = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDFAIL, new Object[] { iox.toString() });
        }
        finally
        {
            // Closes only a stream that was opened; errors on close are ignored.
            if (istr != null)
            {
                try
                {
                    istr.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
        // The warn text applies when falling back to lastSessionUrl and the fail text when nothing
        // is left, so a failed lookup does not stop a redial to a known session.
        if (sessionUrl == null)
        {
            if (lastSessionUrl != null)
            {
                sessionUrl = lastSessionUrl;
                msg = warn;
                title = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTFALLBACKTITLE);
            }
            else
            {
                msg = fail;
                title = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTERRORTITLE);
            }
            // The message closes on its own after WARN_TIMEOUT, that is 5 s.
            ModalDialog.showMessageDialogTimeout(WARN_TIMEOUT, parentProv.getDialogParent(), msg, title, 2);
        }

        return sessionUrl;
    }

    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Also serves as the provider name in the quit check.
     */
    public String getTitle()
    {
        return i18n.getString(StringsProperties.ONLINEMODULE_TITLE);
    }

    public Icon getIcon()
    {
        return i18n.getIcon(StringsProperties.ONLINEMODULE_ICON);
    }

    /**
     * Splash panel asking for the connection speed. The combo lists every ConnectionClass by
     * toString and preselects the client's current class; OK stores a changed class by its base
     * bandwidth, sets the prompt to NEVER_CMD when the box is ticked and ends the prompt; Cancel
     * forbids joining and shuts the application down.
     */
    private class BandwidthPanel extends JPanel
    {
        public BandwidthPanel()
        {
            setLayout(new GridBagLayout());
            setOpaque(false);
            setPreferredSize(new Dimension(150, 150));
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            setAlignmentX(LEFT_ALIGNMENT);

            String prompt = i18n.getString(StringsProperties.ONLINEMODULE_SPEEDPROMPT);

            final JLabel label = new JLabel(prompt);
            label.setOpaque(false);
            label.setFont(UIManager.getFont("Splash.fontLabel"));
            label.setForeground(UIManager.getColor("Splash.fontLabel_color"));
            final JComboBox spd = new JComboBox<String>();

            for (int i = 0; i < ConnectionClass.values.length; i++)
            {
                ConnectionClass cls = ConnectionClass.values[i];
                String nm = cls.toString();
                spd.addItem(nm);
                if (cls == client.getConnectionClass())
                {
                    spd.setSelectedItem(nm);
                }
            }
            final JCheckBox dontAsk = new JCheckBox();
            dontAsk.setText(i18n.getString(StringsProperties.ONLINEMODULE_DONTASK));
            dontAsk.setSelected(false);
            dontAsk.setOpaque(false);
            dontAsk.setFont(UIManager.getFont("Splash.fontLabel"));
            dontAsk.setForeground(UIManager.getColor("Splash.fontLabel_color"));

            final JPanel buttonPanel = new JPanel();
            buttonPanel.setOpaque(false);

            JButton ok = new JButton(i18n.getString(StringsProperties.ONLINEMODULE_BANDWIDTHPANEL_OKBUTTON));
            JButton cancel = new JButton(i18n.getString(StringsProperties.ONLINEMODULE_BANDWIDTHPANEL_CANCELBUTTON));

            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent)
                {
                    String sel = (String)spd.getSelectedItem();

                    // The class is looked up from the selected text, which is the toString text
                    // added to the combo.
                    ConnectionClass cls = ConnectionClass.getConnectionClass(sel);
                    if (cls != client.getConnectionClass())
                    {
                        // Stored as a base-bandwidth number, the form that loadPreferences and
                        // preferenceChange accept through their integer fallback.
                        preferences.setSetting(getPrefix() + PREF_CONNECTION_CLASS, Integer.toString(cls.getBaseBandwidth()));
                        client.setConnectionClass(cls);
                    }
                    if (dontAsk.isSelected())
                    {
                        preferences.setSetting(getPrefix() + PREF_SPEED_PROMPT, NEVER_CMD);
                    }
                    // Close the bandwidth panel
                    broker.setFeaturePublished(bandwidthSplashFeature, false);
                    // Balances the increment checkSpeed made before publishing the panel.
                    loadingStatus.decrement();
                }
            });

            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent)
                {
                    // Cleared before the panel closes, so the ready-state listener, if it fires,
                    // skips the join.
                    okToJoin = false;
                    // Close the bandwidth panel
                    broker.setFeaturePublished(bandwidthSplashFeature, false);
                    loadingStatus.decrement();
                    application.doShutdown();
                }
            });

            buttonPanel.add(cancel);
            buttonPanel.add(ok);

            // Rows 0 to 3 stack the label, combo, check box and buttons in one column, each
            // stretched horizontally.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            add(label, c);
            c.gridx = 0;
            c.gridy = 1;
            add(spd, c);
            c.gridx = 0;
            c.gridy = 2;
            add(dontAsk, c);
            c.gridx = 0;
            c.gridy = 3;
            add(buttonPanel, c);
        }
    }

    /**
     * Publishes a quit check through IMPS. Quitting is allowed when not connected. When leave is
     * enabled its action runs, with the same confirmation as the leave button, and its success
     * decides; otherwise the answer follows whether join is enabled, and it is false when no join
     * feature exists.
     */
    private void setQuitQueryAPI()
    {
        QuitQueryAPI quitQueryAPI = new QuitQueryAPI() {
            public boolean canQuit()
            {
                if (!isConnected())
                {
                    return true;
                }
                if (leaveFeature != null && leaveFeature.isEnabled())
                {
                    ActionFeatureStatus status = leaveFeature.fireActionFeatureListeners();
                    return status.isSuccessful();
                }
                if (joinFeature != null)
                {
                    return joinFeature.isEnabled();
                }
                return false;
            }

            public String getProvider()
            {
                return getTitle();
            }

            public byte getTier()
            {
                return IMPS_TIER_FULL;
            }
        };
        imps.provideAPI(QuitQueryAPI.class, quitQueryAPI);
    }

}
