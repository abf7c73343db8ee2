package com.dormelio.groupware.audio.module;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * All talker tables hold 34 entries and are indexed in parallel by talker slot. The remote-talker
 * tables are the same size, so a sorted copy of every slot always fits.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio
      implements ChannelDataListener,
            ChannelListener,
            InputListener,
            ItemListener,
            PropertyChangeListener,
            ReceiveListener,
            StreamingMediaAPI,
            TransmitListener {

   /**
    * Starts as the -32767 empty marker. adjustRemoteMikeGain skips talker slots equal to this
    * address, so the local client is never offered.
    */
   private volatile short myAddr = -32767;
   private volatile int state = 6;

   /**
    * ContentCaptureProvider for notifying capture of audio
    */
   private ContentCaptureProvider contentCaptureProvider;

   /**
    * The percent to restore to the mike-gain when it was peak limited
    * and then boost restored.
    */
   private int boostPeakRestorePercentLimit = 50;

   /** List of interested change listeners */
   private ArrayList changeListeners = new ArrayList();

   /** Should peak detection/correction limiting be performed */
   private boolean enablePeakLimit = true;

   /** The audio engine instance used for this audio bean */
   private AudioEngine engine = null;

   /**
    * The last peak limit ajustment done, used to limit boost
    * during or after limit.
    */
   private int lastPeakLimit = 100;

   /** The AudioModule that spawned this bean */
   private AudioModule module = null;

   /**
    * The number of sampling periods in a row that mike has peaked, used to
    * slow changes caused by transient noise peaks.
    */
   private float peakedSampleRunCount = 0;

   /** Talker address list; current remote talkers */
   private short[] remoteTalkerAddrs = new short[34];

   /** Count of remote talkers */
   private int remoteTalkerCnt = 0;

   /** Remote talkers spinner decrement button */
   private JButton remoteTalkerDecBtn = new RollOverButton();

   /** Remote talkers spinner increment button */
   private JButton remoteTalkerIncBtn = new RollOverButton();

   /** Talker names corresponding to talker addrs */
   private String[] remoteTalkerNames = new String[34];

   /** VUMeters used for remote mike adjustment menu */
   private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

   /** The audio decoders for the speakers */
   private ECELPCodec[] spkrCodecs = new ECELPCodec[34];

   /** Object used to synchronize state changes */
   private Object stateLock = new Object();

   /** Listeners for remote streaming media events */
   private LinkedList streamingMediaListeners = new LinkedList();

   /** Talker address list; current remote talkers */
   private short[] talkerAddrs = new short[34];

   /**
    * Last packet size for current talkers.  Used for translating new client
    * requests into talker slots
    */
   private int[] talkerPktSizes = new int[34];

   /** The time of the last boost peak audio transmission restore start */
   private long timeOfLastBoostRestore = 0;

   /** Timer used to reset the local mike level */
   private LightweightTimer mikeVUTimer = null;

   private AudioPublisher msgPublisher;

   private JSpinner muteThresholdSpinner;
   private JLabel noiseFloorSamplePeriodLabel = new JLabel();
   private SpinnerNumberModel noiseFloorSamplePeriodModel;
   private JSpinner noiseFloorSamplePeriodSpinner;
   private JLabel nonsilenceGainBoostThresholdLabel = new JLabel();
   private SpinnerNumberModel nonsilenceGainBoostThresholdModel;
   private JSpinner nonsilenceGainBoostThresholdSpinner;
   private JLabel nonsilenceThresholdLabel = new JLabel();
   private SpinnerNumberModel nonsilenceThresholdModel;
   private JSpinner nonsilenceThresholdSpinner;
   private CDialog parametersDlg = null;
   private JLabel retainedSilenceLimitLabel = new JLabel();
   private SpinnerNumberModel retainedSilenceLimitModel;
   private JSpinner retainedSilenceLimitSpinner;
   private JLabel silenceSustainLimitLabel = new JLabel();
   private SpinnerNumberModel silenceSustainLimitModel;
   private JSpinner silenceSustainLimitSpinner;
   private JLabel talkerSilenceLimitLabel = new JLabel();
   private SpinnerNumberModel talkerSilenceLimitModel;
   private JSpinner talkerSilenceLimitSpinner;
   private JLabel webrtcTargetLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcTargetLevelModel;
   private JSpinner webrtcTargetLevelSpinner;
   private JLabel webrtcCompressionGainLabel = new JLabel();
   private SpinnerNumberModel webrtcCompressionGainModel;
   private JSpinner webrtcCompressionGainSpinner;
   private JLabel webrtcLatencyOverrideLabel = new JLabel();
   private SpinnerNumberModel webrtcLatencyOverrideModel;
   private JSpinner webrtcLatencyOverrideSpinner;
   private JLabel webrtcNoiseSuppressionLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcNoiseSuppressionLevelModel;
   private JSpinner webrtcNoiseSuppressionLevelSpinner;
   private JLabel webrtcEchoCancellationLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcEchoCancellationLevelModel;
   private JSpinner webrtcEchoCancellationLevelSpinner;
   private JLabel digitalGainLimitLabel = new JLabel();
   private SpinnerNumberModel digitalGainLimitModel;
   private JSpinner digitalGainLimitSpinner;
   private JLabel digitalGainMinLabel = new JLabel();
   private SpinnerNumberModel digitalGainMinModel;
   private JSpinner digitalGainMinSpinner;
   private JLabel staticPlayLabel = new JLabel();
   private JButton staticPlayBtn;
   private JLabel recordLabel = new JLabel();
   private JButton recordBtn;
   private JLabel playbackLabel = new JLabel();
   private JButton playbackBtn;
   private boolean talkFeatureEnabled = true;
   private Imps imps;
   private ImpsAPI impsApi;
   private AudioPermissionDelegate audioPermissionDelegate;
   private CRSession session;
   private BorderLayout beanLayout = new BorderLayout();
   private JPanel northPanel = new JPanel();
   private BorderLayout northLayout = new BorderLayout();
   private JPanel centrePanel = new JPanel();
   /**
    * Axis 1 is BoxLayout.Y_AXIS, so components stack vertically.
    */
   private BoxLayout centreLayout = new BoxLayout(centrePanel, 1);
   private JPanel buttonPanel = new JPanel();
   /**
    * Axis 1 is BoxLayout.Y_AXIS, so buttons stack vertically.
    */
   private BoxLayout buttonLayout = new BoxLayout(buttonPanel, 1);
   private JPanel vuPanel = new JPanel();
   private JPanel talkPanel = new JPanel();
   private FeatureBroker broker;
   private BooleanFeature talkFeature;
   private StringFeature teleconfIndicatorFeature;
   private ActionFeature audioVoipFeature = null;
   private ActionFeature audioPhoneFeature = null;
   private ActionFeature audioVoip2Feature = null;
   private ActionFeature audioPhone2Feature = null;
   private ActionFeature remoteTalkerIncFeature;
   private ActionFeature remoteTalkerDecFeature;
   private NumericFeature<Integer> micLevelSliderFeature;
   private NumericFeature<Integer> micLevelIndicatorFeature;
   private VUFeature micLevelVUFeature;
   private NumericFeature<Integer> volumeLevelSliderFeature;
   private NumericFeature<Integer> volumeLevelIndicatorFeature;
   private VUFeature volumeLevelVUFeature;
   private boolean talkFeatureInitEnabled = false;
   private boolean talkFeatureInitValue = false;
   private FollowTheSpeakerAPIImpl followTheSpeakerAPIImpl;
   private RollingAverage shortAverage;
   private RollingAverage longAverage;
   private int packetSizeInMillis = -1;
   private int audioSetUpSpkrSetting = 0;
   private int audioSetUpMicSetting = 0;

   @Inject
   protected void initImps(Imps imps)
   {
      this.imps = imps;
   }

   @Inject
   public void intiFollowTheSpeakerAPI(FollowTheSpeakerAPIImpl ftsAPI)
   {
      this.followTheSpeakerAPIImpl = ftsAPI;
   }

   @Inject
   public void initAudioPublisher(AudioPublisher pub)
   {
      this.msgPublisher = pub;
   }

   @Override
   @Inject
   public void initClientProvider(ClientProvider clientProvider)
   {
      this.clientProvider = clientProvider;
   }

   @Inject
   protected void initFeatureBroker(FeatureBroker broker)
   {
      this.broker = broker;
   }

   @Inject
   protected void initAudioPermissionDelegate(AudioPermissionDelegate audioPermissionDelegate)
   {
      this.audioPermissionDelegate = audioPermissionDelegate;
   }

   @Inject
   protected void initSession(CRSession session)
   {
      this.session = session;
   }


   @Inject
   public AudioBean(ContentCaptureProvider contentCaptureProvider){

      this.contentCaptureProvider = contentCaptureProvider;
      // The provider is handed to AudioEngine statically before any engine is created by this
      // bean.
      AudioEngine.initContentCaptureProvider(contentCaptureProvider);

      setAudioSetupAwayProperty(false);

      // Each time the timer fires, the local mike level is set back to 0.
      mikeVUTimer = new LightweightTimer(new Runnable() {
         public void run()
         {
            setMikeLevel(0);
         }
      });
   }

   /**
    * Requests a volume boost for the given client.
    *
    * @param clientId The address of the client to boost
    */
   protected void volumeInc(short clientId)
   {
      // Zero, negative and -32767 addresses are ignored. 17 requests a boost.
      if (clientId > 0)
      {
         sendVolumeAdjustment((byte)17, clientId);
      }
   }

   /**
    * Requests a volume cut for the given client.
    *
    * @param clientId The address of the client to cut
    */
   protected void volumeDec(short clientId)
   {
      // 18 requests a cut. The same address rule applies as for a boost.
      if (clientId > 0)
      {
         sendVolumeAdjustment((byte)18, clientId);
      }
   }

   /**
    * Add a talker to the <tt>Remote Talkers</tt> table.
    *
    * @param talkerAddr The network address of the talker to add
    * @param talkerIdx The index to place the talker into
    */
   private void addTalker(short talkerAddr, int talkerIdx)
   {
      // -32767 is the empty-slot and unknown-address marker used throughout the talker tables.
      if (talkerAddr == -32767)
      {
         throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
      }
      if ((talkerIdx < 0) || (talkerIdx >= talkerAddrs.length))
      {
         throw new IllegalArgumentException("talkerIdx = " + talkerIdx);
      }

      /*
       * Insure a duplicate talker is not already in our tables
       */
      int oldTalkerIdx = getTalkerIndex(talkerAddr);

      if (oldTalkerIdx >= 0)
      {
         ClientInfo ci = (ClientInfo)clients.get(talkerAddr);

         LogSupport.message(this, "addTalker",
               "Duplicate talkerAddr: " + ((ci == null) ?
                                           "Unknown" :
                                           ci.getDisplayName()));
         removeTalker(talkerAddr);
      }
      // If the target slot holds a different talker, that talker is evicted. The log line looks up
      // talkerAddr, not the evicted occupant.
      if (talkerAddrs[talkerIdx] != -32767)
      {
         ClientInfo ci = (ClientInfo)clients.get(talkerAddr);

         LogSupport.message(this, "addTalker",
               "Duplicate talkerIdx: " + ((ci == null) ?
                                          "Unknown" :
                                          ci.getDisplayName()));
         removeTalker(talkerAddrs[talkerIdx]);
      }

      talkerAddrs[talkerIdx] = talkerAddr;
      // The last packet size starts at 0 for a newly placed talker.
      talkerPktSizes[talkerIdx] = 0;

      /*
       * Open the appropriate speaker decoder and reset the speaker channel
       */
      if (spkrCodecs[talkerIdx].isDecoderOpen())
      {
         spkrCodecs[talkerIdx].resetDecoder();
      }
      else if (!spkrCodecs[talkerIdx].openDecoder())
      {
         LogSupport.error(this, "addTalker",
               "Cannot open decoder " + talkerIdx);
      }

      // The speaker channel is reset only when an engine exists.
      if (engine != null)
      {
         engine.resetSpkrChannel(talkerIdx);
      }

      updateTalkerDesc();
   }

   /**
    * Add a change listener if not already registered.
    *
    * @param lst The listener to add
    */
   public void addChangeListener(ChangeListener lst)
   {
      // The Debug calls only trace entry to and exit from the listener lock.
      Debug.lockEnter(this, "addChangeListener", "changeListeners",
            changeListeners);

      synchronized (changeListeners)
      {
         // Registering a listener twice has no effect. contains() uses equals().
         if (!changeListeners.contains(lst))
         {
            changeListeners.add(lst);
         }
      }

      Debug.lockLeave(this, "addChangeListener", "changeListeners",
            changeListeners);
   }

   /**
    * Adds a new listener for remote streaming media events.  If the listener
    * is already registered, this operation has no effect.
    *
    * @param l The listener to add
    *
    * @see StreamingMediaListener
    */
   public void addStreamingMediaListener(StreamingMediaListener l)
   {
      synchronized (streamingMediaListeners)
      {
         if (!streamingMediaListeners.contains(l))
         {
            streamingMediaListeners.add(l);
         }
      }
   }

   /**
    * Adjusts the audio mike peak limit if peak detection is enabled.
    */
   private void adjustMikePeak(short[] samples)
   {
      if (!enablePeakLimit)
      {
         return;
      }

      int peakedCount = 0;
      // Samples whose magnitude is above this count as clipped. The test is strictly greater, so
      // exactly 32112 does not count.
      int peakLimit = 32112;

      for (int i = 0; i < samples.length; i++)
      {
         if (samples[i] < 0)
         {
            // The negation promotes to int, so a sample of -32768 becomes 32768 without
            // overflowing a short.
            if (-samples[i] > peakLimit)
            {
               peakedCount++;
            }
         }
         else if (samples[i] > peakLimit)
         {
            peakedCount++;
         }
      }

      // Peaked heavily
      if (peakedCount > 5)
      {
         peakedSampleRunCount += 1.0f;

         // Heavy peaking in consecutive buffers cuts harder each time. The first heavy buffer
         // gives 0.98, the tenth 0.8, and the fiftieth 0.0. With a gain of 60, run 1 gives
         // floor(-1.2) = -2, so the gain becomes 58. Run 10 gives -12, so it becomes 48. From run
         // 50 on the multiplier is zero or negative, and the clamp in adjustLocalMikeGain holds
         // the gain at 1.
         float adjust = 1.0f - peakedSampleRunCount / 50.0f;

         adjustLocalMikeGain(adjust, /*setPeakLimit*/ true,
               /*setBoostRestore*/ false);
      }

      // Few or no peaks, reset the run count
      else
      {
         peakedSampleRunCount = 0;
      }
   }

   /**
    * Sets the WebRTC AGC target level.
    * Target level is measured in negative dBfs.
    *
    * @param level The level in negative dB.
    */
   private void setWebrtcTargetLevel(int level)
   {
      if (engine != null)
      {
         engine.setWebrtcTargetLevel(level);
      }
   }

   /**
    * Sets the WebRTC AGC gain level.
    * The gain level is measured in dB.
    *
    * @param gain The level in dB.
    */
   private void setWebrtcCompressionGain(int gain)
   {
      if (engine != null)
      {
         engine.setWebrtcCompressionGain(gain);
      }
   }

   /**
    * Sets the WebRTC latency override.
    *
    * @param ms The overriding latency in milliseconds.
    */
   private void setWebrtcLatencyOverrideMilliSecs(int ms)
   {
      if (engine != null)
      {
         engine.setWebrtcLatencyOverrideMilliSecs(ms);
      }
   }

   /**
    * Sets the aggressiveness of WebRTC background noise suppression.
    *
    * @param ms The noise suppression level as an integer value starting at 0
    */
   private void setWebrtcNoiseSuppressionLevel(int ms)
   {
      if (engine != null)
      {
         engine.setWebrtcNoiseSuppressionLevel(ms);
      }
   }

   /**
    * Sets the aggressiveness of WebRTC acoustic echo cancellation.
    *
    * @param ms The echo cancellation level as an integer value starting at 0
    */
   private void setWebrtcEchoCancellationLevel(int ms)
   {
      if (engine != null)
      {
         engine.setWebrtcEchoCancellationLevel(ms);
      }
   }

   /**
    * Set the maximum digital gain limit (in dB)
    * @param limit The maximum digital gain that can be applied to a signal (in dB).
    */
   private void setDigitalGainLimit(int limit)
   {
      if (engine != null) {
         engine.setDigitalGainLimit(limit);
      }
   }

   /**
    * Set the minimum digital gain (in dB).
    * @param min The minimum digital gain that can be  applied (in dB)
    */
   private void setDigitalGainMin(final float min) {
      if (engine != null)
      {
         engine.setDigitalGainMin(min);
      }
   }

   /**
    * Indicate whether or not the legacy AGC should be used. If not, WebRTC will be used
    * @return <code>true</code> if the engine exists and uses the legacy AGC
    */
   private boolean useLegacy() {
      // Without an engine this reports WebRTC, so gain changes skip the legacy restore cap.
      if (engine != null) {
         return engine.useLegacy();
      }
      return false;
   }


   /**
    * Adjust the audio mike gain.
    *
    * @param mult The mulitplier to apply to the local mike gain.
    */
   protected void adjustLocalMikeGain(float mult, boolean setPeakLimit,
         boolean setBoostRestore)
   {
      // Automatic adjustments are ignored while the mike slider is missing or disabled.
      if (micLevelSliderFeature == null || !micLevelSliderFeature.isEnabled())
      {
         return;
      }

      // Enforce a minimum delta to avoid no progress when
      // the gain is near zero or near max
      int delta = 0;

      int gain = micLevelSliderFeature.getValue();

      // The step is always at least 2 in magnitude, so a small gain still moves. With a gain of 10
      // and a multiplier of 0.95, floor(-0.5) = -1, which is forced to -2, giving 8. A multiplier
      // of exactly 1.0 falls into the else branch and still raises the gain by 2.
      if (mult < 1.0)
      {
         delta = (int)Math.floor((mult - 1.0f) * gain);
         if (delta > -2)
         {
            delta = -2;
         }
      }

      else
      {
         delta = (int)Math.ceil((mult - 1.0f) * gain);
         if (delta < 2)
         {
            delta = 2;
         }
      }

      // Apply adjustment and enforce limits
      int adjGain = Math.min(Math.max(gain + delta, /*min*/1), /*max*/100);

      // Down is disabled only at the floor of 1. Up is already disabled at 99, one below the clamp
      // maximum.
      if (adjGain <= 1)
      {
         module.disableAdjustMicLevelDownMenuItem();
         module.enableAdjustMicLevelUpMenuItem();
      }
      else if (adjGain >= 99)
      {
         module.disableAdjustMicLevelUpMenuItem();
         module.enableAdjustMicLevelDownMenuItem();
      }
      else
      {
         module.enableAdjustMicLevelDownMenuItem();
         module.enableAdjustMicLevelUpMenuItem();
      }

      // Limit boost to percent less than previous peak limit set
      int restoreGainLimit = 0;

      // Under legacy AGC, a boost-restore may only rise a bounded amount above the last
      // peak-limited gain. If lastPeakLimit is 30, the cap is 30 + 30 = 60. If it is 60, the cap
      // is 60 + (40 * 50 / 100) = 80. If it is 100, the cap is 100.
      if (useLegacy()) {
         if (lastPeakLimit < 50)
         {
            restoreGainLimit = lastPeakLimit;
         }
         else
         {
            restoreGainLimit = (100 - lastPeakLimit) * boostPeakRestorePercentLimit /
                  100;
         }

         restoreGainLimit += lastPeakLimit;
      }

      if (adjGain != gain)
      {
         if (useLegacy())
         {
            // Under legacy AGC this records any computed change, including a restore that the test
            // below then rejects.
            timeOfLastBoostRestore = System.currentTimeMillis();
         }

         // The new gain is applied when WebRTC is in use, when the request is not a boost-restore,
         // or when it stays within restoreGainLimit. A restore above the cap is dropped, though
         // the timestamp above has already been updated.
         if (
               !useLegacy() || // WebRTC is in use
               !setBoostRestore ||
                     (setBoostRestore && (restoreGainLimit >= adjGain)))
         {
            // Set the current mike level slider setting
            if (useLegacy() && setPeakLimit)
            {
               // Only peak-limited changes record lastPeakLimit. Ordinary and restore adjustments
               // leave the restore cap unchanged.
               lastPeakLimit = adjGain;
            }

            if (AudioDebug.GAIN.show())
            {
               LogSupport.message(this, "run", "Setting mike slider to " + adjGain);
            }
            micLevelSliderFeature.setValue(adjGain);

            // Set the engine value
            engine.setMikeGain(adjGain);
         }
      }
   }

   /**
    * Adjusts the local mike gain for a given talker in response to
    * a boost packet
    *
    * @param src The source to adjust the local mike gain
    * @param mult The mulitplier to apply to the local mike gain
    */
   private void adjustLocalMikeGain(short src, float mult)
   {
      // Only the missing slider is checked here. The disabled check happens in the overload called
      // below.
      if (micLevelSliderFeature == null)
      {
         return;
      }

      // Only these four state values count as talking. The state field is volatile and is read
      // here without stateLock.
      boolean isTalking = (state == 4)
            || (state == 5)
            || (state == 10)
            || (state == 11);

      // Limit changes to the chair
      Chair chair = ChairProtocol.getChair(clients);

      // A boost only changes the local gain when it comes from a chair member while this client is
      // talking.
      if (chair.contains(src) && isTalking)
      {
         if (AudioDebug.GAIN.show())
         {
            LogSupport.message(this, "adjustLocalMikeGain", "src=" + src +
                  ", mult=" + mult + ", gain=" + micLevelSliderFeature.getValue());
         }

         adjustLocalMikeGain(mult, /*setPeakLimit*/ false,
               /*setBoostRestore*/ false);
      }

      // Re-broadcast the boost packet
      ChannelDataEvent e = ChannelDataEvent.getInstance(this, src,
            (byte)16);

      fireChannelData(e);
   }

   /**
    * Ajust the local speaker volume.
    *
    * @param mult The mulitplier to apply to the local speaker volume.
    */
   protected void adjustLocalSpkrVolume(float mult)
   {
      int volume = volumeLevelSliderFeature.getValue();

      // Enforce a minimum delta to avoid no progress when
      // the volume is near zero or near max
      int delta = 0;

      // The same minimum step of 2 applies as for the mike gain, including the +2 for a multiplier
      // of exactly 1.0.
      if (mult < 1.0)
      {
         delta = (int)Math.floor((mult - 1.0f) * volume);
         if (delta > -2)
         {
            delta = -2;
         }
      }

      else
      {
         delta = (int)Math.ceil((mult - 1.0f) * volume);
         if (delta < 2)
         {
            delta = 2;
         }
      }

      // Apply adjustment and enforce limits
      int adjVol = Math.min(Math.max(volume + delta, /*min*/0), /*max*/100);

      // Nothing is logged or set when clamping leaves the volume unchanged.
      if (adjVol != volume)
      {
         LogSupport.message(this, "adjustLocalSpkrVolume",
               "Adjusting volume by " + mult);
         setSpkrFeatureValue(adjVol);
      }
   }

   /**
    * Requests the volume adjustment of a remote talker(s).  This method
    * determine how many talkers the request should be directed towards and
    * does additional processing to insure valid peers are currently talking.
    *
    * @param op The operation to perform, either 17 (boost) or 18 (cut)
    */
   protected void adjustRemoteMikeGain(final byte op)
   {
      // The remote-talker tables are rebuilt from scratch on each call. The count is reset outside
      // stateLock.
      remoteTalkerCnt = 0;

      Debug.lockEnter(this, "adjustRemoteMikeGain", "stateLock", stateLock);

      synchronized (stateLock)
      {
         for (int i = 0; i < 34; i++)
         {
            short talkerAddr = talkerAddrs[i];

            if ((talkerAddr == -32767) ||
                  (talkerAddr == myAddr))
            {
               continue;
            }

            // Query current client table
            ClientInfo ci =
                  (ClientInfo)clients.get(talkerAddr);
            String talkerName = (ci == null) ? null : ci.getDisplayName();

            // If the talker is still in the client table, store the name
            // and address sorted alphabetically by talker name
            if (talkerName != null)
            {
               int j;

               // Insertion sort by display name using String.compareTo, which is case-sensitive.
               // Equal names keep slot order.
               for (j = remoteTalkerCnt; j > 0; j--)
               {
                  if (talkerName.compareTo(remoteTalkerNames[j - 1]) < 0)
                  {
                     remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
                     remoteTalkerNames[j] = remoteTalkerNames[j - 1];
                  }
                  else
                  {
                     break;
                  }
               }
               remoteTalkerAddrs[j] = talkerAddr;
               remoteTalkerNames[j] = talkerName;
               remoteTalkerCnt++;
            }
         }
      }	 // synchronized (stateLock)

      Debug.lockLeave(this, "adjustRemoteMikeGain", "stateLock", stateLock);

      // No talkers are present, can't adjust anything
      if (remoteTalkerCnt < 1)
      {
         return;
      }

      // Only one talker, apply change and broadcast
      else if (remoteTalkerCnt == 1)
      {
         // With a single remote talker the request is sent directly, without a menu.
         sendVolumeAdjustment(op, remoteTalkerAddrs[0]);
      }

      // Multiple talkers, popup selection menu
      else
      {
         RemoteMikeAdjustMenu menu =
               new RemoteMikeAdjustMenu(getAppFrame());

         for (int i = 0; i < remoteTalkerCnt; i++)
         {
            menu.add(remoteTalkerNames[i], remoteTalkerVUMeters[i]);
         }
         menu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
               // The menu's event ID is used as the row index. The remote arrays are read when the
               // action fires, so a later call may already have rebuilt them.
               int idx = ae.getID();

               sendVolumeAdjustment(op, remoteTalkerAddrs[idx]);
            }
         });
         // The popup is anchored to the increment button for a boost (17) and to the decrement
         // button otherwise.
         menu.show((op == 17) ?
                   remoteTalkerIncBtn :
                   remoteTalkerDecBtn);
      }
   }
}
