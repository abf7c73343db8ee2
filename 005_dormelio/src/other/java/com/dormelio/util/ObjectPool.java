package com.dormelio.util;

/**
 * 
 * </br></br>Instances of PooledObject classes are allocated and deallocated
 * from the pool by calling alloc() and dispose() respectively.  The
 * pool can <EM>scavenge</EM> unused objects from time to time in order to keep
 * the size of the pool in check.
 * </br></br>To implement the scavenge function, the pool keeps track of objects
 * that are unallocated for one entire interval of the scavange interval.
 * Each object has a <EM>generation</EM> counter, which is incremented each
 * time it is allocated.
 * </br></br>The pool itself is maintained as an unordered queue, with
 * allocate and dispose actions implemented by taking objects from or returning
 * objects to the head of the queue.  This creates an LRU policy, whereby
 * residence in the free list for a single scan period without being allocated
 * causes an object to be scavenged.
 * </br></br>Records of the pool size, churn rate, allocation count, etc. are
 * also kept, and are logged when diagnostics are enabled using debug flag.
 *
 */
public class ObjectPool {
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes between scavenges.
     */
    public static final long DEFAULT_SCAVENGE_INTERVAL = 1000 * 60 * 5;

    private PooledObject head = null;
    private PooledObject tail = null;
    private Class type = null;
    /**
     * Head of the free list at the last scavenge; it and every node after it stayed free for a
     * whole interval. Alloc moves it forward as those nodes are taken.
     */
    private PooledObject oldHead = null;
    /**
     * The first object freed after the last scavenge, which links into the old run; cutting its
     * poNext drops that run. Null while nothing new has been freed.
     */
    private PooledObject oldUnlink = null;
    private long interval;
    private long nextScavenge;
    private long lastScavenge = System.currentTimeMillis();
    private long nLastScavenge = 0;
    // Statistics.
    private long nNews = 0;
    private long nAllocs = 0;
    private long nFrees = 0;
    private int nFree = 0;
    /**
     * Objects freed since the last scavenge and still in the list; after the next scavenge only
     * these remain.
     */
    private int nCurGen = 0;
    
    static Class pooledObjectClass;

    /**
     * </br></br>Sets up an object pool which will contain PooledObject
     * objects of the specified type.  Sets scavenge interval to the
     * default interval.
     * </br></br>
     * @param cls  The class object for the type of objects to pool
     */
    public ObjectPool(Class cls) {
        this(cls, DEFAULT_SCAVENGE_INTERVAL);
    }

    /**
     * </br></br>Sets up an object pool which will contain PooledObject
     * objects of the specified type.
     * </br></br>
     * @param cls  The class object for the type of objects to pool
     * @param scavenge  The interval in milliseconds between successive
     *									object scavanges.
     */
    public ObjectPool(Class cls, long scavenge) {
        // The PooledObject class is looked up by name once and cached in the static field.
        if(!(pooledObjectClass == null ? (pooledObjectClass = classForName(
                "com.dormelio.util.PooledObject")) : pooledObjectClass)
                .isAssignableFrom(cls))
            throw new IllegalArgumentException(
                    String.valueOf(String.valueOf((new StringBuffer("Class ")).
                            append(cls.getName()).append(
            " does not implement PooledObject."))));
        interval = scavenge;
        type = cls;
        // Runs on an empty list only to set nextScavenge; type must be set first because the
        // diagnostic message uses it.
        scavenge(System.currentTimeMillis());
        try {
            // A throwaway instance makes construction or poInit failures show here rather than at
            // the first alloc.
            PooledObject inst = (PooledObject)cls.newInstance();
            inst.poInit();
        } catch(Exception ex) {
            throw new IllegalArgumentException(
                    String.valueOf(String.valueOf((new StringBuffer(
                            "Unable to instantiate class ")).append(
                            cls.getName()).append("\n  ").append(ex))));
        }
    }

