package com.dormelio.jinx;

import com.dormelio.util.PooledObject;
import com.dormelio.util.log.LogSupport;

/**
 * A pooled, reference-counted block of bytes that can be chained into a list.
 */
public class ByteBlock
    extends PooledObject
{
    /**
     * These are shorts, so start and length must stay below 32768.
     */
    short length = 0;
    short start = 0;
    /**
     * A new block starts with one reference, held by whoever obtained it.
     */
    short ref = 1;
    // Generation of the next block, or -1 if there is none
    long nextGeneration;
    Exception lastDispose = null;
    byte[] data;

    /**
     * Creates a new ByteBlock object.
     *
     * @param len size of the data array
     */
    ByteBlock(int len)
    {
        data = new byte[len];
    }

    /**
     * Gets the next block in the chain.
     *
     * @return the next block, or <code>null</code>
     */
    public ByteBlock getNext()
    {
        return (ByteBlock) poNext;
    }

    /**
     * Sets the next block in the chain and remembers its generation.
     *
     * @param blk the next block, or <code>null</code>
     */
    public void setNext(ByteBlock blk)
    {
        // Records the next block's generation at link time, so validate() can tell if that block
        // was recycled since.
        if (blk == null)
            this.nextGeneration = -1;
        else this.nextGeneration = blk.poGeneration;
        poNext = blk;
    }

    /**
     * Resets the block for reuse from the pool.
     */
    public void poInit()
    {
        // A reused block starts again with one reference and no data.
        ref = 1;
        length = 0;
        start = 0;
        nextGeneration = -1;
    }

    public void poCleanup()
    {
    }

    /**
     * Increments the reference count.
     */
    public void incRefCount()
    {
        ref++;
    }

    /**
     * Decrements the reference count, disposing of the block when it
     * reaches zero.
     */
    public void decRefCount()
    {
        ref--;

        // Disposal happens only at exactly zero. Further decrements go negative without disposing
        // again.
        if (ref == 0)
        {
            dispose();
        }
    }

    /**
     * Creates a pooled copy of this block.
     *
     * @return the copy
     */
    public ByteBlock copy()
    {
        ByteBlock copy = (ByteBlock) dup();

        copy.length = length;
        copy.start = start;
        // length is an end index, not a count. With start 4 and length 10, bytes 4 to 9 are copied
        // to the same positions.
        System.arraycopy(data, start, copy.data, copy.start, length - start);

        return copy;
    }

    public void dispose()
    {
        super.dispose();
    }

    /**
     * Checks that this block and the blocks chained after it are still
     * live, have the expected generation and non-decreasing ref-counts.
     *
     * @param gen expected generation of this block
     * @param idx index of this block in the chain
     * @param prevRefCount ref-count of the previous block
     */
    public void validate(long gen, int idx, int prevRefCount)
    {
        // A mismatch means the block was disposed, or re-issued from the pool after it was linked.
        if (poDisposed || (poGeneration != gen))
        {
            if (lastDispose != null) {
                LogSupport.exception(this, "validate", lastDispose, true,
                        "last disposed location");
            }
            throw new RuntimeException(
                "invalid block " + idx + " (" + System.identityHashCode(this)
                + ")[" +
                (poDisposed ? "disposed, " : "") +
                poGeneration +
                "], expected generation=" + gen);
        }
        // Ref-counts must not fall along the chain. For example, 2 followed by 1 fails.
        if (ref < prevRefCount)
        {
            throw new RuntimeException("Decreasing ref-count in ByteBlock " + idx
                + " ("+ System.identityHashCode(this)+ ")" 
                + "[" + ref + ", prev=" + prevRefCount + "]");
        }

        if (getNext() != null)
        {
            // Recursion depth equals the chain length.
            getNext().validate(nextGeneration, idx + 1, ref);
        }
    }
}
