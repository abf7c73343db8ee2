package com.dormelio.groupware.caption.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.compatibility.attendeeService.BacklogCallback;
import com.dormelio.compatibility.attendeeService.FeedSubscription;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ShortList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * CaptionBean - UI for controlling and receiving close-captioning.
 */
public class CaptionBean
	extends ApplicationBean
	implements ChannelListener, ChannelDataListener,
		BacklogCallback,
		PropertyChangeListener
{
	/**
	 * Worker class name base name.
	 */
	public static final String CAPTIONER_BASE =
		"com.dormelio.groupware.caption.module.captioner";

	/**
	 * Captioner class names
	 */
	public static final String[] CAPTIONERS =
	{
		"KeyboardCaptioner"
	};

	/**
	 * Availability property name.
	 */
	public static final String AVAILABLE_PROP = "available";

	/**
	 * Bean size property name.
	 */
	public static final String SIZE_PROP = "size";

	/**
	 * Preference: Property suffix for saving font size setting.
	 */
	public static final String PP_FONT_SIZE = ".fontSize";

	/**
	 * Preference: Property suffix for saving window size setting.
	 */
	public static final String PP_SIZE = ".size";

	/**
	 * Constant indicating that mode has not been set (initialization)
	 */
	private static final int MODE_UNINITIALIZED = -1;

	/**
	 * Constant indicating neither sending nor displaying
	 */
	public static final int MODE_NONE    = 0;

	/**
	 * Constant indicating receiving and displaying mode.
	 */
	public static final int MODE_DISPLAY = 1;

	/**
	 * Constant indicating sending (creator) mode.
	 */
	public static final int MODE_CREATE  = 2;


	/**
	 * Time between sending of accumulated caption data.
	 */
	public static final long SEND_INTERVAL = 500L;

	/**
	 * Default buffer size for reading caption text.
	 */
	public static final int BUFFER_SIZE = 1024;


	static I18n i18n = new I18n(CaptionBean.class);

	private AttendeeService attendeeServer = null;  // thin client connection

	// Maps Short group IDs to sets of Short addresses of the group
	// members that are sending captions.  Entries are removed when a
	// group is deleted or when a sender leaves the group.  Used when
	// selecting the source of inbound caption data.
	private HashMap sources = new HashMap();

	// Do we have a capture source to display?
	private boolean available = false;

	// Icons for buttons
	private ImageIcon saveIcon = i18n.getIcon("CaptionBean.saveIcon");

	// Tool bar (contains all controls)
	private JPanel controls = new JPanel();
	private GridBagLayout controlsLayout = new GridBagLayout();

	// Layout manager for application panel
	private BorderLayout paneLayout = new BorderLayout();

	// Document attributes used by different event types
	private MutableAttributeSet dftAttrs = new SimpleAttributeSet();
	private MutableAttributeSet cmdAttrs = new SimpleAttributeSet();

	private Border border1;                // misc border
	private JComboBox preference = new JComboBox();   // caption source pref.
	private JScrollPane captionScroller = new JScrollPane();  // scroller
	private JTextPane captions = new JTextPane();   // caption display

	private JLabel srcLabel = new JLabel();         // caption source label
	private JLabel fontSizeLabel = new JLabel();    // font size label
	private JComboBox fontSizeSelector = new JComboBox();  // font size select
	private JLabel captionerLabel = new JLabel();   // captioner label
	private JComboBox captionerSelector = new JComboBox(); // captioner select

	// Working directory for save dialogs
	private String wdir = System.getProperty("user.home");

	// Current operational mode
	private int mode = MODE_UNINITIALIZED;

	// Currently active captioner implementation.
	private Captioner captioner = null;

	// Captioner implementations sorted by display name (for UI selection)
	private TreeMap captioners
		= new TreeMap(new StringComparator(false, 1));

	// Update queue - captioner fills this with updates to be sent periodically
	private CaptionBuffer buffer = new CaptionBuffer(BUFFER_SIZE);

	// Timer used for sending buffered captioner input
	private LightweightTimer sendTimer = null;

	// Font size for caption area
	private int fontSize = 24;

	private boolean sourceUpdate = false;

	// Source address (UID) of current source for receiving.
	private short sourceAddress = -32767;

	// Display name of the current source
	private JLabel srcName = new JLabel();

	// Label for hinting the caption source preference.
	private JLabel prefLabel = new JLabel();

	// Set of prefered capture sources (display names)
	private TreeSet prefSet = new TreeSet(new StringComparator(false, 1));

	// Set until setup() has been run for the first time
	private boolean doSetup = true;
	JButton saveBtn = new JButton();


	/**
	 * Create a caption bean.
	 */
	public CaptionBean()
	{
		// Must run before jbInit, which fills captionerSelector from captioners and selects
		// captioner.getName(). If no captioner loads, this throws and the bean is never built.
		loadCaptioners();

		StyleConstants.setItalic(cmdAttrs, true);
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Timer for sending pending caption data.  Only run periodically,
		// and only when there is something to send.
		sendTimer = new LightweightTimer((byte) 2,
			new Runnable()
			{
				// Reused on every tick instead of being allocated per send.
				char[] chars = new char[BUFFER_SIZE];

				public void run()
				{
					// Idle ticks send nothing, so the channel only sees packets when the captioner
					// has queued text.
					if (!buffer.isEmpty())
					{
						int nread = buffer.read(chars);
						ChannelDataEvent cde =
							ChannelDataEvent.getInstance(
								this, (short) -4,
								(byte) 1);
						DataOutputStream ostr = cde.write();
						try
						{
							String s = new String(chars, 0, nread);
							// Written with writeUTF to match the readUTF in onChannelData.
							ostr.writeUTF(s);
							// Closed before the event is handed to the channel, so the payload is
							// complete when it is dispatched.
							ostr.close();
							getChannel().onChannelData(cde);
						}
						catch (IOException iox)
						{
							Debug.exception(this, "run", iox, true);
							try
							{
								ostr.close();
							}
							catch (IOException cx)
							{
							}
						}
					}
				}
			}
		);

		// The thin-client feed is registered only while data capture is on. Otherwise
		// attendeeServer stays null, and setVisible and sendMessage skip it.
		if (AttendeeService.isCapturingData()) {
   		    attendeeServer = AttendeeService.registerTextModule(
			"Caption", "Caption", this, null, i18n.getIcon(
			"CaptionBean.thinClientIcon"), (byte)4,
			(byte)60);
		    attendeeServer.setFeedVisible(false);
		}
	}

	/**
	 * This call is the primary method of showing/hiding the module.  Since we are
	 * also using an external service (Thin Client), we must also listen for this
	 * call so that we can also control the related thin client service.
	 */
	public void setVisible(boolean visible) {
		if (attendeeServer != null) {
			attendeeServer.setFeedVisible(visible);
		}

		super.setVisible(visible);
	}

	/**
	 * Establish our list of configured captioners.
	 */
	private void loadCaptioners()
	{
		for (int i=0; i<CAPTIONERS.length; i++)
			loadCaptioner(CAPTIONERS[i]);
		if (CaptionDebug.DUMMY.show())
			loadCaptioner("DummyCaptioner");
		if (captioners.isEmpty())
			throw new RuntimeException("No Captioners available.");
		// If no captioner marks itself default, the first one in display-name order is used. If
		// several do, the last one loaded wins.
		if (captioner == null)
			captioner = (Captioner) captioners.get(
				captioners.firstKey());
	}

	/**
	 * Attempt to load the named captioner.  If loaded successfully,
	 * enter it in the list of captioners.  Otherwise, don't and
	 * continue silently.
	 */
	private void loadCaptioner(String name)
	{
		try
		{
			Class cls = Class.forName(CAPTIONER_BASE + '.' + name);
			Captioner c = (Captioner) cls.newInstance();
			// Keyed by display name, so a second captioner with the same name replaces the first.
			captioners.put(c.getName(), c);
			if (c.isDefaultCaptioner())
				captioner = c;
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Attach to the client and watch for group changes.
	 */
	public void setClient(Client theClient)
	{
		setClient(theClient, new CaptionProtocol(),
			this, this, this);
		client.addClientGroupListener(
			new ClientGroupListener()
			{
				public void clientGroupCreated(ClientGroupEvent e)
				{
				}
				public void clientGroupDeleted(ClientGroupEvent e)
				{
					// Drops the whole sender set of a deleted group.
					sources.remove(ShortList.get(
						e.getGroupID()));
				}
				public void clientGroupRenamed(ClientGroupEvent e)
				{
				}
			        public void clientGroupChanged(ClientGroupEvent e)
				{
					groupChange(e.getClient(),
						e.getPreviousGroupID(),
						e.getGroupID());
				}
			}
		);
	}

	/**
	 * We ignore this event.
	 */
	public void channelStateChanged(ChannelEvent e)
	{
	}

	/**
	 * We have a new caption packet; forward this all the way to the UI,
	 * but do so only if we are in display mode.  We update the caption
	 * display according to the following rules: 1) Any control codes
	 * are to be the first characters of data, and are handled before
	 * any displayable text.  Backspace characters (\b) are the only
	 * implemented for the time being, and effectively remove the previous
	 * character in the same string sequence (newlines like all other
	 * characters are just text - no special processing).
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		// In any other mode, packets are discarded without being read.
		if (mode != MODE_DISPLAY)
			return;
		DataInputStream istr = e.read();
		try
		{
			String s = istr.readUTF();
			class CaptionUI implements Runnable
			{
				short from;
				String txt;
				public CaptionUI(short frm, String msg)
				{
					from = frm;
					txt  = msg;
				}
				public void run()
				{
					// The source is checked when this runs on the Swing thread, not when the
					// packet arrives. Text queued from a sender that has since stopped being the
					// source is dropped.
					if (from != sourceAddress)
						return;
					StyledDocument doc =
						captions.getStyledDocument();
					int idx;
					// Only leading backspaces are control codes. Each one removes one character
					// from the end of the document, and the first other character ends the scan.
					// Example: "\b\bhi" drops the last two characters and then appends "hi", while
					// "a\bb" is inserted as literal text. Backspaces on an empty document are
					// ignored.
					for (idx = 0; idx < txt.length(); ++idx)
					{
						if (txt.charAt(idx) != '\b')
							break;
						if (doc.getLength() > 0)
							try
						{
							doc.remove(
								doc.getLength()-1, 1);
						}
						catch (BadLocationException blx)
						{
							Debug.exception(
								this, "onChannelData",
								blx, true);
						}
					}
					try
					{
						if (idx == 0)
							doc.insertString(doc.getLength(),
								txt, dftAttrs);
						else
							doc.insertString(doc.getLength(),
								txt.substring(idx), dftAttrs);
					}
					catch (BadLocationException blx)
					{
						Debug.exception(this, "run", blx, true);
					}
					// The raw packet text, including any leading backspaces, goes to the
					// thin-client feed.
					sendMessage(txt);
					// Moving the caret to the end keeps the newest caption in view.
					captions.setCaretPosition(doc.getLength());
				}
			}
			Debug.swingInvokeLater(new CaptionUI(e.getSourceAddress(), s));
		}
		catch (IOException iox)
		{
			Debug.exception(this, "onChannelData", iox, true);
		}
		finally
		{
			try
			{
				istr.close();
			}
			catch (IOException cx)
			{
			}
		}
	}

	/**
	 * We received a property change notification (from a ClientInfo).
	 * This could imply availability of a new caption source, loss of
	 * a source, or just a change in caption source preference percolating
	 * up through the system.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String pName = e.getPropertyName();
		if (pName.equals("caption.sending"))
		{
			short src = clients.getPropertyOwner(e.getSource());
			ClientInfo ci = clients.get(src);
			if (ci == null)
				return;
			boolean pValue = ci.getProperty(
				"caption.sending", false);
			changeSourceAvail(ci.getGroupID(), ci.getAddress(),
				pValue);
			// The source is only reselected when the sender is in our own group.
			if (ci.getGroupID() == client.getGroupID())
				Debug.swingInvokeLater(new SourceUpdate());
			// Our own sending never adds our name to the preference list.
			if (src != client.getAddress())
			{
				Boolean enabled = (Boolean) e.getNewValue();
				// Names are only ever added to prefSet. A sender that stops is not removed from
				// the list.
				if (enabled != null && enabled.booleanValue())
				{
					String name = ci.getDisplayName();
					class PrefAddUI implements Runnable
					{
						String nm;
						public PrefAddUI(String nm)
						{
							this.nm = nm;
						}
						public void run()
						{
							// Duplicate display names are skipped.
							if (prefSet.contains(nm))
								return;
							prefSet.add(nm);
							String selected =
								(String)
								preference.getSelectedItem();
							// The list is rebuilt so it stays in prefSet order, and the previous
							// selection is restored afterwards.
							preference.removeAllItems();
							preference.addItem(i18n.getString(
								"CaptionBean.none") + " ");
							Iterator i = prefSet.iterator();
							while (i.hasNext())
								preference.addItem(i.next());
							preference.setSelectedItem(selected);
						}
					}
					Debug.swingInvokeLater(new PrefAddUI(name));
				}
			}
		}
	}

	/**
	 * Is there an active caption source available?
	 */
	public boolean isAvailable()
	{
		return available;
	}

	/**
	 * Change operation mode.
	 */
	public void setMode(int newMode)
	{
		int oldMode = mode;

		// On the first time a window is shown, we want to explicitly
		// place it below the main window, not just wherever we are.
		if (mode == MODE_UNINITIALIZED)
		{
			Frame frm = getAppFrame();
			Rectangle rect = frm.getBounds();
			Dimension screen =
				Toolkit.getDefaultToolkit().getScreenSize();
			Point posn = new Point(rect.x, rect.y+rect.height);
			Dimension size = getPreferredSize();
			if (posn.x+size.width > screen.width)
			{
				if (screen.width < size.width)
					size.width = screen.width;
				else
					posn.x = screen.width - size.width;
			}
			if (posn.y+size.height > screen.height - 50)
				posn.y = (screen.height-size.height)-50;

			// Can't easily move the Container directly; we must find
			// the parent Window and move that (and it might not be
			// the parent of the containing pane - play it safe).
			for (Component c=this; c!=null; c=c.getParent())
	 			if (c instanceof Window)
				{
					// Only the nearest enclosing Window is considered. If that is the application
					// frame itself, nothing is moved.
					if (c != frm)
					{
						Window w = (Window) c;
						w.setLocation(posn);
						// pack after moving sizes the window to the bean's preferred size.
						w.pack();
					}
					break;
				}
		}

		// Before changing into the new mode, we make sure we close
		// out the old mode.
		switch (mode)
		{
		case MODE_NONE:
			break;
		case MODE_CREATE:
			// The active captioner is stopped before the mode changes.
			if (captioner != null)
				captioner.stop(captions);
			break;
		case MODE_DISPLAY:
			break;
		}
		mode = newMode;
		boolean timer = false;
		boolean showSource = false;
		switch (mode)
		{
		case MODE_NONE:
			break;
		case MODE_CREATE:
			clearDocument(i18n.getString("CaptionBean.enterText"));
			// setup runs only on the first entry into create mode. Later captioner switches call
			// setup themselves in the selector listener.
			if (doSetup)
			{
				captioner.setup(this, captions);
				doSetup = false;
			}
			captioner.start(captions, buffer);
			timer = true;
			break;
		case MODE_DISPLAY:
		{
			String msg = null;
			if (sourceAddress == -32767)
				msg = i18n.getString("CaptionBean.noSrcMsg");
			else
				msg = i18n.getString("CaptionBean.changeSrcMsg",
					srcName.getText());
			clearDocument(msg);
			// Source controls are shown only in display mode.
			showSource = true;
			break;
		}
		}
		// Caption data is only sent in create mode. Leaving it cancels the timer.
		if (timer)
			sendTimer.scheduleEvery(SEND_INTERVAL);
		else
			sendTimer.cancel();

		srcLabel.setVisible(showSource);
		srcName.setVisible(showSource);
		prefLabel.setVisible(showSource);
		preference.setVisible(showSource);
		// The captioner choice is shown only in create mode and only when there is more than one
		// captioner.
		captionerLabel.setVisible(
			mode==MODE_CREATE&&captioners.size()>1);
		captionerSelector.setVisible(
			mode==MODE_CREATE&&captioners.size()>1);
	}

	/**
	 * Clear out the display document and optionally add an introductory
	 * line (in a special style) to show the new state.
	 */
	private void clearDocument(String msg)
	{
		// Document edits are posted to the Swing thread, where they run in order with the caption
		// updates.
		class ClearUI implements Runnable {
			String msg = null;

			public ClearUI(String msg) {
				this.msg = msg;
			}

			public void run() {
				StyledDocument doc = captions.getStyledDocument();
				try
				{
					doc.remove(0, doc.getLength());
					// The status line uses the italic command style.
					if (msg != null)
						doc.insertString(0, msg+"\n", cmdAttrs);
				}
				catch (BadLocationException blx)
				{
					Debug.exception(this, "run", blx, true);
				}
			}
		}
		Debug.swingInvokeLater(new ClearUI(msg));
	}

	/**
	 * Set the new font size in the two selection elements: the combo
	 * box, and the actual caption display.  All associated bits get
	 * associated changes made as well (layout, for example).
	 *
	 * @param sz  the point-size of the captions' font
	 */
	public void setFontSize(int sz)
	{
		// An unchanged size does nothing, which also ends the re-entry from the size selector.
		if (sz == fontSize)
			return;
		Font oldFont = captions.getFont();
		Font newFont = new Font("Dialog", Font.PLAIN, sz);
		FontMetrics oldMetrics = captions.getFontMetrics(oldFont);
		FontMetrics newMetrics = captions.getFontMetrics(newFont);

		// We want to adjust the parent's size by the ratio of the
		// height of the captions, so we can achieve half-screen on
		// larger monitors.
		Dimension size = captionScroller.getViewport().getSize();
		double ratio = ((double) newMetrics.getHeight()) /
			oldMetrics.getHeight();
		// The delta is scaled from the caption viewport only and added to the whole bean, so the
		// toolbar height stays fixed. Example: line height 29 to 38 gives a ratio of about 1.31,
		// and a 100-pixel viewport gives a delta of 31.
		int delta = ((int)(size.height*ratio)) - size.height;
		Dimension oldSize = getSize();
		size = new Dimension(oldSize);

		captions.setFont(newFont);
		size.height += delta;
		setPreferredSize(size);
		fontSize = sz;
		firePropertyChange(SIZE_PROP, oldSize, size);
		// fontSize is updated before this call on purpose. Selecting the item fires the item
		// listener, which calls setFontSize again with the same size and returns at the equality
		// check instead of recursing. A size not in the list, such as 15 from preferences, leaves
		// the combo showing its old item.
		fontSizeSelector.setSelectedItem(Integer.toString(sz));
	}

	/**
	 * Adjust our size so that we get three lines of captions in the
	 * current font and all our controls are visible and able to be
	 * positioned to their correct respective locations.
	 */
	public void setInitialSize()
	{
		Dimension cSize = getPreferredSize();
		Dimension vSize = captions.getPreferredSize();
		FontMetrics metrics = captions.getFontMetrics(captions.getFont());
		// Width is fixed at 640. Height is three caption lines plus everything outside the caption
		// pane. Example: a line height of 29 gives 87 plus the toolbar and border height.
		int w = 640;
		int h = metrics.getHeight()*3 + (cSize.height-vSize.height);
		Dimension nSize = new Dimension(w, h);
		setPreferredSize(nSize);
		firePropertyChange(SIZE_PROP, cSize, nSize);
	}

	/**
	 * The specified client has added/removed availability as a caption
	 * source; change the caption source list accordingly.
	 */
	private void changeSourceAvail(short grp, short addr, boolean add)
	{
		// Our own address is never listed as a source.
		if (clients.getMyAddress() == addr)
			return;

		class ChangeSrcUI implements Runnable
		{
			Short gid, uid;
			boolean adding;

			public ChangeSrcUI(short grp, short addr, boolean add)
			{
				gid = ShortList.get(grp);
				uid = ShortList.get(addr);
				adding  = add;
			}

			public void run()
			{
				HashSet srcs = (HashSet) sources.get(gid);
				if (srcs == null)
				{
					// Removing a sender from a group with no entry is a no-op; no empty set is
					// created for it.
					if (!adding)
						return;
					srcs = new HashSet();
					sources.put(gid, srcs);
				}
				if (adding)
					srcs.add(uid);
				else
				{
					srcs.remove(uid);
					// An empty set is removed with its key, so a key in sources always means at
					// least one sender. SourceUpdate relies on this to decide availability.
					if (srcs.isEmpty())
						sources.remove(gid);
				}
			}
		}
		Debug.swingInvokeLater(new ChangeSrcUI(grp, addr, add));
	}

	/**
	 * Client has transferred between groups.
	 */
	private void groupChange(ClientInfo who, short from, short to)
	{
		short gid = client.getGroupID();
		// Only senders move between source sets. The old group is cleared before the new one is
		// filled.
		if (who.getProperty("caption.sending", false))
		{
			short addr = who.getAddress();
			changeSourceAvail(from, addr, false);
			changeSourceAvail(to,   addr, true);
		}
		// This also covers our own client moving between groups.
		if (gid==from || gid==to)
			Debug.swingInvokeLater(new SourceUpdate());
	}

	/**
	 * Change our availability state to "avail".
	 */
	private void setAvailable(boolean avail)
	{
		// Fires only on an actual change.
		if (avail != available)
		{
			available = avail;
			firePropertyChange(AVAILABLE_PROP, !avail, avail);
		}
	}


	/*
	 * Receiving a backlog request means we just start the output.
	 */
	public void backlogCallback(FeedSubscription subscription) {
	  subscription.startOutput();
	}

	/*
	 * Send a message to the attendee server.
	 */
	private void sendMessage(String txt) {
		if (!AttendeeService.isCapturingData()) {
			return;
		}

		if (attendeeServer != null) {
			attendeeServer.setText(txt);
		}
	}

	/**
	 * Initialize the UI.
	 */
	private void jbInit() throws Exception
	{
		this.setLayout(paneLayout);
		border1 = BorderFactory.createCompoundBorder(
                	BorderFactory.createBevelBorder(
                		BevelBorder.LOWERED, Color.white, Color.white, new Color(
                		99, 99, 99), new Color(142, 142, 142)),
                	BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// Matches the initial fontSize of 24, so setFontSize(24) later is a no-op.
		captions.setFont(new java.awt.Font("Dialog", Font.BOLD, 24));
		captions.setEditable(false);
		captions.addCaretListener(
			new CaretListener()
			{
				public void caretUpdate(CaretEvent e)
				{
					int dot = e.getDot();
					int mark= e.getMark();
					int len = captions.getDocument().
						getLength();
					// Keeps the caret at the end with no selection, so any click or selection
					// snaps back. The resulting caretUpdate has dot == mark == len, so it does not
					// loop.
					if (dot!=len || dot!=mark)
					{
						captions.setCaretPosition(len);
						captions.setSelectionStart(len);
						captions.setSelectionEnd(len);
					}
				}
			});
		captionScroller.setViewportView(captions);
		captionScroller.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		captionScroller.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		captionScroller.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

		srcLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		srcLabel.setText(i18n.getString("CaptionBean.source"));

		fontSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fontSizeLabel.setText(i18n.getString("CaptionBean.fontSize"));
		fontSizeSelector.setToolTipText(i18n.getString("CaptionBean.fontTip"));
		fontSizeSelector.setEditable(false);
		fontSizeSelector.addItem("8");
		fontSizeSelector.addItem("9");
		fontSizeSelector.addItem("10");
		fontSizeSelector.addItem("11");
		fontSizeSelector.addItem("12");
		fontSizeSelector.addItem("13");
		fontSizeSelector.addItem("14");
		fontSizeSelector.addItem("16");
		fontSizeSelector.addItem("18");
		fontSizeSelector.addItem("20");
		fontSizeSelector.addItem("24");
		fontSizeSelector.addItem("32");
		fontSizeSelector.setSelectedItem("24");
		fontSizeSelector.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Every item is numeric, so this parse always succeeds.
					int sz = Integer.parseInt((String)
						fontSizeSelector.getSelectedItem());
					setFontSize(sz);
				}
			}
		);
		srcName.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.gray, 1),
			BorderFactory.createEmptyBorder(2,6,2,6)));
		srcName.setText(i18n.getString("CaptionBean.none"));
		prefLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		prefLabel.setText(i18n.getString("CaptionBean.preference"));
		preference.setToolTipText(i18n.getString("CaptionBean.prefTip"));
		preference.addItem(i18n.getString("CaptionBean.none"));
		preference.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Any preference change reselects the source.
					Debug.swingInvokeLater(new SourceUpdate());
				}
			}
		);
		saveBtn.setIcon(saveIcon);
		saveBtn.setMargin(new Insets(0, 0, 0, 0));
		saveBtn.setText("");
		saveBtn.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					saveBtn_actionPerformed(e);
				}
			}
		);
		RollOverBehavior.install(saveBtn);

		captionerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		captionerLabel.setText(i18n.getString("CaptionBean.captionerSelect"));
		captionerSelector.setToolTipText(i18n.getString("CaptionBean.captionerSelTip"));
		Iterator i = captioners.keySet().iterator();
		while (i.hasNext())
		{
			String cName = (String) i.next();
			captionerSelector.addItem(cName);
		}
		// Selected before the listener is attached, so no captioner switch fires during init.
		captionerSelector.setSelectedItem(captioner.getName());
		captionerSelector.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// DESELECTED events are ignored, so one switch stops and starts captioners
					// only once.
					if (e.getStateChange() != ItemEvent.SELECTED)
						return;
					// The selector items are the captioners keys, so the lookup by item finds the
					// captioner.
					Captioner c =(Captioner)captioners.get(
						e.getItem());
					captioner.stop(captions);
					captioner = c;
					captioner.setup(CaptionBean.this, captions);
					captioner.start(captions, buffer);
				}
			}
		);
		controls.setLayout(controlsLayout);
		controls.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(
					0, 0, 1, 0, Color.gray),
				BorderFactory.createEmptyBorder(3,6,3,6)));
		controls.add(saveBtn,            new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		controls.add(fontSizeLabel,      new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		controls.add(fontSizeSelector,   new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
		controls.add(srcLabel,           new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		controls.add(srcName,            new GridBagConstraint(4, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
		controls.add(prefLabel,          new GridBagConstraint(5, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		controls.add(preference,         new GridBagConstraint(6, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
		controls.add(captionerLabel,     new GridBagConstraint(7, 0, 1, 1, 0.0, 0.0,
            	                             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		controls.add(captionerSelector,  new GridBagConstraint(8, 0, 1, 1, 0.0, 0.0,
			    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
		// The glue takes all spare width and keeps the controls packed to the left.
		controls.add(Box.createHorizontalGlue(), new GridBagConstraint(9, 0, 1, 1, 1.0, 0.0,
						       GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(controls, BorderLayout.NORTH);
		add(captionScroller, BorderLayout.CENTER);

		// Called after all components are added, so the preferred size includes the toolbar.
		setInitialSize();
	}

	/**
	 * The window is being hidden; save the current font size and
	 * window size.
	 */
	public void savePreferences(String prefix, Preferences preferences)
	{
		Dimension ws = getSize();
		preferences.setSetting(prefix+PP_FONT_SIZE, fontSize);
		// Stored as "width,height".
		preferences.setSetting(prefix+PP_SIZE, ws.width+","+ws.height);
	}

	/**
	 * The window is being shown; load previous font size and window size.
	 */
	public void loadPreferences(String prefix, Preferences preferences)
	{
		int fs = preferences.getIntegerSetting(
			prefix+PP_FONT_SIZE, 24);
		String wsStr = preferences.getSetting(prefix+PP_SIZE);

		// The font size is applied before the window size, so a saved size overrides the
		// font-based resize.
		setFontSize(fs);
		if (wsStr != null)
			try
			{
				StringTokenizer parser =
					new StringTokenizer(wsStr, ",");
				int w = Integer.parseInt(parser.nextToken());
				int h = Integer.parseInt(parser.nextToken());
				// Sizes of 50 or less are ignored. A missing token or non-number is caught and
				// logged.
				if (w > 50 && h > 50)
				{
					Dimension osz = getPreferredSize();
					Dimension nsz = new Dimension(w, h);
					setPreferredSize(nsz);
					firePropertyChange(SIZE_PROP, osz, nsz);
				}
			}
			catch (Throwable t)
			{
				Debug.error(this, "loadPreferences",
					"Invalid window size value '" + wsStr +
					"' in " + prefix + PP_SIZE);
			}
	}

	/**
	 * The save button was pressed; bring up a save file open dialog.
	 *
	 * @param  e  the event causing this action
	 */
	void saveBtn_actionPerformed(ActionEvent e)
	{
		JFileChooser dlg = new CFileChooser(wdir);
		dlg.addChoosableFileFilter(
			new FileFilter()
			{
				public String getDescription()
				{
					return i18n.getString(
						"CaptionBean.txtFilterDesc");
				}
				public boolean accept(File f)
				{
					if (Platform.isTraversableDirectory(f))
						return true;
					if (f.isFile())
					{
						String nm = f.getName();
						int ln = nm.length();
						// A name needs at least one character before ".txt"; "a.txt", at 5
						// characters, is the shortest match.
						if (ln < 5)
							return false;
						if (nm.substring(ln-4).
							equalsIgnoreCase(".txt"))
							return true;
					}
					return false;
				}
			}
		);
		if (dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File f = dlg.getSelectedFile();
			// Remembered so the next save dialog opens in the same directory.
			wdir = dlg.getCurrentDirectory().getAbsolutePath();
			// The extension is added only when the text filter is chosen; "notes" becomes
			// "notes.txt". The overwrite check then uses the final name.
			if (dlg.getFileFilter() != dlg.getAcceptAllFileFilter())
			{
				String nm = f.getName();
				int ln = nm.length();
				if (ln < 5 ||
					!nm.substring(ln-4).
					equalsIgnoreCase(".txt"))
					f = new File(f.getAbsolutePath()+".txt");
			}
			if (f.exists() &&
				ModalDialog.showConfirmDialog(this,
					i18n.getString("CaptionBean.existsMsg",
					f.toString()),
					i18n.getString("CaptionBean.existsTitle"),
					JOptionPane.OK_CANCEL_OPTION)
					!= JOptionPane.OK_OPTION)
			     return;
			try
			{
				FileWriter fw = new FileWriter(f);
				PrintWriter print = new PrintWriter(fw);
				// Saves the whole pane text, including the italic status lines.
				print.print(captions.getText());
				// Only the FileWriter constructor can raise IOException here; PrintWriter records
				// write errors instead of throwing.
				print.close();
			}
			catch (IOException iox)
			{
				ModalDialog.showMessageDialogAsync(
					-1,
					this,
					i18n.getString("CaptionBean.writeErrorMsg",
					f.toString(), iox.getMessage()),
					i18n.getString("CaptionBean.writeErrorTitle"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Reselect the caption source for the current group.
	 */
	class SourceUpdate implements Runnable
	{
		public void run()
		{
			Short gid = ShortList.get(client.getGroupID());
			String pref = (String) preference.getSelectedItem();
			HashSet srcs = (HashSet) sources.get(gid);
			boolean invalid = false;

			// Captions are available exactly when our group has at least one sender.
			setAvailable(srcs != null);
			if (srcs == null)
			{
				if (sourceAddress != -32767)
					setSource(null);
				return;
			}
			// Selection order: keep the current source if it is still sending and is the preferred
			// name. Otherwise switch to the preferred sender if it is sending. Otherwise keep a
			// still-valid current source. Only when the current one is gone does it fall back to
			// the first sender found in the set, in HashSet order.
			if (srcs.contains(ShortList.get(sourceAddress)))
			{
				ClientInfo ci = clients.get(sourceAddress);
				if (ci != null && pref.equals(ci.getDisplayName()))
					return;
			}
			else
				invalid = true;
			// The preference is a display name, so the lookup is by name. The "none" item normally
			// finds nobody.
			ClientInfo ci = clients.get(pref);
			if (ci != null &&
				srcs.contains(ShortList.get(ci.getAddress())))
			{
				setSource(ci);
				return;
			}
			if (!invalid)
				return;
			Iterator i = srcs.iterator();
			while (i.hasNext())
			{
				ci = clients.get(((Short) i.next()).shortValue());
				if (ci != null)
				{
					setSource(ci);
					return;
				}
			}
		}

		private void setSource(ClientInfo ci)
		{
			String name = i18n.getString("CaptionBean.none");
			String msg;
			short  addr = -32767;
			if (ci != null)
			{
				name = ci.getDisplayName();
				addr = ci.getAddress();
				msg = i18n.getString("CaptionBean.changeSrcMsg", name);
			}
			else
				msg = i18n.getString("CaptionBean.noSrcMsg");
			sourceAddress = addr;
			srcName.setText(name);
			// In create mode the source is recorded, but no status line is written into the user's
			// own text.
			if (mode == MODE_CREATE)
				return;
			try
			{
				StyledDocument doc = captions.getStyledDocument();
				int len = doc.getLength();
				// A leading newline is added when the document is non-empty, so the status starts
				// on its own line.
				if (len != 0)
					msg = '\n' + msg + '\n';
				else
					msg = msg + '\n';
				doc.insertString(len, msg, cmdAttrs);
			}
			catch (BadLocationException blx)
			{
				Debug.exception(this, "setSource", blx, true);
			}
		}
	}
}
