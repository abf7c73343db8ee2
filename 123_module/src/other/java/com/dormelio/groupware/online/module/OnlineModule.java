package com.dormelio.groupware.online.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.client.CallStatusEvent;
import com.dormelio.jinx.client.Caller;
import com.dormelio.jinx.client.DirectCaller;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.ProxyCaller;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.net.DlgProxyAuthDataProvider;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.SSLTargetQueryDlg;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.PasswordDialog;
import com.dormelio.util.ProxyDialog;
import com.dormelio.util.URLString;
import com.dormelio.util.VersionManager;
import com.sun.java.util.collections.Arrays;
import com.sun.java.util.collections.Iterator;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.BevelBorder;

/**
 * This class provides the GUI components and logic for managing a module
 * within a session.
 */
public class OnlineModule extends ModuleAdapter implements SessionModule, ConnectionListener, ItemListener, ActionListener {
    /** Property key for the user's connection class */
    private static final String CONNECTION_CLASS_PROP = ".connectionClass";

    /** Property key for the setting of the 'prompt for bandwidth' mode */
    private static final String SPEED_PROMPT_PROP = ".speedPrompt";

    /** Property key for the most recent IP */
    private static final String LAST_IP_PROP = ".lastIP";

    /** Default connection speed to use */
    private static final ConnectionClass DEFAULT_SPEED = ConnectionClass.DIALUP_56K;


    /** Call preference timeout for - floating to hardwired caller */
    private static final long BEST_CALL_TIMEOUT = 10000;

    /** Call timeout for - anything */
    private static final long ANY_CALL_TIMEOUT = 30000;


    /** Action command for 'prompt for speed always'*/
    private static final String ALWAYS_CMD = "always";

    /** Action command for 'never prompt for speed'*/
    private static final String NEVER_CMD = "never";

    /** Action command for 'prompt for speed if IP changes'*/
    private static final String IP_CMD = "IP";


    /** Component for retrieving internationalized resources */
    @SuppressWarnings("nls")
	I18n i18n = new I18n(this);

    /** The parent Frame of the module user interface */
    Frame appFrame = null;

    /** The icon for non-connected state */
    ImageIcon offlineIcon;

    /** The icon for connected state */
    ImageIcon onlineIcon;

    /** The Online/Disconnect button on the main window */
    JButton connectBtn;

    /** The Join selection on the connection menu */
    JMenuItem joinMenu;

    /** The Leave selection on the connection menu */
    JMenuItem leaveMenu;

    /** The connection state monitor/indicator */
    ConnectionMonitor monitor;

    /** The panel holding the connection indicators */
    JPanel monitorPanel = new JPanel();

    /** The layout manager for the connection indicators panel */
    LayoutManager monitorLayout = new FlowLayout(FlowLayout.LEFT, 5, 0);

    /** The secure connection indicator */
    JLabel secureConnection = new JLabel(i18n.getIcon("OnlineModule.nonSecureIcon")); //$NON-NLS-1$

    /** Used to prevent interference between cooperating controls */
    volatile boolean recursive = false;

    /** The connection speed selector menu */
    JMenu speedMenu;
    /**
     * Holds one radio item per ConnectionClass value, labelled with its toString(). Lookups and
     * persistence map items back to classes by that text, so each label must equal its class name.
     */
    ButtonGroup speedGroup;
    
    /** The 'prompt for speed' selector menu */
    JMenu promptMenu;
    /**
     * promptIP is selected in the constructor, so getSelection() returns an item whenever the
     * prompt mode is read or saved.
     */
    ButtonGroup promptGroup;
    /**
     * The action commands of these items, not their labels, are what gets persisted under
     * SPEED_PROMPT_PROP.
     */
    JRadioButtonMenuItem promptAlways;
    JRadioButtonMenuItem promptNever;
    JRadioButtonMenuItem promptIP;

    /** First time switch */
    boolean firstConnection = true;

    /** IP address of local machine */
    byte[] lastIP = null;

    /** The object for performing target SSL query processing */
    SSLTargetQueryDlg targetQuery;

    /** The text to show in a tooltip for the join button */
    String joinTip;

    /** The text to show in a tooltip for the leave button */
    String leaveTip;

    /** The name of the session to join */
    @SuppressWarnings("nls")
	ConferenceName conf = null;

    /** The host name of the server to join */
    String host = null;

    /** The port specification for joining the session */
    String port = null;

    /** The user name */
    String user = null;

    /** The user's authentication token */
    String auth = null;
    
    /** The url to connect to */
    URLString url = null;

    /** The object for proxy authentication dialogs */
    DlgProxyAuthDataProvider proxyAuthDlg = null;

    /** The client attached to this session */
    OnlineClient client = null;

    /** The client list for this session */
    ClientList clients = null;

    /** The Caller objects to use in making a connection */
    Caller[] callers = null;

    /** A Caller which can be used to reconnect the session */
    Caller reconnectCaller = null;


