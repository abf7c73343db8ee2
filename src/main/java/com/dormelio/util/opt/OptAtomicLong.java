package com.dormelio.util.opt;

import com.dormelio.util.AtomicLong;

/**
 * Provides a trivial override of AtomicLong that routes all methods to an
 * internal instance of {@link java.util.concurrent.atomic.AtomicLong}. 
 *
 */
public
class OptAtomicLong extends AtomicLong
{
	/* Internal implementation. */
	private java.util.concurrent.atomic.AtomicLong real;
	
	/**
	 * Default constructor.
	 */
	public OptAtomicLong()
	{
		real = new java.util.concurrent.atomic.AtomicLong(0);
	}
	
	@Override
	public long get()
	{
		return real.get();
	}

	@Override
	public void set(long newValue) 
	{
		real.set(newValue);
	}

	/**
	 * The int parameter follows the overridden signature and is widened to long before being
	 * stored. Values outside int range cannot be passed here.
	 */
	@Override
	public long getAndSet(int newValue)
	{
		return real.getAndSet(newValue);
	}
	
	@Override
	public boolean compareAndSet(long expect, long update) 
	{
		return real.compareAndSet(expect, update);
	}

	@Override
	public long getAndIncrement()
	{
		return real.getAndIncrement();
	}

	@Override
	public long getAndAdd(long x)
	{
		return real.getAndAdd(x);
	}
}
