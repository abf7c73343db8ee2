package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This wraps a uncompressed chat text.  It contains the time of the chat and
 * the text of the chat statement.
 */
public class MRFTextData
    extends MRFPacket
    implements FeedPacket, TimedPacket
{
	/**
	 * Payload layout is feedIdx (2 bytes), time (8), then the text as a UTF string with a 2-byte
	 * length prefix. A 5-character ASCII chat makes a 17-byte payload.
	 */
	private short feedIdx;
	private String text;
	private long time;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFTextData object.
	 *
	 * @param feedIdx the index of the feeder on the moderator typed this chat
	 * @param msgTime the time of this data since the start of the recording
	 * @param text    the text of the chat
	 */
	public MRFTextData(short feedIdx, long msgTime, String text)
	{
		super(MRFPacket.MRF_TEXT_DATA);
		this.feedIdx = feedIdx;
		this.time = msgTime;
		this.text = text;
	}

	/**
	 * The address of the participant who wrote the text, or a negative value for none. It is
	 * known to the writer of the record only; the encoded form does not carry it.
	 */
	private short author = -1;

	/**
	 * Creates a new MRFTextData object for text written by a participant.
	 *
	 * @param feedIdx the index of the feeder on the moderator typed this chat
	 * @param author  the address of the participant who wrote it, or a negative value for none
	 * @param msgTime the time of this data since the start of the recording
	 * @param text    the text of the chat
	 */
	public MRFTextData(short feedIdx, short author, long msgTime, String text)
	{
		this(feedIdx, msgTime, text);
		this.author = author;
	}

	public short getAuthor()
	{
		return author;
	}

	/**
	 * Creates a new MRFTextData object.
	 *
	 * @param packetData the packet data
	 *
	 * @throws IOException if the data can't be decoded
	 */
	public MRFTextData(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_TEXT_DATA);

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		feedIdx = istr.readShort();
		time = istr.readLong();
		text = istr.readUTF();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the index of the feeder on the moderator typed this chat.
	 *
	 * @return the index of the feeder
	 */
	public short getFeedIdx()
	{
		return feedIdx;
	}

	/**
	 * This get the text of the chat statement
	 *
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#getTime()
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * This sets the index of the feeder on the moderator typed this chat.
	 *
	 * @param feedIdx the index of the feeder
	 */
	public void setFeedIdx(short feedIdx)
	{
		this.feedIdx = feedIdx;
	}

	/**
	 * This sets the text of this chat.
	 *
	 * @param text the text of the chat.
	 */
	public void setText(String text)
	{
		this.text = text;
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

		ostr.writeShort(feedIdx);
		ostr.writeLong(time);

		// A null text is written as an empty string, so decoding gives "" rather than null.
		if (text == null)
		{
			ostr.writeUTF("");
		}
		else
		{
			// writeUTF throws UTFDataFormatException if the encoded text exceeds 65535 bytes.
			ostr.writeUTF(text);
		}

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		return "MRFTextData: " + feedIdx + ", time: " + time + ", text: "
		+ text;
	}
}
