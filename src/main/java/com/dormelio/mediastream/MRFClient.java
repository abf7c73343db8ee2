/*
 * Describes a client's name, address, display name, group and online flag at a given time, and
 * converts them to and from a big-endian form. Both strings are written with writeUTF, each as a
 * 2-byte length followed by modified UTF-8. The fields after the strings therefore have no fixed
 * offset, so the decoding constructor and toByteArray must read and write them in the same order.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFClient defines a client packet where: Client Name: x utf n Address: x short 2 display Name: x
 * utf n Group Id: x short 2 online: x boolean 1 action performed: x long 8
 * 
 */
public class MRFClient extends MRFPacket implements TimedPacket {
	private short clientAddress;
	private short clientGroup;
	private String clientName;
	private String displayName;
	private boolean online = false;
	private long time;

	public MRFClient(String clientName, short clientAddress, String displayName, short clientGroup, boolean online, long time) {
		super(MRFPacket.MRF_CLIENT);
		this.clientName = clientName;
		this.clientAddress = clientAddress;
		this.displayName = displayName;
		this.clientGroup = clientGroup;
		this.online = online;
		this.time = time;
	}

	/**
	 * Reads name, address, display name, group, online flag and time in encoded order. A name sent
	 * as empty comes back as "" rather than null.
	 */
	public MRFClient(byte[] packetData) throws IOException {
		super(MRFPacket.MRF_CLIENT);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		this.clientName = istr.readUTF();
		this.clientAddress = istr.readShort();
		this.displayName = istr.readUTF();
		this.clientGroup = istr.readShort();
		this.online = istr.readBoolean();
		this.time = istr.readLong();
	}

	public short getClientAddress() {
		return this.clientAddress;
	}

	public short getClientGroup() {
		return this.clientGroup;
	}

	public String getClientName() {
		return this.clientName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public long getTime() {
		return this.time;
	}

	public boolean isOnline() {
		return this.online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setClientAddress(short clientAddress) {
		this.clientAddress = clientAddress;
	}

	public void setClientGroup(short clientGroup) {
		this.clientGroup = clientGroup;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);

		// writeUTF cannot take null, so a null name is sent as an empty string, and the decoded
		// packet holds "" where the sender held null.
		if (this.clientName == null) {
			ostr.writeUTF("");
		} else {
			ostr.writeUTF(this.clientName);
		}

		ostr.writeShort(this.clientAddress);

		// The display name gets the same null handling as the client name.
		if (this.displayName == null) {
			ostr.writeUTF("");
		} else {
			ostr.writeUTF(this.displayName);
		}

		ostr.writeShort(this.clientGroup);
		ostr.writeBoolean(this.online);
		// The fixed fields add 2 + 2 + 1 + 8 = 13 bytes to the two strings. For example, name "ab"
		// and an empty display name give 4 + 2 + 2 + 2 + 1 + 8 = 19 bytes.
		ostr.writeLong(this.time);
		return bostr.toByteArray();
	}

	@Override
	public String toString() {
		return "MRFClient: " + this.clientName + ", address: " + this.clientAddress + ", displayName: " + this.displayName + ", group: " + this.clientGroup + ", online: " + this.online + ", time: " + this.time;
	}
}
