/*
 * Window listener that deselects the preview tool and then refreshes the module UI when its window
 * is closed.
 */
package com.dormelio.groupware.appshare.module;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AppShareBean$50
   extends WindowAdapter
{
   private final AppShareBean bean;

   AppShareBean$50(AppShareBean bean)
   {
      this.bean = bean;
   }


   public void windowClosed(WindowEvent ev)
   {
      bean.previewTool.setSelected(false);
      bean.appMod.updateUI();
   }

};
