package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * The CaptionModule attaches a captioning panel into the modular
 * groupware application.
 */
public class CaptionModule
    extends ModuleAdapter
{
    /** True if there is a captioning state change in progress. */
    private Boolean isHandlingEvent = false;

    /** Lock object for event handling. */
    private Object eventHandlingLock = new Object();

    /** The default module name */
    public static final String MODULE_NAME = "Captioning";

    /** The property key to persist the state of 'showing' captions */
    public static final String SHOW_PROP = ".showCaptions";

    /** The accelerator for the show captions menu item */
    public static final KeyStroke showCaptionAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F8,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    /** Internationalize resource bundle */
    public static I18n i18n = new I18n(CaptionModule.class);

    /** The button to show and hide the captions */
    private JToggleButton showBtn = new JToggleButton(i18n.getIcon("CaptionModule.showBtn"));

    /** The button to send/show the captions */
    private JToggleButton sendBtn = new JToggleButton(i18n.getIcon("CaptionModule.sendBtn"));

    /** The menu item to show and hide the captioning column */
    private JCheckBoxMenuItem showColumnMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.showColumnMenu"));

    /** The menu item to show and hide self-only captions */
    private JCheckBoxMenuItem showMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.showMenu"));

    /** The menu item to send captions */
    private JCheckBoxMenuItem sendMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.sendMenu"));

    /** The captioning column of the participant list */
    private CaptionColumn column = new CaptionColumn();

    /** Listener for state of 'show self captions' changes. */
    private ItemListener showListener = null;

    /** Listener for state of 'send/show captions' changes. */
    private ItemListener sendListener = null;

    /** Lock object while changing modes. */
    private final Object modeLock = new Object();

    /** The current mode of the Captioning module: 0 none, 1 viewing, 2 sending */
    private int mode = 0;

    /** The local client interface */
    private Client client = null;

    /** The groupware list of roster clients */
    private ClientList clients = null;

    /** The listener registered on the client list in configure */
    private ClientListener clientListener = null;

    /** True if this is the first time that we are being shown. */
    private boolean firstShow = true;

    /**
     * Constructs a new instance of the CaptionModule.
     */
    public CaptionModule()
    {
        // The constructor only builds the controls; the client, the client list and the bean
        // arrive later in configure.
        super(MODULE_NAME);
        VersionManager.getInstance().registerComponent(this);

        registerTitleAndMnemonic(i18n.getString("CaptionModule.emptyTitle"));
        registerModuleType(7);

        showListener = new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    boolean value = (e.getStateChange() == ItemEvent.SELECTED);
                    modifyCaptioningState(value, false);
                }
            };

        sendListener = new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    boolean value = (e.getStateChange() == ItemEvent.SELECTED);
                    modifyCaptioningState(value, true);
                }
            };

        // The menu item's accelerator is F8 combined with the platform menu shortcut key.
        showMenu.setAccelerator(showCaptionAccelerator);

        showBtn.setPreferredSize(new Dimension(28, 28));
        showBtn.addItemListener(showListener);
        // This item uses an action listener and passes on its new check state.
        // Its setSelected calls therefore never re-enter this code.
        showMenu.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    modifyCaptioningState(showMenu.isSelected(), false);
                }
            });

        showBtn.setToolTipText(i18n.getString("CaptionModule.showTip"));
        showMenu.setToolTipText(i18n.getString("CaptionModule.showTip"));

        sendBtn.setPreferredSize(new Dimension(28, 28));
        sendBtn.addItemListener(sendListener);
        sendMenu.addItemListener(sendListener);

        sendBtn.setToolTipText(i18n.getString("CaptionModule.sendShowTip"));
        sendMenu.setToolTipText(i18n.getString("CaptionModule.sendShowTip"));

        showColumnMenu.setToolTipText(i18n.getString("CaptionModule.showColumnTip"));

        showColumnMenu.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // Column toggles are ignored until the module is attached to an application.
                    if (app == null)
                    {
                        return;
                    }

                    boolean sel;
                    String tip;

                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        sel = true;
                        tip = i18n.getString("CaptionModule.hideColumnTip");
                    }
                    else
                    {
                        sel = false;
                        tip = i18n.getString("CaptionModule.showColumnTip");
                    }

                    app.setColumnVisible(CaptionModule.this, column, sel);

                    showColumnMenu.setToolTipText(tip);
                }
            });

    } // end CaptionModule()

    /**
     * Handles any activity when the 'show captions' or 'send captions' button
     * changes state.  This may also be called to simply reset the state or mode
     * of the current module.
     *
     * @param captioningSelected True if either button is selected.
     * @param isInputWindow True if the change concerns sending captions.
     */
    private void modifyCaptioningState(boolean captioningSelected, boolean isInputWindow)
    {
        // Calling setSelected on the buttons and the send menu fires item listeners that call back
        // into this method. The flag makes those nested calls return at once.
        synchronized (eventHandlingLock)
        {
            if (isHandlingEvent)
            {
                return;
            }

            try
            {
                isHandlingEvent = true;
                String tip = captioningSelected
                    ? i18n.getString("CaptionModule.sendHideTip")
                    : i18n.getString("CaptionModule.sendShowTip");

                if (isInputWindow)
                {
                    // The menu item and the button are kept in step so both show the same state.
                    if (sendMenu.isSelected() != captioningSelected)
                    {
                        sendMenu.setSelected(captioningSelected);
                    }

                    if (sendBtn.isSelected() != captioningSelected)
                    {
                        sendBtn.setSelected(captioningSelected);
                    }

                    // Sending and viewing are exclusive, so selecting send clears the show
                    // controls. While disconnected, selection always ends in mode 0.
                    if (captioningSelected && client.isConnected())
                    {
                        if (showMenu.isSelected())
                        {
                            showMenu.setSelected(false);
                        }

                        if (showBtn.isSelected())
                        {
                            showBtn.setSelected(false);
                        }

                        // Passing the current mode as "from" makes this transition unconditional.
                        changeMode(mode, 2);
                    }
                    else
                    {
                        changeMode(mode, 0);
                    }
                }
                else
                {
                    if (showMenu.isSelected() != captioningSelected)
                    {
                        showMenu.setSelected(captioningSelected);
                    }

                    if (showBtn.isSelected() != captioningSelected)
                    {
                        showBtn.setSelected(captioningSelected);
                    }

                    if (captioningSelected && client.isConnected())
                    {
                        if (sendMenu.isSelected())
                        {
                            sendMenu.setSelected(false);
                        }

                        if (sendBtn.isSelected())
                        {
                            sendBtn.setSelected(false);
                        }

                        changeMode(mode, 1);
                    }
                    else
                    {
                        // Unchecking show only leaves viewing mode; if the module is sending, the
                        // mode is left as it is.
                        changeMode(1, 0);
                    }
                }

                sendMenu.setToolTipText(tip);
                sendBtn.setToolTipText(tip);
            }
            finally
            {
                // The flag is cleared in finally so that an exception does not lock out all later
                // state changes.
                isHandlingEvent = false;
            }
        }

    } // end modifyCaptioningState()

    /** Implementation of Module interface */
    public void configure(Client theClient, Frame top)
        throws ModuleException
    {
        CaptionBean cb = new CaptionBean();
        // Item events from the bean go through the same path as the show button, so a deselection
        // from the bean leaves viewing mode.
        cb.addItemListener(showListener);
        client = theClient;
        clients = client.getClientList();
        clients.addClientPropertyChangeListener(CaptionProtocol.ACCESS_PROP,
            this);
        clients.addPropertyChangeListener("chair", this);

        clientListener = new ClientListener()
            {
                public void onAddClient(ClientEvent e)
                {
                    // Only the local client's arrival matters. The show menu becomes available,
                    // and viewing is re-entered if the show button is still checked.
                    if (e.getAddress() == client.getAddress())
                    {
                        app.setInterfaceItemVisible(CaptionModule.this, 1, 1,
                            showMenu, true);

                        if (showBtn.isSelected())
                        {
                            changeMode(mode, 1);
                        }
                    }
                }

                public void onRemoveClient(ClientEvent e)
                {
                    if (e.getAddress() == client.getAddress())
                    {
                        app.setInterfaceItemVisible(CaptionModule.this, 1, 1,
                            showMenu, false);
                        // When the local client leaves the roster, captioning is always forced
                        // back to mode 0.
                        changeMode(mode, 0);
                    }
                }
            };
        clients.addClientListener(clientListener);

        cb.setClient(client);
        cb.setAppFrame(top);
        cb.addPropertyChangeListener("available", this);
        cb.addPropertyChangeListener("size", this);

        setBean(cb);

    } // end configure()

    /** Implementation of Module interface */
    public void configure()
        throws ModuleException
    {
        // The module needs a client and a frame, so the no-argument form is refused.
        throw new ModuleInapplicableException();
    }

    /** Implementation of Module interface */
    public void unconfigure()
    {
        clients.removeClientPropertyChangeListener(CaptionProtocol.ACCESS_PROP,
            this);
        clients.removeClientPropertyChangeListener(CaptionProtocol.SENDING_PROP,
            this);
        clients.removePropertyChangeListener("chair", this);
        clients.removeClientListener(clientListener);
        clients = null;
        setBean(null);
    }

    /** Implementation of Module interface */
    public void start()
    {
    }

    /**
     * Handles property changes in the local client, the group and clients.
     *
     * @param pce a property change event.
     */
    public void propertyChange(PropertyChangeEvent pce)
    {
        final short addr = clients.getMyAddress();
        final ClientInfo ci = clients.getMyClient();

        String pName = pce.getPropertyName();

        if (pName.equals("chair"))
        {
            Chair chair = ChairProtocol.getChair(clients);
            app.setInterfaceItemVisible(CaptionModule.this, 1, 3,
                showColumnMenu, chair.isMe());
        }
        else if (pName.equals("available"))
        {
            // app is copied to a local before the null check because it may become null by the
            // time the queued code runs.
            Debug.swingInvokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        final CaptionBean cb = (CaptionBean)getBean();
                        final boolean show = cb.isAvailable();
                        ModularApp a = app;

                        if (a != null)
                        {
                            a.setInterfaceItemVisible(CaptionModule.this, 2, 1,
                                showBtn, show);
                        }
                    }
                });
        }
        else if (pName.equals("size"))
        {
            if (app != null)
            {
                app.requestSize(this, (Dimension)pce.getNewValue(), false);
                getBean().invalidate();
                getBean().validate();
            }
        }
        else if (pName.equals(CaptionProtocol.ACCESS_PROP)
            && (clients.getPropertyOwner(pce.getSource()) == addr))
        {
            // The value is read now, so the queued update applies the state at the time of the
            // event.
            final boolean pValue = ci.getProperty(pName, false);

            Debug.swingInvokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        ModularApp a = app;
                        // Any access change unchecks the send button; through sendListener this
                        // leaves sending mode before the controls are shown or hidden.
                        sendBtn.setSelected(false);

                        if (a != null)
                        {
                            a.setInterfaceItemVisible(CaptionModule.this, 2, 1,
                                sendBtn, pValue);

                            a.setInterfaceItemVisible(CaptionModule.this, 1, 1,
                                sendMenu, pValue);
                        }
                    }
                });
        }

    } // end propertyChange()

    /**
     * Implementation of the Module interface.
     */
    public boolean requestClose()
    {
        // Unchecking the buttons fires their listeners, which leave any active mode before the
        // close; the close itself is always allowed.
        if (showBtn.isSelected())
        {
            showBtn.setSelected(false);
        }

        if (sendBtn.isSelected())
        {
            sendBtn.setSelected(false);
        }

        return true;
    }

    /**
     * Changes the captioning mode of the module.
     *
     * @param from the presumed current mode.
     * @param to   the mode which should be entered.
     */
    private void changeMode(int from, int to)
    {
        CaptionBean cb = (CaptionBean)getBean();

        synchronized (modeLock)
        {
            // Already in the target mode, so only the module's visibility is reasserted.
            if (mode == to)
            {
                app.setModuleVisible(this, (to != 0));

                return;
            }

            // "from" works as an expected-state check; if the current mode differs, nothing
            // changes.
            if (mode == from)
            {
                cb.setMode(to);

                // set the appropriate client properties
                ClientInfo ci = clients.getMyClient();

                if (ci != null)
                {
                    if (to == 2)
                    {
                        // The old flag is cleared before the new one is set, so the local client
                        // never holds both viewing and sending at once.
                        ci.setProperty(CaptionProtocol.VIEWING_PROP, false);
                        ci.setProperty(CaptionProtocol.SENDING_PROP, true);
                    }
                    else if (to == 1)
                    {
                        ci.setProperty(CaptionProtocol.SENDING_PROP, false);
                        ci.setProperty(CaptionProtocol.VIEWING_PROP, true);
                    }
                    else
                    {
                        ci.setProperty(CaptionProtocol.VIEWING_PROP, false);
                        ci.setProperty(CaptionProtocol.SENDING_PROP, false);
                    }
                }

                // The mode is recorded only when the application accepts the visibility change.
                if (app.setModuleVisible(this, (to != 0)))
                {
                    mode = to;

                    // The bean's preferred size is requested only on the first switch into a
                    // visible mode.
                    if ((mode != 0) && firstShow)
                    {
                        app.requestSize(this, cb.getPreferredSize(), false);
                        firstShow = false;
                    }
                }
            }
        }

    } // end changeMode()


    /**
     * Returns an object that represents the layout hint for the specified
     * hint id.
     *
     * @param which the hint id.
     * @return the hint value.
     */
    public Object getLayoutHint(int which)
    {
        switch (which)
        {
            case 5:
                return Boolean.FALSE;
            case 7:
                return Boolean.TRUE;
            case 9:
                return Boolean.FALSE;
            default:
                // Hints not listed here keep the adapter's defaults.
                return super.getLayoutHint(which);
        }
    }

    /**
     * Called by the application to persist the module preferences for the
     * specified application.
     *
     * @param prefix the prefix string for preferences being saved.
     * @param preferences the Preferences instance to save into.
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        super.savePreferences(prefix, preferences);
        // The key is the prefix plus ".showCaptions"; for example, prefix "p" gives
        // "p.showCaptions".
        preferences.setSetting(prefix + SHOW_PROP, showMenu.isSelected());
    }

    /**
     * Called by the application to load the module preferences for the
     * specified application.
     *
     * @param prefix the prefix string for preferences being loaded.
     * @param preferences the Preferences instance to load from.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        super.loadPreferences(prefix, preferences);
        boolean show = preferences.getBooleanSetting(prefix + SHOW_PROP, false);
        // setSelected does not fire action events, so loading restores only the check mark and
        // does not start viewing.
        showMenu.setSelected(show);
    }
}
