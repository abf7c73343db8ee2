/*
 * Writes a log line and then sends the single channel-data byte 1, which the log names
 * VideoProtocol.FLOOR_REQUEST, through the bean's fireChannelData.
 */
package com.dormelio.groupware.video.module;

class VideoBeanFloorRequestTask
    implements Runnable
{
    private final VideoBean videoBean;


    VideoBeanFloorRequestTask(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void run()
    {
        videoBean.stateMessage ("Firing VideoProtocol.FLOOR_REQUEST");
        videoBean.fireChannelData ((byte) 1);
    }
}
