// Stand-in for the JxDesktop macOS support (commercial, served by no registry): only the
// members that parts 219-221 call. No Cocoa main loop exists here, so every call fails.
package com.teamdev.jxdesktop.macosx;

public final class MainMessageLoop
{
    private MainMessageLoop() {}

    public static void invokeAndWait(Runnable task)
    {
        throw new UnsupportedOperationException("No Cocoa main loop");
    }

    public static void invokeLater(Runnable task)
    {
        throw new UnsupportedOperationException("No Cocoa main loop");
    }
}
