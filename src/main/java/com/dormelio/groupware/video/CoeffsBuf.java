package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * Memory manager for DCT coefficient buffers.  This class is thread-safe.
 */
public class CoeffsBuf
{
  /** The buffer's DCT coefficients. */
  public byte[] buffer;

  /** The buffer's reference count. */
  private int refCnt;

  //-------------------------
  //  CoeffsBuf statics
  //-------------------------

  /** Default maximum number of discarded coeffs bufs to maintain. */
  private static final int DEFAULT_MAX_FREE_COEFFS_BUFS = 10800;

  /** Number of coeffs bufs created by get(). */
  private static int coeffsBufCreateCnt = 0;
  /** Number of coeffs bufs discarded by release(). */
  private static int coeffsBufDiscardCnt = 0;
  /** Number of free coeffs bufs in pool. */
  private static int coeffsBufFreeCnt = 0;
  /** Stack of freed coeffs bufs to reuse rather than reallocating. */
  private static CoeffsBuf[] coeffsBufStack = null;
  /** Mutex protecting coeffsBufStack. */
  private static Object coeffsBufStackLock = new Object();
  /** Max number of free coeffs bufs to maintain. */
  private static int maxFreeCoeffsBufs = DEFAULT_MAX_FREE_COEFFS_BUFS;


  /**
   * Only get() constructs instances, so every buffer starts out owned by exactly one caller.
   */
  private CoeffsBuf()
  {
    // One byte per coefficient of an 8x8 block, 64 values in all.
    buffer = new byte[64];
    // The creating get() counts as the first reference, which the caller's release() must balance.
    refCnt = 1;
  }


  /**
   * Return an available coeffs buf.
   */
  public static CoeffsBuf get()
  {
    // Both paths return a buffer with refCnt 1, owned by the caller.
    CoeffsBuf coeffs;
    synchronized (coeffsBufStackLock)
    {
      // The pool is empty, or the stack has not been created yet because nothing was released.
      // Testing the count avoids indexing a null stack.
      if (coeffsBufFreeCnt < 1)
      {
        coeffs = new CoeffsBuf();
        ++coeffsBufCreateCnt;
      }
      else
      {
        // Pops from the top, so push and pop only touch the end of the array. A reused buffer
        // keeps its previous coefficients, so callers cannot rely on zeros.
        coeffs = coeffsBufStack[--coeffsBufFreeCnt];
        // Clearing the slot leaves the pool holding no reference to a buffer it has handed out.
        coeffsBufStack[coeffsBufFreeCnt] = null;
        // A pooled buffer reached refCnt 0 on its last release, so it is reset to the caller's
        // single reference.
        coeffs.refCnt = 1;
      }
    }
    return coeffs;
  }


  /**
   * Dump coeffs buf stats to debug log.
   */
  public static void logStatistics()
  {
    // The OR is nonzero if any counter is nonzero, so nothing is logged when the pool was never
    // used.
    if ((coeffsBufCreateCnt | coeffsBufDiscardCnt | coeffsBufFreeCnt) != 0)
    {
      Debug.log("video.CoeffsBuf.coeffsBufCreateCnt = " + coeffsBufCreateCnt);
      Debug.log("video.CoeffsBuf.coeffsBufDiscardCnt = " + coeffsBufDiscardCnt);
      Debug.log("video.CoeffsBuf.coeffsBufFreeCnt = " + coeffsBufFreeCnt);
      Debug.log("video.CoeffsBuf.maxFreeCoeffsBufs = " + maxFreeCoeffsBufs);
    }
  }


