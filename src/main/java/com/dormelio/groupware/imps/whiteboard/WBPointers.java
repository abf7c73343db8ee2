package com.dormelio.groupware.imps.whiteboard;

import java.util.Iterator;

/**
 * The interface for read-only access to a set of pointers within a whiteboard
 * module.
 */

// Note: there can be only one pointer per user. Therefore the pointer
// number is equal to the user's ID

public interface WBPointers extends Iterable<WBPointer>
{
	/**
	 * Returns the number of pointers
	 * @return the number of pointers
	 */
	int getPointerCount();


	/**
	 * Returns the pointer belonging to the specified user. This is done
	 * separatly from the {@link #getPointerCount()} method which returns the
	 * number of pointers on screen because user id's may not be orderly.
	 *
	 * @param id The ID of the owner of the pointer
	 * @return A pointer record object, representing the parameters of the pointer
	 */
	WBPointer get(short id);


	/**
	 * Returns an iterator providing access to the collection of pointers 
	 * described by the collection.
	 *
	 * @return an iterator that provides access to the pointers
	 */
	@Override
	Iterator<WBPointer> iterator();
}
