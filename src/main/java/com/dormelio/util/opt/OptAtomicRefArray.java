package com.dormelio.util.opt;

import com.dormelio.util.AtomicRefArray;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Provides a trivial override of AtomicRefArray that routes all methods to an
 * internal instance of {@link AtomicReferenceArray}. 
 */
public
class OptAtomicRefArray extends AtomicRefArray
{
	/* Internal implementation. */
	private AtomicReferenceArray<Object> real;

	/* (non-Javadoc)
	 * @see AtomicRefArray#init(Object[])
	 */
	@Override
	protected void init(Object[] data) 
	{
		// real stays null until init runs, and every other method needs it. AtomicReferenceArray
		// copies data's elements, so later writes to data are not seen.
		real = new AtomicReferenceArray<Object>(data);
	}

	@Override
	public int length() 
	{
		return real.length();
	}

	@Override
	public Object get(int idx) 
	{
		return real.get(idx);
	}

	@Override
	public void set(int idx, Object newValue) 
	{
		real.set(idx, newValue);
	}

	@Override
	public Object getAndSet(int idx, Object newValue)
	{
		return real.getAndSet(idx, newValue);
	}

	@Override
	public boolean compareAndSet(int idx, Object expect, Object update) 
	{
		return real.compareAndSet(idx, expect, update);
	}
}
