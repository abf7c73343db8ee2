package com.dormelio.gui.macosx;

import apple.laf.AquaScrollListBorder;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.JScrollPane;

/**
 * Aqua scroll list border whose focus state is taken from the scroll pane's view.
 */
public class CAquaScrollListBorder extends AquaScrollListBorder
{
   private static Method hasFocusMethod = null;
   private static boolean hasFocusReflected = false;
   
   /**
    * Overriden to report focus from Component.hasFocus(), looked up reflectively.
    * Returns false if the lookup or the call fails.
    */
   protected boolean isFocused(Component component) {
      Component comp = component;
      
      // use the scroll pane's view
      if(component instanceof JScrollPane) {
         // A scroll pane reports the focus of its view. With no view the invoke fails and false is
         // returned.
         comp = ((JScrollPane)component).getViewport().getView();
      }
      
      // reflectively look up Component.hasFocus() once
      if(!hasFocusReflected) {
         // Set before the lookup so a failed lookup is never retried and focus then stays false.
         hasFocusReflected = true;
         
         try {
            // A null parameter array selects the no-argument hasFocus.
            hasFocusMethod = classForName("java.awt.Component").getMethod("hasFocus", null);
         }
         catch(Exception ex) {
            // ignored, focus is then reported as false
         }
      }
      
      // no hasFocus method, then boo, no focus
      if(hasFocusMethod == null) {
         return false;
      }
      else {
         try {
            Boolean bool = (Boolean)hasFocusMethod.invoke(comp, null);
            return bool.booleanValue();
         }
         catch(Exception ex) {
            // ignored, focus is then reported as false
         }
      }
      
      return false;
   }   
      
   static Class classForName(String className)
   {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }   
}
