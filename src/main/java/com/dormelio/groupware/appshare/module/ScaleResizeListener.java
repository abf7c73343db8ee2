package com.dormelio.groupware.appshare.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * A component listener for scaling to fill the view port whenever it is
 * resized.
 */
class ScaleResizeListener extends ComponentAdapter
{
  private final AppShareBean bean;


  ScaleResizeListener(AppShareBean bean)
  {
    this.bean = bean;
  }


  public void componentResized(ComponentEvent ev)
  {
    // Read before rescaling so the "scale" change event carries both the old and the new
    // percentage.
    int prevScale = bean.appView.getScalePercent();
    
    bean.appView.setScaleSize(
      bean.appViewScroller.getWidth(), bean.appViewScroller.getHeight());
    
    bean.firePropertyChange(
      "scale", prevScale, bean.appView.getScalePercent());
  }
}
