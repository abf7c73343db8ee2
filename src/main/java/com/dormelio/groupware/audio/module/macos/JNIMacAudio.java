package com.dormelio.groupware.audio.module.macos;

import com.apple.mrj.MRJFileUtils;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.MacCommonBase.RunnableResult;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.io.File;
import java.util.Vector;

/**
 * Encapsulates the JNI interface to the Mac OS Sound Manager.
 *
 */
public class JNIMacAudio
{
    /**
     * Has the native audio library been loaded (doesn't indicate that it was loaded successfully).
     */
    private static boolean libLoaded = false;

    /**
     * Was the native audio library loaded successfully?
     */
    private static boolean libLoadedOK = false;

    /**
     * Carbon lock used to ensure that all JNI calls are only made in Carbon data lock runs.
     */
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

    /**
     * Base name of the library to be loaded
     */
    private static final String LIB_NAME = "vClassAudio";

    /**
     * Library version required for current Java code level.
     */
    private static final int LIB_VERSION = 2;

    /**
     * Maximum speaker volume [0,1024].
     */
    public static final int MAX_SPEAKER = 1024;

    /**
     * Maximum mike input level [0,65536].
     */
    public static final int MAX_MIKE = 65536;

    /**
     * Cached class reference used in debug output.
     */
    static Class jniMacAudioClass;

    /**
     * Get the version information for the native library.
     *
     * @return Returns the 32 bit version value packed with the major (bits 16-31), minor (bits 8-15),
     *         and subminor (bits 0-7) versions.
     */
    private static native int nativeGetVersion();

    /**
     * Close the input audio stream.
     */
    private static native void nativeCloseWaveIn();

    /**
     * Close the output audio stream.
     */
    private static native void nativeCloseWaveOut();

    /**
     * Flush input buffers.
     */
    private static native void nativeFlushWaveIn();

    /**
     * Flush output buffers.
     */
    private static native void nativeFlushWaveOut();

    /**
     * Get the number of bytes currently buffered on the input.
     *
     * @return number of bytes of data currently available in the input buffers.
     */
    private static native int nativeGetWaveInBuffered();

    /**
     * Get the number of bytes currently buffered on the output.
     *
     * @return number of bytes of data currently left in the output buffers.
     */
    private static native int nativeGetWaveOutBuffered();

    /**
     * Get the name of the current wave out device.
     *
     * @return the name of the current wave out device as a string.
     */
    private static native String nativeGetWaveOutDevName();

    /**
     * Get the waveout device volume level.
     *
     * @return the waveout device volume, or -1 if cannot be queried
     */
    private static native int nativeGetWaveOutVolume();

    /**
     * Is the input stream open, available for input and/or allocated?
     *
     * @return true if the wave in is open, false otherwise.
     */
    private static native boolean nativeIsWaveInOpen();

    /**
     * Is the given sample rate a good one for reading?
     *
     * @param devName  name of the device; null to get it for the current input device
     * @param srcIndex device source index
     * @param rate     rate to test
     *
     * @return true if the given sample rate is a good one for this recording device.
     */
    static native boolean nativeIsWaveInRateOkay(String devName, int srcIndex, int rate);

    /**
     * Find the best wave-in rate for the given rate.
     *
     * @param devName  name of the device; null to get it for the current input device
     * @param srcIndex device source index
     * @param rate     preferred recording rate.
     *
     * @return best rate, or -1 if there was a problem.
     */
    static native int nativeGetBestWaveInRate(String devName, int srcIndex, int rate);

    /**
     * Is the output stream open, available for output and/or allocated?
     *
     * @return true if the wave out is open, false otherwise.
     */
    private static native boolean nativeIsWaveOutOpen();

    /**
     * Is the given rate okay for playback?
     *
     * @param rate rate to test
     *
     * @return true if the rate is okay, false otherwise
     */
    static native boolean nativeIsWaveOutRateOkay(int rate);

