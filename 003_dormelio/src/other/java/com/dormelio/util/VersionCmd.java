package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.util.StringTokenizer;

/**
 * Command to get version information.
 */
public class VersionCmd extends CommandAdapter
{
	private String version = null;

	// =========================================================================
	/**
	 * Version command implementation; responds with a newline-separated textual representation of the
	 * application's version and platform information.
	 *
	 * @param processor
	 *            Ignored.
	 * @param command
	 *            Ignored.
	 * @param arguments
	 *            Ignored.
	 */
	public void execute(CommandProcessor processor, String command, StringTokenizer arguments)
	{
		VersionManager vm = VersionManager.getInstance();

		// Replies with code 201: the version text, a blank line, platform info, then Java info.
		// None of the arguments are used.
		sendResponse(201, vm.toString() + "\n\n" + Platform.getInfo() + "\n" + Platform.getJavaInfo());
	}
}
