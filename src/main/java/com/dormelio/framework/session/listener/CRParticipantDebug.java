package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSessionDebug;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

/**
 * Debug code for CRRoom Participant listener
 */
public class CRParticipantDebug implements CRParticipantListener
{
   /**
    * Called when a <jc>CRParticipant</jc> is added to the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onParticipantAdded(CRParticipantEvent evt)
   {
      // Guarded so the event is only turned into a string when INFO logging is on.
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onParticipantAdded", "participant added: " + evt);
   }

   /**
    * Called when a <jc>CRParticipant</jc> is removed from the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onParticipantRemoved(CRParticipantEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onParticipantRemoved", "participant removed: " + evt);
   }

   /**
    * Called when a <jc>CRParticipant</jc> changes its name.
    *
    * @param evt   participant event
    */
   public void onParticipantRenamed(CRParticipantEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onParticipantRenamed", "participant renamed: " + evt);
   }

   /**
    * Called when a <jc>CRParticipant</jc> joins the same <jc>CRWorkspace</jc> object as <i>me.</i>
    *
    * @param evt   participant event
    */
   public void onParticipantJoinedRoom(CRParticipantEvent evt)
   {
      // The whole participant list is logged only for join, leave and "me" events, and only under
      // INFO, so the room is walked only when that logging is on.
      if (CRSessionDebug.INFO.isEnabled())
      {
         LogSupport.message(this, "onParticipantJoined", "participant joined: " + evt);
         showParticipantList(evt);
      }
   }

   /**
    * Called when a <jc>CRParticipant</jc> leaves the same <jc>CRWorkspace</jc> object as <i>me.</i>
    *
    * @param evt   participant event
    */
   public void onParticipantLeftRoom(CRParticipantEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
      {
         LogSupport.message(this, "onParticipantLeft", "participant left: " + evt);
         showParticipantList(evt);
      }
   }

   /**
    * Called when <i>me</i> is first added to the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onMeAdded(CRParticipantEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
      {
         LogSupport.message(this, "onMeAdded", "me added: " + evt);
         showParticipantList(evt);
      }
   }

   /**
    * called when <i>me</i> is removed from the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onMeRemoved(CRParticipantEvent evt)
   {
      if (CRSessionDebug.INFO.isEnabled())
      {
         LogSupport.message(this, "onMeRemoved", "me removed: " + evt);
         showParticipantList(evt);
      }
   }


   /**
    * Logs every participant in the event's room.
    * @param evt   the event to process
    */
   private void showParticipantList(CRParticipantEvent evt)
   {
      // The event must carry a room; a null room would throw on the next line.
      CRRoom room = evt.getRoom();
      Iterator<CRParticipant> itr = room.getParticipantIterator();
      // An empty room adds nothing after the event line.
      while (itr.hasNext())
      {
         CRParticipant p = itr.next();
         // One log line per participant, in the room iterator's order.
         LogSupport.message(p.toString());
      }
   }
}
