package com.dormelio.groupware.web.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.web.WebProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A groupware module for coordinating a collaborative web browsing session.
 */
public class WebBean
	extends ApplicationBean
	implements ChannelListener, ChannelDataListener, NavigationListener,
	PropertyChangeListener, ActionListener
{
	/** The browser initialization state: failed */
	public static final byte INIT_FAILED		= -1;

	/** The browser initialization state: unknown/unintialized */
	public static final byte INIT_UNKNOWN		= 0;

	/** The browser initialization state: ok */
	public static final byte INIT_OK			= 1;

	/** The page title bean property */
	public static final String TITLE_PROP		= "title"; //$NON-NLS-1$

	/** The module state bean property */
	public static final String STATE_PROP		= "state"; //$NON-NLS-1$

	/** Module state: closed */
	public static final int STATE_CLOSED		= 0;

	/** Module state: get URL from user */
	public static final int STATE_GET_URL		= 1;

	/** Module state: open and tracking tour guide */
	public static final int STATE_OPEN			= 2;

	/** Module state: browsing an external web browser */
	public static final int STATE_EXTERN		= 3;

	/**
	 * checkURL puts PROTOCOLS[0] and this separator in front of any address with no "://", and
	 * accepts only the protocols listed, ignoring case.
	 */
	private static String	SEPARATOR	= "://"; //$NON-NLS-1$
	private static String[]	PROTOCOLS	= {"http", "https"}; //$NON-NLS-1$ //$NON-NLS-2$

	/** The internationalized resources for this class */
	I18n i18n = new I18n(this);

	/** The browser pane instance or null */
	BrowserPane pane = null;
	private Component browser = null;
	private JPanel panel = null;
	private JPanel controls = null;
	private JPanel nav = null;
	private JPanel input = null;
	JButton back = null;
	JButton forward = null;
	private JLabel urlLabel = null;
	JTextField urlField = null;
	private int state = STATE_CLOSED;
	private String title = ""; //$NON-NLS-1$
	/**
	 * While true, incoming requests are recorded in tourReq/pushReq but not applied;
	 * setNonLinear(false) applies them.
	 */
	private volatile boolean nonlinear = false;
	/**
	 * Read from TourThread, so kept volatile.
	 */
	volatile boolean amTourGuide = false;
	/**
	 * tourNow/pushNow hold what was last shown locally; tourReq/pushReq hold the latest request
	 * from the server. Each incoming message clears the other kind of request.
	 */
	private String tourNow = null;
	private String tourReq = null;
	private String pushNow = null;
	private String pushReq = null;
	private CPropertyChangeSupport cs = null;

	/**
	 * A runnable task to set a component to enabled/disabled on the Swing thread.
	 */
	class EnableTask
		implements Runnable
	{
		Component c;
		boolean e;

		/**
		 * Create a new EnableTask.
		 *
		 * @param c the component of interest.
		 * @param e the enabled state to be set.
		 */
		public EnableTask(Component c, boolean e)
		{
			this.c = c;
			this.e = e;
		}

		/**
		 * @see java.lang.Runnable
		 */
		public void run()
		{
			c.setEnabled(e);
		}
	}

	/**
	 * Create a new web browsing module. If the embedded browser cannot be
	 * created, the module has no browser pane and no panel.
	 */
	public WebBean()
	{
		WebBeanUIListener l;
		cs = new CPropertyChangeSupport(this);

		// If BrowserPane throws InstantiationException, pane and panel are null, getComponent
		// returns null and getInitState reports INIT_FAILED.
		try
		{
			pane = new BrowserPane();
			Component browser = pane.getComponent();
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(browser, BorderLayout.CENTER);
			controls = new JPanel();
			controls.setLayout(new BorderLayout(5,0));
			nav = new JPanel();
			nav.setLayout(new GridLayout(1,2,3,0));
			back = new JButton(i18n.getIcon("WebBean.backIcon")); //$NON-NLS-1$
			back.addActionListener(this);
			back.setMargin(new Insets(1,2,1,2));
			back.setEnabled(false);
			forward = new JButton(i18n.getIcon("WebBean.fwdIcon")); //$NON-NLS-1$
			forward.addActionListener(this);
			forward.setMargin(new Insets(1,2,1,2));
			forward.setEnabled(false);
			nav.add(back);
			nav.add(forward);
			input = new JPanel();
			input.setLayout(new BorderLayout(5,0));
			urlLabel = new JLabel(i18n.getString("WebBean.urlLabel")); //$NON-NLS-1$
			urlField = new JTextField();
			urlField.addActionListener(this);
			input.add(urlLabel, BorderLayout.WEST);
			input.add(urlField, BorderLayout.CENTER);
			controls.add(nav, BorderLayout.WEST);
			controls.add(input, BorderLayout.CENTER);
			panel.add(controls, BorderLayout.NORTH);
			panel.setVisible(true);
			// Navigation controls stay hidden until propertyChange finds this client is the chair.
			controls.setVisible(false);
			pane.addNavigationListener(this);
			l = new WebBeanUIListener(this);
			pane.addUIListener(l);
		}
		catch (InstantiationException e)
		{
			pane = null;
			panel = null;
		}
	}

	/**
	 * Invoked when the URL of the web browser changes. This method attempts
	 * to sync up with its users by doing an tour movement.
	 *
	 * @param	e	a navigation event provided by the pane
	 */
	public void onNavigate(NavigationEvent e)
	{
		// Only the chair broadcasts its navigation. about: pages are never sent. The tourNow check
		// stops a URL already sent or already opened by doOpen from being sent again.
		Chair cp = ChairProtocol.getChair(clients);
		String tourNxt = e.getURL();
		if (!cp.isMe())
			return;
		if (tourNxt.startsWith("about:")) //$NON-NLS-1$
			return;
		if (tourNow == null || !tourNow.equals(tourNxt))
		{
			tourMove(tourNxt);
			tourNow = tourNxt;
		}
	}

	/**
	 * Add a PropertyChangeListener to the listener list. The listener is
	 * registered for all properties.
	 *
	 * @param	l	The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		cs.addPropertyChangeListener(l);
	}

	/**
	 * Remove a PropertyChangeListener from the listener list. This removes a
	 * PropertyChangeListener that was registered for all properties.
	 *
	 * @param	l	The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		cs.removePropertyChangeListener(l);
	}

	/**
	 * Add a PropertyChangeListener for a specific property. The listener will
	 * be invoked only when a call on firePropertyChange
	 * names that specific property.
	 *
	 * @param	prop property name to listen on
	 * @param	l	The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(String prop, PropertyChangeListener l)
	{
		cs.addPropertyChangeListener(prop, l);
	}

	/**
	 * Remove a PropertyChangeListener for a specific property.
	 *
	 * @param	prop property name to stop listening on
	 * @param	l	The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(String prop,
		PropertyChangeListener l)
	{
		cs.removePropertyChangeListener(prop, l);
	}

	/**
	 * Set the title of this module.
	 *
	 * @param newTitle the new title to be set.
	 */
	public void setTitle(String newTitle)
	{
		String oldTitle = title;

		title = newTitle;
		cs.firePropertyChange(TITLE_PROP, oldTitle, newTitle);
	}

	/**
	 * Get the current title of this module.
	 *
	 * @return the title of this tool.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Called to signal whether the module is in a linear datastream mode.
	 *
	 * @param nl if true the module is not currently in a linear mode.
	 */
	public void setNonLinear(boolean nl)
	{
		nonlinear = nl;
		// doClose clears both pending requests. So a shown tour is closed only when no tour
		// request is pending, and a tour request wins over a push.
		if (!nonlinear)
		{
			if (tourNow != null && tourReq == null)
				doClose();
			if (tourReq != null)
				doOpen(tourReq);
			else
				if (pushReq != null)
					doPush(pushReq);
		}
	}

	/**
	 * Set the state of this module to one of the defined STATE values.
	 *
	 * @param newState the new state to be set.
	 */
	public void setState(int newState)
	{
		int oldState = state;

		state = newState;
		cs.firePropertyChange(STATE_PROP, oldState, newState);
	}

	/**
	 * Get the current state of this module.
	 *
	 * @return the current state of this module.
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Set the client connection associated with this bean.
	 *
	 * @param		theClient	the server connection to use.
	 */
	public void setClient(Client theClient)
	{
		// propertyChange relies on being registered only for the "chair" property.
		super.setClient(theClient, new WebProtocol(), this, this, null);
		((PropertyStore)clients).addPropertyChangeListener("chair", this); //$NON-NLS-1$
	}

	/**
	 * Return the panel containing this module.
	 *
	 * @return a swing component.
	 */
	public Component getComponent()
	{
		return panel;
	}

	/**
	 * Return the initialization state of the browser.
	 *
	 * @return one of the INIT_ constants in this class.
	 */
	public byte getInitState()
	{
		if (pane == null)
			return INIT_FAILED;
		return pane.getInitState();
	}

	/**
	 * Method invoked when the state of a channel has changed.
	 */
	public void channelStateChanged(ChannelEvent event)
	{
		switch (event.getState())
		{
			case 2: // channel closed
				// Resets all tour and push bookkeeping so a reopened channel starts from nothing.
				setState(STATE_CLOSED);
				tourNow = null;
				tourReq = null;
				pushNow = null;
				pushReq = null;
				amTourGuide = false;
				break;
		}
	}

	/**
	 * Process data on a channel managed by this bean.
	 *
	 * @param		event	the data event that was received
	 */
	public void onChannelData(ChannelDataEvent event)
	{
		// only the server (address 0) may send web messages
		if (event.getSourceAddress() != 0)
		{
			// Messages from any other address are logged and dropped.
			Debug.error(this, "onChannelData", //$NON-NLS-1$
				"Web message from source other than server:"+event.getSourceAddress()); //$NON-NLS-1$
			return;
		}

		switch (event.getCommand())
		{
			// Stored even in nonlinear mode so setNonLinear can replay it. It replaces any pending
			// tour request.
			case WebProtocol.PUSH_URL:
				try
				{
					DataInputStream	in = event.read();
					pushReq = in.readUTF();
					tourReq = null;
					in.close();
					if (!nonlinear)
						doPush(pushReq);
					}
					catch (IOException e)
					{
						Debug.exception(this, "onChannelData", e, true); //$NON-NLS-1$
					}
				break;
			case WebProtocol.TOUR_MOVE:
				try
				{
					DataInputStream	in = event.read();
					tourReq = in.readUTF();
					pushReq = null;
					in.close();
					if (!nonlinear)
						doOpen(tourReq);
				}
				catch (IOException e)
				{
						Debug.exception(this, "onChannelData", e, true); //$NON-NLS-1$
				}
				break;
			// TOUR_CLOSE has no payload to read.
			case WebProtocol.TOUR_CLOSE:
				tourReq = null;
				if (!nonlinear)
					doClose();
				break;
		}
	}

	/**
	 * Perform an push on the local browser.
	 *
	 * @param url the URL to be pushed.
	 */
	private void doPush(String url)
	{
		pushNow = url;
		// Each push starts a new thread, even for a repeated URL; doOpen, unlike this, skips
		// repeats.
		new PushThread(this, pushNow).start();
	}

	/**
	 * Perform a tour movement on the local browser.
	 *
	 * @param url the URL to be opened.
	 */
	private void doOpen(String url)
	{
		// A repeat of the current tour URL is ignored. tourNow is set before the thread runs, so
		// the navigation event from this load matches and is not broadcast again.
		if (!url.equals(tourNow))
		{
			tourNow = url;
			new TourThread(this, tourNow).start();
		}
	}

	/**
	 * Perform a tour close on the local browser.
	 */
	private void doClose()
	{
		// Only the embedded browser can be stopped; an external browser is left as is.
		if (state == STATE_OPEN && pane != null)
			pane.stop();
		amTourGuide = false;
		tourReq = null;
		tourNow = null;
		pushReq = null;
		pushNow = null;
		setState(STATE_CLOSED);
	}

	/**
	 * Present a dialog soliciting a URL from the user. Then push that URL
	 * to all users in the conversation.
	 */
	public void pushURL()
	{
		String url;

		// Any tour open here is closed on the server before the dialog. State is GET_URL only
		// while the dialog is up, and blank or cancelled input returns silently.
		if (state == STATE_OPEN || state == STATE_EXTERN)
			tourClose();
		setState(STATE_GET_URL);
		url = JOptionPane.showInputDialog(getAppFrame(),
										  i18n.getString("WebBean.EnterURLPlease"), //$NON-NLS-1$
										  i18n.getString("WebBean.EnterURLTitle"), //$NON-NLS-1$
										  JOptionPane.QUESTION_MESSAGE);
		setState(STATE_CLOSED);
		if (url == null || url.trim().equals("")) //$NON-NLS-1$
			return;
		try
		{
			pushURL(checkURL(url));
		}
		catch (MalformedURLException e)
		{
			JOptionPane.showMessageDialog(getAppFrame(),
										  i18n.getString("WebBean.badURLMsg", url, //$NON-NLS-1$
										  e.getMessage()),
										  i18n.getString("WebBean.badURLTitle"), //$NON-NLS-1$
										  JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Present a dialog soliciting a URL from the user. Then open that URL on
	 * the local browser and push the same to all participants in the conversation.
	 */
	public void openURL()
	{
		String url;

		// Without a usable embedded browser this falls back to pushing the URL.
		if (getInitState() == INIT_FAILED)
		{
			pushURL();
			return;
		}

		setState(STATE_GET_URL);
		url = JOptionPane.showInputDialog(getAppFrame(),
										  i18n.getString("WebBean.EnterURLPlease"), //$NON-NLS-1$
										  i18n.getString("WebBean.EnterURLTitle"), //$NON-NLS-1$
										  JOptionPane.QUESTION_MESSAGE);
		if (url == null || url.trim().equals("")) //$NON-NLS-1$
		{
			setState(STATE_CLOSED);
			return;
		}

		try
		{
			if (pane == null)
			{
				setState(STATE_CLOSED);
				// Sent without checkURL; PushThread checks it when the push arrives.
				pushURL(url);
			}
			else if (pane.getInitState() == INIT_FAILED)
			{
				setState(STATE_CLOSED);
				pushURL(url);
			}
			else
			{
				url = checkURL(url);
				// Set before the move so TourThread can fall back to a push if browser start-up
				// later fails.
				amTourGuide = true;
				tourMove(url);
			}
		}
		catch (MalformedURLException e)
		{
			JOptionPane.showMessageDialog(getAppFrame(),
										  i18n.getString("WebBean.badURLMsg", url, //$NON-NLS-1$
										  e.getMessage()),
										  i18n.getString("WebBean.badURLTitle"), //$NON-NLS-1$
										  JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Push a URL to the online server.
	 *
	 * @param	url	a string of a url to push
	 */
	final void pushURL(String url)
	{	push(url, WebProtocol.PUSH_URL);
	}

	/**
	 * Push a URL to the online server. This URL is used to update the
	 * location of the tour movement.
	 *
	 * @param	url	a string of a url to push
	 */
	private void tourMove(String url)
	{	push(url, WebProtocol.TOUR_MOVE);
	}

	/**
	 * Push a URL to the online server.
	 *
	 * @param	url	a string of a url to push
	 * @param cmd the web protocol command to use.
	 */
	private void push(String url, byte cmd)
	{
		// Address 0 is the same address onChannelData accepts messages from.
		ChannelDataEvent event = ChannelDataEvent.getInstance(this,
			(short)0, cmd);
		DataOutputStream out = event.write();

		try
		{
			// writeUTF allows at most 65535 encoded bytes. A longer URL throws, is logged, and the
			// event is still fired.
			out.writeUTF(url);
			out.close();
		}
		catch (Exception e)
		{
			Debug.exception(this, "pushURL", e, true); //$NON-NLS-1$
		}
		fireChannelData(event);
	}

	/**
	 * Close a tour move to the online server.
	 */
	public void tourClose()
	{
		ChannelDataEvent event = ChannelDataEvent.getInstance(this,
			(short)0, WebProtocol.TOUR_CLOSE);
		fireChannelData(event);
	}

	/**
	 * Check the supplied address, prefixing the default protocol if it has
	 * none, and return it if its protocol is supported.
	 *
	 * @param	address an address to check
	 * @return the checked address.
	 * @throws java.net.MalformedURLException if the URL is bad.
	 */
	public String checkURL(String address)
		throws MalformedURLException
	{
		URLString url;
		int sep = address.indexOf(SEPARATOR);

		if (sep < 0)
			address = PROTOCOLS[0]+SEPARATOR+address;
		url = new URLString(address);
		String protocol = url.getProtocol();
		for (int i=0; i<PROTOCOLS.length; i++)
			if (protocol.equalsIgnoreCase(PROTOCOLS[i]))
				return address;
		throw new MalformedURLException(i18n.getString("WebBean.invalidProtocol", //$NON-NLS-1$
			protocol));
	}

	/**
	 * Called when any of the 'model' properties have changed. This method
	 * needs to update the module GUI to reflect the current state.
	 *
	 * @param		e	a description of the property that changed
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		Chair cpOld;
		Chair cpNew;

		// No UI exists when browser creation failed.
		if (panel == null)
			return;
		cpOld = new Chair(client, e.getOldValue());
		cpNew = new Chair(client, e.getNewValue());

		// Controls toggle only when this client gains or loses the chair.
		if (cpOld.isMe() == cpNew.isMe())
			return;

		controls.setVisible(cpNew.isMe());
	}

	/**
	 * Handle all action events.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		String url;

		// Enter in the URL field only sends a tour move; the local browser is not navigated here.
		if (src == urlField)
		{
			url = urlField.getText();
			try
			{
				tourMove(checkURL(url));
			}
			catch (MalformedURLException mue)
			{
				JOptionPane.showMessageDialog(getAppFrame(),
											  i18n.getString("WebBean.badURLMsg", url, //$NON-NLS-1$
											  mue.getMessage()),
											  i18n.getString("WebBean.badURLTitle"), //$NON-NLS-1$
											  JOptionPane.ERROR_MESSAGE);
			}
		}
		// These buttons exist only when pane was created.
		if (src == back)
			pane.goBack();
		else
			if (src == forward)
				pane.goForward();
	}

}
