package com.dormelio.groupware.audio.module.windows;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Provides access to the audio mixer found on Windows platforms.
 * <p>
 * The Windows multimedia mixer API is called directly through native methods.
 * For more information, see the "Audio Mixer (Windows)" section in the
 * "Multimedia Audio(general)" section of the Windows Library in the MSDN
 * developer documentation.
 * </p>
 * <p>
 * The native methods called in this class act as a Mixer Audio Control Set.
 * The user of this class should create one mixer and configure all audio for
 * all audio devices at once.
 * </p>
 * <p>
 * Not all systems utilize audio mixers, so it can be called some audio controls
 * do not exist on some systems.
 * </p>
 * <br>
 * <b>Implementation:</b><br>
 * All operations in this class work on an open mixer (MMRESULT handle). If the
 * mixer is not open all audio control access will fail.
 * <p>
 * All native call methods are declared "private" to restrict access; and
 * accessed only from public methods defined for this class.
 * </p>
 * <p>
 * All audio control values are assumed to range between 0 to <code>MAX</code>.
 * </p>
 * <p>
 * Support for playback and recording mixers in the class constructor does not
 * require the audio devices to be open.
 * </p>
 * <p>
 * <code>JIWMixer.addChangeListener(JIWMixer.ChangeListener)</code>
 * should be used to register a change listener from the requesting application,
 * allowing all changes made to the windows mixer control to be handled without
 * needing to know the control numbers.
 * </p>
 */
public class JIWMixer implements Runnable {

	/**
	 * Defines the structure of an event for monitoring the execution of a change
	 * action.
	 */
	static public class ChangeEvent extends EventObject {

		/** Control number for the audio control with the change. */
		public final int CONTROL_IDX;

		/**
		 * Creates an event for monitoring the execution of a change action.
		 * 
		 * @param source
		 *            Event source object.
		 * @param idx
		 *            Audio control number that has a change.
		 */
		public ChangeEvent(final JIWMixer source, final int idx) {
			super(source);
			CONTROL_IDX = idx;
		}

	}

	/**
	 * ChangeEvent listener for mixer control changes.
	 */
	public interface ChangeListener extends EventListener {
		/**
		 * Called when an audio control change occurs.
		 * 
		 * @param e
		 *            Change event with the control change information.
		 */
		public void stateChanged(final ChangeEvent e);
	}

	/** A maximum range value for all audio control values. */
	static public final int MAX = 10000;

	/** A minimum range value for boolean audio control values. */
	static public final int OFF = 0;

	/** A maximum range value for boolean audio control values. */
	static public final int ON = 10000;

	/** Index for platform playback mixer master mute control. */
	static public final int PLAY_MASTER_MUTE = 0;

	/** Index for platform playback mixer master volume control. */
	static public final int PLAY_MASTER_VOLUME = 1;

	/** Index for platform playback mixer microphone mute control. */
	static public final int PLAY_MIKE_MUTE = 2;


	/** Index for platform playback mixer wave mute control. */
	static public final int PLAY_WAVE_MUTE = 3;

	/** Index for platform playback mixer wave volume control. */
	static public final int PLAY_WAVE_VOLUME = 4;

	/** Index for platform recording mixer microphone boost control. */
	static public final int REC_MIKE_BOOST = 5;

	/** Index for platform recording mixer microphone volume control. */
	static public final int REC_MIKE_GAIN = 6;

	/** Index for platform recording mixer microphone mute control. */
	static public final int REC_MIKE_MUTE = 7;

	/** Index for platform recording mixer microphone select control. */
	static public final int REC_MIKE_SELECT = 8;


	/** Mixer handle that is not open. */
	private static final int CLOSED_HND = 0;

	/** Dynamically loaded library name. */
	private static final String LIB_NAME = "JIWMixer";

	static {
		// If this library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
		// and no mixer object can be created.
		System.loadLibrary(LIB_NAME);
	}

	// -------------------
	// native method calls
	// -------------------

	private static native void nativeCloseMixer(final int mixerHnd);
	
	/**
	 * Control indices PLAY_MASTER_MUTE to REC_MIKE_SELECT are passed to the native side unchanged
	 * and come back in ChangeEvent.CONTROL_IDX, so their numbers have to match the native library.
	 * Values use the 0..10000 mixer scale, not JIWAudio.MAX.
	 */
	private static native int nativeGetControlValue(final int mixerHnd,
			final int idx);

	private static native int nativeGetMixerCount();


	private static native String nativeGetMixerName(final int idx);

	private static native String nativeGetPlaybackMixerName(final int mixerHnd);

	private static native String nativeGetRecordingMixerName(final int hnd);

