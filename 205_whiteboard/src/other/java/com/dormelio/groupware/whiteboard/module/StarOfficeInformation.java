package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeClassLoader;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.File;
import java.io.IOException;

/**
 * Information about the StarOffice or OpenOffice installation.
 * <p>
 */
public class StarOfficeInformation
{
    /** Localization information */
    private static I18n i18n = new I18n(new Object()
    {
    });

    /** preferences pathname */
    public static final String STAR_OFFICE_PATH_PREF = ".StarOfficeAppPath";

    /** default pathname */
    public static final String STAR_OFFICE_PATH_DEFAULT = "";

    /**
     * required JAR files. Note that the order of this list is not random. When
     * the functions locating the necessary JAR files check the contents of the
     * target folder, this list will be used to determine the order of checking.
     */
    public static String[] JARS = { "jurt.jar", "ridl.jar", "unoil.jar",
            "juh.jar" };

    /** supported extensions */
    public static final String[] STAR_OFFICE_EXTENSIONS = { "sxi", "sdd",
            "sdp", "odp", "sti", "otp" };

    /** OOo bundle identifier for Mac OOo 1.x versions */
    public static final String MAC_OOo1x_BUNDLE_ID = "org.OpenOffice.Start";

    /** OOo bundle identifier for Mac OOo 2.x versions */
    public static final String MAC_OOo2x_BUNDLE_ID = "org.openoffice.script";

    /** Possible launch paths for OOo 2.x versions on Mac OS X */
    private static final String[] MAC_OOo2x_BUNDLE_LAUNCH_PATH = {
            "Contents/MacOS/soffice", "Contents/MacOS/program/soffice" };

    /** Reason for OOo installation being deemed invalid */
    private static String invalidReason = "";

    /** The single instance of this class */
    private static StarOfficeInformation instance = null;

    /** Is the installation valid */
    private static boolean isValidInstallation;

    /** StarOffice program path */
    private String starOfficeProgramPath;

    /** StarOffice application path */
    private String starOfficeApplicationPath;

    /** StarOffice class path */
    private String starOfficeClassPath;

    /** StarOffice executable path */
    private String starOfficeExecutable = null;

    /** StarOffice is running */
    private boolean running = false;

    /** Whether X11 is required */
    private boolean needX11 = false;

    /** A loader for the StarOffice application */
    private StarOfficeLoaderInterface loader = null;

    /** Reference to this class file */
    static Class moduleClass;

    private StarOfficeInformation()
    {
        // Starts with every path empty and the installation invalid until
        // setStarOfficeApplicationPath supplies a path.
        resetData();
    }

    /**
     * Used to get the single instance of this class
     * 
     * @return the single instance.
     */
    public static StarOfficeInformation instance()
    {
        // Created lazily on first call and then shared by all callers. The validity flag and
        // invalid reason are static, so they are shared regardless.
        if (instance == null)
        {
            instance = new StarOfficeInformation();
        }
        return instance;
    }

    /**
     * Method - resetData
     * <p>
     * Clears the StarOffice installation data
     */
    private void resetData()
    {
        // Also clears the application path, so a nonexistent path given to
        // setStarOfficeApplicationPath is not kept. disposeLoader stops any running loader.
        starOfficeProgramPath = "";
        starOfficeApplicationPath = "";
        starOfficeClassPath = "";
        starOfficeExecutable = "";
        needX11 = false;
        running = false;
        invalidReason = "Installation Information Cleared";
        isValidInstallation = false;
        disposeLoader();
    }

    /**
     * Method - getStarOfficeProgramPath
     * <p>
     * 
     * @return The path to the program
     */
    public String getStarOfficeProgramPath()
    {
        return starOfficeProgramPath;
    }

    private static boolean containsJARs(File dir)
    {
        // These two early returns leave invalidReason unchanged; only a missing JAR overwrites it.
        if (dir == null) return false;
        if (!dir.isDirectory()) return false;

        // Stops at the first missing JAR in JARS order, and that JAR is the one named in
        // invalidReason.
        for (int i = 0; i < JARS.length; i++)
        {
            File jar = new File(dir, JARS[i]);
            if (!jar.isFile())
            {
                // We need to set this here as it is used in the error
                // message we get from the environment properties dialog.
                invalidReason = i18n.getString(
                        "StarOfficeInformation.missingJar", JARS[i]);
                return false;
            }
        }
        return true;
    }

