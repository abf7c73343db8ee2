package com.dormelio.groupware.whiteboard.dataModel;

import java.util.Iterator;

/**
 * This class lets you iterate through objects in a combined NodeList, ignoring
 * proxies.
 *
 */
class NonProxyIterator implements Iterator
{
	Object object;
	Iterator iter;
	private final NodeList owner;

	/**
	 * Create a new object filtering iterator.
	 * @param owner the owner of this iterator
	 */
	NonProxyIterator(NodeList owner)
	{
		this.owner = owner;
		iter = this.owner.iterator();
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
		// hasNext advances the underlying iterator and caches the match, so each next() must
		// follow exactly one hasNext(); next() alone repeats the cached object.
		while (iter.hasNext())
		{
			object = iter.next();
			if (!(object instanceof WBNodeProxy))
				return true;
		}
		return false;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	public Object next()
	{
		return object;
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
		// Removes the cached element, since hasNext stopped on it.
		iter.remove();
		// force owner to keep updated on indexes.
		synchronized (owner)
		{
			// Iterator removal skips NodeList.remove, so the cached index range is dropped here.
			owner.maxKnownIndex = -1;
		}
	}
}
