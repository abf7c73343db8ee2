package com.dormelio.groupware.video.module;

/**
 * A {@link Runnable} used to fake a denial in response to an outgoing
 * floor control request.
 */
class VideoBeanFakeDenyTask
    implements Runnable
{
    /**
     * Simulates the answer to a floor request without any remote reply.
     */
    private final VideoBean videoBean;


    VideoBeanFakeDenyTask(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void run()
    {
        // The log line marks the denial as simulated.
        videoBean.stateMessage ("Faking floor request denial");
        // Code 7 is fed straight into the state machine as if it had arrived.
        videoBean.updateState (7, null);
    }
}