    private static File findMacClasses(File bundle)
    {
        // Tries candidate folders in a fixed order and returns the first one holding all JARS.
        // Each failed probe overwrites invalidReason, and if every probe fails, the final message
        // names the bundle instead.
        File tmp;
        File contents = new File(bundle, "Contents");

        // Contents/program/classes

        tmp = new File(new File(contents, "program"), "classes");
        if (containsJARs(tmp)) return tmp;

        // Contents/MacOS/program/classes

        tmp = new File(new File(new File(contents, "MacOS"), "program"),
                "classes");
        if (containsJARs(tmp)) return tmp;

        // Contents/MacOS/classes

        tmp = new File(new File(contents, "MacOS"), "classes");
        if (containsJARs(tmp)) return tmp;

        // Contents/Resources/Java/program/classes

        File resJava = new File(new File(contents, "Resources"), "Java");
        tmp = new File(new File(resJava, "program"), "classes");
        if (containsJARs(tmp)) return tmp;

        // Check for classes anyway

        tmp = new File(resJava, "classes");
        if (containsJARs(tmp)) return tmp;

        // Check for JARs directly in Contents/Resources/Java

        if (containsJARs(resJava)) return resJava;

        // Check program/classes beside the bundle

        File parent = new File(bundle.getParent());
        // The last candidate sits beside the bundle rather than inside it.
        tmp = new File(new File(parent, "program"), "classes");
        if (containsJARs(tmp)) return tmp;

        invalidReason = i18n.getString("StarOfficeInformation.noMacClasses",
                bundle.getPath());
        return null;
    }

    private static File findClassPath(File app)
    {
        // 202 is Mac OS X
        if (Platform.getOS() == 202)
        {
            // On Mac OS X the argument is the application bundle, and the result may be null.
            return findMacClasses(app);
        }
        else
        {
            // Elsewhere the argument is the executable, and "classes" is looked for in its folder.
            // The File is returned even when it does not exist, so this branch never yields null
            // and callers must check isDirectory.
            File file = new File(app.getParent(), "classes");
            if (!file.exists())
            {
                invalidReason = i18n.getString("StarOfficeInformation.noClasses",
                        app.getPath());
            }
            return file;
        }
    }

    /**
     * Method - getStarApplicationPath
     * <p>
     * 
     * @return The path to the application
     */
    public String getStarApplicationPath()
    {
        return starOfficeApplicationPath;
    }

    /**
     * Method - setStarOfficeApplicationPath
     * <p>
     * 
     * @param starOfficeApplicationPath
     *            The path to the application.
     */
    public void setStarOfficeApplicationPath(String starOfficeApplicationPath)
    {
        // The running loader is stopped whenever the path changes or either side is null, since it
        // was built for the old installation.
        if (this.starOfficeApplicationPath == null
                || starOfficeApplicationPath == null
                || !this.starOfficeApplicationPath
                        .equals(starOfficeApplicationPath))
        {
            disposeLoader();
        }
        this.starOfficeApplicationPath = starOfficeApplicationPath;
        File file = new File(starOfficeApplicationPath);
        if (file.exists())
        {
            try
            {
                // The canonical form resolves links and relative parts. If that fails, the
                // absolute path is used instead.
                File canonical = file.getCanonicalFile();
                if (canonical != null) file = canonical;
            }
            catch (Throwable t)
            {
                if (WhiteboardDebug.STAROFFICE.show())
                {
                    Debug.message(this, "setStarOfficeApplicationPath",
                            "Exception getting canonical form of " + file
                                    + ": " + Debug.getStackTrace(t));
                }
                file = file.getAbsoluteFile();
            }

            try
            {
                // May replace the stored application path, for example with the Mac bundle path.
                // Failures are only logged, so fields set before the exception stay as they are.
                initializePaths(file);
            }
            catch (Exception ex)
            {
                if (WhiteboardDebug.STAROFFICE.show())
                {
                    Debug.message(this, "setStarOfficeApplicationPath",
                            "Exception initializing paths of " + file + ": "
                                    + Debug.getStackTrace(ex));
                }
            }
        }
        else
        {
            resetData();
        }
    }

    /**
     * Method - getInvalidReason
     * <p>
     * 
     * @return A string containing the reason why we don't have a valid install
     */
    public static String getInvalidReason()
    {
        return invalidReason;
    }

    /**
     * Method - getStarOfficeClassPath
     * <p>
     * 
     * @return The path to the class folder
     */
    public String getStarOfficeClassPath()
    {
        return starOfficeClassPath;
    }

