package com.dormelio.mediastream;

import java.io.IOException;

/**
 * This contains an unknown MRFPacket type.
 */
public class MRFUnknown
    extends MRFPacket
{
	private byte[] payload;
	/**
	 * Shadows the type held by MRFPacket, which here is always MRF_UNKNOWN. getPacketType returns
	 * this one, so writePacket writes the original type byte back.
	 */
	private byte packetType;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFUnknown object.
	 *
	 * @param type       the type of packet discovered
	 * @param packetData the packet payload
	 *
	 * @throws IOException if the data can't be decoded
	 */
	public MRFUnknown(byte type, byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_UNKNOWN); //unknown type indicator

		this.payload = packetData;
		this.packetType = type;
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the type discriminator for this unknown packet
	 *
	 * @return the packet type
	 */
	public byte getPacketType()
	{
		return packetType;
	}

	/**
	 * This gets the packet payload for this unknown packet
	 *
	 * @return the packet payload
	 */
	public byte[] getPayload()
	{
		return payload;
	}

	/**
	 * This sets the type discriminator for this packet.
	 *
	 * @param packetType the packet type
	 */
	public void setPacketType(byte packetType)
	{
		this.packetType = packetType;
	}

	/**
	 * This sets the packet payload for this packet.
	 *
	 * @param payload the packet payload
	 */
	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	public byte[] toByteArray()
	{
		// Returns the stored array itself, so reading and then writing the packet reproduces the
		// payload unchanged.
		return payload;
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("MRFUnknown: type: " + packetType);

		if ((packetType >= 0) && (packetType < MRFPacket.MRF_PACKET_TYPES.length))
		{
			buf.append(
				" (" + MRFPacket.MRF_PACKET_TYPES[packetType] + ")");
		}

		buf.append("\n");

		for (int index = 0; index < payload.length; index += 16)
		{
			// Each dump line starts with its offset in hex, padded to 4 digits; offset 32 becomes
			// 0020.
			String digits = Integer.toHexString(index);

			for (int i = 4; i > digits.length(); --i)
			{
				buf.append("0");
			}

			buf.append(digits);

			for (int i = 0;
				 (i < 16) && ((i + index) < payload.length); ++i)
			{
				// Mask to 0-255 so that a negative byte such as -1 prints as ff rather than
				// ffffffff.
				digits = Integer.toHexString(payload[i + index] & 0x000000FF);

				buf.append(" ");

				if (digits.length() == 1)
				{
					buf.append("0");
				}

				buf.append(digits);

				// An extra gap after the eighth byte splits each line of 16 bytes into two groups.
				if (i == 7)
				{
					buf.append("  ");
				}
			}

			buf.append("\n");
		}

		return buf.toString();
	}
}
