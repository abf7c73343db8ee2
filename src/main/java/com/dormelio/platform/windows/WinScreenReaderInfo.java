package com.dormelio.platform.windows;

import com.dormelio.platform.WindowsPlatform;
import com.dormelio.util.log.LogSupport;

/**
 * <b>Windows</b> implementation of support for determining if a screen reader
 * is being used.<p>
 */
public class WinScreenReaderInfo implements WindowsPlatform.ScreenReaderInfoAPI
{
    private static final String LIB_NAME = "WinPlatform";

    static
    {
        // The native library is loaded when the class is first used.
        System.loadLibrary(LIB_NAME);
    }
    
    /**
     * Checks natively if a screen reader is being used.
     */
    private static native boolean nativeUsingScreenReader();
    
    /**
     * @return 1 if a screen reader is active, 0 if not, or -1 if the info
     * is unavailable.
     */
    public int usingScreenReader()
    {
        // Any failure, including a missing native entry point, is logged and reported as -1, so
        // callers always get one of three answers.
        try
        {
            return nativeUsingScreenReader() ? 1 : 0;
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "usingScreenReader",
                "Cannot tell if using screen reader: " + t);
            return -1;
        }
    }
}
