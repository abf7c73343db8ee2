/*
 * Reacts to changes in auxiliary-controller availability by passing the new state to an
 * AuxControllerRunnable queued through Debug.swingInvokeLater.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.util.Debug;

class AuxControllerListener extends ModuleUIStatusAdapter
{
  /**
   * AuxControllerRunnable reads the bean's preview panel, tools and monitor through this field.
   */
  final AppShareBean bean;


  AuxControllerListener(AppShareBean bean)
  {
    this.bean = bean;
  }


  public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
  {
    boolean auxAvail = ev.isAvailable();

    Debug.swingInvokeLater(new AuxControllerRunnable(this, auxAvail));
  }
}
