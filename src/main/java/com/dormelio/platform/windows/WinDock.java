package com.dormelio.platform.windows;

import java.awt.Frame;

/**
 * This is a utility class for docking windows on the Windows system.
 */
public final class WinDock {
    private static final String LIB_NAME = "WinPlatform";

    static {
        System.loadLibrary(LIB_NAME);
    }

    private native static void nativeDockFrame(long hnd, char edge);

    private native static void nativeUndockFrame(long hnd);

    private WinDock() {
    }

    /**
     * Will dock a frame to a specified edge of the screen.
     * 
     * @param frame
     *            Frame to dock.
     * @param edge
     *            Edge of screen to dock to.
     */
    public static void dockFrame(Frame frame, char edge) {
        // The handle is looked up before the null check; for a null frame the lookup yields null,
        // so the caller still sees the NullPointerException below.
        Long frameHnd = (Long) WinHandle.get(frame);
        if (frame == null)
            throw new NullPointerException("Frame null");
        if (frameHnd == null)
            throw new RuntimeException("Cannot get frame handle");

        // The edge character is passed to native code without any check.
        nativeDockFrame(frameHnd.longValue(), edge);
    }

    /**
     * Undocks the specified frame from the screen edge.
     * 
     * @param frame
     *            Frame to undock.
     */
    public static void undockFrame(Frame frame) {
        Long frameHnd = (Long) WinHandle.get(frame);
        if (frame == null)
            throw new NullPointerException("Frame null");
        if (frameHnd == null)
            throw new RuntimeException("Cannot get frame handle");

        nativeUndockFrame(frameHnd.longValue());
    }
}
