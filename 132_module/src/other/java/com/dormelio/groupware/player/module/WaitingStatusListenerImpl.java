/*
 * Applies model change events to a WaitingStatus window. Each update is posted to the Swing event
 * thread with invokeLater, so the window is touched only there, whichever thread fired the event.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;

import javax.swing.SwingUtilities;

/**
 * Implementation of {@link WaitingStatusListener} that handles events from
 * {@link WaitingStatusModel}.
 * 
 *
 */
public class WaitingStatusListenerImpl implements WaitingStatusListener
{
   private WaitingStatus waitingStatus;
   
   public WaitingStatusListenerImpl (WaitingStatus status)
   {
      this.waitingStatus = status;
   }
   
   public void resumingChanged(final boolean resuming)
   {
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            waitingStatus.setResuming(resuming);
         }
      });
   }
   
   public void waitingChanged(final boolean waiting)
   {
      SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // The window is shown only when waiting and AttendeeService.isEchoingData() both
               // hold, and is hidden otherwise.
               waitingStatus.setVisible(waiting && AttendeeService.isEchoingData());
            }
         });
   }
}
