package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

/**
 * A pooling class that is - as the name implies - very simple, both to use
 * and implement.  It allows for a single class of objects to be pooled.
 * <p>
 * The pooled objects must implement the {@link PooledObject} marker interface.
 * They should also be class-scoped (e.g. static inner class) - see
 * {@link #alloc} and {@link #free} for more information.
 * <p>
 * @see PooledObject
 */
public class SimpleObjectPool extends ObjectPool
{
    private ChainHead head = null;
    private Class type = null;
    private long interval;
    public int collisions = 0;
    private volatile boolean active = false;
    private volatile boolean scavengeScheduled = false;
    /**
     * Keeps rescheduling itself while scavenge reports work. Otherwise it clears
     * scavengeScheduled, so the next alloc or free arms it again.
     */
    private LightweightTimer scavenger = new LightweightTimer(new Runnable(){
        public void run()
        {
            if (scavenge())
                scavenger.scheduleIn(interval);
            else
                scavengeScheduled = false;
        }});
    
    /**
     * Constructs a pool for the specified class of objects, with the default
     * reaper scheduling time.
     * <p>
     * @param cls the class type of object to put in this pool.  <em>Be very 
     * careful to ensure that the class is scoped properly.</em>  Classes that 
     * are constructed with hidden constructor arguments such as inner classes 
     * or linked objects are not allowed.  The easiest way to ensure proper 
     * operation is to have it be a flat or static inner class.
     */
    public SimpleObjectPool(Class cls)
    {
        this(cls, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
    }
    
    /**
     * Constructs a pool for the specified class of objects, with the specified
     * reaper scheduling time.
     * <p>
     * @param cls the class type of object to put in this pool.  <em>Be very 
     * careful to ensure that the class is scoped properly.</em>  Classes that 
     * are constructed with hidden constructor arguments such as inner classes 
     * or linked objects are not allowed.  The easiest way to ensure proper 
     * operation is to have it be a flat or static inner class.
     * @param scavenge the interval at which unused pool items may be 
     * scavenged.  This is in milliseconds.  The pool header is allocated with
     * a default size.
     */
    public SimpleObjectPool(Class cls, long scavenge)
    {
        // Rejects classes whose instances alloc could not cast to PooledObject.
        if (!PooledObject.class.isAssignableFrom(cls))
            throw new IllegalArgumentException("Class "+cls.getName()+" does "
                    + "not implement PooledObject.");
            
        head = ChainHead.getInstance();
        interval = scavenge;
            
        type = checkClass(cls);
    }
    
    /**
     * Constructs a pool for the specified class of objects, with the specified
     * reaper scheduling time.
     * <p>
     * @param cls the class type of object to put in this pool.  <em>Be very 
     * careful to ensure that the class is scoped properly.</em>  Classes that 
     * are constructed with hidden constructor arguments such as inner classes 
     * or linked objects are not allowed.  The easiest way to ensure proper 
     * operation is to have it be a flat or static inner class.
     * @param scavenge the interval at which unused pool items may be 
     * scavenged.  This is in milliseconds.
     * @param size the size of the ChainHead for this pool.
     */
    public SimpleObjectPool(Class cls, long scavenge, int size)
    {
        head = ChainHead.getInstance(size);
        interval = scavenge;
            
        type = checkClass(cls);
    }
    
    /** 
     * Allocates an instance of the object from the pool, if available, otherwise
     * allocating a new object as necessary.  The object is ready for use.
     * <p>
     * @return an instance of the type specified at construct time.
     */
    public PooledObject alloc()
    {
        PooledObject obj = null;

        // Marks the pool as used, so the next scavenge pass reschedules.
        active = true;
        obj = (PooledObject) head.remove();

        if (obj == null)
        {
            try
            {
                obj = (PooledObject) type.newInstance();
                // A new instance passes the poDisposed check below only if it starts out disposed.
                obj.poPool = this;
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "alloc", t, true," while allocating "
                        + type.getName());
                // When the type cannot be instantiated, callers receive null.
                return null;
            }
        }
        
        if (!scavengeScheduled)
        {
            scavengeScheduled = true;
            scavenger.scheduleIn(interval);
        }
        
        // An item handed out while not disposed means it was already in use, so alloc throws.
        // poStale is cleared so that a freshly used item is not removed on the next scavenge pass.
        synchronized(obj)
        {
            if (!obj.poDisposed)
                throw new RuntimeException("Allocate of undisposed object!!!");
            
            obj.poNext = null;
            obj.poDisposed = false;
            // Increases each time the object is handed out again.
            obj.poGeneration += 1;
            obj.poStale = false;
            obj.poInit();
        }

        return obj;
    }
    
    /** Deallocates an object into the pool for future use. */
    public void free(PooledObject obj)
    {
        active = true;
        synchronized(obj)
        {
            // Freeing twice throws, and the object is not inserted a second time.
            if (obj.poDisposed)
                throw new RuntimeException("Dispose of already disposed "
                        + "object!!!");
            
            // Marked disposed before it goes back into the chain, so that alloc accepts it again.
            obj.poDisposed = true;
        }
        
        head.insert(obj);
        
        if (!scavengeScheduled)
        {
            scavengeScheduled = true;
            scavenger.scheduleIn(interval);
        }
    }
    
    /** 
     * Scavenge any unused items in the pool.
     * <p>
     * @return whether rescheduling is required.
     */
    boolean scavenge()
    {
        // Ageing takes two passes. A pass marks unmarked items stale, and a later pass removes the
        // first item still stale along with everything after it. Every pooled item therefore
        // survives at least one interval.
        boolean reschedule = active;
        int nScavenged = 0;
        
        if (UtilDebug.OBJECT_POOL.show())
        {
            LogSupport.message(this, "scavenge", "Scavenging " + type.getName()
                    + " in pool " + this + "...");
        }
        
        synchronized(head)
        {
            Iterator i = head.beginScavenge();
            while (i.hasNext())
            {
                PooledObject po = (PooledObject) i.next();
                if (po.poStale)
                {
                    // The first stale item and every item after it are
                    // removed.
                    i.remove();
                    ++nScavenged;
                    
                    while (i.hasNext())
                    {
                        i.next();
                        i.remove();
                        ++nScavenged;
                    }
                }
                else
                {
                    po.poStale = true;
                    reschedule = true;
                }
            }
            
            head.endScavenge();
        }
        // Cleared after the pass. Any alloc or free before the next pass sets it again and keeps
        // the scavenger running.
        active = false;
        
        if (UtilDebug.OBJECT_POOL.show())
        {
            LogSupport.message(this, "scavenge", "Scavenge complete - " 
                    + nScavenged + " items removed, " 
                    + (reschedule ? "rescheduling" : "idle"));
        }
        
        // False only when there was no alloc or free and no item was marked in this pass, that is,
        // the chain was empty or everything left in it was removed.
        return reschedule;
    }
}
