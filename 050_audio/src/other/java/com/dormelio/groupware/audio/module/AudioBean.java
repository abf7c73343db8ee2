package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.audio.ReceiveQueue;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.util.Preferences;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Resource;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.jinx.ClientEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.component.EasyDialog;
import java.io.DataInputStream;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.jinx.Client;
import java.awt.FontMetrics;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.swing.border.Border;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import java.awt.Component;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import com.dormelio.jinx.JinxLabelProps;

/**
 * Audio module bean driven by a state machine of EV_ events and ST_ states. DECODE_EVENT and
 * DECODE_STATE are indexed by those constant values, so a new constant needs its name at the same
 * position. Remote talkers occupy fixed slots in talkerAddrs and spkrCodecs, with NULL_ADDRESS
 * marking a free slot.
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener,
		ChannelListener, InputListener, ItemListener, PropertyChangeListener,
		ReceiveListener, StreamingMediaAPI, TransmitListener
	{
	/** Invalid event. */
	private static final int EV_INVALID = 0x00;

	/** A PUSH to TALK button was pressed. */
	private static final int EV_BUTTON_PRESSED = 0x01;

	/** A PUSH to TALK button was released. */
	private static final int EV_BUTTON_RELEASED = 0x02;

	/** The audio channel has unexpectedly failed. */
	private static final int EV_CHANNEL_DOWN = 0x03;

	/** The audio channel has become available. */
	private static final int EV_CHANNEL_UP = 0x04;

	/** Audio Floor was granted to this client. */
	private static final int EV_FLOOR_GRANTED_ME = 0x05;

	/** Audio Floor was granted to someone else. */
	private static final int EV_FLOOR_GRANTED_OTHER = 0x06;

	/** Audio Floor was revoked from this client. */
	private static final int EV_FLOOR_REVOKED_ME = 0x07;

	/** Audio Floor was revoked from someone else. */
	private static final int EV_FLOOR_REVOKED_OTHER = 0x08;

	/** The mike was muted. */
	private static final int EV_MIKE_MUTED = 0x09;

	/** Mike samples have arrived. */
	private static final int EV_MIKE_SAMPLES = 0x0A;

	/** The mike has started. */
	private static final int EV_MIKE_STARTED = 0x0B;

	/** The mike has stopped. */
	private static final int EV_MIKE_STOPPED = 0x0C;

	/** The mike was unmuted. */
	private static final int EV_MIKE_UNMUTED = 0x0D;

	/** Telephone mode was entered. */
	private static final int EV_PHONE_MODE_ENTERED = 0x0E;

	/** Telephone mode was exited. */
	private static final int EV_PHONE_MODE_EXITED = 0x0F;

	/** Speaker samples have arrived. */
	private static final int EV_SPKR_SAMPLES = 0x10;

	/** A moderator has allowed everyone to talk. */
	private static final int EV_TALKING_ALLOWED = 0x11;

	/** A moderator has banned everyone from talking. */
	private static final int EV_TALKING_BANNED = 0x12;

	/** The watchdog timer has expired. */
	private static final int EV_TIMEOUT = 0x13;

	/** Class constant to support debugging. */
	private static final String[] DECODE_EVENT = { "EV_INVALID",
			"EV_BUTTON_PRESSED", "EV_BUTTON_RELEASED", "EV_CHANNEL_DOWN",
			"EV_CHANNEL_UP", "EV_FLOOR_GRANTED_ME", "EV_FLOOR_GRANTED_OTHER",
			"EV_FLOOR_REVOKED_ME", "EV_FLOOR_REVOKED_OTHER", "EV_MIKE_MUTED",
			"EV_MIKE_SAMPLES", "EV_MIKE_STARTED", "EV_MIKE_STOPPED",
			"EV_MIKE_UNMUTED", "EV_PHONE_MODE_ENTERED", "EV_PHONE_MODE_EXITED",
			"EV_SPKR_SAMPLES", "EV_TALKING_ALLOWED", "EV_TALKING_BANNED",
			"EV_TIMEOUT" };

	/** Invalid state. */
	private static final int ST_INVALID = 0x00;

	/**
	 * A request for the audio Floor has been transmitted and the Audio Module
	 * is waiting for a grant.
	 */
	private static final int ST_AWAITING_FLOOR = 0x01;

	/** The audio Floor has been granted and the mike is being started. */
	private static final int ST_AWAITING_MIKE = 0x02;

	/** The audio channel is connected. */
	private static final int ST_CONNECTED = 0x03;

	/** A moderator has allowed everyone to talk. */
	private static final int ST_CONVERSING = 0x04;

	/**
	 * A moderator has allowed everyone to talk but your mike is still muted.
	 */
	private static final int ST_CONVERSING_MUTED = 0x05;

	/** The audio channel is not connected. */
	private static final int ST_DISCONNECTED = 0x06;

	/** The Audio Module is listening. */
	private static final int ST_LISTENING = 0x07;

	/** The audio Floor is being released. */
	private static final int ST_RELEASING_FLOOR = 0x08;

	/** The mike is being released. */
	private static final int ST_RELEASING_MIKE = 0x09;

	/** The local audio is transmitting audio from the mike to everyone else. */
	private static final int ST_TALKING = 0x0A;

	/** This client has the floor but the mike is muted. */
	private static final int ST_TALKING_MUTED = 0x0B;

	/** The audio medium is being used by telephony. */
	private static final int ST_TELEPHONE = 0x0C;

	/** Class constant to support debugging. */
	private static final String[] DECODE_STATE = { "ST_INVALID",
			"ST_AWAITING_FLOOR", "ST_AWAITING_MIKE", "ST_CONNECTED",
			"ST_CONVERSING", "ST_CONVERSING_MUTED", "ST_DISCONNECTED",
			"ST_LISTENING", "ST_RELEASING_FLOOR", "ST_RELEASING_MIKE",
			"ST_TALKING", "ST_TALKING_MUTED", "ST_TELEPHONE" };

	// Private static constants.
	//-----------------------------------------------------------------------------

	/** Enable the AGC by default. */
	static final boolean AGC_DEFAULT = true;

	/** preference key for automatic gain control enable/disable */
	private static final String AGC_PREF = ".agc";

	/** preference key for mike sample rate */
	private static final String MIKE_SAMP_RATE_PREF = ".mikeSampRate";

	/** preference key for speaker sample rate */
	private static final String SPKR_SAMP_RATE_PREF = ".spkrSampRate";

	/** preference key for microphone boost */
	private static final String MIKE_BOOST_PREF = ".mikeBoost";

	/** mike boost by default? */
	static final boolean MIKE_BOOST_DEFAULT = false;

	/** Enable the peak limiter by default. */
	static final boolean PEAK_LIMIT_DEFAULT = true;

	/** The fraction of full scale when the peak limiter should kick in. */
	static final double PEAK_LIMIT_LEVEL = 0.98;

	/** preference key for peak limiter enable/disable */
	private static final String PEAK_LIMIT_PREF = ".peakLimit";

	/** preference key for speaker mute when talking enable/disable */
	private static final String SPKR_MUTE_PREF = ".muteWhenTalking";

	/** speakers mute when talking option by default? */
	static final boolean SPKR_MUTE_DEFAULT = false;

	/** preference key for silence suppression enable/disable */
	private static final String SUPPRESS_SILENCE_PREF = ".suppressSilence";

	/** suppress silence by default? */
	static final boolean SUPPRESS_SILENCE_DEFAULT = true;

	/** Time over which attacks (coming after relative silence) occur. */
	private static final double ATTACK_TIME = 0.25;

	/** The target gain change per sample during an attack. */
	private static final double ATTACK_SLOPE = -15.564324999999998;

	/** Whether to generate sounds when the mute state changes. */
	public static final boolean BEEP_ON_MUTE_CHANGE = true;

	/** Time over which decays (coming after relative loudness) occur. */
	private static final double DECAY_TIME = 5.0;

	/** The target gain change per sample during a decay. */
	private static final double DECAY_SLOPE = 0.7782162499999999;

	/** Maximum allowed number of VoIP remote talkers by default. */
	private static final int DEFAULT_MAX_VOIP_TALKERS = 1;

	/** Default upper limit on the number of VoIP remote talkers. */
	private static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;

	/** The smallest multiplier for slider value adjustments. */
	private static final double MIN_GAIN = 0.25;

	/** The largest multiplier for slider value adjustments. */
	private static final double MAX_GAIN = 4.0;

	/** The width of one of the PUSH to TALK button image icons. */
	private static final int TALK_WIDTH = 46;

	/** The height of one of the PUSH to TALK button image icons. */
	private static final int TALK_HEIGHT = 46;

	/** The size of the maximum history of events the bean remembers. */
	private static final int EVENT_HIST_LEN = 100;

	/** Exclude self from the talker descriptions list. */
	private static final boolean EXCLUDE_SELF = true;

	/** Exclude telephone channel users from the talker descriptions list. */
	private static final boolean EXCLUDE_TELEPHONY = true;

	/** Font face used for HTML labels. */
	private static final String HTML_FACE_NAME = "Dialog";

	/** Include self in the talker descriptions list. */
	private static final boolean INCLUDE_SELF = !EXCLUDE_SELF;

	/** Include telephone channel users in the talker descriptions list. */
	private static final boolean INCLUDE_TELEPHONY = !EXCLUDE_TELEPHONY;

	/** The time this class was loaded. */
	private static final long LOAD_TIME = System.currentTimeMillis();

	/** Maximum allowed number of remote talkers. */
	private static final int MAX_TALKERS_LIMIT = 0x22;

	/** the maximum number of telephony talkers */
	private static final int MAX_TEL_TALKERS_LIMIT = 2;

	/** the maximum number of VoIP talkers */
	private static final int MAX_VOIP_TALKERS_LIMIT = MAX_TALKERS_LIMIT
			- MAX_TEL_TALKERS_LIMIT;

	/** Medium backlog limit. */
	private final int MEDIUM_BACKLOG_LIMIT = 8000;

	/** Factor by which the mike gain is decreased. */
	private static final float MIKE_DEC_FACTOR = 0.90f;

	/** Factor by which the mike gain is increased. */
	private static final float MIKE_INC_FACTOR = 1.1f;

	/** The minimum number of near peaks before the gain is reduced. */
	private static final int MIN_PEAK_SAMPLES = 5;

	/**
	 * The minimum number of consecutive silence buffers to see before turning
	 * on silence suppression.
	 */
	private static final int MIN_SILENCES_BEFORE_SUPPRESSION = 4;

	/**
	 * If the difference between the min and max samples is less than this,
	 * assume silence.
	 */
	private static final int NONSILENCE_THRESHOLD = 2000;

	/** The value used to indicate the absence of a talker. */
	private static final short NULL_ADDRESS = -32767;

	/** Don't set button labels just icons */
	private static final String NULL_LABEL = null;

	/** No button tool tip text */
	private static final String NULL_TIP = null;

	/** default sample rate for the mike */
	static final int SAMP_RATE_DEFAULT_FOR_MIKE = 44100;

	/** default sample rate for the speaker */
	static final int SAMP_RATE_DEFAULT_FOR_SPKR =
		(Platform.getPlatform() == 2) ? 8000 : 44100;

	/** user selectable sample rates */
	static final int[] SAMP_RATES = { 8000, 11025, 16000, 22050, 32000, 44100,
			48000 };

	/** The samples per millisecond */
	private static final int SAMPS_PER_MILLI = SAMP_RATES[0] / 1000;

	/** The maximum absolute sample size. */
	private static final double SAMPLE_RANGE = 31128.649999999998;

	/** Set the HTML type face when running Java 1.3 on OS 202. */
	private static final boolean SET_HTML_TYPE_FACE = Platform.getOS() == 202
			&& Platform.checkJavaVersion("1.3*");

	/** Small backlog limit. */
	private final int SMALL_BACKLOG_LIMIT = 3000;

	/** Status value indicating that the status is unknown. */
	private static final int STATUS_UNKNOWN = -1;

	/** Whether button labels may use HTML. */
	private static final boolean SUPPORTS_HTML_BTN_LABELS = false;

	/** Indicate that the PUSH to TALK button is enabled. */
	private static final boolean TALK_ENABLED = true;

	/** Indicate that the PUSH to TALK button is pressed. */
	private static final boolean TALK_PRESSED = true;

	/** Indicate that the TELEPHONE MODE button is enabled. */
	private static final boolean TEL_MODE_BTN_ENABLED = true;

	/** The value used to indicate try again. */
	private static final int TRY_AGAIN_OPTION = 0;

	/** The watchdog timer delay. */
	private static final int WATCHDOG_DELAY = 5000;

	// Private instance variables.
	//-----------------------------------------------------------------------------

	/** The localized resource bundle affiliated with this class. */
	private static I18n i18n = new I18n(AudioBean.class);

	/** Decrement icon for the pushbutton. */
	private final ImageIcon DEC_ICON = i18n.getIcon("AudioBean.decIcon");

	/** Label for requesting the floor. */
	private final String GET_FLOOR_LABEL = i18n.getString("AudioBean.getFlr");

	/** Increment icon for the pushbutton. */
	private final ImageIcon INC_ICON = i18n.getIcon("AudioBean.incIcon");

	/** Mike icon. */
	private final ImageIcon MIKE_ICON = i18n.getIcon("AudioBean.mikeIcon");

	/** Mike on the air icon. */
	private final ImageIcon MIKE_LIVE_ICON = i18n.getIcon("AudioBean.onTheAirIcon");

	/** Mike on mute icon. */
	private final ImageIcon MIKE_MUTED_ICON = i18n.getIcon("AudioBean.mutedIcon");

	/** Label for releasing the floor. */
	private final String RELEASE_FLOOR_LABEL = i18n.getString("AudioBean.relFlr");

	/** Speaker icon for the pushbutton. */
	private final ImageIcon SPKR_ICON = i18n.getIcon("AudioBean.speakerIcon");

	/** Label for the Start button. */
	private final String START_LABEL = i18n.getString("AudioBean.start");

	/** Label for the Stop button. */
	private final String STOP_LABEL = i18n.getString("AudioBean.stop");

	/** Icon for the talk button, or null if the resource is "null". */
	private final ImageIcon TALK_ICON = i18n.getString("AudioBean.talkIcon").equals("null") ? null
			: i18n.getIcon("AudioBean.talkIcon");

	/** Tip text for the talk button while not talking. */
	private final String TALK_TIP = i18n.getString("AudioBean.talkTip");

	/** Tip text for the talk button while talking. */
	private final String TALKING_TIP = i18n.getString("AudioBean.talkingTip");

	/** Icon for the telephone mode button. */
	private final ImageIcon TEL_MODE_ICON = i18n.getIcon("AudioBean.telephoneModeIcon");

	/** Icon for the telephone mode indicator. */
	private final ImageIcon USING_PHONE_ICON = i18n.getIcon("AudioBean.telephoneIcon");

	/** Tip text while talking by telephone. */
	private final String USING_PHONE_TIP = i18n.getString("AudioBean.telephoneTalkingTip");

	/** Icon for VoIP mode. */
	private final ImageIcon VOIP_MODE_ICON = i18n.getIcon("AudioBean.voipModeIcon");

	/** Warning icon for VoIP mode. */
	private final ImageIcon VOIP_MODE_WARN_ICON = i18n.getIcon("AudioBean.voipModeWarnIcon");

	/** Accessible name */
	private final String ACCESSIBLE_TALK = i18n.getString("AudioBean.accessible.talk");

	/** Indicate whether a floor release is awaited. */
	private volatile boolean awaitingFloorRelease = false;

	/**
	 * A count of any updated buttons that haven't been surfaced for painting to
	 * the screen.
	 */
	private volatile int buttonUpdatesPending = 0;

	/** Guards changes to buttonUpdatesPending. */
	private final Object buttonUpdatesLock = new Object();

	/** Indicate whether the channel is connected. */
	private volatile boolean connected = false;

	/** Are we running a load test at the moment. */
	private volatile boolean loadTestTimerTaskActive = false;

	/** The current message number. */
	private volatile int msgNumber = 1;

	/**
	 * Are local speaker(s) muted while the local microphone is active.
	 */
	private volatile boolean muteWhenTalking = false;

	/** The current audio state. */
	private volatile int state = ST_DISCONNECTED;

	/**
	 * Indicate whether or not a mike watchdog timeout fired while releasing
	 * the mike.
	 */
	private volatile boolean timedOutReleasingMike = false;

	/**
	 * Indicate whether or not a mike watchdog timeout fired while requesting
	 * the mike.
	 */
	private volatile boolean timedOutRequestingMike = false;

	/** TRUE to continue accepting late mike samples. */
	private boolean acceptLateMikeSamples = false;

	/** The attendee service. */
	private AttendeeService attendeeServer = null;

	/** The audio setup wizard. */
	private AudioSetupWizard audioSetupWizard = null;

	/** Audio submenu of Preferences menu. */
	private JMenu audioSubmenu = new JMenu();

	/** Separator for the Audio submenu. */
	private JSeparator audioSubmenuSeparator = new JSeparator();

	/** A list of users who want to know when the audio module state changes. */
	private ArrayList changeListeners = new ArrayList();

	/** Number of consecutive silence buffers seen so far. */
	private int consecutiveSilencesCnt = 0;

	/** Use automatic gain control. */
	private boolean enableAGC = AGC_DEFAULT;

	/** Use the peak limiter. */
	private boolean enablePeakLimit = PEAK_LIMIT_DEFAULT;

	/** The audio engine. */
	private AudioEngine engine = null;

	/** A <code>LightweightTimer</code> which evaluates the speaking status. */
	private LightweightTimer evaluateSpkrStatusTimer = null;

	/** Used to avoid sending overlapping timer tasks. */
	private boolean evaluateSpkrStatusTimerRunning = false;

	/** Index into the event and state history circular buffers. */
	private int eventHistCnt = 0;

	/** Event history. */
	private int[] eventHistEvents = new int[EVENT_HIST_LEN];

	/** State history. */
	private int[] eventHistStates = new int[EVENT_HIST_LEN];

	/** Event times history. */
	private long[] eventHistTimes = new long[EVENT_HIST_LEN];

	/** First channel data after returning from telephony mode. */
	private boolean first = false;

	/**
	 * Does this client have the audio floor.
	 * <P>
	 * This field is NOT a synonym for 'isTalking'. Talking may be suppressed or
	 * delayed. This field is merely intended to track whether the conference
	 * Chair believes that this user has the floor.
	 */
	private boolean haveTheFloor = false;

	/** Ignore or obey EV_TIMEOUT events. */
	private boolean ignoreTimeOut = false;

	/** The most recent suppressed silence buffer. */
	private short[] lastSuppressedSilence = null;

	/**
	 * The maximum allowed number of remote VoIP talkers currently permitted.
	 * (This does not include non-VoIP remote talkers, like the telephone
	 * bridge.)
	 */
	private int maxVoIPTalkers = DEFAULT_MAX_VOIP_TALKERS;

	/** The upper limit for maxVoIPTalkers. */
	private int maxVoIPTalkersLimit = DEFAULT_MAX_VOIP_TALKERS_LIMIT;

	/** List of audio buffers used for load testing. */
	private LinkedList loadTestAudio = null;

	/** Queue of load test audio buffers. */
	private LinkedList loadTestAudioQueue = new LinkedList();

	/** Set when load test audio has started. */
	private boolean loadTestAudioStarted = false;

	/** A <code>LightweightTimer</code> used for load testing. */
	private LightweightTimer loadTestTimer = null;

	/** Level control for the microphone. */
	private JSlider mikeLevel = new JSlider();

	/** Group the microphone level control visually with its label. */
	private JPanel mikePanel = new JPanel();

	/** VU meter for the microphone. */
	private VUMeter mikeVUMeter = null;

	/** Codec for mike samples. */
	private ECELPCodec mikeCodec = new ECELPCodec();

	/** Backpointer to the main module class. */
	private AudioModule module = null;

	/** Mute the mike. */
	private boolean mute = false;

	/** Mike muted for audio setup. */
	private boolean muteForSetup = false;

	/** Microphone label. */
	private JLabel mikeLabel = new JLabel();

	/** Stream for saving outgoing audio. */
	private BufferedOutputStream outgoingSaveStrm = null;

	/** Map of participant statuses. */
	private HashMap participantStatus = new HashMap();

	/** The input event that is currently pending. */
	private InputEvent pending = null;

	/** The preferred speaker sample rate. */
	private int preferredSpkrSampRate = 0;

	/** The audio protocol. */
	private AudioProtocol protocol = new AudioProtocol();

	/** The receive queue. */
	private ReceiveQueue recvQ = null;

	/** Menu item to remotely mute speakers while talking. */
	private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();

	/** The client targeted by the remote mute when talking menu items. */
	private ClientInfo remoteMuteWhenTalkingClient = null;

	/** Remotely initiated mode change menu item. */
	private JMenuItem remoteModeChangeMenuItem = new JMenuItem();

	/** The client targeted by the remote mode change menu item. */
	private ClientInfo remoteModeChangeClient = null;

	/** The addresses of the remote talkers. */
	private short[] remoteTalkerAddrs = new short[MAX_TALKERS_LIMIT];

	/** The number of valid elements in the remoteTalkerAddrs array. */
	private int remoteTalkerCnt = 0;

	/** Decrement button for remote talkers. */
	private JButton remoteTalkerDecBtn = new JButton();

	/** Increment button for remote talkers. */
	private JButton remoteTalkerIncBtn = new JButton();

	/** The display names of the talkers. */
	private String[] remoteTalkerNames = new String[MAX_TALKERS_LIMIT];

	/** The VU meters of the talkers. */
	private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[MAX_TALKERS_LIMIT];

	/** Menu item to remotely unmute speakers while talking. */
	private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

	/** The current running gain. */
	private double runningGain = 1.0;

	/** Participant selector. */
	private ParticipantSelector selector = null;

	/** Used to avoid triggering talk button when we have to change it. */
	private boolean settingButtonState = false;

	/** The speaker codecs, one for each possible talker. */
	private ECELPCodec[] spkrCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];

	/** Speaker label. */
	private JLabel spkrLabel = new JLabel();

	/** Level control for the speaker. */
	private JSlider spkrLevel = new JSlider();

	/** Group the speaker level control visually with its label. */
	private JPanel spkrPanel = new JPanel();

	/** The last speaker status. */
	private int spkrStatus = STATUS_UNKNOWN;

	/** VU meter for the speaker. */
	private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(MAX_TALKERS_LIMIT);

	/** A mutex for controlling the transitions between states. */
	private Object stateLock = new Object();

	/** List of things that want to be notified about streaming media events. */
	private LinkedList streamingMediaListeners = new LinkedList();

	/** PUSH to TALK button. */
	private JToggleButton talkBtn = new JToggleButton();

	/** Set of all talk buttons (including talk button). */
	private JToggleButton[] talkButtons = new JToggleButton[0];

	/** JToggleButton fonts to scale. */
	private Font[] talkFonts = new Font[] { talkBtn.getFont(), null, null,
			null, null };

	/** The addresses of the talkers, one per slot. */
	private short[] talkerAddrs = new short[MAX_TALKERS_LIMIT];

	/** A cache of the string describing the current talkers. */
	private String talkerDesc = null;

	/** TRUE if talking is allowed. */
	private boolean talkingAllowed = false;

	/** Adjustable identification label for the Telephone Mode button. */
	private MultilineLabel telephonyLabel = new MultilineLabel();

	/** Enter telephone mode. */
	private JButton telephonyModeBtn = new JButton();

	/** Group the telephony label and button. */
	private JPanel telephonyPanel = new JPanel();

	/**
	 * The client whose volume ACK is still pending.
	 * <P>
	 * A value of NULL_ADDRESS indicates no pending ACK.
	 */
	private short volAckPending = NULL_ADDRESS;

	/** Group the speaker and microphone level controls. */
	private JPanel volPanel = new JPanel();

	/** Wait for listeners menu item. */
	private JMenuItem waitForListenersMenuItem = new JMenuItem();

	/**
	 * Listen for the <code>waitForListenersMenuItem</code> being selected.
	 */
	private ActionListener waitForListenersListener;

	/** TRUE if waiting for selected listeners. */
	private boolean waitForSelected = false;

	/** Wait for selected listeners menu item. */
	private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();

	/** Watchdog timer; fires EV_TIMEOUT. */
	private LightweightTimer watchdogTimer = null;

	/** The transmit queue. */
	private TransmitQueue xmitQ = null;

	/** TRUE if telephone mode is active when disconnect happens. */
	private boolean isTelephoneModeAtDisconnect = false;

	/** Listen for changes to the preferences. */
	private PropertyChangeListener preferenceChangeListener;

	// Public instance methods.
	//-----------------------------------------------------------------------------

    public AudioBean()
    {
        // Set up instance objects.

        mikeVUMeter = new VUMeter(mikeLevel);

        // This replaces the meter made by the field initializer with one tied to the speaker
        // slider.
        spkrVUMeter = new SpkrVUMeter(MAX_TALKERS_LIMIT, spkrLevel);

        // Java fills short arrays with 0, so every slot is set to NULL_ADDRESS explicitly.
        // addTalker treats only NULL_ADDRESS as a free slot.
        for (int i = 0; i < MAX_TALKERS_LIMIT; i++) {
            // Each talker slot owns its own codec. addTalker resets or opens the decoder when a
            // slot is assigned.
            spkrCodecs[i] = new ECELPCodec();
            talkerAddrs[i] = NULL_ADDRESS;
        }

        // Build the watchdog timer.

        watchdogTimer = new LightweightTimer(new Runnable() {
            // Runs on the timer's thread, not the Swing thread. The timeout is fed into the state
            // machine like any other event.
            public void run() {
                updateState(EV_TIMEOUT, null);
            }
        });

        // Build the layout.

        try {
            // A layout failure is logged and construction continues, leaving the bean with an
            // incomplete UI rather than no instance.
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "AudioBean", ex, true);
        }

        // Registered last, so the codecs, talker slots and watchdog above are set before other
        // modules can obtain this API.
        Imps.provideAPI(StreamingMediaAPI.class, this);
    }

    public void addChangeListener(ChangeListener lst)
    {
        // Debug lock tracing brackets the synchronized block on changeListeners.
        Debug.lockEnter(this, "addChangeListener", "changeListeners",
            changeListeners);

        synchronized (changeListeners) {
            // The same listener added twice is registered once.
            if (!changeListeners.contains(lst)) {
                changeListeners.add(lst);
            }
        }

        Debug.lockLeave(this, "addChangeListener", "changeListeners",
            changeListeners);
    }

    public void addStreamingMediaListener(StreamingMediaListener l) {
        synchronized (streamingMediaListeners) {
            // Duplicate streaming media listeners are ignored.
            if (!streamingMediaListeners.contains(l)) {
                streamingMediaListeners.add(l);
            }
        }
    }

    protected void addTalkButton(JToggleButton btn)
    {
        synchronized (this) {
            // Copy-on-write: a new array one longer is built and published in one assignment. Code
            // holding the old reference keeps a complete array.
            JToggleButton [] btns = new JToggleButton[talkButtons.length + 1];

            System.arraycopy(talkButtons, 0, btns, 0, talkButtons.length);

            btns[talkButtons.length] = btn;
            // The listener is attached before the array is published, so a visible button is
            // always wired.
            btn.addItemListener(this);
            talkButtons = btns;
        }
    }

    private boolean addTalker(short talkerAddr)
    {

        // NULL_ADDRESS marks an empty slot, so storing it would make the slot look free.
        if (talkerAddr == NULL_ADDRESS) {
            throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
        }

        int talkerIdx = getTalkerIndex(talkerAddr);

        if (talkerIdx >= 0) {
            ClientInfo ci = clients.get(talkerAddr);

            Debug.message(this, "addTalker",
                "Duplicate talker: " + (ci == null ?
                    "Unknown" : ci.getDisplayName()));

            // A talker already holding a slot counts as added. Its decoder and engine channel are
            // left alone, so repeated adds do not reset the stream.
            return true;

        }

        int firstSlot;

        int lastSlot;

        // The slot range depends on whether the address is a telephony bridge.
        if (isTelephonyBridge(talkerAddr)) {
            firstSlot = MAX_VOIP_TALKERS_LIMIT;
            // Telephony bridges get only the last two slots: MAX_TALKERS_LIMIT is 0x22 (34) and
            // MAX_TEL_TALKERS_LIMIT is 2, so firstSlot is 32 and lastSlot is 33.
            lastSlot = firstSlot + MAX_TEL_TALKERS_LIMIT - 1;
        } else {
            firstSlot = 0;

            // VoIP talkers use slots 0 to 31 (MAX_VOIP_TALKERS_LIMIT - 1). A full VoIP range never
            // spills into the telephony slots, and the reverse holds too.
            lastSlot = MAX_VOIP_TALKERS_LIMIT - 1;
        }

        // Reused as the result of the free-slot search; -1 means none found.
        talkerIdx = -1;

        // Takes the lowest free slot in the range.
        for (int i = firstSlot; i <= lastSlot; i++) {
            if (talkerAddrs[i] == NULL_ADDRESS) {
                talkerIdx = i;

                break;
            }
        }

        // No free slot in the talker's range means the talker is refused. The caller sees false
        // and no slot, decoder or engine channel is touched.
        if (talkerIdx < 0) return false;
        talkerAddrs[talkerIdx] = talkerAddr;

        // The slot may have been used by an earlier talker, so an open decoder is reset rather
        // than reused with leftover state. If opening fails, this is only logged: the slot stays
        // assigned and the method still returns true.
        if (spkrCodecs[talkerIdx].isDecoderOpen()) {
            spkrCodecs[talkerIdx].resetDecoder();
        } else if (!spkrCodecs[talkerIdx].openDecoder()) {
            Debug.error(this, "addTalker",
                "Cannot open decoder " + talkerIdx);
        }

        // Reset the engine's speaker channel for this slot.

        if (engine != null) {
            // The engine's per-slot speaker channel is reset along with the decoder, so the new
            // talker starts clean.
            engine.resetSpkrChannel(talkerIdx);
        }

        // Update the talker description.

        updateTalkerDesc();

        return true;
    }

    /**
     * Lowers the mike gain when too many samples in one buffer come near full scale.
     */
    private void adjustMikePeak(short[] samples)
    {

        // With the peak limiter off, loud buffers never lower the gain.
        if (!enablePeakLimit) return;
        int peakedCount = 0;
        // Short.MAX_VALUE + 1 is computed as an int, so this is 32768 * 0.98 = 32112.64, truncated
        // to 32112.
        int peakLimit = (int) ((Short.MAX_VALUE + 1) * PEAK_LIMIT_LEVEL);

        for (int i = 0; i < samples.length; i++) {
            // samples[i] is promoted to int before negation, so -(-32768) gives 32768 and does not
            // wrap back to a negative short.
            if (samples[i] < 0) {
                if (-samples[i] > peakLimit) peakedCount++;
            } else if (samples[i] > peakLimit) {
                peakedCount++;
            }
        }

        // At least six samples (more than MIN_PEAK_SAMPLES) must exceed the limit in one buffer.
        // The gain is then scaled by 0.98, which adjustLocalMikeGain turns into a drop of at least
        // 2.
        if (peakedCount > MIN_PEAK_SAMPLES) adjustLocalMikeGain((float) PEAK_LIMIT_LEVEL);
    }

    /**
     * Adjust the local microphone gain slider by the given multiplier.
     *
     * @param mult the multiplier
     */
    protected void adjustLocalMikeGain(float mult)
    {
        // A disabled mike slider blocks every gain change, including peak limiting and chair
        // requests.
        if (!mikeLevel.isEnabled()) return;

        int delta = 0;

        int gain = mikeLevel.getValue();

        // Decreases round away from zero with floor and are at least 2. Example: gain 50 with mult
        // 0.9 gives -5, so 45. Gain 10 with mult 0.98 gives floor(-0.2) = -1, which is widened to
        // -2, so 8.
        if (mult < 1) {
            delta = (int) Math.floor((mult - 1) * gain);

            if (delta > -2) delta = -2;
        } else {
            // Any mult of 1 or more takes this branch and raises the gain by at least 2, rounding
            // up with ceil. Example: gain 50 with mult 1.1 gives ceil(5.0...) = 5 or 6, depending
            // on float rounding of 1.1f.
            delta = (int) Math.ceil((mult - 1) * gain);

            if (delta < 2) delta = 2;
        }

        // The result is held within 1 to 100 whatever the multiplier. A gain already at a bound
        // yields adjGain == gain, so no update is posted.
        final int adjGain = Math.min(Math.max(gain + delta, 1), 100);

        if (adjGain != gain) {
            // The slider is changed on the Swing event thread. The value read above can be stale
            // by the time this runs, and the new value is set absolutely rather than relative to
            // it.
            Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        if (AudioDebug.GAIN.show()) {
                            Debug.message(this, "run",
                                "Setting mike slider to " + adjGain);
                        }

                        mikeLevel.setValue(adjGain);
                    }
                });
        }
    }

    /**
     * React to a request to adjust the local mike gain. The gain is adjusted
     * only if the source is in the chair and this client is talking.
     *
     * @param src the address of the requesting client.
     * @param mult the gain multiplier
     */
    private void adjustLocalMikeGain(short src, float mult)
    {

        // Muted talking and conversing states count as talking, so a chair can adjust the gain
        // while this client's mike is muted.
        boolean isTalking = (state == ST_CONVERSING) ||
            (state == ST_CONVERSING_MUTED) || (state == ST_TALKING) ||
            (state == ST_TALKING_MUTED);

        // Chair membership is looked up on each request, so chair changes apply at once.
        Chair chair = ChairProtocol.getChair(clients);

        // The gain changes only when the requester is in the chair and this client is in a talking
        // state. Other requests are ignored for the gain but still forwarded below.
        if (chair.contains(src) && isTalking) {
            if (AudioDebug.GAIN.show()) {
                Debug.message(this, "adjustLocalMikeGain",
                    "src=" + src + ", mult=" + mult + ", gain=" +
                    mikeLevel.getValue());
            }

            adjustLocalMikeGain(mult);
        }

        // Pass the event on to the channel data listeners.

        ChannelDataEvent e = ChannelDataEvent.getInstance(this, src,
                (byte) 16);

        // Listeners get the event whether or not the local gain was changed.
        fireChannelData(e);
    }

	/** Scales the local speaker volume, changing it by at least 2. */
	protected void adjustLocalSpkrVolume(float mult)
	{
		final int volume = spkrLevel.getValue();
		int delta = 0;
		if (mult < 1f)
		{
			// The delta is always at least 2 in the chosen direction, so small multipliers still
			// move the slider. For example, at volume 50 a multiplier of 1.01 gives ceil(0.5) = 1,
			// which is raised to 2. A multiplier of exactly 1 goes up by 2.
			delta = (int)Math.floor((mult - 1f) * volume);
			if (delta > -2)
			{
				delta = -2;
			}
		}
		else
		{
			delta = (int)Math.ceil((mult - 1f) * volume);
			if (delta < 2)
			{
				delta = 2;
			}
		}
		// The result is clamped to 1..100, so this never mutes the speaker entirely.
		final int adjVol = Math.min(Math.max(volume + delta, 1), 100);
		if (adjVol != volume)
		{
			// The slider is only changed on the Swing thread.
			Debug.swingInvokeLater(new Runnable() {	public void run()
			{ spkrLevel.setValue(adjVol); } });
		}
	}

	/**
	 *  Adjusts the mike gain of a remote talker, letting the user pick the
	 *  talker from a menu when there are several.
	 */
	protected void adjustRemoteMikeGain(final byte op)
	{
		final short myAddr = clients.getMyAddress();
		remoteTalkerCnt = 0;
		Debug.lockEnter(this, "adjustRemoteMikeGain", "stateLock", stateLock);
		synchronized (stateLock)
		{
			for (int i = 0; i < 34; i++)
			{
				final short talkerAddr = talkerAddrs[i];
				if ((talkerAddr != -32767) && (talkerAddr != myAddr))
				{
					final ClientInfo ci = clients.get(talkerAddr);
					final String talkerName = (ci == null) ? null : ci.getDisplayName();
					if (talkerName != null)
					{
						// This is an insertion sort by display name, which keeps remoteTalkerNames
						// and remoteTalkerAddrs in the same order. Empty slots, this client and
						// talkers with no display name are skipped.
						int j = remoteTalkerCnt;
						while ((j > 0) && (talkerName.compareTo(remoteTalkerNames[j - 1]) < 0))
						{
							remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
							remoteTalkerNames[j] = remoteTalkerNames[j - 1];
							j--;
						}
						remoteTalkerAddrs[j] = talkerAddr;
						remoteTalkerNames[j] = talkerName;
						remoteTalkerCnt++;
					}
				}
			}
		}
		Debug.lockLeave(this, "adjustRemoteMikeGain", "stateLock", stateLock);
		if (remoteTalkerCnt < 1)
		{
			return;
		}
		// With a single remote talker the adjustment is sent directly and no menu is shown.
		if (remoteTalkerCnt == 1)
		{
			sendVolumeAdjustment(op, remoteTalkerAddrs[0]);
			return;
		}
		final RemoteMikeAdjustMenu menu = new RemoteMikeAdjustMenu(getAppFrame());
		for (int i = 0; i < remoteTalkerCnt; i++)
		{
			menu.add(remoteTalkerNames[i], remoteTalkerVUMeters[i]);
		}
		menu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				// The event ID is the index of the chosen menu item, which matches the sorted
				// arrays.
				final int idx = ae.getID();
				sendVolumeAdjustment(op, remoteTalkerAddrs[idx]);
			}
		});
		// Op 17 anchors the menu on the increment button, and any other op anchors it on the
		// decrement button.
		menu.show((op == 17) ? remoteTalkerIncBtn : remoteTalkerDecBtn);
	}

	/**
	 *  Applies automatic gain control to the samples, keeping the gain between
	 *  0.25 and 4 and lowering it so that no sample exceeds the peak level.
	 */
	private short[] automaticGainControl(short[] samples)
	{
		if (!enableAGC)
		{
			return samples;
		}
		// Processed samples go into a new array and the input is left unchanged. When AGC is off,
		// the input array itself is returned.
		final short[] newSamples = new short[samples.length];
		for (int i = 0; i < samples.length; i++)
		{
			// effectivePeak is the largest input magnitude that stays at or below the peak level
			// at the current gain. For example, at gain 2.0 it is about 15564.
			final double effectivePeak = 31128.649999999998 / runningGain;
			// The magnitude is computed as an int, so a sample of -32768 becomes 32768 without
			// overflowing a short.
			final int absSample = ((samples[i] >= 0) ? samples[i] : (-samples[i]));
			double gainDelta = 0D;
			if (absSample > effectivePeak)
			{
				gainDelta = ATTACK_SLOPE / 31128.649999999998;
			}
			else if (absSample < effectivePeak)
			{
				gainDelta = DECAY_SLOPE / 31128.649999999998;
			}
			// runningGain carries over from one call to the next, so the gain ramps smoothly
			// across buffers. Each sample moves it by at most one slope step and then clamps it to
			// 0.25..4.
			runningGain += gainDelta;
			if (runningGain > 4D)
			{
				runningGain = 4D;
			}
			else if (runningGain < 0.25D)
			{
				runningGain = 0.25D;
			}
			final double newSample = runningGain * absSample;
			if (newSample > 31128.649999999998)
			{
				// If the sample would still exceed the peak, the gain is cut so this sample lands
				// exactly on the peak. For example, a sample of 20000 at gain 2.0 drops the gain
				// to about 1.556. absSample is always positive here, because a zero sample can
				// never exceed the peak.
				runningGain = 31128.649999999998 / (double)absSample;
			}
			newSamples[i] = (short)(runningGain * (double)samples[i]);
		}
		return newSamples;
	}

	/**
	 *  Registers with the attendee service, opens the audio engine and, when no
	 *  audio is available, asks whether to go on and disables the audio controls.
	 *
	 * @throws  InstantiationException
	 */
	protected void audioInit() throws InstantiationException
	{
		// Start Attendee Feed
		if (AttendeeService.isCapturingData())
		{
			attendeeServer = AttendeeService.registerAudioModule(
					"Audio",
					"Audio",
					i18n.getIcon("BrowserAudioSupport.thinClientIcon"),
					(byte) 1,
					(byte) 10);
			if (attendeeServer != null)
			{
				attendeeServer.setTitle("");
				attendeeServer.setFeedVisible(false);
			}
		}

		engine = AudioEngine.getInstance(getAppFrame());

		// With no engine, the user either quits (any answer other than 0 exits with status 2) or
		// continues with all audio controls disabled and zeroed. In that case no listeners and no
		// setup wizard are created.
		if (engine == null)
		{
			final int confirm = ModalDialog.showConfirmDialog(
					this,
					i18n.getString("AudioBean.noAudioMsg"),
					i18n.getString("AudioSystem.errorTitle"),
					0,
					0);
			if (confirm != 0)
			{
				System.exit(2);
			}
			talkBtn.setEnabled(false);
			for (int i = 0; i < talkButtons.length; i++)
			{
				talkButtons[i].setEnabled(false);
			}
			mikeLevel.setEnabled(false);
			mikeLevel.setValue(0);
			spkrLevel.setEnabled(false);
			spkrLevel.setValue(0);
			return;
		}

		setState(6);
		try
		{
			engine.addInputListener(this);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "audioInit", ex, true);
			// If the input listener cannot be added, setup stops here and the change listener and
			// setup wizard are not created.
			return;
		}
		engine.addChangeListener(
				new AudioEngine.ChangeListener()
				{	public void stateChanged(final AudioEngine.ChangeEvent event)
		{ Debug.swingInvokeLater(new Runnable()
			{public void run()
				{
					switch (event.getType())
					{
						case AudioEngine.ChangeEvent.TYPE_INPUT_CHANGED:
							// The mike is re-enabled on the new input device if the user is
							// currently talking.
							if (talkBtn.isSelected())
							{
								engine.setMike(true);
							}
							AudioService.fireAudioInChange(clients.getMyAddress(), engine.getEnabledInput());
							break;
						case AudioEngine.ChangeEvent.TYPE_OUTPUT_CHANGED:
							AudioService.fireAudioOutChange(clients.getMyAddress(), engine.getEnabledOutput());
							break;
					}
					// A negative gain from the engine disables the matching slider.
					mikeLevel.setEnabled((EventQueue.isDispatchThread() ?
								talkBtn : talkButtons[0]).isSelected() && engine.getMikeGain() >= 0);

					spkrLevel.setEnabled(engine.getSpkrGain() >= 0);
				} });
				} });

		audioSetupWizard = new AudioSetupWizard(getAppFrame());
	}

	private void awaitFloorRelease()
	{
		// The warning is shown only once while awaitingFloorRelease stays set.
		if (!awaitingFloorRelease)
		{
			awaitingFloorRelease = true;
			ModalDialog.showMessageDialogAsync(-1,
					getAppFrame(),
					i18n.getString("AudioBean.serviceNotResponding"),
					i18n.getString("AudioSystem.warningTitle"),
					2);
		}
	}

	/** Updates the state and the mike level control when the channel goes online or offline. */
	public void channelStateChanged(ChannelEvent ev)
	{
		switch (ev.getState())
		{
			case 1:
				updateState(4, null);
				Debug.swingInvokeLater(new Runnable() {	public void run()
				{
					final boolean playback = isPlayback();
					mikeLevel.setEnabled(
						(! playback) && (engine != null) && (engine.getMikeGain() >= 0));
				} });
				// Now that we're live ...
				if (isTelephoneModeAtDisconnect)
				{
					// The channel went offline while in telephony mode (12), so telephony mode is
					// re-entered and the telephony service is switched back to audio mode 2.
					setState(12);
					isTelephoneModeAtDisconnect = false;

					final TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
					if (telephony != null)
					{
						telephony.setAudioMode(2);
					}
					else
					{
						Debug.message(this, "channelStateChanged", "Could not get the telephony IMPS");
					}
				}
				break;
			case 2:
				// This must be read before updateState(3) overwrites state, or the telephony mode
				// would be lost. It is restored when the channel next comes online.
				isTelephoneModeAtDisconnect = (state == 12);
				updateState(3, null);
				Debug.swingInvokeLater(new Runnable() {	public void run()
				{ mikeLevel.setEnabled((engine != null) && (engine.getMikeGain() >= 0)); } });
				break;
			default:
				String msg = "Invalid channel state: " + ev.getState();
				Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
				break;
		}
	}

	/**
	 *  Marks every talker slot as empty and updates the talker description
	 */
	private void clearAllTalkers()
	{
		for (int i = 0; i < talkerAddrs.length; i++)
		{
			// -32767 marks an empty talker slot.
			talkerAddrs[i] = -32767;
		}

		updateTalkerDesc();
	}

	/**
	 *  Removes all the audio status indicators from the clients
	 */
	private void clearStatusIndicators()
	{
		for (Iterator iter = clients.iterator(); iter.hasNext();)
		{
			final ClientInfo ci = (ClientInfo)iter.next();
			// Null client entries are skipped. The status map is cleared regardless.
			if (ci != null)
			{
				ci.setProperty("audioYellowStatus", false);
				ci.setProperty("audioRedStatus", false);
			}
		}
		participantStatus.clear();
	}

	/** Closes the audio engine and detaches this bean from its module. */
	public void close()
	{
		if (engine != null)
		{
			engine.close();
		}
		setModule(null);
	}

	/** Closes the file used to save outgoing audio, if one is open */
	private void closeOutgoingSaveFile()
	{
		if (outgoingSaveStrm != null)
		{
			try
			{
				outgoingSaveStrm.close();
			}
			catch (Throwable t)
			{
				Debug.error(this, "closeOutgoingSaveFile", "Cannot close outgoing audio file:\n" + t);
			}
			// The stream is dropped even if close fails, so it is never closed twice.
			outgoingSaveStrm = null;
		}
	}

	/**
	 *  Returns the number of talkers in the channel.
	 *
	 * @param   excludeSelf       should the local client be excluded from the count
	 * @param   excludeTelephony  whether to exclude the telephony slots from the
	 *      counts
	 * @return  the number (zero or positive) of talkers
	 */
	private int countTalkers(boolean excludeSelf, boolean excludeTelephony)
	{
		final short myAddr = clients.getMyAddress();
		int talkerCnt = 0;
		// Slots 32 and 33 are the telephony slots, so excluding telephony counts only the first
		// 32.
		final int talkerLim = excludeTelephony ? 32 : talkerAddrs.length;
		for (int i = 0; i < talkerLim; i++)
		{
			if (talkerAddrs[i] == myAddr)
			{
				if (! excludeSelf)
				{
					talkerCnt++; // count local
				}
			}
			else if (talkerAddrs[i] != -32767)
			{
				talkerCnt++; // a usable talker
			}
		}
		return talkerCnt;
	}

	/** Enables the audio submenu. */
	private void enableAudioSubmenu()
	{
		// This re-posts itself to the Swing thread when called from elsewhere.
		if (! SwingUtilities.isEventDispatchThread())
		{
			Debug.swingInvokeLater(new Runnable() {	public void run()
			{ enableAudioSubmenu(); } });
			return;
		}
		// The submenu is removed first so it is never added twice. It is added back only when
		// populateAudioSubmenu reports that it has content.
		module.getApp().removeInterfaceItem(module,
				3, 2, this.audioSubmenu);
		if (populateAudioSubmenu())
		{
			module.getApp().addInterfaceItem(module,
					3, 2, this.audioSubmenu);
		}
	}

	/**
	 *  Reports this client's speaker backlog status, and keeps re-checking it
	 *  every 500 ms while there is a backlog.
	 */
	private void evaluateSpkrStatus()
	{
		synchronized (stateLock) {
		// Each packet in the longest receive stream counts as 240 ms. For example, 1000 ms in the
		// engine plus 10 queued packets gives 3400 ms, which reports status 2.
		final int backlogMillis = ((engine == null) ? 0 : engine.getSpkrBacklogMillis()) +
				((recvQ == null) ? 0 : (recvQ.getLongestStreamCount() * 240));
		if (backlogMillis > 8000)
		{
			sendStatus(4);
		}
		else if (backlogMillis > 3000)
		{
			sendStatus(2);
		}
		else if (backlogMillis > 0)
		{
			sendStatus(1);
		}
		else
		{
			sendStatus(0);
		}

		// Start/stop the timer that runs this
		if (backlogMillis > 0)
		{
			if (evaluateSpkrStatusTimer == null)
			{
				evaluateSpkrStatusTimer = new LightweightTimer(new Runnable() {	public void run() { evaluateSpkrStatus(); } });
			}
			if (! evaluateSpkrStatusTimerRunning)
			{
				evaluateSpkrStatusTimer.scheduleEvery(500L);
				evaluateSpkrStatusTimerRunning = true;
			}
		}
		else if (evaluateSpkrStatusTimer != null)
		{
			evaluateSpkrStatusTimer.cancel();
			evaluateSpkrStatusTimerRunning = false;
		}
		}
	}

	/** Notifies the registered change listeners. */
	protected void fireChangeEvent()
	{
		Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
		synchronized (changeListeners)
		{
			Iterator i = changeListeners.iterator();
			ChangeEvent e = new ChangeEvent(this);
			while (i.hasNext())
			{
				ChangeListener cl = (ChangeListener)i.next();
				try
				{
					cl.stateChanged(e);
				}
				catch (Exception ex)
				{
					Debug.exception(this, "fireChangeEvent", ex, true);
				}
			}
		}
		Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
	}

	public void fireChannelData(ChannelDataEvent e)
	{
		super.fireChannelData(e);
	}

	/** Sends a given packet of data over the channel */
	protected void fireChannelData(byte[] data)
	{
		// Data is dropped silently while the channel is not connected.
		if (! connected)
		{
			return;
		}
		short target;
		if (AudioDebug.ECHO.isEnabled())
		{
			// Echo to self as well as others
			target = -3;
		}
		else
		{
			// Send to everyone except ourselves
			target = -4;
		}
		final ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, (byte) 65, data);
		fireChannelData(event);
	}

	protected void fireChannelData(byte op)
	{
		if (! connected)
		{
			return;
		}
		final ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, op);
		// Only the floor commands 1 and 2 are logged.
		if (AudioDebug.FLOOR.show() && ((op == 1) || (op == 2)))
		{
			Debug.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
		}
		fireChannelData(event);
	}

	/** Passes audio data, or a floor grant or revoke, on to the streaming media listeners. */
	private void fireStreamingMedia(ChannelDataEvent cde)
	{
		if (streamingMediaListeners == null)
		{
			return;
		}

		// Commands 3 and 4 are a floor grant and a floor revoke. They carry the talker address in
		// their first field, and no audio data is passed to listeners for them.
		boolean grant = (cde.getCommand() == 3);
		boolean revoke = (cde.getCommand() == 4);

		byte[] ecelpData = cde.getContents();
		short talkerAddress;
		if (grant || revoke)
		{
			talkerAddress = loadShortField(ecelpData, 0);
			ecelpData = null;
		}
		else
		{
			talkerAddress = cde.getSourceAddress();
		}
		synchronized (streamingMediaListeners)
		{
			for (Iterator iter = streamingMediaListeners.iterator(); iter.hasNext();)
			{
				StreamingMediaListener l = (StreamingMediaListener)iter.next();
				try
				{
					if (grant || revoke)
					{
						l.audioGrant(talkerAddress, grant, 0L);
					}
					else
					{
						l.audioData(ecelpData, talkerAddress, 0L);
					}
				}
				catch (Throwable t)
				{
					Debug.exception(this, "fireStreamingMedia", t, true);
				}
			}
		}
	}

	/**
	 *  Indicates whether all the talker slots available to this client
	 *  (telephony or VoIP) are taken.
	 *
	 * @return    true if no more floor can be claimed, false if there are
	 *      empty slots in the channel
	 */
	private boolean floorIsFull()
	{
		// Figure out how many regular talkers there are
		final ClientInfo ci = clients.getMyClient();
		// With no local client, -32767 (the empty-slot marker) is checked as the address.
		final short clientAddr = (ci == null) ? (short) -32767 : ci.getAddress();
		final int firstSlot;
		final int lastSlot;
		final int maxTalkers;
		// A telephony bridge competes only for the two telephony slots, 32 and 33. Everyone else
		// competes for slots 0..31, up to maxVoIPTalkers.
		if (isTelephonyBridge(clientAddr))
		{
			firstSlot = 32;
			lastSlot = firstSlot + 2 - 1;
			maxTalkers = 2;
		}
		else
		{
			firstSlot = 0;
			lastSlot = 31;
			maxTalkers = maxVoIPTalkers;
		}
		int talkerCnt = 0;
		for (int i = firstSlot; i <= lastSlot; i++)
		{
			if (talkerAddrs[i] != -32767)
			{
				talkerCnt++; // a usable talker
			}
		}
		return (talkerCnt >= maxTalkers);
	}

	private String formatEventHistory()
	{
		String msg = "Recent Event History:\n";
		int oldestIdx = 0;
		long prevTime = 0L;
		int retainedCnt = eventHistCnt;
		// After more than 100 events the ring has wrapped, so the oldest entry sits at
		// eventHistCnt % 100. For example, 250 events start at index 50.
		if (retainedCnt > 100)
		{
			oldestIdx = eventHistCnt % 100;
			retainedCnt = 100;
		}
		for (int retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++)
		{
			msg += "  "; // indent each line
			// The first line shows milliseconds since class load, and each later line shows the
			// gap from the previous event.
			if (retainedIdx == 0)
			{
				msg += eventHistTimes[histIdx] - LOAD_TIME;
			}
			else
			{
				msg += "+" + (eventHistTimes[histIdx] - prevTime);
			}
			msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " + getStateName(eventHistStates[histIdx]) + "\n";

			prevTime = eventHistTimes[histIdx];
			histIdx = (histIdx + 1) % 100;
		}
		return msg;
	}

	/** Indicates whether or not automatic gain control is enabled. */
	private boolean getEnableAGC()
	{
		return this.enableAGC;
	}

	/** Indicates whether or not the peak limiter is enabled. */
	protected boolean getEnablePeakLimiter()
	{
		return this.enablePeakLimit;
	}

	private String getEventName(int event)
	{
		// Unknown event codes are shown as "Event #n" instead of failing.
		return ((event >= 0) && (event < DECODE_EVENT.length)) ? DECODE_EVENT[event] : "Event #" + event;
	}

	public int getMediaType()
	{
		return 0;
	}

	/** Indicates whether or not the audio engine is boosting the mike. */
	protected boolean getMikeBoost()
	{
		if (engine == null)
		{
			return false;
		}
		return engine.getMikeBoost() > 0;
	}

	/** Builds the phone number message (with the PIN, if any) for display, as HTML or plain text. */
	private static String getPhoneString(String phone, String pin, boolean html)
	{
		// A null value counts as empty, and both values are trimmed. With no phone number the
		// result is empty, whatever the PIN.
		phone = (phone == null) ? "" : phone.trim();
		pin = (pin == null) ? "" : pin.trim();

		String info;
		if (phone.equals(""))
		{
			info = "";
		}
		else if (html)
		{
			if ("".equals(pin))
			{
				info = i18n.getString("AudioBean.htmlPhoneNoPin", phone);
			}
			else
			{
				info = i18n.getString("AudioBean.htmlPhoneWithPin", phone, pin);
			}
		}
		else
		{
			if ("".equals(pin))
			{
				info = i18n.getString("AudioBean.phoneNoPin", phone);
			}
			else
			{
				info = i18n.getString("AudioBean.phoneWithPin", phone, pin);
			}
		}

		return info;
	}

	protected static boolean getPreferredAGC(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".agc", true);
	}

	protected static boolean getPreferredMikeBoost(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".mikeBoost", false);
	}

	/** Gets the sample rate to use for the mike, falling back to 44100 if it is not a standard rate. */
	protected static int getPreferredMikeSampleRate(String prefKey, Preferences prefs)
	{
		// Any value that is not one of SAMP_RATES falls back to 44100. For example, a stored 12000
		// gives 44100.
		int sampRate = prefs.getIntegerSetting(prefKey + ".mikeSampRate", 44100);
		try
		{
			for (int i = 0; i < SAMP_RATES.length; i++)
			{
				if (sampRate == SAMP_RATES[i])
				{
					return sampRate;
				}
			}
			return 44100;
		}
		catch (Throwable t)
		{
			Debug.message(AudioBean.class, "getPreferredMikeSampleRate",
					"Cannot get mike sample rate: " + t);
			return 44100;
		}
	}

	protected static boolean getPreferredPeakLimiter(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".peakLimit", true);
	}

	protected static boolean getPreferredSilenceSuppression(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".suppressSilence", true);
	}

	protected static boolean getPreferredSpeakerMute(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".muteWhenTalking", false);
	}

  // ======================================================== GETTERS/SETTERS

  /**
   * Returns the preferred speaker sample rate from the preferences, or the
   * default if the stored rate is not one of {@link #SAMP_RATES}.
   *
   * @param prefix the preference key prefix
   * @param preferences the preferences to read
   *
   * @return the speaker sample rate
   */
  protected static int getPreferredSpeakerSampleRate(String prefix,
      Preferences preferences)
  {
    // The key is the prefix plus ".spkrSampRate". A stored rate not listed in SAMP_RATES, such as
    // 12000, is not rounded to a nearby rate; it falls through to the default.
    int sampRate = preferences.getIntegerSetting(prefix + ".spkrSampRate",
        SAMP_RATE_DEFAULT_FOR_SPKR);

    try {
      for (int i = 0; i < SAMP_RATES.length; i++) {
        if (sampRate == SAMP_RATES[i]) {
          return sampRate;
        }
      }
    }
    catch (Throwable t) {
      Debug.message(AudioBean.class, "getPreferredSpeakerSampleRate",
        "Cannot get speaker sample rate: " + t);
    }

    // Reached both when the stored value is not listed and when the lookup fails.
    return SAMP_RATE_DEFAULT_FOR_SPKR;
  }

  /* ===================================== STREAMING MEDIA INTERFACE SECTION */

  public String getProvider()
  {
    return "Audio";
  }

  public String getSourceName()
  {
    return "Audio";
  }

  /**
   * Returns the name of a decode state, or a numbered placeholder if the state
   * is out of range.
   *
   * @param state the decode state
   *
   * @return the state name
   */
  private String getStateName(int state)
  {
    // Negative and too-large states both get a placeholder rather than an exception, so a state of
    // 99 reads "State #99".
    return state >= 0 && state < DECODE_STATE.length ? DECODE_STATE[state]
      : "State #" + state;
  }

  /**
   * Returns the index of a talker address in {@link #talkerAddrs}.
   *
   * @param talkerAddr the address to look up
   *
   * @return the index, or -1 if not found
   */
  private int getTalkerIndex(short talkerAddr)
  {
    // Linear scan over all 34 slots, and the first match wins. Slots never assigned still hold 0,
    // so looking up address 0 returns the first such slot.
    for (int i = 0; i < talkerAddrs.length; i++) {
      if (talkerAddrs[i] == talkerAddr) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns the talk button label: the talk hot key description when talking
   * is enabled and a usable hot key exists, otherwise the plain label.
   *
   * @param talkEnabled whether talking is enabled
   *
   * @return the label text
   */
  private String getTalkLabel(boolean talkEnabled)
  {
    String talkKeyDesc = null;
    String talkLabel;

    // When talking is disabled, the plain label is used even if a hot key exists.
    if (talkEnabled) {
      if (module != null) {
        HotKey talkKey = module.getTalkHotKey();

        // The hot key's description is used only when the module exists and the key is non-null,
        // valid and enabled.
        if (talkKey != null && talkKey.isValid() && talkKey.isEnabled()) {
          talkKeyDesc = talkKey.getKeyDesc();

          // An empty key description counts as no hot key, so the plain label appears instead of a
          // blank button.
          if (talkKeyDesc.length() < 1) {
            talkKeyDesc = null;
          }
        }
      }

      if (talkKeyDesc == null) {
        talkLabel = i18n.getString("AudioBean.talkPlain");
      }
      else {
        talkLabel = talkKeyDesc;
      }
    }
    else {
      talkLabel = i18n.getString("AudioBean.talkPlain");
    }

    return talkLabel;
  }

  public byte getTier()
  {
    return 32;
  }

  public String getTrackName()
  {
    return "";
  }

  /**
   * Waits for the clients of our own group (addresses 2 and up) to quiesce.
   *
   * @return the result of {@link #waitForClients}
   */
  private boolean groupListenersNotQuiesced()
  {
    LinkedList groupClientList = new LinkedList();
    // The zero-length array only fixes the element type; toArray allocates a ClientInfo[] of the
    // right size.
    ClientInfo[] who = new ClientInfo[0];
    ClientInfo ci = clients.getMyClient();
    short group = ci.getGroupID();
    Iterator iter = clients.iterator();

    while (iter.hasNext()) {
      ClientInfo thisClient = (ClientInfo) iter.next();

      // Only clients in this client's group with an address of 2 or more are waited for.
      if (thisClient.getGroupID() == group && thisClient.getAddress() >= 2) {
        groupClientList.add(thisClient);
      }
    }

    who = (ClientInfo[]) groupClientList.toArray(who);
    return waitForClients(who);
  }

  /**
   * Returns whether software mike boost is present.
   *
   * @return {@code true} if software mike boost is needed and present
   */
  protected boolean hasMikeBoost()
  {
    if (engine == null) {
      return false;
    }
    else {
      // A negative boost value means no software mike boost.
      return engine.getMikeBoost() >= 0;
    }
  }

  public boolean isInputDeviceSelectionSupported()
  {
    if (engine == null) {
      return false;
    }
    else {
      return engine.isInputDeviceSelectionSupported();
    }
  }

  /**
   * Returns the mute state of outbound audio signals.
   *
   * @return {@code true} if no outbound audio signals are being sent
   */
  public boolean isMuted()
  {
    return mute;
  }

  /**
   * Returns whether the audio engine supports output device selection.
   *
   * @return {@code true} if supported, {@code false} if not or if there is no
   *         engine
   */
  public boolean isOutputDeviceSelectionSupported()
  {
    if (engine == null) {
      return false;
    }
    else {
      return engine.isOutputDeviceSelectionSupported();
    }
  }

  /**
   * Returns an indication of whether the specified client is an audio bridge
   * for a telephony conference.
   *
   * @param clientAddr the address of the client to check
   *
   * @return {@code true} if the specified client is an audio telephony bridge
   */
  private boolean isTelephonyBridge(short clientAddr)
  {
    TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);

    // Without a telephony provider, no client is treated as a bridge.
    return telephony == null ? false : telephony.isBridge(clientAddr);
  }

  /* ============================================= ITEM LISTENER INTERFACE */

  public void itemStateChanged(ItemEvent e)
  {
    Object item = e.getItem();

    // Fires on both selection and deselection; the button's current selection state is passed
    // through.
    if (item == talkBtn) {
      processTalkPushed(talkBtn.isSelected());
    }
    else {
      for (int i = 0; i < talkButtons.length; i++) {
        if (item == talkButtons[i]) {
          // Only the first extra button that matches is handled.
          processTalkPushed(talkButtons[i].isSelected());
          return;
        }
      }
    }
  }

  // ============================================== GUI SUPPORT METHODS

  /**
   * Creates and lays out GUI controls used for this bean.
   *
   * @exception Exception if swing errors occur
   */
  private void jbInit() throws Exception {
    BorderLayout beanLayout = new BorderLayout();
    JPanel northPanel = new JPanel();
    BorderLayout northLayout = new BorderLayout();
    JPanel centrePanel = new JPanel();
    BoxLayout centreLayout = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);
    JPanel buttonPanel = new JPanel();
    BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
    JPanel vuPanel = new JPanel();

    // Create and distribute GUI controls.
    telephonyModeBtn.setMargin(new Insets(0, 0, 0, 0));
    telephonyModeBtn.setIcon(VOIP_MODE_ICON);

    telephonyLabel.setFont(telephonyLabel.getFont().deriveFont(12.0F));
    telephonyLabel.setRows(2);
    // The label holds this sample text while the telephony panel's preferred size is frozen below.
    // The size is therefore based on it and on the two rows, not on later telephony text.
    String sample = "Ffgpy?[]\u2610\u00b2\u2081";
    telephonyLabel.setText(sample);
    GuiUtils.keepTextSizedToFit(telephonyLabel, 9, 12);

    ActionListener modeAction = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          toggleAudioMode();
        }
      };

    telephonyModeBtn.addActionListener(modeAction);

    mikeLabel.setIcon(MIKE_ICON);
    mikeLabel.setLabelFor(mikeLevel);

    spkrLabel.setIcon(SPKR_ICON);
    spkrLabel.setLabelFor(spkrLevel);

    if (Platform.getLAF() == 502) {
      talkBtn.putClientProperty("JButton.buttonType", "icon");
    }

    // The talk button is made square, 46 plus twice the smaller of the top and left margins. For
    // example, a margin of top 2 and left 14 gives a uniform margin of 2 and a size of 50 x 50.
    Insets mrgn = talkBtn.getMargin();
    int val = Math.min(mrgn.top, mrgn.left);
    final Dimension talkDim = new Dimension(46 + (2 * val), 46 + (2 * val));
    talkBtn.setMargin(new Insets(val, val, val, val));
    talkBtn.setPreferredSize(talkDim);
    // Stays disabled here; something outside this method has to enable talking.
    talkBtn.setEnabled(false);

    // Set the placement of the icon and text
    talkBtn.setHorizontalTextPosition(AbstractButton.CENTER);
    talkBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
    talkBtn.setToolTipText(i18n.getString("AudioBean.talkTip"));
    AccessibilityUtils.setAccessibleInfo(talkBtn, ACCESSIBLE_TALK);
    talkBtn.addItemListener(this);

    // No spacing between icon and text
    talkBtn.setIconTextGap(0);

    mikeLevel.setToolTipText(i18n.getString("AudioBean.mikeLevelTip"));
    mikeLevel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          mikeLevel_stateChanged(e);
        }
      });

    spkrLevel.setToolTipText(i18n.getString("AudioBean.spkrLevelTip"));
    spkrLevel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          spkrLevel_stateChanged(e);
        }
      });

    remoteTalkerDecBtn.setIcon(DEC_ICON);
    remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
    remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
    remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
    RollOverBehavior.install(remoteTalkerDecBtn, false);
    remoteTalkerDecBtn.setToolTipText(i18n.getString("AudioBean.decTip"));
    remoteTalkerDecBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          adjustRemoteMikeGain((byte) 18);
        }
      });

    remoteTalkerIncBtn.setIcon(INC_ICON);
    remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
    remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
    remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
    RollOverBehavior.install(remoteTalkerIncBtn, false);
    remoteTalkerIncBtn.setToolTipText(i18n.getString("AudioBean.incTip"));
    remoteTalkerIncBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          adjustRemoteMikeGain((byte) 17);
        }
      });

    // One meter per talker slot, matching the 34 entries of talkerAddrs.
    for (int i = 0; i < remoteTalkerVUMeters.length; i++) {
      remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
      remoteTalkerVUMeters[i].setRange(32768);

      Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();
      // Width is 3.5 times the button height, in integer arithmetic: 7 * 14 / 2 = 49.
      preferredSize.width = 7 * preferredSize.height / 2; // height is 14
      remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
    }

    // Arrange GUI controls.
    setLayout(beanLayout);
    northPanel.setLayout(northLayout);
    add(northPanel, BorderLayout.NORTH);
    buttonPanel.setLayout(buttonLayout);
    northPanel.add(buttonPanel, BorderLayout.WEST);
    buttonPanel.add(Box.createVerticalGlue());

    JPanel talkPanel = new JPanel();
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
    // Added hidden, so the talk panel's preferred height taken below does not include it.
    volPanel.setVisible(false);
    talkPanel.add(volPanel, BorderLayout.EAST);

    // This limits panel height so that BoxLayout does not stretch the
    // talk button's panel vertically.
    talkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        talkPanel.getPreferredSize().height));

    telephonyPanel.setLayout(new GridBagLayout());
    telephonyPanel.add(telephonyLabel,
      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
    telephonyPanel.add(telephonyModeBtn,
      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Caps the height at the mode button's height plus 6, so extra vertical space in the centre
    // panel goes to the glue around the meters.
    telephonyPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        telephonyModeBtn.getPreferredSize().height + 6));
    // Copies the current preferred size so it stays fixed and no longer follows changes to the
    // label's text.
    telephonyPanel.setPreferredSize(new Dimension(telephonyPanel
        .getPreferredSize()));

    northPanel.add(centrePanel, BorderLayout.CENTER);
    centrePanel.setLayout(centreLayout);
    centrePanel.add(vuPanel, null);

    BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);
    layoutVUPane(mikePanel, mikeLabel, mikeLevel, mikeVUMeter);
    layoutVUPane(spkrPanel, spkrLabel, spkrLevel, spkrVUMeter);

    vuPanel.setLayout(vuLayout);

    /* This results in controls always being sandwiched between glue so that
     * everything stays centred if there's too much height for everything. */
    vuPanel.add(Box.createVerticalGlue());
    vuPanel.add(mikePanel, null);
    vuPanel.add(Box.createVerticalGlue());
    vuPanel.add(spkrPanel, null);
    vuPanel.add(Box.createVerticalGlue());

    // Gap above the telephony panel.
    centrePanel.add(Box.createVerticalStrut(6));
    centrePanel.add(telephonyPanel, null);

    // Measured only after the meters, strut and telephony panel are all added to the centre panel,
    // so the height includes the telephony panel.
    int h = centrePanel.getPreferredSize().height;

    // Keep the north panel at least as tall as the centre panel.
    if (h > buttonPanel.getPreferredSize().height) {
      // The strut is only added when the centre panel is taller than the button column; otherwise
      // the button column already sets the height.
      northPanel.add(Box.createVerticalStrut(h), BorderLayout.EAST);
    }

    // Hidden only after the height above was measured, so the north panel already has room for the
    // telephony panel when it is shown.
    telephonyPanel.setVisible(false);
  }

  /**
   * Lays out a label and a VU meter side by side. The level slider is not
   * added to the panel.
   *
   * @param panel the host pane
   * @param label the label part
   * @param level the volume control part
   * @param vu the meter part
   */
  private void layoutVUPane(JPanel panel, JLabel label, JSlider level,
      VUMeter vu)
  {
    // The level slider is left out of this panel; only the label, a 4-pixel gap and the meter are
    // added.
    BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
    panel.setLayout(layout);
    panel.add(label);
    panel.add(Box.createHorizontalStrut(4));
    panel.add(vu);

    // Simple horizontal meter
    vu.setBorder(null);
    vu.setDelta(5);
    vu.setRange(32768);
    // Fixes the meter height at 20 and leaves the width free to grow.
    vu.setPreferredSize(new Dimension(vu.getPreferredSize().width, 20));
    vu.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        vu.getPreferredSize().height));
  }

  /**
   * Lays out a volume control and label with a VU meter. The VU meter is
   * displayed above the volume control.
   *
   * @param panel the host pane containing all controls
   * @param label the generic label part
   * @param level the volume control part
   * @param vu the meter part
   */
  private void layoutVUPaneHortizontal(JPanel panel, JLabel label,
      JSlider level, VUMeter vu)
  {
    // Simple horizontal meter
    vu.setRange(32768);
    // The meter can stretch horizontally but never grows taller than its preferred height.
    vu.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        vu.getPreferredSize().height));

    // Layout the VU meter, label, and control slider
    panel.setLayout(new GridBagLayout());
    // The label spans both rows, so the meter sits above the slider in column 1.
    panel.add(label,
      new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(vu,
      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(level,
      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Reloads the pre-recording into local loop-back queue to allow looping
   * pre-recorded data for local loop-back testing mode.
   */
  private void loadLoadTestAudioQueue()
  {
    int ECELP_ENCODE_FRAME_SIZE = 18;
    int ECELP_FRAME_MILLIS = 24;

    // The recording is loaded and split only once. Later calls just refill the queue from the
    // cached pieces. If loading fails, the cache stays an empty list rather than null, so there is
    // no retry and the queue ends up empty.
    if (loadTestAudio == null) {
      loadTestAudio = new LinkedList();

      // Load pre-recorded set-up speech for use with load-test loop-back
      try {
        Resource res = new Resource(this,
            i18n.getString("AudioSetupWizard.setupAudio"));
        byte[] audio = res.load();

        // A missing resource is turned into an exception so the catch below logs it.
        if (audio == null) {
          throw new RuntimeException(
            "Cannot find load-test prerecorded audio");
        }

        // Break audio up into pieces of at most 180 bytes
        int MaxPieceSize = 180;

        // Splits the recording into blocks of at most 180 bytes. For example, 400 bytes give 180,
        // 180 and 40. An empty recording gives no blocks.
        for (int i = 0; i < audio.length; i += MaxPieceSize) {
          int pieceSize = audio.length - i;

          if (pieceSize > MaxPieceSize) {
            pieceSize = MaxPieceSize;
          }

          byte[] piece = new byte[pieceSize];
          System.arraycopy(audio, i, piece, 0, pieceSize);
          loadTestAudio.addLast(piece);
        }
      }
      catch (Throwable t) {
        Debug.exception(this, "loadLoadTestAudioQueue", t, false);
      }
    }

    // Load saved audio blocks into the load-test loop-back queue
    Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
      loadTestAudioQueue);

    // The queue is cleared and refilled under its own monitor, so code that synchronizes on it
    // sees either the old contents or the complete new set.
    synchronized (loadTestAudioQueue) {
      loadTestAudioQueue.clear();

      for (Iterator iterator = loadTestAudio.iterator(); iterator.hasNext();) {
        // The queue holds the same byte arrays as the cache. Changing a block's contents would
        // also change the cached recording for every later refill.
        loadTestAudioQueue.addLast(iterator.next());
      }
    }

    Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
      loadTestAudioQueue);
  }

/**
 * Loads audio preferences from <code>preferences</code> for a specific
 *   prefix and applies them to the audio engine and the level sliders.<p>
 *
 * If the audio engine was not set up, this method is a no-op.
 *
 * @param  prefix  A <code>String</code> indicating the prefix for the
 *                   names of the audio preferences.
 * @param  preferences  A <code>Preferences</code> object containing audio
 *                        preferences.
 */
    public void loadPreferences(String prefix, Preferences preferences) {
        //  If there are no audio devices, don't do anything.
        if (engine == null) return;

        String lastVer = preferences.getSetting("vclass.lastVersion", null);
        // Only on platform 2 and only when an earlier version was recorded. A first run, where
        // lastVer is null, keeps the setting. The comparison is by string order.
        if ((Platform.getPlatform() == 2) && (lastVer != null && lastVer.compareTo("8.0") < 0)) {
            //  Drop the speaker sample rate saved by versions before 8.0.
            preferences.clearSetting(prefix + ".spkrSampRate");
        }

        //  Set the input device based on the preferences.
        try {
            String device = preferences.getSetting(prefix + ".inputDevice");
            com.dormelio.util.Debug.message(this, "loadPreferences", "audio.inputDevice = " + (device == null ? "null" : device));
            engine.setInputDevice(device);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set audio input device: " + t);
        }

        //  Set the output device based on the preferences.
        try {
            String device = preferences.getSetting(prefix + ".outputDevice");
            com.dormelio.util.Debug.message(this, "loadPreferences", "audio.outputDevice = " + (device == null ? "null" : device));
            engine.setOutputDevice(device);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set audio output device: " + t);
        }

        if (hasMikeBoost()) {
            try {
                boolean boost = getPreferredMikeBoost(prefix, preferences);
                setMikeBoost(boost);
            }
            catch (Throwable t) {
                com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set mike boost: " + t);
            }
        }

        // The saved level is applied only when the slider is enabled. The default is 50.
        if (mikeLevel.isEnabled()) {
            try {
                int mikeGain = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
                engine.setMikeGain(mikeGain);
                mikeLevel.setValue(mikeGain);
            }
            catch (Throwable t) {
                com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set mike gain: " + t);
            }
        }

        try {
            muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
            engine.setMuteWhenTalking(muteWhenTalking);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set muteWhenTalking: " + t);
        }

        try {
            int rate = getPreferredMikeSampleRate(prefix, preferences);
            engine.setMikeSampRate(rate);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set mike sample rate: " + t);
        }

        try {
            int rate = getPreferredSpeakerSampleRate(prefix, preferences);
            engine.setSpkrSampRate(rate);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set speaker sample rate: " + t);
        }

        if (spkrLevel.isEnabled()) {
            try {
                int spkrVol = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
                engine.setSpkrVolume(spkrVol);
                spkrLevel.setValue(spkrVol);
            }
            catch (Throwable t) {
                com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set speaker volume: " + t);
            }
        }

        //  Set up the automatic gain control
        enableAGC = preferences.getBooleanSetting(prefix + ".agc", true);
        enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit", true);

        //  Turn on the debug audio load test.
        boolean loadTest = preferences.getBooleanSetting(prefix + ".loadTest", false);
        // This only turns the load test on. A false setting leaves it as it was.
        if (loadTest) AudioDebug.LOAD_TEST.setEnabled(true);
    }
/**
 * Reads a short (2 byte) field from a byte buffer at a specified offset.
 * @param  buffer  A <code>byte[]</code> where the data to be decoded is stored.
 * @param  fieldOff  An <code>int</code> indicating the offset where the
 *                     2-byte field starts.
 * @return  A <code>short</code> read from <code>buffer</code> at a
 *            specified offset.
 */
    private short loadShortField(byte[] buffer, int fieldOff) {
        // Big-endian read. The high byte keeps its sign and the low byte is masked, so 0x01,0x02
        // gives 258 and 0xFF,0xFE gives -256 + 254 = -2.
        return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xff));
    }
