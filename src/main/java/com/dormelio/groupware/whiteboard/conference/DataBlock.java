package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;

import java.io.DataOutputStream;

/**
 * DataBlock
 *
 * Container class to hold ack bit and incrementing block number plus data
 * fragments
 */
public class DataBlock {
	/**
	 * Block numbers run from 0 to 4095 and then wrap to 0. They stay within 12 bits, so they never
	 * touch the NEEDS_ACK bit that shares the same header short.
	 */
	static final int		BLOCK_MODULUS	= 4095;
	static final int		BLOCK_SIZE		= 400;

	/**
	 * This bit is OR'ed into the block number only on the wire, and the receiver masks it off
	 * before acknowledging.
	 */
	public static final short	NEEDS_ACK		= (short)0x8000;
	public static final byte	FLAG_INCOMPLETE	= (byte)0xFF;
	public static final byte	FLAG_QUENCH		= (byte)0xFE;

	/** If true, the block is marked as needing acknowledgment */
	boolean						needsAck		= false;
	/** Initialized block number */
	short						blockNumber		= 0;
	// Index indicating point of fullness
	/** maximum index of occupied data */
	int							maxIndex		= 0;
	/** storage buffer */
	private byte[]					buffer			= null;
	/** Contextual reference */
	WhiteboardContext			context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Whiteboard context
	 */
	public DataBlock(WhiteboardContext context)
	{
	    this.context = context;
	}
	
	/**
	 * A view of the block that starts at entryBase. Indexed reads and writes are relative to
	 * entryBase, appending writes go to the end of the whole block, and getSpace reports the whole
	 * block's remaining room.
	 */
	public class DataBlockEntry {
	    DataBlock block;
	    int entryBase;
	    
	    public DataBlockEntry(int entryBase, DataBlock block)
	    {
	        this.block = block;
	        this.entryBase = entryBase;
	    }
	    
	    public void addByte(byte data) {
	        block.addByte(data);
	    }
	    
	    public byte getByte(int index)
	    {
	        return block.getByte(index + entryBase);
	    }
	    
	    public void putByte(byte data, int index)
	    {
	        block.putByte(data, index + entryBase);
	    }
	    
	    public void putByte(byte data)
	    {
	        block.putByte(data);
	    }
	    
	    public int putBytes(byte[] buffer, int base)
	    {
	        return block.putBytes(buffer, base);
	    }
	    
	    public void putShort(short value, int index)
	    {
	        block.putShort(value, index + entryBase);
	    }
	    
	    public int putShort(short value)
	    {
	        // Returns the offset inside this entry. With entryBase 10 and the block's end at 14,
	        // the short lands at block index 14 and 4 is returned.
	        return block.putShort(value) - entryBase;
	    }
	    
	    public void putInt(int value, int index)
	    {
	        block.putInt(value, index + entryBase);
	    }
	    
	    public int putInt(int value)
	    {
	        return block.putInt(value) - entryBase;
	    }
	    
	    public void putLong(long value, int index)
	    {
	        block.putLong(value, index + entryBase);
	    }
	    
	    public int putLong(long value)
	    {
	        return block.putLong(value) - entryBase;
	    }
	    
	    public int getSize()
	    {
	        // The room from entryBase to the end of the block, e.g. 400 - 10 = 390, whatever has
	        // already been written.
	        return block.getSize() - entryBase;
	    }
	    
	    public int getSpace()
	    {
	        return block.getSpace();
	    }
	}
	
	/**
	 * Empty contents to prepare for new usage
	 */
	public void clear() {
		// The buffer is dropped rather than zeroed, and the next indexed write reallocates it
		// through validateIndex. blockNumber is kept, so numbering continues across reuse.
		maxIndex = 0;
		buffer = null;
		needsAck = false;
	}

	/**
	 * Add byte to data block
	 * 
	 * @param data
	 *            byte to add
	 */
	public void addByte(byte data)
	{
        validateIndex("DataBlock.addByte", maxIndex);
	    putByte(data, maxIndex++);
	}

	public byte getByte(int index)
	{
	    validateIndex("DataBlock.getByte", index);
        if (index >= maxIndex)
        {
            maxIndex = index + 1;
        }
	    return buffer[index];
	}
	
	public void putByte(byte data, int index)
	{
	    validateIndex("DataBlock.putByte", index);
	    if (index >= maxIndex)
	    {
	        maxIndex = index + 1;
	    }
	    buffer[index] = data;
	}
	
	/**
	 * Returns the new end, one past the written byte (5 becomes 6), unlike
	 * putShort/putInt/putLong, which return the start offset.
	 */
	public int putByte(byte data)
	{
	    putByte(data, maxIndex);
	    return maxIndex;
	}
	
	/**
	 * Add byte array to data block
	 * 
	 * @param buffer
	 *            byte array holding data
	 * @param base
	 *            array position data starts at
	 * @return Number of bytes added
	 */
	public int putBytes(byte[] buffer, int base)
	{
        // Copies only what fits and reports the count, so callers loop with an advanced base: with
        // 30 bytes free and 100 offered, 30 are copied. The buffer is allocated here if needed
        // after construction or clear().
        validateIndex("DataBlock.putBytes", 0);
        int length = Math.min(getSpace(), buffer.length - base);
        int last = base + length;
        System.arraycopy(buffer, base, this.buffer, maxIndex, length);
        maxIndex += length;
	    return length;
	}
	
