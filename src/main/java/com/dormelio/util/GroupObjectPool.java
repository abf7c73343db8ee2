package com.dormelio.util;

/**
 * Provides an object pooling implementation which manages objects provided by
 * the {@link com.dormelio.util.PooledObject PooledObject} interface in an
 * ObjectPool per thread group.
 *
 * @see com.dormelio.util.PooledObject PooledObject
 */
public class GroupObjectPool extends AbstractObjectPool
{
  private Class objClass;

  private long scavenge;

  private String poolName;

  private int poolID;

  /**
   * Create a new pool to pool instances of the supplied class. A default
   * scavenge time of one minute is used.
   *
   * @param cls the class to use for the pool.
   */
  public GroupObjectPool(Class cls)
  {
    // One minute, in milliseconds.
    this(cls, 60000L);
  }

  /**
   * Create a new pool to pool instances of the supplied class.
   *
   * @param cls      the class to use for the pool.
   * @param scavenge the scavenge time for the pool.
   */
  public GroupObjectPool(Class cls, long scavenge)
  {
    this(cls, cls.getName(), scavenge);
  }

  /**
   * Create a new pool to pool instances of the supplied class.
   *
   * @param cls      the class to use for the pool.
   * @param key      the key name for the pool.
   * @param scavenge the scavenge time for the pool.
   */
  public GroupObjectPool(Class cls, String key, long scavenge)
  {
    objClass = cls;
    this.scavenge = scavenge;
    // Built once and installed as the default value for whichever ID gets registered below.
    ObjectPool p = new ObjectPool(objClass, this.scavenge);
    // Tries key.0 through key.127 in order; a negative ID means that name could not be registered,
    // so the next suffix is tried.
    for (int i = 0; i < 128; ++i)
    {
      String nm = key + "." + i;
      if ((poolID = ThreadGroupLocal.registerUnique(nm)) >= 0)
      {
        poolName = nm;
        ThreadGroupLocal.setDefault(poolID, p);

        if (UtilDebug.OBJECT_POOL.show())
        {
          Debug.message("Registering " + poolName + " as ID " + poolID);
          Debug.message("Adding pool " + p + " as " + poolName + " default.");
        }

        // Stops at the first name that registers, leaving poolID and poolName set to it.
        return;
      }
    }

    //
    //  No unique key name could be registered; fall back on a plain registration.
    //

    poolName = cls.getName() + "...";
    // Reached only when none of the 128 suffixed names registered.
    poolID = ThreadGroupLocal.register(poolName);
    ThreadGroupLocal.setDefault(poolID, p);

    if (UtilDebug.OBJECT_POOL.show())
    {
      Debug.message("Registering " + poolName + " as ID " + poolID);
      Debug.message("Adding pool " + p + " as " + poolID + " default.");
    }
  }

  /**
   * Allocate an object from the pool for the current thread's thread group.
   *
   * @return the object allocated
   */
  public PooledObject alloc()
  {
    AbstractObjectPool p = get();
    return p.alloc();
  }

  /**
   * Allocate an object from the pool for the supplied thread group.
   *
   * @param g the thread group to allocate from
   *
   * @return the object allocated
   */
  public PooledObject alloc(ThreadGroup g)
  {
    AbstractObjectPool p = get(g);
    return p.alloc();
  }

  /**
   * Return the object pool for the current thread's thread group.
   *
   * @return the object pool for the current thread's thread group.
   */
  public AbstractObjectPool get()
  {
    return get(Thread.currentThread().getThreadGroup());
  }

  /**
   * Return the object pool for the supplied thread group, creating it if
   * needed.
   *
   * @param g the group for which to return the pool
   *
   * @return the object pool for the supplied thread group.
   */
  public AbstractObjectPool get(ThreadGroup g)
  {
    // Lock-free fast path; only a miss for this group goes through the synchronized set.
    ObjectPool p = (ObjectPool) ThreadGroupLocal.get(g, poolID);
    return (p == null) ? set(g) : p;
  }

  //
  //  Private methods
  //

  private ObjectPool set(ThreadGroup g)
  {
    ObjectPool p;

    // Rechecks under the lock so two threads missing on the same group install just one pool, and
    // both return it.
    synchronized (this)
    {
      p = (ObjectPool) ThreadGroupLocal.get(g, poolID);

      if (p == null)
      {
        p = new ObjectPool(objClass, scavenge);
        ThreadGroupLocal.set(g, poolID, p);
      }

      if (UtilDebug.OBJECT_POOL.show())
      {
        Debug.message("Adding pool " + p + " as " + poolName
                      + " for group "
                      + Thread.currentThread().getThreadGroup().getName());
      }
    }

    return p;
  }
}
