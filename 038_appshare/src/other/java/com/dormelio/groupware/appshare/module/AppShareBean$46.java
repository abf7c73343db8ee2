package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.util.Debug;

/**
 * Monitors aux-control availability to the end-user.  When aux-control
 * becomes unavailable, this handler hides the preview aux panel and shows
 * the preview dialog instead if the preview is selected; in any case the
 * module UI is updated on the Swing thread.
 */
class AppShareBean$46
   extends ModuleUIStatusAdapter
{
   final AppShareBean bean;

   AppShareBean$46(AppShareBean bean)
   {
      this.bean = bean;
   }


   public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
   {
      // The flag is copied into a final local, so the Runnable acts on the availability at event
      // time. The UI work runs later on the Swing thread.
      final boolean auxAvail = ev.isAvailable();
      Debug.swingInvokeLater(
         new AppShareBean$47(this, auxAvail));
   }

};
