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

/**
 * Java Interface to Windows Mixer API Provides access to a subset of the
 * capabilities provided by the Windows Mixer API.
 * <P>
 * NOTE: The Mixer Manager encapsulates the capabilities in a collection of
 * Mixer instances. The index of the mixer in this collection is the mixer index
 * used to uniquely identify a mixer. This is not the same "mixer ID" used by
 * the Windows API.
 */
public class JIWMixer implements Runnable {
    /** Maximum control value. */
    public static final int MAX = 10000;

    /** OFF indicator for mute controls. */
    public static final int OFF = 0;

    /** ON indicator for mute controls. */
    public static final int ON = 10000;

    /** Line input mute control for the playback mixer. */
    public static final int PLAY_INPUT_MUTE = 0;

    /** Master mute control for the playback mixer. */
    public static final int PLAY_MASTER_MUTE = 1;

    /** Master volume control for the playback mixer. */
    public static final int PLAY_MASTER_VOLUME = 2;

    /** Wave output mute control for the playback mixer. */
    public static final int PLAY_WAVE_MUTE = 3;

    /** Wave output gain control for the playback mixer. */
    public static final int PLAY_WAVE_VOLUME = 4;

    /** Input line gain control for the recording mixer. */
    public static final int REC_INPUT_GAIN = 5;

    /** Input line mute control for the recording mixer. */
    public static final int REC_INPUT_MUTE = 6;

    /** Input line select indicator for the recording mixer. */
    public static final int REC_INPUT_SELECT = 7;

    /** Microphone boost control for the recording mixer. */
    public static final int REC_MIKE_BOOST = 8;

    /** Handle value indicating mixer manager is closed. */
    private static final int CLOSED_HND = 0;

    /** The name of the native library which implements this interface. */
    private static final String LIB_NAME = "JIWMixer";

    static {
        // The library must load before any native method, including the nativeGetVersion call just
        // below. If loading fails, class initialization fails and the class cannot be used.
        System.loadLibrary(LIB_NAME);
        LogSupport.message("Loaded native library " + LIB_NAME + ", version "
            + nativeGetVersion());
    }

    /**
     * Closes the playback mixer associated with the indicated handle.
     * 
     * @param managerHnd
     *        handle to the mixer manager.
     */
    private static native void nativeClosePlaybackMixer(long managerHnd);

    /**
     * Closes the recording mixer associated with the indicated handle.
     * 
     * @param managerHnd
     *        handle to the mixer manager.
     */
    private static native void nativeCloseRecordingMixer(long managerHnd);

    /**
     * Creates a mixer manager.
     * 
     * @return a handle to the manager.
     */
    private static native long nativeCreateMixerManager();

    /**
     * Destroys the mixer manager associated with the indicated handle.
     * 
     * @param managerHnd
     *        handle to the manager.
     */
    private static native void nativeDestroyMixerManager(long managerHnd);

    /**
     * Returns the source line names for the indicated recording mixer.
     * 
     * @param mixerName
     *        the name of the recording mixer, this is the name of the wave-in
     *        device which corresponds to the recording mixer.
     * 
     * @return an array of recording line names.
     */
    private static native String[] nativeEnumerateWaveInSourceLines(
        String mixerName);

    /**
     * Returns the value of the indicated control for the mixer associated with
     * the indicated handle.
     * <P>
     * NOTE: See the PLAY_XXX and REC_XXX constants defined in this class for
     * mixer control identifiers.
     * 
     * @param managerHnd
     *        handle to the manager.
     * @param controlID
     *        identifies the control whose value is to be returned.
     * 
     * @return the value of the control.
     */
    private static native int nativeGetControlValue(long managerHnd,
        int controlID);

    /**
     * Returns the number of mixers available on the local system.
     * 
     * @return the number of available mixers.
     */
    private static native int nativeGetMixerCount();

    /**
     * Gets the name of the currently selected line for the recording mixer
     * associated with the indicated handle.
     * 
     * @param managerHnd
     *        handle to the manager.
     * 
     * @return the name of the selected line.
     */
    private static native String nativeGetSelectedRecordingLineName(
        long managerHnd);

