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
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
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
 * Implements the {@link SessionModule} interface to allow users to log on to
 * a session and log off again.
 * <p/>
 * Configuration arguments include:
 * <dl>
 * <dt>server argument followed by {@code CanonicalName host port}</dt>
 * <dd>
 * Joins the session {@code CanonicalName} running on the server at {@code host}
 * listening on the port indicated by {@code port}.
 * </dd>
 * <dt>URL argument followed by {@code URL}</dt>
 * <dd>
 * Joins the session specified by the given {@code URL}.
 * </dd>
 * <dt>user argument followed by {@code username password}</dt>
 * <dd>
 * Use the provided data for user authentication.
 * </dd>
 * </dl>
 *
 */
public class OnlineModule
        extends ModuleAdapter
        implements
        SessionModule,
            ConnectionListener,
            ItemListener,
            ActionListener
{
    /** Configuration property suffix: connection class */
    private static final String CONNECTION_CLASS_PROP = ".connectionClass";
    /** Configuration property suffix: connection class query prompt policy */
    private static final String SPEED_PROMPT_PROP = ".speedPrompt";
    /** Configuration property suffix: last IP (used for prompt policy) */
    private static final String LAST_IP_PROP = ".lastIP";
    /** The default user connection speed */
    private static final ConnectionClass DEFAULT_SPEED =
            ConnectionClass.DIALUP_56K;
    /** Connection timeout (ms) for trying the best connection method */
    private static final long BEST_CALL_TIMEOUT = 10000;
    /** Connection timeout (ms) for trying any of several connection methods */
    private static final long ANY_CALL_TIMEOUT = 30000;
    /** Command for always prompting the user about connection speed */
    private static final String ALWAYS_CMD = "always";
    /** Command for never prompting the user about connection speed */
    private static final String NEVER_CMD = "never";
    /** Command for prompting the user about connection speed on IP change */
    private static final String IP_CMD = "IP";

    /**
     * Internationalized strings, icons, localized values, etc
     */
    I18n i18n = new I18n(this);

    /**
     * The parent frame for module dialogs (set during
     * {@linkplain #configure(Client,Frame) configuration}.
     */
    Frame appFrame = null;
    /**
     * The icon for the join button when offline.
     */
    ImageIcon offlineIcon;
    /**
     * The icon for the join button when online.
     */
    ImageIcon onlineIcon;
    /**
     * The contents of the interface item to join and leave the conference.
     */
    JButton connectBtn;
    /**
     * The contents of menu item to join the conference.
     */
    JMenuItem joinMenu;
    /**
     * The contents of menu item to leave the conference.
     */
    JMenuItem leaveMenu;
    /**
     * The interface indicator of the current connection status.
     */
    ConnectionMonitor monitor;
    /**
     * Panel to hold the connection monitor and indicator of the security
     * status of the connection.
     */
    JPanel monitorPanel = new JPanel();
    /**
     * Layout for the monitor panel.
     */
    LayoutManager monitorLayout = new FlowLayout(FlowLayout.LEFT, 5, 0);
    /**
     * The interface indicator of the security status of the current connection.
     */
    JLabel secureConnection =
            new JLabel(i18n.getIcon("OnlineModule.nonSecureIcon"));
    /**
     * Flag to prevent recursive event threads.
     */
    volatile boolean recursive = false;
    /**
     * The contents of menu item to choose the connection speed.
     */
    JMenu speedMenu;
    /**
     * Group to keep each of the speed items separate.
     */
    ButtonGroup speedGroup;
    /**
     * The menu item for prompt policy.
     */
    JMenu promptMenu;
    /**
     * The button group for the user prompt policy.
     */
    ButtonGroup promptGroup;
    /**
     * The policy item for always asking about speed.
     */
    JRadioButtonMenuItem promptAlways;
    /**
     * The policy item for never asking about speed.
     */
    JRadioButtonMenuItem promptNever;
    /**
     * The policy item for asking about speed on IP address changes.
     */
    JRadioButtonMenuItem promptIP;
    /**
     * Flag noting whether this is the first connection of the session
     * (used to determine whether not to show the "don't ask" confirm
     * when asking the user about the connection speed).
     */
    boolean firstConnection = true;
    /**
     * The last IP address used by the client, compared when the prompt
     * policy is set to the {@link #IP_CMD "IP" command}.
     */
    byte[] lastIP = null;
    /**
     * Dialog for servers to query the user about untrusted certificates.
     */
    SSLTargetQueryDlg targetQuery;
    /**
     * The tooltip used for the join button.
     */
    String joinTip;
    /**
     * The tooltip used for the leave button.
     */
    String leaveTip;

    /**
     * The canonicalized name of the conference to join.
     */
    ConferenceName conf = null;
    /**
     * Hostname of the server on which to join the conference.
     */
    String host = null;
    /**
     * Port of the server on which to join the conference.
     */
    String port = null;
    /**
     * Configured user name for joining the conference.
     */
    String user = null;
    /**
     * Configured password to use when joining the conference.
     */
    String auth = null;
    /**
     * The URL used to specify the server and conference to join.
     */
    URLString url = null;

    /**
     * A data provider for getting username and password information from
     * the user on request from an HTTP proxy.
     */
    DlgProxyAuthDataProvider proxyAuthDlg = null;

    /**
     * The client object to use.
     */
    OnlineClient client = null;
    /**
     * The client list containing the properties to use for user-visible text.
     */
    ClientList clients = null;
    /**
     * Reused array for caller objects used during connection dial.
     */
    Caller[] callers = null;

    /**
     * This caller is used to keep re-dialing after a network disconnection to
     * try to recover the session.
     */
    Caller reconnectCaller = null;

    /**
     * Creates an {@code OnlineModule} instance to allow
     * the user to log on to a session and log off again.
     */
    public OnlineModule()
    {
        super("online");
        String sessionDesc = LabelProps.get(null, "Label.session");
        String sessionTitle = LabelProps.get(null, "Label.Session");

        VersionManager.getInstance().registerComponent(this);

        // prepare the interface items
        offlineIcon = i18n.getIcon("OnlineModule.joinIcon");
        onlineIcon = i18n.getIcon("OnlineModule.leaveIcon");

        joinTip = i18n.getString("OnlineModule.joinBtnTip", sessionDesc);
        leaveTip = i18n.getString("OnlineModule.leaveBtnTip", sessionDesc);
        connectBtn = new JButton(offlineIcon);
        connectBtn.setToolTipText(joinTip);
        connectBtn.setMargin(new Insets(2, 0, 2, 0));
        joinMenu = new JMenuItem(i18n.getString("OnlineModule.joinMenu",
                sessionTitle));
        leaveMenu = new JMenuItem(i18n.getString("OnlineModule.leaveMenu",
                sessionTitle));

        // discourage pressing connect button until URL is resolved
        connectBtn.setEnabled(false);
        // Joining stays disabled until checkArgument supplies a server or URL argument.
        leaveMenu.setEnabled(false);
        joinMenu.setEnabled(false);

        connectBtn.addActionListener(this);
        joinMenu.addActionListener(this);
        leaveMenu.addActionListener(this);

        speedMenu = new JMenu();
        speedGroup = new ButtonGroup();

        speedMenu.setText(i18n.getString("OnlineModule.connectionSpeedMenu"));

        // add an option for each connection speed
        for (int i = 0; i < ConnectionClass.values.length; i++)
        {
            // Each item's text is cls.toString(). speed_actionPerformed, checkSpeed and the
            // persistence methods map text back through getConnectionClass(String), so that name
            // must round-trip.
            final ConnectionClass cls = ConnectionClass.values[i];
            final JRadioButtonMenuItem item =
                    new JRadioButtonMenuItem(cls.toString());
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    speed_actionPerformed(e);
                }
            });

            // set the default selection
            if (cls == DEFAULT_SPEED)
            {
                // DEFAULT_SPEED starts selected, so the speed group always has a selection.
                item.setSelected(true);
            }
            speedMenu.add(item);
            speedGroup.add(item);
        }

        // add menu for speed connection prompt policy
        promptMenu = new JMenu();
        promptGroup = new ButtonGroup();
        promptMenu.setText(i18n.getString("OnlineModule.promptSpeedMenu"));
        promptAlways = new JRadioButtonMenuItem(i18n.getString(
                "OnlineModule.promptAlways"));
        promptNever = new JRadioButtonMenuItem(i18n.getString(
                "OnlineModule.promptNever"));
        promptIP = new JRadioButtonMenuItem(i18n.getString(
                "OnlineModule.promptIP"));
        promptMenu.add(promptAlways);
        promptMenu.add(promptNever);
        promptMenu.add(promptIP);
        promptGroup.add(promptAlways);
        promptGroup.add(promptNever);
        promptGroup.add(promptIP);
        // set the default selection
        promptIP.setSelected(true);
        // action commands identify the policies
        promptAlways.setActionCommand(ALWAYS_CMD);
        promptNever.setActionCommand(NEVER_CMD);
        promptIP.setActionCommand(IP_CMD);

        // allow this module to appear in the user interface
        registerModuleType(3);
        registerInterfaceItem(1, 9, speedMenu);
        registerInterfaceItem(1, 9, promptMenu);
        registerInterfaceItem(1, 8, joinMenu);
        registerInterfaceItem(1, 8, leaveMenu);
    }

    /**
     * Capability method meant to configure the object. In this case, this
     * method does nothing and always throws a {@link ModuleInapplicableException}.
     *
     * @throws ModuleInapplicableException Always.
     */
    public void configure()
            throws ModuleInapplicableException
    {
        throw new ModuleInapplicableException(
                "The " + getClass().getName() + " module is irrelevant outside of a conference.");
    }

    /**
     * Prepares the module to interact with a session by setting the client
     * object to use and the user interface container in which to display
     * dialogs.
     *
     * @param theClient The client object to use to talk to the conference
     * @param top       The parent frame to provide context for dialogs
     */
    public void configure(Client theClient, Frame top)
    {
        appFrame = top;
        // theClient must be an OnlineClient, such as one from getSessionClient(); any other Client
        // fails this cast.
        client = (OnlineClient) theClient;
        clients = client.getClientList();

        // put this object in all appropriate event chains
        client.addConnectionListener(this);

        // The two labels differ only in case: "Label.session" drives the tooltips, "Label.Session"
        // drives the menu texts. "Label.moderator" goes to super.propertyChange only.
        clients.addPropertyChangeListener("Label.session", this);
        clients.addPropertyChangeListener("Label.Session", this);
        clients.addPropertyChangeListener("Label.moderator", this);

        targetQuery = new SSLTargetQueryDlg(top);

        // prepare visual indicators for connection status
        monitor = new ConnectionMonitor(client);
        monitor.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                SystemColor.controlLtHighlight, SystemColor.controlHighlight,
                SystemColor.controlDkShadow, SystemColor.controlShadow));
        monitor.setToolTipText(i18n.getString("OnlineModule.statusTooltip"));
        // Started here and stopped in unconfigure().
        monitor.start();
        monitorPanel.setLayout(new GridBagLayout());
        monitorPanel.add(connectBtn,
                new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(1, 0, 1, 3), 0, 0));
        monitorPanel.add(monitor,
                new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
        monitorPanel.add(secureConnection,
                new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(1, 0, 1, 8), 0, 0));

        // add the dialog to the static interface for DlgProxyAuth
        // so that everything is unified
        proxyAuthDlg = new DlgProxyAuthDataProvider(appFrame);
        // Static setting: proxy authentication for EndpointCaller goes through this module's
        // dialog.
        EndpointCaller.setProxyAuthDataSource(proxyAuthDlg);

        OnlineDebug.SINGLE_CALLER.show();
    }

    /**
     * Shuts the module down by removing client object references
     * from the object.
     */
    public void unconfigure()
    {
        if (client != null)
        {
            client.removeConnectionListener(this);
        }
        // Requires a prior configure(Client,Frame), since monitor is created there.
        monitor.stop();
        appFrame = null;
        // A null client makes isConfigured() false and stop() a no-op.
        client = null;
    }

    /**
     * Capability method to determine whether the object is currently configured.
     *
     * @return {@code true} iff {@link #configure(Client,Frame)} was last
     *         invoked and {@link #unconfigure()} has not since been called.
     */
    public boolean isConfigured()
    {
        return client != null;
    }

    /**
     * Retrieves the user interface component that allows the user
     * to join and leave the conference.
     *
     * @return the connection status monitor and join/leave button panel.
     */
    public Component getComponent()
    {
        return monitorPanel;
    }

    /**
     * Called in response to a change in the button-bar connection button or the
     * corresponding menu item. This responds by connecting to or disconnecting
     * from the conference if the button is pressed.
     *
     * @param e The click in the connection interface button or its corresponding
     *          menu item.
     */
    public void itemStateChanged(ItemEvent e)
    {
        // join() and leave() show modal dialogs. Events that arrive while they run are ignored
        // instead of starting a second join or leave.
        if (recursive)
        {
            return;
        }

        recursive = true;
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            join();
        }
        else
        {
            leave();
        }
        recursive = false;
    }

    /**
     * Called in response to a change in the button-bar connection button or the
     * corresponding menu item. This responds by connecting to or disconnecting
     * from the conference if the button is pressed.
     *
     * @param e The click in the connection interface button or its corresponding
     *          menu item.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (recursive)
        {
            return;
        }
        recursive = true;
        if (e.getSource() == joinMenu)
        {
            join();
        }
        else if (e.getSource() == leaveMenu)
        {
            leave();
        }
        else if (e.getSource() == connectBtn)
        {
            // The button toggles on the client's actual connection state, not on its icon.
            if (client.isConnected())
            {
                leave();
            }
            else
            {
                join();
            }
        }
        recursive = false;
    }

    /**
     * Sets the bandwidth used for optimizing network connections
     * in response to a new selection from the user-visible list of speeds.
     *
     * @param e The menu item selection event from the connection speed list.
     */
    void speed_actionPerformed(ActionEvent e)
    {
        final JRadioButtonMenuItem item =
                (JRadioButtonMenuItem) e.getSource();
        final String name = item.getText();
        final ConnectionClass cls =
                ConnectionClass.getConnectionClass(name);

        // ignore invalid items (they shouldn't exist)
        if (cls != null)
        {
            client.setConnectionClass(cls);
        }
    }

    /**
     * Invoked in every registered listener when the connection status
     * changes for an event generated by the {@code client}.
     *
     * @param e Details concerning request and its status.
     */
    public void connectionStatusChanged(final ConnectionEvent e)
    {
        // Only action codes 3 and 2 are handled; any other action is ignored.
        if (e.getAction() == 3)
        {
            // try an automatic reconnect if one is still possible
            if (e.getReason() == 3 &&
                    client.canRedial() && reconnectCaller != null)
            {
                rejoin();
            }
            else
            {
                // recursive stays set until the queued reset below runs on the event thread, so
                // clicks that arrive before then are ignored.
                recursive = true;
                switch (e.getReason())
                {
                    case 1:
                    {
                        // do nothing
                        break;
                    }
                    case 2:
                    {
                        Debug.swingInvokeLater(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(appFrame,
                                        i18n.getString("OnlineModule.codecMismatch"),
                                        i18n.getString("OnlineModule.loginTitle"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });

                        break;
                    }
                    default:
                    {
                        // notify the user of the disconnect
                        Debug.swingInvokeLater(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(appFrame,
                                        i18n.getString("OnlineModule.disconnected"),
                                        i18n.getString("OnlineModule.loginTitle"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }

                // reset the interface to the disconnected state
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        leave();
                        recursive = false;
                    }
                });
            }
        }
        else if (e.getAction() == 2)
        {
            // Cleared again only inside the queued interface update below.
            recursive = true;

            // update the interface
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    connectBtn.setIcon(onlineIcon);
                    connectBtn.setToolTipText(leaveTip);
                    connectBtn.setEnabled(true);
                    leaveMenu.setEnabled(true);
                    recursive = false;
                }
            });

            // url must already be set by checkArgument. Both "jinxssl" and "ssljinx" count as
            // secure, in any letter case; a "jinx" URL built from the server argument gets the
            // non-secure icon.
            final String proto = url.getProtocol();
            if (proto.equalsIgnoreCase("jinxssl") ||
                    proto.equalsIgnoreCase("ssljinx"))
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        secureConnection.setIcon(
                                i18n.getIcon("OnlineModule.secureIcon"));
                    }
                });
            }
            else
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        secureConnection.setIcon(
                                i18n.getIcon("OnlineModule.nonSecureIcon"));
                    }
                });
            }
        }
    }

    /**
     * Attempt to re-establish a connection which was dropped. This is only
     * used on an abnormal disconnect.
     */
    private void rejoin()
    {
        // update the interface
        final Caller[] callers = new Caller[1];
        callers[0] = reconnectCaller;
        final CallStatus status = CallStatus.showStatus(appFrame,
                i18n.getString("OnlineModule.reconnectTitle"), url, callers, client);

        // Proxy authentication prompts are parented to the status dialog so they appear over it.
        proxyAuthDlg.setParent(status);
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException ex)
        {
        }

        // Redialing runs on its own thread, so this method returns while the status dialog stays
        // up.
        Thread worker = new Thread(new RedialWorker(status));
        worker.start();
    }

    /**
     * This runnable redials a dropped server connection in the background
     * using the reconnect caller.
     */
    class RedialWorker implements Runnable
    {
        private final CallStatus status;

        RedialWorker(CallStatus status)
        {
            this.status = status;
        }

        public void run()
        {
            try
            {
                // Reads the reconnectCaller field when it runs, not the caller shown in the status
                // dialog. A failure reaches the retry query as a reconnect.
                client.redial(new Caller[]{reconnectCaller});
                // connection succeeded
                status.setCompleted();
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                }
                status.hide();
            }
            catch (final Exception ex)
            {
                // connection problem: let the user decide what to do.
                connectionFailed(ex, status);
            }
        }
    }

    /**
     * Connects to the conference, first asking the user for any missing
     * user name or password and confirming the connection speed, then
     * starting a background login with several possible connection methods.
     */
    final void join()
    {
        if (client.isConnected())
        {
            return;
        }

        // Local copies: values typed at a prompt are never stored. Without configured credentials,
        // every join prompts again.
        String nm = this.user;
        String pw = this.auth;

        // disable menu to discourage re-click
        joinMenu.setEnabled(false);
        leaveMenu.setEnabled(false);
        connectBtn.setEnabled(false);

        // prompt the user for username and password if not set
        if (nm == null)
        {
            nm = JOptionPane.showInputDialog(appFrame,
                    i18n.getString("OnlineModule.userPrompt"),
                    i18n.getString("OnlineModule.userTitle"),
                    JOptionPane.QUESTION_MESSAGE);

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
            }

            // A null name means the dialog was cancelled.
            if (nm == null)
            {
                connectBtn.setEnabled(true);
                joinMenu.setEnabled(true);
                return;
            }
            else
            {
                nm = nm.trim();

                // blank (empty or spaces) names are not acceptable
                if (nm.equals(""))
                {
                    JOptionPane.showMessageDialog(appFrame,
                            i18n.getString("OnlineModule.blankUserName"),
                            i18n.getString("OnlineModule.badUserNameTitle"),
                            JOptionPane.ERROR_MESSAGE);

                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex)
                    {
                    }

                    connectBtn.setEnabled(true);
                    joinMenu.setEnabled(true);
                    return;
                }
            }
        }
        if (pw == null)
        {
            char[] pass = PasswordDialog.showPasswordDialog(appFrame,
                    i18n.getString("OnlineModule.passwordPrompt"),
                    i18n.getString("OnlineModule.passwordTitle"));

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
            }

            if (pass == null)
            {
                connectBtn.setEnabled(true);
                joinMenu.setEnabled(true);
                return;
            }
            else
            {
                // The password is trimmed, so leading and trailing spaces are dropped before it is
                // sent.
                pw = new String(pass).trim();

                // blank (empty or spaces) passwords are not acceptable
                if (pw.equals(""))
                {
                    JOptionPane.showMessageDialog(appFrame,
                            i18n.getString("OnlineModule.blankPassword"),
                            i18n.getString("OnlineModule.badPasswordTitle"),
                            JOptionPane.ERROR_MESSAGE);

                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex)
                    {
                    }

                    connectBtn.setEnabled(true);
                    joinMenu.setEnabled(true);
                    return;
                }
            }
        }

        // false means the user cancelled the speed dialog.
        if (!checkSpeed())
        {
            connectBtn.setEnabled(true);
            joinMenu.setEnabled(true);
            return;
        }

        // leave() and stop() remove this listener before hanging up, so it is added again for
        // every join.
        client.addConnectionListener(this);

        // The caller list depends on the proxy type. For "http": single-caller mode uses one proxy
        // caller; override uses three proxy callers (default port, 80, 443); otherwise five
        // callers (direct on default and 80, proxy on default, 80 and 443).
        if (ProxyDialog.getCurrentProxyType().equals("http"))
        {
            if (OnlineDebug.SINGLE_CALLER.isEnabled())
            {
                callers = new Caller[1];
                callers[0] = new ProxyCaller("http");
            }
            else if (ProxyDialog.isOverride())
            {
                // no direct connections: proxy only, on the default port,
                // port 80 and port 443
                callers = new Caller[3];
                callers[0] = new ProxyCaller("http");
                callers[1] = new ProxyCaller("http");
                callers[2] = new ProxyCaller("http");
                callers[1].setPortOverride(80);
                callers[2].setPortOverride(443);
            }
            else
            {
                callers = new Caller[5];
                callers[0] = new DirectCaller();
                callers[1] = new DirectCaller();
                callers[2] = new ProxyCaller("http");
                callers[3] = new ProxyCaller("http");
                callers[4] = new ProxyCaller("http");
                callers[1].setPortOverride(80);
                callers[3].setPortOverride(80);
                callers[4].setPortOverride(443);
            }
        }
        else if (ProxyDialog.getCurrentProxyType().equals("https"))
        {
            if (OnlineDebug.SINGLE_CALLER.isEnabled())
            {
                callers = new Caller[1];
                callers[0] = new ProxyCaller("https");
            }
            else if (ProxyDialog.isOverride())
            {
                // no direct connections and no port 80 proxy connections:
                // proxy only, on the default port and port 443
                callers = new Caller[2];
                callers[0] = new ProxyCaller("https");
                callers[1] = new ProxyCaller("https");
                callers[1].setPortOverride(443);
            }
            else
            {
                callers = new Caller[4];
                callers[0] = new DirectCaller();
                callers[1] = new DirectCaller();
                callers[2] = new ProxyCaller("https");
                callers[3] = new ProxyCaller("https");
                callers[1].setPortOverride(80);
                callers[3].setPortOverride(443);
            }
        }
        else
        {
            // Without a proxy, only direct callers are used: default port only in single-caller
            // mode, otherwise default and 80.
            if (OnlineDebug.SINGLE_CALLER.isEnabled())
            {
                callers = new Caller[1];
                callers[0] = new DirectCaller();
            }
            else
            {
                callers = new Caller[2];
                callers[0] = new DirectCaller();
                callers[1] = new DirectCaller();
                callers[1].setPortOverride(80);
            }
        }
        final CallStatus status = CallStatus.showStatus(appFrame,
                i18n.getString("OnlineModule.connectTitle"), url, callers, client);

        proxyAuthDlg.setParent(status);
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException ex)
        {
        }

        // The worker captures url, the current callers array and the credentials now. A later join
        // replaces the callers field but not this worker's copy.
        Thread worker = new Thread(new CallWorker(url, callers, status,
                new SimpleClientAuthenticator(nm, pw), targetQuery));
        worker.start();
    }

    /**
     * This runnable logs in to the requested conference in the background,
     * trying the given connection methods.
     */
    class CallWorker implements Runnable
    {
        private final Caller[] myCallers;
        private final CallStatus status;
        private final SimpleClientAuthenticator authenticator;
        private final URLString theUrl;
        private final SSLTargetQueryDlg targetQuery;

        CallWorker(URLString theUrl, Caller[] theCallers, CallStatus status,
                SimpleClientAuthenticator authenticator, SSLTargetQueryDlg targetQuery)
        {
            this.theUrl = theUrl;
            this.myCallers = theCallers;
            this.status = status;
            this.authenticator = authenticator;
            this.targetQuery = targetQuery;
        }

        public void run()
        {
            // make sure we try to avoid automatic reconnects in the
            // single caller case
            if (!OnlineDebug.SINGLE_CALLER.isEnabled())
            {
                // The reconnect caller is recorded before login so a later dropped connection can
                // be redialed. In single-caller mode the field is left unchanged.
                reconnectCaller = DirectCaller.makeCaller(theUrl);
            }

            try
            {
                // Blocks this worker thread until login finishes. Any exception, not just a
                // refused login, goes to the retry query.
                client.login(myCallers, theUrl, authenticator, targetQuery);
                // connection succeeded
                status.setCompleted();
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                }
                status.hide();
            }
            catch (final Exception ex)
            {
                // connection problem: let the user decide what to do.
                connectionFailed(ex, status, false);
            }
        }
    }

    /**
     * Invoked when an error occurred while attempting to reconnect.
     *
     * @param ex     The exception that caused the problem.
     * @param status The status display of the reconnect attempt.
     */
    void connectionFailed(Exception ex, CallStatus status)
    {
        // This overload is the reconnect path: a retry calls rejoin() rather than join().
        connectionFailed(ex, status, true);
    }

    /**
     * Invoked when an error occurred while attempting to log in or reconnect.
     * This causes the user to be presented with an option to try again.
     *
     * @param ex          The exception that caused the problem.
     * @param status      The status display of the login attempt.
     * @param reconnect True iff this is a reconnect attempt.
     */
    void connectionFailed(Exception ex, CallStatus status, boolean reconnect)
    {
        // The message may be null; it is passed to the format as is.
        String msg = ex.getMessage();
        final String query = i18n.getString("OnlineModule.connectionFailedQuery", msg);

        // end the connect/reconnect progress indication
        proxyAuthDlg.abort();
        final int answer;
        String title;
        if (reconnect)
        {
            title = i18n.getString("OnlineModule.reconnectionFailedTitle");
        }
        else
        {
            title = i18n.getString("OnlineModule.connectionFailedTitle");
        }
        status.callStatusChanged(new CallStatusEvent(this, -1));

        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException ex2)
        {
        }

        // Called from a worker thread, so this modal query blocks that worker, not the event
        // thread, until answered.
        answer = JOptionPane.showConfirmDialog(appFrame, query, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);

        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException ex2)
        {
        }
        status.hide();
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException ex2)
        {
        }
        if (answer == JOptionPane.OK_OPTION)
        {
            if (reconnect)
            {
                // rejoin() starts another worker, so this thread ends after the call.
                rejoin();
            }
            else
            {
                // A fresh login is queued to the event thread, so the credential prompts, speed
                // check and caller list are all done again.
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        join();
                    }
                });
            }
        }
        else
        {
            // Clearing the reconnect caller stops later drops from redialing automatically.
            reconnectCaller = null;
            // return the interface to the disconnected state
            Debug.swingInvokeAndWait(new Runnable()
            {
                public void run()
                {
                    connectBtn.setEnabled(true);
                    leave();
                }
            });
        }
    }

    /**
     * Respond to a user request to disconnect from the conference.
     */
    private void leave()
    {
        // When not connected, there is no confirmation; only the interface is reset.
        if (client.isConnected())
        {
            int answer = JOptionPane.showConfirmDialog(appFrame,
                    i18n.getString("OnlineModule.leaveConfirmQuery",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("OnlineModule.leaveConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
            }

            // On cancel the connection is kept; only the icon is restored.
            if (answer != JOptionPane.OK_OPTION)
            {
                connectBtn.setIcon(onlineIcon);
                return;
            }

            // The listener is removed before hanging up, so this object no longer receives the
            // connection events that this hangup produces.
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
     * Processes configuration arguments related to this module. The arguments
     * this module responds to include:
     * <dl>
     * <dt>server argument followed by {@code CanonicalName host port}</dt>
     * <dd>
     * Joins the session {@code CanonicalName} running on the server at {@code host}
     * listening on the port indicated by {@code port}.
     * </dd>
     * <dt>URL argument followed by {@code URL}</dt>
     * <dd>
     * Joins the session specified by the given {@code URL}.
     * </dd>
     * <dt>user argument followed by {@code username password}</dt>
     * <dd>
     * Use the provided data for user authentication.
     * </dd>
     * </dl>
     *
     * @param arg The argument to use for configuration.
     * @param argIter An iterator containing further arguments affecting configuration.
     * @return {@code true} iff the argument was valid and associated with
     * online/availability configuration.
     */
    public boolean checkArgument(String arg, Iterator argIter)
    {
        if (arg.equals(i18n.getString("OnlineModule.serverArg")))
        {
            int portNum = 0;

            // Only one server or URL argument is allowed; a second one throws.
            if (url != null)
            {
                throw new IllegalArgumentException(i18n.getString(
                        "OnlineModule.multipleServers", arg));
            }
            // process conference canonical name, host, and port
            if (argIter.hasNext())
            {
                conf = new ConferenceName((String) (argIter.next()));
            }
            if (argIter.hasNext())
            {
                host = (String) (argIter.next());
            }
            if (argIter.hasNext())
            {
                port = (String) (argIter.next());
            }

            // A server argument missing any of its three values is rejected.
            if (conf == null || host == null || port == null)
            {
                throw new IllegalArgumentException(i18n.getString(
                        "OnlineModule.partialServerSpec"));
            }

            // convert to a URL
            try
            {
                // Ports must be 1-65535: "0", "70000" or "abc" are all reported as a bad server
                // spec, with portNum still 0 if parsing failed.
                portNum = Integer.parseInt(port);
                if (portNum < 1 || portNum > 65535)
                {
                    throw new NumberFormatException(i18n.getString(
                            "OnlineModule.badPortSpec"));
                }
                url = new URLString("jinx", host, portNum,
                        conf.getCanonicalName());
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(i18n.getString(
                        "OnlineModule.badServerSpec", arg, conf,
                        host, portNum, ex.getMessage()));
            }

            connectBtn.setEnabled(true);
            joinMenu.setEnabled(true);

            return true;
        }
        else if (arg.equals(i18n.getString("OnlineModule.urlArg")))
        {
            String str;

            if (url != null)
            {
                throw new IllegalArgumentException(i18n.getString(
                        "OnlineModule.multipleServers", arg));
            }
            // process URL
            str = (String) (argIter.next());
            try
            {
                url = new URLString(str);
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(i18n.getString(
                        "OnlineModule.badServerURL", arg, str,
                        ex.getMessage()));
            }
            // conf comes from the URL's name so start() can set the window title.
            conf = new ConferenceName(url.getName());

            connectBtn.setEnabled(true);
            joinMenu.setEnabled(true);

            return true;
        }
        else if (arg.equals(i18n.getString("OnlineModule.userArg")))
        {
            // process username and password
            if (argIter.hasNext())
            {
                user = (String) (argIter.next());
            }
            if (argIter.hasNext())
            {
                auth = (String) (argIter.next());
            }
            // The user argument needs both a name and a password.
            if (user == null || auth == null)
            {
                throw new IllegalArgumentException(i18n.getString(
                        "OnlineModule.partialUserArg"));
            }
            return true;
        }
        // false leaves the argument for other modules.
        return false;
    }

    /**
     * Initiates use of the module by connecting to the session if a URL was
     * provided using the server or URL arguments. If no URL information is
     * available, no action is taken.
     */
    public void start()
    {
        // Without a server or URL argument nothing happens, and joining stays disabled.
        if (url == null)
        {
            return;
        }
        // Events raised while join's dialogs are up are ignored.
        recursive = true;
        join();
        recursive = false;

        if (conf != null)
        {
            app.setAppTitle(conf.getDisplayName());
        }
    }

    /**
     * Terminates use of the module by disconnecting from any conference
     * appearing in the user interface.
     */
    public void stop()
    {
        if (client == null)
        {
            return;
        }

        // Hangs up without asking, removing the listener first as leave() does.
        if (client.isConnected())
        {
            // signal the disconnection to the client object
            client.removeConnectionListener(this);
            client.hangup();
        }
    }

    /**
     * Called in response to a change in the session description used in
     * the interface items for joining and leaving a conference. This method
     * updates the interface to reflect the new session description while
     * maintaining the previous interface state.
     *
     * @param e The new session description.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("Label.session"))
        {
            if (e.getNewValue() != null)
            {
                String sessionDesc = (String) e.getNewValue();
                leaveTip = i18n.getString("OnlineModule.leaveBtnTip", sessionDesc);
                joinTip = i18n.getString("OnlineModule.joinBtnTip", sessionDesc);
                // The tooltip follows the current connection state.
                if (client.isConnected())
                {
                    connectBtn.setToolTipText(leaveTip);
                }
                else
                {
                    connectBtn.setToolTipText(joinTip);
                }
            }
        }
        else if (e.getPropertyName().equals("Label.Session"))
        {
            if (e.getNewValue() != null)
            {
                String sessionDesc = (String) e.getNewValue();
                joinMenu.setText(i18n.getString("OnlineModule.joinMenu", sessionDesc));
                leaveMenu.setText(i18n.getString("OnlineModule.leaveMenu", sessionDesc));
            }
        }
        // Every property, including "Label.moderator", is passed on to the superclass.
        super.propertyChange(e);
    }

    /**
     * Sets properties retaining state related to this module:
     * <dl>
     * <dt>{@code <prefix>.connectionClass}</dt>
     * <dd>Connection speed class used for stream optimization</dd>
     * <dt>{@code <prefix>.speedPrompt}</dt>
     * <dd>Whether or not to prompt for connection speed</dd>
     * <dt>{@code <prefix>.lastIP}</dt>
     * <dd>Explicit IP address for speed prompt when relevant</dd>
     * </dl>
     *
     * @param props  The properties in which to save the state.
     * @param prefix The string to prefix before each property name.
     */
    public void savePersistentProperties(Properties props, String prefix)
    {
        String pName = prefix + CONNECTION_CLASS_PROP;

        // The saved value is the base bandwidth number, not the item text.
        // loadPersistentProperties accepts either form.
        for (Enumeration set = speedGroup.getElements();
             set.hasMoreElements();)
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) set.nextElement();
            if (item.isSelected())
            {
                String name = item.getText();
                ConnectionClass cls = ConnectionClass.getConnectionClass(name);
                if (cls != null)
                {
                    props.put(pName, Integer.toString(cls.getBaseBandwidth()));
                }
                else
                {
                    // Item text that names no known class is saved as the default speed's
                    // bandwidth.
                    props.put(pName,
                            Integer.toString(DEFAULT_SPEED.getBaseBandwidth()));
                }
                break;
            }
            // if nothing is selected, the property is not saved
        }

        pName = prefix + SPEED_PROMPT_PROP;
        // Stores the action command, one of "always", "never" or "IP". Renaming these constants
        // changes the stored values.
        props.put(pName, promptGroup.getSelection().getActionCommand());

        pName = prefix + LAST_IP_PROP;
        // Saves the current local address, not the lastIP field.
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
                comp &= 0xFF;
                buf.append(comp);
            }
            props.put(pName, buf.toString());
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Restores properties retaining state related to this module:
     * <dl>
     * <dt>{@code <prefix>.connectionClass}</dt>
     * <dd>Connection speed class used for stream optimization</dd>
     * <dt>{@code <prefix>.speedPrompt}</dt>
     * <dd>Whether or not to prompt for connection speed</dd>
     * <dt>{@code <prefix>.lastIP}</dt>
     * <dd>Explicit IP address for speed prompt when relevant</dd>
     * </dl>
     *
     * @param props  The properties from which to restore the state.
     * @param prefix The string to prefix before each property name.
     */
    public void loadPersistentProperties(Properties props, String prefix)
    {
        String pName = prefix + CONNECTION_CLASS_PROP;
        String which = props.getProperty(pName);
        ConnectionClass cls = null;
        boolean hasConnectionClass = false;

        if (which == null)
        {
            // Without the prefixed key, the fixed "vclass" key is read and then removed from
            // props, so it is consulted only once.
            pName = "vclass" + CONNECTION_CLASS_PROP;
            which = props.getProperty(pName);
            if (which != null)
            {
                props.remove(pName);
            }
        }

        if (which != null)
        {
            hasConnectionClass = true;
            // A stored speed means the user has connected before, so the first speed prompt will
            // offer the "don't ask" box.
            firstConnection = false;

            // first try connection class by name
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
            cls = ConnectionClass.DIALUP_56K;
        }
        which = cls.toString();
        // Requires configure(Client,Frame) to have run, since client is used directly.
        client.setConnectionClass(cls);

        // now, enable just the one meant to be set
        for (Enumeration set = speedGroup.getElements();
             set.hasMoreElements();)
        {
            JRadioButtonMenuItem item =
                    (JRadioButtonMenuItem) set.nextElement();
            if (which.equals(item.getText()))
            {
                item.setSelected(true);
            }
        }

        pName = prefix + SPEED_PROMPT_PROP;
        which = props.getProperty(pName);
        if (which != null)
        {
            // now, enable just the one meant to be set
            for (Enumeration set = promptGroup.getElements();
                 set.hasMoreElements();)
            {
                JRadioButtonMenuItem item =
                        (JRadioButtonMenuItem) set.nextElement();
                // An unknown stored command leaves the current selection, which is "IP" unless
                // changed.
                if (which.equals(item.getActionCommand()))
                {
                    item.setSelected(true);
                    break;
                }
            }
        }

        pName = prefix + LAST_IP_PROP;
        which = props.getProperty(pName);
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
                    // grow the buffer for addresses longer than 4 bytes
                    byte[] newAddr = new byte[len * 2];
                    for (int i = 0; i < len; i++)
                    {
                        newAddr[i] = addr[i];
                    }
                    addr = newAddr;
                }
                addr[len++] = (byte) value;
            }
            // An empty value gives a zero-length array, which never equals a real address.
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
            // do not use this on a first-time use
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
    }

    /**
     * Ensures that the user approves of the connection speed before
     * actually connecting. By default, it asks whenever the user's
     * IP address changes, or always if the prompt policy is set to
     * always prompt.
     * @return {@code true} if it is okay to connect (either no prompt was
     * triggered or the user chose to connect).
     */
    private boolean checkSpeed()
    {
        // promptGroup must always have a selection; this and savePersistentProperties read
        // getSelection() without a null check. "never" leaves ask false.
        String cmd = promptGroup.getSelection().getActionCommand();
        boolean ask = false;

        if (cmd.equals(ALWAYS_CMD))
        {
            ask = true;
        }
        else if (cmd.equals(IP_CMD))
        {
            try
            {
                InetAddress ip = InetAddress.getLocalHost();
                byte[] curIP = ip.getAddress();

                // Arrays.equals treats a null lastIP as differing from any address, so the first
                // check after a first-time start always asks. lastIP is updated before the dialog,
                // so even if the user cancels, the next join under the IP policy does not ask
                // again for the same address.
                if (!Arrays.equals(lastIP, curIP))
                {
                    lastIP = curIP;
                    ask = true;
                }
            }
            catch (UnknownHostException ex)
            {
                // If the local host cannot be resolved, the user is always asked and lastIP keeps
                // its old value.
                ask = true;
            }
        }

        if (ask)
        {
            String prompt = i18n.getString("OnlineModule.speedPrompt");
            Object[] message = null;

            // each option in the interface is the text from the connection class
            JComboBox spd = new JComboBox();
            for (int i = 0; i < ConnectionClass.values.length; i++)
            {
                ConnectionClass cls = ConnectionClass.values[i];
                String nm = cls.toString();
                spd.addItem(nm);
                // Preselects the client's current class by identity.
                if (cls == client.getConnectionClass())
                {
                    spd.setSelectedItem(nm);
                }
            }

            // only offer the checkbox the second time around
            JCheckBox dontAsk = new JCheckBox();
            dontAsk.setText(i18n.getString("OnlineModule.dontAsk"));
            dontAsk.setSelected(false);

            // The first prompt of a run, or of a first-time use, omits the "don't ask" box. Later
            // prompts include it.
            if (firstConnection)
            {
                firstConnection = false;
                message = new Object[]{prompt, spd};
            }
            else
            {
                message = new Object[]{prompt, spd, dontAsk};
            }

            JOptionPane pane = new JOptionPane(message,
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                    null, null, null);
            JDialog dialog = pane.createDialog(appFrame,
                    i18n.getString("OnlineModule.spdPromptTitle"));

            // Modal: returns only after the dialog closes.
            dialog.show();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
            }

            int option = -1;
            // A button press yields an Integer. Closing the window yields a non-Integer, which
            // stays -1 and counts as cancel.
            Object selectedValue = pane.getValue();
            if (selectedValue instanceof Integer)
            {
                option = (Integer) selectedValue;
            }

            if (option == JOptionPane.OK_OPTION)
            {
                String sel = (String) spd.getSelectedItem();
                ConnectionClass cls = ConnectionClass.getConnectionClass(sel);

                // in case the user selected a different speed, grab it
                if (cls != client.getConnectionClass())
                {
                    for (Enumeration i = speedGroup.getElements();
                         i.hasMoreElements();)
                    {
                        AbstractButton b = (AbstractButton) i.nextElement();
                        if (sel.equals(b.getText()))
                        {
                            client.setConnectionClass(cls);
                            b.setSelected(true);
                            break;
                        }
                    }
                }

                // if the user does not want to be asked again, switch
                // the policy to never ask
                if (dontAsk.isSelected())
                {
                    promptNever.setSelected(true);
                }
                return true;
            }
            else
            {
                // user decided not to connect: don't
                return false;
            }
        }
        else
        {
            // no prompt triggered: it is okay to connect
            return true;
        }
    }

    /**
     * Provides a fresh client object corresponding to this type of module.
     *
     * @return an online session client object.
     */
    public Client getSessionClient()
    {
        // configure(Client,Frame) casts to OnlineClient, so this must stay an OnlineClient.
        return new OnlineClient();
    }
}