    /**
     * Construct this module.
     */
    @SuppressWarnings("nls")
    public OnlineModule() {
        super("online");


        // Get global session labels
        String sessionDesc = LabelProps.get(null, "Label.session");
        String sessionTitle = LabelProps.get(null, "Label.Session");


        // Get all the version information
        VersionManager.getInstance().registerComponent(this);


        // Construct all the user interface components
        offlineIcon = i18n.getIcon("OnlineModule.joinIcon");
        onlineIcon = i18n.getIcon("OnlineModule.leaveIcon");

        // These tooltips are rebuilt in propertyChange when "Label.session" changes.
        joinTip = i18n.getString("OnlineModule.joinBtnTip", sessionDesc);
        leaveTip = i18n.getString("OnlineModule.leaveBtnTip", sessionDesc);
        connectBtn = new JButton(offlineIcon);
        connectBtn.setToolTipText(joinTip);
        connectBtn.setMargin(new Insets(2, 0, 2, 0));

        joinMenu = new JMenuItem(i18n.getString("OnlineModule.joinMenu", sessionTitle)); //$NON-NLS-1$
        leaveMenu = new JMenuItem(i18n.getString("OnlineModule.leaveMenu", sessionTitle)); //$NON-NLS-1$

        // Join controls stay disabled until checkArgument accepts a server target. start() does
        // nothing without one.
        connectBtn.setEnabled(false);
        leaveMenu.setEnabled(false);
        joinMenu.setEnabled(false);

        connectBtn.addActionListener(this);
        joinMenu.addActionListener(this);
        leaveMenu.addActionListener(this);

        // Construct the connection classification speed menu
        speedMenu = new JMenu();
        speedGroup = new ButtonGroup();

        speedMenu.setText(i18n.getString("OnlineModule.connectionSpeedMenu")); //$NON-NLS-1$
        // The item matching DEFAULT_SPEED starts selected. loadPersistentProperties may later
        // select another.
        for (int i = 0; i < ConnectionClass.values.length; i++) {
            ConnectionClass cls = ConnectionClass.values[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(cls.toString());

            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    speed_actionPerformed(e);
                }
            });

            if (cls == DEFAULT_SPEED) {
                item.setSelected(true);
            }

