package com.dormelio.groupware.audio.module.windows;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * Each instance holds one native mixer manager handle. The listener list is copy-on-write: it is
 * only ever replaced under listenerLock, never changed in place. That lets the Swing thread
 * iterate whatever list is current without taking the lock.
 */
public class JIWMixer implements Runnable
{
   /**
    * The value of all controls should be in the range 0 to MAX (0..10,000).
    * 0 is always the minimum value, and MAX is always the maximum.
    */
   public static final int MAX = 10000;


   /**
    * A value of 0 means #OFF, unless otherwise indicated.
    */
   public static final int OFF = 0;


   /**
    * A value of MAX means #ON, unless otherwise indicated.
    */
   public static final int ON = MAX;


   /*
    * Control IDs
    */


   /**
    * The index for the "Playback: Input Mute" control for the current playback
    * mixer. Range: OFF .. ON.
    */
   public static final int PLAY_INPUT_MUTE = 0;


   /**
    * The index for the "Playback: Master Mute" control for the current playback
    * mixer. Range: OFF .. ON.
    *
    * @see #terminate()
    */
   public static final int PLAY_MASTER_MUTE = 1;


   /**
    * The ID (actually the index) for the "Playback: Master Volume" control for
    * the current playback mixer. Range: OFF .. ON.
    */
   public static final int PLAY_MASTER_VOLUME = 2;


   /**
    * The index for the "Playback: Wave Mute" control for the current playback
    * mixer. Range: OFF .. ON.
    */
   public static final int PLAY_WAVE_MUTE = 3;


   /**
    * The ID (actually the index) for the "Playback: Wave Volume" control for
    * the current playback mixer. Range: OFF .. ON.
    */
   public static final int PLAY_WAVE_VOLUME = 4;


   /**
    * The ID (actually the index) for "Recording: Input Gain" control for the
    * currently selected recording line of the current recording mixer. Range:
    * OFF .. ON.
    */
   public static final int REC_INPUT_GAIN = 5;


   /**
    * The index for the "Recording: Input Mute" control for the current
    * recording mixer. Range: OFF .. ON. NOTE: not all recording mixers support
    * this control!
    */
   public static final int REC_INPUT_MUTE = 6;


   /**
    * The ID (actually the index) for the "Recording: Input Selected" flag for
    * the currently selected recording line of the current recording mixer.
    * Range: OFF [no input] or ON [input has been selected].
    *
    * <P>NOTE: the normal idiom for checking if the current recording mixer has
    * an active input is the following:
    *
    * <PRE>&nbsp;&nbsp;
    *    if (mixer.getControlValue(JIWMixer.REC_INPUT_SELECT) == JIWMixer.ON) ...</PRE>
    *
    * This will return true iff an input has been selected for the current
    * recording mixer.</P>
    */
   public static final int REC_INPUT_SELECT = 7;


   /**
    * The index for the "Recording: Mike Boost" control for the current
    * recording mixer. Range: OFF .. ON. NOTE: not all recording mixers support
    * this control!
    */
   public static final int REC_MIKE_BOOST = 8;


   /**
    * A value of zero, as returned by the {@link #nativeCreateMixerManager()}
    * method, which is used by the {@link #terminate()} method to determine if
    * it needs to call {@link #nativeDestroyMixerManager(long)}.
    *
    * @see #terminate()
    */
   private static final int CLOSED_HND = 0;

   /** The name of the native library */
   private static final String LIB_NAME = "JIWMixer";
   static
   {
      System.loadLibrary(LIB_NAME);

      Debug.message("Loaded native library JIWMixer, "
         + "version " + nativeGetVersion());
   }


   // Static native methods


   private static native void nativeClosePlaybackMixer(long mixerMgrHnd);


   private static native void nativeCloseRecordingMixer(long mixerMgrHnd);


   private static native long nativeCreateMixerManager();


   private static native void nativeDestroyMixerManager(long mixerMgrHnd);


   private static native String[] nativeEnumerateWaveInSourceLines(
      String devName);


   private static native int nativeGetControlValue(long mixerMgrHnd,
      int controlIdx);


   private static native int nativeGetMixerCount();


   private static native String nativeGetSelectedRecordingLineName(
      long mixerMgrHnd);


   private static native String nativeGetVersion();


   private static native boolean nativeOpenPlaybackMixer(long mixerMgrHnd,
      String waveOutDevName);


   private static native boolean nativeOpenRecordingMixer(long mixerMgrHnd,
      String waveInDevName, String waveInSrcName);


   private static native boolean nativeSetControlValue(long mixerMgrHnd,
      int controlIdx, int newValue);


