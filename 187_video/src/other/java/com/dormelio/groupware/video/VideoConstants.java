/*
 * Holds integer constants shared by the video code: frame size, message length limit and send
 * burst timing.
 */
package com.dormelio.groupware.video;

public class VideoConstants
{
    public static final int FRAME_WIDTH = 176;

    public static final int FRAME_HEIGHT = 144;

    public static final int MAX_MSG_LEN = 500;

    public static final int SEND_BURST_MILLIS = 750;
}
