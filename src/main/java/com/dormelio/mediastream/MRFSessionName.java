package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This stores the name of the session.
 */
public class MRFSessionName
    extends MRFPacket
{
	/**
	 * Payload layout is time (8 bytes), then the name as a UTF string with a 2-byte length prefix.
	 */
	private String name;
	private long time;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFSessionName object.
	 *
	 * @param time the time of this name
	 * @param name the name of the session
	 */
	public MRFSessionName(long time, String name)
	{
		super(MRFPacket.MRF_SESSION_NAME);
		this.time = time;
		this.name = name;
	}

	/**
	 * Creates a new MRFSessionName object.
	 *
	 * @param packetData the packet data
	 *
	 * @throws IOException if the data can't be decoded
	 */
	public MRFSessionName(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_SESSION_NAME);

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		time = istr.readLong();
		// Throws EOFException if the payload ends before the name is complete.
		name = istr.readUTF();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the session name
	 *
	 * @return the session name
	 */
	public String getSessionName()
	{
		return name;
	}

	/**
	 * This gets the time of this info
	 *
	 * @return the time
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * This sets the session name
	 *
	 * @param name the session name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * This sets the time of this info
	 *
	 * @param time the time
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	public byte[] toByteArray()
		throws IOException
	{
		ByteArrayOutputStream bostr =
			new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);

		ostr.writeLong(time);

		// A null name is stored as an empty string, so a decoded packet returns "" rather than
		// null.
		if (name == null)
		{
			ostr.writeUTF("");
		}
		else
		{
			ostr.writeUTF(name);
		}

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		return "MRFSessionName: " + name + ", time: " + time;
	}
}
