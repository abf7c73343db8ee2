package com.dormelio.mediastream;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This wraps an encoded tile image.  It contains the index of the feeder that
 * provided the tile image and the feeder data compressed in a TileImageEncoder
 * format.
 */
public class MRFImageData
    extends MRFPacket
    implements FeedPacket, TimedPacket
{
	/**
	 * Wire layout used by both directions: feedIdx (2 bytes), time (8), tileNumber (2), then the
	 * image bytes up to the end of the payload. The decoding constructor and toByteArray must keep
	 * this order.
	 */
	private short feedIdx;
	private short tileNumber;
	private byte[] compressedImageData;
	private long time;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFImageData object.
	 *
	 * @param feedIdx            the index of the feeder that provided this
	 *                           tile image
	 * @param tileNumber         the tile number of the tile
	 * @param compressedImageData the TileImageEncoder compressed feeder data
	 * @param time               the time of this data since the start of the
	 *                           recording
	 */
	public MRFImageData(
		short feedIdx, short tileNumber, byte[] compressedImageData, long time)
	{
		super(MRFPacket.MRF_IMAGE_DATA);
		this.feedIdx = feedIdx;
		// The array is stored as given, not copied, so the caller must not reuse it afterwards.
		this.compressedImageData = compressedImageData;
		this.tileNumber = tileNumber;
		this.time = time;
	}

	/**
	 * Decodes a image data record from a packet byte array
	 *
	 * @param packetData the packet byte array
	 *
	 * @throws IOException if too short or can't decode the parts
	 */
	public MRFImageData(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_IMAGE_DATA);

		int offset = 0;
		int read = 0;

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		feedIdx = istr.readShort();
		time = istr.readLong();
		tileNumber = istr.readShort();

		// Everything after the 12 header bytes is image data. For a 112-byte payload this
		// allocates 100 bytes. On a byte array stream, available() is exactly the unread count.
		compressedImageData = new byte[istr.available()];

		// A single read may return fewer bytes than requested, so reading repeats until the stream
		// reports end of data.
		do
		{
			read = istr.read(compressedImageData, offset, compressedImageData.length - offset);
			offset += read;
		}
		while (read >= 0);
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the feeder data compressed in a TileImageEncoder format.
	 *
	 * @return the compressed image data
	 */
	public byte[] getCompressedImageData()
	{
		// Returns the stored array itself, so changes to it show up in toByteArray.
		return compressedImageData;
	}

	/**
	 * This gets the index of the feeder that provided this
	 * tile image.
	 *
	 * @return the index of the tile image
	 */
	public short getFeedIdx()
	{
		return feedIdx;
	}

	/**
	 * This gets the feeder data compressed in a TileImageEncoder format as an
	 * uncompressed image.
	 *
	 * @return the image
	 */
	public Image getTileImage()
	{
		return ImageUtilities.getImageForTile(compressedImageData);
	}

	/**
	 * This gets the tile number of the feeder data.
	 *
	 * @return the tile number
	 */
	public short getTileNumber()
	{
		return tileNumber;
	}

	/**
	 * This sets the feeder data compressed in a TileImageEncoder format.
	 *
	 * @param compressedImageData the TileImageEncoder compressed feeder data
	 */
	public void setCompressedImageData(byte[] compressedImageData)
	{
		this.compressedImageData = compressedImageData;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#getTime()
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * This sets the index of the feeder that provided this tile image
	 *
	 * @param feedIdx the index of the tile image
	 */
	public void setFeedIdx(short feedIdx)
	{
		this.feedIdx = feedIdx;
	}

	/**
	 * This sets the tile number of this tile image
	 *
	 * @param tileNumber the tile number
	 */
	public void setTileNumber(short tileNumber)
	{
		this.tileNumber = tileNumber;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#setTime(long)
	 */
	public void setTime(long time)
	{
		this.time = time;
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

		ostr.writeShort(feedIdx);
		ostr.writeLong(time);
		ostr.writeShort(tileNumber);

		// No length prefix is written. The decoder takes the image bytes to run to the end of the
		// packet, so nothing may be appended after them.
		ostr.write(compressedImageData);

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("MRFImageData: " + feedIdx + ", tileNumber: "
			+ tileNumber + ", time: " + time);

		return buf.toString();
	}
}
