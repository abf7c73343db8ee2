package com.dormelio.util;

import java.util.Iterator;

/**
 * A collection of objects that each carry a fixed unique integer key.
 * Elements are kept in an array sorted by key and are located by binary
 * search.  <CODE>add()</CODE> and <CODE>remove()</CODE> are not
 * synchronized.  The objects stored in this collection must implement
 * the <CODE>IntKeyedCollection.Element</CODE> interface.
 *
 */
public final class IntKeyedCollection implements Cloneable {
	private static final int DFT_CAPACITY = 16;

	/**
	 * Invariant: data[0..nUsed) is sorted by ascending key with no duplicate keys, and remove()
	 * and removeAll() null the slots at and above nUsed.
	 */
	int	nUsed = 0;

	/**
	 * Creates an empty collection; storage is allocated on the first add.
	 */
	public IntKeyedCollection() {

	}

	/**
	 * This creates the data storage structure with the specified capacity.
	 */
	public IntKeyedCollection (
		int initCapacity
	) {
		reserve(initCapacity);
	}

	/**
	 * Performs a shallow copy of this object; the clone gets its own
	 * storage array holding the same elements.
	 *
	 * @return a shallow copy of this object
	 */
	@Override	/* Object */
	public Object clone() {
		IntKeyedCollection doppleganger = null;

		try {
			doppleganger = (IntKeyedCollection) super.clone();

			if (data != null) {
				int len	= data.length;

				// data.length is never below nUsed, so this only adds room when the array is full:
				// 16 of 16 used gives the clone a capacity of 17.
				if (len < nUsed+1)
					len = nUsed+1;

				// Drop the shared array so reserve() allocates a new one
				doppleganger.data = null;
				doppleganger.reserve(len);

				System.arraycopy(data, 0, doppleganger.data, 0, nUsed);
			}
		} catch (CloneNotSupportedException cnse) {
			// Not possible, this class implements the Cloneable interface
		}

		return doppleganger;
	}

	/**
	 * Return the number of elements in a given <CODE>IntKeyedCollection</CODE>.
	 * @return the number of elements in a given <CODE>IntKeyedCollection</CODE>.
	 */
	public final int	size() {
		return nUsed;
	}

	/**
	 * Return the current capacity of this <CODE>IntKeyedCollection</CODE>
	 * so that the user of this class may determine when it might be
	 * necessary to call {@code reserve} again, which (re)allocates extra
	 * space in this collection.
	 * @return the current capacity of this <CODE>IntKeyedCollection</CODE>.
	 */
	public final int capacity() {
		return (data == null) ? 0 : data.length;
	}

	/**
	 * This {@code interface} is for elements which will keep an integer
	 * key value which this <CODE>IntKeyedCollection</CODE> uses.  The
	 * <CODE>getKey()</CODE> method is called by this collection object
	 * to determine what key a given element has.  This value must remain
	 * constant throughout the life of the element while inserted in this
	 * collection.
	 */
	public interface Element {
		/**
		 * Called to get the integer key associated with this element.
		 *
		 * @return the key value associated with this element.
		 */
		int getKey();
	}

	/**
	 * Used to retrieve the element stored in this <CODE>IntKeyedCollection</CODE>
	 * at the given index.  No bounds checking is done beyond that of the
	 * underlying array, so it could throw an exception.
	 *
	 * @param ix the index of the element
	 *
	 * @return the element stored at the given index.
	 */
	public final Object elementAt(int ix) {
		// Index order is key order. An index from nUsed up to the capacity returns null rather
		// than throwing.
		return data[ix];
	}

