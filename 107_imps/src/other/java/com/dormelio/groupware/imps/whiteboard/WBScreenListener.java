package com.dormelio.groupware.imps.whiteboard;

import java.util.EventListener;

/**
 * Receives notifications about changes to the screens of a WBScreenList.
 */
public interface WBScreenListener extends EventListener
{
   public void screenAdded(WBScreenList subject, int index, int pageNumber);

   public void screenDeleted(WBScreenList subject, int index);

   public void screenChanged(WBScreenList subject, int index);

   public void currentScreenChanged(WBScreenList subject, int index);

   public void canNavigateChanged(WBScreenList subject, boolean canNavigate);

   /**
    * Receives a TerminationReason saying whether the subscription ended because its group was
    * removed or by user request.
    */
   public void subscriptionTerminated(WBScreenList target, TerminationReason reason);

   public void screenModelArrived(WBScreenList subject, int page);

   /**
    * Why a screen list subscription ended.
    */
   public enum TerminationReason
   {
      GroupRemoved, UserRequest
   }
}
