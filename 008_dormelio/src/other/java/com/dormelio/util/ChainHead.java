package com.dormelio.util;

import java.util.Iterator;

/**
 * Abstract base class for chained object management.  This is the class that
 * users of the common chained object working set use to maintain their chains.
 * An instance of the appropriate concrete ChainHead implementation (as
 * specified in the <code>UtilTuning</code>) is associated with each
 * chain.
 */
public abstract class ChainHead
{
   /**
    * @return Iterator over the contents of the chain.  This will be an
    *         instance of a class dependent on the concrete ChainHead
    *         implementation currently in use.
    */
   public abstract Iterator beginScavenge();
   
   /** End a scavenge pass. */
   public abstract void endScavenge();
   
   /**
    * Try to remove the head element of the chain.  
    * @return Remove result, which will be <code>null</code> if no element is
    *         available.
    */
   public abstract Chained remove();

   /**
    * Insert a new element at the head of the chain.  
    * @param c the element to be inserted
    */
   public abstract void insert(Chained c);

   /**
    * Special marker element used by scavenge passes.
    */
   protected static final Chained SCAVENGE_MARKER = new Chained();

   /**
    * Special version of <code>Iterator</code> that walks a chain of
    * 'Chained' elements through their next pointers.
    */
   protected class ChainedIterator implements Iterator
   {
      /**
       * prev trails curr so that remove() can unlink curr; next is saved before the caller
       * receives curr.
       */
      private Chained
         head = null,
         prev = null,
         curr = null,
         next = null;

      /** Construct an iterator. */
      ChainedIterator()
      {
      }

      /** 
       * Reset iteration over a particular chain.
       * @param list the chain to be iterated.
       */
      void reset(Chained list)
      {
         head = list;
         prev = null;
         curr = null;
         next = list;
      }

      /** @return the current list head. */
      Chained getHead()
      {
         return(head);
      }

      /**
       * @return true if there is an element in the chain following the element
       *         returned by the previous call to <code>next()</code>, otherwise
       *         false.
       */
      public boolean hasNext()
      {
         return next != null;
      }

      /**
       * @return the next element in the chain.
       */
      public Object next()
      {
         prev = curr;
         curr = next;

         // remember the next member
         if (curr != null)
         {
            // Because the successor is read here, relinking curr after next() does not change
            // where the walk goes.
            next = curr.poNext;
         }
         else
         {
            next = null;
         }

         return curr;
      }

      /**
       * Remove the element returned from the most recent call to
       * <code>next()</code>.  This call may not follow another call to remove()
       * without an intervening call to <code>next()</code>.
       */
      public void remove()
      {
         // adjust list head if we're at it
         if (prev == null)
         {
            // Only the iterator's head moves; the caller's own head pointer is unchanged, which is
            // why iterHead() exists.
            head = curr.poNext;
         }
         else
         {
            prev.poNext = curr.poNext;
         }

         // The current element has been removed; step back to the previous one.
         curr = prev;
         
         // recalculate the next element; beware of empty list
         if (curr != null)
         {
            // curr is non-null only if prev is, so prev.poNext is the element after the one
            // removed.
            next = prev.poNext;
         }
         else
         {
            // When the first element is removed, the walk resumes at the new head.
            next = head;
         }
      }
   }

   /**
    * @return a new iterator object for walking chains.
    */
   protected ChainedIterator getIter()
   {
      return new ChainedIterator();
   }

   /**
    * @return the iterator's current list head pointer.  This is not necessarily
    *         the same as the head pointer for the chain as maintained by the
    *         caller.
    */
   protected Chained iterHead(ChainedIterator iter)
   {
      return iter.getHead();
   }

   /**
    * Reset the iterator for use on a new chain.
    * @param iter the iterator whose current chain is to be replaced.
    * @param hd the pointer to the head of the new chain.
    */
   protected void resetIter(ChainedIterator iter, Chained hd)
   {
      iter.reset(hd);
   }

   /** Store the element 'n' as the "next" pointer within 'c' 
    * @param c element whose "next" pointer is to be set
    * @param n the value to which it is to be set. 
    */
   protected void setNext(Chained c, Chained n)
   {
      c.poNext = n;
   }

   /** Retrieve the element's "next" pointer
    * @param c element whose "next" pointer is to be retrieved
    * @return the "next" pointer for the element 
    */
   protected Chained getNext(Chained c)
   {
      return (c.poNext);
   }

   /**
    * @param sz the pool size; -1 means unbounded
    * @return the new instance 
    */
   public static ChainHead getInstance(int sz)
   {
      // The size is passed on unchanged; -1 means no bound.
      return UnlockedChainHead.getInstance(sz);
   }
   
   /**
    * The pool size comes from UtilTuning, and ObjectPoolMode 1 overrides the configured
    * ObjectPoolSize.
    */
   public static ChainHead getInstance()
   {
      // Pool mode 1 selects an unbounded pool.
      if (UtilTuning.ObjectPoolMode.getIntValue() == 1)
      {
         return getInstance(-1);
      }
      return getInstance(UtilTuning.ObjectPoolSize.getIntValue());
   }
}
