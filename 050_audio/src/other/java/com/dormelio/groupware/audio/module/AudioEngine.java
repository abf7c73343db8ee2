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

public class AudioEngine
	implements Runnable
{
    private static final String BROWSER_SUPPORT = "com.dormelio.groupware.audio.module.browser.BrowserAudioSupport";
    private static final String WIN_SUPPORT = "com.dormelio.groupware.audio.module.windows.WinAudioSupport";
    private static final String MAC_SUPPORT = "com.dormelio.groupware.audio.module.macos.MacAudioSupport";
    private static final String OSX_SUPPORT = "com.dormelio.groupware.audio.module.macosx.MacOSXAudioSupport";
    private static final String JAVA_SUPPORT = "com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";

	private static final int AUDIO_MAX_SAMP_RATE = 48000;
	private static final int CODEC_SAMP_RATE = 8000;

	/**
	 * Only DEV_CLOSED lets setDeviceStates open a device, so DEV_ERROR and DEV_SUSPENDED keep it
	 * shut until something sets it back to closed.
	 */
	private static final int DEV_CLOSED = 0;
	private static final int DEV_ERROR = -1;
	private static final int DEV_OPEN = 1;
	private static final int DEV_SUSPENDED = 2;

	private static final float MIKE_AGC_MAX_GAIN = 1.2f;
	private static final int MIKE_AGC_MAX_SECS = 10;
	private static final float MIKE_AGC_MIN_GAIN = 0.8f;
	private static final int MIKE_AGC_MIN_SECS = 1;
	private static final float MIKE_EXTRA_GAIN_LIM = 10.0f;

	private static final int MIKE_REQ_CLOSE = 1;
	private static final int MIKE_REQ_NONE = 0;
	private static final int MIKE_REQ_OPEN = 2;
	private static final int MIKE_SAMP_MILLIS = 240;

	private static final int SPKR_QUEUE_WARN_SECS = 60;
	private static final int SPKR_REQ_NONE = 0;
	private static final int SPKR_REQ_RESUME = 1;
	private static final int SPKR_REQ_SUSPEND = 2;

	private static final int WARNING_TRY_CNT = 10;

	// channel mapping
	private static final int BEEP_CHN = 34;
	/**
	 * 240 ms at 8000 Hz is 1920 samples; mixing, codec and mike blocks all use this size.
	 */
	private static final int CODEC_SAMP_CNT =
		(MIKE_SAMP_MILLIS * CODEC_SAMP_RATE) / 1000;
	/**
	 * Channels below BEEP_CHN are trimmed under backlog in write(); BEEP_CHN and CUST_SOUND_CHN
	 * never are. SPKR_CHN_CNT must stay above both.
	 */
	private static final int CUST_SOUND_CHN = 35;
	private static final int SPKR_CHN_CNT = 36;
	/**
	 * 60 s × 8000 Hz = 480000 samples; both the first backlog warning threshold and the step it
	 * grows by.
	 */
	private static final int SPKR_QUEUE_LIM_INC = SPKR_QUEUE_WARN_SECS *
		CODEC_SAMP_RATE;

	private static final byte[] MIKE_BEGIN = { 4 };

	private static final byte[] MIKE_END = { 5 };

	private static final byte[] MIKE_END_BEGIN =
		{ 5, 4 };

	private static Object audioLock = new Object();
	private static Object changeListenerLock = new Object();
	private static ArrayList changeListenerVec = new ArrayList();
	private static AudioEngine theEngine = null;
	private static boolean theEngineInit = false;

	private AudioSupport audioSupport = null;
	private short[] beepSamps = null;
	private short[] codecSampBuf = new short[CODEC_SAMP_CNT];
	private boolean enforceHalfDuplex = false;
	private I18n i18n = new I18n(this);
	private Object ioLock = new Object();
	private Thread ioThread = null;
	private float mikeAGCAvgAmp = 0f;
	private float mikeAGCPrevExtra = 0f;
	private int mikeAGCSampCnt = 0;
	private float mikeExtraGain = 1.0f;
	private volatile int mikeState = DEV_CLOSED;
	private InputListener mikeListener = null;
	private Object mikeListenerLock = new Object();
	private Resampler mikeResampler = new Resampler(CODEC_SAMP_RATE, 0);
	private int mikeSampRate = CODEC_SAMP_RATE;
	private int mikeStateReq = MIKE_REQ_NONE;
	private short[] mixedBuf = new short[CODEC_SAMP_CNT];
	private int[] mixingBuf = new int[CODEC_SAMP_CNT];
	private boolean muteWhenTalking = false;
	private Component owner = null;
	private int preferredMikeSampRate = 0;
	private int preferredSpkrSampRate = 0;
	private SerializerThread serializer =
		new SerializerThread("Audio Serializer Thread");
	private volatile boolean showingBacklogWarning = false;
	private volatile long spkrDoneTime = 0;
	private int spkrQueueLim = SPKR_QUEUE_LIM_INC;
	private LinkedList[] spkrQueues = new LinkedList[SPKR_CHN_CNT];
	private volatile int[] spkrQueuesAmt = new int[SPKR_CHN_CNT];
	private Resampler spkrResampler = new Resampler(CODEC_SAMP_RATE, 0);
	/**
	 * Holds one 240 ms block at up to AUDIO_MAX_SAMP_RATE: 1920 × 6 = 11520 samples.
	 */
	private short[] spkrResamplerBuf = new short[CODEC_SAMP_CNT * 6];
	private int spkrSampRate = CODEC_SAMP_RATE;
	private volatile int spkrState = DEV_CLOSED;
	private int spkrStateReq = SPKR_REQ_NONE;
	private boolean spkrWritePending = false;
	private int startSpkrTryCnt = 0;
	private Resampler[] trimResampler = new Resampler[SPKR_CHN_CNT];

	// histogram debug data
	private HistogramPanel histoPanel = null;
	private JFrame histoFrame = null;
	private final int[] histogramData = new int[16];

	/**
	 * Creates the audio engine using the first audio support that loads.
	 */
	private AudioEngine()
	{
		// When data is captured but not echoed, only browser support is tried and the constructor
		// returns early, with no beep hook or histogram listener. Otherwise the order is Windows,
		// then Mac OS X, then Java Sound; if none loads, construction fails.
		if(audioSupport == null && AttendeeService.isCapturingData() &&
			!AttendeeService.isEchoingData())
		{
			audioSupport = loadAudioSupport(BROWSER_SUPPORT,
				i18n.getString("AudioEngine.browserSupport"));
			return;
		}
		if(audioSupport == null && Platform.getPlatform() == 1)
		{
			audioSupport = loadAudioSupport(WIN_SUPPORT,
				i18n.getString("AudioEngine.winSupport"));
		}
		if(audioSupport == null && Platform.getOS() == 202)
		{
			audioSupport = loadAudioSupport(OSX_SUPPORT,
				i18n.getString("AudioEngine.macOSXSupport"));
		}
		if(audioSupport == null)
		{
			audioSupport = loadAudioSupport(JAVA_SUPPORT,
				i18n.getString("AudioEngine.javaSupport"));
		}
		if(audioSupport == null)
		{
			throw new IllegalStateException(
				i18n.getString("AudioEngine.noAudioSupport"));
		}

		// register to play sound beeps
		Alert.getInstance().addBeepHook(new Runnable()
		{
			public void run()
			{
				AudioEngine.beep();
			}
		});

		// monitor audio histogram debugging state
		AudioDebug.HISTOGRAM.addPropertyChangeListener(
			new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent ev)
			{
				if(AudioDebug.HISTOGRAM.show())
				{
					// The frame is built on first show and kept after dispose, so later toggles
					// reuse it.
					if(histoFrame == null)
					{
						histoPanel = new HistogramPanel(
							histogramData.length * 2);
						histoFrame = new CFrame("Audio Histogram");
						histoFrame.getContentPane().add(histoPanel);
						histoFrame.setSize(new Dimension(288, 256));
					}
					histoFrame.show();
				}
				else if(histoFrame != null)
				{
					histoFrame.dispose();
				}
			}
		});
	}

	/**
	 * Registers an audio driver change event listener.
	 *
	 * @param	listener	the listener
	 */
	public void addChangeListener(ChangeListener listener)
	{
		Debug.lockEnter(this, "addChangeListener", "changeListenerLock",
			changeListenerLock);
		synchronized(changeListenerLock)
		{
			// Copy-on-write: a duplicate add is ignored, and an iteration already running keeps
			// the old list.
			if(!changeListenerVec.contains(listener))
			{
				ArrayList newList = (ArrayList) changeListenerVec.clone();
				newList.add(listener);
				changeListenerVec = newList;
			}
		}
		Debug.lockLeave(this, "addChangeListener", "changeListenerLock",
			changeListenerLock);
	}

	/**
	 * Adds a listener to receive microphone events.
	 *
	 * @param	l	the listener to add
	 */
	public void addInputListener(InputListener l)
		throws TooManyListenersException
	{
		Debug.lockEnter(this, "addInputListener", "mikeListenerLock",
			mikeListenerLock);
		synchronized(mikeListenerLock)
		{
			// Only one input listener at a time; a second add throws until the current one is
			// removed.
			if(mikeListener != null)
			{
				Debug.error(this, "addInputListener", "Too many input listeners.");
				throw new TooManyListenersException("Too many Input listeners.");
			}
			mikeListener = l;
		}
		Debug.lockLeave(this, "addInputListener", "mikeListenerLock",
			mikeListenerLock);
	}

	/**
	 * Plays an audio "beep".
	 */
	public static void beep()
	{
		// Falls back to the system beep before the engine exists or if it could not be created.
		if(theEngine == null)
		{
			Toolkit.getDefaultToolkit().beep();
		}
		else
		{
			theEngine.playBeep();
		}
	}

	/**
	 * Closes the audio engine.
	 */
	public void close()
	{
		// Waits up to 2 seconds, polling every 50 ms, for the I/O thread to finish; returns even
		// if it is still running. Needs initialize() to have run.
		ioThread.interrupt();
		long abortWaitTime = Platform.currentTimeMillis() + 2000;
		while (ioThread.isAlive() && Platform.currentTimeMillis() < abortWaitTime)
		{
			try
			{
				Thread.sleep(50L);
			}
			catch (Throwable tExcep)
			{
			}
		}
	}

	/**
	 * Informs the engine that a driver control has been changed.
	 */
	public static void controlChanged(int ctrlIdx)
	{
		if(ctrlIdx == ChangeEvent.MIKE_GAIN)
		{
			try
			{
				int percent = theEngine.audioSupport.getMikeGain();
				// Extra gain grows with the square of the percentage: 0% gives 1.0, 50% gives
				// 3.25, 100% gives 10.0. If this fails, the gain is left unchanged and listeners
				// are still notified.
				theEngine.mikeExtraGain = (percent * percent * 9f / 10000f) +
					1f;
			}
			catch(Throwable t)
			{}
		}
		ChangeEvent event = new ChangeEvent(ctrlIdx);
		// The list is read once and iterated without the lock; add and remove swap in a new list,
		// so this pass keeps the list it started with.
		for(Iterator i = changeListenerVec.iterator(); i.hasNext(); )
		{
			ChangeListener cl = (ChangeListener)i.next();
			try
			{
				cl.stateChanged(event);
			}
			catch(Throwable t)
			{
				Debug.exception(AudioEngine.class, "controlChanged", t, true);
			}
		}
	}

	/**
	 * Adds any queued speaker data into the speaker output stream.
	 *
	 * @return	<code>true</code> if speaker data was written,
	 *			<code>false</code> otherwise
	 */
	private boolean feedSpkr()
	{
		// With output suppressed nothing is fed, so queued audio stays and the backlog keeps
		// growing.
		if(AudioDebug.SUPPRESS_SPKR_OUTPUT.isEnabled())
		{
			return false;
		}
		int firstQ = -1;
		int lastQ = -1;
		for(int q = 0; q < spkrQueues.length; q++)
		{
			Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
			synchronized(spkrQueues[q])
			{
				if(!spkrQueues[q].isEmpty())
				{
					if(firstQ < 0)
					{
						firstQ = q;
					}
					lastQ = q;
				}
			}
			Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
		}
		// A single busy channel goes straight through mixedBuf and the int mix buffer is unused.
		// Empty channels between firstQ and lastQ add silence.
		if(firstQ < 0)
		{
			return false;
		}
		else if(firstQ != lastQ)
		{
			// clear mix buffer
			for(int i = 0; i < mixingBuf.length; i++)
			{
				mixingBuf[i] = 0;
			}
		}
		for(int q = firstQ; q <= lastQ; q++)
		{
			// see if any data is queued for this channel
			int sampleCnt = 0;
			Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
			synchronized(spkrQueues[q])
			{
				while(sampleCnt < CODEC_SAMP_CNT &&
					spkrQueues[q].size() > 0)
				{
					int needed = CODEC_SAMP_CNT - sampleCnt;
					SampleData sampleData =
						(SampleData)spkrQueues[q].getFirst();
					// A block larger than what is still needed is used in part. Its offset and
					// length advance and it stays at the head for the next call, keeping
					// spkrQueuesAmt equal to the samples left.
					if(needed < sampleData.dataLen)
					{
						System.arraycopy(sampleData.dataBuf,
							sampleData.dataOff, mixedBuf, sampleCnt, needed);
						sampleData.dataOff += needed;
						sampleData.dataLen -= needed;
						sampleCnt += needed;
						// decrement by the amount written
						spkrQueuesAmt[q] -= needed;
					}
					else
					{
						System.arraycopy(sampleData.dataBuf,
							sampleData.dataOff, mixedBuf, sampleCnt,
							sampleData.dataLen);
						sampleCnt += sampleData.dataLen;
						spkrQueues[q].removeFirst();
						spkrQueuesAmt[q] -= sampleData.dataLen;
					}
				}
			}
			Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
			// fill the remainder of the mixed buffer with zeros
			while(sampleCnt < CODEC_SAMP_CNT)
			{
				mixedBuf[sampleCnt++] = 0;
			}

			// if there is more than one channel mix them together
			if(firstQ != lastQ)
			{
				for(int i = 0; i < mixingBuf.length; i++)
				{
					mixingBuf[i] += (int)mixedBuf[i];
				}
			}
		}
		if(firstQ != lastQ)
		{
			// clip mixingBuf values exceeding 16 bit signed range
			for(int i = 0; i < mixingBuf.length; i++)
			{
				int sample = mixingBuf[i];
				// Clamps the sum to 16 bits without branches. Below Short.MIN_VALUE, clipper is
				// positive and is added whole, landing exactly on the minimum; otherwise the mask
				// is zero. The next pair does the same at the top, e.g. 40000 gives clipper -7233
				// and a result of 32767. An int sum of 36 full-scale channels cannot overflow.
				int clipper = Short.MIN_VALUE - sample;
				sample += (clipper & ~(clipper >> 31));
				clipper = Short.MAX_VALUE - sample;
				sample += (clipper & (clipper >> 31));
				mixedBuf[i] = (short)sample;
			}
		}
		short[] spkrData;
		int spkrDataCnt;
		// At 8000 Hz the block is written as is; otherwise it is resampled, e.g. 1920 samples
		// become 11520 at 48000 Hz.
		if(spkrSampRate == CODEC_SAMP_RATE)
		{
			spkrData = mixedBuf;
			spkrDataCnt = CODEC_SAMP_CNT;
		}
		else
		{
			spkrData = spkrResamplerBuf;
			spkrDataCnt = spkrResampler.resample(mixedBuf, 0, CODEC_SAMP_CNT,
				spkrSampRate, spkrResamplerBuf, 0);
		}
		try
		{
			writeSpkrAndEstFinish(spkrData, 0, spkrDataCnt);
		}
		catch(final Throwable t)
		{
			// disable the speaker device
			audioSupport.closeSpkr();
			// DEV_ERROR keeps setDeviceStates from reopening the speaker until the operator
			// dismisses the dialog, which sets it back to DEV_CLOSED.
			spkrState = DEV_ERROR;

			// notify the operator that the speaker is in error
			Debug.message(this, "feedSpkr",
				"Writing to speaker: " + t);
			serializer.invokeLater(new Runnable()
			{
				public void run()
				{
					ModalDialog.showMessageDialog(owner,
						i18n.getString("AudioEngine.cantWriteSpkrMsg",
						t.toString()),
						i18n.getString("AudioSystem.errorTitle"),
						0);
					spkrState = DEV_CLOSED;
				}
			});

			return false;
		}
		return true;
	}

	/**
	 * Notifies current audio engine listener of an input event.  This used
	 * for general input events (mike begin/end).
	 *
	 * @param	op		the operation code
	 */
	private void fireOnInput(byte op)
	{
		InputListener localListener = mikeListener;
		if(localListener == null)
		{
			Debug.error(this, "fireOnInput", "No microphone input listener.");
		}
		else
		{
			try
			{
				localListener.onInput(new InputEvent(this, op, null));
			}
			catch(Throwable t)
			{
				Debug.exception(this, "fireOnInput", t, true);
			}
		}
	}

	/**
	 * Notifies current audio engine listener of sample data.
	 *
	 * @param	buffer	the sample data
	 */
	private void fireOnInput(short[] buffer)
	{
		InputListener localListener = mikeListener;
		if(localListener == null)
		{
			Debug.error(this, "fireOnInput", "No microphone input listener.");
		}
		else
		{
			try
			{
				localListener.onInput(new InputEvent(this, (byte) 3,
					buffer));
			}
			catch(Throwable t)
			{
				Debug.exception(this, "fireOnInput", t, true);
			}
		}
	}

	/**
	 * Discards any queued output data.
	 */
	public void flushOutput()
	{
		for(int q = 0; q < spkrQueues.length; q++)
		{
			Debug.lockEnter(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
			synchronized(spkrQueues[q])
			{
				spkrQueues[q].clear();
				spkrQueuesAmt[q] = 0;
			}
			Debug.lockLeave(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
		}
		if(spkrState == DEV_OPEN)
		{
			audioSupport.flushSpkr();
		}
	}

	/**
	 * Returns the currently selected input device id, or an empty string if
	 * input device selection is not supported.
	 *
	 * @return	the selected input device id
	 */
	public String getInputDevice()
	{
		return audioSupport.getInputDevice();
	}

	/**
	 * Creates a panel for selecting the microphone input device.
	 *
	 * @param	okBtn		the panels default button to be set
	 * @return	the microphone device selection panel, or
	 *			<code>null</code> if microphone selection is not supported
	 */
	public JComponent getInputDeviceSelectionPanel(JButton okBtn)
	{
		return audioSupport.getInputDeviceSelectionPanel(okBtn);
	}

	/**
	 * Returns the single instance of the audio engine.
	 */
	public static AudioEngine getInstance(Component owner)
	{
		Debug.lockEnter(null, "getInstance", "audioLock", audioLock);
		synchronized(audioLock)
		{
			// Creation is tried only once; after a failure the engine stays null and every caller
			// gets null.
			if(!theEngineInit)
			{
				try
				{
					theEngine = new AudioEngine();
					theEngine.setOwner(owner);
					theEngine.initialize();
				}
				catch(Throwable t)
				{
					Debug.message(AudioEngine.class, "getInstance",
						"Cannot create the AudioEngine object: " + t);
					if(AudioDebug.GENERAL.show())
					{
						Debug.message(AudioEngine.class, "getInstance",
							Debug.getStackTrace(t));
					}
					theEngine = null;
				}

				theEngineInit = true;
			}
		}
		Debug.lockLeave(null, "getInstance", "audioLock", audioLock);
		return theEngine;
	}

	/**
	 * Returns the mike boost status.
	 */
	public int getMikeBoost()
	{
		return audioSupport.getMikeBoost();
	}

	/**
	 * Returns the current microphone gain percentage.
	 *
	 * @return	the microphone gain percentage [0..100]
	 */
	public int getMikeGain()
	{
		return audioSupport.getMikeGain();
	}

	/**
	 * Returns the currently selected output device id, or an empty string if
	 * output device selection is not supported.
	 *
	 * @return	the selected output device id
	 */
	public String getOutputDevice()
	{
		return audioSupport.getOutputDevice();
	}

	/**
	 * Creates a panel for selecting the speaker output device.
	 *
	 * @param	okBtn		the panels default button to be set
	 * @return	the speaker device selection panel, or
	 *			<code>null</code> if speaker selection is not supported
	 */
	public JComponent getOutputDeviceSelectionPanel(JButton okBtn)
	{
		return audioSupport.getOutputDeviceSelectionPanel(okBtn);
	}

	/**
	 * Returns the parent component that will own any visual objects created.
	 */
	public Component getOwner()
	{
		return owner;
	}

	/**
	 * Returns the number of milliseconds of backlog currently in the speaker
	 * queue.
	 */
	public int getSpkrBacklogMillis()
	{
		int maxQueuedAmt = 0;
		for(int i = 0; i < spkrQueuesAmt.length; i++)
		{
			int queuedAmt = spkrQueuesAmt[i];
			if(maxQueuedAmt < queuedAmt)
			{
				maxQueuedAmt = queuedAmt;
			}
		}
		// The longest channel queue sets the backlog, since channels are mixed side by side: 16000
		// queued samples is 2000 ms, plus whatever the device still has buffered.
		long backlog = (1000L * maxQueuedAmt) / CODEC_SAMP_RATE;
		long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
		if(spkrBuffered > 0)
		{
			backlog += spkrBuffered;
		}
		return (int)backlog;
	}

	/**
	 * Returns the number of milliseconds of backlog currently in the speaker
	 * queue.
	 *
	 * @param	spkrChn			the speaker channel number
	 * @return	the amount of backlog in milliseconds
	 */
	public int getSpkrBacklogMillis(int spkrChn)
	{
		if(spkrChn >= 0 && spkrChn < spkrQueuesAmt.length)
		{
			long backlog = (1000L * spkrQueuesAmt[spkrChn]) / CODEC_SAMP_RATE;
			long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
			if(spkrBuffered > 0)
			{
				backlog += spkrBuffered;
			}
			return (int)backlog;
		}
		else
		{
			throw new IllegalArgumentException("Invalid spkrChn: " + spkrChn);
		}
	}

	/**
	 * Returns the percentage of audio to be trimmed from the specified
	 * number of milliseconds of speaker output backlog.
	 *
	 * @param	backlogMillis	the backlog time milliseconds
	 * @return	the trim percentage
	 */
	public static int getSpkrBacklogTrimPct(long backlogMillis)
	{
		int trimPct = 0;
		// Thresholds are exclusive: 500 ms gives 0%, 501 gives 1%, 1200 gives 2%, and anything
		// over 3000 is capped at 10%.
		if(backlogMillis > 500)
		{
			if(backlogMillis > 3000)
			{
				trimPct = 10;
			}
			else if(backlogMillis > 2500)
			{
				trimPct = 8;
			}
			else if(backlogMillis > 2000)
			{
				trimPct = 6;
			}
			else if(backlogMillis > 1500)
			{
				trimPct = 4;
			}
			else if(backlogMillis > 1000)
			{
				trimPct = 2;
			}
			else
			{
				trimPct = 1;
			}
		}
		return trimPct;
	}

	/**
	 * Returns the current speaker volume percentage.
	 *
	 * @return	the speaker volume percentage [0..100]
	 */
	public int getSpkrVolume()
	{
		return audioSupport.getSpkrVolume();
	}

	/**
	 * Initializes the audio engine.
	 */
	private void initialize()
	{
		// The support layer is initialized and the queues built before the I/O thread starts, so
		// the thread never sees a null queue.
		audioSupport.initialize();
		enforceHalfDuplex = !supportsFullDuplex();
		for(int i = 0; i < spkrQueues.length; i++)
		{
			spkrQueues[i] = new LinkedList();
			spkrQueuesAmt[i] = 0;
			trimResampler[i] = new Resampler(CODEC_SAMP_RATE, 0);
		}
		ioThread = new CThread(this, "AudioEngine");
		ioThread.setDaemon(true);
		ioThread.start();
	}

	/**
	 * Returns whether or not input device selection is supported.
	 *
	 * @return	<code>true</code> if selection is supported,
	 *			<code>false</code> otherwise
	 */
	public boolean isInputDeviceSelectionSupported()
	{
		return audioSupport.isInputDeviceSelectionSupported();
	}

	/**
	 * Returns whether or not output device selection is supported.
	 *
	 * @return	<code>true</code> if selection is supported,
	 *			<code>false</code> otherwise
	 */
	public boolean isOutputDeviceSelectionSupported()
	{
		return audioSupport.isOutputDeviceSelectionSupported();
	}

	/**
	 * Loads and instantiates the named AudioSupport class.
	 *
	 * @return	the audio support object, or <code>null</code> if it
	 *			could not be loaded
	 */
	private AudioSupport loadAudioSupport(String cls, String desc)
	{
		try
		{
			Class supportClass = Class.forName(cls);
			AudioSupport support = (AudioSupport)supportClass.newInstance();
			if(AudioDebug.GENERAL.show())
			{
				Debug.message(this, "loadAudioSupport", "Loaded " + desc +
					": " + cls);
			}
			return support;
		}
		catch(Throwable t)
		{
			Debug.message(this, "loadAudioSupport",
				i18n.getString("AudioEngine.cantLoad", desc, t.toString()));
			return null;
		}
	}

	/**
	 * Returns whether or not speaker output is muted while the
	 * microphone is open.
	 *
	 * @return	<code>true</code> if speaker output is muted while talking,
	 *			<code>false</code> otherwise
	 */
	public boolean muteWhenTalking()
	{
		return muteWhenTalking;
	}

	/**
	 * Opens the microphone device.  This is called by the I/O thread only!
	 *
	 * @param	logFailure	log failures
	 * @return	<code>true</code> if the device was open without error,
	 *			<code>false</code> otherwise
	 */
	private boolean openMike(boolean logFailure)
	{
		int desiredSampRate = preferredMikeSampRate > 0 ?
			preferredMikeSampRate : CODEC_SAMP_RATE; 
		try
		{
			mikeSampRate = audioSupport.openMike(desiredSampRate);
			mikeState = DEV_OPEN;

			if(AudioDebug.LOG_SAMPLE_RATE.isEnabled())
			{
				Debug.message(this, "openMike", "asked for " +
					desiredSampRate + " Hz, got " + mikeSampRate + " Hz");
			}

			mikeResampler.reset(mikeSampRate, mikeSampRate / 1000);

			return true;
		}
		catch(Throwable t)
		{
			mikeState = DEV_CLOSED;
			if(logFailure)
			{
				Debug.message(this, "openMike", "open at " + desiredSampRate +
					" Hz failed: " + t);
			}
			return false;
		}
	}

	/**
	 * Opens the speaker device.  This is called by the I/O thread only!
	 *
	 * @param	logFailure	log failures
	 * @return	<code>true</code> if the device was open without error,
	 *			<code>false</code> otherwise
	 */
	private boolean openSpkr(boolean logFailure)
	{
		int desiredSampRate = preferredSpkrSampRate > 0 ?
			preferredSpkrSampRate : CODEC_SAMP_RATE; 
		try
		{
			spkrSampRate = audioSupport.openSpkr(desiredSampRate);
			spkrState = DEV_OPEN;

			if(AudioDebug.LOG_SAMPLE_RATE.isEnabled())
			{
				Debug.message(this, "openSpkr", "asked for " +
					desiredSampRate + " Hz, got " + spkrSampRate + " Hz");
			}

			spkrResampler.reset(CODEC_SAMP_RATE, 20);

			return true;
		}
		catch(Throwable t)
		{
			spkrState = DEV_CLOSED;
			if(logFailure)
			{
				Debug.message(this, "openSpkr", "open at " + desiredSampRate +
					" Hz failed: " + t);
			}
			return false;
		}
	}

	/**
	 * Plays an audio "beep".
	 */
	public void playBeep()
	{
		// lazy initialize the beep sample data
		if(beepSamps == null)
		{
			byte[] beepBytes = null;
			try
			{
				Resource beepRes = new Resource(this, "beep.aud");
				beepBytes = beepRes.load();
			}
			catch(Throwable t)
			{
				Debug.exception(this, "playBeep", t, false);
			}

			// either create the sample data from the beep resource or fallback
			// on a generated sine tone.
			final int BeepAmp = 6553;	// approx 20% max amplitude
			final int BeepFreq = 784;	// tone frequency in Hz
			// A missing resource, or one shorter than 2000 samples (250 ms), falls back to a
			// 6000-sample (750 ms) sine at 784 Hz.
			if(beepBytes == null || beepBytes.length / 2 < CODEC_SAMP_RATE / 4)
			{
				beepSamps = new short[6000];
				for(int i = 0; i < beepSamps.length; i++)
				{
					beepSamps[i] = (short)(BeepAmp *
						Math.sin(2.0 * Math.PI * ((double)i /
						(double)CODEC_SAMP_RATE) * (double)BeepFreq));
				}
			}
			else
			{
				beepSamps = new short[beepBytes.length / 2];
				for(int i = 0; i < beepSamps.length; i++)
				{
					// The resource holds signed 16-bit little-endian samples: the low byte is
					// taken unsigned and the signed high byte times 256, e.g. 0x34, 0x12 gives
					// 0x1234.
					beepSamps[i] = (short)((beepBytes[2 * i] & 0xFF) +
						(beepBytes[2 * i + 1] * 256));
				}
			}
		}

		// write the beep channel if it is empty
		if(spkrQueuesAmt[BEEP_CHN] <= 0)
		{
			// Queued only when the beep channel is empty, so rapid beeps do not pile up. The same
			// beepSamps array is queued each time and is never trimmed.
			write(BEEP_CHN, beepSamps);
		}
	}

	/** Writes the specified audio record to the custom sound channel. */
	public void playCustomSound(short[] samples)
	{
		write(CUST_SOUND_CHN, samples);
	}

	/**
	 * Processes recorded microphone data and delivers it to the current
	 * audio engine listener.  This is called by the I/O thread only!
	 *
	 * @param	mikeSampBuf	the buffer containing recorded sample data
	 * @param	mikeSampCnt	the count of samples recorded
	 * @param	mikeSampRate	the sample rate of the recorded sample data
	 */
	private void processMikeInput(short[] mikeSampBuf, int mikeSampCnt,
		int mikeSampRate)
	{
		// resample the sample data to device accepted sample rate
		int CODEC_SAMP_CNT = mikeResampler.resample(mikeSampBuf, 0, mikeSampCnt,
			CODEC_SAMP_RATE, codecSampBuf, 0);
		// The local CODEC_SAMP_CNT above shadows the class constant; from here on it is the count
		// the resampler produced, not the fixed 1920.
		if(CODEC_SAMP_CNT != codecSampBuf.length)
		{
			Debug.error(this, "processMikeInput",
				"CODEC_SAMP_CNT (" + CODEC_SAMP_CNT +
				") != codecSampBuf.length (" +
				codecSampBuf.length + ")");
		}

		// if mike extra gain has changed
		if(mikeExtraGain != mikeAGCPrevExtra)
		{
			// defer any averaging until gain stabilizes
			mikeAGCSampCnt = 0;
			mikeAGCAvgAmp = 0f;
			mikeAGCPrevExtra = mikeExtraGain;
		}

		// compute average of codec-sampled data
		int avgAmp = 0;
		if(CODEC_SAMP_CNT > 0)
		{
			int totalAmp = 0;
			for(int i = 0; i < CODEC_SAMP_CNT; i++)
			{
				// Worst case 1920 × 32768, about 63 million, fits an int.
				totalAmp += codecSampBuf[i] < 0 ? -codecSampBuf[i] : codecSampBuf[i];
			}
			avgAmp = totalAmp / CODEC_SAMP_CNT;
		}

		// update audio histogram if enabled
		if(AudioDebug.HISTOGRAM.show() && histoPanel != null)
		{
			histoPanel.update(codecSampBuf);
		}

		if(AudioDebug.STATS.show())
		{
			// compute report stats for raw and resampled blocks
			long sumSqr = 0;
			int rawSum = 0;
			int maxAmp = 0;
			for(int ix = 0; ix < mikeSampCnt; ix++)
			{
				int val = mikeSampBuf[ix] < 0 ? -mikeSampBuf[ix] : mikeSampBuf[ix];
				rawSum += val;
				sumSqr += val * val;
				if(maxAmp < val) maxAmp = val;
			}
			int rawAvg = rawSum / mikeSampCnt;
			int rms = (int)(Math.sqrt(sumSqr / mikeSampCnt) + 0.5);
			Debug.message(this, "processMikeInput",
				"Mike Data (original)  " +
				"Peak=" + maxAmp + " RMS=" + rms + " Avg=" + rawAvg);
			if(mikeSampCnt != CODEC_SAMP_CNT)
			{
				sumSqr = 0;
				maxAmp = 0;
				for(int ix = 0; ix < CODEC_SAMP_CNT; ix++)
				{
					int val = codecSampBuf[ix] < 0 ? -codecSampBuf[ix] : codecSampBuf[ix];
					sumSqr += val * val;
					if(maxAmp < val) maxAmp = val;
				}
				rms = (int)(Math.sqrt(sumSqr / CODEC_SAMP_CNT)+ 0.5);
				Debug.message(this, "processMikeInput",
					"Mike Data (resampled) " +
					"Peak=" + maxAmp + " RMS=" + rms + " Avg=" + avgAmp);
			}
		}

		// compute mike auto-gain-control gain
		float mikeAGCGain = 1.0f;
		// AGC engages only after at least one second (8000 samples) of history at the current
		// extra gain, and a silent block is skipped so the division is safe. The gain pulls the
		// block toward the long-term average within 0.8..1.2: history 1000 and block 1250 give
		// 0.8, while block 500 would give 2.0 and is held at 1.2.
		if(avgAmp != 0 && mikeAGCSampCnt / CODEC_SAMP_RATE >= MIKE_AGC_MIN_SECS)
		{
			mikeAGCGain = mikeAGCAvgAmp / avgAmp;
			if(mikeAGCGain < MIKE_AGC_MIN_GAIN)
			{
				mikeAGCGain = MIKE_AGC_MIN_GAIN;
			}
			else if(mikeAGCGain > MIKE_AGC_MAX_GAIN)
			{
				mikeAGCGain = MIKE_AGC_MAX_GAIN;
			}
		}

		// save average for next AGC pass
		if(mikeAGCSampCnt == 0)
		{
			mikeAGCAvgAmp = avgAmp;
			mikeAGCSampCnt = CODEC_SAMP_CNT;
		}
		else
		{
			// Running mean weighted by sample count, e.g. 8000 samples averaging 1000 plus a
			// 1920-sample block at 1500 gives 10880000 / 9920, about 1097.
			mikeAGCAvgAmp = ((mikeAGCAvgAmp * mikeAGCSampCnt) +
				(avgAmp * CODEC_SAMP_CNT)) /
				(mikeAGCSampCnt + CODEC_SAMP_CNT);
			mikeAGCSampCnt += CODEC_SAMP_CNT;
			// Past 10 seconds (80000 samples) the count is pinned, so each new block keeps a fixed
			// weight of about 1920 / 81920, or 2.3%.
			if(mikeAGCSampCnt / CODEC_SAMP_RATE > MIKE_AGC_MAX_SECS)
			{
				// limit the averaging to a fixed time window
				mikeAGCSampCnt = MIKE_AGC_MAX_SECS * CODEC_SAMP_RATE;
			}
		}

		// apply software gain
		float mikeSoftwareGain = mikeExtraGain * mikeAGCGain;
		// Skipped when the gain is exactly 1.0. Scaled samples are clamped to 16 bits, e.g. 30000
		// × 1.2 = 36000 becomes 32767.
		if(mikeSoftwareGain != 1.0f)
		{
			for(int i = 0; i < CODEC_SAMP_CNT; i++)
			{
				float scaledSample =
					((float)codecSampBuf[i]) * mikeSoftwareGain;
				if(scaledSample < Short.MIN_VALUE)
				{
					scaledSample = Short.MIN_VALUE;
				}
				else if(scaledSample > (float)Short.MAX_VALUE)
				{
					scaledSample = Short.MAX_VALUE;
				}
				codecSampBuf[i] = (short)scaledSample;
			}
		}

		// issue the codec-sampled data to the current mike listener
		fireOnInput(codecSampBuf);
	}

	/**
	 * Removes an audio driver change event listener.
	 *
	 * @param	listener	the listener
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		Debug.lockEnter(this, "removeChangeListener", "changeListenerLock",
			changeListenerLock);
		synchronized(changeListenerLock)
		{
			if(changeListenerVec.contains(listener))
			{
				ArrayList newList = (ArrayList)changeListenerVec.clone();
				newList.remove(listener);
				changeListenerVec = newList;
			}
		}
		Debug.lockLeave(this, "removeChangeListener", "changeListenerLock",
			changeListenerLock);
	}

	/**
	 * Removes the specified listener.
	 *
	 * @param	l	the listener to remove
	 */
	public void removeInputListener(InputListener l)
	{
		Debug.lockEnter(this, "removeInputListener", "mikeListenerLock",
			mikeListenerLock);
		synchronized(mikeListenerLock)
		{
			// Removing a listener that is not the current one does nothing.
			if(mikeListener == l)
			{
				mikeListener = null;
			}
		}
		Debug.lockLeave(this, "removeInputListener", "mikeListenerLock",
			mikeListenerLock);
	}

	/**
	 * Resets the resampler state for the specified speaker channel.
	 *
	 * @param	spkrChn		the speaker channel number
	 */
	public void resetSpkrChannel(int spkrChn)
	{
		if(spkrChn < 0 || spkrChn >= SPKR_CHN_CNT)
		{
			throw new IllegalArgumentException(
				"Invalid speaker channel: " + spkrChn);
		}
		// Resets only this channel's trimming state; its queued audio is kept.
		trimResampler[spkrChn].reset(CODEC_SAMP_RATE, 8);
	}

	/**
	 * Resumes suspended speaker operation.
	 */
	public void resumeSpkr()
	{
		Debug.lockEnter(this, "resumeSpkr", "ioLock", ioLock);
		synchronized(ioLock)
		{
			spkrStateReq = SPKR_REQ_RESUME;
			ioLock.notify();
		}
		Debug.lockLeave(this, "resumeSpkr", "ioLock", ioLock);
	}

	/**
	 * Main audio thread.
	 */
	public void run()
	{
		// Each pass aims for 120 ms, half the 240 ms block, so reads and feeds run at least twice
		// per block period.
		final long minLoopMillis = MIKE_SAMP_MILLIS / 2;
		long oversleptMillis = 0;

		// try to increase priority...
		try
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		catch(Throwable t)
		{
			Debug.message(this, "run",
				"Cannot increase thread priority:\n" + t);
		}

		// Sized for 240 ms at up to 48000 Hz, 1920 × 6 = 11520 samples. readMike below asks for
		// 240 × mikeSampRate / 1000 samples, e.g. 3840 at 16000 Hz.
		short[] mikeSampBuf = new short[CODEC_SAMP_CNT * 6];
		while(!ioThread.isInterrupted())
		{
			long loopStartTime = Platform.currentTimeMillis();

			// handle requests to open or close I/O devices
			setDeviceStates();

			// feed the speaker (if open) with queued data
			while(spkrState == DEV_OPEN &&
				(spkrDoneTime - Platform.currentTimeMillis()) <
				MIKE_SAMP_MILLIS && feedSpkr());
			// The loop above keeps writing 240 ms blocks while less than one block is buffered at
			// the device. The speaker is closed once more than a second has passed since its
			// buffered audio finished and nothing is queued.
			if(spkrState == DEV_OPEN &&
				Platform.currentTimeMillis() > spkrDoneTime + 1000 &&
				getSpkrBacklogMillis() < 1)
			{
				// close the speaker if it has no work in the next second
				audioSupport.closeSpkr();
				spkrState = DEV_CLOSED;
			}

			// read and process data from the microphone if it is open
			if(mikeState == DEV_OPEN)
			{
				// read the microphone data
				String diagnostic = null;
				int mikeSampCnt = (MIKE_SAMP_MILLIS * mikeSampRate) / 1000;
				try
				{
					audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
				}
				catch(Throwable t)
				{
					// An interrupt that the driver reports as an IllegalThreadStateException with
					// message "Interrupted" ends the loop like a thread interrupt, with no error
					// dialog.
					if(t instanceof IllegalThreadStateException &&
						t.getMessage().equalsIgnoreCase("Interrupted"))
					{
						break;
					}
					else
					{
						diagnostic = t.toString();
						if(diagnostic == null || diagnostic.length() < 1)
						{
							diagnostic = "Unknown error";
						}
					}
				}
				if(diagnostic == null)
				{
					// the sample data was read successfully
					processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
				}
				else
				{
					// disable the microphone device
					audioSupport.closeMike();
					mikeState = DEV_CLOSED;
					// After a read failure, listeners get the end event(s) so they see the mike
					// closed even though no stop was requested.
					for(int i = 0; i < MIKE_END.length; i++)
					{
						fireOnInput(MIKE_END[i]);
					}

					// log a message since this should not typically happen
					Debug.message(this, "run",
						"Reading from mike: " + diagnostic);

					// notify the operator that the mike is in error
					ModalDialog.showMessageDialogAsync(
						-1, owner,
						i18n.getString("AudioEngine.cantReadMikeMsg",
						diagnostic), i18n.getString("AudioSystem.errorTitle"),
						0);
				}
			}

			if(mikeState == DEV_OPEN || spkrState == DEV_OPEN)
			{
				// compute how long this loop took and sleep the remainder
				long loopMillis = Platform.currentTimeMillis() - loopStartTime;
				// Oversleep from the last pass is taken off this sleep: a 120 ms target, 30 ms of
				// work and 10 ms overslept give an 80 ms sleep. An oversleep of 120 ms or more is
				// dropped once work alone fills a pass.
				long sleepMillis = minLoopMillis - loopMillis - oversleptMillis;
				if(sleepMillis > 0)
				{
					long sleepEndTime = Platform.currentTimeMillis() +
						sleepMillis;
					try
					{
						Thread.sleep(sleepMillis);
					}
					catch(InterruptedException ie)
					{
						break;
					}
					oversleptMillis = Platform.currentTimeMillis() -
						sleepEndTime;
				}
				else if(oversleptMillis >= minLoopMillis)
				{
					// sanity check
					oversleptMillis = 0;
				}
			}
			else
			{
				waitForWork();
				// reset the "oversleep" time when there is no activity
				oversleptMillis = 0;
			}
		}
		// Shutdown runs on this thread after the loop: close the devices, flushing the speaker
		// first so it stops at once, drop queued audio, then release the support layer.
		if(mikeState == DEV_OPEN)
		{
			audioSupport.closeMike();
			mikeState = DEV_CLOSED;
		}
		if(spkrState == DEV_OPEN)
		{
			// flush the speaker so close is immediate
			audioSupport.flushSpkr();
			audioSupport.closeSpkr();
			spkrState = DEV_CLOSED;
		}
		for(int q = 0; q < spkrQueues.length; q++)
		{
			Debug.lockEnter(this, "run", "spkrQueues[q]", spkrQueues[q]);
			synchronized(spkrQueues[q])
			{
				spkrQueues[q].clear();
				spkrQueuesAmt[q] = 0;
			}
			Debug.lockLeave(this, "run", "spkrQueues[q]", spkrQueues[q]);
		}
		audioSupport.terminate();
	}

	/**
	 * Performs requested device operations.  This is called by the I/O
	 * thread only!
	 */
	private void setDeviceStates()
	{
		byte[] events = null;

		// handle requests to open or close the microphone
		Debug.lockEnter(this, "setDeviceStates", "ioLock", ioLock);
		synchronized(ioLock)
		{
			// Only the latest request is kept, so a start followed by a stop before this thread
			// runs yields only the close. A close always fires end events, even if the mike was
			// already closed.
			if(mikeStateReq == MIKE_REQ_CLOSE)
			{
				if(mikeState == DEV_OPEN)
				{
					audioSupport.closeMike();
					mikeState = DEV_CLOSED;
					events = MIKE_END;
				}
				else
				{
					events = MIKE_END;
				}
			}
			else if(mikeStateReq == MIKE_REQ_OPEN)
			{
				// A start while open leaves the device alone, but listeners see end then begin.
				if(mikeState == DEV_OPEN)
				{
					events = MIKE_END_BEGIN;
				}
				else
				{
					// flush and close the speaker if half-duplex
					if(enforceHalfDuplex)
					{
						// In half-duplex, queued playback is discarded and the speaker closed
						// before the mike opens.
						flushOutput();
						if(spkrState == DEV_OPEN)
						{
							audioSupport.closeSpkr();
							spkrState = DEV_CLOSED;
						}
					}

					// open the microphone device
					if(openMike(true))
					{
						events = MIKE_BEGIN;
					}
					else
					{
						// notify the operator that the mike could not be connected
						ModalDialog.showMessageDialogAsync(
							-1, owner,
							i18n.getString("AudioEngine.cantConnectMikeMsg"),
							i18n.getString("AudioSystem.errorTitle"),
							0);
						events = MIKE_END;
					}
				}
			}
			mikeStateReq = MIKE_REQ_NONE;
		}
		Debug.lockLeave(this, "setDeviceStates", "ioLock", ioLock);

		// send the resulting mike events
		if(events != null)
		{
			// Events are fired after ioLock is released, so listener callbacks never run holding
			// the lock that request methods need.
			for(int i = 0; i < events.length; i++)
			{
				fireOnInput(events[i]);
			}
		}

		// handle requests to suspend or resume the speaker
		Debug.lockEnter(this, "setDeviceStates", "ioLock", ioLock);
		synchronized(ioLock)
		{
			if(spkrStateReq == SPKR_REQ_RESUME)
			{
				if(spkrState == DEV_SUSPENDED)
				{
					// Resume only makes the speaker eligible again; a later pass reopens it if
					// audio is queued.
					spkrState = DEV_CLOSED;
				}
			}
			else if(spkrStateReq == SPKR_REQ_SUSPEND)
			{
				if(spkrState == DEV_OPEN)
				{
					audioSupport.flushSpkr();
					audioSupport.closeSpkr();
				}
				// Suspend applies even when the speaker is closed or in error, and holds until
				// resume.
				spkrState = DEV_SUSPENDED;
			}
			spkrStateReq = SPKR_REQ_NONE;
		}
		Debug.lockLeave(this, "setDeviceStates", "ioLock", ioLock);
		// The speaker opens only from DEV_CLOSED, only when half-duplex allows, and only with
		// audio queued, so an idle engine leaves it closed.
		boolean mayOpenSpkr = mikeState == DEV_CLOSED ||
			!enforceHalfDuplex;
		if(spkrState == DEV_CLOSED && mayOpenSpkr && !spkrQueuesEmpty())
		{
			// A failure is logged only on the tenth attempt and the dialog appears at the tenth
			// failure. The count keeps rising past 10, so neither repeats until a successful open
			// resets it.
			if(openSpkr(startSpkrTryCnt == WARNING_TRY_CNT - 1))
			{
				startSpkrTryCnt = 0;
			}
			else if(++startSpkrTryCnt == WARNING_TRY_CNT)
			{
				ModalDialog.showMessageDialogAsync(-1,
						owner, i18n.getString("AudioEngine.cantConnectSpkrMsg"),
						i18n.getString("AudioSystem.errorTitle"),
						0);
			}
		}
	}

	/**
	 * Selects the currently active microphone input device.
	 *
	 * @param	deviceId	the new input device id
	 */
	public void setInputDevice(String deviceId)
	{
		audioSupport.setInputDevice(deviceId);
	}

	/**
	 * Sets the mike boost status.
	 */
	public void setMikeBoost(int percent)
	{
		audioSupport.setMikeBoost(percent);
	}

	/**
	 * Sets the current microphone gain percentage.
	 *
	 * @param	percent		the desired microphone gain percentage [0..100]
	 */
	public void setMikeGain(int percent)
	{
		int prevGain = -3;
		if(AudioDebug.GAIN.show())
		{
			prevGain = audioSupport.getMikeGain();
		}
		audioSupport.setMikeGain(percent);
		// Same curve as controlChanged: 100% gives 10.0.
		mikeExtraGain = ((percent * percent * 9f / 10000f) + 1f);
		if(AudioDebug.GAIN.show())
		{
			Debug.message(this, "setMikeGain", "req=" + percent + "%" +
				",gain=" + audioSupport.getMikeGain() + "%" +
				",prev=" + prevGain + "%" + 
				",extra=" + mikeExtraGain);
		}
	}

	/**
	 * Sets the preferred mike sampling rate.
	 *
	 * @param	sampRate	the sampling rate in hertz
	 */
	public void setMikeSampRate(int sampRate)
	{
		preferredMikeSampRate = sampRate;
		Debug.message(this, "setMikeSampRate",
			"Preferred mike sampling rate set to " + preferredMikeSampRate);
	}

	/**
	 * Sets whether or not to mute speaker output while the microphone
	 * is open.
	 *
	 * @param	mute		<code>true</code> to mute speaker output while talking,
	 *						<code>false</code> otherwise
	 */
	public void setMuteWhenTalking(boolean mute)
	{
		muteWhenTalking = mute;
		// Half-duplex is forced whenever mute is on, or when the device cannot do full duplex.
		enforceHalfDuplex = mute || !supportsFullDuplex();
	}

	/**
	 * Selects the currently active speaker output device.
	 *
	 * @param	deviceId	the new output device id
	 */
	public void setOutputDevice(String deviceId)
	{
		audioSupport.setOutputDevice(deviceId);
	}

	/**
	 * Sets the parent component that will own any visual objects created.
	 *
	 * @param	who			the new owner
	 */
	public void setOwner(Component who)
	{
		owner = who;
		if(audioSupport != null)
		{
			// propagate the owner down to the I/O layer
			audioSupport.setOwner(owner);
		}
	}

	/**
	 * Sets the preferred speaker sampling rate.
	 *
	 * @param	sampRate	the sampling rate in hertz 
	 */
	public void setSpkrSampRate(int sampRate)
	{
		preferredSpkrSampRate = sampRate;
		Debug.message(this, "setSpkrSampRate",
			"Preferred spkr sampling rate set to " + preferredSpkrSampRate);
	}

	/**
	 * Sets the current speaker volume percentage.
	 *
	 * @param	percent		the desired speaker volume percentage [0..100]
	 */
	public void setSpkrVolume(int percent)
	{
		int prevGain = -3;
		if(AudioDebug.GAIN.show())
		{
			prevGain = audioSupport.getSpkrVolume();
		}
		audioSupport.setSpkrVolume(percent);
		if(AudioDebug.GAIN.show())
		{
			Debug.message(this, "setSpkrVolume", "req=" + percent + "%" +
				",gain=" + audioSupport.getSpkrVolume() + "%" +
				",prev=" + prevGain + "%");
		}
	}

	/**
	 * Returns whether or not the speaker queues are empty.
	 */
	private boolean spkrQueuesEmpty()
	{
		for(int q = 0; q < spkrQueues.length; q++)
		{
			try
			{
				Debug.lockEnter(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
				synchronized(spkrQueues[q])
				{
					if(!spkrQueues[q].isEmpty())
					{
						return false;
					}
				}
			}
			finally
			{
				// The finally block records the lock release even on the early return.
				Debug.lockLeave(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
			}
		}
		return true;
	}

	/**
	 * Starts input capture.
	 */
	public void startInput()
	{
		Debug.lockEnter(this, "startInput", "ioLock", ioLock);
		synchronized(ioLock)
		{
			mikeStateReq = MIKE_REQ_OPEN;
			ioLock.notify();
		}
		Debug.lockLeave(this, "startInput", "ioLock", ioLock);
	}

	/**
	 * Stops input capture.
	 */
	public void stopInput()
	{
		Debug.lockEnter(this, "stopInput", "ioLock", ioLock);
		synchronized(ioLock)
		{
			mikeStateReq = MIKE_REQ_CLOSE;
			ioLock.notify();
		}
		Debug.lockLeave(this, "stopInput", "ioLock", ioLock);
	}

	/**
	 * Returns whether or not full-duplex (simultaneous input and output)
	 * is supported.
	 *
	 * @return	<code>true</code> if full-duplex is supported,
	 *			<code>false</code> otherwise
	 */
	public boolean supportsFullDuplex()
	{
		return audioSupport.supportsFullDuplex();
	}

	/**
	 * Suspends speaker operation.
	 */
	public void suspendSpkr()
	{
		Debug.lockEnter(this, "suspendSpkr", "ioLock", ioLock);
		synchronized(ioLock)
		{
			spkrStateReq = SPKR_REQ_SUSPEND;
			ioLock.notify();
		}
		Debug.lockLeave(this, "suspendSpkr", "ioLock", ioLock);
	}

	/**
	 * Waits for a request to wake up and perform work.
	 */
	void waitForWork()
	{
		Debug.lockEnter(this, "waitForWork", "ioLock", ioLock);
		synchronized(ioLock)
		{
			try
			{
				// Woken by any request method or by write(). An interrupt is set again so the
				// loop's isInterrupted check ends the thread.
				if(mikeStateReq == MIKE_REQ_NONE &&
					spkrStateReq == SPKR_REQ_NONE && !spkrWritePending)
				{
					ioLock.wait();
				}
				spkrWritePending = false;
			}
			catch(InterruptedException ie)
			{
				// propagate the interrupted condition
				Thread.currentThread().interrupt();
			}
		}
		Debug.lockLeave(this, "waitForWork", "ioLock", ioLock);
	}

	/**
	 * Writes the specified audio samples.
	 *
	 * @param	spkrChn			the speaker channel number
	 * @param	data			the samples to be written
	 */
	public void write(int spkrChn, short[] data)
	{
		// Output is dropped without error unless the session is echoing data.
		if(!AttendeeService.isEchoingData())
		{
			return;
		}
		if( spkrChn < 0 || spkrChn >= spkrQueues.length )
			throw new IllegalArgumentException( "spkrChn invalid: " + spkrChn );
		if( data == null )
			throw new IllegalArgumentException( "data = null" );

		// half-duplex, microphone on, no local sounds
		if( mikeState == DEV_OPEN && enforceHalfDuplex )
			return;

		int sampleCnt = data.length;

		// trim the packet if necessary
		if(spkrChn < BEEP_CHN)
		{
			long backlog = getSpkrBacklogMillis(spkrChn);
			int trimPct = getSpkrBacklogTrimPct(backlog);
			if(trimPct > 0 && AudioDebug.BACKLOG.isEnabled())
			{
				Debug.message("SpkrChn #" + spkrChn + ": backlog = " +
					backlog + " ms, trimming " + trimPct + "%");
			}
			// Trimming resamples the block as if 8000 Hz became trimSampRate, shortening it by
			// trimPct: 10% gives 7200 Hz and a 1920-sample block shrinks to about 1728. The result
			// is written back into the caller's array.
			int trimSampRate = ((100 - trimPct) * CODEC_SAMP_RATE) / 100;
			sampleCnt = trimResampler[spkrChn].
				resampleWithoutFiltering(data, 0, sampleCnt, trimSampRate,
				data, 0);
		}

		// update audio histogram if enabled
		if(AudioDebug.HISTOGRAM.show() && mikeState != DEV_OPEN &&
			histoPanel != null)
		{
			histoPanel.update(data, 0, sampleCnt);
		}

		// queue up the sample data
		SampleData sampleData = new SampleData(data, 0, sampleCnt);
		// The caller's array is queued by reference, not copied, so it must not be reused after
		// write() returns.
		Debug.lockEnter(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);
		synchronized(spkrQueues[spkrChn])
		{
			spkrQueues[spkrChn].addLast(sampleData);
			// increment by the amount written
			spkrQueuesAmt[spkrChn] += sampleCnt;
		}
		Debug.lockLeave(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);

		Debug.lockEnter(this, "write", "ioLock", ioLock);
		synchronized(ioLock)
		{
			spkrWritePending = true;
			ioLock.notify();
		}
		Debug.lockLeave(this, "write", "ioLock", ioLock);

		// give notice when the speaker starts running behind... this
		// usually means it cannot get rid of buffers as fast as they
		// come in which indicates a performance problem
		int spkrBacklog = (int)((getSpkrBacklogMillis() * CODEC_SAMP_RATE) / 1000);
		// The backlog is turned back into samples (ms × 8000 / 1000) to compare with spkrQueueLim,
		// which starts at 480000 samples, 60 seconds. Only one warning is pending at a time; the
		// flag clears when its handler finishes.
		if(spkrBacklog >= spkrQueueLim && !showingBacklogWarning)
		{
			// don't show this dialog again until clearance issued
			showingBacklogWarning = true;
			Debug.message(this, "write", "Spkr backed up " +
				spkrBacklog / CODEC_SAMP_RATE + " secs");
			serializer.invokeLater(new Runnable()
			{
				public void run()
				{
					// When not echoing, write() drops new data anyway, so the backlog is flushed
					// without asking.
					if( AttendeeService.isEchoingData() )
					{		
						int selection = ModalDialog.showConfirmDialogTimeout(
							15,
							owner,
							i18n.getString(
								"AudioEngine.backlogMsg",
								new Integer( spkrBacklog / CODEC_SAMP_RATE ),
								new Integer( spkrBacklog ) ),
							i18n.getString( "AudioSystem.warningTitle" ),
							0,
							2,
							null );
						// Option 0 keeps the audio and raises the limit by another 60 seconds, so
						// the next warning comes at 120 s. Any other selection flushes every
						// channel and restores the 60-second limit.
						if( selection == 0 )
						{
							// user asked to keep queue, adjust size but don't discard
							spkrQueueLim += SPKR_QUEUE_LIM_INC;
						}
						else
						{
							// user asked to discard
							flushOutput();
							spkrQueueLim = SPKR_QUEUE_LIM_INC;
							Debug.message( "Spkr backlog discarded" );
						}
					}
					else
					{
						// discard
						flushOutput();
						spkrQueueLim = SPKR_QUEUE_LIM_INC;
					}

					// OK to show warning dialog again
					showingBacklogWarning = false;
				}
			});
		}
	}

	/**
	 * Writes the specified audio samples to the output stream and
	 * records the earliest expected completion time.  This is called
	 * by the I/O thread only!
	 */
	private void writeSpkrAndEstFinish(short[] data, int dataOff, int dataLen)
	{
		audioSupport.writeSpkr(data, dataOff, dataLen);
		long now = Platform.currentTimeMillis();
		// If the device has run dry, the new data starts now rather than at a past finish time.
		if(spkrDoneTime < now)
		{
			spkrDoneTime = now;
		}
		// Playback is assumed to continue from the later of now and the previous finish, e.g.
		// 11520 samples at 48000 Hz add 240 ms.
		spkrDoneTime += (1000L * dataLen) / spkrSampRate;
	}

	/**
	 * Audio engine change event.
	 */
	public static class ChangeEvent
		extends EventObject
	{
		/** Microphone boost change. */
		public static final int MIKE_BOOST = 0;
		/** Microphone gain change. */
		public static final int MIKE_GAIN = 1;
		/** Speaker volume change. */
		public static final int SPKR_VOLUME = 2;
	
		/**
		 * Creates an event with the specified control index.
		 *
		 * @param	ctrlIdx		the index of the changed control
		 */
		public ChangeEvent(int ctrlIdx)
		{
			super(new Integer(ctrlIdx));
		}
	}

	/**
	 * Interface for consumers of audio driver change events.
	 */
	public static interface ChangeListener
		extends EventListener
	{
		/**
		 * Notifies the listener that the audio driver has changed state.
		 *
		 * @param	ev		the change event
		 */
		public void stateChanged(ChangeEvent ev);
	}

	/**
	 * A queued block of speaker sample data.
	 */
	private static class SampleData
	{
		public short[] dataBuf;
		public int dataLen;
		public int dataOff;
		
		public SampleData(short[] dataBuf, int dataOff, int dataLen)
		{
			this.dataBuf = dataBuf;
			this.dataOff = dataOff;
			this.dataLen = dataLen;
		}
	}
}
