/*
 * Captures microphone audio and plays mixed speaker audio through one platform backend
 * (AudioSupport) chosen at construction, as a process-wide singleton. An input thread reads the
 * mike in packet-sized chunks, resamples to 8 kHz, applies software gain and automatic gain
 * control, and hands the samples to one InputListener. An output thread drains 36 per-channel
 * queues filled by write(), mixes them 20 ms at a time, resamples to the device rate and writes to
 * the speaker. Public start/stop/suspend/resume calls only post a request under mikeLock or
 * spkrLock and notify; the owning thread applies it at the top of its next loop. In half-duplex
 * mode opening the mike flushes and closes the speaker, and write() drops data while the mike is
 * open.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.CFrame;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.resampler.Resampler;
import com.dormelio.gui.component.HistogramPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;
import com.dormelio.util.SerializerThread;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AudioEngine {

	/**
	 * Fully qualified backend class names for loadAudioSupport; a class that cannot be loaded or
	 * instantiated yields null, and the constructor moves on to the next candidate.
	 */
	private static final String BROWSER_SUPPORT = "com.dormelio.groupware.audio.module.browser.BrowserAudioSupport";
	private static final String WIN_SUPPORT = "com.dormelio.groupware.audio.module.windows.WinAudioSupport";
	private static final String MAC_SUPPORT = "com.dormelio.groupware.audio.module.macos.MacAudioSupport";
	private static final String OSX_SUPPORT = "com.dormelio.groupware.audio.module.macosx.MacOSXAudioSupport";
	private static final String JAVA_SUPPORT = "com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";

	/**
	 * One codec frame; at CODEC_SAMP_RATE this is 8000 * 20 / 1000 = 160 samples, matching
	 * CODEC_FRAME_LEN.
	 */
	public static final int CODEC_FRAME_MILLIS = 20;

	/**
	 * Upper bound used only to size sample buffers, e.g. the mike read buffer holds 48000 * 240 /
	 * 1000 = 11520 samples.
	 */
	private static final int AUDIO_MAX_SAMP_RATE = 48000;
	/**
	 * The beep and custom-sound channels are the two highest of the 36 speaker channels; write()
	 * trims backlog only on channels below BEEP_CHN, so these two always play untrimmed.
	 */
	private static final int BEEP_CHN = 34;
	/**
	 * Single-byte op codes handed to the input listener through fireOnInput(byte) when the mike
	 * opens, closes, or is reopened while already open.
	 */
	private static final byte[] MIKE_BEGIN = { 4 };
	private static final int CODEC_FRAME_LEN = 160; // # of codec frame samples @ 8kHz
	private static final int CODEC_SAMP_RATE = 8000;
	private static final int CUST_SOUND_CHN = 35;
	private static final byte[] MIKE_END = { 5 };
	private static final byte[] MIKE_END_BEGIN = { 5,
				4 };
	private static final float MIKE_EXTRA_GAIN_LIM = 10.0f;
	private static final int MAX_FRAMES_PER_PACKET = 12;
	/**
	 * 240 ms is twelve 20 ms frames; setMikeMillisPerPacket clamps packet length to [20, 240].
	 */
	private static final int MAX_MILLIS_PER_PACKET = 240;
	private static final int MIN_MILLIS_PER_PACKET = 20;
	private static final int SPKR_QUEUE_WARN_SECS = 60;
	private static final int SPKR_CHN_CNT = 36;
	/**
	 * 60 * 8000 = 480000 samples, i.e. 60 seconds of codec-rate audio; the backlog warning fires
	 * at this many queued samples and each "yes" in the warning dialog raises the threshold by the
	 * same amount.
	 */
	private static final int SPKR_QUEUE_LIM_INC = SPKR_QUEUE_WARN_SECS * CODEC_SAMP_RATE;
	/**
	 * 8000 * 20 / 1000 = 160 samples, the size of one mixing pass in feedSpkr.
	 */
	private static final int SPKR_MIXER_CNT = CODEC_SAMP_RATE * CODEC_FRAME_MILLIS / 1000;
	private static final int SPKR_MIXER_MILLIS = CODEC_FRAME_MILLIS;
	/**
	 * Number of consecutive failed speaker opens after which the failure is logged and an error
	 * dialog is shown.
	 */
	private static final int WARNING_TRY_CNT = 10;

	/**
	 * Guards creation of the singleton in getInstance.
	 */
	private static Object audioLock = new Object();
	/**
	 * Input and output backend calls are serialized on separate locks so the mike and speaker
	 * threads do not block each other.
	 */
	private static Object audioSupportInputLock = new Object();
	private static Object audioSupportOutputLock = new Object();
	private static Object changeListenerLock = new Object();
	/**
	 * Copy-on-write list: add/remove build a new list and swap the reference, so controlChanged
	 * can iterate without holding changeListenerLock.
	 */
	private static ArrayList changeListenerVec = new ArrayList();

	/**
	 * Device states shared by mike and speaker; DEV_SUSPENDED is used only for the speaker.
	 */
	private static final int DEV_ERROR = -1;
	private static final int DEV_CLOSED = 0;
	private static final int DEV_OPEN = 1;
	private static final int DEV_SUSPENDED = 2;

	/**
	 * Pending mike request, set by startInput/stopInput and consumed and reset by setMikeState on
	 * the input thread.
	 */
	private static final int MIKE_REQ_NONE = 0;
	private static final int MIKE_REQ_CLOSE = 1;
	private static final int MIKE_REQ_OPEN = 2;

	/**
	 * AGC gain is clamped to [0.8, 1.2]; it is applied only after 1 second of history, and history
	 * is capped at 10 seconds of samples.
	 */
	private static final float MIKE_AGC_MAX_GAIN = 1.2f;
	private static final float MIKE_AGC_MIN_GAIN = 0.8f;
	private static final int MIKE_AGC_MAX_SECS = 10;
	private static final int MIKE_AGC_MIN_SECS = 1;

	/**
	 * Pending speaker request, set by resumeSpkr/suspendSpkr and consumed by setSpkrState on the
	 * output thread.
	 */
	private static final int SPKR_REQ_NONE = 0;
	private static final int SPKR_REQ_RESUME = 1;
	private static final int SPKR_REQ_SUSPEND = 2;

	/**
	 * Upper bound on the percentage returned by getSpkrBacklogTrimPct; 100 leaves the table values
	 * (at most 10) unchanged, 0 disables trimming.
	 */
	private static int spkrBacklogMaxTrimPct = 100;

	/**
	 * Null either before the first getInstance call or after a failed construction; theEngineInit
	 * stops getInstance from retrying in the latter case.
	 */
	private static AudioEngine theEngine;
	private static boolean theEngineInit;

	static {
		theEngine = null;
		theEngineInit = false;
	}

	private AudioSupport audioSupport;

	/**
	 * Built lazily on the first playBeep call, either from the beep resource or synthesized.
	 */
	private short beepSamps[];

	/**
	 * True when the mike and speaker must not be open together; derived from the backend's
	 * full-duplex support and muteWhenTalking.
	 */
	private boolean enforceHalfDuplex;

	private I18n i18n;

	/**
	 * Running average of absolute sample amplitude for AGC, weighted by mikeAGCSampCnt samples of
	 * 8 kHz audio.
	 */
	private float mikeAGCAvgAmp;

	/**
	 * Value of mikeExtraGain when the AGC history was last started; a change in mikeExtraGain
	 * discards the history.
	 */
	private float mikeAGCPrevExtra;

	private int mikeAGCSampCnt;

	/**
	 * Software gain derived from the mike gain percentage p as 1 + 9 * p * p / 10000, so 0% gives
	 * 1.0 and 100% gives 10.0.
	 */
	private float mikeExtraGain;

	/**
	 * Monitor for mikeStateReq; the input thread waits on it while the mike is not open.
	 */
	private Object mikeLock;

	/**
	 * Volatile because write() and the output thread read it to enforce half-duplex without taking
	 * mikeLock.
	 */
	private volatile int mikeState;

	/**
	 * At most one input listener; addInputListener rejects a second one.
	 */
	private InputListener mikeListener;

	private Object mikeListenerLock;

	/**
	 * Packet length in ms, a multiple of 20 in [20, 240]; read by the input thread at the start of
	 * each read.
	 */
	private volatile int mikeMillisPerPacket;

	/**
	 * Total milliseconds requested from the mike since it was opened; sample counts are computed
	 * from this running total so rounding does not drift.
	 */
	private long mikeMillisRead;

	private Resampler mikeResampler;
	/**
	 * 2 * 48000 * 20 / 1000 = 1920 samples of output space for the mike resampler.
	 */
	private short[] mikeResamplerBuf;
	private int mikeSampRate;
	private int mikeStateReq;
	private Thread mikeThread;

	/**
	 * 160-sample block holding one queue's samples, then the final clipped mix, in feedSpkr.
	 */
	private short mixedBuf[];

	/**
	 * Integer accumulator for summing several queues before clipping back to 16 bits.
	 */
	private int mixingBuf[];

	private boolean muteWhenTalking;

	private Component owner;

	private int preferredMikeSampRate;

	private int preferredSpkrSampRate;
	/**
	 * Runs error and backlog dialogs so the audio threads are not blocked by user interaction.
	 */
	private SerializerThread diagnosticThread;
	/**
	 * Set while a backlog warning is pending so write() schedules at most one dialog at a time.
	 */
	private volatile boolean showingBacklogWarning;
	/**
	 * Estimated wall-clock time at which the audio already handed to the speaker will finish
	 * playing; maintained by writeSpkrAndEstFinish.
	 */
	private volatile long spkrDoneTime;
	private Object spkrLock;
	/**
	 * Backlog threshold in 8 kHz samples for the warning in write().
	 */
	private int spkrQueueLim;
	/**
	 * One list of SampleData per channel; each list object is also the lock for that list and for
	 * the matching spkrQueuesAmt entry.
	 */
	private LinkedList[] spkrQueues;
	/**
	 * Samples still unplayed in each channel's queue, counting partially consumed SampleData
	 * entries.
	 */
	private volatile int[] spkrQueuesAmt;
	private Resampler spkrResampler;
	private short[] spkrResamplerBuf;
	private int spkrSampRate;
	private volatile int spkrState;
	private int spkrStateReq;
	private int startSpkrTryCnt;
	private Thread spkrThread;
	/**
	 * Per-channel resampler used by write() to shorten audio when a channel's backlog grows.
	 */
	private Resampler[] trimResampler;

	/**
	 * Sets defaults and chooses the backend; the engine is not usable until initialize() runs,
	 * which getInstance does right after construction.
	 */
	private AudioEngine() {
		audioSupport = null;
		enforceHalfDuplex = false;
		i18n = new I18n(this);
		mikeAGCSampCnt = 0;
		mikeAGCAvgAmp = 0.0f;
		mikeAGCPrevExtra = 0.0f;
		mikeExtraGain = 1.0f;
		mikeLock = new Object();

		mikeStateReq = MIKE_REQ_NONE;
		mikeState = DEV_CLOSED;
		mikeListener = null;
		mikeListenerLock = new Object();
		mikeMillisPerPacket = CODEC_FRAME_MILLIS;
		mikeMillisRead = 0;
		mikeResampler = new Resampler(CODEC_SAMP_RATE, 0);
		// Room for a 20 ms mike read at up to twice the maximum sample rate: 2 * 48000 * 20 / 1000
		// = 1920.
		mikeResamplerBuf = new short[2 * AUDIO_MAX_SAMP_RATE
					* CODEC_FRAME_MILLIS / 1000];
		mikeSampRate = CODEC_SAMP_RATE;
		mikeThread = null;

		mixedBuf = new short[SPKR_MIXER_CNT];
		mixingBuf = new int[SPKR_MIXER_CNT];

		muteWhenTalking = false;
		owner = null;
		preferredMikeSampRate = 0;
		preferredSpkrSampRate = 0;
		diagnosticThread = new SerializerThread("Audio Diagnostic Thread");
		showingBacklogWarning = false;
		spkrDoneTime = 0;
		spkrLock = new Object();
		spkrQueueLim = SPKR_QUEUE_LIM_INC;

		// The arrays are allocated here but the queues and trim resamplers in them are created in
		// initialize().
		spkrQueues = new LinkedList[SPKR_CHN_CNT];
		spkrQueuesAmt = new int[SPKR_CHN_CNT];
		spkrResampler = new Resampler(CODEC_SAMP_RATE, 0);
		spkrResamplerBuf = new short[AUDIO_MAX_SAMP_RATE
					* SPKR_MIXER_MILLIS / 1000];
		spkrSampRate = CODEC_SAMP_RATE;
		spkrState = DEV_CLOSED;
		spkrStateReq = SPKR_REQ_NONE;
		startSpkrTryCnt = 0;
		spkrThread = null;
		trimResampler = new Resampler[SPKR_CHN_CNT];

		// In capture-only mode the browser backend is used and the constructor returns early, so
		// neither the Alert beep hook nor the histogram listener is registered.
		if (audioSupport == null && AttendeeService.isCapturingData()
					&& !AttendeeService.isEchoingData()) {
			// Browser capture mode: no beep hook or histogram setup.
			audioSupport = loadAudioSupport(BROWSER_SUPPORT, i18n
						.getString(StringsProperties.AUDIOENGINE_BROWSERSUPPORT));
			return;
		}
		// Candidates are tried in order, each only if no earlier one loaded; the JavaSound backend
		// is the final fallback.
		if (audioSupport == null && Platform.getPlatform() == 1)
			audioSupport = loadAudioSupport(WIN_SUPPORT, i18n
						.getString(StringsProperties.AUDIOENGINE_WINSUPPORT));
		if (audioSupport == null && Platform.getOS() == 202)
			audioSupport = loadAudioSupport(OSX_SUPPORT, i18n
						.getString(StringsProperties.AUDIOENGINE_MACOSXSUPPORT));
		if (audioSupport == null)
			audioSupport = loadAudioSupport(JAVA_SUPPORT, i18n
						.getString(StringsProperties.AUDIOENGINE_JAVASUPPORT));
		// The exception is caught by getInstance, which then leaves theEngine null.
		if (audioSupport == null)
			throw new IllegalStateException(i18n
						.getString(StringsProperties.AUDIOENGINE_NOAUDIOSUPPORT));

		// Routes application beeps through beep(), which plays on the speaker's beep channel once
		// an engine exists.
		Alert.getInstance().addBeepHook(new Runnable() {
			public void run() {
				AudioEngine.beep();
			}
		});
		// Shows or hides the histogram window as the debug setting changes; the window and panel
		// are created once and reused.
		AudioDebug.HISTOGRAM.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent ev) {
				if (AudioDebug.HISTOGRAM.show()) {
					// histoPanel remains set after dispose(); its updates are gated on
					// HISTOGRAM.show() in processMikeInput and write().
					if (histoFrame == null) {
						histoPanel = new HistogramPanel(32);
						histoFrame = new CFrame("Audio Histogram");
						histoFrame.getContentPane().add(histoPanel);
						histoFrame.setSize(new Dimension(288, 256));
					}
					histoFrame.show();
				}
				else if (histoFrame != null) {
					histoFrame.dispose();
				}
			}
		});
	}

	/**
	 * Declared after the constructor, but Java runs field initializers before the constructor
	 * body, so these are null when the listener above is registered.
	 */
	private HistogramPanel histoPanel = null;

	private JFrame histoFrame = null;

	/**
	 * Duplicates are ignored; the list is replaced rather than mutated so iterations already in
	 * progress in controlChanged are unaffected.
	 */
	public void addChangeListener(ChangeListener listener) {
		Debug.lockEnter(this, "addChangeListener", "changeListenerLock", changeListenerLock);
		synchronized (changeListenerLock) {
			if (!changeListenerVec.contains(listener)) {
				@SuppressWarnings("unchecked")
				ArrayList<ChangeListener> newList = (ArrayList<ChangeListener>)changeListenerVec.clone();
				newList.add(listener);
				changeListenerVec = newList;
			}
		}
		Debug.lockLeave(this, "addChangeListener", "changeListenerLock", changeListenerLock);
	}

	/**
	 * Only one listener is allowed; a second call before removeInputListener throws
	 * TooManyListenersException.
	 */
	public void addInputListener(InputListener listener)
				throws TooManyListenersException {
		Debug.lockEnter(this, "addInputListener", "mikeListenerLock", mikeListenerLock);
		synchronized (mikeListenerLock) {
			if (mikeListener != null) {
				Debug.error(this, "addInputListener", "Too many input listeners.");
				throw new TooManyListenersException("Too many Input listeners.");
			}
			mikeListener = listener;
		}
		Debug.lockLeave(this, "addInputListener", "mikeListenerLock", mikeListenerLock);
	}

	/**
	 * Body of the input thread; loops until interrupted, applying pending mike requests, reading
	 * one packet when open, and otherwise blocking in waitForMikeWork.
	 */
	public void audioInputTask() {
		int mikeReadMillis = CODEC_FRAME_MILLIS;
		Thread thisThread = Thread.currentThread();

		try {
			thisThread.setPriority(Thread.MAX_PRIORITY);
		}
		catch (Throwable t) {
			Debug.message(this, "audioInputTask", "Cannot increase thread priority:\n" + t);
		}

		// Sized for the largest packet at the largest sample rate: 48000 * 240 / 1000 = 11520
		// samples.
		short[] mikeSampBuf = new short[AUDIO_MAX_SAMP_RATE * MAX_MILLIS_PER_PACKET / 1000];
		while (!thisThread.isInterrupted()) {
			long loopStartTime = Platform.currentTimeMillis();

			// Applies any pending open/close request before reading, so a stopInput takes effect
			// within one loop.
			setMikeState();

			if (mikeState == DEV_OPEN) {
				String diagnostic = null;

				/*
				 * Read samples. Number of samples read is adjusted so that
				 * we don't accumulate a fractional millisecond.
				 */
				mikeReadMillis = mikeMillisPerPacket;
				// The count is the difference of two truncated totals. At 11025 Hz with 20 ms
				// packets: first read 11025 * 20 / 1000 = 220, second 441 - 220 = 221, so reads
				// alternate 220/221 and never lose the half sample.
				long prevMikeMillisRead = mikeMillisRead;
				mikeMillisRead += mikeReadMillis;
				int mikeSampCnt = (int) (mikeSampRate * mikeMillisRead / 1000 - mikeSampRate
							* prevMikeMillisRead / 1000);
				try {
					synchronized (audioSupportInputLock) {
						audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
					}
				}
				catch (Throwable t) {
					// An interrupted read is reported as IllegalThreadStateException with message
					// "Interrupted"; that ends the loop and falls through to the final close.
					if (t instanceof IllegalThreadStateException
								&& t.getMessage().equalsIgnoreCase("Interrupted")) {
						break;
					}
					diagnostic = t.toString();
					if (diagnostic == null || diagnostic.length() < 1)
						diagnostic = "Unknown error";
				}

				/*
				 * If there was an error, we close the mike, which isn't
				 * absolutely necessary but reduces confusion, and display
				 * a message. Otherwise fall through to process the speech.
				 */
				if (diagnostic == null) {
					/*
					 * Process the mike data we successfully read.
					 */
					processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
				}
				else {
					/*
					 * There was a problem reading from the mike. Close it and
					 * report an error to the user.
					 */
					synchronized (audioSupportInputLock) {
						// Closing under the input lock keeps mikeState consistent with the
						// backend; the listener then receives the end op codes so it does not wait
						// for more input.
						audioSupport.closeMike();
						mikeState = DEV_CLOSED;
					}

					// Only the end op codes are sent here; the error dialog is shown
					// asynchronously so the input thread keeps running.
					for (int i = 0; i < MIKE_END.length; i++) {
						fireOnInput(MIKE_END[i]);
					}

					Debug.message(this, "audioInputTask", "Reading from mike: " + diagnostic);
					ModalDialog.showMessageDialogAsync(-1, owner, i18n
								.getString(
											StringsProperties.AUDIOENGINE_CANTREADMIKEMSG,
											new Object[] { diagnostic }), i18n
								.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
								JOptionPane.ERROR_MESSAGE);
				}
			}

			/*
			 * Wait for mike status to change. If everything is OK, this sleep
			 * will trigger the next call to readMike().
			 */
			if (mikeState != DEV_OPEN) {
				// Blocks until startInput or stopInput posts a request, or the thread is
				// interrupted.
				waitForMikeWork();
			}
			else {
				long loopMillis = Platform.currentTimeMillis() - loopStartTime;

				// don't wait more than 1/2 the time it takes to read a codec
				// frame, this will help us catch up ASAP if goes over for some reason
				long sleepMillis = mikeReadMillis / 2 - loopMillis;
				// Example with 20 ms packets: a loop that took 12 ms skips the sleep and reads
				// again at once; one that took 3 ms sleeps 10 ms.
				if (sleepMillis <= 0) continue;

				try {
					Thread.sleep(mikeReadMillis / 2);
				}
				catch (InterruptedException ie) {
					break;
				}
			}
		}
		// Reached on interrupt; the mike is closed so the backend is not left recording.
		if (mikeState == DEV_OPEN) {
			synchronized (audioSupportInputLock) {
				audioSupport.closeMike();
				mikeState = DEV_CLOSED;
			}
		}
	}

	/**
	 * Body of the output thread; loops until interrupted, applying speaker requests, feeding the
	 * device when its buffer runs low, and closing it after a second of silence.
	 */
	public void audioOutputTask() {
		Thread thisThread = Thread.currentThread();

		try {
			thisThread.setPriority(Thread.MAX_PRIORITY);
		}
		catch (Throwable t) {
			Debug.message(this, "audioOutputTask", "Cannot increase thread priority:\n" + t);
		}

		// Result of the previous feedSpkr; it decides how much device buffering to keep on the
		// next pass.
		boolean someQExhausted = false;
		while (!thisThread.isInterrupted()) {
			long loopStartTime = Platform.currentTimeMillis();

			/*
			 * Perform suspend/resume, open/close activities on the main output
			 * thread to avoid stalling UI threads.
			 */
			setSpkrState();

			if (spkrState == DEV_OPEN) {
				long bufferedMillis = spkrDoneTime - Platform.currentTimeMillis();
				// Feeds when less than 20 ms remains buffered, or less than 100 ms if the last mix
				// emptied no queue. Example: 50 ms buffered after a queue ran dry gives no feed
				// until the buffer drops below 20 ms, leaving time for the queue to refill.
				if (bufferedMillis < CODEC_FRAME_MILLIS
							|| bufferedMillis < 100 && !someQExhausted) {
					/*
					 * We dequeue from all channels, mix, then feed
					 * the speaker.
					 */
					synchronized (spkrLock) {
						// Held under spkrLock so setMikeState's half-duplex flush and close cannot
						// run in the middle of a mix.
						someQExhausted = feedSpkr();
					}
				}
			}

			/*
			 * If speaker has been empty for a while, close it.
			 */
			if (spkrState == DEV_OPEN
						&& Platform.currentTimeMillis() > spkrDoneTime + 1000
						&& getSpkrBacklogMillis() < 1) {
				// Reached only when more than one second has passed since the estimated end of
				// playback and nothing is queued.
				synchronized (audioSupportOutputLock) {
					audioSupport.closeSpkr();
					spkrState = DEV_CLOSED;
				}
			}

			/*
			 * Wait for new data to become available.
			 */
			if (spkrState != DEV_OPEN) {
				// Woken by write(), resumeSpkr() or suspendSpkr(), each of which notifies
				// spkrLock.
				waitForSpkrWork();
			}
			else {
				long loopMillis = Platform.currentTimeMillis() - loopStartTime;
				// Aims for one pass every half mixer block (10 ms), less the time this loop
				// already took.
				long sleepMillis = SPKR_MIXER_MILLIS / 2 - loopMillis;
				if (sleepMillis <= 0) continue;

				try {
					Thread.sleep(sleepMillis);
				}
				catch (InterruptedException ie) {
					break;
				}
			}
		}
		// On interrupt the device is flushed and closed, and all queues are emptied so queued
		// audio does not play later.
		if (spkrState == DEV_OPEN) {
			synchronized (audioSupportOutputLock) {
				audioSupport.flushSpkr();
				audioSupport.closeSpkr();
				spkrState = DEV_CLOSED;
			}
		}
		for (int q = 0; q < spkrQueues.length; q++) {
			Debug.lockEnter(this, "audioOutputTask", "spkrQueues[q]", spkrQueues[q]);
			synchronized(spkrQueues[q]) {
				spkrQueues[q].clear();
				spkrQueuesAmt[q] = 0;
			}
			Debug.lockLeave(this, "audioOutputTask", "spkrQueues[q]", spkrQueues[q]);
		}
	}

	/**
	 * Uses the platform beep when no engine exists, e.g. before getInstance or after it failed.
	 */
	public static void beep() {
		if (theEngine == null)
			Toolkit.getDefaultToolkit().beep();
		else theEngine.playBeep();
	}

	/**
	 * Requires initialize() to have run, as both thread fields are dereferenced. Waits up to 2
	 * seconds in 50 ms steps for the output thread only, then terminates the backend.
	 */
	public void close() {
		mikeThread.interrupt();
		spkrThread.interrupt();
		long abortWaitTime = Platform.currentTimeMillis() + 2000;
		while (spkrThread.isAlive() && Platform.currentTimeMillis() < abortWaitTime) {
			try {
				Thread.sleep(50);
			}
			catch(Throwable t) {}
		}
		audioSupport.terminate();
	}

	/**
	 * Always runs on the event dispatch thread, reposting itself there when called from elsewhere;
	 * requires the singleton to exist.
	 */
	public static void controlChanged(final int ctrlIdx) {
		if (!SwingUtilities.isEventDispatchThread()) {
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					controlChanged(ctrlIdx);
				}
			});
			return;
		}

		if (ctrlIdx == ChangeEvent.MIKE_GAIN) {
			try {
				// Same mapping as setMikeGain: 50% gives 50 * 50 * 9 / 10000 + 1 = 3.25. Any
				// failure is swallowed so the listeners are still notified.
				int percent = theEngine.audioSupport.getMikeGain();
				theEngine.mikeExtraGain = (float) percent * (float) percent * 9.0f / 10000.0f
							+ 1.0f;
			}
			catch (Throwable t) {}
		}

		ChangeEvent event = new ChangeEvent(ctrlIdx);

		// Iterates whatever list object was current when the loop started; a listener that throws
		// is logged and the rest are still called.
		for (Iterator iter = changeListenerVec.iterator(); iter.hasNext();) {
			ChangeListener cl = (ChangeListener) iter.next();
			try {
				cl.stateChanged(event);
			}
			catch (Throwable t) {
				Debug.exception(AudioEngine.class, "controlChanged", t, true);
			}
		}
	}

	/**
	 * Mixes up to 160 samples from the populated queues and writes them to the speaker; returns
	 * true when some queue's count reached zero during this pass. Callers hold spkrLock.
	 */
	private boolean feedSpkr() {

		// With output suppressed nothing is dequeued, so queued audio accumulates.
		if (AudioDebug.SUPPRESS_SPKR_OUTPUT.isEnabled())
			return false;

		// Only the range from the first to the last non-empty queue is visited; empty queues
		// inside the range contribute nothing.
		int firstQ = -1;
		int lastQ = -1;

		/*
		 * Find the first and last populated queues.
		 */
		for (int q = 0; q < spkrQueues.length; q++) {
			Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
			synchronized (spkrQueues[q]) {
				if (!spkrQueues[q].isEmpty()) {
					if (firstQ < 0)
						firstQ = q;
					lastQ = q;
				}
			}
			Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
		}

		/*
		 * No data is available.
		 */
		if (firstQ < 0)
			return false;

		/*
		 * Sum if more than one.
		 */
		if (firstQ != lastQ) {
			// Summing is needed only with two or more populated queues; a single queue is copied
			// straight into mixedBuf and not clipped.
			for (int i = 0; i < SPKR_MIXER_CNT; i++)
				mixingBuf[i] = 0;
		}

		int mixedCnt = 0;
		boolean someQExhausted = false;
		// Queues are rescanned under their own lock, so a queue found non-empty above may already
		// be empty here; its sampleCnt is then 0 and it is skipped.
		for (int q = firstQ; q <= lastQ; q++) {
			int sampleCnt = 0;
			Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
			synchronized (spkrQueues[q]) {
				// Consumes whole SampleData entries, or splits one in place. Example: 160 needed,
				// head holds 400, so 160 are copied and the head is left with 240 samples at
				// dataOff + 160.
				while (sampleCnt < SPKR_MIXER_CNT && spkrQueues[q].size() > 0) {
					int needed = SPKR_MIXER_CNT - sampleCnt;

					SampleData sampleData = (SampleData) spkrQueues[q].getFirst();
					if (needed < sampleData.dataLen) {
						System.arraycopy(sampleData.dataBuf, sampleData.dataOff, mixedBuf,
									sampleCnt, needed);
						sampleData.dataOff += needed;
						sampleData.dataLen -= needed;
						sampleCnt += needed;
						spkrQueuesAmt[q] -= needed;
					}
					else {
						System.arraycopy(sampleData.dataBuf, sampleData.dataOff, mixedBuf,
									sampleCnt, sampleData.dataLen);
						sampleCnt += sampleData.dataLen;
						spkrQueues[q].removeFirst();
						spkrQueuesAmt[q] -= sampleData.dataLen;
					}

					// A queue counts as exhausted when its remaining sample total reaches zero,
					// which changes the output thread's buffering target.
					if (spkrQueuesAmt[q] <= 0)
						someQExhausted = true;
				}
			}
			Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);

			/*
			 * Getting less than SPKR_MIXER_CNT samples is a special case,
			 * it should never happen except possibly when the sender closes
			 * the output channel.
			 */
			if (sampleCnt >= 1) {
				// mixedCnt is the largest count any queue delivered, e.g. 160 and 100 give 160;
				// with a single queue that delivered 100, only 100 samples are written.
				if (mixedCnt < sampleCnt)
					mixedCnt = sampleCnt;

				/*
				 * Repeat the last sample value to fill the remainder of
				 * buffer.
				 */
				short fill = mixedBuf[sampleCnt - 1];
				// Padding also rewrites every entry of mixedBuf for this queue, so nothing from
				// the previous queue leaks into the sum.
				while (sampleCnt < SPKR_MIXER_CNT)
					mixedBuf[sampleCnt++] = fill;

				/*
				 * Mixing, we collect the sum here.
				 */
				if (firstQ != lastQ) {
					for (int i = 0; i < SPKR_MIXER_CNT; i++) {
						mixingBuf[i] += mixedBuf[i];
					}
				}
			}
		}

		/*
		 * Mixing, clip back to short and short[]
		 */
		if (firstQ != lastQ) {
			// Branch-free clamp to the 16-bit range. Example 40000: clipper = 32767 - 40000 =
			// -7233, and -7233 & (-7233 >> 31) is -7233, giving 32767; in-range values get 0 added
			// by both steps.
			for (int i = 0; i < mixedCnt; i++) {
				int sample = mixingBuf[i];
				int clipper = Short.MIN_VALUE - sample;
				sample += clipper & ~(clipper >> 31);
				clipper = Short.MAX_VALUE - sample;
				sample += clipper & (clipper >> 31);
				mixedBuf[i] = (short) sample;
			}
		}

		/*
		 * If we're sampling at a different rate than the output device,
		 * resample.
		 */
		short[] spkrData;
		// The speaker may have opened at a rate other than 8 kHz, in which case the block is
		// converted into spkrResamplerBuf, which holds up to 48000 * 20 / 1000 = 960 samples.
		int spkrDataCnt;
		if (spkrSampRate == CODEC_SAMP_RATE) {
			spkrData = mixedBuf;
			spkrDataCnt = mixedCnt;
		}
		else {
			// NOTE: can't modify mixedBuf, which is used for
			// other speakers as well!
			spkrData = spkrResamplerBuf;
			spkrDataCnt = spkrResampler.resample(mixedBuf, 0, mixedCnt, spkrSampRate,
						spkrResamplerBuf, 0);
		}

		/*
		 * Play the samples.
		 */
		try {
			// On success the exhaustion flag goes back to the output thread; writeSpkrAndEstFinish
			// also moves spkrDoneTime forward.
			writeSpkrAndEstFinish(spkrData, 0, spkrDataCnt);
			return someQExhausted;
		}
		catch (final Throwable t) {
			// The speaker is left in DEV_ERROR; setSpkrState opens only from DEV_CLOSED and resume
			// only leaves DEV_SUSPENDED, so output stays stopped.
			synchronized (audioSupportOutputLock) {
				audioSupport.closeSpkr();
				spkrState = DEV_ERROR;
			}
			Debug.message(this, "feedSpkr", "Writing to speaker: " + t);
			// The dialog runs on the diagnostic thread so the output thread is not blocked while
			// it is shown.
			diagnosticThread.invokeLater(new Runnable() {
				public void run() {
					ModalDialog.showMessageDialog(owner, i18n
								.getString(
											StringsProperties.AUDIOENGINE_CANTWRITESPKRMSG,
											new Object[] { t.toString() }), i18n
								.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
								JOptionPane.ERROR_MESSAGE);
				}
			});
			return false;
		}
	}

	/**
	 * Wraps processed samples in an InputEvent with op code 3; exceptions from the listener are
	 * logged and do not stop the input thread.
	 */
	private void fireOnInput(short[] buffer) {
		InputListener localListener = mikeListener;
		if (mikeListener == null) {
			Debug.error(this, "fireOnInput", "No microphone input listener.");
		}
		else {
			try {
				mikeListener.onInput(new InputEvent(this, (byte) 3, buffer));
			}
			catch (Throwable t) {
				Debug.exception(this, "fireOnInput", t, true);
			}
		}
	}

	/**
	 * Sends a control op code with no samples; reading the listener once into a local avoids a
	 * null between the check and the call if it is removed meanwhile.
	 */
	private void fireOnInput(byte op) {
		InputListener localListener = mikeListener;
		if (localListener == null) {
			Debug.error(this, "fireOnInput", "No microphone input listener.");
		}
		else {
			try {
				localListener.onInput(new InputEvent(this, op, null));
			}
			catch (Throwable t) {
				Debug.exception(this, "fireOnInput", t, true);
			}
		}
	}

	/**
	 * Drops all queued audio and then the backend's buffered output; the device flush happens only
	 * while the speaker is open.
	 */
	public void flushOutput() {
		for (int q = 0; q < spkrQueues.length; q++) {
			Debug.lockEnter(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
			synchronized(spkrQueues[q]) {
				spkrQueues[q].clear();
				spkrQueuesAmt[q] = 0;
			}
			Debug.lockLeave(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
		}
		if (spkrState == DEV_OPEN) {
			synchronized (audioSupportOutputLock) {
				audioSupport.flushSpkr();
			}
		}
	}

	/**
	 * Device queries and changes use the same lock as the input thread's backend calls, so they do
	 * not run during a read.
	 */
	public String getInputDevice() {
		synchronized (audioSupportInputLock) {
			return audioSupport.getInputDevice();
		}
	}

	public JComponent getInputDeviceSelectionPanel(JButton okBtn) {
		synchronized (audioSupportInputLock) {
			return audioSupport.getInputDeviceSelectionPanel(okBtn);
		}
	}

	/**
	 * Creates the engine on the first call only; later calls return the same object, or null if
	 * construction or initialize() failed, and their owner argument is ignored.
	 */
	public static AudioEngine getInstance(Component owner) {
		Debug.lockEnter(null, "getInstance", "audioLock", audioLock);
		synchronized (audioLock) {
			if (!theEngineInit) {
				try {
					theEngine = new AudioEngine();
					theEngine.setOwner(owner);
					theEngine.initialize();
				}
				catch (Throwable t) {
					Debug.message(AudioEngine.class, "getInstance",
								"Cannot create the AudioEngine object: " + t);
					if (AudioDebug.GENERAL.show())
						Debug.message(AudioEngine.class, "getInstance", Debug.getStackTrace(t));
					theEngine = null;
				}
				theEngineInit = true;
			}
		}
		Debug.lockLeave(null, "getInstance", "audioLock", audioLock);
		return theEngine;
	}

	public int getMikeBoost() {
		return audioSupport.getMikeBoost();
	}

	public int getMikeGain() {
		return audioSupport.getMikeGain();
	}

	public String getOutputDevice() {
		synchronized (audioSupportOutputLock) {
			return audioSupport.getOutputDevice();
		}
	}

	public JComponent getOutputDeviceSelectionPanel(JButton okBtn) {
		synchronized (audioSupportOutputLock) {
			return audioSupport.getOutputDeviceSelectionPanel(okBtn);
		}
	}

	public Component getOwner() {
		return owner;
	}

	/**
	 * Combines the fullest channel with device buffering. Example: 4000 samples queued give 1000 *
	 * 4000 / 8000 = 500 ms; with 120 ms still buffered the result is 620.
	 */
	public int getSpkrBacklogMillis() {
		// # of samples (8000 samples/sec) waiting in the fullest queue
		int maxQueuedAmt = 0;
		for (int i = 0; i < spkrQueuesAmt.length; i++) {
			int queuedAmt = spkrQueuesAmt[i];
			if (maxQueuedAmt < queuedAmt)
				maxQueuedAmt = queuedAmt;
		}
		long backlog = 1000L * maxQueuedAmt / CODEC_SAMP_RATE;

		// add any remaining buffered audio
		long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
		if (spkrBuffered > 0) {
			backlog += spkrBuffered;
		}

		return (int) backlog;
	}

	/**
	 * Same as the overall backlog but for one channel; write() uses it to choose that channel's
	 * trim, and invalid channels throw.
	 */
	public int getSpkrBacklogMillis(int spkrChn) {
		if (spkrChn < 0 || spkrChn >= spkrQueuesAmt.length) {
			throw new IllegalArgumentException("Invalid spkrChn: " + spkrChn);
		}

		// # of samples (8000 samples/sec) waiting in queue
		long backlog = 1000L * spkrQueuesAmt[spkrChn] / CODEC_SAMP_RATE;

		// add any remaining buffered audio
		long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
		if (spkrBuffered > 0) {
			backlog += spkrBuffered;
		}

		return (int) backlog;
	}

	/**
	 * Maps backlog to a trim percentage: 40 ms or less gives 0, e.g. 1800 ms gives 4, over 3000 ms
	 * gives 10, all capped by spkrBacklogMaxTrimPct.
	 */
	public static int getSpkrBacklogTrimPct(long backlogMillis) {
		int trimPct = 0;

		if (backlogMillis > 40) {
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

	public int getSpkrVolume() {
		return audioSupport.getSpkrVolume();
	}

	/**
	 * The backend must be initialized before asking about full duplex, and the queues must exist
	 * before the threads start, since both threads use them at once.
	 */
	private void initialize() {
		audioSupport.initialize();

		enforceHalfDuplex = !supportsFullDuplex();

		/*
		 * Create speaker queues, one per channel.
		 */
		for (int i = 0; i < spkrQueues.length; i++) {
			// One queue, counter and trim resampler per speaker channel; nothing may be written
			// before this runs.
			spkrQueues[i] = new LinkedList();
			spkrQueuesAmt[i] = 0;
			trimResampler[i] = new Resampler(CODEC_SAMP_RATE, 0);
		}

		/*
		 * Start the audio input and output threads.
		 */
		mikeThread = new CThread(new Runnable() {
			public void run() {
				audioInputTask();
			}
		}, "Audio Input Thread");
		// Daemon threads do not keep the JVM alive; close() interrupts them explicitly.
		mikeThread.setDaemon(true);
		mikeThread.start();
		spkrThread = new CThread(new Runnable() {
			public void run() {
				audioOutputTask();
			}
		}, "Audio Output Thread");
		spkrThread.setDaemon(true);
		spkrThread.start();
	}

	public boolean isInputDeviceSelectionSupported() {
		synchronized (audioSupportInputLock) {
			return audioSupport.isInputDeviceSelectionSupported();
		}
	}

	public boolean isOutputDeviceSelectionSupported() {
		synchronized (audioSupportOutputLock) {
			return audioSupport.isOutputDeviceSelectionSupported();
		}
	}

	/**
	 * Instantiates the named class through its no-argument constructor; any failure, including a
	 * missing class, is logged and returns null.
	 */
	private AudioSupport loadAudioSupport(String cls, String desc) {
		try {
			Class supportClass = Class.forName(cls);
			AudioSupport support = (AudioSupport) supportClass.newInstance();
			if (AudioDebug.GENERAL.show())
				Debug.message(this, "loadAudioSupport", "Loaded " + desc + ": " + cls);
			return support;
		}
		catch (Throwable t) {
			Debug.message(this, "loadAudioSupport", i18n.getString(
						StringsProperties.AUDIOENGINE_CANTLOAD, new Object[] {
									desc, t.toString() }));
			return null;
		}
	}

	public boolean muteWhenTalking() {
		return muteWhenTalking;
	}

	/**
	 * Called only by setMikeState under mikeLock. The backend may grant a rate other than the one
	 * asked for; the granted rate sizes later reads, and the read total and resampler restart from
	 * it.
	 */
	private boolean openMike(boolean logFailure) {
		int desiredSampRate = (preferredMikeSampRate > 0) ? preferredMikeSampRate
					: CODEC_SAMP_RATE;
		try {
			synchronized (audioSupportInputLock) {
				mikeSampRate = audioSupport.openMike(desiredSampRate);
				mikeState = DEV_OPEN;
			}

			if (AudioDebug.LOG_SAMPLE_RATE.isEnabled())
				Debug.message(this, "openMike", "asked for " + desiredSampRate
							+ " Hz, got " + mikeSampRate + " Hz");

			mikeMillisRead = 0;
			mikeResampler.reset(mikeSampRate, mikeSampRate / 1000);

			return true;
		}
		catch (Throwable t) {
			mikeState = DEV_CLOSED;
			if (logFailure)
				Debug.message(this, "openMike", "open at " + desiredSampRate + " Hz failed: " + t);
			return false;
		}
	}

	/**
	 * Called only by setSpkrState on the output thread; the rate the backend grants decides
	 * whether feedSpkr resamples.
	 */
	private boolean openSpkr(boolean logFailure) {
		int desiredSampRate = (preferredSpkrSampRate > 0) ? preferredSpkrSampRate
					: CODEC_SAMP_RATE;
		try {
			synchronized (audioSupportOutputLock) {
				spkrSampRate = audioSupport.openSpkr(desiredSampRate);
				spkrState = DEV_OPEN;
			}

			if (AudioDebug.LOG_SAMPLE_RATE.isEnabled())
				Debug.message(this, "openSpkr", "asked for " + desiredSampRate
							+ " Hz, got " + spkrSampRate + " Hz");

			spkrResampler.reset(CODEC_SAMP_RATE, CODEC_FRAME_MILLIS);

			return true;
		}
		catch (Throwable t) {
			spkrState = DEV_CLOSED;
			if (logFailure)
				Debug.message(this, "openSpkr", "open at " + desiredSampRate + " Hz failed: " + t);
			return false;
		}
	}

	public void playBeep() {
		// Decoded once and cached; later beeps reuse the same samples.
		if (beepSamps == null) {
			byte[] beepBytes = null;
			try {
				Resource beepRes = new Resource(this, "beep.aud");
				beepBytes = beepRes.load();
			}
			catch (Throwable t) {
				Debug.exception(this, "playBeep", t, false);
			}
			// Fewer than 2000 samples in the resource counts as unusable; the replacement is 6000
			// samples, 0.75 s at 8 kHz, of a 784 Hz sine at amplitude 65535 / 10 = 6553.
			if (beepBytes == null
						|| (beepBytes.length / 2) < 2000) {
				// Missing or too short: synthesize a sine tone instead.
				int BeepAmp = (int) (0xFFFF / 10);
				int BeepFreq = 784;
				beepSamps = new short[6000];
				for (int i = 0; i < beepSamps.length; i++) {
					beepSamps[i] = (short) (BeepAmp * Math.sin(2.0 * Math.PI * (i / (double) CODEC_SAMP_RATE)
								* BeepFreq));
				}
			}
			else {
				beepSamps = new short[beepBytes.length / 2];
				// Little-endian signed 16-bit: the low byte is unsigned and the high byte signed,
				// e.g. 0x34, 0xFF gives 52 + 256 * -1 = -204.
				for (int i = 0; i < beepSamps.length; i++)
					beepSamps[i] = (short) ((beepBytes[2 * i] & 0x0FF) + 256 * beepBytes[2 * i + 1]);
			}
		}

		// Skips the beep while an earlier one is still queued, so repeated beeps do not pile up.
		if (spkrQueuesAmt[BEEP_CHN] <= 0)
			write(BEEP_CHN, beepSamps);
	}

	/**
	 * Plays on its own channel without backlog trimming; write() still drops it unless echoing
	 * data or while half-duplex has the mike open.
	 */
	public void playCustomSound(short[] samples) {
		write(CUST_SOUND_CHN, samples);
	}

	private final int[] histogramData = new int[16];

	/**
	 * Converts one mike packet to 8 kHz, applies the user gain times the AGC gain, and passes a
	 * fresh array to the input listener.
	 */
	private void processMikeInput(short[] mikeSampBuf, int mikeSampCnt, int mikeSampRate) {

		/*
		 * Resample if user's audio device is not recording at our default
		 * rate (8kHz).
		 */
		int mikeResampledCnt = mikeResampler.resample(mikeSampBuf, 0, mikeSampCnt,
					CODEC_SAMP_RATE, mikeResamplerBuf, 0);
		// A count that is not a whole number of codec frames is only logged; the samples are still
		// delivered.
		if (mikeResampledCnt % CODEC_FRAME_LEN != 0) {
			Debug.error(this, "processMikeInput", "mikeResampledCnt (" + mikeResampledCnt
						+ ") not a multiple of CODEC_FRAME_LEN (" + CODEC_FRAME_LEN + ")");
		}
		// A new array is needed because it is handed to the listener while mikeResamplerBuf is
		// overwritten by the next packet.
		short[] codecSampBuf = new short[mikeResampledCnt];
		System.arraycopy(mikeResamplerBuf, 0, codecSampBuf, 0, mikeResampledCnt);

		/*
		 * If the user has altered the mike gain setting since the last packet
		 * was processed, discard the cumulative average amplitude.
		 */
		if (mikeExtraGain != mikeAGCPrevExtra) {
			// A gain change restarts the AGC history so the old average, measured at another gain,
			// is not compared with the new level.
			mikeAGCSampCnt = 0;
			mikeAGCAvgAmp = 0.0f;
			mikeAGCPrevExtra = mikeExtraGain;
		}

		/*
		 * Compute the mean of absolute values of the samples and add them to
		 * the cumulative total.
		 */
		int avgAmp = 0;
		// Mean absolute amplitude of the resampled packet; 0 for an empty packet, which also
		// disables AGC below.
		if (mikeResampledCnt > 0) {
			int totalAmp = 0;
			for (int i = 0; i < mikeResampledCnt; i++) {
				totalAmp += (codecSampBuf[i] < 0 ? -codecSampBuf[i] : codecSampBuf[i]);
			}
			avgAmp = (int) (totalAmp / mikeResampledCnt);
		}

		/*
		 * Update the audio histogram if it's being displayed.
		 */
		if (AudioDebug.HISTOGRAM.show() && histoPanel != null) {
			histoPanel.update(codecSampBuf);
		}

		/*
		 * If enabled, compute stats and print to console.
		 */
		if (AudioDebug.STATS.show()) {
			// Debug statistics on the raw packet and, when the rate differed, on the resampled
			// one.
			long sumSqr = 0;
			int rawSum = 0;
			int val, maxAmp = 0;
			for (int i = 0; i < mikeSampCnt; i++) {
				val = mikeSampBuf[i] < 0 ? -mikeSampBuf[i] : mikeSampBuf[i];
				rawSum += val;
				sumSqr += val * val;
				if (maxAmp < val)
					maxAmp = val;
			}
			int rawAvg = rawSum / mikeSampCnt;
			int rms = (int) (Math.sqrt((double) (sumSqr / mikeSampCnt)) + .5);

			Debug.message(this, "processMikeInput", "Mike Data (original)  Peak=" + maxAmp
						+ " RMS=" + rms + " Avg=" + rawAvg);
			if (mikeSampCnt != mikeResampledCnt) {
				sumSqr = 0;
				maxAmp = 0;
				for (int i = 0; i < mikeResampledCnt; i++) {
					val = codecSampBuf[i] < 0 ? -codecSampBuf[i] : codecSampBuf[i];
					sumSqr += val * val;
					if (maxAmp < val)
						maxAmp = val;
				}
				rms = (int) (Math.sqrt((double) (sumSqr / mikeResampledCnt)) + .5);
				Debug.message(this, "processMikeInput", "Mike Data (resampled) Peak=" + maxAmp
							+ " RMS=" + rms + " Avg=" + avgAmp);
			}
		}

		/*
		 * Compute AGC adjustment. We keep track of the cumulative average
		 * amplitude for the last 10 seconds and compare it to the average
		 * amplitude of the current packet. If there is a difference, the
		 * current packet will be multiplied by a number proportional to the
		 * difference between the two averages, expressed as a ratio. The scale
		 * factor is limited to [0.8, 1.2]. Wait until there is data from at
		 * least the last second before rescaling.
		 */
		float mikeAGCGain = 1.0f;
		// AGC applies only after at least 8000 samples of history. Example: history average 1000
		// and packet average 1500 give 0.67, clamped to 0.8; a packet average of 500 gives 2.0,
		// clamped to 1.2.
		if (avgAmp != 0 && mikeAGCSampCnt / CODEC_SAMP_RATE >= MIKE_AGC_MIN_SECS) {
			mikeAGCGain = mikeAGCAvgAmp / (float) avgAmp;
			if (mikeAGCGain < MIKE_AGC_MIN_GAIN)
				mikeAGCGain = MIKE_AGC_MIN_GAIN;
			else if (mikeAGCGain > MIKE_AGC_MAX_GAIN)
				mikeAGCGain = MIKE_AGC_MAX_GAIN;
		}

		/*
		 * Update cumulative average amplitude. Cap the sample count at
		 * MIKE_AGC_MAX_SECS seconds of data.
		 */
		if (mikeAGCSampCnt == 0) {
			// The first packet seeds the history; later packets form a sample-weighted average.
			mikeAGCAvgAmp = avgAmp;
			mikeAGCSampCnt = mikeResampledCnt;
		}
		else {
			mikeAGCAvgAmp = (mikeAGCAvgAmp * mikeAGCSampCnt + (float) avgAmp
						* (float) mikeResampledCnt)
						/ (float) (mikeAGCSampCnt + mikeResampledCnt);
			mikeAGCSampCnt += mikeResampledCnt;
			// Capping the weight at 80000 samples keeps recent packets able to move the average.
			if (mikeAGCSampCnt / CODEC_SAMP_RATE > MIKE_AGC_MAX_SECS)
				mikeAGCSampCnt = CODEC_SAMP_RATE * MIKE_AGC_MAX_SECS;
		}

		/*
		 * Do software-implemented mike gain control.
		 */
		float mikeSoftwareGain = mikeExtraGain * mikeAGCGain;
		// Scaled samples are clamped to 16 bits, e.g. 20000 * 3.25 = 65000 becomes 32767.
		if (mikeSoftwareGain != 1.0f) {
			for (int i = 0; i < mikeResampledCnt; i++) {
				float scaledSample = (float) codecSampBuf[i] * mikeSoftwareGain;
				if (scaledSample < Short.MIN_VALUE) {
					scaledSample = Short.MIN_VALUE;
				}
				else if (scaledSample > Short.MAX_VALUE) {
					scaledSample = Short.MAX_VALUE;
				}
				codecSampBuf[i] = (short) scaledSample;
			}
		}

		/*
		 * Hand the processed speech samples to the input listener.
		 */
		fireOnInput(codecSampBuf);
	}

	/**
	 * Replaces the list with a copy lacking the listener; unknown listeners are ignored.
	 */
	public void removeChangeListener(ChangeListener listener) {
		Debug.lockEnter(this, "removeChangeListener", "changeListenerLock", changeListenerLock);
		synchronized (changeListenerLock) {
			if (changeListenerVec.contains(listener)) {
				@SuppressWarnings("unchecked") ArrayList<ChangeListener> newList = (ArrayList<ChangeListener>) changeListenerVec.clone();
				newList.remove(listener);
				changeListenerVec = newList;
			}
		}
		Debug.lockLeave(this, "removeChangeListener", "changeListenerLock", changeListenerLock);
	}

	/**
	 * Clears the listener only if it is the one registered, so a stale caller cannot remove a
	 * newer listener.
	 */
	public void removeInputListener(InputListener listener) {
		Debug.lockEnter(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
		synchronized (mikeListenerLock) {
			if (mikeListener == listener) {
				mikeListener = null;
			}
		}
		Debug.lockLeave(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
	}
	
	/**
	 * Restarts the channel's trim resampler; invalid channels throw IllegalArgumentException.
	 */
	public void resetSpkrChannel(int spkrChn) {
		if (0 <= spkrChn && spkrChn < SPKR_CHN_CNT) {
			trimResampler[spkrChn].reset(CODEC_SAMP_RATE, 8);
		} else {
			throw new IllegalArgumentException("Invalid speaker channel: " + spkrChn);
		}
	}

	/**
	 * Only posts the request; the output thread moves a suspended speaker back to closed so it can
	 * reopen when data arrives.
	 */
	public void resumeSpkr() {
		Debug.lockEnter(this, "resumeSpkr", "spkrLock", spkrLock);
		synchronized (spkrLock) {
			spkrStateReq = SPKR_REQ_RESUME;
			spkrLock.notify();
		}
		Debug.lockLeave(this, "resumeSpkr", "spkrLock", spkrLock);
	}

	/**
	 * Values outside [0, 100] throw; the new cap affects trimming from the next write().
	 */
	public static void setSpkrBacklogMaxTrimPct(int pct) {
		if (pct < 0 || pct > 100) {
			throw new IllegalArgumentException("pct = " + pct);
		}

		spkrBacklogMaxTrimPct = pct;

		if (AudioDebug.BACKLOG.isEnabled())
			Debug.message("AudioEngine.setSpkrBacklogTrimPct: "
						+ "pct = " + pct);
	}

	public void setInputDevice(String device) {
		synchronized (audioSupportInputLock) {
			audioSupport.setInputDevice(device);
		}
	}

	public void setMikeBoost(int percent) {
		audioSupport.setMikeBoost(percent);
	}

	/**
	 * Sets the backend gain and recomputes the software gain with the same formula as
	 * controlChanged; processMikeInput then restarts AGC.
	 */
	public void setMikeGain(int percent) {
		int prevGain = -3;
		if (AudioDebug.GAIN.show())
			prevGain = audioSupport.getMikeGain();
		audioSupport.setMikeGain(percent);
		mikeExtraGain = (float) percent * (float) percent * 9.0f / 10000.0f + 1.0f;
		if (AudioDebug.GAIN.show()) {
			int curGain = audioSupport.getMikeGain();
			Debug.message(this, "setMikeGain", "req=" + percent + "%," + "gain=" + curGain + "%,"
						+ "prev=" + prevGain + "%," + "extra=" + mikeExtraGain);
		}
	}

	/**
	 * Rounds up to a multiple of 20 within [20, 240]: 45 gives (45 + 19) / 20 * 20 = 60, 5 gives
	 * 20, 300 gives 240. The input thread uses it from its next read.
	 */
	public void setMikeMillisPerPacket(int millisPerPacket) {
		if (millisPerPacket <= CODEC_FRAME_MILLIS) {
			mikeMillisPerPacket = MIN_MILLIS_PER_PACKET;
		}
		else if (millisPerPacket >= MAX_MILLIS_PER_PACKET) {
			mikeMillisPerPacket = MAX_MILLIS_PER_PACKET;
		}
		else {
			mikeMillisPerPacket = (millisPerPacket + CODEC_FRAME_MILLIS - 1) / CODEC_FRAME_MILLIS
						* CODEC_FRAME_MILLIS;
		}
	}

	/**
	 * Used the next time the mike opens; zero or negative means 8 kHz.
	 */
	public void setMikeSampRate(int sampRate) {
		preferredMikeSampRate = sampRate;
		Debug.message(this, "setMikeSampRate", "Preferred mike sampling rate set to "
					+ preferredMikeSampRate);
	}

	/**
	 * Runs on the input thread. Locks are taken in the order mikeLock, spkrLock,
	 * audioSupportOutputLock; op codes are sent after mikeLock is released so listener code does
	 * not run holding it.
	 */
	private void setMikeState() {
		byte events[];
		events = null;
		Debug.lockEnter(this, "setDeviceStates", "mikeLock", mikeLock);
		synchronized (mikeLock) {
			// A close request always produces the end op code, even if the mike was already
			// closed.
			if (mikeStateReq == MIKE_REQ_CLOSE) {
				if (mikeState == DEV_OPEN) {
					synchronized (audioSupportInputLock) {
						audioSupport.closeMike();
						mikeState = DEV_CLOSED;
					}
					events = MIKE_END;
				}
				else {
					events = MIKE_END;
				}
			}
			else if (mikeStateReq == MIKE_REQ_OPEN) {
				// Opening an already open mike leaves the device as is and sends end then begin,
				// so the listener can treat it as a new start.
				if (mikeState == DEV_OPEN) {
					events = MIKE_END_BEGIN;
				}
				else {
					// In half-duplex mode the speaker is flushed and closed before the mike opens;
					// write() drops new speaker data while the mike stays open.
					if (enforceHalfDuplex) {
						synchronized (spkrLock) {
							flushOutput();
							if (spkrState == DEV_OPEN) {
								synchronized (audioSupportOutputLock) {
									audioSupport.closeSpkr();
									spkrState = DEV_CLOSED;
								}
							}
						}
					}
					// On failure the user is told and the listener still gets an end op code.
					if (openMike(true)) {
						events = MIKE_BEGIN;
					}
					else {
						ModalDialog.showMessageDialogAsync(-1, owner,
									i18n.getString(StringsProperties.AUDIOENGINE_CANTCONNECTMIKEMSG),
									i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
									JOptionPane.ERROR_MESSAGE);
						events = MIKE_END;
					}
				}
			}
			// A request posted while this block ran waits for mikeLock and is handled on the next
			// loop.
			mikeStateReq = MIKE_REQ_NONE;
		}
		Debug.lockLeave(this, "setDeviceStates", "mikeLock", mikeLock);

		if (events != null) {
			for (int i = 0; i < events.length; i++) {
				fireOnInput(events[i]);
			}
		}
	}

	/**
	 * Muting while talking forces half-duplex even on full-duplex hardware.
	 */
	public void setMuteWhenTalking(boolean mute) {
		muteWhenTalking = mute;
		enforceHalfDuplex = mute || !supportsFullDuplex();
	}

	public void setOutputDevice(String device) {
		synchronized (audioSupportOutputLock) {
			audioSupport.setOutputDevice(device);
		}
	}

	/**
	 * The backend may still be null during construction; initialize() does not pass the owner on
	 * later.
	 */
	public void setOwner(Component who) {
		owner = who;
		if (audioSupport != null)
			audioSupport.setOwner(owner);
	}

	/**
	 * Used the next time the speaker opens; zero or negative means 8 kHz.
	 */
	public void setSpkrSampRate(int sampRate) {
		preferredSpkrSampRate = sampRate;
		Debug.message(this, "setSpkrSampRate", "Preferred spkr sampling rate set to "
					+ preferredSpkrSampRate);
	}

	/**
	 * Runs on the output thread: applies a pending suspend or resume, then opens a closed speaker
	 * when data is queued and half-duplex allows it.
	 */
	private void setSpkrState() {
		byte events[];
		boolean mayOpenSpkr;
		events = null;
		Debug.lockEnter(this, "setDeviceStates", "spkrLock", spkrLock);
		synchronized (spkrLock) {
			// Resume only moves a suspended speaker to closed; it reopens below once data is
			// waiting.
			if (spkrStateReq == SPKR_REQ_RESUME) {
				if (spkrState == DEV_SUSPENDED)
					spkrState = DEV_CLOSED;
			}
			else if (spkrStateReq == SPKR_REQ_SUSPEND) {

				/*
				 * If speaker is not playing we want to close it to reduce
				 * latency if mike becomes active in a half-duplex
				 * configuration.
				 */
				if (spkrState == DEV_OPEN) {
					synchronized (audioSupportOutputLock) {
						audioSupport.flushSpkr();
						audioSupport.closeSpkr();
					}
				}
				spkrState = DEV_SUSPENDED;
			}
			spkrStateReq = SPKR_REQ_NONE;
		}

		// Read without mikeLock; the speaker may open when the mike is closed or when full duplex
		// is allowed.
		mayOpenSpkr = (mikeState == DEV_CLOSED) || !enforceHalfDuplex;
		if (spkrState == DEV_CLOSED && mayOpenSpkr && !spkrQueuesEmpty()) {
			// Failures are logged only on the 10th consecutive attempt.
			if (openSpkr(startSpkrTryCnt == WARNING_TRY_CNT - 1)) {
				startSpkrTryCnt = 0;
			}
			else {
				// The count keeps rising after 10, so the dialog appears once per run of failures
				// and the count resets on the next successful open.
				startSpkrTryCnt++;
				if (startSpkrTryCnt == WARNING_TRY_CNT) {
					ModalDialog.showMessageDialogAsync(-1, owner,
								i18n.getString(StringsProperties.AUDIOENGINE_CANTCONNECTSPKRMSG),
								i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
								JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	public void setSpkrVolume(int percent) {
		int prevGain = -3;
		if (AudioDebug.GAIN.show())
			prevGain = audioSupport.getSpkrVolume();
		audioSupport.setSpkrVolume(percent);
		if (AudioDebug.GAIN.show()) {
			int curGain = audioSupport.getSpkrVolume();
			Debug.message(this, "setSpkrVolume", "req=" + percent + "%," + "gain=" + curGain
						+ "%," + "prev=" + prevGain);
		}
	}

	/**
	 * The finally block makes the debug lock tracking see the leave even on the early return.
	 */
	private boolean spkrQueuesEmpty() {

		for (int q = 0; q < spkrQueues.length; q++) {
			try {
				Debug.lockEnter(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
				synchronized (spkrQueues[q]) {
					if (!spkrQueues[q].isEmpty())
						return false;
				}
			}
			finally {
				Debug.lockLeave(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
			}
		}

		return true;
	}

	/**
	 * Only posts the request and wakes the input thread; if stopInput follows before the thread
	 * runs, the later request wins.
	 */
	public void startInput() {
		Debug.lockEnter(this, "startInput", "mikeLock", mikeLock);
		synchronized (mikeLock) {
			mikeStateReq = MIKE_REQ_OPEN;
			mikeLock.notify();
		}
		Debug.lockLeave(this, "startInput", "mikeLock", mikeLock);
	}

	public void stopInput() {
		Debug.lockEnter(this, "stopInput", "mikeLock", mikeLock);
		synchronized (mikeLock) {
			mikeStateReq = MIKE_REQ_CLOSE;
			mikeLock.notify();
		}
		Debug.lockLeave(this, "stopInput", "mikeLock", mikeLock);
	}

	public boolean supportsFullDuplex() {
		return audioSupport.supportsFullDuplex();
	}

	/**
	 * Only posts the request; the output thread flushes and closes an open speaker, then marks it
	 * suspended.
	 */
	public void suspendSpkr() {
		Debug.lockEnter(this, "suspendSpkr", "spkrLock", spkrLock);
		synchronized (spkrLock) {
			spkrStateReq = SPKR_REQ_SUSPEND;
			spkrLock.notify();
		}
		Debug.lockLeave(this, "suspendSpkr", "spkrLock", spkrLock);
	}

	/**
	 * Waits only when no request is pending, so a request posted after setMikeState but before
	 * this point is not missed.
	 */
	void waitForMikeWork() {

		/*
		 * If the mike is closed or in error, wait here until a
		 * state change is requested.
		 */
		Debug.lockEnter(this, "waitForMikeWork", "mikeLock", mikeLock);
		synchronized (mikeLock) {
			try {
				if (mikeStateReq == MIKE_REQ_NONE)
					mikeLock.wait();
			}
			catch (InterruptedException e) {
				// The interrupt flag is restored so the loop condition sees it and the thread
				// exits.
				Thread.currentThread().interrupt();
			}
		}
		Debug.lockLeave(this, "waitForMikeWork", "mikeLock", mikeLock);
	}

	/**
	 * Waits unconditionally until notified by write(), resumeSpkr() or suspendSpkr(), or
	 * interrupted; the interrupt flag is restored so the loop ends.
	 */
	void waitForSpkrWork() {

		/*
		 * If the speaker is suspended/closed/error, wait here until new
		 * data or a state change arrives.
		 */
		Debug.lockEnter(this, "waitForSpkrWork", "spkrLock", spkrLock);
		synchronized (spkrLock) {
			try {
				spkrLock.wait();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Debug.lockLeave(this, "waitForSpkrWork", "spkrLock", spkrLock);
	}

	/**
	 * Queues samples for a speaker channel; for channels below BEEP_CHN the caller's array may be
	 * overwritten by trimming and is queued without copying, so it must not be reused afterwards.
	 */
	public void write(int spkrChn, final short[] data) {

		/*
		 * Don't buffer any packets unless echoing data.
		 */
		if (!AttendeeService.isEchoingData())
			return;

		// Invalid channel or null data throws, but only once echoing is on; otherwise the call
		// returns early.
		if (spkrChn < 0 || spkrChn >= spkrQueues.length) {
			throw new IllegalArgumentException("spkrChn invalid: " + spkrChn);
		}
		if (data == null) {
			throw new IllegalArgumentException("data = null");
		}

		/*
		 * If half-duplex is in effect and the microphone is active, disregard.
		 */

		if (mikeState == DEV_OPEN && enforceHalfDuplex)
			return;

		// Samples are counted after the half-duplex drop, so dropped data never touches the queue
		// counters.
		int sampleCnt = data.length;

		/*
		 * If this is a session audio channel, check for a speaker backlog and
		 * trim if necessary.
		 */
		if (spkrChn < BEEP_CHN) {
			// Example: 1200 ms of backlog gives 3%, so trimSampRate = 97 * 8000 / 100 = 7760 and
			// 160 samples shrink to about 155, shortening playback by 3%.
			long backlog = getSpkrBacklogMillis(spkrChn);
			int trimPct = getSpkrBacklogTrimPct(backlog);

			if (trimPct > 0 && AudioDebug.BACKLOG.isEnabled())
				Debug.message("SpkrChn #" + spkrChn + ": backlog = " + backlog + " ms"
							+ ", trimming " + trimPct + "%");

			int trimSampRate = (100 - trimPct) * CODEC_SAMP_RATE / 100;
			sampleCnt = trimResampler[spkrChn].resampleWithoutFiltering(data, 0, sampleCnt,
						trimSampRate, data, 0);
		}

		/*
		 * Update the histogram only while the microphone is not open.
		 */
		if (AudioDebug.HISTOGRAM.show() && mikeState != DEV_OPEN && histoPanel != null) {
			histoPanel.update(data, 0, sampleCnt);
		}

		// queue the data without copying it
		SampleData sampleData = new SampleData(data, 0, sampleCnt);

		// The queue and its counter change together under the queue lock so feedSpkr and the
		// backlog getters see them in step.
		Debug.lockEnter(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);
		synchronized (spkrQueues[spkrChn]) {
			spkrQueues[spkrChn].addLast(sampleData);
			spkrQueuesAmt[spkrChn] += sampleCnt;
		}
		Debug.lockLeave(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);

		Debug.lockEnter(this, "write", "spkrLock", spkrLock);
		// Wakes the output thread if it is waiting for data.
		synchronized (spkrLock) {
			spkrLock.notify();
		}
		Debug.lockLeave(this, "write", "spkrLock", spkrLock);

		/*
		 * Warn the user if the speaker backlog has grown too large.
		 */
		int spkrBacklog = (int) (getSpkrBacklogMillis() * (long) CODEC_SAMP_RATE / 1000);
		// The backlog converted to samples, e.g. 61000 ms gives 488000, at or above the initial
		// 480000 limit. The flag keeps later writes from queuing another dialog until this one
		// finishes.
		if (spkrBacklog >= spkrQueueLim && showingBacklogWarning == false) {
			showingBacklogWarning = true;
			Debug.message(this, "write", "Spkr backed up " + (spkrBacklog / CODEC_SAMP_RATE)
						+ " secs");
			// The dialog times out after 15; accepting raises the limit by 60 seconds of samples,
			// and any other answer, or echoing having stopped, discards the backlog and resets the
			// limit.
			diagnosticThread.invokeLater(new Runnable() {
				public void run() {
					if (AttendeeService.isEchoingData()) {
						int selection = ModalDialog.showConfirmDialogTimeout(15, owner, i18n
									.getString(StringsProperties.AUDIOENGINE_BACKLOGMSG,
												new Object[] {
															new Integer(spkrBacklog
																		/ CODEC_SAMP_RATE),
															new Integer(spkrBacklog) }), i18n
									.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE, null);
						if (selection == JOptionPane.YES_OPTION) {
							spkrQueueLim += SPKR_QUEUE_LIM_INC;
						} else {
							flushOutput();
							spkrQueueLim = SPKR_QUEUE_LIM_INC;
							Debug.message("Spkr backlog discarded");
						}
					} else {
						flushOutput();
						spkrQueueLim = SPKR_QUEUE_LIM_INC;
						
					}
					showingBacklogWarning = false;
				}
			});
		}
	}

	/**
	 * Hands samples to the device and advances the estimated end of playback; if the device had
	 * run dry, the estimate restarts from now. Example: 882 samples at 44100 Hz add 20 ms.
	 */
	private void writeSpkrAndEstFinish(short[] data, int dataOff, int dataLen) {
		synchronized (audioSupportOutputLock) {
			audioSupport.writeSpkr(data, dataOff, dataLen);
		}
		long now = Platform.currentTimeMillis();
		if (spkrDoneTime < now)
			spkrDoneTime = now;
		spkrDoneTime += (long) (int) (1000L * dataLen / spkrSampRate);
	}

	/**
	 * Dispatched whenever the volume, gain or boost level settings change.
	 * 
	 * <p>
	 * The <strong>source</strong> of this event is an Integer with one of the following values: <dl>
	 * <dt>{@link #MIKE_BOOST}</dt><dd>audio engine's microphone boost level changed</dd>
	 * <dt>{@link #MIKE_GAIN}</dt><dd>audio engine's microphone gain level changed</dd>
	 * <dt>{@link #SPKR_VOLUME}</dt><dd>audio engine's speaker volume level changed</dd> </dl>
	 * </p>
	 * 
	 * @see AudioEngine#addChangeListener
	 * @see AudioEngine#removeChangeListener
	 */
	public static class ChangeEvent extends EventObject {

		public static final int MIKE_BOOST = 0;

		public static final int MIKE_GAIN = 1;

		public static final int SPKR_VOLUME = 2;

		/**
		 * The control index is boxed as the event source, where listeners read it back.
		 */
		public ChangeEvent(int id) {
			super(new Integer(id));
		}
	}

	/**
	 * Implemented by code that must react to gain, boost or volume changes announced through
	 * controlChanged.
	 */
	public interface ChangeListener extends EventListener {

		public abstract void stateChanged(ChangeEvent e);
	}

	/**
	 * Keeps count of number of samples in buffer and current offset into it.
	 */
	private static class SampleData {
		public short[] dataBuf;
		/**
		 * dataOff and dataLen are advanced in place by feedSpkr as the buffer is consumed; the
		 * entry is removed once dataLen is used up.
		 */
		public int dataOff;
		public int dataLen;

		public SampleData(short[] dataBuf, int dataOff, int dataLen) {
			this.dataBuf = dataBuf;
			this.dataOff = dataOff;
			this.dataLen = dataLen;
		}
	}

}
