package com.dormelio.groupware.player.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.DataChangeListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.RandomAccessURL;
import com.dormelio.util.StringUtils;
import com.dormelio.util.URLFillErrorEvent;
import com.dormelio.util.URLFillErrorListener;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.client.VClass;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Module implementing the playback controls.
 *
 */
public class PlayerModule extends ModuleAdapter implements SessionModule,
		ConnectionListener,
		ItemListener, PlaybackListener,
		ActionListener, ChangeListener,
		URLFillErrorListener
{
	/** Internationalization support. */
	I18n i18n = new I18n(this);

	/** Rate of playback for linear play */
	public static final float LINEAR_RATE = 1.0f;
	/** Maximum fast forward rate for playback */
	public static final float FAST_RATE = 8.0f;
	/** Seeking rate for playback */
	public static final float SEEK_RATE = 10000.0f;

	/** Player is currently stopped */
	public static final byte ST_STOPPED = 0;
	/** Player is currently playing at normal speed */
	public static final byte ST_PLAYING = 1;
	/** Player is currently paused */
	public static final byte ST_PAUSED = 2;
	/** Player is currently fast forwarding */
	public static final byte ST_FAST_FWD = 3;
	/** Player is currently seeking */
	public static final byte ST_SEEKING = 4;
	/** Player is currently resynchronizing a stream */
	public static final byte ST_RESYNC = 5;

	/** External names of the player states */
	private static final String[] STATE_NAMES = {
		"Stopped",
		"Playing",
		"Paused",
		"Fast Forward",
		"Seeking",
		"Resynchronizing"
	};

	/**
	 * Maximum number of previous/successor indicies that will be displayed
	 * in the respective popup menu.
	 */
	private static final int MAX_INDECIES_IN_MENU = 10;

	/** Name of a player state (for debugging). */
	private static String getStateName(int state)
	{
		// Out-of-range values give a marker string rather than an exception.
		if (state >= 0 && state < STATE_NAMES.length)
			return STATE_NAMES[state];
		return "*** UNKNOWN ***";
	}

	Frame appFrame = null;

	ImageIcon stopIcon;
	ImageIcon playIcon;
	ImageIcon fastIcon;
	ImageIcon pauseIcon;
	ImageIcon skipNextIcon;
	ImageIcon skipPrevIcon;
	ImageIcon indexMenuIcon;

	JToggleButton stopBtn;
	JToggleButton playBtn;
	JToggleButton fastBtn;
	JToggleButton pauseBtn;
	JButton skipNextBtn;
	JButton skipPrevBtn;
	JButton indexMenuBtn;
	JLabel label;
	PlaybackSlider slider;
	SeekTimeLabel seekTimeMsg;
	WaitingStatus waitingStatus;
	PlaybackSliderModel model;

	JCheckBoxMenuItem stopMenu;
	JCheckBoxMenuItem playMenu;
	JCheckBoxMenuItem fastMenu;
	JCheckBoxMenuItem pauseMenu;
	JMenuItem skipNextMenu;
	JMenuItem skipPrevMenu;
	JMenuItem showIndexMenu;
	JPopupMenu indexPopup;
	JMenu predPopupItem;
	JMenu succPopupItem;
	JMenuItem showIndexPopupItem;

	IndexDialog indexDialog = null;

	ButtonGroup toolGroup = new ButtonGroup();
	ButtonGroup menuGroup = new ButtonGroup();

	/**
	 * Set only for the duration of setState.
	 */
	volatile boolean recursive = false;
	URL url = null;
	/**
	 * Last whole second shown by setLabel.
	 */
	long lastLabel = -1;

	/** Time API implementation */
	TimeAPI timeApi = new TimeAPI();

	/** System time (milliseconds) at which the last skip occured. */
	long lastSkipTime = 0;
	/**
	 * Index of last stopping point found while skipping - stored so that
	 * rapid skip attempts jump consistently forward/back.
	 * Initially {@link java.lang.Integer#MIN_VALUE}.
	 */
	int lastSkipIndex = Integer.MIN_VALUE;

	/**
	 * Guarded by this object's monitor; read it through inState.
	 */
	byte state = ST_STOPPED;

	// :: state to return to once seeking has finished (via RESYNC)
	byte savedState = ST_STOPPED;

	PlaybackClient client = null;

	private boolean playerArgSupplied = false;
	private boolean playOnce = false;

	/** Cached class of the playback time API. */
	static Class playbackTimeApiClass;

	/** Provider of the filtered index entries. */
	private FilteredIndexProvider filterer = null;
	/** Filter supressing recent duplicate entries. */
	private ContemporousIndexFilter dupeFilter =
			new ContemporousIndexFilter(2000);
	/** Filter on text entry matching search mask. */
	private TextMatchFilter textFilter = new TextMatchFilter();
	/** Additional user filters applied before the built-in ones. */
	private ArrayList userFilters = new ArrayList();

	// ===========================================================================
	// Constructor
	// ===========================================================================

	/**
	 * Create a new PlayerModule class.
	 */
	public PlayerModule()
	{
		super("player");

		VersionManager.getInstance().registerComponent(this);

		stopIcon = i18n.getIcon("PlayerModule.stopIcon");
		playIcon = i18n.getIcon("PlayerModule.playIcon");
		fastIcon = i18n.getIcon("PlayerModule.fastIcon");
		pauseIcon = i18n.getIcon("PlayerModule.pauseIcon");
		skipNextIcon = i18n.getIcon("PlayerModule.skipNextIcon");
		skipPrevIcon = i18n.getIcon("PlayerModule.skipPrevIcon");
		indexMenuIcon = i18n.getIcon("PlayerModule.indexMenuIcon");

		stopBtn = new JToggleButton(stopIcon);
		playBtn = new JToggleButton(playIcon);
		fastBtn = new JToggleButton(fastIcon);
		pauseBtn = new JToggleButton(pauseIcon);
		skipNextBtn = new JButton(skipNextIcon);
		skipPrevBtn = new JButton(skipPrevIcon);
		indexMenuBtn = new JButton(indexMenuIcon);
		stopMenu = new CCheckBoxMenuItem(i18n.getString("PlayerModule.stopMenu"));
		playMenu = new CCheckBoxMenuItem(i18n.getString("PlayerModule.playMenu"));
		fastMenu = new CCheckBoxMenuItem(i18n.getString("PlayerModule.fastMenu"));
		pauseMenu = new CCheckBoxMenuItem(i18n.getString("PlayerModule.pauseMenu"));
		skipNextMenu = new CMenuItem(i18n.getString("PlayerModule.skipNextMenu"));
		skipPrevMenu = new CMenuItem(i18n.getString("PlayerModule.skipPrevMenu"));
		showIndexMenu = new CMenuItem(i18n.getString("PlayerModule.showIndexMenu"));
		indexPopup = new CPopupMenu();
		predPopupItem = new CMenu(i18n.getString("PlayerModule.predPopupItem"));
		succPopupItem = new CMenu(i18n.getString("PlayerModule.succPopupItem"));
		showIndexPopupItem = new CMenuItem(i18n.getString(
				"PlayerModule.showIndexPopupItem"));

		stopBtn.setToolTipText(i18n.getString("PlayerModule.stopTip"));
		playBtn.setToolTipText(i18n.getString("PlayerModule.playTip"));
		fastBtn.setToolTipText(i18n.getString("PlayerModule.fastTip"));
		pauseBtn.setToolTipText(i18n.getString("PlayerModule.pauseTip"));
		skipNextBtn.setToolTipText(i18n.getString("PlayerModule.skipNextTip"));
		skipPrevBtn.setToolTipText(i18n.getString("PlayerModule.skipPrevTip"));
		indexMenuBtn.setToolTipText(i18n.getString("PlayerModule.indexMenuTip"));
		stopMenu.setToolTipText(i18n.getString("PlayerModule.stopTip"));
		playMenu.setToolTipText(i18n.getString("PlayerModule.playTip"));
		fastMenu.setToolTipText(i18n.getString("PlayerModule.fastTip"));
		pauseMenu.setToolTipText(i18n.getString("PlayerModule.pauseTip"));
		skipNextMenu.setToolTipText(i18n.getString("PlayerModule.skipNextTip"));
		skipPrevMenu.setToolTipText(i18n.getString("PlayerModule.skipPrevTip"));
		showIndexMenu.setToolTipText(i18n.getString("PlayerModule.showIndexTip"));
		predPopupItem.setToolTipText(i18n.getString("PlayerModule.predPopupTip"));
		succPopupItem.setToolTipText(i18n.getString("PlayerModule.succPopupTip"));
		showIndexPopupItem.setToolTipText(i18n.getString(
				"PlayerModule.showIndexPopupTip"));

		RollOverBehavior.install(stopBtn, false);
		RollOverBehavior.install(playBtn, false);
		RollOverBehavior.install(fastBtn, false);
		RollOverBehavior.install(pauseBtn, false);
		RollOverBehavior.install(skipNextBtn, false);
		RollOverBehavior.install(skipPrevBtn, false);
		RollOverBehavior.install(indexMenuBtn, false);

		stopBtn.setPreferredSize(new Dimension(18, 18));
		playBtn.setPreferredSize(new Dimension(18, 18));
		fastBtn.setPreferredSize(new Dimension(18, 18));
		pauseBtn.setPreferredSize(new Dimension(18, 18));
		skipNextBtn.setPreferredSize(new Dimension(18, 18));
		skipPrevBtn.setPreferredSize(new Dimension(18, 18));
		indexMenuBtn.setPreferredSize(new Dimension(18, 18));
		stopBtn.setSelected(true);
		stopMenu.setSelected(true);
		pauseBtn.setEnabled(false);
		pauseMenu.setEnabled(false);

		// The groups keep toolbar and menu items exclusive. Both start with stop selected and
		// pause disabled, matching ST_STOPPED.
		toolGroup.add(stopBtn);
		toolGroup.add(playBtn);
		toolGroup.add(fastBtn);
		toolGroup.add(pauseBtn);

		menuGroup.add(stopMenu);
		menuGroup.add(playMenu);
		menuGroup.add(fastMenu);
		menuGroup.add(pauseMenu);

		stopBtn.addItemListener(this);
		playBtn.addItemListener(this);
		fastBtn.addItemListener(this);
		pauseBtn.addItemListener(this);
		skipNextBtn.addActionListener(this);
		skipPrevBtn.addActionListener(this);
		indexMenuBtn.addMouseListener(new PopupGestureHandler(indexPopup, 1));
		indexPopup.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
			{
				boolean playing = !inState(ST_STOPPED);

				// Rebuilt each time the popup opens so the lists follow the current time and
				// filters. While stopped, both submenus stay empty and disabled.
				predPopupItem.removeAll();
				succPopupItem.removeAll();
				predPopupItem.setEnabled(false);
				succPopupItem.setEnabled(false);

				if (playing)
				{
					VCRFile.IndexEntry index[] = getFilteredIndex();
					long curTime = model.getPlayingTime();
					int curIdx = findClosest(index, curTime, model.getDuration());
					int prevIdx = -1;
					int nextIdx = index.length;
					int count = 0;

					// -1 means nearer the start than any entry, so every entry is a successor.
					// index.length means nearer the end, so every entry is a predecessor.
					if (curIdx < 0)
						nextIdx = 0;
					else if (curIdx >= index.length)
						prevIdx = index.length - 1;
					else
					{
						// An entry within 500 ms of the current time appears in neither list.
						// Example: entries at 10000 and 20000 with time 19800 give closest 1,
						// within 500 ms, so previous starts at 0 and next at 2.
						if (curTime < index[curIdx].getTime() - 500)
						{
							prevIdx = curIdx - 1;
							nextIdx = curIdx;
						}
						else if (curTime > index[curIdx].getTime() + 500)
						{
							prevIdx = curIdx;
							nextIdx = curIdx + 1;
						}
						else
						{
							prevIdx = curIdx - 1;
							nextIdx = curIdx + 1;
						}

						if (prevIdx >= index.length)
							prevIdx = index.length - 1;

						if (nextIdx < 0)
							nextIdx = 0;
					}

					// Predecessors are listed nearest first, with at most MAX_INDECIES_IN_MENU in
					// each submenu.
					for (int ix = prevIdx; ix >= 0 && count < MAX_INDECIES_IN_MENU;
							ix--, count++)
					{
						final VCRFile.IndexEntry entry = index[ix];
						JMenuItem item = createIndexMenuItem(entry);

						item.setToolTipText("PlayerModule.seekToIndexItemTip");
						predPopupItem.add(item);
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								model.setDesiredTime(entry.getTime());
							}
						});
					}
					predPopupItem.setEnabled(count > 0);

					count = 0;

					for (int ix = nextIdx; ix < index.length &&
							count < MAX_INDECIES_IN_MENU; ix++, count++)
					{
						final VCRFile.IndexEntry entry = index[ix];
						JMenuItem item = createIndexMenuItem(entry);

						item.setToolTipText("PlayerModule.seekToIndexItemTip");
						succPopupItem.add(item);
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								model.setDesiredTime(entry.getTime());
							}
						});
					}
					succPopupItem.setEnabled(count > 0);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
			{ /* nothing */ }

			public void popupMenuCanceled(PopupMenuEvent ev)
			{ /* nothing */ }
		});


		stopMenu.addItemListener(this);
		playMenu.addItemListener(this);
		fastMenu.addItemListener(this);
		pauseMenu.addItemListener(this);
		skipNextMenu.addActionListener(this);
		skipPrevMenu.addActionListener(this);
		showIndexMenu.addActionListener(this);
		showIndexPopupItem.addActionListener(this);

		label = new JLabel("    0:00");
		slider = new PlaybackSlider();
		slider.setPreferredSize(new Dimension(250, 14));
		model = slider.getModel();
		model.addChangeListener(this);

		seekTimeMsg = new SeekTimeLabel();

		SeekTimeModel stm = new SeekTimeModel();
		stm.addSeekTimeListener(new SeekTimeListenerImpl(seekTimeMsg));
		model.addChangeListener(stm);

		JPanel buttonPane = new JPanel(new GridLayout(1, 0, 0, 0));
		buttonPane.add(skipPrevBtn);
		buttonPane.add(stopBtn);
		buttonPane.add(playBtn);
		buttonPane.add(pauseBtn);
		buttonPane.add(fastBtn);
		buttonPane.add(skipNextBtn);
		buttonPane.add(indexMenuBtn);

		indexPopup.add(predPopupItem);
		indexPopup.add(succPopupItem);
		indexPopup.addSeparator();
		indexPopup.add(showIndexPopupItem);

		JPanel sliderPane = new JPanel(new BorderLayout());
		sliderPane.add(label, BorderLayout.WEST);
		sliderPane.add(slider, BorderLayout.CENTER);
		sliderPane.add(seekTimeMsg, BorderLayout.EAST);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		panel.add(buttonPane, BorderLayout.WEST);
		panel.add(sliderPane, BorderLayout.CENTER);

		registerModuleType(1);
		registerTitleAndMnemonic(i18n.getString("PlayerModule.title"));
		registerInterfaceItem(7, 9,
				panel);
		registerInterfaceItem(1, 9,
				stopMenu);
		registerInterfaceItem(1, 9,
				playMenu);
		registerInterfaceItem(1, 9,
				fastMenu);
		registerInterfaceItem(1, 9,
				pauseMenu);
		registerInterfaceItem(1, 9,
				skipNextMenu);
		registerInterfaceItem(1, 9,
				skipPrevMenu);
		registerInterfaceItem(1, 9,
				new JSeparator());
		registerInterfaceItem(1, 9,
				showIndexMenu);
	}

	// ===========================================================================
	// Module specific methods
	// ===========================================================================

	/**
	 * Always fails; the player only applies within a conference.
	 */
	public void configure() throws ModuleInapplicableException
	{
		throw new ModuleInapplicableException(
				"The " + getClass().getName() +
						" module is irrelevant outside of a conference.");
	}

	/**
	 * Configure the module.
	 *
	 * @param theClient forum client to configure with
	 * @param top       frame for dialogs
	 */
	public void configure(Client theClient, Frame top)
	{
		appFrame = top;
		client = (PlaybackClient)theClient;
		// The Class object is looked up once and cached; a lookup failure surfaces as
		// NoClassDefFoundError from classForName.
		Imps.provideAPI((playbackTimeApiClass != null) ? playbackTimeApiClass :
				(playbackTimeApiClass = classForName("com.dormelio.groupware.imps.PlaybackTimeAPI")),
				timeApi);
		client.addConnectionListener(this);
	}

	/**
	 * Unconfigure the module.
	 */
	public void unconfigure()
	{
		if (client != null)
		{
			// The listener is removed before the client is disposed.
			client.removeConnectionListener(this);
			client.dispose();
		}

		Imps.revokeAPI((playbackTimeApiClass != null) ? playbackTimeApiClass :
				(playbackTimeApiClass = classForName("com.dormelio.groupware.imps.PlaybackTimeAPI")),
				timeApi);
		appFrame = null;
		client = null;
		// Dropped along with the client, so the next getFilterer builds one over the next client's
		// index provider.
		filterer = null;
	}

	/**
	 * Return <code>true</code> if the module is configured.
	 *
	 * @return <code>true</code> if the module is configured
	 */
	public boolean isConfigured()
	{
		return client != null;
	}

	/**
	 * Indicates whether the playback is stopped.
	 *
	 * @return <code>true</code> if the playback is stopped; <code>false</code>
	 *         if any other state.
	 */
	public boolean isStopped()
	{
		return inState(ST_STOPPED);
	}

	/**
	 * Indicates whether the playback is playing.
	 *
	 * @return <code>true</code> if the playback is playing; <code>false</code>
	 *         if any other state.
	 */
	public boolean isPlaying()
	{
		return inState(ST_PLAYING);
	}

	/**
	 * Indicates whether the playback is paused.
	 *
	 * @return <code>true</code> if the playback is paused; <code>false</code>
	 *         if any other state.
	 */
	public boolean isPaused()
	{
		return inState(ST_PAUSED);
	}

	// ===========================================================================
	// Player state methods
	// ===========================================================================


	private void setState(byte newState)
	{
		// While this is set, itemStateChanged and connectionStatusChanged ignore their events, so
		// selections changed by this transition do not request another one. It is cleared in the
		// finally block, including on the early returns.
		recursive = true;
		Debug.lockEnter(this, "setState", null, this);

		try
		{
			synchronized (this)
			{
				if (state == newState)
					return;

				if (PlayerDebug.STATE_CHANGE.show())
				{
					Debug.message(this, "setState", "old=" + state + "=" +
							getStateName(state) + " new=" + newState + "=" +
							getStateName(newState) +
							" time=" + model.getPlayingTime() + "=>" +
							model.getDesiredTime() + "/" + model.getDuration() +
							" sync=" + model.isSynchronized() +
							" adj=" + model.isAdjusting());
				}

				// Once seeking, only a stop or a resynchronization may follow. Any other request
				// is dropped and the seek carries on.
				if (state == ST_SEEKING && newState != ST_STOPPED &&
						newState != ST_RESYNC)
				{
					if (PlayerDebug.STATE_CHANGE.show())
					{
						Debug.message(this, "setState", "Invalid transition " +
								"from " + getStateName(state));
					}
					return;
				}

				// Any transition out of stopped drops all time-compression suspension requests and
				// re-enables compression.
				if (state == ST_STOPPED)
					timeApi.reset();

				Runnable uiUpdater = new Runnable()
				{
					public void run()
					{
						updateUIState(newState);
					}
				};
				// Widget changes are handed to the Swing event thread; the client calls below do
				// not wait for them.
				Debug.swingInvokeOnEventThread(uiUpdater);

				// unconfigure clears client, so it is read once; each null check and the calls
				// after it then use the same reference.
				PlaybackClient pbClient = client;

				switch (newState)
				{
				case ST_STOPPED:
					if (pbClient != null)
					{
						pbClient.stop();
						pbClient.setRate(LINEAR_RATE);
					}
					model.setDesiredTime(0);
					app.setNonLinear(false);
					break;

				case ST_PLAYING:
					app.setNonLinear(false);

					if (pbClient != null)
					{
						// Coming out of a seek through RESYNC, the client is paused before its
						// rate drops from SEEK_RATE back to linear and play restarts.
						if (state == ST_RESYNC)
							pbClient.pause();

						pbClient.setRate(LINEAR_RATE);
						pbClient.play();
					}
					break;

				case ST_PAUSED:
					if (pbClient != null)
					{
						pbClient.pause();
						pbClient.setRate(LINEAR_RATE);
					}
					app.setNonLinear(false);
					break;

				case ST_FAST_FWD:
					if (pbClient != null)
					{
						pbClient.play();
						pbClient.setRate(FAST_RATE);
					}
					app.setNonLinear(true);
					break;

				case ST_SEEKING:
					// Records where to return after the seek: a seek begun while stopped or paused
					// ends paused, and any other seek resumes playing.
					if (state == ST_STOPPED || state == ST_PAUSED)
						savedState = ST_PAUSED;
					else
						savedState = ST_PLAYING;

					// A seek from stopped first passes through playing by a nested call, which the
					// re-entrant monitor allows, so the client is started. savedState is already
					// set, so this seek still ends paused.
					if (state == ST_STOPPED)
						setState(ST_PLAYING);

					if (pbClient != null)
						pbClient.play();

					app.setNonLinear(true);

					if (pbClient != null)
						pbClient.setRate(SEEK_RATE);
					break;

				case ST_RESYNC:
					// Leaving a seek marks the state as resynchronizing and then restores the
					// saved state by a nested call. The early return keeps state from being
					// overwritten with RESYNC afterwards.
					if (state == ST_SEEKING)
					{
						state = ST_RESYNC;
						setState(savedState);
						return;
					}
				}

				state = newState;
			}
		}
		finally
		{
			Debug.lockLeave(this, "setState", null, this);
			recursive = false;
		}
	}

	/**
	 * Internal method which updates any UI elements in response to a new
	 * player state. Expected to run on the Swing event dispatch thread.
	 *
	 * @param uiState New state to which the GUI is changing.
	 */
	private void updateUIState(byte uiState)
	{
		// Only logs when called off the event thread; the update still runs.
		if (!SwingUtilities.isEventDispatchThread())
		{
			Debug.error(this, "updateUIState", "Invoked off Swing EDT: " +
					Debug.getStackTrace(new RuntimeException()));
		}

		// SEEKING and RESYNC have no case, so the widgets stay as they were.
		switch (uiState)
		{
		case ST_STOPPED:
			stopBtn.setSelected(true);
			stopMenu.setSelected(true);
			pauseBtn.setEnabled(false);
			pauseMenu.setEnabled(false);
			skipNextBtn.setEnabled(false);
			skipNextMenu.setEnabled(false);
			skipPrevBtn.setEnabled(false);
			skipPrevMenu.setEnabled(false);
			break;

		case ST_PLAYING:
			pauseBtn.setEnabled(true);
			pauseMenu.setEnabled(true);
			playBtn.setSelected(true);
			playMenu.setSelected(true);
			skipNextBtn.setEnabled(true);
			skipNextMenu.setEnabled(true);
			skipPrevBtn.setEnabled(true);
			skipPrevMenu.setEnabled(true);
			break;

		case ST_PAUSED:
			pauseBtn.setSelected(true);
			pauseMenu.setSelected(true);
			skipNextBtn.setEnabled(true);
			skipNextMenu.setEnabled(true);
			skipPrevBtn.setEnabled(true);
			skipPrevMenu.setEnabled(true);
			break;

		case ST_FAST_FWD:
			pauseBtn.setEnabled(true);
			pauseMenu.setEnabled(true);
			fastBtn.setSelected(true);
			fastMenu.setSelected(true);
			skipNextBtn.setEnabled(true);
			skipNextMenu.setEnabled(true);
			skipPrevBtn.setEnabled(true);
			skipPrevMenu.setEnabled(true);
			break;
		}
	}

	private boolean inState(byte test)
	{
		Debug.lockEnter(this, "inState", null, this);

		try
		{
			synchronized (this)
			{
				return (state == test);
			}
		}
		finally
		{
			Debug.lockLeave(this, "inState", null, this);
		}
	}

	// ===========================================================================
	// Action, Item, Change and Connection Listeners
	// ===========================================================================

	/**
	 * Handles one of the state buttons being clicked.
	 *
	 * @param e Event for selection of the button for a new state.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		Object src = e.getSource();

		// Ignored while setState is running. Only selections request a state, since the button
		// group deselects the old button at the same time.
		if (recursive)
			return;

		if (e.getStateChange() != ItemEvent.SELECTED)
			return;

		if (src == stopBtn || src == stopMenu)
			setState(ST_STOPPED);
		else if (src == playBtn || src == playMenu)
			setState(ST_PLAYING);
		else if (src == fastBtn || src == fastMenu)
			setState(ST_FAST_FWD);
		else if (src == pauseBtn || src == pauseMenu)
			setState(ST_PAUSED);
		else
		{
			Debug.message(this, "itemStateChanged",
					"Unexpected event from " + src);
		}
	}

	/**
	 * Handle skip previous, skip next, and show index actions.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();

		if (src == skipNextBtn || src == skipNextMenu)
			skipAhead();
		else if (src == skipPrevBtn || src == skipPrevMenu)
			skipBack();
		else if (src == showIndexMenu || src == showIndexPopupItem)
		{
			// One dialog is reused. If it is already showing it is only brought to the front;
			// otherwise it is packed and shown again.
			if (indexDialog == null)
				indexDialog = new IndexDialog(appFrame, model, this, getFilterer());
			else if (indexDialog.isVisible())
			{
				indexDialog.toFront();
				return;
			}

			indexDialog.pack();
			indexDialog.show();
		}
	}

	public void connectionStatusChanged(ConnectionEvent e)
	{
		if (recursive)
			return;

		// A connection event with this action stops playback, and with the play-once argument also
		// quits the application.
		if (e.getAction() == 4)
		{
			setState(ST_STOPPED);

			if (playOnce)
				VClass.getInstance().doQuit();
		}
	}

	public boolean checkArgument(String arg, Iterator argIter)
	{
		if (arg.equals(i18n.getString("PlayerModule.playArg")) ||
				arg.equals(i18n.getString("PlayerModule.playOnceArg")))
		{
			playOnce = arg.equals(i18n.getString("PlayerModule.playOnceArg"));
			String urlString = null;

			if (!argIter.hasNext())
			{
				throw new IllegalArgumentException(i18n.getString(
						"PlayerModule.partialPlayArg"));
			}

			try
			{
				urlString = (String)argIter.next();

				if (new File(urlString).isFile())
					urlString = new File(urlString).toURI().toURL().toString();

				url = new URL(urlString);
			}
			catch (Exception ex)
			{
				throw new IllegalArgumentException(i18n.getString(
						"PlayerModule.badPlayArg", urlString, ex.getMessage()));
			}

			return true;
		}
		else
			return false;
	}

	public void start()
	{
		// Repeats until a URL parses. A null location aborts startup, and a bad URL shows an error
		// and asks again.
		while (url == null)
		{
			String urlString = null;

			// :: supply with file chooser
			if (!playerArgSupplied)
			{
				ChooseVCR dialog = new ChooseVCR(this);
				dialog.show();

				urlString = dialog.getURL();

				if (urlString != null && new File(urlString).isFile())
					urlString = "file:///" + urlString;
			}

			if (urlString == null)
			{
				throw new StartupFailedException(i18n.getString(
						"PlayerModule.noURL"),
						i18n.getString("PlayerModule.cantPlayTitle"));
			}

			String msg = i18n.getString("PlayerModule.noURL");

			// An empty string skips parsing and is reported with the noURL message. A parse
			// failure blanks urlString so both cases share the error path.
			if (urlString.length() > 0)
			{
				try
				{
					url = new URL(urlString);
				}
				catch (Exception ex)
				{
					urlString = "";
					msg = ex.getMessage();
				}
			}

			if (urlString.length() == 0)
			{
				ModalDialog.showMessageDialog(appFrame,
						i18n.getString("PlayerModule.invalidURL", urlString,
								msg),
						i18n.getString("PlayerModule.cantPlayTitle"),
						JOptionPane.ERROR_MESSAGE);

				url = null;
			}
		}

		try
		{
			client.addPlaybackListener(this);

			// appFrame must be a JFrame here. A failed cast, like any other failure in this block,
			// becomes StartupFailedException.
			waitingStatus = new WaitingStatus((JFrame)appFrame, url.getHost());
			waitingStatus.init();
			Platform.setFloating(waitingStatus, true);

			// :: shove this listener in *AFTER* the waiting status was
			// :: created
			WaitingStatusModel wsm = new WaitingStatusModel(this);
			wsm.addWaitingStatusListener(new WaitingStatusListenerImpl(
					waitingStatus));
			client.addPlaybackListener(wsm);

			client.play(url, this);

			ConferenceName nm = client.getConferenceName();

			if (nm != null)
				app.setAppTitle(nm.getDisplayName());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			throw new StartupFailedException(i18n.getString(
					"PlayerModule.cantPlayURL", url,
					ex.getMessage()),
					i18n.getString("PlayerModule.cantPlayTitle"));
		}

		// Reached only once the client has accepted the URL.
		setState(ST_PLAYING);
	}

	/**
	 * Stops playback, if the module is configured.
	 */
	public void stop()
	{
		// Does nothing until the module is configured.
		if (client == null)
			return;

		setState(ST_STOPPED);
	}

	public void playbackStatus(PlaybackEvent e)
	{
		// Model values are only written when they differ from the event.
		if (model.getDuration() != e.getPlaybackLength())
			model.setDuration(e.getPlaybackLength());

		if (model.getBufferedTime() != e.getBufferedTo())
			model.setBufferedTime(e.getBufferedTo());

		// A seek that has caught up ends here; RESYNC restores the state saved when the seek
		// began.
		if (inState(ST_SEEKING) && model.isSynchronized())
			setState(ST_RESYNC);

		if (model.getPlayingTime() != e.getPlayingAt())
			model.setPlayingTime(e.getPlayingAt());

		if (e.isResetting())
			app.reset();
	}

	public void stateChanged(ChangeEvent e)
	{
		setLabel(model.getDesiredTime());

		if (!model.isAdjusting() && !model.isSynchronized())
		{
			long wanted = model.getDesiredTime();
			long actual = model.getPlayingTime();

			// A desired time below 1 ms stops the client directly instead of seeking. Skip targets
			// therefore use 1 as the earliest point.
			if (wanted < 1)
			{
				PlaybackClient pbc = client;

				if (pbc != null)
					pbc.stop();

				return;
			}

			// Playback only moves forward, so an earlier time resets the client to the start, and
			// the seek then runs forward from there.
			if (wanted < actual)
			{
				// :: can't go backwards... need to seek from the beginning
				// :: that requires us to reset to that point... account
				// :: for that here
				PlaybackClient pbc = client;

				if (pbc != null)
					pbc.reset();
			}

			if (!inState(ST_SEEKING))
				setState(ST_SEEKING);
		}
	}


	public void fillError(URLFillErrorEvent ev)
	{
		// Playback is paused only if it was playing, and resumed after the dialog only in that
		// case. This call blocks until the dialog is hidden.
		boolean paused = false;

		// :: pause the player
		if (inState(ST_PLAYING))
		{
			paused = true;
			setState(ST_PAUSED);
		}

		DownloadErrorDialog dlg = new DownloadErrorDialog(this, ev);
		dlg.displayAndWait();

		// :: restart the player (if warranted)
		if (paused)
			setState(ST_PLAYING);
	}


	// ===========================================================================
	// Misc Methods
	// ===========================================================================

	protected void setLabel(long millis)
	{
		long sec = millis / 1000;
		boolean empty = true;

		// The label changes only when the whole second changes; the initial lastLabel of -1 forces
		// the first update.
		if (sec == lastLabel)
			return;

		lastLabel = sec;
		// Keeps a fixed width below 100 hours. 3725000 ms gives " 1:02:05" and 65000 ms gives "
		// 1:05", matching the initial "    0:00".
		int hrs = (int)(sec / 3600);
		sec -= (hrs * 3600);

		int min = (int)(sec / 60);
		sec -= (min * 60);

		StringBuffer buf = new StringBuffer();

		if (hrs > 0)
		{
			if (hrs < 10)
				buf.append(' ');
			buf.append(hrs);
			buf.append(':');
			empty = false;
		}
		else
			buf.append("   ");

		if (min < 10)
		{
			if (empty)
				buf.append(' ');
			else
				buf.append('0');
		}
		buf.append(min);
		buf.append(':');

		if (sec < 10)
			buf.append(0);
		buf.append(sec);

		label.setText(buf.toString());
	}

	/**
	 * Returns a new instance of the client for this module.
	 *
	 * @return client instance for this module
	 */
	public Client getSessionClient()
	{
		return new PlaybackClient();
	}

	/**
	 * Generates a menu item suitable for including in the index popup
	 * menus.
	 *
	 * @param entry Index entry to represent.
	 * @return Fully initialized menu item; location of menu is not set.
	 */
	private JMenuItem createIndexMenuItem(VCRFile.IndexEntry entry)
	{
		JMenuItem item = new CMenuItem();
		String itemText = null;
		I18nMessage mod = entry.getModuleIntl();
		String modName = null;
		String kind = entry.getKind();
		String detail = entry.getDetail();
		String time = StringUtils.formatTimeStamp(entry.getTime(), false);
		Icon modIcon = I18n.getIcon(mod);

		// A module with an icon is shown by its icon alone; without one, its name goes into the
		// text. The format depends on which of module name and detail are present.
		if (modIcon == null)
			modName = mod.toString();

		if (modName == null && detail == null)
		{
			itemText = i18n.getString("PlayerModule.indexMenuItemShort",
					kind, time);
		}
		else if (modName == null)
		{
			itemText = i18n.getString("PlayerModule.indexMenuItem", kind,
					detail, time);
		}
		else if (detail == null)
		{
			itemText = i18n.getString("PlayerModule.indexMenuItem",
					modName, kind, time);
		}
		else
		{
			itemText = i18n.getString("PlayerModule.indexMenuItemLong",
					modName, kind, detail, time);
		}

		item.setIcon(modIcon);
		item.setText(itemText);

		return item;
	}

	/**
	 * Skips ahead to the next stopping point in the filtered index. Skips
	 * repeated within a second continue from the last skip index.
	 */
	private void skipAhead()
	{
		long now = System.currentTimeMillis();
		VCRFile.IndexEntry[] index = getFilteredIndex();
		int ix;

		// Skips within a second continue from the last skip index instead of searching from the
		// desired time, so rapid presses step one entry each.
		if (now - lastSkipTime < 1000)
		{
			ix = lastSkipIndex + 1;

			// Clamped at index.length, which targets the end; the index may also have shrunk since
			// the last skip.
			if (ix > index.length)
				ix = index.length;
		}
		else
			ix = findSuccessor(index, model.getDesiredTime());

		long target;

		// Target 1 rather than 0, because stateChanged stops the client below 1. Entry targets are
		// 1 ms before the entry, e.g. an entry at 42000 gives 41999; the end gives duration - 1.
		if (ix < 0)
			target = 1;
		else if (ix >= index.length)
			target = model.getDuration() - 1;
		else
			target = index[ix].getTime() - 1;

		model.setDesiredTime(target);
		lastSkipTime = now;
		// lastSkipIndex starts at Integer.MIN_VALUE, but with lastSkipTime at 0 the first skip is
		// never within a second, so that start value is never stepped from.
		lastSkipIndex = ix;
	}

	/**
	 * Handles a request to skip/jump back to a point in time when the last
	 * stopping point occurred.
	 */
	private void skipBack()
	{
		long now = System.currentTimeMillis();
		VCRFile.IndexEntry[] index = getFilteredIndex();
		int ix;

		if (now - lastSkipTime < 1000)
		{
			ix = lastSkipIndex - 1;

			// -1 stands for the start of the recording, target 1.
			if (ix < -1)
				ix = -1;
		}
		else
			ix = findPredecessor(index, model.getDesiredTime());

		long target;

		if (ix < 0)
		{
			target = 1;
		}
		else if (ix >= index.length)
		{
			target = model.getDuration() - 1;
		}
		else
		{
			target = index[ix].getTime() - 1;
		}

		model.setDesiredTime(target);
		lastSkipTime = now;
		lastSkipIndex = ix;
	}

	/**
	 * Gets an array containing the entries in the recording index.
	 *
	 * @return Current index of the recording. If the playback client has
	 *         no index (or there is no client) a new empty index is
	 *         returned instead.
	 */
	VCRFile.IndexEntry[] getRawIndex()
	{
		// Never returns null; an empty array stands in for no index.
		PlaybackClient pbc = client;
		VCRFile.IndexEntry[] index = null;

		if (pbc != null)
			index = pbc.getRecordingIndex();

		if (index == null)
			index = new VCRFile.IndexEntry[0];

		return index;
	}

	/**
	 * Gets an array containing the entries in the recording index after
	 * all registered filters have been applied.
	 *
	 * @return Current filtered index of the recording. If no filtered
	 *         index is available a new empty index is returned instead.
	 */
	VCRFile.IndexEntry[] getFilteredIndex()
	{
		VCRFile.IndexEntry[] index = null;

		if (getFilterer() != null)
			index = (VCRFile.IndexEntry[])getFilterer().getData();

		if (index == null)
			index = new VCRFile.IndexEntry[0];

		return index;
	}

	/** Gets the duplicate filter model associated with this module's index. */
	ContemporousIndexFilter getDuplicatesFilter()
	{
		return dupeFilter;
	}

	/** Gets the filter used to skip over entries based on a mask pattern. */
	TextMatchFilter getTextFilter()
	{
		return textFilter;
	}

	/**
	 * Gets the data provider which filters the recording index, creating
	 * it on first use.
	 *
	 * @return Provider of the filtered index; <code>null</code> if none
	 *         could be created.
	 */
	protected FilteredIndexProvider getFilterer()
	{
		// While no filterer can be built because there is no client or provider, creation is
		// retried on each call.
		if (filterer == null)
			filterer = createFilterer();

		return filterer;
	}

	/**
	 * Creates a provider which applies the user filters, the text filter and
	 * the duplicates filter to the recording index.
	 *
	 * @return New filtered provider for the recording; if there is no client
	 *         or no recording index provider <code>null</code> is returned.
	 */
	protected FilteredIndexProvider createFilterer()
	{
		PlaybackClient pbc = client;

		if (pbc == null)
			return null;

		if (pbc.getRecordingIndexProvider() == null)
			return null;

		FilteredIndexProvider fp = null;

		fp = new FilteredIndexProvider(pbc.getRecordingIndexProvider());

		// User filters come first, then the text filter, then the duplicates filter. A user filter
		// that throws while being added is logged and left out.
		Iterator it = userFilters.iterator();

		while (it.hasNext())
		{
			try
			{
				fp.addFilter((IndexFilter)it.next());
			}
			catch (Throwable t)
			{
				Debug.exception(this, "createFilterer", t, true);
			}
		}

		fp.addFilter(textFilter);
		fp.addFilter(dupeFilter);

		return fp;
	}

	/**
	 * Traverses the supplied index and returns the index of the entry
	 * which occurs closest to the specified playback time.
	 *
	 * @param index    Array of index entries, sorted by occurance time.
	 * @param time     Playback time, in milliseconds.
	 * @param duration Total length of playback time.
	 * @return Index in the array of the entry whose time is closest to the
	 *         specified time. This will be -1 if the time is negative or
	 *         closer to the start than to the first entry, and may be
	 *         <code>index.length</code> if the specified time is closer to
	 *         the end of the recording than the last entry.
	 */
	static int findClosest(VCRFile.IndexEntry[] index, long time,
			long duration)
	{
		// prevDelta starts as the distance from the start of the recording, so a time nearer zero
		// than to the first entry gives -1. Entries before the time give a negative delta, which
		// never exceeds prevDelta. The scan stops at the first entry farther away than the best
		// distance so far. Example: time 15000 with entries at 10000 and 30000 gives deltas -5000
		// then 15000, so 0 is returned.
		long prevTime = 0;
		long prevDelta = time;

		if (time < 0)
			return -1;

		for (int ix = 0; ix < index.length; ix++)
		{
			long delta = index[ix].getTime() - time;

			if (prevDelta < delta)
				return ix - 1;

			prevDelta = Math.abs(delta);
		}

		// After the last entry, compare it with the distance to the end of the recording. The
		// comparisons are strict, so a tie goes to the later candidate and index.length means the
		// end is at least as near.
		long delta = duration - time;

		if (prevDelta < delta)
			return index.length - 1;

		return index.length;
	}

	/**
	 * Searches the index for the marker which occurs more than half a
	 * second after the supplied time (in milliseconds).
	 *
	 * @param index Array of index entries, sorted by occurance time.
	 * @param time  Playback time, in milliseconds.
	 * @return Index in the array of the first following entry after the
	 *         time. This will be 0 if the time is negative. If no
	 *         following entry is available <code>index.length</code> is
	 *         returned instead.
	 */
	static int findSuccessor(VCRFile.IndexEntry[] index, long time)
	{
		if (time < 0)
			return 0;

		for (int ix = 0; ix < index.length; ix++)
		{
			// Entries within 500 ms after the time are passed over, so a skip from just before an
			// entry moves past it. Example: at time 10000 an entry at 10400 is passed over and one
			// at 10600 is returned.
			if (index[ix].getTime() > time + 500)
				return ix;
		}

		return index.length;
	}

	/**
	 * Searches the index for the marker which occurs more than half a
	 * second before the supplied time (in milliseconds).
	 *
	 * @param index Array of index entries, sorted by occurance time.
	 * @param time  Playback time, in milliseconds.
	 * @return Index in the array of the last preceeding entry before the
	 *         time; <code>index.length - 1</code> if all entries precede
	 *         it. If the time is negative or no preceeding entry is
	 *         available -1 is returned instead.
	 */
	static int findPredecessor(VCRFile.IndexEntry[] index, long time)
	{
		if (time < 0)
			return -1;

		for (int ix = 0; ix < index.length; ix++)
		{
			// The first entry at or after time - 500 marks the boundary, and the entry before it
			// is returned, so an entry less than half a second before the time is passed over.
			// Example: time 10000 with entries 5000, 9700 and 12000 makes 9700 the boundary and
			// returns 0, the entry at 5000.
			if (index[ix].getTime() >= time - 500)
				return ix - 1;
		}

		return index.length - 1;
	}

	/** Helper to convert checked ClassNotFound into an error. */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked exception into an Error, so it can be used inside the conditional
			// expressions in configure and unconfigure.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// ------------------------------------------------------------------------
	//   I N N E R   C L A S S E S
	// ------------------------------------------------------------------------

	class TimeAPI implements PlaybackTimeAPI
	{
		/** Objects currently requesting suspended time compression. */
		private HashSet requestors = new HashSet();

		public boolean addDataChangeListener(DataChangeListener l)
		{
			// Returns false when there is no client or index provider, meaning the listener was
			// not added.
			if (client == null || client.getRecordingIndexProvider() == null)
				return false;

			client.getRecordingIndexProvider().addDataChangeListener(l);

			return true;
		}

		public void removeDataChangeListener(DataChangeListener l)
		{
			if (client == null || client.getRecordingIndexProvider() == null)
				return;

			client.getRecordingIndexProvider().removeDataChangeListener(l);
		}

		public byte getTier()
		{
			return 32;
		}

		public String getProvider()
		{
			return i18n.getString("PlayerModule.TimeAPI.ProviderPlayer");
		}

		public void suspendTimeCompression(Object obj)
		{
			boolean susp = false;

			// The first requestor disables compression. The set ignores duplicates, so one object
			// counts once however often it asks. The client call is made outside the lock.
			synchronized (this)
			{
				susp = requestors.isEmpty();

				if (!requestors.contains(obj))
					requestors.add(obj);
			}

			if (susp)
			{
				PlaybackClient pbc = client;

				if (pbc != null)
					pbc.setCompressionEnabled(false);
			}
		}

		public void resumeTimeCompression(Object obj)
		{
			boolean res = false;

			synchronized (this)
			{
				// Compression comes back only when the last requestor leaves; an object that never
				// asked changes nothing.
				res = requestors.remove(obj);
				res = res && requestors.isEmpty();
			}

			if (res)
			{
				PlaybackClient pbc = client;

				if (pbc != null)
					pbc.setCompressionEnabled(true);
			}
		}

		public long getPlayingTime()
		{
			return model.getPlayingTime();
		}

		public long getDuration()
		{
			return model.getDuration();
		}

		/**
		 * Drops every request and re-enables compression; setState calls this when leaving
		 * stopped.
		 */
		void reset()
		{
			synchronized (this)
			{
				requestors.clear();
			}

			PlaybackClient pbc = client;

			if (pbc != null)
				pbc.setCompressionEnabled(true);
		}
	}

	/**
	 * Dialog that allows the user to specify a VCR destination.
	 */
	static class ChooseVCR extends CDialog
	{
		JFileChooser chooser;
		JTextField urlText;
		private JPanel modePanel;
		private JPanel chooserPanel;
		JPanel buttonPanel;
		private JButton cancelButton;
		private JButton acceptButton;
		private ButtonGroup group;
		JRadioButton urlButton;
		private JRadioButton fileButton;
		String url;
		final PlayerModule outer;

		private ChooseVCR(PlayerModule outer)
		{
			super(outer.appFrame, outer.i18n.getString(
					"PlayerModule.SelectVCRDialog"), true);
			this.outer = outer;

			urlText = new JTextField();
			modePanel = new JPanel();
			chooserPanel = new JPanel(new BorderLayout());
			buttonPanel = new JPanel(new GridBagLayout());
			group = new ButtonGroup();
			url = null;

			Container contentPane = getContentPane();
			chooser = new CFileChooser();

			chooser.addChoosableFileFilter(new PlayerModule$5(this));

			chooser.addActionListener(new PlayerModule$6(this));

			cancelButton = new JButton(outer.i18n.getString("PlayerModule.cancel"));
			acceptButton = new JButton(outer.i18n.getString("PlayerModule.accept"));
			chooser.setApproveButtonText(acceptButton.getText());
			cancelButton.addActionListener(new PlayerModule$7(this));
			acceptButton.addActionListener(new PlayerModule$8(this));

			urlButton = new JRadioButton(
					outer.i18n.getString("PlayerModule.selectURL"));

			fileButton = new JRadioButton(
					outer.i18n.getString("PlayerModule.selectFile"));

			urlButton.addActionListener(new PlayerModule$9(this));

			fileButton.addActionListener(new PlayerModule$10(this));

			contentPane.setLayout(new BorderLayout());
			modePanel.add(urlButton);
			modePanel.add(fileButton);
			group.add(urlButton);
			group.add(fileButton);
			urlButton.setSelected(true);
			fileButton.setSelected(false);
			urlText.setVisible(true);
			chooser.setVisible(false);
			chooserPanel.add(urlText, BorderLayout.NORTH);
			chooserPanel.add(chooser, BorderLayout.CENTER);
			contentPane.add(modePanel, BorderLayout.NORTH);
			contentPane.add(chooserPanel, BorderLayout.CENTER);
			buttonPanel.add(acceptButton, new GridBagConstraint(0, 0, 1, 1,
					1.0,
					0.0,
					13, 0,
					new Insets(5, 0, 5, 5),
					0, 0));
			buttonPanel.add(cancelButton, new GridBagConstraint(1, 0, 1, 1,
					0.0, 0.0, 13, 0,
					new Insets(5, 0, 5, 5),
					0, 0));
			contentPane.add(buttonPanel, BorderLayout.SOUTH);


			pack();

			// :: center the dialog over the application frame
			Point loc = outer.appFrame.getLocation();
			loc.x += (outer.appFrame.getSize().width -
					getSize().width) / 2;
			loc.y += (outer.appFrame.getSize().height -
					getSize().height) / 2;
			setLocation(loc);

			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

			addWindowListener(new PlayerModule$11(this));
		}

		private String getURL()
		{
			return url;
		}

	}

	static class DownloadErrorDialog extends EasyDialog implements
			ActionListener
	{
		/** Event describing the download error. */
		private URLFillErrorEvent error;
		/** Monitor which allows a blocking thread to wait for the dialog. */
		private Object monitor;
		/** Top level panel for the content of the dialog. */
		private JPanel content;
		/** Scroller allowing exception details to be viewed. */
		private JScrollPane scroller;
		/** Message describing the troubling activity. */
		private JLabel msg;
		/** Details regarding what went wrong. */
		private JTextArea details;

		/** Press to stop downloading. */
		private JButton stopBtn;
		/** Press to continue - skip stream. */
		private JButton continueBtn;
		/** Press to start over from the beginning. */
		private JButton restartBtn;
		/** Press to report error. */
		private JButton reportBtn;
		private final PlayerModule outer;

		DownloadErrorDialog(PlayerModule outer, URLFillErrorEvent errEvent)
		{
			super(outer.appFrame, outer.i18n.getString(
					"PlayerModule.downloadErrorTitle"), false);
			this.outer = outer;
			monitor = new Object();
			content = new JPanel(new BorderLayout(6, 6));
			scroller = null;
			msg = null;
			details = new JTextArea("");
			stopBtn = null;
			continueBtn = null;
			restartBtn = null;
			reportBtn = null;
			error = errEvent;

			setResizable(true);

			// :: get details
			RandomAccessURL url = error.getSourceURL();
			String detailsText = error.getMessage();
			Throwable cause = error.getCause();
			URL src = url.getSourceURL();
			File f = url.getBackingFile();

			switch (error.getType())
			{
			case 1:
				msg = new JLabel(
						outer.i18n.getString("PlayerModule.downloadReadErrorMsg"));
				break;

			case 2:
				msg =
						new JLabel(outer.i18n.getString("PlayerModule.downloadWriteErrorMsg"));
				break;

			case 3:
				msg =
						new JLabel(outer.i18n.getString("PlayerModule.downloadParseErrorMsg"));
				break;

			default:
				msg =
						new JLabel(outer.i18n.getString("PlayerModule.downloadOtherErrorMsg"));
				break;
			}

			details.setLineWrap(true);
			details.setWrapStyleWord(true);

			if (detailsText != null)
			{
				details.append(detailsText + "\n");
			}


			if (cause != null)
			{
				details.append("\n" + cause + "\n");
			}

			if (src != null)
			{
				details.append("\n" + src.toString());
			}

			if (f != null)
			{
				details.append("\n" + f.getAbsolutePath());
			}

			scroller = new JScrollPane(details,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroller.setViewportBorder(BorderFactory.createEmptyBorder(6,
					6,
					6,
					18));

			content.add(msg, BorderLayout.NORTH);
			content.add(scroller, BorderLayout.CENTER);

			// :: keep the details pane between a minimum size and the
			// :: size of the application frame
			boolean changedDim = false;
			Dimension dim = details.getPreferredScrollableViewportSize();

			if (dim.width > outer.appFrame.getWidth())
			{
				dim.width = outer.appFrame.getWidth();
				changedDim = true;
			}

			// The minimum is applied after the frame limit, so a frame narrower than 400 still
			// gets a 400-wide pane; the same holds for height and 150.
			if (dim.width < 400)
			{
				dim.width = 400;
				changedDim = true;
			}

			if (dim.height > outer.appFrame.getHeight())
			{
				dim.height = outer.appFrame.getHeight();
				changedDim = true;
			}

			if (dim.height < 150)
			{
				dim.height = 150;
				changedDim = true;
			}

			if (changedDim)
				scroller.getViewport().setPreferredSize(dim);

			// :: setup the content now
			setContent(content);

			// The default disposition is that of the first option offered, in the order continue,
			// restart, cancel. It is set on the event before the user acts and stays 0 when no
			// option is offered. The buttons set the same values in actionPerformed.
			int defaultDisposition = 0;

			if (error.isContinuable())
			{
				continueBtn = makeButton(
						outer.i18n.getString("PlayerModule.downloadErrorContinueOpt"));
				continueBtn.setToolTipText(outer.i18n.getString(
						"PlayerModule.downloadErrorContinueOptTip"));
				continueBtn.addActionListener(this);

				if (defaultDisposition == 0)
				{
					defaultDisposition = 2;
					addActionButton(continueBtn, true);
				}
				else
					addAlternateActionButton(continueBtn);
			}

			if (error.isRestartable())
			{
				restartBtn = makeButton(
						outer.i18n.getString("PlayerModule.downloadErrorRestartOpt"));
				restartBtn.setToolTipText(outer.i18n.getString(
						"PlayerModule.downloadErrorRestartOptTip"));
				restartBtn.addActionListener(this);

				if (defaultDisposition == 0)
				{
					defaultDisposition = 8;
					addActionButton(restartBtn, true);
				}
				else
					addAlternateActionButton(restartBtn);
			}

			if (error.isCancelable())
			{
				stopBtn = makeButton(
						outer.i18n.getString("PlayerModule.downloadErrorCancelOpt"));
				stopBtn.setToolTipText(outer.i18n.getString(
						"PlayerModule.downloadErrorCancelOptTip"));
				stopBtn.addActionListener(this);

				if (defaultDisposition == 0)
				{
					defaultDisposition = 1;
					addActionButton(stopBtn, true);
				}
				else
					addAlternateActionButton(stopBtn);
			}

			reportBtn = new JButton(
					outer.i18n.getString("PlayerModule.downloadErrorReportOpt"));
			reportBtn.setToolTipText(outer.i18n.getString(
					"PlayerModule.downloadErrorReportOptTip"));
			reportBtn.addActionListener(this);
			addPassiveComponent(reportBtn);

			error.setDisposition(defaultDisposition);
		}

		public void actionPerformed(ActionEvent ev)
		{
			Object src = ev.getSource();

			// The report button only logs the cause and leaves the disposition unchanged.
			if (src == stopBtn)
				error.setDisposition(1);
			else if (src == restartBtn)
				error.setDisposition(8);
			else if (src == continueBtn)
				error.setDisposition(2);
			else if (src == reportBtn)
				Debug.exception(this, "actionPerformed", error.getCause(), true);
		}

		/**
		 * Wakes the thread blocked in displayAndWait.
		 */
		public void hide()
		{
			synchronized (monitor)
			{
				super.hide();
				monitor.notify();
			}
		}

		void displayAndWait()
		{
			Runnable showAction = new PlayerModule$12(this);

			// The monitor is held while the show is posted, so the notify in hide cannot come
			// before this thread starts waiting. The one-second timeout rechecks visibility on
			// each pass.
			synchronized (monitor)
			{
				Debug.swingInvokeLater(showAction);

				do
				{
					try
					{
						monitor.wait(1000);
					}
					catch (InterruptedException ignored)
					{ /* do nothing */ }
				}
				while (isVisible());
			}
		}
	}

}
