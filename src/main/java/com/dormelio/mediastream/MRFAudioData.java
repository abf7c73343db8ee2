/*
 * Carries one block of encoded audio for a feed, with its talker and time, and converts it to and
 * from a big-endian form: feed index, time, talker address, a 2-byte length, then that many audio
 * bytes. The length prefix tells the reader how many bytes belong to the audio, so a 160-byte
 * block encodes as 14 + 160 = 174 bytes.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFAudioData defines an audio data packet.
 * 
 * Feed Index: x short 2 Time: x long 8 Talker Address: x short 2 Audio Data
 * Length: x short 2 Audio Data: x byte n
 * 
 */
public class MRFAudioData extends MRFPacket implements FeedPacket, TimedPacket
{
	private byte[] ecelpPacket;
	private short feedIdx;
	private short talkerAddress;
	private long time;

	public MRFAudioData(short feedIdx, byte[] ecelpPacket, short talkerAddress,
		long time)
	{
		super(MRFPacket.MRF_AUDIO_DATA);
		this.feedIdx = feedIdx;
		// Keeps a reference to the caller's array rather than a copy, so later changes to that
		// array show in this packet; setEcelpData does the same.
		this.ecelpPacket = ecelpPacket;
		this.talkerAddress = talkerAddress;
		this.time = time;
	}

	public MRFAudioData(byte[] packetData) throws IOException
	{
		super(MRFPacket.MRF_AUDIO_DATA);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		this.feedIdx = istr.readShort();
		this.time = istr.readLong();
		this.talkerAddress = istr.readShort();
		short length = istr.readShort();

		// A length of zero or below leaves an empty array, so this constructor never leaves the
		// audio field null.
		if (length > 0)
		{
			this.ecelpPacket = new byte[length];
			istr.read(this.ecelpPacket);
		}
		else
		{
			this.ecelpPacket = new byte[0];
		}
	}

	public byte[] getEcelpData()
	{
		return this.ecelpPacket;
	}

	public short getFeedIdx()
	{
		return this.feedIdx;
	}

	public short getTalkerAddress()
	{
		return this.talkerAddress;
	}

	public long getTime()
	{
		return this.time;
	}

	public void setEcelpData(byte[] ecelpPacket)
	{
		this.ecelpPacket = ecelpPacket;
	}

	public void setFeedIdx(short feedIdx)
	{
		this.feedIdx = feedIdx;
	}

	public void setTalkerAddress(short talkerAddress)
	{
		this.talkerAddress = talkerAddress;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);
		ostr.writeShort(this.feedIdx);
		ostr.writeLong(this.time);
		ostr.writeShort(this.talkerAddress);

		// If the audio packet is null write 0-length.
		if (this.ecelpPacket == null)
		{
			ostr.writeShort(0);
		}
		else
		{
			// The prefix must precede the bytes because the decoding constructor sizes its array
			// from it.
			ostr.writeShort(this.ecelpPacket.length);
			ostr.write(this.ecelpPacket);
		}
		return bostr.toByteArray();
	}

	@Override
	public String toString()
	{
		return "MRFAudioData: " + this.feedIdx + ", bytes: "
			+ this.ecelpPacket.length + ", talker: " + this.talkerAddress
			+ ", time: " + this.time;
	}
}
