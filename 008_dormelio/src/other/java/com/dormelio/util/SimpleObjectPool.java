package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

/**
 * Implements a simple scavenging object pool.
 *
 */
public class SimpleObjectPool extends ObjectPool
{
    /**
     * Create a pool to handle objects of the specified type.  Note that the
     * interval at which the pool attemps to return memory to the system
     * defaults to UtilTuning.ObjectPoolScavengeInterval.
     *
     * @param  cls  Class of the objects to be managed by the pool.
     */
    public SimpleObjectPool(Class cls)
    {
	this(cls, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
    }

    /**
     * Create a pool to handle objects of the specified type.
     *
     * @param  cls         Class of the objects to be managed by the pool.
     * @param  interval    the minimum interval between automatic attemps to
     *                     return memory to the system.  This should be
     *                     chosen so that it represents the minimum arrival
     *                     rate that should be maintained for the pool.
     *                     Setting this be low, say 10 seconds or less should
     *                     be ok if the pool will be contacted regularly.
     *
     */
    public SimpleObjectPool(Class cls, long interval)
    {
	if (!PooledObject.class.isAssignableFrom(cls)) {
	    throw new IllegalArgumentException("Class " + cls.getName() +
		" does not implement PooledObject.");
	}

        // create a chain head
        head = ChainHead.getInstance();

        // set interval
        this.interval = interval;

        // save the class
        type = checkClass(cls);
    }

    /**
     * Create a pool to handle objects of the specified type.  This constuctor
     * enables object pool designers to tune for items whose scavenge cycle is
     * longer than the default.
     *
     * @param  cls         Class of the objects to be managed by the pool.
     * @param  interval    the minimum interval between automatic attemps to
     *                     return memory to the system.  This should be
     *                     chosen so that it represents the minimum arrival
     *                     rate that should be maintained for the pool.
     *                     Setting this be low, say 10 seconds or less should
     *                     be ok if the pool will be contacted regularly.
     * @param  capacity    the scavenge interval chain capacity.
     */
    public SimpleObjectPool(Class cls, long interval, int capacity)
    {
        // create a chain head with custom capcacity
        head = ChainHead.getInstance(capacity);

        // set interval
        this.interval = interval;

        // save the class
        type = checkClass(cls);
    }

    /**
     * Allocates an available object from the object pool.  The pool creates
     * an initializes a new object if no objects are currently available.  The
     * <CODE>poInit()</CODE> method gets called on the object prior to it
     * being returned.
     * <p>
     * The goal is for error conditions to be raise as exceptions in calling
     * code - in this case, it's runtime exceptions raised from this method.
     * However, the recovery semantics are for SimpleObjectPool to return
     * null.
     *
     * @return  an object from the pool or null.
     */
    public PooledObject alloc()
    {
        PooledObject obj = null;
        active = true;

        // get the next object in the chain
        obj = (PooledObject)head.remove();

        if (obj == null) {
            // uh-oh, need to allocate a new one
            try {
		obj = (PooledObject)type.newInstance();

		// attach pool reference and initialize the new object
		obj.poPool = this;
		lastAllocateTime = System.currentTimeMillis();
	    } catch (Throwable t) {
                LogSupport.exception(this, "alloc", t, true,
				     " while allocating " + type.getName());
		// A failed creation is logged and reported as null rather than thrown.
		return null;
            }
        }

	// The scavenger clears this flag when it goes idle, so the first alloc or free afterwards
	// restarts it.
	if (!scavengeScheduled) {
	    scavengeScheduled = true;
	    scavenger.scheduleIn(interval);
	}

	// Every object in the chain must be disposed. An undisposed one here means it was handed out
	// twice or freed without free().
	synchronized (obj) {
	    if (!obj.poDisposed) {
		throw new RuntimeException("Allocate of undisposed object!!!");
	    }

	    // maintain the linked list format to help eliminate conflicts
	    // take out of the list and mark allocated
	    obj.poNext = null;
	    obj.poDisposed = false;

	    // Step forward the generation value - this is for implementing ABA
	    // tracking of parties using this object
	    obj.poGeneration++;

	    // reset the stale pointer for scavenging
	    obj.poStale = false;

	    // initialize the new object for use
	    obj.poInit();
	}

        return obj;
    }

    /**
     * Returns the object to the pool.  This method should only be called
     * once, otherwise, it is possible to get the same object back in multiple
     * callers and as you might guess, this is not good.
     */
    public void free(PooledObject obj)
    {
	active = true;

	synchronized (obj) {
	    // A second free of the same object is rejected here before it can enter the chain twice.
	    if (obj.poDisposed) {
		throw new RuntimeException("Dispose of already disposed object!!!");
	    }

	    // put in the list and mark the object as dead
	    obj.poDisposed = true;
	}

	// delegate to the chain class for this - let it do the manipulaitons
        // to keep it atomic etc.
	head.insert(obj);

	if (!scavengeScheduled) {
	    scavengeScheduled = true;
	    scavenger.scheduleIn(interval);
	}

	return;
    }

    /**
     * Scavenges unused objects from the pool and attempts to return them to
     * the system.  This uses a carefully synchronized implementation to
     * limit the impact on concurrent use of the object pool while it's
     * running.
     */
    boolean scavenge()
    {
        // Any alloc or free since the last pass is enough to reschedule, even if every object is
        // removed.
        boolean reschedule = active;
	int nScavenged = 0;

	// While a new object was created within the last interval, nothing is removed and true keeps
	// the timer running. With interval 10000, a creation 3000 ms ago skips this pass.
	if (System.currentTimeMillis() - interval < lastAllocateTime) {
	    return true;
	}

	if (UtilDebug.OBJECT_POOL.show()) {
	    LogSupport.message(this, "scavenge", "Scavenging " +type.getName()+" in pool " + this + "...");
	}

	synchronized (head) {
	    // go through the chain w/o allocating any more than necessary
	    Iterator i = head.beginScavenge();
	    while (i.hasNext()) {
		PooledObject po = (PooledObject)i.next();
		// Scavenging takes two passes: a free object is first marked stale and removed only on a
		// later pass. alloc() clears poStale, so an object reused in between survives. Every idle
		// object lasts at least one interval.
		if (po.poStale) {
		    i.remove();
		    ++nScavenged;

		    // If this item is stale, so is everything after it.
		    // Blast em'.
		    while (i.hasNext()) {
			i.next();
			i.remove();
			++nScavenged;
		    }
		} else {
		    // we expect to be called again
		    po.poStale = true;
		    reschedule = true;
		}
	    }
	    head.endScavenge();
	}

        // alloc() and free() set this again, so only a pass with no activity in between can let
        // the timer go idle.
        active = false;

	if (UtilDebug.OBJECT_POOL.show()) {
	    LogSupport.message(this, "scavenge", "Scavenge complete - " + nScavenged + " items removed, "
			       + (reschedule?"rescheduling":"idle"));
        }

	return reschedule;
    }

    private ChainHead head = null;
    private Class type = null;
    private long interval;
    private long lastAllocateTime = 0;

    public int collisions = 0;

    private volatile boolean active = false;

    /*
     * Indicates whether or not a scavenge is scheduled to run or will not run
     * because we are idle.  Activity forces this to always run, but the next
     * scheduled run may decide that we are no longer active and may
     * indicate that the scheduler does not need to check against but upon
     * the next return the scheduler will be contacted.  Thus, when we are
     * idle, NONE of the scavengers will be running, therefore lowering
     * overhead!!!
     */
    private volatile boolean scavengeScheduled = false;

    /*
     * Scavenges this pool regularly.
     */
    private LightweightTimer scavenger = new LightweightTimer(new Runnable() {
	public void run()
	{
	    // A false result means no activity and no fresh objects, so the timer is not rescheduled.
	    if (scavenge()) {
		// more work to do!
		scavenger.scheduleIn(interval);
	    } else {
		// we have gone idle - stop the checking in the scheduler
		scavengeScheduled = false;
	    }
	}
    });
}
