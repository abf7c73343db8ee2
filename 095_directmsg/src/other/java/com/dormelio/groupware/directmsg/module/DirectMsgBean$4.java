/*
 * Keeps the bean's showing flags in step with module UI status events. Container availability
 * shows the bean in place, aux controller availability moves it to the aux controller, and aux
 * content availability sets isAuxShowing. Each handler then refreshes the unseen state.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.util.Debug;

class DirectMsgBean$4 extends ModuleUIStatusAdapter {
   final DirectMsgBean bean;

   DirectMsgBean$4(DirectMsgBean bean) {
      this.bean = bean;
   }

   public void moduleContainerChanged(ModuleUIStatusEvent ev) {
      if (ev.isAvailable()) {
         bean.showInBean();
         bean.isBeanShowing = true;
         bean.isAuxShowing = false;
         // The divider is placed only on the first availability, and later on the Swing event
         // thread through DirectMsgBean$5.
         if (!bean.dividerSet) {
            bean.dividerSet = true;
            Debug.swingInvokeLater(new DirectMsgBean$5(this));
         }
      }
      else
         bean.isBeanShowing = false;
      if (bean.updateUnseen())
         bean.setUnseen();
   }

   public void moduleAuxControllerChanged(ModuleUIStatusEvent ev) {
      if (ev.isAvailable()) {
         bean.isBeanShowing = false;
         bean.showInAuxCon();
      }
      if (bean.updateUnseen())
         bean.setUnseen();
   }

   public void moduleAuxContentChanged(ModuleUIStatusEvent ev) {
      if (ev.isAvailable())
         bean.isAuxShowing = true;
      else {
         bean.isAuxShowing = false;
         // Losing the aux content also clears the auxSelector selection.
         bean.auxSelector.setSelected(false);
      }
      if (bean.updateUnseen())
         bean.setUnseen();
   }
}
