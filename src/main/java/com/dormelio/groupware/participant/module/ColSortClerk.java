package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantInfoColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * ColSortClerk manages inter-column sorting.  The clerk is informed of new
 * and removed columns by calling {@link #add} and {@link #remove}. Each
 * column provides a sort key hint (see {@link ParticipantInfoColumn}).  Columns
 * are arrange such that the keys are in increasing order starting ordinal
 * position 0.
 *
 */
public class ColSortClerk {

   /**
    * Kept sorted by order hint, then by description. A column's index here is its ordinal
    * position.
    */
   private ArrayList<ColSort> list = new ArrayList<>();
   
   /**
    * Holds only customized hints, keyed by column key. It may keep keys of columns not currently
    * added, so a hint survives remove and applies again when the column returns. TreeMap key order
    * makes formatColumnOrderHints output alphabetical.
    */
   private Map<String,ColumnOrderHint> hintMap = new TreeMap<>();

   /**
    * Add a new column to the sort.
    *
    * @param col the new column
    */
   public void add(ParticipantInfoColumn col)
   {
      // The whole list is re-sorted because the comparator reads the current hints.
      list.add(new ColSort(col));
      Collections.sort(list);
   }

   /**
    * Remove an existing column from the sort.
    *
    * @param col the existing column
    */
   public void remove(ParticipantInfoColumn col)
   {
      // findCol throws IllegalArgumentException for an absent column, so the list is left
      // unchanged.
      list.remove(findCol(col));
      Collections.sort(list);
   }

   /**
    * Determine the ordinal position of the given column.  An IllegalArgumentException
    * is thrown if the column is not present.
    *
    * @param col the target column
    * @return the 0-based ordinal position of the column
    */
   public int sortPos(ParticipantInfoColumn col)
   {
      return findCol(col);
   }

   /**
    * Call after any hint change. The list order is not recomputed otherwise.
    */
   public void refresh()
   {
      Collections.sort(list);
   }
   
   /**
    * Look up any definition stored for the column to determine its order hint
    * value.  If nothing specific is stored then the value that will be
    * returned is the <code>ColOrderHint</code> for the column value multiplied
    * by 1024 (allowing for 1023 columns to be inserted between column orders).
    *
    * @param col the column for which the order hint is desired
    * @return the column order hint value
    */
   public int getColumnOrderHint(ParticipantInfoColumn col)
   {
      String key = col.getKey();
      ColumnOrderHint hint = hintMap.get(key);

      if (hint != null)
      {
         return hint.value;
      }
      else
      {
         // Example: ColOrderHint 3 gives 3072, leaving 3073 to 4095 free before a column with hint
         // 4. A ColOrderHint above 2097151 overflows int.
         return col.getColOrderHint()*1024;
      }
   }
   
   /**
    * Store and apply a new hint value for the given column.  It
    * is assumed that the value does not conflict with any other column's order
    * hint value.  If the value matches the column's default
    * (<code>ColOrderHint</code> times 1024) then no hint is stored for the
    * column.  If the change affects a present column then ordering of
    * the columns will be immediately refreshed.
    *
    * @param col the target column
    * @param val the new order hint value
    * @return <code>true</code> if the value of the setting had any effect on
    * the column order
    */
   public boolean setColumnOrderHint(ParticipantInfoColumn col, int val)
   {
      boolean changed = false;
      String key = col.getKey();
      int dftHint = col.getColOrderHint()*1024;
      ColumnOrderHint hint = hintMap.get(key);

      if (hint == null)
      {
         if (val != dftHint)
         {
            hint = new ColumnOrderHint(val);
            hintMap.put(key, hint);
            changed = true;
         }
      }
      else
      {
         if (val == dftHint)
         {
            hintMap.remove(key);
            // Dropping a stored hint counts as a change only if it differed from the default.
            changed = hint.value!=val;
         }
         else if (hint.value!=val)
         {
            hint.value = val;
            changed = true;
         }
      }
      
      // A hint for an absent column is still stored but reports no change and triggers no re-sort.
      changed &= hasCol(col);
      
      if (changed)
      {
         refresh();
      }
      
      return changed;
   }
   
   /**
    * Determine if the given column is using a default order hint value.  If 
    * this method returns <code>true</code> indicates that the column's order
    * hint equals the <code>ColOrderHint</code> value for the column times 1024.
    *
    * @param col the target column
    * @return <code>true</code> if the column is using the default order hint
    */
   public boolean isDefaultColumnOrderHint(ParticipantInfoColumn col)
   {
      return hintMap.get(col.getKey())==null;
   }

   /**
    * Clear all stored order hints.  This clears the hint map, undoing the
    * effect of <code>setColumnOrderHint</code> and
    * <code>loadColumnOrderHints</code>.  If any order hints were in effect,
    * then the columns will be sorted with default order hint values from the
    * columns.
    *
    * @return <code>true</code> if columns were previously present that were
    * using a customized order hint value
    */
   boolean clearColumnOrderHints()
   {
      if (hintMap.isEmpty())
      {
         return false;
      }
      
      boolean changed = false;
      
      // Only hints of present columns count as a change. Hints of absent columns are dropped
      // without effect.
      for (String key : hintMap.keySet())
      {
         if (hasCol(key))
         {
            changed = true;
            break;
         }
      }
      
      hintMap.clear();
      
      if (changed)
      {
         refresh();
      }
      
      return changed;
   }
   
   /**
    * Load a list of order hints.  If changes occur that result in the ordering
    * of columns changing, then the columns will be sorted.
    *
    * @param orderHints the order hint string resulting from a previous
    * <code>formatColumnOrderHints</code> call
    * @return <code>true</code> if the column ordering was changed as a result
    * of loading the hint string.
    * @see #formatColumnOrderHints
    */
   boolean loadColumnOrderHints(String orderHints)
   {
      if (orderHints == null)
      {
         return clearColumnOrderHints();
      }
      
      // These sets hold "key:value" records for present columns only. Re-sorting happens only when
      // the sets differ, so reloading the same string returns false.
      HashSet<String> origValues = new HashSet<>();
      HashSet<String> newValues = new HashSet<>();
      
      for (String key : hintMap.keySet())
      {
         if (hasCol(key))
         {
            origValues.add(key+":"+hintMap.get(key).value);
         }
      }
      
      // Loading replaces rather than merges: stored hints missing from the string are lost.
      hintMap.clear();
      
      for (String token : orderHints.split(";"))
      {
         token = token.trim();
         
         // The shortest usable record, "a:1", is 3 characters. Empty tokens such as those produced
         // by ";;" are skipped.
         if (token.length()<3)
         {
            continue;
         }
         
         try
         {
            // A record without ':' or with a non-numeric value throws and is skipped by the catch
            // below; other records still load. Parts after a second ':' are ignored.
            String element[] = token.split(":");
            String key = element[0].trim();
            
            if (key.length()<1)
            {
               continue;
            }
            
            int val = Integer.parseInt(element[1].trim());
            
            // Unlike setColumnOrderHint, a value equal to the default is still stored, so
            // isDefaultColumnOrderHint then returns false.
            hintMap.put(key, new ColumnOrderHint(val));
            
            if (hasCol(key))
            {
               newValues.add(key+":"+val);
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }
      
      if (!origValues.equals(newValues))
      {
         refresh();
         return true;
      }
      
      return false;
   }
   
   /**
    * Format the currently stored list of customized order hint settings.  Only
    * customized order hints are stored.  The format of a record is <key>:<hint val>
    * where the key for a column is obtained from ParticipantInfoColumn.getKey().
    * Records are concatenated using the symbol ';'.
    *
    * @return the formatted order hints string or an empty string if no
    * customized order hints are in effect
    */
   String formatColumnOrderHints()
   {
      StringBuilder result = new StringBuilder();

      for (String key : hintMap.keySet())
      {
         ColumnOrderHint hint = hintMap.get(key);
         
         if (hint == null)
         {
            continue;
         }
         
         if (result.length()>0)
         {
            result.append(";");
         }
         
         // Example result: "chat:2048;name:5000".
         result.append(key+":"+hint.value);
      }
      
      return result.toString();
   }

   /**
    * Produce a debugging string.
    *
    * @return the sort representation
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();

      for (ColSort c : list)
      {
         if (sb.length()>0)
         {
            sb.append(",");
         }

         sb.append(c.col);
      }

      return super.toString()+" {"+sb+"}";
   }

   /**
    * Matches by identity. The String overload below matches by key, which also covers columns
    * whose key equals a stored hint.
    */
   private boolean hasCol(ParticipantInfoColumn col)
   {
      for (ColSort cs : list)
      {
         if (cs.col == col)
         {
            return true;
         }
      }
      
      return false;
   }
   
   private boolean hasCol(String colKey)
   {
      if (colKey==null)
      {
         return false;
      }
      
      for (ColSort cs : list)
      {
         if (colKey.equals(cs.col.getKey()))
         {
            return true;
         }
      }
      
      return false;
   }
   
   private int findCol(ParticipantInfoColumn col)
   {
      for (int i = 0; i < list.size(); i++)
      {
         ColSort cs = list.get(i);

         if (cs.col == col)
         {
            return i;
         }
      }

      throw new IllegalArgumentException("unkown col "+col);
   }

   /**
    * ColSort sorts columns by ordinal position. Columns with tie hint values are
    * sorted alphabetically by description.
    */
   private class ColSort implements Comparable<ColSort>
   {

      ParticipantInfoColumn col;

      ColSort(ParticipantInfoColumn col)
      {
         this.col = col;
      }

      public int compareTo(ColSort cs)
      {
         // Equal hints fall back to description order, so equal keys still sort in a fixed order.
         int comp = getSortKey()-cs.getSortKey();

         if (comp == 0)
         {
            return desc(col).compareTo(desc(cs.col));
         }

         return comp;
      }

      private int getSortKey()
      {
         return getColumnOrderHint(col);
      }

      private String desc(ParticipantInfoColumn col)
      {
         // A null description falls back to the class name, so ties still compare.
         if (col.getDescription() == null)
         {
            return col.getClass().getName();
         }

         return col.getDescription();
      }
   }

   private static class ColumnOrderHint
   {
      int value = 0;

      ColumnOrderHint(int v)
      {
         value = v;
      }

      @Override
      public String toString()
      {
         return "hint="+value;
      }
   }
}
