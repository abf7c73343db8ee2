package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This contains the a marker in the recording to represent the start or stop of
 * that recording.
 */
public class MRFRecordingControl
    extends MRFPacket
    implements TimedPacket
{
	/**
	 * Payload is 9 bytes: the flag as one byte, then time as 8 bytes.
	 */
	private boolean record;
	private long time;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new MRFRecordingControl object.
	 *
	 * @param record when true, will start recording; when false, will stop it
	 * @param time   the time of this data since the start of the recording
	 */
	public MRFRecordingControl(boolean record, long time)
	{
		super(MRFPacket.MRF_RECORDING_CONTROL);
		this.record = record;
		this.time = time;
	}

	/**
	 * Creates a recording control packet from a packet byte array
	 *
	 * @param packetData the packet byte array
	 *
	 * @throws IOException if too short or can't decode the parts
	 */
	public MRFRecordingControl(byte[] packetData)
		throws IOException
	{
		super(MRFPacket.MRF_RECORDING_CONTROL);

		ByteArrayInputStream bistr =
			new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);

		// readBoolean treats any nonzero byte as true. Field order must match toByteArray.
		record = istr.readBoolean();
		time = istr.readLong();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * This returns true if this packet will start the media recording; false
	 * marks the end of recording.
	 *
	 * @return true if recording begins at this point
	 */
	public boolean isRecording()
	{
		return record;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#getTime()
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * @see com.dormelio.mediastream.TimedPacket#setTime(long)
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * This sets the start/stop marker for this recording packet.   A true value
	 * indicates that recording is to begin at this point.  A false value is a
	 * marker to end the recording at this point.
	 *
	 * @param record the new value of the marker
	 */
	public void setRecording(boolean record)
	{
		this.record = record;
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

		// Keep this order in step with the decoding constructor: flag first, then time.
		ostr.writeBoolean(record);
		ostr.writeLong(time);

		return bostr.toByteArray();
	}

	/**
	 * @see com.dormelio.mediastream.MRFPacket#toString()
	 */
	public String toString()
	{
		return "MRFRecordingControl: " + " recording: " + record + ", time: "
		+ time;
	}
}
