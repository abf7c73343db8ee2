package com.dormelio.groupware.video.module;

import com.dormelio.jinx.ChannelDataEvent;

/**
 * Reception of video frame data.
 * 
 */
public interface ReceiveListener
{
	/**
	 * Called when a previously queued video frame has been received for processing.
	 * 
	 * @param e the data event containing a video frame.
	 */
	void onReceive(ChannelDataEvent e);
}
