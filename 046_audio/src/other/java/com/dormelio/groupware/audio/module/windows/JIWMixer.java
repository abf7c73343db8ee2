package com.dormelio.groupware.audio.module.windows;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * JIWMixer is an interface to the Microsoft Windows mixer services. This
 * implementation supports only a small capability set of the native mixer.<p>
 *
 * This class wraps the methods implemented in the JIWMixer native library.
 * It declares the native methods and handles the details of accessing them,
 * including loading the system library and passing the mixer manager handle.<p>
 *
 * Objects of type JIWMixer maintain a handle to a native mixer manager data
 * structure from construction until termination.  Methods will throw on
 * errors that can be detected at this level.
 */
public class JIWMixer implements Runnable
{
	/** name of the native mixer library */
	private static final String LIB_NAME = "JIWMixer";

	/** bounds for control values */
	public static final int MAX = 10000, ON = 10000, OFF = 0;

	/** mixer control indexes */
	public static final int PLAY_INPUT_MUTE = 0;
	/**
	 * Index values are passed unchanged as controlIx to the native get, set and change-event
	 * calls.
	 */
	public static final int PLAY_MASTER_MUTE = 1;
	public static final int PLAY_MASTER_VOLUME = 2;
	public static final int PLAY_WAVE_MUTE = 3;
	public static final int PLAY_WAVE_VOLUME = 4;
	public static final int REC_INPUT_GAIN = 5;
	public static final int REC_INPUT_MUTE = 6;
	public static final int REC_INPUT_SELECT = 7;
	public static final int REC_MIKE_BOOST = 8;

	/**
	 * Handle value meaning no native manager exists, before creation or after terminate.
	 */
	private static final int CLOSED_HND = 0;
	private long mixerMgrHnd = 0;

	//======================================================================
	// --- Mixer events ---

	/**
	 * JIWMixer.ChangeListener is an interface to receive notice of mixer
	 * state changes.  Listeners should not perform prolonged or unbounded
	 * processing in their handler.
	 */
	public static interface ChangeListener extends EventListener
	{
		/** invoked when a mixer control state is changed.
		 * @param ev is the state change event object.
		 */
		public void stateChanged(ChangeEvent ev);
	}

	public static class ChangeEvent extends EventObject
	{
		/** index of the control whose state was changed. */
		public final int CONTROL_IDX;

		/**
		 * creates a mixer control state change event object.
		 * @param mxr is the mixer whose control state
		 * changed.
		 * @param idx is the index of the control whose
		 * state changed.
		 */
		public ChangeEvent(JIWMixer mxr, final int idx)
		{
			super(mxr);
			CONTROL_IDX = idx;
		}
	}

	// ------------------------------------------------------------------
	// --- Java JNI dynamic library loading ---

	static {
		/* load the native JNI dynamic library */
		System.loadLibrary(LIB_NAME);
		// Runs once, when the class is first initialised. Every native method depends on this
		// load.
		LogSupport.message("Loaded native library " + LIB_NAME + ", version " +
			 nativeGetVersion());
	}

	// ------------------------------------------------------------------
	// --- JIWMixer public static interface ---

	/**
	 * get the number of Windows mixers detected
	 * @return integer containing the number of mixers
	 */
	public static int getMixerCount()
	{
		return nativeGetMixerCount();
	}

	//======================================================================
	// === Implementation ===

	{
		// Runs in every constructor, so each instance owns a native manager from construction
		// until terminate.
		mixerMgrHnd = nativeCreateMixerManager();
	}

	/** listener data structure corresponding to vector of active listeners */
	private ArrayList listenerVec = new ArrayList();

	/** lock for listener accesses */
	private Object listenerLock = new Object();

	/** playback mixer device index when open */
	private int playbackMixerIdx = -1;

	/** recording mixer device index when open */
	private int recordingMixerIdx = -1;

	/** thread that monitors the mixer controls */
	private Thread monitorThread = null;

	/** stop monitoring controls request trigger */
	private boolean stopMonitoring = false;

	/** playback (wave) audio device name */
	private String wavePlaybackDevName = null;