	private static native int nativeOpenMixer(final int playbackIdx, final int recordingIdx);


	
	private static native int nativeOpenWaveDevMixer(final String playbackDev,final String recordingDev);

	private static native boolean nativeSetControlValue(final int mixerHnd,
			final int idx, final int value);

	/*
	 * Polls the mixer controls and reports changes through controlChanged(int)
	 * until stopMonitoring is set.
	 */
	private native void nativeMonitorControls(final int mixerHnd);

	// ---------------------------
	// java to native method calls
	// ---------------------------

	/**
	 * Get the number of available mixers on the platform. The mixer may have
	 * audio controls for the platform recording and playback audio devices, and
	 * the same mixer can support both recording and playback.
	 * <p>
	 * Implementation: The <code>mixerGetNumDevs</code> Windows multimedia
	 * function is called, and the result is returned directly.
	 * </p>
	 * 
	 * @return the number of platform mixers available
	 */
	public static int getMixerCount() {
		return nativeGetMixerCount();
	}


	/**
	 * The name of a specific mixer on the platform. The mixer may have audio
	 * controls for the platform recording and playback audio devices, and the
	 * same mixer can support both recording and playback.
	 * <p>
	 * Implementation: The <code>mixerGetID</code> Windows multimedia function
	 * is called to request the platform mixer handle. The
	 * <code>mixerGetDevCaps</code> Windows multimedia function is called to
	 * return the mixer details structure, and <code>szPname</code> is read
	 * from the returned structure.
	 * </p>
	 * 
	 * @param idx
	 *            the platform index of a specific mixer to be queried
	 * 
	 * @return the driver identifier of the platform mixer, or <code>null</code>
	 *         if the platform does not support the mixer number requested
	 * 
	 * @see #getPlaybackMixerName()
	 * @see #getRecordingMixerName()
	 */
	public static String getMixerName(final int idx) {
		return nativeGetMixerName(idx);
	}

	/**
	 * Creates a mixer control for the specified playback and recording audio
	 * devices. The mixer has been identified, but will not be opened until
	 * {@link #openMixer()}is called.
	 * <p>
	 * Implementation: Supplied parameters are checked against the number of
	 * mixers on the system. The audio devices are not tested at this point for
	 * support of the desired audio characteristics. This allows the mixer
	 * object to be create by a non-UI object without handling any platform
	 * specifics.
	 * </p>
	 * 
	 * @param playbackMixerIdx
	 *            playback (speaker) mixer number, from 0 to the mixer count.
	 * @param recordingMixerIdx
	 *            recording (microphone) mixer number, from 0 to the mixer
	 *            count.
	 * 
	 * @exception IllegalArgumentException
	 *                if either mixer number is out of range
	 * 
	 * @see #openMixer()
	 */
	public JIWMixer(final int playbackMixerIdx, final int recordingMixerIdx) {
		if ((playbackMixerIdx < 0) || (playbackMixerIdx > nativeGetMixerCount())) {
			throw new IllegalArgumentException("Invalid playback mixer index.");
		}
		if ((recordingMixerIdx < 0) || (recordingMixerIdx > nativeGetMixerCount())) {
			throw new IllegalArgumentException("Invalid recording mixer index.");
		}
		// Selects the index-based native open in openMixer. Nothing is opened here.
		openWaveDevMixer =false;
		this.playbackMixerIdx = playbackMixerIdx;
		this.recordingMixerIdx = recordingMixerIdx;
	}
	
	/**
	 * Name specific constructor.
	 * 
	 * @param 	playbackDev		Assigned playback wave device name.
	 * @param	recordingDev	Assigned recording wave device name.
	 */
	public JIWMixer(final String playbackDev,final String recordingDev)
	{
		// No checks are made here. Either name may be null, which WinAudioSupport passes when the
		// matching wave device is not open. The names are only used once openMixer runs.
		openWaveDevMixer = true;
		wavePlaybackDevName = playbackDev;
		waveRecordingDevName = recordingDev;
	}


