package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ChannelDataEvent;

/**
 * ReceiveListener defines an interface that must be implemented by audio
 * receive queue listeners.
 */
public interface ReceiveListener
{
	/**
	 * This method is invoked to dispatch the given channel data event to this
	 * listener.
	 *
	 * @param event
	 *            the channel data event.
	 */
	public void onReceive(ChannelDataEvent event);

}
