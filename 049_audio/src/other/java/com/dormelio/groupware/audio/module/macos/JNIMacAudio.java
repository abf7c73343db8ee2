/*
 * Wraps the Mac OS native audio library in static Java methods for recording (wave in), playback
 * (wave out), speaker and mike levels, and input device and source lookup. initialize loads the
 * library through loadNativeLib, which sets the libLoaded and libLoadedOK flags that isLoaded
 * reports. Every public wrapper passes its native call to the one shared CarbonLock, either as a
 * plain Runnable or as a RunnableResult. That object stores the native return value in a field,
 * and runCarbonInt, runCarbonBool, runCarbonStr or runCarbonObj hands it back. Source indexes are
 * zero-based in Java and one-based on the native side. Several query wrappers catch Throwable and
 * return a fixed default, while the open, close, flush, read, write and set calls and the other
 * queries let exceptions reach the caller.
 */
package com.dormelio.groupware.audio.module.macos;

import com.apple.mrj.MRJFileUtils;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.io.File;
import java.util.Vector;

/**
 * Represents the audio native code interface for Mac OS.
 */
public class JNIMacAudio
{
    /**
     * Set before the first load attempt, so loadNativeLib runs its body at most once, even when
     * that attempt throws.
     */
    private static boolean libLoaded = false;
    /**
     * Becomes true only after a System.loadLibrary call returns normally, and stays false if every
     * attempt failed.
     */
    private static boolean libLoadedOK = false;

    /**
     * A single lock object taken at class initialization. Every public wrapper below runs its
     * native call through it.
     */
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

    /**
     * The default library name. loadNativeLib uses another name when Platform.getVersion() is
     * below 10.
     */
    private static final String LIB_NAME = "vClassAudio";
    private static final int LIB_VERSION = 0x00000002;

    // Maximum speaker level
    public static final int MAX_SPEAKER = 1024;

    // Mike may be higher than speaker for extra gain
    public static final int MAX_MIKE = 65536;

    /* native method declarations */

    private static native int nativeGetVersion();

    /**
     * These are called only from the public wrappers below, each inside a carbonLock run.
     */
    private static native void nativeCloseWaveIn();
    private static native void nativeCloseWaveOut();

    private static native void nativeFlushWaveIn();
    private static native void nativeFlushWaveOut();

    private static native int nativeGetWaveInBuffered();
    private static native int nativeGetWaveOutBuffered();

    private static native String nativeGetWaveOutDevName();
    private static native int nativeGetWaveOutVolume();

    private static native boolean nativeIsWaveInOpen();

    /**
     * The srcIndex given here, and to nativeGetBestWaveInRate and nativeOpenWaveIn, is one-based.
     * The wrappers add 1 to non-negative Java indexes and pass negative ones unchanged.
     */
    private static native boolean nativeIsWaveInRateOkay(String devName,
            int srcIndex, int sampleRate);

    private static native int nativeGetBestWaveInRate(String devName,
            int srcIndex, int sampleRate);

    private static native boolean nativeIsWaveOutOpen();
    private static native boolean nativeIsWaveOutRateOkay(int sampleRate);

    /**
     * openWaveIn does not catch these exceptions, so they reach its caller.
     */
    private static native void nativeOpenWaveIn(String devName,
            int srcIndex, int sampleRate, int bufCount, int bufSize)
            throws IllegalStateException, IllegalArgumentException;
    private static native void nativeOpenWaveOut(int sampleRate, int bufCount,
            int bufSize) throws IllegalStateException, IllegalArgumentException;

    /**
     * readWaveIn returns this int result unchanged and does not catch the declared exceptions.
     */
    private static native int nativeReadWaveIn(short[] data, int dataOfs,
            int dataLen) throws IllegalStateException, IllegalArgumentException;
    private static native boolean nativeSetWaveOutVolume(int volume);
    private static native int nativeWriteWaveOut(short[] data, int dataOfs,
            int dataLen) throws IllegalArgumentException;

