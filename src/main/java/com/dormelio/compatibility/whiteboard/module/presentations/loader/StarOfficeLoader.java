package com.dormelio.compatibility.whiteboard.module.presentations.loader;

import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.StarOfficeLoaderInterface;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.ConnectionSetupException;
import com.sun.star.connection.NoConnectException;
import com.sun.star.container.XNamed;
import com.sun.star.document.XExporter;
import com.sun.star.document.XFilter;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * This class loads and converts StarOffice files using StarOffice.
 */

public class StarOfficeLoader
        implements StarOfficeLoaderInterface
{
    private static final int MILLISECONDS_PER_WAIT = 1000;
    /**
     * This bounds the number of connect attempts and is also the progress bar maximum. Each
     * refused attempt sleeps 250 ms.
     */
    private static final int SECONDS_TO_WAIT = 240;
    private static final boolean DEBUG = false;
    private static int IMAGE_SEQUENCE = 0;
    final static char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    static final int JPEG = 0;
    static final int GIF = 1;
    static final int PNG = 2;

    static final int MODE = JPEG;

    static final int JPEG_QUALITY_PERCENT = 100;

    static final double PIXELS_PER_INCH = 96;
    static final double MM_PER_INCH = 2540;
    /**
     * Page sizes arrive in 1/100 mm, and an inch is 2540 of those units, so this converts page
     * units straight to 96 dpi pixels. For example, a 28000 x 21000 page becomes ceil(1058.3) x
     * ceil(793.7) = 1059 x 794 pixels.
     */
    static final double PIXELS_PER_MM = PIXELS_PER_INCH / MM_PER_INCH;

    private XMultiServiceFactory factory;
    private XComponent component = null;
    private boolean starOfficeStarted = false;
    private boolean starOfficeRunning = false;
    private int pageCount = 0;
    private String port;
    private String host;
    private int width;
    private int height;
    private String connectURLString;
    private boolean runConversion = true;
    private PresentationImage[][] images;
    private String[] titles;
    private String starOfficeProgramPath = null;
    Process starOfficeProcess = null;
    private XDesktop desktop = null;
    XUnoUrlResolver urlResolver;
    XMultiServiceFactory serviceManager;
    private I18n i18n = null;
    private String macAppName = "";

    /**
     * Creates a new StarOfficeLoader object.
     */
    private StarOfficeLoader(String host,
                             String port,
                             String starOfficeProgramPath)
    {
        initialize(host, port, starOfficeProgramPath, I18n.create(this));
    }

    /**
     * Creates a new StarOfficeLoader object.
     */
    public StarOfficeLoader()
    {
        // default constructor
    }

    /**
     * The public no-arg constructor leaves host, port, i18n and the connect URL unset, so this
     * method must run before connect() or convertFile(). A null i18n is replaced with a new
     * instance.
     */
    public void initialize(String host,
                           String port,
                           String starOfficeProgramPath, I18n i18n)
    {
        this.host = host;
        this.port = port;
        this.starOfficeProgramPath = starOfficeProgramPath;
        this.i18n = (i18n == null) ? I18n.create(this) : i18n;

        // This must match the -accept argument in connect(): the same port, the urp protocol and
        // the StarOffice.ServiceManager name. Otherwise resolve() never reaches the launched
        // process.
        connectURLString = "uno:socket,host=" + host + ",port=" + port + ";" + "urp;StarOffice.ServiceManager";
    }

    /**
     * Create a new instance for loading StarOffice files.
     *
     * @param host                  The TCP/IP host on which to run StarOffice.
     * @param port                  The TCP/IP port on which StarOffice will accept UNO connections.
     * @param starOfficeProgramPath The filesystem path of the StarOffice image file.
     *
     * @return reference to a new StarOfficeLoader
     */
    public static StarOfficeLoaderInterface loaderFactory(String host,
                                                String port,
                                                String starOfficeProgramPath)
    {
        return new StarOfficeLoader(host, port, starOfficeProgramPath);
    }

    /**
     * Run StarOffice locally if needed and connect to it.
     *
     * @return <code>true</code> if Star Office is running and the connection is established; <code>false</code>
     *         otherwise.
     */
    public boolean connect(final StarOfficeInformation starOfficeInformation, final JProgressBar progress)
    {
        // Arguments that are used to launch OpenOffice from the command line.
        final String[] commandNoSh = {
                starOfficeInformation.getTempAppPath(),
                "-accept=socket,port=" + port + ";urp;StarOffice.ServiceManager",
                "-headless",
                "-nolockcheck"
        };

        // Arguments that are used to launch OpenOffice from a Mac shell interface.
        final String[] commandMac = {
                "open",
                "-a",
                starOfficeInformation.getTempAppPath()
        };

        // The server is only started if no running instance accepts the connection.
        starOfficeRunning = false;
        if (i18n != null) {
            setProgressString(progress, i18n.getString("StarOfficeLoader.Connecting_to"));
        }
        try {
            factory = null;
            serviceManager = Bootstrap.createSimpleServiceManager();
            Object resolver = serviceManager.createInstance("com.sun.star.bridge.UnoUrlResolver");
            // If the local bridge cannot be created, connect() returns false before any process is
            // launched.
            urlResolver = (XUnoUrlResolver)UnoRuntime.queryInterface(
                XUnoUrlResolver.class, resolver);
        } catch (Exception hmmm) {
            hmmm.printStackTrace();
            return false;
        }

        Runtime rt = Runtime.getRuntime();
        String[] command = null;

        // The bar counts connect attempts, up to SECONDS_TO_WAIT.
        setProgressMaximum(progress, SECONDS_TO_WAIT);
        setProgressStringPainted(progress, true);

        switch (Platform.getOS()) {
            case Platform.OS_MAC_OS_X:
                command = commandMac;
                macAppName = starOfficeInformation.getTempAppPath();
                // This drops the directory and the last four characters to get the name osascript
                // addresses. For example, "/Applications/Foo.app" gives "Foo". The path is assumed
                // to end in a four-character extension.
                macAppName = macAppName.substring(macAppName.lastIndexOf("/") + 1, macAppName.length() - 4);
                break;
            case Platform.OS_MAC_CLASSIC:
                throw new RuntimeException("Cannot run OpenOffice on a Mac classic");
            default:
                command = commandNoSh;
        }

        runConversion = true;

        // The loop stops after SECONDS_TO_WAIT attempts, after endConversion(), or once
        // starOfficeInformation stops reporting running. It also stops at the first successful
        // resolve.
        for (int i = 0;
             (i < SECONDS_TO_WAIT) && runConversion && starOfficeInformation.isRunning(); i++) {
            setProgressValue(progress, i);
            try {
                // Resolve the connection URL into the remote service manager.
                Object initialObject = urlResolver.resolve(connectURLString);
                XMultiServiceFactory mxFactory =
                    (XMultiServiceFactory) UnoRuntime.queryInterface(
                        XMultiServiceFactory.class, initialObject);
                factory = mxFactory;
                // This runs only when this loader launched the application on Mac OS X through
                // "open". The connection has already been resolved when the quit request is sent.
                // Errors from osascript are ignored.
                if (starOfficeStarted && (Platform.getOS() == Platform.OS_MAC_OS_X)) {

                    // On Mac OS X, ask the launched application to quit.
                    String[] cmd = new String[3];
                    cmd[0] = "osascript";
                    cmd[1] = "-e";
                    cmd[2] = "tell application \"" + macAppName + "\" to quit";
                    try {
                        Runtime.getRuntime().exec(cmd);
                    } catch (Throwable argh) {
                        // nothing to do.
                    }
                }
                starOfficeRunning = true;
                break;
            } // NoConnectException is expected until StarOffice accepts connections
            catch (NoConnectException noC) {
                // On the first failure, start the process.
                if (i == 0) {
                    starOfficeStarted = false;
                }
                try {
                    if (!starOfficeStarted) {
                        setProgressString(progress, i18n.getString("StarOfficeLoader.Starting_StarOffice"));
                        starOfficeProcess = rt.exec(command);
                        starOfficeStarted = true;
                    }
                    Thread.currentThread().sleep(250);
                } catch (InterruptedException iex) {
                    // Clearing the flag makes the next refused attempt run exec() again instead of
                    // just waiting.
                    starOfficeStarted = false;
                    starOfficeRunning = false;
                } catch (IOException ex) {
                    starOfficeStarted = false;
                    starOfficeRunning = false;
                }
            } catch (ConnectionSetupException e) {
                starOfficeStarted = false;
                starOfficeRunning = false;
                e.printStackTrace();
            } catch (com.sun.star.lang.IllegalArgumentException e) {
                starOfficeStarted = false;
                starOfficeRunning = false;
                e.printStackTrace();
            }
        }

        // The bar is cleared whether or not the connection succeeded.
        setProgressString(progress, "");
        setProgressValue(progress, 0);
        // If the connection was never made, the started flag is cleared so stopStarOffice() will
        // not try to terminate anything.
        if (!starOfficeRunning) {
            starOfficeStarted = false;
        }

        return starOfficeRunning;
    }

    private void setProgressString(final JProgressBar progress, final String string)
    {
        if (progress != null) {
            Debug.swingInvokeLater(
                    new Runnable() {
                        public void run()
                        {
                            if (progress != null) {
                                progress.setString(string);
                            }
                        }
                    });
        }
    }

    private void setProgressMaximum(final JProgressBar progress, final int maximum)
    {
        if (progress != null) {
            Debug.swingInvokeLater(
                    new Runnable() {
                        public void run()
                        {
                            progress.setMaximum(maximum);
                        }
                    });
        }
    }

    private void setProgressStringPainted(final JProgressBar progress, final boolean setting)
    {
        if (progress != null) {
            Debug.swingInvokeLater(
                    new Runnable() {
                        public void run()
                        {
                            progress.setStringPainted(setting);
                        }
                    });
        }
    }

    private void setProgressValue(final JProgressBar progress, final int value)
    {
        if (progress != null) {
            Debug.swingInvokeLater(
                    new Runnable() {
                        public void run()
                        {
                            progress.setValue(value);
                        }
                    });
        }
    }

    /**
     * Find out if we are connected.
     *
     * @return <code>true</code> if connected to StarOffice.
     */
    public boolean isConnected()
    {
        return factory != null;
    }

    /**
     * Return the XMultiServiceFactory interface on which all interactions should be performed.
     *
     * @return XMultiServiceFactory object; null if not connected.
     */
    public XMultiServiceFactory getFactory()
    {
        return factory;
    }

    /**
     * If StarOffice was started by this loader, stop it now.
     */
    public void stopStarOffice()
    {
        // Only an instance this loader launched is terminated. A process that was already
        // accepting connections is left alone.
        if (starOfficeStarted) {
            try {
                // The desktop lookup and the dispose are each guarded on their own, so a failure
                // in one still lets terminate() and waitFor() run.
                try {
                    // This can throw if StarOffice was quit while converting; ignore it.
                    desktop = (XDesktop) UnoRuntime.queryInterface(
                            XDesktop.class,
                            factory.createInstance("com.sun.star.frame.Desktop"));
                } catch (Throwable ignoreThis) {
                }
                try {
                    if (component != null) {
                        component.dispose();
                    }
                } catch (Throwable ignoreThis) {
                }
                if (desktop != null) {
                    desktop.terminate();
                }
                if (starOfficeProcess != null) {
                    // This blocks until the launched process exits. It is skipped when this call
                    // never ran exec().
                    starOfficeProcess.waitFor();
                }
            } catch (Exception t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Convert one StarOffice file to images.
     *
     * @param source       The file to convert.
     * @param screenWidth  output image width used when forceWidth is set
     * @param screenHeight output image height used when forceHeight is set
     * @param forceWidth   force width to screenWidth?
     * @param forceHeight  force height to screenHeight?
     *
     * @return <code>true</code> if conversion was successful; <code>false</code> otherwise.
     */
    public boolean convertFile(
            final StarOfficeInformation starOfficeInformation,
            File source, File destinationFolder, final JProgressBar progress,
            int screenWidth, int screenHeight,
            boolean forceWidth, boolean forceHeight,
            int fileIndex, int fileTotal, int slideType)
    {
        // Assume failure.
        boolean success = false;

        int pageWidth = 0;
        int pageHeight = 0;
        final Rectangle area = new Rectangle(0, 0, 0, 0);
        runConversion = true;
        width = screenWidth;
        height = screenHeight;

        StringBuffer sb = new StringBuffer("file:///");
        setProgressString(progress, i18n.getString("StarOfficeLoader.progress_String", source.getName()));
        setProgressValue(progress, 0);
        try {
            // Convert the source File object into a string of the form
            // file:///... using '/' as the separator.
            sb.append(source.getCanonicalPath().replace(File.separatorChar, '/'));
            final XComponentLoader loader = (XComponentLoader)
                    UnoRuntime.queryInterface(
                            XComponentLoader.class,
                            factory.createInstance("com.sun.star.frame.Desktop"));
            // Load the document hidden.
            PropertyValue[] values = new PropertyValue[1];
            values[0] = new PropertyValue();
            values[0].Name = "Hidden";
            values[0].Value = Boolean.TRUE;
            // A component is loaded only when none is held. The finally block below always
            // disposes it and sets it to null, so the next call loads its own document.
            if (component == null) {
                component = (XComponent) UnoRuntime.queryInterface(
                        XComponent.class,
                        loader.loadComponentFromURL(
                                sb.toString(), "_blank", 0, values));
            }
            // Get the pages of the document
            XDrawPagesSupplier drawPagesSupplier = (XDrawPagesSupplier)
                    UnoRuntime.queryInterface(XDrawPagesSupplier.class, component);
            Object oGraphicProvider = factory.createInstance("com.sun.star.drawing.GraphicExportFilter");
            XExporter xexport = (XExporter) UnoRuntime.queryInterface(
                    XExporter.class, oGraphicProvider);
            XFilter xFilter = (XFilter) UnoRuntime.queryInterface(
                    XFilter.class, xexport);
            // We use this structure to pass information into the conversion engine.
            PropertyValue[] conversionProperties = new PropertyValue[3];
            // [0] is the filename to write
            conversionProperties[0] = new PropertyValue();
            conversionProperties[0].Name = "URL";
            // [1] is the format of the target image.
            conversionProperties[1] = new PropertyValue();
            conversionProperties[1].Name = "MediaType";
            // [2] specifies the width and height of the target image.
            conversionProperties[2] = new PropertyValue();
            conversionProperties[2].Name = "FilterData";
            // FilterData has a third Quality entry only when slideType is 1. slideType 2 exports
            // PNG, and every other value exports JPEG.
            PropertyValue[] pImageSize = new PropertyValue[((slideType == 1) ? 3 : 2)];
            conversionProperties[2].Value = pImageSize;
            pImageSize[0] = new PropertyValue();
            pImageSize[0].Name = "PixelWidth";
            // Width value is set inside the loop; don't set here.
            pImageSize[1] = new PropertyValue();
            pImageSize[1].Name = "PixelHeight";
            // Height value is set inside the loop; don't set here.
            String suffix;
            String mediaType;
            switch (slideType) {
                case 2:
                    suffix = ".png";
                    mediaType = "image/png";
                    break;
                default:
                    suffix = ".jpg";
                    mediaType = "image/jpeg";
            }
            if (slideType == 1) {
                // JPEG quality
                pImageSize[2] = new PropertyValue();
                pImageSize[2].Name = "Quality";
                pImageSize[2].Value = new Integer(JPEG_QUALITY_PERCENT);
            }
            conversionProperties[1].Value = mediaType;

            // Get the number of pages.
            XDrawPages xDrawPages = drawPagesSupplier.getDrawPages();
            final int docPageCount = xDrawPages.getCount();

            setProgressMaximum(progress, docPageCount);
            // Both arrays get one slot per page before any page is exported. A page not reached
            // because of cancellation leaves a null slot.
            images = new PresentationImage[docPageCount][];
            titles = new String[docPageCount];

            for (int i = 1;
                 (i <= docPageCount) && runConversion && starOfficeInformation.isRunning(); i++) {
                // Generate a new name for the new file
                String tempFileName;
                File tempFile;
                // IMAGE_SEQUENCE is static, so all loaders share one counter. A name that already
                // exists is deleted and skipped, not reused. The loop ends at the first name with
                // no file.
                do {
                    tempFileName = Platform.getTempDir() + "/" + "image_" + IMAGE_SEQUENCE + suffix;
                    tempFile = new File(tempFileName);
                    IMAGE_SEQUENCE++;
                    if (tempFile.exists()) {
                        tempFile.delete();
                    } else {
                        break;  // conveniently escape the do-loop
                    }
                } while (true);
                // Convert the image name to a URL string
                tempFileName = tempFileName.replace(File.separatorChar, '/');
                conversionProperties[0].Value = "file:///" + tempFileName;
                setProgressValue(progress, i);
                if (i18n != null) {
                    setProgressString(progress,
                                      i18n.getString("StarOfficeLoader.progress_String1",
                                                        i + "", docPageCount + ""));
                }
                // Get the page itself
                XDrawPage xDrawPage = (XDrawPage) UnoRuntime.queryInterface(
                        XDrawPage.class, xDrawPages.getByIndex(i - 1));
                // Get the properties (mostly size) of the page, so that we can scale
                // the aspect ratio correctly.
                XPropertySet xpSet=(XPropertySet)UnoRuntime.queryInterface(XPropertySet.class,xDrawPage);
                // Units are 1/100 mm.
                double height = ((Integer)xpSet.getPropertyValue("Height")).doubleValue();
                double width =  ((Integer)xpSet.getPropertyValue("Width")).doubleValue();
                double aspectRatio = width / height; 
                
                // The page height and width in page units
                double pageWidthmm = width;
                double pageHeightmm = height;
                
                // The page height and width in pixels
                int pixelWidth = (int) Math.ceil(pageWidthmm * PIXELS_PER_MM);
                int pixelHeight = (int) Math.ceil(pageHeightmm * PIXELS_PER_MM);
                
                pageWidth = pixelWidth;
                pageHeight = pixelHeight;
                
                // Only shrinking recomputes the other side from the page aspect ratio. For
                // example, 1059 x 794 with screenWidth 800 gives ceil(800 / 1.3333) = 600, so the
                // result is 800 x 600. A screen value at or above the page size just replaces that
                // one side.
                if (forceWidth) {
                    if (screenWidth < pageWidth) {
                        pageHeight = (int) Math.ceil(screenWidth / aspectRatio);
                    }
                    pageWidth = screenWidth;
                }
                
                // This runs after the width step, so it tests the height that step may already
                // have produced. With 800 x 600 and screenHeight 600, the test is false and only
                // the height is assigned.
                if (forceHeight) {
                    if (screenHeight < pageHeight) {
                        pageWidth = (int) Math.ceil(screenHeight * aspectRatio);
                    }
                    pageHeight = screenHeight;
                }
                
                // Get the page name, if available.
                final XNamed xNamed = (XNamed) UnoRuntime.queryInterface(XNamed.class, xDrawPage);
                String oName = xNamed.getName().trim();
                if (oName.length() > 0) {
                    /* Window titles should be restricted to a single line. */
                    oName = oName.replace('\n', ' ');
                    oName = oName.replace('\r', ' ');
                    /* If there is a sequence of 2 spaces delete one of them. */
                    StringBuffer acStringBuffer = new StringBuffer(oName);
                    // nLength shrinks along with the buffer, so substring(i1, i1 + 2) always stays
                    // in range after a deletion.
                    int nLength = acStringBuffer.length() - 1;
                    for (int i1 = 0; i1 < nLength; i1++) {
                        if (acStringBuffer.substring(i1, i1 + 2).equals("  ")) {
                            acStringBuffer.deleteCharAt(i1 + 1);
                            nLength--;
                        }
                    }
                    oName = acStringBuffer.toString();
                } else {
                    // Pages with a blank name get a localized title that uses the 1-based page
                    // number.
                    oName = i18n.getString("StarOfficeLoader.Screen", new Integer(i));
                }
                // The exported height is derived from the final width and the ratio, and then
                // truncated rather than rounded up.
                double cropWidth = ((double) pageWidth / pageHeight);
                pixelWidth = pageWidth;
                pixelHeight = (int) (pixelWidth / cropWidth);
                
                pImageSize[0].Value = new Integer((int) pixelWidth);
                pImageSize[1].Value = new Integer((int) pixelHeight);
                XComponent xDrawComponent = (XComponent)UnoRuntime.queryInterface(XComponent.class, xDrawPage);
                xexport.setSourceDocument(xDrawComponent);
                // Finally, the file is created
                xFilter.filter(conversionProperties);
                // Now it can be copied to an array.
                File imageFile = new File(tempFileName.replace('/', File.separatorChar));
                long imageFileLength = imageFile.length();
                // The buffer size comes from the file length cast to int. A single read must fill
                // it completely. Otherwise a dialog is shown and false is returned, and the
                // finally block still disposes the document.
                byte[] buffer = new byte[(int) imageFileLength];
                /* Delete temporary file when JVM exits. */
                imageFile.deleteOnExit();
                FileInputStream fs = new FileInputStream(imageFile);
                try {
                    if (fs.read(buffer) == buffer.length) {
                        // Close the stream before using the data.
                        try {
                            fs.close();
                        } catch (Exception t) {
                        }
                        // All fine; data read into buffer.
                        area.width = (int) pageWidth;
                        area.height = (int) pageHeight;
                        images[i - 1] = new PresentationImage[1];
                        images[i - 1][0] = new PresentationImage(imageFile.getName(), mediaType, buffer, area);
                        titles[i - 1] = oName;   // set the window title
                        // Delete the temporary file.
                        imageFile.delete();
                    } else {
                        JOptionPane.showMessageDialog(progress,
                                                      i18n.getString("StarOfficeLoader.Incomplete_read_of_") + imageFile.getCanonicalPath());
                        return false;
                    }
                } finally {
                    try {
                        fs.close();
                    } catch (Exception t) {
                    }
                }
            } // for
            // This is also reached when the loop stopped early through endConversion() or
            // isRunning(). In that case some entries in images and titles are null.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } catch (OutOfMemoryError e) {
            JOptionPane.showMessageDialog(
                    progress,
                    i18n.getString("StarOfficeLoader.memoryError"),
                    i18n.getString("StarOfficeLoader.memoryErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);
            success = false;
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
        } finally {
            // Update the progress message and release the document.
            if (component != null && i18n != null) {
                setProgressString(progress, i18n.getString("StarOfficeLoader.progress_String2"));
            }
            try {
                if (component != null) {
                    component.dispose();
                    component = null;
                }
            } catch (Throwable t) {
            }
        }
        return success;
    }

    /**
     * The index is 0-based by page. This fails if convertFile() has not allocated the arrays yet.
     */
    public PresentationImage[] getImages(int index)
    {
        return images[index];
    }

    public String getTitle(int index)
    {
        return titles[index];
    }

    public int getImageCount()
    {
        // This counts slots, not exported pages. After a cancelled conversion, entries below this
        // count can be null.
        return (images != null) ? images.length : 0;
    }

    public void endConversion()
    {
        // This flag is checked on every pass of both the connect loop and the page loop. Each of
        // those methods sets it back to true when it starts.
        runConversion = false;
    }

    /**
     * This inner class represents one image entry: image data, a file name, a descriptive title and the size.
     */
    class ImageEntry
    {
        byte[] buffer;
        String fileName;
        String title;
        int width;
        int height;

        public ImageEntry(
                byte[] buffer, String fileName, String title, int width,
                int height)
        {
            this.buffer = buffer;
            this.fileName = fileName;
            this.title = title;
            // Scale to pixels
            this.width = (int) (width * PIXELS_PER_MM);
            this.height = (int) (height * PIXELS_PER_MM);
        }
    }

}