    /**
     * Open the audio input stream. If another input stream is opening or open, that one will be
     * closed and this one will be opened in its place. The input device does not need to have been
     * opened previously.
     *
     * @param devName     name of the device to open; null or empty string to open the default input
     *                    device
     * @param srcIndex    device source index
     * @param sampleRate  recording sample rate in samples/sec
     * @param buffs       number of buffers
     * @param micSamples  number of mike samples per buffer
     *
     * @throws IllegalStateException    thrown if an error occurs opening the device.
     * @throws IllegalArgumentException thrown if any of the arguments are bad and the device cannot
     *                                  be opened.
     */
    private static native void nativeOpenWaveIn(String devName, int srcIndex, int sampleRate,
        int buffs, int micSamples)
            throws IllegalStateException, IllegalArgumentException;

    /**
     * Open the audio output stream. If another output stream is opening or open, that one will be
     * closed and this one will be opened in its place. The device does not need to have been opened
     * previously.
     *
     * @param sampleRate  playback sample rate in samples/sec
     * @param buffs       number of speaker buffers
     * @param spkSamples  number of speaker samples per buffer
     *
     * @throws IllegalStateException    thrown if an error occurs opening the device.
     * @throws IllegalArgumentException thrown if any of the arguments are bad and the device cannot
     *                                  be opened.
     */
    private static native void nativeOpenWaveOut(int sampleRate, int buffs, int spkSamples)
    throws IllegalStateException, IllegalArgumentException;

    /**
     * Read data from the input device. If the device has not yet been opened, read will hang until
     * the device is later opened. If the device is later closed before the read completes, hang
     * until the device is re-opened, then return the zero indicating that no data has been read.
     * Once the device is opened/active, read as much data as we can, up to the length of the
     * request. If no data can be read, return 0 for no data read. If the requested read length is
     * longer than the available data, read all currently-available data and return them.
     *
     * @param data   array of data to be filled in.
     * @param offset offset in the array where the data is to be stored.
     * @param len    number of samples to be read.
     *
     * @return the number of samples actually read.
     *
     * @throws IllegalStateException    thrown if an i/o error occurs reading the device (not due to
     *                                  thread open/close).
     * @throws IllegalArgumentException thrown if the input arguments are bad.
     */
    static native int nativeReadWaveIn(short[] data, int offset, int len)
    throws IllegalStateException, IllegalArgumentException;

    /**
     * Set the waveout device volume level.
     *
     * @param wVolume the waveout device volume
     *
     * @return success or not
     */
    private static native boolean nativeSetWaveOutVolume(int wVolume);

    /**
     * Write data to the output device. If an error occurs (other than temporary queue full),
     * illegal arguments will result.
     *
     * @param data   the data to write
     * @param offset the offset into the data buffer
     * @param len    the number of samples to write
     *
     * @return the number of samples actually written
     *
     * @throws IllegalArgumentException thrown if the input arguments are bad.
     */
    static native int nativeWriteWaveOut(short[] data, int offset, int len)
    throws IllegalArgumentException;

    /**
     * Set the volume level of the speaker(s). The value is on a fixed range of 0 - 1024, and gets
     * mapped into a system-dependent range.
     *
     * @param level volume level [0,1024]
     *
     * @throws IllegalArgumentException thrown if speaker level is bad
     */
    private static native void nativeSetSpeakerLevel(int level)
    throws IllegalArgumentException;

    /**
     * Get the volume level of the speaker(s). The value is on a fixed range of 0 - 1024, and gets
     * mapped into a system-dependent range.
     *
     * @return volume level [0,1024]
     */
    private static native int nativeGetSpeakerLevel();

    /**
     * Set the mike recording level. The value is on a fixed range of 0 - 65536, and gets mapped into
     * a system-dependent range.
     *
     * @param level mike/line volume level [0,65536]
     */
    private static native void nativeSetMikeLevel(int level);

    /**
     * Get the mike recording level. The value is on a fixed range of 0 - 65536, and gets mapped into
     * a system-dependent range.
     *
     * @return mike/line volume level [0,65536]
     */
    private static native int nativeGetMikeLevel();

    /**
     * Get the name of the current input device.
     *
     * @return the name of the current microphone device.
     */
    private static native String nativeGetWaveInDevName();

