package com.dormelio.browser.external;

import java.io.IOException;

/**
 * Interface which external browser implementations must match.  This
 * interface allows the use of different mechanisms for launching
 * external browsers, based on the target platform.
 */
public interface ExternalBrowser
{
	/**
	 * Method that will return a boolean specifying whether or not the
	 * particular external browser type is available on this specific
	 * platform.
	 *
	 * @return Returns true if the browser is available, false otherwise.
	 */
	public boolean isAvailable();

	/**
	 * Method that will open the external browser with the specified URL.
	 *
	 * @param url
	 */
	public void launch(final String url)
		throws IOException;
}
