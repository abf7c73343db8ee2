/*
 * Menu holding a tool-properties action for the controller's current screen and a
 * screen-properties action for the selected tree paths. Both actions' enabled state follows the
 * screen's accessibility.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;

import javax.swing.tree.TreePath;

public class PropertiesMenu extends WBAbstractJMenu
{
  ToolPropertiesAction tpa;
  ScreenPropertiesAction spa;
  TreePath[] paths;

 public PropertiesMenu (WhiteboardContext context, Object housing,
                        TreePath[] paths)
 {
   super(context,housing,"PropertiesMenu");
   tpa = new ToolPropertiesAction(context,this,
                         context.getController().getScreen());
   spa = new ScreenPropertiesAction(context,this,paths);
   this.paths = paths;
 }

  public void setPaths(TreePath[] paths)
  {
    ScreenModel screen = context.getController().getScreen();
    tpa.setScreen(screen);
    spa.setPaths(paths);
    // Stored before setAccessible, because setAccessible reads paths.
    this.paths = paths;
    setAccessible(screen.isAccessible());
  }

  public void setAccessible(boolean accessible)
  {
    WBUtils.validateSwing();
    tpa.setEnabled(accessible);
    // Accessibility drives the screen action only when a single path is selected; otherwise it
    // keeps the state spa.setPaths gave it. For example, two paths leave it enabled even when the
    // screen is not accessible.
    if(paths.length == 1)
      spa.setEnabled(accessible);
  }
}
