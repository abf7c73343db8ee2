package com.dormelio.compatibility;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Compatibility reference - wrapper / delegate for <code>java.lang.ref.SoftReference</code>.
 * <p>
 * Memory sensitive references.  Memory sensitive references are managed by
 * the virtual machine and are less likely to be reclaimed than weak
 * references, but will still be reclaimed prior to throwing an
 * OutOfMemoryError.
 * </p>
 */
public class CSoftReference
    				extends SoftReference
{
    /**
    * Creates a new reference that refers to the given object.  The new
    * reference is not registered with any queue.
    *
    * @param	referent
    *           object the new soft reference will refer to
    */
    public CSoftReference(Object referent)
    {
	super(referent);
    }

    /**
    * Creates a new reference that refers to the given object and
    * is registered with the given queue.
    *
    * @param	referent
    *           object the new soft reference will refer to
    * @param	q
    *           the queue with which the reference is to be registered,
    *           or <code>null</code> if registration is not required
    */
    public CSoftReference(Object referent, ReferenceQueue q)
    {
	// Adds no state or behaviour; get() returns null once the referent has been reclaimed, as with
	// SoftReference.
	super(referent, q);
    }
}
