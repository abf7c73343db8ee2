package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

/**
 * <P>
 * A <CODE>BytePool</CODE> provides typed allocation of byte list
 * elements.  This is a simple mechanism intended to optimise
 * block allocation and insure consistent reuse of existing typed
 * blocks.
 * </P>
 */
public class BytePool
{
    private static final long SCAVENGE_INTERVAL = 300000;

    /**
     * Block capacities in bytes, indexed by the block type constants.
     */
    private static final int[] BLOCK_SIZE = {
                                                16, 400 // headers, packets
                                            };

    /**
     * These type values also serve as indexes into BLOCK_SIZE.
     */
    public static final byte HEADER = 0;
    public static final byte BODY = 1;

    /**
     * Each BytePool has its own ObjectPool, so two BytePools of the same type do not share blocks.
     */
    private ObjectPool pool = null;
    private static Class bodyBlockClass;
    private static Class hdrBlockClass;

    /**
     * Construct a byte pool that provides the specified type of
     * blocks to a byte list.
     *
     * @param type The type of the block to provide.  This value must be one
     * of {@link #HEADER} or {@link #BODY}.
     *
     * @throws IllegalArgumentException If the <CODE>type</CODE> is not one
     *      of the defined block types.
     */
    public BytePool(byte type)
    {
        switch (type) {
            case HEADER:
                pool = new ObjectPool((hdrBlockClass == null ?
                                       (hdrBlockClass = loadClass("com.dormelio.jinx.BytePool$HdrBlock")) : hdrBlockClass), SCAVENGE_INTERVAL);
                break;
            case BODY:
                pool = new ObjectPool((bodyBlockClass == null ?
                                       (bodyBlockClass = loadClass("com.dormelio.jinx.BytePool$BodyBlock")) : bodyBlockClass), SCAVENGE_INTERVAL);
                break;
            default:
                throw(new IllegalArgumentException("Invalid BytePool block type " +
                                                   String.valueOf(type)));
        }
    }

    /**
     * Return a <CODE>ByteList</CODE> that is ready for use with this
     * typed allocator.
     *
     * @return A byte list that will allocate blocks from this pool
     *    when data is added to it.
     */
    public ByteList getList()
    {
        // The list's first block and every block it adds later come from this pool.
        return(ByteList.getInstance(pool));
    }

    /**
     * This method loads the class definition with the indicated name.
     * It is used to help avoid writing try/catch clauses around each
     * class reference.
     *
     * @param className The name of the class to load (fully qualified).
     * @return The Class object for the indicated class name.
     */
    static Class loadClass(String className)
    {
        try {
            return(Class.forName(className));
        } catch (ClassNotFoundException cnf) {
            throw(new NoClassDefFoundError(cnf.getMessage()));
        }
    }

    /**
     * A byte block sized for packet bodies.
     */
    public static class BodyBlock
        extends ByteBlock
    {
        public BodyBlock()
        {
            super(BLOCK_SIZE[1]);
        }
    }

    /**
     * A byte block sized for headers.
     */
    public static class HdrBlock
        extends ByteBlock
    {
        /**
         * Construct an empty header block.
         */
        public HdrBlock()
        {
            super(BLOCK_SIZE[0]);
        }
    }
}
