package com.dormelio.util.opt;

import com.dormelio.util.AtomicRef;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides a trivial override of AtomicRef that routes all methods to
 * an internal instance of {@link AtomicReference}.
 */
public
class OptAtomicRef extends AtomicRef 
{
	/* Internal implementation. */
	private AtomicReference<Object> real;
	
	/**
	 * Default constructor.
	 */
	public OptAtomicRef()
	{
		// Starts null. compareAndSet compares by reference identity (==), not equals().
		real = new AtomicReference<Object>(null);
	}

	@Override
	public Object get() 
	{
		return real.get();
	}

	@Override
	public void set(Object newValue) 
	{
		real.set(newValue);
	}

	@Override
	public Object getAndSet(Object newValue)
	{
		return real.getAndSet(newValue);
	}
	
	@Override
	public boolean compareAndSet(Object expect, Object update) 
	{
		return real.compareAndSet(expect, update);
	}
}
