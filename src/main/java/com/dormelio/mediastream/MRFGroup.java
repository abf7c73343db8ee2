/*
 * Records a group being created, deleted or renamed at a given time and converts it to and from a
 * big-endian form. The type byte comes first because it decides the layout: only RENAME carries
 * the previous name and id after the time. Both the decoding constructor and toByteArray branch on
 * that byte, and a non-rename packet decodes its previous fields as null and 0.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFGroup defines a group change.
 * 
 * Type: x byte 1 Group Name: x utf n Group Id: x short 2 Time: x long 8 PrevGroup Name: x utf n
 * PrevGroup Id: x short 2 (the previous group fields are present only for RENAME)
 */
public class MRFGroup extends MRFPacket implements TimedPacket {

	/**
	 * These are values of the leading type byte. Any other byte is kept as it is and encoded with
	 * the same layout as CREATE and DELETE.
	 */
	public static final byte CREATE = 1;
	public static final byte DELETE = 2;
	public static final byte RENAME = 3;
	private short groupId;
	private String groupName;
	private short prevGroupId;
	private String prevGroupName;
	private byte type;
	private long time;

	public MRFGroup(String groupName, short groupId, String prevGroupName, short prevGroupId, byte type, long time) {
		super(MRFPacket.MRF_GROUP);
		this.groupName = groupName;
		this.groupId = groupId;
		this.prevGroupName = prevGroupName;
		this.prevGroupId = prevGroupId;
		this.type = type;
		this.time = time;
	}

	public MRFGroup(byte[] packetData) throws IOException {
		super(MRFPacket.MRF_GROUP);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		// The type must be read first because the tail of the packet depends on it.
		this.type = istr.readByte();
		this.groupName = istr.readUTF();
		this.groupId = istr.readShort();
		this.time = istr.readLong();

		if (this.type == MRFGroup.RENAME) {
			this.prevGroupName = istr.readUTF();
			this.prevGroupId = istr.readShort();
		} else {
			// The previous fields are set explicitly to match what toByteArray leaves out for
			// non-rename types.
			this.prevGroupName = null;
			this.prevGroupId = 0;
		}
	}

	public short getGroupId() {
		return this.groupId;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public short getPrevGroupId() {
		return this.prevGroupId;
	}

	public String getPrevGroupName() {
		return this.prevGroupName;
	}

	public long getTime() {
		return this.time;
	}

	public byte getType() {
		return this.type;
	}

	public void setGroupId(short groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setPrevGroupId(short prevGroupId) {
		this.prevGroupId = prevGroupId;
	}

	public void setPrevGroupName(String prevGroupName) {
		this.prevGroupName = prevGroupName;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);
		ostr.writeByte(this.type);

		// writeUTF rejects null, so a null name is sent as an empty string and decodes as "".
		if (this.groupName == null) {
			ostr.writeUTF("");
		} else {
			ostr.writeUTF(this.groupName);
		}

		ostr.writeShort(this.groupId);
		ostr.writeLong(this.time);

		// Previous fields are written only for RENAME, so values set on a CREATE packet are not
		// sent. A rename from "a" (id 1) to "b" (id 2) encodes as 1 + 3 + 2 + 8 + 3 + 2 = 19
		// bytes.
		if (this.type == MRFGroup.RENAME) {
			if (this.prevGroupName == null) {
				ostr.writeUTF("");
			} else {
				ostr.writeUTF(this.prevGroupName);
			}
			ostr.writeShort(this.prevGroupId);
		}
		return bostr.toByteArray();
	}

	@Override
	public String toString() {
		return "MRFGroup: " + this.groupName + ", id: " + this.groupId + ", prevName: " + this.prevGroupName + ", prevId: " + this.prevGroupId + ", type: " + this.type + ", time: " + this.time;
	}
}