    /**
     * Gets the version of the implementing native library.
     * 
     * @return the version string.
     */
    private static native String nativeGetVersion();

    /**
     * Opens the named playback mixer.
     * 
     * @param managerHnd
     *        handle to the mixer manager.
     * @param deviceName
     *        the name of the mixer to open.
     * 
     * @return true if the mixer was opened, false otherwise.
     */
    private static native boolean nativeOpenPlaybackMixer(long managerHnd,
        String deviceName);

    /**
     * Opens the named recording mixer.
     * 
     * @param managerHnd
     *        handle to the mixer manager.
     * @param deviceName
     *        the name of the mixer to open.
     * @param lineName
     *        the name of the line to be selected.
     * 
     * @return true if the mixer was opened, false otherwise.
     */
    private static native boolean nativeOpenRecordingMixer(long managerHnd,
        String deviceName, String lineName);

    /**
     * Sets the value of the indicated control for the mixer associated with the
     * indicated handle.
     * <P>
     * NOTE: See the PLAY_XXX and REC_XXX constants defined in this class for
     * mixer control identifiers.
     * 
     * @param managerHnd
     *        handle to the manager.
     * @param controlID
     *        identifies the control whose value is to be set.
     * @param newValue
     *        the new value of the control.
     * 
     * @return true if the value was applied, false otherwise.
     */
    private static native boolean nativeSetControlValue(long managerHnd,
        int controlID, int newValue);

    /**
     * Monitors changes for any open mixers associated with the indicated
     * handle.
     * 
     * @param managerHnd
     *        handle to the mixer manager.
     */
    private native void nativeMonitorControls(long managerHnd);

    /**
     * Return the number of mixers installed in the system.
     * 
     * @return the number of installed mixers.
     */
    public static int getMixerCount() {
        // Static and handle-free, so this works with no instance or open manager.
        return nativeGetMixerCount();
    }

    /** Event object for changes to native library based mixer controls. */
    public static class ChangeEvent extends EventObject {
        /** Identifies the control which changed. */
        public final int CONTROL_IDX;

        /**
         * Initialize the event instance.
         * 
         * @param obj
         *        event source, instance of the mixer.
         * @param controlIdx
         *        mixer control which was changed.
         */
        public ChangeEvent(JIWMixer obj, int controlIdx) {
            // The source is always the mixer instance whose control changed, and CONTROL_IDX is
            // one of the PLAY_XXX or REC_XXX values.
            super(obj);
            CONTROL_IDX = controlIdx;
        }

    }

    /** Interface to native library based mixer control change events. */
    public interface ChangeListener extends EventListener {
        /**
         * Called when the state of a mixer control changes.
         * 
         * @param e
         *        the change event object for the state change.
         */
        public void stateChanged(ChangeEvent e);

    }

    /** Synchronization model for the listener collection. */
    private Object listenerLock = new Object();

    /** Collection of mixer control change listeners. */
    private ArrayList listenerVec = new ArrayList();

    /** References the mixer manager. */
    private long mixerMgrHnd = 0;

    /** Reference to the composite mixer control monitoring thread. */
    private Thread monitorThread = null;

    /** Index of the mixer used for playback controls. */
    private int playbackMixerIdx = -1;

    /** Index of the mixer used for recording controls. */
    private int recordingMixerIdx = -1;

    /** Internal model to indicate monitoring should be shutdown. */
    private boolean stopMonitoring = false;

    /** Name of the wave playback device associated with the playback mixer. */
    private String wavePlaybackDevName = null;

    /** Name of the wave recording device associated with the recording mixer. */
    private String waveRecordingDevName = null;

    /** Creates a new JIWMixer instance. */
    public JIWMixer() {
        // Every instance starts with a manager, so createMixerManager throws unless terminate has
        // run first.
        mixerMgrHnd = nativeCreateMixerManager();
    }

