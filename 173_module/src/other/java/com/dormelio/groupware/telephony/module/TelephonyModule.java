package com.dormelio.groupware.telephony.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.telephony.TelephonyFlags;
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
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Defines a client module and associated property-based IMPS class to use a Telephony service to
 * implement telephone conferencing.
 */
@Singleton
public class TelephonyModule extends AbstractClientModule implements ModulePublisherInfo,
        ActionListener, ChannelListener, PropertyChangeListener, ChannelDataListener,
        ActionFeatureListener {

    // ------------------------------------------------------------------------------------------
    // Static variable(s)
    // ------------------------------------------------------------------------------------------

    /** Mapping from IMPS property names to Protocol property names */
    private static final TreeMap propMap = new TreeMap();

    /** Reverse mapping from Protocol property names to IMPS property names */
    private static final TreeMap revMap = new TreeMap();

    /** Helper method to simplify constructing the property maps. */
    private static void bindProperties(String apiProp, String protoProp) {
        // Each pair is stored in both directions; binding one protocol name twice would leave
        // revMap pointing only at the last API name.
        propMap.put(apiProp, protoProp);
        revMap.put(protoProp, apiProp);
    }

    private SwingRunner swingRunner;

    /** The localization support object for language dependent strings. */
    private static I18n i18n;

    /**
     * The tag registered with the version manager for identifying the Telephony module.
     */
    public static final String MODULE_NAME = "telephony";

    static {
        // Only the names bound here are reachable through TelephonyIMPS.getProperty and forwarded
        // to API listeners. Telephony.sessionTelephone, sessionSIP, sessionPIN and timeLimitGrace
        // are used directly on the client list instead.
        bindProperties("TelephonyAPI.enabled", "Telephony.enabled");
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

    // ------------------------------------------------------------------------------------------
    // Instance variable(s)
    // ------------------------------------------------------------------------------------------

    // The parent owner of the Telephony module.
    private Frame parent = null;

    // The Jinx client for the current session.
    private Client client = null;

    // The client list for the current conference.
    private ClientList clients = null;

    // The non-persistent channel to the telephony service.
    private Channel channel = null;

    // The Bean implementation object for the TelephonyAPI
    private TelephonyIMPS telImps = null;

    // The Bean-based logic for tracking time accrued
    private TimeMonitor tMonitor = new TimeMonitor();

    // The IMPS for access to other object
    private Imps imps;

    // The class to hold on to the callbacks
    private TelephonyConnectionController controller = null;

    // The telephony connection state machine
    private TelephonyStateMachine stateMachine = new TelephonyStateMachine();

    // Progress dialog for when setting up connection
    private ProgressDialog connectionProgressDialog = null;

    private ConnectionDialogs connectionDialogs = new ConnectionDialogs();

    // Dialog to setup or modify teleconference setup
    private TeleconferenceSetupDialog setupDialog = null;

    // flag to indicate whether this participant is the one who request the dial out
    // default is false, true indicates this client is the originator
    private boolean isOriginator = false;

    private StateMachine.StateMachineEventListener idleConnectStateListener;

    private StateMachine.StateMachineStateListener idleRemoteDisconnectListener;

    private StateMachine.StateMachineStateListener idleStateListener;

    private StateMachine.StateMachineStateListener connectProgressConnectSucceedListener;

    private StateMachine.StateMachineStateListener connectProgressFailedListener;

    private StateMachine.StateMachineEventListener disconnectQueryConnectionStatusListener;

    private ClientProvider clientProvider;

    // ------------------------------------------------------------------------------------------
    // Menu action features
    // ------------------------------------------------------------------------------------------

    /** Feature managed for the "Teleconference Setup" menu item. */
    private ActionFeature setupMenuFeature;

    /** Feature manager supporting this module */
    private FeatureBroker broker;

    /** Feature managed for the "Connect Teleconference" menu item. */
    private ActionFeature connectMenuFeature;

    /** Feature managed for the "Announce Teleconference" menu item. */
    private ActionFeature announceMenuFeature;

    /** Feature managed for the "Active Speakers volume up to Teleconference" menu item. */
    private ActionFeature volUpToMenuFeature;

    /** Feature managed for the "Active Speakers volume down to Teleconference" menu item. */
    private ActionFeature volDownToMenuFeature;

    /** Feature managed for the "Teleconference up to Active Speakers" menu item. */
    private ActionFeature volUpFromMenuFeature;

    /** Feature managed for the "Teleconference down to Active Speakers" menu item. */
    private ActionFeature volDownFromMenuFeature;

    /**
     * Conferencing engine
     */
    private ConferencingEngine confEngine;

    /**
     * The command provider
     */
    private Provider<ConfigureTeleconferenceCmd> confTelCmdProvider;

    /**
     * The command provider
     */
    private Provider<ConnectTeleconferenceCmd> connectTelCmdProvider;

    /**
     * The command provider
     */
    private Provider<DisconnectTeleconferenceCmd> discTelCmdProvider;

    /**
     * The session used to register and update annotations
     */
    private CRSession session;

    // ------------------------------------------------------------------------------------------
    // Constructor(s)
    // ------------------------------------------------------------------------------------------

    public TelephonyModule() {
        super();
        // Both calls run before any @Inject method. The listeners built here touch swingRunner
        // only when they fire, and they are registered with the state machine later, in attach.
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
        this.clientProvider = cp;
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


    // ------------------------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------------------------

    /**
     * Provides the name of this module. This name is intended to be a "non-displayable
     * identifier". For the displayable version see <code>getDisplayNameOfModule()</code>.
     * 
     * @return the internal and registered name for this module.
     */
    public String getNameOfModule() {
        return MODULE_NAME;
    }


    /**
     * Provides the displayable title for this module. This name is intended to be in the current
     * language
     * 
     * @return the displayable name of this module. This name should match the title used in the
     *         menu item for this module.
     */
    public String getDisplayNameOfModule() {
        return i18n.getString(StringsProperties.TELEPHONYMODULE_TITLE);
    }


    /**
     * Provides the module icon to visually represent the module.
     * 
     * @return the icon to represent this module
     */
    public Icon getModuleIcon() {
        return i18n.getIcon("TelephonyModule.icon");
    }


    /**
     * Gets the connectionState property; 1 (disconnected) when there is no client list
     */
    int getProtocolState() {
        if (clients == null) {
            return 1;
        }
        // An absent property also reads as 1, so a session that never connected counts as
        // disconnected.
        return clients.getProperty("Telephony.connectionState", 1);
    }


    boolean isSessionTeleconferencingAvailable() {
        return telImps != null && telImps.isEnabled();
    }


    /**
     * Sends set up of telephone conference information to other clients. This is invoked by the
     * teleconference setup dialog after the user did the set up
     * 
     * @param participantPhone the participant phone #
     * @param participantPIN the participant PIN #
     * @param moderatorPhone the moderator phone #
     * @param moderatorPIN the moderator PIN #
     * @param sessionPhone the session phone #
     * @param sessionSIP the session SIP #
     * @param sessionPIN the session PIN #
     */
    void setUpSessionTeleconference(String participantPhone, String participantPIN,
            String moderatorPhone, String moderatorPIN, String sessionPhone, String sessionSIP,
            String sessionPIN) {
        // Without a client list the setup is dropped; nothing is kept for a later attach.
        if (clients == null) {
            return;
        }

        // Each setProperty is a separate change, and propertyChange runs updateUI for every
        // Telephony property, so listeners can see a partly applied setup.
        // isSessionTeleconferenceSetUp turns true once a non-empty session telephone is stored,
        // before the PINs and SIP follow.
        clients.setProperty("Telephony.participantTelephone", participantPhone);
        clients.setProperty("Telephony.moderatorTelephone", moderatorPhone);
        clients.setProperty("Telephony.sessionTelephone", sessionPhone);
        clients.setProperty("Telephony.sessionPIN", sessionPIN);
        clients.setProperty("Telephony.participantPIN", participantPIN);
        clients.setProperty("Telephony.moderatorPIN", moderatorPIN);
        clients.setProperty("Telephony.sessionSIP", sessionSIP);
    }


    /**
     * Determine whether the teleconference has been set
     * 
     * @return true if it has been set up
     */
    boolean isSessionTeleconferenceSetUp() {
        if (clients == null) {
            return false;
        }

        String tel = clients.getProperty("Telephony.sessionTelephone", "");
        String sip = clients.getProperty("Telephony.sessionSIP", "");

        // && binds tighter than ||, so this is true when either the telephone or the SIP value is
        // non-empty. For example tel "" with sip "x" gives true, and both "" gives false.
        return tel != null && !"".equals(tel) || sip != null && !"".equals(sip);
    }


    /**
     * Determine whether this participant has been set up
     * 
     * @return true if this participant has been set up
     */
    private boolean isTeleconferenceSetUp() {
        if (!isSessionTeleconferenceSetUp()) {
            return false;
        }

        // clients is non-null here, since isSessionTeleconferenceSetUp returns false without it.
        String pTel = clients.getProperty("Telephony.participantTelephone", "");

        return pTel != null && !"".equals(pTel);
    }


    /**
     * Update the enable/disable state of menu items and toolbar items
     */
    public void updateUI() {
        // With a client list present, the action features must already exist; setupUI creates them
        // through createFeatures.
        if (clients == null) {
            return;
        }

        // Identify if this user is the chair.
        Chair chair = null;
        if (clients != null) {
            chair = ChairProtocol.getChair(clients);
        }
        boolean amChair = (chair == null ? false : chair.isMe());

        // Identify if this user is an active session participant.
        boolean isLive = (client != null && !client.isPlayback());

        // See if the Bean implementation is enabled for this client.
        boolean isEnabled = (telImps == null ? false : telImps.isEnabled());

        // See if the Bean implementation is connected for this client.
        boolean isConnected = (telImps == null ? false : telImps.isConnected());

        // Get the protocol-based connection state.
        int state = getProtocolState();

        // See if the session teleconference has been set up
        boolean isSetUp = isSessionTeleconferenceSetUp();

        // See if this participant has been set up
        boolean userSetUp = isTeleconferenceSetUp();

        // Identify the current connection state.
        boolean isDisconnected = state == 1;

        String sessionLabel = JinxServerProps.get(clients, "Label.session");
        String sessionTitleLabel = JinxServerProps.get(clients, "Label.Session");

        // Identify whether to show the menu-based UI by determining if user is
        // chair and property has been enabled for this client.
        boolean showUI = isEnabled && amChair && isLive;
        if (TelephonyFlags.UPDATE_UI.show()) {
            LogSupport.message(this, "updateUI", "chair=" + amChair + " isLive=" + isLive
                    + " isEnabled=" + isEnabled + " isConnected=" + isConnected + " isDisconnected="
                    + isDisconnected + " isSetUp=" + isSetUp + " showUI=" + showUI);
        }

        // Update the setup menu item enabledness
        setupMenuFeature.setEnabled(showUI);

        // The connect action is available when disconnected and the session teleconference is
        // set up; the disconnect action whenever the state is anything but disconnected.
        connectMenuFeature.setEnabled(showUI && (!isDisconnected || isSetUp));

        // Update "Announce Teleconference" menu item enabledness
        announceMenuFeature.setEnabled(showUI && isConnected);

        // Update "Active Speakers volume up to Teleconference" menu item enabledness.
        volUpToMenuFeature.setEnabled(showUI && isConnected);

        // Update "Active Speakers volume down to Teleconference" menu item enabledness.
        volDownToMenuFeature.setEnabled(showUI && isConnected);

        // Update "Teleconference up to Active Speakers" menu item enabledness.
        volUpFromMenuFeature.setEnabled(showUI && isConnected);

        // Update "Teleconference down to Active Speakers" menu item enabledness.
        volDownFromMenuFeature.setEnabled(showUI && isConnected);

        // Any state other than 1, including states reached while a connection is still being set
        // up, shows the disconnect label.
        connectMenuFeature.setName(!isDisconnected ? i18n.getString(
                StringsProperties.TELEPHONYMODULE_DISCONNECTMENUITEM,
                new Object[] { sessionTitleLabel })
                : i18n.getString(StringsProperties.TELEPHONYMODULE_CONNECTMENUITEM,
                        new Object[] { sessionTitleLabel }));

        announceMenuFeature.setName(i18n.getString(StringsProperties.TELEPHONYMODULE_ANNOUNCEMENUITEM,
                new Object[] { sessionTitleLabel }));

        // Publishing is decided apart from enabledness: every telephony item is hidden unless the
        // service is enabled, this user is the chair and the session is live rather than playback.
        broker.setFeaturePublished(setupMenuFeature, showUI);

        broker.setFeaturePublished(connectMenuFeature, showUI);

        broker.setFeaturePublished(announceMenuFeature, showUI);

        broker.setFeaturePublished(volUpToMenuFeature, showUI);

        broker.setFeaturePublished(volUpFromMenuFeature, showUI);

        broker.setFeaturePublished(volDownToMenuFeature, showUI);

        broker.setFeaturePublished(volDownFromMenuFeature, showUI);
    }


    // Implementation of ActionFeatureListener interface.

    /**
     * Handles the action events of the module's menu item features.
     * 
     * @param ev the <code>ActionFeatureEvent</code>
     */
    public void actionPerformed(ActionFeatureEvent ev) {
        // Sources are matched by identity against the features from createFeatures; an event from
        // any other source does nothing.
        Object src = ev.getSource();

        if (src == setupMenuFeature) {
            doSetUp();
        } else if (src == connectMenuFeature) {
            doToggleConnect();
        } else if (src == announceMenuFeature) {
            sendAnnounce();
        } else if (src == volUpToMenuFeature) {
            // The two "to" items only message the telephony service. The two "from" items below
            // adjust the local audio volume of the bridge participant instead.
            TelephonyMessage msg = TelephonyMessage.createOutVolumeUpMsg();
            sendMessageToService(msg);
        } else if (src == volDownToMenuFeature) {
            TelephonyMessage msg = TelephonyMessage.createOutVolumeDownMsg();
            sendMessageToService(msg);
        } else if (src == volUpFromMenuFeature) {
            if (telImps.isEnabled() && telImps.isConnected()) {
                AudioAPI audioAPI = (AudioAPI) imps.findBest(AudioAPI.class);
                // Nothing happens until TelephonyAnnotationProvider has seen a participant in
                // audio mode 3 and stored its address.
                if (audioAPI != null && bridgeParticipantId != UNDEFINED_BRIDGE_PARTICIPANT_ID) {
                    audioAPI.volumeInc(bridgeParticipantId);
                }
            }
        } else if (src == volDownFromMenuFeature) {
            if (telImps.isEnabled() && telImps.isConnected()) {
                AudioAPI audioAPI = (AudioAPI) imps.findBest(AudioAPI.class);
                if (audioAPI != null && bridgeParticipantId != UNDEFINED_BRIDGE_PARTICIPANT_ID) {
                    audioAPI.volumeDec(bridgeParticipantId);
                }
            }
        }
    }


    /**
     * Does the task of setting up the teleconferencing info
     */
    void doSetUp() {
        // The controller is made once and reused by every setup dialog. Its callbacks lead back to
        // this module, so connecting from the dialog takes the same path as the menu.
        if (controller == null) {
            controller = new TelephonyConnectionController() {

                public boolean isConnected() {
                    return telImps == null ? false : telImps.isConnected();
                }


                public void connect() {
                    sendConnect();
                }


                public void disconnect() {
                    sendDisconnect();
                }
            };
        }

        // Hide any previously opened setup dialog
        if (setupDialog != null) {
            // Only the newest setup dialog is tracked; an earlier one is hidden and its reference
            // replaced.
            setupDialog.setVisible(false);
        }

        String title = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TITLE);

        setupDialog = new TeleconferenceSetupDialog(parent, title, clientProvider.get(),
                controller, this, imps);
        setupDialog.show();
    }


    /**
     * Asks for confirmation and disconnects if confirmed
     */
    void queryAndDisconnect() {
        // Disconnects only on confirmation; a cancelled dialog leaves the state machine and the
        // service untouched.
        if (connectionDialogs.showConfirmDisconnectDialog(parent, clients)) {
            disconnect();
        }
    }


    /**
     * Sends a disconnect to the teleconferencing server
     */
    void disconnect() {
        // The state machine is told about the UI disconnect before the message goes out, ahead of
        // any acknowledgement (command 4) the service sends back.
        stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_DISCONNECT, null);
        sendDisconnect();
    }


    /**
     * Checks to see if currently disconnected
     */
    boolean isDisconnected() {
        return getProtocolState() == 1;
    }


    /**
     * This method will toggle connect between connected and disconnected states: if disconnected
     * it sends a connect, otherwise it asks whether to disconnect
     */
    private void doToggleConnect() {
        // The choice follows the protocol connection state in the client list, not the local state
        // machine.
        if (isDisconnected()) {
            sendConnect();
        } else {
            queryAndDisconnect();
        }
    }

    /**
     * Sentinel for "no bridge known", typed short to match client addresses.
     */
    public static final short UNDEFINED_BRIDGE_PARTICIPANT_ID = -1;

    /**
     * Written only by TelephonyAnnotationProvider as audioMode properties change, and read by the
     * "from" volume actions.
     */
    private short bridgeParticipantId = UNDEFINED_BRIDGE_PARTICIPANT_ID;


    /**
     * Does the actual connect from the bean
     * 
     * @param modified if the parameters were modified
     */
    private void doBeanAction(boolean modified) {
        // Each guard returns quietly: no list, no TelephonyIMPS, a disabled service, no chair, or
        // another user as chair.
        if (clients == null) {
            return;
        }

        if (telImps == null) {
            return;
        }

        if (!telImps.isEnabled()) {
            return;
        }

        // Identify if this user is the chair.
        Chair chair = ChairProtocol.getChair(clients);
        if (chair == null) {
            return;
        }
        if (!chair.isMe()) {
            return;
        }

        if (telImps.isConnected()) {
            queryAndDisconnect();
        } else {
            // A modified or incomplete setup opens the setup dialog instead of connecting; with
            // modified true, a disconnected chair always gets the dialog.
            if (modified == false && isTeleconferenceSetUp()) {
                sendConnect();
            } else {
                doSetUp();
            }
        }
    }


    /**
     * Implements the channel-state listener (Jinx) callback. This method simply gets everything
     * updated to the state-of-the-world when the channel state changes.
     * 
     * @param event the channel state event.
     */
    public void channelStateChanged(ChannelEvent event) {
        // Channel state 2 is the only one acted on, and it is applied as a loss of permission.
        // Every state change, that one included, refreshes the UI.
        switch (event.getState()) {
        case 2:
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_PERMISSION_LOST, null);
            break;

        default:
            break;
        }

        updateUI();
    }


    /**
     * Implements the <code>PropertyChangeListener</code> method for this class. Specifically, the
     * module implements the listener in order to track changes to the client list properties which
     * are of interest to this module. That includes the chair property and the Telephony-related
     * properties.
     * 
     * @param ev the <code>PropertyChangeEvent</code> which defines the specific property change.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String propName = ev.getPropertyName();
        Object newVal = ev.getNewValue();
        // A chair change falls through to the connection-state check and updateUI. Any other
        // property outside the "Telephony." prefix returns without updating.
        if (propName.equals("chair")) {
            Chair c = ChairProtocol.getChair(clients);
            boolean amChair = (c == null ? false : c.isMe());

            // If the user is no longer the chair, discontinue any active connection
            if (!amChair) {
                // Losing the chair ends any connection flow through the state machine and discards
                // the setup dialog, since setup is offered only to the chair.
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_PERMISSION_LOST, null);
                if (setupDialog != null) {
                    setupDialog.setVisible(false);
                    setupDialog = null;
                }
            }
        } else if (!propName.startsWith("Telephony.")) {
            return;
        }

        if (propName.equals("Telephony.connectionState")) {
            // Only an Integer value of exactly 1 closes the disconnect dialog, and the dialog is
            // touched on the Swing event thread through invokeLater.
            if (newVal instanceof Integer && ((Integer) newVal).intValue() == 1) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        connectionDialogs.hideConfigDisconnectDialog();
                    }
                });
            }
        }

        // Update the menu/button states
        updateUI();
    }


    /**
     * Implements the <code>ActionListener</code> interface; no action is taken.
     * 
     * @param ev the <code>ActionEvent</code>
     */
    public void actionPerformed(ActionEvent ev) {
    }


    /**
     * Sets up the UI components needed for this module.
     */
    public void setupUI() {
        // Must run before updateUI sees a client list, because updateUI uses the features without
        // null checks.
        createFeatures();
    }


    /**
     * Defines the cleanup to be done if acquired GUI components need to be explicitly freed.
     */
    public void cleanupUI() {}


    // ------------------------------------------------------------------------------------------
    // Inner class(es)
    // ------------------------------------------------------------------------------------------

    /**
     * Defines the Beans-based implementation of the Telephony API used by this module, backed by
     * the Telephony properties of the client list.
     */
    private class TelephonyIMPS implements TelephonyAPI, PropertyChangeListener {

        // The delegate object we use to implement the necessary property change
        // listener support.
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        // Saves audio mode during a disconnect period
        private Object savedAudioMode = null;

        // Saves the session name during a disconnect period.
        private Object savedSession = null;

        // ------------------------------------------------------------------------------
        // Constructor(s)
        // ------------------------------------------------------------------------------


        /**
         * Constructs the Beans API implementation for the Telephony add-on.
         */
        TelephonyIMPS() {}


        // ------------------------------------------------------------------------------
        // Inherited method(s)
        // ------------------------------------------------------------------------------

        /**
         * Returns the textual name <code>"telephony"</code> for the feature supported by this API
         * implementation.
         * 
         * @return the textual name "telephony".
         */
        public String getProvider() {
            return "telephony";
        }


        /**
         * Returns the tier for the supported API, which is set to a value of 32.
         * 
         * @return the tier value of 32.
         */
        public byte getTier() {
            return 32;
        }


        /**
         * Returns the enabled state of the Telephony service for this client. This state is
         * determined by a Boolean property stored in the client list.
         * 
         * @return <code>true</code> if the Telephony service API is enabled for this client;
         *         <code>false</code> otherwise.
         */
        public boolean isEnabled() {
            if (clients == null) {
                return false;
            }

            // A missing property means disabled.
            return clients.getProperty("Telephony.enabled", false);
        }


        /**
         * Returns <code>true</code> if the Telephony service connected state is
         * <code>true</code>. Like the enabledness, this boolean value is a logical representation
         * of the connected state.
         * 
         * @return <code>true</code> if the telephony connection has been established;
         *         <code>false</code> otherwise.
         */
        public boolean isConnected() {
            try {
                // A missing or non-numeric state makes getProperty return null, and the unboxing
                // or cast failure is caught here, so only state 3 yields true.
                return ((Boolean) getProperty("TelephonyAPI.connected")).booleanValue();
            } catch (Throwable ignored) {
                // Quietly return "false" if we find an unexpected state.
                return false;
            }
        }


        /**
         * Returns <code>true</code> is the current participant is a telephony bridge
         * 
         * @param p the client address of the participant in question
         * @return <code>true</code> if the current participant is a telephony bridge ;
         *         <code>false</code> otherwise.
         */
        public boolean isBridge(short p) {
            int mode = getAudioMode(p);

            // Mode 3 marks a bridge, the same value TelephonyAnnotationProvider uses to set
            // bridgeParticipantId.
            return mode == 3;
        }


        /**
         * Returns the current audio mode client property value for the specified client ID.
         * 
         * @param participant the target participant ID
         * @return the audio mode client property value; 0 if unavailable
         */
        public int getAudioMode(short participant) {
            if (clients == null) {
                return 0;
            }

            // Attempt to retrieve the client info for the specific ID.
            ClientInfo ci = clients.get(participant);
            if (ci == null) {
                return 0;
            }

            // Attempt to retrieve the audio mode value as a raw numeric value.
            Object val = ci.getProperty("Telephony.audioMode");
            // An absent client or value reads as 0. A value that is not a Number throws
            // ClassCastException to the caller.
            if (val == null) {
                return 0;
            }

            // Convert the value to its numeric parameter and return that value as the final result.
            int iVal = ((Number) val).intValue();
            return iVal;
        }


        /**
         * Sets the audio mode value for just this client. The only allowed values are 1 and 2. It
         * is an error to pass a value that is not one of these two values. It is also an error to
         * invoke this method when there is no published client list.
         * 
         * @param myAudioMode the new audio mode value to use
         */
        public void setAudioMode(int myAudioMode) {
            // Mode 3 is rejected here, so this method cannot make the local client a bridge.
            if (myAudioMode != 1 && myAudioMode != 2) {
                throw new IllegalArgumentException("Invalid audio mode: " + myAudioMode);
            }

            if (clients == null) {
                throw new IllegalStateException("No client list");
            }

            ClientInfo ci = clients.getMyClient();
            if (ci == null) {
                throw new IllegalStateException("Failed to locate own client info");
            }

            // This change reaches propertyChange below, where it also feeds the audio mode save
            // and restore.
            ci.setProperty("Telephony.audioMode", myAudioMode);
        }


        /**
         * Returns the primary access telephone number for the participant portion of the
         * teleconference.
         * 
         * @return the primary access telephone number for the participant portion of the
         *         teleconference; empty if unset.
         */
        public String getParticipantTelephone() {
            // Non-String values are turned into text; an unset or hidden value becomes "".
            Object val = getProperty("TelephonyAPI.participantTelephone");
            if (val == null) {
                return "";
            }

            return String.valueOf(val);
        }


        /**
         * Returns the participant PIN for the participant portion of the teleconference.
         * 
         * @return the participant PIN for the participant portion of the teleconference; empty if
         *         unset.
         */
        public String getParticipantPIN() {
            Object val = getProperty("TelephonyAPI.participantPIN");
            if (val == null) {
                return "";
            }

            return String.valueOf(val);
        }


        /**
         * Returns the moderator's telephone number for the moderator portion of the teleconference.
         * The telephone number is always empty for anyone but the chair.
         * 
         * @return the moderator's telephone number for the moderator portion of the teleconference.
         */
        public String getModeratorTelephone() {
            Object val = getProperty("TelephonyAPI.moderatorTelephone");
            if (val == null) {
                return "";
            }

            return String.valueOf(val);
        }


        /**
         * Returns the moderator PIN for the moderator portion of the teleconference. The value is
         * an empty string (<code>""</code>) for anyone but the chair.
         * 
         * @return the moderator PIN for the moderator portion of the teleconference.
         */
        public String getModeratorPIN() {
            Object val = getProperty("TelephonyAPI.moderatorPIN");
            if (val == null) {
                return "";
            }

            return String.valueOf(val);
        }


        /**
         * Gets the specified property value as an <code>Object</code> value, which is
         * <code>null</code> for any property that is invalid or not presently set to a value.
         * 
         * @param prop the property name and/or identifier.
         * 
         * @return the current value of the specified property; will be <code>null</code> when the
         *         specified property is invalid or unset and non-<code>null</code> if the property
         *         is currently set.
         */
        public Object getProperty(String prop) {
            // Only the chair may read the moderator properties
            if ("TelephonyAPI.moderatorTelephone".equals(prop)
                    || "TelephonyAPI.moderatorPIN".equals(prop)) {
                // Non-chair callers get null, which the moderator getters turn into "".
                Chair chair = ChairProtocol.getChair(clients);
                if (chair == null || !chair.isMe()) {
                    return null;
                }
            }

            // Attempt to convert the given property name into a raw protocol
            // property name.
            String key = (String) propMap.get(prop);
            // Names outside propMap, including the unbound session properties, read as null.
            if (key == null) {
                return null;
            }

            // Ignore this if we don't currently have a live client list.
            if (clients == null) {
                return null;
            }

            // Ask the client list for the raw property value.
            Object val = clients.getProperty(key);
            if (val == null) {
                return null;
            }

            // Convert the connected property to a Boolean if requested.
            if ("TelephonyAPI.connected".equals(prop)) {
                // The raw state is returned as a Boolean: 3 gives TRUE, 1 gives FALSE, and a
                // non-numeric value gives null.
                val = convertConnectState(val);
            }

            return val;
        }


        /**
         * Registers a <code>PropertyChangeListener</code> to receive the global Telephony-related
         * <code>PropertyChangeEvent</code> objects that are sent when any API property value is
         * changed.
         * 
         * @param l the listener that is being registered; a <code>null</code> value is ignored.
         */
        public void addPropertyChangeListener(PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            pcs.addPropertyChangeListener(l);
        }


        /**
         * Registers a <code>PropertyChangeListener</code> to receive specific
         * <code>PropertyChangeEvent</code> objects that are sent when a particular API property
         * value is changed.
         * 
         * @param prop the property identifier for the property to watch.
         * 
         * @param l the listener that is being registered; a <code>null</code> value is ignored.
         */
        public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            if (prop == null) {
                return;
            }

            pcs.addPropertyChangeListener(prop, l);
        }


        /**
         * Removes a <code>PropertyChangeListener</code> previously registered to receive global
         * Telephony-related <code>PropertyChangeEvent</code> objects (See
         * {@link #addPropertyChangeListener(PropertyChangeListener)}).
         * 
         * @param l the listener that is being removed; a <code>null</code> value is ignored.
         */
        public void removePropertyChangeListener(PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            pcs.removePropertyChangeListener(l);
        }


        /**
         * Removes a <code>PropertyChangeListener</code> previously registered to receive specific
         * <code>PropertyChangeEvent</code> objects for the specified property. Requests with
         * <code>null</code> parameter values are ignored.
         * 
         * @param prop the property identifier for the property monitored by the listener to be
         *            removed.
         * 
         * @param l the listener that is being removed; a <code>null</code> value is ignored.
         */
        public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
            if (l == null) {
                return;
            }

            if (prop == null) {
                return;
            }

            pcs.removePropertyChangeListener(prop, l);
        }


        // ------------------------------------------------------------------------------
        // PropertyChangeListener interface method
        // ------------------------------------------------------------------------------

        /**
         * Implements the <code>PropertyChangeListener</code> interface method. This method is used
         * to react to property change events originating from the client list and use those
         * property changes to generate independent, but correspondent, <code>PropertyChangeEvent
         * </code> objects for the public API subset objects.
         * 
         * In addition, this method will monitor audio mode changes for the local client. If it
         * detects a NULL (disabled) audio property it saves the audio mode value and current
         * session object and will restore the audio mode when the audio mode becomes no longer
         * disabled.
         * 
         * @param ev the <code>PropertyChangeEvent</code> which corresponds to the underlying
         *            protocol-based property change event.
         */
        public void propertyChange(PropertyChangeEvent ev) {
            // attach registers this object for both list and per-client properties, so per-client
            // changes such as Telephony.audioMode arrive here too.
            String propName = ev.getPropertyName();
            Object oldVal = ev.getOldValue();
            Object newVal = ev.getNewValue();
            Object overrideAudioMode = null;

            // If we have no property name, there's nothing to do...
            if (propName == null) {
                return;
            }

            // If the property name is not prefixed with the "Telephony." string, the
            // event is not of interest to the TelephonyAPI implementation.
            if (!propName.startsWith("Telephony.")) {
                return;
            }

            // Look up the corresponding public API property name for the specified
            // Protocol property. Property changes which are not to public API
            // properties are not of interest to us.
            String apiName = (String) revMap.get(propName);
            // Only protocol names bound in the static block are forwarded.
            if (apiName == null) {
                if (TelephonyFlags.PROPERTY_CHANGE.show()) {
                    LogSupport.message(this, "propertyChange", "Ignoring change to " + propName
                            + ": " + oldVal + " => " + newVal);
                }
                return;
            }

            // Post the information about the underlying change if the output
            // flag for this is enabled.
            if (TelephonyFlags.PROPERTY_CHANGE.show()) {
                LogSupport.message(this, "propertyChange", propName + " / " + apiName + ": "
                        + oldVal + " => " + newVal);
            }

            // If we have a change to the connected property, we need to unwrap the
            // raw integer type value into a Boolean.
            if ("Telephony.connectionState".equals(propName)) {
                // Both values are converted so API listeners see Booleans. PropertyChangeSupport
                // drops an event whose old and new values are equal and non-null, so a change from
                // 2 to 4 (FALSE to FALSE) reaches no API listener, while 1 to 3 arrives as FALSE
                // to TRUE.
                oldVal = convertConnectState(oldVal);
                newVal = convertConnectState(newVal);
            }

            // Fire the corresponding API event if anyone listens for it.
            if (pcs.hasListeners(apiName)) {
                // hasListeners covers both global and per-name listeners, so an event is built
                // only when someone will receive it.
                PropertyChangeEvent apiEvent = new PropertyChangeEvent(ev.getSource(), apiName,
                        oldVal, newVal);
                pcs.firePropertyChange(apiEvent);
            }

            // Save or restore the local client's audio mode across a disconnect period.
            if (clients != null && propName.equals("Telephony.audioMode")) {
                // The event source identifies the ClientInfo that changed. Only the local client's
                // audio mode is saved or restored.
                short addr = clients.getPropertyOwner(ev.getSource());
                Object curSession = clients.getConnection().getConferenceName();

                if (addr == clients.getMyAddress()) {
                    // A cleared mode stores the previous value along with the conference name it
                    // belonged to.
                    if (newVal == null) {
                        savedAudioMode = oldVal;
                        savedSession = curSession;
                    } else if (oldVal == null && savedAudioMode != null
                            && !savedAudioMode.equals(newVal) && isEqualTo(savedSession, curSession)) {
                        // Restores only when the mode comes back in the same conference with a
                        // different value. For example 2 -> null saves 2, then null -> 1 sets it
                        // back to 2. That setProperty raises a nested 1 -> 2 change, which takes
                        // the last branch and clears the saved values.
                        clients.getMyClient().setProperty("Telephony.audioMode", savedAudioMode);
                        savedAudioMode = null;
                        savedSession = null;
                    } else {
                        // Any other change drops the saved values, so a restore can only directly
                        // follow the clear.
                        savedAudioMode = null;
                        savedSession = null;
                    }
                }
            }
        }


        /**
         * Null-safe equality test
         * 
         * @param first the first object in comparison
         * @param second the second object in comparison
         * @return whether the two objects are equal
         */
        private boolean isEqualTo(Object first, Object second) {
            // Two nulls count as equal; a null first with a non-null second does not.
            if (first == second) {
                return true;
            }
            if (first == null) {
                return false;
            }
            return first.equals(second);
        }


        /**
         * Converts the numeric connection state property value into an equivalent
         * <code>Boolean</code> result, which is <code>true</code> only for state 3.
         * 
         * @param state the state to be converted.
         * 
         * @return the <code>Boolean</code> value; will be <code>null</code> when no reasonable
         *         conversion was performed.
         */
        private Boolean convertConnectState(Object state) {
            Boolean result = null;
            if (state != null) {
                try {
                    // Only 3 maps to TRUE; every other number, such as 1 or 2, maps to FALSE.
                    int iVal = ((Number) state).intValue();
                    result = iVal == 3 ? Boolean.TRUE : Boolean.FALSE;
                } catch (Throwable t) {
                    // Unrecognized type. Change it to null.
                    result = null;

                    // Post an error message.
                    LogSupport.message(this, "convertConnectState",
                            "Connection state property value typed as "
                                    + state.getClass().getName() + "\n" + Debug.getStackTrace(t));
                }
            }
            return result;
        }

    }


    // ------------------------------------------------------------------------------------------
    // Private method(s)
    // ------------------------------------------------------------------------------------------

    private boolean sendMessageToService(TelephonyMessage msg) {
        ChannelDataEvent ev = null;
        boolean result = true;

        try {
            // The channel owns the event once onChannelData returns. Clearing ev means the finally
            // block disposes it only when delivery threw. Only IOException gives a false result;
            // other exceptions propagate after that disposal.
            ev = msg.createEventRec(this, (short) 0);
            channel.onChannelData(ev);
            ev = null;
        } catch (IOException ex) {
            LogSupport.exception(this, "sendMessageToService", ex, true);
            result = false;
        } finally {
            if (ev != null) {
                try {
                    ev.dispose();
                } catch (Throwable ignored) {}
                ev = null;
            }
        }

        return result;
    }


    /**
     * Does the action of sending a connect message to the telephony server
     */
    void sendConnect() {
        // The flag is set before sending, so this is the client that shows the connection
        // confirmation when the confirm state is reached.
        isOriginator = true;
        TelephonyMessage msg = TelephonyMessage.createConnectMsg();

        sendMessageToService(msg);
    }


    /**
     * Does the action of sending a disconnect message to the telephony server
     */
    void sendDisconnect() {
        // Disconnect, cancel and reconnect refusal paths clear the flag so a later confirm state
        // does not prompt this client.
        isOriginator = false;
        TelephonyMessage msg = TelephonyMessage.createDisconnectMsg();

        sendMessageToService(msg);
    }


    /**
     * Does the action of sending a cancel connect message to the telephony server
     */
    void sendCancelConnect() {
        isOriginator = false;
        TelephonyMessage msg = TelephonyMessage.createCancelConnectMsg();

        sendMessageToService(msg);
    }


    /**
     * Does the action of sending an announce message to the telephony server
     */
    void sendAnnounce() {
        TelephonyMessage msg = TelephonyMessage.createAnnounceMsg();

        sendMessageToService(msg);
    }


    /**
     * Does the action of sending an message to the telephony server, indicating session connection
     * is confirmed.
     */
    void sendAcceptConnection() {
        TelephonyMessage msg = TelephonyMessage.createAcceptConnectionMsg();

        sendMessageToService(msg);
    }


    /**
     * Does the action of sending an message to the telephony server, indicating session connection
     * is not confirmed.
     */
    void sendRejectConnection() {
        TelephonyMessage msg = TelephonyMessage.createRejectConnectionMsg();

        sendMessageToService(msg);
    }


    /**
     * Does the action of sending a reconnect message to the telephony server
     */
    void sendReconnect() {
        isOriginator = true;
        TelephonyMessage msg = TelephonyMessage.createReconnectMsg();

        sendMessageToService(msg);
    }


    /**
     * Creates the connecting dialog if needed and updates its note
     */
    private void createOrUpdateConnectionStatusDialog(final StateMachine.StateMachineEvent ev) {
        // A new status supersedes any failure dialog. The progress dialog is created once per
        // attempt and reused until a confirm, failure, idle or remote disconnect clears it.
        connectionDialogs.hideConnectionFailedDialog();

        if (connectionProgressDialog == null) {

            String title = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSTITLE);
            String initNote = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSINITIALIZING);
            // The session telephone is shown when set, otherwise the SIP address, otherwise "".
            String telOrSip = clients.getProperty("Telephony.sessionTelephone", (String) null);
            if (telOrSip == null || telOrSip.equals("")) {
                telOrSip = clients.getProperty("Telephony.sessionSIP", "");
            }
            String msg = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSMESSAGE,
                    new Object[] { telOrSip });
            connectionProgressDialog = new ProgressDialog(parent, msg, title, initNote,
                    1, 4, true);

            connectionProgressDialog.addCancelListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Cancelling from the progress dialog tells the service and drops originator
                    // status.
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

        // Only I18nMessage data changes the note: the reason from a connect acknowledgement or
        // from a status message.
        if (data != null && data instanceof I18nMessage) {
            I18nMessage reason = (I18nMessage) data;

            if (reason != null) {
                connectionProgressDialog.setNote(reason.toString());
            }
        }
    }


    private void processProgressToConfirmState() {
        // Dropping the progress dialog here means the next attempt builds a fresh one.
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        // Only the client that asked to connect is asked to confirm; the announce callback lets
        // the user announce from inside that dialog. Accepting tells both the service and the
        // state machine; declining rejects and disconnects.
        if (isOriginator) {
            boolean result = connectionDialogs.showConnectionConfirmationDialog(parent, clients,
                    new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            sendAnnounce();
                        }
                    });
            if (result) {
                sendAcceptConnection();

                stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_OK, null);
            } else {
                sendRejectConnection();

                stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_DISCONNECT, null);
            }

            // Reset after answering, so a repeated confirm state does not prompt again.
            isOriginator = false;
        }
    }


    private void processRemoteDisconnectEvent() {
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        isOriginator = false;
        connectionDialogs.hideConnectionConfirmationDialog();

        // The reason passed to the remote-disconnect dialog is always empty.
        String reason = "";
        boolean result = connectionDialogs.showRemoteDisconnectDialog(parent, clients, reason);

        if (result) {
            // The state machine is told first; sendReconnect then marks this client as originator,
            // so it is asked to confirm the new connection.
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_RECONNECT, null);
            sendReconnect();
        } else {
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL_QUERY, null);
        }
    }


    private void processStateChangeToIdle() {
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        isOriginator = false;
        // Entering idle closes every telephony dialog and clears originator status.
        connectionDialogs.hideAllDialogs();
    }


    private void processConnectFailed(final StateMachine.StateMachineEvent ev) {
        if (connectionProgressDialog != null) {
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }
        boolean showMsg = true;

        Object data = ev.getData();
        String failedReason = "";

        // Data other than a command 10 message shows the dialog with an empty reason. This
        // includes the null sent for a refused connect acknowledgement.
        if (data != null && data instanceof TelephonyMessage) {
            TelephonyMessage msg = (TelephonyMessage) data;

            // Connection failed message
            if (msg.getCommand() == 10) {
                // A failure reported for this client's own address shows no dialog. For other
                // originators, the reason sent by the service, if any, becomes the dialog text.
                short origin = msg.getOriginator();
                // -32767 marks an unknown own address; the check below keeps it from ever matching
                // an originator.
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

        // Both answers leave the failed state through EVENT_UI_CANCEL; a true answer also reopens
        // the setup dialog.
        if (result) {
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL, null);

            doSetUp();
        } else {
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL, null);
        }
    }


    private void processDisconnectQueryConnectionStatusMsg() {
        // A status event arriving while the disconnect query is open closes the remote-disconnect
        // dialog.
        connectionDialogs.hideRemoteDisconnectDialog();
    }


    private void createStateListeners() {
        // Every state-machine callback defers its work to the Swing thread through swingRunner.
        // Dialogs are therefore shown and closed there, whichever thread applied the event.
        idleConnectStateListener = new StateMachine.StateMachineEventListener() {

            public void eventFired(StateMachine.StateMachineEvent ev) {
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
                // The destination check keeps the handler to entries into the state it was
                // registered for.
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_DISCONNECT_QUERY)) {
                    final StateMachine.StateMachineEvent event = ev;

                    swingRunner.invokeLater(new Runnable() {

                        public void run() {
                            processRemoteDisconnectEvent();
                        }
                    });
                }
            }


            public void stateExited(StateMachine.StateMachineEvent ev) {}
        };


        idleStateListener = new StateMachine.StateMachineStateListener() {

            public void stateEntered(StateMachine.StateMachineEvent ev) {
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_IDLE)) {
                    final StateMachine.StateMachineEvent event = ev;

                    swingRunner.invokeLater(new Runnable() {

                        public void run() {
                            processStateChangeToIdle();
                        }
                    });
                }
            }


            public void stateExited(StateMachine.StateMachineEvent ev) {}
        };

        connectProgressConnectSucceedListener = new StateMachine.StateMachineStateListener() {

            public void stateEntered(StateMachine.StateMachineEvent ev) {
                if (ev.getDestinationState()
                        .equals(TelephonyStateMachine.STATE_CONNECTION_CONFIRM)) {

                    swingRunner.invokeLater(new Runnable() {

                        public void run() {
                            processProgressToConfirmState();
                        }
                    });
                }
            }


            public void stateExited(StateMachine.StateMachineEvent ev) {}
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


            public void stateExited(StateMachine.StateMachineEvent ev) {}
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


    private void registerStateListeners() {
        // idleConnectStateListener is shared by the idle, progress and failed states. The first
        // acknowledgement or status event from any of them opens or updates the progress dialog.
        stateMachine.addEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);
        stateMachine.addEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
        stateMachine.addStateListener(TelephonyStateMachine.STATE_IDLE, idleStateListener);

        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECTION_PROGRESS,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);

        stateMachine.addStateListener(TelephonyStateMachine.STATE_CONNECTION_CONFIRM,
                connectProgressConnectSucceedListener);
        stateMachine.addStateListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                connectProgressFailedListener);
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);

        stateMachine.addStateListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY,
                idleRemoteDisconnectListener);
        stateMachine.addEventListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS,
                disconnectQueryConnectionStatusListener);
    }


    private void removeStateListeners() {
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_IDLE,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);

        stateMachine.removeStateListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY,
                idleRemoteDisconnectListener);

        stateMachine.removeStateListener(TelephonyStateMachine.STATE_IDLE, idleStateListener);

        stateMachine.removeEventListener(TelephonyStateMachine.STATE_CONNECTION_PROGRESS,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
        stateMachine.removeStateListener(TelephonyStateMachine.STATE_CONNECTION_CONFIRM,
                connectProgressConnectSucceedListener);

        stateMachine.removeStateListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                connectProgressFailedListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, idleConnectStateListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
    }


    // ------------------------------------------------------------------------------------------
    // Inherited class(es)
    // ------------------------------------------------------------------------------------------

    public void onChannelData(ChannelDataEvent event) {
        try {
            // Every failure while decoding or dispatching is logged here and never reaches the
            // channel.
            TelephonyMessage msg = new TelephonyMessage(event);
            if (TelephonyFlags.MESSAGE_DECODE.show()) {
                LogSupport.message(this, "onChannelData", "Message received " + msg);
            }

            // Translate the individual message commands into state machine events.
            switch (msg.getCommand()) {
            // These commands are recognised but change nothing. Any command not listed reaches the
            // default case and is logged as invalid.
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
                break; // no actions

            case 2:
                // A successful or failed acknowledgement to a previously sent Connect message:
                if (msg.getAccept()) {
                    // An accepted connect passes the service's reason along as data for the
                    // progress note. A refused one reaches the failed state with no data, so its
                    // dialog has an empty reason.
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS,
                            msg.getReason());
                } else {
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_FAILED, null);
                }
                break;

            case 4:
                // An acknowledgement to a previously sent Disconnect request:
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_DISCONNECT_ACK, null);
                break;

            case 5:
                // Someone else has disconnected the telephony:
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_REMOTE_DISCONNECT, null);
                break;

            case 8:
                // Intermediate progress notification while setting up the connection; known
                // status values are replaced by localized messages.
                I18nMessage reason = msg.getReason();
                // setProgress runs here rather than through swingRunner. Statuses 1 to 4 replace
                // the service's reason with a localized note, while 0 and unlisted values keep the
                // reason as sent.
                setProgress(msg.getStatus());
                switch (msg.getStatus()) {
                case 0:
                    break;

                case 1:
                    reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSINITIALIZING);
                    break;

                case 2:
                    reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSCALLING);
                    break;

                case 3:
                    reason = i18n.getMessage(
                            StringsProperties.TELEPHONYMODULE_PROGRESSAUTHENTICATING);
                    break;

                case 4:
                    reason = i18n.getMessage(StringsProperties.TELEPHONYMODULE_PROGRESSCONNECTED);
                    break;
                }
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_STATUS, reason);
                break;

            case 9:
                // Indication that a connection was successfully established:
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_SUCCEEDED, null);
                break;

            // The whole message is the event data so processConnectFailed can compare its
            // originator with this client.
            case 10:
                // Indication that a connection could not be established:
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_FAILED, msg);
                break;

            case 11:
                // issued by session participant to accept responsibility for having the teleconf
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_ACCEPT_CONNECTION, null);
                break;

            case 12:
                // issued by session participant to reject responsibility for having the teleconf
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_REJECT_CONNECTION, null);
                break;

            default:
                LogSupport.error(this, "", "Invalid command: " + msg);
            }

        } catch (Throwable t) {
            LogSupport.exception(this, "onChannelData", t, true, "Error processing event: " + event);
        }
    }


    private void setProgress(int status) {
        // Progress updates are best effort; any failure is swallowed.
        try {
            if (connectionProgressDialog != null) {
                connectionProgressDialog.setProgress(status);
            }
        } catch (Throwable ignorable) {}
    }


    private void setStateTracing() {
        // Tracing follows the flag now and on every later change to it.
        stateMachine.setTracing(TelephonyFlags.CLIENT_STATE_TRACE.show());
        TelephonyFlags.CLIENT_STATE_TRACE.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                stateMachine.setTracing(TelephonyFlags.CLIENT_STATE_TRACE.show());
            }
        });
    }

    /**
     * Inner class to handle time limit warnings. This tracks and monitors the accrued time and time
     * limit for the current teleconference. Whenever the current participant is not the chair or
     * is not connected to the current teleconference, the time monitoring is effectively disabled.
     */
    private class TimeMonitor implements PropertyChangeListener {

        /** Accrued teleconference time. */
        private int accrued = 0;

        /** Teleconference time limit. */
        private int limit = -1;

        /** Grace period before the time limit at which the time warning dialog is displayed. */
        private int grace = 5;

        /**
         * Flag indicating that we have already warned about the teleconference length and should
         * not warn again.
         */
        private boolean warned = false;


        /**
         * Creates our local time monitor.
         */
        TimeMonitor() {}


        /**
         * Implements the <code>PropertyChangeListener</code> interface. This evaluates changes to
         * the properties we care about and responds appropriately.
         * 
         * @param ev the change event.
         */
        public void propertyChange(PropertyChangeEvent ev) {
            // This listener is registered for all client-list properties, so every property change
            // re-runs the limit check below, not only changes to the time values.
            String propName = ev.getPropertyName();
            Object newVal = ev.getNewValue();

            // Evaluate the propery name to identify the one we want
            if ("Telephony.accruedTime".equals(propName)) {
                // An absent accrued time counts as 0.
                accrued = (newVal == null ? 0 : ((Number) newVal).intValue());
            }

            // Process property changes related to the limit.
            else if ("Telephony.timeLimit".equals(propName)) {
                // Changing the limit or the grace period re-arms the warning. An absent limit
                // becomes -1, which disables the check.
                limit = (newVal == null ? -1 : ((Number) newVal).intValue());
                warned = false;
            }

            // Process the grace period property.
            else if ("Telephony.timeLimitGrace".equals(propName)) {
                int prev = grace;
                grace = (newVal == null ? 5 : ((Number) newVal).intValue());
                warned = false;
            }

            // If the teleconferencing time limit has not been enabled, there's
            // nothing to do.
            if (limit < 1) {
                // Limits below 1 mean no limit is enforced.
                return;
            }

            // If the current state is not connected, there's nothing
            // to do either.
            if (!telImps.isConnected()) {
                return;
            }

            // Even if we're enabled and connected, but the current participant
            // is anything except the chair, quietly ignore the time limit.
            Chair chair = ChairProtocol.getChair(clients);
            if (chair == null || !chair.isMe()) {
                return;
            }

            // At this juncture, we have a valid time limit and the current user
            // is the chair. But if the warning has already fired, we silently
            // ignore any further accrued time property change.
            if (accrued > limit - grace && !warned) {
                // Set the warned flag to prevent this logic from firing again.
                warned = true;

                // The warning fires once, on the first change after accrued exceeds limit minus
                // grace. For example limit 60 and grace 5 warn at accrued 56 with timeLeft 4. The
                // message uses the raw difference while the title is clamped at 0, so accrued 62
                // gives -2 in the message and 0 in the title.
                int timeLeft = limit - accrued;

                // Show a warning dialog that does not block the current thread.
                String msg = i18n.getString(StringsProperties.TELEPHONYMODULE_TIMEWARNINGMSG,
                        new Object[] { new Integer(timeLeft) });
                String title = i18n.getString(StringsProperties.TELEPHONYMODULE_TIMEWARNINGTITLE,
                        new Object[] { new Integer(Math.max(0, limit - accrued)) });
                ModalDialog.showMessageDialogAsync(120, parent, msg,
                        title, JOptionPane.WARNING_MESSAGE);
            }
        }

    }


    /** {@inheritDoc} */
    public void attach() {
        // clients must be set before TelephonyIMPS is created and published, because every API
        // read goes through it.
        client = clientProvider.get();
        clients = client.getClientList();

        telImps = new TelephonyIMPS();
        // The API is published before the channel is acquired. If acquisition fails, the method
        // returns with the API in place but without any client-list or state-machine listeners.
        imps.provideAPI(TelephonyAPI.class, telImps);

        // Allocate the non-persistent channel in support of the protocol.
        try {
            channel = client.acquireChannel("telephony", (byte) 2, this, this);
            channel.setProtocol(new TelephonyProtocol());
        } catch (JinxChannelException cx) {
            LogSupport.exception(this, "configure", cx, true);
            return;
        }

        // Hook up the local Bean API implementation object to the front
        // end of the Jinx client list to deliver property changes from
        // the protocol messages.
        clients.addPropertyChangeListener(telImps);
        // Per-client listening is needed because audioMode is a client property, not a list
        // property.
        clients.addClientPropertyChangeListener(telImps);

        // Add the time tracker to ensure the user is informed if the
        // teleconference time limit is about to be exceeded.
        clients.addPropertyChangeListener(tMonitor);

        // Registered for all properties and again by name for the connection state and chair;
        // detach removes each of these registrations.
        clients.addPropertyChangeListener(this);
        clients.addPropertyChangeListener("Telephony.connectionState", this);
        clients.addPropertyChangeListener("chair", this);

        // Listen for all changes to produce annotations
        clients.addPropertyChangeListener((byte) 0, new TelephonyAnnotationProvider());

        // Hook up the state machine listeners.
        registerStateListeners();
    }


    /** {@inheritDoc} */
    public void start() {
        confEngine.registerCommand(confTelCmdProvider);
        confEngine.registerCommand(connectTelCmdProvider);
        confEngine.registerCommand(discTelCmdProvider);
    }


    /** {@inheritDoc} */
    public void stop() {
    }


    /** {@inheritDoc} */
    public void detach() {
        // Detach from the local client list, remove the property/client change
        // listeners and drop the local references.
        clients.removePropertyChangeListener(this);
        // Once clients is null, every method that checks it treats the module as detached.
        clients.removePropertyChangeListener(tMonitor);
        clients.removeClientPropertyChangeListener(telImps);
        clients.removePropertyChangeListener(telImps);
        clients.removePropertyChangeListener("chair", this);
        clients.removePropertyChangeListener("Telephony.connectionState", this);
        clients = null;

        client = null;

        removeStateListeners();
    }


    private void createFeatures() {
        // Create the (activatable) setup menu item.
        setupMenuFeature = broker.createActionFeature(this, "/telephony/setupMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_SETUPMENUITEM), null);
        setupMenuFeature.addActionFeatureListener(this);

        // Create the "connect/disconnect teleconference" menu item; its name is set in updateUI.
        connectMenuFeature = broker.createActionFeature(this, "/telephony/connectMenu", null, null);
        connectMenuFeature.addActionFeatureListener(this);

        // Create the "announce session participants" menu item; its name is set in updateUI.
        announceMenuFeature = broker.createActionFeature(this, "/telephony/announceMenu", null,
                null);
        announceMenuFeature.addActionFeatureListener(this);

        // Create the "Active Speakers volume up to Teleconference" menu item.
        volUpToMenuFeature = broker.createActionFeature(this, "/telephony/volUpToMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEUPTOMENUITEM), null);
        volUpToMenuFeature.addActionFeatureListener(this);

        // Create the "Teleconference up to Active Speakers" menu item.
        volUpFromMenuFeature = broker.createActionFeature(this, "/telephony/volUpFromMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEUPFROMMENUITEM), null);
        volUpFromMenuFeature.addActionFeatureListener(this);

        // Create the "Active Speakers volume down to Teleconference" menu item.
        volDownToMenuFeature = broker.createActionFeature(this, "/telephony/volDownToMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEDOWNTOMENUITEM), null);
        volDownToMenuFeature.addActionFeatureListener(this);

        // Create the "Teleconference down to Active Speakers" menu item.
        volDownFromMenuFeature = broker.createActionFeature(this, "/telephony/volDownFromMenu",
                i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEDOWNFROMMENUITEM), null);
        volDownFromMenuFeature.addActionFeatureListener(this);

        // Register an annotation with the user interface.
        session.registerAnnotation("TelephonyActivityAnnotation", 0);
    }

    /**
     * Class managing annotations when changes in settings happen.
     */
    private class TelephonyAnnotationProvider implements PropertyChangeListener {

        /** {@inheritDoc} */
        public void propertyChange(PropertyChangeEvent evt) {
            // After detach, changes are ignored.
            if (clients == null) {
                return;
            }

            String propertyName = evt.getPropertyName();
            // The owner is the client whose property changed; unknown owners are skipped.
            short ownerId = clients.getPropertyOwner(evt.getSource());
            ClientInfo ci = clients.get(ownerId);

            if (ci == null) {
                return;
            }
            if (propertyName.equals("Telephony.audioMode")) {
                // An absent mode reads as 1. Modes 2 and 3 mark the participant as being in the
                // teleconference.
                int mode = ci.getProperty("Telephony.audioMode", 1);

                // Add an annotation to show who is in the teleconference.
                if (mode == 2 || mode == 3) {
                    session.setAnnotationValue(ownerId, "TelephonyActivityAnnotation", 1);
                } else {
                    session.setAnnotationValue(ownerId, "TelephonyActivityAnnotation", 0);
                }

                // Determine who the bridge is for feature control purposes.
                if (mode == 3) {
                    // A participant in mode 3 becomes the bridge. The bridge is cleared only when
                    // that same participant moves to a mode other than 2, so 3 -> 2 keeps it. For
                    // example participant 5 going 3 -> 1 resets bridgeParticipantId to -1.
                    bridgeParticipantId = ownerId;
                } else if (mode != 2 && ownerId == bridgeParticipantId) {
                    bridgeParticipantId = UNDEFINED_BRIDGE_PARTICIPANT_ID;
                }
            }
        }
    }

}
