package com.dormelio.jinx;

import java.util.EventListener;

/**
 * ChannelDataListener for delivery of event data received on a specific channel.
 *
 * @see Channel
 * @see ChannelDataEvent
 */
public interface ChannelDataListener
		extends EventListener
{
	/**
	 * This method notifies the listener of data events arriving
	 * from the server for local processing.
	 *
	 * @param	event			The ChannelDataEvent object with the data.
	 *
	 */
	public void onChannelData(ChannelDataEvent event);

} // end of ChannelDataListener interface
