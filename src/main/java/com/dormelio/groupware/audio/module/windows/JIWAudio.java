package com.dormelio.groupware.audio.module.windows;

import com.dormelio.util.log.LogSupport;

/**
 * <code>JIWAudio</code> serves as a Java Native Interface (JNI) interface to
 * the Windows Multimedia waveIn... and waveOut... APIs.
 *
 */
public class JIWAudio
{
    /**
     * Passed to System.loadLibrary, which maps it to the platform file name, e.g. JIWAudio.dll.
     */
    private static final String LIB_NAME = "JIWAudio"; //$NON-NLS-1$

    /** Maximum value for amplitude, volume, etc. */
    public static final int MAX = 65535;

    //
    // JAR native library services methods (map to the native library functions
    //

    static
    {
        // Load the native implementation:
        System.loadLibrary(LIB_NAME);

        // Must follow loadLibrary. A native call before the library is loaded throws
        // UnsatisfiedLinkError and fails class initialization.
        LogSupport.message("Loaded native library " + LIB_NAME //$NON-NLS-1$
            + ", version " + nativeGetVersion()); //$NON-NLS-1$
    }

    private static native String nativeGetVersion();

    /**
     * The input side buffers numHdrs * smplsPerHdr samples. For example, 8 headers of 400 samples
     * at 8000 Hz hold 3200 samples, 0.4 s.
     */
    private static native void nativeOpenWaveIn(int rate,
                                                int numHdrs, int smplsPerHdr);
    private static native void nativeCloseWaveIn();
    private static native void nativeReadWaveIn(short[] buf, int off, int len);
    private static native void nativeFlushWaveIn();
    private static native void nativeSetWaveInDevName(String devName);
    private static native String nativeGetWaveInDevName();
    /**
     * Counted in samples. At 8000 Hz, 800 buffered samples are 100 ms.
     */
    private static native int nativeGetWaveInBuffered();

    private native static String nativeGetInputDeviceDisplayName(
        String devName);
    private native static String nativeGetOutputDeviceDisplayName(
        String devName);
    private native static String[] nativeEnumerateInputDevices();
    private native static String[] nativeEnumerateOutputDevices();

    /**
     * Output is sized the same way: numHdrs * smplsPerHdr samples in all.
     */
    private static native void nativeOpenWaveOut(int rate,
                                                 int numHdrs, int smplsPerHdr);
    private static native void nativeWriteWaveOut(short[] buf,
                                                  int off, int len);
    private static native void nativeCloseWaveOut();
    private static native void nativeFlushWaveOut();
    private static native void nativeSetWaveOutDevName(String devName);
    private static native String nativeGetWaveOutDevName();
    private static native int nativeGetWaveOutBuffered();
    /**
     * Volume runs 0..MAX; percent = volume * 100 / 65535. For example, 32768 gives 50 after
     * integer division, and 65535 gives 100.
     */
    private static native int nativeGetWaveOutVolume();
    /**
     * The boolean is returned exactly as the native call gives it.
     */
    private static native boolean nativeSetWaveOutVolume(int volume);

    //
    // JAR native library client methods (public access to native library)
    //

    /** Terminate audio input to a microphone or other audio input source. */
    public static void closeWaveIn()
    { nativeCloseWaveIn(); }

    /** Terminate audio output to a speaker or other audio playback device. */
    public static void closeWaveOut()
    { nativeCloseWaveOut(); }

    /**
     * Get list of audio input device names.
     *
     * @return An array of strings representing available audio input device
     *         names.
     */
    public static String[] enumerateInputDevices()
    {
        // The native array is returned as is, with no copy and no null check here.
        String[] ret = nativeEnumerateInputDevices();
        return(ret);
    }

    /**
     * Get list of audio output device names.
     *
     * @return An array of strings representing available audio output device
     *         names.
     */
    public static String[] enumerateOutputDevices()
    {
        // Also returned unchanged from the native call.
        String[] ret = nativeEnumerateOutputDevices();
        return(ret);
    }

    /** Discard audio input from a microphone or other audio input source. */
    public static void flushWaveIn()
    { nativeFlushWaveIn(); }

    /** Discard queued audio output. */
    public static void flushWaveOut()
    { nativeFlushWaveOut(); }

    /** Return a "human readable" version of an input device name. */
    public static String getInputDeviceDisplayName(String devName)
    { return(nativeGetInputDeviceDisplayName(devName)); }

    /** Return a "human readable" version of an output device name. */
    public static String getOutputDeviceDisplayName(String devName)
    { return(nativeGetOutputDeviceDisplayName(devName)); }

    /**
     * Get the number of audio samples received but not yet read.
     */
    public static int getWaveInBuffered()
    { return(nativeGetWaveInBuffered()); }

    /** Get audio input device name. */
    public static String getWaveInDevName()
    { return(nativeGetWaveInDevName()); }

    /**
     * Get the number of audio samples queued for output but not yet played.
     */
    public static int getWaveOutBuffered()
    { return(nativeGetWaveOutBuffered()); }

    /** Get audio output device name. */
    public static String getWaveOutDevName()
    { return(nativeGetWaveOutDevName()); }

    /** Get speaker volume (0..65535  (0% .. 100%)). */
    public static int getWaveOutVolume()
    { return(nativeGetWaveOutVolume()); }

    /**
     * Initiate audio input from a microphone or other audio input source.
     *
     * @param rate desired sample rate in samples per second
     * @param numHdrs number of Windows audio buffers
     * @param smplsPerHdr number of samples per Windows audio buffers
     */
    public static void openWaveIn(int rate, int numHdrs, int smplsPerHdr)
    { nativeOpenWaveIn(rate, numHdrs, smplsPerHdr); }

    /**
     * Initiate audio output to a speaker or other audio playback device.
     *
     * @param rate desired sample rate in samples per second
     * @param numHdrs number of Windows audio buffers
     * @param smplsPerHdr number of samples per Windows audio buffers
     */
    public static void openWaveOut(int rate, int numHdrs, int smplsPerHdr)
    { nativeOpenWaveOut(rate, numHdrs, smplsPerHdr); }

    /** Receive audio input from a microphone or other audio input source. */
    public static void readWaveIn(short[] samples, int sampleOff,
                                  int sampleCnt)
    { nativeReadWaveIn(samples, sampleOff, sampleCnt); }

    /** Set the input audio device name. */
    public static void setWaveInDevName(String devName)
    { nativeSetWaveInDevName(devName); }

    /** Set the output audio device name. */
    public static void setWaveOutDevName(String devName)
    { nativeSetWaveOutDevName(devName); }

    /**
     * Set speaker volume.
     *
     * @param volume (0..65535)
     */
    public static boolean setWaveOutVolume(int volume)
    { return(nativeSetWaveOutVolume(volume)); }

    /** Send audio output to a speaker or other audio playback device. */
    public static void writeWaveOut(short[] samples, int sampleOff,
                                    int sampleCnt)
    { nativeWriteWaveOut(samples, sampleOff, sampleCnt); }
}
