/*
 * Runs session audio as a Swing panel built around an event-driven state machine. Microphone
 * input, transmit callbacks, channel commands, floor grants and revokes, property changes,
 * talk-button toggles and a watchdog timer each become an EV_* code for updateState. Under
 * stateLock it picks the next ST_* state, starts or stops the microphone, requests or releases the
 * floor, and has setState repaint the button on the Swing thread. A setup sequence plays a
 * prerecorded phrase, records the user and replays it. Receive backlog becomes a status broadcast
 * to the session, shown as red and yellow participant flags, which can hold the talker muted.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioCodec;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ModalDialog;
import com.dormelio.util.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Audio component for use as a Groupware module.
 */
public class AudioBean extends ApplicationBean
   implements TransmitChannelListener, ReceiveChannelListener, InputListener, LevelListener,
   InBandDataListener, PropertyChangeListener, ChannelListener, ChannelDataListener
{
   /* Events that cause state changes */
   private static final int EV_INVALID = 0;
   /**
    * Each event code is also an index into decodeEvent, so a new code must be added to that array
    * at the same position; updateState logs codes outside the array by number instead of by name.
    */
   private static final int EV_AUDIO_BEGIN = 1;
   private static final int EV_AUDIO_END = 2;
   private static final int EV_AUDIO_SAMPLES = 3;
   private static final int EV_BUTTON_PRESSED = 4;
   private static final int EV_BUTTON_RELEASED = 5;
   private static final int EV_CHANNEL_DOWN = 6;
   private static final int EV_CHANNEL_UP = 7;
   private static final int EV_FLOOR_GRANTED_ME = 8;
   private static final int EV_FLOOR_GRANTED_OTHER = 9;
   private static final int EV_FLOOR_REVOKED_ME = 10;
   private static final int EV_FLOOR_REVOKED_OTHER = 11;
   private static final int EV_SET_UP_AUDIO = 12;
   private static final int EV_TALKING_ALLOWED = 13;
   private static final int EV_TALKING_BANNED = 14;
   private static final int EV_TERMINATE_SETUP = 15;
   private static final int EV_TIMEOUT = 16;

   /**
    * Symbolic translations for the EV_* constants.
    */
   private static final String[] decodeEvent = {
      "EV_INVALID",
      "EV_AUDIO_BEGIN",
      "EV_AUDIO_END",
      "EV_AUDIO_SAMPLES",
      "EV_BUTTON_PRESSED",
      "EV_BUTTON_RELEASED",
      "EV_CHANNEL_DOWN",
      "EV_CHANNEL_UP",
      "EV_FLOOR_GRANTED_ME",
      "EV_FLOOR_GRANTED_OTHER",
      "EV_FLOOR_REVOKED_ME",
      "EV_FLOOR_REVOKED_OTHER",
      "EV_SET_UP_AUDIO",
      "EV_TALKING_ALLOWED",
      "EV_TALKING_BANNED",
      "EV_TERMINATE_SETUP",
      "EV_TIMEOUT"
   };

   /* Possible states */
   private static final int ST_INVALID = 0;
   /**
    * Each state code is also an index into decodeState; getStateName falls back to the bare number
    * for any value outside the array, so a new state must be added there at the same position.
    */
   private static final int ST_DISCONNECTED = 1;
   private static final int ST_SETUP_AWAITING_PLAY = 2;
   private static final int ST_SETUP_PLAYING = 3;
   private static final int ST_SETUP_CHECKING_PLAY = 4;
   private static final int ST_SETUP_AWAITING_RECORD = 5;
   private static final int ST_SETUP_AWAITING_MIKE = 6;
   private static final int ST_SETUP_RECORDING = 7;
   private static final int ST_SETUP_RELEASING_MIKE = 8;
   private static final int ST_SETUP_REPLAYING = 9;
   private static final int ST_SETUP_CHECKING_REPLAY = 10;
   private static final int ST_CONNECTED = 11;
   private static final int ST_LISTENING = 12;
   private static final int ST_AWAITING_FLOOR = 13;
   private static final int ST_AWAITING_MIKE = 14;
   private static final int ST_TALKING = 15;
   private static final int ST_RELEASING_MIKE = 16;
   private static final int ST_RELEASING_FLOOR = 17;

   /**
    * Symbolic translations for the ST_* constants.
    */
   private static final String[] decodeState = {
      "ST_INVALID",
      "ST_DISCONNECTED",
      "ST_SETUP_AWAITING_PLAY",
      "ST_SETUP_PLAYING",
      "ST_SETUP_CHECKING_PLAY",
      "ST_SETUP_AWAITING_RECORD",
      "ST_SETUP_AWAITING_MIKE",
      "ST_SETUP_RECORDING",
      "ST_SETUP_RELEASING_MIKE",
      "ST_SETUP_REPLAYING",
      "ST_SETUP_CHECKING_REPLAY",
      "ST_CONNECTED",
      "ST_LISTENING",
      "ST_AWAITING_FLOOR",
      "ST_AWAITING_MIKE",
      "ST_TALKING",
      "ST_RELEASING_MIKE",
      "ST_RELEASING_FLOOR"
   };

   /**
    * Client property set on the local participant while setup runs; EV_TERMINATE_SETUP resets it
    * only when awayPropertySet shows that this class was the one that set it, so a user who was
    * already away stays away.
    */
   private static final String AWAY_PROPERTY = "participant.steppedAway";

   /**
    * Used both as the enabled flag given to setButtonState and as the report flag given to
    * Debug.exception; !ENABLED in setState marks a disabled talk button.
    */
   private static final boolean ENABLED = true;

   /**
    * Time allotted to record user's mike test audio.
    */
   private static final int MAX_SETUP_RECORDING_TIME = 1000 * 10;

   /**
    * Number used to inicate no address value.
    */
   private static final short NULL_ADDRESS = -32767;

   /**
    * Selected flag for setButtonState; !PRESSED in setState shows the toggle button raised,
    * PRESSED shows it held down.
    */
   private static final boolean PRESSED = true;

   /**
    * Rate the setup play timer uses to turn elapsed milliseconds into a target sample count: 8 per
    * millisecond, so one second of playback expects 8000 samples to have been written.
    */
   private static final int SAMPS_PER_MILLI = 8;

   /**
    * Button response to Try Again.
    */
   private static final int TRY_AGAIN_OPTION = 0;

   /* Common access to language-specific resources */
   static I18n i18n = new I18n(AudioBean.classAudioBean != null ? AudioBean.classAudioBean : (classAudioBean = classForName("com.dormelio.groupware.audio.module.AudioBean")));

   /**
    * Label which specifies a button function to request the floor.
    */
   private final String GetFlrLabel = i18n.getString("AudioBean.getFlr");

   /**
    * Icon which informs the user that he/she has the floor.
    */
   private final ImageIcon OnAirIcon = i18n.getIcon("AudioBean.onTheAirIcon");

   /**
    * Icon which specifies a button function to play a test of the setup
    * phrase.
    */
   final ImageIcon PlayIcon = i18n.getIcon("AudioBean.playIcon");

   /**
    * Icon which specifies a button function to record audio for a playback
    * test.
    */
   final ImageIcon RecordIcon = i18n.getIcon("AudioBean.recordIcon");

   /**
    * Icon for talking level increase button.
    */
   private final ImageIcon IncIcon = i18n.getIcon("AudioBean.incIcon");

   /**
    * Icon for talking level decrease button.
    */
   private final ImageIcon DecIcon = i18n.getIcon("AudioBean.decIcon");

   /**
    * Label which specifies a button function to reliquish the floor.
    */
   private final String RelFlrLabel = i18n.getString("AudioBean.relFlr");

   /**
    * Label for button to specify an audio setup.
    */
   private final String SetupLabel = i18n.getString("AudioBean.setup");

   /**
    * Label which tells the user that a microphone can be turned on.
    */
   private final String StartLabel = i18n.getString("AudioBean.start");

   /**
    * Label which tells the user that a microphone can be turned off.
    */
   private final String StopLabel = i18n.getString("AudioBean.stop");

   /**
    * Tool tip for the setup button.
    */
   private final String SetupTip = i18n.getString("AudioBean.setupTip");

   /**
    * Tool tip used to suggest that a participant reques the floor to talk.
    */
   private final String TalkTip = i18n.getString("AudioBean.talkTip");

   /**
    * Tool tip to describe a button used to receive the audio floor.
    */
   private final String TalkingTip = i18n.getString("AudioBean.talkingTip");

   /**
    * Icon used to suggest that a participant reques the floor to talk.
    */
   private final ImageIcon TalkIcon = i18n.getString("AudioBean.talkIcon").equals("null") ?
      null : i18n.getIcon("AudioBean.talkIcon");

   /**
    * Label used to suggest that a participant reques the floor to talk.
    */
   private final String TalkLabel = i18n.getString("AudioBean.talk");

   /**
    * Buttons for results produced by speaker audio tests.
    */
   final String[] TryAgainOrCancel = {
      i18n.getString("AudioBean.setupDialogTryAgain"),
      i18n.getString("AudioBean.setupDialogCancel"),
   };

   /**
    * Indicate whether the channel is up.
    */
   volatile boolean connected = false;

   /**
    * Message number used for debugging.
    */
   private volatile int msgNumber = 1;

   /**
    * Indicates whether the mike release timed out.
    */
   private volatile boolean timedOutReleasingMike = false;

   /**
    * Indicates whether the mike request timed out.
    */
   private volatile boolean timedOutRequestingMike = false;

   /**
    * Remote audio or test audio.
    */
   LinkedList audioQueue = new LinkedList();

   /**
    * Indicates whether the away property was set.
    */
   boolean awayPropertySet = false;

   /**
    * The change listeners.
    */
   private ArrayList changeListeners = new ArrayList();

   /**
    * <tt>true</tt> to indicate that this is the first sample packet in a
    * series.
    */
   private boolean first = false;

   /**
    * <tt>true</tt> if we are holding the audio floor.
    */
   private boolean haveTheFloor = false;

   /**
    * Audio hardware object.
    */
   HDAudio hdAudio = null;

   /**
    * Do not do anything when the watchdog timer next goes off.
    */
   boolean ignoreTimeOut = false;

   /**
    * Controls the gain of the capture device.
    */
   JSlider micLevel = new JSlider();

   /**
    * Microphone VU meter.
    */
   VUMeter micVU = new VUMeter();

   /**
    * Set to <tt>true</tt> when the user is muted.
    */
   private boolean mute = false;

   /**
    * True when muting for free for all setup.
    */
   boolean muteForSetup = false;

   /**
    * Records output when debugging.
    */
   private BufferedOutputStream outgoingSaveStrm = null;

   /**
    * First sample packet of a series, held back until the next packet
    * arrives.
    */
   private SampleDataEvent pending = null;

   /**
    * Determines if an audio presentation has finished in state
    * ST_SETUP_PLAYING.
    */
   boolean playComplete = true;

   /**
    * Count of samples played.
    */
   int playSampleCnt = 0;

   /**
    * Time at which presentation of audio begins.
    */
   long playStartTime = 0;

   /**
    * Generates timer tasks to trigger audio presentations.
    */
   LightweightTimer playTimer = null;

   /**
    * Re-runs evaluateSpeakerStatus every 500 ms while any receive backlog remains; created lazily
    * on the first evaluation and cancelled once the backlog reaches zero.
    */
   private LightweightTimer statusIndicatorTimer = null;

   /**
    * Created on the first push-to-talk event that leaves another client holding the floor; each
    * run re-evaluates speaker status and re-arms itself, so status keeps updating every
    * yellowBacklogLimit ms even when no packets arrive.
    */
   private LightweightTimer audioPlayingWatchdog = null;

   /**
    * Remote audio receive channel.
    */
   private ReceiveChannel recv = null;

   /**
    * Indicates whether a button's selection is being set programmatically.
    */
   boolean settingButtonState = false;

   /**
    * Lazily created pre-recorded setup audio.
    */
   private LinkedList setupAudio = null;

   /**
    * Controls the magnitude (gain) of the audio being played by the computer's
    * speaker(s).
    */
   JSlider spkrLevel = new JSlider();

   /**
    * Speaker VU meter.
    */
   OutputVUMeter spkrVU = new OutputVUMeter();

   /**
    * Current state.
    */
   private int state = ST_DISCONNECTED;

   /**
    * Lock on which state changes are synchronized.
    */
   Object stateLock = new Object();

   /**
    * User interface button used to request the floor and to reliquish it.
    */
   JToggleButton talkBtn = new JToggleButton();

   /**
    * Shown in place of talkBtn while talk is muted by setTalkMuted; a click goes through
    * talkHotKey, which clicks the hidden talkBtn.
    */
   private JButton mutedButton = new JButton();

   /**
    * Address of the talker.
    */
   short talkerAddr = NULL_ADDRESS;

   /**
    * Indicates whether talking is permitted.
    */
   private boolean talkingAllowed = false;

   /**
    * Delay, in milliseconds, after which many state transitions are forced
    * (due to the expectation that certain time-expecting events will not be
    * received.
    */
   private int watchdogPeriod = 5000;

   /**
    * Controls the delay until a timeout takes place.
    */
   private LightweightTimer watchdogTimer = null;

   /**
    * Transmits local audio data.
    */
   private TransmitChannel xmit = null;

   /**
    * Computes the transmit VU level.
    */
   private LevelManager xmitLevel = new LevelManager();

   /**
    * Chair-only volume buttons that ask the current talker to raise or lower microphone gain; both
    * stay disabled from the moment a request is sent until the matching acknowledgement arrives.
    */
   JButton incBtn = new JButton();
   JButton decBtn = new JButton();
   /**
    * Holds the two volume buttons; checkVolVisible shows it only while this client is chair and
    * the state is ST_LISTENING.
    */
   private JPanel volPanel = new JPanel();

   /** Client to be asked to ajust the volume. */
   short volAckPending = NULL_ADDRESS;

   /**
    * Used in this class only to render floor commands and messages as text for debug output.
    */
   private AudioProtocol protocol = new AudioProtocol();

   /**
    * Our current Red and Yellow status
    */
   private int speakerStatus = 0;

   /**
    * Tracks whether statusIndicatorTimer is scheduled, so evaluateSpeakerStatus schedules it once
    * per backlog period instead of on every received packet.
    */
   private boolean statusIndicatorTimerRunning = false;

   /**
    * Submenu holding the two wait-for-listeners items; enableItems adds it to the application
    * interface only while this client holds the floor and removes it otherwise.
    */
   private JMenu participantMenuItem = new JMenu();
   private JMenuItem waitForListeners = new JMenuItem();
   private JMenuItem waitForSelectedListeners = new JMenuItem();
   private ParticipantSelector selector = null;
   private AudioModule module = null;
   /**
    * One action listener shared by both menu items; it remembers which item was chosen, so later
    * status updates re-check the same set of listeners.
    */
   private WaitForListeners waitForListenersListener = new WaitForListeners();
   /**
    * While true the talk button is hidden and outgoing samples are dropped in ST_TALKING and
    * ST_RELEASING_MIKE, even though the floor is still held.
    */
   private boolean talkMuted = false;
   /**
    * Last status value seen for each participant, keyed by ClientInfo; waitForClients treats any
    * non-zero entry as a listener still catching up, and onRemoveClient drops the entry of a
    * departing client.
    */
   private HashMap participantStatus = new HashMap();
   /**
    * Cached copy of whether the state is one of the ST_SETUP_* states, refreshed after every
    * updateState so that enableItems runs only when the value flips.
    */
   private boolean setupMode = false;

   /** backlog when audio changes from Grn to Yel */
   private long yellowBacklogLimit = 3000;

   /** backlog when audio changes from Yel to Red */
   private long redBacklogLimit = 8000;

   /* Used by i18n */
   static Class classAudioBean;

   /**************************************************************************
    * Create an AudioBean object and initialize the audio VU meters.
    */
   public AudioBean()
   {
      // The watchdog feeds EV_TIMEOUT into the state machine; startWatchdog arms it before each
      // floor or mike request and quenchWatchdog disarms it once the awaited answer arrives.
      watchdogTimer = new LightweightTimer(
         new Runnable()
         {
            public void run()
            {
               updateState(EV_TIMEOUT, null);
            }
         });

      try
      {
         // A failure while building the UI is logged and construction still completes, with
         // whatever components were already configured.
         jbInit();
      }
      catch (Exception ex)
      {
         Debug.exception(this, "AudioBean", ex, ENABLED);
      }
   }

   /**************************************************************************
    * Adds a listener.
    *
    * @param <i>lst</i> the listener.
    */
   public void addChangeListener(
      ChangeListener lst)
   {
      Debug.lockEnter(this, "addChangeListener", "changeListeners", changeListeners);

      synchronized (changeListeners)
      {
         // Duplicates are ignored, so a listener added twice is notified once per change and is
         // removed by a single removeChangeListener call.
         if (!changeListeners.contains(lst))
            changeListeners.add(lst);
      }

      Debug.lockLeave(this, "addChangeListener", "changeListeners", changeListeners);
   }//end addChangeListener()

   /**************************************************************************
    * Performs the audio initialization.
    *
    * @exception  InstantiationException  if the HDAudio object cannot be
    * created.
    */
   void audioInit()
      throws InstantiationException
   {
      // register all known codecs

      registerCodec("com.dormelio.groupware.audio.module.ecelp.ECELPCodec", "Dormelio CELP");

      // check if we have a codec

      if (SampleDataEvent.getTransmitCodec() == null)
      {
         // A missing transmit codec is reported to the user but does not stop initialization; the
         // hardware is still opened below.
         Debug.error(this, "audioInit", "No transmit codec found.");

         ModalDialog.showMessageDialog(
            this, i18n.getString("AudioBean.noCodecMsg"),
            i18n.getString("AudioBean.codecTitle"), 0);
      }

      // open the main audio channel

      hdAudio = HDAudio.getInstance(getAppFrame());

      // Without audio hardware the user may continue or quit: any answer other than 0 from the
      // confirm dialog exits with status 2. Continuing leaves the talk button and both sliders
      // disabled at zero and returns before any input listener is registered.
      if (hdAudio == null)
      {
         if (ModalDialog.showConfirmDialog(
             this, i18n.getString("AudioBean.noAudioMsg"),
             i18n.getString("AudioSystem.errorTitle"), 0, 0) != 0)
            System.exit(2);

         talkBtn.setEnabled(false);
         micLevel.setEnabled(false);
         micLevel.setValue(0);
         spkrLevel.setEnabled(false);
         spkrLevel.setValue(0);

         return;
      }
      else
         setState(ST_DISCONNECTED);

      // listen for microphone input

      try
      {
         // Registers this bean for microphone events, which arrive in onInput; if registration
         // fails, initialization stops here and the level sliders keep their constructed defaults.
         hdAudio.addInputListener(this);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "audioInit", ex, true);
         return;
      }

      // Monitor changes to the set of audio sources.

      hdAudio.addChangeListener(new ChangeListener()
         {
            public void stateChanged(
               ChangeEvent event)
            {
               // Changes in the hardware's set of audio sources are passed on to this bean's own
               // change listeners through fireChangeEvent.
               fireChangeEvent();
            }
         });

      int gain = 0;

      try
      {
         gain = hdAudio.getMikeGain();

         // A negative gain means the hardware offers no gain control, so the slider is disabled;
         // savePersistentProperties and restorePersistentProperties then skip it because they test
         // isEnabled. An exception from the query leaves the slider unchanged.
         if (gain < 0)
         {
            micLevel.setValue(0);
            micLevel.setEnabled(false);
         }
         else
            micLevel.setValue(gain);
      }
      catch (Exception e)
      {
      }

      int vol = 0;

      try
      {
         vol = hdAudio.getSpkrVolume();

         // Same rule as for gain: a negative volume disables the speaker slider, a non-negative
         // one is shown on it, and an exception leaves it as it was.
         if (vol < 0)
         {
            spkrLevel.setValue(0);
            spkrLevel.setEnabled(false);
         }
         else
            spkrLevel.setValue(hdAudio.getSpkrVolume());
      }
      catch (Exception e)
      {
      }
   }//end audioInit()

   /**
    * Called to indicate a change of channel state.  The change in state is
    * interpreted as a state transition, potentially one that will result in
    * a change of audio state.
    *
    * @param  event        encapsulates a change of channel state.
    */
   public void channelStateChanged(
      ChannelEvent event)
   {
      // Channel state 1 becomes EV_CHANNEL_UP and 2 becomes EV_CHANNEL_DOWN; any other value is
      // logged and no state change happens.
      switch (event.getState())
      {
         case 1:
            updateState(EV_CHANNEL_UP, null);
            break;

         case 2:
            updateState(EV_CHANNEL_DOWN, null);
            break;

         default:
            {
               String msg =
                  "Invalid channel state: " + event.getState();

               Debug.exception(this, "channelStateChanged",
                  new RuntimeException(msg), false);
            }

            break;
      }
   }//end channelStateChanged()

   /**************************************************************************
    * Terminates this component and releases its resources.
    */
   public void close()
   {
      if (hdAudio != null)
         hdAudio.close();
      // The speaker VU meter's timer is cancelled even when no hardware was ever opened.
      spkrVU.timer.cancel();
   }//end close()

   /**************************************************************************
    * Notifies all registered listeners of a change of state.
    */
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
               Debug.exception(this, "fireChangeEvent", ex, ENABLED);
            }
         }
      }

      Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
   }//end fireChangeEvent()

   /**
    * Causes a channel data command to be fired.
    *
    * @param  data  the sample data.
    * @param  fmt   the format of the sample data.
    */
   protected void fireChannelData(
      byte[] data,
      byte fmt)
   {
      // Do nothing if not connected
      if (!connected) return;

      // The target address depends only on whether echo debugging is on; the two negative values
      // are passed through to the event unchanged.
      short target;

      if (AudioDebug.ECHO.isEnabled())
         target = -3;
      else
         target = -4;

      // Data commands start at 64.
      fmt += 64;

      // The format byte has already been offset by 64, so format 1 goes out as command 65;
      // onChannelData depends on this split and lets commands below 64 through even while muted.
      // Nothing is sent while the channel is down.
      ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, (byte)fmt, data);

      fireChannelData(event);
   }//end fireChannelData()

   /**
    * Causes a channel data command to be fired.
    *
    * @param  op  the command.
    */
   protected void fireChannelData(
      byte op)
   {
      // Do nothing if not connected
      if (!connected) return;

      // Commands sent this way carry no payload and go to address 0; only ops 1 and 2, which the
      // floor methods log as press and release, are traced under floor debugging.
      ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short)0, op);

      // Floor press or release
      if (AudioDebug.FLOOR.show() &&
         ((op == 1) || (op == 2)))
      {
         Debug.message(this, "fireChannelData", protocol.commandToString(op));
      }

      fireChannelData(event);
   }//end fireChannelData()

   /**
    * Causes a channel data command to be fired.
    *
    * @param  op  the command.
    * @param  nBytes the number of bytes to be read by the recepient.
    */
   protected void fireChannelData(
      byte op,
      int nBytes)
   {
      // Do nothing if not connected
      if (!connected) return;

      // Same echo-dependent choice of target as the sample-data overload, using its own pair of
      // values.
      short target;

      if (AudioDebug.ECHO.isEnabled())
         target = -1;
      else
         target = -2;

      ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, op);

      try
      {
         // The payload is the byte count written as a 4-byte int; if writing fails, the error is
         // logged and the event is not sent.
         DataOutputStream str = event.write();

         str.writeInt(nBytes);
         str.close();

         fireChannelData(event);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "fireChannelData", ex, ENABLED);
      }
   }//end fireChannelData()

   /**
    * Returns the mike boost setting.
    *
    * @return  <i>true</i> if the setting is boosted.
    */
   public boolean getMikeBoost()
   {
      if (hdAudio == null) return false;

      // The hardware reports boost as a number: positive means on, zero off and negative
      // unsupported (see hasMikeBoost), so an unsupported boost reads as off here.
      return (hdAudio.getMikeBoost() > 0);
   }//end getMikeBoost()

   /**
    * Returns the name of the requested state.
    *
    * @param  state        a value from one of the ST_* constants.
    *
    * @return the corresponding state name.
    */
   private String getStateName(
      int state)
   {
      // A state outside the table, such as -1, is rendered as State #-1 instead of causing an
      // index error.
      return (state >= 0 && state < decodeState.length)
         ? decodeState[state] : "State #" + state;
   }//end getStateName()

   /**
    * Indicates whether mike boost is available.
    *
    * @return  <i>true</i> if boost is supported.
    */
   public boolean hasMikeBoost()
   {
      if (hdAudio == null) return false;

      // Zero counts as supported because it is a valid off setting; only a negative value means no
      // boost control.
      return (hdAudio.getMikeBoost() >= 0);
   }//end hasMikeBoost()

   /**
    * Indicates whether the current state is mute.
    *
    * @return  <i>true</i> if sound is being muted.
    */
   public boolean isMuted()
   {
      return mute;
   }//end isMuted()

   /**
    * Reports whether source selection is supported.
    *
    * @return  <i>true</i> if the audio system lets us choose input source
    * lines for receipt of sound.
    */
   public boolean isSourceSelectionSupported()
   {
      if (hdAudio == null) return false;

      return (hdAudio.isSourceSelectionSupported());
   }//end isSourceSelectionSupported()

   /**************************************************************************
    * GUI initialization.
    *
    * @exception  Exception  if the UI cannot be created.
    */
   private void jbInit()
      throws Exception
   {
      //--------------------
      // INITIALIZE LAYOUTS
      //--------------------

      JPanel audioControls = new JPanel();

      BorderLayout beanLayout = new BorderLayout();
      BorderLayout talkLayout = new BorderLayout();
      GridLayout controlLayout = new GridLayout();
      GridLayout volLayout = new GridLayout();
      GridLayout micLayout = new GridLayout();
      JPanel micPanel = new JPanel();
      GridLayout spkrLayout = new GridLayout();
      JPanel spkrPanel = new JPanel();
      JPanel talkPanel = new JPanel();

      //---------------------
      // INITIALIZE ELEMENTS
      //---------------------

      TitledBorder micBorder = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153), 1),
         i18n.getString("AudioBean.micBorder"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
         new Font("Dialog", Font.BOLD, 11));
      TitledBorder spkrBorder = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153), 1),
         i18n.getString("AudioBean.speakerBorder"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
         new Font("Dialog", Font.BOLD, 11));
      Border vuBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
         SystemColor.controlHighlight, SystemColor.controlLtHighlight,
         SystemColor.controlDkShadow, SystemColor.controlShadow);

      // Starts disabled with the setup label; it becomes usable once setState runs for
      // ST_DISCONNECTED, which enables it unless the client is a playback client.
      talkBtn.setMargin(new Insets(0, 0, 0, 0));
      talkBtn.setPreferredSize(new Dimension(55, 55));
      talkBtn.setEnabled(false);
      talkBtn.setText(SetupLabel);
      talkBtn.setHorizontalTextPosition(SwingConstants.CENTER);
      talkBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
      talkBtn.setToolTipText(i18n.getString("AudioBean.talkTip"));

      // Each user toggle becomes a press or release event for the state machine; only the new
      // selection is passed along, so clicking an already selected button yields
      // EV_BUTTON_RELEASED.
      talkBtn.addItemListener(new ItemListener()
      {
         public void itemStateChanged(
            ItemEvent e)
         {
            // Ignore selection changes made by setButtonState().
            if (settingButtonState)
               return;

            if (e.getStateChange() == ItemEvent.SELECTED)
               updateState(EV_BUTTON_PRESSED, e);
            else
               updateState(EV_BUTTON_RELEASED, e);
         }//end itemStateChanged()
      });
      mutedButton.setIcon(i18n.getIcon("AudioBean.mutedIcon"));
      mutedButton.setMargin(new Insets(0, 0, 0, 0));
      mutedButton.setPreferredSize(new Dimension(55, 55));
      mutedButton.setVisible(false);
      // Clicking the muted indicator clicks the hidden talk button through talkHotKey, so the user
      // can still toggle talking while muted.
      mutedButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            talkHotKey();
         }
      });

      //----------------------
      // ORGANIZE THE ELEMENTS
      //----------------------

      setLayout(beanLayout);
      // Height is fixed at 58 pixels in every size hint while the maximum width is effectively
      // unbounded.
      setMaximumSize(new Dimension(10000000, 58));
      setMinimumSize(new Dimension(225, 58));
      setPreferredSize(new Dimension(225, 58));

      micLevel.setToolTipText(i18n.getString("AudioBean.micLevelTip"));

      // Each microphone slider move is pushed straight to the hardware by micLevel_stateChanged,
      // including moves made by code.
      micLevel.addChangeListener(
         new javax.swing.event.ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               micLevel_stateChanged(e);
            }
         });

      audioControls.setLayout(controlLayout);

      spkrLevel.setToolTipText(i18n.getString("AudioBean.spkrLevelTip"));

      // Each speaker slider move is pushed straight to the hardware by spkrLevel_stateChanged.
      spkrLevel.addChangeListener(
         new javax.swing.event.ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               spkrLevel_stateChanged(e);
            }
         });

      micPanel.setBorder(micBorder);
      micPanel.setLayout(micLayout);

      spkrPanel.setBorder(spkrBorder);
      spkrPanel.setLayout(spkrLayout);

      micVU.setBorder(vuBorder);
      micVU.setRange(32768);

      spkrVU.setBorder(vuBorder);
      spkrVU.setRange(32768);

      volLayout.setColumns(1);
      volLayout.setRows(3);

      talkPanel.setLayout(talkLayout);
      volPanel.setLayout(volLayout);

      micLayout.setColumns(1);
      micLayout.setRows(2);

      incBtn.setIcon(IncIcon);
      incBtn.setMargin(new Insets(0, 0, 0, 0));
      incBtn.setToolTipText(i18n.getString("AudioBean.incTip"));

      // The increase button sends command 17 and the decrease button command 18 to the current
      // talker; on the receiving side outOfBandData turns these into gain changes.
      incBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               sendAdjustVolume((byte)17);
            }//end actionPerformed()
         });

      decBtn.setIcon(DecIcon);
      decBtn.setMargin(new Insets(0, 0, 0, 0));
      decBtn.setToolTipText(i18n.getString("AudioBean.decTip"));

      decBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               sendAdjustVolume((byte)18);
            }//end actionPerformed()
         });

      spkrLayout.setColumns(1);
      spkrLayout.setRows(2);

      JPanel talkButtonPanel = new JPanel();
      talkButtonPanel.add(talkBtn, null);
      talkButtonPanel.add(mutedButton, null);

      talkPanel.add(talkButtonPanel, BorderLayout.CENTER);
      talkPanel.add(volPanel, BorderLayout.EAST);

      //---------------------------
      // SPECIALIZED INITIALIZATION
      //---------------------------
      volPanel.setLayout(new GridBagLayout());
      volPanel.add(incBtn, new GridBagConstraint(0, 0, 1, 1, 0.0, 1.0,
         GridBagConstraints.NORTH, GridBagConstraints.NONE,
         new Insets(5, 0, 0, 1), 0, 0));
      volPanel.add(decBtn, new GridBagConstraint(0, 1, 1, 1, 0.0, 1.0,
         GridBagConstraints.SOUTH, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 1), 0, 0));

      add(audioControls, BorderLayout.CENTER);
      audioControls.add(micPanel, null);
      micPanel.add(micLevel, null);
      micPanel.add(micVU, null);
      audioControls.add(spkrPanel, null);
      spkrPanel.add(spkrLevel, null);
      spkrPanel.add(spkrVU, null);
      add(talkPanel, BorderLayout.WEST);

      // The volume panel starts hidden; setState and the chair property listener show it through
      // checkVolVisible when appropriate.
      volPanel.setVisible(false);
      // Levels computed from outgoing samples come back through onLevelChanged, which drives the
      // microphone VU meter on the Swing thread.
      xmitLevel.addLevelListener(this);
   }//end jbInit()

   /**
    * Ensures that the setup audio is loaded and queued for playing.
    */
   final void loadSetupAudio()
   {
      // The prerecorded phrase is loaded and split only once, then reused; if loading fails the
      // list stays empty, so later calls queue nothing and playback ends on its first timer tick.
      if (setupAudio == null)
      {
         setupAudio = new LinkedList();

         try
         {
            byte[] audio =
               (new Resource(this, i18n.getString("AudioBean.setupAudio"))).load();

            if (audio == null)
               throw new RuntimeException("Cannot find setup prerecorded audio");

            // Cuts the resource into 180-byte pieces with a shorter last piece: 500 bytes become
            // pieces of 180, 180 and 140, each wrapped as a sample event with operation 1.
            for (int i = 0; i < audio.length; i += 180)
            {
               int pieceSize = audio.length - i;

               if (pieceSize > 180)
                  pieceSize = 180;

               byte[] piece = new byte[pieceSize];

               System.arraycopy(audio, i, piece, 0, pieceSize);

               SampleDataEvent sde =
                  new SampleDataEvent(this, piece, pieceSize, (byte)1);

               setupAudio.addLast(sde);
            }
         }
         catch (Throwable t)
         {
            Debug.exception(this, "loadSetupAudio", t, false);
         }
      }

      // Copy the setup audio into the play queue one element at a time.

      audioQueue.clear();

      // Elements are copied into the play queue one by one, so consuming the queue during playback
      // leaves setupAudio intact for the next setup run.
      for (Iterator iterator = setupAudio.iterator(); iterator.hasNext();)
         audioQueue.addLast(iterator.next());
   }//end loadSetupAudio()

   /**
    * Handles the state change of the microphone level toggle.
    *
    * @param  e            the state-change event
    */
   public void micLevel_stateChanged(
      ChangeEvent e)
   {
      if (AudioDebug.GAIN.show())
      {
         Debug.message(this, "run",
            "Mic slider set to: " + micLevel.getValue() + "%");
      }

      // Also reached when AdjustVolumeUI or restorePersistentProperties move the slider, so remote
      // adjustments and restored levels reach the hardware by this same path.
      if (hdAudio != null)
         hdAudio.setMikeGain(micLevel.getValue());
   }//end micLevel_stateChanged()

   /**************************************************************************
    * Clears the status indicators and the playing watchdog when this client
    * is added.
    *
    * @param  event        encapsulates information about a change in
    * membership (addition).
    */
   public void onAddClient(
      ClientEvent event)
   {
      if (event.isMe())
      {
         // When this client itself is added, any red or yellow indicators and any running playing
         // watchdog are cleared.
         clearStatusIndicators();
         cancelAudioPlayingWatchdog();
      }
   }//end onAddClient()

   /**
    * Responds to command information.
    *
    * @param  event        describes the command data.
    */
   public void onChannelData(
      ChannelDataEvent event)
   {
      // Until EV_CHANNEL_UP creates the receive channel, every incoming command is dropped,
      // including volume requests.
      if (recv == null) return;

      // Commands that are not in-band go to outOfBandData directly; in-band ones go to the receive
      // channel, whose listeners are this bean. While muted by the user or by setup, only commands
      // below 64 are passed on, so control messages keep flowing while sample data (64 and up) is
      // dropped.
      if (!AudioProtocol.isInBand(event.getCommand()))
         outOfBandData(event);
      else if (!mute && !muteForSetup)
      {
         if (AudioDebug.FLOOR.show())
         {
            byte cmd = event.getCommand();

            // Floor grant or revoke
            if ((cmd == 3) ||
               (cmd == 4))
            {
               // For floor grant and revoke commands the payload is opened once solely to log it
               // under floor debugging.
               DataInputStream str = event.read();

               Debug.message(this, "onChannelData", protocol.messageToString(cmd, str));

               try
               {
                  str.close();
               }
               catch (IOException e)
               {
               }
            }
         }

         recv.receive(event);
      }
      else if (event.getCommand() < 64)
         recv.receive(event);
   }//end onChannelData()

   /**************************************************************************
    * Receives data destined for out-of-band processing.
    *
    * @param  e      the event to process.
    */
   public void outOfBandData(
      ChannelDataEvent e)
   {
      // Commands 17 and 18 from a sender scale the local microphone gain by 1.1 or 0.9 through
      // adjustVolume; any other out-of-band command is ignored.
      switch (e.getCommand())
      {
         case 17:
            adjustVolume(e.getSourceAddress(), ADJUST_UP);
            break;

         case 18:
            adjustVolume(e.getSourceAddress(), ADJUST_DOWN);
            break;

         default:
            break;
      }
   }//end outOfBandData()

   /**************************************************************************
    * Processes an inbound communication packet.
    *
    * @param  e            describes the inbound data.
    */
   public void inBandData(
      ChannelDataEvent e)
   {
      // Every in-band command is disposed after its case runs, including commands with no case.
      switch (e.getCommand())
      {
         case 3:
         case 4:

            try
            {
               // Commands 3 and 4 carry the floor holder's address as a short; 3 marks a grant and
               // 4 a revoke, and both are routed through onPushToTalk.
               DataInputStream str = e.read();
               short addr = str.readShort();
               onPushToTalk(
                  new PTTEvent(this, addr, (e.getCommand() == 3)));

               str.close();
            }
            catch (Exception ex)
            {
               Debug.exception(this, "doProcess", ex, ENABLED);
            }

            break;

         case 5:
            try
            {
               DataInputStream str = e.read();

               // Command 5 carries a count followed by that many address and status pairs, the
               // layout sendStatus writes with a count of 1. An address of -1 clears every
               // client's indicators; addresses with no known client are skipped.
               short count = str.readShort();

               for (short i = 0; i < count; i++)
               {
                  short address = str.readShort();
                  byte  status  = str.readByte();
                  if (address == -1)
                  {
                     clearStatusIndicators();
                  }
                  else
                  {
                     ClientInfo ci = clients.get(address);

                     if (ci != null)
                     {
                        showStatus(ci, status);
                     }
                  }
               }
               str.close();
            }
            catch (Throwable t)
            {
               Debug.exception(this, "inBandData", t, true, "Receiving Status Changed");
            }
            break;
         // Command 7 is answered at once with payload-free command 6 sent to address 0.
         case 7:
            fireChannelData((byte)6);
            break;

         case 16:
            // Command 16 is the acknowledgement adjustVolume returns; its sender is checked
            // against volAckPending on the Swing thread.
            processVolAck(e.getSourceAddress());
            break;

         default:
            break;
      }

      e.dispose();
   }//end inBandData()

   /**************************************************************************
    * Passes microphone input to the transmit channel, or to the state
    * machine when there is none.
    *
    * @param  event        encapsulates the audio samples.
    */
   public void onInput(
      SampleDataEvent event)
   {
      // With a transmit channel present, samples go there and reach the state machine later
      // through its listener, onTransmit; the lock covers only the check and the hand-off.
      Debug.lockEnter(this, "onInput", "stateLock", stateLock);

      try
      {
         synchronized (stateLock)
         {
            if (xmit != null)
            {
               xmit.transmit(event);
               return;
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "onInput", "stateLock", stateLock);
      }

      // Without a transmit channel, operations 2, 1 and 3 are mapped straight to begin, samples
      // and end, which is how setup can record while disconnected.
      switch (event.getOperation())
      {
         case 3:
            updateState(EV_AUDIO_END, event);
            break;

         case 2:
            updateState(EV_AUDIO_BEGIN, event);
            break;

         case 1:
            updateState(EV_AUDIO_SAMPLES, event);
            break;

         default:
            {
               String msg =
                  "Invalid operation code: " + event.getOperation();

               Debug.exception(this, "onInput",
                  new RuntimeException(msg), false);
            }

            break;
      }
   }//end onInput()

   /**************************************************************************
    * Processes a level change event.
    *
    * @param  event        the event to process.
    */
   public void onLevelChanged(
      LevelEvent event)
   {
      // Level events may come from any thread; the VU meter is updated with the peak value on the
      // Swing thread.
      Debug.swingInvokeLater(
         new LevelChangedUI(event.getPeak()));
   }//end onLevelChanged()

   /**************************************************************************
    * Processes information about a change of floor ownership.
    *
    * @param  event        describes the change.
    */
   public void onPushToTalk(
      PTTEvent event)
   {
      // ClientInfo objects are compared by identity with the local client; a grant to me, a revoke
      // of me, a grant to another and a revoke of another become four distinct events.
      ClientInfo ci = clients.get(event.getAddress());
      ClientInfo me = clients.getMyClient();

      if (AudioDebug.GENERAL.show())
         Debug.message(this, "onPushToTalk", event.toString());

      if (ci == me && event.isGranted())
         updateState(EV_FLOOR_GRANTED_ME, event);
      else if (ci == me)
      {
         updateState(EV_FLOOR_REVOKED_ME, event);
         // After losing the floor, indicators are cleared unless this client is chair or still
         // holds the floor.
         if (!ChairProtocol.getChair(clients).isMe() && !haveTheFloor)
            clearStatusIndicators();
      }
      else if (event.isGranted())
         updateState(EV_FLOOR_GRANTED_OTHER, event);
      else
         updateState(EV_FLOOR_REVOKED_OTHER, event);

      // Checked after the state machine has updated talkerAddr: while another client talks, the
      // playing watchdog re-evaluates status every yellowBacklogLimit ms (3000 by default);
      // otherwise it is cancelled.
      if (talkerAddr != NULL_ADDRESS && talkerAddr != me.getAddress())
      {
         //someone else has the floor
         if (audioPlayingWatchdog == null)
            audioPlayingWatchdog = new LightweightTimer(new Runnable() {
               public void run()
               {
                  //setup the red and yellow buttons correctly
                  evaluateSpeakerStatus();

                  //set up the next callback.
                  startAudioPlayingWatchdog();
               }
            });
         startAudioPlayingWatchdog();
      }
      else
         cancelAudioPlayingWatchdog();
   }//end onPushToTalk()


   private void cancelAudioPlayingWatchdog()
   {
      // Does nothing when the timer was never created or is not scheduled.
      if ((audioPlayingWatchdog != null) && audioPlayingWatchdog.isScheduled())
         audioPlayingWatchdog.cancel();
   }//end cancelAudioPlayingWatchdog()


   private void startAudioPlayingWatchdog()
   {
      // Schedules only an idle timer; a running one keeps its old period until
      // restartAudioPlayingWatchdog is called.
      if ((audioPlayingWatchdog != null) && !audioPlayingWatchdog.isScheduled())
         audioPlayingWatchdog.scheduleEvery(yellowBacklogLimit);
   }//end startAudioPlayingWatchdog()


   private void restartAudioPlayingWatchdog()
   {
      // Restarts only a running timer, so a changed yellowBacklogLimit takes effect at once while
      // an idle timer stays idle.
      if ((audioPlayingWatchdog != null) && audioPlayingWatchdog.isScheduled())
      {
         cancelAudioPlayingWatchdog();
         startAudioPlayingWatchdog();
      }
   }//end restartAudioPlayingWatchdog()


   /***************************************************************************
    * Invoked when audio is received.
    *
    * @param event the audio event
    */
   public void onReceive(
      SampleDataEvent event)
   {
      // Only sample packets (operation 1) are played; each updates the speaker VU meter, goes to
      // the hardware and then triggers a fresh backlog check.
      if (event.getOperation() == 1 && hdAudio != null)
      {
         spkrVU.addSamples(event.getSamples());
         hdAudio.write(event);

         evaluateSpeakerStatus();
      }
   }//end onReceive()


   final synchronized void evaluateSpeakerStatus()
   {
      boolean startTimer = true;
      // Backlog is the hardware's queued milliseconds plus 240 ms for each packet still in the
      // receive channel: 1000 ms queued and 10 packets give 3400 ms.
      int millis = hdAudio.getSpeakerBacklogMillis();
      int packets = 0;

      if (recv != null)
         packets = recv.getQueuedPackets();
      millis += (packets * 240);

      if (statusIndicatorTimer == null)
      {
         statusIndicatorTimer = new LightweightTimer(new Runnable()
         {
            public void run()
            {
               evaluateSpeakerStatus();
            }
         });
      }

      // Backlog maps to status: above redBacklogLimit (8000 by default) 4, above
      // yellowBacklogLimit (3000) 2, any positive backlog up to yellow 1, and 0 when empty. With
      // the defaults, 3400 ms gives 2.
      if (millis > yellowBacklogLimit)
      {
         if (millis > redBacklogLimit)
            sendStatus(4, millis);
         else
            sendStatus(2, millis);
      }
      else if (millis == 0)
      {
         // An empty backlog stops the periodic re-check; the next received packet starts it again.
         sendStatus(0, millis);

         if (statusIndicatorTimer != null)
         {
            statusIndicatorTimer.cancel();
            startTimer = false;
            statusIndicatorTimerRunning = false;
         }
      }
      else
         sendStatus(1, millis);

      // The 500 ms re-check keeps running while any backlog remains, so the status can fall back
      // without new packets arriving.
      if (startTimer && !statusIndicatorTimerRunning)
      {
         statusIndicatorTimer.scheduleEvery(1000 / 2);
         statusIndicatorTimerRunning = true;
      }
   }//end evaluateSpeakerStatus()


   private void sendStatus(int status, int millis)
   {
      ChannelDataEvent cde = null;
      // Only changes are broadcast: a repeated status returns before any packet is built, and
      // speakerStatus is updated before sending, so a failed send is not retried until the status
      // changes again.
      if (status == speakerStatus) return;

      speakerStatus = status;
      try
      {
         // Writes the layout that inBandData reads for command 5: count 1, this client's address,
         // then the status byte, sent to address 0.
         cde = ChannelDataEvent.getInstance(this,
            (short)0, (byte)5);
         DataOutputStream ostr = cde.write();
         ostr.writeShort(1);
         ostr.writeShort(clients.getMyAddress());
         ostr.writeByte(status);
         ostr.close();
         fireChannelData(cde);
      }
      catch (IOException ioe)
      {
         Debug.exception(this, "setStatus to server", ioe, true);
      }
   }//end sendStatus


   private void showMyStatus(int status)
   {
      // Applies a status to the local client's own flags and entry.
      showStatus(clients.getMyClient(), status);
   }


   private void showStatus(ClientInfo ci, int status)
   {
      try
      {
         // Bit 4 sets the red flag and bit 2 the yellow flag, so status 4 shows red only, 2 yellow
         // only, and 1 or 0 neither; any error while setting properties or re-checking is
         // swallowed.
         ci.setProperty("audioRedStatus", (status & 4) != 0);
         ci.setProperty("audioYellowStatus", (status & 2) != 0);
         // Every status, including 1 and 0, is recorded, and while talk is muted each update
         // re-checks whether the awaited listeners have caught up.
         participantStatus.put(ci, new Short((short)status));
         if (talkMuted && (waitForListenersListener != null))
            waitForListenersListener.checkListeners();
      }
      catch (Throwable t)
      {
      }
   }//end showStatus()


   /**************************************************************************
    * Clears volume acknowledgements and status for a removed client.
    *
    * @param  event        encapsulates information about a change in
    * membership (removal).
    */
   public void onRemoveClient(
      ClientEvent event)
   {
      // A departing client may be the one whose volume acknowledgement is pending; treating its
      // removal as an acknowledgement re-enables the volume buttons.
      processVolAck(event.getAddress());

      if (event.isMe())
      {
         clearStatusIndicators();
         cancelAudioPlayingWatchdog();
      }

      ClientInfo ci = clients.get(event.getAddress());

      if (ci != null)
         participantStatus.remove(ci);
   }//end onRemoveClient()

   /**
    * Handles a transmit-channel event.
    *
    * @param  event        the event to handle.
    */
   public void onTransmit(
      SampleDataEvent event)
   {
      // A held-back first packet is delivered before the current event by a recursive call;
      // pending is cleared first so that call cannot recurse again, and the flush also runs ahead
      // of begin and end events.
      if (pending != null)
      {
         SampleDataEvent temp = pending;
         pending = null;
         onTransmit(temp);
      }

      switch (event.getOperation())
      {
         case 1:

            // In debug save mode each outgoing sample packet is also written to a file; a write
            // error closes and drops the stream so later packets skip it.
            if (outgoingSaveStrm != null)
            {
               try
               {
                  outgoingSaveStrm.write(
                     event.getData((byte)-3));
               }
               catch (Throwable t)
               {
                  Debug.error(
                     this, "onTransmit",
                     "Cannot write to outgoing audio file:\n" + t);

                  try
                  {
                     outgoingSaveStrm.close();
                  }
                  catch (Throwable e)
                  {
                  }

                  outgoingSaveStrm = null;
               }
            }

            // The first packet after a begin is held in pending and delivered ahead of the next
            // event, so each series reaches updateState one packet late.
            if (first)
            {
               pending = event;
               first = false;
            }
            else
               updateState(EV_AUDIO_SAMPLES, event);

            break;

         case 2:
            if (AudioDebug.SAVE_OUTGOING.isEnabled())
            {
               try
               {
                  String tempDir = System.getProperty("java.io.tmpdir");

                  File outgoingSaveFile = null;

                  // Picks the first free name from outgoing.1 to outgoing.999 in the temp
                  // directory; if all exist, the last candidate, outgoing.999, is overwritten.
                  for (int i = 1; i < 1000; i++)
                  {
                     outgoingSaveFile =
                        new File(tempDir, "outgoing." + i);

                     if (!outgoingSaveFile.exists())
                     {
                        break;
                     }
                  }

                  outgoingSaveStrm =
                     new BufferedOutputStream(
                        new FileOutputStream(outgoingSaveFile));
               }
               catch (Throwable t)
               {
                  Debug.error(
                     this, "onTransmit",
                     "Cannot create outgoing save file:\n" + t);

                  outgoingSaveStrm = null;
               }
            }

            // Marks the next sample packet as the first of a series before the state machine sees
            // the begin event.
            first = true;
            updateState(EV_AUDIO_BEGIN, event);
            break;

         case 3:
            // The debug save file, if open, is closed at the end of each series, so each series
            // gets its own file.
            if (outgoingSaveStrm != null)
            {
               try
               {
                  outgoingSaveStrm.close();
               }
               catch (Throwable t)
               {
                  Debug.error(
                     this, "onTransmit",
                     "Cannot close outgoing audio file:\n" + t);
               }

               outgoingSaveStrm = null;
            }

            updateState(EV_AUDIO_END, event);
            break;

         default:
            Debug.error(
               this, "onTransmit",
               "Unsupported ChannelDataEvent operation - " +
               event.getOperation());

            break;
      }
   }//end onTransmit()

   /**************************************************************************
    * Plays the setup-test audio.
    */
   final void playAudioQueue()
   {
      // Resets the counters and empties any audio already queued in the hardware or receive
      // channel, so test audio plays alone; a playStartTime of 0 lets the first tick set the
      // clock.
      playComplete = false;
      playSampleCnt = 0;
      playStartTime = 0;
      hdAudio.flushOutput();

      if (recv != null)
         recv.emptyQueuedPackets();

      playTimer = new LightweightTimer(
         new Runnable()
         {
            public void run()
            {
               // Each 150 ms tick writes queued packets until the written count reaches 150 ms
               // beyond elapsed time at 8 samples per ms: at 300 ms elapsed the target is (300 +
               // 150) * 8 = 3600 samples.
               long now = System.currentTimeMillis();

               if (playStartTime == 0L)
                  playStartTime = now;

               // Keep the output just ahead of real time.
               while (playSampleCnt < (now - playStartTime + 150L) * SAMPS_PER_MILLI)
               {
                  SampleDataEvent sde = null;

                  synchronized (audioQueue)
                  {
                     if (!audioQueue.isEmpty())
                        sde = (SampleDataEvent)audioQueue.removeFirst();
                  }

                  // An empty queue ends playback: the timer stops, ignoreTimeOut is cleared so the
                  // synthetic EV_TIMEOUT is acted on, and that event moves ST_SETUP_PLAYING to
                  // checking or ST_SETUP_REPLAYING to termination.
                  if (sde == null)
                  {
                     playTimer.cancel();
                     playComplete = true;
                     ignoreTimeOut = false;
                     updateState(EV_TIMEOUT, null);
                     return;
                  }

                  spkrVU.addSamples(sde.getSamples());
                  hdAudio.write(sde);
                  playSampleCnt += sde.getSamples().length;
               }
            }
         });

      playTimer.scheduleEvery(150L);
   }//end playAudioQueue()

   /**************************************************************************
    * Handles changes to properties.
    *
    * @param  event        encapsulates a change in a bound property of some
    * bean.
    */
   public void propertyChange(
      PropertyChangeEvent event)
   {
      // Address of the property owner; only the audioFloor branch uses it, to react solely to
      // changes of this client's own floor permission.
      short addr = clients.getPropertyOwner(event.getSource());
      String pName = event.getPropertyName();

      // Monitor events.

      if (GroupwareDebug.EVENTS.show())
      {
         Debug.message(this, "propertyChange",
            event.toString() + ": " + event.getPropertyName() + "(" +
            event.getOldValue() + "->" + event.getNewValue() + ")");
      }

      if (pName.equals("audioStateMachine"))
      {
         // Turns state-machine tracing on or off from a session property.
         AudioDebug.STATE.setEnabled(
            clients.getProperty("audioStateMachine", false));
      }
      else if (pName.equals("audioWatchdogDelay"))
      {
         // Later watchdog requests use the new period; a watchdog already scheduled keeps its
         // delay.
         watchdogPeriod =
            clients.getProperty("audioWatchdogDelay", 5000);
      }
      else if (pName.equals("audioFloor") &&
         addr == clients.getMyAddress())
      {
         //The floor property changed for me: talking is now allowed or
         //banned.
         ClientInfo me = clients.getMyClient();

         // The floor property on this client becomes EV_TALKING_ALLOWED or EV_TALKING_BANNED.
         if (me.getProperty("audioFloor", false))
            updateState(EV_TALKING_ALLOWED, null);
         else
            updateState(EV_TALKING_BANNED, null);
      }
      else if (pName.equals("chair"))
      {
         boolean wasOldChair = false;
         boolean isNewChair = false;
         short[] newChairs = (short[])event.getNewValue();
         short[] oldChairs = (short[])event.getOldValue();

         // Indicators are cleared only when this client was in the old chair set, is not in the
         // new one, and does not hold the floor; a null array counts as empty.
         if (oldChairs != null)
            for (int i = 0; i < oldChairs.length; i++)
            {
               if (clients.getMyAddress() == oldChairs[i])
               {
                  wasOldChair = true;
                  break;
               }
            }

         if (wasOldChair)
         {
            if (newChairs != null)
               for (int i = 0; i < newChairs.length; i++)
               {
                  if (clients.getMyAddress() == newChairs[i])
                  {
                     isNewChair = true;
                     break;
                  }
               }

            if (!isNewChair && !haveTheFloor)
               clearStatusIndicators();
         }

         // Volume panel visibility depends on chair membership, so it is re-checked on the Swing
         // thread after any chair change.
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               checkVolVisible();
            }//end run()
         });
      }
      else if (pName.equals("audioYellowDelay") &&
               (event.getNewValue() instanceof Integer))
      {
         // Yellow is floored at 500 ms and red is kept at least 500 ms above it: yellow set to
         // 9000 with red at 8000 leaves red at 9500. The playing watchdog's period is
         // yellowBacklogLimit, so a running one is restarted.
         yellowBacklogLimit = ((Integer)event.getNewValue()).longValue();
         if (yellowBacklogLimit < 500)
            yellowBacklogLimit = 500;
         if (redBacklogLimit <= yellowBacklogLimit)
            redBacklogLimit = yellowBacklogLimit + 500;
         restartAudioPlayingWatchdog();
      }
      else if (pName.equals("audioRedDelay") &&
               (event.getNewValue() instanceof Integer))
      {
         // A red limit at or below yellow is raised to yellow plus 500: with yellow at 3000, a red
         // of 2000 becomes 3500.
         redBacklogLimit = ((Integer)event.getNewValue()).longValue();
         if (redBacklogLimit <= yellowBacklogLimit)
            redBacklogLimit = yellowBacklogLimit + 500;
         restartAudioPlayingWatchdog();
      }
   }//end propertyChange()


   private void clearStatusIndicators()
   {
      // Resets both flags on every known client; participantStatus is left untouched, so a waiting
      // talker is not unmuted by this.
      Iterator iter = clients.iterator();

      while (iter.hasNext())
      {
         ClientInfo ci = (ClientInfo)iter.next();

         if (ci != null)
         {
            ci.setProperty("audioYellowStatus", false);
            ci.setProperty("audioRedStatus", false);
         }
      }
   }

   private void processVolAck(short addr)
   {
      // The pending check and the button re-enable run on the Swing thread through VolAckUI.
      Debug.swingInvokeLater(new VolAckUI(addr));
   }//end processVolAck()

   /**
    * Gain multipliers for incoming volume requests; adjustVolume uses only which side of 1.0 the
    * value lies on and its distance from 1.0 as a fraction of the current gain.
    */
   private static final float ADJUST_UP = 1.1F;
   private static final float ADJUST_DOWN = 0.9F;

   private void adjustVolume(short src, float mult)
   {
      Chair chair = ChairProtocol.getChair(clients);

      // Only a request from a chair member changes the gain, and only when hardware is present.
      if (chair.contains(src) && (hdAudio != null))
      {
         int gain = micLevel.getValue();

         if (AudioDebug.GAIN.show())
         {
            Debug.message(
               this, "adjustVolume",
               "src=" + src + ",mult=" + mult + ",gain=" + gain);
         }

         // The step is 10% of the current gain, rounded away from zero but never under 2 points:
         // at gain 15 a decrease gives floor(-1.5) = -2 and an increase gives ceil(1.5) = 2, so 13
         // or 17.
         int delta = 0;

         if (mult < 1.0)
         {
            delta = (int)Math.floor((mult - 1.0F) * gain);

            if (delta > -2)
               delta = -2;
         }
         else
         {
            delta = (int)Math.ceil((mult - 1.0F) * gain);

            if (delta < 2)
               delta = 2;
         }

         // The result is clamped to 1..100; at gain 100 an increase stays at 100, equals the old
         // gain and leaves the slider untouched.
         int adjGain = Math.min(Math.max(gain + delta, 1), 100);

         if (adjGain != gain)
            Debug.swingInvokeLater(new AdjustVolumeUI(adjGain));
      }

      // Command 16 goes back to the requester whether or not the gain changed, so its volume
      // buttons are re-enabled even when the request had no effect.
      ChannelDataEvent e = ChannelDataEvent.getInstance(this, src, (byte)16);

      fireChannelData(e);
   }//end adjustVolume()

   final void sendAdjustVolume(byte op)
   {
      Chair chair = ChairProtocol.getChair(clients);
      short addr = NULL_ADDRESS;

      // Callers that are not chair are ignored.
      if (!chair.isMe())
      {
         // Should not be allowed to call this when not the chair.
         return;
      }

      synchronized (stateLock)
      {
         // A request goes out only while listening to a talker with no acknowledgement
         // outstanding; it targets talkerAddr and records it in volAckPending under stateLock, so
         // two quick clicks cannot both send.
         if ((state == ST_LISTENING) && (volAckPending == NULL_ADDRESS))
         {
            addr = talkerAddr;
            volAckPending = addr;
         }
      }

      // The buttons stay disabled until VolAckUI sees the acknowledgement or the target client is
      // removed.
      if (addr != NULL_ADDRESS)
      {
         // Freeze the buttons while waiting for participant feedback.
         incBtn.setEnabled(false);
         decBtn.setEnabled(false);

         ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr, op);

         fireChannelData(e);
      }
   }//end sendAdjustVolume()

   /**
    * Public entry that passes events unchanged to ApplicationBean's sender; unlike the byte
    * overloads above, it does not check whether the channel is connected.
    */
   public void fireChannelData(
      ChannelDataEvent e)
   {
      super.fireChannelData(e);
   }

   /**
    * Quenches the watchdog timer if it is running.
    */
   private void quenchWatchdog()
   {
      // ignoreTimeOut is set before cancelling, so a timeout that is already running is discarded
      // by updateState; the next startWatchdog clears the flag again.
      ignoreTimeOut = true;

      if (watchdogTimer.cancel())
         stateMessage("Watchdog timer quenched");
      else
         stateMessage("Unable to quench watchdog timer");
   }//end quenchWatchdog()

   /**
    * Registers a codec by loading the the class, instantiating it, and
    * giving the instance to the codec management system.  If the codec cannot
    * be registered, this method issues an error message and does nothing.
    *
    * @param <i>cls</i> the class name of the codec.
    * @param <i>desc</i> a description for the user.
    */
   private void registerCodec(
      String cls,
      String desc)
   {
      try
      {
         // The codec is loaded by name and created with its no-argument constructor; any failure,
         // including a missing class or one that is not an AudioCodec, is logged and shown to the
         // user with the description.
         Class codecClass = Class.forName(cls);
         AudioCodec codec = (AudioCodec)codecClass.newInstance();

         SampleDataEvent.registerCodec(codec);
      }
      catch (Throwable ex)
      {
         Debug.exception(this, "registerCodec", ex, false);

         ModalDialog.showMessageDialog(
            this, i18n.getString("AudioBean.cantLoadCodecMsg", desc),
            i18n.getString("AudioBean.codecTitle"), 0);
      }
   }//end registerCodec

   /**
    * Relinquishes the audio floor.
    */
   private void releaseFloor()
   {
      // Debug flags simulate a lost or slow floor release; in normal operation the watchdog is
      // armed and command 2 is sent at once.
      if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Suppressing AudioProtocol.PTT_RELEASE");
      }
      else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled())
      {
         // When the release is delayed, the watchdog gets twice the period, so the release sent
         // after one period goes out before the watchdog fires.
         startWatchdog(2 * watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Firing AudioProtocol.PTT_RELEASE");
               fireChannelData((byte)2);
            }//end run()
         })).scheduleIn(watchdogPeriod);
      }
      else
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Firing AudioProtocol.PTT_RELEASE");
         fireChannelData((byte)2);
      }
   }//end releaseFloor()

   /**
    * Turns off the microphone.
    */
   private void releaseMike()
   {
      // Cleared so the coming EV_AUDIO_END is processed; it is set again only if this release
      // times out.
      timedOutReleasingMike = false;

      if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Suppressing hdAudio.stopInput()");
      }
      else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
      {
         // Stalling calls stopInput 100 ms after the watchdog is due, so the timeout path runs
         // first and the late AUDIO_END is dropped through timedOutReleasingMike.
         startWatchdog(watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Calling hdAudio.stopInput()");
               hdAudio.stopInput();
            }//end run()
         })).scheduleIn(watchdogPeriod + 100);
      }
      else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
      {
         // Delaying doubles the watchdog period, so the stop after one period lands well before
         // the timeout.
         startWatchdog(2 * watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Calling hdAudio.stopInput()");
               hdAudio.stopInput();
            }//end run()
         })).scheduleIn(watchdogPeriod);
      }
      else
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Calling hdAudio.stopInput()");
         hdAudio.stopInput();
      }
   }//end releaseMike()

   /**
    * Removes a listener from the listener list.
    *
    * @param  lst          the listener to remove.
    */
   public void removeChangeListener(
      ChangeListener lst)
   {
      Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);

      synchronized (changeListeners)
      {
         changeListeners.remove(lst);
      }

      Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
   }//end removeChangeListener()

   /**
    * Send a request for the audio floor to the server.
    */
   private void requestFloor()
   {
      if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Suppressing AudioProtocol.PTT_PRESS");
      }
      else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled())
      {
         // Denial is simulated by sending a release halfway through the watchdog period instead of
         // a press.
         startWatchdog(watchdogPeriod);
         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Firing AudioProtocol.PTT_RELEASE");
               fireChannelData((byte)2);
            }//end run()
         })).scheduleIn(watchdogPeriod / 2);
      }
      else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled())
      {
         // Delaying doubles the watchdog period, so the press sent after one period arrives before
         // the timeout.
         startWatchdog(2 * watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Firing AudioProtocol.PTT_PRESS");
               fireChannelData((byte)1);
            }//end run()
         })).scheduleIn(watchdogPeriod);
      }
      else
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Firing AudioProtocol.PTT_PRESS");
         fireChannelData((byte)1);
      }
   }//end requestFloor()

   /**
    * Requests a microphone to start recording speech.
    */
   final void requestMike()
   {
      // Cleared so the next AUDIO_BEGIN is accepted; EV_TIMEOUT in ST_AWAITING_MIKE or
      // ST_SETUP_AWAITING_MIKE sets it again to drop a late start.
      timedOutRequestingMike = false;

      if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Suppressing hdAudio.startInput()");
      }
      else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
      {
         // Denial calls stopInput halfway through the period without ever starting input, so the
         // state machine receives an end with no begin.
         startWatchdog(watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Calling hdAudio.stopInput()");
               hdAudio.stopInput();
            }//end run()
         })).scheduleIn(watchdogPeriod / 2);
      }
      else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled())
      {
         // Stalling starts input 100 ms after the watchdog is due, so the timeout runs first and
         // the late begin is dropped through timedOutRequestingMike.
         startWatchdog(watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Calling hdAudio.startInput()");
               hdAudio.startInput();
            }//end run()
         })).scheduleIn(watchdogPeriod + 100);
      }
      else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(2 * watchdogPeriod);

         (new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Calling hdAudio.startInput()");
               hdAudio.startInput();
            }//end run()
         })).scheduleIn(watchdogPeriod);
      }
      else
      {
         startWatchdog(watchdogPeriod);
         stateMessage("Calling hdAudio.startInput()");
         hdAudio.startInput();
      }
   }//end requestMike()

   /**************************************************************************
    * Restores persistent properties in preparation for the creation of this
    * component.
    *
    * @param  props        a collection of properties.
    * @param  prefix       a prefix to apply to the property names that will
    * be used to isolate those entries from conflict with properties intended
    * for another module etc.
    */
   public void restorePersistentProperties(
      Properties props,
      String prefix)
   {
      // Boost defaults to on when no value was saved, but is restored only where the hardware
      // reports boost support.
      if (hasMikeBoost())
      {
         try
         {
            String mikeBoostStr =
               props.getProperty(prefix + ".mikeBoost", "true");

            Boolean mikeBoost = Boolean.valueOf(mikeBoostStr);
            setMikeBoost(mikeBoost.booleanValue());
         }
         catch (Exception e)
         {
         }
      }

      // A missing or non-numeric level makes parseInt throw, which is swallowed and leaves the
      // slider unchanged; a valid level also reaches the hardware through the slider's change
      // listener.
      if (micLevel.isEnabled())
      {
         try
         {
            String mikeGainStr = props.getProperty(prefix + ".mikeLevel");
            int mikeGain = Integer.parseInt(mikeGainStr);
            micLevel.setValue(mikeGain);
         }
         catch (Exception e)
         {
         }
      }

      if (spkrLevel.isEnabled())
      {
         try
         {
            String spkrVolStr = props.getProperty(prefix + ".spkrLevel");
            int spkrVol = Integer.parseInt(spkrVolStr);
            spkrLevel.setValue(spkrVol);
         }
         catch (Exception e)
         {
         }
      }

      if (hdAudio != null)
      {
         // Set the desired audio sample rate.

         try
         {
            String sampRateStr = props.getProperty(prefix + ".sampRate");

            // A missing rate is written back as Any; on later runs that text fails parseInt and is
            // ignored, as is any rate of zero or less, leaving the hardware's rate as it is.
            if (sampRateStr == null)
               props.put(prefix + ".sampRate", "Any");
            else
            {
               int sampRate = Integer.parseInt(sampRateStr);

               if (sampRate > 0)
                  hdAudio.setSampRate(sampRate);
            }
         }
         catch (Exception e)
         {
         }

         String source = props.getProperty(prefix + ".source");
         // The saved source, possibly null, is passed on unchanged.
         hdAudio.setPersistentAudioSource(source);
      }
   }//end restorePersistentProperties()

   /**************************************************************************
    * Writes state-persisting properties.
    *
    * @param  props        a collection of properties.
    * @param  prefix       a prefix to apply to the property names that will
    * be used to isolate those entries from conflict with properties intended
    * for another module etc.
    */
   public void savePersistentProperties(
      Properties props,
      String prefix)
   {
      if (hasMikeBoost())
      {
         props.put(prefix + ".mikeBoost", "" + getMikeBoost());
      }

      // Disabled sliders mark levels the hardware cannot control, so they are not saved and
      // restore leaves them alone as well.
      if (micLevel.isEnabled())
      {
         props.put(prefix + ".mikeLevel", "" + micLevel.getValue());
      }

      if (spkrLevel.isEnabled())
      {
         props.put(prefix + ".spkrLevel", "" + spkrLevel.getValue());
      }

      // Save the current input audio source-line choice.

      if (hdAudio != null && hdAudio.isSourceSelectionSupported())
      {
         // A null source removes the key, so an earlier choice is not restored next time.
         String audioSource = hdAudio.getPersistentAudioSource();

         if (audioSource != null)
            props.put(prefix + ".source", audioSource);
         else
            props.remove(prefix + ".source");
      }
   }//end savePersistentProperties()

   /**************************************************************************
    * Opens a source line selection panel.
    */
   public void selectAudioSource()
   {
      if (hdAudio != null)
         hdAudio.selectAudioSource(getAppFrame());
   }//end selectAudioSource()

   /**************************************************************************
    * Used to set all of the parameters of a button.
    */
   private void setButtonState(
      String context,
      boolean enabled,
      boolean selected,
      final ImageIcon icon,
      final String text,
      final String tip)
   {
      // Returns a message number that is logged again when the deferred update runs, tying the two
      // trace lines together; it is 0 when tracing is off.
      int deferredFrom =
         stateMessage(context + " InvokeLater");

      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            talkBtn.setEnabled(
               enabled);

            // settingButtonState brackets setSelected so the item listener ignores this change and
            // no button event reaches the state machine.
            settingButtonState = true;
            talkBtn.setSelected(
               selected);
            settingButtonState = false;

            // Icon, text and tip are all replaced, so a null clears the previous value; the
            // icon-only and text-only overloads depend on this.
            talkBtn.setIcon(icon);
            talkBtn.setText(text);
            talkBtn.setToolTipText(tip);

            stateMessage("Finished deferred " + deferredFrom);
         }
      });

   }//end setButtonState()

   private void setButtonState(
      String context,
      boolean enabled,
      boolean selected,
      String text,
      String tip)
   {
      // Text-only form: passes a null icon, which clears any icon left from an earlier state.
      setButtonState(context, enabled, selected, null, text, tip);
   }//end setButtonState()

   private void setButtonState(
      String context,
      boolean enabled,
      boolean selected,
      ImageIcon icon,
      String tip)
   {
      // Icon-only form: passes null text, which clears any label left from an earlier state.
      setButtonState(context, enabled, selected, icon, null, tip);
   }//end setButtonState()

   final void checkVolVisible()
   {
      Chair chair = ChairProtocol.getChair(clients);
      int localState;

      // Copies the state under the lock, then sets visibility outside it; callers run this on the
      // Swing thread.
      synchronized (stateLock)
      {
         localState = state;
      }

      volPanel.setVisible(chair.isMe() && (localState == ST_LISTENING));
   }//end checkVolVisible()

   void setModule(
      AudioModule module)
   {
      this.module = module;
   }//end setModule()

   /**
    * Provides client specific objects to the individual modules.
    *
    * @param <i>theClient</i> a client.
    */
   public void setClient(
      Client theClient)
   {
      // Registers this bean with the base class using an AudioProtocol built with false; clients
      // is used right after this call.
      setClient(theClient, new AudioProtocol(false), this, this, this);

      // Chair changes are watched here, and the yellow and red delay properties below, all handled
      // in propertyChange.
      clients.addPropertyChangeListener("chair", this);
      ClientGroupListener groupListener = new GroupListener();
      theClient.addClientGroupListener(groupListener);

      waitForListeners.setText(
         i18n.getString("AudioBean.waitForListeners",
                        LabelProps.get(clients, "Label.participants")));
      waitForSelectedListeners.setText(
         i18n.getString("AudioBean.waitForSelectedListeners",
                        LabelProps.get(clients, "Label.participants")));

      // Both menu items share one listener, which tells them apart by the event source.
      waitForListeners.addActionListener(waitForListenersListener);
      waitForSelectedListeners.addActionListener(waitForListenersListener);

      participantMenuItem.setText(i18n.getString("AudioModule.menuText"));
      participantMenuItem.add(waitForListeners);
      participantMenuItem.add(waitForSelectedListeners);
      clients.addPropertyChangeListener("audioYellowDelay", this);
      clients.addPropertyChangeListener("audioRedDelay", this);
   }//end setClient()

   public void setParticipantSelector(ParticipantSelector selector)
   {
      this.selector = selector;
   }//end setParticipantSelector

   public void selectionNotification(ParticipantSelectionEvent e)
   {
      enableItems();
   }//end selectionNotification


   private void enableItems()
   {
      // The menu items are usable only while holding the floor outside setup.
      boolean enabled = !setupMode && haveTheFloor;
      boolean groupMembersSelected = false;

      if ((selector != null) && (clients.getMyClient() != null))
      {
         short group = clients.getMyClient().getGroupID();
         ClientInfo[] selectedClients = selector.getSelectedParticipants();

         // The selected-listeners item also needs at least one selected participant in this
         // client's group with an address of 2 or more.
         for (int i = 0; i < selectedClients.length; i++)
         {
            if ((selectedClients[i].getGroupID() == group) &&
                (selectedClients[i].getAddress() >= 2))
            {
               groupMembersSelected = true;
               break;
            }
         }
      }

      // The submenu is added or removed with the floor alone; setup mode affects only whether its
      // items are enabled.
      if (haveTheFloor)
         module.getApp().addInterfaceItem(module, 3, 2, participantMenuItem);
      else
         module.getApp().removeInterfaceItem(module, 3, 2, participantMenuItem);
      waitForListeners.setEnabled(enabled);
      waitForSelectedListeners.setEnabled(enabled && ((selector != null) && groupMembersSelected));
   }//end enableItems


   private void setSetupMode()
   {
      boolean setupMode;

      synchronized (stateLock)
      {
         // Reads the state under the lock; enableItems runs outside it and only when setup mode
         // flips.
         switch (state)
         {
            case ST_SETUP_AWAITING_PLAY:
            case ST_SETUP_PLAYING:
            case ST_SETUP_CHECKING_PLAY:
            case ST_SETUP_AWAITING_RECORD:
            case ST_SETUP_AWAITING_MIKE:
            case ST_SETUP_RECORDING:
            case ST_SETUP_RELEASING_MIKE:
            case ST_SETUP_REPLAYING:
            case ST_SETUP_CHECKING_REPLAY:
               setupMode = true;
               break;

            default:
               setupMode = false;
               break;
         }
      }

      if (setupMode != this.setupMode)
      {
         this.setupMode = setupMode;
         enableItems();
      }
   }//end setSetupMode

   /**
    * Determines the mike boost state.
    *
    * @param  boost        if <i>true</i> then boosts the audio signal coming
    * into the Java environment from the microphone.
    */
   public void setMikeBoost(
      boolean boost)
   {
      if (hdAudio == null) return;

      // Boost is stored as 100 or 0, matching getMikeBoost's test for a positive value; change
      // listeners are then notified.
      hdAudio.setMikeBoost(boost ? 100 : 0);
      fireChangeEvent();
   }//end setMikeBoost()

   /**
    * Sets the mute state.
    *
    * @param  muted        the state.
    */
   public void setMuted(
      boolean muted)
   {
      // Read by onChannelData: while true, only commands below 64 reach the receive channel.
      mute = muted;
   }//end setMuted()

   private boolean selectedListenersNotQuesced()
   {
      ClientInfo[] who = null;

      // Without a selector nothing is waited for, so talk is not muted.
      if (selector == null)
         return false;
      who = selector.getSelectedParticipants();

      return waitForClients(who);
   }//end selectedListenersNotQuesced()


   private boolean groupListenersNotQuesced()
   {
      LinkedList groupClientList = new LinkedList();
      ClientInfo[] who = new ClientInfo[0];
      ClientInfo ci = clients.getMyClient();
      short group = ci.getGroupID();
      Iterator iter = clients.iterator();

      // Collects every client in this client's group with an address of 2 or more; the local
      // client is not excluded.
      while (iter.hasNext())
      {
         ClientInfo thisClient = (ClientInfo)iter.next();

         if ((thisClient.getGroupID() == group) &&
             (thisClient.getAddress() >= 2))
         {
            groupClientList.add(thisClient);
         }
      }

      who = (ClientInfo[])groupClientList.toArray(who);

      return waitForClients(who);
   }//end groupListenersNotQuesced


   private boolean waitForClients(ClientInfo[] who)
   {
      boolean continueToMute = false;
      ClientInfo clientInfo = clients.getMyClient();
      short group = clientInfo.getGroupID();
      Short status;

      // Returns true as soon as one listed client in this client's group has a recorded non-zero
      // status; clients with no status yet, or in another group, never hold the talker.
      for (int i = 0; i < who.length; i++)
      {
         ClientInfo ci = who[i];
         status = (Short)participantStatus.get(ci);

         if ((ci.getGroupID() == group) &&
             (status != null) && (status.shortValue() != 0))
         {
            continueToMute = true;
            break;
         }
      }

      return continueToMute;
   }//end waitForClients


   final void setTalkMuted(boolean setTalkMuted)
   {
      // Beeps only on a change, so repeated checks that give the same result stay silent.
      if (setTalkMuted != talkMuted)
         HDAudio.beep();

      talkMuted = setTalkMuted;
      talkBtn.setVisible(!talkMuted);
      mutedButton.setVisible(talkMuted);
   }


   private void setHaveTheFloor(boolean haveTheFloor)
   {
      boolean changed = haveTheFloor != this.haveTheFloor;
      this.haveTheFloor = haveTheFloor;

      // On any change the talker is unmuted, the menu refreshed and the playing watchdog
      // cancelled.
      if (changed && (waitForListenersListener != null))
      {
         waitForListenersListener.changeFloor();
         enableItems();
         cancelAudioPlayingWatchdog();
      }
   }//end setHaveTheFloor()

   /**
    * Notifies the encapsulated rendering component to change the button that
    * is displayed.
    *
    * @param  newState     the next state to which the basic state machine
    * will transition.
    */
   final void setState(
      int newState)
   {
      Debug.lockEnter(this, "setState", "stateLock", stateLock);

      synchronized (stateLock)
      {
         stateMessage(
            getStateName(state) + " -> " + getStateName(newState));

         // Entering or leaving ST_LISTENING changes whether the chair's volume panel should show,
         // so it is re-checked on the Swing thread.
         if ((state == ST_LISTENING) != (newState == ST_LISTENING))
            Debug.swingInvokeLater(new Runnable()
            {
               public void run()
               {
                  checkVolVisible();
               }//end run()
            });

         state = newState;

         // Each state maps to one button look; the update itself is deferred to the Swing thread
         // by setButtonState.
         switch (state)
         {
            case ST_DISCONNECTED:

               // For a playback client, detected from the client's toString text, the setup button
               // stays disabled.
               boolean playingRecording =
                  (getClient() != null &&
                  getClient().toString().indexOf(".PlaybackClient") >= 0);

               setButtonState(
                  "ST_DISCONNECTED", !playingRecording, false, SetupLabel,
                  SetupTip);

               break;

            case ST_SETUP_AWAITING_PLAY:
               setButtonState(
                  "ST_SETUP_AWAITING_PLAY", !ENABLED, !PRESSED, PlayIcon,
                  null);
               break;

            case ST_SETUP_PLAYING:
               setButtonState(
                  "ST_SETUP_PLAYING", ENABLED, PRESSED, PlayIcon, null);
               break;

            case ST_SETUP_CHECKING_PLAY:
               setButtonState(
                  "ST_SETUP_CHECKING_PLAY", !ENABLED, !PRESSED, PlayIcon,
                  null);
               break;

            case ST_SETUP_AWAITING_RECORD:
               setButtonState(
                  "ST_SETUP_AWAITING_RECORD", !ENABLED, !PRESSED,
                  RecordIcon, null);
               break;

            case ST_SETUP_AWAITING_MIKE:
               setButtonState(
                  "ST_SETUP_AWAITING_MIKE", !ENABLED, PRESSED, StartLabel, null);
               break;

            case ST_SETUP_RECORDING:
               setButtonState(
                  "ST_SETUP_RECORDING", ENABLED, PRESSED, RecordIcon, null);
               break;

            case ST_SETUP_RELEASING_MIKE:
               setButtonState(
                  "ST_SETUP_RELEASING_MIKE", !ENABLED, PRESSED, StopLabel,
                  null);
               break;

            case ST_SETUP_REPLAYING:
               setButtonState(
                  "ST_SETUP_REPLAYING", ENABLED, PRESSED, PlayIcon, null);
               break;

            case ST_SETUP_CHECKING_REPLAY:
               setButtonState(
                  "ST_SETUP_CHECKING_REPLAY", !ENABLED, !PRESSED, PlayIcon,
                  null);
               break;

            // In ST_CONNECTED the button is enabled only when talkingAllowed is set;
            // EV_TALKING_ALLOWED and EV_TALKING_BANNED re-enter this state to repaint it.
            case ST_CONNECTED:
               setButtonState(
                  "ST_CONNECTED", talkingAllowed, !PRESSED, TalkIcon, TalkLabel,
                  TalkTip);
               break;

            case ST_LISTENING:
               setButtonState(
                  "ST_LISTENING", !ENABLED, !PRESSED, TalkIcon, TalkLabel,
                  null);
               break;

            case ST_AWAITING_FLOOR:
               setButtonState(
                  "ST_AWAITING_FLOOR", !ENABLED, PRESSED, GetFlrLabel, null);
               break;

            case ST_AWAITING_MIKE:
               setButtonState(
                  "ST_AWAITING_MIKE", !ENABLED, PRESSED, StartLabel, null);
               break;

            case ST_TALKING:
               setButtonState(
                  "ST_TALKING", ENABLED, PRESSED, OnAirIcon, TalkingTip);
               break;

            case ST_RELEASING_MIKE:
               setButtonState(
                  "ST_RELEASING_MIKE", !ENABLED, PRESSED, StopLabel, null);
               break;

            case ST_RELEASING_FLOOR:
               setButtonState(
                  "ST_RELEASING_FLOOR", !ENABLED, PRESSED, RelFlrLabel, null);
               break;

            default:
               {
                  String msg = "No code for state " + state;

                  Debug.exception(this, "setState",
                     new RuntimeException(msg), false);
               }
         }
      }

      Debug.lockLeave(this, "setState", "stateLock", stateLock);
   }//end setState()

   /**
    * Checks that the audio configuration is correct.
    */
   public void setUpAudio()
   {
      // Unmutes first so the talk button is visible during setup; without hardware no event is
      // raised.
      setTalkMuted(false);

      if (hdAudio != null)
         updateState(EV_SET_UP_AUDIO, null);
   }//end setUpAudio()

   /**
    * Handles the state change of the speaker level toggle.  Reports do the
    * developer when requested by {@link AudioDebug#GAIN}.
    *
    * @param  e            the state-change event
    */
   void spkrLevel_stateChanged(
      ChangeEvent e)
   {
      if (AudioDebug.GAIN.show())
      {
         Debug.message(this, "run",
            "Speaker slider set to: " + spkrLevel.getValue() + "%");
      }

      // Also reached when restorePersistentProperties sets the slider, so restored volume reaches
      // the hardware.
      if (hdAudio != null)
         hdAudio.setSpkrVolume(spkrLevel.getValue());
   }//end spkrLevel_stateChanged()

   /**
    * Starts the watchdog timer.
    *
    * @param  delay        the delay to use, in milliseconds.
    */
   private void startWatchdog(
      int delay)
   {
      // Does nothing for a non-positive delay or when already scheduled, so the earliest armed
      // deadline wins; clearing ignoreTimeOut lets the coming timeout act.
      if ((delay <= 0) || watchdogTimer.isScheduled()) return;

      ignoreTimeOut = false;
      watchdogTimer.scheduleIn(delay);
      stateMessage("Watchdog timer set at " + delay);
   }//end startWatchdog()

   /**
    * Outputs a debugging message.
    *
    * @param  msg          the message.
    *
    * @return a sequential number identifying this message.
    */
   final int stateMessage(
      String msg)
   {
      int msgNum = 0;

      if (AudioDebug.STATE.show())
      {
         // Numbers advance only while tracing is on, so the trace shows consecutive numbers.
         msgNum = msgNumber++;
         Debug.message(msgNum + ": " + msg);
      }

      return msgNum;
   }//end stateMessage()

   /**
    * Handle key command.
    */
   public void talkHotKey()
   {
      Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               // doClick toggles the selection, which the item listener turns into a press or
               // release event exactly as a user click would.
               talkBtn.doClick();
            }
         });
   }//end talkHotKey()

   /**
    * Updates the privatively held talker-address.
    *
    * @param  newTalkerAddr the new value.
    */
   private void updateTalkerAddr(
      short newTalkerAddr)
   {
      talkerAddr = newTalkerAddr;

      String talkerName = null;

      // An address with no known client is treated as no talker; the module annotation then shows
      // a hyphen and the talker's name, or is cleared. setModule must have been called first.
      if (talkerAddr != NULL_ADDRESS)
      {
         ClientInfo ci = clients.get(talkerAddr);

         if (ci == null)
            talkerAddr = NULL_ADDRESS;
         else
            talkerName = ci.getName();
      }

      /*
       * Show the current floor-holder's name in the audio module's display
       * annotation.
       */
      (module.getApplication()).setModuleDisplayAnnotation(
         module, (talkerName == null ? null : "- " + talkerName));
   }//end updateTalkerAddr()

   /**
    * Updates the internal state machine.  This method handles each event code
    * by determining its course of action based on the current state.
    *
    * @param eventCode the index into {@link #decodeEvent} for the symbolic
    * name of the event.
    * @param event details about the event that initiated this cycle.
    */
   final void updateState(
      int eventCode,
      EventObject event)
   {
      String eventName;

      if (eventCode >= 0 && eventCode < decodeEvent.length)
         eventName = decodeEvent[eventCode];
      else
         eventName = "#" + eventCode;

      String operation = ("Got " + eventName + " in " + getStateName(state));

      stateMessage(operation);
      Debug.lockEnter(this, "updateState", "stateLock", stateLock);

      // All transitions run under stateLock; nested updateState calls from inside a case re-enter
      // the same lock on this thread, while threads started here block in setState until this call
      // releases it.
      synchronized (stateLock)
      {
         switch (eventCode)
         {
            case EV_AUDIO_BEGIN:
               // A begin arriving after the mike request timed out is dropped; requestMike clears
               // the flag for the next attempt.
               if (timedOutRequestingMike)
               {
                  stateMessage(
                     "Ignoring AUDIO_BEGIN due to mike request timeout");

                  break;
               }

               if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
               {
                  stateMessage("Ignoring EV_AUDIO_BEGIN");
                  break;
               }

               SampleDataEvent sde = (SampleDataEvent)event;

               switch (state)
               {
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_TALKING:
                  case ST_AWAITING_FLOOR:
                     {
                        // Input that starts where no mike was requested is stopped and reported.
                        hdAudio.stopInput();

                        String diagnostic =
                           ("Got AUDIO_BEGIN in " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  case ST_CONNECTED:
                  case ST_LISTENING:
                  case ST_DISCONNECTED:
                  case ST_RELEASING_MIKE:
                  case ST_RELEASING_FLOOR:
                     // In these resting or releasing states input is stopped without a report.
                     hdAudio.stopInput();
                     break;

                  case ST_AWAITING_MIKE:
                     quenchWatchdog();

                     // The floor may have been lost while waiting for the mike; then the mike is
                     // released at once instead of talking.
                     if (haveTheFloor)
                        setState(ST_TALKING);
                     else
                     {
                        setState(ST_RELEASING_MIKE);
                        releaseMike();
                     }

                     break;

                  case ST_SETUP_AWAITING_MIKE:
                     quenchWatchdog();
                     setState(ST_SETUP_RECORDING);
                     // Recording is limited to MAX_SETUP_RECORDING_TIME (10 s); that timeout moves
                     // to ST_SETUP_RELEASING_MIKE.
                     startWatchdog(MAX_SETUP_RECORDING_TIME);
                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_AUDIO_END:
               // An end arriving after the release timed out is dropped, because the timeout has
               // already moved on to releasing the floor.
               if (timedOutReleasingMike)
               {
                  stateMessage(
                     "Ignoring AUDIO_END due to mike release timeout");

                  break;
               }

               if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
               {
                  stateMessage("Ignoring EV_AUDIO_END");
                  break;
               }

               sde = (SampleDataEvent)event;

               switch (state)
               {
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:

                     {
                        String diagnostic =
                           ("Got AUDIO_END in " + getStateName(state));
                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  case ST_RELEASING_MIKE:
                  case ST_AWAITING_MIKE:
                     // Falls through so that an end while awaiting or releasing the mike is
                     // handled like the end of talking.
                     quenchWatchdog();
                     // Fall through...

                  case ST_TALKING:

                     // Still holding the floor means a release is sent next; otherwise the next
                     // state follows connection and talker: disconnected, or connected with no
                     // talker, else listening.
                     if (haveTheFloor)
                     {
                        setState(ST_RELEASING_FLOOR);
                        releaseFloor();
                     }
                     else
                        setState(
                           !connected ? ST_DISCONNECTED : (talkerAddr == NULL_ADDRESS)
                           ? ST_CONNECTED : ST_LISTENING);

                     break;

                  case ST_SETUP_RELEASING_MIKE:

                     quenchWatchdog();

                     // If the mike request had timed out nothing was recorded, so setup ends;
                     // otherwise the recording in audioQueue is replayed with reset encoders.
                     if (timedOutRequestingMike)
                        updateState(EV_TERMINATE_SETUP, null);
                     else
                     {
                        setState(ST_SETUP_REPLAYING);
                        SampleDataEvent.resetEncoders();
                        playAudioQueue();
                     }

                     break;

                  case ST_SETUP_AWAITING_MIKE:
                     quenchWatchdog();
                     // Fall through...

                  case ST_SETUP_RECORDING:

                     // An end while recording, or while still waiting for the mike, ends setup
                     // without a replay.
                     updateState(EV_TERMINATE_SETUP, null);
                     break;

                  case ST_DISCONNECTED:
                  case ST_CONNECTED:
                  case ST_LISTENING:
                  case ST_AWAITING_FLOOR:
                  case ST_RELEASING_FLOOR:

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_AUDIO_SAMPLES:
               sde = (SampleDataEvent)event;

               switch (state)
               {
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_SETUP_AWAITING_MIKE:

                     {
                        // Input during setup stages that do not record is stopped and reported.
                        hdAudio.stopInput();

                        String diagnostic =
                           ("Got AUDIO_SAMPLES in " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  case ST_SETUP_RECORDING:
                     // Setup recording feeds the microphone VU meter and keeps each packet in
                     // audioQueue for the replay stage.
                     xmitLevel.computeVULevel(sde.getSamples());
                     sde.getData((byte)-4);
                     audioQueue.addLast(sde);
                     break;

                  case ST_SETUP_RELEASING_MIKE:
                     break;

                  case ST_TALKING:

                     // Samples are sent only while the floor is held and talk is not muted; losing
                     // the floor starts the mike release instead.
                     if (haveTheFloor)
                     {
                        if (!talkMuted)
                        {
                           xmitLevel.computeVULevel(sde.getSamples());
                           fireChannelData(
                              sde.getData((byte)-3), sde.getDataFormat());
                        }
                     }
                     else
                     {
                        setState(ST_RELEASING_MIKE);
                        releaseMike();
                     }

                     break;

                  case ST_DISCONNECTED:
                  case ST_CONNECTED:
                  case ST_LISTENING:
                  case ST_AWAITING_FLOOR:
                  case ST_AWAITING_MIKE:
                     // Input in states that do not transmit is stopped.
                     hdAudio.stopInput();
                     break;

                  case ST_RELEASING_MIKE:

                     // Samples still arriving while the mike stops are sent if the floor is held
                     // and talk is not muted.
                     if (haveTheFloor && !talkMuted)
                     {
                        xmitLevel.computeVULevel(sde.getSamples());
                        fireChannelData(
                           sde.getData((byte)-3), sde.getDataFormat());
                     }

                     break;

                  case ST_RELEASING_FLOOR:
                     hdAudio.stopInput();
                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_BUTTON_PRESSED:

               switch (state)
               {
                  case ST_DISCONNECTED:
                     // In ST_DISCONNECTED the button reads as setup, so a press starts the setup
                     // sequence.
                     setUpAudio();
                     break;

                  case ST_CONNECTED:
                     // A press while connected and idle asks for the floor; the button shows
                     // pressed and disabled until the grant or the watchdog answers.
                     setState(ST_AWAITING_FLOOR);
                     requestFloor();
                     break;

                  case ST_LISTENING:

                     // Presses while listening are ignored; setState disables the button in that
                     // state.
                     break;

                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_AWAITING_FLOOR:
                  case ST_AWAITING_MIKE:
                  case ST_RELEASING_MIKE:
                  case ST_TALKING:
                  case ST_RELEASING_FLOOR:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_SETUP_RECORDING:

                     {
                        String diagnostic =
                           ("Button pressed in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_BUTTON_RELEASED:

               switch (state)
               {
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_REPLAYING:

                     Debug.lockEnter(this, "updateState", "audioQueue", audioQueue);

                     // Releasing during playback or replay empties the queue, so the next play
                     // tick finds nothing and ends the stage through EV_TIMEOUT.
                     synchronized (audioQueue)
                     {
                        audioQueue.clear();

                        if (recv != null)
                           recv.emptyQueuedPackets();
                     }

                     Debug.lockLeave(this, "updateState", "audioQueue", audioQueue);
                     break;

                  case ST_SETUP_RECORDING:
                     quenchWatchdog();
                     // Releasing while recording stops early; the following AUDIO_END then starts
                     // the replay.
                     setState(ST_SETUP_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_DISCONNECTED:
                  case ST_RELEASING_MIKE:
                  case ST_RELEASING_FLOOR:

                     break;

                  case ST_TALKING:
                     // Releasing while talking stops the mike; the following AUDIO_END then
                     // releases the floor.
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_CONNECTED:
                  case ST_LISTENING:

                  case ST_AWAITING_FLOOR:
                  case ST_AWAITING_MIKE:

                     {
                        String diagnostic =
                           ("Button released in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_CHANNEL_UP:

               // A second channel-up is ignored while already connected.
               if (connected) break;

               xmit = new TransmitChannel();
               recv = new ReceiveChannel();

               try
               {
                  xmit.addTransmitChannelListener(this);
                  recv.addReceiveChannelListener(this);
                  recv.addInBandEventListener(this);
               }
               catch (TooManyListenersException ex)
               {
                  // If a listener cannot be added, both channels are dropped and the bean stays
                  // disconnected.
                  Debug.exception(this, "updateState", ex, false);

                  xmit = null;
                  recv = null;

                  break;
               }

               xmit.config();
               recv.config();
               connected = true;

               switch (state)
               {
                  case ST_DISCONNECTED:
                     // Only ST_DISCONNECTED moves here; setup and mike stages carry on, and their
                     // later transitions read connected to choose the resting state.
                     setState(talkerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_LISTENING);
                     break;

                  case ST_RELEASING_MIKE:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_AWAITING_MIKE:
                  case ST_SETUP_AWAITING_MIKE:
                     break;

                  case ST_AWAITING_FLOOR:
                  case ST_RELEASING_FLOOR:
                  case ST_CONNECTED:
                  case ST_LISTENING:
                  case ST_TALKING:
                     {
                        String diagnostic =
                           ("Channel already connected in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_CHANNEL_DOWN:
               if (connected)
               {
                  // Both channels are aborted and floor, permission and talker cleared before the
                  // state switch, so every later transition sees a disconnected bean.
                  xmit.abort();
                  recv.abort();
                  xmit = null;
                  recv = null;
                  haveTheFloor = false;
                  talkingAllowed = false;
                  connected = false;
                  updateTalkerAddr(NULL_ADDRESS);

                  switch (state)
                  {
                     case ST_DISCONNECTED:
                        {
                           String diagnostic =
                              ("Channel already disconnected in state " +
                              getStateName(state));

                           Debug.exception(this, "updateState",
                              new IllegalStateException(diagnostic), false);
                        }

                        break;

                     case ST_CONNECTED:
                     case ST_LISTENING:
                        setState(ST_DISCONNECTED);
                        break;

                     case ST_AWAITING_FLOOR:
                     case ST_RELEASING_FLOOR:
                        quenchWatchdog();
                        setState(ST_DISCONNECTED);
                        break;

                     case ST_TALKING:
                        // While talking, the mike is released; its AUDIO_END then lands in
                        // ST_DISCONNECTED because the floor is no longer held and connected is
                        // false.
                        setState(ST_RELEASING_MIKE);
                        releaseMike();
                        break;

                     case ST_SETUP_CHECKING_PLAY:
                     case ST_SETUP_CHECKING_REPLAY:
                     case ST_SETUP_RELEASING_MIKE:
                     case ST_AWAITING_MIKE:
                     case ST_RELEASING_MIKE:
                     case ST_SETUP_RECORDING:
                     case ST_SETUP_AWAITING_MIKE:
                     case ST_SETUP_AWAITING_PLAY:
                     case ST_SETUP_PLAYING:
                     case ST_SETUP_REPLAYING:
                     case ST_SETUP_AWAITING_RECORD:
                        break;

                     default:
                        Debug.exception(this, "updateState",
                           new IllegalStateException(operation), false);

                        break;
                  }
               }

               break;

            case EV_FLOOR_GRANTED_ME:

               if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                  break;
               }

               // Floor ownership and talker are recorded before the state switch, even in states
               // that then refuse the grant.
               setHaveTheFloor(true);

               PTTEvent ptte = (PTTEvent)event;

               updateTalkerAddr(ptte.getAddress());

               switch (state)
               {
                  case ST_DISCONNECTED:

                     {
                        String diagnostic =
                           ("Floor granted in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  case ST_RELEASING_FLOOR:

                     //(e.g. double click)
                     stateMessage("Firing AudioProtocol.PTT_RELEASE");
                     // A grant that arrives after the user has let go is returned at once with
                     // command 2.
                     fireChannelData((byte)2);
                     break;

                  case ST_CONNECTED:

                     //(e.g. double click)
                     stateMessage("Firing AudioProtocol.PTT_RELEASE");
                     fireChannelData((byte)2);
                     break;

                  case ST_AWAITING_FLOOR:
                     quenchWatchdog();
                     // Encoders are reset before the mike is requested; no samples are sent until
                     // AUDIO_BEGIN moves the state to ST_TALKING.
                     SampleDataEvent.resetEncoders();

                     //Go to mike request, and don't process new audio until ready
                     setState(ST_AWAITING_MIKE);
                     requestMike();

                     break;

                  case ST_TALKING:
                  case ST_AWAITING_MIKE:
                  case ST_RELEASING_MIKE:
                  case ST_LISTENING:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                     {
                        String diagnostic =
                           ("Floor granted in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_FLOOR_GRANTED_OTHER:

               if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_GRANTED_OTHER");
                  break;
               }

               // Recording another talker also drops any floor this client thought it held.
               setHaveTheFloor(false);

               ptte = (PTTEvent)event;

               updateTalkerAddr(ptte.getAddress());

               switch (state)
               {
                  case ST_AWAITING_MIKE:
                  case ST_DISCONNECTED:
                  case ST_TALKING:

                     //Impossible
                     {
                        String diagnostic =
                           ("Floor granted to another in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  case ST_RELEASING_MIKE:

                     break;

                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:

                     break;

                  case ST_CONNECTED:
                  case ST_LISTENING:

                     // Connected or listening clients start listening to the new talker with reset
                     // decoders.
                     setState(ST_LISTENING);
                     SampleDataEvent.resetDecoders();
                     break;

                  case ST_AWAITING_FLOOR:
                  case ST_RELEASING_FLOOR:

                     quenchWatchdog();
                     // A pending request or release is overtaken by another client's grant: the
                     // watchdog is quenched and the bean listens, or rests disconnected if the
                     // channel went down.
                     setState(!connected ? ST_DISCONNECTED : ST_LISTENING);
                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_FLOOR_REVOKED_ME:

               if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                  break;
               }

               // Floor and talker are cleared only if this client held the floor; a revoke
               // following a request that was never granted changes neither.
               if (haveTheFloor)
               {
                  setHaveTheFloor(false);
                  updateTalkerAddr(NULL_ADDRESS);
               }

               switch (state)
               {
                  case ST_CONNECTED:
                  case ST_RELEASING_MIKE:
                     break;

                  case ST_AWAITING_MIKE:

                     //Arrives before the floor request response
                     break;

                  case ST_TALKING:
                     // Losing the floor while talking stops the mike; its AUDIO_END then picks the
                     // resting state.
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_AWAITING_FLOOR:
                  case ST_RELEASING_FLOOR:
                     quenchWatchdog();
                     // A revoke while requesting or releasing ends the wait and picks the resting
                     // state from connection and talker.
                     setState(!connected ? ST_DISCONNECTED :
                              talkerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_LISTENING);
                     break;

                  case ST_DISCONNECTED:
                  case ST_LISTENING:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                     {
                        String diagnostic =
                           ("Floor revoked in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_FLOOR_REVOKED_OTHER:
               ptte = (PTTEvent)event;

               // Only a revoke of the recorded talker clears it; a revoke naming some other
               // address leaves the talker in place.
               if (ptte.getAddress() == talkerAddr)
                  updateTalkerAddr(NULL_ADDRESS);

               switch (state)
               {
                  case ST_CONNECTED:
                  case ST_LISTENING:
                     // Connected and listening are re-chosen from whether a talker remains.
                     setState(talkerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_LISTENING);
                     break;

                  case ST_DISCONNECTED:
                  case ST_AWAITING_FLOOR:
                  case ST_RELEASING_FLOOR:

                     break;

                  case ST_AWAITING_MIKE:
                  case ST_RELEASING_MIKE:
                  case ST_TALKING:

                     break;

                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_SET_UP_AUDIO:

               switch (state)
               {
                  case ST_DISCONNECTED:
                  case ST_CONNECTED:
                  case ST_LISTENING:
                     setState(ST_SETUP_AWAITING_PLAY);

                     // Setup runs on a new thread: it marks the user away if not already, mutes
                     // incoming audio, loads the phrase and plays it. Its setState calls wait for
                     // stateLock, so they take effect after this transition finishes.
                     new Thread(
                        new Runnable()
                        {
                           public void run()
                           {
                              // Step away from the session while testing.
                              ClientInfo me = clients.getMyClient();

                              if ((me != null) && !me.getProperty(AWAY_PROPERTY, false))
                              {
                                 me.setProperty(AWAY_PROPERTY, true);
                                 awayPropertySet = true;
                              }

                              muteForSetup = true;
                              loadSetupAudio();
                              setState(ST_SETUP_PLAYING);
                              playAudioQueue();
                           }
                        }).start();

                     break;

                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:

                     // Setup is already in progress.
                     new Thread(
                        new Runnable()
                        {
                           public void run()
                           {
                              // A setup request while setup or a floor exchange is running only
                              // beeps, on its own thread.
                              HDAudio.beep();
                           }
                        }).start();

                     break;

                  case ST_AWAITING_FLOOR:
                  case ST_AWAITING_MIKE:
                  case ST_TALKING:
                  case ST_RELEASING_MIKE:
                  case ST_RELEASING_FLOOR:

                     // Setup is not possible while holding the floor.
                     new Thread(
                        new Runnable()
                        {
                           public void run()
                           {
                              HDAudio.beep();
                           }
                        }).start();

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_TIMEOUT:

               // A timeout quenched by quenchWatchdog is dropped; startWatchdog and the end of
               // setup playback clear the flag.
               if (ignoreTimeOut)
               {
                  stateMessage("Ignoring false time-out");
                  break;
               }

               switch (state)
               {
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_DISCONNECTED:
                  case ST_CONNECTED:
                  case ST_SETUP_CHECKING_PLAY:

                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_LISTENING:
                  case ST_TALKING:

                     //Impossible
                     {
                        String diagnostic =
                           ("Watchdog timeout in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  case ST_SETUP_PLAYING:

                     // Playback has finished: the speaker slider is locked for the record stage,
                     // and a new thread clears the queue and requests the mike once this call
                     // releases the lock.
                     setState(ST_SETUP_CHECKING_PLAY);
                     spkrLevel.setEnabled(false);

                     new Thread(
                        new Runnable()
                        {
                           public void run()
                           {
                              // Move on to recording the user's test audio.
                              setState(ST_SETUP_AWAITING_RECORD);

                              synchronized (audioQueue)
                              {
                                 audioQueue.clear();
                              }

                              setState(ST_SETUP_AWAITING_MIKE);
                              requestMike();
                           }
                        }).start();

                     break;

                  case ST_SETUP_REPLAYING:

                     // Replay has finished; setup is ended from a separate thread that re-enters
                     // updateState after this call returns.
                     setState(ST_SETUP_CHECKING_REPLAY);

                     new Thread(
                        new Runnable()
                        {
                           public void run()
                           {
                              updateState(EV_TERMINATE_SETUP, null);
                           }
                        }).start();

                     break;

                  case ST_SETUP_AWAITING_MIKE:

                     // Marks the request as timed out so a late AUDIO_BEGIN is ignored and the
                     // coming AUDIO_END ends setup without replay; the user is told that audio did
                     // not start.
                     timedOutRequestingMike = true;
                     setState(ST_SETUP_RELEASING_MIKE);
                     releaseMike();

                     new Thread(
                        new Runnable()
                        {
                           public void run()
                           {
                              ModalDialog.showMessageDialog(
                                 AudioBean.this, i18n.getString("AudioBean.noAudioMsg"),
                                 i18n.getString("AudioSystem.errorTitle"), 0);
                           }
                        }).start();

                     break;

                  case ST_AWAITING_FLOOR:

                     // No answer to the floor request: a release is sent, which re-arms the
                     // watchdog for its own reply.
                     setState(ST_RELEASING_FLOOR);
                     releaseFloor();
                     break;

                  case ST_AWAITING_MIKE:

                     // The mike did not start in time; a late begin is ignored and the mike is
                     // released, whose end in turn releases the floor.
                     timedOutRequestingMike = true;
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_SETUP_RECORDING:

                     // The 10-second recording limit ran out; the mike is released as if the
                     // button had been let go.
                     setState(ST_SETUP_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_RELEASING_MIKE:
                     // The mike did not stop in time; a late AUDIO_END is ignored and the floor is
                     // released directly.
                     timedOutReleasingMike = true;
                     setState(ST_RELEASING_FLOOR);
                     releaseFloor();
                     break;

                  case ST_SETUP_RELEASING_MIKE:
                     timedOutReleasingMike = true;

                     // The error dialog is skipped when the mike request had already timed out,
                     // since that timeout showed the same message.
                     if (!timedOutRequestingMike)
                        new Thread(new Runnable()
                           {
                              public void run()
                              {
                                 ModalDialog.showMessageDialog(
                                    AudioBean.this, i18n.getString("AudioBean.noAudioMsg"),
                                    i18n.getString("AudioSystem.errorTitle"), 0);
                              }
                           }).start();

                     updateState(EV_TERMINATE_SETUP, null);

                     break;

                  case ST_RELEASING_FLOOR:
                     // No reply to the release: the bean stops waiting, drops the floor and
                     // talker, and rests in connected or disconnected.
                     setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                     setHaveTheFloor(false);
                     updateTalkerAddr(NULL_ADDRESS);
                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_TALKING_ALLOWED:
               // The flag is stored in every state; re-entering ST_CONNECTED or ST_LISTENING
               // repaints the button with the new permission.
               talkingAllowed = true;

               switch (state)
               {
                  case ST_DISCONNECTED:
                  case ST_TALKING:
                  case ST_AWAITING_FLOOR:
                  case ST_RELEASING_MIKE:
                  case ST_RELEASING_FLOOR:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_AWAITING_MIKE:
                     break;

                  case ST_CONNECTED:
                  case ST_LISTENING:
                     setState(state);
                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_TALKING_BANNED:
               // A ban drops any held floor first; talking stops the mike, and other states just
               // keep the flag for later.
               setHaveTheFloor(false);
               updateTalkerAddr(NULL_ADDRESS);
               talkingAllowed = false;

               switch (state)
               {
                  case ST_DISCONNECTED:
                  case ST_AWAITING_FLOOR:
                  case ST_AWAITING_MIKE:
                  case ST_RELEASING_MIKE:
                  case ST_RELEASING_FLOOR:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_REPLAYING:
                  case ST_SETUP_CHECKING_REPLAY:
                     break;

                  case ST_LISTENING:
                  case ST_CONNECTED:
                     setState(state);
                     break;

                  case ST_TALKING:
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            case EV_TERMINATE_SETUP:

               switch (state)
               {
                  case ST_SETUP_CHECKING_PLAY:
                  case ST_SETUP_CHECKING_REPLAY:
                  case ST_SETUP_AWAITING_PLAY:
                  case ST_SETUP_AWAITING_RECORD:
                  case ST_SETUP_AWAITING_MIKE:
                  case ST_SETUP_RECORDING:
                  case ST_SETUP_RELEASING_MIKE:
                  case ST_SETUP_PLAYING:
                  case ST_SETUP_REPLAYING:

                     // Ends any setup stage: the speaker slider is re-enabled, the resting state
                     // chosen from connection and talker, the away flag reset only if setup set
                     // it, and incoming audio unmuted.
                     spkrLevel.setEnabled(true);
                     setState(!connected ? ST_DISCONNECTED :
                              talkerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_LISTENING);

                     ClientInfo ci = clients.getMyClient();

                     if ((ci != null) && awayPropertySet)
                        ci.setProperty(AWAY_PROPERTY, false);

                     muteForSetup = false;
                     awayPropertySet = false;
                     break;

                  case ST_TALKING:
                  case ST_DISCONNECTED:
                  case ST_CONNECTED:
                  case ST_LISTENING:

                  case ST_AWAITING_FLOOR:
                  case ST_AWAITING_MIKE:
                  case ST_RELEASING_MIKE:
                  case ST_RELEASING_FLOOR:
                     {
                        String diagnostic =
                           ("Setup termination in state " + getStateName(state));

                        Debug.exception(this, "updateState",
                           new IllegalStateException(diagnostic), false);
                     }

                     break;

                  default:
                     Debug.exception(this, "updateState",
                        new IllegalStateException(operation), false);

                     break;
               }

               break;

            default:
               {
                  String diagnostic =
                     ("Invalid event index: " + eventCode);

                  // Event codes outside the table are reported and change nothing.
                  Debug.exception(this, "updateState",
                     new IllegalArgumentException(diagnostic), false);
               }

               break;
         }
      }

      Debug.lockLeave(this, "updateState", "stateLock", stateLock);
      // Setup mode is refreshed after the lock is released, so enableItems is not called from
      // inside this method's stateLock section.
      setSetupMode();
   }//end updateState()

   /* I18N */

   static Class classForName(String className)
   {
      try
      {
         return (Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         // A missing class becomes NoClassDefFoundError, which aborts static initialization of
         // i18n.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Handles a volume acknowledgement.  When the client whose volume
    * adjustment is pending acknowledges it, the volume buttons are
    * re-enabled.
    */
   private class VolAckUI
      implements Runnable
   {
      private short fromAddr;

      private VolAckUI(short fromAddr)
      {
         this.fromAddr = fromAddr;
      }//end VolAckUI()

      public void run()
      {
         // Only the acknowledgement from the pending target re-enables the buttons; any other
         // sender, including removal of an unrelated client, is ignored.
         if (volAckPending == fromAddr)
         {
            incBtn.setEnabled(true);
            decBtn.setEnabled(true);
            volAckPending = NULL_ADDRESS;
         }
      }//end run()
   }//end VolAckUI


   private class AdjustVolumeUI
      implements Runnable
   {
      private int adjGain;

      private AdjustVolumeUI(int adjGain)
      {
         this.adjGain = adjGain;
      }//end AdjustVolumeUI()

      /** [in AWT event] */
      public void run()
      {
         // Setting the slider on the Swing thread also applies the gain to the hardware through
         // micLevel_stateChanged.
         micLevel.setValue(adjGain);
      }//end run()
   }//end AdjustVolumeUI


   private class LevelChangedUI
      implements Runnable
   {
      private int peak;

      private LevelChangedUI(int peak)
      {
         this.peak = peak;
      }//end LevelChangedUI()

      /** [in AWT event] */
      public void run()
      {
         // Runs on the Swing thread with the peak captured when the level event arrived.
         micVU.setLevel(peak);
      }//end run()
   }//end LevelChangedUI()

   /**
    * Mutes the talker until chosen listeners report no backlog, then re-checks on each status
    * update.
    */
   public class WaitForListeners
      implements ActionListener
   {
      private boolean waitForSelected = false;

      public void actionPerformed(
         ActionEvent e)
      {
         // Choosing an item while holding the floor mutes talk if any chosen listener reports a
         // backlog; the choice is kept for later re-checks and ignored without the floor.
         if (haveTheFloor)
         {
            waitForSelected =
               (e.getSource() == waitForSelectedListeners);

            if (waitForSelected)
               setTalkMuted(selectedListenersNotQuesced());
            else
               setTalkMuted(groupListenersNotQuesced());
         }
      }//end actionPerformed()

      /**
       * Called from showStatus on each status update while muted, so talk unmutes once every
       * chosen listener reports zero.
       */
      public void checkListeners()
      {
         if (waitForSelected)
            setTalkMuted(selectedListenersNotQuesced());
         else
            setTalkMuted(groupListenersNotQuesced());
      }//end checkListeners()

      public void changeFloor()
      {
         // Any floor change unmutes, so waiting never carries over to the next turn.
         setTalkMuted(false);
      }
   }//end WaitForListeners

   public class GroupListener
      implements ClientGroupListener
   {
      public void clientGroupCreated(
         ClientGroupEvent event)
      {
      }

      public void clientGroupDeleted(
         ClientGroupEvent event)
      {
      }

      public void clientGroupChanged(
         ClientGroupEvent event)
      {
         // Only a change to this client's own group clears the indicators; group creation and
         // deletion are ignored.
         ClientInfo clientInfo = event.getClient();

         if (clientInfo == clients.getMyClient())
            clearStatusIndicators();
      }
   }//end GroupListener
}//end AudioBean
