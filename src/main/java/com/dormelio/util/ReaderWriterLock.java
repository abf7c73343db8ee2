package com.dormelio.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p align="left">Defines a typical reader/writer lock.  Multiple-reader,
 * single writer semantics are supported, as well as re-entrant locks both for
 * reading and writing.  A thread holding the write lock may also take
 * read locks.</p>
 *
 * <p align="left">Reader locks are kept in a map from thread to lock
 * counter.  The writer lock is a single counter with an owning thread.</p>
 *
 * <p align="left">Waiting for a lock times out periodically; on each
 * timeout, locks held by threads for which {@link Thread#isAlive()}
 * returns false are released.</p>
 */
public class ReaderWriterLock
{
  /**
   * Creates a lock with the default reader map capacity.
   */
  public ReaderWriterLock()
  {
    readers = new HashMap();
  }

  /**
   * Sets up the underlying map of threads for a given
   * number of participants.
   *
   * @param maxReaders    max number of readers participating
   *          at any one time
   */
  public ReaderWriterLock(int maxReaders)
  {
    // For example, 10 readers gives 19; 3 readers gives 5, which is raised to 11.
    int capacity = maxReaders * 2 - 1;

    // never go below a capacity of 11
    if (capacity < 11)
      capacity = 11;

    readers = new HashMap(capacity);
  }

  @Override
  protected void finalize()
    throws Throwable
  {
    try
    {
      // Returns any remaining counters to the shared pool.
      clear();
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * Convenience method to wipe out reader and writer locks associated
   * with this instance.
   */
  public void clear()
  {
    Debug.lockEnter(this, "clear", "use lock.toString()", this);
    synchronized (this)
    {
      for (Iterator i = readers.values().iterator(); i.hasNext();)
      {
        Object cur = i.next();
        if (cur instanceof LockerID)
        {
          i.remove();
          ((LockerID) cur).dispose();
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
   * Gets a read lock, or re-enters the read lock.
   */
  public void lockRead()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "lockRead", "use lock.toString()", this);
    synchronized (this)
    {
      while (true)
      {
        // Waiting writers take precedence over new readers. The thread holding the write lock may
        // always read.
        if ((writer == null && pendingWriters == 0)
            || (writer != null && writer.getOwner() == key)
            || (writer == null && readers.get(key) != null))
        {
          LockerID cur = (LockerID) readers.get(key);
          if (cur == null)
          {
            // Counters come from a static pool shared by all lock instances.
            cur = (LockerID) pool.alloc();
            cur.setOwner(key);
            readers.put(key, cur);
          }

          cur.increment();
          break;
        }

        // Another thread writes or waits to write; wait with a timeout
        // so that locks held by dead threads are eventually released.
        if (!checkDeadThreads())
        {
          try
          {
            // Waits at most waitQuantum ms, then checks for dead holders again.
            wait(waitQuantum);
          }
          catch (InterruptedException iex)
          {
            // don't care. just go wait again.
          }
        }
      }
    }
    Debug.lockLeave(this, "lockRead", "use lock.toString()", this);
  }

  /**
   * Release read locks.
   */
  public void unlockRead()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "lockRead", "use lock.toString()", this);
    synchronized (this)
    {
      LockerID cur = (LockerID) readers.get(key);
      if (cur == null)
        throw new RuntimeException("Current thread " + key
            + " does not hold a read lock: " + this);

      cur.decrement();
      // The counter goes back to the pool only when every nested lock has been released.
      if (cur.getCount() == 0)
      {
        readers.remove(key);
        cur.dispose();

        // waiting writers pend on this
        if (readers.size() == 0)
          notifyAll();
      }
    }
    Debug.lockLeave(this, "lockRead", "use lock.toString()", this);
  }

  /**
   * Gets a write lock, or re-enters the write lock.
   */
  public void lockWrite()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "lockWrite", "use lock.toString()", this);
    synchronized (this)
    {
      // Counted before waiting so new readers hold off. The finally block undoes it on every exit.
      pendingWriters++;

      try
      {
        while (true)
        {
          // no readers, or the only reader is the current thread
          if ((readers.size() == 0)
              || (readers.size() == 1 && readers.get(key) != null))
          {
            // A free write lock is taken only when no reader other than this thread remains.
            if (writer == null)
            {
              writer = (LockerID) pool.alloc();
              writer.setOwner(key);
              writer.increment();
              break;
            }
            if (writer.getOwner() == key)
            {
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
            catch (InterruptedException iex)
            {
              // nothing
            }
          }
        }
      }
      finally
      {
        if (pendingWriters > 0)
          pendingWriters--;
      }
    }
    Debug.lockLeave(this, "lockWrite", "use lock.toString()", this);
  }

  /**
   * Releases write locks.
   *
   * @throws NotLockedException
   *             if a thread attempts to unlock a lock it doesn't own
   */
  public void unlockWrite()
  {
    Thread key = Thread.currentThread();
    Debug.lockEnter(this, "unlockWrite", "use lock.toString()", this);
    try
    {
      synchronized (this)
      {
        // Unlike unlockRead, a wrong owner here gives NotLockedException.
        if (writer == null || writer.getOwner() != key)
        {
          throw new NotLockedException("Current thread " + key
              + " does not hold the write lock: " + this);
        }

        writer.decrement();
        if (writer.getCount() == 0)
        {
          // (writer status cleared before notify)
          writer.dispose();
          // Cleared before notifyAll so the woken threads see the lock as free.
          writer = null;
          notifyAll();
        }
      }
    }
    finally
    {
      Debug.lockLeave(this, "unlockWrite", "use lock.toString()", this);
    }
  }

  /**
   * Creates easily readable details about this instance.  Does not show
   * thread dump.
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

  // maximum time in milliseconds to wait for a lock before checking
  // for dead lock holders again
  private int waitQuantum = 500;

  // pool of lock counters
  private static final AbstractObjectPool pool = new ManagedObjectPool(
      LockerID.class);

  // the current writer, or null
  private LockerID writer = null;

  // maps each reading thread to its lock counter
  private HashMap readers = null;

  // number of threads waiting for the write lock; new readers
  // wait while this is non-zero
  private int pendingWriters = 0;

  /**
   * Lock counter owned by a single thread.
   */
  private static class LockerID
    extends PooledObject
  {
    // who owns this id
    private Thread owner = null;
    // lock count
    private int count = 0;

    public LockerID()
    {
    }

    @Override
    public void poInit()
    {
      owner = null;
      count = 0;
      super.poInit();
    }

    @Override
    public void poCleanup()
    {
      owner = null;
    }

    public void dispose()
    {
      owner = null;
      count = 0;
      super.dispose();
    }

    /**
     * Returns the thread that owns this composite of lock/count.
     *
     * @return Thread
     */
    Thread getOwner()
    {
      return owner;
    }

    /**
     * Sets the thread that is to own the associated lock.
     *
     * @param    t           the thread to own the associated lock
     */
    void setOwner(Thread t)
    {
      owner = t;
    }

    /**
     * Gets the count of this lock. This is exposed so that the outer
     * class can detect when it reaches 0.
     *
     * @return The value of the count field.
     */
    int getCount()
    {
      return count;
    }

    /**
     * Increases the number of times this lock has been entered.
     */
    void increment()
    {
      count++;
    }

    /**
     * Decreases the number of times this lock has been entered.
     * Negative count not supported, ignored.
     */
    void decrement()
    {
      // Floored at zero, so an extra decrement leaves the count at 0.
      if (count > 0)
        count--;
    }

    /**
     * Convenience method for debugging.
     *
     * @return A simple representation of this instance
     */
    @Override
    public String toString()
    {
      return "[owner=" + owner + ",count=" + count + "]";
    }
  }

  /**
   * Check for threads that have died without unlocking, and release
   * their locks.
   *
   * @return  <CODE>true</CODE> if dead threads were found, otherwise
   *      <CODE>false</CODE>
   */
  private boolean checkDeadThreads()
  {
    boolean result = false;

    // release the write lock of a dead writer
    if (writer != null && !writer.getOwner().isAlive())
    {
      writer.dispose();
      writer = null;
      result = true;
    }

    if (readers != null)
    {
      // Called with the monitor held; removal goes through the iterator to keep the traversal
      // valid.
      for (Iterator i = readers.keySet().iterator(); i.hasNext();)
      {
        Thread t = (Thread) i.next();
        if (!t.isAlive())
        {
          LockerID lid = (LockerID) readers.get(t);
          i.remove();
          lid.dispose();
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Exception thrown when a thread attempts to unlock a lock it doesn't own.
   */
  public static class NotLockedException
      extends RuntimeException
  {
    public NotLockedException()
    {
      // no code
    }

    public NotLockedException(String s)
    {
      super(s);
    }
  }
}
