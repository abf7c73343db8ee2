package com.dormelio.jinx;

import java.util.EventObject;

/**
 * TransceiverEvent is an event fired when a Transceiver has encountered
 * a status change affecting its connection.
 */
public class TransceiverEvent
      extends EventObject {
   /**Channel was established.*/
   public static final byte ESTABLISHED = 1;
   /**Channel was enabled (e.g. first packet was received).*/
   public static final byte ENABLED = 2;
   /**Channel was disconnected.*/
   public static final byte DISCONNECTED = 3;

   /**Reason unknown or not applicable.*/
   public static final byte REASON_NONE = 0;
   /**Disconnect requested.*/
   public static final byte REASON_COMMAND = 1;
   /**Remote disconnect.*/
   public static final byte REASON_REMOTE = 2;
   /**Unrecoverable error occurred.*/
   public static final byte REASON_ERROR = 3;
   /**No data received in required interval.*/
   public static final byte REASON_WATCHDOG = 4;

   /**Disconnect reason descriptions (for debugging output).*/
   public static final String[] REASONS =
         { "none", "command", "remote", "error", "watchdog" };

   /** Transceiver to which this event applies.*/
   private Transceiver transceiver = null;
   /** Type of this event.*/
   private byte action = ESTABLISHED;
   /** Disconnection reason.*/
   private byte reason = REASON_NONE;

   /**
    * Creates a new TransceiverEvent instance.
    *
    * @param source source object of the event.
    * @param transceiver Transceiver to which this event applies.
    * @param action type of transceiver action that occurred
    */
   public TransceiverEvent(Object source, Transceiver transceiver,
                           byte action) {
      this(source, transceiver, action, REASON_NONE);
   }

   /**
    * Creates a new TransceiverEvent instance.
    *
    * @param source source object of the event.
    * @param transceiver Transceiver to which this event applies.
    * @param action type of transceiver action that occurred
    * @param reason disconnect reason, if applicable
    */
   public TransceiverEvent(Object source, Transceiver transceiver,
                           byte action, byte reason) {
      super(source);

      this.action = action;
      this.reason = reason;
      this.transceiver = transceiver;
   }

   /**
    * Returns the Transceiver associated with this event.
    */
   public Transceiver getTransceiver() {
      return transceiver;
   }

   /**
    * Returns the action code of this event.
    */
   public byte getAction() {
      return action;
   }

   /**
    * Returns the reason code of this event, if it is a disconnect event.
    */
   public byte getReason() {
      return reason;
   }

   /**
    * Returns a String representation of this Transceiver event.
    */
   public String toString() {
      String description = getClass().getName() + " - ";

      switch (action) {
         case ESTABLISHED:
            description += "Established ";

            break;
         case ENABLED:
            description += "Enabled ";

            break;
         case DISCONNECTED:
            description += "Disconnect ";

            break;
         default:
            description += "??? ";
      }

      description +=
            new StringBuffer(String.valueOf(transceiver.getName())).append("(").
            append(transceiver.getAddress()).append(")");

      return description;
   }
}
