package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This stores the show or hide of a feeder on the screen.
 */
public class MRFShow
    extends MRFPacket
    implements FeedPacket, TimedPacket
{
	/**
	 * Payload is 11 bytes: feedIdx (2), visible (1), time (8). The decoding constructor and
	 * toByteArray must keep this order.
	 */
	private short feedIdx;
	private boolean visible;
	private long time;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFShow object.
	 *
	 * @param feedIdx the index of the feeder to show or hide
	 * @param visible when true, will show the feeder; when false, will hide it
	 * @param time    the time of this data since the start of the recording
	 */
	public MRFShow(short feedIdx, boolean visible, long time)
	{
		super(MRFPacket.MRF_SHOW);
		this.feedIdx = feedIdx;
		this.visible = visible;
		this.time = time;
	}

	/**
	 * Creates a new MRFShow object.
	 *
	 * @param packetData the packet data
	 *
	 * @throws IOException if the data can't be decoded
	 */
	public MRFShow(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_SHOW);

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		feedIdx = istr.readShort();
		// Any nonzero byte decodes as visible.
		visible = istr.readBoolean();
		time = istr.readLong();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This gets the index of the feeder to be affected by this entry.
	 *
	 * @return the index of the feeder
	 */
	public short getFeedIdx()
	{
		return feedIdx;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#getTime()
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * This returns true if this packet will show this feeder on the screen;
	 * false for hiding.
	 *
	 * @return true if this feeder is to be show
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * This sets the index of the feeder that this record will affect.
	 *
	 * @param feedIdx the index of the feeder
	 */
	public void setFeedIdx(short feedIdx)
	{
		this.feedIdx = feedIdx;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#setTime(long)
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * This sets the visibility of the feeder for this record.  A true value
	 * indicates that this feeder is to be shown.  A false value will hide this
	 * feeder.
	 *
	 * @param visible true for showing the feeder, false for hiding
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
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
		ostr.writeBoolean(visible);
		ostr.writeLong(time);

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		return "MRFShow: " + feedIdx + ", visible: " + visible + ", time: "
		+ time;
	}
}