	/**
	 * Returns an iterator to loop over all elements of this collection.
	 * The iterator's {@link Iterator#next next()} method throws a
	 * {@link RuntimeException} when called past the last element.
	 */
	public final Iterator iterator() {
		// The iterator reads live fields, so an add() or remove() during iteration shifts elements
		// under it without any error.
		return new Iterator() {
      private int pos = 0;

      public boolean hasNext() {
        return pos < nUsed;
      }

      public Object next() {
        if (pos < nUsed) {
          return data[pos++];
        } else {
          throw new RuntimeException("Element " + pos + " / " + nUsed);
        }
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
	}

	Element data[] = null;

	/**
	 * Reserves enough space for this <CODE>IntKeyedCollection</CODE> to hold
	 * the number of elements called for.  It is safe to call with a value
	 * that is less than the current capacity of this collection.
	 *
	 * @param capacity the number of elements to reserve space for.
	 */
	public void reserve(
		int	capacity
	) {
		if ((data == null) || (capacity > data.length)) {
			// A capacity of zero allocates an empty array, which add() then grows to DFT_CAPACITY.
			// A negative capacity throws NegativeArraySizeException.
			Element[] tmp = new Element[capacity];

			if (data != null)
				System.arraycopy(data, 0, tmp, 0, nUsed);

			data = tmp;
		}
	}

	/**
	 * Finds an <CODE>IntKeyedCollection</CODE> entry with the given key
	 * and return a reference to that object.  If there is no object with
	 * the given key <CODE>null</CODE> is returned.
	 *
	 * @param key the key value of the object to get
	 *
	 * @return the object if found, or <CODE>null</CODE> if not found.
	 */
	public Object get(
		int	key
	) {
		int pos = locate(key);

		if (pos >= nUsed)
			// Location pointer is past the end of the data, no match
			// could be found for the given index
			return null;

		Element e = data[pos];

		if (e.getKey() == key)
			return e;
		else
			return null;
	}

	/**
	 * Add an object to the <CODE>IntKeyedCollection</CODE>.  If an object
	 * with the same key is already stored in this collection, it will be
	 * replaced with the given object.
	 *
	 * @param e the element to add to the collection.
	 */
    public void add(Element e) {
        if (data == null)
            reserve(DFT_CAPACITY);
        int pos = locate(e.getKey());
        // An element with the same key replaces the old one in place, so the size stays the same.
        if (pos < nUsed && data[pos].getKey() == e.getKey()) {
            // replace element
            data[pos] = e;
            return;
        }
        // insert the element
        if (nUsed >= data.length)
            reserve(nUsed == 0 ? DFT_CAPACITY : nUsed * 2); // grow
        // A full array doubles, 16 to 32. Elements from pos onward move up one slot to make room:
        // adding 7 to keys [2,5,9] puts 7 at index 2 and moves 9 to index 3.
        if (pos < nUsed)
            System.arraycopy(data, pos, data, pos + 1, nUsed - pos);
        data[pos] = e;
        ++nUsed;
    }

	/**
	 * Remove an object with the given key from this collection.  If there
	 * is no object with the given key this method call will have no effect.
	 *
	 * @param key the integer id of the object to remove from this collection.
	 */
    public void remove(int key) {
        int pos = locate(key);
        if (pos >= nUsed)
            // Location pointer is past the end of the data, no match
            // could be found for the given index
            return;
        if (data[pos].getKey() != key)
            return;
        --nUsed;
        data[pos] = null;
        // Later elements move down one slot and the freed last slot is nulled: removing 5 from
        // [2,5,9] leaves [2,9].
        if (pos < nUsed) {
            System.arraycopy(data, pos + 1, data, pos, nUsed - pos);
            data[nUsed] = null;
        }
    }

	/**
	 * Removes all elements from this collection, keeping the current
	 * storage so that a future add() will be unlikely to require a
	 * reallocation of internal storage.
	 */
	public void removeAll() {
		// Only references are dropped; the capacity is kept.
		for(int ix = 0; ix < nUsed; ++ix) {
			data[ix] = null;
		}

		nUsed = 0;
	}

	// Returns the index of the element with the given key if it
	// exists, or the location where the element should be inserted
	// if it doesn't. Note that the returned index may be one past
	// the end of the current element vector.
	//
	private int locate (
		int key
	) {
		// Position of the first element yet to be tested
		int lo = 0;

		// Position of last element yet to be tested
		int hi = nUsed - 1;

		// Binary search over data[0..nUsed). With keys [3,8,12], key 8 returns 1, key 10 returns 2
		// and key 20 returns 3, which equals nUsed.
		while (hi >= lo) {
			// Compute the midpoint of the remaining elements and
			// get the value found there
			//
			int m = lo + (hi - lo) / 2;
			int cur = data[m].getKey();

			if (cur == key) {
				return m;
			} else if (cur < key) {
				lo = m + 1;
			} else {
				hi = m - 1;
			}
		}

		// lo is the insertion point that keeps the array sorted.
		return lo;
	}
}
