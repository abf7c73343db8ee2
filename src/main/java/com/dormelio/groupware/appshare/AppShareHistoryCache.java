package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

/**
 * A transmission history cache implementation.
 *
 */
public final class AppShareHistoryCache
{
    // Target load factor of the hash table
    private static final double HASH_LOAD_FACTOR    = 0.75;

    /**
     * This can be smaller than forward.length after setCapacity shrinks the cache. The arrays are
     * kept, and only maxSize slots stay in use.
     */
    private int                 maxSize             = 0; // Maximum capacity
    private int                 curSize             = 0; // Actual # of entries
    /**
     * The slot the next insert writes to. Once the ring has wrapped, it holds the oldest entry.
     * Always in 0..forward.length-1.
     */
    private int                 head                = 0; // Index of oldest
    /**
     * Counts every insert and is never lowered by eviction or purge.
     */
    private int                 tileCount           = 0; // # of unique tiles
    private int                 hitCount            = 0; // # of hits
    private int                 bytesCached         = 0; // # of bytes cached
    private int                 userID              = 0; // Host user ID

    /**
     * An entry's slot index in this array is its ID. That is the value returned by
     * lookupDuplicate(AppShareTileDefn) and accepted by lookupDuplicate(int).
     */
    private CacheEntry[]        forward             = null; // Id to data
    /**
     * Hash buckets, getHashSize(forward.length) of them. Entries sharing a bucket are chained
     * through CacheEntry.collide.
     */
    private CacheEntry[]        reverse             = null; // Hash to ID
    /**
     * Guards all state. Each public method that touches the tables wraps it in
     * Debug.lockEnter/lockLeave, and leaves in finally so the pair stays matched on early return
     * or exception.
     */
    private Object              lock                = new Object();

    /**
     * One entry in the history cache.
     *
     */
    private static final class CacheEntry
    {
        /**
         * Rough per-entry size, used only by getTotalBytes.
         */
        public static final int     OVERHEAD    = 32; // Java overhead
        public int                  ID          = -1;
        public int                  hash        = 0;
        public CacheEntry           collide     = null;
        public AppShareTileDefn                  item        = null;

        /**
         * Returns this entry to "default state".
         *
         */
        public final void wipe()
        {
            collide = null;
            item = null;
            // ID -1 marks an unused entry.
            ID = -1;
            hash = 0;
        }

        /**
         * Gets the actual size of the cached object.
         *
         * @return the cached size, in bytes.
         */
        public final int getCachedLength()
        {
            return item == null ? 0 : item.getCachedLength();
        }

        /**
         * Gets the "identity" of this element. Only meaningful if the element
         * has not been forgotten yet.
         *
         * @return a String representation of the cached tile.
         */
        public final String toString()
        {
            return "ID=" + ID + " " + ((item == null) ? "" : item.toString());
        }
    }

    /**
     * Creates a new cache.
     *
     * @param uid
     *            the recipient's user ID.
     * @param cacheSize
     *            the maximum number of tiles to cache.
     */
    public AppShareHistoryCache(int uid, int cacheSize)
    {
        // cacheSize sets both maxSize and the forward array length. The reverse table is sized
        // from it.
        userID = uid;
        maxSize = cacheSize;

        bytesCached = 0;
        head = 0;
        forward = new CacheEntry[cacheSize];
        for (int ix = 0; ix < forward.length; ix++ )
        {
            forward[ix] = null;
        }

        // For example, 100 tiles give 135 buckets.
        int hashSize = getHashSize(maxSize);
        reverse = new CacheEntry[hashSize];
        for (int ix = 0; ix < reverse.length; ix++ )
        {
            reverse[ix] = null;
        }
    }

