package com.dormelio.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Provides simple multi-reader/single-writer locking. Once a Writer is waiting for lock, the Reader lock requests are blocked
 * until the Writer is finished. While a thread holds a lock, the same thread may request the lock again without blocking, and
 * its lock count is incremented. If a thread terminates while it holds a lock, the lock becomes available to other threads.
 */
public class ReaderWriterLock
{
  /**
   * LockerID entries are reused from this pool and returned by dispose().
   */
  private static final ObjectPool pool = new ObjectPool(LockerID.class);

  // Milliseconds to wait between lock checks.
  private int waitQuantum = 500;
  private LockerID writer = null;
  private HashMap readers = null;
  private int pendingWriters = 0;

  /**
   * Create a default reader-writer lock.
   */
  public ReaderWriterLock()
  {
    readers = new HashMap();
  }

  /**
   * Create a reader-writer lock with a hint about the maximum number of readers.
   * 
   * @param maxReaders
   *            maximum readers
   */
  public ReaderWriterLock(int maxReaders)
  {
    // Example: 10 readers give capacity 19. Values below 11, such as 5 for 3 readers, are raised
    // to 11.
    int capacity = (maxReaders * 2) - 1;
    if (capacity < 11)
    {
      capacity = 11;
    }
    readers = new HashMap(capacity);
  }

  /**
   * @throws Throwable
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      // Returns any remaining LockerID entries to the pool.
      clear();
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * Clean up the lock so it can be discarded.
   */
  public void clear()
  {
    Debug.lockEnter(this, "clear", "use lock.toString()", this);
    synchronized(this)
    {
      for(Iterator it = readers.values().iterator(); it.hasNext();)
      {
        Object o = it.next();
        if (o instanceof LockerID)
        {
          it.remove();
          ((LockerID)o).dispose();
        }
      }
      if (writer != null)
      {
        writer.dispose();
        writer = null;
      }
    }
    Debug.lockLeave(this, "clear", "use lock.toString()", this);
  }

