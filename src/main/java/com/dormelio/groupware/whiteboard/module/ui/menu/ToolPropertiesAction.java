/*
 * Menu action that asks the controller pane to post the tool properties dialog. Its enabled state
 * follows the controller's accessibility, which is read again each time a screen is set.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

public class ToolPropertiesAction extends WBAbstractAction {

   ScreenModel screen;
   Component housing;
   Font font;
   WhiteboardContext context;

   public ToolPropertiesAction(WhiteboardContext context,
   				               Object housing,
   				               ScreenModel screen) {
      super(context,housing,"ToolPropertiesAction");
      // The housing must be a Component, or this cast throws ClassCastException.
      this.housing=(Component)housing;
      this.font=font;
      this.context=context;
      setScreen(screen);
   }

   public void setScreen(ScreenModel screen){
   	  this.screen=screen;
   	  // Enablement comes from the controller, not from the screen's selection, and
   	  // context.getController() must be a ControllerPane.
   	  setAccessible(((ControllerPane)context.getController()).isAccessible());
   }
   public void setAccessible(boolean accessible) {
         setEnabled(accessible);
   }
   public void actionPerformed(ActionEvent e) {
	   ((ControllerPane) context.getController()).postToolPropertiesDialog();
   }

}
