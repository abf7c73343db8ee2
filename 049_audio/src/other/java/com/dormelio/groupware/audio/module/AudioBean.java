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
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.Client;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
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
import java.io.DataInputStream;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.gui.component.EasyDialog;
import java.io.DataOutputStream;
import javax.swing.JComponent;
import javax.swing.border.Border;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import java.awt.Component;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import com.dormelio.jinx.JinxLabelProps;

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
  private final Object buttonUpdatesLock = new Object();
  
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
	
	/**
	 * Adjusts the local microphone gain up or down, by at least two steps.
	 * @param mult the multiplier to apply to current gain
	 */
	protected void adjustLocalMikeGain (final float mult)
	{
		if (!mikeLevel.isEnabled ())
			return;

		// Compute the new gain value
		final int gain = mikeLevel.getValue ();
		int delta = 0;
		if (mult < 1.0) {
			// The step is at least 2 in either direction, so low gains still move. Gain 3 with
			// mult 0.5 gives floor(-1.5) = -2, which becomes 1. Gain 2 with mult 1.5 gives
			// ceil(1.0) = 1, which is raised to 2, giving 4.
			delta = (int)Math.floor (((float)mult - 1.0f) * (float)gain);
			if (delta > -2)
				delta = -2;
		}
		else {
			delta = (int)Math.ceil (((float)mult - 1.0f) * (float)gain);
			if (delta < 2)
				delta = 2;
		}
		// The result is kept within 1 to 100. At gain 1, a decrease clamps back to 1, so no update
		// is scheduled.
		final int adjGain = Math.min (Math.max (gain + delta, 1), 100);

		// If the gain is going to change
		if (adjGain != gain)
		{
			// Set the slider on the Swing thread
			Debug.swingInvokeLater
			(
				new Runnable ()
				{
					public void run ()
					{
						if (AudioDebug.GAIN.show ())
							Debug.message (this, "run", "Setting mike slider to " + adjGain);
						mikeLevel.setValue (adjGain);
					}
				}
			);
		}
	}
	
	/**
	 * Adjust the mike level.  This tries to set the mike level slider, which
	 * sets the gain, and then passes the command on to the channel.
	 * 
	 * @param src the address of the source of the command
	 * @param mult the multiplier to modify the volume by
	 */
	private void adjustLocalMikeGain (short src, float mult)
	{
		boolean isTalking =
			state == 4
			|| state == 5
			|| state == 10
			|| state == 11;
		Chair chair = ChairProtocol.getChair (clients);
		// The local slider changes only when the sender is in the chair and this client is in one
		// of the talking states. The op-16 event is forwarded with the sender's address either
		// way.
		if (chair.contains (src) && isTalking)
		{
			if (AudioDebug.GAIN.show ())
				Debug.message
				(
					this,
					"adjustLocalMikeGain",
					"src=" + src + ", mult=" + mult + ", gain=" + mikeLevel.getValue ()
				);
			adjustLocalMikeGain (mult);
		}
		
		// Now, send out a channel data message
		ChannelDataEvent e =
			ChannelDataEvent.getInstance (this, src, (byte)16);
		fireChannelData (e);
	}
	
	/**
	 * Adjusts the speaker volume.
	 * 
	 * @param mult the multiplier to apply to current gain
	 */
	protected void adjustLocalSpkrVolume (final float mult)
	{
		// Compute the new gain value
		final int volume = spkrLevel.getValue ();
		int delta = 0;
		if (mult < 1.0) {
			// The same stepping as the mike gain applies here: a step of at least 2, clamped to 1
			// to 100.
			delta = (int)Math.floor (((float)mult - 1.0f) * (float)volume);
			if (delta > -2)
				delta = -2;
		}
		else {
			delta = (int)Math.ceil (((float)mult - 1.0f) * (float)volume);
			if (delta < 2)
				delta = 2;
		}
		final int adjVol = Math.min (Math.max (volume + delta, 1), 100);

		// If the gain is going to change
		if (adjVol != volume)
		{
			// Set the slider on the Swing thread
			Debug.swingInvokeLater (
				new Runnable ()
				{
					public void run ()
					{
						spkrLevel.setValue (adjVol);
					}
				});
		}
	}
	
	/**
	 * Update the volume of the microphones of the remote talkers.  The change can
	 * be an increase or decrease, depending upon the <code>op</code> parameter.
	 * This method delegates the actual change to the {@link
	 * #sendVolumeAdjustment} method.  With several remote talkers, a menu lets
	 * the user pick one.
	 * 
	 * @param op the volume adjustment op-code; 17 means up
	 */
	protected void adjustRemoteMikeGain (final byte op)
	{
		remoteTalkerCnt = 0;
		Debug.lockEnter (this, "adjustRemoteMikeGain", "stateLock", stateLock);
		synchronized (stateLock)
		{
			for (int i = 0; i < remoteTalkerAddrs.length; ++i)
			{
				short talkerAddr = talkerAddrs[i];
				// Empty slots, this client and clients without a display name are left out of the
				// list.
				if (talkerAddr == -32767 || talkerAddr == myAddr)
					continue;
				ClientInfo ci = (ClientInfo)clients.get (talkerAddr);
				String talkerName = ci == null ? null : ci.getDisplayName ();
				if (talkerName == null)
					continue;
				
				int j;
				// This is an insertion sort by display name, so remoteTalkerAddrs and
				// remoteTalkerNames stay in step. Equal names keep their slot order.
				for (j = remoteTalkerCnt; j > 0; --j)
				{
					if (talkerName.compareTo (remoteTalkerNames[j - 1]) < 0)
					{
						remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
						remoteTalkerNames[j] = remoteTalkerNames[j - 1];
					}
					else
						break;
				}
				
				remoteTalkerAddrs[j] = talkerAddr;
				remoteTalkerNames[j] = talkerName;
				++remoteTalkerCnt;
			}
		}
		Debug.lockLeave (this, "adjustRemoteMikeGain", "stateLock", stateLock);
		
		// With no remote talkers nothing is sent. With exactly one, the adjustment goes straight
		// to that talker without showing a menu.
		if (remoteTalkerCnt < 1)
			return;
		if (remoteTalkerCnt == 1)
			sendVolumeAdjustment (op, remoteTalkerAddrs[0]);
		else
		{
			RemoteMikeAdjustMenu menu = new RemoteMikeAdjustMenu (getAppFrame ());
			for (int i = 0; i < remoteTalkerCnt; ++i)
				menu.add (remoteTalkerNames[i], remoteTalkerVUMeters[i]);
			menu.addActionListener
			(
				new ActionListener ()
				{
					public void actionPerformed (ActionEvent ae)
					{
						// The menu reports the chosen row as the event ID. Rows were added in
						// sorted order, so the ID indexes the sorted address array.
						int idx = ae.getID ();
						sendVolumeAdjustment (op, remoteTalkerAddrs[idx]);
					}
				}
			);
			menu.show (op == 17
				? remoteTalkerIncBtn : remoteTalkerDecBtn);
		}
	}
	
	/**
	 * Applies automatic gain control to a buffer of samples.  The running gain
	 * is carried over between calls.
	 * 
	 * @param samples the samples
	 * @return the new buffer
	 */
	private short[] automaticGainControl (final short[] samples)
	{
		// If AGC is disabled
		if (!enableAGC)
			return samples;
		
		// Prepare to apply the computed gain
		short[] newSamples = new short[samples.length];
		
		// For all the samples in the buffer
		for (int i = 0; i < samples.length; ++i)
		{
			// Compute the effective peak sample
			final double effectivePeak =
				31128.649999999998 / runningGain;
			
			// Get the current absolute signal
			int absSample = samples[i] >= 0 ?
				(int)samples[i] : -samples[i];
			
			// Adjust the gain
			double gainDelta = 0.0;
			// The peak the output may reach, 31128.65, is divided by the running gain, so a sample
			// is compared against what it would become after gain. At gain 2.0 the threshold is
			// about 15564; a sample of 20000 adds ATTACK_SLOPE / 31128.65 to the gain, and a
			// smaller one adds DECAY_SLOPE / 31128.65. The gain changes once per sample and
			// carries over to the next buffer.
			if (absSample > effectivePeak)
				gainDelta = ATTACK_SLOPE / 31128.649999999998;
			else if (absSample < effectivePeak)
				gainDelta = DECAY_SLOPE / 31128.649999999998;
			runningGain += gainDelta;
			if (runningGain > 4.0)
				runningGain = 4.0;
			else if (runningGain < 0.25)
				runningGain = 0.25;
			
			// If the new sample exceeds the largest sample
			double newSample = runningGain * absSample;
			// If the clamped gain would still push this sample past the peak, the gain is lowered
			// so the sample lands exactly on it. For example, 20000 at gain 2.0 gives a gain of
			// about 1.556. absSample is above zero here, so the division is defined, and the
			// result stays under 1.0 for any 16-bit sample. The short cast below therefore cannot
			// overflow.
			if (newSample > 31128.649999999998)
				runningGain = 31128.649999999998 / absSample;

			// Apply the gain
			newSamples[i] = (short)(runningGain * samples[i]);
		}
		
		// Return the new samples
		return newSamples;
	}
	
	/**
	 * Initialize the audio subsystem.  Registers with the attendee service when
	 * capturing data, and gets the audio engine.  If no engine is available the
	 * user is asked whether to continue, and the audio controls are disabled.
	 * 
	 * @throws InstantiationException if not good
	 */
	protected void audioInit () throws InstantiationException 
	{
		if (AttendeeService.isCapturingData ())
		{
			attendeeServer =
				AttendeeService.registerAudioModule ("Audio", "Audio#2.0",
					i18n.getIcon ("BrowserAudioSupport.thinClientIcon"),
					(byte)1, (byte)10);
			if (attendeeServer != null)
			{
				attendeeServer.setTitle ("");
				attendeeServer.setFeedVisible (false);
			}
		}
		
		engine = AudioEngine.getInstance (getAppFrame ());
		if (engine == null)
		{
			if (ModalDialog.showConfirmDialog
				(
					this,
					i18n.getString (StringsProperties.AUDIOBEAN_NOAUDIOMSG),
					i18n.getString (StringsProperties.AUDIOSYSTEM_ERRORTITLE),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE
				)
					!= JOptionPane.YES_OPTION)
			{
				// If the user declines to continue without audio, the application exits with
				// status 2.
				System.exit (2);
			}
			// Without an engine the talk controls are disabled and both sliders are zeroed. The
			// method then returns before setState, the input listener and the wizard are set up.
			talkBtn.setEnabled (false);
			for (int i = 0; i < talkButtons.length; ++i)
				talkButtons[i].setEnabled (false);
			mikeLevel.setEnabled (false);
			mikeLevel.setValue (0);
			spkrLevel.setEnabled (false);
			spkrLevel.setValue (0);
			return;
		}
		
		setState (6);
		
		try
		{
			engine.addInputListener (this);
		}
		catch (Exception ex)
		{
			Debug.exception (this, "audioInit", ex, true);
			// If the input listener cannot be added, the change listener and the setup wizard are
			// never created, so audioSetupWizard stays null.
			return;
		}
		
		engine.addChangeListener
		(
			new AudioEngine.ChangeListener ()
			{
				public void stateChanged (AudioEngine.ChangeEvent event)
				{
					// A call off the Swing thread is only reported, and the event is still handled
					// below.
					if (!SwingUtilities.isEventDispatchThread ())
					{
						Debug.exception
						(
							this,
							"stateChanged",
							new RuntimeException
							(
								"Called off Swing thread: " + Thread.currentThread ()
							),
							true
						);
					}
					// Source 1 refreshes the mike slider and source 2 the speaker slider. Any
					// other value is ignored.
					switch ((Integer)event.getSource ())
					{
						case 1:
							updateMikeLevelSlider ();
							break;
						case 2:
							updateSpkrLevelSlider ();
							break;
					}
				}
			}
		);

		audioSetupWizard = new AudioSetupWizard (getAppFrame ());
	}
	
	/**
	 * Display a warning that the audio service is not releasing the floor.
	 */
	private void awaitFloorRelease ()
	{
		if (!awaitingFloorRelease)
		{
			// The flag means the warning is shown once. Nothing in this method clears it.
			awaitingFloorRelease = true;
		    ModalDialog.showMessageDialogAsync (
		      -1,
		      getAppFrame (),
		      i18n.getString (StringsProperties.AUDIOBEAN_SERVICENOTRESPONDING),
		      i18n.getString (StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
		      JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Callback for channel state change events.
	 * 
	 * @param event the event
	 */
	public void channelStateChanged (ChannelEvent event)
	{
		final int state = event.getState ();
		switch (state)
		{
			// The channel came up
			case 1:
				this.updateState (4, null);

				Debug.swingInvokeLater ( new Runnable ()
					{
						public void run ()
						{
						  boolean playback = isPlayback ();
							// On channel up the mike slider is enabled only outside playback and
							// when the engine reports a gain of zero or more.
							mikeLevel.setEnabled
							(
								!playback && engine != null && engine.getMikeGain () >= 0
							);
						}
					}
				);
				break;

			// The channel went down
			case 2: 
				this.updateState (3, null);
				Debug.swingInvokeLater (new Runnable ()
					{
						public void run ()
						{
							// On channel down the playback check is not applied.
							mikeLevel.setEnabled
							(
								engine != null && engine.getMikeGain () >= 0
							);
						}
					}
				);
				break;

			default:
				String msg = "Invalid channel state: " + event.getState ();
			  Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
				break;
		}
	}
	
	/**
	 * Clears all talker slots and updates GUI.
	 */
	private void clearAllTalkers ()
	{
		for (int i = 0; i < talkerAddrs.length; ++i)
			talkerAddrs[i] = -32767;
		updateTalkerDesc ();
	}
	
	/**
	 * Clear the status indicators for all clients in the audio area.  This does
	 * <b>not </b> clear the streaming indicator.
	 */
	private void clearStatusIndicators ()
	{
		Iterator iter = clients.iterator ();
		while (iter.hasNext ())
		{
			
			ClientInfo ci = (ClientInfo)iter.next ();
			if (ci != null)
			{
				ci.setProperty ("audioYellowStatus", false);
				ci.setProperty ("audioRedStatus", false);
			}
		}
		
		participantStatus.clear ();
	}
	
	/**
	 * This method clears resources when the module is shut down.
	 */
	public void close ()
	{
		// The engine is closed before the module reference is dropped.
		if (engine != null)
			engine.close ();
		this.setModule (null);
	}
	
	/**
	 * This closes the outgoing save file.
	 */
	private void closeOutgoingSaveFile ()
	{
		if (outgoingSaveStrm != null)
		{
			try
			{
				outgoingSaveStrm.close ();
			}
			catch (Throwable t)
			{
				Debug.error
				(
					this,
					"closeOutgoingSaveFile",
					"Cannot close outgoing audio file:\n" + t
				);
			}
			// The reference is cleared even when close fails, so a failed close is not retried.
			outgoingSaveStrm = null;
		}
	}
	
	/**
	 * Counts the current talkers.
	 * 
	 * @param excludeSelf <code>true </code> means to exclude this client, while
	 * <code>false </code> means to include this client as a talker
	 * @param excludePOTS <code>true </code> means telephony bridges do not count,
	 * while <code>false </code> means telephony bridges do count
	 * @return the number of talkers
	 */
	private int countTalkers (boolean excludeSelf, boolean excludePOTS)
	{
		int talkerCnt = 0;
		// Slots 0 to 31 hold VoIP talkers and the rest hold telephony bridges, so excluding them
		// stops the scan at 32.
		int talkerLim = excludePOTS ?
			32 : talkerAddrs.length;
		for (int i = 0; i < talkerLim; ++i)
		{
			if (talkerAddrs[i] == myAddr)
			{
				if (!excludeSelf)
					++talkerCnt;
			}
			else if (talkerAddrs[i] != -32767)
				++talkerCnt;
		}
		return talkerCnt;
	}

	/**
	 * Enable the audio submenu in the interface, if it has any items.
	 */
	private void enableAudioSubmenu ()
	{
		if (!SwingUtilities.isEventDispatchThread ())
		{
			// Off the Swing thread, this re-posts itself and returns, so the menu work below
			// always runs on that thread.
			Debug.swingInvokeLater (
			    new Runnable()
			    {
			        public void run()
			        {
			            enableAudioSubmenu ();
			        }                    
			    }
			);
            return;			
		}
		
		// The submenu is removed first so that re-adding it never leaves two copies. It is added
		// back only if population reports items.
		module.getApp ().removeInterfaceItem
	    (
		    module,
		    3,
		    2,
		    audioSubmenu
		);
		
		if (populateAudioSubmenu ())
		{
		    module.getApp ().addInterfaceItem
		    (
			    module,
			    3,
			    2,
			    audioSubmenu
			);
		}
	}

	/**
	 * Approximates the amount of audio data left to be played, from the engine's
	 * speaker backlog and the longest stream in the receive queue, and sends the
	 * matching status.  While data is left, this is re-evaluated every 500ms.
	 */
	private void evaluateSpkrStatus ()
	{
		synchronized (stateLock) {
		// Compute the amount of audio data believed left after all data
		// is played
		int backlogMillis = engine == null ? 0 : engine.getSpkrBacklogMillis ();
		if (recvQ != null)
			backlogMillis += recvQ.getLongestStreamSize () / 18 * 20;
		
		// Set the GUI indicator based on the amount of data left
		if (backlogMillis > 8000)
			sendStatus (4);
		else if (backlogMillis > 3000)
			sendStatus (2);
		else if (backlogMillis > 0)
			sendStatus (1);
		else
			sendStatus (0);
			
		// Schedule another evaluation, if necessary
		if (backlogMillis > 0)
		{
			if (evaluateSpkrStatusTimer == null)
			{
				evaluateSpkrStatusTimer =
					new LightweightTimer
			      (
			        new Runnable ()
			        {
			          public void run ()
			          {
			            evaluateSpkrStatus ();
				        }
							}
			      );
			}
			// The timer is built once and scheduled only once while data is left, so repeated
			// calls do not stack schedules. Once the backlog reaches zero it is cancelled and the
			// flag is cleared, so the next backlog restarts it.
			if (!evaluateSpkrStatusTimerRunning)
			{
				evaluateSpkrStatusTimer.scheduleEvery (500);
				evaluateSpkrStatusTimerRunning = true;
			}
		}
		else if (evaluateSpkrStatusTimer != null)
		{
			evaluateSpkrStatusTimer.cancel ();
			evaluateSpkrStatusTimerRunning = false;
		}
		}
	}
	
	/**
	 * Fires a <code>ChangeEvent</code> to all registered listeners.
	 */
	protected void fireChangeEvent ()
	{
		Debug.lockEnter (this, "fireChangeEvent", "changeListeners", changeListeners);
		synchronized (changeListeners)
		{
			Iterator i = changeListeners.iterator ();
			ChangeEvent e = new ChangeEvent (this);
			while (i.hasNext ())
			{
				ChangeListener cl = (ChangeListener)i.next ();
				try
				{
					cl.stateChanged (e);
				}
				catch (Exception ex)
				{
					// A listener that throws is logged without stopping delivery to the rest.
					// Listeners run while the list lock is held.
					Debug.exception (this, "fireChangeEvent", ex, true);
				}
			}
		}
		Debug.lockLeave (this, "fireChangeEvent", "changeListeners", changeListeners);
	}
	
	/**
	 * Fires an event to interested {@link ChannelDataListener}s.
	 * 
	 * @param e the channel data event
	 */
	@Override
	public void fireChannelData (ChannelDataEvent e)
	{
		super.fireChannelData (e);
	}
	
	/**
	 * Fires an event to the channel about some audio data.  Note that if the
	 * audio module is not connected, then no events shall be fired.  Note also
	 * that this method fires a copy of the event as an event from ourselves, if
	 * the {@link AudioDebug#ECHO} debugging mode is on.
	 * 
	 * @param streamIdx the stream index, added to the audio data op-code base
	 * @param data the audio data
	 */
	protected void fireChannelData (int streamIdx, byte[] data)
	{
		// streamIdx must be 0 to 191 so the op-code stays within 64 to 255. Op-codes above 127
		// wrap negative when cast to byte, so 200 is sent as -56.
		if (streamIdx < 0 || 64 + streamIdx > 255)
			throw new IllegalArgumentException ("Invalid streamIdx: " + streamIdx);
		
		if (!connected)
			return;
		
		// Prepare the event
		ChannelDataEvent event =
			ChannelDataEvent.getInstance
			(
				this,
				(short)0,
				(byte)(64 + streamIdx),
				data
			);
		  
		// Fire an event with address zero
		fireChannelData (event);
		
		// If we are in the ECHO mode
		if (AudioDebug.ECHO.isEnabled ())
		{
			// Prepare the event
			event =
				ChannelDataEvent.getInstance
				(
					this,
					myAddr,
					(byte)(64 + streamIdx),
					data
				);
			  
			// Fire an event with my address
			fireChannelData (event);
		}
	}
	
	/**
	 * Fires an event to the channel.  Note that if the audio module is not
	 * connected, then no events shall be fired.
	 * 
	 * @param op the op-code for the command
	 */
	protected void fireChannelData (byte op)
	{
		if (!connected)
			return;

		// Prepare the event
		ChannelDataEvent event =
			ChannelDataEvent.getInstance (this, (short)0, op);
		
		// Log floor requests and releases
		if (AudioDebug.FLOOR.show ()
			&& (op == 1
				|| op == 2))
		{
			Debug.message (this, "fireChannelData",
				"Sent " + protocol.commandToString (op));
		}
		
		// Fire the event
		fireChannelData (event);
	}
	
	/**
	 * Fires an audio data, grant or revoke event to interested {@link
	 * StreamingMediaListener}s.
	 * 
	 * @param cde the packet to send
	 */
	private void fireStreamingMedia (ChannelDataEvent cde)
	{
		if (streamingMediaListeners == null)
			return;
		
		byte[] ecelpData;
		short talkerAddress;
		// Op 3 is a grant and op 4 a revoke. For these, the talker address is read from the
		// contents and no audio data is passed on.
		boolean grant = cde.getCommand () == 3;
		boolean revoke = cde.getCommand () == 4;
		ecelpData = cde.getContents ();
		
		// If this is an audio grant or revoke
		if (grant || revoke)
		{
			talkerAddress = loadShortField (ecelpData, 0);
			ecelpData = null;
		}
		
		// Otherwise, it's the normal audio data
		else
			talkerAddress = cde.getSourceAddress ();
		
		// For all the streaming media listeners
		synchronized (streamingMediaListeners)
		{
			Iterator iter = streamingMediaListeners.iterator ();
			while (iter.hasNext ())
			{
				StreamingMediaListener listener = (StreamingMediaListener)iter.next ();
				try
				{
					// If this is an audio grant or revoke
					if (grant || revoke)
						listener.audioGrant (talkerAddress, grant, 0);
					
					// Otherwise, it's the normal audio data
					else
						listener.audioData (ecelpData, talkerAddress, 0);
				}
				catch (Throwable t)
				{
					// A failing listener is logged and the remaining listeners are still notified.
					Debug.exception (this, "fireStreamingMedia", t, true);
				}
			}
		}
	}
	
	/**
	 * Tells whether the floor slots open to this client are all taken.
	 * 
	 * @return <code>true </code> if no more talkers fit
	 */
	private boolean floorIsFull ()
	{
		// Compute the slot range and number of talkers
		ClientInfo ci = clients.getMyClient ();
		short clientAddr = (ci == null ? (short)-32767 : ci.getAddress ());
		int firstSlot;
		int lastSlot;
		int maxTalkers;
		// Bridges compete for the 2 slots from 32 to 33, and other clients for slots 0 to 31, up
		// to maxVoIPTalkers. Without own client info, -32767 is tested as the address.
		if (isTelephonyBridge (clientAddr))
		{
			firstSlot = 32;
			lastSlot = firstSlot
				+ 2 - 1;
			maxTalkers = 2;
		}
		else
		{
			firstSlot = 0;
			lastSlot = 31;
			maxTalkers = maxVoIPTalkers;
		}
		
		// Count the number of talkers as seen by the client
		int talkerCnt = 0;
		for (int i = firstSlot; i <= lastSlot; ++i)
		{
			if (talkerAddrs[i] != -32767)
				++talkerCnt;
		}
		
		// If the number of talker is greater or equal to the number permitted,
		// then the floor is full
		return talkerCnt >= maxTalkers;
	}

	/**
	 * Formats the retained event history, oldest first.
	 * 
	 * @return the formatted history
	 */
	private String formatEventHistory ()
	{
		String msg = "Recent Event History:\n";
		int oldestIdx = 0;
		long prevTime = 0;
		int retainedCnt = eventHistCnt;
		if (retainedCnt > eventHistEvents.length)
		{
			// Once more than 100 events are recorded, the oldest retained entry is the next slot
			// to be overwritten. With 250 events, output starts at index 50 and wraps after 99.
			oldestIdx = eventHistCnt % eventHistEvents.length;
			retainedCnt = eventHistEvents.length;
		}
		int histIdx = oldestIdx;
		for (int retainedIdx = 0; retainedIdx < retainedCnt; ++retainedIdx)
		{
			msg += "  ";
			
			// If this is the first message
			if (retainedIdx == 0)
				msg += "" + (eventHistTimes[histIdx] - LOAD_TIME);
			
			// Else
			else
				msg += "+" + (eventHistTimes[histIdx] - prevTime);
			
			msg +=
				": " + getEventName (eventHistEvents[histIdx]) + " in "
				+ getStateName (eventHistStates[histIdx]) + "\n";
			prevTime = eventHistTimes[histIdx];
			histIdx = (histIdx + 1) % eventHistEvents.length;
		}
		return msg;
	}
	
	/**
	 * Gets the automatic gain control option.
	 * 
	 * @return <code>true </code> if enabled, <code>false </code> if disabled
	 */
	private boolean getEnableAGC ()
	{
		return enableAGC;
	}
	
	/**
	 * Gets the peak limit option.
	 * 
	 * @return <code>true </code> if enabled, <code>false </code> if disabled
	 */
	protected boolean getEnablePeakLimiter ()
	{
		return enablePeakLimit;
	}
	
	/**
	 * Returns the name of the given event.
	 * 
	 * @param event the event code number
	 * @return the event's name
	 */
	private String getEventName (int event)
	{
		// Codes outside the name table are shown as "Event #" followed by the number.
		return event >= 0 && event < DECODE_EVENT.length ?
			DECODE_EVENT[event] : "Event #" + event;
	}
	
	/**
	 * Get the maximum transmit speed of the client, or zero if there is no
	 * client.
	 */
	private int getMaxXmitSpeed ()
	{
		Client client = getClient ();
		int xmitSpeed = 0;
		if (client != null)
		{
			xmitSpeed = client.getMaxXmitSpeed ();
			// A negative maximum is treated as 10000000. With no client the result is 0.
			if (xmitSpeed < 0)
				xmitSpeed = 10000000;
		}
		return xmitSpeed;
	}

	public int getMediaType ()
	{
		return 0;
	}
	
	/**
	 * Gets the mike boost option.
	 * 
	 * @return <code>true </code> if enabled, <code>false </code> if disabled
	 */
	protected boolean getMikeBoost ()
	{
		if (engine == null)
			return false;
		// Without an engine, boost reads as off. Otherwise it is on only for a positive engine
		// value.
		return engine.getMikeBoost () > 0;
	}
	
	/**
	 * Returns the phone information, including phone number and pin, as a string.
	 * 
	 * @param phone the phone number
	 * @param pin the phone PIN
	 * @param html <code>true </code> if should return HTML string, or <code>false
	 * </code> if should return plain text string
	 * @return the phone information
	 */
	private static String getPhoneString
	(
		String phone,
		String pin,
		boolean html
	)
	{
		// Fix bad parameter values
		phone = phone == null ? "" : phone.trim ();
		pin = pin == null ? "" : pin.trim ();
		
		// If the phone number is empty
		if (phone.equals (""))
			return "";
			
		// Otherwise, format the phone number
		String info;
		if (html)
		{
			if ("".equals (pin))
				info = i18n.getString
				(
					StringsProperties.AUDIOBEAN_HTMLPHONENOPIN,
					new Object[] {phone}
				);
			else
			{
				info = i18n.getString
				(
					StringsProperties.AUDIOBEAN_HTMLPHONEWITHPIN,
					new Object[] {phone, pin}
				);
			}
		}
		else
		{
			if ("".equals (pin))
			{
				info = i18n.getString (
			    StringsProperties.AUDIOBEAN_PHONENOPIN,
			    new Object[] {phone}
			  );
			}
			else {
        info = i18n.getString (
          StringsProperties.AUDIOBEAN_PHONEWITHPIN,
          new Object[] {phone, pin}
        );
      }
		}
		return info;
	}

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

  public void loadPreferences(String prefix, Preferences preferences) {
    // Without an engine, no preference is applied. Each setting below has its own try block, so
    // one failure does not stop the rest.
    if (engine == null) return;
    boolean b;
    int n;
    // Clear the speaker sample rate setting left by versions before 8.0
    // on this platform.
    String lastVer = preferences.getSetting("vclass.lastVersion", null);
    // This clears the old speaker sample rate once the last version is below "8.0". The test
    // compares the strings, not numbers.
    if (Platform.getPlatform() == 2 && lastVer != null && lastVer.compareTo("8.0") < 0) {
      preferences.clearSetting(prefix + ".spkrSampRate");
    }
    // Input device
    try {
      String device = preferences.getSetting(prefix + ".inputDevice");
      Debug.message(this, "loadPreferences", "audio.inputDevice = "
          + (device == null ? "null" : device));
      engine.setInputDevice(device);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set audio input device: " + t);
    }
    // Output device
    try {
      String device = preferences.getSetting(prefix + ".outputDevice");
      Debug.message(this, "loadPreferences", "audio.outputDevice = "
          + (device == null ? "null" : device));
      engine.setOutputDevice(device);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set audio output device: "
          + t);
    }
    // Mic Boost
    if (hasMikeBoost()) {
      try {
        boolean boost = getPreferredMikeBoost(prefix, preferences);
        setMikeBoost(boost);
      } catch (Throwable t) {
        Debug.message(this, "loadPreferences", "Cannot set mike boost: " + t);
      }
    }
    // Mike gain
    if (mikeLevel.isEnabled()) {
      try {
        n = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
        // The engine gets the gain before the slider moves. Setting the slider may call
        // mikeLevel_stateChanged, which applies the same value again.
        engine.setMikeGain(n);
        mikeLevel.setValue(n);
      } catch (Throwable t) {
        Debug.message(this, "loadPreferences", "Cannot set mike gain: " + t);
      }
    }
    // muteWhenTalking
    try {
      muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
      engine.setMuteWhenTalking(muteWhenTalking);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set muteWhenTalking: "
          + t);
    }
    // Mike sample rate
    try {
      n = getPreferredMikeSampleRate(prefix, preferences);
      engine.setMikeSampRate(n);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set mike sample rate: "
          + t);
    }
    // Speaker sample rate
    try {
      n = getPreferredSpeakerSampleRate(prefix, preferences);
      engine.setSpkrSampRate(n);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences",
          "Cannot set speaker sample rate: " + t);
    }
    // Speaker volume
    if (spkrLevel.isEnabled()) {
      try {
        n = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
        engine.setSpkrVolume(n);
        spkrLevel.setValue(n);
      } catch (Throwable t) {
        Debug.message(this, "loadPreferences", "Cannot set speaker volume: "
            + t);
      }
    }
    // AGC
    enableAGC = preferences.getBooleanSetting(prefix + ".agc", true);
    // Peak Limit flag
    enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit",
        true);
    // Configure load testing mode
    b = preferences.getBooleanSetting(prefix + ".loadTest", false);
    // This only turns load testing on. A false setting leaves the current state as it is.
    if (b) AudioDebug.LOAD_TEST.setEnabled(true);
  }

  /**
   * Loads a short value from the passed array starting at an offset. Data is
   * assumed to be in network byte order.
   */
  private short loadShortField(byte[] buffer, int fieldOff) {
    // The high byte keeps its sign through the shift and the cast, while the low byte is masked so
    // it adds as 0 to 255. Bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2. The buffer needs at
    // least fieldOff + 2 bytes, or the access throws.
    return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xff));
  }

  /**
   * Sends one load test packet built from the queued audio frames and
   * schedules the next one.
   */
  private void loadTestTimerTask() {
    Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue",
        loadTestAudioQueue);
    synchronized (loadTestAudioQueue) {
      // This branch only runs if the queue was empty on entry, since sending never removes frames.
      // Clearing the started flag makes the next non-empty run signal state 11 again.
      if (loadTestAudioQueue.isEmpty()) {
        ignoreTimeOut = false;
        updateState(12, null);
        loadTestAudioStarted = false;
      } else {
        if (loadTestAudioStarted == false) {
          updateState(11, null);
          loadTestAudioStarted = true;
        }
        int frameCnt;
        if (optimizationMode == 9) {
          frameCnt = 12;
        } else {
          // One 20 ms frame per 20 ms of packet. For example, 60 ms gives 3 frames and a 54 byte
          // packet. Mode 9 gives 12 frames, which is 216 bytes and 240 ms.
          frameCnt = minMillisPerPacket / 20;
        }
        // Each audio frame is 18 bytes
        int packetLen = frameCnt * 18;
        byte[] packet = new byte[packetLen];
        // Each frame is taken from the head and put back at the tail, so the queue keeps its size
        // and its frames cycle. A packet longer than the queue repeats frames.
        for (int packetOff = 0; packetOff < packetLen; packetOff += 18) {
          byte[] ecelpData = (byte[]) loadTestAudioQueue.removeFirst();
          loadTestAudioQueue.addLast(ecelpData);
          System.arraycopy(ecelpData, 0, packet, packetOff,
              18);
        }
        // Without a talker index nothing is sent, but the schedule still advances.
        if (myTalkerIdx != -1) fireChannelData(myTalkerIdx, packet);
        // The next start advances from the previous target time, not from now, so the average rate
        // holds even when one run is late. With 3 frames, each step adds 60 ms.
        loadTestTimerDesiredStart += frameCnt * 20;
        // Once behind, packets go out 1 ms apart until the target time is ahead of the clock
        // again.
        if (loadTestTimerDesiredStart <= Platform.currentTimeMillis()) {
          // Problem: we're late, schedule ASAP
          loadTestTimer.scheduleIn(1L);
        } else {
          // Schedule at next absolute time
          loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
        }
      }
    }
    Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue",
        loadTestAudioQueue);
  }

  /**
   * Passes changes of the mike level slider to the engine.
   */
  public void mikeLevel_stateChanged(ChangeEvent e) {
    // The flag lets the slider be set from code without pushing the value to the engine.
    if (ignoreMikeLevelChanges) return;
    if (AudioDebug.GAIN.show()) {
      Debug.message(this, "mikeLevel_stateChanged",
          "Mike slider set to: " + mikeLevel.getValue() + "%");
    }
    if (engine != null) engine.setMikeGain(mikeLevel.getValue());
  }

  /**
   * Used by the module to configure the bean after installing it. Installs
   * the hot key and preference listeners.
   *
   */
  void moduleInstalled(AudioModule mod) {
    if (this.module != mod) setModule(mod);
    ManagedHotKey hk = this.module.getTalkHotKey();
    if (hk != null) {
      // Removing the listener before adding it keeps repeated installs from registering it twice.
      hk.removePropertyChangeListener(this);
      hk.addPropertyChangeListener(this);
    }
    // The same listener instance must be passed to moduleUninstalled for its removals to match.
    preferenceChangeListener =
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            preferenceChange(e);
          }
        };
    Preferences prefs = mod.getPreferences();
    String prefix = mod.getPrefix();
    prefs.addSettingChangeListener(prefix + ".mikeSampRate",
        preferenceChangeListener);
    prefs.addSettingChangeListener(prefix + ".spkrSampRate",
        preferenceChangeListener);
    prefs.addSettingChangeListener(prefix + ".muteWhenTalking",
        preferenceChangeListener);
    if (hasMikeBoost()) {
      prefs.addSettingChangeListener(prefix + ".mikeBoost",
          preferenceChangeListener);
    }
    prefs.addSettingChangeListener(prefix + ".agc", preferenceChangeListener);
    prefs.addSettingChangeListener(prefix + ".peakLimit",
        preferenceChangeListener);
    // If the engine is running, update the UI.
    if (engine != null) {
      this.module.exposeMikeBoostUI(hasMikeBoost());
      updateMikeLevelSlider();
      updateSpkrLevelSlider();
    }
  }

  /**
   * Removes the preference listeners installed by moduleInstalled.
   *
   */
  protected void moduleUninstalled(AudioModule mod) {
    Preferences prefs = mod.getPreferences();
    String prefix = mod.getPrefix();
    prefs.removeSettingChangeListener(prefix + ".mikeSampRate",
        preferenceChangeListener);
    prefs.removeSettingChangeListener(prefix + ".spkrSampRate",
        preferenceChangeListener);
    prefs.removeSettingChangeListener(prefix + ".muteWhenTalking",
        preferenceChangeListener);
    // This removal matches the registration only if hasMikeBoost gives the same answer as it did
    // at install.
    if (hasMikeBoost()) {
      prefs.removeSettingChangeListener(prefix + ".mikeBoost",
          preferenceChangeListener);
    }
    prefs.removeSettingChangeListener(prefix + ".agc", preferenceChangeListener);
    prefs.removeSettingChangeListener(prefix + ".peakLimit",
        preferenceChangeListener);
  }

  /**
   * Executes when a client becomes registered with the Jinx <code>
   * ChannelManager</code>. Nothing to do here.
   *
   * @param event an event object describing the occurence
   */
  @Override
  public void onAddClient(ClientEvent event) {
  }

  /**
   * Receives commands for the audio channel and dispatches them to the
   * appropriate modules.
   *
   * @param cde contains the data that was sent over the channel, (typically in
   * binary format)
   */
  @Override
  public void onChannelData(ChannelDataEvent cde) {
    // The mask turns the command into 0 to 255, so high values are never negative. Codes below 64
    // other than 3 and 4 are control messages handled here. Everything else goes on to the receive
    // queue.
    int cmd = cde.getCommand() & 0x00ff;
    // Control commands are handled here; voice data goes to the receive queue
    if (cmd < 64 && cmd != 3 && cmd != 4) {
      switch (cmd) {
        case 5: {
          processStatusChanged(cde);
          break;
        }
        case 7:
          // The debug flag drops a status request only when a status is already known. Otherwise
          // the cached pattern is discarded so it is evaluated afresh.
          if (spkrStatus != -1
              && AudioDebug.IGNORE_STATUS_REQ.isEnabled()) {
            Debug.message(this, "onChannelData", "Ignoring STATUS_REQ");
          } else {
            spkrStatus = -1;
            evaluateSpkrStatus();
          }
          break;
        case 8: {
          if (cde.size() != 1) {
            Debug.error(this, "onChannelData",
                "Invalid ChangeAudioMode message recieved, " + cde.size()
                    + " bytes recieved, 1 expected.");
            break;
          }
          // The mode is copied into a final local so the Runnable can use it after this method
          // returns.
          final byte mode = cde.getContents()[0];
          // An unrecognized mode is only logged. Any mode other than 2 leads to state 15.
          if (mode != 2
              && mode != 1) {
            Debug.error(this, "onChannelData",
                "Invalid ChangeAudioMode request, "
                    + "mode=" + Integer.toHexString(mode & 0x0ff));
          }
          // Throw the event onto the swing event queue so it gets handled
          // properly outside of the channel data thread.
          Runnable switcher = new Runnable() {
            public void run() {
              if (mode == 2)
                updateState(14, Boolean.FALSE);
              else
                updateState(15, Boolean.FALSE);
            }
          };
          Debug.swingInvokeLater(switcher);
          break;
        }
        case 11: {
          // The optimization mode is reset and applied under stateLock, so talk/listen state
          // changes do not interleave with it.
          synchronized (stateLock) {
            optimizationMode = 0;
            updateOptimizationMode();
          }
          break;
        }
        case 16: {
          short who = cde.getSourceAddress();
          processVolAck(who);
          break;
        }
        case 17: {
          // The gain is scaled by 1.1 for command 17 and by 0.90 for command 18, that is, about
          // 10% up or down.
          adjustLocalMikeGain(cde.getSourceAddress(), 1.1f);
          break;
        }
        case 18:
          adjustLocalMikeGain(cde.getSourceAddress(), 0.90f);
          break;
        default:
          Debug.error(this, "onChannelData",
              "Illegal command code: " + cmd);
          break;
      }
      return;
    }
    if (cmd < 64) {
      // Commands 3 and 4 carry a client address in their first two bytes. Command 3 is reported to
      // the attendee service as true and command 4 as false.
      short address = loadShortField(cde.getContents(), 0);
      if (AudioDebug.FLOOR.show()) {
        ClientInfo ci = clients.get(address);
        Debug.message(this, "onChannelData", "Received "
            + protocol.commandToString(cde.getCommand()) + " for "
            + (ci == null ? "#" + address : ci.getDisplayName()));
      }
      if (attendeeServer != null) {
        attendeeServer.sendAudioGrant(address, cde.getCommand() == 3);
      }
    }
    if (recvQ == null) {
      Debug.error(this, "onChannelData", "No receive queue");
    } else if (!mute || cde.getCommand() < 64) {
      recvQ.queueEvent(cde);
    }
    fireStreamingMedia(cde);
  }

  /**
   * Handles input events, passing them to the transmit queue when there is
   * one.
   *
   */
  @Override
  public void onInput(InputEvent ie) {
    try {
      Debug.lockEnter(this, "onInput", "stateLock", stateLock);
      // Only the transmit queue check is done under the lock. The state updates below run outside
      // it. The finally block releases the debug lock record on the early return too.
      synchronized (stateLock) {
        if (xmitQ != null) {
          xmitQ.queueEvent(ie);
          return;
        }
      }
    } finally {
      Debug.lockLeave(this, "onInput", "stateLock", stateLock);
    }
    // No transmit queue, so update the state directly
    switch (ie.getKind()) {
      case 3:
        updateState(10, ie);
        break;
      case 4:
        // The running gain starts again at 1.0 on each kind 4 event.
        runningGain = 1.0;
        updateState(11, null);
        break;
      case 5:
        updateState(12, null);
        break;
      default:
        String msg = "Invalid input event code: " + ie.getKind();
        Debug.exception(this, "onInput", new RuntimeException(msg), false);
    }
  }

  /**
   * Receives audio streams as they come from other clients or the receive queue
   * processor.
   */
  @Override
  public void onReceive(ChannelDataEvent cde) {
    if (recvQ == null) return;
    if (AudioDebug.GENERAL.show()) Debug.message(this, "onReceive",
        cde.toString());
    int cmd = cde.getCommand() & 0x00ff;
    if (cmd >= 64) {
      // Codes 64 and up are voice data. Commands 3 and 4 map to states 5 and 7 when the address is
      // this client's, and to states 6 and 8 otherwise.
      updateState(16, cde);
    } else if (cmd == 3
        || cmd == 4) {
      byte[] contents = cde.getContents();
      short who = loadShortField(contents, 0);
      if (who == myAddr) {
        if (cmd == 3) {
          updateState(5, contents);
        } else {
          updateState(7, contents);
        }
      } else {
        if (cmd == 3) {
          updateState(6, contents);
        } else {
          updateState(8, contents);
        }
      }
    } else {
      Debug.error(this, "onReceive", "Invalid ChannelDataCommand code: " + cmd);
    }
  }

  /**
   * Executes when a client is removed from the Jinx <code>ChannelManager
   * </code>.
   *
   * @param event an event object describing the occurence
   */
  @Override
  public void onRemoveClient(ClientEvent event) {
    short clientAddr = event.getAddress();
    // If the departing client is the one whose VolAck is awaited, it is processed now so the wait
    // still ends.
    if (clientAddr == volAckPending) processVolAck(clientAddr);
    if (event.isMe()) clearStatusIndicators();
    // Status is keyed by ClientInfo, so nothing is removed if the client can no longer be looked
    // up.
    ClientInfo ci =
        clients.get(clientAddr);
    if (ci != null) participantStatus.remove(ci);
  }

  /**
   * Handles transmit events, replaying any deferred event first.
   *
   */
  @Override
  public void onTransmit(InputEvent ie) {
    // A deferred event is replayed before the current one. Clearing pending before the call stops
    // the replay from replaying itself.
    if (pending != null) {
      InputEvent temp = pending;
      pending = null;
      onTransmit(temp);
    }
    switch (ie.getKind()) {
      case 3:
        // With a single talker slot, the first kind 3 event after a kind 4 is held back until the
        // next transmit event. Clearing first means only one event is held.
        if (first && maxVoIPTalkers < 2) {
          pending = ie;
          first = false;
          break;
        }
        updateState(10, ie);
        break;
      case 4:
        first = true;
        updateState(11, ie);
        break;
      case 5:
        updateState(12, ie);
        break;
      default:
        Debug.error(this, "onTransmit",
            "Unsupported ChannelDataEvent operation - " + ie.getKind());
    }
  }

  /**
   * If the outgoing save stream has not yet been opened, opens the stream and
   * stores the OutputStream in {@link #outgoingSaveStrm outgoingSaveStrm}.
   */
  private void openOutgoingSaveFile() {
    if (outgoingSaveStrm == null
        && AudioDebug.SAVE_OUTGOING.isEnabled()) {
      try {
        String tempDir = System.getProperty("java.io.tmpdir");
        File outgoingSaveFile = null;
        // Names outgoing.1 to outgoing.999 in the temp directory are tried in turn. If all of them
        // exist, outgoing.999 is opened again and overwritten.
        for (int i = 1; i < 1000; i++) {
          outgoingSaveFile = new File(tempDir, "outgoing." + i);
          if (!outgoingSaveFile.exists()) break;
        }
        outgoingSaveStrm =
            new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
      } catch (Throwable t) {
        Debug.error(this, "openOutgoingSaveFile",
            "Cannot create outgoing save file:\n" + t);
        // A failed open leaves the stream null, so a later call tries again.
        outgoingSaveStrm = null;
      }
    }
  }

  /**
   * Determine what audio submenu items apply to the current environment and
   * add only those items.
   *
   * @return <em>true</em> if the submenu was populated,
   * <em>false</em> otherwise
   */
  private boolean populateAudioSubmenu() {
    boolean isPopulated = false;

    // Every optional item is removed first, so repeated calls rebuild the menu without adding
    // duplicates.
    audioSubmenu.remove(audioSubmenuSeparator);
    audioSubmenu.remove(remoteMuteWhenTalkingMenuItem);
    audioSubmenu.remove(remoteUnmuteWhenTalkingMenuItem);
    audioSubmenu.remove(waitForListenersMenuItem);
    audioSubmenu.remove(waitForSelectedListenersMenuItem);
    audioSubmenu.remove(remoteModeChangeMenuItem);

    boolean groupVoIPMembersSelected = false;
    remoteMuteWhenTalkingClient = null;
    remoteModeChangeClient = null;

    Chair chair = ChairProtocol.getChair(clients);
    boolean isModerator = (chair != null && chair.isMe());

    if (selector != null && clients.getMyClient() != null) {
      short group = clients.getMyClient().getGroupID();
      ClientInfo selectedClients[] = selector.getSelectedParticipants();
      for (int i = 0; i < selectedClients.length; i++) {
        // Only members of this client's group with an address of 2 or more count. Any one of them
        // not in mode 2 enables the selected-listeners item.
        if (selectedClients[i].getGroupID() == group
            &&
            selectedClients[i].getAddress() >= 2) {
          short clientAddr = selectedClients[i].getAddress();
          int clientMode = 0;
          if (module != null) {
            clientMode = module.getAudioMode(clientAddr);
          }
          if (clientMode != 2) {
            groupVoIPMembersSelected = true;
            break;
          }
        }
      }

      // The remote actions apply only when the moderator has selected exactly one participant.
      if (isModerator && selectedClients.length == 1) {
        short clientAddr = selectedClients[0].getAddress();
        int clientMode = 0;
        if (module != null) {
          clientMode = module.getAudioMode(clientAddr);
        }
        if (!module.isTelephonyEnabled()
            || clientMode == 1) {
          remoteMuteWhenTalkingClient = selectedClients[0];
        }
        if (clientMode == 1
            || clientMode == 2) {
          remoteModeChangeClient = selectedClients[0];
        }
      }
    }

    if (haveTheFloor && !muteForSetup) {
      audioSubmenu.add(waitForListenersMenuItem);
      isPopulated = true;
      if (groupVoIPMembersSelected) {
        audioSubmenu.add(waitForSelectedListenersMenuItem);
      }
    }

    if (isModerator) {
      if (remoteMuteWhenTalkingClient != null) {
        if (isPopulated) {
          audioSubmenu.add(audioSubmenuSeparator);
        }
        // The client's current audioMuteWhenTalking property decides whether the mute item or the
        // unmute item is shown.
        boolean isMuted =
            remoteMuteWhenTalkingClient.getProperty(
                "audioMuteWhenTalking", false);
        audioSubmenu.add(isMuted
            ? remoteUnmuteWhenTalkingMenuItem
            : remoteMuteWhenTalkingMenuItem);
        isPopulated = true;
      }

      if (module.isTelephonyEnabled() && remoteModeChangeClient != null) {
        String itemText = null;
        String itemTip = null;
        short addr = remoteModeChangeClient.getAddress();
        int clientMode = 0;
        if (module != null) {
          clientMode = module.getAudioMode(addr);
        }
        if (clientMode == 2) {
          itemText = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIP);
          itemTip = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIPTIP);
        } else if (clientMode == 1) {
          itemText = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONE);
          itemTip = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONETIP);
        }
        if (itemText != null) {
          // If the mute block above added the separator, it is not added a second time.
          if (isPopulated && remoteMuteWhenTalkingClient == null) {
            audioSubmenu.add(audioSubmenuSeparator);
          }
          // A mode change is offered only to a client that has no talker index.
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
	
	//-------------------------------------------------------------------
	//  Helper methods.
	//-------------------------------------------------------------------

	/**
	 * Handles paramter changes as a result of Audio preferences updates.
	 *
	 * @param e - property change event
	 */
	private void preferenceChange(PropertyChangeEvent e) {
		// Preference changes are ignored until an engine exists.
		if (engine == null)
			return;

		String prop = e.getPropertyName();
		if (prop.endsWith(".mikeSampRate")) {
			engine.setMikeSampRate(Preferences.integerValue(e.getNewValue(),
					44100));
		} else if (prop.endsWith(".spkrSampRate")) {
			engine.setSpkrSampRate(Preferences.integerValue(e.getNewValue(),
					SAMP_RATE_DEFAULT_FOR_SPKR));
		} else if (prop.endsWith(".mikeBoost")) {
			boolean b = Preferences.booleanValue(e.getNewValue(), false);
			setMikeBoost(b);
		} else if (prop.endsWith(".muteWhenTalking")) {
			muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);
			engine.setMuteWhenTalking(muteWhenTalking);
			// share mute/unmute with rest of session
			ClientInfo me = clients.getMyClient();
			// Sharing the setting is skipped if this client's info is not yet available.
			if (me != null)
				me.setProperty("audioMuteWhenTalking", muteWhenTalking);
		} else if (prop.endsWith(".agc")) {
			enableAGC = Preferences.booleanValue(e.getNewValue(), true);
		} else if (prop.endsWith(".peakLimit")) {
			enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
			// The running gain is reset to 1.0 whenever peak limiting is toggled.
			runningGain = 1.0;
		}
	}

	/**
	 * This is called on the receipt of AudioProtocol.STATUS_CHANGED to show
	 * the user what other people are doing.
	 *
	 * @param cde  InputStream with the address of the user that changed
	 * state and what their new state is
	 */
	private void processStatusChanged(ChannelDataEvent cde) {
		try {
			DataInputStream str = cde.read();
			// The entry count is a short. Each entry is a short address followed by a status byte.
			short count = str.readShort();
			for (short i = 0; i < count; ++i) {
				short address = str.readShort();
				byte status = str.readByte();
				ClientInfo ci = clients.get(address);
				if (ci != null && AudioDebug.STATUS.show()) {
					Debug.message(this, "processStatusChanged", AudioProtocol
						.decodeStatus(status)
						+ " received for " + ci.getDisplayName());
				}
				// Unknown addresses and this client's own status are skipped.
				if (ci != null && ci != clients.getMyClient()) {
					showStatus(ci, status);
				}
			}
			str.close();
		} catch (Throwable t) {
			Debug.exception(this, "processStatusChanged", t, true,
							"Processing STATUS_CHANGED");
		}
	}

	/**
	 * Called when user presses talk button, microphone button, or hot key.
	 * This method is reentrant from the ItemListener code, so be careful
	 * when changing something here that the change won't conflict with
	 * existing reentrancy.
	 *
	 * @param pressed  whether the talk button is currently pressed
	 */
	private void processTalkPushed(boolean pressed) {
		// setSelected() below fires item events that come back into this method. This flag makes
		// those echoes return without changing state.
		if (settingButtonState)
			return; // ignore events caused by setButtonState
		if (muteForSetup)
			return;

		// A click that arrives while setButtonState() calls are still pending is discarded. The
		// buttons are put back to their previous selection, and settingButtonState stays set
		// meanwhile so the item events this raises return at the first check.
		if (buttonUpdatesPending >= 1) {
			// if we get here, we are in the middle of processing state changes;
			// make sure button state is what we expect, and trash the click event
			settingButtonState = true;
			talkBtn.setSelected(!pressed);
			for (int i = 0; i < talkButtons.length; ++i)
				talkButtons[i].setSelected(!pressed);
			settingButtonState = false;
		} else {
			if (pressed)
				updateState(1, null);
			else
				updateState(2, null);
		}
	}

	/**
	 * StateMachine actions for AudioProtocol.VOL_ACK.
	 *
	 * @param who  address of talker who is confirming control over
	 * their volume
	 */
	private void processVolAck(short who) {
		Debug.lockEnter(this, "processVolAck", "stateLock", stateLock);
		synchronized (stateLock) {
			// Only the ack from the talker we are waiting on clears the pending address. Late or
			// unrelated acks are ignored and leave the buttons alone.
			if (who == volAckPending) {
				volAckPending = -32767;
				refreshButtonState();
			}
		}
		Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
	}

	/**
	 * Moderator only.  Sets number of talkers to attempt to optimize
	 * simultaneously.
	 *
	 * @param maxTalkersParameter  value of parameter typed to the :Audio command
	 *
	 * @return  whether maxTalkersParameter was legal
	 */
	public boolean setMaximumTalkersCmd(int maxTalkersParameter) {

		// Accepts 1..6 only, a fixed range that does not consult maxVoIPTalkersLimit. Anyone other
		// than the moderator is also rejected.
		if (maxTalkersParameter < 1
				|| maxTalkersParameter > 6)
			return false;

		Chair chair = ChairProtocol.getChair(clients);
		boolean isModerator = (null != chair) && chair.isMe();
		if (!isModerator)
			return false;

		// Sets the shared property only when the value differs. maxVoIPTalkers itself is updated
		// later, when propertyChange sees "audioMaxVOIPTalkers".
		if (maxTalkersParameter != maxVoIPTalkers) {
			clients.setProperty("audioMaxVOIPTalkers",
					new Integer(maxTalkersParameter));
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange(PropertyChangeEvent event) {
		short addr = clients.getPropertyOwner(event.getSource());
		String pName = event.getPropertyName();
		if (GroupwareDebug.EVENTS.show())
			Debug.message(this, "propertyChange", event.toString() + ": " +
				event.getPropertyName() + "("
				+ event.getOldValue() + "->" + event.getNewValue() + ")");

		// Only a floor change on this client's own address drives the state machine.
		if (pName.equals("audioFloor")
				&& addr == clients.getMyAddress()) { // have or release floor
			ClientInfo me = clients.getMyClient();
			if (me.getProperty("audioFloor", false)) {
				// have floor
				updateState(17, null);
			} else {
				// don't have floor
				updateState(18, null);
			}
		} else if (pName.equals("audioMaxVOIPTalkers")) { // changed
			// max
			// talkers
			maxVoIPTalkers = clients.getProperty(
					"audioMaxVOIPTalkers", 1);
			updateOptimizationMode();
			refreshButtonState();
		} else if (pName.equals("audioMaxVOIPTalkersLimit")) {
			// changed max talkers limit
			maxVoIPTalkersLimit = clients.getProperty(
					"audioMaxVOIPTalkersLimit",
					6);
			// Lowering the limit pulls the current talker count down with it. The optimization
			// mode is recomputed only when that clamp actually changes the count.
			if (maxVoIPTalkers > maxVoIPTalkersLimit) {
				maxVoIPTalkers = maxVoIPTalkersLimit;
				updateOptimizationMode();
			}
			refreshButtonState();
		} else if (pName.equals("audioMinMillisPerPacket")) {
			// changed minimum milliseconds/packet
			minMillisPerPacket = clients.getProperty(
					"audioMinMillisPerPacket",
					20);
			// The packet length is clamped to 20..240 ms. Anything at or below 20 becomes 20, and
			// anything at or above 240 becomes 240.
			if (minMillisPerPacket <= 20) {
				minMillisPerPacket = 20;
			} else if (minMillisPerPacket >= 240) {
				minMillisPerPacket = 240;
			} else { // round up to a multiple of 20 ms
				// Rounds up to the next multiple of 20 ms. For example, 45 becomes (45 + 19) / 20
				// * 20 = 64 / 20 * 20 = 60, and 60 stays 60.
				minMillisPerPacket = (minMillisPerPacket
						+ 20 - 1) /
						20 *
						20;
			}
			// only send property if engine is running
			if (optimizationMode == 10
					&& engine != null) {
				engine.setMikeMillisPerPacket(minMillisPerPacket);
			}
		} else if (pName.equals("audioMuteWhenTalking")
				&& addr == clients.getMyAddress()) { //changed mute on talk pref
			ClientInfo me = clients.getMyClient();
			// Acts only when connected and the shared property disagrees with the local flag,
			// which means someone else changed it. The flag is flipped to match, saved to
			// preferences, and the user is told.
			if (muteWhenTalking
					!= me.getProperty("audioMuteWhenTalking",
						false) && connected) { // setting changed remotely
				muteWhenTalking = !muteWhenTalking; // set local prop
				Preferences prefs = module.getPreferences();
				prefs.setSetting(module
							.getPrefix() + ".muteWhenTalking",
						muteWhenTalking);
				ModalDialog.showMessageDialogAsync(10, getAppFrame(), i18n
								.getString(muteWhenTalking ? StringsProperties.AUDIOBEAN_SPKRSMUTEDBYCHAIR
										   : StringsProperties.AUDIOBEAN_SPKRSUNMUTEDBYCHAIR, new Object[]{LabelProps
									.get(clients, "Label.moderator")}),                    i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
					2);
			}
		} else if (pName.equals("chair")) { // chair changed
			boolean wasOldChair = false;
			boolean isNewChair = false;
			short[] newChairs = (short[]) event.getNewValue();
			short[] oldChairs = (short[]) event.getOldValue();

			if (oldChairs != null) {
				// Search for myself in the old chairs array
				for (int i = 0; i < oldChairs.length; i++) {
					if (myAddr == oldChairs[i]) {
						wasOldChair = true;
						break;
					}
				}
			}

			// Status indicators are cleared only when this client was a chair, is no longer one,
			// and does not hold the floor.
			if (wasOldChair) {
				// Now search the new chairs array if the old was myself
				if (newChairs != null) {
					for (int i = 0; i < newChairs.length; i++) {
						if (myAddr == newChairs[i]) {
							isNewChair = true;
							break;
						}
					}
				}
				if (!isNewChair && !haveTheFloor) {
					// We just lost Chairman Mode and don't have the Floor.
					clearStatusIndicators();
				}
			}
			// show or hide volume controls
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					Chair chair = ChairProtocol.getChair(clients);
					volPanel.setVisible(chair.isMe());
					updateTelephonyUI();
				}
			});
			enableAudioSubmenu();
		} else if (pName.equals("HotKey.Keystroke")) {
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					int st = state;
					// The talk button is relabelled for a hotkey change only in these states. In
					// any other state the button is left as it is.
					if (st == 4 ||
							st == 5 ||
							st == 10 ||
							st == 11 ||
							st == 3 ||
							st == 7) {
						boolean enabled = talkBtn.isEnabled();
						boolean selected = talkBtn.isSelected();
						ImageIcon icon = null;
						try {
							// If the current icon is not an ImageIcon, the cast failure is
							// swallowed and a null icon is passed on.
							icon = (ImageIcon) talkBtn.getIcon();
						} catch (Throwable t) {}
						String s = getTalkLabel(enabled);
						setButtonState("HotKey change", enabled, selected,
								icon, s, talkBtn.getToolTipText(),
								remoteTalkerIncBtn.isEnabled(),
								telephonyModeBtn.isEnabled());
					}
				}
			});

		}


	}

	/**
	 * This will quench the watchdog timer started in startWatchdog();
	 */
	private void quenchWatchdog() {
		ignoreTimeOut = true;
		// ignoreTimeOut is set before cancelling. If the timer has already started firing and
		// cannot be cancelled, its task still does nothing.
		if (watchdogTimer.cancel())
			stateMessage("Watchdog timer quenched");
		else
			stateMessage("Unable to quench watchdog timer");
	}

	/**
	 * Refresh the GUI based on the current state without processing events.
	 */
	private void refreshButtonState() {
		Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
		synchronized (stateLock) {
			// Re-applies the current state to the GUI without taking a transition. It runs under
			// stateLock so state cannot change mid-refresh.
			setState(state);
		}
		Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
	}

	/**
	 * Tell other clients that you are done speaking. If AudioDebug.STALL_FLOOR_RELEASE
	 * is enabled, it will actually fire the FLOOR_RELEASE signal 15 seconds after invoking
	 * this method.
	 */
	private void releaseFloor() {
		if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
		} else if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled()) {
			// use normal timeout, but give floor release second chance
			startWatchdog(5000);
			// The release is sent at 15000 ms, 10 s after the 5000 ms watchdog has expired, so the
			// timeout path runs first.
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
					fireChannelData((byte) 2);
				}
			}).scheduleIn(15000); // fires 10 sec after timeout
		} else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
			// Here the watchdog is 10000 ms and the release goes out at 5000 ms, so the release
			// arrives before the timeout.
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
					fireChannelData((byte) 2);
				}
			}).scheduleIn(5000); // fires 5 sec before timeout
		} else {
			startWatchdog(5000);
			stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
			fireChannelData((byte) 2);
		}
	}

	/**
	 * Stop microphone input.
	 */
	private void releaseMike() {
		timedOutReleasingMike = false;
		// In load test mode only the queued test packets are dropped. No watchdog is started and
		// engine.stopInput() is not called.
		if (AudioDebug.LOAD_TEST.isEnabled()) {
			Debug.lockEnter(this, "releaseMike", "loadTestAudioQueue",
					loadTestAudioQueue);
			synchronized (loadTestAudioQueue) {
				loadTestAudioQueue.clear();
			}
			Debug.lockLeave(this, "releaseMike", "loadTestAudioQueue",
					loadTestAudioQueue);
		} else if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing engine.stopInput()");
		} else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.stopInput()");
					engine.stopInput();
				}
			}).scheduleIn(5100); // fires just after timeout
		} else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled()) {
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.stopInput()");
					engine.stopInput();
				}
			}).scheduleIn(5000); // fires 5 sec before timeout
		} else {
			startWatchdog(5000);
			stateMessage("Calling engine.stopInput()");
			engine.stopInput();
		}
		// The outgoing save file is closed on every path, right after the release has been
		// requested or scheduled.
		if (outgoingSaveStrm != null) {
			closeOutgoingSaveFile();
		}
	}

	/**
	 * The AGC component widgets call this to remove themselves as
	 * listeners when they are no longer needed to allow garbage
	 * collection.
	 *
	 * @param lst  AGC slider to unregister
	 */
	public void removeChangeListener(ChangeListener lst) {
		Debug.lockEnter(this, "removeChangeListener",
						"changeListeners", changeListeners);
		synchronized (changeListeners) {
			changeListeners.remove(lst);
		}
		Debug.lockLeave(this, "removeChangeListener",
						"changeListeners", changeListeners);
	}

	/**
	 * Removes a stream listener.
	 *
	 * @param l stream listener to unregister
	 */
	public void removeStreamingMediaListener(StreamingMediaListener l) {
		synchronized (streamingMediaListeners) {
			streamingMediaListeners.remove(l);
		}
	}

	/**
	 * Remove a talk button
	 *
	 * @param btn  the button to be removed
	 */
	private void removeTalkBtn(JToggleButton btn) {
		// Only the first matching button is removed. If the button is not in the array, nothing
		// changes.
		synchronized (this) {
			int n = talkButtons.length;
			for (int i = 0; i < n; ++i) {
				if (talkButtons[i] == btn) {
					btn.removeItemListener(this);
					// Builds a copy one element shorter. For example, with n = 3 and i = 1,
					// element 0 is copied, then element 2 moves to index 1 (n - i - 1 = 1
					// element).
					JToggleButton[] btns = new JToggleButton[n - 1];
					if (i > 0)
						System.arraycopy(talkButtons, 0, btns, 0, i);
					if (i < n - 1) // shift all btns after element i
						System.arraycopy(talkButtons, i + 1, btns, i, n - i -
								1);
					talkButtons = btns;
					return;
				}
			}
		}
	}

	/**
	 * Remove a remote talker from the talker list.
	 *
	 * @param talkerAddr  address of remote talker
	 */
	private void removeTalker(short talkerAddr) {
		// -32767 marks an empty talker slot, so it can never be removed as a talker.
		if (talkerAddr == -32767)
			throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");

		// update talkerAddrs array
		int talkerIdx = getTalkerIndex(talkerAddr);
		// An address that is not in the list is only logged.
		if (talkerIdx < 0) {
			ClientInfo ci = clients.get(talkerAddr);
			Debug.message(this, "removeTalker", "Talker not found: " +
					((ci == null) ? "Unknown" : ci.getDisplayName()));
		} else {
			// The slot is freed in place rather than compacted, so other talkers keep their
			// indices.
			talkerAddrs[talkerIdx] = -32767;

			// update talker description
			updateTalkerDesc();
		}
	}

	/**
	 * Tell other clients that you want to speak. If
	 * AudioDebug.STALL_FLOOR_REQUEST is enabled, no FLOOR_REQUEST
	 * signal is sent.
	 */
	private void requestFloor() {
		if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST");
		} else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Faking floor request denial");
					// Fakes a denial 2500 ms in, well inside the 5000 ms watchdog.
					updateState(7, null);
				}
			}).scheduleIn(2500);
		} else if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
			// Only the watchdog runs, so the request always ends in a timeout.
			startWatchdog(5000);
			// use normal timeout, don't send out request at all
		} else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
					fireChannelData((byte) 1);
				}
			}).scheduleIn(5000); // fires 5 sec before timeout
		} else {
			startWatchdog(5000);
			stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
			fireChannelData((byte) 1);
		}
	}

	/**
	 * Start microphone input, or the load test transmission when load
	 * testing.
	 */
	private void requestMike() {
		timedOutRequestingMike = false;
		if (AudioDebug.LOAD_TEST.isEnabled()) {
			loadLoadTestAudioQueue();
			// The load test timer is created once and reused for every later mike request.
			if (loadTestTimer == null) {
				loadTestTimer = new LightweightTimer(new Runnable() {
					public void run() {
						loadTestTimerTask();
					}
				});
			}
			// Starts the load test 1 ms from now and records that start time in
			// loadTestTimerDesiredStart.
			loadTestTimerDesiredStart = Platform.currentTimeMillis() + 1;
			loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
		} else if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing engine.startInput()");
		} else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Faking mike request denial");
					updateState(12, null);
				}
			}).scheduleIn(2500);
		} else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.startInput()");
					engine.startInput();
				}
			}).scheduleIn(5100); // fires just after timeout
		} else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled()) {
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.startInput()");
					engine.startInput();
				}
			}).scheduleIn(5000);
		} else {
			startWatchdog(5000);
			stateMessage("Calling engine.startInput()");
			engine.startInput();
		}
	}

	/**
	 * Saves the audio settings under the given prefix.
	 *
	 * {@inheritDoc}
	 */
	public void savePreferences(String prefix, Preferences preferences) {
		// Nothing is saved before an engine exists.
		if (engine == null)
			return;

		// Levels are saved only while their sliders are enabled, so a disabled slider's value
		// never overwrites a stored level.
		if (mikeLevel.isEnabled()) {
			preferences.setSetting(prefix + ".mikeLevel", mikeLevel.getValue());
		}
		if (engine.isInputDeviceSelectionSupported()) {
			String device = engine.getInputDevice();
			// A null device clears the stored choice instead of leaving an old one.
			if (device != null)
				preferences.setSetting(prefix + ".inputDevice", device);
			else
				preferences.clearSetting(prefix + ".inputDevice");
		}
		if (engine.isOutputDeviceSelectionSupported()) {
			String device = engine.getOutputDevice();
			if (device != null)
				preferences.setSetting(prefix + ".outputDevice", device);
			else
				preferences.clearSetting(prefix + ".outputDevice");
		}
		if (spkrLevel.isEnabled()) {
			preferences.setSetting(prefix + ".spkrLevel", spkrLevel.getValue());
		}
		preferences.setSetting(prefix + ".agc", enableAGC);
		preferences.setSetting(prefix + ".peakLimit", enablePeakLimit);
		preferences.setSetting(prefix + ".loadTest", AudioDebug.LOAD_TEST
				.isEnabled());
	}

    /**
     * Does nothing without an engine. The state check holds stateLock, but the lock is released
     * before the dialog opens.
     */
    public void selectAudioInput() {
        if(engine == null) {
            return;
        }
        synchronized(stateLock) {
            // The input can't be changed in the talking states
            switch(state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                ModalDialog.showMessageDialogAsync(
                    10,
                    getAppFrame(),
                    i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG),
                    i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP),
                    0);
                return;
            }
        }

        String title = i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);
        // OK starts disabled and is handed to the engine's selection panel. When pressed, it
        // refreshes the mike boost UI and the level slider.
        JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);
        okBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                module.exposeMikeBoostUI(hasMikeBoost());
                updateMikeLevelSlider();
            }
        });
        JComponent content = engine.getInputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        d.show();
    }

    /**
     * Unlike input selection, this dialog may open in any state.
     */
    public void selectAudioOutput() {
        if(engine == null) {
            return;
        }
        String title = i18n.getString(StringsProperties.AUDIOBEAN_OUTPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);
        JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);
        okBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                updateSpkrLevelSlider();
            }
        });
        JComponent content = engine.getOutputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        // The speaker is suspended while the dialog is up and resumed after show returns.
        engine.suspendSpkr();
        d.show();
        engine.resumeSpkr();
    }

    /**
     * With no selector there is nothing to wait for, so this reports false. Otherwise the selected
     * participants are checked.
     */
    private boolean selectedListenersNotQuiesced() {
        ClientInfo[] who = null;
        if(selector == null) {
            return false;
        } else {
            who = selector.getSelectedParticipants();
        }
        return waitForClients(who);
    }

    public void selectionNotification(ParticipantSelectionEvent e) {
        enableAudioSubmenu();
    }

    /**
     * Sends only when the status changes. spkrStatus starts at -1, so the first real status always
     * goes out. The value is stored before sending, so after an IOException the same status will
     * not be sent again.
     */
    private void sendStatus(int status) {
        if(status == spkrStatus) {
            return;
        }
        spkrStatus = status;
        showStatus(clients.getMyClient(), spkrStatus);
        try {
            ChannelDataEvent cde = ChannelDataEvent.getInstance(
                this,
                (short) 0,
                (byte) 5);
            // Payload layout: short 1, short own address, byte status.
            DataOutputStream ostr = cde.write();
            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(spkrStatus);
            ostr.close();
            fireChannelData(cde);
            if(AudioDebug.STATUS.show()) {
                Debug.message(this,
                              "sendStatus",
                              "Sent " + AudioProtocol.decodeStatus(spkrStatus));
            }
        } catch(java.io.IOException ioe) {
            Debug.exception(this, "sendStatus", ioe, true);
        }
    }

    /**
     * Only the chair sends adjustments, and the -32767 "no target" value sends nothing.
     * volAckPending records the target under stateLock before the buttons refresh.
     */
    private void sendVolumeAdjustment (byte op, short who) {
        Chair chair = ChairProtocol.getChair(clients);
        if(!chair.isMe()) {
            return;
        }
        // lockEnter and lockLeave bracket the synchronized block for lock tracing. lockLeave is
        // reached only if the block completes normally.
        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);
        synchronized(stateLock) {
            if(who != -32767) {
                ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                                                                    who,
                                                                    op);
                fireChannelData(cde);
                volAckPending = who;
                refreshButtonState();
            }
        }
        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    /**
     * Queues every change as one Runnable on the Swing thread, so callers may run on any thread.
     * buttonUpdatesPending goes up before queuing and down at the end of run, so it counts updates
     * queued but not yet applied. Each property is touched only when it differs, so repeating the
     * same values changes nothing.
     */
    private void setButtonState(final String context,
                                final boolean talkEnabled,
                                final boolean talkSelected,
                                final javax.swing.ImageIcon talkIcon,
                                final String talkText,
                                final String talkTip,
                                final boolean volAdjEnabled,
                                final boolean telModeBtnEnabled) {
        // Encapsulate state change into single Runnable and enqueue that
        synchronized (buttonUpdatesLock) {
            buttonUpdatesPending ++;
        }
        final int deferredFrom = stateMessage(context + " InvokeLater");
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                stateMessage("setButtonState: " + context
                             + " deferred from " + deferredFrom
                             + "\ntalkEnabled: " + talkBtn.isEnabled()
                             + " -> " + talkEnabled
                             + "\ntalkIcon: " + talkBtn.getIcon()
                             + " -> " + talkIcon
                             + "\ntalkSelected: " + talkBtn.isSelected()
                             + " -> " + talkSelected
                             + "\ntalkText: " + talkBtn.getText()
                             + " -> " + talkText
                             + "\nvolAdjEnabled: " + remoteTalkerIncBtn.isEnabled()
                             + " -> " + volAdjEnabled
                             + "\ntelModeBtnEnabled: " + telephonyModeBtn.isEnabled()
                             + " -> " + telModeBtnEnabled);
                // Stays true across the setSelected calls below, which fire item events to the
                // button's listeners. It is cleared at the end of run.
                settingButtonState = true;
                // Talk is offered only if the caller allows it, playback is not running, and an
                // engine exists. The same value drives the aux buttons below.
                boolean shouldBeEnabled = talkEnabled && !isPlayback()
                    && engine != null;
                if(talkBtn.isEnabled() != shouldBeEnabled) {
                    // The enabled state is only changed while AttendeeService is not capturing
                    // data. Otherwise the wanted value is only logged.
                    if(!AttendeeService.isCapturingData()) {
                        talkBtn.setEnabled(shouldBeEnabled);
                        stateMessage("Ignore browser server talkEnabled = "
                                     + shouldBeEnabled);
                    } else {
                        stateMessage("Set talkEnabled = " + shouldBeEnabled);
                    }
                }
                if(talkBtn.isSelected() != talkSelected) {
                    talkBtn.setSelected(talkSelected);
                    stateMessage("Set talkSelected = " + talkSelected);
                }
                if(talkBtn.getIcon() != talkIcon) {
                    // Clear the disabled icon so it follows the new icon
                    talkBtn.setDisabledIcon(null);
                    talkBtn.setIcon(talkIcon);
                    stateMessage("Set talkIcon = " + talkIcon);
                }
                if(talkText == null) {
                    if(talkBtn.getText() != null) {
                        talkBtn.setText(null);
                        stateMessage("Set talkText = null");
                    }
                } else if(!talkText.equals(talkBtn.getText())) {
                    Insets ins = new Insets(0, 0, 0, 0);
                    Border brdr = talkBtn.getBorder();
                    if (brdr != null) {
                        ins = brdr.getBorderInsets(talkBtn);
                    }
                    Insets marg = talkBtn.getMargin();
                    // Width left for text inside border and margin. For example, a 100 pixel
                    // button with border insets 5+5 and margins 2+2 leaves 86.
                    int maxTextWidth =
                        talkBtn.getSize().width - ins.left
                        - ins.right - marg.left - marg.right;
                    // Use the largest font, down to the smallest one, that fits the text
                    Font base = talkFonts[0];
                    // Font i is the base size minus i. A 12 point base gives 12, 11, 10, 9 and 8
                    // across the five slots. Fonts are created once and cached here.
                    for (int i1 = 0; i1 < talkFonts.length; i1++) {
                        if (talkFonts[i1] == null) {
                            talkFonts[i1] =
                                new Font(base.getName(), base.getStyle(), base.getSize() - i1);
                        }
                        // The last, smallest font is used without measuring, even if the text
                        // still does not fit.
                        if (i1 == (talkFonts.length - 1)) {
                            talkBtn.setFont(talkFonts[i1]);
                            break;
                        }
                        java.awt.FontMetrics metrics = getFontMetrics(talkFonts[i1]);
                        int len = metrics.stringWidth(talkText);
                        if(len <= maxTextWidth) {
                            talkBtn.setFont(talkFonts[i1]);
                            break;
                        }
                    }
                    talkBtn.setText(talkText);
                    stateMessage("Set talkText = " + talkText);
                }

                String tt = talkBtn.getToolTipText();
                if(talkTip == null) {
                    if(tt != null) {
                        talkBtn.setToolTipText(null);
                        stateMessage("Set talkTip = null");
                    }
                } else if(!talkTip.equals(tt)) {
                    talkBtn.setToolTipText(talkTip);
                    stateMessage("Set talkTip = " + talkTip);
                }
                // Aux buttons follow talkBtn's enabled, selected and tooltip state, but not its
                // icon, text or font.
                for(int i1 = 0; i1 < talkButtons.length; i1 ++) {
                    javax.swing.AbstractButton btn = talkButtons[i1];
                    if(btn.isEnabled() != shouldBeEnabled) {
                        btn.setEnabled(shouldBeEnabled);
                        stateMessage("Set aux" + i1 + " enabled = "
                                     + shouldBeEnabled);
                    }
                    if(btn.isSelected() != talkSelected) {
                        btn.setSelected(talkSelected);
                        stateMessage("Set aux" + i1 + " selected = "
                                     + talkSelected);
                    }
                    tt = btn.getToolTipText();
                    if(talkTip == null) {
                        if(tt != null) {
                            btn.setToolTipText(null);
                            stateMessage("Set aux" + i1 + " talkTip = null");
                        }
                    } else if(!talkTip.equals(tt)) {
                        btn.setToolTipText(talkTip);
                        stateMessage("Set aux" + i1 + " talkTip = " + talkTip);
                    }
                }
                // Only the increase button is compared. The decrease button always gets the same
                // value.
                if(remoteTalkerIncBtn.isEnabled() != volAdjEnabled) {
                    remoteTalkerIncBtn.setEnabled(volAdjEnabled);
                    remoteTalkerDecBtn.setEnabled(volAdjEnabled);
                    stateMessage("Set volAdjEnabled = " + volAdjEnabled);
                }
                if(telephonyModeBtn.isEnabled() != telModeBtnEnabled) {
                    telephonyModeBtn.setEnabled(telModeBtnEnabled);
                    // The mode menu item is updated only while a module is attached.
                    if (module != null) {
                        module.audioModeItem.setEnabled(telModeBtnEnabled);
                    }
                    stateMessage("Set telModeBtnEnabled = " + telModeBtnEnabled);
                }
                settingButtonState = false;
                synchronized (buttonUpdatesLock) {
                    buttonUpdatesPending --;
                }
            }
        });
    }

    /**
     * Variant without an icon; the icon is set to null. Passing a bare null as the fourth argument
     * is ambiguous with the ImageIcon variant, so it must be cast.
     */
    private void setButtonState(final String context,
                                final boolean talkEnabled,
                                final boolean talkSelected,
                                final String talkText,
                                final String talkTip,
                                final boolean volAdjEnabled,
                                final boolean telModeBtnEnabled) {
        setButtonState(context,
                       talkEnabled,
                       talkSelected,
                       null,
                       talkText,
                       talkTip,
                       volAdjEnabled,
                       telModeBtnEnabled);
    }

    /**
     * Variant without text: the button text is cleared and only the icon shows.
     */
    private void setButtonState(final String context,
                                final boolean talkEnabled,
                                final boolean talkSelected,
                                final javax.swing.ImageIcon icon,
                                final String talkTip,
                                final boolean volAdjEnabled,
                                final boolean telModeBtnEnabled) {
        setButtonState(context,
                       talkEnabled,
                       talkSelected,
                       icon,
                       null,
                       talkTip,
                       volAdjEnabled,
                       telModeBtnEnabled);
    }

    /**
     * Registers the protocol and this bean as listener, then builds the menu item actions. Those
     * actions act on clients chosen later in remoteMuteWhenTalkingClient and
     * remoteModeChangeClient.
     */
    public void setClient(com.dormelio.jinx.Client theClient) {
        setClient(theClient, new AudioProtocol(false), this, this, this);
        clients.addPropertyChangeListener("chair", this);

        remoteMuteWhenTalkingMenuItem.setText(
            i18n.getString(StringsProperties.AUDIOBEAN_MUTESELECTEDTALKERSSPKRS));
        remoteMuteWhenTalkingMenuItem.addActionListener(
            new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // With no chosen client the item does nothing. The property is set only if the
                // confirm dialog returns 0.
                if(remoteMuteWhenTalkingClient == null) {
                    return;
                }
                if(ModalDialog.showConfirmDialog(
                    getAppFrame(),
                    i18n.getString(
                        StringsProperties.AUDIOBEAN_CONFIRMSPKRMUTE,
                        new Object[] {remoteMuteWhenTalkingClient.getDisplayName()}),
                    i18n.getString(StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                    0,
                    3) == 0) {

                    remoteMuteWhenTalkingClient.setProperty(
                        "audioMuteWhenTalking", true);
                }
            }
        });
        remoteUnmuteWhenTalkingMenuItem.setText(
            i18n.getString(StringsProperties.AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(
            new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Mute and unmute share the same chosen client field and differ only in the value
                // set.
                if(remoteMuteWhenTalkingClient == null) {
                    return;
                }
                if(ModalDialog.showConfirmDialog(
                    getAppFrame(),
                    i18n.getString(
                        StringsProperties.AUDIOBEAN_CONFIRMSPKRUNMUTE,
                        new Object[] {remoteMuteWhenTalkingClient.getDisplayName()}),
                    i18n.getString(StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                    0,
                    3) == 0) {

                    remoteMuteWhenTalkingClient.setProperty(
                        "audioMuteWhenTalking", false);
                }
            }
        });

        waitForListenersMenuItem.setText(
            i18n.getString(
                StringsProperties.AUDIOBEAN_WAITFORLISTENERS,
                new Object[] {LabelProps.get(clients, "Label.participants")}));
        // One listener serves both wait items. The event source decides whether only selected
        // listeners are checked. Nothing happens unless we have the floor, and state 9 is entered
        // only if some listeners are not quiesced. waitForSelected is recorded either way.
        waitForListenersListener = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if(haveTheFloor) {
                    waitForSelected = e.getSource()
                        == waitForSelectedListenersMenuItem;
                    boolean beginMuting = waitForSelected
                        ? selectedListenersNotQuiesced()
                        : groupListenersNotQuiesced();
                    if(beginMuting)
                        updateState(9, null);
                }
            }
        };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);
        waitForSelectedListenersMenuItem.setText(
            i18n.getString(
                StringsProperties.AUDIOBEAN_WAITFORSELECTEDLISTENERS,
                new Object[] {LabelProps.get(clients, "Label.participants")}));
        waitForSelectedListenersMenuItem.addActionListener(
            waitForListenersListener);

        ActionListener remoteModeChangeListener
            = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                if (remoteModeChangeClient == null) {
                    return;
                }
                short addr = remoteModeChangeClient.getAddress();
                // Without a module the mode stays 0 and no change is sent. Modes other than 1 and
                // 2 are left alone.
                int clientMode = 0;
                if (AudioBean.this.module != null) {
                    clientMode = AudioBean.this.module.getAudioMode(addr);
                }
                // Toggle the remote client between modes 1 and 2
                if (clientMode == 2) {
                    fireModeChange(addr, (byte) 1);
                } else if (clientMode == 1) {
                    fireModeChange(addr, (byte) 2);
                }
            }

            // Op 8 addressed to the target client, carrying the new mode as a single byte.
            private void fireModeChange(short target, byte mode) {
                byte op = 8;
                byte[] data = new byte[] { mode };
                ChannelDataEvent event =
                    ChannelDataEvent.getInstance(this, target, op, data);
                AudioBean.this.fireChannelData(event);
            }
        };
        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));
        audioSubmenu.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuCanceled(javax.swing.event.MenuEvent me) { }
            public void menuDeselected(javax.swing.event.MenuEvent me) { }
            // The submenu is rebuilt each time it opens, so it reflects the current selection and
            // floor.
            public void menuSelected(javax.swing.event.MenuEvent me) {
                populateAudioSubmenu();
            }
        });
    }

    /**
     * The submenu is refreshed only on an actual change of floor.
     */
    private void setHaveTheFloor(boolean haveTheFloor) {
        boolean changed = haveTheFloor != this.haveTheFloor;
        this.haveTheFloor = haveTheFloor;
        if(changed) {
            enableAudioSubmenu();
        }
    }

    public void setMikeBoost(boolean boost) {
        if(engine == null) {
            return;
        }
        // The boolean maps to a level of 100 or 0.
        engine.setMikeBoost(boost ? 100 : 0);
        fireChangeEvent();
    }

    /**
     * Moves the talk hot key listener from the old module to the new one. Returning early for the
     * same module keeps it from being registered twice.
     */
    protected void setModule(AudioModule module) {
        if (this.module == module) {
            return;
        }
        if (this.module != null) {
            //  Remove property change listener for talk button hot key.
            ManagedHotKey hk = this.module.getTalkHotKey();
            if (hk != null) {
                hk.removePropertyChangeListener(this);
            }
        }
        this.module = module;
        if (this.module != null) {
            //  Add property change listener for talk button hot key.
            ManagedHotKey hk = this.module.getTalkHotKey();
            if (hk != null) {
                hk.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Muting clears the VU meter; unmuting leaves it to refill.
     */
    public void setMuted(boolean muted) {
        this.mute = muted;
        if(muted) {
            spkrVUMeter.reset();
        }
    }

    public void setParticipantSelector(ParticipantSelector selector) {
        this.selector = selector;
    }

    /**
     * Sets the preference for AGC.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  setting  the new setting
     */
    protected static void setPreferredAGC(
        String section, Preferences preferences, boolean setting)
    {
        // Keys are the section plus a fixed suffix; section "audio" gives "audio.agc". The other
        // preference setters follow the same pattern.
        preferences.setSetting(section + ".agc", setting);
    }

    /**
     * Sets the preference for microphone boost.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  boost  the new setting
     */
    protected static void setPreferredMikeBoost(
        String section, Preferences preferences, boolean boost)
    {
        preferences.setSetting(section + ".mikeBoost", boost);
    }

    /**
     * Sets the preference for microphone sample rate.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  rate  the new sample rate
     */
    protected static void setPreferredMikeSampleRate(
        String section, Preferences preferences, int rate)
    {
        preferences.setSetting(section + ".mikeSampRate", rate);
    }

    /**
     * Sets the preference for peak limiter.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  sense  the new setting
     */
    protected static void setPreferredPeakLimiter(
        String section, Preferences preferences, boolean sense)
    {
        preferences.setSetting(section + ".peakLimit", sense);
    }

    /**
     * Sets the preference for automatic silence suppression.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  mute  the new setting
     */
    protected static void setPreferredSilenceSuppression(
        String section, Preferences preferences, boolean mute)
    {
        preferences.setSetting(section + ".suppressSilence", mute);
    }

    /**
     * Sets the preference for speaker mute mode.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  mute  the new setting
     */
    protected static void setPreferredSpeakerMute(
        String section, Preferences preferences, boolean mute)
    {
        preferences.setSetting(section + ".muteWhenTalking", mute);
    }

    /**
    * Sets the preference for speaker sample rate.
    *
    * @param  section  prefix of the preference key
    * @param  preferences  the application preferences
    * @param  rate  the new sample rate
    */
    protected static void setPreferredSpeakerSampleRate(
        String section, Preferences preferences, int rate)
    {
        preferences.setSetting(section + ".spkrSampRate", rate);
    }

    /*
     * Changes the state and updates the talk button to match.
     */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
        synchronized (stateLock)
            {
                // Logged before state is assigned, so the message names both the old and the new
                // state.
                stateMessage(getStateName(state) + " -> " + getStateName(newState));
                state = newState;
                // The remote mike level may be adjusted only while no volume acknowledgement is
                // pending, that is volAckPending still holds the sentinel Short.MIN_VALUE + 1
                // (-32767), and at least one talker is counted.
                boolean remoteMikeAdjustAllowed = volAckPending == Short.MIN_VALUE + 1 && countTalkers(true, false) > 0;
                
                switch (state)
                    {
                    case 1:
                        setButtonState("ST_AWAITING_FLOOR", false, true, GET_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 2:
                        setButtonState("ST_AWAITING_MIKE", false, true, START_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 3:
                    case 7:
                        // In the connected and listening states the talk button is enabled only if
                        // talking is allowed, the floor is not still being released, and the floor
                        // has room for another talker.
                        boolean talkEnabled = talkingAllowed && !awaitingFloorRelease && !floorIsFull();
                        String talkLabel = getTalkLabel(talkEnabled);
                        if (state == 3)
                            setButtonState("ST_CONNECTED", talkEnabled, false, TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, true);
                        else
                            {
                            // Without a talker description the listening tool-tip is null.
                            String talkTip = talkerDesc == null
                                             ? null
                                             : i18n.getString(StringsProperties.AUDIOBEAN_OTHERTALKINGTIP,
                                                             new Object[] {talkerDesc});
                            setButtonState("ST_LISTENING", talkEnabled, false, TALK_ICON, talkLabel, talkTip, remoteMikeAdjustAllowed, true);
                            }
                        break;
                    case 4:
                        talkLabel = getTalkLabel(true);
                        setButtonState("ST_CONVERSING", true, true, MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 5:
                        setButtonState("ST_CONVERSING_MUTED", true, false, MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                        case 6:
                        case 13:
                            talkEnabled = !isPlayback();
                            talkLabel = getTalkLabel(false);
                            setButtonState("ST_DISCONNECTED", false, false, TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, false);
                            break;
                    case 8:
                        setButtonState("ST_RELEASING_FLOOR", false, false, RELEASE_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 9:
                        setButtonState("ST_RELEASING_MIKE", false, false, STOP_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 10:
                        talkLabel = getTalkLabel(true);
                        setButtonState("ST_TALKING", true, true, MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 11:
                        setButtonState("ST_TALKING_MUTED", true, false, MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                        case 12:
                            setButtonState("ST_TELEPHONE", false, false, USING_PHONE_ICON, NULL_LABEL, USING_PHONE_TIP, remoteMikeAdjustAllowed, true);
                            break;
                    // An unknown state is reported without throwing. state keeps the new value and
                    // the button is left as it was.
                    default:
                        String msg = "No code for state " + state;
                        Debug.exception(this,
                                        "setState",
                                        new RuntimeException(msg),
                                        false);
                    }
            }
        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    /**
     * Runs the audio setup wizard, unless the user is currently talking.
     */
    public void setUpAudio()
    {
        synchronized (stateLock)
        {
            // check if it's okay to set up audio
            switch (state)
            {
                // In these states the floor or mike is being acquired, is live or is being
                // released, so setup is refused. The muted states 5 and 11 reach the default and
                // may run the wizard.
                case 1:
                case 2:
                case 4:
                case 10:
                case 8:
                case 9:
                    ModalDialog.showMessageDialogAsync(10,
                            getAppFrame(), i18n
                            .getString(StringsProperties.AUDIOBEAN_SETUPWHILETALKINGMSG),
                            i18n.getString(StringsProperties.
                            AUDIOBEAN_AUDIOSETUPERRORCAP),
                            0);
                    return;
                default: // continue on
            }
            // Set while still holding stateLock, so no other thread can change state between the
            // check above and this flag.
            muteForSetup = true;
        }

        SteppedAwayAPI awayAPI =
                (SteppedAwayAPI)Imps.findBest(SteppedAwayAPI.class);
        try
        {
            if (awayAPI != null)
                awayAPI.setSettingUpAudio(true);
            // This bean stops listening to engine input while the wizard drives the engine, and is
            // added back once the wizard returns. The sliders and button are then re-read so they
            // match the engine's settings after the wizard.
            engine.removeInputListener(this);
            audioSetupWizard.run(engine, this);
            engine.addInputListener(this);
            updateMikeLevelSlider();
            updateSpkrLevelSlider();
            refreshButtonState(); // cause gui to be in-sync with new settings
        } catch (Throwable t) {
            Debug.exception(this, "setUpAudio", t, true);
        } finally
        {
            // Done in finally so the stepped-away service is told setup has ended even when the
            // wizard throws.
            if (awayAPI != null)
                awayAPI.setSettingUpAudio(false);
        }

        muteForSetup = false;
    }

    /**
     * Shows a dialog where the maximum number of VoIP talkers can be adjusted.
     */
    public void showMaxTalkersDialog()
    {
        MultilineLabel blurb =
                new MultilineLabel(
                    i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSMSG));

        // The slider's maximum is raised to the current value when that exceeds
        // maxVoIPTalkersLimit, so the current setting stays selectable.
        JSlider slider =
                new JSlider(1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers),
                    maxVoIPTalkers);
        // This spacing keeps the labelled major ticks to at most eight. A limit of 6 gives spacing
        // 1 (ticks 1 to 6). A limit of 20 gives 19 / 8 + 1 = 3 (ticks 1, 4, ... 19).
        slider.setMajorTickSpacing((maxVoIPTalkersLimit - 1) / 8 + 1);
        slider.setMinorTickSpacing(1);
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.setPaintTrack(true);
        // With minor spacing 1, snapping keeps the value on whole talker counts.
        slider.setSnapToTicks(true);

        Component parent = getAppFrame();
        String title =
            i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSTITLE);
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
            // A cancelled dialog or an unchanged value writes nothing. The new count is published
            // as the clients property audioMaxVOIPTalkers, and maxVoIPTalkers itself is not
            // assigned here.
            int newMaxTalkers = slider.getValue();
            if (maxVoIPTalkers != newMaxTalkers)
                clients.setProperty("audioMaxVOIPTalkers",
                    new Integer(newMaxTalkers));
        }
    }

    /*
     * Sets the status flags of the specified ClientInfo and records its status;
     * leaves a muted state once the listeners have quiesced.
     */
    private void showStatus(ClientInfo ci, int status)
    {
        try
        {
            // Status 4 sets both yellow and red, 2 sets only yellow and 3 only red. Any other
            // value clears both flags.
            ci.setProperty("audioYellowStatus",
                status == 2 || status == 4);
            ci.setProperty("audioRedStatus", status == 4 || status == 3);
            // participantStatus keeps only the latest status per client, boxed as a Short.
            participantStatus.put(ci, new Short((short)status));
            // Only the muted states 5 and 11 are left here, and only once the listeners being
            // waited on have quiesced. waitForSelected picks the selected listeners instead of the
            // whole group. The move is to state 13, which setState shows the same way as the
            // disconnected state 6.
            if ((state == 5 || state == 11)
                && !(waitForSelected
                     ? selectedListenersNotQuiesced()
                     : groupListenersNotQuiesced()))
                updateState(13, null);
        } catch (Throwable t)
        {
        }
    }

    /*
     * Applies changes of the speaker slider to the audio engine.
     */
    private void spkrLevel_stateChanged(ChangeEvent e)
    {
        // Changes made by updateSpkrLevelSlider are skipped, so engine values are not written back
        // to the engine.
        if (ignoreSpkrLevelChanges)
            return;

        if (AudioDebug.GAIN.show())
            Debug.message(this, "spkrLevel_stateChanged",
                "Speaker slider set to: " + spkrLevel.getValue() + "%");
        if (engine != null)
            engine.setSpkrVolume(spkrLevel.getValue());
    }

    /*
     * Starts the watchdog timer with the specified delay, if it isn't
     * scheduled already.
     */
    private void startWatchdog(int delay)
    {
        // A delay of zero or less does nothing. A watchdog that is already scheduled is neither
        // restarted nor pushed back.
        if (delay > 0 && !watchdogTimer.isScheduled())
        {
            // Cleared before scheduling so the timeout from this start is not ignored.
            ignoreTimeOut = false;
            watchdogTimer.scheduleIn(delay);
            stateMessage("Watchdog timer set at " + delay);
        }
    }

    /** Shows a numbered state debug message; returns its number, or 0 if not shown. */
    private int stateMessage(String msg)
    {
        // msgNumber advances only when a message is shown, so shown messages are numbered 1, 2, 3
        // without gaps. The return value 0 means nothing was shown.
        int msgNum = 0;
        if (AudioDebug.STATE.show())
        {
            Debug.message(new StringBuilder().append(msgNum = msgNumber++)
                .append(": ").append(msg).toString());
        }
        return msgNum;
    }

    /*
     * Switches to telephone mode.
     * @param interactive whether to ask the user for confirmation first
     * @return true if the mode was switched, otherwise false
     */
    private boolean switchModeToTelephone(boolean interactive)
    {
        TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

        // Without a telephony service there is nothing to switch to, so the call fails without
        // asking.
        if (telephony == null)
            return false;

        if (interactive)
        {
        Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
        String title =
            i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCETITLE);
        
        String tel = telephony == null ? "" : telephony.getParticipantTelephone();
        String pin = telephony == null ? "" : telephony.getParticipantPIN();
        String telChair =
                telephony == null
                    ? ""
                    : telephony.getModeratorTelephone();
        String pinChair =
                telephony == null ? "" : telephony
                        .getModeratorPIN();

        String partInfo = getPhoneString(tel, pin, true);
        String modInfo = getPhoneString(telChair, pinChair, true);

        String content = null;

        Chair chair =
                clients == null ? null : ChairProtocol.getChair(clients);
        
        // The chair sees both phone strings only when the moderator has a telephone of its own and
        // its string differs from the participant's.
        if (chair != null && chair.isMe() && !modInfo.equals(partInfo)
            && !"".equals(telChair))
        {
            String modStr =
                    LabelProps.get(clients,
                            "Label.Moderator");
            String partStr =
                    LabelProps.get(clients,
                            "Label.Participant");

            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG,
                                    new Object[]
                                    { partInfo, modInfo, modStr,
                                            partStr });
        }
        else if ("".equals(tel))
        {
            // With no participant telephone, the message embeds the URLs of the VoIP mode icons
            // instead of phone details.
            URL confUrl =
                    i18n
                            .getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEICON);
            URL unconfUrl =
                    i18n
                            .getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);
            String confStr = confUrl.toString();
            String unconfStr = unconfUrl.toString();

            if (AudioDebug.TELEPHONY_NO_INFO.show())
                Debug
                        .message(
                                this,
                                "switchModeToTelephone",
                                " voipModeIcon = "
                                        + confStr + " warnIcon = "
                                        + unconfStr);

            String modStr =
                    LabelProps.get(clients,
                            "Label.moderator");

            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG,
                                    new Object[]
                                    { confStr, unconfStr, modStr });
        }
        else
        {
            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG,
                                    new Object[]
                                    { partInfo });
        }
        
        JTextPane contentPane = new JTextPane();
        contentPane.setContentType("text/html");
        contentPane.setText(content);
        contentPane.setEditable(false);
        contentPane.setBackground(UIManager.getColor("Label.background"));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

        Component parent = module == null ? null : module.getApplicationFrame();
        int which =
                ModalDialog.showOptionDialog(parent, contentPane,
                        title, 2, -1, telIcon,
                        null, null);

        // Only option 0 confirms. Any other result leaves the mode unchanged.
        if (which != 0)
            return false;
        } // if (interactive)

        // Switching to telephone passes audio mode 2, while switchModeToVoIP passes 1.
        if (telephony != null)
            telephony.setAudioMode(2);

        return true;
    }

    /**
     * Switches to VoIP mode.
     * 
     * If there is no telephony at all, then it is assumed we never were in
     * telephony mode and so can switch anyhow.
     * 
     * @param interactive whether to ask the user for confirmation first
     * @return true if the mode was switched, otherwise false
     */
    private boolean switchModeToVoIP(boolean interactive)
    {
        TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

        // Without a telephony service the switch always succeeds, even when interactive, and no
        // dialog is shown.
        if (telephony == null)
            return true;

        if (interactive)
        {
        Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
        String title =
            i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPTITLE);        
        String tel = telephony == null ? "" : telephony.getParticipantTelephone();
        String pin = telephony == null ? "" : telephony.getParticipantPIN();
        String telChair =
                telephony == null
                    ? ""
                    : telephony.getModeratorTelephone();
        String pinChair =
                telephony == null ? "" : telephony
                        .getModeratorPIN();

        String partInfo = getPhoneString(tel, pin, true);
        String modInfo = getPhoneString(telChair, pinChair, true);

        String content = null;

        Chair chair =
                clients == null ? null : ChairProtocol.getChair(clients);

        // When neither the participant nor the moderator has a telephone, this message wins over
        // the chair case below.
        if ("".equals(telChair) && "".equals(tel))
        {
            content =
                    i18n
                            .getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG);
        }
        else if (chair != null && chair.isMe() && !modInfo.equals(partInfo)
            && !"".equals(telChair))
        {
            String modStr =
                    LabelProps.get(clients,
                            "Label.Moderator");
            String partStr =
                    LabelProps.get(clients,
                            "Label.Participant");

            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOVOIPCHAIRMSG,
                                    new Object[]
                                    { partInfo, modInfo, modStr, partStr });
        }
        else
        {
            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG,
                                    new Object[]
                                    { partInfo });
        }
        
        JTextPane contentPane = new JTextPane();
        contentPane.setContentType("text/html");
        contentPane.setText(content);
        contentPane.setEditable(false);
        contentPane.setBackground(UIManager.getColor("Label.background"));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

        Component parent = module == null ? null : module.getApplicationFrame();
        int which =
                ModalDialog.showOptionDialog(parent, contentPane, title,
                            2, -1, telIcon,
                            null, null);

        if (which != 0)
            return false;
        } // if (interactive)

        // telephony cannot be null here, since that case returned on entry.
        telephony.setAudioMode(1);

        return true;
    }

    /**
     * Causes the talk button to "click" for the user, if the user presses the
     * talk hot-key.
     */
    public void talkHotKey()
    {
        Debug.swingInvokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // doClick runs on the Swing thread and fires the same events as a user click, so
                // the hot key toggles the button exactly as the mouse does.
                talkBtn.doClick();
            }
        });
    }

    /**
     * Requests a switch between telephone and VoIP mode, if telephony is
     * enabled.
     */
    protected void toggleAudioMode()
    {
        // A null module counts as telephony disabled and not in telephone mode, so nothing is
        // requested.
        boolean enabled =
                module == null ? false : module.isTelephonyEnabled();
        boolean isTelephoneMode =
                module == null ? false : module.isTelephoneMode();

        // State 14 is requested when currently in VoIP mode, 15 when in telephone mode.
        if (!enabled)
            return;
        else if (!isTelephoneMode)
            updateState(14, Boolean.TRUE);
        else
            updateState(15, Boolean.TRUE);
    }

    /*
     * Sets the mike slider from the engine's current gain, disabling it if the
     * gain is unavailable.
     */
    private void updateMikeLevelSlider()
    {
        // Marks the slider changes made below as coming from the engine, so they are not applied
        // back to it.
        ignoreMikeLevelChanges = true;
        try
        {
            int mikeGain = engine == null ? -1 : engine.getMikeGain();
            // No engine, or a negative gain, means no gain is available. The slider is then set to
            // 0 and disabled.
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
        } catch (Throwable t)
        {
            Debug.message(this, "updateMikeLevelSlider",
                "Unable to set mike level: " + t);
        }
        // Reset after the catch, so the flag is cleared even when setting the slider fails.
        ignoreMikeLevelChanges = false;
    }

    /*
     * Updates the mike VU meter on the Swing thread when the level of the given
     * samples differs from the one shown.
     */
    private void updateMikeVUMeter(short[] samples)
    {
        // The Swing update is posted only when the level differs from the one shown, so unchanged
        // sample buffers add nothing to the event queue.
        final int level = volumeLevel(samples);
        if (level != mikeVUMeter.getValue())
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    mikeVUMeter.setValue(level);
                }
            });
    }

    /*
     * Sets the speaker slider from the engine's current volume, disabling it if
     * the volume is unavailable.
     */
    private void updateSpkrLevelSlider()
    {
        // Makes spkrLevel_stateChanged ignore the slider changes made below.
        ignoreSpkrLevelChanges = true;
        try
        {
            int spkrVolume = engine == null ? -1 : engine.getSpkrVolume();
            // No engine, or a negative volume, means no volume is available. The slider is then
            // set to 0 and disabled.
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
        } catch (Throwable t)
        {
            Debug.message(this, "updateSpkrLevelSlider",
                "Unable to set speaker level: " + t);
        }
        // Reset after the catch, so the flag is cleared even when setting the slider fails.
        ignoreSpkrLevelChanges = false;
    }

	/**
	 * Change the audio system state. This method is the heart of AudioBean --
	 * it processes events and performs actions based on the current state.
	 *
	 * @param event      Index of event which occurred
	 * @param eventData  Optional data associated with the event
	 */
	private void updateState (int event, final Object eventData)
	{
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);
		synchronized (stateLock)
		{
			// Built before any state change, so it names the state the event arrived in. It also
			// serves as the diagnostic for every default branch.
			Object opObj = "Got " + getEventName(event) + " in " +
				getStateName(state);
			String operation = opObj.toString();
			
			stateMessage(operation);

			// Save state event history
			int histIdx = eventHistCnt++ % eventHistEvents.length;
			// Event history is a ring of 100 entries: the modulo wraps the ever-growing count, so
			// the 101st event overwrites the first. All three arrays share the index taken from
			// eventHistEvents, so they must keep the same length.
			eventHistEvents[histIdx] = event;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = System.currentTimeMillis();

			byte[] floorData;
			String diagnostic;
			short talkerAddr;
			int talkerIdx;

			switch (event)
			{
				// Channel connected
				case 4:

					// See if we already have valid channel connect status --
					// if so, skip the event

					if (connected)
					{
						// A repeated connect event is skipped so that the queues and the speed
						// monitor are not recreated.
						break;
					}

					// Initialize audio channels queues

					try
					{
						// If either queue cannot be built, both are nulled and connected stays
						// false, so a later connect event retries from scratch.
						recvQ = new ReceiveQueue();
						recvQ.addReceiveListener(this);
						xmitQ = new TransmitQueue();
						xmitQ.addTransmitListener(this);
					}
					catch (Throwable ex)
					{
						Debug.exception(this, "updateState", ex, false);
						recvQ = null;
						xmitQ = null;
						break;
					}

					// Restore muteWhenTalking property to my client
					ClientInfo me = clients.getMyClient();
					me.setProperty("audioMuteWhenTalking", muteWhenTalking);

					if (engine != null)
					{
						// Set maximum speaker backlog trim

						AudioEngine.setSpkrBacklogMaxTrimPct(isPlayback() ?
							3 :
							100);
					}

					this.myAddr = clients.getMyAddress();
					// connected is set only after both queues exist. The disconnect branch depends
					// on this when it aborts recvQ and xmitQ without null checks.
					this.connected = true;

					// Monitor my transmit speed every second
					if (xmitSpeedMonitor != null)
					{
						// Reset so that the first check one second later compares against zero.
						xmitSpeedMonitorPrevSpeed = 0;
						xmitSpeedMonitor.scheduleIn(1000);
					}

					switch (state)
					{

						// Channel already connected?  Report this (invalid)
						// event.

						case 1:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
						case 10:
						case 11:
						case 12:
							diagnostic = "Channel already connected in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						case 2:
						case 9:
							break;

						// Connection completed as expected

						case 6:
							setState(3);
							break;

						// Connection completed while in telephone mode

						case 13:
						{
							setState(12);

							TelephonyAPI telephony =
								(TelephonyAPI) Imps.findBest(TelephonyAPI.class);

							if (telephony != null)
							{
								telephony.setAudioMode(2);
							}
							
							break;
						}

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}

					break;

				// Channel disconnected
				case 3:

					// See if we already have valid channel disconnect status
					// -- if so, skip the event
					if (connected)
					{
						if (xmitSpeedMonitor != null)
						{
							xmitSpeedMonitor.cancel();
						}

						// Slots and flags are cleared before the state switch. Later transitions
						// that count talkers or test haveTheFloor then see the disconnected
						// picture.
						this.myAddr = -32767;
						this.connected = false;
						this.awaitingFloorRelease = false;
						this.talkingAllowed = false;
						this.haveTheFloor = false;

						clearAllTalkers();
						spkrStatus = -1;

						// Throw away audio channels queues

						recvQ.abort(true);
						recvQ = null;
						xmitQ.abort();
						xmitQ = null;

						// Close the mike encoder and the speaker decoders

						mikeCodec.closeEncoder();

						for (int i = 0; i < spkrCodecs.length; i++)
						{
							spkrCodecs[i].closeDecoder();
						}
					}
					else
					{
						break;
					}

					switch (state)
					{

						// Waiting on the watchdog -- quench it and go back
						// to the disconnected state.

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

							setState(6);
							break;

						// Channel disconnected while talking -- release
						// the mike.

						case 4:
						case 5:
						case 10:
						case 11:

							setState(9);
							releaseMike();
							break;

						// Channel disconnecting from within an already
						// disconnected state -- should never happen.

						case 6:
						case 13:
							diagnostic = "Channel already disconnected in " +
								"state " + getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						case 12:

							setState(13);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike button pressed
				case 1:

					switch (state)
					{

						// Unexpected events
						case 1:
						case 2:
						case 4:
						case 8:
						case 9:
						case 10:
						case 12:
							diagnostic = "Button pressed in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						// Request the floor
						case 3:
						case 7:
							setState(1);
							requestFloor();
							break;
							
						case 5:
							setState(4);
							break;

						// Audio is not set up yet

						case 6:
						case 13:
							setUpAudio();
							break;

						case 11:
							setState(10);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike button released
				case 2:

					switch (state)
					{

						// Impossible states to be in
						case 1:
						case 2:
						case 3:
						case 7:
						case 12:

							diagnostic = "Button released in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						// Talking -- still send the last captured samples,
						// then release the mike.
						case 4:
						case 5:
						case 10:
						case 11:

							// Allows exactly one more captured batch to be sent in state 9. The
							// mike-samples branch clears the flag as soon as it uses it.
							acceptLateMikeSamples = true;
							setState(9);
							releaseMike();
							break;

						// Extra calls, just ignore
						case 6:
						case 8:
						case 9:
						case 13:

							break;

						// Unexpected state
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike stopped
				case 12:
				{

					// Handle contention after we have released mike

					if (timedOutReleasingMike)
					{
						stateMessage("Ignoring AUDIO_END due to mike release timeout");
						break;
					}

					if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
					{
						stateMessage("Ignoring EV_MIKE_STOPPED");
						break;
					}

					Debug.swingInvokeLater(new Runnable()
					{

						public void run ()
						{
							// The VU meter is cleared on the Swing event thread rather than under
							// stateLock. mikeVUMeter must be set before any mike-stopped event.
							mikeVUMeter.clearValue();
						}
					});

					boolean endTalking = false;

					switch (state)
					{

						// Nothing to release in these states
						case 1:
						case 3:
						case 6:
						case 7:
						case 8:
						case 12:
						case 13:
							break;

						// Possible for the watchdog timer to be set in this
						// state -- make sure it is quenched.
						case 2:
						case 9:
							quenchWatchdog();
							endTalking = true;
							break;

						// Expected states -- release floor and finish
						// release from mike button process.
						case 4:
						case 5:
						case 10:
						case 11:
							endTalking = true;
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}

					if (!endTalking)
					{
						break;
					}

					if (haveTheFloor)
					{
						setState(8);
						releaseFloor();
					}
					else
					{
						// Tests the state from before this change. Leaving state 4 goes to 7, and
						// any other talking state goes to 3, unless disconnected.
						setState(!connected ? 6 : (state == 4 ? 7 : 3));
					}
					break;
				}

				// Mike samples captured
				case 10:
				{

					boolean sendSamples = false;

					switch (state)
					{

						// Not talking -- stop the mike input
						case 1:
						case 2:
						case 3:
						case 6:
						case 7:
						case 8:
						case 12:
						case 13:

							// Batches that arrive while not talking stop capture, which requires
							// engine to be non-null in these states.
							engine.stopInput();
							break;

						// Normal state, send captured data
						case 4:
						case 10:

							sendSamples = true;
							break;

						// Muted, discard captured data
						case 5:
						case 11:

							break;

						// Mike released, send only the late samples
						case 9:
							if (acceptLateMikeSamples)
							{
								acceptLateMikeSamples = false;
								sendSamples = true;
							}
							break;

						// Unexpected state.  Do not recover
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}

					if (!sendSamples)
					{
						break;
					}

					if (haveTheFloor)
					{
						InputEvent ie = (InputEvent) eventData;
						short[] samples = ie.getData();

						// Adjust the mike peak level from the captured samples
						adjustMikePeak(samples);

// - - - silence suppression - - -

boolean suppressSilence =
	getPreferredSilenceSuppression(module.getPrefix(), module.getPreferences());

// Silence is counted only when the preference is on, no outgoing save file is open, countTalkers
// reports more than one, and the batch's volume level is under 2000. Any other batch ends the
// silent run.
if (suppressSilence &&
	(outgoingSaveStrm == null) &&
	(countTalkers(false, false) > 1) &&
	(volumeLevel(samples) < 2000))
{
	// Each sample counts as 1/8000 s. For example, a batch of 160 samples adds (1000 * 160) / 8000
	// = 20 ms.
	consecutiveSilenceMillis += (1000 * samples.length) / 8000;
}
else
{
	// Sends the held silent batch ahead of the current one, so the receiver hears one frame of the
	// silence before speech resumes.
	if (lastSuppressedSilence != null)
	{
		if (AudioDebug.SILENCE_SUPPRESSION.show())
		{
			Debug.message("end silence suppression of " +
				consecutiveSilenceMillis + " ms");
		}

		// Encode and send the last suppressed silence frame

		fireChannelData(myTalkerIdx, mikeCodec.encode(lastSuppressedSilence));
		
		// Cleared so the held batch is sent only once.
		lastSuppressedSilence = null;
	}
	
	consecutiveSilenceMillis = 0;
}

// Silent batches are still encoded and sent until more than 960 ms has built up. With 20 ms
// batches, the 48th brings the total to exactly 960, so suppression starts at the 49th.
if (consecutiveSilenceMillis > 960)
{
	// Start suppressing silence after 960 ms of it
	
	if (lastSuppressedSilence == null)
	{
		if (AudioDebug.SILENCE_SUPPRESSION.show())
		{
			Debug.message("begin silence suppression");
		}
	}

	// Hang on to the samples so that the last silent frame is sent when the
	// silence ends

	lastSuppressedSilence = automaticGainControl(samples);
							
	// Leaves the event without updating the VU meter or encoding. Only the newest suppressed batch
	// is kept, and it is sent when the silence ends.
	break;
}

// - - - end of silence suppression - - -

						updateMikeVUMeter(samples);

						// Convert audio samples to ECELP format and send them

						byte[] ecelpData =
							mikeCodec.encode(
								automaticGainControl(samples));

						fireChannelData(myTalkerIdx, ecelpData);

						if (outgoingSaveStrm != null)
						{
							writeOutgoingSaveFile(ecelpData);
						}
					}
					else
					{
						// I lost the floor, stop recording
						setState(9);
						// Losing the floor while capturing ends the talk spurt the same way a
						// button release does, but with no late batch allowed.
						releaseMike();
					}
					break;
				}

				// Watchdog timeout
				case 19:

					if (ignoreTimeOut)
					{
						stateMessage("Ignoring false time-out");
						break;
					}

					switch (state)
					{
						// Floor request timeout -- release the floor and wait
						// for the release.

						case 1:

							// State 8 is set before the release is sent, and awaitFloorRelease
							// runs while stateLock is still held.
							setState(8);
							
							if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
							{
								// This debug mode holds back both the floor request and its
								// release for 10 seconds.
								new LightweightTimer(new Runnable()
								{
									public void run()
									{
										stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
										fireChannelData((byte) 1);

										stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
										fireChannelData((byte) 2);
									}
								}).scheduleIn(10000);
							}
							else
							{
								stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
								fireChannelData((byte) 2);
							}
							
							awaitFloorRelease();
							setState(connected ? 3 : 6);
							break;

						// Mike request timeout -- release the mike

						case 2:

							// Set before releaseMike, so a mike-started event that arrives late is
							// ignored by the check in that branch.
							timedOutRequestingMike = true;
							setState(9);
							releaseMike();
							break;

						// Should never see the watchdog timer in these states

						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 10:
						case 11:
						case 12:
						case 13:

							diagnostic = "Watchdog timeout in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						// Floor release timeout, cleanly exit without strange
						// state

						case 8:

							awaitFloorRelease();
							setHaveTheFloor(false);
							final ClientInfo client = clients.getMyClient();
							removeTalker(client.getAddress());
							setState(connected ? 3 : 6);
							break;

						// Mike release timeout -- release the floor if I
						// still have it

						case 9:

							// Set so that a late mike-stopped event is ignored rather than ending
							// talking a second time.
							timedOutReleasingMike = true;
							if (haveTheFloor)
							{
								setState(8);
								releaseFloor();
							}
							else
							{
								// An idle state is chosen from the connection and talker count: 6
								// when disconnected, 3 with no talkers, otherwise 7.
								setState(!connected ? 6 :
									(countTalkers(true, false) < 1 ? 3 : 7));
							}
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike started
				case 11:

					// Handle contention after we have requested mike

					if (timedOutRequestingMike)
					{
						stateMessage("Ignoring AUDIO_BEGIN due to mike request " +
							"timeout");
						break;
					}

					if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
					{
						stateMessage("Ignoring EV_MIKE_STARTED");
						break;
					}

					switch (state)
					{

						// Unexpected states -- close mike to stop capture
						// data, and issue error message.

						case 1:
						case 4:
						case 5:
						case 10:
						case 11:

							engine.stopInput();
							diagnostic = "Got AUDIO_BEGIN in " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic),
								false, formatEventHistory());
							break;

						// Waiting for the mike.  If I still have the floor,
						// start talking; otherwise release the mike.
						case 2:

							quenchWatchdog();

							if (haveTheFloor)
							{
								// State 4 when countTalkers reports any talker, 10 otherwise. The
								// mute, unmute and floor events move between the pairs 4/5 and
								// 10/11.
								setState((countTalkers(true, false) > 0) ?
									4 : 10);

								// The encoder survives between talk spurts and is only reset.
								// Disconnect closes it, so the first spurt after a reconnect opens
								// it again.
								if (mikeCodec.isEncoderOpen())
								{
									mikeCodec.resetEncoder();
								}
								else
								{
									if (!mikeCodec.openEncoder())
									{
										Debug.error(this, "updateState",
											"Cannot open encoder");
									}
								}

								if (AudioDebug.SAVE_OUTGOING.isEnabled())
								{
									openOutgoingSaveFile();
								}
							}
							else
							{
								setState(9);
								releaseMike();
							}
							break;

						// Not talking -- stop the mike input

						case 3:
						case 6:
						case 7:
						case 8:
						case 9:
						case 12:
						case 13:

							engine.stopInput();
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike muted
				case 9:

					switch (state)
					{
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
						case 13:

							diagnostic = "Got MIKE_MUTED in " + getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;						
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;
            
				// Mike unmuted
				case 13:

					switch (state)
					{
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
						case 13:

							diagnostic = "Got MIKE_UNMUTED in " + getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;						
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Switch to telephone mode
				case 14:

					// eventData must be a Boolean for this event. Anything else throws before the
					// state is examined.
					boolean phoneMode = ((Boolean) eventData).booleanValue();

					switch (state)
					{

						// Ignore the attempt in these states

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
						case 13:

							break;

						// Expected states -- not talking

						case 3:
						case 7:

							boolean switchedOK = false;

							try
							{
								// State 12 is entered before the switch is attempted. The finally
								// block restores an idle state if the switch returns false or
								// throws.
								setState(12);
								switchedOK = switchModeToTelephone(phoneMode);
							}
							finally
							{
								if (!switchedOK)
								{
									setState(!connected ? 6 :
										(countTalkers(true, false) < 1 ?
											3 : 7));
								}
							}
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Switch back to VoIP mode
				case 15:

					boolean phoneModeEnd = ((Boolean) eventData).booleanValue();

					switch (state)
					{

						// Ignore the attempt in these states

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
						case 13:

							break;

						// In telephone mode

						case 12:

							// If switching back fails, the state stays at 12.
							if (switchModeToVoIP(phoneModeEnd))
							{
								setState(!connected ? 6 :
									(countTalkers(true, false) < 1 ?
										3 : 7));
							}
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Audio data received
				case 16:

					ChannelDataEvent cde = (ChannelDataEvent) eventData;

					// The command holds the talker index, offset by 64
					int cmd = cde.getCommand() & 0xff;
					// The command byte is masked to 0..255, so the index falls in -64..191. For
					// example, command 69 gives talker index 5. Anything outside all three
					// 34-entry arrays is dropped here.
					talkerIdx = cmd - 64;

					if ((talkerIdx < 0) || (talkerIdx >= talkerAddrs.length) ||
						(talkerIdx >= spkrCodecs.length) ||
						(talkerIdx >= talkerPktSizes.length))
					{
						if (AudioDebug.GENERAL.isEnabled())
						{
							Debug.message(this, "onReceive",
								"Received samples with invalid talker index " +
								talkerIdx);
						}
						break;
					}

					talkerAddr = talkerAddrs[talkerIdx];

					// -32767 marks a talker slot with no address. The same value is the "none"
					// marker for myAddr and volAckPending.
					if (talkerAddr == -32767)
					{
						if (AudioDebug.GENERAL.isEnabled())
						{
							Debug.message(this, "onReceive",
								"Received samples from an unopen audio stream");
						}
						break;
					}

					byte[] ecelpData = cde.getContents();

					if (AudioDebug.TALKER_PACKET_SIZES.isEnabled())
					{
						// Treats 18 bytes of ECELP data as 20 ms of audio. For example, 36 bytes
						// gives (36 * 20) / 18 = 40 ms. It is logged only when a talker's size
						// changes.
						int pktSize = (ecelpData.length * 20) / 18;

						if (talkerPktSizes[talkerIdx] != pktSize)
						{
							ClientInfo ci = clients.get(talkerAddr);
							String talkerName = (ci == null ? "?" :
								ci.getDisplayName());

							Debug.message("Receiving " + pktSize +
								" ms packets from " + talkerName);

							talkerPktSizes[talkerIdx] = pktSize;
						}
					}

					// Capture to the attendee server happens before the engine and echo checks, so
					// it still occurs when nothing is decoded or played.
					if (AttendeeService.isCapturingData() &&
						(attendeeServer != null))
					{
						attendeeServer.sendAudio(talkerAddr,
							ecelpData);
					}

					if ((engine == null) || !AttendeeService.isEchoingData())
					{
						break;
					}

					// Decoding happens before the mute check, so each talker's decoder sees every
					// packet even while playback is muted.
					short[] samples =
						spkrCodecs[talkerIdx].decode(ecelpData);

					if (mute || muteForSetup)
					{
						break;
					}

					spkrVUMeter.processSamples(talkerIdx, samples);

					// Only the chair sees the remote talker levels

					if (ChairProtocol.getChair(clients).isMe())
					{
						// Every matching entry gets the samples; the scan covers only the first
						// remoteTalkerCnt slots.
						for (int i = 0; i < remoteTalkerCnt; i++)
						{
							if (talkerAddr == remoteTalkerAddrs[i])
							{
								remoteTalkerVUMeters[i].processSamples(0, samples);
							}
						}
					}

					// In state 12 (telephone mode), decoded audio still drives the VU meters but
					// is not written to the engine.
					if ((state != 12) &&
						!AudioDebug.LOAD_TEST.isEnabled())
					{
						engine.write(talkerIdx, samples);
					}

					evaluateSpkrStatus();
					break;

				// Talking allowed
				case 17:

					talkingAllowed = true;
					
					switch (state)
					{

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
						case 13:
						
							break;

						// Not talking -- refresh button state and 
						// await user.

						case 3:
						case 7:

							refreshButtonState();
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;
            
				// Talking prohibited
				case 18:

					// My own talker entry is removed before haveTheFloor is cleared.
					if (haveTheFloor)
					{
						removeTalker(clients.getMyClient().getAddress());
						setHaveTheFloor(false);
					}

					talkingAllowed = false;
					
					switch (state)
					{

						case 1:
						case 2:
						case 6:
						case 8:
						case 9:
						case 12:
						case 13:

							break;

						// Not talking -- refresh button state and await user.
						case 3:
						case 7:

							refreshButtonState();
							break;

						// Talking -- this must be ended.
						case 4:
						case 5:
						case 10:
						case 11:
						
							setState(9);
							releaseMike();
							break;
					
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor granted to me
				case 5:

					if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled())
					{
						stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
						break;
					}

					// A grant that arrives while awaitFloorRelease is in progress is dropped,
					// including the talker index it carries.
					if (awaitingFloorRelease)
					{
						// Ignore floor grant event while thread blocking for
						// floor release
						break;
					}

					// Extract my talker index from event data

					floorData = (byte[]) eventData;
					// The talker index is byte 2 of the floor data, masked to 0..255. Data shorter
					// than 3 bytes gives index 0.
					myTalkerIdx =
						(floorData.length < 3 ? 0 : (int) floorData[2]&0xFF);

					// Add myself to talkers array and update my talker
					// description

					addTalker(myAddr, myTalkerIdx);
					setHaveTheFloor(true);
					updateTalkerDesc();
					
					switch (state)
					{

						// Floor requested -- now request the mike.
						case 1:

							quenchWatchdog();
							setState(2);
							requestMike();
							break;

						// Unexpected states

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

							diagnostic = "Floor granted in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						case 6:
						case 13:
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor granted to another talker
				case 6:

					floorData = (byte[]) eventData;
					// Byte 0 onward of the floor data holds the talker's address as a short field.
					talkerAddr = loadShortField(floorData, 0);
					talkerIdx =
						(floorData.length < 3 ? 0 : (int) floorData[2]&0xFF);

					addTalker(talkerAddr, talkerIdx);

					switch (state)
					{
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 12:
						case 13:
							break;

						case 3:
						case 7:
							setState(7);
							break;

						case 10:
							setState(4);
							break;

						case 11:
							setState(5);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor revoked from me
				case 7:

					if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
					{
						stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
						break;
					}

					// Clear status indicators unless I am chair

					if (!ChairProtocol.getChair(clients).isMe())
					{
						clearStatusIndicators();
					}

					// Remove myself from the talkers

					myTalkerIdx = -1;
					talkerAddr = myAddr;
										
					// Removal is skipped when my address is not among the talkers.
					if (getTalkerIndex(talkerAddr) >= 0)
					{
						removeTalker(talkerAddr);
					}

					if (haveTheFloor)
					{
						setHaveTheFloor(false);
					}

					if (awaitingFloorRelease)
					{
						awaitingFloorRelease = false;
						refreshButtonState();
					}

					switch (state)
					{
						// Waiting on the watchdog -- quench it and go back
						// to an idle state.

						case 1:
						case 8:

							quenchWatchdog();
							setState(!connected ? 6 :
								(countTalkers(true, false) < 1 ? 3 : 7));
							break;

						case 2:
						case 3:
						case 6:
						case 7:
						case 9:
						case 12:
						case 13:

							break;

						// Revoked while talking -- release the mike.

						case 4:
						case 5:
						case 10:
						case 11:

							setState(9);
							releaseMike();
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor released by another talker
				case 8:

					floorData = (byte[]) eventData;
					talkerAddr = loadShortField(floorData, 0);

					removeTalker(talkerAddr);

					// A pending volume acknowledgement for this talker is completed when that
					// talker releases the floor.
					if (talkerAddr == volAckPending)
					{
						processVolAck(talkerAddr);
					}

					switch (state)
					{
						case 1:
						case 2:
						case 3:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							break;

						case 4:
							// Stays in state 4 only while countTalkers still reports more than
							// one. The talking states fall back to their "alone" form (10 or 11),
							// and state 7 falls back to 3.
							setState(countTalkers(true, false) > 1 ? 4 : 10);
							break;

						case 5:
							setState(countTalkers(true, false) > 1 ? 5 : 11);
							break;

						case 7:
							setState(countTalkers(true, false) > 1 ? 7 : 3);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				default:
				{
					String diagnostic2 = "Invalid event index: " + event;
					Debug.exception(this, "updateState",
						new IllegalArgumentException(diagnostic2), false,
						formatEventHistory());
					break;
				}
			}
		}

		// Reported after the synchronized block has exited. An exception thrown inside the block
		// skips this call.
		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
	}

   private void updateOptimizationMode()
   {
      synchronized (stateLock)
      {
         byte desiredMode;

         // Slow links use mode 9 with longer packets, faster ones mode 10
         if (getMaxXmitSpeed() < 300000)
         {
            desiredMode = 9;
         }
         else
         {
            desiredMode = 10;
         }

         // Listeners are told only when the mode changes. The stored 0 never matches 9 or 10, so
         // the first call always fires.
         if (desiredMode != optimizationMode)
         {
            // Fired before the field is updated, so a reader of optimizationMode still sees the
            // old mode while the new one is sent.
            fireChannelData(desiredMode);
            optimizationMode = desiredMode;
         }

         // The packet length is applied on every call, not just on a mode change, so a new engine
         // or a changed minMillisPerPacket is picked up.
         if (engine != null)
         {
            engine.setMikeMillisPerPacket(desiredMode == 9
                  ? 240
                  : minMillisPerPacket);
         }
      }
   }

   private void updateTalkerDesc()
   {
      String firstTalkerName = null;
      int talkerCnt = 0;

      // Empty slots and our own address are skipped. A talker with no client info is not counted,
      // so it cannot become the single named talker.
      for (int i = 0; i < talkerAddrs.length; i++)
      {
         if ((talkerAddrs[i] != -32767) &&
               (talkerAddrs[i] != myAddr))
         {
            ClientInfo ci = clients.get(talkerAddrs[i]);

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

      // No talkers clears the annotation, one shows that talker's name, and two or more show a
      // generic text.
      if (talkerCnt < 1)
      {
         talkerDesc = null;
      }
      else
      if (talkerCnt == 1)
      {
         talkerDesc = firstTalkerName;
      }
      else
      {
         talkerDesc = i18n.getString(StringsProperties.AUDIOBEAN_MULTIPLETALKERSDESC);
      }

      // module must be set by now; the annotation is prefixed with "- " only when there is a
      // description.
      module.getApplication().setModuleDisplayAnnotation(module,
            talkerDesc == null ? null : "- " + talkerDesc);

      if (AttendeeService.isCapturingData() && (attendeeServer != null))
      {
         attendeeServer.setTitle(talkerDesc);
      }
   }

   protected void updateTelephonyUI()
   {
      // In playback the telephony panel stays hidden whatever the module says.
      if (isPlayback())
      {
         telephonyPanel.setVisible(false);
         return;
      }

      boolean enabled = module == null ? false : module.isTelephonyEnabled();
      telephonyPanel.setVisible(enabled);

      if (!enabled)
      {
         spkrLevel.setVisible(true);
         mikePanel.setVisible(true);
         return;
      }

      String sessionLabel = JinxLabelProps.get(clients, "Label.session");
      boolean isTelephoneMode = module == null ? false : module.isTelephoneMode();

      if (isTelephoneMode)
      {
         TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

         Chair chair = clients == null ? null : ChairProtocol.getChair(clients);
         String tel = null;
         String pin = null;

         // Only the chair gets the moderator number.
         if ((chair != null) && chair.isMe())
         {
            tel = telephony == null ? null : telephony.getModeratorTelephone();
            pin = telephony == null ? null : telephony.getModeratorPIN();
         }

         // A blank moderator number falls back to the participant number and PIN together, so a
         // moderator PIN is never paired with the participant number.
         if ((tel == null) || (tel.trim().length() == 0))
         {
            tel = telephony == null ? null : telephony.getParticipantTelephone();
            pin = telephony == null ? null : telephony.getParticipantPIN();
         }

         // Missing values become "" so the trims below cannot fail on null.
         if (tel == null)
         {
            tel = "";
         }

         if (pin == null)
         {
            pin = "";
         }

         tel = tel.trim();
         pin = pin.trim();

         if ("".equals(tel))
         {
            telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONEMODENOINFOMSG));
         }
         else
         {
            telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONEMODEMSG,
                  new Object[] {AudioBean.getPhoneString(tel, pin, false)}));
         }

         telephonyModeBtn.setIcon(TEL_MODE_ICON);
         telephonyModeBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEBUTTONTIP,
            new Object[] {sessionLabel}));

         // In telephone mode the local microphone and speaker controls are hidden.
         mikePanel.setVisible(false);
         spkrLevel.setVisible(false);
      }
      else
      {
         spkrLevel.setVisible(true);
         mikePanel.setVisible(true);
         telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_VOIPMODEMSG));

         boolean configured = module == null ? false : module.isTelephonyConfigured();

         if (configured)
         {
            telephonyModeBtn.setIcon(VOIP_MODE_ICON);
         }
         else
         {
            telephonyModeBtn.setIcon(VOIP_MODE_WARN_ICON);
         }

         telephonyModeBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPBUTTONTIP,
            new Object[] {sessionLabel}));
      }
   }

   /**
    * Half the peak-to-peak swing, e.g. {-100, 300, 50} gives (300 - -100)/2 = 200. Working in int
    * keeps the full short range from overflowing: 32767 and -32768 give 32767. An empty array
    * throws on samples[0].
    */
   public static int volumeLevel(short[] samples)
   {
      int maxSamp = samples[0];
      int minSamp = samples[0];

      for (int i = 1; i < samples.length; i++)
      {
         int samp = samples[i];

         if (maxSamp < samp) maxSamp = samp;
         if (minSamp > samp) minSamp = samp;
      }

      return (maxSamp-minSamp)/2;
   }

   /**
    * True if any client in our own group has a non-zero status. Clients with no recorded status
    * are ignored.
    */
   private boolean waitForClients(ClientInfo[] who)
   {
      boolean continueToMute = false;

      ClientInfo clientInfo = clients.getMyClient();
      short group = clientInfo.getGroupID();

      for (int i = 0; i < who.length; i++)
      {
         ClientInfo ci = who[i];
         Short      status = (Short)participantStatus.get(ci);

         if (ci.getGroupID() == group && status != null && status.shortValue() != 0)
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
            Debug.error(this, "onTransmit", "Cannot write to outgoing audio file:\n" + t);

            try
            {
               outgoingSaveStrm.close();
            }
            catch (Throwable t2)
            {
            }

            outgoingSaveStrm = null;
         }
      }
   }

} // end of class AudioBean
