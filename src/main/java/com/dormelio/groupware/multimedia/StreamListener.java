package com.dormelio.groupware.multimedia;

import java.util.EventListener;

/**
 * This listener gets notified when a stream is actually delivering data
 * bursts. This listener does <b>NOT</b> receive events on stream termination
 * whether normal or abnormal.
 */
public interface StreamListener
	extends EventListener
{
	/**
	 * Called when a stream delivers a data burst.
	 */
	void streamingData(StreamEvent e);
}
