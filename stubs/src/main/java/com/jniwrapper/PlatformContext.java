// Stand-in for the JNIWrapper native-call layer (commercial, served by no registry): only the
// members that the jxbrowser parts 219-221 call. There is no native layer here.
package com.jniwrapper;

public final class PlatformContext
{
    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase();

    private PlatformContext() {}

    public static boolean isWindows()
    {
        return OS.startsWith("windows");
    }

    public static boolean isLinux()
    {
        return OS.startsWith("linux");
    }

    public static boolean isMacOS()
    {
        return OS.startsWith("mac");
    }

    public static boolean isPPC()
    {
        return ARCH.equals("ppc");
    }

    public static boolean isPPC64()
    {
        return ARCH.equals("ppc64");
    }
}
