package com.dormelio.gui.x11;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;

/**
 * PlatformGuiSupport implementation for X11 environments.
 */
public class X11GuiSupport extends GuiUtils.PlatformGuiSupport
{
    static
    {
        // Loaded before X11HotKey is first touched, because that class's static initializer calls
        // native methods right away. If loading fails, this class fails to initialize.
        System.loadLibrary("X11Support");
        // This first call runs X11HotKey's static initialization, which starts the event thread.
        // Any failure there is only logged, so this class still loads, just without hot keys.
        if (! X11HotKey.isSupported())
            LogSupport.message(X11GuiSupport.class, "<clinit>", "No hot key support.");
    }

    /** True when running on a Java version older than 1.7. */
    private final boolean INSETS_BUG = !Platform.checkJavaVersion("1.7+");

    /** Construct a GUI support instance for X11. */
    public X11GuiSupport()
    {
        super();
    }

    /**
     * {@inheritDoc}
     * <p>
     * If the Java level is less than 1.7, this method first tries to get
     * the insets using native code, and falls back to the toolkit
     * implementation if that fails.
     */
    @Override
    public Insets getScreenInsets(GraphicsConfiguration graphConfig)
    {
        // On Java before 1.7 the native lookup is tried first. A null result or any Throwable,
        // including a missing native method, falls through to the toolkit.
        if (INSETS_BUG)
        {
            try
            {
                // The device ID string is what the native side receives as the X display
                // identifier.
                String display = graphConfig.getDevice().getIDstring();
                Insets result = getScreenInsetsNative(display);
                if (result != null)
                {
                    if (GUIDebug.INSETS.show())
                    {
                        LogSupport.message(this, "getScreenInsets",
                            "insets(JNI)=" + result.top + "," + result.left + "," +
                            result.bottom + "," + result.right);
                    }
                    return result;
                }
            }
            catch (Throwable ignored)
            {
                // we do a fallback below
            }
        }

        Insets result = null;
        result = super.getScreenInsets(graphConfig);
        if (GUIDebug.INSETS.show())
        {
            LogSupport.message(this, "getScreenInsets",
                "insets(toolkit)=" + result.top + "," + result.left + "," +
                result.bottom + "," + result.right);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Global hot keys are available only when the X11 hot key support
     * was initialized successfully.
     */
    @Override
    public boolean hasHotKeys()
    {
        return X11HotKey.isSupported();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns null if hot keys are not supported or
     * if the hot key could not be created.
     */
    @Override
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        HotKey hkey = null;
        // Nothing is attempted unless X11HotKey finished its static setup.
        if (hasHotKeys())
        {
            try
            {
                // The constructor throws if the event thread is not alive. Any failure here yields
                // null instead of an exception.
                hkey = new X11HotKey(keyCode, keyModifiers, action);
            }
            catch (Throwable t)
            {
                hkey = null;
                if (GUIDebug.HOT_KEYS.show())
                    LogSupport.message(this, "createHotKey", Debug.getStackTrace(t));
            }
        }
        return hkey;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Shuts down the X11 hot key event processing.
     */
    @Override
    public void shutDownHotKeys()
    {
        // Skipped when hot key support never initialized, so no native call is made in that case.
        if (hasHotKeys())
        {
            try
            {
                X11HotKey.shutdown();
            }
            catch (Throwable t)
            {
                if (GUIDebug.HOT_KEYS.show())
                    LogSupport.message(this, "shutDownHotKeys", Debug.getStackTrace(t));
            }
        }
    }

    /**
     * Get the insets for the specified screen using native code.
     *
     * @param display the X display identifier
     * @return the insets, or null if they could not be determined
     */
    private static native Insets getScreenInsetsNative(String display);
}
