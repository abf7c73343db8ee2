package com.dormelio.groupware.video.module;

/**
 * A {@link Runnable} used to request the camera.
 */
class VideoBeanRequestCameraTask
    implements Runnable
{
    /**
     * Defers the camera request to whichever thread runs this task.
     */
    private final VideoBean videoBean;


    VideoBeanRequestCameraTask(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void run()
    {
        videoBean.requestCamera ();
    }
    
}
