package com.dormelio.util;

/**
 * Methods common to both {@link com.dormelio.util.GroupObjectPool GroupObjectPool}
 * and {@link com.dormelio.util.ObjectPool ObjectPool}.
 *
 * @see com.dormelio.util.GroupObjectPool GroupObjectPool
 * @see com.dormelio.util.ObjectPool ObjectPool
 */
public abstract class AbstractObjectPool
{

  /**
   * Allocates an object from this object pool.
   *
   * @return the allocated object
   */
  public abstract PooledObject alloc();

  /**
   * Ignores the group and allocates from this pool; per-group subclasses override this.
   */
  public PooledObject alloc(ThreadGroup grp)
  {
    return alloc();
  }

  public AbstractObjectPool get()
  {
    return this;
  }

  public AbstractObjectPool get(ThreadGroup grp)
  {
    return this;
  }
}
