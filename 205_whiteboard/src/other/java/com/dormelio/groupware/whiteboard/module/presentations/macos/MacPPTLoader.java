package com.dormelio.groupware.whiteboard.module.presentations.macos;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Class to natively load a powerpoint presentations on OSX.
 */
public class MacPPTLoader implements PowerPointLoader {
    /**
     * Indexed by slideType - 1, so slideType 1 selects "faster" and 2 selects "better"; the chosen
     * word is passed to the import script.
     */
    private static final String[] EXPORT_IMAGE_TYPE = {"faster", "better"};
    private static final String PPT_CREATOR_CODE = "PPT3";
    private static final String IMPORT_SCRIPT = "PPTImporter.scpt";
    private static final String IMPORT_SCRIPT_vX = "PPTvXImporter.scpt";
    /**
     * True when the 10.3+ check fails; load then runs the vX script instead of the standard one.
     */
    private static final boolean IS_JAGUAR = !Platform.checkOSVersion(202, "10.3+");
    private static boolean loadedOK = false;
    private static boolean hasPPT = false;
    private static String pptAppNative = null;

    static {
        // All setup below runs only for this OS code; on any other, loadedOK and hasPPT stay false
        // and isAvailable returns false.
        if (Platform.getOS() == 202)
        {
            try
            {
                // Must succeed before either native method may be called. A failure is logged only
                // under PowerPoint debugging and leaves loadedOK false.
                System.loadLibrary("pptexportmac");
                loadedOK = true;
            }
            catch (Throwable t)
            {
                loadedOK = false;

                if (WhiteboardDebug.POWERPOINT.show())
                {
                    Debug.message(MacPPTLoader.class, "<clinit>", "Failed to load native library: " + t);
                }
            }

            // PowerPoint is located by its creator code. pptAppNative stays null when it is not
            // found.
            File pptApp = MacCommonBase.findAppByCreator(PPT_CREATOR_CODE);
            hasPPT = pptApp != null && pptApp.exists();

            if (hasPPT)
            {
                // For JNI, we need to get the native path string
                pptAppNative = Platform.getNativePath(pptApp);
            }
        }
    }

    //------------------------------------------------------------------------
    // PowerPointLoader
    //------------------------------------------------------------------------

    /**
     * Whether the Macintosh PPT loader is available. On the Mac, the loader is very dependent
     * upon a native library being correctly compiled an loaded. This in turn is dependent on
     * the OS being OSX, version 10.2 or newer, having PowerPoint installed and having
     * AppleScript support. All this is tested here and the result returned.
     *
     * @return true if load method can be successful, false if can't.
     */
    public boolean isAvailable()
    {
        if (Platform.getPlatform() != 2)
        {
            return false;
        }

        if (Platform.getVersion() < 10)
        {
            return false;
        }

        // On version 10 with a release below 2 the loader is unavailable, unless PowerPoint
        // debugging is on; debugging lifts only this release check.
        if ((Platform.getVersion() == 10) && (Platform.getRelease() < 2 && !WhiteboardDebug.POWERPOINT.show()))
        {
            return false;
        }

        // The native AppleScript probe is reached only when the library loaded, so it cannot fail
        // here for lack of a linked native method.
        return hasPPT & loadedOK && nativeHasAppleScript();
    }

