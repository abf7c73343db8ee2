package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.breakout.BreakoutProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This class implements the breakout interface
 */
public class BreakoutBean
	extends ApplicationBean
	implements ChannelDataListener
{
	//~ Instance variables

	/** Resource bundle for this package */
	private I18n i18n;


	//~ Constructors

	/**
	 * Create a BreakoutBean instance
	 */
	public BreakoutBean()
	{
		super();
		i18n = new I18n(this);
	}


	/**
	 * Set the client for the breakout package.  Attaches the protocol and
	 * this bean as channel data listener to the client
	 *
	 * @param   theClient the parent client.
	 */
	public void setClient(Client theClient)
	{
		BreakoutProtocol proto = new BreakoutProtocol();
		super.setClient(theClient, proto, null, this, null);
	}


	/**
	 * Handle receipt of a break-out channel data event
	 *
	 * @param   e event for a break-out message.
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		// Only handle messages from source address 0
		if (e.getSourceAddress() != 0)
		{
			return;
		}

		// ERROR is the only command handled here; all others are ignored.
		switch (e.getCommand())
		{
			case BreakoutProtocol.ERROR:
				try
				{
					DataInputStream in = e.read();
					JOptionPane.showMessageDialog(getAppFrame(), in.readUTF(),
						i18n.getString("BreakoutBean.errorTitle",
							LabelProps.get(clients, "Label.Group")),
						JOptionPane.ERROR_MESSAGE);
					in.close();
				}
				catch (IOException ex)
				{
					Debug.exception(this, "onChannelData", ex, true);
				}
				break;
		}
	}


	/**
	 * Request creation of a break-out room
	 *
	 * @param   name        the name of the room
	 * @param   who         the clients who will be moved into the room
	 * @param   isTransient <code>true</code> if the group is transient, <code>
	 *                      false</code> if it is permanent
	 */
	public void create(String name,
		ClientInfo[] who,
		boolean isTransient)
	{
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0,
				BreakoutProtocol.CREATE_ROOM);
		DataOutputStream out = msg.write();

		// A null name becomes the localized default before the duplicate check, so the default
		// name is also checked for clashes.
		if (name == null)
		{
			name = i18n.getString("BreakoutBean.privateRoomName");
		}

		for (Iterator i = clients.groupIterator(); i.hasNext();)
		{
			ClientGroup grp = (ClientGroup) i.next();
			if (name.equals(grp.getName()))
			{
				// When a group with the same name already exists, the pooled message is released
				// and nothing is sent.
				msg.dispose();
				JOptionPane.showMessageDialog(getAppFrame(),
					i18n.getString("BreakoutBean.duplicateRoomMsg",
						LabelProps.get(clients, "Label.group"),
						name),
					i18n.getString("BreakoutBean.duplicateRoomTitle",
						LabelProps.get(clients, "Label.group")),
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		try
		{
			// The field order must match the CREATE_ROOM layout read in
			// BreakoutProtocol.messageToString. The count is written as 16 bits and read back as a
			// signed short.
			out.writeUTF(name);
			out.writeBoolean(isTransient);
			out.writeShort(who.length);
			for (int i = 0; i < who.length; i++)
			{
				out.writeShort(who[i].getAddress());
			}
			out.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "create", ex, true);
			try
			{
				out.close();
			}
			catch (Throwable e)
			{}

			// On a write failure the message is released and never sent.
			msg.dispose();
			return;
		}

		// The message is sent only after its stream is closed.
		getChannel().onChannelData(msg);
	}


	/**
	 * Delete a group of rooms
	 *
	 * @param   grp an array of ClientGroups to be deleted.
	 */
	public void delete(ClientGroup[] grp)
	{
		// Each group gets its own DELETE_ROOM message, and an empty array sends nothing.
		for (int i = 0; i < grp.length; i++)
		{
			ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0,
					BreakoutProtocol.DELETE_ROOM);
			DataOutputStream out = msg.write();

			try
			{
				out.writeShort(grp[i].getGroupID());
				out.close();
			}
			catch (IOException ex)
			{
				try
				{
					out.close();
				}
				catch (Throwable e)
				{}

				msg.dispose();
				// A write failure here stops the loop, so groups later in the array are not sent.
				return;
			}

			getChannel().onChannelData(msg);
		}
	}


	/**
	 * Request moving a group of users into a room
	 *
	 * @param   grp the room to join, or null
	 * @param   who the users to be moved
	 */
	public void join(ClientGroup grp,
		ClientInfo[] who)
	{
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0,
				BreakoutProtocol.JOIN_ROOM);
		DataOutputStream out = msg.write();

		try
		{
			if (grp == null)
			{
				// Special group ID sent when no room is given
				out.writeShort(-32767);
			}
			else
			{
				out.writeShort(grp.getGroupID());
			}
			// The order is group ID, then count, then addresses, matching the JOIN_ROOM layout.
			out.writeShort(who.length);
			for (int i = 0; i < who.length; i++)
			{
				out.writeShort(who[i].getAddress());
			}
			out.close();
		}
		catch (IOException ex)
		{
			try
			{
				out.close();
			}
			catch (Throwable e)
			{}

			msg.dispose();
			return;
		}

		getChannel().onChannelData(msg);
	}
}
// End of BreakoutBean.java
