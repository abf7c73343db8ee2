package com.dormelio.groupware.video.module;

import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

/**
 * A {@link Runnable} used to show a message dialog reporting a failure
 * to connect to a video source.
 */
class VideoBeanConnectFailedTask
    implements Runnable
{
    /**
     * Reports a failure to connect to the current video source.
     */
    private final VideoBean videoBean;
    private final Throwable t;


    VideoBeanConnectFailedTask(VideoBean videoBean, Throwable t)
    {
        this.videoBean = videoBean;
        this.t = t;
    }

    public void run()
    {
        // currentCamera is read now, so a camera change since the failure shows the newer name.
        ModalDialog.showMessageDialog(videoBean.beanBox,
                videoBean.i18n.getString(
                    "VideoBean.cannotConnectMsg",
                    videoBean.currentCamera, t.toString()),
                videoBean.i18n.getString(
                    "VideoBean.videoErrorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }
}
