package com.dormelio.groupware.whiteboard.compatibility.module.presentations.loader;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.StarOfficeLoaderInterface;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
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
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.swing.JProgressBar;

/**
 * StarOffice/OpenOffice File Loader.  Handles starting StarOffice if necessary and managing all interactions
 * with the UNO programming interface.  There are three things to be aware of here:
 * <ul>
 * <li>Starting the GUI on MacOSX
 * <li>Import of Open/StarOffice presentations
 * <li>Export to the {@link PresentationImage} format provided by this module to the Whiteboard's core. 
 * </ul>
 */
public class
        StarOfficeLoader
        implements StarOfficeLoaderInterface
{

   /** Amount of time to wait between attempts to connect */

   private static final int MILLISECONDS_PER_WAIT = 1000;

   /** Amount of time to wait for (raw) OOO to load */

   private static final int SECONDS_TO_WAIT = 240;  // 4 minutes

   /** Debug flag */
   private static final boolean DEBUG = false;

   private static final int X11_START_TRY_LIMIT = 5;

   private static final long X11_START_SLEEP_TIME = 500;

   private static final int X11_BASE_PORT = 6000;

   private static int IMAGE_SEQUENCE = 0;

   /** Array of hexadecimal characters */

   final static char hexChars[] = { 
         '0', '1', '2', '3',
         '4', '5', '6', '7', 
         '8', '9', 'A', 'B', 
         'C', 'D', 'E', 'F' 
      };

   /** Image output file format selectors */

   static final int JPEG = 0;

   static final int GIF = 1;

   static final int PNG = 2;

   /** Rendering mode selector */

   static final int MODE = 0;

   /** JPEG Quality */

   static final int JPEG_QUALITY_PERCENT = 100;

   /** Conversion constants */

   static final double PIXELS_PER_INCH = 96.0;

   static final double MM_PER_INCH = 2540.0;

   /**
    * 2540 per inch is the hundredth-of-a-millimetre unit that draw pages report Width and Height
    * in, so a page 25400 units wide (10 in) becomes 25400 * 96 / 2540 = 960 pixels.
    */
   static final double PIXELS_PER_MM = PIXELS_PER_INCH / MM_PER_INCH;

   /** OOO localserver connector */

   private XMultiServiceFactory factory;

   /** Current OOO XComponent reference. */

   private XComponent component = null;

   /** 
    * State tracker for start/stop requests. <code>true</code> if this module has started
    * StarOffice, <code>false</code> if we've not started it.
    */

   private boolean starOfficeStarted = false;

   /** 
    * State tracker for start/stop requests. If <code>true</code>, then we think OOO is available 
    * to be controlled. It doesn't nesessarily mean that we put it there or that it was there
    * to start with.  
    */

   private boolean starOfficeRunning = false;

   /** number of pages to process */

   private int pageCount = 0;

   /** the port to open for connection */

   private String port;

   /** the host name */

   private String host;

   /** the image target width */

   private int width;

   /** the image target height */

   private int height;

   /** the local server connect URL string */

   private String connectURLString;

   /** should the conversion keep going */

   private boolean runConversion = true;

   private PresentationImage[][] images;

   private String[] titles;

   private String starOfficeProgramPath = null;

   /** Running Process if we started Office */

   Process starOfficeProcess = null;

   /** The OOO desktop object for GUI control */

   private XDesktop desktop = null;

   /** Connection object to OOO service */

   XUnoUrlResolver urlResolver;

   /** Host service manager while we're connecting */

   XMultiServiceFactory serviceManager;

   private I18n i18n = null;

   private String macAppName = null;

   static Class unoUrlResolverClass;
   static Class multiServiceFactoryClass;
   static Class desktopClass;
   static Class componentLoaderClass;
   static Class componentClass;
   static Class drawPagesSupplierClass;
   static Class exporterClass;
   static Class filterClass;
   static Class drawPageClass;
   static Class propertySetClass;
   static Class namedClass;

   private StarOfficeLoader(String host, String port, String starOfficeProgramPath)
   {
      // initialize something based upon StarOffice.
      initialize(host, port, starOfficeProgramPath, I18n.create(this));
   }

   /**
    * Creates an uninitialized loader; {@link #initialize} has to be called
    * before it is used.
    */

   public StarOfficeLoader()
   {
   }

   /**
    * Initialize the loader and setup the intial connection strings.
    * @param host host name
    * @param port a string representation of a port number
    * @param starOfficeProgramPath the path to the program itself
    * @param i18n the I18n object for the parent module
    */

   public void initialize(String host, String port, String starOfficeProgramPath, I18n i18n)
   {
      this.host = host;
      this.port = port;
      this.starOfficeProgramPath = starOfficeProgramPath;
      // A null i18n is replaced by one for this loader, so most later getString calls need no null
      // check.
      this.i18n = i18n == null ? I18n.create(this) : i18n;
      // With host "localhost" and port "2002" this gives
      // "uno:socket,host=localhost,port=2002;urp;StarOffice.ServiceManager".
      connectURLString =
            (new StringBuffer()).append("uno:socket,host=").append(host).append(",port=").append(port).append(";urp;StarOffice.ServiceManager").toString();
   }

   /**
    * Create one of the loaders.
    * @param host host name
    * @param port a string representation of a port number
    * @param starOfficeProgramPath the path to the program itself
    * @return the created loader.
    */

   public static StarOfficeLoaderInterface loaderFactory(String host, String port, String starOfficeProgramPath)
   {
      return new StarOfficeLoader(host, port, starOfficeProgramPath);
   }

   /**
    * Connect to Open/StarOffice
    * @param starOfficeInformation information about the StarOffice installation
    * @param progress the current loading progress bar
    * @return <code>true</code> if we started or detected StarOffice.
    */

   public boolean connect(StarOfficeInformation starOfficeInformation, JProgressBar progress)
   {
      final String[] commandNoSh =
            {
               starOfficeInformation.getStarOfficeProgramPath(),
               (new StringBuffer()).append("-accept=socket,port=").append(port).append(";urp;StarOffice.ServiceManager").toString(),
               "-headless", "-nolockcheck"
            };

      final String[] commandMac =
            {
               starOfficeInformation.getStarOfficeProgramPath(),
               "-display", ":0",
               (new StringBuffer()).append("-accept=socket,port=").append(port).append(";urp;StarOffice.ServiceManager").toString(),
               "-headless", "-nolockcheck"
            };

      InputStream outStream = null;
      InputStream errStream = null;
      starOfficeRunning = false;

      if (i18n != null)
      {
         setProgressString(progress, i18n.getString("StarOfficeLoader.Connecting_to"));
      }

      try
      {
         // factory is cleared first so isConnected reports false unless this call resolves a new
         // connection.
         factory = null;
         serviceManager = Bootstrap.createSimpleServiceManager();
         // classForName throws NoClassDefFoundError, which this catch of Exception does not
         // intercept.
         urlResolver = (XUnoUrlResolver) UnoRuntime.queryInterface((unoUrlResolverClass == null ? (unoUrlResolverClass = classForName("com.sun.star.bridge.XUnoUrlResolver")) : unoUrlResolverClass), serviceManager.createInstance("com.sun.star.bridge.UnoUrlResolver"));
      }
      catch (Exception ex2)
      {
         ex2.printStackTrace();
         return false;
      }

      Runtime rt = Runtime.getRuntime();
      setProgressMaximum(progress, SECONDS_TO_WAIT);
      setProgressStringPainted(progress, true);

      String[] command;
      switch (Platform.getOS())
      {
         case Platform.OS_MAC_CLASSIC:
            throw new RuntimeException("Cannot run OpenOffice on a Mac classic");
         case Platform.OS_MAC_OS_X:
            if (StarOfficeInformation.instance().needsX11())
            {
               command = commandMac;
               // On Mac OS X the executable replaces the program path in slot 0; other systems use
               // getStarOfficeProgramPath as given.
               command[0] = starOfficeInformation.getStarOfficeExecutable();
               // Slot 2 of commandMac holds the display placeholder ":0" and is replaced by the
               // display that startX11 finds or starts; startX11 throws RuntimeException if none
               // can be reached, which ends connect.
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
      }

      if (DEBUG || WhiteboardDebug.STAROFFICE.show())
         Debug.message(this, "connect", "Querying: " + connectURLString);

      // Reset so that an endConversion from an earlier run does not stop this connect at once.
      runConversion = true;

      // Each pass makes one connection attempt and then sleeps MILLISECONDS_PER_WAIT, so the wait
      // is bounded at about 240 seconds and the progress bar counts passes; endConversion or
      // starOfficeInformation reporting Office as not running ends it early.
      for (int i = 0; (i < SECONDS_TO_WAIT) && runConversion && starOfficeInformation.isRunning(); i++)
      {
         setProgressValue(progress, i);
         boolean connected = false;

         try
         {
            factory = (com.sun.star.lang.XMultiServiceFactory) UnoRuntime.queryInterface((multiServiceFactoryClass == null ? (multiServiceFactoryClass = classForName("com.sun.star.lang.XMultiServiceFactory")) : multiServiceFactoryClass), urlResolver.resolve(connectURLString));
            connected = true;
            starOfficeRunning = true;
         }
         catch (NoConnectException ex1)
         {
            /*
             * Ooops, something went wrong. Perhaps StarOffice/OpenOffice isn't installed or maybe 
             * the port or host is wrong.
             */

            if (i == 0)
               starOfficeStarted = false;

            try
            {
               // Office is launched at most once per call: the flag is cleared on the first failed
               // attempt and set after a successful exec, so later NoConnectException passes just
               // wait for the launched process to open its port. A failed exec clears the flag
               // again, and the next pass retries the launch.
               if (!starOfficeStarted)
               {
                  if (DEBUG || WhiteboardDebug.STAROFFICE.show())
                     Debug.message(this, "connect", "Starting StarOffice: " + command[0] + ", " + command[1] + "," + command[2]);

                  setProgressString(progress, i18n.getString("StarOfficeLoader.Starting_StarOffice"));
                  starOfficeProcess = rt.exec(command);
                  ProcessUtils.ignoreProcessOutput(starOfficeProcess);
                  starOfficeStarted = true;
               }
            }
            catch (IOException ex)
            {
               starOfficeStarted = false;
               starOfficeRunning = false;
            }

         }
         catch (ConnectionSetupException ex1)
         {
            starOfficeStarted = false;
            starOfficeRunning = false;
            ex1.printStackTrace();
         }
         catch (com.sun.star.lang.IllegalArgumentException ex1)
         {
            starOfficeStarted = false;
            starOfficeRunning = false;
            ex1.printStackTrace();
         }
         finally
         {
            // pause after every attempt, including the successful one
            try
            {
               Thread.currentThread().sleep(MILLISECONDS_PER_WAIT);
            }
            catch (InterruptedException ex)
            {
               starOfficeStarted = false;
               starOfficeRunning = false;
            }
         }

         if (connected)
            break;
      } // for 0..SECONDS_TO_WAIT

      setProgressString(progress, "");
      setProgressValue(progress, 0);

      // Without a live connection this loader does not claim the process, so stopStarOffice leaves
      // it alone.
      if (!starOfficeRunning)
         starOfficeStarted = false;

      return starOfficeRunning;
   }

   private void setProgressString(final JProgressBar progress, final String string)
   {
      // Updates are posted through Debug.swingInvokeLater. A null progress bar means no updates at
      // all.
      if (progress != null)
      {
         Debug.swingInvokeLater(
               new Runnable()
               {
                  public void run()
                  {
                     if (progress != null)
                     {
                        progress.setString(string);
                     }
                  }
               });
      }
   }

   private void setProgressMaximum(final JProgressBar progress, final int maximum)
   {
      if (progress != null)
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setMaximum(maximum);
            }
         });
      }
   }

   private void setProgressStringPainted(final JProgressBar progress, final boolean setting)
   {
      if (progress != null)
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setStringPainted(setting);
            }
         });
      }
   }

   private void setProgressValue(final JProgressBar progress, final int value)
   {
      if (progress != null)
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setValue(value);
            }
         });
      }
   }

   private String startX11()
   {
      int x11StartTry = 0;
      while (x11StartTry < X11_START_TRY_LIMIT)
      {
         // X display n listens on TCP port 6000 + n, so displays :0 to :9 are probed on loopback,
         // and the first accepting port is returned as ":n".
         for (int i = 0; i < 10; i++)
         {
            Socket s = null;
            try
            {
               s = new Socket("127.0.0.1", X11_BASE_PORT + i);
            }
            catch (ConnectException e)
            {
               // OK
            }
            catch (SocketException e)
            {
               // OK
            }
            catch (SocketTimeoutException e)
            {
               // OK
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
            if (s != null && s.isConnected() && validateX11(s))
            {
               return ":" + i;
            }
            try
            {
               if (s != null)
                  s.close();
            }
            catch (IOException e)
            {
               // OK
            }
         }

         StringBuffer buf = new StringBuffer();
         try
         {
            // Asks X11 to launch, waits up to 8 s for osascript, then pauses before probing again.
            // After X11_START_TRY_LIMIT rounds, or if osascript cannot run, RuntimeException is
            // thrown.
            Process proc = Runtime.getRuntime().exec(new String[] {"osascript", "-e", "tell application \"X11\" to launch"});
            ProcessUtils.getProcessOutput(proc, buf, buf, -1L);
            ProcessUtils.waitFor(proc, 8000L, false);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            break;
         }
         try
         {
            Thread.currentThread().sleep(X11_START_SLEEP_TIME);
         }
         catch (InterruptedException e)
         {
            break;
         }
         x11StartTry ++;
      }
      throw new RuntimeException("Cannot start X11");
   }

   private boolean validateX11(Socket s)
   {
      // only closes the probe socket; the listener is assumed to be X11

      try
      {
         s.close();
      }
      catch (IOException e)
      {
         // OK
      }
      return true;
   }

   public boolean isConnected()
   {
      return factory != null;
   }

   public void stopStarOffice()
   {
      // Only an Office this loader launched is terminated; one that was already running is left
      // open.
      if (starOfficeStarted)
      {
         try
         {
            try
            {
               // A fresh Desktop is obtained here. Failures, including a null factory, are
               // ignored, and termination is then skipped.
               desktop = (XDesktop) UnoRuntime.queryInterface((desktopClass == null ? (desktopClass = classForName("com.sun.star.frame.XDesktop")) : desktopClass), factory.createInstance("com.sun.star.frame.Desktop"));
            }
            catch (Throwable t)
            {
               // just ignore it
            }

            try
            {
               if (component != null)
                  component.dispose();
            }
            catch (Throwable t)
            {
               // just ignore it
            }

            if (desktop != null)
            {
               desktop.terminate();
            }

            if (starOfficeProcess != null)
            {
               // Waits at most 8 seconds for the launched process to exit after terminate.
               int exitStatus = ProcessUtils.waitFor(starOfficeProcess, 8000L, false);
               if (DEBUG || WhiteboardDebug.STAROFFICE.show())
                  Debug.message(this, "stopStarOffice", "Process exit status: " + exitStatus);
            }

         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Main import method.  Handles setup, conversion loop, and cleanup.
    * 
    * @param starOfficeInformation data for the server to run
    * @param source a file to convert
    * @param destinationFolder the working directory (for the lower level code) - a place to put files
    * @param progress the current loading progress bar
    * @param screenWidth the presentation window width
    * @param screenHeight the presentation window height
    * @param forceWidth <code>true</code> if the presentation window width to be used
    * @param forceHeight <code>true</code> if the presentation window height to be used
    * @param fileIndex the index of the current file being loaded 
    * @param fileTotal the number of all files being loaded                        
    * @param slideType the type of generated image 
    * @return <code>true</code> if no error occurred during the conversion
    */

   public boolean convertFile(StarOfficeInformation starOfficeInformation,
                              File source,
                              File destinationFolder,
                              JProgressBar progress,
                              int screenWidth,
                              int screenHeight,
                              boolean forceWidth,
                              boolean forceHeight,
                              int fileIndex,
                              int fileTotal, int slideType)
   {
      int i;
      int pageWidth = 0;
      int pageHeight = 0;
      Rectangle area = new Rectangle(0, 0, 0, 0);
      runConversion = true;
      this.width = screenWidth;
      this.height = screenHeight;

      StringBuffer sourceURL = new StringBuffer("file:///");

      // set up the progress bar
      setProgressString(progress, i18n.getString("StarOfficeLoader.progress_String", source.getName()));
      setProgressValue(progress, 0);

      // create an XComponentLoader to import the file as a XComponent
      // notice that the URL must be in the "file:///<path>" format under windows and linux. !
      try
      {
         sourceURL.append(source.getCanonicalPath().replace(File.separatorChar, '/'));
         // get the loader object
         XComponentLoader loader = (XComponentLoader) UnoRuntime.queryInterface((componentLoaderClass == null ? (componentLoaderClass = classForName("com.sun.star.frame.XComponentLoader")) : componentLoaderClass), factory.createInstance("com.sun.star.frame.Desktop"));
         // Set a property value.
         PropertyValue[] initialProps = new PropertyValue[1];
         initialProps[0] = new PropertyValue();
         initialProps[0].Name = "Hidden";
         initialProps[0].Value = Boolean.TRUE;

         // load the source file into an XComponent
         if (component == null)
         {
            // The finally block disposes and clears component, so normally each call loads the
            // source again. "Hidden" keeps the document out of view, and "_blank" opens it in a
            // new frame.
            component = (XComponent) UnoRuntime.queryInterface((componentClass == null ? (componentClass = classForName("com.sun.star.lang.XComponent")) : componentClass), loader.loadComponentFromURL(sourceURL.toString(), "_blank", 0, initialProps));
         }

         // get the drawpages supplier
         XDrawPagesSupplier pagesSupplier = (XDrawPagesSupplier) UnoRuntime.queryInterface((drawPagesSupplierClass == null ? (drawPagesSupplierClass = classForName("com.sun.star.drawing.XDrawPagesSupplier")) : drawPagesSupplierClass), component);
         // get the export filter for this source
         Object graphicExportFilter = factory.createInstance("com.sun.star.drawing.GraphicExportFilter");

         XExporter exporter = (XExporter) UnoRuntime.queryInterface((exporterClass == null ? (exporterClass = classForName("com.sun.star.document.XExporter")) : exporterClass), graphicExportFilter);
         XFilter filter = (XFilter) UnoRuntime.queryInterface((filterClass == null ? (filterClass = classForName("com.sun.star.document.XFilter")) : filterClass), exporter);
         // set the output properties
         PropertyValue[] convertProperties = new PropertyValue[3];
         // URL
         convertProperties[0] = new PropertyValue();
         convertProperties[0].Name = "URL";
         // mime type
         String mimeType;
         String suffix;
         convertProperties[1] = new PropertyValue();
         convertProperties[1].Name = "MediaType";
         switch (slideType)
         {
            case PNG:
               mimeType = "image/png";
               suffix = ".png";
               break;
            default:
               mimeType = "image/jpeg";
               suffix = ".jpg";
         }
         convertProperties[1].Value = mimeType;
         // filter data

         convertProperties[2] = new PropertyValue();
         convertProperties[2].Name = "FilterData";
         // The array gets three entries only for GIF, which adds Quality; other types get just
         // pixel width and height.
         PropertyValue[] filterData = new PropertyValue[slideType == GIF ? 3 : 2];
         convertProperties[2].Value = filterData;

         filterData[0] = new PropertyValue();
         filterData[0].Name = "PixelWidth";
         filterData[1] = new PropertyValue();
         filterData[1].Name = "PixelHeight";
         if (slideType == GIF)
         {
            filterData[2] = new PropertyValue();
            filterData[2].Name = "Quality";
            filterData[2].Value = new java.lang.Integer(JPEG_QUALITY_PERCENT);
         }

         // get the draw pages of the document
         XDrawPages pages = pagesSupplier.getDrawPages();
         int pageCount = pages.getCount();
         setProgressMaximum(progress, pageCount);

         // Both arrays are sized to the full page count. If the loop stops early through
         // endConversion or Office stopping, trailing entries stay null, yet the method still
         // returns true and getImageCount reports the full count.
         images = new PresentationImage[pageCount][];
         titles = new String[pageCount];

         // Pages are numbered from 1 for progress and titles; the arrays and getByIndex use i - 1.
         for (i = 1; (i <= pageCount) && runConversion && starOfficeInformation.isRunning(); i++)
         {
            String targetPath;
            for (;;)
            {
               // The counter is static, so names keep rising across calls and loaders. A leftover
               // file with the chosen name is deleted and the next number is tried, so the export
               // only writes to a name that did not exist when checked.
               targetPath = Platform.getTempDir() + "/image_" + IMAGE_SEQUENCE + suffix;
               File targetFile = new File(targetPath);
               IMAGE_SEQUENCE++;
               if (!targetFile.exists())
                  break;
               targetFile.delete();
            }
            targetPath = targetPath.replace(File.separatorChar, '/');
            convertProperties[0].Value = "file:///" + targetPath;

            setProgressValue(progress, i);
            if (i18n != null)
            {
               setProgressString(progress, i18n.getString("StarOfficeLoader.progress_String1", "" + i, "" + pageCount));
            }

            // get page
            XDrawPage page = (XDrawPage) UnoRuntime.queryInterface((drawPageClass == null ? (drawPageClass = classForName("com.sun.star.drawing.XDrawPage")) : drawPageClass), pages.getByIndex(i - 1));
            XPropertySet pageProperties = (XPropertySet) UnoRuntime.queryInterface((propertySetClass == null ? (propertySetClass = classForName("com.sun.star.beans.XPropertySet")) : propertySetClass), page);
            // Height and Width arrive as Integer hundredths of a millimetre. pageRatio keeps the
            // unrounded proportion for the scaling below.
            double pageHeightMM = ((Integer) pageProperties.getPropertyValue("Height")).doubleValue();
            double pageWidthMM = ((Integer) pageProperties.getPropertyValue("Width")).doubleValue();
            double pageRatio = pageWidthMM / pageHeightMM;

            pageWidth = (int) Math.ceil(pageWidthMM * PIXELS_PER_MM);
            pageHeight = (int) Math.ceil(pageHeightMM * PIXELS_PER_MM);

            // Forcing width sets pageWidth to screenWidth, and height is rescaled by the page
            // ratio only when the screen is narrower. For a 960x720 page and screenWidth 800,
            // height becomes ceil(800 / 1.333) = 600. A wider screen keeps the height of 720.
            if (forceWidth)
            {
               if (screenWidth < pageWidth)
                  pageHeight = (int) Math.ceil((double) screenWidth / pageRatio);
               pageWidth = screenWidth;
            }

            // This runs after the width step and works on its result: with screenHeight 500, the
            // 800x600 above becomes ceil(500 * 1.333) = 667 by 500.
            if (forceHeight)
            {
               if (screenHeight < pageHeight)
                  pageWidth = (int) Math.ceil((double) screenHeight * pageRatio);
               pageHeight = screenHeight;
            }

            XNamed xNamed = (XNamed) UnoRuntime.queryInterface((namedClass == null ? (namedClass = classForName("com.sun.star.container.XNamed")) : namedClass), page);
            String title = xNamed.getName().trim();
            if (title.length() > 0)
            {
               title = title.replace('\n', ' ');
               title = title.replace('\r', ' ');
               StringBuffer buff = new StringBuffer(title);
               int iCount = buff.length() - 1;
               // collapse runs of spaces into a single space
               for (int j = 0; j < iCount; j++)
               {
                  if (buff.substring(j, j + 2).equals("  "))
                  {
                     buff.deleteCharAt(j + 1);
                     iCount--;
                     j--;
                  }
               }
               title = buff.toString();
            }
            else
            {
               // An empty or blank page name gets the localized screen label with the 1-based page
               // number.
               title = i18n.getString("StarOfficeLoader.Screen", new java.lang.Integer(i));
            }

            if (DEBUG || WhiteboardDebug.STAROFFICE.show())
               Debug.message(this, "convertFile", "Processing " + i + ": " + pageWidth + "x" + pageHeight + " " + title);

            // iHeight works back to pageHeight (800 / (800/600) = 600); the int casts truncate
            // toward zero.
            double scalar = (double) pageWidth / (double) pageHeight;
            double iWidth = pageWidth;
            double iHeight = iWidth / scalar;
            filterData[0].Value = new java.lang.Integer((int) iWidth);
            filterData[1].Value = new java.lang.Integer((int) iHeight);

            XComponent pageComponent = (XComponent) UnoRuntime.queryInterface((componentClass == null ? (componentClass = classForName("com.sun.star.lang.XComponent")) : componentClass), page);
            // filter the page
            exporter.setSourceDocument(pageComponent);
            filter.filter(convertProperties);

            // transfer the file data to our member
            File imageFile = new File(targetPath.replace('/', File.separatorChar));
            // deleteOnExit covers exits through exceptions or the early return. On success the
            // file is deleted right after reading.
            imageFile.deleteOnExit();
            // The file length must fit an int buffer, and one read must fill it. A short read
            // shows a dialog and fails the conversion, and the finally block still disposes the
            // document.
            byte[] imageBuffer = new byte[(int) imageFile.length()];
            FileInputStream inputStream = new FileInputStream(imageFile);

            try
            {
               if (inputStream.read(imageBuffer) != imageBuffer.length)
               {
                  ModalDialog.showMessageDialog(progress, i18n.getString("StarOfficeLoader.Incomplete_read_of_") + imageFile.getCanonicalPath());
                  return false;
               }
            }
            finally
            {
               try
               {
                  inputStream.close();
               }
               catch (Exception e)
               {
                  // just ignore it
               }
            }

            // create the image entry
            area.width = pageWidth;
            area.height = pageHeight;
            images[i - 1] = new PresentationImage[1];
            images[i - 1][0] = new PresentationImage(imageFile.getName(), mimeType, imageBuffer, area);
            titles[i - 1] = title;

            imageFile.delete();
         }

         return true;

      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      catch (OutOfMemoryError e)
      {
         // Running out of memory is reported to the user instead of printed, and the method then
         // returns false.
         ModalDialog.showMessageDialog(progress, i18n.getString("StarOfficeLoader.memoryError"), i18n.getString("StarOfficeLoader.memoryErrorTitle"), 0);
      }
      catch (Throwable ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         // The progress text changes only when a document was loaded.
         if (component != null && i18n != null)
         {
            setProgressString(progress, i18n.getString("StarOfficeLoader.progress_String2"));
         }
         try
         {
            if (component != null)
            {
               component.dispose();
               component = null;
            }
         }
         catch (Throwable t)
         {
            // just ignore it
         }
      }
      return false;
   }

   public PresentationImage[] getImages(int pageIndex)
   {
      // images is null until convertFile has sized it, and entries may be null for pages that were
      // not converted.
      return images[pageIndex];
   }

   public String getTitle(int pageIndex)
   {
      return titles[pageIndex];
   }

   public int getImageCount()
   {
      // Counts array slots, not converted pages.
      return images != null ? images.length : 0;
   }

   public void endConversion()
   {
      // The flag is checked before each connect attempt and each page, so the current attempt or
      // page finishes first.
      this.runConversion = false;
   }

   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // Rethrown as an Error, so catch blocks for Exception let it pass; in convertFile only
         // the Throwable catch stops it.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Buffered image data with its file name, title and size.
    */

   class ImageEntry
   {
      byte[] buffer;

      String fileName;

      String title;

      int width, height;

      public ImageEntry(byte[] buffer, String fileName,
                        String title, int width, int height)
      {
         this.buffer = buffer;
         this.fileName = fileName;
         this.title = title;

         // Stored sizes are scaled by PIXELS_PER_MM, so 25400 becomes 960.
         this.width = (int) (width * PIXELS_PER_MM);
         this.height = (int) (height * PIXELS_PER_MM);
      }
   }

}
