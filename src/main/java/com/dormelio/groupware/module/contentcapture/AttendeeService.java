package com.dormelio.groupware.module.contentcapture;

import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.VCRFile;
import com.dormelio.mediastream.MRFile;
import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ShortList;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

/**
 * The AttendeeService distributes captured module feeds (image, audio and
 * text) and session events to the connected attendee clients.
 */
public class AttendeeService implements BacklogCallback, ClientGroupListener, ClientListener
{
   static I18n i18n = I18n.create(new Object()
   {
   });

   // AttendeeService command line arguments:
   //
   //    -multimedia <file>: read a multimedia (MR) file instead of the live stream.
   //    -imagesize w,h[,feed[,lossy|lossless]]: output image size, for all feeds or for the named feed.
   //    -displayserver: enable data capture.
   //    -notserver: disable data capture unless a multimedia file was given.
   //    -serverecho: enable echoing of data.
   //    -noserverecho: disable echoing of data.
   //    -feeds <list>: subset of feeds to play back from a multimedia file.
   //    -imagemsec <n>: delay between image frames, limited to 0..1000 msec. Default: 66 msec.
   //    -serverport <n>: output port for the feeds.
   //    -portsearchlimit <n>: number of ports to search starting from the server port. Default: 1
   //    -recordingon: turn session recording on.
   //    -recordingoff: turn session recording off.
   //    -allowupscale: allow output image sizes larger than the original. Default: true
   //    -preventupscale: prevent output image sizes larger than the original.
   //    -progress <address>:<port>: stream progress messages to the given address.

   private static final String ALLOW_UPSCALE_ARG = "-allowupscale";	//$NON-NLS-1$
   
   private static final String DISPLAY_SERVER_ARG = "-displayserver";	//$NON-NLS-1$
   
   private static final boolean ENABLE_ENCODING = true;
   private static final String FEEDS_ARG = "-feeds";	//$NON-NLS-1$
   /** Command line argument to identify the output size of images to send. */
   private static final String IMAGE_SIZE_ARG = "-imagesize";	//$NON-NLS-1$
   private static final String LOSSLESS_ENCODING = "lossless";	//$NON-NLS-1$
   private static final String LOSSY_ENCODING = "lossy";	//$NON-NLS-1$
   /**
    * These bound -imagemsec. Values outside 0..1000 are clamped.
    */
   private static final int MAX_DELAY = 1000;
   private static final int MIN_DELAY = 0;
   private static final String PREVENT_UPSCALE_ARG = "-preventupscale";	//$NON-NLS-1$
   private static final String RECORDING_OFF = "-recordingoff";	//$NON-NLS-1$
   private static final String RECORDING_ON = "-recordingon";	//$NON-NLS-1$
   
   /**
    * Command line argument to supply the multimedia file to read.
    */
   private static final String MULTIMEDIA_FILE_ARG = "-multimedia";	//$NON-NLS-1$
   
   /**
    * Command line argument to prevent echoing of packet data as the data is
    * sent.
    */
   private static final String NO_SERVER_ECHO_ARG = "-noserverecho";	//$NON-NLS-1$
   
   /**
    * Command line argument to prevent capture of packet data.
    */
   private static final String NOT_SERVER_ARG = "-notserver";	//$NON-NLS-1$
   
   /**
    * Command line argument to request progress messages to the specified address.
    */
   private static final String PROGRESS_ADDRESS = "-progress";	//$NON-NLS-1$
   
   /**
    * The delay period between reports of the session time.
    */
   private static final long PROGRESS_PERIOD = 1000L;
   
   /**
    * Command line argument to set the delay between image frames.
    */
   private static final String SEND_DELAY_ARG = "-imagemsec";	//$NON-NLS-1$
   
   /**
    * The default delay time (in milliseconds) in between sending images to the
    * client.
    */
   public static final long SEND_DELAY_DEFAULT = 66;
   /** Command line argument to enable echoing packet data as it is sent. */
   private static final String SERVER_ECHO_ARG = "-serverecho";	//$NON-NLS-1$
   
   /**
    * Command line argument to identify the server port to output data on.
    */
   private static final String SERVER_PORT = "-serverport";	//$NON-NLS-1$
   
   private static final String SERVER_PORT_AUTO = "-portsearchlimit";	//$NON-NLS-1$
   
   private static final boolean USE_PLAYBACK_TIME = true;
   
   /**
    * True when the service's recording icon could be loaded.
    */
   private static boolean AttendeeServiceEnabled;
   
   /**
    * The port to output data on.
    */
   private static int attendeePort = 0;
   
   /**
    * The number of ports to search, starting from the attendeePort.
    */
   private static int attendeePortSearchLimit = 1;
   
   /**
    * The base time used to compute an elapsed time when no time API is
    * available.
    */
   private static long baseTime = 0L;
   
   public static final int CONNECT_RETRY_DELAY_SECONDS = 10;
   public static final boolean DEBUG_ATTENDEE_SERVICE = false;
   
   /** Recording initialization: */
   private static final boolean DEFAULT_RECORDING_SETTING = true;
   
   /**
    * The fallback output size is used when no -imagesize applies or when its numbers cannot be
    * parsed.
    */
   private final static int DEFAULT_HEIGHT = 240;
   private final static int DEFAULT_WIDTH = 320;
   
   /** The client whose listeners have been registered by this class. */
   private static Client vclassClient = null;

   /**
    * The playbackTimeAPI found through Imps. When present, captured data is
    * timed by the playback position.
    */
   private static PlaybackTimeAPI playbackTimeAPI = null;
   
   /**
    * The playbackTimeAPI listener has been attached when true;
    */
   private static boolean playbackChangeListenerSet = false;
   
   /**
    * The sessionTimeAPI found through Imps. Used when the playback time API is
    * not available.
    */
   private static SessionTimeAPI sessionTimeAPI = null;

   /**
    * Allows up conversions in output image sizes relative to the original
    * images' sizes. Default is true. Is set to false if -preventUpscale is
    * passed in through the command line.
    */
   private static boolean allowUpscale = true;

   /**
    * The name of the module owning the feed.
    */
   private String moduleName;

   /**
    * The index of the module owning the feed.
    */
   private Short moduleIndex;

   /**
    * The identifying name string of the feed.
    */
   private String feedName;

   /**
    * The Short index of the feed. Order of creation determines the ID.
    */
   private Short feedIndex;

   /**
    * The type of the feed.
    */
   private byte feedType;

   /**
    * The ImageIcon that identifies this feed.
    */
   private ImageIcon icon = null;

   /**
    * The layer which this feed is linked to.
    */
   private byte layer;

   /**
    * The panel mode which this feed is linked to.
    */
   private byte panelMode;

   /**
    * The logical image root for image based feeds. Null until requested.
    */
   private LogicalImageRoot logicalRoot = null;

   /**
    * Callback object allows hooks for events.
    */
   private BacklogCallback callback = null;

   /**
    * The image rendering component assigned to this feed.
    */
   private Container container = null;

   /**
    * The toggle button controlling recording.
    */
   private static JToggleButton recordingButton = null;

   /**
    * Whether recording is active or not.
    */
   private static boolean recordingOn = DEFAULT_RECORDING_SETTING;

   /**
    * The subscriptions to this feed, keyed by connection.
    */
   private HashMap feedSubscribersMap = new HashMap();

   /**
    * HashMap retaining feed indices (IDs) keyed by feedName.
    */
   private static HashMap feedIndexByNameMap = new HashMap();

   /**
    * HashMap retaining feed names keyed by Short (feedIndex). This map must be
    * kept in step with feedIndexByNameMap.
    */
   private static HashMap feedNameByIndexMap = new HashMap();

   /**
    * HashMap retaining module indices (IDs) keyed by moduleName.
    */
   private static HashMap moduleIndexByNameMap = new HashMap();

