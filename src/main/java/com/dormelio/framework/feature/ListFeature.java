package com.dormelio.framework.feature;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of a {@link Feature} backed by an ArrayList of the specified
 * element type.
 * 
 * @param <T>
 *            the type of element this FeatureList manages
 */
public class ListFeature<T> extends AbstractFeature
{
	/**
	 * Every read and write of this list happens inside synchronized(lock), using the lock
	 * inherited from AbstractFeature.
	 */
	private List<T> list = new ArrayList<T>();
	private ListenerRegistry<ListElementChangeListener> elementListeners;
	
	public ListFeature()
	{
		// throwableProxy comes from AbstractFeature, so exceptions thrown by element listeners are
		// routed the same way as those from other feature listeners.
		elementListeners = new ListenerRegistry<ListElementChangeListener>(throwableProxy);
	}
	
	/**
	 * Adds the specified listener to the set of listeners to fire events on
	 * when items are added, removed or updated from the underlying list.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addListElementListener(ListElementChangeListener listener)
	{
		elementListeners.add(listener);
	}
	
	/**
	 * Removes the specified listener from the set of listeners to fire events on
	 * when items are added, removed or updated from the underlying list.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeListElementListener(ListElementChangeListener listener)
	{
		elementListeners.remove(listener);
	}
	
	/**
	 * Fires an elementAdded event to registered listeners. A new {@link ListElementChangeEvent}
	 * instance is created at the time of firing.
	 * 
	 * @param element the element to specify in the event instance
	 * @param newIndex the new index of the element
	 */
	private void fireListElementAdded(T element, int newIndex)
	{
		// No events fire while the feature is unpublished. Listeners attached later must read the
		// current contents rather than rely on past events.
		if(isPublished() == false)
		{
			return;
		}
		
		// The event is built lazily by the first listener and reused for the rest. If there are no
		// listeners, no event is allocated.
		class FireElementChange implements FiringFunctor<ListElementChangeListener>
		{	
			private ListElementChangeEvent ev = null;

			@Override
			public void fire(ListElementChangeListener l)
			{
				if(ev == null)
				{
					ev = new ListElementChangeEvent(ListFeature.this, element, newIndex);
				}
				
				l.elementAdded(ev);
			}
		};
		
		FiringFunctor<ListElementChangeListener> ff = new FireElementChange();
		// Firing happens outside the lock, so a listener may call back into this list without
		// deadlock. By then the list may already differ from the index in the event.
		elementListeners.fire(ff);
	}
	
	/**
	 * Fires an elementRemoved event to registered listeners. A new {@link ListElementChangeEvent}
	 * instance is created at the time of firing.
	 * 
	 * @param element the element to specify in the event instance
	 * @param oldIndex the old index of the element
	 */
	private void fireListElementRemoved(T element, int oldIndex)
	{
		if(isPublished() == false)
		{
			return;
		}
		
		class FireElementChange implements FiringFunctor<ListElementChangeListener>
		{	
			private ListElementChangeEvent ev = null;

			@Override
			public void fire(ListElementChangeListener l)
			{
				if(ev == null )
				{
					ev = new ListElementChangeEvent(ListFeature.this, element, oldIndex);
				}
				
				l.elementRemoved(ev);
			}
		};
		
		FiringFunctor<ListElementChangeListener> ff = new FireElementChange();
		elementListeners.fire(ff);
	}
	
	/**
	 * Fires allElementsCleared event to registered listeners. A new {@link ListElementChangeEvent}
	 * instance is created at the time of firing.
	 */
	private void fireListElementsCleared()
	{
		if(isPublished() == false)
		{
			return;
		}
		
		class FireElementChange implements FiringFunctor<ListElementChangeListener>
		{	
			private ListElementChangeEvent ev = null;

			@Override
			public void fire(ListElementChangeListener l)
			{
				if(ev == null)
				{
					ev = new ListElementChangeEvent(ListFeature.this);
				}
				
				l.allElementsCleared(ev);
			}
		};
		
		FiringFunctor<ListElementChangeListener> ff = new FireElementChange();
		elementListeners.fire(ff);
	}
	
