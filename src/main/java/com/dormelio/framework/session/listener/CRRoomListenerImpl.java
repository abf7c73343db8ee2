package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.CRSessionDebug;
import com.dormelio.framework.session.listener.event.CRRoomEvent;
import com.dormelio.util.log.LogSupport;

/**
 * Debug class for room listener.
 */
public class CRRoomListenerImpl implements CRRoomListener
{
   /**
    * A room was added to the session.
    *
    * @param evt   the room event
    */
   public void onRoomCreated(CRRoomEvent evt)
   {
      // Each handler here only logs, and only under INFO, so the event's string is never built
      // when that logging is off.
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onRoomCreated", "room created: " + evt);
   }

   /**
    * A room was removed from the session.
    *
    * @param evt   the room event
    */
   public void onRoomDeleted(CRRoomEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onRoomDeleted", "room deleted: " + evt);
   }

   /**
    * A room's name was changed.
    *
    * @param evt   the room event
    */
   public void onRoomRenamed(CRRoomEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onRoomRenamed", "room renamed: " + evt);
   }
}
