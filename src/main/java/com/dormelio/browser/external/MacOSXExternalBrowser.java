package com.dormelio.browser.external;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

/**
 * Implementation of the ExternalBrowser interface for MAC OSX
 * systems.  This class uses the "open" command to open the browser.
 */
public class MacOSXExternalBrowser
	implements ExternalBrowser
{
	/** @see com.dormelio.browser.external.ExternalBrowser#isAvailable() */
	public boolean isAvailable()
	{
		// Only the code that BrowserLauncher maps to this class counts as available.
		return (Platform.getOS() == Platform.OS_MAC_OS_X);
	}

	/**
	 * @see com.dormelio.browser.external.ExternalBrowser#launch(java.lang.String)
	 */
	public void launch(final String url)
		throws IOException
	{
		// open hands the URL to the system's default handler, which picks the browser.
		ProcessUtils.ignoreProcessOutput(
			Runtime.getRuntime().exec(new String[] { "open", url }));
	}
}
