/*
 * Models a telephony connection as a table-driven state machine: states and events are Key
 * objects, and three static tables are handed to the StateMachine superclass along with the
 * starting state, Idle. STATE_LIST names the five states. EVENT_DEFINITIONS groups events under
 * each state. STATE_TRANSITION maps a current state and an event to the next state. Keys compare
 * and hash on their integer value alone; the text only appears in toString. Some events listed for
 * a state, such as UISetup under Idle, have no row in STATE_TRANSITION.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.util.StateMachine;

public class TelephonyStateMachine extends StateMachine
{
   // Make state integer values accessible as constants.
   static final int STATE_IDLE_VAL = 1;
   static final int STATE_CONNECTION_PROGRESS_VAL = 2;
   static final int STATE_CONNECTION_CONFIRM_VAL = 3;
   static final int STATE_CONNECT_FAILED_VAL = 4;
   static final int STATE_DISCONNECT_QUERY_VAL = 5;


   /**
    * An immutable-by-access identifier shared by states and events, ordered and compared by its
    * integer value.
    */
   public static class Key implements Comparable
   {
      private String text;
      private int val;

      /**
       * The constructor is private, so the only Keys are the constants declared in this class.
       */
      private Key(int val, String text)
      {
         this.val = val;
         this.text = text;
      }

      public int intValue()
      {
         return val;
      }

      /**
       * Casts without checking, so a non-Key argument throws ClassCastException. Orders by value,
       * e.g. STATE_IDLE (1) sorts before EVENT_UI_SETUP (201).
       */
      public int compareTo(Object obj)
      {
         int v2 = ((Key)obj).val;

         if (val<v2)
         {
            return -1;
         }
         else if (val>v2)
         {
            return 1;
         }
         else
         {
            return 0;
         }
      }

      @Override
      public boolean equals(Object obj)
      {
         // Equality ignores the text: STATE_CONNECT_FAILED and EVENT_CONNECTION_FAILED share the
         // text "ConnectionFailed" yet differ, because their values are 4 and 105.
         if (obj==null)
         {
            return false;
         }

         if (!(obj instanceof Key))
         {
            return false;
         }

         return val==((Key)obj).val;
      }

      @Override
      public int hashCode()
      {
         // Returning the value keeps hashCode consistent with equals, so Keys work as hash keys.
         return val;
      }

      @Override
      public String toString()
      {
         // Produces e.g. "Idle(1)", which keeps Keys with the same text apart in output.
         return text+"("+val+")";
      }

   }

   static final Key STATE_IDLE = new Key(STATE_IDLE_VAL, "Idle");
   static final Key STATE_CONNECTION_PROGRESS = new Key(STATE_CONNECTION_PROGRESS_VAL, "ConnectionProgress");
   static final Key STATE_CONNECTION_CONFIRM = new Key(STATE_CONNECTION_CONFIRM_VAL, "ConnectionConfirm");
   static final Key STATE_CONNECT_FAILED = new Key(STATE_CONNECT_FAILED_VAL, "ConnectionFailed");
   static final Key STATE_DISCONNECT_QUERY = new Key(STATE_DISCONNECT_QUERY_VAL, "DisconnectQuery");
   /**
    * Event values start at 101 and 201, clear of the state values 1 to 5, so no event equals a
    * state under equals or compareTo.
    */
   static final Key EVENT_CONNECT_ACK_SUCCESS = new Key(101, "Connect Ack Success");
   static final Key EVENT_CONNECT_ACK_FAILED = new Key(102, "Connect Ack Failed");
   static final Key EVENT_CONNECTION_STATUS = new Key(103, "ConnectionStatus");
   static final Key EVENT_CONNECTION_SUCCEEDED = new Key(104, "ConnectionSucceeded");
   static final Key EVENT_CONNECTION_FAILED = new Key(105, "ConnectionFailed");
   static final Key EVENT_REMOTE_DISCONNECT = new Key(106, "RemoteDisconnect");
   static final Key EVENT_DISCONNECT_ACK = new Key(107, "DisconnectAck");
   static final Key EVENT_PERMISSION_LOST = new Key(108, "PermissionLost");
   static final Key EVENT_ACCEPT_CONNECTION = new Key(109, "AcceptConnection");
   static final Key EVENT_REJECT_CONNECTION = new Key(110, "RejectConnection");
   static final Key EVENT_UI_SETUP = new Key(201, "UISetup");
   static final Key EVENT_UI_CONNECT = new Key(202, "UIConnect");
   static final Key EVENT_UI_DISCONNECT = new Key(203, "UIDisconnect");
   static final Key EVENT_PROPERTY_CHANGED = new Key(204, "PropertyChanged");
   static final Key EVENT_UI_CANCEL = new Key(205, "UICancel");
   static final Key EVENT_UI_OK = new Key(206, "UIOk");
   static final Key EVENT_UI_REANNOUNCE = new Key(207, "UIReannounce");
   static final Key EVENT_UI_RETRY = new Key(208, "UI_Retry");
   static final Key EVENT_UI_RECONNECT = new Key(209, "UI_Reconnect");
   static final Key EVENT_UI_CANCEL_QUERY = new Key(210, "UI_CancelQuery");

   /**
    * The order follows the state values 1 to 5.
    */
   private static final Object[] STATE_LIST = new Object[] { STATE_IDLE, STATE_CONNECTION_PROGRESS,
         STATE_CONNECTION_CONFIRM, STATE_CONNECT_FAILED, STATE_DISCONNECT_QUERY };

   /**
    * In each row the first element is a state and the rest are the events listed for it. For
    * example, STATE_CONNECT_FAILED lists six events.
    */
   private static final Object[][] EVENT_DEFINITIONS = new Object[][] {

   { STATE_IDLE,

   EVENT_UI_SETUP,
   EVENT_UI_CONNECT,
   EVENT_UI_DISCONNECT,
   EVENT_PROPERTY_CHANGED,
   EVENT_CONNECT_ACK_SUCCESS,
   EVENT_CONNECTION_STATUS,
   EVENT_REMOTE_DISCONNECT,
   EVENT_CONNECTION_FAILED },

   { STATE_CONNECTION_PROGRESS,

   EVENT_CONNECTION_STATUS,
   EVENT_CONNECTION_SUCCEEDED,
   EVENT_CONNECTION_FAILED,
   EVENT_UI_CANCEL,
   EVENT_REMOTE_DISCONNECT,
   EVENT_PERMISSION_LOST,
   EVENT_UI_DISCONNECT },

   { STATE_CONNECTION_CONFIRM,

   EVENT_UI_OK,
   EVENT_UI_DISCONNECT,
   EVENT_UI_REANNOUNCE,
   EVENT_REMOTE_DISCONNECT,
   EVENT_DISCONNECT_ACK,
   EVENT_PERMISSION_LOST,
   EVENT_ACCEPT_CONNECTION,
   EVENT_REJECT_CONNECTION },

   { STATE_CONNECT_FAILED,

   EVENT_UI_RETRY,
   EVENT_UI_CANCEL,
   EVENT_CONNECT_ACK_SUCCESS,
   EVENT_DISCONNECT_ACK,
   EVENT_CONNECTION_STATUS,
   EVENT_PERMISSION_LOST },

   { STATE_DISCONNECT_QUERY,

   EVENT_UI_OK,
   EVENT_UI_RECONNECT,
   EVENT_CONNECT_ACK_SUCCESS,
   EVENT_DISCONNECT_ACK,
   EVENT_CONNECTION_STATUS,
   EVENT_UI_CANCEL_QUERY,
   EVENT_PERMISSION_LOST } };

   /**
    * Each row is {current state, event, next state}. For example, in ConnectionProgress,
    * ConnectionSucceeded leads to ConnectionConfirm, while UICancel, UIDisconnect or
    * PermissionLost return to Idle.
    */
   private static final Object[][] STATE_TRANSITION = new Object[][] {
   /*
    * State Condition Next. State
    */
   { STATE_IDLE, EVENT_CONNECT_ACK_SUCCESS, STATE_CONNECTION_PROGRESS },
   { STATE_IDLE, EVENT_CONNECTION_STATUS, STATE_CONNECTION_PROGRESS },
   { STATE_IDLE, EVENT_REMOTE_DISCONNECT, STATE_DISCONNECT_QUERY },
   { STATE_IDLE, EVENT_CONNECTION_FAILED, STATE_CONNECT_FAILED },

   { STATE_CONNECTION_PROGRESS, EVENT_CONNECTION_SUCCEEDED, STATE_CONNECTION_CONFIRM },
   { STATE_CONNECTION_PROGRESS, EVENT_CONNECTION_FAILED, STATE_CONNECT_FAILED },
   { STATE_CONNECTION_PROGRESS, EVENT_REMOTE_DISCONNECT, STATE_DISCONNECT_QUERY },
   { STATE_CONNECTION_PROGRESS, EVENT_PERMISSION_LOST, STATE_IDLE },
   { STATE_CONNECTION_PROGRESS, EVENT_UI_DISCONNECT, STATE_IDLE },
   { STATE_CONNECTION_PROGRESS, EVENT_UI_CANCEL, STATE_IDLE },

   { STATE_CONNECTION_CONFIRM, EVENT_UI_OK, STATE_IDLE },
   { STATE_CONNECTION_CONFIRM, EVENT_DISCONNECT_ACK, STATE_IDLE },
   { STATE_CONNECTION_CONFIRM, EVENT_REMOTE_DISCONNECT, STATE_DISCONNECT_QUERY },
   { STATE_CONNECTION_CONFIRM, EVENT_UI_DISCONNECT, STATE_IDLE },
   { STATE_CONNECTION_CONFIRM, EVENT_PERMISSION_LOST, STATE_IDLE },
   { STATE_CONNECTION_CONFIRM, EVENT_ACCEPT_CONNECTION, STATE_IDLE },
   { STATE_CONNECTION_CONFIRM, EVENT_REJECT_CONNECTION, STATE_IDLE },

   { STATE_CONNECT_FAILED, EVENT_UI_CANCEL, STATE_IDLE },
   { STATE_CONNECT_FAILED, EVENT_CONNECT_ACK_SUCCESS, STATE_CONNECTION_PROGRESS },
   { STATE_CONNECT_FAILED, EVENT_CONNECTION_STATUS, STATE_CONNECTION_PROGRESS },
   { STATE_CONNECT_FAILED, EVENT_PERMISSION_LOST, STATE_IDLE },

   { STATE_DISCONNECT_QUERY, EVENT_CONNECT_ACK_SUCCESS, STATE_CONNECTION_PROGRESS },
   { STATE_DISCONNECT_QUERY, EVENT_CONNECTION_STATUS, STATE_CONNECTION_PROGRESS },
   { STATE_DISCONNECT_QUERY, EVENT_UI_CANCEL_QUERY, STATE_IDLE },
   { STATE_DISCONNECT_QUERY, EVENT_PERMISSION_LOST, STATE_IDLE } };

   /**
    * Package-private, so only code in this package can build the machine. STATE_IDLE is passed as
    * the starting state.
    */
   TelephonyStateMachine()
   {
      super(STATE_LIST, EVENT_DEFINITIONS, STATE_TRANSITION, STATE_IDLE);
   }
}
