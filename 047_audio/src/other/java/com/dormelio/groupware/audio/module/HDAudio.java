package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ModalDialog;
import com.dormelio.util.Resource;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.EventListener;
import java.util.EventObject;
import java.util.TooManyListenersException;

import javax.swing.JOptionPane;

/**
 * This singleton object provides a high-level interface for demultiplexing
 * input from and multiplexing output to a single microphone and speaker.
 */
public class HDAudio implements Runnable
{
	/* The following string constants name classes to be loaded 
	 * to support audio in specific environments.
	 */

	private static final String WIN_SUPPORT =
		"com.dormelio.groupware.audio.module.windows.WinAudioSupport";

	private static final String MAC_SUPPORT =
		"com.dormelio.groupware.audio.module.macos.MacAudioSupport";

	private static final String JAVA_SUPPORT =
		"com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";

	//  Control codes for use with controlChanged method:
	public static final int MIKE_BOOST = 0;
	public static final int MIKE_GAIN = 1;
	public static final int SPKR_VOLUME = 2;

	private static final int AudioMaxSampRate = 48000;
	private static final int[] AudioSampRates = {8000, 11025, 22050, 44100, AudioMaxSampRate};
	private static final int CodecSampRate = 8000;

	private static final float MikeAGCMaxGain = (float)1.2;
	private static final int   MikeAGCMaxTime = 10;
	private static final float MikeAGCMinGain = (float)0.8;
	private static final int   MikeAGCMinTime = 1;
	private static final float MikeExtraGainLim = 10;
	public static final int MikeSampMillis = 240;
	private static final int SpkrQueueWarnSecs = 60;
	/**
	 * This is the speaker backlog warning step: 60 s * 8000 = 480000 codec samples.
	 */
	private static final int SpkrQueueLimInc = (SpkrQueueWarnSecs * CodecSampRate);
	// Data operation codes: 2 begins a data sequence, 3 ends it.
	private static final byte[] SendBegin = { 2 };
	private static final byte[] SendBeginEnd = { 2, 3 };
	private static final byte[] SendEnd = { 3 };
	private static final byte[] SendEndBegin = { 3, 2 };

	private static final int MaxTryCnt = 10;

	/** The lock object used for managing singleton creation */
	private static Object audioLock = new Object();

	/** The vector of change listeners. */
	private static ArrayList changeListenerVec = new ArrayList();

	/** The lock use for managing the list of change listeners */
	private static Object changeLock = new Object();

	private static HDAudio theHDAudioObj = null;
	private static boolean theHDAudioObjInit = false;

	static Toolkit toolkit = Toolkit.getDefaultToolkit();

	/** The class that does the actual interaction with the audio layer. */
	AudioSupport audioSupport = null;

	/** The raw audio data for the computed beep sound. */
	short[] beepSamps = null;

	/**
	 * This holds 240 ms at the codec rate: 8000 * 240 / 1000 = 1920 samples.
	 */
	private short[] codecSampBuf = new short[(CodecSampRate * MikeSampMillis) / 1000];
	I18n i18n = new I18n(this);

	private long lastBeepTime = 0;

	/** The lock object used to protect access to the mike listener. */
	private Object listenerLock = new Object();

	private float mikeAGCAvgAmp = 0;
	private float mikeAGCPrevExtra = 0;
	private int mikeAGCSampCnt = 0;
	private float mikeExtraGain = 1;

	private InputListener mikeListener = null;
	private int mikeSampRate = CodecSampRate;
	private int mikeSampRateCnt = 0;
	private int[] mikeSampRates = new int[AudioSampRates.length];
	private volatile boolean mikeStarted = false;

	Component owner = null;
	private String osName = System.getProperty("os.name", "unknown");
	private int preferredSampRate = 0;
	private Thread runMethodThread = null;
	private volatile boolean simulateBug2908 = false;

	private LinkedList spkrQueue = new LinkedList();
	private int spkrQueueAmt = 0;
	private int spkrQueueLim = SpkrQueueLimInc;
	private int spkrSampRate = CodecSampRate;
	private int spkrSampRateCnt = 0;
	private int[] spkrSampRates = new int[AudioSampRates.length];
	private volatile boolean spkrStarted = false;
	private volatile boolean toggleMike = false;
	private volatile int unplayedBeepSamps = 0;

	private long bufferLength = 0;

	private HDAudio()
	{
		// Platform 1 uses the Windows support, platform 2 the Mac support.
		if (audioSupport == null && Platform.getPlatform() == 1)
			audioSupport = loadAudioSupport(WIN_SUPPORT, i18n.getString("HDAudio.winSupport"));
		if (audioSupport == null && Platform.getPlatform() == 2)
			audioSupport = loadAudioSupport(MAC_SUPPORT, i18n.getString("HDAudio.macSupport"));
		if (audioSupport == null)
			audioSupport = loadAudioSupport(JAVA_SUPPORT, i18n.getString("HDAudio.javaSupport"));
		if (audioSupport == null)
			throw new IllegalStateException(i18n.getString("HDAudio.noAudioSupport"));

		// Alert beeps are routed through this class, so they are mixed with speaker output when
		// possible.
		Alert.getInstance().addBeepHook(new Runnable()
		{
			public void run()
			{
				HDAudio.beep();
			}
		});
	}

	/**
	 * Adds a change listener.
	 *
	 * @param listener the listener to add.
	 * @see #removeChangeListener
	 */
	public void addChangeListener(ChangeListener listener)
	{
		Debug.lockEnter(this, "addChangeListener", "changeLock", changeLock);
		synchronized (changeLock)
		{
			// Duplicates are ignored, so a listener is notified at most once per change.
			if (!changeListenerVec.contains(listener))
			{
				// The list is copy-on-write: a fresh list is built and swapped in. controlChanged
				// can then iterate without taking changeLock.
				ArrayList newList = (ArrayList)changeListenerVec.clone();
				newList.add(listener);
				changeListenerVec = newList;
			}
		}
		Debug.lockLeave(this, "addChangeListener", "changeLock", changeLock);
	}

