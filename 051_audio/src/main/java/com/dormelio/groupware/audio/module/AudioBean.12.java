package com.dormelio.groupware.audio.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.LinkedList;
import javax.swing.JToggleButton;

/**
 * Singleton audio controller that funnels button, channel, floor, mike and speaker events into one
 * numbered state machine.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener, ChannelListener, InputListener, ItemListener,
        PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
   /** Module's string resources */
   private static I18n i18n = I18n.create(AudioBean.class);

   /** Flag to indicate whether we're awaiting the release of the floor */
   private volatile boolean awaitingFloorRelease = false;

   /**
    * Flag to indicate a channel connection state
    */
   private volatile boolean connected = false;

   /**
    * Flag to move focus back to the talk button after a state change
    */
   private volatile boolean moveFocusToTalkBtn = false;

   /**
    * Flag to mute incoming audio while sending mike samples.
    */
   private volatile boolean muteWhenTalking = false;

   /** Address of local client's channel */
   private volatile short myAddr = -32767;

   /** Index of local client in talkers list */
   private volatile int myTalkerIdx = -1;

   /** State variable to keep track of the state machine */
   private volatile int state = 6;

   /**
    * Flag to indicate that we timed out releasing the mike -- used to ignore the
    * response as it may come too late to be processed.
    */
   private volatile boolean timedOutReleasingMike = false;

   /**
    * Flag to indicate that we timed out requesting the mike -- used to ignore
    * the response as it may come too late to be processed.
    */
   private volatile boolean timedOutRequestingMike = false;

   /**
    * Flag to indicate whether mike samples arriving after the mike was released
    * are still accepted once.
    */
   private boolean acceptLateMikeSamples = false;

   /**
    * Receives each talker's encoded audio while capture is active.
    */
   private ContentCapture contentCapture;

   /**
    * Queried on every incoming packet for the capture and echo settings.
    */
   private ContentCaptureProvider contentCaptureProvider;

   /**
    * Outgoing mike packets retained while silence is being suppressed.
    */
   private LinkedList<short[]> audioPacketQueue = new LinkedList<short[]>();

   /**
    * Number of milliseconds of audio saved in the audio packet queue.
    */
   private int audioPacketQueuedMillis = 0;

   /**
    * Number of milliseconds of silence suppressed since the last non-silent
    * packet.
    */
   private int consecutiveSilenceMillis = 0;

   /**
    * Flag to control automatic gain control (AGC) of microphone input
    */
   private boolean enableAGC = true;

   /**
    * Flag to control automatic boost restoration of microphone input
    */
   private boolean enableBoostRestore = true;

   /**
    * Flag to control peak restriction used with automatic boost restoration of
    * microphone input
    */
   private boolean enablePeakLimit = true;

   /** Instance of the audio engine (performs all core audio operations) */
   private AudioEngine engine = null;

   /** Number of events in the event history */
   private int eventHistCnt = 0;

   /** Event history for debugging assistance */
   private int[] eventHistEvents = new int[100];

   /** Event history for debugging assistance */
   private int[] eventHistStates = new int[100];

   /** Event history for debugging assistance */
   private long[] eventHistTimes = new long[100];

   /** Flag to indicate whether we have gotten the floor */
   private boolean haveTheFloor = false;

   /**
    * Flag to ignore watchdog time-outs
    */
   private boolean ignoreTimeOut = false;

   /**
    * Number of milliseconds since the last non-silent mike packet.
    */
   private int millisSinceLastNonsilence = 0;

   /**
    * Holds a reference to the samples that the last microphone event contained.
    */
   private short[] microphoneSamples = null;

   /** Codec for encoding local audio from the microphone */
   private ECELPCodec mikeCodec = new ECELPCodec();

   /** Main audio module */
   private AudioModule module = null;

   /** Flag to indicate whether the user interface mute is active */
   private boolean mute = false;

   /** Flag to mute speaker output during setup */
   private boolean muteForSetup = false;

   /**
    * Minimum number of milliseconds between gain boost restorations.
    */
   private int millisBetweenBoosts = 200;

   /**
    * Level below which local mike audio doesn't trigger gain boost attempts.
    */
   private int muteThreshold = 10;

   /**
    * Recent mike levels used to track the background noise floor.
    */
   private LinkedList<NoiseInfo> noiseFloorQueue = new LinkedList<NoiseInfo>();

   /**
    * Number of milliseconds of mike levels kept for tracking the noise floor.
    */
   private int noiseFloorSamplePeriod = 500;

   /** Peak incoming microphone noise level. */
   private int noisePeak = 0;

   /** Number of milliseconds of audio in the noise floor queue. */
   private int noiseQueueMillis = 0;

   /**
    * Gain boosts are only restored while the noise peak is below a quarter of
    * this level.
    */
   private int nonsilenceGainBoostThreshold = 1000;

   /**
    * Level below which microphone audio is considered silent.
    */
   private int nonsilenceThreshold = 2000;

   /** Save outgoing audio to file -- for debugging */
   private BufferedOutputStream outgoingSaveStrm = null;

   /** Receive queue (network to speaker) */
   private ReceiveQueue recvQ = null;

   /** Addresses of channels with audio actively coming in */
   private short[] remoteTalkerAddrs = new short[34];

   /** Number of remote talkers */
   private int remoteTalkerCnt = 0;

   /** Speaker VU meters for remote talkers */
   private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

   /**
    * Defines the maximum amount of silence (milliseconds) to retain in the audio
    * packet queue when silence is being suppressed.
    */
   private int retainedSilenceLimit = 20;

   /**
    * Holds the current running gain applied by automatic gain control.
    */
   private double runningGain = 1.0;

   /**
    * Number of milliseconds of silence needed before silence is suppressed.
    */
   private int silenceSustainLimit = 1500;

   /** Codecs for decoding remote talker audio */
   private ECELPCodec[] spkrCodecs = new ECELPCodec[34];

   /** Speaker status */
   private int spkrStatus = -1;

   /** Synchronizer for use in state machine updates */
   private Object stateLock = new Object();

   /** Talk button -- used for state change updates */
   private JToggleButton talkBtn = new JToggleButton();

   /**
    * Minimum number of talkers before silence is suppressed.
    */
   private int talkerSilenceLimit = 2;

   /** Addresses of channels with potential audio coming in */
   private short[] talkerAddrs = new short[34];

   /** Last packet size (ms) received from each talker */
   private int[] talkerPktSizes = new int[34];

   /** Flag to indicate whether talking is allowed */
   private boolean talkingAllowed = false;

   /** System time when we last refreshed the boost in AGC */
   private long timeOfLastBoostRestore = 0L;

   /** Address to receive next volume ack */
   private short volAckPending = -32767;

   /** Transmit queue (microphone to network) */
   private TransmitQueue xmitQ = null;

   /** Periodic transmit bandwidth monitor */
   private LightweightTimer xmitSpeedMonitor = null;

   /** Previous transmit bandwidth monitored value */
   private int xmitSpeedMonitorPrevSpeed = 0;

   /**
    * Publishes the mic on and mic off messages when the mike starts and stops.
    */
   private AudioPublisher msgPublisher;

   private Imps imps;

   /**
    * When null, incoming audio does not update the speaker level.
    */
   private VUFeature volumeLevelVUFeature;

   /**
    * Decides whether event 14 moves states 3 and 7 to 12, and whether event 15 leaves 12.
    */
   private boolean switchedOK;

   /**
    * Level and duration in ms of one mike packet, kept for the noise floor window.
    */
   class NoiseInfo
   {
      private int level;
      private int millis;

      public NoiseInfo(int level, int millis)
      {
         this.level = level;
         this.millis = millis;
      }

      public int getLevel()
      {
         return level;
      }

      public int getMillis()
      {
         return millis;
      }
   }

   /**
    * Processes an event passed by some protocol handler and changes the
    * module's state as appropriate. This calls any necessary routines and takes
    * care of all of the control logic required for audio.
    *
    * @param eventCode
    *           event code
    * @param eventData
    *           additional information for the event, if any
    */
   private void updateState(int eventCode, Object eventData)
   {
      // All events are applied one at a time under stateLock, so each transition sees a stable
      // state.
      Debug.lockEnter(this, "updateState", "stateLock", stateLock);
      synchronized (stateLock)
      {
         // show a summary of what we're handling and update the event history
         String operation = "Got " + getEventName(eventCode) + " in " + getStateName(state);
         stateMessage(operation);
         // The history is a ring of 100 entries; for example, the 105th event overwrites slot 4.
         int histIdx = eventHistCnt++ % 100;
         eventHistEvents[histIdx] = eventCode;
         eventHistStates[histIdx] = state;
         eventHistTimes[histIdx] = System.currentTimeMillis();
         // process the event and calculate the next state
         String diagnostic;
         byte[] floorData;
         short talkerAddr;
         int talkerIdx;
         boolean interactive;

         // The dispatch label lets an inner switch skip the code after it. Examples are the
         // setState(6) for a disconnect, the mike-sample processing, and the floor release after
         // the mike stops.
         dispatch:
         switch (eventCode)
         {
            case 1 :
               // talk button pressed
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 4 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 12 :
                     diagnostic = "Button pressed in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case 3 :
                  case 7 :
                     moveFocusToTalkBtn = talkBtn.hasFocus();
                     setState(1);
                     requestFloor();
                     break;

                  case 5 :
                     setState(4);
                     break;

                  case 6 :
                  case 13 :
                     setUpAudio();
                     break;

                  case 11 :
                     setState(10);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 2 :
               // talk button released
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 3 :
                  case 7 :
                  case 12 :
                     diagnostic = "Button released in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case 4 :
                  case 5 :
                  case 10 :
                  case 11 :
                     // This is set before entering state 9 so that exactly one mike packet that
                     // arrives after the release is still processed. The state 9 branch of the
                     // mike-sample event clears it again.
                     acceptLateMikeSamples = true;
                     moveFocusToTalkBtn = talkBtn.hasFocus();
                     setState(9);
                     releaseMike();
                     break;

                  case 6 :
                  case 8 :
                  case 9 :
                  case 13 :
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 3 :
               // channel disconnected: release channel resources
               if (connected)
               {
                  // reset the periodic transmit bandwidth monitor
                  if (xmitSpeedMonitor != null)
                  {
                     xmitSpeedMonitor.cancel();
                  }
                  // free all resources allocated for audio
                  myAddr = -32767;

                  connected = false;
                  awaitingFloorRelease = false;
                  talkingAllowed = false;
                  haveTheFloor = false;
                  clearAllTalkers();
                  spkrStatus = -1;

                  recvQ.abort(false);
                  recvQ = null;
                  xmitQ.abort();
                  xmitQ = null;

                  mikeCodec.closeEncoder();
                  // Every slot of spkrCodecs must hold a codec by now, since each one is
                  // dereferenced.
                  for (int i = 0; i < spkrCodecs.length; i++)
                  {
                     spkrCodecs[i].closeDecoder();
                  }
                  // move to the appropriate state
                  switch (state)
                  {
                     case 1 :
                     case 8 :
                        quenchWatchdog();
                        break;

                     case 2 :
                     case 9 :
                        break dispatch;

                     case 3 :
                     case 7 :
                        break;

                     case 4 :
                     case 5 :
                     case 10 :
                     case 11 :
                        setState(9);
                        releaseMike();
                        break dispatch;

                     case 6 :
                     case 13 :
                        diagnostic = "Channel already disconnected in state " + getStateName(state);
                        LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                        break dispatch;

                     case 12 :
                        setState(13);
                        break dispatch;

                     default :
                        LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                        break dispatch;
                  }
                  setState(6);
               }
               break;

            case 4 :
               // channel connected: allocate our resources
            {
               // A repeated connect is ignored, so existing queues are not replaced.
               if (connected)
               {
                  break;
               }
               // If either queue cannot be created, both are cleared and connected stays false,
               // leaving the state unchanged.
               try
               {
                  recvQ = new ReceiveQueue();
                  recvQ.addReceiveListener(this);
                  xmitQ = new TransmitQueue();
                  xmitQ.addTransmitListener(this);
               }
               catch (Throwable t)
               {
                  LogSupport.exception(this, "updateState", t, false);
                  recvQ = null;
                  xmitQ = null;
                  break;
               }
               // initialize settings that must be available all the time
               ClientInfo me = clients.getMyClient();
               me.setProperty("audioMuteWhenTalking", muteWhenTalking);
               if (engine != null)
               {
                  // The speaker backlog trim limit is 3 for playback and 100 otherwise, set only
                  // when an engine exists.
                  AudioEngine.setSpkrBacklogMaxTrimPct(isPlayback()? 3: 100);
               }
               // The address is stored before connected is raised, so code that sees connected
               // also sees the address.
               myAddr = clients.getMyAddress();
               connected = true;
               // schedule the periodic transmit bandwidth monitor
               if (xmitSpeedMonitor != null)
               {
                  xmitSpeedMonitorPrevSpeed = 0;
                  // The first bandwidth check runs 1000 ms after connect, starting from a previous
                  // speed of 0.
                  xmitSpeedMonitor.scheduleIn(1000L);
               }
               // move to the appropriate state
               switch (state)
               {
                  case 1 :
                  case 3 :
                  case 4 :
                  case 5 :
                  case 7 :
                  case 8 :
                  case 10 :
                  case 11 :
                  case 12 :
                     diagnostic = "Channel already connected in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case 2 :
                  case 9 :
                     break;

                  case 6 :
                     setState(3);
                     break;

                  // Coming back from 13, the state moves to 12 and the best telephony provider, if
                  // any, is set to mode 2.
                  case 13 :
                  {
                     setState(12);
                     TelephonyAPI telephony = (TelephonyAPI) imps.findBest(TelephonyAPI.class);
                     if (telephony != null)
                     {
                        telephony.setAudioMode(2);
                     }
                     break;
                  }

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case 5 :
               // floor granted to us
            {
               if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                  break;
               }
               // A grant that arrives after we gave up on our request is ignored entirely and does
               // not add us as a talker.
               if (awaitingFloorRelease)
               {
                  break;
               }
               // show that we're talking now
               floorData = (byte[]) eventData;
               // The talker index is the unsigned third byte, from 0 to 255. Packets shorter than
               // 3 bytes use index 0.
               myTalkerIdx = (floorData.length < 3) ? 0 : floorData[2] & 0xFF;
               addTalker(myAddr, myTalkerIdx);
               setHaveTheFloor(true);
               updateTalkerDesc();
               // Talker bookkeeping above happens in every state. Only state 1 moves on, to
               // request the mike.
               switch (state)
               {
                  case 1 :
                     quenchWatchdog();
                     setState(2);
                     requestMike();
                     break;

                  case 2 :
                  case 3 :
                  case 4 :
                  case 5 :
                  case 7 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 11 :
                  case 12 :
                     diagnostic = "Floor granted in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case 6 :
                  case 13 :
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case 6 :
               // floor granted to another talker
            {
               floorData = (byte[]) eventData;
               talkerAddr = loadShortField(floorData, 0);
               talkerIdx = (floorData.length < 3) ? 0 : floorData[2] & 0xFF;
               // show that this person can now be heard
               addTalker(talkerAddr, talkerIdx);
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 4 :
                  case 5 :
                  case 6 :
                  case 8 :
                  case 9 :
                  case 12 :
                  case 13 :
                     break;

                  case 3 :
                  case 7 :
                     // A new remote talker moves 3 to 7, 10 to 4 and 11 to 5.
                     setState(7);
                     break;

                  case 10 :
                     setState(4);
                     break;

                  case 11 :
                     setState(5);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case 7 :
               // floor revoked from us
            {
               if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                  break;
               }
               // show that we are no longer talking if we're not the chair
               if (!ChairProtocol.getChair(clients).isMe())
               {
                  clearStatusIndicators();
               }
               myTalkerIdx = -1;
               talkerAddr = myAddr;
               // Our own entry is removed only if it is present.
               if (getTalkerIndex(talkerAddr) >= 0)
               {
                  removeTalker(talkerAddr);
               }
               // don't hold the floor any longer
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
                  case 1 :
                  case 8 :
                     quenchWatchdog();
                     // The next state is 6 when disconnected, 3 when countTalkers(true, false)
                     // finds none, and 7 otherwise.
                     setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);
                     break;

                  case 2 :
                  case 3 :
                  case 6 :
                  case 7 :
                  case 9 :
                  case 12 :
                  case 13 :
                     break;

                  case 4 :
                  case 5 :
                  case 10 :
                  case 11 :
                     setState(9);
                     releaseMike();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case 8 :
               // floor revoked from another talker
            {
               // show that they cannot be heard any longer
               floorData = (byte[]) eventData;
               talkerAddr = loadShortField(floorData, 0);
               removeTalker(talkerAddr);
               // A volume ack still pending for this talker is processed when its floor is
               // revoked.
               if (talkerAddr == volAckPending)
               {
                  processVolAck(talkerAddr);
               }
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 3 :
                  case 6 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 11 :
                  case 12 :
                  case 13 :
                     break;

                  case 4 :
                     // States 4/10 and 5/11 are pairs that differ only in whether other talkers
                     // remain; losing the last one moves to the second state of the pair.
                     setState((countTalkers(true, false) > 0) ? 4 : 10);
                     break;

                  case 5 :
                     setState((countTalkers(true, false) > 0) ? 5 : 11);
                     break;

                  case 7 :
                     setState((countTalkers(true, false) > 0) ? 7 : 3);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case 9 :
               // mike muted
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 3 :
                  case 5 :
                  case 6 :
                  case 7 :
                  case 8 :
                  case 9 :
                  case 11 :
                  case 12 :
                  case 13 :
                     diagnostic = "Got MIKE_MUTED in " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case 4 :
                     AudioEngine.beep();
                     setState(5);
                     break;

                  case 10 :
                     AudioEngine.beep();
                     setState(11);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 10 :
               // local mike samples
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 3 :
                  case 6 :
                  case 7 :
                  case 8 :
                  case 12 :
                  case 13 :
                     // Mike samples arriving in a state that should not send stop engine input and
                     // are dropped.
                     engine.stopInput();
                     break dispatch;

                  case 4 :
                  case 10 :
                     break;

                  // In states 5 and 11 samples are discarded without stopping input.
                  case 5 :
                  case 11 :
                     break dispatch;

                  // In state 9, at most one late packet is let through, and only after the talk
                  // button was released.
                  case 9 :
                     if (!acceptLateMikeSamples)
                     {
                        break dispatch;
                     }
                     acceptLateMikeSamples = false;
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break dispatch;
               }
               // Samples are processed only while we hold the floor. Without it, the mike is
               // released instead.
               if (haveTheFloor)
               {
                  InputEvent ie = (InputEvent) eventData;
                  short[] samples = ie.getData();
                  if (useLegacy())
                  {
                     adjustMikePeak(samples);
                  }
                  if (useLegacy())
                  {
                     microphoneSamples = automaticGainControl(samples);
                  }
                  else
                  {
                     microphoneSamples = samples;
                  }
                  updateMikeVUMeter(microphoneSamples);
                  // The raw level is taken from the unprocessed samples, while the VU meter and
                  // the outgoing data use the processed ones.
                  int microphoneRawLevel = volumeLevel(samples);
                  // Packet duration assumes 8000 samples per second, using integer division. For
                  // example, 160 samples give 20 ms and 100 samples give 12 ms.
                  int packetMillis = 1000 * microphoneSamples.length / 8000;
                  // track the noise floor over the recent sample period
                  if (useLegacy())
                  {
                     // The noise floor window has its newest entry at the front and its oldest at
                     // the back. It is trimmed while it holds more than noiseFloorSamplePeriod ms,
                     // so with 20 ms packets it settles at 25 entries (500 ms).
                     noiseFloorQueue.addFirst(new NoiseInfo(microphoneRawLevel, packetMillis));
                     noiseQueueMillis += packetMillis;
                  }
                  trackForAudioActivityDetection(microphoneRawLevel, packetMillis);
                  if (useLegacy() && microphoneRawLevel > noisePeak)
                  {
                     noisePeak = microphoneRawLevel;
                  }
                  while (useLegacy() && !noiseFloorQueue.isEmpty() && noiseQueueMillis > noiseFloorSamplePeriod)
                  {
                     NoiseInfo infoPacket = noiseFloorQueue.removeLast();
                     noiseQueueMillis -= infoPacket.getMillis();
                     // the dropped packet held the peak, so recompute it
                     if (infoPacket.getLevel() >= noisePeak)
                     {
                        noiseQueueMillis = 0;
                        noisePeak = 0;
                        for (NoiseInfo info : noiseFloorQueue)
                        {
                           noiseQueueMillis += info.getMillis();
                           if (info.getLevel() > noisePeak)
                           {
                              noisePeak = info.getLevel();
                           }
                        }
                     }
                  }
                  int microphoneVolumeLevel;
                  if (useLegacy() && enableAGC)
                  {
                     // With AGC the level is scaled by the running gain; without AGC it is scaled
                     // by a fixed factor of 4. For example, a raw level of 600 becomes 2400 with
                     // the fixed factor, which is above the default silence threshold of 2000.
                     microphoneVolumeLevel = (int) ((float) microphoneRawLevel * runningGain);
                  }
                  else if (useLegacy())
                  {
                     microphoneVolumeLevel = (int) ((float) microphoneRawLevel * 4.0);
                  }
                  else
                  {
                     microphoneVolumeLevel = microphoneRawLevel;
                  }
                  boolean suppressedSilence = false;
                  // A gain boost is attempted only when all of these hold: the noise peak is below
                  // a quarter of nonsilenceGainBoostThreshold (250 by default), more than
                  // millisBetweenBoosts ms have passed since the last restore, the raw level
                  // exceeds muteThreshold, and peak limiting is on.
                  if (useLegacy() && enableBoostRestore && noisePeak < nonsilenceGainBoostThreshold / 4.0
                        && timeOfLastBoostRestore + millisBetweenBoosts < System.currentTimeMillis()
                        && microphoneRawLevel > muteThreshold && enablePeakLimit)
                  {
                     adjustLocalMikeGain(1.02F, false, true);
                  }
                  boolean suppressSilence = getPreferredSilenceSuppression(module.getPrefix(), module.getPreferences());
                  // Silence suppression applies only when the preference is on, the scaled level
                  // is below nonsilenceThreshold, no outgoing save file is open and
                  // countTalkers(true, false) is at least talkerSilenceLimit. Otherwise the
                  // silence timer restarts at zero.
                  if (suppressSilence && microphoneVolumeLevel < nonsilenceThreshold && outgoingSaveStrm == null
                        && countTalkers(true, false) >= talkerSilenceLimit)
                  {
                     // Silence is suppressed only after more than silenceSustainLimit ms of
                     // continuous silence. With 20 ms packets and the 1500 ms limit, the first 76
                     // silent packets (1520 ms) are still sent and the 77th is the first one held
                     // back, because the counter is checked before it is advanced.
                     if (millisSinceLastNonsilence > silenceSustainLimit)
                     {
                        if (AudioDebug.SILENCE_SUPPRESSION.show() && consecutiveSilenceMillis == 0)
                        {
                           LogSupport.message("begin silence suppression");
                        }
                        consecutiveSilenceMillis += packetMillis;
                        // keep only the most recent silence for later sending
                        if (retainedSilenceLimit > 0)
                        {
                           synchronized (audioPacketQueue)
                           {
                              while (!audioPacketQueue.isEmpty()
                                    && audioPacketQueuedMillis + packetMillis > retainedSilenceLimit)
                              {
                                 short[] droppedData = audioPacketQueue.removeFirst();
                                 int droppedMillis = 1000 * droppedData.length / 8000;
                                 audioPacketQueuedMillis -= droppedMillis;
                              }
                              // Resetting the count when the queue is empty keeps
                              // audioPacketQueuedMillis from drifting away from the queue
                              // contents.
                              if (audioPacketQueue.isEmpty())
                              {
                                 audioPacketQueuedMillis = 0;
                              }
                              audioPacketQueue.addLast(microphoneSamples);
                              audioPacketQueuedMillis += packetMillis;
                           }
                        }
                        suppressedSilence = true;
                     }
                     millisSinceLastNonsilence += packetMillis;
                  }
                  else
                  {
                     millisSinceLastNonsilence = 0;
                  }
                  // A non-silent packet first flushes the retained silence in arrival order and
                  // then sends itself. Both happen under the queue lock, so nothing can interleave
                  // with the flush.
                  if (!suppressedSilence)
                  {
                     synchronized (audioPacketQueue)
                     {
                        // send any retained silence ahead of the current packet
                        if (audioPacketQueue.size() > 0)
                        {
                           long preservedSilenceMillis = 0L;
                           do
                           {
                              short[] preservedSilence = audioPacketQueue.removeFirst();
                              // The product is computed in int and widened afterwards. For
                              // example, 160 samples give 20 ms.
                              preservedSilenceMillis += (long) (1000 * preservedSilence.length / 8000);
                              sendECELPData(preservedSilence);
                           }
                           while (audioPacketQueue.size() > 0);
                           if (AudioDebug.SILENCE_SUPPRESSION.show())
                           {
                              LogSupport.message("end silence suppression of " + consecutiveSilenceMillis
                                    + " ms with " + preservedSilenceMillis + " ms of preserved silence");
                           }
                           audioPacketQueuedMillis = 0;
                        }
                        sendECELPData(microphoneSamples);
                     }
                     consecutiveSilenceMillis = 0;
                  }
                  break;
               }
               setState(9);
               releaseMike();
               break;

            case 11 :
               // mike started (audio begin)
            {
               if (timedOutRequestingMike)
               {
                  stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");
                  break;
               }
               if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
               {
                  stateMessage("Ignoring EV_MIKE_STARTED");
                  break;
               }
               // The mic-on message is published before the state check, so it is sent even in
               // states that stop input.
               msgPublisher.sendMicOnMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_ON), true);

               switch (state)
               {
                  case 1 :
                  case 4 :
                  case 5 :
                  case 10 :
                  case 11 :
                     engine.stopInput();
                     diagnostic = "Got AUDIO_BEGIN in " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  // The mike started after our request. With the floor still held, the state
                  // becomes 4 or 10 depending on other talkers and the encoder is reset or opened;
                  // an open failure is only logged. Without the floor, the mike is released again.
                  case 2 :
                     quenchWatchdog();
                     if (haveTheFloor)
                     {
                        setState((countTalkers(true, false) > 0) ? 4 : 10);
                        if (mikeCodec.isEncoderOpen())
                        {
                           mikeCodec.resetEncoder();
                        }
                        else if (!mikeCodec.openEncoder())
                        {
                           LogSupport.error(this, "updateState", "Cannot open encoder");
                        }
                        if (AudioDebug.SAVE_OUTGOING.isEnabled())
                        {
                           openOutgoingSaveFile();
                        }
                        break;
                     }
                     setState(9);
                     releaseMike();
                     break;

                  case 3 :
                  case 6 :
                  case 7 :
                  case 8 :
                  case 9 :
                  case 12 :
                  case 13 :
                     engine.stopInput();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case 12 :
               // mike stopped (audio end)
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
               // The level reset and mic-off message happen before the state check, even in states
               // that ignore the event.
               setMikeLevel(0);
               msgPublisher.sendMicOffMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_OFF), true);
               switch (state)
               {
                  case 1 :
                  case 3 :
                  case 6 :
                  case 7 :
                  case 8 :
                  case 12 :
                  case 13 :
                     break dispatch;

                  case 2 :
                  case 9 :
                     quenchWatchdog();
                     break;

                  case 4 :
                  case 5 :
                  case 10 :
                  case 11 :
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break dispatch;
               }
               // Still holding the floor, we release it next. Otherwise only state 4 maps to 7;
               // every other case goes to 3, or to 6 when disconnected.
               if (haveTheFloor)
               {
                  setState(8);
                  releaseFloor();
                  break;
               }
               setState(!connected ? 6 : (state == 4) ? 7 : 3);
               break;

            case 13 :
               // mike unmuted
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 3 :
                  case 4 :
                  case 6 :
                  case 7 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 12 :
                  case 13 :
                     diagnostic = "Got MIKE_UNMUTED in " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case 5 :
                     AudioEngine.beep();
                     setState(4);
                     break;

                  case 11 :
                     AudioEngine.beep();
                     setState(10);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 14 :
               interactive = (Boolean) eventData;
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 4 :
                  case 5 :
                  case 6 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 11 :
                  case 12 :
                  case 13 :
                     break;

                  // Only states 3 and 7 react. With switchedOK the state moves to 12; without it,
                  // the idle state is recomputed.
                  case 3 :
                  case 7 :
                     if (!switchedOK)
                     {
                        setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);
                        break;
                     }
                     setState(12);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 15 :
               interactive = (Boolean) eventData;
               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 3 :
                  case 4 :
                  case 5 :
                  case 6 :
                  case 7 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 11 :
                  case 13 :
                     break;

                  // Leaving 12 happens only when switchedOK is set.
                  case 12 :
                     if (switchedOK)
                     {
                        setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);
                     }
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 16 :
               // pass along the speaker audio to the engine for playback
            {
               ChannelDataEvent cde = (ChannelDataEvent) eventData;
               // The command byte is read as unsigned and offset by 64. Commands 64 to 97
               // therefore map to talker slots 0 to 33; for example, command 70 is slot 6.
               // Anything outside every per-talker array is dropped.
               int cmd = cde.getCommand() & 0x0FF;
               talkerIdx = cmd - 64;
               if (talkerIdx < 0 || talkerIdx >= talkerAddrs.length || talkerIdx >= spkrCodecs.length
                     || talkerIdx >= talkerPktSizes.length)
               {
                  if (AudioDebug.GENERAL.isEnabled())
                  {
                     LogSupport.message(this, "onReceive", "Received samples for an invalid talker index: " + talkerIdx);
                  }
                  break;
               }
               talkerAddr = talkerAddrs[talkerIdx];
               // -32767 marks an empty talker slot; it is the same value myAddr holds while
               // disconnected.
               if (talkerAddr == -32767)
               {
                  if (AudioDebug.GENERAL.isEnabled())
                  {
                     LogSupport.message(this, "onReceive", "Received samples from an unopen audio stream");
                  }
                  break;
               }

               byte[] ecelpData = cde.getContents();
               if (AudioDebug.TALKER_PACKET_SIZES.isEnabled())
               {
                  // This is the packet duration estimated from the encoded size. For example, 36
                  // bytes give 40 ms. It is logged only when a talker's size changes.
                  int pktSize = ecelpData.length * 20 / 18;
                  if (talkerPktSizes[talkerIdx] != pktSize)
                  {
                     ClientInfo ci = clients.get(talkerAddr);
                     String talkerName = (ci == null) ? "?" : ci.getDisplayName();
                     LogSupport.message("Receiving " + pktSize + " ms packets from " + talkerName);
                     talkerPktSizes[talkerIdx] = pktSize;
                  }
               }

               // Content capture receives the encoded data before and regardless of mute, echo and
               // state.
               if (contentCaptureProvider.get().isCapturingData())
               {
                  contentCapture.sendAudio(talkerAddr, ecelpData);
               }

               // Audio is decoded only when an engine exists and echoing is on. Speaker output, VU
               // meters and speaker status are skipped entirely while muted or during setup.
               if ((engine != null) && contentCaptureProvider.get().isEchoingData())
               {
                  short[] samples = spkrCodecs[talkerIdx].decode(ecelpData);
                  if (!mute && !muteForSetup)
                  {
                     // update speaker volume VU meter
                     if (volumeLevelVUFeature != null)
                     {
                        int level = volumeLevel(samples);
                        setSpkrLevel(level);
                     }

                     if (ChairProtocol.getChair(clients).isMe())
                     {
                        // Per-talker speaker meters are fed only at the chair, and only for
                        // addresses in the remote talker list.
                        for (int i = 0; i < remoteTalkerCnt; i++)
                        {
                           if (talkerAddr == remoteTalkerAddrs[i])
                           {
                              remoteTalkerVUMeters[i].processSamples(0, samples);
                           }
                        }
                     }

                     // In state 12 and under load testing, decoded audio is metered but never
                     // written to the engine.
                     if (state != 12 && !AudioDebug.LOAD_TEST.isEnabled())
                     {
                        engine.write(talkerIdx, samples);
                     }
                     evaluateSpkrStatus();
                  }
               }
               break;
            }

            case 17 :
               // audio transmit allowed
               talkingAllowed = true;

               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 4 :
                  case 5 :
                  case 6 :
                  case 8 :
                  case 9 :
                  case 10 :
                  case 11 :
                  case 12 :
                  case 13 :
                     break;

                  case 3 :
                  case 7 :
                     refreshButtonState();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 18 :
               // audio transmit disallowed: release floor if holding floor
               if (haveTheFloor)
               {
                  // Our own talker entry is looked up by the current client address rather than
                  // myAddr.
                  removeTalker(clients.getMyClient().getAddress());
                  setHaveTheFloor(false);
               }
               talkingAllowed = false;

               switch (state)
               {
                  case 1 :
                  case 2 :
                  case 6 :
                  case 8 :
                  case 9 :
                  case 12 :
                  case 13 :
                     break;

                  case 3 :
                  case 7 :
                     refreshButtonState();
                     break;

                  // Losing permission while the mike is open forces a mike release.
                  case 4 :
                  case 5 :
                  case 10 :
                  case 11 :
                     setState(9);
                     releaseMike();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case 19 :
               // watchdog timeout: clean up unfinished requests and releases
            {
               // While ignoreTimeOut is set, every watchdog expiry is discarded.
               if (ignoreTimeOut)
               {
                  stateMessage("Ignoring false time-out");
                  break;
               }
               switch (state)
               {
                  // When the floor request times out, a floor release is sent (after a 10 s stall
                  // under the debug flag) and the late grant is awaited. The state then passes
                  // through 8 and ends at 3 or 6, both recorded in the history.
                  case 1 :
                     setState(8);
                     if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
                     {
                        new LightweightTimer(new Runnable()
                        {
                           public void run()
                           {
                              AudioBean.this.stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
                              AudioBean.this.fireChannelData((byte) 1);
                              AudioBean.this.stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                              AudioBean.this.fireChannelData((byte) 2);
                           }
                        }).scheduleIn(10000L);
                     }
                     else
                     {
                        stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                        fireChannelData((byte) 2);
                     }
                     awaitFloorRelease();
                     setState(connected ? 3 : 6);
                     break;

                  // The flag causes a late AUDIO_BEGIN to be ignored after the mike request timed
                  // out.
                  case 2 :
                     timedOutRequestingMike = true;
                     setState(9);
                     releaseMike();
                     break;

                  case 3 :
                  case 4 :
                  case 5 :
                  case 6 :
                  case 7 :
                  case 10 :
                  case 11 :
                  case 12 :
                  case 13 :
                     diagnostic = "Watchdog timeout in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  // The floor release timed out, so the floor and our own talker entry are dropped
                  // locally.
                  case 8 :
                     awaitFloorRelease();
                     setHaveTheFloor(false);
                     removeTalker(clients.getMyClient().getAddress());
                     setState(connected ? 3 : 6);
                     break;

                  // The flag causes a late AUDIO_END to be ignored. The floor is then released if
                  // it is still held; otherwise the idle state is picked.
                  case 9 :
                     timedOutReleasingMike = true;
                     if (haveTheFloor)
                     {
                        setState(8);
                        releaseFloor();
                        break;
                     }
                     setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            default :
               diagnostic = "Invalid event index: " + eventCode;
               LogSupport.exception(this, "updateState", new IllegalArgumentException(diagnostic), false, formatEventHistory());
               break;
         }
      }
      Debug.lockLeave(this, "updateState", "stateLock", stateLock);
   }

}
