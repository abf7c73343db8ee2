package com.dormelio.platform.macos;

import com.dormelio.platform.AppLookupAPI;
import com.dormelio.platform.MacCommonBase;

import java.io.File;

/**
 * JNI interface to Mac OS X LaunchServices.  The LS library calls must be
 * run in the Carbon thread.
 *
 */
public class LaunchServicesJNI implements AppLookupAPI
{
    /** If no applications are found for the particular lookup, this value
        is returned. */
    public static final int kLSApplicationNotFoundErr = -10814;

    static
    {
        // The native library loads on first use of the class, before any lookup can run.
        System.loadLibrary("LaunchServices");
    }

    /**
     * Fetched lazily on the first lookup rather than at class load.
     */
    private static MacCommonBase.CarbonLock carbonLock = null;


    /**
     * Find an application based on the given extension.
     *
     * @param extension     The file extension.
     * @param path          The ouput buffer for the full path.
     * @return              The status code.
     */
    static native int appForExtensionNative(String extension,
        StringBuffer path);


    /**
     * Find an application based on the given creator code.
     *
     * @param creatorCode   The creator code for which we search.
     * @param path          The ouput buffer for the full path.
     * @return              The status code.
     */
    static native int appForCreatorNative(int creatorCode, StringBuffer path);


    /** MIME lookup is not supported; always returns null. */
    public File findAppByMIME(String mimeType)
    {
        return (null);
    } // findAppByMIME()


    /** Find the application bound to the given file extension. */
    public File findAppByExtension(String extension)
    {
        // The native call writes the application path into this buffer; 4096 is only the initial
        // capacity.
        StringBuffer path = new StringBuffer(4096);
        int err = 0;

        // Null or empty extensions are rejected before any native call is made.
        if (extension == null || extension.length() < 1)
        {
            throw new IllegalArgumentException("Invalid extension binding: "
                + extension);
        }

        if (carbonLock == null)
        {
            carbonLock = MacCommonBase.getCarbonLock();
        }
        err = carbonLock.runCarbonInt(new Runnable()
            {
                public void run()
                {
                    // NOTE: Runs in MacOS main thread
                    LaunchServicesJNI.appForExtensionNative(extension, path);
                }
            }
        );

        // "No application found" is returned as null rather than as an exception.
        if (err == kLSApplicationNotFoundErr)
        {
            return (null);
        }
        else if (err != 0)
        {
            throw new RuntimeException(
                "Mac OS Error finding app for extension " + extension +
                ": " + err);
        }
        else if (path.length() < 1)
        {
            return (null);
        }
        return (new File(path.toString()));
    } // findAppByExtension()


    /**
     * This method only returns applications that are registered through
     * LaunchServices. This isn't necessarily all of the applications that
     * are installed with the OS.
     */
    public File findAppByCreator(int creatorCode)
    {
        StringBuffer path = new StringBuffer(4096);
        int err = 0;

        // No argument check here; any int is passed to the native lookup, and the error message
        // prints it in hex.
        if (carbonLock == null)
        {
            carbonLock = MacCommonBase.getCarbonLock();
        }
        err = carbonLock.runCarbonInt(new Runnable()
            {
                public void run()
                {
                    // NOTE: Runs in MacOS main thread
                    appForCreatorNative(creatorCode, path);
                }
            }
        );

        if (err == kLSApplicationNotFoundErr)
        {
            return (null);
        }
        else if (err != 0)
        {
            throw new RuntimeException(
                "Mac OS Error finding app for Creator code 0x" + Integer.toHexString(creatorCode) +
                ": " + err);
        }
        else if (path.length() < 1)
        {
            return (null);
        }
        return (new File(path.toString()));
    } // findAppByCreator()


    /**
     * Simple test harness, usage: "<extension> ..."
     */
    public static void main(String[] args)
    {
        LaunchServicesJNI ls = new LaunchServicesJNI();
        File app;

        for (int ix = 0; ix < args.length; ix++)
        {
            try
            {
                app = ls.findAppByExtension(args[ix]);
                // Prints F for a file, D for a directory, ? for something that exists but is
                // neither, and nothing when the path does not exist or no app was found.
                System.err.println("'" + args[ix] + "' mapped to " +
                    app + " " + (app == null ? "" : (app.isFile() ? "F" : (app.isDirectory() ? "D" : (app.exists() ? "?" : "")))));
            }
            catch (Exception ex)
            {
                System.err.println("Error processing " + args[ix]);
                ex.printStackTrace();
            }
        }

        // Exits with status 0 even if some lookups failed.
        System.exit(0);
    } // main()

} // class LaunchServicesJNI