    /**
     * Method - isValid
     * <p>
     * 
     * @return Whether the StarOffice installation paths are valid
     */
    public boolean isValid(String starOfficeClassPath,
            String starOfficeApplicationPath)
    {
        // Reset first, so that a passing check does not report a stale reason from an earlier
        // call.
        invalidReason = "Valid Installation";
        if (starOfficeApplicationPath == null
                || starOfficeApplicationPath.length() == 0)
        {
            invalidReason = i18n.getString(
                    "StarOfficeInformation.emptyAppPath", "Empty Path");
            return false;
        }
        try
        {
            if (starOfficeClassPath == null || starOfficeClassPath.length() == 0)
            {
                invalidReason =
                         i18n.getString("StarOfficeInformation.noClasses",
                         "Empty Path");
                return false;
            }
            // Both checks may overwrite invalidReason. This method does not set
            // isValidInstallation; initializePaths and validateApp do.
            boolean valid = isValidApp(starOfficeApplicationPath)
                    && containsJARs(new File(starOfficeClassPath));
            return valid;
        }
        catch (Throwable t)
        {
            invalidReason = t.toString();
            if (WhiteboardDebug.STAROFFICE.show())
            {
                Debug.message(this, "isValid", Debug.getStackTrace(t));
            }
        }
        return false;
    }

    /**
     * Method - isValid returns whether the installation was found valid by
     * the last check.
     * 
     * @return Whether the installation is a valid OOo installation
     */
    public boolean isValid()
    {
        return isValidInstallation;
    }

    /**
     * Method - validateApp verifies that the instance's provided installation
     * paths are valid OOo installation paths.
     * 
     * @return Whether the instance's provided installation paths point to a
     *         valid OOo installation
     */
    public boolean validateApp()
    {
        // Checks only the application path, not the stored class path, yet it updates the shared
        // validity flag.
        isValidInstallation = isValidApp(starOfficeApplicationPath);
        return isValidInstallation;
    }

    /**
     * Determines whether the provided OpenOffice.org/StarOffice application is
     * a valid application. If the application is not valid, then
     * <code>invalidReason</code> will be set to a message explaining why
     * specified application is invalid.
     * 
     * @param applicationPath  Pathname of the OOo application
     * @return Whether the provided application path points to a valid
     *         OpenOffice.org/StarOffice application
     */
    public static boolean isValidApp(String applicationPath)
    {
        if (applicationPath == null || applicationPath.length() == 0)
        {
            invalidReason = i18n.getString("StarOfficeInformation.noApp");
            return false;
        }

        boolean available = true;
        File app = new File(applicationPath);
        // On Mac OS X the path is a bundle folder, so only existence is tested. Elsewhere it must
        // be a regular file.
        if (Platform.getOS() == 202)
        {
            if (!app.exists())
            {
                invalidReason = i18n.getString(
                        "StarOfficeInformation.badMacOOoApp", applicationPath);
                return false;
            }
            // The launch file resolved inside the bundle must exist as well.
            String programPath = findProgramPath(applicationPath);
            if (applicationPath != programPath && programPath != null)
            {
                File app2 = new File(programPath);
                if (!app2.exists())
                {
                    invalidReason = i18n.getString(
                            "StarOfficeInformation.badMacOOoApp", programPath);
                    return false;
                }
            }
        }
        else
        {
            available = app.isFile();
        }
        File folder = findClassPath(app);

        // Only the Mac search returns null, and it has already set the reason.
        if (folder == null) return false;

        available = available && folder.isDirectory();
        // containsJARs sets invalidReason to the missing JAR; the debug message adds the folder
        // searched.
        if (available && !containsJARs(folder))
        {
            available = false;
            if (WhiteboardDebug.STAROFFICE.show())
            {
                Debug.message((moduleClass == null ? (moduleClass = class$("com.dormelio.groupware.whiteboard.module.StarOfficeInformation")) : moduleClass), "isValidApp",
                        "Could not find necessary JARs in " + folder);
            }
        }
        return available;
    }

