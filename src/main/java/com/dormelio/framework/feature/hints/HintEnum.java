package com.dormelio.framework.feature.hints;

import java.util.Objects;

/**
 * An entry in a {@link HintEnumSet hint enumeration set}.  This implements
 * the {@link Comparable} interface.
 */
public class HintEnum implements Comparable<HintEnum>
{
   /** The enumeration to which this entry belongs */
   private HintEnumSet     set = null;

   /** this entry's name */
   private String          name;

   /** this entry's position in the enumeration's order */
   private Integer              ordinal = null;

   /**
    * Construct an instance using the specified name.  The enumeration and
    * ordinal values are not assigned.
    *
    * @param  name             the name to use for this instance.
    */
   public HintEnum(String name)
   {
      this.name = name;
   }

   /**
    * Compares this hint enum with the specified hint enum for order.
    * Returns a negative integer, zero, or a positive integer as this
    * object is less than, equal to, or greater than the specified object.
    *
    * @param  o                the hint enum to compare to this instance.
    * @return                  A positive, zero, or negative integer as
    *                          this entry's ordinal value is greater than,
    *                          equal to, or less than o's ordinal value.
    * @throws ClassCastException the specified object's type prevents it
    *         from being compared to this Object.
    */
   @Override
   public int compareTo(HintEnum o)
   {
      // Sets are compared by identity, so entries from different sets are never ordered and throw
      // instead.
      if (set != o.set)
      {
         throw new ClassCastException(this + " and " + o +
                                      " are not members of the same enumeration,.");
      }

      // Unboxes both ordinals, so both entries must have one. Example: ordinals 2 and 5 give -3.
      return ordinal - o.ordinal;
   }

   /**
    * Access the enumeration containing this entry
    *
    * @return                  The containing enumeration.
    */
   public HintEnumSet getEnumeration()
   {
      return set;
   }

   /**
    * Assign the enumeration to which this entry belongs
    *
    * @param  enumeration      the containing enumeration, may be null.
    */
   void setEnumeration(HintEnumSet enumeration)
   {
      set = enumeration;
   }

   /**
    * Returns the name used to refer to this hint enum instance.
    *
    * @return                  This entry's name.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Access this entries ordinal value.
    *
    * @return                  the ordinal value.
    */
   public int getOrdinal()
   {
      // Call only when hasOrdinal() is true, since the boxed value is unboxed here.
      return ordinal;
   }

   /**
    * Assign the ordinal value of this hint enum.
    *
    * @param  ordinal          the intended ordinal value.
    * @return                  a reference to this hint enum instance, allows
    *                          assignment statements to combine the name
    *                          and ordinal assignments.
    */
   HintEnum setOrdinal(int ordinal)
   {
      // Kept boxed so that null can mean no ordinal has been assigned yet.
      this.ordinal = new Integer(ordinal);

      // Returning this lets new HintEnum(n).setOrdinal(i) be written as one expression.
      return this;
   }

   /**
    * Check to see if this entry has an ordinal value.
    *
    * @return                  <code>true</code> if this entry has an ordinal
    *                          value.
    */
   boolean hasOrdinal()
   {
      return ordinal != null;
   }

   /**
    * Determine if this hint enum is equal to the specified object.  Hint
    * enum instances are equal if they belong to the same enumeration, have
    * the same ordinal value and the same name.
    *
    * @param  o                the object to compare against.
    * @return                  <code>true</code> if the specified object is
    *                          equal to this hint enum.
    */
   @Override
   public boolean equals(Object o)
   {
      // Three argument kinds are accepted: another entry (set identity, ordinal and name must all
      // match), a String (name only) or an Integer (ordinal only).
      if (o instanceof HintEnum)
      {
         HintEnum e = (HintEnum) o;

         if (e.set != set)
         {
            return false;
         }

         // Objects.equals treats two unassigned ordinals as equal.
         if (!Objects.equals(e.ordinal, ordinal))
         {
            return false;
         }

         return name.equals(e.name);
      }

      if (o instanceof String)
      {
         String s = (String) o;

         return name.equals(s);
      }

      if (o instanceof Integer)
      {
         Integer i = (Integer) o;

         return ordinal.intValue() == i.intValue();
      }

      return false;
   }

   /**
    * Get the string value for this hint enum.  For convenience, this is the
    * same as the enumeration entry name.
    *
    * @return                  this enumeration's name.
    */
   @Override
   public String toString()
   {
      // Returns the name alone, the same text that equals(String) compares against.
      return name;
   }
}
