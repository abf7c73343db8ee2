package com.dormelio.util;

import java.util.Iterator;

/**
 *  This class provides methods for recycling object instances using a set of
 *  caches.  It is normally used to minimize the load on the Garbage Collector
 *  for part of an application that generates mulitple instances of objects very
 *  frequently.  Portions of the application which destroy large numbers of
 *  objects of the same type in rapid succession may improve performance by
 *  returning those instances to an ObjectPool instead.  Portions of the
 *  application which create objects frequently may exhibit better behavior by
 *  pulling these instances from an ObjectPool.  Clients are responsible for
 *  providing appropriate values for lifecycle methods when instances of a class
 *  are recycled.
 */
public class ObjectPool extends AbstractObjectPool
{
    /**
     *  The default interval to be used between cache scavenge operations.
     */
    public static final long DEFAULT_SCAVENGE_INTERVAL = 60000;

    private ChainHead head = null;
    private Class type = null;
    private long interval;
    public int collisions = 0;
    /**
     * Set by alloc and free on any thread and cleared by scavenge on another, hence volatile.
     */
    private volatile boolean active = false;

    /**
     * One-shot timer that re-arms itself while scavenge() returns true; once idle, the next alloc
     * or free re-arms it.
     */
    private LightweightTimer scavenger =
        new LightweightTimer(new Runnable()
        {
            public void run()
            {
                if (scavenge())
                    scavenger.scheduleIn(interval);
            }
        });

    /**
     * Looked up lazily; a race only repeats the lookup.
     */
    static Class pooledObjectClass;

    /**
     *  Create an object pool with the default scavenge interval.
     *
     *  @param  cls  Class (must implement PooledObject)
     */
    public ObjectPool(Class cls)
    {
        this(cls, DEFAULT_SCAVENGE_INTERVAL);
    }

    /**
     *  Create an object pool.
     *
     *  @param  cls       Class (must implement PooledObject)
     *  @param  scavenge  Number of milliseconds between scavenge operations.
     */
    public ObjectPool(Class cls, long scavenge)
    {
        // make certain the class implements PooledObject
        if (!(pooledObjectClass == null ? (pooledObjectClass =
                classForName("com.dormelio.util.PooledObject")) :
                pooledObjectClass).isAssignableFrom(cls))
        {
            throw new
                IllegalArgumentException("Class " + cls.getName() +
                                         " does not implement " +
                                         "PooledObject.");
        }

        head = ChainHead.getInstance();
        interval = scavenge;
        this.type = cls;

        // Trial instance, so a class without a usable no-argument constructor, or whose poInit
        // fails, is rejected here rather than in alloc. It is then discarded.
        try
        {
            PooledObject inst = (PooledObject)cls.newInstance();
            inst.poInit();
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Unable to instantiate " +
                                               "class " + cls.getName() +
                                               "\n  " + ex);
        }

    }

    /**
     *  Create a pool for a subclass that keeps its own cache.
     */
    protected ObjectPool()
    {
    }

    /**
     *  Tells whether objects are pooled at all (the util.ObjectPoolMode tuning
     *  parameter is not 0).
     */
    public static boolean isEnabled()
    {
        return UtilTuning.ObjectPoolMode.getIntValue() != 0;
    }

    /**
     *  Create the pool for a class that the util.ObjectPoolMode tuning
     *  parameter asks for: one that allocates every time when pooling is off,
     *  else one that recycles instances.
     *
     *  @param  cls  Class (must implement PooledObject)
     */
    public static ObjectPool getInstance(Class cls)
    {
        if (!isEnabled())
            return new UnpooledObjectPool(cls);

        return new SimpleObjectPool(cls);
    }

    /**
     *  Check that the pool can make instances of a class: it must extend
     *  PooledObject and have a usable no-argument constructor.
     *
     *  @param  cls  the class to check
     *  @return the class
     */
    protected Class checkClass(Class cls)
    {
        if (!PooledObject.class.isAssignableFrom(cls))
            throw new IllegalArgumentException("Class " + cls.getName() +
                                               " does not implement PooledObject.");
        try
        {
            ((PooledObject)cls.newInstance()).poInit();
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Unable to instantiate class " +
                                               cls.getName() + "\n  " + ex);
        }
        return cls;
    }

    public PooledObject alloc()
    {
        PooledObject obj = null;

        active = true;

        obj = (PooledObject)head.remove();

        if (obj == null)
        {
            try
            {
                obj = (PooledObject)type.newInstance();
                obj.poPool = this;
            }
            catch (Throwable t)
            {
                Debug.exception(this, "alloc", t, true,
                                " while allocating " + type.getName());
                return null;
            }
        }

        if (!scavenger.isScheduled())
            scavenger.scheduleIn(interval);

        synchronized (obj)
        {
            // New instances pass this check too, so a PooledObject must start with poDisposed set.
            if (!obj.poDisposed)
                throw new RuntimeException("Allocate of undisposed object!!!");

            obj.poNext = null;
            obj.poDisposed = false;
            obj.poGeneration++;
            obj.poStale = false;

            obj.poInit();
        }

        return obj;
    }

    public void free(PooledObject obj)
    {
        active = true;

        synchronized (obj)
        {
            // Rejected before insertion, so an object never enters the chain twice.
            if (obj.poDisposed)
                throw new RuntimeException("Dispose of already disposed " +
                                           "object!!!");

            obj.poDisposed = true;
        }

        head.insert(obj);

        if (!scavenger.isScheduled())
            scavenger.scheduleIn(interval);
    }

    /**
     * Two-pass aging: a pass marks fresh entries stale, the next pass drops them. Returns true if
     * alloc or free ran since the last pass or any entry was newly marked.
     */
    boolean scavenge()
    {
        boolean reschedule = active;
        int nScavenged = 0;

        if (UtilDebug.OBJECT_POOL.show())
        {
            Debug.message(this, "scavenge",
                          "Scavenging " + type.getName() +
                          " in pool " + this + "...");
        }

        synchronized (head)
        {
            for (Iterator i = head.beginScavenge(); i.hasNext();)
            {
                PooledObject po = (PooledObject)i.next();

                // Every entry after the first stale one is removed too, without reading its flag.
                if (po.poStale)
                {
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

        // Only alloc or free from here on makes the next pass reschedule.
        active = false;

        if (UtilDebug.OBJECT_POOL.show())
        {
            Debug.message(this, "scavenge",
                          "Scavenge complete - " + nScavenged +
                          " items removed, " +
                          ( reschedule ? "rescheduling" : "idle" ));
        }

        return reschedule;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
