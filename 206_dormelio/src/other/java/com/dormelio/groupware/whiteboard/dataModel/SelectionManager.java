package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

/**
 * This class keeps track of the selected tools for a screen of the whiteboard
 * data model. Selecting a tool deselects its group ancestors, and selecting a
 * group deselects its already selected descendants.
 */
public class SelectionManager
{
   /**
    * Constructor for SelectionManager.
    * 
    * @param theContext the WhiteboardContext
    * @param theScreen the ScreenModel
    */
   public SelectionManager(WhiteboardContext theContext, ScreenModel theScreen)
   {
      context = theContext;
      screen = theScreen;
   }

   /**
    * Lazy getter...
    * 
    * @return the list of selected tools
    */
   public ArrayList getSelectedToolList()
   {
      // The shared empty list is a placeholder and must never be added to, so it is swapped for a
      // private list here.
      if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST)
      {
         selectedTools = new ArrayList();
      }

      return selectedTools;
   }

   /**
    * Get whether the selection list is empty...
    */
   public boolean isEmpty()
   {
      // Read-only queries may run on the shared empty list.
      return selectedTools.isEmpty();
   }

   /**
    * Get whether the selection list contains the given tool...
    */
   public boolean isSelected(AbstractToolModel tool)
   {
      return selectedTools.contains(tool);
   }

   /**
    * A convenience method to get the number of selected items handled by this
    * instance.
    * 
    * @return the number of items (tools) currently selected
    */
   public int getSelectedToolCount()
   {
      return selectedTools.size();
   }

   /**
    * @see ArrayList#iterator()
    * @return an Iterator over the selected tools...
    */
   public Iterator iterator()
   {
      return selectedTools.iterator();
   }

   /**
    * Slight massaging: clears selected descendants (for groups) and ancestor
    * groups from the selection prior to selecting the given item.
    * 
    * @param theTool the tool to select.
    * @return true if already selected
    */
   public boolean selectTool(AbstractToolModel theTool)
   {
      // must lock model as we're updating selections here, and
      // checking index when adding tools.
      synchronized (context.getDataModel())
      {
         if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST)
         {
            // the shared empty list is replaced on first use...
            selectedTools = new ArrayList();
         }

         // Checked under the lock, and returns true when nothing changes.
         if (selectedTools.contains(theTool))
         {
            return true;
         }

         int i;

         // A snapshot, because deSelectTool removes entries from selectedTools during the loop.
         Object[] selected = selectedTools.toArray();

         // deselect previously selected descendants of the group...
         if (theTool instanceof GroupToolModel)
         {
            for (i = selected.length - 1; i >= 0; i--)
            {
               WBNode parent = (WBNode) selected[i];

               parent = parent.getBoardParent();

               if (parent instanceof GroupToolModel)
               {
                  // All group ancestors are checked, so a selection nested at any depth under
                  // theTool is dropped. A repeat deselect just returns false.
                  while (parent instanceof GroupToolModel)
                  {
                     if (parent == theTool)
                     {
                        // Runs while holding the same model monitor; Java monitors are reentrant,
                        // so this does not block.
                        deSelectTool((AbstractToolModel) selected[i]);
                     }

                     parent = parent.getBoardParent();
                  }
               }
            }
         }

         // A tool and any group containing it are never selected together.
         WBNode parent = theTool.getBoardParent();

         // deselect the item's group ancestors...
         while (parent instanceof GroupToolModel)
         {
            deSelectTool((GroupToolModel) parent);

            parent = parent.getBoardParent();
         }

         selectedTools.add(theTool);
         theTool.setSelected(true);
         // The screen is notified before context listeners.
         screen.notifySelectionChange(theTool, true);

         context.fireSelection(theTool, true);

         return false;
      }
   }

   /**
    * Removes the given tool from our selected array (if it's there) keeping the
    * tool's selection state in sync.
    * 
    * @param theTool the tool to deselect
    * @return true if the tool was previously selected, false otherwise.
    */
   public boolean deSelectTool(AbstractToolModel theTool)
   {
      // must lock as the selection may be changed at the same time
      // by selectTool.
      synchronized (context.getDataModel())
      {
         // Returns false when the tool was not selected, and then no tool state or notification
         // changes.
         boolean result = selectedTools.remove(theTool);

         // check if we have to de-select
         if (result)
         {
            theTool.setSelected(false);
            screen.notifySelectionChange(theTool, false);

            context.fireSelection(theTool, false);
         }

         return result;
      }
   }

   /**
    * Deselects all currently selected tools.
    */
   public void deSelectAllTools()
   {
      // must synchronize iteration and add/removal of tools.
      synchronized (context.getDataModel())
      {
         int len = selectedTools.size();
         if (len > 0)
         {
            AbstractToolModel lst[] = new AbstractToolModel[len];
            // A copy, because each deSelectTool call shrinks selectedTools.
            lst = (AbstractToolModel[]) selectedTools.toArray(lst);

            for (int i = 0; i < lst.length; i++)
            {
               deSelectTool(lst[i]);
            }
         }
      }
   }

   /**
    * Selects all the tools in the screen's tool list.
    */
   public void selectAllTools()
   {
      // must synchronize iteration and add/removal of tools.
      synchronized (context.getDataModel())
      {
         Iterator iter = screen.toolList.iterator();

         while (iter.hasNext())
         {
            AbstractToolModel tool = (AbstractToolModel) iter.next();

            // Each call deselects that tool's group ancestors and, for a group, its selected
            // descendants, so the final selection can be smaller than toolList.
            selectTool(tool);
         }
      }
   }

   /**
    * Reference to the context that owns this selection model
    */
   WhiteboardContext context;

   /**
    * Reference to the screen we belong to...
    */
   ScreenModel screen;

   /**
    * List of selected tools in this screen.
    */
   ArrayList selectedTools = WhiteboardContext.EMPTY_ARRAYLIST;
}