    /**
     * </br></br>Allocates a new or recycled PooledObject from
     * the pool represented by this objet.
     */
    public PooledObject alloc() {
        PooledObject obj = null;
        boolean doNew = false;
        synchronized(this) {
            if(head == null) {
                doNew = true;
                nNews++;
            } else {
                // Taking the only newly freed object leaves oldHead directly below head, so there
                // is no link left to cut.
                if(oldUnlink == head)
                    oldUnlink = null;
                obj = head;
                head = obj.poNext;
                if(oldHead == obj)
                    oldHead = head;
                if(head == null)
                    tail = null;
                // Allocations past the new run take old objects, which nCurGen never counted, so
                // it stops at zero.
                if(nCurGen > 0)
                    nCurGen--;
                nFree--;
            }
            nAllocs++;
        }
        // The new instance is built outside the pool lock. On failure null is returned, with
        // nAllocs already counted.
        if(doNew)
            try {
                obj = (PooledObject)type.newInstance();
                obj.poPool = this;
            } catch(Throwable t) {
                Debug.exception(this, "alloc", t, true,
                        String.valueOf(String.valueOf((new StringBuffer
                                (" while allocating ")).append(type.getName()))));
                return null;
            }
        synchronized(obj) {
            // Only disposed objects may be handed out; fresh instances start disposed.
            if(!obj.poDisposed)
                throw new RuntimeException(
                "Allocate of undisposed object!!!");
            obj.poNext = null;
            obj.poDisposed = false;
            obj.poGeneration++;
            obj.poInit();
        }
        return obj;
    }

    /**
     * </br></br>Frees the specified object and returns it to the pool.
     *
     * @param obj  The PooledObject object to return to the pool.
     */
    public void free(PooledObject obj) {
        long now = System.currentTimeMillis();
        synchronized(this) {
            if(obj.poDisposed)
                throw new RuntimeException(
                "Dispose of already disposed object!!!");
            // Scavenging happens only here, so a pool that sees no frees is never trimmed. It runs
            // before the push, so this object opens the new run.
            if(now > nextScavenge)
                scavenge(now);
            obj.poNext = head;
            obj.poDisposed = true;
            head = obj;
            if(tail == null)
                tail = obj;
            nFrees++;
            nFree++;
            nCurGen++;
            // The first free after a scavenge marks where the new run meets the old one.
            if(oldHead != null && oldUnlink == null)
                oldUnlink = obj;
        }
    }

    /**
     * Drops the objects that stayed unallocated since the previous
     * scavenge and starts a new interval.
     */
    private void scavenge(long now) {
        if(UtilDebug.OBJECT_POOL.show()) {
            long period = now - lastScavenge;
            long count = nAllocs - nLastScavenge;
            float secs = (float)period / 1000F;
            Debug.message(String.valueOf(String.valueOf((new StringBuffer(
                    "Scavenging ")).append(nFree - nCurGen).append(" ")
                    .append(type.getName()).append(
                    " instances.\n  allocs = ").
                    append(nAllocs).
                    append("  inc   = ").append(count).
                    append("  rate  = ").append((int)((float)count / secs)).
                    append("/sec\n  frees = ").append(nFrees).
                    append("  live = ").append(nAllocs - nFrees)
                    .append("  free = ").append(nCurGen)
                    .append("\n  Total created = ").append(nNews))));
        }
        // With no frees since the last scavenge the whole list is old and is dropped; otherwise it
        // is cut just below the newly freed run. An unused object therefore lasts between one and
        // two intervals.
        if(oldHead != null) {
            if(oldUnlink == null)
                head = null;
            else
                oldUnlink.poNext = null;
            tail = oldUnlink;
        }
        nLastScavenge = nAllocs;
        lastScavenge = now;
        nextScavenge = now + interval;
        // Only the newly freed run survives, so its count becomes the free count.
        nFree = nCurGen;
        nCurGen = 0;
        oldUnlink = null;
        oldHead = head;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is reported as an error rather than a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
