package com.dormelio.mediastream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * This class is a base class for handling reading and writing the different
 * packet types that are stored in a media recording.
 */
public abstract class MRFPacket
{
	/** Debugging flag for the reading and writing of packets. */
	public final static boolean PACKET_DEBUG = false;

	/** Unknown packet type. */
	public final static byte MRF_UNKNOWN = 0;

	/** Recording media recording header packet type. */
	public final static byte MRF_HEADER = 1;

	/** Packet type for broadcast module. */
	public final static byte MRF_MODULE = 2;

	/** Packet type for feeder broadcast. */
	public final static byte MRF_FEED = 3;

	/** Packet type for audio control. */
	public final static byte MRF_AUDIO_CONTROL = 4;

	/** Packet type for audio compressed data. */
	public final static byte MRF_AUDIO_DATA = 5;

	/** Packet type for image compressed data. */
	public final static byte MRF_IMAGE_DATA = 6;

	/** Packet type for text data. */
	public final static byte MRF_TEXT_DATA = 7;

	/** Packet type for show control. */
	public final static byte MRF_SHOW = 8;

	/** Packet type for client data. */
	public final static byte MRF_CLIENT = 9;

	/** Packet type for image feeder control. */
	public final static byte MRF_IMAGE_CONTROL = 10;

	/** Packet type for group data. */
	public final static byte MRF_GROUP = 11;

	/** Packet type for duplicate tiles data. */
	public final static byte MRF_DUPLICATE_TILES = 12;

	/** Packet type for session name. */
	public final static byte MRF_SESSION_NAME = 13;

	/** Packet type for the index mark data. */
	public final static byte MRF_INDEX_MARK = 14;

	/** Packet type for starting/stopping recording. */
	public final static byte MRF_RECORDING_CONTROL = 15;

	/** Packet type for conditioned feeds data. */
	public final static byte MRF_CONDITION_FEED = 16;

	/**
	 * String names of the various packet types, for use in debugging printouts.
	 */
	public final static String[] MRF_PACKET_TYPES =
	{
		"MRF_UNKNOWN", "MRF_HEADER", "MRF_MODULE", "MRF_FEED", "MRF_AUDIO_CONTROL", "MRF_AUDIO_DATA",
		"MRF_IMAGE_DATA", "MRF_TEXT_DATA", "MRF_SHOW", "MRF_CLIENT", "MRF_IMAGE_CONTROL",
		"MRF_GROUP", "MRF_DUPLICATE_TILES", "MRF_SESSION_NAME", "MRF_INDEX_MARK", "MRF_RECORDING_CONTROL",
		"MRF_CONDITION_FEED"
	};

	/** Major version number of MRF the we support. */
	public final static int MRF_VERSION_MAJOR = 1;

	/** Minor version number of MRF the we support. */
	public final static int MRF_VERSION_MINOR = 1;

