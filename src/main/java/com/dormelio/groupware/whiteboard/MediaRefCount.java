/*
 * Counts references that never go below zero. For example, one addRef followed by two removeRef
 * calls leaves 0.
 */
package com.dormelio.groupware.whiteboard;

public class MediaRefCount
{
   int references = 0;

   public MediaRefCount()
   {
   }

   public void addRef()
   {
      references ++;
   }

   /**
    * Returns true when the count is zero after the decrement, including when the decrement was
    * clamped.
    */
   public boolean removeRef()
   {
      references --;
      if (references < 0)
      {
         references = 0;
      }

      return isEmpty();
   }

   public boolean isEmpty()
   {
      return references == 0;
   }

   public int getRefCount()
   {
      return references;
   }

   public String toString()
   {
      return Integer.toString(references);
   }
}