/**
 * The method that is called when a load test timout occurs.  This method
 *   dequeues the audio sample for this time slice, transmits it and
 *   re-enques the sample for later use.
 */
    private void loadTestTimerTask() {
        // Re-entry guard. A tick that arrives while an earlier one is still running does nothing.
        if (loadTestTimerTaskActive) {
            return;
        }

        loadTestTimerTaskActive = true;
        Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);

        synchronized (loadTestAudioQueue) {
            if (loadTestAudioQueue.isEmpty()) {
                // An empty queue ends the run. The timer is cancelled and state 12 is raised, and
                // a later non-empty queue raises state 11 again.
                loadTestTimer.cancel();
                ignoreTimeOut = false;
                updateState(12, null);
                loadTestAudioStarted = false;
            }
            else {
                if (!loadTestAudioStarted) {
                    updateState(11, null);
                    loadTestAudioStarted = true;
                }

                byte[] ecelpData = (byte[]) loadTestAudioQueue.removeFirst();
                // The sample goes back on the tail, so the queued samples repeat in a loop until
                // the queue is emptied.
                loadTestAudioQueue.addLast(ecelpData);
                fireChannelData(ecelpData);
            }
        }

        Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);
        loadTestTimerTaskActive = false;
    }
/**
 * Called when the mike level slider changes.
 *
 * @param  e  A <code>ChangeEvent</code> which generated this callback.
 */
    public void mikeLevel_stateChanged(ChangeEvent e) {
        if (AudioDebug.GAIN.show()) com.dormelio.util.Debug.message(this, "mikeLevel_stateChanged", "Mike slider set to: " + mikeLevel.getValue() + "%");

        // Without an audio engine a slider change has no effect.
        if (engine != null) engine.setMikeGain(mikeLevel.getValue());
    }
