/*
 * Drives an office suite through the UNO bridge to turn a presentation file into per-slide images,
 * plus titles, speaker notes and slide text. connect resolves a remote service factory over a
 * socket URL. When nothing answers, it launches the office headless, and on Mac OS X it first
 * finds or starts X11 for it. convertFile then loads the document hidden, exports each page
 * through one graphic export filter to temporary PNG files, derives JPEG copies and, when a
 * background is visible, a difference image, and keeps whichever combination is smaller. Results
 * stay in fields that the index getters read afterwards, so initialize must run before connect and
 * connect must succeed before convertFile; endConversion clears a flag that both the connect loop
 * and the page loop test.
 */
package com.dormelio.groupware.whiteboard.module.presentations.loader;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.StarOfficeLoaderInterface;
import com.dormelio.groupware.whiteboard.module.imageloading.WBImageUtils;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationSlide;
import com.dormelio.groupware.whiteboard.module.presentations.StringsProperties;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.StringUtils;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;
import com.sun.star.beans.Property;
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
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapeDescriptor;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.presentation.XPresentationPage;
import com.sun.star.text.XText;
import com.sun.star.uno.UnoRuntime;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Each instance holds one office connection and the results of its latest conversion. images and
 * titles are replaced by every convertFile, while the notes and alt-text maps keep entries from
 * earlier runs until the same page numbers are written again.
 */
public class StarOfficeLoader implements StarOfficeLoaderInterface {
    /**
     * Prefix of the temporary export files. For slide index 0, the background export is
     * pptSlide.0.0.png and the full-slide export is pptSlide.0.1.png; generateDifference names its
     * result with the same pattern.
     */
    private static final String PPT_SLIDE = "pptSlide.";

    /**
     * connect sleeps this long after every attempt, including the successful one, and makes at
     * most SECONDS_TO_WAIT attempts, so it waits up to about 240 seconds. SECONDS_TO_WAIT is also
     * the progress bar maximum there.
     */
    private static final int MILLISECONDS_PER_WAIT = 1000;
    private static final int SECONDS_TO_WAIT = 240;

    // 202 is the Mac OS X platform id
    private static final boolean MAC_LEOPARD = Platform.checkOSVersion(202,"10.5+");
    /**
     * When true, findX11Display looks for the X11 server in the process list instead of probing
     * TCP ports.
     */
    private static final boolean NO_X11_TCP = MAC_LEOPARD;

    /**
     * startX11 makes at most this many find-or-launch rounds, sleeping X11_START_SLEEP_TIME
     * milliseconds between them.
     */
    private static final int X11_START_TRY_LIMIT = 5;
    private static final long X11_START_SLEEP_TIME = 500;
    /**
     * X display n listens on TCP port 6000 + n, so probing ports 6000 to 6009 covers displays :0
     * to :9.
     */
    private static final int X11_BASE_PORT = 6000;

    static final int JPEG = 0;
    static final int GIF = 1;
    static final int PNG = 2;
    static final int MODE = JPEG;

    static final int JPEG_QUALITY_PERCENT = 100;
    static final int DIFF_PERCENTAGE_THRESHOLD = 50;

    static final double PIXELS_PER_INCH = 96.0;
    static final double MM_PER_INCH     = 2540.0;
    /**
     * With 2540 units per inch, a page size in hundredths of a millimetre converts to pixels at 96
     * dpi: a 25400-unit (10 inch) width gives about 960 pixels.
     */
    static final double PIXELS_PER_MM   = PIXELS_PER_INCH/MM_PER_INCH;

    /**
     * Remote service factory, null until connect resolves the URL; isConnected reports exactly
     * this. convertFile and stopStarOffice use it to create the Desktop and the export filter.
     */
    private XMultiServiceFactory factory;
    /**
     * The loaded presentation. convertFile reuses it if still set and always disposes and clears
     * it in its finally block; stopStarOffice disposes it if present.
     */
    private XComponent component = null;
    /**
     * True only while an office process launched by this instance is believed to be up.
     * stopStarOffice does nothing unless it is set, so an office that was already running is left
     * alone.
     */
    private boolean starOfficeStarted = false;
    /**
     * Set only when a connection attempt in connect succeeded, and returned by connect.
     */
    private boolean starOfficeRunning = false;
    private String port;
    private String host;
    private int width;
    private int height;
    private String connectURLString;
    /**
     * Cleared by endConversion to stop the connect retry loop or the page loop at its next check.
     * connect and convertFile each set it back to true when they start.
     */
    private boolean runConversion = true;
    /**
     * One entry per page, indexed from 0: either a single whole-slide image, or a background plus
     * a difference image. Entries for pages not reached before the loop stopped stay null.
     */
    private PresentationImage[][] images;
    private String[] titles;
    /**
     * Notes lines per page, keyed by page number starting at 1, unlike the 0-based images and
     * titles arrays.
     */
    private Map<Integer, List<String>> notes = new HashMap<Integer, List<String>>();
    /**
     * Text of all text shapes on a page with blank lines removed, keyed by page number starting at
     * 1.
     */
    private Map<Integer, String> altText = new HashMap<Integer, String>();

    private String starOfficeProgramPath = null;

    /**
     * Handle of the office launched by connect; stopStarOffice waits on it for exit after asking
     * the Desktop to terminate.
     */
    Process starOfficeProcess = null;
    // The XDesktop is the component that is responsible for your Stopping the
    // StarOffice application.
    private XDesktop desktop = null;
    /**
     * Created in connect from a local bootstrap service manager; the resolver turns
     * connectURLString into the remote factory.
     */
    XUnoUrlResolver urlResolver;
    XMultiServiceFactory serviceManager;

    private I18n i18n = null;

    /**
     * Used only through loaderFactory, which hands back an already initialized loader.
     */
    private StarOfficeLoader(String host, String port, String starOfficeProgramPath) {
        initialize(host, port, starOfficeProgramPath, I18n.create(this));
    }

    /**
     * Leaves host, port and i18n unset. initialize must be called before connect, because the
     * connection URL is built there.
     */
    public StarOfficeLoader() {}

    @Override
    public void initialize(String host, String port,
    String starOfficeProgramPath, I18n i18n) {
        this.host = host;
        this.port = port;
        this.starOfficeProgramPath = starOfficeProgramPath;
        // A null i18n is replaced with one created for this class, so later string lookups have a
        // source.
        this.i18n = i18n == null? I18n.create(this) : i18n;

        // For host localhost and port 8100 this gives
        // uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager. That matches the
        // -accept argument connect passes to a launched office.
        this.connectURLString = "uno:socket,host="+ host + ",port=" + port + ";urp;" +
            "StarOffice.ServiceManager";
    }

