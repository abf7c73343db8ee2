package com.dormelio.util;

/**
 * An <CODE>IndirectPoolProxy</CODE> is a base class for
 * {@link ObjectPool} clients who wish to pool objects that point
 * to IndirectPooledObjects.
 */
public class IndirectPoolProxy
	extends PooledObject
{
	/**
	 * Read and written only under this proxy's monitor, so a target set on one thread is seen by
	 * alloc() on another.
	 */
	private IndirectPooledObject target = null;

	/**
	 * Set the target object.
	 *
	 * @param t the indirect pooled object
	 */
	public void setTarget(
		IndirectPooledObject t
	) {
		synchronized (this) {
			target = t;
		}
	}

	/**
	 * Get the target indirect pooled object
	 *
	 * @return the target object
	 */
	public IndirectPooledObject getTarget() {
		IndirectPooledObject val;
		synchronized (this) {
			val = target;
		}
		return val;
	}
}
