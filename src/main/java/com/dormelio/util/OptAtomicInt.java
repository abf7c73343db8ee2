/*
 * Implements AtomicInt by delegating each call to an AtomicInteger that starts at zero.
 */
package com.dormelio.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AtomicInt implementation backed by an AtomicInteger.
 */
public class OptAtomicInt extends AtomicInt
{
  private AtomicInteger real;

  protected OptAtomicInt()
  {
    real = new AtomicInteger(0);
  }

  @Override
  public int get()
  {
    return real.get();
  }

  @Override
  public void set(int newValue)
  {
    real.set(newValue);
  }

  @Override
  public boolean compareAndSet(int expect, int update)
  {
    // Returns false and leaves the value unchanged when it differs from expect.
    return real.compareAndSet(expect, update);
  }
}
