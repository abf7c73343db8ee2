/*
 * A pooled, reference-counted slice of a byte array that links to a following block, so blocks
 * form a chain. Each link records the generation the next block had when it was attached. validate
 * walks the chain, checking that every block is still live with that generation and that reference
 * counts never fall from one block to the next. decRefCount disposes the block once its count
 * reaches zero.
 */
package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.PooledObject;

public class ByteBlock
  extends PooledObject
{
  byte[] data;
  short length = 0;
  short start = 0;
  short ref = 1;
  public ByteBlock getNext()
  {
    return (ByteBlock) poNext;
  }

  public void setNext(ByteBlock blk)
  {
    if (blk == null)
    {
      tng = -1;
    }
    else
    {
      tng = blk.poGeneration;
    }

    poNext = blk;
  }

  /**
   * Holds the generation of the next block at the time setNext was called, or -1 when there is no
   * next block; validate passes it down the chain as the expected generation.
   */
  long tng;
  ByteBlock(int len)
  {
    data = new byte[len];
  }

  public void poInit()
  {
    ref = 1;
    length = 0;
    start = 0;
    tng = -1;
  }

  public void poCleanup()
  {
  }

  public void incRefCount()
  {
    ++ref;
  }

  public void decRefCount()
  {
    --ref;

    if (ref == 0)
    {
      dispose();
    }
  }

  public ByteBlock copy()
  {
    // create a copy of this block in the pool
    AbstractObjectPool pool = poPool;
    ByteBlock copy = (ByteBlock) pool.alloc();
    copy.length = length;
    copy.start = start;

    // copy data
    System.arraycopy(data, start, copy.data, copy.start, length - start);

    return copy;
  }

  Exception lastDispose = null;
  public void dispose()
  {
    if (DebugFlags.BYTELIST_CHECK.show())
    {
      lastDispose = new Exception("last dispose");
    }

    super.dispose();
  }

  public void validate(long generation, int index, int prevRef)
  {
    if (poDisposed || (poGeneration != generation))
    {
      if (lastDispose != null)
      {
        Debug.exception(this, "validate", lastDispose, true, "last disposed location");
      }

      throw new RuntimeException("invalid block " + index + " (" + System.identityHashCode(this) + ")[" + 
        (poDisposed ? "disposed, " : "") + poGeneration + "], expected generation=" + generation);
    }

    if (ref < prevRef)
    {
      throw new RuntimeException("Decreasing ref-count in ByteBlock " + index + " (" + System.identityHashCode(this) + ")[" + ref + ", prev=" + prevRef + "]");
    }

    if (getNext() != null)
    {
      getNext().validate(tng, index + 1, ref);
    }
  }
}
