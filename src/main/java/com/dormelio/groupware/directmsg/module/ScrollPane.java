package com.dormelio.groupware.directmsg.module;

import com.dormelio.platform.Platform;

import javax.swing.JScrollPane;

/**
 * A modified JScrollPane that intercepts reshape() and, on one particular
 * look and feel, hides the vertical scrollbar while the pane is shorter
 * than 63 pixels, restoring it once the pane grows again.
 *
 */
public class ScrollPane extends JScrollPane
{
   /**
    * Invoked to set the bounds of this component.
    */
   @Override
   public void reshape(int x, int y, int width, int height)
   {
      // The policy is changed before super.reshape so the layout at the new size already uses it.
      // Only ALWAYS and NEVER are swapped; any other policy is left as it is.
      if (Platform.getLAF() == Platform.LAF_AQUA)
      {
         if (height < 63)
         {
            if (getVerticalScrollBarPolicy() ==
               VERTICAL_SCROLLBAR_ALWAYS)
            {
               setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
            }
         }
         else if (getVerticalScrollBarPolicy() ==
            VERTICAL_SCROLLBAR_NEVER)
         {
            setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
         }
      }

      super.reshape(x, y, width, height);
   }
}
