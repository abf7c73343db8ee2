/*
 * Hosts a ToolPropertiesPanel for the given screen in a fixed-size dialog titled from localized
 * resources, handing itself to the panel as its ToolPropertiesPanelInterface, then centers itself
 * over the application frame.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;

public class ToolPropertiesDialog extends CDialog implements ToolPropertiesPanelInterface
{
   // Localized resources
   private static I18n i18n = I18n.create(new Object()
   {
   });

   private ToolPropertiesPanel panel;

   public ToolPropertiesDialog(WhiteboardContext context, ScreenModel screen)
   {
      super(context.getBean().getAppFrame(), i18n
         .getString("ToolPropertiesDialog.dialogTitle"), false);

      setResizable(false);

      panel = new ToolPropertiesPanel(context, screen, this);
      
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel, BorderLayout.NORTH);

      // Packing must come before centering, because the offset uses the packed size.
      pack();

      // Center the dialog
      Rectangle parent = context.getBean().getAppFrame().getBounds();

      // Example: a frame at x=100 that is 800 wide, with a 200-wide dialog, gives x = 100 + (800 -
      // 200) / 2 = 400.
      Point loc = new Point(parent.x + (parent.width - getBounds().width) / 2,
                            parent.y + (parent.height - getBounds().height) / 2);

      setLocation(loc);
   }
   
   public ToolPropertiesPanel getPanel()
   {
      return panel;
   }
}
