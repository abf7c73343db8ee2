/*
 * Keeps a stack of Chained items whose head is held in an AtomicReference. insert pushes with a
 * lock-free compare-and-set, and remove pops under a shared lock. beginScavenge parks
 * SCAVENGE_MARKER in the head, so inserts and removes spin until endScavenge puts back the head
 * taken from the scavenge iterator. Each beginScavenge must be paired with one endScavenge.
 */
package com.dormelio.util;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public class HalfLockedChainHead extends ChainHead
{
  AtomicReference<Chained> ref;

  Object lock = new Object();

  ChainedIterator scavengeIterator = new ChainedIterator();

  public HalfLockedChainHead()
  {
    this.ref = new AtomicReference<Chained>(null);
  }

  @Override
  public Iterator beginScavenge()
  {
    Chained chained;
    // swap in the scavenge marker, retrying until the CAS succeeds
    do
    {
      chained = ref.get();
    } while (!ref.compareAndSet(chained, SCAVENGE_MARKER));

    scavengeIterator.reset(chained);
    return scavengeIterator;
  }

  @Override
  public void endScavenge()
  {
    // Fails when the head no longer holds the marker, meaning no scavenge was begun.
    if (!ref.compareAndSet(SCAVENGE_MARKER, scavengeIterator.getHead()))
    {
      throw new RuntimeException("endScavenge when not scavenging!");
    }
  }

  @Override
  public void insert(Chained chained)
  {
    while (true)
    {
      Chained orig = ref.get();
      if (orig == SCAVENGE_MARKER)
      {
        synchronized (this)
        {
          continue;
        }
      }
      chained.poNext = orig;
      if (ref.compareAndSet(orig, chained))
      {
        return;
      }
    }
  }

  @Override
  public Chained remove()
  {
    while (true)
    {
      Chained orig = ref.get();
      if (orig == SCAVENGE_MARKER)
      {
        synchronized (this)
        {
          continue;
        }
      }
      if (orig == null)
      {
        return null;
      }
      // Pops are serialized by this lock, while pushes stay lock-free.
      synchronized (lock)
      {
        if (ref.get() == orig && ref.compareAndSet(orig, orig.poNext))
        {
          return orig;
        }
        else
        {
          continue;
        }
      }
    }
  }
}
