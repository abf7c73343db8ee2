package com.dormelio.groupware.video.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * This class is the main bean of the {@code Video} module. It receives the
 * video channel data, keeps the receive-side state of each filmer and the
 * local preview and transmit state, and holds the video preferences.
 */
@Singleton
public class VideoBean extends ApplicationBean_Video
    implements ChannelDataListener, ChannelListener,
               ImageAcceptAccessibleListener,
               PropertyChangeListener, ReceiveListener
{
    private static final long serialVersionUID = 1L;

    private String prefix = null;

    private Preferences preferences;
    private DialogParentProvider dialogParentProvider;
    private ChairProtocol chairProtocol;
    private static ContentCapture contentCapture;

    private ImageAcceptAPI snapshotAPI = null;

    private FollowTheSpeakerAPI followTheSpeakerAPI = null;

    private VideoPublisher videoPublisher;

    private boolean followModeratorFromNetwork;
    
    /**
     * Together with the hysteresis below, this bounds the receive event queue; events that must be
     * discarded are counted in eventDropCount.
     */
    private static final int MAX_QUEUED_EVENTS    = 4096;
    private static final int MAX_QUEUE_HYSTERESIS = 0;
    private static final boolean PRINT_QUEUE_STATS = false;

    /** This constant is not a valid value. */
    private static final int EV_INVALID                   = 0;

    /** Indicates a disconnection from the session server. */
    private static final int EV_CHANNEL_DOWN              = 1;

    /** Indicates a connection to the session server. */
    private static final int EV_CHANNEL_UP                = 2;

    /** Indicates that the Moderator has granted us filming permission. */
    private static final int EV_FILMING_ALLOWED           = 3;

    /** Indicates that the Moderator has revoked our filming permission. */
    private static final int EV_FILMING_BANNED            = 4;

    /** Indicates that the floor was granted to me successfully. */
    private static final int EV_FLOOR_GRANTED_ME          = 5;

    /** Indicates that the floor was granted to someone else. */
    private static final int EV_FLOOR_GRANTED_OTHER       = 6;

    /** Indicates that I was revoked from the floor. */
    private static final int EV_FLOOR_REVOKED_ME          = 7;

    /** Indicates that someone else has been revoked from the floor. */
    private static final int EV_FLOOR_REVOKED_OTHER       = 8;

    /** Indicates that the user has pushed the preview button. */
    private static final int EV_PREVIEW_BUTTON_PRESSED    = 9;

    /** Indicates that the user has released the preview button. */
    private static final int EV_PREVIEW_BUTTON_RELEASED   = 10;

    /** Indicates a request to resume. */
    private static final int EV_RESUME                    = 11;

    /** Indicates a request to suspend. */
    private static final int EV_SUSPEND                   = 12;

    /** Indicates that the watchdog timer has expired. */
    private static final int EV_TIMEOUT                   = 13;

    /** Indicates that the user has pressed the Transmit/Filming button. */
    private static final int EV_TRANSMIT_BUTTON_PRESSED   = 14;

    /** Indicates that the user has released the Transmit/Filming button. */
    private static final int EV_TRANSMIT_BUTTON_RELEASED  = 15;

    /** Indicates the reception of out-of-band data (start of Video stream). */
    private static final int EV_VIDEO_BEGIN               = 16;

    /** Indicates the reception of out-of-band data (end of Video stream). */
    private static final int EV_VIDEO_END                 = 17;

    /** Indicates the arrival of a Video frame which needs to displayed. */
    private static final int EV_VIDEO_FRAME               = 18;

    /** This table maps encoded event value to a human readable string. */
    private static final String[] decodeEvent = new String[] {

        "EV_INVALID",
        "EV_CHANNEL_DOWN",
        "EV_CHANNEL_UP",
        "EV_FILMING_ALLOWED",
        "EV_FILMING_BANNED",
        "EV_FLOOR_GRANTED_ME",
        "EV_FLOOR_GRANTED_OTHER",
        "EV_FLOOR_REVOKED_ME",
        "EV_FLOOR_REVOKED_OTHER",
        "EV_PREVIEW_BUTTON_PRESSED",
        "EV_PREVIEW_BUTTON_RELEASED",
        "EV_RESUME",
        "EV_SUSPEND",
        "EV_TIMEOUT",
        "EV_TRANSMIT_BUTTON_PRESSED",
        "EV_TRANSMIT_BUTTON_RELEASED",
        "EV_VIDEO_BEGIN",
        "EV_VIDEO_END",
        "EV_VIDEO_FRAME",
    };

    /** This constant is not a valid value. */
    private static final int ST_INVALID                   = 0;

    /** Indicates that we are waiting for the camera. */
    private static final int ST_AWAITING_CAMERA           = 1;

    /** Indicates that we are waiting for permission to use filming. */
    private static final int ST_AWAITING_FLOOR            = 2;

    /** Indicates that we are watching/listening but not previewing/filming. */
    private static final int ST_CONNECTED                 = 3;

    /** Indicates that we are disconnected from the Chair/network. */
    private static final int ST_DISCONNECTED              = 4;

    /** Indicates that we are in the preview<->transmit state-change. */
    private static final int ST_EXCHANGING                = 5;

    /** Indicates that we are currently sending video. */
    private static final int ST_FILMING                   = 6;

    /** Indicates that we are waiting for the camera prior to previewing. */
    private static final int ST_PREVIEW_AWAITING_CAMERA   = 7;

    /** Indicates that we are waiting for permission to use filming. */
    private static final int ST_PREVIEW_AWAITING_FLOOR    = 8;

    /** Indicates that the preview session is in the releasing camera state. */
    private static final int ST_PREVIEW_RELEASING_CAMERA  = 9;

    /** Indicates that the preview session is in the releasing floor state. */
    private static final int ST_PREVIEW_RELEASING_FLOOR   = 10;

    /** Indicates that we are currently previewing our own video. */
    private static final int ST_PREVIEWING                = 11;

    /** Indicates that we are releasing the camera. */
    private static final int ST_RELEASING_CAMERA          = 12;

    /** Indicates that we are shutting down filming and releasing the floor. */
    private static final int ST_RELEASING_FLOOR           = 13;

    /** Indicates that the video playback is suspended. */
    private static final int ST_SUSPENDED                 = 14;

    /** Indicates that we are currently receiving video. */
    private static final int ST_WATCHING                  = 15;

    /** This table maps encoded state value to a human readable string. */
    private static final String[] decodeState = new String[] {

        "ST_INVALID",
        "ST_AWAITING_CAMERA",
        "ST_AWAITING_FLOOR",
        "ST_CONNECTED",
        "ST_DISCONNECTED",
        "ST_EXCHANGING",
        "ST_FILMING",
        "ST_PREVIEW_AWAITING_CAMERA",
        "ST_PREVIEW_AWAITING_FLOOR",
        "ST_PREVIEW_RELEASING_CAMERA",
        "ST_PREVIEW_RELEASING_FLOOR",
        "ST_PREVIEWING",
        "ST_RELEASING_CAMERA",
        "ST_RELEASING_FLOOR",
        "ST_SUSPENDED",
        "ST_WATCHING",
    };

    /** The default setting for how video windows should be handled. */
    static final boolean CLOSE_AUTOMATICALLY_DEFAULT = false;

    /** The preference key controlling automatic receive video hiding. */
    private static final String CLOSE_AUTOMATICALLY_PREF =
        ".autoHide";

    /** Default duration for watchdog (EV_TIMEOUT) alarm. */
    private static final int DEFAULT_WATCHDOG_PERIOD = 5000;

    /** Indicates that the object is in an enabled state. */
    private static final boolean ENABLED                  = true;

    /** Indicates that excluded slots are preserved in current scheme. */
    private static final boolean EXCLUDE_RESERVED         = true;

    /** Indicates that the current scheme excludes own slot. */
    private static final boolean EXCLUDE_SELF             = true;

    /** Specifies the number of entries kept in the event history. */
    private static final int EVENT_HIST_LEN = 100;

    /** Specifies the desired height (in pixels) for the proposed capture. */
    private static final int FINE_FRAME_HEIGHT = 240;

    /** Specifies the desired width (in pixels) for the proposed capture. */
    private static final int FINE_FRAME_WIDTH = 320;

    /** This constant represents the upper limit for frames/second. */
    public static final int HIGHEST_FRAME_RATE = 30;

    /** This constant represents the frame rate for high quality streaming. */
    public static final int HQ_FRAME_RATE = 15;

    /** Indicates that the current scheme includes own slot. */
    private static final boolean INCLUDE_SELF             = false;

    /** The time at which this class was loaded. */
    private static final long LOAD_TIME = Platform.currentTimeMillis();

    /** Defines the absolute limit of simultaneous filmers. */
    private static final int MAX_FILMERS_LIMIT_ABSOLUTE = 9;

    /** Limits the maximum size of messages to be exchanged. */
    private static final int MAX_MSG_LEN = 500;

    /** Defines the number of video modes tracked by the encoding statistics. */
    private static final int MAX_VIDEO_MODES = 8;

    /**
     * These size values are ordered from 1 for small to 3 for large.
     */
    static final int MVS_LARGE  = 3;
    static final int MVS_MEDIUM = 2;
    static final int MVS_SMALL  = 1;

    /** This constant denotes the null frame address. */
    private static final short NULL_ADDRESS = (short) 0x8001;

    /** Used to size the video quality list. */
    private static final int NUM_QUALITY_LEVELS = 6;

    /** Indicates whether video should open automatically by default. */
    static final boolean OPEN_AUTOMATICALLY_DEFAULT = true;

    /** The preference key controlling automatic receive video showing. */
    private static final String OPEN_AUTOMATICALLY_PREF =
        ".autoShow";

    /** Indicates that the button was pressed. */
    private static final boolean PRESSED = true;

    /** Amount of time allotted to each frame send-burst. */
    private static final int SEND_BURST_MILLIS = 750;

    /** Frame limit for each send-burst. */
    private static final int SEND_BURST_FRAME_LIM = 4;

    /** Indicates that small changes in the video are significant. */
    private static final boolean SMALL_CHANGES_SIGNIFICANT = true;

    /** Specifies the number of thumbnails to arrange on ONE row. */
    private static final int THUMBS_PER_ROW = 5;

    /** Indicates that the object is currently visible. */
    private static final boolean VISIBLE                  = true;

    /**
     * Set by initSession after construction, so it is null while the constructor runs.
     */
    private CRSession session;
    private VideoPermissionDelegate videoPermissionDelegate;
    private final String DeviceLabel;

    /**
     * Guice calls injected methods only after the constructor has returned, so nothing run from
     * the constructor can rely on preferences, dialogParentProvider, chairProtocol, session or the
     * other injected fields.
     */
    @Inject
    public void initPreferences(Preferences preferences)
    {
        this.preferences = preferences;
    }
    
    @Inject
    protected void initDialogParentProvider(DialogParentProvider dialogParentProvider)
    {
        this.dialogParentProvider = dialogParentProvider;
    }
    
    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol)
    {
        this.chairProtocol = chairProtocol;
    }
    
    /**
     * contentCapture is static, so assigning it through this still writes the one shared field,
     * and each injection replaces the value for every instance.
     */
    @Inject
    public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
    {
        // Each call asks the provider again for the ContentCapture instance.
        this.contentCapture = contentCaptureProvider.get();
    }
    
    @Inject
    public void initVideoPublisher(VideoPublisher videoPublisher)
    {
        this.videoPublisher = videoPublisher;
    }
    
    @Inject
    protected void initImps(Imps imps)
    {
        // Kept in a local because inside the anonymous listeners below, this refers to the
        // listener rather than to the bean.
        final VideoBean bean = this;

        imps.addImpsAvailableListener(
            new ImpsAvailableListener<ImageAcceptAPI>()
            {
                public void available(ImageAcceptAPI instance)
                {
                    // The field is set before the listener is added. A null instance is stored but
                    // never registered.
                    snapshotAPI = instance;

                    if (snapshotAPI != null)
                    {
                        snapshotAPI.addAccessibleListener(bean);
                    }
                }

                public void removed(ImageAcceptAPI instance)
                {
                    // Detaches from the instance currently held, which is the one registered in
                    // available(), not from the argument.
                    if (snapshotAPI != null)
                    {
                        snapshotAPI.removeAccessibleListener(bean);
                    }

                    snapshotAPI = null;
                }
            },
            ImageAcceptAPI.class);

        imps.addImpsAvailableListener(
            new ImpsAvailableListener<FollowTheSpeakerAPI>()
            {
                @Override
                public void available(FollowTheSpeakerAPI instance)
                {
                    // Each availability registers another listener created by
                    // createFollowTheSpeakerListener.
                    followTheSpeakerAPI = instance;

                    // Here the instance is used without a null check, unlike the snapshot API
                    // above.
                    followTheSpeakerAPI.addFollowTheSpeakerListener(createFollowTheSpeakerListener());
                }

                // Nothing is detached on removal, so followTheSpeakerAPI keeps the removed
                // instance and its listener.
                @Override
                public void removed(FollowTheSpeakerAPI instance) { }
            },
            FollowTheSpeakerAPI.class);
    }

    /**
     * Instances of this class manage the recovery of encoded video and its
     * associated frame extraction.
     */
    class FilmerInf
    {
        /** Indicates that the stream is waiting for a frame sync. */
        volatile boolean         awaitingFrameSync;

        /** Defines the earliest time at which the next image may be shown. */
        long                     earliestShowTime;

        /** Encoded image settings - byte array. Grows as needed. */
        byte[]                   encodingInBuf;

        /** Encoded image settings - length. This value may be less than the
         *  array length since the buffer may be amortized. */
        int                      encodingInLen;

        /** Encoded image settings - mode. This value indicates the encoding
         *  algorithm used for the image contained within the
         *  {@link #encodingInBuf} array. */
        int                      encodingMode;

        /** Encoded image settings - started. This value indicates that the
         *  recovery of an encoded image has begun. */
        boolean                  encodingStarted;

        /** Specifies the filmer for frames being recovered and decoded. */
        short                    filmerAddr;

        /** Specifies the sequence number for frames being recovered and
         *  decoded. */
        byte                     seqNum;

        /** Indicates whether or not we are currently using CRC checks on this stream. */
        boolean                  usingCRC;

        /** Frame descriptor during decoding. */
       VideoFrame videoFrame;

       /**
        * videoFrame must be created before reset() runs, because reset() calls videoFrame.clear()
        * and would throw on a null frame.
        */
       FilmerInf()
       {
          videoFrame = new VideoFrame();
          reset();
       }

        /**
         * This method unconditionally clears/frees/initializes all instance
         * variables managed by the new class.
         */
        void reset()
        {
            // Resetting under receiveVideoDataLock means a receiving thread holding the lock never
            // sees a filmer that is only partly cleared.
            synchronized(receiveVideoDataLock)
            {
                awaitingFrameSync               = false;
                earliestShowTime                = 0;
                // The old buffer is dropped rather than reused. The new one starts empty and grows
                // as frames are recovered.
                encodingInBuf                   = new byte[ 0 ];
                encodingInLen                   = 0;
                encodingMode                    = 0;
                encodingStarted                 = false;
                // NULL_ADDRESS marks this filmer slot as not bound to any filmer.
                filmerAddr                      = NULL_ADDRESS;
                seqNum                          = 0;
                usingCRC                        = false;
                videoFrame.clear();
            }
        }
    }

    /**
     * Instances of this class describe one video view and the filmer shown
     * in it.
     */
    class ViewInf
    {
        /** Specifies the filmer shown in this view. */
        short                    filmerAddr = NULL_ADDRESS;

        VideoDisplayPanel        viewPane = null;

        JPanel                   viewPanel = null;

        /**
         * viewPane starts as null, so this method may only be called after a pane has been
         * assigned.
         */
        void clearViewPane()
        {
            // Clearing the pane is done under the same lock that guards the receive-side video
            // data.
            synchronized(receiveVideoDataLock)
            {
                viewPane.clear();
            }
        }
    }

    /**
     * i18n must stay declared above the QualityDesc fields, because field initializers run in
     * textual order and those fields read it.
     */
    private final I18n i18n = I18n.create(this);

    /**
     * These flags are volatile so that a change made on one thread is seen on others without a
     * lock. Read-modify-write updates such as counters are still not atomic.
     */
    private volatile boolean awaitingFloorRelease = false;
    private volatile boolean awaitingVideoDataAck = false;
    private volatile int buttonUpdatesPending = 0;
    private volatile boolean cameraIsConnected = false;
    private volatile boolean cameraIsOpen = false;
    private volatile int captureHeight;
    private volatile int captureWidth;
    private volatile int captureRes;
    private volatile int transmitWidth;
    private volatile int transmitHeight;
    private volatile boolean connected = false;
    private volatile boolean ignoreTransmitHotkey = false;
    private volatile boolean isMuted = false;
    private volatile boolean isMutedForPreview = false;
    private volatile boolean isSeeking = false;
    private volatile int msgNumber = 1;
    private volatile boolean reservingMainView = false;
    private volatile boolean suspended = false;
    private volatile boolean suspending = false;

    /** Indicates if the Advanced menu will be built. */
    private boolean advancedEnabled = ENABLED;

    /**
     * Separate lock for the video-data acknowledgement flag, apart from stateLock and
     * receiveVideoDataLock.
     */
    private Object awaitingVideoDataAckLock = new Object();

    /** References all outstanding {@link ChangeListener} instances. */
    private ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /** Indicates that the video screen content is currently displayed. */
    private boolean contentVisible = false;

    /** Local message buffers used by CRC functions. */
    private byte[] crcRecvMsgBuf = new byte [ MAX_MSG_LEN ];
    /**
     * Like the receive buffer, this is fixed at MAX_MSG_LEN (500) bytes.
     */
    private byte[] crcSendMsgBuf = new byte [ MAX_MSG_LEN ];

    /** Indicates if this module can ever be enabled. */
    private boolean deviceEnabled = ENABLED;

    /** The height to set the display to in the viewPane. */
    private int displayHeight = 120;

    /** The width to set the display to in the viewPane. */
    private int displayWidth = 160;

    /** Indicates whether the displayWidth and displayHeight are valid. */
    private boolean displaySizeValid = false;

    /** Outgoing encoded image settings - byte array. Grows as needed. */
    private byte[] encodingOutBuf = new byte[ 0 ];

    /** Outgoing encoded image settings - length. This value may be less than
     *  the array length since the buffer may be amortized. */
    private int encodingOutLen = 0;

    /** Tracks the number of queued events which had to be discarded. */
    private int eventDropCount = 0;

    /** A ring of recent events, with the state and the time at which each
     *  event arrived. */
    private int eventHistCnt = 0;
    /**
     * These three arrays are parallel: the same index holds the event, the state and the arrival
     * time of one history entry. Each holds EVENT_HIST_LEN (100) entries.
     */
    private int[] eventHistEvents = new int[ EVENT_HIST_LEN ];
    private int[] eventHistStates = new int[ EVENT_HIST_LEN ];
    private long[] eventHistTimes = new long[ EVENT_HIST_LEN ];

    /** Receiver-side states (one per filmer). */
    private FilmerInf[] filmersInf = new FilmerInf[ MAX_FILMERS_LIMIT_ABSOLUTE ];

    /** Indicates that the Moderator has granted us filming permission. */
    private boolean filmingAllowed = false;

    /** Indicates if the follow moderator menu item is selected. */
    private boolean followModeratorSelected = false;

    /** Indicates if the follow speaker menu item is selected. */
    private boolean followSpeakerSelected = true;

    /** Scratch space used when decoding received video images. */
    private int[] frameIn = new int[ 0 ];

    /** Incoming video frame history. */
    private int frameInCnt = 0;
    /**
     * Sized by HIGHEST_FRAME_RATE, so each history holds 30 entries, one second's worth of frames
     * at the highest rate.
     */
    private long[] frameInTime = new long[HIGHEST_FRAME_RATE];
    private long[] frameInSize = new long[HIGHEST_FRAME_RATE];

    /** Outgoing video frame history. */
    private int frameOutCnt = 0;
    /**
     * Same 30-entry sizing as the incoming history, for frames sent.
     */
    private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];
    private long[] frameOutSize = new long[HIGHEST_FRAME_RATE];

    /** Time that next bandwidth display update must occur. */
    private long[] nextBandWidthDisplayTime = new long[ 2 ];

    /** Indicates that we are to be the next sender of video. */
    private boolean haveTheFloor = false;

    /** Describes the view that is or will be used as the main video view */
    private ViewInf mainView = null;
    private int mainViewSize = -1;

    /** Indicates that it might be possible to show properties dialog. */
    private boolean mayHavePropsDialog = true;

    /** References a video module instance. */
    private VideoModule module = null;

    /** Holds the local address. */
    private short myAddr = NULL_ADDRESS;

    /** Access to available native video handlers. */
    private VideoSupport nativeVideoSupport = null;

    /** Indicates that we are in the middle of playing a recording. */
    private boolean playingRecording = false;

    private PropertyChangeListener preferenceChangeListener;

    /** Indicates whether use of the preview feature is permitted. */
    private boolean previewEnabled = ENABLED;

    /** Indicates that the menu option will initiate preview. */
    private boolean previewSelected = false;

    /** Indicates whether the preview toolbar toggle button should be shown. */
    private boolean previewVisible = true;

    /** Indicates that the preview was started for the properties dialog. */
    private boolean previewForPropertiesDialog = false;

    /** Indicates whether the quality toolbar toggle button should be shown. */
    private boolean qualityVisible = true;

    /** Indicates whether the quality menu item should be enabled. */
    private boolean qualityEnabled = true;

    /** The reader thread, if any. */
    private Thread readerThread = null;

    /** Guards the receive-side video data and the view panes. */
    private Object receiveVideoDataLock = new Object();

    /** Queue of received channel events. */
    private ReceiveQueue recvQ = null;

    /** Byte count used for send-burst throttling. */
    private int sendBurstByteCnt = 0;

    /** Frame count used for send-burst throttling. */
    private int sendBurstFrameCnt = 0;

    /** Indicates the sequence number of the next image to be sent. */
    private byte seqNum = 0;

    /** Synchronize commands going out to the video window so that they can
     *  be guaranteed to be received and processed in the correct order. */
    private SerializerThread serialThread = new SerializerThread("Video Access Thread");

    /** Indicates if snapshot is enabled */
    private boolean snapshotEnabled = ENABLED;

    private ImageAcceptData snapshotData = null;

    /** The current operational state. */
    private int state = ST_DISCONNECTED;

    /** Synchronized access to the {@link #state} value. */
    private Object stateLock = new Object();

    /** Indicates whether use of the transmit feature is permitted. */
    private boolean transmitEnabled = ENABLED;

    /** Indicates that the menu option will initiate transmission/filming. */
    private boolean transmitSelected = false;

    /** Describes which video size the user previously selected. */
    private int videoQuality = -1;

    /** Indicates the native capability object in use. */
    private VideoSupport videoSupport = null;

    /** The viewsInf array holds the information for the available views. */
    private ViewInf[] viewsInf = new ViewInf[10];

    /** Guards the assignment of the viewsInf array. */
    private Object viewsInfLock = new Object();

    /** Layout of the views panel. */
    private GridBagLayout viewsLayout = new GridBagLayout();

    /**
     * viewsLayout is declared above, so it is already set when this panel is built. Moving this
     * field above it would pass a null layout.
     */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    /** Indicates whether this bean was automatically shown when a remote
     *  video stream began. */
    private boolean wasAutoShown = false;

    /** Indicates that a child window is showing. */
    private boolean childWindowShowing = false;

    /** Constrains the duration of states transitions (such as awaiting a
     *  platform response, or awaiting messages from peers). */
    private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD;

    /** Raises the EV_TIMEOUT event when it fires. */
    private LightweightTimer watchdogTimer = null;

    /** Holds the address of the last speaker. */
    private short lastSpeaker = NULL_ADDRESS;

    /** Indicates if a video window has been opened. */
    private boolean neverOpened = true;

    /* preferences */

    /** The default camera. */
    static final String CAMERA_DEFAULT = null;
    private static final String CAMERA_PREF =
        ".defaultCamera";

    static final boolean DISPLAY_USERNAME_DEFAULT = true;
    private static final String DISPLAY_USERNAME_PREF =
        ".displayUserName";

    /** Indicates whether the video should be disconnected when the associated window is closed. */
    static final boolean DISCONNECT_ON_CLOSE_DEFAULT = false;
    private static final String DISCONNECT_ON_CLOSE_PREF =
        ".disconnectOnClose";

    /** The default maximum video streams to watch simultaneously. */
    private static final int MAXFILMERS_DEFAULT = 1;

    /** The default maximum video stream limit. */
    private static final int MAXFILMERSLIMIT_DEFAULT = 6;

    /** Index into the transmitSizeList to select small size. */
    static final int TRANSMITSIZE_MENUITEM_SMALL = 0;

    /** Index into the transmitSizeList to select medium size. */
    static final int TRANSMITSIZE_MENUITEM_MEDIUM = TRANSMITSIZE_MENUITEM_SMALL + 1;

    /** Index into the transmitSizeList to select large size. */
    static final int TRANSMITSIZE_MENUITEM_LARGE = TRANSMITSIZE_MENUITEM_MEDIUM + 1;

    /**
     * The default is the large size, index 2 (SMALL 0, MEDIUM 1, LARGE 2) into transmitSizeList.
     */
    private static final int TRANSMITSIZE_DEFAULT = TRANSMITSIZE_MENUITEM_LARGE;
    private static final String TRANSMITSIZE_PREF =
        ".transmitSize";

    /** Indicates whether the display transmit size should be enabled. */
    static final boolean DISPLAY_TRANSMITSIZE_DEFAULT = false;
    private static final String DISPLAY_TRANSMITSIZE_PREF =
        ".displayTransmitSize";

    /** The default maximum frame rate. */
    static final int MAXIMUMFRAMERATE_DEFAULT = 10;
    private static final String MAXIMUMFRAMERATE_PREF =
        ".defaultMaxFrameRate";

    /** Indicates whether the display frame rate should be enabled. */
    static final boolean DISPLAY_FRAMERATE_DEFAULT = false;
    private static final String DISPLAY_FRAMERATE_PREF =
        ".defaultDisplayFrameRate";

    /** Index into the encodingModeList to select 'Classic' algorithm. */
    static final int ENCODINGMODE_MENUITEM_CLASSIC = 0;

    /** Index into the encodingModeList to select 'HQ - Small' algorithm. */
    static final int ENCODINGMODE_MENUITEM_HQSMALL = 1;

    /** Index into the encodingModeList to select 'HQ - Medium' algorithm. */
    static final int ENCODINGMODE_MENUITEM_HQMEDIUM = 2;

    /** Index into the encodingModeList to select 'HQ - Large' algorithm. */
    static final int ENCODINGMODE_MENUITEM_HQLARGE = 3;

    /** The encoding mode to use if not otherwise specified. */
    private static final int ENCODINGMODE_DEFAULT = ENCODINGMODE_MENUITEM_HQSMALL;