    /**
     * Get the name of the next available input device in the list of all current devices.
     *
     * @return the next device name, or null if no more available.
     */
    private static native String nativeGetWaveInDevList();

    /**
     * Get the native index of the device source currently in use for the given device.
     *
     * @param devName device whose source is wanted
     *
     * @return native index of the currently active device source.
     */
    static native int nativeGetWaveInSourceIndex(String devName);

    /**
     * Get the name of the next available device source for the given device.
     *
     * @param devName device whose sources are listed
     *
     * @return the next source for this device, or null if no more available.
     */
    static native String nativeGetWaveInSourceList(String devName);

    /**
     * Attempt to initialize the audio system, possibly causing the native library to be loaded.
     */
    static void initialize()
    {
        // The obsolete folder is removed before loadNativeLib() runs, and only on the platforms
        // that load "vClassAudio2".
        if (Platform.getVersion() < 10) {
            trashAncientLib();
        }

        // Load the library
        loadNativeLib();

        // Poll isWaveInOpen() once after loading the library.
        isWaveInOpen();
    }

    /**
     * Delete the obsolete "vClass Folder" and its contents from the system extensions folder.
     * Any failure is ignored.
     */
    private static void trashAncientLib() {
        try {
            // The file lookup is only reached for platform versions below 10. Any exception,
            // including the NullPointerException that list() returning null would cause, is
            // swallowed by the catch below.
            File      ext       = MRJFileUtils.findFolder(MRJFileUtils.kExtensionFolderType);
            File      vcFolder  = new File(ext, "vClass Folder");

            // Children are deleted first because File.delete() does not remove a non-empty
            // directory. Only one level is cleared. A subfolder that still has contents fails to
            // delete, and then the folder delete fails too, with no error.
            if (vcFolder.isDirectory()) {
                String[] fn = vcFolder.list();
                for (int ix = 0; ix < fn.length; ix++) new File(vcFolder, fn[ix]).delete();
            }
            if (vcFolder.exists()) vcFolder.delete();
        } catch (Throwable t) {}
    }

    /**
     * Try and load the native library. This code loads the library needed for current system
     * version.
     * <p>
     * For versions before 10, the library vClassAudio2 is loaded, and if the
     * com.dormelio.retryLoadLib property is set, loading is attempted a total of three times
     * before an error is thrown. Otherwise vClassAudio is loaded with a single attempt.
     */
    private static void loadNativeLib()
    {
        if (libLoaded) {
            return;
        }

        // The flag is set before any load attempt, so a failed load is never retried by later
        // calls. After a failure isLoaded() stays false, and the public wrappers still call
        // straight into native methods.
        libLoaded = true;

        /*
         * For versions prior to 10, look for a library called "vClassAudio2".
         */

        String  loadName   = LIB_NAME;
        // The loop below makes retryLimit - 1 attempts, and the final attempt after it is the one
        // allowed to throw. With the default limit of 1 the loop does nothing and the single
        // attempt is that final one. With a limit of 3 there are two caught attempts, 300 ms
        // apart, then the final one.
        int     retryLimit = 1;

        // Below version 10 a different library name is loaded. Only this path honours the
        // com.dormelio.retryLoadLib property; it just has to be present, and its value is
        // ignored.
        if (Platform.getVersion() < 10) {
            loadName = "vClassAudio2";
            if (System.getProperty("com.dormelio.retryLoadLib") != null) {
                retryLimit = 3;
            }
        }

        // Try loading the library a number of times
        for (int retryCount = 0; retryCount < retryLimit - 1; retryCount++) {
            try {
                System.loadLibrary(loadName);
                libLoadedOK = true;
                break;
            } catch (UnsatisfiedLinkError err) {
                // Failed attempts inside the loop are logged when native audio debugging is on.
                if (AudioDebug.NATIVE.show() || retryCount >= retryLimit - 1) {
                    Debug.message(
                        "Failed to load library '" + loadName + "'" +
                        (retryCount < retryLimit - 1 ? ", retrying..." : ""));
                }
                // Interruption cuts the pause short but does not stop the retries. The thread's
                // interrupt status is not restored.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ee) {
                    // just keep on going if it gets interrupted
                }
            }
        }

