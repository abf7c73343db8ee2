/*
 * Ties the caption panel (CaptionBean) into the modular application and keeps two control pairs in
 * step with a three-valued mode: the show button and menu for viewing, and the send button and
 * menu for sending. Toggles from either pair go through listeners into modifyCaptioningState. It
 * mirrors the new state onto both controls of that pair, clears the other pair when one is
 * switched on, then calls changeMode. changeMode, under modeLock, updates the bean, the local
 * client's viewing and sending properties, and module visibility. client, clients and the bean
 * stay null until configure sets them. After unconfigure, propertyChange ignores events.
 */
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
 * This class implements the caption module.  A text frame shows the captions
 * that are being sent by the caption source/moderator.
 *
 */
public class CaptionModule
        extends ModuleAdapter
{
    // If an event is being handled, new events are ignored until it finishes
    private Boolean isHandlingEvent          = false;
    /**
     * Both listener paths lock on this object. Java monitors are reentrant, and the setSelected
     * calls inside modifyCaptioningState fire item listeners synchronously on the same thread. So
     * the isHandlingEvent flag, not the lock, is what drops those nested calls.
     */
    private Object  eventHandlingLock        = new Object();

    /** The name of this module. */
    public static final String MODULE_NAME         = "Captioning";

    /** The preference name for the initial show state of captions. */
    public static final String SHOW_PROP           = ".showCaptions";

    /** The accelerator key for the captioning window. */
    public static final KeyStroke showCaptionAccelerator  = KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    /** Internationalization object. */
    public static I18n               i18n                    = new I18n(CaptionModule.class);

    /** The button used to enable captioning. */
    private JToggleButton            showBtn                 = new JToggleButton(i18n.getIcon("CaptionModule.showBtn"));

    /** the button used by the caption moderator. */
    private JToggleButton            sendBtn                 = new JToggleButton(i18n.getIcon("CaptionModule.sendBtn"));

    /** Menu item to show/hide the caption column. */
    private JCheckBoxMenuItem        showColumnMenu        = new CCheckBoxMenuItem(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWCOLUMNMENU));

    /** Menu item to enable captioning. */
    private JCheckBoxMenuItem        showMenu              = new CCheckBoxMenuItem(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));

    /** Menu item for caption moderator. */
    private JCheckBoxMenuItem        sendMenu              = new CCheckBoxMenuItem(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));

    /** The caption access column for the participant list. */
    private CaptionColumn            column                  = new CaptionColumn();

    /** Listener for handling captioning display. */
    private ItemListener             showListener            = null;

    /** Listener for handling caption sending. */
    private ItemListener             sendListener            = null;

    /** Lock guarding mode changes. */
    private Object                   modeLock = new Object();

    /** The current mode: 0 hidden, 1 viewing captions, 2 sending captions. */
    private int                      mode                    = 0;

    /** The client. */
    private Client                   client                  = null;

    /** The client list. */
    private ClientList               clients                 = null;

    /** The listener registered on the client list in configure. */
    private ClientListener           clientListener          = null;

    /** Used to track first time display. */
    private boolean                  firstShow               = true;

    /**
     * Creates a new <code>CaptionModule</code> instance.
     */
    public CaptionModule()
    {
        super(MODULE_NAME);

        VersionManager.getInstance().registerComponent(this);
        registerTitleAndMnemonic(i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE));
        registerModuleType(6);

        // Attached to showBtn here and to the CaptionBean in configure. SELECTED maps to true, and
        // the call goes down the viewing branch.
        showListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean value = (e.getStateChange() == ItemEvent.SELECTED);
                modifyCaptioningState(value, false);
            }
        };

        // Shared by sendBtn and sendMenu. When modifyCaptioningState syncs one of them, the other
        // fires this listener again, and the re-entry guard drops that call.
        sendListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean value = (e.getStateChange() == ItemEvent.SELECTED);
                modifyCaptioningState(value, true);
            }
        };

        showMenu.setAccelerator(showCaptionAccelerator);

        showBtn.setPreferredSize(new Dimension(28, 28));
        // The button reports through an ItemListener, which also fires on programmatic
        // setSelected. Such calls made while a change is in progress are dropped by the guard.
        showBtn.addItemListener(showListener);
        // The show menu requests its new check state. Programmatic setSelected on the menu fires
        // no action event, so syncing it does not re-enter here.
        showMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                modifyCaptioningState(showMenu.isSelected(), false);
            }
        });
        showBtn.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP));
        showMenu.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP));

        sendBtn.setPreferredSize(new Dimension(28, 28));
        sendBtn.addItemListener(sendListener);
        sendMenu.addItemListener(sendListener);
        sendBtn.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDSHOWTIP));
        sendMenu.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDSHOWTIP));

        showColumnMenu.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWCOLUMNTIP));
        showColumnMenu.addItemListener(new ItemListener()
        {
            /**
             * @inheritDoc
             *
             */
            public void itemStateChanged(ItemEvent e)
            {
                // Until a ModularApp is attached, toggling the column menu changes only its check
                // state.
                if (app != null)
                {
                    boolean sel;
                    String tip;

                    // The tooltip always offers the opposite action: the hide tip while the column
                    // is shown, the show tip while it is hidden.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        sel = true;
                        tip = i18n.getString(StringsProperties.CAPTIONMODULE_HIDECOLUMNTIP);
                    }
                    else
                    {
                        sel = false;
                        tip = i18n.getString(StringsProperties.CAPTIONMODULE_SHOWCOLUMNTIP);
                    }

                    app.setColumnVisible(CaptionModule.this, column, sel);
                    showColumnMenu.setToolTipText(tip);
                }
            }
        });
    }

    /**
     * Used by the caption input and module bean when the caption is turned on.
     * Contains logic for modifying caption mode and the related controls.
     *
     * @param captioningSelected True if captioning is selected, else false
     * @param isInputWindow True if this call is called by the caption input
     * window, else false
     */
    private void modifyCaptioningState(boolean captioningSelected, boolean isInputWindow)
    {
        // Called from Swing listeners. The bean's listener registration is made in configure,
        // which must run first because client is dereferenced below.
        synchronized (eventHandlingLock)
        {
            // If an event is being handled, new events are ignored until it finishes
            if (isHandlingEvent)
            {
                // This drops nested events raised by this method's own setSelected calls, so each
                // user toggle is handled once.
                return;
            }

            try
            {
                isHandlingEvent = true;
                // Picked here but applied only to the send controls at the end, whichever branch
                // runs. For example, viewing switched on yields the send-hide tip.
                String tip = (captioningSelected) ? i18n.getString(StringsProperties.CAPTIONMODULE_SENDHIDETIP) : i18n.getString(StringsProperties.CAPTIONMODULE_SENDSHOWTIP);

                if (isInputWindow)
                {
                    // Compare first so that a control already in the wanted state gets no
                    // setSelected call and fires no extra event.
                    if (sendMenu.isSelected() != captioningSelected)
                    {
                        sendMenu.setSelected(captioningSelected);
                    }

                    if (sendBtn.isSelected() != captioningSelected)
                    {
                        sendBtn.setSelected(captioningSelected);
                    }

                    // If sending is selected while disconnected, the send controls stay checked
                    // but the mode goes to 0.
                    if (captioningSelected && client.isConnected())
                    {
                        // Sending and viewing exclude each other, so the show controls are
                        // cleared. The showBtn item event raised here is dropped by the guard.
                        if (showMenu.isSelected())
                        {
                            showMenu.setSelected(false);
                        }

                        if (showBtn.isSelected())
                        {
                            showBtn.setSelected(false);
                        }

                        // Passing the current mode as from makes the transition match changeMode's
                        // mode == from test whenever mode is unchanged.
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

                        // Mirror of the sending branch. Send controls are cleared and the mode
                        // goes to 1, viewing.
                        changeMode(mode, 1);
                    }
                    else
                    {
                        // This only acts from mode 1. Trace: with mode 2, to is 0 and differs from
                        // mode, and from is 1 and differs from mode, so changeMode changes
                        // nothing.
                        changeMode(1, 0);
                    }
                }

                sendMenu.setToolTipText(tip);
                sendBtn.setToolTipText(tip);
            }
            finally
            {
                // Reset in finally so that an exception cannot leave every later event ignored.
                isHandlingEvent = false;
            }
        }
    }

    /**
     * Configures the module for the given client.
     *
     *
     * @param  theClient       The client.
     * @param  top             The top level component used to parent dialogs.
     * @exception  ModuleException  An error occurred configuring the module.
     */
    public void configure(Client theClient,
                          Frame top)
        throws ModuleException
    {
        // A new bean on each configure. It gets showListener, so its item events are handled
        // exactly like the show button.
        CaptionBean cb = new CaptionBean();
        cb.addItemListener(showListener);

        client       = theClient;
        clients      = client.getClientList();

        // Access changes on any client, and the list's "chair" property, both arrive in
        // propertyChange.
        clients.addClientPropertyChangeListener(CaptionProtocol.ACCESS_PROP,
            this);
        clients.addPropertyChangeListener("chair", this);
        clientListener = new ClientListener()
        {
            /**
             * @inheritDoc
             *
             */
            public void onAddClient(ClientEvent ev)
            {
                // Only the local client's own arrival matters. The show menu becomes visible, and
                // viewing resumes if showBtn was left selected.
                if (ev.getAddress() == client.getAddress())
                {
                    app.setInterfaceItemVisible(CaptionModule.this,
                        1, 1, showMenu, true);

                    if (showBtn.isSelected())
                    {
                        changeMode(mode, 1);
                    }
                }
            }

            /**
             * @inheritDoc
             *
             */
            public void onRemoveClient(ClientEvent ev)
            {
                // When the local client is removed, the show menu is hidden and the mode drops to
                // 0.
                if (ev.getAddress() == client.getAddress())
                {
                    app.setInterfaceItemVisible(CaptionModule.this,
                        1, 1, showMenu,
                        false);
                    changeMode(mode, 0);
                }
            }
        };
        clients.addClientListener(clientListener);

        cb.setClient(client);
        cb.setAppFrame(top);
        // The bean's "available" and "size" changes are also routed to propertyChange.
        cb.addPropertyChangeListener("available", this);
        cb.addPropertyChangeListener("size", this);

        setBean(cb);
    }


    /**
     * @inheritDoc
     *
     */
    public void configure()
        throws ModuleException
    {
        // This module needs a Client, so the no-argument form is refused.
        throw new ModuleInapplicableException();
    }


    /**
     * Unconfigures the module.
     */
    public void unconfigure()
    {
        clients.removeClientPropertyChangeListener(CaptionProtocol.ACCESS_PROP,
            this);
        clients.removeClientPropertyChangeListener(CaptionProtocol.SENDING_PROP,
            this);
        clients.removePropertyChangeListener("chair", this);
        clients.removeClientListener(clientListener);
        // With clients null, propertyChange returns early for any late notification.
        clients = null;
        setBean(null);
    }


    /**
     * Starts the module.  Does nothing for this module.
     */
    public void start()
    {
    }


    /**
     * Processes a property change notification from the client list.
     *
     *
     * @param  pce             The property change event.
     */
    public void propertyChange(final PropertyChangeEvent pce)
    {
        if (clients == null)
            return;

        // addr is compared with the owner of the changed property, so only the local client's own
        // access change is acted on.
        short addr         = clients.getMyAddress();
        ClientInfo ci         = clients.getMyClient();
        String pName      = pce.getPropertyName();

        if (pName.equals("chair"))
        {
            // The column menu is shown only to the chair.
            Chair chair = ChairProtocol.getChair(clients);

            app.setInterfaceItemVisible(this, 1, 3,
                showColumnMenu, chair.isMe());
        }
        else if (pName.equals("available"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    CaptionBean cb             = (CaptionBean)getBean();
                    boolean  show           = cb.isAvailable();
                    // app is read once into a local, so the null check and the call see the same
                    // value.
                    final ModularApp a = app;

                    if (a != null)
                    {
                        a.setInterfaceItemVisible(CaptionModule.this,
                            2, 1, showBtn, show);
                    }
                }
            });
        }
        else if (pName.equals("size"))
        {
            if (app != null)
            {
                // The bean's new preferred size is forwarded to the app, then the bean is laid out
                // again.
                app.requestSize(this, (Dimension)pce.getNewValue(),
                    false);
                getBean().invalidate();
                getBean().validate();
            }
        }
        else if (pName.equals(CaptionProtocol.ACCESS_PROP)
                    && (clients.getPropertyOwner(pce.getSource()) == addr))
        {
            // Read now, before deferring, so the runnable uses the access value from the time of
            // the event.
            final boolean pValue = ci.getProperty(pName, false);

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    final ModularApp a = app;

                    // Cleared whether access is granted or revoked. If it was selected, its
                    // ItemListener runs modifyCaptioningState(false, true), which returns the mode
                    // to 0.
                    sendBtn.setSelected(false);
                    if (a != null)
                    {
                        a.setInterfaceItemVisible(CaptionModule.this,
                            2, 1, sendBtn, pValue);
                        a.setInterfaceItemVisible(CaptionModule.this,
                            1, 1, sendMenu, pValue);
                    }
                }
            });
        }
    }


    public boolean requestClose()
    {
        // Deselecting fires the buttons' item listeners, so captioning is switched off through the
        // normal path before closing. Closing is never refused.
        if (showBtn.isSelected())
            showBtn.setSelected(false);

        if (sendBtn.isSelected())
            sendBtn.setSelected(false);

        return true;
    }

    /**
     * Change the mode of the app.
     *
     *
     * @param  from            The original viewing mode.
     * @param  to              The new viewing mode.
     */
    private void changeMode(int from,
                            int to)
    {
        // Assumes configure has set the bean. The cast fails if another bean type was set.
        CaptionBean cb             = (CaptionBean)getBean();

        synchronized (modeLock)
        {
            // If already in the target mode, only visibility is re-applied: shown for modes 1 and
            // 2, hidden for mode 0.
            if (mode == to)
            {
                app.setModuleVisible(this, to != 0);
                return;
            }

            // from acts as the expected current mode. If mode has moved on, the request is
            // ignored.
            if (mode == from)
            {
                cb.setMode(to);

                ClientInfo ci = clients.getMyClient();

                if(ci != null)
                {
                    // Mode 2 means sending only, mode 1 means viewing only, and mode 0 means
                    // neither. In each case the flag being cleared is set before the flag being
                    // raised.
                    if(to == 2)
                    {
                        ci.setProperty(CaptionProtocol.VIEWING_PROP, false);
                        ci.setProperty(CaptionProtocol.SENDING_PROP, true);
                    }
                    else if(to == 1)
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

                // mode advances only if the app accepts the visibility change. If it refuses, the
                // bean and properties have already switched but mode keeps its old value.
                if (app.setModuleVisible(this, to != 0))
                {
                    mode = to;

                    // The bean's preferred size is requested once, on the first change to a
                    // visible mode.
                    if ((mode != 0) && firstShow)
                    {
                        app.requestSize(this, cb.getPreferredSize(),
                            false);
                        firstShow = false;
                    }
                }
            }
        }
    }

    /**
     * @inheritDoc
     *
     */
    public Object getLayoutHint(int hint)
    {
        Object result;

        // Hints 5 and 9 answer FALSE and hint 7 answers TRUE. Any other hint is left to
        // ModuleAdapter.
        switch (hint)
        {
            case 5 :
                result = Boolean.FALSE;

                break;

            case 7 :
                result = Boolean.TRUE;

                break;

            case 9 :
                result = Boolean.FALSE;

                break;

            default :
                result = super.getLayoutHint(hint);

                break;
        }

        return result;
    }

    /**
     * @inheritDoc
     *
     */
    public void savePreferences(String prefix,
                                Preferences prefs)
    {
        super.savePreferences(prefix, prefs);
        // Stored under the prefix plus SHOW_PROP. For example, prefix "m1" gives the key
        // "m1.showCaptions".
        prefs.setSetting(prefix + SHOW_PROP, showMenu.isSelected());
    }


    /**
     * @inheritDoc
     *
     */
    public void loadPreferences(String prefix,
                                Preferences prefs)
    {
        super.loadPreferences(prefix, prefs);

        boolean show = prefs.getBooleanSetting(prefix + SHOW_PROP, false);
        // The stored value defaults to false when absent. setSelected on the menu fires no action
        // event, so loading restores only the check state and does not change the mode.
        showMenu.setSelected(show);
    }
}