    /**
     * Adds a mixer control change listener. The same listener cannot be added
     * more than once.
     * 
     * @param l
     *        the mixer control change listener to be added.
     */
    public void addChangeListener(ChangeListener l) {
        // On platform versions above 5 the listener is silently dropped and no monitor thread
        // starts. This check runs before the closed check, so no exception is thrown there either.
        if (Platform.getVersion() > 5) {
            return; /* not used on OS versions above 5 */
        }
        if (mixerMgrHnd == CLOSED_HND) {
            throw new IllegalStateException("Mixer not open");
        }

        // The list is copied, changed and swapped in rather than mutated. Iterators over the old
        // list, such as the one in controlChanged, never see a concurrent change.
        Debug.lockEnter(this, "addChangeListener", "listenerLock", listenerLock);
        synchronized (listenerLock) {
            if (!listenerVec.contains(l)) {
                ArrayList newList = (ArrayList)listenerVec.clone();
                newList.add(l);
                listenerVec = newList;

                // A size of one right after an add means this is the first listener, so exactly
                // one monitor thread is started for it.
                if (listenerVec.size() == 1) {
                    // Let a monitor left from the previous last removal exit first
                    while (monitorThread != null && monitorThread.isAlive()) {
                        stopMonitoring = true;
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    }
                    // Start monitoring when the first listener is added
                    monitorThread = new WorkerThread(this, "JIWMixerMonitor");
                    // Daemon, so a thread blocked in native monitoring does not keep the JVM
                    // alive.
                    monitorThread.setDaemon(true);
                    monitorThread.start();
                }
            }
        }
        Debug.lockLeave(this, "addChangeListener", "listenerLock", listenerLock);
    }

    /** Closes the utility's playback mixer. */
    public void closePlaybackMixer() {
        nativeClosePlaybackMixer(mixerMgrHnd);
    }

    /** Closes the utility's recording mixer. */
    public void closeRecordingMixer() {
        nativeCloseRecordingMixer(mixerMgrHnd);
    }

