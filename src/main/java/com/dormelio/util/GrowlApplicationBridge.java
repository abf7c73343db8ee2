package com.dormelio.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a bridge to the Growl notification system for Mac OS X.
 *
 * <P>This uses the Java-Obj-C bridge to call the Growl packages. The cocoa
 * Java packages may not be installed and therefore all of the methods on
 * this class will return without error if the cocoa classes cannot be found.
 * If an application uses this class, it can check to see if Growl is installed
 * by looking for the preference pane on the machine.
 *
 * <P>All Growl calls are made via reflection. Therefore, the class will
 * compile on any platform. If cocoa api's are not available (for example
 * with 64bit java), the class will not be available.
 *
 * @deprecated use AppleScript equivalent: {@link GrowlAppleScriptBridge}
 */
@Deprecated
public class GrowlApplicationBridge
{
	public static final String GROWL_APP_REGISTRATION = "GrowlApplicationRegistrationNotification";
	public static final String GROWL_APP_NAME = "ApplicationName";
	public static final String GROWL_APP_ICON = "ApplicationIcon";
	public static final String GROWL_NOTIFICATIONS_DEFAULT = "DefaultNotifications";
	public static final String GROWL_NOTIFICATIONS_ALL = "AllNotifications";
	public static final String GROWL_NOTIFICATION = "GrowlNotification";
	public static final String GROWL_NOTIFICATION_NAME = "NotificationName";
	public static final String GROWL_NOTIFICATION_TITLE = "NotificationTitle";
	public static final String GROWL_NOTIFICATION_DESCRIPTION = "NotificationDescription";
	public static final String GROWL_NOTIFICATION_ICON = "NotificationIcon";
	public static final String GROWL_NOTIFICATION_APP_ICON = "NotificationAppIcon";
	public static final String GROWL_NOTIFICATION_STICKY = "NotificationSticky";

	/** name of the growl pref pane */
	private static final String GROWL_PREF_PANE_NAME = "Growl.prefPane";
	/** name of the growl helper app */
	private static final String GROWL_HELPER_APP_NAME = "GrowlHelperApp";

	/**
	 * This runs loadCocoaJavaAPI during class initialization, before the fields declared below are
	 * initialized. The reflective handles below have no initializers, so the values stored during
	 * loading survive. Adding "= null" to any of them would wipe those values after loading.
	 */
	private static final boolean cocoaJavaLoaded = loadCocoaJavaAPI();
	/** method for posting a notification */
	private static Method postNotificationMethod;
	/** constructor for NSDictionary */
	private static Constructor nsDictionaryConstructor;
	/** constructor for NSArray */
	private static Constructor nsArrayConstructor;
	/** class for NSMutableDictionary */
	private static Class nsMutableDictionaryClass;
	/** method for NSMutableDictionary setObjectForKey() */
	private static Method setObjectForKeyMethod;
	/** constructor for NSData */
	private static Constructor nsDataConstructor;
	/** constructor for NSImage */
	private static Constructor nsImageConstructor;
	/** method for getting TIFF representation of image */
	private static Method tiffRepresentationMethod;
	/** the shared NSDistributedNotificationCenter */
	private static Object notificationCenter;

	private static String applicationName = "";
	private static URL applicationIcon = null;
	/**
	 * These initializers run after loadCocoaJavaAPI. That method never touches these fields.
	 */
	private static ArrayList allowedNotifications = new ArrayList();
	private static ArrayList defaultNotifications = new ArrayList();

	/** disallow instantiation */
	private GrowlApplicationBridge()
	{
	}

	/**
	 * Check to see if growl is installed on the local system.
	 *
	 * @return true if Growl appears to be installed
	 */
	public static boolean isGrowlInstalled()
	{
		// Without the Cocoa-Java classes this bridge cannot post anything, so Growl counts as not
		// installed even if the pane exists.
		if (!cocoaJavaLoaded)
			return false;

		//See if Growl preference pane is in ~/Library/PreferencePanes folder
		String home = System.getProperty("user.home");
		File dir = new File(home, "Library/PreferencePanes");

		if ((new File(dir, GROWL_PREF_PANE_NAME)).exists())
			return true;

		//See if Growl preference pane is in /Library/PreferencePanes folder
		dir = new File("/Library/PreferencePanes");
		if ((new File(dir, GROWL_PREF_PANE_NAME)).exists())
			return true;

		//See if Growl preference pane is in /System/Library/PreferencePanes folder
		dir = new File("/System", "Library/PreferencePanes");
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
		if (!cocoaJavaLoaded)
			return false;

		boolean running = false;

		try
		{
			// This lists the full command line of every process. Any line containing the helper
			// app's name counts as running, whichever process it belongs to.
			String[] cmd = { "ps", "-awwx", "-o", "command" };
			StringBuffer out = new StringBuffer();
			int result = ProcessUtils.getProcessOutput(Runtime.getRuntime().exec(cmd), out, null, 0);

			if (result == 0)
			{
				BufferedReader r = new BufferedReader(new StringReader(out.toString()));

				String line;

				while ((line = r.readLine()) != null)
				{
					if (line.indexOf(GROWL_HELPER_APP_NAME) != -1)
					{
						running = true;
						break;
					}
				}

				r.close();
			}
		}
		catch(IOException ex)
		{
			// Only IOException is caught here. A failed ps run leaves running false.
			Debug.exception(GrowlApplicationBridge.class, "isGrowlRunning", ex, false);
		}

		return running;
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
			if (!allowedNotifications.contains(notifications[i]))
				throw new IllegalArgumentException("Notification not in allowed " +
						"notifications: " + notifications[i]);
		}