/**
 * Report from the <code>AudioModule</code> on installation.  This adds
 *   this object as a listener to the talk hot key and the audio
 *   preferences of the module.
 *
 * @param  mod  The <code>AudioModule</code> instance that we have connected
 *                with.
 */
    void moduleInstalled(AudioModule mod) {
        //  If it is a different module, switch to it.
        if (module != mod) {
            // Switches to the new module before its hot key and preferences are used below.
            setModule(mod);
        }

        //  Listen for the local participant talk hot key from the module.
        ManagedHotKey hk = module.getTalkHotKey();
        if (hk != null) {
            // Removing first keeps the listener from being registered twice when the module is
            // installed again.
            hk.removePropertyChangeListener(this);
            hk.addPropertyChangeListener(this);
        }

        //  Create a preferences change listener so we can watch what
        //    preferences the module changes
        preferenceChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                preferenceChange(e);
            }
        };

        //  Listen for the audio preferences from the module.
        com.dormelio.util.Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.addSettingChangeListener(prefix + ".mikeSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix + ".spkrSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix + ".muteWhenTalking", preferenceChangeListener);
        // The mike boost listener is added only when boost is present. moduleUninstalled makes the
        // same check, so the two must agree.
        if (hasMikeBoost()) {
            prefs.addSettingChangeListener(prefix + ".mikeBoost", preferenceChangeListener);
        }
        prefs.addSettingChangeListener(prefix + ".agc", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix + ".peakLimit", preferenceChangeListener);

        //  Without an engine (no audio devices), don't update any of the
        //    UI components
        if (engine != null) {
            module.exposeMikeBoostUI(hasMikeBoost());  //set module UI

            updateMikeLevelSlider();  //update UI components with
            updateSpkrLevelSlider();  //  existing settings
        }
    }