        // Reached when the loop made no attempts or all its attempts failed. An
        // UnsatisfiedLinkError here leaves initialize() without running its isWaveInOpen() poll.
        if (!libLoadedOK) {
            // Last retry -- let the exception be thrown if it fails
            System.loadLibrary(loadName);
            libLoadedOK = true;
        }

        /*
         * Assuming we successfully loaded, try querying the native library
         * about the version.
         */

        int vers = 0;

        // A library that lacks nativeGetVersion, or fails calling it, is treated as major version
        // 2.
        try {
            vers = nativeGetVersion();
        } catch (Throwable t) {
            // 1 << 17 is 0x20000, which the message below prints as "2.0.0".
            vers = (1 << 17);
        }

        // The packed value splits into major.minor.subminor; for example 0x00020103 prints as
        // "2.1.3". The major part is a signed shift, so a negative value shows a negative major.
        Debug.message("JNIMacAudio: loaded native audio library, version: " +
                      (vers >> 16) + "." + ((vers >> 8) & 0xFF) + "." + (vers & 0xFF));

        // Report the devices if debugging
        if (AudioDebug.NATIVE.show()) {
            // These queries go through the Carbon lock like any other caller. Names are trimmed
            // only for this log line; the returned lists keep their original text.
            String[] devList = getWaveInDevList();
            StringBuffer devices = new StringBuffer(256);
            if (devList != null) {
                for (int devIdx = 0; devIdx < devList.length; devIdx++) {
                    if (devIdx > 0) {
                        devices.append(", ");
                    }
                    devices.append(devList[devIdx].trim());
                }
            }

            Debug.message("JNIMacAudio: Devices = { " + devices.toString() + " }");

            String dev = getWaveInDevName();
            Debug.message("JNIMacAudio: Sound in device = " + dev);

            String[] srcList = getWaveInSourceList(dev);
            StringBuffer sources = new StringBuffer(256);
            if (srcList != null) {
                for (int srcIdx = 0; srcIdx < srcList.length; srcIdx++) {
                    if (srcIdx > 0) {
                        sources.append(", ");
                    }

                    sources.append(srcList[srcIdx].trim());
                }
            }

            Debug.message("JNIMacAudio: Device sources = { " + sources.toString() + " }");
            // This calls getWaveInSourceList() again, so the native source cursor is walked a
            // second time.
            Debug.message("JNIMacAudio: Selected source = " + getWaveInSourceName(dev));
        }
    }

    /**
     * Has the native library been loaded successfully.
     *
     * @return true if the native audio library has been successfully loaded, false otherwise.
     */
    public static boolean isLoaded()
    {
        return libLoadedOK;
    }

    /**
     * Close the input audio stream.
     */
    public static void closeWaveIn()
    {
        // Wrappers without a try/catch, such as this one, pass native exceptions straight to the
        // caller. That includes UnsatisfiedLinkError when the library is missing.
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeCloseWaveIn();
            }
        });
    }

    /**
     * Close the output audio stream.
     */
    public static void closeWaveOut()
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeCloseWaveOut();
            }
        });
    }

    /**
     * Flush input buffers.
     */
    public static void flushWaveIn()
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeFlushWaveIn();
            }
        });
    }

    /**
     * Flush output buffers.
     */
    public static void flushWaveOut()
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeFlushWaveOut();
            }
        });
    }

    /**
     * Get the number of bytes currently buffered on the input.
     *
     * @return number of bytes of data currently available in the input buffers.
     */
    public static int getWaveInBuffered()
    {
        return carbonLock.runCarbonInt(new RunnableResult()
        {
            // The initial value is what intResult() returns if run() never assigns a result.
            int result = 0;

            public void run()
            {
                result = nativeGetWaveInBuffered();
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    /**
     * Get the number of bytes currently buffered on the output.
     *
     * @return number of bytes of data currently left in the output buffers.
     */
    public static int getWaveOutBuffered()
    {
        return carbonLock.runCarbonInt(new RunnableResult()
        {
            int result = 0;

            public void run()
            {
                result = nativeGetWaveOutBuffered();
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    /**
     * Get the name of the current wave out device.
     *
     * @return the name of the current wave out device as a string.
     */
    public static String getWaveOutDevName()
    {
        return carbonLock.runCarbonStr(new RunnableResult()
        {
            // The native result may be null; unlike getWaveInDevName(), this wrapper does not turn
            // null into "".
            String result = "";

            public void run()
            {
                result = nativeGetWaveOutDevName();
            }

            public String strResult()
            {
                return result;
            }
        });
    }

    /**
     * Get the waveout device volume level.
     *
     * @return the waveout device volume, or -1 if cannot be queried
     */
    public static int getWaveOutVolume()
    {
        return carbonLock.runCarbonInt(new RunnableResult()
        {
            // A value of -1 from the native side means the volume could not be queried. The 0 here
            // is only the value returned if run() never assigns a result.
            int result = 0;

            public void run()
            {
                result = nativeGetWaveOutVolume();
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    /**
     * Is the input stream open, available for input and/or allocated?
     *
     * @return true if the wave in is open, false otherwise.
     */
    public static boolean isWaveInOpen()
    {
        return carbonLock.runCarbonBool(new RunnableResult()
        {
            boolean result = false;

            public void run()
            {
                result = nativeIsWaveInOpen();
            }

            public boolean boolResult()
            {
                return result;
            }
        });
    }

    /**
     * Is the given rate okay for reading?
     *
     * @param devName  name of the device; null to get it for the current input device
     * @param srcIndex device source index
     * @param rate     rate to test
     *
     * @return true if the rate is okay, false otherwise
     */
    public static boolean isWaveInRateOkay(final String devName, final int srcIndex, final int rate)
    {
        try {
            return carbonLock.runCarbonBool(new RunnableResult()
            {
                boolean result = false;

                public void run()
                {
                    // Public source indices are zero-based and native ones are one-based, so 0
                    // becomes 1 and 2 becomes 3. Negative values pass through unchanged.
                    result = nativeIsWaveInRateOkay(devName, (srcIndex >= 0 ? (srcIndex + 1) : srcIndex), rate);
                }

                public boolean boolResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                // The class reference is looked up on the first logged failure and then cached.
                // The unsynchronized assignment can at worst repeat the lookup.
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass, "isWaveInRateOkay", t, true);
            }

            // Any failure, including a missing library, is reported as "rate not okay".
            return false;
        }
    }

    /**
     * Get the best wave-in rate for the given rate.
     *
     * @param devName  name of the device; null to get it for the current input device
     * @param srcIndex device source index
     * @param rate     preferred recording rate.
     *
     * @return best rate, or -1 if there was a problem.
     */
    public static int getBestWaveInRate(final String devName, final int srcIndex, final int rate)
    {
        try {
            return carbonLock.runCarbonInt(new RunnableResult()
            {
                // The initial value is -1 so that an unassigned result matches the documented
                // "problem" value.
                int result = -1;

                public void run()
                {
                    // Same zero-based to one-based shift as the other wave-in calls; negative
                    // indices are left as they are.
                    result = nativeGetBestWaveInRate(devName, (srcIndex >= 0 ? (srcIndex + 1) : srcIndex), rate);
                }

                public int intResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.message(((jniMacAudioClass == null) ?
                               (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                               jniMacAudioClass), "getBestWaveInRate", "dev=" + devName + " src=" +
                    srcIndex + " rate=" + rate + " " + Debug.getStackTrace(t));
            }

            // Failures are only logged when native debugging is on. The caller just sees -1.
            return -1;
        }
    }

    /**
     * Is the output stream open, available for output and/or allocated?
     *
     * @return true if the wave out is open, false otherwise.
     */
    public static boolean isWaveOutOpen()
    {
        try {
            return carbonLock.runCarbonBool(new RunnableResult()
            {
                boolean result = false;

                public void run()
                {
                    result = nativeIsWaveOutOpen();
                }

                public boolean boolResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass, "isWaveOutOpen", t, true);
            }

            // A failed query reads as "closed".
            return false;
        }
    }

    /**
     * Is the given rate okay for playback?
     *
     * @param rate rate to test
     *
     * @return true if the rate is okay, false otherwise
     */
    public static boolean isWaveOutRateOkay(final int rate)
    {
        try {
            return carbonLock.runCarbonBool(new RunnableResult()
            {
                boolean result = false;

                public void run()
                {
                    result = nativeIsWaveOutRateOkay(rate);
                }

                public boolean boolResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass, "isWaveOutRateOkay", t, true);
            }

            // A failed query reads as "rate not okay".
            return false;
        }
    }

    /**
     * Open the audio input stream. If another input stream is opening or open, that one will be
     * closed and this one will be opened in its place. The input device does not need to have been
     * opened previously.
     *
     * @param devName     name of the device to open; null or empty string to open the default input
     *                    device
     * @param srcIndex    device source index
     * @param sampleRate  recording sample rate in samples/sec
     * @param buffs       number of buffers
     * @param micSamples  number of mike samples per buffer
     *
     * @throws IllegalArgumentException thrown if any of the arguments are bad and the device cannot
     *                                  be opened.
     */
    public static void openWaveIn(final String devName, final int srcIndex, final int sampleRate,
        final int buffs, final int micSamples)
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                // Same zero-based to one-based shift as isWaveInRateOkay: index 0 is sent as 1,
                // and negative indices are left as they are.
                nativeOpenWaveIn(devName, (srcIndex >= 0 ? (srcIndex + 1) : srcIndex), sampleRate, buffs, micSamples);
            }
        });
    }

    /**
     * Open the audio output stream. If another output stream is opening or open, that one will be
     * closed and this one will be opened in its place. The device does not need to have been opened
     * previously.
     *
     * @param sampleRate  playback sample rate in samples/sec
     * @param buffs       number of speaker buffers
     * @param spkSamples  number of speaker samples per buffer
     *
     * @throws IllegalArgumentException thrown if any of the arguments are bad and the device cannot
     *                                  be opened.
     */
    public static void openWaveOut(final int sampleRate, final int buffs, final int spkSamples)
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                // Per the native contract, an already open output stream is closed and replaced,
                // so calling this twice reopens the device.
                nativeOpenWaveOut(sampleRate, buffs, spkSamples);
            }
        });
    }

    /**
     * Read data from the input device. If the device has not yet been opened, read will hang until
     * the device is later opened. If the device is later closed before the read completes, hang
     * until the device is re-opened, then return the zero indicating that no data has been read.
     * Once the device is opened/active, read as much data as we can, up to the length of the
     * request. If no data can be read, return 0 for no data read. If the requested read length is
     * longer than the available data, read all currently-available data and return them.
     *
     * @param samples   array of data to be filled in.
     * @param sampleOff offset in the array where the data is to be stored.
     * @param sampleCnt number of samples to be read.
     *
     * @return the number of samples actually read.
     *
     * @throws IllegalArgumentException thrown if the input arguments are bad.
     */
    public static int readWaveIn(final short[] samples, final int sampleOff, final int sampleCnt)
    {
        return carbonLock.runCarbonInt(new RunnableResult()
        {
            int result = 0;

            public void run()
            {
                // The native side may return fewer samples than requested, including 0. The caller
                // has to loop or retry for the rest.
                result = nativeReadWaveIn(samples, sampleOff, sampleCnt);
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    /**
     * Write data to the output device. If an error occurs (other than temporary queue full),
     * illegal arguments will result.
     *
     * @param samples   the data to write
     * @param sampleOff the offset into the data buffer
     * @param sampleCnt the number of samples to write
     *
     * @return the number of samples actually written
     *
     * @throws IllegalArgumentException thrown if the input arguments are bad.
     */
    public static int writeWaveOut(final short[] samples, final int sampleOff, final int sampleCnt)
    {
        return carbonLock.runCarbonInt(new RunnableResult()
        {
            int result = 0;

            public void run()
            {
                // The count written can be less than sampleCnt when the output queue is full.
                // Unwritten samples are the caller's to resend.
                result = nativeWriteWaveOut(samples, sampleOff, sampleCnt);
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    /**
     * Set the volume level of the speaker(s). The value is on a fixed range of 0 - 1024, and gets
     * mapped into a system-dependent range.
     *
     * @param newLevel volume level [0,1024]
     *
     * @throws IllegalArgumentException thrown if speaker level is bad
     */
    public static void setSpeakerLevel(final int newLevel)
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                // Values outside [0,MAX_SPEAKER] are rejected by the native side with
                // IllegalArgumentException, which reaches the caller.
                nativeSetSpeakerLevel(newLevel);
            }
        });
    }

    /**
     * Get the volume level of the speaker(s). The value is on a fixed range of 0 - 1024, and gets
     * mapped into a system-dependent range.
     *
     * @return volume level [0,1024]
     */
    public static int getSpeakerLevel()
    {
        try {
            return carbonLock.runCarbonInt(new RunnableResult()
            {
                int result = 0;

                public void run()
                {
                    result = nativeGetSpeakerLevel();
                }

                public int intResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass, "getSpeakerLevel", t, true);
            }

            // Failure gives 0, the same as a real zero volume.
            return 0;
        }
    }

    /**
     * Set the mike recording level. The value is on a fixed range of 0 - 65536, and gets mapped into
     * a system-dependent range.
     *
     * @param newLevel mike/line volume level [0,65536]
     */
    public static void setMikeLevel(final int newLevel)
    {
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                // The level is on the [0,MAX_MIKE] scale. No range check is made on the Java side.
                nativeSetMikeLevel(newLevel);
            }
        });
    }

    /**
     * Get the mike recording level. The value is on a fixed range of 0 - 65536, and gets mapped into
     * a system-dependent range.
     *
     * @return mike/line volume level [0,65536], or 0 if the query fails.
     */
    public static int getMikeLevel()
    {
        try {
            return carbonLock.runCarbonInt(new RunnableResult()
            {
                int result = 0;

                public void run()
                {
                    result = nativeGetMikeLevel();
                }

                public int intResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass, "getMikeLevel", t, true);
            }

            // Failure gives 0, the same as a fully muted input level.
            return 0;
        }
    }

    /**
     * Get the name of the current input device.
     *
     * @return the name of the current microphone device, or an empty string if unknown.
     */
    public static String getWaveInDevName()
    {
        // Starts null so that both the catch path and a native null fall through to the "" result
        // below.
        String name = null;
        try {
            name = carbonLock.runCarbonStr(new RunnableResult()
            {
                String result = "";

                public void run()
                {
                    result = nativeGetWaveInDevName();
                }

                public String strResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            name = null;
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass,
                    "getWaveInDevName", t, true);
            }
        }

        // Callers always get a non-null name. A native null and a caught failure both become "".
        if (name == null) {
            return "";
        } else {
            return name;
        }
    }

    /**
     * Get the index of the device source currently in use. An index of zero is the default device.
     * If anything goes wrong, return zero as the best alternative.
     *
     * @return index of the currently selected device source, zero if anything goes wrong.
     */
    public static int getWaveInSourceIndex(final String devName)
    {
        int srcIndex = 0;
        try {
            srcIndex = carbonLock.runCarbonInt(new RunnableResult()
            {
                int result = 0;

                public void run()
                {
                    result = nativeGetWaveInSourceIndex(devName);
                }

                public int intResult()
                {
                    return result;
                }
            });
        } catch (Throwable t) {
            // Failure falls back to 0, the default source. Because 0 is not decremented, it is
            // indistinguishable from a real first source.
            srcIndex = 0;
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(jniMacAudioClass == null ?
                                (jniMacAudioClass = classForName("com.dormelio.groupware.audio.module.macos.JNIMacAudio")) :
                                jniMacAudioClass,
                    "getWaveInDevName", t, true);
            }
        }

        // Native indices are one-based
        if (srcIndex > 0) {
            --srcIndex;
        }

        return srcIndex;
    }

    /**
     * Get the index of the named device source. An empty source name gives the source currently
     * in use. If anything goes wrong, return -1 as an indicator of problems.
     *
     * @return index of the named device source, -1 if anything goes wrong.
     */
    public static int getWaveInSourceIndex(final String devName, final String wantedSrcName)
    {
        // A null device or source name is reported as -1. This overload differs from the
        // single-argument one, which never returns -1 on failure.
        if ((devName == null) || (wantedSrcName == null)) {
            return -1;
        } else if (wantedSrcName.length() == 0) {
            // An empty source name means "whatever is in use now". That path returns 0, not -1,
            // when the query fails.
            return getWaveInSourceIndex(devName);
        } else {
            String[] srcList = getWaveInSourceList(devName);
            if (srcList == null) {
                return -1;
            }

            for (int ix = 0; ix < srcList.length; ix++) {
                // Matching is exact and case-sensitive on the untrimmed name. With duplicate names
                // the first one wins. The returned position is zero-based, in the same numbering
                // openWaveIn and isWaveInRateOkay expect.
                if (wantedSrcName.equals(srcList[ix])) {
                    return ix;
                }
            }

            return -1;
        }
    }

    /**
     * Get the name of the device source currently in use.
     *
     * @return the name of the current input device source.
     */
    public static String getWaveInSourceName(final String devName)
    {
        String[] list = getWaveInSourceList(devName);
        if (list == null) {
            return "";
        }

        if (list.length == 0) {
            return "";
        }

        // The list and the index come from separate Carbon runs. The bounds check covers a current
        // index that no longer fits the list, for example after a device change between the two
        // queries.
        int idx = getWaveInSourceIndex(devName);
        if ((idx < 0) || (idx >= list.length)) {
            return "";
        } else {
            return list[idx];
        }
    }

    /**
     * Get the list of available device source names for the given device.
     *
     * @param devName the device that is source for the source names
     *
     * @return list of available device source names or null if none/unknown.
     */
    public static String[] getWaveInSourceList(final String devName)
    {
        Vector  list   =
                (Vector)carbonLock.runCarbonObj(new RunnableResult()
            {
                // Start with a 32 vector size for typical use
                Vector result = new Vector(32);

                public void run()
                {
                    String name;
                    // The native call works as a cursor: each call returns the next source name
                    // and null ends the list. Every call stays inside this one Carbon run so the
                    // walk is not split across separate lock runs. A duplicate name is kept as a
                    // separate entry.
                    while ((name = nativeGetWaveInSourceList(devName)) != null) {
                        result.addElement(name);
                    }
                }

                public Object objResult()
                {
                    return result;
                }
            });

        // An empty enumeration gives null, not a zero-length array, so callers must check for
        // null.
        if (list.size() == 0) {
            return null;
        }

        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String)list.elementAt(i);
        }

        return result;
    }

    /**
     * Get the list of available input device names.
     *
     * @return list of available device names or null if none/unknown.
     */
    public static String[] getWaveInDevList()
    {
        Vector list = (Vector)carbonLock.runCarbonObj(new RunnableResult() {
            Vector result = new Vector(32); // start with a 32 vector size for typical use

            public void run()
            {
                String name;
                // The same cursor protocol as the source list: one name per call until null, all
                // within a single Carbon run.
                while ((name = nativeGetWaveInDevList()) != null) {
                    result.addElement(name);
                }
            }

            public Object objResult()
            {
                return result;
            }
        });

        // Like the source list, no devices gives null rather than an empty array.
        if (list.size() == 0) return null;

        String[] result = new String[list.size()];
        for (int i = 0;  i < result.length; i++) result[i] = (String)list.elementAt(i);

        return result;
    }

    /**
     * Look up a class by name, rethrowing a missing class as NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try {
            // Uses the default class loader of this class.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Have to do this since ClassNotFoundException is checked
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
