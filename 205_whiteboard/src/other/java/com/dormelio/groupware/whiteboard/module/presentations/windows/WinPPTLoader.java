package com.dormelio.groupware.whiteboard.module.presentations.windows;

import com.dormelio.compatibility.TempFile;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class implements PPTLoader interface, and loads the slides from the .ppt
 * file on the Win32 platform. Loading is done using external process started
 * from this JVM. The process name is eLivePPTConverter5.exe or
 * eLivePPTConverter6.exe (depending on the local platform state); it is
 * stored as a resource and saved to the export directory before it is run.
 */
public class WinPPTLoader implements PowerPointLoader
{
    /**
     * Indexed by slideType - 1: 1 passes "PowerPoint | Smallest" and 2 passes "PowerPoint |
     * Quality" to the helper.
     */
    private static final String[] TYPE_OF_SLIDE = {"PowerPoint | Smallest", "PowerPoint | Quality"};
    private static final String PKG_NAME =
            "com.dormelio.groupware.whiteboard.module.presentations.windows";
    private static String helper;
    static String relPathSrc;
    static Resource libRes;

    static
    {
        helper = null;
        libRes = null;

        // Which Visual Basic runtime dll do we have: 5 or 6?  This decides
        // which helper EXE is used

        libRes = null;

        // The version 5 runtime is checked first, so when both DLLs are on the path the 5 helper
        // is chosen. With neither, helper stays null and the loader is unavailable.
        if (Utils.findFileInPath("msvbvm50.dll") != null)
        {
            helper = "eLivePPTConverter5.exe";
        }
        else if (Utils.findFileInPath("msvbvm60.dll") != null)
        {
            helper = "eLivePPTConverter6.exe";
        }

        if (helper != null)
        {
            try
            {
                // Find the desired helper EXE Resource.
                relPathSrc = PKG_NAME.replace('.', '/') + "/" + helper;
                libRes = new Resource(relPathSrc);
                // Loading here makes a missing or unreadable resource leave libRes null during
                // class setup rather than failing partway through an import.
                libRes.load(); // force load early to catch any exceptions now
            }
            catch (Throwable t)
            {
                libRes = null;
            }
        }
        else
        {
            libRes = null;
        }
    }

    //------------------------------------------------------------------------
    // PowerPointLoader
    //------------------------------------------------------------------------

    /**
     * Whether the PowerPoint converter EXE was found.
     *
     * @return whether the PowerPoint converter EXE was found
     */
    public boolean isAvailable()
    {
        return (libRes != null);
    }

    /**
     * Performs the load.
     *
     * @param exportPath exportPath where to export slides
     * @param pptFile    pptfile PPT file
     * @param metaData   metaData file
     * @param slideType  slide type, 1 for smallest, 2 for quality slides
     * @param wbWidth    wbWidth whiteboard width
     * @param wbHeight   wbHeight whiteboard height
     */
    public void load(File exportPath, File pptFile, File metaData,
                     int slideType, int wbWidth, int wbHeight)
    {
        // slideType outside 1..2 throws ArrayIndexOutOfBoundsException.
        callPPTAPP(exportPath.getAbsolutePath(), pptFile.getAbsolutePath(),
                   TYPE_OF_SLIDE[slideType - 1], wbWidth, wbHeight);
    }

    /**
     * Perform the load operation by calling the helper application.
     *
     * @param tempDir  export directory
     * @param path     PPT file
     * @param arg      slide type argument
     * @param width    whiteboard width
     * @param height   whiteboard height
     */
    private void callPPTAPP(String tempDir, String path, String arg, int width, int height)
    {
        if (libRes == null)
        {
            // Returns with nothing exported and no error when no helper resource is available.
            return;
        }

        File tempRenamedFile = null;
        char[] pathNameChars = path.toCharArray();
        boolean doConvertName = false;

        if (pathNameChars != null)
        {
            for (int i = 0; i < pathNameChars.length; ++i)
            {
                // Any character outside printable ASCII 32..126, such as an accented letter,
                // triggers the copy below.
                if ((pathNameChars[i] < 32) || (pathNameChars[i] > 126))
                {
                    doConvertName = true;
                    break;
                }
            }
        }

        // If the path of the file we are opening contains any non-ascii
        // characters copy it to a temp file whose name contains only ascii
        // characters.

        if (doConvertName)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yy_MM_dd");
            int random = (int) (Math.random() * 10000);

            try
            {
                File file = new File(path);

                // The name is the two-digit year, month and day plus a random number from 0 to
                // 9999, with the export directory given as the location.
                tempRenamedFile = TempFile.get(sdf.format(new Date()) + "_" + random, ".ppt", new File(tempDir));

                FileInputStream fis = new FileInputStream(file);
                FileOutputStream fos = new FileOutputStream(tempRenamedFile);
                byte[] buf = new byte[1024];
                int i = 0;

                // Copies in 1024-byte blocks. If any step fails, path still points at the original
                // file.
                while ((i = fis.read(buf)) != -1)
                {
                    fos.write(buf, 0, i);
                }

                fis.close();
                fos.close();

                // Change target PPT to the name coded as ascii
                path = tempRenamedFile.getPath();
            }
            catch (Exception e)
            {
            }
        }

        // Make sure the temporary path has the trailing separator.
        if (!tempDir.endsWith(File.separator))
        {
            // Needed so that appending the helper name yields a file inside the export directory,
            // not a longer sibling name such as "outeLivePPTConverter5.exe".
            tempDir += File.separator;
        }

        // Compute path to the helper process
        String absPathDst = tempDir;
        absPathDst += helper;
        File helperExe = new File(absPathDst);

        if (!WhiteboardDebug.POWERPOINT.show())
        {
            // With PowerPoint debugging on, the extracted helper is not scheduled for deletion.
            TempFile.deleteOnExit(helperExe);
        }

        // Save the helper EXE to a temp location from which it will be started
        try
        {
            // The helper is rewritten into the export directory on every call, at the path used as
            // the command.
            libRes.save(absPathDst);
        }
        catch (IOException iox)
        {
            Debug.exception(this, "callPPTAPP", iox, true);
            throw new RuntimeException("Cannot store PowerPoint export helper: " + iox);
        }

        // This is the array that will hold the command arguments and then the
        // actual command to be executed.
        final Runtime rt = Runtime.getRuntime();
        // Argument order is export directory, presentation path, slide type, width, height; every
        // argument after the executable is wrapped in double quotes.
        final String[] command =
                {
                        absPathDst,
                        "\"" + tempDir + "\"",
                        "\"" + path + "\"",
                        "\"" + arg + "\"",
                        "\"" + width + "\"",
                        "\"" + height + "\""
                };

        try
        {
            Process prcs = rt.exec(command);

            // Blocks until the helper exits.
            prcs.waitFor();
        }
        catch (InterruptedException ie)
        {
            // An interrupt while waiting is reported as a cancelled import, not as an export
            // error.
            throw new PowerPointImport.CancelledException();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "callPPTAPP", ex, true);
            throw new RuntimeException("Error while exporting from PowerPoint: " + ex);
        }
        finally
        {
            // Get rid of the temp PPT file if we created one
            if (tempRenamedFile != null)
            {
                // Removes the ASCII-named copy in every outcome; the original presentation is left
                // in place.
                tempRenamedFile.delete();
            }
        }
    }
}
