package com.dormelio.groupware.audio.module.macos;

import com.apple.mrj.MRJFileUtils;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.io.File;
import java.util.Vector;

/**
 * The native JNI implementations for the Mac OS specific audio capabilities.
 */
public class JNIMacAudio {
  // library loaded flag
  private static boolean libLoaded = false;

  /**
   * Lock through which all calls to the native methods are run.
   */
  private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

  /** Native library name */
  private static final String LIB_NAME = "vClassAudio";

  /** Native library version */
  private static final int LIB_VERSION = 2;

  /** Maximum speaker value */
  public static final int MAX_SPEAKER = 1024;

  /** The maximum value for the mike level */
  public static final int MAX_MIKE = 0x10000;

  /** Close the audio input device. */
  private static native void nativeCloseWaveIn();

  /** Close the audio output device. */
  private static native void nativeCloseWaveOut();

  /** Flush any pending audio input data. */
  private static native void nativeFlushWaveIn();

  /** Flush any pending audio output data. */
  private static native void nativeFlushWaveOut();

  /**
   * Return the number of samples buffered in the audio input device.
   */
  private static native int nativeGetWaveInBuffered();

  /**
   * Return the number of samples pending in the audio output device.
   */
  private static native int nativeGetWaveOutBuffered();

  /**
   * Return the name of the open audio output device.
   */
  private static native String nativeGetWaveOutDevName();

  /**
   * Return the current volume of the output sound device.
   */
  private static native int nativeGetWaveOutVolume();

  /** Return TRUE iff the audio input device is open. */
  private static native boolean nativeIsWaveInOpen();

  /**
   * Return TRUE if the sample rate is okay for the specified input device
   * and source.
   */
  static native boolean nativeIsWaveInRateOkay(String dev, int optSrc, int rate);

  /** Return TRUE iff the audio output device is open. */
  private static native boolean nativeIsWaveOutOpen();

  /**
   * Return TRUE if the desired sample rate is okay for the output device.
   */
  static native boolean nativeIsWaveOutRateOkay(int rate);

  /**
   * Open the audio input device using the specified device name and input
   * source index, sample rate, buffer count and buffer length.
   */
  private static native void nativeOpenWaveIn(String dev, int srcIdx, int rate,
    int bufCnt, int buflen)
    throws IllegalArgumentException, IllegalStateException;

  /**
   * Open the audio output device using the specified sample rate, buffer
   * count and buffer length.
   */
  private static native void nativeOpenWaveOut(int rate, int bufCnt, int buflen)
    throws IllegalArgumentException, IllegalStateException;

  /**
   * Read a buffer of audio samples from the audio input device. Read no more
   * than the number of samples specified. The number of samples read is
   * returned.
   */
  static native int nativeReadWaveIn(short data[], int off, int len)
    throws IllegalArgumentException, IllegalStateException;

  /**
   * Set the volume of the output sound device.
   */
  private static native boolean nativeSetWaveOutVolume(int level);

  /**
   * Write a buffer of audio samples to the audio output device. Write no more
   * than the number of samples specified. The number of samples written is
   * returned.
   */
  static native int nativeWriteWaveOut(short data[], int off, int len)
    throws IllegalArgumentException;

  /** Set the speaker volume level. */
  private static native void nativeSetSpeakerLevel(int level)
    throws IllegalArgumentException;

  /** Get the speaker volume level. */
  private static native int nativeGetSpeakerLevel();

  /** Set the mike volume level. */
  private static native void nativeSetMikeLevel(int level);

  /** Get the mike volume level. */
  private static native int nativeGetMikeLevel();

  /**
   * Return the name of the audio input device.
   */
  private static native String nativeGetWaveInDevName();

  /**
   * Return the next available input device name, or null when there are no
   * more.
   */
  private static native String nativeGetWaveInDevList();

  /**
   * Return the index of the current input source within the specified device.
   */
  static native int nativeGetWaveInSourceIndex(String openDev);

  /**
   * Return the next source name of the specified audio input device, or null
   * when there are no more.
   */
  static native String nativeGetWaveInSourceList(String dev);

  /**
   * Run the library intialization.
   */
  static void initialize()
  {
    // The old folder is removed before loading, and only on versions below 10, the same case in
    // which the '2' library is loaded.
    if (Platform.getVersion() < 10)
      trashAncientLib();

    loadNativeLib();

    // A failed load is never thrown from loadNativeLib. Because isWaveInOpen has no catch, this
    // call is where an UnsatisfiedLinkError would reach the caller.
    isWaveInOpen();  // first native call after loading
  } // initialize


