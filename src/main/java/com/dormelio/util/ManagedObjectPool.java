package com.dormelio.util;

/**
 * Provides an object pooling Manager which manages objects provided by the
 * {@link com.dormelio.util.PooledObject PooledObject} interface using the
 * static <code>mode</code> setting to determine if an ObjectPool or
 * a GroupObjectPool should be used.
 *
 * @see com.dormelio.util.PooledObject PooledObject
 */
public class ManagedObjectPool extends AbstractObjectPool
{
  /**
   * The mode is read only by constructors.
   */
  public static final byte MODE_SHARED = 1;

  public static final byte MODE_PER_GROUP = 2;

  //
  //  Class Variables
  //

  private static byte mode = MODE_PER_GROUP;

  /**
   * Every method delegates to this pool, which is set once in the constructor.
   */
  private AbstractObjectPool pool = null;

  /**
   * Creates a new ManagedObjectPool instance.
   *
   * @param cls the class to be managed
   */
  public ManagedObjectPool(Class cls)
  {
    this(cls, cls.getName(), 60000L);
  }

  public ManagedObjectPool(Class cls, long scavenge)
  {
    this(cls, cls.getName(), scavenge);
  }

  public ManagedObjectPool(Class cls, String name, long scavenge)
  {
    // Changing the mode later leaves existing instances on the pool type they were built with.
    if (mode == MODE_SHARED)
    {
      pool = new ObjectPool(cls, scavenge);
    }
    else
    {
      pool = new GroupObjectPool(cls, name, scavenge);
    }
  }

  /**
   * Allocates an object from this object pool.
   *
   * @return the allocated object
   */
  public PooledObject alloc()
  {
    return pool.alloc();
  }

  public PooledObject alloc(ThreadGroup grp)
  {
    return pool.alloc(grp);
  }

  public AbstractObjectPool get()
  {
    return pool.get();
  }

  public AbstractObjectPool get(ThreadGroup grp)
  {
    return pool.get(grp);
  }

  /**
   * Gets the mode attribute of the ManagedObjectPool class
   *
   * @return The mode value
   */
  public static byte getMode()
  {
    return mode;
  }

  /**
   * Sets the mode attribute of the ManagedObjectPool class
   *
   * @param mode The new mode value
   */
  public static void setMode(byte mode)
  {
    // Any value other than MODE_SHARED gives new instances a GroupObjectPool, since constructors
    // test only for MODE_SHARED.
    ManagedObjectPool.mode = mode;
  }
}
