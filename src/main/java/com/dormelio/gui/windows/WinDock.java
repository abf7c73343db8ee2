/*
 * Docks and undocks an AWT frame through native calls. It first resolves the frame's native handle
 * with WinHandle and throws instead of calling native code when the frame or handle is missing.
 */
package com.dormelio.gui.windows;

import java.awt.Frame;

public final class WinDock
{
    private static native void nativeDockFrame(long nh, char mode);

    private static native void nativeUndockFrame(long nh);

    private WinDock()
    {
    }

    public static void dockFrame(Frame frame, char mode)
    {
        Long frameHnd = (Long) WinHandle.get(frame);

        // WinHandle.get yields null for a null frame, so this check must come first for the frame
        // error to be reported instead of the handle error.
        if (frame == null)
            throw new NullPointerException("Frame null");
        if (frameHnd == null)
            throw new RuntimeException("Cannot get frame handle");
        nativeDockFrame(frameHnd, mode);
    }

   
    public static void undockFrame(Frame frame)
    {
        Long frameHnd = (Long) WinHandle.get(frame);

        if (frame == null)
            throw new NullPointerException("Frame null");
        if (frameHnd == null)
            throw new RuntimeException("Cannot get frame handle");
        nativeUndockFrame(frameHnd);
    }

}