  /**
   * Remove the old "vClass Folder" from the extensions folder.
   */
  private static void trashAncientLib()
  {
    // Removal is best effort, and every Throwable is swallowed. This includes a null result from
    // list(), which ends up as a NullPointerException.
    try {
      File ext = MRJFileUtils.findFolder(MRJFileUtils.kExtensionFolderType);
      File vcFolder = new File(ext, "vClass Folder");

      if (vcFolder.isDirectory()) {
        // The contents are deleted first because File.delete does not remove a non-empty
        // directory.
        String fn[] = vcFolder.list();
        for (int ix = 0; ix < fn.length; ix++)
          new File(vcFolder, fn[ix]).delete();
      }

      // This also removes a plain file that has the folder's name.
      if (vcFolder.exists())
        vcFolder.delete();
    } catch (Throwable t) {
    }
  } // trashAncientLib

  /**
   * Loads native Audio library
   */
  private static void loadNativeLib()
  {
    // The flag is set before the load is tried, so a failed load is not attempted again on a later
    // call.
    if (libLoaded)
      return;
    libLoaded = true;

    String loadName = LIB_NAME;
    // Only one attempt is made unless the OS version is below 10 and the retry property is set;
    // then up to 3 attempts are made.
    int retryLimit = 1;

    if (Platform.getVersion() < 10) {
      // Versions below 10 load a separate library whose name ends in '2'.
      loadName += '2';

      if (System.getProperty("com.dormelio.retryLoadLib") != null)
        retryLimit = 3;
    }

    int retryCount = 0;
    do {
      try {
        System.loadLibrary(loadName);
        break;
      } catch (UnsatisfiedLinkError err) {
        // With retryLimit 3, attempts 0 and 1 print "retrying..." and attempt 2 prints the plain
        // failure. Without native debugging, only the last failure is printed.
        if (AudioDebug.NATIVE.show() || retryCount >= retryLimit - 1)
          Debug.message("Failed to load library '" + loadName + "'" + (retryCount < retryLimit - 1 ? ", retrying..." : ""));

        try {
          // The pause also follows the final failed attempt, before the loop exits.
          Thread.sleep(300);
        } catch (InterruptedException ignore) { }
      }
    } while (++retryCount < retryLimit);

    // This debug dump makes further native calls right after loading. Each list may be null when
    // no devices or sources are reported.
    if (AudioDebug.NATIVE.show()) {
      String[] devList = getWaveInDevList();
      StringBuffer devices = new StringBuffer(256);
      if (devList != null)
        for (int devIdx = 0; devIdx < devList.length; devIdx++) {
          if (devIdx > 0)
            devices.append(", ");
          // Names are trimmed only for this log line; the list itself keeps the untrimmed names.
          devices.append(devList[devIdx].trim());
        }

      Debug.message("JNIMacAudio: Devices = { " + devices.toString() + " }");

      String dev = getWaveInDevName();
      Debug.message("JNIMacAudio: Sound in device = " + dev);
      String[] srcList = getWaveInSourceList(dev);
      StringBuffer sources = new StringBuffer(256);
      if (srcList != null)
        for (int srcIdx = 0; srcIdx < srcList.length; srcIdx++) {
          if (srcIdx > 0)
            sources.append(", ");
          sources.append(srcList[srcIdx].trim());
        }

      Debug.message("JNIMacAudio: Device sources = { " + sources.toString() + " }");
      Debug.message("JNIMacAudio: Selected source = " + getWaveInSourceName(dev));
    }
  } // loadNativeLib

