package com.dormelio.groupware.module.contentcapture;

import com.dormelio.classroom.client.app.Application;
import com.dormelio.contentcapture.CaptureBacklogCallback;
import com.dormelio.contentcapture.CaptureClientConnection;
import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.CaptureLogicalImageRoot;
import com.dormelio.contentcapture.CaptureTextInput;
import com.dormelio.contentcapture.CaptureTile;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureIOPacketUtils;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.mediastream.MRFile;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ShortList;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Injector;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

/**
 * Implementation of the basic support for content capture.
 */
public class ContentCaptureImpl extends ContentCapture
        implements CaptureBacklogCallback, ClientGroupListener, ClientListener
{
    /** The package-standard message accessor/loader */
    static I18n i18n = I18n.create(new Object() {});

    /** When true, extra multimedia related diagnostics are output */
    public final static boolean DEBUG_CONTENT_CAPTURE =
            System.getProperty("debugcontentcapture", null) != null;

    private final static String ALLOW_UPSCALE_ARG = "allowupscale";
    private final static String DISPLAY_SERVER_ARG = "displayserver";
    private final static boolean ENABLE_ENCODING = true;
    private final static String FEEDS_ARG = "feeds";
    private final static String IMAGE_SIZE_ARG = "imagesize";
    private final static String LOSSLESS_ENCODING = "lossless";
    private final static String LOSSY_ENCODING = "lossy";
    /**
     * These bound -imagemsec; values outside 0..1000 are clamped.
     */
    private final static int MAX_DELAY = 1000;
    private final static int MIN_DELAY = 0;
    private final static String RECORDING_ON_ARG = "recordingon";
    private final static String PREVENT_UPSCALE_ARG = "preventupscale";
    private final static String RECORDING_OFF_ARG = "recordingoff";
    private final static String MULTIMEDIA_FILE_ARG = "multimedia";
    private final static String NO_SERVER_ECHO_ARG = "noserverecho";
    private final static String NOT_SERVER_ARG = "notserver";
    private final static String PROGRESS_ADDRESS_ARG = "progress";
    private final static long PROGRESS_PERIOD = 1000;
    private final static String SEND_DELAY_ARG = "imagemsec";
    public final static long SEND_DELAY_DEFAULT = 66; // msec;
    private final static String SERVER_ECHO_ARG = "serverecho";
    private final static String SERVER_PORT_ARG = "serverport";
    private final static String SERVER_PORT_AUTO_ARG = "portsearchlimit";
    private final static boolean USE_PLAYBACK_TIME = true;

    public final static int CONNECT_RETRY_DELAY_SECONDS = 10; // seconds
    private final static boolean DEFAULT_RECORDING_SETTING = true;
    /**
     * Default image size, used without -imagesize or when its argument cannot be parsed.
     */
    private final static int DEFAULT_WIDTH = 320, DEFAULT_HEIGHT = 240;

    /**
     * Client the group and client listeners have been attached to.
     */
    private static Client vclassClient = null; // for Accessing Client info

    /**
     * Playback time API found in the IMPS hierarchy.
     */
    private static PlaybackTimeAPI playbackTimeAPI = null;
    /**
     * Indicates the index listener has been attached to the playback time API.
     */
    private static boolean playbackChangeListenerSet = false;
    /**
     * Session time API found in the IMPS hierarchy.
     */

    private static SessionTimeAPI sessionTimeAPI = null;
    /**
     * When true, images are allowed to be scaled up when the images are
     * sent.
     */
    private static boolean allowUpscale = true;
    /** When true, mediastreaming recording and transfer is enabled */
    private static boolean ContentCaptureEnabled;
    /**
     * This is passed with capturePortSearchLimit to ContentCaptureIO in start. It is set by
     * -serverport, and the limit by -portsearchlimit.
     */
    private static int capturePort = 0;
    private static int capturePortSearchLimit = 1;
    /**
     * Zero relative base time. Used for processing the results of
     * System.currentTimeMillis() when the session and playback time APIs are
     * not available.
     */
    private static long baseTime = 0;
    /**
     * Callback called when clients register for a content feed after images have
     * been sent.
     */
    private CaptureBacklogCallback callback = null;
    /** When true, data is captured and sent to one or more servers. */
    private static boolean captureData = true;
    /**
     * When true, the captureData member has been set.
     */
    private static boolean captureDataSet = false;
    /**
     * Connections to remote endpoints.
     */
    private static HashSet<CaptureClientConnection> clientSet =
            new HashSet<CaptureClientConnection>();
    /**
     * Sent to each new subscriber after its visibility. Null means nothing is sent.
     */
    private byte[] conditionData = null; // feed specific data
    /** Root contain for requests from image components */
    private Container container = null;
    /** Current current output index entry table position. */
    private static int indexEntryIndex = 0;

    /**
     * Each change event sends only the entry at the shared static position and then advances it by
     * one. That makes one index mark per event, counted across all feeds. Nothing in this class
     * resets the position, including shutdown.
     */
    private DataChangeListener indexListener = new DataChangeListener()
    {
        public void dataChanged(DataChangeEvent ev)
        {
            Object data;

            if((data = ev.getProvider().getData()) instanceof VCRFile.IndexEntry[])
            {
                VCRFile.IndexEntry[] entries = (VCRFile.IndexEntry[])data;

                sendIndexMark(
                        entries[indexEntryIndex].getModule(),
                        entries[indexEntryIndex].getKind(),
                        entries[indexEntryIndex].getDetail(),
                        entries[indexEntryIndex].getTime());
                indexEntryIndex++;
            }
        }
    };
    /**
     * Default encoding type for this implementation.
     */
    private static byte defaultEncoding;

    /**
     * When false, iconifyIfNotEchoing minimizes the frame.
     */
    private static boolean echoData = true;

    /**
     * Whether the echo data flag was set
     */
    private static boolean echoDataSet = false;

    private Short feedIndex; // index of this feed

    /**
     * Map of all registered Feed Index(s) from Feed Names.
     */
    private static HashMap<String, Short> feedIndexByNameMap =
            new HashMap<String, Short>();

    /**
     * Current feed name, used as an identifier for the feed.
     */
    private String feedName; // name of the feed
    /**
     * Map of all registered Feed Name(s) from a Feed Index.
     */
    private static HashMap<Short, String> feedNameByIndexMap =
            new HashMap<Short, String>();
    /**
     * Taken verbatim from -feeds and handed to the multimedia thread.
     */
    private static String feeds = ""; // supported feeds
    /**
     * Feed subscriptions by connection.
     */
    private HashMap<CaptureClientConnection, CaptureFeedSubscription> feedSubscribersMap =
            new HashMap<CaptureClientConnection, CaptureFeedSubscription>();
    // Values: image = 0, audio = 1, text with input = 2, text without input = 3
    private byte feedType;

    /**
     * Icon to be drawn for this module.
     */
    private ImageIcon icon = null;
    /**
     * Image size, either set explicitly or taken from the most recent size change.
     */
    private static Dimension thisImageSize = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);

    /**
     * True if the image size has been explicitly set.
     */
    private static boolean imageSizeSet = false;
    /**
     * Relative layer of this feed within the set of all feeds.
     */
    private byte layer;
    /** Final image root object consulted with durring posting */
    private CaptureLogicalImageRoot logicalRoot = null;
    private Short moduleIndex;
    /**
     * Map of all registered Module Index(es) from Module Names.
     */
    private static HashMap<String, Short> moduleIndexByNameMap =
            new HashMap<String, Short>();
    private String moduleName;
    /**
     * Map of all registered Module Name(es) from a Module Index.
     */
    private static HashMap<Short, String> moduleNameByIndexMap =
            new HashMap<Short, String>();
    /**
     * Background thread for streaming the multimedia file.
     */
    private static MRFClientThread mrfClientThread = null;
    /**
     * This is set by -multimedia. Without it, start turns capture off, and -notserver applies only
     * when it is null.
     */
    private static MRFile mrFile = null;
    /** Set in isContentCaptureEnabled. True until evaluated */
    private static boolean NotEvaluated = true;
    /** Size of the output image to be sent in a set of tiles. */
    private Dimension outputSize = null;
    /**
     * Map of image feed specifications by Feed Names.
     */
    private static HashMap<String, ImageFeedSpec> outputSizeMap =
            new HashMap<String, ImageFeedSpec>();
    /**
     * Enumerated value of panel mode.
     */
    private byte panelMode;
    /**
     * The first field of every progress line.
     */
    private static String phaseString = "Creating MRF";
    /**
     * Opened by -progress and closed in shutdown. The timer checks for null before each write.
     */
    private static PrintStream progressStream = null;
    private static LightweightTimer progressTimer = null;
    /** Recording button */
    private static JToggleButton recordingButton = null;
    /**
     * Status of recording. This status is sent to the connected clients.
     */
    private static boolean recordingOn = DEFAULT_RECORDING_SETTING;
    private static ImageIcon RecordingPressedIcon = null;

    private static ImageIcon RecordingReleasedIcon = null;

    /**
     * Map of feeds that are registered by feed name.
     */
    private static TreeMap<String, ContentCaptureImpl> registeredFeedMap =
            new TreeMap<String, ContentCaptureImpl>();
    /**
     * Time between acceptable transmits. From the -imagemsec command line
     * argument.
     */
    static long sendDelay = SEND_DELAY_DEFAULT;
    /** Name/title of this session. */
    private static String sessionName = null;
    /**
     * Sent only with the session name and set by setTime.
     */
    private static long sessionTime = 0;
    /** Static counter for uniquifying module feed names */
    private static short staticFeedIndex = 0;
    /** Static counter for uniquifying module names */
    private static short staticModuleIndex = 0;
    private CaptureTextInput textInput = null;
    /** The title of the feed. */
    private String title = null;

    /** Current visibility setting. */
    private boolean visible = true;

    /**
     * Map of component bindings by feed.
     */
    private static HashMap<FeedBinding, ComponentBinding> componentBindMap =
            new HashMap<FeedBinding, ComponentBinding>();

    private Imps imps;
    /** Number of requested starts; the content capture is started only once. */
    private int startedCount = 0;

    private ClientProvider clientProvider;
    private Injector injector;

    private Application application;

    /**
     * Create the server for the content capture. This serves as a template,
     * with almost no values set, and is used to create separate feed processors.
     */
    @Inject
    ContentCaptureImpl(ApplicationProperties props, ClientProvider clientProvider, Imps imps, Injector injector, Application application) {
        this.imps = imps;
        this.clientProvider = clientProvider;
        this.injector = injector;
        this.application = application;
    }

    /**
     * Create a feed-specific version of the content capture. This is almost
     * a deep copy of the basic {@link ContentCapture} template with configured
     * parameters.
     */

    private ContentCaptureImpl(ContentCaptureImpl parent,
                               String moduleName, String feedName,
                               byte feedType, ImageIcon feedIcon,
                               byte panelMode, byte layer,
                               Container container) throws IOException {
        // All fields must be assigned before setupClient. It registers this instance and announces
        // it to the connections through these getters.
        this.moduleName = moduleName;
        this.feedName = feedName;
        this.title=feedName;
        this.feedType = feedType;
        this.icon = feedIcon;
        this.panelMode = panelMode;
        this.layer = layer;
        this.container = container;
        imps = parent.imps;
        clientProvider = parent.clientProvider;
        injector = parent.injector;
        application = parent.application;
        setupClient();
    }

    /**
     * Create a feed-specific version of the content capture. This is almost
     * a deep copy of the basic {@link ContentCapture} template with configured
     * parameters.
     */

    private ContentCaptureImpl(ContentCaptureImpl parent,
                               String moduleName, String feedName,
                               Container container,
                               ImageIcon feedIcon,
                               byte panelMode, byte layer) throws IOException {
        this(parent, moduleName, feedName,
             (byte)0,
             feedIcon,
             panelMode, layer,
             container);
        // An image feed answers its own backlog requests, and captureBacklogCallback replays
        // tiles. This is assigned after setupClient, so the callback is still null while the feed
        // is being announced.
        this.callback = this;
    }

    /**
     * Create a feed-specific version of the content capture. This is almost
     * a deep copy of the basic {@link ContentCapture} template with configured
     * parameters.
     */
    private ContentCaptureImpl(ContentCaptureImpl parent,
                               String moduleName, String feedName,
                               ImageIcon feedIcon,
                               byte panelMode, byte layer) throws IOException
    {
        // Audio feeds keep a null callback, so a new subscriber gets no backlog.
        this(parent, moduleName, feedName,
             (byte)1,
             feedIcon,
             panelMode, layer,
             null);
    }

    /**
     * Create a feed-specific version of the content capture. This is almost
     * a deep copy of the basic {@link ContentCapture} template with configured
     * parameters.
     */
    private ContentCaptureImpl(ContentCaptureImpl parent,
                               String moduleName, String feedName,
                               CaptureBacklogCallback callback,
                               CaptureTextInput textInput,
                               ImageIcon feedIcon,
                               byte panelMode, byte layer) throws IOException
    {
        // Feed type is 2 when a text input handler is given and 3 when it is null. The handler
        // then receives subscriber text through acceptSubscriberTextInput.
        this(parent, moduleName, feedName,
             textInput == null ? (byte)3 : (byte)2,
             feedIcon,
             panelMode, layer,
             null);
        this.callback = callback;
        this.textInput = textInput;
    }

    // ----------------------------------------------------------------------------
    // Interface ContentCapture Methods

    public ContentCapture registerImageModule(String moduleName,
                                              String feedName,
                                              Container container,
                                              ImageIcon feedIcon,
                                              byte panelMode, byte layer)
    {
        // Returns null if the feed cannot be created because of an IOException.
        try {
            ContentCaptureImpl imageFeed = new ContentCaptureImpl(this,moduleName,
                            feedName,
                            container,
                            feedIcon,
                            panelMode, layer);
            // Binding happens after construction, so a container bound earlier through the public
            // method is already recorded.
            bindImageComponent(moduleName, feedName, container, imageFeed);
            return imageFeed;
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Bind a global component to a specific ImageFeed.
     * @param moduleName
     * @param feedName
     * @param container
     */
    public boolean	bindImageComponent(
                       String moduleName,
                       String feedName,
                       Container container)
    {
        // If a binding found for this feed already has a feed instance, the container is bound to
        // it now and the result comes from that call. Otherwise a placeholder with no feed is
        // stored, and false reports that nothing was bound yet.
        FeedBinding fBinding=new FeedBinding(feedName,moduleName,null);
        ComponentBinding cBinding=componentBindMap.get(fBinding);

        // containsKey is tested first, so cBinding.impl is read only when an entry exists.
        if (componentBindMap.containsKey(fBinding)==true && cBinding.impl!=null) {
            return bindImageComponent(moduleName, feedName, container, cBinding.impl);
        }
        componentBindMap.put(fBinding,new ComponentBinding(null,container));
        return false;
    }

    /**
     * Bind a container to a specific ImageFeed.
     * @param moduleName
     * @param feedName
     * @param container
     * @param imageFeed
     */
    private boolean bindImageComponent(
                       String moduleName,
                       String feedName,
                       Container container,
                       ContentCaptureImpl imageFeed) {
        FeedBinding fBinding=new FeedBinding(feedName,moduleName,null);
        ComponentBinding cBinding=componentBindMap.get(fBinding);
        boolean	boundPreRegistered=false;

        // True is returned when a binding already existed. In that case its stored feed and
        // container are left unchanged. The container is registered with the repaint manager for
        // imageFeed in both cases.
        if (cBinding==null) {
            cBinding=new ComponentBinding(imageFeed,container);
            componentBindMap.put(fBinding, cBinding);
        }
        else {
            boundPreRegistered=true;

            if (cBinding.container!=null) {
                ComponentRepaintManager.getInstance().unregisterContainer(container);
            }
        }
        ComponentRepaintManager.getInstance().registerContainer(container, imageFeed);
        return boundPreRegistered;
    }

    public ContentCapture registerTextModule(String moduleName,
                                             String feedName,
                                             CaptureBacklogCallback backlog,
                                             CaptureTextInput textInput,
                                             ImageIcon feedIcon,
                                             byte panelMode, byte layer)
    {
        try {
            ContentCaptureImpl textFeed =
                    new ContentCaptureImpl(this,moduleName,feedName,backlog,textInput,
                                      feedIcon, panelMode, layer);
            return textFeed;
        } catch(IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    public ContentCapture registerAudioModule(String moduleName,
                                              String feedName,
                                              ImageIcon feedIcon,
                                              byte panelMode,
                                              byte layer)
    {
        try {
            ContentCaptureImpl audioFeed =
                new ContentCaptureImpl(this, moduleName, feedName, feedIcon, panelMode,
                                  layer);

            return audioFeed;
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the recording button associated with the content capture module.
     */
    public AbstractButton getContentCaptureRecordingButton()
    {
        return recordingButton;
    }

    public Client clients() {
        return clientProvider.get();
    }

    /**
     * Return true if images may be scaled up when they are sent.
     */
    public boolean allowUpscale()
    {
        return allowUpscale;
    }

    public String getFeedName()
    {
        return feedName;
    }

    public Short getFeedIndex()
    {
        return feedIndex;
    }

    public byte getFeedType()
    {
        return feedType;
    }

    public ImageIcon getFeedIcon()
    {
        return icon;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public Short getModuleIndex()
    {
        return moduleIndex;
    }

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
     * An unknown name is logged to stderr and returns -1.
     */
    @Override
    public short getFeedIndex(String feedName) {
        synchronized(feedIndexByNameMap) {
            Short feedIndex = feedIndexByNameMap.get(feedName);

            if(feedIndex != null) return feedIndex.shortValue();

            System.err.println("ContentCapture.getFeedIndex: cannot find index for: " + feedName);
            return -1;
        }
    }

    /**
     * An unknown index yields a null name, and a TreeMap with natural ordering throws
     * NullPointerException on a null key.
     */
    @Override
    public ContentCapture getFeed(short feedIndex) {
        return getFeed(getFeedName(feedIndex));
    }

    public ContentCapture getFeed(String feedName) {
        synchronized(registeredFeedMap) {
            return registeredFeedMap.get(feedName);
        }
    }

    public String getFeedName(short feedIndex) {
        synchronized(registeredFeedMap) {
            return feedNameByIndexMap.get(ShortList.get(feedIndex));
        }
    }

    /**
     * Return true if the content capture has been enabled.
     */
    public boolean isContentCaptureEnabled()
    {
        // This is evaluated once; the first result is cached. Capture is enabled only when the
        // released icon resource loads, and any exception disables it.
        if(NotEvaluated) {
            try {
                try {
                    RecordingReleasedIcon = i18n.getIcon("ContentCapture.recordingReleasedIcon");
                    RecordingPressedIcon = i18n.getIcon("ContentCapture.recordingPressedIcon");
                    ContentCaptureEnabled = (RecordingReleasedIcon != null);
                }
                catch(Exception ex) {
                    ContentCaptureEnabled = false;
                }

                defaultEncoding = 0;
            }
            catch(Exception ex) {
                ContentCaptureEnabled = false;
                defaultEncoding = 0;
                ex.printStackTrace();
            }

            NotEvaluated = false;
        }

        return ContentCaptureEnabled;
    }

    public boolean isCapturingData()
    {
        return captureData;
    }

    public boolean isEchoingData()
    {
        return echoData;
    }

    /**
     * Add this feed to all connections.
     */
    private void addFeed() throws IOException
    {
        synchronized(feedIndexByNameMap) {
            Iterator<CaptureClientConnection> iter = clientSet.iterator();

            while(iter.hasNext())
                addFeed(iter.next());
        }
    }

    /**
     * Add this module to all connections.
     */
    private void addModule() throws IOException
    {
        synchronized(clientSet) {
            Iterator<CaptureClientConnection> iter = clientSet.iterator();

            while(iter.hasNext())
                addModule(iter.next());
        }
    }

    /**
     * Add this feed to the passed connection.
     */
    private void addFeed(CaptureClientConnection connection) throws IOException
    {
        synchronized(clientSet) {
            connection.addFeed(getFeedName(), getFeedType(), getFeedIcon(), getModuleIndex(), getPanelMode(),
                               getFeedLayer());
        }
    }

    /**
     * Add this Module to the passed connection.
     */
    private void addModule(CaptureClientConnection connection) throws IOException
    {
        synchronized(feedIndexByNameMap) {
            connection.addModule(getModuleName(), getModuleIndex());
        }
    }

    /**
     * Remove this feed from all connections.
     */
    private void removedFeed() throws IOException
    {
        synchronized(feedIndexByNameMap) {
            Iterator<CaptureClientConnection> iter = clientSet.iterator();

            while(iter.hasNext())
                iter.next().
                        removeFeed(getFeedName(), getFeedType(), getPanelMode(), getFeedLayer());
        }
    }

    /**
     * Add a connection to the content capture and send it the current
     * session state.
     */
    public void addClient(CaptureClientConnection connection)
    {
        // The connection joins the set before the state is sent, so broadcasts made after this
        // point also reach it. Modules go out before feeds because each feed definition carries
        // its module index.
        synchronized(clientSet) {
            clientSet.add(connection);

            try {
                // Bring the new connection up to date with the current
                // session, groups, participants, modules and feeds.

                emitSessionName(connection);
                emitAllGroups(connection);
                emitAllParticipants(connection);
                emitAllModules(connection);
                emitAllFeeds(connection);

                // Control code 0 means start. Nothing is sent while recording is off.
                if(recordingOn == true) {
                    emitRecordingControl(connection, (byte)0);
                }
            }
            catch(IOException ioe) {
                // An IOException stops the remaining catch-up messages, but the connection stays
                // in the set.
                ioe.printStackTrace();
            }
        }
    }

    public void setConditionData(byte[] conditionData)
    {
        if(DEBUG_CONTENT_CAPTURE)
            System.out.println("ContentCapture.setConditionData: " + feedIndex);

        this.conditionData = conditionData;
    }

    /**
     * Start running the content capture service. Can be call more than once,
     * but will only invoke first.
     */
    public void start()
    {
        // Every call is counted, but only the call that brings the count to 1 does the work. If
        // capture is off at that moment, later calls do nothing until enough shutdown calls bring
        // the count back to zero.
        ++startedCount;

        if(isCapturingData() && (startedCount == 1)) {
            if(sessionTimeAPI == null)
                sessionTimeAPI = imps.findBest(SessionTimeAPI.class);

            if(playbackTimeAPI == null)
                playbackTimeAPI = imps.findBest(PlaybackTimeAPI.class);

            ContentCaptureIO.setCapturePort(capturePort, capturePortSearchLimit);

            if(progressStream != null) {
                // Every PROGRESS_PERIOD ms one line is written. During playback it is
                // phase:"Playback":playing:duration. Otherwise it is phase:"<session
                // name>":time:0. Nothing is written when neither time API was found.
                progressTimer = new LightweightTimer(LightweightTimer.CONTEXT_WORKER,
                        new Runnable()
                {
                    public void run()
                    {
                        StringBuffer buf = new StringBuffer();

                        buf.append(phaseString);
                        if(playbackTimeAPI != null) {
                            buf.append(":\"Playback\":");
                            buf.append(playbackTimeAPI.getPlayingTime() + ":");
                            buf.append(playbackTimeAPI.getDuration());
                        }
                        else if(sessionTimeAPI != null) {
                            buf.append(":\"" + sessionName + "\":");
                            buf.append(sessionTimeAPI.getSessionTime() + ":0");
                        }
                        else
                            return;

                        if(progressStream != null) {
                            progressStream.println(buf.toString());
                            progressStream.flush();
                        }
                    }
                });

                progressTimer.scheduleEvery(PROGRESS_PERIOD);
            }

            // Capture keeps running when a multimedia file or -displayserver was given. Otherwise
            // captureData is cleared here, and every later send returns early. Without -imagesize
            // the thread receives 0,0 as the size.
            if(mrFile != null) {
                if(imageSizeSet)
                    mrfClientThread = new MRFClientThread(mrFile, feeds,
                            thisImageSize.width,
                            thisImageSize.height);
                else
                    mrfClientThread = new MRFClientThread(mrFile, feeds, 0, 0);

                mrfClientThread.start();
            }
            else if(!captureDataSet)
                captureData = false;
        }
    }

    /**
     * End the service once every start has been matched by a shutdown.
     */
    public void shutdown()
    {
        // Each shutdown must match a start. An extra call drives the count below zero, and the
        // next start then does not reach 1 and does not restart capture.
        --startedCount;

        if(startedCount > 0) return;

        if(playbackTimeAPI != null) {
            playbackTimeAPI.removeDataChangeListener(indexListener);
            playbackTimeAPI = null;
        }

        if(progressStream != null) {
            progressStream.close();
            progressStream = null;
        }

        try {
            // Exceptions from stopping the IO are ignored so that the remaining cleanup still
            // runs.
            ContentCaptureIO.getInstance().stopRun();
        }
        catch(Exception ex) {
            // Nothing to do.
        }

        if(mrfClientThread != null) {
            mrfClientThread.shutdown();
            mrfClientThread = null;
        }
    }

    /**
     * The subscription is recorded before anything is sent. It then gets, in order, size and
     * encoding (only once an image root exists), visibility, condition data and title. A second
     * subscription from the same connection replaces the map entry.
     */
    private void subscribeToFeed(CaptureClientConnection connection,
                                 boolean reconnect)
    {
        CaptureFeedSubscription subscription =
                new CaptureFeedSubscriptionImpl(
                            feedName,
                            getFeedIndex(feedName), feedType, this, connection);
        synchronized(feedSubscribersMap) {
            feedSubscribersMap.put(connection, subscription);
        }

        connection.addFeedSubscription(subscription);

        // Notify the specific subscriber of the current output size and
        // encoding settings.
        if(logicalRoot != null) {
            subscription.setSizeChanged(logicalRoot.getOutputSize());
            subscription.setEncoding(logicalRoot.getEncoding());
        }

        connection.setFeedVisible(feedIndex, visible);

        if(conditionData != null)
            subscription.conditionFeed(feedIndex, conditionData);

        try {
            subscription.emitTitle(title);
        }
        catch(IOException ioe) {
            // This can normally be ignored.
        }

        // Backlog is fired only on a first subscription. On a reconnect it is skipped, so tiles
        // are not replayed.
        if(!reconnect) {
            fireCallbacks(subscription);
        }
    }

    /**
     * This tolerates a connection that has no subscription. The map entry is removed under the
     * lock, and the connection is told outside it.
     */
    private void unsubscribeFromFeed(CaptureClientConnection connection)
    {
        CaptureFeedSubscription subscription = null;

        synchronized(feedSubscribersMap) {
            subscription = feedSubscribersMap.get(connection);
            feedSubscribersMap.remove(connection);
        }

        if(subscription != null)
            connection.removeFeedSubscription(subscription);
    }

    public void fireCallbacks(CaptureFeedSubscription subscription)
    {
        if(callback != null)
            callback.captureBacklogCallback(subscription);
    }

    /**
     * Output Feed definitions for all registered Feeds.
     */
    private void emitAllFeeds(CaptureClientConnection connection)
            throws IOException
    {
        ContentCaptureImpl[] services;

        // The snapshot is taken under the lock. Feeds are emitted in feed-name order because the
        // map is a TreeMap.
        synchronized(registeredFeedMap) {
            services = new ContentCaptureImpl[registeredFeedMap.size()];
            services = registeredFeedMap.values().
                    toArray(services);

            for(int i = 0; i < services.length; i++)
                connection.addFeed(services[i].getFeedName(), services[i].getFeedType(),
                                   services[i].getFeedIcon(), services[i].getModuleIndex(),
                                   services[i].getPanelMode(), services[i].getFeedLayer());
        }
    }

    /**
     * Output Group creation for complete set of Clients.
     */
    private void emitAllGroups(CaptureClientConnection connection)
            throws IOException
    {
        Iterator<ClientGroup> iter = clients().getClientList().groupIterator();
        ClientGroup cg;

        while(iter.hasNext()) {
            cg = iter.next();
            connection.sendCommand(ContentCaptureIOPacketUtils.encodeCreateGroup(cg
                    .getName(), cg.getGroupID(), sessionTime()));
        }
    }

    /**
     * Output Module creation for complete set of Modules.
     */
    private void emitAllModules(CaptureClientConnection connection)
            throws IOException
    {
        synchronized(moduleNameByIndexMap) {
            Iterator<Map.Entry<Short, String>> iter =
                    moduleNameByIndexMap.entrySet().iterator();
            Map.Entry<Short, String> entry;

            while(iter.hasNext()) {
                entry = iter.next();
                connection.sendCommand(ContentCaptureIOPacketUtils.encodeAddModule(entry
                        .getValue(), entry.getKey().shortValue()));
            }
        }
    }

    /**
     * Output Participants based on the current information from the main
     * Client.
     */
    private void emitAllParticipants(CaptureClientConnection connection)
            throws IOException
    {
        // For each of the clients, enter them as a complete extract
        Iterator<ClientInfo> iter = clients().getClientList().iterator();
        ClientInfo ci;

        while(iter.hasNext()) {
            ci = iter.next();

            // Clients in state 2 are announced as participants; every other state is sent as a
            // removal.
            if(ci.getState() == 2)
                connection.sendCommand(ContentCaptureIOPacketUtils
                        .encodeAddParticipant(
                                    ci.getName(),
                                    ci.getAddress(), ci.getGroupID(), ci.getDisplayName(),
                                    sessionTime()));
            else
                connection.sendCommand(ContentCaptureIOPacketUtils
                        .encodeRemoveParticipant(
                                    ci.getAddress(), sessionTime()));
        }
    }

    /**
     * Emit the session name as soon as the client connects.
     *
     * @param connection the connection
     */
    private void emitSessionName(CaptureClientConnection connection) {
        String name = sessionName;

        if(sessionName == null)
            name = "";

        // This sends the sessionTime field, not the value of sessionTime(). A null name is sent as
        // an empty string.
        connection.sendCommand(ContentCaptureIOPacketUtils.encodeSessionName(name,
                               sessionTime));
    }

    /**
     * Toggle the content capture on or off.
     */
    private void recordingButtonAction() {
        setRecordingOn(recordingButton.isSelected());
    }

    /**
     * Send start or stop recording control codes to server.
     * @param connection - The connection
     * @param controlType - 0 to start recording, 1 to stop recording
     */
    private void emitRecordingControl(CaptureClientConnection connection, byte controlType) {
        connection.sendCommand(ContentCaptureIOPacketUtils.encodeSessionRecord(controlType, sessionTime()));
    }

    /*
     * Signal the server that the passed connection has registered this feed.
     * It can now begin receive feed data.
     */
    public void subscribeFeed(String feedName, CaptureClientConnection connection,
            boolean reconnect)
    {
        ContentCaptureImpl service;

        synchronized(registeredFeedMap) {
            if((service = registeredFeedMap.get(feedName)) != null) {
                service.subscribeToFeed(connection, reconnect);
            }
        }
    }

    /**
     * Only the feed entries are removed; module maps and indexes stay. The feed index is not
     * reused, because the counter only grows.
     */
    public void unregisterModule() {
        synchronized(feedIndexByNameMap) {
            registeredFeedMap.remove(feedName);
            feedIndexByNameMap.remove(feedName);
            feedNameByIndexMap.remove(feedIndex);
            // TODO remove the modules if not in use
        }
    }

    /*
     * Signal the server that the passed connection has unregistered this
     * feed.
     */
    public void unsubscribeFromFeed(String feedName, CaptureClientConnection connection)
    {
        ContentCaptureImpl service;

        synchronized(registeredFeedMap) {
            if((service = registeredFeedMap.get(feedName)) != null) {
                service.unsubscribeFromFeed(connection);
            }
        }
    }

    /**
     * Resend the accumulated tiles to all subscriptions of this feed.
     */
    public void captureBacklogCallback(CaptureFeedSubscription subscription)
    {
        // The passed subscription is not used: tiles are replayed to every current subscriber of
        // this feed. The locks nest as feedIndexByNameMap and then feedSubscribersMap.
        CaptureFeedSubscription[] subscriptions;
        int i;

        synchronized(feedIndexByNameMap) {
            synchronized(feedSubscribersMap) {
                subscriptions =
                        new CaptureFeedSubscription[feedSubscribersMap.size()];
                subscriptions = feedSubscribersMap
                                .values().toArray(subscriptions);
            }
        }

        for(i = 0; i < subscriptions.length; i++)
            subscriptions[i].replayTiles();
    }

    public void acceptSubscriberTextInput(String textInput)
    {
        if(this.textInput != null)
            this.textInput.textInput(textInput);
    }

    /**
     * Send audio transmission packets.
     *
     * @param talkerAddress - Who has the "floor".
     * @param codedAudio - The audio bytes.
     */
    public void sendAudio(short talkerAddress, byte[] codedAudio)
    {
        CaptureFeedSubscription[] subscriptions;
        int i;

        // Only audio feeds (type 1) accept audio. Any other type throws, naming the feed type.
        if(feedType != 1) {
            throw new RuntimeException(
                    "Cannot send audio contents to a feed: "
                                + ContentCaptureIOPacketUtils.FEED_NAMES[feedType]);
        }

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.sendAudio: "
                    + feedIndex + ", packets: " + codedAudio.length
                    + ", talker: " + talkerAddress);
        }

        // The time is read once, so every subscriber gets the same event timestamp.
        long eventTime = sessionTime();

        synchronized(feedSubscribersMap) {
            if(!isCapturingData() || feedSubscribersMap.isEmpty())
                return;

            // Subscribers are copied under the lock and sent to outside it. A failing subscription
            // can then be removed during the loop without changing the map being iterated.
            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        for(i = 0; i < subscriptions.length; i++) {
            try {
                subscriptions[i].sendAudio(talkerAddress, codedAudio, eventTime);
            }
            catch(IOException ioe) {
                // A subscriber whose send fails is dropped from this feed, and the loop continues
                // with the others.
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Send audio control packets. This notifies that the floor was granted or
     * denied for the named address.
     *
     * @param talkerAddress who has the "floor".
     * @param grant grant "floor" control to talker or remove
     */
    public void sendAudioGrant(short talkerAddress, boolean grant)
    {
        CaptureFeedSubscription[] subscriptions;
        int i;

        if(feedType != 1) {
            throw new RuntimeException(
                    "Cannot send audio contents to a feed: "
                                + ContentCaptureIOPacketUtils.FEED_NAMES[feedType]);
        }

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.sendAudioGrant: "
                               + feedIndex + ", talker: " + talkerAddress + ", grant: " + grant);
        }

        long eventTime = sessionTime();

        synchronized(feedSubscribersMap) {
            if(!isCapturingData() || feedSubscribersMap.isEmpty())
                return;

            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        for(i = 0; i < subscriptions.length; i++)
            subscriptions[i].sendAudioControl(talkerAddress, grant, eventTime);
    }

    /**
     * Send a list of tiles to the subscribers of this feed.
     *
     * @param tileArray A list of tiles to send
     */
    public void sendImageTiles(CaptureTile[] tileArray)
    {
        CaptureFeedSubscription[] subscriptions;
        int i, j;

        // Only image feeds (type 0) accept tiles.
        if(feedType != 0) {
            throw new RuntimeException(
                    "Cannot send image tiles contents to a feed: "
                                + ContentCaptureIOPacketUtils.FEED_NAMES[feedType]);
        }

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.sendImageTiles: "
                               + feedIndex + ", " + tileArray.length);
        }

        synchronized(feedSubscribersMap) {
            if(!isCapturingData() || feedSubscribersMap.isEmpty())
                return;

            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        // Each subscription receives all tiles before output is started. An empty tile array still
        // starts output.
        for(i = 0; i < subscriptions.length; i++) {
            for(j = 0; j < tileArray.length; j++)
                subscriptions[i].setTile(tileArray[j]);

            subscriptions[i].startOutput();
        }
    }

    /**
     * Send an index mark to all connections.
     *
     * @param modName
     * @param kind
     * @param detail
     * @param time
     */
    public void sendIndexMark(String modName, String kind, String detail, long time)
    {
        sendCommandToAll(ContentCaptureIOPacketUtils.encodeIndexMark(modName,
                         kind, detail, time));
    }

    /**
     * Return the passed time if it is non-zero, otherwise the current
     * session time.
     *
     * @param timeIn the time to send out
     *
     * @return the adjusted session time
     */
    public long sessionTime(long timeIn) {
        if(timeIn != 0)
            return timeIn;
        else
            return sessionTime();
    }

    /**
     * Get the coordinated session time. If a playback is available, use it as
     * the master. Returns -1 if the index listener could not be attached to
     * the playback.
     *
     * @return session time
     */
    public long sessionTime()
    {
        long time;

        // During playback, the playing time is the master clock. Attaching the index listener is
        // retried on every call until it succeeds, and -1 is returned for as long as it fails.
        if(playbackTimeAPI != null) {
            if(!playbackChangeListenerSet) {
                playbackChangeListenerSet = playbackTimeAPI.addDataChangeListener(indexListener);
            }

            if(!playbackChangeListenerSet) {
                return -1;
            }

            time = playbackTimeAPI.getPlayingTime();
        }
        else if(sessionTimeAPI != null)
            time = sessionTimeAPI.getSessionTime();
        else {
            if(baseTime == 0)
                baseTime = System.currentTimeMillis();

            time = System.currentTimeMillis() - baseTime;
        }

        // baseTime is taken from the first time computed and only affects the currentTimeMillis
        // branch. There the first call takes the clock as baseTime and returns 0, so a call 500 ms
        // later returns 500. If the first value is 0, the capture repeats on the next call.
        if(baseTime == 0)
            baseTime = time;

        return time;
    }

    public void setRecordingOn(boolean sense) {
        recordingOn = sense;

        // JToggleButton.setSelected does not fire action events, so this does not loop back
        // through recordingButtonAction.
        if(recordingButton != null && recordingButton.isSelected() != sense)
            recordingButton.setSelected(sense);

        synchronized(clientSet) {
            CaptureClientConnection connection;
            Iterator<CaptureClientConnection> iter = clientSet.iterator();

            while(iter.hasNext()) {
                connection = iter.next();
                // Control code 0 starts recording on every connection, and 1 stops it.
                emitRecordingControl(connection, sense ? (byte)0 : (byte)1);
            }
        }
    }

    /**
     * Sets the session name.
     *
     * @param title The title
     */
    public void setSessionName(String title) {
        sessionName = title;

        synchronized(clientSet) {
            CaptureClientConnection connection;
            Iterator<CaptureClientConnection> iter = clientSet.iterator();

            while(iter.hasNext()) {
                connection = iter.next();
                emitSessionName(connection);
            }
        }
    }

    /**
     * Send text to the subscribers of this text feed.
     *
     * @param text Text string to send
     */
    public void setText(String text) {
        // Author -1 is sent for text that has no author.
        setText((short)-1, text);
    }

    public void setText(short author, String text) {
        CaptureFeedSubscription[] subscriptions;
        int i;

        // Only text feeds, types 2 and 3, accept text.
        if((feedType != 2) &&
                (feedType != 3)) {
            throw new RuntimeException(
                    "Cannot send text contents to a feed: "
                                + ContentCaptureIOPacketUtils.FEED_NAMES[feedType]);
        }

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.setText: "
                               + feedIndex + " (" + text + ")");
        }

        synchronized(feedSubscribersMap) {
            if(!isCapturingData() || feedSubscribersMap.isEmpty())
                return;

            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        for(i = 0; i < subscriptions.length; i++) {
            try {
                subscriptions[i].setText(author, text, true);
            }
            catch(IOException ioe) {
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Set the session time.
     *
     * @param time The time to set, in milliseconds
     */
    public void setTime(long time) {
        // The session time field is sent only with the session name. It is separate from
        // sessionTime(), so the name is re-sent to every connection to carry the new value.
        sessionTime = time;
        setSessionName(sessionName);
    }

    /**
     * Change the title of the feed and send it to the subscribers of the feed.
     */
    public void setTitle(String title)
    {
        CaptureFeedSubscription[] subscriptions;
        int i;

        // Equal titles, including both null, return early. Otherwise the title is stored before
        // the capture check, so later subscribers still get it through emitTitle.
        if((this.title == title) ||
                ((this.title != null) && (this.title.equals(title))))
            return;

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.setTitle: "
                               + feedIndex + " (" + title + ")");
        }

        this.title = title;

        synchronized(feedSubscribersMap) {
            if(!isCapturingData() || feedSubscribersMap.isEmpty())
                return;

            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        for(i = 0; i < subscriptions.length; i++) {
            try {
                subscriptions[i].setTitle(title);
            }
            catch(IOException ioe) {
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Register the module and feed, announce them to the connections, and set
     * up the shared client listeners and recording button.
     */
    private void setupClient()
    {
        Iterator<CaptureClientConnection> connectionIterator;

        // A module index is allocated only on the first feed of a module name; later feeds of the
        // same module reuse it. The short counters wrap from 32767 to -32768.
        if(moduleIndexByNameMap.containsKey(moduleName) == false) {
            moduleIndex = ShortList.get(staticModuleIndex++);
            moduleIndexByNameMap.put(moduleName, moduleIndex);
            synchronized(moduleNameByIndexMap) {
                moduleNameByIndexMap.put(moduleIndex, moduleName);
            }

            connectionIterator = clientSet.iterator();

            while(connectionIterator.hasNext())
                connectionIterator.next()
                .sendCommand(ContentCaptureIOPacketUtils.encodeAddModule(moduleName,
                             moduleIndex));
        }
        else
            moduleIndex = moduleIndexByNameMap.get(moduleName);

        // A duplicate feed name throws after the module has already been registered and announced.
        // The module entry stays behind, and registerXxxModule does not catch this.
        if(registeredFeedMap.containsKey(feedName)) {
            throw new RuntimeException("Duplicate feedname: " + feedName);
        }

        // The feed is entered in all maps before it is announced. A connection that reacts to
        // addFeed can therefore already resolve its name and index.
        registeredFeedMap.put(feedName, this);

        feedIndex = ShortList.get(staticFeedIndex++);

        feedIndexByNameMap.put(feedName, feedIndex);
        feedNameByIndexMap.put(feedIndex, feedName);

        connectionIterator = clientSet.iterator();

        while(connectionIterator.hasNext()) {
            try {
                connectionIterator.next()
                .addFeed(getFeedName(),
                              getFeedType(), getFeedIcon(),
                              getModuleIndex(), getPanelMode(),
                              getFeedLayer());
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }

        // The shared group and client listeners are attached once, to whichever feed is created
        // first. From then on, that instance sends all participant and group events.
        if(vclassClient == null) {
            vclassClient = clients();
            clients().addClientGroupListener(this);
            clients().getClientList().addClientListener(this);
        }

        // One recording button is shared by all feeds. Its icons are the ones loaded by
        // isContentCaptureEnabled, and they are still null if that has not run yet.
        if(recordingButton == null) {
            recordingButton = new JToggleButton();

            recordingButton.setPreferredSize(new Dimension(24, 24));

            recordingButton.setIcon(RecordingReleasedIcon);
            recordingButton.setSelectedIcon(RecordingPressedIcon);
            recordingButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    recordingButtonAction();
                }
            });

            // Besides syncing the button, this sends the current recording control code to every
            // connection already added.
            setRecordingOn(recordingOn); // paranoia
        }
    }

    /** Logical image root of the bound container, created on first use */
    public CaptureLogicalImageRoot getImageRoot()
    {
        synchronized(feedIndexByNameMap) {
            // The root is created once and then cached. Audio and text feeds have no container;
            // the null is logged, but the manager is still asked.
            if(logicalRoot == null) {
                if(container == null)
                    System.err.println("ContentCapture.getImageRoot: "
                                       + this.hashCode() + ", no container: " + container
                                       + ", for: " + feedName);

                logicalRoot = ComponentRepaintManager.getInstance()
                              .getImageRoot(container);
            }

            return logicalRoot;
        }
    }

    /*
     * Most recent image size.
     */
    public Dimension getImageSize()
    {
        return thisImageSize;
    }

    public boolean isImageSizeSet()
    {
        return imageSizeSet;
    }

    public boolean isRecording()
    {
        return recordingOn;
    }

    /**
     * Set the most recent output size and send it to all subscriptions.
     */
    public void setSizeChanged(Dimension imageSize)
    {
        CaptureFeedSubscription[] subscriptions;
        int i;

        if(feedType != 0) {
            throw new RuntimeException(
                    "Cannot send image tiles contents to a feed: "
                                + ContentCaptureIOPacketUtils.FEED_NAMES[feedType]);
        }

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.setSizeChanged: "
                               + feedIndex + " (" + imageSize.width + ", " + imageSize.height + ")");
        }

        // If the image size hasn't been set explicitly, then
        // capture the size from the component tree.
        if(!isImageSizeSet())
            thisImageSize = imageSize;

        synchronized(feedSubscribersMap) {
            if(!isCapturingData() || feedSubscribersMap.isEmpty())
                return;

            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        for(i = 0; i < subscriptions.length; i++)
            subscriptions[i].setSizeChanged(imageSize);
    }

    public void setFeedVisible(boolean visible)
    {
        CaptureFeedSubscription[] subscriptions;

        // Visibility is stored even when not capturing, so later subscribers receive it in
        // subscribeToFeed.
        this.visible = visible;

        if(!isCapturingData())
            return;

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.setFeedVisible: "
                               + feedIndex + " (" + visible + ")");
        }

        synchronized(feedSubscribersMap) {
            subscriptions = new CaptureFeedSubscription[feedSubscribersMap.size()];
            subscriptions = feedSubscribersMap
                            .values().toArray(subscriptions);
        }

        for(int i = 0; i < subscriptions.length; i++)
            subscriptions[i].getConnection().setFeedVisible(subscriptions[i]
                    .getFeedIndex(), visible);
    }

    /**
     * Check if the session may be closed. While data is being captured, the
     * user is asked to confirm.
     *
     * @param component display component if displaying a dialog
     *
     * @return true if service ok
     */
    public boolean canQuit(Component component) {
        // The confirmation dialog appears only while data is captured; otherwise quitting is
        // always allowed.
        if(isCapturingData()) {
            return JOptionPane.showConfirmDialog(component,
                                                 i18n.getString(StringsProperties.CONTENTCAPTURE_CANCLOSESERVER),
                                                 i18n.getString(StringsProperties.CONTENTCAPTURE_CANCLOSESERVERTITLE),
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE)
                   == JOptionPane.YES_OPTION;
        }
        else
            return true;
    }

    public void iconifyIfNotEchoing(Frame frame)
    {
        // The frame is minimized only when echo is off and a frame is given.
        if(!isEchoingData() && (frame != null))
            frame.setExtendedState(Frame.ICONIFIED);
    }

    // ----------------------------------------------------------------------------
    // Interface ClientGroupListener Methods

    /**
     * Called when a client is added or removed from a client group.
     *
     * @param e the client group event
     */
    public void clientGroupChanged(ClientGroupEvent e)
    {
        ClientInfo ci = e.getClient();

        // Only the address and group are meaningful here; name and display name are sent empty.
        sendCommandToAll(ContentCaptureIOPacketUtils.encodeAddParticipant("", ci.getAddress(),
                         ci.getGroupID(), "", sessionTime()));
    }

    /**
     * Called when a client group is created.
     *
     * @param e the client group event
     */
    public void clientGroupCreated(ClientGroupEvent e)
    {
        sendCommandToAll(ContentCaptureIOPacketUtils.encodeCreateGroup(e.getGroupName(),
                         e.getGroupID(), sessionTime()));
    }

    /**
     * Called when a client group is deleted.
     *
     * @param e the client group event
     */
    public void clientGroupDeleted(ClientGroupEvent e)
    {
        sendCommandToAll(ContentCaptureIOPacketUtils.encodeDeleteGroup(
                    e.getGroupID(), sessionTime()));
    }

    /**
     * Called when a client group is renamed.
     *
     * @param e the client group event
     */
    public void clientGroupRenamed(ClientGroupEvent e)
    {
        sendCommandToAll(ContentCaptureIOPacketUtils.encodeRenameGroup(
                                e.getGroupName(),
                                e.getGroupID(),
                                e.getPreviousGroupName(),
                                e.getPreviousGroupID(),
                                sessionTime()));
    }

    /**
     * Called when a client is added to the client list.
     *
     * @param e the client event
     */
    public void onAddClient(ClientEvent e)
    {
        ClientInfo ci = clients().getClientList().get(e.getAddress());

        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println("ContentCapture.onAddClient: "
                               + ci.getName() + ", addr: " + ci.getAddress() + ", group: "
                               + ci.getGroupID());
        }

        sendCommandToAll(ContentCaptureIOPacketUtils.encodeAddParticipant(ci.getName(),
                         e.getAddress(),
                         ci.getGroupID(), ci.getDisplayName(), sessionTime()));
    }

    /**
     * Called when a client is removed from the client list.
     *
     * @param e the client event
     */
    public void onRemoveClient(ClientEvent e)
    {
        if(DEBUG_CONTENT_CAPTURE) {
            System.out.println(
                    "ContentCapture.onAddClient: " + e.getAddress());
        }

        sendCommandToAll(ContentCaptureIOPacketUtils.encodeRemoveParticipant(e
                         .getAddress(), sessionTime()));
    }

    /**
     * Send this command only to the currently active connections
     */
    private void sendCommandToAll(byte[] packet)
    {
        // A failure on one connection is logged, and the rest still receive the packet.
        synchronized(clientSet) {
            Iterator<CaptureClientConnection> iter = clientSet.iterator();

            while(iter.hasNext()) {
                try {
                    iter.next().sendCommand(packet);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Represent a component-unique feed.
     */
    class FeedBinding implements Comparable<FeedBinding>
    {
        String feedName;
        String moduleName;
        Container container;

        FeedBinding(String feedName, String moduleName, Container container)
        {
            this.feedName = feedName;
            this.moduleName = moduleName;
        }

        public boolean equals(Object input)
        {
            if (input instanceof FeedBinding) {
                FeedBinding feedInput = (FeedBinding)input;

                // Names compare as equal when both are null or equal strings. The container plays
                // no part in equality.
                if((feedName == feedInput.feedName) ||
                   ((feedName != null) && (feedName.equals(feedInput.feedName)))) {
                    if((moduleName == feedInput.moduleName) ||
                       ((moduleName != null) && (moduleName.equals(feedInput.moduleName)))) {
                        
                        return true;
                    }
                }
            }

            return false;
        }

        public int hashCode()
        {
            return Objects.hash(feedName, moduleName);
        }

        public int compareTo(FeedBinding input)
        {
            int c;

            // Null feed or module names throw NullPointerException here.
            c = feedName.compareTo(input.feedName);

            if(c == 0)
                c = moduleName.compareTo(input.moduleName);

            return c;
        }
    }

    /**
     * Binding of an image feed to its container.
     */
    class ComponentBinding
    {
        ContentCaptureImpl impl;
        Container container;

        ComponentBinding(ContentCaptureImpl impl, Container container)
        {
            this.impl = impl;
            this.container = container;
        }
    }

    public int getSendDelay()
    {
        return 0;
    }

    /**
     * Arguments are applied in the order below, so a later flag overrides an earlier one.
     * -notserver is ignored when -multimedia was given. -serverport and -portsearchlimit turn
     * capture back on after -notserver. -noserverecho beats -serverecho, -recordingoff beats
     * -recordingon, and -preventupscale beats -allowupscale. Returns early, leaving every default
     * in place, when content capture is not enabled.
     */
    public void processArguments(ApplicationProperties props)
    {
        List<String> args;
        String address, feedName, enc;
        int width, height, delay, port;
        byte mode = 1;

        StringTokenizer sizeTokens;

        // This first call evaluates the enabled flag, which resets defaultEncoding to 0. That
        // reset therefore happens before -imagesize can set the encoding below, not after.
        if(!isContentCaptureEnabled())
            return;

        if((args = props.get(MULTIMEDIA_FILE_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-multimedia: needs a single file specified.");

            // With an empty argument list the error is only logged, and get(0) then throws
            // IndexOutOfBoundsException. With several values only the first is used.
            mrFile = new MRFile(args.get(0));
        }

        if((args = props.get(IMAGE_SIZE_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-imagesize: needs a single output size specified.");

            // Format is "w,h[,feed[,lossy|lossless]]". "640,480" sets the default size to 640x480
            // with encoding 1. "640,480,whiteboard,lossy" stores a 640x480, mode 0 spec for feed
            // "whiteboard" and leaves the default size alone. An unknown encoding word keeps mode
            // 1.
            sizeTokens = new StringTokenizer(args.get(0), ",");

            try {
                width = Integer.parseInt(sizeTokens.nextToken());
                // A missing height token throws NoSuchElementException, which this catch does not
                // handle. Only a non-numeric token falls back to 320x240.
                height = Integer.parseInt(sizeTokens.nextToken());
            }
            catch(NumberFormatException ex) {
                LogSupport.error("Invalid -imagesize  argument (s/b: w,h): "
                          + args.get(0));
                width = DEFAULT_WIDTH;
                height = DEFAULT_HEIGHT;
            }

            if(sizeTokens.hasMoreTokens()) {
                // Feed names are lower-cased with the English locale, so lookups in outputSizeMap
                // must use lower case too.
                feedName = sizeTokens.nextToken().toLowerCase(Locale.ENGLISH);

                if(sizeTokens.hasMoreTokens()) {
                    enc = sizeTokens.nextToken().toLowerCase(Locale.ENGLISH);

                    if(enc.equals(LOSSY_ENCODING))
                        mode = 0;
                    else if(enc.equals(LOSSLESS_ENCODING))
                        mode = 1;
                }

                outputSizeMap.put(feedName, new ImageFeedSpec(feedName,
                                  width, height, mode));
            }
            else
                feedName = "";

            // Without a feed name, the size applies as the default image size
            if(feedName.length() == 0) {
                thisImageSize = new Dimension(width, height);
                imageSizeSet = true;
                defaultEncoding = mode;
            }
        }

        if((args = props.get(DISPLAY_SERVER_ARG)) != null) {
            captureData = true;
            captureDataSet = true;
        }

        if((args = props.get(NOT_SERVER_ARG)) != null) {
            if(mrFile == null) {
                captureData = false;
                captureDataSet = true;
            }
        }

        if((args = props.get(SERVER_ECHO_ARG)) != null) {
            echoData = true;
            echoDataSet = true;
        }

        if((args = props.get(NO_SERVER_ECHO_ARG)) != null) {
            echoData = false;
            echoDataSet = true;
        }

        if((args = props.get(FEEDS_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-feeds: needs a single feed name specified.");

            feeds = args.get(0);
        }

        if((args = props.get(SEND_DELAY_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-imagemsec: needs a single msec delay specified.");

            // A non-numeric value throws NumberFormatException out of this method. A numeric one
            // is clamped to MIN_DELAY..MAX_DELAY, so 5000 becomes 1000 and -10 becomes 0.
            delay = Integer.parseInt(args.get(0));

            if(delay < MIN_DELAY)
                sendDelay = MIN_DELAY;
            else if(delay > MAX_DELAY)
                sendDelay = MAX_DELAY;
            else
                sendDelay = delay;
        }

        if((args = props.get(SERVER_PORT_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-serverport: needs a single server port specified.");

            capturePort = Integer.parseInt(args.get(0));
            captureData = true;
        }

        if((args = props.get(SERVER_PORT_AUTO_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-portsearchlimit: needs a single server port specified.");
            capturePortSearchLimit = Integer.parseInt(args
                                     .get(0));
            captureData = true;
        }

        if((args = props.get(RECORDING_ON_ARG)) != null) {
            if(args.size() != 0)
                LogSupport.error("-recordingon: takes no arguments.");

            // This broadcasts the control code to connections already added and updates the button
            // if it exists.
            setRecordingOn(true);
        }

        if((args = props.get(RECORDING_OFF_ARG)) != null) {
            if(args.size() != 0)
                LogSupport.error("-recordingoff: takes no arguments.");

            setRecordingOn(false);
        }

        if((args = props.get(ALLOW_UPSCALE_ARG)) != null) {
            allowUpscale = true;
        }

        if((args = props.get(PREVENT_UPSCALE_ARG)) != null) {
            allowUpscale = false;
        }

        if((args = props.get(PROGRESS_ADDRESS_ARG)) != null) {
            if(args.size() != 1)
                LogSupport.error("-progress: needs a single server port specified.");

            address = "";
            port = 0;

            // Expects "host:port", for example "localhost:9000". Without a port nothing is opened
            // and progressStream stays as it was. The socket is connected here, while arguments
            // are being processed.
            sizeTokens = new StringTokenizer(args.get(0), ":");

            try {
                if(sizeTokens.hasMoreTokens()) {
                    address = sizeTokens.nextToken();

                    if(sizeTokens.hasMoreTokens()) {
                        port = Integer.parseInt(sizeTokens.nextToken());

                        Socket progressSocket = new Socket(address, port);

                        progressStream = new PrintStream(
                                new BufferedOutputStream(progressSocket.getOutputStream()));
                    }
                }
            }
            catch(Exception ex1) {
                // Any connect or parse failure only logs the error and leaves progress reporting
                // off.
                LogSupport.error("Cannot attach to Progress Stream: " + address
                          + ":" + port);
                progressStream = null;
            }
        }
    }

}