  /**
   * Locks a read lock, creating a read pool entry for associated thread.
   */
  public void lockRead()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "lockRead", "use lock.toString()", this);
    synchronized(this)
    {
      // Proceeds only when no writer holds or awaits the lock, when no writer holds it and this
      // thread already holds a read lock, or when this thread is the writer.
      // A writer may therefore take read locks.
      while (!((writer == null && (pendingWriters == 0 || readers.get(key) != null)) || (writer == null
          ? false
          : writer.getOwner() == key)))
      {
        // If a dead thread's lock was just released, the condition is re-checked without waiting.
        if (!checkDeadThreads())
        {
          try
          {
            // The timed wait lets checkDeadThreads run again even if no notify arrives.
            wait(waitQuantum);
          }
          catch(InterruptedException x)
          {
          }
        }
      }
      LockerID cur = (LockerID)readers.get(key);
      if (cur == null)
      {
        cur = (LockerID)pool.alloc();
        cur.setOwner(key);
        readers.put(key, cur);
      }
      cur.increment();
    }
    Debug.lockLeave(this, "lockRead", "use lock.toString()", this);
  }

  /**
   * Unlocks the read lock, removing the read pool entry for this thread.
   */
  public void unlockRead()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "lockRead", "use lock.toString()", this);
    synchronized(this)
    {
      LockerID cur = (LockerID)readers.get(key);
      if (cur == null)
      {
        // Throws if this thread holds no read lock.
        throw new RuntimeException("Current thread " + key
            + " does not hold a read lock: " + this);
      }
      cur.decrement();
      if (cur.getCount() == 0)
      {
        readers.remove(key);
        cur.dispose();
        // Only writers wait for the reader set to empty, so waiters are woken only when the last
        // reader leaves.
        if (readers.size() == 0)
        {
          notifyAll();
        }
      }
    }
    Debug.lockLeave(this, "lockRead", "use lock.toString()", this);
  }

  /**
   * Locks the write lock. A thread holding the only read lock may also take the write lock.
   */
  public void lockWrite()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "lockWrite", "use lock.toString()", this);
    synchronized(this)
    {
      // Blocks new readers while a writer is waiting.
      ++pendingWriters;
      try
      {
        while (true)
        {
          // The write lock is granted when there are no readers, or when the only reader is this
          // thread, which lets a sole reader upgrade.
          if (readers.size() == 0
              || (readers.size() == 1 && readers.get(key) != null))
          {
            if (writer == null)
            {
              writer = (LockerID)pool.alloc();
              writer.setOwner(key);
              writer.increment();
              break;
            }
            else if (writer.getOwner() == key)
            {
              // Multi-writer access.
              writer.increment();
              break;
            }
          }
          if (!checkDeadThreads())
          {
            try
            {
              wait(waitQuantum);
            }
            catch(InterruptedException x)
            {
            }
          }
        }
      }
      finally
      {
        // Reset for next Writer lock request.
        if (pendingWriters > 0)
        {
          // Runs even if the wait loop exits with an exception. The guard keeps the counter from
          // going negative.
          --pendingWriters;
        }
      }
    }
    Debug.lockLeave(this, "lockWrite", "use lock.toString()", this);
  }

  /**
   * Unlocks the write lock.
   */
  public void unlockWrite()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "unlockWrite", "use lock.toString()", this);
    synchronized(this)
    {
      if (writer != null && writer.getOwner() == key)
      {
        writer.decrement();
        // Waiters are woken only when the last nested write lock is released.
        if (writer.getCount() == 0)
        {
          writer.dispose();
          writer = null;
          notifyAll();
        }
      }
      else
      {
        throw new RuntimeException("Current thread " + key
            + " does not hold the write lock: " + this);
      }
    }
    Debug.lockLeave(this, "unlockWrite", "use lock.toString()", this);
  }

  /**
   * Generate a one-line String summary of the lock.
   * 
   * @return lock info string
   */
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(getClass().getName() + " ");
    buf.append("nReaders=" + readers.size());
    buf.append(",writer=" + writer);
    buf.append(",readers=" + readers);
    return buf.toString();
  }

  /**
   * After a thread is terminated, it is no longer able to release read/write locks.
   */
  private boolean checkDeadThreads()
  {
    boolean result = false;
    if (writer != null && !writer.getOwner().isAlive())
    {
      writer.dispose();
      writer = null;
      result = true;
    }
    if (readers != null)
    {
      for(Iterator it = readers.keySet().iterator(); it.hasNext();)
      {
        Thread t = (Thread)it.next();
        if (!t.isAlive())
        {
          LockerID lid = (LockerID)readers.get(t);
          // Removal goes through the iterator to avoid a ConcurrentModificationException.
          it.remove();
          lid.dispose();
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Internal class for read/write locking.
   */
  private static class LockerID extends PooledObject
  {
    private Thread owner = null;
    private int count = 0;

    /**
     * Construct a LockerID.
     */
    public LockerID()
    {
      // Empty
    }

    /**
     * Initialize the LockerID.
     * 
     * @see com.dormelio.util.PooledObject#poInit()
     */
    @Override
    public void poInit()
    {
      owner = null;
      count = 0;
      super.poInit();
    }

    /**
     * Clean up the LockerID for disposal.
     * 
     * @see com.dormelio.util.PooledObject#dispose()
     */
    @Override
    public void dispose()
    {
      owner = null;
      count = 0;
      super.dispose();
    }

    /**
     * Return the owner field.
     * 
     * @return the owner
     */
    Thread getOwner()
    {
      return owner;
    }

    /**
     * Set the owner field.
     * 
     * @param t
     *            new owner value
     */
    void setOwner(Thread t)
    {
      owner = t;
    }

    /**
     * Return the count field.
     * 
     * @return the count
     */
    int getCount()
    {
      return count;
    }

    /**
     * Increment the count field.
     */
    void increment()
    {
      ++count;
    }

    /**
     * Decrement the count field if count is greater than zero.
     */
    void decrement()
    {
      // The count never drops below zero.
      if (count > 0)
      {
        --count;
      }
    }

    /**
     * Return a readable string representing the LockerID.
     * 
     * @return LockerID state description
     */
    @Override
    public String toString()
    {
      StringBuffer result = new StringBuffer();
      result.append("[");
      result.append("owner=" + owner);
      result.append(",");
      result.append("count=" + count);
      result.append("]");
      return result.toString();
    }
  }
}