/**
 * Report from the <code>AudioModule</code> on removal.  This method
 *   removes this object as a listener from the audio preferences of the
 *   module.
 *
 * @param  mod  The <code>AudioModule</code> instance that we have
 *                disconnected from.
 */
    protected void moduleUninstalled(AudioModule mod) {
        //  Remove any audio preferences.
        com.dormelio.util.Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.removeSettingChangeListener(prefix + ".mikeSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".spkrSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".muteWhenTalking", preferenceChangeListener);
        // Mirrors the check made at install, so hasMikeBoost must give the same answer here.
        if (hasMikeBoost()) {
            prefs.removeSettingChangeListener(prefix + ".mikeBoost", preferenceChangeListener);
        }
        prefs.removeSettingChangeListener(prefix + ".agc", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".peakLimit", preferenceChangeListener);
    }
/**
 * This method is called by the parent to report the addition of a client.
 *   This class ignores all client add indications.
 *
 * @param  event  A <code>ClientEvent</code> describing the event.
 */
    public void onAddClient(ClientEvent event) { }
/**
 * Called with channel data received from a client.  This method
 *   dispatches the channel data to the methods in this class that handle
 *   it, depending on the command type.
 *
 * @param  cde  The <code>ChannelDataEvent</code> with the full details of
 *                the data received from the client.
 */
    public void onChannelData(ChannelDataEvent cde) {
        switch (cde.getCommand()) {
            case 3:  //  floor grant
            case 4:  //  floor deny
                final short address = loadShortField(cde.getContents(), 0);
                if (AudioDebug.FLOOR.show()) {
                    ClientInfo ci = clients.get(address);
                    com.dormelio.util.Debug.message(this, "onChannelData", "Received " + protocol.commandToString(cde.getCommand()) + " for " + (ci == null ? "#" + address : ci.getDisplayName()));
                }

                if (attendeeServer != null) {
                    attendeeServer.sendAudioGrant(address, cde.getCommand() == 3);
                }

            // Floor grant and deny fall through to here, so they are also queued and passed to
            // fireStreamingMedia. They are queued even while muted, because only commands below 64
            // get past the mute check; audio data is dropped when muted.
            case 65:  //  audio data
                if (recvQ == null)
                    com.dormelio.util.Debug.error(this, "onChannelData", "No receive queue");
                else if ((!mute) || (cde.getCommand() < 64))
                    recvQ.queueEvent(cde);
                fireStreamingMedia(cde);

                break;

            case 5:  //  status changed
                processStatusChanged(cde);
                break;

            case 7:  //  status request
                // With the debug flag on, a request is ignored only once a status is known.
                // Otherwise the status is reset to -1 so evaluateSpkrStatus works it out afresh.
                if (spkrStatus != -1 && AudioDebug.IGNORE_STATUS_REQ.isEnabled()) {
                    com.dormelio.util.Debug.message(this, "onChannelData", "Ignoring STATUS_REQ");
                    break;
                }

                spkrStatus = -1;
                evaluateSpkrStatus();  //  Determines our status
                break;

            case 8:  //  change audio mode
                //  A few sanity checks.
                if (cde.size() != 1) {
                    // A mode change must be exactly one byte. Any other size is logged and
                    // ignored.
                    String msg = "Invalid ChangeAudioMode message recieved, " + cde.size() + " bytes recieved, 1 expected.";
                    com.dormelio.util.Debug.error(this, "onChannelData", msg);
                    break;
                }

                byte mode = cde.getContents()[0];
                // An unknown mode is logged but still acted on. Every mode other than 2 leads to
                // state 15.
                if (mode != 2 && mode != 1)
                    com.dormelio.util.Debug.error(this, "onChannelData", "Invalid ChangeAudioMode request, mode=" + Integer.toHexString(mode & 0xff));

                Runnable switcher = new Runnable() {
                    public void run() {
                        if (mode == 2)
                            updateState(14, Boolean.FALSE);
                        else
                            updateState(15, Boolean.FALSE);
                    };
                };

                // The state change runs on the Swing event thread, not on the thread delivering
                // channel data.
                Debug.swingInvokeLater(switcher);
                break;

            case 16:  //  volume acknowledge
                processVolAck(cde.getSourceAddress());
                break;

            case 17:  //  volume up
                // Each step scales gain by 10%. Up then down gives 1.1 × 0.9 = 0.99, not exactly
                // 1.0.
                adjustLocalMikeGain(cde.getSourceAddress(), 1.1F);
                break;

            case 18:  //  volume down
                adjustLocalMikeGain(cde.getSourceAddress(), 0.9F);
                break;

            default:
                com.dormelio.util.Debug.error(this, "onChannelData", "Illegal command code: " + cde.getCommand());
        }
    }
/**
 * Handler for input events.  These occur when there is user activity
 *   for the attached objects.
 *
 * @param  ie  An <code>InputEvent</code> describing the user activity.
 */
    public void onInput(InputEvent ie) {
        try {
            Debug.lockEnter(this, "onInput", "stateLock", stateLock);
            // While a transmit queue exists, every input event goes to it and the switch below is
            // skipped. The finally block still leaves the lock on that early return.
            synchronized (stateLock) {
                if (xmitQ != null) {
                    //  A transmit queue exists, so let it handle the event
                    xmitQ.queueEvent(ie);
                    return;
                }
            }
        }
        finally {
            Debug.lockLeave(this, "onInput", "stateLock", stateLock);
        }

        switch (ie.getKind()) {
            case 3:
                updateState(10, ie);
                break;

            case 4:
                //  Make sure the running gain starts out at 1.0 for each transmit.
                runningGain = 1.0;

                updateState(11, null);
                break;

            case 5:
                updateState(12, null);
                break;

            default:
                String msg = "Invalid input event code: " + ie.getKind();
                Debug.exception(this, "onInput", new RuntimeException(msg), false);
                break;
        }
    }
/**
 * This is called by the <code>ReceiveQueue</code> with queued floor
 *   grants, floor denies and audio data.  It translates the events it is
 *   given into internal events and calls the state transition machine.<p>
 *
 * If there is no receive queue, this method is a no-op.
 *
 * @param  cde  A <code>ChannelDataEvent</code> taken from the receive queue.
 */
    public void onReceive(ChannelDataEvent cde) {
        // Events still draining after the receive queue was cleared are dropped.
        if (recvQ == null) return;

        if (AudioDebug.GENERAL.show()) com.dormelio.util.Debug.message(this, "onReceive", cde.toString());

        switch (cde.getCommand()) {
            case 3:  //  floor grant
            case 4:  //  floor deny
                final short address = loadShortField(cde.getContents(), 0);
                final ClientInfo ci = clients.get(address);

                final boolean isGrant = cde.getCommand() == 3;
                final ClientInfo me = clients.getMyClient();
                // Compared by identity with our own ClientInfo. An unknown address never matches
                // us.
                if (ci == me && isGrant) {
                    //  OK, we've got the floor.
                    updateState(5, cde);
                }
                else if (ci == me)
                //  it's us - a deny
                {
                    updateState(7, cde);
                }
                else if (isGrant)
                //  it's another (grant)
                {
                    updateState(6, cde);
                }
                else
                //  it's another (deny)
                {
                    updateState(8, cde);
                }
                break;

            case 65:  //  audio data
                updateState(16, cde);
                break;

            default:
                com.dormelio.util.Debug.error(this, "onReceive", "Invalid ChannelDataCommand code: " + cde.getCommand());
        }
    }
/**
 * This method is called by the parent to report the removal of a client.
 *
 * @param  event  A <code>ClientEvent</code> describing the event.
 */
    public void onRemoveClient(ClientEvent event) {
        //  If the client just disappears, treat it as the pending volume
        //    acknowledgement (since there's nobody left there).
        final short clientAddr = event.getAddress();
        // A departing client that owed the pending volume acknowledgement is treated as having
        // sent it.
        if (clientAddr == volAckPending) {
            processVolAck(clientAddr);
        }

        //  If we were removed, clear the status indicators.
        if (event.isMe()) {
            clearStatusIndicators();
        }

        // Status is keyed by ClientInfo. If the address no longer resolves, nothing is removed.
        ClientInfo ci = clients.get(clientAddr);
        if (ci != null) {
            participantStatus.remove(ci);
        }
    }
