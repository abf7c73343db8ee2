package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.StringUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Interface to Mac OS X platforms.
 */
public final class MacOSXPlatform
    extends GenericPlatform
{

    /** Extension of Mac OS application bundles */
    private static final String APP_BUNDLE_EXTENSION = ".app";

    /**
     * Used both for the root /Applications and for the user's own ~/Applications.
     */
    private static final String APP_DIRECTORY_NAME = "Applications";

    /** Special characters that are illegal in Mac OS filenames */
    private static final String ILLEGAL_FILENAME_CHARACTERS = "/";

    /**
     * This is static, so the one lock created by getCarbonLockInstance is shared by all
     * MacOSXPlatform instances.
     */
    private static CarbonLock theLock = null;

    /** The cpu frequency */
    private final long cpuFrequency;

    /** Launch services interface */
    private AppLookupAPI launchServices = null;
    /** Method used in launch services impl */
    private Method findByCreatorMethod = null;
    /** Method used in launch services impl */
    private Method findByBundleMethod = null;
    /** Method used in launch services impl */
    private Method getBundleIDMethod = null;
    /** Method used in launch services impl */
    private Method getNativePathMethod = null;


    /**
     * These caches are filled on the first successful lookup and never cleared.
     */
    private File tempDirCache = null;

    private File prefDirCache = null;

    /** Special object that forwards notifications of user events. */
    private Object mrjHelper = null;

    /** method used to get file type attribute */
    private Method getFileTypeMethod = null;
    /**
     * Null when com.apple.eio.FileManager or its methods could not be loaded.
     */
    private Integer tmpFolderType = null;
    private Integer prefFolderType = null;
    private Method findFolder = null;

    /**
     * This array is parallel to mimeTypes: entry ix here maps to mimeTypes[ix]. Both arrays hold
     * 17 entries and must be edited together in the same order. Trailing spaces are part of the
     * four-character codes.
     */
    private static final String[] macTypes =
    {
      "BMPf", "BMP ", "BMPp",  //ms bitmap
      "GIFf", "GIF ",          // gif
      "ICO ",                  // ms icon
      "JPEG", "JFIF",          // jpeg
      "PCXx",                  // pcx
      "PICT",                  // pict
      "PNGf", "PNG ",          // png
      "8BPS",                  // photoshop
      "TPIC",                  // targa
      "TIFF",                  // tiff
      "jp2 ",                  // jpeg 2000
      "SLD8"                   // mac ppt file type

    };

    private static final String[] mimeTypes =
    {
        "image/bmp",         // ms bitmap
        "image/bmp",         // ms bitmap
        "image/bmp",         // ms bitmap
        "image/gif",         // gif
        "image/gif",         // gif
        "image/ico",         // ms icon
        "image/jpeg",        // jpeg
        "image/jpeg",        // jpeg
        "image/pcx",         // pcx
        "image/pict",        // pict
        "image/png",         // png
        "image/png",         // png
        "image/psd",         // photoshop
        "image/targa",       // targa
        "image/tiff",        // tiff
        "image/jpeg2000",    // jpeg 2000
        "application/x-ms-powerpoint" // mac ppt file type
    };

    private static Method findMethod(Class cls, String name, Class[] paramList)
    {
        try
        {
            return cls.getMethod(name, paramList);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Creates a new {@link MacOSXPlatform} object.
     */
    public MacOSXPlatform()
    {
        platform = 2;
        opSystem = 202;

        // Try to get access to system files API
        try
        {
            // Looked up reflectively so the class still loads on VMs without com.apple.eio. On
            // failure the fields stay null and getFileType and findMacFolder throw, which their
            // callers handle.
            Class fileMgr = Class.forName("com.apple.eio.FileManager");
            getFileTypeMethod = fileMgr.getDeclaredMethod("getFileType", new Class[]{String.class});

            // Get access to temp folder location
            findFolder = fileMgr.getDeclaredMethod("findFolder", new Class[]{int.class});
            // The folder types are passed to findFolder as packed four-character codes.
            tmpFolderType = new Integer(convertFileType("temp"));
            prefFolderType = new Integer(convertFileType("pref"));
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "<init>", Debug.getStackTrace(t));
        }

        // Try to get Mac OS specific launch services 
        try
        {
            Class lsc = Class.forName("com.dormelio.platform.macos.LaunchServicesJNI");
            // launchServices is assigned before the methods are looked up, so it can be non-null
            // while some Method fields are still null. That is why each reflective caller checks
            // its own Method.
            launchServices = (AppLookupAPI)lsc.newInstance();
            findByCreatorMethod = lsc.getMethod("findAppByCreator",
                                                new Class[]{int.class});

            findByBundleMethod = lsc.getMethod("findAppByBundle",
                                               new Class[]{String.class});

            getBundleIDMethod = lsc.getMethod("getBundleID",
                                              new Class[]{File.class});

            getNativePathMethod = lsc.getMethod("getNativePath",
                                                new Class[]{File.class});

        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "<init>", Debug.getStackTrace(t));
        }

        // Create thread to get computer info
        Thread initializer = new WorkerThread("Platform Details Harvester")
        {
            public void run()
            {
                String[] cmd = {"system_profiler", "SPHardwareDataType", "-detailLevel", "mini"};
                try
                {
                    StringBuffer result = new StringBuffer(256);
                    // The error text is collected only when debug output will actually print it.
                    StringBuffer error = PlatformDebug.GENERAL.show() ? new StringBuffer() : null;
                    int status = ProcessUtils.exec(cmd, result, error, -1, false);
                    if (PlatformDebug.GENERAL.show())
                    {
                        if (status != 0)
                        {
                            LogSupport.message(this, "run", "Error invoking " + cmd[0] + ": " +
                                               status + (error != null ? (" " + error.toString()) : ""));
                        }
                    }

                    if (result.length() > 0)
                    {
                        details = result.toString();
                        if (PlatformDebug.GENERAL.show())
                            LogSupport.message(this, "run", details);
                    }
                }
                catch (Throwable t)
                {
                    if (PlatformDebug.GENERAL.show())
                        LogSupport.message(this, "run", "Exception invoking " + cmd[0] +
                                            ": " + Debug.getStackTrace(t));
                }
            }
        };
        // Marked as a daemon so that a slow or hung system_profiler cannot keep the VM alive.
        initializer.setDaemon(true);
        initializer.start();

        // Measure cpu frequency with sysctl
        long freq = -1;
        StringBuffer cpuInfo = new StringBuffer();

        try
        {
            String[] cpuCommand = new String[]{"sysctl", "-n", "hw.cpufrequency"};
            int cpuStatus = ProcessUtils.exec(cpuCommand, cpuInfo, null, 2000, true);
            // If command executed OK, collect data
            if (cpuStatus != 0)
            {
                freq = -1;
            }
            else
            {
                // The output ends with a newline, which must be trimmed before parsing. A non-zero
                // exit, a parse failure or any exception leaves the frequency at -1.
                freq = Long.parseLong(StringUtils.rtrim(cpuInfo.toString(), " \t\n\r"));
            }
        }
        catch (Throwable t)
        {
            // Something bad happened, default the values
            freq = -1;
        }

        // Assigned exactly once here, because the field is final. The value is -1 when the
        // frequency could not be measured.
        cpuFrequency = freq;
    }

    public String getJavaInfo()
    {
        // The MRJ version is appended only when the VM reports one.
        String mrjVers = System.getProperty("mrj.version");
        if (mrjVers != null)
            return super.getJavaInfo() + " MRJ " + mrjVers;
        return super.getJavaInfo();
    }

    public void applicationInit()
    {
        // Handlers are registered only when an application object exists. Each handler checks it
        // again before forwarding.
        if (application != null)
            {
            try
            {
                Class appUtils = Class.forName("com.dormelio.platform.macos.MacAppUtils");
                Method setAbout = appUtils.getDeclaredMethod("setAboutHandler", new Class[]{Object.class, Method.class});
                Method setPreferences = appUtils.getDeclaredMethod("setPreferencesHandler", new Class[]{Object.class, Method.class});
                Method setQuit = appUtils.getDeclaredMethod("setQuitHandler", new Class[]{Object.class, Method.class});
                // getMethod finds only public members, so handleAbout, handlePreferences and
                // handleQuit must stay public, take no arguments and keep these names. Otherwise
                // registration fails, and that is logged only in debug mode.
                Method myAbout = getClass().getMethod("handleAbout", new Class[]{});
                Method myPreferences = getClass().getMethod("handlePreferences", new Class[]{});
                Method myQuit = getClass().getMethod("handleQuit", new Class[]{});
                // All lookups finish before the helper is created, so a missing method leaves
                // mrjHelper null. A failing invoke can still leave some handlers registered.
                mrjHelper = appUtils.newInstance();
                setAbout.invoke(mrjHelper, new Object[]{this, myAbout});
                setPreferences.invoke(mrjHelper, new Object[]{this, myPreferences});
                setQuit.invoke(mrjHelper, new Object[]{this, myQuit});
                if (PlatformDebug.GENERAL.show())
                    LogSupport.message(this, "applicationInit", "Registered About, Preferences and Quit handlers in " + mrjHelper);
                    }
            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                    LogSupport.exception(this, "applicationInit", ex, true);
            }
        }
    }

    /**
     * Get the MIME type for this platform.  The platform provides the MIME type for some file types.
     *
     * @param f the file to get the MIME type for
     * @return the MIME type
     * @throws RuntimeException if the file is a directory instead of a real file
     */
    public String getMimeType(File f)
    {
        if (f.isDirectory())
            throw new RuntimeException("Attempted to use directory " + f + " as a file.");
        if (f.exists())
            {
            String fType = getFileType(f);
            for (int ix = 0; ix < macTypes.length; ix++)
                {
                // getFileType returns "????" for an unknown type, which matches no entry, so the
                // lookup falls through to the generic MIME mapping. If the type lookup fails, the
                // RuntimeException from getFileType propagates to the caller instead of falling
                // back.
                if (macTypes[ix].equals(fType))
                    return mimeTypes[ix];
            }
        }
        return super.getMimeType(f);
    }
    /**
     * Get the MIME type for this platform.  The platform provides the MIME type for some file types.
     *
     * @param name the name of the pathname to get the MIME type for
     * @return the MIME type
     * @throws RuntimeException if the file is a directory instead of a real file
     */
    public String getMimeType(String name)
    {
        File f = new File(name);
        // Directories and missing paths go straight to the generic mapping, so this overload never
        // throws the directory exception of getMimeType(File).
        if (f.exists() && (! f.isDirectory()))
            return(getMimeType(f));
        return super.getMimeType(name);
    }

    /**
     * Determine the best temporary directory to use.  If a temporary directory already exists on the platform
     * then that is the best one to use.  If one does not exist, then this function returns your best guess of
     * where the temporary directory should be.
     *
     * @return a File instance pointing to the directory or your best guess if a directory does not exist
     */
    public File getTempDir()
    {
        // The first directory found is cached for the life of this object. Later changes to the
        // file system or properties are not seen.
        if (tempDirCache != null)
        {
            return tempDirCache;
        }

        // Fallback order: the Mac temporary folder, then java.io.tmpdir, then ~/.tmpdir, then
        // /tmp. Each is accepted if it already exists as a directory or can be created.
        File f = null;
        try
        {
            f = findMacFolder(tmpFolderType);
            if (f != null)
            {
                if (f.isDirectory())
                {
                    tempDirCache = f;
                    return tempDirCache;
                }
                else if (f.mkdirs())
                {
                    tempDirCache = f;
                    return tempDirCache;
                }
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getTempDir", Debug.getStackTrace(t));
        }

        // System property for temp directory
        String prop = System.getProperty("java.io.tmpdir");
        if (prop != null)
        {
            f = new File(prop);
            if (f.isDirectory())
            {
                tempDirCache = f;
                return tempDirCache;
            }
            else if (f.mkdirs())
            {
                tempDirCache = f;
                return tempDirCache;
            }
        }

        // Temp directory based on user home directory
        prop = System.getProperty("user.home");
        if (prop != null)
        {
            f = new File(prop, ".tmpdir");
            if (f.isDirectory())
            {
                tempDirCache = f;
                return tempDirCache;
            }
            else if (f.mkdirs())
            {
                tempDirCache = f;
                return tempDirCache;
            }
        }

        // Last guess
        f = new File("/tmp");
        // /tmp is cached even if mkdirs fails, so this method never returns null.
        f.mkdirs();
        tempDirCache = f;
        return tempDirCache;
    }

    /**
     * Get the Operating System's preference directory for this user
     *
     * @return File that represents the directory to use, null is invalid
     */
    public File getPreferencesDir()
    {
        if (prefDirCache != null)
        {
            return prefDirCache;
        }

        File f = null;

        try
        {
            // Fallback order: the Mac preferences folder, then ~/Library/Preferences, then the
            // home directory itself. Null is returned only when user.home is unset.
            f = findMacFolder(prefFolderType);
            if (f != null)
            {
                if (f.isDirectory())
                {
                    prefDirCache = f;
                    return prefDirCache;
                }
                else if (f.mkdirs())
                {
                    prefDirCache = f;
                    return prefDirCache;
                }
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getPreferencesDir", Debug.getStackTrace(t));
        }

        // Use the default Mac OSX preferences directory
        String userhome = System.getProperty("user.home");
        if (userhome != null)
        {
            f = new File(userhome, "Library/Preferences");
            // The existence check is repeated after mkdirs because mkdirs can fail, or a
            // non-directory may already exist at this path.
            if (!f.exists())
            {
                f.mkdirs();
            }
            if (f.exists() && f.isDirectory())
            {
                prefDirCache = f;
                return prefDirCache;
            }

            // If we fail to find the correct folder return the user's home directory
            f = new File(userhome);
            if (f.exists())
            {
                prefDirCache = f;
                return prefDirCache;
            }
        }

        return null;
    }

    /**
     * Get the native path for the given file from the launch services.
     *
     * @param path the file to convert
     * @return the native path, or null if it cannot be determined
     * @throws IllegalArgumentException if path is null
     */
    public String getNativePath(File path)
    {
        if (path == null)
            throw new IllegalArgumentException("Cannot make native path from null File object.");

        Object result = null;
        try
        {
            // If the launch services method could not be found, invoke throws
            // NullPointerException, which is caught here and returns null.
            result = getNativePathMethod.invoke(launchServices, new Object[]{path});
        }
        catch (Exception ex)
        {
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "getNativePath", Debug.getStackTrace(ex));
            return null;
        }

        // Any non-String result is treated as "no answer" and is logged only in debug mode.
        if (result instanceof String)
            return (String) result;

        else if (PlatformDebug.GENERAL.show() && result != null)
            LogSupport.message(this, "getNativePath",
                               launchServices.getClass().getName() + "." + getNativePathMethod +
                               " returned instance of " + result.getClass().getName() + ": " + result);

        return null;
    }

    /**
     * Get the native path for the given pathname.
     *
     * @param path the pathname to convert
     * @return the native path, or null if it cannot be determined
     * @throws IllegalArgumentException if path is null
     */
    public String getNativePath(String path)
    {
        if (path == null)
            throw new IllegalArgumentException("Cannot make native path from null String object.");

        return getNativePath(new File(path));
    }

    /**
     * Adjust the file name to meet the file name and extension rules of the OperatingSystem.  A typical example
     * is the fact that file names in Microsoft Windows OS cannot contain any of the following characters:<BR>
     *
     * &nbsp;&nbsp;&nbsp;<tt>\ / : * ? &quot; &lt; &gt; |</tt>
     *
     * @param filename the String representation of the file name
     * @return a possibly altered String file name
     */
    public String filterFilename(String filename)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < filename.length(); i++)
        {
            char ch = filename.charAt(i);
            // Illegal characters are removed, not replaced. For example, "a/b" becomes "ab". A
            // null filename throws NullPointerException.
            if (ILLEGAL_FILENAME_CHARACTERS.indexOf(ch) == -1)
                b.append(ch);
        }

        return b.toString();
    }


    /**
     * Returns the File pointing to the executable for the application the OS recommends for opening
     * files with the specified MIME type.
     *
     * @param mimeType the MIME type of files you want to find the app for
     * @return a File pointing to the executable or null if the executable cannot be found
     */
    public File findAppByMIME(String mimeType)
    {
        // Null when the launch services class could not be loaded or instantiated in the
        // constructor.
        if (launchServices == null)
            return null;

        return launchServices.findAppByMIME(mimeType);
    }

    /**
     * Returns the File pointing to the executable for the application the OS recommends for opening
     * files with the specified extension.
     *
     * @param extension the file extension
     * @return a File pointing to the executable or null if the executable cannot be found
     */
    public File findAppByExtension(String extension)
    {
        if (launchServices == null)
            return null;

        return launchServices.findAppByExtension(extension);
    }

    public String getBundleID(File bundlePath)
    {
        // Null when the launch services class or this method could not be loaded.
        if (getBundleIDMethod == null)
            return null;

        Object result = null;
        try
        {
            result = getBundleIDMethod.invoke(launchServices, new Object[]{bundlePath});
        }
        catch (Exception ex)
        {
            result = null;
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "getBundleID", Debug.getStackTrace(ex));
        }

        if (result instanceof String)
            return (String) result;

        else if (PlatformDebug.GENERAL.show() && result != null)
            LogSupport.message(this, "getBundleID",
                               launchServices.getClass().getName() + "." + getBundleIDMethod +
                               " returned instance of " + result.getClass().getName() + ": " + result);

        return null;
    }

    public static File findAppByBundle(String bundle)
    {
        // This throws ClassCastException when the platform instance is not a MacOSXPlatform,
        // whereas findAppByCreator returns null in that case.
        MacOSXPlatform p = (MacOSXPlatform) Platform.getInstance();
        return p.findAppByBundle0(bundle);
    }

    public static File findAppByCreator(String creator)
    {
        try
        {
            MacOSXPlatform p = (MacOSXPlatform) Platform.getInstance();
            // A creator longer than four characters makes convertFileType throw. That is caught
            // below, so the method returns null.
            return p.findAppByCreator0(convertFileType(creator));
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    private File findAppByBundle0(String bundle)
    {
        if (findByBundleMethod == null)
            return null;

        Object result = null;
        try
        {
            result = findByBundleMethod.invoke(launchServices, new Object[]{bundle});
        }
        catch (Exception ex)
        {
            result = null;
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "findAppByBundle", Debug.getStackTrace(ex));
        }

        if (result instanceof File)
            return (File) result;

        else if (PlatformDebug.GENERAL.show() && result != null)
            LogSupport.message(this, "findAppByBundle",
                               launchServices.getClass().getName() + "." + findByBundleMethod +
                               " returned instance of " + result.getClass().getName() + ": " + result);

        return null;
    }

    private File findAppByCreator0(int creator)
    {
        if (findByCreatorMethod == null)
            return null;

        Object result = null;
        try
        {
            // Boxed because Method.invoke takes objects. Reflection unboxes the value for the int
            // parameter.
            result = findByCreatorMethod.invoke(launchServices, new Object[]{new Integer(creator)});
        }
        catch (Exception ex)
        {
            result = null;
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "findAppByCreator", Debug.getStackTrace(ex));
        }

        if (result instanceof File)
            return (File) result;

        else if (PlatformDebug.GENERAL.show() && result != null)
            LogSupport.message(this, "findAppByCreator",
                               launchServices.getClass().getName() + "." + findByCreatorMethod +
                               " returned instance of " + result.getClass().getName() + ": " + result);

        return null;
    }

    /**
     * Checks if the specified reference is to an executable on the Mac.
     * Notes:
     * <ul>
     *   <li>This is an exhaustive check, can take quite a while, and should be run in a
     *       separate thread if at all possible.</li>
     *   <li>This is necessary because there is very little support on Mac OS X for
     *       finding applications by name.</li>
     * </ul>
     *
     * @param appRef a String representation of an application name
     * @return a File pointing to the application, or null if not found
     */
    public File findAppByReference(String appRef)
    {
        // The reference is tried first as given, where a relative path resolves against the
        // working directory, and then with ".app" appended.
        File app = new File(appRef);
        if (app.exists())
            return app;

        // Check if adding ".app" will help
        if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
        {
            app = new File(appRef + APP_BUNDLE_EXTENSION);
            if (app.exists())
                return app;
        }

        // Check if reference is just name of Mac application
        if (appRef.indexOf(File.separator) == -1)
        {

            // Check search for bundle directly in "Applications" directory
            File appDir = new File(File.separator + APP_DIRECTORY_NAME);
            app = new File(appDir, appRef);
            if (app.exists())
                return app;
            if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
            {
                app = new File(appDir, appRef + APP_BUNDLE_EXTENSION);
                if (app.exists())
                    return app;
            }

            // Not there, try in subdirectories
            File[] subdirs = appDir.listFiles();
            if (subdirs != null)
            {
                for (int i = 0; i < subdirs.length; i++)
                {
                    File subdir = subdirs[i];
                    if (subdir.isDirectory())
                    {
                        app = new File(subdir, appRef);
                        // A plain-name match inside a subdirectory must be a regular file. The
                        // ".app" form may be a directory, since bundles are directories. Only one
                        // level of subdirectories is searched.
                        if (app.exists() && app.isFile())
                            return app;
                        if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
                        {
                            app = new File(subdir, appRef + APP_BUNDLE_EXTENSION);
                            if (app.exists())
                                return app;
                        }
                    }
                }
            }


            // Check if user has an "Applications" directory of their own...
            File home = new File(System.getProperty("user.home"));
            appDir = new File(home, APP_DIRECTORY_NAME);
            if (appDir.exists())
            {
                app = new File(appDir, appRef);
                if (app.exists())
                    return app;
                if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
                {
                    app = new File(appDir, appRef + APP_BUNDLE_EXTENSION);
                    if (app.exists())
                        return app;
                }
            }

            // ...with subdirs?
            subdirs = appDir.listFiles();
            if (subdirs != null)
            {
                for (int i = 0; i < subdirs.length; i++)
                {
                    File subdir = subdirs[i];
                    if (subdir.isDirectory())
                    {
                        app = new File(subdir, appRef);
                        if (app.exists() && app.isFile())
                            return app;
                        if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
                        {
                            app = new File(subdir, appRef + APP_BUNDLE_EXTENSION);
                            if (app.exists())
                                return app;
                        }
                    }
                }
            }

            // Last ditch effort: follow $PATH looking for just the given name. Do not recurse.
            String paths = getEnvironmentVariable("PATH");
            if (paths != null)
            {
                StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
                while (st.hasMoreTokens())
                {
                    // Get the next directory, and if it exists and is a directory ...
                    File dir = new File(st.nextToken());
                    if (dir.exists() && dir.isDirectory())
                    {
                        // ... check if it contains a file with the given name
                        app = new File(dir, appRef);
                        if (app.exists() && app.isFile())
                        {
                            return app;
                        }
                    }
                }
            }
        }
        return null;
    }

    /*------------------------------------------------------------------------
    - Platform Abstraction Layer.  Note that Mac OS X supports a lot of the
    - underlying interface calls, but an integration layer is provided
    - nevertheless, and the Mac OS X versions of the methods are preferred.
    -------------------------------------------------------------------------*/

    /**
     * Launch the given application with the "open" command.
     *
     * @param app  the File of the application executable to run
     * @return true if the launching process is still running
     */
    public boolean launchApp(File app)
    {
        return launchApp(app, null);
    }

    /**
     * Launch the given application with the "open" command, optionally opening a document with it.
     *
     * @param app  the File of the application executable to run
     * @param document the document to open, or null
     * @return true if the launching process is still running
     */
    public boolean launchApp(File app, File document)
    {
        // The array is sized to exactly the arguments used, because Runtime.exec rejects a null
        // element.
        String[] cmd = new String[3];
        if (document != null)
            cmd = new String[4];
        cmd[0] = "open";
        cmd[1] = "-a";
        cmd[2] = app.getAbsolutePath();
        if (document != null)
            cmd[3] = document.getAbsolutePath();
        try
        {
            Process p = Runtime.getRuntime().exec(cmd);
            ProcessUtils.ignoreProcessOutput(p);
            // The result reports only whether the "open" process was still running when checked.
            return ProcessUtils.isProcessRunning(p);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Open a file in the application the platform associates with it, using the "open" command.
     *
     * @param file the File to open
     * @return true if the launching process is still running
     */
    public boolean openFile(File file)
    {
        String[] cmd = new String[2];
        cmd[0] = "open";
        cmd[1] = file.getAbsolutePath();
        try
        {
            Process p = Runtime.getRuntime().exec(cmd);
            ProcessUtils.ignoreProcessOutput(p);
            return ProcessUtils.isProcessRunning(p);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Get the CPU frequency.
     *
     * @return the CPU's frequency
     */
    public long getCPUFrequency(int index)
    {
        // The index is ignored, so every CPU reports the same value, or -1 if the frequency is
        // unknown.
        return cpuFrequency;
    }

    /**
     * Handle the about apple menu item.
     */
    public void handleAbout()
    {
        if (PlatformDebug.GENERAL.show())
            LogSupport.message(this, "handleAbout", "processing About request.");
        if (application != null)
            application.doAbout();
    }

    /**
     * Handle the preferences menu item. method is reached via reflection, so the fact that this
     * does not look like it is used can be discarded.
     */
    public void handlePreferences()
    {
        if (PlatformDebug.GENERAL.show())
            LogSupport.message(this, "handlePreferences", "processing Preferences request.");
        if (application != null)
            application.doPreferences();
    }

    /**
     * Handle the quit apple menu item.
     */
    public void handleQuit()
    {
        if (PlatformDebug.GENERAL.show())
            LogSupport.message(this, "handleQuit", "processing Quit request.");
        if (application != null)
            application.doQuit();
    }

    /**
     * Converts a four character (or less, supports nulls) string into the MacOS inetger representation
     * used to identify the file type or creator.
     *
     * @param typeText the four character string to be converted into an int
     * @return the integer represention for the string
     */
    public static int convertFileType(String typeText)
    {
        if (typeText == null)
            return 0;

        // The length is checked in characters, which matches the byte count because MacRoman
        // encodes one byte per character. Null and "????" both map to 0, the same value
        // convertFileType(int) turns back into "????".
        if (typeText.length() > 4)
            throw new IllegalArgumentException("Invalid string for Mac file type: '" + typeText + "'");
        if (typeText.equals("????"))
            return 0;

        byte[] data = null;
        try
        {
            data = typeText.getBytes("MacRoman");
        }
        catch (Throwable t)
        {
            // Ignore the exception
        }
        if (data == null)
            return 0;

        int result = 0;
        for (int ix = 0; ix < 4; ix++)
        {
            int val = 0;
            if (ix < data.length)
            {
                val = data[ix];
            }
            // Masking with 0xff stops bytes at or above 0x80 from sign-extending over the bytes
            // already packed. Each missing character shifts in a zero byte, so "ab" packs to
            // 0x61620000.
            result = (result << 8) | (val & 0xff);
        }
        return result;
    }

    /**
     * Converts the Mac OS integer representation of the file type into a String.
     *
     * @param typeInt the integer representation of the file type
     * @return the String
     */
    public static String convertFileType(int typeInt)
    {
        // Zero is the "unknown" code and round-trips with convertFileType(String), which maps
        // "????" to 0.
        if (typeInt == 0) return "????";
        byte[] data = new byte[4];
        int strLen = 0;
        // Bytes are filled from the low end. strLen starts counting at the first nonzero byte, so
        // only trailing zero bytes are dropped. For example, 0x61620000 gives [61,62,00,00] and
        // strLen 2, which reads back as "ab". Zero bytes between characters are kept.
        for (int ix = 3; ix >= 0; ix--)
        {
            data[ix] = (byte) (typeInt & 0xff);
            typeInt >>= 8;
            if (strLen != 0 || data[ix] != 0)
            {
                strLen++;
            }
        }

        String result = null;
        try
        {
            result = new String(data, 0, strLen, "MacRoman");
        }
        catch (Throwable t)
        {
            result = "????";
        }
        return result;

    }

    /**
     * Method to get a folder on the mac.
     *
     * @param folderID the ID of the folder to search for
     * @return  File pointing to the folder passed in
     * @throws RuntimeException thrown if the folder cannot be located
     */
    private File findMacFolder(Integer folderID)
    {
        File f = null;

        try
        {
            // A static reflective call. Any failure is rethrown as a RuntimeException whose cause
            // is the unwrapped target exception. Both callers catch Throwable and move on to their
            // fallbacks.
            f = new File(findFolder.invoke(null, new Object[]{folderID}).toString());
            return f;
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                LogSupport.message(this, "findMacFolder", "Caught exception: " + Debug.getStackTrace(t));

            // Find the underlying exception
            Throwable src = null;
            if (t instanceof InvocationTargetException)
                src = ((InvocationTargetException) t).getTargetException();
            else
                src = t;

            // Create a descriptive exception
            String fInfo = folderID.getClass().getName() + " ";
            fInfo += Integer.toHexString(folderID.intValue());
            throw new RuntimeException("Error locating Mac folder (" + fInfo + ")", src);
        }
    }

    protected String getFileType(File f)
    {
        String fType = null;
        try
        {
            // Invoked statically (null receiver) with the path string. The returned number is a
            // packed four-character code.
            int t = ((Number) getFileTypeMethod.invoke(null, new Object[]
                {f.toString()})).intValue();
            fType = convertFileType(t);
            return fType;
        }
        catch (InvocationTargetException ex)
        {
            if (PlatformDebug.GENERAL.show())
            {
                LogSupport.exception(this, "getMimeType", ex, true);
                if (ex.getTargetException() instanceof Exception)
                    LogSupport.exception(this, "getMimeType", (Exception) ex.getTargetException(), true);
            }
            // Every failure, including a null method when FileManager could not be loaded, becomes
            // an unchecked RuntimeException. Reflection failures are unwrapped to their target for
            // the message.
            throw new RuntimeException("Error getting file type of " + f + ":\n" + ex.getTargetException());
        }
        catch (Throwable ex)
        {
            if (PlatformDebug.GENERAL.show())
                LogSupport.exception(this, "getMimeType", ex, true);
            throw new RuntimeException("Error getting file type of " + f + ":\n" + ex);
        }
    }

    /**
     * Safely get an environment variable, logging any failure.
     *
     * @param variableName the environment variable name to get
     * @return the value of the environment variable, or null
     */
    private String getEnvironmentVariable(String variableName)
    {
        try
        {
            // Any failure is logged and treated as an unset variable.
            return System.getenv(variableName);
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getEnvironmentVariable", Debug.getStackTrace(t));
            return null;
    }
    }

    /**
     * Static method which returns the CarbonLock from the MacOSXPlatform impl.
     *
     * @return the current platform implementation's CarbonLock.  May be null
     * if platform is not a Mac OS X implementation.
     */
    public static CarbonLock getCarbonLock()
    {
        try
        {
            // If the platform is not a MacOSXPlatform, the cast throws, and that is caught below
            // to return null.
            MacOSXPlatform macPlat = (MacOSXPlatform) Platform.getInstance();
            if (macPlat == null)
                return null;

            return macPlat.getCarbonLockInstance();

        }
        catch (Throwable ignored)
        {
            return null;
        }

    }

    /**
     * Subclasses supply runCarbon. The typed runCarbonXxx helpers run the operation and then read
     * its result.
     */
    public abstract static class CarbonLock
    {
        /**
         * Runs the provided operation inside of a Carbon thread lock.  Use
         * runCarbonXxx methods as appropriate for the return type expected
         * from the operation.
         *
         * @param operation the provided operation to run. May not be null.
         * @see #runCarbonBool(RunnableResult)
         * @see #runCarbonInt(RunnableResult)
         */
        public abstract void runCarbon(Runnable operation);

        /**
         * Runs the provided operation inside a Carbon thread lock.  The
         * operation's short-circuit RunnableResult return is pulled as soon
         * as the operation has completed.
         *
         * @param operation the short-circuit returning operation.  May not
         * be null
         * @return the boolean result conveyed by the operation under the
         * wait-lock.  Note if the operation conveys other than a bool
         * result, this method will simply return false always.
         */
        public boolean runCarbonBool(RunnableResult operation)
        {
            // The result getters are read only after runCarbon returns, so run() must store its
            // result before it finishes. Subclasses that override no getter yield false, 0, 0.0,
            // "" or null.
            this.runCarbon(operation);
            return operation.boolResult();
        }

        public int runCarbonInt(RunnableResult operation)
        {
            this.runCarbon(operation);
            return operation.intResult();
        }

        public double runCarbonDbl(RunnableResult operation)
        {
            this.runCarbon(operation);
            return operation.dblResult();
        }

        public String runCarbonStr(RunnableResult operation)
        {
            this.runCarbon(operation);
            return operation.strResult();
        }

        public Object runCarbonObj(RunnableResult operation)
        {
            this.runCarbon(operation);
            return operation.objResult();
        }

    }

    /**
     * A Runnable that can also carry a result. Each getter returns a fixed default unless the
     * subclass overrides it for the type it produces.
     */
    public abstract static class RunnableResult
        implements Runnable
    {
        public abstract void run();

        public boolean boolResult()
        {
            return false;
        }

        public int intResult()
        {
            return 0;
        }

        public double dblResult()
        {
            return 0.0;
        }

        public String strResult()
        {
            return "";
        }

        public Object objResult()
        {
            return null;
        }
    }


    /**
     * Instance method which returns the CarbonLock from the MacOSXPlatform impl,
     * creating it on first use.
     *
     * @return the shared CarbonLock.
     */
    public CarbonLock getCarbonLockInstance()
    {
        // The first check is a lock-free fast path. The check is repeated inside the synchronized
        // block so that concurrent first callers through this instance create only one lock.
        if (theLock != null)
            return theLock;

        Debug.lockEnter(this, "getCarbonLockInstance", null, this);
        try
        {
            synchronized (this)
            {
                if (theLock == null)
                    theLock = new OSXCarbonLock();
            }
        }
        finally
        {
            // This is in finally so the lockLeave trace pairs with lockEnter even if constructing
            // the lock throws.
            Debug.lockLeave(this, "getCarbonLockInstance", null, this);
        }

        return theLock;
    }


    /**
     * The native Mac OSX Carbon thread lock impl.  This lock should always
     * be the same semaphore in the VM.
     */
    public static final class OSXCarbonLock
        extends CarbonLock
    {
        private static final Object semaphore = new Object();

        public void runCarbon(Runnable operation)
        {
            // The semaphore is static, so every OSXCarbonLock instance serialises on the same
            // monitor. The operation runs on the caller's thread. Java monitors are reentrant, so
            // a nested runCarbon on the same thread does not block.
            synchronized (semaphore)
            {
                operation.run();
            }
        }

        public String toString()
        {
            // Includes both identities, so logs can show whether different lock instances share
            // the same semaphore.
            return "OSXCarbonLock " + this.hashCode() + ",semaphore=" + semaphore;
        }
    }

}