    private String initializePaths(File exec)
    {
        File jarDir = null;
        if (exec == null || !exec.exists())
        {
            resetData();
        }
        else
        {
            switch(Platform.getOS())
            {
                case 202:
                    InfoDotPlist infoPlist = null;
                    try
                    {
                        infoPlist = new InfoDotPlist(exec.getPath(), false);
                        // needX11 is set when the bundle's executable name does not start with
                        // "soffice". If Info.plist cannot be read, the previous value stays.
                        needX11 = !infoPlist.getExecutable().startsWith(
                                "soffice");
                    }
                    catch (IOException ex)
                    {
                        infoPlist = null;
                    }
                    // A bundle under the temp folder is replaced by the registered application.
                    // The loop polls every 250 ms, for at most 10 s, until getAppByExtensions
                    // returns a different path, and an interrupt ends the wait early.
                    if (exec.getPath().startsWith(Platform.getTempDir().getPath()))
                    {
                        try
                        {
                            int exists = 0;
                            for (File newExec = getAppByExtensions(); 
                                exec.getPath().equals(newExec.getPath()) && exists++ < 40;
                                newExec = getAppByExtensions())
                            {
                                try
                                {
                                    Thread.currentThread().sleep(250);
                                }
                                catch (InterruptedException ex2)
                                {
                                    break;
                                }
                            }
                        }
                        catch (Exception ex1)
                        {
                            // Any failure while polling becomes a RuntimeException carrying only
                            // the message. setStarOfficeApplicationPath catches and logs it.
                            throw new RuntimeException(ex1.getMessage());
                        }
                        // Queried again, so the result may be null, which resets everything below.
                        exec = getAppByExtensions();
                    }
                    if (exec == null)
                    {
                        resetData();
                    }
                    else
                    {
                        // The first launch path is preferred. The second is used without checking
                        // that it exists.
                        File efile = new File(exec, MAC_OOo2x_BUNDLE_LAUNCH_PATH[0]);
                        if (!efile.isFile())
                        {
                            efile = new File(exec, MAC_OOo2x_BUNDLE_LAUNCH_PATH[1]);
                        }
                        starOfficeProgramPath = efile.getPath();
                        starOfficeApplicationPath = exec.getPath();

                        jarDir = findClassPath(exec);
                        if (jarDir != null)
                        {
                             starOfficeClassPath = jarDir.getPath();
                             // The executable is recorded only when a class folder is found;
                             // otherwise it keeps its earlier value.
                             starOfficeExecutable = starOfficeProgramPath;
                        }
                        else
                        {
                            starOfficeClassPath = "";
                        }
                    }
                    break;

                default:
                    if (!exec.isFile())
                    {
                       resetData();
                    }
                    else
                    {
                        // Outside Mac OS X the program path and the application path are the same
                        // file.
                        starOfficeProgramPath = exec.getPath();
                        starOfficeApplicationPath = starOfficeProgramPath;

                        jarDir = findClassPath(exec);
                        if (jarDir != null && jarDir.isDirectory())
                        {
                             starOfficeClassPath = jarDir.getPath();
                             starOfficeExecutable = starOfficeProgramPath;
                        }
                        else
                        {
                            starOfficeClassPath = "";
                        }
                    }
                    break;
            }
        }
        // Always recomputed, even after resetData. In that case the empty paths make it false with
        // the empty-path reason.
        isValidInstallation = isValid(starOfficeClassPath,
                                      starOfficeApplicationPath);
        if (WhiteboardDebug.STAROFFICE.show())
        {
            Debug.message(this, "initializePaths",
                    "prog path: " + starOfficeProgramPath
                            + "\n    app path: " + starOfficeApplicationPath
                            + "\n    class path: " + starOfficeClassPath
                            + (isValidInstallation ? " Valid"
                                : " *** NOT VALID *** " + invalidReason));
        }
        return starOfficeProgramPath;
    }

    private static String findProgramPath(String appPath)
    {
        File app = new File(appPath);
        InfoDotPlist infoPlist;
        // Returns "" rather than null when nothing fits.
        String starOfficeProgramPath = "";
        if (app != null && app.exists())
        {
            switch(Platform.getOS())
            {
                case 202:
                    infoPlist = null;
                    try
                    {
                        // An unreadable Info.plist leaves the result empty.
                        infoPlist = new InfoDotPlist(app.getPath(), false);
                    }
                    catch (IOException ex)
                    {
                        infoPlist = null;
                    }
                    if (infoPlist != null && app != null)
                    {
                        // Candidates are tried in order: the two bundle launch paths, then
                        // soffice.bin in MacOS, then in MacOS/program. The last one is kept even
                        // if missing.
                        File file = new File(app, MAC_OOo2x_BUNDLE_LAUNCH_PATH[0]);
                        if (!file.isFile())
                        {
                            file = new File(app, MAC_OOo2x_BUNDLE_LAUNCH_PATH[1]);
                        }
                        if (!file.isFile())
                        {
                            // fall back to soffice.bin
                            file = new File(app, "Contents/MacOS/soffice.bin");
                        }
                        if (!file.isFile())
                        {
                            // fall back to soffice.bin
                            file = new File(app, "Contents/MacOS/program/soffice.bin");
                        }

                        // try to find the OOo classes somewhere
                        if (findClassPath(app) == null)
                        {
                            // Without a class folder there is no usable program path. The search
                            // also overwrites invalidReason.
                            starOfficeProgramPath = "";
                        }
                        else
                        {
                            starOfficeProgramPath = file.getPath();
                        }
                    }
                    break;
    
                default:
                    if (app.isFile())
                    {
							// The file counts as the program only if a classes folder sits beside
							// it.
							File JarDir = findClassPath(app);
							if(JarDir != null && JarDir.isDirectory())
							{
									starOfficeProgramPath = app.getPath();
							}
							else starOfficeProgramPath = "";	// No classes!
					}
                    break;
            }
        }
        return starOfficeProgramPath;
    }

