package com.dormelio.classroom.swing.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A layout that comprises a simple vertical scheme with weighted proportions.
 * The elements of the layout are rendered to the available layout rectangle,
 * apportioning the pixel dimensions by the weights assigned to the components.
 * <p>
 * An example layout weighting of two, three, and four would render each
 * component in proportion to 2/9, 3/9, and 4/9. The components are
 * rendered vertically and are sized to fill the entire width of the layout
 * rectangle. Some components may opt to throttle their horizontal sizes (such
 * as a JButton or drawn rectangle), but this layout manager gives them
 * unconstrained width.
 * <p>
 * Weights are modified according to maximum and minimum heights. If a
 * component has a maximum or minimum height and the desired proportion makes
 * this constraint impossible, the component is fixed at that height and the
 * remaining height is then redistributed to other components until the
 * constraints of all components are satisfied.
 */
public class WeightLayout implements LayoutManager2
{
   /**
    * Every visible child must have an entry here, or layoutContainer fails when it unboxes the
    * weight.
    */
   private Map<Component, Number> constraints = new HashMap<Component, Number>();

   /**
    * This is scratch state, rebuilt on every layout pass.
    */
   private Map<Component, Integer> fixedHeights = new HashMap<Component, Integer>();

   /**
    * Part of the LayoutManager2 interface, this adds the component to the layout
    * using the constraint object specifying a double weight.
    */
   public void addLayoutComponent(Component component, Object constraint)
   {
      synchronized (component.getTreeLock())
      {
         if (constraint == null)
         {
            // A null constraint means weight 1.0.
            constraint = new Double(1.0);
         }
         if (!(constraint instanceof Number))
            throw new IllegalArgumentException("Cannot add to layout: " + "constraint is not a number ("
                  + constraint.getClass().getName() + ")");
         // Adding an existing component again replaces its weight.
         constraints.put(component, (Number) constraint);
      }
   }

   public void addLayoutComponent(String name, Component comp)
   {
      throw new UnsupportedOperationException("Use addLayoutComponent(Component, Object)");
   }

   public void removeLayoutComponent(Component component)
   {
      synchronized (component.getTreeLock())
      {
         constraints.remove(component);
      }
   }

   /**
    * Returns the constraint for the given component
    * 
    * @param component the component to check
    * @return the constraint associated with the given component
    */
   public Object getConstraints(Component component)
   {
      return constraints.get(component);
   }

   /**
    * Set the constraint for an existing component. If the given constraint is
    * not a Number, the old constraint is retained.
    * 
    * @param component the component to set the constraint for
    * @param constraint the new constraint
    */
   public void setConstraints(Component component, Object constraint)
   {
      // Components not yet added are ignored, so a weight cannot be set ahead of adding.
      if (constraints.containsKey(component) && constraint instanceof Number)
      {
         constraints.put(component, (Number) constraint);
      }
   }

   public Dimension minimumLayoutSize(Container parent)
   {
      // Minimum and preferred both report the parent's current size, which is 0x0 before the
      // parent is first sized.
      return parent.getSize();
   }

   public Dimension preferredLayoutSize(Container parent)
   {
      return parent.getSize();
   }

   public Dimension maximumLayoutSize(Container parent)
   {
      return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
   }

   public float getLayoutAlignmentX(Container parent)
   {
      return 0.5f;
   }

   public float getLayoutAlignmentY(Container parent)
   {
      return 0.5f;
   }

   public void invalidateLayout(Container parent)
   {
   }