		defaultNotifications.clear();
		for(int i = 0; i < notifications.length; i++)
			defaultNotifications.add(notifications[i]);
	}

	/**
	 * Register this application to work with Growl.
	 */
	public static void register()
	{
		try
		{
			// If loading failed, these handles are null. The resulting exception is caught below
			// and logged, so register returns without error.
			Object nsAllNotes = nsArrayConstructor.newInstance(new Object[] {
					allowedNotifications.toArray(new String[0]) });
			Object nsDefNotes = nsArrayConstructor.newInstance(new Object[] {
					defaultNotifications.toArray(new String[0]) });
			Object nsImData = null;

			if (applicationIcon != null)
				nsImData = getImage(applicationIcon);

			Object[] objects;
			String[] keys;

			if (nsImData != null)
			{
				// objects and keys are paired by index when the dictionary is built. Both arrays
				// must keep the same order and length.
				objects = new Object[] {
					applicationName,
					nsImData,
					nsAllNotes,
					nsDefNotes };

				keys = new String[] {
					GROWL_APP_NAME,
					GROWL_APP_ICON,
					GROWL_NOTIFICATIONS_ALL,
					GROWL_NOTIFICATIONS_DEFAULT };
			}
			else
			{
				objects = new Object[] {
					applicationName,
					nsAllNotes,
					nsDefNotes };

				keys = new String[] {
					GROWL_APP_NAME,
					GROWL_NOTIFICATIONS_ALL,
					GROWL_NOTIFICATIONS_DEFAULT };
			}

			Object dict = nsDictionaryConstructor.newInstance(objects, keys);

			postNotificationMethod.invoke(notificationCenter,
					GROWL_APP_REGISTRATION, null, dict, Boolean.TRUE);
		}
		catch (Exception ex)
		{
			Debug.exception(GrowlApplicationBridge.class, "register", ex, false);
		}
	}

	/**
	 * This method is used to trigger notifications within Growl.
	 *
	 * @param notification name of notification in allowed set
	 * @param icon optional URL icon
	 * @param title notification title
	 * @param message notification message
	 * @param extraInfo any additional entries to add to the notification
	 * @param sticky should this notification be sticky.
	 */
	public static void notify(String notification, URL icon, String title,
		String message, Map extraInfo, boolean sticky)
	{
		// This check sits outside the try, so an unknown name throws even when Cocoa-Java is
		// unavailable.
		if (!allowedNotifications.contains(notification))
			throw new IllegalArgumentException("Undefined notification: " + notification);

		try
		{
			Object dict = nsMutableDictionaryClass.newInstance();

			// setObjectForKey takes the value first and the key second.
			setObjectForKeyMethod.invoke(dict, notification, GROWL_NOTIFICATION_NAME);
			setObjectForKeyMethod.invoke(dict, title, GROWL_NOTIFICATION_TITLE);
			setObjectForKeyMethod.invoke(dict, message, GROWL_NOTIFICATION_DESCRIPTION);
			setObjectForKeyMethod.invoke(dict, applicationName, GROWL_APP_NAME);

			// Unlike the AppleScript bridge, a null icon adds no icon entry here. There is no
			// fallback to applicationIcon.
			if (icon != null)
			{
				Object data = getImage(icon);
				if (data != null)
				{
					setObjectForKeyMethod.invoke(dict, data, GROWL_NOTIFICATION_ICON);
				}
			}

			if (sticky)
				setObjectForKeyMethod.invoke(dict, new Integer(1), GROWL_NOTIFICATION_STICKY);

			if (extraInfo != null)
			{
				// Extra entries are added after the standard ones. A key equal to a standard key
				// replaces that standard value.
				Iterator itr = extraInfo.keySet().iterator();
				while (itr.hasNext())
				{
					Object key = itr.next();
					Object value = extraInfo.get(key);
					setObjectForKeyMethod.invoke(dict, value, key);
				}
			}

			postNotificationMethod.invoke(notificationCenter,
					GROWL_NOTIFICATION, null, dict, Boolean.TRUE);
		}
		catch (Exception ex)
		{
			Debug.exception(GrowlApplicationBridge.class, "notify", ex, false);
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
		notify(notification, (URL) null, title, message, null, false);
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
	 * @param extraInfo any additional entries to add to the notification
	 */
	public static void notify(String notification, URL imageURL, String title,
		String message, Map extraInfo)
	{
		notify(notification, imageURL, title, message, extraInfo, false);
	}

	/**
	 * Load the cocoajava api's if possible. This method returns false when
	 * java runs as 64bit, since the cocoa libraries cannot be loaded there.
	 *
	 * @return true if the cocoa classes can be found and used.
	 */
	private static boolean loadCocoaJavaAPI()
	{
		boolean loadOK = false;

		try
		{
			//x64 java does not support cocoajava, so don't even try to load it.
			if (System.getProperty("sun.arch.data.model").equals("64"))
				return false;

			// The Cocoa-Java classes are loaded from the system Java folder through a separate
			// class loader, so this class compiles and loads without them.
			URLClassLoader loader = new URLClassLoader(new URL[] {
					new URL("file:///System/Library/Java/") });

			//notification dictionary constructor
			Class nsDictionaryClass = Class.forName(
					"com.apple.cocoa.foundation.NSDictionary", true, loader);
			nsDictionaryConstructor = nsDictionaryClass.getConstructor(new Class[] {
					Object[].class, Object[].class });

			//for posting notifications
			Class cls = Class.forName(
					"com.apple.cocoa.foundation.NSDistributedNotificationCenter",
					true, loader);
			Method defaultCenterMethod = cls.getMethod("defaultCenter",
					(Class[])null);
			postNotificationMethod = cls.getMethod("postNotification",
					new Class[] { String.class, String.class, nsDictionaryClass,
							boolean.class });

			//array constructor
			Class nsArrayClass = Class.forName(
					"com.apple.cocoa.foundation.NSArray", true, loader);
			nsArrayConstructor = nsArrayClass.getConstructor(new Class[] {
					Object[].class });

			//for creating a mutable dictionary
			nsMutableDictionaryClass = Class.forName(
					"com.apple.cocoa.foundation.NSMutableDictionary", true, loader);
			setObjectForKeyMethod = nsMutableDictionaryClass.getMethod(
					"setObjectForKey", new Class[] { Object.class, Object.class });

			//data constructor
			Class nsDataClass = Class.forName(
					"com.apple.cocoa.foundation.NSData", true, loader);
			nsDataConstructor = nsDataClass.getConstructor(new Class[] { byte[].class });

			//for getting image data as TIFF through NSImage
			cls = Class.forName("com.apple.cocoa.application.NSImage",
					true, loader);
			nsImageConstructor = cls.getConstructor(new Class[] { nsDataClass });
			tiffRepresentationMethod = cls.getMethod("TIFFRepresentation",
					(Class[])null);

			// The notification center is fetched last. loadOK becomes true only after every class,
			// method and constructor lookup has succeeded. A failure part way leaves some handles
			// set but reports false.
			notificationCenter = defaultCenterMethod.invoke(null, (Object[])null);

			loadOK = true;
		}
		catch (Throwable t)
		{
			Debug.exception(GrowlApplicationBridge.class, "loadCocoaJavaAPI", t, false);
		}

		return loadOK;
	}

	/**
	 * This method returns image data suitable for use with the Growl notify
	 * calls. The image is encoded as TIFF. If that fails, a null is returned.
	 *
	 * @param url URL of image
	 * @return NSData version of image as a TIFF
	 */
	private static Object getImage(URL url)
	{
		Object data = null;
		InputStream istr = null;
		ByteArrayOutputStream ostr = null;

		try
		{
			if (url == null)
				return null;

			istr = url.openStream();
			ostr = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// The whole image is read into memory, because NSData needs it as one byte array.
			for (int bytesRead; (bytesRead = istr.read(buf)) != -1;)
				ostr.write(buf, 0, bytesRead);

			byte[] bytes = ostr.toByteArray();

			//Use NSImage to get TIFF data
			Object nsData = nsDataConstructor.newInstance(new Object[] { bytes });
			Object nsImage = nsImageConstructor.newInstance(new Object[] { nsData });
			// NSImage converts any format it can decode into TIFF. On failure the result is null
			// and callers then leave the icon out.
			data = tiffRepresentationMethod.invoke(nsImage, (Object[])null);
		}
		catch (Exception ex)
		{
			Debug.log(GrowlApplicationBridge.class, "getImage",
					"Could not get image " + url.toString());
		}
		finally
		{
			if (istr != null)
				try {istr.close();} catch (IOException ex) {}
			if (ostr != null)
				try {ostr.close();} catch (IOException ex) {}
		}

		return data;
	}
}
