package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.SampleDataEvent;

/**
 * Called on the audio receive queue thread, one decoded packet at a time; exceptions are logged.
 */
public interface ReceiveChannelListener
{
	/**
	* Process a newly received chunk of data.
	*/
	public void onReceive(SampleDataEvent e);
}
