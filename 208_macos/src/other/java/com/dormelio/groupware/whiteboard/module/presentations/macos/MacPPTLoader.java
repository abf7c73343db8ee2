package com.dormelio.groupware.whiteboard.module.presentations.macos;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;
import com.dormelio.gui.component.ProgressDialog;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.VersionSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.Resource;
import com.dormelio.util.StringUtils;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/*
 * Mac OS X-specific PowerPoint Loader.
 */
public class MacPPTLoader implements PowerPointLoader
{
    /*======================================================================
     =  Constants
     ======================================================================*/
    /** Encoding types passed to the export script, indexed by slide type minus one */
    private static final String[] EXPORT_IMAGE_TYPE = { "faster", "better", "best" };

    /** Creator code identifying PowerPoint, since there are a few... */
    private static final String PPT_CREATOR_CODE = "PPT3";

    /** Versions of PowerPoint supported by the import script */
    private static final String SUPPORTED_VERSIONS = "11+";

    /** Resource: AppleScript to do the PowerPoint export */
    private static final String IMPORT_SCRIPT = "PPTImporter.scpt";

    /** Name of file where shape metadata produced by import script is put */
    private static final String SHAPE_DATA = "shapeData.txt";

    /** The Java ImageIO name for PNG output type */
    private static final String PNG_TYPE = "PNG";

    /** The Java ImageIO name for JPEG output type */
    private static final String JPEG_TYPE = "JPEG";

    /*======================================================================
     =  Static data
     ======================================================================*/
    /**
     * If <TT>true</TT>, the current platform supports export of slides from
     * PowerPoint.
     */
    private static boolean loadedOK = false;

    /** If <TT>true</TT> there is a PowerPoint we can use */
    private static boolean hasPPT = false;

    /** If <TT>true</TT> there is a 2007-version PowerPoint we can use */
    private static boolean has2007Support = false;

    /** OS X native path to PowerPoint used in AppleScripts */
    private static String pptAppNative = null;

    static {
        // hasPPT stays false below 10.4, so isAvailable is false there even though it checks for
        // 10.3+.
        if (Platform.checkOSVersion(202, "10.4+")) {
            // Try to get path to PowerPoint app from system properties,
            // then by its creator code.
            File pptApp = null;
            // A path from the elive.pptPath property is used only if it exists. Otherwise
            // PowerPoint is located by its creator code.
            String appPath = System.getProperty("elive.pptPath");

            if (appPath != null) {
                File f = new File(appPath);
                if (f.exists())
                    pptApp = f;
            }

            if (pptApp == null)
                pptApp = MacCommonBase.findAppByCreator(PPT_CREATOR_CODE);

            if (WhiteboardDebug.POWERPOINT.show())
                Debug.message(
                    MacPPTLoader.class, "<clinit>", "PPT: " + pptApp
                );

            // If we didn't find PowerPoint, can't do anything...
            hasPPT = pptApp != null && pptApp.exists() && isVersionSupported(pptApp);

            // PPTX is supported only if the application registered for .pptx
            // files is the PowerPoint found above.
            if (hasPPT) {
                File ppt2008 = Platform.findAppByExtension("pptx");
                // File.equals compares abstract paths, so the same application reached by a
                // differently spelled path compares unequal.
                has2007Support = pptApp.equals(ppt2008);
                // pptAppNative stays null when no usable PowerPoint is found.
                pptAppNative = Platform.getNativePath(pptApp);

                if (WhiteboardDebug.POWERPOINT.show()) {
                    Debug.message(
                        MacPPTLoader.class, "<clinit>",
                        "PPT path: " + pptApp + "\n\t" + pptAppNative
                    );
                    Debug.message(
                        MacPPTLoader.class, "<clinit>", "PPTX path (pptx): " + ppt2008
                    );
                }
            }
        }
    }

    /**
     * Gets the version string of some application. This method uses AppleScript
     * to query the version string and thus should work for any application
     * whatever?
     *
     * @param pptApp the application for which version is desired
     * @return the version string, or <TT>null</TT> if none could be found
     */
    private static String getAppVersion(File pptApp)
    {
        String pptAppPath = pptApp.getAbsolutePath();
        // The application path is embedded inside an AppleScript string literal.
        String[] versCmd = new String[] {
            "osascript",
            "-e",  "tell application \"System Events\" to get the version of file \"" + pptAppPath + '"'
        };

        try {
            StringBuffer outbuf = new StringBuffer(256);
            StringBuffer errbuf = null;

            // Standard error is captured only when debugging. Otherwise null is passed.
            if (WhiteboardDebug.POWERPOINT.show())
                errbuf = new StringBuffer(1024);

            int status = -1;

            // The query is given two seconds.
            status = ProcessUtils.exec(versCmd, outbuf, errbuf, 2000L, true);

            if (status != 0) {
                StringBuilder cmdText = new StringBuilder();

                for (int ix = 0; ix < versCmd.length; ix++) {
                    if (cmdText.length() > 0)
                        cmdText.append(" ");

                    cmdText.append(versCmd[ix]);
                }

                Debug.message(
                    MacPPTLoader.class, "getAppVersion",
                      "Execution failed: " + cmdText + "\n"
                    + "Exit status: " + status + "\n"
                    + outbuf + (errbuf == null ? "" : "\n=====\n" + errbuf)
                );

                return null;
            }

            // The raw output is returned, including any surrounding text. isVersionSupported
            // extracts the digits.
            return outbuf.toString();
        } catch (Throwable t) {
            Debug.message(
                MacPPTLoader.class, "getAppVersion",
                "Exception getting version of " + pptAppPath + ": " + Debug.getStackTrace(t)
            );
            return null;
        }
    }

    /**
     * Tests to see if the version of PowerPoint in use here is one for which we
     * support importing.
     *
     * @return <TT>true</TT> if version of power point is supported
     */
    private static boolean isVersionSupported(File pptApp)
    {
        String version = getAppVersion(pptApp);

        if (WhiteboardDebug.POWERPOINT.show())
            Debug.message(
                MacPPTLoader.class, "isVersionSupported", pptApp + ": " + version
            );

        if (version == null)
            return false;

        // Strip off leading non-digits and trailing stuff
        final String VERSION_CHARS = "0123456789._-";
        // pos1 is where the first character from VERSION_CHARS occurs. pos2 ends the run of such
        // characters, or is the string length if the run reaches the end.
        int pos1 = StringUtils.search(version, VERSION_CHARS);
        if (pos1 < 0) {
            Debug.message(
                MacPPTLoader.class, "isVersionSupported",
                "Invalid version for " + pptApp + ": " + version
            );
            return false;
        }

        int pos2 = StringUtils.verify(version, pos1, VERSION_CHARS);
        if (pos2 < 0)
            pos2 = version.length();

        if (pos2 < pos1) {
            Debug.message(
                MacPPTLoader.class, "isVersionSupported",
                "Version parse failed at " + pos1 + " for " + pptApp + ": " + version
            );
            return false;
        }

        // SUPPORTED_VERSIONS uses the same "N+" form as the OS version checks.
        if (!VersionSupport.matchVersion(version.substring(pos1, pos2), SUPPORTED_VERSIONS)) {
            Debug.message(
                MacPPTLoader.class, "isVersionSupported",
                "Unsupported version for " + pptApp + ": " + version.substring(pos1, pos2)
            );
            return false;
        }

        return true;
    }

