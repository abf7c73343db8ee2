package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Platform implementation for Mac OS X.
 */
public final class MacOSXPlatform
    extends MacCommonBase
{
    // Boot disk reference
    private static String bootDisk = null;

    // Hot key support
    private static boolean hkInit = false;
    private static Class hkMac = null;

    /**
     * This is resolved once at class initialization from the i18n bundle, with a colon appended.
     */
    private static final String VOLUMES_DIR =
            GenericPlatform.i18n.getString("MacOSXPlatform.volumesDir") + ":";
    /**
     * This stays null when the native class cannot be loaded, and then every application lookup
     * returns null.
     */
    private AppLookupAPI launchServices = null;

    private static CarbonLock theLock = null;

    static Class runnableClass;

    /**
     * Constructs a MacOSXPlatform object
     */
    public MacOSXPlatform()
    {
       super();

       try
       {
          Class lsc = Class.forName("com.dormelio.platform.macos.LaunchServicesJNI");

          // newInstance needs a public no-argument constructor. A class that is not an
          // AppLookupAPI fails the cast, and that is caught below too.
          launchServices = (AppLookupAPI) lsc.newInstance();
       }
       catch (Throwable t)
       {
          if (PlatformDebug.GENERAL.show())
          {
             Debug.message(this, "<init>", Debug.getStackTrace(t));
          }
       }
    }

    /**
     * Finds and returns the operating system this Platform instance abstracts.
     *
     * @return The operating system identifier.
     */
    public int getOS()
    {
        // This is a fixed identifier for this platform; MacOSPlatform returns 201.
        return 202;
    }

    /**
     * Finds the classic Mac style (colon separated) path for the given file,
     * using AppleScript.
     *
     * @param path The file to return the native path for.
     * @return The colon separated path to the file.
     */
    public String getNativePath(File path)
    {
        StringBuffer result= new StringBuffer(256);
        StringBuffer error= null;

        // Error output is only collected while debugging; otherwise null is passed.
        if (PlatformDebug.GENERAL.show())
        {
           error= new StringBuffer();
        }

        // Escape the path for use inside an AppleScript string literal
        String quotedPath= path.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"");

        // The arguments are passed as an array with no shell, so only AppleScript string quoting
        // is needed.
        String[] cmd= new String[] {
           "osascript", "-e",
           new StringBuffer("set mypath to \"").append(quotedPath).append("\"").toString(),
           "-e",
           new StringBuffer("return POSIX file mypath as string").toString()
        };

        try
        {
           Process ptmp= Runtime.getRuntime().exec(cmd);
           int status= ProcessUtils.getProcessOutput(ptmp, result, error, 0L);

           // A non-zero status is only logged. The result may then be empty or partial and is
           // still returned.
           if (PlatformDebug.GENERAL.show() && (status != 0))
           {
              Debug.message(this, "getNativePath", "Error invoking " +
                            cmd[0] + ": " + status +
                            ((error != null) ?
                             " " + error.toString() :
                            ""));
           }
        }
        catch (IOException iox)
        {
           Debug.exception(this, "getNativePath", iox, true);
        }

        // Strip trailing whitespace, such as the line feed ending the output

        int trimLen = result.length();

        // osascript ends its output with a line feed. For example, "Disk:Users:me\n" becomes
        // "Disk:Users:me".
        while (trimLen > 0 && Character.isWhitespace(result.charAt(trimLen - 1)))
        {
           trimLen--;
        }

        result.setLength(trimLen);

        // Directories need a trailing colon to identify them as directories
        // (rather than files).

        if (path.isDirectory() &&
            ((result.length() > 0) && (result.charAt(result.length() - 1) != ':')))
        {
           result.append(':');
        }

        return (result.toString());
    }

    /**
     * Indicates whether this environment supports global hot keys.
     *
     * @return <code>true</code> if this environment can create hot keys;
     *         <code>false</code> if not.
     */
    public boolean hasHotKeys()
    {
        // Loading is tried once per VM and never retried after failure; the state is static and
        // shared by all instances.
        if (!hkInit)
        {
            try
            {
                hkMac =
                        Class.forName("com.dormelio.platform.macos.CarbonHotKey");
            }
            catch (Throwable t)
            {
                if (PlatformDebug.GENERAL.show() ||
                    PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "hasHotKeys", "No hot keys for you: " + t);

                    if (t instanceof ExceptionInInitializerError)
                    {
                        Throwable t2 = ((ExceptionInInitializerError) t).getException();

                        Debug.message(this, "hasHotKeys", "Initializer exception: " + t2);
                    }
                    else if (t instanceof InvocationTargetException)
                    {
                        Throwable t2 = ((InvocationTargetException) t).getTargetException();

                        Debug.message(this, "hasHotKeys", "Invocation exception: " + t2);
                    }
                }

                hkMac = null;
            }

            hkInit = true;
        }

        return (hkMac != null);
    }

    /**
     * Creates a <code>HotKey</code> for the given key and modifiers and
     * associates it with the given action.
     *
     * @param keyCode      The key of the hot key.
     * @param keyModifiers The modifiers of the hot key, if any.
     * @param action       The action to associate with the given key and
     *                     modifiers.
     * @return An instance of the <code>HotKey</code> interface, or
     *         <code>null</code> if none could be created.
     */
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        if (!hasHotKeys())
        {
            return null;
        }

        HotKey result = null;

        try
        {
            Constructor ctor =
                    hkMac.getConstructor(new Class[] {
                    int.class, int.class,
                    (runnableClass == null ? (runnableClass = classForName("java.lang.Runnable"))
                     : runnableClass) });

            // Any failure, including a constructor that throws, yields null.
            result =
                    (HotKey) ctor.newInstance(new Object[] { new Integer(keyCode),
                    new Integer(keyModifiers), action });
        }
        catch (Throwable t)
        {
            result = null;

            if (PlatformDebug.GENERAL.show() ||
                PlatformDebug.HOT_KEYS.show())
            {
                Debug.exception(this, "createHotKey", t, true);
            }
        }

        return result;
    }

    /**
     * Attempts to locate an application associated with the given MIME type.
     *
     * @param mimeType A string containing the MIME type of the application to
     *                 find.
     * @return The file for the application associated with the given MIME type,
     *         or <code>null</code> if none could be found.
     */
    public File findAppByMIME(String mimeType)
    {
        String mimeExt = getExtensionFromMimeInternal(mimeType);

        // A MIME type with no known extension cannot be looked up.
        if ((mimeExt == null) || (mimeExt.length() < 1))
        {
            return null;
        }

        return findAppByExtension(mimeExt);
    }

    /**
     * Ask for an application associated with the given extension.
     *
     * @param extension A string containing extension to find.
     * @return The file for the application associated with the given extension,
     *         or <code>null</code> if none could be found.
     */
    public File findAppByExtension(String extension)
    {
       if (null == launchServices)
          return null;

       return launchServices.findAppByExtension(extension);
    }

    /**
     * Attempts to locate a Mac OS application with a particular creator type.
     *
     * @param creator The creator identifier to search for.
     * @return The file for the first application with that creator found or
     *         <code>null</code> if none could be found.
     */
    protected File findAppByCreator(int creator)
    {
        if (null == launchServices)
           return null;

        Object result = null;
        // The method is found by reflection on the runtime class. A class without a public
        // findAppByCreator(int) makes the lookup throw, which yields null.
        Class lsc = launchServices.getClass();

        try
        {
           Method m = lsc.getMethod("findAppByCreator",
                                    new Class[]{int.class});
           result = m.invoke(launchServices, new Object[]{new Integer(creator)});
        }
        catch (Exception ex)
        {
           result = null;

           if (PlatformDebug.GENERAL.show())
           {
               Debug.message(this, "findAppByCreator", Debug.getStackTrace(ex));
           }
        }

        if (result instanceof File)
           return (File) result;

        // A non-File result is logged while debugging and then treated as not found.
        if (PlatformDebug.GENERAL.show() && result != null)
        {
           Debug.message(this, "findAppByCreator", lsc.getName() +
                         " returned instance of " + result.getClass().getName());
        }

        return null;
    }

    /**
     * Obtains access to the (platform-appropriate) subclass of CarbonLock. The
     * platform instance maintains a single copy of a CarbonLock (or subclass)
     * object.
     *
     * @return A handler for executing classes that require Carbon-like
     *         resources.
     */
    public CarbonLock getCarbonLockInstance()
    {
        // A single lock is shared by all MacOSXPlatform instances because the field is static.
        if (theLock == null)
        {
            theLock = new OSXCarbonLock();
        }

        return theLock;
    }

    static Class classForName(String className)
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

    final static class CarbonLockException
            extends Exception
    {
        CarbonLockException(String msg)
        {
            super(msg);
        }
    }

    public final static class OSXCarbonLock
            extends CarbonLock
    {
        /**
         * These are shared by all instances. Either both methods are set, or semaphore is set as
         * the fallback.
         */
        private static Method osxAcquire = null;
        private static Method osxRelease = null;
        private static Object semaphore = null;

        private static final Class[] VOID_PARAMS = new Class[0];
        private static final String OSX_CARBON_LOCK =
                "com.apple.mrj.macos.carbon.CarbonLock";

        public OSXCarbonLock()
        {
            // Look up the Carbon lock methods; fall back to a plain monitor
            // if they are not available

            if (((osxAcquire == null) || (osxRelease == null)) &&
                (semaphore == null))
            {
                try
                {
                    Class cls = Class.forName(OSX_CARBON_LOCK);

                    osxAcquire = cls.getDeclaredMethod("acquire", VOID_PARAMS);
                    osxRelease = cls.getDeclaredMethod("release", VOID_PARAMS);
                }
                catch (Throwable ex)
                {
                    // Both methods are cleared because acquire may have been found before release
                    // failed.
                    semaphore = new Object();
                    osxAcquire = null;
                    osxRelease = null;
                }
            }
        }

        public void runCarbon(Runnable operation)
        {
            if (osxAcquire != null)
            {
                try
                {
                    // If acquiring fails, the operation never runs and no release is attempted.
                    osxAcquire.invoke(null, VOID_PARAMS);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException("Error acquiring CarbonLock: " + ex);
                }
            }

            try
            {
                // The Java monitor is used only in the fallback mode; with the Carbon lock held,
                // the operation runs unsynchronized.
                if (semaphore != null)
                {
                    synchronized (semaphore)
                    {
                        operation.run();
                    }
                }
                else
                {
                    operation.run();
                }
            }
            finally
            {
                // This checks osxAcquire, not osxRelease, because the constructor sets both or
                // neither.
                if (osxAcquire != null)
                {
                    try
                    {
                        osxRelease.invoke(null, VOID_PARAMS);
                    }
                    catch (Exception ex)
                    {
                        // A release failure is logged rather than thrown, so an exception from the
                        // operation is not masked.
                        Debug.exception(this, "runCarbon", ex, true,
                                        "While releasing CarbonLock.");
                    }
                }
            }
        }

        public String toString()
        {
            return new StringBuffer("OSXCarbonLock ").append(hashCode()).
                    append(" acquire=").append(osxAcquire).
                    append(",release=").append(osxRelease).toString();
        }
    }
}
