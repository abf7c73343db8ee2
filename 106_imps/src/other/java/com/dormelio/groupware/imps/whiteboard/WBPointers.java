package com.dormelio.groupware.imps.whiteboard;

import java.util.Iterator;

/**
 * Describes the programming API for determining what pointers are active on a
 * whiteboard.
 */
public interface WBPointers extends Iterable<WBPointer>
{

   /**
    * Returns the number of remote pointers active on the whiteboard.
    *
    * @return number of active whiteboard pointers
    */
   public int getPointerCount();

   /**
    * Returns the remote pointer indicated by the specified <code>id</code> or
    * <code>null</code> if the pointer is not active.
    *
    * @param id ID of the pointer of interest
    * @return whiteboard pointer info or null
    */
   public WBPointer get(short id);

   /**
    * Returns a read-only iterator for the active whiteboard pointers. The order
    * of the iteration is unknown.
    *
    * @return read-only iterator for active whiteboard pointers
    */
   Iterator<WBPointer> iterator();
}
