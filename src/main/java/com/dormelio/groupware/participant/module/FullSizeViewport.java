package com.dormelio.groupware.participant.module;

import java.awt.Dimension;

import javax.swing.JViewport;

/**
 * FullSizeViewport is a viewport whose view is always at least as high as the
 * viewport itself.  In other words if the table does not fill the viewport
 * with rows, the view size is stretched to the full viewport height.
 *
 */
public class FullSizeViewport extends JViewport
{
   @Override
   public void setViewSize(Dimension newSize)
   {
      Dimension s = getSize();

      // Only the height is stretched. The width is kept, and null passes through unchanged.
      // Example: rows 180 high in a 200-high viewport give a view 200 high.
      if (newSize!=null&&newSize.height < s.height)
      {
         newSize = new Dimension(newSize.width, s.height);
      }

      super.setViewSize(newSize);
   }
}
