package com.dormelio.groupware.audio.module.windows;

import com.dormelio.util.Debug;

/**
 * Static wrappers over the JIWAudio library, with no instance state. Volumes here use 0..MAX
 * (65535), a different scale from JIWMixer.MAX (10000). Half volume is about 32767 here but 5000
 * on the mixer scale.
 */
public class JIWAudio
{
   /** The maximum master volume value */
   public static final int MAX = 65535;


   /** The name of the native library */
   private static final String LIB_NAME = "JIWAudio";

   /**
    * Runs once, when the class is first initialized. If the library cannot be loaded, the
    * UnsatisfiedLinkError fails class initialization. Every later use of this class then throws
    * NoClassDefFoundError instead of reaching a native method.
    */
   static
   {
      System.loadLibrary(LIB_NAME);

      // Calling a native method right after loading makes a library that lacks the expected
      // exports fail here, on first use of the class, rather than at some later audio call.
      Debug.message("Loaded native library JIWAudio, "
         + "version " + nativeGetVersion());
   }

   // Static native methods


   private static native void nativeCloseWaveIn();


   private static native void nativeCloseWaveOut();


   private static native String[] nativeEnumerateInputDevices();


   private static native String[] nativeEnumerateOutputDevices();


   private static native void nativeFlushWaveIn();


   private static native void nativeFlushWaveOut();


   private static native String nativeGetInputDeviceDisplayName(String devName);


   private static native String nativeGetOutputDeviceDisplayName(String devName);


   private static native String nativeGetVersion();


   private static native int nativeGetWaveInBuffered();


   private static native String nativeGetWaveInDevName();


   private static native int nativeGetWaveOutBuffered();


   private static native String nativeGetWaveOutDevName();


   private static native int nativeGetWaveOutVolume();


   private static native void nativeOpenWaveIn(int sampleRate, int bufferCnt,
            int bufferLen);


   private static native void nativeOpenWaveOut(int sampleRate, int bufferCnt,
      int bufferLen);


   private static native void nativeReadWaveIn(short[] samples, int sampleOff,
      int sampleCnt);


   private static native void nativeSetWaveInDevName(String devName);


   private static native void nativeSetWaveOutDevName(String devName);


   private static native boolean nativeSetWaveOutVolume(int volume);


   private static native void nativeWriteWaveOut(short[] samples, int sampleOff,
            int sampleCnt);


   // Public methods


   public static void closeWaveIn()
   {
      nativeCloseWaveIn();
   }


   public static void closeWaveOut()
   {
      nativeCloseWaveOut();
   }


   /**
    * Returns a list of all named audio devices detected on this system that
    * support at least one input line (for recording); will be a
    * <code>String[]</code>, or <code>null</code> if there are none.
    */
   public static String[] enumerateInputDevices()
   {
      return nativeEnumerateInputDevices();
   }


   /**
    * Returns a list of all named audio devices detected on this system that
    * support at least one output line (for playback); will be a
    * <code>String[]</code>, or <code>null</code> if there are none.
    */
   public static String[] enumerateOutputDevices()
   {
      return nativeEnumerateOutputDevices();
   }


   public static void flushWaveIn()
   {
      nativeFlushWaveIn();
   }


   public static void flushWaveOut()
   {
      nativeFlushWaveOut();
   }


   public static String getInputDeviceDisplayName(String devName)
   {
      return nativeGetInputDeviceDisplayName(devName);
   }


   public static String getOutputDeviceDisplayName(String devName)
   {
      return nativeGetOutputDeviceDisplayName(devName);
   }


   /**
    * Returns the approximate number of 16-bit samples of recorded data
    * currently buffered within the input source line.
    */
   public static int getWaveInBuffered()
   {
      return nativeGetWaveInBuffered();
   }


   public static String getWaveInDevName()
   {
      return nativeGetWaveInDevName();
   }


   /**
    * Returns the approximate number of 16-bit samples remaining to be played
    * back within the output source line.
    */
   public static int getWaveOutBuffered()
   {
      return nativeGetWaveOutBuffered();
   }


   public static String getWaveOutDevName()
   {
      return nativeGetWaveOutDevName();
   }


   /**
    * Returns the value of the master volume control for the current playback
    * mixer. If the mixer doesn't support a master volume control, returns a
    * value of MAX.
    */
   public static int getWaveOutVolume()
   {
      return nativeGetWaveOutVolume();
   }


   public static void openWaveIn(int sampleRate, int bufferCnt, int bufferLen)
   {
      nativeOpenWaveIn(sampleRate, bufferCnt, bufferLen);
   }


   public static void openWaveOut(int sampleRate, int bufferCnt, int bufferLen)
   {
      nativeOpenWaveOut(sampleRate, bufferCnt, bufferLen);
   }


   /**
    * sampleOff and sampleCnt count 16-bit samples (array elements), not bytes. For example,
    * reading 160 samples at offset 320 fills samples[320] through samples[479].
    */
   public static void readWaveIn(short[] samples, int sampleOff, int sampleCnt)
   {
      nativeReadWaveIn(samples, sampleOff, sampleCnt);
   }


   public static void setWaveInDevName(String devName)
   {
      nativeSetWaveInDevName(devName);
   }


   public static void setWaveOutDevName(String devName)
   {
      nativeSetWaveOutDevName(devName);
   }


   /**
    * Sets the value of the master volume control for the current playback
    * mixer. If the mixer doesn't support a master volume control, does nothing
    * and returns <code>false</code>. Returns <code>true</code> upon success.
    */
   public static boolean setWaveOutVolume(int volume)
   {
      // volume is on this class's 0..MAX (65535) scale, not JIWMixer's 0..10000 scale.
      return nativeSetWaveOutVolume(volume);
   }


   /**
    * As with reading, the offset and count are in samples, so a count of 160 plays 160 shorts (320
    * bytes).
    */
   public static void writeWaveOut(short[] samples, int sampleOff, int sampleCnt)
   {
      nativeWriteWaveOut(samples, sampleOff, sampleCnt);
   }

}
