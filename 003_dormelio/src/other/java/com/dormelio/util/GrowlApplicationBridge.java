/*
 * Connects a Java program to a desktop notification service by reaching the Cocoa-Java foundation
 * classes through reflection and posting dictionaries on the distributed notification center. The
 * lookup runs once, during static initialization, and fills the cached constructors and methods
 * that register, notify and getImage invoke later. Callers set the application name, icon and
 * notification lists in static state, call register to announce them, and then call notify with
 * names from the allowed list. When loading fails, the two detection methods return false.
 * register, and notify after its allowed-name check, reach null cached members and end in their
 * logged exception path.
 */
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
 * All members are static and the constructor is private, so every caller shares one configuration
 * and one set of cached handles.
 */
public class GrowlApplicationBridge {

    /**
     * Notification name to register a new application.
     * keys:
     * ApplicationName
     * ApplicationIcon (optional)
     * AllNotifications
     * DefaultNotifications
     */
    public static final String GROWL_APP_REGISTRATION =
        "GrowlApplicationRegistrationNotification";

    /**
     * Registration dictionary keys; register always sends the name, all and default keys, and
     * sends the icon key only when the icon image converted.
     */
    public static final String GROWL_APP_NAME = "ApplicationName";

    public static final String GROWL_APP_ICON = "ApplicationIcon";

    public static final String GROWL_NOTIFICATIONS_DEFAULT = "DefaultNotifications";

    public static final String GROWL_NOTIFICATIONS_ALL = "AllNotifications";

    /**
     * Notification name for posting.
     * keys:
     * NotificationName
     * NotificationTitle
     * NotificationDescription
     * ApplicationName
     * NotificationIcon (optional)
     * NotificationSticky (optional)
     */
    public static final String GROWL_NOTIFICATION =    "GrowlNotification";

    public static final String GROWL_NOTIFICATION_NAME = "NotificationName";

    public static final String GROWL_NOTIFICATION_TITLE = "NotificationTitle";

    public static final String GROWL_NOTIFICATION_DESCRIPTION = "NotificationDescription";

    public static final String GROWL_NOTIFICATION_ICON = "NotificationIcon";

    public static final String GROWL_NOTIFICATION_APP_ICON = "NotificationAppIcon";

    public static final String GROWL_NOTIFICATION_STICKY   = "NotificationSticky";

    /**
     * File name that isGrowlInstalled looks for in each of three PreferencePanes directories.
     */
    private static final String GROWL_PREF_PANE_NAME = "Growl.prefPane";

    /**
     * Substring tested against each ps output line; any command line containing it counts as
     * running.
     */
    private static final String GROWL_HELPER_APP_NAME = "GrowlHelperApp";

    /**
     * Runs during class initialization, before the fields below. Those fields have no
     * initializers, so the values loadCocoaJavaAPI stores in them here are not reset afterwards.
     * Static initializers run in textual order, so giving them initializers, even null, would
     * overwrite what was just loaded.
     */
    private static boolean cocoaJavaLoaded = loadCocoaJavaAPI();
    /**
     * Reflective handles filled by loadCocoaJavaAPI; any not reached before a failure stay null.
     */
    private static Method postNotificationMethod;
    private static Constructor nsDictionaryConstructor;
    private static Constructor nsArrayConstructor;
    private static Class nsMutableDictionaryClass;
    private static Method setObjectForKeyMethod;
    private static Constructor nsDataConstructor;
    private static Constructor nsImageConstructor;
    private static Method tiffRepresentationMethod;
    private static Object notificationCenter;

    /**
     * Sent as ApplicationName in the registration and in every notification; empty until
     * setApplicationName is called.
     */
    private static String applicationName = "";
    private static URL applicationIcon = null;
    /**
     * Raw lists of String. notify rejects names absent from allowedNotifications, and
     * defaultNotifications is checked against this list at the time it is set.
     */
    private static ArrayList allowedNotifications = new ArrayList();
    private static ArrayList defaultNotifications = new ArrayList();