	/**
	 * Adds a listener that will be notified when a mixer control of this class
	 * changes. Listeners can be added only after the mixer is opened. The
	 * first listener added starts the thread monitoring the mixer.
	 * <p>
	 * Implementation: Checks to see if the specified listener is registered, and
	 * adds it to the listener list.
	 * </p>
	 * 
	 * @param l
	 *            the {@link ChangeListener}to add
	 * 
	 * @exception IllegalStateException
	 *                if mixer is not open
	 */
	public void addChangeListener(final ChangeListener l) {
		// The handle check is made outside the lock. It refuses registration before openMixer
		// because run hands this handle to the native monitor.
		if (mixerHnd == CLOSED_HND)
			throw new IllegalStateException("Mixer not open");

		Debug.lockEnter(this, "addChangeListener", "listenerLock",listenerLock);

		synchronized (listenerLock) {
			if (!listenerVec.contains(l)) {
				/*
				 * Clone the list of listeners. This list must be cloned rather
				 * than modified, to avoid a ConcurrentModificationException on
				 * other threads that may be examining the list while this
				 * happens.
				 */
				final ArrayList<ChangeListener> vec = (ArrayList<ChangeListener>) listenerVec
						.clone();
				vec.add(l);
				listenerVec = vec;

				// The thread is started inside the lock, so two concurrent first registrations
				// cannot start two monitors. The count returns to 1 after all listeners have been
				// removed and one is added again, so a new thread starts then, once the old
				// monitor has stopped.
				if (listenerVec.size() == 1) {
					while ((monitorThread != null) && monitorThread.isAlive()) {
						stopMonitoring = true;
						try {
							Thread.sleep(50);
						} catch (final Exception ignored) {
							// Needed to sleep, that's all.
						}
					}
					monitorThread = new Thread(this, "JIWMixerMonitor");
					monitorThread.setDaemon(true);
					monitorThread.start();
				}
			}
		}

		Debug.lockLeave(this, "addChangeListener", "listenerLock",listenerLock);
	}
	
	/**
	 * Close the open mixer. Removes all listeners and stops the thread
	 * monitoring the mixer.
	 * <p>
	 * Implementation: If the mixer has not been opened do nothing.
	 * </p>
	 * 
	 * @see #openMixer()
	 */
	public void closeMixer() {
		// Returns at once if the mixer was never opened or the native open returned CLOSED_HND, so
		// a second close does nothing.
		if (mixerHnd == CLOSED_HND)
			return;

		Debug.lockEnter(this, "closeMixer", "listenerLock", listenerLock);

		synchronized (listenerLock) {
			listenerVec = new ArrayList<ChangeListener>();

			/*
			 * Ask the monitor thread to stop, and wait for it to stop.
			 */
			while ((monitorThread != null) && monitorThread.isAlive()) {
				// The request is repeated on every pass because run clears the flag when the
				// thread starts. A single assignment made before that point could be lost, and the
				// loop would then never end.
				stopMonitoring = true;
				try {
					// Polls every 50 ms with the lock held throughout, so add and remove calls
					// wait until the monitor has stopped.
					Thread.sleep(50);
				} catch (final Exception ignored) {
					// Needed to sleep, that's all.
				}
			}

			monitorThread = null;
		}

		Debug.lockLeave(this, "closeMixer", "listenerLock", listenerLock);

		// The native close comes only after the monitor thread has ended, so the native monitor
		// never works on a closed handle.
		nativeCloseMixer(mixerHnd);
		mixerHnd = CLOSED_HND;

	}

	/**
	 * A specified mixer control has changed. Notifies all listeners that the
	 * control has changed. This method must be called after the control value
	 * has changed by the thread monitoring the mixer.
	 * <p>
	 * Implementation: Creates a change event instance, and then call the
	 * <code>stateChanged(ChangeEvent)</code> method on each listener with the
	 * created change event.
	 * </p>
	 * 
	 * @param ctrlIdx
	 *            the mixer control index of a specific mixer control
	 */
	protected void controlChanged(final int ctrlIdx) {
		final ChangeEvent e = new ChangeEvent(this, ctrlIdx);

		// The field is read once to build the iterator, which gives a snapshot. Add and remove
		// replace the list rather than change it, so this loop runs without the lock.
		for (final Iterator i = listenerVec.iterator(); i.hasNext();) {
			final ChangeListener l = (ChangeListener) i.next();
			// A failing listener is logged and skipped, so the remaining listeners and the monitor
			// thread keep running.
			try {
				l.stateChanged(e);
			} catch (final Exception ex) {
				Debug.exception(this, "controlChanged", ex, true);
			}
		}
	}

	/**
	 * Get the operating system input control value.
	 * 
	 * @param idx
	 *            the mixer control number to be queried
	 * 
	 * @return mixer control value that can range between 0 to
	 *         <code>MAX</code>. A <code>-1</code> is returned on a mixer
	 *         control does not exist for the specified mixer or input
	 */
	public int getControlValue(final int idx) {
		// With the mixer closed, CLOSED_HND is passed and access fails as described for this
		// class. A control that does not exist returns -1.
		return nativeGetControlValue(mixerHnd, idx);
	}
	
	public String getPlaybackMixerName() {
		// A null result means no mixer was found for the playback device. WinAudioSupport checks
		// this right after opening.
		return nativeGetPlaybackMixerName(mixerHnd);
	}
	