	/**
	 * Adds an input listener.
	 *
	 * @param l the InputListener that will be registered to receive input
	 *		  events.
	 * @exception TooManyListenersException if the component already has an
	 *		  Input listener.
	 * @see #removeInputListener
	 */
	public void addInputListener(InputListener l) throws TooManyListenersException
	{
		Debug.lockEnter(this, "addInputListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
		{
			if (mikeListener != null)
			{
				Debug.error(this, "addInputListener", "Too many input listeners.");
				throw new TooManyListenersException("Too many Input listeners.");
			}
			mikeListener = l;
		}
		Debug.lockLeave(this, "addInputListener", "listenerLock", listenerLock);
	}

	/**
	 * Causes the singleton to generate an audible rendition of the beep
	 * sound by playing samples (in the mono, 16-bit, CodecSampRateHz format
	 * used elsewhere) from a resource file (if it exists). If no such file
	 * can be found, it generates its own approximation of the beep and
	 * plays that (and remembers it for future use). Without a singleton,
	 * the system beep is used.
	 */
	public static void beep()
	{
		if (theHDAudioObj == null)
			toolkit.beep();
		else
			theHDAudioObj.simulateBeep();
	}

	/**
	 * Causes the thread executing the {@link #run} method to terminate,
	 * waiting up to two seconds for it to finish.  This should be done only
	 * by the creator of this singleton.
	 */
	public void close()
	{
		runMethodThread.interrupt();
		long start = System.currentTimeMillis();
		// Polls every 50 ms and gives up after 2000 ms. It returns even if the thread is still
		// running.
		while (runMethodThread.isAlive() && (System.currentTimeMillis() - start < 2000))
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Throwable e) {}
		}
	}

	/**
	 * Called when the value of the specified control changes. Causes a
	 * {@link ChangeEvent} to be sent to the change listeners for this class.
	 *
	 * @param ctrlIdx one of: {@link #MIKE_BOOST}, {@link #MIKE_GAIN}, or
	 *		  {@link #SPKR_VOLUME}.
	 */
	public static void controlChanged(int ctrlIdx)
	{
		if (ctrlIdx == MIKE_GAIN)
		{
			try
			{
				int percent = theHDAudioObj.audioSupport.getMikeGain();
				// Extra software gain rises with the square of the percentage, from 1 at 0% to
				// MikeExtraGainLim at 100%. For example, 50% gives 50 * 50 * 9 / 10000 + 1 = 3.25.
				// Any failure, including a missing singleton, leaves the previous value.
				theHDAudioObj.mikeExtraGain = (percent * percent * (MikeExtraGainLim - 1)) / 10000 + 1;
			}
			catch (Throwable e) {}
		}
		ChangeEvent event = new ChangeEvent(ctrlIdx);
		for (Iterator i = changeListenerVec.iterator(); i.hasNext();)
		{
			ChangeListener cl = (ChangeListener)i.next();
			try
			{
				cl.stateChanged(event);
			}
			catch (Throwable t)
			{
				Debug.exception(HDAudio.class, "controlChanged", t, true);
			}
		}
	}

	/**
	 * Takes the next queued block of audio data (mixing in any pending beep
	 * samples) and writes it to the speaker.
	 * Speaker audio samples must be one or more samples
	 * of 8000-Hz, mono, 16-bit linear PCM (what Java calls signed, little
	 * endian).
	 */
	private void feedSpkr()
	{
		short[] codecData = null;
		Debug.lockEnter(this, "feedSpkr", null, this);
		try
		{
			synchronized (this)
			{
				if (!spkrQueue.isEmpty())
				{
					codecData = (short[])spkrQueue.removeFirst();
					spkrQueueAmt -= codecData.length;
				}
			}
		}
		finally
		{
			Debug.lockLeave(this, "feedSpkr", null, this);
		}

		if (unplayedBeepSamps > 0)
		{
			if (codecData == null)
			{
				// With nothing queued, the beep is played alone in chunks of at most 2000 samples
				// (250 ms at 8000 Hz), so the loop keeps checking for other work between chunks.
				int sampsToPlay = 2000;
				if (sampsToPlay > unplayedBeepSamps)
					sampsToPlay = unplayedBeepSamps;
				codecData = new short[sampsToPlay];
				// beepSamps.length - unplayedBeepSamps is the index of the next beep sample not
				// yet played.
				System.arraycopy(beepSamps, beepSamps.length - unplayedBeepSamps,
							codecData, 0, sampsToPlay);
				unplayedBeepSamps -= sampsToPlay;
			}
			else
			{
				// Queued data is present, so the beep is mixed into it one sample at a time. Any
				// beep left over when the block ends is carried into the next block.
				for (int i = 0; i < codecData.length && unplayedBeepSamps > 0; i++)
				{
					int mergedSamp = codecData[i]
						+ beepSamps[beepSamps.length - unplayedBeepSamps--];
					// The sum of two shorts can exceed the 16-bit range. Clamping avoids the sign
					// wrap a plain cast would cause.
					if (mergedSamp < Short.MIN_VALUE)
					{
						codecData[i] = Short.MIN_VALUE;
					}
					else if (mergedSamp > Short.MAX_VALUE)
					{
						codecData[i] = Short.MAX_VALUE;
					}
					else
					{
						codecData[i] = (short)mergedSamp;
					}
				}
			}
		}

		if (codecData == null)
			return;

		/*
		 * Get the current speaker backlog.
		 * If the number of buffered samples is large, speed up playback by
		 * shortening the samples sequence to be buffered.
		 */
		bufferLength = audioSupport.getSpkrBuffered();
		int bufferedMillis = getSpeakerBacklogMillis();
		int trimPct = 0;
		// The trim grows with the backlog: 1% above 1 s, then 2%, 4% and 6%, up to 8% above 3 s.
		if (bufferedMillis > 1000)
		{
			if (bufferedMillis > 3000)
				trimPct = 8;
			else if (bufferedMillis > 2500)
				trimPct = 6;
			else if (bufferedMillis > 2000)
				trimPct = 4;
			else if (bufferedMillis > 1500)
				trimPct = 2;
			else
				trimPct = 1;
			if (AudioDebug.GENERAL.show())
				Debug.message(this, "feedSpkr", String.valueOf(String.valueOf(new StringBuffer(
					String.valueOf(String.valueOf(bufferedMillis))).
					append(" ms speaker backlog: trimming ").append(trimPct).append("% of samples"))));
		}

		// Sized for the untrimmed count plus one. A trimmed rate never produces more samples than
		// this.
		short[] spkrData = new short[(codecData.length * spkrSampRate / CodecSampRate) + 1];
		// Resampling to a rate slightly below the speaker rate yields fewer output samples, which
		// drains a backlog. For example, 1920 codec samples at 44100 Hz with an 8% trim become
		// 1920 * 40572 / 8000 = 9737 samples instead of 10584.
		int trimSampRate = ((100 - trimPct) * spkrSampRate) / 100;
		int spkrSampCnt = resample(codecData, 0, codecData.length, CodecSampRate,
			spkrData, 0, trimSampRate);

		try
		{
			audioSupport.writeSpkr(spkrData, 0, spkrSampCnt);
		}
		catch (Throwable t)
		{
			Debug.message(this, "feedSpkr", "Writing to speaker: "
				+ String.valueOf(String.valueOf(t)));
			JOptionPane.showMessageDialog(owner,
				i18n.getString("HDAudio.cantWriteSpkrMsg", t.toString()),
				i18n.getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);
			audioSupport.closeSpkr();
			spkrStarted = false;
			unplayedBeepSamps = 0;
		}
	}

	/**
	 * Called to send an {@link SampleDataEvent} containing audio data
	 * samples of 8000-Hz, mono, 16-bit linear PCM (what Java calls signed,
	 * little endian).
	 *
	 * @param buffer the array of audio data samples.
	 * @param length the number of valid samples in <CODE>buffer</CODE>.
	 *
	 * @see #fireOnInput(byte)
	 */
	private void fireOnInput(short[] buffer, int length)
	{
		InputListener localListener = mikeListener;
		if (mikeListener == null)
			Debug.error(this, "fireOnInput", "No microphone input listener.");
		else
		{
			try
			{
				mikeListener.onInput(new SampleDataEvent(this, buffer, length));
			}
			catch (Throwable t)
			{
				Debug.exception(this, "fireOnInput", t, true);
			}
		}
	}

	/**
	 * Fires an {@link SampleDataEvent} containing the specified
	 * data operation.
	 *
	 * @param op the requested data operation code.
	 *
	 * @see #fireOnInput(short[], int)
	 */
	private void fireOnInput(byte op)
	{
		InputListener localListener = mikeListener;
		if (localListener == null)
			Debug.error(this, "fireOnInput", "No microphone input listener.");
		else
		{
			try
			{
				localListener.onInput(new SampleDataEvent(this, op));
			}
			catch (Throwable t)
			{
				Debug.exception(this, "fireOnInput", t, true);
			}
		}
	}

	/**
	 * Completely flushes the codec's data output buffer.
	 */
	public void flushOutput()
	{
		Debug.lockEnter(this, "flushOutput", null, this);
		synchronized (this)
		{
			spkrQueue.clear();
			spkrQueueAmt = 0;
			audioSupport.flushSpkr();
		}
		Debug.lockLeave(this, "flushOutput", null, this);
	}

	/**
	 * Returns the singleton object.
	 * @param owner the component that should own any windows
	 *		  created on behalf of this object.
	 */
	public static HDAudio getInstance(Component owner)
	{
		Debug.lockEnter(null, "getInstance", "audioLock", audioLock);
		synchronized (audioLock)
		{
			// The flag is set even when creation fails, so creation is attempted only once. Every
			// later call then returns null.
			if (!theHDAudioObjInit)
			{
				try
				{
					theHDAudioObj = new HDAudio();
					theHDAudioObj.setOwner(owner);
					theHDAudioObj.initialize();
				}
				catch (Throwable t)
				{
					Debug.message(HDAudio.class,
						"getInstance", "Cannot create the HDAudio object: "
						+ String.valueOf(String.valueOf(t)));
					if (AudioDebug.GENERAL.show())
						Debug.message(HDAudio.class,
							"getInstance", Debug.getStackTrace(t));
					theHDAudioObj = null;
				}
				theHDAudioObjInit = true;
			}
		}
		Debug.lockLeave(null, "getInstance", "audioLock", audioLock);
		return theHDAudioObj;
	}

	/**
	 * Returns the mike boost value as an integer percentage from 0 to 100.
	 */
	public int getMikeBoost()
	{
		return audioSupport.getMikeBoost();
	}

	/**
	 * Returns the mike gain value as an integer percentage from 0 to 100.
	 */
	public int getMikeGain()
	{
		int mikeGain = audioSupport.getMikeGain();
		// A negative value from the support means it has no hardware gain. The percentage is then
		// recovered by inverting the square law, for example 3.25 gives sqrt(2.25 / 9) = 0.5, that
		// is 50.
		if (mikeGain < 0 && mikeExtraGain >= 1)
			mikeGain = (int)Math.round(100 * Math.sqrt((mikeExtraGain - 1) / (MikeExtraGainLim - 1)));
		return mikeGain;
	}

	/**
	 * Returns the window that owns the dialogs associated with this object.
	 */
	public Component getOwner()
	{
		return owner;
	}

	/**
	 * Returns the speaker volume as an integer percentage from 0 to 100.
	 */
	public int getSpkrVolume()
	{
		return audioSupport.getSpkrVolume();
	}

	/**
	 * Initializes the audio support, fills in the candidate sampling rates
	 * and starts the thread running the {@link #run} method.
	 */
	private void initialize()
	{
		audioSupport.initialize();

		/*
		 * Fill in the array of candidate mike sampling rates.
		 */
		mikeSampRateCnt = 0;
		// Every standard rate becomes a candidate, lowest first.
		for (int i = 0; i < AudioSampRates.length; i++)
		{
			mikeSampRates[mikeSampRateCnt] = AudioSampRates[i];
			mikeSampRateCnt++;
		}

		if (mikeSampRateCnt < 1)
			throw new RuntimeException("Unable to determine valid audio "
				+ "sampling rate for mike.");

		/*
		 * Fill in the array of candidate speaker sampling rates.
		 */
		spkrSampRateCnt = 0;
		for (int i = 0; i < AudioSampRates.length; i++)
		{

			spkrSampRates[spkrSampRateCnt] = AudioSampRates[i];
			spkrSampRateCnt++;
		}

		if (spkrSampRateCnt < 1)
			throw new RuntimeException("Unable to determine valid audio "
				+ "sampling rate for speaker.");

		runMethodThread = new Thread(this, "HDAudio");
		// As a daemon, the audio thread does not keep the JVM alive.
		runMethodThread.setDaemon(true);
		runMethodThread.start();
	}

	/**
	 * Gets whether the audio system supports selection of an audio source.
	 * An audio source is a source of input for an audio recording system,
	 * such as a microphone, CD Audio, or line in.
	 *
	 * @return audio source support.
	 */
	public boolean isSourceSelectionSupported()
	{
		return audioSupport.isSourceSelectionSupported();
	}

	/**
	 * Gets the persistent audio source for attaching to the audio
	 * system. If the audio system does not support audio sources then null
	 * is returned.
	 *
	 * @return audio source string or null.
	 */
	public String getPersistentAudioSource()
	{
		if (audioSupport != null && audioSupport.isSourceSelectionSupported())
			return audioSupport.getSource();
		return null;
	}

	/**
	 * Sets the persistent audio source for the audio system, if the
	 * audio system supports audio sources.
	 *
	 * @param   src - the audio source name.
	 */
	public void setPersistentAudioSource(String src)
	{
		if (audioSupport != null && audioSupport.isSourceSelectionSupported())
			audioSupport.setSource(src);
	}

	/**
	 * Loads an audio support class of specified name for the specified OS.
	 *
	 * @param cls the fully-qualified name of the support class to be loaded.
	 * @param desc a human readable description of the environment the class
	 *		  is expected to support, used in the failure message.
	 */
	private AudioSupport loadAudioSupport(String cls, String desc)
	{
		try
		{
			// The class must implement AudioSupport and have a public no-argument constructor. Any
			// failure yields null, so the next fallback is tried.
			Class supportClass = Class.forName(cls);
			AudioSupport support = (AudioSupport)supportClass.newInstance();
			return support;
		}
		catch (Throwable t)
		{
			Debug.message(i18n.getString("HDAudio.cantLoad", desc, t.toString()));
			return null;
		}
	}

	/**
	 * Prepares the mike for input by opening it.
	 *
	 * @return <I>true</I> if successful; <I>false</I> otherwise.
	 */
	private boolean openMike()
	{
		// A preferred rate, when set, is tried before the candidate list.
		if (preferredSampRate > 0)
		{
			try
			{
				audioSupport.openMike(preferredSampRate);
				mikeSampRate = preferredSampRate;
				return true;
			}
			catch (Throwable t)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "openMike", String.valueOf(String.valueOf(new StringBuffer(
						"preferred open @ ").append(preferredSampRate).append(": ").append(t))));
			}
		}
		// The candidates are tried in ascending order, so the lowest rate the device accepts is
		// chosen. That rate sets the read size used by the run loop.
		for (int i = 0; i < mikeSampRateCnt; ++i)
		{
			int trialSampRate = mikeSampRates[i];
			try
			{
				audioSupport.openMike(trialSampRate);
				mikeSampRate = trialSampRate;
				return true;
			}
			catch (Throwable t)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "openMike", String.valueOf(String.valueOf(new StringBuffer(
						"open @ ").append(trialSampRate).append(": ").append(t))));
			}
		}
		return false;
	}

	/**
	 * Prepares the speaker for output by opening it.
	 *
	 * @return <I>true</I> if successful; <I>false</I> otherwise.
	 */
	final boolean openSpkr()
	{
		if (preferredSampRate > 0)
		{
			try
			{
				audioSupport.openSpkr(preferredSampRate);
				spkrSampRate = preferredSampRate;
				return true;
			}
			catch (Throwable t)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "openSpkr", String.valueOf(String.valueOf(new StringBuffer(
						"preferred open at ").append(preferredSampRate).append(": ").append(t))));
			}
		}
		for (int i = 0; i < spkrSampRateCnt; ++i)
		{
			int trialSampRate = spkrSampRates[i];
			try
			{
				audioSupport.openSpkr(trialSampRate);
				spkrSampRate = trialSampRate;
				return true;
			}
			catch (Throwable t)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "openSpkr", String.valueOf(String.valueOf(new StringBuffer(
						"open at ").append(trialSampRate).append(": ").append(t))));
			}
		}
		return false;
	}

	/**
	 * Applies (if needed) automatic gain control and resampling to the data
	 * read from the mike, then passes it to {@link #fireOnInput(short[], int)}.
	 * The resulting data will be formatted in according to the codec's
	 * required input format, which is 8000-Hz, mono, 16-bit linear PCM (what
	 * Java calls signed, little endian).
	 *
	 * @param mikeSampBuf the array holding a sequence of one or more samples.
	 * @param mikeSampCnt the number of valid samples in <CODE>mikeSampBuf</CODE>.
	 * @param mikeSampRate the sampling rate (in Hz) of the mike samples.
	 */
	private void processMikeInput(short[] mikeSampBuf, int mikeSampCnt, int mikeSampRate)
	{
		/*
		 * The audio we get from the mike could be at any of a number of sampling
		 * rates and formats. We really need it in 8K-sample/second, mono,
		 * 16-bit data.
		 */
		int codecSampCnt = resample(mikeSampBuf, 0, mikeSampCnt, mikeSampRate,
						codecSampBuf, 0, CodecSampRate);

		/*
		 * If value of extra microphone gain has changed then reset the automatic
		 * gain and remember the changed value for next time.
		 */
		if (mikeExtraGain != mikeAGCPrevExtra)
		{
			mikeAGCSampCnt = 0;
			mikeAGCAvgAmp = 0;
			mikeAGCPrevExtra = mikeExtraGain;
		}

		/*
		 * Calculate the average of the absolute values of the samples.
		 */
		int avgAmp = 0;
		// The total fits in an int: at most 1920 samples of magnitude up to 32768.
		if (codecSampCnt > 0)
		{
			int totalAmp = 0;
			for (int i = 0; i < codecSampCnt; ++i)
				totalAmp += (codecSampBuf[i] < 0) ? -codecSampBuf[i] : codecSampBuf[i];
			avgAmp = totalAmp / codecSampCnt;
		}

		/*
		 * Calculate relative gain to be applied and then adjust
		 * relevant variables.
		 */
		float mikeAGCGain = 1;
		// No automatic gain is applied until at least one second (8000 codec samples) of history
		// exists, or when the block is silent. The gain moves the level toward the long-run
		// average, limited to 0.8 to 1.2.
		if (avgAmp != 0 && (mikeAGCSampCnt / CodecSampRate) >= MikeAGCMinTime)
		{
			// For example, a history average of 1000 with a current block average of 500 gives
			// 2.0, which is clamped to 1.2.
			mikeAGCGain = mikeAGCAvgAmp / avgAmp;
			if (mikeAGCGain < MikeAGCMinGain)
				mikeAGCGain = MikeAGCMinGain;
			else if (mikeAGCGain > MikeAGCMaxGain)
				mikeAGCGain = MikeAGCMaxGain;
		}
		// The first block after a reset seeds the running average directly.
		if (mikeAGCSampCnt == 0)
		{
			mikeAGCAvgAmp = avgAmp;
			mikeAGCSampCnt = codecSampCnt;
		}
		else
		{
			// This is a sample-weighted running average of the block amplitudes, measured before
			// any software gain is applied.
			mikeAGCAvgAmp = ((mikeAGCAvgAmp * mikeAGCSampCnt) + (avgAmp * codecSampCnt))
				/ (mikeAGCSampCnt + codecSampCnt);
			mikeAGCSampCnt += codecSampCnt;
			// The history is capped at ten seconds (80000 samples), so a new 1920-sample block
			// always keeps a weight of at least 1920 / 81920 and the average can keep adapting.
			if ((mikeAGCSampCnt / CodecSampRate) > MikeAGCMaxTime)
				mikeAGCSampCnt = MikeAGCMaxTime * CodecSampRate;
		}

		/*
		 * Apply the combined gain to the mike samples (if different from
		 * unity), saturating as needed.
		 */
		float mikeSoftwareGain = mikeExtraGain * mikeAGCGain;
		// Samples are clamped before the cast, so loud input saturates instead of wrapping around.
		if (mikeSoftwareGain != 1)
		{
			for (int i = 0; i < codecSampCnt; ++i)
			{
				float scaledSample = codecSampBuf[i] * mikeSoftwareGain;
				if (scaledSample < Short.MIN_VALUE)
					scaledSample = Short.MIN_VALUE;
				else if (scaledSample > Short.MAX_VALUE)
					scaledSample = Short.MAX_VALUE;
				codecSampBuf[i] = (short)scaledSample;
			}
		}

		/*
		 * Pass the processed samples on to the input listener.
		 */
		fireOnInput(codecSampBuf, codecSampCnt);
	}

	/**
	 * Removes a change listener.
	 *
	 * @param listener the listener to remove.
	 * @see #addChangeListener
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		Debug.lockEnter(this, "removeChangeListener", "changeLock", changeLock);
		synchronized (changeLock)
		{
			if (changeListenerVec.contains(listener))
			{
				ArrayList newList = (ArrayList)changeListenerVec.clone();
				newList.remove(listener);
				changeListenerVec = newList;
			}
		}
		Debug.lockLeave(this, "removeChangeListener", "changeLock", changeLock);
	}

	/**
	 * Removes an input listener.
	 *
	 * @param l the Input listener being removed.
	 * @see #addInputListener
	 */
	public void removeInputListener(InputListener l)
	{
		Debug.lockEnter(this, "removeInputListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
		{
			if (mikeListener == l)
				mikeListener = null;
		}
		Debug.lockLeave(this, "removeInputListener", "listenerLock", listenerLock);
	}

	/**
	 * Converts a buffer containing a sequence of 16-bit linear sample
	 * values from one sampling rate to another.
	 *
	 * @param sourceBuf the buffer containing the input sequence.
	 * @param sourceOff the index of the buffer element containing the first
	 *		  input sample.
	 * @param sourceCnt the number of input samples.
	 * @param sourceRate the sampling rate (in Hz) of the input samples.
	 * @param resultBuf the buffer that will receive the resampled output
	 *		  sequences.
	 * @param resultOff the index of the buffer element that will receive the
	 *		  first output sample.
	 * @param resultRate the sampling rate (in Hz) of the output samples.
	 *
	 * @return the number of output samples.
	 */
	int resample(short[] sourceBuf, int sourceOff, int sourceCnt, int sourceRate,
			short[] resultBuf, int resultOff, int resultRate)
	{
		// The output count scales by the rate ratio and truncates. For example, 1920 samples from
		// 8000 Hz to 44100 Hz gives 1920 * 44100 / 8000 = 10584, and 10584 samples from 44100 Hz
		// back to 8000 Hz gives 1920.
		int resultCnt = sourceCnt * resultRate / sourceRate;
		// When the counts are equal (for example when the two rates match), the samples are copied
		// unchanged and no interpolation is done.
		if (resultCnt == sourceCnt)
		{
			System.arraycopy(sourceBuf, sourceOff, resultBuf, resultOff, resultCnt);
		}
		else
		{
			// The first result sample maps onto the first source sample and the last onto the
			// last, so the end points are kept exactly and the samples in between are spread
			// evenly.
			for (int resultIdx = 0; resultIdx < resultCnt; ++resultIdx)
			{
				/* x_bp14 is the source position (relative to sourceOff, binary
				 * point at bit 14) corresponding to this result sample.
				 */
				long x_bp14 = ((long)resultIdx * (sourceCnt - 1) << 14) / (resultCnt - 1);
				int xIntPart = (int)(x_bp14 >> 14);
				int y;
				// A position that falls exactly on a source sample takes that sample directly.
				// This also keeps the interpolation loop from dividing by zero, since its
				// denominator x - i would be zero.
				if (x_bp14 == (xIntPart << 14))
				{
					y = sourceBuf[xIntPart + sourceOff];
				}
				else
				{
					/* Sum the nearby terms of the "sin(x) / x" interpolation about x.
					 */
					int first = Math.max(0, xIntPart - 4);
					int limit = Math.min(sourceCnt, xIntPart + 4);
					long sum_bp14 = 0;
					// Each sinc term sin(pi(x - i)) / (pi(x - i)) equals (-1)^i * sin(pi x) /
					// (pi(x - i)). So the loop sums only sample / (x - i) with alternating sign,
					// over up to eight source samples near x, clipped at both buffer ends, and the
					// common sin(pi x) / pi factor is applied once afterwards.
					for (int i = first; i < limit; i++)
					{
						// Shifting the sample left by 28 and dividing by a bp14 distance leaves
						// the term in bp14.
						long absTerm_bp14 = ((long)sourceBuf[i + sourceOff] << 28) / (x_bp14 - ((long)i << 14));
						if ((i & 0x01) == 0)
							sum_bp14 += absTerm_bp14;
						else
							sum_bp14 -= absTerm_bp14;
					}

					// Multiplying the bp14 sum by the bp14 sine factor and shifting right by 14
					// keeps the product in bp14.
					int y_bp14 = (int)((sineOfPiXOverPi_bp14(x_bp14) * sum_bp14) >> 14);
					// This rounds half away from zero on the magnitude, so positive and negative
					// values round symmetrically when dropping the 14 fraction bits.
					y = (y_bp14 < 0) ? -((-y_bp14 + (1 << 13)) >> 14) : (y_bp14 + (1 << 13)) >> 14;
					if (y > Short.MAX_VALUE)
						y = Short.MAX_VALUE;
					else if (y < Short.MIN_VALUE)
					y = Short.MIN_VALUE;
				}
				resultBuf[resultIdx + resultOff] = (short)y;
			}
		}

		return resultCnt;
	}

	/**
	 * The body of the run thread, the thread that does the actual work.
	 */
	public void run()
	{
		long spkrBusyTime = 0;
		int startSpkrTryCnt = 0;
		try
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		catch (Throwable t)
		{
			Debug.message(this, "run", "Cannot increase thread priority:\n"
				+ String.valueOf(String.valueOf(t)));
		}

		/* The following needs to be large enough to hold the largest
		 * number of samples we would ever pass to readMike.
		 * Currently, the most samples for a single read would occur
		 * at 48000Hz.
		 */
		short[] mikeSampBuf = new short[(AudioMaxSampRate * MikeSampMillis) / 1000];

		// Each pass does one kind of work, in priority order: pending mike toggles first, then
		// mike reads, then speaker output. While the mike is started, queued speaker data waits.
		while (!runMethodThread.isInterrupted())
		{
			if (toggleMike)
			{
				toggleMikeState();
				startSpkrTryCnt = 0;
			}
			else if (mikeStarted)
			{
				/*
				 * If simulating bug #2908, stop the microphone and restart
				 * it at 44100 Hz.
				 */
				if (simulateBug2908)
				{
					simulateBug2908 = false;
					try
					{
						audioSupport.closeMike();
						mikeStarted = false;
						audioSupport.openMike(44100);
						mikeStarted = true;
					}
					catch (Throwable t)
					{
						Debug.message(this, "run", "Simulation of bug 2908 failed: "
							+ String.valueOf(String.valueOf(t)));
					}
				}

				/*
				 * Read a specific number of samples from the microphone
				 * (specified in terms of time, in milliseconds). Because the
				 * audio sampling rate may vary, we need to provide a sample
				 * buffer large enough to handle 240 millis at the highest rate we
				 * will support.
				 */
				String diagnostic = null;
				int mikeSampCnt = (mikeSampRate * MikeSampMillis) / 1000;

				Debug.lockEnter(this, "run", null, this);
				synchronized (this)
				{
					try
					{
						audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
					}
					catch (Throwable t)
					{
						// A read ended by an interrupt is not reported to the user, but End is still sent.
						if (!((t instanceof IllegalThreadStateException)
							&& t.getMessage().equalsIgnoreCase("Interrupted")))
						{
							diagnostic = t.toString();
							if (diagnostic == null)
							diagnostic = "Unknown error";
						}
						else
							diagnostic = "";
						audioSupport.closeMike();
						mikeStarted = false;
						toggleMike = false;
					}
				}
				Debug.lockLeave(this, "run", null, this);

				if (diagnostic == null)
				{
					processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
				}
				else
				{
					// The listener is told the data sequence has ended, because the mike has been
					// closed.
					for (int i = 0; i < SendEnd.length; ++i)
						fireOnInput(SendEnd[i]);
					if (diagnostic.length() > 0)
					{
						Debug.message(this, "run", "Reading from mike: "
							+ String.valueOf(String.valueOf(diagnostic)));

						final String reasonMsg = diagnostic;
						Debug.swingInvokeLater(new Runnable() {
							public void run()
							{
								ModalDialog.showMessageDialog(
									owner, i18n.getString("HDAudio.cantReadMikeMsg", reasonMsg),
									i18n.getString("AudioSystem.errorTitle"),
									JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			}
			else if (spkrStarted)
			{
				// Nothing is left to queue. The speaker stays open while the device still holds
				// samples, and is closed only after a further 1000 ms with nothing buffered.
				if (spkrQueue.isEmpty() && unplayedBeepSamps <= 0)
				{
					if (audioSupport.getSpkrBuffered() > 0)
					{
						spkrBusyTime = System.currentTimeMillis();
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
						}
					}
					else if (System.currentTimeMillis() - spkrBusyTime >= 1000)
					{
						audioSupport.closeSpkr();
						spkrStarted = false;
					}
					else
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
				else
				{
					feedSpkr();
					spkrBusyTime = System.currentTimeMillis();
				}
			}
			else if (spkrQueue.isEmpty() && unplayedBeepSamps <= 0)
			{
				waitForWork();
			}
			else if (openSpkr())
			{
				// Opening the speaker is retried every 100 ms while data or beep samples are
				// pending.
				spkrStarted = true;
			}
			else if (++startSpkrTryCnt == MaxTryCnt)
			{
				// The equality test shows this dialog once per run of failures. Later attempts
				// sleep and retry until a mike toggle resets the count.
				JOptionPane.showMessageDialog(owner,
							i18n.getString("HDAudio.cantConnectSpkrMsg"),
							i18n.getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}

		// Whatever is still open is released on exit, and queued speaker data is discarded before
		// the support is terminated.
		if (mikeStarted)
		{
			audioSupport.closeMike();
			mikeStarted = false;
		}

		if (spkrStarted)
		{
			audioSupport.flushSpkr();
			audioSupport.closeSpkr();
			spkrStarted = false;
			unplayedBeepSamps = 0;
		}

		Debug.lockEnter(this, "run", null, this);
		synchronized (this)
		{
			spkrQueue.clear();
			spkrQueueAmt = 0;
		}
		Debug.lockLeave(this, "run", null, this);

		audioSupport.terminate();
	}

	/**
	 * Shows the source selection dialog.
	 *
	 * @param   parent - the component from which the dialog is displayed
	 *
	 * @see   #getPersistentAudioSource()
	 * @see   #setPersistentAudioSource(java.lang.String)
	 */
	public void selectAudioSource(Component parent)
	{
		audioSupport.selectAudioSource(parent);
	}

	/**
	 * Sets the mike boost value from an integer percentage value (0-100).
	 */
	public void setMikeBoost(int percent)
	{
		audioSupport.setMikeBoost(percent);
	}

	/**
	 * Sets the mike gain value from an integer percentage value in the range
	 * from 0 to 100, and computes the extra software gain from it.
	 */
	public void setMikeGain(int percent)
	{
		int prevGain = -3;
		if (AudioDebug.GAIN.show())
			prevGain = audioSupport.getMikeGain();
		audioSupport.setMikeGain(percent);
		// This is the same square law as in controlChanged: 0% gives 1, 50% gives 3.25, 100% gives
		// 10.
		mikeExtraGain = (percent * percent * (MikeExtraGainLim - 1)) / 10000 + 1;
		if (AudioDebug.GAIN.show())
			Debug.message(this, "setMikeGain", String.valueOf(String.valueOf(new StringBuffer(
				"req=").append(percent).append("%,gain=").
				append(audioSupport.getMikeGain()).append("%,prev=").
				append(prevGain).append("%,extra=").append(mikeExtraGain))));
	}

	/**
	 * Changes the ownership of the dialogs associated with this object and
	 * passes the new owner on to the audio support.
	 */
	public void setOwner(Component who)
	{
		owner = who;
		if (audioSupport != null)
			audioSupport.setOwner(owner);
	}

	/**
	 * Sets the preferred sample rate.
	 * @param sampRate the preferred sampling rate.
	 */
	public void setSampRate(int sampRate)
	{
		preferredSampRate = sampRate;
		Debug.message(this, "setSampRate", "Preferred sampling rate set to "
			+ String.valueOf(String.valueOf(preferredSampRate)));
	}

	/**
	 * Sets the speaker volume from an integer percentage value (0-100).
	 */
	public void setSpkrVolume(int percent)
	{
		int prevGain = -3;
		if (AudioDebug.GAIN.show())
			prevGain = audioSupport.getSpkrVolume();
		audioSupport.setSpkrVolume(percent);
		if (AudioDebug.GAIN.show())
			Debug.message(this, "setSpkrVolume", String.valueOf(String.valueOf(new StringBuffer(
				"req=").append(percent).append("%,gain=").
				append(audioSupport.getSpkrVolume()).append("%,prev=").
				append(prevGain))));
	}

	/**
	 * Plays the beep sound, loading it from the beep.aud resource or
	 * synthesizing it if the resource is not available.
	 */
	public void simulateBeep()
	{
		if (AudioDebug.SIMULATE_BUG_2908.isEnabled())
			if (mikeStarted)
				simulateBug2908 = true;

		/*
		 * If we haven't gotten the raw samples for the beep sound yet, try
		 * to load them from the beep.aud resource. If not present, generate
		 * our own.
		 */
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
				Debug.exception(this, "simulateBeep", t, false);
			}
			if (beepBytes != null && beepBytes.length / 2 >= 2000)
			{
				beepSamps = new short[beepBytes.length / 2];
				// beep.aud holds 16-bit little-endian samples: an unsigned low byte and a signed
				// high byte. Files shorter than 2000 samples (250 ms) are ignored.
				for (int i = 0; i < beepSamps.length; ++i)
					beepSamps[i] = (short)((beepBytes[2 * i] & 0xff) + 256 * beepBytes[2 * i + 1]);
			}
			else
			{
				// The fallback beep is 6000 samples (750 ms) of a 784 Hz sine at an amplitude of
				// 6553.
				beepSamps = new short[6000];
				for (int i = 0; i < beepSamps.length; ++i)
					beepSamps[i] = (short)(6553 *
						Math.sin(2 * Math.PI * i / CodecSampRate * 784));
			}
		}

		/*
		 * We can get multiple beep requests very close in time-- for example,
		 * from the key input layer's autorepeat mechanism. To avoid annoying
		 * our users, wait until we're sure that the currently playing beep
		 * (if any) is finished before starting another. Delaying an
		 * additional 100 milliseconds beyond that makes the multiple beep
		 * request rate look a bit more intentional. We're "swallowing" the
		 * extra beep request, not delaying its execution and then playing it
		 * (and so risk playing it later than useful).
		 */
		long beepMillis = 1000 * beepSamps.length / CodecSampRate;
		long currentTime = System.currentTimeMillis();
		long postBeepMillis = 100;
		// For the 750 ms fallback, requests arriving within 850 ms of the last accepted beep are
		// dropped.
		if (currentTime - lastBeepTime < beepMillis + postBeepMillis)
			return;

		lastBeepTime = currentTime;

		/*
		 * If the mike is idle, hand the beep samples to the run thread to be
		 * played with the speaker output. Otherwise play the beep on a
		 * separate thread, falling back to the system beep.
		 */
		if (!mikeStarted)
		{
			// The run thread picks up the beep through unplayedBeepSamps. The notify wakes it if
			// it is waiting for work.
			unplayedBeepSamps = beepSamps.length;
			Debug.lockEnter(this, "simulateBeep", null, this);
			synchronized (this)
			{
				notify();
			}
			Debug.lockLeave(this, "simulateBeep", null, this);
		}
		else
		{
			Thread beepThread = new Thread(new Runnable()
			{
				public void run()
				{
					// With the mike in use, the beep opens the speaker on its own thread.
					// Otherwise, under these conditions, the system beep is used instead.
					if (!audioSupport.getClass().getName().equals(
											"com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport")
											&& Platform.getOS() != 210 && openSpkr())
					{
						try
						{
							audioSupport.writeSpkr(beepSamps, 0, beepSamps.length);
						}
						catch (Throwable e) {}
						audioSupport.closeSpkr();
					}
					else
						toolkit.beep();
				}
			});
			beepThread.start();
		}
	}

	/**
	 * Computes a fixed-point approximation of sin(pi*x)/pi using
	 * polynomials over each half of the unit interval.
	 *
	 * @param x_bp14 the x value with binary point at bit 14
	 * (16384 represents 1.0).
	 * @return the computed result with binary point at bit 14.
	 */
	int sineOfPiXOverPi_bp14(long x_bp14)
	{
		long xInt = (x_bp14 >> 14);
		// This takes the fraction of x, with its 14 fraction bits widened to 16 (bp16).
		int t_bp16 = (int)(x_bp14 - (xInt << 14)) << 2;
		int sinOfPiTOverPi_bp16;
		// sin(pi t) is symmetric about t = 0.5, so fractions above one half are folded back into
		// [0, 0.5].
		if (t_bp16 >= (1 << 15))
			t_bp16 = (1 << 16) - t_bp16;
		// For t below 0.25 an odd polynomial in t is used, close to t - (pi^2 / 6) t^3. Above
		// that, a polynomial in (0.5 - t) is used. At t = 0.5 it yields 20860, which is 0.3183
		// (1/pi) in bp16.
		if (t_bp16 < (1 << 14))
		{
			int tt_bp16 = (t_bp16 * t_bp16) >> 16;
			sinOfPiTOverPi_bp16 = (int)(-107760 + (((tt_bp16 * 51831) >> 16)));
			sinOfPiTOverPi_bp16 = (1 << 16) + ((tt_bp16 * sinOfPiTOverPi_bp16) >> 16);
			sinOfPiTOverPi_bp16 = (t_bp16 * sinOfPiTOverPi_bp16) >> 16;
		}
		else
		{
			int s1_bp16 = (1 << 15) - t_bp16;
			int uu_bp16 = (s1_bp16 * s1_bp16) >> 16;
			sinOfPiTOverPi_bp16 = (int)(-102883 + ((uu_bp16 * 82056) >> 16));
			sinOfPiTOverPi_bp16 = 20860 + ((uu_bp16 * sinOfPiTOverPi_bp16) >> 16);
		}
		// This converts bp16 to bp14 with rounding. For example, x = 1.5 (24576 in bp14) gives
		// 20860, then (20862 >> 2) = 5215, negated below to about -0.3183.
		int sinOfPiTOverPi_bp14 = (sinOfPiTOverPi_bp16 + 2) >> 2;
		// sin(pi(n + t)) = (-1)^n sin(pi t), so the result is negated for an odd integer part.
		return (((xInt & 0x01) != 0) ? -sinOfPiTOverPi_bp14 : sinOfPiTOverPi_bp14);
	}

	/**
	 * Starts input from the mike, or asks the run thread to open it.
	 */
	public void startInput()
	{
		byte[] events = null;
		Debug.lockEnter(this, "startInput", null, this);
		synchronized (this)
		{
			/*
			 * If we're already going to toggle the audio by stopping, toggle it
			 * by clearing the toggleMike flag.
			 */
			if (toggleMike)
			{
				// A pending stop is cancelled. End followed by Begin is sent, so the listener
				// still sees a sequence boundary. If a start is already pending, nothing more is
				// needed.
				if (mikeStarted)
				{
					toggleMike = false;
					events = SendEndBegin;
				}
			}
			else if (!mikeStarted)
			{
				toggleMike = true;
				notify();
			}
			else
			{
				events = SendBegin;
			}
		}
		Debug.lockLeave(this, "startInput", null, this);
		// Events are fired after the monitor is released, so the listener does not run while
		// holding it.
		if (events != null)
		{
			for (int i = 0; i < events.length; ++i)
				fireOnInput(events[i]);
		}
	}

	/**
	 * Stops input from the mike (that is, stops and closes capture).
	 */
	public void stopInput()
	{
		byte[] events = null;
		Debug.lockEnter(this, "stopInput", null, this);
		synchronized (this)
		{
			/*
			 * If we're already going to toggle the audio by starting, toggle it
			 * by clearing the toggleMike flag.
			 */
			if (toggleMike)
			{
				if (!mikeStarted)
				{
					// A pending start is cancelled. The listener gets Begin and End, an empty
					// sequence, so each Begin it sees is matched by an End.
					toggleMike = false;
					events = SendBeginEnd;
				}
			}
			else if (!mikeStarted)
			{
				// Already stopped: only End is sent, so a stop is always confirmed to the
				// listener.
				events = SendEnd;
			}
			else
			{
				toggleMike = true;
				notify();
			}
		}
		Debug.lockLeave(this, "stopInput", null, this);
		if (events != null)
		{
			for (int i = 0; i < events.length; ++i)
				fireOnInput(events[i]);
		}
	}

	/**
	 * Invoked by the run thread when requested to toggle the state
	 * of the mike.
	 */
	private void toggleMikeState()
	{
		byte[] events = null;
		String msg = null;
		Debug.lockEnter(this, "toggleMikeState", null, this);
		synchronized (this)
		{
			// startInput or stopInput may have cancelled the request after the run thread saw the
			// flag.
			if (!toggleMike)
				return;

			if (!mikeStarted)
			{
				// The speaker is closed before the mike is opened, and any beep in progress is
				// dropped.
				if (spkrStarted)
				{
					audioSupport.closeSpkr();
					spkrStarted = false;
					unplayedBeepSamps = 0;
				}
				// Up to ten attempts are made, each 50 ms apart, so a failure is reported after
				// about half a second.
				for (int tryCnt = 1; tryCnt <= MaxTryCnt && !mikeStarted; tryCnt++)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					mikeStarted = openMike();
				}

				if (mikeStarted)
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
				if (mikeStarted)
				{
					audioSupport.closeMike();
					mikeStarted = false;
				}
				events = SendEnd;
			}
			toggleMike = false;
		}
		Debug.lockLeave(this, "toggleMikeState", null, this);
		if (events != null)
		{
			for (int i = 0; i < events.length; ++i)
				fireOnInput(events[i]);
		}
		if (msg != null)
		{
			JOptionPane.showMessageDialog(owner, msg,
						i18n.getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Blocks the current thread until it is notified that there is work
	 * to do or it is interrupted.
	 */
	void waitForWork()
	{
		Debug.lockEnter(this, "waitForWork", null, this);
		synchronized (this)
		{
			try
			{
				// The run loop re-checks its state after every wake-up, so an early or extra
				// notify only causes another pass.
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		Debug.lockLeave(this, "waitForWork", null, this);
	}

	/**
	 * Used to send audio data arriving from the network to the speaker.
	 */
	public void write(SampleDataEvent event)
	{
		Debug.lockEnter(this, "write", null, this);
		try
		{
			synchronized (this)
			{
				if (event == null)
					return;

				short[] data = event.getSamples();
				if (data == null)
					return;

				/* Add the samples to the queue to be played.
				 */
				spkrQueue.addLast(data);
				spkrQueueAmt += data.length;

				/*
				 * If too many samples are ready to play, give the user a
				 * chance to handle the situation.
				 */
				int backlog = spkrQueueAmt
										+ ((audioSupport.getSpkrBuffered() * CodecSampRate) / spkrSampRate);
				// The backlog is counted in codec samples. The device-buffered count is converted
				// from the speaker rate, for example 88200 samples at 44100 Hz count as 16000. The
				// first warning comes at 480000 (60 s).
				if (backlog >= spkrQueueLim)
				{
					int selection = JOptionPane.showConfirmDialog(owner,
						i18n.getString("HDAudio.backlogMsg",
								new Integer(backlog / CodecSampRate),
								new Integer(backlog)), i18n.getString("AudioSystem.warningTitle"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

					// Yes allows another 60 s before the next warning. No discards all queued and
					// buffered output and restores the 60 s limit.
					if (selection == JOptionPane.YES_OPTION)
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

				/* Tell the run thread there's work to do.
				 */
				if (!spkrQueue.isEmpty())
					notify();
			}
		}
		finally
		{
			Debug.lockLeave(this, "write", null, this);
		}
	}

	/**
	 * Returns estimate of amount of buffered audio output.
	 * @return milliseconds currently buffered for output to the speaker.
	 */
	public int getSpeakerBacklogMillis()
	{
		Debug.lockEnter(this, "getSpeakerBacklogMillis", null, this);
		try
		{
			synchronized (this)
			{
				long bufferLength = audioSupport.getSpkrBuffered();
				// For example, 22050 device samples at 44100 Hz plus 4000 queued codec samples
				// give 500 + 500 = 1000 ms.
				long bufferedMillis = 1000 * bufferLength / spkrSampRate;
				return (int)(bufferedMillis + (1000 * spkrQueueAmt / CodecSampRate));
			}
		}
		finally
		{
			Debug.lockLeave(this, "getSpeakerBacklogMillis", null, this);
		}
	}

	/**
	 * A listener (that is, consumer) for {@link ChangeEvent}s.
	 */
	public interface ChangeListener extends EventListener
	{
		/**
		 * Called when a change event occurs.
		 */
		void stateChanged(ChangeEvent event);
	}


	/**
	 * An event that can be consumed by a {@link ChangeListener}.
	 * Change events are used for signalling changes to
	 * the values of controls not represented by Swing component objects.
	 */
	public static class ChangeEvent extends EventObject
	{
		/**
		 * Creates a new instance of <CODE>ChangeEvent</CODE>.
		 *
		 * @param controlIdx one of: {@link HDAudio#MIKE_BOOST}, {@link HDAudio#MIKE_GAIN}, or
		 *		  {@link HDAudio#SPKR_VOLUME}.
		 */
		public ChangeEvent(int controlIdx)
		{
			super(new Integer(controlIdx));
		}
	}
}
