package com.dormelio.jinx;

/**
 * Stores various pieces of basic client information.
 */
public class ClientInfo extends PropertyStore
{
	/**
	 * Client states stored by setState and returned by getState. A new instance starts as INVALID,
	 * and setState accepts any byte without checking it.
	 */
	public static final byte INVALID   = 0;
	public static final byte RESERVED  = 1;
	public static final byte CONNECTED = 2;
	public static final byte DISPOSED  = 3;

	public interface Obfuscator
	{
		String obfuscate (ClientInfo clientInfo, String realName);

		void resetObfuscator ();
	}

	private static Obfuscator obfuscator = null;
	private static final Object obufuscatorLock = new Object ();

	public static void setObfuscator (Obfuscator newObfuscator)
	{
		synchronized (obufuscatorLock)
		{
			if (obfuscator != null)
				throw new RuntimeException ("Obfuscator already set");

			obfuscator = newObfuscator;
		}
	}

	public static void resetObfuscator ()
	{
		synchronized (obufuscatorLock)
		{
			if (obfuscator != null)
				obfuscator.resetObfuscator ();
		}
	}

	private String name = null;
	private String displayName = null;
	private String obfuscatedDisplayName = null;
	// -32767 marks an unset address / no group
	private short addr = -32767;
	private short grp = -32767;
	private boolean me = false;
	private byte state = INVALID;
	private ClientStats stats = null;

	/**
	 * The name must be non-null, because intern() is called on it. The display name is the part
	 * before the first '#': "Ann#12" gives "Ann". A name with no '#', or one starting with '#', is
	 * used whole.
	 */
	ClientInfo (Connection connection, String name, short addr, boolean me)
	{
		super (connection, (byte) 0, addr);

		this.name = name.intern ();
		this.addr = addr;
		this.me = me;

		final int idx = name.indexOf ('#');

		if (idx > 0)
			displayName = name.substring (0, idx).intern ();
		else
			displayName = name;
	}

	/**
	 * Returns the name of the client (the name for the client that is used in
	 * command parameters to address commands to the client).  This differs from
	 * <code>getDisplayName</code> in that it always returns the actual
	 * "internal" name for the client.
	 *
	 * @return the client's name
	 *
	 * @see #getDisplayName()
	 * @see #setDisplayName(String)
	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * Sets the name of the client.
	 *
	 * @param name the new client name (this should match the one used by the
	 *	actual Jinx client)
	 */
	void setName (String name)
	{
		// Only the internal name changes. displayName keeps its value from construction or from
		// setDisplayName.
		this.name = name.intern ();
	}

	/**
	 * Returns the optional, externally displayed name for this client.  If no
	 * external display name is set, then this method will simply return the
	 * name that the client registered with when it attached to the server.
	 *
	 * @return the display name
	 *
	 * @see #setDisplayName(String)
	 * @see #getName()
	 */
	public String getDisplayName ()
	{
		synchronized (obufuscatorLock)
		{
			if (obfuscator != null)
				return obfuscator.obfuscate (this, displayName);
		}

		return displayName;
	}

	/**
	 * Sets the externally displayed name for this client.  Note: this does not
	 * change the internal name of the client (the name used to address the
	 * client in commands and to uniquely identify the client).
	 *
	 * @param newDisplayName the external name to show for this client
	 *
	 * @see #getDisplayName()
	 * @see #getName()
	 */
	public void setDisplayName (String newDisplayName)
	{
		synchronized (obufuscatorLock)
		{
			// A null name throws a NullPointerException from intern().
			displayName = newDisplayName.intern ();
		}
	}

	/**
	 * Returns the address of the client.
	 *
	 * @return the client's address
	 */
	public short getAddress ()
	{
		return addr;
	}

	/**
	 * Returns the ID of the group the client belongs to (or -32767 if the
	 * client is not currently in a group).
	 *
	 * @return the group ID of the client's current group
	 */
	public short getGroupID ()
	{
		return grp;
	}