    /**
     * Performs the load using an Applescript.
     *
     * @param exportPath where to export slides
     * @param pptFile    PPT file
     * @param metaData   where to write resulting meta data
     * @param slideType  slide type, 1 for faster, 2 for better slides
     * @param wbWidth    whiteboard width
     * @param wbHeight   whiteboard height
     */
    public void load(File exportPath, File pptFile, File metaData, int slideType, int wbWidth, int wbHeight)
    {
        // The mkdirs result is not used; the isDirectory check below rejects both a failed
        // creation and an existing plain file at that path.
        if (!(exportPath.exists()))
        {
            exportPath.mkdirs();
        }

        if (!exportPath.isDirectory())
        {
            throw new IllegalArgumentException("Invalid export directory: " + exportPath);
        }

        if (Platform.getOS() == 202)
        {
            // Stays -1 if anything throws before the native call, and that is the exit code the
            // debug log then reports.
            int err = -1;
            String scriptName = (IS_JAGUAR ? IMPORT_SCRIPT_vX : IMPORT_SCRIPT);
            Resource scriptRsrc = new Resource(this, scriptName);

            try
            {
                // A null result means the script resource is absent, which becomes a
                // RuntimeException.
                byte[] scriptData = scriptRsrc.load();

                if (scriptData == null)
                {
                    throw new RuntimeException("Missing resource, PPT import AppleScript: " +
                    scriptRsrc.getPath());
                }

                // For JNI, we need to get the native path strings
                String presNative = Platform.getNativePath(pptFile.getAbsolutePath());
                String expNative = Platform.getNativePath(exportPath.getAbsolutePath());
                String metaNative = Platform.getNativePath(metaData.getAbsolutePath());

                if (WhiteboardDebug.POWERPOINT.show())
                {
                    Debug.message(this, "load", "PPT Import (" + scriptName +
                    "): " + pptAppNative + "\n\t" + presNative + "\n\t" +
                    expNative + "\n\t" + metaNative + "\n\t" +
                    EXPORT_IMAGE_TYPE[slideType - 1] + " " + wbWidth +
                    " " + wbHeight);
                }

                // slideType must be 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
                // Width and height are passed as decimal strings, e.g. 800 becomes "800".
                err = nativeExportPPT(scriptData, pptAppNative, presNative, expNative, metaNative,
                                      EXPORT_IMAGE_TYPE[slideType - 1], "" + wbWidth, "" + wbHeight);
            }
            catch (IOException iox)
            {
                throw new RuntimeException("Error loading AppleScript resource " + scriptRsrc.getPath() +
                ":\n" + Debug.getStackTrace(iox));
            }
            finally
            {
                // Runs whether the export returned or threw, and dumps the script's log from the
                // export directory only when PowerPoint debugging is on.
                if (WhiteboardDebug.POWERPOINT.show())
                {
                    File exportLog = new File(exportPath, "exportlog.txt");

                    if (exportLog.exists())
                    {
                        Debug.message(this, "load", "Contents of " + exportLog);

                        FileReader fr = null;
                        BufferedReader br = null;

                        try
                        {
                            fr = new FileReader(exportLog);
                            br = new BufferedReader(fr);

                            // Ends on end of file, seen as null or EOFException. Any other read
                            // error is logged, and the close calls below still run.
                            while (true)
                            {
                                String text = null;

                                try
                                {
                                    text = br.readLine();
                                }
                                catch (EOFException eofx)
                                {
                                    break;
                                }

                                if (text == null)
                                {
                                    break;
                                }

                                Debug.message(text);
                            }
                        }
                        catch (Throwable t)
                        {
                            Debug.message("Error processing export log: " + Debug.getStackTrace(t));
                        }
                        finally
                        {
                            if (br != null)
                            {
                                try { br.close(); } catch (Throwable iox) {}
                            }

                            if (fr != null)
                            {
                                try { fr.close(); } catch (Throwable iox) {}
                            }
                        }

                    }

                    Debug.message(this, "load", "AppleScript exit code: " + err);
                }
            }

            // Only 0 counts as success; any other AppleScript code is raised as an error.
            if (err != 0)
            {
                throw new RuntimeException("Error calling AppleScript " + scriptRsrc.getPath() + ": " + err);
            }
        }
        else if (Platform.getOS() == 201)
        {
            // Only the OS code checked above can export; this code is reported as unsupported, and
            // any other as unrecognized.
            throw new RuntimeException("Unsupported Mac OS: " + Platform.getInfo());
        }
        else
        {
            throw new RuntimeException("Unrecognized Mac platform: " + Platform.getInfo());
        }
    }

    /**
     * Whether the present Macintosh platform contains any AppleScript support.
     */
    private static native boolean nativeHasAppleScript();

    /**
     * Performs the export using an Applescript.
     *
     * @param scriptData AppleScript data to export the PPT
     * @param appPath    native path to the PowerPoint application
     * @param presPath   native path to the PPT file
     * @param exportPath native path to export the PPT to
     * @param metaPath   native path of the meta data file
     * @param imageType  export image type
     * @param width      whiteboard width
     * @param height     whiteboard height
     * @return Applescript return code, 0 is OK, anything else is an error
     */
    private static native int nativeExportPPT(byte[] scriptData, String appPath, String presPath, String exportPath,
                                              String metaPath, String imageType, String width, String height);

}
