package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.imps.Imps;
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
 * This is the audio module bean. Button, channel, floor, microphone and speaker notifications are
 * turned into EV_ events and processed by a state machine over the ST_ states. The talker arrays
 * are parallel, indexed by talker slot, and sized MAX_TALKERS_LIMIT.
 */
public class AudioBean extends ApplicationBean
    implements ChannelDataListener, ChannelListener, InputListener, ItemListener,
        PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener{
  //====================
  // Private static Data
  //====================
  
  // Private constants
  
  /* primitive audio events on which the state machine operates */
  private static final int EV_INVALID = 0;
  /**
   * Event values index DECODE_EVENT directly, so they must stay contiguous from 0 and in the same
   * order as that array. A new event goes after EV_TIMEOUT and needs a matching mnemonic added.
   */
  private static final int EV_BUTTON_PRESSED = 1;
  private static final int EV_BUTTON_RELEASED = 2;
  private static final int EV_CHANNEL_DOWN = 3;
  private static final int EV_CHANNEL_UP = 4;
  private static final int EV_FLOOR_GRANTED_ME = 5;
  private static final int EV_FLOOR_GRANTED_OTHER = 6;
  private static final int EV_FLOOR_REVOKED_ME = 7;
  private static final int EV_FLOOR_REVOKED_OTHER = 8;
  private static final int EV_MIKE_MUTED = 9;
  private static final int EV_MIKE_SAMPLES = 10;
  private static final int EV_MIKE_STARTED = 11;
  private static final int EV_MIKE_STOPPED = 12;
  private static final int EV_MIKE_UNMUTED = 13;
  private static final int EV_PHONE_MODE_ENTERED = 14;  // only when using telephony
  private static final int EV_PHONE_MODE_EXITED = 15;   // only when using telephony
  private static final int EV_SPKR_SAMPLES = 16;
  private static final int EV_TALKING_ALLOWED = 17;
  private static final int EV_TALKING_BANNED = 18;
  /**
   * This is the highest event value. DECODE_EVENT has 20 entries, indices 0 to 19, and it must
   * grow with any event added after this one.
   */
  private static final int EV_TIMEOUT = 19;
  
  /** Event mnemonics for debugging */
  private static final String [] DECODE_EVENT = {
      "EV_INVALID",
      "EV_BUTTON_PRESSED",
      "EV_BUTTON_RELEASED",
      "EV_CHANNEL_DOWN",
      "EV_CHANNEL_UP",
      "EV_FLOOR_GRANTED_ME",
      "EV_FLOOR_GRANTED_OTHER",
      "EV_FLOOR_REVOKED_ME",
      "EV_FLOOR_REVOKED_OTHER",
      "EV_MIKE_MUTED",
      "EV_MIKE_SAMPLES",
      "EV_MIKE_STARTED",
      "EV_MIKE_STOPPED",
      "EV_MIKE_UNMUTED",
      "EV_PHONE_MODE_ENTERED",
      "EV_PHONE_MODE_EXITED",
      "EV_SPKR_SAMPLES",
      "EV_TALKING_ALLOWED",
      "EV_TALKING_BANNED",
      "EV_TIMEOUT",
  };
  
  /* states in the audio module state machine */
  private static final int ST_INVALID = 0;
  /**
   * State values index DECODE_STATE directly, so they must stay contiguous from 0 and match the
   * order of its entries.
   */
  private static final int ST_AWAITING_FLOOR = 1;  // want the floor, not yet granted
  private static final int ST_AWAITING_MIKE = 2;   // want to talk/converse, no mike yet
  private static final int ST_CONNECTED = 3;  
  private static final int ST_CONVERSING = 4;
  private static final int ST_CONVERSING_MUTED = 5;
  private static final int ST_DISCONNECTED = 6;
  private static final int ST_LISTENING = 7;
  private static final int ST_RELEASING_FLOOR = 8;
  private static final int ST_RELEASING_MIKE = 9;
  private static final int ST_TALKING = 10;
  private static final int ST_TALKING_MUTED = 11;
  private static final int ST_TELEPHONE = 12;
  /**
   * This is the highest state value. DECODE_STATE has 14 entries, indices 0 to 13, and a new state
   * needs both a constant and a mnemonic.
   */
  private static final int ST_DISCONNECTED_TELEPHONE = 13;
  
  /** State mnemonics for debugging */
  private static final String [] DECODE_STATE = {
      "ST_INVALID",
      "ST_AWAITING_FLOOR",
      "ST_AWAITING_MIKE",
      "ST_CONNECTED",
      "ST_CONVERSING",
      "ST_CONVERSING_MUTED",
      "ST_DISCONNECTED",
      "ST_LISTENING",
      "ST_RELEASING_FLOOR",
      "ST_RELEASING_MIKE",
      "ST_TALKING",
      "ST_TALKING_MUTED",
      "ST_TELEPHONE",
      "ST_DISCONNECTED_TELEPHONE",
  };
  
  /** Auto gain control default */
  static final boolean AGC_DEFAULT = true;
  
  /** Auto gain control preference key */
  private static final String AGC_PREF = ".agc";
  
  /** Preferred microphone sampling rate preference key */
  private static final String MIKE_SAMP_RATE_PREF = ".mikeSampRate";
  
  /** Preferred speaker sampling rate preference key */
  private static final String SPKR_SAMP_RATE_PREF = ".spkrSampRate";
  
  /** Microphone boost level default */
  static final boolean MIKE_BOOST_DEFAULT = false;
  
  /** Microphone boost level preference key */
  private static final String MIKE_BOOST_PREF = ".mikeBoost";
  
  /** Peak limit enable default */
  static final boolean PEAK_LIMIT_DEFAULT = true;
  
  /** Fraction of maximum voltage above which microphone levels may not remain */
  static final double PEAK_LIMIT_LEVEL = 0.98;
  
  /** Peak limit enable preference key */
  private static final String PEAK_LIMIT_PREF = ".peakLimit";
  
  /** Speaker mute when talking default */
  static final boolean SPKR_MUTE_DEFAULT = false;  // eventually change to true?
  
  /** Speaker mute when talking preference key */
  private static final String SPKR_MUTE_PREF = ".muteWhenTalking";
  
  /** Suppress silence default */
  static final boolean SUPPRESS_SILENCE_DEFAULT = true;
  
  /** Suppress silence preference key */
  private static final String SUPPRESS_SILENCE_PREF = ".suppressSilence";
  
  /** Attack step for volume scaling, per valid sample below threshold */
  private static final double ATTACK_SLOPE = -15.564324999999998;
  
  /** Attack time for volume scaling, in seconds */
  private static final double ATTACK_TIME = 0.25;
  
  /** Flag to beep whenever the mute status changes (set true for debugging) */
  public static final boolean BEEP_ON_MUTE_CHANGE = true;
  
  /** Decay step for volume scaling, per valid sample below threshold */
  private static final double DECAY_SLOPE = 0.7782162499999999;
  
  /** Decay time for volume scaling, in seconds */
  private static final double DECAY_TIME = 5;
  
  /** Default number of VOIP talkers to permit simultaneously */
  private static final int DEFAULT_MAX_VOIP_TALKERS = 1;
  
  /** Default maximum VOIP talk limit enforced on the client 
   * (values higher than the limit imposed by the server will not work) */
  private static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;
  
  /** Maximum gain level achievable by automatic gain control (4x) */
  private static final double MAX_GAIN = 4.0;
  
  /** Minimum gain level enforceable by automatic gain control (1/4) */
  private static final double MIN_GAIN = 1.0 / 4;
  
  /** Value representing no talker */
  private static final int NULL_TALKER_INDEX = -1;
  
  /** Talk button width */
  private static final int TALK_WIDTH = 46;
  
  /** Talk button height */
  private static final int TALK_HEIGHT = 46;
  
  /** Number of events retained in event history */
  private static final int EVENT_HIST_LEN = 100;
  
  /** Exclude self in participant list */
  private static final boolean EXCLUDE_SELF = true;
  
  /** Exclude telephony participants in participant list */
  private static final boolean EXCLUDE_TELEPHONY = true;
  
  /** Preferred typeface for HTML button labels */
  private static final String HTML_FACE_NAME = "Dialog";
  
  /** Include self in participant list */
  private static final boolean INCLUDE_SELF = false;
  
  /** Include telephony participants in participant list */
  private static final boolean INCLUDE_TELEPHONY = false;
  
  /** Load time for this class */
  private static final long LOAD_TIME = System.currentTimeMillis();
  
  /** Maximum milliseconds of audio to accumulate into a single packet */
  private static final int MAX_MILLIS_PER_PACKET = 240;
  
  /** Maximum allowed number of simultaneous talkers */
  private static final int MAX_TALKERS_LIMIT = 34;
  
  /** Maximum allowed number of simultaneous telephony talkers (should never be > 2!) */
  private static final int MAX_TEL_TALKERS_LIMIT = 2;
  
  /** Maximum allowed number of simultaneous VOIP talkers (server enforced limit) */
  private static final int MAX_VOIP_TALKERS_LIMIT = 32;
  
  /** Threshold number of buffered mike packets that is considered a <i>medium</i>
   *  amount of backlog */
  private final int MEDIUM_BACKLOG_LIMIT  = 8000;
  
  /** Microphone gain decrement factor */
  private static final float MIKE_DEC_FACTOR = 0.9F;
  
  /** Microphone gain increment factor */
  private static final float MIKE_INC_FACTOR = 1.1F;
  
  /** Minimum number of max level mike samples required during a packet interval
   *  for repeated instances to be considered over modulated */
  private static final int MIN_PEAK_SAMPLES = 5;
  
  /** Minimum amount of contiguous silence in milliseconds before audio suppression kicks in */
  private static final int MIN_SILENCE_MILLIS_BEFORE_SUPPRESSION = 960;
  
  /** Non-silence threshold for 16 bits */  // TODO: parameterize based on bit depth
  private static final int NONSILENCE_THRESHOLD = 2000;
  
  /** Value representing "no address yet assigned" */
  private static final short NULL_ADDRESS = -32767;
  
  /* icons, labels, and tips */
  private static final String NULL_LABEL = null;
  
  /** Value used as the null optimization mode */
  private static final byte NULL_OPTIMIZATION_MODE = 0;
  
  /* when a tip is null, the player makes one up */
  private static final String NULL_TIP = null;
  
  /** Default preferred microphone sampling rate, in Hz */
  static final int SAMP_RATE_DEFAULT_FOR_MIKE = 44100;
  
  /** Default preferred speaker sampling rate, in Hz (8 kHz on platform 2, 44.1 kHz elsewhere) */
  static final int SAMP_RATE_DEFAULT_FOR_SPKR =
      Platform.getPlatform() == 2 ? 8000 : 44100;
  
  /** Possible preferred microphone and speaker sampling rates, in Hz */
  static final int [] SAMP_RATES = {
    8000, 11025, 16000, 22050, 32000, 44100, 48000
  };
  
  /** Number of 16-bit samples per millisecond */
  private static final int SAMPS_PER_MILLI = 8;
  
  /** Sample range for 16 bits */
  private static final double SAMPLE_RANGE = 31128.649999999998;
  
  /** Set the html type face of the TALK button label? */
  private static final boolean SET_HTML_TYPE_FACE = Platform.getOS() == 202 &&
      Platform.checkJavaVersion("1.3*");
  
  /** Threshold number of buffered mike packets that is considered a <i>small</i>
   *  amount of backlog */
  private final int SMALL_BACKLOG_LIMIT  = 3000;
  
  /** Status not known */
  private static final int STATUS_UNKNOWN = -1;
  
  /** Indicates whether or not this platform supports setting the label of a button
   *  to a string containing html markup */
  private static final boolean SUPPORTS_HTML_BTN_LABELS = false;
  
  /** Talk button enabled state */
  private static final boolean TALK_ENABLED = true;
  
  /** Talk button presed (selected) state */
  private static final boolean TALK_PRESSED = true;
  
  /** telephony button enabled state */
  private static final boolean TEL_MODE_BTN_ENABLED = true;
  
  /** Options for dialog to try again or give up */
  private static final int TRY_AGAIN_OPTION = 0;
  
  /** Watchdog delay in milliseconds */
  private static final int WATCHDOG_DELAY = 5000;
  
  /** Internationalized strings */
  private static I18n i18n = new I18n(AudioBean.class);
  
  //======================
  // Private Fields
  //======================
  
  /** Displayed when microphone sample rate is being decreased */
  private final ImageIcon DEC_ICON =
      i18n.getIcon(StringsProperties.AUDIOBEAN_DECICON);
  
  /** Displayed when talk button is enabled and requesting speak permission (floor) */
  private final String GET_FLOOR_LABEL =
      i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
  
  /** Displayed when microphone sample rate is being increased */
  private final ImageIcon INC_ICON =
      i18n.getIcon(StringsProperties.AUDIOBEAN_INCICON);
  
  /** Displayed when microphone is off and/or muted */
  private final ImageIcon MIKE_ICON =
      i18n.getIcon(StringsProperties.AUDIOBEAN_MIKEICON);
  
  /** Displayed when microphone is on and live */
  private final ImageIcon MIKE_LIVE_ICON =
      i18n.getIcon(StringsProperties.AUDIOBEAN_ONTHEAIRICON);
  
  /** Displayed when microphone is muted */
  private final ImageIcon MIKE_MUTED_ICON =
      i18n.getIcon(StringsProperties.AUDIOBEAN_MUTEDICON);
  
  /** Displayed when talk is enabled and we do not have the floor (talk permission) */
  private final String RELEASE_FLOOR_LABEL =
      i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
  
  /** Displayed when speaker volume is reduced all the way */
  private final ImageIcon SPKR_ICON =
      i18n.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);
  
  /** Label of start button in mike control shown after mike is muted */
  private final String START_LABEL =
      i18n.getString(StringsProperties.AUDIOBEAN_START);
  
  /** Label of stop button in mike control shown when mike is not muted */
  private final String STOP_LABEL =
      i18n.getString(StringsProperties.AUDIOBEAN_STOP);
  
  /** Displayed when talking is enabled, but not permitted */
  private final ImageIcon TALK_ICON =
      i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null")
      ? null : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);
      
  /** Tip of talk button to notify user that talking is disabled */
  private final String TALK_TIP =
      i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP);

  /** Tip of talk button to notify user that talking is active */
  private final String TALKING_TIP =
      i18n.getString(StringsProperties.AUDIOBEAN_TALKINGTIP);
      
   /** Displayed when telephone audio mode enabled */
   private final ImageIcon TEL_MODE_ICON =
       i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEMODEICON);
       
   /** Displayed when talking indicator when in telephone audio mode */
   private final ImageIcon USING_PHONE_ICON =
       i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEICON);
   
  /** Telephone mode button tooltip when talking indicator for telephone audio mode is active */
   private final String USING_PHONE_TIP =
       i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);
   
   /** Displayed when configuring, or after configuring VOIP audio mode */
   private final ImageIcon VOIP_MODE_ICON =
       i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);
   
   /** Displayed when there is a VOIP configuration warning */
   private final ImageIcon VOIP_MODE_WARN_ICON =
       i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);


  private final String ACCESSIBLE_TALK = 
  i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK);   

  private final String ACCESSIBLE_MIKE_LEVEL = 
  i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL);   

  private final String ACCESSIBLE_SPKR_LEVEL = 
  i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL);   
      

  //===================
  // Private Data
  //===================
  
  /** Awaiting release of the floor */
  private volatile boolean awaitingFloorRelease = false;
  
  /* used for pressed/released state in audio control buttons */
  private volatile int buttonUpdatesPending = 0;  // defer state change
  
  /** The server is on-line */
  private volatile boolean connected = false;

  /** Ignore changes to the mike gain setting from the GUI
   *  (used when adjusting gain for overmodulation) */
  private volatile boolean ignoreMikeLevelChanges = false;
  
  /** Ignore changes to the speaker gain setting from the GUI
   *  (used when adjusting gain for vol ack) */
  private volatile boolean ignoreSpkrLevelChanges = false;
  
  /** Maximum number of VOIP talkers to allow.  Defaults to <CODE>DEFAULT_MAX_VOIP_TALKERS</CODE>,
   *  but when the server is discovered be enforcing a lower limit then this value is set to that
   *  limit instead. */
  private volatile int maxVoIPTalkers = DEFAULT_MAX_VOIP_TALKERS;

  /** Maximum VOIP talk limit enforced on the client
   *  (values higher than the limit imposed by the server will not work) */
  private volatile int maxVoIPTalkersLimit = DEFAULT_MAX_VOIP_TALKERS_LIMIT;
  
  /** Minimum milliseconds per send and receive call */
  private volatile int minMillisPerPacket = 20;
  
  /** Sequence number of next message to transmit */
  private volatile int msgNumber = 1;
  
  /** Must the speaker be muted when talking? (default false) */
  private volatile boolean muteWhenTalking = false;  // TODO: default to true, but add on/off switch
  
  /** JinxClient network address */
  private volatile short myAddr = NULL_ADDRESS;
  
  /** Index of my address among talker addresses (or -1 if not talking) */
  private volatile int myTalkerIdx = -1;
  
  /** Audio optimization mode */
  private volatile byte optimizationMode = NULL_OPTIMIZATION_MODE;

  
  /** Current state */
  private volatile int state = ST_DISCONNECTED;
  
  /** There was a timeout in ST_RELEASING_MIKE */
  private volatile boolean timedOutReleasingMike  = false;
  
  /** There was a timeout while requesting the mike */
  private volatile boolean timedOutRequestingMike = false;
  
  /** Accept samples that arrive after the mike stops? (bandwidth drain?) */
  private boolean acceptLateMikeSamples = false;
  
  /** The attendee service provides the participant list */
  private AttendeeService attendeeServer = null;
  
  /** An audio setup wizard, if any (non-null only during setup) */
  private AudioSetupWizard audioSetupWizard = null;
  
  /** The bean's Audio submenu */
  private JMenu audioSubmenu = new JMenu();
    
  /** Separator which must be added to submenus */
  private JSeparator audioSubmenuSeparator = new JSeparator();

  /** Registered change listeners */
  private ArrayList changeListeners = new ArrayList();
  
  /** Consecutive milliseconds of contiguous "silence" */
  private int consecutiveSilenceMillis = 0;

  /** Automatic gain control is enabled */
  private boolean enableAGC = AGC_DEFAULT;
  
  /** Peak limiting is enabled */
  private boolean enablePeakLimit = PEAK_LIMIT_DEFAULT;

  /** Audio engine to send and receive mike and spkr samples */
  private AudioEngine engine = null;
  
  /** Timer that evaluates speaker status */
  private LightweightTimer evaluateSpkrStatusTimer = null;
  
  /** Flag to prevent overlapping speaker status evaluations */
  private boolean evaluateSpkrStatusTimerRunning = false;
  
  /** Event history count */
  private int eventHistCnt = 0;
  
  /** Array of events which have been processed (most recent in highest index) */
  private int [] eventHistEvents = new int[EVENT_HIST_LEN];
  
  /** Array of corresponding states (most recent in highest index) */
  private int [] eventHistStates = new int[EVENT_HIST_LEN];
  
  /** Array of corresponding event times (most recent in highest index) */
  private long [] eventHistTimes = new long[EVENT_HIST_LEN];
  
  /** Initial sequence of sends for transmit MediaID messages */
  private boolean first = false;
  
  /** We currently have the floor */
  private boolean haveTheFloor = false;
  
  /** Ignore timeout from first reply timer */
  private boolean ignoreTimeOut = false;
  
  /** Samples of the most recently encountered contiguous run of "silence", if any */
  private short [] lastSuppressedSilence = null;
  
  /** Load test audio source data */
  private LinkedList loadTestAudio = null;
  
  /** Load test audio packets */
  private LinkedList loadTestAudioQueue = new LinkedList();
  
  /** Enough of the test audio has been queued to start talking */
  private boolean loadTestAudioStarted = false;
  
  /** Sends queued load test packets */
  private LightweightTimer loadTestTimer = null;
  
  /** Timestamp for scheduled loadTestTimer execution */
  private long loadTestTimerDesiredStart = 0;
  
  /** Microphone level slider */
  private JSlider mikeLevel = new JSlider();
    
  /** Microphone level slider panel */    
  private JPanel mikePanel = new JPanel();
  
  /** Microphone volume unit meter and controller */
  private VUMeter mikeVUMeter = null;
  
  /** Microphone codec and supervisor */
  private ECELPCodec mikeCodec = new ECELPCodec();
  
  /** Used to enable parent to have a handle to this child */
  private AudioModule module = null;
  
  /** audio mode the microphone is muted? */
  private boolean mute = false;

  /** user switched modes requesting mike mute */
  private boolean muteForSetup = false;

  /** Microphone level label */
  private JLabel mikeLabel  = new JLabel();

  /** Saves outgoing audio to a file (if requested during startup) */
  private BufferedOutputStream outgoingSaveStrm = null;
  
  /** Participants status maintained from channel notifications */
  private HashMap participantStatus = new HashMap();
  
  /** Input event pending evaluation in receiveSamples() */
  private InputEvent pending = null;
  
  /** Preferred speaker sampling rate, in Hz */
  private int preferredSpkrSampRate = 0;  // zero indicates no preference
  
  /** audio protocol handler */
  private AudioProtocol protocol = new AudioProtocol();
  
  /** Receive packet queue */
  private ReceiveQueue recvQ = null;
  
  /** Remote mute when talking item */
  private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();
  private ClientInfo remoteMuteWhenTalkingClient = null;
  
  /** Remote with VoIP switch to POTS and VoIP menu item */
  private JMenuItem remoteModeChangeMenuItem = new JMenuItem();
  private ClientInfo remoteModeChangeClient = null;

  /** Remote talker identities, identified by talker index */
  private short [] remoteTalkerAddrs = new short[MAX_TALKERS_LIMIT];
 
  /** Assigned remote talker count */
  private int remoteTalkerCnt = 0;
  
  /** Decrement speaker gain button */
  private JButton remoteTalkerDecBtn  = new JButton();
  
  /** Increment speaker gain button */
  private JButton remoteTalkerIncBtn  = new JButton();

  /** Available remote talker names, identified by talker index */
  private String [] remoteTalkerNames = new String[MAX_TALKERS_LIMIT];

  /** Volume unit meters for remote talkers */
  private SpkrVUMeter [] remoteTalkerVUMeters = new SpkrVUMeter[MAX_TALKERS_LIMIT];
  
  /** Remote unmute when talking item */
  private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();
  
  /** Current gain correction factor */
  private double runningGain = 1.0;
  
  /** Popup participant selector for talk permission management (applies only when
   *  talking is enabled in voip mode) */
  private ParticipantSelector selector = null;
  
  private boolean settingButtonState = false; // ignore mike on/off buttons while updating state
  
  /** Speaker sample codecs and supervisors (indexed in parallel with talker addresses) */
  private ECELPCodec[] spkrCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];
  
  /** Spkr volume label */
  private JLabel spkrLabel = new JLabel();
   
  /** Speaker volume slider */
  private JSlider spkrLevel = new JSlider();
  
  /** Speaker volume unit meter and controller in the talkers popup meter */
  private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(MAX_TALKERS_LIMIT);
  
  /** Spkr volume sliderpanel label */
  private JPanel spkrPanel = new JPanel();
  
  /** Speaker status or UNKNOWN */
  private int spkrStatus = STATUS_UNKNOWN;

  /** This object's lock protects the channel state machine */
  private Object stateLock = new Object();
  
  /** Streaming media listeners add registered with the StreamingMediaAPI */
  private LinkedList streamingMediaListeners = new LinkedList();
  
  /** Talk button to dynamically set the mute when talking state */
  private JToggleButton talkBtn = new JToggleButton();
  
  /** Talk buttons other than talkBtn */
  private JToggleButton [] talkButtons = new JToggleButton[0];
  
  /** Active talk button font set */
  private Font [] talkFonts = {talkBtn.getFont(), null, null, null, null};
  
  /** Assigned talker addresses, identified by talker index */
  private short [] talkerAddrs = new short[MAX_TALKERS_LIMIT];
  
  /** Cached talker desc */
  private String talkerDesc = null;
  
  /** byte count of packets expanded (indexed in parallel with talker addresses) */
  private int [] talkerPktSizes = new int[MAX_TALKERS_LIMIT];
    
  /** Talking is allowed by the server */
  private boolean talkingAllowed = false;
  
  /** Label of controls pertaining to audio using a telephone for audio */
  private MultilineLabel telephonyLabel = new MultilineLabel();

  private JButton telephonyModeBtn = new JButton();
  private JPanel telephonyPanel = new JPanel();
  
  /** Volume acknowledgement tokens are enabled and we have a pending request */
  private short volAckPending = NULL_ADDRESS;
  
  /** Panel of both volume sliders and their labels */
  private JPanel volPanel = new JPanel();
  
  private JMenuItem waitForListenersMenuItem = new JMenuItem();
  private ActionListener waitForListenersListener;
  private boolean waitForSelected = false;
  private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();
  /**
   * The watchdog feeds EV_TIMEOUT into the state machine when it fires.
   */
  private LightweightTimer watchdogTimer = null;
  private TransmitQueue xmitQ = null;
  /**
   * This is null during playback, because the constructor creates it only otherwise.
   */
  private LightweightTimer xmitSpeedMonitor = null;
  private int xmitSpeedMonitorPrevSpeed = 0;
  private PropertyChangeListener preferenceChangeListener;

  //==============
  // Constructors
  //==============
  public AudioBean() {
    mikeVUMeter = new VUMeter(mikeLevel);
    // This replaces the meter built by the field initializer, which runs first, with one tied to
    // the speaker slider. The earlier instance is dropped.
    spkrVUMeter = new SpkrVUMeter(MAX_TALKERS_LIMIT, spkrLevel);
    
    // Every talker slot gets its own decoder and starts as NULL_ADDRESS, which marks a free slot.
    // Without this loop the slots would hold the Java default of 0, which reads as an assigned
    // address rather than a free one.
    for (int idx = 0; idx < MAX_TALKERS_LIMIT; idx++) {
      spkrCodecs[idx] = new ECELPCodec();
      talkerAddrs[idx] = NULL_ADDRESS;
    }

    // When this timer fires it drives the state machine with EV_TIMEOUT and no accompanying data.
    watchdogTimer = new LightweightTimer(new Runnable()
    {
      public void run(){
        updateState(EV_TIMEOUT, null);
      }});
    // The transmit speed monitor is created only outside playback. During playback
    // xmitSpeedMonitor stays null.
    if (!isPlayback()) {
      xmitSpeedMonitor = new LightweightTimer(new Runnable() {
        public void run() {
          // The optimization mode is recomputed only when the speed differs from the last one
          // seen. The previous speed starts at 0, so the first run triggers an update unless the
          // speed is also 0.
          int curSpeed = getMaxXmitSpeed();
          if (curSpeed != xmitSpeedMonitorPrevSpeed) {
            xmitSpeedMonitorPrevSpeed = curSpeed;
            updateOptimizationMode();
          }
          // The monitor reschedules itself every 1000 ms from inside its own run. If an exception
          // is thrown earlier in this run, this line is skipped and the periodic check stops.
          xmitSpeedMonitor.scheduleIn(1000L);
        }
      });
    }
    
    // A failure while building the controls is logged instead of thrown, so construction still
    // completes and the API is still provided.
    try {
      jbInit();
    }
    catch (Exception ex) {
      Debug.exception(this, "AudioBean", ex, true);
    }
    // This runs last, so the listener lists, talker slots and timers are all set up before other
    // code can reach this bean through the StreamingMediaAPI.
    Imps.provideAPI(StreamingMediaAPI.class, this);
  }

  //=================
  // Public Methods
  //=================
  
  public void addChangeListener(ChangeListener lst) {
    // The Debug calls bracket the synchronized block for lock tracing. A listener already present,
    // compared with equals, is not added a second time.
    Debug.lockEnter(this, "addChangeListener", "changeListeners", changeListeners);
    synchronized (changeListeners) {
      if (!changeListeners.contains(lst))
        changeListeners.add(lst);
    }
    Debug.lockLeave(this, "addChangeListener", "changeListeners", changeListeners);
  }
  
  /**
   * This locks on the listener list itself, as addChangeListener does. A listener already present
   * is ignored.
   */
  public void addStreamingMediaListener(StreamingMediaListener l) {
    synchronized (streamingMediaListeners) {
      if (!streamingMediaListeners.contains(l))
        streamingMediaListeners.add(l);
    }
  }
  
  /**
   * A new array is built and swapped in rather than grown in place, so code still iterating the
   * previous array is unaffected. Synchronizing on this keeps two concurrent adds from copying the
   * same old array and losing one button.
   */
  protected void addTalkButton (JToggleButton btn) {
    synchronized (this) {
      JToggleButton [] btns = new JToggleButton[talkButtons.length + 1];
      System.arraycopy(talkButtons, 0, btns, 0, talkButtons.length);
      btns[talkButtons.length] = btn;
      // Item events from the added button reach this bean. Adding the same button twice stores it
      // twice and registers this listener twice.
      btn.addItemListener(this);
      talkButtons = btns;
    }
  }
  
  
  //===================
  // Private Methods
  //===================
  /**
  * Add a talker address to the talkers list.
  *
  * @param talkerAddr the talkerAddr to be added
  */
  private void addTalker (short talkerAddr, int talkerIdx) {
    // NULL_ADDRESS marks a free talker slot, so it can never be stored as a talker address.
    if (talkerAddr == NULL_ADDRESS)
      throw new IllegalArgumentException(
        "talkerAddr = NULL_ADDRESS");
    
    // The index must lie within the parallel talker arrays, 0 to 33 for MAX_TALKERS_LIMIT of 34.
    // Anything else is rejected before any array is touched.
    if (!(talkerIdx >= 0 && talkerIdx < talkerAddrs.length))
      throw new IllegalArgumentException(
        "talkerIdx = " + talkerIdx);
    
    // An address may occupy only one slot. If it is already present, it is removed before being
    // placed at the new index, so the talker arrays never hold the same address twice.
    int oldTalkerIdx = getTalkerIndex(talkerAddr);
    if (oldTalkerIdx >= 0) {
      // This lookup only feeds the log message. A client not found prints as "Unknown", and the
      // address is still removed.
      ClientInfo ci = clients.get(talkerAddr);
      Debug.message(this, "addTalker", "Duplicate talkerAddr: "
          + (ci==null ? "Unknown" : ci.getDisplayName()));
      
      removeTalker(talkerAddr);
    }
    
    // If the target slot still holds a different talker, that talker is evicted. This check runs
    // after the duplicate-address check, so the slot is looked at only once the address has been
    // cleared from any slot it held.
    if (talkerAddrs[talkerIdx] != NULL_ADDRESS) {
      ClientInfo ci = clients.get(talkerAddr);
      Debug.message(this, "addTalker", "Duplicate talkerIdx: "
          + (ci==null ? "Unknown" : ci.getDisplayName()));
      
      removeTalker(talkerAddrs[talkerIdx]);
    }
      
    // The packet byte count restarts at 0 for the new talker in this slot.
    talkerAddrs[talkerIdx] = talkerAddr;
    talkerPktSizes[talkerIdx] = 0;  // no packets yet
    // An open decoder is reset rather than reopened, so decoding state left by the slot's previous
    // talker does not carry over. If opening fails it is only logged, and the address stays
    // assigned to the slot.
    if (spkrCodecs[talkerIdx].isDecoderOpen()) {
      spkrCodecs[talkerIdx].resetDecoder();
    }
    else {
      if (!spkrCodecs[talkerIdx].openDecoder())
        Debug.error(this, "addTalker",
          "Cannot open decoder " + talkerIdx);
    }
    // The engine may still be null here. In that case only the codec is reset, and no speaker
    // channel is reset.
    if (engine != null)
      engine.resetSpkrChannel(talkerIdx);
    
    // Collapse everything into a single talkerDesc
    updateTalkerDesc();
  }
  
  /**
  * Counts the mike samples in a packet whose magnitude exceeds the
  * peak limit and reduces the local mike gain when too many do.
  *
  * @param samples an array of this packet's mike samples
  */
  private void adjustMikePeak (short [] samples) {
    if (!enablePeakLimit)
      return;  // has feature been disabled?
    
    int peakedCount  = 0;
    // This limit is fixed here and uses neither PEAK_LIMIT_LEVEL nor SAMPLE_RANGE, so changing
    // those constants does not move it. Samples whose magnitude is exactly at the limit do not
    // count.
    int peakLimit  = 32112;
    // Each sample is widened to int before it is negated, so -32768 becomes 32768 instead of
    // overflowing a short, and it still counts as peaked.
    for (int idx = 0 ; idx < samples.length ; ++idx)
      if (samples [idx] < 0) {
        if ((-samples [idx]) > peakLimit)
          ++peakedCount;
      }
      else
        if (samples [idx] > peakLimit)
          ++peakedCount;
    
    // The test is strictly greater than MIN_PEAK_SAMPLES, so a packet needs at least 6 samples
    // over the limit, with the default of 5, before the gain is lowered. A single loud click does
    // not change it, and an empty array counts nothing.
    if (peakedCount > MIN_PEAK_SAMPLES)
      adjustLocalMikeGain(0.98F);
  }

} // end of class AudioBean
