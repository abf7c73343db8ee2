package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

public class ScrollWheelEvent extends EventObject
{
   private short amount;

   /**
    * Constructor for the ScrollWheelEvent object
    *
    * @param source The object that is the source of the event
    * @param amount The scroll amount, which must fit in a short
    */
   public ScrollWheelEvent(Object source, int amount)
   {
      super(source);

      if(amount < Short.MIN_VALUE || amount > Short.MAX_VALUE)
      {
         throw new IllegalArgumentException(
            "Illegal scroll amount: " + amount);
      }

      this.amount = (short) amount;
   }

   /**
    * Returns the scroll amount
    *
    * @return The amount value
    */
   public short getAmount()
   {
      return amount;
   }
}
