package com.dormelio.util;

import com.dormelio.platform.Platform;
import com.dormelio.util.command.CommandProcessor;

/**
 * This class implements the VERSION command.  It responds with a '201'
 * response code followed by the version information of the application,
 * the platform and the Java runtime.
 */
public class VersionCmd extends CommandAdapter
{
	private String version = null;

	public void execute(CommandProcessor cp, String cmd,
				QuotedStringTokenizer args)
	{
		VersionManager vm = VersionManager.getInstance();
		// Response 201 carries the application version, a blank line, then platform and Java
		// runtime info.
		sendResponse(RESP_VERSION, vm.toString() + "\n\n" + Platform.getInfo() +
						"\n" + Platform.getJavaInfo());
	} // execute
}
