/*
 * Split pane divider that draws a short line in the SplitPane.shadow color on top of the default
 * painting.
 */
package com.dormelio.groupware.directmsg.module;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

class DirectMsgBean$37 extends BasicSplitPaneDivider {
   private final DirectMsgBean.SplitterUI ui;

   DirectMsgBean$37(DirectMsgBean.SplitterUI ui, BasicSplitPaneUI splitPaneUI) {
      super(splitPaneUI);
      this.ui = ui;
   }

   public void paint(Graphics g) {
      super.paint(g);
      Dimension s = getSize();
      final int w = 10;
      // The line ends at the center, so for width 40, x is 10 and the line runs from 10 to 20 at
      // half height.
      int x = s.width / 2 - w;
      int y = s.height / 2;
      g.setColor(UIManager.getColor("SplitPane.shadow"));
      g.drawLine(x, y, x + w, y);
   }
}
