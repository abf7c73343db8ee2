package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This contains the description for a node in the index tree for visual feeds.
 * This will contain the name of the node as seen by the viewer the kind of node
 * that this is, and the overall time from the start of the recording.
 */
public class MRFIndexMark
    extends MRFPacket
    implements TimedPacket
{
	/**
	 * Wire layout: time (8 bytes), then modName, kind and detail, each as a modified UTF-8 string
	 * with a 2-byte length prefix, in that order.
	 */
	private String modName;
	private String kind;
	private String detail;
	private long time;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFIndexMark object.
	 *
	 * @param modName the name the moderator assigned to this node
	 * @param kind    what kind of node this is, ie. chapter, slide, answer.
	 * @param detail  other details to be presented along with the node name
	 * @param time    the time of this data since the start of the recording
	 */
	public MRFIndexMark(String modName, String kind, String detail, long time)
	{
		super(MRFPacket.MRF_INDEX_MARK);
		this.modName = modName;
		this.kind = kind;
		this.detail = detail;
		this.time = time;
	}

	/**
	 * Decodes a index mark from a packet byte array
	 *
	 * @param packetData the packet byte array
	 *
	 * @throws IOException if too short or can't decode the parts
	 */
	public MRFIndexMark(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_INDEX_MARK);

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		time = istr.readLong();
		// Each readUTF throws EOFException if the payload ends early, and UTFDataFormatException
		// if the bytes are not valid modified UTF-8.
		modName = istr.readUTF();
		kind = istr.readUTF();
		detail = istr.readUTF();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the detail text to be presented along with the node name
	 *
	 * @return the detail text
	 */
	public String getDetail()
	{
		return detail;
	}

	/**
	 * This gets this node type, ie. chapter, slide, or answer.
	 *
	 * @return the info
	 */
	public String getKind()
	{
		return kind;
	}

	/**
	 * This gets the moderator assigned node name
	 *
	 * @return the node name
	 */
	public String getModName()
	{
		return modName;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#getTime()
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * This sets the detail text to be presented along with the node name
	 *
	 * @param detail the detail text
	 */
	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	/**
	 * This sets the node type
	 *
	 * @param kind what kind of node this is, ie. chapter, slide, answer.
	 */
	public void setKind(String kind)
	{
		this.kind = kind;
	}

	/**
	 * This sets the moderator assigned node name
	 *
	 * @param modName the name the moderator assigned to this node
	 */
	public void setModName(String modName)
	{
		this.modName = modName;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#setTime(long)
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
		// writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535 bytes.
		ostr.writeUTF(modName);
		ostr.writeUTF(kind);

		// A null detail is written as an empty string, so after a round trip getDetail returns ""
		// rather than null. modName and kind get no such substitute.
		if (detail == null)
		{
			ostr.writeUTF("");
		}
		else
		{
			ostr.writeUTF(detail);
		}

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("MRFIndexMark: \"" + modName + "\", " + "\"" + kind
			+ "\", \"" + detail + "\", time: " + time);

		return buf.toString();
	}
}
