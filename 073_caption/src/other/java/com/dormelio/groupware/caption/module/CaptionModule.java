/*
 * Lets the local user either view captions or send them, driving a CaptionBean from a pair of show
 * controls and a pair of send controls. Each control feeds modifyCaptioningState, which mirrors
 * the request onto its partner, clears the opposite pair and calls changeMode. changeMode switches
 * the bean's mode, publishes "caption.viewing" and "caption.sending" on the local client, and
 * shows or hides the module. configure must run before any control is used, since it sets client
 * and clients; unconfigure removes the list listeners it added. propertyChange reacts to chair
 * changes, bean availability and size, and the local client's "caption.access".
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.ModularApp;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleException;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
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

public class CaptionModule extends ModuleAdapter
{
	// <editor-fold defaultstate="collapsed" desc="members">
    private Boolean isHandlingEvent = false;
    /**
     * Guards isHandlingEvent. Java monitors are reentrant, so a nested call on the same thread
     * still gets in, and the flag is what stops it.
     */
    private final Object eventHandlingLock = new Object();
	public static final String MODULE_NAME = "Captioning";
	public static final String SHOW_PROP = ".showCaptions";

	/**
	 * F8 combined with the platform's menu shortcut modifier, such as Ctrl on Windows or Command
	 * on macOS.
	 */
	public static final KeyStroke showCaptionAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    public static I18n i18n = I18n.create(CaptionModule.class);
	private JToggleButton showBtn =
			new JToggleButton(i18n.getIcon("CaptionModule.showBtn"));
	private JToggleButton sendBtn =
			new JToggleButton(i18n.getIcon("CaptionModule.sendBtn"));
	private JCheckBoxMenuItem showColumnMenu =
			new CCheckBoxMenuItem(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWCOLUMNMENU));
	private JCheckBoxMenuItem showMenu =
			new CCheckBoxMenuItem(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
	private JCheckBoxMenuItem sendMenu =
			new CCheckBoxMenuItem(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));
	/**
	 * Shown or hidden through showColumnMenu, which only the chair sees.
	 */
	private CaptionColumn column = new CaptionColumn();
	/**
	 * Kept in fields so configure can also attach showListener to the bean.
	 */
	private ItemListener showListener = null;
	private ItemListener sendListener = null;

	/**
	 * Guards reads and writes of mode inside changeMode.
	 */
	private Object modeLock = new Object();
	// 0 = hidden, 1 = viewing captions, 2 = sending captions
	private int mode = 0;

	/**
	 * Null until configure runs; unconfigure resets clients to null, and propertyChange checks for
	 * that.
	 */
	private Client client = null;
	private ClientList clients = null;
	private ClientListener clientListener = null;

	/**
	 * Lets only the first switch to a visible mode request the bean's preferred size.
	 */
	private boolean firstShow = true;
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Creates a new instance of CaptionModule
	 */
	public CaptionModule()
	{
		super(MODULE_NAME);

		// Register this module to be recognized for version management.
		VersionManager.getInstance().registerComponent(this);

        registerTitleAndMnemonic(i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE));
		registerModuleType(6);


		// SELECTED maps to true and any other state to false; the event is routed as a show
		// request.
		showListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				boolean value = (e.getStateChange() == ItemEvent.SELECTED);
				modifyCaptioningState(value, false);
			}
		};

		// Shared by sendBtn and sendMenu, so toggling either one with setSelected fires this
		// listener again; the reentrancy flag absorbs that.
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
		showBtn.addItemListener(showListener);
		// The show menu item uses an action listener, so each activation requests its new check
		// state; setSelected on it fires no action event.
		showMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				modifyCaptioningState(showMenu.isSelected(), false);
			}
		});
		showBtn.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP));

		sendBtn.setPreferredSize(new Dimension(28, 28));
		sendBtn.addItemListener(sendListener);
		sendMenu.addItemListener(sendListener);
		sendBtn.setToolTipText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDSHOWTIP));

		showColumnMenu.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Column visibility can only change once the module is attached to an app.
				if(app != null)
				{
					boolean sel = (e.getStateChange() == ItemEvent.SELECTED);
					app.setColumnVisible(CaptionModule.this, column, sel);
				}
			}
		});
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="protected methods">
	private void modifyCaptioningState(boolean captioningSelected, boolean isInputWindow)
	{
        synchronized (eventHandlingLock) {
            // Nested calls from listeners fired by the setSelected calls below return here, so one
            // user action is processed once.
            if(isHandlingEvent) return;
            try
            {
                isHandlingEvent = true;

                // Both send controls are brought into agreement first, whichever one triggered the
                // call.
                if (isInputWindow) {
                    if (sendMenu.isSelected() != captioningSelected)
                        sendMenu.setSelected(captioningSelected);
                    if (sendBtn.isSelected() != captioningSelected)
                        sendBtn.setSelected(captioningSelected);

                    // While disconnected, a selection still checks the controls, but the mode is
                    // set to 0.
                    if (captioningSelected && client.isConnected()) {
                        if (showMenu.isSelected())
                            showMenu.setSelected(false);
                        if (showBtn.isSelected())
                            showBtn.setSelected(false);
                        // Passing the current mode as from always satisfies changeMode's from
                        // check, so sending starts from any mode.
                        changeMode(mode, 2);
                    } else {
                        // Turning sending off always returns to hidden, whatever the current mode
                        // is.
                        changeMode(mode, 0);
                    }
                } else {
                    if (showMenu.isSelected() != captioningSelected)
                        showMenu.setSelected(captioningSelected);
                    if (showBtn.isSelected() != captioningSelected)
                        showBtn.setSelected(captioningSelected);

                    if (captioningSelected && client.isConnected()) {
                        if (sendMenu.isSelected())
                            sendMenu.setSelected(false);
                        if (sendBtn.isSelected())
                            sendBtn.setSelected(false);
                        changeMode(mode, 1);
                    } else {
                        // Acts only if the mode is 1 or already 0. For example, with mode 2 a show
                        // deselection changes nothing, so an active sending session is not ended.
                        changeMode(1, 0);
                    }
                }
                // Tooltips are read from the menu items after the mirroring above, so they match
                // the final state.
                String sendTip;
                if (sendMenu.isSelected())
                    sendTip = i18n.getString(StringsProperties.CAPTIONMODULE_SENDHIDETIP);
                else
                    sendTip = i18n.getString(StringsProperties.CAPTIONMODULE_SENDSHOWTIP);
                sendBtn.setToolTipText(sendTip);
                String showTip;
                if (showMenu.isSelected())
                    showTip = i18n.getString(StringsProperties.CAPTIONMODULE_HIDETIP);
                else
                    showTip = i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP);
                showBtn.setToolTipText(showTip);
            } finally
            {
                // Cleared in finally so that an exception cannot leave every later request
                // ignored.
                isHandlingEvent = false;
            }
        }
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public methods">
	public void configure(Client theClient, Frame top)
			throws ModuleException
	{
		// showListener is added to the bean as well, so the bean's own item events take the same
		// show path.
		CaptionBean cb = new CaptionBean();
		cb.addItemListener(showListener);

		client = theClient;
		clients = client.getClientList();
		// Both registrations are handled in propertyChange and undone in unconfigure.
		clients.addClientPropertyChangeListener("caption.access", this);
		clients.addPropertyChangeListener("chair", this);

		clientListener = new ClientListener()
		{
			public void onAddClient(ClientEvent e)
			{
				// Only the local client's join or leave matters. On join, the show menu appears
				// and viewing is re-entered if showBtn is already on; on leave, the menu is hidden
				// and the mode drops to 0.
				if(e.getAddress() == client.getAddress())
				{
					app.setInterfaceItemVisible(CaptionModule.this,
							1,
							1, showMenu, true);
					if(showBtn.isSelected())
					{
						changeMode(mode, 1);
					}
				}
			}

			public void onRemoveClient(ClientEvent e)
			{
				if(e.getAddress() == client.getAddress())
				{
					app.setInterfaceItemVisible(CaptionModule.this,
							1,
							1, showMenu, false);
					changeMode(mode, 0);
				}
			}
		};
		clients.addClientListener(clientListener);

		cb.setClient(client);
		cb.setAppFrame(top);
		// The bean's "available" and "size" events are handled in propertyChange.
		cb.addPropertyChangeListener("available", this);
		cb.addPropertyChangeListener("size", this);
		// The bean is installed last, once fully wired; changeMode and propertyChange fetch it
		// through getBean.
		setBean(cb);
	}

	public void configure()
			throws ModuleException
	{
		// This module can only be set up with a Client and a frame.
		throw new ModuleInapplicableException();
	}

	public void unconfigure()
	{
		clients.removeClientPropertyChangeListener("caption.access", this);
		clients.removePropertyChangeListener("chair", this);
		clients.removeClientListener(clientListener);
		// A null list makes later propertyChange calls return early.
		clients = null;
		setBean(null);
	}

	public void start()
	{
	}

	public void propertyChange(PropertyChangeEvent pce)
	{
		if(clients == null)
		{
			return;
		}

		// Read once and held as final so the deferred runnable below can use ci.
		final short addr = clients.getMyAddress();
		final ClientInfo ci = clients.getMyClient();
		String pName = pce.getPropertyName();
		if(pName.equals("chair"))
		{
			Chair chair = ChairProtocol.getChair(clients);
			// The column menu is shown only when the local user holds the chair.
			app.setInterfaceItemVisible(this, 1,
					3, showColumnMenu, chair.isMe());
		}
		else if(pName.equals("available"))
		{
			// Deferred to the Swing thread; app is copied to a local and null-checked at run time
			// because the module may be detached by then.
			SwingRunnerSupport.invokeLater(new Runnable()
			{
				public void run()
				{
					CaptionBean cb = (CaptionBean) getBean();
					boolean show = cb.isAvailable();
					ModularApp a = app;
					if(a != null)
					{
						a.setInterfaceItemVisible(CaptionModule.this,
								2,
								1, showBtn, show);
					}
				}
			});
		}
		else if(pName.equals("size"))
		{
			if(app != null)
			{
				// The bean is revalidated after the resize request so its layout follows the new
				// size.
				app.requestSize(this, (Dimension) pce.getNewValue(), false);
				getBean().invalidate();
				getBean().validate();
			}
		}
		else if(pName.equals("caption.access") &&
				clients.getPropertyOwner(pce.getSource()) == addr)
		{
			// Only an access change owned by the local client gets here. The current value is read
			// from ci instead of the event and is captured for the runnable.
			final boolean pValue = ci.getProperty(pName, false);

			SwingRunnerSupport.invokeLater(new Runnable()
			{
				public void run()
				{
					ModularApp a = app;
					// Deselecting the button fires sendListener, which ends any sending session.
					// Each access change therefore stops sending, and the send controls are shown
					// only when access is granted.
					sendBtn.setSelected(false);
					if(a != null)
					{
						a.setInterfaceItemVisible(CaptionModule.this,
								2,
								1, sendBtn, pValue);
						a.setInterfaceItemVisible(CaptionModule.this,
								1,
								1, sendMenu, pValue);
					}
				}
			});
		}
	}

	public boolean requestClose()
	{
		if(showBtn.isSelected())
		{
			// Deselecting the buttons fires their listeners, which drop the mode to 0 before
			// closing; closing is never refused.
			showBtn.setSelected(false);
		}
		if(sendBtn.isSelected())
		{
			sendBtn.setSelected(false);
		}
		return true;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private methods">
	private void changeMode(int from, int to)
	{
		CaptionBean cb = (CaptionBean) getBean();

		synchronized(modeLock)
		{
			// Already at the target, so only the module's visibility is reasserted.
			if(mode == to)
			{
				app.setModuleVisible(this, to != 0);
				return;
			}

			// If the current mode is neither to nor from, the call does nothing.
			if(mode == from)
			{
				cb.setMode(to);

				ClientInfo ci = clients.getMyClient();
				if(ci != null)
				{
					if(to == 2)
					{
						// The flag being turned off is cleared before the other is set, so the two
						// are never both true on this client.
						ci.setProperty("caption.viewing", false);
						ci.setProperty("caption.sending", true);
					}
					else if(to == 1)
					{
						ci.setProperty("caption.sending", false);
						ci.setProperty("caption.viewing", true);
					}
					else
					{
						ci.setProperty("caption.viewing", false);
						ci.setProperty("caption.sending", false);
					}
				}

				// mode is recorded only when setModuleVisible returns true, although the bean's
				// mode has already been switched.
				if(app.setModuleVisible(this, to != 0))
				{
					mode = to;
					if(mode != 0 && firstShow)
					{
						// The size request happens once, on the first switch to viewing or
						// sending.
						app.requestSize(this, cb.getPreferredSize(), false);
						firstShow = false;
					}
				}
			}
		}
	}

	@Override
	public Object getLayoutHint(int hint)
	{
		// Three hint ids get fixed Boolean answers, and every other id goes to the superclass.
		switch(hint)
		{
		case 5:
			return Boolean.FALSE;
		case 7:
			return Boolean.TRUE;
		case 9:
			return Boolean.TRUE;
		default:
			break;
		}
		return super.getLayoutHint(hint);
	}

	@Override
	public void savePreferences(String prefBase, Preferences prefs)
	{
		super.savePreferences(prefBase, prefs);
		// For example, prefBase "app" stores the show menu's check state under "app.showCaptions".
		prefs.setSetting(prefBase + SHOW_PROP, showMenu.isSelected());
	}

	@Override
	public void loadPreferences(String prefBase, Preferences prefs)
	{
		super.loadPreferences(prefBase, prefs);
		// Defaults to false when no setting is stored. Only the menu's check is restored; the mode
		// is left unchanged here.
		boolean show = prefs.getBooleanSetting(prefBase + SHOW_PROP, false);
		showMenu.setSelected(show);
	}
	// </editor-fold>
}