    /**
     * Class objects cached lazily by the pattern field == null ? (field = loadClass(name)) :
     * field, which resolves each name once and reuses it afterwards.
     */
    static Class growlApplicationBridgeClass;
    static Class objectArrayClass;
    static Class stringClass;
    static Class objectClass;
    static Class byteArrayClass;

    private GrowlApplicationBridge() {}

    /**
     * Test whether the Growl preference pane is installed.
     * @return true if installed
     */
    public static boolean isGrowlInstalled()  {
        // A pane present on disk still reports not installed if the Cocoa classes did not load.
        if (!cocoaJavaLoaded) {
            return false;
        }

        String home = System.getProperty("user.home");

        // Check user's directory.
        File        fo;
        // Directories are tried in order: the user's home Library, then /Library, then
        // /System/Library. The first match returns true.
        fo = new File(home, "Library/PreferencePanes");

        if ((new File(fo, GROWL_PREF_PANE_NAME)).exists()) {
            return (true);
        }

        // Check others standard directory.
        fo = new File("/Library/PreferencePanes");

        if ((new File(fo, GROWL_PREF_PANE_NAME)).exists()) {
            return (true);
        }

        // Check system's directory.
        fo = new File("/System", "Library/PreferencePanes");

        if ((new File(fo, GROWL_PREF_PANE_NAME)).exists()) {
            return (true);
        }

        // Give up.
        return (false);
    }