    public static StarOfficeLoaderInterface loaderFactory(String host, String port,
    String starOfficeProgramPath) {
        return new StarOfficeLoader(host, port, starOfficeProgramPath);
    }

    /**
     * Tries to resolve the remote factory once a second, starting the office the first time
     * nothing is listening, and returns whether a connection was made. The host appears only in
     * the URL: a launched office runs locally and listens on the same port. Attempts stop early if
     * endConversion is called or starOfficeInformation stops reporting isRunning.
     */
    @Override
    public boolean connect(final StarOfficeInformation starOfficeInformation, final JProgressBar progress) {
        // Default launch command: program path, -accept on the configured port, no window and no
        // lock-file check.
        String[] commandNoSh =
        { starOfficeInformation.getStarOfficeProgramPath(), "-accept=socket,port=" + port+";urp;" +
        "StarOffice.ServiceManager", "-headless", "-nolockcheck" };
        // Mac variant with an explicit -display; index 2 holds the display name and is overwritten
        // by startX11 when X11 is needed.
        String[] commandMac =
        { starOfficeInformation.getStarOfficeProgramPath(), "-display", ":0", "-accept=socket,port=" + port+";urp;" +
        "StarOffice.ServiceManager", "-headless", "-nolockcheck" };

        if (WhiteboardDebug.STAROFFICE.show())
            LogSupport.message(this, "connect", ""+StarOfficeInformation.instance());

        // Reset so that a failed attempt after an earlier success returns false.
        starOfficeRunning = false;

        String[] command;

        if(i18n != null) {
            setProgressString(progress, i18n.getString(StringsProperties.STAROFFICELOADER_CONNECTING_TO));
        }
        try {
            /* Get the service manager from the office */
            factory = null;

            // The local bootstrap service manager supplies the UnoUrlResolver. If this fails,
            // nothing is launched and connect returns false at once.
            serviceManager = Bootstrap.createSimpleServiceManager();
            urlResolver = (XUnoUrlResolver) UnoRuntime.queryInterface(XUnoUrlResolver.class,
                    serviceManager.createInstance( "com.sun.star.bridge.UnoUrlResolver" ) );
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        }

        Runtime rt = Runtime.getRuntime();
        setProgressMaximum(progress, SECONDS_TO_WAIT);
        setProgressStringPainted(progress, true);

        // Only on Mac OS X is the launch path replaced by getStarOfficeExecutable; other platforms
        // run getStarOfficeProgramPath as given.
        switch (Platform.getOS())
        {
            case Platform.OS_MAC_OS_X:
                if (StarOfficeInformation.instance().needsX11())
                {
                    command = commandMac;
                    command[0] = starOfficeInformation.getStarOfficeExecutable();
                    // startX11 runs outside the try block, so the RuntimeException it throws when
                    // no display is found propagates out of connect.
                    command[2] = startX11();
                }
                else
                {
                    command = commandNoSh;
                    command[0] = starOfficeInformation.getStarOfficeExecutable();
                }
                break;
            default:
                command = commandNoSh;
                break;
        }

        if (WhiteboardDebug.STAROFFICE.show())
            LogSupport.message(this, "connect", "Querying: "+connectURLString);

        // Reset so that a cancel from an earlier conversion does not stop this connect.
        runConversion = true;

        // The loop index doubles as the progress value, one step per second of waiting.
        for (int i = 0; i < SECONDS_TO_WAIT && runConversion && starOfficeInformation.isRunning(); i ++)
        {
            setProgressValue(progress, i);

            try {
                /* Connect to the server  */
                factory = (XMultiServiceFactory)UnoRuntime.queryInterface(
                        XMultiServiceFactory.class, urlResolver.resolve( connectURLString ) );
                // The break still passes through the finally block, so a successful connect also
                // sleeps one interval before returning.
                starOfficeRunning = true;
                break;
            } catch (NoConnectException ex1) {
                // Cleared only on the first failure of this call, so one launch is made per
                // connect and a flag left from an earlier call does not suppress it.
                if (i == 0)
                   starOfficeStarted = false;

                try {
                    // Later failures while the office is still starting just wait for the next
                    // round instead of launching another process.
                    if(!starOfficeStarted) {
                        if (WhiteboardDebug.STAROFFICE.show())
                            LogSupport.message(this, "connect", "Starting StarOffice: "+command[0]+", "+
                                    command[1]+","+command[2]);
                        setProgressString(progress, i18n.getString(StringsProperties.STAROFFICELOADER_STARTING_STAROFFICE));
                        starOfficeProcess = rt.exec(command);
                        // Consume the process output so that StarOffice does not block
                        // on a full stdout/stderr buffer.
                        ProcessUtils.ignoreProcessOutput(starOfficeProcess);
                        starOfficeStarted = true;
                    }
                } catch (IOException ex) {
                    // A failed exec leaves the flag false, so the next NoConnectException tries to
                    // launch again.
                    starOfficeStarted = false;
                    starOfficeRunning = false;
                    // Just try again. There is the possibility that we started StarOffice and it
                    // has not completed the startup yet.
                }
            } catch (ConnectionSetupException ex1) {
                // Clearing the flag here lets a later NoConnectException in this loop launch the
                // office again.
                starOfficeStarted = false;
                starOfficeRunning = false;
                ex1.printStackTrace();
            } catch (com.sun.star.lang.IllegalArgumentException ex1) {
                starOfficeStarted = false;
                starOfficeRunning = false;
                ex1.printStackTrace();
            } finally {
                /* The office is probably not yet fully initialized. */
                try {
                    Thread.sleep(MILLISECONDS_PER_WAIT);
                } catch (InterruptedException ex) {
                    // An interrupt clears the flags but does not end the loop.
                    starOfficeStarted = false;
                    starOfficeRunning = false;
                }
            }
        }

        setProgressString(progress, "");
        setProgressValue(progress, 0);

        // If no connection was made, the launch flag is cleared too, so stopStarOffice will not
        // try to shut that process down.
        if (!starOfficeRunning)
            starOfficeStarted = false;

        return (starOfficeRunning);
    }

