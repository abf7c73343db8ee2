package com.dormelio.util;

import java.io.File;
import java.util.StringTokenizer;

/**
 *	Enables and disables debugging output.
 */
public class TraceCmd extends CommandAdapter
{
	/**
	 *	Creates a new TraceCmd, with no options.
	 */
	public TraceCmd()
	{
		setDescription("Select debugging output and redirection.");
		setUsage("usage: @ on|off <traceFlagName>\n"
			+ "           @ log console|<log file name");
	}

	/**
	 *	Executes trace command actions.
	 *
	 *	@param		cp		supplied if attached to a server that can respond to a command
	 *	@param		cmd		the command that has been invoked to trigger the call to execute.
	 *	@param		args	the non-command components of the command line.
	 */
	public void execute(CommandProcessor cp, String cmd, StringTokenizer args)
	{
		String state = null;
		String flag  = null;
		if (args.hasMoreTokens())
		{
			state = args.nextToken();
		}
		if (args.hasMoreTokens())
		{
			flag = args.nextToken();
		}

		if (state == null || flag == null || args.hasMoreTokens())
		{
			sendResponse(401, getUsage(cmd));
			return;
		}

		if (state.equalsIgnoreCase("on"))
		{
			DebugFlag f = Debug.getDebugFlag(flag);
			f.setEnabled(true);
		}
		else if (state.equalsIgnoreCase("off"))
		{
			DebugFlag f = Debug.getDebugFlag(flag);
			f.setEnabled(false);
		}
		else if (state.equalsIgnoreCase("log"))
		{
			if (flag.equalsIgnoreCase("console"))
			{
				Debug.setLogStream(System.err);
			}
			else
			{
				try
				{
					File f = new File(flag);
					Debug.setLogFile(f);
				}
				catch (Exception ex)
				{
					sendResponse(400, "Unable to set log file " + flag + " - " + ex);
					return;
				}
			}
		}
		else
		{
			sendResponse(401, getUsage(cmd));
			return;
		}

		sendResponse(200, "OK");
	}
}