            speedMenu.add(item);
            speedGroup.add(item);
        }


        // Construct the bandwidth prompt menu
        promptMenu = new JMenu();
        promptGroup = new ButtonGroup();

        promptMenu.setText(i18n.getString("OnlineModule.promptSpeedMenu")); //$NON-NLS-1$

        promptAlways = new JRadioButtonMenuItem(i18n.getString("OnlineModule.promptAlways")); //$NON-NLS-1$
        promptNever = new JRadioButtonMenuItem(i18n.getString("OnlineModule.promptNever")); //$NON-NLS-1$
        promptIP = new JRadioButtonMenuItem(i18n.getString("OnlineModule.promptIP")); //$NON-NLS-1$

        promptMenu.add(promptAlways);
        promptMenu.add(promptNever);
        promptMenu.add(promptIP);

        promptGroup.add(promptAlways);
        promptGroup.add(promptNever);
        promptGroup.add(promptIP);

        // Prompting when the local address changes is the default mode until a saved setting
        // overrides it.
        promptIP.setSelected(true);
        promptAlways.setActionCommand(ALWAYS_CMD);
        promptNever.setActionCommand(NEVER_CMD);
        promptIP.setActionCommand(IP_CMD);


        // Register the control elements with the framework
        registerModuleType(3);
        registerInterfaceItem(1, 9, speedMenu);
        registerInterfaceItem(1, 9, promptMenu);
        registerInterfaceItem(1, 8, joinMenu);
        registerInterfaceItem(1, 8, leaveMenu);
    }


    /**
     * Always throws an exception, as a session is required.  Retrieve an
     * OnlineClient from this module and configure that directly.
     *
     * @throws ModuleInapplicableException Always.
     */
    @SuppressWarnings("nls")
    public void configure() throws ModuleInapplicableException {
        throw new ModuleInapplicableException(new StringBuffer()
            .append("The ").append(getClass().getName())
            .append(" module is irrelevant outside of a conference.").toString()
        );
    }


    /**
     * Join the module with the current session.
     *
     * @param theClient The OnlineClient for the session.
     * @param top The parent Frame of the module user interface.
     */
    public void configure(Client theClient, Frame top) {
        appFrame = top;
        // The cast requires an OnlineClient, which getSessionClient supplies.
        client = (OnlineClient) theClient;
        clients = client.getClientList();
        client.addConnectionListener(this);
        // These listeners keep tooltips and menu texts in step with the session labels; see
        // propertyChange.
        clients.addPropertyChangeListener("Label.session", this);
        clients.addPropertyChangeListener("Label.Session", this);
        clients.addPropertyChangeListener("Label.moderator", this);

        targetQuery = new SSLTargetQueryDlg(top);

        monitor = new ConnectionMonitor(client);
        monitor.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
            SystemColor.controlLtHighlight, SystemColor.controlHighlight,
            SystemColor.controlDkShadow, SystemColor.controlShadow));
        monitor.setToolTipText(i18n.getString("OnlineModule.statusTooltip")); //$NON-NLS-1$
        // The monitor started here is stopped in unconfigure, which therefore needs configure to
        // have run first.
        monitor.start();

        monitorPanel.setLayout(new GridBagLayout());
        monitorPanel.add(connectBtn,
            new GridBagConstraint(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(1, 0, 1, 3), 0, 0));
        monitorPanel.add(monitor,
            new GridBagConstraint(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
        monitorPanel.add(secureConnection,
            new GridBagConstraint(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(1, 0, 1, 8), 0, 0));

        proxyAuthDlg = new DlgProxyAuthDataProvider(appFrame);
        // The provider is handed to EndpointCaller through a class-level call. Its parent is later
        // switched to each call status dialog, so credential prompts appear over that dialog.
        EndpointCaller.setProxyAuthDataSource(proxyAuthDlg);

        OnlineDebug.SINGLE_CALLER.show();
    }


    /**
     * Leave the current session.
     */
    public void unconfigure() {
        // client is null before configure and after an earlier unconfigure.
        if (client != null) {
            client.removeConnectionListener(this);
        }

        monitor.stop();
        appFrame = null;
        client = null;
    }


    /**
     * @return True if the module has a current session.
     */
    public boolean isConfigured() {
        return (client != null);
    }


    /**
     * Retrieve the UI component for the module.
     *
     * @return A Component that is the UI element for this module.
     */
    public Component getComponent() {
        return monitorPanel;
    }


    /**
     * Handle one of the check box items.
     *
     * @param e The action event that triggered this method.
     */
    public void itemStateChanged(ItemEvent e) {
        // recursive is set while this module drives the controls itself or shows blocking prompts.
        // Events arriving then are dropped rather than starting a second join or leave.
        if (recursive) {
            return;
        }

        recursive = true;

        // A selected item means join; any other state change means leave.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            join();
        } else {
            leave();
        }

        recursive = false;
    }


    /**
     * Handle one of the check box items or the menu selection.
     *
     * @param e The action event that triggered this method.
     */
    public void actionPerformed(ActionEvent e) {
        if (recursive) {
            return;
        }

        recursive = true;

        if (e.getSource() == joinMenu) {
            join();
        } else if (e.getSource() == leaveMenu) {
            leave();
        } else if (e.getSource() == connectBtn) {
            // The button toggles: it leaves when connected and joins otherwise.
            if (client.isConnected()) {
                leave();
            } else {
                join();
            }
        }

        recursive = false;
    }


    /**
     * Handle one of the menu selections from the connection speed setting
     * menu.
     *
     * @param e The action event that triggered this method.
     */
    void speed_actionPerformed(ActionEvent e) {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.getSource();
        String name = item.getText();
        // The class is recovered from the item text. Text that matches no class leaves the
        // client's setting unchanged.
        ConnectionClass cls = ConnectionClass.getConnectionClass(name);

        if (cls != null) {
            client.setConnectionClass(cls);
        }
    }


    /**
     * Respond to a change in the online status of the client.  Update all the
     * related user interface components for the new state.
     *
     * @param e The ConnectionEvent indicating what really happened.
     */
    public void connectionStatusChanged(ConnectionEvent e) {
        // Action 3 with reason 3 is redialled automatically, but only when the client allows
        // redial and an earlier call produced a reconnect Caller. connectionFailed clears that
        // Caller when the user declines a retry.
        if (e.getAction() == 3) {
            if (e.getReason() == 3
                    && client.canRedial() && (reconnectCaller != null)) {
                rejoin();
            } else {
                // The GUI will be frozen until we're done with the user prompts
                recursive = true;

                // Reason 1 shows no message. Reason 2 reports removal and names the moderator
                // label. Any other reason reports a lost connection. In every case the controls
                // are reset to the offline state below.
                switch (e.getReason()) {
                case 1:
                    break;

                case 2:
                    Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(appFrame,
                                    i18n.getString("OnlineModule.removedMsg", //$NON-NLS-1$
                                        LabelProps.get(clients, "Label.session"), //$NON-NLS-1$
                                        LabelProps.get(clients, "Label.moderator")), //$NON-NLS-1$
                                    i18n.getString("OnlineModule.removedTitle"), //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE);

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                    // Exit
                                }
                            }
                        });
                    break;

                default:
                    Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(appFrame,
                                    i18n.getString("OnlineModule.connectionLostMsg", //$NON-NLS-1$
                                        LabelProps.get(clients, "Label.session")), //$NON-NLS-1$
                                    i18n.getString("OnlineModule.connectionLostTitle"), //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE);

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                    // Exit
                                }
                            }
                        });
                    break;
                }

                // Clean up the GUI and allow user interaction again
                Debug.swingInvokeLater(new Runnable() {
                        public void run() {
                            // This runnable is queued after any message runnable above. Clearing
                            // recursive here reopens the controls only once the offline state is
                            // shown.
                            connectBtn.setIcon(offlineIcon);
                            connectBtn.setToolTipText(joinTip);
                            joinMenu.setEnabled(true);
                            leaveMenu.setEnabled(false);
                            secureConnection.setIcon(i18n.getIcon("OnlineModule.nonSecureIcon")); //$NON-NLS-1$
                            recursive = false;
                        }
                    });
            }
        } else if (e.getAction() == 2) {
            // Set up the GUI for a connected state
            recursive = true;
            // Controls are updated on the Swing thread. recursive stays set until they reflect the
            // connected state.
            Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        connectBtn.setEnabled(true);
                        connectBtn.setIcon(onlineIcon);
                        connectBtn.setToolTipText(leaveTip);
                        joinMenu.setEnabled(false);
                        leaveMenu.setEnabled(true);
                        recursive = false;
                    }
                });

            // Relies on url having been set by checkArgument, the only place that assigns it.
            String proto = url.getProtocol();

            // Both spellings of the SSL protocol, in any letter case, show the secure icon. Every
            // other protocol shows the non-secure one.
            if (proto.equalsIgnoreCase("jinxssl") //$NON-NLS-1$
                || proto.equalsIgnoreCase("ssljinx")) { //$NON-NLS-1$
                Debug.swingInvokeLater(new Runnable() {
                        public void run() {
                            secureConnection.setIcon(i18n.getIcon("OnlineModule.secureIcon")); //$NON-NLS-1$
                        }
                    });
            } else {
                Debug.swingInvokeLater(new Runnable() {
                        public void run() {
                            secureConnection.setIcon(i18n.getIcon("OnlineModule.nonSecureIcon")); //$NON-NLS-1$
                        }
                    });
            }
        }
    }


    /**
     * Initiate a reconnection attempt after a loss of connection.
     */
    private void rejoin() {
        // Show the call status dialog
        Caller[] callers = new Caller[1];
        // Reconnection tries only the Caller that made the last successful call. This local array
        // shadows the callers field, which is left as it was.
        callers[0] = reconnectCaller;

        CallStatus status = CallStatus.showStatus(appFrame,
            i18n.getString("OnlineModule.reconnectTitle"), url, //$NON-NLS-1$
            callers, client);

        // Proxy credential prompts are parented to the status dialog so they are shown over it.
        proxyAuthDlg.setParent(status);
        try {
            Thread.sleep(50);
        } catch (InterruptedException ie) {
            // do nothing
        }

        // In a separate thread, initiate the reconnection
        Thread worker = new Thread(new RedialWorker(this, status));

        // The redial runs on its own thread. RedialWorker reports a failure through
        // connectionFailed with reconnect set.
        worker.start();
    }


    /**
     * Initiate the connect processing.
     */
    @SuppressWarnings("nls")
    final void join() {
        // Does nothing when already connected.
        if (!client.isConnected()) {
            // Try to figure out the conference user and security information.
            String nm = user;
            // Credentials given on the command line skip the prompts. Otherwise each one is asked
            // for, trimmed, and rejected when blank.
            String pw = auth;

            // All connection controls are disabled while a join is in progress. Every early return
            // below re-enables the button and the Join menu, while Leave stays disabled.
            joinMenu.setEnabled(false);
            leaveMenu.setEnabled(false);
            connectBtn.setEnabled(false);

            if (nm == null) {
                nm = JOptionPane.showInputDialog(appFrame,
                    i18n.getString("OnlineModule.userPrompt"), //$NON-NLS-1$
                    i18n.getString("OnlineModule.userTitle"), //$NON-NLS-1$
                    JOptionPane.QUESTION_MESSAGE);
                
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    // do nothing
                }

                if (nm == null) {
                    // User cancelled the dialog
                    connectBtn.setEnabled(true);
                    joinMenu.setEnabled(true);
                    return;
                }

                // Surrounding whitespace is dropped, so a name made only of spaces counts as
                // blank.
                nm = nm.trim();

                if (nm.equals("")) {
                    JOptionPane.showMessageDialog(appFrame,
                        i18n.getString("OnlineModule.blankUserName"), //$NON-NLS-1$
                        i18n.getString("OnlineModule.badUserNameTitle"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    connectBtn.setEnabled(true);
                    joinMenu.setEnabled(true);
                    return;
                }
            }

            if (pw == null) {
                char[] pass = PasswordDialog.showPasswordDialog(appFrame,
                    i18n.getString("OnlineModule.passwordPrompt"), //$NON-NLS-1$
                    i18n.getString("OnlineModule.passwordTitle")); //$NON-NLS-1$

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    // do nothing
                }

                if (pass == null) {
                    // User cancelled the dialog
                    connectBtn.setEnabled(true);
                    joinMenu.setEnabled(true);
                    return;
                }

                // The password is turned into a String before trimming, so a password made only of
                // spaces is rejected as blank.
                pw = new String(pass).trim();

                if (pw.equals("")) {
                    JOptionPane.showMessageDialog(appFrame,
                        i18n.getString("OnlineModule.blankPassword"), //$NON-NLS-1$
                        i18n.getString("OnlineModule.badPasswordTitle"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    connectBtn.setEnabled(true);
                    joinMenu.setEnabled(true);
                    return;
                }
            }


            // Get the bandwidth setting
            if (!checkSpeed()) {
                // User cancelled the dialog
                connectBtn.setEnabled(true);
                joinMenu.setEnabled(true);
                return;
            }


            // Listen for connection state changes
            client.addConnectionListener(this);

            // Caller lists are ordered most preferred first. A Caller without a port override uses
            // the suggested port.
            if (ProxyDialog.getCurrentProxyType().equals("http")) {
                if (OnlineDebug.SINGLE_CALLER.isEnabled()) {
                    // Use only a single HTTP Caller if debugging
                    callers = new Caller[1];
                    callers[0] = new ProxyCaller("http");
                } else if (ProxyDialog.isOverride()) {
                    // If the user has set up the proxy manually, use three
                    // proxy callers: the suggested port, then ports 80 and 443
                    callers = new Caller[3];
                    callers[0] = new ProxyCaller("http");
                    callers[1] = new ProxyCaller("http");
                    callers[2] = new ProxyCaller("http");

                    callers[1].setPortOverride(80);
                    callers[2].setPortOverride(443);
                } else {
                    // Otherwise, start out with two direct callers, then fall
                    // back to three proxy callers.
                    callers = new Caller[5];
                    // Resulting order: direct on the suggested port, direct on 80, then through
                    // the proxy on the suggested port, 80 and 443.
                    callers[0] = new DirectCaller();
                    callers[1] = new DirectCaller();
                    callers[2] = new ProxyCaller("http");
                    callers[3] = new ProxyCaller("http");
                    callers[4] = new ProxyCaller("http");

                    callers[1].setPortOverride(80);
                    callers[3].setPortOverride(80);
                    callers[4].setPortOverride(443);
                }
            } else if (ProxyDialog.getCurrentProxyType().equals("https")) {
                if (OnlineDebug.SINGLE_CALLER.isEnabled()) {
                    // Use only a single HTTPS Caller if debugging
                    callers = new Caller[1];
                    callers[0] = new ProxyCaller("https");
                } else if (ProxyDialog.isOverride()) {
                    // If the user has the proxy set up manually then use two
                    // proxy callers, the second on port 443
                    callers = new Caller[2];
                    callers[0] = new ProxyCaller("https"); 
                    callers[1] = new ProxyCaller("https"); 

                    callers[1].setPortOverride(443);
                } else {
                    // If no manual proxy set up then try direct on the suggested
                    // port and 80, then through the proxy on the suggested port and 443
                    callers = new Caller[4];
                    callers[0] = new DirectCaller();
                    callers[1] = new DirectCaller();
                    callers[2] = new ProxyCaller("https");
                    callers[3] = new ProxyCaller("https");

                    callers[1].setPortOverride(80);
                    callers[3].setPortOverride(443);
                }
            } else {
                if (OnlineDebug.SINGLE_CALLER.isEnabled()) {
                    // Use only a single direct Caller if debugging
                    callers = new Caller[1];
                    callers[0] = new DirectCaller();
                } else {
                    // Use two callers to try for a connection on port 80
                    // if the one on the suggested host/port fails.
                    callers = new Caller[2];
                    callers[0] = new DirectCaller();
                    callers[1] = new DirectCaller();

                    callers[1].setPortOverride(80);
                }
            }

            // Show the call status dialog
            CallStatus status = CallStatus.showStatus(appFrame,
                i18n.getString("OnlineModule.connectTitle"),
                url, callers, client);

            proxyAuthDlg.setParent(status);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                // do nothing
            }

            // In a separate thread, initiate the connection
            Thread worker = new Thread(new CallWorker(this, url, callers, status,
                new SimpleClientAuthenticator(nm, pw), targetQuery));

            // The call runs off the Swing thread. CallWorker stores the Caller that connected in
            // reconnectCaller for later redials, or reports failure through connectionFailed.
            worker.start();
        }
    }


    /**
     * Report an error that prevented connection
     *
     * @param ex The exception causing the connection failure.
     * @param status The object for reporting status back to the user.
     */
    void connectionFailed(Exception ex, CallStatus status) {
        // The two-argument form treats the failure as a reconnection, so a retry from here goes
        // through rejoin rather than join.
        connectionFailed(ex, status, true);
    }


    /**
     * Report an error that prevented connection
     *
     * @param ex The exception causing the connection failure.
     * @param status The object for reporting status back to the user.
     * @param reconnect Whether the failed attempt was a reconnection.
     */
    @SuppressWarnings("nls")
    void connectionFailed(Exception ex, final CallStatus status, final boolean reconnect) {
        // Runs on the worker thread that placed the call. The proxy authentication provider is
        // aborted before the user is asked to retry.
        String query = i18n.getString("OnlineModule.connectionFailedQuery", ex.getMessage()); //$NON-NLS-1$
        proxyAuthDlg.abort();

        // Ask the user whether to try again
        int answer;
        String title;

        if (reconnect) {
            title = i18n.getString("OnlineModule.reconnectionFailedTitle");
        } else {
            title = i18n.getString("OnlineModule.connectionFailedTitle");
        }

        // The status dialog gets an event with status -1 before the retry question is shown. It is
        // hidden once the question is answered.
        status.callStatusChanged(new CallStatusEvent(this, -1));

        try {
            Thread.sleep(50);
        } catch (InterruptedException ie) {
            // do nothing
        }

        answer = JOptionPane.showConfirmDialog(appFrame, query, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);

        try {
            Thread.sleep(50);
        } catch (InterruptedException ie) {
            // do nothing
        }

        status.hide();

        try {
            Thread.sleep(50);
        } catch (InterruptedException ie) {
            // do nothing
        }

        // JOptionPane.OK_OPTION and YES_OPTION are both 0, so this tests for OK in the OK/Cancel
        // dialog.
        if (answer == JOptionPane.YES_OPTION) {
            // A failed reconnection is redialled straight from this thread. A failed first call
            // queues join on the Swing thread, which prompts again only for values not given on
            // the command line.
            if (reconnect) {
                rejoin();
            } else {
                Debug.swingInvokeLater(new Runnable() {
                        public void run() {
                            // Try again without requiring the user to select join again
                            join();
                        }
                    });
            }
        } else {
            // Clearing the reconnect Caller stops later disconnects from being redialled
            // automatically. swingInvokeAndWait returns only after the controls show the offline
            // state.
            reconnectCaller = null;
            Debug.swingInvokeAndWait(new Runnable() {
                    public void run() {
                        connectBtn.setIcon(offlineIcon);
                        connectBtn.setEnabled(true);
                        joinMenu.setEnabled(true);
                        leaveMenu.setEnabled(false);
                    }
                });
        }
    }


    /**
     * Disconnect from the server.
     */
    @SuppressWarnings("nls")
    private void leave() {
        // Only a connected client is asked to confirm and then hung up. When not connected, the
        // controls are simply reset to offline.
        if (client.isConnected()) {

            // Check if they're sure they want to quit
            int answer = JOptionPane.showConfirmDialog(appFrame,
                i18n.getString("OnlineModule.leaveConfirmQuery", //$NON-NLS-1$
                    LabelProps.get(clients, "Label.session")), //$NON-NLS-1$
                i18n.getString("OnlineModule.leaveConfirmTitle"), //$NON-NLS-1$
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                // do nothing
            }

            // Same OK/YES equivalence as in connectionFailed. Cancelling restores the online icon
            // and keeps the connection.
            if (answer != JOptionPane.YES_OPTION) {
                connectBtn.setIcon(onlineIcon);
                return;
            }

            // The listener is removed before hangup, so this module does not treat the disconnect
            // it causes as a lost connection.
            client.removeConnectionListener(this);
            client.hangup();
        }

        connectBtn.setIcon(offlineIcon);
        connectBtn.setToolTipText(joinTip);
        joinMenu.setEnabled(true);
        leaveMenu.setEnabled(false);
        secureConnection.setIcon(i18n.getIcon("OnlineModule.nonSecureIcon"));
    }


    /**
     * Check for an on-line conference specification on the command line.
     *
     * @param arg The command line argument to be handled.
     * @param argIter An iterator from the point after arg.
     *
     * @return true if arg was an online arg, false if it was something else
     *
     * @exception IllegalArgumentException If the argument is formatted
     *  incorrectly.
     */
    public boolean checkArgument(String arg, Iterator argIter) {
        // Argument names are localized strings. The server form takes the next three tokens as
        // conference name, host and port. Fewer than three is rejected.
        if (arg.equals(i18n.getString("OnlineModule.serverArg"))) { //$NON-NLS-1$
            // Only one target may be given, whether by the server form or the URL form.
            if (url != null) {
                throw new IllegalArgumentException(i18n.getString("OnlineModule.multipleServers", arg)); //$NON-NLS-1$
            }

            if (argIter.hasNext()) {
                conf = new ConferenceName(((String) argIter.next()));
            }

            if (argIter.hasNext()) {
                host = (String) argIter.next();
            }

            if (argIter.hasNext()) {
                port = (String) argIter.next();
            }

            if ((conf == null) || (host == null) || (port == null)) {
                throw new IllegalArgumentException(i18n.getString("OnlineModule.partialServerSpec")); //$NON-NLS-1$
            }

            try {
                int portNum = Integer.parseInt(port);

                // An out-of-range port is thrown as a NumberFormatException, so the catch below
                // wraps it into an IllegalArgumentException, as it does any parse failure. Ports 1
                // to 65535 are accepted.
                if ((portNum < 1) || (portNum > 65535)) {
                    throw new NumberFormatException(i18n.getString("OnlineModule.badPortSpec")); //$NON-NLS-1$
                }

                // The URL is built with the "jinx" protocol, so a target given this way never
                // shows the secure icon.
                url = new URLString("jinx", host, portNum, conf.getCanonicalName());
            } catch (Exception ex) {
                throw new IllegalArgumentException(i18n.getString("OnlineModule.badServerSpec", arg, conf, host, Integer.valueOf(port), ex.getMessage())); //$NON-NLS-1$
            }

            // Join controls become usable only after a target is accepted.
            connectBtn.setEnabled(true);
            joinMenu.setEnabled(true);

            return true;
        } else if (arg.equals(i18n.getString("OnlineModule.urlArg"))) {
            if (url != null) {
                throw new IllegalArgumentException(i18n.getString("OnlineModule.multipleServers", arg)); //$NON-NLS-1$
            }

            String str = (String) argIter.next();

            try {
                url = new URLString(str);
            } catch (Exception ex) {
                throw new IllegalArgumentException(i18n.getString("OnlineModule.badServerURL", arg, str, ex.getMessage())); //$NON-NLS-1$
            }

            // The conference name is taken from the URL so start() can title the application with
            // it.
            conf = new ConferenceName(url.getName());

            connectBtn.setEnabled(true);
            joinMenu.setEnabled(true);

            return true;
        } else if (arg.equals(i18n.getString("OnlineModule.userArg"))) { //$NON-NLS-1$
            // User and auth must come together; a missing second token rejects the argument.
            // Stored values make join() skip both prompts.
            if (argIter.hasNext()) {
                user = (String) argIter.next();
            }

            if (argIter.hasNext()) {
                auth = (String) argIter.next();
            }

            if ((user == null) || (auth == null)) {
                throw new IllegalArgumentException(i18n.getString("OnlineModule.partialUserArg")); //$NON-NLS-1$
            }


            // The join itself happens in start() once the command line
            // args have been processed.

            return true;
        }

        // Returning false marks the argument as not one this module handles.
        return false;
    }


    /**
     * All necessary arguments have been processed, join the session.
     */
    public void start() {
        // Without a target from the command line, nothing is joined automatically.
        if (url == null) {
            return;
        }

        // recursive is held during the automatic join so that control events it triggers are
        // ignored.
        recursive = true;
        join();
        recursive = false;

        if (conf != null) {
            super.app.setAppTitle(conf.getDisplayName());
        }
    }


    /**
     * The application is shutting down. Disconnect from the server.
     */
    public void stop() {
        // Returns at once when no client was configured.
        if (client == null) {
            return;
        }

        if (client.isConnected()) {
            // As in leave(), the listener goes first so the shutdown hangup is not reported as a
            // lost connection.
            client.removeConnectionListener(this);
            client.hangup();
        }
    }


    /**
     * Watch for property updates.
     *
     * @param e Indicates which property changed and to what value.
     */
    @SuppressWarnings("nls")
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("Label.session")) {
            // Null new values are ignored and the previous texts kept. The tooltip applied follows
            // the current connection state.
            if (e.getNewValue() != null) {
                String sessionDesc = (String) e.getNewValue();

                leaveTip = i18n.getString("OnlineModule.leaveBtnTip", sessionDesc); //$NON-NLS-1$
                joinTip = i18n.getString("OnlineModule.joinBtnTip", sessionDesc); //$NON-NLS-1$

                if (client.isConnected()) {
                    connectBtn.setToolTipText(leaveTip);
                } else {
                    connectBtn.setToolTipText(joinTip);
                }
            }
        } else if (e.getPropertyName().equals("Label.Session")) {
            if (e.getNewValue() != null) {
                String sessionDesc = (String) e.getNewValue();

                joinMenu.setText(i18n.getString("OnlineModule.joinMenu", sessionDesc));
                leaveMenu.setText(i18n.getString("OnlineModule.leaveMenu", sessionDesc));
            }
        }

        // Passed on so the superclass also sees every property change.
        super.propertyChange(e);
    }


    /**
     * Save properties that need to be persistent between uses of the module.
     *
     * @param props The Properties into which persistent properties should be
     *  saved.
     * @param prefix The prefix to be used for all property keys.
     */
    @SuppressWarnings("nls")
    public void savePersistentProperties(Properties props, String prefix) {
        String pName = prefix + CONNECTION_CLASS_PROP;
        // The selected speed is saved as its base bandwidth number, not its label; a class with
        // base bandwidth 128 is stored as "128". loadPersistentProperties accepts either form.
        Enumeration set = speedGroup.getElements();

        while (set.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) set.nextElement();

            if (item.isSelected()) {
                String name = item.getText();
                ConnectionClass cls = ConnectionClass.getConnectionClass(name);

                if (cls != null) {
                    props.put(pName, Integer.toString(cls.getBaseBandwidth()));
                } else {
                    props.put(pName, Integer.toString(DEFAULT_SPEED.getBaseBandwidth()));
                }

                break;
            }
        }

        pName = prefix + SPEED_PROMPT_PROP;
        // The action command (always, never or IP) is stored, and it is matched by action command
        // on load.
        props.put(pName, promptGroup.getSelection().getActionCommand());

        pName = prefix + LAST_IP_PROP;

        try {
            // Written as dotted decimal over all address bytes, so an IPv6 host gives 16 parts. If
            // the local host cannot be resolved, no key is written.
            InetAddress ip = InetAddress.getLocalHost();
            byte[] addr = ip.getAddress();
            StringBuffer buf = new StringBuffer();
            int comp;

            for (int i = 0; i < addr.length; i++) {
                comp = addr[i];

                if (buf.length() > 0) {
                    buf.append('.');
                }

                // Masking turns the signed byte back into the range 0 to 255; byte -64 becomes
                // 192.
                comp = comp & 0x0ff;
                buf.append(comp);
            }

            props.put(pName, buf.toString());
        } catch (IOException ex) {
            // do nothing
        }
    }


    /**
     * Load properties that are persistent between uses of the module.
     *
     * @param props The properties from which to read persistent properties
     *  used by the module to restore state when restarted.
     * @param prefix The prefix to be used for all property keys.
     */
    @SuppressWarnings("nls")
    public void loadPersistentProperties(Properties props, String prefix) {
        String pName = prefix + CONNECTION_CLASS_PROP;
        String which = props.getProperty(pName);
        ConnectionClass cls = null;
        boolean hasConnectionClass = false;

        // Without the prefixed key, an unprefixed "vclass" key is tried. It is removed once read,
        // so only the prefixed key is written on the next save.
        if (which == null) {
            pName = "vclass" + CONNECTION_CLASS_PROP;
            which = props.getProperty(pName);

            if (which != null) {
                props.remove(pName);
            }
        }

        // Any stored class, readable or not, marks this as not the first connection, so the speed
        // prompt will offer the don't-ask box.
        if (which != null) {
            hasConnectionClass = true;
            firstConnection = false;
            // The value is tried first as a class name, then as a bandwidth number. Values that
            // fit neither fall through to the default below.
            cls = ConnectionClass.getConnectionClass(which);

            if (cls == null) {
                try {
                    int bandwidth = Integer.parseInt(which);

                    cls = ConnectionClass.getConnectionClass(bandwidth);
                } catch (Exception ex) {
                    // do nothing;
                }
            }
        }

        if (cls == null) {
            cls = ConnectionClass.DIALUP_56K;
        }

        which = cls.toString();
        // The client and the menu are both set here, so they agree before any connection.
        client.setConnectionClass(cls);

        Enumeration set = speedGroup.getElements();

        while (set.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) set.nextElement();

            if (which.equals(item.getText())) {
                item.setSelected(true);
            }
        }

        pName = prefix + SPEED_PROMPT_PROP;
        which = props.getProperty(pName);

        // A missing or unrecognized mode leaves the current selection, which prompts on an IP
        // change by default.
        if (which != null) {
            Enumeration set1 = promptGroup.getElements();

            while (set1.hasMoreElements()) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) set1.nextElement();

                if (which.equals(item.getActionCommand())) {
                    item.setSelected(true);
                    break;
                }
            }
        }

        pName = prefix + LAST_IP_PROP;
        which = props.getProperty(pName);

        if (which != null) {
            StringTokenizer parser = new StringTokenizer(which, ".");
            byte[] addr = new byte[4];
            int len = 0;

            while (parser.hasMoreTokens()) {
                String token = parser.nextToken();
                int value = Integer.parseInt(token);

                if (len == addr.length) {
                    byte[] newAddr = new byte[len * 2];

                    for (int i = 0; i < len; i++) {
                        newAddr[i] = addr[i];
                    }

                    addr = newAddr;
                }

                // The cast keeps the low eight bits, so 192 is stored as -64, matching the signed
                // bytes from InetAddress.getAddress().
                addr[len++] = (byte) value;
            }

            if (len != addr.length) {
                byte[] newAddr = new byte[len];

                for (int i = 0; i < len; i++) {
                    newAddr[i] = addr[i];
                }

                addr = newAddr;
            }

            lastIP = addr;
        } else if (hasConnectionClass) {
            // When settings were saved but no address was, the current address is taken as known,
            // so IP mode will not prompt until it changes. When neither was saved, lastIP stays
            // null and the first IP-mode check prompts.
            try {
                InetAddress ip = InetAddress.getLocalHost();
                lastIP = ip.getAddress();
            } catch (IOException ex) {
                lastIP = null;
            }
        }
    }


    /**
     * Based on the user preference, prompt the user for their current
     * bandwidth.
     *
     * @return <code>true</code> to proceed with the connection operation,
     *  or <code>false</code> if the connection operation has been cancelled.
     */
    @SuppressWarnings("nls")
    private boolean checkSpeed() {
        String cmd = promptGroup.getSelection().getActionCommand();
        boolean ask = false;

        // Never mode skips the dialog and keeps the current class.
        if (cmd.equals(ALWAYS_CMD)) {
            ask = true;
        } else if (cmd.equals(IP_CMD)) {
            try {
                InetAddress ip = InetAddress.getLocalHost();
                byte[] curIP = ip.getAddress();

                // lastIP is updated before the user answers, so cancelling still records the new
                // address. A null lastIP never equals the current address, so that case always
                // prompts.
                if (!Arrays.equals(lastIP, curIP)) {
                    lastIP = curIP;
                    ask = true;
                }
            } catch (UnknownHostException ex) {
                // An unresolvable local host leads to a prompt.
                ask = true;
            }
        }

        if (ask) {

            String prompt = i18n.getString("OnlineModule.speedPrompt");
            Object message[] = null;
            JComboBox spd = new JComboBox();

            for (int i = 0; i < ConnectionClass.values.length; i++) {
                ConnectionClass cls = ConnectionClass.values[i];
                String nm = cls.toString();

                spd.addItem(nm);

                // The client's current class is preselected.
                if (cls == client.getConnectionClass()) {
                    spd.setSelectedItem(nm);
                }
            }

            final JCheckBox dontAsk = new JCheckBox();

            dontAsk.setText(i18n.getString("OnlineModule.dontAsk"));
            dontAsk.setSelected(false);

            // The don't-ask box is left off the first prompt. firstConnection is cleared here, or
            // when saved settings are loaded.
            if (firstConnection) {
                firstConnection = false;
                message = new Object[] { prompt, spd };
            } else {
                message = new Object[] { prompt, spd, dontAsk };
            }

            JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
            JDialog dialog = pane.createDialog(appFrame, i18n.getString("OnlineModule.spdPromptTitle"));

            dialog.show();

            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                // do nothing
            }

            int option = JOptionPane.CLOSED_OPTION;
            Object selectedValue = pane.getValue();

            // Closing the dialog leaves a non-Integer value, which counts as CLOSED_OPTION and so
            // as cancel.
            if (selectedValue instanceof Integer) {
                option = ((Integer) selectedValue).intValue();
            }

            if (option == JOptionPane.OK_OPTION) {
                String sel = (String) spd.getSelectedItem();
                ConnectionClass cls = ConnectionClass.getConnectionClass(sel);

                // The client changes only when a menu item with the chosen text exists, and the
                // menu selection moves with it.
                if (cls != client.getConnectionClass()) {
                    Enumeration i = speedGroup.getElements();

                    while (i.hasMoreElements()) {
                        AbstractButton b = (AbstractButton) i.nextElement();

                        if (sel.equals(b.getText())) {
                            client.setConnectionClass(cls);
                            b.setSelected(true);
                            break;
                        }
                    }
                }

                // Ticking don't-ask switches the mode to never, which is also what gets saved.
                if (dontAsk.isSelected()) {
                    promptNever.setSelected(true);
                }

                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    /**
     * Return a new client for a session run by this module.
     * 
     * @return A Client object that is properly configured for the module.
     */
	public Client getSessionClient() {
		// Returns a fresh client on each call. configure casts the Client it receives to
		// OnlineClient.
		return new OnlineClient();
	}
}