    /*======================================================================
     =  Public unbound method(s)
     ======================================================================*/
    /**
     * Gets a value indicating if this loader is available and functional
     * (returns <TT>true</TT>) or not (<TT>false</TT>).
     */
    public boolean isAvailable()
    {
        if (!Platform.checkOSVersion(202, "10.3+"))
            return false;

        if (!hasPPT)
            return false;

        return true;
    }

    /**
     * Gets a value indicating whether this loader supports the (relatively)
     * new XML-based PowerPoint files.
     */
    public boolean isXMLSupported()
    {
        return isAvailable() && has2007Support && isAvailable();
    }

    /**
     * Loads a PowerPoint file, exporting all the slides as reasonable images.
     * The slides are exported to the specified export directory. If any
     * error occurs during the process, an exception is thrown.
     *
     * @param exportPath the directory to which slides should be exported. It is
     * created if it doesn't exist, and any existing files with the
     * names <TT>SlideNN.jpg</TT> and/or <TT>SlideNN.png</TT> are due for
     * overwriting.
     *
     * @param pptFile a filesystem path to the PowerPoint file to load
     *
     * @param metaData the file to receive metadata information, passed to the
     * export script.
     *
     * @param slideType the type of output images, 1 to 3
     *
     * @param wbWidth the nominal width of the whiteboard, in pixels.
     *
     * @param wbHeight the nominal height of the whiteboard, in pixels.
     *
     * @throws RuntimeException if any exception of any sort occurs
     */
    public void load(
        File exportPath, File pptFile, File metaData, int slideType, int wbWidth, int wbHeight
    )
    {
        // The result of mkdirs is not checked. The isDirectory test that follows catches any
        // failure.
        if (!exportPath.exists())
            exportPath.mkdirs();

        if (!exportPath.isDirectory())
            throw new IllegalArgumentException(
                "Invalid export directory: " + exportPath
            );

        long t0 = System.currentTimeMillis();
        // The initial value is -1 so the finally block reports a non-zero code if an exception
        // occurs before the script runs.
        int err = -1;
        Resource scriptRsrc = new Resource(this, IMPORT_SCRIPT);

        try {
            // Get the AppleScript and write it to the export directory as a
            // temporary file.
            byte[] scriptData = scriptRsrc.load();
            if (scriptData == null)
                throw new RuntimeException(
                    "Missing resource, PPT import AppleScript: " +
                    scriptRsrc.getPath()
                );

            String presNative = Platform.getNativePath(pptFile.getAbsolutePath());
            String expNative = Platform.getNativePath(exportPath.getAbsolutePath());
            String metaNative = Platform.getNativePath(metaData.getAbsolutePath());

            // slideType must be 1 to 3. Otherwise indexing EXPORT_IMAGE_TYPE throws
            // ArrayIndexOutOfBoundsException.
            if (WhiteboardDebug.POWERPOINT.show())
                Debug.message(
                    this, "load", "PPT Import (" + IMPORT_SCRIPT + "): "
                    + pptAppNative + "\n\t" + presNative
                    + "\n\t" + expNative + "\n\t" + metaNative
                    + "\n\t" + EXPORT_IMAGE_TYPE[slideType-1]
                    + " " + wbWidth + " " + wbHeight
                );

            err = doExportPPT(
                scriptData, exportPath, pptAppNative, presNative,
                expNative, metaNative,
                EXPORT_IMAGE_TYPE[slideType-1], "" + wbWidth, "" + wbHeight
            );
        } catch (IOException iox) {
            // Covers failures both loading the resource and writing or running the script.
            throw new RuntimeException(
                "Error loading AppleScript resource " + scriptRsrc.getPath()
                + ":\n" + Debug.getStackTrace(iox)
            );
        } finally {
            // Runs on success and on exception. The export log is dumped only when debugging.
            long dt = System.currentTimeMillis() - t0;

            if (WhiteboardDebug.POWERPOINT.show()) {
                Debug.message(
                    this, "load", "AppleScript elapsed time: " + (dt / 1000.0) + " seconds"
                );
                Debug.message(this, "load", "AppleScript exit code: " + err);

                File exportLog = new File(exportPath, "exportlog.txt");
                if (exportLog.exists())
                    dumpFileToConsole(exportLog);
            }
        }

        // Any non-zero status, including -1 left by an early exception, is an error.
        if (err != 0)
            throw new RuntimeException(
                "Error calling AppleScript " + scriptRsrc.getPath() + ": " + err
            );

        // Now we do some work with the shape data
        File shapeFile = new File(exportPath, SHAPE_DATA);

        // With no shape file, load ends with whatever images the script wrote, and no compositing
        // is done.
        if (shapeFile.isFile()) {
            if (WhiteboardDebug.POWERPOINT.show())
                dumpFileToConsole(shapeFile);

            long t1 = System.currentTimeMillis();

            try {
                postProcessShapes(
                    exportPath, shapeFile, slideType, wbWidth, wbHeight
                );

                if (WhiteboardDebug.POWERPOINT.show()) {
                    long dt = (System.currentTimeMillis() - t1);
                    Debug.message(
                        this, "load", "Shape post-processing elapsed time: " +
                        (dt / 1000.0) + " seconds"
                    );
                    dt = System.currentTimeMillis() - t0;
                    Debug.message(
                        this, "load", "Total elapsed time: " +
                        (dt / 1000.0) + " seconds"
                    );
                }
            } catch (IOException iox) {
                Debug.exception(this, "load", iox, true);
                throw new RuntimeException(
                    "Error post-processing shape file: " + iox
                );
            }
        }
    }

