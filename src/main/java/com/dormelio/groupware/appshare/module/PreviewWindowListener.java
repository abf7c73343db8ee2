/*
 * Keeps the preview tool in step with the preview window: closing the window deselects the tool
 * and refreshes the module UI.
 */
package com.dormelio.groupware.appshare.module;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PreviewWindowListener extends WindowAdapter
{
  private final AppShareBean bean;


  PreviewWindowListener(AppShareBean bean)
  {
    this.bean = bean;
  }


  public void windowClosed(WindowEvent ev)
  {
    bean.previewTool.setSelected(false);
    bean.appMod.updateUI();
  }
}