   public void layoutContainer(Container parent)
   {
      synchronized (parent.getTreeLock())
      {
         // Short circuit if the parent has not yet realized a size
         Dimension s = parent.getSize();
         if (s.getHeight() <= 0)
         {
            return;
         }

         // We start with the insets of the parent
         Insets ins = parent.getInsets();

         // Also take note of the components contained in the layout
         Component[] cs = parent.getComponents();

         // Compute the total weight of the visible components
         double totalWeight = 0;
         for (Component c : cs)
         {
            if (c.isVisible())
            {
               double weight = constraints.get(c).doubleValue();
               totalWeight += weight;
            }
         }

         // Compute available height
         int totalHeight = s.height - ins.top - ins.bottom;

         /*
          * Handle all forced resizes. This loop repeats to handle the effect
          * that fixing one component's height may have on another's (a
          * cascading maximum violation case).
          */
         fixedHeights.clear();
         boolean fixedMaxDone = false;
         boolean fixedMinDone = false;
         // Phase one repeats max-height passes until a pass fixes nothing, then phase two repeats
         // min-height passes. A component fixed in one phase is not checked in the other.
         while (!fixedMaxDone || !fixedMinDone)
         {
            /*
             * Compute new heights/fixed components by iterating over all
             * components. Proportional heights are checked against maximum and
             * minimum heights in two phases. The first phase enforces maximum
             * heights, which take precedence. Then minimum heights are
             * enforced. If any height exceeds a maximum or minimum, its height
             * is recorded in the fixedHeights map, and the height and weight
             * are removed from their respective totals.
             */
            boolean maxEncountered = false;
            boolean minEncountered = false;
            for (Component c : cs)
            {
               if (!(c.isVisible() && !fixedHeights.containsKey(c)))
               {
                  continue;
               }
               double weight = constraints.get(c).doubleValue();
               // Rounding can leave a gap. Example: height 100 with weights 1, 1, 1 gives 33 each,
               // which sums to 99.
               int h = (int) (0.5 + totalHeight * weight / totalWeight);
               // This is written on every pass, so the stored value reflects the last pass that
               // reached the component.
               if (c instanceof JComponent)
               {
                  ((JComponent) c).putClientProperty("weightedHeight", h);
               }
               if (!fixedMaxDone)
               {
                  int maxh = c.getMaximumSize().height;
                  if (h > maxh)
                  {
                     fixedHeights.put(c, maxh);
                     // The remaining components share what is left. Example: height 400, weights 1
                     // and 1, first maximum 100. That component is fixed at 100 and the other gets
                     // 300.
                     totalHeight -= maxh;
                     totalWeight -= weight;
                     maxEncountered = true;
                  }
               }
               else if (!fixedMinDone)
               {
                  int minh = c.getMinimumSize().height;
                  if (h < minh)
                  {
                     fixedHeights.put(c, minh);
                     totalHeight -= minh;
                     totalWeight -= weight;
                     minEncountered = true;
                  }
               }
            }

            /*
             * Now see if we need further passes. The maximum phase repeats
             * until a pass fixes no more heights to their maxima; then the
             * minimum phase repeats until a pass fixes no more heights to their
             * minima.
             */
            if (fixedMaxDone || maxEncountered)
            {
               // Advance to the next state when complete
               if (fixedMaxDone && !fixedMinDone && !minEncountered)
               {
                  // Set only after a min pass that fixed nothing ends the loop.
                  fixedMinDone = true;
               }
            }
            else
            {
               // A max pass that fixed nothing ends phase one. The next iteration checks minima.
               fixedMaxDone = true;
            }
         }

         // Adjust the components' dimensions
         int x = ins.left;
         int y = ins.top;
         int w = s.width - ins.left - ins.right;
         for (Component c : cs)
         {
            if (!c.isVisible())
            {
               continue;
            }
            int h;

            // If we've had to fix the height of this guy, retrieve it
            if (fixedHeights.containsKey(c))
            {
               // Fixed heights ignore the component's weight.
               h = ((Number) fixedHeights.get(c)).intValue();
            }
            else
            {
               // Get the weight from the constraints map
               double weight = constraints.get(c).doubleValue();

               // Compute the relative height of the component without fixes
               h = (int) (0.5 + totalHeight * weight / totalWeight);

            }

            // Resize component and adjust y parameter
            c.setBounds(x, y, w, h);
            // Components stack top-down in child order with no gaps. Rounding may leave the stack
            // a few pixels off the available height.
            y += h;
         }
      }
   }
}