    /**
     * Writes the buffer of data for the PowerPoint export AppleScript to the
     * specified file.
     *
     * @param data the data to write to the file
     *
     * @param scriptFile the file to write
     *
     * @throws IOException if any I/O error occurs
     */
    private static void saveScriptFile(byte[] data, File scriptFile)
        throws IOException
    {
        // An existing file is truncated. Flush and close errors are swallowed so that a write
        // error is the one that propagates.
        FileOutputStream fis = new FileOutputStream(scriptFile);
        try {
            fis.write(data);
        } finally {
            try {
                fis.flush();
            } catch (Throwable t) {
                // ignore
            }

            try {
                fis.close();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * Dumps the contents of the specified file to the console as reported by
     * the debugger. This is used with trace files produced by the AppleScript
     * destined for <TT>osascript</TT>.
     *
     * @param f the file to output, line by line
     */
    private static void dumpFileToConsole(File f)
    {
        // This is used only for debugging. All errors are logged, never thrown.
        Debug.message("******** Contents of " + f);

        FileReader fr = null;
        BufferedReader br = null;

        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);

            for (;;) {
                String text = null;

                try {
                    text = br.readLine();
                } catch (EOFException eofx) {
                    text = null;
                }

                if (text == null)
                    break;

                Debug.message(text);
            }
        } catch (Throwable t) {
            Debug.message("Error processing output: " + Debug.getStackTrace(t));
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable t) {
                    // ignore
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }

        Debug.message("******** End of " + f);
    }

    /**
     * Post-processes a shape file.
     *
     * <pre>
     *      BEGIN slides
     *      SLIDE slideNo width height r,g,b
     *          SHAPE slideNo idx source imageType imagefile z x y w h cropTop cropLeft cropBottom cropRight rotation
     *          SHAPE slideNo idx source imageType imagefile z x y w h cropTop cropLeft cropBottom cropRight rotation
     *          ...
     *      EndSlide
     *      SLIDE slideNo width height r,g,b
     *          SHAPE slideNo idx source imageType imagefile z x y w h cropTop cropLeft cropBottom cropRight rotation
     *          ...
     *      EndSlide
     *      ...
     *      END
     * </pre>
     *
     * <TT>x</TT> and <TT>y</TT> are pixel coordinates of the left and top
     * edges measured from the top left of the slide. <TT>w</TT> and <TT>h</TT>
     * are the pixel dimensions of the object.
     * <P>
     * The <TT>source</TT> is either "<TT>slide</TT>" or "<TT>master</TT>".
     *
     * @param exportPath the directory holding the exported images
     * @param shapeFile the shape data file to read
     * @param slideType the type of output images, 1 to 3
     * @param wbWidth the nominal width of the whiteboard, in pixels.
     *
     * @param wbHeight the nominal height of the whiteboard, in pixels.
     *
     * @throws IOException if any I/O error occurs reading the shape data or
     * producing the output image file(s).
     */
    private void postProcessShapes(
        File exportPath, File shapeFile, int slideType, int wbWidth, int wbHeight
    )
        throws IOException
    {
        FileReader fr = null;
        BufferedReader br = null;
        String text = null;
        ArrayList shapeList = new ArrayList();
        SlideInfo slide = null;

        try {
            // The first line is discarded without checking that it is "BEGIN slides".
            fr = new FileReader(shapeFile);
            br = new BufferedReader(fr);

            // First line should be in the form "BEGIN slides"
            br.readLine();

            for (;;) {
                text = null;
                try {
                    text = br.readLine();
                } catch (EOFException eofx) {
                    break;
                }

                if (text == null)
                    break;

                // Blank lines are allowed anywhere in the file.
                if (text.trim().equals(""))
                    continue;

                StringTokenizer parser = new StringTokenizer(text);
                if (!parser.hasMoreTokens())
                    continue;

                String cmd = parser.nextToken();
                // A new SLIDE discards any shapes collected since the last EndSlide.
                if (cmd.equalsIgnoreCase("slide")) {
                    slide = parseSlide(parser);
                    shapeList.clear();
                } else if (cmd.equalsIgnoreCase("shape")) {
                    // Shapes rejected by parseShape are skipped without being reported.
                    ShapeInfo si = parseShape(parser, exportPath);
                    if (si != null) {
                        // Need list kept in ascending z-order
                        int pos = shapeList.size();
                        // Inserts before the first shape with a strictly greater z, so shapes with
                        // equal z keep their file order. With z values [1,3,3], a new z=3 goes to
                        // index 3 and a new z=2 goes to index 1.
                        for (int ix = 0; ix < shapeList.size(); ++ix) {
                            ShapeInfo s2 = (ShapeInfo)shapeList.get(ix);
                            if (si.z < s2.z) {
                                pos = ix;
                                break;
                            }
                        }

                        shapeList.add(pos, si);
                    }
                } else if (cmd.equalsIgnoreCase("EndSlide")) {
                    BufferedImage slideImage = null;
                    try {
                        slideImage = compositeSlide(
                            exportPath, slide, shapeList, wbWidth, wbHeight
                        );

                        File f;

                        // The cases fall through on purpose. Type 2 writes a PNG and then drops
                        // into the JPEG case, so it produces both files. Type 3 breaks after the
                        // PNG, and type 1 or any other value writes only the JPEG.
                        switch (slideType) {

                            case 3:
                            case 2:
                                f = new File(exportPath, "Slide" + slide.slideNo + ".png");
                                saveSlideImage(slideImage, PNG_TYPE, f);
                                if (slideType == 3)
                                    break;

                            case 1:
                            default:
                                f = new File(exportPath, "Slide" + slide.slideNo + ".jpg");
                                saveSlideImage(slideImage, JPEG_TYPE, f);
                                break;
                        }
                    } finally {
                        // Releases resources held by the image after it has been saved, whether or
                        // not the save succeeded.
                        if (slideImage != null)
                            slideImage.flush();
                    }

                    shapeList.clear();
                } else if (cmd.equalsIgnoreCase("end")) {
                    // Ignore the end marker and keep reading
                } else {
                    // Unknown commands are logged and skipped, not treated as errors.
                    Debug.message(
                        this, "postProcessShapes", "Invalid command '" +
                        cmd + "' found in '" + text + "'"
                    );
                }
            }
        } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }

                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
        }
    }

    /**
     * Simple structure to hold information about a slide.
     */
    private static class SlideInfo
    {
        int slideNo = -1;
        int width = -1;
        int height = -1;
        Color bg = null;
        int nShapes = -1;

        SlideInfo()
        {
            // empty
        }
    }

    /**
     * Simple structure to hold information about a shape.
     */
    private static class ShapeInfo
    {
        int slideNo = -1;
        int idx = -1;
        int z = -1;
        int src = SHAPE_SOURCE_UNKNOWN;
        int type = SHAPE_TYPE_INVALID;
        File imgFile = null;
        Rectangle bounds = null;
        Insets crop = null;
        double rotation = 0;
        Image img = null;

        ShapeInfo()
        {
            // empty
        }
    }

    /**
     * Source type for a shape.
     */
    private static final int SHAPE_SOURCE_UNKNOWN = 0;

    /**
     * Source type for a shape.
     */
    private static final int SHAPE_SOURCE_SLIDE = 1;

    /**
     * Source type for a shape.
     */
    private static final int SHAPE_SOURCE_MASTER = 2;

    /**
     * Type of shape, currently unused and always
     * {@link #SHAPE_TYPE_INVALID}.
     */
    private static final int SHAPE_TYPE_INVALID = 0;

    /**
     * Type of shape, currently unused and always
     * {@link #SHAPE_TYPE_INVALID}.
     */
    private static final int SHAPE_TYPE_TEXT = 0;

    /**
     * Type of shape, currently unused and always
     * {@link #SHAPE_TYPE_INVALID}.
     */
    private static final int SHAPE_TYPE_PICTURE = 0;

    /**
     * Type of shape, currently unused and always
     * {@link #SHAPE_TYPE_INVALID}.
     */
    private static final int SHAPE_TYPE_OTHER = 0;

    /**
     * Parses the information for a slide command (SLIDE).
     *
     * @param parser the tokenizer specifying the line just read
     * @return the <TT>SlideInfo</TT> describing the slide
     */
    private SlideInfo parseSlide(StringTokenizer parser)
    {
        SlideInfo info = new SlideInfo();
        info.slideNo = Integer.parseInt(parser.nextToken());

        // Commas are delimiters here as well, so the width and height may be separated by a comma
        // or by spaces.
        double w = Double.parseDouble(parser.nextToken(" \t\n\r,"));
        double h = Double.parseDouble(parser.nextToken(" \t\n\r,"));
        // The colour token is read with whitespace delimiters only, so "r,g,b" stays one token.
        // For "SLIDE 3 720 540 255,255,255" the slide is number 3, 720x540, white.
        info.bg = convertColor(parser.nextToken(" \t\n\r"));

        // No fractional sizes, these are pixels for god's sake
        info.width  = (int)Math.round(w);
        info.height = (int)Math.round(h);

        return info;
    }

    /**
     * Converts a string that contains RGB color information in the form
     * "r,g,b", where the individual components are decimal integers, into the
     * corresponding <TT>Color</TT> instance.
     * 
     * @param s the string containing color information.
     * 
     * @return a <TT>Color</TT> that represents the information in the string.
     */
    private Color convertColor(String s)
    {
        // Exactly the first three comma-separated parts are used. Fewer throws
        // NoSuchElementException, and components outside 0 to 255 are rejected by the Color
        // constructor.
        StringTokenizer parser = new StringTokenizer(s, ",", false);
        int r = Integer.parseInt(parser.nextToken());
        int g = Integer.parseInt(parser.nextToken());
        int b = Integer.parseInt(parser.nextToken());

        return new Color(r, g, b);
    }

    /**
     * Parses a shape command.
     *
     * <pre>
     *  SHAPE slideNo idx source imageType imagefile z x y w h cropTop cropLeft cropBottom cropRight rotation
     * </pre>
     *
     * @param parser the tokenizer specifying the line just read
     * @param exportPath the base path for resolving the path to the file that
     * identifies the shapes
     *
     * @return the <TT>ShapeInfo</TT> describing the shape, or <TT>null</TT> if
     * the image file is missing or the shape is smaller than a pixel
     */
    private ShapeInfo parseShape(StringTokenizer parser, File exportPath)
    {
        ShapeInfo info = new ShapeInfo();

        // Calling nextToken with a delimiter argument changes the tokenizer's delimiters for all
        // later calls. Commas are delimiters here, whitespace only for the file name, and commas
        // again from x onward.
        info.slideNo = Integer.parseInt(parser.nextToken(" \t\n\r,"));
        info.idx = Integer.parseInt(parser.nextToken());

        String src = parser.nextToken();
        // Any other source text leaves SHAPE_SOURCE_UNKNOWN, which compositeShapes treats like a
        // slide shape.
        if (src.equalsIgnoreCase("master"))
            info.src = SHAPE_SOURCE_MASTER;
        else if (src.equalsIgnoreCase("slide"))
            info.src = SHAPE_SOURCE_SLIDE;

        // Ignore image type
        parser.nextToken();

        // The image file name is read with whitespace delimiters only, so commas inside it are
        // kept. Whitespace in the name would shift every later field.
        info.imgFile = new File(exportPath, parser.nextToken(" \t\n\r"));
        info.z = Integer.parseInt(parser.nextToken());

        // All sixteen fields are parsed before any early return. A short or non-numeric line
        // throws NoSuchElementException or NumberFormatException even for a shape that would be
        // dropped. Nothing here catches these, so they leave load as runtime exceptions.
        double x = Double.parseDouble(parser.nextToken(" \t\n\r,"));
        double y = Double.parseDouble(parser.nextToken());
        double w = Double.parseDouble(parser.nextToken());
        double h = Double.parseDouble(parser.nextToken());
        int cropTop    = (int)Math.round(Double.parseDouble(parser.nextToken()));
        int cropLeft   = (int)Math.round(Double.parseDouble(parser.nextToken()));
        int cropBottom = (int)Math.round(Double.parseDouble(parser.nextToken()));
        int cropRight  = (int)Math.round(Double.parseDouble(parser.nextToken()));
        info.rotation  = Double.parseDouble(parser.nextToken());

        // A shape whose image the script did not write is dropped.
        if (!info.imgFile.isFile())
            return null;

        // Shapes smaller than one pixel in either dimension are dropped. Negative sizes pass if
        // their magnitude is at least one.
        if ((Math.abs(w) < 1.0) || (Math.abs(h) < 1.0))
            return null;

        // We need to do computation of actual location if object has rotation
        // about its centre. Rotate the corners about the centre and adjust
        // bounds to the resulting size.
        if (Math.abs(info.rotation) > 1.0) {
            // Rotates the four corners about the centre and takes their bounding box. For a 100x50
            // shape at (0,0) rotated 90 degrees, the centre is (50,25), the rotated corners span x
            // -25..25 and y -50..50, and the bounds become x=25, y=-25, w=50, h=100. Results can
            // be negative or exceed the slide edges.
            double rads = (info.rotation * Math.PI / 180);
            double kSine = Math.sin(rads);
            double kCosine = Math.cos(rads);

            double xCentre = x + (w / 2);
            double yCentre = y + (h / 2);

            double[] x1 = new double[] {
                x - xCentre, x + w - xCentre, x + w - xCentre, x - xCentre
            };
            double[] y1 = new double[] {
                y - yCentre, y - yCentre, y + h - yCentre, y + h - yCentre
            };
            double[] x2 = new double[4];
            double[] y2 = new double[4];

            int ix;
            for (ix = 0; ix < 4; ++ix) {
                x2[ix] = x1[ix] * kCosine + y1[ix] * kSine;
                y2[ix] = y1[ix] * kCosine - x1[ix] * kSine;
            }

            double minX = Double.MAX_VALUE;
            double maxX = Double.MIN_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = Double.MIN_VALUE;
            for (ix = 0; ix < 4; ++ix) {
                if (x2[ix] > maxX)
                    maxX = x2[ix];
                if (x2[ix] < minX)
                    minX = x2[ix];

                if (y2[ix] > maxY)
                    maxY = y2[ix];
                if (y2[ix] < minY)
                    minY = y2[ix];
            }

            x = minX + xCentre;
            y = minY + yCentre;
            w = (maxX + xCentre) - x;
            h = (maxY + yCentre) - y;
        }

        // Overlap the nearest integer values to ensure we cover the shape
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int x1 = (int)Math.ceil(x + w);
        int y1 = (int)Math.ceil(y + h);
        info.bounds = new Rectangle(x0, y0, x1 - x0, y1 - y0);

        // Crop will be used when we need to really know the source image size
        // and thus the transform needed to get from bounds to image bounds.
        cropTop = Math.max(0, cropTop);
        cropLeft = Math.max(0, cropLeft);
        cropBottom = Math.max(0, cropBottom);
        cropRight = Math.max(0, cropRight);
        if (cropTop > 0 || cropLeft > 0 || cropBottom > 0 || cropRight > 0)
            info.crop = new Insets(cropTop, cropLeft, cropBottom, cropRight);

        return info;
    }

    /**
     * Composites a slide to a full-size bitmap image.
     *
     * @param exportPath the directory holding the exported images
     * @param slide the slide information record
     * @param shapeList the shapes of the slide, in ascending z-order
     *
     * @param wbWidth the nominal width of the whiteboard, in pixels.
     *
     * @param wbHeight the nominal height of the whiteboard, in pixels.
     *
     * @return a <TT>BufferedImage</TT> of appropriate size to receive the final
     * image. The image is at the same scale (in pixels) as the nominal
     * whiteboard size, which usually means the aspect ratio may be adjusted.
     * The starting or background image is the specific background for
     * the specific slide, if there is one, or else a filled box of the slide
     * background color as deduced from the PowerPoint file.
     */
    private BufferedImage compositeSlide(
        File exportPath, SlideInfo slide, ArrayList shapeList,
        int wbWidth, int wbHeight
    )
    {
        // Load the background image and draw to the resulting image.
        Graphics2D g = null;
        BufferedImage slideImage = loadBackground(exportPath, slide, wbWidth, wbHeight);

        try {
            g = slideImage.createGraphics();

            // Set a zoom transform from effective slide size to whiteboard
            // effective size, then set rendering quality hints. This scaling
            // may alter the slide aspect ratio slightly.
            double scaleX = (double)slideImage.getWidth() / (double)slide.width;
            double scaleY = (double)slideImage.getHeight() / (double)slide.height;
            AffineTransform scaler = AffineTransform.getScaleInstance(scaleX, scaleY);
            g.transform(scaler);

            // Set rendering hints that should lead to better quality rendering
            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );
            g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON
            );
            g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY
            );

            // Now go through and do the compositing on the entire slide.
            compositeShapes(shapeList, g);
        } finally {
            if (g != null)
                g.dispose();

            // Flushing a BufferedImage does not discard its pixel data, so the returned image is
            // still usable.
            if (slideImage != null)
                slideImage.flush();
        }

        return slideImage;
    }

    /**
     * Loads the background "slide image," which is needed for proper
     * compositing. The image is loaded from the "SlideBGnn.png" or "jpg" file,
     * according to which one exists. If no image can be loaded as
     * the background, an image is created and filled with the background color
     * as specified in the slide data.
     *
     * @param exportPath the directory containing the background image
     *
     * @param slide the slide information record
     *
     * @param wbWidth the nominal width of the whiteboard, in pixels.
     *
     * @param wbHeight the nominal height of the whiteboard, in pixels.
     *
     * @return the loaded or created <TT>Image</TT>.
     */
    BufferedImage loadBackground(File exportPath, SlideInfo slide, int wbWidth, int wbHeight)
    {
        // Start assuming the slide is full-size, then we know what to do with
        // slide image
        int w = wbWidth;
        int h = wbHeight;

        Image img = null;
        // With no background file, w and h stay at the whiteboard size, and the scale computed
        // below is 1.
        File f = new File(exportPath, "SlideBG" + slide.slideNo + ".png");

        // A PNG background takes precedence over a JPG with the same slide number.
        if (!f.isFile()) {
            f = new File(exportPath, "SlideBG" + slide.slideNo + ".jpg");
        }

        if (f.isFile()) {
            Toolkit tk = Toolkit.getDefaultToolkit();

            img = tk.createImage(f.getPath());

            if (Utils.waitForImage(img)) {
                // Get slide image's dimensions so we can set up for further
                // scaling if necessary.
                w = img.getWidth(null);
                h = img.getHeight(null);
            } else {
                // If the background fails to load, the slide is filled with its background colour
                // at whiteboard size.
                img = null;
            }
        }

        // If the background is larger than the whiteboard, scale it down so
        // that it is no more than the whiteboard size. A background that is
        // already smaller in both dimensions keeps its native size.
        double scale = Math.min(
            (double)wbWidth / (double)w, (double)wbHeight / (double)h
        );

        // Only downscaling is applied, and the 0.9999 threshold leaves equal sizes untouched. A
        // 2048x1536 background on a 1024x768 whiteboard has scale 0.5 and becomes 1024x768. An
        // 800x600 background has scale 1.28 and stays 800x600.
        if (scale <= 0.9999) {
            w = (int)Math.round(w * scale);
            h = (int)Math.round(h * scale);
        }

        // Create a workspace for compositing and background rendering
        // as an int-pixel image.
        BufferedImage bgImage =  new BufferedImage(
            w, h, BufferedImage.TYPE_INT_RGB
        );

        // Draw initial background image; if no background image is provided,
        // create one based on slide background color.
        Graphics2D g = null;
        try {
            g = bgImage.createGraphics();
            if (img == null) {
                g.setColor(slide.bg);
                g.fillRect(0, 0, w, h);
            } else {
                g.drawImage(img, 0, 0, w, h, null);
            }
        } finally {
            if (g != null)
                g.dispose();
        }

        return bgImage;
    }

    /**
     * Composites the shapes of a slide onto a graphics destination that is
     * scaled to correspond to the slide.
     *
     * @param shapeList the list of <TT>ShapeInfo</TT> instances that tell which
     * shapes are involved and where they go
     *
     * @param g the destination graphics to which the compositing is done
     */
    private void compositeShapes(ArrayList shapeList, Graphics2D g)
    {
        try {
            // Load all the shape images we will need
            for (int ix = 0; ix < shapeList.size(); ++ix) {
                ShapeInfo info = (ShapeInfo)shapeList.get(ix);

                // Don't bother loading empty shapes (empty means no bounds)
                if (info.bounds.isEmpty())
                    continue;

                Toolkit tk = Toolkit.getDefaultToolkit();
                info.img = tk.createImage(info.imgFile.getPath());

                // The wait result is ignored. If loading fails, the width and height read below
                // are not positive, so no aspect adjustment is made, but the non-null image is
                // still passed to drawImage.
                Utils.waitForImage(info.img);

                int imgWidth = info.img.getWidth(null);
                int imgHeight = info.img.getHeight(null);

                if (imgWidth > 0 && imgHeight > 0) {
                    // Compare the aspect ratios of the image and the bounds,
                    // and adjust the bounds if they differ noticeably.
                    double imgAspect = (double)imgHeight / (double)imgWidth;
                    double bndAspect = (double)info.bounds.height / (double)info.bounds.width;

                    // Bounds are adjusted only when the height/width ratios differ by more than
                    // 0.02. Exactly one dimension grows and the top-left corner stays fixed. For
                    // an image of 200x100 (aspect 0.5) in 100x100 bounds (aspect 1.0), the width
                    // becomes round(100 / 0.5) = 200.
                    if (Math.abs(imgAspect - bndAspect) > 0.02) {
                        int oldWidth = info.bounds.width;
                        int oldHeight = info.bounds.height;
                        boolean changed = false;

                        if (imgAspect > bndAspect) {
                            // Image is taller than bounds says it should be -- adjust bounds height
                            info.bounds.height = (int)Math.round(info.bounds.width * imgAspect);
                            changed = info.bounds.height != oldHeight;
                        } else {
                            // Image is wider than space allocated in bounds -- adjust bounds width
                            info.bounds.width = (int)Math.round(info.bounds.height / imgAspect);
                            changed = info.bounds.width != oldWidth;
                        }

                        if (WhiteboardDebug.POWERPOINT.show() && changed) {
                            Debug.message(
                                this, "compositeShapes", "Aspect ratio mismatch, "
                                + "adjusting bounds of " + info.imgFile.getName()
                                + " from " + oldWidth + "x" + oldHeight + " to "
                                + info.bounds.width +"x"+ info.bounds.height
                            );
                        }
                    }
                }
            }

            // OK, we have a Graphics2D conditioned for the appropriate slide
            // size and nominal scale matching the nominal whiteboard size, now
            // we composite each shape onto it. Use list that is ordered in the
            // correct ascending z-order.
            //
            // A shape from the master is skipped when a non-master shape
            // covers more than 3/4 of its area.
            for (int ix = 0; ix < shapeList.size(); ++ix) {
                ShapeInfo info = (ShapeInfo)shapeList.get(ix);

                if (info.img != null) {
                    if (info.src == SHAPE_SOURCE_MASTER) {
                        // The area is taken after any aspect-ratio adjustment above.
                        int area = info.bounds.width * info.bounds.height;
                        boolean hidden = false;

                        for (int jx = 0; jx < shapeList.size(); ++jx) {
                            if (ix == jx)
                                continue;

                            ShapeInfo si = (ShapeInfo)shapeList.get(jx);

                            // Only shapes that are not from the master and have non-empty bounds
                            // can hide a master shape. Shapes with an unknown source count as
                            // covering. Z-order is not consulted, so a covering shape lying below
                            // the master still hides it.
                            if (si.src == SHAPE_SOURCE_MASTER || si.bounds.isEmpty())
                                continue;

                            if (si.bounds.intersects(info.bounds)) {
                                Rectangle r = si.bounds.intersection(info.bounds);
                                // The master shape is hidden only when more than three quarters of
                                // it is covered, computed in integer arithmetic. For a 100x100
                                // master (area 10000), an 80x100 overlap gives 8000*4/3 = 10666 >
                                // 10000, so it is hidden. A 75x100 overlap gives exactly 10000 and
                                // is still drawn.
                                if (((r.width * r.height) * 4 / 3) > area) {
                                    hidden = true;
                                    break;
                                }
                            }
                        }

                        if (hidden)
                            continue;
                    }

                    // Shapes are drawn in ascending z, so later entries cover earlier ones.
                    // Coordinates are in slide pixels and are scaled by g's transform.
                    g.drawImage(
                        info.img,
                        info.bounds.x, info.bounds.y,
                        info.bounds.width, info.bounds.height,
                        null
                    );
                }
            }
        } finally {
            // Free all the candidate shape images
            for (int ix = 0; ix < shapeList.size(); ++ix) {
                // Runs even if compositing throws, so every loaded shape image is released.
                ShapeInfo info = (ShapeInfo)shapeList.get(ix);

                if (info.img != null)
                    info.img.flush();
            }
        }
    }

    /**
     * Writes an image to a file. The first ImageIO writer for the type is
     * used; JPEG output is written at quality 0.85 where supported. Without an
     * ImageIO writer, JIMI is used instead.
     *
     * <P><B>TODO:</B> There is too much hardcoded information here regarding
     * the types of images we can use.
     *
     * @param img the image to save.
     *
     * @param outputType one of {@link #PNG_TYPE} or {@link #JPEG_TYPE}, telling
     * which kind of image is to be written.
     *
     * @param f the file to receive the image data
     *
     * @throws IOException if any I/O error occurs
     */
    private void saveSlideImage(BufferedImage img, String outputType, File f)
        throws IOException
    {
        if (f.exists()) {
            Debug.message(
                this, "saveSlideImage", "***** WARNING: " +
                f + " already exists, it will be overwritten."
            );
        }

        ImageWriter writer = pickWriter(outputType);
        if (writer != null) {
            IIOImage ioImg = new IIOImage(img, null, null);
            ImageWriteParam ioParam = writer.getDefaultWriteParam();

            // This is a reference comparison, so outputType must be the JPEG_TYPE constant itself.
            // The PNG/JPEG dispatch below also compares references.
            if (outputType == JPEG_TYPE && ioParam != null && ioParam.canWriteCompressed()) {
                try {
                    ioParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    ioParam.setCompressionQuality(0.85f);
                } catch (Throwable t) {
                    if (WhiteboardDebug.POWERPOINT.show())
                        Debug.message(
                            this, "saveSlideImage",
                            "Exception setting image quality: "
                            + Debug.getStackTrace(t)
                        );
                    // A null parameter makes the writer use its default settings.
                    ioParam = null;
                }
            }

            ImageOutputStream output = null;

            try {
                output = ImageIO.createImageOutputStream(f);
                writer.setOutput(output);
                writer.write(null, ioImg, ioParam);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        } else {
            Debug.message(
                this, "saveSlideImage", "***** WARNING: " +
                "No ImageIO " + outputType + " support, using JIMI"
            );

            // The quality values are passed to ImageUtilities as they stand.
            if (PNG_TYPE == outputType)
                ImageUtilities.savePNGImage(img, 9, f);
            else if (JPEG_TYPE == outputType)
                ImageUtilities.saveJPEGImage(img, 85, f);
            else
                throw new IllegalArgumentException("Invalid image type: " + outputType);
        }
    }

    /**
     * Gets an appropriate <TT>ImageWriter</TT> for the desired type of image.
     * For slides, we want either PNG or JPG.
     *
     * @param outputType <TT>PNG</TT> or <TT>JPEG</TT>
     *
     * @return an appropriate <TT>ImageWriter</TT> (at this point, any
     * capable <TT>ImageWriter</TT>) or <TT>null</TT> if there's no
     * point in looking any farther.
     */
    private ImageWriter pickWriter(String outputType)
    {
        ImageWriter result = null;

        // The first registered writer for the format is used. Returns null when ImageIO has none.
        Iterator itr = ImageIO.getImageWritersByFormatName(outputType);
        if (itr.hasNext())
            result = (ImageWriter)itr.next();

        return result;
    }

    /**
     * Executes the AppleScript to do the actual export. The script data is
     * written to a file in the export directory, then run with "osascript"
     * while a progress watcher reports progress, and the exit status is
     * returned. Unless PowerPoint debugging is on, the script file is deleted
     * afterwards.
     *
     * @return the exit status of the script
     */
    private int doExportPPT(
        byte[] script, File exportPath,
        String pptPath, String presPath, String outputDirPath, String metaFilePath,
        String encodingType, String scaleWidth, String scaleHeight
    )
        throws IOException
    {
        File scriptFile = new File(exportPath, "pptexport.scpt");
        Runtime rt = Runtime.getRuntime();

        // Each argument is a separate array element, so no shell quoting is needed. The order must
        // match the parameters the AppleScript reads.
        String[] osaCommand = new String[] {
            "osascript",                 // the command to execute AppleScript
            scriptFile.getPath(),        // the AppleScript to execute
            pptPath,
            presPath,
            outputDirPath,
            metaFilePath,
            encodingType,
            scaleWidth,
            scaleHeight
        };

        if (WhiteboardDebug.POWERPOINT.show()) {
            Debug.message(
                this, "doExportPPT", "Exporting using command: "
                + StringUtils.getStringValue(osaCommand)
            );
        }

        // Writing the script overwrites any earlier pptexport.scpt in the export directory.
        saveScriptFile(script, scriptFile);
        File progressFile = new File(exportPath, "progress.txt");
        ProgressWatcherThread progressWatcher = new ProgressWatcherThread(progressFile);
        progressWatcher.start();
        int status = 0;

        try {
            // An IOException from exec propagates to load, which wraps it in a RuntimeException.
            Process p = rt.exec(osaCommand);
            StringBuffer out = new StringBuffer();
            StringBuffer err = new StringBuffer();

            // Wait up to 15 minutes to get the output.
            status = ProcessUtils.getProcessOutput(p, out, err, 15 * 60000);

            if (out.length() > 0 || err.length() > 0) {
                Debug.message(this, "doExportPPT", "OSA output while processing " + pptPath);

                if (out.length() > 0)
                    Debug.message("  stdout: " + out);

                if (err.length() > 0)
                    Debug.message("\n==========\n  stderr: " + err);

                Debug.message(this, "doExportPPT", "========== end OSA output ==========");
            }
        } finally {
            // The watcher is stopped even if exec or output collection throws.
            progressWatcher.terminate();
            
            // When PowerPoint debugging is on, the script file is left in place.
            if (!WhiteboardDebug.POWERPOINT.show()) {
                try {
                    scriptFile.delete();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }

        return status;
    }

    /**
     * Thread to monitor progress file in a thread while work is being done on
     * PowerPoint export.
     */
    private static class ProgressWatcherThread extends WorkerThread
    {
        /** The file that will contain varying status data */
        private File progressFile = null;

        /** Last time we observed modification to the file */
        private long lastMod = 0;

        /** If <TT>true</TT>, we are running in a separate thread */
        private volatile boolean running = false;

        /** If not <TT>null</TT>, this is the last progress string we've seen */
        private String progressInfo = null;

        /** The dialog we own for the duration of our run */
        private ProgressDialog dlg = null;
        
        /** Need a localizer... */
        private I18n i18n = new I18n(this);

        /**
         * Creates the thread
         */
        ProgressWatcherThread(File f)
        {
            super("PPT Export Progress Watcher");
            progressFile = f;
        }

        /**
         * Starts the thread
         */
        public void start()
        {
            // The flag is set before the thread starts so that run() sees it true. A terminate()
            // that follows start() immediately still clears it, which would not hold if run() set
            // the flag itself.
            running = true;
            super.start();
        }

        /**
         * Terminates the thread -- has to interrupt because it's likely in a
         * sleep() call, and that's the really prompt way we can wake up.
         */
        public void terminate()
        {
            running = false;
            interrupt();
        }

        /**
         * Runs the thread -- wake up once second, check if progress file has
         * been updated, and if it has, read it. If the <TT>running</TT> flag
         * is <TT>true</TT>, keep going, otherwise run loop on to exit quite
         * promptly.
         * @see #start()
         * @see #terminate()
         */
        public void run()
        {
            try {
                if (WhiteboardDebug.POWERPOINT.show())
                    Debug.message(
                        this, "run", "Progress watcher starting: " + progressFile
                    );

                // The first sleep means an export that finishes within a second never shows the
                // dialog, because terminate() interrupts the sleep before createProgressDialog
                // runs.
                sleep(1000);
                createProgressDialog();

                while (running && !Thread.currentThread().isInterrupted()) {
                    if (checkUpdate())
                        updateProgress();
                    
                    sleep(1000);
                }
            } catch (InterruptedException ix) {
                // OK, this is maybe normal, and we don't need any output
            } catch (Throwable t) {
                Debug.message(this, "run", Debug.getStackTrace(t));
            } finally {
                // The dialog is hidden on the event thread, whether the loop ended normally, was
                // interrupted or failed.
                running = false;
                
                Runnable r = new Runnable() {
                    public void run() {
                        if (dlg != null)
                            dlg.setVisible(false);
                    }
                };
                Debug.swingInvokeLater(r);

                if (WhiteboardDebug.POWERPOINT.show())
                    Debug.message(this, "run", "Progress watcher exiting.");
            }
        }

        /**
         * Creates the dialog that reports progress. Passes a
         * <TT>ProgressDialog</TT> to the event queue for display.
         */
        private void createProgressDialog()
        {
            Runnable r = new Runnable() {
                public void run() {
                    // Guards against creating a second dialog.
                    if (dlg != null)
                        return;

                    dlg = new ProgressDialog(
                        findParent(),
                        i18n.getString(StringsProperties.PROGRESSWATCHER_MESSAGE),
                        i18n.getString(StringsProperties.PROGRESSWATCHER_TITLE),
                        i18n.getString(StringsProperties.PROGRESSWATCHER_INITIALNOTE)
                    );
                    // With cancel hidden, the export cannot be stopped from the dialog.
                    dlg.setAutoHideEnabled(false);
                    dlg.setCancelVisible(false);
                    dlg.pack();
                    dlg.setVisible(true);
                }
            };
            Debug.swingInvokeOnEventThread(r);
        }

        /**
         * Finds the appropriate parent <TT>Frame</TT> to serve as the dialog's
         * owner.
         *
         * @return the visible Frame whose class name starts with the application
         * major component package ("com.dormelio"), or <TT>null</TT> if no
         * such frame was found.
         */
        private Component findParent()
        {
            Frame[] frames = Frame.getFrames();
            if (frames == null)
                return null;

            // Returns the first visible frame whose class name starts with "com.dormelio". Null
            // leaves the dialog without an owner.
            for (int ix = 0; ix < frames.length; ++ix) {
                if (frames[ix] != null && frames[ix].isVisible() &&
                        frames[ix].getClass().getName().startsWith("com.dormelio"))
                {
                    return frames[ix];
                }
            }

            return null;
        }

        /**
         * @return <TT>true</TT> if the progress file exists and was not
         * modified within the last millisecond
         */
        private boolean checkUpdate()
        {
            if (!progressFile.isFile()) {
                // Resetting to 0 makes a file that reappears count as new.
                lastMod = 0;
                return false;
            }

            long mod = progressFile.lastModified();
            // An unchanged timestamp still reports true. Repeats are filtered in updateProgress by
            // comparing the text.
            if (mod == lastMod)
                return true;

            // A file modified within the last millisecond is skipped, and lastMod is not updated,
            // so it is checked again on the next pass.
            if (System.currentTimeMillis() <= mod + 1)
                return false;

            lastMod = mod;
            return true;
        }

        /**
         * Updates the information displayed in the progress dialog based on the
         * latest information just read from the process output file.
         */
        private void updateProgress()
        {
            String s = getProgress();

            if (s == null)
                return;

            if (progressInfo != null && progressInfo.equals(s))
                return;

            if (WhiteboardDebug.POWERPOINT.show())
                Debug.message(this, "updateProgress", s);

            // The first line is expected as "cur max note". For example, "3 12 Exporting slide 3"
            // gives cur 3, max 12 and the note "Exporting slide 3".
            StringBuilder sb = new StringBuilder(s);
            int cur = stripNumber(sb);
            int max = stripNumber(sb);
            // Rejected lines leave progressInfo unchanged, so the same line is parsed again on the
            // next update.
            if (cur < 0 || max < 1)
                return;

            progressInfo = s;

            String note = i18n.getString(
                StringsProperties.PROGRESSWATCHER_PROGRESSNOTE,
                new Object[] {
                    Integer.valueOf(cur),
                    Integer.valueOf(max),
                    sb.toString().trim()
                }
            );

            // The maximum is reset only when the script reports a different total.
            if (max != dlg.getMaximum())
                dlg.setMaximum(max);

            dlg.setProgress(cur, note);
        }

        /**
         * Removes the next available token from the string, assuming it is
         * numeric.
         *
         * @param sb the string (actually, StringBuilder) to parse
         * @return the value found as a numeric value, or <TT>-1</TT> if there
         * was a problem
         */
        private int stripNumber(StringBuilder sb)
        {
            int result = -1;
            int pos = sb.indexOf(" ");
            // Returns -1 without consuming anything when there is no space or the string starts
            // with one. A line "3 12" with no trailing note therefore gives max -1 and is
            // discarded.
            if (pos <= 0)
                return -1;

            try {
                String s = sb.substring(0, pos);
                result = Integer.parseInt(s);
                // The number and its following space are removed only on a successful parse. On
                // failure the builder is left intact.
                sb.delete(0, pos+1);
            } catch (NumberFormatException t) {
                if (WhiteboardDebug.POWERPOINT.show())
                    Debug.message(
                        this, "stripNumber", "Parse error -- " + Debug.getStackTrace(t)
                    );
                result = -1;
            }

            return result;
        }

        /**
         * Gets the first line of the progress file.
         *
         * @return the first line of the progress file, or <TT>null</TT> if no
         * data is available or there was an error reading it (an interrupted
         * read also stops the thread).
         */
        private String getProgress()
        {
            FileReader fr = null;
            BufferedReader br = null;

            try {
                fr = new FileReader(progressFile);
                br = new BufferedReader(fr);
                // Only the first line of the progress file is used. An empty file gives null.
                return br.readLine();
            } catch (InterruptedIOException iox) {
                // An interrupted read ends the watcher loop, just as terminate() would.
                running = false;
            } catch (EOFException eofx) {
                // ignore
            } catch (IOException iox) {
                Debug.exception(
                    this, "getProgress", iox, true,
                    "I/O error reading progress: " + progressFile
                );
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }

                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }

            return null;
        }
    }
}
