package com.dormelio.gui.dnd;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JOptionPane;

/**
 * This DropTargetListener class provides handling of automatic rendering of
 * proper feedback while dragging icon objects over registered components.
 * It also provides basic state control to allow various drop sites to
 * be notified of specific actions that occur while an icon is being
 * manipulated via drag and drop.
 * <p>
 * The listener depends on a DataFlavorManager instance which can control the
 * selection of a dropped object type based on preference.  The DataFlavorManager
 * also can associate DropHelperInterface implementers with particular DataFlavor
 * instances in order instantiate a particular handler to process a dropping
 * action if more functionality is desired than a simple "drop completed".
 *
 */
public class DTListener implements DropTargetListener 
{
   /** The default drop actions to accept (copy) */
   public static final int DEFAULT_DROP_ACTIONS = 
      DnDConstants.ACTION_COPY;
   
   /**
    * Builds a target that accepts only df, serviced by dropHelper, with the default copy action.
    * Priority 1 puts the flavor in a priority group, so chooseBestFlavor takes its priority path.
    */
   public static DropTarget createSimpleDropTarget(Component cmp, 
         DataFlavor df, DropHelperInterface dropHelper)
   {
      DataFlavorManager dfm = new DataFlavorManager();
      dfm.addDataFlavor(df, dropHelper, 1);
      DTListener dtl = new DTListener(dfm);
      return new DropTarget(cmp, dtl.getDropActions(), dtl);
   }
   
   /**
    * The same actions go to both the listener and the DropTarget, so the two agree on what is
    * accepted.
    */
   public static DropTarget createSimpleDropTarget(Component cmp, 
      DataFlavor df, DropHelperInterface dropHelper, int dropActions)
   {
      DataFlavorManager dfm = new DataFlavorManager();
      dfm.addDataFlavor(df, dropHelper, 1);
      DTListener dtl = new DTListener(dfm, dropActions);
      return new DropTarget(cmp, dtl.getDropActions(), dtl);
   }

   /**
    * When set (OS id 202 with a Java version before 1.5.0_16), every drag is
    * accepted and the drop flavor is only chosen and checked when the actual
    * drop occurs.  This loses the drag-over feedback that would warn the
    * user of an invalid drop.
    */
   private static final boolean NO_FLAVOR_UNTIL_DROP =
      (Platform.getOS() == Platform.OS_MAC_OS_X)
      && !Platform.checkJavaVersion("1.5.0_16+");

   /** The drop actions to be accepted by the listener target */
   private int dropActions = DnDConstants.ACTION_NONE;
   
   /** The DataFlavorManager to be queried for more details */
   private DataFlavorManager dfManager;
   
   /** A keeper of state to show the previous finished drop operation */
   private DropHelperInterface prevHelper = null;

   /**
    * Protected no-arg constructor for client implementations to extend.
    * Creates a new DTListener instance with default actions settings and
    * and empty DataFlavorManager.
    */
   protected DTListener()
   {
      // dropActions stays ACTION_NONE here, and that value is what drop() passes to acceptDrop
      // until setDropActions is called.
      this.dfManager = new DataFlavorManager();
   }
   
   /**
    * Create a DTListener instance with the default accepted drag actions:
    * ACTION_COPY
    * @param dfManager the DataFlavorManager to query about DataFlavor choice
    * and other details
    */
   public DTListener(DataFlavorManager dfManager)
   {
      this(dfManager, DEFAULT_DROP_ACTIONS);
   }

   /**
    * Create a DTListener instance with the selected accepted drag actions
    * @param dfManager the DataFlavorManager to query about DataFlavor choice
    * and other details
    * @param dropActions the drag actions to accept for this implementation
    */
   public DTListener(DataFlavorManager dfManager, int dropActions)
   {
      this.dfManager = dfManager;
      this.dropActions = dropActions;
   }

   /**
    * @return the accepted drop actions for this listener
    */
   public int getDropActions()
   {
      return dropActions;
   }
   
   /**
    * Set the accepted drop actions for this listener
    * @param actions the DnDConstants actions to assign
    */
   public void setDropActions(int actions)
   {
      this.dropActions = actions;
   }

