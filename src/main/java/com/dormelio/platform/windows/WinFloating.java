/*
 * Switches an AWT Window between floating and non-floating modes through the WinPlatform native
 * library, which is loaded only after the JVM is confirmed as 1.4 or newer.
 */
package com.dormelio.platform.windows;

import com.dormelio.platform.Platform;

import java.awt.Window;

/**
 * This class provides a means to set floating and non-floating behavior in
 * a Windows Java client.
 */
public abstract class WinFloating {
    private static final String LIB_NAME = "WinPlatform";

    static {
        if (!Platform.checkJavaVersion("1.4+"))
            throw new RuntimeException(
                    "Inadequate JVM, 1.4+ required: "
                            + System.getProperty("java.version"));
        System.loadLibrary(LIB_NAME);
    }

    private native static void nativeFloatWindow(long hnd, boolean mode);

    public static void setFloatingWindow(Window w, boolean mode) {
        if (w == null)
            throw new NullPointerException("Window is null");

        Long whnd = (Long) WinHandle.get(w);
        // A missing or zero handle returns quietly, so the call does nothing rather than throwing.
        if (whnd == null)
            return;

        if (whnd.longValue() == 0L)
            return;

        nativeFloatWindow(whnd.longValue(), mode);
    }
}
