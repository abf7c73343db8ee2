package com.dormelio.util;

import com.dormelio.util.command.CommandProcessor;

/**
 * Hangup Command
 *
 * <p>Disconnects the console session through
 * {@link RemoteCommandProcessor#hangup()}.</p>
 */
public class HangupCmd extends CommandAdapter
{
	/** current remote command processor */
	RemoteCommandProcessor rcp = null;

	/** Create the command for the given remote command processor. */
	public HangupCmd(RemoteCommandProcessor cp)
	{
		setDescription("Hang up the remote management console connection.");
		setUsage("usage: @");
		rcp = cp;
	}

	/**
	 * Execute the command.
	 *
	 * @param cp command processor that received the command
	 * @param cmd command name as registered
	 * @param args arguments to the command
	 */
	public void execute(CommandProcessor cp, String cmd,
		QuotedStringTokenizer args)
	{
		// Hangup takes no arguments. Any argument gets a 401 reply with the usage text, and the
		// connection stays open.
		if (args.hasMoreTokens())
		{
			sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
			return;
		}

		rcp.hangup();
	}
}
