/*
 * Defines the command bytes of the "www" channel and turns them, with their payloads, into
 * readable text. The constructor registers the channel with its priority. messageToString reads
 * each command's payload fields from the stream in the order they were written, and getResponder
 * hands out a new WebResponder bound to this protocol.
 */
package com.dormelio.groupware.web;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

public class WebProtocol extends JinxProtocolAdapter
{
   /**
    * Nominal web channel
    */
   public static final String CHANNEL = "www";

   /**
    * Default priority for web data
    */
   public static final byte PRIORITY = 2;

   // Client commands
   public static final byte PUSH_URL = 0x01;

   // Server commands
   public static final byte TOUR_MOVE = 0x02;
   public static final byte TOUR_CLOSE = 0x03;
   public static final byte TOUR_FRM_MOVE = 0x04;
   public static final byte TOUR_GUIDE = 0x05;

   /**
    * Create an instance of the WWW protocol
    */
   public WebProtocol()
   {
      // Registers the channel name and priority on the adapter. Both are static constants, so
      // every instance registers the same pair.
      defineChannel(CHANNEL, PRIORITY);
   }

   /**
    * Converts a WWW command code to a human-readable String value
    */
   public String commandToString(byte cmd)
   {
      switch (cmd)
      {
         case PUSH_URL:
            return "PushURL";
         case TOUR_MOVE:
            return "TourMove";
         case TOUR_CLOSE:
            return "TourClose";
         case TOUR_FRM_MOVE:
            return "TourFrameMove";
         case TOUR_GUIDE:
            return "TourGuide";
         default:
            // Unknown codes give bracketed text instead of an exception; for example, cmd 9 gives
            // "[ Invalid www protocol code - 9 ]".
            return "[ Invalid www protocol code - " + cmd + " ]";
      }
   }

   /**
    * Appends the decoded payload to the command name. Read errors are folded into the returned
    * text, not thrown. TOUR_CLOSE and unknown codes read nothing from the stream, so only the name
    * or the invalid-code text comes back.
    */
   public String messageToString(byte cmd, DataInputStream in)
   {
      String msg = commandToString(cmd);

      switch (cmd)
      {
         case PUSH_URL:
         case TOUR_MOVE:
            try
            {
               msg += " - " + in.readUTF();
            }
            catch (Exception ex)
            {
               msg += " - Exception while reading message - " + ex;
            }
            break;

         case TOUR_GUIDE:
            try
            {
               // TourGuide carries one 16-bit value; a payload of 7 gives "TourGuide - 7".
               msg += " - " + Short.toString(in.readShort());
            }
            catch (Exception ex)
            {
               msg += " - Exception while reading message - " + ex;
            }
            break;

         case TOUR_FRM_MOVE:
            try
            {
               // Reads two UTF strings in order and shows the first in brackets. If the second
               // read fails, the assignment never happens, so the first string is lost from the
               // output.
               msg += " - [" + in.readUTF() + "] " + in.readUTF();
            }
            catch (Exception ex)
            {
               msg += " - Exception while reading message - " + ex;
            }
            break;

         default:
            break;
      }

      return msg;
   }

   /**
    * Returns a default implementation of the protocol responder
    *   
    * @return DefaultProtocolResponder
    */
   public ProtocolResponder getResponder()
   {
      // Each call builds a new responder, so touring state is not shared between responders.
      return new WebResponder(this);
   }
}
