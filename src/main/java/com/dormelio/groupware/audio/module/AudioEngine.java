package com.dormelio.groupware.audio.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.resampler.Resampler;
import com.dormelio.groupware.audio.webrtc.WebRTC;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.HistogramPanel;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.gui.swing.CFrame;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The input/output engine for a variety of audio devices.  This class supports 1 input line (microphone)
 * and multpile program sound output lines.  The AudioSupport implementations which perform the real audio
 * I/O operations depend on the platform and audio libraries in use.
 */
public class AudioEngine
{
    /** Audio support class names */
    private static final String BROWSER_SUPPORT = "com.dormelio.groupware.audio.module.browser.BrowserAudioSupport";
    private static final String WIN_SUPPORT = "com.dormelio.groupware.audio.module.windows.WinAudioSupport";
    private static final String OSX_SUPPORT = "com.dormelio.groupware.audio.module.macosx.MacOSXAudioSupport";
    private static final String JAVA_SUPPORT = "com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";

    /** Device states */
    private static final int DEV_CLOSED = 0;
    private static final int DEV_ERROR = -1;
    private static final int DEV_OPEN = 1;
    private static final int DEV_SUSPENDED = 2;
    private static final int DEV_EAVESDROP = 3;

    /** Maximum digital gain factor for the legacy audio stack */
    private static final float LEGACY_MIKE_EXTRA_GAIN_LIM = 10.0F;

    /** Mike state requests */
    private static final int MIKE_REQ_CLOSE = 1;
    private static final int MIKE_REQ_NONE = 0;
    private static final int MIKE_REQ_OPEN = 2;
    private static final int MIKE_REQ_FORCE_CLOSE = 3;
    private static final int MIKE_REQ_OPEN_EAVESDROP = 4;

    private static final int SPKR_QUEUE_WARN_SECS = 60;

    /** Speaker state requests */
    private static final int SPKR_REQ_NONE = 0;
    private static final int SPKR_REQ_RESUME = 1;
    private static final int SPKR_REQ_SUSPEND = 2;

    /** Number of failed speaker opens before the user is warned */
    private static final int WARNING_TRY_CNT = 10;

    /** Channel used for the beep */
    private static final int BEEP_CHN = 34;
    /**
     * 160 samples is one 20 ms frame at the 8000 Hz codec rate.
     */
    private static final int CODEC_FRAME_LEN = 160;
    public static final int CODEC_FRAME_MILLIS = 20;
    private static final int CODEC_SAMP_RATE = 8000;

    /** Channel used for custom sounds */
    private static final int CUST_SOUND_CHN = 35;
    /**
     * 12 frames of 20 ms make the 240 ms packet maximum.
     */
    private static final int MAX_FRAMES_PER_PACKET = 12;
    private static final int MAX_MILLIS_PER_PACKET = 240;
    private static final int MIN_MILLIS_PER_PACKET = 20;
    /**
     * Channels 0 to 33 carry conversation audio and are subject to backlog trimming. Channels 34
     * and 35 are the beep and custom sound channels.
     */
    private static final int SPKR_CHN_CNT = 36;
    /**
     * Backlog limit step in samples at 8000 Hz; 480000 samples is 60 seconds.
     */
    private static final int SPKR_QUEUE_LIM_INC = 480000;
    /**
     * One mixer pass handles 160 samples, 20 ms at the codec rate, which equals CODEC_FRAME_LEN.
     */
    private static final int SPKR_MIXER_CNT = 160;
    private static final int SPKR_MIXER_MILLIS = 20;

    /**
     * There is no sensible default for this class to use with the content capture provider, so we rely on one having
     * been set before the class is initialized.  This method should be called during AudioModule init
     * @param contentCaptureProviderArg
     */
    public static void initContentCaptureProvider(ContentCaptureProvider contentCaptureProviderArg){
        contentCaptureProvider = contentCaptureProviderArg;
    }
	
    /**
     * Event data class used with audio engine change events.
     */
    public static class ChangeEvent extends EventObject
    {
        /** Microphone boost control */
        public static final int MIKE_BOOST = 0;

        /** Microphone gain control */
        public static final int MIKE_GAIN = 1;

        /** Speaker volume control */
        public static final int SPKR_VOLUME = 2;

        /** Microphone gain adjusted by AGC */
        public static final int MIKE_GAIN_ADJUSTED_BY_ENGINE = 3;

        /**
         * Internal event constructor.
         *
         * @param controlIdx type of control causing the change
         */
        public ChangeEvent(int controlIdx)
        {
            // The event source is the boxed control index, such as ChangeEvent.MIKE_GAIN.
            super(new Integer(controlIdx));
        }
    }

    /**
     * Event listener for audio engine change events.
     */
    public interface ChangeListener extends EventListener
    {
        /**
         * A change event handler method.
         *
         * @param event the change event object.
         */
        public void stateChanged(ChangeEvent event);
    }


    /**
     * Record of a recently played custom sound: its 16-bit sample hash and the time it is
     * estimated to finish playing.
     */
    private static class CustomSoundInfo
    {
        short hashCode;
        long playDoneTime;
    }

    /** Bytes to send for the INPUT_BEGIN function code */
    private static final byte[] MIKE_BEGIN = new byte[] { 4 };

    /** Bytes to send for the INPUT_END function code */
    private static final byte[] MIKE_END = new byte[] { 5 };

    /** Bytes to send for the INPUT_END and INPUT_BEGIN function codes */
    private static final byte[] MIKE_END_BEGIN = new byte[] { 5, 4 };

    /** Synchronization/locking object */
    private static Object audioLock = new Object();

    /** Synchronization/locking object for mike operations on the AudioSupport instance */
    private static Object audioSupportInputLock = new Object();

    /** Synchronization/locking object for spkr operations on the AudioSupport instance */
    private static Object audioSupportOutputLock = new Object();

    private static Object changeListenerLock = new Object();
    /**
     * Replaced rather than modified on add and remove, so it can be iterated without its lock.
     */
    private static ArrayList changeListenerVec = new ArrayList();	

    /** Maximum percentage of backlog to trim */
    private static int spkrBacklogMaxTrimPct = 100;

    /** The one and only instance of this class */
    private static AudioEngine theEngine = null;

    /** True once the singleton instance has been initialized */
    private static boolean theEngineInit = false;

    /** true if platform is OSX */
    private static final boolean _isOSX = (Platform.getOS() == Platform.OS_MAC_OS_X);
    private static final boolean _isWin = (Platform.getPlatform() == Platform.PLATFORM_WINDOWS);

    /** true for 101 (x86-32 and x86-64) architecture */
    private static final boolean _isX86_32_or_64 = (Platform.getArch() == 101);
    /** true for OSX version 10.6 or later */
    private static final boolean _isOSX_new_enough = 
        (_isOSX && Platform.checkOSVersion(202, "10.6+"));
    /** if the WebRTC audio stack (ns, agc, aec) is available and we're on the right platform */
    private static boolean webrtcSupported = (_isOSX_new_enough || _isWin) && _isX86_32_or_64;

    /**
     * Decides whether missing latency reports are expected; unexpected ones are logged.
     */
    private static final boolean latencyImplemented = Platform.getPlatform() != Platform.PLATFORM_UNIX &&
        Platform.getPlatform() != 0;

    /**
     * Last seen value of the LEGACYOVERRIDE debug flag.
     */
    private static boolean overrideAudioStackSelection = false;
	
    /**
     * Created at most once, by initializeWebRTC. It stays null under the legacy stack unless the
     * override switches stacks at runtime.
     */
    private WebRTC webrtc;
    private volatile boolean useAEC = false;  // true if AEC is enabled
    private volatile boolean useAGC = false;	
    /** The underlying audio support for the targeted platform. */
    private AudioSupport audioSupport = null;

    /** When the current beep will have finished playing */
    private volatile long beepDoneTime = 0;

    /** The beep sound */
    private short[] beepSamps = null;

    /** Recently played custom sounds, used to throttle repeats */
    private LinkedList customSoundInfos = new LinkedList();

    /** Whether to enforce half-duplex operation */
    private boolean enforceHalfDuplex = false;

    private I18n i18n = I18n.create(this);
    /**
     * Used instead of the measured latency when the WEBRTC_OVERRIDE_LATENCY debug flag is shown.
     */
    private volatile int latencyOverrideMilliSecs = 0;

    /** Additional gain to apply to the mike signal before sending to the codec */
    private float mikeExtraGain = 1.0f;

    /** The locking object for mike state operations */
    private Object mikeLock = new Object();

    /** The current mic channel state */
    private volatile int mikeState = DEV_CLOSED;

    /** Listener for device input */
    private InputListener mikeListener = null;

    /** Locking object for the mike event listener */
    private Object mikeListenerLock = new Object();

    /**
     * Always a multiple of 20 ms from 20 to 240; see setMikeMillisPerPacket.
     */
    private volatile int mikeMillisPerPacket = CODEC_FRAME_MILLIS;
    private long mikeMillisRead = 0;

    /** Resampler used to convert mike samples to codec samples */
    private Resampler mikeResampler = new Resampler(CODEC_SAMP_RATE, 0);
    /**
     * Holds the largest packet at the codec rate: 12 frames of 160 samples give 1920 samples for
     * the 240 ms maximum.
     */
    private short[] mikeResamplerBuf = new short[12*CODEC_FRAME_LEN];
    private int mikeSampRate = CODEC_SAMP_RATE;

    /** Whether to enable or disable the mike */
    private int mikeStateReq = MIKE_REQ_NONE;

    /** The mike thread itself */
    private Thread mikeThread = null;

    /** To hold the mixed samples */
    private short[] mixedBuf = new short[SPKR_MIXER_CNT];

    /** To accumulate mixed samples */
    private int[] mixingBuf = new int[SPKR_MIXER_CNT];

    /** Whether to mute the mike when the spkr is running */
    private boolean muteWhenTalking = false;

    /** Upper digital gain factor when the mike is not boosted */
    private volatile int digitalGainLimit = 6;

    /** Lower digital gain factor when the mike is not boosted */
    private volatile float digitalGainMin = 1.5f;

    /** The owning component of the audio engine */
    private Component owner = null;

    /**
     * Consecutive packets that detectPeaking found peaking.
     */
    private float peakedSampleRunCount = 0f;

    /** The preferred sampling rate for the mike */
    private int preferredMikeSampRate = 0;

    /** The preferred sampling rate for the spkr */
    private int preferredSpkrSampRate = 0;

    /** The single thread to use for diagnostic dialog popups */
    private SerializerThread diagnosticThread = new SerializerThread("Audio Diagnostic Thread");

    /** If we are already showing the backlog warning dialog */
    private volatile boolean showingBacklogWarning = false;

    /**
     * Wall-clock time in ms by which everything written to the device is estimated to have played;
     * 0 until the first write.
     */
    private volatile long spkrDoneTime = 0;
    /**
     * Number of device writes, used to pace latency checks and logs.
     */
    private long spkrDoneTimeCnt = 0;

    /** The locking object for speaker operations */
    private Object spkrLock = new Object();

    /** Limit before showing speaker backlog warning */
    private int spkrQueueLim = SPKR_QUEUE_LIM_INC;

    /** The speaker sample queues */
    private LinkedList[] spkrQueues = new LinkedList[SPKR_CHN_CNT];

    /** The amount of data in each channel's queue */
    private volatile int[] spkrQueuesAmt = new int[SPKR_CHN_CNT];

    /** For resampling outgoing audio to the speaker rate */
    private Resampler spkrResampler = new Resampler(CODEC_SAMP_RATE, 0);
    private short[] spkrResamplerBuf = new short[0];
    private int spkrSampRate = CODEC_SAMP_RATE;

    /** The current speaker channel state */
    private volatile int spkrState = DEV_CLOSED;
    private int spkrStateReq = SPKR_REQ_NONE;
    /**
     * Consecutive failed speaker opens. The warning appears when this reaches WARNING_TRY_CNT.
     */
    private int startSpkrTryCnt = 0;
    private Thread spkrThread = null;
    /**
     * One trimming resampler per channel, so each channel keeps its own resampling state.
     */
    private Resampler[] trimResampler = new Resampler[SPKR_CHN_CNT];
    /**
     * Processed-packet counter for the echo display: ten slots of five packets each, printed as
     * one line every 50 packets.
     */
    private int echoArrayFrameCount = 0;
    private int[] echoCount = new int[10];

    /** Pending dialog reporting that the speaker could not be opened */
    private ModalDialogAsyncRequest cantConnectSpkrMsgDialog = null;

    private ContentCapture contentCapture;

    private static ContentCaptureProvider contentCaptureProvider;

    private HistogramPanel histoPanel = null;
    private JFrame histoFrame = null;

