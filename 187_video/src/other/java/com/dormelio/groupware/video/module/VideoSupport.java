package com.dormelio.groupware.video.module;

import java.awt.Component;
import java.awt.Frame;

//------------------------------------------------------------------------
//    Interface for video capture device
//------------------------------------------------------------------------

public interface VideoSupport {

    /**
        Returns an array of strings, which give the names for all the
        devices available.
    **/
    public String[] enumerate();

    /**
        Returns true when device specific configuration available
        with showDeviceSpecificDialog is available.
    **/
    public boolean haveDeviceSpecificDialog();

    /**
        Displays the device specific dialog from the specified parent component.
    **/
    public void showDeviceSpecificDialog(Component parent);

    /**
        Given its name, connect to a particular device.
    **/
    public void connect(String deviceName);

    /**
        After connection occurs, this will open the video with the
        specified size and frame rate.
    **/
    public void open(int width, int height, int frameRate);

    /**
        Supplies an AWT frame, if needed.
    **/
    public void setAppFrame(Frame frame);

    /**
        Reads a frame into the supplied array.
    **/
    public void read(int[] data);

    /**
        Closes video and stops capture.
    **/
    public void close();

    /**
        Disconnects video device.
    **/
    public void disconnect();

}
