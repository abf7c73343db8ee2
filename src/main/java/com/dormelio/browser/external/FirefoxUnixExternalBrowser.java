package com.dormelio.browser.external;

/**
 * Concrete implementation of an external browser utility for launching
 * Firefox on UNIX systems.
 */
public class FirefoxUnixExternalBrowser
	extends AbstractUnixExternalBrowser
{
	/**
	 * Constructor which initializes the junk needed to get the UNIX
	 * browser running.
	 */
	public FirefoxUnixExternalBrowser()
	{
		super();
		setExecCommand("firefox");
	}

	/**
	 * @see com.dormelio.browser.external.AbstractUnixExternalBrowser#getExecStringArray(java.lang.String)
	 */
	public String[] getExecStringArray(final String url)
	{
		// No shell runs this, so the URL reaches Firefox as one argument, spaces and all.
		return new String[] { execCommand, url };
	}
}
