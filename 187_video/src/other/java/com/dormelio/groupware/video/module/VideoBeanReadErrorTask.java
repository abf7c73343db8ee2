/*
 * Shows a modal error dialog over the bean's beanBox with a localized message that carries the
 * read failure's text. It reaches the bean through the reader task's videoBean field. Unlike the
 * connect error dialogs, this message names no camera.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

class VideoBeanReadErrorTask
    implements Runnable
{
    private final VideoBeanReaderTask readerTask;
    private final Throwable t;


    VideoBeanReadErrorTask(VideoBeanReaderTask readerTask, Throwable t)
    {
        this.readerTask = readerTask;
        this.t = t;
    }

    public void run()
    {
        ModalDialog.showMessageDialog(readerTask.videoBean.beanBox,
                readerTask.videoBean.i18n.getString(
                    "VideoBean.cannotReadMsg", t.toString()),
                readerTask.videoBean.i18n.getString(
                    "VideoBean.videoErrorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }
}
