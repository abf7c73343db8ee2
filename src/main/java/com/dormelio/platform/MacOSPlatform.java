package com.dormelio.platform;

import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Platform implementation for classic Mac OS.
 */
public final class MacOSPlatform
    extends MacCommonBase
{
    // Mac OS memory function lookups (JDK specific)
    private Method availHeap;
    private Method appFree;
    private Method realMem;
    private Method virtualMem;
    private Method findApp;
    private Constructor osTypeConstructor;

    // Hot key support
    private static boolean hkInit = false;
    private static Class hkMac = null;

    // For caching the desktop folder "type" across calls
    private static Object desktopFolderType = null;

    private static CarbonLock theLock = null;

    // Cached boot volume
    private static File bootVol = null;

    static Class runnableClass;

    /**
     * Constructs a MacOSPlatform object
     */
    public MacOSPlatform()
    {
        availHeap = null;
        appFree = null;
        realMem = null;
        virtualMem = null;
        findApp = null;
        osTypeConstructor = null;

        try
        {
            // Each lookup below fills its field in turn, so a failure part-way leaves the earlier
            // methods set and the later ones null. Each getter checks its own field, so the
            // lookups that succeeded still report real values.
            Class memFuncs = Class.forName("com.dormelio.platform.macos.MacMemoryFunctions");
            Class[] noArgs = new Class[0];

            // These are invoked with a null target, so they must be static methods taking no
            // arguments and returning Long.
            availHeap = memFuncs.getDeclaredMethod("getAvailHeapExpansion", noArgs);
            appFree = memFuncs.getDeclaredMethod("getAppFree", noArgs);
            realMem = memFuncs.getDeclaredMethod("getPhysicalRAM", noArgs);
            virtualMem = memFuncs.getDeclaredMethod("getLogicalRAM", noArgs);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "<init>", ex, true, "Lookup Mac memory functions");
        }

        // The file lookup is separate from the memory lookup so that a failure in one does not
        // disable the other.
        try
        {
            Class futil = Class.forName("com.apple.mrj.MRJFileUtils");
            Class osType = Class.forName("com.apple.mrj.MRJOSType");

            findApp = futil.getMethod("findApplication", osType);
            osTypeConstructor = osType.getConstructor(new Class[] { int.class });
        }
        catch (Exception ex)
        {
            // Both fields are cleared again because findApp may already be set when the
            // constructor lookup fails. findAppByCreator needs the pair together, so only
            // both-or-neither is kept.
            findApp = null;
            osTypeConstructor = null;
            Debug.exception(this, "<init>", ex, true, "Lookup MRJFileUtils.findApplication");
        }
    }

    /**
     * Finds and returns the operating system this Platform instance abstracts.
     *
     * @return The operating system identifier.
     */
    public int getOS()
    {
        // This is a fixed identifier for this platform; MacOSXPlatform returns 202.
        return 201;
    }

    /**
     * Retrieves a list of the names of all fonts installed as part of this
     * platform.
     *
     * @return An array of font names.
     */
    public String[] getAllFontNames()
    {
        // This stays null unless the property adds at least one new name.
        String[] result = null;
        String[] javaFonts = getJavaFontNames();

        // Look for additional font names in the property set
        String fontString = System.getProperty("macos.FontList");

        // When the property is unset, the default list from the superclass is used.
        if (fontString != null)
        {
            // StringTokenizer skips empty entries such as ",," but keeps surrounding spaces, so "
            // Geneva" is kept with its leading space.
            StringTokenizer parser = new StringTokenizer(fontString, ",");
            Vector v = new Vector(parser.countTokens());

            font_name_loop:
            while (parser.hasMoreTokens())
            {
                String name = parser.nextToken();

                // Names already known to Java are dropped, ignoring case. For example,
                // "Geneva,dialog" with a Java font "Dialog" yields {"Geneva"}. Repeated property
                // entries are kept.
                for (int jx = 0; jx < javaFonts.length; jx++)
                {
                    if (name.equalsIgnoreCase(javaFonts[jx]))
                    {
                        continue font_name_loop;
                    }
                }

                v.addElement(name);
            }

            // If every listed name matched a Java font, fall back to the superclass list.
            if (v.size() > 0)
            {
                result = new String[v.size()];
                v.copyInto(result);

                return result;
            }
        }

        return super.getAllFontNames();
    }

    /**
     * Returns the top-level directory as the default dir.
     *
     * @return The default dir.
     */
    public File getDefaultDir()
    {
        // Assume the top-level directory

        return new File(File.separator);
    }

    /**
     * Returns the directory under which temporary files may be created.
     *
     * @return The directory in which to create temporary files.
     */
    public File getTempDir()
    {
        File result = null;

        try
        {
            // Any Throwable from the superclass, not only exceptions, switches to the boot-volume
            // fallback. getBootVolume can still throw out of this catch.
            result = super.getTempDir();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                Debug.message(this, "getTempDir",
                              Debug.getStackTrace(t));
            }

            // Default: the temporary folder on the boot volume

            result =
                    new File(getBootVolume(),
                             GenericPlatform.i18n.getString("MacOSPlatform.tempFolder"));

            // The localized folder name is tried first, then the fixed "Temporary Items" name. If
            // neither exists, the localized path is created. It is returned even if mkdirs fails.
            if (!result.isDirectory())
            {
                // Try the alternate folder name

                File f = new File(getBootVolume(), "Temporary Items");

                if (f.isDirectory())
                {
                    result = f;
                }
                else
                {
                    // Just try to create it: should be on the boot volume

                    result.mkdirs();
                }
            }

            if (PlatformDebug.GENERAL.show())
            {
                Debug.message(this, "getTempDir", "Fallback on " + result);
            }
        }

        return result;
    }

    /**
     * Returns a directory for use when resolving relative pathnames in log
     * files; on Mac OS this is the desktop directory.
     *
     * @return The root for relative pathnames, or <code>null</code> if no
     *         consistent root can be found.
     */
    public File getLogRelPathRoot()
    {
        // The folder type is cached across calls. On failure it stays null, so the next call
        // retries the lookup.
        if (desktopFolderType == null)
        {
            try
            {
                Class fileUtils = Class.forName("com.apple.mrj.MRJFileUtils");

                // Reading a static field, hence the null target.
                desktopFolderType = fileUtils.getField("kDesktopFolderType").get(null);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "getLogRelPathRoot", t, true);
                desktopFolderType = null;

                return null;
            }
        }

        return findMacFolder(desktopFolderType);
    }

    /**
     * Generates a status string describing Macintosh-specific memory statistics
     * (currently, just the application free memory).
     *
     * @return The Macintosh memory status line.
     */
    public String getMemoryStatus()
    {
        // The free-memory figure reads -1 when the memory functions could not be found or called.
        return super.getMemoryStatus() + " " +
                GenericPlatform.i18n.getString("Platform.macMemoryDisplay", getAppFree());
    }

    /**
     * Generates a string describing extended memory statistics: the physical
     * RAM, the logical RAM and the available heap expansion.
     *
     * @return The Macintosh extended memory status line.
     */
    public String getExtendedMemoryStatus()
    {
        return (super.getExtendedMemoryStatus() +
                GenericPlatform.i18n.getString("Platform.macExtendedMemoryDisplay",
                                               getRealMemory(),
                                               getVirtualMemory(),
                                               getAvailHeapExpansion()));
    }

    /**
     * Returns the File object for the boot volume, found as the topmost
     * ancestor of the "java.home" directory.
     */
    private static File getBootVolume()
    {
        // The result is computed once and then reused; a failure is not cached and throws again.
        if (bootVol != null)
        {
            return bootVol;
        }

        String jHome = System.getProperty("java.home");
        File result = null;

        // Search for the root by finding the parent, grand parent, ...

        while (jHome != null)
        {
            // The loop returns the ancestor one level below the one with no parent. With java.home
            // "/a/b" this is "/a/b", then "/a", then "/", which has no parent, so "/a" is
            // returned. A null java.home, or one with no parent at all such as "x", throws.
            File f = new File(jHome);

            jHome = f.getParent();

            if ((jHome == null) && (result != null))
            {
                return (bootVol = result);
            }
            else
            {
                result = f;
            }
        }

        throw new RuntimeException("Error locating boot volume");
    }

    /**
     * Acquires the available expansion space of the application's heap.
     *
     * @return The available heap expansion, or -1 if for some reason this data
     *         cannot be acquired.
     */
    private Long getAvailHeapExpansion()
    {
        if (availHeap != null)
        {
            try
            {
                // A null or non-Long result, or any failure in the call, ends in -1. A
                // ClassCastException is caught here like other exceptions.
                return (Long) availHeap.invoke(null);
            }
            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                {
                    Debug.exception(this, "getAvailHeapExpansion", ex, true);
                }
            }
        }

        return new Long(-1);
    }

    /**
     * Acquires the free memory of the application.
     *
     * @return The application free memory, or -1 if for some reason this data
     *         cannot be acquired.
     */
    private Long getAppFree()
    {
        if (appFree != null)
        {
            try
            {
                return (Long) appFree.invoke(null);
            }
            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                {
                    Debug.exception(this, "getAppFree", ex, true);
                }
            }
        }

        return new Long(-1);
    }

    /**
     * Acquires the physical RAM of the system.
     *
     * @return Amount of physical RAM, or -1 if for some reason this data
     *         cannot be acquired.
     */
    private Long getRealMemory()
    {
        if (realMem != null)
        {
            try
            {
                return (Long) realMem.invoke(null);
            }
            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                {
                    Debug.exception(this, "getRealMemory", ex, true);
                }
            }
        }

        return new Long(-1);
    }

    /**
     * Acquires the logical RAM of the system.
     *
     * @return Amount of logical RAM, or -1 if for some reason this data cannot
     *         be acquired.
     */
    private Long getVirtualMemory()
    {
        if (virtualMem != null)
        {
            try
            {
                return (Long) virtualMem.invoke(null);
            }
            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                {
                    Debug.exception(this, "getVirtualMemory", ex, true);
                }
            }
        }

        return new Long(-1);
    }

    /**
     * Indicates whether this environment supports global hot keys.
     *
     * @return <code>true</code> if this environment can create hot keys;
     *         <code>false</code> if not.
     */
    public boolean hasHotKeys()
    {
        // The class load is tried only once per VM; hkInit is set even on failure, so a failed
        // load is never retried. The state is static and shared by all instances.
        if (!hkInit)
        {
            try
            {
                hkMac =
                        Class.forName("com.dormelio.platform.macos.ClassicHotKey");
            }
            catch (Throwable t)
            {
                if (PlatformDebug.GENERAL.show() ||
                    PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "hasHotKeys", "No hot keys for you: " + t);

                    // An ExceptionInInitializerError means the class was found but its static
                    // initializer failed; the cause is logged separately.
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
            // Runnable's Class is cached in runnableClass on first use. The hot key class must
            // have a public (int, int, Runnable) constructor.
            Constructor ctor =
                    hkMac.getConstructor(new Class[] {
                    int.class, int.class,
                    (runnableClass == null ? (runnableClass = classForName("java.lang.Runnable"))
                     : runnableClass) });

            // The action is passed through unchanged, including null. Any failure, including a
            // constructor that throws, yields null.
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
                Debug.message(this, "createHotKey", "Could not create hot key: " + t + "\n" +
                              Debug.getStackTrace(t));
            }
        }

        return result;
    }

    /**
     * Shuts down hot key support.
     */
    public void shutDownHotKeys()
    {
        // hkMac is null when hasHotKeys was never called or the class failed to load, and then
        // there is nothing to shut down.
        if (hkMac == null)
        {
            return;
        }

        try
        {
            Method shutdown = hkMac.getMethod("shutdown");

            // shutdown is static, so it is invoked with no target.
            shutdown.invoke(null);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "shutDownHotKeys", t, true);
        }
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
        // Both reflective members are needed: one builds the creator type and the other searches
        // with it.
        if ((osTypeConstructor == null) || (findApp == null))
        {
            return null;
        }

        Object result = null;

        try
        {
            Object type =
                    osTypeConstructor.newInstance(new Object[] {
                    new Integer(creator) });

            result = findApp.invoke(null, new Object[] { type });
        }
        catch (Exception ex)
        {
            result = null;

            // A FileNotFoundException from findApplication is the normal "no such application"
            // result, so it returns null without logging.
            if (ex instanceof InvocationTargetException)
            {
                Throwable t = ((InvocationTargetException) ex).getTargetException();

                if (t instanceof FileNotFoundException)
                {
                    // Application not found

                    return null;
                }
            }

            Debug.exception(this, "findAppByCreator", ex, true);
        }

        // Any result that is not a File, including null, is reported as not found.
        return ((result instanceof File) ? (File) result : null);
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
        // A single lock is shared by all MacOSPlatform instances because the field is static.
        if (theLock == null)
        {
            theLock = new ClassicCarbonLock();
        }

        return theLock;
    }

    /**
     * The checked ClassNotFoundException is turned into an error so it can be used inside an
     * expression.
     */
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

    /**
     * This runs operations while holding the toolbox's own LOCK monitor, so they serialize with
     * other code synchronizing on that object.
     */
    public final static class ClassicCarbonLock
            extends CarbonLock
    {
        private static Object classicMonitor = null;

        private static final String CLASSIC_TOOLBOX =
                "com.apple.mrj.macos.toolbox.Toolbox";
        private static final String CLASSIC_LOCK = "LOCK";

        public ClassicCarbonLock()
        {
            // The monitor is resolved once for all instances. If the toolbox field cannot be read,
            // a private Object is used. It then only serializes callers of this class.
            if (classicMonitor == null)
            {
                try
                {
                    Class cls = Class.forName(CLASSIC_TOOLBOX);

                    classicMonitor = cls.getField(CLASSIC_LOCK).get(null);
                }
                catch (Exception ex)
                {
                    Debug.exception(this, "initializeClassic", ex, true);
                    classicMonitor = new Object();
                }
            }
        }

        public void runCarbon(Runnable operation)
        {
            // The lock is recorded as entered before the monitor is taken. The finally clause
            // records leaving even when the operation throws.
            Debug.lockEnter(this, "runCarbon", "Classic CarbonLock", classicMonitor);

            try
            {
                synchronized (classicMonitor)
                {
                    operation.run();
                }
            }
            finally
            {
                Debug.lockLeave(this, "runCarbon", "Classic CarbonLock", classicMonitor);
            }
        }

        public String toString()
        {
            return new StringBuffer("ClassicCarbonLock ").append(hashCode()).
                    append(" monitor=").append(classicMonitor.toString()).toString();
        }
    }
}
