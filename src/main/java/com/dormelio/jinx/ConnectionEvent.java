package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This class defines a connection status event that occurs when a connection
 * is established, configured for operation, or terminated. Each of these events
 * has an <i>action</i> value associated with it, detailing the <i>connection
 * status</i> to which it refers. The {@link ConnectionEvent} constants define
 * the various action values and provide a short description of each.
 */
@SuppressWarnings("UnusedDeclaration")
public class ConnectionEvent extends EventObject
{
   /** Connection established action value */
   public final static byte ESTABLISHED = 1;
   /** Connection enabled action value */
   public final static byte ENABLED = 2;
   /** Connection terminated action value */
   public final static byte DISCONNECTED = 3;
   /** Connection end-of-file action value */
   public final static byte EOF = 4;

   /** Unspecified disconnect reason */
   public static final byte REASON_NONE = 0;
   /** Connection disconnected by command */
   public static final byte REASON_COMMAND = 1;
   /** Connection disconnected by remote command */
   public static final byte REASON_REMOTE = 2;
   /** Connection disconnected due to error */
   public static final byte REASON_ERROR = 3;

   private short address = -32767;
   private String name = null;
   private byte action = 1;
   private byte reason = 0;
   private Transceiver transceiver = null;


   public ConnectionEvent(Object src, short addr, String nm, byte what,
         Transceiver tx)
   {
      this(src, addr, nm, what, REASON_NONE, tx);
   }


   public ConnectionEvent(Object src, short addr, String nm, byte what,
         byte why, Transceiver tx)
   {
      super(src);
      address = addr;
      name = nm;
      action = what;
      reason = why;
      transceiver = tx;
   }


   /**
    * Get the Jinx address of the client associated with this event.
    *
    * @return client address
    */
   public short getAddress()
   {
      return address;
   }


   /**
    * Get the name of the client associated with this event.
    *
    * @return client name
    */
   public String getName()
   {
      return name;
   }


   /**
    * Get the action value of the event. See {@link ConnectionEvent} for a
    * list of valid values.
    *
    * @return action value
    */
   public byte getAction()
   {
      return action;
   }


   /**
    * Return the reason value associated with this event.
    *
    * @return reason associated with the event action
    */
   public byte getReason()
   {
      return reason;
   }


   /**
    * Return the {@link Transceiver} with which this event is associated.
    *
    * @return {@link Transceiver} associated with this event
    */
   public Transceiver getTransceiver()
   {
      return transceiver;
   }


   /**
    * Get a string describing this event. This information is primarily used
    * for debugging purposes.
    *
    * @return string describing this event
    */
   public String toString()
   {
      String str = getClass().getName() + " - ";

      switch (action)
      {
         case ESTABLISHED:
            str += "Established ";
            break;
         case ENABLED:
            str += "Enabled ";
            break;
         case DISCONNECTED:
            str += "Disconnect ";
            break;
         default:
            str += "??? ";
      }
      str += name + "(" + address + ")";
      return str;
   }

}
