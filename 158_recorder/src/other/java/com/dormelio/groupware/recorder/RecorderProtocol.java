package com.dormelio.groupware.recorder;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class RecorderProtocol extends JinxProtocolAdapter
{
	public static final String ENABLED_PROPERTY = "recorder.enabled";

	public static final String FORCED_PROPERTY = "recorder.forced";

	public static final DebugFlag DEBUG = Debug.getDebugFlag("recorder");

	public static final String CHANNEL = "recorder";

	public static final byte PRIORITY = 2;

	/**
	 * Command sent on the channel by the chair to ask for the recording to be cleared.
	 */
	public static final byte CLEAR_RECORDING = 1;

	/**
	 * Command received from address 0 when a clear request fails.
	 */
	public static final byte CLEAR_ERROR = 2;

	/**
	 * Creates a recorder protocol, setting the recording component's initial 
	 *    forced setting to false, and initial enabled state to false.
	 */
	public RecorderProtocol()
	{
		this(false, false);
	}

	/**
	 * Creates a recorder protocol, setting the recording component's initial 
	 * forced setting and initial enabled state.
	 * 
	 * @param forced  initial value for the recording component's "forced" 
	 * property.
	 * @param enabled initial value for the recording component's "enabled" 
	 * property.
	 */
	public RecorderProtocol(boolean forced, boolean enabled)
	{
		// Registers the channel and both properties before any client connects, so the recorder
		// bean can read them from the client list.
		defineChannel(CHANNEL, PRIORITY);
		defineProperty(ENABLED_PROPERTY, true, enabled ? Boolean.TRUE : Boolean.FALSE);
		defineProperty(FORCED_PROPERTY, true, forced ? Boolean.TRUE : Boolean.FALSE);
	}
}