	/**
	 * Used to notify listeners that the underlying list has been updated as part
	 * of a batch operation ({@link #assign(Collection)}). A new
	 * {@link ListElementChangeEvent} instance is created at the time of firing.
	 */
	private void fireListElementsBatchUpdated()
	{
		if(isPublished() == false)
		{
			return;
		}
		
		class FireElementChange implements FiringFunctor<ListElementChangeListener>
		{	
			private ListElementChangeEvent ev = null;

			@Override
			public void fire(ListElementChangeListener l)
			{
				if(ev == null)
				{
					ev = new ListElementChangeEvent(ListFeature.this);
				}
				
				l.elementsBatchUpdated(ev);
			}
		};
		
		FiringFunctor<ListElementChangeListener> ff = new FireElementChange();
		elementListeners.fire(ff);
	}
	
	/**
	 * Assigns all the in the current list with the contents of the specified
	 * collection and returns true if the list changed. Returns false if the
	 * contents of this list are equivalent.
	 * 
	 * @param elements
	 *            a Collection holding list elements to assign to the underlying
	 *            list
	 * @return true if the list changed
	 */
	public boolean assign(Collection<? extends T> elements)
	{
		synchronized(lock)
		{
			// ArrayList.equals is true only for another List with equal elements in the same
			// order. A Set with the same elements therefore counts as a change, and [a, b] versus
			// [b, a] does too.
			if(list.equals(elements))
			{
				return false;
			}
			// Clear and refill happen under one lock, so readers never see a partly assigned list.
			list.clear();
			
			list.addAll(elements);
		}
		
		// A single batch event replaces per-element events; listeners must re-read the whole list.
		fireListElementsBatchUpdated();
		return true;
	}
	
	/**
	 * Adds the specified element to the list if the element does not already
	 * exist in the list
	 * 
	 * @param element
	 *            the element to add
	 * @return true if the element was added
	 */
	public boolean addIfAbsent(T element)
	{
		boolean ret = false;
		int newIndex = -1;
		
		synchronized(lock)
		{
			// The contains test and the add share one lock, so two threads cannot both add the
			// same element.
			if(list.contains(element) == false)
			{
				ret = list.add(element);
				// The index is read inside the lock. For example, if the list held 3 elements, the
				// new one is at 3 after the add and size is 4, giving index 3.
				newIndex = list.size() - 1;
			}
		}
		
		if(ret)
		{
			fireListElementAdded(element, newIndex);
		}
		
		return ret;
	}
	
	/**
	 * Adds an element to the end of the list
	 * 
	 * @param e
	 *            the element to add
	 * @return true if the element was added to the list.
	 */
	public boolean add(T e)
	{
		int newIndex = -1;
		
		boolean ret;
		
		synchronized(lock)
		{
			ret = list.add(e);
			// This is computed under the same lock as the add, so another thread's add cannot
			// shift the reported index.
			newIndex = list.size() - 1;
		}
		if(ret)
		{
			fireListElementAdded(e, newIndex);
		}
		
		return ret;
	}
	
	/**
	 * Adds an element to the list at the specified index.
	 * 
	 * @param index
	 *            the index for the new element
	 * @param element
	 *            the element to add to the list
	 */
	public void add(int index, T element)
	{
		synchronized(lock)
		{
			// An index outside 0..size throws IndexOutOfBoundsException here, and then no event
			// fires.
			list.add(index, element);
		}
		fireListElementAdded(element, index);
	}
	
	/**
	 * Removes all elements from this list.
	 * 
	 */
	public void clear()
	{
		synchronized(lock)
		{
			// Clearing an already empty list fires no event.
			if(list.size() == 0)
			{
				return;
			}
			list.clear();
		}
		fireListElementsCleared();
	}
	
	/**
	 * Tests to see if this list contains the specified object.
	 * 
	 * @param o
	 *            the object to test the list contents for
	 * @return true if the list contains the specified object
	 */
	public boolean contains(Object o)
	{
		synchronized(lock)
		{
			return list.contains(o);
		}
	}
	
