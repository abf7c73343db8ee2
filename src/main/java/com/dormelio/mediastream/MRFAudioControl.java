/*
 * Holds one audio control record for a feed, with the talker, a grant flag and a time, and
 * converts it to and from a fixed big-endian byte form. The encoded order is feed index, time,
 * talker address, then grant. That is not the order of the field constructor's parameters, so the
 * decoding constructor and toByteArray must be kept in step with each other.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFAudioControl defines an audio control packet.
 * 
 * Feed Index: x short 2 Time: x long 8 Talker Address: x short 2 Grant: x boolean 1
 * 
 */
public class MRFAudioControl extends MRFPacket implements FeedPacket, TimedPacket {
	private short feedIdx;
	private boolean grant = false;
	private short talkerAddress;
	private long time;

	public MRFAudioControl(short feedIdx, boolean grant, short talkerAddress, long time) {
		super(MRFPacket.MRF_AUDIO_CONTROL);
		this.feedIdx = feedIdx;
		this.grant = grant;
		this.talkerAddress = talkerAddress;
		this.time = time;
	}

	/**
	 * Reads the fields in encoded order. readBoolean gives true for any nonzero byte, and an array
	 * shorter than 13 bytes ends in an EOFException.
	 */
	public MRFAudioControl(byte[] packetData) throws IOException {
		super(MRFPacket.MRF_AUDIO_CONTROL);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		this.feedIdx = istr.readShort();
		this.time = istr.readLong();
		this.talkerAddress = istr.readShort();
		this.grant = istr.readBoolean();
	}

	public short getFeedIdx() {
		return this.feedIdx;
	}

	public boolean getGrant() {
		return this.grant;
	}

	public short getTalkerAddress() {
		return this.talkerAddress;
	}

	public long getTime() {
		return this.time;
	}

	public void setFeedIdx(short feedIdx) {
		this.feedIdx = feedIdx;
	}

	public void setGrant(boolean grant) {
		this.grant = grant;
	}

	public void setTalkerAddress(short talkerAddress) {
		this.talkerAddress = talkerAddress;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		// Writes 2 + 8 + 2 + 1 = 13 bytes, with the flag as 1 or 0.
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);

		ostr.writeShort(this.feedIdx);
		ostr.writeLong(this.time);
		ostr.writeShort(this.talkerAddress);
		ostr.writeBoolean(this.grant);
		return bostr.toByteArray();
	}

	@Override
	public String toString() {
		return "MRFAudioControl: " + this.feedIdx + ", grant: " + this.grant + ", talker: " + this.talkerAddress + ", time: " + this.time;
	}
}
