package com.dormelio.util.opt;

import com.dormelio.util.AtomicInt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a trivial override of AtomicInt that routes all methods to an
 * internal instance of {@link AtomicInteger}. 
 */
public
class OptAtomicInt extends AtomicInt 
{
	/* Internal implementation. */
	private AtomicInteger real;
	
	/**
	 * Default constructor.
	 */
	public OptAtomicInt()
	{
		// Starts at zero. Each override is a single call on the AtomicInteger, so it keeps that
		// class's atomicity.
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
	public int getAndSet(int newValue)
	{
		return real.getAndSet(newValue);
	}
	
	@Override
	public int getAndIncrement()
	{
		return real.getAndIncrement();
	}
	
	@Override
	public int getAndAdd(int x)
	{
		return real.getAndAdd(x);
	}

	@Override
	public boolean compareAndSet(int expect, int update) 
	{
		return real.compareAndSet(expect, update);
	}
}
