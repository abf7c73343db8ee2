package com.dormelio.platform.windows;

/**
 * Implementation of time functions on Windows Platforms.<p>
 */
public final class WinTime
{
    private static final String LIB_NAME = "WinPlatform";

    static
    {
        // The native library is loaded when the class is first used.
        System.loadLibrary(LIB_NAME);
    }
    
    /**
     * Gets a millisecond timestamp from the native time source.
     */
    private static native long nativeMilliTime();
    
    // Make it impossible for anyone to instantiate us.
    private WinTime()
    {
    }
    
    /**
     * Gets a millisecond timestamp from the native time source.
     * @return the timestamp in milliseconds
     */
    public static long milliTime()
    {
        // The value is passed through unchanged; its base and resolution are those of the native
        // source.
        return nativeMilliTime();
    }
}
