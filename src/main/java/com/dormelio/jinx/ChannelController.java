package com.dormelio.jinx;

/**
 * Defines the interface that the connection will use to control the
 * state of Channels returned via the Connection.
 *
 * @see Channel
 * @see Connection
 */
public interface ChannelController
{
	/**
	 * Interface that a channel will register to the connection to notify
	 * the channel of channel state changes.
	 *
	 * @param	addr		The local Address on the channel.
	 * @param	id			The channel id.
	 */
	public void chnlUp(short addr, byte id);
	
	
	/**
	 * This method notifies the channel that the channel is down and may no
	 * longer be used by the client.
	 */
	public void chnlDown();


	/**
	 * This method notifies the channel that the channel is cannot support
	 * messages due to some more general problem like loss of connectivity.
	 * It will not be reenabled.
	 */
	public void chnlAbort();

	
	/**
	 * This method notifies the channel that the another client connected
	 * to the server has joined the specified channel.
	 * 
	 * @param	addr		The address of the client that has joined the
	 *						channel.
	 */
	public void chnlJoin(short addr);

	
	/**
	 * This method notifies the channel that the another client connected
	 * to the server has left the specified channel.
	 * 
	 * @param	addr		The address of the client that has left the
	 *						channel.
	 */
	public void chnlLeave(short addr);
	
	
} // end of ChannelController interface
