package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.NotableEventListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * MultimediaResponder - class to implement the client side of the
 * multimedia protocol.
 */
public class MultimediaResponder implements ProtocolResponder,
	ChannelListener,
	ChannelDataListener {

	// Data structures....

	/* Client owning this responder. */
	private Connection client = null;

	/* Channel used by this responder. */
	private Channel chnl = null;

	/* Data stream library maintained by this responder. */
	private ResponderMediaLibrary lib = null;

	/*
	 *********
	 * Object Lifecycle Methods
	 *********
	 */


	public MultimediaResponder() {
		lib = new ResponderMediaLibrary();
	}

	/*
	 *********
	 * ProtocolResponder methods
	 *********
	 */

	/**
	 *  join the protocol, using the given server connection
	 *
	 * @param  connection  the connection for communications
	 * @param  name        the name it joins under
	 */
	public void join(Connection connection, String name) {
		// join the multimedia channel and use the media library
		// to handle most messages...
		try {
			// This object is passed as both listeners, so it gets the channel's state changes as
			// well as its data messages.
			chnl = connection.acquireChannel("multimedia",
				(byte) 2, this, this);
		} catch(JinxChannelException ex) {
			Debug.exception(this, "join", ex, true);
			// On failure chnl and client keep their earlier values, so leave() skips the release
			// if no channel was ever acquired.
			return;
		}
		// The library sends through this channel, so it is set before a joined state can reach
		// addProxy.
		lib.setChannel(chnl);
		client = connection;
	}

	/**
	 *  leave the protocol
	 */
	public void leave(String name) {
		// The library is detached before the channel is released; clearing chnl makes a repeated
		// leave() a no-op.
		if(chnl != null) {
			lib.setChannel(null);
			client.releaseChannel(chnl);
			chnl = null;
		}
		client = null;
	}

	/** The responder reports no notable events. */
	public void addNotableEventListener(NotableEventListener lst) {
	}

	public void removeNotableEventListener(NotableEventListener lst) {
	}

	/*
	 *********
	 * ChannelListener Methods
	 *********
	 */


	/**
	 *  Handler for channel state changes.
	 *
	 * @param  e  event object describing the change
	 */
	public void channelStateChanged(ChannelEvent e) {
		switch(e.getState()) {
		case 1:
			// once joined, our channel handles all communications to
			// the server (user id 0).
			lib.addProxy((short) 0);
			break;

		case 2:
			// ResponderMediaLibrary.removeProxy ignores the call, so this case changes nothing
			// there.
			lib.removeProxy((short) 0);
			break;
		}
	}

	/*
	 *********
	 * ChannelDataListener Methods
	 *********
	 */


	/**
	 *  Handler for channel data.
	 *
	 * @param  e  event object containing the incoming data
	 */
	public void onChannelData(ChannelDataEvent e) {
		byte command = e.getCommand();
		// Clearing the low four bits groups commands: 18, 20 and 22 all map to 16, while 33 maps
		// to 32 and falls to the default branch.
		byte category = (byte) (command & ~0x0F);

		switch(category) {
		// media library messages
		case 16:
			lib.onChannelData(e);
			break;

		default:
			switch(command) {
			// start playing the given stream
			case 33:
				// The payload is a single int stream ID; a read failure is logged and the message
				// dropped.
				try {
					DataInputStream istr = e.read();
					int id = istr.readInt();
					lib.startPlaying(id);
				} catch(IOException ex) {
					Debug.exception(this, "onChannelData", ex, true);
				}
				break;
			}
		}
	}
}