    /**
     * This constructor is private because this class is a singleton.
     * Use getInstance to set up an instance.
     */
    @Inject
    private AudioEngine()
    {
        // Capturing without echoing selects the browser support and returns immediately, so the
        // debug listeners below are never registered in that mode.
        if (audioSupport == null && contentCaptureProvider.get().isCapturingData() && ! contentCaptureProvider.get().isEchoingData())
        {
            audioSupport = loadAudioSupport(BROWSER_SUPPORT, i18n.getString(StringsProperties.AUDIOENGINE_BROWSERSUPPORT));
            return;
        }

        // Each later candidate is tried only if every earlier one failed to load. The Java support
        // is the last fallback, and with nothing loaded the constructor throws.
        if (audioSupport == null && Platform.getPlatform() == Platform.PLATFORM_WINDOWS)
        {
            audioSupport = loadAudioSupport(WIN_SUPPORT, i18n.getString(StringsProperties.AUDIOENGINE_WINSUPPORT));
        }

        if (audioSupport == null && Platform.getOS() == Platform.OS_MAC_OS_X)
        {
            audioSupport = loadAudioSupport(OSX_SUPPORT, i18n.getString(StringsProperties.AUDIOENGINE_MACOSXSUPPORT));
        }
        if (audioSupport == null)
        {
            audioSupport = loadAudioSupport(JAVA_SUPPORT, i18n.getString(StringsProperties.AUDIOENGINE_JAVASUPPORT));
        }

        if (audioSupport == null)
            throw new IllegalStateException(i18n.getString(StringsProperties.AUDIOENGINE_NOAUDIOSUPPORT));

        //
        // =============================== TESTING ONLY ===============================BEGIN
        //
        AudioDebug.HISTOGRAM.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev)
            {
                if (AudioDebug.HISTOGRAM.show())
                {
                    if (histoFrame == null)
                    {
                        histoPanel = new HistogramPanel(32);
                        histoFrame = new CFrame("Audio Histogram");
                        histoFrame.getContentPane().add(histoPanel);
                        histoFrame.setSize(new Dimension(288, 256));
                    }
                    histoFrame.show();
                }
                else if (histoFrame != null)
                    histoFrame.dispose();
            }
        });
        /*
         * These allow for fairly cheap experimentation with lin vs. "square" gain scale
         */
        AudioDebug.OLDGAIN.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getNewValue() != null)
                {
                    controlChanged(ChangeEvent.MIKE_GAIN);
                }
            }
        });
        AudioDebug.SQUAREGAIN.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getNewValue() != null)
                {
                    controlChanged(ChangeEvent.MIKE_GAIN);
                }
            }
        });
        /*
         * this lets you switch between the WebRTC and the legacy audio stack at runtime
         */      
        AudioDebug.LEGACYOVERRIDE.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getNewValue() != null)
                {
                    // have to actually run initializeWebRTC() in case we're switching to WebRTC mode
                    if (!Boolean.parseBoolean(evt.getNewValue().toString()))
                        initializeWebRTC();
                    controlChanged(ChangeEvent.MIKE_GAIN);
                }
            }
        });

        /*
         * Allows noise suppression to be toggled at runtime.
         */
        AudioDebug.NS_OFF.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getNewValue() != null && webrtc != null)
                    {
                        boolean nsOffFlag = Boolean.parseBoolean(evt.getNewValue().toString());
                        webrtc.setNoiseSuppression(!nsOffFlag);
                    }
                }
            });
        AudioDebug.AECMETRICS.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getNewValue() != null && webrtc != null)
                    {
                        boolean metricsFlag = Boolean.parseBoolean(evt.getNewValue().toString());
                        webrtc.enableMetrics(metricsFlag && useAEC);
                    }
                }
            });
	 
        //
        // ================================= TESTING ONLY ===============================END
        //
    }


    /**
     * Adds an audio engine change event listener to the engine.
     *
     * @param listener the change listener to add
     */
    public void addChangeListener(ChangeListener listener)
    {
        Debug.lockEnter(this, "addChangeListener", "changeListenerLock", changeListenerLock);
        synchronized (changeListenerLock) {
            if (!changeListenerVec.contains(listener))
            {
                // Copy-on-write, so readers keep iterating the old list unlocked. Adding a
                // listener that is already present does nothing.
                ArrayList newList = (ArrayList)changeListenerVec.clone();
                newList.add(listener);
                changeListenerVec = newList;
            }
        }
        Debug.lockLeave(this, "addChangeListener", "changeListenerLock", changeListenerLock);
    }


    /**
     * A convenience method to add an input listener and throw the right kind of exception
     * if a failure occurs.
     *
     * @param l the input listener to add
     *
     * @throws TooManyListenersException  if a listener is already present
     */
    public void addInputListener(InputListener l)
        throws TooManyListenersException
    {
        Debug.lockEnter(this, "addInputListener", "mikeListenerLock", mikeListenerLock);
        synchronized (mikeListenerLock)
        {
            if (mikeListener != null)
            {
                LogSupport.error(this, "addInputListener", "Too many input listeners.");
                throw new TooManyListenersException("Too many Input listeners.");
            }
            mikeListener = l;
        }
        Debug.lockLeave(this, "addInputListener", "mikeListenerLock", mikeListenerLock);
    }


    protected boolean useLegacy()
    {
        boolean newVal = AudioDebug.LEGACYOVERRIDE.show();
        // Logs only when the override flag changes. The override has no effect when WebRTC is
        // unsupported.
        if (webrtcSupported && (newVal != overrideAudioStackSelection))
        {
            overrideAudioStackSelection = newVal;
            LogSupport.message(this, "useLegacy", 
                "audio stack selection override (use legacy audio processing): " + overrideAudioStackSelection);
        }
        return (!webrtcSupported || overrideAudioStackSelection);
    }


    /**
     * Audio input task.  Run during the mike's normal operating state.  This method continuously reads
     * from the mike and processes the available input samples.  Reads are attempted at twice the rate
     * of coding to help maintain adequate response time.
     */
    public void audioInputTask()
    {
        int mikeReadMillis = CODEC_FRAME_MILLIS;
        Thread thisThread = Thread.currentThread();

        try
        {
            thisThread.setPriority(Thread.MAX_PRIORITY);
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "audioInputTask", "Cannot increase thread priority:\n" + t);
        }

        short[] mikeSampBuf = new short[0];
        while (!thisThread.isInterrupted())
        {
            long loopStartTime = Platform.currentTimeMillis();

            setMikeState();

            if (mikeState == DEV_OPEN || mikeState == DEV_EAVESDROP)
            {
                String diagnostic = null;

                mikeReadMillis = mikeMillisPerPacket;
                long prevMikeMillisRead = mikeMillisRead;
                // openMike resets mikeMillisRead to 0, and it only grows while the mike stays
                // open.
                mikeMillisRead += mikeReadMillis;
                // The count comes from cumulative millisecond totals rather than per packet, so
                // rounding never drifts. At 11025 Hz with 20 ms packets, the first read is 220
                // samples (220.5 floored) and the second is 441 - 220 = 221. Over time the samples
                // read match the device rate exactly.
                int mikeSampCnt =
                    (int)((mikeSampRate * mikeMillisRead)/1000 - (mikeSampRate * prevMikeMillisRead)/1000);

                if (mikeSampBuf.length < mikeSampCnt)
                    mikeSampBuf = new short[mikeSampCnt];

                try
                {
                    Debug.lockEnter(this, "audioInputTask", "audioSupportInputLock", audioSupportInputLock);
                    synchronized (audioSupportInputLock)
                    {
                        audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
                    }
                    Debug.lockLeave(this, "audioInputTask", "audioSupportInputLock", audioSupportInputLock);
                }
                catch (Throwable t)
                {
                    // An IllegalThreadStateException with the message "Interrupted" from the
                    // device ends the thread without the error dialog.
                    if (t instanceof IllegalThreadStateException &&
                        t.getMessage().equalsIgnoreCase("Interrupted"))
                    {
                        break;
                    }

                    diagnostic = t.toString();
                    if (diagnostic == null || diagnostic.length() < 1)
                        diagnostic = "Unknown error";
                }

                if (diagnostic == null)
                {
                    processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
                }
                else
                {
                    // Any other read failure closes the mike, tells the listener that input has
                    // ended, and shows the error. The thread then waits for a new request.
                    Debug.lockEnter(this, "audioInputTask", "audioSupportInputLock", audioSupportInputLock);
                    synchronized (audioSupportInputLock)
                    {
                        audioSupport.closeMike();
                        mikeState = DEV_CLOSED;
                    }
                    Debug.lockLeave(this, "audioInputTask", "audioSupportInputLock", audioSupportInputLock);

                    for (int i = 0; i < MIKE_END.length; i++)
                        fireOnInput(MIKE_END[i]);

                    LogSupport.message(this, "audioInputTask", "Reading from mike: " + diagnostic);
                    ModalDialog.showMessageDialogAsync(-1,
                        owner,
                        i18n.getString(StringsProperties.AUDIOENGINE_CANTREADMIKEMSG),
                        i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
                        0);
                }
            }

            if (mikeState == DEV_OPEN || mikeState == DEV_EAVESDROP)
            {
                long loopMillis = Platform.currentTimeMillis() - loopStartTime;
                long sleepMillis = (mikeReadMillis/2) - loopMillis;
                // A loop that overran half the packet time reads again without sleeping.
                if (sleepMillis <= 0)
                    continue;

                try
                {
                    Thread.sleep(mikeReadMillis/2);
                }
                catch (InterruptedException ie)
                {
                    break;
                }
            }
            else
            {
                waitForMikeWork();
            }
        }

        // On exit, an open or eavesdropping mike is closed without a MIKE_END event.
        if (mikeState == DEV_OPEN || mikeState == DEV_EAVESDROP)
        {
            Debug.lockEnter(this, "audioInputTask", "audioSupportInputLock", audioSupportInputLock);
            synchronized (audioSupportInputLock)
            {
                audioSupport.closeMike();
                mikeState = DEV_CLOSED;
            }
            Debug.lockLeave(this, "audioInputTask", "audioSupportInputLock", audioSupportInputLock);
        }
    }


    /**
     * Audio output task.  Run in it's own thread during normal operations.
     */
    public void audioOutputTask()
    {
        Thread thisThread = Thread.currentThread();

        try
        {
            thisThread.setPriority(Thread.MAX_PRIORITY);
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "audioOutputTask", "Cannot increase thread priority:\n" + t);
        }

        boolean someQExhausted = false;
        while (!thisThread.isInterrupted())
        {
            long loopStartTime = Platform.currentTimeMillis();

            setSpkrState();

            if (spkrState == DEV_OPEN)
            {
                long bufferedMillis = spkrDoneTime - Platform.currentTimeMillis();
                // Refill rule: always feed when less than one codec frame (20 ms) is buffered.
                // Below five frames (100 ms), feed only if the previous feed drained no queue.
                // After a queue runs dry, nothing more is fed until the buffer is down to 20 ms.
                if ((bufferedMillis < CODEC_FRAME_MILLIS) || ((bufferedMillis < 5*CODEC_FRAME_MILLIS) && !someQExhausted))
                {
                    Debug.lockEnter(this, "audioOutputTask", "spkrLock", spkrLock);
                    synchronized (spkrLock)
                    {
                        someQExhausted = feedSpkr();
                    }
                    Debug.lockLeave(this, "audioOutputTask", "spkrLock", spkrLock);
                }
            }

            // Turn off the spkr if we have no further input for a while and the
            // spkr time indicates that the buffer contents will have been played.
            if (spkrState == DEV_OPEN)
            {
                // The device is closed once the estimate has been in the past for over a second
                // and nothing is queued. The next write reopens it through setSpkrState.
                if (Platform.currentTimeMillis() > spkrDoneTime + 1000 && getSpkrBacklogMillis() < 1)
                {
                    Debug.lockEnter(this, "audioOutputTask", "audioSupportOutputLock", audioSupportOutputLock);
                    synchronized (audioSupportOutputLock)
                    {
                        audioSupport.closeSpkr();
                        spkrState = DEV_CLOSED;
                    }
                    Debug.lockLeave(this, "audioOutputTask", "audioSupportOutputLock", audioSupportOutputLock);

                    if (!useLegacy() && webrtc != null)
                        webrtc.stopDebugRecording();
                }
            }

            if (spkrState == DEV_OPEN)
            {
                long now = Platform.currentTimeMillis();

                long loopMillis = now - loopStartTime;
                // While open, the loop polls every half codec frame (10 ms). A loop that already
                // took that long runs again at once.
                long sleepMillis = (CODEC_FRAME_MILLIS/2) - loopMillis;
                if (sleepMillis <= 0)
                    continue;

                try
                {
                    Thread.sleep(sleepMillis);
                }
                catch (InterruptedException ie)
                {
                    break;
                }
            }
            else
            {
                Debug.lockEnter(this, "audioOutputTask", "spkrLock", spkrLock);
                synchronized (spkrLock)
                {
                    // The backlog check and the wait both happen under spkrLock, and write()
                    // queues its data before notifying under that same lock. Data queued before
                    // the wait is therefore seen here, and data queued after it wakes the wait.
                    if (getSpkrBacklogMillis() < 1)
                        waitForSpkrWork();
                }
                Debug.lockLeave(this, "audioOutputTask", "spkrLock", spkrLock);
            }
        }

        // On exit the speaker is flushed and closed, and every queue is emptied along with its
        // sample count.
        if (spkrState == DEV_OPEN)
        {
            synchronized (audioSupportOutputLock)
            {
                audioSupport.flushSpkr();
                audioSupport.closeSpkr();
                spkrState = DEV_CLOSED;

                if (webrtc != null)
                    webrtc.stopDebugRecording();
            }
        }
		
        for (int q = 0; q < spkrQueues.length; q++)
        {
            Debug.lockEnter(this, "audioOutputTask", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                spkrQueues[q].clear();
                spkrQueuesAmt[q] = 0;
            }
            Debug.lockLeave(this, "audioOutputTask", "spkrQueues[q]", spkrQueues[q]);
        }
    }


    /**
     * Play the standard beep.  The beep is only playable after the engine has been created and
     * initialized.  This method is safe to call from any thread.
     */
    static public void beep()
    {
        if (theEngine == null)
        {
            // Fall back on the old AWT beep
            Toolkit.getDefaultToolkit().beep();
        }
        else
        {
            // Use the generated beep
            theEngine.playBeep();
        }
    }


    /**
     * Closes the engine and the underlying audio support.
     */
    public void close()
    {
        // Shutdown the audio thread
        mikeThread.interrupt();
        spkrThread.interrupt();
        // Waits up to 2 seconds, polling every 50 ms, for the output thread to end before
        // terminating the audio support. The input thread is only interrupted.
        long abortWaitTime = Platform.currentTimeMillis() + 2000;
        while (spkrThread.isAlive() && Platform.currentTimeMillis() < abortWaitTime)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Throwable t)
            {
            }
        }

        // Shutdown the audio support
        audioSupport.terminate();

        if (!useLegacy() && webrtc != null)
            webrtc.destroy();

        // A closed engine is not handed out again: the next getInstance makes a new one (a new
        // session's bean in the same program).
        synchronized (audioLock)
        {
            if (theEngine == this)
            {
                theEngine = null;
                theEngineInit = false;
            }
        }
    }


    /**
     * Triggers appropriate updates due to changes in a control or state that
     * affects audio device operation.  This method is intended to be invoked by
     * the UI to indicate when the device needs to be updated.  The UI is <b>not</b>
     * supposed to call underlying audio device methods that might conflict with the
     * ones called on their behalf by this internal callback.
     *
     * @param ctrlIdx the index of the changed control (e.g., ChangeEvent.MIKE_GAIN)
     */
    static public void controlChanged(int ctrlIdx)
    {
        if (ctrlIdx == ChangeEvent.MIKE_GAIN)
        {
            try
            {
                int boostLevel;
                int percent;
                //
                // Update the values used by our digital gain computation
                //
                synchronized (audioSupportInputLock)
                {
                    // This method is static and works on theEngine. If no engine exists, the gain
                    // update throws and is only logged, and the listeners below are still
                    // notified.
                    boostLevel = theEngine.getMikeBoost();
                    boolean boosting = (boostLevel > 0);
                    float minExtraGain = boosting?1.0f:theEngine.digitalGainMin;
                    // methinks an analog boost renders the min digital less relevant

                    float extraGainLimit;
                    if (theEngine.useLegacy())
                        extraGainLimit = LEGACY_MIKE_EXTRA_GAIN_LIM;
                    else
                        extraGainLimit = boosting?2.0f:theEngine.digitalGainLimit;
                    // methinks an analog boost, located near the point of acquisition,
                    // renders digital gain subsequent to the analog gain somewhat ineffective compared
                    // to the "max"-measured performance we're interested in

                    int extraFactor = 1;
                    int denominator = 100;
                    percent = theEngine.audioSupport.getMikeGain();
                    if (AudioDebug.SQUAREGAIN.show())
                    {
                        extraFactor = percent;
                        denominator = 10000;
                    }
                    if (theEngine.useLegacy() || AudioDebug.OLDGAIN.show())
                    {
                        // Legacy square scaling: gain = 1 + (limit - 1) * percent^2 / 10000. With
                        // the limit of 10, 50% gives 3.25 and 100% gives 10. minExtraGain is not
                        // used on this path.
                        theEngine.mikeExtraGain = percent * percent * // use "square" scaling for legacy
                            (extraGainLimit - 1.0f) / 10000.0f + 1.0f;
                    }
                    else
                    {
                        // Linear scaling from minExtraGain at 0% to extraGainLimit at 100%: with
                        // the defaults 1.5 and 6, 50% gives 3.75. Under SQUAREGAIN the percent is
                        // squared over 10000 instead, so 50% gives 2.625. With boost on, the range
                        // is 1.0 to 2.0.
                        theEngine.mikeExtraGain =
                            percent * extraFactor * (extraGainLimit - minExtraGain) / denominator 
                            + minExtraGain;
                    }
                }

                if (AudioDebug.GAIN.show())
                {
                    // Truncated to two decimals for the log only.
                    float prettyMikeExtraGain = ((int)(theEngine.mikeExtraGain*100))/100.0f;
                    LogSupport.message("controlChanged:          analog mic level: " + percent + "%" +
                        "   digital gain: " + prettyMikeExtraGain + "x" +
                        "   boost: " + boostLevel);
                }
            }
            catch (Throwable t)
            {
                LogSupport.message("AudioEngine: " + t.getMessage());
            }
        }

        ChangeEvent event = new ChangeEvent(ctrlIdx);
        // A published listener list is never modified, because add and remove replace it with a
        // copy. That lets it be iterated here without changeListenerLock.
        Iterator iter = changeListenerVec.iterator();
        while (iter.hasNext())
        {
            ChangeListener cl = (ChangeListener)iter.next();
            try
            {
                cl.stateChanged(event);
            }
            catch (Throwable t)
            {
                LogSupport.exception(AudioEngine.class, "controlChanged", t, true);
            }
        }
    }


    /**
     * Processes the speaker sample queues and feeds samples
     * to the speaker as needed.
     *
     * @return true if one of the queues has exhausted it's data.
     */
    private boolean feedSpkr()
    {
        if (AudioDebug.SUPPRESS_SPKR_OUTPUT.isEnabled())
            return false;

        int firstQ = -1;
        int lastQ = -1;
        for (int q = 0; q < spkrQueues.length; q++)
        {
            Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                if (!spkrQueues[q].isEmpty())
                {
                    if (firstQ < 0)
                        firstQ = q;
                    lastQ = q;
                }
            }
            Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
        }

        if (firstQ < 0)
        {
            // The speaker is starving once the estimated playback of everything written has
            // finished.
            boolean spkrStarving = ((spkrDoneTime - Platform.currentTimeMillis()) <= 0);

            if (!useLegacy() && useAEC && spkrStarving && webrtc != null)
            {
                // once spkrDoneTime has passed, feed silence to the speaker and to the echo
                // canceller so that the AEC keeps receiving a reference signal
                int blankSize = CODEC_FRAME_LEN;
                short blank[] = new short[blankSize];
                for (int i=0; i<blankSize; ++i)
                    blank[i] = 0;

                // 160 zero samples make one 20 ms frame at the codec rate. The same silence goes
                // to the echo canceller and to the speaker, so the reference matches what is
                // played.
                webrtc.analyzeReverseStream(blankSize, blank);

                try
                {
                    writeSpkrAndEstFinish(blank, 0, blankSize);
                }
                catch (Throwable t)
                {
                    synchronized (audioSupportOutputLock)
                    {
                        audioSupport.closeSpkr();
                        spkrState = DEV_ERROR;
                    }
                    webrtc.stopDebugRecording();
                    LogSupport.message(this, "feedSpkr", "Writing silence to speaker: " + t);
                }
            }
            return false;
        }

        // The int accumulator is needed only when more than one queue can contribute. With a
        // single queue, mixedBuf already holds the output and the clipping pass is skipped.
        if (firstQ != lastQ)
        {
            for (int i = 0; i < SPKR_MIXER_CNT; i++)
                mixingBuf[i] = 0;
        }

        int mixedCnt = 0;
        boolean someQExhausted = false;
        for (int q = firstQ; q <= lastQ; q++)
        {
            int sampleCnt = 0;
            Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                // Takes up to 160 samples (20 ms) from this queue, splitting the head block when
                // it holds more than needed. spkrQueuesAmt is kept equal to the samples still
                // queued on the channel.
                while (sampleCnt < SPKR_MIXER_CNT && spkrQueues[q].size() > 0)
                {
                    final int needed = SPKR_MIXER_CNT-sampleCnt;
                    SampleData sampleData = (SampleData)spkrQueues[q].getFirst();
                    if (needed < sampleData.dataLen)
                    {
                        System.arraycopy(sampleData.dataBuf, sampleData.dataOff, mixedBuf, sampleCnt, needed);
                        sampleData.dataOff += needed;
                        sampleData.dataLen -= needed;
                        sampleCnt += needed;
                        spkrQueuesAmt[q] -= needed;
                    }
                    else
                    {
                        System.arraycopy(sampleData.dataBuf, sampleData.dataOff, mixedBuf, sampleCnt, sampleData.dataLen);
                        sampleCnt += sampleData.dataLen;
                        spkrQueues[q].removeFirst();
                        spkrQueuesAmt[q] -= sampleData.dataLen;
                    }
                    // A queue counts as exhausted as soon as its sample count reaches zero during
                    // this pass. The caller uses this to slow refilling.
                    if (spkrQueuesAmt[q] <= 0)
                        someQExhausted = true;
                }
            }
            Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);

            if (sampleCnt < 1)
                continue;

            // mixedCnt is the longest contribution of any queue. Shorter queues reach that length
            // with their last sample held.
            if (mixedCnt < sampleCnt)
                mixedCnt = sampleCnt;

            // Fill the end of the batch with the ending sample value to
            // avoid pops when switching between different queues
            short fill = mixedBuf[sampleCnt-1];
            // Padding runs to CODEC_FRAME_LEN, which equals SPKR_MIXER_CNT, so every contributing
            // queue adds a full 160 values to mixingBuf. Only the first mixedCnt samples are
            // written out.
            while (sampleCnt < CODEC_FRAME_LEN)
                mixedBuf[sampleCnt++] = fill;

            // Mix the input
            if (firstQ != lastQ)
            {
                for (int i = 0; i < SPKR_MIXER_CNT; i++)
                    mixingBuf[i] += mixedBuf[i];
            }
        }

        if (firstQ != lastQ)
        {
            // Clip/pack the outputs into shorts
            for (int i = 0; i < mixedCnt; i++)
            {
                int s = mixingBuf[i];
                // Branchless clamp of the mixed sum to the 16-bit range. t = -32768 - s is
                // positive only when s is below -32768. In that case t >> 31 is 0, ~0 is all ones,
                // and s += t lands exactly on -32768. Otherwise the mask is 0 (or t is 0) and s is
                // unchanged. The next two lines do the same against 32767 using t >> 31 directly:
                // s = 40000 gives t = -7233, and s becomes 32767.
                int t = -32768 - s;
                s += t & ~(t >> 31);
                t = 32767 - s;
                s += t & (t >> 31);
                mixedBuf[i] = (short)s;
            }
        }

        // The echo reference is the mixed 8000 Hz signal before any resampling to the speaker
        // rate. This matches the rate WebRTC is set up with in initializeWebRTC.
        if (!useLegacy() && useAEC && webrtc != null)
        {
            // the mixed output is the echo canceller's reference signal
            webrtc.analyzeReverseStream(mixedCnt, mixedBuf);
        }

        try
        {
            // A rate below 1 is thrown into the catch below, which closes the speaker and leaves
            // it in DEV_ERROR.
            if (spkrSampRate < 1)
                throw new IllegalArgumentException("Not a valid speaker sample rate: " + spkrSampRate);

            short[] spkrData;
            int spkrDataCnt;
            if (spkrSampRate == CODEC_SAMP_RATE)
            {
                spkrData = mixedBuf;
                spkrDataCnt = mixedCnt;
                writeSpkrAndEstFinish(spkrData, 0, spkrDataCnt);
            }
            else
            {
                // The resample buffer size is rounded up: resampling 160 samples to 11025 Hz needs
                // (11025*160 + 7999)/8000 = 221 entries. The buffer only ever grows.
                int minBufSize = (spkrSampRate * mixedCnt + CODEC_SAMP_RATE - 1)/CODEC_SAMP_RATE;
                if (spkrResamplerBuf.length < minBufSize)
                    spkrResamplerBuf = new short[minBufSize];
                spkrData = spkrResamplerBuf;
                spkrDataCnt = spkrResampler.resample(mixedBuf, 0, mixedCnt,
                    spkrSampRate, spkrResamplerBuf, 0);
                writeSpkrAndEstFinish(spkrData, 0, spkrDataCnt);
            }

            return someQExhausted;
        }
        catch (Throwable t)
        {
            // After a write failure the speaker stays in DEV_ERROR. setSpkrState only opens a
            // DEV_CLOSED speaker, and only a suspend followed by a resume brings it back to
            // DEV_CLOSED. The error dialog is queued on diagnosticThread, so the output thread
            // does not wait for it.
            synchronized (audioSupportOutputLock)
            {
                audioSupport.closeSpkr();
                spkrState = DEV_ERROR;
            }
            if (webrtc != null)
                webrtc.stopDebugRecording();
            LogSupport.message(this, "feedSpkr", "Writing to speaker: " + t);

            diagnosticThread.invokeLater(new Runnable()
            {
                public void run()
                {
                    ModalDialog.showMessageDialog(owner,
                        i18n.getString(StringsProperties.AUDIOENGINE_CANTWRITESPKRMSG),
                        i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
                        0);
                }
            });
        }

        return false;
    }


    private void fireOnInput(short[] buffer)
    {
        InputListener localListener = mikeListener;

        if (mikeListener == null)
            LogSupport.error(this, "fireOnInput", "No microphone input listener.");
        else
        {
            try
            {
                mikeListener.onInput(new InputEvent(this, (byte)3, buffer));
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "fireOnInput", t, true);
            }
        }
    }


    private void fireOnInput(byte op)
    {
        InputListener localListener = mikeListener;

        // The listener is read once into a local, so a concurrent removeInputListener cannot null
        // it between the check and the call. Listener exceptions are logged, not passed on.
        if (localListener == null)
            LogSupport.error(this, "fireOnInput", "No microphone input listener.");
        else
        {
            try
            {
                localListener.onInput(new InputEvent(this, op, null));
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "fireOnInput", t, true);
            }
        }
    }


    /**
     * Flushes the speaker queues.
     */
    public void flushOutput()
    {
        for (int q = 0; q < spkrQueues.length; q++)
        {
            Debug.lockEnter(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                spkrQueues[q].clear();
                spkrQueuesAmt[q] = 0;
            }
            Debug.lockLeave(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
        }

        if (spkrState == DEV_OPEN)
        {
            Debug.lockEnter(this, "flushOuptput", "audioSupportOutputLock", audioSupportOutputLock);
            synchronized (audioSupportOutputLock)
            {
                audioSupport.flushSpkr();
            }
            Debug.lockLeave(this, "flushOuptput", "audioSupportOutputLock", audioSupportOutputLock);
        }
    }


    /**
     * Returns the current input device.
     *
     * @return the input device name
     */
    public String getInputDevice()
    {
        Debug.lockEnter(this, "getInputDevice", "audioSupportInputLock", audioSupportInputLock);
        String inputDevice;

        synchronized (audioSupportInputLock)
        {
            inputDevice = audioSupport.getInputDevice();
        }
        Debug.lockLeave(this, "getInputDevice", "audioSupportInputLock", audioSupportInputLock);

        return inputDevice;
    }


    /**
     * Get the appropriate input device display name for a device specified by it's handle.
     *
     * @param deviceHnd the device handle to look up
     *
     * @return the display name of the device
     */
    public String getInputDeviceDisplayName(String deviceHnd)
    {
        synchronized (audioSupportInputLock)
        {
            return audioSupport.getInputDeviceDisplayName(deviceHnd);
        }
    }


    /**
     * Returns an array containing the names of the available input devices.
     *
     * @return an array of available mike devices
     */
    public String[] getInputDeviceList()
    {
        synchronized (audioSupportInputLock)
        {
            return audioSupport.getInputDeviceList();
        }
    }


    /**
     * Returns a panel for use in configuring the array of input devices on the system.
     * If the system does not allow configuration of input devices, it will return null.
     *
     * @param okBtn the button used to cause the selected params to be applied.
     * @param selectionAL an action listener to notify when the device selection changes
     *
     * @return the device selection configuration panel
     */
    public DeviceSelectionPanel getInputDeviceSelectionPanel(JButton okBtn, ActionListener selectionAL)
    {
        Debug.lockEnter(this, "getInputDeviceSelectionPanel", "audioSupportInputLock", audioSupportInputLock);
        DeviceSelectionPanel panel;

        synchronized (audioSupportInputLock)
        {
            panel = audioSupport.getInputDeviceSelectionPanel(okBtn, selectionAL);
        }
        Debug.lockLeave(this, "getInputDeviceSelectionPanel", "audioSupportInputLock", audioSupportInputLock);

        return panel;
    }


    /**
     * Returns the singleton instance.
     *
     * @param owner the owning component, used for dialog parents, etc.
     *
     * @return the engine instance
     */
    static public AudioEngine getInstance(Component owner)
    {
        // initContentCaptureProvider must have been called first. The constructor and write also
        // read this provider.
        if(contentCaptureProvider.get() == null){
            throw new RuntimeException("Use AudioEngine before AudioModule inits ContentCaptureProvider");
        }

        Debug.lockEnter(null, "getInstance", "audioLock", audioLock);
        synchronized (audioLock)
        {
            if (!theEngineInit)
            {
                try
                {
                    // The owner is set before initialize, so the audio support has its parent
                    // before the threads start.
                    theEngine = new AudioEngine();
                    theEngine.setOwner(owner);
                    theEngine.initialize();
                }
                catch (Throwable t)
                {
                    LogSupport.message(AudioEngine.class,
                        "getInstance",
                        "Cannot create the AudioEngine object: " + t);
                    if (AudioDebug.GENERAL.show())
                        LogSupport.message(AudioEngine.class,"getInstance", Debug.getStackTrace(t));

                    theEngine = null;
                }
                // The engine is marked initialized even when creation fails, so a failed engine is
                // never retried and later calls return null.
                theEngineInit = true;
            }
        }
        Debug.lockLeave(null, "getInstance", "audioLock", audioLock);

        return theEngine;
    }


    /**
     * Gets the pre-gain microphone boost in 0% or 100% of the platforms boost range.
     *
     * @return the boost percentage for the input device.
     */
    public int getMikeBoost()
    {
        synchronized (audioSupportInputLock)
        {
            return audioSupport.getMikeBoost();
        }
    }


    /**
     * Gets the analog microphone gain from the input device.
     *
     * @return the gain percentage for the input device.
     */
    public int getMikeGain()
    {
        synchronized (audioSupportInputLock)
        {
            return audioSupport.getMikeGain();
        }
    }


    /**
     * Returns the preferred microphone sampling rate.
     *
     * @return the sampling rate or 0 for default sampling
     */
    public int getMikeSampRate()
    {
        return preferredMikeSampRate;
    }


    /**
     * Returns the current output device.
     *
     * @return the output device name
     */
    public String getOutputDevice()
    {
        synchronized (audioSupportOutputLock)
        {
            return audioSupport.getOutputDevice();
        }
    }


    /**
     * Returns an array containing the names of the available output devices.
     *
     * @return an array of speaker devices
     */
    public String[] getOutputDeviceList()
    {
        synchronized (audioSupportOutputLock)
        {
            return audioSupport.getOutputDeviceList();
        }
    }


    /**
     * Get the appropriate output device display name for a device specified by it's handle.
     *
     * @param deviceHnd the device handle to look up
     *
     * @return the display name of the device
     */
    public String getOutputDeviceDisplayName(String deviceHnd)
    {
        synchronized (audioSupportOutputLock)
        {
            return audioSupport.getOutputDeviceDisplayName(deviceHnd);
        }
    }


    /**
     * Returns a panel for use in configuring the array of output devices on the system.
     * If the system does not allow configuration of output devices, it will return null.
     *
     * @param okBtn the button used to cause the selected params to be applied.
     * @param selectionAL an action listener to notify when the device selection changes
     *
     * @return the device selection configuration panel
     */
    public DeviceSelectionPanel getOutputDeviceSelectionPanel(JButton okBtn, ActionListener selectionAL)
    {
        synchronized (audioSupportOutputLock)
        {
            return audioSupport.getOutputDeviceSelectionPanel(okBtn, selectionAL);
        }
    }


    /**
     * Returns the owning component of the audio engine.
     *
     * @return the owning component
     */
    public Component getOwner()
    {
        return owner;
    }


    /**
     * Returns the current speaker sampling backlog in milliseconds.
     *
     * @return the time calculated to have finished playing prior upstream data
     */
    public int getSpkrBacklogMillis()
    {
        int maxQueuedAmt = 0;
        for (int i = 0; i < spkrQueuesAmt.length; i++)
        {
            final int queuedAmt = spkrQueuesAmt[i];
            if (maxQueuedAmt < queuedAmt)
                maxQueuedAmt = queuedAmt;
        }
        // Backlog of the fullest queue in milliseconds at the 8000 Hz codec rate, rounded up: 160
        // queued samples give 20 ms and 161 give 21 ms. Queues play side by side, so the longest
        // one bounds the backlog, not their sum.
        long backlog = (1000L * maxQueuedAmt + ((long)CODEC_SAMP_RATE) - 1)/((long)CODEC_SAMP_RATE);

        long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
        if (spkrBuffered > 0)
            backlog += spkrBuffered;

        if (audioSupport.getLatentOutputSamplesCount() > 0)
            backlog += audioSupport.getLatentOutputSamplesCount();

        return (int)backlog;
    }


    /**
     * Returns the current speaker sampling backlog in milliseconds.
     *
     * @param spkrChn the channel to get the backlog for.
     *
     * @return the time calculated to have finished playing prior upstream data
     */
    public int getSpkrBacklogMillis(int spkrChn)
    {
        if (spkrChn < 0 || spkrChn >= spkrQueuesAmt.length)
            throw new IllegalArgumentException("Invalid spkrChn: " + spkrChn);

        // Unlike the overall backlog, this per-channel figure is rounded down and leaves out the
        // latent output samples.
        long backlog = (1000L * spkrQueuesAmt[spkrChn])/((long)CODEC_SAMP_RATE);

        long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
        if (spkrBuffered > 0)
            backlog += spkrBuffered;

        return (int)backlog;
    }


    /**
     * Returns the current speaker sampling trim percentage to
     * drop in from the speaker backlog.
     *
     * @param backlogMillis the backlog amount to apply
     *
     * @return the trimming percentage
     */
    public static int getSpkrBacklogTrimPct(long backlogMillis)
    {
        int trimPct = 0;
        // Nothing is trimmed until the backlog exceeds two frames (40 ms). Above that the
        // percentage rises in steps from 1% to 10% past 3 s, never above spkrBacklogMaxTrimPct;
        // for example, 1200 ms gives 3%.
        if (backlogMillis > (2 * CODEC_FRAME_MILLIS))
        {
            if (backlogMillis > 3000)
                trimPct = 10;
            else if (backlogMillis > 2500)
                trimPct = 8;
            else if (backlogMillis > 2000)
                trimPct = 6;
            else if (backlogMillis > 1500)
                trimPct = 4;
            else if (backlogMillis > 1000)
                trimPct = 3;
            else if (backlogMillis > 500)
                trimPct = 2;
            else
                trimPct = 1;

            if (trimPct > spkrBacklogMaxTrimPct)
                trimPct = spkrBacklogMaxTrimPct;
        }

        return trimPct;
    }


    /**
     * Gets the gain of the output device.
     *
     * @return the gain percentage for the output device.
     */
    public int getSpkrVolume()
    {
        synchronized (audioSupportOutputLock)
        {
            return audioSupport.getSpkrVolume();
        }
    }


    /**
     * Computes a simple 16 bit hash of the sample data.
     *
     * @param samples the sample data to generate the hash from
     *
     * @return the 16 bit hash code
     */
    private short hash(short[] samples)
    {
        int hashCode = samples.length;
        final int modulus = 65521;

        for (int i = 0; i < samples.length; i++)
            hashCode = ((hashCode) << 16 | ((int)samples[i]) & 0xFFFF) % modulus;

        return (short)hashCode;
    }


    /**
     * Initializes the engine.  This method should be called once audio support initialization,
     * and some of the user settings have taken place.
     */
    private void initialize()
    {
        // The audio support, queues and resamplers are all set up before either thread starts,
        // since both threads use them immediately.
        audioSupport.initialize();
        enforceHalfDuplex = !supportsFullDuplex();

        // Initialize the speaker queues
        for (int i = 0; i < spkrQueues.length; i++)
        {
            spkrQueues[i] = new LinkedList();
            spkrQueuesAmt[i] = 0;
            trimResampler[i] = new Resampler(CODEC_SAMP_RATE, 0);
        }


        // initializeWebRTC may clear webrtcSupported, after which useLegacy always returns true.
        if (!useLegacy())
            initializeWebRTC();
        else
            LogSupport.message("using LEGACY audio stack - as of right now");
		
        // Create the input thread
        mikeThread = new Thread(new Runnable()
        {
            public void run()
            {
                audioInputTask();
            }
        }, "Audio Input Thread");
        mikeThread.setDaemon(true);
        mikeThread.start();

        // Create the output thread
        spkrThread = new Thread(new Runnable()
        {
            public void run()
            {
                audioOutputTask();
            }
        }, "Audio Output Thread");
        spkrThread.setDaemon(true);
        spkrThread.start();
    }


    /* create and initialize the webrtc object, once; disables webrtc support if init fails */
    private void initializeWebRTC()
    {
        if (webrtc == null)
        {
            webrtc = new WebRTC();
            // WebRTC is initialized at CODEC_SAMP_RATE, so both the mike stream in
            // processMikeInput and the reference stream in feedSpkr are passed at 8000 Hz. A
            // nonzero result switches to the legacy stack for good, but the WebRTC object is kept.
            int ret = webrtc.defaultInit(CODEC_SAMP_RATE);
            if (ret!=0)
                webrtcSupported = false;
        }
    }


    /**
     * Returns whether the audio support allows for configuration of input devices.
     */
    public boolean isInputDeviceSelectionSupported()
    {
        synchronized (audioSupportInputLock)
        {
            return audioSupport.isInputDeviceSelectionSupported();
        }
    }


    /**
     * Returns true if the microphone is currently open.
     *
     * @return true if open
     */
    public boolean isMikeOpen()
    {
        return (mikeState == DEV_OPEN || mikeState == DEV_EAVESDROP);
    }


    /**
     * Returns whether the audio support allows for configuration of output devices.
     */
    public boolean isOutputDeviceSelectionSupported()
    {
        synchronized (audioSupportOutputLock)
        {
            return audioSupport.isOutputDeviceSelectionSupported();
        }
    }


    /**
     * Reflectively loads an implementation of {@linkplain AudioSupport} with the specified name.
     *
     * @param cls  a fully-qualified class name implementing {@linkplain AudioSupport}.
     * @param desc the friendly name of the implementation for displaying errors
     *
     * @return the loaded audio support, or null if loading failed.
     */
    private AudioSupport loadAudioSupport(String cls, String desc)
    {
        try
        {
            Class supportClass = Class.forName(cls);
            AudioSupport support = (AudioSupport)supportClass.newInstance();

            if (AudioDebug.GENERAL.show())
                LogSupport.message(this, "loadAudioSupport", "Loaded " + desc + ": " + cls);

            return support;
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "loadAudioSupport",
                i18n.getString(StringsProperties.AUDIOENGINE_CANTLOAD, new Object[] { desc, t.toString() }));
            return null;
        }
    }


    /**
     * True if the mike should be muted while the spkr is running.
     *
     * @return true if the spkr mike should be muted.
     */
    public boolean muteWhenTalking()
    {
        return muteWhenTalking;
    }


    /**
     * Calculates the delay time between playing a block of data and recording it
     * @return the combined input and output latency in milliseconds
     */
    private int getLatency()
    {
        int latency;

        // no latency figures until both sample rates are known
        if (mikeSampRate == 0 || spkrSampRate == 0)
            return 0;

        final int latentInputSamplesCount;
        synchronized (audioSupportInputLock)
        {
            latentInputSamplesCount = audioSupport.getLatentInputSamplesCount();
        }

        final int latentOutputSamplesCount;
        synchronized (audioSupportOutputLock)
        {
            latentOutputSamplesCount = audioSupport.getLatentOutputSamplesCount();
        }

        // -1 means the device reports no input latency, and 100 ms is used either way in that
        // case.
        if (latentInputSamplesCount == -1)
        {
            // latency figures are not reported on this platform
            if (!latencyImplemented)
            {
                latency = 100;
                if (AudioDebug.LATENCY.show())
                    System.out.println("latency GUESS for platform type " + Platform.getPlatform() + 
                                       ": " + latency);		    
            }
            else
            {
                LogSupport.message(this, "getLatency", "unexpected unsupported platform for input latency check: "
                		   + Platform.getPlatform() + "  ret: " + latentInputSamplesCount);
                latency = 100;
            }
        }
        else
        {

            // Sample counts become milliseconds at each device's rate: 160 latent samples at 8000
            // Hz are 20 ms.
            int inputLatency = 1000 * latentInputSamplesCount / mikeSampRate;
            int outputLatency = 1000 * latentOutputSamplesCount / spkrSampRate;
            if (latentInputSamplesCount < 0 || inputLatency < 0)
            {
                inputLatency = 0;
                LogSupport.message(this, "getLatency", "Input latency check error: " + 
                                   latentInputSamplesCount + "   " + inputLatency + " ms");
            }
            if (latentOutputSamplesCount < 0 || outputLatency < 0)
            {
                outputLatency = 0;
                LogSupport.message(this, "getLatency", "Output latency check error: " + 
                                   latentOutputSamplesCount + "   " + outputLatency + " ms");
            }
            latency = inputLatency + outputLatency;

            if (AudioDebug.LATENCY.show() && spkrDoneTimeCnt % 30 == 0)
            {
                LogSupport.message(this, "getLatency", "latency = " + (inputLatency + outputLatency) + ":  " + 
                                   inputLatency + "ms in  +  " + outputLatency + "ms out");
            }
        }
        return latency;
    }


    /**
     * Opens the input source (mike) for reading.
     *
     * @param logFailure if true then log errors/warnings on open failure
     * @param eavesdrop  do not process input
     *
     * @return true if the mike is open
     */
    private boolean openMike(boolean logFailure, boolean eavesdrop)
    {
        int desiredSampRate = preferredMikeSampRate > 0 ? preferredMikeSampRate : CODEC_SAMP_RATE;
        try
        {
            synchronized (audioSupportInputLock)
            {
                // The device may open at a different rate from the one requested. mikeSampRate
                // holds the actual rate used for reads and resampling.
                mikeSampRate = audioSupport.openMike(desiredSampRate);
                if (eavesdrop)
                    mikeState = DEV_EAVESDROP;
                else
                    mikeState = DEV_OPEN;
            }

            if (AudioDebug.LOG_SAMPLE_RATE.isEnabled())
            {
                LogSupport.message(this, "openMike", "asked for " + 
                                   desiredSampRate + " Hz, got " + mikeSampRate + " Hz");
            }

            // The cumulative read counter restarts with each open, so per-packet counts follow the
            // newly opened rate.
            mikeMillisRead = 0;
            mikeResampler.reset(mikeSampRate, mikeSampRate/1000);
            return true;
        }
        catch (Throwable t)
        {
            mikeState = DEV_CLOSED;
            if (logFailure)
                LogSupport.message(this, "openMike", "open at " + desiredSampRate + " Hz failed: " + t);
        }
        return false;
    }


    /**
     * Opens the output source (spkr) for writing.
     *
     * @param logFailure if true then log errors/warnings on open failure
     *
     * @return true if the spkr is open
     */
    private boolean openSpkr(boolean logFailure)
    {
        int desiredSampRate = preferredSpkrSampRate > 0 ? preferredSpkrSampRate : CODEC_SAMP_RATE;
        try
        {
            synchronized (audioSupportOutputLock)
            {
                // The device may open at a different rate from the one requested. spkrSampRate
                // holds the actual rate used for resampling and timing.
                spkrSampRate = audioSupport.openSpkr(desiredSampRate);
                spkrState = DEV_OPEN;
            }

            if (AudioDebug.WEBRTC_DEBUG_RECORD.isEnabled() && !useLegacy() && webrtc != null)
                webrtc.startDebugRecording();

            if (AudioDebug.LOG_SAMPLE_RATE.isEnabled())
            {
                LogSupport.message(this, "openSpkr", "asked for " + 
                                   desiredSampRate + " Hz, got " + spkrSampRate + " Hz");
            }

            spkrResampler.reset(CODEC_SAMP_RATE, CODEC_FRAME_MILLIS);
            return true;
        }
        catch (Throwable t)
        {
            spkrState = DEV_CLOSED;
            if (logFailure)
                LogSupport.message(this, "openSpkr", "open at " + desiredSampRate + " Hz failed: " + t);
        }
        return false;
    }


    /**
     * Plays the beep sound, loaded from the beep.aud resource or generated as a tone.
     */
    public void playBeep()
    {
        // beepSamps is built once, on first use, and reused afterwards.
        if (beepSamps == null)
        {
            byte[] beepBytes = null;
            try
            {
                Resource beepRes = new Resource(this, "beep.aud");
                beepBytes = beepRes.load();
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "playBeep", t, false);
            }

            // The resource is used only if it holds at least CODEC_SAMP_RATE/4 = 2000 samples (250
            // ms). Otherwise a 784 Hz tone of 6000 samples (750 ms at 8000 Hz) is generated.
            if (beepBytes == null || beepBytes.length/2 < CODEC_SAMP_RATE/4)
            {
                final int BeepAmp = 6553;  // about 20% of full scale
                final int BeepFreq = 784;

                beepSamps = new short[6000];
                for (int i = 0; i < beepSamps.length; i++)
                {
                    beepSamps[i] = (short)(BeepAmp  * Math.sin(2 * Math.PI * i / ((double)CODEC_SAMP_RATE) * ((double)BeepFreq)));
                }
            }
            else
            {
                beepSamps = new short[beepBytes.length/2];
                for (int i = 0; i < beepSamps.length; i++)
                {
                    // Samples are 16-bit little-endian. The low byte is taken unsigned, and the
                    // signed high byte times 256 supplies the sign.
                    beepSamps[i] = (short)(((int)(beepBytes[2*i]) & 0xFF) + 256*((int)beepBytes[2*i+1]));
                }
            }
        }

        long now = Platform.currentTimeMillis();
        // A beep requested while the previous one is still playing is dropped. 6000 samples hold
        // off the next beep for 750 ms.
        if (beepDoneTime <= now)
        {
            beepDoneTime = now + (1000L * beepSamps.length)/((long)CODEC_SAMP_RATE);
            write(BEEP_CHN, beepSamps);
        }
    }


    /**
     * Plays a custom sound represented as 16-bit mono audio samples at 8000 Hz, with
     * throttling to prevent over-repetition of the sound data provided.
     *
     * @param samples the samples to play
     */
    public void playCustomSound(short[] samples)
    {
        short hashCode = hash(samples);
        long now = Platform.currentTimeMillis();

        synchronized (customSoundInfos)
        {
            // Drop finished sounds; skip this one if the same sound is still playing
            for (Iterator iter = customSoundInfos.iterator(); iter.hasNext(); )
            {
                CustomSoundInfo info = (CustomSoundInfo)iter.next();
                if (info.playDoneTime <= now)
                {
                    iter.remove();
                    continue;
                }
                // A sound with the same hash as one still playing is dropped. Two different sounds
                // with equal hashes are treated as the same sound.
                if (info.hashCode == hashCode)
                    return;
            }

            CustomSoundInfo info = new CustomSoundInfo();
            info.hashCode = hashCode;
            // The finish time counts audio already queued on the custom channel: 4000 queued
            // samples plus 8000 new ones end 1500 ms from now.
            info.playDoneTime = now + (1000L * (spkrQueuesAmt[CUST_SOUND_CHN] + samples.length))/((long)CODEC_SAMP_RATE);
            customSoundInfos.addLast(info);
        }

        write(CUST_SOUND_CHN, samples);
    }


    private final int[] histogramData = new int[16];


    protected void setWebrtcTargetLevel(int level)
    {
        if (!useLegacy() && webrtc != null)
            webrtc.setTargetLevel(level);
    }


    protected void setWebrtcCompressionGain(int gain)
    {
        if (!useLegacy() && webrtc != null)
            webrtc.setCompressionGain(gain);
    }


    /* latency used in place of the measured one when the WEBRTC_OVERRIDE_LATENCY debug flag is set */
    protected void setWebrtcLatencyOverrideMilliSecs(int ms)
    {
        latencyOverrideMilliSecs = ms;
    }


    protected void setWebrtcNoiseSuppressionLevel(int level)
    {
        if (!useLegacy() && webrtc != null)
        {
            webrtc.setNoiseSuppressionLevel(level);
        }
    }

    protected void setWebrtcEchoCancellationLevel(int level)
    {
        if (!useLegacy() && webrtc != null)
        {
            webrtc.setEchoCancellationLevel(level);
        }
    }


    protected void setDigitalGainLimit(int limit)
    {
        digitalGainLimit = limit;
        controlChanged(ChangeEvent.MIKE_GAIN);
    }


    protected void setDigitalGainMin(float min)
    {
        digitalGainMin = min;
        controlChanged(ChangeEvent.MIKE_GAIN);
    }


    private boolean detectPeaking(short[] samples, String tag)
    {
        boolean peakingDetected = false;
        
        int  peakedCount = 0;
        final int peakLimit = 0x7d70;      //  about 98% of full scale
        int  clippedCount = 0;
        final int clipLimit = 0x7ffa;

        for (int i=0; i<samples.length; ++i)
        {
            if (samples[i] < 0)
            {
                // -samples[i] is computed as an int, so -32768 becomes 32768 without overflow.
                if ((-samples[i]) > peakLimit)
                    ++peakedCount;
                if ((-samples[i]) > clipLimit)
                    ++clippedCount;
            }
            else
            {
                if (samples[i] > peakLimit)
                    ++peakedCount;
                if (samples[i] > clipLimit)
                    ++clippedCount;
            }
        }
    
        // A packet counts as peaking when more than four samples exceed about 98% of full scale.
        // peakedSampleRunCount counts consecutive peaking packets and resets on the first clean
        // one.
        if (peakedCount > 4)
        {
            if (peakedSampleRunCount == 0f && AudioDebug.CLIPPING.show())
                LogSupport.message(this, "detectPeaking", "...");
    	
            ++peakedSampleRunCount;
    	
            if (AudioDebug.CLIPPING.show())
            {
                LogSupport.message(this, "detectPeaking", tag + " This packet's peakedCount = " + peakedCount + 
                                   "   peakedSampleRunCount = " + peakedSampleRunCount + 
                                   "   clippedCount: " + clippedCount + "  <=======");
            }
            peakingDetected = true;
        }
        else
        {
            peakedSampleRunCount = 0f;
            peakingDetected = false;
        }
	
        return peakingDetected;
    }


    private void showEcho()
    {
        ++echoArrayFrameCount;

        if (webrtc.hasEcho())
        {
            // Each slot collects five consecutive packets and is cleared after printing.
            int frameIndex = (echoArrayFrameCount / 5) % 10;  // each slot represents 5 frames
            ++echoCount[frameIndex];
        }

        if (echoArrayFrameCount % 50 == 0)       // every 50 frames
        {
            char[] echoStr = new char[10];
			
            for (int i=0; i<10; ++i)
            {
                switch (echoCount[i])
                {
                    case 0:
                        echoStr[i] = ' ';
                        break;
                    case 1:
                        echoStr[i] = '.';
                        break;
                    case 2:
                        echoStr[i] = ':';
                        break;
                    case 3:
                        echoStr[i] = '|';
                        break;
                    case 4:
                        echoStr[i] = '?';
                        break;
                    default:
                    	echoStr[i] = '#';
                        break;
                }
                echoCount[i] = 0;
            }

            LogSupport.message(this, "showEcho", " '" + new String(echoStr) + "'");
        }
    }


    private void handleAGC(int prescribedMicGain, int currMicGain, boolean rawPeaking)
    {
        // An AGC prescription counts only when it is positive and differs from the current gain.
        boolean prescriptionUseful = (prescribedMicGain != currMicGain && prescribedMicGain > 0);

        // Peaking is checked again on the samples after WebRTC processing.
        boolean agcPeaking = detectPeaking(mikeResamplerBuf, "AGC'd");
        boolean peaking = (agcPeaking || rawPeaking);
        boolean considerPeaking = peaking && (!AudioDebug.PEAKREDUCER_OFF.show());
	 
        if (prescriptionUseful || considerPeaking)
        {
            int prescription = prescribedMicGain;
			
            if (considerPeaking)
            {
                double attenuationFactor = 0.98;
                // Peaking cuts the gain by 2%: a current gain of 50 becomes 49. If a useful AGC
                // prescription is already lower, 98% of the prescription is used instead. For
                // example, current 80 and prescription 60 give 58.
                int peakingPrescription = (int)(attenuationFactor * currMicGain);
				
                if (prescriptionUseful && prescribedMicGain < peakingPrescription)
                {
                    peakingPrescription = (int)(attenuationFactor * prescribedMicGain); 
                }
                prescription = peakingPrescription;
            }
			
            // A zero result leaves the gain unchanged; at gain 1, for example, 98% truncates to 0.
            if (prescription > 0)	 
            {
                setMikeGain(prescription);
                // Adjustments made while eavesdropping are not reported to change listeners.
                if (mikeState != DEV_EAVESDROP)
                    controlChanged(ChangeEvent.MIKE_GAIN_ADJUSTED_BY_ENGINE);
            }
        }
    }


    /**
     * Processes a packet of microphone input samples.
     *
     * @param mikeSampBuf array of mike sample data
     * @param mikeSampCnt number of samples in the input array to process
     * @param mikeSampRate the sampling rate at which the mic is recording
     */
    private void processMikeInput(short[] mikeSampBuf, int mikeSampCnt, int mikeSampRate)
    {
        int mikeResampledCnt = mikeResampler.resample(mikeSampBuf, 0, mikeSampCnt,
                                                      CODEC_SAMP_RATE, mikeResamplerBuf, 0);

        // Packets are whole multiples of 20 ms, so the resampled count should be a multiple of
        // 160. Other counts are only logged and still processed.
        if (mikeResampledCnt % CODEC_FRAME_LEN != 0)
            LogSupport.error(this, "processMikeInput", "mikeResampledCnt (" + mikeResampledCnt +
                             ") not a multiple of CODEC_FRAME_LEN (" + CODEC_FRAME_LEN + ")");
		
        boolean rawPeaking = false;
        // peaking detection on the raw samples
        if (mikeState != DEV_EAVESDROP)  // only if it's NOT an eavesdrop operation
        {
            if (useLegacy() && AudioDebug.CLIPPING.show())
                detectPeaking(mikeResamplerBuf, "LEGACY RAW");
            else
            if (useAGC)
                rawPeaking = detectPeaking(mikeResamplerBuf, "RAW");
        }
	
        // AGC/AEC with webrtc
        if (!useLegacy() && webrtc != null)
        {
            // Without AGC, a fixed 100 is reported as the current gain.
            int currMicGain = useAGC ? getMikeGain() : 100;
		 
            // Latency is measured only when AEC is on. The debug override replaces the value in
            // either case.
            int latency = useAEC ? getLatency() : 0;
            if (AudioDebug.WEBRTC_OVERRIDE_LATENCY.show())
                latency = latencyOverrideMilliSecs;
		 
            // With WebRTC, the digital gain is applied in place before processStream, so AGC and
            // AEC see the amplified signal.
            if (mikeExtraGain != 1.0f)
                applyDigitalGain(mikeResamplerBuf, mikeResampledCnt);
			
            int prescribedMicGain
                = webrtc.processStream(mikeResampledCnt, mikeResamplerBuf, currMicGain, latency);

            if (AudioDebug.WEBRTC_SHOWECHO.show() && mikeState != DEV_EAVESDROP)
                showEcho();
				
            if (useAGC)
            {
                handleAGC(prescribedMicGain, currMicGain, rawPeaking);
            }
        }

        // While eavesdropping, the WebRTC processing above still runs so AGC and AEC keep
        // adapting, but nothing reaches the input listener.
        if (mikeState == DEV_EAVESDROP)  // eavesdrop, don't need a send buf
            return;

        // Copy the input
        short[] codecSampBuf = new short[mikeResampledCnt];
        // A fresh array goes to the listener for each packet, since mikeResamplerBuf is
        // overwritten by the next read.
        System.arraycopy(mikeResamplerBuf, 0, codecSampBuf, 0, mikeResampledCnt);

        // Test harness for real-time histogram
        if (AudioDebug.HISTOGRAM.show() && histoPanel != null)
            histoPanel.update(codecSampBuf);

        // Stats dump
        if (AudioDebug.STATS.show())
        {
            // Min/max/avg/vol
            long sumSqr = 0;
            int rawSum = 0;
            int maxAmp  = 0;
            for (int ix = 0; ix < mikeSampCnt; ix++)
            {
                int val = (mikeSampBuf[ix] < 0 ? (int)-mikeSampBuf[ix] : (int)mikeSampBuf[ix]);
                rawSum += val;
                // val is at most 32768, so val * val fits in an int before widening.
                sumSqr += (val * val);
                if (maxAmp < val)
                    maxAmp = val;
            }
            int rawAvg = rawSum / mikeSampCnt;
            int rms = (int)(Math.sqrt(sumSqr / mikeSampCnt) + 0.5);

            LogSupport.message(this, "processMikeInput", "Mike Data (original)  Peak=" +
                               maxAmp + " RMS=" + rms + " Avg=" + rawAvg);

            if (mikeSampCnt != mikeResampledCnt)
            {
                sumSqr = 0;
                maxAmp = 0;
                for (int ix = 0; ix < mikeResampledCnt; ix++)
                {
                    int val = (codecSampBuf[ix] < 0 ? (int)-codecSampBuf[ix] : (int)codecSampBuf[ix]);
                    sumSqr += (val * val);
                    if (maxAmp < val)
                        maxAmp = val;
                }
                rms = (int)(Math.sqrt(sumSqr / mikeResampledCnt) + 0.5);

                LogSupport.message(this, "processMikeInput", "Mike Data (resampled) Peak=" +
                                   maxAmp + " RMS=" + rms + " Avg=" + rawAvg);
            }
        }

        // with WebRTC the digital gain has already been applied above
        if (useLegacy() && mikeExtraGain != 1.0f)
        {
            applyDigitalGain(codecSampBuf, mikeResampledCnt);
        }
        // Send the samples to the input listener
        fireOnInput(codecSampBuf);
    }


    /* apply mikeExtraGain to the samples, clamped to the 16-bit range; with WebRTC this is
     * applied before processStream */
    private void applyDigitalGain(short[] samples, int count)
    {
        for (int i=0; i<count; ++i)
        {
            // The value is clamped as a float before the cast, because a float cast to short
            // passes through int and wraps when out of range.
            float scaledSample = ((float)samples[i]) * mikeExtraGain;

            if (scaledSample < -32768.0f)
                scaledSample = -32768.0f;
            else
            if (scaledSample > 32767.0f)
                scaledSample = 32767.0f;

            samples[i] = (short)scaledSample;
        }
    }


    /**
     * Removes the given listener from the list of listeners for this object.
     *
     * @param listener the listener to remove
     */
    public void removeChangeListener(ChangeListener listener)
    {
        Debug.lockEnter(this, "removeChangeListener", "changeListenerLock", changeListenerLock);
        synchronized (changeListenerLock)
        {
            if (changeListenerVec.contains(listener))
            {
                ArrayList newList = (ArrayList)changeListenerVec.clone();
                newList.remove(listener);
                changeListenerVec = newList;
            }
        }
        Debug.lockLeave(this, "removeChangeListener", "changeListenerLock", changeListenerLock);
    }


    /**
     * Removes a microphone event listener.
     *
     * @param l the change listener to remove
     */
    public void removeInputListener(InputListener l)
    {
        Debug.lockEnter(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
        synchronized (mikeListenerLock)
        {
            if (mikeListener == l)
                mikeListener = null;
        }
        Debug.lockLeave(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
    }


    /**
     * Restarts a particular speaker sample channel.
     *
     * @param spkrChn the channel to reset
     */
    public void resetSpkrChannel(int spkrChn)
    {
        if (spkrChn < 0 || spkrChn >= SPKR_CHN_CNT)
            throw new IllegalArgumentException("Invalid speaker channel: " + spkrChn);
        // Only the channel's trimming resampler is reset; its queued samples are kept.
        trimResampler[spkrChn].reset(CODEC_SAMP_RATE, 8);
    }


    /**
     * Resumes the speaker channel after a call to suspendSpkr.  This method can be safely called from
     * other than the Event-Dispatching Thread.
     */
    public void resumeSpkr()
    {
        Debug.lockEnter(this, "resumeSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            spkrStateReq = SPKR_REQ_RESUME;
            spkrLock.notify();
        }
        Debug.lockLeave(this, "resumeSpkr", "spkrLock", spkrLock);
    }


    /**
     * Sets the limit on the spkr backlog percent that may be trimmed.
     * Any value between 0 and 100 is valid.
     *
     * @param pct the maximum allowable trim percent
     */
    public static void setSpkrBacklogMaxTrimPct(int pct)
    {
        if (pct < 0 || pct > 100)
            throw new IllegalArgumentException("pct = " + pct);

        spkrBacklogMaxTrimPct = pct;

        if (AudioDebug.BACKLOG.isEnabled())
        {
            LogSupport.message("AudioEngine.setSpkrBacklogTrimPct: " + "pct = " + pct);
        }
    }


    /**
     * Sets the input device.
     *
     * @param device the device to use for input
     */
    public void setInputDevice(String device)
    {
        synchronized (audioSupportInputLock)
        {
            audioSupport.setInputDevice(device);
        }
    }


    /**
     * Sets the pre-gain microphone boost in 0% or 100% of the platforms boost range.
     *
     * @param percent the boost percentage for the input device.
     */
    public void setMikeBoost(int percent)
    {
        synchronized (audioSupportInputLock)
        {
            audioSupport.setMikeBoost(percent);
        }
    }


    /**
     * Sets the analog microphone gain for the input device and updates the digital
     * gain (mikeExtraGain) applied to the mike samples.
     *
     * @param percent the gain percentage for the input device.
     */
    public void setMikeGain(int percent)
    {
        float minExtraGain;
        float extraGainLimit;
        int boostLevel;
        int curGain;
        synchronized (audioSupportInputLock)
        {
            boostLevel = getMikeBoost();
            boolean boosting = (boostLevel > 0);
            minExtraGain = (boosting?1.0f:digitalGainMin);
            // methinks an analog boost renders the min digital less relevant

            if (useLegacy())
                extraGainLimit = LEGACY_MIKE_EXTRA_GAIN_LIM;
            else
                extraGainLimit = boosting?2.0f:digitalGainLimit;
            // methinks an analog boost, located near the point of acquisition,
            // renders digital gain subsequent to the analog gain somewhat ineffective compared
            // to the "max"-measured performance we're interested in

            int extraFactor = 1;
            int denominator = 100;
            int prevGain = -3;
            curGain = -3;
            if (AudioDebug.GAIN.show())
            {
                prevGain = audioSupport.getMikeGain();
            }

            if (AudioDebug.SQUAREGAIN.show())
            {
                extraFactor = percent;
                denominator = 10000;
            }
            // The digital gain is derived from the requested percent, not from the gain the device
            // reports back.
            audioSupport.setMikeGain(percent);

            // This repeats the digital-gain formula in controlChanged, and the two must be kept in
            // step.
            if (useLegacy() || AudioDebug.OLDGAIN.show())
            {
                mikeExtraGain = percent * percent * // use "square" scaling for legacy
                    (extraGainLimit - 1.0f) / 10000.0f + 1.0f;
            }
            else
            {
                final float deltaGain = extraGainLimit - minExtraGain;
                mikeExtraGain = percent * extraFactor * deltaGain / denominator + minExtraGain;
            }

            if (AudioDebug.GAIN.show())
            {
                curGain = audioSupport.getMikeGain();
            }
        }

        if (AudioDebug.GAIN.show())
        {
            float prettyMikeExtraGain = ((int)(mikeExtraGain*100))/100.0f;
            LogSupport.message(this, "setMikeGain",
                "analog mic level: " + curGain + "%" +
                "   digital gain: " + prettyMikeExtraGain + "x" +
                "   boost: " + boostLevel
                );
			
        }
    }


    /**
     * Sets the microphone packet size to provide sample notifications on.  The size given is rounded up to
     * the nearest multiple of the CODEC_FRAME_MILLIS setting.
     *
     * @param millisPerPacket the packet size in milliseconds
     */
    public void setMikeMillisPerPacket(int millisPerPacket)
    {
        LogSupport.message(this, "setMikeMillisPerPacket", "setting ms/packet to " + millisPerPacket);

        if (millisPerPacket <= CODEC_FRAME_MILLIS)
            mikeMillisPerPacket = CODEC_FRAME_MILLIS;
        else
        if (millisPerPacket >= MAX_MILLIS_PER_PACKET)
            mikeMillisPerPacket = MAX_MILLIS_PER_PACKET;
        else
        {
            // Rounds up to a multiple of 20 ms, so 41 and 50 both give 60. Values at or below 20
            // give 20, and values at or above 240 give 240.
            mikeMillisPerPacket =
                ((millisPerPacket + CODEC_FRAME_MILLIS - 1) / CODEC_FRAME_MILLIS) * CODEC_FRAME_MILLIS;
        }
    }


    /**
     * Sets the preferred microphone sampling rate.  This rate will be used provided the underlying
     * audio support allows for variation in sample rate.
     *
     * @param sampRate the sampling rate in Hz or 0 for default sampling
     */
    public void setMikeSampRate(int sampRate)
    {
        preferredMikeSampRate = sampRate;
        LogSupport.message(this, "setMikeSampRate", "Preferred mike sampling rate set to " + preferredMikeSampRate);
    }


    /**
     * Stops the microphone, including eavesdropping.  This method can be safely called from
     * other than the Event-Dispatching Thread.
     */
    public void forceStopInput()
    {
        synchronized (mikeLock)
        {
            mikeStateReq = MIKE_REQ_FORCE_CLOSE;
            mikeLock.notify();
        }
    }


    /**
     * Modifies the mike resources to meet the current request.
     */
    private void setMikeState()
    {
        byte[] events = null;

        Debug.lockEnter(this, "setDeviceStates", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            // Modify the state of the mike
            if (mikeStateReq == MIKE_REQ_FORCE_CLOSE)
            {
                // A forced close also closes an eavesdropping mike. MIKE_END is sent only if the
                // mike was recording.
                if (mikeState == DEV_EAVESDROP || mikeState == DEV_OPEN)
                {
                    // Note inputEnd event state, close the mike
                    final boolean sendEnd = (mikeState == DEV_OPEN);
                    synchronized (audioSupportInputLock)
                    {
                        audioSupport.closeMike();
                        mikeState = DEV_CLOSED;
                    }
                    if (sendEnd)
                        events = MIKE_END;
                }
            }
            else if (mikeStateReq == MIKE_REQ_CLOSE)
            {
                // A plain close sends MIKE_END in every case, even when the mike was already
                // closed or eavesdropping.
                if (mikeState == DEV_OPEN)
                {
                    // keep the mike open in eavesdrop mode while AEC/AGC is in use
                    if (!useLegacy() && (useAEC || useAGC))
                    {
                        mikeState = DEV_EAVESDROP;
                    }
                    else
                    {
                        synchronized (audioSupportInputLock)
                        {
                            audioSupport.closeMike();
                            mikeState = DEV_CLOSED;
                        }
                    }
                    events = MIKE_END;
                }
                else
                    events = MIKE_END;
            }
            else if (mikeStateReq == MIKE_REQ_OPEN_EAVESDROP)
            {
                // eavesdropping is only used with AGC/AEC, and only opens a closed mike
                if (mikeState == DEV_CLOSED && !useLegacy() && (useAEC || useAGC))
                    openMike(false, true);
            }
            else if (mikeStateReq == MIKE_REQ_OPEN)
            {
                // Make sure the mike is not recording
                if (mikeState == DEV_OPEN)
                    events = MIKE_END_BEGIN;
                else
                {
                    // If muting when the spkr is running, then stop the
                    // spkr device
                    if (enforceHalfDuplex)
                    {
                        // In half-duplex mode, queued output is flushed and the speaker closed
                        // before the mike opens. setSpkrState will not reopen the speaker while
                        // the mike is DEV_OPEN.
                        synchronized (spkrLock)
                        {
                            flushOutput();
                            if (spkrState == DEV_OPEN)
                            {
                                synchronized (audioSupportOutputLock)
                                {
                                    audioSupport.closeSpkr();
                                    spkrState = DEV_CLOSED;
                                }

                                if (!useLegacy())
                                    webrtc.stopDebugRecording();
                            }
                        }
                    }

                    // Create a new mike
                    if (mikeState == DEV_EAVESDROP)
                    {
                        // An eavesdropping mike is already running at mikeSampRate, so it is
                        // promoted to recording without reopening.
                        mikeState = DEV_OPEN;
                        events = MIKE_BEGIN;
                    }
                    else if (openMike(true, false))
                        events = MIKE_BEGIN;
                    else
                    {
                        ModalDialog.showMessageDialogAsync(-1,
                            owner,
                            i18n.getString(StringsProperties.AUDIOENGINE_CANTCONNECTMIKEMSG),
                            i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
                            0);
                        events = MIKE_END;
                    }
                }
            }
            // The request is consumed on every pass. Requests are not queued, so a newer request
            // replaces one not yet handled.
            mikeStateReq = MIKE_REQ_NONE;
        }
        Debug.lockLeave(this, "setDeviceStates", "mikeLock", mikeLock);

        // Fire currently requested events
        if (events != null)
        {
            // Events are fired after mikeLock is released, so listener callbacks never run while
            // holding it.
            for (int i = 0; i < events.length; i++)
                fireOnInput(events[i]);
        }
    }


    /**
     * Sets whether muting should occur when the speaker is running.
     *
     * @param mute if true then enable the mute behavior
     */
    public void setMuteWhenTalking(boolean mute)
    {
        muteWhenTalking = mute;
        // Half-duplex is enforced whenever muting is requested or the device cannot do full
        // duplex.
        enforceHalfDuplex = (muteWhenTalking || !supportsFullDuplex());
    }


    /**
     * Sets the output device.
     *
     * @param device the device to use for output
     */
    public void setOutputDevice(String device)
    {
        synchronized (audioSupportOutputLock)
        {
            audioSupport.setOutputDevice(device);
        }
    }


    /**
     * Sets the owning component for parenting and centering purposes.
     *
     * @param who the owning component of this audio engine
     */
    public void setOwner(Component who)
    {
        owner = who;
        synchronized (audioLock)
        {
            if (audioSupport != null)
                audioSupport.setOwner(owner);
        }
    }


    /**
     * Sets the preferred speaker sampling rate.  This rate will be used provided the underlying
     * audio support allows for variation in sample rate.
     *
     * @param sampRate the sampling rate in Hz or 0 for default sampling
     */
    public void setSpkrSampRate(int sampRate)
    {
        preferredSpkrSampRate = sampRate;
        LogSupport.message(this, "setSpkrSampRate", "Preferred spkr sampling rate set to " + preferredSpkrSampRate);
    }


    /**
     * Modifies the spkr resources to meet the current request.
     */
    private void setSpkrState()
    {
        Debug.lockEnter(this, "setDeviceStates", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            // Modify the state of the spkr
            if (spkrStateReq == SPKR_REQ_RESUME)
            {
                // A resume only moves a suspended speaker to closed. It is reopened below once
                // output is queued.
                if (spkrState == DEV_SUSPENDED)
                    spkrState = DEV_CLOSED;
            }
            else if (spkrStateReq == SPKR_REQ_SUSPEND)
            {
                if (spkrState == DEV_OPEN)
                {
                    synchronized (audioSupportOutputLock)
                    {
                        // Flush before closing the spkr device
                        audioSupport.flushSpkr();
                        audioSupport.closeSpkr();
                    }

                    if (!useLegacy())
                        webrtc.stopDebugRecording();
                }
                // SUSPENDED is set even when the speaker was not open, and only a resume request
                // leaves it.
                spkrState = DEV_SUSPENDED;
            }
            spkrStateReq = SPKR_REQ_NONE;
        }

        // Try to reconcile current state
        final boolean mayOpenSpkr = (mikeState == DEV_CLOSED ||
            mikeState == DEV_EAVESDROP ||
            !enforceHalfDuplex);
        // In half-duplex mode the speaker may open only while the mike is closed or eavesdropping.
        // In every mode it opens only when something is queued.
        if (spkrState == DEV_CLOSED && mayOpenSpkr && !spkrQueuesEmpty())
        {
            // Failure is logged only on the tenth consecutive attempt, the one that also raises
            // the dialog. The counter keeps rising afterwards, so the dialog appears once, and it
            // is cancelled when an open finally succeeds.
            if (openSpkr(startSpkrTryCnt == WARNING_TRY_CNT-1))
            {
                if (cantConnectSpkrMsgDialog != null)
                {
                    cantConnectSpkrMsgDialog.cancel();
                    cantConnectSpkrMsgDialog = null;
                    LogSupport.message(this, "setSpkrState", "Speaker finally opened after: " + startSpkrTryCnt + " tries.");
                }
                startSpkrTryCnt = 0;
            }
            else
            {
                startSpkrTryCnt++;

                if (startSpkrTryCnt == WARNING_TRY_CNT)
                {
                    cantConnectSpkrMsgDialog =
                        ModalDialog.showMessageDialogAsync(-1,
                            owner,
                            i18n.getString(StringsProperties.AUDIOENGINE_CANTCONNECTSPKRMSG),
                            i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
                            0);
                }
            }
        }
    }


    /**
     * Sets the gain of the output device.
     *
     * @param percent the gain percentage for the output device.
     */
    public void setSpkrVolume(int percent)
    {
        int prevGain;
        int curGain;
        synchronized (audioSupportOutputLock)
        {
            prevGain = -3;
            curGain = -3;
			
            if (AudioDebug.GAIN.show())
                prevGain = audioSupport.getSpkrVolume();
			
            audioSupport.setSpkrVolume(percent);
			
            if (AudioDebug.GAIN.show())
                curGain = audioSupport.getSpkrVolume();
        }

        if (AudioDebug.GAIN.show())
            LogSupport.message(this, "setSpkrVolume", "req=" + percent + "%,gain=" + curGain + "%,prev=" + prevGain);
    }


    /**
     * Returns true if the entire set of speaker queues is empty.
     */
    private boolean spkrQueuesEmpty()
    {
        // Determine if there are any messages to be sent
        for (int q = 0; q < spkrQueues.length; q++)
        {
            try
            {
                Debug.lockEnter(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
                synchronized (spkrQueues[q])
                {
                    if (!spkrQueues[q].isEmpty())
                        return false;
                }
            }
            finally
            {
                Debug.lockLeave(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
            }
        }

        return true;
    }


    /**
     * Opens the microphone in eavesdrop mode, where input is processed but not sent.  This method can be
     * safely called from other than the Event-Dispatching Thread.
     */
    public void startEavesdrop()
    {
        Debug.lockEnter(this, "startEavesdrop", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            mikeStateReq = MIKE_REQ_OPEN_EAVESDROP;
            mikeLock.notify();
        }
        Debug.lockLeave(this, "startEavesdrop", "mikeLock", mikeLock);
    }


    /**
     * Start the microphone on the expectation that the user wants on. This method can be safely called from
     * other than the Event-Dispatching Thread.
     */
    public void startInput()
    {
        Debug.lockEnter(this, "startInput", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            mikeStateReq = MIKE_REQ_OPEN;
            mikeLock.notify();
        }
        Debug.lockLeave(this, "startInput", "mikeLock", mikeLock);
    }

    
    /**
     * Stops the microphone input.  This method can be safely called from
     * other than the Event-Dispatching Thread.
     */
    public void stopInput()
    {
        Debug.lockEnter(this, "stopInput", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            mikeStateReq = MIKE_REQ_CLOSE;
            mikeLock.notify();
        }
        Debug.lockLeave(this, "stopInput", "mikeLock", mikeLock);
    }


    /**
     * Waits for up to half a second for a pending microphone stop to be processed.
     */
    public void waitForMicrophoneStop()
    {
        // Gives up after 500 ms, and returns at once if the mike thread has died.
        long abortWaitTime = Platform.currentTimeMillis() + 500;
        while (mikeThread.isAlive() &&
            (mikeState == DEV_OPEN || mikeState == DEV_EAVESDROP) &&
            Platform.currentTimeMillis() < abortWaitTime)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Throwable t)
            {
            }
        }
    }


    /**
     * Returns true if the audio device supports full duplex operation.
     */
    public boolean supportsFullDuplex()
    {
        return audioSupport.supportsFullDuplex();
    }


    /**
     * Suspends the speaker.  This method can be safely called from
     * other than the Event-Dispatching Thread.
     */
    public void suspendSpkr()
    {
        Debug.lockEnter(this, "suspendSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            spkrStateReq = SPKR_REQ_SUSPEND;
            spkrLock.notify();
        }
        Debug.lockLeave(this, "suspendSpkr", "spkrLock", spkrLock);
    }


    /**
     * Waits for up to half a second for a pending speaker suspension to be processed.
     */
    public void waitForSpeakerSuspend()
    {
        long abortWaitTime = Platform.currentTimeMillis() + 500;
        // Gives up after 500 ms, and returns at once if the speaker thread has died.
        while (spkrThread.isAlive() && spkrState == DEV_OPEN && Platform.currentTimeMillis() < abortWaitTime)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Throwable t)
            {

            }
        }
    }


    /**
     * Waits for a mike state request to be signalled.
     */
    void waitForMikeWork()
    {
        Debug.lockEnter(this, "waitForMikeWork", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            try
            {
                if (mikeStateReq == MIKE_REQ_NONE)
                    mikeLock.wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        Debug.lockLeave(this, "waitForMikeWork", "mikeLock", mikeLock);
    }


    /**
     * Waits for speaker data or a speaker state request to be signalled.
     */
    void waitForSpkrWork()
    {
        Debug.lockEnter(this, "waitForSpkrWork", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            try
            {
                spkrLock.wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        Debug.lockLeave(this, "waitForSpkrWork", "spkrLock", spkrLock);
    }


    /**
     * Queues samples for output on the specified channel.  The samples may be played immediately
     * or sometime shortly after the method returns.
     *
     * @param spkrChn the channel on which to queue the samples
     * @param data    the data to be queued.  <b>Do not</b> reuse or modify the array after calling this
     *                method.  It is assumed that a new array will be created for each write call.
     */
    public void write(int spkrChn, short[] data)
    {
        // Output is queued only while content capture is echoing data. Otherwise samples are
        // dropped silently before the argument checks, so even an invalid channel or null data
        // returns without error.
        if(!contentCaptureProvider.get().isEchoingData()){
            return;
        }

        if (spkrChn < 0 || spkrChn >= spkrQueues.length)
            throw new IllegalArgumentException("spkrChn invalid: " + spkrChn);
        if (data == null)
            throw new IllegalArgumentException("data = null");

        // Drop output while the mike is open in half-duplex mode
        if (mikeState == DEV_OPEN && enforceHalfDuplex)
            return;
		
        int sampleCnt = data.length;

        // Reduce conversation backlog for primary conversation channels while playing.
        if (spkrChn < BEEP_CHN)
        {
            // Only channels below BEEP_CHN (0 to 33) are trimmed. The beep on 34 and custom sounds
            // on 35 always play at full length.
            final long backlog = getSpkrBacklogMillis(spkrChn);
            final int trimPct = getSpkrBacklogTrimPct(backlog);
            if (trimPct > 0 && AudioDebug.BACKLOG.isEnabled())
            {
                LogSupport.message("SpkrChn #" + spkrChn + ": backlog = " +
                    backlog + " ms, trimming " + trimPct + "%");
            }
            // Trimming resamples conversation audio to a lower rate without filtering, and the
            // result is played at 8000 Hz, so samples are dropped. At 10% the rate is 7200 Hz and
            // 160 samples shrink to about 144. The output is written back into data itself, one
            // reason the caller must hand over a fresh array.
            int trimSampRate = ((100 - trimPct) * CODEC_SAMP_RATE) / 100;
            sampleCnt = trimResampler[spkrChn].resampleWithoutFiltering(data, 0, sampleCnt,
                trimSampRate, data, 0);
        }

        // 34 is beep
        // 35 is custom sound

        // Test harness for real-time histogram
        if (AudioDebug.HISTOGRAM.show() && mikeState != DEV_OPEN && histoPanel != null)
            histoPanel.update(data, 0, sampleCnt);

        // Queue the sample data
        SampleData sampleData = new SampleData(data, 0, sampleCnt);
        Debug.lockEnter(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);
        synchronized (spkrQueues[spkrChn])
        {
            spkrQueues[spkrChn].addLast(sampleData);
            spkrQueuesAmt[spkrChn] += sampleCnt;
        }
        Debug.lockLeave(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);

        Debug.lockEnter(this, "write", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            // The notify comes after the data is queued. The output thread checks the backlog
            // under spkrLock before waiting, so it cannot miss this data.
            spkrLock.notify();
        }
        Debug.lockLeave(this, "write", "spkrLock", spkrLock);

        // Check for speaker flooding of queue -- get backlog with minimum trimming
        final int spkrBacklog = (int)((getSpkrBacklogMillis() * (long)CODEC_SAMP_RATE) / 1000);
        // showingBacklogWarning allows one warning dialog at a time. It is cleared only after the
        // dialog has been answered or the backlog flushed.
        if (spkrBacklog >= spkrQueueLim && !showingBacklogWarning)
        {
            showingBacklogWarning = true;
            LogSupport.message(this, "write", "Spkr backed up " + (spkrBacklog/CODEC_SAMP_RATE) + " secs");

            diagnosticThread.invokeLater(new Runnable()
            {
                public void run()
                {
                    if(contentCaptureProvider.get().isEchoingData()) {
                        int selection =
                            ModalDialog.showConfirmDialogTimeout(15,
                                owner,
                                i18n.getString(StringsProperties.AUDIOENGINE_BACKLOGMSG,
                                    new Object[]{new Integer(spkrBacklog / CODEC_SAMP_RATE),
                                        new Integer(spkrBacklog)}),
                                i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
                                0,
                                2,
                                null);

                        // Choice 0 keeps the queued audio and raises the limit by another 480000
                        // samples (60 seconds). Any other result discards all queued output and
                        // restores the 60-second limit.
                        if (selection == 0)
                            spkrQueueLim += SPKR_QUEUE_LIM_INC;
                        else {
                            flushOutput();
                            spkrQueueLim = SPKR_QUEUE_LIM_INC;
                            LogSupport.message("Spkr backlog discarded");
                        }
                    } else {
                        // If echoing stopped before the dialog could run, the backlog is discarded
                        // without asking.
                        flushOutput();
                        spkrQueueLim = SPKR_QUEUE_LIM_INC;
                    }
                    showingBacklogWarning = false;
                }
            });
        }
    }


    /**
     * Writes samples to the speaker and updates the estimated time at which playback
     * of the written data will finish.
     */
    private void writeSpkrAndEstFinish(short[] data, int dataOff, int dataLen)
    {
        long outputSpkrDoneTimeLatency = 0;
	
        synchronized(audioSupportOutputLock)
        {
            audioSupport.writeSpkr(data, dataOff, dataLen);
		 
            // The latency query runs only on every 30th write, inside the same lock as the write.
            // spkrDoneTimeCnt also paces the latency log in getLatency.
            if (latencyImplemented && ++spkrDoneTimeCnt % 30 == 0) // only check the output latency
            {                                                       // every 30th write
                final int latentOutputSamplesCount = audioSupport.getLatentOutputSamplesCount();
                outputSpkrDoneTimeLatency = 1000L * latentOutputSamplesCount / spkrSampRate;
            }
        }
	 
        final long now = Platform.currentTimeMillis();
        // The estimate restarts from now on the first write. When the platform reports no latency,
        // it also restarts whenever it has fallen into the past, so the added duration is counted
        // from the current time rather than from a moment already played.
        if (spkrDoneTime == 0 || (!latencyImplemented && spkrDoneTime < now))
            spkrDoneTime = now;

        // Each write extends the estimate by its playing time at the device rate: 160 samples at
        // 8000 Hz and 882 samples at 44100 Hz both add 20 ms.
        spkrDoneTime += (int)((1000L * dataLen)/spkrSampRate);
	
        if (outputSpkrDoneTimeLatency != 0)
        {		 
            // diff is the reported output latency minus the time currently estimated as buffered.
            // Adding (diff - 40)/2 moves the estimate halfway toward a point 40 ms below the
            // reported latency. With 100 ms reported and 20 ms estimated, diff is 80 and the
            // estimate becomes 40 ms ahead. At 60 ms ahead it stays put.
            long diff = outputSpkrDoneTimeLatency - spkrDoneTime + now;
            if (spkrDoneTimeCnt % 120 == 0 && AudioDebug.LATENCY.show())
            {
                LogSupport.message("writeSpkrAndEstFinish:  " + 
                                   "spkrDoneTime: " + (spkrDoneTime - now) + 
                                   "   output latency: " + outputSpkrDoneTimeLatency + 
                                   "   extra buffer (diff): " + diff + 
                                   "  sDT corrected to: " + (spkrDoneTime - now + (diff - 40) / 2));
            }
            // move the estimate halfway toward the reported output latency, allowing 40 ms extra
            spkrDoneTime += (diff - 40)/2;	 
        }
    }


    // enables or disables WebRTC echo cancellation
    public void setAecWebrtcEnabled(boolean enable)
    {
        // The flag takes the requested value at once. With WebRTC it stays set only if initAEC
        // returns 0, and under the legacy stack it is stored without initializing anything.
        useAEC = enable;

        if (!useLegacy())
        {
            if (webrtc.initAEC(enable) == 0)
            {
                useAEC = enable;
                LogSupport.message("now using AEC: " + useAEC);
                webrtc.enableMetrics(useAEC && AudioDebug.AECMETRICS.show());
            }
            else
            {
                LogSupport.message(this, "setAecEnabled", "operation failed. NOT using AEC");
                useAEC = false;
            }
        }
    }


    public void setAgcWebrtcEnabled(boolean enable)
    {
        // The flag takes the requested value at once. With WebRTC it stays set only if initAGC
        // returns 0, and under the legacy stack it is stored without initializing anything.
        useAGC = enable;
	  
        if (!useLegacy())
        {
            if ((webrtc.initAGC(enable) == 0))
            {
                useAGC = enable;
                LogSupport.message("now using webrtc-based AGC: " + useAGC);
            }
            else
            {
                LogSupport.message(this, "setAgcEnabled", "operation failed. NOT using webrtc-based AGC");
                useAGC = false;
            }
        }
    }
}