  /**
   * High-level wrapper method for {@link #nativeCloseWaveIn()}.
   */
  public static void closeWaveIn()
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeCloseWaveIn();
      }
    });
  } // closeWaveIn

  /**
   * High-level wrapper method for {@link #nativeCloseWaveOut()}.
   */
  public static void closeWaveOut()
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeCloseWaveOut();
      }
    });
  } // closeWaveOut

  /**
   * High-level wrapper method for {@link #nativeFlushWaveIn()}.
   */
  public static void flushWaveIn()
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeFlushWaveIn();
      }
    });
  } // flushWaveIn

  /**
   * High-level wrapper method for {@link #nativeFlushWaveOut()}.
   */
  public static void flushWaveOut()
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeFlushWaveOut();
      }
    });
  } // flushWaveOut

  /**
   * High-level wrapper method for {@link #nativeGetWaveInBuffered()}.
   */
  public static int getWaveInBuffered()
  {
    // Runnable cannot return a value, so the native result is kept in a field and read back
    // through intResult.
    return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
      int result = 0;

      @Override
      public void run()
      {
        result = nativeGetWaveInBuffered();
      }

      @Override
      public int intResult()
      {
        return result;
      }
    });
  } // getWaveInBuffered

  /**
   * High-level wrapper method for {@link #nativeGetWaveOutBuffered()}.
   */
  public static int getWaveOutBuffered()
  {
    return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
      int result = 0;

      @Override
      public void run()
      {
        result = nativeGetWaveOutBuffered();
      }

      @Override
      public int intResult()
      {
        return result;
      }
    });
  } // getWaveOutBuffered

  /**
   * High-level wrapper method for {@link #nativeGetWaveOutDevName()}.
   */
  public static String getWaveOutDevName()
  {
    return carbonLock.runCarbonStr(new MacCommonBase.RunnableResult() {
      String result = "";

      @Override
      public void run()
      {
        result = nativeGetWaveOutDevName();
      }

      @Override
      public String strResult()
      {
        return result;
      }
    });
  } // getWaveOutDevName

  /**
   * High-level wrapper method for {@link #nativeGetWaveOutVolume()}.
   */
  public static int getWaveOutVolume()
  {
    return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
      int result = 0;

      @Override
      public void run()
      {
        result = nativeGetWaveOutVolume();
      }

      @Override
      public int intResult()
      {
        return result;
      }
    });
  } // getWaveOutVolume

  /**
   * High-level wrapper method for {@link #nativeIsWaveInOpen()}.
   */
  public static boolean isWaveInOpen()
  {
    // No catch here, unlike the other query wrappers, so a native failure reaches the caller.
    return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult() {
      boolean result = false;

      @Override
      public void run()
      {
        result = nativeIsWaveInOpen();
      }

      @Override
      public boolean boolResult()
      {
        return result;
      }
    });
  } // isWaveInOpen

  /**
   * High-level wrapper method for {@link #nativeIsWaveInRateOkay(String,int,int)}.
   *
   * @param dev the name of the device to check the sample rate against
   * @param srcIdx the index for the input source within the specified device
   * @param rate the sample rate to be checked
   */
  public static boolean isWaveInRateOkay(final String dev, final int srcIdx, final int rate)
  {
    try {
      // Any failure, including a missing native method, is reported as "rate not okay" rather than
      // thrown.
      return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult() {
        boolean result = false;

        @Override
        public void run()
        {
          // The public index is zero-based and the native one is one-based, so non-negative values
          // are shifted up by one: 0 becomes 1, 2 becomes 3. Negative values are passed through
          // unchanged, so -1 still reaches the native code as -1.
          result = nativeIsWaveInRateOkay(dev, srcIdx < 0 ? srcIdx : srcIdx + 1, rate);
        }

        @Override
        public boolean boolResult()
        {
          return result;
        }
      });
    } catch (Throwable t) {
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "isWaveInRateOkay", t, true);

      return false;
    }
  } // isWaveInRateOkay

  /**
   * High-level wrapper method for {@link #nativeIsWaveOutOpen()}.
   */
  public static boolean isWaveOutOpen()
  {
    // Any failure counts as "not open".
    try {
      return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult() {
        boolean result = false;

        @Override
        public void run()
        {
          result = nativeIsWaveOutOpen();
        }

        @Override
        public boolean boolResult()
        {
          return result;
        }
      });
    } catch (Throwable t) {
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "isWaveOutOpen", t, true);

      return false;
    }
  } // isWaveOutOpen

  /**
   * High-level wrapper method for {@link #nativeIsWaveOutRateOkay(int)}.
   */
  public static boolean isWaveOutRateOkay(final int rate)
  {
    try {
      return carbonLock.runCarbonBool(new MacCommonBase.RunnableResult() {
        boolean result = false;

        @Override
        public void run()
        {
          result = nativeIsWaveOutRateOkay(rate);
        }

        @Override
        public boolean boolResult()
        {
          return result;
        }
      });
    } catch (Throwable t) {
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "isWaveOutRateOkay", t, true);

      return false;
    }
  } // isWaveOutRateOkay

  /**
   * High-level wrapper method for {@link #nativeOpenWaveIn(String,int,int,int,int)}.
   */
  public static void openWaveIn(final String dev, final int srcIdx, final int rate,
    final int bufCnt, final int buflen)
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        // Same index shift as isWaveInRateOkay: source 0 is opened as native source 1, and a
        // negative srcIdx is passed as is. Exceptions thrown by the native open are not caught
        // here and reach the caller.
        nativeOpenWaveIn(dev, srcIdx < 0 ? srcIdx : srcIdx + 1, rate, bufCnt, buflen);
      }
    });
  } // openWaveIn

  /**
   * High-level wrapper method for {@link #nativeOpenWaveOut(int,int,int)}.
   */
  public static void openWaveOut(final int rate, final int bufCnt, final int buflen)
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeOpenWaveOut(rate, bufCnt, buflen);
      }
    });
  } // openWaveOut

  /**
   * High level wrapper for
   * {@link #nativeReadWaveIn(short[],int,int)}.
   *
   * @param samples the array to place the input samples
   * @param sampleOff the offset in the array at which to place the first sample
   * @param sampleCnt the maximum number of samples to read
   * @return the actual number of samples read
   */
  public static int readWaveIn(final short samples[], final int sampleOff,
                               final int sampleCnt)
  {
    // Exceptions from the native read are not caught here and reach the caller. The return value
    // may be less than sampleCnt.
    return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
      int result = 0;

      @Override
      public void run()
      {
        result = nativeReadWaveIn(samples, sampleOff, sampleCnt);
      }

      @Override
      public int intResult()
      {
        return result;
      }
    });
  } // readWaveIn

  /**
   * High-level wrapper method for
   * {@link #nativeWriteWaveOut(short[],int,int)}.
   *
   * @param samples the array containing the samples to write
   * @param sampleOff the offset in the array of the first sample to write
   * @param sampleCnt the number of samples to write to the output device
   * @return the number of samples actually written to the device
   */
  public static int writeWaveOut(final short samples[], final int sampleOff,
                                 final int sampleCnt)
  {
    // The return value may be less than sampleCnt, so callers must handle a partial write.
    return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
      int result = 0;

      @Override
      public void run()
      {
        result = nativeWriteWaveOut(samples, sampleOff, sampleCnt);
      }

      @Override
      public int intResult()
      {
        return result;
      }
    });
  } // writeWaveOut

  /**
   * High-level wrapper method for {@link #nativeSetSpeakerLevel(int)}
   */
  public static void setSpeakerLevel(final int newLevel)
  {
    // No catch here, so an IllegalArgumentException from the native setter reaches the caller.
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeSetSpeakerLevel(newLevel);
      }
    });
  } // setSpeakerLevel

  /**
   * High-level wrapper method for {@link #nativeGetSpeakerLevel()}.
   */
  public static int getSpeakerLevel()
  {
    // A failure returns 0, which is also a valid level.
    try {
      return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
        int result = 0;

        @Override
        public void run()
        {
          result = nativeGetSpeakerLevel();
        }

        @Override
        public int intResult()
        {
          return result;
        }
      });
    } catch (Throwable t) {
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "getSpeakerLevel", t, true);

      return 0;
    }
  } // getSpeakerLevel

  /**
   * High-level wrapper method for {@link #nativeSetMikeLevel(int)}
   */
  public static void setMikeLevel(final int newLevel)
  {
    carbonLock.runCarbon(new Runnable() {
      public void run()
      {
        nativeSetMikeLevel(newLevel);
      }
    });
  } // setMikeLevel

  /**
   * High-level wrapper method for {@link #nativeGetMikeLevel()}.
   */
  public static int getMikeLevel()
  {
    // A failure returns 0, which is also a valid level.
    try {
      return carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
        int result = 0;

        @Override
        public void run()
        {
          result = nativeGetMikeLevel();
        }

        @Override
        public int intResult()
        {
          return result;
        }
      });
    } catch (Throwable t) {
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "getMikeLevel", t, true);

      return 0;
    }
  } // getMikeLevel

  /**
   * High-level wrapper method for {@link #nativeGetWaveInDevName()}.
   * Returns the empty string if no name is available.
   */
  public static String getWaveInDevName()
  {
    String name = null;
    try {
      name = carbonLock.runCarbonStr(new MacCommonBase.RunnableResult() {
        String result = "";

        @Override
        public void run()
        {
          result = nativeGetWaveInDevName();
        }

        @Override
        public String strResult()
        {
          return result;
        }
      });
    } catch (Throwable t) {
      name = null;
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "getWaveInDevName", t, true);
    }

    // A null from the native call and a failure both become the empty string, so callers never see
    // null.
    if (name == null)
      return "";

    return name;
  } // getWaveInDevName


  /**
   * High level wrapper to get the index of the current input source within
   * <em>dev</em>. The native one-based index is converted to a zero-based one;
   * on failure 0 is returned.
   * @param dev the device name
   * @return the selected input source index.
   */
  public static int getWaveInSourceIndex(String dev) {
    int srcIndex = 0;
    try {
      srcIndex = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
        int result = 0;
        @Override
        public void run() {
          result = nativeGetWaveInSourceIndex(dev);
        }
        @Override
        public int intResult() {
          return result;
        }
      });
    } catch (Throwable t) {
      srcIndex = 0;
      if (AudioDebug.NATIVE.show())
        Debug.exception(JNIMacAudio.class, "getWaveInDevName", t, true);
    }
    // Converts the native one-based index back to zero-based; native 3 becomes 2. A failure or a
    // native 0 both yield 0, which is also the first source, so callers cannot tell them apart.
    if (srcIndex > 0)
      srcIndex--;
    return srcIndex;
  }

  /**
   * Return the index of the named input source within <em>dev</em>, or -1 if
   * either parameter is null or the source is not found. An empty source name
   * returns the index of the current input source.
   * @param dev the device name
   * @param srcName the source of the device to look up
   * @return the input source index.
   */
  public static int getWaveInSourceIndex(String dev, String srcName) 
  {
    // Either argument null gives -1, the same value as "not found".
    if (dev == null || srcName == null)
      return -1;

    // An empty name means "whatever source is selected now", not "no source".
    if (srcName.length() == 0)
      return getWaveInSourceIndex(dev);

    String[] srcList = getWaveInSourceList(dev);
    if (srcList == null)
      return -1;

    // Exact, case-sensitive match; with duplicate names the first one wins. The returned position
    // is zero-based, matching the srcIdx that openWaveIn and isWaveInRateOkay expect.
    for (int ix = 0; ix < srcList.length; ix++)
      if (srcName.equals(srcList[ix]))
        return ix;

    return -1;
  } // getWaveInSourceIndex

  /**
   * Names the current input source within the specified device. If no source
   * is available, return the empty string.
   */
  public static String getWaveInSourceName(String dev) {
    String list[] = getWaveInSourceList(dev);
    if (list == null)
      return "";

    if (list.length == 0)
      return "";

    // A failed native lookup gives 0 here, so a failure names the first source instead of
    // returning the empty string.
    final int idx = getWaveInSourceIndex(dev);
    if (idx < 0 || idx >= list.length)
      return "";

    return list[idx];
  } // getWaveInSourceName

  /**
   * Return a list of source names for the specified audio input device. If the
   * device reports no sources, return null.
   */
  public static String[] getWaveInSourceList(final String dev) {
    // No catch here, so a native failure during the walk reaches the caller instead of giving
    // null.
    Vector list = (Vector)carbonLock.runCarbonObj(new MacCommonBase.RunnableResult() {
      Vector result = new Vector(32);

      @Override
      public void run() {
        String name;
        // The native call returns a different name on each call and null once the list is done.
        // The loop drains it within this single runCarbonObj call.
        while ((name = nativeGetWaveInSourceList(dev)) != null) {
          result.addElement(name);
        }
      }

      @Override
      public Object objResult()
      {
        return result;
      }
    });

    // An empty list is reported as null, not as an empty array, so every caller must check for
    // null.
    if (list.size() == 0)
      return null;

    String result[] = new String[list.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = (String)list.elementAt(i);

    return result;
  } // getWaveInSourceList

  /**
   * Return a list of device names which are available on this system, or null
   * if there are none.
   */
  public static String[] getWaveInDevList()
  {
    // Same walk as getWaveInSourceList: names are collected until the native call returns null,
    // all inside one runCarbonObj call.
    Vector list = ((Vector)carbonLock.runCarbonObj(new MacCommonBase.RunnableResult()
    {
      Vector result = new Vector(32);

      @Override
      public void run()
      {
        String name;
        while ((name = nativeGetWaveInDevList()) != null)
          result.addElement(name);
      }

      @Override
      public Object objResult()
      {
        return result;
      }
    }));

    // No devices gives null, not an empty array.
    if (list.size() == 0)
      return null;

    String result[] = new String[list.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = (String)list.elementAt(i);

    return result;
  } // getWaveInDevList
}
