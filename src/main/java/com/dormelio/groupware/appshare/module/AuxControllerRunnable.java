package com.dormelio.groupware.appshare.module;

class AuxControllerRunnable implements Runnable
{
  private final boolean auxAvail;
  private final AuxControllerListener listener;


  AuxControllerRunnable(AuxControllerListener listener, boolean auxAvail)
  {
    this.listener = listener;
    this.auxAvail = auxAvail;
  }


  public void run()
  {
    if (!auxAvail) {
      // auxiliary panel is unavailable; show the preview in a dialog instead
      listener.bean.hidePreviewAuxPanel();
      // A still-selected preview tool means the preview stays wanted, so it moves from the panel
      // into a dialog.
      if (listener.bean.previewTool.isSelected())
        listener.bean.showPreviewDialog();
    }
    listener.bean.appMod.updateUI();

    // update monitor (already existing)
    MonitorPane m = listener.bean.monitor;
    // The monitor may not exist yet; only an existing one is resized.
    if (m != null) {
      m.doResizeAction();
    }
  }
}