	/**
	 * Returns true if this list contains all objects in the specified
	 * collection.
	 * 
	 * @param c
	 *            the collection to check the list for
	 */
	public boolean containsAll(Collection<?> c)
	{
		synchronized(lock)
		{
			return list.containsAll(c);
		}
	}
	
	/**
	 * Gets an objects from the list at the specified index.
	 * 
	 * @param index
	 *            the index of the object to return
	 * @return object at the specified index
	 */
	public T get(int index)
	{
		synchronized(lock)
		{
			return (T)list.get(index);
		}
	}

	/**
	 * Returns the index of the first occurrence of the specified object in the
	 * list or -1 if the object doesn't exist in the list.
	 * 
	 * @param o
	 *            the object to locate the index for
	 * @return the index of the specified object or -1 if the object doesn't
	 *         exist
	 */
	public int indexOf(Object o)
	{
		int ret;
		
		synchronized(lock)
		{
			ret = list.indexOf(o);
		}
		
		return ret;
	}
	
	/**
	 * Returns if the list is empty.
	 * 
	 * @return true if the underlying list is empty
	 */
	public boolean isEmpty()
	{
		boolean ret;
		
		synchronized(lock)
		{
			ret = list.isEmpty();
		}
		
		return ret;
	}

	/**
	 * Returns the last index of the specified object in the list.
	 * 
	 * @param o
	 *            the object to return the last index of
	 * @return the last index of the specified object
	 */
	public int lastIndexOf(Object o)
	{
		int ret;
		
		synchronized(lock)
		{
			ret = list.lastIndexOf(o);
		}
		
		return ret;
	}

	/**
	 * Removes the specified object from the list if it exists
	 * 
	 * @param o
	 *            the object to remove from the list
	 */
	public boolean remove(Object o)
	{
		int oldIndex = -1;
		
		boolean ret;
		
		synchronized(lock)
		{
			// The index is taken before removal and under the same lock. It is the first
			// occurrence, which is the one List.remove(Object) removes.
			oldIndex = list.indexOf(o);
			ret = list.remove(o);
		}
		
		if(ret)
		{
			T objAsT = (T)o;
			fireListElementRemoved(objAsT, oldIndex);
		}
		
		return ret;
	}

	/**
	 * Removes the object at the specified index from the list
	 * 
	 * @param index
	 *            the index of the object to remove
	 * @return the object removed from the list
	 */
	public T remove(int index)
	{
		T ret;
		
		synchronized(lock)
		{
			ret = list.remove(index);
		}
		
		// If the element stored at index is null, it is removed without firing an event.
		if(ret != null)
		{
			fireListElementRemoved(ret, index);
		}
		
		return ret;
	}

	/**
	 * Returns the size of the list in elements.
	 * @return the number of elements in the list
	 */
	public int size()
	{
		synchronized(lock)
		{
			return list.size();
		}
	}
	
	/**
	 * Returns a new array copy of the list.
	 * 
	 * @return an Object array matching the size and order of the list's
	 *         contents
	 */
	public Object[] toArray()
	{
		synchronized(lock)
		{
			return list.toArray();
		}
	}
	
	/**
	 * Returns an array of type T and the elements from the list in the same
	 * order.
	 * 
	 * @param a
	 *            array of type T that will contain the results. If the length
	 *            of this array is too small, a new array is generated.
	 * @return an array of type T[] with the length matching the list length
	 */
	public T[] toArray(T[] a)
	{
		synchronized(lock)
		{
			return (T[])list.toArray(a);
		}
	}
	
	/**
	 * Another ListFeature is compared by the superclass; any other object is
	 * compared against the underlying list.
	 */
	@Override
	public boolean equals(Object o)
	{
		synchronized(lock)
		{
			// Two ListFeatures are compared by the superclass rule; any other object is compared
			// with the backing list.
			if (o instanceof ListFeature)
			{
				return super.equals(o);
			}
			else
			{
				return list.equals(o);
			}
		}
	}
}