   /**
    * Utilized when an object is "dragged" into, or through, a droppable component
    */
   @Override
   public void dragEnter(DropTargetDragEvent e)
   {
      // Any throwable, including one from a helper's updateUI, ends in a rejected drag instead of
      // leaving this method.
      try
      {
         if (GUIDebug.DATA_FLAVORS.show())
         {
            LogSupport.message(DTListener.class, "dragEnter", "available " +
                  "DataFlavors:");
            DataFlavor[] fl = e.getCurrentDataFlavors();
            for (int i = 0; i < fl.length; i++)
            {
               LogSupport.message(DTListener.class, "dragEnter",
                     (i + 1) + ": " + fl[i].getMimeType());
            }
         }

         boolean accepted = isDragOk(e);
         if (accepted)
         {
            e.acceptDrag(e.getDropAction());
         }
         else
         {
            if (GUIDebug.DATA_FLAVORS.show())
               LogSupport.message(DTListener.class, "dragEnter",
                     "Flavour not suported");
            
            e.rejectDrag();
         }

         // chosen is null when no managed flavor yields data, and helper is then normally null.
         // With NO_FLAVOR_UNTIL_DROP the drag is still accepted, which is why the callbacks below
         // check helper for null.
         DataFlavor chosen = dfManager.chooseBestFlavor(e.getTransferable());
         DropHelperInterface helper = dfManager.getDropHelper(chosen);
         
         // If the previous update-UI subscriber is not the same as the 
         // current one, tell it to draw the rejection UI
         if (prevHelper != null  && (prevHelper != helper || !accepted))
         {
            prevHelper.updateUI(DropHelperInterface.DRAG_EXIT,
               e.getDropTargetContext(), null, e.getDropAction(), 
               e.getLocation());
            prevHelper = null;
         }
         
         // If the operation is accepted, call the entering method, then
         // set the newly used helper as the last seen
         if (accepted)
         {
            if (helper != null)
            {
               helper.updateUI(DropHelperInterface.DRAG_ENTER,
                  e.getDropTargetContext(), chosen, e.getDropAction(),
                  e.getLocation());
            }
            
            // This may set prevHelper to null when no helper maps to the chosen flavor.
            prevHelper = helper;
         }
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "dragEnter", t, true);
         e.rejectDrag();
      }
   }

   /**
    * Utilized while an object is over a droppable component
    */
   @Override
   public void dragOver(DropTargetDragEvent e)
   {
      try
      {
         // Acceptance is recomputed on every move because isDataValid receives the current
         // location and action.
         boolean accepted = isDragOk(e);
         if (accepted)
         {
            e.acceptDrag(e.getDropAction());
         }
         else
         {
            if (GUIDebug.DATA_FLAVORS.show())
               LogSupport.message(DTListener.class, "dragOver",
                     "Flavour not suported");

            e.rejectDrag();
         }

         DataFlavor chosen = dfManager.chooseBestFlavor(e.getTransferable());
         DropHelperInterface helper = dfManager.getDropHelper(chosen);
         
         // If the previous update-UI subscriber is not the same as the 
         // current one, tell it to draw the rejection UI
         if (prevHelper != null  && (prevHelper != helper || !accepted))
         {
            prevHelper.updateUI(DropHelperInterface.DRAG_EXIT, 
               e.getDropTargetContext(), null, e.getDropAction(), 
               e.getLocation());
            // Clearing prevHelper lets the check below send DRAG_ENTER to a newly chosen helper
            // before its DRAG_OVER.
            prevHelper = null;
         }
         
         // If the operation is accepted, call the entering method, then
         // the over method, then set the newly used helper as the last seen
         if (accepted)
         {
            // A helper that was already the previous one got DRAG_ENTER earlier. Only a new one
            // gets it, so each helper sees ENTER before OVER or ACTION_CHANGED.
            if (prevHelper == null && helper != null)
            {
               helper.updateUI(DropHelperInterface.DRAG_ENTER, 
                  e.getDropTargetContext(), chosen, e.getDropAction(),
                  e.getLocation());
            }
            
            if (helper != null)
            {
               helper.updateUI(DropHelperInterface.DRAG_OVER,
                  e.getDropTargetContext(), chosen, e.getDropAction(), 
                  e.getLocation());
            }
            
            prevHelper = helper;
         }
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "dragOver", t, true);
         e.rejectDrag();
      }
   }

   /**
    * This method is called when the dropAction changes (e.g. after pressing
    * or releasing the modifier keys) or when the user's mouse cursor enters a
    * window or after intialization of a drag operation on the current
    * component.
    */
   @Override
   public void dropActionChanged(DropTargetDragEvent e)
   {
      try
      {
         // Acceptance is rechecked because isDataValid receives the drop action, which has just
         // changed.
         boolean accepted = isDragOk(e);
         if (accepted)
         {
            e.acceptDrag(e.getDropAction());
         }
         else
         {
            if (GUIDebug.DATA_FLAVORS.show())
               LogSupport.message(DTListener.class, "dropActionChanged",
                     "Flavour not suported");

            e.rejectDrag();
         }

         DataFlavor chosen = dfManager.chooseBestFlavor(e.getTransferable());
         DropHelperInterface helper = dfManager.getDropHelper(chosen);

         // If the previous update-UI subscriber is not the same as the 
         // current one, tell it to draw the rejection UI
         if (prevHelper != null  && (prevHelper != helper || !accepted))
         {
            prevHelper.updateUI(DropHelperInterface.DRAG_EXIT,
               e.getDropTargetContext(), null, e.getDropAction(), 
               e.getLocation());
            prevHelper = null;
         }
         
         // If the operation is accepted, call the entering method, then
         // the changed method, then set the newly used helper as the 
         // last seen object
         if (accepted)
         {
            // As in dragOver, a newly chosen helper gets DRAG_ENTER before ACTION_CHANGED.
            if (prevHelper == null && helper != null)
            {
               helper.updateUI(DropHelperInterface.DRAG_ENTER,
                  e.getDropTargetContext(), chosen, e.getDropAction(),
                  e.getLocation());
            }
            
            if (helper != null)
            {
               helper.updateUI(DropHelperInterface.ACTION_CHANGED, 
                  e.getDropTargetContext(), chosen, e.getDropAction(), 
                  e.getLocation());
            }
            
            prevHelper = helper;
         }
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "dropActionChanged", t, true);
         e.rejectDrag();
      }
   }

   /**
    * Utilized when the user "drags" an object out of a droppable component's
    * region
    */
   @Override
   public void dragExit(DropTargetEvent e)
   {
      // This event carries no flavor, action or location, so the helper gets null, 0 and null.
      if (prevHelper != null)
      {
         prevHelper.updateUI(DropHelperInterface.DRAG_EXIT, 
            e.getDropTargetContext(), null, 0, null);
         prevHelper = null;
      }
   }

   /**
    * Utilized when the user "drops" an object into a droppable component's
    * region.  After a drop the previous helper is forgotten, so it does not
    * receive a DRAG_EXIT update.
    */
   @Override
   public void drop(DropTargetDropEvent e)
   {
      // chooseBestFlavor reads the transfer data, which AWT permits only after acceptDrop, so
      // acceptance comes first. A later failure is reported through dropComplete(false).
      e.acceptDrop(dropActions);
      
      try
      {
         DataFlavor chosen = dfManager.chooseBestFlavor(e.getTransferable());
         if (GUIDebug.DATA_FLAVORS.show())
            LogSupport.message(DTListener.class, "drop", "Flavour: " + chosen);
         
         // Either no managed flavor is offered, or every matching flavor failed to deliver its
         // data.
         if (chosen == null)
         {
            e.dropComplete(false);
            return;
         }
         
         DropHelperInterface helper = dfManager.getDropHelper(chosen);
         if (GUIDebug.DATA_FLAVORS.show())
            LogSupport.message(DTListener.class, "drop", "helper: " + helper);

         // Validity is checked again at drop time. With NO_FLAVOR_UNTIL_DROP this is the first
         // check, and the dialog tells the user why nothing happened.
         if (helper != null && !helper.isDataValid(e.getTransferable(), chosen, e.getDropAction(),
            e.getLocation()))
         {
            ModalDialog.showMessageDialog(e.getDropTargetContext().getComponent(),
               i18n.getString(StringsProperties.DTLISTENER_INVALIDDATATYPEMESSAGE),
               i18n.getString(StringsProperties.DTLISTENER_INVALIDDATATYPETITLE),
               JOptionPane.ERROR_MESSAGE);
            e.dropComplete(false);
            return;
         }

         // If the object is dropped and accepted, call completed
         if (helper == null || helper.objectDropped(e.getTransferable(), chosen,
            new Point(e.getLocation()), null))
         {
            e.dropComplete(true);
         }
         else
         {
            e.dropComplete(false);
         }
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "drop", t, true);
         e.dropComplete(false);
      }
      finally
      {
         // This runs on every path, so a later dragEnter never sends DRAG_EXIT to the helper of a
         // finished drop.
         prevHelper = null;
      }
   }

   /**
    * Determines whether a particular drag-and-drop operation should be able
    * to continue as far as the target application goes.  This controls the
    * operation handling when dragging over or dropping an item.
    * This is managed by the DataFlavorManager's implementation for choosing
    * the most prefered drop flavor supported by this DropTarget.
    * @param e the DropTargetDragEvent for further details
    * @return true if a supported flavor is offered and its data is valid
    */
   private boolean isDragOk(DropTargetDragEvent e)
   {
      // Accept everything and defer the checks to the drop
      if (NO_FLAVOR_UNTIL_DROP)
         return true;
      
      // The support check only compares flavor lists and runs first. chooseBestFlavor goes further
      // and reads the data.
      try 
      {
         Transferable xfer = e.getTransferable();
         if (!dfManager.isFlavorSupported(xfer)) 
            return false;
         
         DataFlavor chosen = dfManager.chooseBestFlavor(e.getTransferable());
         // chosen is non-null only if a supported flavor also delivered its data.
         if (chosen == null)
            return false;
         
         DropHelperInterface helper = dfManager.getDropHelper(chosen);
         if (helper != null && !helper.isDataValid(xfer, chosen, e.getDropAction(), e.getLocation()))
            return false;
      }
      catch (Throwable t) 
      {
         // Any failure counts as an unacceptable drag.
         LogSupport.exception(this, "isDragOk", t, true);
         return false;
      }
      
      return true;
   }

   static private I18n i18n = I18n.create(new Object(){});
}
