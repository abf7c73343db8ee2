package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

/**
 * A pool of header-sized or body-sized byte blocks.
 */
public class BytePool
{
    /**
     * Indexed by HEADER and BODY, so those constants must stay 0 and 1.
     */
    private static final int[] BLOCK_SIZE = { 16, 400 };
    public static final byte HEADER = 0;
    public static final byte BODY = 1;


    /**
     * Each block size has its own class with a no-argument constructor, so one pool serves one
     * size.
     */
    public static class HdrBlock
        extends ByteBlock
    {
        public HdrBlock()
        {
            super(BLOCK_SIZE[HEADER]);
        }
    }

    public static class BodyBlock
        extends ByteBlock
    {
        public BodyBlock()
        {
            super(BLOCK_SIZE[BODY]);
        }
    }

    private ObjectPool pool = null;

    /**
     * Creates a new BytePool object.
     *
     * @param type block type, {@link #HEADER} or {@link #BODY}
     */
    public BytePool(byte type)
    {
        // Any type other than HEADER or BODY is rejected.
        switch (type)
        {
            case HEADER:
                 pool = ObjectPool.getInstance(HdrBlock.class);
                 break;
            case BODY:
                 pool = ObjectPool.getInstance(BodyBlock.class);
                 break;
            default:
                 throw new IllegalArgumentException(
                               "Invalid BytePool block type " + type);
        }
    }

    /**
     * Creates a byte list starting with a block from this pool.
     *
     * @return the new byte list
     */
    public ByteList getList()
    {
        // Each new list starts with one block taken from this pool.
        return ByteList.getInstance(pool.get());
    }
    /**
     * Creates a byte list starting with a block from this pool.
     *
     * @param tGrp thread group to allocate the block for
     *
     * @return the new byte list
     */
    public ByteList getList(ThreadGroup tGrp)
    {
        return ByteList.getInstance(pool.get(tGrp));
    }

}
