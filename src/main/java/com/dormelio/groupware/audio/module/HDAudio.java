package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import javax.swing.JOptionPane;

/**
 * Provides access to the audio input digitizer and audio codecs for playback
 * (speaker/headset). This is a singleton class: only one instance of it can be
 * created.
 */
public class HDAudio implements Runnable
{
   private static final String WIN_SUPPORT =
         "com.dormelio.groupware.audio.module.windows.WinAudioSupport";

   private static final String MAC_SUPPORT =
         "com.dormelio.groupware.audio.module.macos.MacAudioSupport";
   
   private static final String JAVA_SUPPORT =
           "com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";

   /** Event listener for notification of changes in mike boost, gain or
       volume. Use <code>HDAudio.addChangeListener</code> to attach one of
       these to the <code>HDAudio</code> object in order to receive
       notification of changes in audio control settings. */
   public static interface ChangeListener extends EventListener
   {
      /** Fired when an attribute of the <code>HDAudio</code> has changed. */
      public void stateChanged(ChangeEvent event);
   }

   /** Used to notify listeners of changes in mike boost, gain or volume when
       the control input is initiated at a lower level (external from the
       client).  For example, when the user adjusts gain through the native OS
       mixer control. */
   public static class ChangeEvent extends EventObject
   {
	   public ChangeEvent(int controlIdx)
      {
         // The event source is the control index, one of MIKE_BOOST, MIKE_GAIN or SPKR_VOLUME.
         super(new Integer(controlIdx));
      }
   }

   /** ChangeEvent code for mike boost. */
   public static final int MIKE_BOOST = 0;
   /** ChangeEvent code for mike gain. */
   public static final int MIKE_GAIN  = 1;
   /** ChangeEvent code for speaker volume. */
   public static final int SPKR_VOLUME = 2;

   private static final int AudioMaxSampRate = 48000;
   
   private static final int[] AudioSampRates = {
                 8000,  11025,  22050,  44100, AudioMaxSampRate
                                               };
   private static final int CodecSampRate = 8000;

   private static final float MikeAGCMaxGain = 1.2f;
   private static final int MikeAGCMaxTime  = 10; // 10 secs
   private static final float MikeAGCMinGain = 0.8f;
   private static final int MikeAGCMinTime  = 1; // 1 sec
   private static final float MikeExtraGainLim = 10.0f;
   /** Input digitizer samples per data packet, in milliseconds. */
   public static final int MikeSampMillis  = 240;

   private static final int SpkrQueueWarnSecs = 60; // 60 secs
   /**
    * 60 s of codec samples: 8000 * 60 = 480000.
    */
   private static final int SpkrQueueLimInc =
      CodecSampRate * SpkrQueueWarnSecs;

   /**
    * Op codes delivered to the input listener as single-byte events, one at a time in array order.
    */
   private static final byte[] SendBegin = { 2 };
   private static final byte[] SendBeginEnd = { 2, 3 };
   private static final byte[] SendEnd = { 3 };
   private static final byte[] SendEndBegin = { 3, 2 };

   /**
    * Bounds both the mike open attempts and the speaker open attempts before the error dialog.
    */
   private static final int MaxTryCnt = 10;
   private static Object       audioLock = new Object();
   private static ArrayList    changeListenerVec = new ArrayList();
   private static Object       changeLock = new Object();
   
   /** The <code>HDAudio</code> singleton. It is initialized only when
    * the 'getInstance()' method is called. */
   private static HDAudio      theHDAudioObj = null;
   private static boolean      theHDAudioObjInit = false;

   static Toolkit              toolkit = Toolkit.getDefaultToolkit();

   /** The platform audio support. */
   AudioSupport                audioSupport = null;
   /** 16-bit samples whose values range from -1<<15 to +(1<<15)-1.
    */
   short[]                     beepSamps = null;
   /** Buffer holding mike samples resampled to the codec sampling rate. */
   private short[]             codecSampBuf = new short[
                                     CodecSampRate * MikeSampMillis / 1000];

   I18n i18n = new I18n(this);
   private long                lastBeepTime = 0L;
   private Object              listenerLock = new Object();
   private float               mikeAGCAvgAmp = 0.0F;
   private float               mikeAGCPrevExtra = 0.0F;
   private int                 mikeAGCSampCnt = 0;
   private float               mikeExtraGain = 1.0F;
   private InputListener       mikeListener = null;
   private int                 mikeSampRate = CodecSampRate;
   private int                 mikeSampRateCnt = 0;
   /** Candidate sampling rates for the mike. */
   private int[]               mikeSampRates =  new int[AudioSampRates.length];

   private volatile boolean    mikeStarted = false;
   /** Component over which dialogs should be displayed. */
   Component                   owner = null;
   private String              osName = System.getProperty("os.name",
                                                           "unknown");
   /** Preferred sampling rate. */
   private int preferredSampRate = 0;

   private Thread              runMethodThread = null;
   /** When set, the run loop closes the mike and reopens it at 44100 Hz. */
   private volatile boolean    simulateBug2908 = false;
   /** The queue containing 'short' arrays in order to be played on the
       speaker device.
    */
   private LinkedList          spkrQueue = new LinkedList();
   /** Number of samples in the speaker queue. */
   private int                 spkrQueueAmt = 0;
   private int                 spkrQueueLim = SpkrQueueLimInc;
   /** Sampling rate the speaker device was opened at. */
   private int                 spkrSampRate = CodecSampRate;
   private int                 spkrSampRateCnt = 0;
   /** Candidate sampling rates for the speaker. */
   private int[]               spkrSampRates =  new int[AudioSampRates.length];

   private volatile boolean    spkrStarted = false;
   private volatile boolean    toggleMike = false;

   /** Number of beep samples remaining to be sent to the speaker. */
   private volatile int        unplayedBeepSamps = 0;
   
   /** Internal output buffer utilization */
   private long bufferLength = 0; 

   /** Constructor. */
   private HDAudio()
   {
      // Platform 1: Windows
      if(audioSupport == null && Platform.getPlatform() == Platform.PLATFORM_WINDOWS)
         audioSupport = loadAudioSupport(WIN_SUPPORT, i18n.getString("HDAudio.winSupport"));

      // Platform 2: Mac
      if(audioSupport == null && Platform.getPlatform() == Platform.PLATFORM_MACINTOSH)
         audioSupport = loadAudioSupport(MAC_SUPPORT, i18n.getString("HDAudio.macSupport"));
      
      // Platform support classes are loaded by name and tried in order. Each failure returns null,
      // so Java Sound is the last resort.
      if(audioSupport == null)
         audioSupport = loadAudioSupport(JAVA_SUPPORT, i18n.getString("HDAudio.javaSupport"));
 
      if (audioSupport == null)
         throw new IllegalStateException(i18n.getString("HDAudio.noAudioSupport"));

      Alert.getInstance().addBeepHook(new Alert.BeepHook()
      {
         public void beep()
         {
            simulateBeep();
         }
      });

   }

