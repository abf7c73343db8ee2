/*
 * Holds the graphing calculator's local state: two function slots (expression text, parsed
 * Function, color, visibility), the coordinate space, grid spacing, a mark point and a dragging
 * flag. Each setter swaps its value inside a synchronized block on a private lock, bracketed by
 * Debug.lockEnter and lockLeave. It fires its property change only after leaving that block.
 * Changes reported by the current coordinate space object are passed on to this context's
 * listeners as a "coordSpace" event.
 */
package com.dormelio.groupware.calculator;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

public class LocalCalculatorContext
   implements CalculatorContext, PropertyChangeListener
{
   /**
    * Fixed slot count; getFunctionCount returns this constant rather than reading the array.
    */
   public static final int NFunctions = 2;
   /**
    * The constructor fills every slot, so getters never see a null element; an idx outside 0 to
    * NFunctions-1 throws ArrayIndexOutOfBoundsException.
    */
   private FunctionData[] functions = new FunctionData[NFunctions];
   /**
    * Default view built from the bounds -5, 5, -5, 5; the constructor registers this context as a
    * listener on it.
    */
   private CoordSpace space = new CoordSpace(-5, 5, -5, 5);
   /**
    * Zero or a negative value means no grid, as isGridVisible tests.
    */
   private double gridSpacing = 1.0;

   /**
    * Stays null until setMark is called.
    */
   private CoordPair mark = null;
   private boolean dragging = false;


   private CPropertyChangeSupport changeSupport;
   /**
    * Every parsed Function is built with these names; setFunctionName fixes e and pi, leaving x as
    * the free variable.
    */
   private static String vars[] = { "x", "e", "pi" };

   /**
    * Guards the setters and the slot getters; getCoordSpace, getGridSpacing, getMark and
    * isDragging read their fields without it.
    */
   private Object lock = new Object();

   public LocalCalculatorContext()
   {
      changeSupport = new CPropertyChangeSupport(this);
      // This registration is moved to the new space in setCoordSpace, and propertyChange relays
      // its events.
      space.addPropertyChangeListener(this);
      for (int i = 0; i < functions.length; i++)
      {
         functions[i] = new FunctionData();
      }
   }

   public void addPropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(lst);
   }

   public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(prop, lst);
   }

   public void removePropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(lst);
   }

   public void removePropertyChangeListener(String prop,
                                            PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(prop, lst);
   }

   public CoordSpace getCoordSpace()
   {
      return space;
   }

   public void setCoordSpace(CoordSpace spc)
   {
      CoordSpace from;
      Debug.lockEnter(this, "setCoordSpace", "lock", lock);
      // The listener moves from the old space to the new one under the lock, so events from a
      // replaced space are no longer relayed.
      synchronized (lock)
      {
         from = space;
         space.removePropertyChangeListener(this);
         space = spc;
         space.addPropertyChangeListener(this);
      }
      Debug.lockLeave(this, "setCoordSpace", "lock", lock);

      // Fired after the lock is released, so listeners can call back into the getters.
      changeSupport.firePropertyChange("coordSpace", from, space);
   }

   public boolean isGridVisible()
   {
      // For example, a spacing of 0 or -1 hides the grid and 0.5 shows it.
      return getGridSpacing() > 0;
   }

   public double getGridSpacing()
   {
      return gridSpacing;
   }

   public void setGridSpacing(double g)
   {
      double old;

      Debug.lockEnter(this, "setGridSpacing", "lock", lock);
      synchronized (lock)
      {
         old = gridSpacing;
         gridSpacing = g;
      }
      Debug.lockLeave(this, "setGridSpacing", "lock", lock);

      // Property events carry objects, so both spacings are boxed.
      changeSupport.firePropertyChange("gridSpacing", new Double(old),
                                       new Double(gridSpacing));
   }

   public void setMark(CoordPair pair)
   {
      CoordPair old;

      Debug.lockEnter(this, "setMark", "lock", lock);
      synchronized (lock)
      {
         old = mark;
         mark = pair;
      }
      Debug.lockLeave(this, "setMark", "lock", lock);

      changeSupport.firePropertyChange("mark", old, pair);
   }

   public CoordPair getMark()
   {
      return mark;
   }

   public int getFunctionCount()
   {
      return NFunctions;
   }

   public Function getFunction(int idx)
   {
      Function func;
      Debug.lockEnter(this, "getFunction", "lock", lock);
      synchronized (lock)
      {
         // Null when the slot was never set or was cleared by an empty name.
         func = functions[idx].func;
      }
      Debug.lockLeave(this, "getFunction", "lock", lock);
      return func;
   }

   public String getFunctionName(int idx)
   {
      String name;

      Debug.lockEnter(this, "getFunctionName", "lock", lock);
      synchronized (lock)
      {
         name = functions[idx].name;
      }
      Debug.lockLeave(this, "getFunctionName", "lock", lock);
      return name;
   }

   public void setFunctionName(int idx, String name)
      throws ParseException
   {
      String old;
      Debug.lockEnter(this, "setFunctionName", "lock", lock);
      synchronized (lock)
      {
         old = functions[idx].name;
         // Null or empty text clears the slot: the name becomes "" and the function null.
         if (name == null || name.equals(""))
         {
            functions[idx].name = "";
            functions[idx].func = null;
         }
         else
         {
            // If parsing throws ParseException, the exception leaves before any slot field
            // changes, so the old name and function stay and no event fires.
            Function f = new Function(name, vars);
            f.setVariable("e", Math.E);
            f.setVariable("pi", Math.PI);

            functions[idx].name = name;
            functions[idx].func = f;
         }
      }
      Debug.lockLeave(this, "setFunctionName", "lock", lock);
      // The event carries the name argument as given, so clearing with null reports null while the
      // stored name is "".
      changeSupport.firePropertyChange("function", old, name);
   }

   public Color getFunctionColor(int idx)
   {
      Color color;
      Debug.lockEnter(this, "getFunctionColor", "lock", lock);
      synchronized (lock)
      {
         color = functions[idx].color;
      }
      Debug.lockLeave(this, "getFunctionColor", "lock", lock);
      return color;
   }

   public void setFunctionColor(int idx, Color c)
   {
      Color old;
      Debug.lockEnter(this, "setFunctionColor", "lock", lock);
      synchronized (lock)
      {
         old = functions[idx].color;
         functions[idx].color = c;
      }
      Debug.lockLeave(this, "setFunctionColor", "lock", lock);
      changeSupport.firePropertyChange("functionColor", old, c);
   }

   public boolean isFunctionVisible(int idx)
   {
      boolean b;
      Debug.lockEnter(this, "isFunctionVisible", "lock", lock);
      synchronized (lock)
      {
         b = functions[idx].enabled;
      }
      Debug.lockLeave(this, "isFunctionVisible", "lock", lock);
      return b;
   }

   public void setFunctionVisible(int idx, boolean b)
   {
      boolean old;
      Debug.lockEnter(this, "setFunctionVisible", "lock", lock);
      synchronized (lock)
      {
         old = functions[idx].enabled;
         functions[idx].enabled = b;
      }
      Debug.lockLeave(this, "setFunctionVisible", "lock", lock);
      // The old and new flags are autoboxed into Boolean event values.
      changeSupport.firePropertyChange("functionVisible", old, b);
   }

   public boolean isDragging()
   {
      return dragging;
   }

   /**
    * Unlike the other setters, this fires no property change.
    */
   public void setDragging(boolean b)
   {
      Debug.lockEnter(this, "setDragging", "lock", lock);
      synchronized (lock)
      {
         dragging = b;
      }
      Debug.lockLeave(this, "setDragging", "lock", lock);
   }

   /**
    * A local context always allows edits.
    */
   public boolean isWritable()
   {
      return true;
   }

   /**
    * Whatever property the space reports, the event is resent as "coordSpace" with null old and
    * new values, so listeners must call getCoordSpace for the current state.
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      changeSupport.firePropertyChange("coordSpace", null, null);
   }
}