	/**
	 * Returns the group, if any, that this client currently belongs to.
	 *
	 * @return the client's current group or <code>null</code> if the client does
	 * 	not belong to a group
	 *
	 * @see #getGroupID()
	 */
	public ClientGroup getGroup ()
	{
		return getClientList ().getClientGroup (grp);
	}

	/**
	 * Sets the group ID that the client belongs to.  This is done internally by
	 * ClientList as a result of commands processed by the built in client
	 * command handler.
	 *
	 * @param group the ID of the new group
	 */
	void setGroupID (short group)
	{
		// Setting the same group again returns early, so no remove or add happens.
		if (group == grp)
			return;

		final ClientList clients = getClientList ();
		ClientGroup oldGroup = null;
		ClientGroup newGroup = null;

		if (grp != -32767)
			oldGroup = clients.getClientGroup (grp);

		if (group != -32767)
			newGroup = clients.getClientGroup (group);

		// grp is updated before the old group's remove and the new group's add. Reordering these
		// changes what getGroupID reports during those calls.
		grp = group;

		if (oldGroup != null)
			oldGroup.remove (this);

		if (newGroup != null)
			newGroup.add (this);
	}

	/**
	 * Returns the list of all clients (including the server client) on the
	 * server we are connected to.
	 *
	 * @return the client list
	 */
	public ClientList getClientList ()
	{
		return getConnection ().getClientList ();
	}

	/**
	 * Sets the state of this client.
	 *
	 * @param newState the new state of the client
	 */
	void setState (byte newState)
	{
		state = newState;
	}

	/**
	 * Returns the state of this client.
	 *
	 * @return the client state
	 */
	public byte getState ()
	{
		return state;
	}

	/**
	 * Returns whether or not this client is considered "visible".  A client is
	 * considered visible if its name does not begin with a space.  The space in
	 * front of client names is handy for being able to ignore clients in a
	 * client list sorted by name.
	 *
	 * @return <code>true</code> if this is a visible client or
	 * 	<code>false</code> if this client should be hidden
	 */
	public boolean isVisible ()
	{
		try
		{
			// An empty name makes charAt throw, and the exception is treated as hidden.
			return (name.charAt (0) != ' ');
		}
		catch (Exception ex)
		{
			return (false);
		}
	}

	/**
	 * Returns whether or not this client is the Jinx server itself
	 * (true) or a client (false).
	 *
	 * @return <code>true</code> if this is the Jinx server's client or
	 * 	<code>false</code> if this client is for a Jinx client
	 */
	public boolean isServer ()
	{
		// Address 0 is reserved for the server's own client.
		return (addr == 0);
	}

	/**
	 * Returns whether or not the ClientInfo instance returned represents
	 * ourselves (the client connected to the Jinx server).
	 *
	 * @return <code>true</code> if this instance represents us or
	 * 	<code>false</code> if this instance is for some other client
	 */
	public boolean isMe ()
	{
		return me;
	}

	/**
	 * Set the client stats for this client.  It is up to the client that owns
	 * the stats instance to handle the updating of the stats object with the
	 * most up to date information as available.
	 *
	 * @param stats the ClientStats object to associate with this client
	 */
	public void setClientStats (ClientStats stats)
	{
		this.stats = stats;
	}

	/**
	 * Returns the ClientStats instance that has been associated with this
	 * client, if any.
	 *
	 * @return the ClientStats instance set for this client by
	 * 	setClientStats() or <code>null</code> if none
	 */
	public ClientStats getClientStats ()
	{
		return stats;
	}

	/**
	 * Return the name of the client followed by its address and group.
	 *
	 * @return a description of this client
	 */
	@Override
	public String toString ()
	{
		return 	"ClientInfo [name='" + name + "'" + ", addr=" + addr + ", group=" + grp + "]";

	}



}
