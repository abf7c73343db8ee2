package com.dormelio.groupware.hand;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.ShortList;

import java.io.DataInputStream;

/**
 * HandProtocol defines the transport level aspects of the raise hand
 * protocol. Client information includes a hand key indicating the order of the
 * client on the hand list.
 */
public class HandProtocol
   extends JinxProtocolAdapter
{
   /** Raise your hand for the chair's attention */
   public static final byte RAISE_HAND = 1;

   /** Lower your hand from the chair's eyes */
   public static final byte LOWER_HAND = 2;

   /** Chair message to lower all hands */
   public static final byte LOWER_ALL_HANDS = 3;

   /** Chair message to lower hands of a group */
   public static final byte LOWER_GROUP_HANDS = 4;

   /** User is not emoting */
   public static final char EMOTION_NONE = ' ';

   /** User is emoting laughter */
   public static final char EMOTION_LAUGH = 'l';

   /** User is emoting clapping */
   public static final char EMOTION_CLAP = 'c';

   /** User is emoting confusion */
   public static final char EMOTION_CONFUSED = '?';

   /** User is emoting anger */
   public static final char EMOTION_ANGRY = 'a';

   /** {@link ClientInfo} property for a client's position on the hand list */
   public static final String PROPERTY  = "hand.index";

   /** {@link ClientInfo} property for the total raised hands in a client's
       group */
   public static final String COUNT_PROPERTY = "hand.count";

   /** {@link ClientInfo} property naming the client's current emotion */
   public static final String EMOTION_PROPERTY = "hand.emotion";

   /** {@link ClientInfo} property for notification when clients join */
   public static final String NOTIFY_ON_JOIN_PROPERTY = "hand.notifyOnJoin";

   /** Name of the raise hand chat channel */
   public static final String CHANNEL = "hand";

   /** Chat channel priority */
   public static final byte PRIORITY = 1;

   /** Indicator of no hand position */
   public static final short NONE = 0;

   /** Okay, this is a bit tacky. Possible commands that can be
    * sent over the chat channel. indexes are set here for debugging
    * messages.
    */
   private static final String COMMANDS[] =
      { "RaiseHand", "LowerHand", "LowerAllHands", "LowerGroupHands" };

   /**
    * Creates a new Hand protocol.
    */
   public HandProtocol()
   {
      defineChannel(CHANNEL, PRIORITY);
      // A client with no hand property reads as NONE, so it counts as having no raised hand.
      defineProperty(PROPERTY, (byte) 0, ShortList.get(NONE));
      defineProperty(COUNT_PROPERTY, (byte) 1, ShortList.get(NONE));
      defineProperty(EMOTION_PROPERTY, (byte) 0,
                     new Character(EMOTION_NONE));
      defineProperty(NOTIFY_ON_JOIN_PROPERTY, (byte) 1, Boolean.FALSE);
   }

   /**
    * Maps commands to their corresponding string names for display and debug.
    */
   public String commandToString(byte cmd)
   {
      try
      {
         // Commands are numbered from 1, so RAISE_HAND (1) maps to index 0. Any value outside 1..4
         // throws and falls through to the invalid-command text.
         return COMMANDS[cmd - 1];
      }
      catch (Exception ex)
      {
         return "[ invalid hand protocol command - " + cmd + " ]";
      }
   }

   /**
    * Returns a descriptive string for a chat message.
    */
   public String messageToString(byte cmd, DataInputStream input)
   {
      String desc = commandToString(cmd);

      // Only LOWER_HAND and LOWER_GROUP_HANDS carry a short argument. HandInfoColumn writes the
      // client's address for LOWER_HAND and the group ID for LOWER_GROUP_HANDS. The other commands
      // have no payload to read.
      switch (cmd)
      {
         case LOWER_HAND:
         case LOWER_GROUP_HANDS:
            try
            {
               short arg = input.readShort();

               desc += " - " + arg;
            }
            catch (Exception ex)
            {
               // A short or unreadable payload still yields a description instead of an exception,
               // e.g. "LowerHand - **** encoding error ****".
               desc += (" - **** encoding error ****");
            }
            break;
      }

      return desc;
   }

   /**
    * Convenience function to determine whether the indicated client has a raised
    * hand.
    *
    * @param ci a client to test for a hand raised
    *
    * @return true if the client has a raised hand;
    *         false if the client has no raised hand
    */
   public static boolean isHandRaised(ClientInfo ci)
   {
      // Any nonzero position counts as raised. A missing property falls back to NONE.
      short hand = ci.getProperty(HandProtocol.PROPERTY, NONE);
      return (hand != NONE);
   }
}
