/*
 * Addresses a message to everyone by calling addAll, and always reports success.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;

public class ToAll implements ToSelection
{
   @Override
   public boolean address(DirectMessage msg)
   {
      msg.addAll();
      return true;
   }
}
