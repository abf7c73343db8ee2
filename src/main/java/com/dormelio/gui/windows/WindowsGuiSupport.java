package com.dormelio.gui.windows;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Frame;

public class WindowsGuiSupport extends GuiUtils.PlatformGuiSupport
{
    private static final String LIB_NAME = "WinGuiSupport";

    /**
     * Gates hot keys, window handles and docking alike.
     */
    private static boolean loadedOK;

    private static native String nativeGetVersion();

    public WindowsGuiSupport()
    {
    }

    public boolean hasHotKeys()
    {
        return (loadedOK);
    }

    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        try
        {
            // Any failure, such as the "unavailable" exception or a library load error, yields
            // null instead of an exception.
            return (new WinHotKey(keyCode, keyModifiers, action));
        }
        catch (Throwable t)
        {
            if (GUIDebug.HOT_KEYS.show())
            {
                LogSupport.message(this, "createHotKey", "Failed to create hot key " + keyCode + "/" + keyModifiers
                        + ":\n" + t);
            }
        }

        return (null);
    }

    /**
     * Indicates whether window handles are supported or not.
     * 
     * @return true if window handles are supported
     */
    public boolean hasWindowHandles()
    {
        // Needs both this library and a successful WinHandle init.
        return (loadedOK && WinHandle.isAvailable());
    }

    /**
     * Gets the platform-specific handle that corresponds to the specified component.
     * 
     * @param w the component whose handle is wanted
     * @return the Win32 handle, or null if not available
     */
    public Object getWindowHandle(Component w)
    {
        return (WinHandle.get(w));
    }

    /**
     * Indicates whether docking support is supported or not.
     * 
     * @return true if docking support is available
     */
    public boolean isDockingSupported()
    {
        return (loadedOK);
    }

    /**
     * Docks the given frame.
     * 
     * @param frame
     * @param mode
     */
    public void dockFrame(Frame frame, char mode)
    {
        // WinDock throws when the frame is null or no handle can be obtained for it.
        WinDock.dockFrame(frame, mode);
    }

    /**
     * Undocks the given frame.
     * 
     * @param frame
     */
    public void undockFrame(Frame frame)
    {
        WinDock.undockFrame(frame);
    }

    static
    {
        try
        {
            // The version is queried from the library just loaded. If either step fails, loadedOK
            // stays false and the class still loads.
            System.loadLibrary(LIB_NAME);
            LogSupport.message("Loaded native library " + LIB_NAME + ", version " + nativeGetVersion());
            loadedOK = true;
        }
        catch (Throwable t)
        {
            loadedOK = false;
            LogSupport.message(WindowsGuiSupport.class, "<clinit>", "Failed to load native library: "
                    + Debug.getStackTrace(t));
        }
    }
}
