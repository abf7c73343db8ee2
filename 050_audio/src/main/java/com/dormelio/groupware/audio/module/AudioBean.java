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

}
