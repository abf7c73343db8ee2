/*
 * Connects a client to the session's teleconference bridge. It publishes a TelephonyAPI view
 * backed by client-list properties, offers chair-only menu actions, and exchanges commands with
 * the telephony service over a dedicated channel. attach() acquires the channel and registers the
 * property listeners. onChannelData decodes inbound messages into events on a
 * TelephonyStateMachine, whose listeners hand dialog work to swingRunner. Outbound commands are
 * TelephonyMessage objects pushed into the channel by sendMessageToService. The client list,
 * isOriginator and bridgeParticipantId are shared across these paths, and the last is filled from
 * audio-mode changes and read by the volume actions.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.telephony.TelephonyMessage;
import com.dormelio.groupware.telephony.TelephonyProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.ProgressDialog;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StateMachine;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@Singleton
public class TelephonyModule extends AbstractClientModule implements ModulePublisherInfo, ActionListener,
        ChannelListener, PropertyChangeListener, ChannelDataListener,
        ActionFeatureListener {

    /**
     * Mapping of API property names to available protocol property names.
     */
    private final static Map<String, String> propMap = new TreeMap<>();

    /**
     * Mapping of protocol property names to corresponding API property names.
     */
    private final static Map<String, String> revMap = new TreeMap<>();

    /**
     * State-machine listeners post every dialog action through this runner instead of running it
     * on the thread that applied the state event.
     */
    private SwingRunner swingRunner;

    /**
     * I18N reference for localized labels
     */
    private static I18n i18n;

    /**
     * The same text is used as the channel name in attach and as the provider name reported by
     * TelephonyIMPS.
     */
    public static final String MODULE_NAME = "telephony";

    /**
     * Binds the named property from the telephony API to an available protocol
     * property name.
     *
     * @param apiProp the property name in the API
     * @param protoProp the corresponding protocol property name
     */
    private static void bindProperties(String apiProp, String protoProp) {
        // The two maps stay inverses of each other as long as each API name and protocol name is
        // bound only once. Only the static initializer calls this.
        propMap.put(apiProp, protoProp);
        revMap.put(protoProp, apiProp);
    }

    private Frame parent = null;
    /**
     * Both fields are set in attach and cleared in detach, and many methods treat a null clients
     * as "not attached" and return a default.
     */
    private Client client = null;
    private ClientList clients = null;
    private Channel channel = null;
    /**
     * A new instance is created and published through imps on each attach. updateUI,
     * actionPerformed and TimeMonitor read it.
     */
    private TelephonyIMPS telImps = null;
    /**
     * Registered on the client list in attach, so it sees the accrued-time and time-limit
     * properties as they change.
     */
    private TimeMonitor tMonitor = new TimeMonitor();
    private ChairProtocol chairProtocol;
    private Imps imps;

    /**
     * Created lazily by the first doSetUp call and reused by every later setup dialog.
     */
    private TelephonyConnectionController controller = null;
    private TelephonyStateMachine stateMachine = new TelephonyStateMachine();

    /**
     * Non-null only while the connection progress dialog is open. Every path that hides it also
     * sets it to null, so the next connect attempt builds a fresh dialog.
     */
    private ProgressDialog connectionProgressDialog = null;
    private ConnectionDialogs connectionDialogs = new ConnectionDialogs();
    /**
     * Holds the most recently opened setup dialog, so it can be hidden when a new one opens or
     * when this client loses the chair role.
     */
    private TeleconferenceSetupDialog setupDialog = null;

    /**
     * True from the moment this client sends CONNECT or RECONNECT until the confirmation step, a
     * cancel, a remote disconnect or a return to idle. Only the originator is asked to confirm a
     * new connection.
     */
    private boolean isOriginator = false;

    /**
     * Kept in fields so the exact instances registered in registerStateListeners can be removed
     * again in removeStateListeners.
     */
    private StateMachine.StateMachineEventListener idleConnectStateListener;
    private StateMachine.StateMachineStateListener idleRemoteDisconnectListener;
    private StateMachine.StateMachineStateListener idleStateListener;
    private StateMachine.StateMachineStateListener connectProgressConnectSucceedListener;
    private StateMachine.StateMachineStateListener connectProgressFailedListener;
    private StateMachine.StateMachineEventListener disconnectQueryConnectionStatusListener;

    private ClientProvider clientProvider;
    /**
     * The seven menu features are created in createFeatures during setupUI and read by updateUI
     * and actionPerformed.
     */
    private ActionFeature setupMenuFeature;
    private FeatureBroker broker;
    private ActionFeature connectMenuFeature;
    private ActionFeature announceMenuFeature;
    private ActionFeature volUpToMenuFeature;
    private ActionFeature volUpFromMenuFeature;
    private ActionFeature volDownToMenuFeature;
    private ActionFeature volDownFromMenuFeature;

    private ConferencingEngine confEngine;

    /**
     * These providers are handed to the conferencing engine in start().
     */
    private Provider<ConfigureTeleconferenceCmd> confTelCmdProvider;
    private Provider<ConnectTeleconferenceCmd> connectTelCmdProvider;
    private Provider<DisconnectTeleconferenceCmd> discTelCmdProvider;

    private CRSession session;
    /**
     * Sentinel value for "no bridge known". While bridgeParticipantId holds it, the volume-from
     * actions do nothing.
     */
    public static final short UNDEFINED_BRIDGE_PARTICIPANT_ID = -1;
    /**
     * Written by TelephonyAnnotationProvider whenever any client's audio mode becomes 3. It is
     * reset to the sentinel only when that same client moves to a mode other than 2 or 3.
     */
    private short bridgeParticipantId = UNDEFINED_BRIDGE_PARTICIPANT_ID;

    static {
        // Only these nine API names resolve through TelephonyIMPS.getProperty. Other protocol
        // properties, such as Telephony.sessionTelephone or Telephony.sessionSIP, are read
        // straight from the client list.
        bindProperties("TelephonyAPI.mode", "Telephony.mode");
        bindProperties("TelephonyAPI.connected", "Telephony.connectionState");
        bindProperties("TelephonyAPI.accruedTime", "Telephony.accruedTime");
        bindProperties("TelephonyAPI.timeLimit", "Telephony.timeLimit");
        bindProperties("TelephonyAPI.audioMode", "Telephony.audioMode");
        bindProperties("TelephonyAPI.participantTelephone", "Telephony.participantTelephone");
        bindProperties("TelephonyAPI.participantPIN", "Telephony.participantPIN");
        bindProperties("TelephonyAPI.moderatorTelephone", "Telephony.moderatorTelephone");
        bindProperties("TelephonyAPI.moderatorPIN", "Telephony.moderatorPIN");
        i18n = I18n.create(TelephonyModule.class);
    }

    /**
     * Turns on state tracing from the flag, then builds the state listener objects. Registering
     * them with the state machine waits until attach.
     */
    public TelephonyModule() {
        super();
        setStateTracing();
        createStateListeners();
    }

    @Inject
    protected void initVersionManager(ComponentRegistrar cr) {
        cr.registerComponent(this);
    }

    @Inject
    public void initSwingRunner(SwingRunner swingRunner) {
        this.swingRunner = swingRunner;
    }

    @Inject
    public void initClientProvider(ClientProvider cp) {
        clientProvider = cp;
    }

    @Inject
    public void initImps(Imps imps) {
        this.imps = imps;
    }

    @Inject
    public void initFeatureBroker(FeatureBroker broker) {
        this.broker = broker;
    }

    @Inject
    public void initConferencingEngine(ConferencingEngine ce) {
        confEngine = ce;
    }

    /**
     * Stores the provider for ConfigureTeleconferenceCmd, which start() registers with the
     * conferencing engine.
     */
    @Inject
    public void initPauseCmdProvider(Provider<ConfigureTeleconferenceCmd> cmd) {
        confTelCmdProvider = cmd;
    }

    @Inject
    public void initConnecTelCmdProvider(Provider<ConnectTeleconferenceCmd> cmd) {
        connectTelCmdProvider = cmd;
    }

    @Inject
    public void initDiscTelCmdProvider(Provider<DisconnectTeleconferenceCmd> cmd) {
        discTelCmdProvider = cmd;
    }

    @Inject
    protected void initSession(CRSession session) {
        this.session = session;
    }

    @Inject
    protected void initChairProtocol(ChairProtocol proto) {
        this.chairProtocol = proto;
    }
    public String getNameOfModule() {
        return MODULE_NAME;
    }

    public String getDisplayNameOfModule() {
        return i18n.getString(StringsProperties.TELEPHONYMODULE_TITLE);
    }

    public Icon getModuleIcon() {
        return i18n.getIcon("TelephonyModule.icon");
    }

    /**
     * Reads the session-wide Telephony.connectionState. It returns 1 when detached or when the
     * property is absent, and isDisconnected and updateUI read 1 as "disconnected".
     */
    int getProtocolState() {
        if (clients == null) {
            return 1;
        } else {
            return clients.getProperty("Telephony.connectionState", 1);
        }
    }

    ClientList getClientList() {
        return clients;
    }

    /**
     * Available only while attached and while Telephony.mode is non-zero.
     */
    boolean isSessionTeleconferencingAvailable() {
        return telImps != null && telImps.isEnabled();
    }

    /**
     * Set up room settings after requesting for admission as teleconference bridge
     *
     * @param participantPhone eluminate telephone number for bridge room
     * @param participantPIN eluminate Participant PIN for bridge room
     * @param moderatorPhone eluminate telephone number for bridge room
     * @param moderatorPIN eluminate moderator PIN for bridge room
     * @param sessionPhone internal telephone number for bridge room
     * @param sessionSIP SIP URI for bridge room
     * @param sessionPIN eluminate Participant PIN for bridge room
     */
    void setUpSessionTeleconference(String participantPhone, String participantPIN, String moderatorPhone, String moderatorPIN,
                                    String sessionPhone, String sessionSIP, String sessionPIN) {
        // When detached the values are silently dropped. Otherwise the seven strings become
        // session-wide client-list properties, which isSessionTeleconferenceSetUp and the progress
        // dialog read later.
        if (clients == null) {
            return;
        }

        clients.setProperty("Telephony.participantTelephone", participantPhone);
        clients.setProperty("Telephony.moderatorTelephone", moderatorPhone);
        clients.setProperty("Telephony.sessionTelephone", sessionPhone);
        clients.setProperty("Telephony.sessionPIN", sessionPIN);
        clients.setProperty("Telephony.participantPIN", participantPIN);
        clients.setProperty("Telephony.moderatorPIN", moderatorPIN);
        clients.setProperty("Telephony.sessionSIP", sessionSIP);
    }

    boolean isSessionTeleconferenceSetUp() {
        if (clients == null) {
            return false;
        }

        // Set up when either a PSTN number or a SIP URI is present
        String tel = clients.getProperty("Telephony.sessionTelephone", "");
        String sip = clients.getProperty("Telephony.sessionSIP", "");
        // Either non-empty value is enough: for example tel "" and sip "sip:room" gives true,
        // while both empty or absent gives false.
        return ((tel != null && !"".equals(tel)) || (sip != null && !"".equals(sip)));
    }

    /**
     * Recomputes the enabled state, labels and published state of all seven menu features from
     * current session state. Property and channel listeners call it after each relevant change,
     * and it does nothing while detached. Example: a live chair in mode 1 with state 1 and no
     * session phone or SIP gets showUI true, setup enabled, connect disabled because nothing is
     * set up yet, and announce and volume disabled because not connected.
     */
    public void updateUI() {
        if (clients == null) {
            return;
        }

        boolean amChair = chairProtocol.amChair(clients);
        // During playback isLive is false, which turns off and unpublishes every telephony action.
        boolean isLive = client != null && !client.isPlayback();
        boolean isEnabled = telImps == null ? false : telImps.isEnabled();
        boolean isConnected = telImps == null ? false : telImps.isConnected();
        int state = getProtocolState();
        boolean isSetUp = isSessionTeleconferenceSetUp();
        boolean isDisconnected = (state == 1);
        String sessionTitleLabel = JinxServerProps.get(clients, "Label.Session");
        // showUI requires all three conditions, and every feature's enabled and published state is
        // gated on it.
        boolean showUI = isEnabled && amChair && isLive;

        if (com.dormelio.groupware.telephony.TelephonyFlags.UPDATE_UI.show()) {
            LogSupport.message(this, "updateUI", "chair=" + amChair
                                                 + " isLive=" + isLive
                                                 + " isEnabled=" + isEnabled
                                                 + " isConnected=" + isConnected
                                                 + " isDisconnected=" + isDisconnected
                                                 + " isSetUp=" + isSetUp
                                                 + " showUI=" + showUI);
        }

        setupMenuFeature.setEnabled(showUI);
        // The toggle works either to disconnect, when any state other than 1 is reported, or to
        // connect, when a session phone or SIP is set up.
        connectMenuFeature.setEnabled(showUI && (!isDisconnected || isSetUp));
        announceMenuFeature.setEnabled(showUI && isConnected);
        volUpToMenuFeature.setEnabled(showUI && isConnected);
        volDownToMenuFeature.setEnabled(showUI && isConnected);
        volUpFromMenuFeature.setEnabled(showUI && isConnected);
        volDownFromMenuFeature.setEnabled(showUI && isConnected);

        // Any state other than 1, including intermediate connecting states, labels the toggle as
        // disconnect. Both labels embed the session title label.
        connectMenuFeature.setName(!isDisconnected
                ? i18n.getString(StringsProperties.TELEPHONYMODULE_DISCONNECTMENUITEM, new Object[]{sessionTitleLabel})
                : i18n.getString(StringsProperties.TELEPHONYMODULE_CONNECTMENUITEM, new Object[]{sessionTitleLabel}));
        announceMenuFeature.setName(i18n.getString(StringsProperties.TELEPHONYMODULE_ANNOUNCEMENUITEM,
                new Object[]{sessionTitleLabel}));

        // Setup and connect items are not published in telephony mode 2
        if (telImps.getTelephonyMode() != 2) {
            broker.setFeaturePublished(setupMenuFeature, showUI);
            broker.setFeaturePublished(connectMenuFeature, showUI);
        }

        // Announce and the four volume actions are published according to showUI in every mode,
        // unlike setup and connect.
        broker.setFeaturePublished(announceMenuFeature, showUI);
        broker.setFeaturePublished(volUpToMenuFeature, showUI);
        broker.setFeaturePublished(volUpFromMenuFeature, showUI);
        broker.setFeaturePublished(volDownToMenuFeature, showUI);
        broker.setFeaturePublished(volDownFromMenuFeature, showUI);
    }

    /**
     * Dispatches on the identity of the feature that fired. The two "to" volume actions send a
     * volume message to the telephony service. The two "from" actions call AudioAPI.volumeInc or
     * volumeDec for the current bridge participant.
     */
    public void actionPerformed(ActionFeatureEvent ev) {
        Object src = ev.getSource();

        if (src == setupMenuFeature) {
            doSetUp();
        } else if (src == connectMenuFeature) {
            doToggleConnect();
        } else if (src == announceMenuFeature) {
            sendAnnounce();
        } else if (src == volUpToMenuFeature) {
            TelephonyMessage msg = TelephonyMessage.createOutVolumeUpMsg();
            sendMessageToService(msg);
        } else if (src == volDownToMenuFeature) {
            TelephonyMessage msg = TelephonyMessage.createOutVolumeDownMsg();
            sendMessageToService(msg);
        } else if (src == volUpFromMenuFeature) {
            // The click is ignored unless teleconferencing is enabled and connected, an AudioAPI
            // provider is found and a bridge participant is known.
            if (telImps.isEnabled() && telImps.isConnected()) {
                AudioAPI audioAPI = imps.findBest(AudioAPI.class);
                if (audioAPI != null) {
                    if (bridgeParticipantId != UNDEFINED_BRIDGE_PARTICIPANT_ID) {
                        audioAPI.volumeInc(bridgeParticipantId);
                    }
                }
            }
        } else if (src == volDownFromMenuFeature) {
            if (telImps.isEnabled() && telImps.isConnected()) {
                AudioAPI audioAPI = imps.findBest(AudioAPI.class);
                if (audioAPI != null) {
                    if (bridgeParticipantId != UNDEFINED_BRIDGE_PARTICIPANT_ID) {
                        audioAPI.volumeDec(bridgeParticipantId);
                    }
                }
            }
        }
    }

    /**
     * Show the teleconference setup dialog, replacing any one already shown.
     */
    void doSetUp() {
        // The controller's connect and disconnect route to sendConnect and sendDisconnect, so
        // buttons in the setup dialog send the service commands.
        if (controller == null) {
            controller = new TelephonyConnectionController() {
                public void connect() {
                    sendConnect();
                }

                public void disconnect() {
                    sendDisconnect();
                }
            };
        }

        // Hiding the previous dialog before replacing the reference keeps at most one setup dialog
        // visible.
        if (setupDialog != null) {
            setupDialog.setVisible(false);
        }

        String title = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TITLE);
        // Each call builds a new dialog around the current client from clientProvider and this
        // module.
        setupDialog = new TeleconferenceSetupDialog(parent, title, clientProvider.get(), controller, this, imps);

        setupDialog.show();
    }

    void queryAndDisconnect() {
        // The disconnect runs only when the confirmation dialog returns true. Otherwise nothing
        // changes.
        boolean disconnect = connectionDialogs.showConfirmDisconnectDialog(parent, clients);

        if (disconnect) {
            disconnect();
        }
    }

    void disconnect() {
        // The state machine is moved first, then the DISCONNECT command is sent. sendDisconnect
        // also clears isOriginator.
        stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_DISCONNECT, null);
        sendDisconnect();
    }

    boolean isDisconnected() {
        return getProtocolState() == 1;
    }

    /**
     * Initiate connection or disconnection based on the current
     * telephony protocol state.
     */
    private void doToggleConnect() {
        // State 1 means connect directly. Any other state, including one still connecting, asks
        // the user before disconnecting.
        if (isDisconnected()) {
            sendConnect();
        } else {
            queryAndDisconnect();
        }
    }

    public void channelStateChanged(ChannelEvent event) {
        // Only channel state 2 drives the state machine, as a permission-lost event. Every state
        // change refreshes the menus.
        switch (event.getState()) {
            case 2:
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_PERMISSION_LOST, null);
            break;
        }

        updateUI();
    }

    /**
     * Handles both the per-client chair.role property and session-wide Telephony.* properties. Any
     * other property name returns early without refreshing the UI.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String propName = ev.getPropertyName();
        Object newVal = ev.getNewValue();

        if (propName.equals("chair.role")) {
            boolean isChair = newVal == null ? false
                    : ((Boolean) newVal).booleanValue();

            // Only a loss of the chair role on this client's own record matters. It closes and
            // forgets the setup dialog as well as signalling lost permission. Role changes on
            // other clients still fall through to updateUI.
            if (clients.getPropertyOwner(ev.getSource()) == clients.getMyAddress()
                    && isChair == false) {
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_PERMISSION_LOST, null);
                if (setupDialog != null) {
                    setupDialog.setVisible(false);
                    setupDialog = null;
                }
            }
        } else {
            if (!propName.startsWith("Telephony.")) {
                return;
            }
        }

        // When the connection state returns to 1, any disconnect dialog still open is hidden on
        // the Swing thread.
        if (propName.equals("Telephony.connectionState")
                && newVal instanceof Integer
                && ((Integer) newVal).intValue() == 1) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    connectionDialogs.hideConfigDisconnectDialog();
                }
            });
        }

        updateUI();
    }

    /**
     * Does nothing. Menu clicks reach the module through the ActionFeatureEvent overload instead.
     */
    public void actionPerformed(ActionEvent actionEvent) {
    }

    /**
     * Implements TelephonyAPI over the client list. API property names are translated to protocol
     * names through propMap and read from the session properties, and protocol changes are
     * re-fired as API-named events to its own listeners. It also listens to per-client properties
     * so it can put back this client's audio mode after it is cleared and set again in the same
     * conference.
     */
    private class TelephonyIMPS implements TelephonyAPI, PropertyChangeListener {

        /**
         * Property change support aggregator.
         */
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        /**
         * Holds the user's audio mode across connections.  We only need to ever
         * remember the most recently set value.
         */
        private Integer savedAudioMode = null;

        /**
         * Holds the identifier of the session for which the saved audio mode
         * should be restored.
         */
        private Object savedSession = null;

        /**
         * Create an instance of the telephony application-programming interface.
         */
        public TelephonyIMPS() {
        }

        /**
         * @return the name of the protocol provider.
         */
        public String getProvider() {
            return "telephony";
        }

        /**
         * @return the tier of protocol support.
         */
        public byte getTier() {
            return IMPS_TIER_FULL;
        }

        /**
         * Obtain the current telephony mode for the classroom.
         *
         * @return the current telephony mode for the classroom.
         */
        public int getTelephonyMode() {
            // Returns 0 when detached or when Telephony.mode is unset, and isEnabled reads 0 as
            // "no teleconferencing".
            if (clients == null) {
                return 0;
            } else {
                return clients.getProperty("Telephony.mode", 0);
            }
        }

        /**
         * Determine if the remote session's teleconferencing capability is currently
         * enabled.  If this is false, then the remote session does not provide
         * teleconferencing capability.
         *
         * @return true if the remote session provides teleconferencing capability.
         */
        public boolean isEnabled() {
            return getTelephonyMode() != 0;
        }

        /**
         * @return true if the connection state property reports a connected state.
         */
        public boolean isConnected() {
            // getProperty yields a Boolean from convertConnectState, or null. Unboxing null
            // throws, and the catch turns that into false, so a missing, detached or unreadable
            // state all report not connected.
            try {
                return (Boolean) getProperty("TelephonyAPI.connected");
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Determine if the participant with the given identifier is a telephone bridge.
         *
         * @param clientAddr the address of the client being queried.
         * @return true if the participant is a telephone bridge, false otherwise.
         */
        public boolean isBridge(short clientAddr) {
            // Audio mode 3 marks a bridge. An unknown client or a missing property gives mode 0,
            // so the answer is false.
            return getAudioMode(clientAddr)
                    == 3;
        }

        /**
         * Obtain the requested participant's audio mode.
         *
         * @param clientAddr the address of the client being queried.
         *
         * @return the requested participants audio mode.
         */
        public int getAudioMode(short clientAddr) {
            // Returns 0 when detached, when the address is not in the list or when the client has
            // no audio-mode property. A non-Number value fails the cast.
            if (clients == null) {
                return 0;
            }

            ClientInfo ci = clients.get(clientAddr);
            if (ci == null) {
                return 0;
            }

            Object val = ci.getProperty("Telephony.audioMode");
            if (val == null) {
                return 0;
            }

            return ((Number) val).intValue();
        }

        /**
         * Set the current client's audio settings to the given state.
         *
         * @param myAudioMode this clients audio mode setting.
         */
        public void setAudioMode(int myAudioMode) {
            // Only modes 1 and 2 are accepted, so a caller cannot mark itself as a bridge (mode
            // 3). The argument is checked before the client list, so a bad mode always raises
            // IllegalArgumentException, even while detached.
            int newAudioMode;
            switch (myAudioMode) {
                case 1:
                case 2:
                    newAudioMode = myAudioMode;
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Invalid audio mode: " + myAudioMode);
            }

            if (clients == null) {
                throw new IllegalStateException("No client list");
            }

            // The value is written on this client's own record, not as a session-wide property.
            ClientInfo ci = clients.getMyClient();
            if (ci == null) {
                throw new IllegalStateException("Failed to locate own client info");
            }

            ci.setProperty("Telephony.audioMode", newAudioMode);
        }

        /**
         * The telephone number to contact when connecting for teleconferencing.
         *
         * @return the telephone number to contact when connecting for teleconferencing.
         */
        public String getParticipantTelephone() {
            // Unset or detached gives an empty string rather than null.
            Object val = getProperty("TelephonyAPI.participantTelephone");
            if (val == null) {
                return "";
            }
            return String.valueOf(val);
        }

        /**
         * The PIN to use when connecting to the teleconferencing participant service.
         *
         * @return the PIN code to utilize when connecting.
         */
        public String getParticipantPIN() {
            Object val = getProperty("TelephonyAPI.participantPIN");
            if (val == null) {
                return "";
            }
            // Only in telephony mode 2 is the PIN grouped with spaces for display. Otherwise the
            // stored text is returned unchanged.
            if (getTelephonyMode() == 2) {
                return formatPIN(String.valueOf(val));
            } else {
                return String.valueOf(val);
            }
        }

        /**
         * The telephone number to contact when connecting for teleconferencing as
         * a Moderator.
         *
         * @return the telephone number to contact when connecting for teleconferencing.
         */
        public String getModeratorTelephone() {
            // getProperty returns null for anyone who is not chair, so non-chairs always get ""
            // here.
            Object val = getProperty("TelephonyAPI.moderatorTelephone");
            if (val == null) {
                return "";
            }
            return String.valueOf(val);
        }

        /**
         * The PIN to use when connecting to the teleconferencing participant service as
         * a Moderator.
         *
         * @return the PIN code to utilize when connecting.
         */
        public String getModeratorPIN() {
            Object val = getProperty("TelephonyAPI.moderatorPIN");
            if (val == null) {
                return "";
            }
            if (getTelephonyMode() == 2) {
                return formatPIN(String.valueOf(val));
            } else {
                return String.valueOf(val);
            }
        }

        /**
         * Utility method to format a PIN for display to the client.
         * This method inserts spaces every three digits from the right:
         * <blockquote>
         * <pre>
         * 0    =>  0
         * 1040     =>  1 040
         * 167704   =>  167 704
         * 1234567  =>  1 234 567
         * 7878787878   =>  7 878 787 878
         * </pre>
         * </blockquote>
         *
         * @param pin the PIN to format.
         * @return the formatted version of the PIN.
         */
        public String formatPIN(String pin) {
            // Strings of three characters or fewer come back unchanged, and a null pin throws.
            // Example: "1234567" has length 7, 7 % 3 = 1, so the head is "1", followed by " 234"
            // and " 567", giving "1 234 567".
            final int SPACE = 3;
            if (pin.length() <= SPACE) {
                return pin;
            }

            int i = pin.length() % SPACE;
            // A length that is an exact multiple of three would give an empty head, so a full
            // group is taken instead: "167704" starts with "167", then adds " 704".
            if (i == 0) {
                i = SPACE;
            }
            String spin = pin.substring(0, i);

            // After the head, the remaining length is a multiple of three, so substring(i, i + 3)
            // never runs past the end.
            for (; i < pin.length(); i += SPACE) {
                spin += " ";
                spin += pin.substring(i, i + SPACE);
            }

            return spin;
        }

        /**
         * Checks run in order: the chair gate for moderator values, then the name mapping, then
         * attachment, then presence of a value. Each failure returns null. The connected property
         * is the only one converted, from the protocol number to a Boolean.
         */
        public Object getProperty(String prop) {
            // Moderator telephone and PIN are only returned to the chair.
            if ("TelephonyAPI.moderatorTelephone".equals(prop) || "TelephonyAPI.moderatorPIN".equals(prop)) {
                if (!chairProtocol.amChair(clients)) {
                    return null;
                }
            }

            String key = propMap.get(prop);
            if (key == null) {
                return null;
            }

            if (clients == null) {
                return null;
            }

            Object val = clients.getProperty(key);
            if (val == null) {
                return null;
            }

            if ("TelephonyAPI.connected".equals(prop)) {
                val = convertConnectState(val);
            }

            return val;
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            // A null listener or property name is ignored rather than passed to
            // PropertyChangeSupport.
            if (l == null) {
                return;
            }

            pcs.addPropertyChangeListener(l);
        }

        public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            if (prop == null) {
                return;
            }

            pcs.addPropertyChangeListener(prop, l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            pcs.removePropertyChangeListener(l);
        }

        public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            if (prop == null) {
                return;
            }

            pcs.removePropertyChangeListener(prop, l);
        }

        /**
         * attach registers this listener for both session-wide and per-client property changes.
         * Only Telephony.* names with a binding in revMap are forwarded. Unbound names such as
         * Telephony.sessionPIN are only logged when the flag is on.
         */
        public void propertyChange(PropertyChangeEvent ev) {
            String propName = ev.getPropertyName();
            Object oldVal = ev.getOldValue();
            Object newVal = ev.getNewValue();

            if (propName == null) {
                return;
            } else if (!propName.startsWith("Telephony.")) {
                return;
            }

            String apiName = revMap.get(propName);
            if (apiName == null) {
                if (com.dormelio.groupware.telephony.TelephonyFlags.PROPERTY_CHANGE.show()) {
                    LogSupport.message(this, "propertyChange", "Ignoring change to " + propName + ": "
                                                               + oldVal + " => " + newVal);
                }
                return;
            } else if (com.dormelio.groupware.telephony.TelephonyFlags.PROPERTY_CHANGE.show()) {
                LogSupport.message(this, "propertyChange", propName + " / " + apiName + ": "
                                                           + oldVal + " => " + newVal);
            }

            // Connection-state numbers are converted so API listeners see Boolean old and new
            // values, matching what getProperty returns.
            if ("Telephony.connectionState".equals(propName)) {
                oldVal = convertConnectState(oldVal);
                newVal = convertConnectState(newVal);
            }

            // If anybody is listening to this property, then pass on
            // an API-based property change event.
            if (pcs.hasListeners(apiName)) {
                PropertyChangeEvent apiEvent = new PropertyChangeEvent(
                        ev.getSource(), apiName, oldVal, newVal);
                pcs.firePropertyChange(apiEvent);
            }
            if (clients != null) {
                // When this client's audio mode is cleared, remember it, and restore it
                // when the mode is set again in the same session
                if (propName.equals("Telephony.audioMode")) {
                    // The owner address tells whose audio mode changed, and only this client's own
                    // changes take part in the save-and-restore.
                    short addr = clients.getPropertyOwner(ev.getSource());
                    Object curSession = clients.getConnection().getConferenceName();
                    if (addr == clients.getMyAddress()) {
                        // Clearing the mode records the previous value together with the current
                        // conference name.
                        if (newVal == null) {
                            savedAudioMode = (Integer)oldVal;
                            savedSession = curSession;
                        } else {
                            // The saved mode is written back only when the mode goes from null to
                            // a different value in the same conference. Example: 2 is cleared in
                            // conference A, then null becomes 1 in A, so 2 is restored. If null
                            // becomes 2 instead, nothing is written. Either way the saved values
                            // are discarded.
                            if (oldVal == null && savedAudioMode != null && !savedAudioMode.equals(newVal)
                                  && isEqualTo(savedSession, curSession)) {
                                clients.getMyClient().setProperty("Telephony.audioMode", savedAudioMode);
                                savedAudioMode = null;
                                savedSession = null;
                            } else {
                                savedAudioMode = null;
                                savedSession = null;
                            }
                        }
                    }
                }
            }

        }


        private boolean isEqualTo(Object a, Object b)
        {
            // Two nulls count as equal. Otherwise a null on the left is unequal, and anything else
            // defers to a.equals(b).
            if (a == b) {
                return true;
            }

            if (a == null) {
                return false;
            }

            return a.equals(b);
        }

        /**
         * Convert the given state to a boolean property representing the
         * connection status.
         *
         * @param state the protocol state property value.
         * @return true if the state represents a connected state, false if it
         *         represents a disconnected state, or null if the state is invalid.
         */
        private Boolean convertConnectState(Object state) {
            // null maps to null, the number 3 to TRUE and any other number to FALSE. For example,
            // 1 gives FALSE. A value that is not a Number is logged and yields null.
            Boolean result = null;

            if (state != null) {
                try {
                    int iVal = ((Number) state).intValue();
                    result = iVal == 3
                            ? Boolean.TRUE : Boolean.FALSE;
                } catch (Throwable t) {
                    result = null;
                    LogSupport.message(this, "convertConnectState",
                                       "Connection state property value typed as "
                                       + state.getClass().getName() + "\n"
                                       + Debug.getStackTrace(t));
                }
            }

            return result;
        }
    }

    /**
     * Place a message on the channel for processing by the service.
     *
     * @param msg the message to send
     *
     * @return <code>true</code> if the message was entered on the channel
     *         successfully.
     */
    private boolean sendMessageToService(TelephonyMessage msg) {
        // Encodes the message as a channel event with address 0 and hands it to the channel's own
        // onChannelData. It returns false only when an IOException was caught and logged.
        boolean result;

        ChannelDataEvent ev = null;

        try {
            ev = msg.createEventRec(this, (short) 0);
            channel.onChannelData(ev);
            // Clearing ev marks that the channel now owns the event, so the finally block disposes
            // it only when onChannelData threw after it was created.
            ev = null;
            result = true;
        } catch (IOException ex) {
            LogSupport.exception(this, "sendMessageToService", ex, true);
            result = false;
        } finally {
            if (ev != null) {
                try {
                    ev.dispose();
                } catch (Throwable ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Sent the CONNECT command to the telephony service.
     */
    void sendConnect() {
        // The originator flag is set before sending, so the later confirmation step knows this
        // client started the connection.
        isOriginator = true;
        TelephonyMessage msg = TelephonyMessage.createConnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Sent the DISCONNECT command to the telephony service.
     */
    void sendDisconnect() {
        // A client that disconnects stops being the originator of any pending connection.
        isOriginator = false;
        TelephonyMessage msg = TelephonyMessage.createDisconnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Send a command to the telephony service to cancel the current
     * connection attempt.
     */
    void sendCancelConnect() {
        // Cancelling a connection attempt also gives up originator status.
        isOriginator = false;
        TelephonyMessage msg = TelephonyMessage.createCancelConnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Sent the ANNOUNCE command to the telephony service.
     */
    void sendAnnounce() {
        TelephonyMessage msg = TelephonyMessage.createAnnounceMsg();
        sendMessageToService(msg);
    }

    /**
     * Send the accepted connection command to the telephony service.
     */
    void sendAcceptConnection() {
        TelephonyMessage msg = TelephonyMessage.createAcceptConnectionMsg();
        sendMessageToService(msg);
    }

    /**
     * Send the rejected connection command to the telephony service.
     */
    void sendRejectConnection() {
        TelephonyMessage msg = TelephonyMessage.createRejectConnectionMsg();
        sendMessageToService(msg);
    }

    /**
     * Send a reconnect request command to the telephony service.
     */
    void sendReconnect() {
        // A reconnect counts as a new connection started by this client, so its confirmation is
        // shown here.
        isOriginator = true;
        TelephonyMessage msg = TelephonyMessage.createReconnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Create or update the connection progress dialog.
     *
     * @param ev a reference to the triggering state machine event.
     */
    private void createOrUpdateConnectionStatusDialog(final StateMachine.StateMachineEvent ev) {
        // Any connection-failed dialog is hidden first. The progress dialog is created only once
        // per attempt, and later calls only update its note.
        connectionDialogs.hideConnectionFailedDialog();

        if (connectionProgressDialog == null) {
            String title = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSTITLE);
            String initNote = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSINITIALIZING);

            // Check to see which session telephone number string / sip string should be displayed to the user
            String telOrSip = clients.getProperty("Telephony.sessionTelephone", (String) null);
            if (telOrSip == null || telOrSip.equals("")) { // Use sip string if phone number not created
                telOrSip = clients.getProperty("Telephony.sessionSIP", "");
            }

            String msg = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSMESSAGE, new Object[]{telOrSip});

            connectionProgressDialog = new ProgressDialog(parent, msg, title, initNote,
                                                          1, 4, true);
            // Cancelling the dialog tells the service to cancel the pending connect and clears the
            // originator flag.
            connectionProgressDialog.addCancelListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    sendCancelConnect();
                    isOriginator = false;
                }
            });

            connectionProgressDialog.show();
        }

        if (connectionProgressDialog == null) {
            return;
        }

        Object data = ev.getData();
        // Only I18nMessage data changes the note. onChannelData supplies it for connect
        // acknowledgements and status messages.
        if (data != null && data instanceof I18nMessage) {
            I18nMessage reason = (I18nMessage) data;
            if (reason != null) {
                connectionProgressDialog.setNote(reason.toString());
            }
        }
    }

    /**
     * Process the request to transition from the CONNECTION_PROGRESS to
     * CONNECTION_CONFIRM state (connecting succeeded).
     */
    private void processProgressToConfirmState() {
        // Closes the progress dialog, then asks only the originator to confirm the new connection.
        // The dialog's announce button sends ANNOUNCE. The answer sends either accept or reject to
        // the service and drives the state machine with UI_OK or UI_DISCONNECT.
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        if (isOriginator) {
            boolean result = connectionDialogs.showConnectionConfirmationDialog(parent, clients, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    sendAnnounce();
                }
            });

            // If accepted send message to telephony service to notify the telephone bridge connection confirmed
            if (result) {
                sendAcceptConnection();
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_OK, null);
            } else {
                sendRejectConnection();
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_DISCONNECT, null);
            }
            // Clearing the flag afterwards means a later entry into the confirm state, not started
            // by this client, shows no prompt.
            isOriginator = false;
        }
    }

    /**
     * Process the request to transition to the DISCONNECT_QUERY state.
     */
    private void processRemoteDisconnectEvent() {
        // Closes the progress and confirmation dialogs and drops originator status. In any
        // telephony mode other than 2 it asks whether to reconnect. In mode 2 result stays false,
        // so the query is cancelled without a prompt.
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        isOriginator = false;

        connectionDialogs.hideConnectionConfirmationDialog();

        String reason = "";
        boolean result = false;
        if (telImps.getTelephonyMode() != 2) {
            result = connectionDialogs.showRemoteDisconnectDialog(parent, clients, reason);
        }

        if (result) { // If accept to connect again
            // On reconnect the state machine is moved before RECONNECT is sent, which also marks
            // this client as originator again.
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_RECONNECT, null);
            sendReconnect();
        } else {
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL_QUERY, null);
        }
    }

