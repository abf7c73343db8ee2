package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.breakout.BreakoutProtocol;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.google.inject.Singleton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.JOptionPane;

/**
 * This class provides a programmatic interface for the Breakout support.
 */
@Singleton
public class BreakoutBean extends ApplicationBean implements ChannelDataListener
{
	private I18n i18n = new I18n(this);
	/**
	 * pad takes its padding from this six-space string, so pad widths can be at most 6.
	 */
	private static String WHITESPACE = "      "; //$NON-NLS-1$

	/** Instance of telephony API. */
	TelephonyAPI telephonyApi = null;

	// cached class reference for the telephony API lookup
	static Class telephonyApiClass;

	/**
	 * Sets a Jinx client and establishes this bean's protocols on it.
	 *
	 * @param theClient new value
	 */
	public void setClient(Client theClient)
	{
		BreakoutProtocol proto = new BreakoutProtocol();
		super.setClient(theClient, proto, null, this, null);
	}

	/**
	 * Receives Jinx messages that are intended for this class's protocols.
	 *
	 * @param e event emitted by the channel
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		// Only messages from address 0 are handled; all others are ignored.
		if (e.getSourceAddress() != 0)
		{
			return;
		}

		// ERROR is the only command acted on here; other commands fall through unhandled.
		switch (e.getCommand())
		{
		case BreakoutProtocol.ERROR:

			try
			{
				DataInputStream input = e.read();

				ModalDialog.showMessageDialogAsync(-1, getAppFrame(),
					BreakoutProtocol.getErrorMsg(input, clients),
					i18n.getString("BreakoutBean.errorTitle", //$NON-NLS-1$
						LabelProps.get(clients, "Label.Group")), JOptionPane.OK_OPTION); //$NON-NLS-1$
				input.close();
			}
			catch (IOException ex)
			{
				Debug.exception(this, "onChannelData", ex, true); //$NON-NLS-1$
			}

			break;

		}
	}

	/**
	 * Creates a new breakout room with the specified name and clients.
	 *
	 * @param name room's name
	 * @param who clients to put in the new room
	 * @param temp true for temporary room, false for permanent room
	 */
	public void create(String name, ClientInfo[] who, boolean temp)
	{
		// A null name is replaced by a localized default, which still goes through the duplicate
		// check.
		if (name == null)
		{
			name = i18n.getString("BreakoutBean.privateRoomName");
		}

		// The duplicate check uses the local client list; on a match nothing is sent.
		if (isRoomNameExist(name))
		{
			ModalDialog.showMessageDialog(getAppFrame(),
				i18n.getString("BreakoutBean.duplicateRoomMsg", //$NON-NLS-1$
					LabelProps.get(clients, "Label.group"), name), //$NON-NLS-1$
				i18n.getString("BreakoutBean.duplicateRoomTitle", LabelProps.get(clients, "Label.group")), 
				JOptionPane.OK_OPTION);

			return;
		}

		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, BreakoutProtocol.CREATE_ROOM);
		DataOutputStream output = msg.write();

		try
		{
			output.writeUTF(name);
			output.writeBoolean(temp);
			output.writeShort(who.length);

			for (int i = 0; i < who.length; i++)
			{
				output.writeShort(who[i].getAddress());
			}

			// The stream is closed so the payload is complete before the event is handed to the
			// channel.
			output.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "create", ex, true); //$NON-NLS-1$

			try
			{
				output.close();
			}
			catch (Throwable t)
			{
			}

			msg.dispose();

