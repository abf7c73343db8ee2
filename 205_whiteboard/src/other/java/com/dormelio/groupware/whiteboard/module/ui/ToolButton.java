/*
 * Toggle button for a whiteboard tool, either for one named action or for the tool as a whole,
 * with the reciprocal flag passed along to the icon and tooltip lookups.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JToggleButton;

public class ToolButton extends JToggleButton
{
   /**
    * One zero Insets object is shared by every button as its margin.
    */
   static Insets insets = new Insets(0, 0, 0, 0);
   private String actionName;
   AbstractToolModel tool;
   boolean reciprocal = false;

   public ToolButton(AbstractToolModel tool, String action, boolean reciprocal)
   {
      this.tool = tool;
      this.actionName = action;
      this.reciprocal = reciprocal;
      // With an action name the button also carries it as its action command and uses the
      // per-action icon and tooltip; without one it uses the tool's own.
      if (action != null)
      {
         setActionCommand(action);
         setIcon(tool.getButtonIcon(action, reciprocal));
         setToolTipText(tool.getToolTip(action, reciprocal));
      }
      else
      {
         setIcon(tool.getIcon(reciprocal));
         setToolTipText(tool.getToolTip(reciprocal));
      }

      setPreferredSize(new Dimension(20, 20));
      setMargin(insets);
      // Border handling is handed to the context's ButtonBehaviour with the normal border.
      tool.getContext().getButtonBehaviour().setButtonBehaviour(this,
                                                                ButtonBehaviour.normalBorder,
                                                                false);
   }

   public boolean isReciprocal()
   {
      return reciprocal;
   }

   public String getActionName()
   {
      return actionName;
   }

   public AbstractToolModel getTool()
   {
      return tool;
   }
}
