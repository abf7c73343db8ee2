package com.dormelio.util;

import com.dormelio.util.command.CommandProcessor;

/**
 * View and modify tuning parameters.
 */
public class TuningCmd extends CommandAdapter implements CmdResponses
{
   
   public TuningCmd()
   {
      setUsage("usage: @ <param name> {<new param value>}");
      setDescription("View or set tuning parameters for the server.");
   }
   
   /**
    * View or modify a tuning parameter.
    * If new value is absent, display the current value of the parameter.
    * @param cp                    the processor executing this command.
    * @param cmd                   the name this command was invoked as.
    * @param args                  the parameter name and optional new value.
    */
   public void execute(
      CommandProcessor cp, String cmd, QuotedStringTokenizer args
   ) {
      if (!args.hasMoreTokens())
      {
         sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
         return;
      }

      String     name = args.nextToken();
      TuningParam tp;
      try
      {
         tp = TuningParam.get(name);
      }
      catch (UnknownTuningParamException utpx)
      {
         sendResponse(RESP_ERROR, "Unknown tuning parameter '" + name + "'");
         return;
      }
      if (args.hasMoreTokens())
      {
         try
         {
            tp.setValue(args.nextToken());
            sendResponse(RESP_OK, name + "=" + tp.getValue());
         }
         catch (IllegalArgumentException iax)
         {
            sendResponse(RESP_ERROR, iax.getMessage());
         }
         catch (Throwable t)
         {
            sendResponse(
               400,
               "Error setting tuning parameter '" + name + "':\n" + t
            );
         }
      }
      else 
         sendResponse(RESP_OK, name + "=" + tp.getValue());
   }

}