	/**
	 * Only readPacket sets this, to the payload length. Packets built in memory report 0.
	 */
	private int packetSize = 0;
	private byte packetType;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFPacket object.
	 *
	 * @param packetType the type discriminator for this packet
	 */
	MRFPacket(byte packetType)
	{
		// writePacket writes getPacketType(), so a subclass that overrides that method changes the
		// type byte stored on disk.
		this.packetType = packetType;
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the size of this packet's data as read from a recording.
	 *
	 * @return the packet size
	 */
	public int getPacketSize()
	{
		return packetSize;
	}

	/**
	 * This gets the value of the discriminator for this packet type.
	 *
	 * @return the packet type
	 */
	public byte getPacketType()
	{
		return packetType;
	}

	/**
	 * This converts the packet to a byte array to store in a recording.
	 *
	 * @return the byte array representation of this packet
	 *
	 * @exception IOException if there is an error converting this packet
	 */
	abstract public byte[] toByteArray()
		throws IOException;

	/**
	 * This reads the next packet from an recording input stream.  The returned
	 * packet is a subclass of an MRFPacket.
	 *
	 * @param recording the input recording stream to read from
	 *
	 * @return the packet or null if the end of the recording has been reached
	 *
	 * @exception IOException if there is an error reading from the input stream
	 */
	public static MRFPacket readPacket(MRFile recording)
		throws IOException
	{
		short len = 0;
		byte type = 0;
		byte[] packetBytes = null;

		// Holding the lock keeps the length, type and payload of one packet together when other
		// threads use the same recording under the same lock.
		synchronized (recording)
		{
			try
			{
				DataInputStream istr = recording.getInputStream();

				// A recording with no input stream reads as if it had ended.
				if (istr == null)
				{
					return null;
				}

				// get length of packet and type of packet
				len = istr.readShort();
				// Frame header is a 2-byte payload length followed by a 1-byte type, with the
				// payload bytes after them.
				type = istr.readByte();

				// get array holding payload of packet
				packetBytes = new byte[len & 0xFFFF];

				// read packet payload
				int read = 0;
				int offset = 0;

				// read may return fewer bytes than requested, so reading repeats until the array
				// is full or the stream reports end of data.
				while ((read >= 0) && (offset < packetBytes.length))
				{
					read =
						istr.read(
							packetBytes, offset, packetBytes.length - offset);

					if (read > 0)
					{
						offset += read;
					}
				}
			}
			catch (EOFException ex)
			{
				// End of stream while reading the frame means the recording is finished, and null
				// signals that.
				return null;
			}
		}

		// set the payload into a subclass of MRFPacket
		MRFPacket result;

		switch (type)
		{
			case MRF_HEADER:
				result = new MRFHeader(packetBytes);

				break;

			case MRF_MODULE:
				result = new MRFModule(packetBytes);

				break;

			case MRF_FEED:
				result = new MRFFeed(packetBytes);

				break;

			case MRF_AUDIO_CONTROL:
				result = new MRFAudioControl(packetBytes);

				break;

			case MRF_AUDIO_DATA:
				result = new MRFAudioData(packetBytes);

				break;

			case MRF_IMAGE_DATA:
				result = new MRFImageData(packetBytes);

				break;

			case MRF_TEXT_DATA:
				result = new MRFTextData(packetBytes);

				break;

			case MRF_SHOW:
				result = new MRFShow(packetBytes);

				break;

			case MRF_CLIENT:
				result = new MRFClient(packetBytes);

				break;

			case MRF_IMAGE_CONTROL:
				result = new MRFImageControl(packetBytes);

				break;

			case MRF_GROUP:
				result = new MRFGroup(packetBytes);

				break;

			case MRF_DUPLICATE_TILES:
				result = new MRFDuplicateTiles(packetBytes);

				break;

			case MRF_SESSION_NAME:
				result = new MRFSessionName(packetBytes);

				break;

			case MRF_RECORDING_CONTROL:
				result = new MRFRecordingControl(packetBytes);

				break;

			// Types without a case here, including MRF_INDEX_MARK and MRF_CONDITION_FEED, are kept
			// as MRFUnknown with the raw type and payload, so they can be written back unchanged.
			default:
				result = new MRFUnknown(type, packetBytes);
		}

		// Set after construction because the subclass constructors only receive the payload.
		result.packetSize = packetBytes.length;

		return result;
	}

	/**
	 * This returns information about this class for use in debugging printouts.
	 *
	 * @return information about this class
	 */
	abstract public String toString();

	static void writePacket(MRFPacket packet, MRFile recording)
		throws IOException
	{
		// Serialize before taking the lock, so the lock is held only for the write itself.
		byte[] bytes = packet.toByteArray();

		if (bytes.length > 0xFFFF)
		{
			throw new IOException(
				"Packet payload too large for 2-byte length: " + bytes.length);
		}

		synchronized (recording)
		{
			DataOutputStream ostr = recording.getOutputStream();

			// With no output stream, the packet is dropped without an error.
			if (ostr != null)
			{
				// Frame header must match readPacket: 2-byte length, then 1-byte type, then the
				// payload.
				ostr.writeShort(bytes.length);
				ostr.writeByte(packet.getPacketType());
				ostr.write(bytes);
			}
		}
	}

	void writePacket(MRFile recording)
		throws IOException
	{
		MRFPacket.writePacket(this, recording);
	}
}