   /**
    * Adds a <code>HDAudio.ChangeListener</code> to the
    * <code>HDAudio</code> instance. The listener will be notified when
    * one of the control inputs is changed at a level lower than the client.
    * 
    * @param listener
    *            <code>ChangeListener</code> to add to the
    *            <code>HDAudio</code>
    */
   public void addChangeListener(ChangeListener listener)
   {
      Debug.lockEnter(this, "addChangeListener", "changeLock", changeLock);
      synchronized ( changeLock )
      {
         if ( !changeListenerVec.contains(listener) )
         {
            // Copy-on-write, so an iteration already in progress keeps its old snapshot. Adding a
            // listener twice has no effect.
            ArrayList newList = (ArrayList)changeListenerVec.clone();
            newList.add(listener);
            changeListenerVec = newList;
         }
      }
      Debug.lockLeave(this, "addChangeListener", "changeLock", changeLock);
   }

   public void addInputListener(InputListener l)
            throws TooManyListenersException
   {
      Debug.lockEnter(this, "addInputListener", "listenerLock", listenerLock);
      synchronized ( listenerLock )
      {
         // Only one input listener is allowed. A second one is rejected until the first is
         // removed.
         if ( mikeListener != null )
         {
            Debug.error(this, "addInputListener", "Too many input listeners.");
            throw new TooManyListenersException("Too many Input listeners.");
         }
         mikeListener = l;
      }
      Debug.lockLeave(this, "addInputListener", "listenerLock", listenerLock);
   }

      /** Sounds a beep, through the audio system when it exists, otherwise
       * through the toolkit. */
      public static void beep()
      {
         // Before an instance exists, or if creation failed, the beep falls back to the toolkit.
         if ( theHDAudioObj == null )
         {
            toolkit.beep();
         }
         else
         {
            theHDAudioObj.simulateBeep();
         }
      }

   public void close()
   {
      // Waits at most 2 s for the run loop to finish cleanup, then returns even if the thread is
      // still alive.
      runMethodThread.interrupt();
      long start = System.currentTimeMillis();
      while ( runMethodThread.isAlive() &&
              System.currentTimeMillis() - start < 2000 )
         try
         {
            Thread.sleep(50);
         }
         catch ( Throwable _t )
         {
         }
   }

   /**
    * called when a control is changed external to the audio system 
    * (e.g. through the native os mixer control). This will adjust the
    * audiosystem to match the changed control setting).  If the control
    * input initiated internal to the client object, use the GetXXX methods
    * for reading and comparing the current settings
    * 
    * @param ctrlIdx
    * 			the index of the control that changed.  May be one of:  
    * 			<code>MIKE_BOOST</code>, <code>MIKE_GAIN</code>, 
    * 			<code>SPKR_VOLUME</code>
    */
   public static void controlChanged(int ctrlIdx)
   {
	   if(ctrlIdx == MIKE_GAIN){
		   try{
			   int percent = theHDAudioObj.audioSupport.getMikeGain();
			   // Uses the same curve as setMikeGain, so the software gain follows the platform's
			   // new value. Any failure leaves the previous extra gain in place.
			   theHDAudioObj.mikeExtraGain = percent * percent * 9.0f / 
               10000 + 1;
		   } catch (Throwable t){
		  
		   }
	   }

     // Listeners are notified for every index, not only MIKE_GAIN. A listener that throws is
     // logged and the rest still run.
     ChangeEvent event = new ChangeEvent(ctrlIdx);
     // Iterates without a lock. This works because add and remove replace the list instead of
     // changing it.
     for(Iterator i = changeListenerVec.iterator(); i.hasNext();){
    	 ChangeListener cl = (ChangeListener)i.next();
    	 try{
    		 cl.stateChanged(event);
    	 } catch (Throwable t){
    		 Debug.exception(HDAudio.class, "controlChanged", t, true);
    	 }
     }
   }
   
