package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.Checksum;

/**
 * ByteList is an implementation of a linked list of byte arrays that can be
 * treated as a single contiguous block.  ByteBlocks are reference counted
 * and are shared among ByteList instances and their clones.  Any operation
 * that may result in altering a previous segment of the byte array will
 * first copy any shared ByteBlocks, ensuring that the previous segments
 * are not affected.
 */
public final class ByteList extends PooledObject implements Cloneable {
    /** Object used to ensure that only one pool is used for ByteList instances. */
    private static Object listPoolLock = new Object();

    /** The pool containing all instances of ByteList. */
    private static AbstractObjectPool listPool = null;

    /** The instance pool from which the blocks of the list are allocated. */
    AbstractObjectPool pool = null;

    /** The first block of this list. */
    ByteBlock head = null;

    /** The last block of this list. */
    ByteBlock tail = null;

    /** The total length in bytes of this list. */
    int length = 0;

    /** True to run extra validation. This is cached from the debug flag. */
    boolean doValidate = false;

    /** True to run extra trace output. This is cached from the debug flag. */
    boolean doTrace = false;

    /** The last generation initiated for the head block. */
    long headGeneration = -1;

    /** The stack trace of the last time this instance was disposed. */
    Throwable lastDispose = null;

    /** The generation ID of the last dispose. */
    long disposeGeneration = -1;

    /** The last block in the queue that was referenced by a read operation. */
    ByteBlock lastBlock = null;

    /** The byte index of the beginning of the last block. */
    int lastIndex = 0;

    /** Lazily resolved Class object for ByteList. */
    static Class J_BYTE_LIST;


    /**
     * Hook called by pool after instance is allocated by factory.
     */
    public void poInit() {
        // The flags are cached here, so later flag changes reach an instance only when this hook
        // runs again.
        doValidate = DebugFlags.BYTELIST_CHECK.show();
        doTrace = DebugFlags.BYTELIST_INST.show();
    }


    /**
     * Hook called by pool before instance is returned to pool.
     */
    public void poCleanup() {
        // Block references are dropped so that a pooled instance does not keep blocks reachable.
        pool = null;
        head = null;
        tail = null;
        lastBlock = null;
    }


    /**
     * Allocate an instance of ByteList from the pool of instances.
     *
     * @return empty byte of list.
     */
    private static ByteList alloc() {
        // Checked again under the lock so that threads racing here create only one pool.
        if (listPool == null) {
            synchronized (listPoolLock) {
                if (listPool == null) {
                    AbstractObjectPool op =
                        new ManagedObjectPool(J_BYTE_LIST == null
                            ? (J_BYTE_LIST = classForName("com.dormelio.jinx.ByteList"))
                            : J_BYTE_LIST);
                    listPool = op;
                }
            }
        }

        return (ByteList) listPool.alloc();
    }


    /**
     * Create an empty ByteList.  The specified pool is used to manage
     * buffer allocations.
     *
     * @param pool the pool from which buffers are allocated
     */
    static ByteList getInstance(AbstractObjectPool pool) {
        ByteList list = alloc();
        list.length = 0;
        list.pool = pool;
        // A new list always starts with one empty block, so writes can go straight to tail.
        list.head = list.tail = (ByteBlock) pool.alloc();
        // Head generation is kept for validate, which passes it to the head block's own check.
        list.headGeneration = list.head.poGetGeneration();
        list.lastBlock = null;
        list.lastIndex = 0;

        if (list.doTrace) {
            logInstance(list, "getInstance");
        }

        return list;
    }


    /**
     * Get an instance of ByteList that points to the specified blocks.
     *
     * @param first the first block in the list.
     * @param last the last block in the list.
     *
     * @return the instance.
     */
    static ByteList getInstance(ByteBlock first, ByteBlock last) {
        ByteList list = alloc();
        // Blocks added later come from the pool that allocated the tail block.
        list.pool = last.poGetObjectPool();
        list.head = first;
        list.headGeneration = first.poGetGeneration();
        list.tail = last;
        // Cut the chain after last so the new list does not run on into blocks that still follow
        // in another chain.
        last.setNext(null);
        list.length = 0;

        for (ByteBlock blk = first; blk != null; blk = blk.getNext()) {
            // Only bytes from start onward count, since earlier bytes were consumed. E.g. start 10
            // with length 64 contributes 54.
            list.length += (blk.length - blk.start);
        }

        list.lastBlock = null;
        list.lastIndex = 0;

        if (list.doTrace) {
            logInstance(list, "getInstance");
        }

        return list;
    }


