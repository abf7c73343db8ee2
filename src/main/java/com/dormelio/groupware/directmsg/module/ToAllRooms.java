/*
 * Addresses a message to all rooms through addAllRooms, and always reports success.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;

public class ToAllRooms implements ToSelection
{
   @Override
   public boolean address(DirectMessage msg)
   {
      msg.addAllRooms();
      return true;
   }
}
