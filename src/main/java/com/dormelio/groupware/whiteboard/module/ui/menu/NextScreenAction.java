/*
 * Moves the whiteboard controller to the first screen that follows the current one among its board
 * parent's children. The constructor registers the action with the canvas as a screen-goto
 * listener, so every screen change recomputes the enabled state. Both action event types run the
 * same navigation step.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.ScreenGotoListener;

import java.awt.event.ActionEvent;

public class NextScreenAction extends WBAbstractAction implements ScreenGotoListener
{

   public NextScreenAction(WhiteboardContext context)
   {
      super(context, null, "NextScreenMenu");
      ((ControllerPane)context.getController()).getCanvas().addScreenGotoListener(this);
      updateEnabled();
   }

   public void actionPerformed(ActionEvent e)
   {
      performAction();
   }

   public void actionPerformed(ActionFeatureEvent e)
   {
      performAction();
   }

   private void performAction()
   {
      ControllerPaneInterface ctlr = context.getController();
      ScreenModel scr = getNextScreen(ctlr.getScreen());
      // instanceof is also false for null, so nothing happens when no next screen exists.
      if (scr instanceof ScreenModel)
      {
         ctlr.gotoUIScreen(scr.getObjectID(), false);
      }
   }

   /**
    * Returns the next sibling screen after the given one, or null if there is none.
    * 
    * @param currentScreen
    */
   private ScreenModel getNextScreen(WBNode currentScreen)
   {
      WBNode parent = currentScreen.getBoardParent();
      if (parent != null)
      {
         int index = currentScreen.getIndex();
         // Only later siblings are scanned, and non-screen nodes are skipped. For example, with
         // the current screen at index 1 and children [screen, current, other node, screen], the
         // child at index 3 is returned.
         for (int i = index + 1; i < parent.getChildCount(); i++)
         {
            WBNode scr = parent.getChildAt(i);
            if (scr instanceof ScreenModel)
            {
               return (ScreenModel)scr;
            }
         }
      }
      // Null means the screen has no board parent or no screen sibling after it.
      return null;
   }

   /**
    * Enables the action only when navigation is allowed and a next screen exists.
    */
   private void updateEnabled()
   {
      if (context.getController().canNavigate())
      {
         WBNode currentScreen = context.getController().getScreen();
         WBNode parent = currentScreen.getBoardParent();
         if (parent != null)
         {
            int index = currentScreen.getIndex();
            // This repeats the scan in getNextScreen, so the enabled state matches whether
            // performAction would move; the two scans must change together.
            for (int i = index + 1; i < parent.getChildCount(); i++)
            {
               WBNode scr = parent.getChildAt(i);
               if (scr instanceof ScreenModel)
               {
                  setEnabled(true);
                  return;
               }
            }
         }
      }
      setEnabled(false);
   }

   public void onScreenGoto(ScreenModel oldScreen, ScreenModel newScreen)
   {
      updateEnabled();
   }

}
