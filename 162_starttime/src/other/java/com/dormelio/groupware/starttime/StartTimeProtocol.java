package com.dormelio.groupware.starttime;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * This class implements a protocol to configure the starting time for a session. This is used by a participant client to set the
 * clock on the client to keep track of session time elapsed.
 * 
*/
public class StartTimeProtocol extends JinxProtocolAdapter {
   /* Commands */

   /**
    * Start time set
    */
   public static final byte SET_START_TIME = (byte)1;
   
   public static final String CHANNEL = "startTime";
   public static final byte PRIORITY = (byte)3;

   public StartTimeProtocol() {
      defineChannel(CHANNEL, PRIORITY);
   }

   public String commandToString(byte cmd) {
      switch (cmd) {
         case SET_START_TIME:
            return "SetStartTime";
         default:

            // Unknown codes still render, with the raw byte so they can be identified.
            return "[ unknown start time command - " + cmd + " ]";
      }
   }

   public String messageToString(byte cmd, DataInputStream din) {
      String msg = commandToString(cmd);

      // SET_START_TIME carries one long, the start time offset in milliseconds; other commands are
      // shown by name only.
      if (cmd == SET_START_TIME) {
         try {
            long delta = din.readLong();

            msg += " - " + delta + "mSec";
         }
         catch (Exception ex) {
            // A short or corrupt payload is reported inside the returned text instead of being
            // thrown, so logging a message never fails.
            msg += " - [ Exception while paring message - " + ex + " ]";
         }
      }
      return msg;
   }
}
