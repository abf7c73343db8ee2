package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A ChannelEvent indicates a change in channel status.
 *
 * @see ChannelListener
 */

public class ChannelEvent
 		extends EventObject
{
	/** Indicates that the channel is available for use */
	public static final int UP = 1;

	/** Indicates that the channel is no longer available for use */
	public static final int DOWN = 2;

	/** Indicates that the channel will no longer be available because
	 * we have lost communications with the server.
	 */
	public static final int UNAVAILABLE = 3;


	String
		channel;		// Symbolic name of channel

	int
		state;			// type of event (state change)

	short
		addr;			// Our address on the channel


	/**
	 * Constructor for a <code>ChannelEvent</code> to indicate a state change
	 * of the Channel.
	 *
	 * @param source	The object reference of the event source.
	 * @param channel	Symbolic name of the Channel.
	 * @param state		The state change that has occured. One of:
	 *						UP - channel is available
	 *						DOWN - channel is no longer available
	 *						UNAVAILABLE - communications with the
	 *									server have been lost
	 *					and no further communications are possible.
	 */
	public ChannelEvent(Object source, String channel, int state)
	{
		// EventObject throws IllegalArgumentException on a null source.
		super(source);

		this.channel = channel;
		this.state = state;
	} // ChannelEvent


	/**
	 * Return the symbolic name of the affected Channel 
	 *
	 * @return The symbolic name of the affected channel.
	 */ 
	public String getChannel()
	{
		return channel;
	} // getChannel


	/**
	 * Return the state of the channel in regard to availablity.
	 *
	 * @return		One of UP, DOWN, or UNAVAILABLE.
	 */
	public int getState()
	{
		return state;
	} // getState


	/**
	 * Converts the event to a printable string.
	 */
	@Override
	public String toString()
	{
		// The constructor does not check state, so an unknown value gives the "Invalid state" text
		// rather than an exception.
		switch (state)
		{
			case UP:
				return (
					"ChannelEvent - Channel '" + channel + "' up");

			case DOWN:
				return (
					"ChannelEvent - Channel '" + channel + "' down");
					
			case UNAVAILABLE:
				return (
					"ChannelEvent - Channel '" + channel + "' unavailable");
			
			default:
				return (
					"Channel Event - Invalid state for channel '" + channel + "'");
		}
	} // toString
} // ChannelEvent