   /** Takes the next queued packet, mixes in any pending beep samples and
    * writes the result to the speaker, trimming samples when the speaker
    * backlog grows.
    */
   private void feedSpkr()
   {
      short[] codecData = null;
      Debug.lockEnter(this, "feedSpkr", null, this);
      try
      {
         synchronized ( this )
         {
            if ( !spkrQueue.isEmpty() )
            {
               codecData = (short[])spkrQueue.removeFirst();
               // spkrQueueAmt is kept equal to the total length of the queued arrays, always under
               // the monitor.
               spkrQueueAmt -= codecData.length;
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "feedSpkr", null, this);
      }

      // Add beep, if any.
      //
      if ( unplayedBeepSamps > 0 )
      {
         // With no packet queued, the beep is played alone in chunks of at most 2000 samples (250
         // ms at 8000 Hz). This lets the run loop keep returning between chunks.
         if ( codecData == null )
         {
            int sampsToPlay = 2000;
            if ( sampsToPlay > unplayedBeepSamps )
               sampsToPlay = unplayedBeepSamps;
            codecData = new short[sampsToPlay];
            // beepSamps.length - unplayedBeepSamps is the index of the next unplayed beep sample.
            System.arraycopy(beepSamps, beepSamps.length - unplayedBeepSamps,
                             codecData, 0, sampsToPlay);
            unplayedBeepSamps -= sampsToPlay;
         }
         else
         {
            // The beep is mixed in place into the queued array. Arrays handed to write() are
            // therefore changed here, which is why simulateBeep queues a clone.
            for ( int i = 0;
                  i < codecData.length && unplayedBeepSamps > 0;
                  i++ )
            {
               int mergedSamp = codecData[i] +
                  (int)beepSamps[beepSamps.length - unplayedBeepSamps--];
               // Clip the mixed sample to 16 bits.
               if ( mergedSamp < -32768 )
                  codecData[i] = -32768;
               else if ( mergedSamp > 32767 )
                  codecData[i] = 32767;
               else
                  codecData[i] = (short)mergedSamp;
            }
         }
      }

      if ( codecData == null )
      {
         return;
      }
      
      this.bufferLength = audioSupport.getSpkrBuffered();

      // <=1000 ms backlog, no trimming
      // >1000 ms, trim one percent
      // >1500 ms, trim two percent
      // >2000 ms, trim four percent
      // >2500 ms, trim six percent
      // >3000 ms, trim eight percent
      //
      int bufferedMillis = getSpeakerBacklogMillis();
      // The thresholds are checked from the highest down, so only one trim percentage applies.
      int trimPct = 0;
      if ( bufferedMillis > 1000 )
      {
         if ( bufferedMillis > 3000 )
            trimPct = 8;
         else if ( bufferedMillis > 2500 )
            trimPct = 6;
         else if ( bufferedMillis > 2000 )
            trimPct = 4;
         else if ( bufferedMillis > 1500 )
            trimPct = 2;
         else
            trimPct = 1;
         if ( AudioDebug.GENERAL.show() )
            Debug.message(this, "feedSpkr", bufferedMillis + " ms speaker " +
                          "backlog: trimming " + trimPct +
                          "% of samples");
      }
      // Sized for the untrimmed rate plus one. A trimmed rate never produces more samples, so the
      // resample always fits.
      short[] spkrData = new short[(codecData.length * spkrSampRate /
                                    CodecSampRate) + 1];
      // The backlog is trimmed by resampling to a slightly lower rate, not by dropping samples.
      // Example: at 44100 Hz with 2% trim the rate is 43218, and 1920 codec samples become 10372
      // speaker samples instead of 10584.
      int trimSampRate = (100 - trimPct) * spkrSampRate / 100;
      int spkrSampCnt = resample(codecData, 0, codecData.length, CodecSampRate,
                                 spkrData, 0, trimSampRate);

      // Play this buffer on speaker device.
      //
      try
      {
         audioSupport.writeSpkr(spkrData, 0, spkrSampCnt);
      }
      catch ( Throwable t )
      {
          Debug.message(this, "feedSpkr", "Writing to speaker: " + t);
          JOptionPane.showMessageDialog(
            owner, i18n.getString(
                "HDAudio.cantWriteSpkrMsg", t.toString()),
            i18n.getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);
          // After a write failure the speaker is closed and the pending beep is dropped. The queue
          // is kept, so the run loop reopens the speaker when there is more to play.
          audioSupport.closeSpkr();
          spkrStarted = false;
          unplayedBeepSamps = 0;
      }
   }

   private void fireOnInput(short[] buffer, int length)
   {
      InputListener localListener = mikeListener;
      if ( mikeListener == null )
      {
         Debug.error(this, "fireOnInput", "No microphone input listener.");
      }
      else
      {
         try
         {
            mikeListener.onInput(new SampleDataEvent(this, buffer, length));
         }
         catch ( Throwable t )
         {
            Debug.exception(this, "fireOnInput", t, true);
         }
      }
   }

   /**
    * @param op
    *            operation code to be sent.
    */
   private void fireOnInput(byte op)
   {
      // The listener is copied once, so a concurrent removeInputListener cannot null it between
      // the check and the call.
      InputListener localListener = mikeListener;
      if ( localListener == null )
      {
         Debug.error(this, "fireOnInput", "No microphone input listener.");
      }
      else
      {
         try
         {
            localListener.onInput(new SampleDataEvent(this, op));
         }
         catch ( Throwable t )
         {
            Debug.exception(this, "fireOnInput", t, true);
         }
      }
   }

   public void flushOutput()
   {
      Debug.lockEnter(this, "flushOutput", null, this);
      synchronized ( this )
      {
         // The queue, its count and the device buffer are all cleared under the monitor, so write
         // cannot add in between.
         spkrQueue.clear();
         spkrQueueAmt = 0;
         audioSupport.flushSpkr();
      }
      Debug.lockLeave(this, "flushOutput", null, this);
   }

   /** 
    * Returns an instance to the <code>HDAudio</code>.
    * 
    * @param owner
    * 			the component that will be used as the parent of any 
    * 			dialogs that may be generated 
    * @return the HDAudio instance
    */
   public static HDAudio getInstance(Component owner)
   {
      Debug.lockEnter(null, "getInstance", "audioLock", audioLock);
      synchronized ( audioLock )
      {
         // Creation is attempted only once. After a failure the flag stays set and every later
         // call returns null.
         if ( !theHDAudioObjInit )
         {
            try
            {
               theHDAudioObj = new HDAudio();
               theHDAudioObj.setOwner(owner);
               theHDAudioObj.initialize();
            }
            catch ( Throwable t )
            {
               Debug.message(HDAudio.class,
                             "getInstance",
                             "Cannot create the HDAudio object: " +
                             t);
               if ( AudioDebug.GENERAL.show() )
               {
                  Debug.message(HDAudio.class, "getInstance",
                                Debug.getStackTrace(t));
               }
               theHDAudioObj = null;
            }
            theHDAudioObjInit = true;
         }
      }
      Debug.lockLeave(null, "getInstance", "audioLock", audioLock);
      return theHDAudioObj;
   }

   /**
    * Returns the amount of mike boost as a percentage, or <code>-1</code>
    * (if not supported by the operating system).
    * 
    * @return mike boost as a percentage (or -1)
    */
   public int getMikeBoost()
   {
      return audioSupport.getMikeBoost();
   }

   /**
   * Returns the current mike gain, as a percentage.
   * <br><br>
   * <B>NOTE</b>: If the audio support reports no gain, the value is derived
   * from the software extra gain.
   * 
   * @return mike gain as a percentage
   */
   public int getMikeGain()
   {
      int mikeGain = audioSupport.getMikeGain();
      if ( mikeGain < 0 && mikeExtraGain >= 1 )
      {
         // Inverse of the setMikeGain curve, used when the platform reports no gain. Example:
         // extra 3.25 gives sqrt(2.25/9) = 0.5, i.e. 50%.
         mikeGain = (int)Math.round(100 * Math.sqrt((mikeExtraGain - 1) /
                                                    9.0f));
      }
      return mikeGain;
   }

   /** Retrieve the owner of this <code>HDAudio</code> instance. */
   public Component getOwner()
   {
      return owner;
   }

   /** Returns the current speaker volume as a percentage. */
   public int getSpkrVolume()
   {
      return audioSupport.getSpkrVolume();
   }

   /**
    * Initializes the audio support, collects the candidate sampling rates and
    * starts the audio thread.
    */
   private void initialize()
   {
      audioSupport.initialize();

      // Collect candidate sampling rates for
      // both microphone and speaker.
      mikeSampRateCnt = 0;
      for ( int i = 0; i < AudioSampRates.length; ++i )
      {
         mikeSampRates[mikeSampRateCnt] = AudioSampRates[i];
         ++mikeSampRateCnt;
      }
      if ( mikeSampRateCnt < 1 )
      {
         throw new RuntimeException(
            "Unable to determine valid audio sampling rate for mike.");
      }

      spkrSampRateCnt = 0;
      for ( int i = 0; i < AudioSampRates.length; ++i )
      {
         spkrSampRates[spkrSampRateCnt] = AudioSampRates[i];
         ++spkrSampRateCnt;
      }
      if ( spkrSampRateCnt < 1 )
      {
         throw new RuntimeException(
            "Unable to determine valid audio sampling rate for speaker.");
      }

      runMethodThread = new Thread(this, "HDAudio");
      // Daemon, so this thread alone does not keep the JVM running.
      runMethodThread.setDaemon(true);
      runMethodThread.start();
   }
   
   public boolean isSourceSelectionSupported(){
      return audioSupport.isSourceSelectionSupported();
   }
   
   public String getPersistentAudioSource(){
      if(audioSupport != null && audioSupport.isSourceSelectionSupported()){
         return audioSupport.getSource();
      }
      return null;
   }
   
   public void setPersistentAudioSource(String src){
      if(audioSupport != null && audioSupport.isSourceSelectionSupported()){
         audioSupport.setSource(src);
      }
   }

   /** Instantiates the named AudioSupport class, or returns null on failure. */
   private AudioSupport loadAudioSupport(String cls, String desc)
   {
      try
      {
         Class supportClass = Class.forName(cls);
         AudioSupport support = (AudioSupport)supportClass.newInstance();
         return support;
      }
      catch ( Throwable t )
      {
         Debug.message(i18n.getString("HDAudio.cantLoad", desc, t.toString()));
         return null;
      }
   }
   
   private boolean openMike()
   {
      // The preferred rate is tried first, then the candidates from 8000 Hz upward. The first rate
      // that opens is recorded, and resampling uses it.
      if ( preferredSampRate > 0 )
      {
         try
         {
            audioSupport.openMike(preferredSampRate);
            mikeSampRate = preferredSampRate;
            return true;
         }
         catch ( Throwable t )
         {
            if ( AudioDebug.NATIVE.show() )
               Debug.message(this, "openMike", "preferred open @ " +
                             preferredSampRate + ": " + t);
         }
      }
      for ( int i = 0; i < mikeSampRateCnt; ++i )
      {
         int trialSampRate = mikeSampRates[i];
         try
         {
        	audioSupport.openMike(trialSampRate);
            mikeSampRate = trialSampRate;
            return true;
         }
         catch ( Throwable t )
         {
            if ( AudioDebug.NATIVE.show() )
               Debug.message(this, "openMike", "open @ " + trialSampRate +
                             ": " + t);
         }
      }
      return false;
   }

   final boolean openSpkr()
   {
      // Same order as openMike. The recorded speaker rate drives feedSpkr's resampling and the
      // backlog math.
      if ( preferredSampRate > 0 )
      {
         try
         {
        	audioSupport.openSpkr(preferredSampRate);
            spkrSampRate = preferredSampRate;
            return true;
         }
         catch ( Throwable t )
         {
            if ( AudioDebug.NATIVE.show() )
               Debug.message(this, "openSpkr", "preferred open at " +
                             preferredSampRate + ": " + t);
         }
      }
      for ( int i = 0; i < spkrSampRateCnt; ++i )
      {
         int trialSampRate = spkrSampRates[i];
         try
         {
        	audioSupport.openSpkr(trialSampRate);
            spkrSampRate = trialSampRate;
            return true;
         }
         catch ( Throwable t )
         {
            if ( AudioDebug.NATIVE.show() )
               Debug.message(this, "openSpkr", "open at " + trialSampRate +
                             ": " + t);
         }
      }
      return false;
   }
    
   /** Pass the supplied samples through the mike AGC and apply the resulting
    * gain, if any. The samples are also resampled to the codec sampling rate
    * (8KHz). */
   private void processMikeInput(short[] mikeSampBuf,
                                 int mikeSampCnt, int mikeSampRate)
   {
      int codecSampCnt = resample(mikeSampBuf, 0, mikeSampCnt, mikeSampRate,
                                  codecSampBuf, 0, CodecSampRate);

      // Reset the AGC state if the gain stage has changed.
      //
      if ( mikeExtraGain != mikeAGCPrevExtra )
      {
         // The AGC history is only meaningful for one extra-gain setting, so it restarts when
         // setMikeGain or controlChanged changes that setting.
         mikeAGCSampCnt = 0;
         mikeAGCAvgAmp = 0;
         mikeAGCPrevExtra = mikeExtraGain;
      }

      // Calculate the average amplitude of this packet.
      //
      int totalAmp = 0;
      int avgAmp = 0;
      if ( codecSampCnt > 0 )
      {
         for ( int i = 0; i < codecSampCnt; ++i )
            totalAmp += codecSampBuf[i] < 0 ? -codecSampBuf[i] : codecSampBuf[i];
         avgAmp = totalAmp / codecSampCnt;
      }

      // Use AGC to find gain adjustment based on mike's long-term amplitude.
      //
      float mikeAGCGain = 1;
      // AGC engages only after at least one second of history, i.e. 8000 codec samples, or about
      // five 1920-sample packets. A silent packet, with an average of 0, gets no AGC gain.
      if ( avgAmp != 0 && mikeAGCSampCnt / CodecSampRate >=
           MikeAGCMinTime )
      {
         // The gain is the long-term average over this packet's average, clamped to 0.8..1.2.
         // Example: history 1000 and packet 500 gives 2.0, clamped to 1.2, so quiet packets get at
         // most a 20% lift.
         mikeAGCGain = mikeAGCAvgAmp / avgAmp;
         if ( mikeAGCGain < MikeAGCMinGain )
            mikeAGCGain = MikeAGCMinGain;
         else if ( mikeAGCGain > MikeAGCMaxGain )
            mikeAGCGain = MikeAGCMaxGain;
      }

      // Calculate average amplitude of past packets.
      //
      if ( mikeAGCSampCnt == 0 )
      {
         // First packet, nothing to average.
         //
         mikeAGCAvgAmp = avgAmp;
         // This packet joins the history only after its gain has been computed, so the gain
         // compares the packet against past packets only.
         mikeAGCSampCnt = codecSampCnt;
      }
      else
      {
         // Average with past packets.
         //
         mikeAGCAvgAmp = (mikeAGCAvgAmp * mikeAGCSampCnt + avgAmp *
                          codecSampCnt) / (mikeAGCSampCnt + codecSampCnt);
         // The weighted history is capped at 10 s (80000 samples) so that new packets keep some
         // weight. Each 1920-sample packet then counts for about 2.3%.
         mikeAGCSampCnt += codecSampCnt;
         if ( mikeAGCSampCnt / CodecSampRate > MikeAGCMaxTime )
            mikeAGCSampCnt = CodecSampRate * MikeAGCMaxTime;
      }

      // Factor the extra gain in.
      //
      float mikeSoftwareGain = mikeExtraGain * mikeAGCGain;
      // Scaled samples are clamped to the short range, then truncated toward zero by the cast.
      if ( mikeSoftwareGain != 1 )
      {
         float scaledSample;
         for ( int i = 0; i < codecSampCnt; ++i )
         {
            scaledSample = ((float)codecSampBuf[i] * mikeSoftwareGain);
            if ( scaledSample < Short.MIN_VALUE )
               scaledSample = Short.MIN_VALUE;
            else if ( scaledSample > Short.MAX_VALUE )
               scaledSample = Short.MAX_VALUE;
            codecSampBuf[i] = (short)scaledSample;
         }
      }

      fireOnInput(codecSampBuf, codecSampCnt);
   }

   /**
    * Removes a <code>HDAudio.ChangeListener</code> from the
    * <code>HDAudio</code> instance.
    * 
    * @param listener
    *            <code>HDAudio.ChangeListener</code> to remove from
    *            the <code>HDAudio</code>
    */
   public void removeChangeListener(ChangeListener listener)
   {
      Debug.lockEnter(this, "removeChangeListener", "changeLock", changeLock);
      synchronized ( changeLock )
      {
         if ( changeListenerVec.contains(listener) )
         {
            ArrayList newList = (ArrayList)changeListenerVec.clone();
            newList.remove(listener);
            changeListenerVec = newList;
         }
      }
      Debug.lockLeave(this, "removeChangeListener", "changeLock", changeLock);
   }

   public void removeInputListener(InputListener l)
   {
      Debug.lockEnter(this, "removeInputListener", "listenerLock", listenerLock);
      synchronized ( listenerLock )
      {
         // Removing a listener that is not the current one has no effect.
         if ( mikeListener == l )
         {
            mikeListener = null;
         }
      }
      Debug.lockLeave(this, "removeInputListener", "listenerLock", listenerLock);
   }

   /**
    * Converts an array of samples at one sampling rate to an array of samples
    * at a different sampling rate.
    * 
    * @param sourceBuf
    *            source array of samples
    * @param sourceOff
    *            source array offset
    * @param sourceCnt
    *            number of source samples
    * @param sourceRate
    *            Sampling rate of source array.
    * @param resultBuf
    *            result array of samples
    * @param resultOff
    *            result array offset
    * @param resultRate
    *            Sampling rate of result array.
    * @return Returns the number of samples written to the result array.
    */
   int resample(short[] sourceBuf, int sourceOff, int sourceCnt,
                int sourceRate,
                short[] resultBuf, int resultOff, int resultRate)
   {
      // Result count uses integer division. Example: 240 ms at 44100 Hz is 10584 samples, which
      // gives 10584*8000/44100 = 1920 at 8000 Hz. Equal counts mean equal rates, so the samples
      // are copied without interpolation.
      int resultCnt = (sourceCnt * resultRate) / sourceRate;
      if ( resultCnt == sourceCnt )
      {
         System.arraycopy(sourceBuf, sourceOff, resultBuf, resultOff,
                          resultCnt);
      }
      else
      {
         for ( int resultIdx = 0; resultIdx < resultCnt; ++resultIdx )
         {
            /*
             * Each result sample is interpolated from up to eight neighbouring
             * source samples with a sinc kernel, computed in 14-bit fixed
             * point.
             */

            long x_bp14 = ((long)resultIdx * (sourceCnt - 1)) << 14;
            // Maps result index r to source position r*(sourceCnt-1)/(resultCnt-1) in 14-bit fixed
            // point, so the first and last result samples fall exactly on the first and last
            // source samples. Example: 1920 results from 10584 sources puts result 1 at about
            // 5.52.
            x_bp14 /= (resultCnt - 1);
            int xIntPart = (int)(x_bp14 >> 14);
            int y;
            // A position that lands exactly on a source sample is copied unchanged. This also
            // keeps the division below from receiving a zero distance.
            if ( x_bp14 == (xIntPart << 14) )
               y = sourceBuf[xIntPart + sourceOff];
            else
            {
               // Define 1st and last relevant samples that will be considered.
               int first = Math.max(0, xIntPart - 4);
               // The window runs from xIntPart-4 up to xIntPart+3, which is at most eight samples.
               // It is cut short at either end of the source buffer, so no index outside the
               // sourceCnt samples is ever read.
               int limit = Math.min(sourceCnt, xIntPart + 4);
               long sum_bp14 = 0;
               for ( int i = first; i < limit; ++i )
               {
                  // Each term is sample/(x - i) in bp14: shifting the sample by 28 and dividing by
                  // a bp14 distance leaves 14 fractional bits. The distance is never zero here,
                  // because exact positions take the copy branch above.
                  long absTerm_bp14 = ((long)sourceBuf[i + sourceOff] << 28) /
                                       (x_bp14 - ((long)i << 14));
                  // Since sin(pi*(x - i)) equals sin(pi*x) times (-1)^i, the sign alternates with
                  // i. The sum then needs to be scaled only once, by sin(pi*x)/pi, to give the
                  // sinc interpolation.
                  if ( (i & 1) == 0 )
                     sum_bp14 += absTerm_bp14;
                  else
                     sum_bp14 -= absTerm_bp14;
               }

               // Scale the sum by sin(pi x)/pi and shift back to bp14.
               //
               int y_bp14 = (int)(sineOfPiXOverPi_bp14(x_bp14) * sum_bp14 >> 14);
    
               // Convert from bp14 to int, rounding to nearest. Rounding is
               // symmetric around 0, based on the absolute value.
               //
               y = (y_bp14 < 0) ? -((-y_bp14 + (1 << 13)) >> 14) : ((y_bp14 + (1 << 13)) >> 14);
               
               // The rounding above works on the absolute value, so 1.5 in bp14 (24576) gives 2
               // and -24576 gives -2. The result is then clipped because interpolation can
               // overshoot the 16-bit range.
               if (y > 32767)
                  y = 32767;
               else if (y < -32768)
                  y = -32768;
               
            }
            resultBuf[resultIdx + resultOff] = (short)y;
         }
      }
      return resultCnt;
   }

   /** Thread context of audio system. */
   public void run()
   {
      long spkrBusyTime = 0;
      int startSpkrTryCnt = 0;

      try
      {
         // Increase this thread priority.
         Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      }
      catch ( Throwable t )
      {
         Debug.message(this, "run", "Cannot increase thread priority:\n" +
                       t);
      }

      int mikeSampCnt;
      short[] mikeSampBuf = new short[AudioMaxSampRate * MikeSampMillis/1000 ];
      String diagnostic;
      // Each pass does exactly one thing, in priority order: apply a mike toggle, read the mike,
      // feed the speaker, or open the speaker or wait. Interrupting the thread (see close) ends
      // the loop.
      while ( !runMethodThread.isInterrupted() )
      {
         // Open or close microphone as necessary.
         //
         if ( toggleMike )
         {
            // Open or close the microphone         
            toggleMikeState();
            startSpkrTryCnt = 0;
         }

           // Handle mike input.
         //
         else if ( mikeStarted )
         {
            // Simulation of bug 2908: close the mike and reopen it at
            // 44100 Hz.
            if ( simulateBug2908 )
            {
            	simulateBug2908 = false;
               try
               {
            	  audioSupport.closeMike();
                  mikeStarted = false;
                  audioSupport.openMike(44100);
                  mikeStarted = true;
               }
               catch ( Throwable t )
               {
                  Debug.message(this, "run", "Simulation of bug 2908 failed: " +
                                t);
               }
            }

            diagnostic = null;
            // Samples per 240 ms packet at the device rate, e.g. 10584 at 44100 Hz.
            mikeSampCnt = (mikeSampRate * MikeSampMillis) / 1000;
            Debug.lockEnter(this, "run", null, this);
            try
            {
               // readMike runs while holding the monitor. Because of this, write, flushOutput,
               // startInput, stopInput and getSpeakerBacklogMillis wait until each read returns.
               synchronized ( this )
               {
                  try
                  {
                	audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
                  }
                  catch ( Throwable t )
                  {
                     if ( t instanceof IllegalThreadStateException &&
                          t.getMessage().equalsIgnoreCase("Interrupted") )
                     {
                        diagnostic = "";
                     }
                     else
                     {
                        String msg = t.toString();
                        diagnostic = (msg != null) ? msg : "Unknown error";
                     }
                     // Any read failure closes the mike and drops a pending toggle. Listeners are
                     // then sent End below.
                     audioSupport.closeMike();
                     mikeStarted = false;
                     toggleMike = false;
                  }
               }
            }
            finally
            {
               Debug.lockLeave(this, "run", null, this);
            }
            if ( diagnostic == null )
            {
               processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
            }
            else
            {
               // Send the 'End' message to remote users.
               //
               for ( int i = 0; i < SendEnd.length; ++i )
                  fireOnInput(SendEnd[i]);

               if ( diagnostic.length() > 0 )
               {
                  Debug.message(this, "run", "Reading from mike: " +
                                diagnostic);
                  final String reasonMsg = diagnostic;
                  // The dialog is deferred to the Swing thread so the audio loop continues.
                  Debug.swingInvokeLater(new Runnable()
                     {
                        public void run()
                        {
                           JOptionPane.showMessageDialog(owner,
                                                         i18n.getString(
                                                            "HDAudio.cantReadMicMsg",
                                                            reasonMsg),
                                                         i18n
                                                            .getString("AudioSystem.errorTitle"),
                                                         JOptionPane.ERROR_MESSAGE);
                        }

                     });
               }
            }
         }

         // Handle speaker output
         //
         else if ( spkrStarted )
         {
            if ( spkrQueue.isEmpty() && unplayedBeepSamps <= 0 )
            {
               // Even with nothing queued, the device may still be playing buffered audio. That
               // playing counts as activity.
               if (audioSupport.getSpkrBuffered() > 0)
               {
                  spkrBusyTime = System.currentTimeMillis();
                  try
                  {
                     Thread.sleep(50);
                  }
                  catch ( InterruptedException e )
                  {
                     Thread.currentThread().interrupt();
                  }
               } // close if
               else
               {
                  // The speaker is closed only after a full second with nothing queued and nothing
                  // buffered.
                  if ( System.currentTimeMillis() - spkrBusyTime < 1000 )
                  {
                     try
                     {
                        Thread.sleep(50);
                     }
                     catch ( InterruptedException e )
                     {
                        Thread.currentThread().interrupt();
                     }
                  } // close if
                  else
                  {
                     audioSupport.closeSpkr();
                     spkrStarted = false;
                  } // close else
               } // close else
            } // close if
            else
            {
               // The activity time is reset after every packet, which restarts the one-second idle
               // close.
               feedSpkr();
               spkrBusyTime = System.currentTimeMillis();
            } // close else
         } // close if
         else
         {
            // Sleeps until write, simulateBeep, startInput or stopInput calls notify. The wait has
            // no timeout.
            if ( spkrQueue.isEmpty() && unplayedBeepSamps <= 0 )
            {
               waitForWork();
            }
            else
            {
               // Open the speaker output.
               //
               if ( openSpkr() )
                  spkrStarted = true;
               else if ( ++startSpkrTryCnt == MaxTryCnt )
                  JOptionPane.showMessageDialog(owner,
                                                i18n.getString(
                                                   "HDAudio.cantConnectSpkrMsg"),
                                                i18n
                                                   .getString("AudioSystem.errorTitle"),
                                                JOptionPane.ERROR_MESSAGE);
               else
                  try
                  {
                     // After MaxTryCnt failures the dialog is shown once, since the count then
                     // passes MaxTryCnt. Opening keeps being retried every 100 ms. The count
                     // restarts whenever the mike is toggled.
                     Thread.sleep(100);
                  }
                  catch ( InterruptedException _e )
                  {
                     Thread.currentThread().interrupt();
                  }
            }
         }
      } // Operate loop.

      // Close any device that is still open.
      //
      if ( mikeStarted )
      {
         audioSupport.closeMike();
         mikeStarted = false;
      }
      if ( spkrStarted )
      {
         // Shutdown order is mike first, then speaker (flushed so nothing plays after close), then
         // the queue, and the platform support is terminated last.
         audioSupport.flushSpkr();
         audioSupport.closeSpkr();
         spkrStarted = false;
         unplayedBeepSamps = 0;
      }
      Debug.lockEnter(this, "run", null, this);
      try
      {
         synchronized ( this )
         {
            spkrQueue.clear();
            spkrQueueAmt = 0;
         }
      }
      finally
      {
         Debug.lockLeave(this, "run", null, this);
      }
      audioSupport.terminate();
   }

   /**
    * Lets the user select an audio source.
    * @param parent the parent component for the chooser
    */
   public void selectAudioSource(Component parent)
   {
      audioSupport.selectAudioSource(parent);
   }



   
   /** Sets the mike boost state.
    * <p>
    * @param percent
    *            mike boost percentage. 0 is off; 100 is on.
    */
   public void setMikeBoost(int percent)
   {
      audioSupport.setMikeBoost(percent);
   }

   /**
    * Sets the hardware mike gain, as a percentage in the range 0..100, and
    * the matching software extra gain.
    * 
    * @param percent mike gain percentage, 0..100
    */
   public void setMikeGain(int percent)
   {
      int prevGain = -3;
      if ( AudioDebug.GAIN.show() )
         prevGain = audioSupport.getMikeGain();

      // The software extra gain maps 0..100 to 1..10: 0 gives 1, 50 gives 3.25, 100 gives 10. It
      // is applied to every mike packet in processMikeInput.
      audioSupport.setMikeGain(percent);
      // Maps 0..100 to 1..10. The heart of this approximates
      // (percent/100)^2, a transfer curve that makes the knob give
      // finer control at lower volumes.
      mikeExtraGain = percent * percent * 9.0f / 10000 + 1;

      if ( AudioDebug.GAIN.show() )
      {
         Debug.message(this, "setMikeGain", "req=" + percent + "%," +
                       "gain=" + audioSupport.getMikeGain() + "%," + "prev=" +
                       prevGain + "%," + "extra=" + mikeExtraGain);
      }
   }

   /** Sets the owner of this <code>HDAudio</code> instance. */
   public void setOwner(Component who)
   {
      owner = who;
      if ( audioSupport != null )
         audioSupport.setOwner(owner);
   }
   
   public void setSampRate(int sampRate)
   {
      // Takes effect only at the next open of the mike or speaker.
      preferredSampRate = sampRate;
      Debug.message(this, "setSampRate", "Preferred sampling rate set to " +
                    preferredSampRate);
   }

   /**
    * Sets the speaker's volume level.
    * 
    * @param percent speaker volume, 0..100
    */
   public void setSpkrVolume(int percent)
   {
      int prevGain = -3;
      if ( AudioDebug.GAIN.show() )
         prevGain = audioSupport.getSpkrVolume();

      audioSupport.setSpkrVolume(percent);

      if ( AudioDebug.GAIN.show() )
      {
         Debug.message(this, "setSpkrVolume", "req=" + percent + "%," +
                       "gain=" + audioSupport.getSpkrVolume() + "%," +
                       "prev=" + prevGain);
      }
   }

   /*
    * Plays a beep through the speaker. When the mike is not running the beep
    * samples are fed directly by the run() thread; otherwise they are queued
    * through write() so they are mixed with the speaker samples.
    */
   public void simulateBeep()
   {
      // Only a debug switch triggers the run loop's close-and-reopen of the mike at 44100 Hz.
      if ( AudioDebug.SIMULATE_BUG_2908.isEnabled() && mikeStarted )
      {
         simulateBug2908 = true;
      }

      // Get and load the beep tone from the .aud resource on first
      // call to simulateBeep()
      //
      if ( beepSamps == null )
      {
         byte[] beepBytes = null;
         try
         {
            Resource beepRes = new Resource(this, "beep.aud");
            beepBytes = beepRes.load();
         }
         catch ( Throwable t )
         {
            Debug.exception(this, "simulateBeep", t, false);
         }
         // The built-in tone is used when the resource is missing or holds fewer than 2000
         // samples.
         if ( beepBytes == null || beepBytes.length / 2 < 2000 )
         {
            // 6000 samples at 8000 Hz is a 750 ms tone at one fifth of full scale (6553).
            beepSamps = new short[6000];
            for ( int i = 0; i < beepSamps.length; ++i )
            {
               beepSamps[i] = (short)(32767 / 5 *
                                      Math.sin(2 * Math.PI * i /
                                               CodecSampRate * 784));
            }// Generated tone is a 784 Hz sine.
         }
         else
         {
            beepSamps = new short[beepBytes.length / 2];
            for ( int i = 0; i < beepSamps.length; ++i )
            {
               // Two bytes per sample, low byte first. The low byte is unsigned and the high byte
               // carries the sign.
               beepSamps[i] = (short)((beepBytes[2 * i] & 0xff) + 256 *
                                      beepBytes[2 * i + 1]);
            }
         }
      }

      // Determine if the beep can be sounded. New beeps are allowed only when
      // previous one has finished playing.
      //
      long beepMillis = 1000 * beepSamps.length / CodecSampRate;
      long currentTime = System.currentTimeMillis();
      long postBeepMillis = 100; // 100 ms
      // A new beep is ignored until the previous one plus 100 ms has passed, i.e. 850 ms for the
      // built-in tone.
      if ( currentTime - lastBeepTime < beepMillis + postBeepMillis )
         return;
      lastBeepTime = currentTime;

      if ( !mikeStarted )
      {
         // With the mike stopped, the run thread mixes beepSamps itself in feedSpkr.
         unplayedBeepSamps = beepSamps.length;

         // Wake the run() thread.
         //
         Debug.lockEnter(this, "simulateBeep", null, this);
         try
         {
            synchronized ( this )
            {
               notify();
            }
         }
         finally
         {
            Debug.lockLeave(this, "simulateBeep", null, this);
         }
      }
      else
      {
         // The mike is running: queue the beep on a separate thread.
         //
         Thread beepThread = new Thread(new Runnable()
            {
               public void run()
               {
                  short[] samps = (short[])beepSamps.clone();
                  SampleDataEvent ev = new SampleDataEvent(HDAudio.this, samps);
                  write(ev);
               }

            });
         // write is called on a separate thread because it waits on the monitor, which the run
         // thread holds during each mike read. The samples are cloned because feedSpkr mixes into
         // queued arrays in place.
         beepThread.start();
      }
   }

   /** Approximates sin(pi * x) / pi, with <code>x</code> and the result in
    * 14-bit fixed point.
    */
   int sineOfPiXOverPi_bp14(long x_bp14)
   {
      long xInt = x_bp14 >> 14;
      // The fractional part t of x is widened from 14 to 16 fractional bits.
      int t_bp16 = ((int)(x_bp14 - (xInt << 14))) << 2;
      // sin(pi*t) equals sin(pi*(1-t)), so t above one half is folded to 1-t. Both branches below
      // then only have to cover 0..0.5.
      if ( t_bp16 >= 32768 )
         t_bp16 = 65536 - t_bp16;
      int sinOfPiTOverPi_bp16;

      // Small-t polynomial: t*(1 - 1.644*t^2 + ...), whose coefficients are the listed constants
      // divided by 65536.
      if ( t_bp16 < 16384 )
      { /* 0 <= t < .25 */
         int tt_bp16 = (t_bp16 * t_bp16) >> 16;
         sinOfPiTOverPi_bp16 = -107760 + ((tt_bp16 * 51831) >> 16);
         sinOfPiTOverPi_bp16 = 65536 + ((tt_bp16 * sinOfPiTOverPi_bp16) >> 16);
         sinOfPiTOverPi_bp16 = (t_bp16 * sinOfPiTOverPi_bp16) >> 16;
      }
      else
      { /* .25 <= t <= .5 */
         // Near one half the polynomial is evaluated in u = (0.5-t)^2. At t = 0.5, u is 0 and the
         // result is 20860, which is 20860/65536 = 0.3183, about 1/pi.
         int s1_bp16 = 32768 - t_bp16;
         int uu_bp16 = (s1_bp16 * s1_bp16) >> 16;
         sinOfPiTOverPi_bp16 = -102883 + ((uu_bp16 * 82056) >> 16);
         sinOfPiTOverPi_bp16 = 20860 + ((uu_bp16 * sinOfPiTOverPi_bp16) >> 16);
      }
      
      // Converts bp16 to bp14 with rounding, e.g. 20860 becomes 5215.
      int sinOfPiTOverPi_bp14 = (sinOfPiTOverPi_bp16 + 2) >> 2;
      // sin(pi*(n+t)) = (-1)^n * sin(pi*t), so the sign flips for an odd integer part.
      return ((xInt & 1) != 0) ? -sinOfPiTOverPi_bp14 : sinOfPiTOverPi_bp14;
   }

   /**
    * Starts the audio input device; samples are delivered to the input
    * listener. There must be only one listener.
    */
   public void startInput()
   {
      byte[] events = null;
      Debug.lockEnter(this, "startInput", null, this);
      try
      {
         synchronized ( this )
         {
            // When toggleMike is set, a pending request has not yet been applied by the run
            // thread. If the mike is still running, the pending request is a stop. Cancelling it
            // sends End then Begin, so the listener still sees a fresh session.
            if ( toggleMike )
            {
               if ( mikeStarted )
               {
                  toggleMike = false;
                  events = SendEndBegin;
               }
            }
            else
            {
               // The run thread opens the mike in toggleMikeState and sends Begin from there. An
               // already running mike just gets Begin again.
               if ( !mikeStarted )
               {
                  toggleMike = true;

                  // Wake the run() thread.
                  //
                  notify();
               }
               else
                  events = SendBegin;
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "startInput", null, this);
      }

      // Send pending events as necessary.
      //
      if ( events != null )
      {
         // Events are fired after leaving the monitor, so listener code never runs while this
         // object is locked.
         for ( int i = 0; i < events.length; ++i )
            fireOnInput(events[i]);
      }
   }

   /**
    * Stops the audio input device.
    */
   public void stopInput()
   {
      byte[] events = null;
      Debug.lockEnter(this, "stopInput", null, this);
      try
      {
         synchronized ( this )
         {
            // If a start is still pending and the mike is not open yet, the start is cancelled.
            // Begin and End are sent as a pair so the listener's view stays balanced.
            if ( toggleMike )
            {
               if ( !mikeStarted )
               {
                  toggleMike = false;
                  events = SendBeginEnd;
               }
            }
            else
            {
               // Already stopped: only End is re-sent. Running: the close is left to the run
               // thread.
               if ( !mikeStarted )
               {
                  events = SendEnd;
               }
               else
               {
                  toggleMike = true;

                  // Wake the run() thread.
                  //
                  notify();
               }
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "stopInput", null, this);
      }

      // Send pending events as necessary.
      //
      if ( events != null )
      {
         for ( int i = 0; i < events.length; ++i )
            fireOnInput(events[i]);
      }
   }

   /**
    * Opens or closes the microphone line.
    */
   private void toggleMikeState()
   {
      String msg = null;
      byte[] events = null;
      Debug.lockEnter(this, "toggleMikeState", null, this);
      try
      {
         synchronized ( this )
         {
            // toggleMike is read again under the lock because startInput or stopInput may have
            // cancelled the request after the run loop saw it.
            if ( toggleMike )
            {
               if ( !mikeStarted )
               {
                  // Abort speaker-only session before capturing.
                  if ( spkrStarted )
                  {
                     // The speaker is closed before capture. While the mike runs, the run loop
                     // takes the mike branch and does not feed the speaker.
                     audioSupport.closeSpkr();
                     spkrStarted = false;
                     unplayedBeepSamps = 0;
                  }

                  // Get the microphone input line.
                  //
                  for ( int tryCnt = 1;
                        tryCnt <= MaxTryCnt && !mikeStarted; ++tryCnt )
                  {
                     // Up to MaxTryCnt attempts are made, each after a 50 ms pause, so failure is
                     // reported after at least 500 ms. The pause also gives a just-closed device
                     // time to be released.
                     try
                     {
                        Thread.sleep(50);
                     }
                     catch ( InterruptedException _e )
                     {
                        Thread.currentThread().interrupt();
                     }
                     mikeStarted = openMike();
                  }
                  if ( mikeStarted )
                  {
                     events = SendBegin;
                  }
                  else
                  {
                     events = SendEnd;
                     msg = i18n.getString("HDAudio.cantConnectMicMsg");
                  }

               }
               else
               {
                  // Want to close running input device.
                  //
                  if ( mikeStarted )
                  {
                     audioSupport.closeMike();
                     mikeStarted = false;
                  }
                  events = SendEnd;
               }

               // The request is cleared in all cases, including failure, so the run loop does not
               // retry on its own.
               toggleMike = false;
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "toggleMikeState", null, this);
      }

      // Send pending events as necessary. Show any requested error messages.
      //
      if ( events != null )
      {
         for ( int i = 0; i < events.length; ++i )
         {
            fireOnInput(events[i]);
         }
      }
      if ( msg != null )
         JOptionPane.showMessageDialog(owner, msg,
                                       i18n.getString("AudioSystem.errorTitle"),
                                       JOptionPane.ERROR_MESSAGE);
   }

   /** Sleep until this object is notified. */
   void waitForWork()
   {
      Debug.lockEnter(this, "waitForWork", null, this);
      try
      {
         synchronized ( this )
         {
            try
            {
               wait();
            }
            catch ( InterruptedException e )
            {
               // The interrupt flag is restored so the run loop sees it and exits.
               Thread.currentThread().interrupt();
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "waitForWork", null, this);
      }
   }

   /** Write samples to a speaker queue to be played later on the speaker
    * device. */
   public void write(SampleDataEvent event)
   {
      Debug.lockEnter(this, "write", null, this);
      try
      {
         synchronized ( this )
         {
            if ( event != null )
            {
               short[] data = event.getSamples();
               if ( data == null )
               {
                  return;
               }
               // The array is queued by reference, not copied.
               spkrQueue.addLast(data);
               spkrQueueAmt += data.length;
   
               // Get speaker backlog
               int backlog = spkrQueueAmt + audioSupport.getSpkrBuffered() *
                             CodecSampRate / spkrSampRate;
               // spkrQueueLim starts at 60 s of codec audio (480000 samples).
               if ( backlog >= spkrQueueLim )
               {
                  int selection = JOptionPane.showConfirmDialog(owner,
                                                                i18n
                                                                   .getString(
                                                                      "HDAudio.backlogMsg",
                                                                      new Integer(backlog /
                                                                                  CodecSampRate),
                                                                      new Integer(backlog)),
                                                                i18n
                                                                   .getString("AudioSystem.warningTitle"),
                                                                JOptionPane.YES_NO_OPTION,
                                                                JOptionPane.WARNING_MESSAGE);
                  // Yes allows another 60 s before asking again. No drops both the queue and the
                  // device buffer and resets the limit.
                  if ( selection == JOptionPane.YES_OPTION )
                  {
                     spkrQueueLim += SpkrQueueLimInc;
                  }
                  else
                  {
                     spkrQueue.clear();
                     spkrQueueAmt = 0;
                     audioSupport.flushSpkr();
                     spkrQueueLim = SpkrQueueLimInc;
                  }
               }
        
               if ( !spkrQueue.isEmpty() )
               {
                  // Notify run() method.
                  //
                  notify();
               }
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "write", null, this);
      }
   }
   
   /** Get speaker backlog in milliseconds */
   public int getSpeakerBacklogMillis()
   {
      Debug.lockEnter(this, "getSpeakerBacklogMillis", null, this);
      try
      {
         synchronized ( this )
         {
           long bufferLength = audioSupport.getSpkrBuffered();
           // Device samples are counted at the speaker rate and queued samples at the codec rate.
           // Example: 22050 buffered at 44100 Hz (500 ms) plus 4000 queued (500 ms) gives 1000 ms,
           // which is still below the trim threshold.
           long bufferedMillis = (1000 * bufferLength) / spkrSampRate +
               (1000 * spkrQueueAmt) / CodecSampRate;
           return (int)bufferedMillis;
         } 
      }
      finally
      {
         Debug.lockLeave(this, "getSpeakerBacklogMillis", null, this);
      }
   }
}
