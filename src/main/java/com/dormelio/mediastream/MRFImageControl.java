/*
 * Asks for an image feed to be resized or repainted at a given time and converts the request to
 * and from a fixed 15-byte big-endian form: feed index, type, width, height, then time. The
 * encoded order puts the type second although the constructor takes it fourth, so the decoding
 * constructor and toByteArray must be changed together.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFImageControl defines an image control packet, used to resize or
 * repaint an image.
 * 
 * Feed Index: x short 2 Frame Type: x byte 1 Width: x short 2 Height: x short
 * 2 time: x long 8
 * 
 */
public class MRFImageControl extends MRFPacket implements FeedPacket,
	TimedPacket
{
	/**
	 * These are the type values. The type defaults to RESIZE, but both constructors set it, and
	 * any other byte is stored and sent unchanged.
	 */
	public static final byte IMAGE_CONTROL_RESIZE = (byte) 1;
	public static final byte IMAGE_CONTROL_REPAINT = (byte) 2;
	private short feedIdx;
	private short height;
	private long time;
	private byte type = IMAGE_CONTROL_RESIZE;
	private short width;

	public MRFImageControl(short feedIdx, short width, short height,
		byte type, long time)
	{
		super(MRFPacket.MRF_IMAGE_CONTROL);

		this.feedIdx = feedIdx;
		// Width and height are shorts, so sizes above 32767 cannot be held.
		this.width = width;
		this.height = height;
		this.type = type;
		this.time = time;
	}

	public MRFImageControl(byte[] packetData) throws IOException
	{
		super(MRFPacket.MRF_IMAGE_CONTROL);

		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		// Reads in encoded order, 2 + 1 + 2 + 2 + 8 = 15 bytes; a shorter array ends in an
		// EOFException.
		this.feedIdx = istr.readShort();
		this.type = istr.readByte();
		this.width = istr.readShort();
		this.height = istr.readShort();
		this.time = istr.readLong();
	}

	public short getFeedIdx()
	{
		return this.feedIdx;
	}

	public short getHeight()
	{
		return this.height;
	}

	public long getTime()
	{
		return this.time;
	}

	public byte getType()
	{
		return this.type;
	}

	public short getWidth()
	{
		return this.width;
	}

	public void setFeedIdx(short feedIdx)
	{
		this.feedIdx = feedIdx;
	}

	public void setHeight(short height)
	{
		this.height = height;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public void setType(byte type)
	{
		this.type = type;
	}

	public void setWidth(short width)
	{
		this.width = width;
	}

	@Override
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);

		// This order must match the reads in the decoding constructor.
		ostr.writeShort(this.feedIdx);
		ostr.writeByte(this.type);
		ostr.writeShort(this.width);
		ostr.writeShort(this.height);
		ostr.writeLong(this.time);

		return bostr.toByteArray();
	}

	@Override
	public String toString()
	{
		return "MRFImageControl: " + this.feedIdx + ", width: " + this.width
			+ ", height: " + this.height + ", type: " + this.type + ", time: "
			+ this.time;
	}
}
