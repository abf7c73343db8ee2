/*
 * Records, for one feed at one time, a master tile index and the tile indices that duplicate it,
 * and converts them to and from a big-endian form. The encoded count includes the master, which is
 * written first with the duplicates after it. In memory the master is kept apart from the
 * duplicate array, which is one shorter than the count. toString lays the duplicates out as a hex
 * grid.
 */
package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFDuplicateTiles defines a set of duplicate tiles: a master tile followed by its duplicates.
 * 
 * Feed Index: x short 2 Time: x long 8 Tile Count: x short 2 Tile Indicies: x short n
 */
public class MRFDuplicateTiles extends MRFPacket implements TimedPacket {
	private short feedIndex;
	private short masterTile;
	private short[] indicies = null;
	private long time;

	public MRFDuplicateTiles(short feedIndex, short[] indicies, long time) {
		super(MRFPacket.MRF_DUPLICATE_TILES);
		this.feedIndex = feedIndex;
		// The first element becomes the master and the rest are copied, so the array needs at
		// least one element; {5, 9, 12} gives master 5 and duplicates {9, 12}.
		this.masterTile = indicies[0];
		this.indicies = new short[indicies.length - 1];
		this.time = time;
		System.arraycopy(indicies, 1, this.indicies, 0, indicies.length - 1);
	}

	public MRFDuplicateTiles(byte[] packetData) throws IOException {
		super(MRFPacket.MRF_DUPLICATE_TILES);
		ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
		DataInputStream istr = new DataInputStream(bistr);
		this.feedIndex = istr.readShort();
		this.time = istr.readLong();
		short tileCount = istr.readShort();

		// A count of zero or below reads no tiles and leaves the master at 0 and the duplicate
		// array null. A count of 3 reads the master and then two duplicates.
		if (tileCount > 0) {
			this.masterTile = istr.readShort();
			this.indicies = new short[tileCount - 1];

			for (int i = 1; i < tileCount; i++) {
				this.indicies[i - 1] = istr.readShort();
			}
		}
	}

	public short getFeedIdx() {
		return this.feedIndex;
	}

	public short[] getDuplicateTiles() {
		return this.indicies;
	}

	public short getMasterTile() {
		return this.masterTile;
	}

	public long getTime() {
		return this.time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/*
	 * @see com.dormelio.mediastream.MRFPacket#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(bostr);
		ostr.writeShort(this.feedIndex);
		ostr.writeLong(this.time);
		// The count written is the number of duplicates plus one for the master, which is what the
		// decoding constructor expects.
		ostr.writeShort(this.indicies.length + 1);
		ostr.writeShort(this.masterTile);

		for (int i = 0; i < this.indicies.length; i++) {
			ostr.writeShort(this.indicies[i]);
		}
		return bostr.toByteArray();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		if ((this.indicies != null) && (this.indicies.length > 0)) {
			// Masking to 16 bits prints a negative short as four hex digits, so -1 prints as ffff
			// rather than ffffffff.
			buf.append("MRFDuplicateTiles: (" + this.indicies.length + ") Master: " + Integer.toHexString(0x0000FFFF & this.masterTile) + "\n");

			// Each line holds up to 16 tile indicies, with an extra gap after the eighth.
			for (int i = 0, index = 0; index < this.indicies.length;) {
				buf.append(" ");

				for (i = 0; (i < 16) && (index < this.indicies.length); index++, i++) {
					String digits = Integer.toHexString(0x0000FFFF & this.indicies[index]);
					buf.append(" ");

					// Pads each value with spaces to four characters, so 1a becomes "  1a".
					for (int j = 4; j > digits.length(); j--) {
						buf.append(" ");
					}
					buf.append(digits);

					if (i == 7) {
						buf.append("  ");
					}
				}
				buf.append("\n");
			}
		} else {
			buf.append("MRFDuplicateTiles: - NO TILES -\n");
		}
		return buf.toString();
	}
}