	/**
	 * Add short to this block
	 * 
	 * @param value
	 *            Short value to add
	 * @param index
	 *            index of base of short
	 */
	public void putShort(short value, int index)
	{
        // The last byte's index is checked before any write, so a value that doesn't fit throws
        // without writing part of itself. Bytes go high first, e.g. 0x1234 as 0x12, 0x34.
        validateIndex("DataBlock.putShort", index + 1);
        putByte((byte)((value >> 8) & 0xFF), index);
		putByte((byte)(value & 0xFF), index + 1);
	}

	public int putShort(short value)
	{
		int result = maxIndex;
		putShort(value, maxIndex);
		return result;
	}

    public void putInt(int value, int index)
    {
        // The same rule applies for four bytes: at index 397 the check on 400 throws.
        validateIndex("DataBlock.putInt", index + 3);
        putByte((byte)((value >> 24) & 0xFF), index);
        putByte((byte)((value >> 16) & 0xFF), index + 1);
        putByte((byte)((value >> 8) & 0xFF), index + 2);
        putByte((byte)(value & 0xFF), index + 3);
    }

    public int putInt(int value)
    {
        int result = maxIndex;
        putInt(value, maxIndex);
        return result;
    }

    public void putLong(long value, int index)
    {
        validateIndex("DataBlock.putLong", index + 7);
        putByte((byte)((value >> 56 ) & 0xFF), index);
        putByte((byte)((value >> 48 ) & 0xFF), index + 1);
        putByte((byte)((value >> 40 ) & 0xFF), index + 2);
        putByte((byte)((value >> 32 ) & 0xFF), index + 3);
        putByte((byte)((value >> 24 ) & 0xFF), index + 4);
        putByte((byte)((value >> 16 ) & 0xFF), index + 5);
        putByte((byte)((value >> 8 ) & 0xFF), index + 6);
        putByte((byte)(value & 0xFF), index + 7);
    }

    public int putLong(long value)
    {
        int result = maxIndex;
        putLong(value, maxIndex);
        return result;
    }
    
	/**
	 * Return size of fully occupied block encoded
	 * 
	 * @return Block size
	 */
	private int getSize() {
		return BLOCK_SIZE;
	}

	/**
	 * Return the remaining space in this data block
	 * 
	 * @return Remaining size
	 */
	private int getSpace() {
		return getSize() - maxIndex;
	}
 
	/**
	 * Valid indexes are 0 to BLOCK_SIZE - 1. This also allocates the buffer on first use after
	 * construction or clear(), resetting maxIndex to 0.
	 */
	private void validateIndex(String originator, int index)
	{
        if (index >= BLOCK_SIZE || index < 0) {
            throw new RuntimeException(originator
                    + " index < 0 or >= "
                    + BLOCK_SIZE);
        }
        if (buffer == null) {
            buffer = new byte[BLOCK_SIZE];
            maxIndex = 0;
        }
	}
	
	/**
	 * Returns a DataBlockEntry, or block section, starting at the current
	 * end of data.
	 * 
	 * @return DataBlockEntry 
	 */
	public DataBlockEntry getDataBlockEntry()
	{
	    // The entry starts at the current end, so its offsets begin at 0 for whatever is appended
	    // next.
	    return new DataBlockEntry(maxIndex, this);
	}
	
	/**
	 * Returns true if the data block has no more than expectedSize bytes
	 * of space left.
	 * 
	 * @param expectedSize 
	 * @return boolean
	 */
	public boolean isFull(int expectedSize)
	{
	    // The test is less-than-or-equal: with maxIndex 380, 20 bytes remain and isFull(20) is
	    // true.
	    return getSpace() <= expectedSize;
	}
	
	/**
	 * Flag on whether or not any data has been added
	 * 
	 * @return True if no data added
	 */
	public boolean isEmpty() {
		return (maxIndex == 0);
	}

	/**
	 * Mark whether or not this block requires acknowledgment
	 * 
	 * @param ack
	 *            If true, block requires receipt acknowledgment
	 */
	public void setNeedsAck(boolean ack) {
		needsAck = ack;
	}

	/**
	 * Stream data into a stream
	 * 
	 * @param ostr
	 *            Stream to receive data
	 * @throws Exception
	 */
	public void objectToStream(DataOutputStream ostr) throws Exception {
		// The ack bit is set on a copy, so it never sticks in blockNumber.
		short blockNum = blockNumber;
		if (needsAck) {
			blockNum |= NEEDS_ACK;
		}
		ostr.writeShort(blockNum);
		ostr.write(buffer, 0, maxIndex);
		// Numbering advances only when the block is written out, giving 4094, 4095, 0.
		if (++blockNumber > BLOCK_MODULUS) {
			blockNumber = 0;
		}
	}

	/**
	 * Construct a string represetation of this object
	 * 
	 * @return String representation
	 */
	public String toString() {
		return "DataBlock: blockNumber: " + blockNumber + ", needs Ack: "
				+ needsAck + ", maxIndex: " + maxIndex + "\n"
				+ WhiteboardProtocol.arrayToString(buffer);
	}
}