    /**
     * Append the specified ByteList to this ByteList.  The ByteList is
     * effectively empty after the operation.
     *
     * @param list the ByteList to append.
     */
    public void append(ByteList list) {
        if (doValidate) {
            if (!isValid() || !list.isValid()) {
                throw new IllegalStateException("append on invalid byte lists.");
            }

            if (list == this) {
                throw new IllegalArgumentException(
                    "Cannot append a list to itself");
            }
        }

        // We're going to place bytes in this list.  Make sure nothing is
        // shared with this list.
        copyOnWrite();

        ByteBlock lh;
        ByteBlock lt;
        long ll;

        if (list.doTrace) {
            logRelation(list, this, "append");
        }

        // The source list is emptied and disposed under its own lock before this list is touched,
        // so the two locks are never held together.
        synchronized (list) {
            lh = list.head;
            lt = list.tail;
            ll = list.length;
            // Head and tail are cleared before dispose so that no block is released; the
            // references pass to this list.
            list.head = null;
            list.tail = null;
            list.headGeneration = -1;
            list.length = 0;
            list.dispose();
        }

        synchronized (this) {
            tail.setNext(lh);
            tail = lt;
            length += ll;
            // The read cache is reset after every change to the chain.
            lastBlock = null;
        }
    }


    /**
     * Prepend the specified ByteList to this ByteList.  The ByteList is
     * effectively empty after the operation.
     *
     * @param list the ByteList to prepend.
     */
    public void prepend(ByteList list) {
        if (doValidate) {
            if (!isValid() || !list.isValid()) {
                throw new IllegalStateException("prepend on invalid byte lists.");
            }

            if (list == this) {
                throw new IllegalArgumentException(
                    "Cannot prepend a list to itself");
            }
        }

        // We're going to modify the ByteBlocks.  Make sure this list has
        // no shared blocks.
        list.copyOnWrite();

        ByteBlock lh;
        ByteBlock lt;
        long ll;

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
            list.dispose();
        }