   // Instance private native methods


   private native void nativeMonitorControls(long mixerMgrHnd);


   // Instance fields


   private Object listenerLock = new Object();


   private ArrayList listenerVec = new ArrayList();


   private long mixerMgrHnd = CLOSED_HND;


   private Thread monitorThread = null;


   private int playbackMixerIdx = -1;


   private int recordingMixerIdx = -1;


   private boolean stopMonitoring = false;


   private String wavePlaybackDevName = null;


   private String waveRecordingDevName = null;


   // Static public methods


   public static int getMixerCount()
   {
      return nativeGetMixerCount();
   }


   // Constructor


   public JIWMixer()
   {
      // The constructor already creates the manager. Calling createMixerManager() on a new
      // instance therefore throws unless terminate() ran first or the native call returned
      // CLOSED_HND.
      mixerMgrHnd = nativeCreateMixerManager();
   }


   // Public methods


   public void addChangeListener(ChangeListener listener)
   {
      // Control monitoring is only used up to platform version 5
      if (Platform.getVersion() > 5)
         return;
      // On platform versions above 5 the method has already returned, so no exception is thrown
      // there even when the manager is closed, and no monitor starts.
      if (mixerMgrHnd == CLOSED_HND)
         throw new IllegalStateException("Mixer not open");

      Debug.lockEnter(this, "addChangeListener", "listenerLock", listenerLock);
      synchronized (listenerLock)
      {
         // Duplicates are ignored. The monitor thread starts only when the list goes from empty to
         // one listener. It is a daemon, so it does not keep the JVM alive.
         if (!listenerVec.contains(listener))
         {
            ArrayList newList = (ArrayList) listenerVec.clone();
            newList.add(listener);
            listenerVec = newList;
            if (listenerVec.size() == 1)
            {
               while (monitorThread != null && monitorThread.isAlive())
               {
                  stopMonitoring = true;
                  try
                  {
                     Thread.sleep(50);
                  }
                  catch (Exception ex)
                  {
                  }
               }
               monitorThread = new WorkerThread(this, "JIWMixerMonitor");
               monitorThread.setDaemon(true);
               monitorThread.start();
            }
         }
      }
      Debug.lockLeave(this, "addChangeListener", "listenerLock", listenerLock);
   }


   public void closePlaybackMixer()
   {
      nativeClosePlaybackMixer(mixerMgrHnd);
   }


   public void closeRecordingMixer()
   {
      nativeCloseRecordingMixer(mixerMgrHnd);
   }


