package com.dormelio.mediastream;

/**
 * A media recording packet that carries the time at which it was recorded.
 */
public interface TimedPacket
{
	/**
	 * @return the time of this packet
	 */
	long getTime();

	/**
	 * @param time the time of this packet
	 */
	void setTime(long time);
}