	public String getRecordingMixerName() {
		return nativeGetRecordingMixerName(mixerHnd);
	}

	/**
	 * Opens the specified playback and recording mixers. Once the mixer is
	 * opened it can be monitored, and the mixer control values may change
	 * without other intervention by the application.
	 * <p>
	 * Implementation: Opens the mixers either by wave device names or by mixer
	 * numbers, depending on the constructor used, and keeps the returned mixer
	 * handle.
	 * </p>
	 * 
	 * @exception IllegalStateException
	 *                thrown if the mixer is already open
	 */
	public void openMixer() {
		// The native open result is stored as it is. If it equals CLOSED_HND, the object still
		// counts as closed: listeners are refused and openMixer may be called again.
		if (mixerHnd != CLOSED_HND)
			throw new IllegalStateException("mixer already open");
		
		if(openWaveDevMixer){
			mixerHnd = nativeOpenWaveDevMixer(wavePlaybackDevName,waveRecordingDevName);
		} else{
			mixerHnd = nativeOpenMixer(playbackMixerIdx, recordingMixerIdx);
		}
	}

	/**
	 * Removes a <code>ChangeListener</code> from this mixer. Listeners can be
	 * added or removed after the mixer is opened.
	 * <p>
	 * Implementation: Checks to see if the specified listener is registered,
	 * and removes it from the listener list. Removing the last listener asks
	 * the monitor thread to stop.
	 * </p>
	 * 
	 * @param l
	 *            the <code>ChangeListener</code> to remove
	 * 
	 * @exception IllegalStateException
	 *                thrown if the mixer is not open
	 */
	public void removeChangeListener(final ChangeListener l) {

		if (mixerHnd == CLOSED_HND)
			throw new IllegalStateException("Mixer not open");

		Debug.lockEnter(this, "removeChangeListener", "listenerLock",
				listenerLock);

		synchronized (listenerLock) {
			if (listenerVec.contains(l)) {

				/*
				 * Clone the list of listeners. This list must be cloned rather
				 * than modified, to avoid a ConcurrentModificationException on
				 * other threads that may be examining the list while this
				 * happens.
				 */
				final ArrayList<ChangeListener> vec = (ArrayList<ChangeListener>) listenerVec
						.clone();
				vec.remove(l);
				listenerVec = vec;
				// Only the stop flag is set. The thread is not joined, and monitorThread keeps its
				// value until closeMixer runs.
				if (listenerVec.size() == 0) {
					stopMonitoring = true;
				}
			}
		}

		Debug.lockLeave(this, "removeChangeListener", "listenerLock",
				listenerLock);
	}

	/**
	 * Monitors the defined mixer controls, and call the
	 * <code>controlChanged(int)</code> method when the state of one the
	 * controls has changed. This method is called in a dedicated thread, and
	 * runs until the thread is asked to stop.
	 */
	public void run() {
		// Clears any stop request left over from an earlier monitor so this thread can run.
		// closeMixer copes with this by setting the flag again on each pass.
		stopMonitoring = false;
		// Returns only after the native loop sees stopMonitoring set. Changes are reported from
		// this thread through controlChanged.
		nativeMonitorControls(mixerHnd);
	}

	/**
	 * A specific mixer control value to be set. The mixer control value ranges
	 * between <code>0</code> and <code>MAX</code>.
	 * 
	 * @param idx
	 *            the mixer control number to be set-up
	 * @param value
	 *            the mixer control value to be set
	 */
	public boolean setControlValue(final int idx, final int value) {
		// The value is passed on without any range check here.
		return nativeSetControlValue(mixerHnd, idx, value);
	}

	/** Handle of the open mixer, or CLOSED_HND when not open. */
	private int mixerHnd = CLOSED_HND;
	/** Lock guarding changes to the listener list. */
	private Object listenerLock = new Object();
	/** List of current registered change listeners. */
	private ArrayList listenerVec = new ArrayList();
	/** Light-weight thread for the assigned mixer. */
	private Thread monitorThread = null;
	/** Should the Windows Wave Devices be used for mixer access. */
	private boolean openWaveDevMixer = false;
	/** Playback mixer index. -1 indicates no playback mixer assigned. */
	private int playbackMixerIdx = -1;
	/** Set to ask the monitor thread to stop. */
	private boolean stopMonitoring = false;
	/** Recording mixer index. -1 indicates no recording mixer assigned. */
	private int recordingMixerIdx = -1;
	/** Playback Wave Device name. */
	private String wavePlaybackDevName = null;
	/** Recording Wave Device name. */
	private String waveRecordingDevName = null;
}