   protected void controlChanged(int ctrlIdx)
   {
      // The event is built on the calling thread but delivered later on the Swing thread, to
      // whichever listener list is current at that time.
      final ChangeEvent event = new ChangeEvent(this, ctrlIdx);

      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            for (Iterator i = listenerVec.iterator(); i.hasNext();)
            {
               ChangeListener cl = (ChangeListener)i.next();
               // Each listener's exception is logged and swallowed, so the remaining listeners
               // still receive the event.
               try
               {
                  cl.stateChanged(event);
               }
               catch (Exception ex)
               {
                  Debug.exception(this, "controlChanged", ex, true);
               }
            }
         }
      });
   }


   /**
    * Creates the mixer manager that will be used for managing a single
    * set of mixer resources (i.e., one playback mixer and one recording mixer,
    * with one selected input line). An <code>IllegalStateException</code> is
    * thrown if the mixer manager has already been made.
    *
    * @see #terminate()
    */
   public void createMixerManager()
   {
      // Only one manager may exist per instance at a time. terminate() resets the handle so a new
      // one can be made.
      if (mixerMgrHnd != CLOSED_HND)
         throw new IllegalStateException("Mixer manager already exists");

      mixerMgrHnd = nativeCreateMixerManager();
   }


   public static String[] enumerateWaveInSourceLines(String devName)
   {
      return nativeEnumerateWaveInSourceLines(devName);
   }


   public int getControlValue(int controlIdx)
   {
      // A call made off the Swing thread is only reported; the value is still read.
      if (!SwingUtilities.isEventDispatchThread())
         Debug.exception(this, "getControlValue", new RuntimeException(
            "Called off Swing thread: " + Thread.currentThread()), true);

      return nativeGetControlValue(mixerMgrHnd, controlIdx);
   }


   /**
    * Returns the name of the selected recording line for the current recording
    * mixer. If the mixer doesn't support a fixed set of input line selections,
    * returns a value of <code>null</code>.
    */
   public String getSelectedRecordingLineName()
   {
      return nativeGetSelectedRecordingLineName(mixerMgrHnd);
   }


   /**
    * Opens a playback (output) mixer tied to the named audio device. If another
    * playback mixer is open, it will be closed.
    *
    * @param deviceName the name of the device returned by
    *                   <code>enumerateOutputDevices()</code>.
    *
    * @see #closePlaybackMixer()
    */
   public boolean openPlaybackMixer(String deviceName)
   {
      return nativeOpenPlaybackMixer(mixerMgrHnd, deviceName);
   }


   /**
    * Opens a recording (input) mixer tied to the named audio device and source
    * line. If another recording mixer is open, it will be closed.
    *
    * @param deviceName the name of the device returned by
    *                   <code>enumerateInputDevices()</code>.
    * @param sourceName the name of the source returned by
    *                   <code>enumerateWaveInSourceLines(deviceName)</code>,
    *                   or <code>null</code> to connect to the first source
    *                   that supports an input select control.
    * @see #closeRecordingMixer()
    */
   public boolean openRecordingMixer(String deviceName, String sourceName)
   {
      return nativeOpenRecordingMixer(mixerMgrHnd, deviceName, sourceName);
   }


   public void removeChangeListener(ChangeListener listener)
   {
      if (mixerMgrHnd == CLOSED_HND)
         throw new IllegalStateException("Mixer not open");

      Debug.lockEnter(this, "removeChangeListener", "listenerLock",
         listenerLock);
      synchronized (listenerLock)
      {
         if (listenerVec.contains(listener))
         {
            ArrayList newList = (ArrayList) listenerVec.clone();
            newList.remove(listener);
            listenerVec = newList;
            if (listenerVec.size() == 0)
            {
               // Emptying the list only raises the flag. The monitor thread is not joined here.
               stopMonitoring = true;
            }
         }
      }
      Debug.lockLeave(this, "removeChangeListener", "listenerLock",
         listenerLock);
   }


   public void run()
   {
      // Cleared before the native call, so a true value left by an earlier removal does not apply
      // to this run.
      stopMonitoring = false;

      nativeMonitorControls(mixerMgrHnd);
   }


   public void setControlValue(final int controlIdx, final int newValue)
   {
      // Off the Swing thread the call is re-posted to it and returns at once. A getControlValue()
      // made right after may still see the old value. The native success flag is dropped in both
      // cases.
      if (SwingUtilities.isEventDispatchThread())
         nativeSetControlValue(mixerMgrHnd, controlIdx, newValue);
      else
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               setControlValue(controlIdx, newValue);
            }
         });
      }
   }


   /**
    * Terminates the use of the mixer resources tied to the mixer manager:
    * closes both mixers, stops the control monitor and destroys the mixer
    * manager.
    *
    * @see #createMixerManager()
    */
   public void terminate()
   {
      // The handle is freed at most once and then reset, so a second terminate() does nothing and
      // createMixerManager() may be called again.
      if (mixerMgrHnd != CLOSED_HND)
      {
         closePlaybackMixer();
         closeRecordingMixer();

         Debug.lockEnter(this, "terminate", "listenerLock", listenerLock);
         synchronized (listenerLock)
         {
            ArrayList newList = new ArrayList();
            listenerVec = newList;

            // Waits while holding listenerLock, polling every 50 ms and setting the stop flag each
            // pass. Interrupts are ignored, so this returns only once the monitor thread has died.
            while (monitorThread != null && monitorThread.isAlive())
            {
               stopMonitoring = true;
               try
               {
                  Thread.sleep(50);
               }
               catch (Exception ex)
               {
               }
            }
            monitorThread = null;
         }
         Debug.lockLeave(this, "terminate", "listenerLock", listenerLock);

         // The manager is destroyed only after the monitor thread has ended, because that thread
         // was started with this handle.
         nativeDestroyMixerManager(mixerMgrHnd);
         mixerMgrHnd = CLOSED_HND;
      }
   }

   // Nested public interface and static class


   public static interface ChangeListener extends EventListener
   {

      /**
       * Notifies this listener that the change to the audio mixer has occurred.
       * The value of {@link ChangeEvent#CONTROL_IDX} can be used to
       * detect which mixer property has changed. Call the
       * {@link JIWMixer#getControlValue(int)} method to get the new value.
       */
      public void stateChanged(ChangeEvent event);

   }


   public static class ChangeEvent extends EventObject
   {
      public final int CONTROL_IDX;


      public ChangeEvent(JIWMixer mixer, int controlIdx)
      {
         super(mixer);
         // CONTROL_IDX holds one of the control indexes, such as PLAY_MASTER_MUTE (1).
         CONTROL_IDX = controlIdx;
      }

   }
}
