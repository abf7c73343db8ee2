package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import com.dormelio.compatibility.CGraphics;

import java.awt.Graphics;

import javax.swing.JToggleButton;

/**
 * A toggle button that's semi transparent when its alpha source is less
 * than one.
 */

public class GhostToggleButton extends JToggleButton
{

   AlphaSource alphaSource;

   public GhostToggleButton(AlphaSource _source)
   {
      this.alphaSource = _source;
   }

   /**
    * Each paint reads the current alpha. Below 1 it paints through CGraphics.paintAlpha, otherwise
    * directly on the given Graphics.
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
