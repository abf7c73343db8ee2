/*
 * Addresses a message to the single ClientInfo given at construction, with no checks, and always
 * reports success.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.jinx.ClientInfo;

public class ToClient implements ToSelection
{
   private ClientInfo ci;

   public ToClient(ClientInfo ci)
   {
      this.ci = ci;
   }

   @Override
   public boolean address(DirectMessage msg)
   {
      msg.addTo(ci);
      return true;
   }

}
