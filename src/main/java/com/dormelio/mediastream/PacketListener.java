package com.dormelio.mediastream;

/**
 * Told of each packet read from a media recording.
 *
 * @see MRFile#addPacketListener(PacketListener)
 */
public interface PacketListener
{
	/**
	 * @param packet the packet just read
	 */
	void onMRFPacket(MRFPacket packet);
}