    /**
     * Test whether the Growl helper application shows up in the process list.
     * @return  true if it is running.
     */
    public static boolean isGrowlRunning() {
        if (!cocoaJavaLoaded) {
            return false;
        }

        boolean running = false;

        try {
            // -a and -x list processes of all users, including those without a terminal. -ww
            // removes width truncation, and -o command prints only the command line, so long paths
            // survive for the substring test.
            String[] cmd = {
                "ps", "-awwx", "-o", "command"
            };
            StringBuffer out = new StringBuffer();
            int          result =
                ProcessUtils.getProcessOutput(
                    Runtime.getRuntime().exec(cmd), out, null, 0);

            // Only a result of 0 leads to scanning the output; any other value leaves running
            // false.
            if (result == 0) {
                BufferedReader r =
                    new BufferedReader(new StringReader(out.toString()));
                String         line;

                while ((line = r.readLine()) != null) {
                    if (line.indexOf(GROWL_HELPER_APP_NAME) != -1) {
                        running = true;

                        break;
                    }
                }

                r.close();
            }
        } catch (IOException ex) {
            // An IOException from starting ps or reading its output is logged, and running stays
            // false.
            Debug.exception(growlApplicationBridgeClass == null ? (growlApplicationBridgeClass = loadClass("com.dormelio.util.GrowlApplicationBridge")) : growlApplicationBridgeClass,
                "isGrowlRunning", ex, false);
        }

        return running;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    /**
     * Stored as given, with no check; the value goes into every later registration and
     * notification dictionary.
     */
    public static void setApplicationName(String name) {
        applicationName = name;
    }

    public static URL getApplicationIcon() {
        return applicationIcon;
    }

    public static void setApplicationIcon(URL icon) {
        applicationIcon = icon;
    }

    /**
     * Get the list of allowed notifications.
     * @return  java.lang.String[]
     */
    public static String[] getAllowedNotifications() {
        // toArray(new String[0]) returns a new array, so changes to the result do not reach the
        // list.
        return (String[])allowedNotifications.toArray(new String[0]);
    }

    public static void setAllowedNotifications(String[] notifications) {
        allowedNotifications.clear();

        // Copies in input order and keeps duplicates. A null array throws NullPointerException
        // after the list has already been cleared.
        for (int i = 0; i < notifications.length; i++) {
            allowedNotifications.add(notifications[i]);
        }
    }

    public static String[] getDefaultNotifications() {
        return (String[])defaultNotifications.toArray(new String[0]);
    }

    /**
     * Set the default notifications; each must be an allowed notification.
     * @param   notifications  java.lang.String[].
     * @exception  IllegalArgumentException  if a notification is not allowed.
     */
    public static void setDefaultNotifications(String[] notifications) {
        // Every name is checked before the list is touched, so a rejected call leaves the previous
        // defaults intact. The check uses the current allowed list, so setAllowedNotifications
        // must come first, and later changes to the allowed list do not recheck the defaults.
        for (int i = 0; i < notifications.length; i++) {
            if (!allowedNotifications.contains(notifications[i])) {
                throw new IllegalArgumentException(
                    "Notification not in allowed notifications: "
                    + notifications[i]);
            }
        }

        defaultNotifications.clear();

        for (int i = 0; i < notifications.length; i++) {
            defaultNotifications.add(notifications[i]);
        }
    }

    /**
     * Register the application with its allowed and default notifications.
     */
    public static void register() {
        try {
            // The String[] is wrapped in an Object[] so that newInstance passes it as the single
            // constructor argument instead of spreading its elements as separate arguments.
            Object nsAllNotes =
                nsArrayConstructor.newInstance(
                    new Object[] {
                        allowedNotifications.toArray(new String[0])
                    });
            Object nsDefNotes =
                nsArrayConstructor.newInstance(
                    new Object[] {
                        defaultNotifications.toArray(new String[0])
                    });
            Object   nsImData = null;

            // A null icon, or one that getImage cannot convert, leaves the icon key out of the
            // registration entirely.
            if (applicationIcon != null) {
                nsImData = getImage(applicationIcon);
            }

            Object   dict = null;
            Object[] objects;
            String[] keys;

            // objects and keys are parallel arrays, with objects[i] stored under keys[i]. Each
            // branch therefore lists them in the same order.
            if (nsImData != null) {
                objects =
                    new Object[] {
                        applicationName, nsImData, nsAllNotes, nsDefNotes
                    };
                keys =
                    new String[] {
                        GROWL_APP_NAME, GROWL_APP_ICON,
                        GROWL_NOTIFICATIONS_ALL, GROWL_NOTIFICATIONS_DEFAULT
                    };
            } else {
                objects =
                    new Object[] {
                        applicationName, nsAllNotes, nsDefNotes
                    };
                keys =
                    new String[] {
                        GROWL_APP_NAME, GROWL_NOTIFICATIONS_ALL,
                        GROWL_NOTIFICATIONS_DEFAULT
                    };
            }

            dict =
                nsDictionaryConstructor.newInstance(
                    new Object[] {
                        objects, keys
                    });
            // Posts with a null object argument. Any exception in this block is logged and not
            // rethrown, including the NullPointerException raised when loading failed and the
            // cached constructors are null.
            postNotificationMethod.invoke(notificationCenter,
                GROWL_APP_REGISTRATION, null, dict, Boolean.TRUE);
        } catch (Exception ex) {
            Debug.exception(growlApplicationBridgeClass == null ? (growlApplicationBridgeClass = loadClass("com.dormelio.util.GrowlApplicationBridge")) : growlApplicationBridgeClass,
                "register", ex, false);
        }
    }

    /**
     * Post a notificacion.
     * @param   notification  Name of a registered notification.
     * @param   icon          {@link java.net.URL URL} of icon for notification.
     * @param   title         Notification title.
     * @param   message       Notification message.
     * @param   extraInfo     Extra entries to attach to the notification.
     * @param   sticky        Whether the notification is sticky.
     * @exception  IllegalArgumentException  if notification is not allowed.
     */
    public static void notify(String notification, URL icon, String title,
        String message, Map extraInfo, boolean sticky) {
        // This check sits outside the try, so the exception reaches the caller. For example, with
        // allowed {"Start"}, notify("Done", ...) throws before any dictionary is built.
        if (!allowedNotifications.contains(notification)) {
            throw new IllegalArgumentException("Undefined notification: "
                + notification);
        }

        try {
            // A mutable dictionary is used because the entries vary per call. setObjectForKey
            // takes the value first and the key second.
            Object dict = nsMutableDictionaryClass.newInstance();
            setObjectForKeyMethod.invoke(dict, notification,
                GROWL_NOTIFICATION_NAME);
            setObjectForKeyMethod.invoke(dict, title,
                GROWL_NOTIFICATION_TITLE);
            setObjectForKeyMethod.invoke(dict, message,
                GROWL_NOTIFICATION_DESCRIPTION);
            setObjectForKeyMethod.invoke(dict, applicationName,
                GROWL_APP_NAME);

            if (icon != null) {
                Object data = getImage(icon);

                if (data != null) {
                    setObjectForKeyMethod.invoke(dict, data,
                        GROWL_NOTIFICATION_ICON);
                }
            }

            // Sticky is stored as the integer 1; when sticky is false the key is left out.
            if (sticky) {
                setObjectForKeyMethod.invoke(dict,
                    new Integer(1), GROWL_NOTIFICATION_STICKY);
            }

            // Extra entries are set last, so a key equal to one set above, such as
            // NotificationTitle, replaces that value.
            if (extraInfo != null) {
                Iterator itr = extraInfo.keySet().iterator();

                while (itr.hasNext()) {
                    Object key   = itr.next();
                    Object value = extraInfo.get(key);
                    setObjectForKeyMethod.invoke(dict, value, key);
                }
            }

            postNotificationMethod.invoke(notificationCenter,
                GROWL_NOTIFICATION, null, dict, Boolean.TRUE);
        } catch (Exception ex) {
            Debug.exception(growlApplicationBridgeClass == null ? (growlApplicationBridgeClass = loadClass("com.dormelio.util.GrowlApplicationBridge")) : growlApplicationBridgeClass,
                "notify", ex, false);
        }
    }

    public static void notify(String notification, String title,
        String message) {
        // The shorter overloads fill the missing arguments with a null icon, null extra info and
        // sticky false.
        notify(notification, (URL)null, title, message, (Map)null, false);
    }

    public static void notify(String notification, String title,
        String message, boolean sticky) {
        notify(notification, (URL)null, title, message, (Map)null, sticky);
    }

    public static void notify(String notification, URL imageURL, String title,
        String message, Map extraInfo) {
        notify(notification, imageURL, title, message, extraInfo, false);
    }

    /**
     * Load the Cocoa-Java classes and methods used through reflection.
     * @return  true if everything could be loaded.
     */
    private static boolean loadCocoaJavaAPI() {
        try {
            // Not attempted on 64-bit VMs.
            if (System.getProperty("sun.arch.data.model").equals("64")) {
                // On a 64-bit VM this returns before any class loader is created, so every cached
                // handle stays null.
                return false;
            }

            // The Cocoa classes are resolved through a URLClassLoader rooted at
            // /System/Library/Java/ rather than the default class path; its parent is the system
            // class loader.
            URLClassLoader loader = new URLClassLoader(
                    new URL[] { new URL("file:///System/Library/Java/") });

            Class nsDictionaryClass = Class.forName("com.apple.cocoa.foundation.NSDictionary", true, loader);
            // Looks up the constructor that takes (Object[] objects, Object[] keys), in the order
            // register passes them.
            nsDictionaryConstructor = nsDictionaryClass.getConstructor(
                new Class[] {
                    objectArrayClass == null
                    ? (objectArrayClass = loadClass("[Ljava.lang.Object;"))
                    : objectArrayClass,
                    objectArrayClass == null
                    ? (objectArrayClass = loadClass("[Ljava.lang.Object;"))
                    : objectArrayClass
                });
            Class clss =
                Class.forName("com.apple.cocoa.foundation.NSDistributedNotificationCenter", true, loader);

            Method defaultCenterMethod = clss.getMethod("defaultCenter", null);
            // The signature is (String, String, NSDictionary, boolean). Callers pass Boolean.TRUE,
            // which reflection unboxes for the boolean parameter.
            postNotificationMethod = clss.getMethod("postNotification",
                new Class[] {
                    stringClass == null
                    ? (stringClass = loadClass("java.lang.String"))
                    : stringClass,
                    stringClass == null
                    ? (stringClass = loadClass("java.lang.String"))
                    : stringClass,
                    nsDictionaryClass,
                    boolean.class
                });

            clss = Class.forName("com.apple.cocoa.foundation.NSArray", true, loader);

            nsArrayConstructor =
                clss.getConstructor(new Class[] {
                        objectArrayClass == null
                        ? (objectArrayClass = loadClass("[Ljava.lang.Object;"))
                        : objectArrayClass
                    });

            nsMutableDictionaryClass =
                Class.forName("com.apple.cocoa.foundation.NSMutableDictionary",
                    true, loader);

            // (Object, Object) matches the value-then-key order used in notify.
            setObjectForKeyMethod =
                nsMutableDictionaryClass.getMethod("setObjectForKey",
                    new Class[] {
                        objectClass == null
                        ? (objectClass = loadClass("java.lang.Object"))
                        : objectClass,
                        objectClass == null
                        ? (objectClass = loadClass("java.lang.Object"))
                        : objectClass
                    });

            Class nsDataClass =
                Class.forName("com.apple.cocoa.foundation.NSData", true, loader);
            nsDataConstructor =
                nsDataClass.getConstructor(new Class[] {
                        byteArrayClass == null
                        ? (byteArrayClass = loadClass("[B"))
                        : byteArrayClass
                    });
            clss = Class.forName("com.apple.cocoa.application.NSImage", true, loader);

            // getImage chains these calls: byte[] becomes NSData, NSData becomes NSImage, and the
            // TIFFRepresentation method gives the result.
            nsImageConstructor = clss.getConstructor(new Class[] {
                        nsDataClass
                    });
            tiffRepresentationMethod =
                clss.getMethod("TIFFRepresentation", null);

            // A static method, so the receiver is null. True is returned only when every lookup
            // above succeeded. Any Throwable, including class-loading errors, is logged and gives
            // false.
            notificationCenter = defaultCenterMethod.invoke(null, null);

            return true;
        } catch (Throwable t) {
            Debug.exception(
                growlApplicationBridgeClass == null ? (growlApplicationBridgeClass = loadClass("com.dormelio.util.GrowlApplicationBridge")) : growlApplicationBridgeClass,
                "loadCocoaJavaAPI", t, false);
        }

        return (false);
    }

    /**
     * Read an image and convert it to its TIFF representation.
     * @param   url  java.net.URL.
     * @return  the TIFF data, or null if it could not be read.
     */
    private static Object getImage(URL url) {
        Object data  = null;
        InputStream istr = null;
        ByteArrayOutputStream ostr = null;

        try {
            if (url != null) {
                // The whole stream is buffered in memory, 1024 bytes at a time, before conversion.
                istr = url.openStream();
                ostr = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int numread = 0;

                while ((numread = istr.read(buf)) != -1) {
                    ostr.write(buf, 0, numread);
                }

                byte[] bytes = ostr.toByteArray();

                Object nsData =
                    nsDataConstructor.newInstance(new Object[] {
                            bytes
                        });
                Object nsImage =
                    nsImageConstructor.newInstance(new Object[] {
                            nsData
                        });
                data = tiffRepresentationMethod.invoke(nsImage, null);
            }
        } catch (Exception ex) {
            // Failures are logged as a message without the exception. url is non-null here,
            // because every statement that can throw runs inside the null check.
            Debug.log(growlApplicationBridgeClass == null ? (growlApplicationBridgeClass = loadClass("com.dormelio.util.GrowlApplicationBridge")) : growlApplicationBridgeClass,
                "getImage", "Could not get image " + url.toString());
        } finally {
            // Both streams are closed on the success and failure paths, and errors from closing
            // are ignored.
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException ex) {
                }
            }

            if (ostr != null) {
                try {
                    ostr.close();
                } catch (IOException ex) {
                }
            }
        }

        return data;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so the cached-class
     * expressions need no checked handler. Array descriptor names such as "[Ljava.lang.Object;"
     * are accepted by Class.forName.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
