package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.listener.event.CRParticipantEvent;

/**
 * A class that can be used in place of the <code>CRParticipantListener</code>
 * interface to listen for changes in the <jc>CRParticipant</jc> object
 * collection maintained in a <jc>CRRoom</jc> object.  Listener methods
 * are implemented, but do nothing.
 */

public class CRParticipantAdapter implements CRParticipantListener
{
   /**
    * Holds no state. Subclasses override only the callbacks they need, and every method left as is
    * ignores its event. A method added to the listener interface needs a matching empty method
    * here, or this class no longer compiles as a concrete class.
    */
   public CRParticipantAdapter()
   {
   }

   /**
    * Called when a <jc>CRParticipant</jc> is added to the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onParticipantAdded(CRParticipantEvent evt)
   {
   }

   /**
    * Called when a <jc>CRParticipant</jc> is removed from the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onParticipantRemoved(CRParticipantEvent evt)
   {
   }

   /**
    * Called when a <jc>CRParticipant</jc> changes its name.
    *
    * @param evt   participant event
    */
   public void onParticipantRenamed(CRParticipantEvent evt)
   {
   }

   /**
    * Called when a <jc>CRParticipant</jc> joins the same <jc>CRWorkspace</jc> object as <i>me.</i>
    *
    * @param evt   participant event
    */
   public void onParticipantJoinedRoom(CRParticipantEvent evt)
   {
   }

   /**
    * Called when a <jc>CRParticipant</jc> leaves the same <jc>CRWorkspace</jc> object as <i>me.</i>
    *
    * @param evt   participant event
    */
   public void onParticipantLeftRoom(CRParticipantEvent evt)
   {
   }

   /**
    * Called when <i>me</i> is first added to the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onMeAdded(CRParticipantEvent evt)
   {
   }

   /**
    * Called when <i>me</i> is removed from the <code>CRRoom</code>.
    *
    * @param evt   participant event
    */
   public void onMeRemoved(CRParticipantEvent evt)
   {
   }
}
