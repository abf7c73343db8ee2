package com.dormelio.groupware.video.module;

/**
 * A <code>Runnable</code> used to update video transmitter state.
 */
class VideoBeanStateUpdateTask
    implements Runnable
{
    /**
     * Only a reference is kept; the bean's current state is read when the task runs.
     */
    private final VideoBean videoBean;


    VideoBeanStateUpdateTask(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void run()
    {
        // Requests state code 13 with no pixel data; updateState decides what follows.
        videoBean.updateState(13, null);
    }
}
