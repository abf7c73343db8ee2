package com.dormelio.browser.external;

/**
 * Concrete implementation of an external browser utility for launching
 * Sdtwebclient on UNIX systems.
 */
public class SdtWebClientUnixExternalBrowser
	extends AbstractUnixExternalBrowser
{
	/**
	 * Constructor which initializes the junk needed to get the UNIX
	 * browser running.
	 */
	public SdtWebClientUnixExternalBrowser()
	{
		super();
		setExecCommand("sdtwebclient");
	}

	/**
	 * @see com.dormelio.browser.external.AbstractUnixExternalBrowser#getExecStringArray(java.lang.String)
	 */
	public String[] getExecStringArray(final String url)
	{
		// No shell runs this, so the URL reaches sdtwebclient as a single argument, spaces and
		// all.
		return new String[] { execCommand, url };
	}
}