			return;
		}

		// The message is sent by passing the event to the channel's onChannelData.
		getChannel().onChannelData(msg);
	}

	/**
	 * Deletes a breakout room.
	 *
	 * @param grp group to delete
	 */
	public void delete(ClientGroup[] grp)
	{
		// One DELETE_ROOM message is sent per group. A write failure returns at once, so groups
		// already processed stay sent and later ones are skipped.
		for (int i = 0; i < grp.length; i++)
		{
			ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, BreakoutProtocol.DELETE_ROOM);
			DataOutputStream output = msg.write();

			try
			{
				output.writeShort(grp[i].getGroupID());
				output.close();
			}
			catch (IOException ex)
			{
				try
				{
					output.close();
				}
				catch (Throwable t)
				{
				}

				msg.dispose();

				return;
			}

			getChannel().onChannelData(msg);
		}
	}

	/**
	 * Moves the specified clients into a group room.
	 *
	 * @param grp room to move clients into
	 * @param who clients to move
	 */
	public void join(ClientGroup grp, ClientInfo[] who)
	{
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, BreakoutProtocol.JOIN_ROOM);
		DataOutputStream output = msg.write();

		try
		{
			output.writeShort(grp.getGroupID());
			output.writeShort(who.length);

			for (int i = 0; i < who.length; i++)
			{
				output.writeShort(who[i].getAddress());
			}

			output.close();
		}
		catch (IOException ex)
		{
			try
			{
				output.close();
			}
			catch (IOException iox)
			{
			}

			msg.dispose();

			return;
		}

		getChannel().onChannelData(msg);
	}

	/**
	 * Renames a breakout room.
	 *
	 * @param grp group to rename
	 * @param name new name for the group
	 */
	public void rename(ClientGroup grp, String name)
	{
		// Group id 0 is the main room, which cannot be renamed.
		if (grp.getGroupID() == 0)
		{
			ModalDialog.showMessageDialog(getAppFrame(),
				i18n.getString("BreakoutBean.renameMainMsg" //$NON-NLS-1$
				), i18n.getString("BreakoutBean.renameMainTitle" //$NON-NLS-1$
				), JOptionPane.OK_OPTION);

			return;
		}

		// This also rejects renaming a room to its current name.
		if (isRoomNameExist(name))
		{
			String label = LabelProps.get(clients, "Label.group"); //$NON-NLS-1$
			ModalDialog.showMessageDialog(getAppFrame(),
				i18n.getString("BreakoutBean.duplicateRoomMsg", label, name), //$NON-NLS-1$
				i18n.getString("BreakoutBean.duplicateRoomTitle", label), JOptionPane.OK_OPTION); //$NON-NLS-1$

			return;
		}

		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, BreakoutProtocol.RENAME_ROOM);
		DataOutputStream output = msg.write();

		try
		{
			output.writeShort(grp.getGroupID());
			output.writeUTF(name);
			output.close();
		}
		catch (IOException iox)
		{
			try
			{
				output.close();
			}
			catch (IOException iox2)
			{
			}

			msg.dispose();

			return;
		}

		getChannel().onChannelData(msg);
	}

	/**
	 * Sends a rejoin request to the server.
	 */
	public void rejoin()
	{
		// REJOIN is sent with no payload.
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, BreakoutProtocol.REJOIN);
		getChannel().onChannelData(msg);
	}

	/**
	 * Sends a redistribute request to the server.
	 *
	 * @param mod true to move moderators too
	 */
	public void redist(boolean mod)
	{
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, BreakoutProtocol.REDISTRIBUTE);

		try
		{
			DataOutputStream output = msg.write();
			output.writeBoolean(mod);
			output.close();
		}
		catch (IOException iox)
		{
			Debug.exception(this, "redist", iox, true); //$NON-NLS-1$

			return;
		}

		getChannel().onChannelData(msg);
	}

	/**
	 * Checks whether a room with the given name exists.
	 *
	 * @param name room name
	 *
	 * @return true if a room with that name exists
	 */
	public boolean isRoomNameExist(String name)
	{
		Iterator i = clients.groupIterator();
		ClientGroup nextGrp;

		while (i.hasNext())
		{
			nextGrp = (ClientGroup) i.next();

			// name must be non-null. The first group with a matching name wins.
			if (name.equals(nextGrp.getName()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds a room by name.
	 *
	 * @param name room name
	 *
	 * @return the room, or null if none has that name
	 */
	ClientGroup getRoom(String name)
	{
		for (Iterator i = clients.groupIterator(); i.hasNext();)
		{
			ClientGroup nextGrp = (ClientGroup) i.next();

			if (name.equals(nextGrp.getName()))
			{
				return nextGrp;
			}
		}

		return null;
	}

	/**
	 * Gets all rooms.
	 *
	 * @return array of ClientGroup objects
	 */
	public Object[] getAllRooms()
	{
		ArrayList list = new ArrayList();

		for (Iterator i = clients.groupIterator(); i.hasNext();)
		{
			list.add((ClientGroup) i.next());
		}

		// The result includes the main room, which is why CloseAllRoomsCmd expects at least two
		// entries.
		return list.toArray();
	}

	/**
	 * Checks whether all visible clients are in the main room.
	 *
	 * @return true if all visible clients are in the main room
	 */
	public boolean areAllClientsInMainRoom()
	{
		// Returns false when there is no client list or no group 0 (before joining, or while the
		// list is cleared; the list throws for an unknown group).
		if (clients != null)
		{
			try
			{
				return clients.getClientGroup((short) 0).getVisibleSize() >= clients.getVisibleSize();
			}
			catch (IllegalArgumentException noMainRoom)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Distributes clients to N number of rooms.
	 *
	 * @param n number of rooms to create
	 * @param nm name base to create
	 * @param mod true to include moderators
	 *
	 * @return true if the request is carried out
	 */
	boolean distNGroups(int n, String nm, boolean mod)
	{
		HashMap map = new HashMap();
		ClientGroup main = clients.getClientGroup((short) 0);
		Chair chair = ChairProtocol.getChair(clients);
		// Index i holds room "nm i+1". n must be at least 1 because list[0] and list[n-1] are read
		// below.
		DistInfo[] list = new DistInfo[n];
		int idx = 0;
		int count = getCount(main, mod ? null : chair);
		// len is the digit count of n. With n = 12, room 1 is named nm + " " + " 1", so all names
		// have the same width.
		int len = String.valueOf(n).length();
		Random rnd = new Random();
		//
		// Get the current groups and populate the initial distribution list.
		//
		ClientGroup grp;

		// With no main room, nothing is moved and the method still reports true.
		if (main == null)
		{
			return true;
		}
		TelephonyAPI api = getTelephonyAPI();
		int telephonyCount = getTelephonyCount(main, null, api);
		// The two counts differ only when mod is false and some chair member has audio mode 2.
		int telephonyCountWithModerators = getTelephonyCount(main, (mod ? null : chair), api);

		for (int i = 0; i < n; i++)
		{
			String grpName = nm + " " + pad(i + 1, len); //$NON-NLS-1$
			// A room that already has this name is reused. Its current count (excluding the chair
			// unless mod) seeds the balancing; a null group is created later.
			grp = getRoom(grpName);
			list[i] = new DistInfo(grp, mod ? null : chair);
			count += list[i].count;

			map.put(grpName, list[i]);
		}
		//
		// Create a set of clients in random order.
		//
		TreeMap reorder = new TreeMap();
		ClientInfo ci;

		for (Iterator i = main.visibleIterator(); i.hasNext();)
		{
			ci = (ClientInfo) i.next();

			// clients whose audio mode is not 1 all go to the first room
			if ((api != null) && (api.getAudioMode(ci.getAddress()) != 1))
			{
				list[0].who.add(ci);

				if (api.getAudioMode(ci.getAddress()) == 2)
				{
					list[0].count++;
				}

				continue;
			}

			if (!mod && chair.contains(ci.getAddress()))
			{
				continue;
			}

			Integer key = new Integer(rnd.nextInt());
			reorder.put(key, ci);
		}
		//
		// Assign each client to a group in turn.
		//
		int row = 0;

		for (Iterator i = reorder.values().iterator(); i.hasNext();)
		{
			ci = (ClientInfo) i.next();

			// row is the current fill level, and rooms already above it are skipped. For example,
			// with 3 rooms at counts 2,0,0, five clients end as 3,2,2. The loop always ends
			// because row grows on each wrap.
			while (list[idx].count > row)
			{
				if (++idx == n)
				{
					idx = 0;
					row++;
				}
			}

			list[idx].who.add(ci);
			list[idx].count++;

			if (++idx == n)
			{
				idx = 0;
				row++;
			}
		}
		//
		// Warnings about distribution 
		//
		if (telephonyCount != telephonyCountWithModerators)
		{
			ModalDialog.showMessageDialog(getAppFrame(),
					i18n.getString("BreakoutModule.distributionTelephonyWarnMovedModerators"), //$NON-NLS-1$
					i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), //$NON-NLS-1$
					JOptionPane.WARNING_MESSAGE);
		}
		// A warning is shown when room 1 ends more than one client above the last room, e.g. 5
		// against 3.
		int numberOfRowsInTelephonyRoom = list[0].count;
		int numRowsLastRoom = list[n-1].count;
		if (numberOfRowsInTelephonyRoom > (numRowsLastRoom+1))
		{
			ModalDialog.showMessageDialog(getAppFrame(),
					i18n.getString("BreakoutModule.distributionTelephonyWarnUnevenDistribution"), //$NON-NLS-1$
					i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), //$NON-NLS-1$
					JOptionPane.WARNING_MESSAGE);
		}
		//
		// Execute the moves
		//
		return execute(map);
	}

	/**
	 * Left-pads a number with spaces.
	 *
	 * @param num number to pad
	 * @param len width of the result
	 *
	 * @return the padded number
	 */
	private String pad(int num, int len)
	{
		String disp = Integer.toString(num);

		// len - disp.length() must be between 0 and 6, which holds while n has at most six digits.
		return WHITESPACE.substring(0, len - disp.length()) + disp;
	}

	/**
	 * Distributes N number of clients into an arbitrary number of rooms.
	 *
	 * @param n max number of clients to place into each room
	 * @param nm base name for the rooms
	 * @param mod true to include moderators
	 *
	 * @return true if the request is carried out
	 */
	boolean distNPeople(int n, String nm, boolean mod)
	{
		ClientGroup main = clients.getClientGroup((short) 0);
		Chair chair = ChairProtocol.getChair(clients);
		int nRooms = 0;
		int count = getCount(main, mod ? null : chair);
		//
		// Get the current groups and determine how many are needed.
		// Keep the telephony rules in mind.
		//
		TelephonyAPI api = getTelephonyAPI();
		int telephonyCount = getTelephonyCount(main, null, api);
		
		// Each pass reserves capacity for one more room until no clients remain. n must be
		// positive, or this loop never ends.
		while (count > 0)
		{
			nRooms++;

			String grpName = nm + " " + nRooms; //$NON-NLS-1$
			ClientGroup grp = getRoom(grpName);

			// Room 1 must hold every telephony client, so it takes the larger of n and
			// telephonyCount.
			if (nRooms == 1)
			{
				if (grp == null)
				{
					if (telephonyCount < n)
					{
						count -= n;
					}
					else
					{
						count -= telephonyCount;
					}
					continue;
				}
				int sz = getCount(grp, mod ? null : chair);
				int tsz = getTelephonyCount(grp, mod ? null : chair, api);
				
				// Telephony clients already in room 1 count toward its size as well.
				int totalSize = sz + tsz + telephonyCount;
				if (totalSize >= n)  
				{
					count -= telephonyCount;
					continue;
				}
				else
				{
					count -= n - (sz + tsz);
					continue;
				}
			}

			if (grp == null)
			{
				count -= n;
				continue;
			}
			int sz = getCount(grp, mod ? null : chair);

			// An existing room that is already full reserves nothing, so another room is added.
			if (sz < n)
			{
				count -= n - sz;
			}
		}

		if (nRooms > 0)
		{
			// The room count is only an estimate; distNGroups makes the actual assignment.
			return distNGroups(nRooms, nm, mod);
		}

		return true;
	}

	/**
	 * Counts the visible clients in a group, skipping members of the chair.
	 *
	 * @param grp group to count
	 * @param chair chair to exclude, or null to count everyone
	 *
	 * @return number of clients
	 */
	private int getCount(ClientGroup grp, Chair chair)
	{
		// A null chair counts every visible client.
		if (chair == null)
		{
			return grp.getVisibleSize();
		}
		else
		{
			int count = 0;
			ClientInfo ci;

			for (Iterator i = grp.visibleIterator(); i.hasNext();)
			{
				ci = (ClientInfo) i.next();

				if (!chair.contains(ci.getAddress()))
				{
					count++;
				}
			}

			return count;
		}
	}

	/**
	 * Counts the visible clients in a group whose audio mode is 2,
	 * skipping members of the chair.
	 *
	 * @param grp group to count
	 * @param chair chair to exclude, or null to count everyone
	 * @param api telephony API, may be null
	 *
	 * @return number of clients
	 */
	private int getTelephonyCount(ClientGroup grp, Chair chair, TelephonyAPI api)
	{
		if (api == null)
		{
			return 0;
		}

		int count = 0;
		ClientInfo ci;
		int audioMode;

		for (Iterator i = grp.visibleIterator(); i.hasNext();)
		{
			ci = (ClientInfo) i.next();
			audioMode = api.getAudioMode(ci.getAddress());

			if (audioMode == 2)
			{
				if ((chair == null) || !chair.contains(ci.getAddress()))
				{
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Gets the telephony API, looking it up on first use.
	 *
	 * @return the telephony API, or null if none is available
	 */
	protected TelephonyAPI getTelephonyAPI()
	{
		// A result is cached once found. A null result is looked up again on the next call.
		if (telephonyApi == null)
		{
			telephonyApi = (TelephonyAPI) Imps.findBest((telephonyApiClass == null) ? (telephonyApiClass = classForName("com.dormelio.groupware.imps.TelephonyAPI")) : telephonyApiClass);
		}

		return telephonyApi;
	}

	/**
	 * Executes a map of distributions.
	 *
	 * @param map name -> DistInfo map
	 *
	 * @return true if the request did something
	 */
	private boolean execute(HashMap map)
	{
		// The zero-length template makes toArray return a ClientInfo[].
		ClientInfo template[] = new ClientInfo[0];

		// HashMap order is unspecified, so rooms are created or joined in no fixed order.
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String nm = (String) i.next();
			DistInfo info = (DistInfo) map.get(nm);

			ClientInfo[] who = (ClientInfo[]) info.who.toArray(template);

			if (info.grp == null)
			{
				// New rooms are always created as permanent.
				create(nm, who, false);
			}
			else
			{
				join(info.grp, who);
			}
		}

		return true;
	}

	/**
	 * Private class that holds distribution information.
	 */
	class DistInfo
	{
		/**
		 * Starts as the group's current members (excluding the chair), then grows as clients are
		 * assigned.
		 */
		public int count = 0;
		public ClientGroup grp = null;
		public ArrayList who = new ArrayList();

		/**
		 * @param grp existing group, or null if it must be created
		 * @param chair chair to exclude from the count, or null
		 */
		public DistInfo(ClientGroup grp, Chair chair)
		{
			if (grp != null)
			{
				this.grp = grp;
				count = getCount(grp, chair);
			}
		}
	}
	
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
