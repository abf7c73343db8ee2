package com.dormelio.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/** A structured collection optimized for use with objects with constant and
 * unique integer keys.  Adding an element whose key is already present
 * replaces the element previously stored under that key.  The collection's
 * elements are sorted by key to optimize traversal and access, which
 * eliminates the need for parallel index data maintained externally to the
 * object store.<p>
 * 
 * This implementation is not synchronized internally.
 */
public final class IntKeyedCollection
   implements Cloneable, Collection
{
   /**
    * Interface to be implemented by all members of the collection.
    */
   public static interface Element
   {
      /** Retrieve the member's key value.
       * @return the key value 
       */
      int getKey();
   }

   /** The number of entries in the collection. */
   private int nUsed;

   /** The element store. */
   private Element[] data;

   /** Default storage increment. */
   private static final int DFT_CAPACITY = 16;


   /** Constructor. */
   public IntKeyedCollection()
   {
      super();
      nUsed = 0;
      // Storage is allocated lazily: the first add reserves DFT_CAPACITY (16) slots.
      data = null;
   }
   
   /** Constructor with pre-reserved capacity.
    * @param initCapacity the initial capacity to be reserved 
    */
   public IntKeyedCollection(int initCapacity)
   {
      this();
      reserve(initCapacity);
   }

   /** {@inheritDoc} */
   @Override
   public Object clone()
   {
      IntKeyedCollection doppleganger = null;
      try
      {
         // super.clone() copies only the data reference, so the store must be replaced below.
         doppleganger = (IntKeyedCollection)super.clone();
         if (data != null)
         {
            int newLen = data.length;
            // The copy always has at least one free slot; a full 16-of-16 store gives a 17-slot
            // copy.
            if (newLen < nUsed+1)
            {
               newLen = (nUsed+1);
            }
            // The copy needs its own store rather than sharing this one.
            doppleganger.data = null;
            doppleganger.reserve(newLen);
            System.arraycopy(data, 0, doppleganger.data, 0, nUsed);
         }
      }
      catch (CloneNotSupportedException ex)
      {
         /* Do nothing */
      }
      // The class implements Cloneable, so super.clone() does not throw here and the result is
      // non-null.
      return doppleganger;
   }

   /** {@inheritDoc} */
   public int size()
   {
      return nUsed;
   }

   /** {@inheritDoc} */
   public boolean isEmpty()
   {
      return nUsed == 0;
   }
   
   /** @return the number of entries for which storage is currently reserved. */
   public int capacity()
   {
      return (data == null
         ? 0
         : data.length);
   }
   
   /** 
    * Retrieve an element from a specific position within the collection.  No
    * range checking is performed.
    * @param ix the index of the element to retrieve
    * @return the element itself
    * @throws ArrayIndexOutOfBoundsException if the <code>ix</code> parameter
    *            is out of bounds.
    */
   public Object elementAt(int ix)
   {
      // Positions 0 to size()-1 are in ascending key order; positions from size() up to capacity()
      // return null.
      return(data[ix]);
   }

   /** {@inheritDoc} */
   public Iterator iterator()
   {
      // The walk is in ascending key order and reads live fields, so adding or removing during the
      // walk shifts what later calls return.
      return new Iterator()
      {
         private int pos = 0;

         public boolean hasNext()
         {
            return (pos < nUsed);
         }

         public  Object next()
         {
            if (pos >= nUsed)
            {
               throw new RuntimeException("Element "+pos+" / "+nUsed);
            }
            return data[pos++];
         }

         public void remove()
         {
            throw new UnsupportedOperationException();
         }
      };
   }
   
   /** Reserve storage for a specified number of elements.  If the current
    * allocation is already large enough no action is taken.
    * @param capacity the target capacity 
    */
   public void reserve(int capacity)
   {
      // Storage never shrinks, and only the first nUsed slots are copied.
      if (data == null || capacity > data.length)
      {
         Element[] tmp = new Element[capacity];
         if (data != null)
         {
            System.arraycopy(data, 0, tmp, 0, nUsed);
         }
         data = tmp;
      }
   }

   /** Retrieve a collection member by its key.
    * @param key the key value
    * @return the element whose key matches the parameter, or <code>null</code> 
    *         if no such element exists. 
    */
   public Object get(int key)
   {
      // locate() returns an insertion point, so a match must still be checked; pos >= nUsed means
      // the key is above every stored key.
      int pos = locate(key);
      if (pos >= nUsed)
      {
         return null;
      }
      Element e = data[pos];
      if (e.getKey() == key)
      {
         return e;
      }
      return null;
   }

   /** {@inheritDoc} */
   public boolean contains(Object obj)
   {
      // A null argument throws NullPointerException, and a non-Element argument throws
      // ClassCastException.
      int key = ((Element)obj).getKey();
      int pos = locate(key);
      if (pos >= nUsed)
      {
         return false;
      }
      return data[pos].getKey() == key;
   }

   /** {@inheritDoc} */
   public boolean containsAll(Collection col)
   {
      // A null collection counts as wholly contained.
      if (col == null)
      {
         return true;
      }
      Iterator it = col.iterator();
      while (it.hasNext())
      {
         if (!contains(it.next()))
         {
            return false;
         }
      }
      return true;
   }

   /** {@inheritDoc} */
   public boolean add(Object obj)
   {
      Element e = (Element)obj;

      if (data == null)
      {
         reserve(DFT_CAPACITY);
      }
      int pos = locate(e.getKey());
      // For an existing key, a different instance replaces the stored one and returns true, while
      // the same instance returns false; the size is unchanged either way.
      if (pos < nUsed && data[pos].getKey() == e.getKey())
      {
         if (data[pos] == e)
         {
            return false;
         }
        data[pos] = e;
        return true;
      }
      // A full store doubles, so 16 slots grow to 32.
      if (nUsed >= data.length)
      {
         reserve(Math.max(nUsed * 2, DFT_CAPACITY));
      }
      if (pos < nUsed)
      {
         // The tail shifts right by one slot to open pos, which keeps the keys sorted.
         System.arraycopy(data, pos, data, pos+1, nUsed-pos);
      }
      data[pos] = e;
      ++nUsed;
      return true;
   }

   /** {@inheritDoc} */
   public boolean addAll(Collection col)
   {
      if (col == null)
      {
         return false;
      }
      boolean changed = false;
      Iterator it = col.iterator();
      while (it.hasNext())
      {
         Object cur = it.next();
         // Null members of the argument are skipped.
         if (cur != null)
         {
            if (add(cur))
            {
               changed = true;
            }
         }
      }
      return changed;
   }

   /** Remove a collection element.
    * @param key the key of the element to be removed
    * @return <code>true</code> if the item was removed, <code>false</code> if 
    *         there was no item with the specified key. 
    */
   public boolean remove(int key)
   {
      int pos = locate(key);
      if (pos >= nUsed)
      {
         return false;
      }
      if (data[pos].getKey() != key)
      {
         return false;
      }
      removeAt(pos);
      return true;
   }

   /** {@inheritDoc} */
   public boolean remove(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      // Removal is by key, so any element holding that key is removed, even a different instance.
      return remove(((Element)obj).getKey());
   }

   /** {@inheritDoc} */
   public void clear()
   {
      // References are cleared for garbage collection, and the capacity is kept.
      for (int ix=0; ix < nUsed; ++ix)
      {
         data[ix] = null;
      }
      nUsed = 0;
   }

   /** {@inheritDoc} */
   public boolean removeAll(Collection col)
   {
      if (col == null)
      {
         return false;
      }
      boolean changed = false;
      Iterator it = col.iterator();
      while (it.hasNext())
      {
         Object cur = it.next();
         if (cur != null)
         {
            if (remove(cur))
            {
               changed = true;
            }
         }
      }
      return changed;
   }

   /** {@inheritDoc} */
   public boolean retainAll(Collection col)
   {
      // A null collection means retain nothing; the result is true only if something was removed.
      if (col == null)
      {
         boolean wasEmpty = nUsed == 0;
         clear();
         return !wasEmpty;
      }
      boolean changed = false;
      // The walk goes backward so that removeAt's left shift does not skip the next element.
      for (int ix=nUsed-1; ix >= 0; --ix)
      {
         if (!col.contains(data[ix]))
         {
            removeAt(ix);
            changed = true;
         }
      }
      return changed;
   }

   /** {@inheritDoc} */
   public Object[] toArray()
   {
      // The runtime type is Element[], so storing a non-Element into the result throws
      // ArrayStoreException.
      Object[] result = new Element[nUsed];
      if (data != null)
      {
         System.arraycopy(data, 0, result, 0, nUsed);
      }
      return result;
   }

   /** {@inheritDoc} */
   public Object[] toArray(Object[] output)
   {
      Object[] result;

      if (output.length >= nUsed)
      {
         result = output;
         // When the array has room, the slot after the last element is set to null, as the
         // Collection contract requires.
         if (result.length > nUsed)
         {
            result[nUsed] = null;
         }
      }
      else
      {
         // The new array has the argument's component type.
         result = (Object[])Array.newInstance(output.getClass().getComponentType(),nUsed);
      }
      if (data != null)
      {
         System.arraycopy(data, 0, result, 0, nUsed);
      }

      return result;
   }

   /** {@inheritDoc} */
   public String toString()
   {
      StringBuffer result = new StringBuffer(1024);
      for (int ix=0; ix < nUsed; ++ix)
      {
         if (result.length() > 0)
         {
            result.append(",");
         }
         result.append(data[ix].getKey()+"="+data[ix].toString());
      }
      return "["+result.toString()+"]";
   }
   
   /** 
    * Remove an element based on its index.  No index checking is performed.  
    * @param pos the position of the element to be removed.
    */
   protected void removeAt(int pos)
   {
      --nUsed;
      // For example, with 5 entries and pos 1: nUsed becomes 4, slots 2..4 move to 1..3, and slot
      // 4 is cleared so no stale reference stays.
      data[pos] = null;
      if (pos < nUsed)
      {
         System.arraycopy(data, pos+1, data, pos, nUsed-pos);
         data[nUsed] = null;
      }
   }
   
   /** 
    * Locate an entry's position by its key.  If the specific key is not present
    * then the position at which it would be inserted is reported.
    * @param key the key of the element to be found.
    */
   private int locate(int key)
   {
      // The binary search relies on data[0..nUsed) being in strictly ascending key order, which
      // add() keeps by inserting at the located position.
      int hi = nUsed - 1;
      int lo = 0;
      while (hi >= lo)
      {
         int mid = lo + ((hi-lo)/2); // prevent wraparound
         int cur = data[mid].getKey();
         if (cur == key)
         {
            return mid;
         }
         else if (cur < key)
         {
            lo = mid+1;
         }
         else
         {
            hi = mid-1;
         }
      }
      // lo is the insertion point; for keys [3,7,9], key 8 gives 2, and a key above all of them
      // gives nUsed.
      return lo;
   }

}
