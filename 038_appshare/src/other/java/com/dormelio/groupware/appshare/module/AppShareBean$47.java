/*
 * Runnable that the aux-controller status handler queues for the Swing thread. It carries the
 * availability flag captured from the event and updates the preview and module UI from it.
 */
package com.dormelio.groupware.appshare.module;

class AppShareBean$47
   implements Runnable
{
   private final boolean auxAvail;
   private final AppShareBean$46 handler;

   AppShareBean$47(AppShareBean$46 handler,
                   boolean auxAvail)
   {
      this.handler = handler;
      this.auxAvail = auxAvail;
   }


   public void run()
   {
      if (!auxAvail) {
         handler.bean.hidePreviewAuxPanel();

         if (handler.bean.previewTool.isSelected()) {
            handler.bean.showPreviewDialog();
         }
      }

      handler.bean.appMod.updateUI();

      // Monitor may be null, in which case the resize step is skipped.
      MonitorPane m = handler.bean.monitor;
      if (m != null) {
         m.doResizeAction();
      }
   }

};
