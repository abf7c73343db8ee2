package com.dormelio.mediastream;

/**
 * A media recording packet that belongs to one feed of a module.
 */
public interface FeedPacket
{
	/**
	 * @return the index of the feed this packet belongs to
	 */
	short getFeedIdx();

	/**
	 * @param feedIdx the index of the feed this packet belongs to
	 */
	void setFeedIdx(short feedIdx);
}
