package com.dormelio.jinx;

import java.util.EventListener;

/**
 * ChannelListener to manager Channel state change notifications.
 *
 * @see Channel
 * @see ChannelEvent
 */

public interface ChannelListener
 		extends EventListener
{
	/**
	 * This method notifies the listener of possible state
	 * changes for the channel. A ChannelEvent is delivered which describes
	 * the nature of the state change event.
	 *
	 * @param	event		The ChannelEvent to deliver
	 */
	public void channelStateChanged(ChannelEvent event);

} // ChannelListener
