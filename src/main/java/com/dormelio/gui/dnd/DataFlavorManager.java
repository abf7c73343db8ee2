package com.dormelio.gui.dnd;

import com.dormelio.gui.GUIDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A basic controller of known DataFlavor implementations to be used to
 * choose which flavor to accept on a dropped object.
 */
public class DataFlavorManager 
{
   /**
    * Maps each managed flavor to its helper. A flavor added with priority below 1 is kept only
    * here.
    */
   private Map<DataFlavor, DropHelperInterface> dataFlavors =
         new HashMap<DataFlavor, DropHelperInterface>();
   /**
    * Each key holds a list of flavors added with that priority, in insertion order.
    */
   private PriorityMap priorityMap = new PriorityMap();
   
   public DataFlavorManager()
   {
   }
   
   /**
    * Only the helper map is replaced; priority groups added earlier remain.
    */
   public void setDataFlavorsMap(Map<DataFlavor, DropHelperInterface> ht)
   {
      dataFlavors = ht;
   }
   
   /**
    * This returns the live map, so changes to it affect later lookups.
    */
   public Map<DataFlavor, DropHelperInterface> getDataFlavorsMap()
   {
      return dataFlavors;
   }
   
   /**
    * @return the definitions of all known DataFlavor instances managed
    */
   public Set<DataFlavor> getDataFlavors()
   {
      return dataFlavors.keySet();
   }
   
   /**
    * @return all DropHelperInterface implementations this object manages
    */
   public Collection<DropHelperInterface> getDropHelpers()
   {
      return dataFlavors.values();
   }
   
   /**
    * Add a DataFlavor for a specific DropHelperInterface to the known drop types
    * @param df the DataFlavor to manage
    * @param dropHelper the DropHelperInterface to service this DataFlavor
    * @param priority the preference group of the flavor; lower values are
    * tried first, values below 1 are not prioritized
    */
   public void addDataFlavor(DataFlavor df, DropHelperInterface dropHelper, int priority)
   {
      // A repeated flavor replaces its helper. With a priority, it is also appended to that group
      // again.
      dataFlavors.put(df, dropHelper);
      
      if (priority > 0) 
      {
         // The copy is rebuilt from the MIME type and name, so it equals df under DataFlavor
         // equality. chooseBestFlavor returns the incoming flavor, and getDropHelper finds df's
         // helper through that equality.
         PrioritizedDataFlavor pdf = new PrioritizedDataFlavor(df.getMimeType(),
               df.getHumanPresentableName(), priority);
         priorityMap.put(Integer.valueOf(priority), pdf);
      }
   }
   
   /**
    * Remove the DataFlavor from the manager's list of known DataFlavors
    * @param df the DataFlavor to remove
    */
   public void removeDataFlavor(DataFlavor df)
   {
      dataFlavors.remove(df);
      // Its priority entries go too, and a group left empty with them.
      for (Iterator it = priorityMap.values().iterator(); it.hasNext(); )
      {
         List group = (List)it.next();
         group.removeAll(Collections.singleton(df));
         if (group.isEmpty())
            it.remove();
      }
   }
   
   /**
    * @param df the DataFlavor for which to get a DropHelperInterface
    * @return the assigned DropHelperInterface for the DataFlavor
    */
   public DropHelperInterface getDropHelper(DataFlavor df)
   {
      return dataFlavors.get(df);
   }
   
