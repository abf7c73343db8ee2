package com.dormelio.browser.external;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

/**
 * Implementation of the ExternalBrowser interface for the Windows
 * platforms.  This class uses the "start" command of cmd.exe to open
 * the browser.
 */
public class WindowsExternalBrowser
	implements ExternalBrowser
{
	/** @see com.dormelio.browser.external.ExternalBrowser#isAvailable() */
	public boolean isAvailable()
	{
		switch(Platform.getOS())
		{
			// The same three codes that BrowserLauncher maps to this class.
			case 207:
			case 208:
			case 209:
				return true;
		}

		return false;
	}

	/**
	 * @see com.dormelio.browser.external.ExternalBrowser#launch(java.lang.String)
	 */
	public void launch(final String url)
		throws IOException
	{
		// Encode quotes so the url cannot break out of its quoted argument to cmd.exe.
		String safeUrl = (url == null) ? null : url.replace("\"", "%22");

		// The empty quoted argument fills start's window-title slot; without it start would take
		// the quoted URL as the title instead of opening it.
		ProcessUtils.ignoreProcessOutput(
			Runtime.getRuntime().exec(new String[] {
				"cmd.exe", "/c", "start", "\"\"",
				"\"" + safeUrl + "\""
			}));
	}
}
