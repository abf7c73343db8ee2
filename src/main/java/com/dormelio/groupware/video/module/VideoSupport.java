package com.dormelio.groupware.video.module;

import com.dormelio.util.Preferences;

import java.awt.Component;

/**
 * Methods that a video capture implementation provides to VideoBean.
 */
public interface VideoSupport 
{
    /**
     * Closes the capture device.
     */
    public void close();

    /**
     * Connects to a capture device.
     *
     * @param devName device name to connect
     */
    public void connect(String devName);

    /**
     * Disconnects from the capture device.
     */
    public void disconnect();

    /**
     * Enumerates available cameras.
     * 
     * @return camera info strings
     */
    public String[] enumerate();

    /**
     * Gives the name to show for a device that enumerate returned.
     *
     * @param devName device name from enumerate
     * @return the name to show
     */
    public String getDisplayName(String devName);

    /**
     * Tells the caller whether showPropsDialog has a dialog to show for this capture
     * implementation.
     */
    public boolean havePropsDialog();
    
    public void open(int width, int height, int fps);

    /**
     * Copies a captured frame.
     *
     * @param pixBuf destination buffer for captured pixels
     */
    public void read(int[] pixBuf);

    /**
     * Settings are read and written under ownerPrefix, so each owner keeps separate keys.
     */
    public void loadPreferences(String ownerPrefix, Preferences prefs);

    public void savePreferences(String ownerPrefix, Preferences prefs);

    public void setBean(VideoBean bean);
    
    public void setDebug(boolean debug);

    public void showPropsDialog(Component anchorComponent);
}
