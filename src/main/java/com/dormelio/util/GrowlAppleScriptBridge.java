package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements a bridge to the Growl notification system using the Growl
 * AppleScript bridge. This class will send messages to the Growl Helper App
 * to trigger growl notifications.
 *
 * This class checks the version of the os and reports Growl as not installed
 * unless the version of the os is >= 10.3.
 *
 * Commands are run out-of-process through the osascript command, with a
 * timeout after which the process is terminated.
 */
public abstract class GrowlAppleScriptBridge
{
	/** the os version needed to be able to run this */
	private static final boolean VERSION_OK = Platform.checkOSVersion(Platform.OS_MAC_OS_X, "10.3+");

	/** internationalization support */
	private static final I18n i18n = new I18n(GrowlAppleScriptBridge.class);

	/** Growl os-level app name */
	private static final String GROWL_HELPER_APP_NAME = "GrowlHelperApp";
	/** growl preferences pane */
	private static final String GROWL_PREF_PANE_NAME = "Growl.prefPane";
	/** command to run to determine if Growl is running */
	private static final String[] IS_RUNNING_CMD = { "osascript", "-e",
			"tell app \"" + "System Events" + "\" to return count of (every process " +
			"whose name is \"" + GROWL_HELPER_APP_NAME + "\")" };

	private static String applicationName = "";
	private static URL applicationIcon = null;
	private static ArrayList allowedNotifications = new ArrayList();
	private static ArrayList defaultNotifications = new ArrayList();

	/** cache so we don't repeatedly write the same image to disk */
	private static HashMap iconCache = new HashMap();

	/**
	 * Check to see if growl is installed on the local system. Determines if
	 * Growl is installed by looking for it in the expected locations.
	 *
	 * @return true if Growl appears to be installed
	 */
	public static boolean isGrowlInstalled()
	{
		// VERSION_OK is computed once at class load, so on an older OS every later call reports
		// Growl as absent without touching the disk.
		if (!VERSION_OK)
			return false;

		//See if Growl preference pane is in ~/Library/PreferencePanes folder
		String home = System.getProperty("user.home");
		// The per-user folder is checked first, then the machine-wide folder, then the system
		// folder. The first match returns true.
		File dir = new File(home, "Library/PreferencePanes");

		if ((new File(dir, GROWL_PREF_PANE_NAME)).exists())
			return true;

		//See if Growl preference pane is in /Library/PreferencePanes folder
		dir = new File("/Library/PreferencePanes");
		if ((new File(dir, GROWL_PREF_PANE_NAME)).exists())
			return true;

		//See if Growl preference pane is in /System/Library/PreferencePanes folder
		dir = new File("/System/Library/PreferencePanes");
		if ((new File(dir, GROWL_PREF_PANE_NAME)).exists())
			return true;

		return false;
	}