  /**
   * Release a CoeffsBuf for reuse.  Callers must not access this CoeffsBuf
   * after calling this method, and instead should set their references to
   * null.
   * Instances are not actually released for reuse until their reference count
   * reaches 0.  This method must be called exactly once for each call to
   * get() or share().
   * @throws IllegalArgumentException if the release() method is called when
   * the reference count is 0 or less.
   */
  public synchronized void release()
  {
    // A count of zero means the buffer was already pooled or discarded. Releasing again would push
    // it twice and hand one instance to two callers.
    if (refCnt < 1)
      throw new IllegalArgumentException("Invalid refCnt: " + refCnt);

    // Only the release that brings the count to zero recycles the buffer; earlier ones just drop a
    // reference.
    if (--refCnt < 1)
    {
      // Lock order is this instance's monitor, then the pool lock. unshare() reaches get() in the
      // same order.
      synchronized (coeffsBufStackLock)
      {
        // At the cap the buffer is left for the garbage collector. Nulling the array makes later
        // use by a stale holder throw NullPointerException.
        if (coeffsBufFreeCnt >= maxFreeCoeffsBufs)
        {
          buffer = null;
          ++coeffsBufDiscardCnt;
        }
        else
        {
          // The stack is created on the first release that pools a buffer, sized to the limit in
          // force at that time.
          if (coeffsBufStack == null)
            coeffsBufStack = new CoeffsBuf[maxFreeCoeffsBufs];
          coeffsBufStack[coeffsBufFreeCnt++] = this;
        }
      }
    }
  }


  /**
   * Change the number of free CoeffsBufs to maintain.
   * @param count Requested number of free CoeffsBufs.  This number of
   * CoeffsBufs will be kept around for recycling.
   */
  public static void setMaxFreeCoeffsBufs(int count)
  {
    synchronized (coeffsBufStackLock)
    {
      // With no stack yet, only the limit changes, and release() sizes the stack from it later.
      // The same length needs no copy either.
      if (coeffsBufStack != null && coeffsBufStack.length != count)
      {
        // Allocate a new pool and copy coeffs bufs into it
        CoeffsBuf[] newStack = new CoeffsBuf[count];
        int oldStackLen = coeffsBufStack.length;
        // Free buffers sit at indexes 0 to coeffsBufFreeCnt-1. Example: 5 free and count 3 keeps
        // indexes 0 to 2 and discards 3 and 4. A count of 0 empties the pool. A negative count
        // throws NegativeArraySizeException when a stack exists.
        if (coeffsBufFreeCnt <= count)
        {
          // All free coeffs bufs fit in the requested pool
          System.arraycopy(coeffsBufStack, 0, newStack, 0, coeffsBufFreeCnt);
        }
        else
        {
          // More free coeffs bufs than the requested pool holds (some coeffs
          // bufs need to be discarded)
          System.arraycopy(coeffsBufStack, 0, newStack, 0, count);
          for (int i = count; i < coeffsBufFreeCnt; ++i)
          {
            // Discarded buffers lose their array, as in release() at the cap, but
            // coeffsBufDiscardCnt is not incremented.
            coeffsBufStack[i].buffer = null;
            coeffsBufStack[i] = null;
          }
          coeffsBufFreeCnt = count;
        }
        coeffsBufStack = newStack;
      }

      // Save new limit
      maxFreeCoeffsBufs = count;
    }
  }


  /**
   * Share a CoeffsBuf with another user.  This method MUST be called exactly
   * once by each user of the CoeffsBuf instance.
   * @return The same copy of this coeffs buf shared with the new user.
   */
  public synchronized CoeffsBuf share()
  {
    // The new holder must balance this with exactly one release(). The method is synchronized so
    // concurrent share and release calls cannot lose an update.
    ++refCnt;
    return this;
  }


  /**
   * Create a copy of this CoeffsBuf so that the copy may be modified without
   * affecting other users of this buffer.  This method should be used to get a
   * unique copy of a CoeffsBuf when reference counting is in use.  If the
   * reference count is below 2 then the same instance is returned without
   * copying.
   * <br><br>
   * If this method returns a different instance, then the current instance
   * remains usable by other reference count users.
   * @return A unique copy of this CoeffsBuf.
   */
  public synchronized CoeffsBuf unshare()
  {
    // With a count of 1 the caller is the only holder and may modify this buffer in place.
    if (refCnt < 2)
      return this;

    // Copy the coeffs and unreference this buffer
    CoeffsBuf copy = get();
    // The copy comes from get() with refCnt 1 and belongs to the caller.
    System.arraycopy(buffer, 0, copy.buffer, 0, buffer.length);
    // The caller's reference moves to the copy, so it must not also release this instance. The
    // count was at least 2, so it stays at least 1 and needs no pooling.
    --refCnt;
    return copy;
  }
}