   /**
    * @param data the DnD Transferable being acted upon
    * @return true if a DataFlavor being managed is also supported for 
    * the current user operation (regardless of preference)
    */
   public boolean isFlavorSupported(Transferable data)
   {
      try 
      {
         // Only flavor equality is checked here; unlike chooseBestFlavor, the data itself is never
         // read.
         List<DataFlavor> incomingDataFlavors = Arrays.asList(data.getTransferDataFlavors());
         for (DataFlavor df : getDataFlavors())
         {
            if (incomingDataFlavors.contains(df))
            {
               return true;
            }
         }
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "chooseBestFlavor", ex, true);
      }
      return false;
   }
   
   /**
    * Returns the most prefered DataFlavor to use for a 
    * Transferable representing a DnD action
    * @param data the DnD Transferable being acted upon
    * @return the DataFlavor to use
    */
   public DataFlavor chooseBestFlavor(Transferable data)
   {
      try
      {
         // First thing to do is to check to see if there are any priority flavors
         if (priorityMap.isEmpty()) 
         {
            // Without priorities, preference follows the HashMap's key order, which is
            // unspecified.
            return chooseBestFlavor(data, dataFlavors.keySet());
         } 
         else
         {
            // Groups are tried from the lowest number up. With priorities 1 and 3, a usable match
            // in group 1 wins even if group 3 also matches. Once any group exists, flavors added
            // with priority below 1 are never chosen.
            List<Integer> priorityKeys = priorityMap.getSortedKeys();
            Iterator<Integer> it = priorityKeys.iterator();
            while (it.hasNext()) 
            {
               Integer key = it.next();

               if (GUIDebug.DATA_FLAVORS.show())
               {
                  LogSupport.message(this, "chooseBestFlavor",
                        "Processing flavours of priority " + key);
               }

               // Values are the lists built by PriorityMap.put.
               DataFlavor chosenFlavour = chooseBestFlavor(data, (List) priorityMap.get(key));
               if (chosenFlavour != null) 
                  return chosenFlavour;
            }
         }
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "chooseBestFlavor", ex, true);
      }
      return null;
   }
   
   /**
    * Target order sets the preference. The first target flavor that the Transferable offers and
    * can deliver is returned as the incoming instance.
    */
   private DataFlavor chooseBestFlavor(Transferable data, Collection<DataFlavor> targetFlavors)
   {
      DataFlavor[] incomingFlavors = data.getTransferDataFlavors();
      for (Iterator itr = targetFlavors.iterator(); itr.hasNext(); )
      {
         DataFlavor cur = (DataFlavor)itr.next();
         if (GUIDebug.DATA_FLAVORS.show())
            LogSupport.message(this, "chooseBestFlavor", 
               "Checking incoming flavours for: " + 
                  cur.getMimeType() + " " + cur.getHumanPresentableName());
         
         for (int i = 0; i < incomingFlavors.length; i++) 
         {
            if (cur.equals(incomingFlavors[i])) 
            {
               try 
               {
                  // The data is fetched only to prove it can be read. A failure moves on to the
                  // next incoming flavor.
                  data.getTransferData(incomingFlavors[i]);
               }
               catch (Throwable t) 
               {
                  if (GUIDebug.DATA_FLAVORS.show())
                  {
                     LogSupport.message(this, "chooseBestFlavor", 
                        "Error getting DataFlavor from Transferable: " + 
                        Debug.getStackTrace(t));
                  }
                  else
                  {
                     LogSupport.message(this, "chooseBestFlavor", 
                        "Error getting DataFlavor from Transferable: " + 
                        t);
                  }
                  continue;
               }
               
               if (GUIDebug.DATA_FLAVORS.show())
               {
                  LogSupport.message(this, "chooseBestFlavor",
                     "  *** matched at " + i + ": " + incomingFlavors[i]);
               }
               return incomingFlavors[i];
            }
         }
      }
      return null;
   }
   
   class PrioritizedDataFlavor extends DataFlavor
   {
      private int priority;

      public PrioritizedDataFlavor(String mimeType, String humanPresentableName, int priority)
      {
         super(mimeType, humanPresentableName);
         this.priority = priority;
      }

      public int getPriority() 
      {
         return priority;
      }

      public void setPriority(int priority) 
      {
         this.priority = priority;
      }
   }
   
   /**
    * put appends to a per-priority list instead of replacing the value.
    */
   private class PriorityMap extends HashMap
   {
      public Object put(Integer key, PrioritizedDataFlavor value)
      {
         List listToAddTo = (List)get(key);
         if (listToAddTo == null)
         {
            listToAddTo = new ArrayList();
         }
         listToAddTo.add(value);
         return super.put(key, listToAddTo);
      }

      /**
       * Only Integer keys with PrioritizedDataFlavor values are stored. Any other pair is dropped
       * and null is returned.
       */
      public Object put(Object key, Object value)
      {
         if ((key instanceof Integer) && (value instanceof PrioritizedDataFlavor))
            return put((Integer)key, (PrioritizedDataFlavor)value);
         else
            return null;
      }

      public List<Integer> getSortedKeys()
      {
         ArrayList<Integer> toSort = new ArrayList<Integer>(keySet());
         Collections.sort(toSort);
         return toSort;
      }
   }
}
