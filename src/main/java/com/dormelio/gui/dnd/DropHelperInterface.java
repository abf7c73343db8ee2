package com.dormelio.gui.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetContext;

/**
 * This interface supplies the specific helper implementations required
 * to provide feeback to the user dragging from a Transferable into a
 * Container.  It also can complete the DnD operation by providing a
 * place to do inject the Transferable data into the application context.
 */
public interface DropHelperInterface 
{
   /** Constant for a drag enter operation */
   public static final int DRAG_ENTER = 1;
   
   /** Constant for a drag over operation */
   public static final int DRAG_OVER = 2;
   
   /** Constant for a drag exit operation */
   public static final int DRAG_EXIT = 3;
   
   /** Constant for a drag action changed operation */
   public static final int ACTION_CHANGED = 4;
   
   /**
    * Method used by a UI helper to provide visual feedback of a dragging
    * action taking place
    * @param dragEvent the type of drag operation (ENTER, OVER, etc...)
    * @param dtc the DropTargetContext for the drop action
    * @param chosen the DataFlavor for this Transferable object
    * @param dropAction the drop operation requested
    * @param location the Point to use for UI feedback
    */
   public void updateUI(int dragEvent,DropTargetContext dtc,
                        DataFlavor chosen, int dropAction, Point location);
   
   /**
    * Method used to provide the helper notification that the data is
    * actually available to the application
    * @param data the Transferable data to be associated with the drop operation
    * and its helper
    * @param chosen the DataFlavor associated with this operation
    * @param location the Point where the item was dropped
    * @param context an optional Object to manage context of the object being
    * dropped
    * @return true for a successful data drop operation 
    */
   public boolean objectDropped(Transferable data, DataFlavor chosen, 
                                Point location, Object context);
   
   /**
    * As opposed to the more immediate UI feedback loop, this method can
    * be used to do more thorough checking of the actual data items for
    * validity.  This could be used to check the object suitability for
    * a particular drop site, or for deeper content checking of a Transferable
    * object.
    * @param data the Transferable object whose data is to be checked
    * @param chosen the DataFlavor for the operation being handled
    * @param dropAction the requested operation from the source
    * @param location the Point to be used to trigger event notification
    * @return true if the data is acceptable for a drop operation 
    * for this DropHelperInterface implementation
    */
   public boolean isDataValid(Transferable data, DataFlavor chosen, 
         int dropAction, Point location)
   ;
}
