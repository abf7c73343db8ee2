/*
 * Handles a click on the advanced button. When no camera is connected, it first lets the user pick
 * one, tries to connect to it, and reports a failed connect in an error dialog. Then, if a camera
 * is connected, it either starts a thread that shows a device-specific configuration dialog or
 * tells the user that no such dialog exists. It reads and writes state on the shared VideoBean,
 * mainly cameraIsConnected. The started task reaches that bean through this listener's
 * package-visible videoBean field.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.util.Debug;
import com.dormelio.util.ModalDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Advanced button action listener.
 */
class VideoBeanAdvancedListener
    implements ActionListener
{
    // ============================================================
    // FIELDS
    // ============================================================

    final VideoBean videoBean;


    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    VideoBeanAdvancedListener(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }


    // ============================================================
    // PUBLIC INSTANCE METHODS
    // ============================================================

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // allow selection of the current camera if no camera is connected
            if (!videoBean.cameraIsConnected)
            {
                // A false result from selectCamera skips the connect attempt, and with
                // cameraIsConnected still false the dialog branch below is skipped as well.
                if (videoBean.selectCamera (videoBean.advancedBtn, true))
                {
                    // try to connect to the selected camera
                    try
                    {
                        videoBean.videoSupport.connect (videoBean.currentCamera);
                        // Set only after connect returns without throwing, so a failed connect
                        // leaves the flag false and the check below shows no dialog.
                        videoBean.cameraIsConnected = true;
                    }
                    catch (Throwable t)
                    {
                        ModalDialog.showMessageDialog(videoBean.advancedBtn,
                                videoBean.i18n.getString(
                                    "VideoBean.cannotConnectMsg",
                                    videoBean.currentCamera, t.toString()),
                                videoBean.i18n.getString(
                                    "VideoBean.videoErrorTitle"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            // post the configuration dialog for the current device
            if (videoBean.cameraIsConnected)
            {
                // The device dialog runs on a new thread, so this handler returns without waiting
                // for it; failures on that thread are reported by the task itself.
                if (videoBean.videoSupport.haveDeviceSpecificDialog ())
                {
                    (new Thread (new VideoBeanDeviceDialogTask (this))).start ();
                }
                else
                {
                    ModalDialog.showMessageDialog(videoBean.advancedBtn,
                            videoBean.i18n.getString(
                                "VideoBean.dialogMissingMsg",
                                videoBean.currentCamera),
                            videoBean.i18n.getString(
                                "VideoBean.advanced"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        catch (Throwable t)
        {
            // Any other failure, including one from haveDeviceSpecificDialog or the message
            // dialog, is logged through Debug and not passed on to the event dispatcher.
            Debug.exception (this, "actionPerformed", t, false);
        }
    }
}