    /**
     * Resets the capacity of this history cache. Both growing and shrinking are
     * allowed. The actual tiles that might be lost, if any, are not picked in
     * any particular order.
     *
     * @param cap
     *            the new cache capacity.
     * @exception IllegalArgumentException
     *                if the specified capacity is less than one or if it is
     *                greater than 65536.
     */
    public final void setCapacity(int cap)
    {
        // Capacity must be 1..65536. Asking for the current capacity returns at once without
        // taking the lock.
        if (cap < 1 || cap > 65536)
        {
            throw new IllegalArgumentException("Invalid cache size: " + cap);
        }
        else if (cap == maxSize)
        {
            return;
        }

        Debug.lockEnter(this, "setCapacity", "AppShare History Cache lock",
                lock);
        try
        {
            synchronized (lock)
            {
                // Both fill states are taken before any change, so only a change in fullness is
                // logged below.
                boolean wasFull = (curSize == maxSize);
                boolean isFull = (curSize >= cap);

                // Growing past the array length rebuilds both tables. reallocCache then sets
                // maxSize to cap itself.
                if (cap > forward.length)
                {
                    // Need to reallocate arrays

                    reallocCache(cap);
                }

                // Shrinking keeps the arrays at their length and clears every slot outside the cap
                // slots ending at head, that is head-cap+1 through head, wrapping. Example: with
                // length 10 and cap 4, head 7 keeps slots 4..7, and head 1 keeps 8, 9, 0 and 1.
                if (cap < maxSize)
                {
                    // Purge any elements that might be out of range

                    // Clear what wraps around to the beginning...
                    for (int ix = 0; ix <= (head - cap); ix++ )
                    {
                        if (forward[ix] != null)
                        {
                            // forgetItem must run before wipe. It needs the entry's item and hash
                            // to unlink it from reverse and to lower the byte and entry counts.
                            forgetItem(ix);
                            forward[ix].wipe();
                            forward[ix] = null;
                        }
                    }

                    // One past the last slot to clear when the window wraps: length-(cap-head-1).
                    // With length 10, cap 4 and head 1 this is 8, so slots 2..7 are cleared.
                    int term = forward.length - ((cap - head) - 1); // exclusive
                    // When head >= cap the window does not wrap, and the value exceeds the length.
                    // For example, head 7 and cap 4 give 14, clamped to 10, so slots 8..9 are
                    // cleared.
                    if (term > forward.length)
                    {
                        term = forward.length;
                    }

                    // Clear what starts at head location and moves to end...
                    for (int ix = head + 1; ix < term; ix++ )
                    {
                        if (forward[ix] != null)
                        {
                            forgetItem(ix);
                            forward[ix].wipe();
                            forward[ix] = null;
                        }
                    }
                }

                // From here on, insert evicts one slot per write while maxSize is below
                // forward.length.
                maxSize = cap;

                if ((isFull != wasFull) && AppShareDebug.CACHE_FILL.show())
                {
                    if (isFull)
                    {
                        Debug.message(this, "setCapacity",
                                "Cache for " + userID
                                        + " is now full (" + maxSize + ")");
                    }
                    else
                    {
                        Debug.message(this, "setCapacity",
                                "Cache for " + userID
                                        + " is no longer full (" + curSize
                                        + " of " + maxSize + ")");
                    }
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "setCapacity", "AppShare History Cache lock",
                    lock);
        }
    }

    /**
     * Computes the hash size. Hash size is always an odd number.
     *
     * @param size
     *            the capacity of the main <code>forward</code> array.
     * @return the recommended size to use for the hash array.
     */
    private static int getHashSize(int size)
    {
        // Divides by the 0.75 load factor and forces the result odd. For example, 100 gives 134,
        // then 135, and 1 gives 3.
        int hashSize = (int) ((double) size / HASH_LOAD_FACTOR + 1.0);
        hashSize |= 1;
        return hashSize;
    }

    /**
     * Creates an empty new cache of <code>cap</code> capacity, repopulates it
     * with the elements of the current cache, and throws the old cache away.
     *
     * @param cap
     *            the new capacity.
     */
    private final void reallocCache(int cap)
    {
        // Only growth is handled. A capacity at or below maxSize leaves the tables untouched.
        if (cap <= maxSize)
        {
            return;
        }

        CacheEntry[] oldFwd = forward;
        CacheEntry[] oldRev = reverse;
        CacheEntry[] newFwd = new CacheEntry[cap];
        CacheEntry[] newRev = new CacheEntry[getHashSize(cap)];
        for (int ix = 0; ix < newRev.length; ix++ )
        {
            newRev[ix] = null;
        }

        for (int ix = 0; ix < newFwd.length; ix++ )
        {
            if (oldFwd == null || ix >= oldFwd.length || oldFwd[ix] == null
                    || oldFwd[ix].item == null)
            {
                newFwd[ix] = null;
            }
            else
            {
                // A fresh entry is built for each slot, so no collide link from the old chains
                // carries into the new table. The old entries can then be wiped without touching
                // the new ones.
                CacheEntry ent = new CacheEntry();
                ent.item = oldFwd[ix].item;
                // Items stay at the same index, so IDs already handed out still refer to the same
                // tile.
                ent.ID = ix;
                ent.collide = null;
                // The bucket must be recomputed because the table length changed. hashCode may be
                // negative, hence the correction.
                int hc = ent.item.hashCode() % newRev.length;
                if (hc < 0)
                {
                    hc += newRev.length;
                }
                ent.hash = hc;
                newFwd[ix] = ent;

                if (newRev[hc] != null)
                {
                    CacheEntry cur = newRev[hc];
                    // Items are matched by reference. A second slot holding the same instance is
                    // not chained, so it is reachable only through forward.
                    while ((cur != null) && (cur.item != ent.item))
                    {
                        if (cur.collide == null)
                        {
                            cur.collide = ent;
                            break;
                        }
                        cur = cur.collide;
                    }
                }
                else
                {
                    newRev[hc] = newFwd[ix];
                }
            }
        }

        forward = newFwd;
        reverse = newRev;
        // Equals cap, the new array length.
        maxSize = forward.length;
        if (curSize < maxSize)
        {
            head = curSize; // next after the last one
        }
        else
        {
            head = 0;
            curSize = maxSize;
        }

        // The new tables no longer reference the old entries. Wiping them drops their item and
        // chain references.
        for (int ix = 0; ix < oldFwd.length; ix++ )
        {
            if (oldFwd[ix] != null)
            {
                oldFwd[ix].wipe();
                oldFwd[ix] = null;
            }
        }
        for (int ix = 0; ix < oldRev.length; ix++ )
        {
            oldRev[ix] = null;
        }
    }

    /**
     * Gets the current size of this cache.
     *
     * @return the number of tiles currently in this cache.
     */
    public final int size()
    {
        return curSize;
    }

    /**
     * Gets the maximum capacity of this cache.
     *
     * @return the maximum number of tiles this cache can hold.
     */
    public final int capacity()
    {
        return maxSize;
    }

    /**
     * Gets the total number of tiles inserted into this cache so far.
     *
     * @return the total number of tiles that went through this cache.
     */
    public final int getTiles()
    {
        return tileCount;
    }

    /**
     * Gets the total number of successful duplicate lookups.
     *
     * @return the number of lookups that found a cached tile.
     */
    public final int getHits()
    {
        return hitCount;
    }

    /**
     * Gets the number of bytes currently held in this cache.
     *
     * @return the number of bytes cached (native representation size, not the
     *         actual Java size of this cache).
     */
    public final int getBytesCached()
    {
        return bytesCached;
    }

    /**
     * Gets the approximated total number of bytes a history cache of this
     * capacity will use.
     *
     * @return the actual size of this cache, in bytes.
     */
    public final int getTotalBytes()
    {
        int result = bytesCached + (CacheEntry.OVERHEAD * this.curSize);
        // The estimate counts 8 bytes per array slot plus 4 per array. Example: 100 entries, no
        // bytes cached, and arrays of 100 and 135 slots give 3200 + 804 + 1084 = 5088.
        result += (8 * this.forward.length) + 4; // 64-bit VM
        result += (8 * this.reverse.length) + 4; // " "
        return result;
    }

    /**
     * Gets a string description of this cache.
     *
     * @return an informative description of this cache.
     */
    public String toString()
    {
        double hitRate = 0.0;
        String cachedSuffix = "";
        String totalSuffix = "";
        int denom = tileCount + hitCount;

        if (denom > 0)
        {
            // rounded to tenths of a percent
            hitRate = ((this.hitCount * 1000 + denom / 2) / denom) / 10.0;
        }

        // Values are held times 100 to keep two decimals. Above 4096 they are divided by 1024,
        // rounding to nearest, and marked K. Above 4096K they are divided again and marked M.
        // Example: 10000 bytes gives 977, printed as 9.77K.
        long cachedLen = (long) getBytesCached() * 100;
        if (cachedLen > (100 * 4096))
        {
            cachedLen = (cachedLen + 512) / 1024;
            cachedSuffix = "K";
            if (cachedLen > (100 * 4096))
            {
                cachedLen = (cachedLen + 512) / 1024;
                cachedSuffix = "M";
            }
        }

        long totalLen = (long) getTotalBytes() * 100;
        if (totalLen > (100 * 4096))
        {
            totalLen = (totalLen + 512) / 1024;
            totalSuffix = "K";
            if (totalLen > (100 * 4096))
            {
                totalLen = (totalLen + 512) / 1024;
                totalSuffix = "M";
            }
        }

        return "HistoryCache: Size=" + this.curSize + "/" + this.maxSize + " ("
                + forward.length + ")" + " Tiles=" + this.tileCount
                + " CachedBytes=" + ((double) cachedLen / 100.0)
                + cachedSuffix + " TotalBytes=" + ((double) totalLen / 100.0)
                + totalSuffix + " Hits=" + this.hitCount + " Rate=" + hitRate
                + "%";
    }

    /**
     * Inserts an object into the cache. Note that if the capacity of this cache
     * is less than the size of the internal arrays, data must be dropped as it
     * gets added.
     *
     * @param obj
     *            the object to cache.
     */
    public void insert(AppShareTileDefn obj)
    {
        // Null is ignored and counts nothing.
        if (obj == null)
        {
            return;
        }

        Debug.lockEnter(this, "insert", "AppShare History Cache lock", lock);
        try
        {
            synchronized (lock)
            {
                CacheEntry discard = null;
                boolean wasFull = (curSize == maxSize);

                // After a shrink, only maxSize slots may stay filled, so the slot maxSize behind
                // head is cleared first. Example: with length 10, maxSize 4 and head 7, slot 3 is
                // cleared. With maxSize 1 the cleared slot is the one just before head.
                if (maxSize < forward.length)
                {
                    int pos = (head - maxSize + forward.length)
                            % forward.length;
                    discard = forward[pos];
                    if (forward[pos] != null)
                    {
                        forgetItem(pos);
                        forward[pos].wipe();
                        forward[pos] = null;
                    }
                }

                if (forward[head] == null)
                {
                    // When the head slot is empty, the evicted entry object is reused.
                    if (discard == null)
                    {
                        forward[head] = new CacheEntry();
                    }
                    else
                    {
                        forward[head] = discard;
                    }
                }
                else
                {
                    // Writing to an occupied slot evicts its tile. The entry object is kept and
                    // relinked.
                    forgetItem(head);
                }
                forward[head].item = obj;
                // The ID equals the slot, which is what both lookups return and accept.
                forward[head].ID = head;
                // The bucket is taken mod reverse.length. hashCode may be negative, so the result
                // is shifted into range.
                forward[head].hash = obj.hashCode() % reverse.length;
                if (forward[head].hash < 0)
                {
                    forward[head].hash += reverse.length;
                }
                insertRev(forward[head]);

                curSize++;
                tileCount++;
                bytesCached += obj.getCachedLength();
                // Wraps at the array length, not at maxSize. The eviction above keeps the live
                // window at maxSize slots.
                head = (head + 1) % forward.length; // wrap around
                boolean isFull = (curSize == maxSize);
                if (AppShareDebug.CACHE_FILL.show())
                {
                    if (!wasFull && isFull)
                    {
                        Debug.message(this, "insert",
                                "Cache for " + userID
                                        + " is now full (" + maxSize + ")");
                    }

                    if (head == 0)
                    {
                        Debug.message(this, "insert",
                                "Cache for " + userID
                                        + " has rolled over.");
                    }
                }

                // When the cache flag is on, prints stats every 500 inserts.
                if ((tileCount % 500 == 0) && AppShareDebug.CACHE.show())
                {
                    Debug.message(this.toString());
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "insert", "AppShare History Cache lock", lock);
        }
    }

    /**
     * Forgets the element at the indicated slot in the forward map.
     *
     * @param pos
     *            the location of the object to forget.
     */
    private final void forgetItem(int pos)
    {
        // The slot must be non-null, which callers check. An entry with no item is already
        // forgotten, so the counts are never lowered twice.
        if (forward[pos].item != null)
        {
            bytesCached -= forward[pos].item.getCachedLength();
            // Must run before wipe, which clears the item and hash this relies on.
            removeRev(forward[pos]);
            curSize--;
        }
    }

    /**
     * Tries to find a duplicate of a given object, given its ID.
     *
     * @param origID
     *            the ID of the object to look for.
     * @return the first object in this cache whose correlated value is
     *         equivalent to the item with the correlation ID specified, or
     *         <code>null</code> if no duplicates were found.
     */
    public AppShareTileDefn lookupDuplicate(int origID)
    {
        // The ID is a slot index. If the slot has been reused since the ID was issued, the tile
        // now in it is returned.
        if (origID < 0 || origID >= forward.length)
        {
            return null;
        }

        Debug.lockEnter(this, "lookupDuplicate", "AppShare History Cache lock", lock);
        try
        {
            synchronized (this.lock)
            {
                CacheEntry ent = forward[origID];
                if (ent == null || ent.item == null)
                {
                    return null;
                }
                else
                {
                    // Both lookup forms count a hit. isDuplicate does not.
                    hitCount++;
                    return ent.item;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "lookupDuplicate", "AppShare History Cache lock", lock);
        }
    }

    /**
     * Tries to find a duplicate of a given object.
     *
     * @param obj
     *            the object to look for.
     * @return the correlation ID of the first object in this cache that
     *         "equals" the one being looked for, or <code>-1</code> if no
     *         duplicates were found.
     */
    public int lookupDuplicate(AppShareTileDefn obj)
    {
        Debug.lockEnter(this, "lookupDuplicate-rev", "AppShare History Cache lock", lock);
        try
        {
            synchronized (this.lock)
            {
                // The match is by reference, not equals(), so only the same tile instance is
                // found.
                CacheEntry ent = findRev(obj);

                if ((ent == null) || (ent.item == null))
                {
                    return -1;
                }
                else
                {
                    hitCount++;
                    return ent.ID;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "lookupDuplicate-rev", "AppShare History Cache lock", lock);
        }
    }

    /**
     * Checks if a specified object is present in this cache and it has not been
     * dropped yet.
     *
     * @param obj
     *            the object to look for.
     * @return <code>true</code> if an object "equal to" the one passed in has
     *         been cached and is still available, <code>false</code> if it has
     *         not been cached or it was cached but dropped.
     */
    public boolean isDuplicate(AppShareTileDefn obj)
    {
        Debug.lockEnter(this, "isDuplicate", "AppShare History Cache lock", this.lock);
        try
        {
            synchronized (this.lock)
            {
                CacheEntry ent = findRev(obj);

                if ((ent == null) || (ent.item == null))
                {
                    return false;
                }
                else
                {
                    return (ent.ID >= 0);
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "isDuplicate", "AppShare History Cache lock", this.lock);
        }
    }

    /**
     * Clears out this cache. Sets the size to zero and clears all the data
     * currently in there.
     */
    public void purge()
    {
        if (AppShareDebug.CACHE.show())
        {
            Debug.message(this, "purge", this.toString());
        }

        Debug.lockEnter(this, "purge", "AppShare History Cache lock", this.lock);
        try
        {
            synchronized (this.lock)
            {
                // Only contents are cleared. Capacity, array sizes, tileCount and hitCount are
                // kept.
                head = 0;
                curSize = 0;
                this.bytesCached = 0;

                if (forward != null)
                {
                    for (int ix = 0; ix < forward.length; ix++ )
                    {
                        if (forward[ix] != null)
                        {
                            forward[ix].wipe();
                        }
                        forward[ix] = null;
                    }
                }

                if (reverse != null)
                {
                    for (int ix = 0; ix < reverse.length; ix++ )
                    {
                        reverse[ix] = null;
                    }
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "purge", "AppShare History Cache lock", this.lock);
        }
    }

    /**
     * Inserts an entry into the reverse map.
     *
     * @param ent
     *            the entry to add.
     */
    private final void insertRev(CacheEntry ent)
    {
        if (reverse == null)
        {
            return;
        }
        else if ((ent == null) || (ent.item == null))
        {
            return;
        }

        // Reset first so that a reused entry does not carry its old chain into the new bucket.
        ent.collide = null;
        if (reverse[ent.hash] == null)
        {
            reverse[ent.hash] = ent;
            return;
        }

        for (CacheEntry cur = reverse[ent.hash]; cur != null; cur = cur.collide)
        {
            // Compared by reference, so the same instance is linked only once.
            if (cur.item == ent.item)
            {
                break; // collision with self -> double add
            }
            else if (cur.collide == null)
            {
                // New entries go at the end of the chain.
                cur.collide = ent;
                break;
            }
        }
    }

    /**
     * Removes an entry from the reverse map.
     *
     * @param ent
     *            the entry to remove.
     */
    private final void removeRev(CacheEntry ent)
    {
        // Entries are matched by item reference, not by entry object. The first one in the bucket
        // holding that item is unlinked.
        if (ent == null)
        {
            return;
        }
        else if (reverse == null)
        {
            return;
        }
        else if (reverse[ent.hash] == null)
        {
            return;
        }
        else if (reverse[ent.hash].item == ent.item)
        {
            reverse[ent.hash] = reverse[ent.hash].collide;
            return;
        }

        CacheEntry cur = reverse[ent.hash];
        while (cur.collide != null)
        {
            CacheEntry next = cur.collide;
            if (next.item == ent.item)
            {
                cur.collide = next.collide;
                // Detaches the removed entry so its stale link cannot be followed later.
                next.collide = null;
                break;
            }
            cur = next;
        }
    }

    /**
     * Lookup entry by value.
     *
     * @param obj
     *            value to find
     * @return CacheEntry thats holds value obj, null if not found
     */
    private final CacheEntry findRev(AppShareTileDefn obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (reverse == null)
        {
            return null;
        }

        // Same bucket rule as insert: hashCode mod the table length, corrected when negative.
        int hash = obj.hashCode() % reverse.length;
        if (hash < 0)
        {
            hash += reverse.length;
        }

        CacheEntry cur = reverse[hash];
        // Reference comparison, so equal but distinct tiles are not found.
        while ((cur != null) && (cur.item != obj))
        {
            cur = cur.collide;
        }

        return cur;
    }
}
