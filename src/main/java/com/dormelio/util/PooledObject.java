package com.dormelio.util;

/**
 * The base class for classes instances of which are allocated from
 * object pools.
 * </br></br>The following behaviors are expected to be implemented in
 * PooledObject-derived classes:
 * <ul>
 *   <li>Extensible initialization function, typically invoked by the base
 *     alloc() method to initialize the base functionality of the object
 *   </li>
 *   <li>Extensible constructor(s) and new object initialization used by
 *     a potential static allocate() method for the object type, if any are
 *     required.
 *   </li>
 *   <li>Extensible cleanup behavior, whereby any objects referenced by an
 *     instance are cleaned up, retained references are cleared, etc. for
 *     the moment of allocation
 *   </li>
 *   <li>Extensible finalization, whereby resources held by the pooled objects
 *     are cleared when it is disposed and returned to the pool, but the
 *     object itself is retained for later reuse.
 *   </li>
 *   <li>At least one non-synchronized constructor must be available, so
 *     objects of the type can be allocated directly by the pool
 *   </li>
 * </ul>
 *
 */
public class PooledObject extends Chained {
    private static final boolean TRACE_LEAKS = false;
    private static final boolean TRACE_DISPOSE = false;

    protected ObjectPool poPool;
    /**
     * Rises by one on each alloc, so the first allocation gives 1.
     */
    protected long poGeneration;
    protected boolean poDisposed;
    /**
     * Set by a scavenge pass while the object waits in the pool; the next pass drops it.
     */
    protected boolean poStale;
    private Throwable poCreatedAt;
    private Throwable poDisposedAt;


    /**
     * </br></br>Public constructor -- called by the pool when it creates
     * a new object.
     */
    public PooledObject() {
        poNext = null;
        poPool = null;
        poGeneration = 0;
        // Starts disposed so ObjectPool.alloc accepts a fresh instance; freeing one before it is
        // allocated throws.
        poDisposed = true;
        poCreatedAt = null;
        poDisposedAt = null;
    }


    /**
     * </br></br>Returns the object pool to which an object belongs.
     */
    public ObjectPool poGetObjectPool() {
        return poPool;
    }


    /**
     * </br></br>Performs initialization actions for the object when it
     * is allocated from the pool.  This should be overridden in all
     * subclasses that contain any other data such as object references.
     */
    public void poInit() {
        // no-op by default - just here to be overridden
    }


    /**
     * </br></br>Returns the generation of the pooled object.
     */
    public long poGetGeneration() {
        // A holder can save this value and compare it later; a change means the object was
        // recycled and allocated again.
        return poGeneration;
    }


    /**
     * </br></br>Performs cleanup actions for the object when it is disposed
     * to the pool, such as clearing the references it holds.  This should be
     * overridden in subclasses that hold references or other resources.
     */
    public void poCleanup() {
        // no-op by default - just here to be overridden
    }


    /**
     * </br></br>Returns a new object of the same class, from the same pool
     * when this object has one.  The caller fills in its state.
     */
    public PooledObject dup() {
        if (poPool != null)
            return poPool.alloc();

        try {
            return (PooledObject)getClass().newInstance();
        }
        catch (Exception ex) {
            throw new IllegalStateException("Cannot duplicate " + getClass().getName() + ": " + ex);
        }
    }


    /**
     * Disposes the object to the pool
     */
    public void dispose() {
        poCleanup();

        // poPool is set only for instances created by ObjectPool.alloc, so disposing one made any
        // other way throws NullPointerException.
        poPool.free(this);
    }


    /**
     * Finalizes a pooled object
     */
    public void finalize() {
    }
}