        synchronized (this) {
            // The incoming chain is placed before the current head, and head generation then comes
            // from the new head.
            lt.setNext(head);
            head = lh;
            headGeneration = head.poGetGeneration();
            length += ll;
            lastBlock = null;
        }
    }


    /**
     * Create a clone of this ByteList.  The new list will share the same
     * contents as this list.
     */
    public Object clone() {
        ByteList list = alloc();

        synchronized (this) {
            // lock tail since that changes when appending to lists
            if (tail != null) {
                synchronized (tail) {
                    // Each block gains one reference for the clone. From here both lists share
                    // every block, and any writer must copy first.
                    for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
                        scan.incRefCount();
                    }
                }
            }

            list.pool = pool;
            list.head = head;

            if (list.head != null) {
                list.headGeneration = list.head.poGetGeneration();
            }

            list.tail = tail;
            list.length = length;
            // The clone takes over the read cache, since it sees the same blocks at the same
            // positions.
            list.lastBlock = lastBlock;
            list.lastIndex = lastIndex;

            if (list.doTrace) {
                logInstance(list, "clone");
                logRelation(this, list, "clone");
            }
        }

        return list;
    }


    /**
     * Copy all ByteBlock instances that are shared by multiple ByteLists.
     * After this call, any operation that would write to the contents of
     * this ByteList would not have any side effects to other ByteLists.
     */
    private void copyOnWrite() {
        // if the tail is not shared, then no prefix blocks are shared
        if (tail.ref == 1) {
            return;
        }

        // Rebuilds the chain. Blocks held only by this list are kept as they are. Each shared
        // block is replaced by a private copy, and this list drops its reference on the original,
        // so other lists keep their contents.
        ByteBlock newHead = null;
        ByteBlock newTail = null;
        ByteBlock next = null;

        synchronized (this) {
            // lock tail since that changes when appending to lists
            if (tail != null) {
                synchronized (tail) {
                    for (ByteBlock scan = head; scan != null; scan = next) {
                        next = scan.getNext();

                        ByteBlock copy;

                        // A reference count of 1 means only this list holds the block, so it can
                        // be reused in place.
                        if (scan.ref == 1) {
                            copy = scan;
                        } else {
                            copy = scan.copy();
                            scan.decRefCount();
                        }

                        if (newTail == null) {
                            newHead = copy;
                            newTail = copy;
                        } else {
                            newTail.setNext(copy);
                            newTail = copy;
                        }
                    }
                }
            }

            head = newHead;
            tail = newTail;
            lastBlock = null;

            if (head != null) {
                headGeneration = head.poGetGeneration();
            }
        }
    }


    /**
     * Get an input stream that will only read up to the specified number
     * of bytes.
     *
     * @param maxLen the maximum len of the read operation
     *
     * @return the input stream
     *
     * @throws ArrayIndexOutOfBoundsException if the specified len is greater
     *      than the length of this byte list.
     */
    public ByteListInputStream getInputStream(int maxLen) {
        // A maxLen equal to length is accepted.
        if (maxLen > length) {
            throw new ArrayIndexOutOfBoundsException(maxLen);
        }

        return ByteListInputStream.getInstance(this, maxLen, true);
    }


    /**
     * Get an input stream that will read up to the current length of the
     * byte list (as of this call).
     *
     * @return the input stream.
     */
    public ByteListInputStream getInputStream() {
        // The limit is fixed now, so bytes written after this call lie beyond the stream's end.
        return ByteListInputStream.getInstance(this, length, false);
    }


    /**
     * Get an output stream that will append to the end of this byte list.
     *
     * @return the output stream.
     */
    public ByteListOutputStream getOutputStream() {
        // Unshares before handing out a writer, since write only appends to tail and copies
        // nothing.
        copyOnWrite();

        return ByteListOutputStream.getInstance(this);
    }


    /**
     * Get the number of bytes in this ByteList.
     *
     * @return the number of bytes
     */
    public int getLength() {
        return length;
    }


    /**
     * Get the number of blocks required to form blocks from this ByteList.
     * Each block will be the specified max size or smaller.
     *
     * @param max the maximum block len
     *
     * @return the number of blocks required to form the set of blocks
     */
    public int getBlockCount(int max) {
        // c counts finished groups and n holds the bytes of the group being filled. Blocks are
        // never split. A block that would push n past max starts a new group, and a single block
        // larger than max forms a group alone. E.g. blocks of 40, 40 and 40 with max 100 give 2.
        int c = 0;
        int n = 0;

        synchronized (this) {
            // lock tail since that changes when appending to lists
            if (tail != null) {
                synchronized (tail) {
                    for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
                        int sz = (scan.length - scan.start);

                        if (n == 0) {
                            n += sz;

                            if (n > max) {
                                c++;
                                n = 0;
                            }
                        } else if ((n + sz) > max) {
                            c++;
                            n = sz;
                        } else {
                            n += sz;
                        }
                    }
                }
            }
        }

        if (n > 0) {
            c++;
        }

        return c;
    }


    /**
     * Extract up to the specified maximum number of bytes from this list
     * and place it into a new list, that is returned.  The contents of the
     * extracted list is removed from the head of this list.
     *
     * @param max the max len of the new list
     *
     * @return the new list.
     */
    public ByteList extractBlock(int max) {
        ByteList list = null;

        // We're going to modify the ByteBlocks.  Make sure this list has
        // no shared blocks.
        copyOnWrite();

        synchronized (this) {
            ByteBlock first = head;
            ByteBlock last = null;
            ByteBlock blk = head.getNext();
            ByteBlock prev = head;
            int size = first.length - first.start;

            // lock tail since that changes when appending to lists
            if (tail != null) {
                synchronized (tail) {
                    // The first block is always taken, even when it is larger than max. Following
                    // blocks are added while the running size stays within max. last ends as the
                    // final block taken.
                    while (last == null) {
                        if (blk == null) {
                            last = prev;
                        } else if ((size + blk.length - blk.start) > max) {
                            last = prev;
                            blk = blk.getNext();
                        } else {
                            size += blk.length - blk.start;
                            prev = blk;
                            blk = blk.getNext();
                        }
                    }
                }
            }

            // extract from the list
            head = last.getNext();
            last.setNext(null);
            length -= size;
            lastBlock = null;

            // The extracted chain becomes a new list that takes over the existing references;
            // nothing is copied and no count changes.
            list = getInstance(first, last);

            if (doTrace) {
                logRelation(this, list, "extractBlock");
            }

            // When every block was taken this list holds none, which isValid reports as invalid.
            if (head == null) {
                tail = null;
            } else {
                headGeneration = head.poGetGeneration();
            }
        }

        return list;
    }


    /**
     * Check if this list is valid.
     *
     * @return true if this list is valid.
     */
    public boolean isValid() {
        boolean valid;

        synchronized (this) {
            valid = (head != null);
        }

        return valid;
    }


    /**
     * Check if this byte list has been shared at all.
     *
     * @return true if any block in this list has been shared.
     */
    public boolean isShared() {
        boolean shared;

        synchronized (this) {
            // Only the tail is checked; copyOnWrite likewise treats an unshared tail as meaning no
            // earlier block is shared.
            shared = ((head != null) && (tail.ref > 1));
        }

        return shared;
    }


    /**
     * Dispose this byte buffer.  This will release all ByteBlock instances
     * associated with the list.
     */
    public void dispose() {
        if (doValidate) {
            validate(poGeneration);
        }

        synchronized (this) {
            // lock tail since that changes when appending to lists
            if (tail != null) {
                synchronized (tail) {
                    while (head != null) {
                        ByteBlock curr = head;
                        head = curr.getNext();
                        // Each block drops this list's reference, and blocks still held by clones
                        // stay alive.
                        curr.decRefCount();
                    }
                }
            }

            tail = null;
        }

        if (doValidate) {
            // The stack is captured so a later use after dispose can show where the dispose
            // happened.
            lastDispose = new RuntimeException("Last dispose of ByteList");
            disposeGeneration = poGeneration;
        }

        if (doTrace) {
            logInstance(this, "dispose");
        }

        super.dispose();
    }


    /**
     * Read the byte at the specified location in this ByteList.  This method
     * is used by the ByteListInputStream.
     *
     * @param at the byte index to read from
     *
     * @return the byte read
     *
     * @throws IOException if the location is not valid.
     */
    int read(int at) throws IOException {
        // setLast throws EOFException when no block holds position at.
        int blkOff = setLast(at);
        int value = 0;
        value |= (lastBlock.data[blkOff + lastBlock.start] & 0x0ff);

        return value;
    }


    /**
     * Read the next len bytes of this list beginning at the specified index
     * and place them into the destination buffer at the specified location.
     * No more than the source len or the maximum len of the destination
     * array segment will be read.  This method is used by the ByteListInputStream.
     *
     * @param at the index in this list to begin reading from
     * @param buf the buffer to fill
     * @param off the offset in the buffer to place the bytes
     * @param len the max len to read
     *
     * @return the number of bytes read
     *
     * @throws IOException if an IO error occurs
     */
    int read(int at, byte[] buf, int off, int len) throws IOException {
        int nBytes = 0;
        int blkOff = setLast(at);
        // Bytes left from at to the end of the list; none left is reported as -1, as InputStream
        // does.
        int avail = (length - at);

        if (avail == 0) {
            return -1;
        }

        if (len == 0) {
            return 0;
        }

        while ((len > 0) && (avail > 0)) {
            int n = Math.min(avail, len);

            int blkLen = (lastBlock.length - lastBlock.start);
            int blkLeft = blkLen - blkOff;

            n = Math.min(n, blkLeft);

            System.arraycopy(lastBlock.data, lastBlock.start + blkOff, buf,
                off, n);

            blkOff += n;
            avail -= n;
            off += n;
            len -= n;
            nBytes += n;

            // At a block boundary the cache moves forward, so the next call resumes here instead
            // of rescanning from head.
            if (blkOff == blkLen) {
                lastIndex += blkLen;
                lastBlock = lastBlock.getNext();
                blkOff = 0;

                if ((lastBlock == null) && (len > 0)) {
                    return nBytes;
                }
            }
        }

        if (nBytes == 0) {
            return -1;
        }

        return nBytes;
    }


    /**
     * Set the last block variable based on the specified location in this
     * byte list.  This method is a common subroutine of the read methods
     * used by clients.  It sets the last block referenced by a read
     * operation (if set) to the block containing the specified location,
     * the last index of that block and the offset in that block to read
     * from.  Note that the checks and read operation are not atomic.
     *
     * @param at the index of the location to read
     *
     * @return the offset in the last block of the specified location
     *
     * @throws IOException if this list is invalid.
     */
    private int setLast(int at) throws IOException {
        if (doValidate) {
            if (!isValid()) {
                throw new IOException("Read from invalid ByteList");
            }
        }

        int blkOff = 0;
        ByteBlock scan = head;

        // Reuses the cached block when at falls inside it. When at lies further on, the scan
        // resumes at the following block. A position before the cached block restarts from head.
        // E.g. a cached block at lastIndex 100 holding 50 bytes: at 120 gives offset 20, and at
        // 170 resumes at the next block with lastIndex 150 and offset 20.
        if (lastBlock != null) {
            int size = lastBlock.length - lastBlock.start;
            blkOff = at - lastIndex;

            if (blkOff < 0) {
                lastBlock = null;
                lastIndex = 0;
                blkOff = at;
            } else if (blkOff >= size) {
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
            // Empty blocks are skipped, because no offset is below their size of zero.
            for (; scan != null; scan = scan.getNext()) {
                int size = scan.length - scan.start;

                if (blkOff < size) {
                    lastBlock = scan;

                    break;
                } else {
                    lastIndex += size;
                    blkOff -= size;
                }
            }

            if (lastBlock == null) {
                throw new EOFException();
            }
        }

        return blkOff;
    }


    /**
     * Write the specified byte to the tail of this ByteList.  Expand as
     * required.  Only the last 8-bits of the int will be used.
     *
     * @param v the byte value to write
     *
     * @throws IOException if the list is read-only or invalid.
     */
    void write(int v) throws IOException {
        synchronized (this) {
            if (doValidate) {
                if (!isValid()) {
                    throw new IOException("Write to invalid ByteList");
                }

                if (pool == null) {
                    throw new IOException("Write to read-only ByteList");
                }

                if (isShared()) {
                    throw new IOException("Write to shared ByteList");
                }
            }

            int avail = (tail.data.length - tail.length);

            if (avail == 0) {
                ByteBlock blk = (ByteBlock) pool.alloc();
                avail = blk.data.length;
                tail.setNext(blk);
                tail = blk;
            }

            // tail.length marks the end of valid data in the block's array, while start marks its
            // beginning.
            tail.data[tail.length++] = (byte) v;
            length++;
        }
    }


    /**
     * Write len bytes from the specified buffer to this byte list.  The
     * specified byte buffer will not be retained.
     *
     * @param buf the buffer to read from
     * @param off the offset into the buffer to begin reading from
     * @param len the total len to read
     *
     * @throws IOException if the list is read-only or invalid.
     */
    void write(byte[] buf, int off, int len) throws IOException {
        synchronized (this) {
            if (doValidate) {
                if (!isValid()) {
                    throw new IOException("Write to invalid ByteList");
                }

                if (pool == null) {
                    throw new IOException("Write to read-only ByteList");
                }

                if (isShared()) {
                    throw new IOException("Write to shared ByteList");
                }
            }

            while (len > 0) {
                int avail = (tail.data.length - tail.length);

                if (avail == 0) {
                    ByteBlock blk = (ByteBlock) pool.alloc();
                    avail = blk.data.length;
                    tail.setNext(blk);
                    tail = blk;
                }

                // Copies only what fits in the tail, so a large buffer spans several blocks. E.g.
                // 10 bytes free and len 25: 10 go to the current tail and the next 15 to a freshly
                // allocated block.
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
     * Remove the specified number of bytes from the head of the byte list.
     *
     * @param len the number of bytes to consume.
     *
     * @throws ArrayIndexOutOfBoundsException if the len is greater than the current
     *      len of the byte list.
     */
    void consume(int len) {
        synchronized (this) {
            // Consuming exactly length empties the list and sets tail to null.
            if (len > length) {
                throw new ArrayIndexOutOfBoundsException(len);
            }

            while (len > 0) {
                int size = head.length - head.start;

                // lock tail since that changes when appending to lists
                synchronized (tail) {
                    if (size <= len) {
                        // remove the head block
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

                        if (head == null) {
                            tail = null;
                        }
                    } else {
                        // A partial consume moves start in place, so a shared head is copied first
                        // and the other lists' view stays unchanged.
                        if (head.ref > 1) {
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

                        // E.g. start 0 and length 64, consuming 10, leaves start 10 and 54
                        // readable bytes.
                        head.start += len;
                        length -= len;
                        len = 0;
                    }
                }
            }

            // Block offsets have moved, so the cached read position no longer holds.
            lastBlock = null;
        }
    }


    /**
     * Write the contents of this ByteList to the specified DataOutput.
     *
     * @param out the stream to write to
     *
     * @throws IOException if an IO error occurs
     */
    public void writeTo(DataOutput out) throws IOException {
        ByteBlock scan = head;

        while (scan != null) {
            // Only the live range from start to length of each block is written.
            out.write(scan.data, scan.start, scan.length - scan.start);
            scan = scan.getNext();
        }
    }


    /**
     * Read len bytes from the specified DataInput and append to this
     * ByteList.  Expand appropriately.
     *
     * @param in the input stream to read from
     * @param len max number of bytes to read
     *
     * @throws IOException if an IO error occurs
     */
    public void readFrom(DataInput in, int len) throws IOException {
        // We're going to modify the ByteBlocks.  Make sure this list has
        // no shared blocks.
        copyOnWrite();

        synchronized (this) {
            while (len > 0) {
                int avail = (tail.data.length - tail.length);

                if (avail == 0) {
                    ByteBlock blk = (ByteBlock) pool.alloc();
                    tail.setNext(blk);
                    tail = blk;
                    avail = blk.data.length;
                }

                int nRead = Math.min(avail, len);

                // readFully fills all nRead bytes or throws; chunks already copied in earlier
                // passes stay appended.
                in.readFully(tail.data, tail.length, nRead);

                tail.length += nRead;
                length += nRead;
                len -= nRead;
            }
        }
    }


    /**
     * Compute a checksum over the contents of this ByteList.
     *
     * @param crc the checksum to update
     * @return the low 32 bits of the checksum value
     */
    public int getCRC(Checksum crc) {
        for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
            crc.update(scan.data, scan.start, scan.length - scan.start);
        }

        return (int) crc.getValue();
    }


    /**
     * Write the contents of this ByteList to an asynchronous endpoint.
     *
     * @param ep the endpoint to write to
     * @param lst told when a write that could not complete at once completes
     * @return true if the contents were written at once
     *
     * @throws IOException if the write cannot be started
     */
    public boolean writeTo(AsyncEndpoint ep, final ProtocolIOListener lst)
        throws IOException {
        byte[] buf = new byte[getLength()];
        int off = 0;

        for (ByteBlock scan = head; scan != null; scan = scan.getNext()) {
            System.arraycopy(scan.data, scan.start, buf, off, scan.length - scan.start);
            off += scan.length - scan.start;
        }

        return ep.beginWriteFully(buf, 0, off, new AsyncIOAdapter() {
            public void writeComplete(AsyncIORequest req) {
                IOException iox = null;

                try {
                    req.finishRequest();
                } catch (IOException x) {
                    iox = x;
                }
                lst.protocolWriteComplete(iox);
            }
        });
    }


    /**
     * Read len bytes from an asynchronous endpoint and append them to this
     * ByteList.
     *
     * @param ep the endpoint to read from
     * @param len the number of bytes to read
     * @param lst told when a read that could not complete at once completes
     * @return true if the bytes were read at once
     *
     * @throws IOException if the read fails or the stream ends first
     */
    public boolean readFrom(final AsyncEndpoint ep, final int len,
        final ProtocolIOListener lst) throws IOException {
        final byte[] buf = new byte[len];

        class Reader extends AsyncIOAdapter {
            int got = 0;

            // Reads until the bytes are all in or a read is left pending; true when all are in.
            boolean fill(int n) throws IOException {
                while (n != 0) {
                    if (n < 0) {
                        throw new EOFException();
                    }
                    got += n;
                    if (got == len) {
                        readFrom(new DataInputStream(new ByteArrayInputStream(buf)), len);
                        return true;
                    }
                    n = ep.beginRead(buf, got, len - got, this);
                }
                return false;
            }

            public void readComplete(AsyncIORequest req) {
                try {
                    if (!fill(req.finishRequest())) {
                        return;
                    }
                } catch (IOException x) {
                    lst.protocolReadComplete(x);
                    return;
                }
                lst.protocolReadComplete(null);
            }
        }

        Reader reader = new Reader();

        return (len == 0) || reader.fill(ep.beginRead(buf, 0, len, reader));
    }


    /**
     * Return a description of this ByteList for debugging purposes.  The
     * description should describe each block in the list with has a start, len
     * and buffer size.
     *
     * @return the description.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ByteList[");
        buf.append(length);
        buf.append(" bytes(");

        ByteBlock blk = head;

        while (blk != null) {
            buf.append("<");

            if (blk.start != 0) {
                buf.append(blk.start);
                buf.append(":");
            }

            buf.append(blk.length);
            buf.append("/");
            buf.append(blk.data.length);
            buf.append(">");
            blk = blk.getNext();
        }

        buf.append(")]");

        return buf.toString();
    }


    /**
     *Log a formatted exception with instance logging flag enabled.
     *
     * @param inst the instance description to use in the formatted exception.
     * @param method the method name to include in the description.
     */
    private static void logInstance(ByteList inst, String method) {
        Class cls;

        if (J_BYTE_LIST == null) {
            cls = classForName("com.dormelio.jinx.ByteList");
            J_BYTE_LIST = cls;
        } else {
            cls = J_BYTE_LIST;
        }

        // Locking on the class serializes trace output across all ByteList instances.
        synchronized (cls) {
            Debug.exception(inst, method,
                new RuntimeException("(" + System.identityHashCode(inst) + ","
                    + inst.poGeneration + ")"), true);
        }
    }


    /**
     * Log a formatted message with instance logging flag enabled.
     *
     * @param src the first instance
     * @param dst the second instance
     * @param method the method name to log with.
     */
    private static void logRelation(ByteList src, ByteList dst, String method) {
        Class cls;

        if (J_BYTE_LIST == null) {
            cls = classForName("com.dormelio.jinx.ByteList");
            J_BYTE_LIST = cls;
        } else {
            cls = J_BYTE_LIST;
        }

        synchronized (cls) {
            Debug.message(src, method,
                "(" + System.identityHashCode(src) + "," + src.poGeneration
                + ") ==> (" + System.identityHashCode(dst) + ","
                + dst.poGeneration + ")");
        }
    }


    /**
     * Validate the list.
     *
     * @param count the expected generation count.
     */
    public void validate(long count) {
        if (!doValidate) {
            return;
        }

        // An instance that is disposed, or that the pool has since handed out under a generation
        // other than count, is treated as used after dispose.
        if (poDisposed || (count != poGeneration)) {
            RuntimeException reusedEx = new RuntimeException("ByteList used after dispose.");

            Class cls;

            if (J_BYTE_LIST == null) {
                cls = classForName("com.dormelio.jinx.ByteList");
                J_BYTE_LIST = cls;
            } else {
                cls = J_BYTE_LIST;
            }

            synchronized (cls) {
                String pfx = "(" + System.identityHashCode(this) + ",";
                String sfx = poDisposed ? ",disposed)" : ")";
                Debug.exception(this, "validate", reusedEx, true,
                    pfx + poGeneration + sfx);

                if (lastDispose != null) {
                    Debug.exception(this, "validate", lastDispose, true,
                        pfx + disposeGeneration + ")");
                } else {
                    Debug.error(this, "validate", pfx + disposeGeneration + ")");
                }
            }

            throw reusedEx;
        }

        synchronized (this) {
            // lock tail since that changes when appending to lists
            if (tail != null) {
                synchronized (tail) {
                    head.validate(headGeneration, 1, 1);
                }
            }
        }
    }


    /**
     * A static subroutine that properly catches ClassNotFoundException and
     * throws a NoClassDefFoundError instead.
     *
     * @param className name of class to find.
     *
     * @return Class
     *
     * @throws NoClassDefFoundError if className is not found.
     */
    static Class classForName(String className) {
        try {
            // The checked exception becomes an Error, so callers need no throws clause.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
