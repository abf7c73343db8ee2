package com.dormelio.groupware.video.module.windows;

import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

/**
 * This class implements the VideoSupport interface for Windows platforms. It
 * requires the WinVideo native library.
 * 
 */
public class WinVideo
    implements VideoSupport
{
    private static final String LIB_NAME = "WinVideo";

    static
    {
        // Runs once when the class is first initialized; if the library cannot be found,
        // UnsatisfiedLinkError is thrown here and the class cannot be used afterwards.
        System.loadLibrary(LIB_NAME);
    }

    private static native String[] nativeEnumerate();
    private static native void nativeConnect(String name);
    private static native void nativeDisconnect();

    private static native void nativeOpen(int width, int height, int frameRate);
    private static native void nativeRead(int[] buffer);
    private static native void nativeClose();

    private static native boolean nativeHaveDeviceSpecificDialog();
    private static native void nativeShowDeviceSpecificDialog(int x, int y, int w, int h);

    private static native void nativeSetAppFrame(String title);


    /**
     * Close the open video stream.
     */
    @Override
    public void close()
    {
        nativeClose();
    }


    /**
     * Connect to the named video source.
     *
     * @param name the name of the video source to connect
     */
    @Override
    public void connect(String name)
    {
        nativeConnect(name);
    }


    /**
     * Disconnect from the currently connected source.
     */
    @Override
    public void disconnect()
    {
        nativeDisconnect();
    }


    /**
     * Return a list of all video sources.
     * 
     * @return the list of available video sources
     */
    @Override
    public String[] enumerate()
    {
        return nativeEnumerate();
    }


    /**
     * Return true if this module provides a device specific dialog.
     * 
     * @return true if device dialog available
     */
    @Override
    public boolean haveDeviceSpecificDialog()
    {
        return nativeHaveDeviceSpecificDialog();
    }


    /**
     * Open the video stream for read operations.
     * 
     * @param width the desired frame width
     * @param height the desired frame height
     * @param frameRate the desired frame rate
     */
    @Override
    public void open(int width, int height, int frameRate)
    {
        nativeOpen(width, height, frameRate);
    }


    /**
     * Read a frame into the given buffer.
     * 
     * @param buffer the integer buffer to place the frame data
     */
    @Override
    public void read(int[] buffer)
    {
        nativeRead(buffer);
    }


    /**
     * Pass the given frame's title to the native library.
     * 
     * @param frame the app's frame
     */
    @Override
    public void setAppFrame(Frame frame)
    {
        // Catching Throwable also covers a null frame and native link errors, so these do not
        // reach the caller.
        try
        {
            // Only the title string is passed to native code, not the frame itself.
            nativeSetAppFrame(frame.getTitle());
        }
        catch (Throwable t)
        {
            // Failures are only logged for later debugging.
            Debug.message(this, "setAppFrame", t.toString());
        }
    }


    /**
     * Show the device dialog at the location and size of the given component.
     * 
     * @param comp the component using this video support
     */
    @Override
    public void showDeviceSpecificDialog(Component comp)
    {
        // getLocationOnScreen requires the component to be showing, otherwise it throws
        // IllegalComponentStateException, so callers must pass a displayed component.
        Point p = comp.getLocationOnScreen();
        Dimension d = comp.getSize();

        // Screen coordinates and size are passed so the native dialog covers the component's area.
        nativeShowDeviceSpecificDialog(p.x, p.y, d.width, d.height);
    }
}
