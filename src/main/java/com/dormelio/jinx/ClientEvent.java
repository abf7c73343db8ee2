/*
 * Reports to a ClientListener that a client was added or removed, with its address, its name and
 * whether it is the local client.
 */
package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Event reporting a client being added or removed.
 *
 */

public class ClientEvent
    extends EventObject
{
   private short addr;
   private String name;
   /**
    * True when the event concerns the local client, as passed by whoever built the event.
    */
   private boolean me;


   public ClientEvent(Object src, short addr, String name, boolean me)
   {
      super(src);
      this.addr = addr;
      this.name = name;
      this.me = me;
   }

   public short getAddress()
   {
      return addr;
   }

   public String getName()
   {
      return name;
   }

   public boolean isMe()
   {
      return me;
   }
   
   public String toString()
   {
      return getClass().getName() + ": " + name + "(" + addr + ")";
   }
}
