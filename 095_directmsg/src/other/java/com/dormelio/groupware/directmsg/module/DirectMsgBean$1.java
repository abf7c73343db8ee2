package com.dormelio.groupware.directmsg.module;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * A JSplitPane that moves the divider to its maximum location when a layout
 * leaves it below the minimum location.
 */
class DirectMsgBean$1 extends JSplitPane {
   private final DirectMsgBean bean;

   DirectMsgBean$1(DirectMsgBean bean, int orientation, boolean continuousLayout, Component leftComponent,
         Component rightComponent) {
      super(orientation, continuousLayout, leftComponent, rightComponent);
      this.bean = bean;
   }

   public void doLayout() {
      super.doLayout();
      int pos = getDividerLocation();
      int minPos = getMinimumDividerLocation();
      int maxPos = getMaximumDividerLocation();
      // The divider is moved only when a valid range exists; if the maximum is not above the
      // minimum, the layout is left as it was.
      if (pos < minPos && maxPos > minPos) {
         setDividerLocation(maxPos);
         // Lays out again so the components follow the new divider location.
         super.doLayout();
      }
   }
}