/**
 * Handles and names of the available cameras.
 */
    private String[] cameraHandleList;

    /**
     * Read together with cameraHandleList, which holds the handles of the same cameras.
     */
    private String[] cameraNameList;

/**
 * Handle and name of the currently selected camera.
 */
    private String currentCameraHandle = null;
    /**
     * Read together with currentCameraHandle, which holds the handle of the same camera.
     */
    private String currentCameraName = null;

    private boolean displayUserName = DISPLAY_USERNAME_DEFAULT;

    /** Indicates whether the video should be disconnected when its associated window is closed. */
    private boolean disconnectOnClose = DISCONNECT_ON_CLOSE_DEFAULT;

    private int maxFilmers = MAXFILMERS_DEFAULT;

    private int maxFilmersLimit = MAXFILMERSLIMIT_DEFAULT;

    private String[] transmitSizeList;

    private int transmitSize;

    /** Indicates whether the display transmit size should be enabled. */
    private boolean displayTransmitSize = DISPLAY_TRANSMITSIZE_DEFAULT;

    private int maximumFrameRate = MAXIMUMFRAMERATE_DEFAULT;

    /** Indicates whether the display frame rate should be enabled. */
    private boolean displayFrameRate = DISPLAY_FRAMERATE_DEFAULT;

    private String[] encodingModeList;

    private int encodingMode = ENCODINGMODE_DEFAULT;

    /**
     * These statistics arrays are indexed by encoding mode and hold MAX_VIDEO_MODES (8) entries,
     * so a mode must be in the range 0 to 7.
     */
    private long[] recvDeltaCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] recvDeltaEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private long[] recvFullCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] recvFullEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private long[] sendDeltaCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] sendDeltaEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private long[] sendFullCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] sendFullEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private String QualityDesc0Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC0 );
    private String QualityDesc1Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC1 );
    private String QualityDesc2Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC2 );
    private String QualityDesc3Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC3 );
    private String QualityDesc4Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC4 );
    private String QualityDesc5Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC5 );

    /**
     * The six entries match NUM_QUALITY_LEVELS (6), and the array must be built after the
     * description fields it copies.
     */
    private String[] QualityList =
        new String[] {QualityDesc0Text, QualityDesc1Text, QualityDesc2Text, QualityDesc3Text, QualityDesc4Text, QualityDesc5Text};

    /**
     * The default quality is the first entry of QualityList.
     */
    private String QualityDefault = QualityDesc0Text;

    /**
     * ActionListener that pages up in the video window selection.
     */
    ActionListener pageUpAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // 'L' rotates the active views one way for page up, and 'R' at line 833 the other
                // way for page down. Both keep reserved slots out of the rotation.
                rotateActiveViews('L', EXCLUDE_RESERVED);
            }
        };
    /**
     * ActionListener that pages down in the video window selection.
     */
    ActionListener pageDownAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                rotateActiveViews('R', EXCLUDE_RESERVED);
            }
        };

    @Inject
    protected void initSession(CRSession session)
    {
        this.session = session;
    }

    @Inject
    protected void initVideoPermissionDelegate(VideoPermissionDelegate videoPermissionDelegate)
    {
        this.videoPermissionDelegate = videoPermissionDelegate;
    }
    
    /**
     * Default constructor. Creates the filmer states and the watchdog timer,
     * loads the native video support for the current platform (if any) and
     * builds the GUI components.
     */
    @Inject
    public VideoBean()
    {
        Class cls;
    	
        // This runs inside the constructor body, after all field initializers, so
        // receiveVideoDataLock already exists when each FilmerInf.reset() locks on it. Every one
        // of the MAX_FILMERS_LIMIT_ABSOLUTE (9) slots is filled, so no entry of filmersInf is null
        // afterwards.
        for (int i = 0; i < this.filmersInf.length; i++)
            this.filmersInf[ i ] = new FilmerInf();

        // DeviceLabel is final, so this must be its only assignment and must happen on every path
        // through the constructor.
        DeviceLabel =
            i18n.getString( StringsProperties.VIDEOBEAN_DEVICE );

        // The timer fires on its own thread and feeds EV_TIMEOUT into the same updateState path as
        // every other event.
        this.watchdogTimer =
            new LightweightTimer(new Runnable()
                {
                    public void run()
                    {
                        updateState(EV_TIMEOUT, null);
                    }
                });

        // Load platform-dependent interface (if platform allows). The native
        // class is instantiated by reflection. If the creation of an instance
        // fails for any reason, the reference will be NULL.

        try {
            // Cleared here so that it stays null unless a platform branch below picks a class.
            cls = null;

            if (Platform.getPlatform() == 1) {
                cls = Class.forName("com.dormelio.groupware.video.module.windows.WinVideo");
            }
            else if (Platform.getOS() == 300) {
                cls = Class.forName("com.dormelio.groupware.video.module.linux.LinuxVideo");
            }
            else if (Platform.getPlatform() == 2) {
                // QTKit is used on 10.5 and later, the older QT module
                // otherwise.

                if (Platform.checkOSVersion(202, "10.5+")) {
                    // The properties dialog is ruled out only on this branch; every other platform
                    // keeps the default of true.
                    mayHavePropsDialog = false;
                    cls = Class.forName("com.dormelio.groupware.video.module.qtkit.QTKitVideo");
                }
                else {
                    cls = Class.forName("com.dormelio.groupware.video.module.macos.MacVideo");
                }
            }

            // cls is null when no branch above matched, and then no native support is loaded.
            if (cls != null) {
                // This inner catch takes any Throwable from newInstance, errors included, leaves
                // nativeVideoSupport null and always logs the failure. A Class.forName failure
                // goes to the outer catch instead, which logs only when general debugging is on.
                try {
                    nativeVideoSupport = (VideoSupport)cls.newInstance();

                    if (VideoDebug.GENERAL.show()) {
                        LogSupport.message(this, "<init>", "Loaded video: " + nativeVideoSupport.getClass().getName());
                    }
                }
                catch (Throwable ex) {
                    LogSupport.message(this, "<init>", "Cannot instantiate class " + cls + ": " + ex);
                }
            }
        }
        catch (Throwable ex) {
            if (VideoDebug.GENERAL.show()) {
                LogSupport.message(this, "<init>", "Cannot create class: " + ex);
            }
        }

        // The wrapper is created even when nativeVideoSupport stayed null, so videoSupport is
        // never null once the constructor finishes, whatever the platform.
        this.videoSupport = new VideoSupportExt(nativeVideoSupport);
        this.videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());

        // Keeps the wrapper's debug setting in step with the native debug flag after construction.
        VideoDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
                }
            });

        // This listener reads dialogParentProvider only when it fires, so it depends on injection
        // having finished by then.
        VideoDebug.TEST_PATTERN.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    String    propertyName   = event.getPropertyName();
                    Boolean   debugPatternIsOn  = (Boolean) event.getNewValue();
                    Boolean   debugPatternWasOn = (Boolean) event.getOldValue();
                    // Acts only on a true-to-false change of the debug flag. The casts above
                    // assume both values are Booleans, and unboxing a null would throw.
                    if (propertyName.equals("debugEnabled") && !debugPatternIsOn && debugPatternWasOn)
                    {
                        // Both fields are cleared first, so the selection that follows cannot keep
                        // the test-pattern camera.
                        currentCameraHandle = null;
                        currentCameraName = null;

                        // After turning off test pattern, we need to select
                        // a real video camera.
                        selectCameraPrivate(dialogParentProvider.getDialogParent(), ENABLED);
                    }
                    // Runs on every change event from this flag, not only when the pattern is
                    // switched off.
                    refreshButtonState();
                }
            });

        // Finish constructing the GUI Components and assign fixed values.

        try {
            // A failure here is logged and the constructor still completes, so the bean can exist
            // with its GUI only partly built.
            jbInit();
        }
        catch (Exception ex) {
            LogSupport.exception(this, "VideoBean", ex, true);
        }
    }

}
