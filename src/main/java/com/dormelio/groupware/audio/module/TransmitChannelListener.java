/*
 * Receives each SampleDataEvent that a TransmitChannel forwards from its queue thread.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.SampleDataEvent;

public interface TransmitChannelListener
{
	public void onTransmit(SampleDataEvent e);
}
