/*
 * Holds unique elements in a doubly linked chain between two sentinel entries, alongside a HashMap
 * from each element to its entry. contains, size and remove(Object) go through the map without
 * walking the chain. Index-based access walks forward from the head sentinel. Every add and remove
 * must update both the chain and the map, because size is taken from the map.
 */
package com.dormelio.groupware.whiteboard;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ListMap implements List
{
   class ListItr implements ListIterator
   {
      private Entry lastReturned;
      private Entry next;
      private int nextIndex;
      private int expectedModCount;

      ListItr(LinkedList list, int index)
      {

      }

      public boolean hasNext()
      {
         return false;
      }

      public Object next()
      {
         return null;
      }

      public boolean hasPrevious()
      {
         return false;
      }

      public Object previous()
      {
         return null;
      }

      public int nextIndex()
      {
         return 0;
      }

      public int previousIndex()
      {
         return 0;
      }

      public void remove()
      {

      }

      public void set(Object object)
      {

      }

      public void add(Object object)
      {

      }

      final void checkForComodification()
      {

      }
   }

   /**
    * A chain node. The two sentinels are nodes whose element is null.
    */
   class Entry
   {
      Object element;
      Entry next;
      Entry previous;

      Entry(Object element, Entry previous, Entry next)
      {
         this.element = element;
         this.next = next;
         this.previous = previous;
      }

      Object getElement()
      {
         return element;
      }

      Entry getPrev()
      {
         return previous;
      }

      Entry getNext()
      {
         return next;
      }

      void setElement(Object object)
      {
         this.element = object;
      }

      void setNext(Entry next)
      {
         this.next = next;
      }

      void setPrev(Entry previous)
      {
         this.previous = previous;
      }
   }

   /**
    * Maps each element to its Entry, so the same element cannot appear twice.
    */
   HashMap map = null;
   /**
    * first and last are sentinels. Real entries sit between them, so an empty list is first linked
    * directly to last.
    */
   Entry first = new Entry(null, null, null);
   Entry last = new Entry(null, null, null);

   public ListMap()
   {
      this.first.setNext(last);
      this.last.setPrev(first);
      map = new HashMap();
   }

   public ListMap(int size)
   {
      this();
      // Replaces the map made by this() with one sized for the expected count.
      map = new HashMap(size);
   }

   public ListMap(Collection collection)
   {
      this(collection.size());
      Iterator iter = collection.iterator();

      while (iter.hasNext())
      {
         // Duplicates in the collection are skipped silently, because add returns false for them.
         add(iter.next());
      }
   }

   public Object getFirst()
   {
      // Returns null on an empty list, since the next entry is then the last sentinel.
      return first.getNext().getElement();
   }

   public Object getLast()
   {
      return last.getPrev().getElement();
   }

   public Object removeFirst()
   {
      return removeAfter(this.first);
   }

   public Object removeLast()
   {
      // Passes the entry before the last real one, because removeAfter removes the entry following
      // its argument. On an empty list it passes first, which yields null.
      return removeAfter(this.last.getPrev() == first ? first : this.last.getPrev().getPrev());
   }

   private Object removeAfter(Entry prev)
   {
      Entry entry = prev.getNext();
      Object element = entry.getElement();

      // When prev is followed by the last sentinel, nothing is unlinked and null is returned.
      if (entry != last)
      {
         prev.setNext(entry.getNext());
         entry.getNext().setPrev(entry.getPrev());
      }

      if (element != null)
      {
         map.remove(element);
      }

      return element;
   }

   public void addFirst(Object object)
   {
      // Duplicates throw here. add catches the exception and returns false instead.
      if (map.containsKey(object))
      {
         throw new RuntimeException("element is already in list");
      }
      map.put(object, addAfter(first, object));
   }

   private Entry addAfter(Entry entry, Object object)
   {
      // The prev link of the following entry is updated before entry.next is overwritten, because
      // that link is reached through entry.getNext().
      Entry added = new Entry(object, entry, entry.getNext());
      entry.getNext().setPrev(added);
      entry.setNext(added);
      return added;
   }

   public void addLast(Object object)
   {
      if (map.containsKey(object))
      {
         throw new RuntimeException("element is already in list");
      }
      map.put(object, addAfter(last.getPrev(), object));
   }

   public boolean contains(Object object)
   {
      return map.containsKey(object);
   }

   public int size()
   {
      return map.size();
   }

   public boolean isEmpty()
   {
      return map.isEmpty();
   }

   public boolean add(Object object)
   {
      try
      {
         addLast(object);
         return true;
      }
      catch (RuntimeException e)
      {
         return false;
      }
   }

   public boolean remove(Object object)
   {
      Entry entry = (Entry)map.get(object);

      if (entry == null)
      {
         return false;
      }

      // Unlinks by removing the entry after its predecessor.
      return (removeAfter(entry.getPrev()) != null);
   }

   public boolean addAll(Collection collection)
   {
      return false;
   }

   public boolean addAll(int index, Collection collection)
   {
      return false;
   }

   public void clear()
   {
      // The sentinels are linked back together. The old entries are simply dropped.
      map.clear();
      this.first.setNext(last);
      this.last.setPrev(first);
   }

   public Object get(int index)
   {
      return getEntry(index).getElement();
   }

   private Entry getEntry(int index)
   {
      // Indexes run from 0 to size()-1. Any other index throws, including on an empty list.
      if ((index < 0) || (index >= size()))
      {
         throw new IndexOutOfBoundsException("index: " + index + "is out of bounds 0 to " + (size() - 1));
      }

      // skip the head sentinel so that index 0 is the first real element
      Entry entry = first.getNext();
      int i;

      // Steps forward index times. For [a,b,c] and index 2 it starts at a and stops at c.
      for (i = 0; (i < index) && (entry.getNext() != null); entry = entry.getNext(), i++) {;}

      return entry;
   }

   public Object set(int index, Object object)
   {
      // set keeps the entry's position and moves the map key from the old element to the new one.
      Entry entry = getEntry(index);

      Object result = entry.getElement();
      entry.setElement(object);
      map.remove(result);
      map.put(object, entry);

      return result;
   }

   public void add(int index, Object object)
   {
      // Inserts before the element currently at index. Because getEntry requires index < size(),
      // appending at size() throws; add or addLast appends instead.
      map.put(object, addAfter(getEntry(index).getPrev(), object));
   }

   public Object remove(int index)
   {
      Entry entry = getEntry(index);
      removeAfter(entry.getPrev());
      // The unlinked entry still holds its element, so the element can be returned after removal.
      return entry.getElement();
   }

   public int indexOf(Object object)
   {
      return 0;
   }

   public int lastIndexOf(Object object)
   {
      return 0;
   }

   public ListIterator listIterator()
   {
      return null;
   }

   public ListIterator listIterator(int index)
   {
      return null;
   }

   public ListIterator listIterator(Object object)
   {
      return null;
   }

   public Object clone()
   {
      return null;
   }

   public Object[] toArray()
   {
      return null;
   }

   public Object[] toArray(Object[] array)
   {
      return null;
   }

   private synchronized void writeObject(ObjectOutputStream stream)
      throws IOException
   {

   }

   private synchronized void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException
   {

   }

   public Iterator iterator()
   {
      return null;
   }

   public boolean containsAll(Collection collection)
   {
      return false;
   }

   public boolean removeAll(Collection collection)
   {
      return false;
   }

   public boolean retainAll(Collection collection)
   {
      return false;
   }

   public boolean equals(Object object)
   {
      return false;
   }

   public int hashCode()
   {
      return 0;
   }

   public java.util.List subList(int fromIndex, int toIndex)
   {
      return null;
   }
}