   /**
    * HashMap retaining module names keyed by Short (moduleIndex). This map
    * must be kept in step with moduleIndexByNameMap.
    */
   private static HashMap moduleNameByIndexMap = new HashMap();

   /**
    * The image feed specifications given by -imagesize, keyed by lower case
    * feed name.
    */
   private static HashMap outputSizeMap = new HashMap();

   /**
    * The delay period in between sending image frames.
    */
   static long sendDelay = SEND_DELAY_DEFAULT;

   /**
    * The set of clients that can potentially receive this data.
    */
   private static HashSet clientSet = new HashSet();

   /**
    * The thread that forwards multimedia data from an existing media (MR) file.
    * If this field remains null, no simulated multimedia data is sent.
    */
   private static MRFClientThread mrfClientThread = null;

	/**
	 * The multimedia file which is optionally read in place of the live
	 * multimedia stream. If this field remains null, no multimedia input file
	 * streaming occurs.
	 */
   private static MRFile mrFile = null;

   /** Forces one-time checks before instantiation. */
   private static boolean NotEvaluated = true;

   /**
    * The output size of the feed.
    */
   private Dimension outputSize = null;

   /**
    * The list of feeds to play back from the multimedia file.
    */
   private static String feeds = ""; //$NON-NLS-1$

	/**
	 * The optional size of the image feed to send.
	 */
   private static Dimension imageSize = null;

   /**
    * True when the image size was given by -imagesize.
    */
   private static boolean imageSizeSet = false;
   
   /**
    * The default image encoding.
    */
   private static byte defaultEncoding;
   /**
    * Whether AttendeeService data is echoed.
    */
   private static boolean echoData = true;

   /**
    * Flag set to record explicit user data on the echo status flag.
    */
   private static boolean echoDataSet = false;

   /**
    * The optional output stream opened when the -progress argument is given.
    * Each line has the form phase:"name":current time:end time.
    */
   private static PrintStream progressStream = null;

   /**
    * The LightweightTimer used to send periodic progress messages to the
    * progressStream.
    */
   private static LightweightTimer progressTimer = null;

   /** Phase string used in progress reports. */
   private static String phaseString = "Creating MRF";

   /**
    * Icon shown while recording is on.
    */
   private static ImageIcon RecordingPressedIcon = null;

   /**
    * Icon shown while recording is off.
    */
   private static ImageIcon RecordingReleasedIcon = null;

   /**
    * The set of feeds which are registered. When feeds register, they are added
    * into this TreeMap. The key in this TreeMap is the feed name.
    */
   private static TreeMap registeredFeedMap = new TreeMap();

   /**
    * The sessionName (aka. title) of the current session.
    */
   private static String sessionName = null;

   /**
    * The time sent along with the session name.
    */
   private static long sessionTime = 0L;

   /**
    * A static feed index. Feeds, when they register for use, are numbered and
    * this variable enforces these IDs.
    */
   private static short staticFeedIndex = 0;

   /**
    * A static module index. Modules, when they register for use, are numbered
    * and this variable enforces these IDs.
    */
   private static short staticModuleIndex = 0;

   /**
    * The index of the next playback index entry to forward.
    */
   private static int indexEntryIndex = 0;

   /**
    * Forwards playback index entries to all clients as index marks.
    */
   private static DataChangeListener indexListener = new DataChangeListener()
   {
      // Each change notification forwards exactly one entry, the one at indexEntryIndex, and then
      // advances the counter. Entries therefore go out in array order, one per notification, and
      // none is resent.
      public void dataChanged(DataChangeEvent ev)
      {
         Object entryObject = ev.getProvider().getData();
         // Data of any other type is ignored and does not advance indexEntryIndex.
         if (entryObject instanceof VCRFile.IndexEntry[])
         {
            VCRFile.IndexEntry[] entries = (VCRFile.IndexEntry[]) entryObject;
            sendIndexMark(entries[indexEntryIndex].getModule(), entries[indexEntryIndex].getKind(),
                  entries[indexEntryIndex].getDetail(), entries[indexEntryIndex].getTime());
            indexEntryIndex++;
         }
      }
   };

   /**
    * Receives the text sent by subscribers. Null for output-only text feeds.
    */
   private AttendeeTextInput textInput = null;

   /**
    * The title of the feed.
    */
   private String title = null;

   /**
    * The condition data sent to new subscriptions of this feed.
    */
   private byte[] conditionData = null;

   /**
    * The visibility status of the feed. If not visible, the feed's subscription
    * will be hidden upon creation.
    */
   private boolean visible = true;

