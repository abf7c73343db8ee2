package com.dormelio.groupware.whiteboard.module.presentations.windows;

import com.dormelio.compatibility.TempFile;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WinPPTLoader implements PowerPointLoader
{
    /**
     * Indexed by slideType - 1 in load(): 1 selects "PowerPoint | Smallest" and 2 selects
     * "PowerPoint | Quality". Any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TYPE_OF_SLIDE = {"PowerPoint | Smallest", "PowerPoint | Quality"};
    private static final String PKG_NAME = "com.dormelio.groupware.whiteboard.module.presentations.windows";
    private static String helper = null;
    static String relPathSrc;
    static Resource libRes = null;

    // Test once for the availability of 2007 editions of PowerPoint for .pptx file type.
    private static final boolean has2007Support;

    // Pick the converter helper matching the installed Visual Basic runtime
    // and load it from the class path.

    static {
        libRes = null;
        // The VB5 check comes first, so the VB5 helper wins when both runtimes are present. If
        // neither is present, helper stays null and the loader reports itself unavailable.
        if (Utils.findFileInPath("msvbvm50.dll") != null)
            helper = "eLivePPTConverter5.exe";
        else if (Utils.findFileInPath("msvbvm60.dll") != null)
            helper = "eLivePPTConverter6.exe";

        if (helper != null) {
            try {
                relPathSrc = PKG_NAME.replace('.', '/') + "/" + helper;
                libRes = new Resource(relPathSrc);
                libRes.load();
            }
            catch (Throwable t) {
                libRes = null;
            }
        } else {
            libRes = null;
        }

        File ppt2007 = Platform.findAppByExtension("pptx");
        // .pptx support needs a registered application for the extension whose file still exists
        // on disk.
        has2007Support = ppt2007 != null && ppt2007.exists();
    }

    /**
     * Returns true if this loader is available on the current machine. This
     * implementation tests the availability of the libs and returns the result
     * of this test.
     */
    public boolean isAvailable()
    {
        return libRes != null;
    }

    public boolean isXMLSupported()
    {
        return has2007Support && isAvailable();
    }

    /**
     * loads a PowerPoint slideshow and exports its slides.
     *
     * @param exportPath
     *            File where to export the slides to.
     * @param pptFile
     *            File to be imported.
     * @param slideType
     *            Quality to be used in the import (1-based)
     */
    public void load(final File exportPath, final File pptFile, final File metaData, final int slideType, int wbWidth, int wbHeight)
    {
        // Uses binary executables to import ppt slides
        callPPTAPP(exportPath.getAbsolutePath(), pptFile.getAbsolutePath(), TYPE_OF_SLIDE[slideType - 1], wbWidth, wbHeight);
    }

    /**
     *Calls the PPTAPP converter application
     *
     *@param tempDir
     *            the temp directory of the local machine
     *@param path
     * 			absolute path of the ppt file
     *@param arg
     * 			Quality to be used in the import
     */
    private void callPPTAPP(String tempDir, String path, final String arg, int width, int height)
    {
        // Without the helper resource, nothing is exported and no error is raised.
        if(libRes == null)
            return;

        File tempRenamedFile = null;
        char[] pathNameChars = path.toCharArray();
        boolean doConvertName = false;

        // check if every character of the file name
        // is standard US - ASCII
        // this is neccessary to handle international chars
        // in the pptfile name
        if(pathNameChars != null)
        {
            for(int i=0;i<pathNameChars.length;i++)
            {
                // Any character outside printable ASCII 32..126 (for example 'é', 233) triggers
                // copying to a plain-named file.
                if(pathNameChars[i]<32 || pathNameChars[i]>126)
                {
                    doConvertName = true;
                    break;
                }
            }
        }

        if(doConvertName)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yy_MM_dd");
            // Gives a name prefix of the form yy_MM_dd_N, with N in 0..9999.
            int random = (int)(Math.random()*10000.0);

            try
            {
                File file = new File(path);
                tempRenamedFile = TempFile.get(sdf.format(new Date())
                            + "_" + random, ".ppt", new File(tempDir));

                FileInputStream fis = new FileInputStream(file);
                FileOutputStream fos = new FileOutputStream(tempRenamedFile);
                byte[] buf = new byte[1024];
                int i = 0;

                while((i=fis.read(buf)) != -1)
                {
                    fos.write(buf, 0, i);
                }

                fis.close();
                fos.close();

                // The path is switched only after a complete copy. On any exception the converter
                // is given the original path.
                path = tempRenamedFile.getPath();
            }
            catch(Exception e)
            {
                // in case an error occures
                // try it with the original file
             }
        }

        // Store the native helper in the export directory.
        File destination = null;


        String absPathDst;


    	// The separator is needed so the helper name joins as a file inside the directory. The
    	// quoted directory argument also ends with it.
    	if(!tempDir.endsWith(File.separator)){
    		tempDir += File.separator;
    	}
    	absPathDst = tempDir;

        absPathDst += helper;

        destination = new File(absPathDst);
        if (!WhiteboardDebug.POWERPOINT.show()) {
            // Kept after exit when POWERPOINT debugging is shown, so the helper can be inspected.
            TempFile.deleteOnExit(destination);
        }
        try {
            // The helper is rewritten into the export directory on every call.
            libRes.save(absPathDst);
        }
        catch (IOException iox) {
            Debug.exception(this, "callPPTAPP", iox, true);
            throw new RuntimeException("Cannot store PowerPoint export helper: " + iox);
        }

        Runtime rt = Runtime.getRuntime();
        // Every argument after the executable is wrapped in literal double quotes. Width and
        // height go as decimal text.
        String[] command = new String[]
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
            // Blocks until the converter exits. Its exit code is not examined.
            prcs.waitFor();
        }
        catch(InterruptedException ie)
        {
            // An interrupted wait is reported as a user cancellation.
            throw new PowerPointImport.CancelledException();
        }
        catch(Exception ex)
        {
            Debug.exception(this, "callPPTAPP", ex, true);
            throw new RuntimeException("Error while exporting from PowerPoint: "+ex);
        }
        finally
        {
            // The renamed copy is removed whether or not conversion succeeded. The helper itself
            // is left to deleteOnExit.
            if (tempRenamedFile != null)
                tempRenamedFile.delete();
        }
    }
}
