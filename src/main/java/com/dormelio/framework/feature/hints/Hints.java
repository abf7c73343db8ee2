package com.dormelio.framework.feature.hints;

import java.util.HashMap;
import java.util.Map;

/**
 * An unordered collection of hints that is used to describe all of the hints
 * defined for a feature.  The target may be the root feature, any intermediate
 * feature, a terminal feature, or the current context.  Hints are unique by
 * name and are applied by name.
 */
public class Hints
{
   /**
    * The collection of Hints, keyed by (dot separated) hint name.
    */
   private Map<String,Hint> hints = new HashMap<String,Hint>();

   /**
    * Construct a hint collection.
    */
   public Hints()
   {
      super();
   }

   /**
    * Apply all hints in this collection to the supplied hintable instance.
    *
    * @param  h                the hintable instance that will be updated.
    */
   public void apply(Hintable h)
   {
      // HashMap order: hints are applied in no defined order, so no hint may depend on another
      // being applied first.
      for (Hint hint : hints.values())
      {
         hint.apply(h);
      }
   }

   /**
    * Get a hint by name.
    *
    * @param  name             the name of the required hint.
    * @return                  the desired hint, <code>null</code> if there is
    *                          no such hint.
    */
   public Hint get(String name)
   {
      return hints.get(name);
   }

   /**
    * Add a hint definition to this collection.  Each hint may only be defined
    * once.  Duplicate hint definitions overwrite the previous definition.
    *
    * @param  hint             the hint to add.
    */
   public void add(Hint hint)
   {
      // Keyed by the hint's own name, so a later hint with the same name replaces the earlier one.
      hints.put(hint.getName(), hint);
   }

   /**
    * Add all of the hints from one Hints collection into this instance.
    * Attributes in the argument override attributes in this instance.
    *
    * @param  other            the hint collection to merge into this instance.
    */
   public void add(Hints other)
   {
      // For names present in both collections, other's hint wins. Example: this {a=1,b=2} plus
      // other {b=3} gives {a=1,b=3}.
      hints.putAll(other.hints);
   }

   /**
    * Add all of the hints from one hint collection into this instance, but
    * only for those hints that are missing from this instance.  In other
    * words, where <code>x.add(y)</code> means that y's values override
    * x's values, <code>x.addIfMissing(y)</code> means that x's values
    * override y's values.
    *
    * @param  other            the hint collection to merge into this instance.
    */
   public void addIfMissing(Hints other)
   {
      // Names already present are left alone. Example: this {a=1,b=2} with other {b=3,c=4} gives
      // {a=1,b=2,c=4}.
      for (String name : other.hints.keySet())
      {
         if (!hints.containsKey(name))
         {
            hints.put(name, other.hints.get(name));
         }
      }
   }

   /**
    * Check whether this collection contains no hints.
    *
    * @return                  <code>true</code> if the collection is empty.
    */
   public boolean isEmpty()
   {
      return hints.isEmpty();
   }

   /**
    * Produce a description of this hint collection.
    *
    * @return                  A description of this hint collection.
    */
   @Override
   public String toString()
   {
      // A header with the count, then one indented line per hint in no particular order.
      StringBuilder msg = new StringBuilder("Hints (");
      msg.append(hints.size());
      msg.append(")\n");

      for (Hint h : hints.values())
      {
         msg.append("  ");
         msg.append(h);
         msg.append("\n");
      }

      return msg.toString();
   }
}