/**
 * Event handler for transmit events.  The first key down of a batch is
 *   held back and handled with the next transmit event.
 *
 * @param  ie  An <code>InputEvent</code> describing the transmit event.
 */
    public void onTransmit(InputEvent ie) {
        //  If we have a pending transmit event, handle it first.  Clear the
        //    variable before the recursive call so it is handled only once.
        if (pending != null) {
            InputEvent temp = pending;
            pending = null;
            // pending was cleared before this call, so the nested call cannot handle it again or
            // recurse without end.
            onTransmit(temp);
        }

        switch (ie.getKind()) {
            case 3:
                //  Hold back the first key down of a batch until the next
                //    transmit event.
                if (first) {
                    // This key down is replayed at the start of the next onTransmit call, before
                    // that call's own event.
                    pending = ie;
                    first = false;
                    break;
                }

                updateState(10, ie);
                break;

            case 4:
                //  The next key down starts a new batch.
                first = true;

                updateState(11, ie);
                break;

            case 5:
                updateState(12, ie);
                break;

            default:
                com.dormelio.util.Debug.error(this, "onTransmit", "Unsupported ChannelDataEvent operation - " + ie.getKind());
        }
    }
/**
 * Opens up an debug output file for outgoing voice data.  Names that start
 *   with "outgoing." are searched in the temp directory until we find a
 *   filename that does not exist.  For each file, add-on a number that
 *   increments until we find a usable file.
 */
    private void openOutgoingSaveFile() {
        // Opened at most once, and only while the SAVE_OUTGOING debug flag is enabled.
        if (outgoingSaveStrm != null || !AudioDebug.SAVE_OUTGOING.isEnabled())

            return;

        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            File outgoingSaveFile = null;
            // Tries outgoing.1 to outgoing.999. If all exist, the loop ends on outgoing.999 and
            // that file is overwritten.
            for (int i = 1; i < 1000; i++) {
                outgoingSaveFile = new File(tempDir, "outgoing." + i);
                if (!outgoingSaveFile.exists()) break;
            }

            outgoingSaveStrm = new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
        }
        catch (Throwable t) {
            Debug.error(this, "openOutgoingSaveFile", "Cannot create outgoing save file:\n" + t);
            // Left null, so a later call tries to open the file again.
            outgoingSaveStrm = null;
        }
    }
