/*
 * Handles the device button. It lets the user pick a camera and, when the pick differs from the
 * previous camera, disconnects the old one while holding the bean's stateLock. An open camera is
 * never disconnected here; that case is only logged as an IllegalStateException. The Debug
 * lockEnter and lockLeave calls bracket the synchronized block so the lock use can be traced.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Device selection button action listener.
 */
class VideoBeanDeviceListener
    implements ActionListener
{
    private final VideoBean videoBean;


    VideoBeanDeviceListener(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Saved before selectCamera, which may change currentCamera, so the code can detect a
        // change afterwards.
        String oldCamera = videoBean.currentCamera;
        if (videoBean.selectCamera (videoBean.deviceBtn, false))
        {
            // The new currentCamera must be non-null at this point, since equals is called on it.
            // Picking the same camera again leaves the connection alone.
            if (!videoBean.currentCamera.equals (oldCamera))
            {
                // close the connection to the old camera if needed
                Debug.lockEnter (this, "actionPerformed", "stateLock", videoBean.stateLock);
                synchronized (videoBean.stateLock)
                {
                    // An open camera takes precedence: the exception is built only for logging, is
                    // never thrown, and the connection stays as it is.
                    if (videoBean.cameraIsOpen)
                    {
                        String diagnostic = "Camera is open";
                        Debug.exception (this, "actionPerformed",
                                new IllegalStateException (diagnostic), false);
                    }
                    else if (videoBean.cameraIsConnected)
                    {
                        try
                        {
                            videoBean.videoSupport.disconnect ();
                            // Cleared only after a successful disconnect; if disconnect throws,
                            // the flag stays true and the failure is only logged.
                            videoBean.cameraIsConnected = false;
                        }
                        catch (Throwable t)
                        {
                            Debug.exception (this, "actionPerformed", t, false);
                        }
                    }
                }
                Debug.lockLeave (this, "actionPerformed", "stateLock", videoBean.stateLock);
            }
        }
    }
}