    /**
     * Method - getAppByExtensions
     * Finds the first existing application registered for one of the
     * supported extensions.
     * 
     * @return The path to the first app found
     */
    public static File  getAppByExtensions()
    {
        // Extensions are tried in STAR_OFFICE_EXTENSIONS order, so that order decides which
        // registered application wins. Returns null if none is found.
        for (int i = 0; i < STAR_OFFICE_EXTENSIONS.length; i++)
        {
		    File execFile = Platform.findAppByExtension(
                                    STAR_OFFICE_EXTENSIONS[i]);
			if (execFile != null && execFile.exists())
            {
					if (WhiteboardDebug.STAROFFICE.show())
                    {
						Debug.message((moduleClass == null ? (moduleClass = class$("com.dormelio.groupware.whiteboard.module.StarOfficeInformation")) : moduleClass), "getAppByExtensions", 
									STAR_OFFICE_EXTENSIONS[i] + " => " + execFile);
					}
                    return execFile;
			}
        }
        return null;
    }

    /**
     * Method - needsX11
     * <p>
     * 
     * @return Whether X11 needs to be brought forward
     */
    public boolean needsX11()
    {
        return needX11;
    }

    /**
     * Method - getStarOfficeExecutable
     * <p>
     * 
     * @return The path to the executable
     */
    public String getStarOfficeExecutable()
    {
        return starOfficeExecutable;
    }

    /**
     * Method - disposeLoader
     * <p>
     * Disposes StarOffice and clears the loader.
     */
    public void disposeLoader()
    {
        // Stops StarOffice before dropping the reference, so the reference is not lost while it is
        // still running.
        if(loader != null)
        {
           loader.stopStarOffice();
        }
        loader = null;
    }

    /**
     * Method - getLoader
     * <p>
     * 
     * @return Our loader
     */
    public StarOfficeLoaderInterface getLoader()
    {
        return loader;
    }

    /**
     * Method - createLoader
     * <p>
     * Creates a loader for the StarOffice application if possible.
     */
    public StarOfficeLoaderInterface createLoader(I18n i18n,
                                                  String host,
                                                  String port)
    {
        StarOfficeClassLoader classLoader = null;

        // The old loader is stopped here but replaced only once a new one is built. On failure the
        // field ends up null.
        if(loader != null)
        {
            loader.stopStarOffice();
        }
        if(classLoader == null)
        {
            // A new class loader over the installation's class path is built on every call, so
            // getStarOfficeClassPath must already be set.
            classLoader = 
                StarOfficeClassLoader.StarOfficeClassLoaderFactory(
                                            getClass().getClassLoader());
            classLoader.setClassPath(getStarOfficeClassPath());
        }
        try
        {
            // StarOfficeLoader is resolved by name through that class loader and must implement
            // StarOfficeLoaderInterface. It is started with the stored program path.
            Class loaderClass = classLoader.loadClass("StarOfficeLoader", true);
            loader = (StarOfficeLoaderInterface)loaderClass.newInstance();
            loader.initialize(host, port, getStarOfficeProgramPath(), i18n);
        }
        catch(Exception e)
        {
            // Any failure is printed and yields null, so callers must check the result.
            e.printStackTrace();
            loader = null;
        }
        return loader;
    }

    /**
     * Method - isRunning
     * <p>
     * 
     * @return Whether StarOffice is running
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Method - setRunning
     * <p>
     * 
     * @param running Whether StarOffice is running
     */
    public void setRunning(boolean running)
    {
        // This flag is separate from the loader; only this setter and resetData change it.
        this.running = running;
    }

/**
 * Resolves the class by name for the cached moduleClass, which serves as the debug message source
 * in static methods. A missing class surfaces as NoClassDefFoundError.
 */
static Class class$(String className)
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
