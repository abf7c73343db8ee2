package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import com.dormelio.compatibility.CGraphics;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that's semi transparent when its alpha source is less
 * than one.
 */

public class GhostPanel extends JPanel
{

   AlphaSource alphaSource;

   public GhostPanel(AlphaSource _source)
   {
      this.alphaSource = _source;
   }

   /**
    * The alpha source is consulted per paint. Values under 1 paint translucently via
    * CGraphics.paintAlpha; 1 or more paint normally.
    */
   public void paint(Graphics _g)
   {
      float alpha = alphaSource.getAlpha();
      if (alpha < 1)
      {
         super.paint(CGraphics.paintAlpha(_g,alpha));
      }
      else
      {
         super.paint(_g);
      }
   }

}
