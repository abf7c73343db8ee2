package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class AudioBean extends ApplicationBean implements StreamingMediaAPI,
		TransmitListener, ChannelDataListener, ReceiveListener,
		InputListener, ChannelListener, ItemListener, PropertyChangeListener {
	/**
	 * Platform code 2 gets an 8000 Hz speaker default and every other platform gets 44100. Both
	 * values are in SAMP_RATES, so the fallback always passes the speaker-rate check.
	 */
	static final int SAMP_RATE_DEFAULT_FOR_SPKR = Platform.getPlatform() == 2 ? 8000
			: 44100;

	/**
	 * These are the only sample rates accepted from preferences. Any other stored value is
	 * replaced by a default rather than passed on.
	 */
	static final int[] SAMP_RATES = { 8000, 11025, 16000, 22050, 32000, 44100,
			48000 };

	private static I18n i18n = new I18n(AudioBean.class);

	/** Short narrative for accessibility purposes. */
	private final String ACCESSIBLE_MIKE_LEVEL = AudioBean.i18n
			.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL);

	/** Short narrative for accessibility purposes. */
	private final String ACCESSIBLE_SPKR_LEVEL = AudioBean.i18n
			.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL);

	/** Short narrative for accessibility purposes. */
	private final String ACCESSIBLE_TALK = AudioBean.i18n
			.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK);

	private final ImageIcon DEC_ICON = AudioBean.i18n
			.getIcon(StringsProperties.AUDIOBEAN_DECICON);

	private final ImageIcon INC_ICON = AudioBean.i18n
			.getIcon(StringsProperties.AUDIOBEAN_INCICON);

	/**
	 * Starts at 6, which both the start and stop commands accept. The commands change it only
	 * while holding stateLock, and volatile lets readers outside the lock see the latest value.
	 */
	private volatile int state = 6;

	private AudioEngine engine = null;

	private LinkedList loadTestAudio = null;

	/**
	 * Audio packets to send for load tests. The format is a linked list of
	 * short byte arrays. This queue is filled by
	 * {@link #loadLoadTestAudioQueue()}.
	 */
	private LinkedList loadTestAudioQueue = new LinkedList();

	/** The mike level slider component. */
	private JSlider mikeLevel = new JSlider();
	private JLabel mikeLabel = new JLabel();

	private JPanel mikePanel = new JPanel();

	/** The mike VU meter component. */
	private VUMeter mikeVUMeter = null;
	private final ImageIcon MIKE_ICON = AudioBean.i18n
			.getIcon(StringsProperties.AUDIOBEAN_MIKEICON);

	/** Supplies the talk hot key. */
	private AudioModule module = null;

	private boolean mute = false;

	private boolean muteForSetup = false;

	private JButton remoteTalkerDecBtn = new JButton();
	private JButton remoteTalkerIncBtn = new JButton();

	/**
	 * This has the same length as talkerAddrs, which has 34 slots.
	 */
	private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

	private JLabel spkrLabel = new JLabel();

	/** The speaker level slider component. */
	private JSlider spkrLevel = new JSlider();

	private JPanel spkrPanel = new JPanel();

	/** The speaker VU meter component. */
	private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(34);
	private final ImageIcon SPKR_ICON = AudioBean.i18n
			.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);

	private Object stateLock = new Object();

	/**
	 * Addresses for all known talkers. See
	 * {@link com.dormelio.jinx.ClientInfo#getAddress}.
	 */
	private short[] talkerAddrs = new short[34];

	/** Talk buttons for all talkers that may at any time be talking. */
	private JToggleButton[] talkButtons = new JToggleButton[0];
	/** The main Talk button. */
	private JToggleButton talkBtn = new JToggleButton();

	private MultilineLabel telephonyLabel = new MultilineLabel();

	private JButton telephonyModeBtn = new JButton();

	/** Holds the control to switch in/out of Audio/Telephony mode. */
	private JPanel telephonyPanel = new JPanel();

	/** The panel holding the remote talker gain buttons. */
	private JPanel volPanel = new JPanel();

	private final ImageIcon VOIP_MODE_ICON = AudioBean.i18n
			.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);

	/**
	 * Preference keys are prefKey plus a suffix, so prefKey "x" reads "x.agc". The default is true
	 * when the setting is absent.
	 */
	protected static boolean getPreferredAGC(final String prefKey,
			final Preferences prefs) {
		return prefs.getBooleanSetting(prefKey + ".agc", true);
	}

	protected static boolean getPreferredMikeBoost(final String prefKey,
			final Preferences prefs) {
		return prefs.getBooleanSetting(prefKey + ".mikeBoost", false);
	}

	protected static int getPreferredMikeSampleRate(final String prefKey,
			final Preferences prefs) {
		// A stored rate outside SAMP_RATES falls back to 44100, so a stored 12000 gives 44100.
		int sampRate = prefs.getIntegerSetting(prefKey + ".mikeSampRate",
				44100);
		try {
			for (int i = 0; i < SAMP_RATES.length; i++)
				if (sampRate == SAMP_RATES[i])
					return sampRate;
			return 44100;
		} catch (final Throwable t) {
			Debug.message(AudioBean.class, "getPreferredMikeSampleRate",
					"Cannot get mike sample rate: " + t);
		}
		return 44100;
	}

	protected static boolean getPreferredPeakLimiter(final String prefKey,
			final Preferences prefs) {
		return prefs.getBooleanSetting(prefKey + ".peakLimit", true);
	}

	protected static boolean getPreferredSilenceSuppression(
			final String prefKey, final Preferences prefs) {
		return prefs.getBooleanSetting(prefKey + ".suppressSilence", true);
	}

	protected static boolean getPreferredSpeakerMute(final String prefKey,
			final Preferences prefs) {
		return prefs.getBooleanSetting(prefKey + ".muteWhenTalking", false);
	}

	protected static int getPreferredSpeakerSampleRate(final String prefKey,
			final Preferences prefs) {
		// An unlisted stored rate falls back to SAMP_RATE_DEFAULT_FOR_SPKR, not to 44100.
		int sampRate = prefs.getIntegerSetting(prefKey + ".spkrSampRate",
				SAMP_RATE_DEFAULT_FOR_SPKR);
		try {
			for (int i = 0; i < SAMP_RATES.length; i++)
				if (sampRate == SAMP_RATES[i])
					return sampRate;
		} catch (final Throwable t) {
			Debug.message(AudioBean.class, "getPreferredSpeakerSampleRate",
					"Cannot get speaker sample rate: " + t);
		}
		return SAMP_RATE_DEFAULT_FOR_SPKR;
	}

	public String getProvider() {
		return "Audio";
	}

	public String getSourceName() {
		return "Audio";
	}

	/**
	 * Returns a name for the given state value.
	 * 
	 * @param state
	 *            the state value
	 * @return the name assigned to the state value
	 */
	private String getStateName(int state) {
		// Values outside DECODE_STATE get a generated name, so 42 gives "State #42".
		return (state >= 0) && (state < DECODE_STATE.length) ? DECODE_STATE[state]
				: "State #" + state;
	}

	/**
	 * Returns an index to the talker with the specified address.
	 * 
	 * @param talkerAddr
	 *            address for the talker
	 * @return index identifying the talker, or <code>-1</code> if the talker is
	 *         not recognized
	 */
	private int getTalkerIndex(final short talkerAddr) {
		// This is a linear scan in which the first matching slot wins. A duplicated address always
		// resolves to its lowest index.
		for (int i = 0; i < talkerAddrs.length; i++)
			if (talkerAddrs[i] == talkerAddr)
				return i;
		return -1;
	}

	public boolean startTransmitAudioCmd() {
		// The check and the state change both happen under stateLock, so two concurrent callers
		// cannot both start from the same state.
		synchronized (stateLock) {
			// Ignore while muted for setup
			if (muteForSetup)
				return false;

			// Take action if talking can be started
			switch (state) {
			case 3:
			case 5:
			case 6:
			case 7:
			case 11:
			case 13:
				// Prevent talking if floor is full
				if (floorIsFull())
					return false;

				// Every accepted state moves to state 1, and states not listed fall through to
				// false.
				updateState(1, null);

				return true;
			}
		}
		return false;
	}

	public boolean stopAudioCmd() {
		// Stopping is accepted from a different set of states than starting. States 5, 6, 11 and
		// 13 appear in both sets.
		synchronized (stateLock) {
			// Ignore while muted for setup
			if (muteForSetup)
				return false;

			// Take action if talking can be stopped
			switch (state) {
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
				// Every accepted state moves to state 2.
				updateState(2, null);
				return true;
			}
		}
		return false;
	}

	private String getTalkLabel(final boolean talkEnabled) {

		String talkLabel;
		// The hot key description replaces the plain label only when talking is enabled, a module
		// is set, and the key is valid, enabled and has a non-empty description.
		if (talkEnabled) {
			String talkKeyDesc = null;
			if (module != null) {
				// Use the talk hot key's description if it is usable
				final HotKey talkKey = module.getTalkHotKey();
				if (talkKey != null && talkKey.isValid() && talkKey.isEnabled()) {
					talkKeyDesc = talkKey.getKeyDesc();
					// An empty description counts as having none.
					if (talkKeyDesc.length() < 1)
						talkKeyDesc = null;
				}
			}
			if (talkKeyDesc == null)
				talkLabel = i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
			else
				talkLabel = talkKeyDesc;
		} else
			talkLabel = i18n
					.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);

		return talkLabel;
	}

	public byte getTier() {
		return 32;
	}

	public String getTrackName() {
		return "";
	}

	/**
	 * This collects every client in this client's group whose address is 2 or more, which can
	 * include this client. The result is whatever waitForClients returns for that set.
	 */
	private boolean groupListenersNotQuiesced() {
		final LinkedList groupClientList = new LinkedList();
		ClientInfo[] who = new ClientInfo[0];
		final ClientInfo ci = clients.getMyClient();
		final short group = ci.getGroupID();

		for (final Iterator iter = clients.iterator(); iter.hasNext();) {
			final ClientInfo thisClient = (ClientInfo) iter.next();
			if ((thisClient.getGroupID() == group)
					&& (thisClient.getAddress() >= 2))
				groupClientList.add(thisClient);
		}
		// Passing a zero-length ClientInfo array makes toArray return a correctly typed array of
		// exact size.
		who = (ClientInfo[]) groupClientList.toArray(who);
		return waitForClients(who);
	}

	protected boolean hasMikeBoost() {
		if (engine == null)
			return false;

		// A negative boost value is reported as no mike boost.
		return engine.getMikeBoost() >= 0;
	}

	public boolean isInputDeviceSelectionSupported() {
		if (engine == null)
			return false;

		return engine.isInputDeviceSelectionSupported();
	}

	public boolean isMuted() {
		return mute;
	}

	public boolean isOutputDeviceSelectionSupported() {
		if (engine == null)
			return false;

		return engine.isOutputDeviceSelectionSupported();
	}

	/**
	 * Determines if a particular client is a telephony bridge. Passes the
	 * request to the bean providing the TelephonyAPI.
	 * 
	 * @param clientAddr
	 *            address of the client to check
	 * @return <code>true</code> if the indicated client is a telephony bridge,
	 *         <code>false</code> if there is no telephony provider or the
	 *         client is not a bridge
	 */
	private boolean isTelephonyBridge(short clientAddr) {
		// Check for a telephony provider
		TelephonyAPI telephony = (TelephonyAPI) Imps
				.findBest(TelephonyAPI.class);
		// With no telephony provider registered, no client is treated as a bridge.
		if (telephony == null)
			return false;

		return telephony.isBridge(clientAddr);
	}

	public void itemStateChanged(final ItemEvent e) {
		final Object item = e.getItem();

		// The main Talk button and each per-talker button share one handler. Events from any other
		// item are ignored.
		if (item == talkBtn)
			processTalkPushed(((JToggleButton) item).isSelected());
		else
			for (int i = 0; i < talkButtons.length; i++)
				if (item == talkButtons[i]) {
					processTalkPushed(((JToggleButton) item).isSelected());
					break;
				}
	}

	/**
	 * Initializes the AudioBean.
	 * 
	 * @throws Exception
	 *             if the initialization fails
	 */
	private void jbInit() throws Exception {
		final BorderLayout beanLayout = new BorderLayout();
		final JPanel northPanel = new JPanel();
		final BorderLayout northLayout = new BorderLayout();

		final JPanel centrePanel = new JPanel();
		final BoxLayout centreLayout = new BoxLayout(centrePanel,
				BoxLayout.Y_AXIS);

		final JPanel buttonPanel = new JPanel();
		final BoxLayout buttonLayout = new BoxLayout(buttonPanel,
				BoxLayout.Y_AXIS);

		final JPanel vuPanel = new JPanel();

		telephonyModeBtn.setMargin(new Insets(0, 0, 0, 0));
		telephonyModeBtn.setIcon(VOIP_MODE_ICON);
		telephonyLabel.setFont(telephonyLabel.getFont().deriveFont(12.0F));
		telephonyLabel.setRows(2);
		// Placeholder text used to size the label.
		telephonyLabel.setText("Ffgpy?[]\u2610\u00b2\u2081");
		GuiUtils.keepTextSizedToFit(telephonyLabel, 9, 12);

		final ActionListener modeAction = new ActionListener() {
			public void actionPerformed(final ActionEvent ev) {
				toggleAudioMode();
			}
		};
		telephonyModeBtn.addActionListener(modeAction);

		mikeLabel.setIcon(MIKE_ICON);
		mikeLabel.setLabelFor(mikeLevel);

		spkrLabel.setIcon(SPKR_ICON);
		spkrLabel.setLabelFor(spkrLevel);

		// These client properties are set only under look-and-feel code 502.
		if (Platform.getLAF() == 502) {
			talkBtn.putClientProperty("JButton.buttonType", "icon");
			telephonyModeBtn.putClientProperty("JButton.buttonType", "square");
			telephonyModeBtn.putClientProperty("JComponent.sizeVariant", "mini");
		}

		// The margin is made square using the smaller of the top and left insets. The preferred
		// size is 46 plus twice that inset, so insets of 2 and 14 give 50 x 50.
		final Insets mrgn = talkBtn.getMargin();
		final int val = Math.min(mrgn.top, mrgn.left);
		final Dimension talkDim = new Dimension(46 + 2 * val, 46 + 2 * val);
		talkBtn.setMargin(new Insets(val, val, val, val));
		talkBtn.setPreferredSize(talkDim);
		talkBtn.setEnabled(false);
		talkBtn.setHorizontalTextPosition(JButton.CENTER);
		talkBtn.setVerticalTextPosition(JButton.BOTTOM);
		talkBtn.setToolTipText(i18n
				.getString(StringsProperties.AUDIOBEAN_TALKTIP));
		AccessibilityUtils.setAccessibleName(talkBtn, ACCESSIBLE_TALK);
		talkBtn.addItemListener(this);
		talkBtn.setIconTextGap(0);

		mikeLevel
				.setToolTipText(i18n
						.getString(StringsProperties.AUDIOBEAN_MIKELEVELTIP));
		AccessibilityUtils.setAccessibleName(mikeLevel, ACCESSIBLE_MIKE_LEVEL);

		mikeLevel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				mikeLevel_stateChanged(e);
			}
		});

		spkrLevel
				.setToolTipText(i18n
						.getString(StringsProperties.AUDIOBEAN_SPKRLEVELTIP));
		AccessibilityUtils.setAccessibleName(spkrLevel, ACCESSIBLE_SPKR_LEVEL);
		spkrLevel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				spkrLevel_stateChanged(e);
			}
		});

		remoteTalkerDecBtn.setIcon(DEC_ICON);
		remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
		remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
		remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
		RollOverBehavior.install(remoteTalkerDecBtn, false);
		remoteTalkerDecBtn
				.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));
		remoteTalkerDecBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				adjustRemoteMikeGain((byte) 18);
			}
		});

		remoteTalkerIncBtn.setIcon(INC_ICON);
		remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
		remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
		remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
		RollOverBehavior.install(remoteTalkerIncBtn, false);
		remoteTalkerIncBtn.setToolTipText(i18n
				.getString(StringsProperties.AUDIOBEAN_INCTIP));
		remoteTalkerIncBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				adjustRemoteMikeGain((byte) 17);
			}
		});

		// There is one small meter per talker slot. The range is computed in int, so
		// Short.MAX_VALUE + 1 is 32768 and does not wrap.
		for (int i = 0; i < remoteTalkerVUMeters.length; i++) {
			remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
			remoteTalkerVUMeters[i].setRange(Short.MAX_VALUE + 1);
			final Dimension preferredSize = remoteTalkerIncBtn
					.getPreferredSize();
			// Width is 3.5 times the height of the increment button, so a 14-pixel height gives
			// 49.
			preferredSize.width = 7 * preferredSize.height / 2;
			remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
		}

		setLayout(beanLayout);
		northPanel.setLayout(northLayout);
		add(northPanel, BorderLayout.NORTH);

		buttonPanel.setLayout(buttonLayout);
		northPanel.add(buttonPanel, BorderLayout.WEST);
		buttonPanel.add(Box.createVerticalGlue());
		final JPanel talkPanel = new JPanel();
		talkPanel.setLayout(new BorderLayout(4, 0));
		talkPanel.add(talkBtn, BorderLayout.CENTER);
		buttonPanel.add(talkPanel);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
		volPanel.add(Box.createVerticalGlue());
		volPanel.add(remoteTalkerIncBtn);
		volPanel.add(Box.createVerticalGlue());
		volPanel.add(remoteTalkerDecBtn);
		volPanel.add(Box.createVerticalGlue());
		volPanel.setVisible(false);
		talkPanel.add(volPanel, BorderLayout.EAST);
		// Capping the height at the preferred height stops the vertical BoxLayout from stretching
		// the Talk row. The glue above and below centres it instead.
		talkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, talkPanel
				.getPreferredSize().height));

		telephonyPanel.setLayout(new GridBagLayout());
		telephonyPanel.add(
				telephonyLabel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 6), 0, 0));
		telephonyPanel.add(
				telephonyModeBtn,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		telephonyPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
				telephonyModeBtn.getPreferredSize().height + 6));
		// Freezing the preferred size keeps later text changes in telephonyLabel from resizing the
		// panel.
		telephonyPanel.setPreferredSize(new Dimension(telephonyPanel
				.getPreferredSize()));
		northPanel.add(centrePanel, BorderLayout.CENTER);
		centrePanel.setLayout(centreLayout);

		centrePanel.add(vuPanel, null);

		final BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);

		layoutVUPane(mikePanel, mikeLabel, mikeLevel, mikeVUMeter);
		layoutVUPane(spkrPanel, spkrLabel, spkrLevel, spkrVUMeter);

		vuPanel.setLayout(vuLayout);
		vuPanel.add(Box.createVerticalGlue());
		vuPanel.add(mikePanel, null);
		vuPanel.add(Box.createVerticalGlue());
		vuPanel.add(spkrPanel, null);
		vuPanel.add(Box.createVerticalGlue());

		// Gap above the telephony mode section.
		centrePanel.add(Box.createVerticalStrut(6));
		centrePanel.add(telephonyPanel, null);

		// This height is measured while telephonyPanel is still visible, so the strut reserves
		// room for it. BoxLayout sizes hidden children as zero, so measuring after line 580 would
		// lose that room.
		final int h = centrePanel.getPreferredSize().height;
		if (h > buttonPanel.getPreferredSize().height)
			northPanel.add(Box.createVerticalStrut(h), BorderLayout.EAST);

		telephonyPanel.setVisible(false);
	}

	/**
	 * Assembles the audio controls in one of the volume pane panels.
	 * 
	 * @param panel
	 *            the panel holding the controls
	 * @param label
	 *            the level indicator label
	 * @param level
	 *            the level slider
	 * @param vu
	 *            the VU meter
	 */
	private void layoutVUPane(final JPanel panel, final JLabel label,
			final JSlider level, final VUMeter vu) {
		// This sets the meter's delta to 5, its range to 32768 and its height to 20. The width
		// stays free to grow.
		final BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
		panel.setLayout(layout);

		panel.add(label);
		panel.add(Box.createHorizontalStrut(4));
		panel.add(vu);
		vu.setBorder(null);
		vu.setDelta(5);
		vu.setRange(Short.MAX_VALUE + 1);
		vu.setPreferredSize(new Dimension(vu.getPreferredSize().width, 20));
		vu.setMaximumSize(new Dimension(Integer.MAX_VALUE, vu
				.getPreferredSize().height));
	}

	/**
	 * Assembles the audio controls in one of the volume pane panels, using a
	 * grid layout.
	 * 
	 * @param panel
	 *            the panel holding the controls
	 * @param label
	 *            the level indicator label
	 * @param level
	 *            the level slider
	 * @param vu
	 *            the VU meter
	 */
	private void layoutVUPaneHortizontal(final JPanel panel,
			final JLabel label, final JSlider level, final VUMeter vu) {
		// The label spans both grid rows, the meter sits in the top row and the slider in the
		// bottom row. Both the meter and the slider stretch horizontally.
		vu.setRange(Short.MAX_VALUE + 1);
		vu.setMaximumSize(new Dimension(Integer.MAX_VALUE, vu
				.getPreferredSize().height));

		panel.setLayout(new GridBagLayout());
		panel.add(
				label,
				new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		panel.add(
				vu,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		panel.add(
				level,
				new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
	}

	private void loadLoadTestAudioQueue() {
		// Unpack all the load-test audio messages we can load
		if (loadTestAudio == null) {
			// The master list is assigned before loading, so a failed load leaves it empty. Later
			// calls then never retry and copy nothing into the queue.
			loadTestAudio = new LinkedList();

			try {
				// Find the audio resource to use
				byte[] audio = new Resource(
						this,
						i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();
				// The backup resource is tried only when the primary load returns null.
				if (audio == null)
					audio = new Resource(
							this,
							i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP))
							.load();

				// Now chop the audio into pieces that will fit specified
				// packets
				if (audio != null) {
					// Pieces are at most 18 bytes and only the final piece can be shorter. A
					// 40-byte clip gives 18, 18 and 4.
					final int MaxPieceSize = 18;

					// Loop and copy out info, 18 or fewer bytes at a time
					for (int i = 0; i < audio.length; i += MaxPieceSize) {
						// Size of the next piece to create
						int pieceSize = audio.length - i;
						if (pieceSize > MaxPieceSize)
							pieceSize = MaxPieceSize;

						// Copy out portion to a byte array
						final byte[] piece = new byte[pieceSize];
						System.arraycopy(audio, i, piece, 0, pieceSize);

						// Put that piece into the audio queue
						loadTestAudio.addLast(piece);
					}
				} else
					throw new RuntimeException(
							"Cannot find load-test prerecorded audio");
			} catch (final Throwable t) {
				// Any load failure is logged and swallowed, and the queue refill below still runs.
				Debug.exception(this, "loadLoadTestAudioQueue", t, false);
			}
		}

		// Now copy all the audio messages from the master list to the
		// currently-playing queue, synchronizing access to the queue.
		Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
				loadTestAudioQueue);
		// The queue is cleared and refilled under its own lock so a reader never sees it
		// half-filled. The queue holds the same byte-array objects as the master list.
		synchronized (loadTestAudioQueue) {
			loadTestAudioQueue.clear();
			for (final Iterator iterator = loadTestAudio.iterator(); iterator
					.hasNext();)
				loadTestAudioQueue.addLast(iterator.next());
		}
		Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
				loadTestAudioQueue);
	}
}
