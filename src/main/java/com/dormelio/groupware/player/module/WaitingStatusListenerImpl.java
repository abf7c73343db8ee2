/*
 * Relays resuming and waiting notifications to a WaitingStatus component, queuing each update with
 * invokeLater so the component is touched only on the Swing event dispatch thread. A waiting
 * notice shows the indicator only while the content capture provider reports it is echoing data.
 * Each notice is logged first when PlayerDebug.WAIT is enabled.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.util.log.LogSupport;

import javax.swing.SwingUtilities;

public class WaitingStatusListenerImpl implements WaitingStatusListener
{

   private WaitingStatus waitingStatus;
   private ContentCaptureProvider contentCaptureProvider;


   public WaitingStatusListenerImpl(WaitingStatus waitingStatus, ContentCaptureProvider contentCaptureProvider)
   {
      this.waitingStatus = waitingStatus;
      this.contentCaptureProvider = contentCaptureProvider;
   }


   @Override
   public void resumingChanged(final boolean resuming)
   {
      if (PlayerDebug.WAIT.show()) LogSupport.message(this, "resumingChanged", "" + resuming);

      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            waitingStatus.setResuming(resuming);
         }
      });
   }


   @Override
   public void waitingChanged(final boolean waiting)
   {
      if (PlayerDebug.WAIT.show()) LogSupport.message(this, "waitingChanged", "" + waiting);

      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            // The echoing check runs when the queued task executes, not when the notice arrived; a
            // false waiting value always hides the indicator.
            waitingStatus.setVisible(waiting && contentCaptureProvider.get().isEchoingData());
         }
      });
   }
}
