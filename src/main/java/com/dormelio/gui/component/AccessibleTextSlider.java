/*
 * A slider that exposes its current number to assistive technology as its accessible name rather
 * than through the value interface, and announces each change as a name change once an accessible
 * context exists.
 */
package com.dormelio.gui.component;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;

public class AccessibleTextSlider
   extends JSlider
{
   public AccessibleTextSlider()
   {
      super();
   }

   public AccessibleTextSlider(BoundedRangeModel brm)
   {
      super(brm);
   }

   public AccessibleTextSlider(int orientation)
   {
      super(orientation);
   }

   public AccessibleTextSlider(int min,
                               int max)
   {
      super(min, max);
   }

   public AccessibleTextSlider(int min,
                               int max,
                               int value)
   {
      super(min, max, value);
   }

   public AccessibleTextSlider(int orientation,
                               int min,
                               int max,
                               int value)
   {
      super(orientation, min, max, value);
   }

   /**
    * Announces the new value as a name change before the normal change listeners run. This is
    * skipped until something has requested the accessible context, which getAccessibleContext
    * creates lazily. Passing null as the old value means the event is delivered even when the
    * number has not changed.
    */
   protected void fireStateChanged()
   {
      if (accessibleContext != null)
         accessibleContext.firePropertyChange(AccessibleContext.ACCESSIBLE_NAME_PROPERTY,
                                              null, new Integer(getValue()));
      super.fireStateChanged();
   }

   /**
    * The context is created on the first request, so the name events in fireStateChanged start
    * only after this has been called.
    */
   public AccessibleContext getAccessibleContext()
   {
      if (accessibleContext == null)
         accessibleContext = new AccessibleTextJSlider();
      return accessibleContext;
   }

   protected class AccessibleTextJSlider
      extends AccessibleJSlider
   {
      protected AccessibleTextJSlider()
      {
         super();
      }

      public AccessibleRole getAccessibleRole()
      {
         return AccessibleRole.SWING_COMPONENT;
      }

      /**
       * Returning null hides the numeric value interface, so a slider at 37 is read only through
       * its name, "37".
       */
      public AccessibleValue getAccessibleValue()
      {
         return null;
      }

      public String getAccessibleName()
      {
         return String.valueOf(getValue());
      }
   }
}
