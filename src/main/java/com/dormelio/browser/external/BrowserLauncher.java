package com.dormelio.browser.external;

import com.dormelio.platform.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that manages launching of the external browser.
 */
public class BrowserLauncher
{
	/**
	 * Declared before the static block so it is already set when locateBrowser runs; moved below,
	 * it would still be 0 and no browser would be chosen.
	 */
	private static int os = Platform.getOS();

	/** Cached reference to the external browser launcher. */
	private static ExternalBrowser browser = null;

	/** Static initializer that locates the best browser implementation. */
	static
	{
		browser = locateBrowser();
	}

	private BrowserLauncher()
	{
	}

	/**
	 * Method that locates the ExternalBrowser implementation to use for
	 * the current environment.
	 */
	private static ExternalBrowser locateBrowser()
	{
		if(browser != null)
			return browser;

		switch(os)
		{
			// Mac OS X
			case 202:
				browser = new MacOSXExternalBrowser();
			break;

			// Windows variants
			case 207:
			case 208:
			case 209:
				browser = new WindowsExternalBrowser();
			break;

			// Unix variants
			case 210:
			case 211:
			case 250:
			case 300:
			{
				// List order is priority: the first entry whose command is found wins, and later
				// entries are never checked.
				List possibleBrowsers = new ArrayList();
				possibleBrowsers.add(new SdtWebClientUnixExternalBrowser());
				possibleBrowsers.add(new FirefoxUnixExternalBrowser());
				possibleBrowsers.add(new OperaUnixExternalBrowser());
				possibleBrowsers.add(new KonquerorUnixExternalBrowser());
				possibleBrowsers.add(new NetscapeUnixExternalBrowser());

				ExternalBrowser b = null;
				while((browser == null) && (possibleBrowsers.size() > 0))
				{
					b = (ExternalBrowser)possibleBrowsers.remove(0);

					// Determine whether the browser is available.
					if(b.isAvailable())
						browser = b;
				}
			}
			break;

			// An unrecognised OS leaves browser null, so every openURL call throws.
			default:
				browser = null;
			break;
		}

		return browser;
	}

	/**
	 * Method that opens the external browser with the specified url.
	 *
	 * @param url
	 */
	public static void openURL(final String url)
		throws IOException
	{
		if(browser == null)
			throw new IOException("Unable to locate browser");

		browser.launch(url);
	}
}