	/**
	 * Check to see if growl is running on the local system.
	 *
	 * @return true if Growl appears to be running
	 */
	public static boolean isGrowlRunning()
	{
		int count = -1;
		try
		{
			StringBuffer out = new StringBuffer();
			// The AppleScript prints how many processes carry the helper's name. A non-zero exit
			// status means no count was produced, so Growl is treated as not running. The call is
			// given 12 seconds.
			int status = exec(IS_RUNNING_CMD, out, 12000L);
			if (status != 0)
				return false;

			// Output that is not a plain integer throws NumberFormatException. It is caught below,
			// so the method still returns false.
			count = Integer.parseInt(out.toString().trim());

			return count > 0;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}


	/**
	 * Get the name of the application.
	 *
	 * @return application name
	 */
	public static String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * Set the name of the application.
	 *
	 * @param name application name
	 */
	public static void setApplicationName(String name)
	{
		applicationName = name;
	}

	/**
	 * Get the icon used to represent the application.
	 *
	 * @return application icon
	 */
	public static URL getApplicationIcon()
	{
		return applicationIcon;
	}

	/**
	 * Set the icon used to represent the application.
	 *
	 * @param icon application icon
	 */
	public static void setApplicationIcon(URL icon)
	{
		applicationIcon = icon;
	}

	/**
	 * Get the names of notifications that the application allows to be
	 * triggered. This will return defensive copy.
	 *
	 * @return array of allowed notifications
	 */
	public static String[] getAllowedNotifications()
	{
		return (String[])allowedNotifications.toArray(new String[0]);
	}

	/**
	 * Set the names of notifications that the application allows to be
	 * triggered. This will replace any existing allowed notifications.
	 *
	 * @param notifications array of allowed notification names
	 */
	public static void setAllowedNotifications(String[] notifications)
	{
		allowedNotifications.clear();
		// Defaults are not re-checked against the new list. Call setDefaultNotifications after
		// this, because it validates against whatever is allowed at that moment.
		for(int i = 0; i < notifications.length; i++)
			allowedNotifications.add(notifications[i]);
	}

	/**
	 * Get the notifications that Growl should enable by default. This will be
	 * a subset of the allowed notifications. This will return a defensive copy.
	 *
	 * @return array of default notifications
	 */
	public static String[] getDefaultNotifications()
	{
		return (String[])defaultNotifications.toArray(new String[0]);
	}

	/**
	 * Set the notifications that Growl should enable by default. This will be
	 * a subset of the allowed notifications. This will replace any existing
	 * default notifications.
	 *
	 * @param notifications array of notification names
	 */
	public static void setDefaultNotifications(String[] notifications)
	{
		//Ensure that all of the notifications in the list are allowed first.
		for(int i = 0; i < notifications.length; i++)
		{
			// Every name is validated before the list is cleared. A rejected call therefore leaves
			// the previous defaults unchanged.
			if (!allowedNotifications.contains(notifications[i]))
				throw new IllegalArgumentException("Notification not in allowed " +
						"notifications: " + notifications[i]);
		}

		defaultNotifications.clear();
		for(int i = 0; i < notifications.length; i++)
			defaultNotifications.add(notifications[i]);
	}

	/**
	 * Convert a list of strings into an AppleScript list literal, skipping
	 * null entries.
	 */
	private static String convertToAppleScript(List l)
	{
		// Null entries are skipped and commas are placed only between kept items. For example,
		// ["A", null, "B\"C"] gives {"A","B\"C"} and an empty list gives {}.
		StringBuffer result = new StringBuffer();
		for(Iterator itr = l.iterator(); itr.hasNext(); )
		{
			String cur = (String)itr.next();
			if (cur == null)
				continue;

			if (result.length() > 0)
				result.append(",");
			result.append('"' + quoteAppleScript(cur) + '"');
		}

		return "{" + result.toString() + "}";
	}

	/**
	 * Escape a value for use inside an AppleScript string literal.
	 */
	private static String quoteAppleScript(String s)
	{
		if (s == null)
			return null;
		// Backslashes must be doubled before quotes are escaped. Otherwise the backslash added for
		// each quote would itself be doubled. For example, a"b\ becomes a\"b\\.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Register this application to work with Growl.
	 */
	public static void register()
	{
		String allowedList = convertToAppleScript(allowedNotifications);
		String defaultList = convertToAppleScript(defaultNotifications);
		// A null path, from no icon or a failed save, selects the message template without an icon
		// clause.
		String iconPath = saveIconToFile(applicationIcon);

		String regMsg;
		if (iconPath == null)
			regMsg = i18n.getString(StringsProperties.GROWLAPPLESCRIPTBRIDGE_REGISTERMSG,
					GROWL_HELPER_APP_NAME, quoteAppleScript(applicationName), allowedList, defaultList);
		else
			regMsg = i18n.getString(StringsProperties.GROWLAPPLESCRIPTBRIDGE_REGISTERICONMSG,
					GROWL_HELPER_APP_NAME, quoteAppleScript(applicationName), allowedList, defaultList,
					quoteAppleScript(iconPath));

		String[] registerCmd = { "osascript", "-e", regMsg };
		try
		{
			// Output is not needed here. Failures and timeouts are only logged, so registration
			// never throws to the caller.
			exec(registerCmd, null, 12000L);
		}
		catch (Throwable t)
		{
			Debug.message(GrowlAppleScriptBridge.class, "register", Debug.getStackTrace(t));
		}
	}

	/**
	 * This method is used to trigger notifications within Growl.
	 *
	 * @param notification name of notification in allowed set
	 * @param icon optional URL icon
	 * @param title notification title
	 * @param message notification message
	 * @param extraInfo any additional info - currently ignored
	 * @param sticky should this notification be sticky.
	 */
	public static void notify(String notification, URL icon, String title,
		String message, Map extraInfo, boolean sticky)
	{
		// This check runs before any process work and is not caught. An unknown name reaches the
		// caller as IllegalArgumentException.
		if (!allowedNotifications.contains(notification))
			throw new IllegalArgumentException("Undefined notification: " + notification);

		// A null icon falls back to the application icon. The notification therefore carries an
		// icon whenever one was set for the application.
		URL notifyIcon = (icon == null ? applicationIcon : icon);
		String iconPath = saveIconToFile(notifyIcon);

		String notifyMsg;
		if (iconPath == null)
			notifyMsg = i18n.getString(StringsProperties.GROWLAPPLESCRIPTBRIDGE_NOTIFYMSG,
					GROWL_HELPER_APP_NAME, quoteAppleScript(notification), quoteAppleScript(title),
					quoteAppleScript(message), quoteAppleScript(applicationName),
					(sticky ? "yes" : "no"));
		else
			notifyMsg = i18n.getString(StringsProperties.GROWLAPPLESCRIPTBRIDGE_NOTIFYICONMSG,
					GROWL_HELPER_APP_NAME, quoteAppleScript(notification), quoteAppleScript(title),
					quoteAppleScript(message), quoteAppleScript(applicationName),
					(sticky ? "yes" : "no"), quoteAppleScript(iconPath));

		String[] notifyCmd = { "osascript", "-e", notifyMsg };
		try
		{
			// As in register, errors are only logged and the exit status is ignored.
			exec(notifyCmd, null, 12000L);
		}
		catch (Throwable t)
		{
			Debug.message(GrowlAppleScriptBridge.class, "notify", Debug.getStackTrace(t));
		}
	}

	/**
	 * Simplified notify for using local application icon and non-sticky.
	 *
	 * @param notification name of notification in allowed set
	 * @param title notification title
	 * @param message notification message
	 */
	public static void notify(String notification, String title, String message)
	{
		notify(notification, (URL)null, title, message, null, false);
	}

	/**
	 * Simplified notify for using local application icon.
	 *
	 * @param notification name of notification in allowed set
	 * @param title notification title
	 * @param message notification message
	 * @param sticky should this notification be sticky.
	 */
	public static void notify(String notification, String title, String message, boolean sticky)
	{
		notify(notification, (URL)null, title, message, null, sticky);
	}

	/**
	 * Simplified notify for using non-sticky.
	 *
	 * @param notification name of notification in allowed set
	 * @param imageURL optional URL icon
	 * @param title notification title
	 * @param message notification message
	 * @param extraInfo any additional info - currently ignored
	 */
	public static void notify(String notification, URL imageURL, String title,
		String message, Map extraInfo)
	{
		notify(notification, imageURL, title, message, extraInfo, false);
	}

	/**
	 * Helper method to execute a command with the passed args and optional timeout.
	 *
	 * @param cmd command array to be executed
	 * @param output StringBuffer to capture standard process output
	 * @param timeout msecs timeout after which process will be terminated
	 * @throws IOException if unable to execute or process error occurs
	 * @return exit status of completed process
	 */
	private static int exec(String[] cmd, StringBuffer output, long timeout)
		throws IOException
	{
		StringBuffer err = null;

		// In debug mode, stdout and stderr are both collected into the same buffer so the whole
		// result can be logged. A null output argument is replaced by a fresh buffer for that
		// purpose.
		if (UtilDebug.GROWL.show())
		{
			Debug.message(GrowlAppleScriptBridge.class, "exec", "Executing command:");
			for (int ix = 0; ix < cmd.length; ix++)
				Debug.message("  " + ix + ":\t'" + cmd[ix] + "'");

			//When in debug mode, ensure that output is captured so we can log it.
			if (output == null)
				output = new StringBuffer();
			err = output;
		}

		// The timeout is in milliseconds. The process is terminated once the timeout passes.
		int status = ProcessUtils.exec(cmd, output, err, timeout, true);

		if (UtilDebug.GROWL.show())
		{
			Debug.message(GrowlAppleScriptBridge.class, "exec", "Exit status: " + status);
			Debug.message(GrowlAppleScriptBridge.class, "exec", "output: " + output);
			Debug.message(GrowlAppleScriptBridge.class, "exec", "stderr: " + err);
		}

		return status;
	}

	/**
	 * Helper method save an icon to a file. This method takes a URL and saves
	 * it as a temporary file with the same extension. The file is added to the
	 * cache so if the same URL is passed later, the same file is returned. The
	 * file is set to delete on exit.
	 *
	 * @param url URL of icon to save
	 * @return pathname of file containing the icon
	 */
	private static String saveIconToFile(URL url)
	{
		String result = null;

		try
		{
			if (url != null)
			{
				String key = url.toString();
				// The lookup and the save share one lock, so concurrent callers with the same URL
				// write the file only once. The lock is held through the sips call, which can take
				// up to 5 seconds.
				synchronized(iconCache)
				{
					result = (String)iconCache.get(key);
					if (result == null)
					{
						// If the save throws, nothing is cached and null is returned. The next
						// call with this URL tries the save again.
						result = saveIcon(url);
						iconCache.put(key, result);
					}
				}
			}
		}
		catch (Throwable t)
		{
			Debug.message(GrowlAppleScriptBridge.class, "notify", Debug.getStackTrace(t));
		}

		return result;
	}

	/**
	 * Helper method to actually do the work of saving an icon to disk as a
	 * temporary file.
	 *
	 * @param url URL of icon
	 * @return pathname of temporary file
	 * @throws IOException if unable to read or write icon
	 */
	private static String saveIcon(URL url) throws IOException
	{
		String suffix = StringUtils.afterLast(url.getFile(), ".");
		// The temp file keeps the URL's extension, for example .png. The extension is taken from
		// the text after the last dot.
		File f = File.createTempFile("Dormelio", "." + suffix, Platform.getTempDir());
		// Deletion is registered before anything is written. The file is therefore removed at exit
		// even if the copy below fails part way.
		f.deleteOnExit();

		FileOutputStream fos = null;
		InputStream is = null;

		try
		{
			byte[] buf = new byte[4096];

			fos = new FileOutputStream(f);
			is = url.openStream();
			int n;

			// Copy until read returns -1. A 0-byte read just loops.
			while ((n = is.read(buf)) >= 0)
				fos.write(buf, 0, n);
		}
		finally
		{
			if (is != null)
				try {is.close();} catch (Throwable t) {}

			if (fos != null)
			{
				try {fos.flush();} catch (Throwable t) {}
				try {fos.close();} catch (Throwable t) {}
			}
		}

		//Use the 'sips' command to add the image as the file's icon resource.
		if (f.exists())
		{
			String[] iconCmd = { "sips", "-i", f.toString() };
			// The exit status of sips is ignored. The path is returned whether or not the icon
			// resource was added.
			exec(iconCmd, null, 5000L);
		}

		if (UtilDebug.GROWL.show())
			Debug.message(GrowlAppleScriptBridge.class, "saveIcon",
					"Saved " + url.getFile() + " to " + f);

		return f.toString();
	}

	/**
	 * Test registration with Growl.
	 */
	private static void testRegister(String notification)
	{
		String[] notifications = { notification };
		Resource iconRsrc = i18n.getResource("GrowlAppleScriptBridge.testIcon");

		setApplicationName(i18n.getString(StringsProperties.GROWLAPPLESCRIPTBRIDGE_TESTNAME));
		setApplicationIcon(iconRsrc.find());
		// Allowed names must be set before defaults, because setDefaultNotifications rejects any
		// name not already allowed.
		setAllowedNotifications(notifications);
		setDefaultNotifications(notifications);
		register();
	}

	/**
	 * Test sending notifications to Growl.
	 */
	private static void testNotify(String notification)
	{
		String msg = "This is a test notification message.";
		GrowlAppleScriptBridge.notify(notification, null, "Alpha",  msg, null, false);
		GrowlAppleScriptBridge.notify(notification, null, "Bravo",  msg, null, false);
		GrowlAppleScriptBridge.notify(notification, null, "Tango",  "This is a 'sticky' test message.", null, true);
		GrowlAppleScriptBridge.notify(notification, null, "Zulu",  msg, null, false);
	}

	/**
	 * Main test method.
	 *
	 * @param args command line args
	 */
	public static void main(String[] args)
	{
		Debug.message("Started...");
		UtilDebug.PROCESS_OUTPUT.setEnabled(true);
		// Both debug flags are turned on so the exec helper logs each command, its output and its
		// exit status.
		UtilDebug.GROWL.setEnabled(true);

		boolean installed = isGrowlInstalled();
		Debug.message("Growl installed:\t" + installed);

		if (installed)
		{
			boolean running = isGrowlRunning();
			Debug.message("Growl running:\t" + running);

			if (running)
			{
				String notification = "TestNotification";
				testRegister(notification);
				testNotify(notification);
			}
		}

		Debug.message("Done!");
	}
}
