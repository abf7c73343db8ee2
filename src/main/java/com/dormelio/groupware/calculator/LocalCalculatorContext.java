package com.dormelio.groupware.calculator;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

/**
 * Defines the basic operations for editing a set of functions.
 */
public class LocalCalculatorContext
   implements CalculatorContext, PropertyChangeListener
{
   /**
    * The number of functions in the context.
    */
   public static final int NFunctions = 2;

   /**
    * The array of function data.
    */
   private FunctionData[] functions = new FunctionData[NFunctions];

   /**
    * The current coordinate space.
    */
   private CoordSpace space = new CoordSpace(-5.0, 5.0, -5.0, 5.0);

   /**
    * The spacing between grid lines.
    */
   private double gridSpacing = 1.0;

   /**
    * The coordinates of the current mark on the graph.
    */
   private CoordPair mark = null;

   /**
    * Indicates whether dragging is in progress.
    */
   private boolean dragging = false;

   /**
    * The support object for generating property change events.
    */
   private CPropertyChangeSupport changeSupport;

   /**
    * The function variable list.
    */
   private static String[] vars = { "x", "e", "pi" };

   /**
    * A synchronization lock.
    */
   private Object lock = new Object();


   /**
    * Create an instance of this class.
    */
   public LocalCalculatorContext()
   {
      changeSupport = new CPropertyChangeSupport(this);
      // Registered here and moved in setCoordSpace, so exactly the current space is listened to.
      space.addPropertyChangeListener(this);

      // Every slot is filled, so the accessors never meet a null FunctionData; the index must be 0
      // to NFunctions - 1, or the array access throws.
      for (int i = 0; i < functions.length; i++)
      {
         functions[i] = new FunctionData();
      }
   }


   /**
    * Add a property change listener to this calculator
    *
    * @param  lst  a property change listener
    */
   public void addPropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(lst);
   }


   /**
    * Add a property change listener for a specific property.
    *
    * @param  prop  the property to listen for
    * @param  lst   a property change listener
    */
   public void addPropertyChangeListener(
      String prop, PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(prop, lst);
   }


   /**
    * Remove a property change listener from this calculator.
    *
    * @param  lst  a property change listener
    */
   public void removePropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(lst);
   }


   /**
    * Remove a property change listener from a specific property.
    *
    * @param  prop  the property
    * @param  lst   a property change listener
    */
   public void removePropertyChangeListener(
      String prop, PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(prop, lst);
   }


   /**
    * Gets the current coordinate space.
    *
    * @return  the current coordinate space.
    */
   public CoordSpace getCoordSpace()
   {
      // Read without the lock, so a concurrent setCoordSpace may or may not be seen.
      return space;
   }


   /**
    * Sets the current coordinate space.
    *
    * @param  spc  the current coordinate space.
    */
   public void setCoordSpace(CoordSpace spc)
   {
      CoordSpace from;

      Debug.lockEnter(this, "setCoordSpace", "lock", lock);

      synchronized (lock)
      {
         from = space;
         // The listener moves from the old space to the new one, so later edits to the old space
         // no longer fire "coordSpace" here.
         space.removePropertyChangeListener(this);
         space = spc;
         space.addPropertyChangeListener(this);
      }

      Debug.lockLeave(this, "setCoordSpace", "lock", lock);

      // Events fire after the lock is released, so listener code never runs while the lock is
      // held.
      changeSupport.firePropertyChange(
         "coordSpace", from, space);
   }


   /**
    * Checks whether the grid is visible.
    *
    * @return  <code>true</code> if the grid is visible.
    */
   public boolean isGridVisible()
   {
      // A spacing of zero or below, for example 0.0 or -1.0, means the grid is off.
      return getGridSpacing() > 0.0;
   }


   /**
    * Returns the current grid spacing.
    *
    * @return  the current grid spacing.
    */
   public double getGridSpacing()
   {
      return gridSpacing;
   }


   /**
    * Set the grid spacing.
    *
    * @param  spacing  the grid spacing.  If less than or equal to zero,
    *                  the grid is turned off.
    */
   public void setGridSpacing(double spacing)
   {
      double old;

      Debug.lockEnter(this, "setGridSpacing", "lock", lock);

      synchronized (lock)
      {
         old = gridSpacing;
         gridSpacing = spacing;
      }

      Debug.lockLeave(this, "setGridSpacing", "lock", lock);

      changeSupport.firePropertyChange(
         "gridSpacing",
         new Double(old), new Double(gridSpacing));
   }


   /**
    * Sets the coordinates of the mark.
    *
    * @param  mark  the coordinates of the mark.  If <code>null</code>, the
    *               mark is turned off.
    */
   public void setMark(CoordPair mark)
   {
      CoordPair old;

      Debug.lockEnter(this, "setMark", "lock", lock);

      synchronized (lock)
      {
         old = this.mark;
         this.mark = mark;
      }

      Debug.lockLeave(this, "setMark", "lock", lock);

      changeSupport.firePropertyChange(
         "mark", old, mark);
   }


   /**
    * Returns the coordinates of the mark.
    *
    * @return  the coordinates of the mark.  <code>null</code> is returned
    *          when the mark is turned off.
    */
   public CoordPair getMark()
   {
      return mark;
   }


   /**
    * Returns the number of functions in the context.
    *
    * @return  the number of functions in the context.
    */
   public int getFunctionCount()
   {
      return functions.length;
   }


   /**
    * Returns the function at a specific index.  This is intended
    * for repetitive function evaluation.  The result should not
    * be cached, since {@link #setFunctionName} might create a new
    * instance of the function.
    *
    * @param  index  the index of the function.
    *
    * @return  the function at the specified index, or <code>null</code>
    *          if there is no such function.
    */
   public Function getFunction(int index)
   {
      Function func;

      Debug.lockEnter(this, "getFunction", "lock", lock);

      synchronized (lock)
      {
         // Null whenever the slot's name is empty; an index outside 0 to NFunctions - 1 throws
         // rather than returning null.
         func = functions[index].func;
      }

      Debug.lockLeave(this, "getFunction", "lock", lock);

      return func;
   }


   /**
    * Returns the name of the function at a given index.
    *
    * @param  index   the index whose name is desired.
    *
    * @return  the name of the function at <code>index</code>.
    */
   public String getFunctionName(int index)
   {
      String name;

      Debug.lockEnter(this, "getFunctionName", "lock", lock);

      synchronized (lock)
      {
         name = functions[index].name;
      }

      Debug.lockLeave(this, "getFunctionName", "lock", lock);

      return name;
   }


   /**
    * Sets the name of the function at a given index.
    *
    * @param  index  the index whose function is set.
    * @param  name   the new name for the function.
    *
    * @throws ParseException  if the function cannot be parsed.
    */
   public void setFunctionName(int index, String name) throws ParseException
   {
      String old;
      Function f;

      Debug.lockEnter(this, "setFunctionName", "lock", lock);

      synchronized (lock)
      {
         old = functions[index].name;

         // A null or empty name clears the slot: the stored name becomes "" and func becomes null,
         // but the event still carries the name as passed, possibly null.
         if (name == null || name.equals(""))
         {
            functions[index].name = "";
            functions[index].func = null;
         }
         else
         {
            // The Function constructor can throw ParseException before any field is assigned, so a
            // bad name leaves the slot's old name and function in place and fires no event.
            f = new Function(name, vars);
            // Only x stays free for the caller; e and pi are bound here, matching the order of
            // vars.
            f.setVariable("e", Math.E);
            f.setVariable("pi", Math.PI);

            this.functions[index].name = name;
            this.functions[index].func = f;
         }
      }

      Debug.lockLeave(this, "setFunctionName", "lock", lock);

      changeSupport.firePropertyChange(
         "function", old, name);
   }


   /**
    * Returns the color of the function at a given index.
    *
    * @param  index  the index whose color is desired.
    *
    * @return  the color of the function
    */
   public Color getFunctionColor(int index)
   {
      Color color;

      Debug.lockEnter(this, "getFunctionColor", "lock", lock);

      synchronized (lock)
      {
         color = functions[index].color;
      }

      Debug.lockLeave(this, "getFunctionColor", "lock", lock);

      return color;
   }


   /**
    * Sets the color of the function at a given index.
    *
    * @param  index  the index whose color is set.
    * @param  color  the new color of the function.
    */
   public void setFunctionColor(int index, Color color)
   {
      Color old;

      Debug.lockEnter(this, "setFunctionColor", "lock", lock);

      synchronized (lock)
      {
         old = functions[index].color;
         functions[index].color = color;
      }

      Debug.lockLeave(this, "setFunctionColor", "lock", lock);

      changeSupport.firePropertyChange(
         "functionColor", old, color);
   }


   /**
    * Returns the visibility the function at a given index.
    *
    * @param  index  the index whose visibility is desired.
    *
    * @return  <code>true</code> if the function at <code>index</code>
    *          is visible.
    */
   public boolean isFunctionVisible(int index)
   {
      boolean enabled;

      Debug.lockEnter(this, "isFunctionVisible", "lock", lock);

      synchronized (lock)
      {
         enabled = functions[index].enabled;
      }

      Debug.lockLeave(this, "isFunctionVisible", "lock", lock);

      return enabled;
   }


   /**
    * Sets the visibility the function at a given index.
    *
    * @param  index   the index whose visibility is set.
    * @param  enable  the new visibility of the function.
    */
   public void setFunctionVisible(int index, boolean enable)
   {
      boolean old;

      Debug.lockEnter(this, "setFunctionVisible", "lock", lock);

      synchronized (lock)
      {
         old = functions[index].enabled;
         functions[index].enabled = enable;
      }

      Debug.lockLeave(this, "setFunctionVisible", "lock", lock);

      // The booleans are boxed, so listeners receive Boolean values.
      changeSupport.firePropertyChange(
         "functionVisible", old, enable);
   }


   /**
    * Returns whether dragging is in progress.
    */
   public boolean isDragging()
   {
      return dragging;
   }


   /**
    * Sets whether dragging is in progress.
    *
    * @param  state  <code>true</code> if dragging is in progress.
    */
   public void setDragging(boolean state)
   {
      Debug.lockEnter(this, "setDragging", "lock", lock);

      synchronized (lock)
      {
         // Unlike the other setters, this fires no property change event.
         dragging = state;
      }

      Debug.lockLeave(this, "setDragging", "lock", lock);
   }


   /**
    * Returns <code>true</code>.
    */
   public boolean isWritable()
   {
      return true;
   }


   /**
    * Handles coordinate space property change messages.
    *
    * @param  e  the property change event
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      // Any change inside the current space is re-fired as "coordSpace" with no old or new value;
      // listeners re-read getCoordSpace.
      changeSupport.firePropertyChange(
         "coordSpace", null, null);
   }
}
