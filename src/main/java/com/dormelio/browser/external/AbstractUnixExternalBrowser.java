package com.dormelio.browser.external;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

/**
 * Abstract base class for implementing external browsers on Unix
 * platforms.
 */
abstract class AbstractUnixExternalBrowser
	implements ExternalBrowser
{
	/** A command used to launch the external browser. */
	protected String execCommand;

	/**
	 * Setter method to allow the subclass to initialize the command used
	 * to launch the browser.
	 */
	protected void setExecCommand(final String execCommand)
	{
		// Subclasses call this from their constructors; the value is both the name looked up with
		// which and the program launch runs.
		this.execCommand = execCommand;
	}

	/**
	 * Getter method for the exec command used to launch the browser.
	 */
	protected String getExecCommand()
	{
		return execCommand;
	}

	/**
	 * @see com.dormelio.browser.external.ExternalBrowser#isAvailable()
	 */
	public boolean isAvailable()
	{
		try
		{
			// which exits with status 0 only when the command is found on the PATH.
			int returnValue =
				ProcessUtils.waitFor(
					Runtime.getRuntime().exec(
						new String[] { "which", execCommand }), 1000L, true);

			return (returnValue == 0);
		}
		catch(Throwable t)
		{
			// Any failure, such as a null command or a process that cannot start, is reported as
			// unavailable rather than thrown.
			Debug.message(this, "isAvailable()", "Throwable caught");
		}

		return false;
	}

	/**
	 * @see com.dormelio.browser.external.ExternalBrowser#launch(java.lang.String)
	 */
	public void launch(final String url)
		throws IOException
	{
		// Bail out if the command is not available.
		if(!isAvailable())
			throw new IOException(
				"The command " + execCommand + " is not available to launch this browser");

		// Launch the browser, discarding its output.
		ProcessUtils.ignoreProcessOutput(
			Runtime.getRuntime().exec(getExecStringArray(url)));
	}

	/**
	 * Utility method that will accept a URL and return a string array that
	 * can be used as the command line for the external browser.
	 */
	protected abstract String[] getExecStringArray(final String url);
}
