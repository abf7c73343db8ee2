/*
 * Pairs an arbitrary element with an Integer sort key so that elements can be sorted by that key.
 * Comparison and hashing both use only the key, so the element plays no part in ordering.
 * Comparing against anything other than an OrderedElement throws a ClassCastException from the
 * cast.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class OrderedElement implements Comparable {
   private Integer order;
   private Object element;

   /**
    * Creates a new OrderedElement object.
    */
   public OrderedElement(Integer order, Object element) {
      super();
      this.order = order;
      this.element = element;
   }

   /**
    * implements Comparable.compareTo.
    */
   public int compareTo(Object object) {
      // Compares explicitly instead of subtracting, so large keys of opposite sign cannot overflow
      // the result.
      int       value = ((OrderedElement)object).order.intValue();

      if (order.intValue() < value) {
         return -1;
      } else if (order.intValue() > value) {
         return 1;
      } else {
         return 0;
      }
   }

   public int hashCode() {
      return order.hashCode();
   }

   public Integer getOrder() {
      return order;
   }

   public Object getElement() {
      return element;
   }
}
