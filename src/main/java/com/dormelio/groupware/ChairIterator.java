/*
 * Walks a Chair's address array by index, returning each address's ClientInfo from the chair's
 * client list. It reads the chair's current array on every call, and removal is unsupported.
 */
package com.dormelio.groupware;

import java.util.Iterator;

class ChairIterator implements Iterator
{
   private final Chair chair;
   private int idx;
   
   ChairIterator(Chair owner)
   {
      chair = owner;
      idx = 0;
   }
   
   public boolean hasNext()
   {
      return (idx < chair.list.length);
   }
   
   public Object next()
   {
      return (chair.clients.get(chair.list[idx++]));
   }
   
   public void remove()
   {
      throw new UnsupportedOperationException();
   }
}
