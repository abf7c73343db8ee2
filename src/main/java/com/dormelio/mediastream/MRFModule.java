package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This stores the module name that is associated with the following feeders.
 * Each one of these modules is assigned an index by order of introduction in
 * the recording stream.  This index is used to identify this module for the
 * MRFFeed packets.  The index value may roll over and repeat as needed.
 */
public class MRFModule
    extends MRFPacket
{
	private String moduleName;
	private short moduleIdx;

	/**
	 * Shared by every MRFModule in the process. Being a short, it wraps: after index 32767, the
	 * next module gets -32768.
	 */
	private static short MODULE_SEQUENCE = 0;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFModule object.
	 *
	 * @param moduleName the module name
	 */
	public MRFModule(String moduleName)
	{
		super(MRFPacket.MRF_MODULE);
		this.moduleName = moduleName;
		// This is a post-increment, so the first module after reset() gets 0 and the next gets 1.
		this.moduleIdx = MODULE_SEQUENCE++;
	}

	/**
	 * Decodes a module info packet from a packet byte array
	 *
	 * @param packetData the header packet byte array
	 *
	 * @throws IOException if too short or can't decode the parts
	 */
	public MRFModule(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_MODULE);

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		// A decoded module keeps the index stored in the recording and leaves MODULE_SEQUENCE
		// untouched.
		moduleIdx = istr.readShort();
		moduleName = istr.readUTF();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the index value assigned to this module
	 *
	 * @return the index
	 */
	public short getModuleIdx()
	{
		return moduleIdx;
	}

	/**
	 * This gets the name of the module
	 *
	 * @return the name
	 */
	public String getModuleName()
	{
		return moduleName;
	}

	/**
	 * This resets the sequence of module indexes so that the next module
	 * created gets index zero.
	 */
	public static void reset()
	{
		// This affects every later module created anywhere in the process, not just those of one
		// recording.
		MODULE_SEQUENCE = 0;
	}

	/**
	 * This sets the index value for this module name
	 *
	 * @param moduleIdx the index
	 */
	public void setModuleIdx(short moduleIdx)
	{
		this.moduleIdx = moduleIdx;
	}

	/**
	 * This sets the name of the module
	 *
	 * @param moduleName the name
	 */
	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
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

		// Layout is a 2-byte index followed by the UTF name, and it must match the decoding
		// constructor.
		ostr.writeShort(moduleIdx);
		ostr.writeUTF(moduleName);

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		return "MRFModule: " + moduleName + ", idx: " + moduleIdx;
	}
}