/**
 * This method populates the audio submenu.  It takes care of adding and
 *   removing appropriate menu items, given the current state of the user
 *   interface.
 *
 * @return  <code>true</code> if at least one menu item was added.
 */
    private boolean populateAudioSubmenu() {
        boolean isPopulated = false;  //  Nothing added yet

        // Every optional item is removed first, so repeated calls rebuild the menu without
        // duplicates.
        audioSubmenu.remove(audioSubmenuSeparator);
        audioSubmenu.remove(remoteMuteWhenTalkingMenuItem);
        audioSubmenu.remove(remoteUnmuteWhenTalkingMenuItem);
        audioSubmenu.remove(waitForListenersMenuItem);
        audioSubmenu.remove(waitForSelectedListenersMenuItem);
        audioSubmenu.remove(remoteModeChangeMenuItem);

        //  Check to see if any selected members of our group are not in
        //    telephone mode.
        boolean groupVoIPMembersSelected = false;

        remoteMuteWhenTalkingClient = null;  //  Signal no remote client selected
        remoteModeChangeClient = null;

        Chair chair = ChairProtocol.getChair(clients);
        boolean isModerator = (chair != null && chair.isMe());

        if (selector != null && clients.getMyClient() != null) {
            ClientInfo me = clients.getMyClient();
            short group = me.getGroupID();
            ClientInfo[] selectedClients = selector.getSelectedParticipants();

            for (int i = 0; i < selectedClients.length; i++) {
                // Only members of our own group with an address of 2 or more are counted. A single
                // member not in mode 2 is enough.
                if (selectedClients[i].getGroupID() == group && selectedClients[i].getAddress() >= 2) {
                    short clientAddr = selectedClients[i].getAddress();
                    int clientMode = 0;
                    if (module != null) clientMode = module.getAudioMode(clientAddr);
                    if (clientMode != 2) {
                        groupVoIPMembersSelected = true;
                        break;  //  One such member is all we need here.
                    }
                }
            }

            //  With a single selected participant, the moderator gets the
            //    menu items for remote client control.
            if (isModerator && selectedClients.length == 1) {
                short clientAddr = selectedClients[0].getAddress();
                int clientMode = 0;
                if (module != null) clientMode = module.getAudioMode(clientAddr);
                if (!module.isTelephonyEnabled() || clientMode == 1)
                //  Forced mute
                {
                    remoteMuteWhenTalkingClient = selectedClients[0];
                }

                //  Switching the audio mode of the client.
                if (clientMode == 1 || clientMode == 2) {
                    remoteModeChangeClient = selectedClients[0];
                }
            }
        }

        //  Add menu items as required
        if (haveTheFloor && !muteForSetup) {
            audioSubmenu.add(waitForListenersMenuItem);
            isPopulated = true;
            if (groupVoIPMembersSelected) {
                audioSubmenu.add(waitForSelectedListenersMenuItem);
            }
        }

        if (isModerator) {
            if (remoteMuteWhenTalkingClient != null) {
                // The separator goes in only when items are already above it.
                if (isPopulated) {
                    audioSubmenu.add(audioSubmenuSeparator);
                }
                boolean isMuted = remoteMuteWhenTalkingClient.getProperty("audioMuteWhenTalking", false);
                audioSubmenu.add(isMuted ? remoteUnmuteWhenTalkingMenuItem : remoteMuteWhenTalkingMenuItem);
                isPopulated = true;
            }

            if (module.isTelephonyEnabled() && remoteModeChangeClient != null) {
                String itemText = null;  //  The label of the menu item
                String itemTip = null;  //  The tip text to display

                short addr = remoteModeChangeClient.getAddress();
                int clientMode = 0;
                if (module != null) clientMode = module.getAudioMode(addr);
                if (clientMode == 2) {
                    itemText = i18n.getString("AudioBean.remoteModeChangeVoIP");
                    itemTip = i18n.getString("AudioBean.remoteModeChangeVoIPTip");
                }
                else if (clientMode == 1) {
                    itemText = i18n.getString("AudioBean.remoteModeChangeTelephone");
                    itemTip = i18n.getString("AudioBean.remoteModeChangeTelephoneTip");
                }

                if (itemText != null) {
                    // If the mute item was added, it already brought a separator when one was
                    // needed, so only one separator goes in.
                    if (isPopulated && remoteMuteWhenTalkingClient == null) {
                        audioSubmenu.add(audioSubmenuSeparator);
                    }

                    //  Only enabled while the client is not talking.
                    remoteModeChangeMenuItem.setEnabled(getTalkerIndex(addr) < 0);

                    remoteModeChangeMenuItem.setText(itemText);
                    remoteModeChangeMenuItem.setToolTipText(itemTip);
                    audioSubmenu.add(remoteModeChangeMenuItem);
                    isPopulated = true;
                }
            }
        }

        return isPopulated;
    }

   /**
    * Adjusts settings in response to a change to one of the bean's preferences.
    *
    * @param   e  the event describing the preference change.
    */
   private void preferenceChange (PropertyChangeEvent e)
   {
      // Changes made while there is no engine are dropped here and are not applied later by this
      // method.
      if (engine == null) return;

      String prop = e.getPropertyName();
      // Matched by suffix so the rule works whatever prefix the module stores its settings under.
      if (prop.endsWith(".mikeSampRate"))
      {
         // The mike falls back to 44100 on every platform, unlike the speaker default.
         engine.setMikeSampRate(Preferences.integerValue(e.getNewValue(), 44100));
      }
      else if (prop.endsWith(".spkrSampRate"))
      {
         engine.setSpkrSampRate(Preferences.integerValue(e.getNewValue(),
               SAMP_RATE_DEFAULT_FOR_SPKR));
      }
      else if (prop.endsWith(".mikeBoost"))
      {
         setMikeBoost(Preferences.booleanValue(e.getNewValue(), false));
      }
      else if (prop.endsWith(".muteWhenTalking"))
      {
         // The field is set before the client property is published. So when propertyChange sees
         // our own audioMuteWhenTalking change, the values already match and no moderator dialog
         // is shown.
         muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);
         engine.setMuteWhenTalking(muteWhenTalking);

         ClientInfo me = clients.getMyClient();
         if (me != null) me.setProperty("audioMuteWhenTalking",
               muteWhenTalking);
      }
      else if (prop.endsWith(".agc"))
      {
         enableAGC = Preferences.booleanValue(e.getNewValue(), true);
      }
      else if (prop.endsWith(".peakLimit"))
      {
         enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
         // Gain restarts at unity whenever peak limiting is switched either way.
         runningGain = 1.0;
      }
   }

   /**
    * Processes the ChannelDataEvent signaling that the participant status for
    * one or more clients in the meeting session has changed.
    *
    * @param   cde    The ChannelDataEvent.
    */
   private void processStatusChanged (ChannelDataEvent cde)
   {
      try
      {
         DataInputStream str = cde.read();
         // Each entry is a short address and a byte status, 3 bytes. A count of 0 or less reads
         // nothing.
         short count = str.readShort();
         for (short i = 0; i < count; i++)
         {
            short address = str.readShort();
            byte status = str.readByte();
            // Unknown addresses are skipped silently.
            ClientInfo ci = clients.get(address);
            if ( (ci != null) && AudioDebug.STATUS.show())
            {
               Debug.message(this, "processStatusChanged",
                    AudioProtocol.decodeStatus(status) + " received for " +
                    ci.getDisplayName());
            }
            // ignore status for self
            if ( (ci != null) && (ci != clients.getMyClient()) )
            {
               showStatus(ci, status);
            }
         }
         // Not reached if a read fails. The stream is left open and the remaining entries are
         // lost.
         str.close();
      }
      catch (Throwable t)
      {
         // Every Throwable is caught so one bad message cannot escape into the channel dispatch.
         Debug.exception(this, "processStatusChanged", t, true,
               "Processing STATUS_CHANGED");
      }
   }

   /**
    * Processes a change of the talk button between pressed and released.
    *
    * @param   pressed  true if the talk button was pressed, false if it was
    *                   released.
    */
   private void processTalkPushed (boolean pressed)
   {
      // setSelected below fires item events that re-enter this method; the flag makes those echoes
      // no-ops.
      if(!settingButtonState)
      {
         // Presses during setup are ignored, and the button's selection is not reverted.
         if (muteForSetup) return;

         // A press becomes event 1 and a release event 2, but only when no button update is
         // pending.
         if(buttonUpdatesPending < 1)
           if (pressed)
             updateState(1, null);
           else
             updateState(2, null);
         else
         {
           // button updates are pending, change the selection back
           settingButtonState = true;

           // Reverts every talk button, so the user's click has no visible effect.
           talkBtn.setSelected(!pressed);
           for (int i = 0; i < talkButtons.length; i++)
           {
             JToggleButton btn = talkButtons[i];
             btn.setSelected(!pressed);
           }

           settingButtonState = false;
         }
      }
   }

   /**
    * Processes incoming VOL_ACK messages from the server, signaling the
    * completion of a volume change initially requested by this bean.
    *
    * @param  who   The client address for which the volume change
    *               acknowledgement was issued.
    */
   private void processVolAck (short who)
   {
      Debug.lockEnter(this, "processVolAck", "stateLock", stateLock);
      synchronized (stateLock)
      {
         // An acknowledgement for any other address leaves the pending one in place.
         if (who == volAckPending)
         {
            volAckPending = -32767;
            refreshButtonState();
         }
      }
      Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
   }

   /**
    * Called when a watched property changes.
    *
    * @param   event  the property event.
    */
   public void propertyChange (PropertyChangeEvent event)
   {
      short addr = clients.getPropertyOwner(event.getSource());
      String pName = event.getPropertyName();

      if (GroupwareDebug.EVENTS.show())
      {
         Debug.message(this, "propertyChange",
               event.toString() + ": " + event.getPropertyName() + "(" +
               event.getOldValue() + "->" + event.getNewValue() + ")");
      }

      if (pName.equals("audioFloor") &&
            addr == clients.getMyAddress())
      {
         // only our own floor changes matter here
         ClientInfo me = clients.getMyClient();
         // A missing property counts as not holding the floor. Becoming true sends event 17 and
         // becoming false sends event 18.
         boolean newFloorState = me.getProperty("audioFloor", false);
         if (newFloorState)
         {
           updateState(17, null);
         }
         else
         {
           updateState(18, null);
         }
      }
      // support for maxVoIPTalkers
      else if (pName.equals("audioMaxVOIPTalkers"))
      {
           // Defaults to 1 talker if the session property is absent.
           maxVoIPTalkers = clients.getProperty("audioMaxVOIPTalkers", 1);

           // refresh the Telephony mode button per new # of allowable VoIP talkers
           refreshButtonState();
      }
      // max VoIP talkers limit
      else if (pName.equals("audioMaxVOIPTalkersLimit"))
      {
           maxVoIPTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);

           // Keeps the allowed talkers within the server limit, e.g. 5 talkers with the limit
           // lowered to 4 gives 4.
           if(maxVoIPTalkers > maxVoIPTalkersLimit)
           {
        	   maxVoIPTalkers = maxVoIPTalkersLimit;
           }

           // refresh the button to prevent a user to turn more talkers on than the limit currently set by the server
           refreshButtonState();
      }
      else if (pName.equals("audioMuteWhenTalking") &&
               addr == clients.getMyAddress())
      {
         //see if mute when talking preference has changed
         ClientInfo me = clients.getMyClient();
         // Acts only while connected. Toggling the field keeps it equal to the property, which
         // differs from it here.
         if (muteWhenTalking != me.getProperty("audioMuteWhenTalking", false) &&
             connected)
         {
            muteWhenTalking = !muteWhenTalking;
            Preferences prefs = module.getPreferences();
            // The change is stored as the user's preference as well.
            prefs.setSetting(module.getPrefix() + ".muteWhenTalking", muteWhenTalking);

            //notify the user that this has changed
            ModalDialog.showMessageDialogAsync(
                  10, getAppFrame(),
                  i18n.getString("AudioBean." +
                                 ((muteWhenTalking) ? "spkrsMutedByChair" : "spkrsUnmutedByChair"),
                                 LabelProps.get(clients, "Label.moderator")),
                  i18n.getString("AudioSystem.warningTitle"),
                  JOptionPane.WARNING_MESSAGE);
         }
      }
      else if (pName.equals("chair"))
      {
         // Enable/Disable the volume level control.
         boolean wasOldChair = false;
         // Only computed when we were a chair before; otherwise it stays false.
         boolean isNewChair = false;

         // see if we are one of the new chairs
         short[] newChairs = (short[]) event.getNewValue();
         int iOldChair;
         int iNewChair;

         //var to keep track of the old chairs
         short[] oldChairs = (short[]) event.getOldValue();

         //check if we were already listed as a chair
         if ( oldChairs != null )
         {
           for( iOldChair = 0; iOldChair < oldChairs.length; iOldChair++ )
           {
             // compare our address with entries in the old chair list
             if ( clients.getMyAddress() == oldChairs[iOldChair])
             {
               wasOldChair = true;
               break;
             }
           }
         }

         // clear status indicators when we lose the chair
         if( wasOldChair )
         {
           if ( newChairs != null )
           {
             for( iNewChair = 0; iNewChair < newChairs.length; iNewChair++ )
             {
               // compare our address with entries in the new chair list
               if ( clients.getMyAddress() == newChairs[iNewChair])
               {
                 isNewChair = true;
                 break;
               }
             }
           }
           //now have, if wasOldChair isnt (still) NewChair
           if (!isNewChair && !haveTheFloor)
           {
              clearStatusIndicators();
           }
         }

         // Swing controls are changed on the event thread. The chair is looked up when this runs,
         // so it reflects the latest chair list.
         Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               Chair chair = ChairProtocol.getChair(clients);
               volPanel.setVisible(chair.isMe());

               updateTelephonyUI();
            }
         });
         // Runs on the calling thread, before the queued UI update.
         enableAudioSubmenu();
      } 
      else
      //check if a hotkey has been changed that will effect our talk button functionality.
      if(pName.equals("HotKey.Keystroke"))
      {
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                // Copied once so all the comparisons see one value of the volatile field.
                int st = state;
                 if ((st == 4) ||
                    (st == 5) ||
                    (st == 10) ||
                    (st == 11) ||
                    (st == 3) ||
                    (st == 7))

                 {
                    boolean enabled = talkBtn.isEnabled();
                    boolean selected = talkBtn.isSelected();
                    ImageIcon icon = null;
                    // The icon may not be an ImageIcon; the ClassCastException is swallowed and
                    // icon stays null.
                    try
                    {
                       icon = (ImageIcon)talkBtn.getIcon();
                    }
                    catch (Throwable t)
                    {
                       // can't set icon;
                    }

                    String s = getTalkLabel(enabled);
                    String toolTip = talkBtn.getToolTipText();
                    setButtonState("HotKey change", enabled, selected, icon, s, toolTip,
                                   remoteTalkerIncBtn.isEnabled(),
                                   telephonyModeBtn.isEnabled());
                 }
              }
          });
      }
   }

   /**
    * Quenches the watchdog timer so that it won't fire.
    */
   private void quenchWatchdog ()
   {
      // The flag is set whether or not cancel succeeds.
      ignoreTimeOut = true;
      if (watchdogTimer.cancel())
      {
         stateMessage("Watchdog timer quenched");
      }
      else
      {
         stateMessage("Unable to quench watchdog timer");
      }
   }

   /**
    * Reapplies the current value of the {@link #state} variable and updates
    * the display of the controls.
    */
   private void refreshButtonState ()
   {
      Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
      synchronized (stateLock)
      {
         // Reapplying the current state refreshes the controls after inputs such as maxVoIPTalkers
         // change.
         setState(state);
      }
      Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
   }

   /**
    * Sends a FLOOR_RELEASE command to the server for this client.
    */
   private void releaseFloor ()
   {
      // Each debug branch still arms the watchdog. STALL sends at 15000 ms, after the 5000 ms
      // watchdog, so the timeout path runs first. DELAY sends at 5000 ms, inside a 10000 ms
      // watchdog.
      if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
      }
      else
      if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
               fireChannelData((byte) 2);
            }
         }).scheduleIn(15000);
      }
      else
      if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
               fireChannelData((byte) 2);
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
         fireChannelData((byte) 2);
      }
   }

   /**
    * Calls the {@link AudioEngine#stopInput()} method to stop compression and
    * transmission of audio data from the local mike to the session mixer.
    *
    * @see AudioEngine#stopInput
    */
   private void releaseMike ()
   {
      // Cleared before each new release attempt.
      timedOutReleasingMike = false;
      // Load test mode only empties the queued test audio. It arms no watchdog and does not call
      // the engine.
      if (AudioDebug.LOAD_TEST.isEnabled())
      {
         Debug.lockEnter(this, "releaseMike", "loadTestAudioQueue", loadTestAudioQueue);
         synchronized (loadTestAudioQueue)
         {
            loadTestAudioQueue.clear();
         }
         Debug.lockLeave(this, "releaseMike", "loadTestAudioQueue", loadTestAudioQueue);
      }
      else
      if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing engine.stopInput()");
      }
      else
      if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
      {
         // stopInput runs at 5100 ms, 100 ms after this 5000 ms watchdog expires.
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.stopInput()");
               engine.stopInput();
            }
         }).scheduleIn(5100);
      }
      else
      if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.stopInput()");
               engine.stopInput();
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Calling engine.stopInput()");
         engine.stopInput();
      }

      // The outgoing save file is closed in every branch, including when the release is suppressed
      // or deferred.
      if (outgoingSaveStrm != null) closeOutgoingSaveFile();
   }

   /**
    * Unregisters a ChangeListener from receiving events about changes to our
    * running status.
    *
    * @param   lst     the listener to unregister.
    */
   public void removeChangeListener (ChangeListener lst)
   {
      Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
      synchronized (changeListeners)
      {
         changeListeners.remove(lst);
      }
      Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
   }

   /**
    * Remove a StreamingMediaListener from the list of objects receiving
    * notification of client streaming media
    *
    * @param l the listener to remove
    *
    */
   public void removeStreamingMediaListener(StreamingMediaListener l)
   {
      synchronized(streamingMediaListeners)
      {
         streamingMediaListeners.remove(l);
      }
   }

   /**
    * Removes a button from the list of talk buttons.
    *
    * @param btn  the button to remove.
    */
   private void removeTalkBtn (JToggleButton btn)
   {
      // A new array replaces the old one, so code still holding the old array keeps a complete
      // list.
      synchronized(this)
      {
         int n = talkButtons.length;

         // Only the first match is removed. A button that is not in the list is ignored, and its
         // listener stays attached.
         for (int i = 0; i < n; i++)
         {
            if (talkButtons[i] == btn)
            {
               btn.removeItemListener(this);
               // E.g. n = 3, i = 1: index 0 is copied, then old index 2 moves to index 1.
               JToggleButton [] btns = new JToggleButton [n - 1];
               if (i > 0) System.arraycopy(talkButtons, 0, btns, 0, i);
               if (i < (n - 1))
                  System.arraycopy(talkButtons, i + 1, btns, i, n - i - 1);
               talkButtons = btns;
               break;
            }
         }
      }
   }

   /**
    * Removes a VoIP talker from the list of set address
    *
    * @param talkerAddr  the address to remove
    */
   private void removeTalker(short talkerAddr)
   {
       if(talkerAddr == -32767)
           throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");

       int talkerIdx = getTalkerIndex(talkerAddr);
       // An address not in the list is only logged.
       if (talkerIdx < 0)
       {
         ClientInfo ci = clients.get(talkerAddr);
         Debug.message(this, "removeTalker", "Talker not found: "
               + ((ci != null) ?
                  ci.getDisplayName() :
                  "Unknown"));
       }
       else
       {
      	 // The slot is freed in place; other talkers keep their indexes.
      	 talkerAddrs[talkerIdx] = -32767;
         updateTalkerDesc();
       }
   }

   /**
    * Sends a FLOOR_REQUEST command to the server for this client.
    */
   private void requestFloor ()
   {
      // DENY fakes event 7 at 2500 ms, inside the 5000 ms watchdog. STALL sends nothing, so only
      // the watchdog ends the wait.
      if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST");
      }
      else
      if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Faking floor request denial");
               updateState(7, null);
            }
         }).scheduleIn(2500);
      }
      else
      if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(5000);
      }
      else
      if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
               fireChannelData((byte) 1);
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
         fireChannelData((byte) 1);
      }
   }

   /**
    * Calls the {@link AudioEngine#startInput()} method to start capturing,
    * compressing, and transmitting audio data from the local mike to the
    * session mixer.
    *
    * @see AudioEngine#startInput
    */
   private void requestMike ()
   {
      // Cleared before each new request attempt.
      timedOutRequestingMike = false;
      if (AudioDebug.LOAD_TEST.isEnabled())
      {
         loadLoadTestAudioQueue();

         // Created once and reused across requests.
         if (loadTestTimer == null)
         {
            loadTestTimer = new LightweightTimer(new Runnable() {
               public void run ()
               {
                  loadTestTimerTask();
               }
            });
         }

         // Test audio is fed every 240 ms until the mike is released.
         loadTestTimer.scheduleEvery(240);
      }
      else
      if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing engine.startInput()");
      }
      else
      if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Faking mike request denial");
               updateState(12, null);
            }
         }).scheduleIn(2500);
      }
      else
      if (AudioDebug.STALL_MIKE_REQUEST.isEnabled())
      {
         // startInput runs at 5100 ms, after this 5000 ms watchdog expires.
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.startInput()");
               engine.startInput();
            }
         }).scheduleIn(5100);
      }
      else
      if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.startInput()");
               engine.startInput();
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Calling engine.startInput()");
         engine.startInput();
      }
   }

   /**
    * Saves preferences for this meeting bean into the provided
    * {@link Preferences}.
    *
    * @param   prefix       the prefix to use for these preference settings
    * @param   preferences  the preferences in which settings are to be saved.
    *
    * @see Preferences
    */
   public void savePreferences (String prefix, Preferences preferences)
   {
      // Nothing is saved without an engine, so earlier values stay in place.
      if (engine == null) return;

      // A disabled slider's value is not saved, and the stored level is kept.
      if (mikeLevel.isEnabled())
      {
         preferences.setSetting(prefix + ".mikeLevel", mikeLevel.getValue());
      }

      if (engine.isInputDeviceSelectionSupported())
      {
         String device = engine.getInputDevice();
         if (device != null)
         {
            preferences.setSetting(prefix + ".inputDevice", device);
         }
         else
         {
            // Cleared when no device is chosen, so an old device name is not restored later.
            preferences.clearSetting(prefix + ".inputDevice");
         }
      }

      if (engine.isOutputDeviceSelectionSupported())
      {
         String device = engine.getOutputDevice();
         if (device != null)
         {
            preferences.setSetting(prefix + ".outputDevice", device);
         }
         else
         {
            preferences.clearSetting(prefix + ".outputDevice");
         }
      }

      if (spkrLevel.isEnabled())
      {
         preferences.setSetting(prefix + ".spkrLevel", spkrLevel.getValue());
      }

      preferences.setSetting(prefix + ".agc", enableAGC);
      preferences.setSetting(prefix + ".peakLimit", enablePeakLimit);
      preferences.setSetting(prefix + ".loadTest",
            AudioDebug.LOAD_TEST.isEnabled());
   }

   /**
    * Allows the user to select an audio input device.  If there is no audio
    * engine, nothing happens.  If there is transmission in progress, an error
    * dialog is shown and input device selection is denied.
    */
   public void selectAudioInput ()
   {
      if (engine == null) return;

      // make sure we're not transmitting
      //----------------------------------

      synchronized (stateLock)
      {
          // These states block device selection; per the method's contract, they mean transmission
          // is in progress.
          switch (state)
          {
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:

               // The dialog is asynchronous, so the method returns without waiting while still
               // holding stateLock.
               ModalDialog.showMessageDialogAsync(10,
                  getAppFrame(),
                  i18n.getString("AudioBean.inputSelectionWhileTalkingMsg"),
                  i18n.getString("AudioBean.audioSetupErrorCap"),
                  JOptionPane.ERROR_MESSAGE);

               return;
         }
      }

      // show the selection panel
      //--------------------------

      String title = i18n.getString("AudioBean.inputSelectionDlgTitle");

      EasyDialog d = new EasyDialog(getAppFrame(), title);

      final JButton okBtn = d.makeButton(1);
      // Starts disabled. The selection panel is given this button.
      okBtn.setEnabled(false);
      okBtn.addActionListener(new ActionListener () {
         public void actionPerformed (ActionEvent ae)
         {
            // After a new device is accepted, the mike boost controls and level slider are
            // refreshed for it.
            module.exposeMikeBoostUI(hasMikeBoost());
            AudioBean.this.updateMikeLevelSlider();
         }
      });

      JComponent content = engine.getInputDeviceSelectionPanel(okBtn);

      d.setContent(content);
      d.addActionButton(okBtn, true);

      d.addCancelButton(d.makeButton(0));

      d.setInitialFocus(content);
      d.show();
   }

    /** Pops up the output selection dialog. */
    public void selectAudioOutput() {
        // Without an engine there are no devices to offer, so nothing is shown.
        if (engine == null) {
            return;
        }

        String title = i18n.getString("AudioBean.outputSelectionDlgTitle");
        EasyDialog dialog = new EasyDialog(getAppFrame(), title);
        JButton okBtn = dialog.makeButton(1);
        // OK starts disabled. The engine's selection panel is handed this button below.
        okBtn.setEnabled(false);

        okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // After OK, the speaker level slider is refreshed for the chosen output.
                    updateSpkrLevelSlider();
                }
            });

        JComponent content = engine.getOutputDeviceSelectionPanel(okBtn);
        dialog.setContent(content);
        dialog.addActionButton(okBtn, true);
        dialog.addCancelButton(dialog.makeButton(0));
        dialog.setInitialFocus(content);
        // Speaker output is suspended around the dialog and resumed once show returns, whether the
        // user chose OK or Cancel.
        engine.suspendSpkr();
        dialog.show();
        engine.resumeSpkr();
    }

    /** Returns true if we are waiting for selected clients in the
     * participant selector to quiesce.
     */
    private boolean selectedListenersNotQuiesced() {
        ClientInfo[] who = null;

        // With no selector there is nothing selected to wait for.
        if (selector == null) {
            return false;
        }

        who = selector.getSelectedParticipants();

        return waitForClients(who);
    }

    /** A participant selection has changed.
     *
     * @param e selection event data.
     */
    public void selectionNotification(ParticipantSelectionEvent e) {
        enableAudioSubmenu();
    }

    /** Send a status message.  If the status hasn't changed, don't
     * send anything.
     */
    private void sendStatus(int status) {
        // Unchanged status is not resent. spkrStatus starts at -1, so the first real status is
        // always sent.
        if (status == spkrStatus) {
            return;
        }

        spkrStatus = status;
        // The local display is updated before the message is sent, and it stays updated even if
        // the write fails.
        showStatus(clients.getMyClient(), status);

        try {
            // Sent on address 0 with op 5. The payload is a short 1, this client's address as a
            // short, then the status byte.
            ChannelDataEvent cde =
                    ChannelDataEvent.getInstance(this, (short) 0, (byte) 5);
            DataOutputStream ostr = cde.write();
            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(status);
            ostr.close();
            fireChannelData(cde);

            if (AudioDebug.STATUS.show()) {
                Debug.message(this, "sendStatus",
                        "Sent " + AudioProtocol.decodeStatus(status));
            }
        } catch (IOException ioe) {
            Debug.exception(this, "sendStatus", ioe, true);
        }
    }

    /** Send a volume adjustment message. */
    private void sendVolumeAdjustment(byte op, short who) {
        Chair chair = ChairProtocol.getChair(clients);

        // Only the chair sends volume adjustments. Anyone else returns without touching the lock.
        if (!chair.isMe()) {
            return;
        }

        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);

        synchronized (stateLock) {
            // -32767 marks "no client" here, the same value volAckPending starts with, so nothing
            // is sent for it.
            if (who != -32767) {
                ChannelDataEvent cde =
                        ChannelDataEvent.getInstance(this, who, op);
                fireChannelData(cde);
                // The target is recorded as awaiting acknowledgement before the button state is
                // recomputed, all under stateLock.
                volAckPending = who;
                refreshButtonState();
            }
        }

        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    /** Set the state of the talk button and other related controls. */
    private void setButtonState(String context, final boolean talkEnabled,
        final boolean talkSelected, final ImageIcon talkIcon, final String talkText,
        final String talkTip, final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // Counts updates queued but not yet applied. It goes up here before queuing and down only
        // at the end of the deferred run below.
        synchronized (buttonUpdatesLock) {
            buttonUpdatesPending++;
        }

        // Captured before queuing so the deferred log entry can name the message it was queued
        // from.
        final int deferredFrom =
                stateMessage(context + " InvokeLater");
        Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    stateMessage("setButtonState: " + context +
                            " deferred from " + deferredFrom +
                            "\ntalkEnabled: " + talkBtn.isEnabled() +
                            " -> " + talkEnabled + "\ntalkIcon: " +
                            talkBtn.getIcon() + " -> " + talkIcon +
                            "\ntalkSelected: " + talkBtn.isSelected() +
                            " -> " + talkSelected + "\ntalkText: " +
                            talkBtn.getText() + " -> " + talkText +
                            "\nvolAdjEnabled: " +
                            remoteTalkerIncBtn.isEnabled() + " -> " +
                            volAdjEnabled + "\n" + "telModeBtnEnabled: " +
                            telephonyModeBtn.isEnabled() + " -> " +
                            telModeBtnEnabled);

                    /* The talk buttons stay disabled during recording
                     * playback. */
                    boolean playingRecording = (getClient() != null) &&
                            (((Object) getClient()).toString().indexOf(".PlaybackClient") >=
                            0);

                    // True only while this run applies the changes below; it is cleared just
                    // before the pending count drops.
                    settingButtonState = true;

                    boolean shouldBeEnabled = talkEnabled && !playingRecording &&
                            (engine != null);

                    if (talkBtn.isEnabled() != shouldBeEnabled) {
                        // While AttendeeService is capturing data, the main talk button's enabled
                        // state is left as it is and only logged. The extra talk buttons below are
                        // not gated this way.
                        if (!AttendeeService.isCapturingData()) {
                            talkBtn.setEnabled(shouldBeEnabled);
                            stateMessage("Ignore browser server talkEnabled = " +
                                    shouldBeEnabled);
                        } else {
                            stateMessage("Set talkEnabled = " + shouldBeEnabled);
                        }
                    }

                    if (talkBtn.isSelected() != talkSelected) {
                        talkBtn.setSelected(talkSelected);
                        stateMessage("Set talkSelected = " + talkSelected);
                    }

                    // Icons are compared by identity. The disabled icon is cleared so Swing
                    // derives a new one from the new icon instead of keeping the old one.
                    if (talkBtn.getIcon() != talkIcon) {
                        talkBtn.setDisabledIcon(null);
                        talkBtn.setIcon(talkIcon);
                        stateMessage("Set talkIcon = " + talkIcon);
                    }

                    // A null text clears the label. Non-null text is compared by value, so
                    // unchanged text skips the font fitting.
                    if (talkText == null) {
                        if (talkBtn.getText() != null) {
                            talkBtn.setText(null);
                            stateMessage("Set talkText = null");
                        }
                    } else if (!talkText.equals(talkBtn.getText())) {
                        Insets ins = new Insets(0, 0, 0, 0);
                        Border brdr = talkBtn.getBorder();

                        if (brdr != null) {
                            ins = brdr.getBorderInsets(talkBtn);
                        }

                        Insets marg = talkBtn.getMargin();
                        // Width left for text inside border and margin. For example, width 100,
                        // border insets 4+4 and margin 14+14 leave 64. A button not yet laid out
                        // has width 0, so the result is negative, nothing fits, and the smallest
                        // font is used.
                        int maxTextWidth = ((talkBtn.getWidth() - ins.left -
                                ins.right) - marg.left) - marg.right;
                        /* Use the largest font in which the text fits;
                         * the smallest one is used if none fits. */
                        Font base = talkFonts[0];

                        // Fonts are made lazily, each one point smaller than the base. A 12 pt
                        // base gives 12, 11, 10, 9 and 8, and each font is cached in talkFonts for
                        // later calls.
                        for (int fontIdx = 0; fontIdx < talkFonts.length;
                                fontIdx++) {
                            if (talkFonts[fontIdx] == null) {
                                talkFonts[fontIdx] =
                                        new Font(base.getName(),
                                                base.getStyle(),
                                                base.getSize() - fontIdx);
                            }

                            // The last, smallest font is taken without measuring, so some font is
                            // always set.
                            if (fontIdx == (talkFonts.length - 1)) {
                                talkBtn.setFont(talkFonts[fontIdx]);

                                break;
                            }

                            FontMetrics metrics =
                                    getFontMetrics(talkFonts[fontIdx]);
                            int len = metrics.stringWidth(talkText);

                            if (len <= maxTextWidth) {
                                talkBtn.setFont(talkFonts[fontIdx]);

                                break;
                            }
                        }

                        // The font is chosen before the text is set, so the new text is drawn in
                        // the fitted font.
                        talkBtn.setText(talkText);
                        stateMessage("Set talkText = " + talkText);
                    }

                    String tt = talkBtn.getToolTipText();

                    if (talkTip == null) {
                        if (tt != null) {
                            talkBtn.setToolTipText(null);
                            stateMessage("Set talkTip = null");
                        }
                    } else if (!talkTip.equals(tt)) {
                        talkBtn.setToolTipText(talkTip);
                        stateMessage("Set talkTip = " + talkTip);
                    }

                    // Extra talk buttons follow the enabled, selected and tooltip state, but not
                    // the text, icon or font.
                    for (int btnIdx = 0; btnIdx < talkButtons.length;
                            btnIdx++) {
                        AbstractButton btn = talkButtons[btnIdx];

                        if (btn.isEnabled() != shouldBeEnabled) {
                            btn.setEnabled(shouldBeEnabled);
                            stateMessage("Set aux" + btnIdx + " enabled = " +
                                    shouldBeEnabled);
                        }

                        if (btn.isSelected() != talkSelected) {
                            btn.setSelected(talkSelected);
                            stateMessage("Set aux" + btnIdx + " selected = " +
                                    talkSelected);
                        }

                        tt = btn.getToolTipText();

                        if (talkTip == null) {
                            if (tt != null) {
                                btn.setToolTipText(null);
                                stateMessage("Set aux" + btnIdx +
                                        " talkTip = null");
                            }
                        } else if (!talkTip.equals(tt)) {
                            btn.setToolTipText(talkTip);
                            stateMessage("Set aux" + btnIdx + " talkTip = " +
                                    talkTip);
                        }
                    }

                    // Only the increase button is checked, since both volume buttons are always
                    // set together here.
                    if (remoteTalkerIncBtn.isEnabled() != volAdjEnabled) {
                        remoteTalkerIncBtn.setEnabled(volAdjEnabled);
                        remoteTalkerDecBtn.setEnabled(volAdjEnabled);
                        stateMessage("Set volAdjEnabled = " + volAdjEnabled);
                    }

                    if (telephonyModeBtn.isEnabled() != telModeBtnEnabled) {
                        telephonyModeBtn.setEnabled(telModeBtnEnabled);

                        // The audio mode menu item mirrors the telephony button whenever a module
                        // is set.
                        if (module != null) {
                            module.audioModeItem.setEnabled(telModeBtnEnabled);
                        }

                        stateMessage("Set telModeBtnEnabled = " +
                                telModeBtnEnabled);
                    }

                    settingButtonState = false;
                    synchronized (buttonUpdatesLock) {
                        buttonUpdatesPending--;
                    }
                }
            });
    }

    /** Set the state of the talk button and other related controls. */
    private void setButtonState(String context, final boolean talkEnabled,
        final boolean talkSelected, final String talkText,
        final String talkTip, final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // Text-only form: the icon is passed as null.
        setButtonState(context, talkEnabled, talkSelected, null, talkText,
            talkTip, volAdjEnabled, telModeBtnEnabled);
    }

    /** Set the state of the talk button and other related controls. */
    private void setButtonState(String context, final boolean talkEnabled,
        final boolean talkSelected, final ImageIcon icon, final String talkTip,
        final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // Icon-only form: the text is passed as null, which clears any label.
        setButtonState(context, talkEnabled, talkSelected, icon, null,
            talkTip, volAdjEnabled, telModeBtnEnabled);
    }

    /** Associate a client with this bean and create listeners to snag
     * the various events.
     *
     * @param theClient The new client value
     */
    public void setClient(Client theClient) {
        // This bean serves as its own data, channel and receive listener.
        setClient(theClient, new AudioProtocol(false), this, this, this);

        // Chair changes arrive through propertyChange on this bean.
        clients.addPropertyChangeListener("chair", this);

        remoteMuteWhenTalkingMenuItem.setText(i18n.getString(
                "AudioBean.muteSelectedTalkersSpkrs"));
        remoteMuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Mute and unmute both act on remoteMuteWhenTalkingClient. With none chosen,
                    // the item does nothing.
                    if (remoteMuteWhenTalkingClient == null) {
                        return;
                    }

                    // Only a dialog result of 0 applies the property change.
                    if (ModalDialog.showConfirmDialog(
                                getAppFrame(), i18n.getString(
                                    "AudioBean.confirmSpkrMute",
                                    remoteMuteWhenTalkingClient.getDisplayName()),
                                i18n.getString("AudioSystem.queryTitle"),
                                0,
                                3) == 0) {
                        remoteMuteWhenTalkingClient.setProperty("audioMuteWhenTalking",
                            true);
                    }
                }
            });

        remoteUnmuteWhenTalkingMenuItem.setText(i18n.getString(
                "AudioBean.unmuteSelectedTalkersSpkrs"));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (remoteMuteWhenTalkingClient == null) {
                        return;
                    }

                    if (ModalDialog.showConfirmDialog(getAppFrame(),
                                i18n.getString("AudioBean.confirmSpkrUnmute",
                                    remoteMuteWhenTalkingClient.getDisplayName()),
                                i18n.getString("AudioSystem.queryTitle"),
                                0,
                                3) == 0) {
                        remoteMuteWhenTalkingClient.setProperty("audioMuteWhenTalking",
                            false);
                    }
                }
            });

        waitForListenersMenuItem.setText(i18n.getString(
                "AudioBean.waitForListeners",
                LabelProps.get(clients, "Label.participants")));
        waitForListenersListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Waiting for listeners only applies while this client holds the floor.
                        // The source item tells which of the two menu items, sharing this
                        // listener, was used.
                        if (haveTheFloor) {
                            waitForSelected = (e.getSource() == waitForSelectedListenersMenuItem);

                            boolean beginMuting = waitForSelected
                                ? selectedListenersNotQuiesced()
                                : groupListenersNotQuiesced();

                            // State 9 is entered only if some listener has not yet quiesced.
                            // Otherwise nothing changes.
                            if (beginMuting) {
                                updateState(9, null);
                            }
                        }
                    }
                };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);

        waitForSelectedListenersMenuItem.setText(i18n.getString("AudioBean.waitForSelectedListeners",
                LabelProps.get(clients, "Label.participants")));
        waitForSelectedListenersMenuItem.addActionListener(waitForListenersListener);

        ActionListener remoteModeChangeListener = new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    if (remoteModeChangeClient == null) {
                        return;
                    }

                    short addr = remoteModeChangeClient.getAddress();
                    // Without a module the mode counts as 0, and nothing is sent.
                    int clientMode = 0;

                    if (module != null) {
                        clientMode = module.getAudioMode(addr);
                    }

                    // Mode toggles between 1 and 2. Any other mode sends no change.
                    if (clientMode == 2) {
                        fireModeChange(addr, (byte) 1);
                    } else if (clientMode == 1) {
                        fireModeChange(addr, (byte) 2);
                    }
                }

                private void fireModeChange(short target, byte mode) {
                    byte op = 8;
                    byte[] data = { mode };
                    // Op 8 addressed to the target with a one-byte mode. The event source here is
                    // this listener, not the bean.
                    ChannelDataEvent event =
                            ChannelDataEvent.getInstance(this, target, op, data);
                    fireChannelData(event);
                }
            };
        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString("AudioModule.menuText"));
        audioSubmenu.addMenuListener(new MenuListener() {
                public void menuCanceled(MenuEvent me) {
                    // ignored
                }

                public void menuDeselected(MenuEvent me) {
                    // ignored
                }

                public void menuSelected(MenuEvent me) {
                    // Rebuilt each time the menu opens, so the items reflect the current selection
                    // and floor state.
                    populateAudioSubmenu();
                }
            });
    }

    /** Indicate whether we have the floor or not. */
    private void setHaveTheFloor(boolean haveTheFloor) {
        boolean changed = haveTheFloor != this.haveTheFloor;
        this.haveTheFloor = haveTheFloor;

        // The submenu is re-enabled only on an actual change of floor.
        if (changed) {
            enableAudioSubmenu();
        }
    }

    /** Sets the microphone boost in the engine and notifies change
     * listeners.
     */
    public void setMikeBoost(boolean boost) {
        if (engine == null) {
            return;
        }

        // Boost maps to an engine level of 100, and no boost to 0.
        engine.setMikeBoost(boost ? 100 : 0);

        fireChangeEvent();
    }

    /** Set the module.. */
    protected void setModule(AudioModule module) {
        // Same module: return early so the hot key listener is not added twice.
        if (this.module == module) {
            return;
        }

        if (this.module != null) {
            // The talk hot key listener moves from the old module to the new one. A module without
            // a hot key is skipped.
            ManagedHotKey hk = this.module.getTalkHotKey();

            if (hk != null) {
                hk.removePropertyChangeListener(this);
            }
        }

        this.module = module;

        if (this.module != null) {
            ManagedHotKey hk = this.module.getTalkHotKey();

            if (hk != null) {
                hk.addPropertyChangeListener(this);
            }
        }
    }

    /** Specify whether the transmitter is muted or not. */
    public void setMuted(boolean muted) {
        mute = muted;

        // The meter is reset only on muting. Unmuting leaves it untouched.
        if (muted) {
            spkrVUMeter.reset();
        }
    }

    /** Associate the embedded selector. */
    public void setParticipantSelector(ParticipantSelector selector) {
        this.selector = selector;
    }

    /** Adds the preferred setting for whether we want AGC set by
     * default.
     */
    protected static void setPreferredAGC(String prefix,
        Preferences preferences, boolean setting) {
        // Keys are the prefix plus a suffix. A prefix of "audio" gives "audio.agc"; the other
        // setters follow the same pattern.
        preferences.setSetting(prefix + ".agc", setting);
    }

    /** Adds the preferred setting for whether we want mike boost set
     * by default.
     */
    protected static void setPreferredMikeBoost(String prefix,
        Preferences preferences, boolean boost) {
        preferences.setSetting(prefix + ".mikeBoost", boost);
    }

    /** Adds the preferred setting for 'local' mike sampling rate to
     * the preferences.
     */
    protected static void setPreferredMikeSampleRate(String prefix,
        Preferences preferences, int rate) {
        preferences.setSetting(prefix + ".mikeSampRate", rate);
    }

    /** Adds the preferred setting for whether we want the peak limiter
     * set by default.
     */
    protected static void setPreferredPeakLimiter(String prefix,
        Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".peakLimit", setting);
    }

    /** Adds the preferred setting for whether we want silence
     * suppression set by default.
     */
    protected static void setPreferredSilenceSuppression(String prefix,
        Preferences preferences, boolean mute) {
        preferences.setSetting(prefix + ".suppressSilence", mute);
    }

    /** Adds the preferred setting for whether we want 'muteWhenTalking'
     * set by default.
     */
    protected static void setPreferredSpeakerMute(String prefix,
        Preferences preferences, boolean mute) {
        preferences.setSetting(prefix + ".muteWhenTalking", mute);
    }

    /** Adds the preferred setting for sampling rate to the
     * preferences.
     */
    protected static void setPreferredSpeakerSampleRate(String prefix,
        Preferences preferences, int rate) {
        preferences.setSetting(prefix + ".spkrSampRate", rate);
    }

   /**
    * Sets the state of the audio module. The state is also used to set the
    * availability of the various audio-related components.
    *
    *
    * @param state the new state of the audio module
    */
   private void setState(int state)
   {
      Debug.lockEnter(this,"setState","stateLock",stateLock);
      synchronized(stateLock)
      {
         // The old state is read for the log line before being overwritten, so the message shows
         // the real transition.
         stateMessage(getStateName(this.state) + " -> " + getStateName(state));
         this.state = state;

         // Remote mike adjustment is offered only when no volume acknowledgement is pending (the
         // -32767 sentinel) and countTalkers reports at least one talker.
         boolean remoteMikeAdjustAllowed =
            volAckPending == Short.MIN_VALUE + 1 && countTalkers(true, false) > 0;

         switch(this.state)
         {
            case 1:
               setButtonState("ST_AWAITING_FLOOR",
                  false, true, GET_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 2:
               setButtonState("ST_AWAITING_MIKE",
                  false, true, START_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 7:
            case 3:
            {
               // Talk is enabled only if talking is allowed, no floor release is outstanding and
               // the floor still has room.
               boolean talkEnabled = talkingAllowed && !awaitingFloorRelease && !floorIsFull();
               String talkLabel = getTalkLabel(talkEnabled);

               if (this.state == 3)
                  setButtonState("ST_CONNECTED", talkEnabled, false,
                     TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, true);
               else
               {
                  // Without a known talker the tooltip is null rather than a message with an empty
                  // name.
                  String talkTip = (talkerDesc == null) ? null :
                     i18n.getString("AudioBean.otherTalkingTip", talkerDesc);

                  setButtonState("ST_LISTENING", talkEnabled, false,
                     TALK_ICON, talkLabel, talkTip, remoteMikeAdjustAllowed, true);
               }
            }
            break;

            case 4:
            {
               String talkLabel = getTalkLabel(true);

               setButtonState("ST_CONVERSING", true, true,
                  MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
            }
            break;

            case 5:
               setButtonState("ST_CONVERSING_MUTED", true, false,
                  MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 6:
            {
               boolean playingRecording = getClient() != null &&
                  getClient().toString().indexOf(
                     ".PlaybackClient") >= 0;
               boolean talkEnabled = !playingRecording;
               String talkLabel = getTalkLabel(false);

               setButtonState("ST_DISCONNECTED", false, false,
                  TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, false);
            }
            break;

            case 8:
               setButtonState("ST_RELEASING_FLOOR", false, false,
                  RELEASE_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 9:
               setButtonState("ST_RELEASING_MIKE", false, false,
                  STOP_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 10:
            {
               String talkLabel = getTalkLabel(true);

               setButtonState("ST_TALKING", true, true,
                  MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
            }
            break;

            case 11:
               setButtonState("ST_TALKING_MUTED", true, false,
                  MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 12:
               setButtonState("ST_TELEPHONE", false, false,
                  USING_PHONE_ICON, NULL_LABEL, USING_PHONE_TIP, remoteMikeAdjustAllowed, true);
               break;

            // An unknown state is logged but not thrown, and this.state has already taken the new
            // value, so the buttons keep their previous look.
            default:
            {
               String msg = "No code for state " + state;
               Debug.exception(this, "setState", new RuntimeException(msg),false);
            }
            break;
         }
      }
      Debug.lockLeave(this,"setState","stateLock",stateLock);
   }

   /**
    * Runs the audio setup wizard, unless the participant is currently
    * taking or holding the floor.
    */
   public void setUpAudio()
   {
      synchronized(stateLock)
      {
         // Setup is refused while taking, holding or giving up the floor (states 1, 2, 4, 8, 9 and
         // 10); the muted states 5 and 11 may still run it.
         switch(state)
         {
            case 2:
            case 1:
            case 4:
            case 9:
            case 8:
            case 10:
               ModalDialog.showMessageDialogAsync(10,
                  getAppFrame(), i18n.getString("AudioBean.setupWhileTalkingMsg"),
                  i18n.getString("AudioBean.audioSetupErrorCap"), 0);
               return;
         }

         // Set under stateLock, so the state cannot move into a refused state between the check
         // and the flag.
         muteForSetup = true;
      }

      SteppedAwayAPI awayAPI = (SteppedAwayAPI) Imps.findBest(SteppedAwayAPI.class);

      try
      {
         if (awayAPI != null)
            awayAPI.setSettingUpAudio(true);

         // This bean stops receiving input while the wizard drives the engine, and is
         // re-registered once the wizard returns.
         engine.removeInputListener(this);
         audioSetupWizard.run(engine,this);
         engine.addInputListener(this);

         // The wizard may have changed gain and volume, so the controls are re-read from the
         // engine.
         updateMikeLevelSlider();
         updateSpkrLevelSlider();
         refreshButtonState();
      }
      catch(Throwable t)
      {
         Debug.exception(this, "setUpAudio", t, true);
      }
      finally
      {
         // Cleared in finally so the away status is reset even when the wizard throws.
         if (awayAPI != null)
            awayAPI.setSettingUpAudio(false);
      }

      muteForSetup = false;
   }

   /**
    * Bring up a slider window that gets the maximum number of voip talkers.
    */
   public void showMaxTalkersDialog()
   {
      MultilineLabel blurb =
         new MultilineLabel(i18n.getString("AudioBean.maxTalkersMsg"));
      // The upper bound is the larger of the limit and the current value, so a current value above
      // the limit stays selectable; e.g. limit 6 with current 8 gives 1..8.
      JSlider slider = new JSlider(
         1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers), maxVoIPTalkers);

      // Spacing is floor((limit-1)/8)+1, which keeps the 1..limit range under eight major
      // intervals: limit 6 gives 1, limit 20 gives 3.
      slider.setMajorTickSpacing(((maxVoIPTalkersLimit - 1) / 8) + 1);
      slider.setMinorTickSpacing(1);
      slider.setPaintLabels(true);
      slider.setPaintTicks(true);
      slider.setPaintTrack(true);
      // With minor ticks every 1 and snapping on, only whole talker counts can be chosen.
      slider.setSnapToTicks(true);

      Component parent = getAppFrame();
      String title = i18n.getString("AudioBean.maxTalkersTitle");
      JPanel content = new JPanel(new BorderLayout(0, 6));
      content.add(blurb, BorderLayout.NORTH);
      content.add(slider, BorderLayout.CENTER);

      EasyDialog d = new EasyDialog(parent, title);

      d.setContent(content);
      d.addActionButton(d.makeButton(1), true);
      d.addCancelButton(d.makeButton(0));
      d.setInitialFocus(slider);
      d.show();

      if (!d.wasCanceled())
      {
         int newMaxTalkers = slider.getValue();

         // The clients property is written only when the value actually changed.
         if (maxVoIPTalkers != newMaxTalkers)
         {
            maxVoIPTalkers = newMaxTalkers;

            clients.setProperty(
               "audioMaxVOIPTalkers", new Integer(maxVoIPTalkers));
         }
      }
   }

   /**
    * Records a participant's audio status and ends muting once the awaited
    * listeners have quiesced.
    */
   private void showStatus(ClientInfo ci, int status)
   {

      try
      {
         // Status 4 sets both yellow and red; 2 gives yellow only and 3 red only.
         ci.setProperty(
            "audioYellowStatus",
            status == 2 || status == 4);

         ci.setProperty(
            "audioRedStatus",
            status == 4 || status == 3);

         participantStatus.put(ci,new Short((short)status));

         // Only while muted (states 5 and 11) does a status report end muting; event 13 fires once
         // no awaited listener is still active. waitForSelected picks whether the selected
         // listeners or the whole group must quiesce.
         if( this.state == 5 ||
             this.state == 11)
         {
            if ( ((waitForSelected) ? selectedListenersNotQuiesced() :
                groupListenersNotQuiesced())==false)
               updateState(13,null);
        }
      }
      catch(Throwable t)
      {
      }
   }

   /**
    * Callback which responds to state changes for the speaker slider.
    */
   private void spkrLevel_stateChanged(ChangeEvent e)
   {
      if (AudioDebug.GAIN.show())
         Debug.message(this, "spkrLevel_stateChanged",
            "Speaker slider set to: " + spkrLevel.getValue() + "%");

      // Slider moves are ignored until an engine exists.
      if (engine != null)
         engine.setSpkrVolume(spkrLevel.getValue());
   }

   /**
    * Starts the watchdog timer, unless it is already scheduled.
    *
    * @param delay the length of time to wait
    */
   private void startWatchdog(int delay)
   {
      // A zero or negative delay does nothing, and a timer already scheduled keeps its earlier
      // deadline instead of being restarted.
      if (delay > 0 && !watchdogTimer.isScheduled())
      {
         // Cleared only when a new schedule starts, so a timeout from this run is not ignored.
         ignoreTimeOut = false;
         watchdogTimer.scheduleIn(delay);
         stateMessage("Watchdog timer set at " + delay);
      }
   }

   /**
    * Outputs a numbered state debug message.
    *
    * @return the message number, or 0 if state debugging is off
    */
   private int stateMessage(String msg)
   {
      // msgNumber advances only while state debugging is on; numbering starts at 1, so the
      // returned 0 always means no message was written.
      int msgNum = 0;
      if( AudioDebug.STATE.show() )
      {
         Debug.message(new StringBuffer().append(msgNum = msgNumber++).append(": ").append(msg).toString());
      }
      return msgNum;
   }

   /**
    * Switches participant audio into telephony mode.
    *
    * @param interactive if <code>true</code> the user is consulted before
    *    switching modes
    * @return <code>true</code> if the mode was successfully switched
    * @see com.dormelio.groupware.imps.TelephonyAPI
    */
   private boolean switchModeToTelephone(boolean interactive)
   {
      TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

      // Without a telephony provider there is no telephone mode to switch to, so this reports
      // failure; switchModeToVoIP treats the same case as success.
      if (telephony == null)
         return false;
      else if (interactive)
      {
         Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
         String title = i18n.getString("AudioBean.switchToTeleconferenceTitle");
         String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
         String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
         String telChair = (telephony == null) ? "" :
            telephony.getModeratorTelephone();
         String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
         String partInfo = getPhoneString(tel, pin, true);
         String modInfo = getPhoneString(telChair, pinChair, true);
         String content = null;
         Chair chair = (clients == null) ? null : ChairProtocol.getChair(clients);

         // The chair message is used only when this user is the chair, the moderator number is
         // known and the moderator details differ from the participant's.
         if (chair != null && chair.isMe() && !modInfo.equals(partInfo)
             && !"".equals(telChair))
         {
            // participant is chair and the participant teleconference info
            // differs from the moderator's.

            String modStr = LabelProps.get(clients, "Label.Moderator");
            String partStr = LabelProps.get(clients, "Label.Participant");

            content = i18n.getString(
               "AudioBean.switchToTeleconferenceChairMsg", partInfo, modInfo,
               modStr, partStr);
         }
         else if ("".equals(tel))
         {
            URL confUrl = i18n.getImageUrl("AudioBean.voipModeIcon");
            URL unconfUrl = i18n.getImageUrl("AudioBean.voipModeWarnIcon");

            // no participant telephone number is known.

            String confStr = confUrl.toString();
            String unconfStr = unconfUrl.toString();
            String modStr = LabelProps.get(clients, "Label.moderator");

            content = i18n.getString(
               "AudioBean.switchToTeleconferenceNoInfoMsg", confStr, unconfStr,
               modStr);
         }
         else
         {
            // default case

            content = i18n.getString(
               "AudioBean.switchToTeleconferenceParticipantMsg", partInfo);
         }

         JTextPane contentPane = new JTextPane();
         contentPane.setContentType("text/html");
         contentPane.setText(content);
         contentPane.setEditable(false);
         contentPane.setBackground(UIManager.getColor("Label.background"));
         // Empty border of 12 top, 6 left, 12 bottom and 64 right around the HTML text.
         contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

         Component parent = (module == null) ? null : module.getApplicationFrame();
         int which = ModalDialog.showOptionDialog(
            parent, contentPane, title, 2,
            -1, telIcon, null, null);

         // Only option 0 goes ahead; any other answer leaves the mode unchanged.
         if (which != 0)
            return false;
      }

      if (telephony != null)
         telephony.setAudioMode(2);

      return true;
   }

   /**
    * Switches participant audio to VoIP mode assuming it is not already in
    * such a mode.
    *
    * @param interactive if <code>true</code> the user is consulted before
    *    switching modes
    * @return <code>true</code> if the mode was successfully switched
    * @see com.dormelio.groupware.imps.TelephonyAPI
    */
   private boolean switchModeToVoIP(boolean interactive)
   {
      TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

      if (telephony == null)
         return true;
      else if (interactive)
      {
         Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
         String title = i18n.getString("AudioBean.switchToVoipTitle");
         String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
         String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
         String telChair = (telephony == null) ? "" :
            telephony.getModeratorTelephone();
         String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
         String partInfo = getPhoneString(tel, pin, true);
         String modInfo = getPhoneString(telChair, pinChair, true);
         String content = null;
         Chair chair = (clients == null) ? null : ChairProtocol.getChair(clients);

         // Checked before the chair case, so a session with no numbers at all always gets the
         // no-phone message.
         if ("".equals(telChair) && "".equals(tel))
         {
            content = i18n.getString("AudioBean.switchToVoipNoPhoneMsg");
         }
         else if (chair != null && chair.isMe()
            && !modInfo.equals(partInfo) && !"".equals(telChair))
         {
            // participant is chair and the participant teleconference info
            // differs from the moderator's
            String modStr = LabelProps.get(clients, "Label.Moderator");
            String partStr = LabelProps.get(clients, "Label.Participant");

            content = i18n.getString(
               "AudioBean.switchToVoipChairMsg", partInfo, modInfo, modStr,
               partStr);
         }
         else
         {
            content = i18n.getString(
               "AudioBean.switchToVoipParticipantMsg", partInfo);
         }

         JTextPane contentPane = new JTextPane();
         contentPane.setContentType("text/html");
         contentPane.setText(content);
         contentPane.setEditable(false);
         contentPane.setBackground(UIManager.getColor("Label.background"));
         contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

         Component parent = (module == null) ? null : module.getApplicationFrame();
         int which = ModalDialog.showOptionDialog(
            parent, contentPane, title, 2,
            -1, telIcon, null, null);

         if (which != 0)
            return false;
      }

      telephony.setAudioMode(1);
      return true;
   }

   /**
    * Callback from the talk hotkey; clicks the talk button on the Swing thread.
    */
   public void talkHotKey()
   {
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
             // doClick runs the same press path as a mouse click, so the hotkey fires the button's
             // listeners; it is queued because it must run on the Swing thread.
             talkBtn.doClick();
         }
      });
   }

   /**
    * Toggles the participant's audio mode between telephony and VoIP.
    */
   protected void toggleAudioMode()
   {
      final boolean enabled = (module == null) ? false :
         module.isTelephonyEnabled();
      final boolean isTelephoneMode = (module == null) ? false :
         module.isTelephoneMode();

      // A missing module counts as telephony disabled, so nothing happens. Otherwise event 14 is
      // sent from VoIP mode and event 15 from telephone mode, both with Boolean.TRUE as argument.
      if (!enabled)
         return;
      else if (!isTelephoneMode)
         updateState(14, Boolean.TRUE);
      else
         updateState(15, Boolean.TRUE);
   }

   /**
    * Updates the GUI mike level slider with the current mike gain.
    */
   final void updateMikeLevelSlider()
   {
      try
      {
         int mikeGain = (engine == null) ? -1 : engine.getMikeGain();

         // A missing engine or a negative gain shows the slider at 0 and disables it.
         if (mikeGain < 0)
         {
            mikeLevel.setValue(0);
            mikeLevel.setEnabled(false);
         }
         else
         {
            mikeLevel.setEnabled(true);
            mikeLevel.setValue(mikeGain);
         }
      }
      catch(Throwable t)
      {
         Debug.message(this, "updateMikeLevelSlider",
            "Unable to set mike level: " + t);
      }
   }

   /**
    * Updates the GUI mike VU meter with the level of the given samples.
    */
   private void updateMikeVUMeter(short[] samples)
   {
      final int level = volumeLevel(samples);

      // A Swing update is queued only when the level differs from what the meter shows, so
      // unchanged sample buffers add no work to the event queue.
      if (level != mikeVUMeter.getValue())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               mikeVUMeter.setValue(level);
            }
         });
      }
   }

   /**
    * Updates the GUI speaker level slider with the current speaker volume.
    */
   final void updateSpkrLevelSlider()
   {
      try
      {
         int spkrVolume = (engine == null) ? -1 : engine.getSpkrVolume();

         // A missing engine or a negative volume shows the slider at 0 and disables it.
         if (spkrVolume < 0)
         {
            spkrLevel.setValue(0);
            spkrLevel.setEnabled(false);
         }
         else
         {
            spkrLevel.setEnabled(true);
            spkrLevel.setValue(engine.getSpkrVolume());
         }
      }
      catch(Throwable t)
      {
         Debug.message(this, "updateSpkrLevelSlider",
            "Unable to set speaker level: " + t);
      }
   }

    /**
     * Single entry point of the state machine. Each event is applied under stateLock, so events
     * from different threads are handled one at a time. Each event is also recorded in the history
     * that is attached to every IllegalStateException report.
     */
    private void updateState(int eventIndex, Object contents) {
        // Ensure that only one thread is modifying or evaluating
        // the state at any one time.
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);

        synchronized (stateLock) {
            String intro = "Got " + getEventName(eventIndex) + " in " + getStateName(state);

            stateMessage(intro);// print enter message

            // Ring buffer of the last 100 events: the 250th event (count 249) lands in slot 49 and
            // overwrites the event recorded 100 events earlier.
            int histInd = eventHistCnt++ % eventHistEvents.length;

            eventHistEvents[histInd] = eventIndex;
            eventHistStates[histInd] = state;
            eventHistTimes[histInd] = System.currentTimeMillis();

            // Shared by the cases that carry a ChannelDataEvent; the talker address is read from
            // the first short of its contents.
            ChannelDataEvent cde = null;
            short talkerAddr;

            switch (eventIndex) {
            case 1: // mike button pressed
                switch (state) {
                case 3:
                case 7:
                    setState(1);
                    requestFloor();

                    break;

                // A press in 5 goes to 4 and a press in 11 goes to 10, the unmuted partner of
                // each.
                case 5:
                    setState(4);

                    break;

                case 6:
                    // With no channel, a press only starts audio setup; the state changes when the
                    // channel-connected event arrives.
                    setUpAudio();

                    break;

                case 11:
                    setState(10);

                    break;

                case 1:
                case 2:
                case 4:
                case 8:
                case 9:
                case 10:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Button pressed in state "
                            + getStateName(state)), false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 2: // mike button released
                switch (state) {
                case 4:
                case 5:
                case 10:
                case 11:
                    // Set before moving to 9 so that one batch of samples already captured when
                    // the button is released is still sent.
                    acceptLateMikeSamples = true;
                    setState(9);
                    releaseMike();

                    break;

                case 6:
                case 8:
                case 9:
                    break;

                case 1:
                case 2:
                case 3:
                case 7:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Button released in state "
                            + getStateName(state)), false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 3: // channel disconnected
                // Only acts on a real connected-to-disconnected change, so a repeated disconnect
                // is ignored.
                if (connected) {
                    connected = false;
                    awaitingFloorRelease = false;
                    talkingAllowed = false;
                    haveTheFloor = false;
                    clearAllTalkers();
                    spkrStatus = -1;

                    // Both queues and all codecs are shut before the state changes. States 2 and 9
                    // keep their state so their pending watchdog or mike stop can finish the
                    // transition.
                    recvQ.abort(true);
                    recvQ = null;

                    xmitQ.abort();
                    xmitQ = null;

                    mikeCodec.closeEncoder();

                    // Every decoder slot is closed, not only those of current talkers.
                    for (int i = 0; i < spkrCodecs.length; i++) {
                        spkrCodecs[i].closeDecoder();
                    }

                    switch (state) {
                    case 1:
                    case 8:
                        quenchWatchdog();
                        setState(6);

                        break;

                    case 2:
                    case 9:
                        break;

                    case 3:
                    case 7:
                    case 12:
                        setState(6);

                        break;

                    case 4:
                    case 5:
                    case 10:
                    case 11:
                        setState(9);
                        releaseMike();

                        break;

                    case 6:
                        Debug.exception(this, "updateState",
                            new IllegalStateException("Channel already disconnected in state "
                                + getStateName(state)), false, formatEventHistory());

                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(intro),
                            false, formatEventHistory());

                        break;
                    }
                }

                break;

            case 4: // channel connected
                // A repeated connect is ignored while already connected.
                if (!connected) {
                    try {
                        recvQ = new ReceiveQueue();
                        recvQ.addReceiveListener(this);

                        xmitQ = new TransmitQueue();
                        xmitQ.addTransmitListener(this);

                    } catch (Throwable t) {
                        // If either queue fails to build, both are dropped and connected stays
                        // false, so the state is left unchanged.
                        Debug.exception(this, "updateState", t, false);
                        recvQ = null;
                        xmitQ = null;

                        break;
                    }

                    ClientInfo me = clients.getMyClient();

                    // The mute-when-talking preference is published on the local client before the
                    // channel is marked connected.
                    me.setProperty("audioMuteWhenTalking", muteWhenTalking);
                    connected = true;

                    switch (state) {
                    case 6:
                        setState(3);

                        break;

                    case 2:
                    case 9:
                        break;

                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                        Debug.exception(this, "updateState",
                            new IllegalStateException("Channel already connected in state "
                                + getStateName(state)), false, formatEventHistory());

                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(intro),
                            false, formatEventHistory());

                        break;
                    }
                }

                break;

            case 9: // mike muted
                switch (state) {
                case 4:
                    AudioEngine.beep();
                    setState(5);

                    break;

                case 10:
                    AudioEngine.beep();
                    setState(11);

                    break;

                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Got MIKE_MUTED in " + getStateName(state)), false,
                        formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 13: // mike unmuted
                switch (state) {
                case 5:
                    AudioEngine.beep();
                    setState(4);

                    break;

                case 11:
                    AudioEngine.beep();
                    setState(10);

                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Got MIKE_UNMUTED in " + getStateName(state)),
                        false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 5: // floor granted to me
                if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
                    stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                    break;
                }

                // A grant that arrives while a floor release is outstanding is ignored entirely,
                // including the talker entry.
                if (!awaitingFloorRelease) {
                    cde = (ChannelDataEvent) contents;
                    talkerAddr = loadShortField(cde.getContents(), 0);

                    // A full talker table (34 slots) is only logged; the floor is still taken.
                    if (!addTalker(talkerAddr)) {
                        Debug.error(this, "updateState", "Too many simultaneous talkers");
                    }

                    setHaveTheFloor(true);
                    updateTalkerDesc();

                    switch (state) {
                    case 1:
                        quenchWatchdog();
                        setState(2);
                        requestMike();

                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        Debug.exception(this, "updateState",
                            new IllegalStateException("Floor granted in state " + getStateName(state)),
                            false, formatEventHistory());

                        break;

                    // In 6 the grant is recorded but no transition follows.
                    case 6:
                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(intro),
                            false, formatEventHistory());

                        break;
                    }
                }

                break;

            case 6: // floor granted to another client
                cde = (ChannelDataEvent) contents;
                talkerAddr = loadShortField(cde.getContents(), 0);

                if (!addTalker(talkerAddr)) {
                    Debug.error(this, "updateState", "Too many simultaneous talkers");
                }

                switch (state) {
                case 3:
                case 7:
                    setState(7);

                    break;

                // Another client's grant takes 10 back to 4 and 11 back to 5, keeping the muted
                // pair: 5 and 11 are the muted forms of 4 and 10.
                case 10:
                    setState(4);

                    break;

                case 11:
                    setState(5);

                    break;

                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 12:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 7: // floor revoked from me
                if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
                    stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                    break;
                }

                // Status indicators are cleared unless the local client is the chair.
                if (!ChairProtocol.getChair(clients).isMe()) {
                    clearStatusIndicators();
                }

                cde = (ChannelDataEvent) contents;

                // contents may be null here; -1 is then looked up, and removal only happens if it
                // is a known talker.
                talkerAddr = (cde == null) ? (short) -1 : loadShortField(cde.getContents(), 0);

                if (getTalkerIndex(talkerAddr) >= 0) {
                    removeTalker(talkerAddr);
                }

                if (haveTheFloor) {
                    setHaveTheFloor(false);
                }

                if (awaitingFloorRelease) {
                    awaitingFloorRelease = false;
                    refreshButtonState();
                }

                switch (state) {
                case 1:
                case 8:
                    quenchWatchdog();
                    // Disconnected goes to 6. Otherwise the state goes to 3 when no talkers are
                    // counted, else 7.
                    setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);

                    break;

                case 2:
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                    break;

                case 4:
                case 5:
                case 10:
                case 11:
                    setState(9);
                    releaseMike();

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 8: // floor revoked from another client
                cde = (ChannelDataEvent) contents;
                talkerAddr = loadShortField(cde.getContents(), 0);

                removeTalker(talkerAddr);

                // A pending volume ACK for the talker whose floor is revoked is processed now.
                if (talkerAddr == volAckPending) {
                    processVolAck(talkerAddr);
                }

                switch (state) {
                case 4:
                    // State 4 is kept only while more than one talker is counted; otherwise it
                    // drops to 10. The same rule maps 5 to 11 and 7 to 3.
                    setState(countTalkers(true, false) > 1 ? 4 : 10);

                    break;

                case 5:
                    setState(countTalkers(true, false) > 1 ? 5 : 11);

                    break;

                case 7:
                    setState(countTalkers(true, false) > 1 ? 7 : 3);

                    break;

                case 1:
                case 2:
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 11: // mike started
                // A start arriving after the request already timed out, with the mike released, is
                // dropped so it cannot reopen the mike.
                if (timedOutRequestingMike) {
                    stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");
                    break;
                }

                if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled()) {
                    stateMessage("Ignoring EV_MIKE_STARTED");
                    break;
                }

                switch (state) {
                case 2:
                    quenchWatchdog();

                    if (haveTheFloor) {
                        // The state is set before the encoder opens, so a failed open is only
                        // logged and the state is still 4 or 10.
                        setState(countTalkers(true, false) > 0 ? 4 : 10);

                        if (mikeCodec.isEncoderOpen()) {
                            mikeCodec.resetEncoder();
                        } else {
                            if (!mikeCodec.openEncoder()) {
                                Debug.error(this, "updateState", "Cannot open encoder");
                            }
                        }

                        if (AudioDebug.SAVE_OUTGOING.isEnabled()) {
                            openOutgoingSaveFile();
                        }
                    } else {
                        setState(9);
                        releaseMike();
                    }

                    break;

                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    // A mike start nobody is waiting for is answered by stopping input.
                    engine.stopInput();

                    break;

                case 1:
                case 4:
                case 5:
                case 10:
                case 11:
                    engine.stopInput();
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Got AUDIO_BEGIN in " + getStateName(state)),
                        false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 12: // mike stopped
            {
                // A stop arriving after the release already timed out is dropped, because the
                // time-out has already moved the state on.
                if (timedOutReleasingMike) {
                    stateMessage("Ignoring AUDIO_END due to mike release timeout");
                    break;
                }

                if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled()) {
                    stateMessage("Ignoring EV_MIKE_STOPPED");
                    break;
                }

                // The mike meter is reset on the Swing thread in every state that passes the two
                // guards above, whatever the transition.
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        mikeVUMeter.setValue(0);
                    }
                });

                // Only states holding or releasing the mike go on to release the floor.
                boolean mikeReleased = false;

                switch (state) {
                // 2 and 9 were waiting on the mike, so their watchdog is quenched. 4, 5, 10 and 11
                // had no pending watchdog.
                case 2:
                case 9:
                    quenchWatchdog();
                    mikeReleased = true;

                    break;

                case 4:
                case 5:
                case 10:
                case 11:
                    mikeReleased = true;

                    break;

                case 1:
                case 3:
                case 6:
                case 7:
                case 8:
                case 12:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                if (mikeReleased) {
                    // With the floor still held, release it next, since the mike is already
                    // stopped.
                    if (haveTheFloor) {
                        setState(8);
                        releaseFloor();
                    } else {
                        // The inner switch does not change state, so this test still sees the
                        // state held when the mike stopped. Without the floor, 4 goes to 7 and any
                        // other mike-holding state goes to 3.
                        setState(!connected ? 6 : (state == 4) ? 7 : 3);
                    }
                }

                break;
            }

            case 17: // talking allowed
                talkingAllowed = true;

                switch (state) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;

                case 3:
                case 7:
                    refreshButtonState();

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 18: // talking no longer allowed
                if (haveTheFloor) {
                    // Losing permission to talk removes our own talker entry along with the floor.
                    removeTalker(clients.getMyClient().getAddress());
                    setHaveTheFloor(false);
                }

                talkingAllowed = false;

                switch (state) {
                case 1:
                case 2:
                case 6:
                case 8:
                case 9:
                case 12:
                    break;

                case 3:
                case 7:
                    refreshButtonState();

                    break;

                case 4:
                case 5:
                case 10:
                case 11:
                    setState(9);
                    releaseMike();

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 19: // watchdog time-out
                // ignoreTimeOut suppresses a time-out that no longer applies to the current state.
                if (ignoreTimeOut) {
                    stateMessage("Ignoring false time-out");
                    break;
                }

                switch (state) {
                case 1:
                    // A floor request that timed out sends a floor release and waits for it before
                    // settling in 3 or 6.
                    setState(8);

                    if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                        // Debug path: after a 10-second delay, the stalled floor request is sent
                        // late and then released.
                        new LightweightTimer(new Runnable() {
                            public void run() {
                                stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
                                fireChannelData((byte) 1);
                                stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                                fireChannelData((byte) 2);
                            }
                        }).scheduleIn(10000L);// ten-second delay simulation
                    } else {
                        stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                        fireChannelData((byte) 2);
                    }

                    awaitFloorRelease();
                    setState(connected ? 3 : 6);

                    break;

                case 2:
                    // Marks the request as timed out so a late mike start is ignored, then
                    // releases the mike.
                    timedOutRequestingMike = true;
                    setState(9);
                    releaseMike();

                    break;

                case 8:
                    // Floor release timed out: give up the floor locally and drop our own talker
                    // entry.
                    awaitFloorRelease();
                    setHaveTheFloor(false);
                    removeTalker(clients.getMyClient().getAddress());
                    setState(connected ? 3 : 6);

                    break;

                case 9:
                    // Marks the release as timed out so a late mike stop is ignored, then
                    // continues as if the mike had stopped.
                    timedOutReleasingMike = true;

                    if (haveTheFloor) {
                        setState(8);
                        releaseFloor();
                    } else {
                        setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);
                    }

                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Watchdog timeout in state "
                            + getStateName(state)), false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 10: // mike samples captured
            {
                // Only states with the mike on, or late samples after a release, send samples.
                boolean sendSamples = false;

                // States that should not be capturing stop the input. The muted states 5 and 11
                // drop the samples but leave the input running.
                switch (state) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 12:
                    engine.stopInput();

                    break;

                case 4:
                case 10:
                    sendSamples = true;

                    break;

                case 5:
                case 11:
                    break;

                case 9:
                    // Only the first batch of samples after a release is sent. The flag is cleared
                    // here, so later batches in state 9 are dropped.
                    if (acceptLateMikeSamples) {
                        acceptLateMikeSamples = false;
                        sendSamples = true;
                    }

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                if (sendSamples) {
                    if (haveTheFloor) {
                        InputEvent ie = (InputEvent) contents;
                        short[] samples = ie.getData();

                        // Adjust the mike volume if necessary.
                        adjustMikePeak(samples);

                        // Get the preferred silence suppression state.
                        boolean suppressSilence = getPreferredSilenceSuppression(module.getPrefix(),
                            module.getPreferences());

                        // Only count silence if the preference is to suppress silence, we are not
                        // saving and there is more than one active talker.
                        if (suppressSilence && (outgoingSaveStrm == null)
                            && (countTalkers(false, false) > 1) && (volumeLevel(samples) < 2000)) {
                            consecutiveSilencesCnt++;
                        } else {
                            consecutiveSilencesCnt = 0;

                            // The one held-back silent frame goes out ahead of the first loud
                            // frame so the stream does not resume abruptly. It is encoded here,
                            // before the current frame, so the encoder sees frames in capture
                            // order.
                            if (lastSuppressedSilence != null)// send first non-silent packet
                            {
                                byte[] silenceSamples = mikeCodec.encode(lastSuppressedSilence);

                                fireChannelData(silenceSamples);
                                lastSuppressedSilence = null;
                            }
                        }

                        // The first four consecutive silent frames are still sent and only the
                        // fifth onward is held back. Example: silent frames 1 to 9 send frames 1
                        // to 4 and hold frame 9; a loud frame 10 then sends frame 9 followed by
                        // frame 10.
                        if (consecutiveSilencesCnt > 4) {
                            if (AudioDebug.SILENCE_SUPPRESSION.show()) {
                                Debug.message("Suppressed silence");
                            }

                            // Do not fire or write this packet.
                            lastSuppressedSilence = automaticGainControl(samples);
                        } else {
                            // The meter moves only for frames that are actually sent.
                            updateMikeVUMeter(samples);

                            byte[] ecelpData = mikeCodec.encode(automaticGainControl(samples));

                            fireChannelData(ecelpData);

                            if (outgoingSaveStrm != null) {
                                writeOutgoingSaveFile(ecelpData);
                            }
                        }
                    } else {
                        // Samples arriving without the floor release the mike instead of being
                        // sent.
                        setState(9);
                        releaseMike();
                    }
                }

                break;
            }

            case 14: // switch to telephone mode; contents tells if the switch is interactive
            {
                boolean switchByUser = ((Boolean) contents).booleanValue();

                switch (state) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;

                case 3:
                case 7:
                    boolean switchedOK = false;

                    try {
                        // State 12 is entered before switching, so events raised during the switch
                        // see 12. The finally block restores 3, 6 or 7 if the switch fails or
                        // throws.
                        setState(12);
                        switchedOK = switchModeToTelephone(switchByUser);
                    } finally {
                        if (!switchedOK) {
                            setState(!connected ? 6
                                                : (countTalkers(true, false) < 1) ? 3
                                                                                  : 7);
                        }
                    }

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }
            }

                break;

            case 15: // switch to VoIP mode; contents tells if the switch is interactive
            {
                boolean userReq = ((Boolean) contents).booleanValue();

                switch (state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    break;

                case 12:
                    // Only leaves 12 on success; a failed switch stays in 12.
                    if (switchModeToVoIP(userReq)) {
                        setState(!connected ? 6
                                            : (countTalkers(true, false) < 1) ? 3
                                                                              : 7);
                    }

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }
            }

                break;

            case 16:// contents contains ChannelDataEvent data to play
            {
                cde = (ChannelDataEvent) contents;

                // The sender's talker index is also the speaker channel and decoder slot. Samples
                // from a sender that is not a talker are dropped.
                int spkrChn = getTalkerIndex(cde.getSourceAddress());

                if (spkrChn < 0) {
                    if (AudioDebug.GENERAL.isEnabled()) {
                        Debug.message(this, "onReceive", "Received samples from an unopen "
                            + "audio stream");
                    }
                } else {
                    byte[] ecelpData = cde.getContents();

                    // Capture to the attendee service happens before, and regardless of, the
                    // engine and mute checks.
                    if (AttendeeService.isCapturingData() && (attendeeServer != null)) {
                        attendeeServer.sendAudio(cde.getSourceAddress(), ecelpData);
                    }

                    if ((engine != null) && (AttendeeService.isEchoingData())) {
                        // Decoding happens before the mute test, so a muted stream is still
                        // decoded.
                        short[] engineSamples = spkrCodecs[spkrChn].decode(ecelpData);

                        if (!mute && !muteForSetup) {
                            spkrVUMeter.processSamples(spkrChn, engineSamples);

                            // Give the chairperson meter feedback on all talkers.
                            if (ChairProtocol.getChair(clients).isMe()) {
                                short who = cde.getSourceAddress();

                                // The chair also feeds each remote talker's own meter, matched by
                                // address among the first remoteTalkerCnt entries.
                                for (int i = 0; i < remoteTalkerCnt; i++) {
                                    if (who == remoteTalkerAddrs[i]) {
                                        remoteTalkerVUMeters[i].processSamples(0, engineSamples);
                                    }
                                }
                            }

                            // No playback in 12 or during load tests, but metering and speaker
                            // status still update.
                            if ((state != 12) && !AudioDebug.LOAD_TEST.isEnabled()) {
                                engine.write(spkrChn, engineSamples);
                            }

                            evaluateSpkrStatus();
                        }
                    }
                }

                break;
            }

            default:
                Debug.exception(this, "updateState",
                    new IllegalArgumentException("Invalid event index: " + eventIndex), false,
                    formatEventHistory());

                break;
            }
        }

        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }


    private void updateTalkerDesc()
    {
        String firstTalkerName = null;
        short myAddr = clients.getMyAddress();
        int talkerCnt = 0;

        for (int i = 0; i < talkerAddrs.length; i++)
        {
            // A slot holding -32767 is treated as empty, and our own address is never counted as a
            // talker.
            if ((talkerAddrs[i] != -32767) && (talkerAddrs[i] != myAddr))
            {
                ClientInfo ci = clients.get(talkerAddrs[i]);

                // Addresses with no known client are skipped, so they neither count nor supply a
                // name.
                if (ci != null)
                {
                    if (talkerCnt < 1)
                    {
                        firstTalkerName = ci.getDisplayName();
                    }

                    talkerCnt++;
                }
            }
        }

        if (talkerCnt < 1)
        {
            talkerDesc = null;
        }
        else if (talkerCnt == 1)
        {
            talkerDesc = firstTalkerName;
        }
        else
        {
            // We have multiple talkers.
            talkerDesc = i18n.getString("AudioBean.multipleTalkersDesc");
        }

        // A null description clears the annotation; otherwise it is shown as "- " followed by the
        // name or the multiple-talkers text.
        this.module.getApplication().setModuleDisplayAnnotation(this.module,
                                                                talkerDesc ==
                                                                null ? null :
                                                                "- " +
                                                                talkerDesc);

        // The title is only pushed while data capture is active and a service is attached.
        if (AttendeeService.isCapturingData() && attendeeServer != null)
        {
            attendeeServer.setTitle(talkerDesc);
        }
    }


    protected void updateTelephonyUI()
    {
        // Checked before the module, so playback hides the panel even with no module.
        if (isPlayback())
        {
            // Playback - don't show client telephony UI.
            this.telephonyPanel.setVisible(false);
            return;
        }

        // No module counts as telephony disabled, which restores the normal audio controls.
        boolean enabled = (this.module == null ? false :
                           this.module.isTelephonyEnabled());

        // Control view of telephony panel.
        this.telephonyPanel.setVisible(enabled);

        if (!enabled)
        {
            this.spkrLevel.setVisible(true);
            this.mikePanel.setVisible(true);
            return;
        }

        String sessionLabel = JinxLabelProps.get(clients, "Label.session");
        boolean isTelephoneMode = (this.module == null ? false :
                                   this.module.isTelephoneMode());

        if (isTelephoneMode)
        {
            TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

            Chair chair = (clients == null ? null : ChairProtocol.getChair(clients));
            String tel = null;
            String pin = null;

            // The moderator number is tried only when we hold the chair.
            if ((chair != null) && chair.isMe())
            {
                // We are moderator.
                tel = (telephony == null ? null : telephony
                    .getModeratorTelephone());
                pin = (telephony == null ? null : telephony.getModeratorPIN());
            }

            // A blank or missing moderator number falls back to the participant number, and its
            // PIN replaces any moderator PIN.
            if ((tel == null) || (tel.trim().length() == 0))
            {
                // No moderator number, fall back to the participant number.
                tel = (telephony == null ? null : telephony
                    .getParticipantTelephone());
                pin = (telephony == null ? null : telephony.getParticipantPIN());
            }

            // Make sure we have valid, non-null values for tel and pin.
            if (tel == null)
            {
                tel = "";
            }

            if (pin == null)
            {
                pin = "";
            }

            // Strip leading and trailing whitespace.
            tel = tel.trim();
            pin = pin.trim();

            // Only an empty number selects the no-info message; an empty PIN still gives the
            // normal message.
            if (("".equals(tel)))
            {
                this.telephonyLabel.setText(i18n.getString(
                    "AudioBean.telephoneModeNoInfoMsg"));
            }
            else
            {
                this.telephonyLabel.setText(i18n.getString(
                    "AudioBean.telephoneModeMsg", getPhoneString(tel, pin,
                    false)));
            }

            this.telephonyModeBtn.setIcon(TEL_MODE_ICON);
            this.telephonyModeBtn.setToolTipText(i18n.getString(
                "AudioModule.audioModeTelephoneButtonTip", sessionLabel));

            // In telephone mode the microphone and speaker controls are hidden; VoIP mode shows
            // them again.
            this.mikePanel.setVisible(false);
            this.spkrLevel.setVisible(false);
        }
        else
        {
            // VoIP mode.
            this.spkrLevel.setVisible(true);
            this.mikePanel.setVisible(true);

            this.telephonyLabel.setText(i18n.getString("AudioBean.voipModeMsg"));

            boolean configured = (this.module == null ? false :
                               this.module.isTelephonyConfigured());

            // The warning icon marks VoIP mode when telephony is enabled but not configured.
            if (configured)
            {
                this.telephonyModeBtn.setIcon(VOIP_MODE_ICON);
            }
            else
            {
                this.telephonyModeBtn.setIcon(VOIP_MODE_WARN_ICON);
            }

            this.telephonyModeBtn.setToolTipText(i18n.getString(
                "AudioModule.audioModeVoipButtonTip", sessionLabel));
        }
    }

    /**
     * Returns half the difference between the largest and the smallest
     * sample.
     */
    public static int volumeLevel(short[] samples)
    {
        // Requires at least one sample; an empty array throws here rather than returning 0.
        int maxSamp = samples[0];
        int minSamp = samples[0];

        for (int i = 1; i < samples.length; ++i)
        {
            int samp = samples[i];
            if (maxSamp < samp)
            {
                maxSamp = samp;
            }
            if (minSamp > samp)
            {
                minSamp = samp;
            }
        }

        // Int arithmetic keeps the full range: {-32768, 32767} gives 65535 / 2 = 32767, and {-100,
        // 50, 300} gives 400 / 2 = 200.
        return ((maxSamp - minSamp) / 2);
    }

    /**
     * True when any listed client in our own group has a nonzero recorded status; clients with no
     * status entry never count.
     */
    private boolean waitForClients(ClientInfo[] who)
    {
        boolean continueToMute = false;
        ClientInfo clientInfo = clients.getMyClient();
        short group = clientInfo.getGroupID();
        ClientInfo ci;
        Short status;

        for (int i = 0; i < who.length; i++)
        {
            ci = who[i];
            // The status map is keyed by the ClientInfo object itself.
            status = (Short) participantStatus.get(ci);

            if (ci.getGroupID() == group && status != null &&
                status.shortValue() != 0)
            {
                continueToMute = true;
                break;
            }
        }
        return continueToMute;
    }

    private void writeOutgoingSaveFile(byte[] compressedSamples)
    {
        if (outgoingSaveStrm != null)
        {
            try
            {
                outgoingSaveStrm.write(compressedSamples);
            }
            catch (Throwable t)
            {
                // Logged under "onTransmit" because transmitted data is what gets saved.
                Debug.error(this, "onTransmit",
                            "Cannot write to outgoing audio file:\n" + t);

                try
                {
                    outgoingSaveStrm.close();
                }
                catch (Throwable t2)
                {
                    // ignore
                }

                // After the first failed write the stream is dropped, so later calls write
                // nothing; close errors are ignored.
                outgoingSaveStrm = null;
            }
        }
    }

}
