package com.dormelio.groupware.telephony.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.telephony.TelephonyFlags;
import com.dormelio.groupware.telephony.TelephonyMessage;
import com.dormelio.groupware.telephony.TelephonyProtocol;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.ProgressDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StateMachine;
import com.dormelio.util.Swing;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Telephony Module manages the teleconference connection of the session:
 * setup, connect/disconnect lifecycle and the related menu items and bean.
 */
public class TelephonyModule extends ModuleAdapter implements
    ActionListener,
    ChannelListener,
    ChannelDataListener
{
    /** Property mapping - key is API name, value is protocol name. */
    private static final TreeMap propMap = new TreeMap();

    /** Property mapping - key is protocol name, value is API name. */
    private static final TreeMap revMap = new TreeMap();

    /**
     * Both maps must stay one-to-one. Binding a second API name to the same protocol name would
     * overwrite the reverse entry, and events for that property would then be forwarded under only
     * one API name.
     */
    private static void bindProperties(String apiProp, String protoProp){
        propMap.put(apiProp, protoProp);
        revMap.put(protoProp, apiProp);
    }

    static{
        // These bindings fix which protocol properties are visible through TelephonyAPI. A
        // property left out here is neither readable through getProperty nor forwarded as a change
        // event.
        bindProperties("TelephonyAPI.enabled",
                "Telephony.enabled");

        bindProperties("TelephonyAPI.connected",
                "Telephony.connectionState");

        bindProperties("TelephonyAPI.accruedTime",
                "Telephony.accruedTime");

        bindProperties("TelephonyAPI.timeLimit",
                "Telephony.timeLimit");

        bindProperties("TelephonyAPI.audioMode",
                "Telephony.audioMode");

        bindProperties("TelephonyAPI.participantTelephone",
                "Telephony.participantTelephone");

        bindProperties("TelephonyAPI.participantPIN",
                "Telephony.participantPIN");

        bindProperties("TelephonyAPI.moderatorTelephone",
                "Telephony.moderatorTelephone");

        bindProperties("TelephonyAPI.moderatorPIN",
                "Telephony.moderatorPIN");
    }

    /** Local reference to i18n */
    private I18n i18n = new I18n(this);

    /** Parent frame, for modal dialog popups. */
    private Frame parent = null;

    /** The client connection */
    private Client client = null;

    /** The client list */
    private ClientList clients = null;

    /** The telephony data channel */
    private Channel channel = null;

    /** The telephony IMPS object */
    private TelephonyIMPS imps = null;

    /** Runs in main event thread to update UI */
    private Runnable uiUpdater = null;

    /** Time monitoring support */
    private TimeMonitor tMonitor = new TimeMonitor();

    /** The UI bean */
    private TelephonyBean telBean = null;

    /** The teleconference setup menu item */
    private CMenuItem setupItem = null;

    /** The connection menu trigger separator */
    private JSeparator connectMenuSeparator = new JSeparator();

    /** The connection menu trigger item */
    private CMenuItem connectItem = null;

    /** The play announcement menu separator */
    private JSeparator announceMenuSeparator = new JSeparator();

    /** The play announcement menu item */
    private CMenuItem announceItem = null;

    /** The volume up menu item */
    private CMenuItem volUpItem = null;

    /** The volume down menu item */
    private CMenuItem volDownItem = null;

    /** The connection controller interface */
    private TelephonyConnectionController controller = null;

    /** The state machine used to handle connect/disconnect lifecycle */
    private TelephonyStateMachine stateMachine = new TelephonyStateMachine();

    /** Dialog used to show connection progress to the user */
    private ProgressDialog connectionProgressDialog = null;

    /** Holds the user confirmation dialogs used */
    private ConnectionDialogs connectionDialogs = new ConnectionDialogs();

    /** Holds the teleconference setup dialog */
    private TeleconferenceSetupDialog setupDialog = null;

    /** Flag indicating whether we are the originator of the current connection attempt */
    private boolean isOriginator = false;

    /** Listener used to handle the IDLE-Connected state */
    private StateMachine.StateMachineEventListener idleConnectStateListener;

    /** Listener used to handle server initiated disconnect request */
    private StateMachine.StateMachineStateListener idleRemoteDisconnectListener;

    /** Listener used to clean up UI when connection attempt is abandoned */
    private StateMachine.StateMachineStateListener idleStateListener;

    /** Listener used to clean up UI when connection is formed and user chooses wait for completion */
    private StateMachine.StateMachineStateListener connectProgressConnectSucceedListener;

    /** Listener used to clean up UI when connection fails and user chooses not to retry */
    private StateMachine.StateMachineStateListener connectProgressFailedListener;

    /** Listener that processes the disconnect query connection status message */
    private StateMachine.StateMachineEventListener disconnectQueryConnectionStatusListener;

    /**
     * Creates the Telephony Module.
     */
    public TelephonyModule(){
        super("telephony");

        // Register for build identification.
        VersionManager.getInstance().registerComponent(this);

        // Register the module type.
        registerModuleType(2);

        // Internationalized title and mnemonic.
        registerTitleAndMnemonic(i18n.getString(StringsProperties.TELEPHONYMODULE_TITLE));

        // Internationalized icon.
        registerIcon(i18n.getIcon("TelephonyModule.icon"));

        // Create IMPS object here, so it is available to the world.
        imps = new TelephonyIMPS();

        // Add the API to IMPS
        Imps.provideAPI(TelephonyAPI.class, imps);

        // Create Runnable to update UI in main event thread
        // (Created once to save on object creation)
        uiUpdater = new Runnable(){
            // All property and channel callbacks post this single instance to the Swing thread
            // rather than updating the UI directly.
            public void run(){
                updateUI();
            }
        };

        // Internationalize and then create the setup menu item
        setupItem = new CMenuItem(i18n.getString(StringsProperties.TELEPHONYMODULE_SETUPMENUITEM));
        setupItem.addActionListener(this);

        // Create the remaining menu items
        connectItem = new CMenuItem();
        connectItem.addActionListener(this);

        announceItem = new CMenuItem();
        announceItem.addActionListener(this);

        volUpItem = new CMenuItem(i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEUPMENUITEM));
        volUpItem.addActionListener(this);

        volDownItem = new CMenuItem(i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEDOWNMENUITEM));
        volDownItem.addActionListener(this);

        // Tracing and the state listeners are set up here, once. They are only attached to the
        // state machine in configure and detached in unconfigure.
        setStateTracing();

        createStateListeners();


    }

    //===========================================================================
    // BEGIN ModuleAdapter IMPL
    //===========================================================================

    /**
     * @see com.dormelio.groupware.Module#getCommandClasses()
     */
    @Override
    public Class[] getCommandClasses(){
        return new Class[] {
                // Commands relating to the Teleconferencing feature
                ConfigureTeleconferenceCmd.class,
                ConnectTeleconferenceCmd.class,
                DisconnectTeleconferenceCmd.class
        };
    }

    //===========================================================================
    // END ModuleAdapter IMPL
    //===========================================================================

    /**
     * Retrieves the current teleconference connection state from the protocol
     *
     * @return the connection state; 1 (disconnected) if there is no client list
     */
    int getProtocolState(){
        // When there is no client list, or the property is absent, the state reads as 1
        // (disconnected).
        if (clients == null){
            return 1;
        }
        return clients.getProperty("Telephony.connectionState",
                1);
    }

    /**
     * Checks whether Teleconferencing makes sense in the current session
     *
     * @return true if the session is a teleconferencing session; false if not
     */
    boolean isSessionTeleconferencingAvailable(){
        return imps != null && imps.isEnabled();
    }

    /**
     * Sets up teleconferencing parameters for the session.  Note that this doesn't
     *  issue the connect to start up the teleconference.
     * @param participantPhone Phone number for participant access
     * @param participantPIN Participant PIN
     * @param moderatorPhone Phone number for moderator access
     * @param moderatorPIN moderator PIN
     * @param sessionPhone Phone number the session calls out to
     * @param sessionSIP SIP address the session calls out to
     * @param sessionPIN Session PIN
     */
    void setUpSessionTeleconference(String participantPhone, String participantPIN,
                                    String moderatorPhone, String moderatorPIN,
                                    String sessionPhone, String sessionSIP, String sessionPIN){
        if (clients == null){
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

    /**
     * Checks whether the teleconferencing parameters for the session are available
     *
     * @return <code>true</code> if a session telephone number or SIP address is set
     */
    boolean isSessionTeleconferenceSetUp(){
        if (clients == null){
            return false;
        }
        String tel = clients.getProperty("Telephony.sessionTelephone", "");
        String sip = clients.getProperty("Telephony.sessionSIP", "");

        // Either a session telephone number or a SIP address is enough to count as set up. Null
        // and empty values both count as unset.
        return (tel != null && !"".equals(tel)) || (sip != null && !"".equals(sip));
    }

    /**
     * Checks whether the teleconferencing parameters have been set up for participants
     *
     * @return <code>true</code> if this class has been configured;
     * otherwise <code>false</code>
     */
    private boolean isTeleconferenceSetUp(){
        if (!isSessionTeleconferenceSetUp()){
            return false;
        }

        // A participant telephone number is needed on top of the session number or SIP address.
        // Without it the bean offers setup rather than connect.
        String pTel = clients.getProperty("Telephony.participantTelephone", "");

        // A participant telephone number is required
        return pTel != null && !"".equals(pTel);
    }

    /**
     * Offline configuration is not supported by this module.
     *
     * @throws ModuleInapplicableException always
     */
    @Override
    public void configure() throws ModuleInapplicableException{
        throw new ModuleInapplicableException("The Telephony module is only relevant when online.");
    }

    /**
     * Configures the Telephony Object.  We need to set up a data channel here.
     * In addition, we subscribe to Client List property change events,
     * such as changes to:
     *
     *  <ul>
     *  <li> the accrued time.
     *  <li> the time limit.
     *  <li> the connection state.
     *  <li> and Chair changes.
     *  </ul>
     *
     *  This method also creates the TelephonyBean.
     *
     * @param theClient The Client connection object
     * @param top The parent Frame object
     */
    @Override
    public void configure( Client theClient, Frame top ){
        parent = top;
        client = theClient;
        clients = client.getClientList();

        // If no channel can be acquired, configure stops here. No listeners are registered, no
        // bean is created, and the module stays without UI.
        try{
            // Acquire a communications channel
            channel = client.acquireChannel("telephony",
                    (byte) 2,
                    this, this);

            channel.setProtocol(new TelephonyProtocol());
        }catch( JinxChannelException cx ){
            Debug.exception(this, "configure", cx, true);
            return;
        }

        // The IMPS bridge listens to both session-wide and per-client properties. Audio mode is
        // set per client, so that part of the bridge depends on the per-client registration.
        clients.addPropertyChangeListener(imps);
        clients.addClientPropertyChangeListener(imps);

        // Time limit monitor
        clients.addPropertyChangeListener(tMonitor);

        clients.addPropertyChangeListener(this);

        // Catch connection state changes
        clients.addPropertyChangeListener("Telephony.connectionState", this);

        // Catch chair changes
        clients.addPropertyChangeListener("chair", this);

        // Register listeners relating to UI processes
        registerStateListeners();

        // Create bean
        telBean = new TelephonyBean(this);
        // The bean starts disabled and hidden, and updateUI decides its visibility once properties
        // arrive.
        telBean.setEnabled(false);
        telBean.setVisible(false);
        setBean(telBean);
    }

    /**
     * Starts the module; nothing to do.
     */
    @Override
    public void start(){
    }

    /**
     * Stops the module; nothing to do.
     */
    @Override
    public void stop(){
    }

    /**
     * Unconfigure the module.
     */
    @Override
    public void unconfigure(){
        // Listeners are removed while clients is still set. Nulling the list first would make
        // these calls fail.
        clients.removePropertyChangeListener(this);

        clients.removePropertyChangeListener(tMonitor);

        clients.removeClientPropertyChangeListener(imps);
        clients.removePropertyChangeListener(imps);

        clients.removePropertyChangeListener("chair", this);
        clients.removePropertyChangeListener("Telephony.connectionState", this);

        clients = null;
        client = null;

        setBean(null);
        telBean = null;

        // The state machine listeners are removed last, after the client list is gone. From then
        // on no dialog work is triggered by state changes.
        removeStateListeners();
    }

    //===========================================================================
    // END Module IMPL
    //===========================================================================

    /**
     * Update the UI state (menu item and bean states)
     */
    public void updateUI(){

        ModularApp app = getApplication();
        if (app == null){
            return;
        }

        if (clients == null){
            return;
        }

        // Calculate the states - note that being unadministered is DISCONNECTED state
        Chair chair = null;
        if (clients != null){
            chair = ChairProtocol.getChair(clients);
        }

        boolean amChair = chair == null ? false : chair.isMe();
        boolean isLive = client != null && !client.isPlayback();
        boolean isEnabled = imps == null ? false : imps.isEnabled();
        boolean isConnected = imps == null ? false : imps.isConnected();
        int state = getProtocolState();
        boolean isSetUp = isSessionTeleconferenceSetUp();
        boolean isFullySetUp = isTeleconferenceSetUp();
        // Any state other than 1 counts as not disconnected. Intermediate states therefore also
        // show the disconnect text on the connect item.
        boolean isDisconnected =  state == 1;

        // Get session related labels
        String sessionLabel = JinxLabelProps.get(clients, "Label.session");
        String sessionTitleLabel = JinxLabelProps.get(clients, "Label.Session");

        // Master control of UI visibility
        boolean showUI = isEnabled && amChair && isLive;

        if (TelephonyFlags.UPDATE_UI.show()){
            Debug.message(this, "updateUI",
                    "chair=" + amChair +
                            " isLive=" + isLive +
                            " isEnabled=" + isEnabled +
                            " isConnected=" + isConnected +
                            " isDisconnected=" + isDisconnected +
                            " isSetUp=" + isSetUp +
                            " showUI=" + showUI);
        }

        // Configure the bean visibility
        if (telBean != null){
            // The bean is shown to every live participant when telephony is enabled. Moderator
            // status only changes how it behaves.
            telBean.setModerator(amChair);
            // The bean's configured flag needs the participant phone as well, which is stricter
            // than the set-up check used for the connect item.
            telBean.setConfigured(isFullySetUp);

            // Hide the bean when not enabled or in playback mode
            telBean.setVisible(isEnabled && isLive);

            telBean.setState(state);
        }

        // Configure the menu item states and texts
        setupItem.setEnabled(showUI);
        // Every item needs showUI, which means telephony is enabled, this client is chair, and the
        // session is live rather than playback. The connect item is also enabled whenever the
        // state is not disconnected, so a disconnect is always offered, and otherwise only once
        // the session number or SIP address is set.
        connectItem.setEnabled(
                showUI && (!isDisconnected || isSetUp));
        announceItem.setEnabled(showUI && isConnected);
        volUpItem.setEnabled(showUI && isConnected);
        volDownItem.setEnabled(showUI && isConnected);

        setupItem.setToolTipText(i18n.getString(StringsProperties.TELEPHONYMODULE_SETUPMENUITEMTIP,
                new Object[] {sessionLabel}));
        connectItem.setText(!isDisconnected ?
                i18n.getString(StringsProperties.TELEPHONYMODULE_DISCONNECTMENUITEM, new Object[] {sessionTitleLabel}) :
                i18n.getString(StringsProperties.TELEPHONYMODULE_CONNECTMENUITEM, new Object[] {sessionTitleLabel}));
        connectItem.setToolTipText(!isDisconnected ?
                i18n.getString(StringsProperties.TELEPHONYMODULE_DISCONNECTMENUITEMTIP, new Object[] {sessionTitleLabel})
                : i18n.getString(StringsProperties.TELEPHONYMODULE_CONNECTMENUITEMTIP, new Object[] {sessionLabel}));
        announceItem.setText(i18n.getString(StringsProperties.TELEPHONYMODULE_ANNOUNCEMENUITEM, new Object[] {sessionTitleLabel}));
        announceItem.setToolTipText(i18n.getString(StringsProperties.TELEPHONYMODULE_ANNOUNCEMENUITEMTIP, new Object[] {sessionLabel}));

        volUpItem.setToolTipText(i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEUPMENUITEMTIP, new Object[] {sessionLabel}));
        volDownItem.setToolTipText(i18n.getString(StringsProperties.TELEPHONYMODULE_VOLUMEDOWNMENUITEMTIP, new Object[] {sessionLabel}));

        // Configure the menu items themselves
        setMenuItemVisible(3, setupItem, showUI);
        setMenuItemVisible(2, connectMenuSeparator, showUI);
        setMenuItemVisible(2, connectItem, showUI);
        setMenuItemVisible(2, announceMenuSeparator, showUI);
        setMenuItemVisible(2, announceItem, showUI);
        setMenuItemVisible(2, volUpItem, showUI);
        setMenuItemVisible(2, volDownItem, showUI);
    }

    /**
     * Show or hide a menu item/separator
     *
     * @param type the type of menu
     * @param item the item (or separator) to show/hide
     * @param visible whether the item is to be made visible
     */
    private void setMenuItemVisible(int type, Component item, boolean visible){
        app.setInterfaceItemVisible(this, 1, type, item, visible);
    }

    /**
     * Called when a menu item is activated.
     *
     * @param ev The ActionEvent that triggers this action.
     */
    public void actionPerformed( ActionEvent ev ){
        Object src = ev.getSource();

        if (src == setupItem){
            // Show the teleconference setup dialog
            doSetUp();
        }else if (src == connectItem){
            // Connect/disconnect toggle
            doToggleConnect();
        }else if (src == announceItem){
            // Play connect/disconnect announcements
            sendAnnounce();
        }else if (src == volUpItem){
            // Increase voice prompt volume
            TelephonyMessage msg = TelephonyMessage.createOutVolumeUpMsg();
            sendMessageToService(msg);
        }else if (src == volDownItem){
            // Decrease voice prompt volume
            TelephonyMessage msg = TelephonyMessage.createOutVolumeDownMsg();
            sendMessageToService(msg);
        }
    }

    /**
     * Shows the teleconference setup dialog
     */
    void doSetUp(){

        // Create the connection controller (the UI uses it to tell us what to do)
        if (controller == null){
            // The controller is created once and reused by every setup dialog that follows.
            controller = new TelephonyConnectionController(){
                /** @see com.dormelio.groupware.telephony.module.TelephonyConnectionController#isConnected() */
                public boolean isConnected(){
                    return imps == null ? false : imps.isConnected();
                }

                /** @see com.dormelio.groupware.telephony.module.TelephonyConnectionController#connect() */
                public void connect(){
                    sendConnect();

                }

                /** @see com.dormelio.groupware.telephony.module.TelephonyConnectionController#disconnect() */
                public void disconnect(){
                    sendDisconnect();
                }
            };
        }

        // Already open - hide first, then re-display
        if (setupDialog != null){
            // Only one setup dialog is referenced at a time. An open one is hidden before a new
            // one is built with current values.
            setupDialog.setVisible(false);
        }

        // Show the dialog
        String title = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIMPLETITLE);
        setupDialog = new TeleconferenceSetupDialog(parent, title, client, controller, this);
        setupDialog.show();
    }

    /**
     * Asks the user for disconnection intent and then proceeds, if OK was pressed
     * in the confirmation dialog.
     */
    void queryAndDisconnect(){
        if (connectionDialogs.showConfirmDisconnectDialog(parent, clients)){
            disconnect();
        }
    }

    /**
     * Initiates a disconnect
     */
    void disconnect(){
        // Set state first, then send the disconnect
        stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_DISCONNECT, null);
        // The state machine is moved to the disconnect path before the message goes out. With the
        // order swapped, an acknowledgement handled on the channel thread could be applied against
        // the pre-disconnect state.
        sendDisconnect();
    }

    /**
     * Checks whether the current connection state is disconnected
     * @return <code>true</code> if the protocol is in the
     * disconnected state.
     */
    boolean isDisconnected(){
        return getProtocolState() == 1;
    }

    /**
     * If currently disconnected, then issue a connect
     * If currently connected, then issue a disconnect.
     */
    private void doToggleConnect(){
        // The decision rests on the protocol state, not on the API's connected flag. A connection
        // in progress therefore goes to the disconnect query.
        if (isDisconnected()){
            sendConnect();
        }else{
            queryAndDisconnect();
        }
    }

    /**
     * Action for moderator connect/disconnect/setup - based on the level of
     * engagement as follows:
     *
     *  <ul>
     *  <li> If telephony is not enabled, no action occurs
     *  <li> If we are the moderator, then clicking the bean when connected
     *       causes a disconnect
     *  <li> If we are the moderator, then clicking the bean when not set up, we
     *       launch the setup dialog
     *  <li> If we are the moderator, then clicking the bean when set up, we
     *       send a connect
     *  <li> If we are not the moderator, no action will occur.
     *  <li> If the modifier keys are engaged, we always launch the setup dialog
     *       (unless connected)
     *  </ul>
     *
     * @param modified <code>true</code> if the modifier keys are engaged
     */
    private void doBeanAction(boolean modified){
        if (clients == null){
            return;
        }

        if (imps == null){
            return;
        }

        if (!imps.isEnabled()){
            return;
        }

        // Nobody running as the chair right now.
        Chair chair = ChairProtocol.getChair(clients);
        if (chair == null){
            return;
        }

        // We are not the chair, no UI elements active
        if (!chair.isMe()){
            return;
        }

        // Connected goes to disconnect
        if (imps.isConnected()){
            // The connected check comes first, so a modifier press never opens setup while
            // connected. A press without the modifier connects only when fully set up, and setup
            // is shown otherwise.
            queryAndDisconnect();
        }else if (!modified && isTeleconferenceSetUp()){
            // We have required credentials, so can sensibly connect
            sendConnect();
        }else{
            // No conditions met for a connect, so show setup.
            doSetUp();
        }
    }

    //===========================================================================
    // BEGIN ChannelListener IMPL
    //===========================================================================

    /**
     * Notifies us when the channel state changes.  Losing the channel
     * means losing permission to run the teleconference.
     *
     * @param event the ChannelEvent
     */
    public void channelStateChanged(ChannelEvent event){
        switch (event.getState()){
            // Channel state 2 is treated as lost permission. Every other state only refreshes the
            // UI.
            case 2:
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_PERMISSION_LOST, null);
            default:
                break;
        }

        Debug.swingInvokeLater(uiUpdater);
    }

    /**
     *
     * This module needs to take actions on some property change events
     *  namely the chair change and connectionState; the UI is updated for all.
     *  For the chair change - if we are not the chair, permission is lost
     *  and the setup dialog is closed.
     *
     * @param ev the PropertyChangeEvent
     */
    public void propertyChange( PropertyChangeEvent ev ){
        String propName = ev.getPropertyName();
        Object newVal = ev.getNewValue();

        if (propName.equals("chair")){
            Chair chair = ChairProtocol.getChair(clients);
            boolean amChair = chair == null ? false : chair.isMe();
            // Losing the chair revokes permission and closes any open setup dialog. Gaining the
            // chair only refreshes the UI.
            if (!amChair){
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_PERMISSION_LOST, null);
                // Kill off the setup dialog, if it is open
                if (setupDialog != null){
                    setupDialog.setVisible(false);
                    setupDialog = null;
                }
            }
        }

        if (propName.equals("Telephony.connectionState")){
            // Only a new Integer state of 1 (disconnected) closes an open disconnect dialog. The
            // hide is posted to the Swing thread because this listener can run off it.
            if (newVal instanceof Integer && ((Integer) newVal).intValue() == 1){
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                        connectionDialogs.hideConfigDisconnectDialog();
                    }
                });

            }
        }

        Debug.swingInvokeLater(uiUpdater);
    }

    //===========================================================================
    // END ChannelListener IMPL
    //===========================================================================

    //===========================================================================
    // BEGIN TelephonyIMPS
    //===========================================================================

    /**
     * An IMPS implementation that bridges the Telephony properties as protocol
     * properties.  The properties forwarded from the protocol have
     * "Telephony." names while the IMPS bean names have
     * "TelephonyAPI." names.
     *
     */
    private class TelephonyIMPS implements TelephonyAPI, PropertyChangeListener{
        /** Property change support, shared through delegation. */
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        /** The audio mode to restore */
        private Object savedAudioMode = null;
        /** The session to (potentially) restore the audio mode for */
        private Object savedSession = null;

        /**
         * Returns the IMPS messaging provider name.
         *
         * @return messaging provider name
         */
        public String getProvider(){
            return "telephony";
        }

        /**
         * Returns the IMPS messaging provider tier.
         *
         * @return messaging provider tier
         */
        public byte getTier(){
            return 32;
        }

        /**
         * Checks whether telephony is enabled for this conference
         *
         * @return <code>true</code> if the conference supports telephony,
         * <code>false</code> if not, or if there is no client list.
         */
        public boolean isEnabled(){
            if (clients == null){
                return false;
            }
            // This is false until configure supplies a client list, even though the API is
            // published from the constructor.
            return clients.getProperty("Telephony.enabled", false);
        }

        /**
         * Checks whether we are currently engaged in a teleconference
         *
         * @return <code>true</code> if we are connected to a teleconference;
         * otherwise <code>false</code>.
         */
        public boolean isConnected(){
            try{
                // Unboxing a null result (unmapped value, no client list, unreadable state)
                // throws. The catch turns that into false, so callers always get a plain boolean.
                return (Boolean) getProperty("TelephonyAPI.connected");
            }catch( Throwable ignored ){
                return false;
            }
        }

        /**
         * Checks whether a given user on the conference appears to have
         * established a bridge connection.
         *
         * @param clientAddr the client address to consult
         * @return <code>true</code> if clientAddr is a teleconference bridge
         * attached to the session
         */
        public boolean isBridge(short clientAddr){
            // A client with no client info or no audio mode reads as 0, so it is never reported as
            // a bridge.
            return getAudioMode(clientAddr) == 3;
        }

        /**
         * Get the audio mode of the given client on the conference.
         *
         * @param clientAddr the client address to consult
         * @return the audio mode of the indicated client, 0 if unknown
         */
        public int getAudioMode(short clientAddr){
            if (clients == null){
                return 0;
            }

            ClientInfo ci = clients.get(clientAddr);
            if (ci == null){
                return 0;
            }

            Object val = ci.getProperty("Telephony.audioMode");
            if (val == null){
                return 0;
            }
            // A non-numeric audio mode value would throw ClassCastException to the caller.
            int iVal = ((Number) val).intValue();
            return iVal;
        }

        /**
         * Set audio mode for this client.  Audio mode must be 1 or 2.
         *
         * @param myAudioMode the desired audio mode
         * @throws IllegalStateException if there is no client list or
         * own client info.
         * @throws IllegalArgumentException if myAudioMode is not 1 or 2.
         */
        public void setAudioMode(int myAudioMode){
            // Only modes 1 and 2 may be set locally. Mode 3 is reported by isBridge and cannot be
            // chosen here.
            if (myAudioMode != 1 &&
                    myAudioMode != 2){
                throw new IllegalArgumentException("Invalid audio mode: " +
                        myAudioMode);
            }
            if (clients == null){
                throw new IllegalStateException(
                        "No client list");
            }
            ClientInfo ci = clients.getMyClient();
            if (ci == null){
                throw new IllegalStateException(
                        "Failed to locate own client info");
            }
            ci.setProperty("Telephony.audioMode", myAudioMode);
        }

        /**
         * Retrieves the remembered participant telephone number
         *
         * @return number dialed for participant access
         */
        public String getParticipantTelephone() {
            Object val = getProperty("TelephonyAPI.participantTelephone");
            if (val == null){
                return "";
            }

            return String.valueOf(val);
        }

        /**
         * Retrieves the remembered participant telephone PIN
         *
         * @return PIN for participant access
         */
        public String getParticipantPIN() {
            Object val = getProperty("TelephonyAPI.participantPIN");
            if (val == null){
                return "";
            }

            return String.valueOf(val);
        }

        /**
         * Retrieves the remembered moderator telephone number
         *
         * @return number dialed for moderator access (empty string for non-moderators)
         */
        public String getModeratorTelephone() {
            Object val = getProperty("TelephonyAPI.moderatorTelephone");
            if (val == null){
                return "";
            }

            return String.valueOf(val);
        }

        /**
         * Retrieves the remembered moderator telephone PIN
         *
         * @return PIN for moderator access (empty string for non-moderators)
         */
        public String getModeratorPIN() {
            Object val = getProperty("TelephonyAPI.moderatorPIN");
            if (val == null){
                return "";
            }

            return String.valueOf(val);
        }

        /**
         * Get a named property value
         *
         * @param prop the name of a property known by TelephonyAPI
         * @return the property's value, as known by the client list
         */
        public Object getProperty(String prop){
            // Special case - moderator telephony information only available for moderators
            if ("TelephonyAPI.moderatorTelephone".equals(prop) ||
                    "TelephonyAPI.moderatorPIN".equals(prop)){
                // Moderator phone and PIN are hidden from anyone who is not the current chair. The
                // public getters then turn the null into an empty string.
                Chair chair = ChairProtocol.getChair(clients);
                if (chair == null || !chair.isMe()){
                    return null;
                }
            }

            // Only names bound in the static block resolve. Any other name, including a protocol
            // name passed directly, yields null.
            String key = (String) propMap.get(prop);
            if (key == null){
                return null;
            }

            if (clients == null){
                return null;
            }

            Object val = clients.getProperty(key);
            if (val == null){
                return null;
            }

            if ("TelephonyAPI.connected".equals(prop)){
                val = convertConnectState(val);
            }

            return val;
        }

        /**
         * Adds a PropertyChangeListener to the listener list. The listener is
         * registered for all properties.
         *
         * @param l the PropertyChangeListener to be added
         */
        public void addPropertyChangeListener(PropertyChangeListener l){
            // A null listener or property name is ignored silently instead of being passed to
            // PropertyChangeSupport.
            if (l == null){
                return;
            }
            pcs.addPropertyChangeListener(l);
        }

        /**
         * Adds a PropertyChangeListener for a specific property. The listener
         * will be invoked only when a call on firePropertyChange names that
         * specific property.
         *
         * @param prop the name of the property to listen to
         * @param l the PropertyChangeListener to be added
         */
        public void addPropertyChangeListener(String prop,
                                              PropertyChangeListener l){
            if (l == null){
                return;
            }
            if (prop == null){
                return;
            }
            pcs.addPropertyChangeListener(prop, l);
        }

        /**
         * Removes a PropertyChangeListener from the listener list. This
         * removes a PropertyChangeListener that was registered for all
         * properties.
         *
         * @param l the PropertyChangeListener to be removed
         */
        public void removePropertyChangeListener(PropertyChangeListener l){
            if (l == null){
                return;
            }
            pcs.removePropertyChangeListener(l);
        }

        /**
         * Removes a PropertyChangeListener for a specific property.
         *
         * @param prop the name of the property that was listened on
         * @param l the PropertyChangeListener to be removed
         */
        public void removePropertyChangeListener(String prop,
                                                 PropertyChangeListener l){
            if (l == null){
                return;
            }
            if (prop == null){
                return;
            }
            pcs.removePropertyChangeListener(prop, l);
        }

        /**
         * Receive notification of a property change from the client list,
         * and translate this into terms that the API knows about.
         *
         * @param ev the original event
         */
        public void propertyChange( PropertyChangeEvent ev ){
            String propName = ev.getPropertyName();
            Object oldVal = ev.getOldValue();
            Object newVal = ev.getNewValue();
            Object overrideAudioMode = null;

            if (propName == null){
                return;
            }

            if (!propName.startsWith("Telephony.")){
                return;
            }

            // A "Telephony." property with no API binding is dropped, only traced when the flag is
            // on. Session phone, SIP and PIN, and the grace period, are never forwarded to API
            // listeners.
            String apiName = (String) revMap.get(propName);
            if (apiName == null){
                // Trace the ones we're not interested in, to see what's happening
                if (TelephonyFlags.PROPERTY_CHANGE.show()){
                    Debug.message(this, "propertyChange",
                            "Ignoring change to " + propName +
                                    ": " + oldVal + " => " + newVal);
                }
                return;
            }

            if (TelephonyFlags.PROPERTY_CHANGE.show()){
                Debug.message(this, "propertyChange",
                        propName + " / " + apiName + ": " +
                                oldVal + " => " + newVal);
            }
            // The old and new connection states are both converted, so API listeners see Boolean
            // values that match what getProperty returns for "TelephonyAPI.connected".
            if ("Telephony.connectionState".equals(propName)){
                oldVal = convertConnectState(oldVal);
                newVal = convertConnectState(newVal);
            }

            // Pass the event on to the API listeners
            if (pcs.hasListeners(apiName)){
                // The new event keeps the client-list source but carries the API name. That way
                // listeners registered through the API under "TelephonyAPI." names match it.
                PropertyChangeEvent apiEvent = new PropertyChangeEvent(ev.getSource(),
                        apiName,   // from API name

                        oldVal, // if applicable - converted
                        newVal);

                // Send off the event
                pcs.firePropertyChange(apiEvent);
            }

            // If our own audio mode is cleared and then set to a different value
            // within the same session, restore the audio mode we had before.
            if (clients != null && propName.equals("Telephony.audioMode")){
                // The owner of the changed property is found from the event source. This is how a
                // change to another participant's audio mode is told apart from our own.
                short addr = clients.getPropertyOwner(ev.getSource());
                Object curSession = clients.getConnection().getConferenceName();
                // Only our own audio mode is tracked
                if (addr == clients.getMyAddress()){
                    // Only this client's own audio mode is tracked, and the tracking spans two
                    // events. When the mode is cleared (new value null), the old mode and the
                    // current conference name are saved. If the next change sets the mode from
                    // null to a different value in the same conference, the saved mode is written
                    // back. Example: mode 2 goes to null and then to 1 within one conference, so 2
                    // is restored. Any other change discards the saved pair, so a restore can only
                    // follow directly after a clear.
                    if (newVal == null){
                        // Saved audio mode and session
                        savedAudioMode = oldVal;
                        savedSession = curSession;
                    }else if (oldVal == null &&
                            savedAudioMode != null &&
                            !savedAudioMode.equals(newVal) &&
                            isEqualTo(savedSession, curSession)){
                        // Restore audio mode
                        clients.getMyClient().setProperty("Telephony.audioMode", savedAudioMode);
                        // And clear
                        savedAudioMode = null;
                        savedSession = null;
                    }else{
                        // Any other transition discards the saved pair. This includes a
                        // null-to-value change in a different conference, or a change to the same
                        // value. A stale mode is therefore never restored later.
                        savedAudioMode = null;
                        savedSession = null;
                    }
                }
            }
        }

        /**
         * Utility method to compare two possibly null objects, returning true if they are
         *  either both null, or equal() (thus handling null values)
         *
         * @param a an object
         * @param b another object
         * @return <code>true</code> if they are equal
         */
        private boolean isEqualTo(Object a, Object b){
            // Identity covers both-null. A null a with a non-null b is false, and a non-null a
            // compared with null relies on equals returning false.
            if (a == b){
                // Ok if they are the same object
                return true;
            }

            if (a == null){
                return false;
            }

            // the hard case
            return a.equals(b);
        }

        /**
         * Utility method to unbox connection state
         *
         * @param state boxed state info
         * @return unboxed state as TRUE or FALSE Boolean objects
         */
        private Boolean convertConnectState(Object state){
            Boolean result = null;

            // Unbox, if required
            if (state != null){
                try{
                    int iVal = ((Number) state).intValue();
                    // Only state 3 maps to TRUE, and every other number maps to FALSE. This is why
                    // "TelephonyAPI.connected" is a Boolean while the protocol property is an int.
                    result = iVal == 3 ? Boolean.TRUE : Boolean.FALSE;
                }catch( Throwable t ){
                    // A non-numeric state gives null rather than an exception, and the type is
                    // logged with a stack trace. A null state also gives null.
                    result = null;
                    Debug.message(this, "convertConnectState",
                            "Connection state property value typed as " +
                                    state.getClass().getName() + "\n" +
                                    Debug.getStackTrace(t));
                }
            }

            return result;
        }
    }

    //===========================================================================
    // BEGIN UI support
    //===========================================================================

    /**
     * Sends a message to the service and disposes of the wrapping event.
     * An I/O error is logged and not rethrown - users can simply check
     * the boolean return value.
     *
     * @param msg the message to send
     *
     * @return <code>true</code> if the message was successfully sent
     */
    private boolean sendMessageToService(TelephonyMessage msg) {
        ChannelDataEvent ev = null;
        boolean result = true;
        
        try{
            // The translation from java object to array
            ev = msg.createEventRec(this, (short) 0);
            channel.onChannelData(ev);
            // Once onChannelData has taken the event record, ev is cleared so the finally block
            // does not dispose a record that is now owned by the channel. If onChannelData throws,
            // ev is still set and the record is released below.
            ev = null;
        }catch( IOException ex ){
            Debug.exception(this, "sendMessageToService", ex, true);
            // Only an IOException is caught and reported through the return value. Any other
            // exception still propagates, but the finally block still disposes the unconsumed
            // record.
            result = false;
        }finally{
            if (ev != null){
                // The event record was not consumed - release it
                try{
                    ev.dispose();
                }catch( Throwable ex2 ){
                    // Ignored
                }
            }
        }
        
        return result;
    }    
    
    /**
     * Send a connect message.
     */
    void sendConnect(){
        isOriginator = true;
    	TelephonyMessage msg = TelephonyMessage.createConnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Send a disconnect message.
     */
    void sendDisconnect(){
        isOriginator = false;
    	TelephonyMessage msg = TelephonyMessage.createDisconnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Send a cancel connect message.
     */
    void sendCancelConnect(){
        isOriginator = false;
    	TelephonyMessage msg = TelephonyMessage.createCancelConnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Send an announce connect/disconnect message.
     */
    void sendAnnounce(){
    	TelephonyMessage msg = TelephonyMessage.createAnnounceMsg();
        sendMessageToService(msg);
    }

    /**
     * Send an accept connection message.
     */
    void sendAcceptConnection(){
    	TelephonyMessage msg = TelephonyMessage.createAcceptConnectionMsg();
        sendMessageToService(msg);
    }

    /**
     * Send a reject connection message.
     */
    void sendRejectConnection(){
    	TelephonyMessage msg = TelephonyMessage.createRejectConnectionMsg();
        sendMessageToService(msg);
    }

    /**
     * Send a reconnect message.
     */
    void sendReconnect(){
        isOriginator = true;
    	TelephonyMessage msg = TelephonyMessage.createReconnectMsg();
        sendMessageToService(msg);
    }

    /**
     * Creates the connection status progress dialog (if not already created) and updates the
     * status message to the latest provided
     *
     * @param ev the state machine event, possibly carrying an I18nMessage status
     */
    private void createOrUpdateConnectionStatusDialog(StateMachine.StateMachineEvent ev){
        // Always get rid of this, if it is open
        connectionDialogs.hideConnectionFailedDialog();

        // The dialog is created once per attempt and only its note is updated afterwards. The
        // other process* methods null the field, so the next attempt builds a fresh dialog.
        if (connectionProgressDialog == null){
            String title = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSTITLE);
            String initNote = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSINITIALIZING);
            // Either telephone number or SIP address
            String telOrSip = clients.getProperty("Telephony.sessionTelephone", (String) null);
            // The session telephone number is preferred. The SIP address is used only when the
            // number is absent or empty.
            if (telOrSip == null || telOrSip.equals("")){
                telOrSip = clients.getProperty("Telephony.sessionSIP", "");
            }
            String msg = i18n.getString(StringsProperties.TELEPHONYMODULE_PROGRESSMESSAGE, new Object[] {telOrSip});
            connectionProgressDialog = new ProgressDialog(parent, msg, title, initNote, 1, 4, true);
            connectionProgressDialog.addCancelListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // sendCancelConnect already clears the originator flag. Clearing it again here
                    // keeps the confirmation prompt from appearing if the connection still forms
                    // after cancel.
                    sendCancelConnect();

                    // Don't put us in disconnect query
                    isOriginator = false;
                }
            });

            connectionProgressDialog.show();
        }

        if (connectionProgressDialog == null){
            return;
        }

        Object data = ev.getData();
        // Data that is not an I18nMessage, including null, leaves the current note unchanged.
        if (data != null && data instanceof I18nMessage){
            I18nMessage reason = (I18nMessage) data;
            if (reason != null){
                connectionProgressDialog.setNote(reason.toString());
            }
        }
    }

    /**
     * Executes processes that need to wait for connection progress dialog to
     * be processed.
     */
    private void processProgressToConfirmState(){
        // Kill the progress dialog
        if (connectionProgressDialog != null){
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        // Only originator prompts.  Others are passive recipients of connect/disconnect
        if (isOriginator){
            // Only the client that sent the connect or reconnect is asked to confirm, and other
            // clients stay passive. The announce button may be pressed while the dialog is open.
            // The originator flag is cleared after the answer, so a later entry into this state
            // does not prompt again.
            boolean result = connectionDialogs.showConnectionConfirmationDialog(parent, clients, new ActionListener(){
                /**
                 * Gets fired from the confirm dialog.
                 *  Call a method to initiate playing the connect/disconnect sound
                 */
                public void actionPerformed(ActionEvent e){
                    sendAnnounce();
                }
            });
            // Accepting sends the accept message and moves to OK. Declining sends the reject
            // message and takes the disconnect path.
            if (result){
                sendAcceptConnection();
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_OK, null);
            }else{
                sendRejectConnection();
                stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_DISCONNECT, null);
            }

            // No longer an originator
            isOriginator = false;
        }
    }

    /**
     * Executes processes that need to happen when the remote side has disconnected
     */
    private void processRemoteDisconnectEvent(){
        // Kill the progress dialog
        if (connectionProgressDialog != null){
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        // No longer an originator- if we had a remote disconnect event, then we are being
        // told to disconnect, so must be a recipient
        isOriginator = false;

        // Hide any open confirmation dialog - server shall have the final word
        connectionDialogs.hideConnectionConfirmationDialog();

        // No reason is given
        String reason = "";

        // Show the dialog that will feed back a reconnect selection
        boolean result = connectionDialogs.showRemoteDisconnectDialog(parent, clients, reason);

        // Retry, if the answer came back true
        if (result){
            // The reconnect event is applied before the message is sent, for the same reason as in
            // disconnect(): a fast server reply must find the state machine already expecting it.
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_RECONNECT, null);
            sendReconnect();
        }else{
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL_QUERY, null);
        }

    }

    /**
     * Cleans up retained components that need to go away when returning to IDLE.
     */
    private void processStateChangeToIdle(){
        // Make sure the progress dialog is gone
        if (connectionProgressDialog != null){
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        // A return to idle clears the originator flag and every connection dialog, whatever path
        // led back.
        isOriginator = false;

        // Hide any connection dialog
        connectionDialogs.hideAllDialogs();
    }

    /**
     * Shows the connection failed dialog and attempts to reconnect if the
     * user asks to retry
     *
     * @param ev the state machine event that drove this
     */
    private void processConnectFailed(StateMachine.StateMachineEvent ev){
        // Make sure the progress dialog is gone
        if (connectionProgressDialog != null){
            connectionProgressDialog.setVisible(false);
            connectionProgressDialog = null;
        }

        // Message to display
        boolean showMsg = true;
        Object data = ev.getData();
        String failedReason = "";
        if (data != null && data instanceof TelephonyMessage){
            TelephonyMessage msg = (TelephonyMessage) data;
            // Connect failed command
            if (msg.getCommand() == 10){
                // This client's own failed attempt is not reported back to it. Other clients still
                // see the reason.
                short origin = msg.getOriginator();
                // This placeholder address is kept when there is no client list, and the
                // comparison below is skipped in that case, so the failed dialog is shown.
                short myAddr = -32767;
                if (clients != null){
                    myAddr = clients.getMyAddress();
                }

                // No sense complaining back to the originator, since they caused it
                if (myAddr != -32767 && myAddr == origin){
                    showMsg = false;
                }else{
                    I18nMessage reason = msg.getReason();
                    if (reason != null){
                        failedReason = reason.toString();
                    }
                }
            }
        }

        // When the dialog is suppressed, result stays false and the state machine is cancelled
        // without asking the user.
        boolean result = false;
        if (showMsg){
            // Show the dialog
            result = connectionDialogs.showConnectionFailedDialog(parent, clients, failedReason, "");
        }

        if (result){
            // The retry event is applied before the connect is sent. sendConnect also marks us as
            // the originator again, so the confirmation dialog appears when the retried connection
            // is formed.
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_RETRY, null);
            sendConnect();
        }else{
            stateMachine.applyEvent(TelephonyStateMachine.EVENT_UI_CANCEL, null);
        }
    }

    /**
     * Processes a server message updating the status of the disconnect query
     * process by hiding the remote disconnect dialog.
     */
    private void processDisconnectQueryConnectionStatusMsg(){
        // A connection status received during the disconnect query means the server has settled
        // the question, so the reconnect prompt is withdrawn.
        connectionDialogs.hideRemoteDisconnectDialog();            
    }

        
    /**
     * Creates the listeners that drive the UI from state machine events.
     * This method only needs to be called once, at module startup.
     * The listeners are registered/unregistered as required.
     */
    private void createStateListeners(){
        idleConnectStateListener = new StateMachine.StateMachineEventListener(){

            // State machine events are applied both from the channel thread and from the Swing
            // thread. All dialog work is therefore handed to the Swing thread, and the event is
            // captured final for the deferred call.
            public void eventFired(final StateMachine.StateMachineEvent ev){
                // Process on the Swing thread
                Swing.invokeLater(new Runnable(){
                    public void run(){
                        createOrUpdateConnectionStatusDialog(ev);
                    }
                });
            }
        };

        idleRemoteDisconnectListener = new StateMachine.StateMachineStateListener(){

            public void stateEntered(StateMachine.StateMachineEvent ev){
                // The listener acts only when the entered state is the one it handles. Other
                // transitions are ignored.
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_DISCONNECT_QUERY)){
                    Swing.invokeLater(new Runnable(){
                        public void run(){
                            processRemoteDisconnectEvent();
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev){

            }
        };

        idleStateListener = new StateMachine.StateMachineStateListener(){

            public void stateEntered(StateMachine.StateMachineEvent ev){
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_IDLE)){
                    Swing.invokeLater(new Runnable(){
                        public void run(){
                            processStateChangeToIdle();
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev){

            }
        };

        connectProgressConnectSucceedListener = new StateMachine.StateMachineStateListener(){

            public void stateEntered(StateMachine.StateMachineEvent ev){
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_CONNECTION_CONFIRM)){
                    Swing.invokeLater(new Runnable(){
                        public void run(){
                            processProgressToConfirmState();
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev){

            }
        };

        connectProgressFailedListener = new StateMachine.StateMachineStateListener(){

            public void stateEntered(final StateMachine.StateMachineEvent ev){
                if (ev.getDestinationState().equals(TelephonyStateMachine.STATE_CONNECT_FAILED)){
                    Swing.invokeLater(new Runnable(){
                        public void run(){
                            processConnectFailed(ev);
                        }
                    });
                }
            }

            public void stateExited(StateMachine.StateMachineEvent ev){

            }
        };

        disconnectQueryConnectionStatusListener = new StateMachine.StateMachineEventListener(){

            /**
             * Processes a connection status server message while in the
             * disconnect query state by hiding any open disconnect query dialog.
             *
             * @param ev the event fired from the state machine
             */
            public void eventFired(StateMachine.StateMachineEvent ev){
                Swing.invokeLater(new Runnable(){
                    public void run(){
                        processDisconnectQueryConnectionStatusMsg();
                    }
                });
            }
        };
    }

    /**
     * Registers for events of interest - should be done at configure time
     */
    private void registerStateListeners(){
        // Send IDLE state connection change (progress) events to progress dialog
        stateMachine.addEventListener(TelephonyStateMachine.STATE_IDLE, TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS,
                idleConnectStateListener);
        // The same progress listener is registered for the idle, progress and failed states, so a
        // status update opens or refreshes the progress dialog in whichever of these states it
        // arrives.
        stateMachine.addEventListener(TelephonyStateMachine.STATE_IDLE, TelephonyStateMachine.EVENT_CONNECTION_STATUS,
                idleConnectStateListener);

        // Return to idle listeners
        stateMachine.addStateListener(TelephonyStateMachine.STATE_IDLE, idleStateListener);

        // Send connect progress events to UI dialog
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECTION_PROGRESS,
                TelephonyStateMachine.EVENT_CONNECTION_STATUS, idleConnectStateListener);
        stateMachine.addStateListener(TelephonyStateMachine.STATE_CONNECTION_CONFIRM,
                connectProgressConnectSucceedListener);

        // Transition to failed dialog
        stateMachine.addStateListener(TelephonyStateMachine.STATE_CONNECT_FAILED, connectProgressFailedListener);
        // In the failed state, a late success or status from the server reopens the progress
        // dialog. createOrUpdateConnectionStatusDialog hides the failed dialog first.
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED, TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS,
                idleConnectStateListener);
        // Just in case the failure is recovered by the server, immediately...
        stateMachine.addEventListener(TelephonyStateMachine.STATE_CONNECT_FAILED, TelephonyStateMachine.EVENT_CONNECTION_STATUS,
                idleConnectStateListener);

        // User remote disconnect transition to query dialog
        stateMachine.addStateListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY, idleRemoteDisconnectListener);
        // Connection status while querying hides the remote disconnect dialog
        stateMachine.addEventListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY, TelephonyStateMachine.EVENT_CONNECTION_STATUS,
                disconnectQueryConnectionStatusListener);
    }

    /**
     * Removes listeners that no longer need to be acted on - should be done at unconfigure time
     */
    private void removeStateListeners(){
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_IDLE, TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS,
                idleConnectStateListener);
        stateMachine.removeEventListener(TelephonyStateMachine.STATE_IDLE, TelephonyStateMachine.EVENT_CONNECTION_STATUS,
                idleConnectStateListener);
        stateMachine.removeStateListener(TelephonyStateMachine.STATE_DISCONNECT_QUERY, idleRemoteDisconnectListener);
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

    //===========================================================================
    // END UI support
    //===========================================================================

    //===========================================================================
    // BEGIN ChannelDataListener Impl
    //===========================================================================
    /**
     * Callback invoked by Jinx to handle incoming data.
     *
     * @param event the ChannelDataEvent containing metadata and payload
     */
    public void onChannelData( ChannelDataEvent event ){
        // Every failure while decoding or dispatching is logged and swallowed, so one bad message
        // cannot escape into the channel's delivery thread.
        try{
            TelephonyMessage msg = new TelephonyMessage(event);

            if (TelephonyFlags.MESSAGE_DECODE.show()){
                Debug.message(this, "onChannelData",
                        "Message received " + msg);
            }

            switch (msg.getCommand()){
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
                    // No client-side handling for these commands
                    break;
                case 2:
                    // Connect acknowledgement
                    if (msg.getAccept()){
                        // The accept reason travels as event data. The progress dialog shows it as
                        // a note only if it is an I18nMessage.
                        stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECT_ACK_SUCCESS, msg.getReason());
                    }else{
                        // A refused acknowledgement fails with no data. processConnectFailed then
                        // shows the failed dialog with an empty reason.
                        stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_FAILED, null);
                    }
                    break;
                case 4:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_DISCONNECT_ACK, null);
                    break;
                case 5:
                    // Server initiated disconnect
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_REMOTE_DISCONNECT, null);
                    break;
                case 8:
                    // Connection progress

                    I18nMessage reason = msg.getReason();

                    // The raw server status goes to the progress bar before the status is turned
                    // into text, and this call runs on the channel thread. setProgress swallows
                    // any failure because progress display is noncritical.
                    setProgress(msg.getStatus());
                    // Known status values are replaced with local progress texts
                    switch (msg.getStatus()){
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
                    // Statuses 1 to 4 replace the server's reason with local text. Any other
                    // status keeps the reason sent by the server, which may be null.
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_STATUS, reason);
                    break;
                case 9:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_SUCCEEDED, null);
                    break;
                // The whole message is passed along so processConnectFailed can read its
                // originator and reason.
                case 10:
                    // Connection failed
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_CONNECTION_FAILED, msg);
                    break;
                case 11:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_ACCEPT_CONNECTION, null);
                    break;
                case 12:
                    stateMachine.applyEvent(TelephonyStateMachine.EVENT_REJECT_CONNECTION, null);
                    break;
                default:
                    Debug.error(this, "", "Invalid command: " + msg);
            }
        }catch( Throwable t ){
            Debug.exception(this, "onChannelData", t, true,
                    "Error processing event: " + event);
        }
    }

    /**
     * Safely sets the progress of the progress dialog, if it is active.  Doesn't throw
     * error if it fails, since this is noncritical
     *
     * @param status the status to set
     */
    private void setProgress(int status){
        // A failure to update progress is swallowed, because the progress bar is noncritical.
        try{
            if (connectionProgressDialog != null){
                connectionProgressDialog.setProgress(status);
            }
        }catch( Throwable ignorable ){
            // ignorable
        }
    }

    //===========================================================================
    // END ChannelDataListener Impl
    //===========================================================================

    /**
     * Turns on state machine tracing when enabled
     */
    private void setStateTracing(){
        // Tracing follows the debug flag now and on every later change of the flag.
        stateMachine.setTracing(TelephonyFlags.CLIENT_STATE_TRACE.show());

        TelephonyFlags.CLIENT_STATE_TRACE.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt){
                stateMachine.setTracing(TelephonyFlags.CLIENT_STATE_TRACE.show());
            }
        });
    }

    /**
     * Nested class that helps monitor how much of our teleconferencing
     *  resources are being consumed. A class of this type is installed
     *  as a client list property change listener and tracks the
     *  accrued time, time limit and time limit grace properties.
     *  The grace period defaults to 5.
     *
     */
    private class TimeMonitor implements PropertyChangeListener{
        /**
         * Accrued time.
         */
        private int accrued = 0;
        /**
         * Time limit value; -1 means no limit.
         */
        private int limit = -1;
        /**
         * Time grace period; does not matter for no limit, ie. -1.
         */
        private int grace = 5;
        /**
         * Time limit warning issued
         */
        private boolean warned = false;

        /**
         * Updates accrued time and/or time limit values based on client
         * list property change events. Warning is issued to chair if
         * the grace period before the limit is entered.
         *
         * @param ev the property change event
         */
        public void propertyChange( PropertyChangeEvent ev ){
            String propName = ev.getPropertyName();
            Object newVal = ev.getNewValue();

            if ("Telephony.accruedTime".equals(propName)){
                // A property that is removed (null) falls back to the defaults: accrued 0, no
                // limit (-1), grace 5. A non-numeric value would throw ClassCastException out of
                // this listener.
                accrued = newVal == null ? 0 : ((Number) newVal).intValue();
            }else if ("Telephony.timeLimit".equals(propName)){
                limit = newVal == null ? -1 : ((Number) newVal).intValue();
                // A new limit or grace period re-arms the warning, so the chair can be warned
                // again against the new threshold.
                warned = false;
            }else if ("Telephony.timeLimitGrace".equals(propName)){
                int prev = grace;
                grace = newVal == null ? 5 : ((Number) newVal).intValue();
                warned = false;
            }

            // No limit set
            if (limit < 1){
                // A limit below 1 means no limit. This covers both -1 and 0, and no warning is
                // ever issued for either.
                return;
            }

            // Only relevant while connected
            if (!imps.isConnected()){
                // Warnings are only relevant while a teleconference is connected. The chair check
                // that follows also means only the moderator ever sees them.
                return;
            }

            Chair chair = ChairProtocol.getChair(clients);

            // Only the chair is warned
            if (chair == null || !chair.isMe()){
                return;
            }

            // Within the grace period and not yet warned
            if (accrued > (limit - grace) && !warned){
                // The warning fires once, when accrued time goes strictly past limit minus grace.
                // Example: limit 60 and grace 5 give a threshold of 55, so accrued 55 stays silent
                // and accrued 56 warns with 4 left. Later accrued changes alone never re-arm the
                // warning.
                warned = true;
                int timeLeft = limit - accrued;

                String msg =
                        i18n.getString(StringsProperties.TELEPHONYMODULE_TIMEWARNINGMSG,
                                new Object[] {new Integer(timeLeft)});
                // The title clamps the remaining time at 0, while the message uses the raw
                // difference. Example: limit 60 and accrued 62 give 0 in the title and -2 in the
                // message.
                String title =
                        i18n.getString(StringsProperties.TELEPHONYMODULE_TIMEWARNINGTITLE,
                                new Object[] {new Integer(Math.max(0, limit - accrued))});

                ModalDialog.showMessageDialogAsync(120,
                        // parent
                        parent,
                        msg,
                        title,
                        JOptionPane.WARNING_MESSAGE);
            }


        }

    }
}