    /**
     * setSpeakerLevel does no range check and no catch, so a rejected level surfaces as this
     * IllegalArgumentException.
     */
    private static native void nativeSetSpeakerLevel(int level)
            throws IllegalArgumentException;
    private static native int nativeGetSpeakerLevel();

    private static native void nativeSetMikeLevel(int level);
    private static native int nativeGetMikeLevel();

    private static native String nativeGetWaveInDevName();
    /**
     * getWaveInDevList calls this repeatedly, collecting one device name per call until it returns
     * null.
     */
    private static native String nativeGetWaveInDevList();

    /**
     * Returns a one-based index, which getWaveInSourceIndex shifts down to zero-based.
     */
    private static native int nativeGetWaveInSourceIndex(String devName);

    /**
     * Returns the next source name for this device on each call, or null
     * when there are no more.
     */
    private static native String nativeGetWaveInSourceList(String devName);

    /**
     * Performs loading of the native library.
     */
    static void initialize()
    {
        // Attempt to trash an ancient library on older systems
        if (Platform.getVersion() < 10)
            trashAncientLib();

        // Load the native library
        loadNativeLib();

        // Query the native input state once at startup
        isWaveInOpen();
    }

    // Remove the old library folder from the Extensions folder
    private static void trashAncientLib()
    {
        // Any failure is ignored, including a null listing from vcFolder.list(), which would throw
        // a NullPointerException at fn.length.
        try
        {
            File ext = MRJFileUtils.findFolder(MRJFileUtils.kExtensionFolderType);
            File vcFolder = new File(ext, "vClass Folder");
            if (vcFolder.isDirectory())
            {
                String fn[] = vcFolder.list();
                // File.delete fails on a non-empty subfolder, and its result is not checked, so
                // such entries can remain.
                for (int ix = 0; ix < fn.length; ix ++)
                {
                    new File(vcFolder, fn[ix]).delete();
                }
            }

            // The folder is deleted last, because File.delete only removes a directory that is
            // already empty.
            if (vcFolder.exists())
                vcFolder.delete();
        }
        catch (Throwable t)
        {}
    }

    // Handles library loading and initialization
    private static void loadNativeLib()
    {
        // Because libLoaded is set before loading, a second call returns at once, even if the
        // first call threw.
        if (libLoaded)
            return;

        libLoaded = true;

        String loadName = LIB_NAME;
        // With a limit of 1 the loop below never runs, and only the final load after it is tried.
        // With a limit of 3 the loop makes up to two attempts, 300 ms apart, before that final
        // one.
        int retryLimit = 1;

        // Older systems use a different library and may retry loading
        if (Platform.getVersion() < 10)
        {
            loadName = "vClassAudio2";
            if (System.getProperty("com.dormelio.retryLoadLib") != null)
                retryLimit = 3;
        }

        // The last attempt is made below, outside the loop
        int retryCount = 0;
        // The loop stops one short of retryLimit. Example: with retryLimit 3 it tries at
        // retryCount 0 and 1; if both fail, the call after the loop is the third and last attempt.
        while (retryCount < retryLimit - 1)
        {
            try
            {
                System.loadLibrary(loadName);
                libLoadedOK = true;
                break;
            }
            catch (UnsatisfiedLinkError err)
            {
                // Failures inside the loop are logged only when native debug output is on.
                if (AudioDebug.NATIVE.show() ||
                        retryCount >= retryLimit - 1)
                {
                    Debug.message(
                            "Failed to load library '" + loadName + "'" +
                            (retryCount < retryLimit - 1 ? ", retrying..." : ""));
                }
                try
                {
                    // Waits before the next attempt. An interrupt only ends the wait early.
                    Thread.sleep(300L);
                }
                catch (InterruptedException ix)
                {}
                retryCount ++;
            }
        }

        // This last attempt has no catch. An UnsatisfiedLinkError propagates out through
        // initialize and leaves libLoadedOK false.
        if (!libLoadedOK)
        {
            System.loadLibrary(loadName);
            libLoadedOK = true;
        }

        int vers = 0;
        try
        {
            // Called directly rather than through carbonLock. A library without this entry point
            // throws here, and the fixed 2.0.0 value below is used.
            vers = nativeGetVersion();
        }
        catch (Throwable t)
        {
            // Old version of this lib didn't report version
            vers = 0x00020000; // 2.0.0
        }
        // Unpacks major, minor and patch from the high bits, bits 8-15 and bits 0-7. Example:
        // 0x00010203 prints as 1.2.3.
        Debug.message("JNIMacAudio: loaded native audio library, version: " +
                (vers >> 16) + '.' +
                ((vers >> 8) & 0x000000FF) + '.' +
                (vers & 0x000000FF));

        // Runs only with native debug output on. It logs the device list, the current input
        // device, that device's sources and the selected source.
        if (AudioDebug.NATIVE.show())
        {
            String devList[] = getWaveInDevList();
            StringBuffer devices = new StringBuffer(256);
            if (devList != null)
            {
                for (int devIdx = 0; devIdx < devList.length; devIdx ++)
                {
                    if (devIdx > 0)
                        devices.append(", ");
                    // Names are trimmed only for display. getWaveInSourceIndex compares the
                    // untrimmed names.
                    devices.append(devList[devIdx].trim());
                }
            }
            Debug.message("JNIMacAudio: Devices = { " + devices.toString() + " }");

            String dev = getWaveInDevName();
            Debug.message("JNIMacAudio: Sound in device = " + dev);

            String srcList[] = getWaveInSourceList(dev);
            StringBuffer sources = new StringBuffer(256);
            if (srcList != null)
            {
                for (int srcIdx = 0; srcIdx < srcList.length; srcIdx ++)
                {
                    if (srcIdx > 0)
                        sources.append(", ");
                    sources.append(srcList[srcIdx].trim());
                }
            }
            Debug.message("JNIMacAudio: Device sources = { " + sources.toString() + " }");
            Debug.message("JNIMacAudio: Selected source = " + getWaveInSourceName(dev));
        }
    }

