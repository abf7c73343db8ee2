/*
 * Reference-counted, pooled byte buffers that link into a chain through the pool's next pointer.
 * Each block holds a valid byte range from start to length, returns to its pool when its last
 * reference is released, and can check its whole chain for recycled blocks.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

public class ByteBlock extends PooledObject
{
	byte[] data;      // block contents
	short length = 0;   // end of the valid bytes in the block
	short start = 0;    // beginning byte in array to consider as start
	short ref = 1;      // number of references to this block
	long tng;           // generation of referenced block
	Exception lastDispose = null;

	ByteBlock(int len)
	{
		data = new byte[len];
	}

	public ByteBlock getNext()
	{
		return (ByteBlock) poNext;
	}

	public void setNext(ByteBlock blk)
	{
		// Records the next block's pool generation at link time so validate can tell whether that
		// block was later recycled; -1 marks no link.
		tng = (blk == null) ? -1 : blk.poGeneration;
		poNext = blk;
	}

	public void poInit()
	{
		ref = 1;
		length = 0;
		start = 0;
		tng = -1;
	}

	public void incRefCount()
	{
		++ref;
	}

	public void decRefCount()
	{
		--ref;
		// Releasing the last reference returns the block to its pool.
		if (ref == 0)
			dispose();
	}

	public ByteBlock copy()
	{
		ObjectPool pool = poPool;
		ByteBlock copy = (ByteBlock) pool.alloc();
		copy.length = length;
		copy.start = start;
		// Copies only the valid range, at the same offsets: start 2, length 10 copies 8 bytes into
		// positions 2 to 9.
		System.arraycopy(data, start, copy.data,
			copy.start, length - start);
		return copy;
	}

	public void dispose()
	{
		if (DebugFlags.BYTELIST_CHECK.show())
		{
			// Keeps the stack trace of this disposal for validate to report.
			lastDispose = new Exception("last dispose");
		}
		super.dispose();
	}

	/**
	 * Recurses down the chain: each block must be live with the generation its predecessor
	 * recorded, and its ref count must not drop below its predecessor's.
	 */
	public void validate(long gen, int idx, int mrc)
	{
		if (this.poDisposed || (poGeneration != gen))
		{
			if (lastDispose != null)
			{
				Debug.exception(this, "validate", lastDispose, true, "last disposed location");
			}
			throw new RuntimeException("invalid block " + idx + " (" + System.identityHashCode(this) + ")[" +
				(this.poDisposed ? "disposed, " : "") + poGeneration + "], expected generation=" + gen);
		}
		else if (ref < mrc)
		{
			throw new RuntimeException("Decreasing ref-count in ByteBlock " +
				idx + " (" + System.identityHashCode(this) + ")[" + ref +
				", prev=" + mrc + "]");
		}
		if (this.getNext() != null)
		{
			this.getNext().validate(this.tng, idx + 1, this.ref);
		}
    }
}