	/** recording (wave) audio device name */
	private String waveRecordingDevName = null;

	//----------------------------------------------------------------------
	//--- implementation open, close, and termination methods ---

	/**
	 * adds a listener to be notified of mixer control state changes.
	 * The first listener added starts the monitor thread.  Listeners
	 * are invoked using a SwingRunnerSupport.invokeLater.
	 *
	 * @param l is the listener to add.
	 *
	 * @throws IllegalStateException if mixer has not been opened.
	 */
	public void addChangeListener(ChangeListener l)
	{
		// Major version 6 and above returns silently, even when the mixer is closed. No listener
		// is stored and no monitor thread starts.
		if (Platform.getVersion() > 5)
		{
			// not used on Vista and above (CoreAudio is used there
			// instead)
			return;
		}
		// Checked after the version test, so on version 6 and above a closed mixer is not reported
		// here.
		if (mixerMgrHnd == CLOSED_HND)
			throw new IllegalStateException("Mixer not open");
		Debug.lockEnter(this, "addChangeListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
		{
			if (!listenerVec.contains(l))
			{
				// Copy-on-write: controlChanged iterates listenerVec on the Swing thread without
				// the lock, so the list is replaced, never changed in place. Running iterations
				// keep the old list and see no ConcurrentModificationException.
				ArrayList nlv = (ArrayList)listenerVec.clone();
				nlv.add(l);
				listenerVec = nlv;
				// Only the 0 to 1 transition starts a monitor thread; a duplicate add leaves the
				// size unchanged and starts nothing.
				if (1 == listenerVec.size())
				{
					// wait for a monitor thread still stopping from an
					// earlier removal of the last listener
					while ((null != monitorThread) &&
						    monitorThread.isAlive())
					{
						stopMonitoring = true;
						try
						{
							Thread.sleep(50);
						}
						catch (Exception ignored)
						{
							/* only occurs on interrupt */
						}
					}
					monitorThread = new WorkerThread(this,
						 "JIWMixerMonitor");
					monitorThread.setDaemon(true);
					monitorThread.start();
				}
			}
		}
		Debug.lockLeave(this, "addChangeListener", "listenerLock", listenerLock);
	}

	/**
	 * closes any open playback mixer but allows the mixer manager to
	 * remain open.
	 */
	public void closePlaybackMixer()
	{
		// Passes the handle without checking it; terminate calls this before destroying the
		// manager.
		nativeClosePlaybackMixer(mixerMgrHnd);
	}

	/**
	 * closes any open recording mixer but allows the mixer manager to
	 * remain open.
	 */
	public void closeRecordingMixer()
	{
		nativeCloseRecordingMixer(mixerMgrHnd);
	}

	/**
	 * fires a mixer control change event to the listeners on the Swing
	 * thread after a change has been detected.
	 */
	protected void controlChanged(int ctrlIx)
	{
		// Built on the calling thread, usually the monitor thread, and delivered later on the
		// Swing thread.
		final ChangeEvent ev = new ChangeEvent(this, ctrlIx);
		SwingRunnerSupport.invokeLater (new Runnable()
		{
			public void run()
			{
				// listenerVec is read when this runnable runs, not when the event was made.
				// Listeners removed or cleared by terminate in between are not called.
				Iterator lsi = listenerVec.iterator();
				while (lsi.hasNext())
				{
					ChangeListener cl = (ChangeListener)lsi.next();
					// A failing listener is logged so the remaining listeners still get the event.
					try
					{
						cl.stateChanged(ev);
					}
					catch (Exception ex)
					{
						LogSupport.exception(this,
							 "controlChanged", ex,
							 true);
					}
				}
			}
		});
	}

	/**
	 * create the native mixer manager data structure.  A mixer manager is
	 * created during instance construction, so this is only needed after
	 * terminate.
	 *
	 * @throws IllegalStateException if a mixer manager already exists.
	 */
	public void createMixerManager()
	{
		// Guards against leaking the current native manager by overwriting its handle.
		if (mixerMgrHnd != CLOSED_HND)
			throw new IllegalStateException("Mixer manager already " +
				 "exists");
		mixerMgrHnd = nativeCreateMixerManager();
	}

	/**
	 * enumerate the source lines defined for a wave-in device.
	 *
	 * @param devName is the target device name.
	 *
	 * @return a String array containing the selectable source line names.
	 */
	public static String[] enumerateWaveInSourceLines(String devName)
	{
		return nativeEnumerateWaveInSourceLines(devName);
	}

	/**
	 * get the current state of a native control. Event listeners should be
	 * used to track the immediate state of these controls since they can be
	 * changed outside this application. This method is expected to be
	 * called on the Swing event thread; other callers are logged.
	 *
	 * @param controlIx is the control index of the control to get
	 *
	 * @return for a mute or select control the state is OFF = 0 or ON
	 * = 10000
	 */
	public int getControlValue(int controlIx)
	{
		// An off-thread call is only logged; the native read still happens and its value is
		// returned.
		if (!SwingUtilities.isEventDispatchThread())
		{
			LogSupport.exception(this, "getControlValue",
				 new RuntimeException("Called off Swing " +
					"thread: " +
					Thread.currentThread()),
				 true);
		}
		return nativeGetControlValue(mixerMgrHnd, controlIx);
	}

	/**
	 * Gets the name of the selected recording source line. This method is
	 * only meaningful after the recording mixer has been opened.
	 *
	 * @return the source line name.
	 */
	public String getSelectedRecordingLineName()
	{
		return nativeGetSelectedRecordingLineName(mixerMgrHnd);
	}

	/**
	 * attempts to open a playback mixer for the specified playback device.
	 *
	 * @param deviceName is the name of the playback (wave-out) device to
	 * open.
	 * @return true if successful, false otherwise.
	 */
	public boolean openPlaybackMixer(String deviceName)
	{
		return nativeOpenPlaybackMixer(mixerMgrHnd, deviceName);
	}

	/**
	 * attempts to open a recording mixer for the specified recording
	 * device.
	 *
	 * @param deviceName is the name of the recording (wave-in) device to
	 * open.
	 * @param lineName is one of the line names enumerated for the wave-in
	 * device.
	 * @return true if successful, false otherwise.
	 */
	public boolean openRecordingMixer(String deviceName, String lineName)
	{
		return nativeOpenRecordingMixer(mixerMgrHnd, deviceName, lineName);
	}

	/**
	 * removes a listener to be notified of mixer control state changes.
	 * Removing the last listener requests the monitor to stop.
	 *
	 * @param l is the listener to remove.
	 *
	 * @throws IllegalStateException if mixer has not been opened.
	 */
	public void removeChangeListener(ChangeListener l)
	{
		// Unlike addChangeListener, there is no version check here, so a closed mixer throws on
		// every platform.
		if (mixerMgrHnd == CLOSED_HND)
			throw new IllegalStateException("Mixer not open");
		Debug.lockEnter(this, "removeChangeListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
		{
			if (listenerVec.contains(l))
			{
				ArrayList nlv = (ArrayList)listenerVec.clone();
				nlv.remove(l);
				listenerVec = nlv;
				// Reaching zero listeners only sets the stop request. monitorThread stays set
				// until terminate clears it.
				if (0 == listenerVec.size())
					stopMonitoring = true;
			}
		}
		Debug.lockLeave(this, "removeChangeListener", "listenerLock", listenerLock);
	}

	/**
	 * Runnable interface to monitor mixer controls for external change.
	 * Runs on the monitor thread inside the native monitor call.
	 */
	public void run()
	{
		// Clears any stop request left by an earlier removal of the last listener, so a newly
		// started monitor is not told to stop at once.
		stopMonitoring = false;
		nativeMonitorControls(mixerMgrHnd);
	}

	/**
	 * sets a native control to the specified value.  When called off the
	 * Swing event thread, the change is posted to that thread.
	 *
	 * @param controlIx is the control index of the control to set
	 * @param newValue is the control value, e.g., for a mute or select
	 * control the state is OFF = 0 or ON = 10000.
	 */
	public void setControlValue(final int controlIx, final int newValue)
	{
		// Off the Swing thread the call returns before the value is applied. The posted runnable
		// re-enters on the event thread and takes the direct branch.
		if (SwingUtilities.isEventDispatchThread())
		{
			nativeSetControlValue(mixerMgrHnd, controlIx, newValue);
		}
		else
		{
			SwingRunnerSupport.invokeLater (new Runnable()
			{
				public void run()
				{
					setControlValue(controlIx, newValue);
				}
			});
		}
	}

	/**
	 * terminate the mixer including closing any open mixers, stopping the
	 * monitor thread, and removing the native mixer manager data structure.
	 */
	public void terminate()
	{
		if (mixerMgrHnd != CLOSED_HND)
		{
			closePlaybackMixer();
			closeRecordingMixer();
			Debug.lockEnter(this, "terminate", "listenerLock", listenerLock);
			synchronized(listenerLock)
			{
				ArrayList nlv = new ArrayList();
				listenerVec = nlv;
				// Polls every 50 ms while holding listenerLock, so add and remove calls block
				// until the monitor thread has exited. An interrupt only shortens one sleep; it
				// does not end the wait.
				while ((null != monitorThread) &&
					    monitorThread.isAlive())
				{
					stopMonitoring = true;
					try
					{
						Thread.sleep(50);
					}
					catch (Exception ignored)
					{
						/* only occurs on interrupt */
					}
				}
				monitorThread = null;
			}
			Debug.lockLeave(this, "terminate", "listenerLock", listenerLock);
			// The handle is destroyed only after the monitor thread is gone, since that thread
			// passed the same handle to nativeMonitorControls.
			nativeDestroyMixerManager(mixerMgrHnd);
			// Resetting to CLOSED_HND makes a repeated terminate a no-op and lets
			// createMixerManager build a new manager.
			mixerMgrHnd = CLOSED_HND;
		}
	}

	//----------------------------------------------------------------------
	//--- method natives ---

	/**
	 * creates the native mixer manager data structure.
	 *
	 * @see #terminate for freeing the mixer manager data structure and
	 * handle.
	 *
	 * @return the native mixer manager handle to the newly created data
	 * structure
	 */
	private static native long nativeCreateMixerManager();

	/**
	 * destroys the native mixer manager data structure.
	 * <p>This must be called before it is recreated by
	 * <code>nativeCreateMixerManager</code>.
	 * </p>
	 *
	 * @param mHnd is the handle for the native mixer manager data structure
	 */
	private static native void nativeDestroyMixerManager(long mHnd);

	/**
	 * accessor to get the version of the native library.
	 *
	 * @return the version as a <code>String</code>
	 */
	private static native String nativeGetVersion();

	/**
	 *
	 * @return the number of mixers detected
	 */
	private static native int nativeGetMixerCount();

	/**
	 * open a playback mixer
	 */
	private static native boolean nativeOpenPlaybackMixer(long mMgrHnd, String deviceName);
	private static native void nativeClosePlaybackMixer(long mMgrHnd);

	/**
	 * open a recording mixer
	 */
	private static native boolean nativeOpenRecordingMixer(long mMgrHnd, String deviceName,
		String lineName);
	private static native void nativeCloseRecordingMixer(long mMgrHnd);

	/**
	 * enumerate the source lines defined for a wave-in device
	 */
	private static native String[] nativeEnumerateWaveInSourceLines(String deviceName);

	/**
	 * native methods to get and set controls
	 */
	private static native boolean nativeSetControlValue(long mMgrHnd, int controlIx,
		int newValue);
	private static native int nativeGetControlValue(long mMgrHnd, int controlIx);
	private static native String nativeGetSelectedRecordingLineName(long mMgrHnd);

	/**
	 * The only instance native. It runs on the monitor thread, and that thread ends when this call
	 * returns; terminate waits for that.
	 */
	private native void nativeMonitorControls(long mMgrHnd);

	//----------------------------------------------------------------------
}
