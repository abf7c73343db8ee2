/*
 * Describes a recording as a whole, with its name, date, format version, width and height, and
 * converts it to and from a big-endian form. The version fields start from the MRFPacket constants
 * when the header is built in code but take whatever the bytes hold when decoded, so a decoded
 * header reports the version it was written with. getTime and setTime read and write the date
 * field.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFHeader defines a header for a binary mrf file where: Date: x long 8
 * Recording Name: x utf n Major Version: x short 2 Minor Version: x short 2 Width: x int 4 Height:
 * x int 4
 * 
 */
public class MRFHeader extends MRFPacket {
	private String recordingName;
	private long date;
	/**
	 * There is no setter or constructor argument for the versions, so only decoding changes them.
	 */
	private short majorVersion = MRFPacket.MRF_VERSION_MAJOR;
	private short minorVersion = MRFPacket.MRF_VERSION_MINOR;
	private int width;
	private int height;

	public MRFHeader(String recordingName, long date, int width, int height) {
		super(MRFPacket.MRF_HEADER);
		this.date = date;
		this.recordingName = recordingName;
		this.width = width;
		this.height = height;
	}

	/**
	 * Reads date, name, both versions, width and height in that order. The name's 2-byte length
	 * prefix tells the reader where the version shorts begin.
	 */
	public MRFHeader(byte[] packetData) throws IOException {
		super(MRFPacket.MRF_HEADER);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		this.date = istr.readLong();
		this.recordingName = istr.readUTF();
		this.majorVersion = istr.readShort();
		this.minorVersion = istr.readShort();
		this.width = istr.readInt();
		this.height = istr.readInt();
	}

	public int getHeight() {
		return this.height;
	}

	public String getRecordingName() {
		return this.recordingName;
	}

	public long getTime() {
		return this.date;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}

	public void setTime(long time) {
		this.date = time;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);
		ostr.writeLong(this.date);
		ostr.writeUTF(this.recordingName);
		ostr.writeShort(this.majorVersion);
		ostr.writeShort(this.minorVersion);
		ostr.writeInt(this.width);
		ostr.writeInt(this.height);
		// Encodes 8 + (2 + name bytes) + 2 + 2 + 4 + 4 bytes, so the name "rec" gives 25 bytes.
		return bostr.toByteArray();
	}

	@Override
	public String toString() {
		return "MRFHeader: " + this.recordingName + ", date: " + this.date + ", width: " + this.width + ", height: " + this.height + "Version: " + this.majorVersion + "." + this.minorVersion;
	}
}
