package com.dormelio.groupware.profile;

import com.dormelio.jinx.Bytes;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.NotableEventListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Allows the sharing of optional profile items such as fixed photos, images,
 * URLs, and phone numbers.
 *
 */
public class ProfileProtocol
	extends JinxProtocolAdapter
{
	/** Profile channel name */
	public static final String	CHANNEL = "profile";
	/**
	 * Used both when the channel is defined and when it is acquired in join.
	 */
	public static final byte	PRIORITY = 4;
	/** Profile control property name */
	public static final String	PROPERTY = "profile.distribution";

	/**
	 * Values for PROPERTY. MODE_ALL is the default set in the constructor.
	 */
	public static final byte 	MODE_NONE = 0;
	public static final byte 	MODE_MODERATORS = 1;
	public static final byte 	MODE_ALL = 3;

	/**
	 * Command bytes. commandToString and messageToString must be extended alongside any new one.
	 */
	public static final byte	PROFILE = 0x01;
	public static final byte	IMAGE_REQUEST = 0x02;
	public static final byte	IMAGE_DATA = 0x03;

	private static ProfileItemFactory	factory =
		new DefaultProfileItemFactory();

	/**
	 * Manages protocol message traffic.
	 */
	public class ProfileResponder
		implements ProtocolResponder, ChannelDataListener
	{
		Channel		chnl = null;

		public ProfileResponder()
		{
			super();
		}

		/**
		 * Join the profile protocol.
		 */
		public void join(Connection connection,
						 String channelName)
		{
			try
			{
				chnl = connection.acquireChannel(channelName,
												 PRIORITY,
												 null, this);
			}
			catch (JinxChannelException jcx)
			{
				Debug.exception(this, "join", jcx, true);
			}
		}

		/**
		 * Leave the profile protocol.
		 */
		public void leave(String channelName)
		{
			// Precondition: join must have acquired the channel, since chnl stays null when
			// acquireChannel threw.
			chnl.getConnection().releaseChannel(chnl);
		}

		public void addNotableEventListener(NotableEventListener l) { }
		public void removeNotableEventListener(NotableEventListener l) { }

		/**
		 * Receives an incoming profile protocol message, requesting the
		 * image data for each proxy item in a received profile.
		 */
		public void onChannelData(ChannelDataEvent e)
		{
			if (e.getCommand() == PROFILE)
			{
				try
				{
					DataInputStream			istr = e.read();
					// PROFILE body: the owner's address as a short, then the serialized profile.
					// The address is echoed into each request below.
					short					addr = istr.readShort();
					Profile					p = new Profile(istr);
					Iterator				i = p.iterator();

					while (i.hasNext())
					{
						ProfileItemID	id =
							(ProfileItemID)i.next();

						// Only proxy items cause a request, because full items already carry their
						// data.
						if (p.getMimeType(id) == ProxyProfileItem.MIME)
						{
							// One IMAGE_REQUEST per proxy item. Its body is the owner's address,
							// then the item ID, which is the layout messageToString decodes.
							ChannelDataEvent cde =
								ChannelDataEvent.getInstance(this,
															 (short)0,
															 IMAGE_REQUEST);

							try
							{
								DataOutputStream ostr = cde.write();
								ostr.writeShort(addr);
								id.send(ostr);
								ostr.close();

								chnl.onChannelData(cde, IMAGE_REQUEST);
							}
							catch (IOException iox)
							{
								Debug.exception(this, "onChannelData", iox, true);
							}
						}
					}
					istr.close();
				}
				catch (IOException iox)
				{
					Debug.exception(this, "onChannelData", iox, true);
				}
			}
		}
	}

	/**
	 * Creates a new profile protocol instance.
	 */
	public ProfileProtocol()
	{
		defineChannel(CHANNEL,
					  PRIORITY);
		defineProperty(PROPERTY,
					   (byte)0x01,
					   Bytes.get(MODE_ALL));
	}

	/**
	 * Maps message command identifiers to string representations.
	 *
	 * @param cmd   a protocol command identifier
	 * @return message name string
	 */
	public String commandToString(byte cmd)
	{
		switch (cmd)
		{
		case PROFILE:
			return ("profile");
		case IMAGE_REQUEST:
			return ("imageRequest");
		case IMAGE_DATA:
			return ("imageData");
		default:
			// Unknown commands are labelled rather than rejected, so tracing never fails on them.
			return ("***** UNKNOWN PROFILE MESSAGE "+cmd+" *****");
		}
	}

	/**
	 * Maps protocol messages into string representations.
	 *
	 * @param cmd    a protocol command identifier
	 * @param istr   data stream for a given message's parameters
	 * @return message content string
	 */
	public String messageToString(byte cmd, DataInputStream istr)
	{
		StringBuffer	buf = new StringBuffer(commandToString(cmd));
		boolean			first = false;

		buf.append(" - ");
		// The parameters are read from istr, so the stream is consumed. Only IOException is turned
		// into text.
		try
		{
			switch (cmd)
			{
			case PROFILE:
				{
					final short		addr = istr.readShort();
					final Profile	profile = new Profile(istr);

					buf.append(addr);
					buf.append(" [");
					buf.append(profile);
					buf.append("]");
				}
				break;
			case IMAGE_REQUEST:
				{
					final short			addr = istr.readShort();
					final ProfileItemID	id = ProfileItemID.read(istr);

					buf.append(id);
					buf.append("(");
					buf.append(addr);
					buf.append(")");
				}
				break;
			case IMAGE_DATA:
				{
					// Skip the address
					istr.readShort();
					// The rest is one item as written by send, with its type byte. A zero or
					// unknown type gives null and is shown as invalid.
					final ProfileItem	item = factory.getInstance(istr);

					if (item != null)
					{
						buf.append(item);
					}
					else
					{
						buf.append("***** Invalid profile item *****");
					}
				}
				break;
			}
		}
		catch (IOException iox)
		{
			buf.append("*** exception - "+iox+" ***");
		}
		return (buf.toString());
	}

	/**
	 * Returns a new protocol message receiver instance.
	 *
	 * @return new protocol responder instance
	 *
	 * @see ProtocolResponder
	 */
	public ProtocolResponder getResponder()
	{
		return (new ProfileResponder());
	}
}