// Event Processing
    /**
     * Process the request to transition to the IDLE state.
     */
    private void processStateChangeToIdle() {
        // Reaching idle closes every telephony dialog and forgets any pending originator role.
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        isOriginator = false;

        connectionDialogs.hideAllDialogs();
    }

    /**
     * Process the request to transition to the CONNECT_FAILED state.
     *
     * @param ev a reference to the triggering state machine event.
     */
    private void processConnectFailed(StateMachine.StateMachineEvent ev) {
        // Closes the progress dialog, then shows a failure dialog unless this client itself
        // originated the failure message. A failed connect acknowledgement carries no data, so its
        // dialog shows an empty reason. Both answers cancel in the state machine, and accepting
        // also reopens the setup dialog.
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        boolean showMsg = true;

        String failedReason = "";
        Object data = ev.getData();

        if (data != null && data instanceof TelephonyMessage) {
            TelephonyMessage msg = (TelephonyMessage) data;

            // Only command 10 carries a TelephonyMessage here, because onChannelData passes the
            // whole message for it. Its originator decides whether this client should see the
            // dialog.
            if (msg.getCommand() == 10) {
                short origin = msg.getOriginator();
                // -32767 stands for "own address unknown" when detached, and then the dialog is
                // always shown.
                short myAddr = -32767;
                if (clients != null) {
                    myAddr = clients.getMyAddress();
                }

                if (myAddr != -32767 && myAddr == origin) {
                    showMsg = false;
                } else {
                    I18nMessage reason = msg.getReason();
                    if (reason != null) {
                        failedReason = reason.toString();
                    }
                }
            }
        }

        boolean result = false;
        if (showMsg) {
            result = connectionDialogs.showConnectionFailedDialog(parent, clients, failedReason, "");
        }

        if (result) {
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL, null);
            doSetUp();
        } else {
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL, null);
        }
    }

    /**
     * Process the CONNECTION_STATUS message sent in the DISCONNECT_QUERY state
     */
    private void processDisconnectQueryConnectionStatusMsg() {
        // A status message arriving while the remote-disconnect prompt is open closes that prompt.
        connectionDialogs.hideRemoteDisconnectDialog();
    }

    /**
     * Create state listener objects.
     * <p/>
     * NOTE: These listeners must be removed when the module is shut down.
     */
    private void createStateListeners() {
        // Every listener here only schedules work on swingRunner. State listeners also check the
        // destination state, and their stateExited methods are empty.
        idleConnectStateListener = new StateMachine.StateMachineEventListener() {
            public void eventFired(StateMachine.StateMachineEvent ev) {
                // A final copy lets the anonymous Runnable capture the event.
                final StateMachine.StateMachineEvent event = ev;
                swingRunner.invokeLater(new Runnable() {
                    public void run() {
                        createOrUpdateConnectionStatusDialog(event);
                    }
                });
            }
        };

        idleRemoteDisconnectListener = new StateMachine.StateMachineStateListener() {
            public void stateEntered(StateMachine.StateMachineEvent ev) {
                final StateMachine.StateMachineEvent event = ev;
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_DISCONNECT_QUERY)) {
                    swingRunner.invokeLater(new Runnable() {
                        public void run() {
                            processRemoteDisconnectEvent();
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev) {
            }
        };

        idleStateListener = new StateMachine.StateMachineStateListener() {
            public void stateEntered(StateMachine.StateMachineEvent ev) {
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_IDLE)) {
                    swingRunner.invokeLater(new Runnable() {
                        public void run() {
                            processStateChangeToIdle();
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev) {
            }
        };

        connectProgressConnectSucceedListener = new StateMachine.StateMachineStateListener() {
            public void stateEntered(StateMachine.StateMachineEvent ev) {
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_CONNECTION_CONFIRM)) {
                    swingRunner.invokeLater(new Runnable() {
                        public void run() {
                            processProgressToConfirmState();
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev) {
            }
        };

        connectProgressFailedListener = new StateMachine.StateMachineStateListener() {
            public void stateEntered(StateMachine.StateMachineEvent ev) {
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_CONNECT_FAILED)) {
                    final StateMachine.StateMachineEvent event = ev;
                    swingRunner.invokeLater(new Runnable() {
                        public void run() {
                            processConnectFailed(event);
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev) {
            }
        };

        disconnectQueryConnectionStatusListener = new StateMachine.StateMachineEventListener() {
            public void eventFired(StateMachine.StateMachineEvent ev) {
                swingRunner.invokeLater(new Runnable() {
                    public void run() {
                        processDisconnectQueryConnectionStatusMsg();
                    }
                });
            }
        };
    }

    /**
     * idleConnectStateListener is attached to five state and event pairs (idle, progress and
     * failed with status or connect-ack), so the progress dialog opens or updates whenever those
     * messages arrive in any of those states. attach calls this once the channel is acquired.
     */
    private void registerStateListeners() {
        // FROM IDLE STATE
        // CONNECT_ACK_SUCCESS transition
        stateMachine.addEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);

        // CONNECTION_STATUS_MESSAGE transition
        stateMachine.addEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);

        // ENTERING IDLE
        stateMachine.addStateListener(TelephonyStateMachine.STATE_IDLE, idleStateListener);

        // FROM CONNECTION_PROGRESS STATE
        // CONNECTION_STATUS transition
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECTION_PROGRESS,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);

        // CONNECTION_SUCCEEDED transition
        // ENTERING CONNECTION_CONFIRM
        stateMachine.addStateListener(TelephonyStateMachine.STATE_CONNECTION_CONFIRM, connectProgressConnectSucceedListener);

        // CONNECTION_FAILED transition
        // ENTERING CONNECT_FAILED
        stateMachine.addStateListener(TelephonyStateMachine.STATE_CONNECT_FAILED, connectProgressFailedListener);

        // FROM CONNECT_FAILED STATE
        // CONNECTION_STATUS transition
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);

        // CONNECT_ACK_SUCCESS transition
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);

        // FROM DISCONNECT_QUERY STATE
        // ENTERING DISCONNECT_QUERY state
        stateMachine.addStateListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY, idleRemoteDisconnectListener);

        // CONNECTION_STATUS_MESSAGE transition
        stateMachine.addEventListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, disconnectQueryConnectionStatusListener);
    }

    /**
     * Detaches the listeners added by registerStateListeners. detach calls it after clearing the
     * client fields.
     */
    private void removeStateListeners() {
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
        stateMachine.removeStateListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY, idleRemoteDisconnectListener);
        stateMachine.removeStateListener(TelephonyStateMachine.STATE_IDLE, idleStateListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_CONNECTION_PROGRESS,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
        stateMachine.removeStateListener(TelephonyStateMachine.STATE_CONNECTION_CONFIRM, connectProgressConnectSucceedListener);
        stateMachine.removeStateListener(TelephonyStateMachine.STATE_CONNECT_FAILED, connectProgressFailedListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
    }

//                                      Protocol Handling
///////////////////////////////////////////////////////////////////////////////

    /**
     * Handle the inbound message represented by the given event.
     */
    public void onChannelData(ChannelDataEvent event) {
        // Decodes one inbound message and turns its command number into a state-machine event. Any
        // exception is logged with the event, so a bad message only loses that message.
        try {
            final TelephonyMessage msg = new TelephonyMessage(event);

            if (com.dormelio.groupware.telephony.TelephonyFlags.MESSAGE_DECODE.show()) {
                LogSupport.message(this, "onChannelData", "Message received " + msg);
            }

            switch (msg.getCommand()) {
                case 2: // Connect acknowledgement
                    // A positive acknowledgement carries the message's reason as event data, and
                    // that reason becomes the progress dialog note.
                    if (msg.getAccept()) {
                        stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, msg.getReason());
                    } else { // Connection failed
                        stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_FAILED, null);
                    }
                    break;
                case 4:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_DISCONNECT_ACK, null);
                    break;
                case 5:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_REMOTE_DISCONNECT, null);
                    break;
                case 8:
                    I18nMessage reason = msg.getReason();
                    // The progress bar follows the raw status. Statuses 1 to 4 replace the
                    // message's reason with a fixed localized note, and any other status keeps the
                    // reason from the message.
                    setProgress(msg.getStatus());
                    switch (msg.getStatus()) {
                        case 1:
                            reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSINITIALIZING);
                            break;
                        case 2:
                            reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSCALLING);
                            break;
                        case 3:
                            reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSAUTHENTICATING);
                            break;
                        case 4:
                            reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSCONNECTED);
                            break;
                    }
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_STATUS, reason);
                    break;
                case 9:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_SUCCEEDED, null);
                    break;
                case 10:
                    // The whole message is passed so processConnectFailed can compare its
                    // originator with this client's address.
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_FAILED, msg);
                    break;
                case 11:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_ACCEPT_CONNECTION, null);
                    break;
                case 12:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_REJECT_CONNECTION, null);
                    break;
                // These commands are known but need no client-side action. Any unlisted number is
                // logged as an error.
                case 1:
                case 3:
                case 6:
                case 7:
                case 13:
                case 14:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    break; // Nothing to do on the client for these commands
                default:
                    LogSupport.error(this, "", "Invalid command: " + msg);
                    break;
            }
        } catch (Throwable t) {
            LogSupport.exception(this, "onChannelData", t, true,
                                 "Error processing event: " + event);
        }
    }

    /**
     * Update the progress level if a progress dialog exists.
     *
     * @param status the status to set.
     */
    private void setProgress(int status) {
        // Does nothing when no progress dialog is open, and any error from the dialog is
        // swallowed.
        try {
            if (connectionProgressDialog != null) {
                connectionProgressDialog.setProgress(status);
            }
        } catch (Throwable ignorable) {
        }
    }

    /**
     * Applies the trace flag now and again whenever the flag changes at runtime.
     */
    private void setStateTracing() {
        stateMachine.setTracing(com.dormelio.groupware.telephony.TelephonyFlags.CLIENT_STATE_TRACE.show());

        com.dormelio.groupware.telephony.TelephonyFlags.CLIENT_STATE_TRACE.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                stateMachine.setTracing(com.dormelio.groupware.telephony.TelephonyFlags.CLIENT_STATE_TRACE.show());
            }
        });
    }

    /**
     * Tracks accrued time, time limit and grace from session properties. It warns a connected
     * chair once when accrued passes limit minus grace, and that warning can repeat only after the
     * limit or grace changes. Example: limit 60, grace 5, accrued 56 gives 56 > 55, so one warning
     * shows 4 remaining.
     */
    private class TimeMonitor implements PropertyChangeListener {
        private int accrued = 0;
        /**
         * -1 means no limit. Any limit below 1 suppresses the warning.
         */
        private int limit = -1;
        private int grace = 5;
        private boolean warned = false;

        public TimeMonitor() {
        }

        public void propertyChange(PropertyChangeEvent ev) {
            String propName = ev.getPropertyName();
            Object newVal = ev.getNewValue();

            // Update our saved property values.
            if ("Telephony.accruedTime".equals(propName)) {
                accrued = newVal == null ? 0 : ((Number) newVal).intValue();
            } else if ("Telephony.timeLimit".equals(propName)) {
                limit = newVal == null ? -1 : ((Number) newVal).intValue();
                // A new limit or grace resets the flag, so the warning can fire again. Updates to
                // accrued time alone never reset it.
                warned = false;
            } else if ("Telephony.timeLimitGrace".equals(propName)) {
                grace = newVal == null ? 5 : ((Number) newVal).intValue();
                warned = false;
            }

            // No warning without a time limit or when not connected.
            if (limit < 1) {
                return;
            }
            // telImps is read here, so time properties are only evaluated after attach has created
            // it.
            if (telImps.isConnected() == false) {
                return;
            }

            // Don't send this message to non-chair folks.
            if (chairProtocol.amChair(clients) == false) {
                return;
            }

            // Are we there yet?
            if (accrued > limit - grace && !warned) {
                warned = true;
                // The message receives the raw difference, which is negative once accrued exceeds
                // the limit. The title clamps the same difference at zero.
                int timeLeft = limit - accrued;
                String msg = i18n.getString(StringsProperties.TELEPHONYMODULE_TIMEWARNINGMSG,
                                            new Object[]{new Integer(timeLeft)});
                String title = i18n.getString(StringsProperties.TELEPHONYMODULE_TIMEWARNINGTITLE,
                                              new Object[]{new Integer(Math.max(0, limit - accrued))});
                ModalDialog.showMessageDialogAsync(
                        120, parent, msg, title,
                        JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Registers the three teleconference command providers with the conferencing engine.
     */
    public void start() {
        confEngine.registerCommand(confTelCmdProvider);
        confEngine.registerCommand(connectTelCmdProvider);
        confEngine.registerCommand(discTelCmdProvider);
    }

//****************************************************************************
//                        Module Lifecycle Methods
//****************************************************************************
    public void attach() {
        // Publishes the API before acquiring the channel. If acquisition fails the method returns
        // after logging, with the API published but no property or state listeners registered.
        client = clientProvider.get();
        clients = client.getClientList();
        telImps = new TelephonyIMPS();
        imps.provideAPI(TelephonyAPI.class, telImps);

        try {
            // This module serves as both listener arguments to acquireChannel, and the protocol
            // set next decodes its traffic.
            channel = client.acquireChannel("telephony",
                                            (byte) 2, this, this);
            channel.setProtocol(new TelephonyProtocol());
        } catch (JinxChannelException cx) {
            LogSupport.exception(this, "configure", cx, true);
            return;
        }

        // telImps needs both registrations because audio mode is a per-client property, while the
        // other bound values are session-wide.
        clients.addPropertyChangeListener(telImps);
        clients.addClientPropertyChangeListener(telImps);

        // Listeners for the time limit warning, connection state and chair role changes
        clients.addPropertyChangeListener(tMonitor);
        clients.addPropertyChangeListener(this);
        clients.addPropertyChangeListener("Telephony.connectionState", this);

        // Chair-role changes arrive as per-client properties and drive the permission handling in
        // propertyChange.
        clients.addClientPropertyChangeListener("chair.role", this);

        // Annotation listeners.
        clients.addPropertyChangeListener((byte) 0, new TelephonyAnnotationProvider());
        // State listeners are registered last, once the channel exists to deliver the messages
        // that drive them.
        registerStateListeners();
    }

    /**
     * Removes this module's client-list listeners, then clears client and clients so the
     * null-guarded methods fall back to their defaults, then detaches the state listeners.
     */
    public void detach() {
        clients.removePropertyChangeListener(this);
        clients.removePropertyChangeListener(tMonitor);
        clients.removeClientPropertyChangeListener(telImps);
        clients.removePropertyChangeListener(telImps);
        clients.removePropertyChangeListener("chair", this);
        clients.removeClientPropertyChangeListener("chair.role", this);
        clients.removePropertyChangeListener("Telephony.connectionState", this);
        clients = null;
        client = null;

        removeStateListeners();
    }

    public void setupUI() {
        // The features must exist before updateUI runs, since it uses every one of them.
        createFeatures();
    }

    public void cleanupUI() {
    }

    public void stop() {
    }

    /**
     * Creates the seven action features under their /telephony paths with this module as listener.
     * Connect and announce start without names, since updateUI labels them with the session title.
     * The method ends by registering the telephony activity annotation with the session.
     */
    private void createFeatures() {
        setupMenuFeature = broker.createActionFeature(this,
                "/telephony/setupMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_SETUPMENUITEM),
                null);
        setupMenuFeature.addActionFeatureListener(this);

        connectMenuFeature = broker.createActionFeature(this,
                "/telephony/connectMenu",
                null,
                null);
        connectMenuFeature.addActionFeatureListener(this);

        announceMenuFeature = broker.createActionFeature(this,
                "/telephony/announceMenu",
                null,
                null);
        announceMenuFeature.addActionFeatureListener(this);

        volUpToMenuFeature = broker.createActionFeature(this,
                "/telephony/volUpToMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEUPTOMENUITEM),
                null);
        volUpToMenuFeature.addActionFeatureListener(this);

        volUpFromMenuFeature = broker.createActionFeature(this,
                "/telephony/volUpFromMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEUPFROMMENUITEM),
                null);
        volUpFromMenuFeature.addActionFeatureListener(this);

        volDownToMenuFeature = broker.createActionFeature(this,
                "/telephony/volDownToMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEDOWNTOMENUITEM),
                null);
        volDownToMenuFeature.addActionFeatureListener(this);

        volDownFromMenuFeature = broker.createActionFeature(this,
                "/telephony/volDownFromMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEDOWNFROMMENUITEM),
                null);
        volDownFromMenuFeature.addActionFeatureListener(this);

        session.registerAnnotation("TelephonyActivityAnnotation", 0);
    }


    /**
     * Listens to property changes on the client list. When any client's Telephony.audioMode
     * changes it updates that client's annotations and keeps bridgeParticipantId current. A
     * missing mode defaults to 1.
     */
    private class TelephonyAnnotationProvider implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            if (clients == null) {
                return;
            }

            String propertyName = evt.getPropertyName();

            // The property owner identifies the affected client, and a client no longer in the
            // list is skipped.
            short ownerId = clients.getPropertyOwner(evt.getSource());
            ClientInfo ci = clients.get(ownerId);
            if (ci == null) {
                return;
            }

            if (propertyName.equals("Telephony.audioMode")) {
                int mode = ci.getProperty("Telephony.audioMode",
                                          1);
                // Mode 3 marks a bridge, and its profile picture annotation is replaced by the
                // bridge icon.
                if (mode == 3) {
                    Icon telIcon = i18n.getIcon(StringsProperties.TELEPHONYMODULE_BRIDGE_ICON);
                    session.setAnnotationValue(ownerId, "ProfilePictureAnnotation",
                                               ((ImageIcon) telIcon).getImage());
                }

                // Modes 2 and 3 show telephony activity and zero the audio-activity annotation.
                // Every other mode only sets telephony activity to 0.
                if (mode == 2 || mode == 3) {
                    session.setAnnotationValue(ownerId, "TelephonyActivityAnnotation", 1);
                    session.setAnnotationValue(ownerId, "AudioActivityAnnotation", 0);
                } else {
                    session.setAnnotationValue(ownerId, "TelephonyActivityAnnotation", 0);
                }

                // Example: client 7 switches to mode 3, so the bridge id becomes 7. If client 7
                // then moves to mode 2, the id stays 7. If it moves to mode 1, the id returns to
                // the sentinel.
                if (mode == 3) {
                    bridgeParticipantId = ownerId;
                } else if (mode != 2 && ownerId == bridgeParticipantId) {
                    bridgeParticipantId = UNDEFINED_BRIDGE_PARTICIPANT_ID;
                }
            }
        }
    }
}
