package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import com.dormelio.compatibility.CGraphics;

import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A button that's semi transparent when its alpha source is less
 * than one.
 */

public class GhostButton extends JButton
{

   AlphaSource alphaSource;

   public GhostButton(AlphaSource _source)
   {
      this.alphaSource = _source;
   }

   /**
    * Alpha is read on every repaint. Below 1, painting goes through CGraphics.paintAlpha;
    * otherwise the plain Graphics is used.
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