    /**
     * Called by the native library to indicate that control has been changed.
     * 
     * @param ctrlIdx
     *        the index of the changed control.
     */
    protected void controlChanged(int ctrlIdx) {
        // The event is built on the calling thread. Delivery is deferred through invokeLater, so
        // listeners are read when the runnable runs, not when the change occurred.
        final ChangeEvent event = new ChangeEvent(this, ctrlIdx);

        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                // This reads the current list without the lock. An event queued before terminate
                // finds the emptied list and reaches no one.
                for (Iterator i = listenerVec.iterator(); i.hasNext();) {
                    ChangeListener cl = (ChangeListener)i.next();

                    // Each listener is guarded separately, so one that throws is logged and the
                    // rest still get the event.
                    try {
                        cl.stateChanged(event);
                    } catch (Exception ex) {
                        LogSupport.exception(this, "controlChanged", ex, true);
                    }
                }
            }
        });
    }

    /** Creates a mixer manager for this instance. */
    public void createMixerManager() {
        // Only legal after terminate has reset the handle to CLOSED_HND.
        if (mixerMgrHnd != CLOSED_HND) {
            throw new IllegalStateException("Mixer manager already exists");
        } else {
            mixerMgrHnd = nativeCreateMixerManager();
        }
    }

    /**
     * Returns the source line names for the indicated recording mixer.
     * 
     * @param devName
     *        the name of the recording mixer, this is the name of the wave-in
     *        device which corresponds to the recording mixer.
     * 
     * @return an array of recording line names.
     */
    public static String[] enumerateWaveInSourceLines(String devName) {
        return nativeEnumerateWaveInSourceLines(devName);
    }

    /**
     * Gets the value of the indicated control in the utility's parameter set.
     * <P>
     * NOTE: See the PLAY_XXX and REC_XXX constants defined in this class for
     * mixer control identifiers.
     * 
     * @param controlIdx
     *        identifies the control whose value is to be retrieved.
     * 
     * @return the value of the control.
     */
    public int getControlValue(int controlIdx) {
        return nativeGetControlValue(mixerMgrHnd, controlIdx);
    }

    /**
     * Returns the name of the currently selected recording line.
     * 
     * @return the name of the currently selected recording line.
     */
    public String getSelectedRecordingLineName() {
        return nativeGetSelectedRecordingLineName(mixerMgrHnd);
    }

    /**
     * Opens the mixer associated with the named playback device.
     * 
     * @param deviceName
     *        the name of the wave playback device to be opened.
     * 
     * @return true if the mixer was opened, false otherwise.
     */
    public boolean openPlaybackMixer(String deviceName) {
        return nativeOpenPlaybackMixer(mixerMgrHnd, deviceName);
    }

    /**
     * Opens the mixer associated with the named recording device.
     * 
     * @param deviceName
     *        the name of the recording device whose mixer is being opened.
     * @param sourceName
     *        the name of the source line.
     * 
     * @return true if the mixer was opened, false otherwise.
     */
    public boolean openRecordingMixer(String deviceName, String sourceName) {
        return nativeOpenRecordingMixer(mixerMgrHnd, deviceName, sourceName);
    }

    /**
     * Removes a mixer control change listener. If there are no other listeners,
     * monitoring for mixer control changes is shutdown. Does nothing for a
     * non-registered listener.
     * 
     * @param l
     *        the mixer control change listener to remove.
     */
    public void removeChangeListener(ChangeListener l) {
        // Unlike add, there is no platform version check. On versions above 5 the list stays
        // empty, so this only does the closed check.
        if (mixerMgrHnd == CLOSED_HND) {
            throw new IllegalStateException("Mixer not open");
        }

        Debug.lockEnter(this, "removeChangeListener", "listenerLock",
            listenerLock);
        synchronized (listenerLock) {
            if (listenerVec.contains(l)) {
                ArrayList newList = (ArrayList)listenerVec.clone();
                newList.remove(l);
                listenerVec = newList;

                // This only raises the flag and does not wait. The monitor thread may still be
                // running when this returns.
                if (listenerVec.size() == 0) {
                    stopMonitoring = true;
                }
            }
        }
        Debug.lockLeave(this, "removeChangeListener", "listenerLock",
            listenerLock);
    }

    /** Main worker thread task to monitor mixer changes. */
    public void run() {
        // Cleared on entry so a flag left from an earlier stop does not end this run at once. The
        // native call runs for the whole monitoring period. Once it returns, the thread ends,
        // which is what terminate waits for.
        stopMonitoring = false;
        nativeMonitorControls(mixerMgrHnd);
    }

    /**
     * Sets the value of the indicated control in the utility's parameter set.
     * <P>
     * NOTE: See the PLAY_XXX and REC_XXX constants defined in this class for
     * mixer control identifiers.
     * 
     * @param controlIdx
     *        identifies the control whose value is to be set.
     * @param newValue
     *        the value to be assigned to the identified control.
     */
    public void setControlValue(int controlIdx, int newValue) {
        // The native result is discarded, so a refused value goes unreported.
        nativeSetControlValue(mixerMgrHnd, controlIdx, newValue);
    }

    /**
     * Terminate this instance. Closes both mixers and tells the listener thread
     * to shutdown. Any previously added listeners are forgotten and those
     * components will have to add themselves again to the next instance.
     */
    public void terminate() {
        if (mixerMgrHnd != CLOSED_HND) {
            // Both mixers are closed before the monitor is stopped and the manager destroyed.
            closePlaybackMixer();
            closeRecordingMixer();

            Debug.lockEnter(this, "terminate", "listenerLock", listenerLock);
            synchronized (listenerLock) {
                // A fresh empty list replaces the old one, so listeners are forgotten and any
                // queued events deliver to nobody.
                listenerVec = new ArrayList();

                // This polls every 50 ms and raises the flag on each pass, since a thread that has
                // only just started would clear it in run. listenerLock is held throughout, so add
                // and remove block until the thread exits. If the native monitor never returns,
                // this loops forever.
                while (monitorThread != null && monitorThread.isAlive()) {
                    stopMonitoring = true;

                    // Allow the worker thread to shutdown
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }

                monitorThread = null;
            }
            Debug.lockLeave(this, "terminate", "listenerLock", listenerLock);

            // Destroyed only after the monitor thread has exited, so the native monitor never
            // works on a destroyed manager.
            nativeDestroyMixerManager(mixerMgrHnd);
            // Resetting to CLOSED_HND makes a second terminate a no-op and allows
            // createMixerManager again.
            mixerMgrHnd = 0;
        }
    }
}
