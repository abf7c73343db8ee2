package com.dormelio.platform.windows;

/**
 * Interface to Microsoft Windows specific version API.<p>
 */
public final class WinPlatform
{
    private static final String LIB_NAME = "WinPlatform";

    /**
     * The native library is loaded when the class is first used; if it cannot load, no version can
     * be obtained.
     */
    static
    {
        System.loadLibrary(LIB_NAME);
    }
    
    /**
     * Obtains the version information for the Windows platform.
     *
     * @return the formatted version string
     */
    private static native String nativeGetVersion();
    
    // Make it impossible for anyone to instantiate us.
    private WinPlatform()
    {
    }
    
    /**
     * Get the version information for this operating system.
     */
    public static String getVersion()
    {
        // The format of the string is decided entirely by the native side.
        return nativeGetVersion();
    }
}
