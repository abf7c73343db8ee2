/*
 * Shows the video support's device-specific dialog with the bean's videoPane as parent. Any
 * failure becomes a localized error dialog, anchored on the advanced button, that names the
 * current camera. The task reaches the bean through the advanced listener's package-visible
 * videoBean field.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

/**
 * A <code>Runnable</code> used to post a device-specific configuration
 * dialog in a separate thread.
 */
class VideoBeanDeviceDialogTask
    implements Runnable
{
    private final VideoBeanAdvancedListener advancedListener;


    VideoBeanDeviceDialogTask(VideoBeanAdvancedListener advancedListener)
    {
        this.advancedListener = advancedListener;
    }

    public void run()
    {
        try
        {
            // Whatever time this call takes is spent on the thread the advanced listener starts,
            // not on the event thread.
            advancedListener.videoBean.videoSupport.showDeviceSpecificDialog (advancedListener.videoBean.videoPane);
        }
        catch (Throwable t)
        {
            // Because Throwable is caught, errors are also shown in this dialog instead of ending
            // the thread with an uncaught exception.
            ModalDialog.showMessageDialog(advancedListener.videoBean.advancedBtn,
                    advancedListener.videoBean.i18n.getString(
                        "VideoBean.dialogFailedMsg",
                        advancedListener.videoBean.currentCamera, t.toString()),
                    advancedListener.videoBean.i18n.getString(
                        "VideoBean.videoErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
