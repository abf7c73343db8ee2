package com.dormelio.browser.external;

/**
 * Concrete implementation of an external browser utility for launching
 * Netscape on UNIX systems.
 */
public class NetscapeUnixExternalBrowser
	extends AbstractUnixExternalBrowser
{
	/**
	 * Constructor which initializes the junk needed to get the UNIX
	 * browser running.
	 */
	public NetscapeUnixExternalBrowser()
	{
		super();

		setExecCommand("netscape");
	}

	/**
	 * @see com.dormelio.browser.external.AbstractUnixExternalBrowser#getExecStringArray(java.lang.String)
	 */
	public String[] getExecStringArray(final String url)
	{
		// No shell runs this, so the URL reaches Netscape as one argument, spaces and all.
		return new String[] { execCommand, url };
	}
}
