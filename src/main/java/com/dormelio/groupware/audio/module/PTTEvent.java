package com.dormelio.groupware.audio.module;

import java.util.EventObject;

/**
 * This event provides information regarding floor control events.
 */
public class PTTEvent extends EventObject
{
	/**
	 * True if floor is granted. False if floor is revoked.
	 */
	private boolean grant;

	/**
	 * Unique 16-bit address of the user to whom the floor is granted or
	 * revoked.
	 */
	private short address;

	/**
	 * Create a new floor control event.
	 */
	public PTTEvent(Object source, short addr, boolean state)
	{
		super(source);

		address	= addr;
		grant	= state;
	}

	/**
	 * Obtains the grant state of this event.
	 *
	 * @return if this event represents the granting of the floor, this method
	 *         returns true.
	 */
	public boolean isGranted()
	{
		return grant;
	}

	/**
	 * Sets the grant state of this event.
	 */
	public void setGranted(boolean state)
	{
		grant = state;
	}

	/**
	 * Obtains the address of the user granted floor.
	 */
	public short getAddress()
	{
		return address;
	}

	/**
	 * Sets the address of the user granted floor.
	 */
	public void setAddress(short addr)
	{
		// Address is a signed short, so values above 32767 read and print as negative.
		address = addr;
	}

	/**
	 * returns a string representation of this object.
	 */
	public String toString()
	{
		// Produces, for example, "...PTTEvent: [grant audio to 5]" or "...PTTEvent: [revoke audio
		// from 5]".
		StringBuffer str = new StringBuffer();

		str.append(this.getClass().getName());
		str.append(": [");

		if (grant)
			str.append("grant audio to ");
		else
			str.append("revoke audio from ");

		str.append(address);
		str.append("]");

		return str.toString();
	}
}
