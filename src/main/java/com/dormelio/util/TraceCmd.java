package com.dormelio.util;

import com.dormelio.util.command.CommandProcessor;

import java.io.File;

/**
 * Enable and disable debugging flags.
 */
public class TraceCmd extends CommandAdapter
{
   
   public TraceCmd()
   {
      setDescription("Select debugging output and redirection.");
      setUsage(
         "usage: @ on|off <traceFlagName>\n" +
         "           @ log console|<log file name"
      );
   }

   /**
    * Execute the command. Turns the named debug flag on or off, or
    * redirects the debug log to the console or a file.
    * @param cp                    the processor executing the command.
    * @param cmd                   the name this command was invoked with.
    * @param args                  the arguments to the command.
    */
   public void execute(
      CommandProcessor cp, String cmd, QuotedStringTokenizer args
   ) {
      String state = null;
      String flag = null;
   
      if (args.hasMoreTokens())
         state = args.nextToken();
      if (args.hasMoreTokens())
         flag = args.nextToken();
      if (state == null || flag == null || args.hasMoreTokens())
         sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
      else if (state.equalsIgnoreCase("on"))
      {
         DebugFlag f = Debug.getDebugFlag(flag);
         f.setEnabled(true);
         sendResponse(RESP_OK, "OK");
      }
      else if (state.equalsIgnoreCase("off"))
      {
         DebugFlag f = Debug.getDebugFlag(flag);
         f.setEnabled(false);
         sendResponse(RESP_OK, "OK");
      }
      else if (state.equalsIgnoreCase("log"))
      {
         if  (flag.equalsIgnoreCase("console"))
         {
            Debug.setLogStream(System.err);
            sendResponse(RESP_OK, "OK");
         }
         else
         {
            try
            {
               File f = new File(flag);
               Debug.setLogFile(f);
               sendResponse(RESP_OK, "OK");
            }
            catch (Exception ex)
            {
               sendResponse(RESP_ERROR, "Unable to set log file " + flag + " - " + ex);
            }
         }
      }
      else
      {
         sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
      }
   }

}