    /**
     * The four progress helpers do nothing for a null bar. Otherwise the update is queued through
     * SwingRunnerSupport.invokeLater instead of being applied on the calling thread.
     */
    private void setProgressString(final JProgressBar progress, final String string) {
        if (progress != null)
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    if (progress!=null)
                        progress.setString(string);
                }
            });
    }

    private void setProgressMaximum(final JProgressBar progress, final int maximum) {
        if (progress != null)
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    progress.setMaximum(maximum);
                }
            });
    }

    private void setProgressStringPainted(final JProgressBar progress, final boolean setting) {
        if (progress != null)
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    progress.setStringPainted(setting);
                }
            });
    }

    private void setProgressValue(final JProgressBar progress, final int value) {
        if (progress != null)
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    progress.setValue(value);
                }
            });
    }

    /**
     * Returns a display name such as ":0", or null if none is found. On the platform flagged by
     * NO_X11_TCP it parses the output of a ps pipeline; elsewhere it tries local TCP ports 6000 to
     * 6009 and returns the first one that accepts a connection.
     */
    private String findX11Display()
    {
        if (WhiteboardDebug.STAROFFICE.show())
            LogSupport.message(this, "startX11", "checking if X11 is running");

        if (NO_X11_TCP)
        {
            String shCommand = null;

            if (MAC_LEOPARD)
                shCommand = "ps -x -O command | grep -i X11 | grep -i ' .auth ' | grep -v xinitrc";

            if (shCommand==null)
                return null;

            // Run through csh so that the pipes in the command string are interpreted by a shell.
            String[] cmd = { "/bin/csh", "-c", shCommand };
            StringBuffer out = new StringBuffer(), err = new StringBuffer();

            if (WhiteboardDebug.STAROFFICE.show())
                LogSupport.message(this, "findX11Display", "checking X11: "+StringUtils.getStringValue(cmd));

            int status = -1;
            try
            {
                status = ProcessUtils.exec(cmd, out, err, 1000, false);
            }
            catch (IOException iox)
            {
                LogSupport.message(this, "findX11Display", "Exception getting X11 DISPLAY stdout='"+out+"' stderr='"+err+"'");
                LogSupport.exception(this, "findX11Display", iox, true);
                return null;
            }
            // A non-zero status, including grep finding no matching line, means no display; the
            // output is logged only with debugging on.
            if (status != 0)
            {
                if (WhiteboardDebug.STAROFFICE.show())
                    LogSupport.message(this, "findX11Display", "Getting X11 DISPLAY, status="+status+" stdout='"+out+"' stderr='"+err+"'");
                return null;
            }

            String text = out.toString();
            if (WhiteboardDebug.STAROFFICE.show())
                LogSupport.message(this, "findX11Display", "  output='"+text+"'");

            // Takes the text from the last colon up to the next space: for output ending in "X11
            // :0 -auth file" the result is ":0". With no space after the colon, the rest of the
            // text is used.
            int pos = text.lastIndexOf(':');
            if (pos >= 0)
            {
                text = text.substring(pos);
                pos = text.indexOf(' ');
                if (pos < 0)
                    pos = text.length();
                return text.substring(0, pos);
            }
        }
        else
        {
            // This loop variable shadows the port field; it is the display number, not the office
            // port.
            for (int port=0; port < 10; port++)
            {
                if (WhiteboardDebug.STAROFFICE.show())
                    LogSupport.message(this, "findX11Display", "checking port "+(X11_BASE_PORT+port));

                Socket x11;
                x11 = null;

                try
                {
                    // A refused connection throws ConnectException and the next port is tried;
                    // every opened socket is closed in the finally block.
                    x11 = new Socket("127.0.0.1", X11_BASE_PORT+port);
                    if ((x11 != null) && x11.isConnected())
                    {
                        if (validateX11(x11))
                            return ":"+port;
                    }
                }
                catch (ConnectException ce)
                {
                    // fail
                }
                catch (SocketException se)
                {
                    // fail
                }
                catch (SocketTimeoutException stx)
                {
                    // fail
                }
                catch (IOException iox)
                {
                    LogSupport.message(this, "startX11", Debug.getStackTrace(iox));
                }
                finally
                {
                    try
                    {
                        if (x11 != null)
                            x11.close();
                    }
                    catch (Throwable t1)
                    {
                        // ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a display name, launching X11 with open -a X11 between lookups. Each round first
     * calls findX11Display. A failed or non-zero launch, or an interrupt during the pause, ends
     * the rounds early, and if no display turned up a RuntimeException is thrown.
     */
    private String startX11()
    {
        String[] startCommand = new String[] { "open", "-a", "X11" };

        for (int i=0; i<X11_START_TRY_LIMIT; i++)
        {
            String display = findX11Display();
            if (display != null)
            {
                if (WhiteboardDebug.STAROFFICE.show())
                    LogSupport.message(this, "startX11", "found X11, DISPLAY="+display);
                return display;
            }

            if (WhiteboardDebug.STAROFFICE.show())
                LogSupport.message(this, "startX11", "starting X11: "+StringUtils.getStringValue(startCommand));
            StringBuffer buf = new StringBuffer();

            try
            {
                int status = ProcessUtils.exec(startCommand, buf, buf, 8000, false);
                if (WhiteboardDebug.STAROFFICE.show())
                    LogSupport.message(this, "startX11", "X11 status="+status+" output='"+buf+"'");
                // Thrown only to reach the catch below, which logs it and stops retrying.
                if (status != 0)
                    throw new RuntimeException("X11 startup failed.");
            }
            catch (Throwable t)
            {
                LogSupport.message(this, "startX11", Debug.getStackTrace(t));
                break;
            }

            // Gives X11 time to come up before the next lookup.
            try { Thread.currentThread().sleep(X11_START_SLEEP_TIME); }
            catch (InterruptedException ix) { break; }
        }

        throw new RuntimeException("Cannot determine X11 DISPLAY");
    }

    private boolean validateX11(Socket s)
    {
        return true;
    }

    /**
     * True once connect has resolved the factory; stopStarOffice does not clear it.
     */
    @Override
    public boolean isConnected()
    {
        return (factory != null);
    }

    /**
     * Attempt to stop the StarOffice application.
     */
    @Override
    public void stopStarOffice() {
        // A failure fetching the Desktop or disposing the document is ignored, so terminate and
        // the process wait still run; an exception from terminate skips the wait.
        if (starOfficeStarted) {
            try {
                try {
                    // A fresh Desktop reference is fetched from the factory because termination
                    // goes through it.
                    desktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class,
                            factory.createInstance("com.sun.star.frame.Desktop"));
                } catch (Throwable t) {} /* ignore */

                try {
                    if (component != null)
                        component.dispose();
                } catch (Throwable t) {} /* ignore */

                if (desktop !=  null) {
                    desktop.terminate();
                }
                if (starOfficeProcess != null) {
                    // Waits for the launched process to exit after terminate; the exit status is
                    // only logged.
                    int exitStatus = ProcessUtils.waitFor(starOfficeProcess,8000,false);
                    if (WhiteboardDebug.STAROFFICE.show())
                        LogSupport.message(this, "stopStarOffice", "Process exit status: "+exitStatus);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Collects the strings of every shape on the page that offers XText, one per line in page
     * order, then stores the cleaned result in altText under pageNum. Shapes without XText are
     * skipped.
     */
    public void getTextFromPage(XDrawPage page, int pageNum) throws Exception {
        XShape shape;
        String totalText = "";
        for (int i = 0; i < page.getCount(); i++) {
            shape = (XShape) UnoRuntime.queryInterface(XShape.class, page.getByIndex(i));
            if (shape != null) {
                XText xText = (XText) UnoRuntime.queryInterface(XText.class,shape);
                if (xText != null) {
                    String text = xText.getString();
                    if (totalText.length() > 0) {
                        totalText += '\n';
                    }
                    totalText += text;
                }
            }
        }

        totalText = stripEmptyLines(totalText);
        altText.put(pageNum, totalText);
    }

    /**
     * Trims each line and drops blank ones, joining the rest with newlines: text made of " Title
     * ", a blank line and "  body " becomes Title and body on two lines. The input is returned
     * unchanged if every line is blank or reading fails.
     */
    private String stripEmptyLines(String string)
    {
        ByteArrayInputStream fis = null;
        InputStreamReader rdr = null;
        BufferedReader bufRdr = null;
        StringBuilder result = null;
        try
        {
            // Reading through a BufferedReader splits the text on \n, \r or \r\n alike.
            fis = new ByteArrayInputStream(string.getBytes("UTF-8"));
            rdr = new InputStreamReader(fis, "UTF-8");
            bufRdr = new BufferedReader(rdr);
            while (true)
            {
                String s = bufRdr.readLine();
                if (s == null)
                    break;
                s = s.trim();
                if (s.length() > 0)
                {
                    if (result == null)
                        result = new StringBuilder();
                    if (result.length() > 0)
                        result.append('\n');
                    result.append(s);
                }
            }
        }
        catch (EOFException e)
        {
            // ignore
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "stripEmptyLines", t, true, "Reading string "+string);
            return string;
        }
        finally
        {
            if (bufRdr != null)
                try { bufRdr.close(); } catch (Throwable ignored) {}
            if (rdr != null)
                try { rdr.close(); } catch (Throwable ignored) {}
            if (fis != null)
                try { fis.close(); } catch (Throwable ignored) {}
        }
        // No non-blank line was found, so the original text comes back as given.
        if (result==null)
            return string;
        return result.toString();
    }

    /**
     * Reads the speaker notes of a page and stores them in notes under pageNum. Only shapes on the
     * notes page whose type name contains NotesShape are read. Their text is split on newlines and
     * each line is trimmed, with empty lines kept, unlike the alt text. A page that is not a
     * presentation page stores an empty list.
     */
    public void getNotesFromPage(XDrawPage page, int pageNum) throws Exception {
        XPresentationPage presentationPage = (XPresentationPage) UnoRuntime.queryInterface(
            XPresentationPage.class, page);
        List<String> noteValue = new ArrayList<String>();
        if (presentationPage != null) {
            XDrawPage notesPage = presentationPage.getNotesPage();
            XShape shape;
            int count = notesPage.getCount();

            for (int i = 0; i < count; i ++) {
                shape = (XShape) UnoRuntime.queryInterface(XShape.class, notesPage.getByIndex(i));
                if (shape != null) {
                    XShapeDescriptor shapeDescriptor = (XShapeDescriptor) UnoRuntime.queryInterface(
                        XShapeDescriptor.class, shape);
                    if (shapeDescriptor != null) {
                        String shapeType = shapeDescriptor.getShapeType();
                        if (shapeType.contains("NotesShape")) {
                            XText xText = (XText) UnoRuntime.queryInterface(XText.class,shape);

                            if (xText != null) {
                                String text = xText.getString();

                                // Splitting on \n alone leaves any \r, which trim then removes.
                                for (String note : text.split("\n")) {
                                    noteValue.add(note.trim());
                                }
                            }
                        }
                    }
                }
            }
        }
        notes.put(pageNum, noteValue);
    }

    /**
     * Loads source hidden, exports every page, and fills images, titles, notes and altText.
     * Returns false on an incomplete file read, an I/O error, running out of memory or any other
     * failure. Returns true otherwise, including when the page loop is stopped early.
     */
    @Override
    public boolean convertFile(StarOfficeInformation starOfficeInformation, File source, File destinationFolder,
            JProgressBar progress, int screenWidth, int screenHeight,
            boolean forceWidth, boolean forceHeight, int fileIndex, int fileTotal, int slideType) {
        int pageWidth = 0;
        int pageHeight = 0;

        Rectangle area = new Rectangle(0,0,0,0);

        runConversion = true;
        // Stored for the whole conversion; the page sizing below uses the screenWidth and
        // screenHeight parameters directly.
        width = (int )screenWidth;
        height = (int )screenHeight;
        StringBuffer sourceURL = new StringBuffer("file:///");

        setProgressString(progress,
                i18n.getString(StringsProperties.STAROFFICELOADER_PROGRESS_STRING,
                    new Object[] {source.getName()}));
        setProgressValue(progress, 0);

        try {
            sourceURL.append(source.getCanonicalPath().replace(File.separatorChar, '/'));

            XComponentLoader loader =
            (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class,
            factory.createInstance("com.sun.star.frame.Desktop"));
            // The Hidden load property opens the document without showing a window.
            PropertyValue[] properties = new PropertyValue[1] ;
            properties[0] =  new PropertyValue();
            properties[0].Name = "Hidden";
            properties[0].Value = Boolean.TRUE;

            // Use the Component Loader to load the power Point document
            if (component == null)
                component = (XComponent) UnoRuntime.queryInterface(
               XComponent.class, loader.loadComponentFromURL(sourceURL.toString(), "_blank", 0,
               properties));

            // Now use the interface to get the pages supplier
            XDrawPagesSupplier pagesSupplier = (XDrawPagesSupplier) UnoRuntime.queryInterface(
            XDrawPagesSupplier.class, component);
            // One export filter instance is reused for every page. Only the source page, the URL
            // and the pixel size values change between exports.
            Object graphicExportFilter = factory.createInstance( "com.sun.star.drawing.GraphicExportFilter" );
            XExporter exporter = (XExporter)UnoRuntime.queryInterface(XExporter.class, graphicExportFilter);
            XFilter filter = (XFilter)UnoRuntime.queryInterface(XFilter.class, exporter);
            // URL, MediaType and FilterData; the PixelWidth and PixelHeight entries in filterData
            // are filled per page before each export.
            PropertyValue[] convertProperties = new PropertyValue[3];
            convertProperties[0] = new PropertyValue();
            convertProperties[0].Name = "URL";

            convertProperties[1] = new PropertyValue();
            convertProperties[1].Name = "MediaType";
            convertProperties[1].Value ="image/png";

            convertProperties[2] = new PropertyValue();
            convertProperties[2].Name = "FilterData";
            PropertyValue[] filterData = new PropertyValue[2];

            convertProperties[2].Value = filterData;

            filterData[0] = new PropertyValue();
            filterData[0].Name = "PixelWidth";

            filterData[1] = new PropertyValue();
            filterData[1].Name = "PixelHeight";

            int pageCount;
            int pageNumber;
            XDrawPages pages = pagesSupplier.getDrawPages();
            pageCount = pages.getCount();
            setProgressMaximum(progress, pageCount);

            // Sized to the page count up front so results are indexed from 0; getImageCount
            // reports this length even if the loop stops early.
            images = new PresentationImage[pageCount][];
            titles = new String[pageCount];

            XPropertySet pageProperties;
            XDrawPage page;
            String name;
            double dRatio;
            double pixelWidth;
            double pixelHeight;
            Boolean hasBackground;

            // pageNumber runs from 1, so the progress value, the notes and alt-text keys and the
            // default title use it directly. slideIndex is the 0-based index used in file names.
            for (pageNumber = 1; pageNumber <= pageCount && runConversion && starOfficeInformation.isRunning(); pageNumber++)
            {
                String fgTargetPath;
                File fgTargetFile;
                String bgTargetPath;
                File bgTargetFile;
                int slideIndex = pageNumber - 1;
                // Clears leftover export files from an earlier run before this page writes them.
                // If the background file exists it is deleted; if the foreground file also exists,
                // it is deleted and the check repeats.
                while (true) {
                    bgTargetPath = Platform.getTempDir() + "/" + PPT_SLIDE+slideIndex+".0"+".png";
                    bgTargetFile = new File(bgTargetPath);
                    fgTargetPath = Platform.getTempDir() + "/" + PPT_SLIDE+slideIndex+".1"+".png";
                    fgTargetFile = new File(fgTargetPath);
                    if (bgTargetFile.exists()) {
                        bgTargetFile.delete();
                        if (fgTargetFile.exists()) {
                            fgTargetFile.delete();
                            continue;
                        }
                    }
                    break;
                }

                {
                    setProgressValue(progress, pageNumber);
                    if (i18n != null) {
                        setProgressString(progress,
                                i18n.getString(StringsProperties.STAROFFICELOADER_PROGRESS_STRING1,
                                new Object[] {""+pageNumber, ""+pageCount}));
                    }
                    // Get the page, set the URL
                    page = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class,
                    pages.getByIndex(pageNumber - 1));
                    // Notes and text are read before any shapes are removed from the page further
                    // down.
                    getNotesFromPage(page, pageNumber);
                    getTextFromPage(page, pageNumber);

                    // get/set the property set
                    pageProperties = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, page);

                    if (WhiteboardDebug.STAROFFICE_PROP.show())
                    {
                        for(Property p : pageProperties.getPropertySetInfo().getProperties())
                            LogSupport.message(this, "pageProperties", p.Name+ " = " + pageProperties.getPropertyValue(p.Name));
                    }

                    // Page Width and Height are read as Integer in the units that PIXELS_PER_MM
                    // converts. If either is missing the call throws and convertFile returns
                    // false.
                    double mmHeight = ((Integer)pageProperties.getPropertyValue("Height")).doubleValue();
                    double mmWidth =((Integer)pageProperties.getPropertyValue("Width")).doubleValue();
                    // Note that the ration is invariant to the rendering DPI setting,
                    // so no need to convert to pixels
                    double ratio = mmWidth/mmHeight;

                    // Compute image dimensions in pixels
                    pageWidth = (int)Math.ceil(mmWidth * PIXELS_PER_MM);
                    pageHeight = (int)Math.ceil(mmHeight * PIXELS_PER_MM);
                    // With forceWidth the width becomes the screen width, and the height is scaled
                    // by the page ratio only when this shrinks the page. For a 25400 by 19050 page
                    // (about 960 by 720 pixels) and a screen width of 800, the height becomes
                    // about 600. When the screen is wider, only the width changes.
                    if (forceWidth) {
                        if (screenWidth < pageWidth) {
                            pageHeight = (int) Math.ceil(screenWidth / ratio);
                        }
                        pageWidth = screenWidth;
                    }
                    // forceHeight is applied after forceWidth and works the same way on the
                    // height. With both set, the screen height sets the height and may recompute
                    // the width.
                    if (forceHeight) {
                        if (screenHeight < pageHeight) {
                            pageWidth = (int) Math.ceil(screenHeight * ratio);
                        }
                        pageHeight = screenHeight;
                    }

                    //Now get the label for this page, this is the title.....
                    //...but only if there is one
                    XNamed xNamed = (XNamed) UnoRuntime.queryInterface(XNamed.class, page);
                    String title;

                    // The page name serves as the title; newlines and carriage returns become
                    // spaces and runs of spaces are collapsed.
                    name = xNamed.getName().trim();
                    if (name.length() > 0) {
                        // Change all CRLF or CR to a space - might be able to do
                        // better than this - but I could find no way to get an
                        // XText interface that was for the title shape - not just
                        // a generic shape type
                        name = name.replace('\n', ' ');
                        name = name.replace('\r', ' ');
                        StringBuffer rawTitle = new StringBuffer(name);
                        // Go through this replacing all multiple sequential spaces
                        // with a single space.
                        for (int i = 0, n = rawTitle.length()-1; i < n; i ++) {
                            // After the second space is deleted, the index steps back so the same
                            // position is checked again: "A   B" becomes "A B".
                            if (rawTitle.substring(i, i+2).equals("  ")) {
                                rawTitle.deleteCharAt(i+1);
                                n -= 1;
                                i -= 1;
                            }
                        }
                        title = rawTitle.toString();
                    }
                    else {
                        // Pages without a name get a numbered fallback title from i18n, using the
                        // 1-based page number.
                        title = i18n.getString(StringsProperties.STAROFFICELOADER_SCREEN,
                            new Object[] {new Integer(pageNumber)});
                    }
                    if (WhiteboardDebug.STAROFFICE.show())
                        LogSupport.message(this, "convertFile", "Processing "+pageNumber+": "+pageWidth+"x"+pageHeight+" "+title);

                    // Compute aspect ratio
                    dRatio = (double) pageWidth / (double) pageHeight;

                    // These numbers (at least the width) determines the resolution
                    // of the output image and directly influences the image file
                    // size. This number MUST be float or there will be horrible
                    // roundoff - causing the image to not be invariant under
                    // scaling.
                    pixelWidth = pageWidth;
                    // Request image same AR
                    pixelHeight = pixelWidth / dRatio;
                    // pixelHeight is pageWidth divided by pageWidth/pageHeight, so it comes back
                    // to about pageHeight; on this platform one more row is requested.
                    if( MAC_LEOPARD )
                        pixelHeight += 1;
                    filterData[0].Value = new Integer((int)pixelWidth);
                    filterData[1].Value = new Integer((int)pixelHeight);

                    // The same Rectangle is passed to every image built on this page, and image
                    // areas record pageWidth by pageHeight rather than the requested pixel size.
                    area.width = pageWidth;
                    area.height = pageHeight;

                    titles[pageNumber-1] = title;


                    // A missing IsBackgroundVisible value counts as no background, so only the
                    // single export below is made.
                    hasBackground = (Boolean)pageProperties.getPropertyValue("IsBackgroundVisible");
                    if (hasBackground == null)
                        hasBackground = Boolean.FALSE;

                    PresentationImage jpegBkgnd = null;
                    PresentationImage jpegFg = null;
                    PresentationImage pngBkgnd = null;
                    PresentationImage pngFg = null;
                    PresentationImage diff = null;
                    long diffLen = 0;

                    // Foreground-only image for JPEG and PNG
                    if (hasBackground) {
                        // With a visible background, the page is first exported with all its
                        // shapes into the .1 file; this is the candidate full-slide image.
                        fgTargetPath = fgTargetPath.replace(File.separatorChar, '/');
                        convertProperties[0].Value = "file:///"+fgTargetPath;

                        // Just the foreground of this image will be exported
                        XComponent pageComponent =
                        (XComponent) UnoRuntime.queryInterface(XComponent.class, page);
                        exporter.setSourceDocument(pageComponent);

                        filter.filter(convertProperties);

                        File imageFile = new File(fgTargetPath.replace('/',File.separatorChar));
                        imageFile.deleteOnExit();
                        // The buffer is sized from the file length and filled by one read. A short
                        // read shows a dialog and ends the conversion with false, though the
                        // finally block still disposes the document.
                        byte[] imageBuffer = new byte[(int) imageFile.length()];

                        FileInputStream inputStream = new FileInputStream(imageFile);

                        try {
                            if (inputStream.read(imageBuffer) != imageBuffer.length) {
                                ModalDialog.showMessageDialog(progress, i18n.getStringLegacy("StarOfficeLoader.Incomplete_read_of_")
                                            +imageFile.getCanonicalPath());
                                return false;
                            }
                        } finally {
                            try { inputStream.close(); } catch (Exception ix) { }
                        }

                        String imageName = imageFile.getName();
                        String mimeType = "image/png";
                        pngFg = new PresentationImage(imageName, mimeType, imageBuffer, area);
                        // The temporary file is deleted once its bytes are held; deleteOnExit
                        // above covers the paths that return before this.
                        imageFile.delete();
                        imageBuffer = null;



                        // Remove all the non-background objects from this slide
                        int count = page.getCount();
                        // Shapes are collected first and removed afterwards, because removing
                        // while indexing would shift the remaining indexes. Once they are gone,
                        // the next export holds only the page background.
                        List<XShape> removeXShapeList = new ArrayList<XShape>(count);
                        for (int i = 0; i < count; i++) {
                            XShape shape = (XShape) UnoRuntime.queryInterface(XShape.class,
                            page.getByIndex(i));
                            removeXShapeList.add(shape);
                        }
                        for (XShape shape : removeXShapeList) {
                            page.remove(shape);
                        }
                    }

                    // Background-only image for JPEG and PNG
                    bgTargetPath = bgTargetPath.replace(File.separatorChar, '/');
                    // This second export always happens. Without a visible background it is the
                    // only export, and it captures the whole page with its shapes still in place.
                    convertProperties[0].Value = "file:///"+bgTargetPath;

                    // Just the background of this image will be exported
                    XComponent pageComponent =
                    (XComponent) UnoRuntime.queryInterface(XComponent.class, page);
                    exporter.setSourceDocument(pageComponent);

                    filter.filter(convertProperties);

                    File imageFile = new File(bgTargetPath.replace('/',File.separatorChar));
                    imageFile.deleteOnExit();
                    byte[] imageBuffer = new byte[(int) imageFile.length()];

                    FileInputStream inputStream = new FileInputStream(imageFile);

                    try {
                        if (inputStream.read(imageBuffer) != imageBuffer.length) {
                            ModalDialog.showMessageDialog(progress, i18n.getStringLegacy("StarOfficeLoader.Incomplete_read_of_")
                                        +imageFile.getCanonicalPath());
                            return false;
                        }
                    } finally {
                        try { inputStream.close(); } catch (Exception ix) { }
                    }

                    String imageName = imageFile.getName();
                    String mimeType = "image/png";
                    pngBkgnd = new PresentationImage(imageName, mimeType, imageBuffer, area);
                    imageFile.delete();
                    imageBuffer = null;


                    // Compute JPEG equivalents.
                    jpegFg = createJPEGPresentationImage(pngFg);
                    // JPEG copies are derived from the PNG bytes rather than exported again; a
                    // null PNG gives a null JPEG.
                    jpegBkgnd = createJPEGPresentationImage(pngBkgnd);

                    // These are tested before the swap below, so a diff is only attempted when
                    // both exports were made, that is, when the background was visible.
                    boolean haveBackground = (jpegBkgnd != null || pngBkgnd != null);
                    boolean havePNGs = (pngFg != null && pngBkgnd != null);
                    if (haveBackground && havePNGs) {
                        if ((pngFg.getArea().width == pngBkgnd.getArea().width) &&
                             (pngFg.getArea().height == pngBkgnd.getArea().height)) {
                            // generateDifference returns null when its clipped result is opaque
                            // over the full page or empty; the slide then falls back to a single
                            // image.
                            diff = generateDifference(slideIndex, 1, pngFg, pngBkgnd);
                            if (diff != null)
                                diffLen = diff.getImageData().length;
                        } else {
                            if (WhiteboardDebug.STAROFFICE.show())
                                LogSupport.message(this, "convertFile",
                                        "Slide " + slideIndex + ": " +
                                        "background image size mismatch, using foreground only.");
                        }
                    }

                    // Without a visible background the single export holds the whole slide.
                    if (pngFg == null) {
                        // From here on, pngFg and jpegFg always refer to a whole-slide image.
                        pngFg = pngBkgnd;
                        jpegFg = jpegBkgnd;
                    }

                    // Use the file size.
                    int reuseBkgndFactor = 2;
                    // A missing image counts as Long.MAX_VALUE bytes, so it never wins a size
                    // comparison below.
                    long pngBkgndFileLength = pngBkgnd !=null ? pngBkgnd.getImageData().length : Long.MAX_VALUE;
                    long pngFgFileLength = pngFg != null ? pngFg.getImageData().length : Long.MAX_VALUE;
                    long jpegBkgndFileLength = jpegBkgnd !=null ? jpegBkgnd.getImageData().length : Long.MAX_VALUE;
                    long jpegFgFileLength = jpegFg != null ? jpegFg.getImageData().length : Long.MAX_VALUE;

                    // Use the smaller of the JPEG and PNG sizes for comparison.
                    long minBkgndLen = Math.min(jpegBkgndFileLength, pngBkgndFileLength);
                    long minFgLen = Math.min(jpegFgFileLength, pngFgFileLength);

                    // reuseBkgndFactor is applied to background because background may be used
                    // for two slides if there is an animation. It is computed into the
                    // equation as the numerator is unadjusted
                    long combinedAdjLen = (minBkgndLen/reuseBkgndFactor)+(long)diffLen;
                    // Enforce a minimum value on the denominator. Some images smaller than
                    // this will be promoted to combined mode. This prevents divide by zero
                    // and precision errors for single file cases.
                    double lenDenom = Math.max(24576, minFgLen);
                    // Example: a 100 KB background, an 80 KB diff and a 60 KB foreground give
                    // combinedAdjLen = 51200 + 81920 = 133120 and lenDenom = 61440, so lenRatio is
                    // round(216.67) = 217. A foreground under 24576 bytes is divided as if it were
                    // 24576.
                    int lenRatio = (int)Math.round(100.0 * combinedAdjLen / lenDenom);

                    if (WhiteboardDebug.STAROFFICE.show()) {
                        Rectangle diffDim = diff != null ? diff.getArea() : new Rectangle();
                        LogSupport.message(this, "convertFile",
                                "Slide " + slideIndex + ":" +
                                " " + pageWidth + "x" + pageHeight +
                                " JPG: " + PresentationSlide.toKB(jpegFgFileLength) + "K," +
                                PresentationSlide.toKB(jpegBkgndFileLength) + "K" +
                                " PNG: " + PresentationSlide.toKB(pngFgFileLength) + "K," +
                                PresentationSlide.toKB(pngBkgndFileLength) + "K" +
                                " Diff: " + diffDim.width + "x" + diffDim.height +
                                " " + PresentationSlide.toKB(diffLen) + "K" +
                                " reuse=" + reuseBkgndFactor + " lenRatio=" + lenRatio + "%");
                    }

                    // If we meet any of these conditions, just use the foreground
                    boolean ignoreDiff = diff == null;
                    // A diff is dropped only when all three limits are passed: diff over 64 KB,
                    // lenRatio over 350 percent, and a combined size more than 24 KB above the
                    // foreground. For a 200 KB background, a 100 KB diff and a 40 KB foreground,
                    // combinedAdjLen is 204800, lenRatio is 500 and the excess is 163840 bytes, so
                    // the foreground alone is used.
                    if (!ignoreDiff) {
                        // If the diff is very big and takes nearly as much space as the foreground,
                        // just use the foreground.
                        if (diffLen > 64*1024 && lenRatio>350 && combinedAdjLen-minFgLen>24*1024) {
                            ignoreDiff = true;
                            if (WhiteboardDebug.STAROFFICE.show())
                                LogSupport.message(this, "convertFile",
                                        "Slide " + slideIndex + " diff exceeds maximums");
                        }
                    }

                    // No usable diff: use the foreground only
                    if (ignoreDiff) {
                        images[pageNumber - 1] = new PresentationImage[1];
                        // The PNG is kept when it is no larger than the JPEG, so PNG wins ties.
                        if (pngFg != null && pngFgFileLength <= jpegFgFileLength) {
                            if (WhiteboardDebug.STAROFFICE.show())
                                LogSupport.message(this, "convertFile",
                                    "Slide " + slideIndex + ": " +
                                    "PNG " + pageWidth + "x" + pageHeight +
                                    " " + PresentationSlide.toKB(pngFgFileLength)+"K");
                            images[pageNumber - 1][0] = pngFg;
                        }
                        else {
                            if (WhiteboardDebug.STAROFFICE.show())
                                LogSupport.message(this, "convertFile",
                                    "Slide " + slideIndex + ": " +
                                    "JPG " + pageWidth + "x" + pageHeight +
                                    " " + PresentationSlide.toKB(jpegFgFileLength)+"K");
                            images[pageNumber - 1][0] = jpegFg;
                        }
                    } else {
                        // only use a JPEG over PNG as a background if the PNG is
                        // considerably larger than the JPEG image.
                        // Note that the PNG length is adjusted for possible reuse,
                        // This makes the calculation a bit more complex - but it is
                        // the right thing to do.
                        int pngFactor =
                            (int)Math.round(100.0 * pngBkgndFileLength / jpegBkgndFileLength / reuseBkgndFactor);
                        images[pageNumber - 1] = new PresentationImage[2];
                        // The JPEG background is chosen only if it is smaller than the PNG, half
                        // the PNG size is above 24 KB, and pngFactor exceeds 250. For a 300 KB PNG
                        // and a 50 KB JPEG, pngFactor is round(100 * 307200 / 51200 / 2) = 300 and
                        // half the PNG is 150 KB, so the JPEG is used.
                        if (jpegBkgnd != null &&
                                jpegBkgndFileLength < pngBkgndFileLength &&
                                pngBkgndFileLength/reuseBkgndFactor > 24*1024 &&
                                pngFactor > 250) {
                            if (WhiteboardDebug.STAROFFICE.show())
                                LogSupport.message(this, "convertFile",
                                    "Slide " + slideIndex + ": " +
                                    "JPG+diff " + pageWidth + "x" + pageHeight +
                                    " Bkg PNG/JPEG: " + pngFactor + "% " + PresentationSlide.toKB(jpegBkgndFileLength) + "K"+
                                    " + " + PresentationSlide.toKB(diffLen) + "K");
                            images[pageNumber - 1][0] = jpegBkgnd;
                        }
                        else {
                            if (WhiteboardDebug.STAROFFICE.show())
                                LogSupport.message(this, "convertFile",
                                    "Slide " + slideIndex + ": " +
                                    "PNG+diff " + pageWidth + "x" + pageHeight +
                                    " Bkg PNG/JPEG: " + pngFactor + "% " + PresentationSlide.toKB(pngBkgndFileLength) + "K" +
                                    " + " + PresentationSlide.toKB(diffLen) + "K");
                            images[pageNumber - 1][0] = pngBkgnd;
                        }
                        // Index 1 always holds the difference image, paired with the background in
                        // index 0.
                        images[pageNumber - 1][1] = diff;
                    }
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        catch (OutOfMemoryError e) {
            // Running out of memory is reported in a modal error dialog rather than only printed.
            ModalDialog.showMessageDialog(progress,
                    i18n.getString(StringsProperties.STAROFFICELOADER_MEMORYERROR),
                    i18n.getString(StringsProperties.STAROFFICELOADER_MEMORYERRORTITLE),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // This can take a while, so give the user information as to what is
            // happening until the dispose method returns.
            if (component != null && i18n != null)
                setProgressString(progress, i18n.getString(StringsProperties.STAROFFICELOADER_PROGRESS_STRING2));
            // Disposal runs on every exit path, including the early returns after a short read, so
            // the next convertFile loads the source afresh.
            try {
                if (component != null) {
                    component.dispose();
                    component = null;
                }
            } catch (Throwable t) { /*ignore*/ }
        }
        return true;
    }


    /**
     * Create a JPEG PresentationImage using a PNG PesentationImage as source image.
     * @param pngImage the source PNG PresentationImage
     * @return the JPEG PresentationImage; null if pngImage is null
     */
    private PresentationImage createJPEGPresentationImage(PresentationImage pngImage)
    throws IOException {
        // The PNG bytes are decoded and re-encoded at JPEG quality 85, keeping the name with a jpg
        // extension and the same area.
        if (pngImage != null) {
            // Convert to JPEG image type
            Image image = createImage(pngImage.getMimeType(), pngImage.getImageData());
            byte[] jpegImageData = ImageSupport.encodeAsJPEG(image, 85);
            String filename = FileSysUtils.replaceExtension(pngImage.getImageName(), "jpg");
            return new PresentationImage(filename, "image/jpeg", jpegImageData,
            pngImage.getArea());
        }
        return null;
    }

    @Override
    public PresentationImage[] getImages(int index) {
        // Indexed from 0; throws if called before any conversion, since images is still null.
        return images[index];
    }

    @Override
    public String getTitle(int index) {
        // Indexed from 0, like getImages.
        return titles[index];
    }

    @Override
    public List<String> getSlideNotes(int index)
    {
        // Looked up by the 1-based page number used as the key in convertFile; returns null for a
        // page that was never read.
        return notes.get(index);
    }

    @Override
    public String getSlideAltText(int index)
    {
        // Keyed by the 1-based page number, like getSlideNotes.
        return altText.get(index);
    }

    @Override
    public int getImageCount() {
        if (images != null) {
            // Equals the page count of the latest conversion, even if fewer pages were converted.
            return images.length;
        }
        return 0;
    }

    @Override
    public void endConversion() {
        // Checked by the loops in connect and convertFile; a conversion already past the check
        // finishes its current page first.
        runConversion = false;
    }

    /**
     * Holds one slide's bytes, file name, title and pixel size.
     */
    class ImageEntry {
        byte[] buffer;
        String fileName;
        String title;
        int width;
        int height;

        public ImageEntry(byte [] buffer, String fileName, String title, int width, int height) {
            this.buffer = buffer;
            this.fileName = fileName;
            this.title = title;
            // Width and height are multiplied by PIXELS_PER_MM and truncated, so they are taken in
            // the same page units that convertFile reads.
            this.width = (int)(width*PIXELS_PER_MM);
            this.height = (int)(height*PIXELS_PER_MM);
        }
    }

    /**
     * Builds a PNG from clipImage applied to the foreground and background pixels, named from the
     * prefix, slide index and idx: slide index 3 with idx 1 gives pptSlide.3.1.png. Both images
     * must have equal areas, or IllegalArgumentException is thrown. Returns null when no
     * difference image is produced.
     */
    PresentationImage generateDifference(int slideIndex,
                                         int idx,
                                         PresentationImage fg,
                                         PresentationImage bg) throws IOException {
        String imageName;
        imageName = PPT_SLIDE + slideIndex + "." + idx + ".png";

        if (fg.getArea().width != bg.getArea().width ||
                fg.getArea().height != bg.getArea().height)
            throw new IllegalArgumentException("Foreground and background areas do not match for slide: " + imageName);

        int[] fgImage = fg.getImageArray();
        int[] bgImage = bg.getImageArray();
        // One-element array used as an out-parameter that clipImage sets.
        boolean[] opaque = new boolean[1];

        Rectangle area = new Rectangle(0, 0, bg.getArea().width, bg.getArea().height);
        // area is handed to clipImage and may be changed there; origArea keeps the full-page copy
        // for the comparison below.
        Rectangle origArea = new Rectangle(area);

        // Only logged, for comparison with the lengths of the two pixel arrays.
        final int nExpected = Math.max(0, area.width) * Math.max(0, area.height);
        if (WhiteboardDebug.STAROFFICE.show())
            LogSupport.message(this, "generateDifference",
                    "Slide #" + slideIndex + " " + area.width + "x" + area.height +
                    " fgLen=" + fgImage.length + " bgLen=" + bgImage.length + " expected=" + nExpected);
        final Image clippedImage = WBImageUtils.clipImage(fgImage, bgImage, area, opaque);
        final Image outputImage = clippedImage;

        // If clipImage reports opaque and leaves the area at full size, no diff is returned and
        // the caller stores a single image.
        if (opaque[0] && area.equals(origArea)) {
            return null;
        }

        // An empty clipped area also yields null.
        if (area.width <= 0 || area.height <= 0) {
            return null;
        }
        byte [] imageBytes = ImageSupport.encodeAsPNG(outputImage, 9);

        outputImage.flush();
        if (clippedImage != null && clippedImage != outputImage) {
            clippedImage.flush();
        }

        // The image records the clipped area, so its size can be smaller than the page.
        PresentationImage diff = new PresentationImage(imageName, "image/png", imageBytes, area);

        return diff;
    }

    /**
     * Decodes bytes of the given MIME type through ImageSupport.loadImage; here it serves only the
     * PNG to JPEG conversion.
     */
    private Image createImage(String mimeType, byte[] imageBytes) throws IOException
    {
        return ImageSupport.loadImage(mimeType, imageBytes);
    }



}