	/**
	 * Creates and registers a image feed with this service.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name which identifies this feed.
	 * @param container
	 *				The component this feed uses to display itself.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @return
	 *				The new AttendeeService instance, or null if it could not be
	 *				created.
	 */
   public static AttendeeService registerImageModule(String moduleName, String feedName, Container container, ImageIcon icon, byte panelMode, byte layer)
   {
      try
      {
         final AttendeeService ret = new AttendeeService(moduleName, feedName, container, icon, panelMode, layer);

         // The container is registered with this feed before getImageRoot fetches the root from
         // the same manager.
         ComponentRepaintManager.getInstance().registerContainer(container, ret);

         // If the outputSizeMap entry is set, capture the feed size. If not,
			// set a default (size was not set).
         ImageFeedSpec spec = (ImageFeedSpec)outputSizeMap.get(feedName.toLowerCase());

         final Dimension dim;
         // Size precedence: a per-feed -imagesize entry comes first, then a global -imagesize,
         // then 320x240.
         if (spec != null)
         {
            dim = spec.getSize();

            // Only a per-feed spec changes the encoding. Otherwise the image root keeps its own
            // encoding.
            ret.getImageRoot().setEncoding(spec.getEncoding());
         }
         else
         {
            // If the imageSize field was stored, then set the explicitly
				// requested size.
            if (imageSizeSet)
            {
               dim = imageSize;
            }
				// If -imageSize was not set, then use the static default size.
            else
            {

               dim = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
         }

         /** Set the output size of the feed to the requested dimension. */
         ret.getImageRoot().setOutputSize(dim);

         return ret;
      }
		catch (IOException ioe)
      {
         ioe.printStackTrace();
      }
      return null;
   }

	/**
	 * Creates and registers a text feed with this service.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name which identifies this feed.
	 * @param callback
	 *				The callback called.
	 * @param textInput
	 *				The textInput asking for input.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @return
	 *				The new AttendeeService instance, or null if it could not be
	 *				created.
	 */
   public static AttendeeService registerTextModule(String moduleName, String feedName, BacklogCallback callback,
         AttendeeTextInput textInput, ImageIcon icon, byte panelMode, byte layer)
   {
      try
      {
         return new AttendeeService(moduleName, feedName, callback, textInput, icon, panelMode, layer);
      }
		catch (IOException ioe)
      {
         ioe.printStackTrace();
      }
      return null;
   }

	/**
	 * Creates and registers an audio feed with this service.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name which identifies this feed.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @return
	 *				The new AttendeeService instance, or null if it could not be
	 *				created.
	 */
   public static AttendeeService registerAudioModule(String moduleName, String feedName, ImageIcon icon, byte panelMode, byte layer)
   {
      try
      {
         return new AttendeeService(moduleName, feedName, icon, panelMode, layer);
      }
		catch (IOException ioe)
      {
         ioe.printStackTrace();
      }
      return null;
   }

	/**
	 * Sets the session client held by this class.
	 *
	 * @param sessionClient
	 *				The client to set.
	 */
   public static void setClient(Client sessionClient)
   {
      // This must be called before the first feed is registered and before any client is added.
      // setupClient and the emit methods dereference clients().
      client = sessionClient;
   }

	/**
	 * Gets the static recording button. The button is null until a feed has
	 * been registered.
	 *
	 * @return
	 *				The singleton recording button.
	 */
   public static AbstractButton getAttendeeServiceRecordingButton()
   {
      return recordingButton;
   }

	/**
	 * Gets the session client.
	 *
	 * @return
	 *				The session client.
	 */
   public static Client clients()
   {
      return client;
   }

	/** The session client. */
   private static Client client = null;

	/**
	 * Generic constructor using the moduleName variable as the base identity
	 * between modules and the feedName the identification label in Attendees.
	 * This constructor registers the module and the feed and announces them to
	 * the connected clients.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name used to identify this feed.
	 * @param type
	 *				The type of the feed.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @param container
	 *				The component used to display image data; null for feeds
	 *				without images.
	 * @throws
	 *				IOException
	 *				The IOException exception
	 */
   private AttendeeService(String moduleName, String feedName, byte type, ImageIcon icon, byte panelMode, byte layer, Container container)
         throws IOException
   {
      // Every field must be assigned before setupClient runs, because setupClient announces the
      // feed to connected clients using these getters.
      this.moduleName = moduleName;
      this.feedName = feedName;
      this.title = feedName;
      feedType = type;
      this.icon = icon;
      this.panelMode = panelMode;
      this.layer = layer;
      this.container = container;

      // setupClient throws a RuntimeException for a duplicate feed name. The register methods
      // catch only IOException, so that exception reaches their caller.
      setupClient();
   }

	/**
	 * Constructor for image feeds.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name which identifies this feed.
	 * @param container
	 *				The component this feed uses to display itself.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @throws
	 *				IOException
	 *				The IOException exception
	 */
   private AttendeeService(String moduleName, String feedName, Container container, ImageIcon icon, byte panelMode, byte layer)
         throws IOException
   {
      // Type 0 is an image feed. Its callback is this object, so each new subscription replays the
      // tiles of all subscribers through backlogCallback.
      this(moduleName, feedName, (byte) 0, icon, panelMode, layer, container);
      callback = this;
   }

	/**
	 * Constructor for audio feeds.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name which identifies this feed.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @throws
	 *				IOException
	 *				The IOException exception
	 */
   private AttendeeService(String moduleName, String feedName, ImageIcon icon, byte panelMode, byte layer) throws IOException
   {
      // Type 1 is an audio feed and has no callback.
      this(moduleName, feedName, (byte) 1, icon, panelMode, layer, null);
   }

	/**
	 * Constructor for text feeds. The feed is bidirectional when a textInput
	 * is given.
	 *
	 * @param moduleName
	 *				The name which is grouped above the sub-modules (feed).
	 * @param feedName
	 *				The name which identifies this feed.
	 * @param callback
	 *				The callback fired for new subscriptions.
	 * @param textInput
	 *				The object that listens to subscriber inputtext.
	 * @param icon
	 *				The icon used to represent this feed.
	 * @param layer
	 *				The layer which this feed is linked to.
	 * @param panelMode
	 *				The panel mode which this feed is linked to.
	 * @throws IOException
	 *				The IOException exception
	 */
   private AttendeeService(String moduleName, String feedName, BacklogCallback callback, AttendeeTextInput textInput, ImageIcon icon, byte panelMode, byte layer)
         throws IOException
   {
      // Type 2 is a text feed that accepts subscriber input, and type 3 is an output-only text
      // feed. setText accepts only these two types.
      this(moduleName, feedName, (textInput == null) ? (byte) 3 : (byte) 2, icon, panelMode, layer, null);

      this.callback = callback;
      this.textInput = textInput;
   }

	/**
	 * Returns whether output images may be larger than the original images.
	 *
	 * @return allowUpscale
	 *				The Upscale used.
	 */
   public boolean allowUpscale()
   {
      return allowUpscale;
   }

	/**
	 * Returns the name of the feed.
	 *
	 * @return feedName
	 *				The feedName used.
	 */
   public String getFeedName()
   {
      return feedName;
   }

	/**
	 * Returns the feed index of the feed.
	 *
	 * @return feedIndex
	 *				The feedIndex used.
	 */
   public Short getFeedIndex()
   {
      return feedIndex;
   }

	/**
	 * Returns the type of the feed.
	 *
	 * @return feedType
	 *				The feedType used.
	 */
   public byte getFeedType()
   {
      return feedType;
   }

	/**
	 * Returns the icon of the feed.
	 *
	 * @return icon
	 *				The icon used.
	 */
   public ImageIcon getFeedIcon()
   {
      return icon;
   }

	/**
	 * Returns the module name of the feed.
	 *
	 * @return moduleName
	 *				The moduleName used.
	 */
   public String getModuleName()
   {
      return moduleName;
   }

	/**
	 * Returns the module index of the feed.
	 *
	 * @return moduleIndex
	 *				The moduleIndex used.
	 */
   public Short getModuleIndex()
   {
      return moduleIndex;
   }

	/**
	 * Returns the output size of this feed.
	 *
	 * @return
	 *				The outputsize used.
	 */
   public Dimension getOutputSize()
   {
      return outputSize;
   }
   
   public byte getPanelMode()
   {
      return panelMode;
   }

   public byte getFeedLayer()
   {
      return layer;
   }

	/**
	 * Gets the feed index for a registered feed name.
	 *
	 * @param feedName
	 *				The feed name used by a registered feed.
	 * @return
	 *				The feed index for a registered feed, or -1 if not found.
	 */
   public static short getFeedIndex(String feedName)
   {
      // Returns -1 when the name is not registered and also logs the miss to standard error.
      Short feedIndex;
		synchronized (feedIndexByNameMap)
      {
         feedIndex = (Short) feedIndexByNameMap.get(feedName);
         if (feedIndex != null)
         {
            return feedIndex;
         }
      }
      System.err.println("AttendeeService.getFeedIndex: cannot find index for: " + feedName); //$NON-NLS-1$
      return -1;
   }

	/**
	 * Gets the feed for the specified feed index. Though not validated, this may
	 * either be a text or image feed.
	 *
	 * @param feedIndex
	 *				The feedIndex used to get an AttendeeService.
	 * @return
	 *				The AttendeeService conrresponding to the supplied index.
	 */
   public static AttendeeService getFeed(short feedIndex)
   {
      return getFeed(getFeedName(feedIndex));
   }

	/**
	 * Gets the feed for the specified feed name.
	 *
	 * @param feedName
	 *				The feedName used to get an AttendeeService.
	 * @return
	 *				The AttendeeService conrresponding to the supplied Name.
	 */
   public static AttendeeService getFeed(String feedName)
   {
      synchronized (registeredFeedMap)
      {
         return (AttendeeService) registeredFeedMap.get(feedName);
      }
   }

	/**
	 * Gets the feedName for the specified feed index.
	 *
	 * @param feedIndex
	 *				The feedIndex used while getting the name.
	 * @return
	 *				The name corresponding to the supplied index.
	 */
   public static String getFeedName(short feedIndex)
   {
      synchronized (registeredFeedMap)
      {
         // The keys were created with ShortList.get in setupClient, so lookups use the same
         // conversion.
         return (String) feedNameByIndexMap.get(ShortList.get(feedIndex));
      }
   }

	/**
	 * Loads the recording icons on the first call and reports whether the
	 * service is enabled.
	 */
   public static boolean IsAttendeeServiceEnabled()
   {
      // The icons are loaded once. NotEvaluated is cleared even after a failure, so a failed load
      // is not retried. The service is enabled when the released icon loads; the pressed icon may
      // be null.
      if (NotEvaluated)
      {
         try
         {
            try
            {
               RecordingReleasedIcon = i18n.getIcon("AttendeeService.recordingReleasedIcon"); //$NON-NLS-1$
               RecordingPressedIcon = i18n.getIcon("AttendeeService.recordingPressedIcon"); //$NON-NLS-1$
               AttendeeServiceEnabled = (RecordingReleasedIcon != null);
            }
				catch (Exception ex)
            {
               AttendeeServiceEnabled = false;
            }

            // processArguments calls this before parsing anything, so a later global -imagesize
            // can raise defaultEncoding to 1 without being reset.
            defaultEncoding = 0;
         }
			catch (Exception ex)
         {
            AttendeeServiceEnabled = false;
            defaultEncoding = 0;
            ex.printStackTrace();
         }
         NotEvaluated = false;
      }
      return AttendeeServiceEnabled;
   }

	/**
	 * Gets a state indicating whether or not data is captured and sent to the
	 * connected clients.
	 *
	 * @return captureData
	 *				The true indicates data shall be sent.
	 */
   public static boolean isCapturingData()
   {
      return captureData;
   }

   private static boolean captureData = false;
   
   private static boolean captureDataSet = false;

	/**
	 * Gets a state indicating whether or not data is echoed.
	 *
	 * @return
	 *				True if data is echoed.
	 */
   public static boolean isEchoingData()
   {
      return echoData;
   }


	/**
	 * Adds this feed to all connected clients.
	 *
	 * @throws
	 *				IOException
	 *				The IOException exception.
	 */
   private void addFeed() throws IOException
   {
      synchronized (feedIndexByNameMap)
      {
         Iterator iter = clientSet.iterator();
         while (iter.hasNext())
         {
            addFeed((ClientConnection) iter.next());
         }
      }
   }

	/**
	 * Adds the module of this feed to all connected clients.
	 *
	 * @throws
	 *				IOException
	 *				The IOException exception.
	 */
   private void addModule() throws IOException
   {
      synchronized (clientSet)
      {
         Iterator iter = clientSet.iterator();
         while (iter.hasNext())
         {
            addModule((ClientConnection) iter.next());
         }
      }
   }

	/**
	 *
	 * @param connection
	 * @throws
	 *				IOException
	 *				The IOException exception.
	 */
   private void addFeed(ClientConnection connection) throws IOException
   {
      synchronized (clientSet)
      {
         connection.addFeed(getFeedName(), getFeedType(), getFeedIcon(), getModuleIndex(), getPanelMode(), getFeedLayer());
      }
   }

	/**
	 *
	 * @param connection
	 * @throws
	 *				IOException
	 *				The IOException exception.
	 */
   private void addModule(ClientConnection connection) throws IOException
   {
      synchronized (feedIndexByNameMap)
      {
         connection.addModule(getModuleName(), getModuleIndex());
      }
   }

	/**
	 * Informs all connected clients that this feed must be removed.
	 *
	 * @throws IOException
	 *				The IOException exception.
	 */
   private void removedFeed() throws IOException
   {
      synchronized (feedIndexByNameMap)
      {
         Iterator iter = clientSet.iterator();
         while (iter.hasNext())
         {
            ((ClientConnection) iter.next()).removeFeed(getFeedName(), getFeedType(), getPanelMode(), getFeedLayer());
         }
      }
   }

	/**
	 * Adds a ClientConnection to the set of clients. This method emits the
	 * session name, groups, participants, modules and feeds to the connection.
	 *
	 * @param connection
	 *				The ClientConnection which is added to the set of clients.
	 */
   public static void addClient(ClientConnection connection)
   {
      // The order matters. Groups go out before participants, which carry a group ID. Modules go
      // out before feeds, which carry a module index. An IOException stops the remaining emits,
      // but the connection stays in clientSet.
      synchronized (clientSet)
      {
         clientSet.add(connection);
         try
         {
            emitSessionName(connection);
            emitAllGroups(connection);
            emitAllParticipants(connection);
            emitAllModules(connection);
            emitAllFeeds(connection);

            // Set recording mode only if enabled:
            if (recordingOn)
            {
               // Only the "on" control (0) is sent to a new connection. The "off" control (1) is
               // sent only when recording changes, from setRecordingOn.
               emitRecordingControl(connection, (byte) 0);
            }
         }
			catch (IOException ioe)
         {
            ioe.printStackTrace();
         }
      }
   }

	/**
	 * Sets the condition data for this feed. The data is sent to new
	 * subscriptions.
	 *
	 * @param conditionData
	 *				The data set for transmission to all clients.
	 */
   public void setConditionData(byte[] conditionData)
   {
      this.conditionData = conditionData;
   }

	/**
	 * Starts the image feed. Enables threads and servers.
	 */
   public static void start()
   {
      // Nothing starts unless capture was enabled, whether by -displayserver, -multimedia,
      // -serverport or -portsearchlimit.
      if (AttendeeService.isCapturingData())
      {
         if (sessionTimeAPI == null)
         {
            // The time APIs are looked up only once. Later calls keep the first ones found.
            sessionTimeAPI = (SessionTimeAPI) Imps.findBest(SessionTimeAPI.class);
         }

         if (playbackTimeAPI == null)
         {
            playbackTimeAPI = (PlaybackTimeAPI) Imps.findBest(PlaybackTimeAPI.class);
         }

         AttendeeIO.setAttendeePort(attendeePort, attendeePortSearchLimit);

			// If an address is passed for progress reporting, configure and start
			// the timer that reports progress.
         if (progressStream != null)
         {
            // The timer writes one line every PROGRESS_PERIOD ms. Examples: Creating
            // MRF:"Playback":5000:60000 while a playback API is present, and Creating
            // MRF:"name":5000:0 with only a session time API.
            progressTimer = new LightweightTimer(LightweightTimer.CONTEXT_WORKER, new Runnable()
            {
               public void run()
               {
                  StringBuffer buf = new StringBuffer();
                  buf.append(AttendeeService.phaseString);

						// Acquire playback contents:
                  if (playbackTimeAPI != null)
                  {
                     buf.append(":\"Playback\":"); //$NON-NLS-1$
						   buf.append(playbackTimeAPI.getPlayingTime()+":"); //$NON-NLS-1$
						   buf.append(playbackTimeAPI.getDuration());
                  }
						// Acquire session contents:
                  else if (sessionTimeAPI != null)
                  {
                     buf.append(":\""+sessionName+"\":"); //$NON-NLS-1$ //$NON-NLS-2$
						   buf.append(sessionTimeAPI.getSessionTime()+":0"); //$NON-NLS-1$
                  }
                  else
                  {
							// With neither time API, nothing is written for this tick.
							return;
						}

                  progressStream.println(buf.toString());
                  progressStream.flush();
               }
            });
            progressTimer.scheduleEvery(PROGRESS_PERIOD);
         }

         // A multimedia file forces capture on. The thread is given 0,0 as the size when no global
         // -imagesize was given.
         if (mrFile != null)
         {
            captureData = true;

            if (imageSizeSet)
            {
               mrfClientThread = new MRFClientThread(mrFile, feeds, imageSize.width, imageSize.height);
            }
            else
            {
               mrfClientThread = new MRFClientThread(mrFile, feeds, 0, 0);
            }
            mrfClientThread.start();
         }
      }
   }

   /**
	 * Closes all threads and the associated MRFClientThread instance, if any.
	 * This method is called as part of the product shutdown.
	 */
   public static void shutdown()
   {
      // The index listener is removed first, so no index marks are sent during shutdown.
      if (playbackTimeAPI != null)
      {
         playbackTimeAPI.removeDataChangeListener(indexListener);
      }

      // Close the progress stream, if open.
      if (progressStream != null)
      {
         progressStream.close();
         progressStream = null;
      }

      try
      {
         // A failure here is ignored so that the multimedia thread is still shut down.
         AttendeeIO.getInstance().stopRun();
      }
      catch (Exception e)
      {
      }

      // If the MRFClientThread instance was created, then shutdown is needed.
      if (mrfClientThread != null)
      {
         mrfClientThread.shutdown();
      }
   }

	/**
	 * Subscribes a connection to this feed.
	 *
	 * @param connection
	 *				The ClientConnection to which the feed is subscribed.
	 * @param reconnect
	 *				If true, the connection is re-connecting and the callbacks are
	 *				not fired.
	 */
   private void subscribeToFeed(ClientConnection connection, boolean reconnect)
   {
      // The map is keyed by connection, so subscribing the same connection again replaces its
      // earlier subscription.
      FeedSubscription subscription = new FeedSubscription(feedName, getFeedIndex(feedName), feedType, this, connection);

      synchronized (feedSubscribersMap)
      {
         feedSubscribersMap.put(connection, subscription);
      }

      connection.addFeedSubscription(subscription);

      /** Set the output size of the feed to the requested dimension. */
      if (logicalRoot != null)
      {
         // The size and encoding are copied only once the image root exists, which is the case for
         // image feeds created through registerImageModule.
         subscription.setSizeChanged(logicalRoot.getOutputSize());
         subscription.setEncoding(logicalRoot.getEncoding());
      }

      /** Set the visibility of the feed subscription. */
      connection.setFeedVisible(feedIndex, visible);

      /** Set the conditional data to the new subscription if is non-null. */
      if (conditionData != null)
      {
         subscription.conditionFeed(feedIndex, conditionData);
      }

      /** Set the title of the subscription as well. */
      try
      {
         // A failure to send the title is ignored, and the subscription is kept.
         subscription.emitTitle(title);
      }
      catch (IOException ioe)
      {
      }

      /** Fire the callbacks only for new (not reconnecting) subscriptions. */
      if (!reconnect)
      {
         // A reconnecting connection skips the callbacks, so no tile replay is triggered for it.
         fireCallbacks(subscription);
      }
   }

	/**
	 * Unsubscribes the connection from the feed.
	 *
	 * @param connection
	 *				The ClientConnection to which the feed is subscribed.
	 */
   private void unsubscribeFromFeed(ClientConnection connection)
   {
      FeedSubscription subscription = null;
      synchronized (feedSubscribersMap)
      {
         // The entry is removed under the lock, and the connection is told outside it. A
         // connection that was not subscribed is a no-op.
         subscription = (FeedSubscription) feedSubscribersMap.get(connection);
         feedSubscribersMap.remove(connection);
      }

      if (subscription != null)
      {
         connection.removeFeedSubscription(subscription);
      }
   }

	/**
	 * Fires the callback, if any, for the subscription.
	 *
	 * @param subscription
	 *				The subscription to input.
	 */
   public void fireCallbacks(FeedSubscription subscription)
   {
      if (callback != null)
         callback.backlogCallback(subscription);
   }

   private static void emitAllFeeds(ClientConnection connection) throws IOException
   {
      synchronized (registeredFeedMap)
      {
         // registeredFeedMap is a TreeMap, so feeds go out sorted by feed name.
         AttendeeService services[] = new AttendeeService[registeredFeedMap.size()];
         services = (AttendeeService[]) registeredFeedMap.values().toArray(services);

         for (int i = 0; i < services.length; i++)
         {
            connection.addFeed(services[i].getFeedName(), services[i].getFeedType(), services[i].getFeedIcon(),
                  services[i].getModuleIndex(), services[i].getPanelMode(), services[i].getFeedLayer());
         }
      }
   }

   private static void emitAllGroups(ClientConnection connection) throws IOException
   {
      for (Iterator iter = clients().getClientList().groupIterator(); iter.hasNext();)
      {
         ClientGroup cg = (ClientGroup)iter.next();
         connection.sendCommand(AttendeeIOPacketUtils.encodeCreateGroup(
            cg.getName(), cg.getGroupID(), sessionTime()));
      }
   }

   /**
    * This method emits all registered module names on subscription.
    */
   private static void emitAllModules(ClientConnection connection) throws IOException
   {
      synchronized (moduleNameByIndexMap)
      {
         for (Iterator iter = moduleNameByIndexMap.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry entry = (Map.Entry)iter.next();
            connection.sendCommand(AttendeeIOPacketUtils.encodeAddModule(
               (String)entry.getValue(), (Short)entry.getKey()));
         }
      }
   }

   private static void emitAllParticipants(ClientConnection connection)
      throws IOException
   {
      for (Iterator iter = clients().getClientList().iterator(); iter.hasNext();)
      {
         ClientInfo ci = (ClientInfo)iter.next();
         // Clients in state 2 are announced as participants, and every other client is sent as a
         // removal.
         if (ci.getState() == 2)
            connection.sendCommand(
               AttendeeIOPacketUtils.encodeAddParticipant(ci.getName(),
                  ci.getAddress(), ci.getGroupID(), ci.getDisplayName(), sessionTime()));
         else
            connection.sendCommand(
               AttendeeIOPacketUtils.encodeRemoveParticipant(ci.getAddress(),
                  sessionTime()));
      }
   }

	private static void emitSessionName(ClientConnection connection)
	{
		String name = sessionName;
		if (sessionName == null)
		{
			name = ""; //$NON-NLS-1$
		}
		// This sends the sessionTime field last set by setTime, not the live clock. A null name is
		// sent as an empty string.
		connection.sendCommand(AttendeeIOPacketUtils.encodeSessionName(name, sessionTime));
	}

	private void recordingButtonAction()
	{
		setRecordingOn(recordingButton.isSelected());
	}

	private static void emitRecordingControl(ClientConnection connection, byte controlType)
	{
		connection.sendCommand(AttendeeIOPacketUtils.encodeSessionRecord(controlType, sessionTime()));
	}

	public static void subscribeFeed(String feedName, ClientConnection connection, boolean reconnect)
	{
		synchronized (registeredFeedMap)
		{
			AttendeeService feed = (AttendeeService) registeredFeedMap.get(feedName);
			if (feed != null)
				feed.subscribeToFeed(connection, reconnect);
		}
	}

	public void unregisterModule()
	{
		synchronized (feedIndexByNameMap)
		{
			registeredFeedMap.remove(feedName);
			feedIndexByNameMap.remove(feedName);
			// The feed index is not reused, because staticFeedIndex only increments.
			feedNameByIndexMap.remove(feedIndex);
		}
	}

	public static void unsubscribeFromFeed(String feedName, ClientConnection connection)
	{
		synchronized (registeredFeedMap)
		{
			AttendeeService feed = (AttendeeService) registeredFeedMap.get(feedName);
			if (feed != null)
				feed.unsubscribeFromFeed(connection);
		}
	}

	/**
	 * Replays the tiles of all subscriptions to this feed.
	 *
	 * @param subscription
	 *				The FeedSubscription event.
	 */
	@Override
	public void backlogCallback(FeedSubscription subscription)
	{
		// The subscribers are copied under the locks, and the tiles are replayed outside them.
		// Every subscriber is replayed, not just the one passed in.
		FeedSubscription subscribers[];
		synchronized (feedIndexByNameMap)
		{
			synchronized (feedSubscribersMap)
			{
				subscribers = new FeedSubscription[feedSubscribersMap.size()];
				subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);
			}
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			subscribers[i].replayTiles();
		}
	}

