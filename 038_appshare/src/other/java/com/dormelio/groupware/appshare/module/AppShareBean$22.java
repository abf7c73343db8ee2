package com.dormelio.groupware.appshare.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Handles the event where the JScrollPane validates (as a result of the
 * size changing. The desired scale size is set (which may or may not match
 * the actual scale size), then a property change event is sent so that
 * listeners can act on the changed scale.
 */
class AppShareBean$22
   extends ComponentAdapter
{
   private final AppShareBean bean;

   AppShareBean$22(AppShareBean bean)
   {
      this.bean = bean;
   }


   public void componentResized(ComponentEvent e)
   {
      // The old percentage is read before rescaling, so the "scale" event carries both the old and
      // the new value.
      int prevScale = bean.appView.getScalePercent();
      // The view is fitted to the scroller's full current size on every resize.
      bean.appView.setScaleSize(bean.appViewScroller.getWidth(),
            bean.appViewScroller.getHeight());
      bean.firePropertyChange("scale", prevScale,
                              bean.appView.getScalePercent());
   }

};
