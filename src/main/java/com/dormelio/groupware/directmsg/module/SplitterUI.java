package com.dormelio.groupware.directmsg.module;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI with a custom painted divider.
 *
 */
class SplitterUI extends BasicSplitPaneUI
{
  /** Our interaction point. */
  private DirectMsgBean directMsgBean;

  /**
   * Creates an instance attached to a {@link DirectMsgBean}.
   *
   * @param dmBean the direct message bean to interact with.
   */
  public SplitterUI(DirectMsgBean dmBean)
  {
    directMsgBean = dmBean;
  }

  /**
   * Creates the basic splitter divider.
   * <p>
   * This version paints the default divider and then draws a short
   * shadow-coloured line positioned from the direct message bean's size.
   *
   * @return The newly created splitter divider.
   */
  @Override
  public BasicSplitPaneDivider createDefaultDivider()
  {
    return new BasicSplitPaneDivider(this)
    {
      @Override
      public void paint(Graphics g)
      {
        // Drawn after the default painting so the line sits on top of it.
        super.paint(g);

        Dimension s = directMsgBean.getSize();
        final int w = 10;
        // Centred on the bean, not the divider: a 400x300 bean gives a 10-pixel line from x=190 to
        // x=200 at y=150.
        int x = (s.width / 2) - w;
        int y = s.height / 2;

        g.setColor(UIManager.getColor("SplitPane.shadow"));
        g.drawLine(x, y, x + w, y);
      }
    };
  }
}