	/**
	 * Callback used to alert the associating AttendeeTextInput implementation
	 * that text from the Subscriber clients must be handled.If the text handler
	 * has been set, this method will pass the supplied text to that listener.
	 *
	 * @param textInput
	 *				The input String received over the network
	 */
	public void acceptSubscriberTextInput(String textInput)
	{
		if (this.textInput != null)
		{
			this.textInput.textInput(textInput);
		}
	}

	/**
	 * Sends the audio data to all subscribers. This is NOT an asynchronous
	 * call. If a subscription fails with an IOException during the write, its
	 * connection is unsubscribed and the exception is printed as a stack trace.
	 *
	 * @param talkerAddress The address of the talker.
	 * @param codedAudio
	 *				The array of bytes that make up the encoded audio.
	 */
	public void sendAudio(short talkerAddress, byte[] codedAudio)
	{
		if (feedType != 1)
		{
			throw new RuntimeException("Cannot send audio contents to a feed: " //$NON-NLS-1$
					+ AttendeeIOPacketUtils.FEED_NAMES[feedType]);
		}

		// The time is read once, so every subscriber receives the same timestamp for this packet.
		long eventTime = sessionTime();
		FeedSubscription subscribers[];
		synchronized (feedSubscribersMap)
		{
			// Nothing is sent while capture is off or there are no subscribers. The copy lets the
			// writes happen without holding the map lock.
			if (!AttendeeService.isCapturingData() || feedSubscribersMap.isEmpty())
				return;

			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);

		}
		for (int i = 0; i < subscribers.length; i++)
		{
			try
			{
				subscribers[i].sendAudio(talkerAddress, codedAudio, eventTime);
			}
			catch (IOException ioe)
			{
				// A subscriber whose write fails is dropped, and the loop continues with the rest.
				unsubscribeFromFeed(subscribers[i].getConnection());
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Sends an audio grant or denial for a particular talker to all
	 * subscribers.
	 *
	 * @param talkerAddress
	 *				The address of the talker.
	 * @param granted
	 *				Whether to grant (true) or deny (false) this request.
	 */
	public void sendAudioGrant(short talkerAddress, boolean granted)
	{
		if (feedType != 1)
		{
			throw new RuntimeException("Cannot send audio contents to a feed: " //$NON-NLS-1$
					+ AttendeeIOPacketUtils.FEED_NAMES[feedType]);
		}

		long eventTime = sessionTime();
		FeedSubscription subscribers[];
		synchronized (feedSubscribersMap)
		{
			if (!AttendeeService.isCapturingData() || feedSubscribersMap.isEmpty())
				return;

			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);
		}
		for (int i = 0; i < subscribers.length; i++)
		{
			subscribers[i].sendAudioControl(talkerAddress, granted, eventTime);
		}
	}

	/**
	 * Sets the image tiles contents. Each tile is set on every subscription in
	 * the order given, then output is started.
	 *
	 * @param tileArray
	 *				The tiles to send to the subscribers.
	 */
	public void sendImageTiles(Tile[] tileArray)
	{
		if (feedType != 0)
		{
			throw new RuntimeException("Cannot send image tiles contents to a feed: " //$NON-NLS-1$
					+ AttendeeIOPacketUtils.FEED_NAMES[feedType]);
		}

		FeedSubscription subscribers[];
		synchronized (feedSubscribersMap)
		{
			if (!AttendeeService.isCapturingData() || feedSubscribersMap.isEmpty())
				return;

			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			// Every tile is set on a subscription before that subscription's output is started.
			for (int j = 0; j < tileArray.length; j++)
			{
				subscribers[i].setTile(tileArray[j]);
			}

			subscribers[i].startOutput();
		}
	}

	/**
	 * Sends an index mark to all connected clients.
	 *
	 * @param modName
	 *				The module name of the index mark.
	 * @param kind
	 * 			The message type of the index mark.
	 * @param detail
	 * 			Additional data of the index mark.
	 * @param time
	 * 			The time of the index mark.
	 */
	public static void sendIndexMark(String modName, String kind, String detail, long time)
	{
		sendCommandToAll(AttendeeIOPacketUtils.encodeIndexMark(modName, kind, detail, time));
	}

	/**
	 * Returns the given time if it is non-zero, otherwise the current session
	 * time.
	 *
	 * @param timeIn
	 *				The time to use, or 0 for the current session time.
	 * @return curTime
	 *				The current time.
	 */
	public static long sessionTime(long timeIn)
	{
		// A timeIn of 0 means "now". Any other value, including negative ones, is returned
		// unchanged.
		if (timeIn != 0L)
			return timeIn;
		return sessionTime();
	}

	/**
	 * Gets and returns the session time. When a playback time API is present
	 * this is the playing time (or -1 if its listener could not be attached),
	 * otherwise the session time API's time, otherwise the time elapsed since
	 * baseTime.
	 *
	 * @return curTime
	 *				The current time.
	 */
	public static long sessionTime()
	{
		// The playback time wins over the session time, and the session time wins over the wall
		// clock. The playback index listener is attached lazily on the first call. While it cannot
		// be attached, every call returns -1 and retries the attach, so callers must accept -1 as
		// a time.
		long time;
		if (playbackTimeAPI != null)
		{
			if (!playbackChangeListenerSet)
		   {
				playbackChangeListenerSet = playbackTimeAPI.addDataChangeListener(indexListener);
			}

			if (!playbackChangeListenerSet)
				return -1;

			time = playbackTimeAPI.getPlayingTime();
		}
		else if (sessionTimeAPI != null)
		{
			time = sessionTimeAPI.getSessionTime();
		}
		else
		{
			if (baseTime == 0L)
			{
				baseTime = System.currentTimeMillis();
			}

			time = System.currentTimeMillis() - baseTime;
		}

		// baseTime is latched from the first non-zero time seen, and a value of 0 means it is
		// still unset. In the wall-clock branch the first call takes the clock, e.g. 1000000 ms, as
		// baseTime and returns 0. A call 500 ms later then returns 500.
		if (baseTime == 0L)
		{
			baseTime = time;
		}

		return time;
	}

	/**
	 * Sets the recording mode on or off and informs all connected clients.
	 *
	 * @param sense
	 *				True to turn recording on.
	 */
	public static void setRecordingOn(boolean sense)
	{
		recordingOn = sense;
		// The button is changed only when it disagrees. Calling setSelected does not fire an
		// ActionEvent, so this does not loop back through recordingButtonAction.
		if (recordingButton != null && recordingButton.isSelected() != sense)
			recordingButton.setSelected(sense);

		synchronized (clientSet)
		{
			Iterator iter = clientSet.iterator();
			while (iter.hasNext())
			{
				ClientConnection connection = (ClientConnection) iter.next();
				// Control byte 0 means recording is on, and 1 means it is off.
				emitRecordingControl(connection, sense ? (byte) 0 : (byte) 1);
			}
		}
	}

	/**
	 * Sets the session name and sends it to all connected clients.
	 *
	 * @param title
	 *				The sessionName (or title) of the current session.
	 */
	public static void setSessionName(String title)
	{
		sessionName = title;
		synchronized (clientSet)
		{
			Iterator iter = clientSet.iterator();
			while (iter.hasNext())
			{
				ClientConnection connection = (ClientConnection) iter.next();
				emitSessionName(connection);
			}
		}
	}

	/**
	 * Sets the text data contents sent to the subscribers without an author.
	 *
	 * @param text
	 *				The text to send.
	 */
	public void setText(String text)
	{
		setText((short)-1, text);
	}

	/**
	 * Sets the text data contents sent to the subscribers. This is NOT an
	 * asynchronous call. If a subscription fails with an IOException during
	 * the write, its connection is unsubscribed and the exception is printed as
	 * a stack trace.
	 *
	 * @param author
	 *				The ID of the source of the text, or -1 for no author.
	 * @param text
	 *				The text to send.
	 */
	public void setText(short author, String text)
	{
		if (feedType != 2 && feedType != 3)
		{
			throw new RuntimeException("Cannot send text contents to a feed: " //$NON-NLS-1$
				+ AttendeeIOPacketUtils.FEED_NAMES[feedType]);
		}

		FeedSubscription subscribers[];
		synchronized (feedSubscribersMap)
		{
			if (!AttendeeService.isCapturingData() || feedSubscribersMap.isEmpty())
				return;

			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(
				subscribers);
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			try
			{
				subscribers[i].setText(author, text, true);
			}
			catch (IOException ioe)
			{
				unsubscribeFromFeed(subscribers[i].getConnection());
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Sets the session time and resends the session name to all connected
	 * clients.
	 * @param time
	 *				The time to set the time to.
	 */
	public void setTime(long time)
	{
		// The static time is set first, so the resent session name carries the new time to every
		// connection.
		sessionTime = time;
		setSessionName(AttendeeService.sessionName);
	}

	/**
	 * Sets the title of this feed and sends it to the current subscribers.
	 * @param title
	 *				The title of this feed.
	 */
	public void setTitle(String title)
	{
		// An equal title, or null when the current title is also null, is a no-op. The title is
		// stored even while not capturing, so later subscriptions still receive it through
		// emitTitle.
		if (this.title == title || (this.title != null && this.title.equals(title)))
			return;
		this.title = title;

		FeedSubscription[] subscribers;
		synchronized (feedSubscribersMap)
		{
			if (!AttendeeService.isCapturingData() || feedSubscribersMap.isEmpty())
				return;

			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			try
			{
				subscribers[i].setTitle(title);
			}
			catch (IOException ioe)
			{
				unsubscribeFromFeed(subscribers[i].getConnection());
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Registers the module and the feed in the record field maps and sets up
	 * the client listeners and the recording button.
	 *
	 */
	private void setupClient()
	{
		// Register the module name with this feed if it is unregistered:
		if (!moduleIndexByNameMap.containsKey(moduleName))
		{
			// A module gets an index and is announced to the existing connections only the first
			// time its name is seen.
			moduleIndex = ShortList.get(staticModuleIndex++);
			moduleIndexByNameMap.put(moduleName, moduleIndex);
			moduleNameByIndexMap.put(moduleIndex, moduleName);

			Iterator connectionIterator = clientSet.iterator();
			while (connectionIterator.hasNext())
			{
				ClientConnection connection = (ClientConnection) connectionIterator.next();
				connection.sendCommand(AttendeeIOPacketUtils.encodeAddModule(moduleName, moduleIndex));
			}
		}
		else
			moduleIndex = (Short) moduleIndexByNameMap.get(moduleName);

		/**
		 * Throws an exception if this name is already registered.
		 */
		if (registeredFeedMap.containsKey(feedName))
		{
			throw new RuntimeException("Duplicate feedname: " + feedName); //$NON-NLS-1$
		}
		registeredFeedMap.put(feedName, this);

		// Feed indices follow registration order and are never reused, because staticFeedIndex
		// only increments, even after unregisterModule. The name and index maps are filled
		// together so each stays the inverse of the other.
		feedIndex = ShortList.get(staticFeedIndex++);
		feedIndexByNameMap.put(feedName, feedIndex);
		feedNameByIndexMap.put(feedIndex, feedName);

		Iterator connectionIterator = clientSet.iterator();
		while (connectionIterator.hasNext())
		{
			// A failure on one connection is printed, and the remaining connections are still sent
			// the feed.
			try
			{
				((ClientConnection) connectionIterator.next()).addFeed(getFeedName(), getFeedType(), getFeedIcon(),
						getModuleIndex(), getPanelMode(), getFeedLayer());
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		/* Client and Recorder UI only when needed. */
		if (vclassClient == null)
		{
			vclassClient = clients();

			clients().addClientGroupListener(this);
			clients().getClientList().addClientListener(this);
		}

		// The button is created once and shared. setRecordingOn then pushes the current
		// recordingOn state to the new button and to all connected clients.
		if (recordingButton == null)
		{
			recordingButton = new JToggleButton();

			recordingButton.setPreferredSize(new Dimension(24, 24));
			recordingButton.setIcon(RecordingReleasedIcon);
			recordingButton.setSelectedIcon(RecordingPressedIcon);

			recordingButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					recordingButtonAction();
				}
			});
			setRecordingOn(recordingOn);
		}
	}

	/**
	 * Gets the LogicalImageRoot for this feed, fetching it from the
	 * ComponentRepaintManager on first use.
	 *
	 * @return
	 *				The feed's LogicalImageRoot.
	 */
	public LogicalImageRoot getImageRoot()
	{
		// The root is fetched once and cached. A null container is logged, but the manager is
		// still asked for a root.
		synchronized (feedIndexByNameMap)
		{
			if (logicalRoot == null)
			{
				if (container == null)
				{
					System.err.println("AttendeeService.getImageRoot: " //$NON-NLS-1$
							+ hashCode() + ", no container: " + container + ", for: " + feedName); //$NON-NLS-1$ //$NON-NLS-2$
				}

				logicalRoot = ComponentRepaintManager.getInstance().getImageRoot(container);
			}
			return logicalRoot;
		}
	}

	/**
	 * Gets the image size given by the user, or the last reported size if none
	 * was given.
	 *
	 * @return
	 *				The required image size.
	 */
	public static Dimension getImageSize()
	{
		return imageSize;
	}

	/**
	 * Gets whether or not the image size has been explicitly set.
	 *
	 * @return
	 *				True if the image size was set.
	 */
	public static boolean isImageSizeSet()
	{
		return imageSizeSet;
	}

	/**
	 * Gets whether recording is on.
	 */
	public static boolean isRecording()
	{
		return recordingOn;
	}

	/**
	 * Sends a changed image size to all subscribers. This feed must be an image
	 * feed.
	 *
	 * @param imageSize
	 *				The new image size to send to the subscribers.
	 */
	public void setSizeChanged(Dimension imageSize)
	{
		if (feedType != 0)
		{
			throw new RuntimeException("Cannot send image tiles contents to a feed: " //$NON-NLS-1$
					+ AttendeeIOPacketUtils.FEED_NAMES[feedType]);
		}

		/** Only set the image size if -imageSize was not passed. */
		if (!isImageSizeSet())
		{
			AttendeeService.imageSize = imageSize;
		}

		FeedSubscription subscribers[];
		synchronized (feedSubscribersMap)
		{
			if (!AttendeeService.isCapturingData() || feedSubscribersMap.isEmpty())
			{
				return;
			}

			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			subscribers[i].setSizeChanged(imageSize);
		}
	}

	/**
	 * Sets the visibility status of the feed. This causes a re-transmission of the
	 * feed's visibility state.
	 * @param sense
	 *				The sense of this feed's visibility.
	 */
	public void setFeedVisible(boolean sense)
	{
		// Visibility is stored before the capture check, so subscriptions created later are given
		// the latest state.
		this.visible = sense;

		if (!AttendeeService.isCapturingData())
		{
			return;
		}

		FeedSubscription[] subscribers;
		synchronized (feedSubscribersMap)
		{
			subscribers = new FeedSubscription[feedSubscribersMap.size()];
			subscribers = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscribers);
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			subscribers[i].getConnection().setFeedVisible(subscribers[i].getFeedIndex(), sense);
		}
	}

	/**
	 * Checks whether it is OK to quit. While data is being captured, the user
	 * is asked to confirm.
	 * @param parent
	 * 			The parent Component under which the optional dialog is presented.
	 * @return
	 * 			True if it is OK to shut down immediately.
	 */
	public static boolean canQuit(Component parent)
	{
		// The confirmation dialog appears only while capturing. It returns true only when the user
		// answers Yes.
		if (!isCapturingData())
		{
			return true;
		}
		return JOptionPane.showConfirmDialog(parent,
			i18n.getString(StringsProperties.ATTENDEESERVICE_CANCLOSESERVERTITLE),
			i18n.getString(StringsProperties.ATTENDEESERVICE_CANCLOSESERVER),
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Iconifies the given Frame when data is not echoed.
	 * @param owner
	 * 			The frame which is to be iconified; may be null.
	 */
	public static void iconifyIfNotEchoing(Frame owner)
	{
		// A null owner is ignored.
		if (!isEchoingData() && owner != null)
		{
			owner.setExtendedState(Frame.ICONIFIED);
		}
	}

	@Override
	public void clientGroupChanged(ClientGroupEvent e)
	{
		ClientInfo ci = e.getClient();
      // Only the address and the new group ID matter here. The name fields are sent empty.
      sendCommandToAll(AttendeeIOPacketUtils.encodeAddParticipant("", ci.getAddress(), //$NON-NLS-1$
         ci.getGroupID(), "", sessionTime())); //$NON-NLS-1$
	}

	@Override
	public void clientGroupCreated(ClientGroupEvent e)
	{
      sendCommandToAll(AttendeeIOPacketUtils.encodeCreateGroup(
         e.getGroupName(), e.getGroupID(), sessionTime()));
	}

	@Override
	public void clientGroupDeleted(ClientGroupEvent e)
	{
      sendCommandToAll(AttendeeIOPacketUtils.encodeDeleteGroup(
         e.getGroupID(), sessionTime()));
	}

	@Override
	public void clientGroupRenamed(ClientGroupEvent e)
	{
      sendCommandToAll(AttendeeIOPacketUtils.encodeRenameGroup(
         e.getGroupName(), e.getGroupID(), e.getPreviousGroupName(),
         e.getPreviousGroupID(), sessionTime()));
	}

	@Override
	public void onAddClient(ClientEvent e)
	{
		// The participant's name, group and display name come from the client list, looked up by
		// the event's address.
		ClientInfo ci = clients().getClientList().get(e.getAddress());
		sendCommandToAll(AttendeeIOPacketUtils.encodeAddParticipant(ci.getName(), e.getAddress(),
				ci.getGroupID(), ci.getDisplayName(), sessionTime()));
	}

	@Override
	public void onRemoveClient(ClientEvent e)
	{
		sendCommandToAll(AttendeeIOPacketUtils.encodeRemoveParticipant(e.getAddress(), sessionTime()));
	}

	private static void sendCommandToAll(byte[] packet)
	{
		// Each send is guarded separately, so one failing connection does not stop delivery to the
		// others.
		synchronized (clientSet)
		{
			for (Iterator iter = clientSet.iterator(); iter.hasNext();)
			{
				try
				{
					ClientConnection connection = (ClientConnection) iter.next();
					connection.sendCommand(packet);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Processes one AttendeeService command line argument.
	 *
	 * @param args
	 *				The command line arguments.
	 * @param index
	 *				The index of the current argument.
	 * @return pos
	 *				The index of the last argument consumed, or -1 if the argument
	 *				was not handled.
	 */
	public static int processArguments(String[] args, int index)
	{
		// Be sure command line arguments are ready to be processed:
		if (!IsAttendeeServiceEnabled())
		{
			return -1;
		}

		int pos = index;
		// Only the option name is matched without regard to case. Values such as file names and
		// the feed list keep their case.
		String arg = args[pos].toLowerCase();

		if (arg.equals(MULTIMEDIA_FILE_ARG))
		{
			/** Configure the multimedia file to read. */
			captureData = true;
			// This consumes the following argument as the file name.
			mrFile = new MRFile(args[++pos]);
		}
		else if (arg.equals(IMAGE_SIZE_ARG))
		{
			int width;
			int height;
			// Bad numbers are logged and replaced by 320x240, and any feed name and encoding that
			// follow are still applied.
			StringTokenizer sizeTokens = new StringTokenizer(args[++pos], ","); //$NON-NLS-1$
			try
			{
				width = Integer.parseInt(sizeTokens.nextToken());
				height = Integer.parseInt(sizeTokens.nextToken());
			}
			catch (NumberFormatException ex)
			{
				LogSupport.error("Invalid -imageSize argument (s/b: w,h): " + args[pos]); //$NON-NLS-1$
				width = DEFAULT_WIDTH;
				height = DEFAULT_HEIGHT;
			}

			/**
			 * If a feed name follows (w,h,feedName[,encoding]) then put an
			 * ImageFeedSpec into the map. Otherwise, set the static imageSize.
			 */
			String feedName;
			if (sizeTokens.hasMoreTokens())
			{
				feedName = sizeTokens.nextToken().toLowerCase();

				// Encoding defaults to lossless (1). An unrecognized encoding word also leaves it
				// at 1.
				byte encoding = 1;
				if (sizeTokens.hasMoreTokens())
				{
					String enc = sizeTokens.nextToken().toLowerCase();
					if (enc.equals(LOSSY_ENCODING))
					{
						encoding = 0;
					}
					else if (enc.equals(LOSSLESS_ENCODING))
					{
						encoding = 1;
					}
				}

				// Example: -imagesize 640,480,Desktop,lossy stores key "desktop" with size 640x480
				// and encoding 0.
				outputSizeMap.put(feedName, new ImageFeedSpec(feedName, width, height, encoding));
			}
			else
			{
				feedName = ""; //$NON-NLS-1$
			}

			// Only a plain w,h sets the global size and makes lossless the default encoding.
			if (feedName.length() == 0)
			{
				AttendeeService.imageSize = new Dimension(width, height);
				imageSizeSet = true;
				defaultEncoding = 1;
			}
		}
		else if (arg.equals(DISPLAY_SERVER_ARG))
		{
			captureData = true;
			captureDataSet = true;
		}
		else if (arg.equals(NOT_SERVER_ARG))
		{
			// -notserver has no effect once -multimedia has been seen. If -notserver comes first,
			// a later -multimedia still turns capture on.
			if (mrFile == null)
			{
				captureData = false;
				captureDataSet = true;
			}
		}
		else if (arg.equals(SERVER_ECHO_ARG))
		{
			echoData = true;
			echoDataSet = true;
		}
		else if (arg.equals(NO_SERVER_ECHO_ARG))
		{
			echoData = false;
			echoDataSet = true;
		}
		else if (arg.equals(FEEDS_ARG))
		{
			// This consumes the following argument as the feed list, kept as given and passed to
			// the multimedia thread.
			feeds = args[++pos];
		}
		else if (arg.equals(SEND_DELAY_ARG))
		{
			/**
			 * Limit the send delay to the range MIN_DELAY..MAX_DELAY.
			 */
			pos++;
			// The delay is clamped to MIN_DELAY..MAX_DELAY. For example, 5000 becomes 1000 and -5
			// becomes 0. A non-numeric value throws NumberFormatException to the caller.
			int delay = Integer.parseInt(args[pos]);
			if (delay < MIN_DELAY)
			{
				sendDelay = MIN_DELAY;
			}
			else if (delay > MAX_DELAY)
			{
				sendDelay = MAX_DELAY;
			}
			else
			{
				sendDelay = delay;
			}
		}
		else if (arg.equals(SERVER_PORT))
		{
			// Giving a port also turns capture on.
			attendeePort = Integer.parseInt(args[++pos]);
			captureData = true;
		}
		else if (arg.equals(SERVER_PORT_AUTO))
		{
			// Giving a search limit also turns capture on.
			attendeePortSearchLimit = Integer.parseInt(args[++pos]);
			captureData = true;
		}
		else if (arg.equals(RECORDING_ON))
		{
			setRecordingOn(true);
		}
		else if (arg.equals(RECORDING_OFF))
		{
			setRecordingOn(false);
		}
		else if (arg.equals(ALLOW_UPSCALE_ARG))
		{
			allowUpscale = true;
		}
		else if (arg.equals(PREVENT_UPSCALE_ARG))
		{
			allowUpscale = false;
		}
		else if (arg.equals(PROGRESS_ADDRESS))
		{
			String address = ""; //$NON-NLS-1$
			int port = 0;

			// The value has the form address:port. Without a port no stream is opened, and a
			// connect failure is logged and leaves the stream null. The socket is opened during
			// parsing, but lines are written only after start().
			StringTokenizer addressTokens = new StringTokenizer(args[++pos], ":"); //$NON-NLS-1$
			try
			{
				if (addressTokens.hasMoreTokens())
				{
					address = addressTokens.nextToken();
					if (addressTokens.hasMoreTokens())
					{
						port = Integer.parseInt(addressTokens.nextToken());
						Socket progressSocket = new Socket(address, port);
						progressStream = new PrintStream(new BufferedOutputStream(
								progressSocket.getOutputStream()));
					}
				}
			}
			catch (Exception ex)
			{
				LogSupport.error("Cannot attach to Progress Stream: " + address + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
				progressStream = null;
			}
		}
		else
		{
			return -1;
		}

		/** Return the index of the last argument consumed. */
		return pos;
	}
}
