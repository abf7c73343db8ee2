package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * <P>
 * The <CODE>ByteList</CODE> class implements a variable length list of
 * bytes. This implementation is designed to keep the creation and destruction
 * of instances as inexpensive as possible by the reuse of allocated
 * ByteBlock instances.  As a result a specific byte array size is allocated
 * for each supported set of blocks.
 * </P>
 *
 * <P>
 * Population of a ByteList may be performed using an output stream
 * obtained using the {@link #getOutputStream} method.  Streams created
 * in this way remain valid until their <CODE>close</CODE> method is called.
 * </P>
 *
 * <P>
 * When the ByteList instance is read an input stream obtained using the
 * {@link #getInputStream} method is used.
 * </P>
 */
public final class ByteList
    extends PooledObject
    implements Cloneable
{
    /**
     * Passed to the ObjectPool constructor for the pool of ByteList instances.
     */
    private static long SCAVENGE_INTERVAL = 300000; // 5 min

    /**
     * Guards the lazy creation of listPool in alloc. A separate lock object is used because
     * listPool starts out null.
     */
    private static Object listPoolLock = new Object();
    private static ObjectPool listPool = null;
    private static Class byteListClass;

    /**
     * Block chain rules. Blocks from head to tail are linked through getNext, and tail's next link
     * is null. Only the bytes from data[start] up to data[length] of each block belong to the
     * list, and the field length is the sum of (length - start) over all blocks. A list whose head
     * is null is invalid.
     */
    ObjectPool pool = null;
    ByteBlock head = null;
    ByteBlock tail = null;
    int length = 0;

    boolean doValidate = false;
    boolean doTrace = false;
    /**
     * The pool generation of the head block, taken when it became the head. Validation passes it
     * to the block's own validate. It is -1 when there is no head.
     */
    long headGeneration = -1;
    /**
     * Filled only when doValidate is set, so that a later use after dispose can report where the
     * dispose happened.
     */
    Throwable lastDispose = null;
    long disposeGeneration = -1;

    /**
     * Read cursor. lastBlock is the block last read from, and lastIndex is the list offset of its
     * first byte. Every change to the block chain sets lastBlock to null so that setLast rescans.
     */
    ByteBlock lastBlock = null;
    int lastIndex = 0;

    //----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * Do construction time initialization.
     */
    public void poInit()
    {
        // Reading the flags here gives each instance the debug flag values current at
        // initialization.
        doValidate = DebugFlags.BYTELIST_CHECK.show();
        doTrace = DebugFlags.BYTELIST_INST.show();
    }

    /**
     * Allocate and return a new instance from the pool.
     *
     * @return An uninitialized instance.
     */
    private static ByteList alloc()
    {
        // Double-checked lazy creation. The outer test avoids locking on every alloc. The inner
        // test stops two threads from each creating a pool. listPool is assigned only after the
        // pool is fully constructed.
        if (listPool == null) {
            synchronized (listPoolLock) {
                if (listPool == null) {
                    ObjectPool op = new ObjectPool((byteListClass == null ?
                                                    (byteListClass = loadClass("com.dormelio.jinx.ByteList")) : byteListClass),
                                                   SCAVENGE_INTERVAL);
                    listPool = op;
                }
            }
        }

        // A pooled instance can carry fields from its last use, so every caller resets the fields
        // it relies on.
        return((ByteList)listPool.alloc());
    }

    /**
     * Construct an empty <CODE>ByteList</CODE> that initially has allocated
     * one instance of the specified block pool.  The initialized instance
     * is obtained from the pool.  Once constructed the ByteList may be
     * used to receive data written to it.  Additional instances of ByteBlock
     * are allocated from the indicated ObjectPool and the ByteList list instance
     * will be returned to the pool when the <CODE>dispose</CODE> method is
     * called.
     *
     * @param pool The pool from which to allocate instances of ByteBlock.
     *
     * @see #dispose
     */
    static ByteList getInstance(ObjectPool pool)
    {
        // Every list starts with one empty block, so write and readFrom can append at tail without
        // first checking for a missing block.
        ByteList list = alloc();

        list.length = 0;
        list.pool = pool;
        list.head = list.tail = (ByteBlock)pool.alloc();
        list.headGeneration = list.head.poGetGeneration();
        // Clears any read cursor left over from the pooled instance's previous use.
        list.lastBlock = null;
        list.lastIndex = 0;
        if (list.doTrace) {
            logInstance(list, "getInstance");
        }
        return(list);
    }

    /**
     * Construct a ByteList wrapping a list of ByteBlock instances.  This
     * method is used to allow a list of blocks allocated from a pool
     * to be used as a list.
     *
     * @param first The first block of the list.  This may be equal to <CODE>last</CODE>.
     * @param last The last block of the list.  This may be equal to <CODE>first</CODE>.
     */
    static ByteList getInstance(ByteBlock first, ByteBlock last)
    {
        // Takes over the blocks first..last as they are. No reference count is changed.
        ByteList list = alloc();
        ByteBlock blk;

        // Later writes allocate from the pool of the given blocks, so new blocks are the same type
        // as the existing ones.
        list.pool = last.poGetObjectPool();
        list.head = first;
        list.headGeneration = first.poGetGeneration();
        list.tail = last;
        // Cuts the chain after last. Blocks that followed last are no longer reached from this
        // list.
        last.setNext(null);
        list.length = 0;

        // Length is counted from the blocks, skipping bytes before each start. For example, blocks
        // with start 2 and length 16, and with start 0 and length 10, give 14 + 10 = 24.
        for (blk = first; blk != null; blk = blk.getNext()) {
            list.length += blk.length - blk.start;
        }

        list.lastBlock = null;
        list.lastIndex = 0;
        if (list.doTrace) {
            logInstance(list, "getInstance");
        }
        return(list);
    }

    //----------------------------------------------------------------------

    /**
     * Append another byte list to the end of this byte list.  The other
     * byte list is invalid upon return and cannot be used again.  The
     * <CODE>dispose</CODE> method is called on the appended byte list.
     *
     * @param list The list to append to this list.
     */
    public void append(ByteList list)
    {
        ByteBlock lh, lt;
        long ll;

        if (doValidate) {
            if (!isValid() || !list.isValid()) {
                throw(new IllegalStateException("append on invalid byte lists."));
            }

            if (list == this) {
                throw(new IllegalArgumentException("Cannot append a list to itself"));
            }
        }
        // tail.setNext below changes this list's tail block. That block is copied first if shared,
        // so the appended blocks are not linked into other lists holding the same tail.
        copyOnWrite();

        if (list.doTrace) {
            logRelation(list, this, "append");
        }
        // The other list's fields are cleared before its dispose. Dispose therefore finds no
        // blocks and releases none of them, and the blocks now belong to this list.
        synchronized (list) {
            lh = list.head;
            lt = list.tail;
            ll = list.length;
            list.head = null;
            list.tail = null;
            list.headGeneration = -1;
            list.length = 0;

            list.dispose(); // Return the list instance to the pool
        }

        synchronized (this) {
            tail.setNext(lh);
            tail = lt;
            // ll is a long, but the sum is cast back to int, so the combined length must fit in an
            // int.
            length = (int)(length + ll);
            // The chain changed, so the read cursor must be rebuilt.
            lastBlock = null;
        }
    }

    /**
     * Prepend another byte list to the beginning of this byte list.  The other
     * byte list is invalid upon return and cannot be used again.  The
     * <CODE>dispose</CODE> method is called on the prepended byte list.
     *
     * @param list The list to prepend to this list.
     */
    public void prepend(ByteList list)
    {
        ByteBlock lh, lt;
        long ll;

        if (doValidate) {
            if (!isValid() || !list.isValid()) {
                throw(new IllegalStateException("prepend on invalid byte lists."));
            }
            if (list == this) {
                throw(new IllegalArgumentException("Cannot prepend a list to itself"));
            }
        }

        // Here it is the other list's tail that gets its next link changed, so that list is the
        // one that must hold no shared blocks.
        list.copyOnWrite();

        if (list.doTrace) {
            logRelation(list, this, "prepend");
        }
        synchronized (list) {
            lh = list.head;
            lt = list.tail;
            ll = list.length;
            list.head = null;
            list.tail = null;
            list.headGeneration = -1;
            list.length = 0;

            list.dispose(); // Return the list instance to the pool
        }

        synchronized (this) {
            lt.setNext(head);
            head = lh;
            // The head now comes from the other list, so its generation is taken again.
            headGeneration = head.poGetGeneration();
            length = (int)(length + ll);
            lastBlock = null;
        }
    }

    /**
     * Clone this ByteList by incrementing the reference count on the
     * byte blocks in the list and using those in the new list.  Shared
     * blocks are copied before either list is modified.
     */
    public Object clone()
    {
        // The new list shares this list's blocks. Each block's count is raised so that disposing
        // either list leaves the blocks held by the other. copyOnWrite then copies them before
        // either list writes.
        ByteList list = alloc();

        synchronized (this) {
            if (tail != null) {
                // Locks are taken in the order list, then tail. dispose, copyOnWrite,
                // getBlockCount, extractBlock and consume use the same order.
                synchronized (tail) {

                    // Set the reference count on the blocks for sharing.

                    for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
                        scan.incRefCount();
                    }
                }
            }

            // Copy the references

            list.pool = pool;
            list.head = head;
            if (list.head != null) {
                list.headGeneration = list.head.poGetGeneration();
            }

            list.tail = tail;
            list.length = length;
            // Copying the cursor is valid because both lists see the same blocks at the same
            // offsets.
            list.lastBlock = lastBlock;
            list.lastIndex = lastIndex;

            if (list.doTrace) {
                logInstance(list, "clone");
                logRelation(this, list, "clone");
            }
        }
        return(list);
    }

    /**
     * Called internally to copy any shared ByteBlock instances (those with
     * a reference count > 1) so that this list may be modified.  Nothing is
     * done if the tail block is not shared.
     */
    private void copyOnWrite()
    {
        // Only the tail's count is checked, because clone raises every block's count together.
        // This needs a list that still has blocks, since tail is read before any null check.
        if (tail.ref == 1) {
            return; // Not shared
        }

        ByteBlock next, newHead = null, newTail = null;
        synchronized (this) {
            if (tail != null) {
                synchronized (tail) {

                    // Walk the current list of blocks in use. The tail is known to be
                    // locked by this same thread so the reference counter may be checked
                    // freely without worry about the change.

                    for (ByteBlock scan = head; scan != null; scan = next) {
                        // The original block keeps its own next link for the other lists that
                        // share it, so the next block is taken before any copy.
                        next = scan.getNext();  // Save the next for after any copy.

                        ByteBlock copy;

                        if (scan.ref == 1) {
                            copy = scan;    // No copy needed
                        } else {
                            // The copy has its own data. The original's count drops by one because
                            // this list no longer refers to it. For example, if two lists share
                            // three blocks at count 2 each, the copying list ends with three new
                            // blocks and the originals drop to count 1, held by the other list.
                            copy = scan.copy();  // Make a copy
                            scan.decRefCount();  // Reduce the reference to this list
                        }

                        if (newTail == null) {
                            newHead = newTail = copy;
                        } else {
                            newTail.setNext(copy);
                            newTail = copy;
                        }
                    }
                }
            }

            // The head may now be a copy, so its generation is refreshed.
            head = newHead;
            tail = newTail;
            lastBlock = null;
            if (head != null) {
                headGeneration = head.poGetGeneration();
            }
        }
    }

    /**
     * Return an <CODE>InputStream</CODE> to read data from the ByteList.
     * The stream allows at most <CODE>size</CODE> bytes to be read, and
     * those bytes are removed from the list when the stream is closed.
     * The ByteBlock instances freed in this way are released.
     *
     * @param size The maximum number of bytes to allow to be read from
     *    the stream.
     * @return An <CODE>InputStream</CODE> that may be used to read the
     *    data in this byte list.
     */
    public ByteListInputStream getInputStream(int size)
    {
        // The consuming stream removes size bytes from the front on close, so size may not exceed
        // the current length. The exception carries the requested size.
        if (size > length) {
            throw(new ArrayIndexOutOfBoundsException(size));
        }

        return(ByteListInputStream.getInstance(this, size, true));
    }

    /**
     * Return an <CODE>InputStream</CODE> to read data from the ByteList.
     * Note that this input stream does not consume the data read as it is
     * read and it will not be removed if the close method of the stream
     * is called.
     *
     * @return An <CODE>InputStream</CODE> that may be used to read the
     *    data in this byte list.
     */
    public ByteListInputStream getInputStream()
    {
        // The reading limit is the length at the time of this call. Bytes written later are not
        // reachable through this stream.
        return(ByteListInputStream.getInstance(this, length, false));
    }

    /**
     * Return an <CODE>OutputStream</CODE> to fill with data.  The returned
     * stream remains valid until the close method is called on that
     * stream.
     *
     * @return An <CODE>OutputStream</CODE> that may be used to fill
     *   this byte list.
     */
    public ByteListOutputStream getOutputStream()
    {
        copyOnWrite();  // Prepare to write data into the blocks.
        return(ByteListOutputStream.getInstance(this));
    }

    /**
     * Return the number of valid bytes in this byte list.
     *
     * @return The number of bytes in this byte list.
     */
    public int getLength()
    {
        return(length);
    }

    /**
     * Return a count of the groups of consecutive blocks, each group holding
     * at most <CODE>max</CODE> bytes, needed to hold the contents of this
     * list.  A single block larger than <CODE>max</CODE> forms a group of
     * its own.
     *
     * @param max The maximum number of bytes in a group.
     * @return The number of groups required.
     */
    public int getBlockCount(int max)
    {
        int c = 0, n = 0;

        synchronized (this) {
            if (tail != null) {
                synchronized (tail) {
                    for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
                        // Example with max 500 and block sizes 400, 400, 600, 50. The groups are
                        // {400}, {400}, {600} and {50}, giving 4. A first block over max is
                        // counted at once. Blocks of size 0 at the start of a group are not
                        // counted.
                        int sz = scan.length - scan.start;

                        if (n == 0) {
                            n += sz;
                            if (n > max) {
                                c++;    // Count the set and start a new series
                                n = 0;
                            }
                        } else {
                            if (n + sz > max) {
                                c++;    // Count the set
                                n = sz; // start a new set
                            } else {
                                n += sz; // Otherwise more blocks
                            }
                        }
                    }
                }
            }
        }

        if (n > 0) {
            c++;    // Get the last set
        }
        return(c);
    }

    /**
     * Remove the leading blocks of this list whose combined size does not
     * exceed <CODE>max</CODE> bytes (always at least one block) and return
     * them as a new byte list.
     *
     * @param max The maximum number of bytes to extract.
     * @return A new byte list with the extracted blocks.
     *    This new byte list must eventually be disposed.  It may be appended
     *    to another ByteList.
     */
    public ByteList extractBlock(int max)
    {
        ByteList list = null;

        // The extracted blocks are handed to another list, so this list must hold them alone.
        copyOnWrite();      // Remove all shared memory that is kept in this list

        synchronized (this) {
            ByteBlock first = head;
            ByteBlock last = null;
            ByteBlock blk = head.getNext();
            ByteBlock prev = head;
            // The first block is always taken, even when it is larger than max, so each call
            // removes at least one block.
            int size = first.length - first.start;

            // If a tail exists, only then must we lock it and do a scan

            if (tail != null) {
                synchronized (tail) {
                    while (last == null) {
                        if (blk == null) {
                            last = prev;    // Last block
                        } else {
                            // Stops before the first block that would push the total over max. For
                            // example, with max 500 and blocks of 400, 50 and 400, it takes 450
                            // bytes.
                            if (size + blk.length - blk.start > max) {
                                last = prev;    // Next block is more than enough
                                blk = blk.getNext();
                            } else {
                                size += blk.length - blk.start;  // Add a block
                                prev = blk;
                                blk = blk.getNext();
                            }
                        }
                    }
                }
            }

            // Split the list after the last extracted block

            head = last.getNext();
            last.setNext(null); // Terminate the given list

            length -= size;     // Remove the size of the new list
            lastBlock = null;

            // The new list allocates from the pool of the last extracted block.
            list = getInstance(first, last);
            if (doTrace) {
                logRelation(this, list, "extractBlock");
            }
            if (head == null) {
                // If everything was extracted, this list has no blocks and isValid returns false.
                tail = null;    // End of list
            } else {
                headGeneration = head.poGetGeneration();
            }
        }

        return(list);
    }

    /**
     * Return a boolean value indicating whether this list is valid.  A
     * list becomes invalid when it has no blocks, e.g. after it is disposed.
     *
     * @return True if this list is valid, false otherwise.
     */
    public boolean isValid()
    {
        boolean valid;

        synchronized (this) {
            valid = head != null;
        }
        return(valid);
    }

    /**
     * Determine if this byte list is shared.  This is interpreted as the
     * ByteLists internal data being used by more than just this byte list.
     *
     * @return True if this is shared, false otherwise.
     *
     * @see #isValid
     */
    public boolean isShared()
    {
        boolean shared;

        synchronized (this) {
            // Only the tail is checked, the same test that copyOnWrite uses.
            shared = head != null && tail.ref > 1;
        }
        return(shared);
    }

    /**
     * Cleanly discard this byte list and release the space for it.
     */
    public void dispose()
    {
        if (doValidate) {
            // With validation on, this throws if the list was already disposed or reused, which
            // catches a double dispose.
            validate(poGeneration);
        }

        synchronized (this) {
            if (tail != null) {
                synchronized (tail) {
                    // Each block loses this list's reference once. Blocks still referenced by a
                    // clone stay with that clone.
                    while (head != null) {
                        ByteBlock curr = head;
                        head = curr.getNext();
                        curr.decRefCount();
                    }
                }
            }
            // With head and tail both null, isValid is false, and the chain-walking code skips
            // this list.
            tail = null;
        }
        if (doValidate) {
            // Keeps the stack of this dispose so that validate can show it if the list is used
            // afterwards.
            lastDispose = new RuntimeException("Last dispose of ByteList");
            disposeGeneration = poGeneration;
        }
        if (doTrace) {
            logInstance(this, "dispose");
        }
        // Returns the instance to the pool. pool and the cursor keep their old values until the
        // next getInstance or clone sets them.
        super.dispose();
    }

    //
    // Implementation of input for the ByteListInputStream class
    //

    /**
     * Read a single byte of data from the list as a <TT>int</TT>.
     *
     * @param at The index of the byte to read.
     * @return The data read from the ByteList.
     */
    int read(int at)
        throws IOException
    {
        int blkOff;
        int value = 0;

        // Throws EOFException if at is at or past the end of the list.
        blkOff = setLast(at);       // Compute to the item desired at "at"
        // The offset is shifted by start, because the bytes before start have been consumed.
        value |= lastBlock.data[blkOff + lastBlock.start] & 0xFF;
        return(value);
    }

    /**
     * Read bytes from the indicated stream position.
     *
     * @param at The position in the ByteList to read.
     * @param buf The byte array to receive the data.
     * @param off The offset into the buffer to place the data.
     * @param len The number of bytes to read.
     * @return The number of bytes actually read.
     */
    int read(int at, byte buf[], int off, int len)
        throws IOException
    {
        int blkOff;
        int nBytes = 0;

        blkOff = setLast(at);
        // avail limits the copy to the bytes left in the list after at.
        int avail = length - at;
        while (len > 0 && avail > 0) {
            int n = Math.min(avail, len);
            int blkLen = lastBlock.length - lastBlock.start;
            int blkLeft = blkLen - blkOff;
            // Copies no further than the end of the current block. The loop then moves on to the
            // next block.
            n = Math.min(n, blkLeft);
            System.arraycopy(lastBlock.data, lastBlock.start + blkOff, buf, off, n);
            blkOff += n;
            avail -= n;
            off += n;
            len -= n;
            nBytes += n;
            // The cursor advances to the next block, so a following read at the next position does
            // not rescan. For example, with 16-byte blocks, reading 20 bytes at 10 copies 6 bytes
            // and then 14, leaving lastIndex at 16.
            if (blkOff == blkLen) {
                lastIndex += blkLen;
                lastBlock = lastBlock.getNext();
                blkOff = 0;
                if (lastBlock == null && len > 0) {
                    return(nBytes); // Out of data
                }
            }
        }
        return(nBytes);
    }

    /**
     * Internal common method used to set up the read cursor to the
     * indicated position.  A position before the cached block restarts
     * the scan from the head of the list.
     *
     * @param at The index to position on.
     * @return The offset of the position within the selected block.
     *
     * @throws EOFException If the position is beyond the end of the list.
     */
    private int setLast(int at)
        throws IOException
    {
        if (doValidate && !isValid()) {
            throw(new IOException("Read from invalid ByteList"));
        }

        int blkOff = 0;
        int size;

        ByteBlock scan = head;

        // See if we are reading from the last position.

        if (lastBlock != null) {
            size = lastBlock.length - lastBlock.start;
            // This offset is relative to the cached block. It is negative for a position before
            // that block.
            blkOff = at - lastIndex;    // Amount into block -- may be negative
            // A backward seek restarts from head, which costs a scan from the start of the list.
            if (blkOff < 0) {
                // Reset from beginning
                lastBlock = null;
                lastIndex = 0;
                blkOff = at;
            } else if (blkOff >= size) {
                // This read is at or beyond the end -- adjust

                scan = lastBlock.getNext();
                lastIndex += size;
                blkOff -= size;
                lastBlock = null;
            }
        } else {
            lastIndex = 0;
            blkOff = at;
        }

        if (lastBlock == null) {
            for (; scan != null;
                 scan = scan.getNext())
            {
                size = scan.length - scan.start;
                // Blocks of size 0 never match here and are skipped.
                if (blkOff < size) {
                    lastBlock = scan;
                    break;
                }
                lastIndex += size;
                blkOff -= size;
            }

            if (lastBlock == null) {
                // Reached when at is at or past the end of the list.
                throw(new EOFException());
            }
        }

        // Have set the current block and lastIndex is the index of its first byte.

        return(blkOff);
    }


    //
    // Implementation of output for the ByteList output stream class.
    //

    /**
     * Write a single byte to the stream.
     */
    void write(int v)
        throws IOException
    {
        synchronized (this) {
            if (doValidate) {
                if (!isValid()) {
                    throw(new IOException("Write to invalid ByteList"));
                }
                if (pool == null) {
                    throw(new IOException("Write to read-only ByteList"));
                }
                if (isShared()) {
                    throw(new IOException("Write to shared ByteList"));
                }
            }

            // Free space follows tail.length. start plays no part, because writes only append.
            int avail = tail.data.length - tail.length;
            if (avail == 0) {
                // New blocks come from the list's own pool. A list with no pool cannot grow, which
                // validation reports as read-only.
                ByteBlock blk = (ByteBlock)pool.alloc();    // Get a new empty block
                avail = blk.data.length;
                tail.setNext(blk);
                tail = blk;
            }
            tail.data[tail.length++] = (byte)v;
            length++;
        }
    }

    /**
     * Write data to the stream.
     */
    void write(byte buf[], int off, int len)
        throws IOException
    {
        synchronized (this) {
            if (doValidate) {
                if (!isValid()) {
                    throw(new IOException("Write to invalid ByteList"));
                }
                if (pool == null) {
                    throw(new IOException("Write to read-only ByteList"));
                }
                if (isShared()) {
                    throw(new IOException("Write to shared ByteList"));
                }
            }

            while (len > 0) {
                int avail = tail.data.length - tail.length;
                if (avail == 0) {
                    ByteBlock blk = (ByteBlock)pool.alloc();    // Get a new empty block
                    avail = blk.data.length;
                    tail.setNext(blk);
                    tail = blk;
                }
                // Fills the tail before taking a new block. For example, with 400-byte blocks, a
                // tail holding 390 and 25 bytes to write, 10 bytes go to the tail and 15 to a new
                // block.
                avail = Math.min(avail, len);
                System.arraycopy(buf, off, tail.data, tail.length, avail);
                tail.length += avail;
                off += avail;
                len -= avail;
                length += avail;
            }
        }
    }

    /**
     * Used internally to consume a number of entries from the list.  The
     * reference count of each block removed is decremented.
     *
     * @param len The number of bytes to remove from the list.
     */
    void consume(int len)
    {
        synchronized (this) {
            // Checked before anything is removed, so a rejected call leaves the list unchanged.
            if (len > length) {
                throw(new ArrayIndexOutOfBoundsException(len));
            }

            while (len > 0) {
                int size = head.length - head.start;

                synchronized (tail) {
                    // Removing a block whose size equals the count avoids leaving an empty block
                    // at the head.
                    if (size <= len) { // = removes as well and saves a check
                        ByteBlock blk = head;
                        head = blk.getNext();
                        if (head == null) {
                            headGeneration = -1;
                        } else {
                            headGeneration = head.poGetGeneration();
                        }
                        len -= size;
                        length -= size;
                        blk.decRefCount();
                        // Everything was consumed, so the list is now invalid.
                        if (head == null) {
                            tail = null;    // No more
                        }
                    } else {
                        // Moving start changes the block, so a shared head is copied first and the
                        // other lists keep their bytes.
                        if (head.ref > 1) {
                            // Shared -- copy the head before changing it
                            ByteBlock newHead = head.copy();
                            newHead.setNext(head.getNext());
                            head.decRefCount();
                            head = newHead;
                            if (head == null) {
                                headGeneration = -1;
                            } else {
                                headGeneration = head.poGetGeneration();
                            }
                        }
                        // Bytes before start stop being part of the list. For example, with a
                        // 16-byte head, consuming 20 drops the head and moves the next block's
                        // start to 4.
                        head.start += len;
                        length -= len;
                        len = 0;
                    }
                }
            }
            lastBlock = null;   // Invalidate the read cursor
        }
    }

    /**
     * Write the byte list contents (minus any bytes consumed) to a data output
     * writer.  This method is intended to simplify this common transfer operation.
     *
     * @param out The destination of the byte list contents.
     */
    public void writeTo(DataOutput out)
        throws IOException
    {
        for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
            // Only the bytes from start to length of each block are written.
            out.write(scan.data, scan.start, scan.length - scan.start);
        }
    }

    /**
     * Read len bytes from a data input source and append them to
     * this byte list.
     *
     * @param in The source of the data.
     * @param len The number of bytes to read.
     */
    public void readFrom(DataInput in, int len)
        throws IOException
    {
        int nRead, avail;
        // Appending writes into tail, which must not be shared.
        copyOnWrite();
        synchronized (this) {
            while (len > 0) {
                avail = tail.data.length - tail.length;
                if (avail == 0) {
                    ByteBlock blk = (ByteBlock)pool.alloc();    // Get a new empty block
                    tail.setNext(blk);
                    tail = blk;
                    avail = blk.data.length;
                }
                nRead = Math.min(avail, len);
                // readFully either fills nRead bytes or throws. Bytes added by earlier passes stay
                // counted in length.
                in.readFully(tail.data, tail.length, nRead);
                tail.length += nRead;
                length += nRead;
                len -= nRead;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        ByteBlock blk;

        buf.append("ByteList[");
        buf.append(length);
        buf.append(" bytes(");
        // Each block prints as <start:length/capacity>, with start shown only when it is nonzero.
        // For example, <4:16/16>.
        for (blk = head; blk != null; blk = blk.getNext()) {
            buf.append("<");
            if (blk.start != 0) {
                buf.append(blk.start);
                buf.append(":");
            }
            buf.append(blk.length);
            buf.append("/");
            buf.append(blk.data.length);
            buf.append(">");
        }
        buf.append(")]");

        return(buf.toString());
    }

    private static void logInstance(ByteList inst, String method)
    {
        // Locking the class object serializes trace output from different threads.
        // identityHashCode together with the pool generation tells apart reuses of the same
        // instance.
        synchronized (byteListClass == null ?
                (byteListClass = loadClass("com.dormelio.jinx.ByteList")) : byteListClass) {
            Debug.exception(inst, method,
                            new RuntimeException(String.valueOf((new StringBuffer()).append("(")
                                                 .append(System.identityHashCode(inst)).append(",")
                                                 .append(inst.poGeneration).append(")"))),
                            true);
        }
    }

    private static void logRelation(ByteList src, ByteList dst, String method)
    {
        synchronized (byteListClass == null ?
                (byteListClass = loadClass("com.dormelio.jinx.ByteList")) : byteListClass) {
            Debug.message(src, method,
                          String.valueOf((new StringBuffer()).append("(").append(System.identityHashCode(src))
                          .append(",").append(src.poGeneration).append(") ==> (")
                          .append(System.identityHashCode(dst))
                          .append(",").append(dst.poGeneration).append(")")));
        }
    }

    /**
     * count is the generation recorded by the caller. A different current generation means the
     * instance was disposed and reused since then.
     */
    public void validate(long count)
    {
        if (!doValidate) {
            return;
        }

        if (!poDisposed && count == poGeneration) {
            synchronized (this) {
                if (tail != null) {
                    synchronized (tail) {
                        // Checks the head block against the generation recorded when it became the
                        // head.
                        head.validate(headGeneration, 1, 1);
                    }
                }
            }
        } else {
            // Created before logging, so the logged trace and the thrown exception are the same.
            RuntimeException reusedEx = new RuntimeException("ByteList used after dispose.");
            String pfx;
            synchronized (byteListClass == null ?
                    (byteListClass = loadClass("com.dormelio.jinx.ByteList")) : byteListClass) {
                pfx = String.valueOf((new StringBuffer()).append("(").append(System.identityHashCode(this))
                                     .append(","));

                String sfx = poDisposed ? ",disposed)" : ")";
                Debug.exception(this, "validate", reusedEx, true,
                                String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pfx))))
                                               .append(poGeneration).append(sfx)));
                // The stored stack of the last dispose exists only if validation was on when that
                // dispose ran.
                if (lastDispose != null) {
                    Debug.exception(this, "validate", lastDispose, true,
                                    String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pfx))))
                                                   .append(disposeGeneration).append(")")));
                } else {
                    Debug.error(this, "validate",
                                String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pfx))))
                                               .append(disposeGeneration).append(")")));
                }
            }
            throw(reusedEx);
        }
    }

    //----------------------------------------------------------------------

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
            // Turns the checked exception into an error, so callers need no try/catch.
            throw(new NoClassDefFoundError(cnf.getMessage()));
        }
    }
}
