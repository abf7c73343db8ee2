/*
 * Provides a chat panel that shows direct messages and join/exit notices in a styled conversation
 * view and sends the user's typed text to chosen recipients. Incoming channel data is decoded in
 * onChannelData, stored as MsgInfo entries in the messages list under chatLock, and drawn on the
 * Swing thread by ChannelDataUI; refilter rebuilds the whole document from that list whenever the
 * filter, font size or timestamp toggle changes. Outgoing text goes through send, which builds a
 * DirectMessage, and fireChannelDataEvent, which encodes one channel event per recipient and feeds
 * a local copy back through onChannelData. Scrolling is tracked as document offsets
 * (viewTextStart/viewTextEnd) so updateScrollPosition can keep the same text in view after resizes
 * and rebuilds. setClient must run before channel traffic because it installs the protocol and the
 * property listeners that drive updateState.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.compatibility.attendeeService.AttendeeTextInput;
import com.dormelio.compatibility.attendeeService.BacklogCallback;
import com.dormelio.compatibility.attendeeService.FeedSubscription;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.directmsg.DirectMsgDebug;
import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.event.FocusOwnerTracker;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Acts as its own listener for channel state, channel data, client properties, participant
 * selection and recipient-model invalidation, and as the text source for the attendee service.
 * chatLock guards the messages list, nUnseen and each message's seen and included flags, while
 * every change to the conversation document is made on the Swing event thread.
 */