    public static boolean isLoaded()
    {
        // False before initialize has loaded the library, and after a failed load.
        return libLoadedOK;
    }

    public static void closeWaveIn()
    {
        // Runs the native close under the shared lock. There is no catch, so native errors reach
        // the caller.
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeCloseWaveIn();
            }
        });
    }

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

    public static int getWaveInBuffered()
    {
        // The anonymous RunnableResult saves the native count in result during run, and
        // runCarbonInt returns the int that intResult reports. This pattern repeats in every int
        // wrapper below.
        return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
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

    public static int getWaveOutBuffered()
    {
        return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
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

    public static String getWaveOutDevName()
    {
        // Same pattern for a String. Unlike getWaveInDevName, no null check is made on what the
        // native call returns.
        return carbonLock.runCarbonStr(new MacCommonBase.RunnableResult()
        {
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

    public static int getWaveOutVolume()
    {
        return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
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

    public static boolean isWaveInOpen()
    {
        // initialize calls this once, right after loading the library. Exceptions are not caught
        // here.
        return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult()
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

    public static boolean isWaveInRateOkay(final String dev, final int srcIdx,
            final int sampleRate)
    {
        // Any Throwable, native or otherwise, gives false. It is logged only with native debug
        // output on.
        try
        {
            return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult()
            {
                boolean result = false;

                public void run()
                {
                    // Our source indexes are zero based, but Mac API
                    // indexes are one based
                    result = nativeIsWaveInRateOkay(dev,
                            (srcIdx >= 0) ? srcIdx + 1 : srcIdx, sampleRate);
                }

                public boolean boolResult()
                {
                    return result;
                }
            });
        }
        catch (Throwable t)
        {
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "isWaveInRateOkay", t, true);
            return false;
        }
    }

    public static int getBestWaveInRate(final String dev, final int srcIdx,
            final int sampleRate)
    {
        try
        {
            // -1 marks failure here, both as the initial result and from the catch below.
            return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
            {
                int result = -1;

                public void run()
                {
                    // Our source indexes are zero based, but Mac API
                    // indexes are one based
                    result = nativeGetBestWaveInRate(dev,
                            (srcIdx >= 0) ? srcIdx + 1 : srcIdx, sampleRate);
                }

                public int intResult()
                {
                    return result;
                }
            });
        }
        catch (Throwable t)
        {
            // Logs the device, source and rate together with the stack trace, because the caller
            // only sees -1.
            if (AudioDebug.NATIVE.show())
            {
                Debug.message(JNIMacAudio.class, "getBestWaveInRate",
                        "dev=" + dev + " src=" + srcIdx + " rate=" + sampleRate + ' ' +
                        Debug.getStackTrace(t));
            }
            return -1;
        }
    }

    public static boolean isWaveOutOpen()
    {
        try
        {
            // Any failure reads as false, the same as a closed output.
            return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult()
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
        }
        catch (Throwable t)
        {
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "isWaveOutOpen", t, true);
            return false;
        }
    }

    public static boolean isWaveOutRateOkay(final int sampleRate)
    {
        try
        {
            // Any failure reads as false, the same as an unsupported rate.
            return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult()
            {
                boolean result = false;

                public void run()
                {
                    result = nativeIsWaveOutRateOkay(sampleRate);
                }

                public boolean boolResult()
                {
                    return result;
                }
            });
        }
        catch (Throwable t)
        {
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "isWaveOutRateOkay", t, true);
            return false;
        }
    }

    public static void openWaveIn(final String devName, final int srcIdx,
            final int sampleRate, final int bufferCnt, final int bufferLen)
    {
        // No catch, so the native IllegalStateException or IllegalArgumentException reaches the
        // caller. Example: srcIdx 0 reaches native code as 1, while -1 is passed as -1.
        carbonLock.runCarbon(new Runnable()
                            {
                                public void run()
                                {
                                    // Our source indexes are zero based, but
                                    // Mac API indexes are one based
                                    nativeOpenWaveIn(devName,
                                            (srcIdx >=    0) ? srcIdx + 1 : srcIdx,
                                            sampleRate, bufferCnt, bufferLen);
                                }
                            });
    }

    public static void openWaveOut(final int sampleRate,
            final int bufferCnt, final int bufferLen)
    {
        // No catch, so the native open's declared exceptions reach the caller.
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeOpenWaveOut(sampleRate,
                        bufferCnt, bufferLen);
            }
        });
    }

    public static int readWaveIn(final short[] samples, final int sampleOff,
            final int sampleCnt)
    {
        // The caller's array, offset and count go to native code as they are. The native int
        // result is returned unchanged, and exceptions are not caught.
        return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
            int result = 0;

            public void run()
            {
                result = nativeReadWaveIn(samples, sampleOff, sampleCnt);
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    public static int writeWaveOut(final short[] samples, final int sampleOff,
            final int sampleCnt)
    {
        // The samples, offset and count go straight to native code. Its int result is returned,
        // and an IllegalArgumentException is not caught.
        return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
            int result = 0;

            public void run()
            {
                result = nativeWriteWaveOut(samples, sampleOff, sampleCnt);
            }

            public int intResult()
            {
                return result;
            }
        });
    }

    public static void setSpeakerLevel(final int newLevel)
    {
        // There is no check against MAX_SPEAKER here. Range handling is left to the native call.
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeSetSpeakerLevel(newLevel);
            }
        });
    }

    public static int getSpeakerLevel()
    {
        try
        {
            // Any failure returns 0, which cannot be told apart from a real level of 0.
            return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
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
        }
        catch (Throwable t)
        {
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "getSpeakerLevel", t, true);
            return 0;
        }
    }

    public static void setMikeLevel(final int newLevel)
    {
        // There is no check against MAX_MIKE here, and no catch around the native call.
        carbonLock.runCarbon(new Runnable()
        {
            public void run()
            {
                nativeSetMikeLevel(newLevel);
            }
        });
    }

    public static int getMikeLevel()
    {
        try
        {
            // Any failure returns 0, which cannot be told apart from a real mike level of 0.
            return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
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
        }
        catch (Throwable t)
        {
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "getMikeLevel", t, true);
            return 0;
        }
    }

    public static String getWaveInDevName()
    {
        String name = null;
        // A thrown error and a null from native code both end as "", so this method always returns
        // a non-null name.
        try
        {
            name = carbonLock.runCarbonStr(new MacCommonBase.RunnableResult()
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
        }
        catch (Throwable t)
        {
            name = null;
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "getWaveInDevName", t, true);
        }

        if (name == null)
            return "";

        return name;
    }

    public static int getWaveInSourceIndex(final String devName)
    {
        int srcIndex = 0;
        try
        {
            // Any failure leaves srcIndex at 0 before the shift below.
            srcIndex = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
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
        }
        catch (Throwable t)
        {
            srcIndex = 0;
            if (AudioDebug.NATIVE.show())
                Debug.exception(JNIMacAudio.class, "getWaveInDevName", t, true);
        }

        // Native source index is 1-based, not 0
        if (srcIndex > 0)
            srcIndex --;
        // Example: a native value of 3 becomes 2. A value of 0 or less is returned unchanged, so a
        // failure reads as the first source.
        return srcIndex;
    }

    public static int getWaveInSourceIndex(String devName, String srcName)
    {
        // A null device or source name gives -1, the same result as "not found".
        if (devName == null || srcName == null)
            return -1;

        // An empty source name means the device's currently selected source.
        if (srcName.length() == 0)
            return getWaveInSourceIndex(devName);

        // The match is exact and case-sensitive against untrimmed names. The first match wins, so
        // a duplicate name resolves to the lower index.
        String srcList[] = getWaveInSourceList(devName);
        if (srcList == null)
            return -1;

        int ix = 0;
        while (ix < srcList.length)
        {
            if (srcName.equals(srcList[ix]))
                return ix;
            ix ++;
        }

        return -1;
    }

    public static String getWaveInSourceName(String devName)
    {
        // Returns "" when the device has no sources or the selected index falls outside the list.
        String list[] = getWaveInSourceList(devName);
        if (list == null)
            return "";
        if (list.length == 0)
            return "";
        // This index is already zero-based, so it indexes list directly.
        int idx = getWaveInSourceIndex(devName);
        if (idx < 0 || idx >= list.length)
            return "";
        return list[idx];
    }

    public static String[] getWaveInSourceList(final String devName)
    {
        // The native enumerator is called until it returns null. The whole enumeration happens
        // inside a single runCarbonObj call.
        Vector list = (Vector)carbonLock.runCarbonObj(new MacCommonBase.RunnableResult()
        {
            Vector result = new Vector(32);

            public void run()
            {
                while (true)
                {
                    String name = nativeGetWaveInSourceList(devName);
                    if (name == null)
                        break;
                    result.addElement(name);
                }
            }

            public Object objResult()
            {
                return result;
            }
        });

        // An empty enumeration returns null rather than an empty array, and the callers shown test
        // for null.
        if (list.size() == 0)
            return null;

        // Copies the Vector into a String array, keeping the native order.
        String result[] = new String[list.size()];
        for (int i = 0; i < result.length; i ++)
            result[i] = (String)list.elementAt(i);

        return result;
    }

    public static String[] getWaveInDevList()
    {
        // Collects device names the same way: one native call per name, until null, inside a
        // single runCarbonObj call.
        Vector list = (Vector)carbonLock.runCarbonObj(new MacCommonBase.RunnableResult()
        {
            Vector result = new Vector(32);

            public void run()
            {
                while (true)
                {
                    String name = nativeGetWaveInDevList();
                    if (name == null)
                        break;
                    result.addElement(name);
                }
            }

            public Object objResult()
            {
                return result;
            }
        });

        // null, not an empty array, when no devices were reported.
        if (list.size() == 0)
            return null;

        String result[] = new String[list.size()];
        for (int i = 0; i < result.length; i ++)
            result[i] = (String)list.elementAt(i);

        return result;
    }
}
