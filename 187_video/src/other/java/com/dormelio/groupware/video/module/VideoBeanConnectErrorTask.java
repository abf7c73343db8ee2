/*
 * Shows a modal error dialog over the bean's beanBox. Its localized message names the current
 * camera and gives the failure's text. As a Runnable, it can be handed to code that runs it at a
 * later time.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

/**
 * A {@link Runnable} used to show a message dialog reporting a
 * camera connect failure.
 */
class VideoBeanConnectErrorTask
    implements Runnable
{
    private final VideoBean videoBean;
    private final Throwable t;


    VideoBeanConnectErrorTask(VideoBean videoBean, Throwable t)
    {
        this.videoBean = videoBean;
        this.t = t;
    }

    public void run()
    {
        // currentCamera is read when run executes, not when the task is built, so the dialog names
        // whichever camera is current at display time.
        ModalDialog.showMessageDialog(videoBean.beanBox,
                videoBean.i18n.getString(
                    "VideoBean.cannotConnectMsg",
                    videoBean.currentCamera, t.toString()),
                videoBean.i18n.getString(
                    "VideoBean.videoErrorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }
}