public class DirectMsgBean extends ApplicationBean implements
											   PropertyChangeListener,
											   ParticipantSelectionListener,
											   ChannelListener,
											   ChannelDataListener,
											   SelectionInvalidationListener,
											   BacklogCallback,
											   AttendeeTextInput
{
	/**
	 * Every label, tooltip, icon and the font-size tables below are read from this bundle, so a
	 * missing key changes text or falls back to a built-in default.
	 */
	private static final I18n i18n = new I18n (DirectMsgBean.class);

	// Labels for the fixed entries of the filter selector
	static final String ALL = new StringBuffer ().append (i18n.getString ("DirectMsgBean.all")).append (" ").toString ();
	/**
	 * Each of these filter labels, like ALL above, has a single space appended; setFilter compares
	 * the selected item with equals against these exact strings, so the space is part of the
	 * match.
	 */
	static final String ALL_SELECTED = new StringBuffer ().append (i18n.getString ("DirectMsgBean.allSelected")).append (" ").toString ();
	static final String ANY_SELECTED = new StringBuffer ().append (i18n.getString ("DirectMsgBean.anySelected")).append (" ").toString ();
	static final String PUBLIC = new StringBuffer ().append (i18n.getString
			("DirectMsgBean.public")).append (" ").toString ();
	static final String PRIVATE = new StringBuffer ().append (i18n.getString
			("DirectMsgBean.private")).append (" ").toString ();

	// Property names
	static final String DISPLAY_FONT_PROP = ".fontSize";
	/**
	 * Preference keys are built by appending these suffixes to the prefix handed to
	 * loadPreferences and savePreferences.
	 */
	static final String EDIT_FONT_PROP = ".editFontSize";
	static final String DIVIDER_POS_PROP = ".dividerPos";
	
	/**
	 * Enforced in three places: FixedDocument truncates typed or pasted text, the insert override
	 * on message rejects over-long inserts, and send cuts the trimmed text to this many
	 * characters.
	 */
	private static final int MAX_MESSAGE_LENGTH = 1500;

	/**
	 * Snapped to the nearest entry of FONT_SIZE_VALUES in the static initializer, so it always
	 * equals one of the offered sizes.
	 */
	private static final int DEFAULT_FONT_SIZE;		// Nominal font size
	private static final int DEFAULT_FONT_IDX;		// Index of the default font size
	/**
	 * Index into FONT_SIZE_STRINGS used by the message area's restore-default action; only the
	 * index is kept because controlResizer takes a size label.
	 */
	private static final int DEFAULT_EDIT_IDX;

	/**
	 * FONT_SIZE_STRINGS and FONT_SIZE_VALUES are parallel arrays of equal length; the strings
	 * label the size menu and are matched by lookupFontSize and setFontSize, the values are the
	 * point sizes.
	 */
	private static final String[] FONT_SIZE_STRINGS;
	private static final int[] FONT_SIZE_VALUES;

	/**
	 * Builds the font-size tables from the bundle, falling back to a built-in list of sixteen
	 * sizes if the count is missing, zero or unparsable, or if any single entry fails. The two
	 * defaults fall back to 12 when their keys are absent.
	 */
	static
		{
		int nominalDefault;
		int editorDefault;

		int count = 0;
		String[] strings = null;
		int[] values = null;

		try
			{
			// A missing key or a non-numeric value throws and leaves count at 0, which sends the
			// code to the built-in table.
			count = Integer.parseInt (i18n.getString ("DirectMsgBean.fontSizeMenu.count"));
			}
		catch (Throwable t) { count = 0; }
		if (count > 0)
			{
			// Any failure while reading an entry discards both arrays, so a partly read table is
			// never used and the label/value pairing stays intact.
			try
				{
				strings = new String[count];
				values = new int[count];
				for (int ix = 0; ix < count; ix++)
					{
					strings[ix] = i18n.getString (new StringBuffer ().append ("DirectMsgBean.fontSizeMenu.").append (ix + 1).toString ());
					values[ix] = Integer.parseInt (i18n.getString (new StringBuffer ().append
							("DirectMsgBean.fontSizeValue.").append (ix + 1).toString ()));
					}
				}
			catch (Throwable t)
				{
				strings = null;
				values = null;
				}
			}
		// The fallback labels are plain numbers, so each value is just the parsed label; for
		// example "18" gives 18.
		if (strings == null || values == null)
			{
			strings = new String[]{ "8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "20", "22", "24", "28", "32", "36" };
			values = new int[strings.length];
			for (int ix = 0; ix < strings.length; ix++)
				values[ix] = Integer.parseInt (strings[ix]);
			}
		try
			{
			nominalDefault = Integer.parseInt (i18n.getString ("DirectMsgBean.defaultSize"));
			}
		catch (Throwable t) { nominalDefault = 12; }
		try
			{
			editorDefault = Integer.parseInt (i18n.getString ("DirectMsgBean.defaultEditSize"));
			}
		catch (Throwable t) { editorDefault = 12; }

		// These statics must be assigned before lookupNearestFontIndex runs below, because that
		// method reads them.
		FONT_SIZE_STRINGS = strings;
		FONT_SIZE_VALUES = values;

		// With the built-in table and a nominal default of 12, the exact match gives index 4 and
		// DEFAULT_FONT_SIZE 12; a nominal 17 ties between 16 and 18 and the earlier index wins,
		// giving 16.
		int dftIdx = lookupNearestFontIndex (nominalDefault);
		DEFAULT_FONT_SIZE = values[dftIdx];
		DEFAULT_FONT_IDX = dftIdx;

		dftIdx = lookupNearestFontIndex (editorDefault);
		DEFAULT_EDIT_IDX = dftIdx;
		}

	/**
	 * Maps a menu label back to its point size by exact string match; returns -1 when no label
	 * matches, which SizeMenuListener treats as no tick mark.
	 */
	static int lookupFontSize (String s)
		{
		for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
			if (FONT_SIZE_STRINGS[ix].equals (s))
				return FONT_SIZE_VALUES[ix];
		return (-1);
		}

	/**
	 * Returns the index of the first exact match, otherwise the index with the smallest distance,
	 * keeping the earliest on ties. It can return -1 only for an empty table, and the static
	 * initializer always builds at least one entry.
	 */
	static int lookupNearestFontIndex (int reqValue)
		{
		int delta;
		int curDelta = Integer.MAX_VALUE;
		int curIdx = -1;
		for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
			{
			delta = Math.abs (FONT_SIZE_VALUES[ix] - reqValue);
			if (delta == 0) return (ix);
			if (delta < curDelta)
				{
				curDelta = delta;
				curIdx = ix;
				}
			}
		return (curIdx);
		}

	/**
	 * clearMessageBkg and flashMessageBkg compare the message background against this colour by
	 * reference to tell whether a flash is in progress.
	 */
	private static final Color MESSAGE_FLASH_COLOUR = Color.yellow;
	/**
	 * Background saved before a flash so clearMessageBkg can restore it; null until the first
	 * flash.
	 */
	private Color messageBkg = null;		// Message text area background colour
	private Runnable clearMessageBkg = null;
	private Runnable flashMessageBkg = null;

	/**
	 * Join and exit notices show a long date plus short time, while message timestamps show only
	 * the short time.
	 */
	private DateFormat joinDateFormat = DateFormat.getDateInstance (DateFormat.LONG);
	private DateFormat joinTimeFormat = DateFormat.getTimeInstance (DateFormat.SHORT);
	private DateFormat msgTimeFormat = DateFormat.getTimeInstance (DateFormat.SHORT);

	// The panels and layout managers for the complete bean
	private JPanel upperPanel = new JPanel (new BorderLayout ());
	private JPanel lowerPanel = new JPanel (new BorderLayout ());
	/**
	 * The updateUI override reinstalls SplitterUI whenever the look and feel is updated, since the
	 * default updateUI replaces the installed UI and would bring back the bordered divider.
	 */
	JSplitPane splitter = new JSplitPane (JSplitPane.VERTICAL_SPLIT, true, upperPanel, lowerPanel)
		{
		public void updateUI ()
			{
			super.updateUI ();
			if (!(getUI () instanceof SplitterUI)) setUI (new SplitterUI ());
			}
		};
	/**
	 * Holds the conversation scroller and the filter bar; showInAuxCon and showInBean move this
	 * one panel between upperPanel and the auxiliary controller.
	 */
	private JPanel commonPanel = new JPanel (new BorderLayout (8, 8));
	private BorderLayout directMsgLayout = new BorderLayout ();

	// The conversation text area.
	private JTextPane conversation = new JTextPane ();

	// The control panel and its contents
	private JPanel controlPanel = new JPanel ();
	private BorderLayout controlLayout = new BorderLayout (8, 8);
	private JButton send = new JButton ();
	JToggleButton announce = new JToggleButton ();
	private JLabel eyeball = new JLabel ();

	// The text edit panel.
	private JPanel msgPanel = new JPanel ();
	/**
	 * Rejects the whole insert when it would exceed MAX_MESSAGE_LENGTH instead of truncating; with
	 * 1490 characters present, inserting 20 leaves the text unchanged. Null values are ignored.
	 */
	JTextArea message = new JTextArea ()
		{
		public void insert (String value, int offset)
			{
			if (value == null)
				return;
			if (getDocument ().getLength () + value.length () > MAX_MESSAGE_LENGTH)
				return;
			super.insert (value, offset);
			}
		};
	private BorderLayout msgLayout = new BorderLayout ();

	// The "send to" panel and its associated objects.
	private JPanel sendToPanel = new JPanel ();
	private GridBagLayout sendToLayout = new GridBagLayout ();
	private JScrollPane msgScroll = new JScrollPane ();
	/**
	 * Supplies the recipient choices shown in sendTo, including the TO_ALL, TO_ALL_ROOMS,
	 * TO_CHAIRS and TO_SELECTED labels that send compares against.
	 */
	private SendToModel model = new SendToModel ();
	JComboBox sendTo = new JComboBox (model);
	private JLabel toLabel = new JLabel ();

	private JPopupMenu conversationFontMenu = null;
	private JPopupMenu controlContextMenu = null;

	// Text style definitions
	private Icon checkMarkIcon;
	private Icon blankIcon;
	/**
	 * Each style has a matching size field below; setFontSize shifts all of them by the same delta
	 * so their relative sizes are kept.
	 */
	private MutableAttributeSet normalStyle = new SimpleAttributeSet ();
	private MutableAttributeSet announceStyle = new SimpleAttributeSet ();
	private MutableAttributeSet timeStyle = new SimpleAttributeSet ();
	private MutableAttributeSet eventStyle = new SimpleAttributeSet ();
	private MutableAttributeSet chairStyle = new SimpleAttributeSet ();
	private MutableAttributeSet selfStyle = new SimpleAttributeSet ();
	private MutableAttributeSet pNormalStyle = new SimpleAttributeSet ();
	private MutableAttributeSet pChairStyle = new SimpleAttributeSet ();
	private MutableAttributeSet pSelfStyle = new SimpleAttributeSet ();
	private MutableAttributeSet pMonitorStyle = new SimpleAttributeSet ();
	private MutableAttributeSet sepStyle = new SimpleAttributeSet ();
	private MutableAttributeSet indentStyle = new SimpleAttributeSet ();

	/**
	 * Forces one-pixel horizontal insets and none vertically regardless of the border installed
	 * later.
	 */
	private JScrollPane conversationScroller = new JScrollPane ()
		{
		public Insets getInsets ()
			{
			return (new Insets (0, 1, 0, 1));
			}
		};

	private ImageIcon timeIcon;

	/**
	 * Registered on send, message and sendTo; updateState reads its focus owner and moves focus to
	 * the conversation if that component has just been disabled.
	 */
	private FocusOwnerTracker focusTracker = new FocusOwnerTracker ();
	/**
	 * A child keymap of the message area's own keymap, so Enter can be bound to sending while
	 * every other key still resolves through the parent map.
	 */
	Keymap messageMap = null;
	private Action sendMessageAction = null;
	/**
	 * Remembered across save calls so the chooser reopens at the last file and directory.
	 */
	private File fileToSave = null;

	/**
	 * connected follows the channel state and gates the Send button; enabled follows the
	 * directMessagingFloor property of this client and gates the recipient selector.
	 */
	private boolean connected = false;
	private boolean enabled = false;
	private ParticipantSelector selector = null;
	/**
	 * Number of fixed entries at the top of filterSelector: ALL, PUBLIC and PRIVATE, plus
	 * ALL_SELECTED and ANY_SELECTED while a participant selector is present. insertName sorts
	 * participant names only after these.
	 */
	private int nFixedFilters = 3;

	/**
	 * Every MsgInfo in arrival order, including those the filter hides. Their start and finish
	 * offsets never decrease along the list, which findMsg's binary search relies on. Guarded by
	 * chatLock.
	 */
	private ArrayList messages = new ArrayList ();
	private DirectMsgFilter filter = new DirectMsgFilter ();
	/**
	 * True only while ALL_SELECTED or ANY_SELECTED is chosen, so participantSelectionChanged
	 * re-reads the selected names and re-filters when the selection changes.
	 */
	private boolean trackingSelection = false;
	/**
	 * Count of received messages not yet marked seen; onChannelData increments it, append and
	 * updateUnseen lower or recount it, and setUnseen displays it.
	 */
	private int nUnseen = 0;
	/**
	 * Original filter selector background, captured the first time setUnseen runs so it can be
	 * restored when the count reaches zero.
	 */
	private Color filterRestore = null;
	private Color unseenFlagBkg = Color.red;
	private Object chatLock = new Object ();
	/**
	 * timebase is the time from the join notice minus the client's connected milliseconds; adding
	 * the current connected milliseconds yields a message timestamp. For example, a join time of
	 * 1,000,000 at 500 connected ms gives 999,500, and a message at 2,500 ms is stamped 1,002,000.
	 */
	private long timebase = 0;
	/**
	 * Wall-clock time minus connected milliseconds, refreshed on every data event;
	 * channelStateChanged uses it to estimate the current connected time when no event carries
	 * one.
	 */
	private long localTimebase = 0;

	private JPanel filterPanel = new JPanel ();
	private JComboBox filterSelector = new JComboBox ();
	private GridBagLayout filterLayout = new GridBagLayout ();
	private JLabel filterLabel = new JLabel ();
	private JToggleButton showTimes = new JToggleButton ();

	/**
	 * The viewport of the conversation scroller, set in jbInit and read by every scrolling
	 * routine.
	 */
	private JViewport viewport;
	private Rectangle viewRect = new Rectangle ();
	/**
	 * Document offsets of the text at the top-left and bottom-right of the visible area; -1 until
	 * the first layout. updateScrollPosition restores these offsets rather than pixel positions,
	 * so the same text stays visible after resizes and rebuilds.
	 */
	private int viewTextStart = -1;
	private int viewTextEnd = -1;

	/**
	 * Runs flasherAction every second while unread messages exist, alternating the auxiliary
	 * selector's icon.
	 */
	private LightweightTimer flasher = null;

	// Normal style sizes, used to adjust message font
	private int normalStyleSize;
	/**
	 * Point sizes currently applied to each style, kept in step with the attribute sets so
	 * setFontSize can shift them all by one delta.
	 */
	private int announceStyleSize;
	private int timeStyleSize;
	private int eventStyleSize;
	private int chairStyleSize;
	private int selfStyleSize;
	private int pNormalStyleSize;
	private int pChairStyleSize;
	private int pSelfStyleSize;
	private int pMonitorStyleSize;
	private int sepStyleSize;

	/**
	 * Implementation interface for text components which can be resized.
	 */
	private interface ResizeableText
	{
	/**
	 * Set the text to the specified (string representation) size.
	 *
	 * @param size  the string size
	 */
	public void setTextSize(String size);

	/**
	 * Set the text to its default font size.
	 */
	public void setDefaultTextSize();

	/**
	 * Get the current text size in points.
	 */
	public int getTextSize();
	}

	/**
	 * conversationResizer rescales all conversation styles and rebuilds the document, while
	 * controlResizer changes only the message area's font.
	 */
	private ResizeableText conversationResizer;   // Resizer for conversation
	private ResizeableText controlResizer;        // Resizer for control panel

	/**
	 * Set only when the attendee service was capturing data at construction; when non-null,
	 * notices and public messages are forwarded to it, and some error dialogs in send are shown.
	 */
	private AttendeeService attendeeServer = null;

	/**
	 * Nominal conversation font size reported by conversationResizer and saved by savePreferences.
	 */
	private int fontSize;		// Nominal message font size in points

	private DirectMsgModule module = null;
	private ModuleUIStatusListener modListener = null;

	/**
	 * Package-visible flags that this class only reads; append and updateUnseen treat a message as
	 * seen only while one of them is true.
	 */
	boolean isBeanShowing = false;
	boolean isAuxShowing = false;
	boolean dividerSet = false;
	/**
	 * Divider position read by loadPreferences; stays -1 when absent or unparsable.
	 */
	int initDividerPos = -1;
	JToggleButton auxSelector = new JToggleButton ();
	private ImageIcon auxIcon = i18n.getIcon ("DirectMsgBean.auxSelectorIcon");
	private ImageIcon auxAlarmIcon = i18n.getIcon ("DirectMsgBean.auxAlarmIcon");
	/**
	 * True while commonPanel has been taken out of upperPanel for the auxiliary controller; makes
	 * showInAuxCon and showInBean idempotent.
	 */
	private boolean auxInstalled = false;

	/**
	 * Class to hold information about an individual message (or a join or exit
	 * notice) and its position in the conversation document.
	 */
	class MsgInfo
		{
		/**
		 * Exactly one of msg and txt is non-null: msg for a chat message, txt for a join or exit
		 * notice.
		 */
		DirectMessage msg;		// Message or null for join/exit
		String txt;				// Join/exit text or null for a real message
		/**
		 * start and finish are inclusive offsets; finish equals start minus one for an entry with
		 * no text in the document, such as a filtered-out message, and findMsg never matches such
		 * an empty range.
		 */
		int start;				// Start position (document index) in conversation
		int finish;				// Finish position (document index) in conversation

		/**
		 * Create a message information structure using the supplied message
		 * object.
		 *
		 * @param msg		the message to be encapsulated
		 * @param messages  the list of messages know to the user interface
		 */
		public MsgInfo (DirectMessage msg, ArrayList messages)
			{
			this.msg = msg;
			txt = null;
			init (messages);
			}

		/**
		 * Create a message information structure using the supplied join/exit
		 * text.
		 *
		 * @param text		the join/exit text to display
		 * @param messages  the list of messages known by the user interface
		 */
		public MsgInfo (String text, ArrayList messages)
			{
			msg = null;
			txt = text;
			init (messages);
			}

		/**
		 * Common initialization for all message data.
		 *
		 * @param messages  the list of messages known by the user interface
		 */
		private void init (ArrayList messages)
			{
			// Places the new entry just after the last entry's finish with an empty range until it
			// is drawn; an empty list gives start 0 and finish -1, and a last finish of 99 gives
			// start 100 and finish 99. Callers build the entry before adding it, so the last
			// element is its predecessor.
			if (messages.isEmpty ())
				{
				start = 0;
				finish = -1;
				}
			else
				{
				MsgInfo mi = (MsgInfo)messages.get (DirectMsgBean.this.messages.size () - 1);
				start = mi.finish + 1;
				finish = mi.finish;
				}
			}

		/**
		 * Generate a string description of this message information.
		 *
		 * @return  the message information
		 */
		public String toString ()
			{
			if (txt != null)
				return (new StringBuffer ().append ("[").append (start).append ("-").append (finish)
						.append ("] ").append (txt).toString ());
			else
				return (new StringBuffer ().append ("[").append (start).append ("-").append (finish)
						.append ("] ").append (msg).toString ());
			}
		}

	/**
	 * Split pane UI whose divider ignores any border the look and feel tries to set, keeping the
	 * splitter flat.
	 */
	static class SplitterUI extends BasicSplitPaneUI
		{
		public SplitterUI () { }

		public BasicSplitPaneDivider createDefaultDivider ()
			{
			return (new BasicSplitPaneDivider (this)
			{
			public void setBorder (Border b)
				{
				// Keep the divider borderless.
				super.setBorder (null);
				}
			});
			}
		}

	/**
	 * Ticks the size menu entry that matches the bound text's current size each time the submenu
	 * opens, and blanks the rest; a size not in the table leaves every entry blank.
	 */
	class SizeMenuListener implements PopupMenuListener
		{
		private JMenu sizeMenu;
		private ResizeableText textItem;

		public SizeMenuListener (JMenu sizeMenu, ResizeableText textItem)
			{
			this.sizeMenu = sizeMenu;
			this.textItem = textItem;
			}

		public void popupMenuWillBecomeVisible (PopupMenuEvent e)
			{
			for (int ix = 0; ix < sizeMenu.getItemCount (); ix++)
				{
				Icon img;

				JMenuItem item = sizeMenu.getItem (ix);
				try
					{
					// Any failure reading a label or size falls back to the blank icon, so opening
					// the menu never throws.
					if (lookupFontSize (item.getText ()) == textItem.getTextSize ())
						img = checkMarkIcon;
					else
						img = blankIcon;
					}
				catch (Throwable t) { img = blankIcon; }
				item.setIcon (img);
				}
			}

		public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
			{
			}

		public void popupMenuCanceled (PopupMenuEvent e)
			{
			}
		}

	/**
	 * Limit the length of the document to a specified maximum.
	 */
	static class FixedDocument extends PlainDocument
		{
		/**
		 * Maximum number of characters the document will hold.
		 */
		private int limit;
		private final DirectMsgBean owner;

		public FixedDocument (DirectMsgBean owner, int limit)
			{
			this.owner = owner;
			this.limit = limit;
			}

		/**
		 * Inserts as much as fits and flashes the message background when text is cut off. With a
		 * limit of 1500 and 1495 characters present, pasting ten inserts the first five and
		 * flashes; when full, nothing is inserted but the flash still runs.
		 */
		public void insertString (int offset, String text, AttributeSet attrs)
				throws BadLocationException
			{
			int max = limit - getLength ();

			if (text.length () > max)
				{
				if (max > 0)
					super.insertString (offset, text.substring (0, max), attrs);
				// The flash is posted to the Swing thread because document inserts can arrive
				// while the text component is still processing the edit.
				if (owner.flashMessageBkg != null)
					{
					Debug.swingInvokeLater (owner.flashMessageBkg);
					}
				}
			else
				super.insertString (offset, text, attrs);
			}
		}


	/**
	 * Class to fill in the UI elements of a received message or join/exit
	 * notice in the conversation display.
	 */
	class ChannelDataUI implements Runnable
		{
		/**
		 * The entry to draw; its start and finish are updated here to the offsets it occupies.
		 */
		MsgInfo mi;

		/**
		 * Create the ChannelDataUI for the specified message or join/exit
		 * information.
		 */
		public ChannelDataUI (MsgInfo msgInfo)
			{
			this.mi = msgInfo;
			}

		/**
		 * When run in the UI thread, add this message to the Document
		 * that supports the conversation window.  If the message is a join/exit
		 * message, it is added as a special-formatted message.  Ordinary
		 * messages are only added if they are announcements or not currently
		 * filtered out.
		 */
		public void run ()
			{
			// Runs on the Swing thread; notices are always drawn, chat messages only when they are
			// announcements or pass the current filter.
			Document doc = conversation.getDocument ();

			if (mi.txt != null)
				{
				mi.start = doc.getLength ();
				try
					{
					// A newline separator is added only between entries, so the first notice
					// starts at offset zero; the notice paragraph then receives the indent style.
					if (doc.getLength () != 0) doc.insertString (doc.getLength (), "\n", sepStyle);
					int st = doc.getLength ();
					doc.insertString (doc.getLength (), mi.txt, eventStyle);
					int en = doc.getLength ();
					if (doc instanceof StyledDocument)
						((StyledDocument)doc).setParagraphAttributes (st, en - st, indentStyle, false);
					}
				catch (Exception ex)
					{
					Debug.exception (this, "channelStateChanged", ex, true);
					}
				mi.finish = doc.getLength () - 1;
				// If the visible text ended exactly where this notice begins, the view was at the
				// tail, so the end is moved past the notice and updateScrollPosition keeps
				// following the conversation.
				if (mi.start == viewTextEnd) viewTextEnd = mi.finish + 1;
				updateScrollPosition ();
				}
			else
				{
				// Adds the sender and every private recipient whose address type is 3 to the
				// filter selector, so any party can be chosen as a filter later.
				checkFilter (mi.msg.getOriginator ());
				if (mi.msg.isPrivate ())
					{
					Iterator i = mi.msg.getRecipients ().iterator ();
					while (i.hasNext ())
						{
						Address addr = (Address)i.next ();
						if (addr.getType () == 3)
							checkFilter (addr);
						}
					}
				// Announcements bypass the filter; a drawn message records its offsets and is
				// forwarded to the attendee service, while a hidden one keeps its empty range and
				// only refreshes the unread indicator.
				if (mi.msg.isAnnouncement () || filter.showMessage (mi.msg))
					{
					// The message is announcement or is included by the filter
					mi.start = doc.getLength ();
					append (mi.msg);
					mi.finish = doc.getLength () - 1;
					sendMessage (mi.msg);
					}
				else
					setUnseen ();
				// Announcements from others are also posted through the module when the attendee
				// service echoes data.
				if (!mi.msg.isFromMe () && mi.msg.isAnnouncement ())
					{
					if (AttendeeService.isEchoingData ())
						{
						displayAnnouncement (mi.msg);
						}
					}
				}
			}
		}

	/**
	 * Initialize the bean and, when capturing data, register with the
	 * attendee service.
	 */
	public DirectMsgBean ()
		{
		// directMsgInit builds the styles, resizers and widgets first, so every field used by the
		// listeners below already exists.
		directMsgInit ();

		// Registration happens only when capturing at construction time; attendeeServer stays null
		// otherwise and all forwarding is skipped.
		if(AttendeeService.isCapturingData ())
			{
			attendeeServer = AttendeeService.registerTextModule
					("Chat",
					 "Chat", this, this,
					 i18n.getIcon ("DirectMsgBean.thinClientIcon"),
					 (byte)4,
					 (byte)60);
			}

		// Forwards announcements raised by the module to displayAnnouncement; panel show and hide
		// events are ignored here.
		modListener = new ModuleUIStatusListener ()
		{
		public void panelHidden (ModuleUIStatusEvent ev) { }
		public void panelShown (ModuleUIStatusEvent ev) { }
		public void announce (ModuleUIStatusEvent ev)
			{
			displayAnnouncement ((DirectMessage)ev.getUserData ());
			}
		};

		// Restores the saved background only if the flash colour is still showing, so a background
		// changed since the flash is not overwritten.
		clearMessageBkg = new Runnable ()
		{
		public void run ()
			{
			Color curBkg = message.getBackground ();
			if (curBkg == MESSAGE_FLASH_COLOUR)
				message.setBackground (messageBkg);
			}
		};

		// Saves the current background unless a flash is already showing, so repeated flashes
		// never save the flash colour as the one to restore; the colour is cleared 250 ms later.
		flashMessageBkg = new Runnable ()
		{
		public void run ()
			{
			Color curBkg = message.getBackground ();
			if (curBkg != MESSAGE_FLASH_COLOUR)
				messageBkg = curBkg;
			LightweightTimer clearTimer = new LightweightTimer ((byte)2, clearMessageBkg);
			clearTimer.scheduleIn (250);
			message.setBackground (MESSAGE_FLASH_COLOUR);
			}
		};
		}

	/**
	 * Set the focus to be in this module.  This makes the module's message
	 * text area the focus owner, as long as the text area is enabled (editing
	 * permitted).
	 */
	public void setFocus ()
		{
		// Perform this on the Swing event thread at a later time
		Debug.swingInvokeLater (new Runnable ()
		{
		public void run ()
			{
			// Pop the internal frame containing this module to the top (if
			// in fact the module is inside a frame).
			if (!message.isEnabled ()) return;
			showInternalFrame ();
			message.requestFocus ();
			}
		});
		}

	/**
	 * Deiconifies, shows and selects the enclosing internal frame; a vetoed selection is logged
	 * and otherwise ignored.
	 */
	private void showInternalFrame ()
		{
		JInternalFrame frame = findParentInternalFrame ();
		if (frame == null)
			{
			// It's ok not to have a parent frame.
			return;
			}

		try
			{
			frame.setIcon (false);
			frame.show ();
			frame.setSelected (true);
			}
		catch (PropertyVetoException ex)
			{
			Debug.exception (this, "showInternalFrame", ex, true);
			}
		}

	private JInternalFrame findParentInternalFrame ()
		{
		return (findParentInteralFrame (this));
		}

	/**
	 * Walks up the parent chain and returns the first JInternalFrame, or null once the top is
	 * passed.
	 */
	private JInternalFrame findParentInteralFrame (Component c)
		{
		if (c == null || c instanceof JInternalFrame)
			{
			return ((JInternalFrame)c);
			}

		return (findParentInteralFrame (c.getParent ()));
		}

	/**
	 * Input text received from the attendee service; send it as a message.
	 */
	public void textInput (final String text)
		{
		// Runs on the Swing thread; the text is placed in the message area and sent to the
		// currently selected recipient with the current announce state, and send then clears the
		// area.
		Debug.swingInvokeLater (new Runnable ()
		{
		public void run ()
			{
			message.setText (text);
			send ((String)sendTo.getSelectedItem (), message.getText (), announce.isSelected ());
			}
		});
		}

	/**
	 * Backlog handler for a new feed.
	 */
	public void backlogCallback (FeedSubscription subscription)
		{
		// Replays every stored entry to the new subscriber under chatLock, notices as their text
		// and messages as "name - text", each followed by a newline. startOutput is called only
		// when at least one line was emitted; any exception stops the replay and the lock is
		// always logged as released.
		try
			{
			Debug.lockEnter (this, "backlogCallback", "chatLock", chatLock);
			synchronized (chatLock)
				{
				Iterator i = messages.iterator ();
				boolean emittedText = false;
				while (i.hasNext ())
					{
					MsgInfo mi = (MsgInfo)i.next ();
					// A notice that fails to send is logged and skipped, and the replay continues
					// with the next entry.
					if (mi.txt != null)
						{
						try
							{
							subscription.setText ((short)-1, new StringBuffer ().append
									(mi.txt).append ("\n").toString (), false);
							emittedText = true;
							}
						catch (Exception ex)
							{
							Debug.exception (this, "channelStateChanged", ex, true);
							}
						}
					else
						{
						subscription.setText ((short)-1, new StringBuffer ().append
								(mi.msg.getOriginator ().getName ()).append (" - ").append
								(mi.msg.getText ()).append ("\n").toString (), false);
						emittedText = true;
						}
					}
				if (emittedText) subscription.startOutput ();
				}
			}
		catch (Exception e)
			{
			}
		finally
			{
			Debug.lockLeave (this, "backlogCallback", "chatLock", chatLock);
			}
		}

	/**
	 * Send this public message to the attendee service.
	 */
	private void sendMessage (DirectMessage msg)
		{
		// Nothing is forwarded unless the attendee service is capturing data.
		if (!AttendeeService.isCapturingData ()) return;

		String body = msg.getText ();
		Address from = msg.getOriginator ();
		StringBuffer hdr = new StringBuffer ();
		// Private messages return here, so only public messages reach the attendee service.
		if (msg.isPrivate ())
			{
			// Private messages never go out
			return;
			}

		if (from.isMe ())
			{
			hdr.append (i18n.getString ("DirectMsgBean.me"));
			}
		else
			hdr.append (from.getName ());
		hdr.append (new StringBuffer ().append (" - ").append (body).toString ());

		// The sender's address is found by visible name first; otherwise the list is scanned by
		// display name and the last match wins. If nothing matches, -1 is passed on.
		if(attendeeServer != null)
			{
			ClientList cl = client.getClientList ();
			ClientInfo fromClient = cl.getVisible (from.getName ());
			short addr = -1;
			if (fromClient != null) addr = fromClient.getAddress ();
			else
				{
				synchronized (cl)
					{
					// Iteration is done while holding the client list's monitor so the list cannot
					// change underneath the iterator.
					Iterator iter = cl.iterator ();
					while (iter.hasNext ())
						{
						fromClient = (ClientInfo)iter.next ();
						if (fromClient.getDisplayName ().equals (from.getName ()))
							addr = fromClient.getAddress ();
						}
					}
				}
			attendeeServer.setText (addr, body);
			}
		}

	/**
	 * Set the Client for this bean.
	 *
	 * @param theClient the Client
	 */
	public void setClient (Client theClient)
		{
		// A fresh protocol is bound to the client list and handed to the superclass together with
		// this bean as its listeners; the recipient model then learns the client and reports
		// invalid selections here.
		DirectMsgProtocol proto = new DirectMsgProtocol (false, false);
		proto.setClientList (clients);
		super.setClient (theClient, proto, this, this, this);

		model.setClient (theClient);
		model.addSelectionInvalidationListener (this);

		// These listeners feed propertyChange: the floor property per client, and the chair,
		// monitoring and label properties for the session.
		clients.addClientPropertyChangeListener ("directMessagingFloor", this);
		clients.addPropertyChangeListener ("chair", this);
		clients.addPropertyChangeListener ("directMessagingMonitored", this);
		clients.addPropertyChangeListener ("Label.session", this);
		clients.addPropertyChangeListener ("Label.moderators", this);

		updateLabels ();
		}

	/**
	 * Rebuilds the monitoring tooltip from the current session and moderator labels;
	 * propertyChange calls it again when either label changes.
	 */
	private void updateLabels ()
		{
		String sessionLabel = JinxLabelProps.get (clients, "Label.session");
		String chairLabel = LabelProps.get (clients, "Label.moderators");
		eyeball.setToolTipText (i18n.getString ("DirectMsgBean.eyeballTip", sessionLabel, chairLabel));
		}

	/**
	 * Connect the module to the module interface object.
	 */
	void setModule (DirectMsgModule mod)
		{
		// Moves modListener from any previous module to the new one; passing null only detaches
		// it.
		if (module != null)
			module.removeModuleUIStatusListener (modListener);
		module = mod;
		if (module != null)
			module.addModuleUIStatusListener (modListener);
		}

	/**
	 * Toggle shown by the module; its change listener moves commonPanel to or from the auxiliary
	 * controller and its text shows the unread count.
	 */
	Component getAuxSelector ()
		{
		return (auxSelector);
		}

	/**
	 * Show this bean's view in the auxiliary controller if possible.
	 */
	final void showInAuxCon ()
		{
		// Removes the conversation panel from this bean and gives it a fixed 256 by 192 preferred
		// size so the auxiliary controller can lay it out.
		if (auxInstalled) return;

		upperPanel.remove (commonPanel);
		commonPanel.revalidate ();
		// Calling again while auxInstalled is true has no effect.
		commonPanel.setPreferredSize (new Dimension (256, 192));
		auxInstalled = true;
		}

	/**
	 * Show this bean's view in the main interface if possible.
	 */
	final void showInBean ()
		{
		// Clears the fixed size and puts the conversation panel back into the upper half of the
		// splitter.
		if (!auxInstalled) return;

		commonPanel.setPreferredSize (null);
		upperPanel.add (commonPanel, BorderLayout.CENTER);
		commonPanel.revalidate ();
		auxInstalled = false;
		}

	/**
	 * Builds every style from the conversation font family and records their sizes before jbInit
	 * builds the widgets.
	 */
	private void directMsgInit ()
		{
		String fontName = conversation.getFont ().getName ();

		StyleConstants.setFontFamily (normalStyle, fontName);
		StyleConstants.setSpaceBelow (normalStyle, 1.0f);
		// An attribute set with no size reports the StyleConstants default of 12, so time and
		// event styles start at 10 and the sizeless styles record 12.
		int defaultSize = StyleConstants.getFontSize (normalStyle);

		StyleConstants.setFontFamily (announceStyle, fontName);
		StyleConstants.setSpaceBelow (announceStyle, 1.0f);
		StyleConstants.setBold (announceStyle, true);

		StyleConstants.setFontFamily (timeStyle, fontName);
		StyleConstants.setFontSize (timeStyle, defaultSize - 2);
		StyleConstants.setForeground (timeStyle, Color.gray);

		StyleConstants.setFontFamily (eventStyle, fontName);
		StyleConstants.setFontSize (eventStyle, defaultSize - 2);
		StyleConstants.setBold (eventStyle, true);

		StyleConstants.setFontFamily (chairStyle, fontName);
		StyleConstants.setBold (chairStyle, true);

		StyleConstants.setFontFamily (selfStyle, fontName);
		StyleConstants.setItalic (selfStyle, true);

		StyleConstants.setFontFamily (pNormalStyle, fontName);
		StyleConstants.setSpaceBelow (pNormalStyle, 1.0f);
		StyleConstants.setForeground (pNormalStyle, Color.blue);

		StyleConstants.setFontFamily (pChairStyle, fontName);
		StyleConstants.setBold (pChairStyle, true);
		StyleConstants.setForeground (pChairStyle, Color.blue);

		StyleConstants.setFontFamily (pSelfStyle, fontName);
		StyleConstants.setItalic (pSelfStyle, true);
		StyleConstants.setForeground (pSelfStyle, Color.blue);

		StyleConstants.setFontFamily (pMonitorStyle, fontName);
		StyleConstants.setForeground (pMonitorStyle, Color.red);

		// The separator style is fixed at 5 points, and sepStyleSize below is set to match so
		// setFontSize shifts it like the others.
		StyleConstants.setLineSpacing (sepStyle, 1.0f);
		StyleConstants.setSpaceAbove (sepStyle, 1.0f);
		StyleConstants.setSpaceBelow (sepStyle, 1.0f);
		StyleConstants.setFontSize (sepStyle, 5);

		StyleConstants.setLeftIndent (indentStyle, 2.0f);

		// These recorded sizes are the base that setFontSize shifts; they must match the attribute
		// sets exactly.
		normalStyleSize = StyleConstants.getFontSize (normalStyle);
		announceStyleSize = StyleConstants.getFontSize (announceStyle);
		timeStyleSize = StyleConstants.getFontSize (timeStyle);
		eventStyleSize = StyleConstants.getFontSize (eventStyle);
		chairStyleSize = StyleConstants.getFontSize (chairStyle);
		selfStyleSize = StyleConstants.getFontSize (selfStyle);
		pNormalStyleSize = StyleConstants.getFontSize (pNormalStyle);
		pChairStyleSize = StyleConstants.getFontSize (pChairStyle);
		pSelfStyleSize = StyleConstants.getFontSize (pSelfStyle);
		pMonitorStyleSize = StyleConstants.getFontSize (pMonitorStyle);
		sepStyleSize = 5;

		// The conversation and message area start at the same normal size; the message area is
		// resized separately through controlResizer later.
		fontSize = normalStyleSize;
		Font normalFont = conversation.getFont ().deriveFont (Font.PLAIN, normalStyleSize);
		conversation.setFont (normalFont);
		message.setFont (normalFont);

		conversationResizer = new ResizeableText ()
		{
		// Delegates to setFontSize, which shifts every style and rebuilds the conversation.
		public void setTextSize (String size)
			{
			setFontSize (size);
			}

		public void setDefaultTextSize ()
			{
			setFontSize (FONT_SIZE_STRINGS[DEFAULT_FONT_IDX]);
			}

		public int getTextSize () { return (fontSize); }
		};

		controlResizer = new ResizeableText ()
		{
		// A non-numeric label is logged and the message font is left unchanged.
		public void setTextSize (String size)
			{
			try
				{
				int val = Integer.parseInt (size);
				Font f = message.getFont ();
				Font f2 = f.deriveFont (f.getStyle (), val);
				message.setFont (f2);
				message.repaint ();
				if (DirectMsgDebug.FONT.show ()) Debug.message (this, "setTextSize",
																new StringBuffer ().append ("Changed message font: ").append (f).append (" => ").append (f2).toString ());
				}
			catch (Throwable t)
				{
				Debug.exception (this, "setTextSize", t, true, size);
				}
			}

		public void setDefaultTextSize ()
			{
			setTextSize (FONT_SIZE_STRINGS[DEFAULT_EDIT_IDX]);
			}

		public int getTextSize ()
			{
			return (message.getFont ().getSize ());
			}
		};

		// Alternates the auxiliary selector between its two icons; if it shows neither, the tick
		// does nothing.
		Runnable flasherAction = new Runnable ()
		{
		public void run ()
			{
			if (auxSelector.getIcon () == auxIcon)
				auxSelector.setIcon (auxAlarmIcon);
			else if (auxSelector.getIcon () == auxAlarmIcon)
				auxSelector.setIcon (auxIcon);
			}
		};
		// The timer is created idle; setUnseen starts it when unread messages exist and cancels it
		// when none remain.
		flasher = new LightweightTimer ((byte)2, flasherAction);

		// Complete UI construction.
		try
			{
			// A failure while building the UI is logged and construction continues with whatever
			// was built.
			jbInit ();
			}
		catch (Exception ex)
			{
			Debug.exception (this, "directMsgInit", ex, true);
			}

		if (DirectMsgDebug.FONT.show ()) Debug.message (this, "directMsgInit",
														new StringBuffer ().append ("message.font=").append (message.getFont ()).append
																("\nconversation.font=").append (conversation.getFont ()).append
																("\nnormalStyle=").append (normalStyle).append (" #").append (normalStyleSize)
																.append ("\nbean.font=").append (getFont ()).toString ());
		}

	private void jbInit ()
		throws Exception
		{
		timeIcon = i18n.getIcon ("DirectMsgBean.timeIcon");
		checkMarkIcon = i18n.getIcon ("DirectMsgModule.checkIcon");
		blankIcon = i18n.getIcon ("DirectMsgModule.blankIcon");

		setLayout (directMsgLayout);
		conversation.setEditable (false);
		conversation.setMargin (new Insets (1, 0, 1, 0));
		conversation.setToolTipText (i18n.getString ("DirectMsgBean.conversationTip"));
		Document doc = new TextParserStyledDocument ();
		doc.putProperty ("i18n", Boolean.TRUE);
		conversation.setDocument (doc);
		AccessibilityUtils.initComponent (conversation);
		send.setEnabled (false);
		send.setText (i18n.getString ("DirectMsgBean.send"));
		send.setToolTipText (i18n.getString ("DirectMsgBean.sendTip"));
		// Under look-and-feel code 502 the Send button uses that look's icon button type.
		if (Platform.getLAF () == 502)
			send.putClientProperty ("JButton.buttonType", "icon");
		send.addFocusListener (focusTracker);
		Dimension ps = send.getPreferredSize ();
		// Widens the Send button to at least 55 pixels while keeping its height.
		if (ps.width < 55)
			send.setPreferredSize (new Dimension (55, ps.height));

		send.addActionListener (new ActionListener ()
		{
		public void actionPerformed (ActionEvent e)
			{
			send_actionPerformed (e);
			}
		});

		this.setMinimumSize (new Dimension (225, 200));
		this.setPreferredSize (new Dimension (225, 200));
		sendToPanel.setLayout (sendToLayout);
		message.setLineWrap (true);
		message.setWrapStyleWord (true);
		message.setEnabled (true);
		message.setMargin (new Insets (1, 3, 1, 3));
		message.setToolTipText (i18n.getString ("DirectMsgBean.enterMsgTip"));
		message.addFocusListener (focusTracker);
		// Installs the length-limited document; its truncation triggers flashMessageBkg.
		message.setDocument (new FixedDocument (this, MAX_MESSAGE_LENGTH));
		AccessibilityUtils.initComponent (message);

		// Clears the forward (0) and backward (1) focus traversal key sets through reflection so
		// the code still loads where the method is absent; a null set makes the area inherit the
		// keys from its container. Any failure is ignored.
		if (Platform.checkJavaVersion ("1.4+"))
			{
			try
				{
				Method setFocusTraversalKeysMethod = message.getClass ().getMethod
						("setFocusTraversalKeys", new Class[]{ Integer.TYPE, Set.class });
				final int FORWARD_TRAVERSAL_KEYS = 0;
				final int BACKWARD_TRAVERSAL_KEYS = 1;
				setFocusTraversalKeysMethod.invoke (message, new Object[]{ new Integer (FORWARD_TRAVERSAL_KEYS), null });
				setFocusTraversalKeysMethod.invoke (message, new Object[]{ new Integer (BACKWARD_TRAVERSAL_KEYS), null });
				}
			catch (Exception ex)
				{ }
			}

		// Enter in the message area sends to the selected recipient instead of inserting a
		// newline; the area's own keymap still handles all other keys.
		messageMap = JTextComponent.addKeymap (null, message.getKeymap ());
		sendMessageAction = new AbstractAction ("sendMessageAction")
		{
		public void actionPerformed (ActionEvent e)
			{
			String toRecip = (String)sendTo.getSelectedItem ();
			send (toRecip, message.getText (), announce.isSelected ());
			}
		};
		messageMap.addActionForKeyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0), sendMessageAction);

		message.setKeymap (messageMap);
		// Typing or pressing a key updates the directMessagingActive property through checkActive;
		// typing also pulls focus into the message area.
		message.addKeyListener
				(new KeyListener ()
				 {
			public void keyTyped (KeyEvent e)
				{
				message_keyTyped (e);
				}

			public void keyPressed (KeyEvent e)
				{
				message_keyPressed (e);
				}

			public void keyReleased (KeyEvent e)
				{ }
				});

		// Conversation context menu with bigger, smaller, restore-default and size entries bound
		// to conversationResizer; the hyperlink handler is added separately for mouse motion and
		// clicks.
		conversationFontMenu = new CPopupMenu ();
		conversationFontMenu.add (makeBiggerItem (conversationResizer));
		conversationFontMenu.add (makeSmallerItem (conversationResizer));
		conversationFontMenu.add (makeRestoreDefaultItem (conversationResizer));
		conversationFontMenu.add (makeSizeMenu (conversationResizer));
		conversation.addMouseListener (new PopupGestureHandler (conversationFontMenu));
		HyperlinkMouseHandler mouseHandler = new HyperlinkMouseHandler ();
		conversation.addMouseMotionListener (mouseHandler);
		conversation.addMouseListener (mouseHandler);

		JMenuItem controlCutItem = new JMenuItem (i18n.getString ("DirectMsgBean.cutContextMenuItem"));
		JMenuItem controlCopyItem = new JMenuItem (i18n.getString ("DirectMsgBean.copyContextMenuItem"));
		JMenuItem controlPasteItem = new JMenuItem (i18n.getString ("DirectMsgBean.pasteContextMenuItem"));

		// Accelerators use the platform's menu shortcut modifier so the menu shows the usual cut,
		// copy and paste keys.
		int accelMask = Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ();
		controlCutItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_X, accelMask));
		controlCutItem.addActionListener (new ActionListener ()
		{
		public void actionPerformed (ActionEvent ev)
			{
			message.cut ();
			}
		});

		controlCopyItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_C, accelMask));
		controlCopyItem.addActionListener (new ActionListener ()
		{
		public void actionPerformed (ActionEvent ev)
			{
			message.copy ();
			}
		});

		controlPasteItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_V, accelMask));
		controlPasteItem.addActionListener (new ActionListener ()
		{
		public void actionPerformed (ActionEvent ev)
			{
			message.paste ();
			}
		});

		controlContextMenu = new CPopupMenu ();
		controlContextMenu.add (controlCutItem);
		controlContextMenu.add (controlCopyItem);
		controlContextMenu.add (controlPasteItem);
		controlContextMenu.addSeparator ();
		controlContextMenu.add (makeBiggerItem (controlResizer));
		controlContextMenu.add (makeSmallerItem (controlResizer));
		controlContextMenu.add (makeRestoreDefaultItem (controlResizer));
		controlContextMenu.add (makeSizeMenu (controlResizer));

		controlContextMenu.addPopupMenuListener (new PopupMenuListener ()
		{
		public void popupMenuCanceled (PopupMenuEvent pme)
			{ }

		public void popupMenuWillBecomeInvisible (PopupMenuEvent pme)
			{ }

		// Cut and copy are enabled only when text is selected, paste only when the clipboard holds
		// a string; any clipboard error disables paste.
		public void popupMenuWillBecomeVisible (PopupMenuEvent pme)
			{
			boolean canPaste = false;
			try
				{
				Toolkit tk = Toolkit.getDefaultToolkit ();
				Transferable tr = tk.getSystemClipboard ().getContents (null);
				if (tr != null)
					canPaste = tr.isDataFlavorSupported (DataFlavor.stringFlavor);
				}
			catch (Throwable t)
				{
				canPaste = false;
				}

			boolean canCopyOrCut = false;
			if (message != null)
				canCopyOrCut = message.getSelectedText () != null;

			controlCutItem.setEnabled (canCopyOrCut);
			controlCopyItem.setEnabled (canCopyOrCut);
			controlPasteItem.setEnabled (canPaste);
			}
		});

		message.addMouseListener (new PopupGestureHandler (controlContextMenu));

		toLabel.setText (new StringBuffer ().append (" ").append (i18n.getString
				("DirectMsgBean.toLabel")).append (" ").toString ());
		toLabel.setLabelFor (sendTo);
		msgScroll.setPreferredSize (new Dimension (388, 24));
		Border brdr = msgScroll.getBorder ();
		// Under look-and-feel code 502, known scroll borders are replaced by compensating border
		// classes loaded reflectively by name, wrapped in a two-pixel empty border. Any failure
		// keeps the original border.
		if (Platform.getLAF () == 502)
			{
			try
				{
				// On the Mac, substitute a compensating border that is repainted
				// when the focus changes.
				Class correctedBorder = null;
				String clssName = brdr.getClass ().getName ();
				if (clssName.equals ("apple.laf.AquaScrollListBorder"))
					correctedBorder = Class.forName ("com.dormelio.gui.macosx.CAquaScrollListBorder");
				else if (clssName.equals ("apple.laf.CUIAquaScrollRegionBorder"))
					correctedBorder = Class.forName ("com.dormelio.gui.macosx.CAquaScrollRegionBorder");

				if (correctedBorder != null)
					{
					msgScroll.setBackground (null);
					msgScroll.setBorder (BorderFactory.createCompoundBorder
							(BorderFactory.createEmptyBorder (2, 2, 2, 2),
							 (Border)correctedBorder.newInstance ()));
					// The substituted border is repainted whenever the message area gains or loses
					// focus.
					message.addFocusListener (new FocusListener ()
					{
					public void focusGained (FocusEvent e)
						{
						msgScroll.repaint ();
						}

					public void focusLost (FocusEvent e)
						{
						msgScroll.repaint ();
						}
					});
					}
				}
			catch (Throwable th)
				{
				}
			}

		// Disabled until updateState finds the floor granted.
		sendTo.setEnabled (false);
		sendTo.setMaximumRowCount (5);
		sendTo.setToolTipText (i18n.getString ("DirectMsgBean.toTip"));
		sendTo.addFocusListener (focusTracker);
		// Hidden until updateState finds this client is the chair.
		announce.setVisible (false);
		announce.setIcon (i18n.getIcon ("DirectMsgBean.announceIcon"));
		announce.setPreferredSize (new Dimension (20, 20));
		announce.setMinimumSize (new Dimension (20, 20));
		announce.setMaximumSize (new Dimension (20, 20));
		announce.setToolTipText (i18n.getString ("DirectMsgBean.announceTip"));
		announce.setBorderPainted (false);
		RollOverBehavior.install (announce, false);
		announce.setFocusable (true);
		// Shown by propertyChange when directMessagingMonitored becomes true.
		eyeball.setVisible (false);
		eyeball.setIcon (i18n.getIcon ("DirectMsgBean.eyeballIcon"));
		eyeball.setPreferredSize (new Dimension (20, 20));
		eyeball.setToolTipText (i18n.getString ("DirectMsgBean.eyeballTipOffline"));
		filterPanel.setLayout (filterLayout);
		filterLabel.setText (i18n.getString ("DirectMsgBean.filterLabel"));
		filterLabel.setLabelFor (filterSelector);
		// The order ALL, PUBLIC, PRIVATE matches the initial nFixedFilters of 3.
		filterSelector.addItem (ALL);
		filterSelector.addItem (PUBLIC);
		filterSelector.addItem (PRIVATE);
		filterSelector.setToolTipText (i18n.getString ("DirectMsgBean.filterTip"));
		filterSelector.setMaximumSize (new Dimension (32767, 25));
		filterSelector.setSelectedItem (ALL);
		filterSelector.addItemListener (new ItemListener ()
		{
		public void itemStateChanged (ItemEvent e)
			{
			filterSelector_itemStateChanged (e);
			}
		});
		showTimes.setIcon (timeIcon);
		showTimes.setPreferredSize (new Dimension (20, 20));
		showTimes.setToolTipText (i18n.getString ("DirectMsgBean.timeTip"));
		showTimes.addItemListener (new ItemListener ()
		{
		public void itemStateChanged (ItemEvent e)
			{
			showTimes_itemStateChanged (e);
			}
		});
		RollOverBehavior.install (showTimes, false);
		showTimes.setFocusable (true);

		controlPanel.setLayout (controlLayout);
		controlPanel.add (msgPanel, BorderLayout.CENTER);
		controlPanel.add (sendToPanel, BorderLayout.SOUTH);
		lowerPanel.add (controlPanel, BorderLayout.CENTER);
		msgPanel.setLayout (msgLayout);
		msgPanel.add (msgScroll, BorderLayout.CENTER);
		msgScroll.getViewport ().setView (message);
		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		// Under look-and-feel code 502 with an OS version check that fails, the Send button is
		// wrapped in a panel with a negative top inset.
		if (Platform.getLAF () == 502 && !Platform.checkOSVersion (202, "10.5+"))
			{
			JPanel sendPanel = new JPanel (new BorderLayout (0, 0));
			sendPanel.add (send, BorderLayout.CENTER);
			sendPanel.setBorder (BorderFactory.createEmptyBorder (-4, 0, 0, 0));
			sendToPanel.add (sendPanel, gbc);
			}
		else
			sendToPanel.add (send, gbc);
		gbc.gridx = 1;
		gbc.weightx = 0.0;
		sendToPanel.add (toLabel, gbc);
		gbc.gridx = 2;
		// The large weight gives the recipient selector all extra width; the other cells keep
		// their preferred width.
		gbc.weightx = 100.0;
		sendToPanel.add (sendTo, gbc);
		gbc.gridx = 3;
		gbc.weightx = 0.0;
		gbc.insets.left = 5;
		sendToPanel.add (announce, gbc);
		gbc.gridx = 4;
		gbc.weightx = 0.0;
		gbc.insets.left = 5;
		sendToPanel.add (eyeball, gbc);
		commonPanel.add (conversationScroller, BorderLayout.CENTER);
		commonPanel.add (filterPanel, BorderLayout.NORTH);
		upperPanel.add (commonPanel, BorderLayout.CENTER);
		gbc = new GridBagConstraints ();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.insets.left = 0;
		filterPanel.add (filterLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 100.0;
		gbc.insets.left = 5;
		filterPanel.add (filterSelector, gbc);
		gbc.gridx = 2;
		gbc.weightx = 0.0;
		gbc.insets.left = 5;
		filterPanel.add (showTimes, gbc);
		viewport = conversationScroller.getViewport ();
		viewport.setView (conversation);
		conversationScroller.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		brdr = conversationScroller.getBorder ();

		// Viewport changes are handled later on the Swing thread so layout has finished; an empty
		// view rectangle is skipped.
		viewport.addChangeListener
				(new ChangeListener ()
				 {
			Runnable runner = new Runnable ()
			{
			public void run ()
				{
				Rectangle curViewRect = viewport.getViewRect ();
				if (curViewRect.isEmpty ()) return;
				// A change in view size keeps the same text in view through updateScrollPosition.
				if (curViewRect.width != viewRect.width || curViewRect.height != viewRect.height)
					{
					updateScrollPosition ();
					}
				else if (curViewRect.x != viewRect.x || curViewRect.y != viewRect.y)
					{
					// A pure move means the user scrolled, so the visible text offsets are
					// recomputed from the view's top-left and bottom-right corners and the
					// rectangle is remembered.
					try
						{
						Point pt = curViewRect.getLocation ();
						int pos0 = conversation.viewToModel (pt);
						pt.x += curViewRect.width;
						pt.y += curViewRect.height;
						int pos1 = conversation.viewToModel (pt);
						if (pos0 >= 0 && pos1 >= pos0)
							{
							viewTextStart = pos0;
							viewTextEnd = pos1;
							}

						if (DirectMsgDebug.SCROLL.show ()) Debug.message (this, "run (for DirectMsgBean Viewport ChangeListener)",
																		  new StringBuffer ().append ("Viewport moved: ").append (curViewRect).append
																				  (" text=").append (viewTextStart).append ("..").append (viewTextEnd)
																				  .toString ());

						viewRect = curViewRect;
						}
					catch (Throwable ignored)
						{
						}
					}
				}
			};

			public void stateChanged (ChangeEvent ev)
				{
				Debug.swingInvokeLater (runner);
				}
				});

		if (Platform.getLAF () == 502)
			{
			try
				{
				// On the Mac, substitute a compensating border that is repainted
				// when the focus changes.
				Class correctedBorder = null;
				String clssName = brdr.getClass ().getName ();
				if (clssName.equals ("apple.laf.AquaScrollListBorder"))
					correctedBorder = Class.forName ("com.dormelio.gui.macosx.CAquaScrollListBorder");
				else if (clssName.equals ("apple.laf.CUIAquaScrollRegionBorder"))
					correctedBorder = Class.forName ("com.dormelio.gui.macosx.CAquaScrollRegionBorder");

				if (correctedBorder != null)
					{
					conversationScroller.setBackground (null);
					conversationScroller.setBorder (BorderFactory.createCompoundBorder
							(BorderFactory.createEmptyBorder (2, 2, 2, 2),
							 (Border)correctedBorder.newInstance ()));
					conversation.addFocusListener (new FocusListener ()
					{
					public void focusGained (FocusEvent e)
						{
						conversationScroller.repaint ();
						}

					public void focusLost (FocusEvent e)
						{
						conversationScroller.repaint ();
						}
					});
					}
				}
			catch (Throwable th)
				{
				}
			}
		// The recipient selector starts on TO_CHAIRS.
		model.setSelectedItem (model.TO_CHAIRS);
		add (splitter, BorderLayout.CENTER);
		splitter.setBorder (BorderFactory.createEmptyBorder ());
		// Installed explicitly here and kept by the updateUI override on look-and-feel changes.
		splitter.setUI (new SplitterUI ());
		if (Platform.getLAF () == 502)
			splitter.setDividerSize (3);
		else
			splitter.setDividerSize (7);
		// A weight of 1.0 gives all extra height to the upper panel, so the conversation grows and
		// the input area keeps its size.
		splitter.setResizeWeight (1.0);

		auxSelector.setSelected (false);
		auxSelector.setToolTipText (i18n.getString ("DirectMsgBean.auxSelectorHiddenTip"));
		auxSelector.setIcon (auxIcon);
		// The selector's text shows the unread count, starting at 0.
		auxSelector.setText (new StringBuffer ().append ("").append (nUnseen).toString ());
		if (Platform.checkJavaVersion ("1.4+"))
			{
			try
				{
				// Removes the gap between icon and count through reflection so it still loads
				// where the method is absent.
				Method setGap = auxSelector.getClass ().getMethod ("setIconTextGap", new Class[]{ Integer.TYPE });
				setGap.invoke (auxSelector, new Object[]{ new Integer (0) });
				}
			catch (Throwable ignored)
				{ }
			}
		auxSelector.addChangeListener (new ChangeListener ()
		{
		// Does nothing without a module or an auxiliary controller. Selecting it moves the panel
		// out of the bean only when the controller is already showing and then hands commonPanel
		// over; deselecting removes it from the controller.
		public void stateChanged (ChangeEvent ev)
			{
			if (module == null) return;
			AuxiliaryControllerAPI auxapi = (AuxiliaryControllerAPI)Imps.findBest (AuxiliaryControllerAPI.class);
			if (auxapi == null) return;

			if (auxSelector.isSelected ())
				{
				if (auxapi.isAuxiliaryShowing ()) showInAuxCon ();
				auxapi.setAuxiliaryContent (module, commonPanel);
				auxSelector.setToolTipText (i18n.getString ("DirectMsgBean.auxSelectorShownTip"));
				}
			else
				{
				auxapi.removeAuxiliaryContent (module, commonPanel);
				auxSelector.setToolTipText (i18n.getString ("DirectMsgBean.auxSelectorHiddenTip"));
				}
			}
		});
		}

	/**
	 * Handle incoming channel data: direct messages and join notices.
	 */
	public void onChannelData (ChannelDataEvent e)
		{
		// Refreshes localTimebase on every data event so channelStateChanged can estimate the time
		// later.
		DataInputStream stream = e.read ();
		localTimebase = System.currentTimeMillis () - client.getConnectedMillis ();
		try
			{
			MsgInfo mi = null;

			switch (e.getCommand ())
				{
				case 1:
					// Command 1 is a chat message: it is decoded, stamped from timebase, appended
					// to the list and counted as unread; it is drawn later on the Swing thread.
					DirectMessage msg = DirectMsgProtocol.decode (stream, clients);
					msg.setTimestamp (new Date (timebase + client.getConnectedMillis ()));
					Debug.lockEnter (this, "onChannelData", "chatLock", chatLock);
					synchronized (chatLock)
						{
						mi = new MsgInfo (msg, messages);
						messages.add (mi);
						// Every received message starts unread; append and updateUnseen lower the
						// count once it is displayed while the panel is showing.
						nUnseen++;
						}
					Debug.lockLeave (this, "onChannelData", "chatLock", chatLock);
					Debug.swingInvokeLater (new ChannelDataUI (mi));
					break;
				case 2:
					// Command 2 is a join notice carrying a time; that time resets timebase so
					// later message timestamps line up with it.
					long msgTime = stream.readLong ();
					timebase = msgTime - client.getConnectedMillis ();
					Date date = new Date (msgTime);
					String joinMsg = i18n.getString ("DirectMsgBean.joinMsg", joinDateFormat.format (date),
													 joinTimeFormat.format (date));
					mi = new MsgInfo (joinMsg, messages);
					Debug.lockEnter (this, "onChannelData", "chatLock", chatLock);
					synchronized (chatLock)
						{
						messages.add (mi);
						}
					Debug.lockLeave (this, "onChannelData", "chatLock", chatLock);
					if (attendeeServer != null)
						{
						attendeeServer.setTime (msgTime);
						// The notice is also sent to the attendee service with address -2, after
						// setTime has given it the join time.
						attendeeServer.setText ((short)-2, joinMsg);
						}
					Debug.swingInvokeLater (new ChannelDataUI (mi));
					break;
				default:
					break;
				}
			// Other commands are ignored; the stream is closed only when no IOException occurs.
			stream.close ();
			}
		catch (IOException ex)
			{
			Debug.exception (this, "onChannelData", ex, true);
			}
		}

	/**
	 * Posts an announcement through the module with a header of sender name and message time
	 * followed by the text; module must already be set.
	 */
	private void displayAnnouncement (DirectMessage message)
		{
		String hdr = i18n.getString ("DirectMsgBean.announceMessage",
									 message.getOriginator ().getName (),
									 msgTimeFormat.format (message.getTimestamp ()));
		module.postAnnouncement (new StringBuffer ().append (hdr).append ("\n").append (message.getText ()).toString ());
		}

	/**
	 * Add the name of the given address to the filter drop-down selector
	 * if it is not already there.
	 */
	void checkFilter (Address addr)
		{
		// Inserts the name after the fixed entries in sorted order; names already present are
		// skipped.
		insertName (filterSelector, nFixedFilters, addr.getName());
		}

	/**
	 * Update the message unseen status, for when the module becomes visible.
	 */
	boolean updateUnseen ()
		{
		// Recounts unread messages: displayed messages become seen while either panel is showing,
		// then every message still unseen is counted. Returns true only when the count changed, so
		// the caller knows to refresh the indicator.
		boolean result = false;
		int counter = 0;

		Debug.lockEnter (this, "setUnseen", "chatLock", chatLock);
		synchronized (chatLock)
			{
			Iterator i = messages.iterator ();
			while (i.hasNext ())
				{
				MsgInfo mi = (MsgInfo)i.next ();
				if (mi.msg == null) continue;
				// Only messages marked included by append can become seen here, so filtered-out
				// messages stay unread.
				if (mi.msg.isIncluded () && (isBeanShowing || isAuxShowing))
					mi.msg.setSeen (true);
				if (!mi.msg.isSeen ()) counter++;
				}
			if (nUnseen != counter)
				{
				nUnseen = counter;
				result = true;
				}
			}
		Debug.lockLeave (this, "setUnseen", "chatLock", chatLock);
		return (result);
		}

	/**
	 * Show the unseen message status on the filter selector and the
	 * auxiliary controller selector.
	 */
	void setUnseen ()
		{
		// The original background is captured once, before the first red flag is set.
		if (filterRestore == null)
			filterRestore = filterSelector.getBackground ();

		int unseenCount = -1;

		// append calls this while already holding chatLock; Java monitors are reentrant, so the
		// nested lock does not block.
		Debug.lockEnter (this, "setUnseen", "chatLock", chatLock);
		synchronized (chatLock)
			{
			unseenCount = nUnseen;
			}
		Debug.lockLeave (this, "setUnseen", "chatLock", chatLock);
		// Any unread message paints the filter selector red and starts the icon flasher; zero
		// stops it, restores the colour and resets the icon on the Swing thread.
		if (unseenCount > 0)
			{
			filterSelector.setBackground (unseenFlagBkg);
			flasher.scheduleEvery (1000);
			}
		else
			{
			flasher.cancel ();
			filterSelector.setBackground (filterRestore);
			Debug.swingInvokeLater (new Runnable ()
			{
			public void run ()
				{
					auxSelector.setIcon (auxIcon);
				}
			});
			}

		auxSelector.setText (new StringBuffer ().append ("").append (unseenCount).toString ());
		}

	private void fireChannelDataEvent (DirectMessage msg)
		{
		// Encodes one event per recipient and fires it, then delivers a local copy unless this
		// client was itself a recipient, and finally may send a transcript copy to address 0.
		Iterator i = msg.getRecipients ().iterator ();
		boolean copySelf = true;
		boolean sentToServer = false;

		while (i.hasNext ())
			{
			Address addr = (Address)i.next ();
			ChannelDataEvent e = null;

			// Address type 5 goes to address -2 and sets sentToServer; type 4 goes to -4 and sets
			// it only when this client's group ID is 0.
			if (addr.getType () == 5)
				{
				e = ChannelDataEvent.getInstance (this, (short)-2, (byte)1);
				sentToServer = true;
				}
			else if (addr.getType () == 4)
				{
				e = ChannelDataEvent.getInstance (this, (short)-4, (byte)1);
				if (client.getGroupID () == 0) sentToServer = true;
				}
			else
				{
				// Other recipients are looked up by visible name and skipped when not found;
				// finding this client clears copySelf because the channel delivers that copy.
				ClientInfo ci = clients.getVisible (addr.getName ());
				if (ci != null)
					{
					e = ChannelDataEvent.getInstance (this, ci.getAddress (), (byte)1);
					if (ci == clients.getMyClient ())
						copySelf = false;
					}
				}

			if (e != null)
				{
				try
					{
					DataOutputStream stream = e.write ();
					DirectMsgProtocol.encode (stream, clients, msg);
					stream.close ();
					}
				catch (IOException ex)
					{
					e.dispose ();
					Debug.exception (this, "fireChannelDataEvent", ex, true);
					// An encoding failure disposes the event and stops the whole send, including
					// the local copy and the transcript.
					return;
					}
				fireChannelData (e);
				}
			}

		// The sender's own copy is encoded and passed straight into onChannelData, so the sender's
		// message is drawn the same way as received ones.
		if (copySelf)
			{
			ChannelDataEvent e = ChannelDataEvent.getInstance (this, client.getAddress (), (byte)1);
			try
				{
				DataOutputStream stream = e.write ();
				DirectMsgProtocol.encode (stream, clients, msg);
				stream.close ();
				onChannelData (e);
				e.dispose (); // no longer needed
				}
			catch (IOException ex)
				{
				Debug.exception (this, "fireChannelDataEvent", ex, true);
				}
			}

		// The transcript copy goes to address 0 only when directMessagingTranscript is set and no
		// event set sentToServer.
		if (!sentToServer && clients.getProperty ("directMessagingTranscript", false))
			{
			ChannelDataEvent e = ChannelDataEvent.getInstance (this, (short)0, (byte)1);
			try
				{
				DataOutputStream stream = e.write ();
				DirectMsgProtocol.encode (stream, clients, msg);
				stream.close ();
				fireChannelData (e);
				}
			catch (IOException ex)
				{
				Debug.exception (this, "fireChannelDataEvent", ex, true);
				}
			}
		}

	private void append (DirectMessage msg)
		{
		// Draws the message and then keeps the view following the tail.
		append (msg, true);
		}

	/**
	 * Append a message to the message display part of the conversation area.
	 */
	private void append (DirectMessage msg, boolean updateScrollPos)
		{
		// Draws one message after a separator: optional time line, header and body, all indented.
		// Marking it included and seen happens under chatLock before any document change.
		Document doc = conversation.getDocument ();
		String body = msg.getText ();
		Address from = msg.getOriginator ();
		Address me = msg.getMyRecipient ();
		StringBuffer hdr = new StringBuffer ();
		boolean priv = msg.isPrivate ();
		boolean monitor = false;
		Chair chair = ChairProtocol.getChair (client);
		MutableAttributeSet hStyle, tStyle;

		Debug.lockEnter (this, "append", "chatLock", chatLock);
		synchronized (chatLock)
			{
			// Included marks it as drawn; if unread and the panel is showing it becomes seen and
			// the count drops, never below zero.
			msg.setIncluded (true);
			if (!msg.isSeen ())
				{
				if (isBeanShowing || isAuxShowing)
					{
					msg.setSeen (true);
					if (nUnseen > 0) nUnseen--;
					}
				setUnseen ();
				}
			}
		Debug.lockLeave (this, "append", "chatLock", chatLock);

		boolean fromMe = from.isMe ();
		// A monitored copy is one addressed to this client with address type 6 and not sent by
		// this client.
		monitor = me != null && !fromMe && me.getType () == 6;
		String timestamp = null;
		if (showTimes.isSelected ())
			timestamp = new StringBuffer ().append (msgTimeFormat.format (msg.getTimestamp ())).append ("\n").toString ();

		// A chair is shown by role, with the name added when more than one chair exists; this
		// client is shown as the localized "me"; others by name. Private messages use the blue
		// variant of each style.
		if (from.isChair ())
			{
			if (priv)
				hStyle = pChairStyle;
			else
				hStyle = chairStyle;
			hdr.append (from.getRole ());
			// Example: with two chairs, a chair named Ann with role Host is shown as "Host (Ann)".
			if (chair.getCount () > 1)
				{
				hdr.append (" (");
				hdr.append (from.getName ());
				hdr.append (")");
				}
			}
		else if (fromMe)
			{
			if (priv)
				hStyle = pSelfStyle;
			else
				hStyle = selfStyle;
			hdr.append (i18n.getString ("DirectMsgBean.me"));
			}
		else
			{
			if (priv)
				hStyle = pNormalStyle;
			else
				hStyle = normalStyle;
			hdr.append (from.getName ());
			}
		// Private headers list every type-3 recipient; the list is omitted for a plain one-to-one
		// message to this client. Ann writing privately to Bob and Cy appears to Bob as "Ann to
		// Bob, Cy: ".
		if (priv)
			{
			Iterator i = msg.getRecipients ().iterator ();
			int count = 0;
			StringBuffer recipients = new StringBuffer ();
			while (i.hasNext ())
				{
				Address addr = (Address)i.next ();
				if (addr.getType () == 3)
					{
					count++;
					if (count > 1) recipients.append (", ");
					recipients.append (addr.getName ());
					}
				}
			if (count <= 1 && !monitor && me != null)
				{
				hdr.append (": ");
				}
			else
				{
				hdr.append (" to ");
				hdr.append (recipients.toString ());
				hdr.append (": ");
				}
			}
		else
			hdr.append (": ");
		// Body style precedence: announcement, then monitored copy, then private, then normal.
		if (msg.isAnnouncement ())
			tStyle = announceStyle;
		else if (monitor)
			tStyle = pMonitorStyle;
		else if (priv)
			tStyle = pNormalStyle;
		else
			tStyle = normalStyle;

		try
			{
			// The current view rectangle is saved before inserting so later scroll handling
			// compares against it.
			viewRect = viewport.getViewRect ();

			int endOfLastMsg = doc.getLength ();
			// Every message, including the first in an empty document, is preceded by a separator
			// line.
			doc.insertString (endOfLastMsg, "\n---------------------\n", sepStyle);

			int st = doc.getLength ();
			if (timestamp != null) doc.insertString (doc.getLength (), timestamp, timeStyle);
			doc.insertString (doc.getLength (), hdr.toString (), hStyle);
			doc.insertString (doc.getLength (), new StringBuffer ().append (body).append ("\n").toString (), tStyle);
			int en = doc.getLength ();
			if (doc instanceof StyledDocument)
				((StyledDocument)doc).setParagraphAttributes (st, en - st, indentStyle, false);

			// If the visible text ended at the old document end, the view was at the tail and now
			// follows the new text; with a 500-character document and viewTextEnd 500, a
			// 60-character message moves it to 560.
			if (updateScrollPos)
				{
				// Keep following the end of the conversation if it was in view.
				if (viewTextEnd == endOfLastMsg)
					viewTextEnd = en;
				final Runnable r = new Runnable ()
				{
				public void run ()
					{
					updateScrollPosition ();
					}
				};
				// refilter passes false and schedules its own scrolling after the rebuild.
				Debug.swingInvokeOnEventThread (r);
				}
			}
		catch (Exception ex)
			{
			Debug.exception (this, "append", ex, true);
			}
		}

	/**
	 * Clear and reset the display.
	 */
	public void reset ()
		{
		// Clears every stored entry and schedules a rebuild, which leaves the conversation empty.
		synchronized (chatLock)
			{
			messages.clear ();
			}
		refilter (null);
		}

	/**
	 * Track the channel state: mark chat as active when connected, and post
	 * an exit notice when the channel goes away.
	 */
	public void channelStateChanged (ChannelEvent e)
		{
		// Estimates the current time as timebase plus the connected milliseconds recovered from
		// localTimebase; with timebase 999,500 and 3,000 ms elapsed since connecting, the notice
		// shows 1,002,500.
		Date date = new Date (timebase + (System.currentTimeMillis () - localTimebase));
		String exitMsg = i18n.getString ("DirectMsgBean.exitMsg", joinDateFormat.format (date),
										 joinTimeFormat.format (date));

		switch (e.getState ())
			{
			// State 2 adds an exit notice and marks the bean disconnected; the notice is drawn on
			// the Swing thread.
			case 2:
				MsgInfo mi = new MsgInfo (exitMsg, messages);
				Debug.lockEnter (this, "channelStateChanged", "chatLock", chatLock);
				synchronized (chatLock)
					{
					messages.add (mi);
					}
				Debug.lockLeave (this, "channelStateChanged", "chatLock", chatLock);
				connected = false;
				Debug.swingInvokeLater (new ChannelDataUI (mi));
				break;

			// State 1 marks the bean connected and publishes directMessagingChatActive on this
			// client so others can address it under TO_SELECTED.
			case 1:
				connected = true;
				ClientInfo me = clients.getMyClient ();
				if (me != null)
					{
					me.setProperty ("directMessagingChatActive", true);
					}
				break;

			default:
				break;
			}

		updateState ();
		}

	/**
	 * Insert the given name into the supplied combo box, asserting
	 * alphabetical order and consequently assuring that the selection
	 * will not move, and that duplicate entries will not be inserted.
	 */
	private void insertName (JComboBox box, int nFixed, String name)
		{
		// Binary search over the entries after the fixed ones using String.compareTo, which is
		// case-sensitive and orders by character code.
		int lo = nFixed;
		int hi = box.getItemCount () - 1;
		int sel = box.getSelectedIndex ();

		while (lo <= hi)
			{
			int mid = (lo + hi) >> 1;
			String entry = (String)box.getItemAt (mid);
			int cmp = entry.compareTo (name);

			// An existing equal entry stops the insert, so duplicates are never added.
			if (cmp == 0)
				return;     // already there
			else if (cmp > 0)
				hi = mid - 1;
			else // cmp < 0
				lo = mid + 1;
			}

		// Inserts at the search position and keeps the selection on the same entry; with ALL,
		// PUBLIC, PRIVATE, Bob, Dan and Dan selected at 4, inserting Cy lands at 4 and the
		// selection moves to 5.
		box.insertItemAt (name, lo);
		if (sel >= lo) sel++;
		box.setSelectedIndex (sel);
		}

	/**
	 * Process property changes in the user interface.
	 */
	public void propertyChange (PropertyChangeEvent e)
		{
		// Session-wide properties are handled by name; anything else is a per-client property,
		// registered for directMessagingFloor in setClient.
		String name = e.getPropertyName ();
		if (name.equals ("chair"))
			{
			updateState ();
			}
		else if (name.equals ("directMessagingMonitored"))
			{
			boolean monitored = clients.getProperty ("directMessagingMonitored", false);
			eyeball.setVisible (monitored);
			}
		else if (name.equals ("Label.moderators") || name.equals ("Label.session"))
			{
			updateLabels ();
			}
		else
			{
			// The property's owner is looked up from the event source; only this client's own
			// floor property changes enabled.
			short addr = clients.getPropertyOwner (e.getSource ());
			ClientInfo ci = clients.get (addr);

			if (GroupwareDebug.EVENTS.show ()) Debug.message(this, "propertyChange", e.toString ());
			
			if (ci == null) return;
			if (addr == client.getAddress ())
				{
				enabled = ci.getProperty ("directMessagingFloor", false);
				updateState ();
				}
			}
		}

	/**
	 * Handle participant selection changes.
	 */
	public void participantSelectionChanged (ParticipantSelectionEvent e)
		{
		// Type 1 adds the two selection filters after the fixed entries, type 2 removes them
		// again, and type 3 re-reads the selected names while a selection filter is active.
		switch (e.getType ())
			{
			case 1:
				selector = e.getParticipantSelector ();
				model.setExternalAllowed (true);
				filterSelector.insertItemAt (ALL_SELECTED, nFixedFilters++);
				filterSelector.insertItemAt (ANY_SELECTED, nFixedFilters++);
				break;

			case 2:
				selector = null;
				model.setExternalAllowed (false);
				filterSelector.removeItem (ALL_SELECTED);
				filterSelector.removeItem (ANY_SELECTED);
				nFixedFilters -= 2;
				break;

			case 3:
				if (trackingSelection)
					{
					ClientInfo users[] = selector.getSelectedParticipants ();
					filter.clearNames ();
					for (int i = 0; i < users.length; i++)
						filter.addName (users[i].getDisplayName ());
					// Re-filtering anchors on the entry holding the last visible character, so the
					// view returns to it after the rebuild.
					refilter (viewTextEnd >= 0 ? findMsg (viewTextEnd) : null);
					}
				break;
			}
		}

	/**
	 * Initiate a re-filtering operation.  This acquires the chat lock and
	 * then replaces the contents of the conversation display to show messages
	 * that match the current filter.  An optional message parameter may be
	 * provided to specify the message that should be scrolled into view.
	 */
	private void refilter (MsgInfo show)
		{
		// Class to perform the filter operation.
		class RefilterUI implements Runnable
			{
			/**
			 * Entry to bring back into view after the rebuild, or null to restore the saved
			 * offsets instead.
			 */
			MsgInfo show;

			/**
			 * Create the refiltering operation.
			 */
			public RefilterUI (MsgInfo show)
				{
				this.show = show;
				}

			/**
			 * When run in the UI thread, perform a filter operation and
			 * update the display.
			 */
			public void run ()
				{

				// Class to scroll a certain message into view.
				class ShowUI implements Runnable
					{
					MsgInfo show;

					/**
					 * Create the ShowUI for the specified message or join/exit
					 * information.
					 */
					public ShowUI (MsgInfo show)
						{
						this.show = show;
						}

					/**
					 * If the anchor is the last entry, the view is scrolled to the bottom and the
					 * visible offsets recorded; otherwise the anchor's rectangle positions the
					 * view.
					 */
					public void run ()
						{
						final Rectangle showRect = getMsgRect (show);
						final Rectangle visRect = viewport.getViewRect ();

						synchronized (chatLock)
							{
							if (messages.isEmpty ()) return;
							if (show == messages.get (messages.size () - 1))
								{
								Point pt = new Point (0, conversation.getHeight () - visRect.height);
								if (pt.y < 0) pt.y = 0;
								viewport.setViewPosition (pt);
								int pos0 = conversation.viewToModel (pt);
								pt.x += visRect.width;
								pt.y += visRect.height;
								int pos1 = conversation.viewToModel (pt);
								if (pos0 >= 0 && pos1 >= pos0)
									{
									viewTextStart = pos0;
									viewTextEnd = pos1;
									}

								return;
								}
							}

						if (showRect != null)
							{
							Point pt = new Point (0, showRect.y);
							if (showRect.height < visRect.height)
								{
								// A message shorter than the view moves the top down by half the
								// spare height; with a rectangle at 400 of height 40 and a
								// 200-pixel view, the top becomes 480.
								int dy = (visRect.height - showRect.height) / 2;
								pt.y += dy;
								}
							// The position is clamped so the view neither runs past the document's
							// height nor above its top.
							if (pt.y + visRect.height > conversation.getHeight ())
								pt.y = conversation.getHeight () - visRect.height;
							if (pt.y < 0) pt.y = 0;
							viewport.setViewPosition (pt);
							int pos0 = conversation.viewToModel (pt);
							pt.x += visRect.width;
							pt.y += visRect.height;
							int pos1 = conversation.viewToModel (pt);
							if (pos0 >= 0 && pos1 >= pos0)
								{
								viewTextStart = pos0;
								viewTextEnd = pos1;
								}
							}
						}
					}


				// The rebuild holds chatLock for the whole pass so no entry is added while offsets
				// are being reassigned.
				Debug.lockEnter (this, "refilter", "chatLock", chatLock);
				synchronized (chatLock)
					{
					Document doc = conversation.getDocument ();
					Iterator i = messages.iterator ();

					try
						{
						// The whole document is cleared and every entry redrawn in list order.
						doc.remove (0, doc.getLength ());
						}
					catch (BadLocationException ex)
						{
						Debug.exception (this, "refilter", ex, true);
						}

					while (i.hasNext ())
						{
						MsgInfo mi = (MsgInfo)i.next ();
						// Every entry's offsets are rewritten here, so findMsg stays valid for the
						// new document; a filtered-out message keeps an empty range and is marked
						// not included.
						mi.start = doc.getLength ();
						if (mi.txt != null)
							{
							try
								{
								if (doc.getLength () != 0) doc.insertString (doc.getLength (), "\n", sepStyle);
								int st = doc.getLength ();
								doc.insertString (doc.getLength (), mi.txt, eventStyle);
								int en = doc.getLength ();
								if (doc instanceof StyledDocument)
									((StyledDocument)doc).setParagraphAttributes (st, en - st, indentStyle, false);
								}
							catch (Exception ex)
								{
								Debug.exception (this, "channelStateChanged", ex, true);
								}
							}
						else if (filter.showMessage (mi.msg))
							append (mi.msg, false);
						else
							mi.msg.setIncluded (false);
						mi.finish = doc.getLength () - 1;
						}
					}
				Debug.lockLeave (this, "refilter", "chatLock", chatLock);

				// Scrolling is deferred again so it runs after the rebuilt text has been laid out.
				repaint ();

				if (show != null)
					Debug.swingInvokeLater (new ShowUI (show));
				else
					{
					Runnable r = new Runnable ()
					{
					public void run ()
						{
						updateScrollPosition ();
						}
					};
					Debug.swingInvokeLater (r);
					}
				}
			}

		// All document work is posted to the Swing thread, so refilter may be called from any
		// thread.
		Debug.swingInvokeLater (new RefilterUI (show));
		}

	/**
	 * Run on selections of the filter list by setting the message dispaly
	 * filter.
	 */
	void filterSelector_itemStateChanged (ItemEvent e)
		{
		// A combo box reports the deselected item and then the selected one, so setFilter runs for
		// both and the newly selected item is the one left in force.
		String selected = (String)e.getItem ();
		setFilter (selected);
		}

	/**
	 * Configure the message filter for the specified label.
	 * The actual label may be one of the standard ALL, PUBLIC, PRIVATE, ALL_SELECTED,
	 * or ANY_SELECTED labels; or a specific label other than these known fixed
	 * values, in which case it is taken to be the name of the particular user to match.
	 */
	void setFilter (String selected)
		{
		// Each call starts from a cleared name list with selection tracking off.
		trackingSelection = false;
		filter.clearNames ();

		// ALL, PUBLIC and PRIVATE differ only in scope and use mode 0 without names.
		if (selected.equals (ALL))
			{
			filter.setScope ((byte)3);
			filter.setMode ((byte)0);
			}
		else if (selected.equals (PUBLIC))
			{
			filter.setScope ((byte)1);
			filter.setMode ((byte)0);
			}
		else if (selected.equals (PRIVATE))
			{
			filter.setScope ((byte)2);
			filter.setMode ((byte)0);
			}
		else if (selected.equals (ALL_SELECTED))
			{
			// The selection entries exist only while a participant selector is present, so
			// selector is non-null whenever they can be chosen.
			filter.setScope ((byte)3);
			filter.setMode ((byte)2);

			ClientInfo users[] = selector.getSelectedParticipants ();
			for (int i = 0; i < users.length; i++)
				filter.addName (users[i].getDisplayName ());
			trackingSelection = true;
			}
		else if (selected.equals (ANY_SELECTED))
			{
			filter.setScope ((byte)3);
			filter.setMode ((byte)1);

			ClientInfo users[] = selector.getSelectedParticipants ();
			for (int i = 0; i < users.length; i++)
				filter.addName (users[i].getDisplayName ());
			trackingSelection = true;
			}
		else
			{
			// Any other string is a participant name added by checkFilter and filters on that
			// single name.
			filter.setScope ((byte)3);
			filter.setMode ((byte)1);
			filter.addName (selected);
			}

		refilter (viewTextEnd >= 0 ? findMsg (viewTextEnd) : null);
		}

	/**
	 * Send an URL to all participants.
	 */
	public void sendURL (String url)
		{
		// Sends to TO_ALL as an ordinary message, never an announcement.
		send (model.TO_ALL, url, false);
		}

	/**
	 * Send a message to the recipients named by the given item, with blind
	 * copies to the moderators when messaging is monitored.
	 */
	final void send (String item, String text, boolean announce)
		{
		DirectMessage msg = new DirectMessage ();
		Chair chair = ChairProtocol.getChair (clients);
		boolean monitored = clients.getProperty ("directMessagingMonitored", false);

		// A null text returns before the message area is cleared; any other text clears it first,
		// so a send that is refused later still empties the area.
		if (text == null) return;
		message.setText ("");
		checkActive ();
		// Whitespace-only text sends nothing, and text over MAX_MESSAGE_LENGTH is cut to that many
		// characters.
		text = text.trim ();
		if (text.equals ("")) return;
		if (text.length () > MAX_MESSAGE_LENGTH)
			text = text.substring (0, MAX_MESSAGE_LENGTH);

		ClientInfo me = clients.getMyClient ();
		if (me == null) return;
		msg.setFrom (me);
		msg.setText (text);
		msg.setAnnouncement (announce);

		// A null selection sends nothing; the error dialog appears only when attendeeServer is
		// set.
		if (item == null)
			{
			if(attendeeServer != null)
				{
				ModalDialog.showMessageDialogAsync (-1, getAppFrame (), i18n.getString ("DirectMsgBean.noSelection"),
													i18n.getString ("DirectMsgBean.cantSendTitle"), JOptionPane.ERROR_MESSAGE);
				}
			return;
			}
		else if (item.equals (model.TO_ALL_ROOMS))
			msg.addAllRooms ();
		else if (item.equals (model.TO_ALL))
			msg.addAll ();
		else if (item.equals (model.TO_CHAIRS))
			{
			// TO_CHAIRS needs at least one chair; otherwise nothing is sent, with a dialog only
			// when attendeeServer is set.
			if (chair.isEmpty ())
				{
				if(attendeeServer != null)
					{
					ModalDialog.showMessageDialogAsync (-1, getAppFrame (), i18n.getString ("DirectMsgBean.noModerator", model.TO_CHAIRS),
														i18n.getString ("DirectMsgBean.cantSendTitle"), JOptionPane.ERROR_MESSAGE);
					}
				return;
				}

			Iterator i = chair.iterator ();
			while (i.hasNext ())
				{
				ClientInfo ci = (ClientInfo)i.next ();
				if (ci != null) msg.addTo (ci);
				}
			}
		else if (item.equals (model.TO_SELECTED) && selector != null)
			{
			// TO_SELECTED needs at least one selected participant, and a dialog explains an empty
			// selection.
			ClientInfo to[] = selector.getSelectedParticipants ();
			if (to.length == 0)
				{
				ModalDialog.showMessageDialogAsync (-1, getAppFrame (), i18n.getString ("DirectMsgBean.noSelection"),
													i18n.getString ("DirectMsgBean.cantSendTitle"), JOptionPane.ERROR_MESSAGE);
				return;
				}
			for (int i = 0; i < to.length; i++)
				{
				Object channelOpenForClient = to[i].getProperty ("directMessagingChatActive");
				// A non-chair sender may not reach a non-chair participant in another group; the
				// whole send is refused.
				if (! chair.isMe () && ! chair.contains (to[i].getAddress ())
						&& to[i].getGroupID () != client.getGroupID ())
					{
					ModalDialog.showMessageDialogAsync (-1, getAppFrame (), i18n.getString ("DirectMsgBean.inaccessibleRecipient"),
														i18n.getString ("DirectMsgBean.cantSendTitle"), JOptionPane.ERROR_MESSAGE);
					return;
					}
				else if (channelOpenForClient == null || Boolean.FALSE.equals (channelOpenForClient))
					{
					// A participant without directMessagingChatActive refuses the send when it is
					// the only one selected and is skipped otherwise.
					if (to.length == 1)
						{
						ModalDialog.showMessageDialogAsync (-1, getAppFrame (), i18n.getString ("DirectMsgBean.cantSelectTeleconference"),
															i18n.getString ("DirectMsgBean.cantSendTitle"), JOptionPane.ERROR_MESSAGE);
						return;
						}
					}
				else // the recipient has the chat channel open
					{
					msg.addTo (to[i]);
					}
				}
			}
		else
			{
			// Any other item is a participant name; an unknown name adds no recipient.
			ClientInfo ci = clients.getVisible (item);
			if (ci != null)
				msg.addTo (ci);
			}

		// While messaging is monitored, every chair except the sender receives a blind copy.
		if (monitored)
			{
			Iterator i = chair.iterator ();
			while (i.hasNext ())
				{
				ClientInfo ci = (ClientInfo)i.next ();
				if (ci != me && ci != null) msg.addBCC (ci);
				}
			}

		fireChannelDataEvent (msg);
		// The announce toggle resets after each send, so announcing has to be chosen again each
		// time.
		this.announce.setSelected (false);
		}

	/**
	 * Handle a dynamic selection invalidation notification.  This is received
	 * from my combo box model, and it causes message text to be cleared to avoid
	 * confusion -- as might be caused by the selected chair losing its role.
	 */
	public void selectionInvalidated (SelectionInvalidationEvent e)
		{
		// If a selected item is no longer valid, clear the
		// message text to eliminate confusion.
		message.setText ("");
		// Clearing the text also turns off the typing indicator through checkActive.
		checkActive ();
		}

	/**
	 * When the (Send) button is pressed, send the contents of the message
	 * area to the recipients selected in the 'To:' drop-down.
	 */
	void send_actionPerformed (ActionEvent e)
		{
		// Sends the message area's text to the selected recipient with the current announce state.
		send ((String)sendTo.getSelectedItem (), message.getText (), announce.isSelected ());
		}

	/**
	 * Invoked to update the state of the user interface when something
	 * changes that might affect the ability to format or send messages.
	 * The update is performed on the Swing thread.
	 */
	private void updateState ()
		{
		Debug.swingInvokeLater (new Runnable ()
		{
		public void run ()
			{
			// Demoting means the announce button is still visible although this client is no
			// longer the chair.
			boolean demoting = false;
			if (clients != null)
				{
				Chair chair = ChairProtocol.getChair (clients);
				demoting = announce.isVisible () && !chair.isMe ();
				}
			// broadcast is true only when demoting or the selector is disabled and the message
			// area is empty; it is passed to the recipient model with enabled.
			boolean broadcast = false;
			if (demoting || !sendTo.isEnabled ())
				broadcast = message.getText () == null || message.getText ().length () == 0;
			// In playback every input is disabled: the selector also needs the floor and Send also
			// needs a connection.
			boolean playback = isPlayback ();
			model.setEnabled (enabled, broadcast);
			sendTo.setEnabled (enabled && !playback);
			send.setEnabled (connected && !playback);
			message.setEnabled (!playback);
			// Focus that was left on a now-disabled control is moved to the conversation.
			Component focusOwner = focusTracker.getFocusOwner ();
			if (focusOwner != null && !focusOwner.isEnabled ())
				{
				conversation.requestFocus ();
				}
			// The announce button is visible only to the chair, and hiding it clears its
			// selection.
			boolean vis = false;
			if (clients != null)
				{
				Chair chair = ChairProtocol.getChair (clients);
				vis = chair.isMe ();
				}
			announce.setVisible (vis);
			if (!vis)
				announce.setSelected (false);
			if (module != null)
				module.updateState (connected, playback);
			}
		});
		}

	/**
	 * Hook to force the focus to be shown as the message box when someone types.
	 */
	void message_keyTyped (KeyEvent e)
		{
		// Focus is first requested for the bean and then for the message area.
		if (!message.hasFocus ())
			{
			// Transfer the focus to the message box.
			requestFocus ();
			message.requestFocus ();
			}
		checkActive ();
		}

	/**
	 * Hook to update the activity status when a key is pressed in the message box.
	 */
	void message_keyPressed (KeyEvent e)
		{
		checkActive ();
		}

	/**
	 * Mark this client as actively typing a message while the message text
	 * area is not empty.  Done on the UI thread.
	 */
	private void checkActive ()
		{
		// Does nothing while disconnected; otherwise compares the area's text on the Swing thread.
		if (! client.isConnected ()) return;
		Debug.swingInvokeLater (new Runnable ()
		{
		public void run ()
			{
			String text = message.getText ();
			ClientList clients = getClientList ();
			ClientInfo ci = clients.getMyClient ();
			if (ci == null) return;
			boolean active = ci.getProperty ("directMessagingActive", false);
			boolean empty = text == null || text.trim ().equals ("");
			// The property is written only when the typing state actually changes, so repeated
			// keystrokes do not set it again.
			if (active && empty)
				ci.setProperty ("directMessagingActive", false);
			else if (!active && !empty)
				ci.setProperty ("directMessagingActive", true);
			}
		});
		}

	/**
	 * Display a Save dialog and save the conversation contents to the
	 * chosen file as plain text, one line per paragraph.  The saved file
	 * is suggested by later Save operations.
	 */
	public void save ()
		{
		boolean saved = false;
		// The chooser starts at the last saved file and uses the conversation file filter.
		JFileChooser chooser = new CFileChooser (fileToSave);
		chooser.setFileFilter (new DirectMsgFileFilter ());

		// The dialog reopens after each failed save and stops on a successful save or a cancel.
		while (!saved)
			{
			if (fileToSave != null)
				{
				chooser.setCurrentDirectory (fileToSave);
				if (fileToSave.isFile ())
					{
					chooser.setSelectedFile (fileToSave);
					chooser.ensureFileIsVisible (fileToSave);
					}
				}
			else
				chooser.setCurrentDirectory (Platform.getDefaultDir ());

			chooser.setDialogTitle (i18n.getString ("DirectMsgBean.saveDialogTitle"));
			if (chooser.showSaveDialog (getAppFrame ()) != JFileChooser.APPROVE_OPTION) return;
			// A chosen name without an extension gets "txt".
			fileToSave = Utils.setExtensionDefault (chooser.getSelectedFile (), "txt");
			saved = saveThisFile (fileToSave);
			}
		}

	/**
	 * Save the convesation contents to the given file.  Returns true
	 * if the save succeeded, false otherwise.  If it fails, put up an
	 * error alert.
	 */
	private boolean saveThisFile (File fileToSave)
		{
		// Validates the target before writing: a directory is refused, an existing file must be
		// confirmed and writable, and a new file's parent must be a directory. Each refusal shows
		// a dialog and returns false.
		if (fileToSave == null) return (false);

		if (fileToSave.isDirectory ())
			{
			ModalDialog.showMessageDialog (this,
					i18n.getString ("DirectMsgBean.saveToDirError", fileToSave.getName ()),
					i18n.getString ("DirectMsgBean.saveErrorTitle"), JOptionPane.ERROR_MESSAGE);
			return (false);
			}
		try
			{
			if (fileToSave.exists ())
				{
				if (ModalDialog.showConfirmDialog (this,
						i18n.getString ("DirectMsgBean.fileExists", fileToSave.getName ()),
						i18n.getString ("DirectMsgBean.existsTitle"), JOptionPane.YES_NO_OPTION)
						!= JOptionPane.YES_OPTION) return (false);
				if (!fileToSave.canWrite ())
					{
					ModalDialog.showMessageDialog (this,
							i18n.getString ("DirectMsgBean.notWritableError", fileToSave.getName ()),
							i18n.getString ("DirectMsgBean.saveErrorTitle"), JOptionPane.ERROR_MESSAGE);
					return (false);
					}
				}
			else
				{
				File parent = new File (fileToSave.getParent ());
				if (!parent.isDirectory ())
					{
					ModalDialog.showMessageDialog (this,
							i18n.getString ("DirectMsgBean.noSaveDirError", parent.getPath ()),
							i18n.getString ("DirectMsgBean.saveErrorTitle"), JOptionPane.ERROR_MESSAGE);
					return (false);
					}
				}
			}
		catch (Throwable t)
			{
			ModalDialog.showMessageDialog (this, i18n.getString ("DirectMsgBean.saveError",
																 fileToSave.getName (), t.toString ()),
										   i18n.getString ("DirectMsgBean.saveErrorTitle"), JOptionPane.ERROR_MESSAGE);
			return (false);
			}

		// All ready, we can try to save the material.
		PrintWriter out = null;
		try
			{
			// Writes the conversation's plain text, ignoring styles, one line per
			// newline-separated paragraph using the platform line separator.
			out = new PrintWriter (new BufferedWriter (new FileWriter (fileToSave)));
			Document doc = conversation.getDocument ();
			int txtLength = doc.getLength ();
			String text = doc.getText (0, txtLength);
			int i = 0, j;

			// "a\nb" is written as lines "a" and "b"; text ending in a newline writes no trailing
			// empty line.
			while (i < txtLength)
				{
				j = text.indexOf ("\n", i);
				if (j < i)
					{
					out.println (text.substring (i, txtLength));
					break;
					}
				else
					out.println (text.substring (i, j));
				i = j + 1;
				}
			out.flush ();
			out.close ();
			out = null;
			return (true);
			}
		catch (Throwable t)
			{
			ModalDialog.showMessageDialog (this, i18n.getString ("DirectMsgBean.saveError",
																 fileToSave.getName (), t.toString ()),
										   i18n.getString ("DirectMsgBean.saveErrorTitle"),
										   JOptionPane.ERROR_MESSAGE);
			if (out != null) out.close ();
			return (false);
			}
		}

	/**
	 * When the show-times toggle changes, redisplay the conversation while
	 * keeping the currently visible message in view.
	 */
	void showTimes_itemStateChanged (ItemEvent e)
		{
		// Anchors on the document offset 5 pixels inside the bottom-left corner of the visible
		// area and rebuilds with or without time lines.
		Rectangle r = conversation.getVisibleRect ();
		Point p = new Point (r.x + 5, r.y + r.height - 5);
		long idx = conversation.viewToModel (p);
		MsgInfo msg = findMsg (idx);
		refilter (msg);
		}

	/**
	 * Find the message info structure for the paragraph containing the
	 * document index given.
	 */
	MsgInfo findMsg (long idx)
		{
		// Binary search on each entry's start and finish; an empty range such as 50 to 49 never
		// matches. Past the end it returns the last entry, before the beginning the first, and
		// inside a gap null.
		synchronized (chatLock)
			{
			int lower = 0;
			int upper = messages.size () - 1;

			// An empty list has no entries to search and returns null.
			if (messages.isEmpty ()) return (null);

			while (lower <= upper)
				{
				int middle = (lower + upper) / 2;
				MsgInfo mi = (MsgInfo)messages.get (middle);

				if (idx < mi.start)
					upper = middle - 1;
				else if (idx <= mi.finish)
					return (mi);
				else
					lower = middle + 1;
				}

			// Example: with entries 0-49, 50-49 and 50-120, an offset of 60 finds the third; an
			// offset of 200 falls past the end and returns the last.
			if (lower == messages.size ())
				return ((MsgInfo)messages.get (messages.size () - 1));
			else if (upper < 0)
				return ((MsgInfo)messages.get (0));
			else
				return (null);
			}
		}

	/**
	 * Determine the rectangle encompassing the entire message specified.
	 * This uses the start and finish positions of the message to determine
	 * its start and end positions in the view.  The Rectangle x coordinate
	 * is 0 and its width is the visible width; its Y and Height coordinates
	 * set the range needed to display the complete message.
	 */
	Rectangle getMsgRect (MsgInfo mi)
		{
		// Spans the message from its start to just past its finish at the full visible width; if
		// the end cannot be mapped, the start rectangle alone is returned.
		Rectangle start;

		try
			{
			start = conversation.modelToView (mi.start);
			}
		catch (BadLocationException blx)
			{
			return (null);
			}

		Rectangle finish;

		try
			{
			finish = conversation.modelToView (mi.finish + 1);
			}
		catch (BadLocationException blx)
			{
			return (start);
			}

		// Before layout either rectangle may be null, in which case the other is returned.
		if (start == null)
			return (finish);
		else if (finish == null)
			return (start);
		else
			return (new Rectangle (0, start.y, conversation.getVisibleRect ().width, finish.y - start.y));
		}

	/**
	 * Moves to the next table entry after the nearest current size, stopping at the largest; 17
	 * snaps to 16 and becomes 18, and 36 stays 36.
	 */
	private JMenuItem makeBiggerItem (final ResizeableText textItem)
		{
		JMenuItem item = new CMenuItem (i18n.getString ("DirectMsgBean.makeBigger"));
		item.addActionListener
				(new ActionListener ()
				 {
			public void actionPerformed (ActionEvent ev)
				{
				int ix = lookupNearestFontIndex (textItem.getTextSize ()) + 1;
				if (ix >= FONT_SIZE_STRINGS.length) ix = FONT_SIZE_STRINGS.length - 1;
				textItem.setTextSize (FONT_SIZE_STRINGS[ix]);
				}
				});
		return (item);
		}

	JMenuItem makeSmallerItem (final ResizeableText textItem)
		{
		JMenuItem item = new CMenuItem (i18n.getString ("DirectMsgBean.makeSmaller"));
		item.addActionListener
				(new ActionListener ()
				 {
			public void actionPerformed (ActionEvent ev)
				{
				// Moves to the previous table entry, stopping at the smallest; a size below the
				// table stays at the first entry.
				int ix = lookupNearestFontIndex (textItem.getTextSize ()) - 1;
				if (ix < 0) ix = 0;
				textItem.setTextSize (FONT_SIZE_STRINGS[ix]);
				}
				});
		return (item);
		}

	/**
	 * Calls the resizer's own default so the conversation and message area each go back to their
	 * own default.
	 */
	JMenuItem makeRestoreDefaultItem (final ResizeableText textItem)
		{
		JMenuItem item = new CMenuItem (i18n.getString ("DirectMsgBean.restoreDefault"));
		item.addActionListener
				(new ActionListener ()
				 {
			public void actionPerformed (ActionEvent ev)
				{
				textItem.setDefaultTextSize ();
				}
				});
		return (item);
		}

	JMenu makeSizeMenu (final ResizeableText textItem)
		{
		// The shared listener passes each item's label as its action command, so setTextSize
		// receives the displayed label.
		ActionListener act = new ActionListener ()
		{
		public void actionPerformed (ActionEvent ev)
			{
			textItem.setTextSize (ev.getActionCommand ());
			}
		};
		JMenu sizeMenu = new CMenu (i18n.getString ("DirectMsgBean.fontSize"));
		for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
			{
			JMenuItem item = new JMenuItem (FONT_SIZE_STRINGS[ix]);
			item.setActionCommand (FONT_SIZE_STRINGS[ix]);
			item.addActionListener (act);
			sizeMenu.add (item);
			}

		// Each call builds a new menu with its own listener that sets the tick mark on opening.
		PopupMenuListener pml = new SizeMenuListener (sizeMenu, textItem);
		sizeMenu.getPopupMenu ().addPopupMenuListener (pml);
		return (sizeMenu);
		}

	/**
	 * These package-visible builders let other menus bind new items to the same two resizers.
	 */
	JMenuItem makeConversationBiggerItem ()
		{
		return (makeBiggerItem (conversationResizer));
		}

	JMenuItem makeConversationSmallerItem ()
		{
		return (makeSmallerItem (conversationResizer));
		}

	JMenuItem makeConversationRestoreDefaultItem ()
		{
		return (makeRestoreDefaultItem (conversationResizer));
		}

	JMenu makeConversationSizeMenu ()
		{
		return (makeSizeMenu (conversationResizer));
		}

	JMenuItem makeControlBiggerItem ()
		{
		return (makeBiggerItem (controlResizer));
		}

	JMenuItem makeControlSmallerItem ()
		{
		return (makeSmallerItem (controlResizer));
		}

	JMenuItem makeControlRestoreDefaultItem ()
		{
		return (makeRestoreDefaultItem (controlResizer));
		}

	JMenu makeControlSizeMenu ()
		{
		return (makeSizeMenu (controlResizer));
		}

	public void loadPreferences (String prefix, Preferences preferences)
		{
		// A missing display size falls back to the default size's decimal form, which is matched
		// against the menu labels in setFontSize.
		String s = preferences.getSetting (new StringBuffer ().append (prefix).append
				(DISPLAY_FONT_PROP).toString (), new StringBuffer ().append ("").append (DEFAULT_FONT_SIZE).toString ());
		setFontSize (s);

		// The message area size is applied directly, or its default used when none was saved.
		s = preferences.getSetting (new StringBuffer ().append (prefix).append (EDIT_FONT_PROP).toString ());
		if (s != null)
			controlResizer.setTextSize (s);
		else
			controlResizer.setDefaultTextSize ();

		// The divider is not moved here; only initDividerPos is set, to -1 on a bad value with the
		// reason logged.
		s = preferences.getSetting (new StringBuffer ().append (prefix).append (DIVIDER_POS_PROP).toString ());
		if (s != null)
			{
			try
				{
				initDividerPos = Integer.parseInt (s);
				}
			catch (Throwable t)
				{
				initDividerPos = -1;
				Debug.message (this, "loadPreferences", new StringBuffer ().append ("Divider location property: ").append (s).append ("\n").append (Debug.getStackTrace (t)).toString ());
				}
			}
		}

	public void savePreferences (String prefix, Preferences preferences)
		{
		preferences.setSetting (new StringBuffer ().append (prefix).append (DISPLAY_FONT_PROP).toString (), fontSize);

		preferences.setSetting (new StringBuffer ().append (prefix).append (EDIT_FONT_PROP).toString (),
								controlResizer.getTextSize ());

		// Sizes are saved as integers and read back as strings, so a saved size reloads exactly
		// only when its decimal form equals a menu label.
		preferences.setSetting (new StringBuffer ().append (prefix).append (DIVIDER_POS_PROP).toString (), splitter.getDividerLocation ());
		}

	private void setFontSize (String size)
		{
		// An unknown label leaves the default size.
		fontSize = DEFAULT_FONT_SIZE;

		String s = size.trim ();
		try
			{
			for (int i = 0; i < FONT_SIZE_STRINGS.length; i++)
				{
				if (FONT_SIZE_STRINGS[i].trim ().equals (s))
					{
					fontSize = FONT_SIZE_VALUES[i];
					break;
					}
				}
			}
		catch (Exception e)
			{
			return;
			}
		int dpySize = fontSize;
		// Every style moves by the same delta so their relative sizes stay: from 12 to "16" the
		// delta is 4, time and event styles go from 10 to 14, and the separator from 5 to 9.
		int fontDelta = dpySize - normalStyleSize;
		if (fontDelta == 0) return;

		// Shift all the styles by the same amount
		normalStyleSize += fontDelta;
		announceStyleSize += fontDelta;
		timeStyleSize += fontDelta;
		eventStyleSize += fontDelta;
		chairStyleSize += fontDelta;
		selfStyleSize += fontDelta;
		pNormalStyleSize += fontDelta;
		pChairStyleSize += fontDelta;
		pSelfStyleSize += fontDelta;
		pMonitorStyleSize += fontDelta;
		sepStyleSize += fontDelta;

		// The new sizes are written back into the style attribute sets.
		StyleConstants.setFontSize (normalStyle, normalStyleSize);
		StyleConstants.setFontSize (announceStyle, announceStyleSize);
		StyleConstants.setFontSize (timeStyle, timeStyleSize);
		StyleConstants.setFontSize (eventStyle, eventStyleSize);
		StyleConstants.setFontSize (chairStyle, chairStyleSize);
		StyleConstants.setFontSize (selfStyle, selfStyleSize);
		StyleConstants.setFontSize (pNormalStyle, pNormalStyleSize);
		StyleConstants.setFontSize (pChairStyle, pChairStyleSize);
		StyleConstants.setFontSize (pSelfStyle, pSelfStyleSize);
		StyleConstants.setFontSize (pMonitorStyle, pMonitorStyleSize);
		StyleConstants.setFontSize (sepStyle, sepStyleSize);
		if (DirectMsgDebug.FONT.show ()) Debug.message (this, "setFontSize",
														new StringBuffer ().append ("Changed normalStyle: ").append (normalStyle).append (" #").append (normalStyleSize).toString ());

		// Text already in the document keeps the attributes it was inserted with, so the
		// conversation is rebuilt to apply the new sizes.
		refilter (null);
		conversation.repaint ();
		}

	/**
	 * Positions the view over the text between viewTextStart and viewTextEnd, adjusts it to the
	 * viewport's height, and records the offsets that actually end up visible.
	 */
	private void updateScrollPosition ()
		{
		Document doc = conversation.getDocument ();
		int maxLen = doc.getLength ();

		// Before the first layout the whole document is the target, and an end before the start is
		// moved to start plus one.
		if (viewTextStart < 0)
			{
			viewTextStart = 0;
			viewTextEnd = maxLen;
			}
		else if (viewTextEnd < viewTextStart)
			viewTextEnd = viewTextStart + 1;

		Rectangle textRect = null;
		Rectangle curViewRect = viewport.getViewRect ();

		try
			{
			// The target rectangle runs from the start offset to the end offset at the full view
			// width.
			textRect = conversation.modelToView (viewTextStart);
			textRect.x = 0;
			textRect.width = viewport.getViewRect ().width;
			textRect.add (conversation.modelToView (viewTextEnd));
			// dy is how much taller (positive) or shorter (negative) the target text is than the
			// viewport.
			int dy = textRect.height - curViewRect.height;

			if (dy != 0)
				{
				Rectangle r = conversation.modelToView (maxLen);
				int maxHeight = r.y + r.height;
				textRect.height = curViewRect.height;

				if (dy > 0)
					{
					// When the text is taller and reaches the document end, the view is pinned to
					// the bottom; otherwise, unless the text starts at offset 0 or 1, it is moved
					// down by half the excess. A 300-pixel span at 100 in a 200-pixel view becomes
					// a view at 150.
					if (viewTextEnd >= maxLen - 1)
						{
						textRect.y = maxHeight - textRect.height + 1;
						if (textRect.y < 0) textRect.y = 0;
						}
					else if (viewTextStart > 1)
						textRect.y += dy / 2;
					}
				else
					{
					// When the text is shorter, the view is kept within the document's height and
					// never above its top.
					if (textRect.y + textRect.height > maxHeight)
						textRect.y = maxHeight - textRect.height;
					if (textRect.y < 0)
						textRect.y = 0;
					}
				// The offsets are recomputed from the adjusted rectangle's corners and kept only
				// when they are valid and ordered.
				Point pt = textRect.getLocation ();
				int pos0 = conversation.viewToModel (pt);
				pt.x += textRect.width;
				pt.y += textRect.height;
				int pos1 = conversation.viewToModel (pt);
				if (pos0 >= 0 && pos1 >= pos0)
					{
					viewTextStart = pos0;
					viewTextEnd = pos1;
					}
				}
			}
		catch (Throwable ignored)
			{
			}

		if (DirectMsgDebug.SCROLL.show ()) Debug.message (this, "updateScrollPosition",
														  new StringBuffer ().append ("text: ").append (viewTextStart).append ("..").append
																  (viewTextEnd).append (" ").append (textRect).append (" viewport: ").append
																  (curViewRect).append (" conversation: 0..").append (maxLen).toString ());

		// The current view rectangle is remembered so the viewport listener can tell size changes
		// from moves.
		viewRect = curViewRect;
		if (textRect != null)
			{
			// The scroll itself is posted later so it runs after any pending layout.
			final Point targetPt = textRect.getLocation ();
			final Runnable scrollAction = new Runnable ()
			{
			public void run ()
				{
				if (DirectMsgDebug.SCROLL.show ()) Debug.message (this, "run",
																  new StringBuffer ().append ("repositioning viewport to ").append (targetPt).append (" ").append
																		  (viewport.getViewRect ().getSize ()).toString ());
				viewport.setViewPosition (targetPt);
				}
			};
			Debug.swingInvokeLater (scrollAction);
			}
		}

	}
