/*
 * Holds a block of condition bytes for one feed and converts it to and from a form made of the
 * 2-byte feed index followed directly by the bytes. No length is stored, so the decoding
 * constructor takes every byte after the index as data.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFConditionFeed defines a feed condition change packet.
 * 
 * Feed Index: x short 2 Data: x byte n
 */
public class MRFConditionFeed extends MRFPacket {
	private short feedIndex;
	private byte[] data;

	public MRFConditionFeed(short feedIndex, byte[] data) {
		super(MRFPacket.MRF_CONDITION_FEED);
		this.feedIndex = feedIndex;
		// Goes through setConditionData so the packet owns its own copy; data must not be null.
		setConditionData(data);
	}

	public MRFConditionFeed(byte[] packetData) throws IOException {
		super(MRFPacket.MRF_CONDITION_FEED);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		this.feedIndex = istr.readShort();
		// For an in-memory stream, available() is the count of bytes still unread, so a 10-byte
		// packet gives an 8-byte data array.
		this.data = new byte[istr.available()];
		istr.read(this.data);
	}

	public short getFeedIndex() {
		return this.feedIndex;
	}

	public byte[] getData() {
		return this.data;
	}

	public void setFeedIndex(short feedIndex) {
		this.feedIndex = feedIndex;
	}

	public void setConditionData(byte[] data) {
		// Copies instead of keeping the caller's array, so later edits by the caller do not change
		// this packet.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);

		ostr.writeShort(this.feedIndex);
		ostr.write(this.data);
		return bostr.toByteArray();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("MRFConditionFeed: " + this.feedIndex + ": ");

		for (int i = 0; i < this.data.length; i++) {
			buf.append(Integer.toHexString(this.data[i]));

			// Separates hex values with ", " and adds nothing after the last one.
			if (((i + 1) < this.data.length)) {
				buf.append(", ");
			}
		}
		return buf.toString();
	}
}
